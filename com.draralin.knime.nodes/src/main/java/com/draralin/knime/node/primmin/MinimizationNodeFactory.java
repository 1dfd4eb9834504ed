/*
 * Creates the minimization node's model and settings dialog and declares that the node has no
 * views. The static block initialises JobHostManager with a logger once, when the class loads,
 * before any factory instance exists.
 */
package com.draralin.knime.node.primmin;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class MinimizationNodeFactory 
extends NodeFactory {
    static {   JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));  }

    @Override
    public NodeModel createNodeModel() {
        return new MinimizationNodeModel();
    }

    @Override
    public int getNrNodeViews() {
        return 0;
    }

    NodeView nv = null;
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        // Returns null, which matches getNrNodeViews reporting zero views.
        return null;
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
    	return new MinimizationNodeDialog(getNodeName());
    }

}
