/*
 * Builds the configuration dialog for the PoseViewertoComplexes node: one tab holding a chooser
 * for an input column, three mutually exclusive output-structure options, a "run for each row"
 * checkbox and a job name field. The loadSettingsFrom method fills these widgets from the node
 * settings and the first input table spec, keeping the settings object it received. The
 * saveSettingsTo method copies those kept settings forward and then overwrites the keys the dialog
 * owns, so other keys survive a save. The keys themselves are constants on
 * PoseViewertoComplexesNodeModel. A resize listener keeps the inner panel centred within the tab
 * by resizing an empty border.
 */
package com.draralin.knime.node.pvtocomplexes;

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
 * <code>NodeDialog</code> for the "PoseViewertoComplexes" Node.
 * 
 * 
 * This node dialog derives directly from
 * {@link org.knime.core.node.NodeDialogPane}.
 * 
 * @see NodeDialogPane
 */
public class PoseViewertoComplexesNodeDialog extends NodeDialogPane {

	// These constants are used to setup the layout of the panel
	private static final int HORIZ_SPACE = 10;
	@SuppressWarnings("unused")
	private static final int PANEL_WIDTH = 500;

	private NodeDialogPane thisObj = this;

	/**
	 * Its listener restores the defaults: "Output replaces Input" selected, per-row mode off and
	 * an empty job name.
	 */
	public JButton m_resetButton = new JButton("Reset to defaults");

	private JPanel m_columnName_panel;

	private JLabel m_columnName_label;

	/**
	 * Holds DataColumnSpec items rather than plain names, and only MaestroValue-compatible
	 * columns, as filled in by loadSettingsFrom.
	 */
	private JComboBox m_columnName_ComboBox;

	private JCheckBox m_forEachRow;

	private JLabel forEachRow_label;

	JPanel forEachRow_panel;

	private JTextField m_jobname;

	private JLabel jobname_label;

	JPanel jobname_panel;

	/**
	 * The three output buttons share one ButtonGroup, so selecting one clears the other two; each
	 * is saved under its own boolean key.
	 */
	private JRadioButton m_outputInclude;

	private JRadioButton m_outputUpdate;

	private JRadioButton m_outputJustOutput;

	/**
	 * topPanel is the tab content; panel sits at its centre, and the resize listener moves panel
	 * by changing topPanel's empty border.
	 */
	JPanel topPanel = null;

	JPanel panel = null;

	/**
	 * These flags steer the resize listener: a bottom margin is added only while hasBorderOnBottom
	 * is set, hasNoXBorder drops the side margins, and hasNoTopBorder drops the top margin.
	 */
	boolean hasBorderOnBottom = true;

	boolean hasNoXBorder = false;

	boolean hasNoTopBorder = false;

	String newline = System.getProperty("line.separator"); //$NON-NLS-1$

	/**
	 * New pane for configuring the node. The dialog created here will show up
	 * when double clicking on a node in the editor.
	 */
	protected PoseViewertoComplexesNodeDialog(String title) {

		// Add a tab named "PoseViewertoComplexes"
		topPanel = new JPanel();
		panel = new JPanel();
		// Spreads the spare space between topPanel and panel's preferred size into margins. For
		// example, with topPanel 400 high, panel preferring 200 and the non-Windows divisor 2,
		// ydiff is 200, so the top and bottom margins are 100 each; on Windows the divisor 4 gives
		// 50 each. Negative differences are clamped to 0, so an oversized panel gets no margin.
		panel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();

				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				int div = MAEFileUtils.isWindows ? 4 : 2;
				int botBorder = 0;
				// botBorder is taken before ydiff is clamped or zeroed, which is why it applies
				// Math.max itself and is unaffected by hasNoTopBorder.
				if (hasBorderOnBottom)
					botBorder = Math.max(ydiff, 0) / div;
				if (hasNoTopBorder || (ydiff < 0))
					ydiff = 0;
				if (xdiff < 0)
					xdiff = 0;
				if (hasNoXBorder)
					topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
				else
					topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
			}
		});

		// create blank outer border in order to create margin for inner panel,
		// which in turn when stretched, will move to fill this border
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add("Center", panel);
		super.addTab("PoseViewertoComplexes", topPanel);

		// Pose column input

		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);

		// Output options
		m_outputInclude = new JRadioButton("Input plus Output");
		m_outputUpdate = new JRadioButton("Output replaces Input");
		m_outputJustOutput = new JRadioButton("Output only");

		// Without the group all three output buttons could be selected at once.
		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(m_outputInclude);
		bg2.add(m_outputUpdate);
		bg2.add(m_outputJustOutput);

		JPanel outputPanel = new JPanel();
		Border border2 = BorderFactory.createTitledBorder(" Output Column Structure ");
		outputPanel.setBorder(border2);

		// The single constraints object c is reused for every component, and empty labels with
		// gridwidth REMAINDER end the rows, so the three buttons appear one under another.
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gridbag = new GridBagLayout();
		outputPanel.setLayout(gridbag);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputInclude, c);
		outputPanel.add(m_outputInclude);
		JLabel dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		outputPanel.add(dummyLabel);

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

		panel.add(outputPanel);

		// Job mode

		forEachRow_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		forEachRow_label = new JLabel("Run for each row");
		forEachRow_panel.add(forEachRow_label);
		m_forEachRow = new JCheckBox();
		forEachRow_panel.add(m_forEachRow);
		panel.add(forEachRow_panel);

		// Job name

		jobname_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		jobname_label = new JLabel("Job Name");
		jobname_panel.add(jobname_label);
		m_jobname = new JTextField(15);
		jobname_panel.add(m_jobname);

		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_outputInclude.setSelected(false);
				// Selecting m_outputUpdate would clear the other two through the ButtonGroup
				// anyway; the explicit false calls keep the intent visible.
				m_outputUpdate.setSelected(true);
				m_outputJustOutput.setSelected(false);
				m_forEachRow.setSelected(false);
				m_jobname.setText("");
			}
		});
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
	} // end, con.

	/**
	 * Holds the last loaded settings so that saveSettingsTo can carry keys the dialog does not
	 * edit.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		_settings = settings;
		_specs = specs;

		// Try to get the current flag value from the node config
		// This is a good time to check if the configuration is correct,
		// since this method is called after opening the Dialog.
		String selColName_columnName = "** Unknown column **"; //$NON-NLS-1$
		// The outer try turns an InvalidSettingsException from a missing output, per-row or job
		// name key into a NotConfigurableException, which keeps the dialog from opening. A failed
		// column name read is swallowed by the inner try and leaves the placeholder name.
		try {

			try {
				selColName_columnName = settings
						.getString(PoseViewertoComplexesNodeModel.CFG_COLUMN_NAME);
			} catch (Exception ex) {
			}
			m_columnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null;
			// Only the first input port is inspected; with no specs or a null spec the loop never
			// runs and the combo box stays empty.
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
			Class<? extends DataValue>[] m_filterClasses_columnName = new Class[] { MaestroValue.class };
			for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
				boolean isCompatibleCol = false;
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					// A StringValue filter would demand an exact preferred value class, while any
					// other filter class accepts any compatible type. The filter here lists only
					// MaestroValue, so the isCompatible branch is the one taken.
					if (cl.equals(StringValue.class)) {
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
						// Stops at the first matching filter class, so a column matching several
						// is listed once.
						break;
					}
				}
			}

			// Example: with columns A (Maestro), B (String) and C (Maestro) and a saved name that
			// matches neither A nor C, the list holds A and C and C is selected.
			if (selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				// fall back to the last compatible column
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
				}
			}
			m_outputInclude.setSelected(settings.getBoolean(PoseViewertoComplexesNodeModel.CFG_OUTPUT_INCLUDE));
			m_outputUpdate.setSelected(settings.getBoolean(PoseViewertoComplexesNodeModel.CFG_OUTPUT_UPDATE));
			m_outputJustOutput.setSelected(settings.getBoolean(PoseViewertoComplexesNodeModel.CFG_OUTPUT_NOTHING));
			m_forEachRow.setSelected(settings.getBoolean(PoseViewertoComplexesNodeModel.CFG_FOR_EACH_ROW));
			m_jobname.setText(settings.getString(PoseViewertoComplexesNodeModel.CFG_JOB_NAME));
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}

		// Conditionally display tab
		Component comp_panel[] = panel.getComponents();
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		if (shouldShowTab) {
			if (getTab("PoseViewertoComplexes") == null) {
				super.addTab("PoseViewertoComplexes", topPanel);
			}
		} else {
			super.removeTab("PoseViewertoComplexes");
		}
	} // end function loadSettingsFrom()

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		// Keep previously loaded settings and overwrite the dialog's values.
		if (_settings != null) {
			// Copying first means that the add calls below replace the dialog's own keys while any
			// other loaded keys pass through unchanged.
			_settings.copyTo(settings);
		}

		// Column to be used as input
		try {
			// An editable combo box yields its editor's item, possibly typed text; otherwise the
			// selected DataColumnSpec is used. If nothing is selected, toString on null throws,
			// the catch swallows it, and the column key keeps whatever value was copied from the
			// loaded settings, if any.
			Object columnName_setObject = null;
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString(PoseViewertoComplexesNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec) columnName_setObject).getName());
			} else {
				settings.addString(PoseViewertoComplexesNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
			}
		} catch (Exception e) {
		}

		// These keys are always written, which satisfies the getBoolean and getString reads in
		// loadSettingsFrom the next time the dialog opens.
		settings.addBoolean(PoseViewertoComplexesNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
		settings.addBoolean(PoseViewertoComplexesNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
		settings.addBoolean(PoseViewertoComplexesNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());
		settings.addBoolean(PoseViewertoComplexesNodeModel.CFG_FOR_EACH_ROW, m_forEachRow.isSelected());
		settings.addString(PoseViewertoComplexesNodeModel.CFG_JOB_NAME, m_jobname.getText());
	} // end saveSettingsTo

} // end class: PoseViewertoComplexesNodeDialog
