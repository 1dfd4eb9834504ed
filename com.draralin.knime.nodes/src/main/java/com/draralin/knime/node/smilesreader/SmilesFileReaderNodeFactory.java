package com.draralin.knime.node.smilesreader;

import org.knime.core.node.ContextAwareNodeFactory;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the Smiles file reader node.
 * Reads Smiles files into a table with a Smiles and a title column.
  */

public class SmilesFileReaderNodeFactory extends ContextAwareNodeFactory<SmilesFileReaderNodeModel> {


    

    /**
     * {@inheritDoc}
     */
    @Override
    public SmilesFileReaderNodeModel createNodeModel() {
        // Settings stay null here, so configure rejects the node until settings have been loaded.
        return new SmilesFileReaderNodeModel();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public SmilesFileReaderNodeModel createNodeModel(NodeCreationContext context) {
        // The URL from the creation context becomes the only data file location.
        return new SmilesFileReaderNodeModel(context);
    }
    

    /**
     * {@inheritDoc}
     */
    public int getNrNodeViews() {
        // There are no views, so createNodeView is not expected to be called.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public NodeView<SmilesFileReaderNodeModel> 
        createNodeView(final int viewIndex,
                final SmilesFileReaderNodeModel nodeModel) {
        // Throws so that a caller which ignores the view count of zero fails loudly.
        throw new IllegalStateException(); // no views in this node!
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public NodeDialogPane createNodeDialogPane() {
        return new SmilesFileReaderNodeDialog();
    }
    

}
