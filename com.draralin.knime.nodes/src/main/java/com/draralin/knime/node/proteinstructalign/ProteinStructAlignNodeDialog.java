/*
 * Builds the configuration dialog for the protein structure alignment node: a reference-column
 * picker for the first input table, a mobile-column picker for the second, reference and mobile
 * ASL text fields, and a force-alignment checkbox, all added to the panel supplied by the base
 * pane. Selecting a mobile column limits the output-type combo to that column's type.
 * loadSettingsFrom keeps the incoming settings so that saveSettingsTo can copy them forward before
 * writing the keys this dialog owns. The "asl", "mobile_asl" and "force_alignment" keys must exist
 * at load time, or loading fails with NotConfigurableException.
 */
package com.draralin.knime.node.proteinstructalign;

import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;
import com.draralin.knime.util.TypeObject;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * Protein structure alignment node dialog.
 */
public class ProteinStructAlignNodeDialog extends SchrodNodeDialogPane {

	/**
	 * Holds DataColumnSpec items, as the listener's cast shows, not plain column names.
	 */
	private JComboBox m_columnName1ComboBox;
	private JComboBox m_columnName2ComboBox;
	private JTextField m_asl;
	private JTextField m_mobileAsl;
	private JCheckBox m_force;

	/**
	 * New dialog pane for configuring the node.
	 */
	protected ProteinStructAlignNodeDialog(final String tabName) {
	    super("Protein Structure Alignment", ProteinStructAlignNodeModel.m_allowedInputTypes, ProteinStructAlignNodeModel.m_allowedOutputTypes);
		
		logger = NodeLogger.getLogger(ProteinStructAlignNodeDialog.class);

		// Add reference column combobox
		JPanel m_column1Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel m_column1Label = new JLabel("Column containing reference structure:");
		m_columnName1ComboBox = new JComboBox<>();
		// Renders each DataColumnSpec entry as a column rather than as its toString text.
		m_columnName1ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName1ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName1ComboBox.setMaximumSize(new Dimension(200, 25));
		m_column1Panel.add(m_column1Label);
		m_column1Panel.add(m_columnName1ComboBox);
		this.panel.add(m_column1Panel);
		
		
		// Add mobile structures column combobox
		JPanel m_column2Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel m_column2Label = new JLabel("Column containing mobile structures:");
		m_columnName2ComboBox = new JComboBox<>();
		m_columnName2ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName2ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName2ComboBox.setMaximumSize(new Dimension(200, 25));
		m_column2Panel.add(m_column2Label);
		m_column2Panel.add(m_columnName2ComboBox);
		this.panel.add(m_column2Panel);

		// Each change of the mobile column re-runs enableOutputType with that column's type
		// string.
		m_columnName2ComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				DataColumnSpec selected = (DataColumnSpec) m_columnName2ComboBox.getSelectedItem();
				// A null selection, such as when the combo has no items, is ignored so the output
				// types are left unchanged.
				if (selected == null) return;
				enableOutputType(TypeObject.get(selected.getType()).getTypeStr());
			}
		});
		

		// output column name with structure types
		this.addOutputColumnStructure();

		// ASL 
		JLabel aslLabel = new JLabel("Reference residues (ASL): ");
		aslLabel.setToolTipText("ASL for the reference substructure to align");
		m_asl = new JTextField();
		// The unbounded width lets BoxLayout stretch the field across the row, while the fixed
		// height stops it from growing vertically.
		m_asl.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		
		JPanel aslPanel = new JPanel();
		aslPanel.setLayout(new BoxLayout(aslPanel, BoxLayout.X_AXIS));
		aslPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		aslPanel.add(aslLabel);
		aslPanel.add(m_asl);
		this.panel.add(aslPanel);
		
		// Mobile ASL 
		JLabel mobileAslLabel = new JLabel("Residues to align (ASL): ");
		mobileAslLabel.setToolTipText("ASL for the mobile substructures to align");
		m_mobileAsl = new JTextField();
		m_mobileAsl.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		
		JPanel mobileAslPanel = new JPanel();
		mobileAslPanel.setLayout(new BoxLayout(mobileAslPanel, BoxLayout.X_AXIS));
		mobileAslPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		mobileAslPanel.add(mobileAslLabel);
		mobileAslPanel.add(m_mobileAsl);
		this.panel.add(mobileAslPanel);

		JPanel forceAlignmentPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_force = new JCheckBox("Force alignment");
		forceAlignmentPanel.add(m_force);
		this.panel.add(forceAlignmentPanel);
		
	}
	
	/**
	 * Enables only the allowed output type equal to type and selects it; for example, with allowed
	 * types A and B and type B, A is disabled and B is enabled and selected.
	 */
	private void enableOutputType(String type) {
		for (String outType : ProteinStructAlignNodeModel.m_allowedOutputTypes) {
			boolean enabled = outType.equals(type);
			components.m_outputColumnPanel.m_outputType_ComboBox.setItemEnable(outType, enabled);
		}
		components.m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem(type);
	}
	
	/**
	 * Last settings passed to loadSettingsFrom; null until the dialog has been loaded once.
	 */
	private NodeSettingsRO _settings = null;

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {
		// Stored before any call that can throw, so a later save still copies these settings even
		// if the rest of loading fails.
		_settings = settings;
		try {
			super.loadSettingsFrom(settings, specs);

			// Load reference structure column
			String columnName1 = "** Unknown column **";
			// A missing or unreadable key is swallowed here, so the placeholder name goes to
			// validateInput instead.
			try {
				columnName1 = settings.getString(ProteinStructAlignNodeModel.CFG_COLUMN_NAME_1);
			} catch (Exception e) {
			}
			// The reference column is checked against the first input port (specs[0]) and the
			// mobile column against the second (specs[1]).
			SchrodDialogComponents.validateInput(m_columnName1ComboBox, columnName1, specs[0], ProteinStructAlignNodeModel.m_allowedInputTypes);

			// Load mobile structure(s) column
			String columnName2 = "** Unknown column **";
			try {
				columnName2 = settings.getString(ProteinStructAlignNodeModel.CFG_COLUMN_NAME_2);
			} catch (Exception e) {
			}
			// The name returned by validateInput, not the stored one, is used for the type lookup
			// below; a null or empty result skips the output-type restriction.
			columnName2 = SchrodDialogComponents.validateInput(m_columnName2ComboBox, columnName2, specs[1], ProteinStructAlignNodeModel.m_allowedInputTypes);
			if (columnName2!=null && !columnName2.isEmpty()) {
				String mobileType = TypeObject.get(specs[1].getColumnSpec(columnName2).getType()).getTypeStr();
				enableOutputType(mobileType);
			}
			
			
			// Unlike the column keys, these reads have no fallback, so a missing key throws
			// InvalidSettingsException, which is rethrown as NotConfigurableException.
			m_asl.setText(settings.getString("asl"));
			m_mobileAsl.setText(settings.getString("mobile_asl"));
			m_force.setSelected(settings.getBoolean("force_alignment"));
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// Copying the loaded settings first keeps any keys this dialog does not edit; the add
		// calls below then overwrite the keys it does edit.
		if (_settings!=null) {
			_settings.copyTo(settings);
		}
		super.saveSettingsTo(settings);
		SchrodDialogComponents.saveSettingsForInput(settings, m_columnName1ComboBox.getSelectedItem(), ProteinStructAlignNodeModel.CFG_COLUMN_NAME_1);
		SchrodDialogComponents.saveSettingsForInput(settings, m_columnName2ComboBox.getSelectedItem(), ProteinStructAlignNodeModel.CFG_COLUMN_NAME_2);
		// Both ASL strings are saved trimmed, so leading or trailing spaces typed in the fields
		// are not stored.
		settings.addString("asl", m_asl.getText().trim());
		settings.addString("mobile_asl", m_mobileAsl.getText().trim());
		settings.addBoolean("force_alignment", m_force.isSelected());
	}
}
