/*
 * Builds a settings dialog with two option blocks: column existence and data type. In each block a
 * checkbox enables or disables a pair of mutually exclusive radio buttons. The constructor adds
 * the rows to the inherited panel and wires the checkbox listeners. loadSettingsFrom restores the
 * controls from six boolean keys, and saveSettingsTo writes the same six keys back after the
 * superclass call. Loading relies on the listeners to refresh which radio buttons are enabled.
 */
package com.draralin.knime.node.ldinput;

import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * Dialog for the LDInput node.
 * 
 *         <br/>
 *         Configures how input columns are checked before loading data into
 *         the downstream node:
 *         <ul>
 *         <li>Reject input if column is missing from input data.</li>
 *         <li>Insert missing columns into input data and fill with missing
 *         values.</li>
 *         </ul>
 *         The data type of the columns can be checked as well.
 */
public class LDInputNodeDialog extends SchrodNodeDialogPane {

	/**
	 * Its action listener enables or disables the two column-existence radio buttons to match its
	 * selection.
	 */
	private JCheckBox m_checkColumnExistence;

	private JRadioButton m_rejectIfMissing;

	private JRadioButton m_insertMissingColumns;

	/**
	 * Its action listener enables or disables the two data-type radio buttons in the same way.
	 */
	private JCheckBox m_checkDataType;

	private JRadioButton m_rejectIfDifferent;

	private JRadioButton m_tryToConvert;

	/**
	 * New pane for configuring the LDInput node.
	 * 
	 * @param tabName
	 *            the tab name
	 */
	protected LDInputNodeDialog(String tabName) {
		super(tabName);

		JPanel colExistencePanel = new JPanel(
				new FlowLayout(FlowLayout.LEADING));
		m_checkColumnExistence = new JCheckBox("Check column existence");
		colExistencePanel.add(m_checkColumnExistence);
		panel.add(colExistencePanel);

		// Buttons in one ButtonGroup exclude each other, so selecting one missing-column policy
		// clears the other.
		ButtonGroup columnGroup = new ButtonGroup();

		JPanel rejectIfMissingPanel = new JPanel(
				new FlowLayout(FlowLayout.LEADING));
		m_rejectIfMissing = new JRadioButton("Reject if column is missing");
		rejectIfMissingPanel.add(m_rejectIfMissing);
		panel.add(rejectIfMissingPanel);
		columnGroup.add(m_rejectIfMissing);

		JPanel insertMissingPanel = new JPanel(
				new FlowLayout(FlowLayout.LEADING));
		m_insertMissingColumns = new JRadioButton(
				"Insert column filled with missing values");
		insertMissingPanel.add(m_insertMissingColumns);
		panel.add(insertMissingPanel);
		columnGroup.add(m_insertMissingColumns);

		JPanel checkDTPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_checkDataType = new JCheckBox("Check data type");
		checkDTPanel.add(m_checkDataType);
		panel.add(checkDTPanel);

		ButtonGroup dtGroup = new ButtonGroup();

		JPanel rejectIfDiffPanel = new JPanel(
				new FlowLayout(FlowLayout.LEADING));
		m_rejectIfDifferent = new JRadioButton("Reject if different");
		rejectIfDiffPanel.add(m_rejectIfDifferent);
		panel.add(rejectIfDiffPanel);
		dtGroup.add(m_rejectIfDifferent);

		JPanel tryConvPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_tryToConvert = new JRadioButton(
				"Try to convert (reject if not compatible)");
		tryConvPanel.add(m_tryToConvert);
		panel.add(tryConvPanel);
		dtGroup.add(m_tryToConvert);

		// Action listeners run on user clicks or doClick, not on setSelected, so selecting a
		// checkbox in code alone leaves the radio buttons' enabled state unchanged.
		m_checkColumnExistence.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				boolean enable = m_checkColumnExistence.isSelected();
				m_rejectIfMissing.setEnabled(enable);
				m_insertMissingColumns.setEnabled(enable);
			}
		});

		m_checkDataType.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				boolean enable = m_checkDataType.isSelected();
				m_rejectIfDifferent.setEnabled(enable);
				m_tryToConvert.setEnabled(enable);
			}
		});

	}

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings,
			DataTableSpec[] specs) throws NotConfigurableException {

		super.loadSettingsFrom(settings, specs);

		try {
			// If the key is absent, getBoolean throws; the warning is logged and the checkbox
			// keeps its current state, so loading goes on with the next key.
			m_checkColumnExistence
					.setSelected(settings.getBoolean("check_column_existence"));
		} catch (InvalidSettingsException isEx) {
			logger.warn(isEx.getMessage());
		}
		// Toggle twice so the listener refreshes the enabled state of the options
		m_checkColumnExistence.doClick();
		m_checkColumnExistence.doClick();

		try {
			// This key is read before insert_missing_columns, and both buttons share a group, so
			// if both stored values are true the insert button ends up selected.
			m_rejectIfMissing
					.setSelected(settings.getBoolean("reject_if_column_missing"));
		} catch (InvalidSettingsException isEx) {
			logger.warn(isEx.getMessage());
		}

		try {
			m_insertMissingColumns
					.setSelected(settings.getBoolean("insert_missing_columns"));
		} catch (InvalidSettingsException isEx) {
			logger.warn(isEx.getMessage());
		}
		try {
			m_checkDataType.setSelected(settings.getBoolean("check_data_type"));
		} catch (InvalidSettingsException isEx) {
			logger.warn(isEx.getMessage());
		}
		// Two clicks return the checkbox to its loaded selection while the listener sets the
		// enabled state of the two data-type buttons.
		m_checkDataType.doClick();
		m_checkDataType.doClick();

		try {
			m_rejectIfDifferent
					.setSelected(settings.getBoolean("reject_if_different"));
		} catch (InvalidSettingsException isEx) {
			logger.warn(isEx.getMessage());
		}
		// As with the column group, this value is applied after reject_if_different, so it wins if
		// both are stored as true.
		try {
			m_tryToConvert.setSelected(settings.getBoolean("try_to_convert"));
		} catch (InvalidSettingsException isEx) {
			logger.warn(isEx.getMessage());
		}
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {

		super.saveSettingsTo(settings);

		// Keys must match those read in loadSettingsFrom. Radio buttons are saved with their
		// selection even while disabled.
		settings.addBoolean("check_column_existence",
				m_checkColumnExistence.isSelected());
		settings.addBoolean("reject_if_column_missing",
				m_rejectIfMissing.isSelected());
		settings.addBoolean("insert_missing_columns",
				m_insertMissingColumns.isSelected());
		settings.addBoolean("check_data_type", m_checkDataType.isSelected());
		settings.addBoolean("reject_if_different",
				m_rejectIfDifferent.isSelected());
		settings.addBoolean("try_to_convert", m_tryToConvert.isSelected());

	}
}
