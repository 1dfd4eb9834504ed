package com.draralin.knime.node.fragmentmolecule;

import com.draralin.knime.util.JobHostManager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "FragmentMolecule" Node.
 *
 */
public class FragmentMoleculeNodeFactory extends NodeFactory // begin class
{
	/* (non-Javadoc)
	 * @see org.knime.core.node.NodeFactory#createNodeModel()
	 */
	@Override
	public NodeModel createNodeModel()
	{
		// Each call returns a new model instance.
		return new FragmentMoleculeNodeModel();
	}
	/* (non-Javadoc)
	 * @see org.knime.core.node.NodeFactory#getNrNodeViews()
	 */
	@Override
	public int getNrNodeViews()
	{
		// Only view index 0 exists.
		return 1;
	}
	
	NodeView nv = null;

	/** {@inheritDoc} */
	@Override
    public NodeView createNodeView( final int viewIndex,
			final NodeModel nodeModel )
	{
		// Index 0 is the stdout/stderr log view; any other index gives null.
		switch( viewIndex )
		{
            // Simple view case:
            case 0:
                    return new FragmentMoleculeNodeStdOutErrView( nodeModel,
                            "FragmentMolecule StdOutErr View" );
            default:
                return null;
		}
	}
	
    /*
     * This static block performs job host related initialization.
     */
    static {
        // Runs once when this class is loaded, before any model, view or dialog is created.
        // Messages are logged under NodeFactory's logger.
        NodeLogger logger = NodeLogger.getLogger(NodeFactory.class);
        JobHostManager.init(logger);
    }


	/**
	 * This allows us to specify a custom dialog.
	 * @return always true
	 */
	@Override
	public boolean hasDialog()
	{
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public NodeDialogPane createNodeDialogPane()
	{
		return new FragmentMoleculeNodeDialog( getNodeName() );
	}
	

} // end class NodeFactory
