/*
 * Registers the side-chain node with KNIME. It creates the node's model and settings dialog,
 * offers no views, and initialises the job host manager once when the class is loaded.
 */
package com.draralin.knime.node.primesidechain;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class PrimeSideChainNodeFactory extends NodeFactory {
    static { JobHostManager.init(NodeLogger.getLogger(NodeFactory.class)); }

    @Override
    public NodeModel createNodeModel()
    {
        return new PrimeSideChainNodeModel();        
    }

    @Override
    public int getNrNodeViews()
    {
        return 0;
    }

    NodeView nv = null;
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel)
    {
        // getNrNodeViews returns 0, so KNIME has no view index to request here.
        return null;
    }

    @Override
    public boolean hasDialog()
    {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane()
    {
        // The node name is passed as tabName; the dialog's own tab title is fixed in its
        // constructor.
        return new PrimeSideChainNodeDialog(getNodeName());
    }
}
