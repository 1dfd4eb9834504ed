/*
 * Builds and drives the settings dialog of the Jaguar minimization node. The constructor lays out
 * Swing controls for the input column, output column structure, theory, basis set, solvent model
 * and solvent, charge, spin multiplicity, convergence criteria and maximum steps on the inherited
 * panel, and adds a CPU count to a job control tab. loadSettingsFrom fills the column list from
 * the first input table spec and copies each stored value into its control, and saveSettingsTo
 * reads the controls back under the same JaguarMinimizationNodeModel keys. The settings object
 * seen at load is kept so that save can copy it before writing, so that copy only happens once
 * load has run. Save rejects a maximum step count that is not a positive integer and a CPU count
 * that is not an integer.
 */
package com.draralin.knime.node.jagmin;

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
 * Dialog for the Jaguar minimization node: input column, output structure,
 * theory, basis set, solvent, charge, spin multiplicity, convergence criteria,
 * maximum steps and the number of CPUs.
 */
public class JaguarMinimizationNodeDialog extends SchrodNodeDialogPane {
	/**
	 * Upper bound on the width of the four string combo boxes; their height is capped separately
	 * from the height of each one's label.
	 */
	private static final int PANEL_WIDTH = 500;

	/**
	 * Round-tripped through CFG_HAS_ERRORS in load and save like the other checkboxes.
	 */
	private JCheckBox m_hasErrors;
	private JLabel hasErrors_label;
	JPanel hasErrors_panel;
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;
	private JRadioButton m_outputInclude;
	private JRadioButton m_outputUpdate;
	private JRadioButton m_outputJustOutput;
	private JCheckBox m_includeLog;
	private JLabel includeLog_label;
	JPanel includeLog_panel;
	private JCheckBox m_includeJagOut;
	private JLabel includeJagOut_label;
	JPanel includeJagOut_panel;
	private JComboBox m_theory_ComboBox;
	private JLabel m_theory_lab;
	private JComboBox m_setbasis_ComboBox;
	private JLabel m_setbasis_lab;
	private JComboBox m_solventModel_ComboBox;
	private JLabel m_solventModel_lab;
	private JComboBox m_solvent_ComboBox;
	private JLabel m_solvent_lab;
	private JTextField m_molCharge;
	private JLabel molCharge_label;
	JPanel molCharge_panel;
	private JTextField m_spinMult;
	private JLabel spinMult_label;
	JPanel spinMult_panel;
	private JRadioButton m_defaultCriteria;
	private JRadioButton m_looseCriteria;
	private JTextField m_maxSteps;
	private JLabel maxSteps_label;
	JPanel maxSteps_panel;
	private JTextField m_numProcs;

	/**
	 * Creates a new {@link JaguarMinimizationNodeDialog}.
	 */
	protected JaguarMinimizationNodeDialog(String tabName) {
		// The superclass supplies the panel that every section below is added to, and the job
		// control tab used at the end. Items are added to the dropdowns only after the
		// solvent-model listener is registered, so that listener also sees the first selection.
		super(tabName);

		//////////////////////////////////// Create new panels for all tabs ///////////////////////////////////

		/////////////// hasErrors ///////////////
		hasErrors_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		hasErrors_label = new JLabel("Has Errors");
		hasErrors_panel.add(hasErrors_label);
		m_hasErrors = new JCheckBox();
		hasErrors_panel.add(m_hasErrors);

		/////////////// columnName ///////////////
        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        
        /////////////// includeLog ///////////////
		includeLog_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		includeLog_label = new JLabel("Include Log in Output");
		includeLog_panel.add(includeLog_label);
		m_includeLog = new JCheckBox();
		includeLog_panel.add(m_includeLog);
		
        /////////////// includeJagOut ///////////////
		includeJagOut_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		includeJagOut_label = new JLabel("Include Jaguar Output");
		includeJagOut_panel.add(includeJagOut_label);
		m_includeJagOut = new JCheckBox();
		includeJagOut_panel.add(m_includeJagOut);
		
		/////////////// theory ///////////////
		JPanel m_theory_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_theory_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box theory_fileBox = Box.createHorizontalBox();
		
		m_theory_ComboBox = new JComboBox();
		m_theory_ComboBox.setEditable(true);
		m_theory_ComboBox.setToolTipText("Enter a string or select from one");
		final JPanel theory_stringChooserLabelBox = new JPanel();
		theory_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel theory_fillP = new JPanel();
		theory_stringChooserLabelBox.add(theory_fillP);
		m_theory_lab = new JLabel("Theory:");
		// The cap is the label's preferred height plus 6 pixels, for example a 16-pixel label
		// gives a 22-pixel cap, which keeps the combo box from growing taller than one text row.
		final int cbHeight_theory = m_theory_lab.getPreferredSize().height + 6;
		m_theory_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_theory));
		theory_stringChooserLabelBox.add(m_theory_lab);
		JPanel theory_flowBox = new JPanel(new FlowLayout());
		theory_flowBox.add(theory_stringChooserLabelBox);
		theory_flowBox.add(m_theory_ComboBox);
		theory_fileBox.add(theory_flowBox);
		m_theory_panel.add(theory_fileBox);
		m_theory_ComboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		// The editor component is a text component only for editable look-and-feel editors, so the
		// instanceof check decides whether a document listener can be attached.
		Component editor_theory = m_theory_ComboBox.getEditor().getEditorComponent();
		if (editor_theory instanceof JTextComponent) {
			Document d = ((JTextComponent)editor_theory).getDocument();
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
		
		/////////////// setbasis ///////////////
		JPanel m_setbasis_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_setbasis_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box setbasis_fileBox = Box.createHorizontalBox();
		
		m_setbasis_ComboBox = new JComboBox();
		m_setbasis_ComboBox.setEditable(true);
		m_setbasis_ComboBox.setToolTipText("Enter a string or select from one");
		final JPanel setbasis_stringChooserLabelBox = new JPanel();
		setbasis_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel setbasis_fillP = new JPanel();
		setbasis_stringChooserLabelBox.add(setbasis_fillP);
		m_setbasis_lab = new JLabel("Basis Set:");
		final int cbHeight_setbasis = m_setbasis_lab.getPreferredSize().height + 6;
		m_setbasis_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_setbasis));
		setbasis_stringChooserLabelBox.add(m_setbasis_lab);
		JPanel setbasis_flowBox = new JPanel(new FlowLayout());
		setbasis_flowBox.add(setbasis_stringChooserLabelBox);
		setbasis_flowBox.add(m_setbasis_ComboBox);
		setbasis_fileBox.add(setbasis_flowBox);
		m_setbasis_panel.add(setbasis_fileBox);
		m_setbasis_ComboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		Component editor_setbasis = m_setbasis_ComboBox.getEditor().getEditorComponent();
		if (editor_setbasis instanceof JTextComponent) {
			Document d = ((JTextComponent)editor_setbasis).getDocument();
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
		
		/////////////// solventModel ///////////////
		JPanel m_solventModel_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_solventModel_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box solventModel_fileBox = Box.createHorizontalBox();
		
		m_solventModel_ComboBox = new JComboBox();
		m_solventModel_ComboBox.setEditable(true);
		m_solventModel_ComboBox.setToolTipText("Enter a string or select from one");
		final JPanel solventModel_stringChooserLabelBox = new JPanel();
		solventModel_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel solventModel_fillP = new JPanel();
		solventModel_stringChooserLabelBox.add(solventModel_fillP);
		m_solventModel_lab = new JLabel("Solvent Model:");
		final int cbHeight_solventModel = m_solventModel_lab.getPreferredSize().height + 6;
		m_solventModel_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_solventModel));
		solventModel_stringChooserLabelBox.add(m_solventModel_lab);
		JPanel solventModel_flowBox = new JPanel(new FlowLayout());
		solventModel_flowBox.add(solventModel_stringChooserLabelBox);
		solventModel_flowBox.add(m_solventModel_ComboBox);
		solventModel_fileBox.add(solventModel_flowBox);
		m_solventModel_panel.add(solventModel_fileBox);
		m_solventModel_ComboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		Component editor_solventModel = m_solventModel_ComboBox.getEditor().getEditorComponent();
		if (editor_solventModel instanceof JTextComponent) {
			Document d = ((JTextComponent)editor_solventModel).getDocument();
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
		
		/////////////// solvent ///////////////
		JPanel m_solvent_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_solvent_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box solvent_fileBox = Box.createHorizontalBox();
		
		m_solvent_ComboBox = new JComboBox();
		m_solvent_ComboBox.setEditable(true);
		m_solvent_ComboBox.setToolTipText("Enter a string or select from one");
		final JPanel solvent_stringChooserLabelBox = new JPanel();
		solvent_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel solvent_fillP = new JPanel();
		solvent_stringChooserLabelBox.add(solvent_fillP);
		m_solvent_lab = new JLabel("Solvent:");
		final int cbHeight_solvent = m_solvent_lab.getPreferredSize().height + 6;
		m_solvent_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_solvent));
		solvent_stringChooserLabelBox.add(m_solvent_lab);
		JPanel solvent_flowBox = new JPanel(new FlowLayout());
		solvent_flowBox.add(solvent_stringChooserLabelBox);
		solvent_flowBox.add(m_solvent_ComboBox);
		solvent_fileBox.add(solvent_flowBox);
		m_solvent_panel.add(solvent_fileBox);
		m_solvent_ComboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		Component editor_solvent = m_solvent_ComboBox.getEditor().getEditorComponent();
		if (editor_solvent instanceof JTextComponent) {
			Document d = ((JTextComponent)editor_solvent).getDocument();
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
		
		/////////////// molCharge ///////////////
		molCharge_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		molCharge_label = new JLabel("Molecular charge");
		molCharge_panel.add(molCharge_label);
		m_molCharge = new JTextField(15);
		molCharge_panel.add(m_molCharge);
		
		/////////////// spinMult ///////////////
		spinMult_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		spinMult_label = new JLabel("Spin multiplicity (2S+1)");
		spinMult_panel.add(spinMult_label);
		m_spinMult = new JTextField(15);
		spinMult_panel.add(m_spinMult);
		
		m_defaultCriteria = new JRadioButton("Default");
		m_looseCriteria = new JRadioButton("Loose");
		
		/////////////// maxSteps ///////////////
        maxSteps_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        maxSteps_label = new JLabel("Maximum steps");
        maxSteps_panel.add(maxSteps_label);
        m_maxSteps = new JTextField(15);
        maxSteps_panel.add(m_maxSteps);



		///////////// Place new panels already created into relevant tabs ///////////////
    	
		panel.add(m_columnName_panel);
		panel.add(includeLog_panel);
		panel.add(includeJagOut_panel);
		panel.add(m_theory_panel);
		panel.add(m_setbasis_panel);
		panel.add(m_solventModel_panel);
		panel.add(m_solvent_panel);
		panel.add(molCharge_panel);
		panel.add(spinMult_panel);
		panel.add(maxSteps_panel);
		
		// The theory box goes back to non-editable here, so a user can only pick one of the listed
		// entries, and saveSettingsTo reads its selected item rather than editor text. The basis
		// set box is never reset and stays editable.
		m_theory_ComboBox.setEditable(false);
		m_molCharge.setColumns(5);
		m_spinMult.setColumns(5);

		// Solvent selection only applies when a solvent model is chosen
		m_solventModel_ComboBox.setEditable(false);
		m_solvent_ComboBox.setEditable(false);
		// Adding the first item ("none") to the empty model selects it and fires this listener, so
		// the solvent box starts disabled. A later load that selects "PBF" fires it again and
		// enables the box.
		m_solventModel_ComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_solventModel_ComboBox.getSelectedItem() != null)
					m_solvent_ComboBox.setEnabled(!((m_solventModel_ComboBox.getSelectedItem().toString()).equals("none")));
			}
		});
		// The null guard is needed because at this point the model has no items, so
		// getSelectedItem returns null and nothing changes. The listener above applies the same
		// rule once items arrive.
		if (m_solventModel_ComboBox.getSelectedItem() != null)
			m_solvent_ComboBox.setEnabled(!((m_solventModel_ComboBox.getSelectedItem().toString()).equals("none")));
		
		// Convergence Criteria options
		final ButtonGroup bg3 = new ButtonGroup();
		bg3.add(m_defaultCriteria);
		bg3.add(m_looseCriteria);
		
        final JPanel ccPanel = new JPanel(new FlowLayout(FlowLayout.LEADING,0,0));
		ccPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Convergence criteria"));
		ccPanel.add(m_defaultCriteria);
		ccPanel.add(m_looseCriteria);
		panel.add(ccPanel);  
		
		// Output options
		m_outputInclude = new JRadioButton("Input plus Output");
		m_outputUpdate = new JRadioButton("Output replaces Input");
		m_outputJustOutput = new JRadioButton("Output only");
		// Three mutually exclusive output modes, each stored under its own boolean key.
		final ButtonGroup bg2 = new ButtonGroup();
		bg2.add(m_outputInclude);
		bg2.add(m_outputUpdate);
		bg2.add(m_outputJustOutput);
		
		final JPanel outputPanel = new JPanel();
		
		final Border outborder2 = BorderFactory.createTitledBorder(" Output Column Structure ");
		outputPanel.setBorder(outborder2);
		// setConstraints copies outc, so each component keeps the values in force when it is
		// registered. Because gridwidth stays REMAINDER after the first empty label, every later
		// component ends its row. The zero-size labels then leave the three radio buttons stacked
		// one per row.
		final GridBagConstraints outc = new GridBagConstraints();
		final GridBagLayout outgridbag = new GridBagLayout();
		outputPanel.setLayout(outgridbag);
		
		outc.fill = GridBagConstraints.BOTH;
		outc.weightx = 1.0;
		outgridbag.setConstraints(m_outputInclude, outc);
		outputPanel.add(m_outputInclude);
		
		JLabel dummyLabel = new JLabel("");
		outc.gridwidth = GridBagConstraints.REMAINDER;
		outc.fill = GridBagConstraints.BOTH;
		outc.weightx = 1.0;
		outgridbag.setConstraints(dummyLabel, outc);
		outputPanel.add(dummyLabel);
		
		outc.fill = GridBagConstraints.BOTH;
		outc.weightx = 1.0;
		outgridbag.setConstraints(m_outputUpdate, outc);
		outputPanel.add(m_outputUpdate);
		
		dummyLabel = new JLabel("");
		outc.gridwidth = GridBagConstraints.REMAINDER;
		outc.fill = GridBagConstraints.BOTH;
		outc.weightx = 1.0;
		outgridbag.setConstraints(dummyLabel, outc);
		outputPanel.add(dummyLabel);
		
		outc.fill = GridBagConstraints.BOTH;
		outc.weightx = 1.0;
		outgridbag.setConstraints(m_outputJustOutput, outc);
		outputPanel.add(m_outputJustOutput);
		
		dummyLabel = new JLabel("");
		outc.gridwidth = GridBagConstraints.REMAINDER;
		outc.fill = GridBagConstraints.BOTH;
		outc.weightx = 1.0;
		outgridbag.setConstraints(dummyLabel, outc);
		outputPanel.add(dummyLabel);
		
		// Inserting at index 1 rather than appending puts the output structure box directly after
		// whatever sits at index 0 of the panel, ahead of the include-log panel.
		panel.add(outputPanel,1);
		
		//////////////////////// Adding items to all dropdowns ///////////////////////////
		m_theory_ComboBox.addItem("HF");
		m_theory_ComboBox.addItem("DFT");
		
		m_setbasis_ComboBox.addItem("lacvp**");
		m_setbasis_ComboBox.addItem("6-31G**");
		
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
		
		// The returned panel belongs to the job control tab, and the CPU count row is appended to
		// it after the host chooser.
		final JPanel hostChooserPanel = addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
		// Adding # of CPUs to this tab
		m_numProcs = new JTextField(5);
		hostChooserPanel.add(new JLabel("Distribute subjobs across"));
        hostChooserPanel.add(m_numProcs);
        hostChooserPanel.add(new JLabel("CPUs"));
}
	
	/**
	 * The settings object from the last load. saveSettingsTo copies it into the outgoing settings
	 * first, so keys this dialog never writes are carried through a save.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings,
							        DataTableSpec[] specs) throws NotConfigurableException
	{
		// Stored before anything can throw, so a later save still copies these settings even if
		// reading a key below fails.
		_settings = settings;
		_specs = specs;
		try {
			// Superclass settings are read first; a failure there skips all of this dialog's own
			// keys.
			super.loadSettingsFrom(settings, specs);
			
			// Load hasErrors
			m_hasErrors.setSelected(settings.getBoolean(JaguarMinimizationNodeModel.CFG_HAS_ERRORS));
		
			// Fill the input column combo box with the compatible columns
			String selColName_columnName = "** Unknown column **";
			// A missing column key is tolerated: the placeholder name matches no real column, so
			// selection falls back to the default below.
			try {
				selColName_columnName = settings.getString(JaguarMinimizationNodeModel.CFG_COLUMN_NAME);
			} catch (Exception e) {}
			// Cleared on every load so reopening the dialog does not duplicate columns.
			m_columnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null;
			
			// Only the first input port's spec is searched. With no specs the loop runs zero times
			// and the combo stays empty.
			DataTableSpec spec_columnName = (specs.length > 0 ? specs[0] : null);
			Class [] m_filterClasses_columnName = {MaestroValue.class};
			for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
				// A StringValue filter requires the column's preferred value class to be exactly
				// StringValue, while any other filter (here only MaestroValue) accepts any column
				// whose type is compatible with it.
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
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
						m_columnName_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName)) {
							selectMe_columnName = current;
						}
						// Stop at the first matching filter so a column that matches several is
						// listed once.
						break;
					}
				}	
			}
			// When the saved name is not among the compatible columns, the last compatible one is
			// chosen. For example, with Maestro columns A and C around a string column B and a
			// saved name "X", C is selected.
			if (selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			}
			else {
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex(size-1);
					selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size-1)).getName();
				}
			}
			
			// Options for output definition
			m_outputInclude.setSelected(settings.getBoolean(JaguarMinimizationNodeModel.CFG_OUTPUT_INCLUDE));
			m_outputUpdate.setSelected(settings.getBoolean(JaguarMinimizationNodeModel.CFG_OUTPUT_UPDATE));
			m_outputJustOutput.setSelected(settings.getBoolean(JaguarMinimizationNodeModel.CFG_OUTPUT_NOTHING));
			
			// Output options
			m_includeLog.setSelected(settings.getBoolean(JaguarMinimizationNodeModel.CFG_INCLUDE_LOG));
			m_includeJagOut.setSelected(settings.getBoolean(JaguarMinimizationNodeModel.CFG_INCLUDE_JAG_OUT));
			// On a non-editable box setSelectedItem only selects values already in the list. The
			// editor's setItem also puts the text into the editable basis set box, so a typed
			// value not in the list is shown again.
			m_theory_ComboBox.setSelectedItem(settings.getString(JaguarMinimizationNodeModel.CFG_THEORY));
                                            if(m_theory_ComboBox.getEditor()!=null)  m_theory_ComboBox.getEditor().setItem(settings.getString(JaguarMinimizationNodeModel.CFG_THEORY));
                      
			m_setbasis_ComboBox.setSelectedItem(settings.getString(JaguarMinimizationNodeModel.CFG_BASISSET));
                                            if(m_setbasis_ComboBox.getEditor()!=null) m_setbasis_ComboBox.getEditor().setItem(settings.getString(JaguarMinimizationNodeModel.CFG_BASISSET));
			// Selecting the stored solvent model fires the listener from the constructor, so the
			// solvent box's enabled state follows the loaded value.
			m_solventModel_ComboBox.setSelectedItem(settings.getString(JaguarMinimizationNodeModel.CFG_SOLVENT_MODEL));
                                            if(m_solventModel_ComboBox.getEditor()!=null) m_solventModel_ComboBox.getEditor().setItem(settings.getString(JaguarMinimizationNodeModel.CFG_SOLVENT_MODEL));
			m_solvent_ComboBox.setSelectedItem(settings.getString(JaguarMinimizationNodeModel.CFG_SOLVENT));
								 if(m_solvent_ComboBox.getEditor()!=null) m_solvent_ComboBox.getEditor().setItem(settings.getString(JaguarMinimizationNodeModel.CFG_SOLVENT));
			m_molCharge.setText(settings.getString(JaguarMinimizationNodeModel.CFG_MOL_CHARGE));
			m_spinMult.setText(settings.getString(JaguarMinimizationNodeModel.CFG_SPIN_MULT));
			m_defaultCriteria.setSelected(settings.getBoolean(JaguarMinimizationNodeModel.CFG_DEFAULT_CRITERIA));
			m_looseCriteria.setSelected(settings.getBoolean(JaguarMinimizationNodeModel.CFG_LOOSE_CRITERIA));
			m_maxSteps.setText(settings.getString(JaguarMinimizationNodeModel.CFG_MAX_STEPS));
			// Now get numProcs
			int numProcs = settings.getInt("num_procs");
			m_numProcs.setText(Integer.toString(numProcs));
		} catch (InvalidSettingsException ex) {
			// Any missing or ill-typed required key ends up here, and the framework then reports
			// that the dialog cannot be opened, with the original message.
			throw new NotConfigurableException(ex.getMessage());
		}
	}

	@Override					
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException
	{
		// _settings is null only when save runs before any load, in which case nothing is copied.
		if (_settings != null) {
			_settings.copyTo(settings);
		}
		// Superclass keys are written after the copy, followed by this dialog's own keys.
		super.saveSettingsTo(settings);
		
		// Save hasErrors
		settings.addBoolean(JaguarMinimizationNodeModel.CFG_HAS_ERRORS, m_hasErrors.isSelected());
		
		// Any failure, such as a null selection when the input table had no compatible column, is
		// swallowed. No column key is then written except what the earlier copy supplied.
		try {   
			Object columnName_setObject = null;
			// This combo box is never made editable, so the selected item path is the one taken.
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			}
			else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}                                    
			// Items are DataColumnSpec objects from loadSettingsFrom, stored by name. Anything
			// else falls back to its toString.
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString(JaguarMinimizationNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
			}
			else {
				settings.addString(JaguarMinimizationNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
			}
		} catch (Exception e) {}
		
		// Options for output definition
		settings.addBoolean(JaguarMinimizationNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
		settings.addBoolean(JaguarMinimizationNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
		settings.addBoolean(JaguarMinimizationNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());
		
		// Output options
		settings.addBoolean(JaguarMinimizationNodeModel.CFG_INCLUDE_LOG, m_includeLog.isSelected());
		settings.addBoolean(JaguarMinimizationNodeModel.CFG_INCLUDE_JAG_OUT, m_includeJagOut.isSelected());
		// The same pattern repeats for all four string choices: editable boxes (only the basis
		// set) save the editor text, the others save the selected item. Any exception, such as a
		// null selection, stores an empty string.
		try {
			if (m_theory_ComboBox.isEditable()) {
				settings.addString(JaguarMinimizationNodeModel.CFG_THEORY, m_theory_ComboBox.getEditor().getItem().toString());
			}
			else {
				settings.addString(JaguarMinimizationNodeModel.CFG_THEORY, m_theory_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(JaguarMinimizationNodeModel.CFG_THEORY, "");
		}
		try {
			if (m_setbasis_ComboBox.isEditable()) {
				settings.addString(JaguarMinimizationNodeModel.CFG_BASISSET, m_setbasis_ComboBox.getEditor().getItem().toString());
			}
			else {
				settings.addString(JaguarMinimizationNodeModel.CFG_BASISSET, m_setbasis_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(JaguarMinimizationNodeModel.CFG_BASISSET, "");
		}
		try {
			if (m_solventModel_ComboBox.isEditable()) {
				settings.addString(JaguarMinimizationNodeModel.CFG_SOLVENT_MODEL, m_solventModel_ComboBox.getEditor().getItem().toString());
			}
			else {
				settings.addString(JaguarMinimizationNodeModel.CFG_SOLVENT_MODEL, m_solventModel_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(JaguarMinimizationNodeModel.CFG_SOLVENT_MODEL, "");
		}
		try {
			if (m_solvent_ComboBox.isEditable()) {
				settings.addString(JaguarMinimizationNodeModel.CFG_SOLVENT, m_solvent_ComboBox.getEditor().getItem().toString());
			}
			else {
				settings.addString(JaguarMinimizationNodeModel.CFG_SOLVENT, m_solvent_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(JaguarMinimizationNodeModel.CFG_SOLVENT, "");
		}
		// Charge and multiplicity are stored as raw text with no numeric check in this dialog.
		settings.addString(JaguarMinimizationNodeModel.CFG_MOL_CHARGE, m_molCharge.getText());
		settings.addString(JaguarMinimizationNodeModel.CFG_SPIN_MULT, m_spinMult.getText());
		settings.addBoolean(JaguarMinimizationNodeModel.CFG_DEFAULT_CRITERIA, m_defaultCriteria.isSelected());
		settings.addBoolean(JaguarMinimizationNodeModel.CFG_LOOSE_CRITERIA, m_looseCriteria.isSelected());
		// The text is written before it is validated, so a rejected value is still present in this
		// settings object when the exception is thrown.
		settings.addString(JaguarMinimizationNodeModel.CFG_MAX_STEPS, m_maxSteps.getText());
		boolean shouldThrow = false;
		try  {
			// Integer.valueOf rejects non-numeric text. For example "25" passes, while "0", "-3",
			// "abc" and " 5" with a leading space all set shouldThrow.
			int msteps = Integer.valueOf(m_maxSteps.getText());
			if (msteps <=0) {
				shouldThrow = true;
			}
		}
		catch (Exception ex) {
			shouldThrow = true;
		}
		if (shouldThrow)
		{
			throw new InvalidSettingsException("Invalid parameter for Maximum steps: "+"needs to be a positive integer");
		}
		// A non-integer CPU count, such as "" or "2.5", raises InvalidSettingsException.
		try {
			// Only the format is checked, so "0" or "-2" are saved as given.
			settings.addInt("num_procs", Integer.parseInt(m_numProcs.getText()));
		} catch (NumberFormatException ex) {
			throw new InvalidSettingsException("Invalid parameter for number of CPUs: "+"needs to be an integer");
		}
	}

}
