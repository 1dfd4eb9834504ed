/*
 * Supplies the node's model, its settings dialog, and a single view that shows output text and run
 * status. The static block calls JobHostManager.init once, when the class loads, before any
 * factory method runs. createNodeView returns the StdOutErr view for index 0 and null for any
 * other index, matching the count of 1 from getNrNodeViews. Each dialog is created with the node
 * name as its title.
 */
package com.draralin.knime.node.fptobv;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class FingerPrintToBitVectorNodeFactory extends NodeFactory {
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new FingerPrintToBitVectorNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }

    NodeView nv = null;
	
	// static initializer: initialises the job host manager.
	static {
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        switch (viewIndex) {
        case 0:
        	return new FingerPrintToBitVectorNodeStdOutErrView(nodeModel, "FingerPrintToBitVector StdOutErr View");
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
		return new FingerPrintToBitVectorNodeDialog(getNodeName());
	}
}
