/*
 * Supplies the fingerprint writer node's model and settings dialog and declares that it has no
 * views. When the class loads it also initialises JobHostManager once with a NodeFactory logger.
 */
package com.draralin.knime.node.fpwriter;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "FingerprintWriter" Node.
 * 
 */
public class FingerprintWriterNodeFactory extends NodeFactory
{

	@Override
    public NodeModel createNodeModel()
    {
		return new FingerprintWriterNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews()
    {
        return 0;
    }
    
    NodeView nv = null;

    /**
     * Runs once when the class is loaded, before any factory method is called.
     */
    static
    {
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel)
    {
        return null;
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
        // The dialog receives this factory's node name as its title.
        return new FingerprintWriterNodeDialog(getNodeName());
    }

}
