/*
 * Supplies KNIME with the complexes-to-pose-viewer node's model, its dialog and a single
 * SchrodNodeView at index 0, and passes a NodeLogger to JobHostManager when the class loads.
 */
package com.draralin.knime.node.complexestopv;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ComplexestoPoseViewer" Node.
 */
public class ComplexestoPoseViewerNodeFactory
        extends NodeFactory {

  /**
   * Initialize the JobHostManager with a NodeLogger.
   */
  static {
    // Runs once at class load, before any instance exists, so JobHostManager has a logger before
    // any model is created.
    JobHostManager.init( NodeLogger.getLogger( NodeFactory.class ) );
  } 
	      
  /**
   * {@inheritDoc}
   */
  @Override
  public NodeModel createNodeModel() {
	  return new ComplexestoPoseViewerNodeModel();
  }

  @Override
  public int getNrNodeViews() {
    return 1;
  }

  @Override
  public NodeView createNodeView( final int viewIndex, final NodeModel nodeModel ) {
    switch( viewIndex ) {
        // The view also receives its index. Any other index returns null, which matches the count
        // of 1 from getNrNodeViews.
        case 0: return new SchrodNodeView( nodeModel, viewIndex );
        default: return null;
    }
  }
    
  @Override
  public boolean hasDialog() {
    return true;
  }

  @Override
  public NodeDialogPane createNodeDialogPane() {
    // The node name from the factory is passed as the dialog's title argument.
    return (new ComplexestoPoseViewerNodeDialog( this.getNodeName() ) );
  }
}
