/*
 * Builds the settings dialog for the Bayes model prediction node. It has a model column selector
 * registered through the base pane, a title column chooser limited to string columns, an
 * include-input checkbox, a Y-variable chooser limited to integer or double columns, and a job
 * control tab. loadSettingsFrom keeps the incoming settings, fills both combo boxes from the
 * second input spec and reselects the saved column names. saveSettingsTo copies those kept
 * settings into the output, lets the base pane write its keys, then writes this dialog's keys on
 * top, so a load must come first for other keys to carry over.
 */
package com.draralin.knime.node.bayesmodelprediction;

import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

public class BayesModelPredictionNodeDialog extends SchrodNodeDialogPane {
    
    private JCheckBox m_includeInput;
    
    private JPanel m_columnTitleName_panel;
    
    private JLabel m_columnTitleName_label;
    
    private JComboBox m_columnTitleName_ComboBox;
    
    private JPanel m_yColumn_panel;
    
    private JComboBox m_yColumn_ComboBox;
    
    protected BayesModelPredictionNodeDialog(String title) {

        super("BayesModelPrediction");
        // Replaces the inherited logger so messages carry this dialog's class name.
        logger = NodeLogger.getLogger(BayesModelPredictionNodeDialog.class);

        // Add column selectors
        addInputColumn(BayesModelPredictionNodeModel.m_allowedInputTypes,
                "Column containing Bayes model:");

        /*
         * Set up the title column selector.
         */
        m_columnTitleName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnTitleName_label = new JLabel("Column containing "
                + "structure titles:");
        m_columnTitleName_ComboBox = new JComboBox();
        m_columnTitleName_ComboBox
                .setRenderer(new DataColumnSpecListCellRenderer());
        m_columnTitleName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnTitleName_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnTitleName_panel.add(m_columnTitleName_label);
        m_columnTitleName_panel.add(m_columnTitleName_ComboBox);
        // The inherited panel stacks each section in the order it is added, so the title chooser
        // appears above the checkbox and the Y variable box.
        panel.add(m_columnTitleName_panel);
        
        JPanel includeInput_panel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));
        m_includeInput = new JCheckBox();
        includeInput_panel.add(m_includeInput);
        includeInput_panel.add(new JLabel("Include input columns in output data"));
        panel.add(includeInput_panel);

        /*
         * Set up the selector of the Y value column
         */
        JPanel variable_panel = new JPanel();
        variable_panel.setLayout(new BoxLayout(variable_panel,
                BoxLayout.Y_AXIS));
        variable_panel.setBorder(BorderFactory.createEtchedBorder());
        JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        panel1.add(new JLabel("Y variable"));
        variable_panel.add(panel1);
        m_yColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_yColumn_ComboBox = new JComboBox();
        m_yColumn_ComboBox
                .setRenderer(new DataColumnSpecListCellRenderer());
        m_yColumn_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_yColumn_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_yColumn_panel.add(m_yColumn_ComboBox);
        variable_panel.add(m_yColumn_panel);
        
        panel.add(variable_panel);

        // The job control tab is added after the main panel is complete, using the combo box style
        // of host chooser.
        addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
    }
    
    /**
     * Settings from the last loadSettingsFrom call; saveSettingsTo copies them so keys this dialog
     * does not edit are kept. Null until the first load.
     */
    private NodeSettingsRO _settings = null;

    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings,
            DataTableSpec[] specs) throws NotConfigurableException {
        // Stored before anything can throw, so a later save still copies these settings even if
        // the rest of the load fails.
        _settings = settings;
        try {
            super.loadSettingsFrom(settings, specs);

            /*
             * Handle column selectors
             */
            String selColName_columnTitleName = "** Unknown column **";
            // A missing key leaves the placeholder name, which matches no real column, so the
            // fallback selection below applies.
            try {
                selColName_columnTitleName = settings
                        .getString(BayesModelPredictionNodeModel.CFG_TITLE_COLUMN_NAME);
            } catch (Exception e) {
            }
            m_columnTitleName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnTitleName = null;
            // Both selectors list the columns of the second input table spec.
            DataTableSpec spec_columnTitleName = (specs.length > 0) ? specs[1]
                    : null;
            // Only columns whose type is compatible with StringValue are offered as titles.
            Class<? extends DataValue>[] m_filterClasses_columnTitleName = new Class[] { StringValue.class };

            for (int c = 0; spec_columnTitleName != null
                    && c < spec_columnTitleName.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnTitleName.getColumnSpec(c);
                DataType type = current.getType();
                // The break after the first matching class adds a column at most once. For the Y
                // selector, a column compatible with both IntValue and DoubleValue is still listed
                // only once.
                for (Class<? extends DataValue> cl : m_filterClasses_columnTitleName) {
                    boolean isCompatibleCol = false;
                    if (type.isCompatible(cl)) {
                        isCompatibleCol = true;
                    }
                    if (!isCompatibleCol) {
                        continue;
                    }
                    m_columnTitleName_ComboBox.addItem(current);
                    if (current.getName().equals(selColName_columnTitleName)) {
                        selectMe_columnTitleName = current;
                    }
                    break;
                }
            }
            // A saved column that still exists is reselected; otherwise the last compatible column
            // is chosen. With string columns A, B and C and an unknown saved name, size is 3, so
            // index 2 (C) is selected.
            if (selectMe_columnTitleName != null) {
                m_columnTitleName_ComboBox.setSelectedItem(selectMe_columnTitleName);
            } else {
                int size = m_columnTitleName_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnTitleName_ComboBox
                            .setSelectedIndex(size - 1);
                    selColName_columnTitleName = ((DataColumnSpec) m_columnTitleName_ComboBox
                            .getItemAt(size - 1)).getName();
                }
            }
            
            // getBoolean has no default here, so a missing key throws InvalidSettingsException,
            // which is turned into NotConfigurableException below and keeps the dialog from
            // opening.
            m_includeInput.setSelected(settings
                    .getBoolean(BayesModelPredictionNodeModel.CFG_INCLUDE_INPUT));

            String selColName_yColumn = "** Unknown column **";
            try {
                selColName_yColumn = settings
                        .getString(BayesModelPredictionNodeModel.CFG_Y_COLUMN);
            } catch (Exception e) {
            }
            m_yColumn_ComboBox.removeAllItems();
            // The placeholder entry comes first so the Y variable can stay unset; unlike the title
            // chooser there is no fallback to a real column.
            m_yColumn_ComboBox.addItem("<none selected>");
            DataColumnSpec selectMe_yColumn = null;
            DataTableSpec spec_yColumn = (specs.length > 0) ? specs[1] : null;
            // Columns compatible with either IntValue or DoubleValue qualify as Y variables.
            Class<? extends DataValue>[] m_filterClasses_yColumn = new Class[] {
                    IntValue.class, DoubleValue.class };

            for (int c = 0; spec_yColumn != null
                    && c < spec_yColumn.getNumColumns(); c++) {
                DataColumnSpec current = spec_yColumn.getColumnSpec(c);
                DataType type = current.getType();
                for (Class<? extends DataValue> cl : m_filterClasses_yColumn) {
                    boolean isCompatibleCol = false;
                    if (type.isCompatible(cl)) {
                        isCompatibleCol = true;
                    }
                    if (!isCompatibleCol) {
                        continue;
                    }
                    m_yColumn_ComboBox.addItem(current);
                    if (current.getName().equals(selColName_yColumn)) {
                        selectMe_yColumn = current;
                    }
                    break;
                }
            }
            if (selectMe_yColumn != null) {
                m_yColumn_ComboBox.setSelectedItem(selectMe_yColumn);
            } else {
                m_yColumn_ComboBox.setSelectedItem("<none selected>");
            }
        } catch (InvalidSettingsException ex) {
            // Reports settings that cannot be read as a dialog that cannot be configured.
            throw new NotConfigurableException(ex.getMessage());
        }
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings)
            throws InvalidSettingsException {
        // Copying first lets the addString and addBoolean calls below overwrite the keys this
        // dialog owns while keeping all other loaded keys.
        if (_settings != null) {
            _settings.copyTo(settings);
        }
        
        // The base pane writes its own keys after the copy, so they replace the copied values.
        super.saveSettingsTo(settings);
        
        /*
         * Handle column selectors
         */
        try {
            // Any exception in this block is swallowed, and the key keeps whatever value the copy
            // step wrote.
            Object columnTitleName_setObject = null;
            if (m_columnTitleName_ComboBox.isEditable()) {
                columnTitleName_setObject = m_columnTitleName_ComboBox.getEditor()
                        .getItem();
            } else {
                columnTitleName_setObject = m_columnTitleName_ComboBox.getSelectedItem();
            }
            // A column spec is saved by its name; any other item is saved through toString.
            if (columnTitleName_setObject instanceof DataColumnSpec) {
                settings
                        .addString(BayesModelPredictionNodeModel.CFG_TITLE_COLUMN_NAME,
                                ((DataColumnSpec) columnTitleName_setObject)
                                        .getName());
            } else {
                settings
                        .addString(BayesModelPredictionNodeModel.CFG_TITLE_COLUMN_NAME,
                                columnTitleName_setObject.toString());
            }
        } catch (Exception e) {
        }
        // Always written, even when a column selector fails to save.
        settings.addBoolean(
                BayesModelPredictionNodeModel.CFG_INCLUDE_INPUT,
                m_includeInput.isSelected());

        try {
            Object yColumn_setObject = null;
            if (m_yColumn_ComboBox.isEditable()) {
                yColumn_setObject = m_yColumn_ComboBox.getEditor()
                        .getItem();
            } else {
                yColumn_setObject = m_yColumn_ComboBox
                        .getSelectedItem();
            }
            if (yColumn_setObject instanceof DataColumnSpec) {
                settings.addString(
                        BayesModelPredictionNodeModel.CFG_Y_COLUMN,
                        ((DataColumnSpec) yColumn_setObject).getName());
            } else {
                settings.addString(
                        BayesModelPredictionNodeModel.CFG_Y_COLUMN,
                        yColumn_setObject.toString());
            }
        } catch (Exception e) {
        }
    }
}
