/*
 * Supplies the list node, which has one dialog and no views; its model and dialog get the same
 * Command instance, built for listing models.
 */
package com.draralin.knime.node.ldadmin;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class ListNodeFactory extends NodeFactory {
    
    /**
     * Created once per factory instance and handed to every model and dialog it creates, so both
     * sides see the same command type, mode and flags.
     */
    Command command = new Command("model", "list", false, false, false, false, false, false, false);

    
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new ListNodeModel(getNrNodeViews(), command);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // No views, which matches createNodeView returning null.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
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
        return new LDAdminNodeDialog(getNodeName(), command);
    }
}
