/*
 * Supplies the node framework with a new MatrixToCSVNodeModel, the dialog pane and a single output
 * view for each node; the static block initializes JobHostManager with a logger once, when the
 * class is first loaded, before any of these can be created.
 */
package com.draralin.knime.node.matrixtocsv;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class MatrixToCSVNodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new MatrixToCSVNodeModel();
	}

	/**
	 * We create one view, which displays the status of the job in real time.
	 */
	@Override
	public int getNrNodeViews() {
		return 1;
	}

	NodeView nv = null;
	static {
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
		// Only index 0 maps to a view, matching the count of one from getNrNodeViews; any other
		// index yields null.
		switch (viewIndex) {
		case 0:
			return new MatrixToCSVNodeStdOutErrView(nodeModel, "MatrixToCSV StdOutErr View");
		default:
			return null;
		}
	}

	/**
	 * {@inheritDoc}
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
		return new MatrixToCSVNodeDialog(getNodeName());
	}

}
