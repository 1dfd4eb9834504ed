/*
 * Tells KNIME how to build the hierarchical clustering node: a model, the settings dialog, and one
 * view that shows the model's output and error text with a status line. A static initializer hands
 * a logger to JobHostManager once, when the class is loaded.
 */
package com.draralin.knime.node.hierarchcluster;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * 
 * <code>NodeFactory</code> for the "HierarchicalClustering" Node.
 *
 */
public class HierarchicalClusteringNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new HierarchicalClusteringNodeModel();
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public int getNrNodeViews() {
        // Must agree with createNodeView, where only index 0 yields a view.
        return 1;
    }

    NodeView nv = null;

    static {
        // Runs once per class load, before any factory instance exists.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        // Any index other than 0 gets null.
        switch (viewIndex) {
        case 0:
            return new HierarchicalClusteringNodeStdOutErrView(nodeModel, "HierarchicalClustering StdOutErr View");
        default:
            return null;
        }
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new HierarchicalClusteringNodeDialog(getNodeName());
    }

}
