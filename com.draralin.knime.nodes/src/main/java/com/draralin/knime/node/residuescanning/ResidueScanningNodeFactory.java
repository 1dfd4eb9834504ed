/*
 * Wires the residue scanning node into KNIME: a model created with the view count, no views, and a
 * dialog whose tab is named after the node.
 */
package com.draralin.knime.node.residuescanning;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * Node factory for the Residue Scanning node.
 *
 */
public class ResidueScanningNodeFactory extends NodeFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel()
    {
        // The model receives the view count, which is always zero here.
        return new ResidueScanningNodeModel(getNrNodeViews());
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
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel)
    {
        // No views exist, so no view is ever created for any index.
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
        return new ResidueScanningNodeDialog(getNodeName());
    }

}
