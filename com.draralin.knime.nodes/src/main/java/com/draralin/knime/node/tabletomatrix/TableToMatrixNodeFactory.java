/*
 * Supplies the table-to-matrix node's model, its dialog and a single view showing stdout/stderr
 * output. When the class is first loaded, the static block passes JobHostManager a NodeLogger.
 */
package com.draralin.knime.node.tabletomatrix;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class TableToMatrixNodeFactory extends NodeFactory {
    @Override
    public NodeModel createNodeModel() {
        return new TableToMatrixNodeModel();
    }

    @Override
    public int getNrNodeViews() {
        return 1;
    }

    NodeView nv = null;

    // Hand JobHostManager a NodeLogger when the class is loaded.
    static {
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    @Override
    public NodeView createNodeView(int viewIndex, NodeModel nodeModel) {
        // Only index 0 yields a view, matching getNrNodeViews; any other index returns null.
        switch (viewIndex) {
        case 0:
            return new TableToMatrixNodeStdOutErrView(nodeModel,
                    "TableToMatrix StdOutErr View");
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
        return new TableToMatrixNodeDialog(getNodeName());
    }
}
