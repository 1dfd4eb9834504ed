/*
 * Builds and drives the settings dialog of a conformer-generation node: a "Confgen" tab with an
 * input column chooser limited to MaestroValue-compatible columns, an output column structure
 * choice, a search strategy and two minimize options, plus a "Job control" tab with a host
 * chooser. The strategy radios and minimize check boxes are folded into one integer, m_searchMode,
 * which getSearchMode recomputes from the widgets after each click and setSearchOptions spreads
 * back into them when settings load. loadSettingsFrom fills the widgets from stored settings and
 * the input spec, and saveSettingsTo first copies the last loaded settings and then overwrites the
 * keys this dialog edits.
 */
package com.draralin.knime.node.confgenstandard;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MyHostChooserPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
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
 * <code>NodeDialog</code> for the "ConfgenStandard" Node.
 * 
 */
public class ConfgenStandardNodeDialog extends NodeDialogPane {

	// For the reset button
	public JButton m_resetButton = new JButton("Reset to defaults");

	// Has Errors PANEL
	private JCheckBox m_hasErrors;
	private JLabel hasErrors_label;
	JPanel hasErrors_panel;

	// Column name PANEL
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	/**
	 * Holds DataColumnSpec objects rather than names; saveSettingsTo turns the selected spec back
	 * into its column name.
	 */
	private JComboBox m_columnName_ComboBox;

	// Mini-panels for the job controller panel
	private MyHostChooserPanel m_hostname_multiChooserPanel;

	// Panels for node options
	private JRadioButton m_search_VFast;
	/**
	 * The four strategy buttons share one ButtonGroup, so at most one is selected at a time.
	 */
	private JRadioButton m_search_Fast;
	private JRadioButton m_search_Int;
	private JRadioButton m_search_Comp;
	/**
	 * These three buttons share one ButtonGroup, yet each is saved under its own boolean key
	 * rather than as a single choice.
	 */
	private JRadioButton m_outputInclude;
	private JRadioButton m_outputUpdate;
	private JRadioButton m_outputJustOutput;

	// Minimization check boxes and their labels
	private JLabel m_miniInput_lab;
	/**
	 * Both boxes are cleared and disabled while Very Fast is selected; their labels always follow
	 * the same enabled state.
	 */
	private JCheckBox m_miniInput;
	private JLabel m_miniOutput_lab;
	private JCheckBox m_miniOutput;

	// Integer representing the possible combinations of search options
	// (mini input, mini output, VFast, Fast, Int or Comp)
	private int m_searchMode = 2;

	// Panels of the first tab
	JPanel topPanel = null;
	/**
	 * Vertical box holding the Confgen sections; loadSettingsFrom checks its children's visibility
	 * to decide whether the tab is shown.
	 */
	JPanel panel = null;
	// Line separator for the various textfields
	String newline = System.getProperty("line.separator");

	/**
	 * New pane for configuring the node.
	 * 
	 * @param tabLabel
	 *            - label of the Node
	 */
	protected ConfgenStandardNodeDialog(String tabLabel) {
		super();

		// Create the panel for the first tab
		topPanel = new JPanel();
		panel = new JPanel();
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add(BorderLayout.CENTER, panel);
		// loadSettingsFrom may later remove this tab and re-add it with the same topPanel.
		super.addTab("Confgen", topPanel);


		hasErrors_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		hasErrors_label = new JLabel("Has Errors");

		hasErrors_panel.add(hasErrors_label);
		m_hasErrors = new JCheckBox();
		hasErrors_panel.add(m_hasErrors);

		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");

		m_columnName_ComboBox = new JComboBox();
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));

		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);

		// Create a new job controller panel
		m_hostname_multiChooserPanel = new MyHostChooserPanel();
		// Starts at the default host; loadSettingsFrom later overwrites this from the "hostname"
		// setting.
		m_hostname_multiChooserPanel.updateToDefaultHost();
		JPanel hostname_panel = new JPanel(new BorderLayout());
		hostname_panel.add(BorderLayout.CENTER,
				m_hostname_multiChooserPanel);
		// The host chooser sits outside panel, so it does not count toward the Confgen tab
		// visibility check in loadSettingsFrom.
		super.addTab("Job control", hostname_panel);

		// Output Column Structure Panel
		// Create buttons and button group
		m_outputInclude = new JRadioButton("Input plus Output");
		m_outputUpdate = new JRadioButton("Output replaces Input");
		m_outputJustOutput = new JRadioButton("Output only");
		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(m_outputInclude);
		bg2.add(m_outputUpdate);
		bg2.add(m_outputJustOutput);

		JPanel outputPanel = new JPanel();
		Border border2 = BorderFactory
				.createTitledBorder(" Output Column Structure ");
		outputPanel.setBorder(border2);
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gridbag = new GridBagLayout();
		outputPanel.setLayout(gridbag);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		// The constraints object c is shared and its gridwidth is never reset after the first
		// empty label sets REMAINDER, so from then on every component added with c, radio buttons
		// included, takes a full row.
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

		// Inserted at index 1 so the output section appears directly below the column chooser even
		// though it is built after it.
		panel.add(outputPanel, 1);

		// Search options panel
		JPanel searchPanel2 = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JPanel searchPanel = new JPanel();
		searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.PAGE_AXIS));
		searchPanel
				.setBorder(BorderFactory.createTitledBorder(BorderFactory
						.createEtchedBorder(), "Search strategy"));
		// Add buttons for search
		ButtonGroup bg_search = new ButtonGroup();
		m_search_VFast = new JRadioButton("Very Fast (no energy filtering)");
		bg_search.add(m_search_VFast);
		m_search_Fast = new JRadioButton("Fast");
		bg_search.add(m_search_Fast);
		m_search_Int = new JRadioButton("Intermediate");
		bg_search.add(m_search_Int);
		m_search_Comp = new JRadioButton("Comprehensive");
		bg_search.add(m_search_Comp);

		searchPanel.add(m_search_VFast);
		searchPanel.add(m_search_Fast);
		// Fast is the starting selection, matching the starting m_searchMode of 2.
		m_search_Fast.setSelected(true);
		searchPanel.add(m_search_Int);
		searchPanel.add(m_search_Comp);

		searchPanel2.add(searchPanel);
		panel.add(searchPanel2);

		// Mini input/output panel with check boxes
		JPanel minimizePanel = new JPanel();
		minimizePanel.setLayout(new BoxLayout(minimizePanel,
				BoxLayout.Y_AXIS));
		JPanel miniInputPanel = new JPanel(new FlowLayout(
				FlowLayout.LEADING));
		m_miniInput = new JCheckBox();
		miniInputPanel.add(m_miniInput);
		m_miniInput_lab = new JLabel("Minimize input structures");
		miniInputPanel.add(m_miniInput_lab);
		minimizePanel.add(miniInputPanel);
		JPanel miniOutputPanel = new JPanel(new FlowLayout(
				FlowLayout.LEADING));
		m_miniOutput = new JCheckBox();
		miniOutputPanel.add(m_miniOutput);
		m_miniOutput_lab = new JLabel("Minimize output conformers");
		miniOutputPanel.add(m_miniOutput_lab);
		minimizePanel.add(miniOutputPanel);
		panel.add(minimizePanel);

		
		// Action listeners for the search options
		
		m_search_VFast.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Very Fast excludes the minimize options: the boxes are unchecked and disabled
				// before the mode is recomputed, so the result is 1 whatever they held.
				boolean val = m_search_VFast.isSelected();
				if (!val) {
					m_miniInput.setEnabled(true);
					m_miniInput_lab.setEnabled(true);
					m_miniOutput.setEnabled(true);
					m_miniOutput_lab.setEnabled(true);
				} else {
					m_miniInput.setSelected(false);
					m_miniInput.setEnabled(false);
					m_miniInput_lab.setEnabled(false);
					m_miniOutput.setSelected(false);
					m_miniOutput.setEnabled(false);
					m_miniOutput_lab.setEnabled(false);
				}
				// Update the search mode
				getSearchMode();
			}
		});

		m_search_Fast.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The four minimize widgets are always enabled and disabled together, so testing
				// m_miniInput alone shows whether Very Fast had switched them off.
				if (!m_miniInput.isEnabled()) {
					m_miniInput.setEnabled(true);
					m_miniInput_lab.setEnabled(true);
					m_miniOutput.setEnabled(true);
					m_miniOutput_lab.setEnabled(true);
				}
				// Update the search mode
				getSearchMode();
			}
		});

		m_search_Int.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same re-enabling as for Fast; only the resulting mode range differs, 6 to 9
				// here.
				if (!m_miniInput.isEnabled()) {
					m_miniInput.setEnabled(true);
					m_miniInput_lab.setEnabled(true);
					m_miniOutput.setEnabled(true);
					m_miniOutput_lab.setEnabled(true);
				}
				// Update the search mode
				getSearchMode();
			}
		});

		m_search_Comp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same re-enabling as for Fast; the mode range here is 10 to 13.
				if (!m_miniInput.isEnabled()) {
					m_miniInput.setEnabled(true);
					m_miniInput_lab.setEnabled(true);
					m_miniOutput.setEnabled(true);
					m_miniOutput_lab.setEnabled(true);
				}
				// Update the search mode
				getSearchMode();
			}
		});

		// Action listeners for the min-input and min-output checkboxes
		m_miniInput.addActionListener(new ActionListener() {
			// Toggling a minimize box moves the mode within the current strategy's range, e.g.
			// Fast with input minimization goes from 2 to 3.
			public void actionPerformed(ActionEvent e) {
				// Update the search mode
				getSearchMode();
			}
		});

		m_miniOutput.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Update the search mode
				getSearchMode();
			}
		});

		// Action listeners for the reset button
		m_resetButton.addActionListener(new ActionListener() {
			// setSelected does not fire the action listeners that call getSearchMode, so
			// m_searchMode is set to 2 by hand to match Fast with no minimization.
			public void actionPerformed(ActionEvent e) {
				m_hasErrors.setSelected(false);
				m_outputInclude.setSelected(false);
				m_outputUpdate.setSelected(true);
				m_outputJustOutput.setSelected(false);
				m_search_Fast.setSelected(true);
				m_miniInput.setSelected(false);
				m_miniOutput.setSelected(false);
				m_searchMode = 2;
			}
		});

		JPanel resetButtonPanel = new JPanel(new FlowLayout(
				FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);

		
	}

	/**
	 * Last settings given to loadSettingsFrom; saveSettingsTo copies them first so keys this
	 * dialog does not write survive a save.
	 */
	private NodeSettingsRO _settings = null;

	private DataTableSpec[] _specs = null;

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings,
			DataTableSpec[] specs) throws NotConfigurableException {
		_settings = settings;
		_specs = specs;
		try {
			// getBoolean without a default throws InvalidSettingsException when the key is absent,
			// which the outer catch turns into NotConfigurableException.
			m_hasErrors
					.setSelected(settings
							.getBoolean(ConfgenStandardNodeModel.CFG_HAS_ERRORS));

			// Setup the "column" of input structures.
			String selColName_columnName = "** Unknown column **";
			// A missing column key is not fatal: the placeholder name matches no real column, so
			// the fallback below picks one.
			try {
				selColName_columnName = settings
						.getString(ConfgenStandardNodeModel.CFG_COLUMN_NAME);
			} catch (Exception e) {
				// Default to the unknown column if not able to read
				// the node setting.
			}
			// Rebuilt on every load because the input spec may differ from the last opening.
			m_columnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null;
			// Only the first input port is read; with no ports or a null spec the box stays empty.
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0]
					: null;
			// A column is listed if it matches any class in this filter list.
			Class<? extends DataValue>[] m_filterClasses_columnName = new Class[] { MaestroValue.class };
			for (int c = 0; spec_columnName != null
					&& c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName
						.getColumnSpec(c);
				DataType type = current.getType();
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
				    boolean isCompatibleCol = false;
				    if( cl.equals( StringValue.class ) ) {
				        // Special case handling for StringValue: only columns whose
				        // preferred value class is exactly StringValue are listed.
				        if( type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
				    } else if (type.isCompatible(cl)) {
				        isCompatibleCol = true;
					} 
				    if( isCompatibleCol ) {
						m_columnName_ComboBox.addItem(current);
						if (current.getName().equals(
								selColName_columnName)) {
							selectMe_columnName = current;
						}
						// Stops at the first matching filter class so a column that fits several
						// filters is added only once.
						break;
					}
				}
			}
			// If the saved name is not among the compatible columns, the last one is chosen: with
			// compatible columns A and B and a saved name C, B is selected; with none, nothing is
			// selected.
			if (selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox
							.getItemAt(size - 1)).getName();
				}
			}

			// Restores the host selection and then notifies the panel's number-of-jobs listeners
			// of the restored state.
			m_hostname_multiChooserPanel.setFromHostString(settings.getString("hostname"),
					ConfgenStandardNodeModel.logger);
			m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();

			m_searchMode = settings.getInt(ConfgenStandardNodeModel.CFG_SEARCH_MODE);
			// setSearchOptions only checks boxes and never unchecks them, so both are cleared
			// first; otherwise a box checked in an earlier opening would survive loading a mode
			// without it.
			m_miniInput.setSelected(false);
			m_miniOutput.setSelected(false);
			// A value outside 1 to 13 matches no case: the widgets keep their prior state while
			// m_searchMode keeps the loaded number, which is saved back unchanged unless a click
			// calls getSearchMode.
			setSearchOptions();
			m_outputInclude.setSelected(settings
					.getBoolean(ConfgenStandardNodeModel.CFG_OUTPUT_INCLUDE));
			m_outputUpdate.setSelected(settings
					.getBoolean(ConfgenStandardNodeModel.CFG_OUTPUT_UPDATE));
			m_outputJustOutput.setSelected(settings
					.getBoolean(ConfgenStandardNodeModel.CFG_OUTPUT_NOTHING));

			// setSelected fires no action listeners, so the Very Fast enable rules are applied
			// here by hand.
			if (m_search_VFast.isSelected()) {
				m_miniInput.setSelected(false);
				m_miniInput.setEnabled(false);
				m_miniInput_lab.setEnabled(false);
				m_miniOutput.setSelected(false);
				m_miniOutput.setEnabled(false);
				m_miniOutput_lab.setEnabled(false);
			} else {
				m_miniInput.setEnabled(true);
				m_miniInput_lab.setEnabled(true);
				m_miniOutput.setEnabled(true);
				m_miniOutput_lab.setEnabled(true);
			}

		} catch (InvalidSettingsException ex) {
			// Any missing required key stops loading, and its message becomes the reason the
			// dialog cannot open.
			throw new NotConfigurableException(ex.getMessage());
		}

		// The Confgen tab is kept only if at least one section in panel is visible, and removed
		// otherwise.
		Component[] comp_panel = panel.getComponents();

		boolean shouldShowTab = false;

		for (int i = 0; i < comp_panel.length; ++i) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}

		if (shouldShowTab) {
			// The constructor already added this tab, so the null check stops a second copy being
			// added when it was never removed.
			if( this.getTab("Confgen")==null ) {
				super.addTab("Confgen", topPanel);
			}

		} else {
			super.removeTab("Confgen");

		}
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
		// Keys not written below keep their last loaded values; on a save before any load there is
		// nothing to copy.
		if( _settings!=null ) {
			_settings.copyTo(settings);
		}
		settings.addBoolean(ConfgenStandardNodeModel.CFG_HAS_ERRORS, m_hasErrors.isSelected());
		try {
			Object columnName_setObject = null;
			// An editable box keeps typed text in its editor; this dialog never makes the box
			// editable, so the selected item is read.
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor()
						.getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString(ConfgenStandardNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec) columnName_setObject)
						.getName());
			} else {
				// With nothing selected the object is null and toString throws; the catch then
				// leaves the column key as copied from the earlier settings, or absent if none
				// were loaded.
				settings.addString(ConfgenStandardNodeModel.CFG_COLUMN_NAME, columnName_setObject
						.toString());
			}
		} catch (Exception e) {
			// If we can't get the string, assume we don't have one selected...
		}

		settings.addString("hostname", m_hostname_multiChooserPanel
				.getHostString());
		settings.addBoolean(ConfgenStandardNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude
				.isSelected());
		settings.addBoolean(ConfgenStandardNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate
				.isSelected());
		settings.addBoolean(ConfgenStandardNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput
				.isSelected());
		// Stored as the combined integer, not as separate strategy and minimize flags.
		settings.addInt(ConfgenStandardNodeModel.CFG_SEARCH_MODE, m_searchMode);
	}

	/**
	 * Encodes the widgets as one number: 1 for Very Fast; for Fast, Intermediate and Comprehensive
	 * a base of 2, 6 and 10, plus 1 for input minimization only, 2 for output only and 3 for both.
	 * For example, Intermediate with only output minimization gives 6 + 2 = 8. Comprehensive is
	 * the final else, so it is also taken when no strategy radio is selected.
	 */
	protected void getSearchMode() {
		// Gets the mode of searching, and the extra options
		if (m_search_VFast.isSelected()) {
			m_searchMode = 1;
		} else if (m_search_Fast.isSelected()) {
			if (m_miniInput.isSelected() && m_miniOutput.isSelected()) {
				m_searchMode = 5;
			} else if (m_miniInput.isSelected()) {
				m_searchMode = 3;
			} else if (m_miniOutput.isSelected()) {
				m_searchMode = 4;
			} else {
				m_searchMode = 2;
			}
		} else if (m_search_Int.isSelected()) {
			if (m_miniInput.isSelected() && m_miniOutput.isSelected()) {
				m_searchMode = 9;
			} else if (m_miniInput.isSelected()) {
				m_searchMode = 7;
			} else if (m_miniOutput.isSelected()) {
				m_searchMode = 8;
			} else {
				m_searchMode = 6;
			}
		} else {
			if (m_miniInput.isSelected() && m_miniOutput.isSelected()) {
				m_searchMode = 13;
			} else if (m_miniInput.isSelected()) {
				m_searchMode = 11;
			} else if (m_miniOutput.isSelected()) {
				m_searchMode = 12;
			} else {
				m_searchMode = 10;
			}
		}
	}

	/**
	 * Reverse of getSearchMode: selects the strategy radio for m_searchMode and checks the boxes
	 * it encodes, e.g. 11 selects Comprehensive and checks input minimization. It never unchecks a
	 * box, so callers clear both first.
	 */
	protected void setSearchOptions() {
		// Based on the value of m_searchMode, updates the options in the
		// dialog.
		switch (m_searchMode) {
		case 1:
			m_search_VFast.setSelected(true);
			break;
		case 2:
			m_search_Fast.setSelected(true);
			break;
		case 3:
			m_search_Fast.setSelected(true);
			m_miniInput.setSelected(true);
			break;
		case 4:
			m_search_Fast.setSelected(true);
			m_miniOutput.setSelected(true);
			break;
		case 5:
			m_search_Fast.setSelected(true);
			m_miniInput.setSelected(true);
			m_miniOutput.setSelected(true);
			break;
		case 6:
			m_search_Int.setSelected(true);
			break;
		case 7:
			m_search_Int.setSelected(true);
			m_miniInput.setSelected(true);
			break;
		case 8:
			m_search_Int.setSelected(true);
			m_miniOutput.setSelected(true);
			break;
		case 9:
			m_search_Int.setSelected(true);
			m_miniInput.setSelected(true);
			m_miniOutput.setSelected(true);
			break;
		case 10:
			m_search_Comp.setSelected(true);
			break;
		case 11:
			m_search_Comp.setSelected(true);
			m_miniInput.setSelected(true);
			break;
		case 12:
			m_search_Comp.setSelected(true);
			m_miniOutput.setSelected(true);
			break;
		case 13:
			m_search_Comp.setSelected(true);
			m_miniInput.setSelected(true);
			m_miniOutput.setSelected(true);
			break;
		}
	}


}
