package com.draralin.knime.node.refinebindingsite;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "RefineBindingSite" Node.
 * Runs the induced fit docking binding-site refinement script (ifd/refine-binding-siteCLI.py).
 */
public class RefineBindingSiteNodeFactory extends NodeFactory {

	static {
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new RefineBindingSiteNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		// one view per entry of the model's view text arrays
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
		switch (viewIndex) {
		case 0:
			return new SchrodNodeView(nodeModel, 0);
		default:
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasDialog() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		// the node has no dialog
		return null;
	}

}
