/*
 * Registers the trajectory frame-extraction node with KNIME. A static block initialises
 * JobHostManager once, when the class loads. The factory creates the model with one view, a
 * SchrodNodeView for that view index, and the dialog titled with the node name.
 */
package com.draralin.knime.node.trajectoryextractframes;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class TrajectoryExtractFramesNodeFactory extends NodeFactory {
    
	static {
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

	@Override
	public NodeModel createNodeModel() {
		return new TrajectoryExtractFramesNodeModel(getNrNodeViews());
	}
	
	public int getNrNodeViews() {
		return 1;
	}
	
	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {
		return (NodeView) new SchrodNodeView(nodeModel, viewIndex);
		
	}
	
	public boolean hasDialog() {
		return true;
	}
	
	public NodeDialogPane createNodeDialogPane() {
		return new TrajectoryExtractFramesNodeDialog(this.getNodeName());
	}
}
