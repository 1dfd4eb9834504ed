/*
 * Builds and fills the settings tab for the ApplyHTreat node: a combo box of input-table columns
 * whose type passes the model's allowed input types, plus an output-column panel for structure,
 * type and name. loadSettingsFrom keeps the incoming settings and table specs, fills the combo,
 * restores the previous choices and hides the tab when nothing on it is visible. saveSettingsTo
 * first copies those kept settings, then writes the dialog's values over them. A resize listener
 * pads the top panel with empty borders so the content stays centered as the dialog grows.
 */
package com.draralin.knime.node.applyhtreat;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.OutputColumnStructPanel;
import com.draralin.knime.util.TypeObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
 * This is an implementation of the node dialog of ApplyHTreat.
 * allows users to change the settings of the node.
 * 
 */
public class ApplyHTreatNodeDialog extends NodeDialogPane {

	public JButton m_resetButton = new JButton("Reset to defaults");
	
	private JComboBox m_inputColumn_ComboBox;
    private OutputColumnStructPanel m_outputColumnPanel;

    JPanel topPanel = null;
	JPanel panel = null;

	/**
	 * These three flags shape the padding the resize listener applies: bottom padding on or off,
	 * side padding off, and top padding off.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;
	
	String newline = System.getProperty("line.separator");

	/**
	 * New dialog pane for configuring the node. The dialog created here will
	 * show up when double clicking on a node in KNIME Workbench.
	 */
	protected ApplyHTreatNodeDialog(String title) {

		topPanel = new JPanel();
		panel = new JPanel();

		// ability to resize the panel when KNIME dialog is resized
		// (without this the panel is centered)
	    panel.addComponentListener(new ComponentAdapter() {
	        @Override
	        public void componentResized(ComponentEvent e) 
	        {
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				// Extra room is divided by div on each side; for example, a 600x400 top panel
				// around a 400x200 preferred content gives xdiff 200 and ydiff 200, so with div 2
				// each border is 100 pixels, and with div 4 on Windows each is 50.
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				int div = 2;
				// FIXME: make this more generic
				if (MAEFileUtils.isWindows) {
					div = 4;
				}
				
				// Negative room, when the dialog is smaller than the content, clamps to zero so no
				// border is negative.
				if (ydiff < 0) { ydiff = 0; }
				int botBorder = 0;
				if (hasBorderOnBottom) {
					botBorder = ydiff/div;
				}

				// Checked after botBorder is computed, so hasNoTopBorder drops only the top
				// padding and leaves the bottom padding.
				if (hasNoTopBorder || ydiff < 0 ) {
					ydiff = 0;
				}
				
				if (xdiff < 0 ) { xdiff = 0; }
				if (hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff/div, 0, botBorder, 0));
				} else {
					topPanel.setBorder(new EmptyBorder(ydiff/div, xdiff/div, botBorder, xdiff/div));
				}
	        }

	    });

		// set border on top panel to be empty
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add(BorderLayout.CENTER, panel);		
		super.addTab("ApplyHTreat", topPanel);

		// --- Input Column ---------------------------------------------
		
		// Input Column ComboBox 
		JLabel inputColumn_label = new JLabel("Column containing input :");
		
		JComboBox inputColumn_ComboBox = new JComboBox();
		m_inputColumn_ComboBox = inputColumn_ComboBox;
		
		// Items are DataColumnSpec objects, which this renderer draws with their column name and
		// type icon.
		inputColumn_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());

		JPanel input_Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		
		input_Panel.add(inputColumn_label);
		input_Panel.add(inputColumn_ComboBox);

		panel.add(input_Panel);
		
		// --- Output Column ---------------------------------------------

        m_outputColumnPanel = new OutputColumnStructPanel(ApplyHTreatNodeModel.m_allowedOutputTypes);
        
        panel.add(m_outputColumnPanel);
		
	}

	/**
	 * Kept from the last load so saveSettingsTo can carry over every key it received.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;
	
	/**
	 * {@inheritDoc}
	 */
	protected void loadSettingsFrom(NodeSettingsRO settings,
			DataTableSpec[] specs) throws NotConfigurableException
	{

		_settings = settings;
		_specs = specs;
		
		// Kept as the name when column_name is absent; the search below then matches only a column
		// that carries this exact name.
		String selColName = "** Unknown column **";
		
		try {

            // --- Column Names ---------------------------------------------
            
			// Remember the previous setting to ensure
			// the default selection is the same column
			try {
				// A missing or unreadable key is ignored so a freshly added node can still open
				// its dialog.
				selColName = settings.getString("column_name");
			} catch (Exception e) {
				;
			}

			// Initialize DataColumnSpec ComboBox
			m_inputColumn_ComboBox.removeAllItems();

			DataColumnSpec selectMe = null;

			// Fill DataColumnSpec ComboBox with names
			DataTableSpec spec = specs.length > 0 ? specs[0] : null;
			
                // Create Class Array
            Class<? extends DataValue>[] filterClasses = new Class[ApplyHTreatNodeModel.m_allowedInputTypes.length];
			// Converts the model's allowed input type names into DataValue classes, filling the
			// array one entry per name.
			NodeUtils.convertStringToValueClassArray(ApplyHTreatNodeModel.m_allowedInputTypes,filterClasses);

            // Add column names to inputColumn_ComboBox
            for (int c = 0; spec != null && c < spec.getNumColumns(); c++) {
				DataColumnSpec current = spec.getColumnSpec(c);
				DataType type = current.getType();
				for (Class<? extends DataValue> cl : filterClasses) {
                    boolean isCompatibleCol = false;
                    
                    // StringValue requires the column's preferred value class to be exactly
                    // StringValue; every other filter class only needs isCompatible.
                    if ( cl.equals(StringValue.class) ) {
                        if ( type.getPreferredValueClass().equals(cl) ) isCompatibleCol = true;
                    } else {
                        if ( type.isCompatible(cl) ) isCompatibleCol = true;
                    }
                    
                    if ( !isCompatibleCol ) continue;

					m_inputColumn_ComboBox.addItem(current);

					if (current.getName().equals(selColName)) {
						selectMe = current;
					}
					
					// Stops at the first matching filter so a column that passes several filters
					// is listed only once.
					break;
				}
			}
			
			// Set Selected DataColumnSpec
			if (selectMe != null) {
				m_inputColumn_ComboBox.setSelectedItem(selectMe);
			}
			else {
				// default to the last column if the previous column
				// is no longer available
				int size = m_inputColumn_ComboBox.getItemCount();
				// With no remembered column, the last compatible column is chosen; for example,
				// three compatible columns select index 2. An empty list leaves nothing selected.
				if (size > 0) {
					m_inputColumn_ComboBox.setSelectedIndex(size - 1);
					selColName = ((DataColumnSpec)m_inputColumn_ComboBox.getItemAt(size - 1)).getName();
				}
			}
	    	
	        // --- Other Input/Output Setting -------------------------------
           
            m_outputColumnPanel.m_outputColStruct_ComboBox.setSelectedItem( settings.getString("output_column_struct") );

            // Like the output_column_struct read just above, each settings read here throws
            // InvalidSettingsException on a missing key, which is rethrown as
            // NotConfigurableException so the dialog does not open.
            String output_type = settings.getString("output_type");
            m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem( output_type );
			
            boolean use_name = settings.getBoolean( "use_output_column_name" );
            m_outputColumnPanel.m_useOutput_ColumnName.setSelected( use_name );
            
            m_outputColumnPanel.m_output_ColumnName.setText( settings.getString( "output_column_name" ) );

            m_outputColumnPanel.m_output_ColumnName.setEnabled( use_name );
            // With the custom name switched off, the field is disabled and shows the output type's
            // default column name instead of the stored text.
            if ( use_name == false ) {
            	m_outputColumnPanel.m_output_ColumnName.setText( TypeObject.get( output_type ).getDefaultColumnName() );
            }
			
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}
					
		// dynamically change the tab to be hidden if no content is present
		Component[] comp_panel = panel.getComponents();
		// The tab stays only if at least one child of panel is visible; otherwise it is removed,
		// and a later load adds it back when content shows again.
		boolean shouldShowTab = false;
		
		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		
		if (shouldShowTab) {
			if (getTab("ApplyHTreat") == null) {		
				super.addTab("ApplyHTreat", topPanel);
			}
		}
		else {		
			// remove tab if empty
			super.removeTab("ApplyHTreat");
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {

		// Starts from the settings received at load so keys this dialog does not edit are kept.
		if (_settings != null) {
			_settings.copyTo(settings);
		}

		// --- Colum Names ---------------------------------------------
		
		try {
			Object selectedItem = null;
			selectedItem = m_inputColumn_ComboBox.getSelectedItem();
			if (selectedItem instanceof DataColumnSpec) {
				settings.addString("column_name",
						((DataColumnSpec)selectedItem).getName());
			} else {
				// Any failure here, such as no selection at all, is swallowed, so column_name
				// keeps the value copied above or stays absent.
				settings.addString("column_name", selectedItem.toString());
			}
		} catch (Exception e) {
			;
		}

		// --- Other settings ------------------------------------------

        settings.addString( "output_column_struct" , m_outputColumnPanel.m_outputColStruct_ComboBox.getSelectedItem().toString() );
        // These reads assume both output combo boxes have a selection; a null selected item would
        // throw here.
        settings.addString( "output_type" , m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem().toString() );
        settings.addBoolean( "use_output_column_name", m_outputColumnPanel.m_useOutput_ColumnName.isSelected() );
        settings.addString( "output_column_name", m_outputColumnPanel.m_output_ColumnName.getText() );
		
	}
}
