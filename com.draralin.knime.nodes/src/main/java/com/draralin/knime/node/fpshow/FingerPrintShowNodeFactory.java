/*
 * Tells the node framework how to build the FingerPrintShow node: its model, one output view and
 * its settings dialog.
 */
package com.draralin.knime.node.fpshow;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class FingerPrintShowNodeFactory extends NodeFactory
{

    @Override
    public NodeModel createNodeModel()
    {
        return new FingerPrintShowNodeModel();
    }

    @Override
    public int getNrNodeViews()
    {
        return 1;
    }

    NodeView nv = null;

    static
    {

        // Runs once when this class is loaded, before any node is created, and hands
        // JobHostManager a logger.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    @Override
    public NodeView createNodeView(int viewIndex, NodeModel nodeModel)
    {
        NodeView nodeView = null;

        // Index 0 gets the stdout/stderr view; any other index returns null, in line with
        // getNrNodeViews reporting one view.
        switch (viewIndex)
        {
        case 0:
            nodeView = new FingerPrintShowNodeStdOutErrView(nodeModel,
                    "FingerPrintShow StdOutErr View");
            break;

        }

        return nodeView;
    }

    @Override
    public boolean hasDialog()
    {
        return true;
    }

    /** {@inheritDoc} 
     * 为节点创建node dialog
     * */
    @Override
    public NodeDialogPane createNodeDialogPane()
    {
        return new FingerPrintShowNodeDialog(getNodeName());
    }
}
