/*
 * Builds the settings tab for the Propfilter node, which has a combo box of input columns whose
 * type is compatible with MaestroValue and a text field for the filter condition. loadSettingsFrom
 * refills both from the saved settings and the first input spec, and keeps those settings and
 * specs in fields. saveSettingsTo then copies the kept settings before writing the column name and
 * condition under PropfilterNodeModel's keys, so any other keys pass through unchanged. A resize
 * listener pads the content panel so it stays centred in the tab, and the tab is shown only while
 * one of its rows is visible.
 */
package com.draralin.knime.node.propfilter;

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
import javax.swing.JTextField;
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
 * <code>NodeDialog</code> for the "Propfilter" node.
 * 
 */
public class PropfilterNodeDialog extends NodeDialogPane {

    private static final int HORIZ_SPACE = 10;
	private static final int PANEL_WIDTH = 500;

	private NodeDialogPane thisObj = this;

	/* --- Top row  --- */

    public JButton m_resetButton; 
    private JPanel m_columnName_panel;
    private JLabel m_columnName_label;
    private JComboBox m_columnName_ComboBox;
    
    /* --- Middle row  --- */
    private JTextField m_filterCondition;
    private JLabel filterCondition_label;
    JPanel filterCondition_panel;

    JPanel topPanel = null;
    JPanel panel = null;

    // flags that determine formatting of the Filter Panel
    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;

    String newline = System.getProperty("line.separator");

    /**
     * New dialog pane for configuring the node.
     */
    protected PropfilterNodeDialog(String title) {
        super();

        m_resetButton = new JButton("Reset to defaults");

        topPanel = new JPanel();
        panel = new JPanel();

        // keep the content centred inside the tab when the dialog is resized
        panel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {

                // The outer panel is padded by a share of the spare room. With the tab at 600x400
                // and the content preferring 500x300, xdiff and ydiff are both 100, so off Windows
                // (div 2) each side gets 50 and on Windows (div 4) each side gets 25.
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;

                int div = MAEFileUtils.isWindows ? 4 : 2;

                int botBorder = 0;
                if (hasBorderOnBottom) {
                    // The bottom padding is taken from ydiff before the top value is zeroed below,
                    // so it still applies when hasNoTopBorder is set; negative room gives 0.
                    botBorder = Math.max(ydiff, 0) / div;
                }
                
                // Content larger than the tab gives negative differences, and they are clamped to
                // 0 so EmptyBorder never gets negative insets.
                if (hasNoTopBorder || ydiff<0) {
                    ydiff = 0;
                }

                if( xdiff < 0 ){
                    xdiff = 0;
                }
                // With hasNoXBorder the content stays flush with the left and right edges and is
                // padded only vertically.
                if (hasNoXBorder) {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
                } else {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
                }
            }
        });

        // Starts unpadded; the resize listener sets the real border once the content panel is
        // sized.
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        topPanel.add("Center", panel);

        // The tab is added here so it exists before loadSettingsFrom, which may remove it and add
        // it back.
        super.addTab("Propfilter", topPanel);
        
        /* --- Top row  --- */        
        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        
        m_columnName_label = new JLabel("Column containing input :");
        m_columnName_ComboBox = new JComboBox();
        // The items are DataColumnSpec objects, so this renderer shows each one by its column name
        // rather than by toString.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);
        
        /* --- Middle row  --- */
        filterCondition_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        
        filterCondition_label = new JLabel("Filter Condition:");
        filterCondition_panel.add(filterCondition_label);

        m_filterCondition = new JTextField(15);
        filterCondition_panel.add(m_filterCondition);
        panel.add(filterCondition_panel);

        m_resetButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		// Reset clears only the condition text and keeps the column selection.
        		m_filterCondition.setText("");
        	}
        });
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
    }

    /**
     * Kept from the last load so saveSettingsTo can carry over keys this dialog does not edit.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec []_specs = null;
    
	protected void loadSettingsFrom(NodeSettingsRO settings,
    		DataTableSpec[] specs) throws NotConfigurableException {
        
    	_settings = settings;
    	_specs = specs;
        // This fallback is used when the column key is absent or unreadable; it matches no real
        // column, so the last compatible column gets selected below.
        String selColName_columnName =  "** Unknown column **";
    	try {
            try { selColName_columnName = settings.getString(PropfilterNodeModel.CFG_COLUMN_NAME); }
            catch( Exception e ) {}
            // The list is rebuilt on each load because the input spec may differ between opens.
            m_columnName_ComboBox.removeAllItems();    	
            DataColumnSpec selectMe_columnName = null;
            // Only the first input port is searched, and with no specs the list stays empty.
            DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
            Class[] m_filterClasses_columnName = new Class[] { MaestroValue.class };
            for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType();
                // Each column is tested against the accepted value classes and added at most once,
                // because the break stops at the first match.
                for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
                    boolean isCompatibleCol = false;
                    // string columns must match exactly, other types may be compatible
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
                        if(current.getName().equals(selColName_columnName))
                            selectMe_columnName = current;
                        break;
                    }
                }
            }  
            // A saved column that is still present is reselected; otherwise the last compatible
            // column is chosen. For example, with A and B compatible and a saved name of C, B is
            // selected.
            if(selectMe_columnName != null)
            	m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            else {
                int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
                }
            }

            // Unlike the column key, a missing condition key throws InvalidSettingsException,
            // which is rethrown as NotConfigurableException.
            m_filterCondition.setText(settings.getString(PropfilterNodeModel.CFG_FILTER_CONDITION));

        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());          
        }
    	// The tab is kept only while at least one row in the content panel is visible, and getTab
    	// guards addTab so the tab is not added twice.
    	Component[] comp_panel = panel.getComponents();
    	boolean shouldShowTab = false;
    	for(int i=0; i<comp_panel.length; i++) {
    		if( comp_panel[i].isVisible() ) {
    			shouldShowTab = true;
    			break;
    		}
    	}
    	if(shouldShowTab) {
	    	if(getTab("Propfilter") == null) {
	    		super.addTab("Propfilter", topPanel);
	    	}
    	}
    	else {
    		super.removeTab("Propfilter");
    	}
    }

    protected void saveSettingsTo(NodeSettingsWO settings)  throws InvalidSettingsException {
    	// Copying first keeps every loaded key, and the addString calls below then overwrite the
    	// two keys this dialog owns.
    	if(_settings != null) {
    		_settings.copyTo(settings);
    	}
		try {
            Object columnName_setObject = null;
            // An editable combo box is read through its editor so typed text is saved as entered;
            // a DataColumnSpec is stored by its name, anything else by toString.
            if( m_columnName_ComboBox.isEditable() )
                columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
            else
                columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            if (columnName_setObject instanceof DataColumnSpec)
                settings.addString(PropfilterNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec) columnName_setObject).getName());
            else
                settings.addString(PropfilterNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
		} catch (Exception e) {
		}
    	// This is written outside the try, so the condition is saved even when reading the column
    	// selection throws.
    	settings.addString(PropfilterNodeModel.CFG_FILTER_CONDITION, m_filterCondition.getText());
    }
}
