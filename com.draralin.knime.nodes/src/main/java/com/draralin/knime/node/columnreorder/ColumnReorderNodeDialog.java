/*
 * Presents a one-tab dialog whose main control is an output list of column specs that the user
 * reorders with four move buttons. A second list of plain column names is also kept and saved.
 * loadSettingsFrom reads the saved name list and the saved output order, then merges them so the
 * order follows the saved output but matches the current name list. It fills the output list with
 * the matching specs from the first input table. saveSettingsTo copies the settings from the last
 * load, then writes both lists back as name arrays. The rescan button rebuilds the output list
 * from the last loaded output order and then disables itself.
 */
package com.draralin.knime.node.columnreorder;

import com.draralin.knime.util.Scrolling;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * <code>NodeDialog</code> for the "Column Reorder" Node. The output column
 * order can be changed by moving columns up and down in the list.
 */
public class ColumnReorderNodeDialog extends NodeDialogPane {

    /**
     * Horizontal padding, in pixels, on each side of the move-button column; the resize listener
     * on movePanel applies it.
     */
    private static final int HORIZ_SPACE = 10;
    private static final int PANEL_WIDTH = 500;

    private NodeDialogPane thisObj = this;

    public JButton m_resetButton = new JButton("Reset to defaults");

    JButton m_rescanButton = null;
    /**
     * Holds plain column-name strings; its model is filled on load and written back in the same
     * order on save.
     */
    private JList columnList_list;

    private DefaultListModel columnList_listModel;

    private JScrollPane columnList_scrollPane;

    private JTextField m_columnList_inputField;

    private JButton m_columnList_add_button;

    private JButton m_columnList_delete_button;

    private JPanel columnList_panel;

    /**
     * After loading or rescanning, the entries are DataColumnSpec objects drawn by
     * DataColumnSpecListCellRenderer; the list order is the output column order that
     * saveSettingsTo writes.
     */
    private JList columnOutputList_list;

    private DefaultListModel columnOutputList_listModel;

    private JScrollPane columnOutputList_scrollPane;

    private JTextField m_columnOutputList_inputField;

    private JButton m_columnOutputList_add_button;

    private JButton m_columnOutputList_delete_button;

    private JPanel columnOutputList_panel;

    JPanel topPanel = null;
    JPanel panel = null;

    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;

    String newline = System.getProperty("line.separator");

    /**
     * New node dialog pane for configuring the node. The dialog created here
     * will show up when double clicking on the node in the workflow view.
     */
    protected ColumnReorderNodeDialog(String title) {
        topPanel = new JPanel();
        panel = new JPanel();
        panel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
            }
        });

        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        topPanel.add("Center", panel);

        // The tab title must match the string passed to getTab and removeTab at the end of
        // loadSettingsFrom.
        super.addTab("ColumnReorder", topPanel);

        /*
         * ColumnList
         */
        JPanel columnList_stringListPanel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));
        JLabel columnList_lab = new JLabel("Column List:");
        columnList_stringListPanel.add(columnList_lab);
        columnList_listModel = new DefaultListModel();
        columnList_list = new JList(columnList_listModel);
        columnList_scrollPane = new JScrollPane(columnList_list);
        columnList_stringListPanel.add(columnList_scrollPane);
        m_columnList_inputField = new JTextField(5);
        m_columnList_add_button = new JButton("Add");
        m_columnList_delete_button = new JButton("Delete");
        columnList_stringListPanel.add(m_columnList_inputField);
        columnList_stringListPanel.add(m_columnList_add_button);
        columnList_stringListPanel.add(m_columnList_delete_button);
        m_columnList_add_button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String newText = m_columnList_inputField.getText();
                // Empty input is ignored, so this button never adds an empty entry.
                if (newText.length() > 0) {
                    columnList_listModel.addElement(newText);
                    m_columnList_inputField.setText("");
                }
            }
        });
        m_columnList_delete_button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] selIndx = columnList_list.getSelectedIndices();
                // Removing from the highest selected index down keeps the lower indices valid;
                // going upward, each removal would shift the later entries by one place.
                for (int i = selIndx.length - 1; i >= 0; i--) {
                    columnList_listModel.remove(selIndx[i]);
                }
            }
        });
        columnList_list.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        // Delete is enabled only while something is selected.
                        m_columnList_delete_button
                                .setEnabled(columnList_list.getSelectedValue() != null);
                    }
                });
        m_columnList_inputField.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                // The caret listener fires on each edit, so Add is enabled exactly while the field
                // holds text.
                m_columnList_add_button
                        .setEnabled(m_columnList_inputField.getText().length() > 0);
            }
        });
        columnList_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        columnList_panel.add(columnList_stringListPanel);

        /*
         * columnOutputList
         */
        JPanel columnOutputList_stringListPanel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));
        JLabel columnOutputList_lab = new JLabel("Column Output List:");
        columnOutputList_stringListPanel.add(columnOutputList_lab);
        columnOutputList_listModel = new DefaultListModel();
        columnOutputList_list = new JList(columnOutputList_listModel);
        columnOutputList_scrollPane = new JScrollPane(columnOutputList_list);
        columnOutputList_stringListPanel.add(columnOutputList_scrollPane);
        m_columnOutputList_inputField = new JTextField(5);
        m_columnOutputList_add_button = new JButton("Add");
        m_columnOutputList_delete_button = new JButton("Delete");
        columnOutputList_stringListPanel.add(m_columnOutputList_inputField);
        columnOutputList_stringListPanel.add(m_columnOutputList_add_button);
        columnOutputList_stringListPanel.add(m_columnOutputList_delete_button);
        m_columnOutputList_add_button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String newText = m_columnOutputList_inputField.getText();
                if (newText.length() > 0) {
                    columnOutputList_listModel.addElement(newText);
                    m_columnOutputList_inputField.setText("");
                }
            }
        });
        m_columnOutputList_delete_button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] selIndx = columnOutputList_list.getSelectedIndices();
                for (int i = selIndx.length - 1; i >= 0; i--) {
                    columnOutputList_listModel.remove(selIndx[i]);
                }
            }
        });
        columnOutputList_list.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        m_columnOutputList_delete_button
                                .setEnabled(columnOutputList_list
                                        .getSelectedValue() != null);
                    }
                });
        m_columnOutputList_inputField.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                m_columnOutputList_add_button
                        .setEnabled(m_columnOutputList_inputField.getText()
                                .length() > 0);
            }
        });
        columnOutputList_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        columnOutputList_panel.add(columnOutputList_stringListPanel);
        panel.add(columnOutputList_panel);

        /*
         * Modify layout
         */

        panel.setLayout(new BorderLayout());
        panel.remove(columnOutputList_panel);
        panel.add("Center", columnOutputList_panel);

        topPanel.setLayout(new BorderLayout());
        topPanel.remove(panel);
        topPanel.add("Center", panel);

        columnList_panel.setLayout(new BorderLayout());
        columnList_panel.remove(columnList_stringListPanel);
        columnList_panel.add("Center", columnList_stringListPanel);

        // All five children are taken out, and only the label (west) and the scrolling list
        // (center) are put back. The output list's text field, Add and Delete buttons are
        // therefore not shown, and the list changes only through the move buttons, loading and
        // rescanning.
        columnOutputList_stringListPanel.remove(columnOutputList_lab);
        columnOutputList_stringListPanel.remove(columnOutputList_scrollPane);
        columnOutputList_stringListPanel.remove(m_columnOutputList_add_button);
        columnOutputList_stringListPanel
                .remove(m_columnOutputList_delete_button);
        columnOutputList_stringListPanel.remove(m_columnOutputList_inputField);
        columnOutputList_stringListPanel.setLayout(new BorderLayout());
        columnOutputList_stringListPanel.add("West", columnOutputList_lab);
        columnOutputList_stringListPanel.add("Center",
                columnOutputList_scrollPane);
        columnOutputList_panel.remove(columnOutputList_stringListPanel);
        columnOutputList_panel.setLayout(new BorderLayout());
        columnOutputList_panel
                .add("Center", columnOutputList_stringListPanel);

        columnList_stringListPanel.setLayout(new BorderLayout());
        columnOutputList_list.setCellRenderer(new DataColumnSpecListCellRenderer());

        m_rescanButton = new JButton("Rescan Input");
        m_rescanButton.addActionListener(new ActionListener() {
            // Rebuilds the list from the output names in the settings object stored by the last
            // load, not from the merged order, and looks each name up in the first input spec. The
            // column-name array read first is not used. On success the button disables itself. Any
            // exception, such as the one raised when no settings have been loaded yet, is caught,
            // and the button then stays enabled.
            public void actionPerformed(ActionEvent event) {
                try {
                    @SuppressWarnings("unused")
                    String[] columnList = _settings
                            .getStringArray(ColumnReorderNodeModel.CFG_COLUMN_LIST);
                    String[] columnOutputList = _settings
                            .getStringArray(ColumnReorderNodeModel.CFG_COLUMN_OUTPUT_LIST);
                    columnOutputList_listModel.removeAllElements();
                    for (int i = 0; i < columnOutputList.length; i++) {
                        DataColumnSpec dcs = _specs[0]
                                .getColumnSpec(columnOutputList[i]);
                        columnOutputList_listModel.addElement(dcs);
                    }
                    m_rescanButton.setEnabled(false);
                } catch (Exception e) {
                }
            }
        });

        final JPanel moveTopPanel = new JPanel();
        final JPanel movePanel = new JPanel();

        movePanel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                movePanel.getPreferredSize();
                Dimension tps = moveTopPanel.getSize();
                // Pads the move-button column vertically by one tenth of the outer panel's current
                // height, with HORIZ_SPACE on the sides; for example, a height of 300 gives 30
                // pixels above and below.
                int y = tps.height / 10;
                moveTopPanel.setBorder(new EmptyBorder(y, HORIZ_SPACE, y,
                        HORIZ_SPACE));
            }
        });

        moveTopPanel.setLayout(new BorderLayout());
        moveTopPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        movePanel.setLayout(new BoxLayout(movePanel, BoxLayout.Y_AXIS));
        // The up and down buttons move the selection by one place, while top and bottom move it to
        // the ends of the list; see their listeners below.
        final JButton moveUp = new JButton(new Character('\u2191').toString());
        final JButton moveDown = new JButton(new Character('\u2193').toString());
        final JButton moveTop = new JButton(new Character('\u21D1').toString());
        final JButton moveBottom = new JButton(new Character('\u21D3')
                .toString());

        columnOutputList_list.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {

                    @Override
                    public void valueChanged(ListSelectionEvent arg0) {

                        // All four move buttons are enabled while at least one entry is selected
                        // and disabled otherwise.
                        int[] sel = columnOutputList_list.getSelectedIndices();
                        moveUp.setEnabled(sel.length > 0);
                        moveDown.setEnabled(sel.length > 0);
                        moveTop.setEnabled(sel.length > 0);
                        moveBottom.setEnabled(sel.length > 0);

                    }
                });

        moveUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // getSelectedIndices returns indices in ascending order; pl counts the entries
                // already handled, which is the first slot a selected entry may move to.
                int[] sel = columnOutputList_list.getSelectedIndices();
                int[] indices = new int[sel.length];
                int pl = 0;
                for (int i = 0; i < sel.length; i++) {
                    Object comp = columnOutputList_listModel
                            .getElementAt(sel[i]);
                    columnOutputList_listModel.remove(sel[i]);
                    // An entry moves up one place unless it already sits in the block packed at
                    // the top, in which case it stays at pl. Example: with {0,1,4} selected, 0
                    // stays at 0, 1 stays at 1 and 4 moves to 3, giving {0,1,3}.
                    int s = sel[i] > pl ? (sel[i] - 1) : pl;
                    // Removing the entry and then inserting it at sel-1 swaps it with its upper
                    // neighbour.
                    columnOutputList_listModel.add(s, comp);
                    indices[i] = s;
                    pl++;
                }
                // Reselecting the new positions lets repeated clicks keep moving the same entries;
                // the first of them is scrolled into view.
                columnOutputList_list.setSelectedIndices(indices);
                if (indices.length > 0) {
                    Scrolling.ensureIndexIsVisible(columnOutputList_list,
                            indices[0]);
                }
            }
        });

        moveDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                int[] sel = columnOutputList_list.getSelectedIndices();
                int[] indices = new int[sel.length];

                // Walks the selection from the last entry; pl is the lowest free slot at the
                // bottom and drops by one for each entry handled.
                int pl = columnOutputList_listModel.getSize() - 1;
                for (int i = sel.length - 1; i >= 0; i--) {
                    Object comp = columnOutputList_listModel
                            .elementAt(sel[i]);
                    // Example with six entries and {1,4,5} selected: 5 stays at 5, 4 stays at 4,
                    // and 1 moves to 2, giving {2,4,5}.
                    int s = sel[i] < pl ? (sel[i] + 1) : pl;
                    columnOutputList_listModel.remove(sel[i]);
                    // After the removal, inserting at sel+1 places the entry below its former
                    // lower neighbour.
                    columnOutputList_listModel.add(s, comp);
                    indices[i] = s;
                    pl--;
                }
                columnOutputList_list.setSelectedIndices(indices);
                if (indices.length > 0) {
                    Scrolling.ensureIndexIsVisible(columnOutputList_list,
                            indices[indices.length - 1]);
                }
            }
        });

        moveTop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                int[] sel = columnOutputList_list.getSelectedIndices();
                int[] indices = new int[sel.length];
                int s = 0;
                // In ascending order, each selected entry moves to slot i. Entries after it do not
                // shift from this remove and insert, so the later selected indices stay valid.
                // Example: {2,5} becomes {0,1}, with the old relative order kept.
                for (int i = 0; i < sel.length; i++) {
                    Object comp = columnOutputList_listModel
                            .getElementAt(sel[i]);
                    columnOutputList_listModel.remove(sel[i]);
                    s = i;
                    columnOutputList_listModel.add(s, comp);
                    indices[i] = s;
                }
                columnOutputList_list.setSelectedIndices(indices);
                if (indices.length > 0) {
                    Scrolling.ensureIndexIsVisible(columnOutputList_list,
                            indices[0]);
                }
            }
        });

        moveBottom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                int[] sel = columnOutputList_list.getSelectedIndices();
                int[] indices = new int[sel.length];
                int pl = columnOutputList_listModel.getSize() - 1;
                // In descending order, each selected entry moves to the next free slot from the
                // end. Entries before it do not shift, so the earlier indices stay valid. Example:
                // in six entries, {1,3} ends up at {4,5}.
                for (int i = sel.length - 1; i >= 0; i--) {
                    Object comp = columnOutputList_listModel
                            .elementAt(sel[i]);
                    int s = pl;
                    columnOutputList_listModel.remove(sel[i]);
                    columnOutputList_listModel.add(s, comp);
                    indices[i] = s;
                    pl--;
                }
                columnOutputList_list.setSelectedIndices(indices);
                if (indices.length > 0) {
                    Scrolling.ensureIndexIsVisible(columnOutputList_list,
                            indices[indices.length - 1]);
                }
            }
        });

        // The blank labels give fixed 20-pixel gaps between the buttons in the vertical box.
        movePanel.add(moveTop);
        JLabel lab = new JLabel("      ");
        lab.setPreferredSize(new Dimension(10, 20));
        lab.setMinimumSize(new Dimension(10, 20));
        movePanel.add(lab);
        movePanel.add(moveUp);
        lab = new JLabel("      ");
        lab.setPreferredSize(new Dimension(10, 20));
        lab.setMinimumSize(new Dimension(10, 20));
        movePanel.add(lab);
        movePanel.add(moveDown);
        lab = new JLabel("      ");
        lab.setPreferredSize(new Dimension(10, 20));
        lab.setMinimumSize(new Dimension(10, 20));
        movePanel.add(lab);
        movePanel.add(moveBottom);
        moveTopPanel.add("Center", movePanel);

        // Places the move buttons to the right of the output list.
        columnOutputList_stringListPanel.add("East", moveTopPanel);

        m_resetButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
            }

        });

        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);

        JPanel rescanButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        rescanButtonPanel.add(m_rescanButton);
        // Only the rescan panel is added below the list.
        topPanel.add("South", rescanButtonPanel);
    }

    /**
     * Holds the settings from the last loadSettingsFrom call. saveSettingsTo copies them first,
     * and the rescan button reads the saved output order from them.
     */
    private NodeSettingsRO _settings = null;

    /**
     * Holds the input specs from the last load; only the first table's spec is used to look up
     * columns.
     */
    private DataTableSpec[] _specs = null;

    /*
     * (non-Javadoc)
     * 
     * @seeorg.knime.core.node.NodeDialogPane#loadSettingsFrom(org.knime.core.
     * node.NodeSettingsRO, org.knime.core.data.DataTableSpec[])
     */
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
        // Stored for later use by the rescan button and by saveSettingsTo.
        _settings = settings;
        _specs = specs;
        try {
            // Replaces the name list from settings, then resets the input field, the selection and
            // the Add/Delete button states.
            columnList_listModel.removeAllElements();
            String[] columnListValues = settings
                    .getStringArray(ColumnReorderNodeModel.CFG_COLUMN_LIST);
            for (int i = 0; i < columnListValues.length; i++) {
                columnList_listModel.addElement(columnListValues[i]);
            }
            columnList_list.clearSelection();
            m_columnList_inputField.setText("");
            m_columnList_add_button.setEnabled(m_columnList_inputField
                    .getText().length() > 0);
            m_columnList_delete_button
                    .setEnabled(columnList_list.getSelectedValue() != null);

            // This fills the output list with raw names; the nested block below clears it again
            // and refills it with column specs.
            columnOutputList_listModel.removeAllElements();
            String[] columnOutputListValues = settings
                    .getStringArray(ColumnReorderNodeModel.CFG_COLUMN_OUTPUT_LIST);
            for (int i = 0; i < columnOutputListValues.length; i++) {
                columnOutputList_listModel.addElement(columnOutputListValues[i]);
            }
            columnOutputList_list.clearSelection();
            m_columnOutputList_inputField.setText("");
            m_columnOutputList_add_button.setEnabled(m_columnOutputList_inputField
                    .getText().length() > 0);
            m_columnOutputList_delete_button
                    .setEnabled(columnOutputList_list.getSelectedValue() != null);

            try {
                columnOutputList_listModel.removeAllElements();
                String[] columnList = settings
                        .getStringArray(ColumnReorderNodeModel.CFG_COLUMN_LIST);
                String[] columnOutputList = settings
                        .getStringArray(ColumnReorderNodeModel.CFG_COLUMN_OUTPUT_LIST);

                // The rescan button ends up enabled only when the two saved arrays differ in
                // length.
                boolean diff = false;
                if (columnList.length != columnOutputList.length) {
                    // Different number of columns from last time
                    diff = true;
                }

                // The two sets give constant-time membership tests for the two merge loops below.
                HashSet<String> allInOutList = new HashSet<String>();
                for (int i = 0; i < columnOutputList.length; i++) {
                    allInOutList.add(columnOutputList[i]);
                }

                HashSet<String> allInList = new HashSet<String>();
                for (int i = 0; i < columnList.length; i++) {
                    allInList.add(columnList[i]);
                }

                // Keep only the output columns that are still in the column list

                Vector<String> newColumnOutputVect = new Vector<String>();
                for (int i = 0; i < columnOutputList.length; i++) {
                    if (allInList.contains(columnOutputList[i])) {
                        newColumnOutputVect.add(columnOutputList[i]);
                    }
                }

                // Add columns from list that are not refered to in output list

                for (int i = 0; i < columnList.length; i++) {
                    if (!allInOutList.contains(columnList[i])) {
                        newColumnOutputVect.add(columnList[i]);
                    }
                }

                // Example: names [a,b,c] and saved order [c,x,a] merge to [c,a,b]. Here x is
                // dropped and b is appended, and because both arrays hold three entries, rescan
                // stays disabled.
                columnOutputList = newColumnOutputVect.toArray(new String[0]);
                m_rescanButton.setEnabled(diff);

                for (int i = 0; i < columnOutputList.length; i++) {
                    // Each name is looked up in the first input spec, so the list holds the
                    // DataColumnSpec entries that the renderer and saveSettingsTo work with.
                    DataColumnSpec dcs = specs[0]
                            .getColumnSpec(columnOutputList[i]);
                    columnOutputList_listModel.addElement(dcs);
                }
            } catch (InvalidSettingsException ise) {
            }

        } catch (InvalidSettingsException ex) {
            // If either saved array cannot be read, the dialog refuses to open, carrying the
            // settings exception's message.
            throw new NotConfigurableException(ex.getMessage());
        }

        // The tab is kept while any direct child of panel is visible. The only child added is the
        // output panel.
        Component[] panelComponents = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < panelComponents.length; i++) {
            if (panelComponents[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }
        if (shouldShowTab) {
            // Re-adds the tab only if an earlier load removed it, so it is never added twice.
            if (super.getTab("ColumnReorder") == null) {
                super.addTab("ColumnReorder", topPanel);
            }
        } else {
            super.removeTab("ColumnReorder");
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.knime.core.node.NodeDialogPane#saveSettingsTo(org.knime.core.
     * node.NodeSettingsWO)
     */
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {

        // Copying first carries over the keys this dialog does not write itself; before the first
        // load there is nothing to copy.
        if (_settings != null) {
            // Copy the previously loaded settings in first
            _settings.copyTo(settings);
        }

        // Names are written in list order.
        String[] columnListValues = new String[columnList_listModel.size()];
        for (int i = 0; i < columnList_listModel.size(); i++) {
            columnListValues[i] = columnList_listModel.elementAt(i).toString();
        }
        settings.addStringArray(ColumnReorderNodeModel.CFG_COLUMN_LIST,
                columnListValues);

        // This array is built from each entry's toString.
        String[] columnOutputListValues = new String[columnOutputList_listModel
                .size()];
        for (int i = 0; i < columnOutputList_listModel.size(); i++) {
            columnOutputListValues[i] = columnOutputList_listModel.elementAt(i)
                    .toString();
        }
        settings.addStringArray(ColumnReorderNodeModel.CFG_COLUMN_OUTPUT_LIST,
                columnOutputListValues);

        // The output key is written again, this time from getName of each entry. The cast requires
        // every entry to be a DataColumnSpec, as load and rescan leave them.
        columnOutputListValues = new String[columnOutputList_listModel.size()];
        for (int i = 0; i < columnOutputList_listModel.size(); i++) {
            DataColumnSpec dcs = (DataColumnSpec) columnOutputList_listModel
                    .elementAt(i);
            columnOutputListValues[i] = dcs.getName();
        }
        settings.addStringArray(ColumnReorderNodeModel.CFG_COLUMN_OUTPUT_LIST,
                columnOutputListValues);

    }

}
