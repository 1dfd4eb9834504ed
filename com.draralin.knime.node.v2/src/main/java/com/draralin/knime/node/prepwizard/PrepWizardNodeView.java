package com.draralin.knime.node.prepwizard;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "PrepWizard" Node.
 *
 */
public class PrepWizardNodeView extends NodeView<PrepWizardNodeModel> {

	/**
	 * Creates a new view.
	 *
	 * @param nodeModel
	 *            The model (class: {@link PrepWizardNodeModel})
	 */
	protected PrepWizardNodeView(final PrepWizardNodeModel nodeModel) {

		// This only registers the model with NodeView. The overrides below are empty, so model
		// changes, opening and closing do no work here.
		super(nodeModel);

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.knime.core.node.NodeView#modelChanged()
	 */
	@Override
	protected void modelChanged() {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.knime.core.node.NodeView#onClose()
	 */
	@Override
	protected void onClose() {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.knime.core.node.NodeView#onOpen()
	 */
	@Override
	protected void onOpen() {
	}
}
