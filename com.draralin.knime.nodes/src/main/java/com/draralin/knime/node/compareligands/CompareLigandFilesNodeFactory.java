/*
 * Wires the compare-ligands node into KNIME by building its model, one stdout/stderr view at index
 * 0 and a dialog titled with the node name, while its static block gives JobHostManager a
 * NodeLogger when the class loads.
 */
package com.draralin.knime.node.compareligands;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class CompareLigandFilesNodeFactory
		extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new CompareLigandFilesNodeModel();
	}

	@Override
	public int getNrNodeViews() {
		return 1;
	}

	NodeView nv = (NodeView)null;
	
	/**
	 * Initialize the JobHostManager with a NodeLogger.
	 */
	static {
    // Runs once at class load, before any factory instance can create a model, so JobHostManager
    // already has a logger when node code uses it.
    JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	} 
	
	@Override
	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
		switch(viewIndex) {
			case 0: return new CompareLigandFilesNodeStdOutErrView(nodeModel, "Compare Ligands StdOutErr View");
			// Only index 0 is expected because getNrNodeViews reports 1, and any other index gets
			// no view.
			default: return null;
		}
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return (new CompareLigandFilesNodeDialog( this.getNodeName() ) );
	}

}
