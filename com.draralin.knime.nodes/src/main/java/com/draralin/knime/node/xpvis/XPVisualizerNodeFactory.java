/*
 * Creates the node's model, its one view and its dialog. Opening the view starts the visualizer
 * again on the file kept from the last run. The launch runs on a background thread, and a
 * placeholder view is returned whether the launch works or not.
 */
package com.draralin.knime.node.xpvis;

import com.draralin.knime.util.DummyNodeView;

import java.io.File;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class XPVisualizerNodeFactory extends NodeFactory
{

	@Override
	public NodeModel createNodeModel() {
		return new XPVisualizerNodeModel(getNrNodeViews());
	}

	@Override
	public int getNrNodeViews() {
	 return 1;
	}
	NodeView nv = null;
	@Override
	public NodeView createNodeView(int viewIndex, NodeModel nodeModel) {
		// Only index 0 is served, matching getNrNodeViews; any other index gets null.
		if(viewIndex == 0) {
			XPVisualizerNodeModel xpvisModel = (XPVisualizerNodeModel)nodeModel;
			NodeLogger logger = xpvisModel.logger();
			
			DummyNodeView dummyView = new DummyNodeView(nodeModel);
			
			// A blank path, or a file already deleted by reset, only logs a warning, and the
			// placeholder view is still returned.
			if(xpvisModel.m_recentPvFile != null && !xpvisModel.m_recentPvFile.isEmpty() && new File(xpvisModel.m_recentPvFile).exists()) {
				try {
					// preProcess and prepareCommand run on the calling thread, so a failure in
					// either is logged here and nothing is started.
					xpvisModel.preProcess();
					String command = xpvisModel.prepareCommand(new File(xpvisModel.m_recentPvFile));
					// execCommand waits until the visualizer exits, so it runs off the calling UI
					// thread.
					new Thread(() -> {
						try {
							xpvisModel.execCommand(command);
						}catch(Exception ex) {
							logger.warn(ex.getMessage());
						}
					}).start();
				}catch(Exception ex) {
					logger.warn(ex.getMessage());
				}
				return dummyView;
			}else {
				logger.warn("The pv file for the last run is not available.Please re execute the node.");
				return dummyView;
			}
		}else {
		return null;
		}
	}
	
	@Override
	 public boolean hasDialog()
	 {
	  return true;
	 }

	 @Override
	 public NodeDialogPane createNodeDialogPane()
	 {
	  return new XPVisualizerNodeDialog(getNodeName());
	 }

}
