/*
 * Builds the settings dialog with a text field for comma-separated PDB codes, a biological-unit
 * checkbox and a fetch-location combo box. It copies their values to and from the node settings
 * under the keys defined by GetPDBNodeModel. Choosing local-only fetching disables and clears the
 * checkbox. On save, the dialog rejects chain suffixes combined with the biological unit, which is
 * the same rule the model applies in configure.
 */
package com.draralin.knime.node.getpdb;

import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class GetPDBNodeDialog extends SchrodNodeDialogPane {

	private JTextField m_pdbCodes;
	private JCheckBox m_biologicalUnit;
	private JComboBox<String> m_location;

	/**
	 * Each row sits in its own left-aligned FlowLayout panel added to the inherited panel, so the
	 * rows appear in the order they are built.
	 */
	protected GetPDBNodeDialog(final String tabName) {
		super(tabName);

		JPanel pdbCodePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_pdbCodes = new JTextField(15);
		pdbCodePanel.add(new JLabel("PDB IDs"));
		m_pdbCodes.setToolTipText("Comma separated list of <PDB code>[<:Chain ID>]");
		pdbCodePanel.add(m_pdbCodes);
		panel.add(pdbCodePanel);

		JPanel bioUnitPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_biologicalUnit = new JCheckBox("Include Biological unit");
		bioUnitPanel.add(m_biologicalUnit);
		panel.add(bioUnitPanel);

		JPanel locationPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_location = new JComboBox<String>();
		m_location.addItem(GetPDBNodeModel.LOCAL_OR_WEB);
		m_location.addItem(GetPDBNodeModel.LOCAL_ONLY);
		m_location.addItem(GetPDBNodeModel.WEB_ONLY);
		locationPanel.add(new JLabel("Fetching from:"));
		locationPanel.add(m_location);
		panel.add(locationPanel);
		// Whenever local-only becomes the selection, including through loadSettingsFrom, the
		// checkbox is disabled and unticked, so the saved biological-unit flag is false for
		// local-only.
		m_location.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				String selected = m_location.getSelectedItem().toString();
				if (selected.equals(GetPDBNodeModel.LOCAL_ONLY)) {
					m_biologicalUnit.setEnabled(false);
					m_biologicalUnit.setSelected(false);
				} else {
					m_biologicalUnit.setEnabled(true);
				}
			}
		});
	}

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {

		// A missing PDB code setting stops the dialog from opening by throwing
		// NotConfigurableException. The two later settings only log a warning and keep the current
		// widget state, so settings saved without them still load.
		try {
			m_pdbCodes.setText(settings.getString(GetPDBNodeModel.CFG_PDB_NAME));
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}
		try {
			m_biologicalUnit.setSelected(settings.getBoolean(GetPDBNodeModel.CFG_BIOLOGICAL_UNIT));
		} catch (InvalidSettingsException ex) {
			logger.warn(ex.getMessage());
		}
		try {
			// A saved string that matches none of the three items leaves the current selection
			// unchanged.
			m_location.setSelectedItem(settings.getString(GetPDBNodeModel.CFG_LOCATION));
		} catch (InvalidSettingsException ex) {
			logger.warn(ex.getMessage());
		}
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		String pdbCodes = m_pdbCodes.getText();

		boolean bioUnit = m_biologicalUnit.isSelected();
		// Any colon counts as a chain suffix, so "1abc:A" with the box ticked is refused, and
		// throwing here keeps the settings from being saved.
		if (bioUnit && pdbCodes.contains(":")) {
			throw new InvalidSettingsException("Cannot specify chains if Biological unit is selected. Either unselect Biological unit or remove chains");
		}

		settings.addString(GetPDBNodeModel.CFG_PDB_NAME, pdbCodes);
		settings.addBoolean(GetPDBNodeModel.CFG_BIOLOGICAL_UNIT, bioUnit);
		settings.addString(GetPDBNodeModel.CFG_LOCATION, m_location.getSelectedItem().toString());
	}
}
