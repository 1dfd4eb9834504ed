package com.draralin.knime.node.phasevolcalc;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> of the <code>PhaseVolCalc</code> Node.
 */
public class PhaseVolCalcNodeFactory extends NodeFactory
{
     /**
     * Creates a new Model for the PhaseVolCalc Node.
     */
    public NodeModel createNodeModel()
    {
        return new PhaseVolCalcNodeModel();
    }

    /**
     * Returns the number of views.
     */
    public int getNrNodeViews()
    {
		// Must match the indexes handled in createNodeView; only index 0 yields a view.
		return 1;
    }

    NodeView nv = null;

    static {
			// Runs once when the class is loaded, before any model, dialog or view is created.
			JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}

    /**
     * Creates a new view for the Node.
     */
	@Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel)
	{
		switch (viewIndex) {
		case 0:
			return new PhaseVolCalcNodeStdOutErrView(nodeModel, "PhaseVolCalc StdOutErr View");
		default:
			// Any index other than 0 has no view.
			return null;
		}
    }

    /**
     * Support for dialogs
     */
    public boolean hasDialog() {
		return true;
	}

    /**
     * Returns the dialog for the node.
     */
    public NodeDialogPane createNodeDialogPane() {
		// The node name is passed in, but the dialog always labels its tab "PhaseVolCalc".
		return new PhaseVolCalcNodeDialog(getNodeName());
	}
}
