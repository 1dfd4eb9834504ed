/*
 * Builds the two-tab configuration dialog for the homology-model node and moves its values between
 * Swing widgets and KNIME node settings. The constructor lays out a main tab of option rows and a
 * job-control tab holding a host chooser. loadSettingsFrom fills the widgets from stored settings
 * and the first input table spec, listing only columns of a fitting type in each combo box.
 * saveSettingsTo writes the widgets back under the same keys, starting from a copy of the last
 * loaded settings. A resize listener keeps the main panel centred by padding its wrapper, and a
 * checkbox switches the ligand input between a text field and a column chooser.
 */
package com.draralin.knime.node.buildhomomod;

import com.draralin.knime.type.alignment.AlignmentValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
 * <code>NodeDialog</code> for the BuildHomoModel node.
 */
public class BuildHomoModelNodeDialog extends NodeDialogPane 
{
	
	private static final int HORIZ_SPACE = 10;
	private static final int PANEL_WIDTH = 500;
	
	private NodeDialogPane thisObj = this;
	
	// widgets
	public JButton m_resetButton = new JButton("Reset to defaults");
	
	private JCheckBox m_hasErrors;
	private JLabel hasErrors_label;
	JPanel hasErrors_panel;
	
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;
	
	private JCheckBox m_includeLog;
	private JLabel includeLog_label;
	JPanel includeLog_panel;
	
	private JTextField m_jobname;
	private JLabel jobname_label;
	JPanel jobname_panel;
	
	private JTextField m_maxInsertionSize;
	private JLabel maxInsertionSize_label;
	JPanel maxInsertionSize_panel;
	
	private MyHostChooserPanel m_hostname_multiChooserPanel;
	
	private JRadioButton m_alignedTail;
	private JRadioButton m_omitTail;
	private JRadioButton m_completeTail;
	
	private JTextField m_ligCof;
	private JLabel ligCof_label;
	
	private JCheckBox m_useLigCofColumn;
	private JLabel useLigCofColumn_label;
	private JPanel m_columnNameLigCof_panel;
	private JLabel m_columnNameLigCof_label;
	private JComboBox m_columnNameLigCof_ComboBox;

	// Top panel to wrap all others. This may be used for setting border stuff.
	JPanel topPanel = null;
	// Where most of the main config stuff goes.
	JPanel panel = null;

	// A couple of flags controlling the borders around the main panel.
	boolean hasBorderOnBottom = true;
	/**
	 * When true, the resize listener gives the wrapper zero left and right insets; when
	 * hasNoTopBorder is true, the top inset is zero.
	 */
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	
	String newline = System.getProperty("line.separator");

	@SuppressWarnings("serial")
	protected BuildHomoModelNodeDialog(String title) {

		topPanel = new JPanel();
		panel = new JPanel();
		panel.addComponentListener(new ComponentAdapter()
		{
			// Centres the main panel by turning the surplus between the wrapper's actual size and
			// the panel's preferred size into empty borders. For example, off Windows (div 2), a
			// 600x400 wrapper around a 500x300 preferred panel gives xdiff 100 and ydiff 100, so
			// the insets are 50 top, 50 left, 50 bottom and 50 right. On Windows, div is 4, so
			// each inset is 25. A wrapper smaller than the panel clamps the surplus to zero rather
			// than giving negative insets.
			public void componentResized(ComponentEvent e)
			{
    		// Get sizes before changes are made.
    		Dimension ps = panel.getPreferredSize();
    		Dimension tps = topPanel.getSize();

    		// Get difference in width/height of the layout and what the user
    		// has made the dialog.
    		int xdiff = tps.width - ps.width;
    		int ydiff = tps.height - ps.height;

    		// On Windows only a quarter of the surplus goes to each side instead of half, so the
    		// panel keeps more of the space.
    		int div = MAEFileUtils.isWindows ? 4 : 2;

    		// Specifies how much of the ydiff value goes to the border on the
    		// bottom side of the dialog.
    		int botBorder = (hasBorderOnBottom && ydiff > 0) ? (ydiff / div) : 0;

    		// The bottom inset was already computed and is never negative, so hasNoTopBorder
    		// and this clamp only change the top inset.
    		if (hasNoTopBorder || ydiff < 0)
    		{
    			ydiff = 0;
    		} 

    		if (xdiff < 0)
    		{
    			xdiff = 0;
    		}

    		if (hasNoXBorder)
    		{
    			topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
    		}
    		else
    		{
    			topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
    		}
			}
		});

		// Starts with no padding; real insets are only set once the first resize event arrives.
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		// Use a borderlayout so that we can force the main panel into the
		// center of this "topPanel".
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add(BorderLayout.CENTER, panel);
        // The tab title "BuildHomoModel" must match the getTab and removeTab calls in
        // loadSettingsFrom, which look the tab up by this exact string.
        super.addTab("BuildHomoModel", topPanel);
        
        // hasErrors
        hasErrors_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        hasErrors_label = new JLabel("Has Errors");
        hasErrors_panel.add(hasErrors_label);
        m_hasErrors = new JCheckBox();
        hasErrors_panel.add(m_hasErrors);
        
        // Create m_columnName_label and add it to panel as a label and column chooser
		// panel.
        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName_label = new JLabel("Column containing input :");
        // Create the true combo box.
        m_columnName_ComboBox = new JComboBox();
        // The combo items are DataColumnSpec objects, and this renderer displays them as columns.
        // saveSettingsTo depends on the items having that type when it extracts the column name.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        // Finally, add everything to the panel and add it to the dialog pane.
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);
        
        // include log
        includeLog_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeLog_label = new JLabel("Include Log in Output");
        includeLog_panel.add(includeLog_label);
        m_includeLog = new JCheckBox();
        includeLog_panel.add(m_includeLog);
        panel.add(includeLog_panel);
        
        // jobname
        jobname_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        jobname_label = new JLabel("Job Name");
        jobname_panel.add(jobname_label);
        m_jobname = new JTextField(15);
        jobname_panel.add(m_jobname);
        
        // maxInsertionSize
        maxInsertionSize_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        maxInsertionSize_label = new JLabel("Maximum insertion size");
        maxInsertionSize_panel.add(maxInsertionSize_label);
        m_maxInsertionSize = new JTextField(15);
        maxInsertionSize_panel.add(m_maxInsertionSize);
        panel.add(maxInsertionSize_panel);

        // hostname 
        m_hostname_multiChooserPanel = new MyHostChooserPanel();
        // Starts on the default host; loadSettingsFrom later replaces this with the stored
        // "hostname" string.
        m_hostname_multiChooserPanel.updateToDefaultHost();
        
        JPanel hostname_panel = new JPanel(new BorderLayout());
        hostname_panel.add(BorderLayout.CENTER, m_hostname_multiChooserPanel);
        // The host chooser gets its own tab, so job settings are kept apart from the modelling
        // options.
        super.addTab("Job control", hostname_panel);

        // tail 
        m_alignedTail = new JRadioButton("Build to outermost aligned residue");
        m_omitTail = new JRadioButton("Omit tails entirely");
        m_completeTail = new JRadioButton("Build complete tails");
        
        JPanel buttonPan_tailMode = new JPanel();
        buttonPan_tailMode.setLayout(new BoxLayout(buttonPan_tailMode, BoxLayout.Y_AXIS));

        Border border_tailMode = BorderFactory.createTitledBorder(" Tail ");
        buttonPan_tailMode.setBorder(border_tailMode);
        JPanel buttonPan2_tailMode = new JPanel(new FlowLayout(FlowLayout.LEADING));
        buttonPan2_tailMode.add(buttonPan_tailMode);

        // The group keeps the three tail options mutually exclusive in the UI, yet each one is
        // stored as its own boolean setting.
        ButtonGroup bg_tailMode = new ButtonGroup();
        // Overrides the 15-column width given when the field was created, so the insertion-size
        // field is narrower.
        m_maxInsertionSize.setColumns(5);

        // Add buttons to the group and the panel
        bg_tailMode.add(m_alignedTail);
        buttonPan_tailMode.add(m_alignedTail);
        bg_tailMode.add(m_omitTail);
        buttonPan_tailMode.add(m_omitTail);
        bg_tailMode.add(m_completeTail);
        buttonPan_tailMode.add(m_completeTail);
        
        // Ligand and cofactors list
        JPanel ligCof_panel  = new JPanel(new FlowLayout(FlowLayout.LEADING));
        ligCof_label  = new JLabel("Ligands and cofactors to include:");
        ligCof_panel.add(ligCof_label);
        m_ligCof = new JTextField(40);
        ligCof_panel.add(m_ligCof);
        panel.add(ligCof_panel);
        
        //--- Using a column name in LigCof instead of the text field ---
        
        // Check box to use LigCof column
        JPanel useLigCofColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_useLigCofColumn = new JCheckBox();
        useLigCofColumn_panel.add(m_useLigCofColumn);         
        useLigCofColumn_label = new JLabel("Ligands and cofactors from selected column");
        useLigCofColumn_panel.add(useLigCofColumn_label);
        panel.add(useLigCofColumn_panel);
        
        // Selecting a LigCof column
        m_columnNameLigCof_panel =  new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnNameLigCof_label = new JLabel("Column containing LigCof :");
        // Create the true combo box.
        m_columnNameLigCof_ComboBox = new JComboBox();
        m_columnNameLigCof_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnNameLigCof_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnNameLigCof_ComboBox.setMaximumSize(new Dimension(200, 25));
        // Finally, add everything to the panel and add it to the dialog pane.
        m_columnNameLigCof_panel.add(m_columnNameLigCof_label);
        m_columnNameLigCof_panel.add(m_columnNameLigCof_ComboBox);
        panel.add(m_columnNameLigCof_panel);
        
        // Make sure that either the list field or the column combo box can
        // be used, but not both.
        m_useLigCofColumn.addActionListener(new ActionListener() 
        {
			// Only one ligand source can be edited at a time: checking the box enables the column
			// label and combo and disables the text field and its label, and unchecking does the
			// reverse.
			public void actionPerformed(ActionEvent e) 
			{
				Boolean val = m_useLigCofColumn.isSelected();
				m_ligCof.setEnabled(!val);
				ligCof_label.setEnabled(!val);
				m_columnNameLigCof_label.setEnabled(val);
				m_columnNameLigCof_ComboBox.setEnabled(val);
			}
		});
		
        // Reset to defaults button
        m_resetButton.addActionListener(new ActionListener() 
        {
			// Restores the option defaults: insertion size "8", aligned tails, text-based ligands
			// with an empty list, and both flags cleared. The host chooser and the two column
			// choices are left as they are.
			public void actionPerformed(ActionEvent e) 
			{
				m_hasErrors.setSelected(false);
				m_includeLog.setSelected(false);
				m_jobname.setText("");
				m_maxInsertionSize.setText("8");
				m_alignedTail.setSelected(true);
				m_omitTail.setSelected(false);
				m_completeTail.setSelected(false);
				m_useLigCofColumn.setSelected(false);
				m_ligCof.setText("");
			}
		});
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
    }

    /**
     * Holds the settings from the last loadSettingsFrom call. saveSettingsTo copies them first, so
     * any key this dialog does not write survives the save. It stays null until a load has
     * happened.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;
    
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
    		final DataTableSpec[] specs) throws NotConfigurableException 
    {
		_settings = settings;
		_specs = specs;
        
		try
		{
			// A missing key makes getBoolean throw InvalidSettingsException, which the outer catch
			// turns into NotConfigurableException, so the dialog cannot open on incomplete
			// settings.
			m_hasErrors.setSelected(settings.getBoolean(BuildHomoModelNodeModel.CFG_HAS_ERRORS));
			// A stored "column_name" is optional: if it is absent, this placeholder matches no
			// column and the selection falls back to the last listed column.
			String selColName_columnName = "** Unknown column **";
			try
			{
				selColName_columnName = settings.getString("column_name");
			}
			catch (Exception e)
			{			
			}
			m_columnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null;
			
            // Only the first input port's table is scanned. With no specs, or a null spec, the
            // loop does not run and the combo stays empty.
            DataTableSpec spec_columnName = (specs.length > 0 ? specs[0] : null);
            // The main input combo lists columns whose type is compatible with AlignmentValue;
            // that check goes through the isCompatible branch below.
            Class[] m_filterClasses_columnName = { AlignmentValue. class };
			
			for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) 
			{
		            DataColumnSpec current = spec_columnName.getColumnSpec(c);
		            
		            DataType type = current.getType();
		            for (Class<? extends DataValue> cl : m_filterClasses_columnName) 
		            {
		                boolean isCompatibleCol = false;
		                // StringValue is matched strictly: a column qualifies only when its type's
		                // preferred value class is exactly StringValue, not merely when it is
		                // compatible with it. Every other filter class uses the looser
		                // isCompatible test.
		                if (cl.equals(StringValue. class)) 
		                {
		                	// try an exact match
		                	if (type.getPreferredValueClass().equals(cl))
		                	{
		                		isCompatibleCol = true;
		                	}
		                } 
		                else 
		                {
		                	if (type.isCompatible(cl))
		                	{
		                		isCompatibleCol = true;
		                	}
		                }
		                if (isCompatibleCol) 
		                {
		                    
		                    m_columnName_ComboBox.addItem(current);
		                    if (current.getName().equals(selColName_columnName))
		                    {
		                    	selectMe_columnName = current;
		                    }
		                    // Stops at the first matching filter class, so each column is added
		                    // once even if several classes accept it.
		                    break;
		                }
		            }
		        
			}
			
			
            // When the stored name is found, it is selected. Otherwise the last item is selected,
            // for example index 2 when three columns qualify. An empty list leaves nothing
            // selected.
            if (selectMe_columnName != null)
            {
            	m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            }
            else
            {
            	// We couldn't find how it was set. Select the last column
            	// in the list until the user picks her own.
            	int size = m_columnName_ComboBox.getItemCount();
            	if (size > 0)
            	{
            		m_columnName_ComboBox.setSelectedIndex(size-1);
            		selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size-1)).getName(); 
            	}
            }
            
			m_includeLog.setSelected(settings.getBoolean(BuildHomoModelNodeModel.CFG_INCLUDE_LOG));
			m_jobname.setText(settings.getString(BuildHomoModelNodeModel.CFG_JOB_NAME));
			m_maxInsertionSize.setText(settings.getString(BuildHomoModelNodeModel.CFG_MAX_INSERTION_SIZE));
			
			// The host chooser parses the stored host string, using the model's logger, and then
			// fires its number-of-jobs listeners so they react to the loaded value.
			m_hostname_multiChooserPanel.setFromHostString(settings.getString("hostname"), BuildHomoModelNodeModel.logger);
			m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();

			// Within the ButtonGroup, setSelected(true) clears the other buttons, while
			// setSelected(false) on the currently selected button is ignored. So if several flags
			// are true, the last true one in this order wins, and if all three are false the
			// previous selection stays.
			m_alignedTail.setSelected(settings.getBoolean(BuildHomoModelNodeModel.CFG_ALIGNED_TAIL));
			m_omitTail.setSelected(settings.getBoolean(BuildHomoModelNodeModel.CFG_OMIT_TAIL));
			m_completeTail.setSelected(settings.getBoolean(BuildHomoModelNodeModel.CFG_COMPLETE_TAIL));

			m_ligCof.setText(settings.getString(BuildHomoModelNodeModel.CFG_LIGAND_COFACTORS));
			m_useLigCofColumn.setSelected(settings.getBoolean(BuildHomoModelNodeModel.CFG_USE_LIGCOF_COLUMN));

            // The ligand column key is optional like "column_name": a missing key leaves the
            // placeholder, and the last StringValue column is selected instead.
            String selColName_columnNameLigCof = "** Unknown column **";
            try
            {
                    selColName_columnNameLigCof = settings.getString(BuildHomoModelNodeModel.CFG_COLUMN_NAME_LIGCOF);
            }
            catch (Exception e)
            {
            }
            m_columnNameLigCof_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnNameLigCof = null;
            
            DataTableSpec spec_columnNameLigCof = (specs.length > 0 ? specs[0] : null);
            // Ligand columns must hold plain strings, so they take the exact-match StringValue
            // branch.
            Class[] m_filterClasses_columnNameLigCof = { StringValue.class };
            
            for (int c = 0; spec_columnNameLigCof != null && c < spec_columnNameLigCof.getNumColumns(); c++) 
            {
                    DataColumnSpec current = spec_columnNameLigCof.getColumnSpec(c);
                    
                    DataType type = current.getType();
                    for (Class<? extends DataValue> cl : m_filterClasses_columnNameLigCof) 
                    {
                        boolean isCompatibleCol = false;
                        if (cl.equals(StringValue. class)) 
                        {
                            // try an exact match
                            if (type.getPreferredValueClass().equals(cl))
                            {
                                isCompatibleCol = true;
                            }
                        } 
                        else 
                        {
                            if (type.isCompatible(cl))
                            {
                                isCompatibleCol = true;
                            }
                        }
                        if (isCompatibleCol) 
                        {
                            
                            m_columnNameLigCof_ComboBox.addItem(current);
                            if (current.getName().equals(selColName_columnNameLigCof))
                            {
                                selectMe_columnNameLigCof = current;
                            }
                            break;
                        }
                    }
                
            }
            
            
            if (selectMe_columnNameLigCof != null)
            {
            	m_columnNameLigCof_ComboBox.setSelectedItem(selectMe_columnNameLigCof);
            }
            else
            {
            	// We couldn't find how it was set. Select the last column
            	// in the list until the user picks her own.
            	int size = m_columnNameLigCof_ComboBox.getItemCount();
            	if (size > 0)
            	{
            		m_columnNameLigCof_ComboBox.setSelectedIndex(size-1);
            		selColName_columnNameLigCof = ((DataColumnSpec) m_columnNameLigCof_ComboBox.getItemAt(size-1)).getName(); 
            	}
            }
           

            // Set the ligCof components or columnNameLigCof components
            // enabled according to what's checked.
            Boolean val = m_useLigCofColumn.isSelected();
            m_ligCof.setEnabled(!val);
            ligCof_label.setEnabled(!val);
            m_columnNameLigCof_label.setEnabled(val);
            m_columnNameLigCof_ComboBox.setEnabled(val);		
            
        } 
		catch (InvalidSettingsException ex) 
		{
			// Surfaces bad settings as NotConfigurableException, which is how loadSettingsFrom
			// reports that the dialog cannot be shown.
			throw new NotConfigurableException(ex.getMessage());
		}

    
        	// The main tab is shown only while at least one component in the main panel is
        	// visible; otherwise it is removed so an empty tab is not displayed.
        	Component[] comp_panel = panel.getComponents();
        	boolean shouldShowTab = false;
        	for (int i = 0; i < comp_panel.length; i++)
        	{
        		if (comp_panel[i].isVisible())
        		{
        			shouldShowTab = true;
        			break;
        		}
        	}
       
        	if (shouldShowTab)
        	{
        		// If the tab isn't visible, make it so.
        		if (getTab("BuildHomoModel") == null)
        		{
        			super.addTab("BuildHomoModel", topPanel);
        		}
        	}
        	else
        	{
        		super.removeTab("BuildHomoModel");
        	}
        
    }
	
	
	 @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException 
	{
		// Later add calls overwrite keys of the same name, so only keys this method never writes
		// keep their loaded values.
		if (_settings != null) _settings.copyTo(settings);

		settings.addBoolean(BuildHomoModelNodeModel.CFG_HAS_ERRORS, m_hasErrors.isSelected());
		
		// An editable combo reports the editor's text; otherwise the selected item is used. A
		// DataColumnSpec is saved by its name and any other object by toString(). With nothing
		// selected, toString() throws, and the catch skips the key, so "column_name" then keeps
		// whatever value was copied from _settings.
		try
		{
            Object columnName_setObject = null;
            if (m_columnName_ComboBox.isEditable())
            	columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
            else
            	columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            
            if (columnName_setObject instanceof DataColumnSpec)
                settings.addString("column_name", ((DataColumnSpec)columnName_setObject).getName());
            else 
                settings.addString("column_name", columnName_setObject.toString());
		}
		catch (Exception e)
		{
			
		}
        settings.addBoolean(BuildHomoModelNodeModel.CFG_INCLUDE_LOG, m_includeLog.isSelected());
        settings.addString(BuildHomoModelNodeModel.CFG_JOB_NAME, m_jobname.getText());
        settings.addString(BuildHomoModelNodeModel.CFG_MAX_INSERTION_SIZE, m_maxInsertionSize.getText());

        
        // Saved under the literal "hostname", the same key loadSettingsFrom reads and hands to
        // setFromHostString.
        settings.addString("hostname", m_hostname_multiChooserPanel.getHostString());
        // The three tail booleans are written separately; at most one is true because the
        // ButtonGroup allows only one selection.
        settings.addBoolean(BuildHomoModelNodeModel.CFG_ALIGNED_TAIL, m_alignedTail.isSelected());
        settings.addBoolean(BuildHomoModelNodeModel.CFG_OMIT_TAIL, m_omitTail.isSelected());
        settings.addBoolean(BuildHomoModelNodeModel.CFG_COMPLETE_TAIL, m_completeTail.isSelected());
        
        settings.addString(BuildHomoModelNodeModel.CFG_LIGAND_COFACTORS, m_ligCof.getText());
        settings.addBoolean(BuildHomoModelNodeModel.CFG_USE_LIGCOF_COLUMN, m_useLigCofColumn.isSelected());
        
		// Same extraction as "column_name": a DataColumnSpec gives its name, otherwise toString()
		// is used. An empty combo throws inside the try, and CFG_COLUMN_NAME_LIGCOF then keeps any
		// copied value.
		String ligCof_column=null;
		try
		{
				Object columnNameligCof_setObject=null;
				if (m_columnNameLigCof_ComboBox.isEditable())
		        columnNameligCof_setObject = m_columnNameLigCof_ComboBox.getEditor().getItem();
				else
		        columnNameligCof_setObject = m_columnNameLigCof_ComboBox.getSelectedItem();
		        
		        if (columnNameligCof_setObject instanceof DataColumnSpec)
		        {
		                ligCof_column = ((DataColumnSpec)columnNameligCof_setObject).getName();
		                settings.addString(BuildHomoModelNodeModel.CFG_COLUMN_NAME_LIGCOF,ligCof_column);
		        }
		        else 
		        {
		                ligCof_column = columnNameligCof_setObject.toString();
		                settings.addString(BuildHomoModelNodeModel.CFG_COLUMN_NAME_LIGCOF,ligCof_column);
		        }
		}
		catch (Exception e)
		{
				
		}	
    
	}
		    
}
