/*
 * Builds the settings tab for the split-structure node and moves values between the node settings
 * and the controls. The constructor stacks the rows vertically in panel, places panel in topPanel,
 * and adds listeners that enable or disable dependent controls. loadSettingsFrom keeps the
 * incoming settings object, fills the input-column combo from the compatible columns of the first
 * input table, and restores every control. saveSettingsTo first copies the kept settings and then
 * writes the dialog's own keys over them. Keys the dialog does not write survive a save only after
 * loadSettingsFrom has run.
 */
package com.draralin.knime.node.splitstruct;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.OutputColumnStructPanel;
import com.draralin.knime.util.TypeObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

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

public class SplitStructureNodeDialog extends NodeDialogPane {

    private static final int HORIZ_SPACE = 10;
    private static final int PANEL_WIDTH = 500;

    private JComboBox m_inputColumn_ComboBox;
    private OutputColumnStructPanel m_outputColumnPanel;
    private JCheckBox m_groupOutput;
    private JComboBox m_splitBy_ComboBox;
    private JCheckBox m_keepProperties;
    private JCheckBox m_groupWaters;
    private JCheckBox m_splitAll;
    private JTextField m_ligandASL;
    private JTextField m_cofactorASL;
    private JTextField m_positiveIonASL;
    private JTextField m_negativeIonASL;

    /**
     * topPanel is the component registered as the tab, and panel is the vertical box of rows
     * inside it. The resize listener recomputes topPanel's empty border from panel's preferred
     * size so that spare space surrounds the rows.
     */
    JPanel topPanel = null;
    JPanel panel = null;

    /**
     * These flags are read only by the resize listener. hasBorderOnBottom adds a bottom inset
     * taken from spare height, hasNoXBorder drops the left and right insets, and hasNoTopBorder
     * drops the top inset.
     */
    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;
    String newline = System.getProperty("line.separator");


    protected SplitStructureNodeDialog(String title) {
        topPanel = new JPanel();
        panel = new JPanel();

        // The listener compares panel's preferred size with topPanel's current size and turns the
        // difference into border insets. For example, with topPanel at 600x400, a preferred size
        // of 500x300 and a non-Windows host, xdiff and ydiff are both 100 and div is 2, so all
        // four insets are 50; on Windows they are 25.
        panel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                // Only a quarter of the spare space goes to each side on Windows, against half
                // elsewhere.
                int div = MAEFileUtils.isWindows ? 4 : 2;
                int botBorder = 0;
                if (hasBorderOnBottom) {
                    // Clamping to zero before dividing means a panel taller than topPanel gets no
                    // bottom inset rather than a negative one.
                    botBorder = Math.max(ydiff, 0) / div;
                }
                // Only the top inset is zeroed here. The bottom inset was already taken from
                // ydiff above, so hasNoTopBorder does not change it.
                if ((hasNoTopBorder) || (ydiff < 0)) {
                    ydiff = 0;
                }
                // Width is clamped the same way, so a panel wider than the tab gets zero side
                // insets.
                if (xdiff < 0) {
                    xdiff = 0;
                }

                if (hasNoXBorder) {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
                } else {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
                }
            }
        });

        // The border starts at zero and is only recomputed once panel is first resized.
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add(BorderLayout.CENTER, panel);
        // The tab title "SplitStructure" is the key that loadSettingsFrom uses to find, remove and
        // re-add this tab.
        super.addTab("SplitStructure", topPanel);

        JLabel inputColumn_label = new JLabel("Column containing input :");
        m_inputColumn_ComboBox = new JComboBox();

        // The combo holds DataColumnSpec objects rather than strings, so this renderer draws them
        // and saveSettingsTo reads getName() from the selected spec.
        m_inputColumn_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        JPanel input_Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        input_Panel.add(inputColumn_label);
        input_Panel.add(m_inputColumn_ComboBox);
        panel.add(input_Panel);

        // The panel's combos and name field are read and written directly by loadSettingsFrom and
        // saveSettingsTo.
        m_outputColumnPanel = new OutputColumnStructPanel(SplitStructureNodeModel.m_allowedOutputTypes);
        panel.add(m_outputColumnPanel);

        JPanel groupOutput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_groupOutput = new JCheckBox("Group output");
        groupOutput_panel.add(m_groupOutput);
        panel.add(groupOutput_panel);

        // Group output stays enabled only for the "Maestro" output type; any other type clears and
        // disables it. The listener also fires when loadSettingsFrom selects the output type, and
        // the group-output value is restored only after that.
        m_outputColumnPanel.m_outputType_ComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem().toString().equals("Maestro")) {
                    m_groupOutput.setEnabled(true);
                } else {
                    m_groupOutput.setSelected(false);
                    m_groupOutput.setEnabled(false);
                }
            }
        });

        // Split by panel.
        JPanel m_splitBy_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_splitBy_ComboBox = new JComboBox();
        JLabel splitBy_lab = new JLabel("Split by:");
        m_splitBy_panel.add(splitBy_lab);
        m_splitBy_panel.add(m_splitBy_ComboBox);
        panel.add(m_splitBy_panel);

        m_splitBy_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }
        });

        // Editable values.
        Component editor_splitBy = m_splitBy_ComboBox.getEditor().getEditorComponent();
        if (editor_splitBy instanceof JTextComponent) {
            Document d = ((JTextComponent) editor_splitBy).getDocument();
            d.addDocumentListener(new DocumentListener() {

                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }

        JPanel keepProperties_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_keepProperties = new JCheckBox("Keep Properties");
        keepProperties_panel.add(m_keepProperties);
        panel.add(keepProperties_panel);

        JPanel groupWaters_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_groupWaters = new JCheckBox("Group Waters");
        groupWaters_panel.add(m_groupWaters);
        panel.add(groupWaters_panel);

        JPanel splitAll_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_splitAll = new JCheckBox("Split All");
        splitAll_panel.add(m_splitAll);
        panel.add(splitAll_panel);

        JPanel ligandASL_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel ligandASL_label = new JLabel("Ligand ASL");
        m_ligandASL = new JTextField(15);
        ligandASL_panel.add(ligandASL_label);
        ligandASL_panel.add(m_ligandASL);
        panel.add(ligandASL_panel);

        JPanel cofactorASL_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel cofactorASL_label = new JLabel("Cofactor ASL");
        m_cofactorASL = new JTextField(15);
        cofactorASL_panel.add(cofactorASL_label);
        cofactorASL_panel.add(m_cofactorASL);
        panel.add(cofactorASL_panel);

        JPanel positiveIonASL_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel positiveIonASL_label = new JLabel("Positive Ion ASL");
        m_positiveIonASL = new JTextField(15);
        positiveIonASL_panel.add(positiveIonASL_label);
        positiveIonASL_panel.add(m_positiveIonASL);
        panel.add(positiveIonASL_panel);

        JPanel negativeIonASL_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel negativeIonASL_label = new JLabel("Negative Ion ASL");
        m_negativeIonASL = new JTextField(15);
        negativeIonASL_panel.add(negativeIonASL_label);
        negativeIonASL_panel.add(m_negativeIonASL);
        panel.add(negativeIonASL_panel);

        // Both ion ASL rows start disabled, and only the "pdb" split mode enables them, through
        // the listener below. Their text is still restored and saved while they are disabled.
        negativeIonASL_label.setEnabled(false);
        m_negativeIonASL.setEnabled(false);
        positiveIonASL_label.setEnabled(false);
        m_positiveIonASL.setEnabled(false);

        // Because the combo is not editable, saveSettingsTo takes the getSelectedItem branch.
        // Also, setSelectedItem with a stored value that is not in the list leaves the current
        // selection unchanged.
        m_splitBy_ComboBox.setEditable(false);
        // The first item added becomes the selection, so "chain" is shown until settings select
        // another mode.
        m_splitBy_ComboBox.addItem("chain");
        m_splitBy_ComboBox.addItem("molecule");
        m_splitBy_ComboBox.addItem("residue");
        m_splitBy_ComboBox.addItem("pdb");
        m_splitBy_ComboBox.addItem("ligand");

        // The listener also runs when loadSettingsFrom restores the split mode, so a saved "pdb"
        // re-enables the ion fields when the dialog opens.
        m_splitBy_ComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String sText = m_splitBy_ComboBox.getSelectedItem().toString();
                if (sText.equals("pdb")) {
                    negativeIonASL_label.setEnabled(true);
                    m_negativeIonASL.setEnabled(true);
                    positiveIonASL_label.setEnabled(true);
                    m_positiveIonASL.setEnabled(true);
                } else {
                    negativeIonASL_label.setEnabled(false);
                    m_negativeIonASL.setEnabled(false);
                    positiveIonASL_label.setEnabled(false);
                    m_positiveIonASL.setEnabled(false);
                }
            }
        });
    }

    // save the settings object for restore values
    private NodeSettingsRO _settings = null;

    /*
     * (non-Javadoc)
     * 
     * @see org.knime.core.node.NodeDialogPane
     * #loadSettingsFrom(org.knime.core.node.NodeSettingsRO,
     * org.knime.core.data.DataTableSpec[])
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {
        _settings = settings;
        // If column_name is missing, the inner catch keeps this placeholder, which normally
        // matches no column, so the fallback below selects the last compatible column.
        String selColName_columnName = "** Unknown column **";
        try {
            try {
                selColName_columnName = settings.getString("column_name");
            } catch (Exception ex) {
            }
            // The combo is cleared on every load so columns from an earlier input spec do not
            // linger.
            m_inputColumn_ComboBox.removeAllItems();

            DataColumnSpec selectMe_columnName = null;
            // Only the first input port is used. With no specs, or a null first spec, the loop is
            // skipped and the combo stays empty.
            DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;

            // The model's allowed input type names are turned into DataValue classes that act as
            // the column filter.
            Class[] m_filterClasses_columnName = new Class[SplitStructureNodeModel.m_allowedInputTypes.length];
            NodeUtils.convertStringToValueClassArray(SplitStructureNodeModel.m_allowedInputTypes,
                    m_filterClasses_columnName);

            for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {

                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType();
                boolean isCompatibleCol = false;

                for (Class<? extends DataValue> cl : m_filterClasses_columnName) {

                    // StringValue is matched strictly: a column passes only if its preferred value
                    // class is exactly StringValue. Every other filter class uses isCompatible.
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } else if (type.isCompatible(cl)) {
                        isCompatibleCol = true;
                    }

                    // The continue moves on to the next filter class. The break after a match adds
                    // each column once, even if it matches several filters.
                    if (!isCompatibleCol)
                        continue;

                    m_inputColumn_ComboBox.addItem(current);
                    if (current.getName().equals(selColName_columnName)) {
                        selectMe_columnName = current;
                    }

                    break;
                }
            }

            // When the stored name is not found, the last compatible column is selected and its
            // name recorded. When there are no compatible columns, nothing is selected.
            if (selectMe_columnName != null) {
                m_inputColumn_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
                int size = m_inputColumn_ComboBox.getItemCount();
                if (size > 0) {
                    m_inputColumn_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName = ((DataColumnSpec) m_inputColumn_ComboBox.getItemAt(size - 1)).getName();
                }
            }
            // end of data restoring

            // output column structure, then output type and column name
            m_outputColumnPanel.m_outputColStruct_ComboBox.setSelectedItem(settings.getString("output_column_struct"));

            // Selecting the output type fires the Maestro listener before the group-output
            // checkbox is set at the group-output restore step.
            String output_type = settings.getString("output_type");
            m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem(output_type);

            // When use_output_column_name is false, the name field is disabled and overwritten
            // with the output type's default name from TypeObject. The next save then stores that
            // default instead of the loaded name.
            boolean use_name = settings.getBoolean("use_output_column_name");
            m_outputColumnPanel.m_useOutput_ColumnName.setSelected(use_name);
            m_outputColumnPanel.m_output_ColumnName.setText(settings.getString("output_column_name"));
            m_outputColumnPanel.m_output_ColumnName.setEnabled(use_name);
            if (!use_name) {
                m_outputColumnPanel.m_output_ColumnName.setText(TypeObject.get(output_type).getDefaultColumnName());
            }

            m_groupOutput.setSelected(settings.getBoolean(SplitStructureNodeModel.CFG_GROUP_OUTPUT));
            // Selecting the split mode fires the pdb listener. The editor is given the same
            // string, but for this non-editable combo only the selected item is saved.
            m_splitBy_ComboBox.setSelectedItem(settings.getString(SplitStructureNodeModel.CFG_SPLIT_BY));
            if (m_splitBy_ComboBox.getEditor() != null) {
                m_splitBy_ComboBox.getEditor().setItem(settings.getString(SplitStructureNodeModel.CFG_SPLIT_BY));
            }
            m_keepProperties.setSelected(settings.getBoolean(SplitStructureNodeModel.CFG_KEEP_PROPERTIES));
            m_groupWaters.setSelected(settings.getBoolean(SplitStructureNodeModel.CFG_GROUP_WATERS));
            m_splitAll.setSelected(settings.getBoolean(SplitStructureNodeModel.CFG_SPLIT_ALL));
            m_ligandASL.setText(settings.getString(SplitStructureNodeModel.CFG_LIGAND_ASL));
            m_cofactorASL.setText(settings.getString(SplitStructureNodeModel.CFG_COFACTOR_ASL));
            m_positiveIonASL.setText(settings.getString(SplitStructureNodeModel.CFG_POSITIVE_ION_ASL));
            m_negativeIonASL.setText(settings.getString(SplitStructureNodeModel.CFG_NEGATIVE_ION_ASL));
        } catch (InvalidSettingsException ex) {
            // The settings getters without defaults throw InvalidSettingsException when a key is
            // absent or of the wrong type. That exception becomes NotConfigurableException, which
            // also skips the tab-visibility check below.
            throw new NotConfigurableException(ex.getMessage());
        }

        // determines whether tab should be displayed or not.
        Component[] comp_panel = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }

        if (shouldShowTab) {
            if (getTab("SplitStructure") == null) {
                super.addTab("SplitStructure", topPanel);
            }
        } else {
            super.removeTab("SplitStructure");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.knime.core.node.NodeDialogPane#saveSettingsTo(org.knime.core.node
     * .NodeSettingsWO)
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {

        // keep any setting that is not added below in the dialog
        if (_settings != null) {
            // Copying first lets every key written below overwrite its old value, while keys this
            // dialog does not manage keep the values last loaded.
            _settings.copyTo(settings);
        }

        // With no selection, getSelectedItem returns null and toString throws. The empty catch
        // then leaves column_name as copied from the loaded settings, or absent if nothing was
        // loaded.
        try {
            Object columnName_setObject = null;

            columnName_setObject = m_inputColumn_ComboBox.getSelectedItem();
            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString("column_name", ((DataColumnSpec) columnName_setObject).getName());
            } else {
                settings.addString("column_name", columnName_setObject.toString());
            }
        } catch (Exception ex) {
        }

        settings.addString("output_column_struct",
                m_outputColumnPanel.m_outputColStruct_ComboBox.getSelectedItem().toString());
        settings.addString("output_type", m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem().toString());
        settings.addBoolean("use_output_column_name", m_outputColumnPanel.m_useOutput_ColumnName.isSelected());
        // The field text is saved even when the custom name is off, and after a load that text is
        // the type's default name.
        settings.addString("output_column_name", m_outputColumnPanel.m_output_ColumnName.getText());

        settings.addBoolean(SplitStructureNodeModel.CFG_GROUP_OUTPUT, m_groupOutput.isSelected());

        try {
            // Any failure while reading the selection stores an empty string under the split-by
            // key instead of aborting the save.
            if (m_splitBy_ComboBox.isEditable()) {
                settings.addString(SplitStructureNodeModel.CFG_SPLIT_BY, m_splitBy_ComboBox.getEditor().getItem()
                        .toString());
            } else {
                settings.addString(SplitStructureNodeModel.CFG_SPLIT_BY, m_splitBy_ComboBox.getSelectedItem()
                        .toString());
            }
        } catch (Exception ex) {
            settings.addString(SplitStructureNodeModel.CFG_SPLIT_BY, "");
        }

        settings.addBoolean(SplitStructureNodeModel.CFG_KEEP_PROPERTIES, m_keepProperties.isSelected());
        settings.addBoolean(SplitStructureNodeModel.CFG_GROUP_WATERS, m_groupWaters.isSelected());
        settings.addBoolean(SplitStructureNodeModel.CFG_SPLIT_ALL, m_splitAll.isSelected());
        // The ASL strings are stored as typed, with no checks, including the disabled ion fields.
        settings.addString(SplitStructureNodeModel.CFG_LIGAND_ASL, m_ligandASL.getText());
        settings.addString(SplitStructureNodeModel.CFG_COFACTOR_ASL, m_cofactorASL.getText());
        settings.addString(SplitStructureNodeModel.CFG_POSITIVE_ION_ASL, m_positiveIonASL.getText());
        settings.addString(SplitStructureNodeModel.CFG_NEGATIVE_ION_ASL, m_negativeIonASL.getText());

    }
}
