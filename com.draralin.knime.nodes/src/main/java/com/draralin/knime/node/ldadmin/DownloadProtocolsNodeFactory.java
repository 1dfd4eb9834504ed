/*
 * Creates the protocol-download variant of the LiveDesign admin node, with no views. The same
 * Command instance is passed to the node model and the dialog.
 */
package com.draralin.knime.node.ldadmin;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "LDAdmin" Node.
 * Python-based protocol downloading node
 */
public class DownloadProtocolsNodeFactory extends NodeFactory
{
    /**
     * All flags are false, so the dialog shows only the host, the protocol name column and the
     * extra arguments.
     */
    Command command = new Command(Command.PROTOCOL, Command.DOWNLOAD, false, false, false, false, false, false, false);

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
