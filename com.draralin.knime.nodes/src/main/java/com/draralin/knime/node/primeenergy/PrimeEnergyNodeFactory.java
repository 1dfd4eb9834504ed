/*
 * Creates the energy node's model and its settings dialog, with no views. The static block
 * initializes JobHostManager when this class loads, before this factory builds any model or
 * dialog.
 */
package com.draralin.knime.node.primeenergy;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "PrimeEnergyNode" Node.
 */
public class PrimeEnergyNodeFactory extends NodeFactory {

	static {
		// Runs once per class load, using a logger named for NodeFactory.
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new PrimeEnergyNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
		// No view is ever produced, matching the zero view count.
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
		// The node name is passed as the dialog title argument.
		return new PrimeEnergyNodeDialog(getNodeName());
	}

}
