/*
 * Supplies the Jaguar single-point energy node's model, its one log view and its settings dialog
 * to the KNIME framework. It also sets up the job host manager once, when the class is loaded,
 * before any model is created.
 */
package com.draralin.knime.node.jagsingptenegy;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "JaguarSinglePointEnergy" Node.
 * Runs a jaguar singlepoint energy calculation.
 *
 */
public class JaguarSinglePointEnergyNodeFactory extends NodeFactory {
	
	// initialize the job host manager.
	static{
		// Runs once per class load, so every model created later finds the job host manager
		// already initialized.
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new JaguarSinglePointEnergyNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }

    NodeView nv = null;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
    	
    	NodeView nv = null;

    	// Only index 0 builds a view, titled with the command runner output; any other index
    	// returns null.
    	switch (viewIndex) {
    		case 0:
    			//only one view used
    			nv = new JaguarSinglePointEnergyNodeLogView(nodeModel, "cmdRunner output");
    			break;

    		
    	}
    	return nv;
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
        return new JaguarSinglePointEnergyNodeDialog(getNodeName());
    }

}
