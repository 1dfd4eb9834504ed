/*
 * Gives the KNIME framework the parts of the MMCoordinateScan node: a new model on each call, a
 * settings dialog titled with the node name, and no views.
 */
package com.draralin.knime.node.mmcoordinatescan;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class MMCoordinateScanNodeFactory extends NodeFactory {

    @Override
    public NodeModel createNodeModel() {
        return new MMCoordinateScanNodeModel();
    }

    public int getNrNodeViews() {
        return 0;
    }

    NodeView nv = null;
    
    static {
        // Runs once, when the class is loaded, so JobHostManager is already set up when the first
        // model or dialog is created.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    public NodeView createNodeView(final int viewIndex,
	    final NodeModel nodeModel) {
        return null;
	} // createNodeView()

    public boolean hasDialog() {
        return true;
    }

    public NodeDialogPane createNodeDialogPane() {
	return  new MMCoordinateScanNodeDialog(this.getNodeName());
    } // createNodeDialogPane()

} // class
