/*
 * Configures the SD-to-SMILES node: the input column holding SD data, whether input is included,
 * whether unique canonical SMILES are produced, and which SD field overwrites molecule names. The
 * constructor stacks one row per setting in a single tab. loadSettingsFrom fills the column list
 * from the first input table's SDF-compatible columns, sets each control from the stored settings
 * and keeps that settings object. saveSettingsTo starts from a copy of the kept settings and then
 * writes the four control values under the model's keys, so keys it does not write carry over only
 * if loadSettingsFrom ran first.
 */
package com.draralin.knime.node.canvassdtosmiles;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.knime.chem.types.SdfValue;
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

public class CanvasSDtoSmilesNodeDialog extends NodeDialogPane
{
    private static final int HORIZ_SPACE = 10;
    private static final int PANEL_WIDTH = 500;
    private NodeDialogPane thisObj = this;

    /* Create a button to reset all values back to the defaults */
    public JButton m_resetButton = new JButton("Reset to defaults");

    // columnName components
    private JPanel m_columnName_panel;
    private JLabel m_columnName_label;
    private JComboBox m_columnName_ComboBox;

    // include input components
    private JCheckBox m_includeInput;
    private JLabel includeInput_label;
    JPanel includeInput_panel;

    // produce unique components
    private JCheckBox m_produceUnique;

    // field as name components
    private JTextField m_fieldAsName;

    /* The top level panel in this dialog */
    JPanel topPanel = null;

    /* Some panels to define specializations */
    JPanel panel = null;

    // Look and feel

    /* Should the panels have a line border at the bottom? */
    boolean hasBorderOnBottom = true;

    /* Should the panels have no border on the left and right panels? */
    boolean hasNoXBorder = false;

    /* Should the panels have no border on the top and bottom panels? */
    boolean hasNoTopBorder = false;

    String newline = System.getProperty("line.separator");

    protected CanvasSDtoSmilesNodeDialog(String title)
    {
        topPanel = new JPanel();
        panel = new JPanel();

        topPanel.setBorder(new EmptyBorder(0,0,0,0));
        topPanel.setLayout(new BorderLayout());
        // A Y-axis BoxLayout stacks the row panels added below from top to bottom in the order
        // they are added.
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        topPanel.add("Center",panel);

        this.addTab("CanvasSDtoSmiles",topPanel);

        // set up the column dialog components
        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName_label =
            new JLabel("Column containing input :");
        m_columnName_ComboBox = new JComboBox();
        // add an element renderer for DataColumnSpecs
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);

        // set up the includeInput dialog components
        includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeInput_label =
            new JLabel("Include Input");
        includeInput_panel.add(includeInput_label);
        m_includeInput = new JCheckBox();
        includeInput_panel.add(m_includeInput);
        panel.add(includeInput_panel);

        // set up the produce unique dialog components
        JPanel produceUniquePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_produceUnique = new JCheckBox("Produce unique, canonical SMILES strings");
        produceUniquePanel.add(m_produceUnique);
        panel.add(produceUniquePanel);

        // set up the fieldAsName dialog components
        JPanel fieldAsNamePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel fieldAsNameLabel =
            new JLabel("SD field used to overwrite the name of a molecule");
        m_fieldAsName = new JTextField(15);
        fieldAsNamePanel.add(fieldAsNameLabel);
        fieldAsNamePanel.add(m_fieldAsName);
        panel.add(fieldAsNamePanel);
    } // constructor

    /**
     * Kept by loadSettingsFrom so saveSettingsTo can copy it; null until the dialog has been
     * loaded once.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    protected void loadSettingsFrom(NodeSettingsRO settings,
                                    final DataTableSpec[] specs)
    throws NotConfigurableException
    {
        _settings = settings;
        _specs = specs;

        // Used when the settings hold no column name; it matches no column unless one has exactly
        // this name, so the fallback below then picks a column.
        String selColName_columnName = "** Unknown column **";

        try
        {
            // Any failure reading the column name is swallowed, unlike the later keys, whose
            // absence raises InvalidSettingsException.
            try
            {
                selColName_columnName =
                    settings.getString(
                        CanvasSDtoSmilesNodeModel.CFG_COLUMN_NAME);
            }
            catch (Exception nse)
            {
                // use defaults
            }
            // add the column names to the combobox
            m_columnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName = null;

            // Only the first input port's spec is searched; with an empty specs array or a null
            // first spec the combo box stays empty.
            DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
            // SdfValue is the only filter class, so every column goes through the isCompatible
            // branch; the StringValue branch, which demands an exact preferred value class,
            // applies only to a StringValue entry in this list.
            Class[] m_filterClasses_columnName =
                new Class[]{SdfValue.class};
            for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++)
            {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType();
                boolean isCompatibleCol = false;

                for (Class<? extends DataValue> cl : m_filterClasses_columnName)
                {
                    if (cl.equals(StringValue.class))
                    {
                        if (type.getPreferredValueClass().equals(cl))
                        {
                            isCompatibleCol = true;
                            break;
                        }
                    }
                    else
                    {
                        if (type.isCompatible(cl))
                        {
                            isCompatibleCol = true;
                            break;
                        }
                    }
                }

                if (!isCompatibleCol)
                    continue;

            	m_columnName_ComboBox.addItem(current);
        	if (current.getName().equals(selColName_columnName))
            	    selectMe_columnName = current;
            }
            // With input columns A (string), B (SDF) and C (SDF), a saved name "B" lists B and C
            // and selects B. A saved name "X" matches nothing, so C, the last compatible column,
            // is selected. With no SDF columns nothing is selected.
            if (selectMe_columnName != null)
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            else
            {
                int size = m_columnName_ComboBox.getItemCount();
                if (size > 0)
            	{
            	    m_columnName_ComboBox.setSelectedIndex(size - 1);
            	    selColName_columnName =
                        ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size-1)).
                        getName();
            	} // if there are items in the combo box
            }

            // Include input
            m_includeInput.setSelected(
                settings.getBoolean(
                    CanvasSDtoSmilesNodeModel.CFG_INCLUDE_INPUT));

            // Produce unique, canonical SMILES
            m_produceUnique.setSelected(
                settings.getBoolean(
                    CanvasSDtoSmilesNodeModel.CFG_PRODUCE_UNIQUE));

            // SD field to replace the molecule name
            m_fieldAsName.setText(
                settings.getString(
                    CanvasSDtoSmilesNodeModel.CFG_FIELD_AS_NAME));
        }
        catch (InvalidSettingsException ex)
        {
            // A missing boolean or string key raises InvalidSettingsException from the settings
            // object, and it is rethrown as NotConfigurableException with the same message.
            throw new NotConfigurableException(ex.getMessage());
        }
    } // loadSettingsFrom

    protected void saveSettingsTo(NodeSettingsWO settings)
    throws InvalidSettingsException
    {
        // Copying the loaded settings first carries over any keys this dialog does not write; the
        // add calls below then overwrite the four keys it manages.
        if (_settings != null)
            _settings.copyTo(settings);

        // Get values from components and set them into settings
        try
        {
            Object columnName_setObject = null;
            // JComboBox starts non-editable and this class never changes that, so the
            // selected-item branch is the one taken.
            if (m_columnName_ComboBox.isEditable())
            {
                columnName_setObject =
                    m_columnName_ComboBox.getEditor().getItem();
            }
            else
            {
                columnName_setObject =
                    m_columnName_ComboBox.getSelectedItem();
            } // if the dropdown is editable or not
            // A selected DataColumnSpec is stored by name. With nothing selected the item is null,
            // toString throws NullPointerException and the catch drops it, so the column key keeps
            // the copied value or stays absent.
            if (columnName_setObject instanceof DataColumnSpec)
                settings.addString(
                    CanvasSDtoSmilesNodeModel.CFG_COLUMN_NAME,
                        ((DataColumnSpec)columnName_setObject).getName());
            else
                settings.addString(
                    CanvasSDtoSmilesNodeModel.CFG_COLUMN_NAME,
                    columnName_setObject.toString());
        } // try to get the column dialog component
        catch (Exception ooe)
        {
            // ignore
        } // get the column dialog component

        // These keys are written even when the column name could not be written above.
        settings.addBoolean(CanvasSDtoSmilesNodeModel.CFG_INCLUDE_INPUT,
                            m_includeInput.isSelected());
        settings.addBoolean(CanvasSDtoSmilesNodeModel.CFG_PRODUCE_UNIQUE,
                            m_produceUnique.isSelected());
        settings.addString(CanvasSDtoSmilesNodeModel.CFG_FIELD_AS_NAME,
                            m_fieldAsName.getText());
    } // saveSettingsTo

} // CanvasSDtoSmilesNodeDialog
