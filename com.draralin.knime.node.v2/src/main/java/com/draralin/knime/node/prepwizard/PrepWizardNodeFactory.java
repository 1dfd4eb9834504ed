/*
 * Gives KNIME the PrepWizard node's parts: a PrepWizardNodeModel built with the view count, a
 * PrepWizardNodeDialog on a tab named "PrepWizard", and one view. The only valid view index, 0,
 * produces a SchrodNodeView wrapping the model, and any other index yields null.
 */
package com.draralin.knime.node.prepwizard;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "PrepWizard" Node.
 */
public class PrepWizardNodeFactory extends NodeFactory {

	/*
	 * (non-Javadoc)
	 *
	 * @see org.knime.core.node.NodeFactory#createNodeModel()
	 */
	@Override
	public NodeModel createNodeModel() {
	    // Passing getNrNodeViews keeps the model's view count equal to the count the factory
	    // reports, currently 1.
	    return new PrepWizardNodeModel(getNrNodeViews());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.knime.core.node.NodeFactory#getNrNodeViews()
	 */
	@Override
	public int getNrNodeViews() {
	    return 1;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.knime.core.node.NodeFactory#createNodeView(int, org.knime.core.node.NodeModel)
	 */
	@Override
	public NodeView createNodeView(final int viewIndex,
		final NodeModel nodeModel) {
	    // Index 0 is the only index below the count of 1 returned by getNrNodeViews; any other
	    // index falls to the default and returns null.
	    switch (viewIndex) {
		case 0:
		    return new SchrodNodeView(nodeModel, viewIndex);
		default:
		    return null;
	    }
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.knime.core.node.NodeFactory#hasDialog()
	 */
	@Override
	public boolean hasDialog() {
	    return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.knime.core.node.NodeFactory#createNodeDialogPane()
	 */
	@Override
	public NodeDialogPane createNodeDialogPane() {
	    // The string is the tab name handed to the dialog's base pane.
	    return new PrepWizardNodeDialog("PrepWizard");
	}
}
