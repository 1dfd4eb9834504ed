/*
 * Creates the SD-to-SMILES node's model, its configuration dialog and one console-output view, and
 * initialises the job host manager when the class loads.
 */
package com.draralin.knime.node.canvassdtosmiles;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class CanvasSDtoSmilesNodeFactory extends NodeFactory
{
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel()
    {
        return new CanvasSDtoSmilesNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews()
    {
        return 1;
    }

    NodeView nv = null;

    static
    {
        // Runs once per class load, before any factory instance exists, with a logger named after
        // NodeFactory.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

        public NodeView createNodeView(int viewIndex, NodeModel nodeModel)
        {
            // getNrNodeViews reports one view, so only index 0 is expected; any other index
            // returns null.
            switch(viewIndex) {
             case 0:
                 return new CanvasSDtoSmilesNodeStdOutErrView(nodeModel,
                    "CanvasSDtoSmiles StdOutErr View");
             default:
                 return null;
            }
        }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane()
    {
        return new CanvasSDtoSmilesNodeDialog(getNodeName());
    }

}
