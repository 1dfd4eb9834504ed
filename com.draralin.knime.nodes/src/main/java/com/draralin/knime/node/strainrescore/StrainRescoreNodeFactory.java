/*
 * Supplies the StrainRescore node's model, a single SchrodNodeView, and the dialog, with the
 * dialog's tab named after the node.
 */
package com.draralin.knime.node.strainrescore;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "StrainRescore" Node.
 * 
 */
public class StrainRescoreNodeFactory extends NodeFactory {

    /** {@inheritDoc} */
    @Override
    public NodeModel createNodeModel() {
        // The model receives the same view count, 1, that the factory reports.
        return new StrainRescoreNodeModel(getNrNodeViews());
    }

    /** {@inheritDoc} */
    public int getNrNodeViews() {
        return 1;
    }

    NodeView nv = null;

    /** {@inheritDoc} */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        // Only index 0 produces a view; any other index returns null.
        switch (viewIndex) {
        case 0:
            return new SchrodNodeView(nodeModel, viewIndex);
        default:
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // The node's name becomes the dialog's tab name, which the dialog also uses to disable and
        // re-enable that tab.
        return new StrainRescoreNodeDialog(getNodeName());
    }

}
