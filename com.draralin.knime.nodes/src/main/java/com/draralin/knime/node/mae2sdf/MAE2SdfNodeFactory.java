/*
 * Supplies the MAE2Sdf node's model, dialog and single view. The static block runs
 * JobHostManager.init once, when the class loads, before any model is created. createNodeModel
 * passes getNrNodeViews to the model, so the model is built for the one view that createNodeView
 * returns; any index other than 0 yields null.
 */
package com.draralin.knime.node.mae2sdf;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MAE2Sdf" Node. Draralin Node to convert
 * input Maestro column values to SDF output values.
 *
 */
public class MAE2SdfNodeFactory extends NodeFactory {
	static {
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new MAE2SdfNodeModel(getNrNodeViews()); 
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
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
		switch (viewIndex) {
		case 0:
			return new SchrodNodeView( nodeModel, viewIndex);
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
		// The node name is passed to the dialog's base pane as its tab name.
		return new MAE2SdfNodeDialog(getNodeName());
	}

}
