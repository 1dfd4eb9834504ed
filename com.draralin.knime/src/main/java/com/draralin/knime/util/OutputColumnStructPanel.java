/*
 * Swing panel for choosing an output column. Its top row holds an optional label, a
 * column-structure combo box filled from SchroNodeModel.m_outputColumnStructOptions, an
 * output-type combo box, and a checkbox with a text field for a custom column name. Rows for
 * property extraction and origin columns can be appended below. Listeners keep the field
 * consistent: while the checkbox is clear, the field shows TypeObject's default column name for
 * the chosen type. The extraction choice is forced to "None" and disabled for types other than
 * "Maestro", "Sdf" and "Sd". Owning code reads and sets the public component fields directly.
 */
package com.draralin.knime.util;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class OutputColumnStructPanel extends JPanel {
	private static final long serialVersionUID = -6500569058334811238L;
	public SComboBox<String> m_outputColStruct_ComboBox;

	public SComboBox<String> m_outputType_ComboBox;

	public JCheckBox m_useOutput_ColumnName;

	public JTextField m_output_ColumnName;
	
	public JComboBox<String> m_extractPropsComboBox = null;
	
	public JCheckBox m_originColumns = null;
	
    /**
     * Constructors without a name omit the label, and extract_props false leaves out the
     * extraction row.
     */
    public OutputColumnStructPanel(String[] allowedOutputTypes) {
    	createPanel(null, allowedOutputTypes, false);
    }
    
    public OutputColumnStructPanel(String[] allowedOutputTypes, boolean extract_props) {
    	createPanel(null, allowedOutputTypes, extract_props);
    }
	
    public OutputColumnStructPanel(String name, String[] allowedOutputTypes) {
    	createPanel(name, allowedOutputTypes, false);
    }
    
    public OutputColumnStructPanel(String name, String[] allowedOutputTypes, boolean extract_props) {
    	createPanel(name, allowedOutputTypes, extract_props);
    }
    
    
    /**
     * Each call appends new rows and replaces the component fields; the constructors call it once.
     */
    public void createPanel(String name, String[] allowedOutputTypes, boolean extract_props) {
    	JLabel outputColumn_label = null;
    	if (name != null) {
    		outputColumn_label = new JLabel(name);
    	}
        final int k_outputColumnNameTextFieldWidth = 15;
        m_outputColStruct_ComboBox = new SComboBox<String>(
                SchroNodeModel.m_outputColumnStructOptions);
        m_outputType_ComboBox = new SComboBox<String>(allowedOutputTypes);
        m_useOutput_ColumnName = new JCheckBox();
        m_output_ColumnName = new JTextField(
                k_outputColumnNameTextFieldWidth);
        
    	// The vertical BoxLayout stacks rows in the order they are added, so later add calls place
    	// rows below.
    	BoxLayout bl = new BoxLayout(this, BoxLayout.Y_AXIS);
    	this.setLayout(bl);
    	
    	JPanel output_panel = new JPanel();
    	output_panel.setLayout(new FlowLayout(FlowLayout.LEADING, 5,5)); // hgap, vgap
    	if (outputColumn_label != null) {
    		output_panel.add(outputColumn_label);
    	}
        output_panel.add(m_outputColStruct_ComboBox);
        output_panel.add(m_outputType_ComboBox);

        output_panel.add(m_useOutput_ColumnName);
        output_panel.add(m_output_ColumnName);
        this.add(output_panel);
        
        if (extract_props == true) {
        	addExtractProperties();
        }
        


        // set callbacks
        m_useOutput_ColumnName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The field is editable only while the box is checked; clearing the box replaces
                // any custom text with the selected type's default name.
                boolean useCN = m_useOutput_ColumnName.isSelected();
                m_output_ColumnName.setEnabled(useCN);
                
                String outputType = m_outputType_ComboBox
                .getSelectedItem().toString();
                
                if (useCN == false) {
                	m_output_ColumnName.setText(TypeObject.get(outputType).getDefaultColumnName());
                }
            }
        });

        m_outputType_ComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
            	String selectedOutType = m_outputType_ComboBox
                        .getSelectedItem().toString();
                        // A custom name the user has chosen to keep survives a type change.
                        if (m_useOutput_ColumnName.isSelected() == false) {                      
                        	m_output_ColumnName.setText(TypeObject.get(selectedOutType).getDefaultColumnName());
                        }

                // set the Extract property combo box,if applicable for the output type selected 
           		if ( m_extractPropsComboBox != null) {
           			// Resetting to "None" before disabling keeps a disabled combo from holding an
           			// extraction choice.
           			if (! (selectedOutType.equals("Maestro") || selectedOutType.equals("Sdf") || selectedOutType.equals("Sd"))) {
           				m_extractPropsComboBox.setSelectedItem("None");
           				m_extractPropsComboBox.setEnabled(false);
           			} else {
           				m_extractPropsComboBox.setEnabled(true);
           			}
           		}
            }
        });
    }
    
    /**
     * The type listener looks up m_extractPropsComboBox when it fires, so a row added after
     * construction is still enabled and disabled on later type changes. The row starts at
     * "Primary" whatever type is currently selected.
     */
    public void addExtractProperties() {
       	JPanel extractPanel = new JPanel();
       	extractPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 0));

           
       	String[] extractOptions = {"Primary", "All", "None"};
       	JLabel propsLabel = new JLabel("Extract properties: ");
           
       	m_extractPropsComboBox  = new JComboBox<String>(extractOptions); 
           m_extractPropsComboBox.setSelectedItem("Primary");
           extractPanel.add(propsLabel);
           extractPanel.add(m_extractPropsComboBox);
           this.add(extractPanel);

    }
    
    /**
     * Appends a checkbox row below the existing rows; m_originColumns stays null unless this is
     * called.
     */
    public void addOriginColumnOption() {
    	JPanel panel = new JPanel();
       	panel.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 0));
       	m_originColumns = new JCheckBox("Add origin columns");
       	panel.add(m_originColumns);
        this.add(panel);
    	
    }

    
}
