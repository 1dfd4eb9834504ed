/*
 * Creates the Bioisostere node's parts. getNrNodeViews returns 1; that count is passed to the
 * model and sets how many views exist. Each view index gets a SchrodNodeView, and the dialog's tab
 * is titled with the node name.
 */
package com.draralin.knime.node.bioisostere;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class BioisostereNodeFactory extends NodeFactory {
    @Override
    public NodeModel createNodeModel() {
        return new BioisostereNodeModel(getNrNodeViews());
    }

    public int getNrNodeViews() {
        return 1;
    }

    public NodeView createNodeView(int viewIndex, NodeModel nodeModel) {
        return new SchrodNodeView(nodeModel, viewIndex);
    }

    public boolean hasDialog() {
        return true;
    }

    public NodeDialogPane createNodeDialogPane() {
        return new BioisostereNodeDialog(getNodeName());
    }
}
