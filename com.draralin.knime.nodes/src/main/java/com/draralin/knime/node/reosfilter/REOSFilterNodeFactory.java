/*
 * Creates the model, the dialog and a single standard output and error view for the REOS filter
 * node. A static block initialises JobHostManager once, when the class is loaded.
 */
package com.draralin.knime.node.reosfilter;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "REOSFilter" Node. Filters the molecules
 * using REOS.
 *
 */
public class REOSFilterNodeFactory extends NodeFactory {

    /** 
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new REOSFilterNodeModel();
    }

    /** 
     * {@inheritDoc}
     */
    public int getNrNodeViews() {
        // Must agree with createNodeView, which builds a view only for index 0.
        return 1;
    }

    NodeView nv = null;

    /** 
     * initializes the job host manager when the class is loaded
     */
    static {
        // Runs once per class load, before any factory method creates a model, dialog or view.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    public NodeView createNodeView(int viewIndex, final NodeModel nodeModel) {
        switch (viewIndex) {
        case 0:
            return new REOSFilterNodeStdOutErrView(nodeModel, "REOS Filter StdOutErr View");
        default:
            // Any index other than 0 yields no view.
            return null;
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
        // The node name is passed as the title; the tab itself is always named "REOSFilter".
        return new REOSFilterNodeDialog(getNodeName());
    }

}
