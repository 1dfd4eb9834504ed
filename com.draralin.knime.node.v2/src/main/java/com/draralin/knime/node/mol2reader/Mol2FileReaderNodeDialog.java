/*
 * Builds the Swing configuration tab for a KNIME node that reads mol2 files and moves the list of
 * chosen files with per-file import ranges between the dialog and the node settings. The
 * constructor stacks, from top to bottom, an add-files panel, a whitespace option with an error
 * line, a warning area and a five-column file table with Up/Down/Top/Bottom actions. The table
 * rows and the m_filesExist array are parallel, and every add, delete and move keeps the two
 * aligned. CustomCellRenderer reads that array to paint missing files in red. loadSettingsFrom
 * rebuilds the table from Mol2FileReaderNodeSettings, and saveSettingsTo commits any edit in
 * progress, checks the files, copies the table into the settings arrays and writes them.
 */
package com.draralin.knime.node.mol2reader;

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
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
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
 * Dialog pane with a single "Settings" tab. Its table has five columns: file name, import-all
 * flag, start index, to-end flag and total count. The two numeric columns are editable only when
 * the flags of their row allow it.
 */
class Mol2FileReaderNodeDialog extends NodeDialogPane implements
        ItemListener {

    /**
     * Pixel width of the struts placed on each side of the browse button in the file box.
     */
    private static final int HORIZ_SPACE = 10;

    private static final int COMP_HEIGHT = 30;

    /**
     * Used as both the minimum and maximum width of the stacked panels, so the vertical BoxLayout
     * can widen them to whatever width the dialog has.
     */
    private static final int PANEL_WIDTH = 5000;

    /**
     * Model stored under "load_into_one_cell". Its change listener unticks the other loading mode
     * so that at most one of the two is active.
     */
    private SettingsModelBoolean m_loadIntoOneCellSM;

    /**
     * Model stored under "load_each_into_one_cell". It is kept mutually exclusive with
     * m_loadIntoOneCellSM.
     */
    private SettingsModelBoolean m_loadEachIntoOneCellSM;

    /**
     * Check box component for the load-all mode. loadSettingsFrom and saveSettingsTo load and save
     * it directly.
     */
    private DialogComponentBoolean m_loadIntoOneCell;

    private DialogComponentBoolean m_loadEachIntoOneCell;

    /**
     * Starts as default settings. loadSettingsFrom replaces it, and saveSettingsTo fills its
     * arrays from the table before writing it out.
     */
    private Mol2FileReaderNodeSettings m_frSettings;

    private JPanel m_dialogPanel;

    /**
     * Toggling this box runs analyzeDataFileAndUpdatePreview through ignoreWSChanged.
     */
    private JCheckBox m_ignoreWS;

    /**
     * Column indices are fixed: 0 name, 1 import all (Boolean), 2 start, 3 to end (Boolean), 4
     * total. Header reordering is disabled so that view and model column indices stay equal.
     */
    private JTable m_fileTable;

    /**
     * Handles for the five columns, kept only to apply the preferred widths.
     */
    private TableColumn[] m_fileTable_columns;

    /**
     * Preferred pixel widths, matched by index to the five table columns.
     */
    int[] m_fileTable_prefWidth = { 232, 121, 54, 45, 62 };

    /**
     * Cells hold plain Objects. Rows added by the browse button store Integers in columns 2 and 4,
     * and loadSettingsFrom stores Strings there. saveSettingsTo parses both through toString.
     */
    private DefaultTableModel m_fileTable_tableModel;

    /**
     * Number editor installed as the default editor. saveSettingsTo also calls its stopCellEditing
     * to commit a value that is still being edited when OK is pressed.
     */
    private TableCellEditor fce;

    private JScrollPane fileTable_scrollPane;

    private JPanel fileTable_panel;

    /**
     * Red label shown under the settings panel. updatePreview clears it through setErrorLabelText.
     */
    private JLabel m_errorLabel;

    // warn label.
    private JLabel m_analyzeWarn;

    // button to remove row(s).
    private JButton m_deleteRows;

    /**
     * Border that BooleanRenderer uses for cells without focus, in place of the look-and-feel
     * focus highlight.
     */
    private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    /**
     * Centered renderer for the numeric columns, greyed out when the value
     * does not apply.
     */
    class StringRenderer extends DefaultTableCellRenderer.UIResource {

        /**
         * Centres the numbers in the start and total columns.
         */
        public StringRenderer() {
            setHorizontalAlignment(JLabel.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            // Greying follows the same rule as isCellEditable. When import-all is ticked, both
            // numeric cells are disabled. Otherwise start is enabled, and total is enabled only
            // while the to-end flag is clear. For example, a row with import-all false and to-end
            // true shows start active and total greyed.
            boolean isEnabled = false;
            // The cast relies on column 1 holding a Boolean, which holds for every row this dialog
            // adds.
            boolean importAllStructs = (Boolean) m_fileTable.getValueAt(row, 1);
            if (!importAllStructs) {
                if (column == 4) {
                    boolean end =
                            (Boolean) m_fileTable_tableModel.getValueAt(row, 3);
                    if (!end) {
                        isEnabled = true;
                    }
                } else {
                    isEnabled = true;
                }

            }
            // Must be reset on each call, because the same renderer instance paints every numeric
            // cell.
            setEnabled(isEnabled);
            return super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
        }
    }

    /**
     * Check box renderer for the boolean columns, greyed out when the value
     * does not apply.
     */
    class BooleanRenderer extends JCheckBox implements TableCellRenderer,
            javax.swing.plaf.UIResource {

        /**
         * JCheckBox does not paint its border by default. Turning this on lets the focus and
         * no-focus borders set per cell actually show.
         */
        public BooleanRenderer() {
            super();
            setHorizontalAlignment(JLabel.CENTER);
            setBorderPainted(true);
        }

        /*
         * boolean renderer.
         * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
         */
        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            // The import-all box in column 1 is always active. The to-end box in column 3 is
            // greyed whenever import-all is ticked for that row.
            boolean isEnabled = false;
            if (column == 1) {
                isEnabled = true;
            } else {
                boolean importAllStructs =
                        (Boolean) m_fileTable.getValueAt(row, 1);
                isEnabled = !importAllStructs;
            }
            setEnabled(isEnabled);

            if (isSelected) {
                setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            // A null cell is drawn as unticked.
            setSelected((value != null && ((Boolean) value).booleanValue()));

            if (hasFocus) {
                setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            } else {
                setBorder(noFocusBorder);
            }
            // One shared component paints every boolean cell, which is why enabled state, colours,
            // selection and border are all set again on each call.
            return this;
        }

    }

    /**
     * New pane for configuring the node.
     */
    Mol2FileReaderNodeDialog() {
        super();
        // Default settings serve until loadSettingsFrom supplies the saved ones.
        m_frSettings = new Mol2FileReaderNodeSettings();

        m_dialogPanel = new JPanel();
        m_dialogPanel.setLayout(new BoxLayout(m_dialogPanel, BoxLayout.Y_AXIS));

        // Each model is created and assigned to its field inside the component constructor call,
        // so field and component refer to the same model.
        m_loadIntoOneCell =
                new DialogComponentBoolean(m_loadIntoOneCellSM =
                        new SettingsModelBoolean("load_into_one_cell", false),
                        "Load All Files Into One Cell");
        m_loadEachIntoOneCell =
                new DialogComponentBoolean(m_loadEachIntoOneCellSM =
                        new SettingsModelBoolean("load_each_into_one_cell",
                                false), "Load Each File Into One Cell");

        // Keeps the two loading modes exclusive. If ticking load-all leaves load-each ticked too,
        // load-each is cleared.
        m_loadIntoOneCellSM.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                if (m_loadIntoOneCell.isSelected()
                        && m_loadEachIntoOneCell.isSelected()) {
                    m_loadEachIntoOneCellSM.setBooleanValue(false);
                }
            }
        });

        // Mirror of the listener above. Ticking load-each while load-all is ticked clears
        // load-all.
        m_loadEachIntoOneCellSM.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                if (m_loadEachIntoOneCell.isSelected()
                        && m_loadIntoOneCell.isSelected()) {
                    m_loadIntoOneCellSM.setBooleanValue(false);
                }
            }
        });

        // Glue at both ends centres the stacked panels vertically. The table panel is appended
        // later in the constructor, after the trailing glue.
        m_dialogPanel.add(Box.createVerticalGlue());
        m_dialogPanel.add(createFileNamePanel());
        m_dialogPanel.add(createSettingsPanel());
        m_dialogPanel.add(createWarningPanel());
        m_dialogPanel.add(Box.createVerticalGlue());

        // No methods are overridden here. Which cells can be edited is decided by the JTable
        // subclass below.
        m_fileTable_tableModel = new DefaultTableModel() {
        };
        m_fileTable_tableModel.addColumn("File Name");
        m_fileTable_tableModel.addColumn("Import all structures");
        m_fileTable_tableModel.addColumn("Start");
        m_fileTable_tableModel.addColumn("End");
        m_fileTable_tableModel.addColumn("Total");
        // Indexed by view column, which is safe because column reordering is turned off.
        final String[] columnToolTips = { "File Name", "Import all structures",
                "Start", "End", "Total" };
        final BooleanRenderer booleanRenderer = new BooleanRenderer();
        final StringRenderer stringRenderer = new StringRenderer();
        m_fileTable = new JTable(m_fileTable_tableModel) {

            /*
             * tooltip.
             * (non-Javadoc)
             * @see javax.swing.JComponent#getToolTipText(java.awt.event.MouseEvent)
             */
            @Override
            public String getToolTipText(final MouseEvent e) {
                // Shows the full text of the hovered cell, so long file paths can be read even
                // when the column is narrow.
                final int col =
                        m_fileTable.columnAtPoint(e.getPoint());
                final int row = m_fileTable.rowAtPoint(e.getPoint());

                return m_fileTable_tableModel.getValueAt(row, col)
                        .toString();
            }

            /*
             * (non-Javadoc)
             * @see javax.swing.JTable#createDefaultTableHeader()
             */
            @Override
            protected JTableHeader createDefaultTableHeader() {
                // Header tooltip looked up in columnToolTips by the column under the mouse.
                return new JTableHeader(columnModel) {
                    /*
                     * tooltip.
                     * (non-Javadoc)
                     * @see javax.swing.table.JTableHeader#getToolTipText(java.awt.event.MouseEvent)
                     */
                    @Override
                    public String getToolTipText(final MouseEvent e) {
                        final int col =
                                m_fileTable.columnAtPoint(e.getPoint());
                        return columnToolTips[col];
                    }
                };
            }

            /*
             * (non-Javadoc)
             * @see javax.swing.JTable#getCellRenderer(int, int)
             */
            @Override
            public TableCellRenderer getCellRenderer(final int row,
                    final int column) {
                // Check boxes for columns 1 and 3, centred numbers for 2 and 4. Column 0 falls
                // through to the default Object renderer, which is the CustomCellRenderer
                // installed below, so only file names turn red for missing files.
                if (column == 1 || column == 3) {
                    return booleanRenderer;
                } else if (column == 2 || column == 4) {
                    return stringRenderer;
                } else {
                    return super.getCellRenderer(row,
                            column);
                }
            }

            /*
             * called when cell edition stops (done or cancel).
             * (non-Javadoc)
             * @see javax.swing.JTable#editingStopped(javax.swing.event.ChangeEvent)
             */
            @Override
            public void editingStopped(final ChangeEvent e) {
                // Second check after the editor's own stopCellEditing. A value below 1 raises an
                // alert and returns before super.editingStopped, so the value is not stored and
                // the cell stays in editing mode.
                final int row = getEditingRow();
                final int col = getEditingColumn();
                if (row >= 0 && col >= 0) {
                    final String newValStr =
                            m_fileTable.getCellEditor(row, col)
                                    .getCellEditorValue()
                                    .toString();
                    final int newVal = Integer.valueOf(newValStr);
                    if (newVal < 1) {
                        JOptionPane.showMessageDialog(null,
                                "Please enter a correct value", "Alert!",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                // editing part stopped.
                super.editingStopped(e);
            }

            /*
             * (non-Javadoc)
             * @see javax.swing.JComponent#processKeyBinding(javax.swing.KeyStroke, java.awt.event.KeyEvent, int, boolean)
             */
            @Override
            protected boolean processKeyBinding(
                    final KeyStroke ks, final KeyEvent e,
                    final int condition, final boolean pressed) {
                // Records whether a key stroke started editing or switched to another editor
                // component. If so, the editor's text field is cleared, so the digits typed next
                // replace the old number instead of being appended to it.
                final boolean beforeIsEditing = isEditing();
                Component beforeEditingComponent = null;
                if (beforeIsEditing) {
                    beforeEditingComponent = getEditorComponent();
                }
                final boolean ret = super.processKeyBinding(ks, e, condition,
                        pressed);
                // isEditing maybe not update to date
                if ((isEditing() && !beforeIsEditing)
                        || beforeEditingComponent != getEditorComponent()) {
                    final TableCellEditor tce = getCellEditor();
                    if (tce != null) {
                        m_fileTable.getEditingRow();
                        if (tce instanceof DefaultCellEditor) {
                            final Component comp =
                                    ((DefaultCellEditor) tce).getComponent();
                            if (comp instanceof JTextField) {
                                ((JTextField) comp).setText("");
                            }
                        }
                    }
                }
                return ret;
            }

            /*
             * (non-Javadoc)
             * @see javax.swing.JTable#isCellEditable(int, int)
             */
            @Override
            public boolean isCellEditable(final int row, final int column) {
                // Only the numeric columns can ever be edited. Start is editable when import-all
                // is off, and total only when import-all and to-end are both off. The Boolean
                // columns return false here and are toggled by the mouse listener instead.
                if (column == 2 || column == 4) {
                    final boolean importAllStructs =
                            (Boolean) m_fileTable.getValueAt(row, 1);
                    if (!importAllStructs) {
                        if (column == 2) {
                            return true;
                        } else {
                            final boolean end =
                                    (Boolean) m_fileTable.getValueAt(row, 3);
                            if (!end && column == 4) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        };
        // Renderer used for column 0, the only column getCellRenderer leaves to the default.
        m_fileTable.setDefaultRenderer(Object.class,
                new CustomCellRenderer());
        m_fileTable_columns =
                new TableColumn[] {
                        m_fileTable.getColumnModel().getColumn(0),
                        m_fileTable.getColumnModel().getColumn(1),
                        m_fileTable.getColumnModel().getColumn(2),
                        m_fileTable.getColumnModel().getColumn(3),
                        m_fileTable.getColumnModel().getColumn(4) };
        // Labels the delete button in the singular for exactly one selected row and in the plural
        // otherwise. The button is enabled only while at least one row is selected.
        m_fileTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    public void valueChanged(final ListSelectionEvent arg0) {
                        final int[] rows = m_fileTable.getSelectedRows();
                        if (rows != null && rows.length == 1) {
                            m_deleteRows.setText("Delete File");
                        } else {
                            m_deleteRows.setText("Delete Files");
                        }
                        m_deleteRows.setEnabled(rows != null && rows.length > 0);
                    }
                });
        // Five columns and five widths, matched by index.
        for (int i = 0; i < 5; i++) {
            m_fileTable_columns[i]
                    .setPreferredWidth(m_fileTable_prefWidth[i]);
        }

        // handling key events.
        m_fileTable.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(final KeyEvent e) {
                // Delete key: selected rows are removed from the highest index down, so earlier
                // removals do not shift indices still waiting to be removed. For example, with
                // rows 1 and 3 selected, row 3 goes first, then row 1. Passing an int to
                // Vector.remove removes by index, which keeps the existence flags aligned with the
                // rows.
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    final int[] selRows =
                            m_fileTable.getSelectedRows();
                    final Vector<Boolean> nFE =
                            new Vector<Boolean>(Arrays
                                    .asList(m_filesExist));
                    Arrays.sort(selRows);
                    for (int i = selRows.length - 1; i >= 0; --i) {
                        m_fileTable_tableModel.removeRow(selRows[i]);
                        nFE.remove(selRows[i]);
                    }
                    m_filesExist = nFE.toArray(new Boolean[0]);
                }
                // Equality with CTRL_MASK means only Ctrl+A with no other modifier selects all
                // rows.
                if (e.getModifiers() == InputEvent.CTRL_MASK
                        && e.getKeyCode() == KeyEvent.VK_A) {
                    m_fileTable.selectAll();
                }
            }
        });

        // handling mouse clicks.
        m_fileTable.addMouseListener(new MouseAdapter() {

            /*
             * (non-Javadoc)
             * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
             */
            @Override
            public void mouseClicked(final MouseEvent e) {
                // Clicking a Boolean cell flips its value in the model, since those columns are
                // not editable. A click on the to-end box is ignored while import-all is ticked,
                // which matches its greyed state.
                final int col =
                        m_fileTable.columnAtPoint(e.getPoint());
                if (col == 1 || col == 3) {
                    final int row =
                            m_fileTable.rowAtPoint(e.getPoint());
                    if (col == 3) {
                        final Object impallval =
                                m_fileTable_tableModel.getValueAt(row, 1);
                        if (impallval instanceof Boolean) {
                            final boolean v = (Boolean) impallval;
                            if (v) {
                                return;
                            }
                        }
                    }
                    final Object val =
                            m_fileTable_tableModel
                                    .getValueAt(row, col);
                    if (val instanceof Boolean) {
                        final boolean v = (Boolean) val;
                        m_fileTable_tableModel.setValueAt(
                                new Boolean(!v), row, col);
                    }
                    // Repaints the whole table because flipping a flag changes whether the numeric
                    // cells in the same row are greyed.
                    m_fileTable.repaint();
                }
            }
        });

        // selection properties.
        m_fileTable.setRowSelectionAllowed(true);
        m_fileTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Renderers, editor, tooltips and listeners all address columns by fixed index, so header
        // reordering must stay off.
        m_fileTable.getTableHeader().setReorderingAllowed(false);

        // Rejects text that is not an integer, or an integer below 1. The field gets a red border,
        // its text is selected and keeps focus, an alert is shown, and false is returned so
        // editing continues. For example, "0" or "abc" is refused, while "7" is passed to
        // super.stopCellEditing and stored.
        fce = new NumberCellEditor() {
            @Override
            public boolean stopCellEditing() {
                try {
                    final int row = m_fileTable.getEditingRow();
                    final int col = m_fileTable.getEditingColumn();

                    final String editingValue = (String) getCellEditorValue();
                    boolean notNumber = false;
                    try {
                        Integer.valueOf(editingValue);
                    } catch (final NumberFormatException nfe) {
                        notNumber = true;
                    }
                    int newVal = 0;
                    if (notNumber == false) {
                        final String newValStr =
                                m_fileTable.getCellEditor(row,
                                        col).getCellEditorValue()
                                        .toString();
                        newVal = Integer.valueOf(newValStr);
                    }
                    if (notNumber || (newVal < 1)) {
                        final JTextField textField =
                                (JTextField) getComponent();
                        textField.setBorder(new LineBorder(Color.red));
                        textField.selectAll();
                        textField.requestFocusInWindow();
                        JOptionPane
                                .showMessageDialog(
                                        null,
                                        "Please enter a correct number",
                                        "Alert!",
                                        JOptionPane
                                                .ERROR_MESSAGE);
                        return false;
                    }
                } catch (final ClassCastException exception) {
                    // do nothing
                    return false;
                }
                return super.stopCellEditing();
            }
        };

        // Default editor for Object cells. In practice it serves columns 2 and 4, the only ones
        // isCellEditable allows.
        m_fileTable.setDefaultEditor(Object.class, fce);
        fileTable_scrollPane = new JScrollPane(m_fileTable);
        fileTable_scrollPane.setMinimumSize(new Dimension(120, 155));

        fileTable_panel = new JPanel(new BorderLayout());
        final TitledBorder m_propBorder =
                BorderFactory
                        .createTitledBorder(BorderFactory
                                .createLineBorder(
                                        new Color(100, 100, 100), 2),
                                " Properties ");
        fileTable_panel.setBorder(m_propBorder);
        fileTable_panel.add(fileTable_scrollPane,
                BorderLayout.CENTER);

        final JPanel actionsTable_panel = new JPanel();
        actionsTable_panel.setLayout(new BoxLayout(actionsTable_panel,
                BoxLayout.Y_AXIS));
        final TitledBorder m_actionsTableBorder =
                BorderFactory.createTitledBorder(BorderFactory
                        .createLineBorder(new Color(100, 100, 100), 1),
                        " Actions ");
        actionsTable_panel.setBorder(m_actionsTableBorder);
        final JButton m_up = new JButton("Up");
        m_up.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Handles selected rows in ascending order. A row moves up one only if sr[i] > i,
                // meaning the slot above it is not taken by an earlier selected row. For example,
                // with {0,1,3} selected, rows 0 and 1 are already packed at the top and stay,
                // while 3 moves to 2. The else branch reselects i, which equals sr[i] there.
                final int[] sr = m_fileTable.getSelectedRows();
                m_fileTable.clearSelection();
                for (int i = 0; i < sr.length; i++) {
                    if (sr[i] > i) {
                        m_fileTable_tableModel.moveRow(sr[i],
                                sr[i], sr[i] - 1);
                        // Moves the existence flag the same way so the red highlighting follows
                        // the row.
                        moveExistFlag(sr[i], sr[i] - 1);
                        m_fileTable.addRowSelectionInterval(
                                sr[i] - 1, sr[i] - 1);
                    } else {
                        m_fileTable.addRowSelectionInterval(i, i);
                    }
                }
            }
        });
        m_up.setAlignmentX(0.5f);
        actionsTable_panel.add(m_up);
        final JButton m_down = new JButton("Down");
        m_down.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Mirror of Up, working from the bottom. pl counts the bottom slots already
                // claimed by later selected rows. For example, with 5 rows and {2,4} selected, 4
                // is not below 5-1 and stays, then 2 is below 5-2 and moves to 3.
                final int[] sr = m_fileTable.getSelectedRows();
                final int rows = m_fileTable.getRowCount();
                m_fileTable.clearSelection();
                int pl = 1;
                for (int i = sr.length - 1; i >= 0; i--) {
                    if (sr[i] < rows - pl) {
                        m_fileTable_tableModel.moveRow(sr[i],
                                sr[i], sr[i] + 1);
                        moveExistFlag(sr[i], sr[i] + 1);
                        m_fileTable.addRowSelectionInterval(
                                sr[i] + 1, sr[i] + 1);
                    } else {
                        m_fileTable.addRowSelectionInterval(rows - pl,
                                rows - pl);
                    }
                    pl++;
                }
            }
        });
        m_down.setAlignmentX(0.5f);
        actionsTable_panel.add(m_down);
        final JButton m_top = new JButton("Top");
        m_top.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Moves the selected rows, in ascending order, to positions 0, 1 and so on. Each
                // move only shifts rows lying between the target and the source, so later selected
                // rows keep their indices. For example, {2,4} makes row 2 index 0 and row 4 index
                // 1.
                final int[] sr = m_fileTable.getSelectedRows();
                m_fileTable.clearSelection();
                for (int i = 0; i < sr.length; i++) {
                    m_fileTable_tableModel.moveRow(sr[i], sr[i], i);
                    moveExistFlag(sr[i], i);
                    m_fileTable.addRowSelectionInterval(i, i);
                }
            }
        });
        m_top.setAlignmentX(0.5f);
        actionsTable_panel.add(m_top);
        final JButton m_bottom = new JButton("Bottom");
        m_bottom.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Moves the selected rows, from the last one up, to rows-1, rows-2 and so on,
                // keeping their relative order at the bottom. For example, with 5 rows and {1,3}
                // selected, row 3 goes to 4 and row 1 then goes to 3.
                final int[] sr = m_fileTable.getSelectedRows();
                final int rows = m_fileTable.getRowCount();
                m_fileTable.clearSelection();
                int pl = 1;
                for (int i = sr.length - 1; i >= 0; i--) {
                    final int plc = rows - pl;
                    m_fileTable_tableModel.moveRow(sr[i],
                            sr[i], plc);
                    moveExistFlag(sr[i], plc);
                    m_fileTable.addRowSelectionInterval(plc, plc);
                    pl++;
                }
            }
        });
        m_bottom.setAlignmentX(0.5f);
        actionsTable_panel.add(m_bottom);
        fileTable_panel.add(actionsTable_panel,
                BorderLayout.EAST);

        m_dialogPanel.add(fileTable_panel);
        // Everything is added to a single tab.
        super.addTab("Settings", m_dialogPanel);
    }

    /**
     * @return the panel to be added at "File Name/Url".
     */
    private JPanel createFileNamePanel() {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createEtchedBorder()));

        // First box is containing the label showing the supported file
        // extensions and the button which calls the FileChooser.
        final Box fileBox = Box.createHorizontalBox();
        final JButton browse = new JButton("Add File(s)...");
        final int buttonHeight = browse.getPreferredSize().height;
        fileBox.add(Box.createHorizontalGlue());
        // This part of the box is in charge of the label.
        final JPanel fileLabelBox = new JPanel();
        final GridBagLayout gridbag = new GridBagLayout();
        final GridBagConstraints c = new GridBagConstraints();
        fileLabelBox.setLayout(gridbag);

        // The filler panel has horizontal weight 1 and the label has 0, so the filler takes the
        // spare width and pushes the label of supported suffixes to the right, next to the browse
        // button.
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.weightx = 1.0;
        final JPanel fillP = new JPanel();
        gridbag.setConstraints(fillP, c);
        fileLabelBox.add(fillP);
        c.weightx = 0.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        final JLabel lab = new JLabel(
                "(supports .mol2, .mol2.gz)");
        c.weightx = 0.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(lab, c);
        fileLabelBox.add(lab);
        fileBox.add(fileLabelBox);

        fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        // This part of the fileBox is containing the browse button
        fileBox.add(browse);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        final JLabel dummyLabel = new JLabel("");
        gridbag.setConstraints(dummyLabel, c);
        fileBox.add(dummyLabel);
        fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        // The 70-pixel vertical strut gives the box its height, which matches the fixed panel
        // height set below.
        fileBox.add(Box.createVerticalStrut(70));
        fileBox.add(Box.createHorizontalGlue());
        panel.add(fileBox);
        // Equal minimum and maximum sizes fix this panel's height at 70 pixels.
        panel.setMaximumSize(new Dimension(PANEL_WIDTH, 70));
        panel.setMinimumSize(new Dimension(PANEL_WIDTH, 70));

        m_deleteRows = new JButton("Delete Files");
        panel.add(m_deleteRows);

        // Same removal as the Delete key: rows are removed from the highest index down, and the
        // existence flags are removed at the same indices.
        m_deleteRows.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                final int[] selRows =
                        m_fileTable.getSelectedRows();
                final Vector<Boolean> nFE =
                        new Vector<Boolean>(Arrays.asList(m_filesExist));
                Arrays.sort(selRows);
                for (int i = selRows.length - 1; i >= 0; --i) {
                    m_fileTable_tableModel.removeRow(selRows[i]);
                    nFE.remove(selRows[i]);
                }
                m_filesExist = nFE.toArray(new Boolean[0]);
            }
        });
        // Stays disabled until the table selection listener sees a selected row.
        m_deleteRows.setEnabled(false);

        browse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Bring up file chooser
                String newFile = "";
                // Chooses the starting folder from the first entry in the node's file history. If
                // that entry is missing or is a file, and its parent folder exists, the chooser
                // opens in the parent. For example, an existing "/data/a.mol2" opens "/data". An
                // existing folder opens itself. With no history, the working directory is used.
                final String[] hist =
                        Mol2FileReaderNodeModel.getFileHistory();
                String absPath = "";
                JFileChooser chooser;
                if (hist.length > 0) {
                    absPath = new File(hist[0]).getParent();
                    newFile = hist[0];
                    final File histFile = new File(hist[0]);
                    if ((histFile.exists() == false || histFile.isFile()) &&
                            absPath != null && (new File(absPath)).exists()) {
                        // try to set the parent if exists (and
                        // it does not exists or it is a file)
                        newFile = absPath;
                    }
                    chooser =
                            new JFileChooser(newFile);
                } else {
                    chooser =
                            new JFileChooser(System
                                    .getProperty("user.dir"));
                }
                // enables multi selection.
                chooser.setMultiSelectionEnabled(true);
                chooser
                        .setFileFilter(
                                new SKFileFilter(new String[] { ".mol2", "mol2.gz"
                                }, "Mol2 Molecules"));
                // The dialog is anchored to the parent of this pane's panel.
                final int returnVal =
                        chooser.showOpenDialog(getPanel()
                                .getParent());
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    final File[] f = chooser.getSelectedFiles();
                    final String[] paths = new String[f.length];
                    for (int i = 0; i < f.length; ++i) {
                        paths[i] = f[i].toString();
                    }
                    if (paths != null) {
                        // Grows the flag array by the number of chosen files and keeps the old
                        // flags. Each new flag is written at the current row count just before the
                        // matching addRow. For example, with 2 rows and 3 new files, flags go to
                        // indices 2, 3 and 4.
                        final Boolean[] fE =
                                new Boolean[m_filesExist.length + paths.length];
                        System.arraycopy(m_filesExist, 0, fE, 0,
                                m_filesExist.length);
                        m_filesExist = fE;
                        for (int i = 0; i < paths.length; ++i) {
                            m_filesExist[m_fileTable_tableModel
                                    .getRowCount()] = new Boolean(
                                    f[i].exists());
                            // New rows default to importing all structures, start 1, to end, total
                            // 1, stored as Integers.
                            m_fileTable_tableModel.addRow(new Object[] {
                                    paths[i], new Boolean(true),
                                    new Integer(1), new Boolean(true),
                                    new Integer(1) });
                            // Each added path also goes into the shared history, so the next
                            // browse starts near it.
                            Mol2FileReaderNodeModel.addToFileHistory(paths[i]);
                        }
                    }
                }
            }
        });
        return panel;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(final ItemEvent e) {

    }

    /**
     * @return the warning panel.
     */
    private JPanel createWarningPanel() {
        final JPanel panel = new JPanel();

        final Box hintBox = Box.createHorizontalBox();
        final Box additionBox = Box.createHorizontalBox();

        hintBox.add(Box.createGlue());
        hintBox
                .add(new JLabel(
                        "Click column header to change column properties (* = name/type user settings)"));
        hintBox.add(Box.createGlue());

        // Red warning text, set through setAnalWarningText.
        m_analyzeWarn = new JLabel("");
        m_analyzeWarn.setForeground(Color.red);
        final JPanel analBox = new JPanel();
        analBox.setLayout(new BoxLayout(analBox, BoxLayout.X_AXIS));
        analBox.add(Box.createHorizontalGlue());
        analBox.add(m_analyzeWarn);
        analBox.add(Box.createVerticalStrut(25));
        analBox.add(Box.createHorizontalGlue());

        return panel;
    }

    /**
     * @return the panel to be added at "Settings".
     */
    private JPanel createSettingsPanel() {
        // Adds a fixed 70 to 90, so the grid panel's maximum height is 160 pixels.
        final int buttonHeight = 70;
        final JLabel lab = new JLabel("Single line comment:");
        m_ignoreWS =
                new JCheckBox(
                        "ignore spaces and tabs");
        m_ignoreWS
                .setToolTipText("If checked, whitespaces (spaces and tabs) will be discarded (if not quoted)");

        final JPanel panel = new JPanel();
        final GridBagLayout gridbag = new GridBagLayout();

        panel.setLayout(gridbag);
        final GridBagConstraints c = new GridBagConstraints();
        final int componentsHeight =
                90 + buttonHeight;
        panel.setMaximumSize(new Dimension(PANEL_WIDTH, componentsHeight));

        // Any change to the whitespace box triggers a new analysis through ignoreWSChanged.
        m_ignoreWS.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                ignoreWSChanged();
            }
        });

        m_errorLabel = new JLabel("");
        m_errorLabel.setForeground(Color.red);
        final JPanel errorBox = new JPanel();
        errorBox.setLayout(new BoxLayout(errorBox, BoxLayout.X_AXIS));
        errorBox.add(Box.createHorizontalGlue());
        errorBox.add(m_errorLabel);
        // The 25-pixel strut keeps the error row's height even when the label is empty, so the
        // layout does not jump when a message appears.
        errorBox.add(Box.createVerticalStrut(25));
        errorBox.add(Box.createHorizontalGlue());

        // Stacks the grid panel above the error row.
        final JPanel result = new JPanel();
        result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
        result.add(panel);
        result.add(errorBox);
        return result;
    }

    /**
     * The ignore spaces and tabs check box is clicked.
     */
    protected void ignoreWSChanged() {
        // Goes through analyzeDataFileAndUpdatePreview, which reapplies the settings and refreshes
        // the preview.
        analyzeDataFileAndUpdatePreview(true);
    }

    /**
     * The comment settings have changed.
     */
    protected void commentSettingsChanged() {
        // Same path as ignoreWSChanged.
        analyzeDataFileAndUpdatePreview(true);
    }

    /**
     * Hook for special settings; currently does nothing.
     */
    private void loadSpecialSettings() {
    }

    /**
     * Parallel to the table rows: entry i tells whether row i's file existed when it was added or
     * loaded. It is null until loadSettingsFrom or a browse sets it. Renderers and moveExistFlag
     * accept a null or short array.
     */
    Boolean[] m_filesExist = null;

    /**
     * Reproduces DefaultTableModel.moveRow for one row: remove at from, insert at to. For example,
     * [T,F,T] moved from 0 to 2 becomes [F,T,T]. Nothing happens when the array is null or an
     * index is past its end.
     */
    private void moveExistFlag(final int from, final int to) {
        if (m_filesExist == null || from >= m_filesExist.length || to >= m_filesExist.length) {
            return;
        }
        final Vector<Boolean> v = new Vector<Boolean>(Arrays.asList(m_filesExist));
        v.add(to, v.remove(from));
        m_filesExist = v.toArray(new Boolean[0]);
    }

    /**
     * Renders cells in red when the file of the row does not exist.
     */
    public class CustomCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(final JTable table,
                final Object value, final boolean isSelected,
                final boolean hasFocus, final int row, final int column) {
            // Colours are set on every call because one instance renders all name cells.
            if (isSelected) {
                super.setBackground(table.getSelectionBackground());
            } else {
                super.setBackground(table.getBackground());
            }
            // Only an explicit false flag turns the text red. Rows past the end of the array, or a
            // null array, are drawn black.
            if (!(m_filesExist == null) && row < m_filesExist.length &&
                    !m_filesExist[row]) {
                super.setForeground(new Color(255, 0, 0));
            } else {
                super.setForeground(Color.BLACK);
            }
            setFont(table.getFont());
            // setValue puts the cell's text on the label before it is returned.
            setValue(value);
            return this;
        }
    }

    /*
     * (non-Javadoc)
     * @see org.knime.core.node.NodeDialogPane
     * #loadSettingsFrom(org.knime.core.node.NodeSettingsRO,
     * org.knime.core.data.DataTableSpec[])
     */
    @Override
    protected void loadSettingsFrom(
            final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
        assert settings != null && specs != null;
        // The two loading-mode check boxes read their own keys from the settings.
        m_loadIntoOneCell.loadSettingsFrom(settings, specs);
        m_loadEachIntoOneCell.loadSettingsFrom(settings, specs);

        final String[] fileHistory = Mol2FileReaderNodeModel.getFileHistory();

        // Invalid stored settings fall back to defaults. Any other exception is printed, and the
        // previous m_frSettings is kept.
        try {
            m_frSettings = new Mol2FileReaderNodeSettings(settings);
        } catch (final InvalidSettingsException ice) {
            m_frSettings = new Mol2FileReaderNodeSettings();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        // blanks again the fields.
        while (m_fileTable_tableModel.getRowCount() > 0) {
            m_fileTable_tableModel.removeRow(0);
        }

        // reads again the imported files.
        try {
            final String[] strs = m_frSettings.getDataFileLocations();
            // Existence flags come from the settings, so they line up with the file order loaded
            // next.
            m_filesExist = m_frSettings.getDataFileLocationsExists();
            // Each per-row array that is missing from the settings gets the same defaults a new
            // browse row gets: import all true, to end true, start 1, total 1. Their length is the
            // number of files.
            boolean[] importAllStructures =
                    settings.containsKey("importAll")
                            ? settings.getBooleanArray("importAll") : null;
            if (importAllStructures == null) {
                importAllStructures = new boolean[strs.length];
                Arrays.fill(importAllStructures, true);
            }

            boolean[] importToEnd = settings.containsKey("importToEnd")
                    ? settings.getBooleanArray("importToEnd") : null;
            if (importToEnd == null) {
                importToEnd = new boolean[strs.length];
                Arrays.fill(importToEnd, true);
            }
            int[] startLigand = settings.containsKey("startLigand")
                    ? settings.getIntArray("startLigand") : null;
            if (startLigand == null) {
                startLigand = new int[strs.length];
                Arrays.fill(startLigand, 1);
            }
            int[] totalLigand = settings.containsKey("totalLigand")
                    ? settings.getIntArray("totalLigand") : null;
            if (totalLigand == null) {
                totalLigand = new int[strs.length];
                Arrays.fill(totalLigand, 1);
            }
            // The table is rebuilt only when the import-all, to-end and start arrays all match the
            // number of files. Otherwise it stays empty.
            if (importAllStructures != null && importToEnd != null &&
                    startLigand != null && totalLigand != null &&
                    importAllStructures.length == strs.length &&
                    importToEnd.length == strs.length &&
                    startLigand.length == strs.length) {
                for (int i = 0; i < strs.length; ++i) {
                    // Numbers are stored as Strings here, unlike the Integers the browse button
                    // stores. saveSettingsTo reads both forms through toString.
                    m_fileTable_tableModel.addRow(new Object[] {
                            strs[i],
                            new Boolean(importAllStructures[i]),
                            new Integer(startLigand[i]).toString(),
                            new Boolean(importToEnd[i]),
                            new Integer(totalLigand[i]).toString() });
                }
            }
        } catch (final InvalidSettingsException e) {
        }

        // With no stored locations, loadSettings(true) runs analyzeDataFileAndUpdatePreview, which
        // calls loadSettings(false). The chain therefore ends after one extra step.
        if (m_frSettings.getDataFileLocations() != null) {
            loadSettings(false);
        } else {
            loadSettings(true);
        }
        // A fresh load starts with no warning text.
        setAnalWarningText("");
        updatePreview();
    }

    /*
     * (non-Javadoc)
     * @see org.knime.core.node.NodeDialogPane
     * #saveSettingsTo(org.knime.core.node.NodeSettingsWO)
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
        m_loadIntoOneCell.saveSettingsTo(settings);
        m_loadEachIntoOneCell.saveSettingsTo(settings);

        // Converts each listed path to a file URL string. Saving stops with
        // InvalidSettingsException if a path cannot be converted or the file does not exist.
        final String[] dataStr =
                new String[m_fileTable_tableModel.getRowCount()];
        for (int i = 0; i < m_fileTable_tableModel.getRowCount(); i++) {
            final File f =
                    new File(m_fileTable_tableModel.getValueAt(i, 0)
                            .toString());
            try {
                dataStr[i] = f.toURL().toString();
            } catch (final Exception ex) {
                throw new InvalidSettingsException("Invalid file "
                        + f.toString());
            }
            if (!(f.exists())) {
                throw new InvalidSettingsException("Invalid file "
                        + dataStr[i]);
            }
        }
        // If a numeric cell is still being edited when OK is pressed, its text is checked here.
        // Text that is not a number leaves newVal at -1. Any value below 1 restores the cell's
        // stored value and makes the save fail. A valid value is committed through
        // fce.stopCellEditing. For example, editor text "0" over a stored "3" puts 3 back and
        // reports "Bad value in numerical fields".
        boolean shouldThrowDown = false;
        // handling cell editing of fields: make sure that if cell is
        // editing part (int values), the new value is applied to table
        // (this is due we can edit cell and then click on OK, what does
        // not call focusLost).
        try {
            final int column = m_fileTable.getEditingColumn();
            final int row = m_fileTable.getEditingRow();
            if (column >= 0 && row >= 0) {
                final TableCellEditor cellEditor =
                        m_fileTable.getCellEditor(row, column);
                if (cellEditor != null) {
                    final String cellStr =
                            m_fileTable.getValueAt(row, column)
                                    .toString();
                    final String newValStr =
                            cellEditor.getCellEditorValue()
                                    .toString();
                    int newVal = -1;
                    try {
                        newVal = Integer.valueOf(newValStr);
                    } catch (final Exception e) {
                        //
                    }
                    if (newVal < 1) {
                        m_fileTable.setValueAt(new Integer(cellStr),
                                row, column);
                        shouldThrowDown = true;
                    } else {
                        // validates edition.
                        fce.stopCellEditing();
                    }
                }
            }
        } catch (final Exception e) {
            //
        }
        if (shouldThrowDown) {
            throw new InvalidSettingsException(
                    "Bad value in numerical fields");
        }
        m_frSettings.setDataFileLocations(dataStr);
        // All four per-row arrays are sized to the current row count, so they line up with dataStr
        // index for index.
        m_frSettings.m_importAllStructures =
                new boolean[m_fileTable_tableModel.getRowCount()];
        m_frSettings.m_importToEnd =
                new boolean[m_fileTable_tableModel.getRowCount()];
        m_frSettings.m_startLigand =
                new int[m_fileTable_tableModel.getRowCount()];
        m_frSettings.m_totalLigand =
                new int[m_fileTable_tableModel.getRowCount()];
        for (int i = 0; i < m_fileTable_tableModel.getRowCount(); ++i) {
            m_frSettings.m_importAllStructures[i] =
                    (Boolean) m_fileTable_tableModel
                            .getValueAt(i, 1);
            // Parsing toString accepts both the String and the Integer forms the table may hold.
            m_frSettings.m_startLigand[i] =
                    Integer
                            .valueOf(m_fileTable_tableModel.getValueAt(
                                    i, 2).toString());
            m_frSettings.m_importToEnd[i] =
                    (Boolean) m_fileTable_tableModel
                            .getValueAt(i, 3);
            m_frSettings.m_totalLigand[i] =
                    Integer
                            .valueOf(m_fileTable_tableModel.getValueAt(
                                    i, 4).toString());
        }

        // The URL array is also written directly under "DataURL", besides what saveToConfiguration
        // writes.
        settings.addStringArray("DataURL", dataStr);
        Reader[] readers = null;
        try {
            // Opening readers for all locations checks that they can be read. An IOException or a
            // null result makes the save fail.
            readers = m_frSettings.createNewInputReaders();
        } catch (final IOException ioe) {
            throw new InvalidSettingsException("I/O Error while accessing input files.");
        }
        if (readers == null) {
            throw new InvalidSettingsException("I/O Error while accessing '"
                    + m_frSettings.getDataFileLocations().toString()
                    + "'.");
        }
        // Accepts only names ending in ".mol2" or "mol2.gz", ignoring case. ext is used only in
        // the message. For example, "file:/x/a.MOL2" passes, while "file:/x/a.sdf" fails with
        // extension ".sdf".
        for (int i = 0; i < m_frSettings.getDataFileLocations().length; ++i) {
            try {
                final String fileName =
                        m_frSettings.getDataFileLocations()[i].toString();
                String ext = "";
                if (fileName.lastIndexOf(".") >= 0) {
                    ext = fileName.substring(fileName.lastIndexOf(".")).toLowerCase();
                }
                final String fileNameLC = fileName.toLowerCase();
                // accepting only mol2, mol2.gz.
                if (!(fileName.lastIndexOf(".") >= 0 &&
                        (fileNameLC.endsWith(".mol2") || fileNameLC.endsWith("mol2.gz")))) {
                    throw new InvalidSettingsException("I/O Error extension is not mol2, mol2.gz: extension='"
                            + ext
                            + "' for file: '"
                            + m_frSettings.getDataFileLocations()[i].toString()
                            + "'.");
                }
            } catch (final NullPointerException npe) {
                throw new InvalidSettingsException("I/O Error while accessing '"
                        + m_frSettings.getDataFileLocations()
                                .toString() + "'.");
            }
        }
        // Written last, after every check has passed.
        m_frSettings.saveToConfiguration(settings);
    }

    /**
     * analyze file.
     */
    protected void analyzeDataFileAndUpdatePreview(final boolean forceAnalyze) {
        // Calls loadSettings(false), which does not call back into this method, then refreshes the
        // preview.
        loadSettings(false);
        updatePreview();
    }

    /**
     * updates preview.
     */
    private void updatePreview() {
        // Any earlier error message is cleared before the preview is refreshed.
        setErrorLabelText("");

        if (m_frSettings.getDataFileLocations() != null && !m_frSettings.getDataFileLocations().equals("")) {
            return;
        }
    }

    /**
     * Applies the current settings to the dialog.
     *
     * @param loadFileLocation
     *            if true, the data file is analyzed and the preview updated.
     */
    private void loadSettings(final boolean loadFileLocation) {
        assert m_frSettings != null;

        // Only a true argument starts an analysis. analyzeDataFileAndUpdatePreview then calls back
        // with false, so the recursion stops after one level.
        if (loadFileLocation) {
            // might cause update
            analyzeDataFileAndUpdatePreview(true);
        }

        loadSpecialSettings();

    }

    /**
     * Convert a String to a URL. If the String is not a valid URL, it is
     * treated as a file path.
     *
     * @param url
     *            the String to convert
     * @return the String as a URL
     * @exception MalformedURLException
     *                the String was empty or not convertible
     */
    static URL textToURL(final String url) throws MalformedURLException {
        // Null or empty text is rejected. Text with a protocol, such as "file:/a/b.mol2", is
        // parsed directly. Text without one, such as "data/x.mol2", makes new URL throw, and it is
        // then resolved as a file path against the working directory.
        if (url == null || url.equals("")) {
            throw new MalformedURLException("Specify a not empty valid URL");
        }
        URL newURL;
        try {
            newURL = new URL(url);
        } catch (final Exception e) {
            final File tmp = new File(url);
            newURL = tmp.getAbsoluteFile().toURL();
        }
        return newURL;
    }

    /**
     * sets error label text message.
     *
     * @param text
     *            text to display
     */
    private void setErrorLabelText(final String text) {
        // invalidate and validate re-lay out the panel, because the label's preferred width
        // changes with its text.
        m_errorLabel.setText(text);
        getPanel().invalidate();
        getPanel().validate();
    }

    /**
     * sets warning label text message.
     *
     * @param text
     *            text to display
     */
    private void setAnalWarningText(final String text) {
        // Same relayout as setErrorLabelText, plus a repaint so the new warning shows at once.
        m_analyzeWarn.setText(text);
        getPanel().invalidate();
        getPanel().validate();
        getPanel().repaint();
    }

    /**
     * Combo box renderer that shows the full value as tooltip and clips long
     * texts in the middle.
     */
    private static class MyComboBoxRenderer extends BasicComboBoxRenderer {
        public Component getListCellRendererComponent(final JList list,
                final Object value, final int index, final boolean isSelected,
                final boolean cellHasFocus) {
            // Index -1 is Swing's marker for the combo's own displayed value. Only list rows set
            // the list tooltip to the full value.
            if (index > -1) {
                list.setToolTipText(value.toString());
            }
            return super.getListCellRendererComponent(list, value, index,
                    isSelected, cellHasFocus);
        }

        @Override
        public String getText() {
            // Available width is the component width minus its left and right insets.
            final Insets ins = getInsets();
            final int width = getWidth() - ins.left - ins.right;

            String s = super.getText();

            final FontMetrics fm = getFontMetrics(getFont());

            String clipped = s;
            // Shortens by three characters at a time, always formatting from the full text s,
            // until the result fits or is 5 characters or fewer.
            while (clipped.length() > 5 && fm.stringWidth(clipped) > width) {
                clipped = format(s, clipped.length() - 3);
            }

            return clipped;
        }

        // Cut string in the middle (size: max displayed size)
        private String format(final String str, final int size) {
            // The result is always exactly size characters long. Up to 30, it is "..." plus the
            // last size-3 characters. From 31 to 55, it is the first 12, "...", then the last
            // size-15. Above 55, it is the first 28, "...", then the last size-31. For example,
            // size 37 gives 12+3+22 characters.
            if (str.length() <= size) {
                return str;
            }
            String result;
            if (size <= 30) {
                result =
                        "..."
                                + str.substring(str.length() - size + 3,
                                        str.length());
            } else if (size <= 55) {
                result =
                        str.substring(0, 12) + "..."
                                + str.subSequence(str.length() - size + 15,
                                        str.length());
            } else {
                result =
                        str.substring(0, 28) + "..."
                                + str.subSequence(str.length() - size + 31,
                                        str.length());

            }
            return result;
        }
    }
}
