/*
 * Builds the node that verifies models. One Command for model verify is shared by the
 * LDAdminNodeModel and the LDAdminNodeDialog made here, so both work from the same object. The
 * node has no views and always offers a dialog.
 */
package com.draralin.knime.node.ldadmin;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * This is the node factory for the knime verify models node.
 */
public class VerifyModelsNodeFactory extends NodeFactory
{
    Command command = new Command("model", "verify", false, true, false, false,
        false, true, false);

    @Override
    public NodeModel createNodeModel()
    {
        return new LDAdminNodeModel(getNrNodeViews(), command);
    }

    @Override
    public int getNrNodeViews()
    {
        return 0;
    }

    @Override
    public NodeView createNodeView(final int viewIndex,
        final NodeModel nodeModel)
    {
        // No view exists, since the view count is zero.
        return null;
    }

    @Override
    public boolean hasDialog()
    {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane()
    {
        return new LDAdminNodeDialog(getNodeName(), command);
    }
}
