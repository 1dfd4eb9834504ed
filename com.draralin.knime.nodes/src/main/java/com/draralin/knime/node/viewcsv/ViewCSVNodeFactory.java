/*
 * Supplies ViewCSVNodeModel and its settings dialog. It declares zero views, so createNodeView
 * returning null should not be reached.
 */
package com.draralin.knime.node.viewcsv;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class ViewCSVNodeFactory extends NodeFactory 
{
	@Override
	public NodeModel createNodeModel() 
	{
		return new ViewCSVNodeModel();
	}

	@Override
	public int getNrNodeViews()
	{
		return 0;
	}

	@Override
	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) 
	{
		return null;
	}

	@Override
	public boolean hasDialog() 
	{
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() 
	{
		// The node name is passed on as the dialog title argument.
		return new ViewCSVNodeDialog(this.getNodeName());
	}  
}
