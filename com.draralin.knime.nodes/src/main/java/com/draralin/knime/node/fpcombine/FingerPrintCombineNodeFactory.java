/*
 * Wires the node's parts together: a new model, a dialog, and one log/status view at index 0. A
 * static initializer calls JobHostManager.init once when the class loads, passing a logger for
 * NodeFactory.
 */
package com.draralin.knime.node.fpcombine;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "FingerPrintCombine" Node.
 *
 */
public class FingerPrintCombineNodeFactory 
        extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new FingerPrintCombineNodeModel();
    }

    public int getNrNodeViews() {
        // This count must match the view indices that createNodeView handles.
        return 1;
    }
    NodeView nv = null;

    static {
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

    
    /**
     * {@inheritDoc}
     */
    public NodeView createNodeView(int viewIndex, NodeModel nodeModel) {

        switch (viewIndex){
            case 0:
                return new FingerPrintCombineNodeStdOutErrView(nodeModel, "FingerPrintCombine StdOutErr View");
            default:
                // Any index other than 0 gets no view.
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
        return new FingerPrintCombineNodeDialog(getNodeName());
    }

}
