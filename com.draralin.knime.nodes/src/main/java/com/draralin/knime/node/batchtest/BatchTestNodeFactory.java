package com.draralin.knime.node.batchtest;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "BatchTest" node.
 * 
 * This node saves the workflow, runs KNIME_batch and provides the output log in a view
 */
public class BatchTestNodeFactory extends NodeFactory<BatchTestNodeModel> {

  @Override
  public BatchTestNodeModel createNodeModel() {
    // The model takes its view count from getNrNodeViews, so the two always agree.
    return new BatchTestNodeModel(this.getNrNodeViews());
  }

  @Override
  public int getNrNodeViews() {
    return 1;
  }

  public NodeView<BatchTestNodeModel> createNodeView(final int viewIndex,
      final BatchTestNodeModel nodeModel) {
    // There is only one view, so viewIndex is always 0.
    return new SchrodNodeView(nodeModel, viewIndex);
  }

  @Override
  public boolean hasDialog() {
    return true;
  }

  @Override
  public NodeDialogPane createNodeDialogPane() {
    return new BatchTestNodeDialog(this.getNodeName());
  }

}
