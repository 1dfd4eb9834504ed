/*
 * Wires the GridGen node into KNIME. It creates a model told the view count, a generic
 * SchrodNodeView for whatever view index is asked, and a GridGenNodeDialog titled with the node
 * name.
 */
package com.draralin.knime.node.gridgen;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class GridGenNodeFactory extends NodeFactory {

  @Override
  public NodeModel createNodeModel() {
    // Passing getNrNodeViews keeps the model's view count equal to the single view this factory
    // declares.
    return new GridGenNodeModel(getNrNodeViews());
  }

  @Override
  public int getNrNodeViews() {
    return 1;
  }

  NodeView nv = null;

  @Override
  public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
    return new SchrodNodeView(nodeModel, viewIndex);
  }

  @Override
  public boolean hasDialog() {
    return true;
  }

  @Override
  public NodeDialogPane createNodeDialogPane() {
    return new GridGenNodeDialog(getNodeName());
  }

}
