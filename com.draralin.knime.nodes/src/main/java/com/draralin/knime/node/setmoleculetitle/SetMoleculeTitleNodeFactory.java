/*
 * Builds the title-setting node: a model that is told it has zero views, no view objects, and a
 * dialog named after the node.
 */
package com.draralin.knime.node.setmoleculetitle;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "SetMoleculeTitle" Node.
 * 
 * 
 */
public class SetMoleculeTitleNodeFactory extends NodeFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel()
    {
        // The view count comes from getNrNodeViews, so the model and the factory agree on zero
        // views.
        return new SetMoleculeTitleNodeModel(getNrNodeViews());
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
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel)
    {
        // Returns null for every index, which fits the count of zero views.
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
        return new SetMoleculeTitleNodeDialog(getNodeName());
    }

}
