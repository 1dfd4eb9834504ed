/*
 * Builds the settings tab for a node that converts a fingerprint column to a bit vector. The tab
 * holds a column chooser that lists only columns compatible with FingerPrintValue, two percentage
 * text fields and four check boxes. loadSettingsFrom fills the chooser from the first input spec
 * and shows the stored fractions multiplied by 100. saveSettingsTo first copies the settings kept
 * from the last load, then overwrites its own keys, dividing the percentages by 100. Check-box
 * listeners keep the enabled states consistent, and a resize listener pads the outer panel so the
 * inner panel stays centered.
 */
package com.draralin.knime.node.fptobv;

import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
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
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/***
 *
 * Config Dialog for the FingerPrintToBitVector
 *
 */
public class FingerPrintToBitVectorNodeDialog extends NodeDialogPane {
	private NodeDialogPane thisObj = this;
	public JButton m_resetButton = new JButton("Reset to defaults");
	private static final int HORIZ_SPACE = 10;
	private static final int PANEL_WIDTH = 500;
	JPanel topPanel = null;
	JPanel panel = null;
	/**
	 * These three flags are read only by the resize listener: bottom padding is added only while
	 * hasBorderOnBottom is true, and the other two suppress the side and top padding.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	String newline = System.getProperty("line.separator");

	/**
	 * Constructor for class FingerPrintToBitVectorNodeDialog.
	 */
	@SuppressWarnings("serial")
	protected FingerPrintToBitVectorNodeDialog(String title) {
		
		// Instantiate members
		topPanel = new JPanel();
		panel = new JPanel();

		// When the inner panel is resized, pad the border of the
		// top panel on the sides/top/bottom to keep the inner
		// panel centered.
		panel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// The preferred size of the inner panel is compared with the real size of the
				// outer panel, and the slack is split by div. Example: an outer panel of 600x400
				// and a preferred size of 500x300 on a non-Windows system give xdiff 100 and ydiff
				// 100, so each border is 50. On Windows div is 4, so each border is 25.
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				int div = (MAEFileUtils.isWindows) ? 4 : 2;
				// botBorder is taken from ydiff before the top clamp below, so hasNoTopBorder
				// removes only the top padding. A negative ydiff gives a bottom of 0 through
				// Math.max.
				int botBorder = 0;
				if (hasBorderOnBottom) {
					botBorder = Math.max(0, ydiff / div);
				}
				if (hasNoTopBorder || (ydiff < 0)) {
					ydiff = 0;
				}
				if (xdiff < 0) {
					xdiff = 0;
				}
				if (hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
				} else {
					topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
				}
			}
		});

		// Starts with no padding; the listener sets the real border on the first resize.
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// The string "Center" is the same constraint as BorderLayout.CENTER, so the inner panel
		// fills whatever space the border leaves.
		topPanel.add("Center", panel);
		
		// Create the top level node tab
		super.addTab("FingerPrintToBitVector", topPanel);


		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		// ComboBox renderer.  This allows for a specialized rendering appropriate for the datatype
		// of the DataColumnSpec.
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		// Caps the chooser height at 25 and its width between 100 and 200, so long column names do
		// not widen the row.
		m_columnName_ComboBox.setMinimumSize(new Dimension(100,25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200,25));
		
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);
		
		omitLess_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		omitLess_label = new JLabel("Omit bits that are set by less than fraction");
		omitLess_panel.add(omitLess_label);
		m_omitLess = new JTextField(15);
		omitLess_panel.add(m_omitLess);
		panel.add(omitLess_panel);
		
		omitMore_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		omitMore_label = new JLabel("Omit bits that are set by more than fraction");
		omitMore_panel.add(omitMore_label);
		m_omitMore = new JTextField(15);
		omitMore_panel.add(m_omitMore);
		panel.add(omitMore_panel);
		
		omitInSingle_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		omitInSingle_label = new JLabel("Omit bits only set in single molecule");
		omitInSingle_panel.add(omitInSingle_label);
		m_omitInSingle = new JCheckBox();
		omitInSingle_panel.add(m_omitInSingle);
		panel.add(omitInSingle_panel);
		
		omitSetInAll_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		omitSetInAll_label = new JLabel("Omit bits set in all molecules");
		omitSetInAll_panel.add(omitSetInAll_label);
		m_omitSetInAll = new JCheckBox();
		omitSetInAll_panel.add(m_omitSetInAll);
		panel.add(omitSetInAll_panel);
		
		forceBinary_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		forceBinary_label = new JLabel("Force Binary Representation");
		forceBinary_panel.add(forceBinary_label);
		m_forceBinary = new JCheckBox();
		forceBinary_panel.add(m_forceBinary);
		panel.add(forceBinary_panel);
		
		denseFP_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		denseFP_label = new JLabel("Include bits that are unset in all molecules");
		denseFP_panel.add(denseFP_label);
		m_denseFP = new JCheckBox();
		denseFP_panel.add(m_denseFP);
		panel.add(denseFP_panel);
		
		// Narrows both fields to 5 columns, replacing the width of 15 given when they were
		// created.
		m_omitLess.setColumns(5);
		m_omitMore.setColumns(5);
		
		omitLess_panel.add(new JLabel("%"));
		omitMore_panel.add(new JLabel("%"));
		
		// A check on "single molecule" makes the lower-fraction field pointless, so that field is
		// editable only while both this box and the dense box are cleared. The non-short-circuit &
		// gives the same result as && here.
		m_omitInSingle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_omitLess.setEnabled(!m_omitInSingle.isSelected() & !m_denseFP.isSelected());
			}
		});
		
		m_omitSetInAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_omitMore.setEnabled(!m_omitSetInAll.isSelected() & !m_denseFP.isSelected());
			}
		});
		
		// Selecting dense output disables every omit option: both fields and both omit check
		// boxes. Clearing it re-enables each field only if its matching omit box is still clear.
		m_denseFP.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_omitLess.setEnabled(!m_omitInSingle.isSelected() & !m_denseFP.isSelected());
				m_omitMore.setEnabled(!m_omitSetInAll.isSelected() & !m_denseFP.isSelected());
				m_omitInSingle.setEnabled(!m_denseFP.isSelected());
				m_omitSetInAll.setEnabled(!m_denseFP.isSelected());
				
			}
		});
		
		// Sets the starting enabled state before any settings exist. It is repeated after loading
		// because setSelected does not fire ActionListeners.
		m_omitLess.setEnabled(!m_omitInSingle.isSelected() & !m_denseFP.isSelected());
		m_omitMore.setEnabled(!m_omitSetInAll.isSelected() & !m_denseFP.isSelected());
		m_omitInSingle.setEnabled(!m_denseFP.isSelected());
		m_omitSetInAll.setEnabled(!m_denseFP.isSelected());
		
		/**
		 * Reset the values back to all defaults.
		 * The fraction fields are shown as percentages.
		 */
		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both values are percentages and are saved as fractions, so the defaults become
				// 0.0 and 1.0.
				m_omitLess.setText("0.00");
				m_omitMore.setText("100.00");
				m_omitInSingle.setSelected(false);
				m_omitSetInAll.setSelected(false);
				m_forceBinary.setSelected(false);
				m_denseFP.setSelected(false);
			}
		});
		
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
	}
	
	/* Settings and specs objects used for over-writing the settings values after this tab is loaded. */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {
		// Kept so that saveSettingsTo can carry over every stored key, including keys this dialog
		// has no widget for.
		_settings = settings;
		_specs = specs;

		// Stash the columnName value for processing after the model is updated.
		String selColName_columnName = "** Unknown column **";

		// The column-name lookup has its own catch. If that key is missing, the placeholder stays,
		// matches no column, and the last listed column is selected. A missing fraction or flag
		// key raises InvalidSettingsException, which becomes NotConfigurableException.
		try {
			try {
				selColName_columnName = settings.getString(FingerPrintToBitVectorNodeModel.CFG_COLUMN_NAME);
			} catch (Exception e) {
			}
			/*
			 * For columnName the Combo Box load is driven by the specs
			 * information.
			 */
			m_columnName_ComboBox.removeAllItems();

			DataColumnSpec selectMe_columnName = null;
			// Get the specs
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;

			// FingerPrintValue is the only class in this filter, so the else branch below decides:
			// a column is listed when its type is compatible with FingerPrintValue.
			Class[] m_filterClasses_columnName = {FingerPrintValue.class};

			// Load the column names into the ComboBox
			for (int c = 0; ((spec_columnName != null) && (c< spec_columnName.getNumColumns())); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();

				boolean isCompatibleCol = false;
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					if (cl.equals(StringValue.class)) {
						// this looks OK, but is 'bad'. E.g. int cells are string compatible.
						// if we have an int cell, treat as number.
						if (type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true;
							break;
						}
					} else {
						if (type.isCompatible(cl)) {
							isCompatibleCol = true;
							break;
						}
					}
				}
				if (!isCompatibleCol) {
					continue;
				}
				m_columnName_ComboBox.addItem(current);
				if (current.getName().equals(selColName_columnName)) {
					selectMe_columnName = current;
				}
			}
			// Example: the first spec has A (fingerprint), B (int) and C (fingerprint), so only A
			// and C are listed. A saved name of "A" selects A; a missing or unknown name selects
			// C, the last listed column. With no spec, or no compatible column, nothing is
			// selected.
			if (selectMe_columnName != null) {
				// If there was a preselected column name item,
				// then make it selected here.
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				// Otherwise just select the last item in the
				// list. This is used for setting default
				// selection when a user brings up a configDialog
				// for the first time.
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
				}
			}

			// Load the rest of the settings
			
			m_omitLess.setText(settings.getString(FingerPrintToBitVectorNodeModel.CFG_OMIT_LESS));
			m_omitMore.setText(settings.getString(FingerPrintToBitVectorNodeModel.CFG_OMIT_MORE));
			m_omitInSingle.setSelected(settings.getBoolean(FingerPrintToBitVectorNodeModel.CFG_OMIT_IN_SINGLE));
			m_omitSetInAll.setSelected(settings.getBoolean(FingerPrintToBitVectorNodeModel.CFG_OMIT_SET_IN_ALL));
			m_forceBinary.setSelected(settings.getBoolean(FingerPrintToBitVectorNodeModel.CFG_FORCE_BINARY));
			m_denseFP.setSelected(settings.getBoolean(FingerPrintToBitVectorNodeModel.DENSE_FP));
			// The enabled states are refreshed by hand, because the setSelected calls above do not
			// trigger the listeners.
			m_omitLess.setEnabled(!m_omitInSingle.isSelected() & !m_denseFP.isSelected());
			m_omitMore.setEnabled(!m_omitSetInAll.isSelected() & !m_denseFP.isSelected());
			m_omitInSingle.setEnabled(!m_denseFP.isSelected());
			m_omitSetInAll.setEnabled(!m_denseFP.isSelected());
			// Replaces the raw fraction text set just above with its percentage. A stored "0.05"
			// is shown as 5.0, and "1.0" as 100.0.
			double oL = 100 * Double.valueOf(settings.getString(FingerPrintToBitVectorNodeModel.CFG_OMIT_LESS));
			m_omitLess.setText(String.valueOf(oL));
			double oM = 100 * Double.valueOf(settings.getString(FingerPrintToBitVectorNodeModel.CFG_OMIT_MORE));
			m_omitMore.setText(String.valueOf(oM));

		} catch (InvalidSettingsException ex) {
			// error handling
			throw new NotConfigurableException(ex.getMessage());
		}

		/* If None of the panels have any configurables, hide the whole tab */
		Component[] comp_panel = panel.getComponents();
		// Nothing in this class hides a row panel, so the tab stays shown. The removal branch
		// applies only if some row is made invisible.
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		if (shouldShowTab) {
			// Adds the tab back if an earlier load removed it.
			if (getTab("FingerPrintToBitVector") == null) {
				// then add it
				super.addTab("FingerPrintToBitVector", topPanel);
			}
		} else {
			// otherwise remove it
			super.removeTab("FingerPrintToBitVector");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// Copy the previously loaded settings into the output settings...
		if (_settings != null) {
			// The copy must come first, so that the add calls below replace the copied values for
			// this dialog's keys.
			_settings.copyTo(settings);
		}
		
		// Write the values out, (over-writing any existing entries from _settings above.

		try
		{
			// An editable chooser reports its editor text; otherwise the selected item is used. A
			// DataColumnSpec is stored by its name and anything else by toString. With no
			// selection, toString on null throws, and the empty catch leaves the key as copied
			// from the loaded settings, or absent.
			Object columnName_setObject = null;
			if(m_columnName_ComboBox.isEditable())
			{
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			}
			else
			{
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}

			if(columnName_setObject instanceof DataColumnSpec)
				settings.addString(FingerPrintToBitVectorNodeModel.CFG_COLUMN_NAME, 
					((DataColumnSpec)columnName_setObject).getName());
			else
				settings.addString(FingerPrintToBitVectorNodeModel.CFG_COLUMN_NAME, 
					columnName_setObject.toString());
		}
		catch(Exception e)
		{
		}
		// These two keys are written again below as fractions. The raw percentage text written
		// here is what remains if parsing throws.
		settings.addString(FingerPrintToBitVectorNodeModel.CFG_OMIT_LESS, m_omitLess.getText());
		settings.addString(FingerPrintToBitVectorNodeModel.CFG_OMIT_MORE, m_omitMore.getText());
		settings.addBoolean(FingerPrintToBitVectorNodeModel.CFG_OMIT_IN_SINGLE, m_omitInSingle.isSelected());
		settings.addBoolean(FingerPrintToBitVectorNodeModel.CFG_OMIT_SET_IN_ALL, m_omitSetInAll.isSelected());
		settings.addBoolean(FingerPrintToBitVectorNodeModel.CFG_FORCE_BINARY, m_forceBinary.isSelected());
		settings.addBoolean(FingerPrintToBitVectorNodeModel.DENSE_FP, m_denseFP.isSelected());
		// The percentage is converted back to a fraction: "5" becomes "0.05". Text that is not a
		// number makes saveSettingsTo throw InvalidSettingsException.
		try {
		double oL = Double.valueOf(m_omitLess.getText())/100;
		settings.addString(FingerPrintToBitVectorNodeModel.CFG_OMIT_LESS, String.valueOf(oL));
		double oM = Double.valueOf(m_omitMore.getText())/100;
		settings.addString(FingerPrintToBitVectorNodeModel.CFG_OMIT_MORE, String.valueOf(oM));
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Omit value is not a number: " + e.getMessage());
		}
	}

	//
	// Panel members for all parameters.
	//
	// General order is : action, label, panel

	// columnName (unique)
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	/**
	 * Holds DataColumnSpec items drawn by DataColumnSpecListCellRenderer, and is refilled on every
	 * call to loadSettingsFrom.
	 */
	private JComboBox m_columnName_ComboBox;
	
	// omitLess 
	private JTextField m_omitLess;
	private JLabel omitLess_label;
	JPanel omitLess_panel;
	
	// omitMore 
	private JTextField m_omitMore;
	private JLabel omitMore_label;
	JPanel omitMore_panel;
	
	// omitInSingle 
	private JCheckBox m_omitInSingle;
	private JLabel omitInSingle_label;
	JPanel omitInSingle_panel;
	
	// omitSetInAll
	private JCheckBox m_omitSetInAll;
	private JLabel omitSetInAll_label;
	JPanel omitSetInAll_panel;
	
	// forceBinary
	private JCheckBox m_forceBinary;
	private JLabel forceBinary_label;
	JPanel forceBinary_panel;
	
	// denseFP
	private JCheckBox m_denseFP;
	private JLabel denseFP_label;
	JPanel denseFP_panel;
}
