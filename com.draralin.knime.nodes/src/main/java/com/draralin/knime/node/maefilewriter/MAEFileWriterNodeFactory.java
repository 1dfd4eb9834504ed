/*
 * Supplies KNIME with the MAE file writer node's model, its dialog and one view that shows the
 * model's text output and status. The static block runs once when the class loads and initialises
 * JobHostManager with a logger before any node is created.
 */
package com.draralin.knime.node.maefilewriter;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MAEFileWriterNode" Node.
 */
public class MAEFileWriterNodeFactory extends NodeFactory {
    @Override
    public NodeModel createNodeModel() {
        return new MAEFileWriterNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // One view, at index 0, built in createNodeView.
        return 1;
    }

    NodeView nv = null;

    static {
		// set up JobHostManager with a logger
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }
    
   
    
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        // Index 0 yields the StdOutErr view; any other index yields null.
        switch (viewIndex) {
        case 0:
            // The view's constructor casts nodeModel to MAEFileWriterNodeModel, so the model
            // passed in must be of that type.
            return new MAEFileWriterNodeStdOutErr1View(nodeModel,
                    "Molecule Writer StdOutErr View");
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
        return new MAEFileWriterNodeDialog(getNodeName());
    }

}
