/*
 * Gives KNIME the parts of the Jaguar minimization node: a fresh JaguarMinimizationNodeModel on
 * each call, a JaguarMinimizationNodeDialog titled with the node name, and no views. The static
 * block passes a NodeLogger to JobHostManager.init once, at class initialization, so this happens
 * before any factory instance is created.
 */
package com.draralin.knime.node.jagmin;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Minimization with Jaguar" Node.
 * Does geometry minimization using Jaguar.
 */
public class JaguarMinimizationNodeFactory extends
		NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new JaguarMinimizationNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		return 0;
	}

	NodeView nv = null;


	static { // initialize KNIME specific JobHostManager
        // The logger is taken for the NodeFactory class instead of this subclass, so messages use
        // that shared category.
        final NodeLogger nodeLogger = NodeLogger.getLogger(NodeFactory.class);
        JobHostManager.init(nodeLogger);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
		// Returns null for any index, which matches getNrNodeViews reporting zero views.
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
		return new JaguarMinimizationNodeDialog(getNodeName());
	}

}
