package com.draralin.knime.node.calculateproperties;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * This is the factory that makes
 * a new instance of the CalculatePropertiesNodeModel.
 */
public class CalculatePropertiesNodeFactory
		extends NodeFactory {
	/**
	 * Gets the Node Model
	 *
	 * @return    The Node Model
	 */
	@Override
    public NodeModel createNodeModel() {
		return new CalculatePropertiesNodeModel();
	}


	/**
	 * Gets the number of Node Views
	 *
	 * @return    The Number of Node Views
	 */
	@Override
    public int getNrNodeViews() {
		// Must agree with createNodeView, which builds a view only for index 0.
		return 1;
	}

	/**
	 * Node View variable
	 */
	NodeView nv = null;

	static {
	    // Runs once when this class is loaded, before any model or view is created; it logs under
	    // the NodeFactory name, not under this factory.
	    JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

	/**
	 * Creates the Node View
	 *
	 * @param  viewIndex  Node View Index
	 * @param  nodeModel  Node Model with the data
	 * @return            The Node View
	 */
	@Override
    public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
		switch (viewIndex) {
		case 0:
			return new CalculatePropertiesNodeStdOutErrView(nodeModel, "CalculateProperties StdOutErr View");
		default:
			// Any index other than 0 yields no view.
			return null;
		}
	}

	/**
	 * If there is a dialog
	 *
	 * @return    Does this Node have a dialog?
	 */
	@Override
    public boolean hasDialog() {
		return true;
	}

	/**
	 * @return    The Dialog Pane
	 */
	@Override
    public NodeDialogPane createNodeDialogPane() {
		return new CalculatePropertiesNodeDialog(getNodeName());
	}
}
