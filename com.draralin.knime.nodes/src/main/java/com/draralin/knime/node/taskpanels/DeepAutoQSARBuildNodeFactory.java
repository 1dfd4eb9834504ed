/*
 * Creates the parts of the DeepAutoQSARBuild node: a model built with one view, a SchrodNodeView
 * for each view index, and a dialog named after the node.
 */
package com.draralin.knime.node.taskpanels;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "DeepAutoQSARBuild" Node.
 */
public class DeepAutoQSARBuildNodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		// Passing getNrNodeViews() keeps the model's view count equal to what the factory reports,
		// which is one.
		return new DeepAutoQSARBuildNodeModel( getNrNodeViews() );
	}


	@Override
	public int getNrNodeViews() {
		return 1;
	}

	@Override
	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
		return new SchrodNodeView(nodeModel, viewIndex);
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new DeepAutoQSARBuildNodeDialog( getNodeName() );
	}

}
