package com.draralin.knime.node.taskpanels;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "PPW2" Node.
 */

public class PPW2NodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
    public NodeModel createNodeModel() {
		// The model is given the view count, so it agrees with getNrNodeViews.
		return new PPW2NodeModel(getNrNodeViews());
	}

	/**
	 * Number of node views. This node has one view showing the job's log file. 
	 */
	public int getNrNodeViews() {
		// Must stay consistent with the views the model creates. createViews adds one log view per
		// job.
		return 1;
	}

	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
		return new SchrodNodeView(nodeModel, viewIndex);
	}

	public boolean hasDialog() {
		return true;
	}

	public NodeDialogPane createNodeDialogPane() {
		return new PPW2NodeDialog(getNodeName());
	}

}
