/*
 * Creates the ConfGen node's parts: a model built with this factory's view count, one dialog that
 * is given the node name as its tab name, and a single node view.
 */
package com.draralin.knime.node.confgen;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ConfGen" Node.
 * 
 */
public class ConfGenNodeFactory extends NodeFactory {
    
    @Override
    public NodeModel createNodeModel() {
        // The model gets the same view count the factory reports, so the one view created here
        // matches the single ViewData entry the model's createViews adds.
        return new ConfGenNodeModel(getNrNodeViews());
    }

    public int getNrNodeViews() {
        return 1;
    }

    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        // Only index 0 yields a view; any other index returns null.
        switch (viewIndex) {
            case 0:
                return (NodeView) new SchrodNodeView(nodeModel, viewIndex);
            default:
                return null;
        }

    }

    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new ConfGenNodeDialog(getNodeName());
    }
}
