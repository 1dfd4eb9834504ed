/*
 * Supplies the node framework with the AlignActiveSites model, its settings dialog and one
 * standard-output/error view, and initialises the job host manager when the class loads.
 */
package com.draralin.knime.node.alignactivesites;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "AlignActiveSites" Node.
 */
public class AlignActiveSitesNodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new AlignActiveSitesNodeModel();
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
        // A static block runs once per class load, before this factory creates any model, dialog
        // or view.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView( final int viewIndex, final NodeModel nodeModel) {
		switch (viewIndex) {
		// Only index 0 yields a view, matching the count of one above; any other index gives null.
		case 0: return new AlignActiveSitesNodeStdOutErrView( nodeModel, "AlignActiveSites StdOutErr View");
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
		return new AlignActiveSitesNodeDialog( getNodeName());
	}

}
