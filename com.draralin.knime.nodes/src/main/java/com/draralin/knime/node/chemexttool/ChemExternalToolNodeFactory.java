package com.draralin.knime.node.chemexttool;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * NodeFactory class for ChemExternalTool node. This class does many things
 * including
 * 
 * 1. keep reference to the node's dialog class (i.e hasDialog() returns true)
 * 2. create the NodeModel class
 * 3. create the class for the node view(s)
 */
public class ChemExternalToolNodeFactory extends NodeFactory {

    /*
     * @see org.knime.core.node.NodeFactory#createNodeModel()
     */
    @Override
    public NodeModel createNodeModel() {

        return new ChemExternalToolNodeModel();
    }

    /*
     * @see org.knime.core.node.NodeFactory#getNrNodeViews()
     */
    @Override
    public int getNrNodeViews() {
        // Only view index 0 exists; it is created in createNodeView.
        return 1;
    }

    NodeView nv = null;
    static {
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }
    /*
     * @see org.knime.core.node.NodeFactory#createNodeView(int,
     * org.knime.core.node.NodeModel)
     */
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        switch (viewIndex) {
        case 0:
            return new ChemExternalToolNodeStdOutErrView(nodeModel, "ChemExternalTool11 StdOutErr View");
        // Any other index yields no view; getNrNodeViews limits callers to index 0.
        default:
    	    return null;
        }
    }

    /*
     * @see org.knime.core.node.NodeFactory#hasDialog()
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /*
     * @see org.knime.core.node.NodeFactory#createNodeDialogPane()
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // The dialog labels its tab "ChemExternalTool" and does not use the node name passed here.
        return new ChemExternalToolNodeDialog(getNodeName());
    }
}
