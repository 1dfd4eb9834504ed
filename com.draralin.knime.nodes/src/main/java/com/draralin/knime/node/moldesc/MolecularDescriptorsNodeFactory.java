/*
 * Builds the molecular-descriptors node for KNIME. Each call makes a new model, and a dialog
 * titled with the node name. The node declares one view, which shows the output and status the
 * model has gathered. Loading the class also sets up JobHostManager.
 */
package com.draralin.knime.node.moldesc;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class MolecularDescriptorsNodeFactory 
        extends NodeFactory { 
    
    @Override
    public NodeModel createNodeModel() {
    	return new MolecularDescriptorsNodeModel();
    }

    @Override
    public int getNrNodeViews() {
       return 1;
    }
    NodeView nv = null;

    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        // getNrNodeViews returns 1, so only index 0 is expected. It gets the output view with a
        // fixed title, and any other index returns null.
        switch(viewIndex) {
    	case 0: {
    		return new MolecularDescriptorsNodeStdOutErrView(nodeModel, "MolecularDescriptors StdOutErr View");
    	}
    	default: 
    		return null;
    	}
    }

    static {
        // Runs once at class load, before the factory builds anything, so JobHostManager is ready
        // when models run.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new MolecularDescriptorsNodeDialog(getNodeName());
    }
}
