package com.draralin.knime.node.setupdiagnosis;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "SetupDiagnosis" Node.
 * This node is simple setup diagnosis node to diagnose the possible setup issue
 *
 */
public class SetupDiagnosisNodeFactory
        extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        // The model is given the same view count the factory reports, so both agree on how many
        // views exist.
        return new SetupDiagnosisNodeModel(getNrNodeViews());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // One view only, so createNodeView is asked for index 0.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        return (NodeView)new SchrodNodeView(nodeModel, viewIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // True so the dialog with its message can open, though it holds no options.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new SetupDiagnosisNodeDialog(this.getNodeName());
    }

}
