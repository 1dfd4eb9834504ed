/*
 * Builds the configuration dialog for a node that lets the user pick an input column and choose
 * which properties to extract from it. The property names of a column are found by writing that
 * column to a temporary file through the node model and reading the names back. Both the names and
 * the user's filter choices are cached per column, so switching between columns keeps each
 * column's selection. loadSettingsFrom must run before any column switch, because it sets the job
 * name and temporary directory used for those files and attaches the column listener. onClose
 * deletes the files, and saveSettingsTo writes the current filter together with an older
 * per-column key layout.
 */
package com.draralin.knime.node.maepropertiesnew;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SPropertyFilterPanel;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodDataAwareNodeDialogPane;
import com.draralin.knime.util.filter.NameFilterConfiguration;
import com.draralin.knime.util.filter.column.DataColumnSpecFilterConfiguration;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class MAEPropertiesNodeDialog extends SchrodDataAwareNodeDialogPane {

	private JCheckBox m_shortColumnNames;
	/**
	 * When selected, the property filter panel is disabled (see the listener in the constructor).
	 */
	private JCheckBox m_extractAll;

	/**
	 * Prefix for the temporary files, set fresh in loadSettingsFrom; onClose deletes files
	 * starting with it.
	 */
	private String m_jobname;
	private SPropertyFilterPanel m_propertyFilterPanel;
	/**
	 * Column whose filter state the panel currently shows, or null when it shows none, so that
	 * panel state is never saved under the wrong column.
	 */
	private String m_shownColumn;

	/**
	 * Registered on the input column combo box in loadSettingsFrom; each selection change rebuilds
	 * the filter panel.
	 */
	private ActionListener m_columnChangeListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			updateFilterPanel();
		}

	};
	/**
	 * A column absent here has not been read yet, or its read failed and will be retried on the
	 * next switch to it.
	 */
	private Map<String, List<String>> m_columnNameToProperties = new HashMap<String, List<String>>();
	/**
	 * Cleared on each load, so filter choices survive column switches only within one dialog
	 * session.
	 */
	private Map<String, DataColumnSpecFilterConfiguration> m_columnNameToDCSFilterConfig = new HashMap<String, DataColumnSpecFilterConfiguration>();

	protected MAEPropertiesNodeDialog(String tabName) {
		super(tabName, MAEPropertiesNodeModel.m_allowedInputTypes,
				MAEPropertiesNodeModel.m_allowedOutputTypes);
		logger = NodeLogger.getLogger(MAEPropertiesNodeDialog.class);
		addInputColumn();
		addOutputColumnStructure();
		// hide the output column type and name controls
		components.m_outputColumnPanel.m_outputType_ComboBox.setVisible(false);
		components.m_outputColumnPanel.m_useOutput_ColumnName
				.setVisible(false);
		components.m_outputColumnPanel.m_output_ColumnName.setVisible(false);
		JPanel optionsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_shortColumnNames = new JCheckBox("Output short column names");
		m_extractAll = new JCheckBox("Extract All");
		optionsPanel.add(m_shortColumnNames);
		optionsPanel.add(m_extractAll);
		panel.add(optionsPanel);
		// for filtering properties

		m_propertyFilterPanel = new SPropertyFilterPanel();
		m_propertyFilterPanel
				.setSelectedEnforceOption(NameFilterConfiguration.EnforceOption.EnforceInclusion);
		panel.add(m_propertyFilterPanel, BorderLayout.CENTER);
		// Selecting Extract All disables the panel, and clearing it enables the panel again.
		m_extractAll.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent changeEvent) {
				m_propertyFilterPanel
						.setEnabled(!m_extractAll.isSelected());
			}
		});
	}

	/**
	 * Returns null both when nothing is selected and when the selected item is not a
	 * DataColumnSpec.
	 */
	private String getCurrentColumnName() {
		Object columnObject = components.m_inputColumn.getSelectedItem();
		if (columnObject instanceof DataColumnSpec) {
			return ((DataColumnSpec) columnObject).getName();
		} else
			return null;
	}

	private void updateFilterPanel() {
		String currentColumn = getCurrentColumnName();
		if (currentColumn == null)
			return;
		// Stores the panel's current selection for the column it was showing before the panel is
		// refilled, but only if that column already has an entry.
		if (m_shownColumn != null
				&& m_columnNameToDCSFilterConfig.containsKey(m_shownColumn)) {
			try {
				DataColumnSpecFilterConfiguration shownConfig = MAEPropertiesNodeModel
						.createDCSFilterConfiguration();
				m_propertyFilterPanel.saveConfiguration(shownConfig);
				m_columnNameToDCSFilterConfig.put(m_shownColumn, shownConfig);
			} catch (Exception e) {
				logger.error("Could not keep the filter settings of column "
						+ m_shownColumn, e);
			}
		}
		// Cleared before the early returns below, so a later call cannot save an emptied panel
		// under the old column.
		m_shownColumn = null;

		// Properties are read at most once per column per session: the column is written to a
		// temporary file and its property names are parsed from it.
		if (!m_columnNameToProperties.containsKey(currentColumn)) {
			File inputFile = null;
			try {
				inputFile = MAEPropertiesNodeModel.writeColumnToFile(m_jobname,
						m_inData[0], currentColumn, m_tempDir, logger);
			} catch (Exception e) {
				logger.error("Could not write column " + currentColumn
						+ " to a temporary file", e);
			}
			if (inputFile != null && inputFile.exists()) {
				List<String> propNames = MAEPropertiesNodeModel.getProperties(
						inputFile, m_inData[0].getDataTableSpec()
								.getColumnSpec(currentColumn).getType());
				m_columnNameToProperties.put(currentColumn, propNames);
			}
		}
		List<String> propNames = m_columnNameToProperties.get(currentColumn);
		// With no readable properties the panel is emptied and m_shownColumn stays null.
		if (propNames == null) {
			m_propertyFilterPanel.removeAllFamilies();
			return;
		}
		DataTableSpec dtsForCol = MAEPropertiesNodeModel
				.getDTSForProperties(propNames);
		
		// update property filter panel 
		m_propertyFilterPanel.removeAllFamilies();
		List<String> tempPropNames = new ArrayList<String>(propNames);
		// The two count entries are hidden from the panel list only; propNames keeps them for
		// dtsForCol and for the defaults. remove(Object) drops only the first match and does
		// nothing if the entry is absent.
		tempPropNames.remove("# atoms");
		tempPropNames.remove("# bonds");
		m_propertyFilterPanel.updateFamilies(tempPropNames);
				
		// A column seen for the first time starts with all its properties included and none
		// excluded.
		if (!m_columnNameToDCSFilterConfig.containsKey(currentColumn)) {
			DataColumnSpecFilterConfiguration config = MAEPropertiesNodeModel
					.createDCSFilterConfiguration();
			config.loadDefaults(propNames.toArray(new String[0]), new String[0],
					NameFilterConfiguration.EnforceOption.EnforceInclusion);
			m_columnNameToDCSFilterConfig.put(currentColumn, config);
		}
		
		m_propertyFilterPanel.loadConfiguration(
				m_columnNameToDCSFilterConfig.get(currentColumn), dtsForCol);
		// Set only after the configuration has been loaded into the panel.
		m_shownColumn = currentColumn;
	}

	@Override
	public void onClose() {
		// Skipped when loadSettingsFrom never set a temporary directory.
		if (m_tempDir != null)
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname,
					m_tempDir);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws NotConfigurableException If the settings are invalid or no
	 * 			temporary directory is available
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		// Invalid superclass settings, missing booleans or an absent temporary directory all
		// become NotConfigurableException, so the dialog does not open.
		try {
			super.loadSettingsFrom(settings, specs);
			m_shortColumnNames
					.setSelected(settings.getBoolean("short_column_names"));
			m_extractAll.setSelected(settings.getBoolean("extract_all"));
			m_jobname = SchroNodeModel.getJobName("ExtractProperties_");
			try {
				m_tempDir = SchroNodeModel.getTempDir();
			} catch (FileNotFoundException fnfEx) {
				throw new NotConfigurableException(fnfEx.getMessage());
			}
		} catch (InvalidSettingsException isex) {
			throw new NotConfigurableException(isex.getMessage());
		}

		// With no column selected, the caches are kept and the column listener is not attached.
		String currentColumn =  getCurrentColumnName();
		if (currentColumn == null)
			return;
		// Properties are read again on each load, because the input data may have changed.
		m_columnNameToProperties.clear();
		File inputFile = null;
		try {
			inputFile = MAEPropertiesNodeModel.writeColumnToFile(m_jobname,
					m_inData[0], currentColumn, m_tempDir, logger);
		} catch (Exception e) {
			// A failed write leaves propNames null below, which aborts the load.
			e.printStackTrace();
		}
		if (inputFile != null && inputFile.exists()) {
			m_columnNameToProperties.put(currentColumn,
					MAEPropertiesNodeModel.getProperties(inputFile, specs[0]
							.getColumnSpec(currentColumn).getType()));
		}
		DataColumnSpecFilterConfiguration config = MAEPropertiesNodeModel
				.createDCSFilterConfiguration();
		List<String> propNames = m_columnNameToProperties.get(currentColumn);
		if (propNames == null)
			throw new NotConfigurableException(
					"No properties could be read from column " + currentColumn);
		DataTableSpec dtsForCol = MAEPropertiesNodeModel
				.getDTSForProperties(propNames);
		try {
			// fall back to defaults when no filter settings were saved yet
			settings.getNodeSettings("extract_properties");
			// If the "extract_properties" subkey is missing, getNodeSettings throws and the catch
			// block falls back to including every property.
			config.loadConfigurationInDialog(settings, dtsForCol);
		} catch (InvalidSettingsException ise) {
			config.loadDefaults(propNames.toArray(new String[0]), new String[0],
					NameFilterConfiguration.EnforceOption.EnforceInclusion);
		}
		m_propertyFilterPanel.loadConfiguration(config, dtsForCol);
		// After a load only the current column has a filter configuration.
		m_columnNameToDCSFilterConfig.clear();
		m_columnNameToDCSFilterConfig.put(currentColumn, config);
		// Removing the listener before adding it keeps repeated loads from registering it twice,
		// which would rebuild the panel twice per change.
		components.m_inputColumn.removeActionListener(m_columnChangeListener);
		components.m_inputColumn.addActionListener(m_columnChangeListener);
		// Rebuilds the panel through the common path, which hides the two count entries and marks
		// the current column as shown.
		updateFilterPanel();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		super.saveSettingsTo(settings);
		settings.addBoolean("short_column_names",
				m_shortColumnNames.isSelected());
		settings.addBoolean("extract_all",
				m_extractAll.isSelected());

		DataColumnSpecFilterConfiguration config = MAEPropertiesNodeModel
				.createDCSFilterConfiguration();
		// The panel state is also stored in the per-column map, so the older-format keys written
		// below include it.
		m_propertyFilterPanel.saveConfiguration(config);
		m_columnNameToDCSFilterConfig.put(getCurrentColumnName(),
				config);
		config.saveConfiguration(settings);

		// additionally save the settings in the older format

		try {
			// The older format is written after the new keys, and any exception it raises is
			// caught, so the keys already added are kept.
			saveOlderSettings(settings);
		} catch (Exception e) {

		}
	}

	/**
	 * Writes the same keys twice, first without a suffix and then with "__1". For a column "mol"
	 * with properties [a, b]: "column_names" = ["mol"], "column_names_mol" = [a, b],
	 * "include_column_names_mol" = the included names, and then "column_names__1",
	 * "column_names__1_mol" and so on.
	 */
	private void saveOlderSettings(NodeSettingsWO settings) {
		for (int j = 0; j < 2; j++) {
			String addStr = "";
			if (j > 0)
				addStr = "__" + Integer.toString(j);
			String[] columnNames = new String[m_columnNameToProperties.size()];
			columnNames = m_columnNameToProperties.keySet().toArray(columnNames);
			settings.addStringArray("column_names" + addStr, columnNames);
			for (int i = 0; i < columnNames.length; i++) {
				String colName = columnNames[i];
				String[] colPropNames = m_columnNameToProperties.get(colName)
						.toArray(new String[0]);
				settings.addStringArray("column_names" + addStr + "_" + colName,
						colPropNames);
			}

			// Every cached column is listed as an include column, and its included names come from
			// applying that column's stored filter to its property spec. This expects each cached
			// column to have a filter configuration.
			String[] includeColumnNames = columnNames;
			settings.addStringArray("include_column_names" + addStr,
					includeColumnNames);
			for (int i = 0; i < includeColumnNames.length; i++) {
				String incColName = includeColumnNames[i];
				String[] includes = m_columnNameToDCSFilterConfig.get(incColName)
						.applyTo(MAEPropertiesNodeModel
								.getDTSForProperties(m_columnNameToProperties
										.get(incColName)))
						.getIncludes();
				settings.addStringArray("include_column_names" + addStr + "_"
						+ incColName, includes);
			}
		}
	}
}
