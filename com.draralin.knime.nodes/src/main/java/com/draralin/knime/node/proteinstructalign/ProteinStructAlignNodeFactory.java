package com.draralin.knime.node.proteinstructalign;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the protein structure alignment node.
 */
public class ProteinStructAlignNodeFactory 
        extends NodeFactory {
	
	/**
	 * Creates <code>NodeModel</code> to be used with this <code>NodeFactory</code>. 
	 * 
	 * @return - an newly instantiated instance of <code>ProteinStructAlignNodeModel</code>.
	 */
	@Override
	public NodeModel createNodeModel() {
		// The model is built with the same view count this factory reports, currently 1.
		return new ProteinStructAlignNodeModel(getNrNodeViews());
	}

	/**
	 * Returns number of views offered by this node.
	 * 
	 * @return number of views offered by this node.
	 */
	@Override
	public int getNrNodeViews() {
		return 1;
	}

	/**
	 * Creates <code>NodeView</code> for provided <code>NodeModel</code>.
	 * 
	 * @param viewIndex - index of view to create.
	 * @param nodeModel - <code>NodeModel</code> to associate view with.
	 */
	@Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
	    // Only index 0 is valid, matching the single view from getNrNodeViews; any other index
	    // gets null.
	    switch (viewIndex) {
	        case 0:
	            return new SchrodNodeView(nodeModel, viewIndex);
	        default:
	            return null;
	    }
	}

	/**
	 * Indicates if there is a <code>NodeDialog</code> for this node.
	 * 
	 * @return <b>true</b>.
	 */
	@Override
	public boolean hasDialog() {
		return true;
	}

	/**
	 * Creates <code>NodeDialog</code> for this node.
	 * 
	 * @return - instance of <code>ProteinStructAlignNodeDialog</code>.
	 */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		// The node name is passed as the dialog's tab name.
		return new ProteinStructAlignNodeDialog(getNodeName());
	}
}
