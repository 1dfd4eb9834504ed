/*
 * Creates the generic variant of the LiveDesign admin node, with no views, sharing one Command
 * between the node model and the dialog.
 */
package com.draralin.knime.node.ldadmin;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "LDAdmin" Node.
 * Python-based LiveDesign node
 */
public class GenericAdminNodeFactory extends NodeFactory
{
    /**
     * Type and mode are both GENERIC, so isGeneric is true and the dialog labels the input column
     * as an id with an empty item type.
     */
    Command command = new Command(Command.GENERIC, Command.GENERIC, false, false, false, false, false, false, false);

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
