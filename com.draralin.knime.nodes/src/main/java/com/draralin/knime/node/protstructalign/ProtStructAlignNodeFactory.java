/*
 * Wires the alignment node into KNIME by creating its model, its dialog and one view. The view
 * count from getNrNodeViews is also handed to the model's constructor.
 */
package com.draralin.knime.node.protstructalign;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * Node factory for the ProtStructAlign node.
 */

public class ProtStructAlignNodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */

	public NodeModel createNodeModel() {
		return new ProtStructAlignNodeModel(this.getNrNodeViews());
	}

	/**
	 * {@inheritDoc}
	 */

	public int getNrNodeViews() {
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */

	public NodeView createNodeView(int viewIndex, NodeModel nodeModel) {
		switch (viewIndex) {

			case 0:
				// Index 0 is the only valid index because getNrNodeViews returns 1; any other
				// index yields null.
				return new SchrodNodeView(nodeModel, viewIndex);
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
		return new ProtStructAlignNodeDialog(getNodeName());
	}

}
