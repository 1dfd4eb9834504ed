/*
 * Registers the node with KNIME by creating its UniqueSmilesNodeModel, a single standard output
 * and error view and the configuration dialog. A static block initialises JobHostManager with a
 * NodeFactory logger once, when the class is loaded.
 */
package com.draralin.knime.node.uniquesmiles;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "UniqueSmiles" Node. Unique SMILES string representation node
 * 
 */
public class UniqueSmilesNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new UniqueSmilesNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Must match createNodeView, which returns a view only for index 0.
        return 1;
    }

    NodeView nv = null;

    static {
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {

        switch (viewIndex) {

            case 0:
                return new UniqueSmilesNodeStdOutErrView(nodeModel, "Compare Ligands StdOutErr View");
            default:
                // Any index other than 0 gives no view.
                return null;
        }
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

        // The node name is passed to the dialog as its title.
        return new UniqueSmilesNodeDialog(getNodeName());
    }

}
