/*
 * Registers the postmortem node with the KNIME factory contract. It builds the model with zero
 * views and supplies a settings dialog titled with the node's name. It would build a generic view
 * for any index, though none are declared.
 */
package com.draralin.knime.node.postmortem;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class PostmortemNodeFactory extends NodeFactory {

    @Override
    public NodeModel createNodeModel() {
        return new PostmortemNodeModel(getNrNodeViews());
    }

    @Override
    public int getNrNodeViews() {
        return 0;
    }

    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        return new SchrodNodeView(nodeModel, viewIndex);
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new PostmortemNodeDialog(getNodeName());
    }

}
