/*
 * Creates the node's parts for the framework: a fresh model, the script dialog, and a single
 * output view at view index 0. A static block initialises JobHostManager with a logger once, when
 * the class loads, before any factory instance exists.
 */
package com.draralin.knime.node.python22;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Python22Node" Node.
 */
public class Python22NodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new Python22NodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		return 1;
	}

	NodeView nv = null;

	static {
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
		switch (viewIndex) {
		case 0:
			return new Python22NodeStdOutErrView(nodeModel, "Python22 StdOutErr View");
		default:
			// Any index other than 0 gets no view, which matches the count of one returned above.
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
		return new Python22NodeDialog(getNodeName());
	}

}
