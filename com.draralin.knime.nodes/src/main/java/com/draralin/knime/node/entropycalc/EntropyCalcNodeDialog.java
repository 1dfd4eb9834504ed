/*
 * Builds a one-tab KNIME settings dialog for an entropy calculation node. It offers an input
 * column of a MaestroValue-compatible type, a "treat rows separately" flag, a temperature, a
 * property pattern and a job name. loadSettingsFrom fills the widgets from the stored settings and
 * the first input table spec. saveSettingsTo writes the widget values back under the keys defined
 * in EntropyCalcNodeModel. A resize listener on the inner form panel pads the outer tab panel with
 * empty borders so the form sits away from the edges as the dialog grows.
 */
package com.draralin.knime.node.entropycalc;

import com.draralin.knime.type.maestro.MaestroValue;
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
import java.util.StringTokenizer;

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

public class EntropyCalcNodeDialog extends NodeDialogPane {

	private static final int HORIZ_SPACE = 10;
	private static final int PANEL_WIDTH = 500;

	private NodeDialogPane thisObj = this;

	public JButton m_resetButton = new JButton("Reset to defaults");

	// Column
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;

	// For each row
	private JCheckBox m_forEachRow;
	private JLabel forEachRow_label;
	JPanel forEachRow_panel;

	// temperature
	private JTextField m_temperature;
	private JLabel temperature_label;
	JPanel temperature_panel;

	// Property
	private JComboBox m_property_ComboBox;
	private JLabel m_property_lab;

	// All properties
	private JTextField m_allProperties;
	private JLabel allProperties_label;
	JPanel allProperties_panel;

	// job name
	private JTextField m_jobname;
	private JLabel jobname_label;
	JPanel jobname_panel;

	JPanel topPanel = null;
	JPanel panel = null;

	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;

	String newline = System.getProperty("line.separator");

	/** Constructor **/
	protected EntropyCalcNodeDialog(String title) {
		topPanel = new JPanel();
		panel = new JPanel();


		// Turns the space between the tab panel's actual size and the form's preferred size into
		// EmptyBorder insets, divided by 4 on Windows and by 2 elsewhere. Example: a 600x400 tab
		// panel and a 500x300 form give xdiff = ydiff = 100. Off Windows that makes insets of 50
		// on top, left, right and bottom (the bottom only while hasBorderOnBottom is set). On
		// Windows each inset is 25.
		panel.addComponentListener(new ComponentAdapter() {

			public void componentResized(ComponentEvent e) {
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				int div = MAEFileUtils.isWindows ? 4 : 2;

				int botBorder = 0;
				if (hasBorderOnBottom) {
					// The bottom inset is taken before the hasNoTopBorder clamp below, so
					// hasNoTopBorder zeroes only the top inset.
					botBorder = Math.max(ydiff, 0) / div;
				}

				// A form taller than the panel gives a negative ydiff, and a window narrower than
				// the form gives a negative xdiff. Both are clamped to zero so EmptyBorder never
				// receives negative insets.
				if (hasNoTopBorder || ydiff < 0) {
					ydiff = 0;
				}
				if (xdiff < 0)
					xdiff = 0;

				if (hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
				} else {
					topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div,
							botBorder, xdiff / div));
				}
			}
		});

		// Starts with no padding; the resize listener sets the real insets after the first layout.
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		topPanel.add(BorderLayout.CENTER, panel);

		// loadSettingsFrom looks the tab up by this same title to re-add or remove it, so the two
		// strings must match.
		super.addTab("EntropyCalc", topPanel);
		
		// Column
		{
			m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
			m_columnName_label = new JLabel("Column containing input :");
			m_columnName_ComboBox = new JComboBox();
			// The combo holds DataColumnSpec objects rather than names, and this renderer displays
			// them. saveSettingsTo converts the selection back to a column name.
			m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
			m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
			m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
			m_columnName_panel.add(m_columnName_label);
			m_columnName_panel.add(m_columnName_ComboBox);
			panel.add(m_columnName_panel);
		}
			
		
		forEachRow_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		forEachRow_label = new JLabel("Treat rows separately");
		forEachRow_panel.add(forEachRow_label);
		m_forEachRow = new JCheckBox();

		forEachRow_panel.add(m_forEachRow);
		panel.add(forEachRow_panel);

		temperature_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		temperature_label = new JLabel("Temperature");
		temperature_panel.add(temperature_label);
		m_temperature = new JTextField(15);
		temperature_panel.add(m_temperature);
		panel.add(temperature_panel);
		

		// Property
		{
			JPanel m_property_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
			m_property_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
			Box property_fileBox = Box.createHorizontalBox();
			m_property_ComboBox = new JComboBox();
			m_property_ComboBox.setEditable(true);
			m_property_ComboBox.setToolTipText("Enter a string or select from one");

			JPanel property_stringChooserLabelBox = new JPanel();

			property_stringChooserLabelBox.setLayout(new FlowLayout());

			JPanel property_fillP = new JPanel();

			property_stringChooserLabelBox.add(property_fillP);

			m_property_lab = new JLabel("Property to use:");
			// Caps the combo height at the label height plus 6 pixels, so the box layout doesn't
			// stretch it vertically.
			int cbHeight_property = (m_property_lab.getPreferredSize()).height + 6;
			m_property_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_property));
			property_stringChooserLabelBox.add(m_property_lab);

			JPanel property_flowBox = new JPanel(new FlowLayout());

			property_flowBox.add(property_stringChooserLabelBox);
			property_flowBox.add(m_property_ComboBox);
			property_fileBox.add(property_flowBox);

			m_property_panel.add(property_fileBox);
			m_property_ComboBox.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
				}
			});

			Component editor_property = m_property_ComboBox.getEditor().getEditorComponent();
			if (editor_property instanceof javax.swing.text.JTextComponent) {
				Document d = ((javax.swing.text.JTextComponent) editor_property).getDocument();

				d.addDocumentListener(new DocumentListener() {
					public void changedUpdate(DocumentEvent e) {
					}

					public void insertUpdate(DocumentEvent e) {
					}

					public void removeUpdate(DocumentEvent e) {
					}
				});
			}

			panel.add(m_property_panel);

		}
		
		allProperties_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		allProperties_label = new JLabel(" ");
		allProperties_panel.add(allProperties_label);
		m_allProperties = new JTextField(15);
		allProperties_panel.add(m_allProperties);

		jobname_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		jobname_label = new JLabel("Job Name");
		jobname_panel.add(jobname_label);
		m_jobname = new JTextField(15);
		jobname_panel.add(m_jobname);

		// The combo was editable while its editor was being set up. Once it is non-editable,
		// saveSettingsTo reads getSelectedItem instead of the editor text. Also, setSelectedItem
		// with a value that isn't in the list leaves the current selection unchanged.
		m_property_ComboBox.setEditable(false);

		m_temperature.setColumns(7);

		// Restores default values: per-row on, temperature 300.0, the relative-energy pattern, and
		// an empty property list and job name. The pattern is only selected if it is already in
		// the combo list.
		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_forEachRow.setSelected(true);
				m_temperature.setText("300.0");
				m_property_ComboBox.setSelectedItem("^r_mmod_Relative.*Energy.*");

				m_allProperties.setText("");
				m_jobname.setText("");

			}
		});
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);

	}

	/**
	 * Filled by loadSettingsFrom; saveSettingsTo copies _settings forward, so it stays null until
	 * the first load.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;
	
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		
		// Keep the settings so that saveSettingsTo can carry over unknown keys
		_settings = settings;
		_specs = specs;
		
		// Used when the stored settings have no column_name key, because the inner catch swallows
		// that failure.
		String selColName_columnName = "** Unknown column **";
		try {
			
			try {
				selColName_columnName = settings.getString("column_name");
			} catch (Exception ex) {}
			
			m_columnName_ComboBox.removeAllItems();
			
			DataColumnSpec selectMe_columnName = null;
			
			// I need a handle to a DataTableSpec.
			DataTableSpec spec_columnName = null;
			// Only the first input port is scanned; with no specs the column combo stays empty.
			if (specs.length > 0) {
				spec_columnName = specs[0];
			}
			
			Class<? extends DataValue>[] m_filterClasses_columnName = 
				new Class[] { MaestroValue.class };
					
			// This section shows which column specs are acceptable
			for (int c = 0; (spec_columnName != null) && (c < spec_columnName.getNumColumns()); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
				// Filter for only acceptable datatypes.
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					boolean isCompatibleCol = false;
				    // StringValue only matches when it is the preferred value class.
				    if (cl.equals(StringValue.class)) {
				    	if (type.getPreferredValueClass().equals(cl))
				    		isCompatibleCol = true;
				    } else if (type.isCompatible(cl)) {
				    	isCompatibleCol = true;
				    }
				    
				    if (isCompatibleCol) {
						m_columnName_ComboBox.addItem(current); // Find all columns which are acceptable datatypes.
						if (current.getName().equals(selColName_columnName)) {
							selectMe_columnName = current;
						}
						break;
					}
				}
			}
			
			// If the stored column is absent, the last compatible column is chosen. Example:
			// columns A (Maestro), B (string) and C (Maestro) with stored name "Z" give the list
			// [A, C], and C is selected.
			if(selectMe_columnName != null)
			{
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			}
			else
			{
				int size = m_columnName_ComboBox.getItemCount();
				if(size > 0)
				{
					m_columnName_ComboBox.setSelectedIndex(size-1);
					selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size - 1)).getName();
				}
			}

			// For each row
			m_forEachRow.setSelected(settings.getBoolean(EntropyCalcNodeModel.CFG_FOR_EACH_ROW));

			// Temperature
			m_temperature.setText(settings.getString(EntropyCalcNodeModel.CFG_TEMPERATURE));

			// Property
			m_property_ComboBox.setSelectedItem(settings.getString(EntropyCalcNodeModel.CFG_PROPERTY));
			if (null != m_property_ComboBox.getEditor()) {
				m_property_ComboBox.getEditor().setItem(settings.getString(EntropyCalcNodeModel.CFG_PROPERTY));
			}
			
			//All properties
			m_allProperties.setText(settings.getString(EntropyCalcNodeModel.CFG_ALL_PROPERTIES));

			// Job name
			m_jobname.setText(settings.getString(EntropyCalcNodeModel.CFG_JOB_NAME));

			// The property list is rebuilt only after the all-properties text is loaded, because
			// the list is derived from it. Removing all items clears the selection made above. The
			// first added item becomes selected again, so the default pattern is the fallback.
			m_property_ComboBox.removeAllItems();

			// Create a property list for choosing the property to use
			m_property_ComboBox.addItem("^r_mmod_Relative.*Energy.*");
			// The list is tab-separated; StringTokenizer skips empty fields between adjacent tabs.
			// Example: "r_mmod_Energy\t# atoms\tTitle" yields [pattern, r_mmod_Energy, Title].
			StringTokenizer st = new StringTokenizer(m_allProperties.getText() , "\t");
			while (st.hasMoreTokens()) {
				String col = st.nextToken();
				if (!(col.equals("# atoms") || col.equals("# bonds"))) {
					m_property_ComboBox.addItem(col);
				}
			}

			// If the stored property isn't one of the list entries, setSelectedItem on the
			// non-editable combo leaves the default pattern selected, and that is what will be
			// saved.
			String tmpProperty = settings.getString(EntropyCalcNodeModel.CFG_PROPERTY);
			if (tmpProperty.trim().length() > 0) {
				m_property_ComboBox.setSelectedItem(tmpProperty);
			}

		} catch (InvalidSettingsException ex) {
			// A missing key from any settings.getString or getBoolean above lands here and stops
			// the dialog from opening.
			throw new NotConfigurableException(ex.getMessage());
		}
		// The tab is shown only while at least one row of the form is visible, and is added back
		// if an earlier load removed it.
		Component comp_panel[] = panel.getComponents();
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++) {

			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}

		if (shouldShowTab) {
			if (getTab("EntropyCalc") == null) {
				super.addTab("EntropyCalc", topPanel);
			}
		} else {
			super.removeTab("EntropyCalc");
		}

	}

	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		
		// The add calls below replace the copied values of the keys this dialog owns. Any other
		// keys from the loaded settings pass through unchanged.
		if (null != _settings) 
		{
			_settings.copyTo(settings);
		}

		try {
			Object columnName_setObject = null;
			// The column combo is never made editable, so the selected DataColumnSpec's name is
			// stored. With no selection, toString on null throws and the catch skips the key,
			// leaving any copied column_name in place.
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString("column_name", ((DataColumnSpec) columnName_setObject).getName());
			} else {
				settings.addString("column_name", columnName_setObject.toString());
			}
		} catch (Exception ex) {
			// ignore exception
		}
		
		settings.addBoolean(EntropyCalcNodeModel.CFG_FOR_EACH_ROW, m_forEachRow.isSelected());

		// Stored as raw text; nothing here checks that it parses as a number.
		settings.addString(EntropyCalcNodeModel.CFG_TEMPERATURE, m_temperature.getText());
		
		// If nothing is selected, toString throws and the property is saved as an empty string.
		try {
			if (m_property_ComboBox.isEditable()) {
				settings.addString(EntropyCalcNodeModel.CFG_PROPERTY, m_property_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(EntropyCalcNodeModel.CFG_PROPERTY, m_property_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(EntropyCalcNodeModel.CFG_PROPERTY, "");
		}

		settings.addString(EntropyCalcNodeModel.CFG_ALL_PROPERTIES, m_allProperties.getText());
		
		settings.addString(EntropyCalcNodeModel.CFG_JOB_NAME, m_jobname.getText());

	}
}
