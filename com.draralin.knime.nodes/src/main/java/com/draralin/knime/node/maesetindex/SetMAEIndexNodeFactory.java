/*
 * Creates the model and dialog of the index-setting node, which declares no views. A static block
 * initializes the job host manager once, when the class is loaded.
 */
package com.draralin.knime.node.maesetindex;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "SetMAEIndex" Node.
 * 
 */
public class SetMAEIndexNodeFactory extends NodeFactory {
	// Initialize the job host manager with a logger
	static {
		// Runs once per class loading, before any factory instance exists; the logger is named
		// after NodeFactory, not after this class.
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new SetMAEIndexNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		return 0;
	}

	NodeView nv = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nm) {
		// Returns null because getNrNodeViews declares zero views.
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
		// Passes the node's name to the dialog constructor.
		return new SetMAEIndexNodeDialog(getNodeName());
	}

}
