/*
 * Wires the fingerprint node into KNIME by creating its model, its settings dialog and a single
 * StdOut/StdErr view. A static block initializes JobHostManager once, when the class loads, with a
 * logger named after NodeFactory.
 */
package com.draralin.knime.node.tabletofp;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class TableToFingerPrintNodeFactory extends NodeFactory {

	@Override
	public NodeModel createNodeModel() {
		return new TableToFingerPrintNodeModel();
	}

	@Override
	public int getNrNodeViews() {
		return 1;
	}

	NodeView nv = null;

	static {
		// Runs once per class load, before any factory instance creates models or views.
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	@Override
	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
		// Only index 0 yields a view, matching getNrNodeViews returning 1; any other index gets
		// null.
		switch (viewIndex) {
		case 0:
			return new TableToFingerPrintNodeStdOutErrView(nodeModel,
					"TableToFingerPrint StdOutErr View");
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
		return new TableToFingerPrintNodeDialog(getNodeName());
	}
}
