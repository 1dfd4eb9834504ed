package com.draralin.knime.node.ldinput;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the LDInput node.
 * 
 * <br/>
 * Before loading data into the downstream node, the input columns can be
 * checked:
 * <ul>
 * <li>Reject input if column is missing from input data.</li>
 * <li>Insert missing columns into input data and fill with missing values.</li>
 * </ul>
 * 
 * @see NodeFactory
 */
public class LDInputNodeFactory extends NodeFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeModel createNodeModel() {
		// The model is given the view count, which is 0 here.
		return new LDInputNodeModel(getNrNodeViews());
	}

	@Override
	public int getNrNodeViews() {
		return 0;
	}

	@Override
	public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel) {
		// No views are declared, so there is nothing to create for any index.
		return null;
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {

		// The node name becomes the dialog's tab title.
		return new LDInputNodeDialog(getNodeName());
	}

}
