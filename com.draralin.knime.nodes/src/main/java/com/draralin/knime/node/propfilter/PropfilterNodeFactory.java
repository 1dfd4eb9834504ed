/*
 * Wires the Propfilter node into KNIME by creating its model, its settings dialog and one view
 * that shows the model's text output and run status. A static block calls JobHostManager.init with
 * a NodeFactory logger once, when this class is first loaded.
 */
package com.draralin.knime.node.propfilter;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Propfilter" Node.
 *
 */
public class PropfilterNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new PropfilterNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }


    NodeView nv = null;

    static { JobHostManager.init(NodeLogger.getLogger(NodeFactory.class)); }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        // Index 0 is the only view, which matches getNrNodeViews returning 1; any other index
        // returns null.
        switch (viewIndex) {
            case 0:
                return new PropfilterNodeStdOutErrView(nodeModel, "Propfilter StdOutErr View");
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
    	return new PropfilterNodeDialog(getNodeName());
    }
}
