/*
 * Builds and fills the Swing settings dialog for a lookup-and-add node. There are three column
 * choosers: the key column comes from the first input table, and the lookup and include columns
 * come from the second. Below them sit two linked "include" checkboxes, a suffix text field and a
 * hash checkbox. loadSettingsFrom refills every chooser from the current input specs, picks a
 * default when the stored name is absent, and throws NotConfigurableException when a chooser would
 * be empty or a non-column setting is missing. saveSettingsTo first copies the settings kept by
 * the last load into the output and then overwrites each key with what the widgets show. Load must
 * therefore run before save for untouched keys to survive.
 */
package com.draralin.knime.node.lookupandadd;

import com.draralin.knime.type.maestro.MaestroValue;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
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
import org.knime.core.node.util.StringHistory;

/**
 * <code>LookupAndAddNodeDialog</code> for the "LookupAndAdd" Node.
 * LookupAdd the values of a "lookup table"
 *
 * This node dialog derives from {@link org.knime.core.node.NodeDialogPane} and
 * allows users to modify all node settings in KNIME's UI.
 */
public class LookupAndAddNodeDialog extends NodeDialogPane {
    // constants:

    private static final int HORIZ_SPACE = 10;

    private static final int PANEL_WIDTH = 500;

    // components
    private JPanel m_keyColumnName_panel;
    /**
     * Label kept as a field only so the three column rows share one naming pattern; the
     * include-column label is the one whose enabled state changes.
     */
    private JLabel m_keyColumnName_label;
    /**
     * Filled with DataColumnSpec items from the first input table; saveSettingsTo stores the
     * selected spec's name under CFG_KEY_COLUMN_NAME.
     */
    private JComboBox m_keyColumnName_ComboBox;

    private JPanel m_lookupColumnName_panel;
    private JLabel m_lookupColumnName_label;
    /**
     * Filled with DataColumnSpec items from the second input table; its selected name is stored
     * under CFG_LOOKUP_COLUMN_NAME.
     */
    private JComboBox m_lookupColumnName_ComboBox;

    private JPanel m_includeColumnName_panel;
    private JLabel m_includeColumnName_label;
    /**
     * Also filled from the second input table, and enabled only while m_includeOneColumn is
     * selected. Its name is still saved when it is disabled.
     */
    private JComboBox m_includeColumnName_ComboBox;

    /**
     * Paired with m_includeAllColumns through the action listeners in the constructor; saved under
     * CFG_INCLUDE_ONE_COLUMN.
     */
    private JCheckBox m_includeOneColumn;
    private JLabel includeOneColumn_label;

    /**
     * Saved under CFG_INCLUDE_ALL_COLUMNS; selecting it clears m_includeOneColumn and disables the
     * include-column chooser.
     */
    private JCheckBox m_includeAllColumns;
    private JLabel includeAllColumns_label;

    /**
     * Its text is loaded from and saved to CFG_ADD_STRING_1, so the stored value is carried
     * through each load and save.
     */
    private JTextField m_addString1;
    private JLabel addString1_label;

    /**
     * Text round-trips through CFG_ADD_STRING_2; an empty field is saved as an empty string.
     */
    private JTextField m_addString2;
    private JLabel addString2_label;

    /**
     * Saved under CFG_USE_HASH as a plain boolean.
     */
    private JCheckBox m_useHash;
    private JLabel useHash_label;

    /** Helper method to get a non-null list of recent files.
     * Only valid files (local file system) are returned - URL may point
     * to remote locations which will not be checked at that point.
     * @return A non-null list of files and URL.
     */
    static String[] getFileHistory() {
        // Reads the shared string history stored under the key "ASCIIfile"; getHistory() is called
        // again on each loop pass rather than cached.
        StringHistory h = StringHistory.getInstance("ASCIIfile");
        Vector<String> validLoc = new Vector<String>();
        for (int l = 0; l < h.getHistory().length; l++) {
            String loc = h.getHistory()[l];
            URL url = null;
            try {
                // Entries with no protocol, such as a bare "/tmp/a.csv", make the URL constructor
                // throw and are silently dropped by the empty catch below.
                url = new URL(loc);
                if (url.getProtocol().equalsIgnoreCase("FILE")) {
                    // The URL path is used without percent-decoding. For "file:/tmp/a%20b.csv" the
                    // existence check therefore looks for a file literally named "a%20b.csv".
                    File f = new File(url.getPath());
                    if (f.exists()) {
                        // Kept entries are reduced to url.getFile(), the path plus any query. For
                        // example, "file:/tmp/a.csv" becomes "/tmp/a.csv".
                        validLoc.add(url.getFile());
                    }
                } else {
                    // Non-file URLs such as http ones are kept verbatim without any reachability
                    // check.
                    validLoc.add(loc);
                }
            } catch (MalformedURLException mue) { }
        }
        // toArray with a zero-length array returns a new array of the right size, so an empty
        // history yields an empty array, never null.
        return validLoc.toArray(new String[0]);
    }

    /**
     * New pane for configuring the node dialog.
     */
    protected LookupAndAddNodeDialog(final String title) {
        // Builds the layout top to bottom: a BorderLayout top panel holds a vertical BoxLayout
        // panel, and each setting becomes one left-aligned FlowLayout row added in order.
        super();
        /* Top panel and panel initializations. */
        final JPanel topPanel = new JPanel();
        final JPanel panel = new JPanel();

        // Recentres the inner panel whenever it is resized by giving the top panel an empty border
        // of half the spare space on each side. With a 600x400 top panel and a 500x300 preferred
        // size, each border is 50 pixels.
        panel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                final Dimension ps = panel.getPreferredSize();
                final Dimension tps = topPanel.getSize();

                final int xdiff = tps.width - ps.width;
                final int ydiff = tps.height - ps.height;

                topPanel.setBorder(new EmptyBorder(ydiff / 2, xdiff / 2,
                        ydiff / 2, xdiff / 2));
            }
        });
        // Zero border until the first resize event supplies real sizes.
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // "Center" is the string value of BorderLayout.CENTER.
        topPanel.add("Center", panel);
        super.addTab("LookupAndAdd", topPanel);

        // *** Key Column Name ***
        this.m_keyColumnName_panel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));

        this.m_keyColumnName_label = new JLabel("Key column :");
        this.m_keyColumnName_ComboBox = new JComboBox();
        // The renderer shows each DataColumnSpec item by column name and type icon instead of its
        // toString form.
        this.m_keyColumnName_ComboBox
                .setRenderer(new DataColumnSpecListCellRenderer());
        this.m_keyColumnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        this.m_keyColumnName_ComboBox.setMaximumSize(new Dimension(200, 25));

        m_keyColumnName_panel.add(this.m_keyColumnName_label);
        m_keyColumnName_panel.add(this.m_keyColumnName_ComboBox);
        // Rows appear in the tab in the order they are added to panel.
        panel.add(this.m_keyColumnName_panel);

        // *** Lookup Column Name ***
        this.m_lookupColumnName_panel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));

        this.m_lookupColumnName_label = new JLabel("Lookup column :");
        this.m_lookupColumnName_ComboBox = new JComboBox();
        this.m_lookupColumnName_ComboBox
                .setRenderer(new DataColumnSpecListCellRenderer());
        this.m_lookupColumnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        this.m_lookupColumnName_ComboBox.setMaximumSize(new Dimension(200, 25));

        m_lookupColumnName_panel.add(this.m_lookupColumnName_label);
        m_lookupColumnName_panel.add(this.m_lookupColumnName_ComboBox);
        panel.add(this.m_lookupColumnName_panel);

        // *** Include Column Name ***
        this.m_includeColumnName_panel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));

        this.m_includeColumnName_label = new JLabel("Include column :");
        this.m_includeColumnName_ComboBox = new JComboBox();
        this.m_includeColumnName_ComboBox
                .setRenderer(new DataColumnSpecListCellRenderer());
        this.m_includeColumnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        this.m_includeColumnName_ComboBox.setMaximumSize(new Dimension(200, 25));

        m_includeColumnName_panel.add(this.m_includeColumnName_label);
        m_includeColumnName_panel.add(this.m_includeColumnName_ComboBox);
        panel.add(this.m_includeColumnName_panel);


        /* Contains a boolean flag including one column. */
        JPanel includeOneColumn_panel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));

        includeOneColumn_label = new JLabel("Include One Column");
        includeOneColumn_panel.add(includeOneColumn_label);

        // Starts unselected, so the include-column chooser is disabled until loadSettingsFrom
        // applies the stored flag.
        this.m_includeOneColumn = new JCheckBox();
        includeOneColumn_panel.add(this.m_includeOneColumn);

        panel.add(includeOneColumn_panel);

        // Include All Columns
        JPanel includeAllColumns_panel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));

        includeAllColumns_label = new JLabel("Include All Columns");
        includeAllColumns_panel.add(includeAllColumns_label);

        this.m_includeAllColumns = new JCheckBox();
        includeAllColumns_panel.add(this.m_includeAllColumns);

        panel.add(includeAllColumns_panel);

        // Suffix for duplicate column names of input 1 (panel is not shown)
        JPanel addString1_panel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));

        addString1_label = new JLabel(
                "Add String to column names in Input 1 (if duplicate)");
        addString1_panel.add(addString1_label);
        this.m_addString1 = new JTextField(15);

        addString1_panel.add(this.m_addString1);


        JPanel addString2_panel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));

        addString2_label = new JLabel(
                "Add String to column names in Input 2 (if duplicate)");
        addString2_panel.add(addString2_label);
        this.m_addString2 = new JTextField(15);

        addString2_panel.add(this.m_addString2);
        // Only this second suffix row is added to panel.
        panel.add(addString2_panel);

        // Use Hash
        JPanel useHash_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        // Label text is the only description of the flag shown to the user.
        useHash_label = new JLabel("Use Hash (Keep all necessary data in memory)");
        useHash_panel.add(useHash_label);

        this.m_useHash = new JCheckBox();
        useHash_panel.add(this.m_useHash);

        panel.add(useHash_panel);

        // Listeners:
        // "Include One Column" and "Include All Columns" exclude each other;
        // one of them always stays selected
        this.m_includeOneColumn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Clicking the box while it is off selects it and clears "Include All Columns".
                // Clicking it while it is on toggles it off, and the else branch immediately turns
                // it back on, so this box alone cannot leave both unchecked.
                if (m_includeOneColumn.isSelected()) {
                    m_includeAllColumns.setSelected(false);
                } else {
                    m_includeOneColumn.setSelected(true);
                }
                // enable/disable choose include column
                m_includeColumnName_ComboBox.setEnabled(m_includeOneColumn
                        .isSelected());
                // Label and chooser are greyed together so the user sees the column choice only
                // applies in one-column mode.
                m_includeColumnName_label.setEnabled(m_includeOneColumn
                        .isSelected());
            }
        });

        this.m_includeAllColumns.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Mirror of the listener above, with the roles of the two checkboxes swapped.
                if (m_includeAllColumns.isSelected()) {
                    m_includeOneColumn.setSelected(false);
                } else {
                    m_includeAllColumns.setSelected(true);
                }
                // enable/disable choose include column
                m_includeColumnName_ComboBox.setEnabled(m_includeOneColumn
                        .isSelected());
                m_includeColumnName_label.setEnabled(m_includeOneColumn
                        .isSelected());
            }
        });

        // Include column chooser is enabled only when one column is included
        this.m_includeColumnName_ComboBox.setEnabled(this.m_includeOneColumn
                .isSelected());
        // Initial sync for the unselected default; loadSettingsFrom repeats it after the stored
        // flags are applied.
        this.m_includeColumnName_label.setEnabled(this.m_includeOneColumn
                .isSelected());

        // Overrides the width of 15 columns given when the fields were created.
        this.m_addString1.setColumns(10);
        this.m_addString2.setColumns(10);
    }

    // Keep settings
    private NodeSettingsRO _settings = null;
    /**
     * _settings is kept so saveSettingsTo can copy every previously stored key, including ones
     * this dialog never edits, into the new settings.
     */
    private DataTableSpec[] _specs = null;

    /**
     * {@inheritDoc} Method called with settings of currently selected node and
     * with table spec of connected input port. Loads the input values from the
     * settings object into the UI components.
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
        // store settings & spec for later
        _settings = settings;
        // Stored before any exception can be thrown below, so a failed load still replaces the
        // earlier references.
        _specs = specs;

        /** Key Column Name */
        {
            // Placeholder used when no key column is stored; unless a column has exactly this
            // name, the default-selection pass below decides instead.
            String selColName_keyColumnName = "** Unknown column **";
            try {
                // A missing key raises InvalidSettingsException, which the broad catch turns into
                // "keep the placeholder".
                selColName_keyColumnName = settings
                        .getString(LookupAndAddNodeModel.CFG_KEY_COLUMN_NAME);
            } catch (final Exception e1) {
                // keep the placeholder name if not set
            }
            // fill in the items into the combo box and select the previously
            // stored item
            this.m_keyColumnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_keyColumnName = null;
            // The key column is always chosen from the first input table.
            DataTableSpec spec_keyColumnName = specs[0];

            // DataValue is compatible with every column type, so every column of the table is
            // added.
            Class<? extends DataValue>[] m_filterClasses_keyColumnName = new Class[] {
                    DataValue.class, };
            // The inner loop runs once per filter class. isAdded keeps a column from being added
            // twice when it matches several classes, and the stored-name match is recorded on the
            // way.
            for (int c = 0; c < spec_keyColumnName.getNumColumns(); c++) {
                final DataColumnSpec current = spec_keyColumnName
                        .getColumnSpec(c);
                final DataType type = current.getType();
                boolean isAdded = false;
                for (final Class<? extends DataValue> cl : m_filterClasses_keyColumnName) {
                    if (current.getName().equals(selColName_keyColumnName)) {
                        selectMe_keyColumnName = current;
                    }
                    if (!isAdded && type.isCompatible(cl)) {
                        this.m_keyColumnName_ComboBox.addItem(current);
                        isAdded = true;
                    }
                }
            }
            /*
             * Prefer Strings over other, more complex types since they are
             * easier to read in the table view. Be aware that some users may
             * want numbers being converted to strings in order to lookup.
             */
            Class<? extends DataValue>[] m_filterClasses_keyColumnName2 = new Class[] {
                    StringValue.class, };
            // Runs only to supply a default. If no column matched the stored name, the first
            // StringValue-compatible column is selected; for columns [Id:int, Name:string] that is
            // Name. The break ends the class loop, and later columns cannot replace the choice
            // because selectMe is then non-null.
            for (int c = 0; c < spec_keyColumnName.getNumColumns(); c++) {
                final DataColumnSpec current = spec_keyColumnName
                        .getColumnSpec(c);
                final DataType type = current.getType();
                for (final Class<? extends DataValue> cl : m_filterClasses_keyColumnName2) {
                    if (type.isCompatible(cl)) {
                        if (selectMe_keyColumnName == null) {
                            selectMe_keyColumnName = current;
                        }
                        break;
                    }
                }
            }

            /* Select either the default item or the old choice. */
            if (selectMe_keyColumnName != null) {
                // The item is the same DataColumnSpec instance added above, so setSelectedItem
                // finds it.
                this.m_keyColumnName_ComboBox
                        .setSelectedItem(selectMe_keyColumnName);
            } else {
                /*
                 * Select the last item in the list if present. This prevents
                 * that node gets invalid if table structure changes.
                 */
                final int size = this.m_keyColumnName_ComboBox.getItemCount();
                // Reached only when the stored name is absent and no column is string-compatible;
                // the last column is then selected.
                if (size > 0) {
                    this.m_keyColumnName_ComboBox.setSelectedIndex(size - 1);
                }
            }
            // With the all-accepting DataValue filter, the list is empty only when the first table
            // has no columns.
            if (this.m_keyColumnName_ComboBox.getItemCount() == 0) {
                final StringBuffer error = new StringBuffer(
                        "No column in spec compatible to");
                /* Does not pretty-print, but that should be seldom anyhow. */
                if (m_filterClasses_keyColumnName.length != 1) {
                    // Builds a list for several filter classes; " or" goes after the
                    // second-to-last entry, giving ' "A" "B" or "C"' for three classes.
                    for (int i = 0; i < m_filterClasses_keyColumnName.length; i++) {
                        error.append(" \"");
                        error
                                .append(m_filterClasses_keyColumnName[i]
                                        .getSimpleName());
                        error.append('\"');
                        if (i == (m_filterClasses_keyColumnName.length - 2)) {
                            error.append(" or");
                        }
                    }
                } else {
                    // With the single DataValue filter, the message becomes 'No column in spec
                    // compatible to "DataValue".'.
                    error.append(" \"");
                    error.append(m_filterClasses_keyColumnName[0]
                            .getSimpleName());
                    error.append('\"');
                }
                error.append('.');
                // Aborts the whole load, so the dialog cannot be opened for this input.
                throw new NotConfigurableException(error.toString());
            }
        }
        /** Lookup Column Name */
        {
            // Same placeholder fallback as for the key column, read from CFG_LOOKUP_COLUMN_NAME.
            String selColName_lookupColumnName = "** Unknown column **";
            try {
                selColName_lookupColumnName = settings
                        .getString(LookupAndAddNodeModel.CFG_LOOKUP_COLUMN_NAME);
            } catch (final Exception e1) {
                // keep the placeholder name if not set
            }
            // fill in the items into the combo box and select the previously
            // stored item
            this.m_lookupColumnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_lookupColumnName = null;
            // The lookup column is taken from the second input table.
            DataTableSpec spec_lookupColumnName = specs[1];

            // Again accepts every column type, so the chooser lists all columns of the second
            // table.
            Class<? extends DataValue>[] m_filterClasses_lookupColumnName = new Class[] {
                    DataValue.class, };
            for (int c = 0; c < spec_lookupColumnName.getNumColumns(); c++) {
                final DataColumnSpec current = spec_lookupColumnName
                        .getColumnSpec(c);
                final DataType type = current.getType();
                boolean isAdded = false;
                for (final Class<? extends DataValue> cl : m_filterClasses_lookupColumnName) {
                    if (current.getName().equals(selColName_lookupColumnName)) {
                        selectMe_lookupColumnName = current;
                    }
                    if (!isAdded && type.isCompatible(cl)) {
                        this.m_lookupColumnName_ComboBox.addItem(current);
                        isAdded = true;
                    }
                }
            }
            /*
             * Prefer Strings (but not structure types) over other, more
             * complex types since they are easier to read in the table view.
             */
            Class<? extends DataValue>[] m_filterClasses_lookupColumnName2 = new Class[] {
                    StringValue.class, };
            for (int c = 0; c < spec_lookupColumnName.getNumColumns(); c++) {
                final DataColumnSpec current = spec_lookupColumnName
                        .getColumnSpec(c);
                final DataType type = current.getType();
                for (final Class<? extends DataValue> cl : m_filterClasses_lookupColumnName2) {
                    // String-compatible structure types (SMILES, SDF, PDB, Maestro) are skipped
                    // when choosing a default. A plain text column is preferred over, say, a
                    // SMILES column that is also readable as a string.
                    if (type.isCompatible(cl)
                            && !(type.isCompatible(SmilesValue.class))
                            && !(type.isCompatible(SdfValue.class))
                            && !(type.isCompatible(PdbValue.class))
                            && !(type.isCompatible(MaestroValue.class))) {

                        if (selectMe_lookupColumnName == null) {
                            selectMe_lookupColumnName = current;
                        }
                        break;
                    }
                }
            }

            /* Select either the default item or the old choice. */
            if (selectMe_lookupColumnName != null) {
                // Either the stored column or the preferred plain string column.
                this.m_lookupColumnName_ComboBox
                        .setSelectedItem(selectMe_lookupColumnName);
            } else {
                /*
                 * Select the last item in the list if present. This prevents
                 * that node gets invalid if table structure changes.
                 */
                final int size = this.m_lookupColumnName_ComboBox
                        .getItemCount();
                // Fallback to the last column when neither a stored nor a plain string column
                // exists.
                if (size > 0) {
                    this.m_lookupColumnName_ComboBox.setSelectedIndex(size - 1);
                }
            }
            // Empty only when the second table has no columns.
            if (this.m_lookupColumnName_ComboBox.getItemCount() == 0) {
                final StringBuffer error = new StringBuffer(
                        "No column in spec compatible to");
                /* Does not pretty-print, but that should be seldom anyhow. */
                if (m_filterClasses_lookupColumnName.length != 1) {
                    for (int i = 0; i < m_filterClasses_lookupColumnName.length; i++) {
                        error.append(" \"");
                        error.append(m_filterClasses_lookupColumnName[i]
                                .getSimpleName());
                        error.append('\"');
                        if (i == (m_filterClasses_lookupColumnName.length - 2)) {
                            error.append(" or");
                        }
                    }
                } else {
                    error.append(" \"");
                    error.append(m_filterClasses_lookupColumnName[0]
                            .getSimpleName());
                    error.append('\"');
                }
                error.append('.');
                // Stops loading before the include column and the flags are read.
                throw new NotConfigurableException(error.toString());
            }
        }
        /** Include Column Name (optional) */
        {
            // Placeholder fallback for CFG_INCLUDE_COLUMN_NAME; the key may be missing without
            // causing an error.
            String selColName_includeColumnName = "** Unknown column **";
            try {
                selColName_includeColumnName = settings
                        .getString(LookupAndAddNodeModel.CFG_INCLUDE_COLUMN_NAME);
            } catch (final Exception e1) {
                // keep the placeholder name if not set
            }
            // fill in the items into the combo box and select the previously
            // stored item
            this.m_includeColumnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_includeColumnName = null;
            // Uses the same spec as the lookup column, so the chooser offers the same columns.
            DataTableSpec spec_includeColumnName = specs[1]; // use table 2

            Class<? extends DataValue>[] m_filterClasses_includeColumnName = new Class[] {
                    DataValue.class, };
            for (int c = 0; c < spec_includeColumnName.getNumColumns(); c++) {
                final DataColumnSpec current = spec_includeColumnName
                        .getColumnSpec(c);
                final DataType type = current.getType();
                boolean isAdded = false;
                // Same single-pass add-and-match as the other two choosers.
                for (final Class<? extends DataValue> cl : m_filterClasses_includeColumnName) {
                    if (current.getName().equals(selColName_includeColumnName)) {
                        selectMe_includeColumnName = current;
                    }
                    if (!isAdded && type.isCompatible(cl)) {
                        this.m_includeColumnName_ComboBox.addItem(current);
                        isAdded = true;
                    }
                }
            }
            /*
             * Prefer structure columns (SMILES, SDF, PDB, Maestro) as the
             * default include column.
             */
            Class<? extends DataValue>[] m_filterClasses_includeColumnName2 = new Class[] { SmilesValue.class,
                    SdfValue.class, PdbValue.class, MaestroValue.class };
            for (int c = 0; c < spec_includeColumnName.getNumColumns(); c++) {
                final DataColumnSpec current = spec_includeColumnName
                        .getColumnSpec(c);
                final DataType type = current.getType();
                for (final Class<? extends DataValue> cl : m_filterClasses_includeColumnName2) {
                    if (type.isCompatible(cl)) {
                        if (selectMe_includeColumnName == null) {
                            selectMe_includeColumnName = current;
                        }
                        break;
                    }
                }
            }

            /* Select either the default item or the old choice. */
            if (selectMe_includeColumnName != null) {
                // Selects the stored column, or else the first structure column found.
                this.m_includeColumnName_ComboBox
                        .setSelectedItem(selectMe_includeColumnName);
            } else {
                /*
                 * Select the last item in the list if present. This prevents
                 * that node gets invalid if table structure changes.
                 */
                final int size = this.m_includeColumnName_ComboBox
                        .getItemCount();
                if (size > 0) {
                    // Without a stored or structure column, the last column of the second table is
                    // selected.
                    this.m_includeColumnName_ComboBox.setSelectedIndex(size - 1);
                }
            }
            // The lookup section uses the same spec and filter, so an empty second table has
            // already thrown there.
            if (this.m_includeColumnName_ComboBox.getItemCount() == 0) {
                final StringBuffer error = new StringBuffer(
                        "No column in spec compatible to");
                /* Does not pretty-print, but that should be seldom anyhow. */
                if (m_filterClasses_includeColumnName.length != 1) {
                    for (int i = 0; i < m_filterClasses_includeColumnName.length; i++) {
                        error.append(" \"");
                        error.append(m_filterClasses_includeColumnName[i]
                                .getSimpleName());
                        error.append('\"');
                        if (i == (m_filterClasses_includeColumnName.length - 2)) {
                            error.append(" or");
                        }
                    }
                } else {
                    error.append(" \"");
                    error.append(m_filterClasses_includeColumnName[0]
                            .getSimpleName());
                    error.append('\"');
                }
                error.append('.');
                throw new NotConfigurableException(error.toString());
            }
        }

        try {
            // Unlike the column names, these five keys have no fallback: any missing one becomes a
            // NotConfigurableException after the choosers have already been filled.
            m_includeOneColumn.setSelected(settings
                .getBoolean(LookupAndAddNodeModel.CFG_INCLUDE_ONE_COLUMN));
        } catch (InvalidSettingsException e) {
            throw new NotConfigurableException(e.getMessage());
        }
        try {
            // setSelected fires no ActionEvent, so the listeners do not run here and both boxes
            // take their stored values as they are, even both true or both false.
            m_includeAllColumns.setSelected(settings
                .getBoolean(LookupAndAddNodeModel.CFG_INCLUDE_ALL_COLUMNS));
        } catch (InvalidSettingsException e) {
            throw new NotConfigurableException(e.getMessage());
        }
        try {
            // The hidden suffix field is still loaded so its value survives the next save.
            m_addString1.setText(settings
                .getString(LookupAndAddNodeModel.CFG_ADD_STRING_1));
        } catch (InvalidSettingsException e) {
            throw new NotConfigurableException(e.getMessage());
        }
        try {
            m_addString2.setText(settings
                .getString(LookupAndAddNodeModel.CFG_ADD_STRING_2));
        } catch (InvalidSettingsException e) {
            throw new NotConfigurableException(e.getMessage());
        }
        try {
            // A missing hash flag aborts loading like the other flags.
            m_useHash.setSelected(settings
                .getBoolean(LookupAndAddNodeModel.CFG_USE_HASH));
        } catch (InvalidSettingsException e) {
            throw new NotConfigurableException(e.getMessage());
        }
        // Re-syncs the chooser with the loaded flag, since setSelected above did not trigger the
        // listeners.
        this.m_includeColumnName_ComboBox.setEnabled(this.m_includeOneColumn
                .isSelected());
        this.m_includeColumnName_label.setEnabled(this.m_includeOneColumn
                .isSelected());
    } // loadSettingsFrom

    /**
     * {@inheritDoc} Is called when the user closes the dialog; saves the
     * entered values into the settings object.
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
        // Copying comes first so the addString and addBoolean calls below overwrite the stale
        // values; copying afterwards would undo the user's edits. If no load happened, only the
        // keys written below are stored.
        if (this._settings != null) {
            this._settings.copyTo(settings);
        }

        /* Key Column Name */
        Object keyColumnName_setObject = null;
        // None of the choosers is made editable in this class, so the selected item is read.
        if (this.m_keyColumnName_ComboBox.isEditable()) {
            keyColumnName_setObject = this.m_keyColumnName_ComboBox
                    .getEditor().getItem();
        } else {
            keyColumnName_setObject = this.m_keyColumnName_ComboBox
                    .getSelectedItem();
        }
        // Items are DataColumnSpec objects, so normally the column name is stored; toString is a
        // fallback for any other item type.
        if (keyColumnName_setObject instanceof DataColumnSpec) {
            settings.addString(LookupAndAddNodeModel.CFG_KEY_COLUMN_NAME,
                    ((DataColumnSpec)keyColumnName_setObject).getName());
        } else {
            settings.addString(LookupAndAddNodeModel.CFG_KEY_COLUMN_NAME,
                    keyColumnName_setObject.toString());
        }

        /* Lookup Column Name */
        Object lookupColumnName_setObject = null;
        // Same read logic as for the key column, applied to the lookup chooser.
        if (this.m_lookupColumnName_ComboBox.isEditable()) {
            lookupColumnName_setObject = this.m_lookupColumnName_ComboBox
                    .getEditor().getItem();
        } else {
            lookupColumnName_setObject = this.m_lookupColumnName_ComboBox
                    .getSelectedItem();
        }
        // Stores the lookup column's name rather than the spec object.
        if (lookupColumnName_setObject instanceof DataColumnSpec) {
            settings.addString(LookupAndAddNodeModel.CFG_LOOKUP_COLUMN_NAME,
                    ((DataColumnSpec)lookupColumnName_setObject).getName());
        } else {
            settings.addString(LookupAndAddNodeModel.CFG_LOOKUP_COLUMN_NAME,
                    lookupColumnName_setObject.toString());
        }

        /* Include Column Name */
        Object includeColumnName_setObject = null;
        // The include column is read even when its chooser is disabled.
        if (this.m_includeColumnName_ComboBox.isEditable()) {
            includeColumnName_setObject = this.m_includeColumnName_ComboBox
                    .getEditor().getItem();
        } else {
            includeColumnName_setObject = this.m_includeColumnName_ComboBox
                    .getSelectedItem();
        }
        // The name is saved whether one-column or all-columns mode is on, so switching modes later
        // restores the choice.
        if (includeColumnName_setObject instanceof DataColumnSpec) {
            settings.addString(LookupAndAddNodeModel.CFG_INCLUDE_COLUMN_NAME,
                    ((DataColumnSpec)includeColumnName_setObject).getName());
        } else {
            settings.addString(LookupAndAddNodeModel.CFG_INCLUDE_COLUMN_NAME,
                    includeColumnName_setObject.toString());
        }

        // Both flags are written as shown. Loaded settings can leave them in any combination, and
        // the listeners only correct it when a box is clicked.
        settings.addBoolean(LookupAndAddNodeModel.CFG_INCLUDE_ONE_COLUMN,
                this.m_includeOneColumn.isSelected());
        settings.addBoolean(LookupAndAddNodeModel.CFG_INCLUDE_ALL_COLUMNS,
                this.m_includeAllColumns.isSelected());

        // The suffix field's text, whatever it holds, is written back under CFG_ADD_STRING_1.
        settings.addString(LookupAndAddNodeModel.CFG_ADD_STRING_1, this.m_addString1.getText());

        // An empty field is saved as an empty string, not omitted.
        settings.addString(LookupAndAddNodeModel.CFG_ADD_STRING_2, this.m_addString2.getText());

        // Last key written; it overwrites the copied hash flag.
        settings.addBoolean(LookupAndAddNodeModel.CFG_USE_HASH, this.m_useHash.isSelected());


    }
}
