/*
 * Gives the framework the PPREP model, one log view and a settings dialog. The model made by
 * createNodeModel is later passed to createNodeView, where the view casts it to the PPREP model
 * type. A static block sets up the job host manager once, when the class loads.
 */
package com.draralin.knime.node.pprep;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "PPREP" Node.
 * 
 */
public class PPREPNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new PPREPNodeModel();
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
    	// Runs once at class load, before any factory instance exists, so the host manager is
    	// ready before any model, dialog or view is made.
    	JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {

        // Index 0 matches getNrNodeViews returning 1; any other index gets null.
        switch(viewIndex) {
        case 0:
        	return new PPREPNodeLogView(nodeModel, "pprepCLI Log View");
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
        return new PPREPNodeDialog(getNodeName());
    }

}
