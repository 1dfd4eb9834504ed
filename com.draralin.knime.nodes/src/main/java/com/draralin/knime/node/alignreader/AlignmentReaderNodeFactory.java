/*
 * Supplies the alignment reader node to the node framework. Both createNodeModel variants build an
 * AlignmentReaderNodeModel, and the second one also passes on the creation context. The node
 * offers a dialog that is named after the node and has no views.
 */
package com.draralin.knime.node.alignreader;

import org.knime.core.node.ContextAwareNodeFactory;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "AlignmentReader" Node. The Alignment Reader
 * reads alignment_block messages from structure files.
 * 
 */
public class AlignmentReaderNodeFactory extends ContextAwareNodeFactory<AlignmentReaderNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public AlignmentReaderNodeModel createNodeModel() {
        return new AlignmentReaderNodeModel();
    }

	@Override
	public AlignmentReaderNodeModel createNodeModel(NodeCreationContext context) {
		// The creation context goes to the model constructor, which passes it on to the
		// partial-file-reader base class.
		return new AlignmentReaderNodeModel(context);
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<AlignmentReaderNodeModel> createNodeView(final int viewIndex,
            final AlignmentReaderNodeModel nodeModel) {
        // Returns null because getNrNodeViews reports zero views.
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
        // The dialog tab title comes from getNodeName.
        return new AlignmentReaderNodeDialog(getNodeName());
    }
}
