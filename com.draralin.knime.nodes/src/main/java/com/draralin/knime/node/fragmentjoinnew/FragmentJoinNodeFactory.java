/*
 * Connects the fragment join model, its dialog and its single output view for the node framework.
 * A static block runs JobHostManager.init once, when the class loads, before any factory method
 * can run.
 */
package com.draralin.knime.node.fragmentjoinnew;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class FragmentJoinNodeFactory extends NodeFactory 
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() 
	{
		return new FragmentJoinNodeModel();
	}

	/**
	 * @return number of views for node
	 */
	@Override
	public int getNrNodeViews() 
	{
		// Must agree with createNodeView, which only handles index 0.
		return 1;
	}
	

	NodeView nv = null;
	
	static {
		// Initialize the logger class for JobHostManager
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel)
	{
	    switch (viewIndex) {
	    case 0:
	        return new FragmentJoinNodeStdOutErrView(nodeModel, "FragmentJoin StdOutErr View");
	    }
	    // Any index other than 0 gets no view.
	    return null;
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
		// The node name is passed as the title; the dialog's tab title is fixed and does not use
		// it.
		return new FragmentJoinNodeDialog(getNodeName());
	}
}
