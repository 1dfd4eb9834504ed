/*
 * Supplies the unit converter node with a model, no views and a dialog. Its static block
 * initializes JobHostManager once, when the class is first loaded, before any model or dialog is
 * created.
 */
package com.draralin.knime.node.kjkcalconverter;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "kJkcalConverter" Node.
 * 
 *
 */
public class kJkcalConverterNodeFactory extends NodeFactory {
    
    static {
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new kJkcalConverterNodeModel(getNrNodeViews());
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public int getNrNodeViews() {
        return 0;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // The dialog receives the node name, but its constructor titles the pane "Converter"
        // instead.
        return new kJkcalConverterNodeDialog(getNodeName());
    }
}
