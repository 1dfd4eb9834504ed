/*
 * Creates the model, a single log view and the dialog for the Bayes model prediction node. A
 * static block initialises the job host manager once, when the class loads, with a logger for
 * NodeFactory.
 */
package com.draralin.knime.node.bayesmodelprediction;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * Node factory for the Bayes model prediction node.
 */
public class BayesModelPredictionNodeFactory extends NodeFactory {

    @Override
    public NodeModel createNodeModel() {
        return new BayesModelPredictionNodeModel();
    }

    @Override
    public int getNrNodeViews() {
        return 1;
    }
    
    NodeView nv = null;
    
    static {
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        // Only index 0 yields a view, matching the view count of 1; any other index gets null.
        switch (viewIndex) {
        case 0:
            return new BayesModelPredictionNodeLogView(nodeModel, "BayesModelPrediction Log View");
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
        return new BayesModelPredictionNodeDialog(getNodeName());
    }

}
