/*
 * Supplies KNIME with the MAE expander node's model and dialog and declares no views. The static
 * block runs once when the class loads and initialises JobHostManager with a logger before any
 * node is created.
 */
package com.draralin.knime.node.maeexpander;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MAEExpanderNode" Node.
 */
public class MAEExpanderNodeFactory extends NodeFactory {
    @Override
    public NodeModel createNodeModel() {
        return new MAEExpanderNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // No views are declared, matching createNodeView, which returns null for any index.
        return 0;
    }

    NodeView nv = null;

    static {
		// set up JobHostManager with a logger
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }
    
   
    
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
        // The dialog receives the node's name as its title argument.
        return new MAEExpanderNodeDialog(getNodeName());
    }

}
