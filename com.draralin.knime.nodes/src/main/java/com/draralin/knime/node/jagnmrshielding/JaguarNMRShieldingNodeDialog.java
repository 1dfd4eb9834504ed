/*
 * Builds the Swing settings pane for the NMR shielding node and maps each control to a settings
 * key in both directions. The constructor adds rows to the inherited panel for the input column,
 * the log and Jaguar output flags, theory and basis set combo boxes, and the charge and spin
 * fields. It also adds a CPU count field to the job control tab that the superclass provides.
 * loadSettingsFrom fills the controls from stored settings and the first input spec, and keeps
 * both. saveSettingsTo first copies those stored settings into its output and then overwrites each
 * key from the current controls, so keys this dialog never writes survive a save.
 */
package com.draralin.knime.node.jagnmrshielding;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * <code>NodeDialog</code> for the "JaguarNMRShielding" Node.
 * Run Jaguar NMR Shielding calculation
 *
 */
public class JaguarNMRShieldingNodeDialog extends SchrodNodeDialogPane {
	
	/**
	 * This is the upper bound on the width of the theory and basis set combo boxes; their maximum
	 * heights come from their labels instead.
	 */
	private final static int PANEL_WIDTH = 500;

	//  has_errors : boolean
	private JCheckBox m_hasErrors;
	private JLabel hasErrors_label;
	JPanel hasErrors_panel;
	//  column_name : string
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;
	//  include_log : boolean
	private JCheckBox m_includeLog;
	private JLabel includeLog_label;
	JPanel includeLog_panel;
	//  include_jagOut : boolean
	private JCheckBox m_includeJagOut;
	private JLabel includeJagOut_label;
	JPanel includeJagOut_panel;
	//  theory : string
	private JComboBox m_theory_ComboBox;
    private JLabel m_theory_lab;
	//  setbasis : string
	private JComboBox m_setbasis_ComboBox;
    private JLabel m_setbasis_lab;
	//  molCharge : string
	private JTextField m_molCharge;
	private JLabel molCharge_label;
	JPanel molCharge_panel;
	//  spinMult : string
	private JTextField m_spinMult;
	private JLabel spinMult_label;
	JPanel spinMult_panel;
	//  num_procs : int
	private JTextField m_numProcs;
	
    /**
     * Creates new dialog instance.
     * 
     * @param tabName Name of the tab of this node.
     */
    protected JaguarNMRShieldingNodeDialog(final String tabName) {
		super(tabName);

        hasErrors_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        hasErrors_label = new JLabel("Has Errors");
        hasErrors_panel.add(hasErrors_label);
        m_hasErrors = new JCheckBox();
        hasErrors_panel.add(m_hasErrors);

		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
        // The combo box holds DataColumnSpec objects, not strings; the renderer displays them as
        // columns, and saveSettingsTo takes the name from the spec.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		// panel is inherited from SchrodNodeDialogPane, and rows appear in the order they are
		// added.
		panel.add(m_columnName_panel);

	    includeLog_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	    includeLog_label = new JLabel("Include Log in Output");
	    includeLog_panel.add(includeLog_label);
	    m_includeLog = new JCheckBox();
		includeLog_panel.add(m_includeLog);
		panel.add(includeLog_panel);

	    includeJagOut_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	    includeJagOut_label = new JLabel("Include Jaguar Output");
	    includeJagOut_panel.add(includeJagOut_label);
	    m_includeJagOut = new JCheckBox();
		includeJagOut_panel.add(m_includeJagOut);
		panel.add(includeJagOut_panel);
		JPanel m_theory_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_theory_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory
			.createEtchedBorder(), ""));
		Box theory_fileBox = Box.createHorizontalBox();		
		 // allow script parameters to be modified
 	    m_theory_ComboBox = new JComboBox();
	    // The box is editable while it is built. The theory box is set back to non-editable near
	    // the end of the constructor, but the basis set box stays editable, and this decides which
	    // branch saveSettingsTo takes for each.
	    m_theory_ComboBox.setEditable(true);
		m_theory_ComboBox.setToolTipText("Enter a string or select from one");

		 // built up label and combo box
		JPanel theory_stringChooserLabelBox = new JPanel();
		theory_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel theory_fillP = new JPanel();
		theory_stringChooserLabelBox.add(theory_fillP);
 	    m_theory_lab = new JLabel("Theory:");;
		 // make combo box at least as tall as the label
		int cbHeight_theory = m_theory_lab.getPreferredSize().height + 6;
		m_theory_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_theory));
		theory_stringChooserLabelBox.add(m_theory_lab);
		JPanel theory_flowBox = new JPanel(new FlowLayout());
		theory_flowBox.add(theory_stringChooserLabelBox);
		theory_flowBox.add(m_theory_ComboBox);
	    theory_fileBox.add(theory_flowBox);
		m_theory_panel.add(theory_fileBox);
		m_theory_ComboBox.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
			}
		});
		Component editor_theory = m_theory_ComboBox.getEditor().getEditorComponent();
		if (editor_theory instanceof JTextComponent) {
			Document d = ((JTextComponent)editor_theory).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(final DocumentEvent e) {
				}
				public void insertUpdate(final DocumentEvent e) {
				}
				public void removeUpdate(final DocumentEvent e) {
				}
			});
		}
		panel.add(m_theory_panel);
		JPanel m_setbasis_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_setbasis_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory
			.createEtchedBorder(), ""));
		Box setbasis_fileBox = Box.createHorizontalBox();		
		 // allow script parameters to be modified
 	    m_setbasis_ComboBox = new JComboBox();
	    m_setbasis_ComboBox.setEditable(true);
		m_setbasis_ComboBox.setToolTipText("Enter a string or select from one");

		 // built up label and combo box
		JPanel setbasis_stringChooserLabelBox = new JPanel();
		setbasis_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel setbasis_fillP = new JPanel();
		setbasis_stringChooserLabelBox.add(setbasis_fillP);
 	    m_setbasis_lab = new JLabel("Basis Set:");;
		 // make combo box at least as tall as the label
		int cbHeight_setbasis = m_setbasis_lab.getPreferredSize().height + 6;
		m_setbasis_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_setbasis));
		setbasis_stringChooserLabelBox.add(m_setbasis_lab);
		JPanel setbasis_flowBox = new JPanel(new FlowLayout());
		setbasis_flowBox.add(setbasis_stringChooserLabelBox);
		setbasis_flowBox.add(m_setbasis_ComboBox);
	    setbasis_fileBox.add(setbasis_flowBox);
		m_setbasis_panel.add(setbasis_fileBox);
		m_setbasis_ComboBox.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
			}
		});
		Component editor_setbasis = m_setbasis_ComboBox.getEditor().getEditorComponent();
		if (editor_setbasis instanceof JTextComponent) {
			Document d = ((JTextComponent)editor_setbasis).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(final DocumentEvent e) {
				}
				public void insertUpdate(final DocumentEvent e) {
				}
				public void removeUpdate(final DocumentEvent e) {
				}
			});
		}
		panel.add(m_setbasis_panel);

	    molCharge_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
 	    molCharge_label = new JLabel("Molecular charge");
	    molCharge_panel.add(molCharge_label);
  	    m_molCharge = new JTextField(15); 
 		molCharge_panel.add(m_molCharge);
 		panel.add(molCharge_panel);

		spinMult_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
 	    spinMult_label = new JLabel("Spin multiplicity (2S+1)");
	    spinMult_panel.add(spinMult_label);
  	    m_spinMult = new JTextField(15); 
 		spinMult_panel.add(m_spinMult);
  		panel.add(spinMult_panel);
		
		// From here on, theory accepts only the listed items, so saveSettingsTo reads its selected
		// item. Basis set stays editable, so its typed editor text is saved, and that text can
		// differ from lacvp** and 6-31G**.
		m_theory_ComboBox.setEditable(false);
		// These calls narrow both fields from the 15 columns given at construction to 5.
		m_molCharge.setColumns(5);
		m_spinMult.setColumns(5);
		m_theory_ComboBox.addItem("HF");
		m_theory_ComboBox.addItem("DFT");
		m_setbasis_ComboBox.addItem("lacvp**");
		m_setbasis_ComboBox.addItem("6-31G**");

        // addJobControlTab returns the host chooser panel on the job control tab, and the CPU
        // label and field are appended to that panel.
        final JPanel hostChooserPanel = addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
        m_numProcs = new JTextField(5);
        hostChooserPanel.add(new JLabel("Distribute subjobs across"));
        hostChooserPanel.add(m_numProcs);
        hostChooserPanel.add(new JLabel("CPUs"));
    }
	

	/**
	 * These hold the settings and specs from the last loadSettingsFrom call. Both are null until
	 * the first load, and in that case saveSettingsTo copies nothing.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;
	
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		_settings = settings;
		_specs = specs;

        try {
            // The superclass loads its own keys first. Any InvalidSettingsException from here to
            // the end of the try block is rethrown as NotConfigurableException, so one missing key
            // stops the dialog from opening.
            super.loadSettingsFrom(settings, specs);
			m_hasErrors.setSelected(settings.getBoolean(JaguarNMRShieldingNodeModel.CFG_HAS_ERRORS));
			// column_name
			String selColName_columnName = "** Unknown column **";
            
         	try {
				// If column_name is missing or unreadable, the placeholder name stays and normally
				// matches no column, so the last-column fallback below applies.
				selColName_columnName = settings.getString("column_name");
			} catch(Exception e) {}
         	m_columnName_ComboBox.removeAllItems();
         	DataColumnSpec selectMe_columnName = null;
          	// Only the first input port's spec is searched. An empty specs array leaves the combo
          	// box empty, with nothing selected.
          	DataTableSpec spec_columnName = (specs.length>0) ?
                       specs[0] : null;

         	// filter for valid data types
    	    Class[] m_filterClasses_columnName = {MaestroValue.class};
    	    // A column is added at most once, because the break after the first matching filter
    	    // class leaves the inner loop.
    	    for (int c = 0; spec_columnName != null &&
          			c < spec_columnName.getNumColumns(); c++) {
            	DataColumnSpec current = spec_columnName.getColumnSpec(c);
            	DataType type = current.getType();
            	for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
        			// check if compatible
        			boolean isCompatibleCol = false;
        			// StringValue needs an exact preferred value class, while other classes accept
        			// any compatible type. With MaestroValue as the only filter, only the
        			// isCompatible branch runs.
        			if (cl.equals(StringValue.class)) {
        				if (type.getPreferredValueClass().equals(cl))
        					isCompatibleCol = true;
        			} else if (type.isCompatible(cl)) {
        					isCompatibleCol = true;
        			}
        			if (!isCompatibleCol)
        				continue;
	            	
	            	m_columnName_ComboBox.addItem(current);
	            	if (current.getName().equals(selColName_columnName)) {
	              		selectMe_columnName = current;
	            	}
	            	break;
            	}
	        }

	        // select column if there is one
            if (selectMe_columnName != null) {
            	// Example: if the stored name "mol" is among the compatible columns, it is
            	// reselected; if not, the last compatible column is chosen; if there are none,
            	// nothing is selected.
            	m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
             	// select the last element, just in case
             	int size = m_columnName_ComboBox.getItemCount();
             	if (size>0) {
              		m_columnName_ComboBox.setSelectedIndex(size-1);
              		selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size-1)).getName();
             	}
          	}

			m_includeLog.setSelected(settings.getBoolean(JaguarNMRShieldingNodeModel.CFG_INCLUDE_LOG));
			m_includeJagOut.setSelected(settings.getBoolean(JaguarNMRShieldingNodeModel.CFG_INCLUDE_JAG_OUT));
			// setSelectedItem alone may leave an editable box's editor text unchanged, so the
			// editor is also set. For basis set, that editor text is what saveSettingsTo reads
			// back.
			m_theory_ComboBox.setSelectedItem(settings.getString(JaguarNMRShieldingNodeModel.CFG_THEORY));
			if (m_theory_ComboBox.getEditor() != null) {
				m_theory_ComboBox.getEditor().setItem(settings.getString(JaguarNMRShieldingNodeModel.CFG_THEORY));
			}
			m_setbasis_ComboBox.setSelectedItem(settings.getString(JaguarNMRShieldingNodeModel.CFG_BASISSET));
			if (m_setbasis_ComboBox.getEditor() != null) {
				m_setbasis_ComboBox.getEditor().setItem(settings.getString(JaguarNMRShieldingNodeModel.CFG_BASISSET));
			}
			m_molCharge.setText(settings.getString(JaguarNMRShieldingNodeModel.CFG_MOL_CHARGE));
			m_spinMult.setText(settings.getString(JaguarNMRShieldingNodeModel.CFG_SPIN_MULT));
			
			// A missing num_procs key throws here like the other getters. An int is shown as plain
			// decimal text, which saveSettingsTo parses back.
			final int numProcs = settings.getInt("num_procs");
			m_numProcs.setText(Integer.toString(numProcs));
         } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {

    	// Copying the last loaded settings first passes through keys this dialog does not write.
    	// Each add call below replaces the copied value under the same key.
    	if (_settings != null) {
    		_settings.copyTo(settings);
    	}

    	super.saveSettingsTo(settings);

    	settings.addBoolean(JaguarNMRShieldingNodeModel.CFG_HAS_ERRORS, m_hasErrors.isSelected());
       	try {
          	// column_name
           	Object columnName_setObject = null;
           	// Nothing in this class makes the column combo box editable, so the selected
           	// DataColumnSpec is what gets read here.
           	if (m_columnName_ComboBox.isEditable()) {
           		columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
           	} else {
           		columnName_setObject = m_columnName_ComboBox.getSelectedItem();  
           	}
          
           	// A DataColumnSpec stores its name. With no selection, the item is null and toString
           	// throws. The empty catch swallows that, and column_name keeps the value copied from
           	// the loaded settings, if there was one.
           	if (columnName_setObject instanceof DataColumnSpec) {
              	settings.addString("column_name", ((DataColumnSpec)columnName_setObject).getName());
           	} else {  // string
              	settings.addString("column_name", columnName_setObject.toString());
           	}
        } catch (Exception ex) {}			

    	settings.addBoolean(JaguarNMRShieldingNodeModel.CFG_INCLUDE_LOG, m_includeLog.isSelected());
		settings.addBoolean(JaguarNMRShieldingNodeModel.CFG_INCLUDE_JAG_OUT, m_includeJagOut.isSelected());
		try {
			if (m_theory_ComboBox.isEditable()) {
				settings.addString(JaguarNMRShieldingNodeModel.CFG_THEORY, m_theory_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(JaguarNMRShieldingNodeModel.CFG_THEORY, m_theory_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			// An empty selection or editor item makes toString throw, and the key is then written
			// as an empty string. This branch also covers basis set below.
			settings.addString(JaguarNMRShieldingNodeModel.CFG_THEORY, "");
		}
		try {
			if (m_setbasis_ComboBox.isEditable()) {
				settings.addString(JaguarNMRShieldingNodeModel.CFG_BASISSET, m_setbasis_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(JaguarNMRShieldingNodeModel.CFG_BASISSET, m_setbasis_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(JaguarNMRShieldingNodeModel.CFG_BASISSET, "");
		}
		// Charge and spin are stored as raw text with no numeric check, unlike the CPU count.
		settings.addString(JaguarNMRShieldingNodeModel.CFG_MOL_CHARGE, m_molCharge.getText());
		settings.addString(JaguarNMRShieldingNodeModel.CFG_SPIN_MULT, m_spinMult.getText());
		
		// Empty or non-numeric text is reported as InvalidSettingsException.
		try {
			// Example: text " 4" with a leading space fails parseInt, so the save is rejected with
			// a message that quotes the text.
			settings.addInt("num_procs", Integer.parseInt(m_numProcs.getText()));
		} catch (NumberFormatException ex) {
			throw new InvalidSettingsException("Number of CPUs must be an integer: \"" + m_numProcs.getText() + "\"");
		}
    }
}
