package com.draralin.knime.node.matrixtocsv;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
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
 * Custom Dialog pane for the 'MatrixToCSVNodeModel' node.
 * 
 */
public class MatrixToCSVNodeDialog extends NodeDialogPane {
	/**
	 * Horizontal gap value; not referenced by the layout code below.
	 */
	private static final int HORIZ_SPACE = 10;

	private static final int PANEL_WIDTH = 500;

	private NodeDialogPane thisObj = this;

	public JButton m_resetButton = new JButton("Reset to defaults");

	/** columnName */
	private JPanel m_columnName_panel;

	private JLabel m_columnName_label;

	private JComboBox m_columnName_ComboBox;

	/**
	 * Constructor - creates a tab containing the dialog pane.
	 * 
	 * @param title
	 */
	protected MatrixToCSVNodeDialog(String title) {
		super();

		topPanel = new JPanel();
		panel = new JPanel();

		/** reset placement of dialog panel inside the top panel */
		panel.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent e) {
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();

				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				// Spare space is split by div, so on Windows each side gets a quarter of it and
				// elsewhere half. Example: topPanel 600 wide and panel preferring 500 gives xdiff
				// 100, so 50 px per side, or 25 px on Windows.
				int div = MAEFileUtils.isWindows ? 4 : 2;
				int botBorder = 0;

				/**
				 * some tabs have a border at the bottom, and others don't
				 */
				if (hasBorderOnBottom) {
					// Bottom padding is taken from ydiff before the clamp below, so hasNoTopBorder
					// does not zero it.
					botBorder = Math.max(ydiff, 0) / div;
				}

				/**
				 * some tabs have a border at the top, and others don't
				 */
				if (hasNoTopBorder || ydiff < 0) {
					// A negative difference means the panel wants more room than it has; clamping
					// keeps EmptyBorder insets at zero or more.
					ydiff = 0;
				}

				/**
				 * some tabs have a border on the sides, and others don't
				 */
				if (xdiff < 0) {
					xdiff = 0;
				}

				if (hasNoXBorder) {
					// Only vertical padding is applied; the panel fills the full width.
					topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
				} else {
					topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
				}
			} // componentResized

		} /** end of anonymous class definition */
		); /** component listener installed on panel */

		// No padding until the first resize event computes it.
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// The panel sits in the centre of a BorderLayout, so the border insets set on resize push
		// it toward the middle.
		topPanel.add("Center", panel);
		// This title must match the one used by getTab and removeTab in loadSettingsFrom.
		super.addTab("MatrixToCSV", topPanel);

		/** --- set up fields --- */
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();

		// Items are DataColumnSpec objects, not strings; this renderer draws them as column
		// entries.
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());

		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));

		/** set up combo box */
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);

		/** add to dialog panel */
		panel.add(m_columnName_panel);

		/** --- */

		/** add reset button with listener */
		m_resetButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
			}

		} /** end anonymous class definition */
		); /** end of action listener */

		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);

	} /** end constructor */

	JPanel topPanel = null;

	JPanel panel = null;

	boolean hasBorderOnBottom = true;

	boolean hasNoXBorder = false;

	boolean hasNoTopBorder = false;

	String newline = System.getProperty("line.separator");

	private NodeSettingsRO _settings = null;

	private DataTableSpec[] _specs = null;

	/**
	 * Load local variables from NodeSettings object (default or earlier settings
	 * from last dialog instance) and update dialog panel.
	 * 
	 * @param settings
	 * @param specs
	 * @throws NotConfigurableException
	 */
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		/** keep a reference to settings */
		_settings = settings;
		_specs = specs;

		// Fallback when column_name is not stored. The column loop then finds no match, so the
		// last compatible column is selected.
		String selColName_columnName = "** Unknown column **";

			/** columnName */
			try {

				// A missing or unreadable key leaves the fallback name in place.
				selColName_columnName = settings.getString("column_name");
			} catch (Exception ex) {
			}

			// Rebuilt on every load so columns from an earlier input spec do not linger.
			m_columnName_ComboBox.removeAllItems();

			DataColumnSpec selectMe_columnName = null;
			// With no input spec the loop is skipped and the list stays empty.
			DataTableSpec spec_columnName = (specs.length > 0 ? specs[0] : null);

			// Only columns compatible with CanvasMatrixValue are offered.
			Class[] m_filterClasses_columnName = { CanvasMatrixValue.class };

			for (int c = 0; spec_columnName != null && (c < spec_columnName.getNumColumns()); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();

				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					boolean isCompatibleCol = false;

					// For StringValue the preferred value class must match exactly, not just be
					// compatible. With the current filter list this branch is not taken.
					if (cl.equals(StringValue.class)) {
						// If the StringValue filter is used, only columns whose preferred value
						// class is StringValue are included in the choice list.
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
						// Stop at the first matching filter so a column is listed only once.
						break;
					}
				}
			} // for

			if (selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else { // select last (default) item

				int size = m_columnName_ComboBox.getItemCount();

				if (size > 0) {
					// The last compatible column is the default. With no compatible column the
					// combo stays empty and nothing is selected.
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
				}
			}

		/** hide or show the tab */
		Component[] comp_panel = panel.getComponents();
		// The tab is kept only if some row in panel is visible.
		boolean shouldShowTab = false;

		for (int i = 0; i < comp_panel.length; ++i) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}

		if (shouldShowTab) {
			/** add the tab if not already there ? */
			if (this.getTab("MatrixToCSV") == null) {
				super.addTab("MatrixToCSV", topPanel);
			}
		} else {
			super.removeTab("MatrixToCSV");
		}

	} /** end loadSettingsFrom(...) */

	/**
	 * Write local variables from dialog fields to NodeSettings object for later
	 * instantiation of the NodeModel.
	 * 
	 * @param settings
	 * @throws InvalidSettingsException
	 */
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		/**
		 * update all new settings and keep any that were not provided in the dialog
		 * (e.g. settings used by other node dialog panels)
		 */
		if (_settings != null) {
			// Earlier settings are copied first so keys this dialog does not set survive.
			// column_name, added after, replaces the copied value.
			_settings.copyTo(settings);
		}

		/** get selected item from column name combo box */
		try {
			Object columnName_setObject = null;

			// An editable combo yields the typed text; otherwise the selected DataColumnSpec is
			// used.
			if (this.m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}

			if (columnName_setObject instanceof DataColumnSpec) {
				// Only the column name is stored, not the spec.
				settings.addString("column_name", ((DataColumnSpec) columnName_setObject).getName());
			} else {
				// With nothing selected the object is null, so toString throws. The catch below
				// then leaves any column_name copied from earlier settings.
				settings.addString("column_name", columnName_setObject.toString());
			}

		} catch (Exception ex) {
		}

	} /** end saveSettingsTo(...) */

}
