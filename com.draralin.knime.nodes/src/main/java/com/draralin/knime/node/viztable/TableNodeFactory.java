/*
 * Declares a node with no dialog and exactly one view. createNodeModel makes a TableNodeModel, and
 * createNodeView accepts only index 0 and wraps that model in a TableNodeView.
 */
package com.draralin.knime.node.viztable;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class TableNodeFactory 
extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // hasDialog returns false, so this is not expected to be called; it throws InternalError
        // if it is.
        throw new InternalError(); // no dialog
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new TableNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        if (viewIndex != 0) {
            throw new IllegalArgumentException();
        }
        // The cast requires nodeModel to be the TableNodeModel created by createNodeModel.
        return new TableNodeView((TableNodeModel)nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }

	
}
