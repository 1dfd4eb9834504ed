/*
 * Creates the Qikprop node's model, its settings dialog and three views: index 0 is the log, 1 the
 * output and 2 the CSV view, and any other index gets null. A static block passes a logger to
 * JobHostManager.init once, when the class is initialized, before any factory instance exists.
 */
package com.draralin.knime.node.qikprop;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class QikpropNodeFactory extends NodeFactory  
{
	@Override
	public NodeModel createNodeModel() 
	{
		return new QikpropNodeModel();
	}

	public int getNrNodeViews() 
	{
		// This count must match the cases in createNodeView, which returns null past index 2.
		return 3;
	}
	
	NodeView nv = null;
	
	static
	{
		JobHostManager.init( NodeLogger.getLogger( NodeFactory.class ) );
	}
	
	public NodeView createNodeView(int viewIndex,NodeModel nodeModel) 
	{
			switch(viewIndex)
			{
				case 0: return new QikpropNodeLogView(nodeModel,"Qikprop Log View");
				case 1: return new QikpropNodeOutView(nodeModel,"Qikprop Out View");
				case 2: return new QikpropNodeCSVView(nodeModel,"Qikprop CSV View");
				default: return null;
			}
	}
	
	public boolean hasDialog() 
	{
		return true;
	}
	
	public NodeDialogPane createNodeDialogPane() 
	{
		return new QikpropNodeDialog(getNodeName());
	}
}
