/*
 * Registers the ScriptGenSmarts node with a dialog and no views. Loading the class runs a static
 * initializer once, which initialises JobHostManager with a logger before any model or dialog from
 * this factory is built.
 */
package com.draralin.knime.node.gensmarts;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ScriptGenSmarts" Node.
 */
public class ScriptGenSmartsNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return (new ScriptGenSmartsNodeModel());
    }

    /**
     * {@inheritDoc}
     */
    public int getNrNodeViews() {
        // Zero views, which is consistent with createNodeView returning null.
        return (0);
    }

    NodeView nv = null;

    static {
        // Runs once per class load, not once per node instance.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
                                   final NodeModel nodeModel) {
        return (null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        return (true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // The dialog takes the node name as its argument.
        return (new ScriptGenSmartsNodeDialog(getNodeName()));
    }
}
