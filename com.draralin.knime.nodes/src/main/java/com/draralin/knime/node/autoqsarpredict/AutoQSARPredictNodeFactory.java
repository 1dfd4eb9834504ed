/*
 * Builds the KNIME node parts: the model, one node view and the dialog. The node's name is used as
 * the dialog's tab name.
 */
package com.draralin.knime.node.autoqsarpredict;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "AutoQSARPredict" Node.
 *
 */
public class AutoQSARPredictNodeFactory extends NodeFactory {

    @Override
    public NodeModel createNodeModel() {
        // The model is given the view count, which is 1 here.
        return new AutoQSARPredictNodeModel(getNrNodeViews());
    }

    @Override
    public int getNrNodeViews() {
        return 1;
    }

    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        // Only index 0 gets a view. Any other index returns null.
        switch (viewIndex) {
            case 0:
                return new SchrodNodeView(nodeModel, viewIndex);
            default:
                return null;
        }
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        // getNodeName() becomes the tab name that the dialog also uses to disable and re-enable
        // its tab.
        return new AutoQSARPredictNodeDialog(getNodeName());
    }

}
