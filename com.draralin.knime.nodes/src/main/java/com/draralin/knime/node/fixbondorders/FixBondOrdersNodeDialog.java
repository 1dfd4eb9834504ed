/*
 * Builds the configuration tab for the FixBondOrders node: a combo box of input columns and an
 * OutputColumnStructPanel for the output structure, output type and column name. loadSettingsFrom
 * keeps the incoming settings and specs, fills the combo box from the first input table's columns
 * that fit FixBondOrdersNodeModel.m_allowedInputTypes, and copies the saved output options into
 * the panel. saveSettingsTo first copies those kept settings and then overwrites the keys this
 * dialog edits. A resize listener on the inner panel sets padding on the outer panel so the form
 * is inset from the edges.
 */
package com.draralin.knime.node.fixbondorders;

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
 * <code>NodeDialog</code> for the "FixBondOrders" Node.
 */
public class FixBondOrdersNodeDialog extends NodeDialogPane {

    private JComboBox m_inputColumn_ComboBox;

    private OutputColumnStructPanel m_outputColumnPanel;


    /**
     * topPanel holds panel in its BorderLayout centre, and the resize listener sets topPanel's
     * empty border from the size gap between the two.
     */
    JPanel topPanel = null;
    JPanel panel = null;

    /**
     * These flags are read by the resize listener: whether spare height also goes below the form,
     * whether side padding is dropped, and whether top padding is dropped.
     */
    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;

    String newline = System.getProperty("line.separator");

    /**
     * New pane for configuring FixBondOrders node dialog.
     */
    protected FixBondOrdersNodeDialog(String title) {
    	super();

        topPanel = new JPanel();

        panel = new JPanel();
        // Padding is recomputed on every resize of panel. Example: topPanel 600x400 and panel
        // preferred 400x200 give xdiff 200 and ydiff 200; with div 2 (not Windows) the borders are
        // top 100, left 100, bottom 100, right 100, and with div 4 each is 50. Negative gaps are
        // clamped to zero, so no border goes negative.
        panel.addComponentListener(new ComponentAdapter() {
        	public void componentResized(ComponentEvent e) {
			    Dimension ps = panel.getPreferredSize();
			    Dimension tps = topPanel.getSize();

			    int xdiff = tps.width - ps.width;
			    int ydiff = tps.height - ps.height;

			    int div = MAEFileUtils.isWindows ? 4 : 2;

			    // The bottom share is taken before hasNoTopBorder is applied, so hasNoTopBorder
			    // zeroes only the top border.
			    int botBorder = 0; // not centered vertically
			    if (hasBorderOnBottom) {
				    botBorder = Math.max(ydiff, 0)/div; // part of the remaining space goes to the bottom
			    }

			    if (hasNoTopBorder || ydiff < 0)
	            	ydiff = 0;

				if (xdiff < 0) {
					xdiff = 0;
				}

			    if (hasNoXBorder)
			       	topPanel.setBorder(new EmptyBorder(ydiff/div, 0, botBorder, 0));
			    else
			       	topPanel.setBorder(new EmptyBorder(ydiff/div, xdiff/div, botBorder, xdiff/div));
			}
		});

        topPanel.setBorder(new EmptyBorder(0,  0,  0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add(BorderLayout.CENTER, panel);

        // loadSettingsFrom may later remove this tab or add it again under the same title.
        super.addTab("FixBondOrders", topPanel);

        JLabel inputColumn_label = new JLabel("Column containing input :");
        m_inputColumn_ComboBox = new JComboBox();
        // The items are DataColumnSpec objects drawn by this renderer, and both loadSettingsFrom
        // and saveSettingsTo read them as that type.
        m_inputColumn_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());

        JPanel input_Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        input_Panel.add(inputColumn_label);
        input_Panel.add(m_inputColumn_ComboBox);

        panel.add(input_Panel);

        // add output panel from class
        m_outputColumnPanel = new OutputColumnStructPanel(FixBondOrdersNodeModel.m_allowedOutputTypes);
        panel.add(m_outputColumnPanel);
        
    }

    /**
     * These are kept from the last load so that saveSettingsTo can carry over keys this dialog
     * does not edit.
     */
    private NodeSettingsRO _settings = null;
  	private DataTableSpec[] _specs = null;
  
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
    	_settings = settings;
   		_specs = specs;

        // If this name matches no listed column, the last compatible column is selected further
        // down.
        String selColName_columnName = "** Unknown column **";

        // A missing output key below throws InvalidSettingsException, which ends the load and is
        // rethrown as NotConfigurableException.
        try {

            // default to the column chosen last time if possible
            try {
            	// A missing column_name key only leaves the placeholder in place.
            	selColName_columnName = settings.getString("column_name"); 
            } catch (Exception e) { }

            m_inputColumn_ComboBox.removeAllItems();

            DataColumnSpec selectMe_columnName = null;
            // Only the first port's spec is used; with no specs the loop adds nothing and the
            // combo box stays empty.
            DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;

            // convert the allowed input types from strings to classes
            Class<? extends DataValue>[] m_filterClasses_columnName = new Class[FixBondOrdersNodeModel.m_allowedInputTypes.length];
            NodeUtils.convertStringToValueClassArray(FixBondOrdersNodeModel.m_allowedInputTypes, m_filterClasses_columnName);

            // get list of suitable columns
        	for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {

				DataColumnSpec current = spec_columnName.getColumnSpec(c);
                final DataType type = current.getType();
                // Because of the break, each column is added at most once, at the first allowed
                // class it fits.
                for (Class <? extends DataValue> cl : m_filterClasses_columnName) {

                	boolean isCompatibleCol = false;

                    if (cl.equals(StringValue.class)) {
                        // string columns are only accepted if their
                        // preferred value class is StringValue
                        if (type.getPreferredValueClass().equals(cl))
                           isCompatibleCol = true;
                    } else {
                        // For every other class, any type compatible with it is accepted, even if
                        // its preferred value class differs.
                        if (type.isCompatible(cl))
                           isCompatibleCol = true;
                    }

                    if (isCompatibleCol) {
                    	m_inputColumn_ComboBox.addItem(current);
                    	if (current.getName().equals(selColName_columnName)) {
                    		selectMe_columnName = current;
					    }
					    break;
					}
				}
			}

			// Example: with listed columns A, B, C and saved name D, no match is found and C is
			// selected.
			if (selectMe_columnName != null)
			   	m_inputColumn_ComboBox.setSelectedItem(selectMe_columnName);
			else {
				int size = m_inputColumn_ComboBox.getItemCount();
				if (size > 0) {
					m_inputColumn_ComboBox.setSelectedIndex(size-1);

				selColName_columnName = ((DataColumnSpec) m_inputColumn_ComboBox.getItemAt(size-1)).getName();
			    }
			}
            
            // set the type of structure to output
            m_outputColumnPanel.m_outputColStruct_ComboBox.setSelectedItem(settings.getString("output_column_struct"));

            // set the output type
            String output_type = settings.getString("output_type");
			m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem(output_type);

			boolean use_name = settings.getBoolean("use_output_column_name");
			m_outputColumnPanel.m_useOutput_ColumnName.setSelected(use_name);

            m_outputColumnPanel.m_output_ColumnName.setText(settings.getString("output_column_name"));
			// The name field is editable only when a custom name is used; otherwise its text is
			// replaced by the default name of the chosen output type.
			m_outputColumnPanel.m_output_ColumnName.setEnabled(use_name);

			if (!use_name) {
				// set default column name
				m_outputColumnPanel.m_output_ColumnName.setText(TypeObject.get(output_type).getDefaultColumnName());
			}

        } catch (InvalidSettingsException ex) {
        	throw new NotConfigurableException(ex.getMessage());
        }

    	// if all the components on the panel are not visible, hide the tab

    	Component[] comp_panel = panel.getComponents();
    	// The tab is kept if at least one component of panel is visible. With none visible it is
    	// removed, and it is added back on a later load once something is visible again.
    	boolean shouldShowTab = false;
	    for (int i = 0; i < comp_panel.length; i++) {
	    	if (comp_panel[i].isVisible()) {
		    	shouldShowTab = true;
	    		break;
	    	}
	    }

		if (shouldShowTab) {
			// This check stops the tab from being added a second time.
			if (getTab("FixBondOrders") == null)
			   	super.addTab("FixBondOrders", topPanel);
		} else {
	        super.removeTab("FixBondOrders");
		}

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {

      // Copying first means each key added below overrides the loaded value, while every other key
      // passes through unchanged.
      if (_settings != null) {
        // we set the ones we care about, but let's maintain the other settings already in the repository
         _settings.copyTo(settings);
      }

      // With nothing selected, getSelectedItem returns null and toString throws. The catch then
      // leaves column_name as copied from the loaded settings, or absent if it was never loaded.
      try {
		Object columnName_setObject = null;
		columnName_setObject = m_inputColumn_ComboBox.getSelectedItem();
		if (columnName_setObject instanceof DataColumnSpec) {
			settings.addString("column_name", ((DataColumnSpec) columnName_setObject).getName());
		}
		else {
			settings.addString("column_name", columnName_setObject.toString());
		}
      } catch (Exception e) { }

      settings.addString("output_column_struct",
		m_outputColumnPanel.m_outputColStruct_ComboBox.getSelectedItem().toString());

      settings.addString("output_type",
		m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem().toString());

      settings.addBoolean("use_output_column_name",
		m_outputColumnPanel.m_useOutput_ColumnName.isSelected());

	  settings.addString("output_column_name",
		m_outputColumnPanel.m_output_ColumnName.getText());
    }
}
