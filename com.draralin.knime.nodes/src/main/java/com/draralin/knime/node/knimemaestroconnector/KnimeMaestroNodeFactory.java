/*
 * Supplies the connector node with its model, a dialog titled with the node name, and one view.
 * createNodeView returns a SchrodNodeView for index 0 and null for any other index, which matches
 * the single view reported by getNrNodeViews.
 */
package com.draralin.knime.node.knimemaestroconnector;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "KNIME-Maestro Connector" Node.
 * 
 * 
 */
public class KnimeMaestroNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        // The model receives the same view count that the framework is told about.
        return new KnimeMaestroNodeModel(getNrNodeViews());
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        switch (viewIndex) {
        case 0:
            return (NodeView) new SchrodNodeView(nodeModel, viewIndex);
        default:
            return null;
        }
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new KnimeMaestroNodeDialog(getNodeName());
    }
}
