/*
 * Builds the two-tab configuration dialog for the grid generation node and moves settings between
 * the node and its Swing controls. The constructor lays out the GridGen tab (input column chooser,
 * output column panel, save-grid box, Center and Size radio groups, ligand specification rows,
 * HBond constraints) and a Job control tab holding the host chooser. Listeners keep enabling
 * consistent: an X,Y,Z center forces supplied box sizes, and the ASL field or ASL column chooser
 * is active only for its matching choice. loadSettingsFrom fills the column choosers from the
 * first input spec, restores saved values and reapplies the enabling rules itself. saveSettingsTo
 * copies the settings kept from the last load, then overwrites each key the dialog owns with the
 * current control state.
 */
package com.draralin.knime.node.gridgen;

import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.OutputColumnStructPanel;
import com.draralin.knime.util.TypeObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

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

/**
 * dialog for the GridGen node
 */

public class GridGenNodeDialog extends NodeDialogPane {

	/** width of panels */
	private static final int PANEL_WIDTH = 500;

	/** column name */
	private JPanel m_columnName_panel;

	private JLabel m_columnName_label;

	/**
	 * Holds DataColumnSpec items, filled in loadSettingsFrom with the columns that match the
	 * model's allowed input types; saveSettingsTo stores only the selected column's name.
	 */
	private JComboBox m_inputColumn_ComboBox;

	/** output column structure */
	private OutputColumnStructPanel m_outputColumnPanel;

	/** reset button */
	public JButton m_resetButton = new JButton("Reset to defaults");

	/** save grid */
	private JCheckBox m_saveGrid;

	/** box center by ligand */
	private JRadioButton m_centerByLigand;

	/** box center by xyz */
	private JRadioButton m_centerByXYZ;

	/** box size auto */
	private JRadioButton m_sizeOfLigand;

	/** box size supplied */
	private JRadioButton m_sizeSupplied;

	/** specify ligand by */
	private JComboBox m_specLigandBy_ComboBox;

	/** label for specify ligand by */
	private JLabel m_specLigandBy_lab;

	/** x center coordinate */
	private JTextField m_xCenter;

	/**
	 * Enabled together with m_xCenter only while the X,Y,Z center option is selected.
	 */
	private JLabel xCenter_label;

	/**
	 * Placed inside the supplied-coordinates row of the Center group rather than directly on the
	 * main panel.
	 */
	JPanel xCenter_panel;

	/** y center coordinate */
	private JTextField m_yCenter;

	private JLabel yCenter_label;

	JPanel yCenter_panel;

	/** z center coordinate */
	private JTextField m_zCenter;

	private JLabel zCenter_label;

	JPanel zCenter_panel;

	/** inner box size */
	private JTextField m_innerBox;

	/**
	 * Enabled with m_innerBox only while "Supplied values" is the selected size option.
	 */
	private JLabel innerBox_label;

	JPanel innerBox_panel;

	/** outer box size */
	private JTextField m_outerBox;

	/**
	 * Enabled with m_outerBox under the same rule as the inner box.
	 */
	private JLabel outerBox_label;

	JPanel outerBox_panel;

	/** specified asl */
	private JTextField m_specifiedASL;

	/**
	 * Enabled only when the ligand chooser is active and shows "Specified ASL".
	 */
	private JLabel specifiedASL_label;

	/**
	 * Added as the second row of the ligand specification panel once that panel gets its three-row
	 * grid.
	 */
	JPanel specifiedASL_panel;

	/** ASL column panel */
	private JPanel m_aslColumn_panel;

	/** label for ASL column in which to read the ASL */
	private JLabel m_aslColumn_label;

	/** ASL column combobox */
	private JComboBox m_aslColumn_ComboBox;

	/** HBond constraints */
	private JTextField m_hbondConstraints;

	private JLabel hbondConstraints_label;

	/**
	 * Added straight to the main vertical panel, so it sits before the Center and Size groups
	 * appended later.
	 */
	JPanel hbondConstraints_panel;

	/** host name/multi chooser */
	private MyHostChooserPanel m_hostname_multiChooserPanel;

	/** logger */
	static NodeLogger logger = NodeLogger.getLogger(GridGenNodeDialog.class);

	/** panel for top tab of dialog */
	JPanel topPanel = null;

	/**
	 * Vertical box of all GridGen-tab sections inside topPanel; loadSettingsFrom checks its
	 * children's visibility to decide whether the GridGen tab is shown.
	 */
	JPanel panel = null;

	/** Separator for multi-line text */
	String newline = System.getProperty("line.separator");

	/** CONSTRUCTOR */
	protected GridGenNodeDialog(String title) {

		// gridgen tab
		topPanel = new JPanel();
		// Both panels are kept in fields because loadSettingsFrom may remove the GridGen tab and
		// add topPanel back later.
		panel = new JPanel();

		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add("Center", panel);

		// The tab is added here once; loadSettingsFrom re-adds it only if getTab finds it missing,
		// so it is never added twice.
		super.addTab("GridGen", topPanel);

		// Column names
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_inputColumn_ComboBox = new JComboBox();
		// The renderer displays the DataColumnSpec items that loadSettingsFrom adds.
		m_inputColumn_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_inputColumn_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_inputColumn_ComboBox.setMaximumSize(new Dimension(200, 25));

		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_inputColumn_ComboBox);
		panel.add(m_columnName_panel);

		// doc output column dialog panel
		m_outputColumnPanel = new OutputColumnStructPanel(
				GridGenNodeModel.m_allowedOutputTypes);
		// Built from the model's allowed output types; load and save read and write its public
		// combo boxes, check box and text field directly.
		panel.add(m_outputColumnPanel);

		// Save Grid check box
		JPanel saveGrid_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_saveGrid = new JCheckBox("Save Grid");
		saveGrid_panel.add(m_saveGrid);
		panel.add(saveGrid_panel);

		// The four radio buttons are created here but only grouped and laid out further down, in
		// the Center and Size panels.
		m_centerByLigand = new JRadioButton("Center of ligand");
		m_centerByXYZ = new JRadioButton("Supplied X,Y,Z coordinates:");
		m_sizeOfLigand = new JRadioButton(
				"Dock ligands similar in size to the ligand");
		m_sizeSupplied = new JRadioButton("Supplied values:");

		// Specify Ligand by ASL
		JPanel m_specLigandBy_panel = new JPanel(new FlowLayout(
				FlowLayout.LEADING));
		// Etched border with an empty title; the panel's FlowLayout is later swapped for a
		// three-row grid.
		m_specLigandBy_panel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), ""));

		Box specLigandBy_fileBox = Box.createHorizontalBox();

		// Default, Specified ASL, ASL in Column
		m_specLigandBy_ComboBox = new JComboBox();
		// Editable only during setup; it is set non-editable further down, so the finished combo
		// offers just its three fixed entries.
		m_specLigandBy_ComboBox.setEditable(true);
		m_specLigandBy_ComboBox.setToolTipText("Enter a string or select from one");

		JPanel specLigandBy_stringChooserLabelBox = new JPanel();
		specLigandBy_stringChooserLabelBox.setLayout(new java.awt.FlowLayout());
		JPanel specLigandBy_fillP = new JPanel();
		specLigandBy_stringChooserLabelBox.add(specLigandBy_fillP);
		m_specLigandBy_lab = new JLabel("Specify Ligand by:");
		// Combo height follows the label: a label with a preferred height of 16 pixels gives a
		// maximum combo size of 500 by 22.
		int cbHeight_specLigandBy = m_specLigandBy_lab.getPreferredSize().height + 6;
		m_specLigandBy_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,cbHeight_specLigandBy));	
		specLigandBy_stringChooserLabelBox.add(m_specLigandBy_lab);

		JPanel specLigandBy_flowBox = new JPanel(new java.awt.FlowLayout());
		specLigandBy_flowBox.add(specLigandBy_stringChooserLabelBox);
		specLigandBy_flowBox.add(m_specLigandBy_ComboBox);

		specLigandBy_fileBox.add(specLigandBy_flowBox);
		m_specLigandBy_panel.add(specLigandBy_fileBox);
		
		m_specLigandBy_ComboBox.addFocusListener( new FocusAdapter() {
			public void focusLost(FocusEvent e) {

			}
		});
		
		Component editor_specLigandBy = m_specLigandBy_ComboBox.
										getEditor().getEditorComponent();

			if (editor_specLigandBy instanceof javax.swing.text.JTextComponent) {
				javax.swing.text.Document d = ((JTextComponent) editor_specLigandBy).getDocument();
				d.addDocumentListener(new DocumentListener() {
					public void changedUpdate(DocumentEvent e) {
					}
					
					public void insertUpdate(DocumentEvent e) {
						
					}
		
					public void removeUpdate(DocumentEvent e) {
						
					}
				});
	    	}
	
		// The ASL text row and ASL column row are appended to this panel later, below the chooser
		// box.
		panel.add(m_specLigandBy_panel);

		// X, Y, Z to center on
		xCenter_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		xCenter_label = new JLabel("X:");
		xCenter_panel.add(xCenter_label);
		// Created with 15 columns; the width is narrowed to 6 columns further down.
		m_xCenter = new JTextField(15);
		xCenter_panel.add(m_xCenter);

		yCenter_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		yCenter_label = new JLabel("Y:");
		yCenter_panel.add(yCenter_label);
		m_yCenter = new JTextField(15);
		yCenter_panel.add(m_yCenter);

		zCenter_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		zCenter_label = new JLabel("Z:");
		zCenter_panel.add(zCenter_label);
		m_zCenter = new JTextField(15);
		zCenter_panel.add(m_zCenter);

		// Inner and outer box size
		innerBox_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		innerBox_label = new JLabel("Ligand diameter midpoint box");
		innerBox_panel.add(innerBox_label);
		// Box size fields start at 15 columns and are narrowed to 4 later; their text is saved as
		// typed, without numeric checks.
		m_innerBox = new JTextField(15);
		innerBox_panel.add(m_innerBox);

		outerBox_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		outerBox_label = new JLabel("Dock ligand with length <=");
		outerBox_panel.add(outerBox_label);
		m_outerBox = new JTextField(15);
		outerBox_panel.add(m_outerBox);

		// Specified ASL
		specifiedASL_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		specifiedASL_label = new JLabel("Specified ASL");
		specifiedASL_panel.add(specifiedASL_label);
		m_specifiedASL = new JTextField(15);
		specifiedASL_panel.add(m_specifiedASL);

		// column ComboBox
		m_aslColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_aslColumn_label = new JLabel("ASL column :");
		// Filled in loadSettingsFrom only with columns whose preferred value class is StringValue.
		m_aslColumn_ComboBox = new JComboBox();
		m_aslColumn_ComboBox
				.setRenderer(new DataColumnSpecListCellRenderer());
		m_aslColumn_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_aslColumn_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_aslColumn_panel.add(m_aslColumn_label);
		m_aslColumn_panel.add(m_aslColumn_ComboBox);

		// HBond constraints
		hbondConstraints_panel = new JPanel(new FlowLayout(
				FlowLayout.LEADING));
		hbondConstraints_label = new JLabel("HBond Constraints");
		hbondConstraints_panel.add(hbondConstraints_label);
		m_hbondConstraints = new JTextField(15);
		hbondConstraints_panel.add(m_hbondConstraints);
		panel.add(hbondConstraints_panel);

		/* centerPanel */
		ButtonGroup bg = new ButtonGroup();
		bg.add(this.m_centerByLigand);
		bg.add(this.m_centerByXYZ);
		JPanel centerPanel = new JPanel();
		Border border = BorderFactory.createTitledBorder(" Center: ");
		centerPanel.setBorder(border);
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gridbag = new GridBagLayout();
		centerPanel.setLayout(gridbag);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(this.m_centerByLigand, c);
		centerPanel.add(this.m_centerByLigand);
		JLabel dummyLabel = new JLabel("");
		// gridwidth stays REMAINDER from here on, because the constraints object is reused and
		// never reset, so every component given these constraints afterwards ends its row.
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		centerPanel.add(dummyLabel);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(this.m_centerByXYZ, c);
		centerPanel.add(this.m_centerByXYZ);
		dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		centerPanel.add(dummyLabel);

		JPanel suppliedXYZPanel = new JPanel(new FlowLayout());
		suppliedXYZPanel.add(xCenter_panel);
		suppliedXYZPanel.add(yCenter_panel);
		suppliedXYZPanel.add(zCenter_panel);
		// Added without setConstraints, so the layout gives the coordinate row its default
		// constraints.
		centerPanel.add(suppliedXYZPanel);
		// At this point the panel already holds five children (column chooser, output panel, save
		// grid, ligand panel, HBond), so index 5 places the Center group last; the Size group at
		// index 6 follows it.
		panel.add(centerPanel, 5);

		/* sizePanel */
		bg = new ButtonGroup();
		bg.add(this.m_sizeOfLigand);
		bg.add(this.m_sizeSupplied);
		JPanel sizePanel = new JPanel();
		border = BorderFactory.createTitledBorder(" Size: ");
		sizePanel.setBorder(border);
		c = new GridBagConstraints();
		gridbag = new GridBagLayout();
		sizePanel.setLayout(gridbag);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(this.m_sizeOfLigand, c);
		sizePanel.add(this.m_sizeOfLigand);
		dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		sizePanel.add(dummyLabel);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(this.m_sizeSupplied, c);
		sizePanel.add(this.m_sizeSupplied);
		dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		sizePanel.add(dummyLabel);
		// The outer box row is placed above the inner box row, each followed by a row-ending empty
		// label.
		sizePanel.add(outerBox_panel);
		dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		sizePanel.add(dummyLabel);
		sizePanel.add(innerBox_panel);
		panel.add(sizePanel, 6);

		// Now SET the formats and other constraints
		m_specLigandBy_panel.setLayout(new GridLayout(3, 1));
		specifiedASL_panel.setLayout(new FlowLayout());
		m_aslColumn_panel.setLayout(new FlowLayout());

		m_specLigandBy_panel.add(specifiedASL_panel);

		m_specLigandBy_panel.add(m_aslColumn_panel);

		// These column counts replace the 15 columns given when the fields were created.
		m_xCenter.setColumns(6);
		m_yCenter.setColumns(6);
		m_zCenter.setColumns(6);
		m_innerBox.setColumns(4);
		m_outerBox.setColumns(4);
		// From here on the ligand combo accepts only its listed items, so saveSettingsTo reads
		// getSelectedItem rather than the editor.
		m_specLigandBy_ComboBox.setEditable(false);
		m_specifiedASL.setColumns(12);

		// Shared enabling rule: the ligand chooser is active when either center-by-ligand or
		// size-of-ligand is selected; "Specified ASL" enables only the ASL text field, "ASL in
		// column" only the column combo, and "Default ASL" or an inactive chooser disables both.
		ActionListener specLigandByChanged = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				boolean specLigEnabled = m_centerByLigand.isSelected()
						|| m_sizeOfLigand.isSelected();
				m_specLigandBy_ComboBox.setEnabled(specLigEnabled);
				m_specLigandBy_lab.setEnabled(specLigEnabled);

				// Requires a selected item: toString on a null selection would throw, and the
				// three entries added below supply the selection.
				String sText = m_specLigandBy_ComboBox.getSelectedItem()
						.toString();
				boolean sASL = false, aslC = false;
				if (specLigEnabled) {
					if (sText.equals("Specified ASL")) {
						sASL = true;
					} else if (sText.equals("ASL in column")) {
						aslC = true;
					}
				}

				m_specifiedASL.setEnabled(sASL);
				specifiedASL_label.setEnabled(sASL);
				m_aslColumn_ComboBox.setEnabled(aslC);
				m_aslColumn_label.setEnabled(aslC);
			}
		};

		ChangeListener descChanged = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				specLigandByChanged.actionPerformed(null);
			}
		};

		// Change events also fire for button model changes other than selection, so the body
		// derives everything from the current selection and repeated calls give the same result.
		ChangeListener centerRBChanged = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				boolean en = m_centerByXYZ.isSelected();

				/*
				 * If center box is set by XYZ, size must be supplied;
				 * otherwise it is set by ligand size
				 */
				m_xCenter.setEnabled(en);
				xCenter_label.setEnabled(en);
				m_yCenter.setEnabled(en);
				yCenter_label.setEnabled(en);
				m_zCenter.setEnabled(en);
				zCenter_label.setEnabled(en);
				specLigandByChanged.actionPerformed(null);
				// Forces the Size group to follow the Center choice: picking X,Y,Z selects and
				// enables "Supplied values" and disables the ligand-size option, which triggers
				// sizeRBChanged and enables both box fields; picking center-of-ligand does the
				// opposite.
				m_sizeSupplied.setSelected(en);
				m_sizeSupplied.setEnabled(en);
				m_sizeOfLigand.setSelected(!en);
				m_sizeOfLigand.setEnabled(!en);

			}
		};

		this.m_centerByLigand.addChangeListener(centerRBChanged);
		this.m_centerByXYZ.addChangeListener(centerRBChanged);

		// Enables the inner and outer box fields only for "Supplied values", then reruns the
		// ligand chooser rule, since size-of-ligand is one of its two conditions.
		ChangeListener sizeRBChanged = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				boolean en = m_sizeSupplied.isSelected();

				m_innerBox.setEnabled(en);
				innerBox_label.setEnabled(en);
				m_outerBox.setEnabled(en);
				outerBox_label.setEnabled(en);
				specLigandByChanged.actionPerformed(null);
			}
		};

		this.m_sizeOfLigand.addChangeListener(sizeRBChanged);
		this.m_sizeSupplied.addChangeListener(sizeRBChanged);

		// The action listener is registered before the items are added, so adding the first item
		// and selecting it runs the enabling rule.
		m_specLigandBy_ComboBox.addActionListener(specLigandByChanged);
		m_specLigandBy_ComboBox.addItem("Default ASL");
		m_specLigandBy_ComboBox.addItem("Specified ASL");
		m_specLigandBy_ComboBox.addItem("ASL in column");

		// Restores defaults: selecting center-of-ligand also drives the Size group through
		// centerRBChanged, and the text fields get 0.0 coordinates, inner box 10, outer box 20.0
		// and empty ASL and HBond text.
		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_centerByLigand.setSelected(true);
				m_centerByXYZ.setSelected(false);
				m_sizeOfLigand.setSelected(true);
				m_sizeSupplied.setSelected(false);
				m_specLigandBy_ComboBox.setSelectedItem("Default ASL");
				m_xCenter.setText("0.0");
				m_yCenter.setText("0.0");
				m_zCenter.setText("0.0");
				m_innerBox.setText("10");
				m_outerBox.setText("20.0");
				m_specifiedASL.setText("");
				m_hbondConstraints.setText("");
			}
		});

		// hostname/multi chooser panel, set the defaults
		m_hostname_multiChooserPanel = new MyHostChooserPanel();
		// Starts at the default host; loadSettingsFrom then overrides it from the saved "hostname"
		// string.
		m_hostname_multiChooserPanel.updateToDefaultHost();

		JPanel hostname_panel = new JPanel(new BorderLayout());
		hostname_panel.add(BorderLayout.CENTER, m_hostname_multiChooserPanel);

		// Second tab; its host string is saved under "hostname".
		super.addTab("Job control", hostname_panel);

		
		JPanel resetButtonPanel = new JPanel(new FlowLayout(
				FlowLayout.RIGHT));
	    resetButtonPanel.add(m_resetButton);

	}

	/** settings and specs from the last load */
	private NodeSettingsRO _settings = null;

	private DataTableSpec[] _specs = null;

	/** loadSettingsFrom */
	@SuppressWarnings("unchecked")
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {

		this._settings = settings;
		_specs = specs;
		// Placeholder used when "column_name" is missing; it matches only a column with exactly
		// this name, so normally the last compatible column gets selected.
		String selColName_columnName = "** Unknown column **";

		// The outer try turns InvalidSettingsException from the required keys below into
		// NotConfigurableException; the inner try lets a missing column name pass silently.
		try {
			try {
				selColName_columnName = settings.getString("column_name");
			} catch (Exception e) {
			}

			// Repopulate the combobox with the compatible columns
			m_inputColumn_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null;
			// Only the first input port is used; with no spec the loop is skipped and the combo
			// stays empty.
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
			Class[] m_filterClasses_columnName = new Class[GridGenNodeModel.m_allowedInputTypes.length];
			// Fills the class array with the DataValue classes named by the model's allowed input
			// type strings.
			NodeUtils.convertStringToValueClassArray(
					GridGenNodeModel.m_allowedInputTypes,
					m_filterClasses_columnName);

			for (int c = 0; spec_columnName != null
					&& c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();

				boolean isCompatibleCol = false;
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					// Reset for each class, so a column counts as compatible only through the
					// class being tested.
					isCompatibleCol = false;

					// Special case for String columns
					if (cl.equals(StringValue.class)) {
						// only a match if the preferred value class is the
						// string value class itself
						if (type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true;
						}
					} else {
						if (type.isCompatible(cl)) {
							isCompatibleCol = true;
						}
					}

					if (isCompatibleCol) {
						m_inputColumn_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName)) {
							selectMe_columnName = current;
						}
						// Stops after the first matching class, so a column is listed once even
						// when several allowed types fit it.
						break;
					}
				}
			}

			// if the saved column doesn't exist, set last as selected
			if (selectMe_columnName != null) {
				m_inputColumn_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				// try to select last column in the list
				int size = m_inputColumn_ComboBox.getItemCount();
				// Fallback when the saved name is absent: with three compatible columns, index 2
				// (the last) is selected.
				if (size > 0) {
					m_inputColumn_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_inputColumn_ComboBox
							.getItemAt(size - 1)).getName();
				}
			}

			// doc output column options
			m_outputColumnPanel.m_outputColStruct_ComboBox.setSelectedItem(settings.getString("output_column_struct"));

			// Output options are required keys; a missing one throws and the whole load fails as
			// not configurable.
			String output_type = settings.getString("output_type");
			m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem(output_type);

			boolean use_name = settings.getBoolean("use_output_column_name");
			m_outputColumnPanel.m_useOutput_ColumnName.setSelected(use_name);
			m_outputColumnPanel.m_output_ColumnName.setText(settings.getString("output_column_name"));
			m_outputColumnPanel.m_output_ColumnName.setEnabled(use_name);
			// Without a custom name, the text field shows the default column name for the chosen
			// output type from TypeObject.
			if (!use_name) {
				m_outputColumnPanel.m_output_ColumnName
						.setText(TypeObject.get(output_type).getDefaultColumnName());
			}

			// Grid Options
			m_saveGrid.setSelected(settings
					.getBoolean(GridGenNodeModel.CFG_SAVE_GRID));

			// setSelected fires the radio listeners, so later calls can change earlier selections;
			// the explicit enabling block further down settles the final state.
			m_centerByLigand.setSelected(settings
					.getBoolean(GridGenNodeModel.CFG_CENTER_BY_LIGAND));
			m_centerByXYZ.setSelected(settings
					.getBoolean(GridGenNodeModel.CFG_CENTER_BY_XYZ));

			m_sizeOfLigand.setSelected(settings
					.getBoolean(GridGenNodeModel.CFG_SIZE_OF_LIGAND));
			m_sizeSupplied.setSelected(settings
					.getBoolean(GridGenNodeModel.CFG_SIZE_SUPPLIED));

			m_specLigandBy_ComboBox.setSelectedItem(settings
					.getString(GridGenNodeModel.CFG_SPEC_LIG_BY_TYPE));
			// The editor item is set to the same saved string as the selection.
			if (m_specLigandBy_ComboBox.getEditor() != null) {
				m_specLigandBy_ComboBox.getEditor().setItem(
						settings.getString(GridGenNodeModel.CFG_SPEC_LIG_BY_TYPE));
			}

			// Coordinates and box sizes are restored as raw strings with no numeric parsing.
			m_xCenter.setText(settings.getString(GridGenNodeModel.CFG_XCENT));
			m_yCenter.setText(settings.getString(GridGenNodeModel.CFG_YCENT));
			m_zCenter.setText(settings.getString(GridGenNodeModel.CFG_ZCENT));
			m_innerBox.setText(settings.getString(GridGenNodeModel.CFG_INNER_BOX));
			m_outerBox.setText(settings.getString(GridGenNodeModel.CFG_OUTER_BOX));
			m_specifiedASL.setText(settings
					.getString(GridGenNodeModel.CFG_SPECIFIED_ASL));

			// saved name of the column holding the ASL
			String selColName_aslColumn = "** Unknown column **";

			// A missing ASL column key is tolerated and leaves the placeholder name, which
			// triggers the last-column fallback.
			try {
				selColName_aslColumn = settings.getString(GridGenNodeModel.CFG_ASL_COLUMN);
			} catch (Exception e) {
			}

			// Repopulate the combobox with the string columns
			m_aslColumn_ComboBox.removeAllItems();
			DataColumnSpec selectMe_aslColumn = null;
			DataTableSpec spec_aslColumn = specs.length > 0 ? specs[0] : null;
			// this is a fixed class
			Class[] m_filterClasses_aslColumn = { StringValue.class };

			for (int c = 0; spec_aslColumn != null
					&& c < spec_aslColumn.getNumColumns(); c++) {
				DataColumnSpec current = spec_aslColumn.getColumnSpec(c);
				DataType type = current.getType();

				boolean isCompatibleCol = false;
				for (Class<? extends DataValue> cl : m_filterClasses_aslColumn) {
					isCompatibleCol = false;

					// Special case for String columns
					if (cl.equals(StringValue.class)) {
						// only a match if the preferred value class is the
						// string value class itself
						if (type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true;
						}
					} else {
						if (type.isCompatible(cl)) {
							isCompatibleCol = true;
						}
					}

					if (isCompatibleCol) {
						m_aslColumn_ComboBox.addItem(current);
						if (current.getName().equals(selColName_aslColumn)) {
							selectMe_aslColumn = current;
						}
						break;
					}
				}
			}

			// if the saved column doesn't exist, set last as selected
			if (selectMe_aslColumn != null) {
				m_aslColumn_ComboBox.setSelectedItem(selectMe_aslColumn);
			} else {
				// try to select last column in the list
				int size = m_aslColumn_ComboBox.getItemCount();
				// Same fallback as the input column: select the last string column when the saved
				// one is not present.
				if (size > 0) {
					m_aslColumn_ComboBox.setSelectedIndex(size - 1);
					selColName_aslColumn = ((DataColumnSpec) m_aslColumn_ComboBox
							.getItemAt(size - 1)).getName();
				}
			}
			
			m_hbondConstraints.setText(settings
					.getString(GridGenNodeModel.CFG_HBOND_CONSTRAINTS));


			// updates for the hostname/multi chooser
			m_hostname_multiChooserPanel.setFromHostString(
					settings.getString("hostname"), logger);
			m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();

			// Panel enabling
			boolean en = m_centerByXYZ.isSelected();

			/* If center box is set by XYZ, size must be supplied */
			m_xCenter.setEnabled(en);
			xCenter_label.setEnabled(en);
			m_yCenter.setEnabled(en);
			yCenter_label.setEnabled(en);
			m_zCenter.setEnabled(en);
			zCenter_label.setEnabled(en);
			m_sizeSupplied.setSelected(en);
			m_sizeSupplied.setEnabled(en);
			m_sizeOfLigand.setSelected(!en);
			m_sizeOfLigand.setEnabled(!en);

			// Box fields follow the size choice just forced by the center rule.
			en = m_sizeSupplied.isSelected();
			m_innerBox.setEnabled(en);
			innerBox_label.setEnabled(en);
			m_outerBox.setEnabled(en);
			outerBox_label.setEnabled(en);

			// Same ligand chooser rule as specLigandByChanged, repeated inline over the restored
			// state.
			boolean specLigEnabled = m_centerByLigand.isSelected()
					|| m_sizeOfLigand.isSelected();
			m_specLigandBy_ComboBox.setEnabled(specLigEnabled);
			m_specLigandBy_lab.setEnabled(specLigEnabled);

			String sText = m_specLigandBy_ComboBox.getSelectedItem().toString();

			boolean sASL = false, aslC = false;

			if (specLigEnabled) {
				if (sText.equals("Specified ASL")) {
					sASL = true;
				} else if (sText.equals("ASL in column")) {
					aslC = true;
				}
			}

			m_specifiedASL.setEnabled(sASL);
			specifiedASL_label.setEnabled(sASL);
			m_aslColumn_ComboBox.setEnabled(aslC);
			m_aslColumn_label.setEnabled(aslC);

		} catch (InvalidSettingsException ex) {
			// Keeps only the message of the settings exception.
			throw new NotConfigurableException(ex.getMessage());
		}
		// If no components are visible in the panel then the tab is not shown
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;

		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}

		if (shouldShowTab) {
			// Re-adds the tab only when it is absent, so repeated loads do not create duplicates.
			if (getTab("GridGen") == null) {
				super.addTab("GridGen", topPanel);
			}
		} else {
			super.removeTab("GridGen");
		}
	}

	/** saveSettingsTo */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {

		// Copying first keeps keys this dialog does not manage; the add calls below then overwrite
		// the keys it does manage with current control values.
		if (_settings != null) {
			_settings.copyTo(settings);
		}

		try {
			Object columnName_setObject = null;
			// An empty combo yields null, toString throws, and the catch skips "column_name", so
			// only a copied earlier value can remain.
			if (m_inputColumn_ComboBox.isEditable()) {
				columnName_setObject = m_inputColumn_ComboBox.getEditor()
						.getItem();
			} else {
				columnName_setObject = m_inputColumn_ComboBox.getSelectedItem();
			}
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString("column_name",
						((DataColumnSpec) columnName_setObject).getName());
			} else {
				settings.addString("column_name", columnName_setObject.toString());
			}
		} catch (Exception e) {
		}

		// doc output column options
		settings.addString("output_column_struct",
				m_outputColumnPanel.m_outputColStruct_ComboBox.getSelectedItem().toString());
		settings.addString("output_type",
				m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem().toString());
		settings.addBoolean("use_output_column_name",
				m_outputColumnPanel.m_useOutput_ColumnName.isSelected());
		settings.addString("output_column_name",
				m_outputColumnPanel.m_output_ColumnName.getText());

		// Grid Options
		settings.addBoolean(GridGenNodeModel.CFG_SAVE_GRID,
					m_saveGrid.isSelected());
		settings.addBoolean(GridGenNodeModel.CFG_CENTER_BY_LIGAND,
					m_centerByLigand.isSelected());
		settings.addBoolean(GridGenNodeModel.CFG_CENTER_BY_XYZ,
					m_centerByXYZ.isSelected());
		settings.addBoolean(GridGenNodeModel.CFG_SIZE_OF_LIGAND,
					m_sizeOfLigand.isSelected());
		settings.addBoolean(GridGenNodeModel.CFG_SIZE_SUPPLIED,
					m_sizeSupplied.isSelected());
		// The editor text is used only for an editable combo; any failure stores an empty string
		// for the ligand specification type.
		try {
			if (m_specLigandBy_ComboBox.isEditable()) {
				settings.addString(GridGenNodeModel.CFG_SPEC_LIG_BY_TYPE,
						m_specLigandBy_ComboBox.getEditor().
						getItem().toString());
			} else {
				settings.addString(GridGenNodeModel.CFG_SPEC_LIG_BY_TYPE,
						m_specLigandBy_ComboBox.
						getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(GridGenNodeModel.CFG_SPEC_LIG_BY_TYPE,
					"");
		}
		// Coordinates, box sizes and ASL are saved as typed; no conversion or range check happens
		// here.
		settings.addString(GridGenNodeModel.CFG_XCENT,
				m_xCenter.getText());
		settings.addString(GridGenNodeModel.CFG_YCENT,
				m_yCenter.getText());
		settings.addString(GridGenNodeModel.CFG_ZCENT,
				m_zCenter.getText());
		settings.addString(GridGenNodeModel.CFG_INNER_BOX,
				m_innerBox.getText());
		settings.addString(GridGenNodeModel.CFG_OUTER_BOX,
				m_outerBox.getText());
		settings.addString(GridGenNodeModel.CFG_SPECIFIED_ASL,
				m_specifiedASL.getText());
		try {
			Object aslColumn_setObject = null;
			// Same pattern as the input column: a DataColumnSpec is saved by name, other objects
			// by toString, and an empty combo leaves the key unwritten.
			if (m_aslColumn_ComboBox.isEditable()) {
				aslColumn_setObject = m_aslColumn_ComboBox.getEditor().getItem();
			} else {
				aslColumn_setObject = m_aslColumn_ComboBox.getSelectedItem();
			}
			if (aslColumn_setObject instanceof DataColumnSpec) {
				settings.addString(GridGenNodeModel.CFG_ASL_COLUMN,
						((DataColumnSpec) aslColumn_setObject).getName());
			} else {
				settings.addString(GridGenNodeModel.CFG_ASL_COLUMN,
						aslColumn_setObject.toString());
			}
		} catch (Exception e) {
		}
		settings.addString(GridGenNodeModel.CFG_HBOND_CONSTRAINTS,
				m_hbondConstraints.getText());

		// hostname/multi chooser panel
		settings.addString("hostname",
				m_hostname_multiChooserPanel.getHostString());
	}
}
