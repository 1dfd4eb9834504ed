/*
 * Provides the settings dialog of a KNIME node that writes alignments: a single tab where the user
 * picks an input column holding alignment values, an output file, overwrite and per-row options,
 * and a start/end/total range. The constructor builds the Swing widgets and wires listeners that
 * keep the range fields enabled according to the write-all and End checkboxes, and that record
 * chosen paths in a StringHistory under the key alignwriter_outputFileName_file. loadSettingsFrom
 * fills the widgets from saved settings and the first input spec, and keeps those settings.
 * saveSettingsTo copies the kept settings back, overlays the edited values and converts the path
 * text to a plain file path. It then rejects names that do not end in a supported extension.
 */
package com.draralin.knime.node.alignwriter;

import com.draralin.knime.type.alignment.AlignmentValue;
import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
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
import org.knime.core.node.util.StringHistory;

/**
 * The widgets are fields so the constructor's listeners, loadSettingsFrom and saveSettingsTo all
 * act on the same instances; panel is the vertical stack placed inside topPanel, which is the
 * tab's content.
 */
public class AlignmentWriterNodeDialog extends NodeDialogPane {
    /**
     * Width in pixels of the struts placed between the output file label, combo box and Browse
     * button.
     */
    private static final int HORIZ_SPACE = 10;

    /**
     * Maximum width in pixels of the output file combo box; its minimum and preferred width are
     * 350.
     */
    private static final int PANEL_WIDTH = 500;

    private NodeDialogPane thisObj = this;

    public JButton m_resetButton = new JButton("Reset to defaults");

    private JPanel m_columnName_panel;

    private JLabel m_columnName_label;

    private JComboBox m_columnName_ComboBox;

    private JComboBox m_outputFileName_ComboBox;

    private JLabel outputFileName_lab;

    JButton browse_outputFileName;

    private FileFilter m_outputFileName_FileFilter = null;

    private JCheckBox m_writeToMultipleFiles;

    private JLabel writeToMultipleFiles_label;

    JPanel writeToMultipleFiles_panel;

    private JCheckBox m_overwriteOK;

    private JLabel overwriteOK_label;

    JPanel overwriteOK_panel;

    private JCheckBox m_writeAll;

    private JLabel writeAll_label;

    JPanel writeAll_panel;

    private JCheckBox m_toEnd;

    private JLabel toEnd_label;

    JPanel toEnd_panel;

    private JTextField m_start;

    private JLabel start_label;

    JPanel start_panel;

    private JTextField m_total;

    private JLabel total_label;

    JPanel total_panel;

    /**
     * Returns the output file history, keeping only entries that can be read
     * as URLs (with or without a "file://" prefix).
     */
    static String[] getFileHistory_outputFileName() {
        // This key must match the one used by the Browse and combo box listeners, or the paths
        // they record would not show up here.
        StringHistory h = StringHistory.getInstance("alignwriter_outputFileName_file");

        // Now we have to make sure that the URLs are all valid so
        // remove any that aren't, before returning. We store them
        // as strings but we want to return valid URLs as strings.
        Vector<String> validLoc = new Vector<String>();
        // Each entry is parsed as a URL; file URLs are reduced to their path part and URLs of
        // other protocols are kept as stored. For example "file:/data/a.mae" becomes
        // "/data/a.mae".
        for (int l = 0; l < h.getHistory().length; l++) {
            String loc = h.getHistory()[l];

            URL url = null;
            try {
                url = new URL(loc);

                if (url.getProtocol().equalsIgnoreCase("FILE")) {
                    new File(url.getPath());

                    validLoc.add(url.getFile());
                } else {
                    validLoc.add(loc);
                }
            } catch (java.net.MalformedURLException mue) {
                // probably because the protocol is missing. Lets
                // add it and try again.
                try {
                    // A plain path such as "/data/a.mae" has no protocol and fails the first
                    // parse, so it is retried as "file:/data/a.mae" and stored as "/data/a.mae";
                    // an entry failing both parses is dropped.
                    url = new URL("file:" + loc);

                    if (url.getProtocol().equalsIgnoreCase("FILE")) {
                        new File(url.getPath());

                        validLoc.add(url.getFile());
                    } else {
                        validLoc.add(loc);
                    }
                } catch (java.net.MalformedURLException mue2) {
                    // if it fails now, chances are it's probably
                    // not a standard loc like a file so just don't
                    // include it.
                }
            }
        }

        // History order is kept; the array is empty when no entry parses.
        return validLoc.toArray(new String[0]);
    }

    JPanel topPanel = null;

    JPanel panel = null;

    /**
     * These three flags are read by the resize listener below: whether a bottom margin is added,
     * whether side margins are left at zero, and whether the top margin is left at zero.
     */
    boolean hasBorderOnBottom = true;

    boolean hasNoXBorder = false;

    boolean hasNoTopBorder = false;

    String newline = System.getProperty("line.separator");

    /*
     * Builds the dialog; the panel is kept centered as the dialog is
     * resized.
     */
    protected AlignmentWriterNodeDialog(String title) {
        topPanel = new JPanel();
        panel = new JPanel();

        // On each resize the room topPanel has beyond panel's preferred size becomes an empty
        // border, divided by 4 when MAEFileUtils.isWindows is true and by 2 otherwise. Example:
        // topPanel 600x400, panel preferring 500x300, divisor 2: both differences are 100, so top,
        // left, right and bottom margins are 50 each.
        panel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                int div = MAEFileUtils.isWindows ? 4 : 2;

                int botBorder = 0;
                if (hasBorderOnBottom) {
                    // The bottom margin is computed before ydiff may be zeroed, so it still gets
                    // space when hasNoTopBorder is set; a negative difference gives 0.
                    botBorder = Math.max(ydiff, 0) / div;
                }

                // A negative difference means panel wants more room than topPanel has; clamping to
                // 0 keeps EmptyBorder from getting negative insets.
                if (hasNoTopBorder || ydiff < 0) {
                    ydiff = 0;
                }

                if (xdiff < 0) {
                    xdiff = 0;
                }

                if (hasNoXBorder) {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, 0,
                            botBorder, 0));
                } else {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div,
                            botBorder, xdiff / div));
                }
            }
        });

        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        topPanel.add("Center", panel);

        // The tab is added once here; loadSettingsFrom adds it again only when getTab reports it
        // missing, and removes it when no component of panel is visible.
        super.addTab("AlignmentWriter", topPanel);

        /*
         * colname_1
         */
        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName_label = new JLabel("Column containing input :");
        m_columnName_ComboBox = new JComboBox();
        // The list items are DataColumnSpec objects themselves; saveSettingsTo reads the column
        // name back from the selected spec.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);

        /*
         * outputFileName
         */
        JPanel m_outputFileName_panel = new JPanel();
        m_outputFileName_panel.setLayout(new BoxLayout(m_outputFileName_panel,
                BoxLayout.Y_AXIS));
        m_outputFileName_panel
                .setBorder(BorderFactory.createTitledBorder(BorderFactory
                        .createEtchedBorder()));

        JPanel outputFileName_fileBox = new JPanel(new FlowLayout(
                FlowLayout.LEADING));
        browse_outputFileName = new JButton("Browse...");
        // The combo box height is taken from the Browse button's preferred height so both sit in
        // one row of equal height.
        int buttonHeight_outputFileName = browse_outputFileName
                .getPreferredSize().height;
        m_outputFileName_ComboBox = new JComboBox();
        m_outputFileName_ComboBox.setEditable(true);
        m_outputFileName_ComboBox.setMaximumSize(new Dimension(
                PANEL_WIDTH, buttonHeight_outputFileName));
        m_outputFileName_ComboBox.setMinimumSize(new Dimension(
                350,
                buttonHeight_outputFileName));
        m_outputFileName_ComboBox
                .setPreferredSize(new Dimension(350, buttonHeight_outputFileName));
        m_outputFileName_ComboBox
                .setToolTipText("Enter an URL of an ASCII datafile, select from recent files, or browse");
        outputFileName_fileBox.add(Box.createHorizontalGlue());

        JPanel outputFileName_fileLabelBox = new JPanel();
        GridBagLayout outputFileName_fileLabelBox_gridbag = new GridBagLayout();
        GridBagConstraints outputFileName_c = new GridBagConstraints();
        outputFileName_fileLabelBox.setLayout(outputFileName_fileLabelBox_gridbag);
        // In this grid bag an empty panel with weight 1 takes all extra width and the label takes
        // the last cell with weight 0, pushing the label to the right, next to the combo box.
        outputFileName_c.gridwidth = GridBagConstraints.RELATIVE;
        outputFileName_c.weightx = 1.0;
        JPanel outputFileName_fillP = new JPanel();
        outputFileName_fileLabelBox_gridbag.setConstraints(
                outputFileName_fillP, outputFileName_c);
        outputFileName_fileLabelBox.add(outputFileName_fillP);
        outputFileName_lab = new JLabel(
                "Output File (supports .mae, .mae.gz, .maegz and .fasta):");
        outputFileName_c.weightx = 0.0;
        outputFileName_c.gridwidth = GridBagConstraints.REMAINDER;
        outputFileName_fileLabelBox_gridbag.setConstraints(outputFileName_lab,
                outputFileName_c);
        outputFileName_fileLabelBox.add(outputFileName_lab);
        outputFileName_fileBox.add(outputFileName_fileLabelBox);
        outputFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        outputFileName_fileBox.add(m_outputFileName_ComboBox);
        outputFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        outputFileName_fileBox.add(browse_outputFileName);
        outputFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        m_outputFileName_panel.add(outputFileName_fileBox);

        m_outputFileName_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }
        });

        Component editor_outputFileName = m_outputFileName_ComboBox.getEditor()
                .getEditorComponent();
        if (editor_outputFileName instanceof JTextComponent) {
            Document d = ((JTextComponent) editor_outputFileName).getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                }
            });
        }

        // Browse opens a save dialog starting near the typed path, falling back to the newest
        // history entry; an approved choice is put at the top of the list, selected and recorded
        // in the history.
        browse_outputFileName.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Figure out the file name.
                String newFile = "";
                // For the editable combo box the editor text is read rather than the selected
                // item, since typed text can differ from the selection until Enter is pressed.
                if (m_outputFileName_ComboBox.isEditable()) {
                    newFile = m_outputFileName_ComboBox.getEditor().getItem()
                            .toString();
                } else {
                    newFile = m_outputFileName_ComboBox.getSelectedItem()
                            .toString();
                }
                final JFileChooser chooser;

                String[] hist = StringHistory.getInstance(
                        "alignwriter_outputFileName_file").getHistory();

                // A bare name such as "a.mae" has no parent, so the chooser opens at its default
                // directory.
                String absPath = new File(newFile).getParent();

                if (absPath != null) {
                    // check if newFile is valid, and if so use it to distribute
                    // a valid dir
                    if ((newFile != null) && (newFile.length() > 0)
                            && new File(new File(newFile).getParent()).exists()) {
                        // When the parent folder of the typed path exists the chooser starts
                        // there; given a path to a file rather than a directory, JFileChooser uses
                        // that file's parent folder.
                        chooser = new JFileChooser(newFile);
                    } else if (hist.length > 0) { // if Not valid then use
                        // history's 0th entry w/
                        // partial name
                        absPath = new File(hist[0]).getParent();

                        // Example: typed "/missing/x.mae" with history head "/data/run1.mae", an
                        // existing file: absPath is "/data", which exists, so the chooser starts
                        // in "/data". A history head that is an existing directory is used as it
                        // is.
                        newFile = hist[0];
                        File histFile = new File(hist[0]);
                        if (!histFile.exists() || histFile.isFile()) {
                            if (absPath != null && new File(absPath).exists()) {
                                newFile = absPath; // use the parent if
                                // the 0th entry doesn't
                                // exist or is not a
                                // directory
                            }
                        }
                        // use the newFile if it is a directory and exists ,so
                        // it is valid
                        chooser = new JFileChooser(newFile);
                    } else {
                        // The typed folder is missing and the history is empty, so the typed path
                        // is handed to the chooser unchanged.
                        chooser = new JFileChooser(newFile);// use the newFile
                        // w/
                        // whole-file-name
                    }
                } else {
                    chooser = new JFileChooser();
                }

                if (m_outputFileName_FileFilter != null) {
                    chooser.setFileFilter(m_outputFileName_FileFilter);
                }

                // The node dialog's parent container is the owner, so the save dialog is placed
                // relative to it.
                int returnVal = chooser.showSaveDialog(getPanel().getParent());
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    String path;

                    try {
                        path = chooser.getSelectedFile().getAbsolutePath();
                    } catch (Exception e) {
                        path = "<Error: Couldn't get filename from chooser>";
                    }

                    if (path != null) {
                        // The absolute path is placed first in the list, becomes the selection and
                        // is added to the same history that getFileHistory_outputFileName reads on
                        // the next load.
                        MAEFileUtils.addItemAtBeginning(
                                m_outputFileName_ComboBox, path);
                        m_outputFileName_ComboBox.setSelectedItem(path);
                        StringHistory.getInstance(
                                "alignwriter_outputFileName_file").add(path);
                    }
                }
                m_outputFileName_ComboBox.setEditable(true);
            }
        });

        // Any action on the combo box, such as Enter in the editor or picking an item, records the
        // current text in the history so it is offered next time.
        m_outputFileName_ComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                String str = m_outputFileName_ComboBox.getEditor().getItem()
                        .toString();
                if (str == null || str.length() == 0) {
                    // The editor is empty, so fall back to the selected item.
                    if (m_outputFileName_ComboBox.getSelectedItem() != null) {
                        str = m_outputFileName_ComboBox.getSelectedItem()
                                .toString();
                    }
                }
                // Empty text is never recorded.
                if (str != null && str.length() > 0) {
                    StringHistory.getInstance(
                            "alignwriter_outputFileName_file").add(str);
                }
            }
        });
        panel.add(m_outputFileName_panel);

        /*
         * writeToMultipleFiles
         */
        writeToMultipleFiles_panel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));
        writeToMultipleFiles_label = new JLabel("Write a file for each row");
        writeToMultipleFiles_panel.add(writeToMultipleFiles_label);
        m_writeToMultipleFiles = new JCheckBox();
        writeToMultipleFiles_panel.add(m_writeToMultipleFiles);

        /*
         * overwriteOK
         */
        overwriteOK_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        overwriteOK_label = new JLabel("Overwrite existing files");
        overwriteOK_panel.add(overwriteOK_label);
        m_overwriteOK = new JCheckBox();
        overwriteOK_panel.add(m_overwriteOK);
        panel.add(overwriteOK_panel);

        /*
         * Writeall
         */
        writeAll_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        writeAll_label = new JLabel("Write all alignments");
        writeAll_panel.add(writeAll_label);
        m_writeAll = new JCheckBox();
        writeAll_panel.add(m_writeAll);

        toEnd_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        toEnd_label = new JLabel("End");
        toEnd_panel.add(toEnd_label);
        m_toEnd = new JCheckBox();
        toEnd_panel.add(m_toEnd);

        start_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        start_label = new JLabel("Start");
        start_panel.add(start_label);
        m_start = new JTextField(15);
        start_panel.add(m_start);

        total_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        total_label = new JLabel("Total");
        total_panel.add(total_label);
        m_total = new JTextField(15);
        total_panel.add(m_total);

        // bsPanel is a two-row grid. Row one holds write-all, an empty cell, Start and a filler.
        // Row two holds an empty cell, End, Total and a filler. Start therefore sits above Total,
        // and End sits under the empty cell.
        JPanel bsPanel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();

        bsPanel.setLayout(gridbag);
        GridBagConstraints c = new GridBagConstraints();
        bsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createEtchedBorder(), "Basic Settings"));

        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        gridbag.setConstraints(writeAll_panel, c);
        bsPanel.add(writeAll_panel);

        JLabel dummyLabel = new JLabel("");
        gridbag.setConstraints(dummyLabel, c);
        bsPanel.add(dummyLabel);

        // Start selector
        gridbag.setConstraints(start_panel, c);
        bsPanel.add(start_panel);

        // REMAINDER ends the first row, and weight 1 gives this filler all extra width so the
        // cells before it keep their preferred size at the left.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        dummyLabel = new JLabel("");
        gridbag.setConstraints(dummyLabel, c);
        bsPanel.add(dummyLabel);

        // Make all rows start with at least one dummy label.
        c.fill = GridBagConstraints.NONE;
        // gridwidth goes back to 1 so the second row's cells line up column by column with the
        // first row.
        c.gridwidth = 1;
        c.weightx = 0.0;
        dummyLabel = new JLabel("");
        gridbag.setConstraints(dummyLabel, c);
        bsPanel.add(dummyLabel);

        // End selector
        gridbag.setConstraints(toEnd_panel, c);
        bsPanel.add(toEnd_panel);

        // Total input
        gridbag.setConstraints(total_panel, c);
        bsPanel.add(total_panel);
        c.gridwidth = GridBagConstraints.REMAINDER;

        // Add custom label to fill up the rest and keep the other
        // components at left
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        dummyLabel = new JLabel("");
        gridbag.setConstraints(dummyLabel, c);
        bsPanel.add(dummyLabel);

        panel.add(bsPanel);

        /*
         * Add a listener to the write all checkbox.
         */
        m_writeAll.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_start.setEnabled(!m_writeAll.isSelected());
                m_toEnd.setEnabled(!m_writeAll.isSelected());
                boolean enable = !m_toEnd.isSelected()
                        && !m_writeAll.isSelected();
                m_total.setEnabled(enable);
            }
        });

        /*
         * Add a listener to the to end checkbox.
         */
        m_toEnd.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                boolean enable = !m_toEnd.isSelected()
                        && !m_writeAll.isSelected();
                m_total.setEnabled(enable);
            }
        });

        // This replaces the 15 columns given at construction, so both fields are five characters
        // wide.
        m_start.setColumns(5);
        m_total.setColumns(5);

        /*
         * Reset Button
         */
        m_resetButton.addActionListener(new ActionListener() {
            // Defaults: one output file, no overwriting, write all and End checked, Start and
            // Total set to 1.
            public void actionPerformed(ActionEvent e) {
                m_writeToMultipleFiles.setSelected(false);
                m_overwriteOK.setSelected(false);
                m_writeAll.setSelected(true);
                m_toEnd.setSelected(true);
                m_start.setText("1");
                m_total.setText("1");
            }
        });

        // layout for reset button panel
        JPanel resetButtonPanel = new JPanel(new FlowLayout(
                FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
    }

    /**
     * Settings from the last load; saveSettingsTo copies them into its output first, so keys this
     * dialog does not edit keep their loaded values.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    /** {@inheritDoc} */
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
        _settings = settings;
        _specs = specs;

        // The placeholder survives only when reading "column_name" fails and there is no
        // compatible column to fall back on.
        String selColName_columnName = "** Unknown column **";
        try {
            /*
             * Default to unknown before setting. If settings don't have this
             * then the last compatible column is selected.
             */
            try {
                selColName_columnName = settings.getString("column_name");
            } catch (Exception e) {
                // Do nothing here.
            }

            // The list is refilled on each load so columns of an earlier input spec do not linger.
            m_columnName_ComboBox.removeAllItems();

            DataColumnSpec selectMe_columnName = null;

            // Only the first input port's spec is examined; without one the column list stays
            // empty.
            DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
            Class filterClasses[] = new Class[] { AlignmentValue.class };

            for (int c = 0; spec_columnName != null
                    && c < spec_columnName.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType();

                boolean isCompatibleCol;

                // A column is kept if it matches any filter class: StringValue requires an exact
                // preferred value class, and other classes use DataType.isCompatible. The break
                // stops after the first match, so a column is added once.
                for (Class<? extends DataValue> cl : filterClasses) {
                    isCompatibleCol = false;

                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } else {
                        if (type.isCompatible(cl)) {
                            isCompatibleCol = true;
                        }
                    }

                    if (isCompatibleCol) {
                        m_columnName_ComboBox.addItem(current);

                        if (current.getName().equals(selColName_columnName)) {
                            selectMe_columnName = current;
                        }
                        break;
                    }
                }
            }

            // If the saved name is not among the compatible columns, the last compatible one is
            // chosen. Example: columns A and C hold alignments and the saved name is "X", so C is
            // selected.
            if (selectMe_columnName != null) {
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
                int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox
                            .getItemAt(size - 1)).getName();
                }
            }

            // Initialize values for outputFileName column
            String[] history_outputFileName = getFileHistory_outputFileName();
            // The list is rebuilt from the filtered history and the selection cleared, so the
            // first entry is not chosen merely by being first.
            m_outputFileName_ComboBox.removeAllItems();
            for (String str : history_outputFileName) {
                m_outputFileName_ComboBox.addItem(str);
            }
            m_outputFileName_ComboBox.setSelectedIndex(-1);

            // default to last filename used.
            if (settings
                    .containsKey(AlignmentWriterNodeModel.CFG_OUTPUT_FILE_NAME)
                    && settings.getString(
                            AlignmentWriterNodeModel.CFG_OUTPUT_FILE_NAME) != null
                    && settings.getString(
                            AlignmentWriterNodeModel.CFG_OUTPUT_FILE_NAME)
                            .toString().trim().length() > 0) {
                // Because the combo box is editable, the saved path is shown even when it is
                // absent from the history list.
                File outputFileName_file = new File(
                        settings.getString(
                                AlignmentWriterNodeModel.CFG_OUTPUT_FILE_NAME));

                m_outputFileName_ComboBox.setSelectedItem(outputFileName_file.toString());
            } else {
                if (m_outputFileName_ComboBox.getItemCount() > 0) {
                    // With no saved path the editor text is emptied as well as the selection.
                    m_outputFileName_ComboBox.setSelectedItem("");
                    m_outputFileName_ComboBox.getEditor().setItem("");
                }
            }
            // These reads have no defaults, so a missing key throws InvalidSettingsException,
            // which is turned into NotConfigurableException below.
            m_writeToMultipleFiles.setSelected(settings
                    .getBoolean(AlignmentWriterNodeModel.CFG_WRITE_TO_MULTIPLE_FILES));
            m_overwriteOK
                    .setSelected(settings
                            .getBoolean(AlignmentWriterNodeModel.CFG_OVERWRITE_OK));
            m_writeAll.setSelected(settings
                    .getBoolean(AlignmentWriterNodeModel.CFG_WRITE_ALL));
            m_toEnd.setSelected(settings
                    .getBoolean(AlignmentWriterNodeModel.CFG_TO_END));
            m_start.setText(settings.getString(AlignmentWriterNodeModel.CFG_START));
            m_total.setText(settings.getString(AlignmentWriterNodeModel.CFG_TOTAL));

            // setSelected fires no action event, so the checkbox listeners do not run during
            // loading; the same enablement rule is applied here directly.
            m_start.setEnabled(!m_writeAll.isSelected());
            m_toEnd.setEnabled(!m_writeAll.isSelected());
            boolean enable = !m_toEnd.isSelected() && !m_writeAll.isSelected();
            m_total.setEnabled(enable);
        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }

        // Show the tab only if some component on the panel is visible.
        Component[] comp_panel = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }

        if (shouldShowTab) {
            // Only set the tab if not already set.
            if (getTab("AlignmentWriter") == null) {
                super.addTab("AlignmentWriter", topPanel);
            }
        } else {
            super.removeTab("AlignmentWriter");
        }
    }

    /** {@inheritDoc} */
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
        // Copying first makes every key from the last load present; the add calls below then
        // replace the keys this dialog edits.
        if (_settings != null) {
            _settings.copyTo(settings);
        }

        // Make sure filename string is consistent with
        // what is in the text field before getting it since
        // we now only really check the combo box instead of
        // both the box and the text field.
        if (m_outputFileName_ComboBox.isEditable()) {
            if (m_outputFileName_ComboBox.getEditor().getItem().toString()
                    .trim().length() > 0) {
                String outputFileName_tmpURL_String = m_outputFileName_ComboBox
                        .getEditor().getItem().toString();
                if (outputFileName_tmpURL_String != null) {
                    m_outputFileName_ComboBox.getEditor().setItem(
                            outputFileName_tmpURL_String.trim());
                }
            }
        } else {
            if (m_outputFileName_ComboBox.getSelectedItem().toString().trim()
                    .length() > 0) {
                String outputFileName_tmpURL_String = m_outputFileName_ComboBox
                        .getSelectedItem().toString();
                if (outputFileName_tmpURL_String != null) {
                    m_outputFileName_ComboBox
                            .setSelectedItem(outputFileName_tmpURL_String);
                }
            }
        }

        try {
            Object columnName_setObject = null;
            // With an empty column list the selection is null, so toString throws and the
            // exception is caught below.
            if (m_columnName_ComboBox.isEditable()) {
                columnName_setObject = m_columnName_ComboBox.getEditor()
                        .getItem();
            } else {
                columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }

            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString("column_name", ((DataColumnSpec) (columnName_setObject))
                        .getName());
            } else {
                settings.addString("column_name", columnName_setObject
                        .toString());
            }
        } catch (Exception e) {
            // Do nothing here.
            // This implies the last set value will persist.
        }

        // The stored value is a plain path, not a URL: text is first parsed as a URL and reduced
        // to its file part, so "file:/data/out.mae" gives "/data/out.mae".
        String outputFileName_dataURL_String = "";

        String outputFileName_tmpURL_String = "";
        URL outputFileName_dataURL = null;
        try {
            if (m_outputFileName_ComboBox.isEditable()) {
                if (m_outputFileName_ComboBox.getEditor().getItem().toString()
                        .trim().length() > 0) {
                    outputFileName_tmpURL_String = m_outputFileName_ComboBox
                            .getEditor().getItem().toString();
                }
            } else {
                if (m_outputFileName_ComboBox.getSelectedItem().toString()
                        .trim().length() > 0) {
                    outputFileName_tmpURL_String = m_outputFileName_ComboBox
                            .getSelectedItem().toString();
                }
            }

            if (outputFileName_tmpURL_String != null) {
                if (outputFileName_tmpURL_String.trim().length() > 0) {
                    // A plain path has no protocol and throws MalformedURLException here, which
                    // sends it to the catch block.
                    outputFileName_dataURL = new URL(
                            outputFileName_tmpURL_String);
                    outputFileName_dataURL_String = outputFileName_dataURL
                            .getFile();
                }
            }
        } catch (Exception e) {
            // Not a URL, so assume it's a filename, then try again converting
            // it to a URL
            // and getting the file out of the URL.

            outputFileName_tmpURL_String = "";
            outputFileName_dataURL_String = "";
            File tmp = null;

            // Both values were reset above, so the text is read again the same way before trying
            // it as a file name.
            if (m_outputFileName_ComboBox.isEditable()) {
                if (m_outputFileName_ComboBox.getEditor().getItem().toString()
                        .trim().length() > 0) {
                    outputFileName_tmpURL_String = m_outputFileName_ComboBox
                            .getEditor().getItem().toString();
                }
            } else {
                if (m_outputFileName_ComboBox.getSelectedItem().toString()
                        .trim().length() > 0) {
                    outputFileName_tmpURL_String = m_outputFileName_ComboBox
                            .getSelectedItem().toString();
                }
            }

            try {
                if (outputFileName_tmpURL_String != null) {
                    if (outputFileName_tmpURL_String.trim().length() > 0) {
                        // The text is made absolute and turned into a file URL, so "out.mae" with
                        // working directory "/home/u" is stored as "/home/u/out.mae". On Windows
                        // the File's own string is stored, so a relative path stays relative.
                        tmp = new File(outputFileName_tmpURL_String);
                        outputFileName_dataURL = tmp.getAbsoluteFile().toURL();
                        if (!MAEFileUtils.isWindows) {
                            outputFileName_dataURL_String = outputFileName_dataURL
                                    .getFile();
                        } else {// On Windows use the plain path.

                            outputFileName_dataURL_String = tmp.toString();
                        }
                    }
                }
            } catch (MalformedURLException mue) {
                // Leave the file name empty; it is checked below.
            }
        }
        // This is empty when the field is blank or no conversion succeeded; the extension check at
        // the end then rejects it.
        settings.addString(AlignmentWriterNodeModel.CFG_OUTPUT_FILE_NAME,
                outputFileName_dataURL_String);

        // Checkbox states and the raw Start and Total text are stored without validation.
        settings.addBoolean(
                AlignmentWriterNodeModel.CFG_WRITE_TO_MULTIPLE_FILES,
                m_writeToMultipleFiles.isSelected());
        settings.addBoolean(AlignmentWriterNodeModel.CFG_OVERWRITE_OK,
                m_overwriteOK.isSelected());
        settings.addBoolean(AlignmentWriterNodeModel.CFG_WRITE_ALL,
                m_writeAll.isSelected());
        settings.addBoolean(AlignmentWriterNodeModel.CFG_TO_END,
                m_toEnd.isSelected());
        settings.addString(AlignmentWriterNodeModel.CFG_START, m_start.getText());
        settings.addString(AlignmentWriterNodeModel.CFG_TOTAL, m_total.getText());

        // The extension test ignores case and runs after every key is added, so these values are
        // already in settings when it throws.
        String outputFileName_dataURL_StringLC = outputFileName_dataURL_String
                .toLowerCase();

        // see if fileName ends with one of our valid extensions
        String outputFileName_dataURL_StringEXT = "";
        // The extension is taken from the last dot anywhere in the path, so "/data.v2/out" yields
        // ".v2/out".
        if ((outputFileName_dataURL_StringLC.lastIndexOf(".")) >= 0) {
            outputFileName_dataURL_StringEXT = outputFileName_dataURL_StringLC
                    .substring(outputFileName_dataURL_StringLC.lastIndexOf("."));
        }

        // A name passes if it ends in ".maegz" or "mae.gz", or if its last extension is ".mae" or
        // ".fasta". Example: "/data/Out.MAE.GZ" lowercases to "/data/out.mae.gz" and passes, while
        // "/data/out.txt" fails with extension ".txt".
        if ((!(outputFileName_dataURL_StringLC.endsWith(".maegz")))
                && (!(outputFileName_dataURL_StringLC.endsWith("mae.gz")))
                && (!(outputFileName_dataURL_StringEXT.equals(".mae")))
                && (!(outputFileName_dataURL_StringEXT.equals(".fasta")))) {

            // An empty path has no extension either, so it reaches this point and gets the "not
            // set" message instead.
            if (outputFileName_dataURL_String != null
                    && outputFileName_dataURL_String.trim().length() != 0) {
                throw new InvalidSettingsException(
                        "I/O Error extension is not .mae, .mae.gz, .maegz, or .fasta: extension='"
                                + outputFileName_dataURL_StringEXT
                                + "' for file: '"
                                + outputFileName_dataURL_String + "'.");
            } else {
                throw new InvalidSettingsException(
                        "I/O Error Output File is not set");
            }
        }
    }
}
