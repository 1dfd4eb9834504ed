/*
 * Creates the BLAST search node's model and its settings dialog, and reports that the node has no
 * views. A static block initialises the job host manager once, when the class is loaded, before
 * any factory method runs.
 */
package com.draralin.knime.node.searchblast;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "SearchBLASTNode" Node.
 *
 */
public class SearchBLASTNodeFactory 
        extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new SearchBLASTNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 0;
    }

    NodeView nv = null;

    static {
    	JobHostManager.init(NodeLogger.getLogger(NodeFactory.class)); 
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        // With zero views reported there is nothing to build, and null is returned for any index.
        return null;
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
        // The dialog tab is titled with this node's name.
        return new SearchBLASTNodeDialog(getNodeName());
    }

}
