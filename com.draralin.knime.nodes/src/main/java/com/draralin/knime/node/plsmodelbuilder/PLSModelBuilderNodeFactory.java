/*
 * Registers the PLS model builder node with the framework by creating its node model, its dialog
 * and two views. View index 0 is the log view and index 1 is the program output view. The static
 * initializer calls JobHostManager.init once, when the class is loaded, before any node is
 * created.
 */
package com.draralin.knime.node.plsmodelbuilder;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class PLSModelBuilderNodeFactory extends NodeFactory {
	
	static {
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
		return new PLSModelBuilderNodeModel();
	}

    /**
     * {@inheritDoc}
     */
    public int getNrNodeViews() {
		// Must agree with the cases in createNodeView, which handles exactly the indexes 0 and 1.
		return 2;
	}

    NodeView nv = null;
    /**
     * {@inheritDoc}
     */
    public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
    	// An index outside 0..1 falls out of the switch and returns null.
    	switch(viewIndex) {
    	case 0:
    		return new PLSModelBuilderNodeLogView(nodeModel, "PLSModelBuilder Log View");
    	case 1:
    		return new PLSModelBuilderNodeProgramOutView(nodeModel, "PLSModelBuilder Program Out View");
    	}
    	return null;
	}

    /**
     * {@inheritDoc}
     */
    public boolean hasDialog() {
		return true;
	}

    /**
     * {@inheritDoc}
     */
    public NodeDialogPane createNodeDialogPane() {
		return new PLSModelBuilderNodeDialog(getNodeName());
	}
}
