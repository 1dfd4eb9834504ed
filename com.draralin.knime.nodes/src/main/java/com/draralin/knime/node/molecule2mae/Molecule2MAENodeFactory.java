/*
 * Builds the Molecule2MAE node. The model is told how many views exist, one shared SchrodNodeView
 * is created with its view index, and the dialog takes the node name as its tab title.
 */
package com.draralin.knime.node.molecule2mae;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Molecule2MAE" Node.
 */
public class Molecule2MAENodeFactory 
        extends NodeFactory { 

    
    @Override
    public NodeModel createNodeModel() {
    	// The model is built with the view count, which is 1 here. Changing getNrNodeViews
    	// therefore also changes what every new model receives.
    	return new Molecule2MAENodeModel(getNrNodeViews());
    }

    @Override
    public int getNrNodeViews() {
        return 1;
    }

    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        switch(viewIndex) {
    	case 0: {
    		// Index 0 is the only view, and it is passed its own index. Any other index returns
    		// null.
    		return (NodeView)new SchrodNodeView(nodeModel, viewIndex);
    	}
    	default: 
    		return null;
    	}
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new Molecule2MAENodeDialog(getNodeName());
    }

}
