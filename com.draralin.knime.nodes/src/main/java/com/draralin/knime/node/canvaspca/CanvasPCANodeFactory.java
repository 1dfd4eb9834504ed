/*
 * Creates the PCA node's model, its single output view and its dialog, which receives the node
 * name. Loading the class also runs JobHostManager.init once with a logger.
 */
package com.draralin.knime.node.canvaspca;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "CanvasPCA" Node.
 */
public class CanvasPCANodeFactory extends NodeFactory {

  /**
   * {@inheritDoc}
   */
  @Override
  public NodeModel createNodeModel() {
    return new CanvasPCANodeModel();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getNrNodeViews() {
    return 1;
  }

  NodeView nv = null;

  static {
    // Runs once when the class loads, before any node is created, and passes a logger named after
    // NodeFactory.
    JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
    // Only index 0 yields a view, matching the count of one; any other index returns null.
    switch (viewIndex) {
      case 0:
        return new CanvasPCANodeStdOutErrView(nodeModel, "CanvasPCA StdOutErr View");
      default:
        return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasDialog() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NodeDialogPane createNodeDialogPane() {
    return new CanvasPCANodeDialog(this.getNodeName());
  }
}
