/*
 * Builds the KNIME configuration dialog for reading SD molecule files. A table lists the chosen
 * files, one row each, with an import-all flag, a start index, an import-to-end flag and a total
 * count. Rows are added through a file chooser, reordered by four buttons and removed by button or
 * Delete key. Every such change must be mirrored in m_filesExist, which holds one existence flag
 * per row and drives the red text of missing files. loadSettingsFrom fills the table from stored
 * settings, and saveSettingsTo validates the rows, commits any open edit and writes the per-row
 * arrays back through SDFileReaderNodeSettings.
 */
package com.draralin.knime.node.sdreader;

import com.draralin.knime.util.NumberCellEditor;
import com.draralin.knime.util.SKFileFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;

/**
 * sdf file reader node dialog.
 *
 */
class SDFileReaderNodeDialog extends NodeDialogPane implements
        ItemListener {

    /** Horiz space between columns in panels. */
    private static final int HORIZ_SPACE = 10;

    /** Height of all GUI components. */
    private static final int COMP_HEIGHT = 30;

    /** Width of the outer panel. */
    private static final int PANEL_WIDTH = 5000;

    /**
     * Models behind the two one-cell check boxes, stored under "load_into_one_cell" and
     * "load_each_into_one_cell"; the dialog components below load and save them in
     * loadSettingsFrom and saveSettingsTo.
     */
    private SettingsModelBoolean m_loadIntoOneCellSM;
    private SettingsModelBoolean m_loadEachIntoOneCellSM;

    private DialogComponentBoolean m_loadIntoOneCell;
    private DialogComponentBoolean m_loadEachIntoOneCell;

    /**
     * Holds the file locations and per-file arrays; replaced in loadSettingsFrom and filled from
     * the table in saveSettingsTo before being written to the node settings.
     */
    private SDFileReaderNodeSettings m_frSettings;

    private JPanel m_dialogPanel;

    private JCheckBox m_ignoreWS;

    private JTable m_fileTable;
    private TableColumn[] m_fileTable_columns;
    /**
     * Preferred pixel widths applied by position to the five columns: name, import all, start,
     * end, total.
     */
    int[] m_fileTable_prefWidth = {232, 121, 54, 45, 62};
    private DefaultTableModel m_fileTable_tableModel;
    /**
     * The numeric editor installed as the table's default editor; saveSettingsTo calls its
     * stopCellEditing to commit a pending valid edit before reading the model.
     */
    private TableCellEditor fce;

    private JScrollPane fileTable_scrollPane;
    private JPanel fileTable_panel;
    private JLabel m_errorLabel;
    private JLabel m_analyzeWarn;
    private JButton m_deleteRows;

    /**
     * One-pixel empty border used by BooleanRenderer for unfocused cells, so focused and unfocused
     * check boxes keep the same size.
     */
    private static final Border noFocusBorder =
            new EmptyBorder(1, 1, 1, 1);

    /**
     * Create a new dialog for analyzing sdf file reader files.
     */
    SDFileReaderNodeDialog() {
        super();

        // Default settings serve until loadSettingsFrom replaces them with the stored ones.
        m_frSettings = new SDFileReaderNodeSettings();

        m_dialogPanel = new JPanel();
        // Panels are stacked top to bottom in the order they are added below, with the file table
        // last.
        m_dialogPanel.setLayout(new BoxLayout(m_dialogPanel, BoxLayout.Y_AXIS));

        m_loadIntoOneCell = new DialogComponentBoolean(
            m_loadIntoOneCellSM =
                    new SettingsModelBoolean("load_into_one_cell", false),
            "Load All Files Into One Cell");
        m_loadEachIntoOneCell = new DialogComponentBoolean(
            m_loadEachIntoOneCellSM =
                    new SettingsModelBoolean("load_each_into_one_cell", false),
            "Load Each File Into One Cell");
        // The two listeners make the options exclusive. With "each" on, ticking "all" fires this
        // listener, which sets "each" to false; that change fires the second listener, which does
        // nothing because "each" is no longer selected, so the pair cannot loop.
        m_loadIntoOneCellSM.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                if (m_loadIntoOneCell.isSelected()
                        && m_loadEachIntoOneCell.isSelected()) {
                    m_loadEachIntoOneCellSM.setBooleanValue(false);
                }
            }
        });
        m_loadEachIntoOneCellSM.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                if (m_loadEachIntoOneCell.isSelected()
                        && m_loadIntoOneCell.isSelected()) {
                    m_loadIntoOneCellSM.setBooleanValue(false);
                }
            }
        });

        // Vertical glue takes up spare height so the fixed-height panels keep their size.
        m_dialogPanel.add(Box.createVerticalGlue());
        m_dialogPanel.add(createFileNamePanel());

        m_dialogPanel.add(createSettingsPanel());

        m_dialogPanel.add(createWarningPanel());
        m_dialogPanel.add(Box.createVerticalGlue());

        // Columns are added in the order the rest of the class addresses by index: 0 path, 1
        // import all (Boolean), 2 start, 3 import to end (Boolean), 4 total. Header reordering is
        // turned off below so view and model indices stay equal.
        m_fileTable_tableModel = new DefaultTableModel() {};

        m_fileTable_tableModel.addColumn("File Name");
        m_fileTable_tableModel.addColumn("Import all structures");
        m_fileTable_tableModel.addColumn("Start");
        m_fileTable_tableModel.addColumn("End");
        m_fileTable_tableModel.addColumn("Total");

        // Header tooltips by column index, in the same order as the model columns.
        final String[] columnToolTips = new String[]{
                "File Name", "Import all structures",
                "Start", "End", "Total", };
        final BooleanRenderer booleanRenderer = new BooleanRenderer();
        final StringRenderer stringRenderer = new StringRenderer();
        // customized rendering for columns 2 and 4
        // also enable editing for columns 2 and 4.
        m_fileTable = new JTable(m_fileTable_tableModel) {
            // Cell tooltips show the cell value as text, so a long path can be read in full.
            @Override
            public String getToolTipText(final MouseEvent e) {
                final int col = m_fileTable.columnAtPoint(e.getPoint());
                final int row = m_fileTable.rowAtPoint(e.getPoint());

                return m_fileTable_tableModel.getValueAt(row, col).toString();
            }

            @Override
            protected JTableHeader createDefaultTableHeader() {
                // Header tooltips are taken from columnToolTips using the column under the mouse.
                return new JTableHeader(columnModel) {
                    @Override
                    public String getToolTipText(final MouseEvent e) {
                        final int col =
                                m_fileTable.columnAtPoint(e.getPoint());

                        return columnToolTips[col];
                    }
                };
            }

            // Check-box columns 1 and 3 get BooleanRenderer and numeric columns 2 and 4 get
            // StringRenderer. Column 0 falls through to the default renderer for Object, which is
            // the CustomCellRenderer installed below.
            @Override
            public TableCellRenderer getCellRenderer(
                        final int row, final int column) {
                TableCellRenderer tcr;

                if ((column == 1) || (column == 3)) { // boolean column
                    return booleanRenderer;
                }
                if ((column == 2) || (column == 4)) { // numerical column
                    return stringRenderer;
                }

                tcr = super.getCellRenderer(row, column); // the rest
                return tcr;
            }

            // Runs when an editor finishes. With no active cell the call goes straight to JTable;
            // otherwise the editor text is parsed, and a value below 1 shows an alert and returns
            // before super.editingStopped, so the value is not written to the model. For example,
            // entering 0 in Start leaves the old value in the model.
            @Override
            public void editingStopped(final ChangeEvent e) {
                final int row = getEditingRow();
                final int col = getEditingColumn();

                if ((row < 0) || (col < 0)) {
                    // just delegate to super implementation
                    super.editingStopped(e);
                    return;
                }
                final String newValStr =
                        m_fileTable.getCellEditor(row, col)
                        .getCellEditorValue().toString();
                int newVal;
                newVal = Integer.valueOf(newValStr);
                if (newVal < 1) {
                    // incorrect value
                    JOptionPane.showMessageDialog(null,
                            "Please enter a correct value", "Alert!",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                super.editingStopped(e);
            }

            @Override
            protected boolean processKeyBinding(final KeyStroke ks,
                                                       final KeyEvent e,
                                                       final int condition,
                                                       final boolean pressed) {
                // Records whether a cell was being edited and which component edited it, so the
                // state after the key is handled can be compared with the state before.
                boolean beforeIsEditing = isEditing();
                Component beforeEditingComponent = null;
                if (beforeIsEditing) {
                    beforeEditingComponent = getEditorComponent();
                }


                // JTable may start an edit here when a key is typed on a cell.
                boolean ret = super.processKeyBinding(ks, e, condition, pressed);


                // reset the cell editor if it is a new instance
                if (isEditing() && !beforeIsEditing
                        || (beforeEditingComponent
                                != getEditorComponent())) {
                    // clear the text of the new editor
                    TableCellEditor tce = getCellEditor();
                    if (tce != null) {
                        int row = m_fileTable.getEditingRow();
                        if (tce instanceof DefaultCellEditor) {
                            Component comp =
                                    ((DefaultCellEditor) tce).getComponent();
                            if (comp instanceof JTextField) {
                                String strOnTable = "";
                                ((JTextField) comp).setText(strOnTable);
                            }
                        }
                    }
                }

                return ret;
            }

            // Only the numeric columns go through the editor; the check-box columns are toggled by
            // the mouse listener instead. Start (2) is editable when import-all is off, and Total
            // (4) also needs import-to-end off. For example, with importAll false and end true,
            // column 2 is editable and column 4 is not.
            @Override
            public boolean isCellEditable(final int row,
                                          final int column) {

                if ((column == 2) || (column == 4)) {
                    // import all structures T
                    boolean importAllStructs =
                            (Boolean) m_fileTable.getValueAt(row, 1);

                    if (importAllStructs) {
                        return false;
                    } else {
                        if (column == 2) {
                            return true;
                        } else {
                            // end F
                            boolean end = (Boolean) m_fileTable.getValueAt(
                                    row, 3);

                            if (!end) {
                                if (column == 4) {
                                    return true;
                                }
                            }
                        }
                    }
                }

                return false;
            }
        };
        // Renderer for Object cells that getCellRenderer does not claim, which with this model is
        // the path column; it paints rows whose file is flagged missing in red.
        m_fileTable.setDefaultRenderer(Object.class, new CustomCellRenderer());

        m_fileTable_columns = new TableColumn[] {
                m_fileTable.getColumnModel().getColumn(0),
                m_fileTable.getColumnModel().getColumn(1),
                m_fileTable.getColumnModel().getColumn(2),
                m_fileTable.getColumnModel().getColumn(3),
                m_fileTable.getColumnModel().getColumn(4)
            };
        // Keeps the delete button in step with the selection: a singular label for one row and a
        // plural one otherwise, and enabled only when at least one row is selected.
        m_fileTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {

                    @Override
                    public void valueChanged(final ListSelectionEvent arg0) {
                        int[] rows = m_fileTable.getSelectedRows();
                        if ((rows != null) && (rows.length == 1)) {
                            m_deleteRows.setText("Delete File");
                        } else {
                            m_deleteRows.setText("Delete Files");
                        }
                        m_deleteRows.setEnabled((rows != null)
                                && (rows.length > 0));
                    }

                });
        // Widths are applied by position, so m_fileTable_columns and m_fileTable_prefWidth must
        // both hold five entries in column order.
        for (int i = 0; i < 5; i++) {
            m_fileTable_columns[i].setPreferredWidth(m_fileTable_prefWidth[i]);
        }

        // Delete removes the selected rows together with their existence flags. Indices are sorted
        // and removed from the highest down, so earlier removals don't shift indices still to
        // come; for selection {1,3}, row 3 goes first, then row 1. Vector.remove receives an int
        // here, so it removes by position, not by value.
        m_fileTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    int[] selRows = m_fileTable.getSelectedRows();
                    Vector<Boolean> nFE =
                            new Vector<Boolean>(Arrays.asList(m_filesExist));
                    Arrays.sort(selRows);

                    for (int i = selRows.length - 1; i >= 0; i--) {
                        m_fileTable_tableModel.removeRow(selRows[i]);
                        nFE.remove(selRows[i]);
                    }
                    m_filesExist = nFE.toArray(new Boolean[]{});
                }
                // Ctrl+A selects all rows. The modifier value must equal CTRL_MASK exactly, so a
                // combination such as Ctrl+Shift+A does not match.
                if (e.getModifiers() == InputEvent.CTRL_MASK) {
                    if (e.getKeyCode() == KeyEvent.VK_A) {
                        m_fileTable.selectAll();
                    }
                }
            }
        });
        // Toggles Boolean cells on click, because isCellEditable refuses columns 1 and 3. A click
        // on End is ignored while import-all is set for that row. The repaint refreshes the
        // enabled look that the renderers give the row's other cells.
        m_fileTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(final MouseEvent e) {
                final int col = m_fileTable.columnAtPoint(e.getPoint());

                if (col == 1 || col == 3) {
                    final int row = m_fileTable.rowAtPoint(e.getPoint());
                    if (col == 3) {
                        // check if import all structures is selected.
                        // if so, don't allow to check this field.
                        Object impallval =
                                m_fileTable_tableModel.getValueAt(row, 1);
                        if (impallval instanceof Boolean) {
                            boolean v = ((Boolean) impallval).booleanValue();
                            if (v) {
                                // don't allow it to be changed
                                return;
                            }
                        }
                    }
                    Object val =
                            m_fileTable_tableModel.getValueAt(row, col);
                    // Non-Boolean values are left as they are.
                    if ((val instanceof Boolean)) {
                        boolean v = ((Boolean) val).booleanValue();
                        m_fileTable_tableModel.setValueAt(new Boolean(!v), row,
                             col);

                    }
                    m_fileTable.repaint();
                }
            }

        });
        // Multiple intervals are allowed, so the move and delete actions can receive scattered
        // selections.
        m_fileTable.setRowSelectionAllowed(true);
        m_fileTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Column order must stay fixed, since the renderers, editability checks and saving all
        // address columns by index.
        m_fileTable.getTableHeader().setReorderingAllowed(false);

        // rejects non-numeric and values below 1
        fce = new NumberCellEditor() {
            // Validates before committing. Text that is not an integer, or is below 1, gets a red
            // border, is selected and refocused, an alert is shown, and returning false keeps the
            // editor open. Only a positive integer reaches super.stopCellEditing, which passes the
            // value on to the table's editingStopped. A ClassCastException from a non-String value
            // also keeps editing.
            @Override
            public boolean stopCellEditing() {
                try {
                    final int row = m_fileTable.getEditingRow();
                    final int col = m_fileTable.getEditingColumn();

                    final String editingValue = (String) getCellEditorValue();
                    boolean notNumber = false;
                    try {
                        Integer.valueOf(editingValue);
                    } catch (NumberFormatException nfe) {
                        notNumber = true;
                    }
                    int newVal = 0;
                    if (!notNumber) {
                        final String newValStr =
                            m_fileTable.getCellEditor(row, col)
                            .getCellEditorValue().toString();
                        newVal =  Integer.valueOf(newValStr);
                    }

                    if (notNumber || newVal < 1) {
                        final JTextField textField = (JTextField) getComponent();
                        textField.setBorder(new LineBorder(Color.red));
                        textField.selectAll();
                        textField.requestFocusInWindow();

                        JOptionPane.showMessageDialog(null, "Please enter a correct number", "Alert!",
                                                    JOptionPane.ERROR_MESSAGE);

                        return false;
                    }
                } catch (ClassCastException exception) {
                    // shouldn't happen
                    return false;
                 }
                return super.stopCellEditing();
             }
        };
        // Default editor for Object cells; since all model columns report Object, it serves every
        // editable cell, which means columns 2 and 4.
        m_fileTable.setDefaultEditor(Object.class, fce);
        fileTable_scrollPane = new JScrollPane(m_fileTable);
        // The minimum size keeps a few rows of the table visible when the dialog shrinks.
        fileTable_scrollPane.setMinimumSize(new Dimension(120, 155));

        fileTable_panel = new JPanel(new BorderLayout());
        final TitledBorder m_propBorder =
                BorderFactory.createTitledBorder(BorderFactory
                        .createLineBorder(new Color(100, 100, 100), 2),
                        " Properties ");
        // Titled border that groups the table and the action buttons.
        fileTable_panel.setBorder(m_propBorder);
        fileTable_panel.add(fileTable_scrollPane, BorderLayout.CENTER);


        // up/down buttons
        JPanel actionsTable_panel = new JPanel();
        actionsTable_panel.setLayout(new BoxLayout(actionsTable_panel,
                BoxLayout.Y_AXIS));
        final TitledBorder m_actionsTableBorder =
                BorderFactory.createTitledBorder(BorderFactory
                 .createLineBorder(new Color(100, 100, 100), 1),
                 " Actions ");
        actionsTable_panel.setBorder(m_actionsTableBorder);

        // Up moves each selected row one place up. Selected rows arrive in ascending order, and a
        // row already packed against the top (sr[i] <= i) stays and is reselected. For selection
        // {0,1,3}, rows 0 and 1 stay and row 3 moves to 2. moveExistFlag mirrors each move in
        // m_filesExist.
        JButton m_up = new JButton("Up");
        m_up.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {

                int[] sr = m_fileTable.getSelectedRows();
                // The selection is cleared first and rebuilt from the rows' new positions, because
                // sr holds the indices from before the moves.
                m_fileTable.clearSelection();
                for (int i = 0; i < sr.length; i++) {
                    if (sr[i] > i) {
                        m_fileTable_tableModel.moveRow(sr[i], sr[i],
                            sr[i] - 1);
                        moveExistFlag(sr[i], sr[i] - 1);
                        m_fileTable.addRowSelectionInterval(sr[i] - 1,
                            sr[i] - 1);
                    } else {
                        m_fileTable.addRowSelectionInterval(i, i);
                    }
                }

            }

        });

        m_up.setAlignmentX(JButton.CENTER_ALIGNMENT);
        actionsTable_panel.add(m_up);

        JButton m_down = new JButton("Down");
        m_down.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {

                // Down walks the selection from the bottom, and pl counts the rows already
                // handled, so rows - pl is the lowest place still free. With 5 rows and selection
                // {2,4}, row 4 is already last and stays, then row 2 moves to 3.
                int[] sr = m_fileTable.getSelectedRows();
                final int rows = m_fileTable.getRowCount();
                m_fileTable.clearSelection();
                int pl = 1;
                for (int i = sr.length - 1; i >= 0; i--) {
                    if (sr[i] < (rows - pl)) {
                        m_fileTable_tableModel.moveRow(sr[i], sr[i],
                             sr[i] + 1);
                        moveExistFlag(sr[i], sr[i] + 1);

                        m_fileTable.addRowSelectionInterval(sr[i] + 1,
                             sr[i] + 1);
                    } else {
                        m_fileTable.addRowSelectionInterval((rows - pl),
                             (rows - pl));
                    }
                    pl++;
                }

            }

        });

        m_down.setAlignmentX(JButton.CENTER_ALIGNMENT);
        actionsTable_panel.add(m_down);

        JButton m_top = new JButton("Top");
        m_top.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {

                // Top moves the i-th selected row to index i. Going in ascending order works
                // because moving a row upward shifts only rows above its old place, so the later,
                // lower selected indices stay valid. Selection {2,4} sends row 2 to 0, then row 4
                // to 1.
                int[] sr = m_fileTable.getSelectedRows();
                m_fileTable.clearSelection();

                for (int i = 0; i < sr.length; i++) {
                    m_fileTable_tableModel.moveRow(sr[i], sr[i], i);
                    moveExistFlag(sr[i], i);
                    m_fileTable.addRowSelectionInterval(i, i);
                }

            }

        });

        m_top.setAlignmentX(JButton.CENTER_ALIGNMENT);
        actionsTable_panel.add(m_top);
        JButton m_bottom = new JButton("Bottom");
        m_bottom.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {

                // Bottom fills the last places from the end: the last selected row goes to rows-1,
                // the one before to rows-2, and so on. Moving a row down shifts only rows below
                // its old place, so the smaller indices still to come stay valid. With 5 rows and
                // {0,2}, row 2 goes to 4, then row 0 to 3.
                int[] sr = m_fileTable.getSelectedRows();
                final int rows = m_fileTable.getRowCount();
                m_fileTable.clearSelection();
                int pl = 1;
                for (int i = sr.length - 1; i >= 0; i--) {
                    final int plc = rows - pl;
                    m_fileTable_tableModel.moveRow(sr[i], sr[i], plc);
                    moveExistFlag(sr[i], plc);

                    m_fileTable.addRowSelectionInterval(plc, plc);

                    pl++;
                }

            }

        });

        m_bottom.setAlignmentX(JButton.CENTER_ALIGNMENT);
        actionsTable_panel.add(m_bottom);

        fileTable_panel.add(actionsTable_panel, BorderLayout.EAST);

        m_dialogPanel.add(fileTable_panel);

        // All panels sit on a single tab named Settings.
        super.addTab("Settings", m_dialogPanel);
    }

    /**
     * Creates panel for input filename.
     *
     * @return JPanel to pass to constructor
     */
    private JPanel createFileNamePanel() {
        // Lays out the hint naming the supported extensions and the browse button in a horizontal
        // box 70 pixels high, then adds the delete button and wires both buttons. The panel's
        // minimum and maximum sizes pin its height at 70 across the full width.
        final JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory
                .createTitledBorder(BorderFactory.createEtchedBorder()));

        final Box fileBox = Box.createHorizontalBox();

        final JButton browse = new JButton("Add File(s)...");
        final int buttonHeight = browse.getPreferredSize().height;

        fileBox.add(Box.createHorizontalGlue());
        final JPanel fileLabelBox = new JPanel();
        final GridBagLayout gridbag = new GridBagLayout();
        final GridBagConstraints c = new GridBagConstraints();
        fileLabelBox.setLayout(gridbag);
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.weightx = 1.0;

        final JPanel fillP = new JPanel();
        gridbag.setConstraints(fillP, c);
        fileLabelBox.add(fillP);

        c.weightx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;

        // The hint lists the same four extensions that the chooser filter and saveSettingsTo
        // accept.
        final JLabel lab = new JLabel("(supports .sdf, .sd, .sd.gz, .sdf.gz)");
        c.weightx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(lab, c);
        fileLabelBox.add(lab);
        fileBox.add(fileLabelBox);
        fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));

        fileBox.add(browse);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;

        c.weightx = 1.0;

        final JLabel dummyLabel = new JLabel("");
        gridbag.setConstraints(dummyLabel, c);

        fileBox.add(dummyLabel);

        fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        fileBox.add(Box.createVerticalStrut(70));
        fileBox.add(Box.createHorizontalGlue());

        panel.add(fileBox);
        panel.setMaximumSize(new Dimension(PANEL_WIDTH, 70));
        panel.setMinimumSize(new Dimension(PANEL_WIDTH, 70));

        // Starts disabled and is enabled by the table's selection listener. Its action repeats the
        // Delete key logic, removing rows by index from the highest down in both the model and
        // m_filesExist.
        m_deleteRows = new JButton("Delete Files");
        panel.add(m_deleteRows);
        m_deleteRows.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                int[] selRows = m_fileTable.getSelectedRows();
                Vector<Boolean> nFE =
                        new Vector<Boolean>(Arrays.asList(m_filesExist));
                Arrays.sort(selRows);

                for (int i = selRows.length - 1; i >= 0; i--) {
                    m_fileTable_tableModel.removeRow(selRows[i]);

                    nFE.remove(selRows[i]);
                }
                m_filesExist = nFE.toArray(new Boolean[]{});
            }
        });
        m_deleteRows.setEnabled(false);

        browse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Chooses the start folder from the newest history entry. An existing directory is
                // used as it is; otherwise its parent is used when that parent exists, and failing
                // that the entry itself. For example, an existing file "/data/a.sdf" opens the
                // chooser in "/data". With no history the working directory is used.
                String newFile = "";
                String[] hist = SDFileReaderNodeModel.getFileHistory();
                String absPath = "";
                JFileChooser chooser;
                if (hist.length > 0) {
                    absPath = new File(hist[0]).getParent();
                    newFile = hist[0];
                    File histFile = new File(hist[0]);
                    // unless the last entry is an existing directory,
                    // start in its parent directory
                    if ((!histFile.exists() || histFile.isFile())
                            && absPath != null && new File(absPath).exists()) {
                        newFile = absPath;
                    }
                    chooser = new JFileChooser(newFile);
                } else {
                    chooser =
                            new JFileChooser(System.getProperty("user.dir"));
                }

                // Several files can be picked at once, and the filter shows files ending in the
                // listed extensions.
                chooser.setMultiSelectionEnabled(true);

                // add a file filter for SDF files
                chooser.setFileFilter(new SKFileFilter(new String[]{
                    ".sdf", ".sd", ".sd.gz", ".sdf.gz"
                }, "SDF Molecules"));

                int returnVal =
                        chooser.showOpenDialog(getPanel().getParent());

                // Cancelling or closing the chooser leaves the table unchanged.
                if (returnVal == JFileChooser.APPROVE_OPTION) {

                    final File[] f = chooser.getSelectedFiles();

                    // generate the string of selected paths
                    final int numfiles = f.length;

                    String[] paths = new String[numfiles];
                    for (int i = 0; i < numfiles; i++) {
                        paths[i] = f[i].toString();
                    }

                    // The flag array is grown by the number of chosen files first. In the loop,
                    // each flag is written at the current row count just before addRow appends
                    // that row, so flag i stays paired with row i. New rows default to import all,
                    // start 1, import to end and total 1, and each path is added to the reader's
                    // file history.
                    if (paths != null) {
                        // add the files to the table
                        Boolean[] fE = new
                                Boolean[m_filesExist.length + paths.length];
                        System.arraycopy(m_filesExist, 0, fE, 0,
                                m_filesExist.length);
                        m_filesExist = fE;
                        for (int i = 0; i < paths.length; i++) {
                            m_filesExist[m_fileTable_tableModel.
                                getRowCount()] = new Boolean(f[i].exists());
                            m_fileTable_tableModel.addRow(new Object[] {
                                    paths[i], new Boolean(true), new Integer(1),
                                    new Boolean(true), new Integer(1) });
                            SDFileReaderNodeModel.addToFileHistory(paths[i]);
                        }
                    }
                } else {
                    // they canceled
                    return;
                }

            }
        });

        return panel;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void itemStateChanged(final ItemEvent e) {
    }

    /**
     * Builds the hint and analysis-warning widgets; m_analyzeWarn is created here so that
     * setAnalWarningText, which loadSettingsFrom calls, has a label to write to.
     */
    private JPanel createWarningPanel() {

        final JPanel panel = new JPanel();
        // ///////////////////////////////////
        // TEXT INSTRUCTION
        // ///////////////////////////////////

        Box hintBox = Box.createHorizontalBox();
        Box worn = Box.createHorizontalBox();
        hintBox.add(Box.createGlue());
        hintBox.add(new JLabel("Click column header to change "
                + "column properties (* = name/type user settings)"));
        hintBox.add(Box.createGlue());

        // Analyze Warning
        // //////////////////////////////////////////
        m_analyzeWarn =
                new JLabel("");
        // The warning text is red, and the 25-pixel strut keeps the row's height while the text is
        // empty.
        m_analyzeWarn.setForeground(Color.red);
        JPanel analBox = new JPanel();
        analBox.setLayout(new BoxLayout(analBox, BoxLayout.X_AXIS));
        analBox.add(Box.createHorizontalGlue());
        analBox.add(m_analyzeWarn);
        analBox.add(Box.createVerticalStrut(25));
        analBox.add(Box.createHorizontalGlue());

        return panel;

    }

    /**
     * Creates the whitespace check box and the red error row and stacks them in a result panel.
     * The grid panel's maximum height is 90 plus 70, or 160 pixels, at full panel width.
     */
    private JPanel createSettingsPanel() {
        final int buttonHeight = 70;

        // ///////////////////////////////////
        // Comment Checkboxes
        // ///////////////////////////////////
        final JLabel fl = new JLabel("Single line comment:");

        m_ignoreWS = new JCheckBox("ignore spaces and tabs");

        m_ignoreWS
                .setToolTipText("If checked, whitespaces (spaces and tabs) "
                        + "will be discarded (if not quoted)");

        final JPanel panel = new JPanel();
        final GridBagLayout gridbag = new GridBagLayout();
        panel.setLayout(gridbag);

        final GridBagConstraints c = new GridBagConstraints();

        int componentsHeight = 90;

        componentsHeight += buttonHeight;

        panel.setMaximumSize(new Dimension(PANEL_WIDTH, componentsHeight));
 
        // Toggling the whitespace box reloads the settings and refreshes the preview through
        // ignoreWSChanged.
        m_ignoreWS.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                ignoreWSChanged();
            }
        });

        // ///////////////////////////
        // PANEL
        // ///////////////////////////
        m_errorLabel =
                new JLabel(
                        "");
        m_errorLabel.setForeground(Color.red);
        // Same layout as the warning row: centred red text, with a 25-pixel strut so the row keeps
        // its height when the label is empty.
        final JPanel errorBox = new JPanel();
        errorBox.setLayout(new BoxLayout(errorBox, BoxLayout.X_AXIS));
        errorBox.add(Box.createHorizontalGlue());
        errorBox.add(m_errorLabel);
        errorBox.add(Box.createVerticalStrut(25));
        errorBox.add(Box.createHorizontalGlue());

        // ///////////////////////////
        // OVERALL RESULT PANEL
        // ///////////////////////////
        final JPanel result = new JPanel();
        result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
        result.add(panel);
        result.add(errorBox);

        return result;
    }

    /**
     * Both hooks ignore which setting changed and run the same reload and preview refresh.
     */
    protected void ignoreWSChanged() {
        analyzeDataFileAndUpdatePreview(true);
    }

    protected void commentSettingsChanged() {
        analyzeDataFileAndUpdatePreview(true);
    }

    /** Hook for type-specific settings; currently does nothing.
     */
    private void loadSpecialSettings() {}

    /**
     * One flag per table row telling whether that file existed when it was added or loaded.
     * CustomCellRenderer reads it by row index, so every add, delete and move of rows must make
     * the matching change here. It stays null until settings are loaded.
     */
    Boolean[] m_filesExist = null;

    /**
     * Moves one flag from position from to position to, the way DefaultTableModel.moveRow moves a
     * single row. With flags [a,b,c,d], from 3 and to 1, removing d gives [a,b,c] and inserting it
     * at 1 gives [a,d,b,c]. Does nothing when the array is null or either index is past its end.
     */
    private void moveExistFlag(final int from, final int to) {
        if (m_filesExist == null || from >= m_filesExist.length || to >= m_filesExist.length) {
            return;
        }
        Vector<Boolean> v = new Vector<Boolean>(Arrays.asList(m_filesExist));
        v.add(to, v.remove(from));
        m_filesExist = v.toArray(new Boolean[]{});
    }

    /**
     * To render the table, depending if something is wrong in the line.
     *
     */
    public class CustomCellRenderer extends DefaultTableCellRenderer {
        // This method is called each time a cell in a column
        // using this renderer needs to be rendered.
        @Override
        public Component getTableCellRendererComponent(final JTable table,
                                                   final Object value,
                                                   final boolean isSelected,
                                                   final boolean hasFocus,
                                                   final int row,
                                                   final int column) {
            // 'value' is value contained in the cell located at
            // (rowIndex, vColIndex)

            if (isSelected) {
                // cell (and perhaps other cells) are selected
                super.setBackground(table.getSelectionBackground());
            } else {
                super.setBackground(table.getBackground());
            }

            // The foreground is red when the row's flag is false and black otherwise, including
            // rows beyond the end of the flag array; the background follows the table's selection
            // colours.
            if (m_filesExist != null && row < m_filesExist.length) {
                if (!m_filesExist[row]) {
                    // red
                    super.setForeground(new Color(255, 0, 0));
                } else {
                    super.setForeground(Color.BLACK);
                }
            } else {
                super.setForeground(Color.BLACK);
            }

            // Set the value of this cell as the text of the label
            setFont(table.getFont());
            // setValue puts the value's text on the label, and this one component is returned for
            // every cell.
            setValue(value);
            return this;
        }

    }


    /**
     * Loads the two check boxes, rebuilds m_frSettings from the stored settings, empties the table
     * and refills it row by row. Missing per-file arrays default to import all, import to end,
     * start 1 and total 1, each sized to the file count. Start and total go in as strings, which
     * saveSettingsTo parses through toString like the Integer cells added by the browse button.
     */
    @Override
    /** Loads the settings and fills the file table.
     */
    protected void  loadSettingsFrom(final NodeSettingsRO st,
                                        final DataTableSpec[] spec)
            throws NotConfigurableException {
        assert (st != null) && (spec != null);

        m_loadIntoOneCell.loadSettingsFrom(st, spec);
        m_loadEachIntoOneCell.loadSettingsFrom(st, spec);
        SDFileReaderNodeModel.getFileHistory();
        try {
            // An InvalidSettingsException yields default settings; any other exception is printed
            // and the previous m_frSettings is kept.
            m_frSettings = new SDFileReaderNodeSettings(st);
        } catch (InvalidSettingsException ice) {
            // happens when updating the settings
            // probably new settings are missing
            m_frSettings = new SDFileReaderNodeSettings();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        /* clear the table */
        while (m_fileTable_tableModel.getRowCount() > 0) {
            // Rows are removed from index 0 until none remain.
            m_fileTable_tableModel.removeRow(0);
        }
        try {
            String[] strs = m_frSettings.getDataFileLocations();
            // The existence flags come from the settings, so red marking reflects what was
            // recorded there.
            m_filesExist = m_frSettings.getDataFileLocationsExists();
            // Each per-file array is read only if its key is present; otherwise it stays null and
            // gets the default fill below.
            boolean[] importAllStructures = st.containsKey("importAll")
                    ? st.getBooleanArray("importAll") : null;

            if (importAllStructures == null) {
                importAllStructures = new boolean[strs.length];
                Arrays.fill(importAllStructures, true);
            }
            boolean[] importToEnd = st.containsKey("importToEnd")
                    ? st.getBooleanArray("importToEnd") : null;

            if (importToEnd == null) {
                importToEnd = new boolean[strs.length];
                Arrays.fill(importToEnd, true);
            }

            int[] startLigand =  st.containsKey("startLigand")
                    ? st.getIntArray("startLigand") : null;

            if (startLigand == null) {
                startLigand = new int[strs.length];
                Arrays.fill(startLigand, 1); // ligand start at 1
            }

            int[] totalLigand = st.containsKey("totalLigand")
                    ? st.getIntArray("totalLigand") : null;

            if (totalLigand == null) {
                totalLigand = new int[strs.length];
                Arrays.fill(totalLigand, 1); // ligand total at 1
            }

            // only fill the table if the arrays match the file count
            if (importAllStructures != null && importToEnd != null
                    && startLigand != null && totalLigand != null
                    && (importAllStructures.length == strs.length)
                    && (importToEnd.length == strs.length)
                    && (startLigand.length == strs.length)) {
                // Adds one row per stored location, in the order saveSettingsTo wrote them.
                for (int i = 0; i < strs.length; i++) {
                    m_fileTable_tableModel.addRow(new Object[] {
                            strs[i], new Boolean(importAllStructures[i]),
                            (new Integer(startLigand[i])).toString(),
                            new Boolean(importToEnd[i]),
                            (new Integer(totalLigand[i])).toString()});
                }
            }
        } catch (InvalidSettingsException e) {
            // do nothing
        }


        // With no locations, the load goes through analyzeDataFileAndUpdatePreview, which calls
        // loadSettings(false); the nesting stops there because false skips that call.
        if (m_frSettings.getDataFileLocations() != null) {
            loadSettings(false);
        } else {
            loadSettings(true);
        }

        // clean up warning panel
        setAnalWarningText("");

        // The final refresh clears the error label.
        updatePreview();
    }

    /**
     * Checks run in order, and any failure throws InvalidSettingsException, which stops the save.
     * Each path must convert to a file URL and exist. A cell still being edited must hold a
     * positive integer. The files must open as readers. Each location must end with one of the
     * four SD extensions, checked case-insensitively.
     */
    @Override
    /** Checks if there is the input file and saves all the other properties,
     * even though those are not changed.
     */
    protected void saveSettingsTo(final NodeSettingsWO st)
        throws InvalidSettingsException {
        m_loadIntoOneCell.saveSettingsTo(st);
        m_loadEachIntoOneCell.saveSettingsTo(st);

        // get the file names
        String[] dataStr =  new String[m_fileTable_tableModel.getRowCount()];
        // Each path becomes the string form of its file URL, and these strings are what "DataURL"
        // and the settings store.
        for (int i = 0; i < m_fileTable_tableModel.getRowCount(); i++) {
            final File f =
                    new File(m_fileTable_tableModel.getValueAt(i, 0)
                            .toString());
            try {
                dataStr[i] =
                        (f).toURL().toString();
            } catch (final Exception ex) {
                throw new InvalidSettingsException("Invalid file "
                        + f.toString());
            }
            // check that the file exists
            if (!(f).exists()) {
                // A file that is missing on disk fails the save; the message shows its URL form.
                throw new InvalidSettingsException("Invalid file "
                        + dataStr[i]);
            }
        }

        // check if the numeric values are good

        boolean shouldThrowDown = false;
        // An edit still open in a numeric cell is not yet in the model. If the editor text parses
        // to an integer of at least 1, stopCellEditing commits it so the loop below reads it.
        // Otherwise the cell is set back to its model value and the save fails. Exceptions in this
        // check are swallowed.
        try {
             int column = m_fileTable.getEditingColumn();
             int row = m_fileTable.getEditingRow();
             if (column >= 0 && row >= 0) {
                 TableCellEditor cellEditor = m_fileTable.getCellEditor(row, column);
                 if (cellEditor != null) {
                     String cellStr = m_fileTable.getValueAt(row, column).toString();
                     String newValStr = cellEditor.getCellEditorValue().toString();
                     // -1 stays in place when the text does not parse, so unparsable text counts
                     // as below 1.
                     int newVal = -1;
             try {
                           newVal = Integer.valueOf(newValStr);
             } catch (Exception e) {
                    /* ignore */
             }
             if (newVal < 1) {
                           m_fileTable.setValueAt(new Integer(cellStr), row, column);
                           shouldThrowDown = true;
                   } else {
                           // stop editing (which will save the value)
                   fce.stopCellEditing();
             }
                 }
             }
        } catch (Exception e) {
             // ignore
         }
        if (shouldThrowDown) {
            throw new InvalidSettingsException("Bad value in numerical fields");
        }



        // The locations must be set before createNewInputReaders, which opens them.
        m_frSettings.setDataFileLocations(dataStr);

        // file options
        m_frSettings.m_importAllStructures =
                new boolean[m_fileTable_tableModel.getRowCount()];
        m_frSettings.m_importToEnd =
                new boolean[m_fileTable_tableModel.getRowCount()];
        m_frSettings.m_startLigand =
                new int[m_fileTable_tableModel.getRowCount()];
        m_frSettings.m_totalLigand =
                new int[m_fileTable_tableModel.getRowCount()];
        // Fills one entry per row from the model: Boolean columns are unboxed, and the numeric
        // columns are parsed from their text, which handles both Integer cells and String cells.
        for (int i = 0; i < m_fileTable_tableModel.getRowCount(); i++) {
            m_frSettings.m_importAllStructures[i] =
                    ((Boolean) m_fileTable_tableModel.getValueAt(i, 1))
                    .booleanValue();
            m_frSettings.m_startLigand[i] =
                 Integer.valueOf((m_fileTable_tableModel.getValueAt(i, 2))
                   .toString()).intValue();
            m_frSettings.m_importToEnd[i] =
                    ((Boolean) m_fileTable_tableModel.getValueAt(i, 3))
                    .booleanValue();
            m_frSettings.m_totalLigand[i] =
                 Integer.valueOf((m_fileTable_tableModel.getValueAt(i, 4))
                   .toString()).intValue();
        }


        // The URL list is also written directly under the key "DataURL".
        st.addStringArray("DataURL", dataStr);
 
        Reader[] readers =  null;
        try {
            // Opening readers checks that every location can be read; an IOException or a null
            // result becomes InvalidSettingsException.
            readers = m_frSettings.createNewInputReaders();
        } catch (IOException ioe) {
            throw new InvalidSettingsException("I/O Error while accessing "
                    + "input files.");
        }
        if (readers == null) {
            throw new InvalidSettingsException("I/O Error while accessing '"
                    + m_frSettings.getDataFileLocations().toString() + "'.");
        }
        for (int i = 0; i < m_frSettings.getDataFileLocations().length; i++) {
            try {
                String fileName = m_frSettings.getDataFileLocations()[i].toString();
                String ext = "";
                // ext holds the text from the last dot on and is used only in the message. The
                // check itself tests the whole lower-cased name, so "A.SDF.GZ" passes and "a.mol"
                // fails; a name with no dot fails at once.
                if (fileName.lastIndexOf(".") >= 0) {
                    ext = fileName.substring(fileName.lastIndexOf("."));
                }
                ext = ext.toLowerCase();
                String fileNameLC = fileName.toLowerCase();
                if ((fileName.lastIndexOf(".") < 0)
                        || ((!fileNameLC.endsWith(".sdf")
                                && !fileNameLC.endsWith(".sd")
                                && !fileNameLC.endsWith(".sd.gz")
                                && !fileNameLC.endsWith(".sdf.gz")))) {
                    throw new InvalidSettingsException("I/O Error extension "
                            + "is not sdf, sdf.gz: extension='" + ext 
                            + "' for file: '"
                            + m_frSettings.getDataFileLocations()[i].toString() + "'.");
                }
            } catch (NullPointerException npe) {
                // A NullPointerException while reading a location is reported as an I/O error.
                throw new InvalidSettingsException("I/O Error while accessing '"
                    + m_frSettings.getDataFileLocations().toString() + "'.");
            }
        }
        // Writes the locations and per-file arrays through the settings object.
        m_frSettings.saveToConfiguration(st);
    }

    /** Reloads the settings and updates the preview.
     */
    protected void analyzeDataFileAndUpdatePreview(final boolean forceAnalyze) {

        // Reloads through loadSettings(false), which does not call back here, then refreshes the
        // preview.
        loadSettings(false);
        updatePreview();
    }

    /**
     * Clears the error label first and returns early when no file locations are set.
     */
    private void updatePreview() {
        setErrorLabelText("");
        if ((m_frSettings.getDataFileLocations() == null)
                || m_frSettings.getDataFileLocations().equals("")) {
            return;
        }
        return;
    }

    /**
     * @param loadFileLocation Load and show file location.
     */
    private void loadSettings(final boolean loadFileLocation) {
        // Passing true routes through analyzeDataFileAndUpdatePreview, which calls back with
        // false, so there is at most one nested call before loadSpecialSettings runs.
        assert m_frSettings != null;

        if (loadFileLocation) {
            analyzeDataFileAndUpdatePreview(true);
        }

        loadSpecialSettings();

    }

    /** Helper method that converts a text to a URL.
     * @param url the text to convert
     * @return The URL for the text.
     * @throws MalformedURLException
     *             If the text is empty.
     */
    static URL textToURL(final String url) throws MalformedURLException {
        // Null or empty text is rejected. Text that the URL constructor refuses, such as
        // "data/a.sdf" with no protocol, is read as a file path, made absolute against the working
        // directory and turned into a file URL.
        if ((url == null) || (url.equals(""))) {
            throw new MalformedURLException("Specify a not empty " + "valid URL");
        }

        URL newURL;
        try {
            newURL = new URL(url);
        } catch (final Exception e) {
            // try to interpret it as a file name.
            final File tmp = new File(url);
            newURL = tmp.getAbsoluteFile().toURL();
        }
        return newURL;
    }

    private void setErrorLabelText(final String text) {
        // get dialog to resize properly
        m_errorLabel.setText(text);

        // Invalidating and then validating makes the layout recompute, so the label resizes to fit
        // the new text.
        getPanel().invalidate();
        getPanel().validate();
    }

    private void setAnalWarningText(final String text) {
        // get dialog to resize properly
        m_analyzeWarn.setText(text);

        // Same relayout as the error label, with a repaint added.
        getPanel().invalidate();
        getPanel().validate();
        getPanel().repaint();
    }

    /**
     * Combo box renderer that sets the list tooltip to the full entry text and clips the displayed
     * text with an ellipsis to fit the cell width.
     */
    private static class MyComboBoxRenderer
                extends BasicComboBoxRenderer {

        @Override
        public Component getListCellRendererComponent(final JList list,
                                                      final Object value,
                                                      final int index,
                                                      final boolean isSelected,
                                                      final boolean cellHasFocus) {
            // add mouse over tool tip
            if (index > -1) {
                // Index -1 is the combo box's own display area, which gets no tooltip.
                list.setToolTipText(value.toString());
            }
            return super.getListCellRendererComponent(list, value, index,
                    isSelected, cellHasFocus);
        }

        /**
         * Shortens the text three characters at a time, always starting again from the original
         * string, until it fits the inner width or is down to five characters. A 40-character path
         * that fits at 28 goes through sizes 37, 34, 31 and 28.
         */
        @Override
        public String getText() {
            final Insets ins = getInsets();
            final int width = getWidth() - ins.left - ins.right;
            final String s = super.getText();
            final FontMetrics fm = getFontMetrics(getFont());
            String clipped = s;
            while ((clipped.length() > 5) && (fm.stringWidth(clipped) > width)) {
                clipped = format(s, clipped.length() - 3);
            }
            return clipped;
        }

        /**
         * Returns a string of exactly size characters. Up to 30 it keeps only the tail after
         * "..."; up to 55 it keeps the first 12 characters, "..." and the tail; above that it
         * keeps the first 28. Size 37 on a 40-character string gives 12 + 3 + 22 characters.
         * Strings already within size come back unchanged.
         */
        private String format(final String str, final int size) {
            if (str.length() <= size) {
                return str;
            }
            String result;
            if (size <= 30) {
                result = "..."
                        + str.substring(str.length() - size + 3,
                                                        str.length());
            } else if (size <= 55) {
                result = str.substring(0, 12)
                        + "..."
                        + str.subSequence(str.length() - size + 12 + 3,
                                          str.length());
            } else {
                result = str.substring(0, 28)
                        + "..."
                        + str.subSequence(str.length() - size + 28 + 3,
                                          str.length());
            }
            return result;
        }

      }
    
    /**
     * Centred renderer for the numeric columns. It shows as disabled the cells that isCellEditable
     * refuses: every numeric cell of a row with import-all set, and Total when import-to-end is
     * set.
     */
    class StringRenderer extends DefaultTableCellRenderer.UIResource {
        public StringRenderer() {
          super();
          setHorizontalAlignment(SwingConstants.CENTER);
        }

          @Override
          public Component getTableCellRendererComponent(JTable table, Object value,
              boolean isSelected, boolean hasFocus, int row, int column) {
                boolean isEnabled = false;
                // Column 1 is read through the table and column 3 through the model; both give the
                // same cell because column reordering is off and no row sorter is installed.
                boolean importAllStructs =
                    (Boolean) m_fileTable.getValueAt(row, 1);
                if (importAllStructs) {
                    isEnabled = false;
                } else {
                    if (column == 4) { // total is disabled when importing to the end
                        boolean end = (Boolean) m_fileTable_tableModel.getValueAt(row, 3);
                        if (!end) {
                            isEnabled = true;
                        }
                    } else {
                        isEnabled = true;
                    }
                }
                // setEnabled changes only how the label is painted; editing is still decided by
                // isCellEditable.
                this.setEnabled(isEnabled);
                return super.getTableCellRendererComponent(
                              table, value, isSelected, hasFocus, row, column);
          }
      }

      // Checkbox renderer without the default focus border
      class BooleanRenderer extends JCheckBox implements TableCellRenderer, UIResource {

          /** Public constructor for the table cell.
         */
          public BooleanRenderer() {
            super();
            setHorizontalAlignment(SwingConstants.CENTER);
            // Border painting is turned on so the focus and no-focus borders set in the renderer
            // are drawn.
            setBorderPainted(true);
          }

          @Override
          public Component getTableCellRendererComponent(JTable table, Object value,
              boolean isSelected, boolean hasFocus, int row, int column) {
                 boolean isEnabled = false;
                  // The import-all box in column 1 is enabled unconditionally, while the end box
                  // in column 3 is enabled only when import-all is off, matching the mouse
                  // listener that ignores clicks there.
                  if (column == 1) {
                      isEnabled = true;
                  } else {
                      boolean importAllStructs =
                          (Boolean) m_fileTable.getValueAt(row, 1);
                      isEnabled = !importAllStructs;
                  }
                this.setEnabled(isEnabled);

                // Selected rows take the table's selection colours so the check box blends with
                // the rest of the row.
                if (isSelected) {
                  setForeground(table.getSelectionForeground());
                  super.setBackground(table.getSelectionBackground());
                }
                else {
                  setForeground(table.getForeground());
                  setBackground(table.getBackground());
                }
                // A null value shows as unchecked.
                setSelected((value != null && ((Boolean)value).booleanValue()));

                // Only the focused cell gets the look-and-feel focus border; the others get the
                // empty border of the same width.
                if (hasFocus) {
                  setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
                } else {
                  setBorder(noFocusBorder);
                }

                return this;
          }

      }

}
