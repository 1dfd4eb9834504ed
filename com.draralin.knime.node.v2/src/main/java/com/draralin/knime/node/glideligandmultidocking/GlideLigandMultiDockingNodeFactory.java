package com.draralin.knime.node.glideligandmultidocking;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "GlideLigandMultiDocking" Node.
 * Docks one shared ligand set (port 1) into each Glide grid of port 0.
 */
public class GlideLigandMultiDockingNodeFactory extends NodeFactory {

	static {
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new GlideLigandMultiDockingNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		// the model fills no view texts
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
		// there are no views.
		throw new IllegalStateException();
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
		return new GlideLigandMultiDockingNodeDialog(getNodeName());
	}

}
