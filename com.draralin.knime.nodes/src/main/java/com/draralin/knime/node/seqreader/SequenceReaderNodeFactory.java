/*
 * Builds the sequence reader for the node framework: a model with or without a creation context,
 * no views, and a dialog titled with the node name.
 */
package com.draralin.knime.node.seqreader;

import org.knime.core.node.ContextAwareNodeFactory;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "SequenceReader" Node.
 *
 */
public class SequenceReaderNodeFactory extends ContextAwareNodeFactory<SequenceReaderNodeModel>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public SequenceReaderNodeModel createNodeModel() {
        return new SequenceReaderNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SequenceReaderNodeModel createNodeModel(NodeCreationContext context) {
    	// Passes the creation context on so the model can set itself up from it instead of from
    	// defaults.
    	return new SequenceReaderNodeModel(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // No views are declared, so createNodeView has no valid index and its null return is never
        // used as a view.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<SequenceReaderNodeModel> createNodeView(final int viewIndex,
            final SequenceReaderNodeModel nodeModel) {
        return null;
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
        return new SequenceReaderNodeDialog(getNodeName());
    }

}
