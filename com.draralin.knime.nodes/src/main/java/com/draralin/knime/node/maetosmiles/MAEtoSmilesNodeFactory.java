/*
 * Factory for the MAEtoSmiles node: it creates the node's model and its configuration dialog, and
 * it declares no views. The static initializer calls JobHostManager.init once, when the class
 * loads.
 */
package com.draralin.knime.node.maetosmiles;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MAEtoSmiles" Node. MAEtoSmiles node
 *
 *
 * @see org.knime.core.node.NodeFactory
 */
public class MAEtoSmilesNodeFactory extends NodeFactory {

	static {
		// The logger passed in is named after NodeFactory, not after this class.
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new MAEtoSmilesNodeModel();
	}

	@Override
	public int getNrNodeViews() {
		// This goes with createNodeView returning null: the node declares zero views.
		return 0;
	}

	NodeView nv = null;

	@Override
	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
		return null;
	}

	/**
	 * @return Returns <code>true</code> because this node has a dialog.
	 */
	@Override
	public boolean hasDialog() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		// The dialog's title parameter receives the node name.
		return new MAEtoSmilesNodeDialog(getNodeName());
	}


}
