package com.draralin.knime.node.splitstruct;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * Split Structure Node Extension (Derived from a NodeFactory).
 * 
 */
public class SplitStructureNodeFactory extends NodeFactory {

static {
        // Runs once, when this factory class is loaded, before any model, view or dialog is
        // created.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }
    
    /**
     * Creates new instance of <code>SplitStructureNodeModel</code>.
     * 
     * @see org.knime.core.node.NodeFactory#createNodeModel()
     */
    @Override
    public NodeModel createNodeModel() {
        return new SplitStructureNodeModel();
    }

    /**
     * Gets the number of views for the <code>SplitStructureNode</code>.
     * 
     * @return number of views (1)
     * @see org.knime.core.node.NodeFactory#getNrNodeViews()
     */
    @Override
    public int getNrNodeViews() {
        // Must agree with createNodeView, which only builds a view for index 0.
        return 1;
    }

    NodeView nv = null;

    /**
     * Gets the first view node. This is the view models stdout and stderr.
     * 
     * @see org.knime.core.node.NodeFactory
     *      #createNodeView(int, org.knime.core.node.NodeModel)
     */
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        // Index 0 is the stdout/stderr view. Any other index returns null.
        switch (viewIndex) {
        case 0:
            return new SplitStructureNodeStdOutErrView(nodeModel, "SplitStructure StdOutErr View");
        default:
            return null;
        }
    }

    /**
     * Return true, since this node has a dialog A true return value creates a
     * checkbox in KNIME to include a settings dialog for this node.
     * 
     * @see org.knime.core.node.NodeFactory#hasDialog()
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * Creates a new instance of the dialog associated with this node Factory.
     * 
     * @see org.knime.core.node.NodeFactory#createNodeDialogPane()
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new SplitStructureNodeDialog(getNodeName());
    }
}
