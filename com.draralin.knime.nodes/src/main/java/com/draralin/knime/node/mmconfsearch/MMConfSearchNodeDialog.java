/*
 * Builds and runs the settings dialog of a KNIME conformational-search node. The constructor
 * creates the Swing controls and places them on Potential, Substructure, Mini, CSearch and Job
 * control tabs. It also attaches listeners that keep dependent fields in step, such as cutoff
 * distances following the cutoff type and the iteration limit following the minimization
 * algorithm. loadSettingsFrom fills the controls from stored settings and the first input table
 * spec. saveSettingsTo copies the settings last loaded, then writes the controls back under
 * MMConfSearchNodeModel keys. The .sbc file chooser shares a StringHistory with the static history
 * reader, so recent paths reappear in the combo box.
 */
package com.draralin.knime.node.mmconfsearch;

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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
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
 * Dialog with which the user can configure the conformational search node.
 */
public class MMConfSearchNodeDialog extends NodeDialogPane {
    private static final int HORIZ_SPACE = 10;
    private static final int PANEL_WIDTH = 500;
    private NodeDialogPane thisObj=this;
    /**
     * The listener attached at the end of the constructor puts most controls back to fixed
     * defaults, for example 1000 in the steps field, PRCG minimization and Normal cutoffs.
     */
    public JButton m_resetButton = new JButton ("Reset to defaults");
        /**
         * Stored under CFG_HAS_ERRORS; as with the other checkbox, label and row-panel triples
         * here, only the checkbox state is read by loadSettingsFrom and written by saveSettingsTo.
         */
        private JCheckBox m_hasErrors;
    private JLabel hasErrors_label;
    JPanel hasErrors_panel;
        /**
         * Besides its own CFG_INCLUDE_INPUT setting, this checkbox decides the output mode when
         * loaded settings select none of the three output radio buttons: if it is ticked, Input
         * plus Output is chosen and the checkbox is cleared.
         */
        private JCheckBox m_includeInput;
    private JLabel includeInput_label;
    JPanel includeInput_panel;
    /**
     * Shown as the row directly under the output panel on the Potential tab and stored under
     * CFG_INCLUDE_LOG.
     */
    private JCheckBox m_includeLog;
    private JLabel includeLog_label;
    JPanel includeLog_panel;
        /* Column chooser */
        private JPanel m_columnName_panel;
        private JLabel    m_columnName_label;
        /**
         * Holds DataColumnSpec objects rather than strings, drawn by
         * DataColumnSpecListCellRenderer; loadSettingsFrom refills it with the compatible input
         * columns and saveSettingsTo stores the chosen column's name.
         */
        private JComboBox m_columnName_ComboBox;
        /**
         * Made non-editable later in the constructor, so saveSettingsTo takes its selected item;
         * it offers MCMM, LMOD and a mixed mode, and the reset listener selects the mixed mode.
         */
        private JComboBox m_method_ComboBox;
        private JLabel    m_method_lab;
        /**
         * Step count text, saved verbatim under CFG_MC_STEPS and reset to 1000.
         */
        private JTextField m_mcSteps;
        private JLabel mcSteps_label;
    JPanel mcSteps_panel;
            /**
             * Drives the enabled state of m_stepsRotBond through a change listener; in the final
             * layout it is the leading checkbox of the row that reads Use, the number field, then
             * steps per rotatable bond.
             */
            private JCheckBox m_useStepsRotBond; 
            private JLabel useStepsRotBond_label;
    JPanel useStepsRotBond_panel;
            private JTextField m_stepsRotBond;
            private JLabel stepsRotBond_label;
    JPanel stepsRotBond_panel;
            private JTextField m_energyWindow;
            private JLabel energyWindow_label;
    JPanel energyWindow_panel;
            private JTextField m_distCutoff;
            private JLabel distCutoff_label;
    JPanel distCutoff_panel;
    /**
     * Choosing an entry rewrites m_maxNumMinSteps: SD or FMNR give 50, any other entry 500, so the
     * iteration limit has to be loaded after this box.
     */
    private JComboBox m_minalgo_ComboBox;
    private JLabel    m_minalgo_lab;
                private JCheckBox m_retainMirrorImages; 
                private JLabel    retainMirrorImages_lab; 
            private JTextField m_maxNumMinSteps;
            private JLabel maxNumMinSteps_label;
    JPanel maxNumMinSteps_panel;
    private JComboBox m_convergeOn_ComboBox;
    private JLabel    m_convergeOn_lab;
            private JTextField m_convThreshold;
            private JLabel convThreshold_label;
    JPanel convThreshold_panel;
    /**
     * Filled from MMConfSearchNodeModel.m_allowedFFLDs and not made editable in this class, so the
     * user picks one of the listed force fields and saveSettingsTo reads the selected item.
     */
    private JComboBox m_forceField_ComboBox;
    private JLabel    m_forceField_lab;
         /**
          * Choosing None selects the Normal cutoff type and any other entry selects Extended; that
          * selection in turn refills the three cutoff distance fields.
          */
         private JComboBox m_solvent_ComboBox;
         private JLabel    m_solvent_lab;
    private JComboBox m_electrostatics_ComboBox;
    private JLabel    m_electrostatics_lab;
            private JTextField m_dielectricConstant;
            private JLabel dielectricConstant_label;
    JPanel dielectricConstant_panel;
            private JTextField m_maxNumConformers;
            private JLabel maxNumConformers_label;
    JPanel maxNumConformers_panel;
            /**
             * Grouped with m_useMaxConformers so only one of the two is selected;
             * m_maxNumConformers is enabled only while Max # is selected.
             */
            private JRadioButton m_conformersAll;
            private JRadioButton m_useMaxConformers;
            private JTextField m_jobname;
            private JLabel jobname_label;
    JPanel jobname_panel;
    /**
     * Starts at its default host; loadSettingsFrom replaces that from the string stored under the
     * literal key hostname, and saveSettingsTo writes getHostString back under the same key.
     */
    private MyHostChooserPanel m_hostname_multiChooserPanel;
    private JComboBox m_chargeType_ComboBox;
    private JLabel    m_chargeType_lab;
    /**
     * Its listener enables the three distance fields only for User-defined and fills them with
     * preset values for Normal, Extended and None.
     */
    private JComboBox m_cutoffType_ComboBox;
    private JLabel    m_cutoffType_lab;
            /**
             * This field and the next two can be edited only under the User-defined cutoff type;
             * for the preset types the cutoff listener overwrites their text on each selection.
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
         * Editable combo whose items are the recent .sbc paths from StringHistory; saveSettingsTo
         * reads its editor text and turns it into a plain file path.
         */
        private JComboBox m_sbcFileName_ComboBox;
        private JLabel    sbcFileName_lab;
        JButton browse_sbcFileName;
    /**
     * Null until near the end of the constructor, where an .sbc filter is assigned; the browse
     * listener reads the field when clicked, so the later assignment still applies.
     */
    private FileFilter m_sbcFileName_FileFilter = null;
     /**
      * These three buttons form an exclusive choice of output column structure, saved as three
      * booleans; when none is stored, loadSettingsFrom picks one from the include-input checkbox.
      */
     private JRadioButton m_outputInclude;
     private JRadioButton m_outputUpdate;
     private JRadioButton m_outputJustOutput;

            /**
             * Turns the stored sbc history into plain paths for the combo box. Each entry is
             * parsed as a URL: a file URL contributes its file part and any other protocol keeps
             * the entry unchanged. Entries that are not URLs are retried with a file: prefix, and
             * if that also fails they are dropped. For example, file:/data/a.sbc and /data/a.sbc
             * both become /data/a.sbc, while an http entry stays as written.
             */
            static String[] getFileHistory_sbcFileName(){
                StringHistory h = StringHistory.getInstance( "mmconfsearch_sbcFileName_file");
                Vector validLoc = new Vector();
                for( int l = 0; l < h.getHistory().length; l++  ) {
                    String loc = h.getHistory()[ l ];
                    URL url = null;
                    try {
                        url = new URL( loc );
                        if( url.getProtocol().equalsIgnoreCase( "FILE") ){
                            new File( url.getPath() );
                            validLoc.add( url.getFile() );
                        } else {
                            validLoc.add( loc );
                        }
                    } catch( MalformedURLException mue ){
                        try {
                            url = new URL( "file:"+loc );
                            if( url.getProtocol().equalsIgnoreCase( "FILE") ){
                                new File( url.getPath() );
                                validLoc.add( url.getFile() );
                            } else {
                                validLoc.add( loc );
                            }
                        } catch( MalformedURLException mue2 ){
                        }
                    }
                }
                // The array keeps history order, which loadSettingsFrom uses directly as the combo
                // order.
                return (String[])validLoc.toArray( new String[0] );
            }
     /**
      * Outer container of the Potential tab; its border is recomputed on resize to pad the content
      * panel, and loadSettingsFrom adds or removes the tab that holds it.
      */
     JPanel topPanel=null;
    /**
     * Vertical BoxLayout column that stacks the Potential tab's rows in insertion order, except
     * the output panel, which is inserted at index 0.
     */
    JPanel panel=null;
    boolean hasBorderOnBottom=true; // false implies always no space on bottom(y) axis
    boolean hasNoXBorder=false; // true implies always no space on x axis
    boolean hasNoTopBorder=false; // true implies always no space on top(y) axis
        String newline=System.getProperty("line.separator");
    /**
     * Builds the controls and adds their rows to the tabs in stages. Listeners that fill dependent
     * fields are attached before the choice lists are filled, so the first item added to each list
     * already runs its listener. The Job control tab is removed and re-added after the other tabs
     * so that it ends up last.
     */
    protected MMConfSearchNodeDialog(String title) {
                /* Add the dialog components */
        topPanel=new JPanel();
        panel=new JPanel();
        // Centres the content by padding topPanel with an empty border sized from the slack
        // between topPanel's size and panel's preferred size, halved, or quartered on Windows.
        // With topPanel at 600x400 and a preferred size of 500x300, the slack is 100 each way,
        // giving 50-pixel borders (25 on Windows). Negative slack becomes zero. The bottom border
        // is taken before hasNoTopBorder clears the top one, and hasNoXBorder drops both sides.
        panel.addComponentListener( new ComponentAdapter() {
            public void componentResized( ComponentEvent e ) {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                int xdiff = tps.width-ps.width;
                int ydiff = tps.height-ps.height;
                int div = 2;
                if( MAEFileUtils.isWindows ) div = 4;
                int botBorder=0; if( hasBorderOnBottom ) botBorder=Math.max(ydiff, 0)/div;
                if( hasNoTopBorder || ydiff<0 ) ydiff=0;
                if( xdiff<0 ) xdiff=0;
                if( hasNoXBorder ){
                    topPanel.setBorder( new EmptyBorder(ydiff/div,0,botBorder, 0));
                } else {
                    topPanel.setBorder( new EmptyBorder(ydiff/div,xdiff/div,botBorder, xdiff/div));
                }
            }
        });
                // Starts without padding; the resize listener sets the real border once the panel
                // has a size.
                topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout( new BorderLayout());
                panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ));

                //Top Panel
        topPanel.add( "Center", panel);
                // Added first, so Potential is the leftmost tab until loadSettingsFrom removes or
                // re-adds it.
                super.addTab( "Potential", topPanel);

        //Has Errors
                hasErrors_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
        hasErrors_label = new JLabel( "Has Errors");
        hasErrors_panel.add( hasErrors_label );
                m_hasErrors = new JCheckBox();
        hasErrors_panel.add( m_hasErrors );

                includeInput_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
        includeInput_label = new JLabel( "Include Input");
        includeInput_panel.add( includeInput_label );
                m_includeInput = new JCheckBox();
        includeInput_panel.add( m_includeInput );

        //Include Log in output
        includeLog_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeLog_label = new JLabel("Include Log in Output");
        includeLog_panel.add(includeLog_label);
        m_includeLog = new JCheckBox();
        includeLog_panel.add(m_includeLog);

        //Basic Panel
        panel.add(includeLog_panel);

                    // Row for choosing the input column; its combo gets its items in
                    // loadSettingsFrom, because the table spec is only known then.
                    m_columnName_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));

                    m_columnName_label = new JLabel( "Column containing input :");
                    m_columnName_ComboBox = new JComboBox<>();
                    m_columnName_ComboBox.setRenderer( new DataColumnSpecListCellRenderer() );

                    // Bounds the combo between 100 and 200 pixels wide at a 25-pixel height;
                    // inside this FlowLayout row the combo is still laid out at its preferred
                    // size.
                    m_columnName_ComboBox.setMinimumSize(new Dimension(100,25));
                    m_columnName_ComboBox.setMaximumSize(new Dimension(200,25));
                    m_columnName_panel.add( m_columnName_label);
                    m_columnName_panel.add( m_columnName_ComboBox );

                            panel.add( m_columnName_panel);

                            // A titled etched border with an empty title gives the method row a
                            // frame without a caption; each of the choice-box rows below repeats
                            // this pattern.
                            JPanel m_method_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
                            m_method_panel.setBorder( BorderFactory.createTitledBorder(
                                BorderFactory.createEtchedBorder(), ""));

                            Box method_fileBox = Box.createHorizontalBox();

                            m_method_ComboBox = new JComboBox<String>();
                            // use flowlayout and container for m_method_ComboBox
                            //so that ComboBox does not get stretched
                            m_method_ComboBox.setEditable( true );
                            m_method_ComboBox.setToolTipText( "Enter a string or select from one" );

                            JPanel method_stringChooserLabelBox = new JPanel();               
                            method_stringChooserLabelBox.setLayout( new FlowLayout() );
                            JPanel method_fillP = new JPanel();
                            method_stringChooserLabelBox.add( method_fillP );
                            //Label on left
                            m_method_lab = new JLabel( "Method:" );
                                // Caps the combo's height at the label's preferred height plus 6
                                // pixels; for example, a 16-pixel label allows at most 500 by 22.
                                int cbHeight_method = m_method_lab.getPreferredSize().height + 6;
                                m_method_ComboBox.setMaximumSize( new Dimension( 500, cbHeight_method ) );
                            method_stringChooserLabelBox.add( m_method_lab );

                            //add flowBox
                            JPanel method_flowBox = new JPanel( new FlowLayout() );
                            method_flowBox.add( method_stringChooserLabelBox );
                            method_flowBox.add( m_method_ComboBox );
                            method_fileBox.add( method_flowBox );

                            m_method_panel.add( method_fileBox);

                            m_method_ComboBox.addFocusListener( new FocusAdapter() {
                                               public void focusLost( FocusEvent e ) {
                                            }
                            });
                            Component editor_method = m_method_ComboBox.getEditor().getEditorComponent();
                                if(editor_method instanceof JTextComponent) {
                                        Document d = ((JTextComponent) editor_method).getDocument();
                                        d.addDocumentListener(new DocumentListener() {
                                                public void changedUpdate(DocumentEvent e) {
                                                }
                                                public void insertUpdate(DocumentEvent e) {
                                                }
                                                public void removeUpdate(DocumentEvent e) {
                                                }
                                        });
                                }

        //MC Steps
                    mcSteps_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
                    mcSteps_label = new JLabel( "Maximum number of steps");
                    mcSteps_panel.add( mcSteps_label );
                    // Created 15 columns wide but narrowed to 6 later in the constructor; like the
                    // other numeric fields, its text is saved verbatim without parsing.
                    m_mcSteps = new JTextField( 15 );

                    mcSteps_panel.add( m_mcSteps);

        //Steps Per Rotatable Bonds
                useStepsRotBond_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
            // Built as label before checkbox, but the reordering near the end of the constructor
            // moves this label after the checkbox and nests the steps row after it.
            useStepsRotBond_label = new JLabel( "Use");
            useStepsRotBond_panel.add( useStepsRotBond_label );
            m_useStepsRotBond = new JCheckBox();
            useStepsRotBond_panel.add( m_useStepsRotBond );

                stepsRotBond_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
            stepsRotBond_label = new JLabel( " steps per rotatable bond");
            stepsRotBond_panel.add( stepsRotBond_label );
            m_stepsRotBond = new JTextField( 15 );
            stepsRotBond_panel.add( m_stepsRotBond );
          
        //Energy Window
                energyWindow_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
            // Energy window text, stored under CFG_ENERGY_WINDOW and reset to 100.0; it is shown
            // on the CSearch tab.
            energyWindow_label = new JLabel( "Energy Window (kJ/Mol)");
            energyWindow_panel.add( energyWindow_label );
            m_energyWindow = new JTextField( 15 );
            energyWindow_panel.add( m_energyWindow );

                 //Distance Cutofffor Redundant Conformers
                distCutoff_panel=new JPanel(new FlowLayout(FlowLayout.LEADING));
                        // Distance cutoff text, stored under CFG_DIST_CUTOFF and reset to 0.25; it
                        // is shown on the CSearch tab.
                        distCutoff_label=new JLabel("Distance cutoff for redundant conformers");
                        distCutoff_panel.add(distCutoff_label);
                        m_distCutoff=new JTextField(15);
                        distCutoff_panel.add(m_distCutoff);
               
                    //Minimization Algorithm
                    JPanel m_minalgo_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
                    m_minalgo_panel.setBorder( BorderFactory.createTitledBorder(
                        BorderFactory.createEtchedBorder(), ""));

                    Box minalgo_fileBox = Box.createHorizontalBox();

                    m_minalgo_ComboBox = new JComboBox<String>();
                    // use flowlayout and container for m_minalgo_ComboBox
                    //so that ComboBox does not get stretched
                    m_minalgo_ComboBox.setEditable( true );
                    m_minalgo_ComboBox.setToolTipText( "Enter a string or select from one" );

                    JPanel minalgo_stringChooserLabelBox = new JPanel();               
                    minalgo_stringChooserLabelBox.setLayout( new FlowLayout() );
                    JPanel minalgo_fillP = new JPanel();
                    minalgo_stringChooserLabelBox.add( minalgo_fillP );
                    //Label on left
                    m_minalgo_lab = new JLabel( "Method:" );
                        int cbHeight_minalgo = m_minalgo_lab.getPreferredSize().height + 6;
                        m_minalgo_ComboBox.setMaximumSize( new Dimension( 500, cbHeight_minalgo ) );
                    minalgo_stringChooserLabelBox.add( m_minalgo_lab );

                    //add flowBox
                    JPanel minalgo_flowBox = new JPanel( new FlowLayout() );
                    minalgo_flowBox.add( minalgo_stringChooserLabelBox );
                    minalgo_flowBox.add( m_minalgo_ComboBox );
                    minalgo_fileBox.add( minalgo_flowBox );

                    m_minalgo_panel.add( minalgo_fileBox);

                    m_minalgo_ComboBox.addFocusListener( new FocusAdapter() {
                                    public void focusLost( FocusEvent e ) {
                                    }
                    });
                    Component editor_minalgo = m_minalgo_ComboBox.getEditor().getEditorComponent();
                        if(editor_minalgo instanceof JTextComponent) {
                                Document d = ((JTextComponent) editor_minalgo).getDocument();
                                d.addDocumentListener(new DocumentListener() {
                                        public void changedUpdate(DocumentEvent e) {
                                        }
                                        public void insertUpdate(DocumentEvent e) {
                                        }
                                        public void removeUpdate(DocumentEvent e) {
                                        }
                                });
                        }


            // Runs on every selection, including the programmatic ones in loadSettingsFrom and the
            // reset listener, so it overwrites the iteration limit each time: SD or FMNR give 50,
            // any other algorithm 500. Picking TNCG after typing 200 therefore leaves 500. The
            // cast relies on the list holding String items, as filled below.
            m_minalgo_ComboBox.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    String method = (String)m_minalgo_ComboBox.getSelectedItem();
                    if (method.equals("SD")  || 
                        method.equals("FMNR")) {
                        m_maxNumMinSteps.setText("50");
                    }
                    else {
                        m_maxNumMinSteps.setText("500");
                    }
                }
            });

            //Retain Mirror-Image Conformers
                    JPanel retainMirrorImages_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
                    m_retainMirrorImages = new JCheckBox();
                    retainMirrorImages_panel.add( m_retainMirrorImages );
                    retainMirrorImages_lab = new JLabel( "Retain mirror-image conformations");
                    retainMirrorImages_panel.add( retainMirrorImages_lab );

        //Maximum Number of Minimization Steps
                maxNumMinSteps_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
            maxNumMinSteps_label = new JLabel( "Maximum iterations");
            maxNumMinSteps_panel.add( maxNumMinSteps_label );
            m_maxNumMinSteps = new JTextField( 15 );
            maxNumMinSteps_panel.add( m_maxNumMinSteps );

        //Convergence On
                    JPanel m_convergeOn_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
                    m_convergeOn_panel.setBorder( BorderFactory.createTitledBorder(
                        BorderFactory.createEtchedBorder(), ""));

                    Box convergeOn_fileBox = Box.createHorizontalBox();

                    m_convergeOn_ComboBox = new JComboBox<String>();
                    // use flowlayout and container for m_convergeOn_ComboBox
                    //so that ComboBox does not get stretched
                    m_convergeOn_ComboBox.setEditable( true );
                    m_convergeOn_ComboBox.setToolTipText( "Enter a string or select from one" );

                    JPanel convergeOn_stringChooserLabelBox = new JPanel();               
                    convergeOn_stringChooserLabelBox.setLayout( new FlowLayout() );
                    JPanel convergeOn_fillP = new JPanel();
                    convergeOn_stringChooserLabelBox.add( convergeOn_fillP );
                    //Label on left
                    m_convergeOn_lab = new JLabel( "Converge on:" );
                        int cbHeight_convergeOn = m_convergeOn_lab.getPreferredSize().height + 6;
                        m_convergeOn_ComboBox.setMaximumSize( new Dimension( 500, cbHeight_convergeOn ) );
                    convergeOn_stringChooserLabelBox.add( m_convergeOn_lab );

                    //add flowBox
                    JPanel convergeOn_flowBox = new JPanel( new FlowLayout() );
                    convergeOn_flowBox.add( convergeOn_stringChooserLabelBox );
                    convergeOn_flowBox.add( m_convergeOn_ComboBox );
                    convergeOn_fileBox.add( convergeOn_flowBox );

                    m_convergeOn_panel.add( convergeOn_fileBox);

                    m_convergeOn_ComboBox.addFocusListener( new FocusAdapter() {
                                    public void focusLost( FocusEvent e ) {
                                    }
                    });
                    Component editor_convergeOn = m_convergeOn_ComboBox.getEditor().getEditorComponent();
                        if(editor_convergeOn instanceof JTextComponent) {
                                Document d = ((JTextComponent) editor_convergeOn).getDocument();
                                d.addDocumentListener(new DocumentListener() {
                                        public void changedUpdate(DocumentEvent e) {
                                        }
                                        public void insertUpdate(DocumentEvent e) {
                                        }
                                        public void removeUpdate(DocumentEvent e) {
                                        }
                                });
                        }

            //Convergence Threshold
            convThreshold_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
              convThreshold_label = new JLabel( "Convergence threshold");
              convThreshold_panel.add( convThreshold_label );
              m_convThreshold = new JTextField( 15 );
            convThreshold_panel.add( m_convThreshold );

           //Force Field
            JPanel m_forceField_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
            m_forceField_panel.setBorder( BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), ""));

            Box forceField_fileBox = Box.createHorizontalBox();

            // Items come straight from the model's allowed force-field list; unlike the other
            // choice boxes, it gets no items added in this class and no editable flag.
            m_forceField_ComboBox = new JComboBox<>(MMConfSearchNodeModel.m_allowedFFLDs.toArray());
            // use flowlayout and container for m_forceField_ComboBox
            //so that ComboBox does not get stretched

            JPanel forceField_stringChooserLabelBox = new JPanel();               
            forceField_stringChooserLabelBox.setLayout( new FlowLayout() );
            JPanel forceField_fillP = new JPanel();
            forceField_stringChooserLabelBox.add( forceField_fillP );
            //Label on left
            m_forceField_lab = new JLabel( "Force Field:" );
                int cbHeight_forceField = m_forceField_lab.getPreferredSize().height + 6;
                m_forceField_ComboBox.setMaximumSize( new Dimension( 500, cbHeight_forceField ) );
            forceField_stringChooserLabelBox.add( m_forceField_lab );

            //add flowBox
            JPanel forceField_flowBox = new JPanel( new FlowLayout() );
            forceField_flowBox.add( forceField_stringChooserLabelBox );
            forceField_flowBox.add( m_forceField_ComboBox );
            forceField_fileBox.add( forceField_flowBox );

            m_forceField_panel.add( forceField_fileBox);

            m_forceField_ComboBox.addFocusListener( new FocusAdapter() {
                                    public void focusLost( FocusEvent e ) {
                                    }
                    });
            Component editor_forceField = m_forceField_ComboBox.getEditor().getEditorComponent();
                if(editor_forceField instanceof JTextComponent) {
                        Document d = ((JTextComponent) editor_forceField).getDocument();
                        d.addDocumentListener(new DocumentListener() {
                                public void changedUpdate(DocumentEvent e) {
                                }
                                public void insertUpdate(DocumentEvent e) {
                                }
                                public void removeUpdate(DocumentEvent e) {
                                }
                        });
                }
            // The force-field, solvent, electrostatics, dielectric, charge and cutoff rows are
            // appended to the Potential tab in this order, below the log row and the column
            // chooser.
            panel.add(m_forceField_panel);

           //Solvent
                JPanel m_solvent_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
                m_solvent_panel.setBorder( BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), ""));

                    Box solvent_fileBox = Box.createHorizontalBox();

                m_solvent_ComboBox = new JComboBox<String>();
                // use flowlayout and container for m_solvent_ComboBox
                //so that ComboBox does not get stretched
                m_solvent_ComboBox.setEditable( true );
                m_solvent_ComboBox.setToolTipText( "Enter a string or select from one" );

                    JPanel solvent_stringChooserLabelBox = new JPanel();               
                solvent_stringChooserLabelBox.setLayout( new FlowLayout() );
                JPanel solvent_fillP = new JPanel();
                solvent_stringChooserLabelBox.add( solvent_fillP );
                //Label on left
                m_solvent_lab = new JLabel( "Solvent:" );
                   int cbHeight_solvent = m_solvent_lab.getPreferredSize().height + 6;
                   m_solvent_ComboBox.setMaximumSize( new Dimension( 500, cbHeight_solvent ) );
                    solvent_stringChooserLabelBox.add( m_solvent_lab );

                   //add flowBox
                   JPanel solvent_flowBox = new JPanel( new FlowLayout() );
                   solvent_flowBox.add( solvent_stringChooserLabelBox );
                   solvent_flowBox.add( m_solvent_ComboBox );
                   solvent_fileBox.add( solvent_flowBox );

                m_solvent_panel.add( solvent_fileBox);

                m_solvent_ComboBox.addFocusListener( new FocusAdapter() {
                                    public void focusLost( FocusEvent e ) {
                                    }
                    });
                Component editor_solvent = m_solvent_ComboBox.getEditor().getEditorComponent();
                        if(editor_solvent instanceof JTextComponent) {
                                Document d = ((JTextComponent) editor_solvent).getDocument();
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

              //Electrostatic Treatment
                    JPanel m_electrostatics_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
                    m_electrostatics_panel.setBorder( BorderFactory.createTitledBorder(
                        BorderFactory.createEtchedBorder(), ""));

                    Box electrostatics_fileBox = Box.createHorizontalBox();

                    m_electrostatics_ComboBox = new JComboBox<String>();
                    // use flowlayout and container for m_electrostatics_ComboBox
                    //so that ComboBox does not get stretched
                    m_electrostatics_ComboBox.setEditable( true );
                    m_electrostatics_ComboBox.setToolTipText( "Enter a string or select from one" );

                    JPanel electrostatics_stringChooserLabelBox = new JPanel();               
                    electrostatics_stringChooserLabelBox.setLayout( new FlowLayout() );
                    JPanel electrostatics_fillP = new JPanel();
                    electrostatics_stringChooserLabelBox.add( electrostatics_fillP );
                    //Label on left
                    m_electrostatics_lab = new JLabel( "Electrostatic Treatment:" );
                        int cbHeight_electrostatics = m_electrostatics_lab.getPreferredSize().height + 6;
                        m_electrostatics_ComboBox.setMaximumSize( new Dimension( 500, cbHeight_electrostatics ) );
                    electrostatics_stringChooserLabelBox.add( m_electrostatics_lab );

                    //add flowBox
                    JPanel electrostatics_flowBox = new JPanel( new FlowLayout() );
                    electrostatics_flowBox.add( electrostatics_stringChooserLabelBox );
                    electrostatics_flowBox.add( m_electrostatics_ComboBox );
                    electrostatics_fileBox.add( electrostatics_flowBox );

                    m_electrostatics_panel.add( electrostatics_fileBox);

                    m_electrostatics_ComboBox.addFocusListener( new FocusAdapter() {
                                    public void focusLost( FocusEvent e ) {
                                    }
                    });
                    Component editor_electrostatics = m_electrostatics_ComboBox.getEditor().getEditorComponent();
                        if(editor_electrostatics instanceof JTextComponent) {
                                Document d = ((JTextComponent) editor_electrostatics).getDocument();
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

            //Dielectric Constant
            dielectricConstant_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
            dielectricConstant_label = new JLabel( "Dielectric Constant");
            dielectricConstant_panel.add( dielectricConstant_label );
            m_dielectricConstant = new JTextField( 15 );
            dielectricConstant_panel.add( m_dielectricConstant );
        panel.add(dielectricConstant_panel);

                 //Maximum Number of Conformers
                maxNumConformers_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
                        maxNumConformers_label = new JLabel("Max. # conformers");
                        maxNumConformers_panel.add(maxNumConformers_label);
                        m_maxNumConformers = new JTextField(15);
                        maxNumConformers_panel.add(m_maxNumConformers);
                       m_conformersAll = new JRadioButton("All");
                       m_useMaxConformers = new JRadioButton("Max #");

           jobname_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
            jobname_label = new JLabel( "Job Name");
            jobname_panel.add( jobname_label );
            m_jobname = new JTextField( 15 );
            jobname_panel.add( m_jobname );

            // Preselects the default host so the Job control tab shows a host before any settings
            // are loaded.
            m_hostname_multiChooserPanel = new MyHostChooserPanel();
                        m_hostname_multiChooserPanel.updateToDefaultHost();
                JPanel hostname_panel = new JPanel( new BorderLayout());
                hostname_panel.add( "Center", m_hostname_multiChooserPanel);
        // Added here and re-added after the other tabs so that Job control ends up last.
        super.addTab( "Job control", hostname_panel);

                    //Charge Type
                    JPanel m_chargeType_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
                    m_chargeType_panel.setBorder( BorderFactory.createTitledBorder(
                        BorderFactory.createEtchedBorder(), ""));

                    Box chargeType_fileBox = Box.createHorizontalBox();

                    m_chargeType_ComboBox = new JComboBox<String>();
                    // use flowlayout and container for m_chargeType_ComboBox
                    //so that ComboBox does not get stretched
                    m_chargeType_ComboBox.setEditable( true );
                    m_chargeType_ComboBox.setToolTipText( "Enter a string or select from one" );

                    JPanel chargeType_stringChooserLabelBox = new JPanel();               
                    chargeType_stringChooserLabelBox.setLayout( new FlowLayout() );
                    JPanel chargeType_fillP = new JPanel();
                    chargeType_stringChooserLabelBox.add( chargeType_fillP );
                    //Label on left
                    m_chargeType_lab = new JLabel( "Charges from:" );
                        int cbHeight_chargeType = m_chargeType_lab.getPreferredSize().height + 6;
                        m_chargeType_ComboBox.setMaximumSize( new Dimension( 500, cbHeight_chargeType ) );
                    chargeType_stringChooserLabelBox.add( m_chargeType_lab );

                    //add flowBox
                    JPanel chargeType_flowBox = new JPanel( new FlowLayout() );
                    chargeType_flowBox.add( chargeType_stringChooserLabelBox );
                    chargeType_flowBox.add( m_chargeType_ComboBox );
                    chargeType_fileBox.add( chargeType_flowBox );

                    m_chargeType_panel.add( chargeType_fileBox);

                    m_chargeType_ComboBox.addFocusListener( new FocusAdapter() {
                                    public void focusLost( FocusEvent e ) {
                                    }
                    });
                    Component editor_chargeType = m_chargeType_ComboBox.getEditor().getEditorComponent();
                        if(editor_chargeType instanceof JTextComponent) {
                                Document d = ((JTextComponent) editor_chargeType).getDocument();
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

            //Cutoff
                    JPanel m_cutoffType_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
                    m_cutoffType_panel.setBorder( BorderFactory.createTitledBorder(
                        BorderFactory.createEtchedBorder(), ""));

                    Box cutoffType_fileBox = Box.createHorizontalBox();

                    m_cutoffType_ComboBox = new JComboBox<String>();
                    // use flowlayout and container for m_cutoffType_ComboBox
                    //so that ComboBox does not get stretched
                    m_cutoffType_ComboBox.setEditable( true );
                    m_cutoffType_ComboBox.setToolTipText( "Enter a string or select from one" );

                    JPanel cutoffType_stringChooserLabelBox = new JPanel();               
                    cutoffType_stringChooserLabelBox.setLayout( new FlowLayout() );
                    JPanel cutoffType_fillP = new JPanel();
                    cutoffType_stringChooserLabelBox.add( cutoffType_fillP );
                    //Label on left
                    m_cutoffType_lab = new JLabel( "Cutoff:" );
                        int cbHeight_cutoffType = m_cutoffType_lab.getPreferredSize().height + 6;
                        m_cutoffType_ComboBox.setMaximumSize( new Dimension( 500, cbHeight_cutoffType ) );
                    cutoffType_stringChooserLabelBox.add( m_cutoffType_lab );

                    //add flowBox
                    JPanel cutoffType_flowBox = new JPanel( new FlowLayout() );
                    cutoffType_flowBox.add( cutoffType_stringChooserLabelBox );
                    cutoffType_flowBox.add( m_cutoffType_ComboBox );
                    cutoffType_fileBox.add( cutoffType_flowBox );

                    m_cutoffType_panel.add( cutoffType_fileBox);

                    m_cutoffType_ComboBox.addFocusListener( new FocusAdapter() {
                                    public void focusLost( FocusEvent e ) {
                                    }
                    });
                    Component editor_cutoffType = m_cutoffType_ComboBox.getEditor().getEditorComponent();
                        if(editor_cutoffType instanceof JTextComponent) {
                                Document d = ((JTextComponent) editor_cutoffType).getDocument();
                                d.addDocumentListener(new DocumentListener() {
                                        public void changedUpdate(DocumentEvent e) {
                                        }
                                        public void insertUpdate(DocumentEvent e) {
                                        }
                                        public void removeUpdate(DocumentEvent e) {
                                        }
                                });
                        }
            panel.add(m_cutoffType_panel);

            //vanDerWaals
            vanDerWaals_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
            vanDerWaals_label = new JLabel( "Van der Waals:");
            vanDerWaals_panel.add( vanDerWaals_label );
            m_vanDerWaals = new JTextField( 15 );
            vanDerWaals_panel.add( m_vanDerWaals );
        panel.add(vanDerWaals_panel);

            //electroCutoff
            electroCutoff_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
            electroCutoff_label = new JLabel( "Electrostatic:");
            electroCutoff_panel.add( electroCutoff_label );
            m_electroCutoff = new JTextField( 15 );
            electroCutoff_panel.add( m_electroCutoff );
        panel.add(electroCutoff_panel);

            //hbondCutoff
            hbondCutoff_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ));
            hbondCutoff_label = new JLabel( "H-bond:");
            hbondCutoff_panel.add( hbondCutoff_label );
            m_hbondCutoff = new JTextField( 15 );
            hbondCutoff_panel.add( m_hbondCutoff );
        panel.add(hbondCutoff_panel);

                    /* sbc file */
                    JPanel m_sbcFileName_panel = new JPanel();
                    m_sbcFileName_panel.setLayout(new BoxLayout(m_sbcFileName_panel, BoxLayout.Y_AXIS));
                    m_sbcFileName_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()));

                    JPanel sbcFileName_fileBox = new JPanel( new FlowLayout( FlowLayout.LEADING  ));

                    browse_sbcFileName = new JButton( "Browse..." );
                        // The Browse button's preferred height sets the combo's height so the two
                        // line up; the combo is held between 350 and 500 pixels wide, with 350
                        // preferred.
                        int buttonHeight_sbcFileName = browse_sbcFileName.getPreferredSize().height;

                    m_sbcFileName_ComboBox = new JComboBox<String>();
                    // use flowlayout and container for m_sbcFileName_ComboBox
                    //so that ComboBox does not get stretched
                    m_sbcFileName_ComboBox.setEditable( true );
                        m_sbcFileName_ComboBox.setMaximumSize( new Dimension( 500, buttonHeight_sbcFileName ));
                        m_sbcFileName_ComboBox.setMinimumSize( new Dimension( 350, buttonHeight_sbcFileName ));
                        m_sbcFileName_ComboBox.setPreferredSize( new Dimension( 350, buttonHeight_sbcFileName ));
                    m_sbcFileName_ComboBox.setToolTipText( "Enter an URL of an ASCII datafile, select from recent files, or browse" );

                        sbcFileName_fileBox.add( Box.createHorizontalGlue());
                    JPanel sbcFileName_fileLabelBox = new JPanel();
                    // A GridBag with a stretching filler panel (weightx 1, next-to-last cell)
                    // placed before the label (weightx 0, ending the row) pushes the label to the
                    // right edge of its box, next to the combo.
                    GridBagLayout sbcFileName_fileLabelBox_gridbag = new GridBagLayout();
                    GridBagConstraints sbcFileName_c = new GridBagConstraints();
                    sbcFileName_fileLabelBox.setLayout( sbcFileName_fileLabelBox_gridbag );

                    sbcFileName_c.gridwidth = GridBagConstraints.RELATIVE; //next-to-last
                    sbcFileName_c.weightx = 1.0;
                    JPanel sbcFileName_fillP = new JPanel();
                    sbcFileName_fileLabelBox_gridbag.setConstraints( sbcFileName_fillP, sbcFileName_c );
                    sbcFileName_fileLabelBox.add( sbcFileName_fillP );

                    sbcFileName_lab = new JLabel( "Read .sbc File:" );
                    sbcFileName_c.weightx = 0.0;
                    sbcFileName_c.gridwidth = GridBagConstraints.REMAINDER; //end row  
                    sbcFileName_fileLabelBox_gridbag.setConstraints( sbcFileName_lab, sbcFileName_c );
                    sbcFileName_fileLabelBox.add( sbcFileName_lab );

                    sbcFileName_fileBox.add( sbcFileName_fileLabelBox );
                    sbcFileName_fileBox.add( Box.createHorizontalStrut( 10 ));
                    sbcFileName_fileBox.add( m_sbcFileName_ComboBox );
                    sbcFileName_fileBox.add( Box.createHorizontalStrut( 10 ));
                        sbcFileName_fileBox.add( browse_sbcFileName );
                        sbcFileName_fileBox.add( Box.createHorizontalStrut( 10 ));

                    m_sbcFileName_panel.add( sbcFileName_fileBox );

                            m_sbcFileName_ComboBox.addFocusListener( new FocusAdapter() {
                                    public void focusLost( FocusEvent e ) {
                                    }
                            });
                            Component editor_sbcFileName = m_sbcFileName_ComboBox.getEditor().getEditorComponent();
                                if(editor_sbcFileName instanceof JTextComponent) {
                                        Document d = ((JTextComponent) editor_sbcFileName).getDocument();
                                        d.addDocumentListener(new DocumentListener() {
                                                public void changedUpdate(DocumentEvent e) {
                                                }
                                                public void insertUpdate(DocumentEvent e) {
                                                }
                                                public void removeUpdate(DocumentEvent e) {
                                                }
                                        });
                                }
        
            // Chooses where the file dialog opens. A typed path whose parent directory exists is
            // used as is. If the parent is missing, the newest history entry is used instead: an
            // existing directory there is taken directly, while a file or a missing entry is
            // replaced by its parent directory if that exists. With no history, the typed path is
            // passed anyway. A path without a parent, such as a bare name or empty text, opens at
            // the chooser's default directory. For example, /gone/x.sbc with history /data/y.sbc
            // opens at /data.
            browse_sbcFileName.addActionListener( new ActionListener() {
                                public void actionPerformed( ActionEvent e ) {
                    String newFile = "";
                    if( m_sbcFileName_ComboBox.isEditable()){
                       newFile = m_sbcFileName_ComboBox.getEditor().getItem().toString();
                    } else {
                    newFile = m_sbcFileName_ComboBox.getSelectedItem().toString();
                }

                    // Start the chooser at the entered file if its directory exists,
                    // otherwise at the most recent history entry (or its directory).

                    String[] hist = StringHistory.getInstance( "mmconfsearch_sbcFileName_file").getHistory();
                    String     absPath = (new File( newFile)).getParent();
                    JFileChooser chooser;
                    if( absPath != null ){
                                if( newFile != null && newFile.length() > 0 && (new File(
                                                    (new File( newFile)).getParent())).exists()){
                                chooser = new JFileChooser( newFile);
                            } else {
                                if( hist.length > 0 ){
                                    absPath = (new File(hist[0])).getParent();
                                    newFile = hist[0];
                                    File histFile = new File( hist[0] );
                                    if( !histFile.exists() || histFile.isFile() ){
                                        if( absPath != null && (new File(absPath)).exists() ){
                                            newFile = absPath;
                                        }
                                    }
                                    chooser = new JFileChooser( newFile);
                                } else {
                                    chooser = new JFileChooser( newFile);
                                }
                            }
                    } else {
                        chooser = new JFileChooser();
                    }

                    // Restricts the dialog to .sbc files once the filter has been assigned near
                    // the end of the constructor.
                    if( m_sbcFileName_FileFilter != null) chooser.setFileFilter( m_sbcFileName_FileFilter);

                                int returnVal = chooser.showOpenDialog( getPanel().getParent());
                    if( returnVal == JFileChooser.APPROVE_OPTION){
                        String path;
                        try {
                            // If the chooser cannot supply a file, the placeholder error text is
                            // what gets inserted, selected and recorded in the history below.
                            path = chooser.getSelectedFile().getAbsoluteFile().toString();
                        } catch( Exception e2 ){
                            path = "<Error: Couldn't get filename from chooser>";
                        }
                        if( path != null ){
                            // The chosen path goes to the top of the combo, becomes the selection
                            // and is added to the shared history, so getFileHistory_sbcFileName
                            // lists it on the next load.
                            MAEFileUtils.addItemAtBeginning( m_sbcFileName_ComboBox, path);
                            m_sbcFileName_ComboBox.setSelectedItem( path);
                            StringHistory.getInstance(
                                "mmconfsearch_sbcFileName_file").add( path);
                        }
                    }
                    // Keeps the combo editable, so saveSettingsTo reads the editor text, which now
                    // holds the chosen path.
                    m_sbcFileName_ComboBox.setEditable(true);

                            }
                    });

            // The user might have started typing, so we do not know,
            // a) if the user pressed "Enter", b) if the user has typed anything
            // So we should be a bit defensive on NPE's
            m_sbcFileName_ComboBox.addActionListener( new ActionListener() {
                                public void actionPerformed( ActionEvent e ) {
                                    // Records the confirmed text in the shared history: the editor
                                    // text if it is non-empty, otherwise the selected item. Empty
                                    // text is not recorded. Programmatic selections, such as those
                                    // in loadSettingsFrom, also run this listener.
                                    String str = m_sbcFileName_ComboBox.getEditor().getItem().toString();
                                    if( (str == null || str.length() == 0) &&
                                            m_sbcFileName_ComboBox.getSelectedItem() != null ){
                    str = m_sbcFileName_ComboBox.getSelectedItem().toString();
                                    }
                                    if( str != null && str.length() > 0){
                                        StringHistory.getInstance(
                                            "mmconfsearch_sbcFileName_file").add( str);
                                    }
                                }
                    });
    // Output-structure choices, grouped further down and laid out one per row in the Output Column
    // Structure panel.
    m_outputInclude = new JRadioButton("Input plus Output");
    m_outputUpdate = new JRadioButton("Output replaces Input");
    m_outputJustOutput = new JRadioButton("Output only");

            //Make the choice boxes non-editable
                    m_minalgo_ComboBox.setEditable(false);
        // Numeric fields are narrowed from 15 to 6 columns, since a JTextField's preferred width
        // follows its column count.
        m_maxNumMinSteps.setColumns( 6 );
            m_convergeOn_ComboBox.setEditable(false);
        m_convThreshold.setColumns( 6 );
            // With these boxes non-editable, the isEditable branches in saveSettingsTo read
            // getSelectedItem for them.
            m_method_ComboBox.setEditable(false);
            m_solvent_ComboBox.setEditable(false);
            m_electrostatics_ComboBox.setEditable(false);
        m_chargeType_ComboBox.setEditable(false);
            m_cutoffType_ComboBox.setEditable(false);
            ActionListener al = null;
        // For Normal the three fields become 7.0, 12.0 and 4.0, for Extended 8.0, 20.0 and 4.0,
        // and for None 0.0 each. User-defined enables the fields and keeps whatever text they
        // hold; any other type disables them. Selecting a preset overwrites earlier typed values.
        m_cutoffType_ComboBox.addActionListener(  al = new ActionListener(){
                public void actionPerformed( ActionEvent e ){
                    boolean ud = m_cutoffType_ComboBox.getSelectedItem().
                            equals("User-defined");
                    m_vanDerWaals.setEnabled(ud);
                    m_electroCutoff.setEnabled(ud);
                    m_hbondCutoff.setEnabled(ud);
                    if(m_cutoffType_ComboBox.getSelectedItem().
                        equals("Normal")){
                        m_vanDerWaals.setText("7.0");
                        m_electroCutoff.setText("12.0");
                        m_hbondCutoff.setText("4.0");
                    } else if (m_cutoffType_ComboBox.getSelectedItem().
                        equals("None")){
                        m_vanDerWaals.setText("0.0");
                        m_electroCutoff.setText("0.0");
                        m_hbondCutoff.setText("0.0");
                    } else if (m_cutoffType_ComboBox.getSelectedItem().
                        equals("Extended")){
                        m_vanDerWaals.setText("8.0");
                        m_electroCutoff.setText("20.0");
                        m_hbondCutoff.setText("4.0");
                    }
                }
        });
                    
                // Because setSelectedItem on the cutoff box fires its listener too, choosing Water
                // ends with the Extended distances 8.0, 20.0 and 4.0, and choosing None with the
                // Normal ones 7.0, 12.0 and 4.0.
                m_solvent_ComboBox.addActionListener( al = new ActionListener(){
                public void actionPerformed( ActionEvent e ){
                    if(m_solvent_ComboBox.getSelectedItem().
                        equals("None")){
                        m_cutoffType_ComboBox.setSelectedItem(
                            "Normal");
                    } else {
                        m_cutoffType_ComboBox.setSelectedItem(
                            "Extended");
                    }
                }
        });
            m_vanDerWaals.setColumns( 6 );
            m_electroCutoff.setColumns( 6 );
            m_hbondCutoff.setColumns( 6 );
        m_dielectricConstant.setColumns( 6 );
            m_mcSteps.setColumns( 6 );
            m_maxNumConformers.setColumns( 6 );
            m_energyWindow.setColumns( 6 );
            m_distCutoff.setColumns( 6 );

		// Makes All and Max # mutually exclusive; selecting one deselects the other.
		ButtonGroup bg = new ButtonGroup();
		bg.add(m_conformersAll);
		bg.add(m_useMaxConformers);

                ButtonGroup bg2 = new ButtonGroup();
                bg2.add(m_outputInclude);
                bg2.add(m_outputUpdate);
                bg2.add(m_outputJustOutput);

                // Box for output options
                JPanel outputPanel = new JPanel();
                Border border2 = BorderFactory.createTitledBorder(" Output Column Structure ");
                outputPanel.setBorder(border2);
                
                GridBagConstraints c = new GridBagConstraints();
                GridBagLayout gridbag = new GridBagLayout();
                outputPanel.setLayout(gridbag);

                c.fill = GridBagConstraints.BOTH;
                c.weightx = 1.0;
                gridbag.setConstraints(m_outputInclude, c);
                outputPanel.add(m_outputInclude);
                JLabel dummyLabel = new JLabel("");
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.fill = GridBagConstraints.BOTH;
                c.weightx = 1.0;
                gridbag.setConstraints(dummyLabel, c);
                outputPanel.add(dummyLabel);

                c.fill = GridBagConstraints.BOTH;
                c.weightx = 1.0;
                gridbag.setConstraints(m_outputUpdate, c);
                outputPanel.add(m_outputUpdate);
                dummyLabel = new JLabel("");
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.fill = GridBagConstraints.BOTH;
                c.weightx = 1.0;
                gridbag.setConstraints(dummyLabel, c);
                outputPanel.add(dummyLabel);

                c.fill = GridBagConstraints.BOTH;
                c.weightx = 1.0;
                gridbag.setConstraints(m_outputJustOutput, c);
                outputPanel.add(m_outputJustOutput);
                dummyLabel = new JLabel("");
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.fill = GridBagConstraints.BOTH;
                c.weightx = 1.0;
                gridbag.setConstraints(dummyLabel, c);
                outputPanel.add(dummyLabel);

                // Index 0 puts the output panel at the top of the Potential tab, above the log row
                // added earlier.
                panel.add(outputPanel,0);

		JPanel maxConfPanel = new JPanel( new FlowLayout());
		Border border = BorderFactory.createTitledBorder(" Max # of Conformers ");
		maxConfPanel.setBorder(border);
		maxConfPanel.add(m_conformersAll);
		maxConfPanel.add(m_useMaxConformers);
		maxConfPanel.add(m_maxNumConformers);

		// Both radio buttons report their state changes, including deselection by the group, and
		// each recomputes the count field's enabled state from Max #; with All selected, the field
		// is disabled.
		m_conformersAll.addChangeListener( new ChangeListener() {
												public void stateChanged(ChangeEvent e) {
													m_maxNumConformers.setEnabled(m_useMaxConformers.isSelected());
												}
		});
		m_useMaxConformers.addChangeListener( new ChangeListener() {
												public void stateChanged(ChangeEvent e) {
													m_maxNumConformers.setEnabled(m_useMaxConformers.isSelected());
												}
		});

        // The Substructure, Mini and CSearch tabs each use an outer and inner panel pair: the
        // inner panel stacks rows vertically, and a resize listener pads the outer panel by half
        // the slack on each side. For example, a 600x400 tab around 500x300 of preferred content
        // gets 50-pixel borders all round.
        JPanel sstopPanel = new JPanel();
            final JPanel ssPanel = new JPanel();
            ssPanel.addComponentListener( new ComponentAdapter() {
                public void componentResized( ComponentEvent e ) {
                    Dimension ps = ssPanel.getPreferredSize();
                    Dimension tps = sstopPanel.getSize();
                    int xdiff = tps.width-ps.width;
                    int ydiff = tps.height-ps.height;
                    sstopPanel.setBorder(new EmptyBorder(ydiff/2,xdiff/2,ydiff/2, xdiff/2));
                }
            });
            sstopPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
            sstopPanel.setLayout( new BorderLayout());
            ssPanel.setLayout( new BoxLayout( ssPanel, BoxLayout.Y_AXIS ));
            sstopPanel.add( "Center", ssPanel);
        super.addTab("Substructure", sstopPanel);
        ssPanel.add(m_sbcFileName_panel);
            // Only files ending in .sbc are offered, under the description SBC Files, once the
            // browse dialog applies this filter.
            m_sbcFileName_FileFilter = new SKFileFilter( new String[]{".sbc"} , "SBC Files" );

        // The Mini tab holds the minimization algorithm, iteration limit, convergence criterion
        // and threshold, top to bottom.
        JPanel minitopPanel = new JPanel();
            final JPanel miniPanel = new JPanel();
            miniPanel.addComponentListener( new ComponentAdapter() {
                public void componentResized( ComponentEvent e ) {
                    Dimension ps = miniPanel.getPreferredSize();
                    Dimension tps = minitopPanel.getSize();
                    int xdiff = tps.width-ps.width;
                    int ydiff = tps.height-ps.height;
                    minitopPanel.setBorder(new EmptyBorder(ydiff/2,xdiff/2,ydiff/2, xdiff/2));
                }
            });
            minitopPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
            minitopPanel.setLayout( new BorderLayout());
            miniPanel.setLayout( new BoxLayout( miniPanel, BoxLayout.Y_AXIS ));
            minitopPanel.add( "Center", miniPanel);
        super.addTab("Mini", minitopPanel);
        miniPanel.add(m_minalgo_panel);
        miniPanel.add(maxNumMinSteps_panel);
        miniPanel.add(m_convergeOn_panel);
        miniPanel.add(convThreshold_panel);

        // The CSearch tab gets its rows after the steps-per-bond row is rearranged below.
        JPanel csearchtopPanel = new JPanel();
            final JPanel csearchPanel = new JPanel();
            csearchPanel.addComponentListener( new ComponentAdapter() {
                public void componentResized( ComponentEvent e ) {
                    Dimension ps = csearchPanel.getPreferredSize();
                    Dimension tps = csearchtopPanel.getSize();
                    int xdiff = tps.width-ps.width;
                    int ydiff = tps.height-ps.height;
                    csearchtopPanel.setBorder(new EmptyBorder(ydiff/2,xdiff/2,ydiff/2, xdiff/2));
                }
            });
            csearchtopPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
            csearchtopPanel.setLayout( new BorderLayout());
            csearchPanel.setLayout( new BoxLayout( csearchPanel, BoxLayout.Y_AXIS ));
            csearchtopPanel.add( "Center", csearchPanel);
        super.addTab("CSearch", csearchtopPanel);
        // moving the labels after their input components
                useStepsRotBond_panel.remove(useStepsRotBond_label);
                useStepsRotBond_panel.add(useStepsRotBond_label);
                // After the two moves, the row reads checkbox, Use, then the nested steps row with
                // the number field followed by its label, for example [x] Use 100 steps per
                // rotatable bond.
                useStepsRotBond_panel.add(stepsRotBond_panel);
                stepsRotBond_panel.remove(stepsRotBond_label);
                stepsRotBond_panel.add(stepsRotBond_label);
        m_stepsRotBond.setColumns( 6 );

        // CSearch rows, top to bottom: method, mirror images, step count, steps per bond, energy
        // window, distance cutoff and the conformer-count box.
        csearchPanel.add(m_method_panel);
        csearchPanel.add(retainMirrorImages_panel);
        csearchPanel.add(mcSteps_panel);
        csearchPanel.add(useStepsRotBond_panel);
        csearchPanel.add(energyWindow_panel);
        csearchPanel.add(distCutoff_panel);
        csearchPanel.add(maxConfPanel);

        // re-add the job control tab so that it comes last
        super.removeTab("Job control");
        super.addTab("Job control", hostname_panel);

                    // Runs on state changes of the checkbox, so setSelected calls from loading and
                    // reset also update whether the steps field can be edited.
                    m_useStepsRotBond.addChangeListener( new ChangeListener() {
                                                    public void stateChanged(ChangeEvent e) {
                                                                               m_stepsRotBond.setEnabled(m_useStepsRotBond.isSelected());
                                                    }
                    });
        //Fill the choice lists
                            m_method_ComboBox.addItem("MCMM");
                    m_method_ComboBox.addItem("LMOD");
            m_method_ComboBox.addItem("MCMM/LMOD (mixed mode)");
                    // PRCG is the first algorithm added, so it becomes the selection and its
                    // listener writes 500 into the iteration field.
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
            // None becomes the solvent selection and fires the solvent listener while the cutoff
            // list is still empty; the cutoff fields get their Normal values when Normal is added
            // as the first cutoff type below.
            m_solvent_ComboBox.addItem("None");
            m_solvent_ComboBox.addItem("Water");
        m_electrostatics_ComboBox.addItem("Constant dielectric");
        m_electrostatics_ComboBox.addItem("Distance-dependent");
        m_electrostatics_ComboBox.addItem("Force field defined");
        m_chargeType_ComboBox.addItem("Force field");
        m_chargeType_ComboBox.addItem("Structure File");
        m_cutoffType_ComboBox.addItem("Normal");
        m_cutoffType_ComboBox.addItem("Extended");
        m_cutoffType_ComboBox.addItem("None");
        m_cutoffType_ComboBox.addItem("User-defined");
        // Order matters: the algorithm is chosen before the iteration field and the cutoff type
        // before the three distances, so the explicit texts replace the listener presets.
        // Selecting solvent None also selects Normal cutoffs. The force field, mirror-image
        // checkbox, input column, host and .sbc file are left as they are. Conformers are set to
        // All, which disables the count field, and the output mode becomes Output replaces Input.
        m_resetButton.addActionListener( new ActionListener() {
                                public void actionPerformed( ActionEvent e ) {
                m_hasErrors.setSelected(false);
                m_includeInput.setSelected(false);
                m_includeLog.setSelected(false);
                    m_method_ComboBox.setSelectedItem("MCMM/LMOD (mixed mode)");
                m_mcSteps.setText("1000");
            m_useStepsRotBond.setSelected(true);
            m_stepsRotBond.setText("100");
            m_energyWindow.setText("100.0");
            m_distCutoff.setText("0.25");
                    m_minalgo_ComboBox.setSelectedItem("PRCG");
            m_maxNumMinSteps.setText("500");
                    m_convergeOn_ComboBox.setSelectedItem("Gradient");
            m_convThreshold.setText("0.0500");
            m_solvent_ComboBox.setSelectedItem("None");
            m_electrostatics_ComboBox.setSelectedItem("Force field defined");
            m_dielectricConstant.setText("1.0");
            m_maxNumConformers.setText("1");
            m_conformersAll.setSelected(true);
            m_useMaxConformers.setSelected(false);
        m_jobname.setText("");
                    m_chargeType_ComboBox.setSelectedItem("Force field");
                    m_cutoffType_ComboBox.setSelectedItem("Normal");
            m_vanDerWaals.setText("7.0");
            m_electroCutoff.setText("12.0");
            m_hbondCutoff.setText("4.0");
            m_outputInclude.setSelected(false);
                m_outputUpdate.setSelected(true);
                m_outputJustOutput.setSelected(false);
                            }
                    });
        JPanel resetButtonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ));
        resetButtonPanel.add(m_resetButton);        
    }

    /**
     * Settings from the last load; saveSettingsTo copies them first, so keys this dialog does not
     * write are carried over.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;
    /**
     * Reads stored values as required, apart from the input column and the .sbc path, so a missing
     * key ends in NotConfigurableException. Choice boxes are set before the fields their listeners
     * overwrite: the algorithm before the iteration limit, the solvent before the cutoff type, and
     * the cutoff type before the three distances. A stored value that is not in a non-editable
     * list leaves the earlier selection in place.
     */
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {
                _settings = settings;
                _specs = specs;
        try {
                m_hasErrors.setSelected(settings.getBoolean(MMConfSearchNodeModel.CFG_HAS_ERRORS));
            m_includeInput.setSelected(settings.getBoolean(MMConfSearchNodeModel.CFG_INCLUDE_INPUT));
                m_includeLog.setSelected(settings.getBoolean(MMConfSearchNodeModel.CFG_INCLUDE_LOG));
                            // Used when no name is stored; unless a column has this exact name,
                            // the selection then falls back to the last compatible column.
                            String selColName_columnName = "** Unknown column **";
                            try {
                                selColName_columnName = settings.getString( MMConfSearchNodeModel.CFG_COLUMN_NAME );
                            } catch( Exception e ){
                                // index is not set yet
                            }
                            m_columnName_ComboBox.removeAllItems();
                            DataColumnSpec selectMe_columnName = null;

                            // Only the first input port's spec is used; with no spec, the loop is
                            // skipped and the combo stays empty with nothing selected.
                            DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
                            Class[] m_filterClasses_columnName = { MaestroValue.class };

                            for( int c=0; spec_columnName != null && c<spec_columnName.getNumColumns(); c++ ){
                                DataColumnSpec current = spec_columnName.getColumnSpec( c );
                                // the following gets the Datatype from the Colummn specification
                                DataType type  = current.getType();
                                boolean isCompatibleCol;
                            // For each filter class, StringValue requires the column's preferred
                            // value class to equal it exactly, while other classes accept any
                            // compatible type. The first matching class adds the column once and
                            // stops the inner loop. With MaestroValue as the only filter, a column
                            // is listed exactly when its type is compatible with MaestroValue.
                            for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
                            isCompatibleCol = false;
                        if( cl.equals(StringValue.class) ) {
                            if( type.getPreferredValueClass().equals( cl) ) {                
                                isCompatibleCol = true;
                            }
                        } else {
                            if( type.isCompatible( cl ) ) {
                                isCompatibleCol = true;
                            }
                        }
                        if (!isCompatibleCol) {
                            // current type not compatible, continue with next filter
                            continue;
                        }
                        // compatible
                        m_columnName_ComboBox.addItem( current );
                        // The stored name selects a column only if that column is also compatible;
                        // a stored incompatible column falls back to the last compatible one.
                        if ( current.getName().equals( selColName_columnName ) ) {
                            selectMe_columnName = current;
                        }
                        break;
                }
                            }
                            // Example: columns A and C are compatible, B is not, and the stored
                            // name is X. The combo holds A and C, X is not found, so C, the last
                            // one, is selected.
                            if ( selectMe_columnName != null ) {
                                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
                } else {
                                    // get position of last element in ComboBox
                                        int size = m_columnName_ComboBox.getItemCount();
                                        if( size > 0) {
                                                m_columnName_ComboBox.setSelectedIndex(size-1);
                                        selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.
                                getItemAt( size-1)).getName();
                                        }
                        }
                                // Both the selection and the editor text are set, so the box shows
                                // the stored value whether it is editable or not.
                                m_method_ComboBox.setSelectedItem( settings.getString( MMConfSearchNodeModel.CFG_METHOD));
                                if( m_method_ComboBox.getEditor() != null )
                                    m_method_ComboBox.getEditor().setItem( settings.getString( MMConfSearchNodeModel.CFG_METHOD));
                    m_retainMirrorImages.setSelected(settings.getBoolean(MMConfSearchNodeModel.CFG_RETAIN_MIRROR_IMAGE));
                    m_mcSteps.setText(settings.getString(MMConfSearchNodeModel.CFG_MC_STEPS));
                m_useStepsRotBond.setSelected(settings.getBoolean(MMConfSearchNodeModel.CFG_USE_STEPS_ROT_BOND));
                m_stepsRotBond.setText(settings.getString(MMConfSearchNodeModel.CFG_STEPS_ROT_BOND));
                m_energyWindow.setText(settings.getString(MMConfSearchNodeModel.CFG_ENERGY_WINDOW));
                m_distCutoff.setText(settings.getString(MMConfSearchNodeModel.CFG_DIST_CUTOFF));
                        // Selecting the algorithm fires the listener that writes 50 or 500 into
                        // the iteration field; the stored limit is read two lines down and
                        // replaces it.
                        m_minalgo_ComboBox.setSelectedItem( settings.getString( MMConfSearchNodeModel.CFG_MINIMIZATION_ALGORITHM));
                        if( m_minalgo_ComboBox.getEditor() != null )
                                m_minalgo_ComboBox.getEditor().setItem( settings.getString( MMConfSearchNodeModel.CFG_MINIMIZATION_ALGORITHM));
                    m_maxNumMinSteps.setText(settings.getString(MMConfSearchNodeModel.CFG_MAX_NUM_MIN_STEPS));
                        m_convergeOn_ComboBox.setSelectedItem( settings.getString( MMConfSearchNodeModel.CFG_CONVERGE_ON));
                        if( m_convergeOn_ComboBox.getEditor() != null )
                                m_convergeOn_ComboBox.getEditor().setItem( settings.getString( MMConfSearchNodeModel.CFG_CONVERGE_ON));
                    m_convThreshold.setText(settings.getString(MMConfSearchNodeModel.CFG_CONVERGENCE_THRESHOLD));
                    m_forceField_ComboBox.setSelectedItem( settings.getString( MMConfSearchNodeModel.CFG_FORCE_FIELD));

                        // The solvent selection fires its listener, which picks a cutoff type and
                        // its presets; loading the stored cutoff type afterwards, and then the
                        // three distances, restores the saved values.
                        m_solvent_ComboBox.setSelectedItem( settings.getString( MMConfSearchNodeModel.CFG_SOLVENT));
                        if( m_solvent_ComboBox.getEditor() != null )
                                m_solvent_ComboBox.getEditor().setItem( settings.getString( MMConfSearchNodeModel.CFG_SOLVENT));
                    m_electrostatics_ComboBox.setSelectedItem( settings.getString( MMConfSearchNodeModel.CFG_ELECTROSTATICS));
                        if( m_electrostatics_ComboBox.getEditor() != null )
                                m_electrostatics_ComboBox.getEditor().setItem( settings.getString( MMConfSearchNodeModel.CFG_ELECTROSTATICS));
            m_dielectricConstant.setText(settings.getString(MMConfSearchNodeModel.CFG_DIELECTRIC_CONSTANT));
            m_maxNumConformers.setText(settings.getString(MMConfSearchNodeModel.CFG_MAX_NUM_CONFORMERS));
            // If both booleans are stored as true, the second call wins, because the button group
            // allows one selection.
            m_conformersAll.setSelected(settings.getBoolean(MMConfSearchNodeModel.CFG_CONFORMERS_ALL));
            m_useMaxConformers.setSelected(settings.getBoolean(MMConfSearchNodeModel.CFG_USE_MAX_CONFORMERS));
            m_jobname.setText(settings.getString(MMConfSearchNodeModel.CFG_JOB_NAME));
            m_hostname_multiChooserPanel.setFromHostString(settings.getString("hostname"),MMConfSearchNodeModel.logger);
            m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();
                        m_chargeType_ComboBox.setSelectedItem( settings.getString( MMConfSearchNodeModel.CFG_CHARGE_TYPE));
                                if( m_chargeType_ComboBox.getEditor() != null )
                                        m_chargeType_ComboBox.getEditor().setItem( settings.getString( MMConfSearchNodeModel.CFG_CHARGE_TYPE));
                        // Its listener sets which distance fields are enabled; the three texts
                        // loaded next replace any preset it wrote.
                        m_cutoffType_ComboBox.setSelectedItem( settings.getString( MMConfSearchNodeModel.CFG_CUTOFF_TYPE));
                                if( m_cutoffType_ComboBox.getEditor() != null )
                                        m_cutoffType_ComboBox.getEditor().setItem( settings.getString( MMConfSearchNodeModel.CFG_CUTOFF_TYPE));
            m_vanDerWaals.setText(settings.getString(MMConfSearchNodeModel.CFG_VAN_DER_WAALS));
            m_electroCutoff.setText(settings.getString(MMConfSearchNodeModel.CFG_ELECTRO_CUTOFF));
            m_hbondCutoff.setText(settings.getString(MMConfSearchNodeModel.CFG_HBOND_CUTOFF));
                                // The combo is rebuilt from the history and cleared of any
                                // selection, then shows the stored path if it is non-blank; since
                                // the combo is editable, a path not in the history is still
                                // displayed. Without a stored path but with history items, both
                                // the selection and the editor text are set to empty, so no
                                // history entry appears chosen.
                                String[] history_sbcFileName = getFileHistory_sbcFileName();
                                m_sbcFileName_ComboBox.removeAllItems();
                                for( String str: history_sbcFileName ){
                                    m_sbcFileName_ComboBox.addItem( str);
                                }
                                m_sbcFileName_ComboBox.setSelectedIndex(-1);
                                if( settings.containsKey( MMConfSearchNodeModel.CFG_SBC_FILE_NAME ) &&
                                    settings.getString( MMConfSearchNodeModel.CFG_SBC_FILE_NAME ) != null &&
                                    settings.getString( MMConfSearchNodeModel.CFG_SBC_FILE_NAME).
                                        toString().trim().length() > 0 ) {
                                    File sbcFileName_file = new File( settings.getString(
                                MMConfSearchNodeModel.CFG_SBC_FILE_NAME ));
                                    m_sbcFileName_ComboBox.setSelectedItem(sbcFileName_file.toString());
                                } else if( m_sbcFileName_ComboBox.getItemCount() > 0 ) {
                                    m_sbcFileName_ComboBox.setSelectedItem( "");
                                    // in case the editor is visible
                                    m_sbcFileName_ComboBox.getEditor().setItem( "");
                                }
                        // Settings that select no output mode fall back on the include-input flag:
                        // ticked gives Input plus Output and clears the flag, unticked gives
                        // Output replaces Input. For example, include-input true with all three
                        // output flags false loads as Input plus Output with include-input
                        // unticked.
                        m_outputInclude.setSelected(settings.getBoolean(MMConfSearchNodeModel.CFG_OUTPUT_INCLUDE));
                            m_outputUpdate.setSelected(settings.getBoolean(MMConfSearchNodeModel.CFG_OUTPUT_UPDATE));
                            m_outputJustOutput.setSelected(settings.getBoolean(MMConfSearchNodeModel.CFG_OUTPUT_NOTHING));
            if (!m_outputInclude.isSelected() && !m_outputUpdate.isSelected() && !m_outputJustOutput.isSelected()) {
                                        if(m_includeInput.isSelected()) {
                                                m_outputInclude.setSelected(true);
                                                m_includeInput.setSelected(false);
                    } else {
                            m_outputUpdate.setSelected(true);
                                }
            }

      } catch( InvalidSettingsException ex ) {
                // Turns a missing or mistyped key into the exception type the dialog framework
                // expects from a load.
                throw new NotConfigurableException( ex.getMessage());
      }

        // show the Potential tab only if some of its components are visible
        Component[] comp_panel = panel.getComponents();
        // The Potential tab is re-added only when missing and removed when none of its rows is
        // visible, so repeated loads do not add it twice.
        boolean shouldShowTab = false;
                for (int i=0; i<comp_panel.length; i++){
                        if( comp_panel[i].isVisible()) {
                    shouldShowTab = true;
                    break;                  
            }
                }
        if(shouldShowTab) {
            if(this.getTab("Potential") == null)
                super.addTab("Potential", topPanel);
        } else {
            super.removeTab("Potential");
        }
    }

    /**
     * Starts from a copy of the last loaded settings, then adds the values this dialog owns.
     * Choice boxes store their editor text when editable and their selection otherwise; a failure
     * there stores an empty string, except for the input column, whose key then stays as copied.
     * Text fields are written as typed.
     */
    protected void saveSettingsTo( final NodeSettingsWO settings )
            throws InvalidSettingsException {         
        if( _settings != null ) {
            _settings.copyTo( settings);
        }

        settings.addBoolean(MMConfSearchNodeModel.CFG_HAS_ERRORS, m_hasErrors.isSelected());
        settings.addBoolean(MMConfSearchNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());
        settings.addBoolean(MMConfSearchNodeModel.CFG_INCLUDE_LOG, m_includeLog.isSelected());
                                    // The combo holds DataColumnSpec items, so normally the
                                    // column's name is stored; with nothing selected, toString on
                                    // null throws and the catch leaves the key as copied from the
                                    // loaded settings, or absent.
                                    Object columnName_setObject = null;
                                    try {
                                        if( m_columnName_ComboBox.isEditable() ){
                                            columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
                    } else {
                                            columnName_setObject = m_columnName_ComboBox.getSelectedItem();
                    }
                                        if( columnName_setObject instanceof DataColumnSpec )
                                            settings.addString( MMConfSearchNodeModel.CFG_COLUMN_NAME, 
                                        ((DataColumnSpec)columnName_setObject ).getName());
                    else
                                            settings.addString( MMConfSearchNodeModel.CFG_COLUMN_NAME, 
                                        columnName_setObject.toString());
                                    } catch( Exception e ){ /* Can be many problems with retrieving the Object */ }
                                    // With no selection, toString throws and the catch stores an
                                    // empty method string instead.
                                    try {
                        if( m_method_ComboBox.isEditable() )
                                                settings.addString( MMConfSearchNodeModel.CFG_METHOD,
                                       m_method_ComboBox.getEditor().getItem().toString());
                                                else
                                                settings.addString( MMConfSearchNodeModel.CFG_METHOD,
                                        m_method_ComboBox.getSelectedItem().toString());
                    } catch( Exception ex ){
                            settings.addString( MMConfSearchNodeModel.CFG_METHOD, "");
                    }
                    settings.addBoolean(MMConfSearchNodeModel.CFG_RETAIN_MIRROR_IMAGE,
                                        m_retainMirrorImages.isSelected());
        // Numeric entries are stored as strings exactly as typed; no parsing or range check
        // happens in this method.
        settings.addString(MMConfSearchNodeModel.CFG_MC_STEPS, m_mcSteps.getText());
        settings.addBoolean(MMConfSearchNodeModel.CFG_USE_STEPS_ROT_BOND, m_useStepsRotBond.isSelected());
        settings.addString(MMConfSearchNodeModel.CFG_STEPS_ROT_BOND, m_stepsRotBond.getText());
        settings.addString(MMConfSearchNodeModel.CFG_ENERGY_WINDOW, m_energyWindow.getText());
        settings.addString(MMConfSearchNodeModel.CFG_DIST_CUTOFF, m_distCutoff.getText());
                    try {
            if( m_minalgo_ComboBox.isEditable() )
                                    settings.addString( MMConfSearchNodeModel.CFG_MINIMIZATION_ALGORITHM,
                        m_minalgo_ComboBox.getEditor().getItem().toString());
                            else
                            settings.addString( MMConfSearchNodeModel.CFG_MINIMIZATION_ALGORITHM,
                    m_minalgo_ComboBox.getSelectedItem().toString());
                            } catch( Exception ex ){
                    settings.addString( MMConfSearchNodeModel.CFG_MINIMIZATION_ALGORITHM, "");
            }
        settings.addString(MMConfSearchNodeModel.CFG_MAX_NUM_MIN_STEPS,
                                                    m_maxNumMinSteps.getText());

                try {
                    if( m_convergeOn_ComboBox.isEditable() )
                            settings.addString( MMConfSearchNodeModel.CFG_CONVERGE_ON,
                                m_convergeOn_ComboBox.getEditor().getItem().toString());
                    else
                        settings.addString( MMConfSearchNodeModel.CFG_CONVERGE_ON,
                                m_convergeOn_ComboBox.getSelectedItem().toString());
                } catch( Exception ex ){
                settings.addString( MMConfSearchNodeModel.CFG_CONVERGE_ON, "");
                }
        settings.addString(MMConfSearchNodeModel.CFG_CONVERGENCE_THRESHOLD,
                                                    m_convThreshold.getText());
                    try {
                    if( m_forceField_ComboBox.isEditable() )
                            settings.addString( MMConfSearchNodeModel.CFG_FORCE_FIELD,
                                m_forceField_ComboBox.getEditor().getItem().toString());
                    else
                        settings.addString( MMConfSearchNodeModel.CFG_FORCE_FIELD,
                                m_forceField_ComboBox.getSelectedItem().toString());
                } catch( Exception ex ){
                settings.addString( MMConfSearchNodeModel.CFG_FORCE_FIELD, "");
                }

                try {
                    if( m_solvent_ComboBox.isEditable() )
                            settings.addString( MMConfSearchNodeModel.CFG_SOLVENT,
                                m_solvent_ComboBox.getEditor().getItem().toString());
                    else
                        settings.addString( MMConfSearchNodeModel.CFG_SOLVENT,
                                m_solvent_ComboBox.getSelectedItem().toString());
                } catch( Exception ex ){
                settings.addString( MMConfSearchNodeModel.CFG_SOLVENT, "");
                }

                try {
                    if( m_electrostatics_ComboBox.isEditable() )
                            settings.addString( MMConfSearchNodeModel.CFG_ELECTROSTATICS,
                                m_electrostatics_ComboBox.getEditor().getItem().toString());
                    else
                        settings.addString( MMConfSearchNodeModel.CFG_ELECTROSTATICS,
                                m_electrostatics_ComboBox.getSelectedItem().toString());
                } catch( Exception ex ){
                settings.addString( MMConfSearchNodeModel.CFG_ELECTROSTATICS, "");
                }
        settings.addString(MMConfSearchNodeModel.CFG_DIELECTRIC_CONSTANT,
                                                    m_dielectricConstant.getText());
        settings.addString(MMConfSearchNodeModel.CFG_MAX_NUM_CONFORMERS,
                                                    m_maxNumConformers.getText());
        // Both radio states are stored, matching the two booleans loadSettingsFrom reads back into
        // the group.
        settings.addBoolean(MMConfSearchNodeModel.CFG_CONFORMERS_ALL,
                                                    m_conformersAll.isSelected());
        settings.addBoolean(MMConfSearchNodeModel.CFG_USE_MAX_CONFORMERS,
                                                    m_useMaxConformers.isSelected());
        settings.addString(MMConfSearchNodeModel.CFG_JOB_NAME, m_jobname.getText());
        // The host uses the literal key hostname, the same key loadSettingsFrom reads.
        settings.addString("hostname",m_hostname_multiChooserPanel.getHostString());
                    try {
                    if( m_chargeType_ComboBox.isEditable() )
                            settings.addString( MMConfSearchNodeModel.CFG_CHARGE_TYPE,
                                m_chargeType_ComboBox.getEditor().getItem().toString());
                    else
                        settings.addString( MMConfSearchNodeModel.CFG_CHARGE_TYPE,
                                m_chargeType_ComboBox.getSelectedItem().toString());
                } catch( Exception ex ){
                settings.addString( MMConfSearchNodeModel.CFG_CHARGE_TYPE, "");
                }
                try {
                    if( m_cutoffType_ComboBox.isEditable() )
                            settings.addString( MMConfSearchNodeModel.CFG_CUTOFF_TYPE,
                                m_cutoffType_ComboBox.getEditor().getItem().toString());
                    else
                        settings.addString( MMConfSearchNodeModel.CFG_CUTOFF_TYPE,
                                m_cutoffType_ComboBox.getSelectedItem().toString());
                } catch( Exception ex ){
                settings.addString( MMConfSearchNodeModel.CFG_CUTOFF_TYPE, "");
                }
        settings.addString(MMConfSearchNodeModel.CFG_VAN_DER_WAALS, m_vanDerWaals.getText());
        settings.addString(MMConfSearchNodeModel.CFG_ELECTRO_CUTOFF, m_electroCutoff.getText());
        settings.addString(MMConfSearchNodeModel.CFG_HBOND_CUTOFF, m_hbondCutoff.getText());
                                // Normalizes the .sbc entry. Text that parses as a URL is stored
                                // as the URL's file part, so file:/data/a.sbc becomes /data/a.sbc.
                                // Text that does not parse, such as /data/a.sbc, lands in the
                                // catch and is treated as a file. Blank text stores an empty
                                // string.
                                String sbcFileName_dataURL_String = "";
                                String sbcFileName_tmpURL_String = "";
                                    URL sbcFileName_dataURL = null;
                                    try {
                                        if( m_sbcFileName_ComboBox.isEditable()) {
                                            if( m_sbcFileName_ComboBox.getEditor().getItem().toString().
                                                        trim().length() > 0 ){
                            sbcFileName_tmpURL_String = m_sbcFileName_ComboBox.getEditor().
                                getItem().toString();
                                }
                        } else {
                            if( m_sbcFileName_ComboBox.getSelectedItem().toString().
                                        trim().length() > 0 ){
                                    sbcFileName_tmpURL_String = m_sbcFileName_ComboBox.
                                getSelectedItem().toString();
                                }
                        }
                        if( sbcFileName_tmpURL_String != null &&
                                        sbcFileName_tmpURL_String.trim().length() > 0 ){
                sbcFileName_dataURL = new URL( sbcFileName_tmpURL_String);
                sbcFileName_dataURL_String = sbcFileName_dataURL.getFile();
                        }
                    } catch( Exception e ){
                // not a URL, so treat the entry as a file path
                sbcFileName_tmpURL_String = "";
                        sbcFileName_dataURL_String = "";
                        File tmp = null;
                        if( m_sbcFileName_ComboBox.isEditable()) {
                            if( m_sbcFileName_ComboBox.getEditor().getItem().toString().
                        trim().length() > 0 ){
                sbcFileName_tmpURL_String = m_sbcFileName_ComboBox.
                                    getEditor().getItem().toString();
                    }
            } else {
                if( m_sbcFileName_ComboBox.getSelectedItem().toString().
                                trim().length() > 0 ){
                sbcFileName_tmpURL_String = m_sbcFileName_ComboBox.
                        getSelectedItem().toString();
                    }
            }
            try {
            if( sbcFileName_tmpURL_String != null &&
                    sbcFileName_tmpURL_String.trim().length() > 0 ){
                    tmp = new File( sbcFileName_tmpURL_String);
                    // Windows keeps the typed string, so a relative name stays relative there;
                    // elsewhere the absolute file URL yields an absolute path, for example a.sbc
                    // typed while working in /work becomes /work/a.sbc.
                    sbcFileName_dataURL = tmp.getAbsoluteFile().toURL();
                            if( MAEFileUtils.isWindows ){
                                sbcFileName_dataURL_String = tmp.toString();
                            } else {
                                    sbcFileName_dataURL_String = sbcFileName_dataURL.getFile();
                            }
            }
            } catch( MalformedURLException mue ){}
                    }
                                    // Written even when empty, so a cleared entry replaces the
                                    // path copied from the loaded settings.
                                    settings.addString( MMConfSearchNodeModel.CFG_SBC_FILE_NAME,
                        sbcFileName_dataURL_String);
        // The three output flags are stored separately; loadSettingsFrom falls back to the
        // include-input flag only when all three are false.
        settings.addBoolean(MMConfSearchNodeModel.CFG_OUTPUT_INCLUDE,
                                                    m_outputInclude.isSelected());
        settings.addBoolean(MMConfSearchNodeModel.CFG_OUTPUT_UPDATE,
                                                    m_outputUpdate.isSelected());
        settings.addBoolean(MMConfSearchNodeModel.CFG_OUTPUT_NOTHING,
                                                    m_outputJustOutput.isSelected());
    }

}
