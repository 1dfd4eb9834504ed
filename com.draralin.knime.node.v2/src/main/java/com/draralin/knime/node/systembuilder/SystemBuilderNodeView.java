package com.draralin.knime.node.systembuilder;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "SystemBuilder" Node.
 * Creates a system using the SystemBuilder application
 * 
 */
public class SystemBuilderNodeView extends NodeView<SystemBuilderNodeModel> {

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel The model (class: <code>SystemBuilderNodeModel</code>)
	 */
	protected SystemBuilderNodeView(final SystemBuilderNodeModel nodeModel) {
		// SystemBuilderNodeFactory never creates this view. Its only view is
		// SystemBuilderNodeStdOutErrView.
		super(nodeModel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void modelChanged() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onClose() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onOpen() {
	}

}
