/*
 * Builds the settings dialog for the table-to-matrix node as a single tab. The tab holds a
 * title-source chooser (RowID or a plain string column) and a save-to-file checkbox with a
 * directory combo box and a browse button. The constructor lays out the panels and wires the
 * listeners. The directory combo is filled from a shared string history stored under
 * "TableToMatrix_file", which the browse button and the combo's action listener both add to.
 * loadSettingsFrom fills the title combo from the first input table's columns, restores the saved
 * choices and keeps the settings object. saveSettingsTo copies that object and then overwrites its
 * three keys.
 */
package com.draralin.knime.node.tabletomatrix;

import com.draralin.knime.type.maestro.MaestroValue;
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
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;
import org.knime.core.node.util.StringHistory;

public class TableToMatrixNodeDialog extends NodeDialogPane {

    /**
     * Pixel gap placed between the checkbox label, the directory combo and the browse button.
     */
    private static final int HORIZ_SPACE = 10;

    /**
     * Maximum width, in pixels, of both combo boxes.
     */
    private static final int PANEL_WIDTH = 500;

    private NodeDialogPane thisObj = this;

    public JButton m_resetButton = new JButton("Reset to defaults");

    private JComboBox m_titleSource_ComboBox;

    private JLabel m_titleSource_lab;

    private JCheckBox m_saveToFile;

    private JComboBox m_newDirectory;

    private JButton browse_newDirectory;

    public static NodeLogger logger = NodeLogger
            .getLogger(TableToMatrixNodeDialog.class);

    /**
     * Turns each stored history entry into a plain path. A "file:" URL such as "file:/data/out"
     * yields "/data/out". A non-file URL is kept exactly as stored. A bare path such as
     * "/data/out" has no protocol, so it fails the first parse and is retried with a "file:"
     * prefix. Entries that fail both parses are dropped. The output keeps the history's order.
     */
    static String[] getFileHistory_databaseName(String filename) {
        StringHistory history = StringHistory.getInstance(filename);

        // Convert local file URLs in the history to plain paths.
        Vector<String> validLoc = new Vector<String>();

        for (int i = 0; i < history.getHistory().length; i++) {
            String loc = history.getHistory()[i];
            URL url = null;

            try {
                url = new URL(loc);

                if (url.getProtocol().equalsIgnoreCase("FILE")) {
                    // This is a local file
                    File file = new File(url.getPath());
                    // URL.getFile gives the path plus any query part, with percent escapes left
                    // undecoded.
                    validLoc.add(url.getFile());
                } else {
                    // Can we just pass these through now??
                    validLoc.add(loc);
                }
            } catch (MalformedURLException mue) {
                // This could be a local file w/o the protocol prefix (likely
                // under windows).
                try {
                    // Second attempt for entries that did not parse as a URL on their own.
                    url = new URL("file:" + loc);

                    if (url.getProtocol().equalsIgnoreCase("FILE")) {
                        // This is a local file
                        File file = new File(url.getPath());
                        validLoc.add(url.getFile());
                    } else {
                        // Can we just pass these through now??
                        validLoc.add(loc);
                    }
                } catch (MalformedURLException e) {
                    // Likely the loc is broken. Skip it
                }
            }
        }

        return validLoc.toArray(new String[0]);
    }

    /**
     * Outer container whose empty border the resize listener rewrites; it is the component
     * registered as the tab.
     */
    JPanel topPanel = null;

    /**
     * Inner vertical box that holds the option rows; the tab-visibility check in loadSettingsFrom
     * scans its children.
     */
    JPanel panel = null;

    /**
     * These three flags decide which sides of topPanel's border the resize listener fills.
     */
    boolean hasBorderOnBottom = true;

    boolean hasNoXBorder = false;

    boolean hasNoTopBorder = false;

    String newline = System.getProperty("line.separator");

    protected TableToMatrixNodeDialog(String title) {
        topPanel = new JPanel();
        panel = new JPanel();

        // Keeps the content centred by padding topPanel with an empty border. Example: topPanel at
        // 600x400 and panel preferred at 500x200 give xdiff 100 and ydiff 200. With div 2 that
        // sets top 100, left and right 50, bottom 100. With div 4 on Windows it sets top 50, sides
        // 25, bottom 50.
        panel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();

                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;

                // Center components vertically. Adjust for weirdness with the
                // combobox on windows.
                int div = MAEFileUtils.isWindows ? 4 : 2;

                int botBorder = 0;
                if (hasBorderOnBottom) {
                    // The bottom border is computed before ydiff may be forced to zero below, so
                    // hasNoTopBorder removes only the top padding.
                    botBorder = Math.max(ydiff, 0) / div;
                }

                if (hasNoTopBorder || ydiff < 0) {
                    ydiff = 0;
                }

                // to avoid passing in negative borders to setBorder()...
                if (xdiff < 0) {
                    xdiff = 0;
                }

                // With hasNoXBorder, only the vertical padding is applied and the left and right
                // insets stay zero.
                if (hasNoXBorder) {
                    topPanel.setBorder(new EmptyBorder((ydiff / div), 0,
                            botBorder, 0));
                } else {
                    topPanel.setBorder(new EmptyBorder((ydiff / div),
                            (xdiff / div), botBorder, (xdiff / div)));
                }
            }
        });

        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // "Center" is the same constraint string as BorderLayout.CENTER, so the inner panel fills
        // the outer one.
        topPanel.add("Center", panel);

        // The tab is registered once here; loadSettingsFrom later removes it or re-adds it
        // depending on whether the inner panel has visible rows.
        super.addTab("TableToMatrix", topPanel);

        // Build title source chooser
        JPanel m_titleSource_panel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));

        m_titleSource_panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), ""));

        // Insert input string options
        Box titleSource_fileBox = Box.createHorizontalBox();

        // The combo starts editable so that its editor component and document listeners can be
        // attached below; it is switched to non-editable afterwards.
        m_titleSource_ComboBox = new JComboBox();
        m_titleSource_ComboBox.setEditable(true);
        m_titleSource_ComboBox
                .setToolTipText("Enter a string or select from one");

        JPanel titleSource_stringChooserLabelBox = new JPanel();

        titleSource_stringChooserLabelBox.setLayout(new FlowLayout());

        JPanel titleSource_fillP = new JPanel();
        titleSource_stringChooserLabelBox.add(titleSource_fillP);

        m_titleSource_lab = new JLabel("Title source (Column or RowID):");
        // The combo height follows the label's preferred height plus 6 pixels, so the two line up
        // in the flow row.
        int cbHeight_titleSource = m_titleSource_lab.getPreferredSize().height + 6;

        m_titleSource_ComboBox
                .setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_titleSource));
        titleSource_stringChooserLabelBox.add(m_titleSource_lab);

        JPanel titleSource_flowBox = new JPanel(new FlowLayout());
        titleSource_flowBox.add(titleSource_stringChooserLabelBox);

        titleSource_flowBox.add(m_titleSource_ComboBox);

        titleSource_fileBox.add(titleSource_flowBox);

        m_titleSource_panel.add(titleSource_fileBox);

        m_titleSource_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                // Currently ignored
            }
        });

        // Only a text-component editor exposes a Document to listen on; the listeners attached
        // here do nothing yet.
        Component editor_titleSource = m_titleSource_ComboBox.getEditor()
                .getEditorComponent();

        if (editor_titleSource instanceof JTextComponent) {
            Document d = ((JTextComponent) editor_titleSource).getDocument();

            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                    // Currently ignored
                }

                public void insertUpdate(DocumentEvent e) {
                    // Currently ignored
                }

                public void removeUpdate(DocumentEvent e) {
                    // Currently ignored
                }
            });
        }

        panel.add(m_titleSource_panel);

        // Once non-editable, the combo can only hold listed items, and saveSettingsTo reads the
        // selected item. The renderer displays DataColumnSpec entries as columns, and the plain
        // "RowID" string is shown as text.
        m_titleSource_ComboBox.setEditable(false);
        // Columns are added in loadSettingsFrom
        m_titleSource_ComboBox
                .setRenderer(new DataColumnSpecListCellRenderer());

        // Placeholder entry; loadSettingsFrom clears the list and adds "RowID" again ahead of the
        // columns.
        m_titleSource_ComboBox.addItem("RowID");

        // ADD NEW DIRECTORY PANEL
        // Insert path to new directory
        m_saveToFile = new JCheckBox();

        JPanel newDirectory_fileBox = new JPanel(
                new FlowLayout(FlowLayout.LEADING));

        // browse button
        browse_newDirectory = new JButton("Browse...");
        // The directory combo takes the browse button's preferred height so the row has one
        // height.
        int buttonHeight_newDirectory = browse_newDirectory
                .getPreferredSize().height;

        m_newDirectory = new JComboBox();
        m_newDirectory.setEditable(true);

        m_newDirectory.setMaximumSize(new Dimension(PANEL_WIDTH,
                buttonHeight_newDirectory));
        // A fixed 350-pixel minimum and preferred width keeps the path field readable when the row
        // is narrow.
        m_newDirectory.setMinimumSize(new Dimension(350,
                buttonHeight_newDirectory));
        m_newDirectory.setPreferredSize(new Dimension(350,
                buttonHeight_newDirectory));

        newDirectory_fileBox.add(m_saveToFile);

        newDirectory_fileBox.add(new JLabel(
                "Save output binary matrix file to disc:"));

        newDirectory_fileBox.add(Box.createHorizontalGlue());

        // first part: label
        GridBagLayout newDirectory_fileLabelBox_gridbag = new GridBagLayout();
        GridBagConstraints newDirectory_c = new GridBagConstraints();
        newDirectory_c.gridwidth = GridBagConstraints.RELATIVE;
        newDirectory_c.weightx = 1;
        JPanel newDirectory_fillP = new JPanel();
        newDirectory_fileLabelBox_gridbag.setConstraints(newDirectory_fillP,
                newDirectory_c);

        newDirectory_c.weightx = 0;
        newDirectory_c.gridwidth = GridBagConstraints.REMAINDER;

        newDirectory_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        newDirectory_fileBox.add(m_newDirectory);

        newDirectory_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        newDirectory_fileBox.add(browse_newDirectory);
        newDirectory_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));

        // The combo can only show a previous selection as a list item if that path is in the
        // history, so the history is loaded before settings.
        String[] history_databaseName = getFileHistory_databaseName("TableToMatrix_file");

        // Selected item only works if it's already in file history list
        m_newDirectory.removeAllItems();
        for (String str : history_databaseName) {
            m_newDirectory.addItem(str);
        }

        panel.add(newDirectory_fileBox);

        m_newDirectory.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                // Currently ignored
            }
        });

        Component editor_newDirectory = m_newDirectory.getEditor()
                .getEditorComponent();

        if (editor_newDirectory instanceof JTextComponent) {
            Document d = ((JTextComponent) editor_newDirectory).getDocument();

            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                    // Currently ignored
                }

                public void insertUpdate(DocumentEvent e) {
                    // Currently ignored
                }

                public void removeUpdate(DocumentEvent e) {
                    // Currently ignored
                }
            });
        }

        // Browse button on new directory
        browse_newDirectory.addActionListener(new ActionListener() {
            // Chooses the chooser's starting point. If the typed path's parent is null (for
            // example, empty text), the chooser opens at user.dir. If the parent exists, it opens
            // at the typed path. Otherwise it opens at the most recent history entry, or at that
            // entry's parent when the entry is missing or is a file and the parent exists.
            // Example: typed "/x/y" with "/x" missing and history ["/data/out.bin"], where "/data"
            // exists, opens at "/data".
            public void actionPerformed(ActionEvent e) {
                String newFile = "";
                // The combo is editable, so the typed editor text is read rather than only a
                // listed item.
                if (m_newDirectory.isEditable())
                    newFile = m_newDirectory.getEditor().getItem().toString();
                else
                    newFile = m_newDirectory.getSelectedItem().toString();

                String[] hist = StringHistory.getInstance("TableToMatrix_file")
                        .getHistory();

                JFileChooser chooser = null;

                String absPath = new File(newFile).getParent();

                // Check for existing path
                if (absPath != null) {
                    if ((newFile != null) && (newFile.length() > 0)
                            && new File(new File(newFile).getParent()).exists()) {
                        // parent directory of current text exists
                        chooser = new JFileChooser(newFile);
                    } else if (hist.length > 0) {
                        // get parent directory for most-recent
                        absPath = new File(hist[0]).getParent();
                        // set name to most-recent
                        newFile = hist[0];

                        // check if it exists
                        File histFile = new File(hist[0]);
                        // go to the parent path where it now exists
                        if ((!histFile.exists() || histFile.isFile())
                                && absPath != null && new File(absPath).exists()) {

                            newFile = absPath;
                        }

                        // open last-used path
                        chooser = new JFileChooser(newFile);
                    } else {
                        // There is nothing in the history
                        chooser = new JFileChooser(newFile);
                    }
                } else {
                    // open up to user.dir
                    chooser = new JFileChooser(
                            System.getProperties().getProperty("user.dir"));
                }

                // display directories only
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                // Directories only are selectable. An approved choice is stored in the history as
                // an absolute path and then shown in the combo.
                int returnVal = chooser.showOpenDialog(browse_newDirectory);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = chooser.getSelectedFile();
                    String abspath = selectedFile.getAbsolutePath();
                    StringHistory.getInstance("TableToMatrix_file").add(abspath);

                    m_newDirectory.setSelectedItem(abspath);

                }
            } // end actionPerformed (browse Button)
        });

        // newDirectory combo box listener
        m_newDirectory.addActionListener(new ActionListener() {
            // Any non-empty text confirmed in the directory combo is added to the shared history,
            // so it is listed the next time a dialog is built. An empty editor falls back to the
            // selected item.
            public void actionPerformed(ActionEvent e) {
                String str = m_newDirectory.getEditor().getItem().toString();

                if ((str == null) || (str.length() == 0)) {
                    if (m_newDirectory.getSelectedItem() != null) {
                        str = m_newDirectory.getSelectedItem().toString();
                    }
                }
                if (str != null && str.length() > 0)
                    StringHistory.getInstance("TableToMatrix_file").add(str);
            }
        });

        // The directory field and browse button are usable only while saving to file is ticked.
        m_saveToFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_newDirectory.setEnabled(m_saveToFile.isSelected());
                browse_newDirectory.setEnabled(m_saveToFile.isSelected());
            }

        });

        m_resetButton.addActionListener(new ActionListener() {
            // Asks for a blank title source; loadSettingsFrom treats a blank saved title source as
            // unset and then picks the first string column.
            public void actionPerformed(ActionEvent e) {
                // Set everything back to default with default selections
                m_titleSource_ComboBox.setSelectedItem(" ");

            }

        });

        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);

    }

    /**
     * Settings from the last load, copied in full by saveSettingsTo so keys this dialog does not
     * edit are carried over.
     */
    private NodeSettingsRO _settings = null;

    private DataTableSpec[] _specs = null;

    /**
     * Restores the dialog from saved settings. A missing key makes getString or getBoolean throw
     * InvalidSettingsException, which is rethrown as NotConfigurableException so the dialog is not
     * opened. Column choices come only from specs[0].
     */
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
            throws NotConfigurableException {
        _settings = settings;
        _specs = specs;

        try {
            m_titleSource_ComboBox.setSelectedItem(settings
                    .getString(TableToMatrixNodeModel.CFG_TITLE_SOURCE));
            
            if (m_titleSource_ComboBox.getEditor()!=null) {
                m_titleSource_ComboBox.getEditor().setItem(settings
                        .getString(TableToMatrixNodeModel.CFG_TITLE_SOURCE));
            }

            m_saveToFile.setSelected(settings
                    .getBoolean(TableToMatrixNodeModel.CFG_SAVE_TO_FILE));
            m_newDirectory.setSelectedItem(settings
                    .getString(TableToMatrixNodeModel.CFG_NEW_DIRECTORY));
            
                            
            /******* LOAD COLUMN SELECTION AND CHECK COLUMN TYPES ********/
            // Load column selection. Choose first compatible string-based column
            // by default if none is set.
            m_titleSource_ComboBox.removeAllItems();
            // Rebuilds the title list as "RowID" plus every column whose type is
            // string-compatible, excluding any also compatible with SMILES, SDF, PDB or
            // MaestroValue. A plain string column qualifies; an SDF column does not, even though
            // it is string-compatible.
            m_titleSource_ComboBox.addItem("RowID");
            DataColumnSpec firstDCS = null;
            for (int i = 0; i < specs[0].getNumColumns(); i++) {
                DataColumnSpec dcs = specs[0].getColumnSpec(i);
                if ( dcs.getType().isCompatible(StringValue.class) &&
                    !dcs.getType().isCompatible(SmilesValue.class) &&
                    !dcs.getType().isCompatible(SdfValue.class) &&
                    !dcs.getType().isCompatible(PdbValue.class) &&
                    !dcs.getType().isCompatible(MaestroValue.class)) {

                    m_titleSource_ComboBox.addItem(dcs);
                    if (firstDCS==null) firstDCS = dcs;
                }
                
            }
            
            String titleSource = settings.getString(TableToMatrixNodeModel.CFG_TITLE_SOURCE);
            
            // Example: a blank saved value with columns "id" (string) and "mol" (SDF) selects
            // "id". A saved "RowID", with no column of that name, leaves the selection on the
            // "RowID" item. JComboBox selects the first item added when nothing was selected, and
            // neither branch changes it. A saved column name missing from the current table also
            // leaves "RowID" selected.
            if (titleSource==null || titleSource.trim().length()==0) {
                if (firstDCS!=null)
                    m_titleSource_ComboBox.setSelectedItem(firstDCS);
            } else {
                // If the title source column is in the current table, select it
                if (specs[0].getColumnSpec(titleSource)!=null) {
                    m_titleSource_ComboBox.setSelectedItem(specs[0].getColumnSpec(titleSource));
                } 
            }
            
            // Restores the enabled state to match the loaded checkbox, since setSelected fires no
            // action event to the checkbox listener.
            m_newDirectory.setEnabled(m_saveToFile.isSelected());
            browse_newDirectory.setEnabled(m_saveToFile.isSelected());
        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }
        
        // Were there any non-empty panels? If so, show the tab, otherwise,
        // remove it.
        Component[] comp_panel = panel.getComponents();
        // The tab is shown if at least one row in the inner panel is visible, and removed
        // otherwise.
        boolean shouldShowTab = false;
        for (int i=0; i<comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }
        
        if (shouldShowTab) {
            // The tab is re-added only when absent, so repeated loads do not register it twice.
            if (getTab("TableToMatrix")==null) {
                super.addTab("TableToMatrix", topPanel);
            }
        } else {
            super.removeTab("TableToMatrix");
        }
    }

    /**
     * Writes the title source, the save flag and the directory on top of a copy of the last loaded
     * settings. If nothing was loaded yet, only these three keys are written.
     */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings)
            throws InvalidSettingsException {
        
        // Carry over the previously loaded settings
        if (_settings != null) {
            _settings.copyTo(settings);
        }
        
        try {
            // Any exception while reading the combo, such as a null selected item, stores an empty
            // title source instead.
            if (m_titleSource_ComboBox.isEditable()) {
                settings.addString(TableToMatrixNodeModel.CFG_TITLE_SOURCE, m_titleSource_ComboBox.getEditor().getItem()
                        .toString());
            } else {
                settings.addString(TableToMatrixNodeModel.CFG_TITLE_SOURCE, m_titleSource_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(TableToMatrixNodeModel.CFG_TITLE_SOURCE, "");
        }
        // The title source is written again from the selected item. A column is stored by its
        // name, and the "RowID" entry by its text.
        if (m_titleSource_ComboBox.getSelectedItem() instanceof DataColumnSpec) {
            settings.addString(TableToMatrixNodeModel.CFG_TITLE_SOURCE, ((DataColumnSpec)m_titleSource_ComboBox.getSelectedItem()).getName());
        } else {
            settings.addString(TableToMatrixNodeModel.CFG_TITLE_SOURCE, m_titleSource_ComboBox.getSelectedItem().toString());            
        }

        settings.addBoolean(TableToMatrixNodeModel.CFG_SAVE_TO_FILE, m_saveToFile.isSelected());

        // The typed directory text is used first, with the selected list item as a fallback when
        // the editor is empty.
        String str = m_newDirectory.getEditor().getItem().toString();

        if ((str == null) || (str.length() == 0)) {
            if (m_newDirectory.getSelectedItem() != null) {
                str = m_newDirectory.getSelectedItem().toString();
            }
        }

        // give warning if directory doesn't exist
        if (!new File(str).exists())
            logger.warn("Directory " + "'" + str
                    + "'" + " doesn't exist and will be created.");

        settings.addString(TableToMatrixNodeModel.CFG_NEW_DIRECTORY, str);

    }
}
