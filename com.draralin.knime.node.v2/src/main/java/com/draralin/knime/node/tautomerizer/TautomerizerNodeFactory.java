package com.draralin.knime.node.tautomerizer;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Tautomerizer" Node. <br>
 * Enumerates all unique tautomer forms of the chemical diagram using the Tautomerizer application
 * 
 */
public class TautomerizerNodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new TautomerizerNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		// Only view index 0 exists: the stdout/stderr view. createNodeView returns null for any
		// other index.
		return 1;
	}

	NodeView nv = null;

	// initialise the job host manager with NodeFactory's logger
	static {
		// init runs once per factory class that loads. SystemBuilderNodeFactory makes the same
		// call, so it can run more than once.
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
		switch(viewIndex) {
		case 0:
			return new TautomerizerNodeStdOutErrView(nodeModel, "Tautomerizer StdOutErr View");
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
		return new TautomerizerNodeDialog(getNodeName());
	}

}
