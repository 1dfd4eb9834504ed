/*
 * Builds the configuration dialog for the structure filter node and moves its values to and from
 * node settings. The constructor lays out rows for the molecule column, the title column, the
 * filter file, the delimiter, the violation limit and the two output types. It also wires the
 * molecule column box so that picking a column enables or disables the title box and presets both
 * output types. loadSettingsFrom fills the two column boxes from the first input spec, applies the
 * saved values and keeps the settings object it was given. saveSettingsTo copies that kept object
 * into its target and then writes each widget's current value over it, so keys this dialog never
 * writes carry over only after a load.
 */
package com.draralin.knime.node.structurefilter;

import com.draralin.knime.components.SFileChooser;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

public class StructureFilterNodeDialog extends SchrodNodeDialogPane {
		
    /**
     * Width limit in pixels for the delimiter and both output type boxes; their height limit is
     * derived from the label height.
     */
    private static final int PANEL_WIDTH = 500;
    private JPanel m_columnName1_panel; 
    private JLabel m_columnName1_label;
    /**
     * Holds only first-input columns whose type fits a Maestro, SMILES or SDF value; items are
     * DataColumnSpec objects, drawn by DataColumnSpecListCellRenderer.
     */
    private JComboBox m_columnName1_ComboBox;
    
    private JPanel m_titleColumnName_panel; 
    private JLabel m_titleColumnName_label;
    /**
     * Holds string or integer columns of the first input; it is enabled only while a
     * SMILES-compatible molecule column is selected.
     */
    private JComboBox m_titleColumnName_ComboBox;
    
    private SFileChooser m_filterFileChooser;
    private JComboBox m_delimiter_ComboBox;
    private JLabel m_delimiter_lab;
    /**
     * Free text; saveSettingsTo stores it exactly as typed, with no number check in this class.
     */
    private JTextField m_maxViolations;
    private JLabel maxViolations_label;
    JPanel maxViolations_panel;
    private JComboBox m_matchOutputType_ComboBox;
    private JLabel m_matchOutputType_lab;
    private JComboBox m_nonMatchOutputType_ComboBox;
    private JLabel m_nonMatchOutputType_lab;
    /**
     * Constructor.
     */
    @SuppressWarnings("unchecked")
	protected StructureFilterNodeDialog(String tabName) 
    {
 

        super(tabName, new String[0], new String[0]);
        
        m_columnName1_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName1_label = new JLabel("Column in first input containing molecules :");
        m_columnName1_ComboBox = new JComboBox();        
        m_columnName1_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName1_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName1_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName1_panel.add(m_columnName1_label);
        m_columnName1_panel.add(m_columnName1_ComboBox);
        panel.add(m_columnName1_panel);

        
        m_titleColumnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_titleColumnName_label = new JLabel("Column in first input containing title for smiles :");
        m_titleColumnName_ComboBox = new JComboBox();        
        m_titleColumnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_titleColumnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_titleColumnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_titleColumnName_panel.add(m_titleColumnName_label);
        m_titleColumnName_panel.add(m_titleColumnName_ComboBox);
        panel.add(m_titleColumnName_panel);
        
        // The chooser gets the shared panel and the filter file settings key, and this dialog
        // hands it the settings through its own loadSettingsFrom and saveSettingsTo calls.
        m_filterFileChooser = new SFileChooser(panel, StructureFilterNodeModel.CFG_FILTER_FILE);
        m_filterFileChooser.setLabel("Select a smiles/smart filter file:");
        m_filterFileChooser.setHistoryId(StructureFilterNodeDialog.class.getName());
        panel.add(m_filterFileChooser);  
        
        // delimiter box
    	final JPanel m_delimiter_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    	// Etched border with an empty title, used only to frame the row.
    	m_delimiter_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),""));
        {
        	Box delimiter_fileBox = Box.createHorizontalBox();
        	{
        		m_delimiter_ComboBox = new javax.swing.JComboBox();
        		m_delimiter_ComboBox.setEditable(true);   
        		m_delimiter_ComboBox.setToolTipText("Enter a string or select from one");
                JPanel delimiter_stringChooserLabelBox = new JPanel();
                delimiter_stringChooserLabelBox.setLayout(new FlowLayout());
                JPanel delimiter_fillP = new JPanel();
                delimiter_stringChooserLabelBox.add(delimiter_fillP);
                m_delimiter_lab = new javax.swing.JLabel("Filter file delimiter:");
                // The maximum height is the label's preferred height plus 6 pixels, e.g. a
                // 16-pixel label gives 22; the maximum width is PANEL_WIDTH.
                int cbHeight_delimiter = 6 + m_delimiter_lab.getPreferredSize().height;
                m_delimiter_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_delimiter));
                delimiter_stringChooserLabelBox.add(m_delimiter_lab);
                JPanel delimiter_flowBox = new JPanel(new FlowLayout());
                delimiter_flowBox.add(delimiter_stringChooserLabelBox);
                delimiter_flowBox.add(m_delimiter_ComboBox);
                delimiter_fileBox.add(delimiter_flowBox);
        	}
            m_delimiter_panel.add(delimiter_fileBox);
        }
        panel.add(m_delimiter_panel);
        
        m_delimiter_ComboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            }
        });
        
		Component editor_delimiter = m_delimiter_ComboBox.getEditor().getEditorComponent();
		if (editor_delimiter instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_delimiter).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
				}
				public void insertUpdate(DocumentEvent e) {
				}
				public void removeUpdate(DocumentEvent e) {
				}
			});
		}        
		
		maxViolations_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		maxViolations_label = new JLabel("Maximum number of violations allowed:");
		maxViolations_panel.add(maxViolations_label);
        m_maxViolations = new JTextField(15);
        maxViolations_panel.add(m_maxViolations);
        panel.add(maxViolations_panel); 
		
        // Match output type box		
    	final JPanel m_matchOutputType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    	m_matchOutputType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),""));
        {
        	Box matchOutputType_fileBox = Box.createHorizontalBox();
        	{
        		m_matchOutputType_ComboBox = new javax.swing.JComboBox();
        		m_matchOutputType_ComboBox.setEditable(true);   
        		m_matchOutputType_ComboBox.setToolTipText("Enter a string or select from one");
                JPanel matchOutputType_stringChooserLabelBox = new JPanel();
                matchOutputType_stringChooserLabelBox.setLayout(new FlowLayout());
                JPanel matchOutputType_fillP = new JPanel();
                matchOutputType_stringChooserLabelBox.add(matchOutputType_fillP);
                m_matchOutputType_lab = new javax.swing.JLabel("Output type that contains matches:");
                // Same sizing rule as the delimiter box: label height plus 6 pixels, width
                // PANEL_WIDTH.
                int cbHeight_matchOutputType = 6 + m_matchOutputType_lab.getPreferredSize().height;
                m_matchOutputType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_matchOutputType));
                matchOutputType_stringChooserLabelBox.add(m_matchOutputType_lab);
                JPanel matchOutputType_flowBox = new JPanel(new FlowLayout());
                matchOutputType_flowBox.add(matchOutputType_stringChooserLabelBox);
                matchOutputType_flowBox.add(m_matchOutputType_ComboBox);
                matchOutputType_fileBox.add(matchOutputType_flowBox);
        	}
            m_matchOutputType_panel.add(matchOutputType_fileBox);
        }
        
        m_matchOutputType_ComboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            }
        });
        
		Component editor_matchOutputType = m_matchOutputType_ComboBox.getEditor().getEditorComponent();
		if (editor_matchOutputType instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_matchOutputType).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
				}
				public void insertUpdate(DocumentEvent e) {
				}
				public void removeUpdate(DocumentEvent e) {
				}
			});
		}        
		
		panel.add(m_matchOutputType_panel);
		
        // Non match output type box		
    	final JPanel m_nonMatchOutputType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    	m_nonMatchOutputType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),""));
        {
        	Box nonMatchOutputType_fileBox = Box.createHorizontalBox();
        	{
        		m_nonMatchOutputType_ComboBox = new javax.swing.JComboBox();
        		m_nonMatchOutputType_ComboBox.setEditable(true);   
        		m_nonMatchOutputType_ComboBox.setToolTipText("Enter a string or select from one");
                JPanel nonMatchOutputType_stringChooserLabelBox = new JPanel();
                nonMatchOutputType_stringChooserLabelBox.setLayout(new FlowLayout());
                JPanel nonMatchOutputType_fillP = new JPanel();
                nonMatchOutputType_stringChooserLabelBox.add(nonMatchOutputType_fillP);
                m_nonMatchOutputType_lab = new javax.swing.JLabel("Output type that contains non-matches:");
                // Same sizing rule as the delimiter and match output boxes.
                int cbHeight_nonMatchOutputType = 6 + m_nonMatchOutputType_lab.getPreferredSize().height;
                m_nonMatchOutputType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_nonMatchOutputType));
                nonMatchOutputType_stringChooserLabelBox.add(m_nonMatchOutputType_lab);
                JPanel nonMatchOutputType_flowBox = new JPanel(new FlowLayout());
                nonMatchOutputType_flowBox.add(nonMatchOutputType_stringChooserLabelBox);
                nonMatchOutputType_flowBox.add(m_nonMatchOutputType_ComboBox);
                nonMatchOutputType_fileBox.add(nonMatchOutputType_flowBox);
        	}
            m_nonMatchOutputType_panel.add(nonMatchOutputType_fileBox);
        }
        
        m_nonMatchOutputType_ComboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            }
        });
        
		Component editor_nonMatchOutputType = m_nonMatchOutputType_ComboBox.getEditor().getEditorComponent();
		if (editor_nonMatchOutputType instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_nonMatchOutputType).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
				}
				public void insertUpdate(DocumentEvent e) {
				}
				public void removeUpdate(DocumentEvent e) {
				}
			});
		}        
		
		panel.add(m_nonMatchOutputType_panel);
   		
		/*************************************************************************************************************
		 * set modifiable content
		 */
		m_maxViolations.setColumns(6);
		
		// Turned off after the layout above, so the user can only pick the preset strings added
		// below, setSelectedItem ignores any string not in the list, and saveSettingsTo takes the
		// getSelectedItem branch rather than reading editor text.
		m_matchOutputType_ComboBox.setEditable(false);
		m_nonMatchOutputType_ComboBox.setEditable(false);
		
		m_delimiter_ComboBox.setEditable(false);
		
		// Fires on a user choice and also when loadSettingsFrom adds or selects items, so the
		// presets it applies there are later replaced by the saved output types set at the end of
		// loading.
		m_columnName1_ComboBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// Null when the list is empty, for example right after removeAllItems in
				// loadSettingsFrom.
				DataColumnSpec dcs = (DataColumnSpec) m_columnName1_ComboBox.getSelectedItem();
				if (dcs != null) {

					// Example: a SMILES column enables the title row and presets both outputs to
					// "Smiles"; a Maestro column disables it and presets "Maestro"; a column
					// fitting none of the three leaves the outputs unchanged. SMILES is tested
					// first, so it wins for a type compatible with several.
					boolean isSmiles = dcs.getType().isCompatible(SmilesValue.class);

					// enable/disable title_column
					m_titleColumnName_ComboBox.setEnabled(isSmiles);
					m_titleColumnName_label.setEnabled(isSmiles);

					// adapt match/non match output default string
					if (isSmiles) {
						m_matchOutputType_ComboBox.setSelectedItem("Smiles");
						m_nonMatchOutputType_ComboBox.setSelectedItem("Smiles");
					} else if (dcs.getType().isCompatible(MaestroValue.class)) {
						m_matchOutputType_ComboBox.setSelectedItem("Maestro");
						m_nonMatchOutputType_ComboBox.setSelectedItem("Maestro");
					} else if (dcs.getType().isCompatible(SdfValue.class)) {
						m_matchOutputType_ComboBox.setSelectedItem("Sd");
						m_nonMatchOutputType_ComboBox.setSelectedItem("Sd");
					}			
				}
			}
		});
		
		// delimiter string presets 
		m_delimiter_ComboBox.addItem("<tab>");
		m_delimiter_ComboBox.addItem("<space>");
		m_delimiter_ComboBox.addItem(","); 
		
		// output types for smiles filter
		m_matchOutputType_ComboBox.addItem("Smiles"); 
		// These strings must equal the literals in the column listener above, because the
		// non-editable boxes ignore a selection not in their list.
		m_matchOutputType_ComboBox.addItem("Sd"); 
		m_matchOutputType_ComboBox.addItem("Maestro");
		m_nonMatchOutputType_ComboBox.addItem("Smiles"); 
		m_nonMatchOutputType_ComboBox.addItem("Sd");
		m_nonMatchOutputType_ComboBox.addItem("Maestro");		
		
    }
    
	/**
	 * Settings from the last loadSettingsFrom call; saveSettingsTo copies them into its output
	 * before writing the dialog's own values. _specs keeps the matching input specs.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {

		_settings = settings;
		_specs = specs;
		// Used when the key is missing; unless a column has this exact name, the last-column
		// fallback below decides the selection.
		String selColName_columnName1 = "** Unknown column **";
		try {
			try {
				// A missing or unreadable column key is ignored here, unlike the delimiter and
				// later keys, whose absence aborts loading.
				selColName_columnName1 = settings.getString(StructureFilterNodeModel.CFG_COLUMN_NAME_1);
			} catch (Exception ex) {
			}					
			m_columnName1_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName1 = null;
			// Only the first input's spec is searched; with no spec the loop below does not run
			// and the box stays empty.
			DataTableSpec spec_columnName1 = specs.length > 0 ? specs[0] : null;
			/*
			 * basic filter
			 */
			Class<? extends DataValue>[] m_filterClasses_columnName1 = new Class[] {
            		MaestroValue.class,
            		SmilesValue.class,
            		SdfValue.class,};
			
			// Each column is added at most once, since the inner loop stops at the first filter
			// class it fits, e.g. a column fitting both Maestro and SDF appears once.
			for (int c = 0; spec_columnName1 != null && c < spec_columnName1.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName1.getColumnSpec(c);
				DataType type = current.getType();
				for (Class<? extends DataValue> cl : m_filterClasses_columnName1) {
					boolean isCompatibleCol = false;
					
					// StringValue needs an exact preferred value class match; none of the molecule
					// filter classes is StringValue, so they all go through isCompatible.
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
						m_columnName1_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName1)) {
							selectMe_columnName1 = current;
						}
						break;
					}
				}
			}
			
			// Example: with three compatible columns and no saved name among them, index 2, the
			// last one, is selected; with none, nothing is selected.
			if (selectMe_columnName1 != null) {
				m_columnName1_ComboBox.setSelectedItem(selectMe_columnName1);
			} else {
				int size = m_columnName1_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName1_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName1 = ((DataColumnSpec) m_columnName1_ComboBox.getItemAt(size - 1)).getName();
				}
			}
			
			// Same lookup as for the molecule column, now with the title key and a string and
			// integer filter.
			String selColName_titleColumnName = "** Unknown column **";
			
			try {
				selColName_titleColumnName = settings.getString(StructureFilterNodeModel.CFG_TITLE_COLUMN_NAME);
			} catch (Exception ex) {
			}					
			m_titleColumnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_titleColumnName = null;
			DataTableSpec spec_titleColumnName = specs.length > 0 ? specs[0] : null;
			/*
			 * basic filter
			 */
			Class<? extends DataValue>[] m_filterClasses_titleColumnName = new Class[] {
            		StringValue.class,
            		IntValue.class};
			
			// A string column qualifies only if StringValue is its preferred value class, while an
			// integer column qualifies through plain isCompatible.
			for (int c = 0; spec_titleColumnName != null && c < spec_titleColumnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_titleColumnName.getColumnSpec(c);
				DataType type = current.getType();
				for (Class<? extends DataValue> cl : m_filterClasses_titleColumnName) {
					boolean isCompatibleCol = false;
					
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
						m_titleColumnName_ComboBox.addItem(current);
						if (current.getName().equals(selColName_titleColumnName)) {
							selectMe_titleColumnName = current;
						}
						break;
					}
				}
			}
			
			if (selectMe_titleColumnName != null) {
				m_titleColumnName_ComboBox.setSelectedItem(selectMe_titleColumnName);
			} else {
				int size = m_titleColumnName_ComboBox.getItemCount();
				if (size > 0) {
					m_titleColumnName_ComboBox.setSelectedIndex(size - 1);
					selColName_titleColumnName = ((DataColumnSpec) m_titleColumnName_ComboBox.getItemAt(size - 1)).getName();
				}
			}
			
			m_filterFileChooser.loadSettingsFrom(settings, specs);
			
			// getString without a default throws InvalidSettingsException on a missing key; the
			// outer catch turns it into NotConfigurableException, so the dialog cannot open.
			m_delimiter_ComboBox.setSelectedItem(settings.getString(StructureFilterNodeModel.CFG_DELIMITER_TYPE));
			
			// Also writes the value into the editor component, which is what the box shows while
			// editable.
			if (m_delimiter_ComboBox.getEditor()  != null)
				m_delimiter_ComboBox.getEditor().setItem(settings.getString(StructureFilterNodeModel.CFG_DELIMITER_TYPE));
						
			// A missing key aborts loading as above; the text is shown exactly as stored.
			m_maxViolations.setText(settings.getString(StructureFilterNodeModel.CFG_MAX_VIOLATIONS));
			
			// Runs after both column boxes are filled, so the saved output types replace the
			// presets the column listener set while filling.
			m_matchOutputType_ComboBox.setSelectedItem(settings.getString(StructureFilterNodeModel.CFG_MATCH_OUTPUT_TYPE));
			
			if (m_matchOutputType_ComboBox.getEditor()  != null)
				m_matchOutputType_ComboBox.getEditor().setItem(settings.getString(StructureFilterNodeModel.CFG_MATCH_OUTPUT_TYPE));
			
			m_nonMatchOutputType_ComboBox.setSelectedItem(settings.getString(StructureFilterNodeModel.CFG_NON_MATCH_OUTPUT_TYPE));
			
			if (m_nonMatchOutputType_ComboBox.getEditor()  != null)
				m_nonMatchOutputType_ComboBox.getEditor().setItem(settings.getString(StructureFilterNodeModel.CFG_NON_MATCH_OUTPUT_TYPE));
										
		} catch (InvalidSettingsException ex) {
			// Only InvalidSettingsException is converted here; the two column-name reads above
			// swallow their own exceptions.
			throw new NotConfigurableException(ex.getMessage());
		}		

	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
    throws InvalidSettingsException {
        // Copying first keeps every key from the loaded settings, including ones this dialog never
        // writes; the addString calls below then set the dialog's own keys. Without a prior load
        // nothing is copied.
        if (_settings != null) {
            _settings.copyTo(settings);
        }
        
        try {
        	Object columnName1_setObject = null;
        	
        	// The column boxes are not made editable in this class, so the selected DataColumnSpec
        	// is read and its name stored.
        	if (m_columnName1_ComboBox.isEditable()) {
            	columnName1_setObject = m_columnName1_ComboBox.getEditor().getItem();
            } else {
            	columnName1_setObject = m_columnName1_ComboBox.getSelectedItem();
            }
        	
        	// Any other non-null object is stored through toString; a null selection, as with an
        	// empty list, throws there and the catch leaves the key as copied from the loaded
        	// settings, or absent.
        	if (columnName1_setObject instanceof DataColumnSpec) {
        		settings.addString(StructureFilterNodeModel.CFG_COLUMN_NAME_1, 
            			((DataColumnSpec) columnName1_setObject).getName());	
        	}
        	else
        		settings.addString(StructureFilterNodeModel.CFG_COLUMN_NAME_1, columnName1_setObject.toString());       	
            
        } catch (final Exception e) {
        }
        
        try {
        	Object titleColumnName_setObject = null;
        	
        	// Same rules as for the molecule column: a spec gives its name, a null selection
        	// leaves the copied value in place.
        	if (m_titleColumnName_ComboBox.isEditable()) {
            	titleColumnName_setObject = m_titleColumnName_ComboBox.getEditor().getItem();
            } else {
            	titleColumnName_setObject = m_titleColumnName_ComboBox.getSelectedItem();
            }
        	
        	if (titleColumnName_setObject instanceof DataColumnSpec) {
        		settings.addString(StructureFilterNodeModel.CFG_TITLE_COLUMN_NAME, 
            			((DataColumnSpec) titleColumnName_setObject).getName());	
        	}
        	else
        		settings.addString(StructureFilterNodeModel.CFG_TITLE_COLUMN_NAME, titleColumnName_setObject.toString());       	
            
        } catch (final Exception e) {
        }
         
		// The file chooser writes its own key between the column and delimiter keys.
		m_filterFileChooser.saveSettingsTo(settings);		
		
        try {
            // When the box has no selection, toString fails and the catch stores an empty string
            // instead.
            if (m_delimiter_ComboBox.isEditable())
            	settings.addString(StructureFilterNodeModel.CFG_DELIMITER_TYPE, m_delimiter_ComboBox.getEditor().getItem().toString());
            else
            	settings.addString(StructureFilterNodeModel.CFG_DELIMITER_TYPE, m_delimiter_ComboBox.getSelectedItem().toString());
        } catch (final Exception ex) {
        	settings.addString(StructureFilterNodeModel.CFG_DELIMITER_TYPE, "");
        }
                
    	// Stored as raw text, including empty or non-numeric input.
    	settings.addString(StructureFilterNodeModel.CFG_MAX_VIOLATIONS, m_maxViolations.getText()); 
        
        try {
            // Same empty-string fallback as the delimiter when nothing is selected.
            if (m_matchOutputType_ComboBox.isEditable())
            	settings.addString(StructureFilterNodeModel.CFG_MATCH_OUTPUT_TYPE, m_matchOutputType_ComboBox.getEditor().getItem().toString());
            else
            	settings.addString(StructureFilterNodeModel.CFG_MATCH_OUTPUT_TYPE, m_matchOutputType_ComboBox.getSelectedItem().toString());
        } catch (final Exception ex) {
        	settings.addString(StructureFilterNodeModel.CFG_MATCH_OUTPUT_TYPE, "");
        }
                
        try {
        	 // Same empty-string fallback as the match output type.
        	 if (m_nonMatchOutputType_ComboBox.isEditable())
        		 settings.addString(StructureFilterNodeModel.CFG_NON_MATCH_OUTPUT_TYPE, m_nonMatchOutputType_ComboBox.getEditor().getItem().toString());
             else
            	 settings.addString(StructureFilterNodeModel.CFG_NON_MATCH_OUTPUT_TYPE, m_nonMatchOutputType_ComboBox.getSelectedItem().toString());
        } catch (final Exception ex) {
        	settings.addString(StructureFilterNodeModel.CFG_NON_MATCH_OUTPUT_TYPE, "");
        }        
    }
}
