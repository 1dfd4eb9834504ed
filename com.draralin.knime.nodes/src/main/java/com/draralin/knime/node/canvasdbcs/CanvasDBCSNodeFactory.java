package com.draralin.knime.node.canvasdbcs;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * This is the factory that makes a new instance of the
 * CanvasDBCSNodeModel.
 */
public class CanvasDBCSNodeFactory extends NodeFactory {
    /**
     * Gets the Node Model
     * 
     * @return The Node Model
     */
    @Override
    public NodeModel createNodeModel() {
	return new CanvasDBCSNodeModel();
    }

    /**
     * Gets the number of Node Views
     * 
     * @return The Number of Node Views
     */
    @Override
    public int getNrNodeViews() {
        // Must match createNodeView, where only index 0 yields a view.
        return 1;
    }

    /**
     * Node View variable
     */
    NodeView nv = null;

    static {
        // Runs once when the class is loaded, before any model, view or dialog is created; it logs
        // under the NodeFactory name rather than this class.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * Creates the Node View
     * 
     * @param viewIndex
     *            Node View Index
     * @param nodeModel
     *            Node Model with the data
     * @return The Node View
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        switch (viewIndex) {
        case 0:
            return new CanvasDBCSNodeStdOutErrView(nodeModel,
                    "CanvasDBCS StdOutErr View");
        default:
            // Indices other than 0 get no view.
            return null;
        }
    }

    /**
     * If there is a dialog
     * 
     * @return Does this Node have a dialog?
     */
    @Override
    public boolean hasDialog() {
        // With this true, createNodeDialogPane is expected to return a pane.
        return true;
    }

    /**
     * @return The Dialog Pane
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new CanvasDBCSNodeDialog(getNodeName());
    }
}
