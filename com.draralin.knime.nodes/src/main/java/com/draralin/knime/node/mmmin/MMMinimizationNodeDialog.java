/*
 * Builds and runs the settings dialog for a KNIME minimization node. The constructor lays out
 * Swing widgets across the Potential, Substructure, Mini and Job control tabs and wires up their
 * listeners. loadSettingsFrom copies stored settings into those widgets, and saveSettingsTo writes
 * the widget state back under the same MMMinimizationNodeModel keys. The two methods have to stay
 * matched: every key that load reads with a throwing getter must be written on save. The
 * fixed-choice combos are non-editable, so their values come from the selected item, while the
 * .sbc file combo stays editable and its text is converted between URL and path forms. A string
 * history named mmmin_sbcFileName_file fills the file combo's list, and both the browse button and
 * the combo's own action listener append to it.
 */
package com.draralin.knime.node.mmmin;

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
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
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
 * Every widget is a field so that the constructor, loadSettingsFrom and saveSettingsTo all reach
 * the same instances. Each setting is built from a widget, a label and usually a wrapping panel,
 * and the panels are placed on tabs in the constructor.
 */
public class MMMinimizationNodeDialog extends NodeDialogPane {
    
    /** space used for horizontal separation of componentes. */
    private static final int HORIZ_SPACE = 10;
    
    /** Maximum width of the combo boxes in this dialog. */
    private static final int PANEL_WIDTH = 500;

    private NodeDialogPane thisObj = this ;

    
    /**
     * The listener attached in the constructor restores the Potential and Mini defaults. It leaves
     * the input column, force field, .sbc file and host untouched.
     */
    public JButton m_resetButton = new JButton("Reset to defaults");

    /**
     *   Has Errors 
     */
    // hasErrors
    private JCheckBox m_hasErrors;

    private JLabel hasErrors_label;

    JPanel hasErrors_panel;

    /**
     *   Output
     */
    // outputInclude
    private JRadioButton m_outputInclude;

    // outputUpdate
    private JRadioButton m_outputUpdate;

    // outputJustOutput
    private JRadioButton m_outputJustOutput;

    JPanel includeInput_panel;

    /**
     *   Include the logs files in the output table
     */
    // includeLog
    private JCheckBox m_includeLog;

    private JLabel includeLog_label;

    JPanel includeLog_panel;

    /**
     *   Column Name
     */
    // columnName
    private JPanel m_columnName_panel;

    private JLabel m_columnName_label;

    /**
     * Holds DataColumnSpec objects rather than strings; loadSettingsFrom fills it from the input
     * spec and saveSettingsTo stores the selected spec's name.
     */
    private JComboBox m_columnName_ComboBox;

    /**
     *   Force Field
     */
    // forceField
    private JComboBox m_forceField_ComboBox;

    private JLabel m_forceField_lab;

    /**
     *   Solvent
     */
    // solvent
    private JComboBox m_solvent_ComboBox;

    private JLabel m_solvent_lab;

    /**
     *   Electrostatic Treatment
     */
    // electrostatics
    private JComboBox m_electrostatics_ComboBox;

    private JLabel m_electrostatics_lab;

    /**
     *   Dielectric constant
     */
    // dielec. constant
    private JTextField m_dielectricConstant;

    private JLabel dielectricConstant_label;

    JPanel dielectricConstant_panel;

    /**
     *   Charge Type ...
     */
    // charge type
    private JComboBox m_chargeType_ComboBox;

    private JLabel m_chargeType_lab;

    /**
     *   Minimization
     */
    // minalgo
    private JComboBox m_minalgo_ComboBox;

    private JLabel m_minalgo_lab;

    // max min steps
    private JTextField m_maxNumMinSteps;

    private JLabel maxNumMinSteps_label;

    JPanel maxNumMinSteps_panel;

    // converge on
    private JComboBox m_convergeOn_ComboBox;

    private JLabel m_convergeOn_lab;

    // convergence threshold
    private JTextField m_convThreshold;

    private JLabel convThreshold_label;

    JPanel convThreshold_panel;

    /**
     *   Cutoffs
     */
    // cutoff type
    private JComboBox m_cutoffType_ComboBox;

    private JLabel m_cutoffType_lab;

    // van der Waals
    private JTextField m_vanDerWaals;

    private JLabel vanDerWaals_label;

    JPanel vanDerWaals_panel;

    // electro
    private JTextField m_electroCutoff;

    private JLabel electroCutoff_label;

    JPanel electroCutoff_panel;

    // hbond
    private JTextField m_hbondCutoff;

    private JLabel hbondCutoff_label;

    JPanel hbondCutoff_panel;

    /**
     *   Read Substructure File
     */
    // sbcFileName
    private JComboBox m_sbcFileName_ComboBox;

    private JLabel sbcFileName_lab;

    /**
     * Opens a JFileChooser whose starting location comes from the combo text, or from the first
     * history entry when that text's directory does not exist.
     */
    JButton browse_sbcFileName;

    /**
     * Stays null until the end of the constructor, where it becomes an SKFileFilter for ".sbc".
     * The browse action reads this field at click time and applies it only when it is non-null.
     */
    private FileFilter m_sbcFileName_FileFilter = null;

    /**
     *   Job name
     */
    private JTextField m_jobname;

    private JLabel jobname_label;

    JPanel jobname_panel;

    /**
     *   remotehost
     */
    private MyHostChooserPanel m_hostname_multiChooserPanel;    

    /* Function returns the correct file history entry. If there is
     * a protocol other than "FILE:/" then just return the string given
     * in the history
     */
    static String[] getFileHistory_sbcFileName() {
        // Builds the list of recent .sbc locations from the shared history and turns file URLs
        // into plain paths. For each entry that parses as a URL, a file-protocol entry contributes
        // its getFile() part and any other protocol keeps the entry as stored. Entries that fail
        // to parse are retried with a "file:" prefix: "/data/a.sbc" has no protocol, becomes
        // "file:/data/a.sbc" and yields "/data/a.sbc". Entries that still fail are dropped. The
        // result keeps the history's order.
        StringHistory h = StringHistory.getInstance("mmmin_sbcFileName_file");
        Vector<String> validLoc = new Vector<String>();
        // The instance is looked up by name, so the browse button and the combo listener that add
        // to "mmmin_sbcFileName_file" feed this same list.
        for (int l = 0; l < h.getHistory().length; l++) {
            String loc = h.getHistory()[l];
            URL url = null;
            try {
                // Test to see whether its a valid URL
                url = new URL(loc);
                // The comparison ignores case, so both "file:" and "FILE:" URLs are reduced to
                // their path.
                if (url.getProtocol().equalsIgnoreCase("FILE")) {
                    File fileLoc = null;
                    fileLoc = new File(url.getPath());
                    // getFile() returns the path plus any query part; for "file:/tmp/x.sbc" it
                    // gives "/tmp/x.sbc".
                    validLoc.add(url.getFile());
                } else {
                    validLoc.add(loc);
                }
            } catch (MalformedURLException mue) {
                // If a MalformedURLException is thrown, we'll assume that the
                // entry should have been a file. So we'll prepend the "file:"
                try {
                    url = new URL("file:" + loc);
                    if (url.getProtocol().equalsIgnoreCase("FILE")) {
                        File fileLoc = null;
                        fileLoc = new File(url.getPath());
                        validLoc.add(url.getFile());
                    } else {
                        validLoc.add(loc);
                    }
                } catch (MalformedURLException x) {
                    // we have no idea what it is so we'll just discard it
                    ;
                }
            }
        }
        // An empty history gives a zero-length array rather than null, so loadSettingsFrom can
        // loop over the result without a check.
        return validLoc.toArray(new String[0]);
    }

    /**
     * The outer container of the Potential tab; loadSettingsFrom re-adds it under the "Potential"
     * title when the tab is missing and should be shown.
     */
    JPanel topPanel = null;

    /**
     * Holds the Potential tab's rows, stacked vertically; loadSettingsFrom checks whether any of
     * its children is visible to decide if that tab stays.
     */
    JPanel panel = null;

    String newline = System.getProperty("line.separator");

    /** New pane for configuring the node.
     */
    protected MMMinimizationNodeDialog(final String title) {

        // topPanel keeps panel in its BorderLayout center, so the stacked rows fill the tab. panel
        // uses a vertical BoxLayout, and its rows appear in the order they are added below.
        topPanel = new JPanel();
        panel = new JPanel();
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add("Center", panel);
        // Potential is the first tab added. The remaining tabs are appended later in the
        // constructor, and their final order is settled by the Job control remove-and-add near the
        // end.
        super.addTab("Potential", topPanel);

        /**
         *   Has Errors 
         */
        // hasErrors
        hasErrors_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        // The Has Errors check box is loaded from and saved to CFG_HAS_ERRORS, and the reset
        // button clears it.
        hasErrors_label = new JLabel("Has Errors");
        hasErrors_panel.add(hasErrors_label);
        m_hasErrors = new JCheckBox();
        hasErrors_panel.add(m_hasErrors);

        /**
         *   Include the logs files in the output table
         */
        // includeLog
        includeLog_panel =  new JPanel(new FlowLayout(FlowLayout.LEADING));

        includeLog_label = new JLabel("Include Log in Output");
        includeLog_panel.add(includeLog_label);
        m_includeLog = new JCheckBox();
        includeLog_panel.add(m_includeLog);
        // The log option is the first row of the Potential tab, followed by the column chooser and
        // the output radio group.
        panel.add(includeLog_panel);

        /**
         *   Column Name
         */
        // Combobox for columnName parameter
        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName_label = new JLabel("Column containing input :");
        // Items are DataColumnSpec objects, so DataColumnSpecListCellRenderer draws them. The list
        // stays empty until loadSettingsFrom fills it with compatible columns from the input spec.
        m_columnName_ComboBox = new JComboBox();
        m_columnName_ComboBox
                .setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);

        // Radio buttons
        m_outputInclude = new JRadioButton("Input plus Output");
        m_outputUpdate = new JRadioButton("Output replaces Input");
        m_outputJustOutput = new JRadioButton("Output only");
        // The three output buttons share one ButtonGroup, so selecting one clears the others. Each
        // button is still saved as its own boolean key, and at most one of them can be true on
        // save.
        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(m_outputInclude);
        bg2.add(m_outputUpdate);
        bg2.add(m_outputJustOutput);
        JPanel outputPanel = new JPanel();
        Border border2 = BorderFactory
                .createTitledBorder(" Output Column Structure ");
        outputPanel.setBorder(border2);

        // One GridBagConstraints object is reused for every cell. Once a dummy label sets
        // gridwidth to REMAINDER, that value carries over to each later component, which then ends
        // its own row.
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout gridbag = new GridBagLayout();
        outputPanel.setLayout(gridbag);
        // first radiobutton (m_outputInclude) lives on its own row
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(m_outputInclude, c);
        outputPanel.add(m_outputInclude);
        // add dummy label.
        JLabel dummyLabel = new JLabel("");
        // REMAINDER makes the empty label the last cell of the row, so the next radio button
        // starts on a new row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);
        // second radiobutton (m_outputUpdate) lives on its own row
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(m_outputUpdate, c);
        outputPanel.add(m_outputUpdate);
        // add dummy label.
        dummyLabel = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);
        // third radiobutton (m_outputJustOutput) lives on its own row
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(m_outputJustOutput, c);
        outputPanel.add(m_outputJustOutput);
        // add dummy label.
        dummyLabel = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);
        panel.add(outputPanel);

        /**
         *   Force Field
         */
        // add Combobox for name of the forceField 
        JPanel m_forceField_panel;
        // Each combo section below is built the same way: an etched panel, a horizontal box, a
        // label panel with a filler, and the combo, all wrapped in FlowLayouts.
        m_forceField_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_forceField_panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), ""));
        Box forceField_fileBox = Box.createHorizontalBox();
        // The choices come from MMMinimizationNodeModel.m_allowedFFLDs. This combo is never made
        // editable, so saving reads getSelectedItem, and loading a value that is not in the list
        // leaves the current selection as it was.
        m_forceField_ComboBox
                    = new JComboBox(MMMinimizationNodeModel.m_allowedFFLDs.toArray());

        JPanel forceField_stringChooserLabelBox = new JPanel();
        forceField_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel forceField_fillP = new JPanel();
        forceField_stringChooserLabelBox.add(forceField_fillP);
        m_forceField_lab = new JLabel("Force Field:");
        // The combo height is capped at the label's preferred height plus 6 pixels. For example, a
        // 16-pixel label gives a 22-pixel limit, and the width is capped at PANEL_WIDTH.
        int cbHeight_forceField = m_forceField_lab.getPreferredSize().height + 6;
        m_forceField_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
                cbHeight_forceField));
        forceField_stringChooserLabelBox.add(m_forceField_lab);
        JPanel forceField_flowBox = new JPanel(new FlowLayout());
        forceField_flowBox.add(forceField_stringChooserLabelBox);
        forceField_flowBox.add(m_forceField_ComboBox);
        forceField_fileBox.add(forceField_flowBox);
        m_forceField_panel.add(forceField_fileBox);

        m_forceField_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }
        });
        Component editor_forceField = m_forceField_ComboBox.getEditor()
                .getEditorComponent();

        if (editor_forceField instanceof javax.swing.text.JTextComponent) {
            Document d = ((JTextComponent) editor_forceField)
                    .getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }
        panel.add(m_forceField_panel);

        /**
         *   Solvent
         */
        // add Combobox for name of the solvent 
        JPanel m_solvent_panel;
        m_solvent_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_solvent_panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), ""));
        Box solvent_fileBox = Box.createHorizontalBox();
        m_solvent_ComboBox = new JComboBox();
        // The combo is made editable here but set non-editable near the end of the constructor. As
        // a result, a stored solvent is shown only if it equals one of the list items added later.
        m_solvent_ComboBox.setEditable(true);
        m_solvent_ComboBox.setToolTipText("Enter a string or select from one");

        JPanel solvent_stringChooserLabelBox = new JPanel();
        solvent_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel solvent_fillP = new JPanel();
        solvent_stringChooserLabelBox.add(solvent_fillP);
        m_solvent_lab = new JLabel("Solvent:");
        int cbHeight_solvent = m_solvent_lab.getPreferredSize().height + 6;
        m_solvent_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
                cbHeight_solvent));
        solvent_stringChooserLabelBox.add(m_solvent_lab);
        JPanel solvent_flowBox = new JPanel(new FlowLayout());
        solvent_flowBox.add(solvent_stringChooserLabelBox);
        solvent_flowBox.add(m_solvent_ComboBox);
        solvent_fileBox.add(solvent_flowBox);
        m_solvent_panel.add(solvent_fileBox);

        m_solvent_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }
        });
        Component editor_solvent = m_solvent_ComboBox.getEditor()
                .getEditorComponent();

        if (editor_solvent instanceof javax.swing.text.JTextComponent) {
            Document d = ((JTextComponent) editor_solvent)
                    .getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }
        panel.add(m_solvent_panel);

        /**
         *   Electrostatic Treatment
         */
        // add Combobox for name of the electrostatics 
        JPanel m_electrostatics_panel;
        m_electrostatics_panel = new JPanel(
                new FlowLayout(FlowLayout.LEADING));
        m_electrostatics_panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), ""));
        Box electrostatics_fileBox = Box.createHorizontalBox();
        m_electrostatics_ComboBox = new JComboBox();
        // Like the solvent combo, this one becomes non-editable later, so it holds only the three
        // listed treatments.
        m_electrostatics_ComboBox.setEditable(true);
        m_electrostatics_ComboBox
                .setToolTipText("Enter a string or select from one");

        JPanel electrostatics_stringChooserLabelBox = new JPanel();
        electrostatics_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel electrostatics_fillP = new JPanel();
        electrostatics_stringChooserLabelBox.add(electrostatics_fillP);
        m_electrostatics_lab = new JLabel("Electrostatic Treatment:");
        int cbHeight_electrostatics = m_electrostatics_lab.getPreferredSize().height + 6;
        m_electrostatics_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
                cbHeight_electrostatics));
        electrostatics_stringChooserLabelBox.add(m_electrostatics_lab);
        JPanel electrostatics_flowBox = new JPanel(new FlowLayout());
        electrostatics_flowBox.add(electrostatics_stringChooserLabelBox);
        electrostatics_flowBox.add(m_electrostatics_ComboBox);
        electrostatics_fileBox.add(electrostatics_flowBox);
        m_electrostatics_panel.add(electrostatics_fileBox);

        m_electrostatics_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }
        });
        Component editor_electrostatics = m_electrostatics_ComboBox.getEditor()
                .getEditorComponent();

        if (editor_electrostatics instanceof javax.swing.text.JTextComponent) {
            Document d = ((JTextComponent) editor_electrostatics)
                    .getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }
        panel.add(m_electrostatics_panel);

        /**
         *   Dielectric constant
         */
        dielectricConstant_panel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));

        dielectricConstant_label = new JLabel("Dielectric Constant");
        dielectricConstant_panel.add(dielectricConstant_label);
        // The dielectric constant is free text. Nothing in this dialog parses it, and the string
        // is saved exactly as typed.
        m_dielectricConstant = new JTextField(15);
        dielectricConstant_panel.add(m_dielectricConstant);
        panel.add(dielectricConstant_panel);

        /**
         *   Charge Type ...
         */
        // add Combobox for name of the chargeType 
        JPanel m_chargeType_panel;
        m_chargeType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_chargeType_panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), ""));
        Box chargeType_fileBox = Box.createHorizontalBox();
        m_chargeType_ComboBox = new JComboBox();
        m_chargeType_ComboBox.setEditable(true);
        m_chargeType_ComboBox
                .setToolTipText("Enter a string or select from one");

        JPanel chargeType_stringChooserLabelBox = new JPanel();
        chargeType_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel chargeType_fillP = new JPanel();
        chargeType_stringChooserLabelBox.add(chargeType_fillP);
        m_chargeType_lab = new JLabel("Charges from:");
        int cbHeight_chargeType = m_chargeType_lab.getPreferredSize().height + 6;
        m_chargeType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
                cbHeight_chargeType));
        chargeType_stringChooserLabelBox.add(m_chargeType_lab);
        JPanel chargeType_flowBox = new JPanel(new FlowLayout());
        chargeType_flowBox.add(chargeType_stringChooserLabelBox);
        chargeType_flowBox.add(m_chargeType_ComboBox);
        chargeType_fileBox.add(chargeType_flowBox);
        m_chargeType_panel.add(chargeType_fileBox);

        m_chargeType_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }
        });
        Component editor_chargeType = m_chargeType_ComboBox.getEditor()
                .getEditorComponent();

        if (editor_chargeType instanceof javax.swing.text.JTextComponent) {
            Document d = ((JTextComponent) editor_chargeType)
                    .getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }

        panel.add(m_chargeType_panel);

        /**
         *   Minimization
         */
        // add Combobox for name of the minalgo 
        JPanel m_minalgo_panel;
        // The minimization widgets built from here through the convergence threshold are not added
        // to panel; they are placed on the Mini tab further down.
        m_minalgo_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_minalgo_panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), ""));
        Box minalgo_fileBox = Box.createHorizontalBox();
        m_minalgo_ComboBox = new JComboBox();
        m_minalgo_ComboBox.setEditable(true);
        m_minalgo_ComboBox.setToolTipText("Enter a string or select from one");

        JPanel minalgo_stringChooserLabelBox = new JPanel();
        minalgo_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel minalgo_fillP = new JPanel();
        minalgo_stringChooserLabelBox.add(minalgo_fillP);
        m_minalgo_lab = new JLabel("Method:");
        int cbHeight_minalgo = m_minalgo_lab.getPreferredSize().height + 6;
        m_minalgo_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
                cbHeight_minalgo));
        minalgo_stringChooserLabelBox.add(m_minalgo_lab);
        JPanel minalgo_flowBox = new JPanel(new FlowLayout());
        minalgo_flowBox.add(minalgo_stringChooserLabelBox);
        minalgo_flowBox.add(m_minalgo_ComboBox);
        minalgo_fileBox.add(minalgo_flowBox);
        m_minalgo_panel.add(minalgo_fileBox);

        m_minalgo_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }
        });
        Component editor_minalgo = m_minalgo_ComboBox.getEditor()
                .getEditorComponent();

        if (editor_minalgo instanceof javax.swing.text.JTextComponent) {
            Document d = ((JTextComponent) editor_minalgo)
                    .getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }

        // The maximum iterations value is free text, saved as typed; the reset button sets it to
        // "500".
        maxNumMinSteps_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        maxNumMinSteps_label = new JLabel("Maximum iterations");
        maxNumMinSteps_panel.add(maxNumMinSteps_label);
        m_maxNumMinSteps = new JTextField(15);
        maxNumMinSteps_panel.add(m_maxNumMinSteps);

        // add Combobox for name of the convergeOn 
        JPanel m_convergeOn_panel;
        m_convergeOn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_convergeOn_panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), ""));
        Box convergeOn_fileBox = Box.createHorizontalBox();
        m_convergeOn_ComboBox = new JComboBox();
        m_convergeOn_ComboBox.setEditable(true);
        m_convergeOn_ComboBox
                .setToolTipText("Enter a string or select from one");

        JPanel convergeOn_stringChooserLabelBox = new JPanel();
        convergeOn_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel convergeOn_fillP = new JPanel();
        convergeOn_stringChooserLabelBox.add(convergeOn_fillP);
        m_convergeOn_lab = new JLabel("Converge on:");
        int cbHeight_convergeOn = m_convergeOn_lab.getPreferredSize().height + 6;
        m_convergeOn_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
                cbHeight_convergeOn));
        convergeOn_stringChooserLabelBox.add(m_convergeOn_lab);
        JPanel convergeOn_flowBox = new JPanel(new FlowLayout());
        convergeOn_flowBox.add(convergeOn_stringChooserLabelBox);
        convergeOn_flowBox.add(m_convergeOn_ComboBox);
        convergeOn_fileBox.add(convergeOn_flowBox);
        m_convergeOn_panel.add(convergeOn_fileBox);

        m_convergeOn_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }
        });
        Component editor_convergeOn = m_convergeOn_ComboBox.getEditor()
                .getEditorComponent();

        if (editor_convergeOn instanceof javax.swing.text.JTextComponent) {
            Document d = ((JTextComponent) editor_convergeOn)
                    .getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }

        // The convergence threshold is free text; reset writes "0.0500", and saving stores it
        // unchanged.
        convThreshold_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        convThreshold_label = new JLabel("Convergence threshold");
        convThreshold_panel.add(convThreshold_label);
        m_convThreshold = new JTextField(15);
        convThreshold_panel.add(m_convThreshold);

        /**
         *   Cutoffs
         */
        // add Combobox for name of the cutoffType 
        JPanel m_cutoffType_panel;
        m_cutoffType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_cutoffType_panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), ""));
        Box cutoffType_fileBox = Box.createHorizontalBox();
        m_cutoffType_ComboBox = new JComboBox();
        m_cutoffType_ComboBox.setEditable(true);
        m_cutoffType_ComboBox
                .setToolTipText("Enter a string or select from one");

        JPanel cutoffType_stringChooserLabelBox = new JPanel();
        cutoffType_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel cutoffType_fillP = new JPanel();
        cutoffType_stringChooserLabelBox.add(cutoffType_fillP);
        m_cutoffType_lab = new JLabel("Cutoff:");
        int cbHeight_cutoffType = m_cutoffType_lab.getPreferredSize().height + 6;
        m_cutoffType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
                cbHeight_cutoffType));
        cutoffType_stringChooserLabelBox.add(m_cutoffType_lab);
        JPanel cutoffType_flowBox = new JPanel(new FlowLayout());
        cutoffType_flowBox.add(cutoffType_stringChooserLabelBox);
        cutoffType_flowBox.add(m_cutoffType_ComboBox);
        cutoffType_fileBox.add(cutoffType_flowBox);
        m_cutoffType_panel.add(cutoffType_fileBox);

        m_cutoffType_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }
        });
        Component editor_cutoffType = m_cutoffType_ComboBox.getEditor()
                .getEditorComponent();

        if (editor_cutoffType instanceof javax.swing.text.JTextComponent) {
            Document d = ((JTextComponent) editor_cutoffType)
                    .getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }
        // The cutoff type row and the three cutoff value rows are the last rows added to the
        // Potential tab.
        panel.add(m_cutoffType_panel);

        // The three cutoff fields are enabled only while the cutoff type is "User-defined". For
        // the other types, the cutoff listener fills them with preset values.
        vanDerWaals_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        vanDerWaals_label = new JLabel("Van der Waals:");
        vanDerWaals_panel.add(vanDerWaals_label);
        m_vanDerWaals = new JTextField(15);
        vanDerWaals_panel.add(m_vanDerWaals);
        panel.add(vanDerWaals_panel);

        electroCutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        electroCutoff_label = new JLabel("Electrostatic:");
        electroCutoff_panel.add(electroCutoff_label);
        m_electroCutoff = new JTextField(15);
        electroCutoff_panel.add(m_electroCutoff);
        panel.add(electroCutoff_panel);

        hbondCutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        hbondCutoff_label = new JLabel("H-bond:");
        hbondCutoff_panel.add(hbondCutoff_label);
        m_hbondCutoff = new JTextField(15);
        hbondCutoff_panel.add(m_hbondCutoff);
        panel.add(hbondCutoff_panel);

        /**
         *   Read Substructure File
         */

        JPanel m_sbcFileName_panel;
            // sbcFileName
        m_sbcFileName_panel = new JPanel();
        // The .sbc section is stacked vertically and ends up on the Substructure tab, not the
        // Potential tab.
        m_sbcFileName_panel.setLayout(new BoxLayout(m_sbcFileName_panel,
                BoxLayout.Y_AXIS));

        m_sbcFileName_panel.setBorder(BorderFactory
                .createTitledBorder(BorderFactory.createEtchedBorder()));
        JPanel sbcFileName_fileBox = new JPanel(
                new FlowLayout(FlowLayout.LEADING));
        browse_sbcFileName = new JButton("Browse...");
        int buttonHeight_sbcFileName = browse_sbcFileName
                .getPreferredSize().height;
        m_sbcFileName_ComboBox = new JComboBox();
        m_sbcFileName_ComboBox.setEditable(true);
        // The combo height matches the Browse button's preferred height so the two line up. The
        // combo is 350 pixels wide by default and can grow to PANEL_WIDTH.
        m_sbcFileName_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
                buttonHeight_sbcFileName));
        m_sbcFileName_ComboBox.setMinimumSize(new Dimension(350,
                buttonHeight_sbcFileName));
        m_sbcFileName_ComboBox.setPreferredSize(new Dimension(350,
                buttonHeight_sbcFileName));
        m_sbcFileName_ComboBox
                .setToolTipText("Enter an URL of an ASCII datafile, " +
                        "select from recent files, or browse");
        sbcFileName_fileBox.add(Box.createHorizontalGlue());
        JPanel sbcFileName_fileLabelBox = new JPanel();
        GridBagLayout sbcFileName_fileLabelBox_gridbag = new GridBagLayout();
        GridBagConstraints sbcFileName_c = new GridBagConstraints();
        sbcFileName_fileLabelBox.setLayout(sbcFileName_fileLabelBox_gridbag);

        // make label
        sbcFileName_c.gridwidth = GridBagConstraints.RELATIVE;
        // The filler panel before the label has weight 1.0 and takes the spare width of the label
        // box, which pushes the label to the right edge, next to the combo.
        sbcFileName_c.weightx = 1.0;
        JPanel sbcFileName_fillP = new JPanel();
        sbcFileName_fileLabelBox_gridbag.setConstraints(sbcFileName_fillP,
                sbcFileName_c);
        sbcFileName_fileLabelBox.add(sbcFileName_fillP);
        sbcFileName_lab = new JLabel("Read .sbc File:");
        // A weightx of 0 keeps the label at its natural width, and REMAINDER ends the grid row
        // after it.
        sbcFileName_c.weightx = 0;
        sbcFileName_c.gridwidth = GridBagConstraints.REMAINDER;
        sbcFileName_fileLabelBox_gridbag.setConstraints(sbcFileName_lab,
                sbcFileName_c);
        sbcFileName_fileLabelBox.add(sbcFileName_lab);

        sbcFileName_fileBox.add(sbcFileName_fileLabelBox);
        // Struts of HORIZ_SPACE, 10 pixels, separate the label, the combo and the button.
        sbcFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        sbcFileName_fileBox.add(m_sbcFileName_ComboBox);
        sbcFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        sbcFileName_fileBox.add(browse_sbcFileName);
        sbcFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));

        m_sbcFileName_panel.add(sbcFileName_fileBox);

        m_sbcFileName_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }
        });
        Component editor_sbcFileName = m_sbcFileName_ComboBox.getEditor()
                .getEditorComponent();

        if (editor_sbcFileName instanceof javax.swing.text.JTextComponent) {
            Document d = ((JTextComponent) editor_sbcFileName)
                    .getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }

        browse_sbcFileName.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // The starting point is the combo's current text: the editor text when the combo
                // is editable, otherwise the selected item.
                String newFile = "";
                if (m_sbcFileName_ComboBox.isEditable()) {
                    newFile = m_sbcFileName_ComboBox.getEditor().getItem()
                            .toString();
                } else {
                    newFile = m_sbcFileName_ComboBox.getSelectedItem()
                            .toString();
                }

                JFileChooser chooser;
                String[] hist = StringHistory.getInstance(
                        "mmmin_sbcFileName_file").getHistory();
                // getParent() is null when the text has no directory part, for example "" or
                // "a.sbc". In that case the chooser opens at its default directory.
                String absPath = new File(newFile).getParent();
                if (absPath != null) {
                    // newFile is no null and not empty
                    // and newFile directory exists
                    if ((newFile != null) && (newFile.length() > 0)
                            && new File(new File(newFile).getParent()).exists()) {
                        // use newFile to open JFileChooser window
                        chooser = new JFileChooser(newFile);
                        // no newFile
                    } else {
                        // but history
                        if (hist.length > 0) {
                            // absPath is string of History location
                            absPath = new File(hist[0]).getParent();
                            // This is the history fallback. If the text is "/gone/a.sbc" and
                            // "/gone" does not exist, the first history entry is used instead. If
                            // that entry is missing or is a file, and its parent directory exists,
                            // the chooser opens at that directory.
                            newFile = hist[0];
                            File histFile = new File(hist[0]);
                            // if History location is file, use directory
                            if ((!histFile.exists() || histFile.isFile())
                                    && absPath != null && new File(absPath).exists()) {
                                newFile = absPath;
                            }
                            // use History location/path to open JFileChooser window
                            chooser = new JFileChooser(newFile);
                        } else {
                            // no newFile, no History
                            // JFileChooser
                            chooser = new JFileChooser(newFile);
                        }
                    }
                } else {
                    chooser = new JFileChooser();
                }

                // The .sbc filter is set only when the constructor has already created it;
                // otherwise the chooser shows all files.
                if (m_sbcFileName_FileFilter != null) {
                    chooser.setFileFilter(m_sbcFileName_FileFilter);
                }
                // The open dialog is modal and anchored to the parent of this pane's panel. The
                // code below runs only after the user closes it.
                int returnVal = chooser
                        .showOpenDialog(getPanel().getParent());
                // Only an approved choice changes anything; cancelling leaves the combo list, the
                // selection and the history as they were.
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    String path;
                    try {
                        path = chooser.getSelectedFile().getAbsoluteFile()
                                .toString();
                    } catch (Exception e2) {
                        // If reading the chosen file fails, path is set to this placeholder text.
                        // Because it is non-null, the placeholder is inserted, selected and
                        // recorded in the history like a real path.
                        path = "<Error: Couldn't get filename from chooser>";
                    }
                    if (path != null) {
                        // Puts the absolute path at the top of the list, selects it, and records
                        // it in the shared history so that later loads list it through
                        // getFileHistory_sbcFileName.
                        MAEFileUtils
                                .addItemAtBeginning(m_sbcFileName_ComboBox,
                                        path);
                        m_sbcFileName_ComboBox.setSelectedItem(path);
                        StringHistory.getInstance(
                                "mmmin_sbcFileName_file").add(path);
                    }
                }
                // The combo is made editable again after every browse, whether the choice was
                // approved or cancelled.
                m_sbcFileName_ComboBox.setEditable(true);
            }
        });
        
        // Every action event on the combo appends its current text to the shared history. This
        // includes programmatic selections made during loading and browsing, as well as user
        // edits. Empty editor text falls back to the selected item, and nothing is added when both
        // are empty.
        m_sbcFileName_ComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // User changed the combo box -> add it to the history
                String str = m_sbcFileName_ComboBox.getEditor().getItem()
                        .toString();
                if ((str == null || str.length() == 0)
                        && m_sbcFileName_ComboBox.getSelectedItem() != null) {
                    str = m_sbcFileName_ComboBox.getSelectedItem().toString();
                }
                if (str != null && str.length() > 0) {
                    StringHistory.getInstance("mmmin_sbcFileName_file")
                            .add(str);
                }
            }
        });

        /**
         *   Job name
         */
        // Text field for jobname parameter
        jobname_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // The job name is saved as typed and cleared to an empty string by the reset button.
        jobname_label = new JLabel("Job Name");
        jobname_panel.add(jobname_label);
        m_jobname = new JTextField(15);
        jobname_panel.add(m_jobname);

        /**
         *   remotehost
         */
        m_hostname_multiChooserPanel = new MyHostChooserPanel();
        // The host chooser starts at its default host; loadSettingsFrom then replaces that with
        // the stored "hostname" string.
        m_hostname_multiChooserPanel.updateToDefaultHost();
            
        JPanel hostname_panel = new JPanel(new BorderLayout());
        hostname_panel.add("Center", m_hostname_multiChooserPanel);
        super.addTab("Job control", hostname_panel);

        // From here on the fixed-choice combos are non-editable, so saveSettingsTo reads their
        // selected item rather than editor text, and only list entries can be selected. The
        // numeric text fields are narrowed to 6 columns.
        m_minalgo_ComboBox.setEditable(false);
        m_solvent_ComboBox.setEditable(false);
        m_electrostatics_ComboBox.setEditable(false);
        m_dielectricConstant.setColumns(6);
        m_maxNumMinSteps.setColumns(6);
        m_chargeType_ComboBox.setEditable(false);
        m_cutoffType_ComboBox.setEditable(false);
        m_convergeOn_ComboBox.setEditable(false);
        m_dielectricConstant.setColumns(6);
        m_vanDerWaals.setColumns(6);
        m_electroCutoff.setColumns(6);
        m_hbondCutoff.setColumns(6);
        m_convThreshold.setColumns(6);

        /* listener, so that when the cutoff type changes, the cutoff
         * values are set to match; they are only editable when the
         * type is user-defined
         */
        ActionListener al = null;
        // The listener is attached before the cutoff items are added at the end of the
        // constructor. Adding "Normal" as the first item selects it, which already runs this
        // listener and sets the presets. For example, choosing "Extended" disables the three
        // fields and writes 8.0, 20.0 and 4.0. Choosing "User-defined" enables them and keeps
        // whatever text they hold.
        m_cutoffType_ComboBox.addActionListener(al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean ud = m_cutoffType_ComboBox.getSelectedItem()
                        .equals("User-defined");
                m_vanDerWaals.setEnabled(ud);
                m_electroCutoff.setEnabled(ud);
                m_hbondCutoff.setEnabled(ud);

                if (m_cutoffType_ComboBox.getSelectedItem().equals("Normal")) {
                    m_vanDerWaals.setText("7.0");
                    m_electroCutoff.setText("12.0");
                    m_hbondCutoff.setText("4.0");
                } else if (m_cutoffType_ComboBox.getSelectedItem().equals(
                        "None")) {
                    m_vanDerWaals.setText("0.0");
                    m_electroCutoff.setText("0.0");
                    m_hbondCutoff.setText("0.0");
                } else if (m_cutoffType_ComboBox.getSelectedItem().equals(
                        "Extended")) {
                    m_vanDerWaals.setText("8.0");
                    m_electroCutoff.setText("20.0");
                    m_hbondCutoff.setText("4.0");
                }

            }
        });

        /* the inner panel is kept centered in its tab by resizing
         * the empty border of the outer panel
         */
        // final Panel for Substructure
        final JPanel sstopPanel = new JPanel();
        // When the inner panel is resized, the outer panel's empty border is set to half the size
        // difference on each side. For example, a 600x400 outer panel and a 400x300 preferred
        // inner size give borders of 50 at top and bottom and 100 at left and right. When the
        // preferred size is larger than the outer panel, the differences are negative.
        final JPanel ssPanel = new JPanel();
        ssPanel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                Dimension ps = ssPanel.getPreferredSize();
                Dimension tps = sstopPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                sstopPanel.setBorder(new EmptyBorder(ydiff / 2, xdiff / 2,
                        ydiff / 2, xdiff / 2));
            }
        });
        sstopPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        sstopPanel.setLayout(new BorderLayout());
        ssPanel.setLayout(new BoxLayout(ssPanel, BoxLayout.Y_AXIS));
        sstopPanel.add("Center", ssPanel);
        super.addTab("Substructure", sstopPanel);

        // final Panel for Minalgo 
        final JPanel miniTopPanel = new JPanel();
        // The Mini tab uses the same centering scheme as the Substructure tab: the border is
        // recomputed from the size difference on every resize.
        final JPanel miniPanel = new JPanel();
        miniPanel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                Dimension ps = miniPanel.getPreferredSize();
                Dimension tps = miniTopPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                miniTopPanel.setBorder(new EmptyBorder(ydiff / 2, xdiff / 2,
                        ydiff / 2, xdiff / 2));
            }
        });
        miniTopPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        miniTopPanel.setLayout(new BorderLayout());
        miniPanel.setLayout(new BoxLayout(miniPanel, BoxLayout.Y_AXIS));
        miniTopPanel.add("Center", miniPanel);
        super.addTab("Mini", miniTopPanel);

        // Rows on the Mini tab appear in this order: method, maximum iterations, converge-on and
        // convergence threshold.
        miniPanel.add(m_minalgo_panel);

        miniPanel.add(maxNumMinSteps_panel);

        miniPanel.add(m_convergeOn_panel);

        miniPanel.add(convThreshold_panel);

        ssPanel.add(m_sbcFileName_panel);

        // The filter is created only now, but the browse listener reads the field when clicked, so
        // the filter still applies to every browse.
        m_sbcFileName_FileFilter = new SKFileFilter(
                new String[]{".sbc"}, "SBC Files");

        // Removing and re-adding Job control moves it behind Substructure and Mini. The resulting
        // tab order is Potential, Substructure, Mini, Job control.
        super.removeTab("Job control");
        super.addTab("Job control", hostname_panel);

        // Items are added after the switch to non-editable. These exact strings are what
        // saveSettingsTo writes and what stored values must equal for loadSettingsFrom to select
        // them.
        m_solvent_ComboBox.addItem("None");
        m_solvent_ComboBox.addItem("CHCL3");
        m_solvent_ComboBox.addItem("Water");
        m_solvent_ComboBox.addItem("Octanol");

        m_electrostatics_ComboBox.addItem("Constant dielectric");
        m_electrostatics_ComboBox.addItem("Distance-dependent");
        m_electrostatics_ComboBox.addItem("Force field defined");

        m_chargeType_ComboBox.addItem("Force field");
        m_chargeType_ComboBox.addItem("Structure File");

        m_minalgo_ComboBox.addItem("PRCG");
        m_minalgo_ComboBox.addItem("TNCG");
        m_minalgo_ComboBox.addItem("OSVM");
        m_minalgo_ComboBox.addItem("SD");
        m_minalgo_ComboBox.addItem("FMNR");
        m_minalgo_ComboBox.addItem("LBFGS");
        m_minalgo_ComboBox.addItem("LTNCG");
        m_minalgo_ComboBox.addItem("Optimal");

        m_convergeOn_ComboBox.addItem("Gradient");
        m_convergeOn_ComboBox.addItem("Energy");
        m_convergeOn_ComboBox.addItem("Movement");
        m_convergeOn_ComboBox.addItem("Nothing");
        

        // Adding "Normal" first selects it and fires the cutoff listener. The cutoff fields start
        // disabled and hold 7.0, 12.0 and 4.0.
        m_cutoffType_ComboBox.addItem("Normal");
        m_cutoffType_ComboBox.addItem("Extended");
        m_cutoffType_ComboBox.addItem("None");
        m_cutoffType_ComboBox.addItem("User-defined");
        
        
        /* Button that resets the settings to their default values
         */
        m_resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Selecting m_outputUpdate through the group clears the other two buttons anyway.
                // Setting the cutoff type to "Normal" runs the cutoff listener, which writes the
                // same three values that the lines after it set.
                m_hasErrors.setSelected(false);
                m_outputInclude.setSelected(false);
                m_outputUpdate.setSelected(true);
                m_outputJustOutput.setSelected(false);
                m_includeLog.setSelected(false);
                m_solvent_ComboBox.setSelectedItem("Water");
                m_electrostatics_ComboBox.setSelectedItem("Constant dielectric");
                m_dielectricConstant.setText("1.0");
                m_chargeType_ComboBox.setSelectedItem("Force field");
                m_minalgo_ComboBox.setSelectedItem("PRCG");
                m_maxNumMinSteps.setText("500");
                m_convergeOn_ComboBox.setSelectedItem("Gradient");
                m_convThreshold.setText("0.0500");
                m_cutoffType_ComboBox.setSelectedItem("Normal");
                m_vanDerWaals.setText("7.0");
                m_electroCutoff.setText("12.0");
                m_hbondCutoff.setText("4.0");
                
                m_jobname.setText("");
            }
        });

        final JPanel resetButtonPanel = new JPanel(new FlowLayout(
                FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
        
    } // end: protected MMMinimizationNodeDialog(final String title)


    /** {@inheritDoc} */
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
        // getBoolean and getString without a default throw InvalidSettingsException when a key is
        // missing. The catch at the end turns this into NotConfigurableException, so loading stops
        // at the first missing key and later widgets keep their previous state.
        try {

            m_hasErrors.setSelected(settings
                    .getBoolean(MMMinimizationNodeModel.CFG_HAS_ERRORS));

            // The group keeps at most one button selected, so when several stored flags are true,
            // the last one set wins. For example, if include and update are both true, update ends
            // up selected.
            m_outputInclude.setSelected(settings
                    .getBoolean(MMMinimizationNodeModel.CFG_OUTPUT_INCLUDE));

            m_outputUpdate.setSelected(settings
                    .getBoolean(MMMinimizationNodeModel.CFG_OUTPUT_UPDATE));

            m_outputJustOutput.setSelected(settings
                    .getBoolean(MMMinimizationNodeModel.CFG_OUTPUT_NOTHING));

            m_includeLog.setSelected(settings
                    .getBoolean(MMMinimizationNodeModel.CFG_INCLUDE_LOG));

            
            // The column key is optional. A missing key leaves this placeholder, which matches no
            // column name, so the fallback below picks a column.
            String selColName_columnName = "** Unknown column **";
            try {
                selColName_columnName = settings
                        .getString(MMMinimizationNodeModel.CFG_COLUMN_NAME);
            } catch (Exception e) {
            }
            // The list is rebuilt on every load so it reflects the current input spec. With no
            // input spec, or no compatible column, the combo stays empty.
            m_columnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName = null;
            DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
            // Only MaestroValue is listed, so each column is tested with type.isCompatible. The
            // StringValue branch, which requires an exact preferred value class, would apply only
            // if StringValue were in this array.
            Class<? extends DataValue>[] m_filterClasses_columnName = new Class[] { MaestroValue.class };
            for (int c = 0; spec_columnName != null
                    && c < spec_columnName.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType();
                Class<? extends DataValue>[] cs = m_filterClasses_columnName;
                for (Class<? extends DataValue> cl : cs) {
                    boolean isCompatibleCol = false;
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
                        // break stops after the first matching filter class, so a column is added
                        // only once.
                        break;
                    }
                }
            }

            // If the stored name is not found, the last compatible column is selected. For
            // example, with compatible columns A and C and a stored name "B", size is 2 and index
            // 1 selects C.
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

            // Like the other non-editable combos, the force field keeps its previous selection
            // when the stored value is not a list item.
            m_forceField_ComboBox.setSelectedItem(settings
                    .getString(MMMinimizationNodeModel.CFG_FORCE_FIELD));

            m_solvent_ComboBox.setSelectedItem(settings
                    .getString(MMMinimizationNodeModel.CFG_SOLVENT));
            // The editor text is also set to the stored value. For these non-editable combos,
            // though, saveSettingsTo reads the selection set on the line above.
            if (m_solvent_ComboBox.getEditor() != null) {
                m_solvent_ComboBox.getEditor().setItem(
                        settings.getString(MMMinimizationNodeModel.CFG_SOLVENT));
            }

            m_electrostatics_ComboBox.setSelectedItem(settings
                    .getString(MMMinimizationNodeModel.CFG_ELECTROSTATICS));
            if (m_electrostatics_ComboBox.getEditor() != null) {
                m_electrostatics_ComboBox.getEditor().setItem(
                        settings.getString(MMMinimizationNodeModel.CFG_ELECTROSTATICS));
            }

            m_dielectricConstant.setText(settings
                    .getString(MMMinimizationNodeModel.CFG_DIELECTRIC_CONSTANT));

            m_chargeType_ComboBox.setSelectedItem(settings
                    .getString(MMMinimizationNodeModel.CFG_CHARGE_TYPE));
            if (m_chargeType_ComboBox.getEditor() != null) {
                m_chargeType_ComboBox.getEditor().setItem(
                        settings.getString(MMMinimizationNodeModel.CFG_CHARGE_TYPE));
            }

            m_minalgo_ComboBox.setSelectedItem(settings
                    .getString(MMMinimizationNodeModel.CFG_MINIMIZATION_ALGORITHM));
            if (m_minalgo_ComboBox.getEditor() != null) {
                m_minalgo_ComboBox.getEditor().setItem(
                        settings.getString(MMMinimizationNodeModel.CFG_MINIMIZATION_ALGORITHM));
            }

            m_maxNumMinSteps.setText(settings
                    .getString(MMMinimizationNodeModel.CFG_MAX_NUM_MIN_STEPS));

            m_convergeOn_ComboBox.setSelectedItem(settings
                    .getString(MMMinimizationNodeModel.CFG_CONVERGE_ON));
            if (m_convergeOn_ComboBox.getEditor() != null) {
                m_convergeOn_ComboBox.getEditor().setItem(
                        settings.getString(MMMinimizationNodeModel.CFG_CONVERGE_ON));
            }

            m_convThreshold.setText(settings
                    .getString(MMMinimizationNodeModel.CFG_CONVERGENCE_THRESHOLD));

            // Selecting the cutoff type fires the cutoff listener, which overwrites the three
            // cutoff fields with presets and sets whether they are enabled. The fields are loaded
            // after this, so stored values replace the presets. For example, type "Normal" with a
            // stored van der Waals value of 9.0 shows 9.0 in a disabled field.
            m_cutoffType_ComboBox.setSelectedItem(settings
                    .getString(MMMinimizationNodeModel.CFG_CUTOFF_TYPE));
            if (m_cutoffType_ComboBox.getEditor() != null) {
                m_cutoffType_ComboBox.getEditor().setItem(
                        settings.getString(MMMinimizationNodeModel.CFG_CUTOFF_TYPE));
            }

            m_vanDerWaals.setText(settings
                    .getString(MMMinimizationNodeModel.CFG_VAN_DER_WAALS));
            m_electroCutoff.setText(settings
                    .getString(MMMinimizationNodeModel.CFG_ELECTRO_CUTOFF));
            m_hbondCutoff.setText(settings
                    .getString(MMMinimizationNodeModel.CFG_HBOND_CUTOFF));

            // The file list is rebuilt from the history on each load and the selection is cleared.
            // Afterwards only the stored file name, if there is one, is selected.
            String[] history_sbcFileName = getFileHistory_sbcFileName();
            m_sbcFileName_ComboBox.removeAllItems();
            for (String str : history_sbcFileName) {
                m_sbcFileName_ComboBox.addItem(str);
            }
            m_sbcFileName_ComboBox.setSelectedIndex(-1);
            
            // The .sbc key is optional: containsKey guards it, and a blank value goes to the else
            // branch.
            if (settings.containsKey(MMMinimizationNodeModel.CFG_SBC_FILE_NAME)
                    && settings.getString(MMMinimizationNodeModel.CFG_SBC_FILE_NAME) != null
                    && settings.getString(
                            MMMinimizationNodeModel.CFG_SBC_FILE_NAME).toString()
                            .trim().length() > 0) {
                File sbcFileName_file = new File(settings.getString(
                        MMMinimizationNodeModel.CFG_SBC_FILE_NAME));
                
                // File.toString() gives the normalized path, for example "/data//x.sbc" becomes
                // "/data/x.sbc". Because the combo is editable, a name that is not in the list is
                // still shown.
                m_sbcFileName_ComboBox.setSelectedItem(sbcFileName_file.toString());
            } else {
                // With a blank or missing stored value, the selection and the editor text are
                // cleared, but only when the list has items.
                if (m_sbcFileName_ComboBox.getItemCount() > 0) {
                    m_sbcFileName_ComboBox.setSelectedItem("");
                    m_sbcFileName_ComboBox.getEditor().setItem("");
                }
            }

            // Job name
            m_jobname.setText(settings.getString(
                    MMMinimizationNodeModel.CFG_JOB_NAME));
            
            // remotehost
            m_hostname_multiChooserPanel.setFromHostString(
                    settings.getString("hostname"),MMMinimizationNodeModel.logger);
            m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();
        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }

        // The Potential tab is kept when at least one child of panel is visible. If the tab was
        // removed, it is added again, and addTab places it after the existing tabs.
        Component[] comp_panel = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }
        if (shouldShowTab) {
            if (getTab("Potential") == null) {
                super.addTab("Potential", topPanel);
            }
        } else {
            super.removeTab("Potential");
        }
    } // end: protected void loadSettingsFrom(final NodeSettingsRO settings ...


    /** {@inheritDoc} */
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {

        /**
         *   Has Errors 
         */
        settings.addBoolean(MMMinimizationNodeModel.CFG_HAS_ERRORS,
                m_hasErrors.isSelected());

        /**
         *   Output selection
         */
        settings.addBoolean(MMMinimizationNodeModel.CFG_OUTPUT_INCLUDE,
                m_outputInclude.isSelected());
        // All three output flags are written so that loading can restore whichever button the
        // group had selected.
        settings.addBoolean(MMMinimizationNodeModel.CFG_OUTPUT_UPDATE,
                m_outputUpdate.isSelected());
        settings.addBoolean(MMMinimizationNodeModel.CFG_OUTPUT_NOTHING,
                m_outputJustOutput.isSelected());

        /**
         *   Include Log
         */
        settings.addBoolean(MMMinimizationNodeModel.CFG_INCLUDE_LOG,
                m_includeLog.isSelected());

        /**
         *   Column Name
         */
        try {
            // With no column selected, toString on null throws and the empty catch leaves
            // CFG_COLUMN_NAME unwritten. loadSettingsFrom reads that key inside its own try, so
            // the next load falls back to the last compatible column.
            Object columnName_setObject = null;
            if (m_columnName_ComboBox.isEditable()) {
                columnName_setObject = m_columnName_ComboBox.getEditor()
                        .getItem();
            } else {
                columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }
            // Items are DataColumnSpec objects, so their name, not their toString(), is stored.
            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString(MMMinimizationNodeModel.CFG_COLUMN_NAME,
                        ((DataColumnSpec) columnName_setObject).getName());
            } else {
                settings.addString(MMMinimizationNodeModel.CFG_COLUMN_NAME,
                        columnName_setObject.toString());
            }
        } catch (Exception e) {
        }

        /**
         *   Force Field
         */
        try {
            // Each combo is read from its editor when editable, otherwise from its selection. An
            // empty selection makes toString throw, and the catch writes an empty string so the
            // key always exists for loading.
            if (m_forceField_ComboBox.isEditable()) {
                settings.addString(MMMinimizationNodeModel.CFG_FORCE_FIELD,
                        m_forceField_ComboBox.getEditor().getItem().toString());
            } else {
                settings.addString(MMMinimizationNodeModel.CFG_FORCE_FIELD,
                        m_forceField_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(MMMinimizationNodeModel.CFG_FORCE_FIELD, "");
        }

        /**
         *   Solvent
         */
        try {
            if (m_solvent_ComboBox.isEditable()) {
                settings.addString(MMMinimizationNodeModel.CFG_SOLVENT,
                        m_solvent_ComboBox.getEditor().getItem().toString());
            } else {
                settings.addString(MMMinimizationNodeModel.CFG_SOLVENT,
                        m_solvent_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(MMMinimizationNodeModel.CFG_SOLVENT, "");
        }

        /**
         *   Electrostatic Treatment
         */
        try {
            if (m_electrostatics_ComboBox.isEditable()) {
                settings.addString(MMMinimizationNodeModel.CFG_ELECTROSTATICS,
                        m_electrostatics_ComboBox.getEditor().getItem()
                                .toString());
            } else {
                settings.addString(MMMinimizationNodeModel.CFG_ELECTROSTATICS, m_electrostatics_ComboBox
                                .getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(MMMinimizationNodeModel.CFG_ELECTROSTATICS, "");
        }

        /**
         *   Dielectric constant
         */
        settings.addString(MMMinimizationNodeModel.CFG_DIELECTRIC_CONSTANT, m_dielectricConstant.getText());

        /**
         *   Charge Type ...
         */
        try {
            if (m_chargeType_ComboBox.isEditable()) {
                settings.addString(MMMinimizationNodeModel.CFG_CHARGE_TYPE, m_chargeType_ComboBox.getEditor()
                                .getItem().toString());
            } else {
                settings.addString(MMMinimizationNodeModel.CFG_CHARGE_TYPE, m_chargeType_ComboBox.getSelectedItem()
                                .toString());
            }
        } catch (Exception ex) {
            settings.addString(MMMinimizationNodeModel.CFG_CHARGE_TYPE, "");
        }

        /**
         *   Minimization
         */
        try {
            if (m_minalgo_ComboBox.isEditable()) {
                settings.addString(MMMinimizationNodeModel.CFG_MINIMIZATION_ALGORITHM, m_minalgo_ComboBox.getEditor()
                                .getItem().toString());
            } else {
                settings.addString(MMMinimizationNodeModel.CFG_MINIMIZATION_ALGORITHM, m_minalgo_ComboBox.getSelectedItem()
                                .toString());
            }
        } catch (Exception ex) {
            settings.addString(MMMinimizationNodeModel.CFG_MINIMIZATION_ALGORITHM, "");
        }

        // Numeric settings are stored as strings exactly as typed; nothing in this method checks
        // that they are numbers.
        settings.addString(MMMinimizationNodeModel.CFG_MAX_NUM_MIN_STEPS, m_maxNumMinSteps.getText());

        try {
            if (m_convergeOn_ComboBox.isEditable()) {
                settings.addString(MMMinimizationNodeModel.CFG_CONVERGE_ON, m_convergeOn_ComboBox.getEditor()
                                .getItem().toString());
            } else {
                settings.addString(MMMinimizationNodeModel.CFG_CONVERGE_ON, m_convergeOn_ComboBox.getSelectedItem()
                                .toString());
            }
        } catch (Exception ex) {
            settings.addString(MMMinimizationNodeModel.CFG_CONVERGE_ON, "");
        }

        settings.addString(MMMinimizationNodeModel.CFG_CONVERGENCE_THRESHOLD,
                m_convThreshold.getText());

        /**
         *   Cutoffs
         */
        try {
            if (m_cutoffType_ComboBox.isEditable()) {
                settings.addString(MMMinimizationNodeModel.CFG_CUTOFF_TYPE, m_cutoffType_ComboBox.getEditor()
                                .getItem().toString());
            } else {
                settings.addString(MMMinimizationNodeModel.CFG_CUTOFF_TYPE, m_cutoffType_ComboBox.getSelectedItem()
                                .toString());
            }
        } catch (Exception ex) {
            settings.addString(MMMinimizationNodeModel.CFG_CUTOFF_TYPE, "");
        }

        // Cutoff values are saved even when their fields are disabled, so the presets for Normal,
        // Extended and None are stored as well.
        settings.addString(MMMinimizationNodeModel.CFG_VAN_DER_WAALS, m_vanDerWaals.getText());
        settings.addString(MMMinimizationNodeModel.CFG_ELECTRO_CUTOFF, m_electroCutoff.getText());
        settings.addString(MMMinimizationNodeModel.CFG_HBOND_CUTOFF, m_hbondCutoff.getText());

        /**
         *   Read Substructure File
         */
        String sbcFileName_dataURL_String = "";
        String sbcFileName_tmpURL_String = "";
        URL sbcFileName_dataURL = null;
        try {
            // The first attempt treats the text as a URL: "file:/data/a.sbc" parses, and its
            // getFile() part "/data/a.sbc" is stored. A bare path such as "/data/a.sbc" has no
            // protocol, so new URL throws and the catch below handles the text as a file.
            if (m_sbcFileName_ComboBox.isEditable()) {
                if (m_sbcFileName_ComboBox.getEditor().getItem().toString()
                        .trim().length() > 0) {
                    sbcFileName_tmpURL_String = m_sbcFileName_ComboBox
                            .getEditor().getItem().toString();
                }
            } else {
                if (m_sbcFileName_ComboBox.getSelectedItem().toString().trim()
                        .length() > 0) {
                    sbcFileName_tmpURL_String = m_sbcFileName_ComboBox
                            .getSelectedItem().toString();
                }
            }

            if ((sbcFileName_tmpURL_String != null)
                    && (sbcFileName_tmpURL_String.trim().length() > 0)) {
                sbcFileName_dataURL = new URL(sbcFileName_tmpURL_String);
                sbcFileName_dataURL_String = sbcFileName_dataURL.getFile();
            }
        } catch (Exception e) {
            // In the fallback, the same text is read again and resolved against the working
            // directory. When MAEFileUtils.isWindows is set, the text itself is stored; otherwise
            // the path part of the file URL is stored. For example, "a.sbc" entered while running
            // from /home/u is stored as "/home/u/a.sbc" when not on Windows.
            sbcFileName_tmpURL_String = "";
            sbcFileName_dataURL_String = "";
            File tmp = null;

            if (m_sbcFileName_ComboBox.isEditable()) {
                if (m_sbcFileName_ComboBox.getEditor().getItem().toString()
                        .trim().length() > 0) {
                    sbcFileName_tmpURL_String = m_sbcFileName_ComboBox
                            .getEditor().getItem().toString();
                }
            } else {
                if (m_sbcFileName_ComboBox.getSelectedItem().toString().trim()
                        .length() > 0) {
                    sbcFileName_tmpURL_String = m_sbcFileName_ComboBox
                            .getSelectedItem().toString();
                }
            }

            try {
                if ((sbcFileName_tmpURL_String != null)
                        && (sbcFileName_tmpURL_String.trim().length() > 0)) {
                    tmp = new File(sbcFileName_tmpURL_String);
                    // toURL gives a file URL of the absolute path. Its getFile() is that path,
                    // with a trailing slash when the path names an existing directory.
                    sbcFileName_dataURL = tmp.getAbsoluteFile().toURL();
                    if (MAEFileUtils.isWindows) {
                        sbcFileName_dataURL_String = tmp.toString();
                    } else {
                        sbcFileName_dataURL_String = sbcFileName_dataURL
                                .getFile();
                    }
                }
            } catch (MalformedURLException e1) {
            }
        }
        // Empty text, or text that fails both conversions, is stored as an empty string, which
        // loadSettingsFrom treats as no file.
        settings.addString(MMMinimizationNodeModel.CFG_SBC_FILE_NAME,
                sbcFileName_dataURL_String);

        /**
         *   Job name
         */
        settings.addString(MMMinimizationNodeModel.CFG_JOB_NAME, m_jobname.getText());
        
        /**
         *   remotehost
         */
        settings.addString("hostname",
                     m_hostname_multiChooserPanel.getHostString());
    } // protected void saveSettingsTo(final NodeSettingsWO settings) ...
} // public class MMMinimizationNodeDialog extends NodeDialogPane ...
