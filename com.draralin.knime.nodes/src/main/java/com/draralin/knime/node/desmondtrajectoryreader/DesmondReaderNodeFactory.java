/*
 * Builds the Desmond trajectory reader node: a model with no input ports and one output table,
 * plus the dialog where files are chosen. The node has no views.
 */
package com.draralin.knime.node.desmondtrajectoryreader;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "DesmondReader" Node.
 */
public class DesmondReaderNodeFactory extends NodeFactory {
    // initialize JobHostManager
	static {
		// This block runs once, when the class is loaded, so JobHostManager is set up before any
		// model or dialog is created.
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new DesmondReaderNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With zero views, createNodeView is not expected to be called, so it returns null.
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
        return new DesmondReaderNodeDialog();
    }
}
