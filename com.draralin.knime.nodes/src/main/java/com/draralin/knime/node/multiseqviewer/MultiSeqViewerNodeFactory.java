/*
 * Creates the node's model, one view and its settings dialog. The model receives the view count,
 * and the dialog tab takes the node's name.
 */
package com.draralin.knime.node.multiseqviewer;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MultiSeqViewer" Node.
 */
public class MultiSeqViewerNodeFactory 
        extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new MultiSeqViewerNodeModel(getNrNodeViews());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        // Only index 0 yields a view, consistent with getNrNodeViews returning 1. Any other index
        // gives null.
        switch (viewIndex) {
        	case 0: return new SchrodNodeView(nodeModel, viewIndex);
        	default: return null;
        }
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
        return new MultiSeqViewerNodeDialog(getNodeName());
    }

}
