/*
 * Supplies the node's model, its dialog and one output view that shows standard output and error.
 * A static block initializes JobHostManager once, when the class loads.
 */
package com.draralin.knime.node.glideensemblemerge;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "GlideEnsembleMergeNode".
 *
 */
public class GlideEnsembleMergeNodeFactory
        extends NodeFactory
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel()
	{
		return new GlideEnsembleMergeNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews()
	{
		return 1;
	}
	NodeView nv = null;
	static {
		// Runs once per class load, before any model, view or dialog is created.
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));			
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel)
	{
		switch(viewIndex)
		{
		case 0:
			return new GlideEnsembleMergeNodeStdOutErrView(nodeModel, "GlideEnsembleMerge StdOutErr View");
		default:
			// Only index 0 is a valid view; getNrNodeViews reports 1.
			return null;
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasDialog()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeDialogPane createNodeDialogPane()
	{
		// The dialog receives the node name as its title.
		return new GlideEnsembleMergeNodeDialog(getNodeName());
	}


}
