/*
 * Builds the settings dialog for a node that compares fingerprints from two input tables: one
 * fingerprint column per table, a similarity metric from a fixed list, a block size, Tversky and
 * flatten parameters, and an optional output directory. The constructor lays out every row in the
 * inherited panel and wires listeners that enable or disable dependent fields. loadSettingsFrom
 * fills the two column lists from the input specs, restores stored values and then applies the
 * same enable rules again. saveSettingsTo writes the current values back under the model's keys.
 * The directory combo and the Browse button share one StringHistory key,
 * "GenPairWiseMatrix2_file", which is read when the dialog is built and added to whenever a
 * directory is chosen or entered.
 */
package com.draralin.knime.node.genpairmat2;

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
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;
import org.knime.core.node.util.StringHistory;

/**
 * Node dialog of the pairwise matrix node: two fingerprint input columns, the similarity metric settings
 * and an optional output directory for the binary matrix file.
 */
public class GeneratePairwiseMatrix2NodeDialog extends SchrodNodeDialogPane {
    
    /**
     * Define whitespace to separate components. The following define some number of pixels that will be
     * put between components.
     */
    private final static int HORIZ_SPACE = 10;
    
    /**
     * The width for the panel.
     */
    private final static int PANEL_WIDTH = 500;

    private NodeDialogPane thisObj = this;

    /** 
     * There is a button to provide a reset for the panel 
     */
    public JButton m_resetButton = new JButton("Reset to defaults");
    
    private JPanel m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    private JLabel m_columnName_label = new JLabel("Column containing 1st input :");
    /**
     * Holds DataColumnSpec objects of the first input table's fingerprint-compatible columns;
     * loadSettingsFrom fills it and saveSettingsTo stores only the selected column's name.
     */
    private JComboBox m_columnName_ComboBox;
    
    private JPanel m_columnName2_panel;
    private JLabel m_columnName2_label;
    
    /**
     * Same role as the first column combo, but filled from the second input table's spec
     * (inSpecs[1]).
     */
    private JComboBox m_columnName2_ComboBox;
    
    JPanel tableOutput_panel;
    private JLabel tableOutput_label;
    
    /**
     * When checked, the save-to-file checkbox is disabled, and with it the directory combo and the
     * Browse button.
     */
    private JCheckBox m_tableOutput;

    /**
     * Holds a fixed list of metric names; selecting exactly "tversky" is the only case that
     * enables the two Tversky fields.
     */
    private JComboBox m_metricType_ComboBox;
    private JLabel m_metricType_lab;

    /**
     * Block size, like the Tversky and Gaussian fields, is kept as raw text; the dialog does no
     * number parsing and saves it as a string.
     */
    private JTextField m_blockSize;
    private JLabel blockSize_label;
    JPanel blockSize_panel;

    private JCheckBox m_forceBinary;
    private JLabel forceBinary_label;
    JPanel forceBinary_panel;

    private JTextField m_tverskyAlpha;
    private JLabel tverskyAlpha_label;
    JPanel tverskyAlpha_panel;

    private JTextField m_tverskyBeta;
    private JLabel tverskyBeta_label;
    JPanel tverskyBeta_panel;

    /**
     * Its state decides whether the Gaussian parameter field is enabled.
     */
    private JCheckBox m_flatten;
    private JLabel flatten_label;
    JPanel flatten_panel;

    private JTextField m_gaussianParameter;
    private JLabel gaussianParameter_label;
    JPanel gaussianParameter_panel;

    /**
     * Gates the directory combo and Browse button, and is itself enabled only while table output
     * is unchecked.
     */
    private JCheckBox m_saveToFile;
    
    /**
     * Editable combo, so a typed path counts as well as one picked from the history items.
     */
    private JComboBox m_newDirectory;
    private JButton browse_newDirectory;

    public static NodeLogger logger = NodeLogger.getLogger(GeneratePairwiseMatrix2NodeDialog.class);

    static String[] getFileHistory_databaseName(String filename) {
        StringHistory history = StringHistory.getInstance(filename);
        Vector<String> validLoc = new Vector<>();
        for (int index = 0; index < history.getHistory().length; index++) {
            String loc = history.getHistory()[index];
            URL url = null;
            try {
                url = new URL(loc);
                if (url.getProtocol().equalsIgnoreCase("FILE")) {
                    new File(url.getPath());
                    validLoc.add(url.getFile());
                } else {
                    validLoc.add(loc);
                }
            } catch (MalformedURLException mue) {
                try {
                    // Second attempt for entries with no URL scheme, such as plain absolute paths.
                    url = new URL("file:" + loc);
                    if (url.getProtocol().equalsIgnoreCase("FILE")) {
                        new File(url.getPath());
                        validLoc.add(url.getFile());
                    } else {
                        validLoc.add(loc);
                    }
                } catch (MalformedURLException ee) {
                }
            }
        }
        return validLoc.toArray(new String[0]);
    }

    /**
     * The constructor lays out the components for the node dialog.
     */
    protected GeneratePairwiseMatrix2NodeDialog(String title) {
        // The super constructor gets a fixed name; the title argument is not passed on.
        super("GeneratePairwiseMatrix2");

        // First input column
        m_columnName_ComboBox = new JComboBox();
        // The renderer displays the DataColumnSpec items that loadSettingsFrom puts in the combo.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);

        // Second input column
        m_columnName2_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName2_label = new JLabel("Column containing 2nd input :");
        m_columnName2_ComboBox = new JComboBox();
        m_columnName2_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName2_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName2_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName2_panel.add(m_columnName2_label);
        m_columnName2_panel.add(m_columnName2_ComboBox);
        panel.add(m_columnName2_panel);

        // Table output
        tableOutput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        tableOutput_label = new JLabel("Output in table format:");
        tableOutput_panel.add(tableOutput_label);
        m_tableOutput = new JCheckBox();
        tableOutput_panel.add(m_tableOutput);
        panel.add(tableOutput_panel);

        // Directory row: checkbox, caption, editable combo and Browse button, with fixed struts
        // between them.
        m_saveToFile = new JCheckBox();
        JPanel newDirectory_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));
        browse_newDirectory = new JButton("Browse...");
        // The combo is sized to the Browse button's preferred height so both sit on one line.
        int buttonHeight_newDirectory = browse_newDirectory.getPreferredSize().height;
        m_newDirectory = new JComboBox();
        m_newDirectory.setEditable(true);

        m_newDirectory.setMaximumSize(new Dimension(PANEL_WIDTH, buttonHeight_newDirectory));
        m_newDirectory.setMinimumSize(new Dimension(350, buttonHeight_newDirectory));
        m_newDirectory.setPreferredSize(new Dimension(350, buttonHeight_newDirectory));
        newDirectory_fileBox.add(m_saveToFile);
        newDirectory_fileBox.add(new JLabel("Save output binary matrix file to disc:"));
        newDirectory_fileBox.add(Box.createHorizontalGlue());
        GridBagLayout newDirectory_fileLabelBox_gridbag = new GridBagLayout();
        GridBagConstraints newDirectory_c = new GridBagConstraints();
        newDirectory_c.gridwidth = GridBagConstraints.RELATIVE;
        newDirectory_c.weightx = 1;
        JPanel newDirectory_fillP = new JPanel();
        newDirectory_fileLabelBox_gridbag.setConstraints(newDirectory_fillP, newDirectory_c);
        newDirectory_c.weightx = 0;
        newDirectory_c.gridwidth = GridBagConstraints.REMAINDER;
        newDirectory_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        newDirectory_fileBox.add(m_newDirectory);
        newDirectory_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        newDirectory_fileBox.add(browse_newDirectory);
        newDirectory_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        // History is read only here, once per dialog instance. Later additions from Browse or
        // typing are selected in the combo but are not added to its item list by this code.
        String[] history_databaseName = getFileHistory_databaseName("GenPairWiseMatrix2_file");

        // Clears the combo so only the converted history entries are listed.
        m_newDirectory.removeAllItems();
        for (String item : history_databaseName) {
            m_newDirectory.addItem(item);
        }

        panel.add(newDirectory_fileBox);

        m_newDirectory.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
            }
        });

        Component editor_newDirectory = m_newDirectory.getEditor().getEditorComponent();

        if(editor_newDirectory instanceof JTextComponent){
            Document d = ((JTextComponent)editor_newDirectory).getDocument();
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
        // Picks the chooser's start location from the typed text. If that text has no parent (for
        // example a bare name like "out"), the chooser starts at user.dir. If the parent directory
        // exists, it starts at the typed path. Otherwise it falls back to the newest raw history
        // entry, or to that entry's parent when the entry is missing or is a file and the parent
        // exists. Example: typing "/tmp/missing/out" with "/tmp/missing" absent, and history[0]
        // being the file "/data/run1.bin", opens the chooser at "/data".
        browse_newDirectory.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed( ActionEvent e )
            {                
                String newFile = "";
                if (m_newDirectory.isEditable()) {
                    newFile = m_newDirectory.getEditor().getItem().toString();
                } else {
                    newFile = m_newDirectory.getSelectedItem().toString();
                }
                // This is the raw StringHistory, not the URL-converted list shown in the combo.
                String[] hist =  StringHistory.getInstance("GenPairWiseMatrix2_file").getHistory();
                String absPath = new File(newFile).getParent();
                JFileChooser chooser;
                if (absPath != null) {
                    if((newFile != null) && (newFile.length() > 0) && (new File(new File(newFile).getParent())).exists()) {
                        chooser = new JFileChooser(newFile);
                    } else if(hist.length > 0){
                        absPath = (new File(hist[0])).getParent();
                        newFile = hist[0];
                        File histFile = new File(hist[0]);
                        if((!histFile.exists()) || (histFile.isFile())) {
                            if((absPath != null) && (new File(absPath)).exists()) {
                                newFile = absPath;
                            }
                        }
                        chooser = new JFileChooser(newFile);
                    } else {
                        chooser = new JFileChooser(newFile);
                    }
                } else {
                    chooser = new JFileChooser(System.getProperties().getProperty("user.dir"));
                }
                // Only directories can be chosen; an approved choice is stored as an absolute path
                // in the shared history and put into the combo.
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                int returnVal = chooser.showOpenDialog(browse_newDirectory);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = chooser.getSelectedFile(); 
                    String abspath = selectedFile.getAbsolutePath();
                    StringHistory.getInstance("GenPairWiseMatrix2_file").add(abspath);  
                    m_newDirectory.setSelectedItem(abspath);
                }
            }
        });

        // Runs on Enter or on a selection change. It records the editor text, or the selected item
        // when the text is empty, in the shared history; empty values are never recorded.
        m_newDirectory.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String text = m_newDirectory.getEditor().getItem().toString();
                if((text == null) || (text.length() == 0)) {
                    if(m_newDirectory.getSelectedItem() != null) {
                        text = m_newDirectory.getSelectedItem().toString();
                    }
                }
                if((text != null) && (text.length() > 0)) {
                    StringHistory.getInstance("GenPairWiseMatrix2_file").add(text);  

                }
            }
        });


        // Directory controls are enabled only when the checkbox is both checked and enabled, so
        // unchecking or table output both lock them.
        m_saveToFile.addActionListener(new ActionListener() {
    
            @Override
            public void actionPerformed(ActionEvent e) {
                m_newDirectory.setEnabled(m_saveToFile.isSelected() && (m_saveToFile.isEnabled()));
                browse_newDirectory.setEnabled(m_saveToFile.isSelected() && (m_saveToFile.isEnabled()));
            }
        });

        // Updates the save-to-file checkbox first, because the two lines after it read its new
        // enabled state; reversing the order would leave the directory controls one step behind.
        m_tableOutput.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                m_saveToFile.setEnabled(!m_tableOutput.isSelected());
                m_newDirectory.setEnabled(m_saveToFile.isSelected() && m_saveToFile.isEnabled());
                browse_newDirectory.setEnabled(m_saveToFile.isSelected() && m_saveToFile.isEnabled());
            }
        });


        // Metric row: an etched, untitled border around the label and the combo.
        JPanel m_metricType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_metricType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
        Box metricType_fileBox = Box.createHorizontalBox();
        m_metricType_ComboBox = new JComboBox();
        m_metricType_ComboBox.setEditable(true);
        m_metricType_ComboBox.setToolTipText("Enter a string or select from one"); 
        JPanel metricType_stringChooserLabelBox = new JPanel();
        metricType_stringChooserLabelBox.setLayout(new java.awt.FlowLayout());
        JPanel metricType_fillP = new JPanel();
        metricType_stringChooserLabelBox.add(metricType_fillP);
        m_metricType_lab = new JLabel ("Metric Type:");
        // The metric combo's height is the label's preferred height plus 6 pixels.
        int cbHeight_metricType = m_metricType_lab.getPreferredSize().height + 6;
        m_metricType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_metricType));
        metricType_stringChooserLabelBox.add(m_metricType_lab);
        JPanel metricType_flowBox = new JPanel(new FlowLayout());
        metricType_flowBox.add(metricType_stringChooserLabelBox);
        metricType_flowBox.add(m_metricType_ComboBox);
        metricType_fileBox.add(metricType_flowBox);
        m_metricType_panel.add(metricType_fileBox);

        m_metricType_ComboBox.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
            }
        });

        Component editor_metricType = m_metricType_ComboBox.getEditor().getEditorComponent();

        if(editor_metricType instanceof JTextComponent){
            Document d = ((JTextComponent)editor_metricType).getDocument();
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

        // Metric row goes after the directory row, so the panel shows columns, table output,
        // directory, metric, then the numeric options.
        panel.add(m_metricType_panel);

        // Block Size
        blockSize_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        blockSize_label = new JLabel("Maximum number of fingerprints to load in memory at a time");
        blockSize_panel.add(blockSize_label);
        m_blockSize = new JTextField(15);
        blockSize_panel.add(m_blockSize);
        panel.add(blockSize_panel);

        // Force Binary
        forceBinary_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        forceBinary_label = new JLabel("Ignore any scaled fp values");
        forceBinary_panel.add(forceBinary_label);
        m_forceBinary = new JCheckBox();
        forceBinary_panel.add(m_forceBinary);
        panel.add(forceBinary_panel);

        // Tversky Alpha
        tverskyAlpha_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        tverskyAlpha_label = new JLabel("Tversky alpha parameter");
        tverskyAlpha_panel.add(tverskyAlpha_label);
        m_tverskyAlpha = new JTextField(15);
        tverskyAlpha_panel.add(m_tverskyAlpha);
        panel.add(tverskyAlpha_panel);

        // Tversky Beta
        tverskyBeta_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        tverskyBeta_label = new JLabel("Tversky beta parameter");
        tverskyBeta_panel.add(tverskyBeta_label);
        m_tverskyBeta = new JTextField(15);
        tverskyBeta_panel.add(m_tverskyBeta);
        panel.add(tverskyBeta_panel);

        // Flatten
        flatten_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // The flatten checkbox has a blank caption of its own; the Gaussian row nested into this
        // panel further down provides the visible text "Flatten: Gaussian parameter" right after
        // the checkbox.
        flatten_label = new JLabel(" ");
        flatten_panel.add(flatten_label);
        m_flatten = new JCheckBox();
        flatten_panel.add(m_flatten);
        panel.add(flatten_panel);

        // Gaussian parameter
        gaussianParameter_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        gaussianParameter_label = new JLabel("Flatten: Gaussian parameter");
        gaussianParameter_panel.add(gaussianParameter_label);
        m_gaussianParameter = new JTextField(15);
        gaussianParameter_panel.add(m_gaussianParameter);
        // From here on the metric is chosen only from the list, so saveSettingsTo takes its
        // getSelectedItem branch, and loadSettingsFrom cannot select a name that is not in the
        // list.
        m_metricType_ComboBox.setEditable(false);
        m_blockSize.setColumns(7);
        m_tverskyAlpha.setColumns(5);
        m_tverskyBeta.setColumns(5);

        // Compares case-sensitively with "tversky"; any other metric disables both Tversky fields.
        m_metricType_ComboBox.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed( ActionEvent ae )
            {
                String mtType = m_metricType_ComboBox.getSelectedItem().toString();
                if(mtType != null) {
                    m_tverskyAlpha.setEnabled(mtType.equals("tversky"));
                    m_tverskyBeta.setEnabled(mtType.equals("tversky"));
                }
            }
        });

        m_flatten.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed( ActionEvent ae )
            {
                m_gaussianParameter.setEnabled(m_flatten.isSelected());
            }
        });

        // The Gaussian row is nested into the flatten row instead of being added to the main
        // panel, so both sit on one line.
        flatten_panel.add(gaussianParameter_panel);

        m_gaussianParameter.setColumns(5);

        // The stored metric must match one of these strings exactly; on a non-editable combo
        // setSelectedItem ignores any other value.
        m_metricType_ComboBox.addItem("buser");
        m_metricType_ComboBox.addItem("cosine");
        m_metricType_ComboBox.addItem("dice");
        m_metricType_ComboBox.addItem("dixon");
        m_metricType_ComboBox.addItem("euclidean");
        m_metricType_ComboBox.addItem("hamann");
        m_metricType_ComboBox.addItem("hamming");
        m_metricType_ComboBox.addItem("kulczynski");
        m_metricType_ComboBox.addItem("matching");
        m_metricType_ComboBox.addItem("mcConnaughey");
        m_metricType_ComboBox.addItem("minmax");
        m_metricType_ComboBox.addItem("patternDifference");
        m_metricType_ComboBox.addItem("pearson");
        m_metricType_ComboBox.addItem("petke");
        m_metricType_ComboBox.addItem("rogersTanimoto");
        m_metricType_ComboBox.addItem("shape");
        m_metricType_ComboBox.addItem("simpson");
        m_metricType_ComboBox.addItem("size");
        m_metricType_ComboBox.addItem("soergel");
        m_metricType_ComboBox.addItem("tanimoto");
        m_metricType_ComboBox.addItem("tversky");
        m_metricType_ComboBox.addItem("variance");
        m_metricType_ComboBox.addItem("yule");

        // The job control tab comes from the parent class and is added after the main panel is
        // complete.
        addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
    }

    /**
     * Initializes this dialog from the given settings and input table specs.
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] inSpecs)
    throws NotConfigurableException {
        // Any InvalidSettingsException raised in the block, such as a missing key, becomes a
        // NotConfigurableException, so the dialog does not open with partial values.
        try {
            super.loadSettingsFrom(settings, inSpecs);

            // Placeholder kept when the key is missing. The first column uses the literal key
            // "column_name", which must match the key written in saveSettingsTo.
            String selColName_columnName = "** Unknown column **";
            try {
                selColName_columnName = settings.getString("column_name");
            } catch (Exception e) {
                // nothing
            }
            m_columnName_ComboBox.removeAllItems();
            // initialize m_columnName_ComboBox with all column that can be used
            // to generate pairwise similarity index
            DataColumnSpec selectMe_columnName = null;
            // If fewer input specs are given, the spec is null, the loop never runs and the combo
            // stays empty.
            DataTableSpec spec_columnName = (inSpecs.length > 0 ? inSpecs[0]	: null);
            // Only fingerprint-compatible columns are listed. The StringValue branch below would
            // need an exact preferred value class, but with this array only the isCompatible test
            // applies.
            final Class[] m_filterClasses_columnName = { 
                FingerPrintValue.class			};
            for (int c = 0; spec_columnName != null	&& c < spec_columnName.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType();
                boolean isCompatibleCol = false;
                for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
                    if (cl.equals(StringValue.class)) {
                        if (!type.getPreferredValueClass().equals(cl)) {
                            continue;
                        }
                        isCompatibleCol = true;
                    } else if (!type.isCompatible(cl)) {
                        continue;
                    } else {
                        isCompatibleCol = true;
                    }

                    if (isCompatibleCol) {
                        m_columnName_ComboBox.addItem(current);
                        if (current.getName().equals(selColName_columnName)) {
                            selectMe_columnName = current;
                        }
                        // Stops at the first matching filter class so a column is added at most
                        // once.
                        break;
                    }
                }
            }
            // With no column matching the stored name, the last compatible column is selected.
            // Example: columns A (fingerprint), B (string), C (fingerprint) and a stored "X" give
            // the list [A, C] with C selected.
            if (selectMe_columnName != null) {
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
                int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1))	.getName();
                }
            }

            String selColName_columnName2 = "** Unknown column **";
            try {
                selColName_columnName2 = settings.getString(GeneratePairwiseMatrix2NodeModel.CFG_COLUMN_NAME_2);
            } catch (Exception e) {
                // nothing
            }
            m_columnName2_ComboBox.removeAllItems();
            // initialize m_columnName2_ComboBox with all column that can be used
            // to generate pairwise similarity index
            DataColumnSpec selectMe_columnName2 = null;
            // The second combo reads the second input port, so the two columns can come from
            // different tables.
            DataTableSpec spec_columnName2 = (inSpecs.length > 1 ? inSpecs[1]	: null);
            final Class[] m_filterClasses_columnName2 = { 
                FingerPrintValue.class			};
            for (int c = 0; spec_columnName2 != null	&& c < spec_columnName2.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName2.getColumnSpec(c);
                DataType type = current.getType();
                boolean isCompatibleCol = false;
                for (Class<? extends DataValue> cl : m_filterClasses_columnName2) {
                    if (cl.equals(StringValue.class)) {
                        if (!type.getPreferredValueClass().equals(cl)) {
                            continue;
                        }
                        isCompatibleCol = true;
                    } else if (!type.isCompatible(cl)) {
                        continue;
                    } else {
                        isCompatibleCol = true;
                    }

                    if (isCompatibleCol) {
                        m_columnName2_ComboBox.addItem(current);
                        if (current.getName().equals(selColName_columnName2)) {
                            selectMe_columnName2 = current;
                        }
                        break;
                    }
                }
            }
            if (selectMe_columnName2 != null) {
                m_columnName2_ComboBox.setSelectedItem(selectMe_columnName2);
            } else {
                int size = m_columnName2_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName2_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName2 = ((DataColumnSpec) m_columnName2_ComboBox.getItemAt(size - 1))	.getName();
                }
            }

            // These reads have no defaults, so any missing key throws and is turned into
            // NotConfigurableException by the outer catch.
            m_tableOutput.setSelected(settings.getBoolean(GeneratePairwiseMatrix2NodeModel.CFG_TABLE_OUTPUT));

            // A stored metric that is not in the fixed list leaves the previous selection
            // unchanged, because the combo is not editable.
            m_metricType_ComboBox.setSelectedItem(settings.getString(GeneratePairwiseMatrix2NodeModel.CFG_METRIC_TYPE));
            if(m_metricType_ComboBox.getEditor() != null) {
                m_metricType_ComboBox.getEditor().setItem(settings.getString(GeneratePairwiseMatrix2NodeModel.CFG_METRIC_TYPE));
            }
            m_blockSize.setText(settings.getString(GeneratePairwiseMatrix2NodeModel.CFG_BLOCK_SIZE));
            m_forceBinary.setSelected(settings.getBoolean(GeneratePairwiseMatrix2NodeModel.CFG_FORCE_BINARY));
            m_tverskyAlpha.setText(settings.getString(GeneratePairwiseMatrix2NodeModel.CFG_TVERSKY_ALPHA));
            m_tverskyBeta.setText(settings.getString(GeneratePairwiseMatrix2NodeModel.CFG_TVERSKY_BETA));
            m_flatten.setSelected(settings.getBoolean(GeneratePairwiseMatrix2NodeModel.CFG_FLATTEN));
            m_gaussianParameter.setText(settings.getString(GeneratePairwiseMatrix2NodeModel.CFG_GAUSSIAN_PARAMETER));

            m_saveToFile.setSelected(settings.getBoolean(GeneratePairwiseMatrix2NodeModel.CFG_SAVE_TO_FILE));
            // The combo is editable, so a stored directory is shown even when it is not among the
            // history items.
            m_newDirectory.setSelectedItem(settings.getString(GeneratePairwiseMatrix2NodeModel.CFG_NEW_DIRECTORY));       

            // update GUI
            String mtType = m_metricType_ComboBox.getSelectedItem().toString();
            if(mtType != null) {
                m_tverskyAlpha.setEnabled(mtType.equals("tversky"));
                m_tverskyBeta.setEnabled(mtType.equals("tversky"));
            }

            m_gaussianParameter.setEnabled(m_flatten.isSelected());

            // Must run before the two lines after it, which read the save-to-file checkbox's
            // enabled state.
            m_saveToFile.setEnabled(!m_tableOutput.isSelected());

            m_newDirectory.setEnabled(m_saveToFile.isSelected() && m_saveToFile.isEnabled());
            browse_newDirectory.setEnabled(m_saveToFile.isSelected() && m_saveToFile.isEnabled());
        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }
    }

    /**
     * Stores the dialog's current values into the given settings.
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {

        // Parent settings are written first, then this node's keys.
        super.saveSettingsTo(settings);

        // The combo is not editable, so the selected DataColumnSpec's name is stored. With an
        // empty combo the null item throws on toString, the exception is swallowed and
        // "column_name" is not written, and loadSettingsFrom then starts from its placeholder.
        Object columnName_setObject = null;
        try {
            if (m_columnName_ComboBox.isEditable()) {
                columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
            } else {
                columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }
            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString("column_name", 
                        ((DataColumnSpec) columnName_setObject).getName());
            } else {
                settings.addString("column_name", (columnName_setObject.toString()));
            }
        } catch (Exception e) {
            // nothing
        }

        // Same handling for the second column; with no compatible column the key is left out
        // rather than stored empty.
        Object columnName2_setObject = null;
        try {
            if (m_columnName2_ComboBox.isEditable()) {
                columnName2_setObject = m_columnName2_ComboBox.getEditor().getItem();
            } else {
                columnName2_setObject = m_columnName2_ComboBox.getSelectedItem();
            }
            if (columnName2_setObject instanceof DataColumnSpec) {
                settings.addString(GeneratePairwiseMatrix2NodeModel.CFG_COLUMN_NAME_2, 
                        ((DataColumnSpec) columnName2_setObject).getName());
            } else {
                settings.addString(GeneratePairwiseMatrix2NodeModel.CFG_COLUMN_NAME_2, 
                (columnName2_setObject.toString()));
            }
        } catch (Exception e) {
            // nothing
        }
        settings.addBoolean(GeneratePairwiseMatrix2NodeModel.CFG_TABLE_OUTPUT, m_tableOutput.isSelected());

        // If reading the metric fails, an empty string is stored so the key always exists.
        try {
            if (m_metricType_ComboBox.isEditable()) {
                settings.addString(GeneratePairwiseMatrix2NodeModel.CFG_METRIC_TYPE, m_metricType_ComboBox.getEditor().getItem().toString());
            } else {
                settings.addString(GeneratePairwiseMatrix2NodeModel.CFG_METRIC_TYPE, m_metricType_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex){
            settings.addString(GeneratePairwiseMatrix2NodeModel.CFG_METRIC_TYPE, "");
        }

        // Stored exactly as typed; any number parsing or range checks are left to the model.
        settings.addString(GeneratePairwiseMatrix2NodeModel.CFG_BLOCK_SIZE, m_blockSize.getText());
        settings.addBoolean(GeneratePairwiseMatrix2NodeModel.CFG_FORCE_BINARY, m_forceBinary.isSelected());
        settings.addString(GeneratePairwiseMatrix2NodeModel.CFG_TVERSKY_ALPHA, m_tverskyAlpha.getText());
        settings.addString(GeneratePairwiseMatrix2NodeModel.CFG_TVERSKY_BETA, m_tverskyBeta.getText());
        settings.addBoolean(GeneratePairwiseMatrix2NodeModel.CFG_FLATTEN, m_flatten.isSelected());
        settings.addString(GeneratePairwiseMatrix2NodeModel.CFG_GAUSSIAN_PARAMETER, m_gaussianParameter.getText());


        // The directory below is saved whatever this checkbox says.
        settings.addBoolean(GeneratePairwiseMatrix2NodeModel.CFG_SAVE_TO_FILE, m_saveToFile.isSelected());

        // Uses the editor text first and falls back to the selected item when the text is empty.
        String dirName = m_newDirectory.getEditor().getItem().toString();
        if((dirName == null) || (dirName.length() == 0)) {
            if(m_newDirectory.getSelectedItem() != null) {
                dirName = m_newDirectory.getSelectedItem().toString();
            }
        }
        // Only logs a warning for a path that does not exist; the value is still saved and nothing
        // is created here.
        if(!(new File(dirName)).exists()) {
            logger.warn("Directory '" + dirName + "' doesn't exist and will be created.");          
        }        
        settings.addString(GeneratePairwiseMatrix2NodeModel.CFG_NEW_DIRECTORY, dirName);

    }

}
