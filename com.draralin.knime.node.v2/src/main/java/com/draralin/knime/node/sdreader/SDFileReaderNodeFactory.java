/*
 * Registers the reader node with KNIME. A static initializer hands a logger to JobHostManager
 * once, when the class is loaded. The factory creates the model and a dialog and offers no views.
 */
package com.draralin.knime.node.sdreader;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "SDFileReader" Node. Reads SD files into a table of Sdf cells.
 */
public class SDFileReaderNodeFactory extends NodeFactory {
    static {
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new SDFileReaderNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With zero views, KNIME should never call createNodeView, so that method just throws.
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
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new SDFileReaderNodeDialog();
    }
}
