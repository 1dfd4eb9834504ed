package com.draralin.knime.node.hartreekcalconverter;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * Factory for the Hartree/kcal conversion node, which has a dialog and no views.
 */
public class HartreekcalConverterNodeFactory extends NodeFactory {

  static {
    // initialize the logging object used by JobHostManager
    JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
  }

  @Override
  public NodeModel createNodeModel() {
    return new HartreekcalConverterNodeModel(getNrNodeViews());
  }

  @Override
  public int getNrNodeViews() {
    // update if you add more views (and change createNodeView() accordingly)
    return 0;
  }

  /**
   * getNrNodeViews() returns 0, so no view is ever requested and null is returned.
   */
  @Override
  public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
    return null;
  }

  @Override
  public boolean hasDialog() {
    // this Plug-In has a non-empty Configuration Dialog
    return true;
  }

  @Override
  public NodeDialogPane createNodeDialogPane() {
    return new HartreekcalConverterNodeDialog(getNodeName());
  }

}
