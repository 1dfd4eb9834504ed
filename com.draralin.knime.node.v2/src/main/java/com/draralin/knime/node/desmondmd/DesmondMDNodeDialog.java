/*
 * Builds and runs the configuration dialog of a KNIME molecular dynamics node. The main pane holds
 * output column layout, output location, base name and the core simulation settings. A modal
 * Advanced Options window adds integrator, ensemble, interaction, restraint, output and
 * miscellaneous tabs. The constructor builds every component once and wires listeners that keep
 * linked choices consistent: the ensemble class drives the thermostat, barostat and visible
 * inputs, and the near and far time steps snap to multiples of the bonded step. loadSettingsFrom
 * fills the components from settings keyed by DesmondMDNodeModel constants, and saveSettingsTo
 * parses them back, throwing InvalidSettingsException on the first bad value.
 */
package com.draralin.knime.node.desmondmd;

import com.draralin.knime.util.SKFileFilter;
import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.StringHistory;

/* This is the dialog for the Desmond MD node.
 * User will be able to specify all simulation settings passed to the model here.
 */
public class DesmondMDNodeDialog extends SchrodNodeDialogPane {

	/**
	 * These three radio buttons pick how output columns relate to input columns. Each is saved as
	 * its own boolean, and the ButtonGroup built in the constructor keeps at most one of them
	 * true.
	 */
	private JRadioButton m_outputInclude;
	private JRadioButton m_outputUpdate;
	private JRadioButton m_outputJustOutput;
	/**
	 * Number of CPUs, placed on the job control tab. It is parsed as an int on save.
	 */
	private JTextField m_cpus;
	/**
	 * Editable combo for the output location. Its typed editor text takes priority over the
	 * selected item wherever the value is read.
	 */
	private JComboBox m_newDirectory;
	private JButton browse_newDirectory;
	private JCheckBox m_moveFiles;
	private JCheckBox m_changeBaseName;
	private JTextField m_baseName;
	
	// Simulation panel
	private JTextField m_simulationTime;
	private JTextField m_recordingEInterval;
	private JTextField m_recordingTrajInterval;
	private JComboBox m_ensembleClass;
	private JTextField m_temp;
	private JLabel temp_label;
	private JTextField m_pressure;
	private JLabel pressure_label;
	/**
	 * Only shown for the last ensemble item, but saved as a number for every ensemble, so it must
	 * parse even while hidden.
	 */
	private JTextField m_surfaceTension; 
	private JLabel surfaceTension_label;
	/**
	 * Row holding temperature and pressure. The ensemble listener and loadSettingsFrom hide the
	 * whole row for NVE and only the pressure pair for NVT.
	 */
	private JPanel m_temp_panel;
	private JPanel m_surface_panel;
	private JCheckBox m_relaxModel;
	private JPanel m_relaxationProtocol_panel;
	private JButton browse_relaxationProtocol;
	private JTextField m_relaxationProtocol;
	
	// Advanced options panel
	
	private JButton m_advancedOptions;
	
	// Integration panel
	private JTextField m_respaBonded;
	/**
	 * Near and far spinners, kept at multiples of the bonded step by their change listeners.
	 */
	private JSpinner m_respaNear, m_respaFar; 
	/**
	 * Last bonded, near and far steps the listeners accepted. respa_bonded is the divisor used
	 * both for rounding and for rescaling, so it must hold the bonded step in force before near or
	 * far change.
	 */
	private double respa_bonded;
	private double respa_near;
	private double respa_far;
	
	// Ensemble panel
	
	private JPanel thermostat_panel;
	private JPanel m_thermostatRem_panel;
	private JComboBox m_thermostatMethod;
	private JTable m_groupTable;
	private DefaultTableModel m_groupTable_tableModel;
	/**
	 * Group count, loaded from settings and reparsed from m_numGroups on save.
	 */
	private int numGroups = 1;
	private JTextField m_numGroups;
	/**
	 * Per-group temperatures. The default of one 300.0 entry stands until a load replaces it, and
	 * saveSettingsTo writes the array back unchanged.
	 */
	private double[] m_groupTemps = {300.0};
	private JTextField m_thermRelaxationTime;  
	private JPanel barostat_panel;
	private JPanel m_barostatRem_panel;
	private JComboBox m_barostatMethod;
	private JTextField m_barostatRelaxationTime;    
	private JComboBox m_couplingStyle;
	
	// Interaction panel
	private JComboBox m_shortRangeMethod;
	private JTextField m_cutoffRadius;
	private JTextField m_taperingRange1, m_taperingRange2;
	private JLabel taperingRange_label1, taperingRange_label2, cutoffRadius_label;
	private JComboBox m_longRangeMethod;
	private JPanel m_ewald_panel;
	private JTextField m_ewaldTol;
	
	// Restraints panel
	
	private DefaultTableModel restraints_tableModel;
	private JTable restraints_table;
	/**
	 * Parallel arrays, index for index: the force constant and atom expression of each restraint.
	 * They are filled on load and rebuilt from the table on save.
	 */
	private double[] m_restraintForceConstant;
	private String[] m_restraintAtoms;
	private JButton m_add, m_delete, m_reset_restraints;
	
	// Output panel
	private JTextField m_energySequenceFile;
	private JTextField m_seqFileStart;
	private JTextField m_trajDir;
	private JTextField m_trajRecordingStart;
	private JCheckBox m_recordVelocities;
	private JCheckBox m_glueCloseSolutes;
	private JTextField m_checkFile;
	private JTextField m_checkStart;
	private JTextField m_checkInterval;
	
	// Misc panel
	
	private JTextField m_randomizeStart;
	private JTextField m_randomizeInterval;
	
	/**
	 * Gap in pixels used by the horizontal struts and by the vertical space between the restraint
	 * buttons.
	 */
	private final static int HORIZ_SPACE = 10;
	/**
	 * Width base for the two path inputs: 500 pixels maximum, and 500 minus 150, so 350, preferred
	 * and minimum.
	 */
	private final static int PANEL_WIDTH = 500;

	/**
	 * One tabbed pane for all advanced tabs. It is built once and placed into a fresh modal window
	 * each time Advanced Options is pressed, so its components and values persist between
	 * openings.
	 */
	private JTabbedPane m_advancedOptions_panel;
	private JPanel m_integration_tab, m_ensemble_tab, m_interaction_tab, m_restraints_tab, m_output_tab, m_misc_tab;

	/**
	 * Turns the history stored under the given key into paths for the combo box. Each entry is
	 * parsed as a URL: a file URL yields its file part, and any other protocol keeps the entry as
	 * stored. An entry that is not a URL, such as /data/run1, is retried as file:/data/run1 and
	 * then yields /data/run1. An entry that fails both parses is dropped, so the result can be
	 * shorter than the history, and an empty history gives an empty array.
	 */
	static String[] getFileHistory(String filename) {
        StringHistory h = StringHistory.getInstance(filename);
        Vector<String> validLoc = new Vector<String>();
        for (int l = 0; l < h.getHistory().length; l++) {
            String loc = h.getHistory()[l];
            URL url = null;
            try {
                url = new URL(loc);
                if (url.getProtocol().equalsIgnoreCase("FILE")) {
                    File f = new File(url.getPath());
                    // url.getFile() is the path plus any query part, so a plain local path comes
                    // back without the file: prefix.
                    validLoc.add(url.getFile());
                } else
                    validLoc.add(loc);
            } catch (MalformedURLException mue) {
                // Bare paths have no protocol, so the first parse fails and this second try with a
                // file: prefix is the usual route for local entries.
                try {
                    url = new URL("file:" + loc);
                    if (url.getProtocol().equalsIgnoreCase("FILE")) {
                        File f = new File(url.getPath());
                        validLoc.add(url.getFile());
                    } else
                        validLoc.add(loc);
                } catch (MalformedURLException mue2) {
                }
            }
        }
        // The order of the stored history is kept, so the combo lists entries in the same
        // sequence.
        return validLoc.toArray(new String[0]);
    }
	
	/**
	 * Creates a dialogpane with components corresponding to customization of all the fields provided in the GUI 
	 * @param title - not used; the dialog title is fixed
	 */
	protected DesmondMDNodeDialog(String title) {
		super("Configuration");
		// logger is used later by saveSettingsTo to warn about an output directory that does not
		// exist yet.
		logger = NodeLogger.getLogger(DesmondMDNodeDialog.class);

		addInputColumn(DesmondMDNodeModel.m_allowedInputTypes);

		// Output Column Structure
		m_outputInclude = new JRadioButton("Input plus Output");
		m_outputUpdate = new JRadioButton("Output replaces Input");
		m_outputJustOutput = new JRadioButton("Output only");
		// Grouping makes the three choices exclusive: selecting one clears the others.
		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(m_outputInclude);
		bg2.add(m_outputUpdate);
		bg2.add(m_outputJustOutput);

		JPanel outputPanel = new JPanel();
		Border border2 = BorderFactory.createTitledBorder(
				" Output Column Structure ");
		outputPanel.setBorder(border2);
		// One constraints object is reused for all rows. A blank label with REMAINDER ends a row,
		// and since gridwidth is never reset afterwards, each later component also ends its own
		// row, so every radio button sits on a line of its own.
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
		gridbag.setConstraints(dummyLabel,c);
		outputPanel.add(dummyLabel);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputUpdate, c);
		outputPanel.add(m_outputUpdate);
		dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel,c);
		outputPanel.add(dummyLabel);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputJustOutput, c);
		outputPanel.add(m_outputJustOutput);
		dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel,c);
		outputPanel.add(dummyLabel);

		// Inserted at index 1 of the inherited panel rather than appended, so it sits ahead of
		// everything this constructor adds afterwards.
		panel.add(outputPanel,1);

		JPanel moveFiles_panel = new JPanel(new FlowLayout(FlowLayout.LEADING)); 

		m_moveFiles =  new JCheckBox();

		moveFiles_panel.add(m_moveFiles);
		moveFiles_panel.add(new JLabel("Location of output files:"));

		panel.add(moveFiles_panel);

		JPanel newDirectory_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));

		browse_newDirectory = new JButton("Browse...");
		// The Browse button's preferred height becomes the combo's height so that both line up in
		// the flow row.
		int buttonHeight_newDirectory = browse_newDirectory.getPreferredSize().height;

		m_newDirectory = new JComboBox();
		m_newDirectory.setEditable(true);
		m_newDirectory.setMaximumSize(new Dimension(PANEL_WIDTH,buttonHeight_newDirectory));
		m_newDirectory.setMinimumSize(new Dimension(PANEL_WIDTH - 150,buttonHeight_newDirectory));
		m_newDirectory.setPreferredSize(new Dimension(PANEL_WIDTH - 150,buttonHeight_newDirectory));
		newDirectory_fileBox.add(Box.createHorizontalGlue());
		GridBagLayout newDirectory_fileLabelBox_gridbag = new GridBagLayout(); 
		GridBagConstraints newDirectory_c = new GridBagConstraints();
		newDirectory_c.gridwidth = GridBagConstraints.RELATIVE;
		newDirectory_c.weightx = 1.0;
		JPanel newDirectory_fillP = new JPanel();
		newDirectory_fileLabelBox_gridbag.setConstraints(newDirectory_fillP,newDirectory_c);
		newDirectory_c.weightx = 0.0;
		newDirectory_c.gridwidth = GridBagConstraints.REMAINDER; //end row
		// Struts of HORIZ_SPACE pixels separate the combo and the button inside the
		// leading-aligned row.
		newDirectory_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
		newDirectory_fileBox.add(m_newDirectory);
		newDirectory_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
		newDirectory_fileBox.add(browse_newDirectory);
		newDirectory_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));

		// Prefills the combo with earlier locations, in the order getFileHistory returns them.
		// removeAllItems makes sure only history entries are listed.
		String[] history_databaseName = getFileHistory("TrajectoryReader_newDirectory_file");
		m_newDirectory.removeAllItems();

		for (String str: history_databaseName) {
			m_newDirectory.addItem(str);
		}

		panel.add(newDirectory_fileBox);

		m_newDirectory.addFocusListener(new FocusAdapter(){
			public void focusLost(FocusEvent e){
				return;
			}
		});

		Component editor_newDirectory = m_newDirectory.getEditor().getEditorComponent();
		if (editor_newDirectory instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_newDirectory).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
					return;
				}
				
				public void insertUpdate(DocumentEvent e) {
					return;
				}

				public void removeUpdate(DocumentEvent e) {
					return;
				}
			});

		}

		// Opens a directory chooser whose start folder depends on the current text, with history
		// and the working directory as fallbacks. An approved choice is recorded in history and
		// shown in the combo.
		browse_newDirectory.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String newFile = "";
				 // The combo is made editable above, so the typed editor text is what gets read
				 // here; the other branch reads the selection.
				 if (m_newDirectory.isEditable()) { // typing in combobox
		       	    	newFile = m_newDirectory.getEditor().getItem().toString();
		       	    }
	       	    	else {	// choosing from combobox
	       	    		newFile = m_newDirectory.getSelectedItem().toString();
	       	    	}
				 
				String[] hist = StringHistory.getInstance("MD_newDirectory_file").getHistory();

				// getParent is null for an empty string or a bare name without a separator. Such
				// input opens the chooser in the working directory from user.dir.
				String absPath = new File(newFile).getParent();
					
				JFileChooser chooser;
				if (absPath != null) {
					// When the parent folder of the typed path exists, the chooser opens at the
					// typed path itself.
					if (newFile != null && newFile.length() > 0 && (new File(new File(newFile).getParent())).exists()) {
						chooser = new JFileChooser(newFile);
					}
					else if (hist.length > 0) {
						absPath = new File(hist[0]).getParent();
						newFile = hist[0];
						File histFile = new File(hist[0]);
						if ((!histFile.exists() || histFile.isFile()) && absPath != null && new File(absPath).exists()) {
							newFile = absPath;
						}
						chooser = new JFileChooser(newFile);
					}
					else {
						chooser = new JFileChooser(newFile);
					}
				}
				else {
					chooser = new JFileChooser(System.getProperties().getProperty("user.dir"));
				}
				
				// Only directories can be picked. Setting the selected item afterwards also fires
				// the combo's action listener below.
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = chooser.showOpenDialog(browse_newDirectory);
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					File selectedFile = chooser.getSelectedFile();
					String abspath = selectedFile.getAbsolutePath();
					StringHistory.getInstance("MD_newDirectory_file").add(abspath);
					m_newDirectory.setSelectedItem(abspath);
				} 	
			}	
		});	

		// Records the typed or selected location in history whenever the combo fires an action,
		// such as Enter in the editor or a new selection. Empty editor text falls back to the
		// selected item, and an empty result is not recorded.
		m_newDirectory.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { 
				String str = m_newDirectory.getEditor().getItem().toString();
				if ((str == null || str.length() == 0) && m_newDirectory.getSelectedItem() != null) {
					str = m_newDirectory.getSelectedItem().toString();
				}
				if (str != null && str.length() > 0) {
					StringHistory.getInstance("MD_newDirectory_file").add(str);
				}
			}
		});

		// The location inputs are usable only while moving files is ticked. setSelected does not
		// fire action listeners, so loadSettingsFrom applies the same rule itself after loading.
		m_moveFiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean val = m_moveFiles.isSelected();
				m_newDirectory.setEnabled(val);
				browse_newDirectory.setEnabled(val);
				return;
			}
		});

		JPanel baseName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		m_changeBaseName =  new JCheckBox();

		baseName_panel.add(m_changeBaseName);
		baseName_panel.add(new JLabel("Change base name of files"));
		
		m_baseName = new JTextField(25);
		baseName_panel.add(m_baseName);

		panel.add(baseName_panel);

		// The base name field is editable only while the box is ticked. For the same reason as
		// above, loadSettingsFrom sets this state directly at its end.
		m_changeBaseName.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_baseName.setEnabled(m_changeBaseName.isSelected());
				return;
			}
		});
		
		// Simulation panel
		JPanel simulation_panel = new JPanel();
		// Core run settings shown on the main pane: durations, recording intervals, the ensemble
		// with its temperature, pressure and surface tension inputs, and relaxation.
		simulation_panel.setLayout(new BoxLayout(simulation_panel,BoxLayout.Y_AXIS));
		simulation_panel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "Simulation"));

		JPanel simTime_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		simTime_panel.add(new JLabel("Simulation time (ns):        total   "));
		m_simulationTime = new JTextField(8);
		simTime_panel.add(m_simulationTime);
		simulation_panel.add(simTime_panel);
		
		JPanel recordTime_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		recordTime_panel.add(new JLabel("Recording interval (ps):    energy"));
		m_recordingEInterval = new JTextField(8);
		recordTime_panel.add(m_recordingEInterval);
		recordTime_panel.add(new JLabel("   trajectory"));
		m_recordingTrajInterval = new JTextField(8);
		recordTime_panel.add(m_recordingTrajInterval);
		simulation_panel.add(recordTime_panel);
		
		simulation_panel.add(new JSeparator(JSeparator.HORIZONTAL));
		
		JPanel ensemble_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		ensemble_panel.add(new JLabel("Ensemble class:"));
		m_ensembleClass = new JComboBox();
		m_ensembleClass.addItem("NVE");
		m_ensembleClass.addItem("NVT");
		m_ensembleClass.addItem("NPT");
		m_ensembleClass.addItem("NPAT");
		// The fifth item shows a Greek gamma. Settings store it as NPgT, and loadSettingsFrom and
		// saveSettingsTo translate between the two forms.
		m_ensembleClass.addItem("NP\u03B3T");
		ensemble_panel.add(m_ensembleClass);
		simulation_panel.add(ensemble_panel);
		
		m_temp_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		temp_label = new JLabel("Temperature (K):");
		m_temp_panel.add(temp_label);
		m_temp = new JTextField(8);
		m_temp_panel.add(m_temp);
		pressure_label = new JLabel("Pressure (bar):");
		m_temp_panel.add(pressure_label);
		m_pressure = new JTextField(8);
		m_temp_panel.add(m_pressure);
		simulation_panel.add(m_temp_panel);

		m_surface_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		surfaceTension_label = new JLabel("Surface tension (bar-\u00C5):");
		m_surface_panel.add(surfaceTension_label);
		m_surfaceTension = new JTextField(8);
		m_surface_panel.add(m_surfaceTension);
		simulation_panel.add(m_surface_panel);

		// Maps each ensemble to the inputs shown and to default thermostat, barostat and coupling
		// choices. Setting those combos fires their own listeners, which pair thermostat with
		// barostat and show or hide their option rows. NVE hides temperature and surface tension;
		// NVT shows temperature only; NPT, NPAT and the last item add pressure, and only the last
		// item shows surface tension.
		m_ensembleClass.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Only a change of ensemble is handled; selecting the same ensemble again fires no
				// item event, so the user's thermostat, barostat and coupling style stay.
				if (e.getStateChange() != ItemEvent.SELECTED) return;
				String ensemble = m_ensembleClass.getSelectedItem().toString();
				if (ensemble.equals("NVE")) {
					m_temp_panel.setVisible(false);
					m_surface_panel.setVisible(false);
					// Setting the thermostat to None first lets its listener also switch an active
					// barostat to None and hide the barostat options. The second line then
					// confirms None.
					m_thermostatMethod.setSelectedItem("None");	
					m_barostatMethod.setSelectedItem("None");		
				}
				else if (ensemble.equals("NVT")){
					m_temp_panel.setVisible(true);
					m_surface_panel.setVisible(false);
					m_pressure.setVisible(false);
					pressure_label.setVisible(false);	
					// NVT keeps a thermostat but no barostat. The thermostat listener, seeing
					// barostat None after this, leaves the barostat alone on later changes.
					m_thermostatMethod.setSelectedItem("Nose-Hoover chain");	
					m_barostatMethod.setSelectedItem("None");	
				}
				else if (ensemble.equals("NPT")){
					m_temp_panel.setVisible(true);
					m_surface_panel.setVisible(false);
					m_pressure.setVisible(true);
					pressure_label.setVisible(true);
					m_thermostatMethod.setSelectedItem("Nose-Hoover chain");	
					m_barostatMethod.setSelectedItem("Martyna-Tobias-Klein");	
					// NPT keeps an isotropic or anisotropic coupling already chosen and otherwise
					// falls back to Isotropic. For example, coming from NPAT turns Constant area
					// into Isotropic.
					if (m_couplingStyle.getSelectedItem().toString().equals("Isotropic")
                            || m_couplingStyle.getSelectedItem().toString().equals("Anisotropic")) {
						
					}
					else {
						m_couplingStyle.setSelectedItem("Isotropic");
					}
				}
				else if (ensemble.equals("NPAT")){
					m_temp_panel.setVisible(true);
					m_surface_panel.setVisible(false);
					m_pressure.setVisible(true);
					pressure_label.setVisible(true);
					m_thermostatMethod.setSelectedItem("Nose-Hoover chain");	
					m_barostatMethod.setSelectedItem("Martyna-Tobias-Klein");	
					// NPAT always forces Constant area, whatever coupling was chosen before.
					m_couplingStyle.setSelectedItem("Constant area");	
				}
				else {
					// Any other item, in practice the gamma ensemble, shows every input and uses
					// semi-isotropic coupling.
					m_temp_panel.setVisible(true);
					m_surface_panel.setVisible(true);
					m_pressure.setVisible(true);
					pressure_label.setVisible(true);
					m_thermostatMethod.setSelectedItem("Nose-Hoover chain");	
					m_barostatMethod.setSelectedItem("Martyna-Tobias-Klein");	
					m_couplingStyle.setSelectedItem("Semi-isotropic");	
				}
			}
		});
		
		JPanel relax_panel = new JPanel(new FlowLayout(FlowLayout.LEADING)); 
		
		m_relaxModel =  new JCheckBox();
		
		relax_panel.add(m_relaxModel); 
		relax_panel.add(new JLabel("Relax model system before simulation"));
		simulation_panel.add(relax_panel);
		
		m_relaxationProtocol_panel = new JPanel(new FlowLayout(FlowLayout.LEADING)); 
		
		browse_relaxationProtocol = new JButton("Browse...");
		int buttonHeight_relaxationProtocol = browse_relaxationProtocol.getPreferredSize().height;
		
		// Sized like the location combo: 350 pixels preferred and minimum, 500 maximum, at the
		// Browse button's height.
		m_relaxationProtocol = new JTextField();
		m_relaxationProtocol.setMaximumSize(new Dimension(PANEL_WIDTH,buttonHeight_relaxationProtocol));
		m_relaxationProtocol.setMinimumSize(new Dimension(PANEL_WIDTH - 150,buttonHeight_relaxationProtocol));
		m_relaxationProtocol.setPreferredSize(new Dimension(PANEL_WIDTH - 150,buttonHeight_relaxationProtocol));
		m_relaxationProtocol_panel.add(Box.createHorizontalGlue());
		GridBagLayout relaxationProtocol_fileLabelBox_gridbag = new GridBagLayout(); 
		GridBagConstraints relaxationProtocol_c = new GridBagConstraints();
		relaxationProtocol_c.gridwidth = GridBagConstraints.RELATIVE;
		relaxationProtocol_c.weightx = 1.0;
		JPanel relaxationProtocol_fillP = new JPanel();
		relaxationProtocol_fileLabelBox_gridbag.setConstraints(relaxationProtocol_fillP,relaxationProtocol_c);
		relaxationProtocol_c.weightx = 0.0;
		relaxationProtocol_c.gridwidth = GridBagConstraints.REMAINDER; //end row
		m_relaxationProtocol_panel.add(Box.createHorizontalStrut(HORIZ_SPACE));
		m_relaxationProtocol_panel.add(new JLabel("Relaxation protocol:"));
		m_relaxationProtocol_panel.add(m_relaxationProtocol);
		m_relaxationProtocol_panel.add(Box.createHorizontalStrut(HORIZ_SPACE));
		m_relaxationProtocol_panel.add(browse_relaxationProtocol);
		m_relaxationProtocol_panel.add(Box.createHorizontalStrut(HORIZ_SPACE));
		simulation_panel.add(m_relaxationProtocol_panel);  
		
		// The chooser starts in the working directory when the text has no parent path, which
		// includes the placeholder "Use default protocol"; otherwise it starts at the typed path.
		// An approved file's absolute path is stored in history and replaces the text.
		browse_relaxationProtocol.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String newFile = "";
				 if (m_relaxationProtocol.isEditable()) {
		       	    	newFile = m_relaxationProtocol.getText();
		       	    }
	       	    	else {
	       	    		newFile = m_relaxationProtocol.getText();
	       	    	}

				String absPath = new File(newFile).getParent();
					
				JFileChooser chooser;
				if (absPath != null) {
					if (newFile != null && newFile.length() > 0 && (new File(new File(newFile).getParent())).exists()) {
						chooser = new JFileChooser(newFile);
					}
					else {
						chooser = new JFileChooser(newFile);
					}
				}
				else {
					// user.dir is the JVM's working directory at start-up.
					chooser = new JFileChooser(System.getProperties().getProperty("user.dir"));
				}
				
				chooser.setFileFilter(new SKFileFilter(new String[]{".msj"},"Protocol file"));
				
				int returnVal = chooser.showOpenDialog(browse_relaxationProtocol);
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					File selectedFile = chooser.getSelectedFile();
					String abspath = selectedFile.getAbsolutePath();
					StringHistory.getInstance("MD_relaxationProtocol_file").add(abspath);
					m_relaxationProtocol.setText(abspath);
				} 
			}
		});
		m_relaxationProtocol.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { 
				String str = m_relaxationProtocol.getText();
				if ((str == null || str.length() == 0) && m_relaxationProtocol.getText() != null) {
					str = m_relaxationProtocol.getText();
				}
			}
		});	
		
		// The protocol row is visible only while relaxation is ticked. loadSettingsFrom sets this
		// directly, since setSelected fires no action event.
		m_relaxModel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean val = m_relaxModel.isSelected();
				m_relaxationProtocol_panel.setVisible(val);
				return;
			}
		});
		
		simulation_panel.add(new JSeparator(JSeparator.HORIZONTAL));
		
		JPanel advanceButton_panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		m_advancedOptions = new JButton("Advanced Options...");
		advanceButton_panel.add(m_advancedOptions);
		simulation_panel.add(advanceButton_panel);
		panel.add(simulation_panel);
		
		// Built here once; the Advanced Options button later shows it inside a new modal window.
		m_advancedOptions_panel = new JTabbedPane();
		
		// Integration panel
		JPanel integrationTopPanel = new JPanel();
		m_integration_tab = new JPanel() ;
		// Resizing centres the tab content: half of the spare width and height becomes an empty
		// border on each side. For example, a 600 by 300 holder with 500 by 200 preferred content
		// gets 50-pixel margins all round.
		m_integration_tab.addComponentListener( new ComponentAdapter() {
			public void componentResized( ComponentEvent a_event ) {
	        	Dimension ps = m_integration_tab.getPreferredSize();
	        	Dimension tps = integrationTopPanel.getSize();
	        	int xdiff = tps.width - ps.width;
	        	int ydiff = tps.height - ps.height;
	        	integrationTopPanel.setBorder( new EmptyBorder( ydiff / 2, xdiff / 2, ydiff / 2, xdiff / 2 ) );
	        }
	    });
		integrationTopPanel.setLayout( new BorderLayout() );
		integrationTopPanel.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
		m_integration_tab.setLayout( new BoxLayout( m_integration_tab, BoxLayout.Y_AXIS ) );
		integrationTopPanel.add( "Center", m_integration_tab );
		
		JPanel respa_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		respa_panel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "RESPA integrator"));
		
		respa_panel.add(new JLabel("Time step (fs):  bonded"));
		m_respaBonded = new JTextField(5);
		// The bonded field's preferred size is copied to both spinners so the three inputs have
		// equal width.
		Dimension dim = m_respaBonded.getPreferredSize();
		respa_panel.add(m_respaBonded);
		respa_panel.add(new JLabel("near"));
		// Near starts at 2 fs and far at 6 fs. The arrows step by 2 and do not go below 2, and the
		// listeners below round typed values further.
		SpinnerModel model_near = new SpinnerNumberModel(2.0,2.0,1.0E19,2.0);
		m_respaNear = new JSpinner(model_near);
		m_respaNear.setPreferredSize(dim);
		respa_panel.add(m_respaNear);
		respa_panel.add(new JLabel("far"));
		SpinnerModel model_far = new SpinnerNumberModel(6.0,2.0,1.0E19,2.0);
		m_respaFar = new JSpinner(model_far);
		m_respaFar.setPreferredSize(dim);
		respa_panel.add(m_respaFar);
		m_integration_tab.add(respa_panel);

		m_advancedOptions_panel.addTab("Integration", integrationTopPanel);
			
		// snap the near/far time steps to multiples of the bonded time step
		final ChangeListener cl_near = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				try {
					double val_near = Double.parseDouble(m_respaNear.getValue().toString());
					// A value that does not parse is ignored, leaving the spinner and respa_near
					// as they were.
					m_respaNear.setValue(round(val_near,respa_bonded));
					respa_near = Double.parseDouble(m_respaNear.getValue().toString());
				}
				catch (NumberFormatException exc) {
					// Do nothing
				}
			}
		};
		m_respaNear.addChangeListener(cl_near);
		
		// Same rounding for far. Far 13 with bonded 2 gives floor 12 and ceiling 14; the tie goes
		// up, so the result is 14.
		final ChangeListener cl_far = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				try {
					double val_far = Double.parseDouble(m_respaFar.getValue().toString());
					m_respaFar.setValue(round(val_far,respa_bonded));
					respa_far = Double.parseDouble(m_respaFar.getValue().toString());
				}
				catch (NumberFormatException exc) {
					// Do nothing
				}
			}
		};
		m_respaFar.addChangeListener(cl_far);
		
		// rescale near/far proportionally when the bonded time step changes
		final ActionListener ac_bond = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					double val_bonded = Double.parseDouble(m_respaBonded.getText());
					double val_near = Double.parseDouble(m_respaNear.getValue().toString());
					double val_far = Double.parseDouble(m_respaFar.getValue().toString());
					m_respaNear.removeChangeListener(cl_near);
					m_respaFar.removeChangeListener(cl_far);
					m_respaNear.setValue(val_near/respa_bonded*val_bonded);
					m_respaFar.setValue(val_far/respa_bonded*val_bonded);
					m_respaNear.addChangeListener(cl_near);
					m_respaFar.addChangeListener(cl_far);	
					// respa_bonded is updated only after the rescale, because the divisions above
					// need the previous bonded step.
					respa_bonded = val_bonded;
					respa_near = val_near/respa_bonded*val_bonded;
					respa_far = val_far/respa_bonded*val_bonded;
				}
				catch (NumberFormatException exc) {
					// Do nothing
				}
			}
		};
		m_respaBonded.addActionListener(ac_bond);
		
		// Ensemble panel
		JPanel ensembleTopPanel = new JPanel();
		m_ensemble_tab = new JPanel() ;
		// Same centring as the Integration tab, applied to the ensemble content.
		m_ensemble_tab.addComponentListener( new ComponentAdapter() {
			public void componentResized( ComponentEvent a_event ) {
	        	Dimension ps = m_ensemble_tab.getPreferredSize();
	        	Dimension tps = ensembleTopPanel.getSize();
	        	int xdiff = tps.width - ps.width;
	        	int ydiff = tps.height - ps.height;
	        	ensembleTopPanel.setBorder( new EmptyBorder( ydiff / 2, xdiff / 2, ydiff / 2, xdiff / 2 ) );
	        }
	    });
		ensembleTopPanel.setLayout( new BorderLayout() );
		ensembleTopPanel.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
		m_ensemble_tab.setLayout( new BoxLayout( m_ensemble_tab, BoxLayout.Y_AXIS ) );
		ensembleTopPanel.add( "Center", m_ensemble_tab );
		
		// The thermostat box holds the method choice and an options row, m_thermostatRem_panel,
		// that is hidden while the method is None.
		thermostat_panel = new JPanel();
		thermostat_panel.setLayout(new BoxLayout(thermostat_panel,BoxLayout.Y_AXIS));
		thermostat_panel.setBorder(BorderFactory.createTitledBorder("Thermostat"));
		
		JPanel method_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		method_panel.add(new JLabel("Method:"));
		m_thermostatMethod = new JComboBox();
			m_thermostatMethod.addItem("Nose-Hoover chain");
			m_thermostatMethod.addItem("Berendsen");
			m_thermostatMethod.addItem("Langevin");
			m_thermostatMethod.addItem("None");
		method_panel.add(m_thermostatMethod);
		thermostat_panel.add(method_panel);

		m_thermostatRem_panel = new JPanel();
		m_thermostatRem_panel.setLayout(new BoxLayout(m_thermostatRem_panel,BoxLayout.Y_AXIS));		
		
		JPanel numGroup_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		numGroup_panel.add(new JLabel("Number of groups:"));
		m_numGroups = new JTextField(5);
		numGroup_panel.add(m_numGroups);
		
		JPanel relaxTherm_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		relaxTherm_panel.add(new JLabel("Relaxation time (ps):"));
		m_thermRelaxationTime = new JTextField(5);
		relaxTherm_panel.add(m_thermRelaxationTime);	
		m_thermostatRem_panel.add(relaxTherm_panel);	
		thermostat_panel.add(m_thermostatRem_panel);
		m_ensemble_tab.add(thermostat_panel);
		
		barostat_panel = new JPanel();
		barostat_panel.setLayout(new BoxLayout(barostat_panel,BoxLayout.Y_AXIS));
		barostat_panel.setBorder(BorderFactory.createTitledBorder("Barostat"));
		
		JPanel barostatMethod_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		barostatMethod_panel.add(new JLabel("Method:"));
		m_barostatMethod = new JComboBox();
			m_barostatMethod.addItem("Martyna-Tobias-Klein");
			m_barostatMethod.addItem("Berendsen");
			m_barostatMethod.addItem("Langevin");
			m_barostatMethod.addItem("None");
		barostatMethod_panel.add(m_barostatMethod);	
		barostat_panel.add(barostatMethod_panel);
		
		// Barostat options row with relaxation time and coupling style. The barostat and
		// thermostat listeners hide it for barostat None.
		m_barostatRem_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_barostatRem_panel.add(new JLabel("Relaxation time(ps):"));
		m_barostatRelaxationTime = new JTextField(5);
		m_barostatRem_panel.add(m_barostatRelaxationTime);
		m_barostatRem_panel.add(new JLabel("      Coupling Style:"));
		m_couplingStyle = new JComboBox();
			m_couplingStyle.addItem("Isotropic");
			m_couplingStyle.addItem("Semi-isotropic");
			m_couplingStyle.addItem("Anisotropic");
			m_couplingStyle.addItem("Constant area");
		m_barostatRem_panel.add(m_couplingStyle);
		barostat_panel.add(m_barostatRem_panel);
		m_ensemble_tab.add(barostat_panel);
		
		m_advancedOptions_panel.addTab("Ensemble", ensembleTopPanel);
		
		// Pairs the barostat with the thermostat, but only while a barostat is active. Nose-Hoover
		// chain pairs with Martyna-Tobias-Klein, Berendsen and Langevin with their namesakes, and
		// None switches the barostat off. With barostat None the thermostat changes alone. The
		// thermostat options row is then shown unless the thermostat is None.
		m_thermostatMethod.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String val = m_thermostatMethod.getSelectedItem().toString();
				if (!(m_barostatMethod.getSelectedItem().toString().equals("None"))) {
					if (val.equals("Nose-Hoover chain")) {
						m_barostatMethod.setSelectedItem("Martyna-Tobias-Klein");
						m_barostatRem_panel.setVisible(true);
					}
					else if (val.equals("Berendsen")) {
						m_barostatMethod.setSelectedItem("Berendsen");
						m_barostatRem_panel.setVisible(true);
					}
					else if (val.equals("Langevin")) {
						m_barostatMethod.setSelectedItem("Langevin");
						m_barostatRem_panel.setVisible(true);
					}
					else {
						m_barostatMethod.setSelectedItem("None");
						m_barostatRem_panel.setVisible(false);
					}
				}
				if (val.equals("None")) {
					m_thermostatRem_panel.setVisible(false);
				}
				else {
					m_thermostatRem_panel.setVisible(true);
				}
				return;
			}
		});
		
		// The reverse pairing: a barostat choice forces its matching thermostat, while None only
		// hides the barostat options and leaves the thermostat as it is. Because each listener
		// sets the other combo, one user choice updates both.
		m_barostatMethod.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String val = m_barostatMethod.getSelectedItem().toString();
				if (val.equals("None")) {
					m_barostatRem_panel.setVisible(false);
				}
				else if (val.equals("Martyna-Tobias-Klein")) {
					m_thermostatMethod.setSelectedItem("Nose-Hoover chain");
					m_barostatRem_panel.setVisible(true);
				}
				else if (val.equals("Berendsen")) {
					m_thermostatMethod.setSelectedItem("Berendsen");
					m_barostatRem_panel.setVisible(true);
				}
				else if (val.equals("Langevin")) {
					m_thermostatMethod.setSelectedItem("Langevin");
					m_barostatRem_panel.setVisible(true);
				}
				return;
			}
		});
		m_couplingStyle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				return;
			}
		});
		
		// Interaction panel
		JPanel interactionTopPanel = new JPanel();
		m_interaction_tab = new JPanel() ;
		// Same centring as the Integration tab, applied to the interaction content.
		m_interaction_tab.addComponentListener( new ComponentAdapter() {
			public void componentResized( ComponentEvent a_event ) {
	        	Dimension ps = m_interaction_tab.getPreferredSize();
	        	Dimension tps = interactionTopPanel.getSize();
	        	int xdiff = tps.width - ps.width;
	        	int ydiff = tps.height - ps.height;
	        	interactionTopPanel.setBorder( new EmptyBorder( ydiff / 2, xdiff / 2, ydiff / 2, xdiff / 2 ) );
	        }
	    });
		interactionTopPanel.setLayout( new BorderLayout() );
		interactionTopPanel.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
		m_interaction_tab.setLayout( new BoxLayout( m_interaction_tab, BoxLayout.Y_AXIS ) );
		interactionTopPanel.add( "Center", m_interaction_tab );
		
		JPanel coulombic_panel = new JPanel();
		coulombic_panel.setLayout(new BoxLayout(coulombic_panel,BoxLayout.Y_AXIS));
		coulombic_panel.setBorder(BorderFactory.createTitledBorder("Coulombic"));
		
		JPanel srm_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		srm_panel.add(new JLabel("Short range method:"));
		m_shortRangeMethod = new JComboBox();
			m_shortRangeMethod.addItem("Cutoff");
			m_shortRangeMethod.addItem("Potential tapering");
		srm_panel.add(m_shortRangeMethod);
		coulombic_panel.add(srm_panel);

		JPanel cutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		cutoffRadius_label = new JLabel("Cutoff radius (\u00C5):");
		cutoff_panel.add(cutoffRadius_label);
		m_cutoffRadius = new JTextField(5);
		cutoff_panel.add(m_cutoffRadius);
		taperingRange_label1 = new JLabel("Tapering range (\u00C5): from");
		cutoff_panel.add(taperingRange_label1);
		m_taperingRange1 = new JTextField(5);
		cutoff_panel.add(m_taperingRange1);
		taperingRange_label2 = new JLabel(" to");
		cutoff_panel.add(taperingRange_label2);
		m_taperingRange2 = new JTextField(5);
		cutoff_panel.add(m_taperingRange2);
		coulombic_panel.add(cutoff_panel);
		
		// Cutoff shows only the radius; Potential tapering shows only the from and to pair. Both
		// sets of values are parsed and saved whichever method is chosen.
		m_shortRangeMethod.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean isCutoff = m_shortRangeMethod.getSelectedItem().toString().equals("Cutoff");
				cutoffRadius_label.setVisible(isCutoff);
				m_cutoffRadius.setVisible(isCutoff);
				taperingRange_label1.setVisible(!isCutoff);
				taperingRange_label2.setVisible(!isCutoff);
				m_taperingRange1.setVisible(!isCutoff);
				m_taperingRange2.setVisible(!isCutoff);
			}
		});
		
		JPanel lrm_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		lrm_panel.add(new JLabel("Long range method:"));
		m_longRangeMethod = new JComboBox();
			m_longRangeMethod.addItem("Smooth particle mesh Ewald");
			m_longRangeMethod.addItem("None");
		lrm_panel.add(m_longRangeMethod);
		coulombic_panel.add(lrm_panel);
		
		m_ewald_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_ewald_panel.add(new JLabel("Ewald tolerance:"));
		m_ewaldTol = new JTextField(5);
		m_ewald_panel.add(m_ewaldTol);
		coulombic_panel.add(m_ewald_panel);

		// The Ewald tolerance row appears only for the mesh Ewald method. The items are strings,
		// so equals on the selected item compares text.
		m_longRangeMethod.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_ewald_panel.setVisible(m_longRangeMethod.getSelectedItem().equals("Smooth particle mesh Ewald"));
			}
		});
		
		m_interaction_tab.add(coulombic_panel);
		m_advancedOptions_panel.addTab("Interaction", interactionTopPanel);
		
		// Restraints panel
		JPanel restraintsTopPanel = new JPanel();
		m_restraints_tab = new JPanel() ;
		// Same centring as the Integration tab, applied to the restraints content.
		m_restraints_tab.addComponentListener( new ComponentAdapter() {
			public void componentResized( ComponentEvent a_event ) {
	        	Dimension ps = m_restraints_tab.getPreferredSize();
	        	Dimension tps = restraintsTopPanel.getSize();
	        	int xdiff = tps.width - ps.width;
	        	int ydiff = tps.height - ps.height;
	        	restraintsTopPanel.setBorder( new EmptyBorder( ydiff / 2, xdiff / 2, ydiff / 2, xdiff / 2 ) );
	        }
	    });
		restraintsTopPanel.setLayout( new BorderLayout() );
		restraintsTopPanel.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
		m_restraints_tab.setLayout( new BoxLayout( m_restraints_tab, BoxLayout.Y_AXIS ) );
		restraintsTopPanel.add( "Center", m_restraints_tab );
		
		JPanel positionRestraint_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		positionRestraint_panel.setBorder(BorderFactory.createTitledBorder("Position restraint"));
		
		// Backing store of the restraint table. Add, Cancel and loadSettingsFrom write rows to it,
		// and saveSettingsTo reads columns 1 and 2 from it.
		restraints_tableModel = new DefaultTableModel()
	    {
	        @Override
	        public Class getColumnClass(int c)
	        {
	            // The class of every cell in a column is taken from row 0, so row 0 decides the
	            // renderer and editor for the whole column. That is Integer for "No." and String
	            // for the force constant, which load, Add and Cancel all put in as text.
	            // getValueAt(0, c) needs at least one row.
	            return getValueAt(0, c).getClass();
	        }
	    };
		restraints_tableModel.addColumn("No.");
		restraints_tableModel.addColumn("Force Constant (kcal/mol/\u00C5\u00B2)");
		restraints_tableModel.addColumn("Atoms (ASL)");
		restraints_table =  new JTable(restraints_tableModel)  {
		    protected JTableHeader createDefaultTableHeader() {
		        return new JTableHeader(columnModel) {
		        };
		    }
		    // Only the number column is read-only; Add, Delete and Cancel manage its values.
		    public boolean isCellEditable(int row, int column) {
		        if (column != 0) {
		            return true;
		        }
		        return false;
		    }
		};
		restraints_table.getColumnModel().getColumn(0).setPreferredWidth(20);
		restraints_table.getColumnModel().getColumn(1).setPreferredWidth(130);
		restraints_table.getColumnModel().getColumn(2).setPreferredWidth(120);
		// Whole rows are selected, one at a time, and Delete acts on that row.
		restraints_table.setCellSelectionEnabled(false);
		restraints_table.setColumnSelectionAllowed(false);
		restraints_table.setRowSelectionAllowed(true);
		restraints_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		JScrollPane restraints_scrollPane = new JScrollPane(restraints_table);
		restraints_scrollPane.setPreferredSize(new Dimension(450,100));
		positionRestraint_panel.add(restraints_scrollPane);
				
		JPanel buttons_panel = new JPanel(); 
		buttons_panel.setLayout(new BoxLayout(buttons_panel,BoxLayout.Y_AXIS));
	    m_add = new JButton("Add");
	    m_delete = new JButton("Delete");
	    m_reset_restraints = new JButton("Reset");
		buttons_panel.add(m_add);
		buttons_panel.add(Box.createRigidArea(new Dimension(0, HORIZ_SPACE)));
		buttons_panel.add(m_delete);
		buttons_panel.add(Box.createRigidArea(new Dimension(0, HORIZ_SPACE)));
		buttons_panel.add(m_reset_restraints);
		m_add.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_delete.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_reset_restraints.setAlignmentX(Component.CENTER_ALIGNMENT);		
		positionRestraint_panel.add(buttons_panel);
		m_restraints_tab.add(positionRestraint_panel);
		
		// Delete starts disabled and is enabled by the selection listener below once a row is
		// selected.
		m_delete.setEnabled(false);
		
		// Appends a blank row numbered one past the current count, so the fourth row follows three
		// existing ones. The blanks must be filled before saving, since saveSettingsTo rejects
		// empty force or atom cells.
		m_add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int addrow = restraints_tableModel.getRowCount() + 1;
				Vector row_vec = new Vector();
				row_vec.add(addrow);
				row_vec.add("");
				row_vec.add("");
				restraints_tableModel.addRow(row_vec);
				return;
			}
		});
		
		ListSelectionModel selectionModel = restraints_table.getSelectionModel();
		// Keeps Delete usable only while a row is selected; getSelectedRow is -1 when none is.
		selectionModel.addListSelectionListener(new ListSelectionListener() {
		    public void valueChanged(ListSelectionEvent e) {
		        int row = restraints_table.getSelectedRow();
		        if (row < 0) {
		        	m_delete.setEnabled(false);
		        }
		        else {
		        	m_delete.setEnabled(true);
		        }
		    }
		});

		// Asks for confirmation, then removes the selected row and renumbers the remaining rows
		// from 1; deleting row 2 of 3 turns the old row 3 into row 2. The new frame is never
		// shown; it is only passed as the prompts' parent.
		m_delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = restraints_table.getSelectedRow();

				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				if (row < 0) {
					JOptionPane.showMessageDialog(frame,
							"No rows selected.","Warning",JOptionPane.WARNING_MESSAGE);
					return;
				}
				Object[] options = {"OK","CANCEL"};
				int out = JOptionPane.showOptionDialog(frame,
						"Delete the selected row?","KNIME-Desmond MD",
						JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE,
						null,options,options[0]);
				// showOptionDialog returns the chosen option's index, so 0 means OK. Cancel gives
				// 1 and closing the prompt gives -1, and both keep the row.
				if(out == 0) {
					restraints_tableModel.removeRow(row);
					for (int i=0; i < restraints_tableModel.getRowCount(); i++) {
						restraints_tableModel.setValueAt(i+1,i,0);
					}
				}
			}
		});

		// After confirmation, removes every row by repeatedly removing row 0 until none is left.
		// An empty table needs no renumbering, and the next Add starts again at 1.
		m_reset_restraints.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { 
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

				Object[] options = {"OK","CANCEL"};
				int out = JOptionPane.showOptionDialog(frame,
						"Reset the table to its default state?","KNIME-Desmond MD",
						JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE,
						null,options,options[0]);
				if(out == 0) {
					while(restraints_tableModel.getRowCount() > 0) {
						restraints_tableModel.removeRow(0);
					}		
				}
			}
		});
		
		m_advancedOptions_panel.addTab("Restraints", restraintsTopPanel);
		
		// Output panel
		JPanel outputTopPanel = new JPanel();
		m_output_tab = new JPanel() ;
		// Same centring as the Integration tab, applied to the output content.
		m_output_tab.addComponentListener( new ComponentAdapter() {
			public void componentResized( ComponentEvent a_event ) {
	        	Dimension ps = m_output_tab.getPreferredSize();
	        	Dimension tps = outputTopPanel.getSize();
	        	int xdiff = tps.width - ps.width;
	        	int ydiff = tps.height - ps.height;
	        	outputTopPanel.setBorder( new EmptyBorder( ydiff / 2, xdiff / 2, ydiff / 2, xdiff / 2 ) );
	        }
	    });
		outputTopPanel.setLayout( new BorderLayout() );
		outputTopPanel.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
		m_output_tab.setLayout( new BoxLayout( m_output_tab, BoxLayout.Y_AXIS ) );
		outputTopPanel.add( "Center", m_output_tab );
		
		JPanel output_panel = new JPanel();
		output_panel.setLayout(new BoxLayout(output_panel,BoxLayout.Y_AXIS));
		
		JPanel esf_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		esf_panel.add(new JLabel("Energy sequence file:"));
		// File names here are free text; saveSettingsTo stores them as typed, without checking
		// that they exist.
		m_energySequenceFile = new JTextField(30);
		esf_panel.add(m_energySequenceFile);
		output_panel.add(esf_panel);
		
		JPanel recordingE_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		recordingE_panel.add(new JLabel("Recording: starting time (ps)"));
		m_seqFileStart = new JTextField(5);
		recordingE_panel.add(m_seqFileStart);
		output_panel.add(recordingE_panel);
		
		output_panel.add(Box.createHorizontalStrut(HORIZ_SPACE));
		
		JPanel trajDir_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		trajDir_panel.add(new JLabel("Trajectory directory: "));
		m_trajDir = new JTextField(30);
		trajDir_panel.add(m_trajDir);
		output_panel.add(trajDir_panel);
		
		JPanel recordingT_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		recordingT_panel.add(new JLabel("Recording: starting time (ps)"));
		m_trajRecordingStart = new JTextField(5);
		recordingT_panel.add(m_trajRecordingStart);
		output_panel.add(recordingT_panel);
		
		JPanel vel_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_recordVelocities = new JCheckBox();
		vel_panel.add(m_recordVelocities);
		vel_panel.add(new JLabel("Record velocities"));
		output_panel.add(vel_panel);
		
		JPanel glue_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_glueCloseSolutes = new JCheckBox();
		glue_panel.add(m_glueCloseSolutes);
		glue_panel.add(new JLabel("Glue close solute molecules together*"));
		output_panel.add(glue_panel);
		
		JPanel note = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// Smaller bold text sets the footnote for the starred checkbox apart.
		JLabel glue_note = new JLabel("*Gluing affects only display of trajectory and has no effect on physics of the simulation.");		
		glue_note.setFont(new Font("Serif", Font.BOLD, 10));
		note.add(glue_note);
		output_panel.add(note);
		
		output_panel.add(Box.createHorizontalStrut(HORIZ_SPACE));
		
		JPanel chk_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		chk_panel.add(new JLabel("Checkpoint file:      "));
		m_checkFile = new JTextField(30);
		chk_panel.add(m_checkFile);
		output_panel.add(chk_panel);
		
		JPanel chkRecord_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		chkRecord_panel.add(new JLabel("Recording: starting time (ps)"));
		m_checkStart = new JTextField(5);
		chkRecord_panel.add(m_checkStart);
		chkRecord_panel.add(new JLabel("interval (ps)"));
		m_checkInterval = new JTextField(5);
		chkRecord_panel.add(m_checkInterval);
		output_panel.add(chkRecord_panel);
		
		output_panel.add(Box.createHorizontalStrut(HORIZ_SPACE));
		
		m_output_tab.add(output_panel);
		m_advancedOptions_panel.addTab("Output", outputTopPanel);
		
		// Misc panel
		JPanel miscTopPanel = new JPanel();
		m_misc_tab = new JPanel() ;
		// Same centring as the Integration tab, applied to the miscellaneous content.
		m_misc_tab.addComponentListener( new ComponentAdapter() {
			public void componentResized( ComponentEvent a_event ) {
	        	Dimension ps = m_misc_tab.getPreferredSize();
	        	Dimension tps = miscTopPanel.getSize();
	        	int xdiff = tps.width - ps.width;
	        	int ydiff = tps.height - ps.height;
	        	miscTopPanel.setBorder( new EmptyBorder( ydiff / 2, xdiff / 2, ydiff / 2, xdiff / 2 ) );
	        }
	    });
		miscTopPanel.setLayout( new BorderLayout() );
		miscTopPanel.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
		m_misc_tab.setLayout( new BoxLayout( m_misc_tab, BoxLayout.Y_AXIS ) );
		miscTopPanel.add( "Center", m_misc_tab );
		
		JPanel randomizeVel_panel = new JPanel();
		randomizeVel_panel.setLayout(new BoxLayout(randomizeVel_panel,BoxLayout.Y_AXIS));
		randomizeVel_panel.setBorder(BorderFactory.createTitledBorder("Randomize velocities"));
		JPanel rand_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		rand_panel.add(new JLabel("Randomize: starting time (ps):"));
		m_randomizeStart = new JTextField(5);
		rand_panel.add(m_randomizeStart);
		rand_panel.add(new JLabel("interval (ps):"));
		m_randomizeInterval = new JTextField(5);
		rand_panel.add(m_randomizeInterval);
		randomizeVel_panel.add(rand_panel);
		m_misc_tab.add(randomizeVel_panel);
		m_advancedOptions_panel.addTab("Misc", miscTopPanel);
		
		// Shows the advanced tabs in a modal window. Current values are snapshotted first so that
		// Cancel can restore them. Ok and closing the window both keep the edits, because a
		// JDialog hides on close by default. Reset loads built-in defaults without touching the
		// snapshot, so Cancel still undoes a Reset.
		m_advancedOptions.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				Frame f = null;
			     // Walks up from the parent of the inherited panel until a Frame turns up. f stays
			     // null when none does, and the dialog is then created without a visible owner.
			     for (Container co = getPanel().getParent(); co!=null && f==null; co = co.getParent()) {
			    	 if (co instanceof Frame) {
			    		 f = (Frame)co;
			    		 break;
			    	 }
			     }
			    // Selecting the same ensemble again fires no item event, so the ensemble listener
			    // does not run here and thermostat, barostat and coupling style stay as the user
			    // left them for the snapshot below.
			    m_ensembleClass.setSelectedItem(m_ensembleClass.getSelectedItem());
			    
				final JDialog dialog = new JDialog(f,"Molecular Dynamics - Advanced Options",true);
				// Kept above other windows while it is open.
				dialog.setAlwaysOnTop(true);

				// snapshot of current values, restored on Cancel
				final String respaBonded = m_respaBonded.getText();
				final String respaNear = m_respaNear.getValue().toString();
				final String respaFar = m_respaFar.getValue().toString();
				
				final String thermostatMethod = m_thermostatMethod.getSelectedItem().toString();
				final String thermRelaxationTime = m_thermRelaxationTime.getText(); 
				final String barostatMethod = m_barostatMethod.getSelectedItem().toString();
				final String mbarostatRelaxationTime = m_barostatRelaxationTime.getText(); 
				final String couplingStyle = m_couplingStyle.getSelectedItem().toString();
				
				final String shortRangeMethod = m_shortRangeMethod.getSelectedItem().toString();
				final String cutoffRadius = m_cutoffRadius.getText();
				final String taperingRange1 = m_taperingRange1.getText(); 
				final String taperingRange2 = m_taperingRange2.getText(); 
				final String longRangeMethod = m_longRangeMethod.getSelectedItem().toString();
				final String ewaldTol = m_ewaldTol.getText();
				
				// The restraint table is copied row by row as strings, so Cancel can rebuild it
				// even after Add, Delete or Reset.
				final String[] force_buff = new String[restraints_tableModel.getRowCount()]; 
				final String[] asl_buff = new String[restraints_tableModel.getRowCount()]; 
				
				for (int i=0; i < restraints_tableModel.getRowCount(); i++) {
					force_buff[i] = restraints_tableModel.getValueAt(i,1).toString();
					asl_buff[i] = restraints_tableModel.getValueAt(i,2).toString();
				}
				final String[] force = force_buff;
				final String[] asl = asl_buff;
				
				final String energySequenceFile = m_energySequenceFile.getText(); 
				final String seqFileStart = m_seqFileStart.getText();
				final String trajDir = m_trajDir.getText();
				final String trajRecordingStart = m_trajRecordingStart.getText();
				final boolean recordVelocities = m_recordVelocities.isSelected();
				final boolean glueCloseSolutes = m_glueCloseSolutes.isSelected();
				final String checkFile = m_checkFile.getText();
				final String checkStart = m_checkStart.getText();
				final String checkInterval = m_checkInterval.getText();
				
				final String randomizeStart = m_randomizeStart.getText();
				final String randomizeInterval = m_randomizeInterval.getText();
				
				final String ensembleClass = m_ensembleClass.getSelectedItem().toString();
				
				JPanel reset_panel = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
				JButton resetButton = new JButton("Reset");
				reset_panel.add(resetButton);
				// Restores built-in defaults for every advanced option. The bonded field and the
				// spinners are written with their listeners detached, so the defaults 2, 2 and 6
				// are neither rescaled nor rounded, and the tracked respa values are set to match.
				// Setting thermostat and barostat fires the pairing listeners, and every restraint
				// row is removed.
				resetButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						m_respaBonded.removeActionListener(ac_bond);
						m_respaBonded.setText("2.0");
						respa_bonded = 2.0;
						m_respaBonded.addActionListener(ac_bond);
						m_respaNear.removeChangeListener(cl_near);
						m_respaNear.setValue(2.0);
						respa_near = 2.0;
						m_respaNear.addChangeListener(cl_near);
						m_respaFar.removeChangeListener(cl_far);
						m_respaFar.setValue(6.0);
						respa_far = 6.0;
						m_respaFar.addChangeListener(cl_far);
						
						m_thermostatMethod.setSelectedItem("Nose-Hoover chain"); 
						m_thermRelaxationTime.setText("1.0");
						m_barostatMethod.setSelectedItem("Martyna-Tobias-Klein"); 
						m_barostatRelaxationTime.setText("2.0");
						m_couplingStyle.setSelectedItem("Isotropic");
						
						m_shortRangeMethod.setSelectedItem("Cutoff");
						m_cutoffRadius.setText("9.0"); 
						m_taperingRange1.setText("9.0"); 
						m_taperingRange2.setText("9.0");
						m_longRangeMethod.setSelectedItem("Smooth particle mesh Ewald");
						m_ewaldTol.setText("1e-9");
						
						while(restraints_tableModel.getRowCount() > 0) {
							restraints_tableModel.removeRow(0);
						}	
						// The $JOBNAME$ and $REPLICA$ markers are stored as literal text and
						// passed on unchanged.
						m_energySequenceFile.setText("$JOBNAME$[_replica$REPLICA$].ene"); 
						m_seqFileStart.setText("0.0");
						m_trajDir.setText("$JOBNAME$[_replica$REPLICA$]_trj");
						m_trajRecordingStart.setText("0.0");
						m_recordVelocities.setSelected(true);
						m_glueCloseSolutes.setSelected(true);
						m_checkFile.setText("$JOBNAME.cpt");
						m_checkStart.setText("0.0");
						m_checkInterval.setText("240.0");
						
						m_randomizeStart.setText("0.0");
						// The randomize interval is a text setting, so "inf" is accepted here and
						// saveSettingsTo stores it without parsing.
						m_randomizeInterval.setText("inf");
					}
				});
				
				JPanel ok_panel = new JPanel(new FlowLayout(FlowLayout.RIGHT,0,0));
				JButton okButton = new JButton("Ok");
				JButton cancelButton = new JButton("Cancel");
				ok_panel.add(okButton);
				// Hiding ends the modal wait in setVisible(true) below. The edits stay in the
				// shared components.
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						dialog.setVisible(false);
					}
				});
				// Puts every snapshot value back. As in Reset, listeners are detached around the
				// respa updates. The thermostat is restored before the barostat, so the barostat's
				// listener has the last word on the pair; a snapshot of Langevin with barostat
				// None comes back as exactly that.
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						m_respaBonded.removeActionListener(ac_bond);
						m_respaBonded.setText(respaBonded);
						// respaBonded is the text from the bonded field at opening time, parsed
						// here to reset the divisor the near and far listeners use.
						respa_bonded = Double.parseDouble(respaBonded);
						m_respaBonded.addActionListener(ac_bond);
						m_respaNear.removeChangeListener(cl_near);
						m_respaNear.setValue(Double.parseDouble(respaNear));
						respa_near = Double.parseDouble(respaNear);
						m_respaNear.addChangeListener(cl_near);
						m_respaFar.removeChangeListener(cl_far);
						m_respaFar.setValue(Double.parseDouble(respaFar));
						respa_far = Double.parseDouble(respaFar);
						m_respaFar.addChangeListener(cl_far);
						
						m_thermostatMethod.setSelectedItem(thermostatMethod); 
						m_thermRelaxationTime.setText(thermRelaxationTime);
						m_barostatMethod.setSelectedItem(barostatMethod); 
						m_barostatRelaxationTime.setText(mbarostatRelaxationTime);
						m_couplingStyle.setSelectedItem(couplingStyle);
						
						m_shortRangeMethod.setSelectedItem(shortRangeMethod);
						m_cutoffRadius.setText(cutoffRadius); 
						m_taperingRange1.setText(taperingRange1); 
						m_taperingRange2.setText(taperingRange2);
						m_longRangeMethod.setSelectedItem(longRangeMethod);
						m_ewaldTol.setText(ewaldTol);
						
						while(restraints_tableModel.getRowCount() > 0) {
							restraints_tableModel.removeRow(0);
						}	
						
						// Rows are renumbered from 1 as they are re-added, matching the numbering
						// that Add and Delete keep.
						for (int i=0; i<force.length; i++) {
							Vector row_vec = new Vector();
							row_vec.add(i+1);
							row_vec.add(force[i]);
							row_vec.add(asl[i]);
							restraints_tableModel.addRow(row_vec);
						}
						m_energySequenceFile.setText(energySequenceFile); 
						m_seqFileStart.setText(seqFileStart);
						m_trajDir.setText(trajDir);
						m_trajRecordingStart.setText(trajRecordingStart);
						m_recordVelocities.setSelected(recordVelocities);
						m_glueCloseSolutes.setSelected(glueCloseSolutes);
						m_checkFile.setText(checkFile);
						m_checkStart.setText(checkStart);
						m_checkInterval.setText(checkInterval);
						
						m_randomizeStart.setText(randomizeStart);
						m_randomizeInterval.setText(randomizeInterval);
						
						// The ensemble is restored last. It cannot change while this modal dialog is
						// open, so the ensemble listener does not run and the restored thermostat,
						// barostat and coupling style stay.
						m_ensembleClass.setSelectedItem(ensembleClass);
						
						dialog.setVisible(false);
					}
				});
				ok_panel.add(cancelButton);
				
				JPanel advancedOptions = new JPanel();
				advancedOptions.setLayout(new BoxLayout(advancedOptions,BoxLayout.Y_AXIS));
				// The shared tabbed pane moves into this new panel. Swing removes a component from
				// its previous parent when it is added elsewhere, so reopening works without
				// rebuilding the tabs.
				advancedOptions.add(m_advancedOptions_panel);
				
				JPanel button_panel = new JPanel(new BorderLayout());
				button_panel.add(reset_panel, BorderLayout.WEST);
				button_panel.add(ok_panel, BorderLayout.EAST);
				advancedOptions.add(button_panel);
				
				dialog.setContentPane(advancedOptions);				
				Dimension d = dialog.getPreferredSize();
				// The window is 40 pixels wider and taller than its preferred size.
				dialog.setSize(d.width + 40, d.height + 40);
				// On a modal dialog, setVisible(true) blocks until Ok, Cancel or closing hides it.
				// dispose then frees the window, while the tabbed pane and its values live on in
				// the fields.
				dialog.setVisible(true);
				dialog.dispose();
			}
		});
		
		// The CPU count input is appended to the job control tab that the superclass creates and
		// returns.
		JPanel jcPanel = addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
		m_cpus = new JTextField(5);
		jcPanel.add(new JLabel("Number of CPUs:"));
		jcPanel.add(m_cpus);	

	} // end constructor

	/**
	 * The last settings passed to loadSettingsFrom, copied into the output at the start of
	 * saveSettingsTo. Null until the first load.
	 */
	private NodeSettingsRO _settings = null;

	/**
	 * Loads properties of all the fields in the GUI  
	 * @param settings
	 * @param specs
	 * @throws NotConfigurableException
	 */
	@Override
	protected void loadSettingsFrom( NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		// Fills every component from the settings, then sets visibility and enabled states from
		// the final values. A missing or mistyped key raises InvalidSettingsException, which is
		// rethrown as NotConfigurableException with the same message; components set before that
		// point keep their new values.
		_settings = settings;
		
		try {
			// Inherited settings are loaded first, before the node's own keys.
			super.loadSettingsFrom(settings, specs);
			
			m_simulationTime.setText(Double.toString(settings.getDouble(DesmondMDNodeModel.CFG_SIMULATION_TIME)));
			m_recordingEInterval.setText(Double.toString(settings.getDouble(DesmondMDNodeModel.CFG_RECORDING_E_INTERVAL)));
			m_recordingTrajInterval.setText(Double.toString(settings.getDouble(DesmondMDNodeModel.CFG_RECORDING_TRAJ_INTERVAL)));
			String ensemble = settings.getString(DesmondMDNodeModel.CFG_ENSEMBLE_CLASS);
			// Stored settings use the ASCII form NPgT; the combo shows the gamma form, so the name
			// is mapped before selecting it.
			if (ensemble.equals("NPgT")) {
				ensemble = "NP\u03B3T";
			}
			// Cleared first so that the ensemble listener, which also sets which inputs are
			// visible, runs on every load, even when the loaded ensemble is the one shown.
			m_ensembleClass.setSelectedIndex(-1);
			m_ensembleClass.setSelectedItem(ensemble);
			
			// Setting a combo selection fires its listener, so the order matters here. The
			// ensemble, set above, sets all three to its choices; the saved ones below replace
			// them. The barostat is set first, then the thermostat may change the barostat
			// to its pair.
			m_barostatMethod.setSelectedItem(settings.getString(DesmondMDNodeModel.CFG_BAROSTAT_METHOD));
			m_barostatRelaxationTime.setText(Double.toString(settings.getDouble(DesmondMDNodeModel.CFG_BAROSTAT_RELAXATION_TIME))); 
			m_couplingStyle.setSelectedItem(settings.getString(DesmondMDNodeModel.CFG_COUPLING_STYLE));

			m_thermostatMethod.setSelectedItem(settings.getString(DesmondMDNodeModel.CFG_THERMOSTAT_METHOD));
			// numGroups and m_groupTemps are held in fields so that saveSettingsTo can write them
			// back.
			numGroups = settings.getInt(DesmondMDNodeModel.CFG_NUM_GROUPS);
			m_numGroups.setText(Integer.toString(numGroups));
			m_groupTemps = settings.getDoubleArray(DesmondMDNodeModel.CFG_GROUP_TEMPS);
			m_thermRelaxationTime.setText(Double.toString(settings.getDouble(DesmondMDNodeModel.CFG_THERM_RELAXATION_TIME)));

			m_temp.setText(Double.toString(settings.getDouble(DesmondMDNodeModel.CFG_TEMP)));
			m_pressure.setText(Double.toString(settings.getDouble(DesmondMDNodeModel.CFG_PRESSURE)));
			m_surfaceTension.setText(Double.toString(settings.getDouble(DesmondMDNodeModel.CFG_SURFACE_TENSION)));
			m_relaxModel.setSelected(settings.getBoolean(DesmondMDNodeModel.CFG_RELAX_MODEL));
			String protocol = settings.getString(DesmondMDNodeModel.CFG_RELAXATION_PROTOCOL);
			// The stored marker DEFAULT is shown as the readable placeholder, and saveSettingsTo
			// maps it back.
			if (protocol.equals("DEFAULT")) {
				protocol = "Use default protocol";
			}
			m_relaxationProtocol.setText(protocol);
			
			// respa_bonded is set before the spinners change, because setting near and far fires
			// their rounding listeners, which round against respa_bonded. A stored far of 6 with
			// bonded 2 stays 6.
			respa_bonded = settings.getDouble(DesmondMDNodeModel.CFG_RESPA_BONDED);
			m_respaBonded.setText(Double.toString(respa_bonded));
			respa_near = settings.getDouble(DesmondMDNodeModel.CFG_RESPA_NEAR);
			m_respaNear.setValue(respa_near);
			respa_far = settings.getDouble(DesmondMDNodeModel.CFG_RESPA_FAR);
			m_respaFar.setValue(respa_far);
			
			m_shortRangeMethod.setSelectedItem(settings.getString(DesmondMDNodeModel.CFG_SHORT_RANGE_METHOD));
			m_cutoffRadius.setText(Double.toString(settings.getDouble(DesmondMDNodeModel.CFG_CUTOFF_RADIUS))); 
			// The tapering range is stored as a two-element array: the from value first, then the
			// to value.
			double[] d_array = settings.getDoubleArray(DesmondMDNodeModel.CFG_TAPERING_RANGE);
			m_taperingRange1.setText(Double.toString(d_array[0]));
			m_taperingRange2.setText(Double.toString(d_array[1]));
			m_longRangeMethod.setSelectedItem(settings.getString(DesmondMDNodeModel.CFG_LONG_RANGE_METHOD));
			// The Ewald tolerance is kept as a string, so text such as 1e-9 round-trips exactly as
			// typed.
			m_ewaldTol.setText(settings.getString(DesmondMDNodeModel.CFG_EWALD_TOL));
			m_restraintForceConstant = settings.getDoubleArray(DesmondMDNodeModel.CFG_RESTRAINT_FORCE_CONSTANT);
			m_restraintAtoms = settings.getStringArray(DesmondMDNodeModel.CFG_RESTRAINT_ATOMS);
			
			// Old rows are cleared before the stored restraints are added, so repeated loads do
			// not accumulate rows.
			while(restraints_tableModel.getRowCount() > 0) {
				restraints_tableModel.removeRow(0);
			}	
			
			// A null force array is treated as no restraints. Each force constant pairs with the
			// atom expression at the same index, so the loop expects both arrays to be the same
			// length.
			if (m_restraintForceConstant == null) {
				m_restraintForceConstant = new double[0];
				m_restraintAtoms = new String[0];
			}
			
			for (int i=0; i < m_restraintForceConstant.length; i++) {
				Vector row_vec = new Vector();			
				row_vec.add(i+1);
				// Force constants go into the table as text, the same type that Add and Cancel put
				// into that column.
				row_vec.add(Double.toString(m_restraintForceConstant[i]));
				row_vec.add(m_restraintAtoms[i]);
				restraints_tableModel.addRow(row_vec);
			}
			 
			m_energySequenceFile.setText(settings.getString(DesmondMDNodeModel.CFG_ENERGY_SEQUENCE_FILE)); 
			m_seqFileStart.setText(Double.toString(settings.getDouble(DesmondMDNodeModel.CFG_SEQ_FILE_START)));
			m_trajDir.setText(settings.getString(DesmondMDNodeModel.CFG_TRAJ_DIR));
			m_trajRecordingStart.setText(Double.toString(settings.getDouble(DesmondMDNodeModel.CFG_TRAJ_RECORDING_START)));
			m_recordVelocities.setSelected(settings.getBoolean(DesmondMDNodeModel.CFG_RECORD_VELOCITIES));
			m_glueCloseSolutes.setSelected(settings.getBoolean(DesmondMDNodeModel.CFG_GLUE_CLOSE_SOLUTES));
			m_checkFile.setText(settings.getString(DesmondMDNodeModel.CFG_CHECK_FILE));
			m_checkStart.setText(Double.toString(settings.getDouble(DesmondMDNodeModel.CFG_CHECK_START)));
			m_checkInterval.setText(Double.toString(settings.getDouble(DesmondMDNodeModel.CFG_CHECK_INTERVAL)));
			
			m_randomizeStart.setText(Double.toString(settings.getDouble(DesmondMDNodeModel.CFG_RANDOMIZE_START)));
			m_randomizeInterval.setText(settings.getString(DesmondMDNodeModel.CFG_RANDOMIZE_INTERVAL));
			
			m_moveFiles.setSelected(settings.getBoolean(DesmondMDNodeModel.CFG_MOVE_FILES));
			// An editable combo shows a value even when it is not in its list. The selection also
			// fires the combo's action listener, which adds the value to the history.
			m_newDirectory.setSelectedItem(settings.getString(DesmondMDNodeModel.CFG_NEW_DIRECTORY));
			m_changeBaseName.setSelected(settings.getBoolean(DesmondMDNodeModel.CFG_CHANGE_BASE_NAME));
			m_baseName.setText(settings.getString(DesmondMDNodeModel.CFG_BASE_NAME));
			m_outputInclude.setSelected(settings.getBoolean(DesmondMDNodeModel.CFG_OUTPUT_INCLUDE));
			m_outputUpdate.setSelected(settings.getBoolean(DesmondMDNodeModel.CFG_OUTPUT_UPDATE));
			m_outputJustOutput.setSelected(settings.getBoolean(DesmondMDNodeModel.CFG_OUTPUT_NOTHING));
			m_cpus.setText(Integer.toString(settings.getInt(DesmondMDNodeModel.CFG_CPU)));

			// These states must be set directly, because setSelected on the checkbox fired no
			// action listener.
			m_newDirectory.setEnabled(m_moveFiles.isSelected()); 
			browse_newDirectory.setEnabled(m_moveFiles.isSelected()); 	
			
			// The same visibility rules as the ensemble listener, applied to the loaded name after
			// the gamma mapping. NPT and NPAT share a case, and the gamma ensemble falls to the
			// last branch.
			if (ensemble.equals("NVE")){
				m_temp_panel.setVisible(false);
				m_surface_panel.setVisible(false);
			}
			else if (ensemble.equals("NVT")){
				m_temp_panel.setVisible(true);
				m_surface_panel.setVisible(false);
				m_pressure.setVisible(false);
				pressure_label.setVisible(false);	
			}
			else if (ensemble.equals("NPT") || ensemble.equals("NPAT")){
				m_temp_panel.setVisible(true);
				m_surface_panel.setVisible(false);
				m_pressure.setVisible(true);
				pressure_label.setVisible(true);
			}
			else {
				m_temp_panel.setVisible(true);
				m_surface_panel.setVisible(true);
				m_pressure.setVisible(true);
				pressure_label.setVisible(true);	
			}
			
			boolean val = m_relaxModel.isSelected();
			m_relaxationProtocol_panel.setVisible(val);
			
			// The option rows follow the final method choices, set after all the pairing listeners
			// above have run.
			m_thermostatRem_panel.setVisible(!m_thermostatMethod.getSelectedItem().toString().equals("None"));
			m_barostatRem_panel.setVisible(!m_barostatMethod.getSelectedItem().toString().equals("None"));
			boolean isCutoff = m_shortRangeMethod.getSelectedItem().toString().equals("Cutoff");
			cutoffRadius_label.setVisible(isCutoff);
			m_cutoffRadius.setVisible(isCutoff);
			taperingRange_label1.setVisible(!isCutoff);
			taperingRange_label2.setVisible(!isCutoff);
			m_taperingRange1.setVisible(!isCutoff);
			m_taperingRange2.setVisible(!isCutoff);
			
			// The Ewald row follows the loaded long range method, as the listener would set it.
			m_ewald_panel.setVisible(m_longRangeMethod.getSelectedItem().equals("Smooth particle mesh Ewald"));
			
			m_baseName.setEnabled(m_changeBaseName.isSelected());
		}
		catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}
	}

	/**
	 * Save properties of all fields in the GUI 
	 * @param settings - the node settings to write to
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		// Starts from a copy of the loaded settings, so any loaded key that is not written below
		// is carried over. Inherited settings come next, then each field. Numeric text is parsed
		// after trimming; the first bad value throws InvalidSettingsException with a message
		// naming it, and the save stops there.
		if (_settings != null) {
			_settings.copyTo(settings);

		}
		super.saveSettingsTo(settings);

		double d = 0;
		
		try {
			d = Double.parseDouble(m_simulationTime.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Simulation time is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_SIMULATION_TIME, d);
		
		try {
			d = Double.parseDouble(m_recordingEInterval.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Energy interval recording is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_RECORDING_E_INTERVAL, d);
		
		try {
			d = Double.parseDouble(m_recordingTrajInterval.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Trajectory interval recording is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_RECORDING_TRAJ_INTERVAL, d);
		
		String ensemble = m_ensembleClass.getSelectedItem().toString();
		// The gamma form shown in the combo is stored as NPgT, the same name loadSettingsFrom maps
		// back.
		if (ensemble.equals("NP\u03B3T")) {
			ensemble = "NPgT";
		}
		settings.addString(DesmondMDNodeModel.CFG_ENSEMBLE_CLASS, ensemble);

		try {
			d = Double.parseDouble(m_temp.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Temperature is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_TEMP, d);
		
		try {
			d = Double.parseDouble(m_pressure.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Pressure is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_PRESSURE, d);
		
		try {
			d = Double.parseDouble(m_surfaceTension.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Surface tension is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_SURFACE_TENSION, d);
		
		settings.addBoolean(DesmondMDNodeModel.CFG_RELAX_MODEL, m_relaxModel.isSelected());
		String protocol = m_relaxationProtocol.getText();
		// Empty text or the placeholder becomes DEFAULT. Any other path must exist on disk when
		// relaxation is ticked; when it is not ticked, the path is stored unchecked.
		if (protocol.equals("Use default protocol") || protocol.trim().equals("")) {
			protocol = "DEFAULT";
		}
		else if (!(new File(protocol).exists()) && m_relaxModel.isSelected()) {
			throw new InvalidSettingsException("Protocol file '" + protocol + "' does not exist.");
		}
		settings.addString(DesmondMDNodeModel.CFG_RELAXATION_PROTOCOL, protocol);
		
		try {
			d = Double.parseDouble(m_respaBonded.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Time step:bonded is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_RESPA_BONDED, d);
		
		try {
			// Spinner values are read through their string form; the rounding listeners have
			// already snapped them to multiples of the bonded step.
			d = Double.parseDouble(m_respaNear.getValue().toString());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Time step:near is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_RESPA_NEAR, d);

		try {
			d = Double.parseDouble(m_respaFar.getValue().toString());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Time step:far is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_RESPA_FAR, d);
		
		settings.addString(DesmondMDNodeModel.CFG_THERMOSTAT_METHOD, m_thermostatMethod.getSelectedItem().toString());
		try {
			// The count is stored in the field as well as in the settings, so it persists in the
			// dialog between saves.
			numGroups = Integer.parseInt(m_numGroups.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Number of groups is not a valid integer");
		}
		settings.addInt(DesmondMDNodeModel.CFG_NUM_GROUPS, numGroups);

		// The group temperatures go out exactly as they were loaded, or as the default single
		// 300.0 entry.
		settings.addDoubleArray(DesmondMDNodeModel.CFG_GROUP_TEMPS, m_groupTemps);

		try {
			d = Double.parseDouble(m_thermRelaxationTime.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Thermostat relaxation time is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_THERM_RELAXATION_TIME, d);
		
		settings.addString(DesmondMDNodeModel.CFG_BAROSTAT_METHOD, m_barostatMethod.getSelectedItem().toString());
		try {
			d = Double.parseDouble(m_barostatRelaxationTime.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Barostat relaxation time is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_BAROSTAT_RELAXATION_TIME, d);
		settings.addString(DesmondMDNodeModel.CFG_COUPLING_STYLE, m_couplingStyle.getSelectedItem().toString());
		
		settings.addString(DesmondMDNodeModel.CFG_SHORT_RANGE_METHOD, m_shortRangeMethod.getSelectedItem().toString());
		try {
			d = Double.parseDouble(m_cutoffRadius.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Cutoff radius is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_CUTOFF_RADIUS, d);
		double[] d_array = new double[2];
		try {
			d_array[0] = Double.parseDouble(m_taperingRange1.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("First tapering range value is not a valid number");
		}
		try {
			d_array[1] = Double.parseDouble(m_taperingRange2.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Second tapering range value is not a valid number");
		}
		settings.addDoubleArray(DesmondMDNodeModel.CFG_TAPERING_RANGE, d_array);
		settings.addString(DesmondMDNodeModel.CFG_LONG_RANGE_METHOD, m_longRangeMethod.getSelectedItem().toString());
		// The tolerance is stored as the raw text, without parsing or trimming.
		settings.addString(DesmondMDNodeModel.CFG_EWALD_TOL, m_ewaldTol.getText());
		
		// Rebuilds both arrays from the table. A row with a blank force or atom cell, or with a
		// force that is not a number, stops the save and names its 1-based row; a problem in the
		// second row reports "row 2". An empty table saves two empty arrays.
		m_restraintForceConstant = new double[restraints_tableModel.getRowCount()]; 
		m_restraintAtoms = new String[restraints_tableModel.getRowCount()]; 
		for (int i=0; i < restraints_tableModel.getRowCount(); i++) {
			if (restraints_tableModel.getValueAt(i,1) == null || restraints_tableModel.getValueAt(i,1).toString().equals("")) {
				throw new InvalidSettingsException("Force constant value not given for row " + (i + 1));				
			}
			if (restraints_tableModel.getValueAt(i,2) == null || restraints_tableModel.getValueAt(i,2).toString().equals("")) {
				throw new InvalidSettingsException("ASL expression not provided for row " + (i + 1));
			}
			double force = 0; // force constant in kcal/mol/A^2
			try {
				force = Double.parseDouble(restraints_tableModel.getValueAt(i,1).toString()); 
			} catch (NumberFormatException e) {
				throw new InvalidSettingsException("Force constant value is not a valid number in row " + (i + 1));
			}
			m_restraintForceConstant[i] = force;
			m_restraintAtoms[i] = restraints_tableModel.getValueAt(i,2).toString();
		}
		settings.addDoubleArray(DesmondMDNodeModel.CFG_RESTRAINT_FORCE_CONSTANT, m_restraintForceConstant);
		settings.addStringArray(DesmondMDNodeModel.CFG_RESTRAINT_ATOMS, m_restraintAtoms);

		settings.addString(DesmondMDNodeModel.CFG_ENERGY_SEQUENCE_FILE, m_energySequenceFile.getText()); 
		
		try {
			d = Double.parseDouble(m_seqFileStart.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Energy sequence recording starting time is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_SEQ_FILE_START, d);
		
		settings.addString(DesmondMDNodeModel.CFG_TRAJ_DIR, m_trajDir.getText());
		
		try {
			d = Double.parseDouble(m_trajRecordingStart.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Trajectory recording starting time is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_TRAJ_RECORDING_START, d);
		
		settings.addBoolean(DesmondMDNodeModel.CFG_RECORD_VELOCITIES, m_recordVelocities.isSelected());
		settings.addBoolean(DesmondMDNodeModel.CFG_GLUE_CLOSE_SOLUTES, m_glueCloseSolutes.isSelected());
		
		settings.addString(DesmondMDNodeModel.CFG_CHECK_FILE, m_checkFile.getText());
		
		try {
			d = Double.parseDouble(m_checkStart.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Checkpoint file recording starting time is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_CHECK_START, d);
		
		try {
			d = Double.parseDouble(m_checkInterval.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Checkpoint file recording interval is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_CHECK_INTERVAL, d);
		
		try {
			d = Double.parseDouble(m_randomizeStart.getText().trim());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Randomize velocities starting time is not a valid number");
		}
		settings.addDouble(DesmondMDNodeModel.CFG_RANDOMIZE_START, d);
		// Stored as trimmed text rather than parsed, so non-numeric entries such as the default
		// "inf" are kept.
		settings.addString(DesmondMDNodeModel.CFG_RANDOMIZE_INTERVAL, m_randomizeInterval.getText().trim());
		
		settings.addBoolean(DesmondMDNodeModel.CFG_MOVE_FILES, m_moveFiles.isSelected());
		
		// Uses the typed editor text and falls back to the selected item when it is empty. A
		// missing directory only triggers a warning, and only when moving is ticked; the path is
		// stored either way.
		String str = m_newDirectory.getEditor().getItem().toString();
		if ((str == null || str.length() == 0) && m_newDirectory.getSelectedItem() != null) {
			str = m_newDirectory.getSelectedItem().toString();
		}
		if (!new File(str).exists() && m_moveFiles.isSelected()) {
        	logger.warn("Directory '" + str + "' doesn't exist and will be created.");
        }	
		settings.addString(DesmondMDNodeModel.CFG_NEW_DIRECTORY, str);
		
		settings.addBoolean(DesmondMDNodeModel.CFG_CHANGE_BASE_NAME, m_changeBaseName.isSelected());
		
		String baseName = m_baseName.getText();
		// A blank base name is rejected only when changing the name is ticked; otherwise it is
		// stored as it is.
		if (baseName.trim().equals("") && m_changeBaseName.isSelected()) {
			throw new InvalidSettingsException("New base name must be entered.");
		}
		settings.addString(DesmondMDNodeModel.CFG_BASE_NAME, baseName);

		// Each button is stored as its own flag; the button group means at most one of the three
		// is true.
		settings.addBoolean(DesmondMDNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
		settings.addBoolean(DesmondMDNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
		settings.addBoolean(DesmondMDNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());
		
		int num=1;
		try {
			// An unparsable count stops the save; num keeps 1 only as an initial value and is
			// never stored when parsing fails.
			num = Integer.parseInt(m_cpus.getText());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Number of CPUs is not a valid number");
		}
		settings.addInt(DesmondMDNodeModel.CFG_CPU, num);
	}

	// rounds value to the nearest multiple of factor, capped at 14 * factor
	private double round(double value, double factor) {
		// Finds the multiples of factor just below and just above value and returns the nearer
		// one, with ties going up. Value 5 and factor 2 give floor 4 and ceiling 6, both 1 away,
		// so the result is 6. Value 31 and factor 2 give ceiling 32, which is 16 steps, more than
		// 14, so 28 is returned. An exact multiple returns at once, before the step limit is
		// checked.
		if (value % factor == 0) {
			return(value);
		}
		else {
			// The cast truncates toward zero, so for positive values this is the multiple at or
			// below value; 7.3 with factor 2 gives 3.65, truncated to 3, then 6.
			double floor = (int) (value / factor) * factor;
			double ceiling = floor + factor;
			if (ceiling - value <= value - floor) {
				// Steps are counted as ceiling divided by factor. Beyond 14 steps the result is
				// pinned to 14 times factor.
				if (ceiling/factor > 14) {
					return(factor*14);
				}
				else {
					return(ceiling);
				}
			}
			else {
				// The same limit applies when rounding down. A floor of more than 14 steps happens
				// only for values already beyond 14 times factor, such as 33 with factor 2, which
				// becomes 28.
				if (floor/factor > 14) {
					return(factor*14);
				}
				else {	
					return(floor);
				}
			}
		}
	}
} // end dialog
