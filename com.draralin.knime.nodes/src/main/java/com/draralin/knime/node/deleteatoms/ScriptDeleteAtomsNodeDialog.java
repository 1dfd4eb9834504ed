package com.draralin.knime.node.deleteatoms;

import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.OutputColumnStructPanel;
import com.draralin.knime.util.TypeObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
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

/**
 * This is the Node Dialog for ScriptDeleteAtoms plugin. In this dialog box you
 * can specify the input column, the output column structure and the ASL
 * expression.
 */
public class ScriptDeleteAtomsNodeDialog extends NodeDialogPane {

    private JComboBox m_inputColumn_ComboBox;

    private OutputColumnStructPanel m_outputColumnPanel;

    private JTextField m_aslExpression;

    JPanel topPanel = null;
    JPanel panel = null;


    /**
     * Creates a new <code>NodeDialog</code> object, and sets up the structure
     * of the GUI dialog box for the deletion of atoms...
     */
    protected ScriptDeleteAtomsNodeDialog(String title) {
        // create and name the top level panel
        topPanel = new JPanel();
        panel = new JPanel();
        // The top panel only frames the content panel in its centre. It carries no border of its
        // own.
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0)); // no border

        topPanel.setLayout(new BorderLayout());

        // Set the layout of panel
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add(BorderLayout.CENTER, panel);

        // This tab title must match the string that loadSettingsFrom passes to getTab, addTab and
        // removeTab.
        this.addTab("ScriptDeleteAtoms", topPanel);

        JLabel inputColumn_label = new JLabel("Column containing input :");
        m_inputColumn_ComboBox = new JComboBox<>();
        m_inputColumn_ComboBox
                .setRenderer(new DataColumnSpecListCellRenderer());

        JPanel input_Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        input_Panel.add(inputColumn_label);
        input_Panel.add(m_inputColumn_ComboBox);
        panel.add(input_Panel);

        // Creating a panel for the output data structure in the dialog box
        m_outputColumnPanel = new OutputColumnStructPanel(
                ScriptDeleteAtomsNodeModel.m_allowedOutputTypes);
        panel.add(m_outputColumnPanel);

        // ASL Picker
        // Label and Text field
        JLabel asl_label = new JLabel("ASL Expression");
        m_aslExpression = new JTextField();
        // The height is capped at 20 so the BoxLayout row cannot stretch the field vertically. The
        // width stays unbounded so the field fills the row.
        m_aslExpression.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));

        JPanel aslPanel = new JPanel();
        aslPanel.setLayout(new BoxLayout(aslPanel, BoxLayout.X_AXIS));
        aslPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        aslPanel.add(asl_label);
        aslPanel.add(m_aslExpression);
        panel.add(aslPanel);
        
        // The glue takes up any spare height, which keeps the rows above packed at the top of the
        // tab.
        panel.add(Box.createVerticalGlue());
    }


    /**
     * These hold the settings from the last load. saveSettingsTo copies them first, so keys this
     * dialog never writes survive a save.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    /**
     * Parsing the input and displaying the settings (when opening the dialog
     * box)
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
                                    final DataTableSpec[] specs)
            throws NotConfigurableException {

        _settings = settings;
        _specs = specs;

        // This placeholder is kept when "column_name" is missing. Unless a column has exactly this
        // name, the last compatible column ends up selected.
        String selectedColumnName = "** Unknown column **";

        try {
            // getting the values with the default values in case of failure
            try {
                selectedColumnName = settings.getString("column_name");
            } catch (Exception e) {
                ; // the default value is already set
            }

            m_inputColumn_ComboBox.removeAllItems();
            DataColumnSpec selectMeColumn = null;
            // When there is no input spec, the loop below adds nothing and the combo box stays
            // empty.
            DataTableSpec spec = specs.length > 0 ? specs[0] : null;

            // add all compatible columns
            Class<? extends DataValue>[] filterClasses =
                    new Class[ScriptDeleteAtomsNodeModel.m_allowedInputTypes.length];

            NodeUtils.convertStringToValueClassArray(ScriptDeleteAtomsNodeModel.m_allowedInputTypes,
                                                     filterClasses);

            for (int c = 0; spec != null && c < spec.getNumColumns(); c++) {
                DataColumnSpec current = spec.getColumnSpec(c);
                DataType type = current.getType();
                // The break after the first matching class makes sure each column is added at most
                // once.
                for (Class<? extends DataValue> cl : filterClasses) {
                    boolean isCompatibleCol = false;

                    // Strings: we have to be a bit more restrictive as
                    // compatibleTypes will be true for Strings even if
                    // their type says it IS compatible with a type such as Mol
                    // or CDX which are NOT displayed as Strings....
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } else if (type.isCompatible(cl)) {
                        isCompatibleCol = true;
                    }

                    if (!isCompatibleCol) {
                        continue;
                    }
                    // add column and break
                    m_inputColumn_ComboBox.addItem(current);
                    if (current.getName().equals(selectedColumnName)) {
                        selectMeColumn = current;
                    }
                    break;
                }

            }
            // if found a selected column from settings, select it
            if (selectMeColumn != null) {
                m_inputColumn_ComboBox.setSelectedItem(selectMeColumn);
            }
            // otherwise select the last item in the combo box if it isn't empty
            else {
                // The fallback picks the last compatible column in table order.
                int size = m_inputColumn_ComboBox.getItemCount();
                if (size > 0) {
                    m_inputColumn_ComboBox.setSelectedIndex((size - 1));
                    selectedColumnName =
                            ((DataColumnSpec) m_inputColumn_ComboBox.getItemAt(size - 1))
                                    .getName();
                }
            }

            // Unlike "column_name", these keys have no default. A missing key raises
            // InvalidSettingsException, and that is turned into NotConfigurableException, so the
            // dialog does not open.
            m_outputColumnPanel.m_outputColStruct_ComboBox.setSelectedItem(settings
                    .getString("output_column_struct"));

            String output_type = settings.getString("output_type");
            m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem(output_type); 

            boolean use_name = settings.getBoolean("use_output_column_name");
            m_outputColumnPanel.m_useOutput_ColumnName.setSelected(use_name);
            m_outputColumnPanel.m_output_ColumnName.setText(settings.getString("output_column_name"));
            m_outputColumnPanel.m_output_ColumnName.setEnabled(use_name);
                
            // Without a custom name, the stored name is replaced by the output type's default.
            // That default is what saveSettingsTo will then write back.
            if (!use_name) {
                TypeObject type = TypeObject.get(output_type);
                m_outputColumnPanel.m_output_ColumnName.setText(type.getDefaultColumnName());
            }
            
            m_aslExpression.setText(settings.getString(ScriptDeleteAtomsNodeModel.CFG_ASL_EXPRESSION));

        }
        // Throwing an exception incase there has been an error reading the
        // settings
        catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }

        // The tab is shown only while at least one row of the panel is visible. The getTab check
        // keeps the tab from being added twice.
        Component[] components = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < components.length; i++) {
            if (components[i].isVisible() == true) {
                shouldShowTab = true;
                break;
            }
        }
        if (shouldShowTab == true) {
            if (getTab("ScriptDeleteAtoms") == null) {
                this.addTab("ScriptDeleteAtoms", topPanel);
            }
        } else {
            this.removeTab("ScriptDeleteAtoms");
        }
    }

    /**
     * For each component in the dialog box takes the value into the model of
     * the node for saving the values
     * 
     * @param settings
     *            The node settings object that will contain the save settings
     * @throws InvalidSettingsException
     *             Throws an exception if there are null or wrong values in the
     *             settings
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
        // The old settings are copied first, so the add calls below overwrite only the keys this
        // dialog owns.
        if (_settings != null) {
            _settings.copyTo(settings);
        }
        try {
            Object selectedItem = null;
            // With an empty combo box the selection is null. The toString call then throws, the
            // exception is swallowed, and "column_name" keeps its copied value, or stays absent.
            selectedItem = m_inputColumn_ComboBox.getSelectedItem();
            if (selectedItem instanceof DataColumnSpec) {
                settings.addString("column_name",
                                   ((DataColumnSpec) selectedItem).getName());
            } else {
                settings.addString("column_name", selectedItem.toString());
            }
        } catch (Exception e) {
            ;
        }

        // This requires both output combo boxes to have a selection. A null item throws here, and
        // the exception is not caught.
        settings.addString("output_column_struct",
                           m_outputColumnPanel.m_outputColStruct_ComboBox.getSelectedItem()
                                   .toString());

        settings.addString("output_type",
                           m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem()
                                   .toString());

        settings.addBoolean("use_output_column_name",
                            m_outputColumnPanel.m_useOutput_ColumnName.isSelected());
        settings.addString("output_column_name",
                           m_outputColumnPanel.m_output_ColumnName.getText());
        
        settings.addString(ScriptDeleteAtomsNodeModel.CFG_ASL_EXPRESSION, m_aslExpression.getText());

    }

}
