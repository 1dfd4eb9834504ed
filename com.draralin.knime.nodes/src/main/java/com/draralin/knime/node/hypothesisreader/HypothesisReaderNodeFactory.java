/*
 * Supplies the HypothesisReader node to KNIME: a model, a file-selection dialog, and no views. The
 * static block runs once when the class loads, so JobHostManager is set up before any model is
 * built. The context-aware overload gives the model a preset file URL, while the plain one leaves
 * it without settings.
 */
package com.draralin.knime.node.hypothesisreader;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.ContextAwareNodeFactory;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "HypothesisReader" Node. Reads Hypothesis
 * data files and generates a table.
 * 
 * 
 */
public class HypothesisReaderNodeFactory extends
        ContextAwareNodeFactory<HypothesisReaderNodeModel> {

    static {
        // Initialize the job host manager
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HypothesisReaderNodeModel createNodeModel() {
        // The model made here has no settings, so configure rejects it until settings are loaded
        // from the dialog.
        return new HypothesisReaderNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HypothesisReaderNodeModel createNodeModel(NodeCreationContext context) {
        // The creation context's URL becomes the node's only data file location.
        return new HypothesisReaderNodeModel(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With zero views, createNodeView is never expected to supply one.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<HypothesisReaderNodeModel> createNodeView(
            final int viewIndex, final HypothesisReaderNodeModel nodeModel) {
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
        return new HypothesisReaderNodeDialog();
    }
}
