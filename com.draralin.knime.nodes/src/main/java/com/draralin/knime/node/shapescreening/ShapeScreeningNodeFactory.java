/*
 * Registers the shape screening node with KNIME by supplying its model, a single view and its
 * configuration dialog. A static block initialises the job host manager once, when the class is
 * loaded, before any of these objects is created.
 */
package com.draralin.knime.node.shapescreening;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class ShapeScreeningNodeFactory extends NodeFactory
{
    /**
     * Initialize the job host manager.
     */
    static {
    	JobHostManager.init(NodeLogger.getLogger(org.knime.core.node.NodeFactory.class));
    }
	/**
	 * {@inheritDoc}
	 */
	public NodeModel createNodeModel() {
		// The model receives the view count, which is 1.
		return new ShapeScreeningNodeModel(getNrNodeViews());
	}

    /**
     * {@inheritDoc}
     */
    public int getNrNodeViews() {
        return 1;
    }
    
    /**
     * {@inheritDoc}
     */
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        // Only index 0 yields a view; any other index returns null.
        switch (viewIndex) {
            case 0:
                return new SchrodNodeView(nodeModel, viewIndex);
            default: return null;
        }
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
		// The node name becomes the dialog's tab name, which the dialog also uses to disable and
		// re-enable that tab around the Python panel.
		return new ShapeScreeningNodeDialog(getNodeName());
	}
}
