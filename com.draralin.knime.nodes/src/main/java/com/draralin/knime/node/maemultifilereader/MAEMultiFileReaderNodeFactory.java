/*
 * Creates the model, the dialog and the single output view for the multi-file structure reader
 * node. A static block initializes JobHostManager when the class is loaded, before any node
 * instance is built. Models can be created with or without a node creation context, and the only
 * view, index 0, shows the model's text output and status.
 */
package com.draralin.knime.node.maemultifilereader;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.ContextAwareNodeFactory;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeView;

/**
 * Node factory of the "MAEMultiFileRead" node.
 */
public class MAEMultiFileReaderNodeFactory extends ContextAwareNodeFactory<MAEMultiFileReaderNodeModel> {

    static {
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    public MAEMultiFileReaderNodeFactory() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MAEMultiFileReaderNodeModel createNodeModel() {
        return new MAEMultiFileReaderNodeModel();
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
    public NodeView<MAEMultiFileReaderNodeModel> createNodeView(final int viewIndex, final MAEMultiFileReaderNodeModel nodeModel) {
        // Index 0 is the only view, matching the count of 1 from getNrNodeViews; any other index
        // yields null.
        switch (viewIndex) {
        case 0:
            return new MAEMultiFileReaderNodeStdOutErrView(nodeModel, "StdErr View");
        default:
            return null;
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
    @SuppressWarnings("deprecation")
    public NodeDialogPane createNodeDialogPane() {
        return new MAEMultiFileReaderNodeDialog();
    }

    @Override
    public MAEMultiFileReaderNodeModel createNodeModel(NodeCreationContext context) {
        // Passes the creation context to the model constructor; this path is used instead of the
        // no-argument createNodeModel when the node is created with a context.
        return new MAEMultiFileReaderNodeModel(context);
    }
}
