/*
 * Builds the settings dialog for the MAE2Pdb node as a single tab with two parts: a combo box
 * listing the input columns whose type is compatible with MaestroValue, and a titled group of
 * three mutually exclusive radio buttons that choose how output columns relate to input columns.
 * loadSettingsFrom keeps the incoming settings and specs and fills the combo box from the first
 * input spec. It then restores the saved column name and the three output flags, falling back to
 * "Output replaces Input" when none is set. saveSettingsTo first copies the settings kept at load
 * into the outgoing object, then overwrites the column name and the three booleans, so keys this
 * dialog has no controls for survive a round trip. A resize listener on the inner panel pads the
 * outer panel with an empty border, which roughly centres the content.
 */
package com.draralin.knime.node.mae2pdb;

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

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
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

public class MAE2PdbNodeDialog extends NodeDialogPane {

    private static final int HORIZ_SPACE = 10;
    private static final int PANEL_WIDTH = 500;
    private NodeDialogPane thisObj = this;
    
    public JButton m_resetButton = new JButton("Reset to defaults");
    
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;
    
	private JRadioButton m_outputInclude;
	private JRadioButton m_outputUpdate;
	private JRadioButton m_outputJustOutput;

	private JCheckBox m_matchInput;
	private JLabel matchInput_label;
	JPanel matchInput_panel;
	
	private JCheckBox m_notMatchInput;
	private JLabel notMatchInput_label;
	JPanel notMatchInput_panel;

	private JCheckBox m_includeInput;
	private JLabel includeInput_label;
	JPanel includeInput_panel;
	
	private JCheckBox m_replaceColumn;
	private JLabel replaceColumn_label;
	JPanel replaceColumn_panel;
	
	private JCheckBox m_notReplaceColumn;
	private JLabel notReplaceColumn_label;
	JPanel notReplaceColumn_panel;

	private JCheckBox m_includeInputNotReplaceColumn;
	private JLabel includeInputNotReplaceColumn_label;
	JPanel includeInputNotReplaceColumn_panel;
	
    JPanel topPanel = null;
    JPanel panel = null;
    
    /**
     * Flags read only by the resize listener. With these values the bottom gets padding, the top
     * is padded, and the left and right sides are padded too.
     */
    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;
    
    String newline = System.getProperty("line.separator");
    
    /**
     * Creates new dialog pane for configuring the MAE2Pdb node.
     */
    protected MAE2PdbNodeDialog( String title ) {
    	topPanel = new JPanel();
    	panel = new JPanel();

        // Recomputes the outer padding on every resize of the inner panel from the gap between the
        // outer panel's actual size and the inner panel's preferred size.
        panel.addComponentListener(new ComponentAdapter() {

			@Override
            public void componentResized(ComponentEvent e) {
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				// For example, an outer panel of 600x400 and an inner preferred size of 500x300
				// give xdiff 100 and ydiff 100. With div 4 that is a border of 25 on each side;
				// with div 2 it is 50 on each side.
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				
				int div = MAEFileUtils.isWindows ? 4 : 2;
				int botBorder = 0;
				if (hasBorderOnBottom) {
					// The bottom border comes from the clamped ydiff before ydiff itself may be
					// zeroed below, so setting hasNoTopBorder removes only the top padding. A
					// negative gap yields 0 rather than a negative inset.
					botBorder = Math.max(ydiff, 0)/div;
				}
				// A negative gap means the content is larger than the outer panel, so no padding
				// is added on that axis.
				if ((hasNoTopBorder) || (ydiff < 0)) {
					ydiff = 0;
				}
				
				if (xdiff < 0) xdiff = 0;
				if (hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff/div,0,botBorder,0));
				} else {
					topPanel.setBorder(new EmptyBorder(ydiff/div,xdiff/div,botBorder,xdiff/div));
				}
			}
		});

		// Starts with no padding until the first resize event supplies real sizes.
		topPanel.setBorder(new EmptyBorder(0,0,0,0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add("Center",panel);
        // loadSettingsFrom looks this tab up, re-adds it and removes it by this exact title, so
        // the string must stay identical in all three places.
        super.addTab("MAE2Pdb", topPanel);

		////////////////////////////////////////////////////////////////////////////////	

		// molecule column column selection
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();

	    // The items added later are DataColumnSpec objects, not strings. This renderer displays
	    // them, and saveSettingsTo relies on that item type when it extracts the name.
	    m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());

        m_columnName_ComboBox.setMinimumSize(new Dimension(100,25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200,25));

		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);

		// Each radio button maps to one boolean key: CFG_OUTPUT_INCLUDE, CFG_OUTPUT_UPDATE and
		// CFG_OUTPUT_NOTHING, in that order.
		m_outputInclude = new JRadioButton("Input plus Output");
		m_outputUpdate = new JRadioButton("Output replaces Input");
		m_outputJustOutput = new JRadioButton("Output only");

		// these panels are built but not added to the dialog
		matchInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		matchInput_label = new JLabel("Match Input");
		matchInput_panel.add(matchInput_label);
		m_matchInput = new JCheckBox();
		matchInput_panel.add(m_matchInput);
		
		notMatchInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		notMatchInput_label = new JLabel("Not Match Input");
		notMatchInput_panel.add(notMatchInput_label);
		m_notMatchInput = new JCheckBox();
		notMatchInput_panel.add(m_notMatchInput);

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

		// Grouping makes selecting one button deselect the other two, so at most one output mode
		// is selected at a time.
		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(m_outputInclude);
		bg2.add(m_outputUpdate);
		bg2.add(m_outputJustOutput);
		
		JPanel outputPanel = new JPanel();
		javax.swing.border.Border border2 = BorderFactory.createTitledBorder(" Output Column Structure ");
		outputPanel.setBorder(border2);

		// Each radio button is followed by an empty label with gridwidth REMAINDER, which ends the
		// row. Because the same constraints object is reused and gridwidth is never reset, every
		// component added after the first dummy label also ends its own row, and the three options
		// stack vertically.
		GridBagConstraints c = new GridBagConstraints();       
		GridBagLayout gridbag = new GridBagLayout();
		outputPanel.setLayout(gridbag);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputInclude,c);
		outputPanel.add(m_outputInclude);
		JLabel dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel,c);
		outputPanel.add(dummyLabel);
		
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputUpdate,c);
		outputPanel.add(m_outputUpdate);
		dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel,c);
		outputPanel.add(dummyLabel);
		
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputJustOutput,c);
		outputPanel.add(m_outputJustOutput);
		dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel,c);
		outputPanel.add(dummyLabel);
		
		// Index 1 places the output group directly below the column-selection row, which was added
		// at index 0.
		panel.add(outputPanel,1);

		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
		        m_outputInclude.setSelected(false);
		        m_outputUpdate.setSelected(false);
		        m_outputJustOutput.setSelected(false);
		        
				m_matchInput.setSelected(true);
				m_includeInput.setSelected(true);
				m_replaceColumn.setSelected(true);
			}
		});

        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
    }
    
	private NodeSettingsRO _settings = null; // save this so we can copy all settings over we don't deal with
	private DataTableSpec[] _specs = null;

	/**
	 * Called when the dialog opens. It rebuilds the column list from the current input spec and
	 * restores the controls from the saved settings. Missing output keys make the dialog refuse to
	 * open.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void loadSettingsFrom( final NodeSettingsRO settings,
	        							final DataTableSpec[] specs ) throws NotConfigurableException {

		// grab the settings object so we can copy over other settings we don't do anything with 
		_settings = settings;
		_specs = specs;
		
		// first handle the polled input column (column_name) for display
		String selColName_columnName = "** Unknown column **";
        try {
        	// A missing or unreadable column_name key is ignored here, leaving the placeholder in
        	// place.
        	try {
        		selColName_columnName = settings.getString("column_name");
        	} catch (Exception esetting_filelist_columnName) {
        	}
            m_columnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName = null;
            // Only the first input port is examined. With no input ports the loop is skipped and
            // the combo box stays empty.
            DataTableSpec spec_columnName = (specs.length > 0) ? specs[0] : null;
    		// The filter list holds only MaestroValue, so the isCompatible branch decides. A
    		// StringValue entry would require an exact preferred-value-class match instead.
    		Class[] m_filterClasses_columnName = {MaestroValue.class};
            for (int c = 0; (spec_columnName!=null) && (c < spec_columnName.getNumColumns()); c++) {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType();
                for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
                    boolean isCompatibleCol = false;
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                        	isCompatibleCol = true;
                        }
                    } else if (type.isCompatible(cl)) {
                    	isCompatibleCol = true;
                    }
                	if (   isCompatibleCol==true
                        ) {
                        m_columnName_ComboBox.addItem(current);
                        if (current.getName().equals(selColName_columnName)) {
                            selectMe_columnName = current;
                        }
                        // The break stops testing further filter classes once the column is
                        // accepted, so each column is added at most once.
                        break;
                    }
                }
            }
            if (selectMe_columnName != null) {
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {	
                // automatically select the last compatible column
                final int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName_ComboBox.setSelectedIndex(size-1);
                    selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size-1)).getName();
                }
            }
			
            // getBoolean without a default throws InvalidSettingsException when the key is absent.
            // The catch below turns that into NotConfigurableException, so the dialog cannot be
            // opened.
            m_outputInclude.setSelected(settings.getBoolean(MAE2PdbNodeModel.CFG_OUTPUT_INCLUDE));
            m_outputUpdate.setSelected(settings.getBoolean(MAE2PdbNodeModel.CFG_OUTPUT_UPDATE));
            m_outputJustOutput.setSelected(settings.getBoolean(MAE2PdbNodeModel.CFG_OUTPUT_NOTHING));
           
            // Because the buttons share a group, if several stored flags are true, the last
            // setSelected call wins, which is "Output only". If all are false, "Output replaces
            // Input" becomes the default.
            if ((m_outputInclude.isSelected()==false)&&
            	(m_outputUpdate.isSelected()==false)&&
            	(m_outputJustOutput.isSelected()==false)) {
            	m_outputUpdate.setSelected(true);
            }
            
        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }
        
        // The tab stays shown if at least one child of the inner panel is visible. Otherwise it is
        // removed, and it is re-added on a later load if getTab reports it missing.
        Component comp_panel[] = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
        	if (comp_panel[i].isVisible()) {
        		shouldShowTab = true;
        		break;
        	}
        }
        if (shouldShowTab) {
        	Component c = getTab("MAE2Pdb");
        	if (c == null) {
        		super.addTab("MAE2Pdb", topPanel);
        	}
        } else {
        	super.removeTab("MAE2Pdb");
        }
        
    }


    /**
     * {@inheritDoc}
     */
    protected void saveSettingsTo( final NodeSettingsWO settings) throws InvalidSettingsException {
        
    	// populate this with the settings we got from when we were opened
		if (_settings!=null) {
			// by copying everything over we won't be wiping out the settings we don't have controls for
			_settings.copyTo(settings);
		}
    	
    	// store the molecule column (column_name)
        try {
            String colName;
            Object columnName_setObject = null;
            // This dialog never makes the combo box editable, so the selected item is normally
            // read. The editor branch covers the editable case.
            if (m_columnName_ComboBox.isEditable()) {
                columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
            } else {
                columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }
            // DataColumnSpec items store just the column name. Any other object is stored through
            // its toString form.
            if (columnName_setObject instanceof DataColumnSpec) {
                colName = ((DataColumnSpec) columnName_setObject).getName();
                settings.addString("column_name", colName);
            } else {
                // If nothing is selected, the item is null and toString throws a
                // NullPointerException. The catch below absorbs it, so column_name keeps whatever
                // value was copied from the loaded settings.
                colName = columnName_setObject.toString();
                settings.addString("column_name", colName);
            }
        } catch (Exception esetting_filelist_columnName) {
        	//it was probably blank (not set?)
        }
		// store settings for each control on the dialog pane...
		settings.addBoolean(MAE2PdbNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
		// These writes overwrite the values copied from _settings. After a load, exactly one of
		// the three is true.
		settings.addBoolean(MAE2PdbNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
		settings.addBoolean(MAE2PdbNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());

    }
}
