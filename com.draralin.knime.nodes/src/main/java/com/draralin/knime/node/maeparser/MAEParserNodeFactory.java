package com.draralin.knime.node.maeparser;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * This is the factory class for maeparser which acts as a
 * factory class to create the node model, node dialog, and node view for the
 * maeparser node.
 * 
 */
public class MAEParserNodeFactory extends NodeFactory
{

    /**
     * Creates an maeparser model object.
     * 
     * @see org.knime.core.node.NodeFactory#createNodeModel()
     */
    @Override
    public NodeModel createNodeModel()
    {
        return new MAEParserNodeModel();
    }

    /**
     * @see org.knime.core.node.NodeFactory#getNrNodeViews()
     */
    @Override
    public int getNrNodeViews()
    {
        // With zero views there is no valid view index, so createNodeView returns null.
        return 0;
    }

    /**
     * @see org.knime.core.node.NodeFactory#createNodeView(int, org.knime.core.node.NodeModel)
     */
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel)
    {
        return null;
    }

    /**
     * @see org.knime.core.node.NodeFactory#hasDialog()
     */
    @Override
    public boolean hasDialog()
    {
        // True because createNodeDialogPane supplies the settings dialog.
        return true;
    }

    /**
     * @see org.knime.core.node.NodeFactory#createNodeDialogPane()
     */
    @Override
    public NodeDialogPane createNodeDialogPane()
    {
        return new MAEParserNodeDialog();
    }

}
