/*
 * Builds the WorkflowList node's parts: a model with no input ports and two output tables, a
 * dialog for choosing the workflow location, and a single output view.
 */
package com.draralin.knime.node.workflowlist;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "WorkflowList" node.
 * Lists the workflows and nodes found under a workflow location.
 *
 */
public class WorkflowListNodeFactory extends NodeFactory {
	@Override
	public NodeModel createNodeModel() {
		// The model gets its view count from getNrNodeViews, so raising that count also needs a
		// matching case in createNodeView.
		return new WorkflowListNodeModel(getNrNodeViews());
	}

	@Override
	public int getNrNodeViews() {
		return 1;
	}

	@Override
	public NodeView createNodeView(int viewIndex, NodeModel nodeModel) {
		switch (viewIndex) {
			case 0:
				return (NodeView) new SchrodNodeView(nodeModel, viewIndex);
			default:
				// Only index 0 has a view; any other index gets null.
				return null;
		}
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new WorkflowListNodeDialog(getNodeName());
	}
}
