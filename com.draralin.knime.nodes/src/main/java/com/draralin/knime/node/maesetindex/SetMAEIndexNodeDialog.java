package com.draralin.knime.node.maesetindex;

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

/**
 * <code>NodeDialog</code> for the "SetMAEIndex" Node.
 * 
 */
public class SetMAEIndexNodeDialog extends NodeDialogPane {
	// Used for horizontal spac in dialog boxes
	private static final int HORIZ_SPACE = 10;
	private static final int PANEL_WIDTH = 500;
	private NodeDialogPane thisObj = this;
	// Reset button -- distributed to each panel
	public JButton m_resetButton = new JButton("Reset to defaults");
	// columnName
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;
	// General vars
	JPanel topPanel = null;
	JPanel panel = null;
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	String newline = System.getProperty("line.separator");

	/**
	 * Builds one tab with a combo box listing the input columns of Maestro, sequence or alignment
	 * type.
	 */
	protected SetMAEIndexNodeDialog(String title) {
		// panel to use when we add components to the main dialog
		topPanel = new JPanel();
		panel = new JPanel();
		// Listener to make sure we can have symetric displayment of components,
		// even when one is greater than the window
		panel.addComponentListener(new ComponentAdapter() {
			// Pads topPanel with empty borders so the panel sits centred. Example, not on Windows
			// (div 2): window 600x400, panel 400x200 gives 100 on the top, left, right and bottom.
			// On Windows (div 4) each is 50.
			public void componentResized(ComponentEvent e) {
				// determine extra space in window left over from panel
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				int div = (MAEFileUtils.isWindows) ? 4 : 2;

				int botBorder = 0;
				if (hasBorderOnBottom)
					botBorder = Math.max(ydiff, 0) / div;

				// An oversized panel gets no top or side padding rather than a negative one.
				if (hasNoTopBorder || ydiff < 0)
					ydiff = 0;

				if (xdiff < 0)
					xdiff = 0;

				// reset the border of components to center panel in window
				if (hasNoXBorder)
					topPanel.setBorder(new EmptyBorder(ydiff / div, 0,
							botBorder, 0));
				else
					topPanel.setBorder(new EmptyBorder(ydiff / div,
							xdiff / div, botBorder, xdiff / div));
			}
		});
		// Reset the border of our top-most (nesting) panel.
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add(BorderLayout.CENTER, panel);
		// The tab is added here. loadSettingsFrom later removes it or adds it back depending on
		// visible components.
		super.addTab("SetMAEIndex", topPanel);

		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);

		// the reset button currently does nothing
		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});
		// Make the button on its own panel
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
	}

	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	@SuppressWarnings("unchecked")
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		// Kept so saveSettingsTo can carry over keys this dialog does not edit.
		_settings = settings;
		_specs = specs;

		// Matches no real column, so the fallback selection applies when "column_name" is missing.
		String selColName_columnName = "** Unknown column **";
			try {
				selColName_columnName = settings.getString("column_name");
			} catch (Exception e) {
				// If there's a problem, use the hard-coded default
			}
			m_columnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null;
			DataTableSpec spec_columnName = (specs.length > 0) ? specs[0]
					: null;
			// Run through the spec and check each entry. If it matches a type
			// we expect, add it to list
			Class<? extends DataValue>[] m_filterClasses_columnName = (Class<? extends DataValue>[]) new Class[] {
					MaestroValue.class, SequenceValue.class,
					AlignmentValue.class };

			// The loop condition also covers the case of no input spec.
			for (int c = 0; spec_columnName != null
					&& c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				// if the current column is one we're allowed to use, add it to
				// the list
				DataType type = current.getType();
				// look through all the possible classes we allow
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					boolean isCompatibleCol = false;
					// check if dest type is string
					if (cl.equals(StringValue.class)) {
						if (type.getPreferredValueClass().equals(cl))
							isCompatibleCol = true;
					} else if (type.isCompatible(cl))
						isCompatibleCol = true;
					// do we match this class?
					if (isCompatibleCol) {
						m_columnName_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName))
							selectMe_columnName = current;
						// Stop after the first matching class so a column is listed only once.
						break;
					}
				}
			}
			if (selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				// With no saved match, the last compatible column is selected. An empty list
				// leaves nothing selected.
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox
							.getItemAt(size - 1)).getName();
				}
			}
		// The tab is shown only if at least one component on the panel is visible.
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		if (shouldShowTab) {
			// Checked first so the tab is never added twice.
			if (getTab("SetMAEIndex") == null) {
				super.addTab("SetMAEIndex", topPanel);
			}

		} else {
			super.removeTab("SetMAEIndex");
		}
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
		// Add previous entries
		if (_settings != null)
			_settings.copyTo(settings);
		// With nothing selected, toString on null throws. The catch then skips "column_name", and
		// the next load falls back to the placeholder.
		try {
			Object columnName_setObject = null;
			// An editable combo holds typed text in its editor, not in the selection.
			if (m_columnName_ComboBox.isEditable())
				columnName_setObject = m_columnName_ComboBox.getEditor()
						.getItem();
			else
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			// Typed text is stored through its toString.
			if (columnName_setObject instanceof DataColumnSpec)
				settings.addString("column_name",
						(((DataColumnSpec) columnName_setObject).getName()));
			else
				settings.addString("column_name",
						columnName_setObject.toString());
		} catch (Exception e) {
			// DEFAULTS WILL BE USED INSTEAD
		}

	}
}
