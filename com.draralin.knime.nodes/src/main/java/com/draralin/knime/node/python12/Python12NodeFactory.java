/*
 * Supplies the framework with the script node's model, its dialog and one output view. The static
 * block calls JobHostManager.init with a logger once, when the class is first initialized, before
 * any factory instance creates a node.
 */
package com.draralin.knime.node.python12;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the Python script node.
 */
public class Python12NodeFactory 
        extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new Python12NodeModel();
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
    	
        // Index 0 is the only view, matching getNrNodeViews returning 1; any other index gets
        // null.
        switch(viewIndex) {
        
	        case 0:
	        	return new Python12NodeStdOutErrView(nodeModel,"Python12 StdOutErr View");
	        default:
	            return null;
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
        // The node name is passed as the dialog's title argument.
        return new Python12NodeDialog(getNodeName());
    }

}
