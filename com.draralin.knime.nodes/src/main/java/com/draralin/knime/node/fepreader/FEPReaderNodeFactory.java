/*
 * Plugs the FEP reader into KNIME by supplying its model and its settings dialog, and declares
 * that the node has no views.
 */
package com.draralin.knime.node.fepreader;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class FEPReaderNodeFactory extends NodeFactory {

    @Override
    public NodeModel createNodeModel() {
        return new FEPReaderNodeModel();
    }

    @Override
    public int getNrNodeViews() {
        return 0;
    }

    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        // Returns null because getNrNodeViews reports zero views, so no view index is ever
        // requested.
        return null;
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new FEPReaderNodeDialog();
    }

}
