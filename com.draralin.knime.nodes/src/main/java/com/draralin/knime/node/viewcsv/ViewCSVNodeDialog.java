/*
 * Builds the node's settings dialog: two checkboxes, each in its own left-aligned row with a
 * label, placed on a single tab. loadSettingsFrom copies the two boolean settings into the
 * checkboxes, and saveSettingsTo writes the checkbox states back. Both use the key constants of
 * ViewCSVNodeModel, so the dialog and the model read and write the same entries.
 */
package com.draralin.knime.node.viewcsv;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class ViewCSVNodeDialog extends NodeDialogPane 
{
	private JCheckBox m_includeColumnHeaders;
	private JLabel includeColumnHeaders_label;
	JPanel includeColumnHeaders_panel;
	private JCheckBox m_includeRowIds;
	private JLabel includeRowIds_label;
	JPanel includeRowIds_panel;
	/**
	 * Container for both row panels and the content of the only tab; it is created at field
	 * initialisation so it exists before the constructor adds the rows.
	 */
	JPanel panel = new JPanel();

	protected ViewCSVNodeDialog(final String title) 
	{
		//includeColumnHeaders
		includeColumnHeaders_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		includeColumnHeaders_label = new JLabel("Include Column Headers:");
		includeColumnHeaders_panel.add(includeColumnHeaders_label);
		m_includeColumnHeaders = new JCheckBox();
		includeColumnHeaders_panel.add(m_includeColumnHeaders);
		panel.add(includeColumnHeaders_panel);
		
		//includeRowIds
		includeRowIds_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		includeRowIds_label = new JLabel("Include Row IDS:");
		includeRowIds_panel.add(includeRowIds_label);
		m_includeRowIds = new JCheckBox();
		includeRowIds_panel.add(m_includeRowIds);
		panel.add(includeRowIds_panel);
		
		// Registers the filled panel as a tab, so both rows must be added before this call.
		super.addTab("ViewCSV", panel);
	}

	/** {@inheritDoc} */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
	                                                                                           throws NotConfigurableException {
		try {
			// getBoolean throws InvalidSettingsException when a key is absent, and this turns it
			// into NotConfigurableException, so the dialog cannot open on settings that lack
			// either key; if the first key is missing, the second is never read.
			m_includeColumnHeaders.setSelected(settings.getBoolean(ViewCSVNodeModel.CFG_INCLUDE_COLUMN_HEADERS));
			m_includeRowIds.setSelected(settings.getBoolean(ViewCSVNodeModel.CFG_INCLUDE_ROW_IDS));
		} catch (final InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// These keys are the ones the model's loadValidatedSettingsFrom reads, so the ticked
		// states reach the model's fields.
		settings.addBoolean(ViewCSVNodeModel.CFG_INCLUDE_COLUMN_HEADERS, m_includeColumnHeaders.isSelected());
		settings.addBoolean(ViewCSVNodeModel.CFG_INCLUDE_ROW_IDS, m_includeRowIds.isSelected());
	}

}
