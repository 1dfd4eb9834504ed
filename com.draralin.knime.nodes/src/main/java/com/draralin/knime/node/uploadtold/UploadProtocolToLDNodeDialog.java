/*
 * Extends the base upload dialog for the protocol node with a text field for a template protocol
 * path, relabels the overwrite option and hides the folder and preserve-data controls. The path is
 * read from and written to the node settings under the template_protocol key, alongside the base
 * settings.
 */
package com.draralin.knime.node.uploadtold;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

public class UploadProtocolToLDNodeDialog extends UploadToLDBaseNodeDialog
{
    private JTextField m_templateProtocol;

    protected UploadProtocolToLDNodeDialog(String tabName)
    {
	super(tabName);
	// Replaces the base class's logger so that the warnings below are reported under this class.
	super.logger = NodeLogger.getLogger(UploadProtocolToLDNodeDialog.class);

	JLabel label = new JLabel("Path to template protocol:");
	m_templateProtocol = new JTextField(60);
	m_protocolPanel.add(label);
	m_protocolPanel.add(m_templateProtocol);
	m_overwriteModel.setText("Overwrite Protocol");
	setFolderVisibility(false);
	m_preserveModelData.setVisible(false);
    }

    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs) throws NotConfigurableException
    {
	super.loadSettingsFrom(settings, specs);
	try
	{
	    // When the key is absent, getString throws and the field keeps its current text.
	    m_templateProtocol.setText(settings.getString("template_protocol"));
	}
	catch (InvalidSettingsException e)
	{
	    // not previously saved don't do anything
	}
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException
    {
	super.saveSettingsTo(settings);

	String templateProtocol = m_templateProtocol.getText();
	// Both path checks only warn; the path, even when empty or nonexistent, is still saved.
	if (templateProtocol.isEmpty())
	{
	    logger.warn("No template protocol file path specified.");
	}

	File templateFile = new File(templateProtocol);
	if (!templateFile.exists())
	{
	    logger.warn("Template protocol file path specified does not exist.");
	}

	settings.addString("template_protocol", templateProtocol);
    }
}
