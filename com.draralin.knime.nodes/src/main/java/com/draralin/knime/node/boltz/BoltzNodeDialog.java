package com.draralin.knime.node.boltz;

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

/**
 * Dialog pane for configuring the Boltz node.
 */
public class BoltzNodeDialog extends NodeDialogPane  {

	/*
	 * Change the following only if required by the node!
	 */
	private static final int HORIZ_SPACE = 10;
	private static final int PANEL_WIDTH = 500;
	private NodeDialogPane thisObj = this;
	public JButton m_resetButton = new JButton("Reset to defaults");

	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;

	/*
	 * The following are the components that contain the settings for the node
	 */
	private JTextField m_temperature;
	private JTextField m_cutoff;

	private JCheckBox m_forEachRow;

	JPanel topPanel = null;
	JPanel panel = null;
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;

	String newline = System.getProperty("line.separator");

	/**
	 * new pane for configuring the node dialog
	 */
	protected BoltzNodeDialog(String title) {		
		topPanel = new JPanel();
		panel = new JPanel();
		
		// On every resize, topPanel gets empty borders that center the content panel. For example,
		// a 600x400 tab with a 500x300 panel gives xdiff 100 and ydiff 100, so the padding is 25
		// per side on Windows and 50 elsewhere.
		panel.addComponentListener(new ComponentAdapter() {
			@Override
            public void componentResized(ComponentEvent e) {
				// pad topPanel with empty borders to center the content panel
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				int div = MAEFileUtils.isWindows ? 4 : 2;
				int botBorder = 0;
				if (hasBorderOnBottom)
				    botBorder = Math.max(0, ydiff) / div;
				if (hasNoTopBorder || ydiff < 0)
				    ydiff = 0;
				if (xdiff < 0)
				    xdiff = 0;
				if (hasNoXBorder)
				    topPanel.setBorder(new EmptyBorder(ydiff / div, 0, 
						 botBorder, 0));
				else
				    topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, 
						 botBorder, xdiff / div));
			}		
		});
		// Starts with no padding until the first resize event sets real values.
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add("Center", panel);
		
		// This tab title must match the getTab and removeTab calls in loadSettingsFrom.
		super.addTab("Boltz", topPanel);

		//
		//PANEL#1
		//
		// Create a panel for the column name
		//
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		// Items are DataColumnSpec objects added in loadSettingsFrom. The renderer shows them by
		// column rather than by toString.
		m_columnName_ComboBox = new javax.swing.JComboBox();
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));

		//
		//Add the label and the combo_box to the panel#1
		//
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);
		
		// These buttons are placed in outputPanel further down, not on the main panel.
		m_outputInclude = new JRadioButton("Input plus Output");
		m_outputUpdate = new JRadioButton("Output replaces Input");
		m_outputJustOutput = new JRadioButton("Output only");
		
		temperature_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		temperature_label = new JLabel("Temperature");
		temperature_panel.add(temperature_label);
		
		/*
		 * initialize components - set columns and size
		 */
		m_temperature = new JTextField(15);
		temperature_panel.add(m_temperature);
		
		panel.add(temperature_panel);
		
		cutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		cutoff_label = new JLabel("Cutoff");
		cutoff_panel.add(cutoff_label);
		m_cutoff = new JTextField(15);
		cutoff_panel.add(m_cutoff);
		panel.add(cutoff_panel);
		
		JPanel m_energyProperty_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_energyProperty_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));	

		Box energyProperty_fileBox = Box.createHorizontalBox();
		m_energyProperty_ComboBox = new javax.swing.JComboBox();
		// Editable, so a property name not in the list can be typed. saveSettingsTo reads the
		// editor text in that case.
		m_energyProperty_ComboBox.setEditable(true);
		m_energyProperty_ComboBox.setToolTipText("Enter a string or select from one");

		JPanel energyProperty_stringChooserLabelBox = new JPanel();
		energyProperty_stringChooserLabelBox.setLayout(new FlowLayout());

		JPanel energyProperty_fillP = new JPanel();
		energyProperty_stringChooserLabelBox.add(energyProperty_fillP);
		m_energyProperty_lab = new JLabel("Energy property name:");
		// Caps the combo height at the label height plus 6, so it stays on the label's row.
		int cbHeight_energyProperty = m_energyProperty_lab.getPreferredSize().height + 6;
		m_energyProperty_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_energyProperty));

		energyProperty_stringChooserLabelBox.add(m_energyProperty_lab);
		JPanel energyProperty_flowBox = new JPanel(new FlowLayout());
		energyProperty_flowBox.add(energyProperty_stringChooserLabelBox);
		energyProperty_flowBox.add(m_energyProperty_ComboBox);
		energyProperty_fileBox.add(energyProperty_flowBox);
		m_energyProperty_panel.add(energyProperty_fileBox);

		m_energyProperty_ComboBox.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
			}
		});

		Component editor_energyProperty = m_energyProperty_ComboBox.getEditor().getEditorComponent();
		if (editor_energyProperty instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_energyProperty).getDocument();
			d.addDocumentListener(new DocumentListener(){
				public void changedUpdate(DocumentEvent documentEvent) {}
				public void insertUpdate(DocumentEvent documentEvent) {}
				public void removeUpdate(DocumentEvent documentEvent) {

				} 
			});
		}

		panel.add(m_energyProperty_panel);
		
		
		forEachRow_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		forEachRow_label = new JLabel("Treat rows separately");
		forEachRow_panel.add(forEachRow_label);
		
		
		m_forEachRow = new JCheckBox();
		forEachRow_panel.add(m_forEachRow);
		panel.add(forEachRow_panel);
		/*
		 * Set default size for components
		 */
		m_temperature.setColumns(7);
		m_cutoff.setColumns(7);
		// The width is fixed by sixteen wide characters, whatever the entries are.
		m_energyProperty_ComboBox.setPrototypeDisplayValue("WWWWWWWWWWWWWWWW");
		
		// Grouping allows at most one of the three output choices to be selected at a time.
		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(m_outputInclude);
		bg2.add(m_outputUpdate);
		bg2.add(m_outputJustOutput);

		JPanel outputPanel = new JPanel();
		Border border2 = BorderFactory.createTitledBorder(" Output Column Structure ");
		outputPanel.setBorder(border2);

		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gridbag = new GridBagLayout();
		outputPanel.setLayout(gridbag);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		gridbag.setConstraints(m_outputInclude, c);
		outputPanel.add(m_outputInclude);
		// The empty label with REMAINDER ends the grid row, so each choice gets its own row.
		JLabel dummyLabel = new JLabel(""); // add invisible label
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		gridbag.setConstraints(dummyLabel, c);
		outputPanel.add(dummyLabel);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		gridbag.setConstraints(m_outputUpdate, c);
		outputPanel.add(m_outputUpdate);
		dummyLabel = new JLabel(""); // add invisible label
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		gridbag.setConstraints(dummyLabel, c);
		outputPanel.add(dummyLabel);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		gridbag.setConstraints(m_outputJustOutput, c);
		outputPanel.add(m_outputJustOutput);
		dummyLabel = new JLabel(""); // add invisible label
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		gridbag.setConstraints(dummyLabel, c);
		outputPanel.add(dummyLabel);

		// Index 1 puts the output box right after the column row and before temperature.
		panel.add(outputPanel, 1);
		
		// Defaults: temperature 300, cutoff 0.0, the energy property pattern shown, and rows
		// treated separately.
		m_resetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				m_outputInclude.setSelected(false);
				m_outputUpdate.setSelected(false);
				m_outputJustOutput.setSelected(false);
				m_temperature.setText( "300");
				m_cutoff.setText( "0.0");
				m_energyProperty_ComboBox.setSelectedItem( "^r_mmod_Relative.*Energy.*");
				m_forEachRow.setSelected(true);
			}
		});

		/*
		 * reset button goes here 
		 */
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
	}

	//
	// NODE ITEMS FOR THE GENERAL TAB 
	//


	//
	// Other items on the general tab
	private javax.swing.JComboBox m_columnName_ComboBox;

	//
	// Choices for the output column structure
	//
	private JRadioButton m_outputInclude;
	private JRadioButton m_outputUpdate;
	private JRadioButton m_outputJustOutput;

	//
	// Temperature and cutoff items
	//
	JPanel temperature_panel;
	private JLabel temperature_label;

	JPanel cutoff_panel;
	private JLabel cutoff_label;


	//
	// Items for specifying the energy property name
	//
	private javax.swing.JComboBox m_energyProperty_ComboBox;
	private JLabel m_energyProperty_lab;

	JPanel forEachRow_panel;
	private JLabel forEachRow_label;

	/*
	 * Keep the incoming settings and table specs so we can 
	 * redraw the dialog if necessary
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec _specs[] = null;

	/*
	 * We have to override the load() and save() methods of the dialog.
	 */
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) 
			throws NotConfigurableException
	{
		// Kept so saveSettingsTo can copy every incoming key, including those this dialog does not
		// edit.
		_settings = settings;
		_specs = specs;

		// This placeholder is used when no column name is stored. No real column is expected to
		// match it, so the fallback below applies.
		String selColName_columnName = "** Unknown column **";

		/*
		 * First we populate the CombBox in the GUI with all of the columns that are compatible with
		 * the classes we filter on.
		 */
		try {
			// A missing or unreadable column key is ignored here, not reported.
			try {
				selColName_columnName = settings.getString(BoltzNodeModel.CFG_COLUMN_NAME);
			} catch(Exception ex) {

			}

			DataTableSpec otherSpec = null;		
			DataColumnSpec dcspec = null;

			m_columnName_ComboBox.removeAllItems();
			dcspec = null;
			/*
			 * Since we have filter classes, we only add columns with those classes to the 
			 * combobox
			 */
			otherSpec = (specs.length > 0) ? specs[0] : null;		
			Class<? extends DataValue>[] m_filterClasses_columnName = new Class[] {
					MaestroValue.class
			};
			for(int c = 0;(otherSpec != null && c < otherSpec.getNumColumns());c++) {
				DataColumnSpec current = otherSpec.getColumnSpec(c);
				DataType type = current.getType();
				/*
				 * compatible with any of the indicated classes?
				 */
				boolean isCompatibleCol = false;
				// Stops at the first matching class. The StringValue branch needs an exact
				// preferred-value-class match, while other classes accept any compatible type.
				for(Class<? extends DataValue> cl : m_filterClasses_columnName) {
					isCompatibleCol = false;
					/*
					 * If we're filtering on strings, then we only accept columns whose
					 * preferred value class is StringValue.
					 */
					if(cl.equals( StringValue.class )) {
						if(type.getPreferredValueClass().equals( cl )) {
							isCompatibleCol = true;
						}
					} // add other classes here as necessary, using "else if"
					else if(type.isCompatible( cl )) {
						isCompatibleCol = true;
					}
					if(isCompatibleCol) {
						break;
					}
				}
				/*
				 * If this column is compatible with one of the classes, then add it
				 * to the combobox and remember it if it matches the saved column name.
				 */
				if(isCompatibleCol) {
					m_columnName_ComboBox.addItem( current );
					if(current.getName().equals( selColName_columnName )) {
						dcspec = current;
					}
				}
			} 
			if(dcspec != null) {
				m_columnName_ComboBox.setSelectedItem( dcspec );
			}
			else {
				/*
				 * If it wasnt found, then we select the item (column) that 
				 * is at the end of the list
				 */
				int size = m_columnName_ComboBox.getItemCount();
				if(size > 0) {
					m_columnName_ComboBox.setSelectedIndex( size - 1 );
					selColName_columnName = ((DataColumnSpec)(m_columnName_ComboBox.getItemAt( size-1 ))).getName();
				}
			}
			// getBoolean and getString throw if a key is absent, which turns into
			// NotConfigurableException and keeps the dialog from opening.
			m_outputInclude.setSelected(settings.getBoolean(BoltzNodeModel.CFG_OUTPUT_INCLUDE));
			m_outputUpdate.setSelected(settings.getBoolean(BoltzNodeModel.CFG_OUTPUT_UPDATE));
			m_outputJustOutput.setSelected(settings.getBoolean(BoltzNodeModel.CFG_OUTPUT_NOTHING));

			m_temperature.setText( settings.getString( BoltzNodeModel.CFG_TEMPERATURE ) );
			m_cutoff.setText( settings.getString( BoltzNodeModel.CFG_CUTOFF ) );
			m_energyProperty_ComboBox.setSelectedItem( settings.getString( BoltzNodeModel.CFG_PROPERTY ) );
			// Sets the editor text too, so the editable field shows the stored value.
			if( m_energyProperty_ComboBox.getEditor() != null )
				 m_energyProperty_ComboBox.getEditor().setItem( settings.getString( BoltzNodeModel.CFG_PROPERTY ) );
			m_forEachRow.setSelected( settings.getBoolean( BoltzNodeModel.CFG_FOR_EACH_ROW ) );

			//if no radio button is selected, default to replacing the input
			if(!m_outputInclude.isSelected() &&
					!m_outputUpdate.isSelected() &&
					!m_outputJustOutput.isSelected()) {
				m_outputUpdate.setSelected(true);
			}
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}

		// The tab stays only while some child of the content panel is visible. It is added back
		// under the same title if it was removed before.
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;
		for(int i = 0; i < comp_panel.length; ++i) {
			if(comp_panel[i].isVisible()) {
				shouldShowTab  = true;
				break;	
			}
		}

		if(shouldShowTab) {
			if(super.getTab("Boltz") == null ) {
				super.addTab("Boltz", topPanel);
			}
		}
		else {
			super.removeTab("Boltz");
		}
	}


	/**
	 * Here the dialog saves its settings into the model
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {

		// Copying the old settings first keeps keys this method does not write. The add calls
		// below overwrite the keys they share.
		if( _settings != null )
			_settings.copyTo( settings );

		/*
		 * Store the name of the selected column
		 */

		try {
			Object columnName_setObject = null;
			// If no column is selected, toString fails, the exception is dropped, and the value
			// copied from the old settings stays in place.
			if( m_columnName_ComboBox.isEditable() ) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			}
			else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			if( columnName_setObject instanceof DataColumnSpec )
			{
				settings.addString( BoltzNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName() );
			}
			else {
				settings.addString( BoltzNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString() );		  
			}

		}
		catch(Exception ex) { /* nothing */ }


		/*
		 * For the radio buttons, we need to set individual boolean values and evaluate
		 * that on load
		 */
		settings.addBoolean( BoltzNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
		settings.addBoolean( BoltzNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
		settings.addBoolean( BoltzNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());

		// Stored exactly as typed. No number parsing happens here.
		settings.addString( BoltzNodeModel.CFG_TEMPERATURE, m_temperature.getText() );
		settings.addString( BoltzNodeModel.CFG_CUTOFF, m_cutoff.getText() );
		// An empty string is stored whenever reading the combo value throws.
		try {
			if( m_energyProperty_ComboBox.isEditable() )
				settings.addString( BoltzNodeModel.CFG_PROPERTY, m_energyProperty_ComboBox.getEditor().getItem().toString() );
			else
				settings.addString( BoltzNodeModel.CFG_PROPERTY, m_energyProperty_ComboBox.getSelectedItem().toString() );
		} catch( Exception ex ) {
			//the get item might be null
			settings.addString( BoltzNodeModel.CFG_PROPERTY, "" );
		}
		settings.addBoolean( BoltzNodeModel.CFG_FOR_EACH_ROW, m_forEachRow.isSelected());
	}

}
