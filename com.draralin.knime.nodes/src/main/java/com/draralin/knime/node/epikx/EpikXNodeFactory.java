/*
 * Builds the EpikX node's parts: a model sized to the factory's view count, a SchrodNodeView for
 * each view index, and an EpikXNodeDialog titled with the node name.
 */
package com.draralin.knime.node.epikx;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class EpikXNodeFactory extends NodeFactory {

	/** {@inheritDoc} */
	@Override
	public NodeModel createNodeModel() {
		// Passing getNrNodeViews keeps the model's view count equal to the one view the factory
		// reports.
		return new EpikXNodeModel(getNrNodeViews());
	}

	/** {@inheritDoc} */
	@Override
	public int getNrNodeViews() {
		return 1;
	}

	/** {@inheritDoc} */
	@Override
	public NodeView createNodeView(int viewIndex, NodeModel nodeModel) {
		return (NodeView) new SchrodNodeView(nodeModel, viewIndex);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasDialog() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new EpikXNodeDialog(getNodeName());
	}

}
