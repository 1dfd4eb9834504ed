package com.draralin.knime.node.fpreader;

import org.knime.core.node.ContextAwareNodeFactory;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "FingerprintReader" Node.
 *
 * This node reads a canvas binary fingerprint file into a single fingerprint cell.
 */
public class FingerprintReaderNodeFactory extends ContextAwareNodeFactory<FingerprintReaderNodeModel>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public FingerprintReaderNodeModel createNodeModel()
    {
        return new FingerprintReaderNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FingerprintReaderNodeModel createNodeModel(NodeCreationContext context)
    {
        // Used when the node is created with a NodeCreationContext; the model starts with the
        // context URL as its file.
        return new FingerprintReaderNodeModel(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews()
    {
        // With zero views, createNodeView returns null whatever index it gets.
        return 0; // We don't need a view for this node for now.
    }

    NodeView nv = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<FingerprintReaderNodeModel> createNodeView(
            final int viewIndex, final FingerprintReaderNodeModel nodeModel)
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane()
    {
        return new FingerprintReaderNodeDialog(getNodeName());
    }
}
