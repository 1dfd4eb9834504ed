/*
 * Ties the node's parts together for KNIME by creating its model, its settings dialog and two
 * output views. View index 0 shows the process's standard output and error; index 1 shows its log.
 * A static initializer calls JobHostManager.init once, when the class is loaded, before any
 * factory method can run.
 */
package com.draralin.knime.node.phasedbcreation;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "PhaseDBCreation" Node.
 * 
 */
public class PhaseDBCreationNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeFactory#createNodeModel()
     */
    @Override
    public NodeModel createNodeModel() {
        return new PhaseDBCreationNodeModel();
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeFactory#getNrNodeViews()
     */
    @Override
    public int getNrNodeViews() {
        // Must match the cases handled in createNodeView, which are indices 0 and 1.
        return 2;
    }
    
    NodeView nv = null;

    static {
        // Runs once per class load and passes a logger named after NodeFactory.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeFactory#createNodeView(int,
     *      org.knime.core.node.NodeModel)
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
                                   final NodeModel nodeModel) {
        // Any index other than 0 or 1 yields null.
        switch (viewIndex) {
        case 0:
            return new PhaseDBCreationNodeStdOutErrView(nodeModel, "PhaseDBCreation StdOutErr View");
        case 1:
            return new PhaseDBCreationNodeLogView(nodeModel, "PhaseDBCreation Log View");
        default:
            return null;            
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeFactory#hasDialog()
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeFactory#createNodeDialogPane()
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // The node name is passed as the title argument.
        return new PhaseDBCreationNodeDialog(this.getNodeName());
    }

}
