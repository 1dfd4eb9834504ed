/*
 * Registers the structure filter node by creating its model, one standard output and error view,
 * and its settings dialog titled with the node's name.
 */
package com.draralin.knime.node.structurefilter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class StructureFilterNodeFactory extends NodeFactory {


	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		return new StructureFilterNodeModel();
	}


    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
    	return 1;
    }


	NodeView nv = null;

	
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        // Only index 0 yields a view, matching getNrNodeViews returning 1; any other index returns
        // null.
        switch (viewIndex) {
            case 0:
                return new StructureFilterNodeStdOutErrView(nodeModel,
                        "Structure Filter StdOutErr View");
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    
    @Override
	public NodeDialogPane createNodeDialogPane() {
		// The node name becomes the dialog's tab name.
		return new StructureFilterNodeDialog(getNodeName());
	}

}
