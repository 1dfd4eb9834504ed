package com.draralin.knime.node.twodsketcher;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * This is the factory to create the model, view and dialog pane for the
 * 2D Sketcher node.
 *
 */
public class TwoDSketcherNodeFactory
		extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		// The model gets the same view count that the factory reports.
		return new TwoDSketcherNodeModel(getNrNodeViews());
	}

	/**
	 * Return number of node views.
	 *
	 * @return 0
	 */
	@Override
	public int getNrNodeViews() {
		// With zero views createNodeView is never asked for a view, so it returns null.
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
	 * Returns true.
	 *
	 * @return true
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
		return new TwoDSketcherNodeDialog(getNodeName());
	}

}
