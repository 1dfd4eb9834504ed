/*
 * Builds the molecular dynamics node: its model, a settings dialog titled with the node name, and
 * one view. createNodeModel passes getNrNodeViews() to the model, so the model is told there is 1
 * view.
 */
package com.draralin.knime.node.desmondmoleculardynamics;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class DesmondMolecularDynamicsNodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new DesmondMolecularDynamicsNodeModel(getNrNodeViews());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		return 1; }

	@Override
	public NodeView createNodeView(int viewIndex, NodeModel nodeModel) {
		// Index 0 gives a SchrodNodeView bound to the model; any other index gives null, matching
		// the single view that is declared.
		switch (viewIndex) {
		case 0:
			return new SchrodNodeView(nodeModel,viewIndex);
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
		return new DesmondMolecularDynamicsNodeDialog(getNodeName());
	}
}
