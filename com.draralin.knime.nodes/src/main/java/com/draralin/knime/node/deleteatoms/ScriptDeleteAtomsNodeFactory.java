package com.draralin.knime.node.deleteatoms;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ScriptDeleteAtoms" Node.
 * This creates the dialog box, the model for the node and the console output window
 */
public class ScriptDeleteAtomsNodeFactory extends NodeFactory {
    
	/**
     * Creates a new model object
     */
    @Override
    public NodeModel createNodeModel() {
        return new ScriptDeleteAtomsNodeModel();
    }

    /**
     * Defines the number of nodeviews as one, this is the output window for the
     * node
     */
    @Override
    public int getNrNodeViews() {
        // The count must agree with createNodeView, which handles only index 0.
        return 1;
    }

    NodeView nv = null;

    // initializes the job host manager when the factory class is loaded
    static {
        // This runs once, when the class is loaded, before any model is created through this
        // factory.
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    /**
     * Creates the output window view for the given index
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
                                   final NodeModel nodeModel) {
        switch (viewIndex) {
            case 0:
                return new ScriptDeleteAtomsNodeStdOutErrView(nodeModel,
                        "ScriptDeleteAtoms StdOutErr View");
            default:
                // Any index other than 0 gets no view.
                return null;
        }
    }

    /**
     * Returns true if the node has a dialog, false otherwise.
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * Creates and returns an object of the <code>NodeDialog</code> class so it
     * can display the dialog box for the node
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new ScriptDeleteAtomsNodeDialog(getNodeName());
    }

}
