/*
 * Supplies the Canvas Search node's model, dialog and single stdout/stderr view to the KNIME node
 * framework. The static block runs once when the class is loaded, before any instance creates a
 * model, and initialises JobHostManager with a logger.
 */
package com.draralin.knime.node.canvassearch;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

// CHECKSTYLE:MethodName:OFF

/**
 * Factory for the Canvas Search node.
 */

public class CanvasSearchNodeFactory extends NodeFactory {

  @Override
  public NodeModel createNodeModel() {
    return new CanvasSearchNodeModel();
  }

  @Override
  public int getNrNodeViews() {
    return 1;
  }

  NodeView nv = null;


  static {
    // The logger is obtained for NodeFactory, not for this class.
    JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
  }

  @Override
  public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
    // Index 0 is the only valid view, matching getNrNodeViews returning 1; any other index yields
    // null.
    switch (viewIndex) {
      case 0:
        return new CanvasSearchNodeStdOutErrView(nodeModel, "CanvasSearch StdOutErr View");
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
    return new CanvasSearchNodeDialog(getNodeName());
  }

}
