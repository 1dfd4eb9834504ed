/*
 * Builds the settings dialog for the postmortem node. On top of the base pane's input-column
 * chooser it adds three controls: a checkbox for hiding sensitive information, a free-text field
 * for extra command arguments and a checkbox for running once per row. Values are read from and
 * written to the same keys the node model uses, so the keys here and in the model must stay in
 * step.
 */
package com.draralin.knime.node.postmortem;

import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class PostmortemNodeDialog extends SchrodNodeDialogPane {

    private JCheckBox m_autoReplace;
    private JTextField m_otherArgs;
    private JCheckBox m_forEachRow;

    /**
     * The model's allowed input and output type arrays go to the base pane. Each control sits in
     * its own left-aligned row added to the inherited panel, so the controls appear top to bottom
     * in this order.
     */
    protected PostmortemNodeDialog(String tabName) {
        super(tabName, PostmortemNodeModel.m_allowedInputTypes,
               PostmortemNodeModel.m_allowedOutputTypes);
        logger = NodeLogger.getLogger(PostmortemNodeDialog.class);
        addInputColumn("Column containing Job Ids:");

        JPanel autoReplacePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_autoReplace = new JCheckBox("Hide sensitive information");
        autoReplacePanel.add(m_autoReplace);
        panel.add(autoReplacePanel);

        JPanel othersPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_otherArgs = new JTextField(25);
        othersPanel.add(new JLabel("Other args:"));
        othersPanel.add(m_otherArgs);
        panel.add(othersPanel);

        JPanel forEachRowPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_forEachRow = new JCheckBox("Run postmortem for each row");
        forEachRowPanel.add(m_forEachRow);
        panel.add(forEachRowPanel);
    }

    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
        // The superclass settings load first. Each key is then read on its own, and any missing
        // key stops the dialog from opening with NotConfigurableException instead of falling back
        // to a default.
        super.loadSettingsFrom(settings, specs);
        try {
            m_autoReplace.setSelected(settings.getBoolean(PostmortemNodeModel.CFG_AUTO_REPLACE));
        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }
        try {
            m_otherArgs.setText(settings.getString(PostmortemNodeModel.CFG_OTHER_ARGS));
        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }
        try {
            m_forEachRow.setSelected(settings.getBoolean(PostmortemNodeModel.CFG_FOR_EACH_ROW));
        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        // Keys match those read by loadSettingsFrom and by the model's loadValidatedSettingsFrom.
        // Any exception while adding is caught and dropped, so keys after a failing one are simply
        // not written.
        super.saveSettingsTo(settings);
        try {
            settings.addBoolean(PostmortemNodeModel.CFG_AUTO_REPLACE, m_autoReplace.isSelected());
            settings.addString(PostmortemNodeModel.CFG_OTHER_ARGS, m_otherArgs.getText());
            settings.addBoolean(PostmortemNodeModel.CFG_FOR_EACH_ROW, m_forEachRow.isSelected());
        } catch (Exception ex) { // ignore invalid settings
        }
    }

}
