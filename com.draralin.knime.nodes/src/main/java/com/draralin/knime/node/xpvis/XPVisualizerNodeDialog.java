/*
 * Builds the node's settings dialog: the model's allowed input and output types go to the base
 * pane, and one input-column selector is added.
 */
package com.draralin.knime.node.xpvis;

import com.draralin.knime.util.SchrodNodeDialogPane;

import org.knime.core.node.NodeLogger;

public class XPVisualizerNodeDialog extends SchrodNodeDialogPane
{
	protected XPVisualizerNodeDialog(String tabName) {
		super(tabName, XPVisualizerNodeModel.m_allowedInputTypes,XPVisualizerNodeModel.m_allowedOutputTypes);
		logger = NodeLogger.getLogger(XPVisualizerNodeDialog.class);
		this.addInputColumn();
	 }
}
