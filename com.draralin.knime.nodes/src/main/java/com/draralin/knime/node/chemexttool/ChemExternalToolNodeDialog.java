/*
 * Builds the configuration dialog for a node that runs user-written command lines. It offers three
 * input-column selectors filled from the three input table specs, a per-row toggle, three
 * output-column panels and a multi-line command editor with undo/redo and auto-grow. One action
 * listener, shared by the three selectors, turns the per-row toggle on and locks it whenever a
 * selected column's type maps to Pdb, CMS or Hypothesis .phypo. loadSettingsFrom keeps the
 * incoming settings, refills the selectors and restores every field from arrays indexed 0 to 2.
 * saveSettingsTo starts from a copy of those kept settings and then overwrites the keys the dialog
 * owns, so keys it never writes survive a save.
 */
package com.draralin.knime.node.chemexttool;

import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.OutputColumnStructPanel;
import com.draralin.knime.util.TypeObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * Node dialog of the "ChemExternalTool" node.
 */
public class ChemExternalToolNodeDialog extends NodeDialogPane {
    /**
     * Holds the DataColumnSpec objects of the first input port's compatible columns, not plain
     * names; the same holds for the next two combos with ports 2 and 3.
     */
    private JComboBox m_inputColumn1_ComboBox; // input1 column
    private JComboBox m_inputColumn2_ComboBox; // input2 column
    private JComboBox m_inputColumn3_ComboBox; // input3 column
    /**
     * The input listener can check this toggle and disable it, so its enabled state reflects the
     * current column selections as well as the user's choice.
     */
    private JCheckBox m_forEachRow; // Run the command line(s) for each input row

    private JTextArea m_cmdLine; // User provided command line(s)

    // user provided ouput struct(s)
    private OutputColumnStructPanel m_outputColumnPanel_1;
    private OutputColumnStructPanel m_outputColumnPanel_2;
    private OutputColumnStructPanel m_outputColumnPanel_3;

    /**
     * Shared with the input listener: it is reset on every selection change and set when any of
     * the three selected columns has a forcing type.
     */
    private boolean m_skip_settings = false;
    public static NodeLogger logger = NodeLogger.getLogger(ChemExternalToolNodeDialog.class);

    /**
     * topPanel is the tab content registered under the name "ChemExternalTool"; loadSettingsFrom
     * adds or removes the tab by that same name. panel stacks all sections vertically inside it.
     */
    JPanel topPanel = null;
    JPanel panel = null;
    String newline = System.getProperty("line.separator");

    /**
     * New pane for configuring the node dialog.
     */
    protected ChemExternalToolNodeDialog(String title) {
        super();
        topPanel = new JPanel();
        panel = new JPanel();
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // Placing panel in the BorderLayout centre lets it take all space the tab gives.
        topPanel.add("Center", panel);
        // The tab name here must match the name used by getTab and removeTab in loadSettingsFrom.
        super.addTab("ChemExternalTool", topPanel);

        // Input column
        JPanel inputColumn_Panel = new JPanel();
        inputColumn_Panel.setLayout(new BoxLayout(inputColumn_Panel, BoxLayout.Y_AXIS));
        Border border1 = BorderFactory.createTitledBorder("Input columns");
        inputColumn_Panel.setBorder(border1);

        // input1 section
        JLabel inputColumn1_label = new JLabel("Input1 (%input_1%) :");
        m_inputColumn1_ComboBox = new JComboBox();
        // The renderer displays the DataColumnSpec items stored in the combo.
        m_inputColumn1_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        JPanel input1_Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        input1_Panel.add(inputColumn1_label);
        input1_Panel.add(m_inputColumn1_ComboBox);

        // input2 section
        JLabel inputColumn2_label = new JLabel("Input2 (%input_2%) :");
        m_inputColumn2_ComboBox = new JComboBox();
        m_inputColumn2_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        JPanel input2_Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        input2_Panel.add(inputColumn2_label);
        input2_Panel.add(m_inputColumn2_ComboBox);

        // input3 section
        JLabel inputColumn3_label = new JLabel("Input3 (%input_3%) :");
        m_inputColumn3_ComboBox = new JComboBox();
        m_inputColumn3_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        JPanel input3_Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        input3_Panel.add(inputColumn3_label);
        input3_Panel.add(m_inputColumn3_ComboBox);

        inputColumn_Panel.add(input1_Panel);
        inputColumn_Panel.add(input2_Panel);
        inputColumn_Panel.add(input3_Panel);
        panel.add(inputColumn_Panel);

        // Run for each row
        // forEachRow section
        m_forEachRow = new JCheckBox("Run command line for each input row");
        JPanel row_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        row_panel.add(m_forEachRow);
        panel.add(row_panel);
        // output struct
        m_outputColumnPanel_1 = new OutputColumnStructPanel(ChemExternalToolNodeModel.m_allowedOutputTypes);
        panel.add(m_outputColumnPanel_1);

        m_outputColumnPanel_2 = new OutputColumnStructPanel(ChemExternalToolNodeModel.m_allowedOutputTypes);
        panel.add(m_outputColumnPanel_2);

        m_outputColumnPanel_3 = new OutputColumnStructPanel(ChemExternalToolNodeModel.m_allowedOutputTypes);
        panel.add(m_outputColumnPanel_3);

        // Pdb, CMS and hypothesis inputs force running for each row
        ActionListener al = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // All three selections are re-evaluated on any single change, so the toggle's
                // state always follows the full set of current inputs, not only the combo that
                // fired.
                JComboBox[] input_columns = { m_inputColumn1_ComboBox, m_inputColumn2_ComboBox, m_inputColumn3_ComboBox };
                DataType[] input_columnTypes = new DataType[3];
                // Empty strings stand for "no column selected" and match none of the forcing type
                // names.
                String[] input_column = { "", "", "" };
                for (int i = 0; i < 3; i++) {
                    Object input_col = input_columns[i].getSelectedItem();
                    if (input_col != null && input_col instanceof DataColumnSpec) {
                        input_columnTypes[i] = ((DataColumnSpec) input_col).getType();
                        input_column[i] = TypeObject.get(((DataColumnSpec) input_col).getType()).getTypeStr();
                    }
                }

                // If no input forces it, the toggle is enabled again but keeps its checked state.
                // For example, picking a Pdb column for input 2 checks and locks it. Switching
                // input 2 to another type unlocks it, and it stays checked.
                m_skip_settings = false;
                for (int i = 0; i < 3; i++) {
                    if (input_column[i].equals("Pdb") || input_column[i].equals("CMS") || input_column[i].equals("Hypothesis .phypo")) {
                        // The warning is logged only when the toggle actually changes from off to
                        // on, not when it was already selected.
                        if (!m_forEachRow.isSelected()) {
                            m_forEachRow.setSelected(true);
                            logger.warn("Setting the 'Run for each row' toggle ON, as one of the inputs is Pdb or CMS or Hypothesis .phypo");
                        }
                        m_skip_settings = true;
                        m_forEachRow.setEnabled(false);
                    }
                }

                if (!m_skip_settings) {
                    m_forEachRow.setEnabled(true);
                }
            }
        };
        m_inputColumn1_ComboBox.addActionListener(al);
        m_inputColumn2_ComboBox.addActionListener(al);
        m_inputColumn3_ComboBox.addActionListener(al);

        // cmdLine section (multi-line text area, e.g. for shell scripts)
        JPanel cmdLine_panel = new JPanel(new BorderLayout());
        JLabel cmdLine_label = new JLabel("Command line(s):");
        cmdLine_panel.add("North", cmdLine_label);
        m_cmdLine = new JTextArea("", 5, 15);

        // undo/redo support for the command line text
        final UndoManager m_cmdLine_undo = new UndoManager();
        final Document m_cmdLine_doc = m_cmdLine.getDocument();

        m_cmdLine_doc.addUndoableEditListener(new UndoableEditListener() {
            @Override
            public void undoableEditHappened(UndoableEditEvent evt) {
                m_cmdLine_undo.addEdit(evt.getEdit());
            }
        });
        // Create the undo action and add it to the text component
        m_cmdLine.getActionMap().put("Undo", new AbstractAction("Undo") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                try {
                    // canUndo guards the call, and the empty catch absorbs any remaining
                    // CannotUndoException so a key press never throws.
                    if (m_cmdLine_undo.canUndo()) {
                        m_cmdLine_undo.undo();
                    }
                } catch (CannotUndoException e) {
                }
            }
        });
        // The binding goes into the default (focused) input map, so it works only while the text
        // area has keyboard focus.
        m_cmdLine.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");

        // Create the redo action and add it to the text component
        m_cmdLine.getActionMap().put("Redo", new AbstractAction("Redo") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                try {
                    // Same guard-and-absorb pattern as undo, for Ctrl+Y.
                    if (m_cmdLine_undo.canRedo()) {
                        m_cmdLine_undo.redo();
                    }
                } catch (CannotRedoException e) {
                }
            }
        });
        m_cmdLine.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");

        JScrollPane cmdLine_scrollPane = new JScrollPane(m_cmdLine);
        JPanel cmdLine_textfield_panel = new JPanel(new GridLayout(1, 1));
        cmdLine_textfield_panel.add(cmdLine_scrollPane);
        cmdLine_panel.add("Center", cmdLine_textfield_panel);
        panel.add(cmdLine_panel);
        // These values replace the 5 rows and 15 columns given at construction; the key listener
        // below later sets the row count between 3 and 10.
        m_cmdLine.setColumns(40); // 40 cols per line
        m_cmdLine.setRows(10); // and 10 lines initially
        // Only key releases trigger this resizing; text set by code does not, which is why
        // loadSettingsFrom repeats the same row calculation.
        m_cmdLine.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // auto line-expand
                String text = m_cmdLine.getText();
                // Counts segments split by the document's newline character: cnt is separators plus
                // one, so "a" gives 1 and "a", newline, "b" gives 2.
                int pl = -1;
                int cnt = 0;
                do {
                    pl = text.indexOf("\n", pl + 1);
                    cnt++;
                } while (pl >= 0);
                // The row count is clamped between 3 and 10. One line gives 3 rows, 5 lines give
                // 5, and 12 lines give 10, beyond which the scroll pane takes over.
                int numRows = 3;
                if (cnt > 10) {
                    numRows = 10;
                } else if (cnt > numRows) {
                    numRows = cnt;
                }
                m_cmdLine.setRows(numRows);
                // The dialog panel is laid out again so the new preferred height of the text area
                // takes effect at once.
                getPanel().invalidate();
                getPanel().revalidate();
                getPanel().validate();
                getPanel().repaint();
            }
        });
    }

    /**
     * Kept so that saveSettingsTo can start from a full copy of the last loaded settings.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
        _settings = settings;
        _specs = specs;
        try {
            // A missing key throws InvalidSettingsException, which becomes
            // NotConfigurableException below. The saved arrays read here and in the loop are
            // indexed 0 to 2, so each needs at least three entries.
            String[] selColName_columnName = settings.getStringArray(ChemExternalToolNodeModel.CFG_INPUT_COLUMN_NAMES);

            JComboBox[] input_columns = { m_inputColumn1_ComboBox, m_inputColumn2_ComboBox, m_inputColumn3_ComboBox };
            JComboBox[] output_colstruct = { m_outputColumnPanel_1.m_outputColStruct_ComboBox, m_outputColumnPanel_2.m_outputColStruct_ComboBox,
                    m_outputColumnPanel_3.m_outputColStruct_ComboBox };
            JComboBox[] output_types = { m_outputColumnPanel_1.m_outputType_ComboBox, m_outputColumnPanel_2.m_outputType_ComboBox, m_outputColumnPanel_3.m_outputType_ComboBox };
            JTextField[] output_colnames = { m_outputColumnPanel_1.m_output_ColumnName, m_outputColumnPanel_2.m_output_ColumnName, m_outputColumnPanel_3.m_output_ColumnName };
            JCheckBox[] use_outputcolname = { m_outputColumnPanel_1.m_useOutput_ColumnName, m_outputColumnPanel_2.m_useOutput_ColumnName, m_outputColumnPanel_3.m_useOutput_ColumnName };

            for (int i = 0; i < 3; i++) {
                // Clearing and refilling fire action events, so the shared listener runs on
                // intermediate selections during this loop.
                input_columns[i].removeAllItems();

                // Only columns of port i whose types are in the model's allowed input types are
                // offered.
                List<DataColumnSpec> allowedColumnSpecs = NodeUtils.getCompatibleColumns(specs[i], ChemExternalToolNodeModel.m_allowedInputTypes);
                boolean columnSelected = false;
                // Store all compatible column specs in combobox items
                for (DataColumnSpec colSpec : allowedColumnSpecs) {
                    input_columns[i].addItem(colSpec);
                    // restore the save selection
                    if (colSpec.getName().equals(selColName_columnName[i])) {
                        // When no saved name matches, the combo keeps its default selection. Swing
                        // selects the first item added to an empty combo, so with saved "x" absent
                        // and columns [a, b], "a" is selected and a warning is logged.
                        input_columns[i].setSelectedItem(colSpec);
                        columnSelected = true;
                    }
                }
                // check if column was selected, if not, then column name may
                // have changed, report a warning
                if (!selColName_columnName[i].isEmpty() && !columnSelected) {
                    logger.warn(String.format("Column '%s' not found", selColName_columnName[i]));
                }

                // The output arrays are read again on every iteration, and each must hold an entry
                // for index i.
                String[] output_col_struct_option = settings.getStringArray("output_column_struct");
                output_colstruct[i].setSelectedItem(output_col_struct_option[i]);

                String[] output_types_names = settings.getStringArray(ChemExternalToolNodeModel.CFG_OUTPUT_TYPES);
                output_types[i].setSelectedItem(output_types_names[i]);

                boolean[] use_out_colname = settings.getBooleanArray(ChemExternalToolNodeModel.CFG_USE_OUTPUT_COLUMN_NAMES);
                use_outputcolname[i].setSelected(use_out_colname[i]);

                String[] output_colname = settings.getStringArray(ChemExternalToolNodeModel.CFG_OUTPUT_COLUMN_NAMES);
                // Text fields
                output_colnames[i].setText(output_colname[i]);
                // The name field is editable only when the use-name flag is set. When the flag is
                // off, the field's text is replaced with the default column name for the saved
                // output type, not the saved name.
                output_colnames[i].setEnabled(use_out_colname[i]);
                if (!use_out_colname[i]) {
                    output_colnames[i].setText(TypeObject.get(output_types_names[i]).getDefaultColumnName());
                }
            }
            // Filling the combos fires the listener for transient selections too. The saved toggle is
            // restored, then only the final selections may force it on again.
            m_forEachRow.setSelected(settings.getBoolean(ChemExternalToolNodeModel.CFG_FOR_EACH_ROW));
            // JComboBox fires an action event even when the same item is set again. This reruns
            // the listener on the final selections after the saved toggle was restored, so a
            // forcing type overrides a saved "off".
            for (JComboBox c : input_columns) c.setSelectedItem(c.getSelectedItem());
            m_cmdLine.setText(settings.getString(ChemExternalToolNodeModel.CFG_CMD_LINE));
            // setText does not trigger the key listener, so the same 3-to-10 row clamp is computed
            // here for the loaded text.
            String text = m_cmdLine.getText();
            int pl = -1;
            int cnt = 0;
            do {
                pl = text.indexOf("\n", pl + 1);
                cnt++;
            } while (pl >= 0);
            int numRows = 3;
            if (cnt > 10) {
                numRows = 10;
            } else if (cnt > numRows) {
                numRows = cnt;
            }
            m_cmdLine.setRows(numRows);
            getPanel().invalidate();
            getPanel().revalidate();
            getPanel().validate();
            getPanel().repaint();

        } catch (InvalidSettingsException ex) {
            // Rethrowing as NotConfigurableException keeps the dialog from opening, and the
            // cause's message is shown.
            throw new NotConfigurableException(ex.getMessage());
        }
        // The tab is shown when at least one top-level section of panel is visible.
        Component[] comp_panel = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }
        if (shouldShowTab) {
            // The null check keeps the tab from being added twice on repeated loads.
            if (getTab("ChemExternalTool") == null) {
                super.addTab("ChemExternalTool", topPanel);
            }
        }
        else {
            super.removeTab("ChemExternalTool");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // Save user settings to the config object.
        if (_settings != null) {
            // Copying first means any key skipped below, including one whose write was aborted by
            // a caught exception, keeps its loaded value.
            _settings.copyTo(settings);
        }
        try {
            JComboBox[] input_columns = { m_inputColumn1_ComboBox, m_inputColumn2_ComboBox, m_inputColumn3_ComboBox };
            // An empty combo is saved as an empty name, which loadSettingsFrom treats as "nothing
            // selected" and does not warn about.
            String[] input_columnNames = { "", "", "" };
            for (int i = 0; i < 3; i++) {
                Object input_colname = input_columns[i].getSelectedItem();
                if (input_colname != null) {
                    if (input_colname instanceof DataColumnSpec) {
                        input_columnNames[i] = ((DataColumnSpec) input_colname).getName();
                    }
                    else {
                        // fall back to the item's string form
                        input_columnNames[i] = input_colname.toString();
                    }
                }
            }
            settings.addStringArray(ChemExternalToolNodeModel.CFG_INPUT_COLUMN_NAMES, input_columnNames);
        } catch (Exception ex) {
        	;
        }
        settings.addBoolean(ChemExternalToolNodeModel.CFG_FOR_EACH_ROW, m_forEachRow.isSelected());
        settings.addString(ChemExternalToolNodeModel.CFG_CMD_LINE, m_cmdLine.getText());
        try {
            // A null selection in any output-type combo throws on toString. The catch then skips
            // the whole array, leaving the copied value in place.
            String[] output_types = { m_outputColumnPanel_1.m_outputType_ComboBox.getSelectedItem().toString(), m_outputColumnPanel_2.m_outputType_ComboBox.getSelectedItem().toString(),
                    m_outputColumnPanel_3.m_outputType_ComboBox.getSelectedItem().toString() };
            settings.addStringArray(ChemExternalToolNodeModel.CFG_OUTPUT_TYPES, output_types);
        } catch (Exception ex) {
        	;
        }

        boolean[] use_output_colnames = { m_outputColumnPanel_1.m_useOutput_ColumnName.isSelected(), m_outputColumnPanel_2.m_useOutput_ColumnName.isSelected(),
                m_outputColumnPanel_3.m_useOutput_ColumnName.isSelected() };
        // Unlike the arrays around it, these two are written without a catch, and every panel's
        // value is saved whatever its enabled state.
        settings.addBooleanArray(ChemExternalToolNodeModel.CFG_USE_OUTPUT_COLUMN_NAMES, use_output_colnames);
        String[] output_colnames = { m_outputColumnPanel_1.m_output_ColumnName.getText(), m_outputColumnPanel_2.m_output_ColumnName.getText(), m_outputColumnPanel_3.m_output_ColumnName.getText() };
        settings.addStringArray(ChemExternalToolNodeModel.CFG_OUTPUT_COLUMN_NAMES, output_colnames);
        try {
            String[] output_colStruct = { m_outputColumnPanel_1.m_outputColStruct_ComboBox.getSelectedItem().toString(),
                    m_outputColumnPanel_2.m_outputColStruct_ComboBox.getSelectedItem().toString(), m_outputColumnPanel_3.m_outputColStruct_ComboBox.getSelectedItem().toString() };
            // This literal key must match the one read in loadSettingsFrom, since it has no
            // constant in the model.
            settings.addStringArray("output_column_struct", output_colStruct);
        } catch (Exception ex) {
            ;
        }
    }
}
