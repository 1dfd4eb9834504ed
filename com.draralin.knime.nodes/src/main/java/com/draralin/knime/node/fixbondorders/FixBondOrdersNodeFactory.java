/*
 * Creates the FixBondOrders node's model, its settings dialog and one view of the job's standard
 * output and error. The static block runs JobHostManager.init once, when the class is loaded.
 */
package com.draralin.knime.node.fixbondorders;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "FixBondOrders" Node.
 */
public class FixBondOrdersNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new FixBondOrdersNodeModel();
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
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
    	// Index 0 is the only view, matching getNrNodeViews, and any other index gives null.
    	switch (viewIndex) {
	        case 0:
	            return new FixBondOrdersNodeStdOutErrView(nodeModel, "FixBondOrders StdOutErr View");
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
        return new FixBondOrdersNodeDialog(getNodeName());
    }

}
