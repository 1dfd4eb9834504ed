/*
 * Adds a template protocol choice to the shared LiveDesign upload model. The protocol setting is
 * loaded and saved under one key, checked during configure, and turned into a "-template_protocol"
 * argument when the base class builds its command. While the setting still holds the dialog's
 * "Same as current" text, the path comes from m_protocolTypeFromFV rather than from the setting
 * itself.
 */
package com.draralin.knime.node.uploadtold;

import com.draralin.knime.util.SCommand;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObjectSpec;

/**
 * NodeModel for uploading a protocol to LiveDesign.
 */
public class UploadProtocolToLDNodeModel extends UploadToLDBaseNodeModel {

    static String nodeName = "UploadLDProtocol";

    // Upload Protocol
    static final String CFG_TEMPLATE_PROTOCOL = "template_protocol";
    /**
     * Starts as the "Same as current" placeholder, so configure passes and prepareFinalCommand
     * uses the current path until a saved setting replaces it.
     */
    protected String m_templateProtocol = UploadToLDBaseNodeDialog.SAME_AS_CURRENT_TEXT;

    /**
     * Constructor for the node model.
     */
    protected UploadProtocolToLDNodeModel(final int numViews) {
        super(numViews);
        logger = NodeLogger.getLogger(UploadProtocolToLDNodeModel.class);
        m_nodeName = nodeName;
        m_preserveModelData = true;
    }

    @Override
    protected boolean protocolSameAsCurrent() {
        return m_templateProtocol.equals(UploadToLDBaseNodeDialog.SAME_AS_CURRENT_TEXT);
    }

    @Override
    protected void prepareFinalCommand(final SCommand baseCommand) {
        String templateProtocolPath = "";
        if (protocolSameAsCurrent()) {
            templateProtocolPath = m_protocolTypeFromFV.getCurrentTemplateProtocolPath();
        } else {
            templateProtocolPath = m_templateProtocol;
        }
        // The flag and its value are appended as two separate arguments, in this order.
        baseCommand.add("-template_protocol");
        baseCommand.add(templateProtocolPath);

    }

    @Override
    protected DataTableSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {

        super.configure(inSpecs);

        // Only an explicitly saved empty string can fail here, because the field's default is the
        // placeholder text.
        if (m_templateProtocol.isEmpty()) {
            throw new InvalidSettingsException("No template protocol file path specified.");
        }

        return null;
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        super.loadValidatedSettingsFrom(settings);

        // Template protocol
        try {
            // A missing key leaves the previous value, so settings without this entry keep "Same
            // as current".
            m_templateProtocol = settings.getString(CFG_TEMPLATE_PROTOCOL);
        } catch (InvalidSettingsException e) {
            // pass
        }
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        super.saveSettingsTo(settings);

        // Template protocol
        settings.addString(CFG_TEMPLATE_PROTOCOL, m_templateProtocol);
    }

}
