/*
 * Builds the node that uploads models. The factory holds one Command for model upload and gives it
 * to both LDAdminNodeModel and LDAdminNodeDialog, so the model and the dialog share that same
 * object. The node has no views and always has a dialog.
 */
package com.draralin.knime.node.ldadmin;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "UploadModels" Node.
 * This node uploads a model or models to a LiveDesignServer
 */

public class UploadModelsNodeFactory extends NodeFactory
{

    Command command = new Command("model", "upload", true, true, true, true,
        false, false, true);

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
        // With zero views declared, no view is ever requested or built.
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
