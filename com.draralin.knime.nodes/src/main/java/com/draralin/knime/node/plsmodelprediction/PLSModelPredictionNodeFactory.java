/*
 * Creates the prediction node's model, its settings dialog and two views, and sets up the job host
 * manager once when the class loads. The framework reads the view count from getNrNodeViews and
 * then asks createNodeView for each index, passing the model each view will display.
 */
package com.draralin.knime.node.plsmodelprediction;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "PLSModelPredictionNode" Node.
 * Predict activities/properties using a model built using the "PLSModelBuilderNode".
 * 
 */
public class PLSModelPredictionNodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new PLSModelPredictionNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		// Must match the cases in createNodeView: index 0 gives the log view and index 1 the
		// program output view.
		return 2;
	}

	NodeView nv = null;
	
	static {
		// Runs once when the class is loaded, before any factory method, so host setup comes
		// before model creation.
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
		switch (viewIndex) {
		case 0:
			return new PLSModelPredictionNodeLogView(nodeModel, "PLSModelPrediction Log View");
		case 1:
			return new PLSModelPredictionNodeProgramOutView(nodeModel, "PLSModelPrediction Program Out View");
		default:
			// Indices other than 0 and 1 yield no view.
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
		return new PLSModelPredictionNodeDialog(getNodeName());
	}

}
