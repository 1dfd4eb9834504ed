/*
 * Supplies the PyMOL node's model and settings dialog. With zero views declared, the model is
 * built with zero views and createNodeView returns null; the dialog is titled with the node name.
 */
package com.draralin.knime.node.pymolrun;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/** 
 * <code>NodeFactory</code> for the "RunPymol" Node.
 * 
 */
public class RunPymolNodeFactory extends NodeFactory {
	
	/** {@inheritDoc} */
	@Override
	public NodeModel createNodeModel() {
		return new RunPymolNodeModel( getNrNodeViews() );
	}

	public int getNrNodeViews() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public NodeView createNodeView( final int viewIndex, final NodeModel nodeModel ) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasDialog() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new RunPymolNodeDialog(getNodeName()); 
	}
}
