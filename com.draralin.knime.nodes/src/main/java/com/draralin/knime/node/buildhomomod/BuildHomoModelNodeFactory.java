/*
 * Registers the homology-model node with KNIME. It creates the node model and the two-tab settings
 * dialog and declares no result views. A static block initialises JobHostManager with a logger
 * once, when the class loads, before any node instance exists.
 */
package com.draralin.knime.node.buildhomomod;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for "BuildHomoModelNode" node.
 */
public class BuildHomoModelNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new BuildHomoModelNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With zero views declared, KNIME never needs a real view from createNodeView.
        return 0;
    }

    NodeView nv=null;

    static {
		// Runs once per class load, so host management is set up before the dialog's host chooser
		// is used.
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        return null;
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
    public NodeDialogPane createNodeDialogPane() 
    {

        // The node's registered name is passed as the dialog title.
        return new BuildHomoModelNodeDialog(getNodeName());
    }

}
