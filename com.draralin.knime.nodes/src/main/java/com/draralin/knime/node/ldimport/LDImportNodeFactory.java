/*
 * Supplies the LDImport node's parts to the framework: a model created with the view count, a
 * single SchrodNodeView over that model, and a dialog titled with the node's name.
 */
package com.draralin.knime.node.ldimport;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "LDImport" Node.
 *
 */
public class LDImportNodeFactory
        extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        // The model receives the value from getNrNodeViews, which is currently 1.
        return new LDImportNodeModel(getNrNodeViews());
    }

    public int getNrNodeViews() {
        return 1;
    }

    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        // The index is passed through unchanged; with one view it is always 0.
        return new SchrodNodeView(nodeModel, viewIndex);
    }

    public boolean hasDialog() {
        return true;
    }

    public NodeDialogPane createNodeDialogPane() {
        // The node name becomes the dialog's tab name.
        return new LDImportNodeDialog(getNodeName());
    }
}
