package com.draralin.knime.node.reactionbasedenum;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ReactionBasedEnumNode" Node. Application to perform reaction based enumeration.
 *
 */
public class ReactionBasedEnumNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        // The model gets the same view count that this factory reports.
        return new ReactionBasedEnumNodeModel(getNrNodeViews());
    }

    /**
     * Returns the number of node views.
     *
     * @return the number of views.
     */
    public int getNrNodeViews() {
        // View indices are therefore 0 and 1.
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
        // Both indices use the same view class, which receives the index.
        return new SchrodNodeView(nodeModel, viewIndex);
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
        // The node name becomes the tab title. The dialog disables that tab while the panel is
        // open.
        return new ReactionBasedEnumNodeDialog(getNodeName());
    }
}
