/*
 * Builds the Embrace node from an EmbraceNodeModel and an EmbraceNodeDialog. The node has no
 * views. JobHostManager is set up once when the class loads.
 */
package com.draralin.knime.node.embrace;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the Embrace Node.
 */
public class EmbraceNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new EmbraceNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // No views are declared, so createNodeView below is not expected to be called.
        return 0;
    }

    NodeView nv = null;

    static {
        // This block runs when the class is loaded, before any factory method is used, and logs
        // under the NodeFactory category.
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
    public NodeDialogPane createNodeDialogPane() {
        // The dialog gets the node name from NodeFactory.getNodeName().
        return new EmbraceNodeDialog(getNodeName());
    }

}
