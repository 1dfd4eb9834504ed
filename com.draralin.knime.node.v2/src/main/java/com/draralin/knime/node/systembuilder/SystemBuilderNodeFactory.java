package com.draralin.knime.node.systembuilder;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "SystemBuilder" Node. <br>
 * Creates a system using the SystemBuilder application
 * 
 */
public class SystemBuilderNodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new SystemBuilderNodeModel();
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
		// Runs once, when this class is first loaded, before this factory creates any model, view
		// or dialog.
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
			return new SystemBuilderNodeStdOutErrView(nodeModel, "SystemBuilder StdOutErr View");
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
		return new SystemBuilderNodeDialog(getNodeName());
	}

}
