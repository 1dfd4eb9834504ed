/*
 * Registers the node with KNIME by supplying a BitVectorsToFingerPrintNodeModel, the settings
 * dialog, and one view that shows the model's output and status.
 */
package com.draralin.knime.node.bvtofp;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class BitVectorsToFingerPrintNodeFactory
extends NodeFactory {

    @Override
    public NodeModel createNodeModel() {
        return new BitVectorsToFingerPrintNodeModel(); 
    }

    public int getNrNodeViews() {
        return 1;
    }

    NodeView nv = null;

    static {
        // Runs once when the class loads, before any node is created, and hands JobHostManager a
        // logger.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class)); 
    }

    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        // Index 0 is the only view, matching getNrNodeViews; any other index returns null.
        switch (viewIndex) {
        case 0:
            return new BitVectorsToFingerPrintNodeStdOutErrView( nodeModel,
            "BitVectorsToFingerPrint StdOutErr View" );
        default:
            return null;
        }
    }

    public boolean hasDialog() { return (true); }

    public NodeDialogPane createNodeDialogPane() {
        return new BitVectorsToFingerPrintNodeDialog(getNodeName());

    }

}
