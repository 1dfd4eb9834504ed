/*
 * Registers the QSAR model writer with the node framework by creating the writer model and a
 * settings dialog titled with the node name. Because zero views are declared, no view index is
 * valid and createNodeView returns null.
 */
package com.draralin.knime.node.qsarmodelwriter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class QSARModelWriterNodeFactory extends NodeFactory
{
    /** {@inheritDoc} */
    @Override
    public NodeModel createNodeModel()
    {
        return new QSARModelWriterNodeModel();
    }

    /** {@inheritDoc} */
    @Override
    public int getNrNodeViews()
    {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel)
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasDialog()
    {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public NodeDialogPane createNodeDialogPane()
    {
        return new QSARModelWriterNodeDialog(getNodeName());
    }

}
