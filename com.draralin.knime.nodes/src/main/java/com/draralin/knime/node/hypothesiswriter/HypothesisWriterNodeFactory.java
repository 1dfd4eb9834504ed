/*
 * Registers the hypothesis writer node: it creates HypothesisWriterNodeModel, offers no node
 * views, and supplies HypothesisWriterNodeDialog as its settings dialog.
 */
package com.draralin.knime.node.hypothesiswriter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class HypothesisWriterNodeFactory extends NodeFactory {

	public HypothesisWriterNodeFactory() {

	}

	@Override
	public NodeModel createNodeModel() {
		return new HypothesisWriterNodeModel();
	}

	@Override
	public int getNrNodeViews() {
		return 0;
	}

	@Override
	public NodeView createNodeView(int index, NodeModel model) {
		return null;
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {

		// The node name is passed to the dialog constructor as its title argument.
		return new HypothesisWriterNodeDialog(this.getNodeName());
	}
}
