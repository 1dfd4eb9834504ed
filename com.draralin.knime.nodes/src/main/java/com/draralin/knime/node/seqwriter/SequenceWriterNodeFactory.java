/*
 * Builds the parts of one workflow node for the sequence writer model: a new model per call, a
 * dialog named after the node, and one status view bound to that model. The static block calls
 * JobHostManager.init once, when the class loads, so it runs before any factory method.
 */
package com.draralin.knime.node.seqwriter;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "SequenceWriter" Node.
 * 
 * 
 */
public class SequenceWriterNodeFactory extends NodeFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel()
    {
        return new SequenceWriterNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews()
    {
        return 1;
    }

    NodeView           nv        = null;

    static
    {
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel)
    {
        // Only index 0 has a view, which matches the count of 1 returned by getNrNodeViews. Any
        // other index returns null.
        switch (viewIndex) {
        case 0:
            return new SequenceWriterNodeStdOutErr1View(nodeModel,
                    "Sequence Writer StdOutErr View");
        default:
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane()
    {
        return new SequenceWriterNodeDialog(getNodeName());
    }

}
