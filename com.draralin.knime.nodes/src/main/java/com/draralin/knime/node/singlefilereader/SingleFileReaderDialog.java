package com.draralin.knime.node.singlefilereader;

import com.draralin.knime.components.SFileChooser;
import com.draralin.knime.util.SKFileFilter;

import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * This class represents the vertical pane of the Single File Reader Node which will be used at the time of
 * initialization of the parameters for the node. It is a child class of the NodeDialogPane class. In this Dialog, there
 * will be one file browser and a panel below it for additional components.
 */
public abstract class SingleFileReaderDialog extends NodeDialogPane {
	
	/** The file chooser */
	private SFileChooser m_fileChooser;

	/** Panel below the file selector panel */
	protected JPanel m_bottomPanel = null;	

	/**
	 * This method constructs the panel containing the file chooser and an empty panel below it. This panel is then
	 * attached to the node dialog pane. tabName a string passed to the super class to be used as the tab header; it is
	 * displayed on top of the dialog window
	 */
	protected SingleFileReaderDialog(final String tabName) {
		
		// Node dialog pane to be added to Node Dialog
		JPanel panel = new JPanel();
		// The vertical layout keeps the file chooser above the bottom panel.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		super.addTab(tabName, panel);

		// fileChooserConfigKey() can be overridden and is called during construction, so overrides
		// must not use their own instance fields.
		m_fileChooser = new SFileChooser(panel, fileChooserConfigKey());
		panel.add(m_fileChooser);

		// A vertical box layout makes panels added by subclasses stack below the file chooser, in
		// the order they are added.
		m_bottomPanel = new JPanel();
		m_bottomPanel.setLayout(new BoxLayout(m_bottomPanel, BoxLayout.Y_AXIS));
		panel.add(m_bottomPanel);
	}

	/**
	 * Config key to use for the file chooser; may be overridden by subclasses
	 * 
	 * @return the config key
	 */
	protected String fileChooserConfigKey() {
		// Matches the model's key, so the dialog and the model read and write the same entry.
		return SingleFileReaderModel.CFG_FILE_NAME;
	}

	/**
	 * Return the panel below the file chooser, to allow additional component to be added.
	 * 
	 * @return the bottom panel
	 */
	protected JPanel getBottomPanel() {
		return m_bottomPanel;
	}

	/**
	 * Set the label on the file selector
	 * 
	 * @param label
	 */
	public void setFileSelectorLabel(String label) {
		m_fileChooser.setLabel(label);
	}

	/**
	 * Add a file filter to the file chooser
	 * 
	 * @param newFilter
	 */
	public void addFileFilter(SKFileFilter newFilter) {
		m_fileChooser.addFileFilter(newFilter);
	}
	
	/**
	 * Add a list of file filters, typically when need to combine filetypes for single filefilter (e.g. maegz/mae)
	 * 
	 * @param filters
	 */
	public void addFileFilters(List<SKFileFilter> filters) {
		m_fileChooser.addFileFilters(filters);
	}

	/**
	 * Set the file selection mode of the file selector, whether the selector can choose files, directories, or both
	 * 
	 * @param newMode
	 */
	protected void setFileSelectionMode(int newMode) {
		m_fileChooser.setFileSelectionMode(newMode);
	}

	/**
	 * Set the file history ID for the file selector
	 * 
	 * @param histID
	 */
	protected void setHistoryId(String histID) {
		m_fileChooser.setHistoryId(histID);
	}

	/**
	 * Returns the file selected by the file selector given a user chose a file.
	 * 
	 * @return the string containing the absolute path of the selected file
	 */
	protected String getSelectedFile() {
		return m_fileChooser.getSelectedFile();
	}

	/**
	 * This method loads settings from the configuration object and displays those parameters in the Dialog.
	 * 
	 * @param settings
	 *            is the configuration object containing previously saved settings
	 * @param specs
	 *            is an array of DataTableSpec objects which are associated to the DataTables connected to the input
	 *            ports. This node has no input port so the elements in this array can be ignored.
	 */
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {

		// Only the file chooser's state is loaded here. Subclasses call this first and then load
		// their own fields.
		m_fileChooser.loadSettingsFrom(settings, specs);
	}

	/**
	 * This method saves the value of the parameters selected in the Dialog.
	 * 
	 * @param settings
	 *            is a configuration object which is used to store the parameter values
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {

		// Only the chooser's entry is written. Subclasses add their own keys after calling this.
		m_fileChooser.saveSettingsTo(settings);
	}
}
