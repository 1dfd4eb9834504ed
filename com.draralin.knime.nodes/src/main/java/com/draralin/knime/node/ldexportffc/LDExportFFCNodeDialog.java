/*
 * Builds the settings dialog for the LiveReport image export: the superclass supplies the image
 * column selector, and this class adds a corporate ID column combo box plus text fields for the
 * LiveReport column name and URL. loadSettingsFrom fills these controls from saved settings and
 * saveSettingsTo writes them back under the same keys the node model reads in
 * loadValidatedSettingsFrom.
 */
package com.draralin.knime.node.ldexportffc;

import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * Node Dialog class for LDExportFFC
 */
public class LDExportFFCNodeDialog extends SchrodNodeDialogPane {
	private JComboBox<String> m_corpIdColumn;

	private JTextField m_lrColumnName;

	private JTextField m_lrURL;

	/**
	 * New dialog panel for LDExportFFC nodes.
	 */
	protected LDExportFFCNodeDialog(String tabName) {
		// The model's allowed image types and its empty output type list are handed to the
		// superclass, which builds the input column selector added below.
		super(tabName, LDExportFFCNodeModel.m_allowedInputTypes, LDExportFFCNodeModel.m_allowedOutputTypes);
		logger = NodeLogger.getLogger(LDExportFFCNodeDialog.class);
		
		addInputColumn("Column containing images to export:");
		
		JPanel corpIdPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_corpIdColumn = new JComboBox<String>();
		m_corpIdColumn.setRenderer(new DataColumnSpecListCellRenderer());
		m_corpIdColumn.setMinimumSize(new Dimension(100,25));
		m_corpIdColumn.setMaximumSize(new Dimension(200,25));
		corpIdPanel.add(new JLabel("Column containing Corporate ID:"));
		corpIdPanel.add(m_corpIdColumn);
		panel.add(corpIdPanel);
		
		JPanel colnamePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_lrColumnName = new JTextField(20);
		colnamePanel.add(new JLabel("LiveReport Column name:"));
		colnamePanel.add(m_lrColumnName);
		panel.add(colnamePanel);
		
		JPanel lrUrlPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_lrURL = new JTextField(50);
		lrUrlPanel.add(new JLabel("LiveReport URL:"));
		lrUrlPanel.add(m_lrURL);
		panel.add(lrUrlPanel);
	}

	/** {@inheritDoc} */
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings,
			DataTableSpec[] specs) throws NotConfigurableException {
		try {
			super.loadSettingsFrom(settings, specs);
			// Placeholder used when no corporate ID column has been saved yet, so validateInput
			// still receives a name along with the first input spec and the allowed String type.
			String corpIdColumn = "** Unknown column **";
			try {
				corpIdColumn = settings.getString(LDExportFFCNodeModel.CFG_CORPID_COLUMN);
			} catch (Exception ex) {
				/*
				 * If we are unable to load colname it's okay. 
				 */
			}
			SchrodDialogComponents.validateInput(m_corpIdColumn, corpIdColumn, specs[0], LDExportFFCNodeModel.m_allowedCorpIDTypes);
			// Unlike the corporate ID column, a missing URL or column name key is not tolerated
			// here and ends in the NotConfigurableException below.
			m_lrURL.setText(settings.getString(LDExportFFCNodeModel.CFG_LR_URL));
			m_lrColumnName.setText(settings.getString(LDExportFFCNodeModel.CFG_LR_COLUMN_NAME));
			
		} catch (InvalidSettingsException isex) {
			// Any InvalidSettingsException from the superclass or the two reads above is rethrown
			// as NotConfigurableException, which keeps the dialog from opening.
			throw new NotConfigurableException(isex.getMessage());
		}
	}

	
	/** {@inheritDoc} */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
		super.saveSettingsTo(settings);
		// The cast requires the combo box to hold DataColumnSpec items; with nothing selected the
		// save is rejected.
		DataColumnSpec corpIdCol = (DataColumnSpec) m_corpIdColumn.getSelectedItem();
		if (corpIdCol == null) {
			throw new InvalidSettingsException("Corporate ID column must be selected.");
		}
		// Only the column name is stored, and the model resolves it to an index in configure.
		settings.addString(LDExportFFCNodeModel.CFG_CORPID_COLUMN, corpIdCol.getName());
		// Both text values are stored as typed, empty ones included; the model's configure rejects
		// an empty column name or URL.
		settings.addString(LDExportFFCNodeModel.CFG_LR_URL, m_lrURL.getText());
		settings.addString(LDExportFFCNodeModel.CFG_LR_COLUMN_NAME, m_lrColumnName.getText());
	}
}
