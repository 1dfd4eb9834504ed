/*
 * Builds the Ligand Alignment node from a model with one view, a SchrodNodeView for each view
 * index, and a task-panel dialog whose tab is named after the node.
 */
package com.draralin.knime.node.taskpanels;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class LigandAlignmentNodeFactory extends NodeFactory {

	@Override
	public NodeModel createNodeModel() {
		return new LigandAlignmentNodeModel(getNrNodeViews());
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
		return new LigandAlignmentNodeDialog(getNodeName());
	}
}
