/*
 * Builds the MMGBSA settings dialog with two tabs and moves values between its widgets and the
 * node settings. The first tab holds the input column, output column and calculation options, and
 * the second holds host selection. loadSettingsFrom fills the input column box with the incoming
 * table's columns whose types pass MMGBSANodeModel.m_allowedInputTypes, restores every other
 * widget from settings, and keeps the settings it received. saveSettingsTo first copies those kept
 * settings and then adds each widget's value under the same keys that loadSettingsFrom reads,
 * partly MMGBSANodeModel constants and partly literal strings.
 */
package com.draralin.knime.node.mmgbsa;

import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.OutputColumnStructPanel;
import com.draralin.knime.util.TypeObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

public class MMGBSANodeDialog extends NodeDialogPane {

    public JButton m_resetButton = new JButton("Reset to defaults");
    private JComboBox m_inputColumn_ComboBox;
    private OutputColumnStructPanel m_outputColumnPanel;
    private JCheckBox m_usePartialCharges;
    private JCheckBox m_calcStrainEnergies;
    private JTextField m_flexDistance;
    private JTextField m_numJobs;
    private JTextField m_aslExpression;
    private JComboBox m_combination_ComboBox;
    private JComboBox m_samplingMethod_ComboBox;
    private MyHostChooserPanel m_hostname_multiChooserPanel;

    /**
     * Kept as fields because loadSettingsFrom checks the children of panel and may re-add topPanel
     * as the MMGBSA tab.
     */
    JPanel topPanel = null;
    JPanel panel = null;

    protected MMGBSANodeDialog(final String nameOfNode) {

        topPanel = new JPanel();
        panel = new JPanel();
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        // panel stacks its sections vertically and fills the center of topPanel, which is the
        // component registered as the MMGBSA tab.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add("Center", panel);
        super.addTab("MMGBSA", topPanel);

        // Input column
        JLabel inputColumn_label = new JLabel("Column containing input :");
        // Items are DataColumnSpec objects, shown by the column-spec renderer; loadSettingsFrom
        // clears and refills this box on every load.
        m_inputColumn_ComboBox = new JComboBox();
        m_inputColumn_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        JPanel input_Panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        input_Panel.add(inputColumn_label);
        input_Panel.add(m_inputColumn_ComboBox);
        panel.add(input_Panel);

        // Built from the model's allowed output types; the true flag turns on the property
        // extraction box, whose choice is saved under output_extract_properties.
        m_outputColumnPanel = new OutputColumnStructPanel(MMGBSANodeModel.m_allowedOutputTypes, true /* display extract props */);
        panel.add(m_outputColumnPanel);

        JPanel settings_panel = new JPanel();
        settings_panel.setLayout(new BoxLayout(settings_panel, BoxLayout.Y_AXIS));
        settings_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createEtchedBorder(), "Options"));
        JPanel calcStrainEnergies_panel = new JPanel(new FlowLayout(
                FlowLayout.LEFT));
        m_calcStrainEnergies = new JCheckBox("Remove ligand strain energies");
        calcStrainEnergies_panel.add(m_calcStrainEnergies);
        settings_panel.add(calcStrainEnergies_panel);

        JPanel usePartialCharges_panel = new JPanel(new FlowLayout(
                FlowLayout.LEFT));
        m_usePartialCharges = new JCheckBox("Use ligand input partial charges");
        usePartialCharges_panel.add(m_usePartialCharges);
        settings_panel.add(usePartialCharges_panel);

        panel.add(settings_panel);

        // Protein Flexibility panel
        JPanel proteinFlex_panel = new JPanel();
        proteinFlex_panel.setLayout(new BoxLayout(proteinFlex_panel,
                BoxLayout.Y_AXIS));
        proteinFlex_panel
                .setBorder(BorderFactory.createTitledBorder(
                        BorderFactory.createEtchedBorder(),
                        "Protein flexibility"));

        JPanel panel_0 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel_0
                .add(new JLabel(
                        "Flexible residue distances are defined using all ligand processed."));
        proteinFlex_panel.add(panel_0);

        JPanel panel_1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel flexibleDistance_lab = new JLabel("Distance from ligand (\u00c5):");
        panel_1.add(flexibleDistance_lab);
        // Free text; saveSettingsTo parses it as a double and stores 0 when parsing fails.
        m_flexDistance = new JTextField();
        m_flexDistance.setColumns(10);
        panel_1.add(m_flexDistance);
        // Items are the model's COMBINATION_ strings, so the saved value is the selected string
        // and loading reselects it by equality; a saved string that matches no item leaves the
        // selection unchanged.
        m_combination_ComboBox = new JComboBox();
        m_combination_ComboBox.addItem(MMGBSANodeModel.COMBINATION_ALSO_ADD);
        m_combination_ComboBox.addItem(MMGBSANodeModel.COMBINATION_EXCLUDE);
        m_combination_ComboBox.addItem(MMGBSANodeModel.COMBINATION_INTERSECT);
        panel_1.add(m_combination_ComboBox);
        proteinFlex_panel.add(panel_1);

        JPanel panel_2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel_2.add(new JLabel("ASL: "));
        m_aslExpression = new JTextField();
        m_aslExpression.setColumns(40);
        panel_2.add(m_aslExpression);
        proteinFlex_panel.add(panel_2);

        JPanel panel_3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel_3.add(new JLabel("Sampling method "));
        // Same scheme as the combination box: the saved setting is the chosen SAMPLE_ string and
        // is matched back by equality on load.
        m_samplingMethod_ComboBox = new JComboBox();
        m_samplingMethod_ComboBox.addItem(MMGBSANodeModel.SAMPLE_MINIMIZE);
        m_samplingMethod_ComboBox.addItem(MMGBSANodeModel.SAMPLE_MINIMIZE_SIDE_CHAIN);
        m_samplingMethod_ComboBox.addItem(MMGBSANodeModel.SAMPLE_MINIMIZE_POLAR_HYDROGENS);
        panel_3.add(m_samplingMethod_ComboBox);
        proteinFlex_panel.add(panel_3);

        // end protein flexibility panel
        panel.add(proteinFlex_panel);

        JPanel numJobs_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel numJobs_label = new JLabel("Number of Jobs Specified");
        numJobs_panel.add(numJobs_label);
        m_numJobs = new JTextField(15);
        numJobs_panel.add(m_numJobs);

        // Starts on the default host; loadSettingsFrom later replaces this with the saved host
        // string.
        m_hostname_multiChooserPanel = new MyHostChooserPanel();
        m_hostname_multiChooserPanel.updateToDefaultHost();
        JPanel hostname_panel = new JPanel(new BorderLayout());
        hostname_panel.add("Center", m_hostname_multiChooserPanel);

        // This tab is added once here and is never touched by the visibility check that may remove
        // the MMGBSA tab.
        super.addTab("Job control", hostname_panel);
    } // constructor

    /**
     * The settings from the last load, kept so saveSettingsTo can carry over entries this dialog
     * does not write itself.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {

        _settings = settings;
        _specs = specs;
        // Fallback used when no saved column name can be read; the inner catch swallows a missing
        // key so the column box is still filled.
        String selColName_columnName = "** Unknown column **";
        try {
            try {
                selColName_columnName = settings
                        .getString(MMGBSANodeModel.CFG_COLUMN_NAME);
            } catch (final Exception e) {
            }

            // Load the structure column name combo box
            m_inputColumn_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName = null;
            // Without an input spec the loop below adds nothing, which leaves the column box
            // empty.
            final DataTableSpec spec_columnName = specs.length > 0 ? specs[0]
                    : null;
            // Filled by NodeUtils.convertStringToValueClassArray from the model's allowed input
            // type names; each class acts as a filter for the columns below.
            final Class<? extends DataValue>[] m_filterClasses_columnName = new Class[MMGBSANodeModel.m_allowedInputTypes.length];
            NodeUtils.convertStringToValueClassArray(MMGBSANodeModel.m_allowedInputTypes,
                    m_filterClasses_columnName);

            // Now load the combo box with structure columns
            for (int c = 0; spec_columnName != null
                    && c < spec_columnName.getNumColumns(); c++) {
                final DataColumnSpec current = spec_columnName.getColumnSpec(c);
                final DataType type = current.getType();
                boolean isCompatibleCol = false;
                for (final Class<? extends DataValue> cl : m_filterClasses_columnName) {
                    // For StringValue the column's preferred value class must be exactly
                    // StringValue, so a column whose type merely also supports StringValue is left
                    // out; other filter classes use plain type compatibility.
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } // if is a string column
                    else if (type.isCompatible(cl)) {
                        isCompatibleCol = true;
                    }

                    if (isCompatibleCol) {
                        m_inputColumn_ComboBox.addItem(current);
                        // Only a column that passed the type filter can be remembered, so a saved
                        // column whose type no longer fits is not selected.
                        if (current.getName().equals(selColName_columnName)) {
                            selectMe_columnName = current;
                        }
                        // Stops at the first matching filter class so each column is added at most
                        // once.
                        break;
                    } // column needs to be added
                } // for each acceptable column type
            } // for each actual DataTableSpec column

            // now populate the boxes
            if (selectMe_columnName != null) {
                m_inputColumn_ComboBox.setSelectedItem(selectMe_columnName);
            } // sure we got a column selected
            else {
                // No saved name matched, so the last compatible column is chosen: with compatible
                // columns A, B and C the box selects C.
                final int size = m_inputColumn_ComboBox.getItemCount();
                if (size > 0) {
                    m_inputColumn_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName = ((DataColumnSpec) (m_inputColumn_ComboBox
                            .getItemAt(size - 1))).getName();
                } // if menu is not empty
            } // if no column is selected

            // output column stuff
            m_outputColumnPanel.m_outputColStruct_ComboBox.setSelectedItem(settings
                    .getString("output_column_struct"));
            // output type
            final String output_type = settings.getString("output_type");
            // Read once and reused below to derive the default output column name.
            m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem(output_type);

            // Use output column name check box
            final boolean use_name = settings.getBoolean("use_output_column_name");
            m_outputColumnPanel.m_useOutput_ColumnName.setSelected(use_name);
            m_outputColumnPanel.m_output_ColumnName.setText(settings.getString("output_column_name"));
            // The name field is editable only while the use-name checkbox is ticked.
            m_outputColumnPanel.m_output_ColumnName.setEnabled(use_name);
            // With the checkbox off, the field shows the default column name that TypeObject gives
            // for the chosen output type instead of the saved text.
            if (!use_name) {
                m_outputColumnPanel.m_output_ColumnName.setText(TypeObject.get(output_type).getDefaultColumnName());
            }
            m_outputColumnPanel.m_extractPropsComboBox.setSelectedItem(settings
                    .getString("output_extract_properties"));

            m_usePartialCharges.setSelected(settings
                    .getBoolean(MMGBSANodeModel.CFG_USE_PARTIAL_CHARGES));
            m_calcStrainEnergies.setSelected(settings
                    .getBoolean(MMGBSANodeModel.CFG_CALC_STRAIN_ENERGIES));
            // Shown through Double.toString, so a saved 5 appears as "5.0", which saveSettingsTo
            // parses back to 5.
            m_flexDistance.setText(Double.toString(settings
                    .getDouble(MMGBSANodeModel.CFG_FLEXIBLE_DISTANCE)));
            m_aslExpression.setText(settings.getString(MMGBSANodeModel.CFG_ASL_EXPRESSION));
            m_samplingMethod_ComboBox.setSelectedItem(settings
                    .getString(MMGBSANodeModel.CFG_SAMPLING_METHOD));
            m_combination_ComboBox.setSelectedItem(settings
                    .getString(MMGBSANodeModel.CFG_COMBINATION));
            m_numJobs.setText(settings
                    .getString(MMGBSANodeModel.CFG_NUM_JOBS));
            // The host chooser is restored from the saved host string with the model's logger, and
            // its job-count listeners fire only after that restore.
            m_hostname_multiChooserPanel.setFromHostString(settings
                    .getString("hostname"), MMGBSANodeModel.logger);
            m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();

        } // try
        catch (final InvalidSettingsException ex) {
            // Every read after the column name has no default, so any missing key lands here and
            // the dialog refuses to open instead of showing partial values.
            throw new NotConfigurableException(ex.getMessage());
        } // catch InvalidSettingsException

        // handle the panel and tab
        final Component[] comp_panel = panel.getComponents();
        // The MMGBSA tab stays only while at least one child of panel is visible; if all are
        // hidden the tab is removed, and a later load can add it back.
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }

        if (shouldShowTab) {
            // Checked first so the tab is not added a second time.
            if (super.getTab("MMGBSA") == null) {
                super.addTab("MMGBSA", topPanel);
            }
        } else {
            super.removeTab("MMGBSA");
        }

    }

    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {

        // Copies the settings from the last load before adding the widget values; before any load
        // nothing is copied.
        if (_settings != null) {
            _settings.copyTo(settings);
        }

        // the selected item may be a DataColumnSpec or a plain String
        try {
            // The selected item is normally a DataColumnSpec, and any other object is saved
            // through toString; with an empty box the selection is null, toString throws, and the
            // catch leaves this key unwritten here.
            Object columnName_setObject = null;

            // Column name
            columnName_setObject = m_inputColumn_ComboBox
                    .getSelectedItem();
            // input Column Name
            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString(MMGBSANodeModel.CFG_COLUMN_NAME,
                        ((DataColumnSpec) columnName_setObject).getName());
            } else {
                settings.addString(MMGBSANodeModel.CFG_COLUMN_NAME,
                        columnName_setObject.toString());
            }
        } // try CFG_COLUMN_NAME
        catch (final Exception e) {
        }

        // Output column structure
        settings.addString("output_column_struct",
                m_outputColumnPanel.m_outputColStruct_ComboBox.getSelectedItem().toString());

        // Output type
        settings.addString("output_type",
                m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem().toString());

        // Use output column name check box
        settings.addBoolean("use_output_column_name",
                m_outputColumnPanel.m_useOutput_ColumnName.isSelected());

        // output filter column name
        settings.addString("output_column_name",
                m_outputColumnPanel.m_output_ColumnName.getText());

        // Output extract properties
        settings.addString("output_extract_properties",
                m_outputColumnPanel.m_extractPropsComboBox.getSelectedItem().toString());


        settings.addBoolean(MMGBSANodeModel.CFG_USE_PARTIAL_CHARGES, m_usePartialCharges
                .isSelected());
        settings.addBoolean(MMGBSANodeModel.CFG_CALC_STRAIN_ENERGIES, m_calcStrainEnergies
                .isSelected());
        // An empty or unparsable distance, such as "abc", is saved as 0 instead of failing the
        // save.
        try {
            settings.addDouble(MMGBSANodeModel.CFG_FLEXIBLE_DISTANCE, Double
                    .parseDouble(m_flexDistance.getText()));
        } catch (Exception ex) {
            settings.addDouble(MMGBSANodeModel.CFG_FLEXIBLE_DISTANCE, 0);
        }
        settings.addString(MMGBSANodeModel.CFG_ASL_EXPRESSION, m_aslExpression.getText());
        // The selected item's toString is the model constant itself, which is what the equality
        // lookup on load expects.
        settings.addString(MMGBSANodeModel.CFG_SAMPLING_METHOD, m_samplingMethod_ComboBox
                .getSelectedItem().toString());
        settings.addString(MMGBSANodeModel.CFG_COMBINATION, m_combination_ComboBox
                .getSelectedItem().toString());
        // The job count is stored as raw text; no number check happens here.
        settings.addString(MMGBSANodeModel.CFG_NUM_JOBS, m_numJobs.getText());
        // Stored as the chooser's single host string, the same form setFromHostString reads back
        // on load.
        settings.addString("hostname", m_hostname_multiChooserPanel
                .getHostString());
    }

} // class
