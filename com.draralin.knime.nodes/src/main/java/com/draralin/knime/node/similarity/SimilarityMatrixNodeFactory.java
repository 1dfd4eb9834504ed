/*
 * Gives the framework a SimilarityMatrixNodeModel, a settings dialog and three views, each of
 * which shows one slot (0, 1 or 2) of the model's output arrays. The static block initialises
 * JobHostManager once, when the class is initialised, before any factory instance exists.
 */
package com.draralin.knime.node.similarity;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "SimilarityMatrixNode" Node.
 */
public class SimilarityMatrixNodeFactory extends NodeFactory {

	/**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new SimilarityMatrixNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {

        // Must match createNodeView, where indices 0, 1 and 2 each get a view.
        return 3;
    }

	static{
    	JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}
	NodeView nv = null;
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
    	switch(viewIndex){
        	case 0: 
        		return new SimilarityMatrixNodeFPGen1StdOutErrView(nodeModel, "SimilarityMatrix StdOutErr FPGen1 View");
        	case 1: 
        		return new SimilarityMatrixNodeFPGen2StdOutErrView(nodeModel, "SimilarityMatrix StdOutErr FPGen2 View");
        	case 2: 
        		return new SimilarityMatrixNodeFPMatrixStdOutErrView(nodeModel, "SimilarityMatrix StdOutErr FPMatrix View");
        	default:
        		// Any index outside 0 to 2 yields null instead of a view.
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
        // The dialog is built with this factory's node name.
        return new SimilarityMatrixNodeDialog(this.getNodeName());
    }
	
}
