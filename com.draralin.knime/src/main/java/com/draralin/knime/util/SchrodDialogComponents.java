package com.draralin.knime.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 *
 *	SchrodDialogComponents
 *
 *
 *	A class that provides general GUI components
 * 	that can be added by nodes to their dialogs.
 *
 */
public class SchrodDialogComponents {

	// CONSTANT Strings
	public static final String UNKNOWN_COLUMN = "** Unknown column **";
	/**
	 * Shown in the host combobox when the GPU filter leaves no hosts.
	 */
	public static final String NO_GPUS_TEXT =  "No GPUs available";
	/**
	 * Shown in the host combobox when a non-GPU filter leaves no hosts.
	 */
	public static final String NO_CPUS_TEXT =  "No CPUs available";

	// Kind of host chooser component
	public static enum HostChooser {
		/**
		 * TABLE builds a MyHostChooserPanel, and settings are stored through its host string.
		 */
		TABLE,
		/**
		 * COMBOBOX builds a single host combobox.
		 */
		COMBOBOX;
	}

	// GUI components
	// Input column
	public JLabel m_inputColumnLabel = null;
	private String INPUT_LABEL = "Column containing input :";
	public JComboBox m_inputColumn = null;
	/**
	 * Set by addInputColumn. Load and save skip the input column until it is true.
	 */
	private boolean inputSelectorCreated = false;
	// Output column name structure
	public OutputColumnStructPanel m_outputColumnPanel = null;
	/**
	 * Set by addOutputColumnStructure. Load and save skip output settings until it is true.
	 */
	private boolean outputSelectorCreated = false;
	// Multiple Job/Host control
	public MyHostChooserPanel m_hostMultiChooserPanel = null;
	public JComboBox<String> m_hostComboBox = null;
	/**
	 * Set by addJobControlTab. Load and save skip host settings until it is true.
	 */
	private boolean jobControlCreated = false;
	// Panels
	protected JPanel topPanel = null;
	protected JPanel panel = null;

	/**
	 * An empty array means no type restriction on input columns.
	 */
	protected String[] allowedInputTypes = new String[0];
	protected String[] allowedOutputTypes = new String[0];
	protected NodeLogger logger = NodeLogger.getLogger(getClass());

	/**
	 * Default Constructor - Use this when there are no type restrictions
	 */
	protected SchrodDialogComponents() {

	}

	/**
	 * Constructor
	 * @param allowedInTypes
	 * 				String[] : Allowed input types
	 * @param allowedOutTypes
	 * 				String[] : Allowed output types
	 */
	protected SchrodDialogComponents(String[] allowedInTypes, String[] allowedOutTypes) {
		// The arrays are stored without copying.
		allowedInputTypes = allowedInTypes;
		allowedOutputTypes = allowedOutTypes;
	}

	// METHODS FOR (RE)LOADING THE GUI COMPONENTS
	/**
	 * Add an Input Column Selection panel with the default label and allowed input types
	 */
	protected JComboBox addInputColumn() {
		return addInputColumn(this.allowedInputTypes, INPUT_LABEL);
	}

	/**
	 * Add an Input Column Selection panel with the allowed input types
	 * @param label String : The label for the column selector
	 */
	protected JComboBox addInputColumn(String label) {
		return addInputColumn(this.allowedInputTypes, label);
	}

	/**
	 * Add an Input Column Selection panel with the default label
	 * @param allowedInTypes
	 * 				String[] : Allowed input types
	 */
	protected JComboBox addInputColumn(String[] allowedInTypes) {
		return addInputColumn(allowedInTypes, INPUT_LABEL);
	}


	/**
	 * Add an Input Column Selection panel to the dialog
	 * @param allowedInTypes
	 * 				String[] : Allowed input types
	 * @param labelText (String) : Text of the column selector's label
	 */
	protected JComboBox addInputColumn(String[] allowedInTypes, String labelText) {
		// Overwrites the field so that later loads filter with the same types.
		allowedInputTypes = allowedInTypes;

		// Regular column selection
		m_inputColumnLabel = new JLabel(labelText);
		m_inputColumn = new JComboBox();
		m_inputColumn.setRenderer(new DataColumnSpecListCellRenderer());

		JPanel inputPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// Limit panel's size
		inputPanel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
		inputPanel.add(m_inputColumnLabel);
		inputPanel.add(m_inputColumn);

		// Requires panel to be created before any add method is called.
		panel.add(inputPanel);

		inputSelectorCreated = true;
		return m_inputColumn;
	}

	/**
	 * Add Output Column Structure GUI panel to a dialog, using the current allowed output types.
	 */
	protected OutputColumnStructPanel addOutputColumnStructure(){
		return addOutputColumnStructure(this.allowedOutputTypes);
	}

	/**
	 * Add Output Column Structure GUI panel to a dialog.
	 * @param allowedOutTypes
	 * 				String[] : Allowed output types
	 */
	protected OutputColumnStructPanel addOutputColumnStructure(String[] allowedOutTypes){
		// Overwrites the field so the stored types match the panel that was built.
		allowedOutputTypes = allowedOutTypes;
		m_outputColumnPanel = new OutputColumnStructPanel(allowedOutputTypes);
		// Limit panel's size
		m_outputColumnPanel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));

		// Requires panel to be created before this call.
		panel.add( m_outputColumnPanel );

		outputSelectorCreated = true;
		return m_outputColumnPanel;
	}

	/**
	 * Add a JobControl tab to a dialog.
	 */
	protected JPanel addJobControlTab(HostChooser guiComp){
		// -1 selects the plain flow row layout.
		return addJobControlTab(guiComp, -1);
	}

	/**
	 * Add a JobControl tab to a dialog.
	 * @param axis int : BoxLayout axis (-1 for regular JComboBox, all other for vertical/horizontal boxes)
	 */
	protected JPanel addJobControlTab(HostChooser guiComp, int axis){
		JPanel hostChooserPanel = null;
		if(guiComp == HostChooser.TABLE) {
			// Job-chooser panel
			hostChooserPanel = new JPanel(new BorderLayout());
			m_hostMultiChooserPanel = new MyHostChooserPanel();
			m_hostMultiChooserPanel.updateToDefaultHost();
			// Add it to top-level dialog panel
			hostChooserPanel.add(BorderLayout.CENTER, m_hostMultiChooserPanel);
		} else {
			// Simple hostname text and combobox
			JLabel hostlabel = new JLabel("Hostname:");
			m_hostComboBox = new JComboBox<String>(JobHostManager.getHostNames(true).toArray(new String[0]));
			m_hostComboBox.setEditable(false);
			m_hostComboBox.setToolTipText("Select a host");
			// Add sub-panel to top-level dialog panel
			if(axis == -1) {
				hostChooserPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
				hostChooserPanel.add(hostlabel);
				hostChooserPanel.add(m_hostComboBox);
			} else {
				hostChooserPanel = new JPanel();
				hostChooserPanel.setLayout(new BoxLayout(hostChooserPanel, axis));

				JPanel hostpanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
				// Limit panel's size
				hostpanel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
				hostpanel.add(hostlabel);
				hostpanel.add(m_hostComboBox);

				hostChooserPanel.add( hostpanel );
			}
		}

		jobControlCreated = true;
		return hostChooserPanel;
	}

	public void filterHosts(JobHostManager.HOST_TYPE hostType) {
		if(m_hostComboBox != null) {
			// Remember the selection before clearing, because removeAllItems drops it.
			String selectedHost = m_hostComboBox.getSelectedItem().toString();
			m_hostComboBox.removeAllItems();
			JobHostManager.getHostNames(true, hostType).forEach(hostname -> m_hostComboBox.addItem(hostname));
			// Index 0 is chosen first as the fallback. On this non-editable combobox,
			// setSelectedItem leaves the selection unchanged when the previous host is not in the
			// new list.
			if(m_hostComboBox.getItemCount() > 0) {
				// Select first as default
				m_hostComboBox.setSelectedIndex(0);
				// Try to select previous selected host as the selected host
				m_hostComboBox.setSelectedItem(selectedHost);
			} else {
				// Any host type other than GPUS shows the CPU text. This placeholder is the only
				// item and is rejected when settings are saved.
				String defaultText = (hostType == JobHostManager.HOST_TYPE.GPUS ? NO_GPUS_TEXT : NO_CPUS_TEXT);
				m_hostComboBox.addItem(defaultText);
			}
		}
	}

	/**
	 * Given a {@link JComboBox}, a previously stored column name selection and a {@link DataTableSpec},
	 * update the GUI column selection so that it reflects the new input spec to the Node.
	 * @param inputCB A {@link JComboBox} that contains the columns to be filtered
	 * @param inputColumn Name of the previously selected column
	 * @param tableSpec {@link DataTableSpec} to be used for updating the GUI.
	 * @param allowedTypes Column type filters
	 * @return the name of the selected column satisfying the types in this table, or an empty string
	 * 		   if no such column exists
	 */
	public static String validateInput(
			JComboBox inputCB,
			String inputColumn,
			DataTableSpec tableSpec,
			String[] allowedTypes
	) {

		// Clear first so columns from a previous spec never remain.
		inputCB.removeAllItems();

		List<DataColumnSpec> allowedColumnSpecs = new ArrayList<DataColumnSpec>();
		// An empty type list means no filtering, and every column of the spec is offered.
		if (allowedTypes.length > 0) {
			allowedColumnSpecs = NodeUtils.getCompatibleColumns(tableSpec, allowedTypes);
		} else {
			allowedColumnSpecs = tableSpec.stream().collect(Collectors.toList());
		}

		// An empty string marks "nothing matched" and is returned when the spec has no allowed
		// columns.
		String selectedColumn = "";
		// For each compatible input column:
		for (DataColumnSpec colSpec : allowedColumnSpecs) {
			inputCB.addItem(colSpec);
			if (colSpec.getName().equals(inputColumn)) {
				inputCB.setSelectedItem(colSpec);
				selectedColumn = inputColumn;
			}
		}

		// If nothing got selected by default select first available
		if (selectedColumn.isEmpty() && inputCB.getItemCount() > 0) {
			inputCB.setSelectedIndex(0);
			// The cast holds because only DataColumnSpec items are added above.
			selectedColumn = ((DataColumnSpec)inputCB.getSelectedItem()).getName();
		}

		return selectedColumn;
	}


	/**
	 * Given previously loaded settings and array of {@link DataTableSpec}, update the {@link JPanel}s
	 * @param settings Previously loaded settings.
	 * @param specs Specs whose first entry provides the available columns
	 * @throws InvalidSettingsException
	 */
	public void loadInputSelectorSettings(final NodeSettingsRO settings, final DataTableSpec[] specs) throws InvalidSettingsException {
		// Only the first spec is used. It is null when the array is empty.
		DataTableSpec dts = specs.length>0 ? specs[0] : null;
		loadInputSelectorSettings(settings, dts);
	}

	/**
	 * Given previously loaded settings and a {@link DataTableSpec}, update the {@link JPanel}s
	 * @param settings Previously loaded settings.
	 * @param tableSpec Spec providing the available columns
	 * @throws InvalidSettingsException
	 */
	public void loadInputSelectorSettings(final NodeSettingsRO settings, final DataTableSpec tableSpec) throws InvalidSettingsException {

		// Regular one
		if (this.inputSelectorCreated && this.m_inputColumn != null) {
			// Restore the selected column
			String  selColName = settings.getString("column_name");
			// The returned name is not used here, and only the combobox is updated.
			validateInput(m_inputColumn, selColName, tableSpec, this.allowedInputTypes);
		}
	}

	/**
	 * Given previously loaded settings, update the {@link OutputColumnStructPanel}s
	 * @param settings Previously loaded settings.
	 * @throws InvalidSettingsException
	 */
	public void loadOutputSelectorSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

		if (this.outputSelectorCreated && this.m_outputColumnPanel != null) {
			// Restore Struct type selection
			m_outputColumnPanel.m_outputColStruct_ComboBox.setSelectedItem( settings.getString("output_column_struct") );
			// Restore output type selection
			String  outputType  = settings.getString("output_type");
			m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem( outputType );
			// Use Input name option
			boolean useName = settings.getBoolean("use_output_column_name");
			m_outputColumnPanel.m_useOutput_ColumnName.setSelected( useName );
			m_outputColumnPanel.m_output_ColumnName.setText( settings.getString("output_column_name")  );
			// The name field is editable only while a custom name is chosen.
			m_outputColumnPanel.m_output_ColumnName.setEnabled(useName);
			// If no custom name is used, fall back to the output type's default column name
			if (!useName) {
				// With no custom name, the text becomes the type's default name. This text is what
				// saveOutputColumnSettings stores next time.
				m_outputColumnPanel.m_output_ColumnName.setText( TypeObject.get(outputType).getDefaultColumnName() );
			}
			// Output subStruct to extract
			if(m_outputColumnPanel.m_extractPropsComboBox != null) {
				m_outputColumnPanel.m_extractPropsComboBox.setSelectedItem( settings.getString("output_extract_properties"));
			}
			// Add origin columns
			if(m_outputColumnPanel.m_originColumns != null) {
				m_outputColumnPanel.m_originColumns.setSelected(settings.getBoolean("add_origin_columns"));
			}
		}

	}

	/**
	 * Given previously loaded settings, update the {@link JobHost}s
	 * @param settings Previously loaded settings.
	 * @throws InvalidSettingsException
	 */
	public void loadJobControlSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Keys read here must match the ones written by saveJobControlSettings. Nothing is
		// restored unless the job control tab was built.
		if (!jobControlCreated) return;

		if (m_hostMultiChooserPanel != null) {
			// Notify listeners after restoring so dependent controls see the loaded job count.
			m_hostMultiChooserPanel.setFromHostString(settings.getString("hostname"), logger);
			m_hostMultiChooserPanel.fireNumberOfJobsChangedListeners();
		} else if (m_hostComboBox != null) {
			String hostname = settings.getString("hostname");

				// Lookup the JobHost
				StringTokenizer toks = new StringTokenizer(hostname," :");
				// Only the first token before a space or colon is the host name, so "localhost:4"
				// looks up "localhost". If there are no tokens, the whole string is used.
				String name = toks.hasMoreTokens() ? toks.nextToken() : hostname;
				Optional<JobHost> optHost = JobHostManager.getJobHost(name);
				if(optHost.isPresent()) {
					// This selects the entry whose text equals the host's toString(). If no entry
					// matches, the non-editable combobox keeps its current selection.
					m_hostComboBox.setSelectedItem(optHost.get().toString());
				}
				else {
					logger.infoWithFormat("Host %s not found.", name);
				}
		}
	}



	//	METHODS FOR SAVING SETTINGS FROM THE DIALOG
	//

	public static void saveSettingsForInput(NodeSettingsWO settings, Object inputObject, String settingName) {
		try {
			if(inputObject == null) {
				return;
			}
			// Save the columnSpec object based on it's type
			if (inputObject instanceof DataColumnSpec) {
				// Columns are stored by name and anything else by its toString(). A null input
				// writes no key at all.
				settings.addString(settingName, ((DataColumnSpec)inputObject).getName());
			} else {
				settings.addString(settingName, inputObject.toString());
			}
		} catch (Exception e) { }
	}

	public void saveInputColumnSettings(final NodeSettingsWO settings) {

		// When the flag is set, m_inputColumn was created by addInputColumn.
		if(!this.inputSelectorCreated) return;

		// Regular column selection
		Object columnNameSetObject = this.m_inputColumn.getSelectedItem();
		saveSettingsForInput(settings, columnNameSetObject, "column_name");
	}

	public void saveOutputColumnSettings(final NodeSettingsWO settings) {
		// Keys written here must match the ones read in loadOutputSelectorSettings.
		if(!this.outputSelectorCreated) return;

		// Save Struct type selection
		settings.addString( "output_column_struct",  this.m_outputColumnPanel.m_outputColStruct_ComboBox.getSelectedItem().toString() );
		// Save output type
		Object selectedType = m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem();
		// No output_type key is written when nothing is selected.
		if(selectedType != null) {
			settings.addString( "output_type", selectedType.toString());
		}
		// Use Input Name option
		settings.addBoolean( "use_output_column_name", this.m_outputColumnPanel.m_useOutput_ColumnName.isSelected() );
		settings.addString( "output_column_name", this.m_outputColumnPanel.m_output_ColumnName.getText() );
		// Optional keys are written only when their control exists, matching the null checks in
		// loadOutputSelectorSettings.
		if(this.m_outputColumnPanel.m_extractPropsComboBox != null)
			settings.addString( "output_extract_properties", this.m_outputColumnPanel.m_extractPropsComboBox.getSelectedItem().toString() );
		if(this.m_outputColumnPanel.m_originColumns != null)
			settings.addBoolean("add_origin_columns", this.m_outputColumnPanel.m_originColumns.isSelected());
	}

	public void saveJobControlSettings(final NodeSettingsWO settings) throws InvalidSettingsException {
		if(!jobControlCreated) return;

		if(m_hostMultiChooserPanel != null) {
			settings.addString("hostname", m_hostMultiChooserPanel.getHostString());
		} else if(m_hostComboBox != null) {
			String hostname = m_hostComboBox.getSelectedItem().toString();
			// Refuse to save the placeholder so the node cannot store a host that does not exist.
			if(hostname.equals(NO_GPUS_TEXT) || hostname.equals(NO_CPUS_TEXT))
				throw new InvalidSettingsException(String.format("Error in selecting host. %s.", hostname));

			// Store the internal form of the host name, not the displayed combobox text.
			hostname = JobHost.getInternalHostname(hostname);
			settings.addString("hostname", hostname);
		}
	}

}
