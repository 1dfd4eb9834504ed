/*
 * Creates the job control node's model, a single generic view and its settings dialog for the
 * KNIME framework. The model is built with the factory's view count, so the model and the factory
 * agree on how many views exist.
 */
package com.draralin.knime.node.jobcontrol;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Jobcontrol" Node.
 * Controls Draralin jobs
 *
 */
public class JobcontrolNodeFactory 
        extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new JobcontrolNodeModel(getNrNodeViews());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        // The view index is passed through unchanged; with one view declared, the framework asks
        // for index 0.
        return new SchrodNodeView(nodeModel, viewIndex);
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
        return new JobcontrolNodeDialog(getNodeName());
    }
}
