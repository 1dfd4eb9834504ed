/*
 * Builds a KNIME configuration dialog for a single-point energy calculation: input column, output
 * column layout, log and output inclusion, theory, basis set, solvent model, solvent, charge, spin
 * multiplicity and CPU count. The constructor puts the Swing controls into the inherited panel and
 * a job-control tab. loadSettingsFrom fills the controls from stored settings and the first input
 * table spec, and saveSettingsTo writes them back under the model's CFG_ keys. Both methods share
 * _settings, so saveSettingsTo can carry over unedited keys only after a load has run. Choosing
 * "none" as solvent model disables the solvent chooser.
 */
package com.draralin.knime.node.jagsingptenegy;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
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
 * Adds its rows to the panel field inherited from SchrodNodeDialogPane, and calls the superclass
 * load and save before handling its own keys.
 */
public class JaguarSinglePointEnergyNodeDialog extends SchrodNodeDialogPane {

	/**
	 * Width cap in pixels for the four option combo boxes; their height cap is worked out from
	 * each label's height.
	 */
	private final static int PANEL_WIDTH = 500;
	
	private JCheckBox 	m_hasErrors;
	private JLabel 		hasErrors_label;
	JPanel hasErrors_panel;
	
	private JPanel 		 m_columnName_panel;
	private JLabel 		 m_columnName_label;
	private JComboBox    m_columnName_ComboBox;
	private JRadioButton m_outputInclude;
	private JRadioButton m_outputUpdate;
	private JRadioButton m_outputJustOutput;
	private JCheckBox 	m_includeLog;
	private JLabel includeLog_label;
	JPanel includeLog_panel;
	private JCheckBox 	m_includeJagOut;
	private JLabel includeJagOut_label;
	JPanel includeJagOut_panel;
	
	private JComboBox  m_theory_ComboBox;
	private JLabel m_theory_lab;
	
	private JComboBox  m_setbasis_ComboBox;
	private JLabel m_setbasis_lab;
	
	private JComboBox  m_solventModel_ComboBox;
	private JLabel m_solventModel_lab;
	
	private JComboBox m_solvent_ComboBox;
	private JLabel m_solvent_lab;

	private JTextField m_molCharge;
	private JLabel molCharge_label;
	JPanel molCharge_panel;

	private JTextField m_spinMult;
	private JLabel spinMult_label;
	JPanel spinMult_panel;
	
	/**
	 * Holds the CPU count as free text; it is parsed only in saveSettingsTo, so bad text is
	 * reported when the dialog is saved, not while typing.
	 */
	private JTextField m_numProcs;
	
	/**
	 * Creates the dialog pane for configuring a JaguarSinglePointEnergyNode.
	 * @param tabName Name of the tab appearing in the node configuration dialog.
	 */
	protected JaguarSinglePointEnergyNodeDialog(String tabName) {
		super(tabName);
		
		
		hasErrors_panel =  new JPanel(new FlowLayout(FlowLayout.LEADING ) );
		hasErrors_label = new JLabel("Has Errors");
		hasErrors_panel.add(hasErrors_label);

		m_hasErrors = new JCheckBox();
		hasErrors_panel.add(m_hasErrors);
		
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING ) );
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		// This combo holds DataColumnSpec objects, not strings, and the renderer displays them;
		// that is why saveSettingsTo unwraps getName() before storing.
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName_panel.add( m_columnName_label );
		m_columnName_panel.add(m_columnName_ComboBox);
		this.panel.add(m_columnName_panel);
		
		includeLog_panel =  new JPanel(new FlowLayout(FlowLayout.LEADING ) );
		includeLog_label = new JLabel("Include Log in Output");
		includeLog_panel.add(includeLog_label);

		m_includeLog = new JCheckBox();
		includeLog_panel.add(m_includeLog);
		this.panel.add(includeLog_panel);
		
		includeJagOut_panel =  new JPanel(new FlowLayout(FlowLayout.LEADING ) );
		includeJagOut_label = new JLabel("Include Jaguar Output");
		includeJagOut_panel.add(includeJagOut_label);

		m_includeJagOut = new JCheckBox();
		includeJagOut_panel.add(m_includeJagOut);
		this.panel.add(includeJagOut_panel);

		// The theory, basis set, solvent model and solvent choosers are each built the same way:
		// an etched titled border, then a label and combo in FlowLayout panels inside a horizontal
		// Box, with the combo's height capped near the label's.
		JPanel m_theory_panel = new JPanel(new FlowLayout(FlowLayout.LEADING ));
		m_theory_panel.setBorder(
        		 BorderFactory.createTitledBorder( 
        		 BorderFactory.createEtchedBorder(), "") );
		Box theory_fileBox = Box.createHorizontalBox();
		m_theory_ComboBox = new JComboBox();
		m_theory_ComboBox.setEditable(true);
		m_theory_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel theory_stringChooserLabelBox = new JPanel();
		theory_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel theory_fillP = new JPanel();
		theory_stringChooserLabelBox.add(theory_fillP);
		m_theory_lab = new JLabel("Theory:");
		// Worked case: a label 16 pixels high gives the combo a maximum size of 500 by 22.
		int cbHeight_theory = m_theory_lab.getPreferredSize().height + 6;
		m_theory_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_theory));
		theory_stringChooserLabelBox.add(m_theory_lab);
		JPanel theory_flowBox = new JPanel(new FlowLayout());
		theory_flowBox.add(theory_stringChooserLabelBox);
		theory_flowBox.add(m_theory_ComboBox);

		theory_fileBox.add(theory_flowBox);
		        
		m_theory_panel.add( theory_fileBox );
        m_theory_ComboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(final FocusEvent e) {
            }
        });
		final Component editor_theory = m_theory_ComboBox
		.getEditor().getEditorComponent();
		if (editor_theory instanceof JTextComponent) {
			final Document d = ((JTextComponent)editor_theory).getDocument();
			d.addDocumentListener(new DocumentListener() {

				public void changedUpdate(DocumentEvent e) {
				}

				public void insertUpdate(DocumentEvent e) {
				}

				public void removeUpdate(DocumentEvent e) {
				}

			});

		}
        panel.add( m_theory_panel );
        
        JPanel m_setbasis_panel = new JPanel(new FlowLayout(FlowLayout.LEADING ));
        m_setbasis_panel.setBorder(
        		 BorderFactory.createTitledBorder( 
        		 BorderFactory.createEtchedBorder(), "") );
		Box setbasis_fileBox = Box.createHorizontalBox();
		m_setbasis_ComboBox = new JComboBox();
		// Unlike the other three choosers, this one stays editable, so a user can type a basis set
		// that is not in the list and saveSettingsTo stores that text.
		m_setbasis_ComboBox.setEditable(true);
		m_setbasis_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel setbasis_stringChooserLabelBox = new JPanel();
		setbasis_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel setbasis_fillP = new JPanel();
		setbasis_stringChooserLabelBox.add(setbasis_fillP);
		m_setbasis_lab = new JLabel("Basis Set:");
		int cbHeight_setbasis = m_setbasis_lab.getPreferredSize().height + 6;
		m_setbasis_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_setbasis));
		setbasis_stringChooserLabelBox.add(m_setbasis_lab);
		JPanel setbasis_flowBox = new JPanel(new FlowLayout());
		setbasis_flowBox.add(setbasis_stringChooserLabelBox);
		setbasis_flowBox.add(m_setbasis_ComboBox);

		setbasis_fileBox.add(setbasis_flowBox);
		        
        m_setbasis_panel.add( setbasis_fileBox );
        m_setbasis_ComboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(final FocusEvent e) {
            }
        });
		final Component editor_setbasis = m_setbasis_ComboBox
		.getEditor().getEditorComponent();
		if (editor_setbasis instanceof JTextComponent) {
			final Document d = ((JTextComponent)editor_setbasis).getDocument();
			d.addDocumentListener(new DocumentListener() {

				public void changedUpdate(DocumentEvent e) {
				}

				public void insertUpdate(DocumentEvent e) {
				}

				public void removeUpdate(DocumentEvent e) {
				}

			});

		}
        panel.add( m_setbasis_panel );
        
        JPanel m_solventModel_panel = new JPanel(new FlowLayout(FlowLayout.LEADING ));
        m_solventModel_panel.setBorder(
        		 BorderFactory.createTitledBorder( 
        		 BorderFactory.createEtchedBorder(), "") );
		Box solventModel_fileBox = Box.createHorizontalBox();
		m_solventModel_ComboBox = new JComboBox();
		m_solventModel_ComboBox.setEditable(true);
		m_solventModel_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel solventModel_stringChooserLabelBox = new JPanel();
		solventModel_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel solventModel_fillP = new JPanel();
		solventModel_stringChooserLabelBox.add(solventModel_fillP);
		m_solventModel_lab = new JLabel("Solvent Model:");
		int cbHeight_solventModel = m_solventModel_lab.getPreferredSize().height + 6;
		m_solventModel_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_solventModel));
		solventModel_stringChooserLabelBox.add(m_solventModel_lab);
		JPanel solventModel_flowBox = new JPanel(new FlowLayout());
		solventModel_flowBox.add(solventModel_stringChooserLabelBox);
		solventModel_flowBox.add(m_solventModel_ComboBox);

		solventModel_fileBox.add(solventModel_flowBox);
		        
        m_solventModel_panel.add( solventModel_fileBox );
        m_solventModel_ComboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(final FocusEvent e) {
            }
        });
		final Component editor_solventModel = m_solventModel_ComboBox
		.getEditor().getEditorComponent();
		if (editor_solventModel instanceof JTextComponent) {
			final Document d = ((JTextComponent)editor_solventModel).getDocument();
			d.addDocumentListener(new DocumentListener() {

				public void changedUpdate(DocumentEvent e) {
				}

				public void insertUpdate(DocumentEvent e) {
				}

				public void removeUpdate(DocumentEvent e) {
				}

			});

		}
        panel.add( m_solventModel_panel );
        
        JPanel m_solvent_panel = new JPanel(new FlowLayout(FlowLayout.LEADING ));
        m_solvent_panel.setBorder(
        		 BorderFactory.createTitledBorder( 
        		 BorderFactory.createEtchedBorder(), "") );
		Box solvent_fileBox = Box.createHorizontalBox();
		m_solvent_ComboBox = new JComboBox();
		m_solvent_ComboBox.setEditable(true);
		m_solvent_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel solvent_stringChooserLabelBox = new JPanel();
		solvent_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel solvent_fillP = new JPanel();
		solvent_stringChooserLabelBox.add(solvent_fillP);
		m_solvent_lab = new JLabel("Solvent:");
		int cbHeight_solvent = m_solvent_lab.getPreferredSize().height + 6;
		m_solvent_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_solvent));
		solvent_stringChooserLabelBox.add(m_solvent_lab);
		JPanel solvent_flowBox = new JPanel(new FlowLayout());
		solvent_flowBox.add(solvent_stringChooserLabelBox);
		solvent_flowBox.add(m_solvent_ComboBox);

		solvent_fileBox.add(solvent_flowBox);
		        
        m_solvent_panel.add( solvent_fileBox );
        m_solvent_ComboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(final FocusEvent e) {
            }
        });
		final Component editor_solvent = m_solvent_ComboBox
		.getEditor().getEditorComponent();
		if (editor_solvent instanceof JTextComponent) {
			final Document d = ((JTextComponent)editor_solvent).getDocument();
			d.addDocumentListener(new DocumentListener() {

				public void changedUpdate(DocumentEvent e) {
				}

				public void insertUpdate(DocumentEvent e) {
				}

				public void removeUpdate(DocumentEvent e) {
				}

			});

		}
        panel.add( m_solvent_panel );
        
		molCharge_panel =  new JPanel(new FlowLayout(FlowLayout.LEADING ) );
		molCharge_label = new JLabel("Molecular charge");
		molCharge_panel.add(molCharge_label);

		// Charge and spin multiplicity are plain text fields; neither settings method parses them.
		m_molCharge = new JTextField(15);
		molCharge_panel.add(m_molCharge);
		this.panel.add(molCharge_panel);
		
		spinMult_panel =  new JPanel(new FlowLayout(FlowLayout.LEADING ) );
		spinMult_label = new JLabel("Spin multiplicity (2S+1)");
		spinMult_panel.add(spinMult_label);

		m_spinMult = new JTextField(15);
		spinMult_panel.add(m_spinMult);
		this.panel.add(spinMult_panel);

		m_outputInclude = new JRadioButton("Input plus Output");
		m_outputUpdate = new JRadioButton("Output replaces Input");
		m_outputJustOutput = new JRadioButton("Output only");
		// The group makes the three choices exclusive when clicked, but each is still saved and
		// loaded under its own boolean key.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(m_outputInclude);
		buttonGroup.add(m_outputUpdate);
		buttonGroup.add(m_outputJustOutput);
		
		JPanel outputPanel = new JPanel();
		Border outputBorder = BorderFactory.createTitledBorder(" Output Column Structure ");
		outputPanel.setBorder(outputBorder);
		
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gridbag = new GridBagLayout();
		
		outputPanel.setLayout(gridbag);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputInclude, c);
		outputPanel.add(m_outputInclude);
		JLabel dummyLabel = new JLabel("");
		// gridwidth stays REMAINDER from here on, so each later button and filler label ends its
		// own row. The first button shares its row with an empty filler, and the others stack
		// below with empty rows in between.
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
		gridbag.setConstraints(m_outputJustOutput, c);
		outputPanel.add(m_outputJustOutput);
		dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		outputPanel.add(dummyLabel);
		
		// Inserted at child index 1 rather than appended, so it moves ahead of the components
		// already at that index and after it.
		this.panel.add(outputPanel, 1);

		// Theory, solvent model and solvent become pick-only lists here. saveSettingsTo therefore
		// reads their selected item, not editor text, and loadSettingsFrom can only select values
		// already in their lists.
		m_theory_ComboBox.setEditable(false);

		m_molCharge.setColumns(5);
		m_spinMult.setColumns(5);
		
		m_solventModel_ComboBox.setEditable(false);
		m_solvent_ComboBox.setEditable(false);
		
		// Runs on every selection change of the solvent model, including one made by
		// loadSettingsFrom: "none" disables the solvent chooser and "PBF" enables it. The solvent
		// value is saved either way.
		m_solventModel_ComboBox.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	if( m_solventModel_ComboBox.getSelectedItem()!= null ){
		    		m_solvent_ComboBox.setEnabled(!m_solventModel_ComboBox.getSelectedItem().toString().equals("none"));
		    	}
		    }
		});
		
		// The model combo has no items yet at this point, so the selection is null and this check
		// does nothing. The listener above sets the state once a selection exists.
		if( m_solventModel_ComboBox.getSelectedItem()!= null ){
			m_solvent_ComboBox.setEnabled(!m_solventModel_ComboBox.getSelectedItem().toString().equals("none"));
		}

		m_theory_ComboBox.addItem("HF");
		m_theory_ComboBox.addItem("DFT");

		m_setbasis_ComboBox.addItem("lacvp**");
		m_setbasis_ComboBox.addItem("6-31G**");

		// Items are added only after the listener is registered, so adding "none" to the empty
		// list selects it, fires the listener and starts the solvent chooser disabled.
		m_solventModel_ComboBox.addItem("none");
		m_solventModel_ComboBox.addItem("PBF");
		
		m_solvent_ComboBox.addItem("water");
		m_solvent_ComboBox.addItem("cyclohexane");
		m_solvent_ComboBox.addItem("carbon tetrachloride");
		m_solvent_ComboBox.addItem("benzene");
		m_solvent_ComboBox.addItem("chlorobenzene");
		m_solvent_ComboBox.addItem("1,2-dichloroethane");
		m_solvent_ComboBox.addItem("nitrobenzene");
		m_solvent_ComboBox.addItem("dmso");
		m_solvent_ComboBox.addItem("tetrahydrofuran");
		m_solvent_ComboBox.addItem("chloroform");
		m_solvent_ComboBox.addItem("dichloromethane");
		m_solvent_ComboBox.addItem("dimethylformamide");

		// The superclass builds the job-control tab. The returned panel hosts the CPU field, so
		// the field appears on that tab and not in the main panel.
		JPanel hostChooserPanel = addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
        
        // Add the control for the number of CPUs to use per subjob
        m_numProcs = new JTextField(5);
        hostChooserPanel.add(new JLabel("Distribute subjobs across"));
        hostChooserPanel.add(m_numProcs);
        hostChooserPanel.add(new JLabel("CPUs"));

	}
	/**
	 * Keeps the settings from the last loadSettingsFrom call, so saveSettingsTo can copy every
	 * key, including ones this dialog never edits, before writing its own.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	/**
	 * Every getBoolean, getString and getInt here, except the column-name read, throws
	 * InvalidSettingsException when its key is missing. The outer catch turns that into
	 * NotConfigurableException, and the dialog then cannot open.
	 */
	protected void loadSettingsFrom(NodeSettingsRO settings,
			DataTableSpec[] specs) throws NotConfigurableException {
		_settings = settings;
		_specs = specs;
		try {
			super.loadSettingsFrom(settings, specs);
			this.m_hasErrors.setSelected(settings.getBoolean( JaguarSinglePointEnergyNodeModel.CFG_HAS_ERRORS));
			// Fallback for a missing column key. It matches no input column unless one has exactly
			// this name, so the last-column fallback below picks the selection instead.
			String selColName_columnName = "** Unknown column **";
			try {
				selColName_columnName = settings.getString( JaguarSinglePointEnergyNodeModel.CFG_COLUMN_NAME );
			} catch ( Exception e) {
			}
			m_columnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null;
			// Only the first input port's spec is scanned; with no specs the combo stays empty and
			// nothing is selected.
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
			// The filter holds only MaestroValue, so the StringValue branch, which needs an exact
			// preferred value class, is not taken and each column is tested with isCompatible.
			Class<? extends DataValue>[] m_filterClasses_columnName = new Class[1];
			m_filterClasses_columnName[0] = MaestroValue.class;
			for (int c = 0; spec_columnName != null
			&& c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
				boolean isCompatibleCol = false;
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					if ( cl.equals(StringValue.class) ) {
						if (type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true;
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
				if (current.getName().equals( selColName_columnName ) ) {
					selectMe_columnName = current;
				}
			}
			// Worked case: the saved name "mol" matches no column, but compatible columns A and B
			// exist, so B, the last one added, is selected.
			if (selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex(size - 1);                           
					selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size - 1)).getName();
				}
			}

			// Selecting a grouped button deselects the others, so if several keys are true the
			// last one applied wins. A false value cannot clear a button the group already holds
			// selected.
			this.m_outputInclude.setSelected(settings.getBoolean( JaguarSinglePointEnergyNodeModel.CFG_OUTPUT_INCLUDE));
			this.m_outputUpdate.setSelected(settings.getBoolean( JaguarSinglePointEnergyNodeModel.CFG_OUTPUT_UPDATE));
			this.m_outputJustOutput.setSelected(settings.getBoolean( JaguarSinglePointEnergyNodeModel.CFG_OUTPUT_NOTHING));

			this.m_includeLog.setSelected(settings.getBoolean( JaguarSinglePointEnergyNodeModel.CFG_INCLUDE_LOG));
			this.m_includeJagOut.setSelected(settings.getBoolean( JaguarSinglePointEnergyNodeModel.CFG_INCLUDE_JAG_OUT));

			// On the non-editable combos, setSelectedItem ignores a value not in the list and
			// keeps the earlier selection. The editable basis-set combo accepts any string, and
			// setItem also puts it into the editor text.
			this.m_theory_ComboBox.setSelectedItem( settings.getString( JaguarSinglePointEnergyNodeModel.CFG_THEORY ));
			if(this.m_theory_ComboBox.getEditor()!=null) {
				this.m_theory_ComboBox.getEditor().setItem(settings.getString( JaguarSinglePointEnergyNodeModel.CFG_THEORY ));
			}
			this.m_setbasis_ComboBox.setSelectedItem( settings.getString( JaguarSinglePointEnergyNodeModel.CFG_BASISSET ));
			if(this.m_setbasis_ComboBox.getEditor()!=null) {
				this.m_setbasis_ComboBox.getEditor().setItem(settings.getString( JaguarSinglePointEnergyNodeModel.CFG_BASISSET ));
			}

			// When this changes the selection it fires the solvent-model listener, so the solvent
			// chooser's enabled state follows the loaded model.
			this.m_solventModel_ComboBox.setSelectedItem( settings.getString( JaguarSinglePointEnergyNodeModel.CFG_SOLVENT_MODEL ));
			if(this.m_solventModel_ComboBox.getEditor()!=null) {
				this.m_solventModel_ComboBox.getEditor().setItem(settings.getString( JaguarSinglePointEnergyNodeModel.CFG_SOLVENT_MODEL ));
			}
			this.m_solvent_ComboBox.setSelectedItem( settings.getString( JaguarSinglePointEnergyNodeModel.CFG_SOLVENT ));
			if(this.m_solvent_ComboBox.getEditor()!=null) {
				this.m_solvent_ComboBox.getEditor().setItem(settings.getString( JaguarSinglePointEnergyNodeModel.CFG_SOLVENT ));
			}

			m_molCharge.setText(settings.getString( JaguarSinglePointEnergyNodeModel.CFG_MOL_CHARGE ));
			m_spinMult.setText(settings.getString( JaguarSinglePointEnergyNodeModel.CFG_SPIN_MULT ));
			
			// Like the other reads, a missing "num_procs" key ends loading through the outer
			// catch.
			int numProcs = settings.getInt("num_procs");
			m_numProcs.setText(Integer.toString(numProcs));
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());

		}

	}
	/**
	 * The copied settings are written first, then the superclass's keys, then this dialog's.
	 * Adding a key that already exists replaces its value, so the on-screen state wins over what
	 * was loaded.
	 */
	protected void saveSettingsTo(NodeSettingsWO settings)
	throws InvalidSettingsException {
		if (_settings != null) {
			_settings.copyTo(settings);
		}
		super.saveSettingsTo(settings);
		settings.addBoolean( JaguarSinglePointEnergyNodeModel.CFG_HAS_ERRORS, m_hasErrors.isSelected());
		try {
			Object columnName_setObject = null;
            // The column combo is never made editable, so its selected DataColumnSpec is used and
            // its name is stored. With an empty combo the item is null, toString throws, and the
            // catch skips the write; only a column name copied from _settings then remains.
            if (m_columnName_ComboBox.isEditable()) {
            	columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
            } else {
            	columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }
            if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString( JaguarSinglePointEnergyNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
			} else {
				settings.addString( JaguarSinglePointEnergyNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
			}
		} catch (Exception e) {
		}
		
		settings.addBoolean( JaguarSinglePointEnergyNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
		settings.addBoolean( JaguarSinglePointEnergyNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
		settings.addBoolean( JaguarSinglePointEnergyNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());

		settings.addBoolean( JaguarSinglePointEnergyNodeModel.CFG_INCLUDE_LOG, m_includeLog.isSelected());
		settings.addBoolean( JaguarSinglePointEnergyNodeModel.CFG_INCLUDE_JAG_OUT, m_includeJagOut.isSelected());

		// If nothing is selected, toString on null throws and an empty string is stored instead,
		// so these four option keys are written on every save.
		try { 
			if (m_theory_ComboBox.isEditable()) {
	        	settings.addString( JaguarSinglePointEnergyNodeModel.CFG_THEORY, m_theory_ComboBox.getEditor().getItem().toString().toString());
	        } else {
	        	settings.addString( JaguarSinglePointEnergyNodeModel.CFG_THEORY, m_theory_ComboBox.getSelectedItem().toString());
	        }
        } 
        catch( Exception ex ) { 
        	settings.addString( JaguarSinglePointEnergyNodeModel.CFG_THEORY, "") ;
        }
		
		try { 
			if (m_setbasis_ComboBox.isEditable()) {
	        	// Because this combo is editable, the editor's text is stored, so a typed basis
	        	// set is kept even though it was never added to the list.
	        	settings.addString( JaguarSinglePointEnergyNodeModel.CFG_BASISSET, m_setbasis_ComboBox.getEditor().getItem().toString().toString());
	        } else {
	        	settings.addString( JaguarSinglePointEnergyNodeModel.CFG_BASISSET, m_setbasis_ComboBox.getSelectedItem().toString());
	        }
        } 
        catch( Exception ex ) { 
        	settings.addString( JaguarSinglePointEnergyNodeModel.CFG_BASISSET, "") ;
        }
		
		try { 
			if (m_solventModel_ComboBox.isEditable()) {
	        	settings.addString( JaguarSinglePointEnergyNodeModel.CFG_SOLVENT_MODEL, m_solventModel_ComboBox.getEditor().getItem().toString().toString());
	        } else {
	        	settings.addString( JaguarSinglePointEnergyNodeModel.CFG_SOLVENT_MODEL, m_solventModel_ComboBox.getSelectedItem().toString());
	        }
        } 
        catch( Exception ex ) { 
        	settings.addString( JaguarSinglePointEnergyNodeModel.CFG_SOLVENT_MODEL, "") ;
        }
		
		try { 
			// Stored even while the chooser is disabled under solvent model "none"; the saved
			// solvent is then the last one selected.
			if (m_solvent_ComboBox.isEditable()) {
	        	settings.addString( JaguarSinglePointEnergyNodeModel.CFG_SOLVENT, m_solvent_ComboBox.getEditor().getItem().toString().toString());
	        } else {
	        	settings.addString( JaguarSinglePointEnergyNodeModel.CFG_SOLVENT, m_solvent_ComboBox.getSelectedItem().toString());
	        }
        } 
        catch( Exception ex ) { 
        	settings.addString( JaguarSinglePointEnergyNodeModel.CFG_SOLVENT, "") ;
        }
        
        // Stored as raw text without parsing; an empty field saves an empty string.
        settings.addString( JaguarSinglePointEnergyNodeModel.CFG_MOL_CHARGE, this.m_molCharge.getText());
        settings.addString( JaguarSinglePointEnergyNodeModel.CFG_SPIN_MULT, this.m_spinMult.getText());
        
        // Empty or non-integer text makes Integer.parseInt throw NumberFormatException, which is
        // reported as an InvalidSettingsException. The key must match the one read in loadSettingsFrom.
        try {
            settings.addInt("num_procs", Integer.parseInt(this.m_numProcs.getText()));
        } catch (NumberFormatException nfe) {
            throw new InvalidSettingsException("Number of CPUs must be an integer: " + this.m_numProcs.getText());
        }
	}
}
