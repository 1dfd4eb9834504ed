/*
 * Builds and runs the Swing settings dialog for a KNIME search node whose first input holds query
 * molecules and whose second input holds the molecules to search. The constructor lays out a
 * single "CanvasSearch" tab with three column pickers, three output-structure radio buttons, a
 * minimum-match field and two output-type pickers, and wires a listener that sets default output
 * types from the chosen molecule column's type. loadSettingsFrom fills the column pickers from the
 * input table specs, keeping only columns of suitable value types, then restores the stored
 * choices. It also keeps the settings object it was given. saveSettingsTo copies that kept object
 * into the output first and then overwrites the keys this dialog owns, so keys the dialog does not
 * edit pass through unchanged.
 */
package com.draralin.knime.node.canvassearch;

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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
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
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

public class CanvasSearchNodeDialog extends NodeDialogPane {
    private static final int HORIZ_SPACE = 10;
    /**
     * Caps the width of both output-type combo boxes; their height follows the label next to them.
     */
    private static final int PANEL_WIDTH = 500;

    private NodeDialogPane thisObj = this;
    public JButton m_resetButton = new JButton("Reset to defaults");
    
    private JPanel m_columnName1_panel;
    private JLabel m_columnName1_label;
    private JComboBox m_columnName1_ComboBox;
    
    private JPanel m_titleColumnName_panel;
    private JLabel m_titleColumnName_label;
    private JComboBox m_titleColumnName_ComboBox;
    
    
    private JPanel m_columnName2_panel;
    private JLabel m_columnName2_label;
    private JComboBox m_columnName2_ComboBox;
    
    private JRadioButton m_outputInclude;
    private JRadioButton m_outputUpdate;
    private JRadioButton m_outputJustOutput;
    
    private JTextField m_requireMatches;
    private JLabel requireMatches_label;
    JPanel requireMatches_panel;
    
    private JComboBox m_matchOutputType_ComboBox;
    private JLabel   m_matchOutputType_lab;
    
    private JComboBox m_nonMatchOutputType_ComboBox;
    private JLabel   m_nonMatchOutputType_lab;
   
   
   
   
   
    /**
     * topPanel is the tab's content and wraps panel, which holds the form rows; the resize
     * listener pads topPanel's border so panel sits inside the spare space.
     */
    JPanel topPanel = null;
    JPanel panel = null;
    
    /**
     * Flags read by the resize listener: keep a bottom pad, drop the left and right pads, or drop
     * the top pad.
     */
    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;
    String newline = System.getProperty("line.separator");
    

    @SuppressWarnings("unchecked")
    protected CanvasSearchNodeDialog(String title) {
        topPanel = new JPanel();
        panel = new JPanel();
        // Pads topPanel by a fraction of the space panel does not need. Example: topPanel 600x400
        // and panel preferring 500x300 give xdiff 100 and ydiff 100; on non-Windows div is 2, so
        // each side gets 50, and on Windows div is 4, so each side gets 25. If panel wants more
        // room than topPanel has, the negative difference is clamped to zero and no pad is added
        // on that axis.
        panel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                int div = MAEFileUtils.isWindows ? 4 : 2; // smaller borders on Windows
                int botBorder = 0;
                if (hasBorderOnBottom) {
                    // Computed before ydiff is clamped or zeroed, so the bottom pad survives even
                    // when hasNoTopBorder removes the top pad.
                    botBorder = Math.max(ydiff, 0) / div;
                } 
                if (hasNoTopBorder || ydiff < 0) ydiff = 0;
                if (xdiff < 0) xdiff = 0;
                if (hasNoXBorder) {
                    topPanel.setBorder(new EmptyBorder(ydiff/div, 0, botBorder, 0));
                } else {
                    topPanel.setBorder(new EmptyBorder(ydiff/div, xdiff/div, botBorder, xdiff/div));
                }
            }
        });
        
        // Zero padding until the first resize event computes real values.
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add(BorderLayout.CENTER,panel);

        // The tab is registered once here; loadSettingsFrom may later remove it or add it again
        // under the same title.
        super.addTab("CanvasSearch", topPanel);

        ///////////////////////////
        // first the "two" column names /////////
        			m_columnName2_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        			// Picker for the query-molecule column, filled from the first input's spec in
        			// loadSettingsFrom.
        			m_columnName2_label = new JLabel("Column in first input containing query molecules :");
        		     
        			m_columnName2_ComboBox = new JComboBox();
        		    
        			// Items are DataColumnSpec objects rather than strings, so this renderer draws
        			// them, and saveSettingsTo stores their getName().
        			m_columnName2_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        			m_columnName2_ComboBox.setMinimumSize(new Dimension(100, 25));
        			m_columnName2_ComboBox.setMaximumSize(new Dimension(200, 25));
        		    
        			m_columnName2_panel.add(m_columnName2_label);
        			m_columnName2_panel.add(m_columnName2_ComboBox);
        		    
        			panel.add(m_columnName2_panel);     

        ///////////////////////////
        // second the "one" column names /////////            
        			m_columnName1_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        			// Picker for the searched-molecule column, filled from the second input's
        			// spec; its selection drives the output-type defaults and the enabled state of
        			// the title picker.
        			m_columnName1_label = new JLabel("Column in second input containing molecules :");
        		     
        			m_columnName1_ComboBox = new JComboBox();
        		    
        			m_columnName1_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        			m_columnName1_ComboBox.setMinimumSize(new Dimension(100, 25));
        			m_columnName1_ComboBox.setMaximumSize(new Dimension(200, 25));
        		    
        			m_columnName1_panel.add(m_columnName1_label);
        			m_columnName1_panel.add(m_columnName1_ComboBox);
        		    
        			panel.add(m_columnName1_panel); 
        			
        ///////////////////////////////////
        // third, the title column for the second input			
        			m_titleColumnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        			// Enabled only while the chosen molecule column is Smiles-compatible; the
        			// listener on the second-input picker toggles it.
        			m_titleColumnName_label = new JLabel("Column in second input containing title for smiles :");
        		     
        			m_titleColumnName_ComboBox = new JComboBox();
        		    
        			m_titleColumnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        			m_titleColumnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        			m_titleColumnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        		    
        			m_titleColumnName_panel.add(m_titleColumnName_label);
        			m_titleColumnName_panel.add(m_titleColumnName_ComboBox);
        		    
        			panel.add(m_titleColumnName_panel); 

        					
        /////////////////////////////////
        // fourth three radiobuttons
        // Output Column Structure 		
        			m_outputInclude = new JRadioButton("Input plus Output" );
        			m_outputUpdate = new JRadioButton("Output replaces Input" );
        			m_outputJustOutput = new JRadioButton( "Output only");

        			// Group the radio buttons.
        			ButtonGroup bg2 = new ButtonGroup();
        			bg2.add(m_outputInclude);
        			bg2.add(m_outputUpdate);
        			bg2.add(m_outputJustOutput);

        			JPanel outputPanel = new JPanel();
        			Border border2 = BorderFactory.createTitledBorder(" Output Column Structure ");
        			outputPanel.setBorder(border2);
				    // Each empty label has gridwidth REMAINDER, which ends the row, so the three
				    // buttons stack vertically. The constraints object is reused, so its gridwidth
				    // stays REMAINDER for every component added after the first label.
				    GridBagConstraints c = new GridBagConstraints();
			        GridBagLayout gridbag = new GridBagLayout();    
			        outputPanel.setLayout(gridbag);	
			        c.fill = GridBagConstraints.BOTH;
			        c.weightx = 1.0;
			        gridbag.setConstraints(m_outputInclude, c);
				    outputPanel.add(m_outputInclude);	
				    JLabel dummyLabel = new JLabel("");
				    c.gridwidth = GridBagConstraints.REMAINDER; //end row                                    
			        c.fill = GridBagConstraints.BOTH;
			        c.weightx = 1.0;
			        gridbag.setConstraints(dummyLabel, c);		    
				    outputPanel.add(dummyLabel);	
				    c.fill = GridBagConstraints.BOTH;
			        c.weightx = 1.0;
			        gridbag.setConstraints(m_outputUpdate, c);
				    outputPanel.add(m_outputUpdate);				    
				    dummyLabel = new JLabel("");
				    c.gridwidth = GridBagConstraints.REMAINDER; //end row                                    
			        c.fill = GridBagConstraints.BOTH;
			        c.weightx = 1.0;
			        gridbag.setConstraints(dummyLabel, c);		    
				    outputPanel.add(dummyLabel);
				    c.fill = GridBagConstraints.BOTH;
			        c.weightx = 1.0;
			        gridbag.setConstraints(m_outputJustOutput, c);  //Ready for last row
				    outputPanel.add(m_outputJustOutput);			    
				    dummyLabel = new JLabel("");
				    c.gridwidth = GridBagConstraints.REMAINDER; //end row                                   
			        c.fill = GridBagConstraints.BOTH;
			        c.weightx = 1.0;
			        gridbag.setConstraints(dummyLabel, c);		    
				    outputPanel.add(dummyLabel);	    

				    // Index 3 places the box right after the three column rows, which hold indexes
				    // 0 to 2.
				    panel.add(outputPanel, 3);

        //////////////////////////////////
        // fifth minimum required matches	        
        			requireMatches_panel  = new JPanel(new FlowLayout(FlowLayout.LEADING));
        			requireMatches_label = new JLabel("Minimum number of matches that must be satisfied:");
        			requireMatches_panel.add(requireMatches_label);
        			// Starts at 15 columns but is narrowed to 6 further down; the text is saved
        			// verbatim, and this dialog does no number check.
        			m_requireMatches = new JTextField(15);  
        			requireMatches_panel.add(m_requireMatches);
        			panel.add(requireMatches_panel);      //fifth add to display

        //////////////////////////////////
        // six and seven output types	        			
        			//sixth option output type that contains matches
        			JPanel m_matchOutputType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        			Border matchOutputType_c = BorderFactory.createEtchedBorder();
        			m_matchOutputType_panel.setBorder(BorderFactory.createTitledBorder(matchOutputType_c, ""));

        			Box matchOutputType_fileBox = Box.createHorizontalBox();
        			m_matchOutputType_ComboBox = new JComboBox();
        			
        			//added a dropdown editable for strings
        			m_matchOutputType_ComboBox.setEditable(true);
        			m_matchOutputType_ComboBox.setToolTipText("Enter a string or select from one");
        			JPanel matchOutputType_stringChooserLabelBox = new JPanel();
        			matchOutputType_stringChooserLabelBox.setLayout(new FlowLayout());
        			JPanel matchOutputType_fillP = new JPanel();
        			matchOutputType_stringChooserLabelBox.add(matchOutputType_fillP);
        			m_matchOutputType_lab = new JLabel("Output type that contains matches:");
        			//Make the combo box the same size as the label
        			int cbHeight_matchOutputType = m_matchOutputType_lab.getPreferredSize().height + 6;
        			m_matchOutputType_ComboBox.setMaximumSize(
        					new Dimension(PANEL_WIDTH, cbHeight_matchOutputType));
        			matchOutputType_stringChooserLabelBox.add(m_matchOutputType_lab);
        			JPanel matchOutputType_flowBox = new JPanel(new FlowLayout());
        			matchOutputType_flowBox.add(matchOutputType_stringChooserLabelBox);
        			matchOutputType_flowBox.add(m_matchOutputType_ComboBox);
        			matchOutputType_fileBox.add(matchOutputType_flowBox);
        			m_matchOutputType_panel.add(matchOutputType_fileBox);
        					
        			m_matchOutputType_ComboBox.addFocusListener(new FocusAdapter() {
        					@Override
        				public void focusLost(FocusEvent e) {
        					}
        				});
        					
        					Component editor_matchOutputType = 
        							m_matchOutputType_ComboBox.getEditor().getEditorComponent();
        					if(editor_matchOutputType instanceof JTextComponent) {
        						Document d = ((JTextComponent) editor_matchOutputType).getDocument();
        						d.addDocumentListener(new DocumentListener() {
        							@Override
        							public void changedUpdate(DocumentEvent e) {
        							}
        							@Override
        							public void insertUpdate(DocumentEvent e) {
        							}
        							@Override
        							public void removeUpdate(DocumentEvent e) {
        							}
        			
        						});
        					}
        					// Added after the minimum-match row, so this is the sixth row of
        					// panel.
        					panel.add(m_matchOutputType_panel);    //sixth add to display

        			//seventh option output type that contains non-matches
        			JPanel m_nonMatchOutputType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        			Border nonMatchOutputType_c = BorderFactory.createEtchedBorder();
        			m_nonMatchOutputType_panel.setBorder(BorderFactory.createTitledBorder(nonMatchOutputType_c, ""));

        			Box nonMatchOutputType_fileBox = Box.createHorizontalBox();
        			m_nonMatchOutputType_ComboBox = new JComboBox();
        			
        			//added a dropdown editable for strings
        			m_nonMatchOutputType_ComboBox.setEditable(true);
        			m_nonMatchOutputType_ComboBox.setToolTipText("Enter a string or select from one");
        			JPanel nonMatchOutputType_stringChooserLabelBox = new JPanel();
        			nonMatchOutputType_stringChooserLabelBox.setLayout(new FlowLayout());
        			JPanel nonMatchOutputType_fillP = new JPanel();
        			nonMatchOutputType_stringChooserLabelBox.add(nonMatchOutputType_fillP);
        			m_nonMatchOutputType_lab = new JLabel("Output type that contains non-matches:");
        			//Make the combo box the same size as the label
        			int cbHeight_nonMatchOutputType = m_nonMatchOutputType_lab.getPreferredSize().height + 6;
        			m_nonMatchOutputType_ComboBox.setMaximumSize(
        					new Dimension(PANEL_WIDTH, cbHeight_nonMatchOutputType));
        			nonMatchOutputType_stringChooserLabelBox.add(m_nonMatchOutputType_lab);
        			JPanel nonMatchOutputType_flowBox = new JPanel(new FlowLayout());
        			nonMatchOutputType_flowBox.add(nonMatchOutputType_stringChooserLabelBox);
        			nonMatchOutputType_flowBox.add(m_nonMatchOutputType_ComboBox);
        			nonMatchOutputType_fileBox.add(nonMatchOutputType_flowBox);
        			m_nonMatchOutputType_panel.add(nonMatchOutputType_fileBox);
        					
        			m_nonMatchOutputType_ComboBox.addFocusListener(new FocusAdapter() {
        					@Override
        				public void focusLost(FocusEvent e) {
        					}
        				});

        			Component editor_nonMatchOutputType = 
                    		m_nonMatchOutputType_ComboBox.getEditor().getEditorComponent();
                    if(editor_nonMatchOutputType instanceof JTextComponent) {
                    	Document d = ((JTextComponent) editor_nonMatchOutputType).getDocument();
                    	d.addDocumentListener(new DocumentListener() {
                    		@Override
                    		public void changedUpdate(DocumentEvent e) {
                    		}
                    		@Override
                    		public void insertUpdate(DocumentEvent e) {
                    		}
                    		@Override
                    		public void removeUpdate(DocumentEvent e) {
                    		}
                    	
                    	});
                    }
                    // Seventh and last row of panel.
                    panel.add(m_nonMatchOutputType_panel);    //seventh add to display        					


        			
        /////////////////////////////////
        //   set the formats			
        //						
        			m_requireMatches.setColumns(6);
			        // With editing off, setSelectedItem ignores any value that is not one of the
			        // three added items, and saveSettingsTo takes the getSelectedItem branch.
			        m_matchOutputType_ComboBox.setEditable(false);
			        m_nonMatchOutputType_ComboBox.setEditable(false);
  					
  					
  			/////////////////
			// Add listener to change default output type if the columnName1 type changes
			m_columnName1_ComboBox.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {					
					// Null when the picker is empty, as after removeAllItems, so the null check
					// skips the update.
					DataColumnSpec dcs = (DataColumnSpec)m_columnName1_ComboBox.getSelectedItem();
					if (dcs != null) {
						boolean isSmiles = dcs.getType().isCompatible(SmilesValue.class);
						// Enable the titleColumnName only for smiles
						m_titleColumnName_ComboBox.setEnabled(isSmiles);
						m_titleColumnName_label.setEnabled(isSmiles);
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
  					
  					
  			// These strings must match the ones used in the type listener and the reset handler
  			// exactly, because a non-editable box ignores any other value.
  			m_matchOutputType_ComboBox.addItem("Smiles");
  			m_matchOutputType_ComboBox.addItem("Sd");
  			m_matchOutputType_ComboBox.addItem("Maestro");
  					
  			m_nonMatchOutputType_ComboBox.addItem("Smiles");
  			m_nonMatchOutputType_ComboBox.addItem("Sd");
  			m_nonMatchOutputType_ComboBox.addItem("Maestro");  					


            // Reset clears the match count, sets both output types back to "Smiles" and calls
            // setSelected(false) on each radio button. Column pickers are left unchanged.
            m_resetButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    m_requireMatches.setText("");
                    
                    m_matchOutputType_ComboBox.setSelectedItem("Smiles");
                    m_nonMatchOutputType_ComboBox.setSelectedItem("Smiles");
					m_outputInclude.setSelected(false);
					m_outputUpdate.setSelected(false);
					m_outputJustOutput.setSelected(false);
                }               
            });
            JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            resetButtonPanel.add(m_resetButton);
        
    }
    /**
     * Holds the settings from the last load, so saveSettingsTo can pass through keys this dialog
     * never writes; stays null until the first load.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;
    
    @SuppressWarnings("unchecked")
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
    	this._settings = settings;
    	this._specs = specs;
    	String selColName_columnName1 = "** Unknown column **";
    	try {
    	    try {
    		// A read failure of any kind is swallowed, leaving the placeholder name.
    		selColName_columnName1 = settings.getString(CanvasSearchNodeModel.CFG_COLUMN_NAME_1);
    	    } catch(Exception e) {
    	    }
    	    // Clearing first keeps items from an earlier load out of the list; clearing can fire
    	    // the type listener with no selection.
    	    this.m_columnName1_ComboBox.removeAllItems();
    	    DataColumnSpec selectMe_columnName1 = null;
    	    // The searched-molecule candidates come from the second input table, specs[1].
    	    DataTableSpec spec_columnName1 = specs.length > 0 ? specs[1] : null;
		// A column is offered if its type is compatible with any one of these molecule value
		// classes.
		Class[] m_filterClasses_columnName1 = {MaestroValue.class, SmilesValue.class, SdfValue.class};
    	    for(int c = 0; spec_columnName1 != null && c < spec_columnName1.getNumColumns(); c++) {
    		DataColumnSpec current = spec_columnName1.getColumnSpec(c);
    		DataType type = current.getType();
		    // The first matching class adds the column and breaks out, so a column compatible with
		    // several classes appears only once; a non-matching class just moves on to the next.
		    for(Class<? extends DataValue> cl : m_filterClasses_columnName1) {
			boolean isCompatibleCol = false;
			// for StringValue, only accept columns whose preferred value class is exactly StringValue
			if (cl.equals(StringValue.class)) {
				// Requires an exact preferred-class match, so a type that is merely
				// string-compatible is not offered under StringValue.
				if (type.getPreferredValueClass().equals(cl)) {
					isCompatibleCol = true;
				}
			} else {
				if (type.isCompatible(cl)) {
					isCompatibleCol = true;
				}
			}
			if (isCompatibleCol == false) {
				continue;
			}
			m_columnName1_ComboBox.addItem(current);
			if(current.getName().equals(selColName_columnName1)) {
				selectMe_columnName1 = current;
			}
			break;
		    }
    	    }
    	    // Example: compatible columns A, B and C with no saved name among them select C, the
    	    // last one; with no compatible columns nothing is selected and the picker stays empty.
    	    if(selectMe_columnName1 != null) {
    		m_columnName1_ComboBox.setSelectedItem(selectMe_columnName1);
    	    } else {
		int size = m_columnName1_ComboBox.getItemCount();
		if (size > 0) {
			m_columnName1_ComboBox.setSelectedIndex(size-1);
			selColName_columnName1 = ((DataColumnSpec)m_columnName1_ComboBox.getItemAt(size-1)).getName();
		}
    	    }
		
    	    
    	    String selColName_titleColumnName = "** Unknown column **";
    	    try {
    		selColName_titleColumnName = settings.getString(CanvasSearchNodeModel.CFG_TITLE_COLUMN_NAME);
    	    } catch(Exception e) {
    	    }
    	    this.m_titleColumnName_ComboBox.removeAllItems();
    	    DataColumnSpec selectMe_titleColumnName = null;
    	    // Title candidates also come from the second input table.
    	    DataTableSpec spec_titleColumnName = specs.length > 0 ? specs[1] : null;
    	    // String columns count only when StringValue is their exact preferred value class;
    	    // integer columns count whenever their type is compatible with IntValue.
    	    Class[] m_filterClasses_titleColumnName = {StringValue.class,IntValue.class};
	    for(int c = 0; spec_titleColumnName != null && c < spec_titleColumnName.getNumColumns(); c++) {
		DataColumnSpec current = spec_titleColumnName.getColumnSpec(c);
		DataType type = current.getType();
		for(Class<? extends DataValue> cl : m_filterClasses_titleColumnName) {
        		boolean isCompatibleCol = false;
			    // for StringValue, only accept columns whose preferred value class is exactly StringValue
			    if (cl.equals(StringValue.class)) {
			    	if (type.getPreferredValueClass().equals(cl)) {
			    		isCompatibleCol = true;
			    	}
			    } else {
			        if (type.isCompatible(cl)) {
				    isCompatibleCol = true;
			        }
	            }
			    if(isCompatibleCol == false) {
				continue;
			    }
			    m_titleColumnName_ComboBox.addItem(current);
			    if(current.getName().equals(selColName_titleColumnName)) {
				selectMe_titleColumnName = current;
			    }
			    break;
		}
    	    }
    	    // Same fallback as the molecule picker: the saved column if found, otherwise the last
    	    // candidate, otherwise nothing.
    	    if(selectMe_titleColumnName != null) {
    		this.m_titleColumnName_ComboBox.setSelectedItem(selectMe_titleColumnName);
    	    } else {
		int size = m_titleColumnName_ComboBox.getItemCount();
		if (size > 0) {
			m_titleColumnName_ComboBox.setSelectedIndex(size-1);
			selColName_titleColumnName = ((DataColumnSpec)m_titleColumnName_ComboBox.getItemAt(size-1)).getName();
		}
    	    }
    	    
    	    
    	    
    	    
    	    String selColName_columnName2 = "** Unknown column **";
    	    try {
    		selColName_columnName2 = settings.getString(CanvasSearchNodeModel.CFG_COLUMN_NAME_2);
    	    } catch(Exception e) {
    	    }
    	    this.m_columnName2_ComboBox.removeAllItems();
    	    DataColumnSpec selectMe_columnName2 = null;
    	    // The query-molecule candidates come from the first input table, specs[0], and are
    	    // used only when at least two specs are present.
    	    DataTableSpec spec_columnName2 = specs.length > 1 ? specs[0] : null;
        	// Same three molecule value classes as the second-input picker.
        	Class[] m_filterClasses_columnName2 = {MaestroValue.class, SmilesValue.class, SdfValue.class};
    	    for(int c = 0; spec_columnName2 != null && c < spec_columnName2.getNumColumns(); c++) {
    		DataColumnSpec current = spec_columnName2.getColumnSpec(c);
    		DataType type = current.getType();
		for(Class<? extends DataValue> cl : m_filterClasses_columnName2) {
		    boolean isCompatibleCol = false;
		    // for StringValue, only accept columns whose preferred value class is exactly StringValue
		    if (cl.equals(StringValue.class)) {
		    	if (type.getPreferredValueClass().equals(cl)) {
		    		isCompatibleCol = true;
		    	}
		    } else {
		        if (type.isCompatible(cl)) {
			    isCompatibleCol = true;
		        }
	        }
		    if(isCompatibleCol == false) {
			continue;
		    }
		    m_columnName2_ComboBox.addItem(current);
		    if(current.getName().equals(selColName_columnName2)) {
			selectMe_columnName2 = current;
		    }
		    break;
		}
    	    }
    	    // Same fallback rule: the saved column if present, otherwise the last compatible one.
    	    if(selectMe_columnName2 != null) {
    		this.m_columnName2_ComboBox.setSelectedItem(selectMe_columnName2);
    	    } else {
		int size = m_columnName2_ComboBox.getItemCount();
		if (size > 0) {
			m_columnName2_ComboBox.setSelectedIndex(size-1);
			selColName_columnName2 = ((DataColumnSpec)m_columnName2_ComboBox.getItemAt(size-1)).getName();
		}
    	    }
    	    
	    // getBoolean without a default throws InvalidSettingsException if a key is absent; all
	    // three values are applied as stored.
	    m_outputInclude.setSelected(settings.getBoolean(CanvasSearchNodeModel.CFG_OUTPUT_INCLUDE));
	    m_outputUpdate.setSelected(settings.getBoolean(CanvasSearchNodeModel.CFG_OUTPUT_UPDATE));
	    m_outputJustOutput.setSelected(settings.getBoolean(CanvasSearchNodeModel.CFG_OUTPUT_NOTHING));

	    // Shown as the stored string; an absent key ends the load with NotConfigurableException.
	    m_requireMatches.setText(settings.getString(CanvasSearchNodeModel.CFG_REQUIRE_MATCHES));

        // With editing off, a stored value other than "Smiles", "Sd" or "Maestro" leaves the
        // current selection unchanged.
        m_matchOutputType_ComboBox.setSelectedItem(settings.getString(CanvasSearchNodeModel.CFG_MATCH_OUTPUT_TYPE));
        // Also put the loaded value into the combo box editor text
        if (m_matchOutputType_ComboBox.getEditor() != null) {
        	// Also writes the stored text into the combo's editor component.
        	m_matchOutputType_ComboBox.getEditor().setItem(settings.getString(CanvasSearchNodeModel.CFG_MATCH_OUTPUT_TYPE));
        }
        
        
        // Same handling for the non-match output type: select the stored value, then copy it into
        // the editor.
        m_nonMatchOutputType_ComboBox.setSelectedItem(settings.getString(CanvasSearchNodeModel.CFG_NON_MATCH_OUTPUT_TYPE));
        if (m_nonMatchOutputType_ComboBox.getEditor() != null) {
        	m_nonMatchOutputType_ComboBox.getEditor().setItem(settings.getString(CanvasSearchNodeModel.CFG_NON_MATCH_OUTPUT_TYPE));
        }
	    
    	} catch (InvalidSettingsException ex) {
    	    // Only the message is carried over into the NotConfigurableException.
    	    throw new NotConfigurableException(ex.getMessage());
    	}    	
		// The tab is kept if at least one row of panel is visible and removed if none is.
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;
		for			(int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		

    	// Show the tab only if at least one of its components is visible
    	if (shouldShowTab) {
    		// Adds the tab again only when it is missing, so repeated loads do not create a second
    		// tab.
    		if (this.getTab("CanvasSearch") == null) {
	            super.addTab("CanvasSearch", topPanel);
    		}
    	} else {
    		super.removeTab("CanvasSearch");
    	}
}
    @SuppressWarnings("unchecked")
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
    	if(this._settings != null) {
    	    // Must come before the add calls so that the dialog's current values replace the
    	    // copied ones under the same keys.
    	    this._settings.copyTo(settings);
    	}
      
        // Combo box may hold a column spec or user-entered text
        try {
        	Object columnName1_setObject = null;
        	// The column pickers are not made editable in the shown code, so the selected
        	// DataColumnSpec is read and saved by its name.
        	if (m_columnName1_ComboBox.isEditable()) {
        		columnName1_setObject = m_columnName1_ComboBox.getEditor().getItem();
            } else {
                columnName1_setObject = m_columnName1_ComboBox.getSelectedItem();
            }
        	if (columnName1_setObject instanceof DataColumnSpec) {
        		settings.addString(CanvasSearchNodeModel.CFG_COLUMN_NAME_1, ((DataColumnSpec)columnName1_setObject).getName());
        	} else {
        		settings.addString(CanvasSearchNodeModel.CFG_COLUMN_NAME_1, columnName1_setObject.toString());
        	}
        } catch(Exception ex) {
        }

        // Same approach as the first picker; a disabled title picker still saves its current
        // selection.
        try {
        	Object titleColumnName_setObject = null;
        	if (m_titleColumnName_ComboBox.isEditable()) {
        		titleColumnName_setObject = m_titleColumnName_ComboBox.getEditor().getItem();
            } else {
                titleColumnName_setObject = m_titleColumnName_ComboBox.getSelectedItem();
            }
        	if (titleColumnName_setObject instanceof DataColumnSpec) {
        		settings.addString(CanvasSearchNodeModel.CFG_TITLE_COLUMN_NAME, ((DataColumnSpec)titleColumnName_setObject).getName());
        	} else {
        		settings.addString(CanvasSearchNodeModel.CFG_TITLE_COLUMN_NAME, titleColumnName_setObject.toString());
        	}
        } catch(Exception ex) {
        }
        
        // Combo box may hold a column spec or user-entered text
        try {
        	// Same approach for the query-molecule picker.
        	Object columnName2_setObject = null;
        	if (m_columnName2_ComboBox.isEditable()) {
        		columnName2_setObject = m_columnName2_ComboBox.getEditor().getItem();
            } else {
                columnName2_setObject = m_columnName2_ComboBox.getSelectedItem();
            }
        	if (columnName2_setObject instanceof DataColumnSpec) {
        		settings.addString(CanvasSearchNodeModel.CFG_COLUMN_NAME_2, ((DataColumnSpec)columnName2_setObject).getName());
        	} else {
        		settings.addString(CanvasSearchNodeModel.CFG_COLUMN_NAME_2, columnName2_setObject.toString());
        	}
        } catch(Exception ex) {
        }
        // Saved as raw text, so an empty field stores an empty string; any parsing happens
        // elsewhere.
        settings.addString(CanvasSearchNodeModel.CFG_REQUIRE_MATCHES, m_requireMatches.getText());
        // Editing is off after construction, so the selected item's text is saved; if reading
        // fails, for example with no selection, an empty string is stored instead.
        try {
        	//OutputType that contains matches
        	//drop-down may hold user-entered text
        	if (m_matchOutputType_ComboBox.isEditable()) {
        		settings.addString(CanvasSearchNodeModel.CFG_MATCH_OUTPUT_TYPE, 
        				m_matchOutputType_ComboBox.getEditor().getItem().toString());
        	} else {
        		settings.addString(CanvasSearchNodeModel.CFG_MATCH_OUTPUT_TYPE, m_matchOutputType_ComboBox.getSelectedItem().toString());
        	}
        } catch (Exception ex) {
        	settings.addString(CanvasSearchNodeModel.CFG_MATCH_OUTPUT_TYPE, "");
        }
        
        // Same rule for non-matches: save the selected text, or an empty string if reading fails.
        try {
        	//OutputType for non-matches
        	//drop-down may hold user-entered text
        	if (m_nonMatchOutputType_ComboBox.isEditable()) {
        		settings.addString(CanvasSearchNodeModel.CFG_NON_MATCH_OUTPUT_TYPE, 
				m_nonMatchOutputType_ComboBox.getEditor().getItem().toString());
        	} else {
        		settings.addString(CanvasSearchNodeModel.CFG_NON_MATCH_OUTPUT_TYPE, m_nonMatchOutputType_ComboBox.getSelectedItem().toString());
        	}
        } catch (Exception ex) {
        	settings.addString(CanvasSearchNodeModel.CFG_NON_MATCH_OUTPUT_TYPE, "");
        }
        
	    // Each button is saved as its own flag; the button group allows at most one of the three
	    // to be true.
	    settings.addBoolean(CanvasSearchNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
	    settings.addBoolean(CanvasSearchNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
	    settings.addBoolean(CanvasSearchNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());
    }
}
