/*
 * Builds the settings dialog for a coordinate-scan node. It has a Potential tab of force-field,
 * solvent, charge and cutoff options, a Substructure tab with a file picker, a Mini tab of
 * minimization options, a Scan tab for one or two scanned coordinates, and a Job control tab with
 * a host chooser. The constructor creates every control once and wires listeners that preset or
 * enable fields when a combo or button changes. loadSettingsFrom fills the controls from stored
 * settings and the first input table spec, then keeps those settings. saveSettingsTo copies them,
 * overwrites each key from the controls, and rejects malformed coordinate lists and scan values,
 * while recent file paths travel through a shared string history.
 */
package com.draralin.knime.node.mmcoordinatescan;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.SKFileFilter;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.io.File;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;
import org.knime.core.node.util.StringHistory;

/**
 * One dialog object holds every control for its whole life, and the load and save methods only
 * read and write those same controls. So a new option needs four things: a field, a row built in
 * the constructor, a read in loadSettingsFrom and a write in saveSettingsTo, all under the same
 * settings key. Otherwise the value either never reaches the node or is never shown again.
 */
public class MMCoordinateScanNodeDialog extends NodeDialogPane {
    /**
     * Gap in pixels that horizontal struts put between the file label box, the file combo and the
     * Browse button, and after the button at the end of the row.
     */
    private static final int HORIZ_SPACE
            = 10;

    private static final int PANEL_WIDTH
            = 500;

    private NodeDialogPane thisObj
            = this;

    /**
     * Pressing it only rewrites the controls with fixed values through the listener attached at
     * the end of the constructor. Nothing reaches the node settings until saveSettingsTo runs.
     */
    public JButton m_resetButton
            = new JButton("Reset to defaults");

    /**
     * Saved and loaded under CFG_HAS_ERRORS as a plain boolean, and the reset button clears it.
     */
    private JCheckBox m_hasErrors;
    private JLabel hasErrors_label;
    JPanel hasErrors_panel;

    /**
     * This button and the two below share one button group built in the constructor, so at most
     * one is selected. None is selected until settings are loaded or the reset button picks Output
     * replaces Input. Each button is saved as its own boolean key instead of one combined value.
     */
    private JRadioButton m_outputInclude;

    private JRadioButton m_outputUpdate;

    private JRadioButton m_outputJustOutput;

    JPanel includeInput_panel;
    
    /**
     * Stored under CFG_INCLUDE_LOG, and its row is the first one added to the Potential tab.
     */
    private JCheckBox m_includeLog;
    private JLabel includeLog_label;
    JPanel includeLog_panel;

    /**
     * The combo below holds DataColumnSpec objects rather than strings. loadSettingsFrom refills
     * it with the MaestroValue-compatible columns of the first input spec, and saveSettingsTo
     * stores only the chosen column's name.
     */
    private JPanel m_columnName_panel;
    private JLabel m_columnName_label;
    private JComboBox m_columnName_ComboBox;

    /**
     * Not editable, and preloaded from the model's allowed force-field list, so its first allowed
     * entry stays selected until a stored value from that list replaces it.
     */
    private JComboBox m_forceField_ComboBox;
    private JLabel m_forceField_lab;

    /**
     * Empty when built. None, CHCL3, Water and Octanol are added near the end of the constructor,
     * and like the other option combos of the Potential and Mini tabs it is built editable and
     * then made non-editable.
     */
    private JComboBox m_solvent_ComboBox;
    private JLabel m_solvent_lab;

    private JComboBox m_electrostatics_ComboBox;
    private JLabel m_electrostatics_lab;

    /**
     * Holds free text. saveSettingsTo stores it unparsed under CFG_DIELECTRIC_CONSTANT, and reset
     * writes 1.0.
     */
    private JTextField m_dielectricConstant;
    private JLabel dielectricConstant_label;
    JPanel dielectricConstant_panel;

    private JComboBox m_chargeType_ComboBox;
    private JLabel m_chargeType_lab;

    /**
     * The Method combo and the iteration, converge-on and threshold controls built after it are
     * declared with the Potential rows but end up on the Mini tab.
     */
    private JComboBox m_minalgo_ComboBox;
    private JLabel m_minalgo_lab;

    /**
     * Reset writes 500, and the text is stored as typed under CFG_MAX_NUM_MIN_STEPS.
     */
    private JTextField m_maxNumMinSteps;
    private JLabel maxNumMinSteps_label;
    JPanel maxNumMinSteps_panel;

    private JComboBox m_convergeOn_ComboBox;
    private JLabel m_convergeOn_lab;

    /**
     * Reset writes 0.0500. Because the value travels as text, those four decimal places survive a
     * save and a later load unchanged.
     */
    private JTextField m_convThreshold;
    private JLabel convThreshold_label;
    JPanel convThreshold_panel;

    /**
     * Drives the three cutoff fields below through its listener. Normal, Extended and None write
     * preset numbers into them and disable them, while User-defined enables them and keeps
     * whatever text they hold.
     */
    private JComboBox m_cutoffType_ComboBox;
    private JLabel m_cutoffType_lab;

    /**
     * Editable only while the cutoff type is User-defined. Its text is saved whether the field is
     * enabled or not, so it always carries either a preset or the number the user entered.
     */
    private JTextField m_vanDerWaals;
    private JLabel vanDerWaals_label;
    JPanel vanDerWaals_panel;

    private JTextField m_electroCutoff;
    private JLabel electroCutoff_label;
    JPanel electroCutoff_panel;

    private JTextField m_hbondCutoff;
    private JLabel hbondCutoff_label;
    JPanel hbondCutoff_panel;

    /**
     * Editable file combo. Its list is rebuilt from the path history on every load, and
     * saveSettingsTo reduces the typed or chosen text to a file path before storing it under
     * CFG_SBC_FILE_NAME.
     */
    private JComboBox m_sbcFileName_ComboBox;
    private JLabel sbcFileName_lab;

    JButton browse_sbcFileName;
    /**
     * Stays null while the constructor builds the Potential tab. The .sbc filter is assigned once
     * the Substructure tab is filled, and the Browse handler reads this field each time the button
     * is pressed.
     */
    private FileFilter m_sbcFileName_FileFilter
            = null;

    /**
     * Controls for the first scanned coordinate. A radio pair chooses between a typed list of atom
     * indices and a column of the input table, and the initial, final and increment texts are
     * parsed as doubles on save.
     */
    private JRadioButton m_useColumn1;
    private JRadioButton m_userInput1;
    private JTextField m_inputCoordinate1;
    private JPanel columnName_Coordinate1_panel;
    private JComboBox m_columnName_Coordinate1;
    private JTextField m_initial1;
    private JLabel initial1_label;
    private JTextField m_final1;
    private JLabel final1_label;
    private JTextField m_increment1;
    private JLabel increment1_label;
    /**
     * Gates every second-coordinate control. Unchecked, its listener or the end of
     * loadSettingsFrom disables them all. Checked, they are enabled except the input not chosen by
     * the second radio pair.
     */
    private JCheckBox m_useSecondCoord;
    private JLabel useSecondCoord_label;
    private JRadioButton m_useColumn2;
    private JRadioButton m_userInput2;
    private JTextField m_inputCoordinate2;
    private JPanel columnName_Coordinate2_panel;
    private JComboBox m_columnName_Coordinate2;
    private JTextField m_initial2;
    private JLabel initial2_label;
    private JTextField m_final2;
    private JLabel final2_label;
    private JTextField m_increment2;
    private JLabel increment2_label;
    /**
     * Offers Distance, Angle and Dihedral. The choice sets preset scan ranges for both
     * coordinates, and while the first coordinate is typed in it also fixes how many atom indices
     * that list must hold.
     */
    private JComboBox m_coordType_ComboBox;
    private JLabel coordType_lab;
    private JTextField m_jobname;
    private JLabel jobname_label;
    JPanel jobname_panel;
    /**
     * Holds the job's host choice. The constructor sets the default host, and load and save
     * exchange its host string under the literal key hostname.
     */
    private MyHostChooserPanel m_hostname_multiChooserPanel;

    /**
     * Builds the path list for the SBC file combo from the string history kept under
     * mmmin_sbcFileName_file, the same key that the Browse handler and the combo listener add to.
     * Each entry is parsed as a URL. A file URL gives its file part, any other URL is kept as
     * written, and a string with no protocol is retried with file: in front. An entry that fails
     * both parses is dropped, and the result keeps history order. For example, a bare name a.sbc
     * fails the first parse, becomes file:a.sbc and comes back as a.sbc.
     */
    static String[] getFileHistory_sbcFileName() {
        StringHistory h
                = StringHistory.getInstance("mmmin_sbcFileName_file");
        Vector<String> validLoc
                = new Vector<String>();
        // getHistory is called again on each pass. With an empty history the loop does not run and
        // an empty array is returned.
        for (int l = 0; l < h.getHistory().length; l++) {
            String loc
                    = h.getHistory()[l];
            URL url
                    = null;
            try {
                url
                        = new URL(loc);
                // A file URL contributes only its path: file:/data/a.sbc gives /data/a.sbc.
                if (url.getProtocol().equalsIgnoreCase("FILE")) {
                    File f
                            = new File(url.getPath());
                    // getFile returns the URL's path together with any query part, while getPath
                    // would leave the query out.
                    validLoc.add(url.getFile());
                } else {
                    // A URL with another protocol is added unchanged, protocol included, so it
                    // appears in the combo exactly as it was recorded.
                    validLoc.add(loc);
                }
            } catch (java.net.MalformedURLException mue) {
                // Reached when loc has no protocol the URL parser accepts, as with a plain path.
                // Prefixing file: lets the same file-URL handling apply to it.
                try {
                    url
                            = new URL("file:" + loc);
                    if (url.getProtocol().equalsIgnoreCase("FILE")) {
                        File f
                                = new File(url.getPath());
                        validLoc.add(url.getFile());
                    } else {
                        validLoc.add(loc);
                    }
                } catch (java.net.MalformedURLException mue2) {
                }
            }
        }
        return validLoc.toArray(new String[0]);
    }

    /**
     * Outer container of the Potential tab. Its empty border is recomputed on every resize of
     * panel, and loadSettingsFrom may remove the tab holding it or add it again.
     */
    JPanel topPanel
            = null;

    /**
     * Column of Potential rows laid out top to bottom. loadSettingsFrom checks whether any child
     * is visible to decide whether the tab is shown at all.
     */
    JPanel panel
            = null;

    /**
     * Switches read by the Potential tab's resize listener each time the panel is resized.
     */
    boolean hasBorderOnBottom
            = true;

    /**
     * False by default, so the left and right padding is applied.
     */
    boolean hasNoXBorder
            = false;

    /**
     * False by default, so the top padding is applied.
     */
    boolean hasNoTopBorder
            = false;

    String newline
            = System.getProperty("line.separator");

    /**
     * Builds the Potential, Substructure, Mini, Scan and Job control tabs. Listeners are attached
     * before the combos are filled, so adding each first item applies that listener's presets.
     */
    protected MMCoordinateScanNodeDialog(String title) {
        topPanel
                = new javax.swing.JPanel();

        // panel must exist before the resize listener is attached to it in the next statement. The
        // listener also reads topPanel, which is created just above.
        panel
                = new javax.swing.JPanel();

        // Centres the content inside the Potential tab by padding it with an empty border. Spare
        // width and height are divided by 2, or by 4 on Windows. For example, a 600 by 400 tab
        // with a 500 by 300 preferred size gets 50 pixels per padded side, or 25 on Windows. A
        // negative difference, when the content does not fit, becomes no padding for the top and
        // sides.
        panel.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent e) {
                // ps is the size the rows ask for and tps the size the tab actually received.
                // Their difference is the spare room that is shared out as padding.
                java.awt.Dimension ps
                        = panel.getPreferredSize();

                java.awt.Dimension tps
                        = topPanel.getSize();

                int xdiff
                        = tps.width - ps.width;

                int ydiff
                        = tps.height - ps.height;

                int div
                        = MAEFileUtils.isWindows ? 4 : 2;

                int botBorder
                        = 0;

                // hasBorderOnBottom alone decides the bottom padding. hasNoTopBorder clears only
                // the top.
                if (hasBorderOnBottom) {
                    botBorder
                            = Math.max(ydiff, 0) / div;
                }

                // For example, 100 spare pixels of height with hasNoTopBorder set give a top inset
                // of 0. Off Windows the bottom inset is then 50, because the bottom is computed
                // from the unclamped difference before this step.
                if (hasNoTopBorder
                        || ydiff < 0) {
                    ydiff
                            = 0;
                }

                if (xdiff < 0) {
                    xdiff
                            = 0;
                }

                // hasNoXBorder drops the side padding and keeps the vertical padding.
                if (hasNoXBorder) {
                    topPanel.setBorder(new javax.swing.border.EmptyBorder(ydiff / div, 0, botBorder, 0));
                } else {
                    topPanel.setBorder(new javax.swing.border.EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
                }
            }
        });

        // Starts with no padding. The first resize event of panel replaces this border with
        // computed insets.
        topPanel.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));

        topPanel.setLayout(new java.awt.BorderLayout());

        // Y_AXIS stacks the rows in the order they are added: include log, input column, output
        // structure, force field, solvent, electrostatics, dielectric constant, charge type,
        // cutoff type, and the three cutoff values.
        panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.Y_AXIS));

        // The Center constraint of BorderLayout gives panel all the room inside topPanel's border,
        // so the border alone decides where the rows sit.
        topPanel.add("Center", panel);

        // Added first, so Potential leads the tab row until loadSettingsFrom removes it or adds it
        // again.
        super.addTab("Potential", topPanel);

        hasErrors_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        hasErrors_label
                = new JLabel("Has Errors");

        hasErrors_panel.add(hasErrors_label);

        m_hasErrors
                = new JCheckBox();

        hasErrors_panel.add(m_hasErrors);

        includeLog_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        includeLog_label
                = new JLabel("Include Log in Output");

        includeLog_panel.add(includeLog_label);

        m_includeLog
                = new JCheckBox();

        includeLog_panel.add(m_includeLog);

        // The include-log row is the first row of the tab, and every later row is added below it
        // in construction order.
        panel.add(includeLog_panel);        

        m_columnName_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        m_columnName_label
                = new JLabel("Column containing input :");

        m_columnName_ComboBox
                = new JComboBox();

        // The combo's items are DataColumnSpec objects. This KNIME renderer draws each one as a
        // column entry instead of showing its raw toString text.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());

        // The width is held between 100 and 200 pixels at a fixed height of 25 pixels.
        m_columnName_ComboBox.setMinimumSize(new java.awt.Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new java.awt.Dimension(200, 25));

        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);

        panel.add(m_columnName_panel);      

        m_outputInclude
                = new JRadioButton("Input plus Output");

        m_outputUpdate
                = new JRadioButton("Output replaces Input");

        m_outputJustOutput
                = new JRadioButton("Output only");

        // A ButtonGroup allows at most one of the three buttons to be selected. It starts with
        // none selected, because setSelected is not called on any of them here.
        javax.swing.ButtonGroup bg2
                = new javax.swing.ButtonGroup();

        bg2.add(m_outputInclude);
        bg2.add(m_outputUpdate);
        bg2.add(m_outputJustOutput);

        javax.swing.JPanel outputPanel
                = new javax.swing.JPanel();

        javax.swing.border.Border border2
                = BorderFactory.createTitledBorder(" Output Column Structure ");

        outputPanel.setBorder(border2);

        java.awt.GridBagConstraints c
                = new java.awt.GridBagConstraints();

        java.awt.GridBagLayout gridbag
                = new java.awt.GridBagLayout();

        outputPanel.setLayout(gridbag);

        // The constraints object c is shared by all six components, and once its gridwidth is set
        // to REMAINDER it is never reset. The second and third buttons therefore also end their
        // rows, and each empty label fills a row of its own, so the three buttons end up in a
        // single column.
        c.fill = java.awt.GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(m_outputInclude, c);
        outputPanel.add(m_outputInclude);
        javax.swing.JLabel dummyLabel
                = new javax.swing.JLabel("");

        c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        c.fill = java.awt.GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);

        c.fill = java.awt.GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(m_outputUpdate, c);
        outputPanel.add(m_outputUpdate);

        dummyLabel
                = new javax.swing.JLabel("");

        c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        c.fill = java.awt.GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);

        c.fill = java.awt.GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(m_outputJustOutput, c);
        outputPanel.add(m_outputJustOutput);

        dummyLabel
                = new javax.swing.JLabel("");

        c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        c.fill = java.awt.GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);

        panel.add(outputPanel);

        // Each option row nests panels the same way: an etched border with an empty title around a
        // horizontal box, which holds a flow panel containing a label box and the combo. Solvent,
        // electrostatics, charge type, method, converge on and cutoff repeat this pattern.
        javax.swing.JPanel m_forceField_panel
                = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEADING));

        m_forceField_panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), ""));

        Box forceField_fileBox
                = Box.createHorizontalBox();

        // Force fields come from the model's allowed list. The combo is not editable, so only
        // those entries can be chosen and saved.
        m_forceField_ComboBox
                = new JComboBox(MMCoordinateScanNodeModel.m_allowedFFLDs.toArray());

        // In the label box an empty filler panel comes before the label inside a centred
        // FlowLayout.
        JPanel forceField_stringChooserLabelBox
                = new JPanel();

        forceField_stringChooserLabelBox.setLayout(new FlowLayout());

        JPanel forceField_fillP
                = new JPanel();

        forceField_stringChooserLabelBox.add(forceField_fillP);

        m_forceField_lab = new JLabel("Force Field:");

        // Each option combo's height is capped at its label's preferred height plus 6 pixels. For
        // example, a 16-pixel label gives a 22-pixel combo.
        int cbHeight_forceField
                = m_forceField_lab.getPreferredSize().height + 6;

        m_forceField_ComboBox.setMaximumSize(new java.awt.Dimension(500, cbHeight_forceField));

        forceField_stringChooserLabelBox.add(m_forceField_lab);

        JPanel forceField_flowBox
                = new JPanel(new FlowLayout());

        forceField_flowBox.add(forceField_stringChooserLabelBox);
        forceField_flowBox.add(m_forceField_ComboBox);

        forceField_fileBox.add(forceField_flowBox);

        m_forceField_panel.add(forceField_fileBox);

        m_forceField_ComboBox.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            }
        });

        Component editor_forceField
                = m_forceField_ComboBox.getEditor().getEditorComponent();

        if (editor_forceField instanceof javax.swing.text.JTextComponent) {
            javax.swing.text.Document d
                    = ((javax.swing.text.JTextComponent) editor_forceField).getDocument();
            d.addDocumentListener(new javax.swing.event.DocumentListener() {
                @Override
                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                }
            });
        }

        panel.add(m_forceField_panel);      

        javax.swing.JPanel m_solvent_panel
                = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEADING));

        m_solvent_panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), ""));

        Box solvent_fileBox
                = Box.createHorizontalBox();

        // Starts with no items. The solvent names are added near the end of the constructor, so no
        // listener work happens while the rows are being built.
        m_solvent_ComboBox
                = new JComboBox();

        m_solvent_ComboBox.setEditable(true);
        m_solvent_ComboBox.setToolTipText("Enter a string or select from one");

        JPanel solvent_stringChooserLabelBox
                = new JPanel();

        solvent_stringChooserLabelBox.setLayout(new FlowLayout());

        JPanel solvent_fillP
                = new JPanel();

        solvent_stringChooserLabelBox.add(solvent_fillP);

        m_solvent_lab = new JLabel("Solvent:");

        int cbHeight_solvent
                = m_solvent_lab.getPreferredSize().height + 6;

        m_solvent_ComboBox.setMaximumSize(new java.awt.Dimension(500, cbHeight_solvent));

        solvent_stringChooserLabelBox.add(m_solvent_lab);

        JPanel solvent_flowBox
                = new JPanel(new FlowLayout());

        solvent_flowBox.add(solvent_stringChooserLabelBox);
        solvent_flowBox.add(m_solvent_ComboBox);

        solvent_fileBox.add(solvent_flowBox);

        m_solvent_panel.add(solvent_fileBox);

        m_solvent_ComboBox.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            }
        });

        Component editor_solvent
                = m_solvent_ComboBox.getEditor().getEditorComponent();

        if (editor_solvent instanceof javax.swing.text.JTextComponent) {
            javax.swing.text.Document d
                    = ((javax.swing.text.JTextComponent) editor_solvent).getDocument();
            d.addDocumentListener(new javax.swing.event.DocumentListener() {
                @Override
                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                }
            });
        }

        panel.add(m_solvent_panel);      

        javax.swing.JPanel m_electrostatics_panel
                = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEADING));

        m_electrostatics_panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), ""));

        Box electrostatics_fileBox
                = Box.createHorizontalBox();

        m_electrostatics_ComboBox
                = new JComboBox();

        m_electrostatics_ComboBox.setEditable(true);
        m_electrostatics_ComboBox.setToolTipText("Enter a string or select from one");

        JPanel electrostatics_stringChooserLabelBox
                = new JPanel();

        electrostatics_stringChooserLabelBox.setLayout(new FlowLayout());

        JPanel electrostatics_fillP
                = new JPanel();

        electrostatics_stringChooserLabelBox.add(electrostatics_fillP);

        m_electrostatics_lab = new JLabel("Electrostatic Treatment:");

        int cbHeight_electrostatics
                = m_electrostatics_lab.getPreferredSize().height + 6;

        m_electrostatics_ComboBox.setMaximumSize(new java.awt.Dimension(500, cbHeight_electrostatics));

        electrostatics_stringChooserLabelBox.add(m_electrostatics_lab);

        JPanel electrostatics_flowBox
                = new JPanel(new FlowLayout());

        electrostatics_flowBox.add(electrostatics_stringChooserLabelBox);
        electrostatics_flowBox.add(m_electrostatics_ComboBox);

        electrostatics_fileBox.add(electrostatics_flowBox);

        m_electrostatics_panel.add(electrostatics_fileBox);

        m_electrostatics_ComboBox.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            }
        });

        Component editor_electrostatics
                = m_electrostatics_ComboBox.getEditor().getEditorComponent();

        if (editor_electrostatics instanceof javax.swing.text.JTextComponent) {
            javax.swing.text.Document d
                    = ((javax.swing.text.JTextComponent) editor_electrostatics).getDocument();
            d.addDocumentListener(new javax.swing.event.DocumentListener() {
                @Override
                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                }
            });
        }

        panel.add(m_electrostatics_panel);      

        dielectricConstant_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        dielectricConstant_label
                = new JLabel("Dielectric Constant");

        dielectricConstant_panel.add(dielectricConstant_label);

        // Created 15 columns wide and narrowed to 6 columns near the end of the constructor, like
        // the other numeric fields of the Potential and Mini tabs.
        m_dielectricConstant
                = new JTextField(15);

        dielectricConstant_panel.add(m_dielectricConstant);

        panel.add(dielectricConstant_panel);      

        javax.swing.JPanel m_chargeType_panel
                = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEADING));

        m_chargeType_panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), ""));

        Box chargeType_fileBox
                = Box.createHorizontalBox();

        m_chargeType_ComboBox
                = new JComboBox();

        m_chargeType_ComboBox.setEditable(true);
        m_chargeType_ComboBox.setToolTipText("Enter a string or select from one");

        JPanel chargeType_stringChooserLabelBox
                = new JPanel();

        chargeType_stringChooserLabelBox.setLayout(new FlowLayout());

        JPanel chargeType_fillP
                = new JPanel();

        chargeType_stringChooserLabelBox.add(chargeType_fillP);

        m_chargeType_lab = new JLabel("Charges from:");

        int cbHeight_chargeType
                = m_chargeType_lab.getPreferredSize().height + 6;

        m_chargeType_ComboBox.setMaximumSize(new java.awt.Dimension(500, cbHeight_chargeType));

        chargeType_stringChooserLabelBox.add(m_chargeType_lab);

        JPanel chargeType_flowBox
                = new JPanel(new FlowLayout());

        chargeType_flowBox.add(chargeType_stringChooserLabelBox);
        chargeType_flowBox.add(m_chargeType_ComboBox);

        chargeType_fileBox.add(chargeType_flowBox);

        m_chargeType_panel.add(chargeType_fileBox);

        m_chargeType_ComboBox.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            }
        });

        Component editor_chargeType
                = m_chargeType_ComboBox.getEditor().getEditorComponent();

        if (editor_chargeType instanceof javax.swing.text.JTextComponent) {
            javax.swing.text.Document d
                    = ((javax.swing.text.JTextComponent) editor_chargeType).getDocument();
            d.addDocumentListener(new javax.swing.event.DocumentListener() {
                @Override
                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                }
            });
        }

        panel.add(m_chargeType_panel);      

        // This Method row, and the iteration, converge-on and threshold rows built after it, are
        // not added to panel. They go onto the Mini tab once that tab exists.
        javax.swing.JPanel m_minalgo_panel
                = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEADING));

        m_minalgo_panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), ""));

        Box minalgo_fileBox
                = Box.createHorizontalBox();

        m_minalgo_ComboBox
                = new JComboBox();

        m_minalgo_ComboBox.setEditable(true);
        m_minalgo_ComboBox.setToolTipText("Enter a string or select from one");

        JPanel minalgo_stringChooserLabelBox
                = new JPanel();

        minalgo_stringChooserLabelBox.setLayout(new FlowLayout());

        JPanel minalgo_fillP
                = new JPanel();

        minalgo_stringChooserLabelBox.add(minalgo_fillP);

        m_minalgo_lab = new JLabel("Method:");

        int cbHeight_minalgo
                = m_minalgo_lab.getPreferredSize().height + 6;

        m_minalgo_ComboBox.setMaximumSize(new java.awt.Dimension(500, cbHeight_minalgo));

        minalgo_stringChooserLabelBox.add(m_minalgo_lab);

        JPanel minalgo_flowBox
                = new JPanel(new FlowLayout());

        minalgo_flowBox.add(minalgo_stringChooserLabelBox);
        minalgo_flowBox.add(m_minalgo_ComboBox);

        minalgo_fileBox.add(minalgo_flowBox);

        m_minalgo_panel.add(minalgo_fileBox);

        m_minalgo_ComboBox.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            }
        });

        Component editor_minalgo
                = m_minalgo_ComboBox.getEditor().getEditorComponent();

        if (editor_minalgo instanceof javax.swing.text.JTextComponent) {
            javax.swing.text.Document d
                    = ((javax.swing.text.JTextComponent) editor_minalgo).getDocument();
            d.addDocumentListener(new javax.swing.event.DocumentListener() {
                @Override
                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                }
            });
        }

        maxNumMinSteps_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        maxNumMinSteps_label
                = new JLabel("Maximum iterations");

        maxNumMinSteps_panel.add(maxNumMinSteps_label);

        m_maxNumMinSteps
                = new JTextField(15);

        maxNumMinSteps_panel.add(m_maxNumMinSteps);

        javax.swing.JPanel m_convergeOn_panel
                = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEADING));

        m_convergeOn_panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), ""));

        Box convergeOn_fileBox
                = Box.createHorizontalBox();

        m_convergeOn_ComboBox
                = new JComboBox();

        m_convergeOn_ComboBox.setEditable(true);
        m_convergeOn_ComboBox.setToolTipText("Enter a string or select from one");

        JPanel convergeOn_stringChooserLabelBox
                = new JPanel();

        convergeOn_stringChooserLabelBox.setLayout(new FlowLayout());

        JPanel convergeOn_fillP
                = new JPanel();

        convergeOn_stringChooserLabelBox.add(convergeOn_fillP);

        m_convergeOn_lab = new JLabel("Converge on:");

        int cbHeight_convergeOn
                = m_convergeOn_lab.getPreferredSize().height + 6;

        m_convergeOn_ComboBox.setMaximumSize(new java.awt.Dimension(500, cbHeight_convergeOn));

        convergeOn_stringChooserLabelBox.add(m_convergeOn_lab);

        JPanel convergeOn_flowBox
                = new JPanel(new FlowLayout());

        convergeOn_flowBox.add(convergeOn_stringChooserLabelBox);
        convergeOn_flowBox.add(m_convergeOn_ComboBox);

        convergeOn_fileBox.add(convergeOn_flowBox);

        m_convergeOn_panel.add(convergeOn_fileBox);

        m_convergeOn_ComboBox.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            }
        });

        Component editor_convergeOn
                = m_convergeOn_ComboBox.getEditor().getEditorComponent();

        if (editor_convergeOn instanceof javax.swing.text.JTextComponent) {
            javax.swing.text.Document d
                    = ((javax.swing.text.JTextComponent) editor_convergeOn).getDocument();
            d.addDocumentListener(new javax.swing.event.DocumentListener() {
                @Override
                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                }
            });
        }

        convThreshold_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        convThreshold_label
                = new JLabel("Convergence threshold");

        convThreshold_panel.add(convThreshold_label);

        m_convThreshold
                = new JTextField(15);

        convThreshold_panel.add(m_convThreshold);

        javax.swing.JPanel m_cutoffType_panel
                = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEADING));

        m_cutoffType_panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), ""));

        Box cutoffType_fileBox
                = Box.createHorizontalBox();

        m_cutoffType_ComboBox
                = new JComboBox();

        m_cutoffType_ComboBox.setEditable(true);
        m_cutoffType_ComboBox.setToolTipText("Enter a string or select from one");

        JPanel cutoffType_stringChooserLabelBox
                = new JPanel();

        cutoffType_stringChooserLabelBox.setLayout(new FlowLayout());

        JPanel cutoffType_fillP
                = new JPanel();

        cutoffType_stringChooserLabelBox.add(cutoffType_fillP);

        m_cutoffType_lab = new JLabel("Cutoff:");

        int cbHeight_cutoffType
                = m_cutoffType_lab.getPreferredSize().height + 6;

        m_cutoffType_ComboBox.setMaximumSize(new java.awt.Dimension(500, cbHeight_cutoffType));

        cutoffType_stringChooserLabelBox.add(m_cutoffType_lab);

        JPanel cutoffType_flowBox
                = new JPanel(new FlowLayout());

        cutoffType_flowBox.add(cutoffType_stringChooserLabelBox);
        cutoffType_flowBox.add(m_cutoffType_ComboBox);

        cutoffType_fileBox.add(cutoffType_flowBox);

        m_cutoffType_panel.add(cutoffType_fileBox);

        m_cutoffType_ComboBox.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            }
        });

        Component editor_cutoffType
                = m_cutoffType_ComboBox.getEditor().getEditorComponent();

        if (editor_cutoffType instanceof javax.swing.text.JTextComponent) {
            javax.swing.text.Document d
                    = ((javax.swing.text.JTextComponent) editor_cutoffType).getDocument();
            d.addDocumentListener(new javax.swing.event.DocumentListener() {
                @Override
                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                }
            });
        }

        panel.add(m_cutoffType_panel);      

        vanDerWaals_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        vanDerWaals_label
                = new JLabel("Van der Waals:");

        vanDerWaals_panel.add(vanDerWaals_label);

        m_vanDerWaals
                = new JTextField(15);

        vanDerWaals_panel.add(m_vanDerWaals);

        panel.add(vanDerWaals_panel);      

        electroCutoff_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        electroCutoff_label
                = new JLabel("Electrostatic:");

        electroCutoff_panel.add(electroCutoff_label);

        m_electroCutoff
                = new JTextField(15);

        electroCutoff_panel.add(m_electroCutoff);

        panel.add(electroCutoff_panel);      

        hbondCutoff_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        hbondCutoff_label
                = new JLabel("H-bond:");

        hbondCutoff_panel.add(hbondCutoff_label);

        m_hbondCutoff
                = new JTextField(15);

        hbondCutoff_panel.add(m_hbondCutoff);

        panel.add(hbondCutoff_panel);     

        // Vertical box holding the single file row. The etched border has no title text.
        javax.swing.JPanel m_sbcFileName_panel
                = new javax.swing.JPanel();

        m_sbcFileName_panel.setLayout(new javax.swing.BoxLayout(m_sbcFileName_panel, javax.swing.BoxLayout.Y_AXIS));

        m_sbcFileName_panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder()));

        // The leading FlowLayout starts the row at its left edge and lays each child out at its
        // preferred size.
        javax.swing.JPanel sbcFileName_fileBox
                = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEADING));

        browse_sbcFileName
                = new javax.swing.JButton("Browse...");

        int buttonHeight_sbcFileName
                = browse_sbcFileName.getPreferredSize().height;

        m_sbcFileName_ComboBox
                = new JComboBox();

        // Editable, so a path can be typed directly as well as picked from history or chosen with
        // Browse.
        m_sbcFileName_ComboBox.setEditable(true);
        // The file combo's height follows the Browse button's preferred height so that both sit on
        // one line.
        m_sbcFileName_ComboBox.setMaximumSize(new java.awt.Dimension(500, buttonHeight_sbcFileName));
        m_sbcFileName_ComboBox.setMinimumSize(new java.awt.Dimension(350, buttonHeight_sbcFileName));
        // 350 pixels is both the minimum and the preferred width. FlowLayout uses the preferred
        // size, so the combo is laid out 350 pixels wide whatever the dialog size.
        m_sbcFileName_ComboBox.setPreferredSize(new java.awt.Dimension(350, buttonHeight_sbcFileName));
        m_sbcFileName_ComboBox.setToolTipText("Enter an URL of an ASCII datafile, select from recent files, or browse");

        sbcFileName_fileBox.add(Box.createHorizontalGlue());

        javax.swing.JPanel sbcFileName_fileLabelBox
                = new javax.swing.JPanel();

        java.awt.GridBagLayout sbcFileName_fileLabelBox_gridbag
                = new java.awt.GridBagLayout();

        java.awt.GridBagConstraints sbcFileName_c
                = new java.awt.GridBagConstraints();

        sbcFileName_fileLabelBox.setLayout(sbcFileName_fileLabelBox_gridbag);

        // The filler panel takes all extra width with weightx 1 and RELATIVE width. The label
        // takes none and closes the row with REMAINDER, so it sits at the right edge of its box,
        // next to the combo.
        sbcFileName_c.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        sbcFileName_c.weightx = 1;

        javax.swing.JPanel sbcFileName_fillP
                = new javax.swing.JPanel();

        sbcFileName_fileLabelBox_gridbag.setConstraints(sbcFileName_fillP, sbcFileName_c);
        sbcFileName_fileLabelBox.add(sbcFileName_fillP);

        sbcFileName_lab = new JLabel("Read .sbc File:");

        sbcFileName_c.weightx = 0;
        sbcFileName_c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        sbcFileName_fileLabelBox_gridbag.setConstraints(sbcFileName_lab, sbcFileName_c);
        sbcFileName_fileLabelBox.add(sbcFileName_lab);

        sbcFileName_fileBox.add(sbcFileName_fileLabelBox);

        // Struts of HORIZ_SPACE pixels separate the label box, the combo and the Browse button,
        // and one more follows the button.
        sbcFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));

        sbcFileName_fileBox.add(m_sbcFileName_ComboBox);

        sbcFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));

        sbcFileName_fileBox.add(browse_sbcFileName);
        sbcFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));

        m_sbcFileName_panel.add(sbcFileName_fileBox);

        m_sbcFileName_ComboBox.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            }
        });

        Component editor_sbcFileName
                = m_sbcFileName_ComboBox.getEditor().getEditorComponent();

        if (editor_sbcFileName instanceof javax.swing.text.JTextComponent) {
            javax.swing.text.Document d
                    = ((javax.swing.text.JTextComponent) editor_sbcFileName).getDocument();
            d.addDocumentListener(new javax.swing.event.DocumentListener() {
                @Override
                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                }

                @Override
                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                }
            });
        }

        // Opens a file chooser at a start location taken from the typed path or from history. A
        // chosen file then goes into the combo and the history.
        browse_sbcFileName.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                JFileChooser chooser;
                int returnVal;

                String newFile
                        = "";

                // While the combo is editable, the editor text is read, which includes text the
                // user typed but has not yet committed as a selection.
                if (m_sbcFileName_ComboBox.isEditable()) {
                    newFile
                            = m_sbcFileName_ComboBox.getEditor().getItem().toString();
                } else {
                    newFile
                            = m_sbcFileName_ComboBox.getSelectedItem().toString();
                }

                // The history is read at click time, so it includes entries added earlier in the
                // session by Browse choices and by the combo's own action listener.
                String[] hist
                        = StringHistory.getInstance("mmmin_sbcFileName_file").getHistory();

                // getParent returns null for empty text or a bare name such as a.sbc. The chooser
                // then opens at its default directory.
                String absPath
                        = new File(newFile).getParent();

                if (absPath != null) {
                    // If the typed path's parent directory exists, the chooser starts from that
                    // path. Given a file rather than a directory, JFileChooser uses its parent
                    // directory.
                    if (newFile != null
                            && newFile.length() > 0
                            && new File((new File(newFile)).getParent()).exists()) {
                        chooser
                                = new JFileChooser(newFile);
                    } else if (hist.length > 0) {
                        absPath
                                = (new File(hist[0])).getParent();

                        newFile
                                = hist[0];

                        File histFile
                                = new File(hist[0]);

                        // A history entry that is missing or is a regular file is replaced by its
                        // parent directory when that directory exists, while an existing directory
                        // is used as it is. For example, /data/a.sbc with an existing /data opens
                        // the chooser in /data.
                        if ((!(histFile.exists()) || (histFile.isFile()))
                                && absPath != null && new File(absPath).exists()) {
                            newFile
                                    = absPath;
                        }
                        chooser
                                = new JFileChooser(newFile);
                    } else {
                        chooser
                                = new JFileChooser(newFile);
                    }
                } else {
                    chooser
                            = new JFileChooser();
                }

                // The filter field is read when the button is pressed. So the .sbc filter assigned
                // later in the constructor applies even though this listener is created first.
                if (m_sbcFileName_FileFilter != null) {
                    chooser.setFileFilter(m_sbcFileName_FileFilter);
                }
                // getPanel().getParent() parents the modal chooser to the dialog's container.
                // showOpenDialog blocks until the user approves or cancels.
                returnVal = chooser.showOpenDialog(getPanel().getParent());
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    String path;
                    try {
                        path
                                = chooser.getSelectedFile().getAbsoluteFile().toString();
                    } catch (Exception e2) {
                        path
                                = "<Error: Couldn't get filename from chooser>";
                    }
                    // The chosen file goes to the top of the combo, becomes the selection and is
                    // added to the same history that getFileHistory_sbcFileName reads.
                    if (path != null) {
                        MAEFileUtils.addItemAtBeginning(m_sbcFileName_ComboBox, path);
                        m_sbcFileName_ComboBox.setSelectedItem(path);
                        StringHistory.getInstance("mmmin_sbcFileName_file").add(path);
                    }
                }
                // The combo is left editable whether or not a file was chosen, so paths can still
                // be typed.
                m_sbcFileName_ComboBox.setEditable(true);
            }
        });

        // Runs on every selection change, including those made by code: adding the first item to
        // an empty combo, and setSelectedItem in the Browse handler and in loadSettingsFrom. Each
        // of these also writes the value into the history.
        m_sbcFileName_ComboBox.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Any non-empty value typed or picked is recorded in the history. If the editor
                // text is empty, the selected item is used instead.
                String str
                        = m_sbcFileName_ComboBox.getEditor().getItem().toString();

                if ((str == null || str.length() == 0)
                        && m_sbcFileName_ComboBox.getSelectedItem() != null) {
                    str
                            = m_sbcFileName_ComboBox.getSelectedItem().toString();
                }
                if (str != null
                        && str.length() > 0) {
                    StringHistory.getInstance("mmmin_sbcFileName_file").add(str);
                }
            }
        });

        jobname_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        jobname_label
                = new JLabel("Job Name");

        jobname_panel.add(jobname_label);

        m_jobname
                = new JTextField(15);

        jobname_panel.add(m_jobname);

        // The host chooser starts at its default host. loadSettingsFrom later replaces that with
        // the stored host string.
        m_hostname_multiChooserPanel
                = new MyHostChooserPanel();

        m_hostname_multiChooserPanel.updateToDefaultHost();

        JPanel hostname_panel
                = new JPanel(new java.awt.BorderLayout());

        hostname_panel.add("Center", m_hostname_multiChooserPanel);

        super.addTab("Job control", hostname_panel);

        // These combos were built as editable and are switched off here. saveSettingsTo then reads
        // their selected item instead of editor text, so only listed values can be stored.
        // setSelectedItem ignores values that are not in the list.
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

        ActionListener al
                = null;

//                          Listen to JComboBox 'Cutoff'                            

        m_cutoffType_ComboBox.addActionListener(al = new java.awt.event.ActionListener() {
            // Runs whenever a listed value is selected, whether by the user, by reset or by
            // loadSettingsFrom. It runs even when the same item is selected again, because
            // JComboBox.setSelectedItem fires an action event for any value it accepts. A value
            // missing from this non-editable list is rejected without an event.
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent e) {

                // Only User-defined lets the three cutoff fields be edited. User-defined keeps
                // whatever values are shown, while the other three choices overwrite them.
                boolean ud
                        = m_cutoffType_ComboBox.getSelectedItem().equals("User-defined");

                m_vanDerWaals.setEnabled(ud);
                m_electroCutoff.setEnabled(ud);
                m_hbondCutoff.setEnabled(ud);

//                    Preset the cutoff values for the selected cutoff type
                if (m_cutoffType_ComboBox.getSelectedItem().equals("Normal")) {
                    m_vanDerWaals.setText("7.0");     //  Van der Waals
                    m_electroCutoff.setText("12.0");   //  Electrostatic
                    m_hbondCutoff.setText("4.0");    //  H-bond
                } else if (m_cutoffType_ComboBox.getSelectedItem().equals("None")) {
                    // None writes 0.0 into all three fields.
                    m_vanDerWaals.setText("0.0");
                    m_electroCutoff.setText("0.0");
                    m_hbondCutoff.setText("0.0");
                } else if (m_cutoffType_ComboBox.getSelectedItem().equals("Extended")) {
                    m_vanDerWaals.setText("8.0");
                    m_electroCutoff.setText("20.0");
                    m_hbondCutoff.setText("4.0");
                }

            }
        });

//                                    Substructure panel                                    

        JPanel sstopPanel
                = new javax.swing.JPanel();

        // Declared final because the resize listener below reads it. sstopPanel is captured the
        // same way as an effectively final local.
        final JPanel ssPanel
                = new javax.swing.JPanel();

        // Unlike the Potential tab, half of the spare width and height goes to each side. For
        // example, 100 spare pixels wide and 60 high give 50 left and right and 30 top and bottom.
        // The Mini and Scan tabs use the same rule.
        ssPanel.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent e) {
                java.awt.Dimension ps
                        = ssPanel.getPreferredSize();

                java.awt.Dimension tps
                        = sstopPanel.getSize();

                int xdiff
                        = tps.width - ps.width;

                int ydiff
                        = tps.height - ps.height;

                // Integer division splits odd sizes, so 101 spare pixels give 50 on each side. The
                // difference is not clamped to zero as on the Potential tab, so a tab smaller than
                // its content gets negative insets.
                sstopPanel.setBorder(new javax.swing.border.EmptyBorder(ydiff / 2, xdiff / 2, ydiff / 2, xdiff / 2));
            }
        });

        // Starts with no padding until the first resize of ssPanel.
        sstopPanel.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));

        sstopPanel.setLayout(new java.awt.BorderLayout());

        ssPanel.setLayout(new javax.swing.BoxLayout(ssPanel, javax.swing.BoxLayout.Y_AXIS));

        sstopPanel.add("Center", ssPanel);

        // The Substructure tab ends up holding only the SBC file panel, which is added further
        // down.
        super.addTab("Substructure", sstopPanel);

//                                    Mini panel                                   
        JPanel miniTopPanel
                = new javax.swing.JPanel();

        final JPanel miniPanel
                = new javax.swing.JPanel();

        miniPanel.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent e) {
                java.awt.Dimension ps
                        = miniPanel.getPreferredSize();

                java.awt.Dimension tps
                        = miniTopPanel.getSize();

                int xdiff
                        = tps.width - ps.width;

                int ydiff
                        = tps.height - ps.height;

                miniTopPanel.setBorder(new javax.swing.border.EmptyBorder(ydiff / 2, xdiff / 2, ydiff / 2, xdiff / 2));
            }
        });

        miniTopPanel.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));

        miniTopPanel.setLayout(new java.awt.BorderLayout());

        miniPanel.setLayout(new javax.swing.BoxLayout(miniPanel, javax.swing.BoxLayout.Y_AXIS));

        miniTopPanel.add("Center", miniPanel);

        super.addTab("Mini", miniTopPanel);

        // The Mini tab shows method, maximum iterations, converge on and convergence threshold, in
        // that order. These panels were built earlier together with the Potential rows.
        miniPanel.add(m_minalgo_panel);      

        miniPanel.add(maxNumMinSteps_panel);
        miniPanel.add(m_convergeOn_panel);      

        miniPanel.add(convThreshold_panel);

        // The file panel is attached to the Substructure tab only after the Mini tab is filled,
        // and the .sbc filter is assigned right after.
        ssPanel.add(m_sbcFileName_panel);

        m_sbcFileName_FileFilter
                = new SKFileFilter(new String[]{".sbc"}, "SBC Files");

//                                    Scan panel                                    

        JPanel scantopPanel
                = new javax.swing.JPanel();

        final JPanel scanPanel
                = new javax.swing.JPanel();

        scanPanel.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent e) {
                java.awt.Dimension ps
                        = scanPanel.getPreferredSize();

                java.awt.Dimension tps
                        = scantopPanel.getSize();

                int xdiff
                        = tps.width - ps.width;

                int ydiff
                        = tps.height - ps.height;

                scantopPanel.setBorder(new javax.swing.border.EmptyBorder(ydiff / 2, xdiff / 2, ydiff / 2, xdiff / 2));
            }
        });

        scantopPanel.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));

        scantopPanel.setLayout(new java.awt.BorderLayout());

        scanPanel.setLayout(new javax.swing.BoxLayout(scanPanel, javax.swing.BoxLayout.Y_AXIS));

        scantopPanel.add("Center", scanPanel);

        // Scan tab rows from top to bottom: typed first coordinate, first column, first values,
        // coordinate type, second-coordinate check box, typed second coordinate, second column,
        // and second values.
        super.addTab("Scan", scantopPanel);     

        m_userInput1
                = new JRadioButton("First coordinate to scan:");

        m_useColumn1
                = new JRadioButton("Column containing first coordinate to scan:");

        m_userInput1.setSelected(true);   //default is selection "user input"

        // Grouping the pair keeps exactly one button selected once the default above is set.
        // Selecting the column button later deselects user input without firing the user-input
        // listener.
        javax.swing.ButtonGroup bg_coord1
                = new javax.swing.ButtonGroup();

        bg_coord1.add(m_userInput1);
        bg_coord1.add(m_useColumn1);

        JPanel inputCoordinate1_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        inputCoordinate1_panel.add(m_userInput1);

        // Holds atom indices separated by spaces, commas or tabs. saveSettingsTo counts the tokens
        // and checks each one without storing them separately.
        m_inputCoordinate1
                = new JTextField(15);

        inputCoordinate1_panel.add(m_inputCoordinate1);

        scanPanel.add(inputCoordinate1_panel);      

        columnName_Coordinate1_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        columnName_Coordinate1_panel.add(m_useColumn1);

        // Filled in loadSettingsFrom with the columns compatible with StringValue. It is enabled
        // only while the column button of its pair is selected.
        m_columnName_Coordinate1
                = new JComboBox();

        m_columnName_Coordinate1.setRenderer(new DataColumnSpecListCellRenderer());

        m_columnName_Coordinate1.setMinimumSize(new java.awt.Dimension(100, 25));
        m_columnName_Coordinate1.setMaximumSize(new java.awt.Dimension(200, 25));

        columnName_Coordinate1_panel.add(m_columnName_Coordinate1);

        scanPanel.add(columnName_Coordinate1_panel);      

        JPanel coordinateValues1_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        initial1_label
                = new JLabel("Initial:");

        m_initial1
                = new JTextField(5);

        m_initial1.setText("0.0");
        coordinateValues1_panel.add(initial1_label);
        coordinateValues1_panel.add(m_initial1);

        final1_label
                = new JLabel("Final:");

        m_final1
                = new JTextField(5);

        m_final1.setText("0.0");
        coordinateValues1_panel.add(final1_label);
        coordinateValues1_panel.add(m_final1);

        increment1_label
                = new JLabel("increment:");

        m_increment1
                = new JTextField(5);

        m_increment1.setText("0.0");
        coordinateValues1_panel.add(increment1_label);
        coordinateValues1_panel.add(m_increment1);

        scanPanel.add(coordinateValues1_panel);      
        
        JPanel coordType_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        coordType_lab
                = new JLabel("Coordinate type:");

        coordType_panel.add(coordType_lab);

        // Not editable, so setSelectedItem in loadSettingsFrom accepts only Distance, Angle or
        // Dihedral. Any other stored value leaves the current selection in place.
        m_coordType_ComboBox
                = new JComboBox();

        coordType_panel.add(m_coordType_ComboBox);

        scanPanel.add(coordType_panel);      
        
        JPanel useSecondCoord_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        // Starts unchecked, but the constructor leaves the second-coordinate controls enabled.
        // Their state is settled by this box's listener or at the end of loadSettingsFrom.
        m_useSecondCoord
                = new JCheckBox();

        useSecondCoord_label
                = new JLabel("Use second coordinate for scan");

        useSecondCoord_panel.add(m_useSecondCoord);
        useSecondCoord_panel.add(useSecondCoord_label);

        scanPanel.add(useSecondCoord_panel);         
        
        m_userInput2
                = new JRadioButton("Second coordinate to scan:");

        m_useColumn2
                = new JRadioButton("Column containing second coordinate to scan:");

        m_userInput2.setSelected(true);   //default is selection "user input"

        javax.swing.ButtonGroup bg_coord2
                = new javax.swing.ButtonGroup();

        bg_coord2.add(m_userInput2);
        bg_coord2.add(m_useColumn2);

        JPanel inputCoordinate2_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        inputCoordinate2_panel.add(m_userInput2);

        // Same format and separators as the first list. It is checked on save only while the check
        // box is selected.
        m_inputCoordinate2
                = new JTextField(15);

        inputCoordinate2_panel.add(m_inputCoordinate2);

        scanPanel.add(inputCoordinate2_panel);

        columnName_Coordinate2_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        columnName_Coordinate2_panel.add(m_useColumn2);

        m_columnName_Coordinate2
                = new JComboBox();

        m_columnName_Coordinate2.setRenderer(new DataColumnSpecListCellRenderer());

        // Both the minimum and the maximum width are 200 here, while the first coordinate's combo
        // may shrink to 100.
        m_columnName_Coordinate2.setMinimumSize(new java.awt.Dimension(200, 25));
        m_columnName_Coordinate2.setMaximumSize(new java.awt.Dimension(200, 25));

        columnName_Coordinate2_panel.add(m_columnName_Coordinate2);

        scanPanel.add(columnName_Coordinate2_panel);

        JPanel coordinateValues2_panel
                = new JPanel(new FlowLayout(FlowLayout.LEADING));

        initial2_label
                = new JLabel("Initial:");

        m_initial2
                = new JTextField(5);

        m_initial2.setText("0.0");
        coordinateValues2_panel.add(initial2_label);
        coordinateValues2_panel.add(m_initial2);

        final2_label
                = new JLabel("Final:");

        m_final2
                = new JTextField(5);

        m_final2.setText("0.0");
        coordinateValues2_panel.add(final2_label);
        coordinateValues2_panel.add(m_final2);

        increment2_label
                = new JLabel("increment:");

        m_increment2
                = new JTextField(5);

        m_increment2.setText("0.0");
        coordinateValues2_panel.add(increment2_label);
        coordinateValues2_panel.add(m_increment2);

        scanPanel.add(coordinateValues2_panel);

        m_useSecondCoord
                .addActionListener(al = new java.awt.event.ActionListener() {
                    @Override
                    public void actionPerformed(final java.awt.event.ActionEvent e) {

                        // With the second coordinate on, all its controls are enabled first. Then
                        // the input not chosen by its radio pair is disabled again.
                        boolean val
                        = m_useSecondCoord.isSelected();
                                   
                        // The labels are dimmed together with their fields. setSelected on this
                        // box fires no action event, which is why loadSettingsFrom repeats this
                        // block after loading.
                        m_userInput2.setEnabled(val);
                        m_inputCoordinate2.setEnabled(val);
                        m_useColumn2.setEnabled(val);
                        m_columnName_Coordinate2.setEnabled(val);
                        initial2_label.setEnabled(val);
                        m_initial2.setEnabled(val);
                        final2_label.setEnabled(val);
                        m_final2.setEnabled(val);
                        increment2_label.setEnabled(val);
                        m_increment2.setEnabled(val);
                        if (val) { //   second coordinate to scan specified
                            if (m_userInput2.isSelected()) {
                                m_columnName_Coordinate2.setEnabled(false);
                            } else if (m_useColumn2.isSelected()) {
                                m_inputCoordinate2.setEnabled(false);
                            }
                        }
                    }
                });        

        //                          Listen to JRadioButton 'First coordinate to scan'                                                                

        m_userInput1.addActionListener(al = new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent e) {

                // The typed list and the column combo are alternatives. Only the one matching the
                // selected button stays enabled.
                boolean val
                        = m_userInput1.isSelected();

                // setSelected fires no action event, so this runs only when the user clicks.
                // loadSettingsFrom sets the same enabled states itself at its end.
                m_inputCoordinate1.setEnabled(val);
                m_columnName_Coordinate1.setEnabled(!val);
            }
        });
        
        //                          Listen to JRadioButton 'Second coordinate to scan'                                                                

        m_userInput2.addActionListener(al = new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent e) {

                boolean val
                        = m_userInput2.isSelected();

                // This listener ignores the second-coordinate check box. It only swaps which of
                // the two second inputs is enabled.
                m_inputCoordinate2.setEnabled(val);
                m_columnName_Coordinate2.setEnabled(!val);
            }
        });        

        //                          Listen to JRadioButton 'Column containing first coordinate to scan'                                                                

        m_useColumn1.addActionListener(al = new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent e) {

                // Mirrors the user-input listener, so the two buttons of a pair always leave
                // exactly one input enabled.
                boolean val
                        = m_useColumn1.isSelected();

                m_inputCoordinate1.setEnabled(!val);
                m_columnName_Coordinate1.setEnabled(val);
            }
        });

        //                          Listen to JRadioButton 'Column containing second coordinate to scan'                                                                

        m_useColumn2.addActionListener(al = new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent e) {

                boolean val
                        = m_useColumn2.isSelected();

                m_inputCoordinate2.setEnabled(!val);
                m_columnName_Coordinate2.setEnabled(val);
            }
        });

        // Listen to m_coordType_ComboBox
        m_coordType_ComboBox.addActionListener(al = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Distance presets 1.0 to 10.0 in steps of 1.0. Angle and Dihedral share 0.0 to
                // 360.0 in steps of 30.0. Both coordinates are rewritten together.
                if (m_coordType_ComboBox.getSelectedItem().equals("Distance")) {
                    // Every change of coordinate type rewrites all six scan fields and discards
                    // values typed before the change. For example, choosing Angle after typing 2.5
                    // as the first initial value sets it back to 0.0 and sets the final value to
                    // 360.0.
                    m_initial1.setText("1.0");
                    m_initial2.setText("1.0");
                    m_final1.setText("10.0");
                    m_final2.setText("10.0");
                    m_increment1.setText("1.0");
                    m_increment2.setText("1.0");
                }
                else {
                    m_initial1.setText("0.0");
                    m_initial2.setText("0.0");
                    m_final1.setText("360.0");
                    m_final2.setText("360.0");
                    m_increment1.setText("30.0");
                    m_increment2.setText("30.0");
               
                }
            }
        });                
                        
        // Removing and re-adding the Job control tab places it after the Substructure, Mini and
        // Scan tabs, which were added after it.
        super.removeTab("Job control");

        super.addTab("Job control", hostname_panel);
        
        // The first item added to each empty combo becomes its selection. Before any settings are
        // loaded, the dialog therefore shows None, Constant dielectric, Force field, PRCG and
        // Gradient. These five combos have no action listeners, so nothing else changes as they
        // fill.
        m_solvent_ComboBox.addItem("None");
        m_solvent_ComboBox.addItem("CHCL3");
        m_solvent_ComboBox.addItem("Water");
        m_solvent_ComboBox.addItem("Octanol");
        
        m_electrostatics_ComboBox.addItem("Constant dielectric");
        m_electrostatics_ComboBox.addItem("Distance-dependent");
        m_electrostatics_ComboBox.addItem("Force field defined");

        m_chargeType_ComboBox.addItem("Force field");
        m_chargeType_ComboBox.addItem("Structure File");

        // Eight method names. PRCG comes first, so it is the initial selection and also the reset
        // value.
        m_minalgo_ComboBox.addItem("PRCG");
        m_minalgo_ComboBox.addItem("TNCG");
        m_minalgo_ComboBox.addItem("OSVM");
        m_minalgo_ComboBox.addItem("SD");
        m_minalgo_ComboBox.addItem("FMNR");
        m_minalgo_ComboBox.addItem("LBFGS");
        m_minalgo_ComboBox.addItem("LTNCG");
        m_minalgo_ComboBox.addItem("Optimal");

        // Gradient comes first among the convergence criteria and is also the reset value.
        m_convergeOn_ComboBox.addItem("Gradient");
        m_convergeOn_ComboBox.addItem("Energy");
        m_convergeOn_ComboBox.addItem("Movement");
        m_convergeOn_ComboBox.addItem("Nothing");

        // The cutoff listener was registered before these items were added. Adding the first item
        // to an empty combo selects it and fires that listener. So the dialog starts with the
        // Normal presets of 7.0, 12.0 and 4.0, and the three cutoff fields are disabled.
        m_cutoffType_ComboBox.addItem("Normal");
        // The other three cutoff types are added after Normal is already selected, so adding them
        // fires nothing.
        m_cutoffType_ComboBox.addItem("Extended");
        m_cutoffType_ComboBox.addItem("None");
        m_cutoffType_ComboBox.addItem("User-defined");
        
        // The coordinate-type listener is registered above, so adding Distance as the first item
        // runs it. That replaces the 0.0 texts set when the scan fields were built with 1.0, 10.0
        // and 1.0 for both coordinates.
        m_coordType_ComboBox.addItem("Distance");
        m_coordType_ComboBox.addItem("Angle");
        m_coordType_ComboBox.addItem("Dihedral");
        
        // Reset all settings to their defaults
        m_resetButton.addActionListener(new ActionListener() {
            // Leaves the force field, the three column combos, the SBC file, the coordinate type
            // and the host untouched. Every other control gets a fixed value.
            public void actionPerformed(ActionEvent e) {
                m_hasErrors.setSelected(false);
                m_outputInclude.setSelected(false);
                // Reset selects Output replaces Input as the output mode.
                m_outputUpdate.setSelected(true);
                m_outputJustOutput.setSelected(false);
                m_includeLog.setSelected(false); 
                // Water is selected here, while a freshly built dialog shows None, the first
                // solvent added. Water is in the list, so the non-editable combo accepts it.
                m_solvent_ComboBox.setSelectedItem("Water");

                m_electrostatics_ComboBox.setSelectedItem("Constant dielectric");

                // The reset values for these text fields match the defaults described by the combo
                // choices below.
                m_dielectricConstant.setText("1.0");

                m_chargeType_ComboBox.setSelectedItem("Force field");

                m_minalgo_ComboBox.setSelectedItem("PRCG");

                m_maxNumMinSteps.setText("500");

                m_convergeOn_ComboBox.setSelectedItem("Gradient");

                m_convThreshold.setText("0.0500");

                // Selecting Normal fires the cutoff listener even when Normal is already selected.
                // That listener writes the presets and disables the three cutoff fields.
                m_cutoffType_ComboBox.setSelectedItem("Normal");

                // 7.0, 12.0 and 4.0 equal the Normal presets of the cutoff listener.
                m_vanDerWaals.setText("7.0");
                m_electroCutoff.setText("12.0");
                m_hbondCutoff.setText("4.0");
                m_userInput1.setSelected(true);
                m_userInput2.setSelected(true);
                // Reset empties both lists. With typed input selected, the next save needs a new
                // first list, because the coordinate-type check demands two to four indices.
                m_inputCoordinate1.setText("");
                m_inputCoordinate2.setText("");
                // Scan values reset to 0.0 whatever coordinate type is selected.
                m_initial1.setText("0.0");
                m_final1.setText("0.0");
                m_increment1.setText("0.0");
                m_initial2.setText("0.0");
                m_final2.setText("0.0");
                m_increment2.setText("0.0");

                m_useSecondCoord.setSelected(false);
                m_jobname.setText("");

            }
        });

        JPanel resetButtonPanel
                = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        resetButtonPanel.add(m_resetButton);
    }

    /**
     * Null until loadSettingsFrom has run, in which case saveSettingsTo starts from empty
     * settings.
     */
    private NodeSettingsRO _settings
            = null;

    /**
     * Input table specs from the latest loadSettingsFrom. Only specs[0] is read during loading.
     */
    private DataTableSpec[] _specs
            = null;

    /**
     * Fills every control from the settings and the first input spec. A missing boolean or string
     * key throws InvalidSettingsException, which is rethrown as NotConfigurableException. The
     * three column names and the SBC file may be absent.
     */
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
        
        // save for later
        _settings = settings;
        // saveSettingsTo starts from a copy of _settings, so keys this dialog does not edit pass
        // through unchanged.
        _specs = specs;
        
        try {
            // Each getBoolean and getString below without its own try throws
            // InvalidSettingsException for a missing key. That aborts the load at that point,
            // leaving later controls as they were.
            m_hasErrors.setSelected(settings.getBoolean(MMCoordinateScanNodeModel.CFG_HAS_ERRORS));
            // Each output mode is stored as its own boolean. Inside a button group,
            // setSelected(false) leaves the selection alone, so only the flag that is true moves
            // it.
            m_outputInclude.setSelected(settings.getBoolean(MMCoordinateScanNodeModel.CFG_OUTPUT_INCLUDE));
            m_outputUpdate.setSelected(settings.getBoolean(MMCoordinateScanNodeModel.CFG_OUTPUT_UPDATE));
            m_outputJustOutput.setSelected(settings.getBoolean(MMCoordinateScanNodeModel.CFG_OUTPUT_NOTHING));
            m_includeLog.setSelected(settings.getBoolean(MMCoordinateScanNodeModel.CFG_INCLUDE_LOG)); 
            
            // When the key is missing, this placeholder matches no real column, so the fallback
            // below picks one.
            String selColName_columnName
                    = "** Unknown column **";

            try {
                selColName_columnName
                        = settings.getString(MMCoordinateScanNodeModel.CFG_COLUMN_NAME);
            } catch (Exception e) {
            }

            // Cleared first so that columns from an earlier load do not remain alongside the
            // current spec's columns.
            m_columnName_ComboBox.removeAllItems();

            DataColumnSpec selectMe_columnName
                    = null;

            // Only the first input port's spec is used. With no spec the combo stays empty.
            DataTableSpec spec_columnName
                    = specs.length > 0 ? specs[0] : null;

            Class<? extends org.knime.core.data.DataValue>[] m_filterClasses_columnName
                    = new Class[1];

            // Only columns compatible with MaestroValue are offered as the structure input.
            m_filterClasses_columnName[0] = com.draralin.knime.type.maestro.MaestroValue.class;

            for (int c = 0;
                    spec_columnName != null && c < spec_columnName.getNumColumns();
                    c++) {
                // Columns are visited in spec order, so the combo lists them as the table does.
                DataColumnSpec current
                        = spec_columnName.getColumnSpec(c);

                DataType type
                        = current.getType();

                for (Class<? extends org.knime.core.data.DataValue> cl : m_filterClasses_columnName) {
                    boolean isCompatibleCol
                            = false;

                    // A StringValue filter would accept only columns whose preferred value class
                    // is exactly StringValue. Any other filter accepts every type compatible with
                    // it.
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol
                                    = true;
                        }
                    } else if (type.isCompatible(cl)) {
                        isCompatibleCol
                                = true;
                    }

                    if (!isCompatibleCol) {
                        continue;
                    }	// incompatible column type

                    m_columnName_ComboBox.addItem(current);

                    // The stored name must match exactly, case included. Otherwise the fallback
                    // below picks the last column.
                    if (current.getName().equals(selColName_columnName)) {
                        selectMe_columnName
                                = current;
                    }
                    // One matching filter class is enough, and the break keeps a column from being
                    // listed twice.
                    break;
                }
            }
            if (selectMe_columnName != null) {
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
                // Without a stored match, the last compatible column is selected. For example,
                // with columns A, B and C and a stored name D, C is chosen.
                int size
                        = m_columnName_ComboBox.getItemCount();

                if (size > 0) {

                    m_columnName_ComboBox.setSelectedIndex(size - 1);

                    selColName_columnName
                            = ((org.knime.core.data.DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
                }
            }

            // Built from an array, the force field combo keeps its first allowed entry until a
            // stored value from that list is selected. A missing key throws and ends the load
            // here.
            m_forceField_ComboBox.setSelectedItem(settings.getString(MMCoordinateScanNodeModel.CFG_FORCE_FIELD));

            // For a non-editable combo, setSelectedItem ignores a stored value missing from the
            // list and keeps the current selection. The stored text still goes to the editor
            // below.
            m_solvent_ComboBox.setSelectedItem(settings.getString(MMCoordinateScanNodeModel.CFG_SOLVENT));

            if (m_solvent_ComboBox.getEditor() != null) {
                m_solvent_ComboBox.getEditor().setItem(settings.getString(MMCoordinateScanNodeModel.CFG_SOLVENT));
            }

            // Same handling as solvent: a listed value is selected, and the raw stored text is
            // also written to the editor.
            m_electrostatics_ComboBox.setSelectedItem(settings.getString(MMCoordinateScanNodeModel.CFG_ELECTROSTATICS));

            if (m_electrostatics_ComboBox.getEditor() != null) {
                m_electrostatics_ComboBox.getEditor().setItem(settings.getString(MMCoordinateScanNodeModel.CFG_ELECTROSTATICS));
            }

            m_dielectricConstant.setText(settings.getString(MMCoordinateScanNodeModel.CFG_DIELECTRIC_CONSTANT));

            m_chargeType_ComboBox.setSelectedItem(settings.getString(MMCoordinateScanNodeModel.CFG_CHARGE_TYPE));

            if (m_chargeType_ComboBox.getEditor() != null) {
                m_chargeType_ComboBox.getEditor().setItem(settings.getString(MMCoordinateScanNodeModel.CFG_CHARGE_TYPE));
            }

            m_minalgo_ComboBox.setSelectedItem(settings.getString(MMCoordinateScanNodeModel.CFG_MINIMIZATION_ALGORITHM));

            if (m_minalgo_ComboBox.getEditor() != null) {
                m_minalgo_ComboBox.getEditor().setItem(settings.getString(MMCoordinateScanNodeModel.CFG_MINIMIZATION_ALGORITHM));
            }

            m_maxNumMinSteps.setText(settings.getString(MMCoordinateScanNodeModel.CFG_MAX_NUM_MIN_STEPS));

            m_convergeOn_ComboBox.setSelectedItem(settings.getString(MMCoordinateScanNodeModel.CFG_CONVERGE_ON));

            if (m_convergeOn_ComboBox.getEditor() != null) {
                m_convergeOn_ComboBox.getEditor().setItem(settings.getString(MMCoordinateScanNodeModel.CFG_CONVERGE_ON));
            }

            m_convThreshold.setText(settings.getString(MMCoordinateScanNodeModel.CFG_CONVERGENCE_THRESHOLD));

            // The cutoff type is selected before the three cutoff texts are filled in. Selecting
            // it runs the cutoff listener, which overwrites those texts with its presets for
            // Normal, Extended or None. Filling them afterwards keeps the stored numbers. In the
            // reverse order the stored values would be replaced by presets.
            m_cutoffType_ComboBox.setSelectedItem(settings.getString(MMCoordinateScanNodeModel.CFG_CUTOFF_TYPE));

            if (m_cutoffType_ComboBox.getEditor() != null) {
                m_cutoffType_ComboBox.getEditor().setItem(settings.getString(MMCoordinateScanNodeModel.CFG_CUTOFF_TYPE));
            }

            m_vanDerWaals.setText(settings.getString(MMCoordinateScanNodeModel.CFG_VAN_DER_WAALS));

            m_electroCutoff.setText(settings.getString(MMCoordinateScanNodeModel.CFG_ELECTRO_CUTOFF));

            m_hbondCutoff.setText(settings.getString(MMCoordinateScanNodeModel.CFG_HBOND_CUTOFF));

            // The combo's list comes from history, not from these settings. Only the selection
            // comes from the stored value.
            String[] history_sbcFileName
                    = getFileHistory_sbcFileName();

            m_sbcFileName_ComboBox.removeAllItems();

            // Adding the first entry to the emptied combo selects it and fires the combo's action
            // listener, which is why the selection is cleared right after the loop.
            for (String str : history_sbcFileName) {
                m_sbcFileName_ComboBox.addItem(str);
            }

            // History paths are listed without selecting one. A non-blank stored file name is then
            // selected even if it is not in the list, which the editable combo allows.
            m_sbcFileName_ComboBox.setSelectedIndex(-1);

            // containsKey guards getString, which would throw for a missing key. A null or blank
            // stored value counts as no file.
            if (settings.containsKey(MMCoordinateScanNodeModel.CFG_SBC_FILE_NAME)
                    && settings.getString(MMCoordinateScanNodeModel.CFG_SBC_FILE_NAME) != null
                    && settings.getString(MMCoordinateScanNodeModel.CFG_SBC_FILE_NAME).toString().trim().length() > 0) {

                // Passing the value through File normalizes the path string for the platform, for
                // example by dropping a trailing separator, before it becomes the selection.
                File sbcFileName_file
                        = new File(settings.getString(MMCoordinateScanNodeModel.CFG_SBC_FILE_NAME));

                m_sbcFileName_ComboBox.setSelectedItem(sbcFileName_file.toString());
            } else {
                // With no history entries there is nothing selected to blank, so nothing further
                // is done.
                if (m_sbcFileName_ComboBox.getItemCount() > 0) {
                    // With no stored file, the selection and the editor are blanked so that no
                    // history entry appears chosen.
                    m_sbcFileName_ComboBox.setSelectedItem("");

                    m_sbcFileName_ComboBox.getEditor().setItem("");
                }
            }

            // Uses the same lookup as the structure column: the stored name if it is listed,
            // otherwise the last compatible column. A missing key leaves the placeholder name.
            String selColName_columnNameCoord1
                    = "** Unknown column **";

            try {
                selColName_columnNameCoord1
                        = settings.getString(MMCoordinateScanNodeModel.CFG_COLUMN_NAME_COORD_1);
            } catch (Exception e) {
            }

            // Cleared for the same reason as the structure column combo, so that columns of an
            // earlier spec do not remain.
            m_columnName_Coordinate1.removeAllItems();

            DataColumnSpec selectMe_columnNameCoord1
                    = null;

            DataTableSpec spec_columnNameCoord1
                    = specs.length > 0 ? specs[0] : null;

            Class<? extends org.knime.core.data.DataValue>[] m_filterClasses_columnNameCoord1
                    = new Class[1];

            // Coordinate columns qualify through isCompatible with StringValue, so types that are
            // only convertible to strings are listed as well.
            m_filterClasses_columnNameCoord1[0] = org.knime.core.data.StringValue.class;

            for (int c = 0;
                    spec_columnNameCoord1 != null && c < spec_columnNameCoord1.getNumColumns();
                    c++) {
                DataColumnSpec current
                        = spec_columnNameCoord1.getColumnSpec(c);

                DataType type
                        = current.getType();

                for (Class<? extends org.knime.core.data.DataValue> cl : m_filterClasses_columnNameCoord1) {
                    boolean isCompatibleCol
                            = false;

                    // Unlike the structure column filter, there is no special case for StringValue
                    // here, so isCompatible alone decides.
                    if (type.isCompatible(cl)) {
                        isCompatibleCol
                                = true;
                    }

                    if (!isCompatibleCol) {
                        continue;
                    }	// incompatible column type

                    m_columnName_Coordinate1.addItem(current);

                    if (current.getName().equals(selColName_columnNameCoord1)) {
                        selectMe_columnNameCoord1
                                = current;
                    }
                    break;
                }
            }
            if (selectMe_columnNameCoord1 != null) {
                m_columnName_Coordinate1.setSelectedItem(selectMe_columnNameCoord1);
            } else {
                int size
                        = m_columnName_Coordinate1.getItemCount();

                if (size > 0) {

                    m_columnName_Coordinate1.setSelectedIndex(size - 1);

                    selColName_columnNameCoord1
                            = ((org.knime.core.data.DataColumnSpec) m_columnName_Coordinate1.getItemAt(size - 1)).getName();
                }
            }

            // The second coordinate's column is chosen by the same rule, independently of the
            // first, so both may end up on the same column.
            String selColName_columnNameCoord2
                    = "** Unknown column **";

            try {
                selColName_columnNameCoord2
                        = settings.getString(MMCoordinateScanNodeModel.CFG_COLUMN_NAME_COORD_2);
            } catch (Exception e) {
            }

            m_columnName_Coordinate2.removeAllItems();

            DataColumnSpec selectMe_columnNameCoord2
                    = null;

            DataTableSpec spec_columnNameCoord2
                    = specs.length > 0 ? specs[0] : null;

            Class<? extends org.knime.core.data.DataValue>[] m_filterClasses_columnNameCoord2
                    = new Class[1];

            m_filterClasses_columnNameCoord2[0] = org.knime.core.data.StringValue.class;

            for (int c = 0;
                    spec_columnNameCoord2 != null && c < spec_columnNameCoord2.getNumColumns();
                    c++) {
                DataColumnSpec current
                        = spec_columnNameCoord2.getColumnSpec(c);

                DataType type
                        = current.getType();

                for (Class<? extends org.knime.core.data.DataValue> cl : m_filterClasses_columnNameCoord2) {
                    boolean isCompatibleCol
                            = false;

                    if (type.isCompatible(cl)) {
                        isCompatibleCol
                                = true;
                    }

                    if (!isCompatibleCol) {
                        continue;
                    }	// incompatible column type

                    m_columnName_Coordinate2.addItem(current);

                    if (current.getName().equals(selColName_columnNameCoord2)) {
                        selectMe_columnNameCoord2
                                = current;
                    }
                    break;
                }
            }
            if (selectMe_columnNameCoord2 != null) {
                m_columnName_Coordinate2.setSelectedItem(selectMe_columnNameCoord2);
            } else {
                int size
                        = m_columnName_Coordinate2.getItemCount();

                if (size > 0) {

                    m_columnName_Coordinate2.setSelectedIndex(size - 1);

                    selColName_columnNameCoord2
                            = ((org.knime.core.data.DataColumnSpec) m_columnName_Coordinate2.getItemAt(size - 1)).getName();
                }
            }
            
            // Only the column choice is stored for each coordinate. Selecting a column button
            // moves the button group off the user-input button.
            m_useColumn1.setSelected(settings.getBoolean(MMCoordinateScanNodeModel.CFG_USE_COLUMN_COORD_1));
            m_userInput1.setSelected(!settings.getBoolean(MMCoordinateScanNodeModel.CFG_USE_COLUMN_COORD_1));

            m_useColumn2.setSelected(settings.getBoolean(MMCoordinateScanNodeModel.CFG_USE_COLUMN_COORD_2));
            m_userInput2.setSelected(!settings.getBoolean(MMCoordinateScanNodeModel.CFG_USE_COLUMN_COORD_2));
            
            // Both lists are restored exactly as stored, separators included.
            m_inputCoordinate1.setText(settings.getString(MMCoordinateScanNodeModel.CFG_COORDINATE_LIST_1));

            m_inputCoordinate2.setText(settings.getString(MMCoordinateScanNodeModel.CFG_COORDINATE_LIST_2));

            // The coordinate type is selected before the six scan values for the same reason. The
            // coordinate-type listener rewrites initial, final and increment for both coordinates,
            // and the stored values read below must replace those presets.
            m_coordType_ComboBox.setSelectedItem(settings.getString(MMCoordinateScanNodeModel.CFG_COORD_TYPE));            
            
            // The stored array is read as initial, final, increment. It must hold at least three
            // entries.
            double vals1[] = settings.getDoubleArray(MMCoordinateScanNodeModel.CFG_COORDINATE_VALUES_1);
            // Double.toString renders the stored values, so 360 shows as 360.0 and 0.05 as 0.05.
            m_initial1.setText(Double.toString(vals1[0]));
            m_final1.setText(Double.toString(vals1[1]));
            m_increment1.setText(Double.toString(vals1[2]));
            
            // Same three-entry layout as the first coordinate: initial, final, increment.
            double vals2[] = settings.getDoubleArray(MMCoordinateScanNodeModel.CFG_COORDINATE_VALUES_2);
            m_initial2.setText(Double.toString(vals2[0]));
            m_final2.setText(Double.toString(vals2[1]));
            m_increment2.setText(Double.toString(vals2[2]));
            
            // setSelected fires no action event, so the check box listener does not run here, and
            // its enabling logic is repeated below.
            m_useSecondCoord.setSelected(settings.getBoolean(MMCoordinateScanNodeModel.CFG_USE_SECOND_COORD)); 
                        
            // The job name is restored as plain text, and an empty stored name stays empty.
            m_jobname.setText(settings.getString(MMCoordinateScanNodeModel.CFG_JOB_NAME));

            // The host chooser uses the literal key hostname, the same key saveSettingsTo writes.
            // Its listeners are then told the job count may have changed.
            m_hostname_multiChooserPanel.setFromHostString(settings.getString("hostname"), MMCoordinateScanNodeModel.logger);
            
            m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();
            
            // checks for enable/disable of second coordinates 
            boolean val = m_useSecondCoord.isSelected();

            m_userInput2.setEnabled(val);
            m_inputCoordinate2.setEnabled(val);
            m_useColumn2.setEnabled(val);
            m_columnName_Coordinate2.setEnabled(val);
            initial2_label.setEnabled(val);
            m_initial2.setEnabled(val);
            final2_label.setEnabled(val);
            m_final2.setEnabled(val);
            increment2_label.setEnabled(val);
            m_increment2.setEnabled(val);

            // With the second coordinate on, the control not chosen by its radio pair is disabled
            // again, matching the check box listener.
            if (val) { //   second coordinate to scan specified
                if (m_userInput2.isSelected()) {
                    m_columnName_Coordinate2.setEnabled(false);
                } else if (m_useColumn2.isSelected()) {
                    m_inputCoordinate2.setEnabled(false);
                }
            }

            // The first coordinate is always active, so only its radio choice decides which input
            // is enabled.
            if (m_userInput1.isSelected()) {
                m_columnName_Coordinate1.setEnabled(false);
            } else if (m_useColumn1.isSelected()) {
                m_inputCoordinate1.setEnabled(false);
            }            

        } catch (InvalidSettingsException ex) {
            // Only the message is carried over to the new exception. The original exception is not
            // attached as its cause.
            throw new NotConfigurableException(ex.getMessage());
        }
        // If the panel does not have any components visible, hide the tab
        Component[] comp_panel
                = panel.getComponents();

        // The Potential tab is removed when none of its rows is visible and added back when one
        // is.
        boolean shouldShowTab
                = false;

        // Visibility is checked row by row. Rows are visible as built, so the tab stays unless
        // some code hides every row.
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab
                        = true;
                break;
            }
        }
        if (shouldShowTab) {
            // getTab returns null when no tab has that title, so a repeated load never adds a
            // second Potential tab.
            if (getTab("Potential") == null) {
                super.addTab("Potential", topPanel);
            }
        } else {
            // Removing the tab leaves its panel intact, so a later load can add it again.
            super.removeTab("Potential");
        }
    }

    /**
     * Writes every control into settings. Throws InvalidSettingsException when a coordinate list
     * or scan value fails the checks below. Keys written before the failing check are already in
     * settings at that point.
     */
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        
        // start from the previously loaded settings
        if (_settings != null) {
            // Copying the last loaded settings first means two kinds of key keep their loaded
            // values: keys this method never writes, and keys it skips when a column lookup fails.
            // Every add call below overwrites the copied entry with the same key.
            _settings.copyTo(settings);
        }
       
        settings.addBoolean(MMCoordinateScanNodeModel.CFG_HAS_ERRORS, m_hasErrors.isSelected());
        settings.addBoolean(MMCoordinateScanNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
        settings.addBoolean(MMCoordinateScanNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
        settings.addBoolean(MMCoordinateScanNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());
        settings.addBoolean(MMCoordinateScanNodeModel.CFG_INCLUDE_LOG, m_includeLog.isSelected());        

        try {
            Object columnName_setObject
                    = null;

            // The column combo is never made editable, so this normally reads the selected
            // DataColumnSpec. With nothing selected, toString throws and the copied key is left as
            // it was.
            if (m_columnName_ComboBox.isEditable()) {
                columnName_setObject
                        = m_columnName_ComboBox.getEditor().getItem();                
            } else {
                columnName_setObject
                        = m_columnName_ComboBox.getSelectedItem();               
            }

            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString(MMCoordinateScanNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec) columnName_setObject).getName());
            } else {
                // A value that is not a DataColumnSpec, such as typed editor text, is stored
                // through its toString.
                settings.addString(MMCoordinateScanNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
            }
        } catch (Exception e) {
        }

        // If a combo has no selection, toString throws and the key gets an empty string instead.
        try {
            // The force field combo is never editable, so the selected allowed entry is what gets
            // written.
            if (m_forceField_ComboBox.isEditable()) {
                settings.addString(MMCoordinateScanNodeModel.CFG_FORCE_FIELD, m_forceField_ComboBox.getEditor().getItem().toString());
            } else {
                settings.addString(MMCoordinateScanNodeModel.CFG_FORCE_FIELD, m_forceField_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(MMCoordinateScanNodeModel.CFG_FORCE_FIELD, "");
        }

        try {
            if (m_solvent_ComboBox.isEditable()) {
                settings.addString(MMCoordinateScanNodeModel.CFG_SOLVENT, m_solvent_ComboBox.getEditor().getItem().toString());
            } else {
                settings.addString(MMCoordinateScanNodeModel.CFG_SOLVENT, m_solvent_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(MMCoordinateScanNodeModel.CFG_SOLVENT, "");
        }

        try {
            if (m_electrostatics_ComboBox.isEditable()) {
                settings.addString(MMCoordinateScanNodeModel.CFG_ELECTROSTATICS, m_electrostatics_ComboBox.getEditor().getItem().toString());
            } else {
                settings.addString(MMCoordinateScanNodeModel.CFG_ELECTROSTATICS, m_electrostatics_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(MMCoordinateScanNodeModel.CFG_ELECTROSTATICS, "");
        }

        // Numeric fields such as the dielectric constant are stored as raw text without parsing.
        settings.addString(MMCoordinateScanNodeModel.CFG_DIELECTRIC_CONSTANT, m_dielectricConstant.getText());

        try {
            if (m_chargeType_ComboBox.isEditable()) {
                settings.addString(MMCoordinateScanNodeModel.CFG_CHARGE_TYPE, m_chargeType_ComboBox.getEditor().getItem().toString());
            } else {
                settings.addString(MMCoordinateScanNodeModel.CFG_CHARGE_TYPE, m_chargeType_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(MMCoordinateScanNodeModel.CFG_CHARGE_TYPE, "");
        }

        try {
            if (m_minalgo_ComboBox.isEditable()) {
                settings.addString(MMCoordinateScanNodeModel.CFG_MINIMIZATION_ALGORITHM, m_minalgo_ComboBox.getEditor().getItem().toString());
            } else {
                settings.addString(MMCoordinateScanNodeModel.CFG_MINIMIZATION_ALGORITHM, m_minalgo_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(MMCoordinateScanNodeModel.CFG_MINIMIZATION_ALGORITHM, "");
        }

        settings.addString(MMCoordinateScanNodeModel.CFG_MAX_NUM_MIN_STEPS, m_maxNumMinSteps.getText());

        try {
            if (m_convergeOn_ComboBox.isEditable()) {
                settings.addString(MMCoordinateScanNodeModel.CFG_CONVERGE_ON, m_convergeOn_ComboBox.getEditor().getItem().toString());
            } else {
                settings.addString(MMCoordinateScanNodeModel.CFG_CONVERGE_ON, m_convergeOn_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(MMCoordinateScanNodeModel.CFG_CONVERGE_ON, "");
        }

        settings.addString(MMCoordinateScanNodeModel.CFG_CONVERGENCE_THRESHOLD, m_convThreshold.getText());

        try {
            if (m_cutoffType_ComboBox.isEditable()) {
                settings.addString(MMCoordinateScanNodeModel.CFG_CUTOFF_TYPE, m_cutoffType_ComboBox.getEditor().getItem().toString());
            } else {
                settings.addString(MMCoordinateScanNodeModel.CFG_CUTOFF_TYPE, m_cutoffType_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(MMCoordinateScanNodeModel.CFG_CUTOFF_TYPE, "");
        }

        // Cutoff texts are saved even while disabled. With Normal, Extended or None they therefore
        // hold that type's presets, unless loadSettingsFrom put stored numbers into them.
        settings.addString(MMCoordinateScanNodeModel.CFG_VAN_DER_WAALS, m_vanDerWaals.getText());

        settings.addString(MMCoordinateScanNodeModel.CFG_ELECTRO_CUTOFF, m_electroCutoff.getText());

        settings.addString(MMCoordinateScanNodeModel.CFG_HBOND_CUTOFF, m_hbondCutoff.getText());

        // dataURL_String is the value finally stored, and tmpURL_String holds the raw combo text.
        String sbcFileName_dataURL_String
                = "";

        String sbcFileName_tmpURL_String
                = "";

        URL sbcFileName_dataURL
                = null;

        // The SBC text is first read as a URL and only its file part is kept, so
        // file:/data/run/a.sbc is stored as /data/run/a.sbc. A plain path has no protocol, fails
        // URL parsing and is handled in the catch branch.
        try {
            if (m_sbcFileName_ComboBox.isEditable()) {
                if (m_sbcFileName_ComboBox.getEditor().getItem().toString().trim().length() > 0) {
                    sbcFileName_tmpURL_String
                            = m_sbcFileName_ComboBox.getEditor().getItem().toString();
                }
            } else if (m_sbcFileName_ComboBox.getSelectedItem().toString().trim().length() > 0) {
                sbcFileName_tmpURL_String = m_sbcFileName_ComboBox.getSelectedItem().toString();
            }

            if (sbcFileName_tmpURL_String != null && sbcFileName_tmpURL_String.trim().length() > 0) {
                sbcFileName_dataURL
                        = new URL(sbcFileName_tmpURL_String);

                // getFile drops the protocol and keeps the path plus any query part.
                sbcFileName_dataURL_String
                        = sbcFileName_dataURL.getFile();
            }
        } catch (Exception e) {
            // Both strings are cleared and the combo text is read again, since the failure may
            // have come before or after the text was first read.
            sbcFileName_tmpURL_String
                    = "";

            sbcFileName_dataURL_String
                    = "";

            File tmp
                    = null;

            // In the catch branch a plain path is made absolute and turned into a file URL.
            // Elsewhere /data/a.sbc becomes file:/data/a.sbc and comes back as /data/a.sbc. On
            // Windows the path is stored as typed, because the URL file part of C:\run\a.sbc would
            // read /C:/run/a.sbc. A drive letter such as C: is parsed as an unknown URL protocol,
            // so Windows paths always land here.
            if (m_sbcFileName_ComboBox.isEditable()) {
                if (m_sbcFileName_ComboBox.getEditor().getItem().toString().trim().length() > 0) {
                    sbcFileName_tmpURL_String
                            = m_sbcFileName_ComboBox.getEditor().getItem().toString();
                }
            } else if (m_sbcFileName_ComboBox.getSelectedItem().toString().trim().length() > 0) {
                sbcFileName_tmpURL_String = m_sbcFileName_ComboBox.getSelectedItem().toString();
            }

            // If toURL fails, the stored value stays the empty string set above.
            try {
                // getAbsoluteFile resolves a relative path against the working directory. Off
                // Windows, a.sbc with /work as working directory is stored as /work/a.sbc.
                if (sbcFileName_tmpURL_String != null && sbcFileName_tmpURL_String.trim().length() > 0) {
                    tmp
                            = new File(sbcFileName_tmpURL_String);

                    sbcFileName_dataURL
                            = tmp.getAbsoluteFile().toURL();

                    if (MAEFileUtils.isWindows) {
                        sbcFileName_dataURL_String
                                = tmp.toString();
                    } else {
                        sbcFileName_dataURL_String
                                = sbcFileName_dataURL.getFile();
                    }
                }
            } catch (java.net.MalformedURLException e2) {
            }
        }

        // Same storing rule for the first coordinate's column. Nothing is written when the combo
        // has no selection.
        try {
            Object columnName_setObject
                    = null;

            if (m_columnName_Coordinate1.isEditable()) {
                columnName_setObject
                        = m_columnName_Coordinate1.getEditor().getItem();                
            } else {
                columnName_setObject
                        = m_columnName_Coordinate1.getSelectedItem();               
            }

            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString(MMCoordinateScanNodeModel.CFG_COLUMN_NAME_COORD_1, ((DataColumnSpec) columnName_setObject).getName());
            } else {
                settings.addString(MMCoordinateScanNodeModel.CFG_COLUMN_NAME_COORD_1, columnName_setObject.toString());
            }
        } catch (Exception e) {
        }

        // Saved even while the second coordinate is off, so its column choice survives toggling
        // the check box.
        try {
            Object columnName_setObject
                    = null;

            if (m_columnName_Coordinate2.isEditable()) {
                columnName_setObject
                        = m_columnName_Coordinate2.getEditor().getItem();                
            } else {
                columnName_setObject
                        = m_columnName_Coordinate2.getSelectedItem();               
            }

            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString(MMCoordinateScanNodeModel.CFG_COLUMN_NAME_COORD_2, ((DataColumnSpec) columnName_setObject).getName());
            } else {
                settings.addString(MMCoordinateScanNodeModel.CFG_COLUMN_NAME_COORD_2, columnName_setObject.toString());
            }
        } catch (Exception e) {
        }

        // The SBC value is written even when blank, so clearing the field stores an empty string
        // rather than keeping the copied value.
        settings.addString(MMCoordinateScanNodeModel.CFG_SBC_FILE_NAME, sbcFileName_dataURL_String);
        
        settings.addBoolean(MMCoordinateScanNodeModel.CFG_USE_COLUMN_COORD_1, m_useColumn1.isSelected());
        
        settings.addBoolean(MMCoordinateScanNodeModel.CFG_USE_COLUMN_COORD_2, m_useColumn2.isSelected());
        
        // num_coords1 stays in scope for the comparison with the second list and for the
        // coordinate-type check below.
        int num_coords1
                = 0;
        int num_coords2
                = 0;

        String str_1
                = m_inputCoordinate1.getText().trim();
        // Atom indices are split on spaces, commas and tabs, so "1, 2,5" gives three tokens. Every
        // token must parse as an int, so 1.5 rejects the whole list, and there must be two to four
        // tokens. Empty text skips this check and leaves the count at 0.
        if (!str_1.equals("") && (str_1 != null)) {
            StringTokenizer st1
                    = new StringTokenizer(str_1, " ,\t");
            while (st1.hasMoreTokens()) {
                try {
                    // parseInt also accepts a sign, so -3 or +3 count as tokens. Only the count is
                    // kept, not the values.
                    int test
                            = Integer.parseInt(st1.nextToken());

                    num_coords1++;
                } catch (NumberFormatException e) // entry is not an integer
                {
                    throw new InvalidSettingsException("First coordinate to scan does not contain 2,3 or 4 integers");
                }            
            }
            if (num_coords1 < 2 || num_coords1 > 4) {
                throw new InvalidSettingsException("First coordinate to scan does not contain 2,3 or 4 integers");
            }
        }
        // The list is stored exactly as typed, separators included. Only the checks above look at
        // its tokens.
        settings.addString(MMCoordinateScanNodeModel.CFG_COORDINATE_LIST_1, m_inputCoordinate1.getText());

        // Trimmed only for the checks. The untrimmed text is what gets stored below.
        String str_2
                = m_inputCoordinate2.getText().trim();
        // The second list is checked only while the second coordinate is in use. It must have the
        // same count as the first list, so 1 2 with 3 4 5 fails. A first list left empty counts 0,
        // so any non-empty second list fails as well.
        if (!str_2.equals("") && (str_2 != null) && m_useSecondCoord.isSelected()) {
            StringTokenizer st2
                    = new StringTokenizer(str_2, " ,\t");
            while (st2.hasMoreTokens()) {
                try {
                    int test
                            = Integer.parseInt(st2.nextToken());
                    num_coords2++;
                } catch (NumberFormatException e) // entry is not an integer
                {
                    throw new InvalidSettingsException("Second coordinate to scan does not contain 2,3 or 4 integers");
                }            
            }
            // The same range of two to four indices applies as for the first list.
            if (num_coords2 < 2 || num_coords2 > 4) {
                throw new InvalidSettingsException("Second coordinate to scan does not contain 2,3 or 4 integers");
            }
            if (num_coords2 != num_coords1) { //  entries of two coordinates must be same type (Distance, Angle, etc.)
                throw new InvalidSettingsException("First and second coordinates to scan must be of the same type: Distance (two integers), Angle (three integers) or Dihedral (four integers");
            }
        }
        // Stored as typed even when the second coordinate is off or the list is empty.
        settings.addString(MMCoordinateScanNodeModel.CFG_COORDINATE_LIST_2, m_inputCoordinate2.getText());        
        
        // cross-check coordinate type (eg "Distance" contains two integers) vs. number of integers for coordinate to scan
        String coordType = m_coordType_ComboBox.getSelectedItem().toString();
        // The count is compared with the coordinate type only when the first coordinate is typed
        // in rather than taken from a column. Distance needs 2 indices, Angle 3 and Dihedral 4. An
        // empty list counts 0 and fails all three types, so in this mode a list is required to
        // save.
        if (!m_useColumn1.isSelected()) {
        if (coordType.equals("Distance") && (num_coords1 != 2)) {
            throw new InvalidSettingsException("Coordinate type 'Distance' must specify 2 integers");
        }
        if (coordType.equals("Angle") && (num_coords1 != 3)) {
            throw new InvalidSettingsException("Coordinate type 'Angle' must specify 3 integers");
        }
        if (coordType.equals("Dihedral") && (num_coords1 != 4)) {
            throw new InvalidSettingsException("Coordinate type 'Dihedral' must specify 4 integers");
        }
        } 

        // Written only after all the count checks have passed.
        settings.addString(MMCoordinateScanNodeModel.CFG_COORD_TYPE, coordType);        

        // Stored as initial, final, increment at indices 0, 1 and 2. loadSettingsFrom reads the
        // same positions.
        double[] vals1
                = new double[3];
        try {
            // parseDouble ignores leading and trailing whitespace and accepts forms such as 1e1,
            // NaN and Infinity. An empty field throws, and the save stops with that field's
            // message.
            vals1[0]=Double.parseDouble(m_initial1.getText());
        } catch (NumberFormatException e)  {
            
            throw new InvalidSettingsException("Value entered for Initial (first coordinate to scan) is not a valid number");        
        } 
        try {
            vals1[1]=Double.parseDouble(m_final1.getText());
        } catch (NumberFormatException e)  {
            throw new InvalidSettingsException("Value entered for Final (first coordinate to scan) is not a valid number");        
        }  
        try {
            vals1[2]=Double.parseDouble(m_increment1.getText());
        } catch (NumberFormatException e)  {
            
            throw new InvalidSettingsException("Value entered for Increment (first coordinate to scan) is not a valid number");        
        } 
        
        // Stored as a three-entry double array that loadSettingsFrom reads back by index.
        settings.addDoubleArray(MMCoordinateScanNodeModel.CFG_COORDINATE_VALUES_1, vals1);
        
        // Second-coordinate values are parsed and stored even when the second coordinate is off.
        // Non-numeric or empty text there still blocks saving.
        double[] vals2
                = new double[3];
        // The same parsing rules apply as for the first coordinate.
        try {
            vals2[0]=Double.parseDouble(m_initial2.getText());
                        
        } catch (NumberFormatException e)  {
            
            throw new InvalidSettingsException("Value entered for Initial (second coordinate to scan) is not a valid number");        
        } 
        try {
            vals2[1]=Double.parseDouble(m_final2.getText());
                                    
        } catch (NumberFormatException e)  {
            throw new InvalidSettingsException("Value entered for Final (second coordinate to scan) is not a valid number");        
        }  
        try {
            vals2[2]=Double.parseDouble(m_increment2.getText());
        } catch (NumberFormatException e)  {
            
            throw new InvalidSettingsException("Value entered for Increment (second coordinate to scan) is not a valid number");        
        } 
        settings.addDoubleArray(MMCoordinateScanNodeModel.CFG_COORDINATE_VALUES_2, vals2);

        // The check box state is saved separately from the second list and values, which are
        // stored either way.
        settings.addBoolean(MMCoordinateScanNodeModel.CFG_USE_SECOND_COORD, m_useSecondCoord.isSelected());         
        
        // The job name is stored as plain text, and an empty name is allowed.
        settings.addString(MMCoordinateScanNodeModel.CFG_JOB_NAME, m_jobname.getText());
        // Uses the literal key hostname, matching the read in loadSettingsFrom.
        settings.addString("hostname", m_hostname_multiChooserPanel.getHostString());
    }
}
