/*
 * Builds the settings dialog for the ScriptProtAssign node and keeps those settings in step with
 * the node's configuration. The constructor first adds the inherited input-column and job-control
 * parts, then two sampling checkboxes and a titled group of three radio buttons choosing how
 * output columns relate to input columns. loadSettingsFrom stores the incoming settings object and
 * pushes five boolean keys, named by ScriptProtAssignNodeModel constants, into the widgets.
 * saveSettingsTo copies that stored object, lets the base class write its keys, then writes the
 * same five booleans from the widgets. Keys beyond those five are carried over only once
 * loadSettingsFrom has run.
 */
package com.draralin.knime.node.protassign;

import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class ScriptProtAssignNodeDialog extends SchrodNodeDialogPane {
    // define the dialog components
    private JRadioButton m_outputInclude;
    private JRadioButton m_outputUpdate;
    private JRadioButton m_outputJustOutput;
    /**
     * Kept as a field so loadSettingsFrom can clear all three buttons before applying saved
     * values.
     */
    private ButtonGroup m_outputButtonGroup;

    private JCheckBox m_sampleChiFlips;
    private JLabel sampleChiFlips_label;
    JPanel sampleChiFlips_panel;

    private JCheckBox m_sampleWater;
    private JLabel sampleWater_label;
    JPanel sampleWater_panel;

    /**
     * 
     * Protein Preparation Dialog.
     * 
     */
    protected ScriptProtAssignNodeDialog(String title) {
        super("ScriptProtAssign");
        logger = NodeLogger.getLogger(ScriptProtAssignNodeDialog.class);
        // The input column selector only offers column types listed by the model's allowed types.
        addInputColumn(ScriptProtAssignNodeModel.m_allowedInputTypes);
        addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);

        //Now add the my custom components -------------------------------------------
        // add components to the panel
        sampleChiFlips_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        sampleChiFlips_label = new JLabel("Sample ASN/GLN/HIS Chi flips");
        sampleChiFlips_panel.add(sampleChiFlips_label);
        m_sampleChiFlips = new JCheckBox();
        sampleChiFlips_panel.add(m_sampleChiFlips);
        // The panel field comes from the base class; each sub-panel is appended after the
        // components the base class already placed there.
        this.panel.add(sampleChiFlips_panel);

        sampleWater_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        sampleWater_label = new JLabel("Sample water orientations");
        sampleWater_panel.add(sampleWater_label);
        m_sampleWater = new JCheckBox();
        sampleWater_panel.add(m_sampleWater);
        this.panel.add(sampleWater_panel);

        m_outputInclude = new JRadioButton("Input plus Output");
        m_outputUpdate = new JRadioButton("Output replaces Input");
        m_outputJustOutput = new JRadioButton("Output only");

        // Grouping makes the three output choices mutually exclusive: selecting one deselects the
        // others.
        ButtonGroup outputButtonGroup = new ButtonGroup();
        m_outputButtonGroup = outputButtonGroup;
        outputButtonGroup.add(m_outputInclude);
        outputButtonGroup.add(m_outputUpdate);
        outputButtonGroup.add(m_outputJustOutput);

        JPanel outputPanel = new JPanel();
        Border outputBorder =
                BorderFactory.createTitledBorder(" Output Column Structure ");
        outputPanel.setBorder(outputBorder);

        // A single constraints object is reused for every cell, so values set for one component
        // stay in force for the next unless reassigned.
        GridBagConstraints constraints = new GridBagConstraints();
        GridBagLayout gridbag = new GridBagLayout();
        outputPanel.setLayout(gridbag);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        gridbag.setConstraints(m_outputInclude, constraints);
        outputPanel.add(m_outputInclude);

        // An empty label with REMAINDER width closes the row, so the next radio button starts on a
        // new line.
        JLabel dummyLabel = new JLabel("");
        // gridwidth is never set back, so from here on each added component also takes the rest of
        // its row.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, constraints);
        outputPanel.add(dummyLabel);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        gridbag.setConstraints(m_outputUpdate, constraints);
        outputPanel.add(m_outputUpdate);

        dummyLabel = new JLabel("");
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, constraints);
        outputPanel.add(dummyLabel);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        gridbag.setConstraints(m_outputJustOutput, constraints);
        outputPanel.add(m_outputJustOutput);

        dummyLabel = new JLabel("");
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, constraints);
        outputPanel.add(dummyLabel);

        // Insert the output panel at position 1 of the main panel
        this.panel.add(outputPanel, 1);
    }

    /**
     * Settings last passed to loadSettingsFrom; stays null until the first load, in which case
     * saveSettingsTo skips the copy.
     */
    private NodeSettingsRO _settings = null;

    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings,
                                    DataTableSpec[] specs)
            throws NotConfigurableException {
        // Save the passed in settings so that they can be passed on later
        _settings = settings;
        try {
            super.loadSettingsFrom(settings, specs);
            // Clearing first means that if all three keys are false, no button stays selected from
            // an earlier load.
            m_outputButtonGroup.clearSelection();
            // Because the buttons share a group, the last true key wins: with INCLUDE and UPDATE
            // both true, "Output replaces Input" ends up selected.
            m_outputInclude.setSelected(settings.getBoolean(ScriptProtAssignNodeModel.CFG_OUTPUT_INCLUDE));
            m_outputUpdate.setSelected(settings.getBoolean(ScriptProtAssignNodeModel.CFG_OUTPUT_UPDATE));
            m_outputJustOutput.setSelected(settings.getBoolean(ScriptProtAssignNodeModel.CFG_OUTPUT_NOTHING));

            // getBoolean without a default throws InvalidSettingsException when a key is absent,
            // which the catch below turns into a failure to open the dialog.
            m_sampleChiFlips.setSelected(settings.getBoolean(ScriptProtAssignNodeModel.CFG_SAMPLE_CHI_FLIPS));
            m_sampleWater.setSelected(settings.getBoolean(ScriptProtAssignNodeModel.CFG_SAMPLE_WATER));
        } catch (InvalidSettingsException ex) {
            // Only the message is kept; the original exception is not attached.
            throw new NotConfigurableException(ex.getMessage());
        }
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings)
            throws InvalidSettingsException {
        // Copy the other settings to the settings object
        if (_settings != null) {
            // Copying first carries over keys this dialog does not edit; the base class keys and
            // the five booleans are written after the copy.
            _settings.copyTo(settings);
        }

        super.saveSettingsTo(settings);

        // The radio states are stored as three separate flags: at most one is true, and all are
        // false when no button is selected.
        settings.addBoolean(ScriptProtAssignNodeModel.CFG_OUTPUT_INCLUDE,
                            m_outputInclude.isSelected());
        settings.addBoolean(ScriptProtAssignNodeModel.CFG_OUTPUT_UPDATE,
                            m_outputUpdate.isSelected());
        settings.addBoolean(ScriptProtAssignNodeModel.CFG_OUTPUT_NOTHING,
                            m_outputJustOutput.isSelected());
        settings.addBoolean(ScriptProtAssignNodeModel.CFG_SAMPLE_CHI_FLIPS,
                            m_sampleChiFlips.isSelected());
        settings.addBoolean(ScriptProtAssignNodeModel.CFG_SAMPLE_WATER,
                            m_sampleWater.isSelected());

    }
}
