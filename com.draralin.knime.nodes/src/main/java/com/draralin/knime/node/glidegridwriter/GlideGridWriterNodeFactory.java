/*
 * Tells KNIME how to build the Glide Grid writer node with the raw NodeFactory type: a
 * GlideGridWriterNodeModel, no views, and a GlideGridWriterNodeDialog titled with the node's name.
 * The static block initialises JobHostManager once per class load, before any factory instance
 * exists.
 */
package com.draralin.knime.node.glidegridwriter;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * {@inheritDoc}
 * 
 * @see NodeFactory
 */
public class GlideGridWriterNodeFactory 
        extends NodeFactory {
    
    static {
      // Runs once, when the class is loaded, and hands JobHostManager the NodeFactory logger.
      JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new GlideGridWriterNodeModel();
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
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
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
        // The dialog receives the node name taken from this factory.
        return new GlideGridWriterNodeDialog(this.getNodeName());
    }

}
