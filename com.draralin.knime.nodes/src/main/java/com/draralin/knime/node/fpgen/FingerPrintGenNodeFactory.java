/*
 * Supplies the FingerPrintGen node's parts to KNIME: a static block sets up JobHostManager when
 * the class loads, then the factory creates a new model, one stdout/stderr view and a settings
 * dialog on request.
 */
package com.draralin.knime.node.fpgen;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "FingerPrintGen" Node.
 * Fingerprint Generator
 */
public class FingerPrintGenNodeFactory extends NodeFactory 
{

    static
    {
        // Runs once at class initialization, before any factory method, using the NodeFactory
        // class logger.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }
    
    /**
     * @return a new model for this node
     */
    @Override
    public NodeModel createNodeModel() 
    {
        return new FingerPrintGenNodeModel();
    }

    @Override
    public int getNrNodeViews() 
    {
        return 1;
    }

    NodeView nv=null;

    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        // Index 0 is the only valid view, matching the count of 1; any other index gets null.
        switch(viewIndex) {
        case 0:
            return new FingerPrintGenNodeStdOutErrView(nodeModel,"FingerPrintGen StdOutErr View");
        default:
            return null;
        }
    }    

    
    
    @Override
    public boolean hasDialog() {
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // The dialog is given this node's name.
        return new FingerPrintGenNodeDialog(getNodeName());
    }


}
