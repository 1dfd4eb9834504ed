/*
 * Connects the docking node's parts: the model, two SchrodNodeView views chosen by index, and the
 * dialog, whose tab is named after the node.
 */
package com.draralin.knime.node.glideliganddocking;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "GlideLigandDocking" Node.
 * 
 */
public class GlideLigandDockingNodeFactory 
        extends NodeFactory {
  
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        // The model is given the same view count that getNrNodeViews reports, which is 2.
        return new GlideLigandDockingNodeModel(getNrNodeViews());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        return new SchrodNodeView(nodeModel, viewIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // The node name becomes the dialog's tab name, which the dialog disables and re-enables
        // while the panel runs.
        return new GlideLigandDockingNodeDialog(this.getNodeName());
    }
}
