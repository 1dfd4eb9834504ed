/*
 * Gives KNIME the parts of the charges node: a new JaguarChargesNodeModel on each call, a
 * JaguarChargesNodeDialog titled with the node name, and no views. The static block hands a
 * NodeLogger to JobHostManager.init once, when the class is first initialized, so this runs before
 * any factory instance exists.
 */
package com.draralin.knime.node.jagcharges;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "JaguarCharges" Node.
 *
 */
public class JaguarChargesNodeFactory extends NodeFactory {
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new JaguarChargesNodeModel();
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
        // The logger is fetched for the NodeFactory class, not this subclass, so it logs under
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
		// Returns null for every index, which matches getNrNodeViews reporting zero views.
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
		return new JaguarChargesNodeDialog(getNodeName());
	}

}
