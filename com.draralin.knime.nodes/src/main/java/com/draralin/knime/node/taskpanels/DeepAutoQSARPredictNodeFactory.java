/*
 * Builds the DeepAutoQSARPredict node from a model with one view, a SchrodNodeView for that view
 * index, and the task-panel dialog whose tab is named after the node; the view count is also
 * passed to the model constructor.
 */
package com.draralin.knime.node.taskpanels;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class DeepAutoQSARPredictNodeFactory extends NodeFactory {

	@Override
	public NodeModel createNodeModel() {
		return new DeepAutoQSARPredictNodeModel(getNrNodeViews());
	}

	@Override
	public int getNrNodeViews() {
		return 1;
	}

	@Override
	public NodeView createNodeView(int viewIndex, NodeModel nodeModel) {
		return new SchrodNodeView(nodeModel, viewIndex);
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new DeepAutoQSARPredictNodeDialog(getNodeName());
	}
}
