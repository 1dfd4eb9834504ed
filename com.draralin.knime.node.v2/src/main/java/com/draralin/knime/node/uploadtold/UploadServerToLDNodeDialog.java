/*
 * Extends the upload dialog with a single workflow-path text field added to the inherited panel.
 * It hides the overwrite and preserve-data controls because the server upload always overwrites.
 * Loading and saving call the base class first, then read or write the path under the key shared
 * with the node model.
 */
package com.draralin.knime.node.uploadtold;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Dialog class for the UploadServerToLD node.
 */
public class UploadServerToLDNodeDialog extends UploadToLDNodeDialog {

    private JTextField m_workflowPath;

    protected UploadServerToLDNodeDialog(final String tabName) {
        super(tabName);
        logger = NodeLogger.getLogger(UploadServerToLDNodeDialog.class);

        JPanel workflowPathPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Caps the row at 30 pixels high while leaving its width effectively unbounded.
        workflowPathPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        JLabel label = new JLabel("Workflow path:");
        m_workflowPath = new JTextField(30);
        workflowPathPanel.add(label);
        workflowPathPanel.add(m_workflowPath);
        panel.add(workflowPathPanel);

        // Server-side upload always overwrites an existing model
        m_overwriteModel.setVisible(false);
        m_preserveModelData.setVisible(false);
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {
        super.loadSettingsFrom(settings, specs);

        try {
            m_workflowPath.setText(settings.getString(UploadServerToLDNodeModel.CFG_WORKFLOW_PATH));
        } catch (InvalidSettingsException isex) {
            // A missing path key surfaces as NotConfigurableException, so the dialog cannot open
            // on such settings.
            throw new NotConfigurableException(isex.getMessage());
        }
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        super.saveSettingsTo(settings);

        // The text is stored as typed, even when empty; the model's configure then rejects an
        // empty path.
        settings.addString(UploadServerToLDNodeModel.CFG_WORKFLOW_PATH, m_workflowPath.getText());
    }
}
