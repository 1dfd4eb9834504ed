/*
 * Wires the node together for KNIME by creating the node model, a dialog titled with the node
 * name, and a single log view at index 0. A static block sets up the job host manager with a
 * logger when the class is initialized, before any factory method can run.
 */
package com.draralin.knime.node.combiglidelibraryenumeration;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class CombiGlideLibraryEnumerationNodeFactory extends NodeFactory
{


    @Override
    public NodeModel createNodeModel()
    {
        return new CombiGlideLibraryEnumerationNodeModel();
    }

    @Override
    public int getNrNodeViews()
    {
        return 1;
    }

    NodeView nv = null;

    // initialize the job host manager
    static
    {
        // Runs once, at class initialization, so the manager is initialized before the factory
        // creates its first model or dialog.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel)
    {
        // This switch matches the view count of 1 from getNrNodeViews; any other index yields
        // null.
        switch (viewIndex)
        {
            case 0:
                return new CombiGlideLibraryEnumerationNodeLogView(nodeModel, "CombiGlideLibraryEnumeration Log View");
            default:
                return null;
        }
    }

    @Override
    public boolean hasDialog()
    {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane()
    {
        // The node name from the factory becomes the title argument of the dialog constructor.
        return new CombiGlideLibraryEnumerationNodeDialog(getNodeName());
    }
}
