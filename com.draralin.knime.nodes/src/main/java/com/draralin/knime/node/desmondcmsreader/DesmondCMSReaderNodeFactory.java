/*
 * Builds the CMS reader node: a new model for each node instance and a settings dialog, with no
 * views. Loading the class runs JobHostManager.init once, before any factory method is called.
 */
package com.draralin.knime.node.desmondcmsreader;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class DesmondCMSReaderNodeFactory extends NodeFactory {

	@Override
	public NodeModel createNodeModel() {
		return new DesmondCMSReaderNodeModel();
	}

	@Override
	public int getNrNodeViews() {
		return 0; }

	NodeView nv = null;
	
	@Override
	public NodeView createNodeView(int viewIndex, NodeModel nodeModel) {
		// Returning null is consistent with the zero views reported by getNrNodeViews.
		return null;
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new DesmondCMSReaderNodeDialog(getNodeName());
	}
	static {
		// Set up job host handling when the factory class is loaded
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}
}
