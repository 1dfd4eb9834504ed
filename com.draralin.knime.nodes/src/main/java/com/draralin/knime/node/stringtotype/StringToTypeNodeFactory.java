/*
 * Gives the framework a StringToTypeNodeModel and a StringToTypeNodeDialog titled with the node
 * name, and no node views.
 */
package com.draralin.knime.node.stringtotype;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the StringToType node.
 * 
 */
public class StringToTypeNodeFactory extends NodeFactory {
    
	
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new StringToTypeNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With zero views, createNodeView returns null and is never expected to build one.
        return 0;
    }

    NodeView nv = null;
    
    static {
    	// Runs once when the class loads, before any model or dialog is created, using a logger
    	// named after NodeFactory.
    	JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }
    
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
        // getNodeName() becomes the dialog's tab name.
        return new StringToTypeNodeDialog(getNodeName());
    }
}
