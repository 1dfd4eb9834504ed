/*
 * Supplies the command node's model, its settings dialog and one view that shows the process's
 * stdout and stderr. A static initializer calls JobHostManager.init once, when the class loads,
 * before any factory method runs.
 */
package com.draralin.knime.node.maestrocmd;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MaestroCmd" Node.
 */
public class MaestroCmdNodeFactory 
        extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
    	
        return new MaestroCmdNodeModel();
    }

    public int getNrNodeViews() {
    	// a view to study a log of stdout and stderr... 
        return 1;
    }

    NodeView nv = null;

    static {
    	// initialize the job host manager
    	JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }
    
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        switch (viewIndex) {
        case 0:
            // Each call builds a new view on the given model. Any other index returns null.
            return new MaestroCmdNodeStdOutErrView(nodeModel, "MaestroCmd StdOutErr View");
        default:
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // The node name is passed to the dialog constructor, which ignores it and uses a fixed
        // title.
        return new MaestroCmdNodeDialog(this.getNodeName());
    }

}
