/*
 * Gives the framework this node's model and settings dialog and declares that it has no views. A
 * static initializer sets up JobHostManager with a logger when the class loads, before any factory
 * method runs.
 */
package com.draralin.knime.node.mol2reader;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Mol2FileReader" Node. Reads Mol2 files into a table of Mol2 cells.
 */
public class Mol2FileReaderNodeFactory extends NodeFactory {
    static {
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        // Each call returns a new model, so node instances share no model state.
        return new Mol2FileReaderNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Zero views means createNodeView should never be called; it throws for any index.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        // there are no views.
        throw new IllegalStateException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // Returning true makes the framework call createNodeDialogPane below.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new Mol2FileReaderNodeDialog();
    }
}
