package com.draralin.knime.util;

import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class DummyNodeView extends NodeView<NodeModel>{
	/**
	 * Instantiate a new view for the passed {@link org.knime.core.node.NodeModel}. The node is used as model to display its
	 * views.
	 *
	 * @param nodeModel the underlying model
	 */
	public DummyNodeView(NodeModel nodeModel) {
		super(nodeModel);
	}

	@Override
	protected void modelChanged() {
	}

	@Override
	protected void onClose() {
	}

	@Override
	protected void onOpen() {
		/**
		 * This will close the view after it's opened.
		 */
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// short delay before closing the view
					sleep(10);
				} catch (Exception e) {}
				closeView();
			}
		};
		// The close runs on its own thread so that onOpen returns first. The view closes about 10
		// ms later, even if the sleep is interrupted.
		t.start();
	}
	
}
