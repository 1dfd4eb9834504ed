/*
 * Creates the PoseFilter node's model, its settings dialog and a single log view, and initializes
 * JobHostManager once when the class loads.
 */
package com.draralin.knime.node.posefilter;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "PoseFilter" Node.
 * 
 */
public class PoseFilterNodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new PoseFilterNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getNrNodeViews() {
		// Must agree with createNodeView, where index 0 is the only view built and any other index
		// gets null.
		return 1;
	}

	// keep pointers to node view
	NodeView nv = null;

	// Draralin utils
	static
	{
		// The static block runs once per class load, before any factory instance exists, and
		// passes in a logger named after NodeFactory.
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {

		switch (viewIndex)
		{

			case 0:
				return new PoseFilterNodeLogView(nodeModel, "PoseFilter Log View");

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
		// The dialog is given this node's name as its argument.
		return new PoseFilterNodeDialog(this.getNodeName());
	}
}
