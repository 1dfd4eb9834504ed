/*
 * Creates the model and dialog of the properties-extraction node, which declares no views.
 */
package com.draralin.knime.node.maepropertiesnew;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MAEProperties" Node.
 * 
 */
public class MAEPropertiesNodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		// Passes the view count, which is zero, to the model constructor.
		return new MAEPropertiesNodeModel(getNrNodeViews());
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
	public NodeView createNodeView(final int i, final NodeModel nodeModel) {
		// No view can be requested, because getNrNodeViews returns zero.
		throw new IllegalStateException("Should not have been called.");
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
		return new MAEPropertiesNodeDialog("Properties and target column");
	}

}
