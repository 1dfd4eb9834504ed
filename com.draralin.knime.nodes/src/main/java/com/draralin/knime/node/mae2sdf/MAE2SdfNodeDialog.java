/*
 * Builds the settings pane for the MAE2Sdf node. The base pane supplies the input column selector
 * and output column controls. This pane adds a checkbox stored under
 * MAE2SdfNodeModel.CFG_USE_V3000, the key the model reads to add "-v3" to the converter command.
 * loadSettingsFrom keeps the loaded settings object. saveSettingsTo copies that object into the
 * outgoing settings before the base pane and the checkbox write their own values, so keys this
 * pane does not edit survive a save.
 */
package com.draralin.knime.node.mae2sdf;

import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * <code>NodeDialog</code> for the "MAE2Sdf" Node.
 * Draralin Node to convert input Maestro column values to SDF output values.
 *
 */
public class MAE2SdfNodeDialog extends SchrodNodeDialogPane {

	// Additional components go here
	private JCheckBox m_useV3000;

	protected MAE2SdfNodeDialog(String tabName) {
		super(tabName, MAE2SdfNodeModel.m_allowedInputTypes, MAE2SdfNodeModel.m_allowedOutputTypes);
		logger = NodeLogger.getLogger(MAE2SdfNodeDialog.class);

		addInputColumn();
		addOutputColumnStructure();

		// Additional components go here		
		JPanel v3Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_useV3000 = new JCheckBox("Use V3000 format");
		v3Panel.add(m_useV3000);

		panel.add(v3Panel);
	}

	private NodeSettingsRO _settings = null;

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {

		_settings = settings;

		super.loadSettingsFrom(settings, specs);

		try {
			// If the key is missing, the exception is caught and printed, and the checkbox keeps
			// its current state.
			m_useV3000.setSelected(settings.getBoolean(MAE2SdfNodeModel.CFG_USE_V3000));
		} catch (InvalidSettingsException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {

		if (_settings != null) {
			// Copied first, so the values written below overwrite the copied keys rather than the
			// other way round.
			_settings.copyTo(settings);
		}

		super.saveSettingsTo(settings);

		settings.addBoolean(MAE2SdfNodeModel.CFG_USE_V3000, m_useV3000.isSelected());
	}

}
