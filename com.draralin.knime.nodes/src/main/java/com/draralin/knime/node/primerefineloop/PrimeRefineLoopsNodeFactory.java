/*
 * Supplies the loop-refinement node's model and dialog, with no views; the model receives the
 * factory's view count of zero, and the dialog is titled with the node name.
 */
package com.draralin.knime.node.primerefineloop;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "PrimeRefineLoopsNode" Node.
 */
public class PrimeRefineLoopsNodeFactory extends NodeFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel()
    {
        // Passing getNrNodeViews keeps the model's view count equal to the factory's, which is
        // zero.
        return new PrimeRefineLoopsNodeModel(getNrNodeViews());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView( final int viewIndex, final NodeModel nodeModel )
    {
        // Returns null because the factory declares no views.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane()
    {
        return new PrimeRefineLoopsNodeDialog(getNodeName());
    }
}
