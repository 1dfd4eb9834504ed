/*
 * Builds a three-tab KNIME node dialog (Potential, Substructure, Job control) and moves values
 * between its Swing components and the node settings. The constructor lays out the components and
 * wires listeners: the cutoff combo box presets and enables the three cutoff fields, the
 * high-throughput box disables and clears the log box, and the .sbc combo box and its Browse
 * button record paths in a StringHistory shared under the key "mmsingptenegy_sbcFileName_file".
 * loadSettingsFrom fills every component from the settings and the first input spec, and keeps the
 * settings object. saveSettingsTo copies that kept object first and then writes each key again
 * from the current component state.
 */
package com.draralin.knime.node.mmsingptenegy;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.OutputColumnStructPanel;
import com.draralin.knime.util.TypeObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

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

/*
 * Node dialog of the "MMSinglePointEnergy" node: potential settings, an optional
 * .sbc substructure file and job control.
 */
@SuppressWarnings("serial")
public class MMSinglePointEnergyNodeDialog extends NodeDialogPane {

	// define components
	// Input Data Result
	private JComboBox m_inputColumn_ComboBox; // input column

    // output
	private OutputColumnStructPanel m_outputColumnPanel;
	/**
	 * Cleared and disabled while m_highThroughput is checked, both by its listener and at the end
	 * of loadSettingsFrom.
	 */
	private JCheckBox m_includeLog;
	
	// High Throughput mode
	private JCheckBox m_highThroughput;

	// force field
	private JComboBox m_forceField;

	// solvent
	private JComboBox m_solvent_ComboBox;

	// electrostatics
	private JComboBox m_electrostatics_ComboBox;
    
	// dielectric constant
	private JTextField m_dielectricConstant; 

	// Charge Source
	private JComboBox m_chargeType_ComboBox;

	// Cutoff Type
	private JComboBox m_cutoffType_ComboBox;

	// Cutoff Distances
	private JTextField m_vanDerWaals;
	/**
	 * Like m_vanDerWaals, these are enabled only while the cutoff type is "User-defined"; the
	 * Normal, Extended and None choices overwrite their text with fixed values.
	 */
	private JTextField m_electroCutoff;
	private JTextField m_hbondCutoff;

	// SBC file name
	private JComboBox m_sbcFileName_ComboBox;
	/**
	 * Package-private; its listener picks a start folder for a JFileChooser from the typed text or
	 * the history, and puts the chosen path into the combo box and the shared history.
	 */
	JButton browse_sbcFileName;

	/**
	 * Turns each StringHistory entry into a path to show, in history order. An entry that parses
	 * as a file URL is reduced to its path part, e.g. "file:/data/a.sbc" gives "/data/a.sbc";
	 * another URL, such as one starting "http:", is kept as written. An entry with no protocol,
	 * such as "/data/a.sbc", fails to parse and is retried as "file:/data/a.sbc", which also gives
	 * "/data/a.sbc". Entries that fail both parses are dropped, and an empty history gives an
	 * empty array.
	 */
	static String[] getFileHistory_sbcFileName() {
		StringHistory h = StringHistory.getInstance("mmsingptenegy_sbcFileName_file");
		Vector<String> validLoc = new Vector<String>();

		URL url = null;
		for (int l = 0; l < h.getHistory().length; l++) {
			String loc = h.getHistory()[l];
			try {
				url = new URL(loc);
				// if it's file://, get the file path
				if (url.getProtocol().equalsIgnoreCase("FILE")) {
					File f = new File(url.getPath());
					validLoc.add(url.getFile());
				} else {
					validLoc.add(loc);
				}
			} catch (MalformedURLException mue) {
				// the string in the list is a plain path; retry it as a file URL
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
		// The array is rebuilt on each call, so loadSettingsFrom sees paths added by Browse or by
		// the combo box listener since the last load.
		return validLoc.toArray(new String[] {});
	}
    
    // format the panel
    // define panel
	JPanel topPanel = null;
	/**
	 * panel stacks the Potential rows vertically inside topPanel; loadSettingsFrom checks panel's
	 * children to decide whether the Potential tab is shown.
	 */
	JPanel panel = null;

	// line separator
	String newline = System.getProperty("line.separator");

    // filefilter for the sbc file chooser.
	private FileFilter m_sbcFileName_FileFilter = null;

	// define hostname panel
	private MyHostChooserPanel m_hostname_multiChooserPanel;

	/**
	 * New pane for configuring the node.
	 */
	protected MMSinglePointEnergyNodeDialog(String title) {
		super();

		// topPanel is registered as the "Potential" tab before the rows are built; rows added to
		// panel later still appear because the tab holds the same panel object.
		topPanel = new JPanel();
		panel = new JPanel();

		topPanel.setBorder(new EmptyBorder(0,0,0,0));
		topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add(BorderLayout.CENTER, panel);
        // loadSettingsFrom finds, removes or re-adds this tab by the same "Potential" title, so
        // the title must stay in step there.
        super.addTab("Potential", topPanel);
		
		// 1. "Potential" tab
        // 1.1 "Input Data Result" inputColumn_ComboBox
		JLabel inputColumn_label = new JLabel("Column containing input :");
		m_inputColumn_ComboBox = new JComboBox();
    	// The list holds DataColumnSpec objects, added in loadSettingsFrom; the renderer draws
    	// them, and saveSettingsTo stores the selected spec's name.
    	m_inputColumn_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		JPanel input_Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    	input_Panel.add(inputColumn_label);
    	input_Panel.add(m_inputColumn_ComboBox);
		panel.add(input_Panel);
		
		// output structure combo box / type combo box / output column name check box / output column name text box
		m_outputColumnPanel = new OutputColumnStructPanel(
				MMSinglePointEnergyNodeModel.m_allowedOutputTypes);
		// loadSettingsFrom and saveSettingsTo read and write this panel's public combo boxes,
		// check box and text field directly.
		panel.add(m_outputColumnPanel);
		
		// includes the log file or not
		JPanel includeLog_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_includeLog = new JCheckBox("Include Log in Output");
		includeLog_panel.add(m_includeLog);
		panel.add(includeLog_panel);
		
		// use high throughput mode or not
		JPanel highThroughput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_highThroughput = new JCheckBox("High-throughput mode");
		highThroughput_panel.add(m_highThroughput);
		panel.add(highThroughput_panel);
		
		// Force Field
		JPanel ffiled_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel ffLabel = new JLabel("Force Field: ");
		// Choices come from the model's m_allowedFFLDs; loadSettingsFrom selects by the stored
		// string, and a non-editable JComboBox keeps its current selection when that string is not
		// in the list.
		m_forceField = new JComboBox(MMSinglePointEnergyNodeModel.m_allowedFFLDs.toArray());
		ffiled_panel.add(ffLabel);
		ffiled_panel.add(m_forceField);
		panel.add(ffiled_panel);
		
		// Solvent
		JPanel solvent_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_solvent_ComboBox = new JComboBox();
		// These item strings are what saveSettingsTo stores and loadSettingsFrom selects, so
		// renaming an item changes the stored value and stops older settings from matching it.
		m_solvent_ComboBox.addItem("None");
		m_solvent_ComboBox.addItem("CHCL3");
		m_solvent_ComboBox.addItem("Water");
		m_solvent_ComboBox.addItem("Octanol");
		JLabel solvent_lab = new JLabel("Solvent:");
		solvent_panel.add(solvent_lab);
		solvent_panel.add(m_solvent_ComboBox);
		panel.add(solvent_panel);
		
		// Electrostatic Treatment
		JPanel electrostatics_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_electrostatics_ComboBox = new JComboBox();
		// Stored and reselected as plain strings, like the solvent items.
		m_electrostatics_ComboBox.addItem("Constant dielectric");
		m_electrostatics_ComboBox.addItem("Distance-dependent");
		m_electrostatics_ComboBox.addItem("Force field defined");
		JLabel electrostatics_lab = new JLabel("Electrostatic Treatment:");
		electrostatics_panel.add(electrostatics_lab);
		electrostatics_panel.add(m_electrostatics_ComboBox);
		panel.add(electrostatics_panel);
		
		// Dielectric Constant
		JPanel dielectricConstant_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel dielectricConstant_label = new JLabel("Dielectric Constant");
		// Created 15 columns wide and narrowed to 6 later in the constructor.
		m_dielectricConstant = new JTextField(15);
		dielectricConstant_panel.add(dielectricConstant_label);
		dielectricConstant_panel.add(m_dielectricConstant);
		panel.add(dielectricConstant_panel);

		// Charges from
		JPanel chargeType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel chargeType_lab = new JLabel("Charges from:");
		m_chargeType_ComboBox = new JComboBox();
		// Stored and reselected as plain strings, like the solvent items.
		m_chargeType_ComboBox.addItem("Force field");
		m_chargeType_ComboBox.addItem("Structure File");
		chargeType_panel.add(chargeType_lab);
		chargeType_panel.add(m_chargeType_ComboBox);
		panel.add(chargeType_panel);

		// CutOff
		JPanel cutoffType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel cutoffType_lab = new JLabel("Cutoff:");
		m_cutoffType_ComboBox = new JComboBox();
		// The cutoff listener compares the selection with these exact strings: "Normal",
		// "Extended" and "None" set preset values, and "User-defined" enables the fields.
		m_cutoffType_ComboBox.addItem("Normal");
		m_cutoffType_ComboBox.addItem("Extended");
		m_cutoffType_ComboBox.addItem("None");
		m_cutoffType_ComboBox.addItem("User-defined");
		cutoffType_panel.add(cutoffType_lab);
		cutoffType_panel.add(m_cutoffType_ComboBox);
		panel.add(cutoffType_panel);

		// Van der Waals cutoff
		JPanel vanDerWaals_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel vanDerWaals_label = new JLabel("Van der Waals:");
		m_vanDerWaals = new JTextField(15);
		vanDerWaals_panel.add(vanDerWaals_label);
		vanDerWaals_panel.add(m_vanDerWaals);
		panel.add(vanDerWaals_panel);
        
		// Electrostatic cutoff
        JPanel electroCutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel electroCutoff_label = new JLabel("Electrostatic:");
        m_electroCutoff = new JTextField(15);
        electroCutoff_panel.add(electroCutoff_label);
        electroCutoff_panel.add(m_electroCutoff);
        panel.add(electroCutoff_panel);
                
		// Hydrogen Bond cutoff
        JPanel hbondCutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel hbondCutoff_label = new JLabel("H-bond:");
        m_hbondCutoff = new JTextField(15);
        hbondCutoff_panel.add(hbondCutoff_label);
        hbondCutoff_panel.add(m_hbondCutoff);
        panel.add(hbondCutoff_panel);

        // 2. Substructure panel
		JPanel sbcFileName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		sbcFileName_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()));

        // Created before the combo box is sized because its preferred height is used as the combo
        // box height.
        browse_sbcFileName = new JButton("Browse...");
        JLabel sbcFileName_lab = new JLabel("Read .sbc File:");

        m_sbcFileName_ComboBox = new JComboBox();
        // set sbc file name text field editable
        m_sbcFileName_ComboBox.setEditable(true);
		// set com box length
		int button_ht = browse_sbcFileName.getPreferredSize().height;
		// The combo box gets the button's height, 350 pixels of preferred and minimum width and at
		// most 500, so it lines up with the label and the button in the FlowLayout row.
		m_sbcFileName_ComboBox.setMaximumSize(new Dimension(500, button_ht));
		m_sbcFileName_ComboBox.setMinimumSize(new Dimension(350, button_ht));
		m_sbcFileName_ComboBox.setPreferredSize(new Dimension(350, button_ht));

		m_sbcFileName_ComboBox
				.setToolTipText("Enter an URL of an ASCII datafile, select from recent files, or browse");
        
        sbcFileName_panel.add(sbcFileName_lab);
        sbcFileName_panel.add(m_sbcFileName_ComboBox);
        sbcFileName_panel.add(browse_sbcFileName);
		// The chooser's start folder is chosen in three cases. Text with no parent, such as
		// "a.sbc" or empty text, opens the default chooser. Text whose parent exists on disk, such
		// as "/data/run/a.sbc" with /data/run present, opens at that text. Otherwise the first
		// history entry is tried, and with an empty history the chooser opens at the typed text as
		// it is.
		browse_sbcFileName.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String newFile = "";

				// get current text (that is not commited yet)
				if (m_sbcFileName_ComboBox.isEditable()) {
					// While the box is editable the editor's text is read, because text typed but
					// not yet committed is not the selected item.
					newFile = m_sbcFileName_ComboBox.getEditor().getItem().toString();
				} else {
					newFile = m_sbcFileName_ComboBox.getSelectedItem().toString();
				}

				// Set the URL from the file history
				String[] hist = StringHistory.getInstance("mmsingptenegy_sbcFileName_file").getHistory();
				JFileChooser chooser = null;
				// For "/data/run/a.sbc" this is "/data/run"; for "a.sbc" or "" it is null, which
				// selects the default chooser below.
				String absPath = new File(newFile).getParent();

				// get the base location and check if the selected URL is
				// correct
                if (absPath == null) {
					// the entered text has no parent directory
					chooser = new JFileChooser();
				} else {
					// the entered text has a parent directory
					if (newFile != null && newFile.length() > 0 && (new File(new File(newFile).getParent()).exists())) {
						chooser = new JFileChooser(newFile);
					} else {
						// if no directory is specied on the text field,
						// get the last accessed location
						if (hist.length > 0) {
							// The first history entry stands in for a typed path whose folder is
							// missing.
							String lastLoc = hist[0];
							absPath = new File(lastLoc).getParent();
							newFile = hist[0];
							File histFile = new File(hist[0]);

							// check if the lastLoc URL string is no more an
							// actual URL
							if ((!histFile.exists() || histFile.isFile()) && absPath != null && (new File(absPath).exists())) {
								newFile = absPath;
							}
							chooser = new JFileChooser(newFile);
						} else {
							chooser = new JFileChooser(newFile);
						}
					}
				}

				// add file filter
				if (m_sbcFileName_FileFilter != null) {
					// A filter is applied only when one has been assigned to
					// m_sbcFileName_FileFilter.
					chooser.setFileFilter(m_sbcFileName_FileFilter);
				}

				// show the open dialog
				int returnVal = chooser.showOpenDialog(getPanel().getParent());
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    // Update m_sbcFileName_ComboBox
                    String path;
                    try {
                        // The absolute path is stored; if reading it throws, the placeholder text
                        // below goes into the list and the history in its place.
                        path = chooser.getSelectedFile().getAbsoluteFile().toString();
                    } catch (Exception e2) {
                        path = "<Error: Couldn't get filename from chooser>";
                    }
                    if (path!=null) {
						// Put the path at the top of the list and select it.
						MAEFileUtils.addItemAtBeginning(m_sbcFileName_ComboBox, path);
						// The path is placed first in the list and selected, so the editor shows
						// it and saveSettingsTo reads it.
						m_sbcFileName_ComboBox.setSelectedItem(path);

						// Add the path to the StringHistory object
						StringHistory.getInstance("mmsingptenegy_sbcFileName_file").add(path);							
                    }
                }

				// Leaves the box editable, so saveSettingsTo and a later Browse read the editor
				// text.
				m_sbcFileName_ComboBox.setEditable(true);
			}
		});

		// Adds the current text to the shared history each time the combo box fires an action,
		// e.g. when a list item is picked or Enter is pressed in the editor. The editor text is
		// preferred; only when it is empty is the selected item used, and empty text adds nothing.
		m_sbcFileName_ComboBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				String str =
					m_sbcFileName_ComboBox.getEditor().getItem().toString();				
				
				if ( (str==null || str.length()==0)
					 && m_sbcFileName_ComboBox.getSelectedItem()!=null )
					str = m_sbcFileName_ComboBox.getSelectedItem().toString();
        
				if (str != null && str.length() > 0) {
					StringHistory.getInstance("mmsingptenegy_sbcFileName_file").add(str);
				}

			}
		});

        // The Substructure tab holds only the .sbc row.
        super.addTab("Substructure", sbcFileName_panel);
        
        // 3. Hostname
        m_hostname_multiChooserPanel = new MyHostChooserPanel();
        // Starts at the default host; loadSettingsFrom then replaces it with the stored "hostname"
        // string.
        m_hostname_multiChooserPanel.updateToDefaultHost();
		JPanel hostname_panel = new JPanel(new BorderLayout());
		hostname_panel.add(BorderLayout.CENTER, m_hostname_multiChooserPanel);

        super.addTab("Job control", hostname_panel);
        
		// Turns the combo boxes non-editable and narrows the text fields
		m_solvent_ComboBox.setEditable(false);

		m_electrostatics_ComboBox.setEditable(false);

		// The text fields are narrowed from 15 to 6 columns after the layout is built, which
		// shrinks their preferred widths.
		m_dielectricConstant.setColumns(6);

		m_chargeType_ComboBox.setEditable(false);

		m_cutoffType_ComboBox.setEditable(false);

		m_vanDerWaals.setColumns(6);

		m_electroCutoff.setColumns(6);

		m_hbondCutoff.setColumns(6);
		
		//Adds an action listener to the "User-defined" field
		m_cutoffType_ComboBox.addActionListener(new ActionListener() {
			// Registered after the items are added, so building the list does not trigger it;
			// selecting a type in loadSettingsFrom does.
			public void actionPerformed(ActionEvent e) {
				/*
				 * Enables the other components if "User-defined" is selected
				 * and disables the other components if any other selection is made
				 * 
				 * Changes the values of van der Waals, Electrostatic, and Hydrogen Bond
				 * cutoff values if any other selection is made
				 */
				boolean userDefined = m_cutoffType_ComboBox.getSelectedItem().equals("User-defined");
				m_vanDerWaals.setEnabled(userDefined);
				m_electroCutoff.setEnabled(userDefined);
				m_hbondCutoff.setEnabled(userDefined);
				if (m_cutoffType_ComboBox.getSelectedItem().equals("Normal")){
					m_vanDerWaals.setText("7.0");
					m_electroCutoff.setText("12.0");
					m_hbondCutoff.setText("4.0");
				} else if (m_cutoffType_ComboBox.getSelectedItem().equals("None")){
					m_vanDerWaals.setText("0.0");
					m_electroCutoff.setText("0.0");
					m_hbondCutoff.setText("0.0");
				} else if (m_cutoffType_ComboBox.getSelectedItem().equals("Extended")){
					m_vanDerWaals.setText("8.0");
					m_electroCutoff.setText("20.0");
					m_hbondCutoff.setText("4.0");
				}
			} 
		});
		
		/* If m_highThroughput is checked, the "Include Log" checkbox
		 * is disabled and cleared
		 */
		m_highThroughput.addActionListener(new ActionListener() {

			// Checking the box clears and disables "Include Log"; unchecking it enables the box
			// again but does not restore its earlier state.
			public void actionPerformed(ActionEvent e) {
				boolean highThroughput = m_highThroughput.isSelected();
				m_includeLog.setEnabled(!highThroughput);
				if (highThroughput){
					m_includeLog.setSelected(!highThroughput);
				}
			}
		});

	} // constructor

	
    /** Settings and specs as last passed to loadSettingsFrom.
     * loadSettingsFrom fills the dialog from the settings and the input specs
     * and throws NotConfigurableException if the settings can't be read.
     */
	private NodeSettingsRO _settings = null;

	private DataTableSpec[] _specs = null;

	/**
	 * Reads the settings in the same order as the components appear; any InvalidSettingsException
	 * from a required key ends the load through the catch at the end.
	 */
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		// The kept settings are copied into the output at the start of saveSettingsTo, so keys
		// this dialog does not write survive a save.
		_settings = settings;
		_specs = specs;

		// The placeholder stays when the column key cannot be read; then, unless a column carries
		// that exact name, the last compatible column is selected below.
		String selColName_columnName = "** Unknown column **";
		try {
            // Initialize default values
			// Input Column Name
			try {
				selColName_columnName = settings
						.getString(MMSinglePointEnergyNodeModel.CFG_COLUMN_NAME);
			} catch (Exception e) {
			}
			// The column list is rebuilt on each load from the current input spec.
			m_inputColumn_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null;
			// Only the first input spec is used; with an empty specs array the loop is skipped and
			// the list stays empty.
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;		
			// NodeUtils fills this array in place from the model's allowed input type names.
			Class<? extends DataValue>[] m_filterClasses_columnName = 
					new Class[MMSinglePointEnergyNodeModel.m_allowedInputTypes.length];
			 NodeUtils.convertStringToValueClassArray (
					 MMSinglePointEnergyNodeModel.m_allowedInputTypes, m_filterClasses_columnName);
			 for (int c = 0; spec_columnName != null
					 && c < spec_columnName.getNumColumns(); c++) {
			        DataColumnSpec current = spec_columnName.getColumnSpec(c);
			        DataType type = current.getType();
			        // Each column is tested against each allowed value class in turn; the break
			        // after the first match adds a column only once even if several classes match.
			        for (Class<? extends DataValue> cl
				 : m_filterClasses_columnName) {
			            boolean isCompatibleCol = false;

			            // String columns only match on their preferred value class;
			            // other value classes match on type compatibility.
			            if (cl.equals(StringValue.class)) {
			                if (type.getPreferredValueClass().equals(cl)) {
			                	isCompatibleCol = true;
			                }
			            } else {
			                if(type.isCompatible(cl)) {
			                	isCompatibleCol = true;
			                }
			            }
			            if (isCompatibleCol){
			            	m_inputColumn_ComboBox.addItem(current);
			            	if (current.getName().equals(selColName_columnName)) {
			            	 	selectMe_columnName = current;
			            	}
			            	break;
			            }
			        }
			 }
			 
		     // Now select the right one
		     if (selectMe_columnName != null) {
		     	 // The stored column is reselected when it is still present and compatible.
		     	 m_inputColumn_ComboBox.setSelectedItem(selectMe_columnName);
		     } else {
		    	// Otherwise select the last compatible column.
		        int size = m_inputColumn_ComboBox.getItemCount();
		        if (size > 0) {
		        	// For example, with three compatible columns and no stored match, index 2, the
		        	// last one, is selected.
		        	m_inputColumn_ComboBox.setSelectedIndex(size - 1);
		        	selColName_columnName = ((DataColumnSpec) m_inputColumn_ComboBox.getItemAt(size - 1)).getName();
		        }
		      }
		     

			// 2. Output
			// output structure
			String output_column_struct = settings.getString("output_column_struct");
			// These output keys are read with getString and getBoolean that throw when the key is
			// absent, so a missing key ends the load as a NotConfigurableException.
			m_outputColumnPanel.m_outputColStruct_ComboBox
					.setSelectedItem(output_column_struct);

			// output type
			String output_type = settings.getString("output_type");
			m_outputColumnPanel.m_outputType_ComboBox
					.setSelectedItem(output_type);

			// use customized output column name
			boolean use_name = settings.getBoolean("use_output_column_name");
			m_outputColumnPanel.m_useOutput_ColumnName.setSelected(use_name);

			// output column name
			m_outputColumnPanel.m_output_ColumnName.setText(settings
					.getString("output_column_name"));
			m_outputColumnPanel.m_output_ColumnName.setEnabled(use_name);			
			// With a custom name switched off, the field shows the default column name of the
			// chosen output type instead of the stored text.
			if (!use_name) {
				TypeObject to = TypeObject.get(output_type);
				m_outputColumnPanel.m_output_ColumnName.setText(to
                        .getDefaultColumnName());
            }

			// 3. Advanced
			// Include Log
			m_includeLog.setSelected(settings.getBoolean(MMSinglePointEnergyNodeModel.CFG_INCLUDE_LOG));
			
			// High Throughput Calculations
			m_highThroughput.setSelected(settings.getBoolean(MMSinglePointEnergyNodeModel.CFG_HIGH_THROUGHPUT));

			// Force Field
			m_forceField.setSelectedItem(settings.getString(MMSinglePointEnergyNodeModel.CFG_FORCE_FIELD));
			
			// Solvent
			m_solvent_ComboBox.setSelectedItem(settings.getString(MMSinglePointEnergyNodeModel.CFG_SOLVENT));
			// The same string is also written into the editor, which saveSettingsTo reads instead
			// of the selection when the box is editable.
			if (m_solvent_ComboBox.getEditor() != null){
				m_solvent_ComboBox.getEditor().setItem(settings.getString(MMSinglePointEnergyNodeModel.CFG_SOLVENT));				
			}

			// Electrostatics
			m_electrostatics_ComboBox.setSelectedItem(settings.getString(MMSinglePointEnergyNodeModel.CFG_ELECTROSTATICS));
			if (m_electrostatics_ComboBox.getEditor() != null){
				m_electrostatics_ComboBox.getEditor().setItem(settings.getString(MMSinglePointEnergyNodeModel.CFG_ELECTROSTATICS));				
			}
			
			// Dielectric Constant
			m_dielectricConstant.setText(settings.getString(MMSinglePointEnergyNodeModel.CFG_DIELECTRIC_CONSTANT));
		
			// Charge Type
			m_chargeType_ComboBox.setSelectedItem(settings.getString(MMSinglePointEnergyNodeModel.CFG_CHARGE_TYPE));
			if(m_chargeType_ComboBox.getEditor() != null){
				m_chargeType_ComboBox.getEditor().setItem(settings.getString(MMSinglePointEnergyNodeModel.CFG_CHARGE_TYPE));
			}
			
			// Cutoff Type
			m_cutoffType_ComboBox.setSelectedItem(settings.getString(MMSinglePointEnergyNodeModel.CFG_CUTOFF_TYPE));
			if (m_cutoffType_ComboBox.getEditor() != null){
				m_cutoffType_ComboBox.getEditor().setItem(settings.getString(MMSinglePointEnergyNodeModel.CFG_CUTOFF_TYPE));
			}
			
			// Van der Waals Cutoff
			m_vanDerWaals.setText(settings.getString(MMSinglePointEnergyNodeModel.CFG_VAN_DER_WAALS));
			
			// Electrostatic Cutoff
			m_electroCutoff.setText(settings.getString(MMSinglePointEnergyNodeModel.CFG_ELECTRO_CUTOFF));
			
			// Hydrogen Bond Cutoff
			m_hbondCutoff.setText(settings.getString(MMSinglePointEnergyNodeModel.CFG_HBOND_CUTOFF));
			
			
			// 4. Input in the Substructure tab
			// SBC File Name
			String[] history_sbcFileName = getFileHistory_sbcFileName();

			// The .sbc list is rebuilt from the history on each load.
			m_sbcFileName_ComboBox.removeAllItems();
			for (String str : history_sbcFileName) {
				m_sbcFileName_ComboBox.addItem(str);
			}

			// The selection is cleared first, so a missing setting does not leave the first
			// history entry selected.
			m_sbcFileName_ComboBox.setSelectedIndex(-1);
			// A non-blank stored path is passed through java.io.File, which normalizes separators,
			// and then selected; the box is editable, so a path not in the list is still shown.
			if (settings.containsKey(MMSinglePointEnergyNodeModel.CFG_SBC_FILE_NAME)
					&& settings.getString(MMSinglePointEnergyNodeModel.CFG_SBC_FILE_NAME) != null
					&& settings.getString(MMSinglePointEnergyNodeModel.CFG_SBC_FILE_NAME).toString().trim().length() > 0) {
				File sbcFileName_file = new File(settings.getString(MMSinglePointEnergyNodeModel.CFG_SBC_FILE_NAME));
				m_sbcFileName_ComboBox.setSelectedItem(sbcFileName_file.toString());
			} else if (m_sbcFileName_ComboBox.getItemCount() > 0) {
				// With no stored path the editor is blanked; with an empty list nothing more is
				// done.
				m_sbcFileName_ComboBox.setSelectedItem("");
				m_sbcFileName_ComboBox.getEditor().setItem("");
			}

			// 5. Hostname in the Job control tab
			m_hostname_multiChooserPanel.setFromHostString(
					settings.getString("hostname"),
                    MMSinglePointEnergyNodeModel.logger);
			// Listeners are notified once the host string has been applied.
			m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();
			
			//Need to immediately set enabled high-throughput m_includeLog components
			boolean highThroughput = m_highThroughput.isSelected();
			// JCheckBox.setSelected does not fire action listeners, so the high-throughput rule
			// for "Include Log" is applied here by hand.
			m_includeLog.setEnabled(!highThroughput);
		} catch (InvalidSettingsException ex) {
			// Only InvalidSettingsException is converted; the message carries over.
			throw new NotConfigurableException(ex.getMessage());
		} // catch

		// if no component in panel is visible, then hide the tab panel
		Component comp_panel[] = panel.getComponents();
		// The Potential tab is kept while any row in panel is visible and is removed when none is.
		boolean shouldShowTab = false;
		for (int i=0; i < comp_panel.length; i++) {
			if ( comp_panel[i].isVisible() ) {
				shouldShowTab= true;
				break;
			}
		}
        if ( shouldShowTab ) {
        	// It is re-added only when absent, so the tab is not added twice.
        	if ( this.getTab("Potential")==null )
        		super.addTab("Potential", topPanel);
        } else {
        	super.removeTab("Potential");
        }
	} // loadSettingsFrom

	/**
	 * {@inheritDoc}
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		// The last loaded settings are copied first; the add calls below then write the keys they
		// own, and keys the dialog does not handle are carried over.
		if (_settings != null) {
			_settings.copyTo(settings);
		}
		
		// A DataColumnSpec selection stores its name, and any other object stores its toString.
		// With no selection the call throws, the catch ignores it, and the column key keeps its
		// copied value, or stays absent if nothing was loaded.
		try {
			Object columnName_setObject = null;
			columnName_setObject = m_inputColumn_ComboBox.getSelectedItem();
			if (columnName_setObject instanceof DataColumnSpec) {
			   settings.addString(MMSinglePointEnergyNodeModel.CFG_COLUMN_NAME,
						((DataColumnSpec) columnName_setObject).getName());
			} else {
					settings.addString(MMSinglePointEnergyNodeModel.CFG_COLUMN_NAME,
						columnName_setObject.toString());
			}
		} catch (Exception e) {
		}

		// store output info
		settings.addString("output_column_struct",
				m_outputColumnPanel.m_outputColStruct_ComboBox.getSelectedItem()
						.toString());
		// Stored under the same literal keys that loadSettingsFrom reads.
		settings.addString("output_type",
				m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem()
						.toString());
		settings.addBoolean("use_output_column_name",
				m_outputColumnPanel.m_useOutput_ColumnName.isSelected());
		settings.addString("output_column_name",
				m_outputColumnPanel.m_output_ColumnName.getText());

		// Include Log
		settings.addBoolean(MMSinglePointEnergyNodeModel.CFG_INCLUDE_LOG, m_includeLog.isSelected());
		
		// Whether to use High Throughput Calculations
		settings.addBoolean(MMSinglePointEnergyNodeModel.CFG_HIGH_THROUGHPUT, m_highThroughput.isSelected());
		
		// Force Field
		try {
			// With no force field selected, the empty string is stored.
			settings.addString(MMSinglePointEnergyNodeModel.CFG_FORCE_FIELD,
					m_forceField.getSelectedItem().toString());
		} catch (Exception ex) {
			settings.addString(MMSinglePointEnergyNodeModel.CFG_FORCE_FIELD, "");
		}
		
		// Solvent
		try {
			// The constructor makes these four combo boxes non-editable, so their selected item is
			// stored; the editor text is used only if a box is made editable. A null selection
			// throws into the catch, which stores "".
			if (m_solvent_ComboBox.isEditable()) {
				settings.addString(MMSinglePointEnergyNodeModel.CFG_SOLVENT, m_solvent_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(MMSinglePointEnergyNodeModel.CFG_SOLVENT,
						m_solvent_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(MMSinglePointEnergyNodeModel.CFG_SOLVENT, "");
		}
		
		// Electrostatics
		try {
			if (m_electrostatics_ComboBox.isEditable()) {
				settings.addString(MMSinglePointEnergyNodeModel.CFG_ELECTROSTATICS, m_electrostatics_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(MMSinglePointEnergyNodeModel.CFG_ELECTROSTATICS,
						m_electrostatics_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(MMSinglePointEnergyNodeModel.CFG_ELECTROSTATICS, "");
		}
		
		// Dielectric Constant
		settings.addString(MMSinglePointEnergyNodeModel.CFG_DIELECTRIC_CONSTANT,
				m_dielectricConstant.getText());
		
		// Charge Type
		try {
			if (m_chargeType_ComboBox.isEditable()) {
				settings.addString(MMSinglePointEnergyNodeModel.CFG_CHARGE_TYPE, m_chargeType_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(MMSinglePointEnergyNodeModel.CFG_CHARGE_TYPE,
						m_chargeType_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(MMSinglePointEnergyNodeModel.CFG_CHARGE_TYPE, "");
		}
		
		// Cutoff
		try {
			if (m_cutoffType_ComboBox.isEditable()) {
				settings.addString(MMSinglePointEnergyNodeModel.CFG_CUTOFF_TYPE, m_cutoffType_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(MMSinglePointEnergyNodeModel.CFG_CUTOFF_TYPE,
						m_cutoffType_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(MMSinglePointEnergyNodeModel.CFG_CUTOFF_TYPE, "");
		}
		
		// Van der Waals Cutoff
		settings.addString(MMSinglePointEnergyNodeModel.CFG_VAN_DER_WAALS,
				m_vanDerWaals.getText());
		
		// Electrostatic Cutoff
		settings.addString(MMSinglePointEnergyNodeModel.CFG_ELECTRO_CUTOFF,
				m_electroCutoff.getText());
		
		// HBond Cutoff
		settings.addString(MMSinglePointEnergyNodeModel.CFG_HBOND_CUTOFF,
				m_hbondCutoff.getText());
		
		// SBC File Name
		String sbcFileName_dataURL_String = "";

		// store this setting as a file path. (.sbc)
		String sbcFileName_tmpURL_String = "";
		// The .sbc text is turned into a plain path. Text that parses as a URL, e.g.
		// "file:/data/a.sbc", keeps only its file part, "/data/a.sbc". Other text, e.g.
		// "/data/a.sbc", fails to parse and is handled in the catch. Blank text stores "".
		URL sbcFileName_dataURL = null;
		try {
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

            // get URL
			if (sbcFileName_tmpURL_String != null
					&& sbcFileName_tmpURL_String.trim().length() > 0) {
				sbcFileName_dataURL = new URL(sbcFileName_tmpURL_String);
				sbcFileName_dataURL_String = sbcFileName_dataURL.getFile();
			}
		} catch (Exception e) {
			// Both strings are reset and the text is read again, because the failed parse left
			// them partly set.
			sbcFileName_tmpURL_String = "";
			sbcFileName_dataURL_String = "";

			// the text is not a URL; treat it as a plain file path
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
				if (sbcFileName_tmpURL_String != null
						&& sbcFileName_tmpURL_String.trim().length() > 0) {
					tmp = new File(sbcFileName_tmpURL_String);
					// A relative path is made absolute against the working directory; e.g. "a.sbc"
					// in /home/u gives the URL file part "/home/u/a.sbc".
					sbcFileName_dataURL = tmp.getAbsoluteFile().toURL();
					// On Windows the entered path is stored as typed, not made absolute; elsewhere
					// the absolute path from the URL is stored.
					if (MAEFileUtils.isWindows) {
						sbcFileName_dataURL_String = tmp.toString();
					} else {
						sbcFileName_dataURL_String = sbcFileName_dataURL.getFile();
					}
				}
			} catch (MalformedURLException e1) {
			}
		}// catch
		// Holds the converted path, or "" when the text is blank or cannot be converted.
		settings.addString(MMSinglePointEnergyNodeModel.CFG_SBC_FILE_NAME, sbcFileName_dataURL_String);

		// The job-control panel's host string is stored under "hostname", the key loadSettingsFrom
		// passes to setFromHostString.
		settings.addString("hostname", m_hostname_multiChooserPanel.getHostString());
		
	} // saveSettingsTo
}
