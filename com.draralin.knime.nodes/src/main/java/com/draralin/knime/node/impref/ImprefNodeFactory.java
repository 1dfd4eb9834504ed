/*
 * Creates the Impref node's parts for KNIME: the model, a dialog built by ImprefNodeDialog, and
 * one view showing process stdout and stderr. The static block runs JobHostManager.init once when
 * this class loads, before any node is created.
 */
package com.draralin.knime.node.impref;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class ImprefNodeFactory extends NodeFactory {

	@Override
	public NodeModel createNodeModel() {
		return new ImprefNodeModel();
	}

	@Override
	public int getNrNodeViews() {
		// This count must match the cases handled in createNodeView.
		return 1;
	}

	NodeView nv = null;

	static {
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	@Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
		// Index 0 is the only view. Any other index returns null.
		switch (viewIndex) {
			case 0:
				return new ImprefNodeStdOutErrView(nodeModel, "Impref StdOutErr View");
			default:
				return null;
		}
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new ImprefNodeDialog(getNodeName());
	}
}
