/*
 * Gives the framework the Boltz node's model, its dialog and one output/error view. A static
 * initializer sets up JobHostManager with a logger when the class loads.
 */
package com.draralin.knime.node.boltz;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "BoltzNode" Node.
 */
public class BoltzNodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new BoltzNodeModel();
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
		// Runs once, when the class is initialized, so it runs before any factory instance can
		// create a model.
		JobHostManager.init( NodeLogger.getLogger(NodeFactory.class) );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView createNodeView(final int viewIndex,final NodeModel nodeModel) {
		switch( viewIndex ) {
		case 0:
			return new BoltzNodeStdOutErrView(nodeModel, "Boltz StdOutErr View");
		}
		// Only view index 0 gives a view, which matches the count of one from getNrNodeViews; any
		// other index returns null.
		return null;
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
		return new BoltzNodeDialog( getNodeName() );
	}

}
