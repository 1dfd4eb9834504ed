/*
 * Wires the server upload node together: a model built with zero views, no view objects, and the
 * workflow-path dialog titled with the node name.
 */
package com.draralin.knime.node.uploadtold;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class UploadServerToLDNodeFactory extends NodeFactory {

    @Override
    public NodeModel createNodeModel() {
        return new UploadServerToLDNodeModel(getNrNodeViews());
    }

    @Override
    public int getNrNodeViews() {
        return 0;
    }

    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        // No view is ever backed here, since getNrNodeViews reports zero.
        return null;
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new UploadServerToLDNodeDialog(getNodeName());
    }
}
