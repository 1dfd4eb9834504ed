/*
 * Supplies KNIME with the GlideSort node's model, its one stdout/stderr view and its configuration
 * dialog. The static block runs when the class loads, before any node is created, and hands
 * JobHostManager a NodeLogger.
 */
package com.draralin.knime.node.glidesort;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class GlideSortNodeFactory extends NodeFactory {

  static {
    // initialize the logging object used by JobHostManager
    JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
  }

  @Override
  public NodeModel createNodeModel() {
    return new GlideSortNodeModel();
  }

  @Override
  public int getNrNodeViews() {
    return 1;
  }

  NodeView nv = null;

  @Override
  public NodeView createNodeView(int viewIndex, final NodeModel nodeModel) {
    // Only index 0 maps to a view, which matches getNrNodeViews returning 1; any other index gets
    // null.
    switch (viewIndex) {

    case 0:
      return new GlideSortNodeStdOutErrView(nodeModel, "GlideSort StdOutErr View");

    default:
      return null;
    }
  }

  @Override
  public boolean hasDialog() {
    // this Plug-In has a non-empty Configuration Dialog
    return true;
  }

  @Override
  public NodeDialogPane createNodeDialogPane() {
    return new GlideSortNodeDialog(getNodeName());
  }

}
