package com.draralin.knime.node.molweight;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * The java factory for the MolecularWeightNode node
 *
 */
public class MolecularWeightNodeFactory extends NodeFactory {
	
	@Override
  public NodeModel createNodeModel() {
      return new MolecularWeightNodeModel();
  }

  @Override
  public int getNrNodeViews() {
      // Must agree with createNodeView, where index 0 is the only view.
      return 1;
  }

  NodeView nv = null;

    // Something that needs to happen once
    static {
		// Logger handed to the job host manager
		NodeLogger logger = NodeLogger.getLogger(NodeFactory.class);
		
		// Initialize the job host manager
		JobHostManager.init(logger);

    }

    @Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
		switch (viewIndex) {
			case 0:
		            return new MolecularWeightNodeStdOutErrView(nodeModel,
		            		"MolecularWeight StdOutErr View");
			default:
		            // Other indices get no view. getNrNodeViews limits callers to index 0.
		            return null;
		}
	}

	@Override
	public boolean hasDialog() {
        return true;
	}

	@Override
  public NodeDialogPane createNodeDialogPane() {
      return new MolecularWeightNodeDialog(getNodeName());
  }


}
