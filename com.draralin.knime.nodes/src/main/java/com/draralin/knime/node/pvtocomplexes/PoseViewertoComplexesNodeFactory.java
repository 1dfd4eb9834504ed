package com.draralin.knime.node.pvtocomplexes;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "PoseViewertoComplexes" Node.
 */
public class PoseViewertoComplexesNodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new PoseViewertoComplexesNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		// Zero views keeps createNodeView from being called with any index.
		return 0;
	}

	// Not used; this node has no views
	NodeView nv = null;

	// The JobHostManager class is used to ensure that the JobHost gets
	// created.
	// It also depends on the static initialization and thus helps ensure that
	// it gets
	// loaded before any nodes get run.
	// It doesn't necessarily do any other work in the plug-in and can be ignored.
	static {
		// Runs once, when the factory class loads, before any model or dialog is created.
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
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
		// The node name is passed as the title, but the tab title stays "PoseViewertoComplexes".
		return new PoseViewertoComplexesNodeDialog(getNodeName());
	}

} // end, class PoseViewertoComplexesNodeFactory()
