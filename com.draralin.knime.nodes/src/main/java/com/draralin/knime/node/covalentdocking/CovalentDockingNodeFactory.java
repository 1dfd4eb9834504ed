/*
 * Supplies KNIME with the Covalent Docking node's parts: the node model, two views that share one
 * view class, and the dialog.
 */
package com.draralin.knime.node.covalentdocking;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the Covalent Docking node.
 */
public class CovalentDockingNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc} 
     * @see org.knime.core.node.NodeFactory#createNodeModel() */
    @Override
    public NodeModel createNodeModel() {
        // The model receives the view count from getNrNodeViews, so the count stays consistent if
        // that number changes.
        return new CovalentDockingNodeModel(getNrNodeViews());
    }

    /**
     * {@inheritDoc} 
     * @see org.knime.core.node.NodeFactory#getNrNodeViews() */
    @Override
    public int getNrNodeViews() {
        return 2;
    }

    /**
     * {@inheritDoc} 
     * @see org.knime.core.node.NodeFactory#createNodeView(int, org.knime.core.node.NodeModel) */
	@Override
	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
		// Both view indices get the same view class, and the index is passed through unchanged.
		return new SchrodNodeView(nodeModel, viewIndex);
	}

    /**
     * {@inheritDoc} 
     * @see org.knime.core.node.NodeFactory#hasDialog() */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc} 
     * @see org.knime.core.node.NodeFactory#createNodeDialogPane() */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // The node name becomes the dialog's tab name, which the dialog also uses to disable and
        // re-enable its tab while the Python panel runs.
        return new CovalentDockingNodeDialog(getNodeName());
    }


}
