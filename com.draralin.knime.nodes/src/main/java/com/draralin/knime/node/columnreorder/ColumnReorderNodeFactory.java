/*
 * Builds the Column Reorder node from its model and dialog, with no views. A static block hands
 * JobHostManager a logger once, when the class is loaded.
 */
package com.draralin.knime.node.columnreorder;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Column Reorder" Node. This node changes the
 * order of columns.
 */
public class ColumnReorderNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new ColumnReorderNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // No views are offered, which matches the null returned by createNodeView.
        return 0;
    }

    NodeView nv = null;

    static {
        // Runs once at class load, before any factory instance is created.
        JobHostManager.init(NodeLogger
                .getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {

        return null;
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
        // The node name is passed as the title argument, while the tab inside the dialog uses a
        // fixed label.
        return new ColumnReorderNodeDialog(
                getNodeName());
    }

}
