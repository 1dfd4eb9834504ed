/*
 * Creates the models and the dialog for the PDB reader node. A model can be built plainly or from
 * a NodeCreationContext, which is handed unchanged to the model constructor. There are no views,
 * and the dialog is a PDBFileReaderNodeDialog.
 */
package com.draralin.knime.node.pdbreader;

import org.knime.core.node.ContextAwareNodeFactory;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "PDBFileReader" Node.
 *
 */
public class PDBFileReaderNodeFactory 
        extends ContextAwareNodeFactory<PDBFileReaderNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public PDBFileReaderNodeModel createNodeModel() {
    	return new PDBFileReaderNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PDBFileReaderNodeModel createNodeModel(
    		NodeCreationContext creationContext) {
        return new PDBFileReaderNodeModel(creationContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Zero views are declared, and createNodeView accordingly returns null.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<PDBFileReaderNodeModel> createNodeView(final int viewIndex, 
    			final PDBFileReaderNodeModel nodeModel) {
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
        // Each call builds a fresh dialog, each with its own retained settings.
        return new PDBFileReaderNodeDialog();
    }
}
