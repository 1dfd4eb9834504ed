/*
 * Builds the protocol upload node: a model with no views, plus the protocol dialog, whose tab is
 * named after the node.
 */
package com.draralin.knime.node.uploadtold;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class UploadProtocolToLDNodeFactory extends NodeFactory {

	@Override
	public NodeModel createNodeModel() {
		// getNrNodeViews() returns 0 here, so the model is constructed with 0.
		return new UploadProtocolToLDNodeModel(getNrNodeViews());
	}

	@Override
	public int getNrNodeViews() {
		return 0;
	}

	@Override
	public NodeView createNodeView(int viewIndex, NodeModel nodeModel) {
		return null;
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new UploadProtocolToLDNodeDialog(getNodeName());
	}

}
