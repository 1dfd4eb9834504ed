/*
 * Builds the single-point energy node for KNIME. Each createNodeModel call gives a new
 * MMSinglePointEnergyNodeModel. The node declares no views, and its dialog takes the node name as
 * its tab title.
 */
package com.draralin.knime.node.mmsingptenegy;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class MMSinglePointEnergyNodeFactory 
        extends NodeFactory { 
    
    @Override
    public NodeModel createNodeModel() {
    	return new MMSinglePointEnergyNodeModel();
    }

    @Override
    public int getNrNodeViews() {
       return 0;
    }
    NodeView nv = null;

    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
    	return null;
    }

    static {
        // Runs once when the class loads, so JobHostManager is set up before this factory makes
        // any model or dialog.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new MMSinglePointEnergyNodeDialog(getNodeName());
    }
}
