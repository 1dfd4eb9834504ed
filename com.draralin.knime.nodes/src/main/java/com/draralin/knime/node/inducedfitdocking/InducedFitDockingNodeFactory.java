/*
 * Creates the induced-fit docking node model, its dialog and two views.
 */
package com.draralin.knime.node.inducedfitdocking;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class InducedFitDockingNodeFactory extends NodeFactory {

	@Override
	public NodeModel createNodeModel() {
		// The model receives the view count, which is 2.
		return new InducedFitDockingNodeModel (getNrNodeViews());
	}

	@Override
	public int getNrNodeViews() {
		return 2;
	}

	@Override
	public NodeView createNodeView(final int viewIndex,
			final NodeModel nodeModel) {

		// Indices 0 and 1 both map to a SchrodNodeView built with that index. Any other index
		// returns null.
		switch (viewIndex) {
		case 0:
		case 1:
			return new SchrodNodeView(nodeModel, viewIndex);
		}
		return null;
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		// The node name becomes the dialog's tab name, which the dialog uses to disable and
		// re-enable that tab.
		return new InducedFitDockingNodeDialog(getNodeName());
	}

}
