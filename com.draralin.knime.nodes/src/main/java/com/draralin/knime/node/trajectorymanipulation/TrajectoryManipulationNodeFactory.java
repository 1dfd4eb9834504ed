package com.draralin.knime.node.trajectorymanipulation;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the trajectory manipulation node.
 * 
 * This node copies, moves or deletes trajectories.
 * 
 * @see org.knime.core.node.NodeFactory
 */
public class TrajectoryManipulationNodeFactory extends NodeFactory {

    /**
     * Instantiates the NodeModel
     */
    @Override
    public NodeModel createNodeModel() {

        return new TrajectoryManipulationNodeModel();
    }

    /**
     * Returns one; there's one view
     */
    @Override
    public int getNrNodeViews() {

        // This must match the cases handled in createNodeView.
        return 1;
    }

    /**
     * The static block below runs once, when the class loads, so JobHostManager is initialised
     * before any factory method is used.
     */
    NodeView nv = null;
    static {
        // Initialize the job host manager with a logger
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        // Index 0 is the only view, a log view. Any other index gets null.
        switch (viewIndex) {
        case 0:
            return new TrajectoryManipulationNodeLogView(nodeModel, "TrajectoryManipulation Log View");
        default:
            return null;
        }
    }

    /**
     * Return true, we have a dialog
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

        // The dialog receives the node's name as its title argument.
        return new TrajectoryManipulationNodeDialog(this.getNodeName());
    }
}
