package com.draralin.knime.node.confgenstandard;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ConfgenStandard" Node, which generates
 * conformers for input Maestro structures.
 * 
 */
public class ConfgenStandardNodeFactory extends NodeFactory {

    static {
        // Initialise the job host manager.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    public NodeModel createNodeModel() {
        // A new model for each node instance.
        return new ConfgenStandardNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    public int getNrNodeViews() {
        // Must match the cases in createNodeView; index 0 is the only view.
        return 1;
    }

    // Node views for the ConfgenStandard node.
    NodeView nv = null;

    /**
     * {@inheritDoc}
     */
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        switch( viewIndex ) {
        case 0:
            return new ConfgenStandardNodeLogView(nodeModel, "ConfgenStandard Log View");
        }
        // Any index other than 0 yields no view.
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
        // A fresh dialog is built each time it is requested.
        return new ConfgenStandardNodeDialog(getNodeName());
    }

}
