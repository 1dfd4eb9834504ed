/*
 * Registers the row-iterating loop start node with the framework: each node instance gets a new
 * RowIteratorLoopStartNodeModel, and the node declares no views and no settings dialog. Because
 * getNrNodeViews returns 0 and hasDialog returns false, the framework is not expected to call
 * createNodeView or createNodeDialogPane, which both return null.
 */
package com.draralin.knime.node.rowiteratorloopstartnew;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "RowIteratorLoopStartNode" Node.
 * Takes table and iterates .
 */
public class RowIteratorLoopStartNodeFactory
        extends NodeFactory<RowIteratorLoopStartNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public RowIteratorLoopStartNodeModel createNodeModel() {
        return new RowIteratorLoopStartNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getNrNodeViews() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<RowIteratorLoopStartNodeModel> createNodeView(final int viewIndex,
            final RowIteratorLoopStartNodeModel nodeModel) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasDialog() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return null;
    }

}
