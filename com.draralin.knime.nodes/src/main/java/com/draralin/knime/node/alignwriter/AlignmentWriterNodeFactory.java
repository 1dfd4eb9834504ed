/*
 * Supplies KNIME with this node's model, one view showing the model's output and status, and its
 * settings dialog, building a new object on each create call. The static block runs once when the
 * class loads, so JobHostManager.init happens before any model, view or dialog is built.
 */
package com.draralin.knime.node.alignwriter;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class AlignmentWriterNodeFactory 
        extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new AlignmentWriterNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }
    
	NodeView  nv = null;

    static {
    	// Runs once per class load, not once per factory instance, and logs under the NodeFactory
    	// class's logger.
    	JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        switch (viewIndex) {
        case 0:
            return new AlignmentWriterNodeStdOutErr1View(nodeModel,"Alignment Writer StdOutErr View");
        default:
            // Any index other than 0 yields null, matching the single view reported by
            // getNrNodeViews.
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
        return new AlignmentWriterNodeDialog(getNodeName());
    }

}
