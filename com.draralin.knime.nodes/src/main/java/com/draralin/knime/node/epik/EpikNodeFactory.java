package com.draralin.knime.node.epik;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Epik" Node.
 * 
 */
public class EpikNodeFactory extends NodeFactory {
	/**
     * @return A reference to EpikNodeModel
     */
	@Override
	public NodeModel createNodeModel() {
		return new EpikNodeModel();
	}

	/**
     * Returns 1
     * @return The number of node views.
     */
	public int getNrNodeViews() {
		// Must match the cases in createNodeView: only index 0 yields a view.
		return 1;
	}

	NodeView nv = null;
	
	 static {
		 // Set up the root class as the logger for JobHostManager.
			JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	 }
	 
	/**
     * @return The view for the index specified.
     * @param viewIndex The index of the view. 
     * @param nodeModel The reference to model.
     */
	public NodeView createNodeView(int viewIndex, NodeModel nodeModel) {
		// Any index other than 0 returns null, so the view count and this switch have to change
		// together.
		switch (viewIndex) {
			case 0:
				return new EpikNodeLogView(nodeModel, "Epik Log View");
			default: 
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
		return new EpikNodeDialog(getNodeName());
	}
	

}
