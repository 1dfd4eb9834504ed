/*
 * Builds the MDS node's settings tab and moves values between its Swing controls and the node
 * settings. The constructor stacks one row per option inside a panel, and that panel sits in an
 * outer panel whose empty border is recomputed on each resize to centre the rows. loadSettingsFrom
 * fills the column list from the first input spec and sets each control from the stored settings.
 * saveSettingsTo first copies the last loaded settings, then overwrites each key from the
 * controls, so keys this dialog never writes survive only if loadSettingsFrom ran first. Include
 * Molecule and Include Input are kept from both being selected.
 */
package com.draralin.knime.node.canvasmds;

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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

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

public class CanvasMDSNodeDialog extends NodeDialogPane {
	private static final int HORIZ_SPACE = 10;
	/**
	 * Caps the width of the scaling-method combo box at 500 pixels.
	 */
	private static final int PANEL_WIDTH = 500;
	private NodeDialogPane thisObj = this;

	/**
	 * Reset to defaults
	 */
	public JButton m_resetButton = new JButton("Reset to defaults");

	// Column name panel
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;
	private JCheckBox m_useMatrixColumn;
	private JLabel useMatrixColumn_label;
	JPanel useMatrixColumn_panel;
	private JCheckBox m_includeMolecule;
	private JLabel includeMolecule_label;
	JPanel includeMolecule_panel;
	private JCheckBox m_includeInput;
	private JLabel includeInput_label;
	JPanel includeInput_panel;
	private JComboBox m_scalingMethod_ComboBox;
	private JLabel m_scalingMethod_lab;
	private JTextField m_numberOfDimensions;
	private JLabel numberOfDimensions_label;
	JPanel numberOfDimensions_panel;

	JPanel topPanel = null;
	JPanel panel = null;
	/**
	 * These flags steer the resize handler below: as initialised, padding is applied at the top,
	 * on both sides and at the bottom.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;

	String newline = System.getProperty("line.separator");

	protected CanvasMDSNodeDialog(String title) {

		topPanel = new JPanel();
		panel = new JPanel();
		// Pads topPanel so the rows sit centred in the free space. For example, topPanel 600x400
		// and preferred 500x300 give xdiff and ydiff of 100; with divisor 4 every side gets 25
		// pixels, with divisor 2 every side gets 50.
		panel.addComponentListener(new ComponentAdapter() {
			public void componentResized(final ComponentEvent e) {
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				// Uses divisor 4 when MAEFileUtils.isWindows is set and 2 otherwise.
				int div = MAEFileUtils.isWindows ? 4 : 2;
				int botBorder = 0;
				if (hasBorderOnBottom) {
					botBorder = ydiff / div;
				}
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
		// Starts with no padding until the first resize event supplies real sizes.
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add("Center", panel);
		// The tab is added here once; loadSettingsFrom re-adds it only when getTab no longer finds
		// it.
		super.addTab("CanvasMDS", topPanel);

		//
		// Column Selection
		//

		// Layout the first row with the binary matrix column
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		// Create a line to hold the matrix column name
		m_columnName_label = new JLabel("Column containing binary matrix input :");
		// Items are DataColumnSpec objects shown through the KNIME renderer; saveSettingsTo turns
		// the selected spec back into its name.
		m_columnName_ComboBox = new JComboBox<DataColumnSpec>();
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());

		// Prevent the column selector from growing too large because of name length
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));

		// Put two elements of column name on a horizontal line
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);

		panel.add(m_columnName_panel);

		// Use matrix column check box
		useMatrixColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		useMatrixColumn_label = new JLabel("Use binary matrix column");
		useMatrixColumn_panel.add(useMatrixColumn_label);
		m_useMatrixColumn = new JCheckBox();
		useMatrixColumn_panel.add(m_useMatrixColumn);
		panel.add(useMatrixColumn_panel);

		// Molecule check box
		includeMolecule_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		includeMolecule_label = new JLabel("Include Molecule");
		includeMolecule_panel.add(includeMolecule_label);
		m_includeMolecule = new JCheckBox();
		includeMolecule_panel.add(m_includeMolecule);
		panel.add(includeMolecule_panel);

		// Input check box
		includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		includeInput_label = new JLabel("Include Input");
		includeInput_panel.add(includeInput_label);
		m_includeInput = new JCheckBox();
		includeInput_panel.add(m_includeInput);
		panel.add(includeInput_panel);

		// panel container for scalingMethod selection
		JPanel m_scalingMethod_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_scalingMethod_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));

		// horizontal box holding the label and combo box
		Box scalingMethod_fileBox = Box.createHorizontalBox();

		// each item in comboBox is a scaling method
		m_scalingMethod_ComboBox = new JComboBox<Object>();
		// Editable at first so the editor component fetched below is set up; editing is switched
		// off again further down.
		m_scalingMethod_ComboBox.setEditable(true);
		m_scalingMethod_ComboBox.setToolTipText("Enter a string or select from one");

		// create label box for the combo box
		JPanel scalingMethod_stringChooserLabelBox = new JPanel();
		scalingMethod_stringChooserLabelBox.setLayout(new FlowLayout());

		// filler panel
		JPanel scalingMethod_fillP = new JPanel();
		scalingMethod_stringChooserLabelBox.add(scalingMethod_fillP);
		m_scalingMethod_lab = new JLabel("Scaling Method:");

		// The combo box height follows the label, for example a 16-pixel label gives a maximum of
		// 22 pixels high by 500 wide.
		int cbHeight_scalingMethod = m_scalingMethod_lab.getPreferredSize().height + 6;
		m_scalingMethod_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_scalingMethod));

		scalingMethod_stringChooserLabelBox.add(m_scalingMethod_lab);

		// Store label and combo box together
		JPanel scalingMethod_flowBox = new JPanel(new FlowLayout());
		scalingMethod_flowBox.add(scalingMethod_stringChooserLabelBox);
		scalingMethod_flowBox.add(m_scalingMethod_ComboBox);
		scalingMethod_fileBox.add(scalingMethod_flowBox);

		m_scalingMethod_panel.add(scalingMethod_fileBox);

		m_scalingMethod_ComboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
			}

		});

		Component editor_scalingMethod = m_scalingMethod_ComboBox.getEditor().getEditorComponent();
		if (editor_scalingMethod instanceof JTextComponent) {
			// add listener for combo box
			final Document d = ((JTextComponent) editor_scalingMethod).getDocument();
			d.addDocumentListener(new DocumentListener() {

				public void changedUpdate(final DocumentEvent e) {
				}

				public void insertUpdate(final DocumentEvent e) {
				}

				public void removeUpdate(final DocumentEvent e) {
				}
			});
		}

		numberOfDimensions_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		numberOfDimensions_label = new JLabel("Number of Dimensions:");
		numberOfDimensions_panel.add(numberOfDimensions_label);

		m_numberOfDimensions = new JTextField(15);
		numberOfDimensions_panel.add(m_numberOfDimensions);
		panel.add(numberOfDimensions_panel);

		// Always disable keyboard editing of control
		m_scalingMethod_ComboBox.setEditable(false);

		//
		// Add actionListeners
		//

		// Action handlers
		m_includeInput.addActionListener(new ActionListener() {
			// Selecting Include Input clears Include Molecule; unticking it changes nothing, so
			// both boxes may end up off.
			public void actionPerformed(final ActionEvent e) {
				if (m_includeInput.isSelected()) {
					m_includeMolecule.setSelected(false);
				}
			}
		});

		m_includeMolecule.addActionListener(new ActionListener() {
			// Mirror of the listener above: selecting Include Molecule clears Include Input.
			public void actionPerformed(final ActionEvent e) {
				if (m_includeMolecule.isSelected()) {
					m_includeInput.setSelected(false);
				}
			}
		});

		// Setup default scaling methods
		m_scalingMethod_ComboBox.addItem("covariance");
		m_scalingMethod_ComboBox.addItem("correlation");
		m_scalingMethod_ComboBox.addItem("distanceMatrix");

		// Connect actionListener to reset button
		m_resetButton.addActionListener(new ActionListener() {
			// Defaults are matrix column off, Include Input on, Include Molecule off,
			// distanceMatrix scaling and 2 dimensions.
			public void actionPerformed(final ActionEvent e) {

				// Set fields to defaults
				m_useMatrixColumn.setSelected(false);
				m_includeMolecule.setSelected(false);
				m_includeInput.setSelected(true);

				// Select distanceMatrix as the default
				m_scalingMethod_ComboBox.setSelectedItem("distanceMatrix");
				m_numberOfDimensions.setText("2");

			}
		});

		// Create reset button panel and set its layout manager
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		resetButtonPanel.add(m_resetButton);
	}

	/**
	 * Kept from the last load; saveSettingsTo copies _settings into its output before writing its
	 * own keys.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		_settings = settings;
		_specs = specs;

		// Placeholder used when the column key is missing; it matches no real column, so the
		// fallback below picks one.
		String selColName_columnName = "** Unknown column **";

		try {

			// A missing or unreadable column key is ignored so the remaining settings still load.
			try {
				selColName_columnName = settings.getString(CanvasMDSNodeModel.CFG_COLUMN_NAME);
			} catch (Exception ex) {
			}

			// Column selector populate
			// before every fill, clear the contents
			m_columnName_ComboBox.removeAllItems();

			// Holds the column whose name equals the stored name, if that column passes the
			// filter.
			DataColumnSpec selectMe_columnName = null;

			// Inspect the data table spec to find compatible columns
			DataTableSpec spec_columnName = (specs.length > 0 ? specs[0] : null);
			// this allows multiple datavalue compatibility tests
			Class<? extends DataValue>[] m_filterClasses_columnName = new Class[] { CanvasMatrixValue.class };

			// A missing first spec, or an empty specs array, leaves the column list empty.
			for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
				// The filter holds only CanvasMatrixValue, so columns are tested with
				// isCompatible; the StringValue branch would demand an exact preferred value class
				// instead.
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					boolean isCompatibleCol = false;
					if (cl.equals(StringValue.class)) {
						if (type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true;
						}
					} else {
						if (type.isCompatible(cl)) {
							isCompatibleCol = true;
						}
					}
					if (isCompatibleCol) {

						m_columnName_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName)) {
							selectMe_columnName = current;
						}
						// Stops after the first matching filter class so each column is added at
						// most once.
						break;
					}

				}
			}
			if (selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				// When the stored name is not among the compatible columns, the last one is
				// chosen, for example compatible columns A and B with stored name X select B.
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
				}
			}

			// getBoolean without a default throws InvalidSettingsException when the key is absent;
			// the catch below turns it into NotConfigurableException, which stops the dialog
			// opening.
			m_useMatrixColumn.setSelected(settings.getBoolean(CanvasMDSNodeModel.CFG_USE_COLUMN_AS_MATRIX));
			
			m_includeMolecule.setSelected(settings.getBoolean(CanvasMDSNodeModel.CFG_INCLUDE_MOLECULE));
			m_includeInput.setSelected(settings.getBoolean(CanvasMDSNodeModel.CFG_INCLUDE_INPUT));

			m_scalingMethod_ComboBox.setSelectedItem(settings.getString(CanvasMDSNodeModel.CFG_SCALING_METHOD));
			if (m_scalingMethod_ComboBox.getEditor() != null) {
				// Also pushes the stored string into the combo box editor so the editor shows the
				// same value as the selection.
				m_scalingMethod_ComboBox.getEditor().setItem(settings.getString(CanvasMDSNodeModel.CFG_SCALING_METHOD));
			}
			m_numberOfDimensions.setText(settings.getString(CanvasMDSNodeModel.CFG_NUMBER_OF_DIMENSIONS));
			
			// With no compatible column the matrix option cannot apply, so it is cleared here and
			// disabled on the next line.
			if (m_columnName_ComboBox.getItemCount() == 0) {
				if (m_useMatrixColumn.isSelected()) {
					m_useMatrixColumn.setSelected(false);
				}
			}
			m_useMatrixColumn.setEnabled(m_columnName_ComboBox.getItemCount() > 0);
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}

		// Make sure some panel on the tab is visible
		Component[] comp_panel = panel.getComponents();
		// The tab is shown if any row inside panel is visible and removed otherwise.
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}

		// If the tab is actually used and hasn't been added, add it, otherwise
		// make sure it's removed.
		if (shouldShowTab) {
			if (getTab("CanvasMDS") == null) {
				super.addTab("CanvasMDS", topPanel);
			}
		} else {
			super.removeTab("CanvasMDS");
		}
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// Copying first keeps any keys this dialog does not manage; the add calls below replace
		// same-named keys.
		if (_settings != null) {
			_settings.copyTo(settings);
		}

		try {
			Object columnName_setObject = null;
			// A DataColumnSpec is saved by its name, any other item by toString; with nothing
			// selected toString throws, the catch swallows it, and the key keeps the copied value,
			// or stays absent.
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString(CanvasMDSNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec) columnName_setObject).getName());
			} else {
				settings.addString(CanvasMDSNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
			}
		} catch (Exception ex) {
		}

		// The three check boxes are saved as they stand, with no cross-check between them.
		settings.addBoolean(CanvasMDSNodeModel.CFG_USE_COLUMN_AS_MATRIX, m_useMatrixColumn.isSelected());
		settings.addBoolean(CanvasMDSNodeModel.CFG_INCLUDE_MOLECULE, m_includeMolecule.isSelected());
		settings.addBoolean(CanvasMDSNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());

		try {
			if (m_scalingMethod_ComboBox.isEditable()) {
				// Any failure, such as no selection, stores an empty string instead of stopping
				// the save.
				settings.addString(CanvasMDSNodeModel.CFG_SCALING_METHOD, m_scalingMethod_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(CanvasMDSNodeModel.CFG_SCALING_METHOD, m_scalingMethod_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			// clear the setting.
			settings.addString(CanvasMDSNodeModel.CFG_SCALING_METHOD, "");
		}
		// Saved as raw text without parsing, so "2" is stored as the string "2" and any entry,
		// valid number or not, is kept.
		settings.addString(CanvasMDSNodeModel.CFG_NUMBER_OF_DIMENSIONS, m_numberOfDimensions.getText());
	}
}
