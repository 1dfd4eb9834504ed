package com.draralin.knime.node.lookupandadd;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "LookupAndAdd" Node. LookupAndAdd operates
 * like (asymmetric) join by column on two tables.
 */
public class LookupAndAddNodeFactory extends
        NodeFactory {

    @Override
    public NodeModel createNodeModel() {
        return new LookupAndAddNodeModel();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.knime.core.node.NodeFactory#getNrNodeViews()
     */
    @Override
    public int getNrNodeViews() {
        // The node has no views, which matches createNodeView returning null for every index.
        return 0;
    }

    NodeView nv = null;

    /**
     * Initializes the job host manager once, when the factory class is
     * loaded.
     */
    static {
        // This runs once, when the class is loaded and before any factory method is used. It is
        // given the logger of NodeFactory, not of this class.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.knime.core.node.NodeFactory#createNodeView(int,
     * org.knime.core.node.NodeModel)
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.knime.core.node.NodeFactory#hasDialog()
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.knime.core.node.NodeFactory#createNodeDialogPane()
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // Each call builds a fresh dialog pane, with the node name as its title.
        return new LookupAndAddNodeDialog(getNodeName());
    }

}
