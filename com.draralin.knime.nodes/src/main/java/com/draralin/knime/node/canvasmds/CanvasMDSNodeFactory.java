/*
 * Registers the MDS node with KNIME: each call returns a new model, a dialog titled with the node
 * name, or the one view, and the static block initialises JobHostManager with a logger on first
 * class load.
 */
package com.draralin.knime.node.canvasmds;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class CanvasMDSNodeFactory extends NodeFactory {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new CanvasMDSNodeModel();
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

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
		// Only index 0 yields a view, matching getNrNodeViews returning 1; any other index returns
		// null.
		switch (viewIndex) {
		case 0:
		    return new CanvasMDSNodeStdOutErrView(nodeModel, "CanvasMDS StdOutErr View");
		}
		return null;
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
		return new CanvasMDSNodeDialog(this.getNodeName());
	}
}
