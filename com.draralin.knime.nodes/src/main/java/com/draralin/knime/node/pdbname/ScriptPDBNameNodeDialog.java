/*
 * Builds the configuration dialog for a node that takes one structure column and an include-input
 * flag. The constructor lays out a single tab whose inner panel is kept centred by a resize
 * listener. loadSettingsFrom fills the column combo box from the first input spec and restores
 * both values. saveSettingsTo writes them back on top of a copy of the last loaded settings, which
 * are held in fields so that keys this dialog does not edit are carried over.
 */
package com.draralin.knime.node.pdbname;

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
import javax.swing.JCheckBox;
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
 * <code>NodeDialog</code> for the "ScriptPDBName" Node.
 *
 */
public class ScriptPDBNameNodeDialog extends NodeDialogPane {
	
    private static final int HORIZ_SPACE = 10;


    private static final int PANEL_WIDTH = 500;



	private NodeDialogPane thisObj = this;
    
    public JButton m_resetButton;
    
	
	private JPanel m_columnName_panel;

	private JLabel m_columnName_label;
    private JComboBox m_columnName_ComboBox;
    

    private JCheckBox m_includeInput;
    private JLabel includeInput_label;
    JPanel includeInput_panel;

    JPanel topPanel = null;
	JPanel panel = null;

	/**
	 * Layout flags read by the resize listener: whether bottom padding is added, whether
	 * horizontal padding is dropped, and whether top padding is dropped.
	 */
	boolean hasBorderOnBottom = true;

	boolean hasNoXBorder = false;

	boolean hasNoTopBorder = false;

	String newline = System.getProperty("line.separator");
    
	
	/**
	 * New pane for configuring the node dialog.
	 */
	protected ScriptPDBNameNodeDialog(String title) {
		m_resetButton = new JButton("Reset to defaults");
		
		topPanel = new JPanel();
		panel = new JPanel();
		// Keep the content centred inside the tab by padding with an empty border
		panel.addComponentListener(new ComponentAdapter() {
		    @Override
			public void componentResized(ComponentEvent e) {
	    		// Pads topPanel with an empty border equal to a fraction of the spare space around
	    		// panel's preferred size. For a 600x400 tab and a 500x300 preferred size, xdiff
	    		// and ydiff are 100, so each side gets 25 on Windows (div 4) and 50 elsewhere (div
	    		// 2); negative differences give zero padding.
	    		Dimension ps = panel.getPreferredSize();
	    		Dimension tps = topPanel.getSize();
	    		int xdiff = tps.width - ps.width;
	    		int ydiff = tps.height - ps.height;
	    		int div = MAEFileUtils.isWindows ? 4 : 2;
	    		int botBorder = 0;
	    		// Bottom padding is computed before ydiff is cleared, so hasNoTopBorder removes
	    		// only the top padding.
	    		if (hasBorderOnBottom) botBorder = Math.max(ydiff, 0) / div;
	    		if (hasNoTopBorder || ydiff < 0) ydiff = 0;
	    		if (xdiff < 0) xdiff = 0;
	    		if (hasNoXBorder )
	    			topPanel.setBorder(new EmptyBorder(ydiff / div,0,botBorder,0));
	    		else
	    			topPanel.setBorder(new EmptyBorder(ydiff / div,xdiff / div,botBorder,xdiff / div));
		    }
		});
		// Starts with no padding until the first resize event supplies real sizes.
		topPanel.setBorder(new EmptyBorder(0,0,0,0));
    	topPanel.setLayout(new BorderLayout());
    	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    	topPanel.add("Center", panel);
		// This tab title must match the name that loadSettingsFrom looks up, re-adds and removes.
		super.addTab("ScriptPDBName", topPanel);
		

		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		
		m_columnName_ComboBox = new JComboBox();
		// Items are DataColumnSpec objects, which this renderer draws by column name.
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));

		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);
		
        includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeInput_label = new JLabel("Include Input");
        includeInput_panel.add(includeInput_label);
        m_includeInput = new JCheckBox ();
        includeInput_panel.add(m_includeInput);
        panel.add(includeInput_panel);
        m_resetButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reset restores only the include-input box, to checked; the column choice is left
				// as it is.
				m_includeInput.setSelected(true);
			}
		});
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
	}
	
	/**
	 * Last settings and specs passed to loadSettingsFrom; saveSettingsTo copies these settings
	 * before writing its own keys.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	/**
	 * Extract the settings from the config object.
	 */
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
			throws NotConfigurableException {
		_settings = settings;
		_specs = specs;
		
        // Placeholder kept when no column name can be read, so that no real column matches it and
        // the fallback selection below applies.
        String selColName_columnName = "** Unknown column **";
		try {
			// Input structure column
            try {
            	selColName_columnName = settings.getString(ScriptPDBNameNodeModel.CFG_COLUMN_NAME);
                               } catch (Exception e) { }
            // Cleared first because the dialog is reloaded each time it opens, and items would
            // otherwise pile up.
            m_columnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName = null;
            DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
            // Only columns whose type fits one of these value classes are offered; here that is
            // MaestroValue alone.
            Class<? extends DataValue>[] m_filterClasses_columnName = new Class[]{
            		MaestroValue.class
            };
            for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType();
                boolean isCompatibleCol = false;
                for(Class<? extends DataValue> cl : m_filterClasses_columnName) {
                    isCompatibleCol = false;
                    // A StringValue filter would need the column's preferred value class to be
                    // exactly StringValue, while every other filter accepts any compatible type.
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
                    // Stops at the first matching filter so that each column is added at most
                    // once.
                    break;
                } // Ends loop for types in order
            } // Ends loop for all columns
            if (selectMe_columnName != null) {
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
                int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size - 1)).getName();
                }
            }
            // A missing include-input key raises InvalidSettingsException, which is turned into
            // NotConfigurableException so the dialog cannot open.
            m_includeInput.setSelected(settings.getBoolean(ScriptPDBNameNodeModel.CFG_INCLUDE_INPUT));
        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }
		// The tab is shown only if some component in the inner panel is visible, and is re-added
		// if an earlier load removed it.
		Component comp_panel[] = panel.getComponents();
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		if (shouldShowTab) {
			if (getTab("ScriptPDBName") == null) {
				super.addTab("ScriptPDBName", topPanel);
			}
		} else {
			super.removeTab("ScriptPDBName");
		}
	}

	/**
	 * Writes the settings to the config object.
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
		// Copying first keeps keys this dialog does not edit; the addString and addBoolean calls
		// below replace the copied values for their own keys.
		if (_settings != null) {
			_settings.copyTo(settings);
		}
		try {
			Object columnName_setObject = null;
			// An editable box yields the editor's content and a fixed box yields the selected
			// DataColumnSpec; either way the saved value is a column name.
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString(ScriptPDBNameNodeModel.CFG_COLUMN_NAME,
						((DataColumnSpec)columnName_setObject).getName());
			} else {
				// With no selection, toString on null throws and the catch below skips the column
				// name, leaving any copied value in place.
				settings.addString(ScriptPDBNameNodeModel.CFG_COLUMN_NAME,
					columnName_setObject.toString());
			}
		} catch (Exception e) { /* ignore */	}
		settings.addBoolean(ScriptPDBNameNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());
	}

}
