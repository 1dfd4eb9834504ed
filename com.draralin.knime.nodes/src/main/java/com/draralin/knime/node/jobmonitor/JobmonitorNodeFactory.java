/*
 * Supplies the KNIME framework with the job monitor node. It builds the model with zero views and
 * offers neither a view nor a configuration dialog.
 */
package com.draralin.knime.node.jobmonitor;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Jobmonitor" Node.
 *
 *
 */
public class JobmonitorNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        // The view count passed to the model comes from getNrNodeViews, so the two stay in step if
        // that count changes.
        return new JobmonitorNodeModel(getNrNodeViews());
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public int getNrNodeViews() {
        return 0;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        return null;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean hasDialog() {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return null;
    }

}
