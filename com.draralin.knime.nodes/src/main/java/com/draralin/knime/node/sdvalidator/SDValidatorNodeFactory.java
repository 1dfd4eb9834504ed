/*
 * Supplies the SDValidator node: a new SDValidatorNodeModel per node, an SDValidatorNodeDialog for
 * configuration, and no views.
 */
package com.draralin.knime.node.sdvalidator;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/** Factory for SDValidator nodes. */
public class SDValidatorNodeFactory extends NodeFactory {

	/** {@inheritDoc} */
	@Override
	public NodeModel createNodeModel() {
		return new SDValidatorNodeModel();
	}

	/** {@inheritDoc} */
	@Override
	public int getNrNodeViews() {
		return 0;
	}

	NodeView nv = null;

	static {
		// Runs once when the class loads, so JobHostManager is initialized with a logger before
		// any factory method creates a model or dialog.
		JobHostManager.init( NodeLogger.getLogger( NodeFactory.class ));

	}

	/** {@inheritDoc} */
	@Override
	public NodeView createNodeView( final int viewIndex, final NodeModel nodeModel ) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasDialog() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new SDValidatorNodeDialog( getNodeName()   );
	}

}
