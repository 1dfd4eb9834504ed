/*
 * Wires the entropy node into KNIME by creating its model, its settings dialog and a single view
 * of the process output and status. The static block runs JobHostManager.init once, when the class
 * is loaded, with the NodeFactory logger.
 */
package com.draralin.knime.node.entropycalc;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class EntropyCalcNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
	public NodeModel createNodeModel() {
		return new EntropyCalcNodeModel();
	}

	public int getNrNodeViews() {
		return 1;
	}

	NodeView nv = null;

	static {
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
		// Index 0 is the only view, matching getNrNodeViews; any other index gets null.
		switch (viewIndex) {
		case 0:
			return new EntropyCalcNodeStdOutErrView(nodeModel, "Entropy Calculation StdOutErr View");
		default:
			return null;
		}
	}

    /**
     * {@inheritDoc}
     */
	public boolean hasDialog() {
		return true;
	}

    /**
     * {@inheritDoc}
     */
	public NodeDialogPane createNodeDialogPane() {
		return new EntropyCalcNodeDialog(this.getNodeName());
	}
}
