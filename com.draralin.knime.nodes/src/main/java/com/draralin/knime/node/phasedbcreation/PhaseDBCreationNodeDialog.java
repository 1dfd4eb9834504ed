/*
 * Builds the settings dialog for a node that takes a column of Maestro-compatible cells, a Phase
 * database path, a conformer flag, a job host string and a job name. The constructor lays out a
 * main tab and a "Job control" tab and wires the path combo's browse and history behaviour.
 * loadSettingsFrom fills the column combo from the first input spec and the path combo from the
 * shared path history, then restores the stored values. saveSettingsTo copies the settings cached
 * by the last load and overwrites each edited key with the widgets' current values. The path
 * history under "phasedbcreation_phaseDBPrefix_file" is written by the browse button and the
 * combo's action listener, and read back through getFileHistory_phaseDBPrefix.
 */
package com.draralin.knime.node.phasedbcreation;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.SKFileFilter;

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
 * This is the dialog for the PhaseDBCreation node
 */
public class PhaseDBCreationNodeDialog extends NodeDialogPane {
    private NodeDialogPane thisObj = this;
    /**
     * The reset listener clears only the conformer checkbox and the job name; the column, path and
     * host widgets keep their values.
     */
    public JButton m_resetButton = new JButton("Reset to defaults");

    private JPanel m_columnName_panel;

    private JLabel m_columnName_label;

    /**
     * Items are DataColumnSpec objects, not strings, drawn by DataColumnSpecListCellRenderer;
     * saveSettingsTo turns the selected spec back into its column name.
     */
    private JComboBox m_columnName_ComboBox;

    /**
     * Editable combo holding path strings from the history; saveSettingsTo reads the editor text
     * rather than the selected item while the combo is editable.
     */
    private JComboBox m_phaseDBPrefix_ComboBox;

    private JLabel phaseDBPrefix_lab;

    JButton browse_phaseDBPrefix;

    /**
     * Assigned at the end of the constructor to accept "phdb" files; the browse action applies it
     * only when it is non-null.
     */
    private FileFilter m_phaseDBPrefix_FileFilter = null;

    /**
     * Reads every stored history entry and parses it as a URL. For the file protocol only the
     * URL's file part is kept; other protocols keep the entry verbatim. An entry with no protocol
     * throws, so it is retried with a "file:" prefix, and an entry failing both parses is dropped.
     * Example: "file:/data/a.phdb" and "/data/a.phdb" both yield "/data/a.phdb". Order follows the
     * history.
     */
    static String[] getFileHistory_phaseDBPrefix() {
        StringHistory h =
                StringHistory.getInstance("phasedbcreation_phaseDBPrefix_file");
        Vector<String> validLoc = new Vector<String>();
        for (int l = 0; l < h.getHistory().length; l++) {
            String loc = h.getHistory()[l];
            URL url = null;
            try {
                url = new URL(loc);
                if (url.getProtocol().equalsIgnoreCase("FILE")) {
                    File f = new File(url.getPath());
                    validLoc.add(url.getFile());
                } else {
                    validLoc.add(loc);
                }
            } catch (MalformedURLException mue) {
                // Second attempt: treat the entry as a bare path by prefixing "file:".
                try {
                    url = new URL("file:" + loc);
                    if (url.getProtocol().equalsIgnoreCase("FILE")) {
                        File f = new File(url.getPath());
                        validLoc.add(url.getFile());
                    } else {
                        validLoc.add(loc);
                    }
                } catch (MalformedURLException e) {
                }
            }
        }

        return validLoc.toArray(new String[0]);
    }

    /**
     * Width of the struts placed between the path label, combo and browse button.
     */
    private static final int HORIZ_SPACE = 10;

    /**
     * Maximum width of the path combo; its minimum and preferred width are fixed at 350.
     */
    private static final int PANEL_WIDTH = 500;

    private JCheckBox m_addConformers;
    private JLabel addConformers_label;
    JPanel addConformers_panel;
    JPanel topPanel = null;

    JPanel panel = null;

    /**
     * Read only by the resize listener: a bottom border is added only while this is true.
     */
    boolean hasBorderOnBottom = true;

    /**
     * When true, the resize listener adds no left or right padding.
     */
    boolean hasNoXBorder = false;

    /**
     * When true, the resize listener adds no top padding.
     */
    boolean hasNoTopBorder = false;

    String newline = System.getProperty("line.separator");

    private MyHostChooserPanel m_hostname_multiChooserPanel;

    private JTextField m_jobname;

    private JLabel jobname_label;

    JPanel jobname_panel;

    /**
     * Builds every widget and both tabs; stored values are only filled in later by
     * loadSettingsFrom.
     */
    protected PhaseDBCreationNodeDialog(final String title) {
        topPanel = new JPanel();
        panel = new JPanel();

        // Keeps panel at its preferred size inside topPanel by padding with an EmptyBorder. The
        // slack is topPanel's size minus panel's preferred size, divided by 4 on Windows and by 2
        // elsewhere. Example off Windows: topPanel 600x400 and preferred 500x300 give slack
        // 100x100 and borders of 50 on top, left, bottom and right; on Windows each border is 25.
        panel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;

                int div = MAEFileUtils.isWindows ? 4 : 2;
                int botBorder = 0;
                // The bottom border clamps a negative height slack to 0 on its own, because it is
                // computed before the clamping below and so is unaffected by hasNoTopBorder.
                if (hasBorderOnBottom)
                    botBorder = Math.max(ydiff, 0) / div;

                // Negative slack means panel needs more room than it has; padding then drops to 0
                // instead of going negative.
                if (hasNoTopBorder || ydiff < 0)
                    ydiff = 0;
                if (xdiff < 0)
                    xdiff = 0;
                if (hasNoXBorder)
                    topPanel.setBorder(new EmptyBorder(ydiff / div, 0,
                                                       botBorder, 0));
                else
                    topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div,
                                                       botBorder, xdiff / div));
            }
        });

        // Starts with no padding until the first resize event sets a real border.
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());

        // initializing the rest of the panels
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        topPanel.add(BorderLayout.CENTER, panel);

        // The title "PhaseDBCreation" is also the key loadSettingsFrom uses to remove or re-add
        // this tab.
        super.addTab("PhaseDBCreation", topPanel);

        // -------------------------------------------------------
        // FLOW LEFT (Selection contol: column name)
        // -------------------------------------------------------

        {/* Column Name area */
            // Row for choosing the input column; loadSettingsFrom fills the combo.
            m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            m_columnName_label = new JLabel("Column containing input :");
            m_columnName_ComboBox = new JComboBox();
            m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
            m_columnName_panel.add(m_columnName_label);
            m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
            m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
            m_columnName_panel.add(m_columnName_ComboBox);

            panel.add(m_columnName_panel);
        }

        {//Phase Database area
            final JPanel m_phaseDBPrefix_panel = new JPanel();
            m_phaseDBPrefix_panel.setLayout(
                                            new BoxLayout(
                                                          m_phaseDBPrefix_panel,
                                                          BoxLayout.Y_AXIS));
            m_phaseDBPrefix_panel.setBorder(
                                            BorderFactory.createTitledBorder(BorderFactory
                                                                                     .createEtchedBorder()));

            final JPanel phaseDBPrefix_fileBox = new JPanel(new FlowLayout(FlowLayout.LEFT));

            browse_phaseDBPrefix = new JButton("Browse...");
            // The combo gets the button's preferred height so the two line up in the same row.
            int buttonHeight_phaseDBPrefix =
                    browse_phaseDBPrefix.getPreferredSize().height;

            m_phaseDBPrefix_ComboBox = new JComboBox();
            m_phaseDBPrefix_ComboBox.setEditable(true);
            m_phaseDBPrefix_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
                                                                  buttonHeight_phaseDBPrefix));
            m_phaseDBPrefix_ComboBox.setMinimumSize(new Dimension(350,
                                                                  buttonHeight_phaseDBPrefix));
            m_phaseDBPrefix_ComboBox.setPreferredSize(new Dimension(350,
                                                                    buttonHeight_phaseDBPrefix));

            m_phaseDBPrefix_ComboBox.setToolTipText("Enter an URL of an ASCII datafile, select from recent files, or browse");

            phaseDBPrefix_fileBox.add(Box.createHorizontalGlue());
            {//<JLabel position glue>
                // The label sits in a GridBag cell to the right of a filler cell with weightx 1.
                // The filler takes all extra width, which pushes the label to the right edge, next
                // to the combo.
                final JPanel phaseDBPrefix_fileLabelBox = new JPanel();
                final GridBagLayout phaseDBPrefix_fileLabelBox_gridbag = new GridBagLayout();
                final GridBagConstraints phaseDBPrefix_c = new GridBagConstraints();
                phaseDBPrefix_fileLabelBox.setLayout(
                                                     phaseDBPrefix_fileLabelBox_gridbag);
                phaseDBPrefix_c.gridwidth = GridBagConstraints.RELATIVE;
                phaseDBPrefix_c.weightx = 1;
                final JPanel phaseDBPrefix_fillP = new JPanel();
                phaseDBPrefix_fileLabelBox_gridbag.setConstraints(
                                                                  phaseDBPrefix_fillP,
                                                                  phaseDBPrefix_c);
                phaseDBPrefix_fileLabelBox.add(phaseDBPrefix_fillP);
                phaseDBPrefix_lab = new JLabel("Database path:");
                //set the parameters for the JLabel...
                phaseDBPrefix_c.weightx = 0;
                phaseDBPrefix_c.gridwidth = GridBagConstraints.REMAINDER;
                phaseDBPrefix_fileLabelBox_gridbag.setConstraints(
                                                                  phaseDBPrefix_lab,
                                                                  phaseDBPrefix_c);
                phaseDBPrefix_fileLabelBox.add(phaseDBPrefix_lab);
                phaseDBPrefix_fileBox.add(phaseDBPrefix_fileLabelBox);
            }//</JLabel position glue>
            phaseDBPrefix_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
            phaseDBPrefix_fileBox.add(m_phaseDBPrefix_ComboBox);
            phaseDBPrefix_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
            phaseDBPrefix_fileBox.add(browse_phaseDBPrefix);
            phaseDBPrefix_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));

            m_phaseDBPrefix_panel.add(phaseDBPrefix_fileBox);

            m_phaseDBPrefix_ComboBox.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                }
            });

            Component editor_phaseDBPrefix =
                    m_phaseDBPrefix_ComboBox.getEditor().getEditorComponent();
            if (editor_phaseDBPrefix instanceof JTextComponent) {
                Document d = ((JTextComponent) editor_phaseDBPrefix).getDocument();
                d.addDocumentListener(new DocumentListener() {
                    @Override
                    public void changedUpdate(DocumentEvent e) {
                    }

                    @Override
                    public void insertUpdate(DocumentEvent e) {
                    }

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                    }
                });
            }

            // Picks the chooser's start location from the current text: the editor text while
            // editable, otherwise the selected item. Text with no parent directory, such as "" or
            // a bare "a.phdb", opens the chooser at its default directory. If the parent exists,
            // the chooser opens at the typed path. Otherwise it falls back to the first raw
            // history entry: it opens at that entry's parent directory when the entry is missing
            // or is a regular file and the parent exists, and at the entry itself otherwise. With
            // an empty history it opens at the typed path anyway.
            browse_phaseDBPrefix.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String newFile = "";
                    if (m_phaseDBPrefix_ComboBox.isEditable())
                        newFile =
                                m_phaseDBPrefix_ComboBox.getEditor().getItem().toString();
                    else
                        newFile =
                                m_phaseDBPrefix_ComboBox.getSelectedItem().toString();

                    JFileChooser chooser;
                    // Raw history strings, not the normalized ones that
                    // getFileHistory_phaseDBPrefix returns.
                    String[] hist =
                            StringHistory.getInstance("phasedbcreation_phaseDBPrefix_file").getHistory();
                    String absPath = new File(newFile).getParent();
                    if (absPath != null) {
                        if (newFile != null && newFile.length() > 0 &&
                            new File(new File(newFile).getParent()).exists()) {
                            chooser = new JFileChooser(newFile);
                        } else {
                            if (hist.length > 0) {
                                absPath = new File(hist[0]).getParent();
                                newFile = hist[0];

                                File histFile = new File(hist[0]);

                                if ((!histFile.exists() || histFile.isFile())
                                    && absPath != null && new File(absPath).exists()) {
                                    newFile = absPath;
                                }
                                chooser = new JFileChooser(newFile);
                            } else
                                chooser = new JFileChooser(newFile);
                        }
                    } else
                        chooser = new JFileChooser();
                    if (m_phaseDBPrefix_FileFilter != null)
                        chooser.setFileFilter(m_phaseDBPrefix_FileFilter);
                    // Directories can be chosen as well as files.
                    chooser.setFileSelectionMode(
                                                 JFileChooser.FILES_AND_DIRECTORIES);
                    int returnVal = chooser.showOpenDialog(getPanel().getParent());
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        String path;
                        // If reading the selection throws, a placeholder message takes the place
                        // of the path, so path is non-null below.
                        try {
                            path =
                                    chooser.getSelectedFile().getAbsoluteFile().toString();
                        } catch (Exception e2) {
                            path =
                                    "<Error: Couldn't get filename from chooser>";
                        }
                        if (path != null) {
                            // The chosen path goes to the front of the combo items, becomes the
                            // selection, and is recorded in the shared history.
                            MAEFileUtils.addItemAtBeginning(m_phaseDBPrefix_ComboBox,
                                                            path);
                            m_phaseDBPrefix_ComboBox.setSelectedItem(path);
                            StringHistory.getInstance("phasedbcreation_phaseDBPrefix_file").add(path);
                        }
                    }
                    // Leaves the combo editable, the state that both this action and
                    // saveSettingsTo check before reading the editor text.
                    m_phaseDBPrefix_ComboBox.setEditable(true);
                }
            });

            // Fires when the user presses Enter in the editor or picks an item. It records the
            // editor text in the history, or the selected item when the editor is empty. Blank
            // values are never recorded.
            m_phaseDBPrefix_ComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {

                    String str =
                            m_phaseDBPrefix_ComboBox.getEditor().getItem().toString();
                    if ((str == null || str.length() == 0)
                        && m_phaseDBPrefix_ComboBox.getSelectedItem() != null) {
                        str =
                                m_phaseDBPrefix_ComboBox.getSelectedItem().toString();
                    }
                    if (str != null && str.length() > 0) {
                        StringHistory.getInstance("phasedbcreation_phaseDBPrefix_file").add(str);
                    }
                }
            });

            panel.add(m_phaseDBPrefix_panel);
        }

        {
            // The checkbox state is saved under CFG_ADD_CONFORMERS.
            addConformers_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            addConformers_label = new JLabel("Input contains multiple conformations per molecule");
            addConformers_panel.add(addConformers_label);

            m_addConformers = new JCheckBox();
            addConformers_panel.add(m_addConformers);
            panel.add(addConformers_panel);
        }

        {
            // The host chooser starts on the default host; loadSettingsFrom then overrides it from
            // the stored "hostname" string.
            m_hostname_multiChooserPanel = new MyHostChooserPanel();
            m_hostname_multiChooserPanel.updateToDefaultHost();
            JPanel hostname_panel = new JPanel(new BorderLayout());
            hostname_panel.add(BorderLayout.CENTER, m_hostname_multiChooserPanel);
            super.addTab("Job control", hostname_panel);

        }

        {
            // The text is saved under CFG_JOB_NAME and reset to "" by the reset button.
            jobname_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            jobname_label = new JLabel("Job Name");
            jobname_panel.add(jobname_label);
            m_jobname = new JTextField(15);
            jobname_panel.add(m_jobname);
        }

        // initialize the file filter
        m_phaseDBPrefix_FileFilter = new SKFileFilter(
                                                      new String[] { "phdb" },
                                                      "Phase Databases");

        // The listener is attached here, but it acts only when the button is clicked.
        m_resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_addConformers.setSelected(false);
                m_jobname.setText("");
            }
        });

        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
    }

    /**
     * Settings from the last load; saveSettingsTo copies them wholesale so that keys this dialog
     * does not edit still carry through.
     */
    private NodeSettingsRO _settings = null;

    private DataTableSpec[] _specs = null;

    /**
     * Refills the widgets from the stored settings and the input spec. Missing boolean, host or
     * job-name keys raise InvalidSettingsException, which is rethrown as NotConfigurableException,
     * and the dialog does not open. A missing column key is swallowed, and the path key is checked
     * with containsKey first.
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
                                    final DataTableSpec[] specs)
        throws NotConfigurableException {
        _settings = settings;
        _specs = specs;
        // Placeholder that matches no real column name, so a missing key falls through to the
        // default selection below.
        String selColName_columnName = "** Unknown column **";
        try {
            {
                try {
                    selColName_columnName =
                            settings.getString(PhaseDBCreationNodeModel.CFG_COLUMN_NAME);
                } catch (Exception e) {
                }

                m_columnName_ComboBox.removeAllItems();

                DataColumnSpec selectMe_columnName = null;
                // Only the first input port is examined; with no specs the loop does not run and
                // the combo stays empty.
                DataTableSpec spec_columnName = specs.length > 0? specs[0]:null;
                final Class<? extends DataValue>[] m_filterClasses_columnName =
                        new Class[] { MaestroValue.class };
                // Lists the columns whose type passes the filter. For StringValue, the column's
                // preferred value class must be exactly StringValue. For any other filter class,
                // including MaestroValue, the only one listed here, the type need only be
                // compatible.
                for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
                    DataColumnSpec current = spec_columnName.getColumnSpec(c);
                    DataType type = current.getType();
                    for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
                        boolean isCompatibleCol = false;
                        if (cl.equals(StringValue.class)) {
                            // if we look only for strings, we need exactly this type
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
                            // Stops after the first matching filter class so that a column
                            // matching several classes is added only once.
                            break; // out of classes loop
                        }
                    }
                }

                // If the stored name is not among the listed columns, the last compatible column
                // is selected. Example: listed columns A, B, C and stored name "X" select C.
                if (selectMe_columnName != null)
                    m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
                else {
                    int size = m_columnName_ComboBox.getItemCount();
                    if (size > 0) {
                        m_columnName_ComboBox.setSelectedIndex(size - 1);
                        selColName_columnName =
                                ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
                    }
                }
            }

            {
                // The path combo is rebuilt from the normalized history, with nothing selected,
                // before the stored value is applied.
                String[] history_phaseDBPrefix =
                        getFileHistory_phaseDBPrefix();
                m_phaseDBPrefix_ComboBox.removeAllItems();
                for (String str : history_phaseDBPrefix) {
                    m_phaseDBPrefix_ComboBox.addItem(str);
                }
                m_phaseDBPrefix_ComboBox.setSelectedIndex(-1);

                File phaseDBPrefix_file;
                // A non-blank stored path becomes the selection; an editable combo shows it even
                // if it is not among the history items. Otherwise, when history exists, the editor
                // is cleared so that no history entry looks chosen.
                if (settings.containsKey(PhaseDBCreationNodeModel.CFG_PHASE_DB_PREFIX)
                    && settings.getString(PhaseDBCreationNodeModel.CFG_PHASE_DB_PREFIX) != null &&
                    settings.getString(
                                       PhaseDBCreationNodeModel.CFG_PHASE_DB_PREFIX).toString().trim().length() > 0) {
                    phaseDBPrefix_file =
                            new File(
                                     settings.getString(
                                                        PhaseDBCreationNodeModel.CFG_PHASE_DB_PREFIX));
                    m_phaseDBPrefix_ComboBox.setSelectedItem(phaseDBPrefix_file.toString());
                } else if (m_phaseDBPrefix_ComboBox.getItemCount() > 0) {
                    m_phaseDBPrefix_ComboBox.setSelectedItem("");
                    m_phaseDBPrefix_ComboBox.getEditor().setItem("");
                }
            }
            m_addConformers.setSelected(settings.getBoolean(PhaseDBCreationNodeModel.CFG_ADD_CONFORMERS));
            // The literal key "hostname" must match the key written by saveSettingsTo.
            m_hostname_multiChooserPanel.setFromHostString(settings.getString("hostname"),
                                                           PhaseDBCreationNodeModel.logger);
            m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();
            m_jobname.setText(settings.getString(PhaseDBCreationNodeModel.CFG_JOB_NAME));
        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }

        // The main tab is shown only while at least one child of panel is visible. If it was
        // removed on an earlier load, it is re-added under the same title.
        Component comp_panel[] = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }

        if (shouldShowTab) {
            if (this.getTab("PhaseDBCreation") == null)
                super.addTab("PhaseDBCreation", topPanel);
        } else {
            super.removeTab("PhaseDBCreation");
        }
    }

    /**
     * Writes the current widget values. The cached settings are copied first, so each add below
     * overwrites the copied key with the same name.
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
        throws InvalidSettingsException {
        if (_settings != null)
            _settings.copyTo(settings);

        {
            // Stores the chosen column's name. If no column is selected, calling toString on null
            // throws, and the catch keeps whatever value was copied from _settings, if any.
            Object columnName_setObject = null;
            try {
                if (m_columnName_ComboBox.isEditable())
                    columnName_setObject =
                            m_columnName_ComboBox.getEditor().getItem();
                else
                    columnName_setObject =
                            m_columnName_ComboBox.getSelectedItem();
                if (columnName_setObject instanceof DataColumnSpec) {
                    settings.addString(PhaseDBCreationNodeModel.CFG_COLUMN_NAME,
                                       ((DataColumnSpec) columnName_setObject).getName());
                } else
                    settings.addString(PhaseDBCreationNodeModel.CFG_COLUMN_NAME,
                                       columnName_setObject.toString());
            } catch (Exception e) {
            } // not essential
        }

        // Resolves the path text into the string that is stored. Text that parses as a URL stores
        // the URL's file part: "file:/data/a.phdb" becomes "/data/a.phdb". A plain path such as
        // "/data/a.phdb" has no protocol, so it throws and is handled in the catch. Blank text
        // stores "".
        String phaseDBPrefix_dataURL_String = "";
        String phaseDBPrefix_tmpURL_String = "";
        URL phaseDBPrefix_dataURL = null;
        try {
            if (m_phaseDBPrefix_ComboBox.isEditable()) {
                if (m_phaseDBPrefix_ComboBox.getEditor().getItem().toString().trim().length() > 0) {
                    phaseDBPrefix_tmpURL_String =
                            m_phaseDBPrefix_ComboBox.getEditor().getItem().toString();
                }
            } else {
                if (m_phaseDBPrefix_ComboBox.getSelectedItem().toString().trim().length() > 0) {
                    phaseDBPrefix_tmpURL_String =
                            m_phaseDBPrefix_ComboBox.getSelectedItem().toString();
                }
            }
            if (phaseDBPrefix_tmpURL_String != null
                && phaseDBPrefix_tmpURL_String.trim().length() > 0) {
                phaseDBPrefix_dataURL =
                        new URL(phaseDBPrefix_tmpURL_String);
                phaseDBPrefix_dataURL_String = phaseDBPrefix_dataURL.getFile();
            }
        } catch (Exception e) {
            // not a URL: interpret the string as a file name
            phaseDBPrefix_tmpURL_String = "";
            phaseDBPrefix_dataURL_String = "";

            File tmp = null;
            if (m_phaseDBPrefix_ComboBox.isEditable()) {
                if (m_phaseDBPrefix_ComboBox.getEditor().getItem().toString().trim().length() > 0) {
                    phaseDBPrefix_tmpURL_String =
                            m_phaseDBPrefix_ComboBox.getEditor().getItem().toString();
                }
            } else {
                if (m_phaseDBPrefix_ComboBox.getSelectedItem().toString().trim().length() > 0) {
                    phaseDBPrefix_tmpURL_String =
                            m_phaseDBPrefix_ComboBox.getSelectedItem().toString();
                }
            }
            try {
                if (phaseDBPrefix_tmpURL_String != null
                    && phaseDBPrefix_tmpURL_String.trim().length() > 0) {
                    tmp = new File(phaseDBPrefix_tmpURL_String);
                    phaseDBPrefix_dataURL =
                            tmp.getAbsoluteFile().toURL();
                    // On Windows the text is stored as typed, without being made absolute.
                    // Elsewhere the absolute file URL's file part is stored, so a relative
                    // "a.phdb" becomes the absolute path under the working directory.
                    if (MAEFileUtils.isWindows)
                        phaseDBPrefix_dataURL_String = tmp.toString();
                    else
                        phaseDBPrefix_dataURL_String =
                                phaseDBPrefix_dataURL.getFile();

                }
            } catch (MalformedURLException e1) {
            }
        }
        // Stores "" when the text was blank or could not be converted either way.
        settings.addString(PhaseDBCreationNodeModel.CFG_PHASE_DB_PREFIX,
                           phaseDBPrefix_dataURL_String);
        settings.addBoolean(PhaseDBCreationNodeModel.CFG_ADD_CONFORMERS, m_addConformers.isSelected());

        // Read back by loadSettingsFrom through setFromHostString.
        settings.addString("hostname",
                           m_hostname_multiChooserPanel.getHostString());
        settings.addString(PhaseDBCreationNodeModel.CFG_JOB_NAME,
                           m_jobname.getText());
    }

}
