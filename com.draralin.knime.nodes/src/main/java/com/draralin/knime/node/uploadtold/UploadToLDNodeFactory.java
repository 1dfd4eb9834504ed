/*
 * Supplies KNIME with the upload node's model and dialog. The node declares zero views, so the
 * model is built with that count and createNodeView returns null.
 */
package com.draralin.knime.node.uploadtold;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * Factory class for method related with node dialog, node model and node view.
 */
public class UploadToLDNodeFactory extends NodeFactory<UploadToLDNodeModel> {

    /**
     * Constructor
     */
    public UploadToLDNodeFactory() {
        super();
    }

    @Override
    public UploadToLDNodeModel createNodeModel() {
        return new UploadToLDNodeModel(this.getNrNodeViews());
    }

    @Override
    public int getNrNodeViews() {
        return 0;
    }

    @Override
    public NodeView<UploadToLDNodeModel> createNodeView(final int viewIndex, final UploadToLDNodeModel nodeModel) {
        return null;
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        // The dialog's settings tab is titled with the node name.
        return new UploadToLDNodeDialog(getNodeName());
    }
}
