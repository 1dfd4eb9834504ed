/*
 * Registers the MAE2Pdb node with KNIME by creating its model, its single output-text view and its
 * settings dialog. A static initializer sets up JobHostManager with a logger once, when the class
 * loads.
 */
package com.draralin.knime.node.mae2pdb;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class MAE2PdbNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new MAE2PdbNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }

    NodeView nv = null;
    
    static{
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        // Index 0 is the only view, matching getNrNodeViews. Any other index yields null.
        switch (viewIndex) {
        case 0:
            return new MAE2PdbNodeStdOutErrView(nodeModel, "MAE2Pdb StdOutErr View");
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
        return new MAE2PdbNodeDialog(getNodeName());
    }

}
