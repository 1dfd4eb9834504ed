/*
 * Wires the LigPrep node model, its single view and its dialog together. The model receives the
 * view count from getNrNodeViews, so both agree. View index 0 gets a SchrodNodeView and any other
 * index gets null.
 */
package com.draralin.knime.node.ligprep;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * LigPrep Node Factory.
 *
 */
public class LigPrepNodeFactory extends NodeFactory {
  
    @Override
    public NodeModel createNodeModel() {
        return new LigPrepNodeModel(getNrNodeViews());
    }

    @Override
    public int getNrNodeViews() {
        return 1;
    }
    
    @Override
    public NodeView createNodeView(int viewIndex, NodeModel nodeModel) {
        switch(viewIndex) {
            case 0:
                return new SchrodNodeView(nodeModel, viewIndex);
            default:
                return null;
        }
    }

    @Override
    public boolean hasDialog() {
        return true;
    }
    
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // The dialog's tab is named after the node name.
        return new LigPrepNodeDialog(getNodeName());
    }
}
