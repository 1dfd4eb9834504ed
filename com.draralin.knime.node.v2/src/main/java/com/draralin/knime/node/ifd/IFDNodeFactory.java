package com.draralin.knime.node.ifd;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "IFD" Node.
 * Runs Induced Fit Docking of the ligands (port 1) on the receptor (port 0).
 */
public class IFDNodeFactory extends NodeFactory {

	static {
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new IFDNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		// one view per entry of the model's view text arrays
		return 2;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
		switch (viewIndex) {
		case 0:
			return new SchrodNodeView(nodeModel, 0);
		case 1:
			return new SchrodNodeView(nodeModel, 1);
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
		return new IFDNodeDialog(getNodeName());
	}

}
