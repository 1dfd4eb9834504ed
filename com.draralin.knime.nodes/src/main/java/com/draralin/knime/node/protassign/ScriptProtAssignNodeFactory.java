/*
 * Supplies the node's parts to KNIME: a fresh ScriptProtAssignNodeModel per call, the settings
 * dialog, and one view showing the model's text output and status. The static block runs
 * JobHostManager.init once, when the class is loaded, before any factory instance creates a model.
 */
package com.draralin.knime.node.protassign;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class ScriptProtAssignNodeFactory extends NodeFactory {

    /** 
     * {@inheritDoc} 
     */
    @Override
    public NodeModel createNodeModel() {
        return new ScriptProtAssignNodeModel();
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }

    NodeView nv = null;

    static {
        JobHostManager.init( NodeLogger.getLogger( NodeFactory.class ));
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
                                   final NodeModel nodeModel) {
        // Only index 0 yields a view, matching the count of one from getNrNodeViews; any other
        // index returns null.
        switch (viewIndex) {
            case 0:
                return new ScriptProtAssignNodeStdOutErrView(nodeModel, "ScriptProtAssign StdOutErr View");
        }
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
        // The node name is passed as the dialog title.
        return new ScriptProtAssignNodeDialog(this.getNodeName());
    }

}
