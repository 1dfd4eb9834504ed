package com.draralin.knime.node.singlefilereader;

import com.draralin.knime.util.MAEFileReaderNodeSettings;
import com.draralin.knime.util.SchrodFileUtils;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * Extends the single-file dialog with two options: load everything into one cell, or import a
 * sub-range given by a start index and a count.
 */
public abstract class PartialFileReaderDialog extends SingleFileReaderDialog {
	private JCheckBox m_loadIntoOneCellCB;
	private JCheckBox m_importAll;
	private JLabel m_startLabel;
	private JTextField m_startText;
	private JCheckBox m_importTillEnd;
	private JLabel m_totalLabel;
	private JTextField m_totalText;
	private MAEFileReaderNodeSettings m_frSettings = new MAEFileReaderNodeSettings();

	/**
	 * Constructor for this Dialog which draws the GUI Components
	 * 
	 * @param tabName
	 *            name to be put in the title of the Dialog
	 */
	protected PartialFileReaderDialog(String tabName) {
		super(tabName);

		// Add checkbox for loading structures into single cell
		JPanel p = getBottomPanel();
		JPanel simplePnl = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// displayText() can be overridden and runs here during construction, so an override must
		// not rely on its own instance fields.
		m_loadIntoOneCellCB = new JCheckBox(String.format("Load all %s in one cell", this.displayText()));
		simplePnl.add(m_loadIntoOneCellCB);
		p.add(simplePnl);

		// Add components for selecting structures to be imported
		JPanel startEndPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_importAll = new JCheckBox(String.format("Import all %s", this.displayText()));
		m_startLabel = new JLabel("Start:");
		m_startText = new JTextField(7);
		m_importTillEnd = new JCheckBox("End");
		m_totalLabel = new JLabel("Total:");
		m_totalText = new JTextField(7);
		startEndPanel.add(m_importAll);
		startEndPanel.add(m_startLabel);
		startEndPanel.add(m_startText);
		startEndPanel.add(m_importTillEnd);
		startEndPanel.add(m_totalLabel);
		startEndPanel.add(m_totalText);
		p.add(startEndPanel);

		// Both checkboxes refresh the enabled state because the Total field depends on each of
		// them.
		m_importAll.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				updateComponents();
			}
		});

		m_importTillEnd.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				updateComponents();
			}
		});
	}

	/*
	 * This method is called by the constructor, so return a string that is OK to display all static variables may not
	 * have been initialized yet. This method is intended to be overridden
	 */
	protected String displayText() {
		return "";
	}

	/**
	 * Update the components in the dialog
	 */
	private void updateComponents() {
		// Start and End can be edited only when not importing everything.
		boolean enable = !m_importAll.isSelected();
		m_startLabel.setEnabled(enable);
		m_startText.setEnabled(enable);
		m_importTillEnd.setEnabled(enable);

		// Total can be edited only when neither Import all nor End is selected, since a count does
		// not apply when reading to the end.
		enable = !m_importTillEnd.isSelected() && !m_importAll.isSelected();
		m_totalLabel.setEnabled(enable);
		m_totalText.setEnabled(enable);
	}

	/**
	 * This method reads parameters for the node from the saved configuration. It also will display those parameter
	 * values in the Dialog.
	 * 
	 * @param settings
	 *            contains the read configuration
	 * @param specs
	 *            contains an array of specification of the input structure
	 */
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		super.loadSettingsFrom(settings, specs);

		try {
			// Missing or invalid keys fall back to default settings. Any other exception is only
			// printed, and the previous settings object is kept.
			m_frSettings = new MAEFileReaderNodeSettings(settings);
		} catch (InvalidSettingsException ice) {
			m_frSettings = new MAEFileReaderNodeSettings();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		m_loadIntoOneCellCB.setSelected(settings.getBoolean(PartialFileReaderModel.CFG_LOAD_INTO_ONE_CELL, false));
		m_importAll.setSelected(m_frSettings.m_importAllStructures);
		m_importTillEnd.setSelected(m_frSettings.m_importToEnd);
		m_startText.setText(String.valueOf(m_frSettings.m_startLigand));
		m_totalText.setText(String.valueOf(m_frSettings.m_totalLigand));

		// This must come after the checkboxes are set, because setSelected does not fire the
		// action listeners.
		updateComponents();
	}

	/**
	 * This method saves current parameter settings in the Dialog to the configuration object.
	 * 
	 * @param settings
	 *            is the configuration object
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		super.saveSettingsTo(settings);

		try {
			// A malformed path is reported as invalid settings, so nothing is saved.
			m_frSettings.setDataFileLocation(SchrodFileUtils.stringToURL(getSelectedFile()));
		} catch (MalformedURLException e) {
			throw new InvalidSettingsException("Invalid file location: " + e.getMessage());
		}
		m_frSettings.m_importAllStructures = m_importAll.isSelected();
		// Non-numeric text in Start or Total is reported as invalid settings, even when the field
		// is disabled.
		try {
			m_frSettings.m_startLigand = Integer.valueOf(m_startText.getText());
			m_frSettings.m_importToEnd = m_importTillEnd.isSelected();
			m_frSettings.m_totalLigand = Integer.valueOf(m_totalText.getText());
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Start or Total is not a number: " + e.getMessage());
		}

		m_frSettings.saveToConfiguration(settings);
		// This is written under the same key the model reads in loadValidatedSettingsFrom.
		settings.addBoolean(PartialFileReaderModel.CFG_LOAD_INTO_ONE_CELL, m_loadIntoOneCellCB.isSelected());
	}
}
