package com.draralin.knime.dynamicnodes;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * Generic node factory for nodes which start Python panels.
 * The Python panel to be started can be specified with an XML configuration file.
 * It extends the Dynamic Node factory from KNIME
 */
public class PythonPanelNodeFactory extends AbstractSchrodNodeFactory<NodeModel> {

  public NodeModel createNodeModel() {
    return new PythonPanelNodeModel(getConfig());
  }

  public int getNrNodeViews() {
    // The view count comes from the config, but the node description names only the first view.
    return getConfig().getViewConfig().getNumViews();
  }

  public NodeView<NodeModel> createNodeView(final int viewIndex,
      final NodeModel nodeModel) {
    // The raw cast fits SchrodNodeView to the declared NodeView<NodeModel> return type.
    return (NodeView) new SchrodNodeView(nodeModel, viewIndex);
  }

  public boolean hasDialog() {
    return true;
  }

  /**
   * The dialog is built from the config held now, so the factory settings must already be loaded
   * for it to reflect the file.
   */
  public NodeDialogPane createNodeDialogPane() {
    return new PythonPanelNodeDialog(getConfig());
  }
}
