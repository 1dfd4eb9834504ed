/*
 * Supplies the node's model, one view that shows the model's log text and status, and its settings
 * dialog, creating a new instance of each on every call. The static block calls
 * JobHostManager.init with a logger once, when the class loads, before any of these are created.
 */
package com.draralin.knime.node.fullhierarchcluster;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * "FullHierarchicalClustering"
 * 
 */
public class FullHierarchicalClusteringNodeFactory extends NodeFactory {
    
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new FullHierarchicalClusteringNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }

    NodeView nv = null;
    
	static {	
	  	JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}  

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex, 
    							   final NodeModel nodeModel) {
        // Index 0 is the only view, matching getNrNodeViews, and any other index returns null.
        switch (viewIndex) {
            
            case 0: 
                return new FullHierarchicalClusteringNodeStdOutErrView(nodeModel, "FullHierarchicalClustering StdOutErr View");     
            
            default: return null;
        }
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
        return new FullHierarchicalClusteringNodeDialog(this.getNodeName());
    }
}
