/*
 * Supplies the Desalter node's parts: a DesalterNodeModel, a dialog, and one view showing the
 * model's output and status. The static block initialises JobHostManager with a logger once, when
 * the class loads and before any factory method runs.
 */
package com.draralin.knime.node.desalter;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Desalter" Node.
 * Desalter Node Plugin
 *
 */
public class DesalterNodeFactory 
        extends NodeFactory {
	static {
		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
	}
	@Override
    public NodeModel createNodeModel() {
		return new DesalterNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }
    
    NodeView nv = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
        switch(viewIndex) {
	        case 0:	return new DesalterNodeStdOutErrView(nodeModel,"Desalter StdOutErr View");
	        // Only index 0 exists, matching the single view count; any other index gets null.
	        default: return null;
        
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
    	// The node name is passed as the dialog's title argument; the tab itself is titled
    	// Desalter.
    	return new DesalterNodeDialog(getNodeName());
    }

}
