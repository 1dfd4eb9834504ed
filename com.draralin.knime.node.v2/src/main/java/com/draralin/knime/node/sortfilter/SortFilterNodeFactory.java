/*
 * Builds the three parts of the sort-filter node: a new SortFilterNodeModel, one log view for that
 * model, and the settings dialog titled with the node name. A static block sets up JobHostManager
 * when the factory class is first initialized, before it creates any model, view or dialog.
 */
package com.draralin.knime.node.sortfilter;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "sort-filterCLI" Node.
 * 
 */
public class SortFilterNodeFactory extends NodeFactory {
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new SortFilterNodeModel();
	}
	
	public int getNrNodeViews() {
		return 1; // always 1, the SortFilterNodeLogView
	}
	
	NodeView nv = null;
	
	static {
		// Runs once per class load, passing a logger named after NodeFactory rather than this
		// class.
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public NodeView createNodeView(int viewIndex, NodeModel nodeModel) {
		// Only index 0 yields a view, which matches getNrNodeViews returning 1; any other index
		// returns null.
		switch (viewIndex) {
			case 0:
				return new SortFilterNodeLogView(nodeModel, "sort-filterCLI Log View");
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
		return new SortFilterNodeDialog(getNodeName());
	}
	
}
