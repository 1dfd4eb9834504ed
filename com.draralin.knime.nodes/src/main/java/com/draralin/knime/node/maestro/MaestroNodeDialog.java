/*
 * Builds the settings tab for the Maestro node. The tab holds an input-column combo, an option to
 * export to a Maestro project, grouped-export options with a group-column combo, a surface-import
 * checkbox, an extra command-line string and a command script area. loadSettingsFrom fills both
 * combos from the first input spec, restores saved values and keeps the settings and specs in
 * fields. saveSettingsTo copies those kept settings, then overwrites them with the widget values
 * and checks the project and group-column choices. Listeners tie the grouped-export controls to
 * whether the selected input column is Maestro-compatible.
 */
package com.draralin.knime.node.maestro;

import com.draralin.knime.components.SFileChooser;
import com.draralin.knime.readers.ReaderUtils;
import com.draralin.knime.type.desmondcms.DesmondCMSValue;
import com.draralin.knime.type.desmondtrajectory.DesmondValue;
import com.draralin.knime.type.hypothesis.HypothesisValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SKFileFilter;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

public class MaestroNodeDialog extends SchrodNodeDialogPane {

    private JPanel m_columnName_panel;

    private JLabel m_columnName_label;

    private JComboBox m_columnName_ComboBox;

    private JTextField m_addToCmdLine;

    private JLabel addToCmdLine_label;

    JPanel addToCmdLine_panel;

    private JTextArea m_cmdScript;

    JPanel format_panel;

    JPanel ext_panel;

    private JCheckBox m_openProject;

    private SFileChooser m_projectChooser;

    private JCheckBox m_exportGroups;

    private JCheckBox m_useGroupColumn;

    private JCheckBox m_importAllSurfaces;

    private JPanel m_columnGroup_panel;

    private JComboBox m_columnGroup_ComboBox;

    /**
     * New pane for configuring the Maestro node.
     */
    protected MaestroNodeDialog(String tabName) {
        // The base class supplies the shared `panel` that every section below is added to in
        // order, top to bottom.
        super(tabName, new String[0], new String[0]);

        /*
         * First Panel - Column Selection Panel
         */
        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        // Label for column selection combobox
        m_columnName_label = new JLabel("Column containing input :");

        // Combo box for column selection
        m_columnName_ComboBox = new JComboBox();
        // Combo items are DataColumnSpec objects rather than strings, so this renderer draws them
        // as columns, and later code casts the selected item back to DataColumnSpec.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));

        // Adding label, combobox to panel
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);

        // Adding panel to the tab
        panel.add(m_columnName_panel);

        // export to Maestro project
        JPanel exportToPrjPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_openProject = new JCheckBox("Export structures to Maestro project:");
        exportToPrjPanel.add(m_openProject);

        // The chooser is keyed on CFG_PROJECT_NAME and reads and writes that key itself through
        // its own loadSettingsFrom and saveSettingsTo calls.
        m_projectChooser = new SFileChooser(panel, MaestroNodeModel.CFG_PROJECT_NAME);
        m_projectChooser.setLabel("");
        m_projectChooser.setHistoryId(MaestroNodeDialog.class.getName());
        m_projectChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        m_projectChooser.addFileFilter(new SKFileFilter(ReaderUtils.MAE_PROJECT_FILTERS.toArray(new String[0]),
                "Maestro Project"));
        exportToPrjPanel.add(m_projectChooser);

        panel.add(exportToPrjPanel);

        // Only user clicks reach this listener, because setSelected fires no ActionEvent;
        // loadSettingsFrom therefore sets the chooser's enabled state directly.
        m_openProject.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                m_projectChooser.setEnabled(m_openProject.isSelected());
            }
        });

        // export grouped rows
        JPanel exportGroup_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_exportGroups = new JCheckBox("Export grouped cells");
        exportGroup_panel.add(m_exportGroups);

        // Adding panel to the tab
        panel.add(exportGroup_panel);

        m_columnGroup_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_useGroupColumn = new JCheckBox("Column containing group value");
        m_columnGroup_panel.add(m_useGroupColumn);

        m_columnGroup_ComboBox = new JComboBox();
        m_columnGroup_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnGroup_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnGroup_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnGroup_panel.add(m_columnGroup_ComboBox);

        // Adding panel to the tab
        panel.add(m_columnGroup_panel);

        // Fires on selection changes, including those made by addItem and setSelectedItem while
        // loadSettingsFrom refills the combo. Example: picking an SDF column unticks and disables
        // "Export grouped cells" and disables both group controls; picking a Maestro column ticks
        // and enables it.
        m_columnName_ComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Before loadSettingsFrom has run, _specs is null and nothing is adjusted; an
                // empty combo is skipped as well, so a null selection is never cast.
                if ((_specs != null) && (m_columnName_ComboBox.getItemCount() > 0)) {
                    DataType dataType = ((DataColumnSpec) m_columnName_ComboBox.getSelectedItem()).getType();
                    boolean compatible = false;
                    if (dataType.isCompatible(MaestroValue.class)) {
                        compatible = true;
                    }
                    // The export box follows compatibility: it is unticked for non-Maestro columns
                    // and ticked again when a Maestro column is chosen, so any earlier manual
                    // choice is overridden.
                    if (m_exportGroups.isSelected() && !compatible) {
                        m_exportGroups.setSelected(false);
                    }
                    else if (!m_exportGroups.isSelected() && compatible) {
                        m_exportGroups.setSelected(true);
                    }
                    m_exportGroups.setEnabled(compatible);
                    m_useGroupColumn.setEnabled(compatible && m_exportGroups.isSelected());
                    m_columnGroup_ComboBox.setEnabled(compatible && m_exportGroups.isSelected());
                }
            }
        });

        // Group options follow the checkbox directly; compatibility needs no recheck here, because
        // the checkbox is enabled only while a Maestro column is selected.
        m_exportGroups.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean exportGroups = m_exportGroups.isSelected();
                m_useGroupColumn.setEnabled(exportGroups);
                m_columnGroup_ComboBox.setEnabled(exportGroups);
            }
        });

        // surface action
        JPanel importSurface_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_importAllSurfaces = new JCheckBox("Import all Surface columns");
        importSurface_panel.add(m_importAllSurfaces);
        // Adding panel to the tab
        panel.add(importSurface_panel);

        /*
         * Second Panel - Extra Argument Specification Panel
         */
        addToCmdLine_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        // Label for additional argument text field
        addToCmdLine_label = new JLabel("Additional String on Command Line");
        addToCmdLine_panel.add(addToCmdLine_label);

        m_addToCmdLine = new JTextField(15);
        addToCmdLine_panel.add(m_addToCmdLine);

        // Adding panel to the tab
        panel.add(addToCmdLine_panel);

        /*
         * Next Panel - Script Panel
         */
        JPanel cmdLine_panel = new JPanel(new BorderLayout());
        JLabel cmdLine_label = new JLabel("Command Script:");
        cmdLine_panel.add(BorderLayout.NORTH, cmdLine_label);

        // Text field for command line arguments
        m_cmdScript = new JTextArea("", 5, 15);
        // The undo manager lives only in this constructor and is shared by the listener and both
        // actions below. It records every document edit, including the removal and insertion made
        // by setText in loadSettingsFrom.
        final UndoManager m_cmdScript_undo = new UndoManager();
        final Document m_cmdScript_doc = m_cmdScript.getDocument();

        m_cmdScript_doc.addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent evt) {
                m_cmdScript_undo.addEdit(evt.getEdit());
            }
        });
        m_cmdScript.getActionMap().put("Undo", new AbstractAction("Undo") {
            public void actionPerformed(ActionEvent evt) {
                // canUndo is checked first; if undo still fails, the exception is swallowed and
                // the keystroke does nothing.
                try {
                    if (m_cmdScript_undo.canUndo()) {
                        m_cmdScript_undo.undo();
                    }
                } catch (CannotUndoException e) {
                }
            }
        });
        // Binds Ctrl+Z in the focused-component input map, so it works only while the script area
        // has focus.
        m_cmdScript.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
        m_cmdScript.getActionMap().put("Redo", new AbstractAction("Redo") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    if (m_cmdScript_undo.canRedo()) {
                        m_cmdScript_undo.redo();
                    }
                } catch (CannotRedoException e) {
                }
            }
        });
        m_cmdScript.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");

        JScrollPane cmdLine_scrollPane = new JScrollPane(m_cmdScript);
        JPanel cmdLine_textfield_panel = new JPanel(new GridLayout(1, 1));
        cmdLine_textfield_panel.add(cmdLine_scrollPane);

        cmdLine_panel.add(BorderLayout.CENTER, cmdLine_textfield_panel);

        // Adding panel to the tab
        panel.add(cmdLine_panel);

        // Setting column and row of text field
        m_cmdScript.setColumns(40);
        // The area starts at 10 rows; after the first typed key, the key listener below resets the
        // height to between 3 and 10 rows.
        m_cmdScript.setRows(10);

        // Key Listener for the text field
        m_cmdScript.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Counts lines as newline occurrences plus one: for "a\nb\nc" indexOf finds two
                // newlines and the third search returns -1, so cnt is 3.
                String text = m_cmdScript.getText();
                int pl, cnt;
                pl = -1;
                cnt = 0;
                do {
                    pl = text.indexOf(MAEFileUtils.newline, pl + 1);
                    cnt++;
                } while (pl >= 0);

                // The row count is clamped to 3..10. Example: cnt 2 gives 3 rows, cnt 7 gives 7
                // rows and cnt 12 gives 10 rows.
                int numRows = 3;
                if (cnt > 10) {
                    numRows = 10;
                } else if (cnt > numRows) {
                    numRows = cnt;
                }
                m_cmdScript.setRows(numRows);
                // The tab must be laid out again for the new row count to change the visible
                // height of the scroll pane.
                getPanel().invalidate();
                getPanel().revalidate();
                getPanel().validate();
                getPanel().repaint();
            }
        });
    }

    /**
     * Holds the last loaded settings so saveSettingsTo can carry over every key this dialog does
     * not write itself.
     */
    private NodeSettingsRO _settings = null;

    /**
     * Set by loadSettingsFrom; until then it is null, and the input-combo listener does nothing.
     */
    private DataTableSpec[] _specs = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
        _settings = settings;
        _specs = specs;

        // A placeholder that matches no real column name, so a missing key falls through to the
        // default selection below.
        String selColName_columnName = "** Unknown column **";

        try {
            /*
             * Load dialog for m_columnName_ComboBox
             */
            // old setting might be missing
            try {
                // If the key is missing, the exception is ignored and the placeholder remains.
                selColName_columnName = settings.getString(MaestroNodeModel.CFG_COLUMN_NAME);
            } catch (Exception e) {
            }
            m_columnName_ComboBox.removeAllItems();

            DataColumnSpec selectMe_columnName = null;
            // Only the first input port's spec is read; with no ports the combo stays empty.
            DataTableSpec spec_columnName = (specs.length > 0) ? specs[0] : null;

            // A column is listed if its type is compatible with any of these structure value
            // types.
            final Class[] m_filterClasses_columnName = new Class[] { MaestroValue.class, HypothesisValue.class,
                    DesmondCMSValue.class, DesmondValue.class, SdfValue.class, Mol2Value.class, PdbValue.class };

            for (int c = 0; (spec_columnName != null) && (c < spec_columnName.getNumColumns()); c++) {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType();
                boolean isCompatibleCol = false;
                for (Class<? extends DataValue> filterClass : m_filterClasses_columnName) {
                    // A StringValue filter needs the preferred value class to be exactly
                    // StringValue, not just compatible; every other filter uses isCompatible. Only
                    // the group-column list below contains StringValue.
                    if (filterClass.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(filterClass)) {
                            isCompatibleCol = true;
                        }
                    } else if (type.isCompatible(filterClass)) {
                        isCompatibleCol = true;
                    }

                    if (isCompatibleCol) {
                        m_columnName_ComboBox.addItem(current);
                        if (current.getName().equals(selColName_columnName)) {
                            selectMe_columnName = current;
                        }
                        // The loop stops at the first matching filter, so each column is added at
                        // most once.
                        break;
                    }
                }
            }

            // With no saved match, the last compatible column is chosen. Example: with columns A
            // (SDF) and B (Maestro) and a saved name C, B is selected.
            if (selectMe_columnName != null) {
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
                int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
                }
            }

            // The same placeholder as for the input column, so a missing group key falls through
            // to the last candidate column below.
            String selColGroup_columnGroup = "** Unknown column **";

            /*
             * Load dialog for m_columnGroup_ComboBox
             */
            // old setting might be missing
            try {
                selColGroup_columnGroup = settings.getString(MaestroNodeModel.CFG_COLUMN_GROUP);
            } catch (Exception e) {
            }
            m_columnGroup_ComboBox.removeAllItems();

            DataColumnSpec selectMe_columnGroup = null;
            // Group candidates also come only from the first input port.
            DataTableSpec spec_columnGroup = (specs.length > 0) ? specs[0] : null;

            // Group columns are those whose preferred value class is StringValue, or that are
            // compatible with IntValue or DoubleValue.
            final Class[] m_filterClasses_columnGroup = new Class[] { StringValue.class, IntValue.class,
                    DoubleValue.class };
            for (int c = 0; (spec_columnGroup != null) && (c < spec_columnGroup.getNumColumns()); c++) {
                DataColumnSpec current = spec_columnGroup.getColumnSpec(c);
                DataType type = current.getType();
                boolean isCompatibleCol = false;
                for (Class<? extends DataValue> filterClass : m_filterClasses_columnGroup) {
                    if (filterClass.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(filterClass)) {
                            isCompatibleCol = true;
                        }
                    } else if (type.isCompatible(filterClass)) {
                        isCompatibleCol = true;
                    }

                    if (isCompatibleCol) {
                        m_columnGroup_ComboBox.addItem(current);
                        if (current.getName().equals(selColGroup_columnGroup)) {
                            selectMe_columnGroup = current;
                        }
                        break;
                    }
                }
            }

            // The same fallback as for the input column: the last candidate is selected when the
            // saved name is absent.
            if (selectMe_columnGroup != null) {
                m_columnGroup_ComboBox.setSelectedItem(selectMe_columnGroup);
            } else {
                int size = m_columnGroup_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnGroup_ComboBox.setSelectedIndex(size - 1);
                    selColGroup_columnGroup = ((DataColumnSpec) m_columnGroup_ComboBox.getItemAt(size - 1)).getName();
                }
            }

            // From here on, a missing key throws InvalidSettingsException. It is turned into
            // NotConfigurableException at the end, so the remaining widgets are not restored.
            m_addToCmdLine.setText(settings.getString(MaestroNodeModel.CFG_EXTRA_ARGUMENT));
            m_cmdScript.setText(settings.getString(MaestroNodeModel.CFG_CMD_SCRIPT));

            m_openProject.setSelected(settings.getBoolean(MaestroNodeModel.CFG_OPEN_PROJECT));
            String project = settings.getString(MaestroNodeModel.CFG_PROJECT_NAME);
            // The chooser reloads only when a non-empty project name is saved; otherwise it keeps
            // its current state.
            if ((project != null) && !project.isEmpty()) {
                m_projectChooser.loadSettingsFrom(settings, specs);
            }
            // Needed because setSelected does not trigger the checkbox's action listener.
            m_projectChooser.setEnabled(m_openProject.isSelected());

            // Any auto-ticking that combo events caused while loading is overwritten here by the
            // saved value.
            m_exportGroups.setSelected(settings.getBoolean(MaestroNodeModel.CFG_EXPORT_GROUPS));
            m_useGroupColumn.setSelected(settings.getBoolean(MaestroNodeModel.CFG_USE_COLUMN_GROUP));

            m_importAllSurfaces.setSelected(settings.getBoolean(MaestroNodeModel.CFG_IMPORT_SURFACE_COLUMNS));

            // Enablement is recomputed here without the listener's auto-tick, so the saved export
            // choice is kept even when it is disabled.
            boolean isMaestro = false;
            Object selectedColumn = m_columnName_ComboBox.getSelectedItem();
            if ((selectedColumn != null) && ((DataColumnSpec)selectedColumn).getType().isCompatible(MaestroValue.class)) {
                isMaestro = true;
            }
            m_exportGroups.setEnabled(isMaestro);
            boolean isExportGroups = m_exportGroups.isSelected();
            m_useGroupColumn.setEnabled(isExportGroups && isMaestro);
            m_columnGroup_ComboBox.setEnabled(isExportGroups && isMaestro);

        } catch (InvalidSettingsException ex) {
            // if anything goes wrong, throw an exception so that KNIME pops up an error message
            throw new NotConfigurableException(ex.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        // Copying first keeps keys this dialog does not set; each add call below then replaces the
        // copied value for its own key.
        if (_settings != null)
            _settings.copyTo(settings);

        /*
         * Save Column Name
         */
        try {
            Object columnName_setObject = null;
            // An editable combo is read from its editor; otherwise the selected item is used.
            if (m_columnName_ComboBox.isEditable()) {
                columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
            } else {
                columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }

            // Only the column name is stored; any other object is stored through toString.
            if (columnName_setObject instanceof org.knime.core.data.DataColumnSpec) {
                settings.addString(MaestroNodeModel.CFG_COLUMN_NAME,
                        ((org.knime.core.data.DataColumnSpec) columnName_setObject).getName());
            } else {
                // With nothing selected, toString on null throws and the catch skips the key, so
                // only the value copied from _settings (if any) stays.
                settings.addString(MaestroNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
            }
        } catch (Exception e) {
        }
        /*
         * Save Column Group
         */
        try {
            Object columnGroup_setObject = null;
            if (m_columnGroup_ComboBox.isEditable()) {
                columnGroup_setObject = m_columnGroup_ComboBox.getEditor().getItem();
            } else {
                columnGroup_setObject = m_columnGroup_ComboBox.getSelectedItem();
            }

            if (columnGroup_setObject instanceof org.knime.core.data.DataColumnSpec) {
                settings.addString(MaestroNodeModel.CFG_COLUMN_GROUP,
                        ((org.knime.core.data.DataColumnSpec) columnGroup_setObject).getName());
            } else {
                // Same as the input column: an empty group combo leaves only any copied
                // CFG_COLUMN_GROUP value.
                settings.addString(MaestroNodeModel.CFG_COLUMN_GROUP, columnGroup_setObject.toString());
            }
        } catch (Exception e) {
        }

        settings.addString(MaestroNodeModel.CFG_EXTRA_ARGUMENT, m_addToCmdLine.getText());

        settings.addString(MaestroNodeModel.CFG_CMD_SCRIPT, m_cmdScript.getText());

        boolean isOpenProject = m_openProject.isSelected();
        settings.addBoolean(MaestroNodeModel.CFG_OPEN_PROJECT, isOpenProject);
        // The chooser writes its own key. A failure is rethrown with a hint only while project
        // export is ticked and ignored otherwise, so an empty project is accepted when not
        // exporting.
        try {
            m_projectChooser.saveSettingsTo(settings);
        } catch (InvalidSettingsException iex) {
            if (isOpenProject) {
                // This replaces the previous exception
                throw new InvalidSettingsException(iex.getMessage() + 
                                ". Please select a Maestro project to export structures to.");
            }
        }

        settings.addBoolean(MaestroNodeModel.CFG_EXPORT_GROUPS, m_exportGroups.isSelected());
        // This check runs whether or not grouped export is ticked, so a ticked group-column box
        // with no candidate columns blocks saving.
        if (m_useGroupColumn.isSelected() && (m_columnGroup_ComboBox.getItemCount() <= 0)) {
            throw new InvalidSettingsException("No column to use for group value. ");
        }
        settings.addBoolean(MaestroNodeModel.CFG_USE_COLUMN_GROUP, m_useGroupColumn.isSelected());

        settings.addBoolean(MaestroNodeModel.CFG_IMPORT_SURFACE_COLUMNS, m_importAllSurfaces.isSelected());
    }
}
