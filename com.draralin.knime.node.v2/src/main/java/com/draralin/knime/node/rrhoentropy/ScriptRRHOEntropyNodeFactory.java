/*
 * Supplies the RRHO entropy script node with a fresh ScriptRRHOEntropyNodeModel per instance, one
 * log view at index 0, and a settings dialog. The static block runs once when the class loads, so
 * JobHostManager.init receives its logger before any factory method is called.
 */
package com.draralin.knime.node.rrhoentropy;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class ScriptRRHOEntropyNodeFactory extends NodeFactory {

    @Override
    public NodeModel createNodeModel() {
        return new ScriptRRHOEntropyNodeModel();
    }

    public int getNrNodeViews() {
        return 1;
    }

    NodeView nv = null;

    static {
        JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
    }

    @Override
    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel)
	{

		// Only index 0 has a view, matching getNrNodeViews returning 1; any other index gives
		// null.
		switch (viewIndex)
		{
			case 0:
			return new ScriptRRHOEntropyNodeLogView (nodeModel, "RRHO Entropy Log View");
			default:
			return null;
		}
	}

    public boolean hasDialog() {
        return true;
    }

    public NodeDialogPane createNodeDialogPane() {
        return new ScriptRRHOEntropyNodeDialog(getNodeName());
    }

}
