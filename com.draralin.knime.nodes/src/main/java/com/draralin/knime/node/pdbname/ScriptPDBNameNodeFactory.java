/*
 * Creates the model and the settings dialog for the structure-column node, and offers no views.
 * Loading the class initialises JobHostManager once with a logger, before any model or dialog is
 * created.
 */
package com.draralin.knime.node.pdbname;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ScriptPDBName" Node.
 *
 */
public class ScriptPDBNameNodeFactory 
        extends NodeFactory {

    static {
    	JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new ScriptPDBNameNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Zero views are declared, matching createNodeView returning null.
        return 0;
    }

    NodeView nv = null;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
 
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
    	return new ScriptPDBNameNodeDialog(getNodeName());
    }
}
