/*
 * Builds the settings dialog for the MAE expander node as a single tab holding a combo box of
 * input columns. loadSettingsFrom keeps the incoming settings and specs. It fills the combo box
 * with the first input table's columns that are compatible with Maestro, sequence or alignment
 * values, and it preselects the saved "column_name" or else the last column listed. saveSettingsTo
 * first copies the settings kept at load, then writes the chosen column's name under
 * "column_name". A resize listener pads the outer panel so the inner rows stay centred.
 */
package com.draralin.knime.node.maeexpander;

import com.draralin.knime.type.alignment.AlignmentValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.sequence.SequenceValue;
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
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

public class MAEExpanderNodeDialog extends NodeDialogPane {

	private  static final int HORIZ_SPACE=10;
	private NodeDialogPane thisObj = this;
	public JButton m_resetButton = new JButton("Reset to defaults");
	private static final int PANEL_WIDTH = 500;
	// widgets for the column name
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;
	

	/**
	 * topPanel is the component shown in the tab, and panel stacks the setting rows vertically in
	 * its centre.
	 */
	JPanel topPanel = null;
	JPanel panel = null;
	/**
	 * These flags choose which sides the resize listener pads: bottom padding on, horizontal
	 * padding on, top padding on.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	String newline = System.getProperty("line.separator");

	protected MAEExpanderNodeDialog(String title) {
		topPanel = new JPanel();
		panel = new JPanel();

		// keep the content centred by padding the outer panel on resize
		panel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// Example: topPanel 600x400 with a preferred inner size of 500x300 gives xdiff 100
				// and ydiff 100. The divisor is 2, or 4 on Windows, so the insets are 50 on each
				// side (25 on Windows).
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				int div = MAEFileUtils.isWindows ? 4 : 2;
				int botBorder = 0;
				if (hasBorderOnBottom) {
					// The bottom inset is taken before ydiff can be zeroed below, so bottom
					// padding stays even when top padding is suppressed.
					botBorder = Math.max(ydiff, 0) / div;
				}
				// When the content is larger than its container, the difference is clamped to zero
				// so EmptyBorder never gets a negative inset.
				if (hasNoTopBorder || ydiff < 0) {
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

		// Zero insets until the first resize event computes real padding.
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// "Center" is the same constraint string as BorderLayout.CENTER.
		topPanel.add("Center", panel);
		// loadSettingsFrom may later remove this tab and re-add it under the same title.
		super.addTab("MAEExpander", topPanel);

		
		// column name widgets
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		// The items are DataColumnSpec objects rather than strings, so this renderer is what
		// displays them.
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);
		
		
		// reset button add listener

		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
			}
		});
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);

	}

	/**
	 * Kept from the last load so saveSettingsTo can carry over settings this dialog does not edit.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec specs[]) throws NotConfigurableException {
		_settings = settings;
		_specs = specs;

		// Used when "column_name" is absent and getString throws, so no real column matches it.
		String selColName_columnName = "** Unknown column **";
			try {
				selColName_columnName = settings.getString("column_name");
			} catch (Exception e) {
			}

			// Cleared on every load so reopening the dialog does not pile up duplicate entries.
			m_columnName_ComboBox.removeAllItems();

			DataColumnSpec selectMe_columnName = null;

			// Only the first input port's spec is scanned; with no spec the combo box stays empty.
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
			
			Class m_filterClasses_columnName[] = new Class[] { MaestroValue.class, SequenceValue.class, AlignmentValue.class };
			for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					boolean isCompatibleCol = false;
					if (cl.equals(StringValue.class)) // if StringValue then can
														// only handle if
														// PreferredValuClass
														// exactly matches
					{
						if (type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true;
						}
					} else if (type.isCompatible(cl)) {
						isCompatibleCol = true;
					}

					if (isCompatibleCol) {
						m_columnName_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName)) {
							selectMe_columnName = current;
						}
						// Stops at the first matching filter class, so a column is listed only
						// once even if it fits several.
						break;
					}
				}

			}
			// Example: columns A (Maestro), B (string), C (sequence) list as [A, C]. A saved "A"
			// selects A, while a saved "X" falls back to C, the last entry.
			if (selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
				}
			}


		// Set up the tabs 	// MAEExpander tab
		Component[] comp_panel = panel.getComponents();
		// The tab is shown only if at least one row component in panel is visible.
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}

		if (shouldShowTab) {
			// The getTab check stops a second tab with the same title being added on a repeat
			// load.
			if (getTab("MAEExpander") == null) {
				super.addTab("MAEExpander", topPanel);
			}
		} else {
			super.removeTab("MAEExpander");
		}

	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		// copy the settings
		if (_settings != null) {
			// The copy is made first so the column name added next replaces any copied
			// "column_name".
			_settings.copyTo(settings);
		}

		// save the column name
		try {
			Object columnName_setObject = null;
			// An editable combo box is read from its editor; otherwise the selected item is used.
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}

			// Column specs are stored by name, and any other object by its toString value.
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString("column_name", ((DataColumnSpec) columnName_setObject).getName());
			} else {
				settings.addString("column_name", columnName_setObject.toString());
			}
		} catch (Exception e) {
		}

	}

}
