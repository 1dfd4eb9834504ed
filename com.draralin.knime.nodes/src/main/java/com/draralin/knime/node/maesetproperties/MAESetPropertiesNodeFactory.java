/*
 * Defines the node factory for the MAE set-properties node. It builds its model and a dialog
 * titled with the node name, declares no views, and initializes JobHostManager once, when the
 * class loads.
 */
package com.draralin.knime.node.maesetproperties;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class MAESetPropertiesNodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new MAESetPropertiesNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		return 0;
	}

	NodeView nv = null;

	static {
		// Runs once per class load, before any factory method, and hands JobHostManager a logger
		// named after NodeFactory.
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex, NodeModel nodeModel) {
		// getNrNodeViews reports zero views, so this returns null for any index.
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
		return new MAESetPropertiesNodeDialog(getNodeName());
	}
}
