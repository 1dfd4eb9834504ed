/*
 * Tells the framework how to build the node: a Python01NodeModel, one Python01NodeStdOutErrView at
 * index 0, and a Python01NodeDialog.
 */
package com.draralin.knime.node.python01;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class Python01NodeFactory extends NodeFactory {

	@Override
	public NodeModel createNodeModel() {
		return new Python01NodeModel();
	}

	@Override
	public int getNrNodeViews() {

		return 1;

	}
	
	NodeView nv = null;
	
    static {
    	// Runs once when the class loads, before any factory instance exists, giving
    	// JobHostManager a logger named after NodeFactory.
    	JobHostManager.init(
    			NodeLogger.getLogger(NodeFactory.class));
    }


	@Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
		switch (viewIndex) {
		case 0:
			return new Python01NodeStdOutErrView(nodeModel, "Python01 StdOutErr View");
		}
		// Every index other than 0 yields null.
		return null;
	}
	
	
	@Override
	public boolean hasDialog() {
		return true;
	}
	
    @Override
    public NodeDialogPane createNodeDialogPane() {
    	return new Python01NodeDialog(getNodeName());
    }
	


}
