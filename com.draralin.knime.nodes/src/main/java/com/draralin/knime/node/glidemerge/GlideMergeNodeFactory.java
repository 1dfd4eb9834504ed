/*
 * Wires the GlideMerge node together: creates its model, its dialog and a single text-output view,
 * and initialises JobHostManager once when the class is loaded.
 */
package com.draralin.knime.node.glidemerge;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * Node factory of the "GlideMerge" node.
 */
public class GlideMergeNodeFactory extends NodeFactory {
 
    
/**
 * Called to create a NodeModel
 */
    @Override
    public NodeModel createNodeModel() {
        return new GlideMergeNodeModel();
    }

/**
 * getNrNodeViews
 */
    public int getNrNodeViews() {
        // One view, matching the single index handled in createNodeView.
        return 1;
    }

    NodeView nv = null; 

    static {
        // Runs once per class load, before any factory method is used.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
 * getNodeView
 */
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        // Only index 0 yields a view; any other index returns null.
        switch (viewIndex) { 
        case 0:
            return new GlideMergeNodeStdOutErrView(nodeModel,"GlideMerge StdOutErr View");
        default:
            return null;
        }
    }

/**
 * hasDialog method for node
 */
    public boolean hasDialog() {
        return true;
    }

/**
 * createDialogPane
 */
    public NodeDialogPane createNodeDialogPane(){
        return new GlideMergeNodeDialog(this.getNodeName());
    }
}
