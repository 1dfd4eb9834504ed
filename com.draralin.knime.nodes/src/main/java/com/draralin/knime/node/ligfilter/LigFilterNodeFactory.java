package com.draralin.knime.node.ligfilter;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * The factory of the LigFilter node.
 * This one creates the model, the dialog and the view of the LigFilter node.
 *
 */
public class LigFilterNodeFactory 
        extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new LigFilterNodeModel();
    }
    
   	@Override
		public int getNrNodeViews() {
			// Must match the number of indices createNodeView handles. Only index 0 exists.
			return 1;
		}

		NodeView nv = null; 
   	static {
   		// initialize the Job Host Chooser combo box data
   		JobHostManager.init(NodeLogger.getLogger(NodeFactory.class));
   	}
   	
   	@Override
   	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel)
   	{
   		switch (viewIndex) {
   		case 0:
   			return new LigFilterNodeStdOutErrView(nodeModel, "LigFilter StdOutErr View");
   		default:
   			// Any index other than 0 yields no view.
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
        return new LigFilterNodeDialog( getNodeName() );
    }
    
}
