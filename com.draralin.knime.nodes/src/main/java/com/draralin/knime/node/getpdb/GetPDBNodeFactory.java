package com.draralin.knime.node.getpdb;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * This is the factory to create instances of the model and view of the new
 * node.
 */
public class GetPDBNodeFactory extends NodeFactory {

	@Override
	public NodeModel createNodeModel() {
		// The model is built with the same view count the factory reports, which is zero here.
		return new GetPDBNodeModel(getNrNodeViews());
	}

	@Override
	public int getNrNodeViews() {
		return 0;
	}

	@Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
		return new SchrodNodeView(nodeModel, viewIndex);
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		// The dialog tab is titled with the node name.
		return new GetPDBNodeDialog(getNodeName());
	}
}
