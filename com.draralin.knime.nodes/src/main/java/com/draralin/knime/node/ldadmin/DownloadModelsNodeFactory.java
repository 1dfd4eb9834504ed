/*
 * Creates the model-download variant of the LiveDesign admin node, with no views and a dialog. The
 * one Command held by the factory is handed to both the node model and the dialog, so they agree
 * on which settings exist.
 */
package com.draralin.knime.node.ldadmin;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "LDAdmin" Node.
 * Python-based model downloading node
 */
public class DownloadModelsNodeFactory extends NodeFactory
{
    /**
     * Only the folder flag is set, so the dialog adds the folder column and default folder fields.
     */
    Command command = new Command(Command.MODEL, Command.DOWNLOAD, false, true, false, false, false, false, false);

    @Override
    public NodeModel createNodeModel() {
        return new LDAdminNodeModel(getNrNodeViews(), command);
    }

    @Override
    public int getNrNodeViews() {
        return 0;
    }

    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        return null;
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new LDAdminNodeDialog(getNodeName(), command);
    }

}
