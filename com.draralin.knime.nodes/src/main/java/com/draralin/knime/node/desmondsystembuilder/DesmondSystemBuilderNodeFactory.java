package com.draralin.knime.node.desmondsystembuilder;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "DesmondSystemBuilder" Node which builds a simulation system. 
 *
 */
public class DesmondSystemBuilderNodeFactory extends NodeFactory
{
	
    /**
     * {@inheritDoc}
     */
	@Override
    public NodeModel createNodeModel()
    {
        // Passes the view count so the model and createNodeView agree on one view.
        return new DesmondSystemBuilderNodeModel(getNrNodeViews());
    }    

    /**
     * {@inheritDoc}
     * @return the number of node views 
     */
	@Override
    public int getNrNodeViews()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView createNodeView(final int viewIndex,final NodeModel nodeModel)
    {
        // Only index 0 has a view, matching getNrNodeViews returning 1.
        switch (viewIndex) {
        case 0:
            return new SchrodNodeView(nodeModel,viewIndex);
        default:
            return null;
        }
    }
    
    /**
     * {@inheritDoc}
     * @return whether the node has a dialog
     */
    @Override
    public boolean hasDialog()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane()
    {
        // The node name is also the tab name the dialog disables while the Python panel is open.
        return new DesmondSystemBuilderNodeDialog(getNodeName());
    }

}
