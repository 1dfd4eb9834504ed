package com.draralin.knime.node.ldexportffc;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "LDExportFFC" Node.
 * 
 * This node exports images to a LiveReport column using the corporate ID.
 */
public class LDExportFFCNodeFactory extends NodeFactory {

	@Override
	public NodeModel createNodeModel() {
		return new LDExportFFCNodeModel(getNrNodeViews());
	}

	@Override
	public int getNrNodeViews() {
		// The model is built with this count, so with zero views createNodeView is not expected to
		// be called.
		return 0;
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
		// The node name becomes the dialog's tab name.
		return new LDExportFFCNodeDialog(getNodeName());
	}

}
