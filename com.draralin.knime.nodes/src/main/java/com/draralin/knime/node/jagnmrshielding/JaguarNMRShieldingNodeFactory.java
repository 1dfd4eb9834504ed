/*
 * Gives KNIME the parts of the NMR shielding node: a new JaguarNMRShieldingNodeModel on each call,
 * a JaguarNMRShieldingNodeDialog titled with the node name, and no views. The static block passes
 * a NodeLogger to JobHostManager.init once, at class initialization, before any factory instance
 * exists. The dialog therefore runs after this setup.
 */
package com.draralin.knime.node.jagnmrshielding;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "JaguarNMRShielding" Node. Run Jaguar NMR
 * Shielding calculation
 * 
 */
public class JaguarNMRShieldingNodeFactory extends
    NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new JaguarNMRShieldingNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 0;
    }

    NodeView nv = null;


    static { // initialize KNIME specific JobHostManager
        // The logger is requested for the NodeFactory class instead of this subclass, so its
        // messages fall under that shared category.
        final NodeLogger nodeLogger = NodeLogger.getLogger(NodeFactory.class);
        JobHostManager.init(nodeLogger);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
        final NodeModel nodeModel) {
        // Returns null for every index, which matches getNrNodeViews reporting zero views.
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
        return new JaguarNMRShieldingNodeDialog(getNodeName());
    }

}
