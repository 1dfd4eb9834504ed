/*
 * Gives the KNIME framework the parts of the MMGBSA node: a new model on each call, a settings
 * dialog, and a single view that shows the run log.
 */
package com.draralin.knime.node.mmgbsa;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class MMGBSANodeFactory extends NodeFactory {

    @Override
    public NodeModel createNodeModel() {
        return new MMGBSANodeModel();
    }

    @Override
    public int getNrNodeViews() {
        return 1;
    }

    NodeView nv = null;

    static {
        // Runs once, when the class is loaded, so JobHostManager is ready before any model, dialog
        // or view is created.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        // Index 0 is the only view, in line with getNrNodeViews returning 1; any other index gets
        // null.
        switch (viewIndex) {
        case 0:  
            return new MMGBSANodeLogView(nodeModel, "MMGBSA Log View");
        default:
            return null;
        } // switch
    } // createNodeView()

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new MMGBSANodeDialog(this.getNodeName());
    } // createNodeDialogPane()

} // class
