/*
 * Builds the configuration dialog for a node that computes a pairwise matrix from a fingerprint
 * column. The constructor stacks rows on the inherited panel: the input column, an optional output
 * directory with a history-backed combo box and directory chooser, the metric type, block size, a
 * binary override, Tversky alpha and beta, and the Gaussian flatten options, then adds a
 * job-control tab. Listeners enable dependent fields only while their controlling choice allows
 * them. loadSettingsFrom fills the widgets from stored settings and the input table spec and
 * reapplies the same enable rules. saveSettingsTo writes each widget back under the model's
 * configuration keys, and directory entries are shared across dialogs through the
 * "GenPairWiseMatrix_file" string history.
 */
package com.draralin.knime.node.genpairmat;

import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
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
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;
import org.knime.core.node.util.StringHistory;

/**
 * Node dialog of the "GeneratePairwiseMatrix" node.
 */
public class GeneratePairwiseMatrixNodeDialog extends SchrodNodeDialogPane
{
    
    /**
     * Width in pixels of the struts that separate the directory combo box and the Browse button in
     * the save-to-file row.
     */
    private static final int HORIZ_SPACE = 10;
    
    /**
     * Upper width bound for the directory and metric combo boxes; the directory combo prefers 350
     * pixels but may stretch up to this value.
     */
    private static final int PANEL_WIDTH = 500;
    
    // items related to Column names
    private JPanel m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    private JLabel m_columnName_label = new JLabel("Column containing input :");
    /**
     * Filled in loadSettingsFrom with the DataColumnSpec of each fingerprint-compatible input
     * column, and drawn by DataColumnSpecListCellRenderer; saveSettingsTo stores the selected
     * spec's name under column_name.
     */
    private JComboBox m_columnName_ComboBox = new JComboBox();

    /**
     * Made non-editable at the end of setup, so saveSettingsTo reads its selected item; its action
     * listener enables the Tversky fields only when that item is "tversky".
     */
    private JComboBox m_metricType_ComboBox;
    private JLabel m_metricType_lab;

    /**
     * Free text saved as a string under CFG_BLOCK_SIZE; the dialog does not parse or range-check
     * it.
     */
    private JTextField m_blockSize;
    private JLabel blockSize_label;
    JPanel blockSize_panel;
    
    /**
     * Saved as a boolean under CFG_FORCE_BINARY; per its label, it ignores scaled fingerprint
     * values.
     */
    private JCheckBox m_forceBinary;
    private JLabel forceBinary_label;
    JPanel forceBinary_panel;
    
    /**
     * Enabled only while the metric type is "tversky"; its text is saved as typed, with no numeric
     * check in this dialog.
     */
    private JTextField m_tverskyAlpha;
    private JLabel tverskyAlpha_label;
    JPanel tverskyAlpha_panel;
    
    /**
     * Follows the same rule as the alpha field: enabled only for "tversky" and saved as raw text.
     */
    private JTextField m_tverskyBeta;
    private JLabel tverskyBeta_label;
    JPanel tverskyBeta_panel;
    
    /**
     * Drives the enabled state of m_gaussianParameter; its row panel also contains the Gaussian
     * parameter row.
     */
    private JCheckBox m_flatten;
    private JLabel flatten_label;
    JPanel flatten_panel;
    
    /**
     * Enabled only while m_flatten is checked; saved as text under CFG_GAUSSIAN_PARAMETER.
     */
    private JTextField m_gaussianParameter;
    private JLabel gaussianParameter_label;
    JPanel gaussianParameter_panel;
    
    /**
     * Turns the directory combo box and its Browse button on and off together; saved under
     * CFG_SAVE_TO_FILE.
     */
    private JCheckBox m_saveToFile;
    /**
     * Editable combo box seeded from the "GenPairWiseMatrix_file" history; both typed text and
     * chooser results are added back to that history.
     */
    private JComboBox m_newDirectory;
    private JButton browse_newDirectory;
    
    /**
     * Used by saveSettingsTo to warn when the chosen output directory does not exist yet.
     */
    public static NodeLogger logger =
            NodeLogger.getLogger(GeneratePairwiseMatrixNodeDialog.class);

    /**
     * Returns the stored history entries, with file URLs reduced to their paths.
     */
    static String[] getFileHistory_databaseName(String filename) {
        // The history instance is keyed by the given name, so the same list is shared with the
        // Browse and selection listeners, which write to "GenPairWiseMatrix_file".
        StringHistory history = StringHistory.getInstance(filename);
        Vector<String> validLoc = new Vector<String>();
        // Each entry is first parsed as a URL; a file: URL is reduced to its path, so
        // "file:/tmp/out" becomes "/tmp/out", while any other protocol keeps the text unchanged.
        for (int i = 0; i < history.getHistory().length; i++) {
            String loc = history.getHistory()[i];
            URL url = null;
            try {
                url = new URL(loc);
                if (url.getProtocol().equalsIgnoreCase("FILE")) {
                    @SuppressWarnings("unused")
                    File f = new File(url.getPath());
                    validLoc.add(url.getFile());
                } else {
                    validLoc.add(loc);
                }
            } catch (MalformedURLException malformed) {
                // A plain path such as "/tmp/out" is not a valid URL, so it is retried with a
                // "file:" prefix; when that parses, the original text is kept, so plain paths pass
                // through unchanged.
                try {
                    url = new URL("file:" + loc);
                    if (url.getProtocol().equalsIgnoreCase("FILE")) {
                        @SuppressWarnings("unused")
                        File f = new File(url.getPath());
                        validLoc.add(loc);
                    } else {
                        validLoc.add(loc);
                    }
                } catch (MalformedURLException ex) {
                    // Entries that fail both parses are dropped, and the loop moves on to the next
                    // entry instead of stopping.
                    continue;
                }
            }
        }
        // An empty history yields an empty array, which leaves the directory combo box without
        // items.
        return validLoc.toArray(new String[0]);
    }

    /**
     * Builds each row in display order, wires the enable and disable listeners, adds the
     * job-control tab and finally fills the metric list.
     */
    protected GeneratePairwiseMatrixNodeDialog(String title) {
        super("GeneratePairwiseMatrix");

        // column name
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        // Keeps the column combo between 100 and 200 pixels wide at a fixed height of 25 pixels.
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));

        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        // Rows appear top to bottom on the inherited panel in the order they are added.
        this.panel.add(m_columnName_panel);
        
        // Output directory
        m_saveToFile = new JCheckBox();

        
        final JPanel newDirectory_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));
        
        browse_newDirectory = new JButton("Browse...");
        // The directory combo takes the Browse button's preferred height so that both line up in
        // the same row.
        final int buttonHeight_newDirectory =
            browse_newDirectory.getPreferredSize().height;
        
        m_newDirectory = new JComboBox();
        m_newDirectory.setEditable(true);
        m_newDirectory.setMaximumSize(new Dimension(
            PANEL_WIDTH, buttonHeight_newDirectory));
        m_newDirectory.setMinimumSize(new Dimension(
            350, buttonHeight_newDirectory));
        m_newDirectory.setPreferredSize(new Dimension(
            350, buttonHeight_newDirectory));

        // The row holds, from left to right, the checkbox, its label, the directory combo box and
        // the Browse button, all in one left-aligned flow.
        newDirectory_fileBox.add(m_saveToFile);
        
        newDirectory_fileBox.add(new JLabel("Save output binary matrix file to disc:"));
        newDirectory_fileBox.add(Box.createHorizontalGlue());

        final GridBagLayout newDirectory_fileLabelBox_gridbag = new GridBagLayout();
        final GridBagConstraints newDirectory_c = new GridBagConstraints();
        newDirectory_c.gridwidth = GridBagConstraints.RELATIVE;
        newDirectory_c.weightx = 1.0;
        final JPanel newDirectory_fillP = new JPanel();
        newDirectory_fileLabelBox_gridbag.setConstraints(newDirectory_fillP, newDirectory_c);
        newDirectory_c.weightx = 0;
        newDirectory_c.gridwidth = GridBagConstraints.REMAINDER; // end row

        // Add a box to have space between label and components
        newDirectory_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));

        newDirectory_fileBox.add(m_newDirectory);
        newDirectory_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        newDirectory_fileBox.add(browse_newDirectory);
        newDirectory_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        
        // Seeds the directory combo with past entries; removeAllItems clears any existing items
        // before they are added.
        final String[] history_databaseName =
            this.getFileHistory_databaseName("GenPairWiseMatrix_file");
        m_newDirectory.removeAllItems();
        for (final String item : history_databaseName) {
            m_newDirectory.addItem(item);
        }
        this.panel.add(newDirectory_fileBox);

        // Focus listener on the directory combo box (currently no action)
        m_newDirectory.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            }
        });

        Component editor_newDirectory =
            m_newDirectory.getEditor().getEditorComponent();
        if (editor_newDirectory instanceof JTextComponent) {
            Document document =
                ((JTextComponent)editor_newDirectory).getDocument();
            document.addDocumentListener(new DocumentListener() {

                @Override
                public void changedUpdate(final DocumentEvent arg0) {
                }

                @Override
                public void insertUpdate(final DocumentEvent arg0) {
                }

                @Override
                public void removeUpdate(final DocumentEvent arg0) {
                }

            });
        }

        // Browse action listener.
        browse_newDirectory.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                JFileChooser chooser;
                String newFile = "";
                //check if there exists a history, and depending on that, populate chooser
                if (m_newDirectory.isEditable()) {
                    newFile =
                        m_newDirectory.getEditor().getItem().toString();
                } else {
                    newFile =
                        m_newDirectory.getSelectedItem().toString();
                }

                final String[] hist = StringHistory.getInstance("GenPairWiseMatrix_file").getHistory();

                // getParent returns null for a bare name such as "out", and then the chooser opens
                // at the user.dir working directory.
                String absPath = new File(newFile).getParent();
                if (absPath != null) {
                    // If the parent folder of the typed path exists, for example "/tmp/out" with
                    // /tmp present, the chooser starts from the typed path itself.
                    if (newFile != null
                            && newFile.length() > 0
                            && new File((new File(newFile)).getParent())
                                    .exists()) {
                        chooser = new JFileChooser(newFile);
                    } else {
                        // Otherwise the first history entry is used; when that entry is missing or
                        // is a regular file and its parent exists, the chooser opens at the
                        // parent, so "/data/run1/matrix.bin" becomes "/data/run1".
                        if (hist.length > 0) {
                            absPath = (new File(hist[0])).getParent();
                            newFile = hist[0];
                            final File histFile = new File(hist[0]);
                            if ((!histFile.exists() || histFile.isFile())
                                    && absPath != null && new File(absPath).exists()) {
                                newFile = absPath;
                            }
                            chooser = new JFileChooser(newFile);
                        } else {
                            // With no history, the chooser still receives the typed path even
                            // though its parent folder was not found.
                            chooser = new JFileChooser(newFile);
                        }
                    }
                } else { // then absPath is null
                    newFile = System.getProperties().getProperty("user.dir");
                    chooser = new JFileChooser(newFile);
                }

                // Only directories can be picked, because the setting names an output directory
                // rather than a file.
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                final int returnVal =
                    chooser.showOpenDialog(browse_newDirectory);
                // On approval, the absolute path is recorded in the shared history and shown in
                // the combo box; cancelling leaves both unchanged.
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    final File selectedFile = chooser.getSelectedFile();
                    final String abspath = selectedFile.getAbsolutePath();
                    StringHistory.getInstance("GenPairWiseMatrix_file").add(abspath);

                    m_newDirectory.setSelectedItem(abspath);
                }
            }
        });


        // selection listener.
        m_newDirectory.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Runs when an item is selected or an edit is committed; the editor text takes
                // priority, and the selected item is used only when the editor is empty.
                String str =
                    m_newDirectory.getEditor().getItem().toString();
                if (str == null || str.length() == 0) {
                    if (m_newDirectory.getSelectedItem() != null) {
                        str = m_newDirectory.getSelectedItem().toString();
                    }
                }
                // Each non-empty value is added to the shared history, so it appears in the list
                // the next time the dialog is built.
                if (str != null && str.length() > 0) {
                    StringHistory.getInstance("GenPairWiseMatrix_file").add(
                        str);
                }
            }
        });
        
        
        m_saveToFile.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The combo box and the Browse button both follow the checkbox, so a directory can
                // only be picked while saving to file is switched on.
                m_newDirectory.setEnabled(m_saveToFile.isSelected());
                browse_newDirectory.setEnabled(m_saveToFile.isSelected());
            }
            
        });
        
        
        // setting options for Metrics FP
        JPanel m_metricType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // An etched border with an empty title visually groups the metric selector.
        m_metricType_panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), ""));
        
        final Box metricType_fileBox = Box.createHorizontalBox();
        m_metricType_ComboBox = new JComboBox();
        m_metricType_ComboBox.setEditable(true);
        m_metricType_ComboBox.setToolTipText("Enter a string or select from one");

        final JPanel metricType_stringChooserLabelBox = new JPanel();
        metricType_stringChooserLabelBox.setLayout(new FlowLayout());

        final JPanel metricType_fillP = new JPanel();
        metricType_stringChooserLabelBox.add(metricType_fillP);

        // label for the metric type combo box
        m_metricType_lab = new JLabel("Metric Type:");

        // The combo height is the label's preferred height plus 6 pixels, so a 16-pixel label
        // gives a 22-pixel combo box.
        final int cbHeight_metricType =
            m_metricType_lab.getPreferredSize().height + 6;

        m_metricType_ComboBox.setMaximumSize(new Dimension(
             PANEL_WIDTH, cbHeight_metricType));
        metricType_stringChooserLabelBox.add(m_metricType_lab);

        // a panel holding the label and the metric type combo box
        final JPanel metricType_flowBox = new JPanel(new FlowLayout());

        // adding the components
        metricType_flowBox.add(metricType_stringChooserLabelBox);
        metricType_flowBox.add(m_metricType_ComboBox);
        metricType_fileBox.add(metricType_flowBox);

        m_metricType_panel.add(metricType_fileBox);
        this.m_metricType_ComboBox.addFocusListener(new FocusAdapter() {

             @Override
             public void focusLost(final FocusEvent arg0) {
             }
         });
        Component editor_metricType =
            m_metricType_ComboBox.getEditor().getEditorComponent();
        if (editor_metricType instanceof JTextComponent) {
            Document document =
                ((JTextComponent)editor_metricType).getDocument();
            document.addDocumentListener(new DocumentListener() {

                @Override
                public void changedUpdate(final DocumentEvent arg0) {
                }

                @Override
                public void insertUpdate(final DocumentEvent arg0) {
                }

                @Override
                public void removeUpdate(final DocumentEvent arg0) {
                }

            });
        }

        this.panel.add(m_metricType_panel);

        
        // block size
        blockSize_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        blockSize_label = new JLabel(
            "Maximum number of fingerprints to load in memory at a time");
        blockSize_panel.add(blockSize_label);
        m_blockSize = new JTextField(15);
        blockSize_panel.add(m_blockSize);
        this.panel.add(blockSize_panel);
        
        // force binary (to ignore any scaling)
        forceBinary_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        forceBinary_label = new JLabel("Ignore any scaled fp values");
        forceBinary_panel.add(forceBinary_label);
        m_forceBinary = new JCheckBox();
        forceBinary_panel.add(m_forceBinary);
        this.panel.add(forceBinary_panel);
        
        
        
        //Alpha parameter for tversky similarity/distance metrics
        tverskyAlpha_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        tverskyAlpha_label = new JLabel("Tversky alpha parameter");
        tverskyAlpha_panel.add(tverskyAlpha_label);
        m_tverskyAlpha = new JTextField(15);
        tverskyAlpha_panel.add(m_tverskyAlpha);
        this.panel.add(tverskyAlpha_panel);
            
        
        //Beta parameter for tversky similarity/distance metrics
        tverskyBeta_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        tverskyBeta_label = new JLabel("Tversky beta parameter");
        tverskyBeta_panel.add(tverskyBeta_label);
        m_tverskyBeta = new JTextField(15);
        tverskyBeta_panel.add(m_tverskyBeta);
        this.panel.add(tverskyBeta_panel);
        
        
        // flatten parameter for Gaussian similarity metric
        flatten_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        flatten_label = new JLabel(" ");
        flatten_panel.add(flatten_label);
        m_flatten = new JCheckBox();
        flatten_panel.add(m_flatten);
        this.panel.add(flatten_panel);
        
        //Gaussian parameter for Gaussian similarity metric
        gaussianParameter_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        gaussianParameter_label = new JLabel("Flatten: Gaussian parameter");
        gaussianParameter_panel.add(gaussianParameter_label);
        m_gaussianParameter = new JTextField(15);
        gaussianParameter_panel.add(m_gaussianParameter);
        
        
        // set default settings
        m_metricType_ComboBox.setEditable(false);
        // These column counts replace the width of 15 given when the fields were created, which
        // narrows their preferred widths.
        m_blockSize.setColumns(7);
        m_tverskyAlpha.setColumns(5);
        m_tverskyBeta.setColumns(5);
        
        // add listener on the metric type combobox
        m_metricType_ComboBox.addActionListener(new ActionListener() {
                    
            public void actionPerformed(ActionEvent ae) {
                // Selecting "tversky" enables both Tversky fields and any other metric disables
                // them; the comparison is case-sensitive.
                String mtType = m_metricType_ComboBox.getSelectedItem().toString();
                if (mtType != null) {
                    m_tverskyAlpha.setEnabled(mtType.equals("tversky"));
                    m_tverskyBeta.setEnabled(mtType.equals("tversky"));
                }
            }
        });
        
        m_flatten.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent ae) {
                    // The Gaussian parameter can be edited only while flatten is checked.
                    m_gaussianParameter.setEnabled(m_flatten.isSelected());
            }
        });
        
        // The Gaussian parameter row is nested inside the flatten row, beside its checkbox, rather
        // than added directly to the main panel.
        flatten_panel.add(gaussianParameter_panel);
        m_gaussianParameter.setColumns(5);
        
        // Adds the inherited job-control tab, using a combo box as its host chooser.
        addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);       

        // The metric names are added after the listener is attached; adding the first item to an
        // empty combo selects it and fires the listener, so the Tversky fields start disabled
        // while "buser" is selected.
        this.m_metricType_ComboBox.addItem("buser");
        this.m_metricType_ComboBox.addItem("cosine");
        this.m_metricType_ComboBox.addItem("dice");
        this.m_metricType_ComboBox.addItem("dixon");
        this.m_metricType_ComboBox.addItem("euclidean");
        this.m_metricType_ComboBox.addItem("hamann");
        this.m_metricType_ComboBox.addItem("hamming");
        this.m_metricType_ComboBox.addItem("kulczynski");
        this.m_metricType_ComboBox.addItem("matching");
        this.m_metricType_ComboBox.addItem("mcConnaughey");
        this.m_metricType_ComboBox.addItem("minmax");
        this.m_metricType_ComboBox.addItem("patternDifference");
        this.m_metricType_ComboBox.addItem("pearson");
        this.m_metricType_ComboBox.addItem("petke");
        this.m_metricType_ComboBox.addItem("rogersTanimoto");
        this.m_metricType_ComboBox.addItem("shape");
        this.m_metricType_ComboBox.addItem("simpson");
        this.m_metricType_ComboBox.addItem("size");
        this.m_metricType_ComboBox.addItem("soergel");
        this.m_metricType_ComboBox.addItem("tanimoto");
        this.m_metricType_ComboBox.addItem("tversky");
        this.m_metricType_ComboBox.addItem("variance");
        this.m_metricType_ComboBox.addItem("yule");
    }
    

    /*
     * {@inheritDoc}
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs)
            throws NotConfigurableException {
        // An InvalidSettingsException from any missing key is converted to
        // NotConfigurableException at the end, so the dialog does not open with partly loaded
        // values.
        try {
            super.loadSettingsFrom(settings, specs);

            // column name parameters
            String selColName_columnName = "** Unknown column **";
            // A missing column_name key is ignored and the placeholder stays, which leads to the
            // fallback selection below unless a column has that exact name.
            try {
                selColName_columnName = settings.getString("column_name");
            } catch (Exception e) {
                // nop
            }
            this.m_columnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName = null;
            // Without an input spec, the loop does not run and the column combo stays empty.
            final DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
            @SuppressWarnings("unchecked")
            final Class<? extends DataValue>[] m_filterClasses_columnName = new Class[]{FingerPrintValue.class};
            for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
                final DataColumnSpec current = spec_columnName.getColumnSpec(c);
                final DataType type = current.getType();

                boolean isCompatibleCol = false;
                // A StringValue filter requires an exact preferred value class, while other
                // filters such as FingerPrintValue accept any type that is compatible with them.
                for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                            break;
                        }
                    } else if (type.isCompatible(cl)) {
                        isCompatibleCol = true;
                        break;
                    }
                }
                if (isCompatibleCol) {
                    this.m_columnName_ComboBox.addItem(current);
                    if (current.getName().equals(selColName_columnName)) {
                        selectMe_columnName = current;
                    }
                }
            }
            // The stored column is reselected if it is still present; otherwise the last
            // compatible column is chosen, so with fingerprint columns A, B and C and no match, C
            // is selected.
            if (selectMe_columnName != null) {
                this.m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
                final int size =
                        this.m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                    this.m_columnName_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName = ((DataColumnSpec)this.m_columnName_ComboBox
                            .getItemAt(size - 1)).getName();
                }
            }

            // end of column name

            this.m_metricType_ComboBox.setSelectedItem(
                    settings.getString(GeneratePairwiseMatrixNodeModel.CFG_METRIC_TYPE));
            // The editor is also given the stored metric string, so its displayed text matches the
            // loaded setting.
            if (this.m_metricType_ComboBox.getEditor() != null) {
                this.m_metricType_ComboBox.getEditor().setItem(
                        settings.getString(GeneratePairwiseMatrixNodeModel.CFG_METRIC_TYPE));
            }
            
            // Each of these getters throws InvalidSettingsException when its key is absent, and
            // the outer catch turns that into NotConfigurableException.
            this.m_blockSize.setText(settings.getString(GeneratePairwiseMatrixNodeModel.CFG_BLOCK_SIZE));

            this.m_forceBinary.setSelected(settings.getBoolean(GeneratePairwiseMatrixNodeModel.CFG_FORCE_BINARY));
            
            m_tverskyAlpha.setText(settings.getString(GeneratePairwiseMatrixNodeModel.CFG_TVERSKY_ALPHA));
            
            m_tverskyBeta.setText(settings.getString(GeneratePairwiseMatrixNodeModel.CFG_TVERSKY_BETA));
            
            m_flatten.setSelected(settings.getBoolean(GeneratePairwiseMatrixNodeModel.CFG_FLATTEN));
            
            m_gaussianParameter.setText(settings.getString(GeneratePairwiseMatrixNodeModel.CFG_GAUSSIAN_PARAMETER));
            
            m_saveToFile.setSelected(settings.getBoolean(GeneratePairwiseMatrixNodeModel.CFG_SAVE_TO_FILE));
            // Because this combo is editable, a stored directory that is not in the history list
            // is still shown as the current text.
            m_newDirectory.setSelectedItem(
                settings.getString(GeneratePairwiseMatrixNodeModel.CFG_NEW_DIRECTORY));
            
            
            // enable tverskyAlpha & tverskyBeta based on current selection
            String mtType = m_metricType_ComboBox.getSelectedItem().toString();
            // Enable states are recomputed after all values are loaded, because
            // JCheckBox.setSelected fires no action event; without this step the flatten and
            // save-to-file fields would keep their previous state.
            if (mtType != null) {
                m_tverskyAlpha.setEnabled(mtType.equals("tversky"));
                m_tverskyBeta.setEnabled(mtType.equals("tversky"));
            }
            
            // enable the gaussian parameter based on current selection
            m_gaussianParameter.setEnabled(m_flatten.isSelected());
            
            // enable the newDirectory based on current selection
            m_newDirectory.setEnabled(m_saveToFile.isSelected());
            // The Browse button follows the save-to-file checkbox just as the directory combo
            // does.
            browse_newDirectory.setEnabled(m_saveToFile.isSelected());
        
        } catch (final InvalidSettingsException ex) {
            // The original message is kept, so the reason for the failure reaches the user.
            throw new NotConfigurableException(ex.getMessage());
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
        throws InvalidSettingsException {
        // The superclass writes its own settings first, and the node-specific keys are added after
        // them.
        super.saveSettingsTo(settings);

        // asks for column name in table item
        Object columnName_setObject = null;
        // Any failure here, such as no selected column when the input had no fingerprint column,
        // is swallowed, and column_name is then not written.
        try {
            if (this.m_columnName_ComboBox.isEditable()) {
                columnName_setObject =
                    this.m_columnName_ComboBox.getEditor().getItem();
            } else {
                columnName_setObject =
                    this.m_columnName_ComboBox.getSelectedItem();
            }
            // A DataColumnSpec item is stored by its name; any other object, such as typed text in
            // an editable combo, is stored through toString.
            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString("column_name",
                        ((DataColumnSpec)columnName_setObject).getName());
            } else {
                settings.addString("column_name",
                                columnName_setObject.toString());
            }
        } catch (Exception e) {
            // nop
        }
        // If reading the metric fails, for example when no item is selected, an empty string is
        // stored so that the key is still present.
        try {
            if (this.m_metricType_ComboBox.isEditable()) { 
                settings.addString(GeneratePairwiseMatrixNodeModel.CFG_METRIC_TYPE,
                                    this.m_metricType_ComboBox.getEditor().getItem().toString());
            }
            else {
                settings.addString(GeneratePairwiseMatrixNodeModel.CFG_METRIC_TYPE,
                                    this.m_metricType_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(GeneratePairwiseMatrixNodeModel.CFG_METRIC_TYPE, "");
        }
        
        // Numeric values are stored as raw text; nothing is parsed or range-checked here.
        settings.addString(GeneratePairwiseMatrixNodeModel.CFG_BLOCK_SIZE, this.m_blockSize.getText());

        settings.addBoolean(GeneratePairwiseMatrixNodeModel.CFG_FORCE_BINARY, this.m_forceBinary.isSelected());
        
        settings.addString(GeneratePairwiseMatrixNodeModel.CFG_TVERSKY_ALPHA, this.m_tverskyAlpha.getText());
        
        settings.addString(GeneratePairwiseMatrixNodeModel.CFG_TVERSKY_BETA, this.m_tverskyBeta.getText());
        
        settings.addBoolean(GeneratePairwiseMatrixNodeModel.CFG_FLATTEN, this.m_flatten.isSelected());
        
        settings.addString(GeneratePairwiseMatrixNodeModel.CFG_GAUSSIAN_PARAMETER, this.m_gaussianParameter.getText());
        
        settings.addBoolean(GeneratePairwiseMatrixNodeModel.CFG_SAVE_TO_FILE, this.m_saveToFile.isSelected());
        
        // Applies the same rule as the combo's action listener: the editor text first, with the
        // selected item as the fallback.
        String str =
            this.m_newDirectory.getEditor().getItem().toString();
        if (str == null || str.length() == 0) {
            if (this.m_newDirectory.getSelectedItem() != null) {
                str = this.m_newDirectory.getSelectedItem().toString();
            }
        }
        // The existence check runs whatever the state of the save-to-file checkbox, and it only
        // logs a warning so that saving still succeeds.
        final File destFile = new File(str);
        if (!destFile.exists()) {
            // only warn, don't throw an exception here
            logger.warn("Directory '" + str
                    + "' doesn't exist and will be created.");
        }
        // The directory text is stored even when saving to file is off, so it is kept for the next
        // time the dialog loads.
        settings.addString(GeneratePairwiseMatrixNodeModel.CFG_NEW_DIRECTORY, str);

    }
}
