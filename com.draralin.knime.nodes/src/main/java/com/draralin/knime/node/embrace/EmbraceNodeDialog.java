/*
 * Builds the Swing settings dialog for a KNIME node and moves values between its widgets and the
 * node's stored settings. The constructor creates every control, fills the fixed choice lists, and
 * lays them out on tabs named Potential, Substructure, Mini, eMBrAcE and Job control; it also
 * wires listeners such as the cutoff combo that fills or unlocks the three cutoff fields and the
 * browse button that records chosen files in a shared StringHistory. loadSettingsFrom rebuilds the
 * column list from the first input table spec, copies each stored value into its widget, and keeps
 * the settings object it was given. saveSettingsTo copies that kept object into the output first,
 * then writes every key again from the current widget state, turning the .sbc entry into a plain
 * path string. Keys are taken from EmbraceNodeModel constants, except the host string, which uses
 * the literal key "hostname" on both the load and the save side.
 */
package com.draralin.knime.node.embrace;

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
 * <code>NodeDialog</code> for the "Embrace" Node.
 */
public class EmbraceNodeDialog extends NodeDialogPane {

    /**
     * Width of the horizontal struts placed before, between and after the .sbc combo box and its
     * Browse button in the Substructure tab's row.
     */
    private static final int HORIZ_SPACE = 10;
    /**
     * Upper bound for the .sbc combo box's width; its minimum and preferred widths are fixed at
     * 350 in the constructor, so under a layout that honours sizes it grows only from 350 up to
     * this value.
     */
    private static final int PANEL_WIDTH = 500;


    /**
     * The listener attached near the end of the constructor restores default values to the check
     * boxes, the potential and minimization controls, the radio groups and the job name; it leaves
     * the input column, the force field, the .sbc file and the host choice as they are.
     */
    public JButton m_resetButton = new JButton("Reset to defaults");


    /**
     * Loaded from and saved under CFG_HAS_ERRORS, and cleared by the reset button.
     */
    private JCheckBox m_hasErrors;
    private JLabel hasErrors_label;
    JPanel hasErrors_panel;

    private JPanel m_columnName_panel;
    private JLabel m_columnName_label;
    /**
     * Holds DataColumnSpec objects rather than strings; loadSettingsFrom refills it on each load,
     * and saveSettingsTo stores the selected spec's name.
     */
    private JComboBox m_columnName_ComboBox;
    /**
     * Loaded from and saved under CFG_INCLUDE_LOG, and cleared by the reset button.
     */
    private JCheckBox m_includeLog;
    private JLabel includeLog_label;
    JPanel includeLog_panel;

    /**
     * Items come from EmbraceNodeModel.m_allowedFFLDs; the combo is never made editable here, so
     * saveSettingsTo takes its selected item.
     */
    private JComboBox m_forceField_ComboBox;
    private JLabel m_forceField_lab;

    /**
     * This combo and the other choice combos below start editable so a listener can be attached to
     * their editor documents, and the constructor later switches them to non-editable, so their
     * saved value is the selected list item.
     */
    private  JComboBox m_solvent_ComboBox;
    private JLabel m_solvent_lab;

    private  JComboBox m_electrostatics_ComboBox;
    private JLabel m_electrostatics_lab;

    /**
     * Numeric parameters in this dialog are kept as text; load and save move the strings as they
     * are, without parsing or range checks.
     */
    private  JTextField m_dielectricConstant;
    private JLabel dielectricConstant_label;
    JPanel dielectricConstant_panel;

    private  JComboBox m_chargeType_ComboBox;
    private JLabel m_chargeType_lab;

    /**
     * Selecting Normal, Extended or None writes fixed values into the three cutoff fields;
     * User-defined is the only choice that enables those fields for typing.
     */
    private  JComboBox m_cutoffType_ComboBox;
    private JLabel m_cutoffType_lab;

    /**
     * These three fields are enabled only while the cutoff type is User-defined, per the listener
     * on m_cutoffType_ComboBox.
     */
    private  JTextField m_vanDerWaals;
    private JLabel vanDerWaals_label;
    JPanel vanDerWaals_panel;

    private  JTextField m_electroCutoff;
    private JLabel electroCutoff_label;
    JPanel electroCutoff_panel;

    private  JTextField m_hbondCutoff;
    private JLabel hbondCutoff_label;
    JPanel hbondCutoff_panel;


    private JComboBox m_methodType_ComboBox;
    private JLabel m_methodType_lab;

    private  JTextField m_maxIterations;
    private JLabel maxIterations_label;
    JPanel maxIterations_panel;

    private JComboBox m_convergeOn_ComboBox;
    private JLabel m_convergeOn_lab;

    private  JTextField m_convThreshold;
    private JLabel convThreshold_label;
    JPanel convThreshold_panel;

    /**
     * Each radio button is saved as its own boolean key; the ButtonGroups built in the constructor
     * keep only one button of each group selected when the user clicks.
     */
    private JRadioButton m_energyDiffMode;
    private JRadioButton m_interactionEnergyMode;

    /**
     * Second ButtonGroup: which structures are saved, with Complexes only as the reset default.
     */
    private JRadioButton m_complexesOnly;
    private JRadioButton m_ligandsOnly;
    private JRadioButton m_receptorLigands;

    private  JTextField m_jobname;
    private JLabel jobname_label;
    JPanel jobname_panel;

    /**
     * Sole content of the Job control tab; its host string round-trips through the literal
     * settings key "hostname".
     */
    private  MyHostChooserPanel m_hostname_multiChooserPanel;

    /**
     * Editable; its list holds the converted .sbc history entries, and typed text is accepted as
     * well, so both load and save read the editor text.
     */
    private JComboBox  m_sbcFileName_ComboBox;

    private JLabel sbcFileName_lab;

    JButton browse_sbcFileName;
    
    /**
     * Converts each entry of the shared "embrace_sbcFileName_file" history into a display string
     * while keeping history order. A valid file: URL yields its file part, any other valid URL is
     * kept as typed, and a string that is not a URL is retried with a "file:" prefix; for example
     * "/data/a.sbc" fails as a URL, becomes "file:/data/a.sbc" and yields "/data/a.sbc". Entries
     * that fail both parses are dropped from the result.
     */
    static String[] getFileHistory_sbcFileName() {
        StringHistory h = StringHistory.getInstance("embrace_sbcFileName_file");
        Vector<String> validLoc = new Vector<String>();
        for (int l = 0; l < h.getHistory().length; l++) {
            String loc = h.getHistory()[l];
            URL url = null;
            try {
                url = new URL(loc);
                // The protocol test ignores case, so a FILE: prefix is handled like file:.
                if (url.getProtocol().equalsIgnoreCase("FILE")) {
                    File f = new File(url.getPath());
                    // getFile keeps the path and any query part and drops the protocol, so
                    // "file:/tmp/x.sbc" adds "/tmp/x.sbc".
                    validLoc.add(url.getFile());
                } else {  // not a file
                    validLoc.add(loc);
                }
            } catch (MalformedURLException mue) {  // we assume its a file
               try {
                   // Prefixing "file:" turns a bare path into a URL with the file protocol, so its
                   // path can be taken the same way as above.
                   url = new URL("file:" + loc);
                   if (url.getProtocol().equalsIgnoreCase("FILE")) {
                      File f = new File(url.getPath());
                      validLoc.add(url.getFile());
                   } else {
                      validLoc.add(loc);
                   }
                } catch (MalformedURLException e) {
                  // ignored
                  }
            }
        }
        // Passing a zero-length array lets toArray allocate a String array of exactly the
        // collected size; an empty history gives an empty array.
        return validLoc.toArray(new String[0]);
    }
    /**
     * Stays null until the constructor sets an .sbc filter near its end; the browse listener
     * applies it only when non-null.
     */
    private FileFilter m_sbcFileName_FileFilter = null;

    /**
     * topPanel is the Potential tab and wraps panel, which stacks that tab's controls;
     * loadSettingsFrom removes or re-adds the tab using topPanel.
     */
    JPanel topPanel = null, panel = null;

    /**
     * Read by the resize listener on panel: as initialized, spare space becomes padding on the
     * top, both sides and the bottom of topPanel.
     */
    boolean hasBorderOnBottom=true, hasNoXBorder=false, hasNoTopBorder=false;

    String newline = System.getProperty("line.separator");


    /**
     * New pane for configuring the node dialog.
     *
     * @param title of this pane.
     */
    protected EmbraceNodeDialog(String title) {
        // The resize listener centres panel inside topPanel by turning the spare space between
        // them into an EmptyBorder each time panel changes size.
        topPanel =  new JPanel();
        panel  = new JPanel();
        panel.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    Dimension ps = panel.getPreferredSize();
                    Dimension tps = topPanel.getSize();
                    // Worked example: topPanel 600x400 and panel preferring 500x300 give xdiff 100
                    // and ydiff 100; with div 2 every side gets 50, with div 4 (Windows) every
                    // side gets 25.
                    int xdiff=tps.width-ps.width, ydiff=tps.height - ps.height;
                    int div = (MAEFileUtils.isWindows ? 4 : 2);
                    int botBorder=0;
                    // Clamping with max keeps the bottom padding at zero when panel prefers more
                    // height than topPanel has, e.g. ydiff -40 gives 0.
                    if ( hasBorderOnBottom )
                        botBorder = Math.max(ydiff, 0) / div;
                    // Negative differences are zeroed so EmptyBorder never receives a negative
                    // inset from this listener; hasNoTopBorder also removes the top padding.
                    if (hasNoTopBorder || ydiff<0 ) ydiff=0;
                    if (xdiff<0) xdiff = 0;
                    if ( hasNoXBorder ) {
                        topPanel.setBorder(new EmptyBorder(ydiff/div, 0, botBorder, 0));
                    }
                    else
                        topPanel.setBorder(new EmptyBorder(ydiff/div, xdiff/div, botBorder , xdiff/div));
                }
            });
        // Zero padding until the first resize event computes real values.
        topPanel.setBorder(new EmptyBorder(0,0,0,0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add("Center", panel);
        // Potential is the first tab; tabs added later follow it in insertion order.
        super.addTab("Potential", topPanel);

    hasErrors_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    hasErrors_label = new JLabel("Has Errors");
    hasErrors_panel.add(hasErrors_label);
    // The check box state is loaded and saved under CFG_HAS_ERRORS.
    m_hasErrors= new JCheckBox();
    hasErrors_panel.add(m_hasErrors);

        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName_label = new JLabel("Column containing input :");
        m_columnName_ComboBox = new JComboBox();
        // The renderer displays the DataColumnSpec items that loadSettingsFrom puts into this
        // combo.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        // Width is bounded between 100 and 200 at a fixed height of 25 for layouts that honour
        // minimum and maximum sizes.
        m_columnName_ComboBox.setMinimumSize(new Dimension(100,25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200,25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);

      // Each control row is added in order to panel, whose vertical BoxLayout stacks them top to
      // bottom.
      panel.add(m_columnName_panel);

    includeLog_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    includeLog_label = new JLabel("Include Log in Output");
    includeLog_panel.add(includeLog_label);
    m_includeLog= new JCheckBox();
    includeLog_panel.add(m_includeLog);

	  panel.add(includeLog_panel);

        // Each choice control is a bordered row: a small filler panel and the label in one
        // FlowLayout box, then the combo box, all inside a horizontal Box.
        JPanel m_forceField_panel;
        Box forceField_fileBox;
        m_forceField_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_forceField_panel.setBorder(BorderFactory.createTitledBorder(
                             BorderFactory.createEtchedBorder(), ""));
        forceField_fileBox = Box.createHorizontalBox();
        // The model's allowed list is copied into the combo's items at construction, so later
        // changes to that list do not show in this combo.
        m_forceField_ComboBox = new JComboBox(EmbraceNodeModel.m_allowedFFLDs.toArray());


        JPanel forceField_stringChooserLabelBox = new JPanel();
        forceField_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel forceField_fillP = new JPanel();
        forceField_stringChooserLabelBox.add(forceField_fillP);

                m_forceField_lab = new JLabel("Force Field:");
                // The combo's maximum height follows the label font: a label 16 pixels tall allows
                // a combo up to 22 pixels tall.
                int cbHeight_forceField = m_forceField_lab.getPreferredSize().height + 6;
                m_forceField_ComboBox.setMaximumSize(new Dimension( 500 , cbHeight_forceField));
        forceField_stringChooserLabelBox.add(m_forceField_lab);
        JPanel forceField_flowBox = new JPanel(new FlowLayout());

        forceField_flowBox.add(forceField_stringChooserLabelBox);
        forceField_flowBox.add(m_forceField_ComboBox);
        forceField_fileBox.add(forceField_flowBox);
        m_forceField_panel.add(forceField_fileBox);

        m_forceField_ComboBox.addFocusListener(
        new FocusAdapter() {
        public void focusLost(FocusEvent e) {
            }
        }
        );

        Component editor_forceField = m_forceField_ComboBox.getEditor().getEditorComponent();
        if(editor_forceField instanceof JTextComponent) {
            Document d = ((JTextComponent)editor_forceField).getDocument();
            d.addDocumentListener(new DocumentListener(){

            public void changedUpdate(DocumentEvent e){
            }
            public void insertUpdate(DocumentEvent e){
            }
            public void removeUpdate(DocumentEvent e){
            }
            });
        }
      panel.add(m_forceField_panel);

        JPanel m_solvent_panel;
        Box solvent_fileBox;
        m_solvent_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_solvent_panel.setBorder(BorderFactory.createTitledBorder(
                             BorderFactory.createEtchedBorder(), ""));
        solvent_fileBox = Box.createHorizontalBox();
        // Starts empty; the solvent names are added near the end of the constructor, after the
        // combo is made non-editable.
        m_solvent_ComboBox = new JComboBox();
        m_solvent_ComboBox.setEditable(true);
        m_solvent_ComboBox .setToolTipText("Enter a string or select from one"
                                 );

        JPanel solvent_stringChooserLabelBox = new JPanel();
        solvent_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel solvent_fillP = new JPanel();
        solvent_stringChooserLabelBox.add(solvent_fillP);

                // Same sizing rule as the force field row: combo height capped at label height
                // plus 6, width at 500.
                m_solvent_lab = new JLabel("Solvent:");
                int cbHeight_solvent = m_solvent_lab.getPreferredSize().height + 6;
                m_solvent_ComboBox.setMaximumSize(new Dimension( 500 , cbHeight_solvent));
        solvent_stringChooserLabelBox.add(m_solvent_lab);
        JPanel solvent_flowBox = new JPanel(new FlowLayout());

        solvent_flowBox.add(solvent_stringChooserLabelBox);
        solvent_flowBox.add(m_solvent_ComboBox);
        solvent_fileBox.add(solvent_flowBox);
        m_solvent_panel.add(solvent_fileBox);

        m_solvent_ComboBox.addFocusListener(
        new FocusAdapter() {
        public void focusLost(FocusEvent e) {
            }
        }
        );

        Component editor_solvent = m_solvent_ComboBox.getEditor().getEditorComponent();
        if(editor_solvent instanceof JTextComponent) {
            Document d = ((JTextComponent)editor_solvent).getDocument();
            d.addDocumentListener(new DocumentListener(){

            public void changedUpdate(DocumentEvent e){
            }
            public void insertUpdate(DocumentEvent e){
            }
            public void removeUpdate(DocumentEvent e){
            }
            });
        }
      // Added after the force field row, so solvent is the next row down in the Potential tab.
      panel.add(m_solvent_panel);

        JPanel m_electrostatics_panel;
        Box electrostatics_fileBox;
        m_electrostatics_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_electrostatics_panel.setBorder(BorderFactory.createTitledBorder(
                             BorderFactory.createEtchedBorder(), ""));
        electrostatics_fileBox = Box.createHorizontalBox();
        // Items Constant dielectric, Distance-dependent and Force field defined are added later;
        // reset selects Constant dielectric.
        m_electrostatics_ComboBox = new JComboBox();
        m_electrostatics_ComboBox.setEditable(true);
        m_electrostatics_ComboBox .setToolTipText("Enter a string or select from one"
                                 );

        JPanel electrostatics_stringChooserLabelBox = new JPanel();
        electrostatics_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel electrostatics_fillP = new JPanel();
        electrostatics_stringChooserLabelBox.add(electrostatics_fillP);

                m_electrostatics_lab = new JLabel("Electrostatic treatment:");
                int cbHeight_electrostatics = m_electrostatics_lab.getPreferredSize().height + 6;
                m_electrostatics_ComboBox.setMaximumSize(new Dimension( 500 , cbHeight_electrostatics));
        electrostatics_stringChooserLabelBox.add(m_electrostatics_lab);
        JPanel electrostatics_flowBox = new JPanel(new FlowLayout());

        electrostatics_flowBox.add(electrostatics_stringChooserLabelBox);
        electrostatics_flowBox.add(m_electrostatics_ComboBox);
        electrostatics_fileBox.add(electrostatics_flowBox);
        m_electrostatics_panel.add(electrostatics_fileBox);

        m_electrostatics_ComboBox.addFocusListener(
        new FocusAdapter() {
        public void focusLost(FocusEvent e) {
            }
        }
        );

        Component editor_electrostatics = m_electrostatics_ComboBox.getEditor().getEditorComponent();
        if(editor_electrostatics instanceof JTextComponent) {
            Document d = ((JTextComponent)editor_electrostatics).getDocument();
            d.addDocumentListener(new DocumentListener(){

            public void changedUpdate(DocumentEvent e){
            }
            public void insertUpdate(DocumentEvent e){
            }
            public void removeUpdate(DocumentEvent e){
            }
            });
        }
      panel.add(m_electrostatics_panel);

      // Plain text field; its text is saved under CFG_DIELECTRIC_CONSTANT and reset to "1.0".
      dielectricConstant_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
      dielectricConstant_label = new JLabel("Dielectric Constant");
      dielectricConstant_panel.add(dielectricConstant_label);
      // Created with 15 columns, narrowed to 6 further down the constructor.
      m_dielectricConstant= new JTextField(15);
      dielectricConstant_panel.add(m_dielectricConstant);

	  panel.add(dielectricConstant_panel);

        JPanel m_chargeType_panel;
        Box chargeType_fileBox;
        m_chargeType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_chargeType_panel.setBorder(BorderFactory.createTitledBorder(
                             BorderFactory.createEtchedBorder(), ""));
        chargeType_fileBox = Box.createHorizontalBox();
        // Items Force field and Structure File are added later; reset selects Force field.
        m_chargeType_ComboBox = new JComboBox();
        m_chargeType_ComboBox.setEditable(true);
        m_chargeType_ComboBox .setToolTipText("Enter a string or select from one"
                                 );

        JPanel chargeType_stringChooserLabelBox = new JPanel();
        chargeType_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel chargeType_fillP = new JPanel();
        chargeType_stringChooserLabelBox.add(chargeType_fillP);

                m_chargeType_lab = new JLabel("Charges from:");
                int cbHeight_chargeType = m_chargeType_lab.getPreferredSize().height + 6;
                m_chargeType_ComboBox.setMaximumSize(new Dimension( 500 , cbHeight_chargeType));
        chargeType_stringChooserLabelBox.add(m_chargeType_lab);
        JPanel chargeType_flowBox = new JPanel(new FlowLayout());

        chargeType_flowBox.add(chargeType_stringChooserLabelBox);
        chargeType_flowBox.add(m_chargeType_ComboBox);
        chargeType_fileBox.add(chargeType_flowBox);
        m_chargeType_panel.add(chargeType_fileBox);

        m_chargeType_ComboBox.addFocusListener(
        new FocusAdapter() {
        public void focusLost(FocusEvent e) {
            }
        }
        );

        Component editor_chargeType = m_chargeType_ComboBox.getEditor().getEditorComponent();
        if(editor_chargeType instanceof JTextComponent) {
            Document d = ((JTextComponent)editor_chargeType).getDocument();
            d.addDocumentListener(new DocumentListener(){

            public void changedUpdate(DocumentEvent e){
            }
            public void insertUpdate(DocumentEvent e){
            }
            public void removeUpdate(DocumentEvent e){
            }
            });
        }
      panel.add(m_chargeType_panel);

        JPanel m_cutoffType_panel;
        Box cutoffType_fileBox;
        m_cutoffType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_cutoffType_panel.setBorder(BorderFactory.createTitledBorder(
                             BorderFactory.createEtchedBorder(), ""));
        cutoffType_fileBox = Box.createHorizontalBox();
        // Items Normal, Extended, None and User-defined are added later; the listener that reacts
        // to them is attached after this combo is made non-editable.
        m_cutoffType_ComboBox = new JComboBox();
        m_cutoffType_ComboBox.setEditable(true);
        m_cutoffType_ComboBox .setToolTipText("Enter a string or select from one"
                                 );

        JPanel cutoffType_stringChooserLabelBox = new JPanel();
        cutoffType_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel cutoffType_fillP = new JPanel();
        cutoffType_stringChooserLabelBox.add(cutoffType_fillP);

                m_cutoffType_lab = new JLabel("Cutoff:");
                int cbHeight_cutoffType = m_cutoffType_lab.getPreferredSize().height + 6;
                m_cutoffType_ComboBox.setMaximumSize(new Dimension( 500 , cbHeight_cutoffType));
        cutoffType_stringChooserLabelBox.add(m_cutoffType_lab);
        JPanel cutoffType_flowBox = new JPanel(new FlowLayout());

        cutoffType_flowBox.add(cutoffType_stringChooserLabelBox);
        cutoffType_flowBox.add(m_cutoffType_ComboBox);
        cutoffType_fileBox.add(cutoffType_flowBox);
        m_cutoffType_panel.add(cutoffType_fileBox);

        m_cutoffType_ComboBox.addFocusListener(
        new FocusAdapter() {
        public void focusLost(FocusEvent e) {
            }
        }
        );

        Component editor_cutoffType = m_cutoffType_ComboBox.getEditor().getEditorComponent();
        if(editor_cutoffType instanceof JTextComponent) {
            Document d = ((JTextComponent)editor_cutoffType).getDocument();
            d.addDocumentListener(new DocumentListener(){

            public void changedUpdate(DocumentEvent e){
            }
            public void insertUpdate(DocumentEvent e){
            }
            public void removeUpdate(DocumentEvent e){
            }
            });
        }
      panel.add(m_cutoffType_panel);

            // The three cutoff fields below are written and enabled or disabled by the cutoff type
            // listener, and each is saved verbatim as text.
            vanDerWaals_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            vanDerWaals_label = new JLabel("Van der Waals:");
            vanDerWaals_panel.add(vanDerWaals_label);
            m_vanDerWaals= new JTextField(15);
            vanDerWaals_panel.add(m_vanDerWaals);

            panel.add(vanDerWaals_panel);

            electroCutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            electroCutoff_label = new JLabel("Electrostatic:");
            electroCutoff_panel.add(electroCutoff_label);
            m_electroCutoff= new JTextField(15);
            electroCutoff_panel.add(m_electroCutoff);

            panel.add(electroCutoff_panel);

            hbondCutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            hbondCutoff_label = new JLabel("H-bond:");
            hbondCutoff_panel.add(hbondCutoff_label);
            m_hbondCutoff= new JTextField(15);
            hbondCutoff_panel.add(m_hbondCutoff);

            panel.add(hbondCutoff_panel);

        // Reused below to hold the .sbc combo's editor component.
        Component editor = null;
        //Begin Control for m_sbcFileName
        JPanel m_sbcFileName_panel;
        JPanel sbcFileName_fileBox;
        m_sbcFileName_panel = new JPanel();
        // The .sbc control is a titled panel with one FlowLayout row of glue, label box, strut,
        // combo, strut, Browse button and strut.
        m_sbcFileName_panel.setLayout(new BoxLayout(m_sbcFileName_panel, BoxLayout.Y_AXIS));
        m_sbcFileName_panel.setBorder(BorderFactory.createTitledBorder(
                            BorderFactory.createEtchedBorder()));

        sbcFileName_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JPanel sbcFileName_fileLabelBox;
        GridBagLayout sbcFileName_fileLabelBox_gridbag;
        GridBagConstraints sbcFileName_c;
        int buttonHeight_sbcFileName;
            browse_sbcFileName = new JButton( "Browse..." );
                // The combo's heights are set to the Browse button's preferred height so both line
                // up in the row.
                buttonHeight_sbcFileName = browse_sbcFileName.getPreferredSize().height;
            m_sbcFileName_ComboBox = new JComboBox();
            m_sbcFileName_ComboBox.setEditable(true);
            m_sbcFileName_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, buttonHeight_sbcFileName));
            m_sbcFileName_ComboBox.setMinimumSize(new Dimension(350, buttonHeight_sbcFileName));
            m_sbcFileName_ComboBox.setPreferredSize(new Dimension(350, buttonHeight_sbcFileName));
            // The combo is editable, so a typed path or URL is accepted as well as a history
            // entry.
            m_sbcFileName_ComboBox.setToolTipText("Enter an URL of an ASCII datafile, select from recent files, or browse");
            //------------------- file label
            sbcFileName_fileBox.add(Box.createHorizontalGlue());
            sbcFileName_fileLabelBox = new JPanel();
            sbcFileName_fileLabelBox_gridbag = new GridBagLayout();
            sbcFileName_c = new GridBagConstraints();
            sbcFileName_fileLabelBox.setLayout(sbcFileName_fileLabelBox_gridbag);
            // In the label box the filler gets weight 1 and RELATIVE width, and the label gets
            // weight 0 and REMAINDER, so extra width goes to the filler and the label sits at the
            // right end next to the combo.
            sbcFileName_c.gridwidth = GridBagConstraints.RELATIVE;
            sbcFileName_c.weightx = 1;
        JPanel sbcFileName_fillP = new JPanel();
            sbcFileName_fileLabelBox_gridbag.setConstraints(sbcFileName_fillP, sbcFileName_c);
            sbcFileName_fileLabelBox.add(sbcFileName_fillP);
            // Label for the row; the filter for .sbc files is attached to the chooser only after
            // the constructor sets it further down.
            sbcFileName_lab = new JLabel("Read .sbc File:");
            sbcFileName_c.weightx = 0;
            sbcFileName_c.gridwidth = GridBagConstraints.REMAINDER;
            sbcFileName_fileLabelBox_gridbag.setConstraints(sbcFileName_lab, sbcFileName_c);
            sbcFileName_fileLabelBox.add(sbcFileName_lab);
            sbcFileName_fileBox.add(sbcFileName_fileLabelBox);
            //---
            sbcFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
            sbcFileName_fileBox.add(m_sbcFileName_ComboBox );
            sbcFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
            sbcFileName_fileBox.add(browse_sbcFileName);
            sbcFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
            //---
        m_sbcFileName_panel.add(sbcFileName_fileBox);


          m_sbcFileName_ComboBox.addFocusListener(
           new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                }
            }
            );

           editor = m_sbcFileName_ComboBox.getEditor().getEditorComponent();
        if(editor instanceof JTextComponent) {
            Document d = ((JTextComponent)editor).getDocument();
            d.addDocumentListener(new DocumentListener(){

		    public void changedUpdate(DocumentEvent e){
		    }
		    public void insertUpdate(DocumentEvent e){
		    }
		    public void removeUpdate(DocumentEvent e){
		    }
            });
        }

        //Action Listeners
        browse_sbcFileName.addActionListener(new ActionListener() {
                // Takes the current text (editor text when editable, otherwise the selected item)
                // as the starting point for the file chooser.
                public void actionPerformed(ActionEvent e) {
                    String newFile = "";
                    boolean isEditable = m_sbcFileName_ComboBox.isEditable();
                    if ( isEditable )
                        newFile =  m_sbcFileName_ComboBox.getEditor().getItem().toString();
                    else {
                        newFile = m_sbcFileName_ComboBox.getSelectedItem().toString();
                    }

                    String[] hist = StringHistory.getInstance("embrace_sbcFileName_file").getHistory();
                    // getParent is null for an empty string or a bare name, e.g. "" or "a.sbc",
                    // which sends control to the plain JFileChooser with its default directory.
                    String absPath = (new File(newFile)).getParent();
                    JFileChooser chooser;
                    if ( absPath != null ) {
                        // When the text's parent directory exists, the chooser is opened at the
                        // text itself, e.g. "/data/run/a.sbc" with /data/run present.
                        if ( newFile != null && newFile.length() > 0
                             && new File(new File(newFile).getParent()).exists() ) {
                            chooser = new JFileChooser(newFile);
                        }
                        else
                            if (hist.length > 0) {
                                absPath = new File(hist[0]).getParent();
                                newFile = hist[0];
                                File histFile = new File(hist[0]);
                                // start in the parent directory unless the last entry is an existing directory
                                if ( (!histFile.exists() || histFile.isFile()) && absPath != null && new File(absPath).exists() )
                                    newFile = absPath;
                                chooser = new JFileChooser(newFile);
                            }
                            else
                                chooser = new JFileChooser(newFile);
                    }
                    else
                        chooser = new JFileChooser();
                    // Restricts the listing to the .sbc filter once the constructor has set it.
                    if ( m_sbcFileName_FileFilter != null )
                        chooser.setFileFilter(m_sbcFileName_FileFilter);
                    // getPanel().getParent() is used as the dialog's parent component so the
                    // chooser is modal over the dialog's window.
                    int returnVal =  chooser.showOpenDialog(getPanel().getParent());
                    if( returnVal == JFileChooser.APPROVE_OPTION) {
                        String path;
                        try {
                            // Any exception while reading the chosen file replaces the path with a
                            // fixed error text; either way path is non-null, so the block below
                            // runs on every approval.
                            path = chooser.getSelectedFile().getAbsoluteFile().toString();
                        }
                        catch( Exception e2 ) {
                            path = "<Error: Couldn't get filename from chooser>";
                        }
                        if ( path != null ) {
                            // The chosen path is placed in the combo list via
                            // MAEFileUtils.addItemAtBeginning, selected, and recorded in the
                            // shared history so getFileHistory_sbcFileName offers it on the next
                            // load.
                            MAEFileUtils.addItemAtBeginning(m_sbcFileName_ComboBox, path );
                            m_sbcFileName_ComboBox.setSelectedItem(path);
                            StringHistory.getInstance("embrace_sbcFileName_file").add(path);
                        }
                    }
                    // After every browse, approved or cancelled, the combo is set editable again.
                    boolean  m_sbcFileName_ComboBox_editable = true;
                    m_sbcFileName_ComboBox.setEditable(m_sbcFileName_ComboBox_editable);
                }
            });
        // Whenever the combo fires an action, its text is recorded in the shared history; an empty
        // editor falls back to the selected item, and if both are empty nothing is recorded.
        m_sbcFileName_ComboBox.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    String str = m_sbcFileName_ComboBox.getEditor().getItem().toString();
                    if (str== null || str.length()==0) {
                        if ( m_sbcFileName_ComboBox.getSelectedItem() != null )
                            str = m_sbcFileName_ComboBox.getSelectedItem().toString();
                    }
                    if ( str != null && str.length() > 0 ) {
                        StringHistory.getInstance("embrace_sbcFileName_file").add(str);
                    }
                }
            });
        //End Control for m_sbcFileName
        JPanel m_methodType_panel;
        // Method row for the Mini tab; it is added to miniPanel later, not to panel.
        Box methodType_fileBox;
        m_methodType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_methodType_panel.setBorder(BorderFactory.createTitledBorder(
                             BorderFactory.createEtchedBorder(), ""));
        methodType_fileBox = Box.createHorizontalBox();
        // Items PRCG, TNCG, OSVM, SD, FMNR, LBFGS and Optimal are added later; reset selects PRCG.
        m_methodType_ComboBox = new JComboBox();
        m_methodType_ComboBox.setEditable(true);
        m_methodType_ComboBox .setToolTipText("Enter a string or select from one"
                                 );

        JPanel methodType_stringChooserLabelBox = new JPanel();
        methodType_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel methodType_fillP = new JPanel();
        methodType_stringChooserLabelBox.add(methodType_fillP);

                m_methodType_lab = new JLabel("Method:");
                int cbHeight_methodType = m_methodType_lab.getPreferredSize().height + 6;
                m_methodType_ComboBox.setMaximumSize(new Dimension( 500 , cbHeight_methodType));
        methodType_stringChooserLabelBox.add(m_methodType_lab);
        JPanel methodType_flowBox = new JPanel(new FlowLayout());

        methodType_flowBox.add(methodType_stringChooserLabelBox);
        methodType_flowBox.add(m_methodType_ComboBox);
        methodType_fileBox.add(methodType_flowBox);
        m_methodType_panel.add(methodType_fileBox);

        m_methodType_ComboBox.addFocusListener(
        new FocusAdapter() {
        public void focusLost(FocusEvent e) {
            }
        }
        );

        Component editor_methodType = m_methodType_ComboBox.getEditor().getEditorComponent();
        if(editor_methodType instanceof JTextComponent) {
            Document d = ((JTextComponent)editor_methodType).getDocument();
            d.addDocumentListener(new DocumentListener(){

            public void changedUpdate(DocumentEvent e){
            }
            public void insertUpdate(DocumentEvent e){
            }
            public void removeUpdate(DocumentEvent e){
            }
            });
        }

            // Maximum iterations field, shown on the Mini tab and reset to "500".
            maxIterations_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            maxIterations_label = new JLabel("Maximum iterations");
            maxIterations_panel.add(maxIterations_label);
            m_maxIterations= new JTextField(15);
            maxIterations_panel.add(m_maxIterations);

        JPanel m_convergeOn_panel;
        Box convergeOn_fileBox;
        m_convergeOn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_convergeOn_panel.setBorder(BorderFactory.createTitledBorder(
                             BorderFactory.createEtchedBorder(), ""));
        convergeOn_fileBox = Box.createHorizontalBox();
        // Items Gradient, Energy, Movement and Nothing are added later; reset selects Gradient.
        m_convergeOn_ComboBox = new JComboBox();
        m_convergeOn_ComboBox.setEditable(true);
        m_convergeOn_ComboBox .setToolTipText("Enter a string or select from one"
                                 );

        JPanel convergeOn_stringChooserLabelBox = new JPanel();
        convergeOn_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel convergeOn_fillP = new JPanel();
        convergeOn_stringChooserLabelBox.add(convergeOn_fillP);

                m_convergeOn_lab = new JLabel("Converge on:");
                int cbHeight_convergeOn = m_convergeOn_lab.getPreferredSize().height + 6;
                m_convergeOn_ComboBox.setMaximumSize(new Dimension( 500 , cbHeight_convergeOn));
        convergeOn_stringChooserLabelBox.add(m_convergeOn_lab);
        JPanel convergeOn_flowBox = new JPanel(new FlowLayout());

        convergeOn_flowBox.add(convergeOn_stringChooserLabelBox);
        convergeOn_flowBox.add(m_convergeOn_ComboBox);
        convergeOn_fileBox.add(convergeOn_flowBox);
        m_convergeOn_panel.add(convergeOn_fileBox);

        m_convergeOn_ComboBox.addFocusListener(
        new FocusAdapter() {
        public void focusLost(FocusEvent e) {
            }
        }
        );

        Component editor_convergeOn = m_convergeOn_ComboBox.getEditor().getEditorComponent();
        if(editor_convergeOn instanceof JTextComponent) {
            Document d = ((JTextComponent)editor_convergeOn).getDocument();
            d.addDocumentListener(new DocumentListener(){

            public void changedUpdate(DocumentEvent e){
            }
            public void insertUpdate(DocumentEvent e){
            }
            public void removeUpdate(DocumentEvent e){
            }
            });
        }

            // Convergence threshold field, shown on the Mini tab and reset to "0.0500".
            convThreshold_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            convThreshold_label = new JLabel("Convergence threshold");
            convThreshold_panel.add(convThreshold_label);
            m_convThreshold= new JTextField(15);
            convThreshold_panel.add(m_convThreshold);

      // Created here but grouped and placed in the eMBrAcE tab's bordered panels further down.
      m_energyDiffMode = new JRadioButton("Energy difference mode");
      m_interactionEnergyMode = new JRadioButton("Interaction energy mode");

      m_complexesOnly = new JRadioButton("Complexes only");
      m_ligandsOnly = new JRadioButton("Ligands only");
      m_receptorLigands = new JRadioButton("Receptor, ligands and complexes");

            // Job name field and its row; its text is saved under CFG_JOB_NAME and reset to an
            // empty string.
            jobname_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            jobname_label = new JLabel("Job Name");
            jobname_panel.add(jobname_label);
            m_jobname= new JTextField(15);
            jobname_panel.add(m_jobname);

    // host chooser panel
    m_hostname_multiChooserPanel = new MyHostChooserPanel();
    // Starts the chooser at its default host; loadSettingsFrom later replaces this with the stored
    // "hostname" value.
    m_hostname_multiChooserPanel.updateToDefaultHost();
    JPanel hostname_panel = new JPanel(new BorderLayout());
    hostname_panel.add("Center", m_hostname_multiChooserPanel);
    // Added now, then removed and re-added after the other tabs so Job control ends up as the last
    // tab.
    super.addTab("Job control", hostname_panel);

    // Made non-editable only after the editor document listeners were attached above; from here on
    // setSelectedItem with a value not in the list leaves the selection unchanged, and save reads
    // getSelectedItem.
    m_solvent_ComboBox.setEditable(false);
    m_electrostatics_ComboBox.setEditable(false);
    m_chargeType_ComboBox.setEditable(false);
        m_cutoffType_ComboBox.setEditable(false);

        // Narrows the numeric fields from the 15 columns they were created with to 6.
        m_dielectricConstant.setColumns(6);
        m_vanDerWaals.setColumns(6);
        m_electroCutoff.setColumns(6);
        m_hbondCutoff.setColumns(6);

        ActionListener al = null;

        // Syncs the three cutoff fields with the chosen cutoff type. Example: Extended writes 8.0,
        // 20.0 and 4.0 and disables the fields; None writes 0.0 to all three; User-defined enables
        // the fields and keeps their current text for editing.
        m_cutoffType_ComboBox.addActionListener(
                                                al = new ActionListener() {
                                                        public void actionPerformed(ActionEvent e) {
                                                                // The comparisons use the exact item strings added
                                                                // below, so renaming an item requires changing the
                                                                // matching string here and in the reset listener.
                                                                boolean ud = m_cutoffType_ComboBox.getSelectedItem().equals("User-defined");
                                                                m_vanDerWaals.setEnabled(ud);
                                                                m_electroCutoff.setEnabled(ud);
                                                                m_hbondCutoff.setEnabled(ud);

                                                                if (m_cutoffType_ComboBox.getSelectedItem().equals("Normal")) {
                                                                        m_vanDerWaals.setText("7.0");
                                                                        m_electroCutoff.setText("12.0");
                                                                        m_hbondCutoff.setText("4.0");
                                                                }
                                                                else if (m_cutoffType_ComboBox.getSelectedItem().equals("None")) {
                                                                        m_vanDerWaals.setText("0.0");
                                                                        m_electroCutoff.setText("0.0");
                                                                        m_hbondCutoff.setText("0.0");
                                                                }
                                                                else if (m_cutoffType_ComboBox.getSelectedItem().equals("Extended")) {
                                                                        m_vanDerWaals.setText("8.0");
                                                                        m_electroCutoff.setText("20.0");
                                                                        m_hbondCutoff.setText("4.0");
                                                                }
                                                        }
                                                }
                                                );




        // Substructure tab: ssPanel inside sstopPanel, centred by a resize listener that puts half
        // the spare space on each side, e.g. 100 pixels spare width gives 50 left and 50 right.
        JPanel sstopPanel = new JPanel();
        JPanel ssPanel = new JPanel();
      ssPanel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
              Dimension ps = ssPanel.getPreferredSize();
              Dimension tps = sstopPanel.getSize();
              int xdiff=tps.width-ps.width, ydiff=tps.height - ps.height;
                          // Unlike the Potential tab, this listener always divides by 2 and has no
                          // Windows or per-side switches.
                          sstopPanel.setBorder(new EmptyBorder(ydiff/2, xdiff/2, ydiff/2, xdiff/2));
              }
            });
        sstopPanel.setBorder(new EmptyBorder(0,0,0,0));
        sstopPanel.setLayout(new BorderLayout());
        ssPanel.setLayout(new BoxLayout(ssPanel, BoxLayout.Y_AXIS));
        sstopPanel.add("Center", ssPanel);
        super.addTab("Substructure", sstopPanel);

    // Mini tab built the same way, holding the minimization method and convergence controls.
    JPanel miniTopPanel = new JPanel();
    JPanel miniPanel = new JPanel();
    miniPanel.addComponentListener(new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
          Dimension ps = miniPanel.getPreferredSize();
          Dimension tps = miniTopPanel.getSize();
          int xdiff=tps.width-ps.width, ydiff=tps.height - ps.height;
                      miniTopPanel.setBorder(new EmptyBorder(ydiff/2, xdiff/2, ydiff/2, xdiff/2));
          }
        });
    miniTopPanel.setBorder(new EmptyBorder(0,0,0,0));
    miniTopPanel.setLayout(new BorderLayout());
    miniPanel.setLayout(new BoxLayout(miniPanel, BoxLayout.Y_AXIS));
    miniTopPanel.add("Center", miniPanel);
    super.addTab("Mini", miniTopPanel);

    // eMBrAcE tab built the same way, holding the two radio button groups.
    JPanel embraceTopPanel = new JPanel();
    JPanel embracePanel = new JPanel();
    embracePanel.addComponentListener(new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
          Dimension ps = embracePanel.getPreferredSize();
          Dimension tps = embraceTopPanel.getSize();
          int xdiff=tps.width-ps.width, ydiff=tps.height - ps.height;
                      embraceTopPanel.setBorder(new EmptyBorder(ydiff/2, xdiff/2, ydiff/2, xdiff/2));
          }
        });
    embraceTopPanel.setBorder(new EmptyBorder(0,0,0,0));
    embraceTopPanel.setLayout(new BorderLayout());
    embracePanel.setLayout(new BoxLayout(embracePanel, BoxLayout.Y_AXIS));
    embraceTopPanel.add("Center", embracePanel);
    super.addTab("eMBrAcE", embraceTopPanel);

    // The .sbc file row built earlier is the only content placed in the Substructure tab.
    ssPanel.add(m_sbcFileName_panel);

	    // Set only now, after the browse listener exists; that listener reads the field when
	    // clicked, so it sees this filter.
	    m_sbcFileName_FileFilter = new SKFileFilter(new String[] {".sbc"} ,  "SBC Files");

    // Mini tab rows, top to bottom: method, maximum iterations, converge on, threshold.
    miniPanel.add(m_methodType_panel);
    miniPanel.add(maxIterations_panel);
    miniPanel.add(m_convergeOn_panel);
    miniPanel.add(convThreshold_panel);

    // Same switch to non-editable as the Potential combos, done after their editor listeners were
    // attached.
    m_methodType_ComboBox.setEditable(false);

    m_convergeOn_ComboBox.setEditable(false);

    m_maxIterations.setColumns(6);

    m_convThreshold.setColumns(6);

    // Groups the two association energy modes so a click on one deselects the other.
    ButtonGroup bg = new ButtonGroup();
          bg.add(m_energyDiffMode);
          bg.add(m_interactionEnergyMode);


    // The titled border labels the panel holding the two mode buttons.
    Border border=BorderFactory.createTitledBorder(" Association energy mode ");

    JPanel assEnergyModePanel = new JPanel();

    assEnergyModePanel.setBorder(border);


    assEnergyModePanel.setLayout(new BoxLayout(assEnergyModePanel, BoxLayout.Y_AXIS));

    assEnergyModePanel.add(m_energyDiffMode);

    assEnergyModePanel.add(m_interactionEnergyMode);

    embracePanel.add(assEnergyModePanel);

          // The bg variable is reused for a second, independent group of three buttons.
          bg = new ButtonGroup();

          bg.add(m_complexesOnly);
          bg.add(m_ligandsOnly);
          bg.add(m_receptorLigands);


    // Second titled panel, for the structures saved choices.
    border=BorderFactory.createTitledBorder(" Structures saved ");
    JPanel structSavedPanel = new JPanel();
    structSavedPanel.setBorder(border);
    structSavedPanel.setLayout(new BoxLayout(structSavedPanel, BoxLayout.Y_AXIS));
    structSavedPanel.add(m_complexesOnly);
    structSavedPanel.add(m_ligandsOnly);
    structSavedPanel.add(m_receptorLigands);

    embracePanel.add(structSavedPanel);


      // Removing and re-adding moves Job control after Substructure, Mini and eMBrAcE.
      super.removeTab("Job control");
      super.addTab("Job control", hostname_panel);


        // Fixed choice lists; the cutoff listener and the reset button select by these exact
        // strings.
        m_solvent_ComboBox.addItem("None");
        m_solvent_ComboBox.addItem("CHCL3");
        m_solvent_ComboBox.addItem("Water");
        m_solvent_ComboBox.addItem("Octanol");
        m_electrostatics_ComboBox.addItem("Constant dielectric");
        m_electrostatics_ComboBox.addItem("Distance-dependent");
        m_electrostatics_ComboBox.addItem("Force field defined");

        m_chargeType_ComboBox.addItem("Force field");
        m_chargeType_ComboBox.addItem("Structure File");

        // The first three cutoff names are the ones the cutoff listener maps to preset values.
        m_cutoffType_ComboBox.addItem("Normal");
        m_cutoffType_ComboBox.addItem("Extended");
        m_cutoffType_ComboBox.addItem("None");
        m_cutoffType_ComboBox.addItem("User-defined");

        m_methodType_ComboBox.addItem("PRCG");
        m_methodType_ComboBox.addItem("TNCG");
        m_methodType_ComboBox.addItem("OSVM");
        m_methodType_ComboBox.addItem("SD");
        m_methodType_ComboBox.addItem("FMNR");
        m_methodType_ComboBox.addItem("LBFGS");
        m_methodType_ComboBox.addItem("Optimal");

        m_convergeOn_ComboBox.addItem("Gradient");
        m_convergeOn_ComboBox.addItem("Energy");
        m_convergeOn_ComboBox.addItem("Movement");
        m_convergeOn_ComboBox.addItem("Nothing");

    // Restores defaults on click; setting the cutoff type to Normal is followed by explicit 7.0,
    // 12.0 and 4.0, the same values the cutoff listener writes for Normal, so the fields end the
    // same whether or not that listener runs.
    m_resetButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {

        m_hasErrors.setSelected(false);

        m_includeLog.setSelected(false);

        m_solvent_ComboBox.setSelectedItem("None");
        m_electrostatics_ComboBox.setSelectedItem("Constant dielectric");
        m_dielectricConstant.setText("1.0");
        m_chargeType_ComboBox.setSelectedItem("Force field");
        m_cutoffType_ComboBox.setSelectedItem("Normal");
        m_vanDerWaals.setText("7.0");
        m_electroCutoff.setText("12.0");
        m_hbondCutoff.setText("4.0");
        m_methodType_ComboBox.setSelectedItem("PRCG");
        m_maxIterations.setText("500");
        m_convergeOn_ComboBox.setSelectedItem("Gradient");
        m_convThreshold.setText("0.0500");
        // Both members of each group are set explicitly so the stored booleans are consistent
        // after a later save.
        m_energyDiffMode.setSelected(true);
        m_interactionEnergyMode.setSelected(false);

        m_complexesOnly.setSelected(true);
        m_ligandsOnly.setSelected(false);
        m_receptorLigands.setSelected(false);

        m_jobname.setText("");
        }
        });

    JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    resetButtonPanel.add(m_resetButton);

  }

    /**
     * The settings seen by the last loadSettingsFrom call; saveSettingsTo copies all of their keys
     * first so any key this dialog does not write is carried over unchanged.
     */
    private NodeSettingsRO _settings = null;

    /**
     * The input table specs from the last loadSettingsFrom call.
     */
    private DataTableSpec[] _specs = null;

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
        // Kept for saveSettingsTo; this field stays null only if the dialog saves before any load.
        _settings = settings;
        _specs = specs;

        // A missing or mistyped key throws InvalidSettingsException, which is rethrown below as
        // NotConfigurableException; every read after that key is then skipped.
        try {
      m_hasErrors.setSelected(settings.getBoolean(EmbraceNodeModel.CFG_HAS_ERRORS));

            // Placeholder column name kept when the stored name cannot be read; it rarely matches
            // a real column, so the fallback below usually applies then.
            String selColName_columnName = "** Unknown column **";
            try {
                selColName_columnName = settings.getString(EmbraceNodeModel.CFG_COLUMN_NAME);
            } catch (Exception e) {
                // keep the placeholder if the setting is missing or invalid
            }

            // The column list is rebuilt on every load so it reflects the current input spec.
            m_columnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName = null;
            // Only the first input table is scanned; no specs gives an empty column list.
            DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
            // MaestroValue is the only filter class, so the isCompatible branch below is the one
            // used; a StringValue filter would instead require an exact preferred value class.
            Class<? extends DataValue>[] m_filterClasses_columnName = new Class[] {MaestroValue.class};
            for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType();
                for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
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
                        // Stops at the first matching filter class so each column is added at most
                        // once.
                        break;
                    }
                }
            }

            // Falls back to the last compatible column when the stored name is absent: stored
            // "mol" with columns A, B and C selects C; with no compatible columns nothing is
            // selected.
            if (selectMe_columnName != null) {
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
                int size = m_columnName_ComboBox.getItemCount();
                if ( size > 0 ) {
                    m_columnName_ComboBox.setSelectedIndex(size-1);
                    selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size-1)).getName();
                }
            }
      m_includeLog.setSelected(settings.getBoolean(EmbraceNodeModel.CFG_INCLUDE_LOG));
	    // The force field combo is non-editable, so a stored value that is not in the allowed list
	    // leaves the current selection unchanged.
	    m_forceField_ComboBox.setSelectedItem(settings.getString(EmbraceNodeModel.CFG_FORCE_FIELD));

            m_solvent_ComboBox.setSelectedItem(settings.getString(EmbraceNodeModel.CFG_SOLVENT));
            // Setting the editor item as well makes the stored text show even when the combo is
            // editable and the value is not in its list.
            if (m_solvent_ComboBox.getEditor() != null) {
                m_solvent_ComboBox.getEditor().setItem(settings.getString(EmbraceNodeModel.CFG_SOLVENT));
            }
            m_electrostatics_ComboBox.setSelectedItem(settings.getString(EmbraceNodeModel.CFG_ELECTRO));
            if (m_electrostatics_ComboBox.getEditor() != null) {
                m_electrostatics_ComboBox.getEditor().setItem(settings.getString(EmbraceNodeModel.CFG_ELECTRO));
            }
            m_dielectricConstant.setText(settings.getString(EmbraceNodeModel.CFG_DIELECTRIC_CONSTANT));
            m_chargeType_ComboBox.setSelectedItem(settings.getString(EmbraceNodeModel.CFG_CHARGE_TYPE));
            if (m_chargeType_ComboBox.getEditor() != null) {
                m_chargeType_ComboBox.getEditor().setItem(settings.getString(EmbraceNodeModel.CFG_CHARGE_TYPE));
            }
            m_cutoffType_ComboBox.setSelectedItem(settings.getString(EmbraceNodeModel.CFG_CUTOFF_TYPE));
            if (m_cutoffType_ComboBox.getEditor() != null) {
                m_cutoffType_ComboBox.getEditor().setItem(settings.getString(EmbraceNodeModel.CFG_CUTOFF_TYPE));
            }
            m_vanDerWaals.setText( settings.getString(EmbraceNodeModel.CFG_VAN_DER_WAALS));
            m_electroCutoff.setText(settings.getString(EmbraceNodeModel.CFG_ELECTRO_CUTOFF));
            m_hbondCutoff.setText(settings.getString(EmbraceNodeModel.CFG_HBOND_CUTOFF));
              // The .sbc list is refilled from the converted history on each load.
              String[] history_sbcFileName = getFileHistory_sbcFileName();
              File sbcFileName_file;
              m_sbcFileName_ComboBox.removeAllItems();
              for (String str: history_sbcFileName)
                  m_sbcFileName_ComboBox.addItem(str);
              // Clears any selection before the stored value is applied.
              m_sbcFileName_ComboBox.setSelectedIndex(-1);
              // containsKey guards the reads, so a missing .sbc key does not abort loading; blank
              // or whitespace-only values count as missing.
              if (settings.containsKey(EmbraceNodeModel.CFG_SBC_FILE_NAME) &&
                  settings.getString(EmbraceNodeModel.CFG_SBC_FILE_NAME) != null &&
                  settings.getString(EmbraceNodeModel.CFG_SBC_FILE_NAME).toString().trim().length() > 0) {
                  sbcFileName_file = new File(settings.getString(EmbraceNodeModel.CFG_SBC_FILE_NAME));
                  // The stored path goes through File.toString, which normalizes separators, e.g.
                  // "/data/x.sbc/" shows as "/data/x.sbc"; the editable combo accepts it even if
                  // it is not in the history.
                  m_sbcFileName_ComboBox.setSelectedItem(sbcFileName_file.toString());
              } else
                  if (m_sbcFileName_ComboBox.getItemCount() > 0) {
                      // With no stored file but a non-empty history, the combo shows empty text
                      // instead of a history entry.
                      m_sbcFileName_ComboBox.setSelectedItem("");
                      m_sbcFileName_ComboBox.getEditor().setItem("");
                  }
            m_methodType_ComboBox.setSelectedItem(settings.getString(EmbraceNodeModel.CFG_METHOD_TYPE));
            if (m_methodType_ComboBox.getEditor() != null) {
                m_methodType_ComboBox.getEditor().setItem(settings.getString(EmbraceNodeModel.CFG_METHOD_TYPE));
            }
            m_maxIterations.setText(settings.getString(EmbraceNodeModel.CFG_MAX_ITERATIONS));
            m_convergeOn_ComboBox.setSelectedItem(settings.getString(EmbraceNodeModel.CFG_CONVERGE_ON));
            if (m_convergeOn_ComboBox.getEditor() != null) {
                m_convergeOn_ComboBox.getEditor().setItem(settings.getString(EmbraceNodeModel.CFG_CONVERGE_ON));
            }
            m_convThreshold.setText(settings.getString(EmbraceNodeModel.CFG_CONVERGENCE_THRESHOLD));

            // The radio states are loaded as independent booleans; whichever is set last wins
            // inside its ButtonGroup if both are stored as true.
            m_energyDiffMode.setSelected(settings.getBoolean(EmbraceNodeModel.CFG_ENERGY_DIFF_MODE));
            m_interactionEnergyMode.setSelected(settings.getBoolean(EmbraceNodeModel.CFG_INTERACTION_ENERGY_MODE));

            m_complexesOnly.setSelected(settings.getBoolean(EmbraceNodeModel.CFG_COMPLEXES_ONLY));
            m_ligandsOnly.setSelected(settings.getBoolean(EmbraceNodeModel.CFG_LIGANDS_ONLY));
            m_receptorLigands.setSelected(settings.getBoolean(EmbraceNodeModel.CFG_RECEPTOR_LIGANDS));

            m_jobname.setText(settings.getString(EmbraceNodeModel.CFG_JOB_NAME));
      // The stored host string is applied with the model's logger, then the chooser's listeners
      // are notified so anything tracking its job count updates.
      m_hostname_multiChooserPanel.setFromHostString(settings.getString("hostname"), EmbraceNodeModel.logger);
      m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();

        } catch (InvalidSettingsException ex) {
            // Rethrown as NotConfigurableException, which keeps the dialog from opening with
            // partially loaded values.
            throw new NotConfigurableException(ex.getMessage());
        }

        // The Potential tab is kept only while panel has at least one visible child; otherwise the
        // tab is removed.
        Component[] comp_panel = panel.getComponents();
        boolean shouldShowTab = false;

        for( int i=0; i<comp_panel.length; i++)
        {
            if (comp_panel[i].isVisible()){

                shouldShowTab = true;
                break;
            }

        }

        if (shouldShowTab)
        {
        // The null check keeps the tab from being added twice on repeated loads.
        if (getTab("Potential")==null) {
            super.addTab("Potential", topPanel);
        }
        }
            else
                super.removeTab("Potential");



    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
        // Copying the loaded settings first means each addX below overwrites its key, while keys
        // not written here keep their loaded values.
        if ( _settings  != null ) {
            _settings.copyTo(settings);
        }
        settings.addBoolean(EmbraceNodeModel.CFG_HAS_ERRORS, m_hasErrors.isSelected());
        // Any exception while reading the column, such as an empty list whose selected item is
        // null, is swallowed, leaving the column key as copied from the loaded settings.
        try {
            Object columnName_setObject = null;
            if (m_columnName_ComboBox.isEditable()) {
                columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
            } else {
                columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }
            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString(EmbraceNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
            } else {
                settings.addString(EmbraceNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
            }
        } catch (Exception e) {
        }

        settings.addBoolean(EmbraceNodeModel.CFG_INCLUDE_LOG, m_includeLog.isSelected());
        try {
	    // The same editable-or-selected rule is used for every choice combo; a failure such as a
	    // null selection stores an empty string.
	    if (m_forceField_ComboBox.isEditable()) {
	        settings.addString(EmbraceNodeModel.CFG_FORCE_FIELD, m_forceField_ComboBox.getEditor().getItem().toString());
	    } else {
	        settings.addString(EmbraceNodeModel.CFG_FORCE_FIELD, m_forceField_ComboBox.getSelectedItem().toString());
	    }
        } catch (Exception ex) {
            settings.addString(EmbraceNodeModel.CFG_FORCE_FIELD, "");
        }
        try {
	    if (m_solvent_ComboBox.isEditable()) {
	        settings.addString(EmbraceNodeModel.CFG_SOLVENT, m_solvent_ComboBox.getEditor().getItem().toString());
	    } else {
	        settings.addString(EmbraceNodeModel.CFG_SOLVENT, m_solvent_ComboBox.getSelectedItem().toString());
	    }
        } catch (Exception ex) {
            settings.addString(EmbraceNodeModel.CFG_SOLVENT, "");
        }
        try {
	    if (m_electrostatics_ComboBox.isEditable()) {
	        settings.addString(EmbraceNodeModel.CFG_ELECTRO, m_electrostatics_ComboBox.getEditor().getItem().toString());
	    } else {
	        settings.addString(EmbraceNodeModel.CFG_ELECTRO, m_electrostatics_ComboBox.getSelectedItem().toString());
	    }
        } catch (Exception ex) {
            settings.addString(EmbraceNodeModel.CFG_ELECTRO, "");
        }
        // Text fields are saved verbatim, including empty or non-numeric text.
        settings.addString(EmbraceNodeModel.CFG_DIELECTRIC_CONSTANT, m_dielectricConstant.getText());
        try {
	    if (m_chargeType_ComboBox.isEditable()) {
	        settings.addString(EmbraceNodeModel.CFG_CHARGE_TYPE, m_chargeType_ComboBox.getEditor().getItem().toString());
	    } else {
	        settings.addString(EmbraceNodeModel.CFG_CHARGE_TYPE, m_chargeType_ComboBox.getSelectedItem().toString());
	    }
        } catch (Exception ex) {
            settings.addString(EmbraceNodeModel.CFG_CHARGE_TYPE, "");
        }
        try {
	    if (m_cutoffType_ComboBox.isEditable()) {
	        settings.addString(EmbraceNodeModel.CFG_CUTOFF_TYPE, m_cutoffType_ComboBox.getEditor().getItem().toString());
	    } else {
	        settings.addString(EmbraceNodeModel.CFG_CUTOFF_TYPE, m_cutoffType_ComboBox.getSelectedItem().toString());
	    }
        } catch (Exception ex) {
            settings.addString(EmbraceNodeModel.CFG_CUTOFF_TYPE, "");
        }
        settings.addString(EmbraceNodeModel.CFG_VAN_DER_WAALS,  m_vanDerWaals.getText());
        settings.addString(EmbraceNodeModel.CFG_ELECTRO_CUTOFF, m_electroCutoff.getText());
        settings.addString(EmbraceNodeModel.CFG_HBOND_CUTOFF,   m_hbondCutoff.getText());
                // Derives a plain path for the .sbc setting: text that parses as a URL keeps its
                // file part, e.g. "file:/data/a.sbc" gives "/data/a.sbc", and empty text stores an
                // empty string.
                String sbcFileName_dataURL_String = "";
                String sbcFileName_tmpURL_String = "";
                URL sbcFileName_dataURL = null;
                try {
                    if (m_sbcFileName_ComboBox.isEditable()) {
                            if (m_sbcFileName_ComboBox.getEditor().getItem().toString().trim().length() > 0)
	                            sbcFileName_tmpURL_String = m_sbcFileName_ComboBox.getEditor().getItem().toString();
                    } else {
                            if (m_sbcFileName_ComboBox.getSelectedItem().toString().trim().length() > 0)
                                    sbcFileName_tmpURL_String = m_sbcFileName_ComboBox.getSelectedItem().toString();
                    }
                    if ( sbcFileName_tmpURL_String != null && sbcFileName_tmpURL_String.trim().length() > 0 ) {
                            // A bare path such as "/data/a.sbc" has no protocol, so this
                            // constructor throws and control moves to the local-file branch below.
                            sbcFileName_dataURL = new URL(sbcFileName_tmpURL_String);
                            sbcFileName_dataURL_String = sbcFileName_dataURL.getFile();
                    }
                } catch (Exception e) {
		        	// Both strings are reset and the text re-read, since the try block may have
		        	// stopped partway.
		        	sbcFileName_tmpURL_String = "";
		        	sbcFileName_dataURL_String = "";
                    File tmp = null;

                    if (m_sbcFileName_ComboBox.isEditable()) {
                            if (m_sbcFileName_ComboBox.getEditor().getItem().toString().trim().length() > 0)
	                            sbcFileName_tmpURL_String = m_sbcFileName_ComboBox.getEditor().getItem().toString();
                    } else {
                            if (m_sbcFileName_ComboBox.getSelectedItem().toString().trim().length() > 0)
                                    sbcFileName_tmpURL_String = m_sbcFileName_ComboBox.getSelectedItem().toString();
                    }
                    // it is not a url, we treat it as a local file
                    try {
                        if ( sbcFileName_tmpURL_String != null && sbcFileName_tmpURL_String.trim().length() > 0 ) {
                            tmp = new File(sbcFileName_tmpURL_String);
                            // A relative entry is made absolute first, so on non-Windows "a.sbc"
                            // becomes the working directory path plus "/a.sbc"; on Windows the
                            // text is stored as typed, e.g. "C:\data\a.sbc", which keeps
                            // backslashes and may stay relative.
                            sbcFileName_dataURL = tmp.getAbsoluteFile().toURL();
                            if (MAEFileUtils.isWindows)
                                sbcFileName_dataURL_String = tmp.toString();
                            else
                                sbcFileName_dataURL_String = sbcFileName_dataURL.getFile();
                        }
                    } catch (MalformedURLException e1) {
                        // ignored
                    }
                }
        // Written even when empty, so an empty box clears any previous .sbc setting.
        settings.addString(EmbraceNodeModel.CFG_SBC_FILE_NAME, sbcFileName_dataURL_String);
        try {
	    if (m_methodType_ComboBox.isEditable()) {
	        settings.addString(EmbraceNodeModel.CFG_METHOD_TYPE, m_methodType_ComboBox.getEditor().getItem().toString());
	    } else {
	        settings.addString(EmbraceNodeModel.CFG_METHOD_TYPE, m_methodType_ComboBox.getSelectedItem().toString());
	    }
        } catch (Exception ex) {
            settings.addString(EmbraceNodeModel.CFG_METHOD_TYPE, "");
        }
        settings.addString(EmbraceNodeModel.CFG_MAX_ITERATIONS, m_maxIterations.getText());
        try {
	    if (m_convergeOn_ComboBox.isEditable()) {
	        settings.addString(EmbraceNodeModel.CFG_CONVERGE_ON, m_convergeOn_ComboBox.getEditor().getItem().toString());
	    } else {
	        settings.addString(EmbraceNodeModel.CFG_CONVERGE_ON, m_convergeOn_ComboBox.getSelectedItem().toString());
	    }
        } catch (Exception ex) {
            settings.addString(EmbraceNodeModel.CFG_CONVERGE_ON, "");
        }
        settings.addString(EmbraceNodeModel.CFG_CONVERGENCE_THRESHOLD, m_convThreshold.getText());
        // Each radio button is written as its own boolean, so a reader sees exactly one true per
        // group once a button in that group has been chosen.
        settings.addBoolean(EmbraceNodeModel.CFG_ENERGY_DIFF_MODE, m_energyDiffMode.isSelected());
        settings.addBoolean(EmbraceNodeModel.CFG_INTERACTION_ENERGY_MODE, m_interactionEnergyMode.isSelected());
        settings.addBoolean(EmbraceNodeModel.CFG_COMPLEXES_ONLY, m_complexesOnly.isSelected());
        settings.addBoolean(EmbraceNodeModel.CFG_LIGANDS_ONLY, m_ligandsOnly.isSelected());
        settings.addBoolean(EmbraceNodeModel.CFG_RECEPTOR_LIGANDS, m_receptorLigands.isSelected());
        settings.addString(EmbraceNodeModel.CFG_JOB_NAME, m_jobname.getText());
    // Uses the same literal key "hostname" that loadSettingsFrom reads.
    settings.addString("hostname", m_hostname_multiChooserPanel.getHostString());

    }
}
