/*
 * Factory for the conversion node: it builds the model with the view count and returns one view
 * for index 0. It also creates the dialog, whose tab is titled with the node name. A static block
 * initializes the shared job host manager once, when the class is loaded.
 */
package com.draralin.knime.node.mae2mol2;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MAE2Mol2" Node.
 */
public class MAE2Mol2NodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		// The model is told the view count from getNrNodeViews, currently 1.
		return new MAE2Mol2NodeModel(getNrNodeViews());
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
		//JobHostManager is static, so it is initialized once for the class
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
		switch( viewIndex ) {
		case 0:
			return new SchrodNodeView(nodeModel, viewIndex);

		}
		// Any index other than 0 gets no view.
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
		return new MAE2Mol2NodeDialog(getNodeName());
	}

}
