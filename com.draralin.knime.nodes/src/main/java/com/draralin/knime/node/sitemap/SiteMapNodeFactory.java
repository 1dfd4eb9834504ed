package com.draralin.knime.node.sitemap;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "SiteMap" Node.
 * 
 */
public class SiteMapNodeFactory extends NodeFactory
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public org.knime.core.node.NodeModel createNodeModel()
	{
		// A new model is created for each node instance.
		return new SiteMapNodeModel();
	}

	/**
	 * @return the number of views in the node
	 */
	public int getNrNodeViews()
	{
		// Zero views, matching createNodeView, which returns null.
		return 0; // disabling view
	}

	// Unused view placeholder; this node has no views.
	NodeView nv = null;
	/**
	 * Runs once when the class is loaded, before this factory creates any model or dialog, so the
	 * host manager is ready when the Job control tab builds its host chooser.
	 */
	static
	{
		// initialize the JobHostManager
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeView createNodeView(final int viewIndex,
			final org.knime.core.node.NodeModel nodeModel)
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasDialog()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeDialogPane createNodeDialogPane()
	{
		// The node name is passed in as the dialog title.
		return new SiteMapNodeDialog(getNodeName());
	}

}
