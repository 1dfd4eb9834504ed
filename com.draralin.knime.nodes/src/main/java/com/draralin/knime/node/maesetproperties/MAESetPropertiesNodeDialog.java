/*
 * Builds the settings dialog for a KNIME node: one tab holds a combo box of input columns
 * compatible with MaestroValue, three grouped radio buttons for the output structure, and a table
 * that maps every other input column to a property name. loadSettingsFrom fills the combo box and
 * the table from the first input spec and the stored settings. saveSettingsTo writes them back,
 * storing the property list as one comma-separated string of alternating encoded column names and
 * property values. Three TreeMaps, rebuilt on each load, let the button listeners and the table's
 * editingStopped find each row's column spec. Each row's "Actual Property" is built as a type
 * prefix (i_, s_ or r_), then the source prefix, "_" and the property.
 */
package com.draralin.knime.node.maesetproperties;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * The table and its lookup maps are filled only by loadSettingsFrom. The constructor registers the
 * listeners; they read these fields only when an event fires.
 */
public class MAESetPropertiesNodeDialog extends NodeDialogPane {
		
		// Create JRadioButton for output selection
		private JLabel m_columnName_label;
        /**
         * Holds DataColumnSpec items rather than strings, so saveSettingsTo can store the selected
         * spec's name.
         */
        private JComboBox m_columnName_ComboBox;
        /**
         * The three output radio buttons share one ButtonGroup, so at most one is selected.
         * loadSettingsFrom derives one from the checkboxes when the settings select none.
         */
        private JRadioButton m_outputInclude; // JRadioButton for Output Include
        private JRadioButton m_outputUpdate; // JRadioButton for Output Replace
        private JRadioButton m_outputJustOutput; // JRadioButton for Just Output and not apped to input Table


        // Create JCheckBox for different options
        private JCheckBox m_includeInput; // JCheckBox for Include Input
        private JLabel includeInput_label;
        JPanel includeInput_panel;
        private JCheckBox m_replaceColumn; // JCheckBox for Replace Column
        private JLabel replaceColumn_label;
        JPanel replaceColumn_panel;
        private JCheckBox m_notReplaceColumn; // JCheckBox for Not Replace Column
        private JLabel notReplaceColumn_label;
        JPanel notReplaceColumn_panel;
        private JCheckBox m_includeInputNotReplaceColumn; // JCheckBox for Include Input And Not Replace Column
        private JLabel includeInputNotReplaceColumn_label;
        JPanel includeInputNotReplaceColumn_panel;
        
        /**
         * Model columns by index: 0 column name, 1 type label, 2 prefix/source, 3 property, 4
         * actual property. Only 2 and 3 are editable.
         */
        private JTable propList_table;
        private DefaultTableModel propList_tableModel;
        private JScrollPane propList_scrollPane;
        private JPanel propList_panel;
        /**
         * Column name to model row index, used by loadSettingsFrom to put each saved pair on its
         * row.
         */
        TreeMap<String, Integer> propList_columnNameToRow;
        /**
         * Column name to spec. Every path that builds an actual property uses it to find the
         * column type for the i_/s_/r_ prefix.
         */
        TreeMap<String, DataColumnSpec> propList_columnNameToColSpec;
        /**
         * Row index to column name, filled alongside propList_columnNameToRow during load.
         */
        TreeMap<Integer, String> propList_rowToColumnName;
        private JButton m_propList_setSelectedProperties;
        private JButton m_propList_resetAllProperties;
        
        /**
         * When selected, every row is filled from its own column name, and the table and its
         * buttons are locked.
         */
        private JCheckBox m_setAllProperties;
		
		JPanel topPanel = null;
		JPanel panel = null;
		
		String newline = System.getProperty("line.separator"); // Get new line character
		public JButton m_resetButton = new JButton("Reset to defaults");
		private JPanel m_columnName_panel;
		
	/**
	 * Constructor for class MAESetPropertiesNodeDialog.
	 */
    protected MAESetPropertiesNodeDialog(String title) {
		
        // TOP LEVEL PANEL
        topPanel = new JPanel();
        // The inner panel stacks its sections vertically and sits in the centre of topPanel, which
        // is the component registered as the tab.
        panel = new JPanel();
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add(BorderLayout.CENTER, panel);
        // loadSettingsFrom looks the tab up and removes or re-adds it by this same title, so the
        // strings must stay identical.
        super.addTab("MAESetProperties", topPanel);
        
        // Column Spec Panel
        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName_label = new JLabel("Column containing input :");
        // Starts empty; loadSettingsFrom fills it from the first input spec each time the dialog
        // opens.
        m_columnName_ComboBox = new JComboBox<DataColumnSpec>();
        // The KNIME renderer shows each spec by its column name instead of the spec's toString.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);
        
        // Declare RadioButtons
        m_outputInclude = new JRadioButton("Input plus Output");
        m_outputUpdate = new JRadioButton("Output replaces Input");
        m_outputJustOutput = new JRadioButton("Output only");
        
        // Declare CheckBox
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
        
        
        // SET PROPERTIES ---------------------------------------------------------------------------------------------
        m_setAllProperties = new JCheckBox("Set all properties to column names");
        JPanel propListButtonsPanel = new JPanel(new FlowLayout());
        propListButtonsPanel.add(m_setAllProperties);
        
        m_propList_setSelectedProperties = new JButton("Set selected properties to column names");
        propListButtonsPanel.add(m_propList_setSelectedProperties);
        // Fills the prefix, property and actual property of each selected row from that row's own
        // column name, leaving unselected rows unchanged.
        m_propList_setSelectedProperties.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae) {
                int rc = propList_tableModel.getRowCount();
                int[] sel = propList_table.getSelectedRows();
                for (int j = 0; j < sel.length; j++) {
                    // Column 0 holds the name that loadSettingsFrom used as the map key, so this
                    // lookup finds the row's spec.
                    DataType dt = propList_columnNameToColSpec.get(propList_tableModel.getValueAt(sel[j], 0)).getType();
                    String varPrefix = "";
                    // The checks run in order IntValue, StringValue, DoubleValue, so a type
                    // compatible with more than one gets the first match. A type matching none
                    // gets an empty prefix.
                    if (dt.isCompatible(IntValue.class)) {
                        varPrefix = "i_";
                    } else if (dt.isCompatible(StringValue.class)) {
                        varPrefix = "s_";
                    } else if (dt.isCompatible(DoubleValue.class)) {
                        varPrefix = "r_";
                    }
                    String colName = propList_tableModel.getValueAt(sel[j], 0).toString();
                    String prefix = MAEFileUtils.getPrefix(colName);
    		        String propV="";
    		        // A null prefix from MAEFileUtils sends the whole column name into the
    		        // property, with source "user". For example, a double column "logP" becomes
    		        // prefix "user", property "logP" and actual "r_user_logP".
    		        if (prefix == null) {
    		            prefix = "user";
    		            propV = colName;
    		        } else {
        		        propV = MAEFileUtils.getProperty(colName);
    		        }
                    // Writing columns 2 to 4 directly through the model does not pass through
                    // editingStopped, so column 4 is computed here.
                    propList_tableModel.setValueAt(prefix, sel[j], 2);
                    propList_tableModel.setValueAt(propV, sel[j], 3);
                    propList_tableModel.setValueAt(varPrefix+prefix+"_"+propV, sel[j], 4);
                }
            }
        });

        m_propList_resetAllProperties = new JButton("Clear all properties");
        panel.add(propListButtonsPanel);
        panel.add(m_propList_resetAllProperties);
        // For every row, resets column 2 to the prefix derived from the column name and blanks
        // columns 3 and 4. saveSettingsTo skips rows with a blank property, so cleared rows drop
        // out of the saved list.
        m_propList_resetAllProperties.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae) {
                int rc = propList_tableModel.getRowCount();
                for (int i = 0; i < rc; i++) {
                    DataType dt = propList_columnNameToColSpec.get(propList_tableModel.getValueAt(i, 0)).getType();
                    String varPrefix = "";
                    if (dt.isCompatible(IntValue.class)) {
                        varPrefix = "i_";
                    } else if (dt.isCompatible(StringValue.class)) {
                        varPrefix = "s_";
                    } else if (dt.isCompatible(DoubleValue.class)) {
                        varPrefix = "r_";
                    }
                    String colName = propList_tableModel.getValueAt(i, 0).toString();
                    String prefix = MAEFileUtils.getPrefix(colName);
    		        if (prefix == null) { 
    		            prefix = "user";
    		        }
                    propList_tableModel.setValueAt(prefix, i, 2);
                    propList_tableModel.setValueAt("", i, 3);
                    propList_tableModel.setValueAt("", i, 4);
                }
            }
        });

        // The model is created after the button listeners above. This is fine because they read
        // the propList_tableModel field only when clicked.
        propList_tableModel = new DefaultTableModel();
        propList_tableModel.addColumn("Column Name");
        propList_tableModel.addColumn("Column Type");
        propList_tableModel.addColumn("Prefix/source");
        propList_tableModel.addColumn("Property");
        propList_tableModel.addColumn("Actual Property");

        // Indexed by model column index; the prefix/source column has an empty tooltip.
        String[] columnToolTips = {
            "Input Column Name", 
            "Column Type", 
            "", 
            "Property name",
            "Actual property that is set to value in CT"
        };
        
        propList_table = new JTable(propList_tableModel) {
            protected JTableHeader createDefaultTableHeader() {
                // The header tooltip maps the column under the mouse from its view index to its
                // model index, so dragged columns still show their own text.
                return new JTableHeader(columnModel) {
                    public String getToolTipText(MouseEvent e) {
                        String tip = null;
                        Point p = e.getPoint();
                        int index = columnModel.getColumnIndexAtX(p.x);
                        int realIndex = columnModel.getColumn(index).getModelIndex();
                        return columnToolTips[realIndex];
                    }
                };
            }
            
            // After an edit commits, normalises the row. A blank prefix becomes "user", and column
            // 4 is rebuilt, or blanked when the property is blank. For example, on an int column,
            // prefix "" and property "MW" give "user" and "i_user_MW".
            public void editingStopped(ChangeEvent e) {
                int row = getEditingRow();                          // save value before calling super, which
                int col = getEditingColumn();                       //  signals the editor to kill itself
                Object oldValue = null;
                if (row >= 0 && col >= 0) {
                    oldValue = this.getCellEditor(row, col).getCellEditorValue().toString();
                }
                
                // The superclass call commits the editor value into the model, so columns 2 and 3
                // read below already hold the new text.
                super.editingStopped(e);
                
                // Uses the saved row index, since after the superclass call the table's editing
                // row is no longer valid.
                DataType dt = propList_columnNameToColSpec.get(propList_tableModel.getValueAt(row, 0)).getType();
                String varPrefix = "";
                if (dt.isCompatible(IntValue.class)) {
                    varPrefix = "i_";
                } else if (dt.isCompatible(StringValue.class)) {
                    varPrefix = "s_";
                } else if (dt.isCompatible(DoubleValue.class)) {
                    varPrefix = "r_";
                }
                
                String prefix = propList_tableModel.getValueAt(row, 2).toString();
                String propV = propList_tableModel.getValueAt(row, 3).toString();
                if (prefix == null || prefix.trim().length() == 0) {
                    prefix = "user";
                }
                propList_tableModel.setValueAt(prefix, row, 2);
                propList_tableModel.setValueAt(propV, row, 3);
                // A property of only whitespace counts as empty, so no actual property is shown
                // for it.
                if (propV.trim().length() == 0) {
                    propList_tableModel.setValueAt("", row, 4);
                } else {
                    propList_tableModel.setValueAt(varPrefix+prefix+"_"+propV, row, 4);                    
                }
                
            }
            
            // Column 4 is always derived from columns 2 and 3, and columns 0 and 1 come from the
            // input spec, so only 2 and 3 accept edits.
            public boolean isCellEditable(int row, int column) {
                if (column == 2 || column == 3) {
                    return true;
                } else {
                    return false;
                }
            }
            
            // Compares the editing state and editor component from before and after the superclass
            // call. Clearing happens only when a keystroke moves the table into editing or onto a
            // different editor, not on later keystrokes within the same edit.
            protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
                boolean beforeIsEditing = isEditing();
                Component beforeEditingComponent = null;
                if (beforeIsEditing) {
                    beforeEditingComponent = getEditorComponent();
                }
                
                boolean ret = super.processKeyBinding(ks, e, condition, pressed);
                
                // clear the text field when typing starts a new edit
                if ((isEditing() && !beforeIsEditing) ||
                        (beforeEditingComponent != getEditorComponent()))
                {
                    // Only a DefaultCellEditor whose component is a JTextField is cleared; any
                    // other editor is left as is.
                    TableCellEditor tce = getCellEditor();
                    if (tce != null) {
                        int cellToUpdate = getEditingRow();
                        if (tce instanceof DefaultCellEditor) {
                            Component comp = ((DefaultCellEditor)tce).getComponent();
                            if (comp instanceof JTextField) {
                                ((JTextField)comp).setText("");
                            }
                        }
                    }
                }
                
                return ret;
            }
        };
        
        propList_table.setRowSelectionAllowed(true);
        // Multiple intervals let "Set selected properties" act on any set of rows at once.
        propList_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        ListSelectionModel lsm = propList_table.getSelectionModel();
        lsm.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent arg0) {
                // Keeps the set-selected button enabled only while at least one row is selected.
                m_propList_setSelectedProperties.setEnabled(propList_table.getSelectedRows().length > 0);
            }
        });
        // The table has no rows yet, so this starts the button disabled.
        m_propList_setSelectedProperties.setEnabled(propList_table.getSelectedRows().length > 0);
        
        propList_scrollPane = new JScrollPane(propList_table);
        // The minimum height keeps a few rows visible when the dialog is shrunk.
        propList_scrollPane.setMinimumSize(new Dimension(500, 155));
        propList_scrollPane.setPreferredSize(new Dimension(500, 400));

        propList_panel = new JPanel(new BorderLayout());
        Border line = BorderFactory.createLineBorder(new Color(100, 100, 100), 2); 
        TitledBorder m_propBorder = BorderFactory.createTitledBorder(line, " Properties ");
        propList_panel.setBorder(m_propBorder);
        propList_panel.add(propList_scrollPane, BorderLayout.CENTER);

        panel.add(propList_panel);
        panel.add(propList_panel);
        
        
        // A ChangeListener also fires on press and rollover changes of the checkbox, so the fill
        // can run several times while the box is selected. It writes the same values each time.
        // Unselecting restores the controls but keeps the values already written.
        m_setAllProperties.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent ce) {
                if (m_setAllProperties.isSelected()) {
                    setAllPropertiesInTable();
                    m_propList_setSelectedProperties.setEnabled(false);
                    m_propList_resetAllProperties.setEnabled(false);
                    // Disabling the table blocks edits and selection, so set-all rows cannot be
                    // changed by hand until the box is cleared.
                    propList_table.setEnabled(false);
                    propList_table.setBackground(Color.LIGHT_GRAY);
                } else {
                    // The button is re-enabled from the current row selection rather than
                    // unconditionally.
                    m_propList_setSelectedProperties.setEnabled(propList_table.getSelectedRows().length > 0);
                    m_propList_resetAllProperties.setEnabled(true);
                    propList_table.setEnabled(true);
                    propList_table.setBackground(Color.WHITE);
                }
            }
        });
        // END OF SET PROPERTIES --------------------------------------------------------------------------------------

        // Create a group of the three RadioButtons
        ButtonGroup bg = new ButtonGroup();
        
        // Add the RadioButtons to the ButtonGroup Group
        bg.add(m_outputInclude);
        bg.add(m_outputUpdate);
        bg.add(m_outputJustOutput);

        // Create a panel to hold the radio button
        JPanel outputPanel = new JPanel();

        // Create titled border
        Border border = BorderFactory.createTitledBorder(" Output Column Structure ");

        // Add the border to the radio button panel
        outputPanel.setBorder(border);

        // A single constraints object is reused for the whole grid. gridwidth is set to REMAINDER
        // at the first filler label and never reset, so each later component ends its own row and
        // each radio button sits on its own line.
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout gridbag = new GridBagLayout();
        outputPanel.setLayout(gridbag);
        
        // Gridbag/radiobutton layout first row
        c.fill=GridBagConstraints.BOTH;
        c.weightx=1.0;
        gridbag.setConstraints(m_outputInclude,c);
        outputPanel.add(m_outputInclude);
        
        JLabel dummyLabel = new JLabel("");
        // REMAINDER makes the filler label close the row after the button, pushing the next button
        // down.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill=GridBagConstraints.BOTH;
        c.weightx=1.0;
        gridbag.setConstraints(dummyLabel,c);
        outputPanel.add(dummyLabel);
 
        // Gridbag/radiobutton layout second row
        c.fill=GridBagConstraints.BOTH;
        c.weightx=1.0;
        gridbag.setConstraints(m_outputUpdate,c);
        outputPanel.add(m_outputUpdate);
        
        dummyLabel = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill=GridBagConstraints.BOTH;
        c.weightx=1.0;
        gridbag.setConstraints(dummyLabel,c);
        outputPanel.add(dummyLabel);
 
        // Gridbag/radiobutton layout third row
        c.fill=GridBagConstraints.BOTH;
        c.weightx=1.0;
        gridbag.setConstraints(m_outputJustOutput,c);
        outputPanel.add(m_outputJustOutput);
        
        dummyLabel = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill=GridBagConstraints.BOTH;
        c.weightx=1.0;
        gridbag.setConstraints(dummyLabel,c);
        outputPanel.add(dummyLabel);
        
        // Insert the output panel right below the column selection
        panel.add(outputPanel,1);
        
        // Selecting "Replace Input Column" forces "Include Input" on and locks it. Clearing it
        // unchecks "Include Input" only if the box was locked, which means it had been forced
        // here, then unlocks it.
        m_replaceColumn.addChangeListener( new ChangeListener(){
            public void stateChanged(ChangeEvent e){
                if (m_replaceColumn.isSelected()){
                    m_includeInput.setSelected(true);
                    m_includeInput.setEnabled(false);
                    includeInput_label.setEnabled(false); 
                } else{
                    // A disabled box here can only have been locked by the branch above, so its
                    // forced tick is removed. A tick the user set while it was enabled stays.
                    if (m_includeInput.isEnabled() == false) {
                        m_includeInput.setSelected(false);
                    }
                    m_includeInput.setEnabled(true);
                    includeInput_label.setEnabled(true);
                }
            }});
        
        // Sizes the inner panel; the property table's scroll pane takes the height left over by
        // the other sections.
        panel.setPreferredSize(new Dimension (800 ,600));
        
        // Reset leaves no radio button selected and ticks both checkboxes. After a save and
        // reload, loadSettingsFrom finds no radio selected and, with both boxes ticked, picks
        // "Output replaces Input".
        m_resetButton.addActionListener( new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				bg.clearSelection();
				m_outputUpdate.setSelected(false);
				m_outputJustOutput.setSelected(false);
				
				m_includeInput.setSelected(true);
				// Selecting m_replaceColumn fires its listener, which also disables m_includeInput
				// and its label.
				m_replaceColumn.setSelected(true);
			}
        	
        });
        
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
    } // End constructor MAESetPropertiesNodeDialog

	/**
	 * Settings from the last load. saveSettingsTo copies them first so keys this dialog does not
	 * write are kept.
	 */
	private NodeSettingsRO _settings = null;

	/**
	 * Input specs from the last load.
	 */
	private DataTableSpec[] _specs = null;

    
    /**
     * This method gets called when the dialog needs to be opened. Reads
     * the saved settings and the column information from the input table.
     * 
     * @see NodeDialogPane#loadSettingsFrom(NodeSettingsRO, DataTableSpec[])
     */
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
    	
		// Stored before anything can throw, so saveSettingsTo has the loaded settings even if
		// loading fails part way.
		_settings = settings;
		_specs = specs;
    	// Placeholder that matches no real column unless the settings hold a name; it is used only
    	// for matching.
    	String selColName_columnName = "** Unknown column **";
        try {
        	
            try {
                // A missing or unreadable column key is swallowed here and leaves the placeholder
                // in place.
                selColName_columnName = settings.getString(MAESetPropertiesNodeModel.CFG_COLUMN_NAME);
            } catch (Exception e) {
                // no selection in config
            }
            
  
            // fill the input column selection with compatible columns
            m_columnName_ComboBox.removeAllItems();
    		DataColumnSpec selectMe_columnName = null;
            // Only the first input port is used. An empty specs array gives null, the loop runs
            // zero times and the combo box stays empty.
            DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
            Class<? extends DataValue>[] m_filterClasses_columnName = new Class[] {MaestroValue.class};
            for (int c = 0; spec_columnName != null
                    && c < spec_columnName.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType();
                for (Class<? extends DataValue> cl
                        : m_filterClasses_columnName) {
                    boolean isCompatibleCol = false;
                    // StringValue filters would need an exact preferred-value-class match. With
                    // the MaestroValue filter used here, the isCompatible branch decides.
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
                        // The break adds a column at most once even if it matched several filter
                        // classes.
                        break;
                    }
                }
            }
            // The saved column is reselected if it still exists. Otherwise the last compatible
            // column is chosen. For example, with Maestro columns A and B and a saved name "C", B
            // is selected.
            if (selectMe_columnName != null) {
            	m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
                int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                	m_columnName_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size - 1)).getName();
                }
            }
            // getBoolean without a default throws InvalidSettingsException when a key is missing.
            // The catch at the end turns that into NotConfigurableException, and the dialog does
            // not open.
            m_outputInclude.setSelected(settings.getBoolean(MAESetPropertiesNodeModel.CFG_OUTPUT_INCLUDE));
            m_outputUpdate.setSelected(settings.getBoolean(MAESetPropertiesNodeModel.CFG_OUTPUT_UPDATE));
            m_outputJustOutput.setSelected(settings.getBoolean(MAESetPropertiesNodeModel.CFG_OUTPUT_NOTHING));
            m_includeInput.setSelected(settings.getBoolean(MAESetPropertiesNodeModel.CFG_INCLUDE_INPUT));
            m_replaceColumn.setSelected(settings.getBoolean(MAESetPropertiesNodeModel.CFG_REPLACE_COLUMN));
            m_notReplaceColumn.setSelected(settings.getBoolean(MAESetPropertiesNodeModel.CFG_NOT_REPLACE_COLUMN));
            m_includeInputNotReplaceColumn.setSelected(settings.getBoolean(MAESetPropertiesNodeModel.CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN));            
            
            while (propList_tableModel.getRowCount() > 0) propList_tableModel.removeRow(0);
            // Fresh maps on each load keep names from an earlier input spec from lingering.
            propList_columnNameToRow = new TreeMap<String, Integer>();
            propList_rowToColumnName = new TreeMap<Integer, String>();
            propList_columnNameToColSpec = new TreeMap<String, DataColumnSpec>();

            DataTableSpec spec_propList = specs.length > 0 ? specs[0] : null;
            Class<? extends DataValue>[] m_filterClasses_propList = new Class[] {MaestroValue.class};
            // rowNum counts only rows actually added, so the map indices equal model row indices.
            int rowNum = 0;
            for (int c = 0; spec_propList != null
                    && c < spec_propList.getNumColumns(); c++) {
                DataColumnSpec current = spec_propList.getColumnSpec(c);
                DataType type = current.getType();
                for (Class<? extends DataValue> cl
                        : m_filterClasses_propList) {
                    // The table lists exactly the columns the combo box filter rejects: every
                    // column not compatible with MaestroValue.
                    if (!type.isCompatible(cl)) {
                        propList_columnNameToRow.put(current.getName(), new Integer(rowNum));
                        propList_rowToColumnName.put(new Integer(rowNum), current.getName());
                        propList_columnNameToColSpec.put(current.getName(), current);
                        String typeName = "";
                        // Column 1 gets a type label by the same Int, String, Double order used
                        // for the variable prefix; other types get an empty label.
                        if (current.getType().isCompatible(IntValue.class)) {
                            typeName = "Integer";
                        } else if (current.getType().isCompatible(StringValue.class)) {
                            typeName = "String";
                        } else if (current.getType().isCompatible(DoubleValue.class)) {
                            typeName = "Real";
                        }
                        String propVal = current.getName();
                        String prefix = MAEFileUtils.getPrefix(propVal);
        		        String propV="";
        		        if (prefix == null) {
        		            prefix = "user";
        		            propV = propVal;
        		        } else {
            		        propV = MAEFileUtils.getProperty(propVal);
        		        }
                        // Each row starts with the derived source in column 2 and empty property
                        // columns. The saved list or the set-all option fills columns 3 and 4
                        // below.
                        propList_tableModel.addRow(new Object[] {current.getName(), typeName, prefix, "", ""});
                        rowNum += 1;
                    }
                }
            }

            // With set-all on, the saved property list is not read, and every row is derived from
            // its column name instead.
            boolean isSetAllProps = settings.getBoolean(MAESetPropertiesNodeModel.CFG_SET_ALL_PROPERTY);
            if (!isSetAllProps) {
                // now populate the property list based on the one read from the NodeModel
                // ------------------------------------------------------------------------
                // update the property list of column names
                StringTokenizer st_propList = new StringTokenizer(settings.getString(MAESetPropertiesNodeModel.CFG_PROPERTY_LIST), ",");
                while (st_propList.hasMoreTokens()) {
                    String colName=MAESetPropertiesNodeModel.decodePropListItem(st_propList.nextToken());
                    String propVal=MAESetPropertiesNodeModel.decodePropListItem(st_propList.nextToken());
                    Integer rowNum_propList = null;
                    // Pairs whose column is absent from the current spec are skipped, so renamed
                    // or removed columns lose their saved property.
                    if ((rowNum_propList = propList_columnNameToRow.get(colName)) != null) {
                        DataColumnSpec current = propList_columnNameToColSpec.get(colName);
                        DataType type = current.getType();
                        String varPrefix = "";
                        if (type.isCompatible(IntValue.class)) {
                            varPrefix = "i_";
                        } else if (type.isCompatible(StringValue.class)) {
                            varPrefix = "s_";
                        } else if (type.isCompatible(DoubleValue.class)) {
                            varPrefix = "r_";
                        }
                        // The saved value is the column 4 text from the last save, split again
                        // with MAEFileUtils. When no prefix is recognised, the source is "user"
                        // and the whole saved text becomes the property.
                        String prefix = MAEFileUtils.getPrefix(propVal);
        		        String propV="";
        		        if (prefix == null) {
        		            prefix = "user";
        		            propV = propVal;
        		        } else {
            		        propV = MAEFileUtils.getProperty(propVal);
        		        }
                        propList_tableModel.setValueAt(prefix, rowNum_propList, 2);
                        propList_tableModel.setValueAt(propV, rowNum_propList, 3);
                        propList_tableModel.setValueAt(varPrefix+prefix+"_"+propV, rowNum_propList, 4);
                    }
                }
                // end of property list update
                // ---------------------------
            } else {
                setAllPropertiesInTable();
            }

            // Set only after the table is filled. A change of state fires the listener, which
            // locks or unlocks the table and buttons to match.
            m_setAllProperties.setSelected(isSetAllProps);
            
            
            // Derive the output mode from the checkboxes when no radio button is selected
            if (!m_outputInclude.isSelected() && !m_outputUpdate.isSelected() && !m_outputJustOutput.isSelected()) {
                if (m_includeInput.isSelected()) {
                    if (m_replaceColumn.isSelected()) {
                        m_outputUpdate.setSelected(true);
                    } else {
                        m_outputInclude.setSelected(true);
                    }
                } else {
                    m_outputJustOutput.setSelected(true);
                }
            }
        } catch (InvalidSettingsException ex) {
            // Turning the settings error into NotConfigurableException makes KNIME refuse to open
            // the dialog instead of showing partial values.
            throw new NotConfigurableException(ex.getMessage());
        }
        
        // The tab is kept only when at least one component of the inner panel is visible.
        // Otherwise it is removed and re-added on a later load.
        Component[] comp_panel = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }
        
        if (shouldShowTab) {
        	// if the tab hasn't been added, add it back (again...)
        	if (getTab("MAESetProperties") == null)
        		super.addTab("MAESetProperties",topPanel);
        } else {
        	// remove if necessary
        	super.removeTab("MAESetProperties");
        }
    } // End LoadSettingsFrom
   
    /**
     * {@inheritDoc}
     */
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
    	
    	// Copying first and then writing each key with addX means the dialog's values replace the
    	// copied ones under the same keys.
    	if (_settings != null)
    		_settings.copyTo(settings); // Save settings that were pre-read
    	
        
        try {
            Object columnName_setObject = null;
            // An editable combo box reports its editor text; otherwise the selected item, normally
            // a DataColumnSpec, is used.
            if (m_columnName_ComboBox.isEditable()) {
                columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
            } else {
                columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }
            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString(MAESetPropertiesNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
            } else {
                // With nothing selected, toString on null throws. The catch below swallows that,
                // and the column key keeps any value copied from the loaded settings.
                settings.addString(MAESetPropertiesNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
            }
        } catch (Exception e) {
            // no column selected
        }        
        
        settings.addBoolean(MAESetPropertiesNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
        settings.addBoolean(MAESetPropertiesNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
        settings.addBoolean(MAESetPropertiesNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());
        settings.addBoolean(MAESetPropertiesNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());
        settings.addBoolean(MAESetPropertiesNodeModel.CFG_REPLACE_COLUMN, m_replaceColumn.isSelected());
        settings.addBoolean(MAESetPropertiesNodeModel.CFG_NOT_REPLACE_COLUMN, m_notReplaceColumn.isSelected());
        settings.addBoolean(MAESetPropertiesNodeModel.CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN, m_includeInputNotReplaceColumn.isSelected());
        
        settings.addBoolean(MAESetPropertiesNodeModel.CFG_SET_ALL_PROPERTY, m_setAllProperties.isSelected());
        // Only rows with a non-blank property are saved. For example, row A with property "MW" and
        // actual "i_user_MW" plus a blank row B give encoded "A" then "i_user_MW".
        String tmp_propList = "";
        boolean addComma_propList = false;
        for (int rowNum = 0; rowNum < propList_tableModel.getRowCount(); rowNum++) {
            String userDefPropVal = (String) propList_tableModel.getValueAt(rowNum, 3);
            // The value saved is column 4, the full actual property, not the property in column 3.
            String propVal = (String) propList_tableModel.getValueAt(rowNum, 4); 
            if (userDefPropVal != null) {
            	userDefPropVal = userDefPropVal.toString().trim();
            }
            if (userDefPropVal.trim().length() != 0) {
                if (propVal != null) {
                    propVal = propVal.toString().trim();
                }
                if (propVal.length() > 0) {
                    // Both items pass through the model's encoder; loadSettingsFrom reverses this
                    // with decodePropListItem before splitting on commas.
                    String colName = MAESetPropertiesNodeModel.encodePropListItem((String)propList_tableModel.getValueAt(rowNum, 0));
                    propVal = MAESetPropertiesNodeModel.encodePropListItem(propVal);
                    // The flag puts a comma only between pairs, never before the first one.
                    if (addComma_propList) {
                        tmp_propList += ","+ colName + "," + propVal;
                    } else {
                        tmp_propList += colName + "," + propVal;
                    }
                    addComma_propList = true;
                }
            }
        }
        // The string is empty when no row has a property, and loading then adds nothing.
        settings.addString(MAESetPropertiesNodeModel.CFG_PROPERTY_LIST, tmp_propList);
        
    } // End saveSettingsTo(NodeSettingsWO)
    
    ////////////////////////////////////////////////////////////////////////////
    //                      Set all property list
    ////////////////////////////////////////////////////////////////////////////
    private void setAllPropertiesInTable() {
        // Applies the same derivation as "Set selected properties" to every row, overwriting any
        // hand-edited prefix and property. It runs from loadSettingsFrom when set-all is stored
        // and from the set-all checkbox listener.
        int rc = propList_tableModel.getRowCount();
        for (int i = 0; i < rc; i++) {
            // Relies on propList_columnNameToColSpec holding every name in column 0, which
            // loadSettingsFrom sets up when it builds the rows.
            DataType dt = propList_columnNameToColSpec.get(propList_tableModel.getValueAt(i, 0)).getType();

            String varPrefix = "";
            if (dt.isCompatible(IntValue.class)) {
                varPrefix = "i_";
            } else if (dt.isCompatible(StringValue.class)) {
                varPrefix = "s_";
            } else if (dt.isCompatible(DoubleValue.class)) {
                varPrefix = "r_";
            }

            String colName = propList_tableModel.getValueAt(i, 0).toString();
            // For example, a string column "Title" with no recognised prefix gives source "user",
            // property "Title" and actual "s_user_Title".
            String prefix = MAEFileUtils.getPrefix(colName);
    		        String propV="";
    		        if (prefix == null) {
    		            prefix = "user";
    		            propV = colName;
    		        } else {
        		        propV = MAEFileUtils.getProperty(colName);
    		        }
            // Direct model writes skip editingStopped, so column 4 is set here together with
            // columns 2 and 3.
            propList_tableModel.setValueAt(prefix, i, 2);
            propList_tableModel.setValueAt(propV, i, 3);
            propList_tableModel.setValueAt(varPrefix+prefix+"_"+propV, i, 4);
        }
    }
}
