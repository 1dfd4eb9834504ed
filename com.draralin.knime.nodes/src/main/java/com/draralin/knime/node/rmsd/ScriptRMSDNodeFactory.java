package com.draralin.knime.node.rmsd;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ScriptRMSD" Node.
 *
 * @see org.knime.core.node.NodeFactory
 */

public class ScriptRMSDNodeFactory extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new ScriptRMSDNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // This count must match the cases in createNodeView: only index 0 returns a view.
        return 1;
    }

    NodeView nv = null;

    static {
        /*
         * Initialize the job host manager with a factory logger.
         */
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     * 
     * View 0 shows the standard output and error of the node.
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
         switch (viewIndex) {
         case 0:
                 return new ScriptRMSDNodeStdOutErrView(nodeModel, "ScriptRMSD StdOutErr View");
         default:
                 // Any index other than 0 returns null.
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
        // The node name is passed in, but the dialog names its tab "ScriptRMSD" regardless.
        return new ScriptRMSDNodeDialog(getNodeName());
    }

}
