/*
 * Creates the AutoQSAR Build node's parts: a model built with the view count, one SchrodNodeView
 * at index 0, and the settings dialog. The dialog receives the node name as its tab name, which is
 * the tab it disables while its Python panel is open.
 */
package com.draralin.knime.node.autoqsarbuild;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the AutoQSAR Build node.
 *
 */
public class AutoQSARBuildNodeFactory extends NodeFactory {

    public AutoQSARBuildNodeFactory() {
    }

    @Override
    public NodeModel createNodeModel() {
        return new AutoQSARBuildNodeModel(getNrNodeViews());
    }

    @Override
    public int getNrNodeViews() {
        return 1;
    }

    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        switch (viewIndex) {
            case 0:
                return new SchrodNodeView(nodeModel, viewIndex);
            default:
                // Only one view is declared, so any index other than 0 yields null.
                return null;
        }
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new AutoQSARBuildNodeDialog(getNodeName());
    }

}
