/*
 * Builds the KNIME settings dialog for the ionizer node as a single "Ionizer" tab. The tab holds a
 * column picker limited to columns compatible with MaestroValue, three mutually exclusive
 * output-structure radio buttons, a match-input checkbox and numeric text fields whose enabled
 * state follows the pKa threshold checkbox. loadSettingsFrom fills the widgets from the stored
 * settings and the first input spec, and keeps the settings object. saveSettingsTo copies that
 * object into the output first, then overwrites each key it owns with the widget state. A resize
 * listener pads the outer panel so the widgets stay centred.
 */
package com.draralin.knime.node.ionizer;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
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

public class IonizerNodeDialog extends NodeDialogPane{

	private NodeDialogPane thisObj = this;


	private static final int HORIZ_SPACE = 10;
	private static final int PANEL_WIDTH = 500; // edit to change node dialog
												// width!

	public JButton m_resetButton = new JButton("Reset to defaults");

	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;

	private JRadioButton m_outputInclude;
	private JRadioButton m_outputUpdate;
	private JRadioButton m_outputJustOutput;
	private JCheckBox m_matchInput;
	private JLabel matchInput_label;
	JPanel matchInput_panel;
	private JCheckBox m_notMatchInput;
	private JLabel notMatchInput_label;
	JPanel notMatchInput_panel;
	private JCheckBox m_pkaThreshold;
	private JLabel pkaThreshold_label;
	JPanel pkaThreshold_panel;
	private JTextField m_pkaThresholdVal;
	private JLabel pkaThresholdVal_label;
	JPanel pkaThresholdVal_panel;
	private JTextField m_ph;
	private JLabel ph_label;
	JPanel ph_panel;
	private JTextField m_phThreshold;
	private JLabel phThreshold_label;
	JPanel phThreshold_panel;
	private JTextField m_maxNumIon;
	private JLabel maxNumIon_label;
	JPanel maxNumIon_panel;
	private JTextField m_maxAbsTotalCharge;
	private JLabel maxAbsTotalCharge_label;
	JPanel maxAbsTotalCharge_panel;

	JPanel topPanel = null;
	JPanel panel = null;

	/**
	 * These flags steer the resize padding. hasBorderOnBottom adds padding below, hasNoXBorder
	 * drops left and right padding, and hasNoTopBorder drops top padding; as set here, padding is
	 * applied on all four sides.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;

	String newline = System.getProperty("line.separator");

	/**
	 * Builds the widget tree. After the two index-based inserts near the end, the vertical order
	 * in panel is: column picker, output options, match input, pKa threshold, pH, pH threshold,
	 * max ionizations, max total charge.
	 */
	protected IonizerNodeDialog(final String title) {

		topPanel = new JPanel(); // panel for positioning

		panel = new JPanel();

		// add listener so that we can always keep panel centered
		// (even if window is resized)
		panel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// The padding is the free space divided by div, which is 4 on Windows and 2
				// elsewhere. Example: topPanel 800x600 and preferred panel 500x400 give xdiff 300
				// and ydiff 200. On Windows that is top 50, sides 75 and bottom 50; elsewhere it
				// is top 100, sides 150 and bottom 100.
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;

				int div = (MAEFileUtils.isWindows)?4:2;

				int botBorder = 0;
				if(hasBorderOnBottom) {
					// The bottom value is taken before the top clamp below, so hasNoTopBorder
					// removes only the top padding, not the bottom.
					botBorder = Math.max(ydiff, 0) / div;
				}

				if(hasNoTopBorder || ydiff < 0) {
					ydiff = 0;
				}

				if(xdiff < 0) {
					xdiff = 0;
				}
				if(hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
				} else {
					topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
				}

			}
		});

		//this all keeps the widgets in even in very large windows 
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add("Center", panel);

		super.addTab("Ionizer", topPanel);

		// Input Box-------------------------------------------
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100,25)); // keep the box textbox-sized
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);

		m_outputInclude = new JRadioButton("Input plus Output");
		m_outputUpdate = new JRadioButton("Output replaces Input");
		m_outputJustOutput = new JRadioButton("Output only");


		matchInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		matchInput_label = new JLabel("Match Input");
		matchInput_panel.add(matchInput_label);
		m_matchInput = new JCheckBox();
		matchInput_panel.add(m_matchInput);


		notMatchInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		notMatchInput_label = new JLabel("Not Match Input");
		notMatchInput_panel.add(notMatchInput_label);
		m_notMatchInput = new JCheckBox();
		notMatchInput_panel.add(m_notMatchInput);

		pkaThreshold_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		pkaThreshold_label = new JLabel("pKa Threshold");
		pkaThreshold_panel.add(pkaThreshold_label);
		m_pkaThreshold = new JCheckBox();
		pkaThreshold_panel.add(m_pkaThreshold);
		panel.add(pkaThreshold_panel);


		pkaThresholdVal_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		pkaThresholdVal_label = new JLabel(" ");
		pkaThresholdVal_panel.add(pkaThresholdVal_label);
		m_pkaThresholdVal = new JTextField(15);
		pkaThresholdVal_panel.add(m_pkaThresholdVal);


		ph_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		ph_label = new JLabel("Effective pH of active site");
		ph_panel.add(ph_label);
		m_ph = new JTextField(15);
		ph_panel.add(m_ph);
		panel.add(ph_panel);

		phThreshold_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		phThreshold_label = new JLabel("pH Threshold");
		phThreshold_panel.add(phThreshold_label);
		m_phThreshold = new JTextField(15);
		phThreshold_panel.add(m_phThreshold);
		panel.add(phThreshold_panel);

		maxNumIon_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		maxNumIon_label = new JLabel("Max number of ionizations");
		maxNumIon_panel.add(maxNumIon_label);
		m_maxNumIon = new JTextField(15);
		maxNumIon_panel.add(m_maxNumIon);
		panel.add(maxNumIon_panel);

		maxAbsTotalCharge_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		maxAbsTotalCharge_label = new JLabel("Max abs total charge");
		maxAbsTotalCharge_panel.add(maxAbsTotalCharge_label);
		m_maxAbsTotalCharge = new JTextField(15);
		maxAbsTotalCharge_panel.add(m_maxAbsTotalCharge);
		panel.add(maxAbsTotalCharge_panel);

		// This overrides the width of 15 passed to the constructors, so all five fields are about
		// four characters wide.
		m_ph.setColumns(4);
		m_phThreshold.setColumns(4);
		m_maxNumIon.setColumns(4);
		m_maxAbsTotalCharge.setColumns(4);
		m_pkaThresholdVal.setColumns(4);
		// The label was first in its row. Removing and re-adding it moves it behind the checkbox,
		// and the value field is appended after it, giving checkbox, label, value.
		pkaThreshold_panel.remove(pkaThreshold_label);
		pkaThreshold_panel.add(pkaThreshold_label);
		pkaThreshold_panel.add(pkaThresholdVal_panel);

		//put radio buttons in a button group (so you can only have one of them selected at time)
		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(m_outputInclude);
		bg2.add(m_outputUpdate);
		bg2.add(m_outputJustOutput);


		// seperate and give a title to output options
		JPanel outputPanel = new JPanel();

		Border border2 = BorderFactory.createTitledBorder(" Output Column Structure "); 
		outputPanel.setBorder(border2);

		// organize elements
		//   -- configure dialog to layout radio box option
		//      on a sequence of horizontal lines.
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gridbag = new GridBagLayout();
		outputPanel.setLayout(gridbag);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputInclude, c);
		outputPanel.add(m_outputInclude);

		// An empty label with gridwidth REMAINDER closes the row, so each radio button ends up on
		// its own line.
		JLabel dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		outputPanel.add(dummyLabel);

		// c still carries gridwidth REMAINDER from the label above, so this button also fills a
		// whole row by itself.
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputUpdate, c);
		outputPanel.add(m_outputUpdate);

		dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		outputPanel.add(dummyLabel);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputJustOutput, c);
		outputPanel.add(m_outputJustOutput);

		dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		outputPanel.add(dummyLabel);

		panel.add(outputPanel,1);

		//this adds the "match input" checkbox
		panel.add(matchInput_panel,2);


		// With the pKa threshold checked, the pKa value, max ionizations and max charge fields are
		// enabled, and pH and pH threshold are disabled; unchecking reverses every one of these.
		m_pkaThreshold.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				m_pkaThresholdVal.setEnabled(m_pkaThreshold.isSelected());
				pkaThresholdVal_label.setEnabled(m_pkaThreshold.isSelected());
				m_ph.setEnabled(!m_pkaThreshold.isSelected());
				ph_label.setEnabled(!m_pkaThreshold.isSelected());
				m_phThreshold.setEnabled(!m_pkaThreshold.isSelected());
				phThreshold_label.setEnabled(!m_pkaThreshold.isSelected());
				m_maxNumIon.setEnabled(m_pkaThreshold.isSelected());
				maxNumIon_label.setEnabled(m_pkaThreshold.isSelected());
				m_maxAbsTotalCharge.setEnabled(m_pkaThreshold.isSelected());
				maxAbsTotalCharge_label.setEnabled(m_pkaThreshold.isSelected());
			}
		});


		// Restores the defaults: match input on, pKa threshold off, pKa value 2.0, pH 7.0, pH
		// threshold 2.0, max ionizations 4 and max charge 2. Unchecking the pKa box fires the
		// change listener above when it was checked, so the enabled state updates too.
		m_resetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_outputInclude.setSelected(false);
				m_outputUpdate.setSelected(false);
				m_outputJustOutput.setSelected(false);
				m_matchInput.setSelected(true);
				m_pkaThreshold.setSelected(false);

				m_pkaThresholdVal.setText("2.0");
				m_ph.setText("7.0");
				m_phThreshold.setText("2.0");
				m_maxNumIon.setText("4");
				m_maxAbsTotalCharge.setText("2");
			}
		});

		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
	}


	/**
	 * These hold the settings from the last loadSettingsFrom; saveSettingsTo copies them as a base
	 * before writing its own keys.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {

		_settings = settings;
		_specs = specs;

		String selColName_columnName = "** Unknown column **"; // placeholder until the stored name is read

		// The column name is read in its own try block, so a missing key leaves the placeholder.
		// Unless some column bears that exact name, the code then falls back to the last listed
		// column.
		try {
			try {
				selColName_columnName = settings.getString(IonizerNodeModel.CFG_COLUMN_NAME);
			} catch (Exception e) {}

			m_columnName_ComboBox.removeAllItems(); // rebuild the column list from the current spec

			DataColumnSpec selectMe_columnName = null;
			// Only the first input port is scanned. With an empty spec array the combo stays empty
			// and nothing is selected.
			DataTableSpec spec_columnName = (specs.length > 0) ? specs[0] : null;

			// The StringValue branch below is taken only when StringValue is in this list. With
			// MaestroValue alone, every column is tested through isCompatible.
			Class<? extends DataValue> m_filterClasses_columnName[] = new Class[] { MaestroValue.class };

			for(int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns() ; c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					boolean isCompatibleCol = false;
					if (cl.equals(StringValue.class)) {
						// StringValue only matches columns whose preferred value class is exactly StringValue
						if (type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true;
						} 
					}
					else if (type.isCompatible(cl)) {
						isCompatibleCol = true;
					}

					if (isCompatibleCol) {
						m_columnName_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName)) {
							selectMe_columnName = current;
						}
						// Once a column matches, the loop stops, so a column is added only once
						// even if it fits several filter classes.
						break;
					}
				}
			}

			if (selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				// if nothing matches, we just pick the last in the list
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size - 1)).getName();
				}
			}

			// getBoolean and getString without defaults throw InvalidSettingsException on a
			// missing key, which is rethrown as NotConfigurableException. Widgets set before the
			// failing key keep their new values.
			m_outputInclude.setSelected(settings.getBoolean(IonizerNodeModel.CFG_OUTPUT_INCLUDE));
			m_outputUpdate.setSelected(settings.getBoolean(IonizerNodeModel.CFG_OUTPUT_UPDATE));
			m_outputJustOutput.setSelected(settings.getBoolean(IonizerNodeModel.CFG_OUTPUT_NOTHING));
			
			
			m_matchInput.setSelected(settings.getBoolean(IonizerNodeModel.CFG_MATCH_INPUT));
			m_notMatchInput.setSelected(settings.getBoolean(IonizerNodeModel.CFG_NOT_MATCH_INPUT));
			m_pkaThreshold.setSelected(settings.getBoolean(IonizerNodeModel.CFG_PKA_THRESHOLD));
			m_pkaThresholdVal.setText(settings.getString(IonizerNodeModel.CFG_PKA_THRESHOLD_VAL));
			m_ph.setText(settings.getString(IonizerNodeModel.CFG_PH));
			m_phThreshold.setText(settings.getString(IonizerNodeModel.CFG_PH_THRESHOLD));
			m_maxNumIon.setText(settings.getString(IonizerNodeModel.CFG_MAX_NUM_IONIZATIONS));
			m_maxAbsTotalCharge.setText(settings.getString(IonizerNodeModel.CFG_MAX_ABS_TOTAL_CHARGE));


			// if no output option is selected, default to "Output replaces Input"
			if (!(m_outputInclude.isSelected() || m_outputUpdate.isSelected() || m_outputJustOutput.isSelected()) ) { 
				m_outputUpdate.setSelected(true);
			}

			// setSelected fires the change listener only when the state actually changes. If the
			// loaded value equals the current one, no event fires, so the enabled states are
			// applied explicitly here.
			m_pkaThresholdVal.setEnabled(m_pkaThreshold.isSelected());
			pkaThresholdVal_label.setEnabled(m_pkaThreshold.isSelected());
			m_ph.setEnabled(!m_pkaThreshold.isSelected());
			ph_label.setEnabled(!m_pkaThreshold.isSelected());
			m_phThreshold.setEnabled(!m_pkaThreshold.isSelected());
			phThreshold_label.setEnabled(!m_pkaThreshold.isSelected());
			m_maxNumIon.setEnabled(m_pkaThreshold.isSelected());
			maxNumIon_label.setEnabled(m_pkaThreshold.isSelected());
			m_maxAbsTotalCharge.setEnabled(m_pkaThreshold.isSelected());
			maxAbsTotalCharge_label.setEnabled(m_pkaThreshold.isSelected());

		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}

		// hide tab if no components shown
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;
		for(int i=0;i<comp_panel.length;i++) {
			if(comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		if(shouldShowTab) {
			// After an earlier removeTab, getTab returns null; this check keeps the tab from being
			// added twice.
			if(getTab("Ionizer") == null)
				super.addTab("Ionizer", topPanel);
		} else {
			super.removeTab("Ionizer");
		}
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {

		// Keys written below replace the copied values, while keys this dialog never writes pass
		// through unchanged. If no load has happened, nothing is copied.
		if (_settings != null) {
			_settings.copyTo(settings); // copy any of the ones we didn't set, if any
		}

		try {
			Object columnName_setObject = null;
			// For an editable combo the typed editor item is used; otherwise the selected
			// DataColumnSpec is used.
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString(IonizerNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
			} else {
				// With an empty combo, the selection is null and toString throws. The column key
				// then keeps whatever value copyTo brought over, if any.
				settings.addString(IonizerNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
			}
		} catch (Exception e) {
			// no column selected; the column name is left unset
		}

		settings.addBoolean(IonizerNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
		settings.addBoolean(IonizerNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
		settings.addBoolean(IonizerNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());
		settings.addBoolean(IonizerNodeModel.CFG_MATCH_INPUT, m_matchInput.isSelected());
		settings.addBoolean(IonizerNodeModel.CFG_NOT_MATCH_INPUT, m_notMatchInput.isSelected());
		settings.addBoolean(IonizerNodeModel.CFG_PKA_THRESHOLD, m_pkaThreshold.isSelected());
		// The text fields are stored as raw strings with no parsing or range check here, so input
		// such as "abc" in the pH field is saved exactly as typed.
		settings.addString(IonizerNodeModel.CFG_PKA_THRESHOLD_VAL, m_pkaThresholdVal.getText());
		settings.addString(IonizerNodeModel.CFG_PH, m_ph.getText());
		settings.addString(IonizerNodeModel.CFG_PH_THRESHOLD, m_phThreshold.getText());
		settings.addString(IonizerNodeModel.CFG_MAX_NUM_IONIZATIONS, m_maxNumIon.getText());
		settings.addString(IonizerNodeModel.CFG_MAX_ABS_TOTAL_CHARGE, m_maxAbsTotalCharge.getText());

	}

}
