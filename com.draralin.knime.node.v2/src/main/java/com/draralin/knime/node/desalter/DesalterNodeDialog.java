/*
 * Builds a one-tab settings dialog in which the user picks the input column holding
 * MaestroValue-compatible data. The constructor wraps a vertical box panel in a padded top panel
 * and recomputes that padding on each resize. loadSettingsFrom keeps the incoming settings and
 * specs, fills the combo box from the first input spec and preselects the stored column name,
 * falling back to the last compatible column. saveSettingsTo copies the kept settings into the
 * output and then writes the chosen column's name under DesalterNodeModel.CFG_COLUMN_NAME.
 */
package com.draralin.knime.node.desalter;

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

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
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
 * <code>NodeDialog</code> for the "Desalter" Node.
 * Desalter Node Plugin
 */
public class DesalterNodeDialog extends NodeDialogPane {

    private NodeDialogPane thisObj = this;
    public JButton m_resetButton = new JButton("Reset to defaults");
    private JPanel m_columnName_panel;
    private JLabel m_columnName_label;
    private JComboBox m_columnName_ComboBox;

	private static final int HORIZ_SPACE=10;
	private static final int PANEL_WIDTH=500;
    JPanel topPanel = null;
    JPanel panel = null;
    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;


    String newline = System.getProperty("line.separator");
    
    
    /**
     * New pane for configuring the node dialog.
     */
	protected DesalterNodeDialog(String title) {
		super();
		
		topPanel = new JPanel();
		panel = new JPanel();
		
		// layout management begins here
	    panel.addComponentListener(new ComponentAdapter() {
	        @Override
	        public void componentResized(ComponentEvent e) {
	        	Dimension ps = panel.getPreferredSize();
	        	Dimension tps = topPanel.getSize();
	        	// Padding is the space topPanel has beyond panel's preferred size, divided by div:
	        	// with topPanel at 600x400 and panel preferring 500x300, xdiff and ydiff are 100,
	        	// so with div 2 each side gets 50, and with div 4 (when MAEFileUtils.isWindows is
	        	// true) each side gets 25.
	        	int xdiff = tps.width-ps.width;
	        	int ydiff = tps.height-ps.height;
	        	int div = MAEFileUtils.isWindows?4:2;
				int botBorder = 0;
	        	if (hasBorderOnBottom) {
					botBorder = Math.max(ydiff, 0)/div;
	        	}
	        	// This only removes the top padding. The bottom padding was already taken from the
	        	// difference, floored at zero.
	        	if (hasNoTopBorder || ydiff<0) {
					ydiff = 0;
				}
	        	if (xdiff<0) {
					xdiff=0;
				}
				// With hasNoXBorder the left and right padding stay zero whatever xdiff is;
				// otherwise xdiff is split evenly between both sides.
				if (hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff/div,0, botBorder,0));
				}
	        	else  {
	        		topPanel.setBorder(new EmptyBorder(ydiff/div,xdiff/div, botBorder,xdiff/div));
	        	}	
	        }
	    });
	    // Zero border until the first resize event computes the padding.
	    topPanel.setBorder(new EmptyBorder(0,0,0,0));
	    topPanel.setLayout(new BorderLayout());
	    panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
	    topPanel.add(BorderLayout.CENTER, panel);
	    // The tab is registered here; loadSettingsFrom may remove it and add it back under the
	    // same title.
	    super.addTab("Desalter", topPanel);

		
	    m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
  		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox<DataColumnSpec>();
	    m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
	    m_columnName_ComboBox.setMinimumSize(new Dimension(100,25));
	    m_columnName_ComboBox.setMaximumSize(new Dimension(200,25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel); 



        m_resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });

        // the reset button panel is built but not added to the dialog
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);

	}

	// settings and specs from the last load; the settings are copied over on save
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

    /**
     * Load settings from Node Model or set defaults.
     * @param settings
     * @param specs 
     * @see org.knime.core.node.NodeDialogPane#loadSettingsFrom(org.knime.core.node.NodeSettingsRO, DataTableSpec[])
     */
    protected void loadSettingsFrom(final NodeSettingsRO settings,DataTableSpec[] specs) 
    throws NotConfigurableException {
    	// save copy of the settings
    	_settings = settings;
    	_specs = specs;
    	// Placeholder kept when the key is missing or unreadable, since the exception is
    	// swallowed; it then matches no column and the fallback below picks one.
    	String selColName_columnName = "** Unknown column **";
        try {
            selColName_columnName = settings.getString(DesalterNodeModel.CFG_COLUMN_NAME);
        }  catch (Exception e) { }
        
    	{
    		m_columnName_ComboBox.removeAllItems();
    		DataColumnSpec selectMe_columnName=null;
    		// Only the first input port's spec is used; with no specs the loop does not run and
    		// the box stays empty.
    		DataTableSpec spec_columnName = specs.length>0? specs[0] : null;
    		Class[] m_filterClasses_columnName = new Class[]{MaestroValue.class};
    		for(int c = 0 ; spec_columnName != null && c<spec_columnName.getNumColumns(); c++) {
    			DataColumnSpec current = spec_columnName.getColumnSpec(c);
    			DataType type = current.getType();
    			// Each column is added at most once, because the break after the first matching
    			// filter class stops further checks. StringValue would need an exact preferred
    			// value class match, while other classes such as MaestroValue accept any
    			// compatible type.
    			for (Class<? extends DataValue> cl:m_filterClasses_columnName) {
    				boolean isCompatibleCol = false;
    				if (cl.equals(StringValue.class)) {
    					if (type.getPreferredValueClass().equals(cl)) {
    						isCompatibleCol = true;
    					}
    				}
    				else if (type.isCompatible(cl)) {
    					isCompatibleCol = true;
    				}
    				if (isCompatibleCol) {
    					m_columnName_ComboBox.addItem(current);
    					if(current.getName().equals(selColName_columnName)) {
    						selectMe_columnName = current;
    					}
    					break;
    				}
    			}
    		}
    		if  (selectMe_columnName != null) {
    			m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
    		}
    		else {
    			// With no stored match, the last compatible column is selected: with compatible
    			// columns A and B and a stored name X, B is chosen. With an empty box nothing is
    			// selected.
    			int size = m_columnName_ComboBox.getItemCount();
    			if (size>0) {
    				m_columnName_ComboBox.setSelectedIndex(size-1);
    				selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size-1)).getName();
    			}
    		}
    	}
		
		// The tab is kept only while some component in panel is visible, and is added back if an
		// earlier load removed it.
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;
		for (int i=0; i<comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		
		if (shouldShowTab) {
			if(getTab("Desalter")==null) {
				super.addTab("Desalter", topPanel);
			}
		}
		else {
			super.removeTab("Desalter");
		}

    }
    

    /**
     * {@inheritDoc}
     */
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
		// start from the loaded settings, then overwrite the column name
        if (_settings != null) {
        	// Copying first keeps every other key from the loaded settings; addString below then
        	// overwrites the column name.
        	_settings.copyTo(settings);
		}
        try{
        	Object columnName_setObject=null;
        	// An editable box yields the typed editor text; otherwise the selected item is used.
        	if (m_columnName_ComboBox.isEditable()) columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
        	else columnName_setObject = m_columnName_ComboBox.getSelectedItem();
        	if (columnName_setObject instanceof DataColumnSpec) settings.addString(DesalterNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
        	else {
        		// A selection that is not a column spec is stored through toString; if nothing is
        		// selected this call throws, the catch swallows it, and the key keeps whatever
        		// value was copied from the loaded settings.
        		settings.addString(DesalterNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
        	}
        } catch(Exception ex) {
        // do nothing
        }
    }
}
