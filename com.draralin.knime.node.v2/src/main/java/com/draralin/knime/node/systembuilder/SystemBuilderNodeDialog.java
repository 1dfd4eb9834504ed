/*
 * Builds the settings dialog for a solvation system builder node and moves its values to and from
 * KNIME node settings. The constructor lays out output, membrane, solvent model, boundary and ion
 * controls, and wires listeners that switch fields on or off and keep three path histories in
 * StringHistory. Membrane choices are made in a modal popup whose Ok handler copies them into
 * plain fields and cuts the box shape list down to Orthorhombic, while Delete Membrane restores
 * all six shapes. loadSettingsFrom fills the widgets and reapplies the enable rules itself, and
 * saveSettingsTo parses the text fields, throwing InvalidSettingsException on bad numbers or a
 * half-filled excluded region.
 */
package com.draralin.knime.node.systembuilder;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SKFileFilter;
import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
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
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.StringHistory;

/**
 * A GUI for {@link com.draralin.knime.node.systembuilder.SystemBuilderNodeModel}.
 */
public class SystemBuilderNodeDialog extends SchrodNodeDialogPane {

    /**
     * Width in pixels of the struts placed on each side of a path combo box and its Browse button,
     * in the output directory, custom membrane and custom solvent rows alike.
     */
    private static final int HORIZ_SPACE = 10;
    /**
     * Maximum width of each path combo box. The minimum and preferred widths are 150 less, so with
     * 500 a path combo asks for 350 pixels and may grow to 500.
     */
    private static final int PANEL_WIDTH = 500;
	
    /**
     * The three output radio buttons share one ButtonGroup built in the constructor, so at most
     * one is on; each is still saved as its own boolean key.
     */
    private JRadioButton m_outputInclude; 
    private JRadioButton m_outputUpdate;
    private JRadioButton m_outputJustOutput;
    
    
    /***********************************
     * instance variables for membrane 
     ***********************************/
    private boolean m_useMembrane;
    /**
     * Opens the modal membrane popup; pressing Ok there turns membrane mode on, while Cancel
     * leaves every membrane field as it was.
     */
    private JButton m_setUpMembrane;
    /**
     * Enabled after Ok in the popup or after loading settings with a membrane; pressing it clears
     * the membrane fields and brings back the full box shape list.
     */
    private JButton m_delMembrane;
    
    /**
     * Membrane choices are kept in plain fields rather than widgets, because the widgets belong to
     * the popup. The Ok and Delete Membrane handlers and loadSettingsFrom write them,
     * saveSettingsTo stores them, and the popup reads them back each time it opens.
     */
    private boolean m_usePredefinedMembrane;
    private boolean m_useCustomMembrane;
    private String m_customMembrane;
    private String m_predefinedMembrane;
    /**
     * A new button is made on each opening of the membrane popup, so each popup gets exactly one
     * browse listener of its own.
     */
    private JButton browse_customMembrane;
    
    /***********************************
     * instance variables for solvent model
     ***********************************/
    private JRadioButton m_solventModelNone;
    private JRadioButton m_solventModelPredefined;
    private JRadioButton m_solventModelCustom;
    /**
     * The predefined solvent list is fixed in the constructor; the custom combo is editable and
     * starts with the paths from the custom solvent model history.
     */
    private JComboBox m_predefSolventModel;
    private JComboBox m_customSolventModel;
    private JButton browse_customSolventModel;
    
    
    /***********************************
     * instance variables for boundary conditions
     ***********************************/
    private JComboBox m_boxShape;
    private JLabel boxShape_label;
    /**
     * A ButtonGroup keeps exactly one box size method selected once one is set; membrane mode
     * forces buffer and disables the absolute option.
     */
    private JRadioButton m_bufferBoxSizeMethod;
    private JRadioButton m_absBoxSizeMethod;
    private JLabel absBoxSizeMethod_label;
    private JLabel distance_label;
    /**
     * Cell lengths as text. The box shape listener decides which of them are editable and copies a
     * into b and c on every shape change.
     */
    private JTextField m_dist_a;
    private JTextField m_dist_b;
    private JTextField m_dist_c;
    private JLabel angle_label;
    /**
     * Cell angles as text, preset by the box shape listener for each shape and editable only while
     * Triclinic is selected.
     */
    private JTextField m_ang_a;
    private JTextField m_ang_b;
    private JTextField m_ang_c;
    
    /***********************************
     * instance variables for ionsTopPanel
     ***********************************/
    private JTextField m_excludedRegion;
    /**
     * Together with m_excludedRegion this must be either filled or empty; saveSettingsTo rejects
     * one without the other.
     */
    private JTextField m_exclusionASL;
    /**
     * Ion placement modes: None, neutralize with the ion in m_neutralIon, or add the count in
     * m_ionsToAdd of the ion in m_additionIon.
     */
    private JRadioButton m_ionPlacementNone;
    private JRadioButton m_ionPlacementNeutralize;
    private JRadioButton m_ionPlacementAdd;
    private JComboBox m_neutralIon;
    private JTextField m_ionsToAdd;
    private JComboBox m_additionIon;
    /**
     * Drives the enabled state of the concentration field, both salt ion combos and their four
     * labels.
     */
    private JCheckBox m_addSalt;
    private JTextField m_saltConc;
    private JLabel saltConc_label;
    private JComboBox m_saltPosIon;
    private JLabel saltPosIon_label;
    private JComboBox m_saltNegIon;
    private JLabel saltNegIon_label;
    /**
     * Unit label after the salt concentration field, enabled and disabled together with it.
     */
    private JLabel m_label;

    /***********************************
     * instance variables for output files
     ***********************************/
	private JComboBox m_newDirectory;
	/**
	 * Opens a chooser restricted to directories and writes the pick into m_newDirectory.
	 */
	private JButton browse_newDirectory;

    /**
     * Returns the history entries stored under the given key; file URLs
     * are converted to their path.
     */
    static String[] getFileHistory_databaseName(final String filename) {
        
        // Reads every entry stored under the given key and turns it into text for a path combo
        // box; entries keep the order in which StringHistory returns them.
        final StringHistory h = StringHistory.getInstance(filename);
        final Vector<String> validLoc = new Vector<String>();
        for (int l = 0; l < h.getHistory().length; l++) {
            final String loc = h.getHistory()[l];
            URL url = null;
            try {
                // An entry with a protocol parses directly. For a file URL only the file part is
                // kept, so file:/home/u/out becomes /home/u/out; any other protocol, such as http,
                // is kept exactly as stored.
                url = new URL(loc);
                if (url.getProtocol().equalsIgnoreCase("FILE")) {
                    new File(url.getPath());
                    validLoc.add(url.getFile());
                } else {
                    validLoc.add(loc);
                }

            } catch (MalformedURLException mue) {
                // A plain path has no protocol and lands here. Prefixing file: makes it parse, so
                // /home/u/out comes back as /home/u/out. An entry that fails even with the prefix
                // is left out of the result.
                try {
                    url = new URL("file:" + loc);
                        
                    if (url.getProtocol().equalsIgnoreCase("FILE")) {
                        new File(url.getPath());
                        validLoc.add(url.getFile());
                    } else {
                        validLoc.add(loc);
                    }

                } catch (MalformedURLException ee2) {
                }
            }

        }
        // An empty history gives an empty array, so the combo it fills starts with no items.
        return validLoc.toArray(new String[0]);
    }
    
    /**
     * Constructor. Builds the output, membrane, solvent model, boundary
     * condition and ion placement controls.
     */
    protected SystemBuilderNodeDialog(final String title) {
    	super("Solvation");
    	
    	// logger is inherited from the base pane; saveSettingsTo uses it to warn about an output
    	// directory that does not exist yet.
    	logger = NodeLogger.getLogger(SystemBuilderNodeDialog.class);
    	
        // Adds the base pane's input column chooser, limited to the types the model lists as
        // allowed.
        addInputColumn(SystemBuilderNodeModel.m_allowedInputTypes); 

        // Adds the base pane's job control tab with a combo box host chooser.
        addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
        
        /***********************************
         * Output column structure radio buttons
         ***********************************/
        m_outputInclude = new JRadioButton("Input plus Output");
        m_outputUpdate = new JRadioButton("Output replaces Input");
        m_outputJustOutput = new JRadioButton("Output only");
       
        // One group makes the three output modes mutually exclusive.
        ButtonGroup outputGroup = new ButtonGroup();
        outputGroup.add(m_outputInclude);
        outputGroup.add(m_outputUpdate);
        outputGroup.add(m_outputJustOutput);
         
        JPanel outputPanel = new JPanel();
        
        Border outputBorder = BorderFactory.createTitledBorder(" Output Column Structure ");
        outputPanel.setBorder(outputBorder);
   
        // One constraints object is reused for every cell, so a value set for one cell carries
        // over to the next cell unless it is set again.
        GridBagConstraints constraints = new GridBagConstraints();

        GridBagLayout outputGridbag = new GridBagLayout();
        outputPanel.setLayout(outputGridbag);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        outputGridbag.setConstraints(m_outputInclude, constraints);
        outputPanel.add(m_outputInclude);


        // Empty labels with REMAINDER width close a row. Because gridwidth is never set back after
        // this, each later radio button also closes its own row, so every radio button ends up on
        // a row of its own.
        JLabel dummyLabel = new JLabel("");
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        outputGridbag.setConstraints(dummyLabel, constraints);
        outputPanel.add(dummyLabel);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        outputGridbag.setConstraints(m_outputUpdate, constraints);
        outputPanel.add(m_outputUpdate);

        dummyLabel = new JLabel("");
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        outputGridbag.setConstraints(dummyLabel, constraints);
        outputPanel.add(dummyLabel);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        outputGridbag.setConstraints(m_outputJustOutput, constraints);
        outputPanel.add(m_outputJustOutput);

        dummyLabel = new JLabel("");
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        outputGridbag.setConstraints(dummyLabel, constraints);
        outputPanel.add(dummyLabel);
        
        // Inserted at index 1, so the output panel lands directly after the first component the
        // base pane has already put into panel.
        this.panel.add(outputPanel, 1);
        
        /***********************************
         * Output directory chooser
         ***********************************/
        final JPanel newDirectory_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));
        browse_newDirectory = new JButton("Browse...");
    	// The combo height is taken from the Browse button's preferred height so the two line up
    	// in one flow row.
    	final int buttonHeight_newDirectory = browse_newDirectory.getPreferredSize().height;
        m_newDirectory = new JComboBox();
    	// Editable, so a directory can be typed as well as picked from the history.
    	m_newDirectory.setEditable(true);
        m_newDirectory.setMaximumSize(new Dimension(PANEL_WIDTH,
                buttonHeight_newDirectory));
        m_newDirectory.setMinimumSize(new Dimension(PANEL_WIDTH - 150,
                buttonHeight_newDirectory));
        m_newDirectory.setPreferredSize(new Dimension(PANEL_WIDTH - 150,
                buttonHeight_newDirectory));
        newDirectory_fileBox.add(new JLabel("Location of output files:"));
        newDirectory_fileBox.add(Box.createHorizontalGlue());
        final GridBagLayout newDirectory_fileLabelBox_gridbag = new GridBagLayout();
        final GridBagConstraints newDirectory_c = new GridBagConstraints();
        newDirectory_c.gridwidth = GridBagConstraints.RELATIVE;
        newDirectory_c.weightx = 1;
        final JPanel newDirectory_fillP = new JPanel();
        newDirectory_fileLabelBox_gridbag.setConstraints(newDirectory_fillP, newDirectory_c);
        newDirectory_c.weightx = 0;
        newDirectory_c.gridwidth = GridBagConstraints.REMAINDER;
        newDirectory_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        newDirectory_fileBox.add(m_newDirectory);
        newDirectory_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        newDirectory_fileBox.add(browse_newDirectory);
        newDirectory_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));

        // Fills the combo once, at construction, from the output directory history; the handlers
        // here add later picks to the history but not to this item list.
        final String[] history_databaseName = getFileHistory_databaseName("SystemBuilder_newDirectory_file");
        m_newDirectory.removeAllItems();
        for (final String str : history_databaseName) {
            m_newDirectory.addItem(str);
        }
        
        
        this.panel.add(newDirectory_fileBox);
        
        m_newDirectory.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(final FocusEvent e) {
            }
        });

        final Component editor_newDirectory = m_newDirectory.getEditor().getEditorComponent();
        if (editor_newDirectory instanceof JTextComponent) {
            final Document d = ((JTextComponent)editor_newDirectory).getDocument();
            d.addDocumentListener(new DocumentListener() {
                @Override
                public void changedUpdate(final DocumentEvent e) {
                }
                @Override
                public void insertUpdate(final DocumentEvent e) {
                }
                @Override
                public void removeUpdate(final DocumentEvent e) {
                }
            });
        }

        browse_newDirectory.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // The start folder depends on the current text. With no parent path, as for empty
                // text or a bare name, the chooser opens in the working directory. If the parent
                // exists it opens at the typed path, so /data/run1 with /data present opens at
                // /data/run1. Otherwise the first history entry is tried.
                String newFile = "";
                if (m_newDirectory.isEditable()) {
                    // An editable combo is read through its editor, so text typed but not yet
                    // committed with Enter is still used.
                    newFile = m_newDirectory.getEditor().getItem().toString();
                } else {
                    newFile = m_newDirectory.getSelectedItem().toString();
                }
                final String[] hist = StringHistory.getInstance("SystemBuilder_newDirectory_file").getHistory();
                JFileChooser chooser;
                String absPath = new File(newFile).getParent();
                if (absPath != null) {
                    if (newFile != null && newFile.length() > 0 && new File(new File(newFile).getParent()).exists()) {
                        chooser = new JFileChooser(newFile);
                    } else if (hist.length > 0) {
                        // Falls back to the first history entry. If that entry is missing or is a
                        // file and its parent exists, the parent is used instead: /gone/x with a
                        // first entry of /home/u/a.mae opens at /home/u.
                        absPath = new File(hist[0]).getParent();
                        newFile = hist[0];
                        File histFile = new File(hist[0]);
                        if ((!histFile.exists() || histFile.isFile()) && absPath != null && new File(absPath).exists()) {
                            newFile = absPath;
                        }

                        chooser = new JFileChooser(newFile);
                    } else {
                        chooser = new JFileChooser(newFile);
                    }
                    
                } else {
                    // no history
                    final String workingDir = System.getProperties().getProperty("user.dir");
                    chooser = new JFileChooser(workingDir);
                }
                
                // Only directories can be approved for the output location.
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                
                final int returnVal = chooser.showOpenDialog(browse_newDirectory);
                if(returnVal == JFileChooser.APPROVE_OPTION) {
                    final File selectedFile = chooser.getSelectedFile();
                    final String abspath = selectedFile.getAbsolutePath();
                    // An approved choice goes into the history as an absolute path and is shown in
                    // the combo; cancelling the chooser leaves both unchanged.
                    StringHistory.getInstance("SystemBuilder_newDirectory_file").add(abspath);
                    m_newDirectory.setSelectedItem(abspath);
                }
            }
        });
        
        m_newDirectory.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Runs on Enter in the editor or on a selection. The editor text is preferred, and
                // the selected item is used only when that text is empty.
                String str = m_newDirectory.getEditor().getItem().toString();
                if ((str == null || str.length() == 0) && m_newDirectory.getSelectedItem() != null) {
                    str = m_newDirectory.getSelectedItem().toString();
                }
                // Empty text is never added to the history.
                if (str == null || str.length() <= 0) {
                    return;
                }
                StringHistory.getInstance("SystemBuilder_newDirectory_file").add(str);
            }
        });
        
        /***********************************
         * Membrane set up / delete buttons
         ***********************************/
        final JPanel membrane_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        this.m_setUpMembrane = new JButton("Set Up Membrane...");
        membrane_panel.add(m_setUpMembrane);
        
        this.m_delMembrane = new JButton("Delete Membrane");
        membrane_panel.add(m_delMembrane);
        
        this.panel.add(membrane_panel);
        
        
        // These popup widgets are created once and reused by every opening of the membrane popup.
        // Their values are reloaded from the membrane fields on each opening, and their listeners
        // are replaced there.
        final JRadioButton temp_usePredefinedMembrane = new JRadioButton("Predefined:");
        final JRadioButton temp_useCustomMembrane = new JRadioButton("Custom:");
        ButtonGroup bg_temp = new ButtonGroup();
        bg_temp.add(temp_usePredefinedMembrane);
        bg_temp.add(temp_useCustomMembrane);
        
        final JComboBox temp_predefineMembrane = new JComboBox();
        final JComboBox temp_customMembrane = new JComboBox();
        // Fixed predefined membranes; Delete Membrane resets the stored choice to the first one,
        // POPC (300K).
        temp_predefineMembrane.addItem("POPC (300K)");
        temp_predefineMembrane.addItem("DPPC (325K)");
        temp_predefineMembrane.addItem("POPE (300K)");
        
        this.m_setUpMembrane.addActionListener(new ActionListener() { 
        	public void actionPerformed(ActionEvent e) { 
        		Frame f = null;
        		// Walks up from the dialog panel to the nearest Frame so the popup has an owner;
        		// when none is found the dialog is created with a null owner.
        		for(Container co = getPanel().getParent(); (co != null) && (f == null); co = co.getParent()){
        			if(co instanceof Frame){
        				f = (Frame) co;
        				break;
        			}
        		}

        		// Modal: the setVisible(true) call at the end blocks this handler until Ok or
        		// Cancel hides the popup, and only then is the window disposed.
        		final JDialog dialog = new JDialog(f, "System Builder - Set Up Membrane", true);
                
        		dialog.setAlwaysOnTop(true);
        		JPanel membraneSettings_panel = new JPanel();
        		
        		membraneSettings_panel.setLayout(new BoxLayout(membraneSettings_panel, BoxLayout.Y_AXIS));
        		
        		JPanel membraneModelPredef_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        		membraneModelPredef_panel.add(temp_usePredefinedMembrane);
        		membraneModelPredef_panel.add(temp_predefineMembrane);
        		
        		JPanel membraneModelCustom_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
                membraneModelCustom_panel.add(temp_useCustomMembrane);
                JPanel customMembrane_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));
            	// A fresh Browse button per opening; it is placed in the fresh file box built
            	// below, so listeners never pile up on one button.
            	browse_customMembrane = new JButton("Browse...");
            	final int buttonHeight_customMembraneModel = browse_customMembrane.getPreferredSize().height;
            	
            	// Editable like the other path combos, so a membrane file path can be typed
            	// directly.
            	temp_customMembrane.setEditable(true);
            	temp_customMembrane.setMaximumSize(new Dimension(PANEL_WIDTH,buttonHeight_customMembraneModel));
                temp_customMembrane.setMinimumSize(new Dimension(PANEL_WIDTH - 150,buttonHeight_customMembraneModel));
                temp_customMembrane.setPreferredSize(new Dimension(PANEL_WIDTH - 150,buttonHeight_customMembraneModel));
                customMembrane_fileBox.add(Box.createHorizontalGlue());
                
                final GridBagLayout customMembrane_fileLabelBox_gridbag = new GridBagLayout();
                final GridBagConstraints customMembrane_c = new GridBagConstraints();
                customMembrane_c.gridwidth = GridBagConstraints.RELATIVE;
                customMembrane_c.weightx = 1;
                
                final JPanel customMembrane_fillP = new JPanel();
                customMembrane_fileLabelBox_gridbag.setConstraints(customMembrane_fillP, customMembrane_c);
                customMembrane_c.weightx = 0;
                customMembrane_c.gridwidth = GridBagConstraints.REMAINDER;
                
                customMembrane_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
                customMembrane_fileBox.add(temp_customMembrane);
                customMembrane_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
                customMembrane_fileBox.add(browse_customMembrane);
                customMembrane_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
                membraneModelCustom_panel.add(customMembrane_fileBox);
                
                // Listeners from an earlier opening are removed before this opening adds its own.
                for (ActionListener l : temp_customMembrane.getActionListeners()) {
                    temp_customMembrane.removeActionListener(l);
                }
                for (ActionListener l : temp_usePredefinedMembrane.getActionListeners()) {
                    temp_usePredefinedMembrane.removeActionListener(l);
                }
                for (ActionListener l : temp_useCustomMembrane.getActionListeners()) {
                    temp_useCustomMembrane.removeActionListener(l);
                }
                temp_customMembrane.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusLost(final FocusEvent e) {
                    }
                });

                final Component editor_customMembrane = temp_customMembrane.getEditor().getEditorComponent();
                if (editor_customMembrane instanceof JTextComponent) {
                    final Document d = ((JTextComponent)editor_customMembrane).getDocument();
                    d.addDocumentListener(new DocumentListener() {
                        @Override
                        public void changedUpdate(final DocumentEvent e) {
                        }
                        @Override
                        public void insertUpdate(final DocumentEvent e) {
                        }
                        @Override
                        public void removeUpdate(final DocumentEvent e) {
                        }
                    });
                }

                // Uses the same start folder rules as the output directory browser, but reads and
                // writes the custom membrane history instead.
                browse_customMembrane.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        String newFile = "";
                        if (temp_customMembrane.isEditable()) {
                            newFile = temp_customMembrane.getEditor().getItem().toString();
                        } else {
                            newFile = temp_customMembrane.getSelectedItem().toString();
                        }
                        final String[] hist = StringHistory.getInstance("SystemBuilder_customMembrane_file").getHistory();
                        JFileChooser chooser;
                        String absPath = new File(newFile).getParent();
                        if (absPath != null) {
                            if (newFile != null && newFile.length() > 0 && new File(new File(newFile).getParent()).exists()) {
                                chooser = new JFileChooser(newFile);
                            } else if (hist.length > 0) {
                                absPath = new File(hist[0]).getParent();
                                newFile = hist[0];
                                File histFile = new File(hist[0]);
                                if ((!histFile.exists() || histFile.isFile()) && absPath != null && new File(absPath).exists()) {
                                    newFile = absPath;
                                }

                                chooser = new JFileChooser(newFile);
                            } else {
                                chooser = new JFileChooser(newFile);
                            }
                            
                        } else {
                            // no history
                            final String workingDir = System.getProperties().getProperty("user.dir");
                            chooser = new JFileChooser(workingDir);
                        }
             
                        // Lists files with the three given extensions; folders stay visible so the
                        // user can move through them.
                        chooser.setFileFilter(new SKFileFilter(new String[] {"mae", "mae.gz", "maegz"}, "Maestro"));
                        // A directory can be approved as well as a file, and its path is then used
                        // as the custom membrane value.
                        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                        
                        final int returnVal = chooser.showOpenDialog(browse_customMembrane);
                        if(returnVal == JFileChooser.APPROVE_OPTION) {
                            final File selectedFile = chooser.getSelectedFile();
                            final String abspath = selectedFile.getAbsolutePath();
                            StringHistory.getInstance("SystemBuilder_customMembrane_file").add(abspath);
                            temp_customMembrane.setSelectedItem(abspath);
                        }
                    }
                });
                
                // A committed membrane path goes into the membrane history by the same rules as
                // the output directory combo, skipping empty text.
                temp_customMembrane.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        String str = temp_customMembrane.getEditor().getItem().toString();
                        if ((str == null || str.length() == 0) && temp_customMembrane.getSelectedItem() != null) {
                            str = temp_customMembrane.getSelectedItem().toString();
                        }
                        if (str == null || str.length() <= 0) {
                            return;
                        }
                        StringHistory.getInstance("SystemBuilder_customMembrane_file").add(str);
                    }
                });
                
                // Refilled from the membrane history on every opening, so paths chosen in an
                // earlier opening are offered again.
                final String[] history_databaseName = getFileHistory_databaseName("SystemBuilder_customMembrane_file");
                temp_customMembrane.removeAllItems();
                for (final String str : history_databaseName) {
                    temp_customMembrane.addItem(str);
                    
                }
                membraneModelCustom_panel.add(customMembrane_fileBox);
                
                membraneSettings_panel.add(membraneModelPredef_panel);
                membraneSettings_panel.add(membraneModelCustom_panel);
                
                // The popup is loaded from the fields, not from what it showed last time, so edits
                // made before a Cancel do not come back.
                temp_usePredefinedMembrane.setSelected(m_usePredefinedMembrane);
                temp_useCustomMembrane.setSelected(m_useCustomMembrane);
                // On this non-editable combo, selecting text that is not one of the three items
                // leaves the current selection unchanged.
                temp_predefineMembrane.setSelectedItem(m_predefinedMembrane);
                temp_customMembrane.setSelectedItem(m_customMembrane);
                
                // The enabled state mirrors the stored choice: the custom path and Browse only for
                // custom, the predefined list only for predefined; with neither flag set all three
                // start disabled.
                temp_customMembrane.setEnabled(m_useCustomMembrane);
                browse_customMembrane.setEnabled(m_useCustomMembrane);
                temp_predefineMembrane.setEnabled(m_usePredefinedMembrane);
                
                // These are the listeners removed at the start of each opening; they switch the
                // enabled state when the user changes the membrane kind.
                temp_usePredefinedMembrane.addActionListener(new ActionListener() {
                  	   public void actionPerformed(ActionEvent e) {
                  		   if (temp_usePredefinedMembrane.isSelected()){
                  			   temp_customMembrane.setEnabled(false);
                    		   browse_customMembrane.setEnabled(false);
                    		   temp_predefineMembrane.setEnabled(true);
                  		   }
                  	   }
                   });
                
                temp_useCustomMembrane.addActionListener(new ActionListener() {
                	   public void actionPerformed(ActionEvent e) {
                		   if (temp_useCustomMembrane.isSelected()){
                			   temp_customMembrane.setEnabled(true);
                    		   browse_customMembrane.setEnabled(true);
                    		   temp_predefineMembrane.setEnabled(false);
                		   }
                	   }
                });
                
                JPanel ok_panel = new JPanel( new FlowLayout( FlowLayout.RIGHT , 0, 0 ) );
                
                
                JButton okButton = new JButton("Ok");
                ok_panel.add(okButton);
                
                JButton cancelButton = new JButton("Cancel");
                
                okButton.addActionListener(new ActionListener() {
                	   public void actionPerformed(ActionEvent e) {
                		   
                		   // Ok copies the popup state into the fields; Cancel skips this and
                		   // keeps the previous membrane settings.
                		   m_usePredefinedMembrane = temp_usePredefinedMembrane.isSelected();
       					   m_useCustomMembrane = temp_useCustomMembrane.isSelected();
       					   m_predefinedMembrane = temp_predefineMembrane.getSelectedItem().toString();
       					   // The custom path prefers the editor text and falls back to the
       					   // selected item when the text is empty.
       					   String str = temp_customMembrane.getEditor().getItem().toString();
                          if ((str == null || str.length() == 0) && temp_customMembrane.getSelectedItem() != null) {
                              str = temp_customMembrane.getSelectedItem().toString();
                          }
                          m_customMembrane = str;
                          
                          // Ok turns membrane mode on whichever kind is selected, and enables
                          // Delete Membrane so the mode can be undone.
                          m_useMembrane = true;
                          m_delMembrane.setEnabled(true);
                          // Membrane mode fixes the box size method to buffer and disables the
                          // absolute option and its label until Delete Membrane.
                          m_bufferBoxSizeMethod.setSelected(true);
                          m_absBoxSizeMethod.setEnabled(false);
                          absBoxSizeMethod_label.setEnabled(false);
                          dialog.setVisible(false);
                         
                          // with a membrane only the orthorhombic shape is kept
                          if (m_boxShape.getItemCount() > 1 & m_boxShape.getItemCount() > 1){
                        	  // From the full list Cubic, Orthorhombic, Truncated octahedron,
                        	  // Rhombic xy-square, Rhombic xy-hexagon, Triclinic, removing index 0
                        	  // and then index 1 four times leaves only Orthorhombic. A second Ok
                        	  // finds one item and skips the trim.
                        	  m_boxShape.removeItemAt(0);
                        	  for(int i = 0; i < 4; i++){
                        		  m_boxShape.removeItemAt(1);	  
                        	  }
                          }
                		   
                	   }
                });
                cancelButton.addActionListener(new ActionListener() {
                	   public void actionPerformed(ActionEvent e) {
                		   dialog.setVisible(false);
                	   }
                });
                ok_panel.add(cancelButton);
                
                membraneSettings_panel.add(ok_panel);
                
                // Set the content pane for the dialog
        		dialog.setContentPane(membraneSettings_panel); 
        		// Set the size of the dialog to the preferred size of its container 
        		Dimension d = dialog.getPreferredSize();
        		// Pads the packed size by 40 pixels in each direction.
        		dialog.setSize(d.width + 40, d.height + 40);
        		// Show the dialog
        		dialog.setVisible(true);
        		// Reached once Ok or Cancel hides the modal popup; the window is freed, while the
        		// shared popup widgets are kept for the next opening.
        		dialog.dispose();
        		
        }});
        
        this.m_delMembrane.addActionListener(new ActionListener() { 
        	public void actionPerformed(ActionEvent e) { 
        		   // Resets the membrane fields to their defaults, so a later save stores membrane
        		   // mode off with POPC (300K) as the predefined choice and an empty custom path.
        		   m_useMembrane = false;
              	   m_usePredefinedMembrane = true;
              	   m_useCustomMembrane = false;
              	   m_customMembrane = "";
              	   m_predefinedMembrane = "POPC (300K)";
              	   m_delMembrane.setEnabled(false);
              	   // restoreAllBoxShapes expects the one-item list left by membrane mode and turns
              	   // it back into all six shapes; Cubic is then selected.
              	   restoreAllBoxShapes();
                   m_boxShape.setSelectedItem("Cubic");
              	   m_absBoxSizeMethod.setEnabled(true);
              	   absBoxSizeMethod_label.setEnabled(true);
        		
        }});
        
        
        /***********************************
         * Solvent model panels
         ***********************************/
        final JPanel solvModel_panel = new JPanel();
        solvModel_panel.setLayout(new BoxLayout(solvModel_panel, BoxLayout.Y_AXIS));
        solvModel_panel.setBorder(BorderFactory.createTitledBorder("Solvent model:"));
        
        m_solventModelNone = new JRadioButton("None");
        m_solventModelPredefined = new JRadioButton("Predefined:");
        m_solventModelCustom = new JRadioButton("Custom:");
        
        // One group for the three solvent model kinds.
        ButtonGroup solvgroup = new ButtonGroup();
        solvgroup.add(m_solventModelNone);
        solvgroup.add(m_solventModelCustom);
        solvgroup.add(m_solventModelPredefined);
        
        
        final JPanel solvNone_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        solvNone_panel.add(new JLabel("  "));
        solvNone_panel.add(m_solventModelNone);
        solvModel_panel.add(solvNone_panel);
        
        final JPanel solvPredef_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        solvPredef_panel.add(new JLabel("  "));
        solvPredef_panel.add(m_solventModelPredefined);
        m_predefSolventModel = new JComboBox(); 
        m_predefSolventModel.addItem("SPC");
        m_predefSolventModel.addItem("TIP3P");
        m_predefSolventModel.addItem("TIP4P");
        m_predefSolventModel.addItem("TIP4PEW");
        m_predefSolventModel.addItem("DMSO");
        m_predefSolventModel.addItem("METHANOL");
        m_predefSolventModel.addItem("OCTANOL");
        solvPredef_panel.add(m_predefSolventModel);
        solvModel_panel.add(solvPredef_panel);
        
        final JPanel solvPrecustom_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        solvPrecustom_panel.add(new JLabel("  "));
        solvPrecustom_panel.add(m_solventModelCustom);
        final JPanel m_customSolventModel_panel = new JPanel();
        m_customSolventModel_panel.setLayout(new BoxLayout(m_customSolventModel_panel, BoxLayout.Y_AXIS));
        m_customSolventModel_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()));
        
        // The custom solvent path row is built like the output directory row: an editable combo
        // and a Browse button between struts.
        final JPanel customSolventModel_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));
    	browse_customSolventModel = new JButton("Browse...");
    	final int buttonHeight_customSolventModel = browse_customSolventModel.getPreferredSize().height;
    	
    	m_customSolventModel = new JComboBox();
    	m_customSolventModel.setEditable(true);
    	m_customSolventModel.setMaximumSize(new Dimension(PANEL_WIDTH,buttonHeight_customSolventModel));
    	m_customSolventModel.setMinimumSize(new Dimension(PANEL_WIDTH - 150,buttonHeight_customSolventModel));
    	m_customSolventModel.setPreferredSize(new Dimension(PANEL_WIDTH - 150,buttonHeight_customSolventModel));
        customSolventModel_fileBox.add(Box.createHorizontalGlue());
        
        final GridBagLayout customSolventModel_fileLabelBox_gridbag = new GridBagLayout();
        final GridBagConstraints customSolventModel_c = new GridBagConstraints();
        customSolventModel_c.gridwidth = GridBagConstraints.RELATIVE;
        customSolventModel_c.weightx = 1;
        
        final JPanel customSolventModel_fillP = new JPanel();
        customSolventModel_fileLabelBox_gridbag.setConstraints(customSolventModel_fillP, customSolventModel_c);
        customSolventModel_c.weightx = 0;
        customSolventModel_c.gridwidth = GridBagConstraints.REMAINDER;
        
        customSolventModel_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        customSolventModel_fileBox.add(m_customSolventModel);
        customSolventModel_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        customSolventModel_fileBox.add(browse_customSolventModel);
        customSolventModel_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
        m_customSolventModel_panel.add(customSolventModel_fileBox);
        
        m_customSolventModel.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(final FocusEvent e) {
            }
        });

        final Component editor_customSolventModel = m_customSolventModel.getEditor().getEditorComponent();
        if (editor_customSolventModel instanceof JTextComponent) {
            final Document d = ((JTextComponent)editor_customSolventModel).getDocument();
            d.addDocumentListener(new DocumentListener() {
                @Override
                public void changedUpdate(final DocumentEvent e) {
                }
                @Override
                public void insertUpdate(final DocumentEvent e) {
                }
                @Override
                public void removeUpdate(final DocumentEvent e) {
                }
            });
        }

        // Uses the same start folder rules as the output directory browser, with the custom
        // solvent model history.
        browse_customSolventModel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                String newFile = "";
                if (m_customSolventModel.isEditable()) {
                    newFile = m_customSolventModel.getEditor().getItem().toString();
                } else {
                    newFile = m_customSolventModel.getSelectedItem().toString();
                }
                final String[] hist = StringHistory.getInstance("SystemBuilder_customSolventModel_file").getHistory();
                JFileChooser chooser;
                String absPath = new File(newFile).getParent();
                if (absPath != null) {
                    if (newFile != null && newFile.length() > 0 && new File(new File(newFile).getParent()).exists()) {
                        chooser = new JFileChooser(newFile);
                    } else if (hist.length > 0) {
                        absPath = new File(hist[0]).getParent();
                        newFile = hist[0];
                        File histFile = new File(hist[0]);
                        if ((!histFile.exists() || histFile.isFile()) && absPath != null && new File(absPath).exists()) {
                            newFile = absPath;
                        }

                        chooser = new JFileChooser(newFile);
                    } else {
                        chooser = new JFileChooser(newFile);
                    }
                    
                } else {
                    // no history
                    final String workingDir = System.getProperties().getProperty("user.dir");
                    chooser = new JFileChooser(workingDir);
                }
                
                chooser.setFileFilter(new SKFileFilter(new String[] {"mae", "mae.gz", "maegz"}, "Maestro"));
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                
                final int returnVal = chooser.showOpenDialog(browse_customSolventModel);
                if(returnVal == JFileChooser.APPROVE_OPTION) {
                    final File selectedFile = chooser.getSelectedFile();
                    final String abspath = selectedFile.getAbsolutePath();
                    StringHistory.getInstance("SystemBuilder_customSolventModel_file").add(abspath);
                    m_customSolventModel.setSelectedItem(abspath);
                }
            }
        });
        
        // A committed solvent model path is added to its history, skipping empty text.
        m_customSolventModel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                String str = m_customSolventModel.getEditor().getItem().toString();
                if ((str == null || str.length() == 0) && m_customSolventModel.getSelectedItem() != null) {
                    str = m_customSolventModel.getSelectedItem().toString();
                }
                if (str == null || str.length() <= 0) {
                    return;
                }
                StringHistory.getInstance("SystemBuilder_customSolventModel_file").add(str);
            }
        });
        solvPrecustom_panel.add(customSolventModel_fileBox);
        
        solvModel_panel.add(solvPrecustom_panel);
        this.panel.add(solvModel_panel);
        
        // Filled once at construction from the custom solvent model history.
        final String[] history_databaseName2 = getFileHistory_databaseName("SystemBuilder_customSolventModel_file");
        m_customSolventModel.removeAllItems();
        for (final String str : history_databaseName2) {
            m_customSolventModel.addItem(str);
            
        }
        
        // Choosing None disables both model pickers. Without a membrane the box shape is reset to
        // Cubic; with one the list holds only Orthorhombic, so the reset is skipped.
        m_solventModelNone.addActionListener(new ActionListener() {
      	   public void actionPerformed(ActionEvent e) {
      		   if (m_solventModelNone.isSelected()){
      			   m_predefSolventModel.setEnabled(false);
        		   m_customSolventModel.setEnabled(false);
        		   browse_customSolventModel.setEnabled(false);
        		   if (!m_useMembrane) m_boxShape.setSelectedItem("Cubic");
        		   
      		   }
      	   }
         });

         // Predefined enables only the fixed model list and, like None, resets the box shape to
         // Cubic when no membrane is in use.
         m_solventModelPredefined.addActionListener(new ActionListener() {
        	   public void actionPerformed(ActionEvent e) {
        		   if (m_solventModelPredefined.isSelected()){
        			   m_predefSolventModel.setEnabled(true);
        			   m_customSolventModel.setEnabled(false);
        			   browse_customSolventModel.setEnabled(false);
        			   if (!m_useMembrane) m_boxShape.setSelectedItem("Cubic");
        		   }
        	   }
          });
         
         // Custom enables only the path combo and its Browse button; unlike the other two choices
         // it leaves the box shape as it is.
         m_solventModelCustom.addActionListener(new ActionListener() {
        	   public void actionPerformed(ActionEvent e) {
        		   if (m_solventModelCustom.isSelected()){
        			   m_predefSolventModel.setEnabled(false);
            		   m_customSolventModel.setEnabled(true);
            		   browse_customSolventModel.setEnabled(true);
        		   }
        	   }
          });
         
         /***********************************
          * Boundary condition panels
          ***********************************/
         final JPanel boundary_panel = new JPanel();
         boundary_panel.setLayout(new BoxLayout(boundary_panel, BoxLayout.Y_AXIS));
         boundary_panel.setBorder(BorderFactory.createTitledBorder("Boundary conditions:"));
         final JPanel boxShape_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
         
         final JLabel boxShape_label = new JLabel("  Box shape:");
         boxShape_panel.add(boxShape_label);
         // The six shapes in this order are what the membrane trim and restoreAllBoxShapes rely
         // on: Cubic at index 0 and Orthorhombic at index 1.
         m_boxShape = new JComboBox(); 
         m_boxShape.addItem("Cubic");
         m_boxShape.addItem("Orthorhombic");
         m_boxShape.addItem("Truncated octahedron");
         m_boxShape.addItem("Rhombic dodecahedron xy-square");
         m_boxShape.addItem("Rhombic dodecahedron xy-hexagon");
         m_boxShape.addItem("Triclinic");
         boxShape_panel.add(m_boxShape);
         boundary_panel.add(boxShape_panel);
         
         final JPanel boxSizeMethod_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
         
     
         final JLabel boxSizeMethod_label = new JLabel("  Box size calculation method:");
         boxSizeMethod_panel.add(boxSizeMethod_label);
         
         // The buttons carry no text; the labels beside them name them, and only the absolute size
         // label is disabled in membrane mode.
         m_bufferBoxSizeMethod = new JRadioButton();
         m_absBoxSizeMethod = new JRadioButton();
         ButtonGroup boxsizegroup = new ButtonGroup();
         boxsizegroup.add(m_bufferBoxSizeMethod);
         boxsizegroup.add(m_absBoxSizeMethod);
         
         boxSizeMethod_panel.add(m_bufferBoxSizeMethod);
         boxSizeMethod_panel.add(new JLabel("Buffer  "));
         boxSizeMethod_panel.add(m_absBoxSizeMethod);
         absBoxSizeMethod_label = new JLabel("Absolute size");
         boxSizeMethod_panel.add(absBoxSizeMethod_label);
         boundary_panel.add(boxSizeMethod_panel);
         
         final JPanel distances_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
         distance_label = new JLabel("    Distances (\u00c5):   ");
         distances_panel.add(distance_label);
         distances_panel.add(new JLabel("a:"));
         m_dist_a = new JTextField(5);
         distances_panel.add(m_dist_a);
         distances_panel.add(new JLabel(" b:"));
         m_dist_b = new JTextField(5);
         distances_panel.add(m_dist_b);
         distances_panel.add(new JLabel(" c:"));
         m_dist_c = new JTextField(5);
         distances_panel.add(m_dist_c);
         
         boundary_panel.add(distances_panel);
         
         final JPanel angles_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
         angle_label = new JLabel("    Angles (\u00b0):        ");
         angles_panel.add(angle_label);
         angles_panel.add(new JLabel("\u03b1:"));
         m_ang_a = new JTextField(5);
         angles_panel.add(m_ang_a);
         angles_panel.add(new JLabel(" \u03b2:"));
         m_ang_b = new JTextField(5);
         angles_panel.add(m_ang_b);
         angles_panel.add(new JLabel(" \u03b3:"));
         m_ang_c = new JTextField(5);
         angles_panel.add(m_ang_c);

         boundary_panel.add(angles_panel);
         
         this.panel.add(boundary_panel);
         
         // Switches the row labels to read as sizes rather than buffer distances; loadSettingsFrom
         // sets the same texts itself after loading.
         m_absBoxSizeMethod.addActionListener(new ActionListener() {
      	   public void actionPerformed(ActionEvent e) {
      		   if (m_absBoxSizeMethod.isSelected()){
      			   distance_label.setText("    Size (\u00c5):       ");
      			   angle_label.setText("    Angles (\u00b0):   ");
        		   } 
      	   }
         });

         m_bufferBoxSizeMethod.addActionListener(new ActionListener() {
        	   public void actionPerformed(ActionEvent e) {
        		   if (m_bufferBoxSizeMethod.isSelected()){
        			   distance_label.setText("    Distances (\u00c5):   ");
     			       angle_label.setText("    Angles (\u00b0):        ");
        		   }
        	   }
         });
         
         /***********************************
          * ionsTopPanel Panel
          ***********************************/
         final JPanel ionsTopPanel = new JPanel();
         final JPanel ionsPanel = new JPanel();
         
         // keep the ions panel centered inside its tab
         ionsPanel.addComponentListener(new ComponentAdapter() {
        	            @Override
        	            public void componentResized(ComponentEvent e) {
        	                // The spare width and height are split into equal border margins.
        	                // Example: a 600x400 tab with a 400x300 preferred panel gets 50 pixels
        	                // top and bottom and 100 left and right.
        	                Dimension ps = ionsPanel.getPreferredSize();
        	                Dimension tps = ionsTopPanel.getSize();
        	                int xdiff = tps.width-ps.width;
        	                int ydiff = tps.height-ps.height;
        	                 
        	                ionsTopPanel.setBorder(new EmptyBorder(ydiff/2,xdiff/2,ydiff/2,xdiff/2));
        	            }
        	        });
        
        // With BorderLayout the centered ionsPanel takes whatever space the border margins leave.
        ionsTopPanel.setLayout(new BorderLayout());
        ionsTopPanel.setBorder(new EmptyBorder(0, 0, 0, 0) );
        
        ionsPanel.setLayout(new BoxLayout(ionsPanel, BoxLayout.Y_AXIS));
        ionsTopPanel.add("Center", ionsPanel);
        
        final JPanel excludedRegion_panel = new JPanel();
        excludedRegion_panel.setLayout(new BoxLayout(excludedRegion_panel, BoxLayout.Y_AXIS));
        excludedRegion_panel.setBorder(BorderFactory.createTitledBorder("Excluded region:"));
        
        final JPanel excluded_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        excluded_panel.add(new JLabel("  Exclude ion and salt placement within "));
        m_excludedRegion = new JTextField(5);
        excluded_panel.add(m_excludedRegion);
        excluded_panel.add(new JLabel("\u00c5 of    "));
        excludedRegion_panel.add(excluded_panel);
        
        final JPanel exclusionASL_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Wide field for the ASL text that, together with the distance, marks where ions and salt
        // are not placed.
        m_exclusionASL = new JTextField(25);
        exclusionASL_panel.add(new JLabel("  "));
        exclusionASL_panel.add(m_exclusionASL);
        excludedRegion_panel.add(exclusionASL_panel);
        ionsPanel.add(excludedRegion_panel);
        
        final JPanel ionPlacement_panel = new JPanel();
        ionPlacement_panel.setLayout(new BoxLayout(ionPlacement_panel, BoxLayout.Y_AXIS));
        ionPlacement_panel.setBorder(BorderFactory.createTitledBorder("Ion placement:"));
        
        m_ionPlacementNone = new JRadioButton("None");
        m_ionPlacementNeutralize = new JRadioButton("Neutralize by adding ");
        m_ionPlacementAdd = new JRadioButton("Add");
        
        // One group for the three ion placement modes.
        ButtonGroup ionGroup = new ButtonGroup();
        ionGroup.add(m_ionPlacementNone);
        ionGroup.add(m_ionPlacementNeutralize);
        ionGroup.add(m_ionPlacementAdd);
        
        final JPanel ionPlacementNone_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        ionPlacementNone_panel.add(new JLabel("  "));
        ionPlacementNone_panel.add(m_ionPlacementNone);
        ionPlacement_panel.add(ionPlacementNone_panel);

        
        final JPanel ionPlacementNeutral_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        ionPlacementNeutral_panel.add(new JLabel("  "));
        ionPlacementNeutral_panel.add(m_ionPlacementNeutralize);
        m_neutralIon = new JComboBox(); 
        m_neutralIon.addItem("Na+");
        m_neutralIon.addItem("Li+");
        m_neutralIon.addItem("K+");
        m_neutralIon.addItem("Rb+");
        m_neutralIon.addItem("Cs+");
        ionPlacementNeutral_panel.add(m_neutralIon);
        ionPlacementNeutral_panel.add(new JLabel("ions"));
        ionPlacement_panel.add(ionPlacementNeutral_panel);
        
        final JPanel ionPlacementAdd_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        ionPlacementAdd_panel.add(new JLabel("  "));
        ionPlacementAdd_panel.add(m_ionPlacementAdd);
        // Ion count text; saveSettingsTo requires an integer here whichever placement mode is
        // chosen.
        m_ionsToAdd = new JTextField(10);
        ionPlacementAdd_panel.add(m_ionsToAdd);
        m_additionIon = new JComboBox(); 
        m_additionIon.addItem("Na+");
        m_additionIon.addItem("Li+");
        m_additionIon.addItem("K+");
        m_additionIon.addItem("Rb+");
        m_additionIon.addItem("Cs+");
        m_additionIon.addItem("Cl-");
        m_additionIon.addItem("F-");
        m_additionIon.addItem("Br-");
        m_additionIon.addItem("I-");
        
        ionPlacementAdd_panel.add(m_additionIon);
        ionPlacementAdd_panel.add(new JLabel("ions"));
        ionPlacement_panel.add(ionPlacementAdd_panel);
        ionsPanel.add(ionPlacement_panel);
        
        final JPanel salt_panel = new JPanel();
        salt_panel.setLayout(new BoxLayout(salt_panel, BoxLayout.Y_AXIS));
        salt_panel.setBorder(BorderFactory.createTitledBorder(""));
        
        final JPanel addSalt_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_addSalt = new JCheckBox();
        addSalt_panel.add(m_addSalt);
        addSalt_panel.add(new JLabel("Add salt"));
        salt_panel.add(addSalt_panel);
        
        final JPanel saltConc_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        saltConc_label = new JLabel("    Salt concentration:");
        saltConc_panel.add(saltConc_label);
        // Concentration in the unit shown by m_label; saveSettingsTo requires a number here even
        // when Add salt is off.
        m_saltConc = new JTextField(8);
        saltConc_panel.add(m_saltConc);
        m_label = new JLabel("M");
        saltConc_panel.add(m_label);
        salt_panel.add(saltConc_panel);
        
        final JPanel saltPos_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        saltPosIon_label = new JLabel("    Salt positive ion:");
        saltPos_panel.add(saltPosIon_label);        
        m_saltPosIon = new JComboBox();
        m_saltPosIon.addItem("Li+");
        m_saltPosIon.addItem("Na+");
        m_saltPosIon.addItem("K+");
        m_saltPosIon.addItem("Rb+");
        m_saltPosIon.addItem("Cs+");
        m_saltPosIon.addItem("Mg2+");
        m_saltPosIon.addItem("Ca2+");
        m_saltPosIon.addItem("Zn2+");
        m_saltPosIon.addItem("Fe2+");
        m_saltPosIon.addItem("Fe3+");
        saltPos_panel.add(m_saltPosIon);
        salt_panel.add(saltPos_panel);
            
        final JPanel saltNeg_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        saltNegIon_label = new JLabel("    Salt negative ion:");
        saltNeg_panel.add(saltNegIon_label);
        m_saltNegIon = new JComboBox();
        m_saltNegIon.addItem("F-");
        m_saltNegIon.addItem("Cl-");
        m_saltNegIon.addItem("Br-");
        m_saltNegIon.addItem("I-");
        saltNeg_panel.add(m_saltNegIon);
        salt_panel.add(saltNeg_panel);
        
        ionsPanel.add(salt_panel);
        
        // Each placement choice enables only its own widgets: None disables all three, Neutralize
        // enables the neutral ion, and Add enables the count and the addition ion.
        m_ionPlacementNone.addActionListener(new ActionListener() {
        	   public void actionPerformed(ActionEvent e) {
        		   if (m_ionPlacementNone.isSelected()){
        			   m_neutralIon.setEnabled(false);
        			   m_ionsToAdd.setEnabled(false);
        			   m_additionIon.setEnabled(false);
        		   }
        	   }
           });

           m_ionPlacementNeutralize.addActionListener(new ActionListener() {
          	   public void actionPerformed(ActionEvent e) {
          		   if (m_ionPlacementNeutralize.isSelected()){
          			   m_neutralIon.setEnabled(true);
          			   m_ionsToAdd.setEnabled(false);
          			   m_additionIon.setEnabled(false);
          		   }
          	   }
            });
           
           m_ionPlacementAdd.addActionListener(new ActionListener() {
         	   public void actionPerformed(ActionEvent e) {
         		   if (m_ionPlacementAdd.isSelected()){
         			   m_neutralIon.setEnabled(false);
         			   m_ionsToAdd.setEnabled(true);
         			   m_additionIon.setEnabled(true);
         		   }
          	   }
           });
           
           // Applies the check box state to all seven salt widgets at once; loadSettingsFrom
           // repeats this by hand because setSelected fires no action event.
           m_addSalt.addActionListener(new ActionListener() {
        	   public void actionPerformed(ActionEvent e) {
        		   boolean val = m_addSalt.isSelected();
        		   saltConc_label.setEnabled(val);
        		   m_saltConc.setEnabled(val);
        		   m_label.setEnabled(val);
        		   saltPosIon_label.setEnabled(val);
        		   m_saltPosIon.setEnabled(val);
        		   saltNegIon_label.setEnabled(val);
        		   m_saltNegIon.setEnabled(val);
           	   }
            });
       
        // The ion controls go on their own tab rather than the main panel.
        super.addTab("Ions", ionsTopPanel);
        
        // box shape decides which distances/angles are editable and presets the angles
        m_boxShape.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent e) { 
            	// Editability: Triclinic makes a, b, c and the angles editable, Orthorhombic a, b,
            	// c only, and every other shape only a.
            	String s_val = m_boxShape.getSelectedItem().toString();
            	boolean dista, dist, angs;
            	if(s_val.equals("Triclinic")) {
            		dista = true;
            		dist = true;
            		angs = true;
            	} else if (s_val.equals("Orthorhombic")) {
            		dista = true;
            		dist = true;
            		angs = false;
            	} else {
            		dista = true;
            		dist = false;
            		angs = false;
            	}
            	
            	
            	// Angles are preset for every shape. Triclinic starts at 90 like Cubic and
            	// Orthorhombic but stays editable, and the last branch covers Rhombic dodecahedron
            	// xy-hexagon.
            	if(s_val.equals("Triclinic")||s_val.equals("Orthorhombic")||s_val.equals("Cubic")){
            		m_ang_a.setText("90.0");
            		m_ang_b.setText("90.0");
            		m_ang_c.setText("90.0");
            	} else if (s_val.equals("Truncated octahedron")) {
            		m_ang_a.setText("70.53");
            		m_ang_b.setText("109.47");
            		m_ang_c.setText("70.53");
            	} else if (s_val.equals("Rhombic dodecahedron xy-square")) {
            		m_ang_a.setText("60.0");
            		m_ang_b.setText("60.0");
            		m_ang_c.setText("90.0");
            	} else {
            		m_ang_a.setText("60.0");
            		m_ang_b.setText("60.0");
            		m_ang_c.setText("60.0");
            	}
            	// b and c are overwritten with a on every shape change, Triclinic and Orthorhombic
            	// included. Example: a 10.0 and b 12.0, switching to Orthorhombic leaves b and c
            	// at 10.0.
            	m_dist_b.setText(m_dist_a.getText());
            	m_dist_c.setText(m_dist_a.getText());
            	
            	m_dist_a.setEnabled(dista);
            	m_dist_b.setEnabled(dist);
            	m_dist_c.setEnabled(dist);
            	m_ang_a.setEnabled(angs);
            	m_ang_b.setEnabled(angs);
            	m_ang_c.setEnabled(angs);
            }
        });

    } //end constructor
    
    /**
     * Settings last passed to loadSettingsFrom, null until the first load; saveSettingsTo copies
     * them first so keys this dialog does not write are carried over.
     */
    private NodeSettingsRO _settings = null;

    /**
     * Refills the single shape left by membrane mode with all six. The item is added before the
     * remove so the list is never left empty. It goes from [Orthorhombic] to [Orthorhombic, Cubic]
     * to [Cubic], and then the other five shapes are appended in constructor order.
     */
    private void restoreAllBoxShapes() {
        // Called by Delete Membrane and by loadSettingsFrom when the list holds one item.
        m_boxShape.addItem("Cubic");
        m_boxShape.removeItemAt(0);
        m_boxShape.addItem("Orthorhombic");
        m_boxShape.addItem("Truncated octahedron");
        m_boxShape.addItem("Rhombic dodecahedron xy-square");
        m_boxShape.addItem("Rhombic dodecahedron xy-hexagon");
        m_boxShape.addItem("Triclinic");
    }

    /**
     * Fills the widgets from stored settings. A missing key raises InvalidSettingsException, which
     * is passed on as NotConfigurableException.
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {
        // Kept so saveSettingsTo can start from these settings.
        _settings = settings;
        try {
            // The base pane loads its own keys first.
            super.loadSettingsFrom(settings, specs);
            // setSelected on a radio button fires no action event, so the enable rules the radio
            // listeners would apply are reapplied by hand further down.
            m_solventModelNone.setSelected(settings.getBoolean(SystemBuilderNodeModel.CFG_SOLVENT_MODEL_NONE));
            m_solventModelPredefined.setSelected(settings.getBoolean(SystemBuilderNodeModel.CFG_SOLVENT_MODEL_PREDEFINED));
            m_solventModelCustom.setSelected(settings.getBoolean(SystemBuilderNodeModel.CFG_SOLVENT_MODEL_CUSTOM));
            m_predefSolventModel.setSelectedItem(settings.getString(SystemBuilderNodeModel.CFG_PREDEF_SOLVENT_MODEL));
            // Setting an item on an editable combo fires its action listener, which adds a
            // non-empty path to the matching history.
            m_customSolventModel.setSelectedItem(settings.getString(SystemBuilderNodeModel.CFG_CUSTOM_SOLVENT_MODEL));
            // A shape list trimmed by an earlier membrane set up is restored before the stored
            // shape is selected.
            if (m_boxShape.getItemCount() == 1) {
                restoreAllBoxShapes();
            }
            // Selecting a shape fires the shape listener, which presets the angles and copies a
            // into b and c; the stored distances and angles are written after it, so they replace
            // those presets.
            m_boxShape.setSelectedItem(settings.getString(SystemBuilderNodeModel.CFG_BOX_SHAPE));
            boolean bufferMethod = settings.getBoolean(SystemBuilderNodeModel.CFG_BUFFER_BOX_SIZE_METHOD);
            m_bufferBoxSizeMethod.setSelected(bufferMethod);
            m_absBoxSizeMethod.setSelected(!bufferMethod);
            // The stored arrays are read at indices 0 to 2, so each needs three entries, as
            // saveSettingsTo writes them.
            double[] distances = settings.getDoubleArray(SystemBuilderNodeModel.CFG_BOX_DISTANCES);
            m_dist_a.setText(Double.toString(distances[0]));
            m_dist_b.setText(Double.toString(distances[1]));
            m_dist_c.setText(Double.toString(distances[2]));
            double[] angles = settings.getDoubleArray(SystemBuilderNodeModel.CFG_BOX_ANGLES);
            m_ang_a.setText(Double.toString(angles[0]));
            m_ang_b.setText(Double.toString(angles[1]));
            m_ang_c.setText(Double.toString(angles[2]));
            m_ionPlacementNone.setSelected(settings.getBoolean(SystemBuilderNodeModel.CFG_ION_PLACEMENT_NONE));
            m_ionPlacementNeutralize.setSelected(settings.getBoolean(SystemBuilderNodeModel.CFG_ION_PLACEMENT_NEUTRALIZE));
            m_ionPlacementAdd.setSelected(settings.getBoolean(SystemBuilderNodeModel.CFG_ION_PLACEMENT_ADD));
            m_neutralIon.setSelectedItem(settings.getString(SystemBuilderNodeModel.CFG_NEUTRAL_ION));
            // The stored int is shown as its decimal text.
            m_ionsToAdd.setText(Integer.toString(settings.getInt(SystemBuilderNodeModel.CFG_IONS_TO_ADD)));
            m_additionIon.setSelectedItem(settings.getString(SystemBuilderNodeModel.CFG_ADDITION_ION));
            m_addSalt.setSelected(settings.getBoolean(SystemBuilderNodeModel.CFG_ADD_SALT));
            m_saltConc.setText(Double.toString(settings.getDouble(SystemBuilderNodeModel.CFG_SALT_CONC)));
            m_saltPosIon.setSelectedItem(settings.getString(SystemBuilderNodeModel.CFG_SALT_POS_ION));
            m_saltNegIon.setSelectedItem(settings.getString(SystemBuilderNodeModel.CFG_SALT_NEG_ION));
            // Membrane state goes into the fields only; the popup reads them the next time it is
            // opened.
            m_useMembrane = settings.getBoolean(SystemBuilderNodeModel.CFG_USE_MEMBRANE);
            m_usePredefinedMembrane = settings.getBoolean(SystemBuilderNodeModel.CFG_USE_PREDEFINED_MEMBRANE);
            m_useCustomMembrane = settings.getBoolean(SystemBuilderNodeModel.CFG_USE_CUSTOM_MEMBRANE);
            m_predefinedMembrane = settings.getString(SystemBuilderNodeModel.CFG_PREDEFINED_MEMBRANE);
            m_customMembrane = settings.getString(SystemBuilderNodeModel.CFG_CUSTOM_MEMBRANE);
            m_excludedRegion.setText(settings.getString(SystemBuilderNodeModel.CFG_EXCLUDED_REGION));
            m_exclusionASL.setText(settings.getString(SystemBuilderNodeModel.CFG_EXCLUSION_ASL));
            m_newDirectory.setSelectedItem(settings.getString(SystemBuilderNodeModel.CFG_NEW_DIRECTORY));
            m_outputInclude.setSelected(settings.getBoolean(SystemBuilderNodeModel.CFG_OUTPUT_INCLUDE));
            m_outputUpdate.setSelected(settings.getBoolean(SystemBuilderNodeModel.CFG_OUTPUT_UPDATE));
            m_outputJustOutput.setSelected(settings.getBoolean(SystemBuilderNodeModel.CFG_OUTPUT_NOTHING));

            // Enable states are derived from the loaded selections, mirroring what the radio and
            // check box listeners would do.
            m_delMembrane.setEnabled(m_useMembrane);
            m_predefSolventModel.setEnabled(m_solventModelPredefined.isSelected());
            m_customSolventModel.setEnabled(m_solventModelCustom.isSelected());
            browse_customSolventModel.setEnabled(m_solventModelCustom.isSelected());
            if (m_absBoxSizeMethod.isSelected()) {
                distance_label.setText("    Size (\u00c5):       ");
                angle_label.setText("    Angles (\u00b0):   ");
            } else {
                distance_label.setText("    Distances (\u00c5):   ");
                angle_label.setText("    Angles (\u00b0):        ");
            }
            m_neutralIon.setEnabled(m_ionPlacementNeutralize.isSelected());
            m_ionsToAdd.setEnabled(m_ionPlacementAdd.isSelected());
            m_additionIon.setEnabled(m_ionPlacementAdd.isSelected());
            boolean val = m_addSalt.isSelected();
            saltConc_label.setEnabled(val);
            m_saltConc.setEnabled(val);
            m_label.setEnabled(val);
            saltPosIon_label.setEnabled(val);
            m_saltPosIon.setEnabled(val);
            saltNegIon_label.setEnabled(val);
            m_saltNegIon.setEnabled(val);

            // Applies the same editability table as the shape listener, without touching the
            // distance and angle texts just loaded.
            String s_val = m_boxShape.getSelectedItem().toString();
            boolean dista, dist, angs;
            if (s_val.equals("Triclinic")) {
                dista = true;
                dist = true;
                angs = true;
            } else if (s_val.equals("Orthorhombic")) {
                dista = true;
                dist = true;
                angs = false;
            } else {
                dista = true;
                dist = false;
                angs = false;
            }
            m_dist_a.setEnabled(dista);
            m_dist_b.setEnabled(dist);
            m_dist_c.setEnabled(dist);
            m_ang_a.setEnabled(angs);
            m_ang_b.setEnabled(angs);
            m_ang_c.setEnabled(angs);

            if (m_useMembrane) {
                m_absBoxSizeMethod.setEnabled(false);
                absBoxSizeMethod_label.setEnabled(false);
                // with a membrane only the orthorhombic shape is kept
                if (m_boxShape.getItemCount() > 1) {
                    // This trims the six shapes down to Orthorhombic as in the Ok handler. The
                    // size guard skips the trim when only one shape is listed.
                    m_boxShape.removeItemAt(0);
                    for (int i = 0; i < 4; i++) {
                        m_boxShape.removeItemAt(1);
                    }
                }
            } else {
                // Without a membrane the absolute option is switched back on, undoing an earlier
                // Ok in this dialog.
                m_absBoxSizeMethod.setEnabled(true);
                absBoxSizeMethod_label.setEnabled(true);
            }
        } catch (InvalidSettingsException ex) {
            // Only the message is carried over to the NotConfigurableException.
            throw new NotConfigurableException(ex.getMessage());
        }
    }

    /**
     * Writes every control to settings, throwing InvalidSettingsException for text that does not
     * parse or for a half-filled excluded region.
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // The last loaded settings are copied first, and the dialog's own keys are then added on
        // top of them.
        if (_settings != null) {
            _settings.copyTo(settings);
        }
        super.saveSettingsTo(settings);
        settings.addBoolean(SystemBuilderNodeModel.CFG_SOLVENT_MODEL_NONE, m_solventModelNone.isSelected());
        settings.addBoolean(SystemBuilderNodeModel.CFG_SOLVENT_MODEL_PREDEFINED, m_solventModelPredefined.isSelected());
        settings.addBoolean(SystemBuilderNodeModel.CFG_SOLVENT_MODEL_CUSTOM, m_solventModelCustom.isSelected());
        // A non-editable combo filled in the constructor has its first item selected from the
        // start, so getSelectedItem returns one of the listed models.
        settings.addString(SystemBuilderNodeModel.CFG_PREDEF_SOLVENT_MODEL,
                m_predefSolventModel.getSelectedItem().toString());

        // custom solvent model: accept either a URL or a plain file path
        String customSolv_dataURL_String = "";
        String customSolv_tmpURL_String = "";
        URL customSolv_dataURL = null;
        try {
            // An editable combo is read through its editor, so an uncommitted edit is saved;
            // whitespace-only text counts as empty and leads to an empty string.
            if (m_customSolventModel.isEditable()) {
                if (m_customSolventModel.getEditor().getItem().toString().trim().length() > 0) {
                    customSolv_tmpURL_String = m_customSolventModel.getEditor().getItem().toString();
                }
            } else if (m_customSolventModel.getSelectedItem().toString().trim().length() > 0) {
                customSolv_tmpURL_String = m_customSolventModel.getSelectedItem().toString();
            }
            if (customSolv_tmpURL_String != null && customSolv_tmpURL_String.trim().length() > 0) {
                // Text with a protocol parses here; for file:/x/w.mae the stored value is
                // /x/w.mae. A plain path throws MalformedURLException and goes to the catch block.
                customSolv_dataURL = new URL(customSolv_tmpURL_String);
                customSolv_dataURL_String = customSolv_dataURL.getFile();
            }
        } catch (Exception e) {
            // Retries the text as a file path made absolute. Example on a non-Windows system:
            // w.mae typed with working directory /home/u stores /home/u/w.mae.
            customSolv_tmpURL_String = "";
            customSolv_dataURL_String = "";
            File tmp = null;
            if (m_customSolventModel.isEditable()) {
                if (m_customSolventModel.getEditor().getItem().toString().trim().length() > 0) {
                    customSolv_tmpURL_String = m_customSolventModel.getEditor().getItem().toString();
                }
            } else if (m_customSolventModel.getSelectedItem().toString().trim().length() > 0) {
                customSolv_tmpURL_String = m_customSolventModel.getSelectedItem().toString();
            }
            try {
                if (customSolv_tmpURL_String != null && customSolv_tmpURL_String.trim().length() > 0) {
                    tmp = new File(customSolv_tmpURL_String);
                    customSolv_dataURL = tmp.getAbsoluteFile().toURL();
                    // On Windows the path is stored as typed, not made absolute, rather than as
                    // the URL file part.
                    if (MAEFileUtils.isWindows) {
                        customSolv_dataURL_String = tmp.toString();
                    } else {
                        customSolv_dataURL_String = customSolv_dataURL.getFile();
                    }
                }
            } catch (MalformedURLException e1) {
            }
        }
        // Empty text stores an empty string.
        settings.addString(SystemBuilderNodeModel.CFG_CUSTOM_SOLVENT_MODEL, customSolv_dataURL_String);
        settings.addString(SystemBuilderNodeModel.CFG_BOX_SHAPE, m_boxShape.getSelectedItem().toString());
        settings.addBoolean(SystemBuilderNodeModel.CFG_BUFFER_BOX_SIZE_METHOD, m_bufferBoxSizeMethod.isSelected());

        // Each distance and angle must parse as a double whatever the box shape, so a disabled
        // field left empty still stops the save; Double.parseDouble allows surrounding spaces.
        double[] distances = new double[3];
        try {
            distances[0] = Double.parseDouble(m_dist_a.getText());
        } catch (NumberFormatException e) {
            throw new InvalidSettingsException("Distance 'a' is not a valid number");
        }
        try {
            distances[1] = Double.parseDouble(m_dist_b.getText());
        } catch (NumberFormatException e) {
            throw new InvalidSettingsException("Distance 'b' is not a valid number");
        }
        try {
            distances[2] = Double.parseDouble(m_dist_c.getText());
        } catch (NumberFormatException e) {
            throw new InvalidSettingsException("Distance 'c' is not a valid number");
        }
        settings.addDoubleArray(SystemBuilderNodeModel.CFG_BOX_DISTANCES, distances);

        double[] angles = new double[3];
        try {
            angles[0] = Double.parseDouble(m_ang_a.getText());
        } catch (NumberFormatException e) {
            throw new InvalidSettingsException("Angle '\u03b1' is not a valid number");
        }
        try {
            angles[1] = Double.parseDouble(m_ang_b.getText());
        } catch (NumberFormatException e) {
            throw new InvalidSettingsException("Angle '\u03b2' is not a valid number");
        }
        try {
            angles[2] = Double.parseDouble(m_ang_c.getText());
        } catch (NumberFormatException e) {
            throw new InvalidSettingsException("Angle '\u03b3' is not a valid number");
        }
        settings.addDoubleArray(SystemBuilderNodeModel.CFG_BOX_ANGLES, angles);

        settings.addBoolean(SystemBuilderNodeModel.CFG_ION_PLACEMENT_NONE, m_ionPlacementNone.isSelected());
        settings.addBoolean(SystemBuilderNodeModel.CFG_ION_PLACEMENT_NEUTRALIZE, m_ionPlacementNeutralize.isSelected());
        settings.addBoolean(SystemBuilderNodeModel.CFG_ION_PLACEMENT_ADD, m_ionPlacementAdd.isSelected());
        settings.addString(SystemBuilderNodeModel.CFG_NEUTRAL_ION, m_neutralIon.getSelectedItem().toString());
        // Integer.parseInt does not trim, so " 5" fails, and empty text fails too, even when ion
        // placement is None.
        int ionsToAdd = 0;
        try {
            ionsToAdd = Integer.parseInt(m_ionsToAdd.getText());
        } catch (NumberFormatException e) {
            throw new InvalidSettingsException("Ions to add '" + m_ionsToAdd.getText() + "' is not an integer");
        }
        settings.addInt(SystemBuilderNodeModel.CFG_IONS_TO_ADD, ionsToAdd);
        settings.addString(SystemBuilderNodeModel.CFG_ADDITION_ION, m_additionIon.getSelectedItem().toString());
        settings.addBoolean(SystemBuilderNodeModel.CFG_ADD_SALT, m_addSalt.isSelected());
        // Parsed even when Add salt is off, so the field needs a number in every case.
        double saltConc = 0.0;
        try {
            saltConc = Double.parseDouble(m_saltConc.getText());
        } catch (NumberFormatException e) {
            throw new InvalidSettingsException("Salt concentration '" + m_saltConc.getText()
                    + "' is not a valid number");
        }
        settings.addDouble(SystemBuilderNodeModel.CFG_SALT_CONC, saltConc);
        settings.addString(SystemBuilderNodeModel.CFG_SALT_POS_ION, m_saltPosIon.getSelectedItem().toString());
        settings.addString(SystemBuilderNodeModel.CFG_SALT_NEG_ION, m_saltNegIon.getSelectedItem().toString());

        // Membrane values come from the fields set by Ok, Delete Membrane or loading, not from any
        // widget.
        settings.addBoolean(SystemBuilderNodeModel.CFG_USE_MEMBRANE, m_useMembrane);
        settings.addBoolean(SystemBuilderNodeModel.CFG_USE_PREDEFINED_MEMBRANE, m_usePredefinedMembrane);
        settings.addBoolean(SystemBuilderNodeModel.CFG_USE_CUSTOM_MEMBRANE, m_useCustomMembrane);
        settings.addString(SystemBuilderNodeModel.CFG_PREDEFINED_MEMBRANE, m_predefinedMembrane);
        settings.addString(SystemBuilderNodeModel.CFG_CUSTOM_MEMBRANE, m_customMembrane);

        // the excluded region needs both a distance and an ASL expression
        boolean useExclusion = false;
        // && binds tighter than ||, so this checks that exactly one of the two trimmed texts is
        // empty: distance 5 with an empty ASL throws, while both empty saves with exclusion off.
        if (!m_excludedRegion.getText().trim().equals("") && m_exclusionASL.getText().trim().equals("")
                || m_excludedRegion.getText().trim().equals("") && !m_exclusionASL.getText().trim().equals("")) {
            throw new InvalidSettingsException("To specify excluded region, please include both distance and ASL expression");
        }
        // Both filled turns exclusion on; the texts themselves are stored untrimmed, as typed.
        if (!m_excludedRegion.getText().trim().equals("") && !m_exclusionASL.getText().trim().equals("")) {
            useExclusion = true;
        }
        settings.addString(SystemBuilderNodeModel.CFG_EXCLUDED_REGION, m_excludedRegion.getText());
        settings.addString(SystemBuilderNodeModel.CFG_EXCLUSION_ASL, m_exclusionASL.getText());
        settings.addBoolean(SystemBuilderNodeModel.CFG_USE_EXCLUSION, useExclusion);

        // Prefers the editor text and falls back to the selected item; a directory that does not
        // exist only logs a warning and is still saved.
        String str = m_newDirectory.getEditor().getItem().toString();
        if ((str == null || str.length() == 0) && m_newDirectory.getSelectedItem() != null) {
            str = m_newDirectory.getSelectedItem().toString();
        }
        if (!new File(str).exists()) {
            logger.warn("Directory '" + str + "' doesn't exist and will be created.");
        }
        settings.addString(SystemBuilderNodeModel.CFG_NEW_DIRECTORY, str);
        // One boolean per output mode; the ButtonGroup lets at most one of them be true.
        settings.addBoolean(SystemBuilderNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
        settings.addBoolean(SystemBuilderNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
        settings.addBoolean(SystemBuilderNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());
    }
}
