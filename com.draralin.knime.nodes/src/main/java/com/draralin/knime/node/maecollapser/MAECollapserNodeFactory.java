/*
 * Connects the MAECollapser node to KNIME by creating its model and its settings dialog, and
 * declares that the node has no views. The static block runs JobHostManager.init once, when the
 * class is loaded, before any factory method is called.
 */
package com.draralin.knime.node.maecollapser;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MAECollapser" node.
 */
public class MAECollapserNodeFactory 
        extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new MAECollapserNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    public int getNrNodeViews() {
        // With zero views declared, createNodeView returns null whatever index it is given.
        return 0;
    }
    
    NodeView nv=null;

    static {
    	// Runs once per class load and gets the logger registered for NodeFactory.
    	JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }
    
    /**
     * {@inheritDoc}
     */
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        return null;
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
        // The node name goes to the dialog constructor as its title argument.
        return new MAECollapserNodeDialog(getNodeName());
    }

}
