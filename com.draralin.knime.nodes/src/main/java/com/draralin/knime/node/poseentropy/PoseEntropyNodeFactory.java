/*
 * Plugs the pose-entropy node into KNIME by creating its model, its settings dialog and two views:
 * a log view at index 0 and a stdout/stderr view at index 1. The static block initializes
 * JobHostManager with a logger when the class is loaded, before any node is created.
 */
package com.draralin.knime.node.poseentropy;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "PoseEntropy" Node which runs the poseentropy utility.
 * 
 * Provides a log view and a stdout/stderr view of the program run.
 */

public class PoseEntropyNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new PoseEntropyNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Must match the indices handled in createNodeView; any other index returns null there.
        return 2;
    }

    NodeView nv = null;

    static {
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        switch (viewIndex) {
        case 0:
            return new PoseEntropyNodeLogView(nodeModel, "PoseEntropy Log View");
        case 1:
            return new PoseEntropyNodeStdOutErrView(nodeModel, "PoseEntropy StdOutErr View");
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
        return new PoseEntropyNodeDialog(this.getNodeName());
    }

}
