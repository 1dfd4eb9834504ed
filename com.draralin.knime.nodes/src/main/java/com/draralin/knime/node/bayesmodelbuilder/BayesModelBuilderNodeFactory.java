/*
 * Factory for the node: it makes the node model, its dialog and two views that share that model.
 * The view index is handed to each view, which reads that index's slot of the model's per-view
 * text arrays.
 */
package com.draralin.knime.node.bayesmodelbuilder;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * Node factory for the "BayesModelBuilder" node.
 */
public class BayesModelBuilderNodeFactory 
        extends NodeFactory {
    
    static {
	// Runs once, when the class is first loaded, before this factory creates any model, and passes
	// in the logger obtained for the NodeFactory class.
	JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new BayesModelBuilderNodeModel();
    }
    
    @Override
    public int getNrNodeViews()
    {
     // Must match the cases in createNodeView, which handles indices 0 and 1.
     return 2;   
    }
    
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel)
    {
	switch (viewIndex) {
	case 0:
	    return new BayesModelBuilderNodeLogView(nodeModel, viewIndex);
	case 1:
	    return new BayesModelBuilderNodeProgramOutView(nodeModel, viewIndex);
	default:
	    // Any other index gets no view.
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
        return new BayesModelBuilderNodeDialog(getNodeName());
    }

}
