package com.draralin.knime.node.molweight;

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

import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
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
 * GUI dialog for the node. The dialog holds a column selector for the input
 * column and a checkbox for including the input in the output.
 */

public class MolecularWeightNodeDialog extends NodeDialogPane {

    
    private static final int HORIZ_SPACE = 10;
    private static final int PANEL_WIDTH = 500;

    private NodeDialogPane thisObj = this;

    public JButton m_resetButton = new JButton("Reset to defaults");


    private JPanel m_columnName_panel;
		private JLabel m_columnName_label;
		private JComboBox m_columnName_ComboBox;

    private JCheckBox m_includeInput;
    private JLabel includeInput_label;
		
    JPanel includeInput_panel;
    
    
    /**
     * Top-level panel of the dialog tab.
     */
    JPanel topPanel = null;

    /**
     * Panel holding the dialog components.
     */
    JPanel panel = null; // Contains everything except the reset button.

    boolean hasBorderOnBottom = true; // Resize components w/border on bottom.
    boolean hasNoXBorder = false; // The resizeable component has no X border.
    boolean hasNoTopBorder = false; // The resizeable component has no top border.

    /**
     * The line separator character for the current platform.
     */
    String newline = System.getProperty("line.separator");

    /**
     * Constructor - set up all of the GUI panels, etc. for the dialog.
     */
    protected MolecularWeightNodeDialog(String title) {
    	// Create the dialog tab and panels that will contain components.
    	topPanel = new JPanel();
    	panel = new JPanel();

    	// If the dialog is resized, recompute the component's sizes.
        panel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();

                // Spare space between the dialog area and the panel's preferred size. For example,
                // 600 wide and 400 preferred gives an xdiff of 200.
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;

                // With div 2, the two side borders together take all the spare width, so the panel
                // stays centered at its preferred size. With div 4 on Windows, only half is taken:
                // the 200 spare width becomes 50 on each side.
                int div = MAEFileUtils.isWindows ? 4 : 2;
                int botBorder = 0;
                if (hasBorderOnBottom) {
                    // This is taken from ydiff before the clamping below, so hasNoTopBorder zeroes
                    // only the top inset and not this one.
                    botBorder = Math.max(ydiff, 0) / div;
                }
                if (hasNoTopBorder || ydiff < 0) {
                    ydiff = 0;
                }
                if (xdiff < 0) {
                    xdiff = 0;
                }

                if (hasNoXBorder) {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
                } else {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
                }
            }
        });

        // Start the top-level panel with a 0-width border so that the node
        // dialog looks the same as other nodes. The border is later updated
        // by the resize listener above.
    	topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

    	// Create the layout for the top level panel.
        topPanel.setLayout(new BorderLayout());
        // Stacks the option rows vertically, one FlowLayout row per option.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // `panel` fills the entire CENTER of topPanel.
        topPanel.add(BorderLayout.CENTER, panel);

        //Create a Dialog tab
        super.addTab("MolecularWeight", topPanel);

        //***********Column Name ComboBox*********************
        // This ComboBox contains the input columns holding SMILES or SDF values.
        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName_label = new JLabel("Column containing input :");
	    m_columnName_ComboBox = new JComboBox();
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new java.awt.Dimension(100, 25));
        // The size limits stop BoxLayout from stretching the combo box across the whole dialog
        // width.
        m_columnName_ComboBox.setMaximumSize(new java.awt.Dimension(200, 25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);

        //************Include Input ******************************
        // Whether to include the input columns in the output.
        includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeInput_label = new JLabel("Include Input");
        includeInput_panel.add(includeInput_label);
        m_includeInput = new JCheckBox();
        includeInput_panel.add(m_includeInput);
        panel.add(includeInput_panel);
				
        //************************************************
        // Create a panel and button for resetting the dialog's defaults.
        m_resetButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                m_includeInput.setSelected(true);
                
            }
        });

        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
		} // MolecularWeightNodeDialog

         // Save a copy of the settings as a backup.
        private NodeSettingsRO _settings = null;
        private DataTableSpec[] _specs = null;

        /* (non-Javadoc)
         * @see org.knime.core.node.NodeDialogPane#loadSettingsFrom(org.knime.core.node.NodeSettingsRO, org.knime.core.data.DataTableSpec[])
         */
        @Override
        protected void loadSettingsFrom(NodeSettingsRO settings,
                DataTableSpec[] specs) throws NotConfigurableException {

            _settings = settings;
            _specs = specs;

            // This name matches no column, so if no stored name is read, the fallback below picks
            // the last compatible column.
            String selColName_columnName = "** Unknown column **";

            try {

                // A missing or unreadable column key is ignored and leaves the placeholder name in
                // place.
                try {
                    selColName_columnName = settings.getString(MolecularWeightNodeModel.CFG_COLUMN_NAME);
                } catch (Exception e1) {
                }
                m_columnName_ComboBox.removeAllItems();
                DataColumnSpec selectMe_columnName = null;
                // Only the first input port is scanned. An empty specs array or a null spec leaves
                // the combo box empty.
                DataTableSpec spec_columnName = (specs.length > 0) ? specs[0] : null;

                // Only columns holding SMILES or SDF values are offered.
                Class[] m_filterClasses_columnName = new Class[]{SmilesValue.class,SdfValue.class};

                for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
                    DataColumnSpec current = spec_columnName.getColumnSpec(c);
                    DataType type = current.getType();

                    boolean isCompatibleCol = false;

                    Class cl;
					for (Class<? extends DataValue> cl2 : m_filterClasses_columnName) {
						cl = cl2;
						// StringValue is not in the filter list, so only the isCompatible branch
						// runs here.
						if (cl.equals(StringValue.class)) {
						    if (type.getPreferredValueClass().equals(cl)) {
						        isCompatibleCol = true;
						        break;
						    }
						} else {
						    if (type.isCompatible(cl)) {
						        isCompatibleCol = true;
						        break;
						    }
						}
					}


                    if (!isCompatibleCol) {
                        continue;
                    }

                    m_columnName_ComboBox.addItem(current);
                    if (current.getName().equals(selColName_columnName))
                        selectMe_columnName = current;
                }

                if (selectMe_columnName != null) {
                    m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
                } else {
                    int size = m_columnName_ComboBox.getItemCount();
                    if (size > 0) {
						// Default to the last compatible column when the stored name is absent or
						// no longer in the input.
						m_columnName_ComboBox.setSelectedIndex(size-1);
						selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size-1)).getName();
                    }
                }

                // Unlike the column key, a missing boolean key throws. It becomes
                // NotConfigurableException, and the dialog does not open.
                m_includeInput.setSelected(settings.getBoolean(MolecularWeightNodeModel.CFG_INCLUDE_INPUT));

            } catch (InvalidSettingsException ex) {
                throw new NotConfigurableException(ex.getMessage());
            }
            
            // Determine whether we should show the tab or not.  If none of the
            // resizeable areas will be shown, don't show the tab.
            Component[] comp_panel = panel.getComponents();
            // Both option rows are visible by default, so the tab is normally shown.
            boolean shouldShowTab = false;
 
            for (int i = 0; i < comp_panel.length; i++) {
                if (comp_panel[i].isVisible()) {
                    shouldShowTab = true;
                    break;
                }
            }

            if (shouldShowTab) {
                // Re-add the tab only when it is absent, so repeated loads do not create duplicate
                // tabs.
                if (getTab("MolecularWeight") == null) {
                    super.addTab("MolecularWeight", topPanel);
                }
            } else {
                super.removeTab("MolecularWeight");
            }
        } // loadSettingsFrom()

        
		@Override
		protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
			// Copy in any settings that might not be covered explicitly by the dialog
			if(_settings!=null) {
				// Earlier settings are copied first so that keys this dialog does not handle
				// survive. The add calls below then overwrite the keys it owns.
				_settings.copyTo(settings);
			}
			//*********Column Name *****************
			try {
				Object columnName_setObject = null;
				// Nothing in this class makes the combo box editable, so the selected-item branch
				// is the one that runs.
				if (m_columnName_ComboBox.isEditable()) {
				    columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
				} else {
				    columnName_setObject = m_columnName_ComboBox.getSelectedItem();
				}
		
				if(columnName_setObject instanceof DataColumnSpec) {
				    settings.addString(MolecularWeightNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
				}
				else {
				    // With an empty combo box the selected item is null. The exception is
				    // swallowed, so the column key keeps the value copied from the loaded
				    // settings.
				    settings.addString(MolecularWeightNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
				}
			} catch (Exception e1) {
			}
            settings.addBoolean(MolecularWeightNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());
			
        } // saveSettingsTo()
	}
