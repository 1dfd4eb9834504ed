/*
 * Creates the Conformer Cluster node's model and dialog. The node has no views, and JobHostManager
 * is initialized once, when the class loads.
 */
package com.draralin.knime.node.conformercluster;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Conformer Cluster" Node.
 * 
 */
public class ConformerClusterNodeFactory extends NodeFactory {

	static {
        // Runs once per class load, before any model or dialog is created by this factory, and
        // uses a logger named for NodeFactory.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }
	
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new ConformerClusterNodeModel(getNrNodeViews());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // The model is built with zero views, matching createNodeView, which returns null for
        // every index.
        return 0;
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
    public NodeDialogPane createNodeDialogPane() {
        // The dialog uses the node name as its tab name, which it also passes to setEnabled when
        // the panel opens and closes.
        return new ConformerClusterNodeDialog(getNodeName());
    }

}
