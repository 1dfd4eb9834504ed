/*
 * Supplies the framework with the node's parts: a fresh ConcatenateBitvectorsNodeModel for each
 * call, a new dialog pane, and no views. The static block calls JobHostManager.init once when the
 * class is loaded, before any of the factory methods can run.
 */
package com.draralin.knime.node.concatbitvect;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * This file contains the KNIME factory for the ConcatenateBitvectors node. 
 */
public class ConcatenateBitvectorsNodeFactory 
        extends NodeFactory
{

    // Ensure the job host manager is initialized
    static {
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel()
    {
        return new ConcatenateBitvectorsNodeModel();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews()
    {
        // Zero views are declared, which matches createNodeView always returning null.
        return 0;
    }

    NodeView nv = null;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel)
    {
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
        // The node name is passed as the title, although the dialog's tab uses its own fixed
        // label.
        return new ConcatenateBitvectorsNodeDialog(getNodeName());
    }

}
