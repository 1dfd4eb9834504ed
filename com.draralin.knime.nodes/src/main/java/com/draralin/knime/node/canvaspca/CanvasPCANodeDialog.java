/*
 * Builds the configuration tab for a PCA node by hand and moves its values between the widgets and
 * the node settings. The constructor stacks one row per option and wires listeners that keep the
 * options consistent: include input and include molecule clear each other, the retain-bits option
 * depends on using a fingerprint column, and the bit count and threshold follow their checkboxes.
 * loadSettingsFrom fills the column list from the first input spec, reads every setting back into
 * the widgets and reapplies the enabled states. saveSettingsTo first copies the settings last
 * loaded and then writes each widget's value under the model's keys.
 */
package com.draralin.knime.node.canvaspca;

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
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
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
 * <code>NodeDialog</code> for the "CanvasPCA" Node.
 * 
 * This node dialog derives directly from {@link NodeDialogPane} and builds its components by hand.
 */
public class CanvasPCANodeDialog extends NodeDialogPane {

	private static final int HORIZ_SPACE = 10;

	private static final int PANEL_WIDTH = 500;

	private NodeDialogPane thisObj = this;

	public JButton m_resetButton = new JButton("Reset to defaults");

	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;

	private JCheckBox m_useFingerPrintColumn;
	private JLabel useFingerPrintColumn_label;
	JPanel useFingerPrintColumn_panel;

	private JCheckBox m_includeMolecule;
	private JLabel includeMolecule_label;
	JPanel includeMolecule_panel;

	private JCheckBox m_includeInput;
	private JLabel includeInput_label;
	JPanel includeInput_panel;
	
	private JTextField m_numberOfPCs;
	private JLabel numberOfPCs_label;
	JPanel numberOfPCs_panel;

	private JCheckBox m_scale;
	private JLabel scale_label;
	JPanel scale_panel;

	private JTextField m_threshold;
	private JLabel threshold_label;
	JPanel threshold_panel;
	
	private JCheckBox m_retainMostSigBits;
	JLabel retainMostSigBits_label;
	JPanel retainMostSigBits_panel;

	private JSpinner m_mostSig;
	private JLabel mostSig_label;
	
	private JCheckBox m_shouldReducePrecision;
	private JLabel shouldReducePrecision_label;
	JPanel shouldReducePrecision_panel;

	/**
	 * New pane for configuring the node dialog.
	 */
	JPanel topPanel = null;
	/**
	 * panel holds the option rows stacked vertically, and topPanel wraps it so the resize listener
	 * can pad it with empty borders.
	 */
	JPanel panel = null;
	/**
	 * These flags shape the padding computed on resize; with these defaults the rows get top,
	 * bottom and side padding.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	String newline = System.getProperty("line.separator");

	protected CanvasPCANodeDialog(String title) {
		super();

		topPanel = new JPanel();
		panel = new JPanel();
		// On resize, the spare room between topPanel's size and panel's preferred size is divided
		// by 4 on Windows and by 2 elsewhere, and the result is used as empty borders that center
		// the rows. Example off Windows: topPanel 600x400 and panel 500x300 give gaps of 100, so
		// the borders are 50 on the top, bottom, left and right.
		panel.addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent e){
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				
				int xdiff = tps.width-ps.width;
				int ydiff = tps.height-ps.height;
				int div = MAEFileUtils.isWindows? 4:2;
				int botBorder = 0;
				// Bottom padding is taken from the gap before it is clipped, so it stays even when
				// hasNoTopBorder zeroes the top padding; a negative gap gives 0.
				if(hasBorderOnBottom){ botBorder = Math.max(0, ydiff)/div; }
				if (hasNoTopBorder || ydiff < 0) { ydiff = 0; }
				if (xdiff < 0) { xdiff = 0; }
				if(hasNoXBorder){
					topPanel.setBorder(new EmptyBorder(ydiff/div,0,botBorder,0));
				}else{
					topPanel.setBorder(new EmptyBorder(ydiff/div,xdiff/div,botBorder,xdiff/div));;
				}

			}
		});

		topPanel.setBorder(new EmptyBorder(0,0,0,0));
		topPanel.setLayout(new BorderLayout());

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add("Center",panel);
		super.addTab("CanvasPCA", topPanel);

		// The first row holds the fingerprint checkbox together with the column chooser, whose
		// renderer displays DataColumnSpec entries.
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		useFingerPrintColumn_label = new JLabel("Use binary fingerprint column");
		m_columnName_panel.add(useFingerPrintColumn_label);
		m_useFingerPrintColumn = new JCheckBox();
		m_columnName_panel.add(m_useFingerPrintColumn);
		m_columnName_label = new JLabel("Column containing binary fingerprint input :");
		m_columnName_ComboBox = new JComboBox();
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);

		useFingerPrintColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		useFingerPrintColumn_label = new JLabel("Use binary fingerprint column");

		includeMolecule_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		includeMolecule_label = new JLabel("Include Molecule");
		includeMolecule_panel.add(includeMolecule_label);
		m_includeMolecule = new JCheckBox();
		includeMolecule_panel.add(m_includeMolecule);
		panel.add(includeMolecule_panel);

		includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		includeInput_label = new JLabel("Include Input");
		includeInput_panel.add(includeInput_label);
		m_includeInput = new JCheckBox();
		includeInput_panel.add(m_includeInput);
		panel.add(includeInput_panel);
		
		numberOfPCs_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		numberOfPCs_label = new JLabel("Number of Principle Components:");
		numberOfPCs_panel.add(numberOfPCs_label);
		m_numberOfPCs = new JTextField(15);
		numberOfPCs_panel.add(m_numberOfPCs);
		panel.add(numberOfPCs_panel);

		retainMostSigBits_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_retainMostSigBits = new JCheckBox();
		retainMostSigBits_label = new JLabel("Retain the ");
		retainMostSigBits_panel.add(m_retainMostSigBits);
		retainMostSigBits_panel.add(retainMostSigBits_label);

		// The bit count defaults to 1000 and accepts whole numbers from 1 to 9999999 in steps of
		// 1.
		SpinnerModel mostSig_spinner = new SpinnerNumberModel(1000, 1, 9999999, 1);
		m_mostSig = new JSpinner(mostSig_spinner);
		mostSig_label = new JLabel("most informative bits");
		retainMostSigBits_panel.add(m_mostSig);
		retainMostSigBits_panel.add(mostSig_label);

		panel.add(retainMostSigBits_panel);
		
		scale_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		scale_label = new JLabel("Scale");
		scale_panel.add(scale_label);
		m_scale = new JCheckBox();
		scale_panel.add(m_scale);
		panel.add(scale_panel);

		threshold_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		threshold_label = new JLabel("Threshold");
		threshold_panel.add(threshold_label);
		m_threshold = new JTextField(15);
		threshold_panel.add(m_threshold);
		panel.add(threshold_panel);

		// Unticking the fingerprint option also unticks the retain option and disables its count.
		// Ticking it only re-enables the retain checkbox, and the count stays disabled until
		// retain is ticked again.
		m_useFingerPrintColumn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean val = m_useFingerPrintColumn.isSelected();
				if (m_retainMostSigBits.isSelected() && !val) {
					m_retainMostSigBits.setSelected(val);
					m_mostSig.setEnabled(val);
					mostSig_label.setEnabled(val);
				}

				m_retainMostSigBits.setEnabled(val);
			}
		});

		m_retainMostSigBits.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean val = m_retainMostSigBits.isSelected();
				m_mostSig.setEnabled(val);
				mostSig_label.setEnabled(val);
			}
		});
		
		// Selecting either include option clears the other, so a user click never leaves both
		// selected, though both may be clear.
		m_includeInput.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_includeInput.isSelected()) {
					m_includeMolecule.setSelected(false);
				}
			}
		});
		
		m_includeMolecule.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_includeMolecule.isSelected()) {
					m_includeInput.setSelected(false);
				}
			}
		});
		
		// The threshold is editable only while scaling is selected.
		m_scale.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_threshold.setEnabled(m_scale.isSelected());
				threshold_label.setEnabled(m_scale.isSelected());
			}
		});

		// These column counts replace the width of 15 given when the fields were created.
		m_numberOfPCs.setColumns(5);
		m_threshold.setColumns(7);

		// Restores the defaults: input included, molecule excluded, 2 components, no scaling,
		// threshold 0.001, and no bit retention with a count of 1000. setSelected fires no action
		// events, so the enabled states are not updated here.
		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_useFingerPrintColumn.setSelected(false);
				m_includeMolecule.setSelected(false);
				m_includeInput.setSelected(true);
				m_numberOfPCs.setText("2");
				m_scale.setSelected(false);
				m_threshold.setText("0.001");
				m_retainMostSigBits.setSelected(false);
				m_mostSig.setValue(1000);
			}
		});

		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
	}

	/**
	 * Holds the last loaded settings and specs; saveSettingsTo copies _settings so that keys this
	 * dialog does not write are kept.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {
		_settings = settings;
		_specs = specs;

		// This placeholder stays when the key is missing or unreadable, because any exception from
		// that read is ignored.
		String selColName_columnName = "** Unknown column **";
		try {
			try {
				selColName_columnName = settings.getString(CanvasPCANodeModel.CFG_COLUMN_NAME);
			} catch (Exception ex2) {
			}

			m_columnName_ComboBox.removeAllItems();

			DataColumnSpec selectMe_columnName = null;
			// Only the first input port is searched; with no specs the list stays empty.
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
			Class<? extends DataValue>[] m_filterClasses_columnName = new Class[] { FingerPrintValue.class };

			// The break stops at the first filter that accepts a column, so each column is added
			// at most once. A StringValue filter would require an exact preferred value class,
			// while other filters accept any compatible type.
			for (int c = 0; (spec_columnName != null) && c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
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

					if (!isCompatibleCol) {
						continue;
					}
					m_columnName_ComboBox.addItem(current);
					if (current.getName().equals(selColName_columnName)) {
						selectMe_columnName = current;
					}
					break;
				}
			}

			{
				// The saved column is selected when it is still present; otherwise the last
				// compatible column is chosen.
				if (selectMe_columnName != null) {
					m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
				} else {
					int size = m_columnName_ComboBox.getItemCount();
					if (size > 0) {
						m_columnName_ComboBox.setSelectedIndex(size - 1);
						selColName_columnName = ((DataColumnSpec) (m_columnName_ComboBox.getItemAt(size - 1))).getName();
					}
				}
			}

			// These getters throw InvalidSettingsException for a missing key, which becomes a
			// NotConfigurableException below and stops the dialog from opening.
			m_useFingerPrintColumn.setSelected(settings
					.getBoolean(CanvasPCANodeModel.CFG_USE_COLUMN_AS_FINGERPRINT));
			m_includeMolecule.setSelected(settings
					.getBoolean(CanvasPCANodeModel.CFG_INCLUDE_MOLECULE));
			m_includeInput.setSelected(settings
					.getBoolean(CanvasPCANodeModel.CFG_INCLUDE_INPUT));
			m_numberOfPCs.setText(settings
					.getString(CanvasPCANodeModel.CFG_NUMBER_OF_PRINCIPLE_COMPONENTS));
			m_retainMostSigBits.setSelected(settings
					.getBoolean(CanvasPCANodeModel.CFG_RETAIN_MOSTSIG_BITS));
			m_mostSig.setValue(settings
					.getInt(CanvasPCANodeModel.CFG_MOST_SIG));
			m_scale.setSelected(settings
					.getBoolean(CanvasPCANodeModel.CFG_SCALE));
			m_threshold.setText(settings
					.getString(CanvasPCANodeModel.CFG_THRESHOLD));

			// With no fingerprint column in the input, a saved choice to use one cannot hold, so
			// it and the dependent retain option are cleared.
			if (m_columnName_ComboBox.getItemCount() == 0 && m_useFingerPrintColumn.isSelected()) {
				m_useFingerPrintColumn.setSelected(false);
				m_retainMostSigBits.setSelected(false);
			}

			m_useFingerPrintColumn.setEnabled(m_columnName_ComboBox.getItemCount() > 0);
			// setSelected above fires no action events, so the enabled states the listeners would
			// set are applied here by hand.
			m_threshold.setEnabled(m_scale.isSelected());
			threshold_label.setEnabled(m_scale.isSelected());
			// Availability follows whether the fingerprint checkbox is selected.
			m_retainMostSigBits.setEnabled(m_useFingerPrintColumn.isSelected());
			m_mostSig.setEnabled(m_retainMostSigBits.isSelected());
			mostSig_label.setEnabled(m_retainMostSigBits.isSelected());
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}

		// Determine whether to show this tab at all.
		java.awt.Component comp_panel[] = panel.getComponents();
		// Every row is visible as built, so the tab is normally kept, and the getTab check stops
		// it from being added a second time.
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		if (shouldShowTab) {
			if (getTab("CanvasPCA") == null) {
				super.addTab("CanvasPCA", topPanel);
			}
		} else {
			super.removeTab("CanvasPCA");
		}

	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {

		// Copying first keeps keys this dialog does not write; each add call below then replaces
		// its own key.
		if (_settings != null) {
			_settings.copyTo(settings);
		}

		try {
			Object columnName_setObject = null;
			// The combo box is not made editable here, so the selected item is used and its column
			// name is stored. With nothing selected, the toString call throws and the catch skips
			// the key, leaving any copied value in place.
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = (m_columnName_ComboBox.getEditor().getItem());
			} else {
				columnName_setObject = (m_columnName_ComboBox.getSelectedItem());
			}
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString(CanvasPCANodeModel.CFG_COLUMN_NAME,
						((DataColumnSpec) columnName_setObject).getName());
			} else {
				settings.addString(CanvasPCANodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
			}
		} catch (Exception ex) {
		}

		settings.addBoolean(CanvasPCANodeModel.CFG_USE_COLUMN_AS_FINGERPRINT, m_useFingerPrintColumn.isSelected());
		settings.addBoolean(CanvasPCANodeModel.CFG_INCLUDE_MOLECULE, m_includeMolecule.isSelected());
		settings.addBoolean(CanvasPCANodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());
		// The number of components and the threshold are saved as typed text, without parsing
		// here.
		settings.addString(CanvasPCANodeModel.CFG_NUMBER_OF_PRINCIPLE_COMPONENTS, m_numberOfPCs.getText());
		settings.addBoolean(CanvasPCANodeModel.CFG_RETAIN_MOSTSIG_BITS,	m_retainMostSigBits.isSelected());
		// The cast holds because the spinner model was built from int values and so yields
		// Integer.
		settings.addInt(CanvasPCANodeModel.CFG_MOST_SIG, (Integer)m_mostSig.getValue());
		settings.addBoolean(CanvasPCANodeModel.CFG_SCALE,	m_scale.isSelected());
		settings.addString(CanvasPCANodeModel.CFG_THRESHOLD, m_threshold.getText());
	}
}
