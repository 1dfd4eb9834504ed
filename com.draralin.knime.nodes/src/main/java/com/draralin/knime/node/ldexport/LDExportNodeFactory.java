/*
 * Builds the export node. It consists of an LDExportNodeModel declared with one view, a
 * SchrodNodeView over that model, and an LDExportNodeDialog titled with the node name.
 */
package com.draralin.knime.node.ldexport;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for node that passes read data to the export panel
 */
public class LDExportNodeFactory extends NodeFactory
{

    public NodeModel createNodeModel()
    {
        return new LDExportNodeModel(getNrNodeViews());
    }

    public int getNrNodeViews()
    {
        // Matches createNodeView, which builds a SchrodNodeView for whatever index it is given.
        return 1;
    }

    public NodeView createNodeView(final int viewIndex,
        final NodeModel nodeModel)
    {
        return new SchrodNodeView(nodeModel, viewIndex);
    }

    public boolean hasDialog()
    {
        return true;
    }

    public NodeDialogPane createNodeDialogPane()
    {
        return new LDExportNodeDialog(getNodeName());
    }
}
