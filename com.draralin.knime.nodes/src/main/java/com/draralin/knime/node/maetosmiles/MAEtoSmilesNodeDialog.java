package com.draralin.knime.node.maetosmiles;

import com.draralin.knime.type.maestro.MaestroValue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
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
 * This class controls the dialog box displayed when a MAEtoSmiles object is
 * right clicked and 'Configure...' is selected.
 */
public class MAEtoSmilesNodeDialog extends NodeDialogPane {
	/** Panel that lists column name in input */
	private JPanel m_columnName_panel;
	/** Label that describes the panel purpose */
	private JLabel m_columnName_label;
	/** Combo box to show the list of input columns */
	private JComboBox m_columnName_ComboBox;
	
	/** RadioButton for output radio button */
	private JRadioButton m_outputInclude;
	
	/** RadioButton for update radio button */
	private JRadioButton m_outputUpdate;

	/** RadioButton for justoutput radio button */
	private JRadioButton m_outputJustOutput;
	
	private JCheckBox m_includeInput;
	/** Label that describes the panel purpose */
	private JLabel includeInput_label;
	/** container panel that holds include Input label and check box*/
	JPanel includeInput_panel;

	private JCheckBox m_replaceColumn;
	/** Label that describes the panel purpose */
	private JLabel replaceColumn_label;
	/** container panel that holds replace Column label and check box*/
	JPanel replaceColumn_panel;

	private JCheckBox m_omitTitle;
	/** Label that describes the panel purpose */
	private JLabel omitTitle_label;
	/** container panel that holds omit Title label and check box*/
	JPanel omitTitle_panel;
	
	private JCheckBox m_notReplaceColumn;
	/** Label that describes the panel purpose */
	private JLabel notReplaceColumn_label;
	/** container panel that holds not Replace Column label and check box*/
	JPanel notReplaceColumn_panel;
	
	private JCheckBox m_includeInputNotReplaceColumn;
	/** Label that describes the panel purpose */
	private JLabel includeInputNotReplaceColumn_label;
	/** container panel that holds include Input And Not Replace Column label and check box*/
	JPanel includeInputNotReplaceColumn_panel;
	
	private JCheckBox m_produceUnique;
	/** Label that describes the panel purpose */
	private JLabel produceUnique_label;
	/** container panel that holds produce Unique label and check box*/
	JPanel produceUnique_panel;

	private JCheckBox m_produceKekulized;
	/** Label that describes the panel purpose */
	private JLabel produceKekulized_label;
	/** container panel that holds produce Kekulized label and check box*/
	JPanel produceKekulized_panel;

	JPanel topPanel= null;
	JPanel panel = null;

	boolean hasBorderOnBottom= true;
	boolean hasNoXBorder= false;
	boolean hasNoTopBorder= false;

	String newline = System.getProperty("line.separator");
	

	/**
	 * New pane for configuring the node dialog.
	 */
	protected MAEtoSmilesNodeDialog(String title) {
		// The tab title "MAEtoSmiles" must match the names used later by getTab, addTab and
		// removeTab.
		topPanel= new JPanel();
		panel= new JPanel();
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add(BorderLayout.CENTER, panel);
		super.addTab("MAEtoSmiles", topPanel); 
		
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		// Items are DataColumnSpec objects; the renderer displays them by column.
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);
		
		/* Output Column Structure panel */

		/*
		 * Radio button choices input plus output, overwrite input and output
		 * only
		 */
		m_outputInclude = new JRadioButton("Input plus Output");
		m_outputUpdate = new JRadioButton("Output replaces Input");
		m_outputJustOutput = new JRadioButton("Output only");
		
		includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		includeInput_label = new JLabel("Include Input");
		includeInput_panel.add(includeInput_label);
		m_includeInput = new JCheckBox();
		includeInput_panel.add(m_includeInput);

		replaceColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		replaceColumn_label = new JLabel("Replace Input Column");
		replaceColumn_panel.add(replaceColumn_label);
		m_replaceColumn = new JCheckBox();
		replaceColumn_panel.add(m_replaceColumn);
		
		omitTitle_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		omitTitle_label = new JLabel("Omit Title");
		omitTitle_panel.add(omitTitle_label);
		m_omitTitle = new JCheckBox();
		omitTitle_panel.add(m_omitTitle);

		notReplaceColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		notReplaceColumn_label = new JLabel("Not Replace Column");
		notReplaceColumn_panel.add(notReplaceColumn_label);
		m_notReplaceColumn = new JCheckBox();
		notReplaceColumn_panel.add(m_notReplaceColumn);

		includeInputNotReplaceColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		includeInputNotReplaceColumn_label = new JLabel("Include Input And Not Replace Column");
		includeInputNotReplaceColumn_panel.add(includeInputNotReplaceColumn_label);
		m_includeInputNotReplaceColumn = new JCheckBox();
		includeInputNotReplaceColumn_panel.add(m_includeInputNotReplaceColumn);

		produceUnique_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		produceUnique_label = new JLabel("Produce unique, canonical SMILES strings");
		produceUnique_panel.add(produceUnique_label);
		m_produceUnique = new JCheckBox();
		produceUnique_panel.add(m_produceUnique);

		produceKekulized_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		produceKekulized_label = new JLabel("Produce kekulized SMILES strings of aromatic atoms and bonds");
		produceKekulized_panel.add(produceKekulized_label);
		m_produceKekulized = new JCheckBox();
		produceKekulized_panel.add(m_produceKekulized);

		// The group keeps at most one output mode selected. If several are loaded as true, the
		// last one set wins.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(m_outputInclude);
		buttonGroup.add(m_outputUpdate);
		buttonGroup.add(m_outputJustOutput);
		
		JPanel outputPanel = new JPanel();
		Border titledBorder = BorderFactory
				.createTitledBorder(" Output Column Structure ");
		outputPanel.setBorder(titledBorder);
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gridbag = new GridBagLayout();
		outputPanel.setLayout(gridbag);

		// Each radio button is followed by an empty label whose REMAINDER width ends the row.
		// Since gridwidth is never reset, every component from m_outputUpdate on also ends its own
		// row, so each button sits on a separate line.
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

		// Insert the output panel right after the column selection panel.
		panel.add(outputPanel, 1);

	}

	/**
	 * The last loaded settings and specs are kept so saveSettingsTo can carry over keys this
	 * dialog does not write.
	 */
	private NodeSettingsRO _settings= null;
	private DataTableSpec[] _specs= null;
	
	/**
	 * Set the panel to match the values persisted into the node.
	 *
	 */
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings,
			DataTableSpec[] specs) throws NotConfigurableException {
		_settings = settings;
		_specs = specs;
		
		// This placeholder is used when no column name is stored. Unless a column has this exact
		// name, the last compatible column is selected below.
		String selColName_columnName = "** Unknown column **";

		try {
			try{
				// A missing or unreadable key is ignored and the placeholder kept.
				selColName_columnName = settings.getString("column_name");
			} catch(Exception ce) {
			}
			m_columnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null;
			DataTableSpec spec_columnName = null;
			// Only the first input port is examined. Empty specs, or a null spec at index 0, leave
			// the combo box empty.
			if(specs.length>0)
				 spec_columnName = specs[0];
			// Only columns compatible with MaestroValue are listed. The StringValue branch would
			// require an exact preferred-value match instead.
			Class[] m_filterClasses_columnName =
			{ MaestroValue.class };
			for (int c = 0; spec_columnName != null
					&& c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName
						.getColumnSpec(c);
				DataType type = current.getType();
				boolean isCompatibleCol = false;
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					isCompatibleCol = false;
					if (cl.equals(StringValue.class)) {
						if (type.getPreferredValueClass().equals(cl))
							isCompatibleCol = true;
					} else {
						if (type.isCompatible(cl))
							isCompatibleCol = true;
					}
					if (isCompatibleCol) {
						m_columnName_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName))
							selectMe_columnName = current;
						// Stop after the first matching filter class so a column is added at most
						// once.
						break;
					}

				}
				}
			if (selectMe_columnName != null)
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			else {
				// Fallback selects the last compatible column; with three compatible columns,
				// index 2 is chosen.
				int i = m_columnName_ComboBox.getItemCount(); // choose last
				if(i>0) {
					m_columnName_ComboBox.setSelectedIndex(i - 1);
					selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(i - 1)).getName();
				}
			}		
	 	
			/* Setting Radio Buttons */
			m_outputInclude.setSelected(settings.getBoolean(MAEtoSmilesNodeModel.CFG_OUTPUT_INCLUDE));
			m_outputUpdate.setSelected(settings.getBoolean(MAEtoSmilesNodeModel.CFG_OUTPUT_UPDATE));
			m_outputJustOutput.setSelected(settings.getBoolean(MAEtoSmilesNodeModel.CFG_OUTPUT_NOTHING));
			
			/* Setting Check Boxes */
			m_includeInput.setSelected(settings.getBoolean(MAEtoSmilesNodeModel.CFG_INCLUDE_INPUT));
			m_replaceColumn.setSelected(settings.getBoolean(MAEtoSmilesNodeModel.CFG_REPLACE_COLUMN));
			m_omitTitle.setSelected(settings.getBoolean(MAEtoSmilesNodeModel.CFG_OMIT_TITLE));
			m_notReplaceColumn.setSelected(settings.getBoolean(MAEtoSmilesNodeModel.CFG_NOT_REPLACE_COLUMN));
			m_includeInputNotReplaceColumn.setSelected(settings.getBoolean(MAEtoSmilesNodeModel.CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN));
			m_produceUnique.setSelected(settings.getBoolean(MAEtoSmilesNodeModel.CFG_PRODUCE_UNIQUE));
			m_produceKekulized.setSelected(settings.getBoolean(MAEtoSmilesNodeModel.CFG_PRODUCE_KEKULIZED));
			
			// When no output mode was stored as true, "Output replaces Input" becomes the default.
			if ((!m_outputInclude.isSelected())
					&& (!m_outputUpdate.isSelected())
					&& (!m_outputJustOutput.isSelected())) {
				m_outputUpdate.setSelected(true);
			}

		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}
		
		// The tab is shown if any child of panel is visible. It is re-added only if absent, and
		// removed when nothing is visible.
		Component[] comp_panel = panel.getComponents();
		
		boolean shouldShowTab = false;
		// sets the tab visible
		for (int i = 0; i<comp_panel.length; i++) {
			if(comp_panel[i].isVisible()) {
				shouldShowTab=true;
				break;
			}
		}
		if(shouldShowTab) {
			if(this.getTab("MAEtoSmiles") == null) {
				super.addTab("MAEtoSmiles", topPanel);
			}
		} else {
			super.removeTab("MAEtoSmiles");					
		}
	}

	/**
	 * Store the values in the dialog into the node.
	 *
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		// Start from a copy of the loaded settings; the add calls below overwrite only the keys
		// this dialog owns.
		if (_settings != null)
			_settings.copyTo(settings);

		// With nothing selected, toString throws on null and is caught; any column_name copied
		// from the loaded settings then stays.
		try {
			Object columnName_setObject = null;
			// An editable combo box supplies the typed editor value instead of the selection.
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor()
						.getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString("column_name",
						((DataColumnSpec) columnName_setObject).getName());
			} else {
				settings.addString("column_name", columnName_setObject.toString());
			}
		} catch (Exception ce) {
			// No column selected; the column name is left unset.
		}		
		
		/* Saving the Radio buttons */
		settings.addBoolean(MAEtoSmilesNodeModel.CFG_OUTPUT_INCLUDE,
			m_outputInclude.isSelected());
		settings.addBoolean(MAEtoSmilesNodeModel.CFG_OUTPUT_UPDATE,
			m_outputUpdate.isSelected());
		settings.addBoolean(MAEtoSmilesNodeModel.CFG_OUTPUT_NOTHING,
			m_outputJustOutput.isSelected());

		/* Saving the Check Boxes */
		settings.addBoolean(MAEtoSmilesNodeModel.CFG_INCLUDE_INPUT,
			m_includeInput.isSelected());
		settings.addBoolean(MAEtoSmilesNodeModel.CFG_REPLACE_COLUMN,
			m_replaceColumn.isSelected());
		settings.addBoolean(MAEtoSmilesNodeModel.CFG_OMIT_TITLE,
			m_omitTitle.isSelected());
		settings.addBoolean(MAEtoSmilesNodeModel.CFG_NOT_REPLACE_COLUMN,
			m_notReplaceColumn.isSelected());
		settings.addBoolean(MAEtoSmilesNodeModel.CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN,
			m_includeInputNotReplaceColumn.isSelected());
		settings.addBoolean(MAEtoSmilesNodeModel.CFG_PRODUCE_UNIQUE,
			m_produceUnique.isSelected());
		settings.addBoolean(MAEtoSmilesNodeModel.CFG_PRODUCE_KEKULIZED,
			m_produceKekulized.isSelected());

	}
}
