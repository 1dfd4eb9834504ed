/*
 * Builds the configuration dialog for PLS prediction and moves its choices between the dialog and
 * the node settings. The constructor stacks a model-column selector, a title-column combo, an
 * include-input checkbox and a Y-column combo onto the superclass panel, then adds a job control
 * tab. loadSettingsFrom fills both combos from the input table spec, keeping only string columns
 * for titles and numeric columns for Y, and reselects the saved names. saveSettingsTo first copies
 * the settings last loaded, then lets the superclass and this dialog write their keys, so loading
 * must run before saving for the copied keys to be present.
 */
package com.draralin.knime.node.plsmodelprediction;

import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * <code>NodeDialog</code> for the "PLSModelPredictionNode" node.
 * 
 */
public class PLSModelPredictionNodeDialog extends SchrodNodeDialogPane {
	// storage for the settings
	private JCheckBox m_includeInput;
	private JPanel m_columnTitleName_panel;
	private JLabel m_columnTitleName_label;
	/**
	 * Holds DataColumnSpec items only, added in loadSettingsFrom from the string-compatible
	 * columns of the input spec.
	 */
	private JComboBox m_columnTitleName_ComboBox;
	private JPanel m_yColumn_panel;
	private JComboBox m_yColumn_ComboBox;

	/**
	 * New pane for configuring the node dialog.
	 */
	protected PLSModelPredictionNodeDialog(String title) {
		super("PLSModelPrediction");
		logger = NodeLogger.getLogger(PLSModelPredictionNodeDialog.class);
		
		// The superclass adds a selector for the column that carries the PLS model, limited to the
		// model's allowed input types.
		addInputColumn( PLSModelPredictionNodeModel.m_allowedInputTypes,"Column containing PLS model:");

		// COLUMN SELECTION components:
		m_columnTitleName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnTitleName_label = new JLabel("Column containing structure titles:");
		m_columnTitleName_ComboBox = new JComboBox();
		// The renderer shows each DataColumnSpec item by its column name instead of its toString
		// form.
		m_columnTitleName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnTitleName_ComboBox.setMinimumSize(new Dimension(100,25));
		m_columnTitleName_ComboBox.setMaximumSize(new Dimension(200,25));
		m_columnTitleName_panel.add(m_columnTitleName_label);
		m_columnTitleName_panel.add(m_columnTitleName_ComboBox);
		// Panels are added to the superclass panel in this order, so the title row follows the
		// model-column selector.
		this.panel.add(m_columnTitleName_panel);

		// INCLUDE INPUT COLUMNS components:
		JPanel includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_includeInput = new JCheckBox();
		includeInput_panel.add(m_includeInput);
		includeInput_panel.add(new JLabel("Include input columns in output data"));
		this.panel.add(includeInput_panel);

		// COLUMN SUBSET COMPONENTS:
		JPanel variable_panel = new JPanel();
		// A vertical box keeps the "Y variable" label row above the combo row, both inside one
		// etched border.
		variable_panel.setLayout(new BoxLayout(variable_panel, BoxLayout.Y_AXIS));
		variable_panel.setBorder(BorderFactory.createEtchedBorder());
		
		JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
		panel1.add(new JLabel("Y variable"));
		
		variable_panel.add(panel1);
		m_yColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_yColumn_ComboBox = new JComboBox();
		m_yColumn_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_yColumn_ComboBox.setMinimumSize(new Dimension(100,25));
		m_yColumn_ComboBox.setMaximumSize(new Dimension(200,25));
		m_yColumn_panel.add(m_yColumn_ComboBox);
		variable_panel.add(m_yColumn_panel);
		this.panel.add(variable_panel);

		addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
	}
	
	/**
	 * Settings object last passed to loadSettingsFrom; it stays null until the dialog has been
	 * loaded once.
	 */
	private NodeSettingsRO _settings = null;

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
		// save settings here for use when saving the settings.
		_settings = settings;
		
		try {
			// The superclass reads its own keys before this dialog reads the column choices.
			super.loadSettingsFrom(settings, specs);

			// Get column to output:
			String selColName = "** Unknown column **";
			try {
				// If the key is absent or cannot be read, the fallback name is kept and the
				// selection rules below decide.
				selColName = settings.getString(PLSModelPredictionNodeModel.CFG_TITLE_COLUMN_NAME);
			}catch (Exception exc) {
			}
			m_columnTitleName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnTitleName = null;
			// Both combos read the same input spec; when it is null the loop adds nothing and the
			// title combo stays empty.
			DataTableSpec spec_columnTitleName = ( specs.length>0 ? specs[1]:null);
			Class<? extends DataValue> m_filterClasses_columnTitleName[] = (Class<? extends DataValue>[]) (new Class[] {StringValue.class} );
			for (int c = 0; spec_columnTitleName!=null && c < spec_columnTitleName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnTitleName.getColumnSpec(c);
				DataType type = current.getType();
				boolean isCompatibleCol = false;
				// A column is kept if its type is compatible with any one of the listed value
				// classes.
				for( Class<? extends DataValue> cl : m_filterClasses_columnTitleName ){
					if (type.isCompatible(cl)) {
						isCompatibleCol = true;
						break;
					}
				}
				if (isCompatibleCol == false) { continue; }
				m_columnTitleName_ComboBox.addItem(current);
				if (current.getName().equals(selColName)) {
					selectMe_columnTitleName = current;
				}
			}
			// A saved name that is found is reselected; otherwise the last compatible column wins,
			// e.g. string columns A, B, C with no match selects C, and with no string columns
			// nothing is selected.
			if (selectMe_columnTitleName != null) {
				m_columnTitleName_ComboBox.setSelectedItem(selectMe_columnTitleName);
			} else {
				int s = m_columnTitleName_ComboBox.getItemCount();
				if (s > 0) {
					m_columnTitleName_ComboBox.setSelectedIndex((s - 1));
					selColName = ((DataColumnSpec) m_columnTitleName_ComboBox.getItemAt((s - 1))).getName();
				}
			}
			
			// get the including of the input columns
			m_includeInput.setSelected(settings.getBoolean(PLSModelPredictionNodeModel.CFG_INCLUDE_INPUT));
			
			// Get column to output:
			String selColName_yColumn = "** Unknown column **";
			try {
				selColName_yColumn = settings.getString(PLSModelPredictionNodeModel.CFG_Y_COLUMN);
			}catch (Exception exc) {
			}
			m_yColumn_ComboBox.removeAllItems();
			// The placeholder is always the first item, so Y can be left unset even when the spec
			// has no numeric columns.
			m_yColumn_ComboBox.addItem("<none selected>");
			DataColumnSpec selectMe_yColumn = null;
			DataTableSpec spec_yColumn = ( specs.length>0 ? specs[1]:null);
			// Columns compatible with IntValue or DoubleValue qualify as Y candidates.
			Class<? extends DataValue> m_filterClasses_yColumn[] = (Class<? extends DataValue>[]) (new Class[] {IntValue.class, DoubleValue.class} );
			for (int c = 0; spec_yColumn!=null && c < spec_yColumn.getNumColumns(); c++) {
				DataColumnSpec current = spec_yColumn.getColumnSpec(c);
				DataType type = current.getType();
				boolean isCompatibleCol = false;
				for( Class<? extends DataValue> cl : m_filterClasses_yColumn ){
					if (type.isCompatible(cl)) {
						isCompatibleCol = true;
						break;
					}
				}
				if (isCompatibleCol == false) { continue; }
				m_yColumn_ComboBox.addItem(current);
				if (current.getName().equals(selColName_yColumn)) {
					selectMe_yColumn = current;
				}
			}
			if (selectMe_yColumn != null) {
				m_yColumn_ComboBox.setSelectedItem(selectMe_yColumn);
			} else {
				// Unlike the title combo, an unmatched saved name falls back to the placeholder
				// instead of to a column.
				m_yColumn_ComboBox.setSelectedItem("<none selected>");
			}

		} catch (InvalidSettingsException ex) {
			// An InvalidSettingsException from the superclass or from reading the include-input
			// flag is reported as NotConfigurableException.
			throw new NotConfigurableException(ex.getMessage());
		}
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {

		// use settings from loadSettings first.
		
		if (_settings != null) {
			// Copying the loaded settings first means keys this dialog does not write keep their
			// loaded values.
			_settings.copyTo(settings);
		}
		// The superclass writes its own keys before this dialog adds the column choices and the
		// checkbox.
		super.saveSettingsTo(settings);

		// store the column selection:
		try {
			Object columnTitleName_setObject = null;
			// for editable combobox we want the text as a string, not a DataColumnSpec
			if (m_columnTitleName_ComboBox.isEditable()){
				// These combos are never made editable in this class, so the selected-item branch
				// is the one that runs.
				columnTitleName_setObject = m_columnTitleName_ComboBox.getEditor().getItem();
			}
			else {
				columnTitleName_setObject = m_columnTitleName_ComboBox.getSelectedItem();
			}
			// A DataColumnSpec is stored by its name, which loadSettingsFrom later matches against
			// the spec's column names.
			if (columnTitleName_setObject instanceof DataColumnSpec) {
				settings.addString(PLSModelPredictionNodeModel.CFG_TITLE_COLUMN_NAME, ((DataColumnSpec)columnTitleName_setObject).getName());
			} else {
				settings.addString(PLSModelPredictionNodeModel.CFG_TITLE_COLUMN_NAME, columnTitleName_setObject.toString());
			}
		} catch (Exception e) {
		}

		// store the including of the input columns:
		settings.addBoolean(PLSModelPredictionNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());

		// store the column selection:
		try {
			Object yColumn_setObject = null;
			// for editable combobox we want the text as a string, not a DataColumnSpec
			if (m_yColumn_ComboBox.isEditable()){
				yColumn_setObject = m_yColumn_ComboBox.getEditor().getItem();
			}
			else {
				yColumn_setObject = m_yColumn_ComboBox.getSelectedItem();
			}
			if (yColumn_setObject instanceof DataColumnSpec) {
				settings.addString(PLSModelPredictionNodeModel.CFG_Y_COLUMN, ((DataColumnSpec)yColumn_setObject).getName());
			} else {
				settings.addString(PLSModelPredictionNodeModel.CFG_Y_COLUMN, yColumn_setObject.toString());
			}
		} catch (Exception e) {
		}

	}
}
