/*
 * Registers the GetHelp node with its model, a dialog and one view. The model gets the view count
 * from getNrNodeViews, and createNodeView serves only index 0.
 */
package com.draralin.knime.node.gethelp;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "GetHelp" Node.
 */
public class GetHelpNodeFactory extends NodeFactory {
	/*
	 * (non-Javadoc)
	 * @see org.knime.core.node.NodeFactory#createNodeModel()
	 */
	@Override
	public NodeModel createNodeModel() {
		// The model receives the view count so that it can manage the single view.
		return new GetHelpNodeModel(getNrNodeViews());
	}

	/*
	 * (non-Javadoc)
	 * @see org.knime.core.node.NodeFactory#getNrNodeViews()
	 */
	public int getNrNodeViews() {
		return 1;
	}

	/*
	 * (non-Javadoc)
	 * @see org.knime.core.node.NodeFactory#createNodeView(int,
	 * org.knime.core.node.NodeModel)
	 */
	@Override
	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
		// Index 0 gets a SchrodNodeView; any other index yields null, which matches the one
		// declared view.
		switch (viewIndex) {
		case 0:
			return new SchrodNodeView(nodeModel, viewIndex);
		default:
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.knime.core.node.NodeFactory#hasDialog()
	 */
	@Override
	public boolean hasDialog() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.knime.core.node.NodeFactory#createNodeDialogPane()
	 */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new GetHelpNodeDialog(getNodeName());
	}
}
