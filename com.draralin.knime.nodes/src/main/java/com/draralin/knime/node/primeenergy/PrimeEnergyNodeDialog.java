/*
 * Builds a two-tab settings dialog for a KNIME node and maps each control to a stored setting. The
 * "Analyze Energy" tab holds an input-column chooser, an output-column panel, solvation model,
 * force field, crystal symmetry, dielectric and log options, and the "Job control" tab holds a
 * host chooser. loadSettingsFrom fills the input-column box from the first input spec, keeping
 * only columns that pass the model's allowed-type filter, then copies each stored value into its
 * control. saveSettingsTo writes the controls back under the same keys, so the two methods must
 * agree on every key string.
 */
package com.draralin.knime.node.primeenergy;

import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.OutputColumnStructPanel;
import com.draralin.knime.util.TypeObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

public class PrimeEnergyNodeDialog extends NodeDialogPane {

	/**
	 * Tab title used to add the tab here and to look it up, re-add or remove it in
	 * loadSettingsFrom, so all of those uses rely on this one string.
	 */
	final String m_tabName = "Analyze Energy";
	private JComboBox m_inputColumn;
	private OutputColumnStructPanel m_outputColumnPanel;
	private JComboBox m_solvationModel;
	private JComboBox m_forceField;
	private JCheckBox m_useCrystalSymmetry;
	private JTextField m_dielectric;
	private JCheckBox m_includeLog;
	private MyHostChooserPanel m_hostname_multiChooserPanel;

	/**
	 * Passed to the host chooser when it parses the stored host string.
	 */
	NodeLogger logger = NodeLogger.getLogger(PrimeEnergyNodeDialog.class);
	// Components
	JPanel topPanel = null;
	JPanel panel = null;

	protected PrimeEnergyNodeDialog(String title) {
		super();

		topPanel = new JPanel(); // All tabs together
		panel = new JPanel(); // Analyze Energy

		// Analyze Energy panel
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());

		// Rows stack vertically; each row below gets LEFT_ALIGNMENT and a 30-pixel maximum height
		// so BoxLayout keeps rows left-aligned and does not stretch them vertically.
		panel.setLayout(new BoxLayout(this.panel, BoxLayout.Y_AXIS));
		topPanel.add(BorderLayout.CENTER, panel);
		super.addTab(m_tabName, topPanel);

		JLabel inputColumnLabel = new JLabel("Column containing input :");
		m_inputColumn = new JComboBox();
		m_inputColumn.setRenderer(new DataColumnSpecListCellRenderer());

		JPanel inputPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		inputPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		inputPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		inputPanel.add(inputColumnLabel);
		inputPanel.add(m_inputColumn);

		panel.add(inputPanel);

		// Offers the output types listed in the node model.
		m_outputColumnPanel = new OutputColumnStructPanel(PrimeEnergyNodeModel.m_allowedOutputTypes);
		m_outputColumnPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_outputColumnPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		panel.add(m_outputColumnPanel);

		JPanel solvationPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		solvationPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		solvationPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));

		JLabel solvationLabel = new JLabel("Solvation model");
		// The selected label itself is saved; on load, a stored string that is not one of these
		// three leaves the selection unchanged.
		String solvModels[] = { "VSGB", "Vacuum", "Chloroform" };
		m_solvationModel = new JComboBox(solvModels);

		solvationPanel.add(solvationLabel);
		solvationPanel.add(m_solvationModel);

		panel.add(solvationPanel);

		JPanel forcefieldPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		forcefieldPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		forcefieldPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));

		JLabel forcefieldLabel = new JLabel("Force field: ");

		// Choices come from the model's force-field collection, so both classes use the same list.
		m_forceField = new JComboBox(PrimeEnergyNodeModel.m_allowedFFLDs.toArray());

		forcefieldPanel.add(forcefieldLabel);
		forcefieldPanel.add(m_forceField);

		panel.add(forcefieldPanel);

		JPanel useCrystalSymPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		useCrystalSymPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		useCrystalSymPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		m_useCrystalSymmetry = new JCheckBox("Use Crystal Symmetry");
		useCrystalSymPanel.add(m_useCrystalSymmetry);

		panel.add(useCrystalSymPanel);

		JPanel dielectricPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		dielectricPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		dielectricPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));

		JLabel dielLabel = new JLabel("Dielectric:");
		// Free text that is parsed only on save, where a non-numeric entry stops the save.
		m_dielectric = new JTextField(5);
		dielectricPanel.add(dielLabel);
		dielectricPanel.add(m_dielectric);

		panel.add(dielectricPanel);

		JPanel includeLogPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		includeLogPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		includeLogPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		m_includeLog = new JCheckBox("Include log in output");
		includeLogPanel.add(m_includeLog);

		panel.add(includeLogPanel);

		m_hostname_multiChooserPanel = new MyHostChooserPanel();
		// Sets a starting host; loadSettingsFrom replaces it with the stored host string.
		m_hostname_multiChooserPanel.updateToDefaultHost();
		JPanel hostname_panel = new JPanel(new BorderLayout());
		hostname_panel.add(BorderLayout.CENTER, m_hostname_multiChooserPanel);

		super.addTab("Job control", hostname_panel);
	}

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {

		try {
			// Fallback used when the column_name key cannot be read; unless a column has this
			// exact name, the last compatible column is selected instead.
			String selColName = "** Unknown column **";
			// initialize with the Node's config
			try {
				// Every exception is swallowed, so settings without this key still load.
				selColName = settings.getString("column_name");
			} catch (Exception ex) {
			}

			// Rebuilt on each load because the input spec can differ between openings.
			m_inputColumn.removeAllItems();
			DataColumnSpec selectMe = null;
			// Only the first input port is used; with no specs the loop below is skipped and the
			// box stays empty.
			DataTableSpec specColumnName = (specs.length > 0) ? specs[0] : null;
			// Filled in place by NodeUtils with value classes converted from the model's allowed
			// type names.
			Class<? extends DataValue> filterClassesColumnName[] = new Class[PrimeEnergyNodeModel.m_allowedInputTypes.length];

			NodeUtils.convertStringToValueClassArray(PrimeEnergyNodeModel.m_allowedInputTypes,
					filterClassesColumnName);

			for (int c = 0; specColumnName != null && c < specColumnName.getNumColumns(); c++) {
				// add all compatible columns to the box.
				DataColumnSpec current = specColumnName.getColumnSpec(c);

				DataType type = current.getType();

				boolean isCompatibleCol = false;

				// Check all the column types
				for (Class<? extends DataValue> cl : filterClassesColumnName) {
					// StringValue needs an exact match on the preferred value class, not just
					// compatibility; a type compatible with StringValue but preferring another
					// value class fails this entry, and continue moves on to the next filter
					// class.
					if (cl.equals(StringValue.class)) {// if checking for StringValue then also check the value class is
														// StringValue
						if (type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true;
							break;
						}
						continue;
					} else if (type.isCompatible(cl)) {
						isCompatibleCol = true;
						break;
					}
				}

				if (!isCompatibleCol) {
					continue;
				}

				// Every compatible column is listed; a name match with the stored column also
				// marks it for selection.
				m_inputColumn.addItem(current);
				if (current.getName().equals(selColName)) {
					selectMe = current;
				}
			}
			if (selectMe != null) {
				m_inputColumn.setSelectedItem(selectMe);
			} else {
				// With no name match, the last entry is chosen; for example, three compatible
				// columns select index 2.
				int size = m_inputColumn.getItemCount();
				if (size > 0) {
					m_inputColumn.setSelectedIndex(size - 1);
					selColName = ((DataColumnSpec) m_inputColumn.getItemAt(size - 1)).getName();
				}
			}

			// Selected by string equality with the saved item text.
			m_outputColumnPanel.m_outputColStruct_ComboBox
					.setSelectedItem(settings.getString("output_column_struct"));

			String outputType = settings.getString("output_type");
			m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem(outputType);

			boolean useName = settings.getBoolean("use_output_column_name");
			m_outputColumnPanel.m_useOutput_ColumnName.setSelected(useName);
			m_outputColumnPanel.m_output_ColumnName.setText(settings.getString("output_column_name"));
			// The name field is editable only when a custom output name is turned on.
			m_outputColumnPanel.m_output_ColumnName.setEnabled(useName);

			if (!useName) {
				// With custom naming off, the stored text is replaced by the output type's default
				// column name.
				m_outputColumnPanel.m_output_ColumnName.setText(TypeObject.get(outputType).getDefaultColumnName());
			}

			m_solvationModel.setSelectedItem(settings.getString("solvation_model"));
			m_forceField.setSelectedItem(settings.getString("force_field"));

			m_useCrystalSymmetry.setSelected(settings.getBoolean("use_crystal_symmetry"));

			// The stored double is shown in Double.toString form, for example 80 appears as
			// "80.0".
			m_dielectric.setText(Double.toString(settings.getDouble("dielectric")));

			m_includeLog.setSelected(settings.getBoolean("include_log"));
			
			m_hostname_multiChooserPanel.setFromHostString(settings.getString("hostname"), logger);
			// Runs after the host string is applied, so listeners see the loaded host settings.
			m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();
		} catch (InvalidSettingsException isex) {
			// A missing or mistyped key ends here, and the dialog cannot be opened.
			throw new NotConfigurableException(isex.getMessage());
		}

		// The tab is kept if at least one row on the energy panel is visible, and removed only
		// when every row is hidden.
		Component compPanel[] = panel.getComponents();
		boolean shouldShowTab = false;
		for (int i = 0; i < compPanel.length; i++) {
			if (compPanel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}

		if (shouldShowTab) {
			// Checked first so the tab is not added twice.
			if (getTab(m_tabName) == null) {
				super.addTab(m_tabName, topPanel);
			}
		} else {
			super.removeTab(m_tabName);
		}
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		try {
			// With nothing selected this is null; the toString call then throws, the catch below
			// absorbs it, and column_name is not written.
			Object columnNameSetObject = null;
			columnNameSetObject = m_inputColumn.getSelectedItem();

			if (columnNameSetObject instanceof DataColumnSpec) {
				settings.addString("column_name", ((DataColumnSpec) columnNameSetObject).getName());
			} else {
				settings.addString("column_name", columnNameSetObject.toString());
			}
		} catch (Exception ex) { // leave input column name alone if panel not visible or any issue
		}

		settings.addString("output_column_struct",
				m_outputColumnPanel.m_outputColStruct_ComboBox.getSelectedItem().toString());
		settings.addString("output_type",
				m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem().toString());
		settings.addBoolean("use_output_column_name", m_outputColumnPanel.m_useOutput_ColumnName.isSelected());
		settings.addString("output_column_name", m_outputColumnPanel.m_output_ColumnName.getText());

		settings.addString("solvation_model",
				m_solvationModel.getSelectedItem().toString());
		settings.addString("force_field",
				m_forceField.getSelectedItem().toString());
		settings.addBoolean("use_crystal_symmetry",
				m_useCrystalSymmetry.isSelected());
		try {
			// For example, "abc" triggers InvalidSettingsException with the entered text quoted in
			// the message.
			settings.addDouble("dielectric",
					Double.parseDouble(m_dielectric.getText()));
		} catch (NumberFormatException nfe) {
			throw new InvalidSettingsException("Dielectric must be a number: \"" + m_dielectric.getText() + "\"");
		}
		settings.addBoolean("include_log", m_includeLog.isSelected());
		
		// Written in the form that setFromHostString reads back on the next load.
		settings.addString("hostname", m_hostname_multiChooserPanel.getHostString());
	}

}
