/*
 * Creates the screening node's model, its single view and its dialog. The static block initialises
 * JobHostManager with a logger once, when the class is loaded.
 */
package com.draralin.knime.node.phasescreening;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "PhaseScreening" Node.
 *
 */
public class PhaseScreeningNodeFactory extends NodeFactory {
	static {
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        // The model receives the view count, which is 1.
        return new PhaseScreeningNodeModel(getNrNodeViews());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        // Only index 0 yields a view; any other index returns null.
        switch (viewIndex) {
        case 0:
            return new SchrodNodeView(nodeModel, viewIndex);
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
        // The node name becomes the dialog's tab name, which the dialog passes to setEnabled to
        // disable that tab while the Python panel is open.
        return new PhaseScreeningNodeDialog(getNodeName());
    }

}
