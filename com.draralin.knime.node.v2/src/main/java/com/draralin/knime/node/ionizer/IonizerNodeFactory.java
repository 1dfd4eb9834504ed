/*
 * Connects the ionizer node to KNIME: it creates the node model, the settings dialog and two views
 * chosen by index, namely standard output/error at 0 and output at 1. Any other index yields null.
 * The static block initialises JobHostManager with a logger once, when the class loads.
 */
package com.draralin.knime.node.ionizer;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class IonizerNodeFactory extends NodeFactory {

	@Override
	public NodeModel createNodeModel() {
		return new IonizerNodeModel();
	}

	/**
	 * Reports two views, which matches the indexes 0 and 1 handled in createNodeView.
	 */
	public int getNrNodeViews() {
        return 2;
    }

	NodeView nv = null;

	static {
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	@Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
		switch (viewIndex) {
			case 0:
				return new IonizerNodeStdOutErrView(nodeModel, "Ionizer StdOutErr View");
			case 1:
				return new IonizerNodeOutView(nodeModel, "Ionizer Out View");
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
		return new IonizerNodeDialog(getNodeName());
	}

}
