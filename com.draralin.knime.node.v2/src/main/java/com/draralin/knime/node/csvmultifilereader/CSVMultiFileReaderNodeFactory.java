/*
 * Registers the CSV multi-file reader with KNIME: it supplies a new model for each node and a
 * settings dialog, and declares no views.
 */
package com.draralin.knime.node.csvmultifilereader;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "CSVMultiFileReaderNode" Node.
 */
public class CSVMultiFileReaderNodeFactory extends NodeFactory {

    static {
	// Runs once when the class loads, before any model or dialog is created, and hands
	// JobHostManager a logger named for NodeFactory.
	JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
	return new CSVMultiFileReaderNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
	return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
	    final NodeModel nodeModel) {
	// getNrNodeViews returns 0, so no view index is valid and every view request fails.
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
	return new CSVMultiFileReaderNodeDialog();
    }

}
