/*
 * Builds the settings dialog for a KNIME node whose options cover force-field potential,
 * minimization, conformer search and job control. The constructor creates every Swing widget and
 * arranges them on four tabs: Potential, Mini, ConfGen and Job control. It also wires listeners
 * that enable, disable or prefill dependent fields, and fills the fixed combo-box choices.
 * loadSettingsFrom copies stored values into the widgets and fills the input-column chooser from
 * the first input table spec. saveSettingsTo starts from a copy of the settings seen at the last
 * load, then overwrites each key with the current widget state, so load should run before save for
 * keys this dialog never writes to survive.
 */
package com.draralin.knime.node.mmconfgen;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;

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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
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
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * Node dialog for the "MMConfgen" Node.
 */
public class MMConfgenNodeDialog extends NodeDialogPane  {

	private static final int HORIZ_SPACE = 10;
	/**
	 * Maximum width in pixels given to each labelled string-chooser combo box; its maximum height
	 * is taken from the label's preferred height plus 6.
	 */
	private static final int PANEL_WIDTH = 500;

	private NodeDialogPane thisObj = this;

	/** reset to the defaults*/
	public JButton m_resetButton = new JButton("Reset to defaults");


	/**
	 * Each option is held by one widget, usually paired with a JLabel and a leading-aligned
	 * FlowLayout row panel holding both. The widget's state is what loadSettingsFrom writes and
	 * saveSettingsTo reads under the matching model key.
	 */
	private JCheckBox m_hasErrors;
	private JLabel hasErrors_label;
	JPanel hasErrors_panel;
	private JCheckBox m_includeInput;
	private JLabel includeInput_label;
	JPanel includeInput_panel;
	private JCheckBox m_includeLog;
	private JLabel includeLog_label;
	JPanel includeLog_panel;
	private JCheckBox m_highThroughput;
	private JLabel highThroughput_label;
	JPanel highThroughput_panel;
	/**
	 * Chooser for the input column; its items are DataColumnSpec objects rebuilt on every load, so
	 * its contents depend on the current input table spec.
	 */
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;
	private JComboBox m_forceField_ComboBox;
	private JLabel m_forceField_lab;
	private JComboBox m_solvent_ComboBox;
	private JLabel m_solvent_lab;
	private JComboBox m_electrostatics_ComboBox;
	private JLabel m_electrostatics_lab;
	private JTextField m_dielectricConstant;
	private JLabel dielectricConstant_label;
	JPanel dielectricConstant_panel;
	private JComboBox m_chargeType_ComboBox;
	private JLabel m_chargeType_lab;
	private JComboBox m_cutoffType_ComboBox;
	private JLabel m_cutoffType_lab;
	private JTextField m_vanDerWaals;
	private JLabel vanDerWaals_label;
	JPanel vanDerWaals_panel;
	private JTextField m_electroCutoff;
	private JLabel electroCutoff_label;
	JPanel electroCutoff_panel;
	private JCheckBox m_suppressHBElectro;
	private JLabel suppressHBElectro_label;
	JPanel suppressHBElectro_panel;
	private JComboBox m_methodType_ComboBox;
	private JLabel m_methodType_lab;
	private JTextField m_numPreMinSteps;
	private JLabel numPreMinSteps_label;
	JPanel numPreMinSteps_panel;
	private JTextField m_numPostMinSteps;
	private JLabel numPostMinSteps_label;
	JPanel numPostMinSteps_panel;
	private JComboBox m_convergeOn_ComboBox;
	private JLabel m_convergeOn_lab;
	private JTextField m_convThreshold;
	private JLabel convThreshold_label;
	JPanel convThreshold_panel;
	private JTextField m_maxNumSearchMoves;
	private JLabel maxNumSearchMoves_label;
	JPanel maxNumSearchMoves_panel;
	private JCheckBox m_useStepsRotBond;
	private JLabel useStepsRotBond_label;
	JPanel useStepsRotBond_panel;
	private JTextField m_stepsRotBond;
	private JLabel stepsRotBond_label;
	JPanel stepsRotBond_panel;
	private JCheckBox m_saveAtMostConf;
	private JLabel saveAtMostConf_label;
	JPanel saveAtMostConf_panel;
	private JTextField m_maxNumConformers;
	private JLabel maxNumConformers_label;
	JPanel maxNumConformers_panel;
	private JCheckBox m_distinguishMirror;
	private JLabel distinguishMirror_label;
	JPanel distinguishMirror_panel;
	/**
	 * Rapid and Thorough radio buttons form one ButtonGroup; loadSettingsFrom keeps them and the
	 * search-mode combo in step with the stored search-mode string.
	 */
	private JRadioButton m_searchModeR;
	private JRadioButton m_searchModeT;
	private JComboBox m_searchMode_ComboBox;
	private JLabel m_searchMode_lab;
	private JComboBox m_amideTreatment_ComboBox;
	private JLabel m_amideTreatment_lab;
	private JCheckBox m_sampleRings;
	private JLabel sampleRings_label;
	JPanel sampleRings_panel;
	private JTextField m_maxRingConf;
	private JLabel maxRingConf_label;
	JPanel maxRingConf_panel;
	private JTextField m_energyWindow;
	private JLabel energyWindow_label;
	JPanel energyWindow_panel;
	private JComboBox m_compareConformersType_ComboBox;
	private JLabel m_compareConformersType_lab;
	private JTextField m_distCutoff;
	private JLabel distCutoff_label;
	JPanel distCutoff_panel;
	private JTextField m_maxTorsionAngle;
	private JLabel maxTorsionAngle_label;
	JPanel maxTorsionAngle_panel;
	private JTextField m_jobname;
	private JLabel jobname_label;
	JPanel jobname_panel;
	/**
	 * Host selection shown on the Job control tab; its state is saved and restored as a single
	 * host string under the "hostname" key.
	 */
	private MyHostChooserPanel m_hostname_multiChooserPanel;

	/**
	 * Three mutually exclusive output layouts, grouped in one ButtonGroup; loadSettingsFrom
	 * guarantees one is selected even when none was stored.
	 */
	private JRadioButton m_outputInclude;
	private JRadioButton m_outputUpdate;
	private JRadioButton m_outputJustOutput;

	/**
	 * topPanel is the Potential tab itself and panel is the vertical box inside it; panel's resize
	 * listener recomputes topPanel's margins.
	 */
	JPanel topPanel = null;
	JPanel panel = null;
	/**
	 * Flags read by the Potential tab's resize listener: whether a bottom margin is added, whether
	 * left/right margins are suppressed, and whether the top margin is forced to zero.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	String newline = System.getProperty("line.separator");

	/**
	 * Builds all widgets and tabs in one pass. Tab order comes from the addTab calls here:
	 * Potential first, then Mini and ConfGen, and finally Job control, which is removed and
	 * re-added so it ends up last.
	 */
	protected MMConfgenNodeDialog(String title) {
		topPanel = new JPanel();  
		panel = new JPanel();
		// Keeps the Potential content centred with empty margins whenever panel is resized. The
		// margins come from the gap between the tab's actual size and the content's preferred
		// size.
		panel.addComponentListener(new ComponentAdapter() {
			/**
			 * Make sure that the panel is surrounded by a reasonable border.
			 * @param e the <code>ComponentEvent</code> that occurred.
			 */
			@Override
			public void componentResized(ComponentEvent e) {
				// Worked example on a non-Windows host (div 2): tab 600x400 and content 500x300
				// give xdiff 100 and ydiff 100, so the top, left, right and bottom borders are
				// each 50. On Windows (div 4) each is 25.
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				int xdiff = tps.width-ps.width;
				int ydiff = tps.height-ps.height;
				// A larger divisor on Windows gives smaller margins there, so less of the gap
				// becomes border.
				int div = (MAEFileUtils.isWindows)?4:2 ;
				int botBorder = 0;
				// The bottom margin is taken before ydiff is clamped, so Math.max keeps it from
				// going negative when the content is taller than the tab.
				if(hasBorderOnBottom){
					botBorder = Math.max(ydiff, 0)/div;
				}
				// Negative gaps, where the content is bigger than the tab, become zero so
				// EmptyBorder never gets negative insets. hasNoTopBorder zeroes only the top
				// inset, because the bottom was already computed.
				if(hasNoTopBorder || (ydiff < 0))ydiff = 0;
				if(xdiff < 0)xdiff = 0;

				// Without side margins only the vertical insets are applied, and the content fills
				// the full tab width.
				if (hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff/div,0,botBorder,0));                	
				}
				else topPanel.setBorder(new EmptyBorder(ydiff/div,xdiff/div,botBorder,xdiff/div));
			}
		});

		// Zero border until the first resize event supplies real sizes.
		topPanel.setBorder(new EmptyBorder(0,0,0,0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// BorderLayout's "Center" constraint lets the vertical box take all space not claimed by
		// the border.
		topPanel.add("Center",panel);

		//and then connect the top box to a Potentialtab we'll name
		super.addTab("Potential",topPanel);

		// Row for the has-errors flag. Its checkbox state is loaded and saved under the model's
		// has-errors key.
		hasErrors_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		hasErrors_label = new JLabel("Has Errors");
		hasErrors_panel.add(hasErrors_label);
		m_hasErrors = new JCheckBox();
		hasErrors_panel.add(m_hasErrors);


		includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		includeInput_label = new JLabel("Include Input");
		includeInput_panel.add(includeInput_label);
		m_includeInput = new JCheckBox();
		includeInput_panel.add(m_includeInput);

		// The include-log row is the first row of the Potential box until the output-structure
		// panel is later inserted above it at index 0.
		includeLog_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		includeLog_label = new JLabel("Include Log in Output");
		includeLog_panel.add(includeLog_label);
		m_includeLog = new JCheckBox();
		includeLog_panel.add(m_includeLog);
		panel.add(includeLog_panel);
		
		// The high-throughput checkbox controls the include-log row: when it is ticked, that row
		// is cleared and disabled by the listener added further down and again in
		// loadSettingsFrom.
		highThroughput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		highThroughput_label = new JLabel("High-throughput mode");
		highThroughput_panel.add(highThroughput_label);
		m_highThroughput = new JCheckBox();
		highThroughput_panel.add(m_highThroughput);
		panel.add(highThroughput_panel);

		//column name
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		// The renderer displays DataColumnSpec items by column, so the combo can hold spec objects
		// rather than plain strings.
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		// The size bounds keep the column chooser between 100 and 200 pixels wide and 25 pixels
		// high.
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);

		panel.add(m_columnName_panel);			

		//string chooser
		JPanel m_forceField_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_forceField_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box forceField_fileBox = Box.createHorizontalBox();
		m_forceField_ComboBox = new JComboBox(MMConfgenNodeModel.m_allowedFFLDs.toArray());

		JPanel forceField_stringChooserLabelBox = new JPanel();
		forceField_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel forceField_fillP = new JPanel();

		forceField_stringChooserLabelBox.add(forceField_fillP);
		m_forceField_lab = new JLabel("Force field:");
		// Combo height follows the label: for a label 16 pixels tall the maximum size becomes
		// 500x22.
		int cbHeight_forceField = m_forceField_lab.getPreferredSize().height + 6;
		m_forceField_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,cbHeight_forceField));

		forceField_stringChooserLabelBox.add(m_forceField_lab);

		JPanel forceField_flowBox = new JPanel(new FlowLayout());
		forceField_flowBox.add(forceField_stringChooserLabelBox);
		forceField_flowBox.add(m_forceField_ComboBox);

		forceField_fileBox.add(forceField_flowBox);
		m_forceField_panel.add(forceField_fileBox);


		m_forceField_ComboBox.addFocusListener(new FocusAdapter() {

			/**
			 * Called when the component lost focus.
			 * @param e the <code>FocusEvent</code> that occurred.
			 */
			@Override
			public void focusLost(FocusEvent e) {  
			}

		} );


		Component editor_forceField = m_forceField_ComboBox.getEditor().getEditorComponent();
		if (editor_forceField instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_forceField).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) { }
				public void insertUpdate(DocumentEvent e) { }
				public void removeUpdate(DocumentEvent e) { }
			});
		}


		panel.add(m_forceField_panel);
		//string chooser
		JPanel m_solvent_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_solvent_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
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
		m_solvent_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,cbHeight_solvent));

		solvent_stringChooserLabelBox.add(m_solvent_lab);

		JPanel solvent_flowBox = new JPanel(new FlowLayout());
		solvent_flowBox.add(solvent_stringChooserLabelBox);
		solvent_flowBox.add(m_solvent_ComboBox);

		solvent_fileBox.add(solvent_flowBox);
		m_solvent_panel.add(solvent_fileBox);


		m_solvent_ComboBox.addFocusListener(new FocusAdapter() {

			/**
			 * Called when the component lost focus.
			 * @param e the <code>FocusEvent</code> that occurred.
			 */
			@Override
			public void focusLost(FocusEvent e) {  
			}

		} );


		Component editor_solvent = m_solvent_ComboBox.getEditor().getEditorComponent();
		if (editor_solvent instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_solvent).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) { }
				public void insertUpdate(DocumentEvent e) { }
				public void removeUpdate(DocumentEvent e) { }
			});
		}


		panel.add(m_solvent_panel);
		//string chooser
		JPanel m_electrostatics_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_electrostatics_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box electrostatics_fileBox = Box.createHorizontalBox();
		m_electrostatics_ComboBox = new JComboBox();
		m_electrostatics_ComboBox.setEditable(true);
		m_electrostatics_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel electrostatics_stringChooserLabelBox = new JPanel();
		electrostatics_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel electrostatics_fillP = new JPanel();

		electrostatics_stringChooserLabelBox.add(electrostatics_fillP);
		m_electrostatics_lab = new JLabel("Electrostatic Treatment:");
		int cbHeight_electrostatics = m_electrostatics_lab.getPreferredSize().height + 6;
		m_electrostatics_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,cbHeight_electrostatics));

		electrostatics_stringChooserLabelBox.add(m_electrostatics_lab);

		JPanel electrostatics_flowBox = new JPanel(new FlowLayout());
		electrostatics_flowBox.add(electrostatics_stringChooserLabelBox);
		electrostatics_flowBox.add(m_electrostatics_ComboBox);

		electrostatics_fileBox.add(electrostatics_flowBox);
		m_electrostatics_panel.add(electrostatics_fileBox);


		m_electrostatics_ComboBox.addFocusListener(new FocusAdapter() {

			/**
			 * Called when the component lost focus.
			 * @param e the <code>FocusEvent</code> that occurred.
			 */
			@Override
			public void focusLost(FocusEvent e) {  
			}

		} );


		Component editor_electrostatics = m_electrostatics_ComboBox.getEditor().getEditorComponent();
		if (editor_electrostatics instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_electrostatics).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) { }
				public void insertUpdate(DocumentEvent e) { }
				public void removeUpdate(DocumentEvent e) { }
			});
		}


		panel.add(m_electrostatics_panel);
		// Dielectric constant is kept as raw text; it is saved exactly as typed, with no parsing
		// in this dialog.
		dielectricConstant_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		dielectricConstant_label = new JLabel("Dielectric Constant");
		dielectricConstant_panel.add(dielectricConstant_label);
		m_dielectricConstant = new JTextField(15);
		dielectricConstant_panel.add(m_dielectricConstant);

		panel.add(dielectricConstant_panel);

		//string chooser
		JPanel m_chargeType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_chargeType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box chargeType_fileBox = Box.createHorizontalBox();
		m_chargeType_ComboBox = new JComboBox();
		m_chargeType_ComboBox.setEditable(true);
		m_chargeType_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel chargeType_stringChooserLabelBox = new JPanel();
		chargeType_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel chargeType_fillP = new JPanel();

		chargeType_stringChooserLabelBox.add(chargeType_fillP);
		m_chargeType_lab = new JLabel("Charges from:");
		int cbHeight_chargeType = m_chargeType_lab.getPreferredSize().height + 6;
		m_chargeType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,cbHeight_chargeType));

		chargeType_stringChooserLabelBox.add(m_chargeType_lab);

		JPanel chargeType_flowBox = new JPanel(new FlowLayout());
		chargeType_flowBox.add(chargeType_stringChooserLabelBox);
		chargeType_flowBox.add(m_chargeType_ComboBox);

		chargeType_fileBox.add(chargeType_flowBox);
		m_chargeType_panel.add(chargeType_fileBox);


		m_chargeType_ComboBox.addFocusListener(new FocusAdapter() {

			/**
			 * Called when the component lost focus.
			 * @param e the <code>FocusEvent</code> that occurred.
			 */
			@Override
			public void focusLost(FocusEvent e) {  
			}

		} );


		Component editor_chargeType = m_chargeType_ComboBox.getEditor().getEditorComponent();
		if (editor_chargeType instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_chargeType).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) { }
				public void insertUpdate(DocumentEvent e) { }
				public void removeUpdate(DocumentEvent e) { }
			});
		}


		panel.add(m_chargeType_panel);
		//string chooser
		JPanel m_cutoffType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_cutoffType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box cutoffType_fileBox = Box.createHorizontalBox();
		m_cutoffType_ComboBox = new JComboBox();
		m_cutoffType_ComboBox.setEditable(true);
		m_cutoffType_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel cutoffType_stringChooserLabelBox = new JPanel();
		cutoffType_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel cutoffType_fillP = new JPanel();

		cutoffType_stringChooserLabelBox.add(cutoffType_fillP);
		m_cutoffType_lab = new JLabel("Cutoff:");
		int cbHeight_cutoffType = m_cutoffType_lab.getPreferredSize().height + 6;
		m_cutoffType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,cbHeight_cutoffType));

		cutoffType_stringChooserLabelBox.add(m_cutoffType_lab);

		JPanel cutoffType_flowBox = new JPanel(new FlowLayout());
		cutoffType_flowBox.add(cutoffType_stringChooserLabelBox);
		cutoffType_flowBox.add(m_cutoffType_ComboBox);

		cutoffType_fileBox.add(cutoffType_flowBox);
		m_cutoffType_panel.add(cutoffType_fileBox);


		m_cutoffType_ComboBox.addFocusListener(new FocusAdapter() {

			/**
			 * Called when the component lost focus.
			 * @param e the <code>FocusEvent</code> that occurred.
			 */
			@Override
			public void focusLost(FocusEvent e) {  
			}

		} );


		Component editor_cutoffType = m_cutoffType_ComboBox.getEditor().getEditorComponent();
		if (editor_cutoffType instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_cutoffType).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) { }
				public void insertUpdate(DocumentEvent e) { }
				public void removeUpdate(DocumentEvent e) { }
			});
		}


		panel.add(m_cutoffType_panel);
		// Van der Waals cutoff field; it is editable only while the cutoff type is "User-defined".
		vanDerWaals_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		vanDerWaals_label = new JLabel("Van der Waals:");
		vanDerWaals_panel.add(vanDerWaals_label);
		m_vanDerWaals = new JTextField(15);
		vanDerWaals_panel.add(m_vanDerWaals);

		panel.add(vanDerWaals_panel);
		// Electrostatic cutoff field, governed by the same cutoff-type rule as the van der Waals
		// field.
		electroCutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		electroCutoff_label = new JLabel("Electrostatic:");
		electroCutoff_panel.add(electroCutoff_label);
		m_electroCutoff = new JTextField(15);
		electroCutoff_panel.add(m_electroCutoff);

		panel.add(electroCutoff_panel);
		suppressHBElectro_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		suppressHBElectro_label = new JLabel("Suppress hydrogen bonding electrostatics");
		suppressHBElectro_panel.add(suppressHBElectro_label);
		m_suppressHBElectro = new JCheckBox();
		suppressHBElectro_panel.add(m_suppressHBElectro);

		panel.add(suppressHBElectro_panel);

		//string chooser
		JPanel m_methodType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_methodType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box methodType_fileBox = Box.createHorizontalBox();
		m_methodType_ComboBox = new JComboBox();
		m_methodType_ComboBox.setEditable(true);
		m_methodType_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel methodType_stringChooserLabelBox = new JPanel();
		methodType_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel methodType_fillP = new JPanel();

		methodType_stringChooserLabelBox.add(methodType_fillP);
		m_methodType_lab = new JLabel("Method:");
		int cbHeight_methodType = m_methodType_lab.getPreferredSize().height + 6;
		m_methodType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,cbHeight_methodType));

		methodType_stringChooserLabelBox.add(m_methodType_lab);

		JPanel methodType_flowBox = new JPanel(new FlowLayout());
		methodType_flowBox.add(methodType_stringChooserLabelBox);
		methodType_flowBox.add(m_methodType_ComboBox);

		methodType_fileBox.add(methodType_flowBox);
		m_methodType_panel.add(methodType_fileBox);


		m_methodType_ComboBox.addFocusListener(new FocusAdapter() {

			/**
			 * Called when the component lost focus.
			 * @param e the <code>FocusEvent</code> that occurred.
			 */
			@Override
			public void focusLost(FocusEvent e) {  
			}

		} );


		Component editor_methodType = m_methodType_ComboBox.getEditor().getEditorComponent();
		if (editor_methodType instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_methodType).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) { }
				public void insertUpdate(DocumentEvent e) { }
				public void removeUpdate(DocumentEvent e) { }
			});
		}


		// Pre- and post-minimization iteration counts; both rows are later grouped under a
		// "Maximum number of iterations" titled box on the Mini tab.
		numPreMinSteps_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		numPreMinSteps_label = new JLabel("Pre-minimization of input structures");
		numPreMinSteps_panel.add(numPreMinSteps_label);
		m_numPreMinSteps = new JTextField(15);
		numPreMinSteps_panel.add(m_numPreMinSteps);

		numPostMinSteps_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		numPostMinSteps_label = new JLabel("Post-minimization of generated structures");
		numPostMinSteps_panel.add(numPostMinSteps_label);
		m_numPostMinSteps = new JTextField(15);
		numPostMinSteps_panel.add(m_numPostMinSteps);

		//string chooser
		JPanel m_convergeOn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_convergeOn_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box convergeOn_fileBox = Box.createHorizontalBox();
		m_convergeOn_ComboBox = new JComboBox();
		m_convergeOn_ComboBox.setEditable(true);
		m_convergeOn_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel convergeOn_stringChooserLabelBox = new JPanel();
		convergeOn_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel convergeOn_fillP = new JPanel();

		convergeOn_stringChooserLabelBox.add(convergeOn_fillP);
		m_convergeOn_lab = new JLabel("Converge on:");
		int cbHeight_convergeOn = m_convergeOn_lab.getPreferredSize().height + 6;
		m_convergeOn_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,cbHeight_convergeOn));

		convergeOn_stringChooserLabelBox.add(m_convergeOn_lab);

		JPanel convergeOn_flowBox = new JPanel(new FlowLayout());
		convergeOn_flowBox.add(convergeOn_stringChooserLabelBox);
		convergeOn_flowBox.add(m_convergeOn_ComboBox);

		convergeOn_fileBox.add(convergeOn_flowBox);
		m_convergeOn_panel.add(convergeOn_fileBox);


		m_convergeOn_ComboBox.addFocusListener(new FocusAdapter() {

			/**
			 * Called when the component lost focus.
			 * @param e the <code>FocusEvent</code> that occurred.
			 */
			@Override
			public void focusLost(FocusEvent e) {  
			}

		} );


		Component editor_convergeOn = m_convergeOn_ComboBox.getEditor().getEditorComponent();
		if (editor_convergeOn instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_convergeOn).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) { }
				public void insertUpdate(DocumentEvent e) { }
				public void removeUpdate(DocumentEvent e) { }
			});
		}


		convThreshold_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		convThreshold_label = new JLabel("Convergence threshold");
		convThreshold_panel.add(convThreshold_label);
		m_convThreshold = new JTextField(15);
		convThreshold_panel.add(m_convThreshold);

		// Text for the search-move limit on the ConfGen tab; it is stored as typed under the
		// model's max-search-moves key.
		maxNumSearchMoves_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		maxNumSearchMoves_label = new JLabel("Maximum number of conformations returned:");
		maxNumSearchMoves_panel.add(maxNumSearchMoves_label);
		m_maxNumSearchMoves = new JTextField(15);
		maxNumSearchMoves_panel.add(m_maxNumSearchMoves);

		// The row starts as label then checkbox. The constructor later moves the label after the
		// checkbox and nests the steps field row after it.
		useStepsRotBond_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		useStepsRotBond_label = new JLabel("Use");
		useStepsRotBond_panel.add(useStepsRotBond_label);
		m_useStepsRotBond = new JCheckBox();
		useStepsRotBond_panel.add(m_useStepsRotBond);

		stepsRotBond_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		stepsRotBond_label = new JLabel(" steps per rotatable bond");
		stepsRotBond_panel.add(stepsRotBond_label);
		m_stepsRotBond = new JTextField(15);
		stepsRotBond_panel.add(m_stepsRotBond);

		// Row for the "save at most" flag, rearranged like the steps-per-bond row so the count
		// field and its trailing label follow the checkbox.
		saveAtMostConf_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		saveAtMostConf_label = new JLabel("Save at most");
		saveAtMostConf_panel.add(saveAtMostConf_label);
		m_saveAtMostConf = new JCheckBox();
		saveAtMostConf_panel.add(m_saveAtMostConf);

		maxNumConformers_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		maxNumConformers_label = new JLabel("conformations per ligand");
		maxNumConformers_panel.add(maxNumConformers_label);
		m_maxNumConformers = new JTextField(15);
		maxNumConformers_panel.add(m_maxNumConformers);

		distinguishMirror_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		distinguishMirror_label = new JLabel("Distinguish mirror-image conformations");
		distinguishMirror_panel.add(distinguishMirror_label);
		m_distinguishMirror = new JCheckBox();
		distinguishMirror_panel.add(m_distinguishMirror);

		// Radio buttons for the search mode; together they carry the rapid/thorough choice
		// alongside two separate boolean settings.
		m_searchModeR = new JRadioButton("Rapid");
		m_searchModeT = new JRadioButton("Thorough");

		//string chooser
		JPanel m_searchMode_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_searchMode_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box searchMode_fileBox = Box.createHorizontalBox();
		m_searchMode_ComboBox = new JComboBox();
		m_searchMode_ComboBox.setEditable(true);
		m_searchMode_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel searchMode_stringChooserLabelBox = new JPanel();
		searchMode_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel searchMode_fillP = new JPanel();

		searchMode_stringChooserLabelBox.add(searchMode_fillP);
		m_searchMode_lab = new JLabel("Search mode:");
		int cbHeight_searchMode = m_searchMode_lab.getPreferredSize().height + 6;
		m_searchMode_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,cbHeight_searchMode));

		searchMode_stringChooserLabelBox.add(m_searchMode_lab);

		JPanel searchMode_flowBox = new JPanel(new FlowLayout());
		searchMode_flowBox.add(searchMode_stringChooserLabelBox);
		searchMode_flowBox.add(m_searchMode_ComboBox);

		searchMode_fileBox.add(searchMode_flowBox);
		m_searchMode_panel.add(searchMode_fileBox);


		m_searchMode_ComboBox.addFocusListener(new FocusAdapter() {

			/**
			 * Called when the component lost focus.
			 * @param e the <code>FocusEvent</code> that occurred.
			 */
			@Override
			public void focusLost(FocusEvent e) {  
			}

		} );


		Component editor_searchMode = m_searchMode_ComboBox.getEditor().getEditorComponent();
		if (editor_searchMode instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_searchMode).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) { }
				public void insertUpdate(DocumentEvent e) { }
				public void removeUpdate(DocumentEvent e) { }
			});
		}


		//string chooser
		JPanel m_amideTreatment_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_amideTreatment_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box amideTreatment_fileBox = Box.createHorizontalBox();
		m_amideTreatment_ComboBox = new JComboBox();
		m_amideTreatment_ComboBox.setEditable(true);
		m_amideTreatment_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel amideTreatment_stringChooserLabelBox = new JPanel();
		amideTreatment_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel amideTreatment_fillP = new JPanel();

		amideTreatment_stringChooserLabelBox.add(amideTreatment_fillP);
		m_amideTreatment_lab = new JLabel("Amide bond treatment:");
		int cbHeight_amideTreatment = m_amideTreatment_lab.getPreferredSize().height + 6;
		m_amideTreatment_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,cbHeight_amideTreatment));

		amideTreatment_stringChooserLabelBox.add(m_amideTreatment_lab);

		JPanel amideTreatment_flowBox = new JPanel(new FlowLayout());
		amideTreatment_flowBox.add(amideTreatment_stringChooserLabelBox);
		amideTreatment_flowBox.add(m_amideTreatment_ComboBox);

		amideTreatment_fileBox.add(amideTreatment_flowBox);
		m_amideTreatment_panel.add(amideTreatment_fileBox);


		m_amideTreatment_ComboBox.addFocusListener(new FocusAdapter() {

			/**
			 * Called when the component lost focus.
			 * @param e the <code>FocusEvent</code> that occurred.
			 */
			@Override
			public void focusLost(FocusEvent e) {  
			}

		} );


		Component editor_amideTreatment = m_amideTreatment_ComboBox.getEditor().getEditorComponent();
		if (editor_amideTreatment instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_amideTreatment).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) { }
				public void insertUpdate(DocumentEvent e) { }
				public void removeUpdate(DocumentEvent e) { }
			});
		}


		// Ring sampling flag and the maximum ring-conformation count that follows it on the
		// ConfGen tab.
		sampleRings_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		sampleRings_label = new JLabel("Sample rings");
		sampleRings_panel.add(sampleRings_label);
		m_sampleRings = new JCheckBox();
		sampleRings_panel.add(m_sampleRings);

		maxRingConf_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		maxRingConf_label = new JLabel("Maximum ring conformations");
		maxRingConf_panel.add(maxRingConf_label);
		m_maxRingConf = new JTextField(15);
		maxRingConf_panel.add(m_maxRingConf);

		// Energy window field; a " kJ/mol" unit label is appended after it when the ConfGen tab is
		// assembled.
		energyWindow_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		energyWindow_label = new JLabel("Energy window for saving conformations");
		energyWindow_panel.add(energyWindow_label);
		m_energyWindow = new JTextField(15);
		energyWindow_panel.add(m_energyWindow);

		//string chooser
		JPanel m_compareConformersType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_compareConformersType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box compareConformersType_fileBox = Box.createHorizontalBox();
		m_compareConformersType_ComboBox = new JComboBox();
		m_compareConformersType_ComboBox.setEditable(true);
		m_compareConformersType_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel compareConformersType_stringChooserLabelBox = new JPanel();
		compareConformersType_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel compareConformersType_fillP = new JPanel();

		compareConformersType_stringChooserLabelBox.add(compareConformersType_fillP);
		m_compareConformersType_lab = new JLabel("Compare conformers by:");
		int cbHeight_compareConformersType = m_compareConformersType_lab.getPreferredSize().height + 6;
		m_compareConformersType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,cbHeight_compareConformersType));

		compareConformersType_stringChooserLabelBox.add(m_compareConformersType_lab);

		JPanel compareConformersType_flowBox = new JPanel(new FlowLayout());
		compareConformersType_flowBox.add(compareConformersType_stringChooserLabelBox);
		compareConformersType_flowBox.add(m_compareConformersType_ComboBox);

		compareConformersType_fileBox.add(compareConformersType_flowBox);
		m_compareConformersType_panel.add(compareConformersType_fileBox);


		m_compareConformersType_ComboBox.addFocusListener(new FocusAdapter() {

			/**
			 * Called when the component lost focus.
			 * @param e the <code>FocusEvent</code> that occurred.
			 */
			@Override
			public void focusLost(FocusEvent e) {  
			}

		} );


		Component editor_compareConformersType = m_compareConformersType_ComboBox.getEditor().getEditorComponent();
		if (editor_compareConformersType instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_compareConformersType).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) { }
				public void insertUpdate(DocumentEvent e) { }
				public void removeUpdate(DocumentEvent e) { }
			});
		}


		// Distance cutoff field; an angstrom-sign label is appended after it later.
		distCutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		distCutoff_label = new JLabel("Distance cutoff for redundant conformers");
		distCutoff_panel.add(distCutoff_label);
		m_distCutoff = new JTextField(15);
		distCutoff_panel.add(m_distCutoff);

		// Torsion-angle limit field, enabled only when comparison includes polar hydrogens.
		maxTorsionAngle_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		maxTorsionAngle_label = new JLabel("Maximum torsional angle difference for polar H's");
		maxTorsionAngle_panel.add(maxTorsionAngle_label);
		m_maxTorsionAngle = new JTextField(15);
		maxTorsionAngle_panel.add(m_maxTorsionAngle);

		// Job name text, saved and loaded under the model's job-name key.
		jobname_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		jobname_label = new JLabel("Job Name");
		jobname_panel.add(jobname_label);
		m_jobname = new JTextField(15);
		jobname_panel.add(m_jobname);

		// host chooser
		m_hostname_multiChooserPanel = new MyHostChooserPanel();
		// The chooser starts on the default host; loadSettingsFrom replaces this with the stored
		// host string.
		m_hostname_multiChooserPanel.updateToDefaultHost();
		JPanel hostname_panel = new JPanel(new BorderLayout());
		hostname_panel.add("Center",m_hostname_multiChooserPanel);
		//and then connect the host chooser to a Job control tab
		super.addTab("Job control",hostname_panel);


		m_outputInclude = new JRadioButton("Input plus Output");
		m_outputUpdate = new JRadioButton("Output replaces Input");
		m_outputJustOutput = new JRadioButton("Output only");



		// The choosers are now fixed to non-editable, so only listed items can be selected and
		// saving reads getSelectedItem rather than the editor.
		m_solvent_ComboBox.setEditable(false);

		m_amideTreatment_ComboBox.setEditable(false);


		m_chargeType_ComboBox.setEditable(false);


		// Narrows numeric fields from the 15 columns they were created with to 6.
		m_maxNumConformers.setColumns(6);

		m_distCutoff.setColumns(6);

		m_energyWindow.setColumns(6);

		m_numPreMinSteps.setColumns(6);

		m_numPostMinSteps.setColumns(6);

		m_electrostatics_ComboBox.setEditable(false);

		m_chargeType_ComboBox.setEditable(false);

		m_dielectricConstant.setColumns(6);

		m_vanDerWaals.setColumns(6);

		m_electroCutoff.setColumns(6);

		ActionListener al = null;
		m_cutoffType_ComboBox.setEditable(false);
		// Keeps the cutoff fields consistent with the cutoff type. Only "User-defined" enables
		// them. Normal writes 7.0 and 12.0, Extended writes 8.0 and 20.0, and None writes 0.0 and
		// 0.0. User-defined leaves the current text for editing. JComboBox.setSelectedItem fires
		// this listener too, so programmatic selections also overwrite the text.
		m_cutoffType_ComboBox.addActionListener(al = 
				new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				boolean ud = m_cutoffType_ComboBox.getSelectedItem().equals("User-defined");
				m_vanDerWaals.setEnabled(ud);
				m_electroCutoff.setEnabled(ud);
				if (m_cutoffType_ComboBox.getSelectedItem().equals("Normal")) {
					m_vanDerWaals.setText("7.0");
					m_electroCutoff.setText("12.0");
				} else if (m_cutoffType_ComboBox.getSelectedItem().equals("None")) {
					m_vanDerWaals.setText("0.0");
					m_electroCutoff.setText("0.0");
				} else if (m_cutoffType_ComboBox.getSelectedItem().equals("Extended")) {
					m_vanDerWaals.setText("8.0");
					m_electroCutoff.setText("20.0");
				}
			}
		});

		// Grouping makes the three output options mutually exclusive.
		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(m_outputInclude);
		bg2.add(m_outputUpdate);
		bg2.add(m_outputJustOutput);


		//place the radio buttons into a panel
		JPanel outputPanel = new JPanel();
		Border border2 =
				BorderFactory.createTitledBorder(
						" Output Column Structure ");
		outputPanel.setBorder(border2);

		//specify the layout manager with nice spacing
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gridbag = new GridBagLayout();
		outputPanel.setLayout(gridbag);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		// setConstraints stores a copy of c, so the one constraints object can be changed and
		// reused for every component that follows.
		gridbag.setConstraints(m_outputInclude, c);
		outputPanel.add(m_outputInclude);
		JLabel dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		outputPanel.add(dummyLabel); // slop label. needed for horizontal resizing

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputUpdate, c);
		outputPanel.add(m_outputUpdate); 
		dummyLabel = new JLabel(""); // slop label. needed for horizontal resizing
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		outputPanel.add(dummyLabel);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputJustOutput, c);
		outputPanel.add(m_outputJustOutput); 
		dummyLabel = new JLabel(""); // slop label. needed for horizontal resizing
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		outputPanel.add(dummyLabel);



		// Index 0 puts the output box at the very top of the Potential tab, above rows added
		// earlier.
		panel.add(outputPanel, 0);





		// Mini tab: an outer BorderLayout panel whose empty border keeps the vertical box centred.
		final JPanel minitopPanel = new JPanel();
		final JPanel miniPanel = new JPanel();
		// Splits the size gap evenly on all sides. For example, a 600x400 tab with 400x200
		// preferred content gets 100 on each side, and the gaps are not clamped here.
		miniPanel.addComponentListener(new ComponentAdapter() {
			/**
			 * Make sure that the panel is surrounded by a reasonable border.
			 * @param e the <code>ComponentEvent</code> that occurred.
			 */
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension ps = miniPanel.getPreferredSize();
				Dimension tps = minitopPanel.getSize();
				int xdiff = tps.width-ps.width;
				int ydiff = tps.height-ps.height;
				minitopPanel.setBorder(new EmptyBorder(ydiff /2,xdiff/2,ydiff/2,xdiff/2));
			}
		});
		minitopPanel.setBorder(new EmptyBorder(0,0,0,0));
		minitopPanel.setLayout(new BorderLayout());
		miniPanel.setLayout(new BoxLayout(miniPanel, BoxLayout.Y_AXIS));
		minitopPanel.add("Center",miniPanel);

		//and then connect the top box to a minitab we'll name
		super.addTab("Mini", minitopPanel);


		m_methodType_ComboBox.setEditable(false);

		m_convergeOn_ComboBox.setEditable(false);

		m_convThreshold.setColumns(6);

		miniPanel.add(m_methodType_panel);

		JPanel maxNumIterationsPanel = new JPanel();
		maxNumIterationsPanel.setLayout(new BoxLayout(maxNumIterationsPanel, BoxLayout.Y_AXIS));
		maxNumIterationsPanel.setBorder( BorderFactory.createTitledBorder( " Maximum number of iterations " ) );
		maxNumIterationsPanel.add(numPreMinSteps_panel);
		maxNumIterationsPanel.add(numPostMinSteps_panel);
		miniPanel.add(maxNumIterationsPanel);
		miniPanel.add(m_convergeOn_panel);
		miniPanel.add(convThreshold_panel);


		// ConfGen tab, built like the Mini tab with the same centring resize listener.
		final JPanel ltSearchtopPanel = new JPanel();
		final JPanel ltSearchPanel = new JPanel();
		ltSearchPanel.addComponentListener(new ComponentAdapter() {
			/**
			 * Make sure that the panel is surrounded by a reasonable border.
			 * @param e the <code>ComponentEvent</code> that occurred.
			 */
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension ps = ltSearchPanel.getPreferredSize();
				Dimension tps = ltSearchtopPanel.getSize();
				int xdiff = tps.width-ps.width;
				int ydiff = tps.height-ps.height;
				ltSearchtopPanel.setBorder(new EmptyBorder(ydiff /2,xdiff/2,ydiff/2,xdiff/2));
			}
		});
		ltSearchtopPanel.setBorder(new EmptyBorder(0,0,0,0));
		ltSearchtopPanel.setLayout(new BorderLayout());
		ltSearchPanel.setLayout(new BoxLayout(ltSearchPanel, BoxLayout.Y_AXIS));
		ltSearchtopPanel.add("Center",ltSearchPanel);

		//and then connect the top box to a ConfGentab we'll name
		super.addTab("ConfGen", ltSearchtopPanel);


		// Narrows the ConfGen numeric fields to 6 columns.
		m_maxNumSearchMoves.setColumns(6);

		m_stepsRotBond.setColumns(6);

		ltSearchPanel.add(maxNumSearchMoves_panel);
		// Removing and re-adding a component appends it to the end. The row therefore becomes
		// checkbox, "Use", count field, " steps per rotatable bond", read as "[x] Use [100] steps
		// per rotatable bond".
		useStepsRotBond_panel.remove(useStepsRotBond_label);
		useStepsRotBond_panel.add(useStepsRotBond_label);
		useStepsRotBond_panel.add(stepsRotBond_panel);
		stepsRotBond_panel.remove(stepsRotBond_label);
		stepsRotBond_panel.add(stepsRotBond_label);


		ltSearchPanel.add(useStepsRotBond_panel);
		// The count fields follow their checkboxes. A ChangeListener also fires on rollover and
		// press, but it only reapplies the same enabled state.
		m_saveAtMostConf.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				m_maxNumConformers.setEnabled(m_saveAtMostConf.isSelected());
			}
		});
		m_useStepsRotBond.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				m_stepsRotBond.setEnabled(m_useStepsRotBond.isSelected());
			}
		});
		// Same reordering as above, producing "[x] Save at most [1000] conformations per ligand".
		saveAtMostConf_panel.remove(saveAtMostConf_label);
		saveAtMostConf_panel.add(saveAtMostConf_label);
		maxNumConformers_panel.remove(maxNumConformers_label);
		maxNumConformers_panel.add(maxNumConformers_label);
		saveAtMostConf_panel.add(maxNumConformers_panel);


		ltSearchPanel.add(saveAtMostConf_panel);
		// Moves the label after the checkbox so this row matches the other ConfGen checkbox rows.
		distinguishMirror_panel.remove(distinguishMirror_label);
		distinguishMirror_panel.add(distinguishMirror_label);

		ltSearchPanel.add(distinguishMirror_panel);


		// Grouping ensures at most one of Rapid and Thorough is selected at a time.
		ButtonGroup bg = new ButtonGroup();
		bg.add(m_searchModeR);
		bg.add(m_searchModeT);


		//place the radio buttons into a panel
		JPanel searchModePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		searchModePanel.add(new JLabel("Search mode:"));
		searchModePanel.add(m_searchModeR);
		searchModePanel.add(m_searchModeT);
		ltSearchPanel.add(searchModePanel);


		ltSearchPanel.add(m_amideTreatment_panel);
		// Checkbox first, label second, as in the other ConfGen checkbox rows.
		sampleRings_panel.remove(sampleRings_label);
		sampleRings_panel.add(sampleRings_label);

		ltSearchPanel.add(sampleRings_panel);


		m_maxRingConf.setColumns(6);

		ltSearchPanel.add(maxRingConf_panel);
		// Unit labels are appended after the field, so they appear to the right of the number.
		energyWindow_panel.add(new JLabel(" kJ/mol"));

		ltSearchPanel.add(energyWindow_panel);


		m_compareConformersType_ComboBox.setEditable(false);

		ltSearchPanel.add(m_compareConformersType_panel);
		// Maps the comparison rule to field availability: None disables both fields, "Heavy atoms"
		// enables only the distance cutoff, and "Heavy atoms plus polar hydrogens" enables both.
		// Any other value leaves the enabled states as they were.
		m_compareConformersType_ComboBox.addActionListener(al = 
				new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				if (m_compareConformersType_ComboBox.getSelectedItem().equals("None")) {
					m_distCutoff.setEnabled(false);
					m_maxTorsionAngle.setEnabled(false);
				} else if (m_compareConformersType_ComboBox.getSelectedItem().equals("Heavy atoms")) {
					m_distCutoff.setEnabled(true);
					m_maxTorsionAngle.setEnabled(false);
				} else if (m_compareConformersType_ComboBox.getSelectedItem().equals("Heavy atoms plus polar hydrogens")) {
					m_distCutoff.setEnabled(true);
					m_maxTorsionAngle.setEnabled(true);
				}
			}
		});
		distCutoff_panel.add(new JLabel("\u00C5"));

		ltSearchPanel.add(distCutoff_panel);


		m_maxTorsionAngle.setColumns(6);

		maxTorsionAngle_panel.add(new JLabel("Degrees"));

		ltSearchPanel.add(maxTorsionAngle_panel);


		// Removing and re-adding the Job control tab moves it after Mini and ConfGen, since addTab
		// appends.
		super.removeTab("Job control");
		super.addTab("Job control",hostname_panel);


		// Ticking high-throughput clears and disables the include-log checkbox and dims its label.
		// Unticking re-enables them but does not restore the previous tick.
		m_highThroughput.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean highThroughput = m_highThroughput.isSelected();
				if(highThroughput) {
					m_includeLog.setSelected(false);
				}
				m_includeLog.setEnabled(!highThroughput);
				includeLog_label.setEnabled(!highThroughput);
			}
		});

		// Choices are added after the listeners are attached. These lists must exist before
		// loadSettingsFrom runs, because non-editable combos ignore setSelectedItem for values not
		// in their list.
		m_solvent_ComboBox.addItem("None");
		m_solvent_ComboBox.addItem("CHCl3");
		m_solvent_ComboBox.addItem("Water");
		m_solvent_ComboBox.addItem("Octanol");
		m_electrostatics_ComboBox.addItem("Constant dielectric");
		m_electrostatics_ComboBox.addItem("Distance-dependent");
		m_electrostatics_ComboBox.addItem("Force field defined");
		m_chargeType_ComboBox.addItem("Force field");
		m_chargeType_ComboBox.addItem("Structure File");
		m_cutoffType_ComboBox.addItem("Normal");
		m_cutoffType_ComboBox.addItem("Extended");
		m_cutoffType_ComboBox.addItem("None");
		m_cutoffType_ComboBox.addItem("User-defined");
		m_methodType_ComboBox.addItem("PRCG");
		m_methodType_ComboBox.addItem("TNCG");
		m_methodType_ComboBox.addItem("OSVM");
		m_methodType_ComboBox.addItem("SD");
		m_methodType_ComboBox.addItem("FMNR");
		m_methodType_ComboBox.addItem("LBFGS");
		m_methodType_ComboBox.addItem("Optimal");
		m_convergeOn_ComboBox.addItem("Gradient");
		m_convergeOn_ComboBox.addItem("Energy");
		m_convergeOn_ComboBox.addItem("Movement");
		m_convergeOn_ComboBox.addItem("Nothing");
		m_searchMode_ComboBox.addItem("rapid");
		m_searchMode_ComboBox.addItem("thorough");
		m_amideTreatment_ComboBox.addItem("Vary amide bond conformation");
		m_amideTreatment_ComboBox.addItem("Retain original amide bond conformation");
		m_amideTreatment_ComboBox.addItem("Set amide bond conformation to trans");
		m_compareConformersType_ComboBox.addItem("None");
		m_compareConformersType_ComboBox.addItem("Heavy atoms");
		m_compareConformersType_ComboBox.addItem("Heavy atoms plus polar hydrogens");

		// Restores defaults for every option. High-throughput is set on, so include-log is
		// explicitly disabled, because setSelected does not fire the action listener. Selecting
		// "Normal" cutoff fires that combo's listener, which writes the same 7.0 and 12.0 set
		// next. The search mode is carried by the Rapid radio button, and its combo is blanked.
		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_hasErrors.setSelected(false);
				m_includeInput.setSelected(false);
				m_includeLog.setSelected(false);
				m_highThroughput.setSelected(true);
				m_includeLog.setEnabled(false);
				includeLog_label.setEnabled(false);
				m_forceField_ComboBox.setSelectedItem("OPLS_2005");
				m_solvent_ComboBox.setSelectedItem("None");
				m_electrostatics_ComboBox.setSelectedItem("Distance-dependent");
				m_dielectricConstant.setText("4.0");
				m_chargeType_ComboBox.setSelectedItem("Force field");
				m_cutoffType_ComboBox.setSelectedItem("Normal");
				m_vanDerWaals.setText("7.0");
				m_electroCutoff.setText("12.0");
				m_suppressHBElectro.setSelected(true);
				m_methodType_ComboBox.setSelectedItem("TNCG");
				m_numPreMinSteps.setText("100");
				m_numPostMinSteps.setText("50");
				m_convergeOn_ComboBox.setSelectedItem("Gradient");
				m_convThreshold.setText("0.0500");
				m_maxNumSearchMoves.setText("1000");
				m_useStepsRotBond.setSelected(true);
				m_stepsRotBond.setText("100");
				m_saveAtMostConf.setSelected(true);
				m_maxNumConformers.setText("1000");
				m_distinguishMirror.setSelected(true);
				m_searchModeR.setSelected(true);
				m_searchModeT.setSelected(false);
				m_searchMode_ComboBox.setSelectedItem("");
				m_amideTreatment_ComboBox.setSelectedItem("Vary amide bond conformation");
				m_sampleRings.setSelected(true);
				m_maxRingConf.setText("16");
				m_energyWindow.setText("25.0");
				m_compareConformersType_ComboBox.setSelectedItem("Heavy atoms plus polar hydrogens");
				m_distCutoff.setText("0.50");
				m_maxTorsionAngle.setText("60.0");
				m_jobname.setText("");
				m_outputInclude.setSelected(false);
				m_outputUpdate.setSelected(true);
				m_outputJustOutput.setSelected(false);

			}});
		// The reset button is wrapped in a right-aligned FlowLayout panel.
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
	}

	/**
	 * Settings and specs captured at load time. saveSettingsTo copies _settings first, so keys
	 * this dialog never writes are passed through unchanged.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	/** {@inheritDoc} */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {


		// Keeps references for saveSettingsTo; until the first load both stay null and saving
		// writes only the widget-backed keys.
		_settings = settings;
		_specs = specs;

		// KNIME's getBoolean and getString throw InvalidSettingsException for a missing key. The
		// first missing key aborts the remaining assignments, leaving later widgets with their
		// previous values, and skips the tab check at the end.
		try{

			m_hasErrors.setSelected(settings.getBoolean(MMConfgenNodeModel.CFG_HAS_ERRORS));
			m_includeInput.setSelected(settings.getBoolean(MMConfgenNodeModel.CFG_INCLUDE_INPUT));
			m_includeLog.setSelected(settings.getBoolean(MMConfgenNodeModel.CFG_INCLUDE_LOG));
			m_highThroughput.setSelected(settings.getBoolean(MMConfgenNodeModel.CFG_HIGH_THROUGHPUT));

			//trim out non maestroConn columns
			//this allows the dialog to show the
			//last Maestro-Type column or the one named as specified
			//for the node model
			String selColName_columnName = "** Unknown column **";
			try {
				selColName_columnName = settings.getString(MMConfgenNodeModel.CFG_COLUMN_NAME);
			} catch(Exception ex) {}

			// Rebuilt from scratch each load so columns from an earlier input spec do not linger;
			// with no input specs the chooser stays empty.
			m_columnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName =null;
			DataTableSpec spec_columnName = specs.length >0 ? specs[0] : null;
			// Only columns whose type is compatible with MaestroValue are listed.
			Class[] m_filterClasses_columnName = {MaestroValue.class};
			for( int c = 0; spec_columnName!=null && c < spec_columnName.getNumColumns(); c++) {

				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
				// Any StringValue filter would need the preferred value class to match exactly,
				// while other filter classes use isCompatible. With MaestroValue as the only
				// filter, the isCompatible branch decides.
				for(Class<? extends DataValue> cl : m_filterClasses_columnName) {
					boolean isCompatibleCol = false;
					if(cl.equals(StringValue.class) ) {
						if(type.getPreferredValueClass().equals(cl) ) {
							isCompatibleCol = true;
						}
					} else if (type.isCompatible(cl)) {
						isCompatibleCol = true;
					}

					if(!isCompatibleCol) continue;
					m_columnName_ComboBox.addItem(current);
					if(current.getName().equals(selColName_columnName)) {
						selectMe_columnName = current;
					}
					// Stops after the first matching filter so a column satisfying several filters
					// is added once.
					break;
				}
			}
			// Falls back to the last compatible column. For example, columns A (string), B and C
			// (both MaestroValue-compatible) with stored name "X" list B and C, and C is selected.
			if(selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				int size = m_columnName_ComboBox.getItemCount();

				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex( size - 1 );
					selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size - 1)).getName();
				}
			}

			// On this non-editable combo a stored name absent from the allowed list leaves the
			// current selection unchanged.
			m_forceField_ComboBox.setSelectedItem(settings.getString(MMConfgenNodeModel.CFG_FORCE_FIELD));

			// The value is also pushed into the combo's editor so an editable combo would show it
			// even when it is not a listed item.
			m_solvent_ComboBox.setSelectedItem(settings.getString(MMConfgenNodeModel.CFG_SOLVENT));
			if(m_solvent_ComboBox.getEditor()!= null) {
				m_solvent_ComboBox.getEditor().setItem(settings.getString(MMConfgenNodeModel.CFG_SOLVENT));
			}

			m_electrostatics_ComboBox.setSelectedItem(settings.getString(MMConfgenNodeModel.CFG_ELECTROSTATICS));
			if(m_electrostatics_ComboBox.getEditor()!= null) {
				m_electrostatics_ComboBox.getEditor().setItem(settings.getString(MMConfgenNodeModel.CFG_ELECTROSTATICS));
			}

			m_dielectricConstant.setText(settings.getString(MMConfgenNodeModel.CFG_DIELECTRIC_CONSTANT));

			m_chargeType_ComboBox.setSelectedItem(settings.getString(MMConfgenNodeModel.CFG_CHARGE_TYPE));
			if(m_chargeType_ComboBox.getEditor()!= null) {
				m_chargeType_ComboBox.getEditor().setItem(settings.getString(MMConfgenNodeModel.CFG_CHARGE_TYPE));
			}

			// Selecting the cutoff type fires its listener, which sets the fields' enabled state
			// and writes preset numbers into them.
			m_cutoffType_ComboBox.setSelectedItem(settings.getString(MMConfgenNodeModel.CFG_CUTOFF_TYPE));
			if(m_cutoffType_ComboBox.getEditor()!= null) {
				m_cutoffType_ComboBox.getEditor().setItem(settings.getString(MMConfgenNodeModel.CFG_CUTOFF_TYPE));
			}

			// Loaded after the cutoff type on purpose: the stored text overwrites the listener's
			// presets, while the enabled state it set is kept.
			m_vanDerWaals.setText(settings.getString(MMConfgenNodeModel.CFG_VAN_DER_WAALS));

			m_electroCutoff.setText(settings.getString(MMConfgenNodeModel.CFG_ELECTRO_CUTOFF));

			m_suppressHBElectro.setSelected(settings.getBoolean(MMConfgenNodeModel.CFG_SUPPRESS_HB_ELECTRO));

			m_methodType_ComboBox.setSelectedItem(settings.getString(MMConfgenNodeModel.CFG_METHOD_TYPE));
			if(m_methodType_ComboBox.getEditor()!= null) {
				m_methodType_ComboBox.getEditor().setItem(settings.getString(MMConfgenNodeModel.CFG_METHOD_TYPE));
			}

			m_numPreMinSteps.setText(settings.getString(MMConfgenNodeModel.CFG_NUM_PRE_MIN_STEPS));

			m_numPostMinSteps.setText(settings.getString(MMConfgenNodeModel.CFG_NUM_POST_MIN_STEPS));

			m_convergeOn_ComboBox.setSelectedItem(settings.getString(MMConfgenNodeModel.CFG_CONVERGE_ON));
			if(m_convergeOn_ComboBox.getEditor()!= null) {
				m_convergeOn_ComboBox.getEditor().setItem(settings.getString(MMConfgenNodeModel.CFG_CONVERGE_ON));
			}

			m_convThreshold.setText(settings.getString(MMConfgenNodeModel.CFG_CONVERGENCE_THRESHOLD));

			m_maxNumSearchMoves.setText(settings.getString(MMConfgenNodeModel.CFG_MAX_NUM_SEARCH_MOVES));

			m_useStepsRotBond.setSelected(settings.getBoolean(MMConfgenNodeModel.CFG_USE_STEPS_ROT_BOND));

			m_stepsRotBond.setText(settings.getString(MMConfgenNodeModel.CFG_STEPS_ROT_BOND));

			m_saveAtMostConf.setSelected(settings.getBoolean(MMConfgenNodeModel.CFG_SHOULD_SAVE_AT_MOST_CONF));

			m_maxNumConformers.setText(settings.getString(MMConfgenNodeModel.CFG_MAX_NUM_CONFORMERS));

			m_distinguishMirror.setSelected(settings.getBoolean(MMConfgenNodeModel.CFG_DISTINGUISH_MIRROR));

			// These radio states can still be overridden below by the stored search-mode string.
			m_searchModeR.setSelected(settings.getBoolean(MMConfgenNodeModel.CFG_SEARCH_MODE_RAPID));

			m_searchModeT.setSelected(settings.getBoolean(MMConfgenNodeModel.CFG_SEARCH_MODE_THOROUGH));

			m_searchMode_ComboBox.setSelectedItem(settings.getString(MMConfgenNodeModel.CFG_SEARCH_MODE));
			if(m_searchMode_ComboBox.getEditor()!= null) {
				m_searchMode_ComboBox.getEditor().setItem(settings.getString(MMConfgenNodeModel.CFG_SEARCH_MODE));
			}

			m_amideTreatment_ComboBox.setSelectedItem(settings.getString(MMConfgenNodeModel.CFG_AMIDE_TREATMENT));
			if(m_amideTreatment_ComboBox.getEditor()!= null) {
				m_amideTreatment_ComboBox.getEditor().setItem(settings.getString(MMConfgenNodeModel.CFG_AMIDE_TREATMENT));
			}

			m_sampleRings.setSelected(settings.getBoolean(MMConfgenNodeModel.CFG_SAMPLE_RINGS));

			m_maxRingConf.setText(settings.getString(MMConfgenNodeModel.CFG_MAX_RING_CONF));

			m_energyWindow.setText(settings.getString(MMConfgenNodeModel.CFG_ENERGY_WINDOW));

			// Selecting here fires the comparison listener; the explicit enable logic further down
			// applies the same rules again.
			m_compareConformersType_ComboBox.setSelectedItem(settings.getString(MMConfgenNodeModel.CFG_COMPARE_CONFORMERS_TYPE));
			if(m_compareConformersType_ComboBox.getEditor()!= null) {
				m_compareConformersType_ComboBox.getEditor().setItem(settings.getString(MMConfgenNodeModel.CFG_COMPARE_CONFORMERS_TYPE));
			}

			m_distCutoff.setText(settings.getString(MMConfgenNodeModel.CFG_DIST_CUTOFF));

			m_maxTorsionAngle.setText(settings.getString(MMConfgenNodeModel.CFG_MAX_TORSION_ANGLE));

			m_jobname.setText(settings.getString(MMConfgenNodeModel.CFG_JOB_NAME));

			// The "hostname" key is a literal, not a model constant, and must match the one used
			// in saveSettingsTo. Firing the listeners lets the chooser's observers see the
			// restored job count.
			m_hostname_multiChooserPanel.setFromHostString(settings.getString("hostname"), MMConfgenNodeModel.logger);
			m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();

			m_outputInclude.setSelected(settings.getBoolean(MMConfgenNodeModel.CFG_OUTPUT_INCLUDE));
			m_outputUpdate.setSelected(settings.getBoolean(MMConfgenNodeModel.CFG_OUTPUT_UPDATE));
			m_outputJustOutput.setSelected(settings.getBoolean(MMConfgenNodeModel.CFG_OUTPUT_NOTHING));

			// no output option stored: derive it from the include-input flag
			if( !m_outputInclude.isSelected() &&
					!m_outputUpdate.isSelected() &&
					!m_outputJustOutput.isSelected() ){

				// Example: with no output option stored and include-input set, "Input plus Output"
				// is selected and include-input is cleared, so the next save writes output-include
				// true and include-input false.
				if( m_includeInput.isSelected() ){
					m_outputInclude.setSelected(true);
					m_includeInput.setSelected(false);
				}else{
					m_outputUpdate.setSelected(true);
				}
			}
			// A missing key leaves the empty string, which matches neither mode, so the radio
			// booleans read above stand. On a match the radios follow the string and the combo is
			// blanked, so the next save writes an empty search-mode string.
			String m_searchMode = "";
			try{m_searchMode = settings.getString(MMConfgenNodeModel.CFG_SEARCH_MODE);}catch (Exception ex) {
			}
			if (m_searchMode.equals("rapid")) {
				m_searchModeR.setSelected(true);
				m_searchModeT.setSelected(false);
				m_searchMode_ComboBox.setSelectedItem("");
			} else if (m_searchMode.equals("thorough")) {
				m_searchModeT.setSelected(true);
				m_searchModeR.setSelected(false);
				m_searchMode_ComboBox.setSelectedItem("");
			}

			// Reapplied explicitly because setSelected fires no change event when the state is
			// already equal, which could leave the enabled state from an earlier dialog session.
			m_maxNumConformers.setEnabled(m_saveAtMostConf.isSelected());
			m_stepsRotBond.setEnabled(m_useStepsRotBond.isSelected());
			// Same mapping as the comparison listener, applied once more after all values are in
			// place.
			if (m_compareConformersType_ComboBox.getSelectedItem().equals("None")) {
				m_distCutoff.setEnabled(false);
				m_maxTorsionAngle.setEnabled(false);
			} else if (m_compareConformersType_ComboBox.getSelectedItem().equals("Heavy atoms")) {
				m_distCutoff.setEnabled(true);
				m_maxTorsionAngle.setEnabled(false);
			} else if (m_compareConformersType_ComboBox.getSelectedItem().equals("Heavy atoms plus polar hydrogens")) {
				m_distCutoff.setEnabled(true);
				m_maxTorsionAngle.setEnabled(true);
			}
			
			// Needed because setSelected does not fire action listeners, so the high-throughput
			// listener never runs during a load.
			boolean highThroughput = m_highThroughput.isSelected();
			if(highThroughput) {
				m_includeLog.setSelected(false);
			}
			m_includeLog.setEnabled(!highThroughput);
			includeLog_label.setEnabled(!highThroughput);
		} catch(InvalidSettingsException ex){
			// Converts a missing or mistyped key into the exception KNIME uses to refuse opening
			// the dialog, carrying the original message.
			throw new NotConfigurableException(ex.getMessage());
		}

		//ensure only neccesary tabs appear
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;
		for(int i=0;i<comp_panel.length;i++){
			if(comp_panel[i].isVisible()){
				shouldShowTab=true;
				break;
			}
		}
		if(shouldShowTab){
			if(this.getTab("Potential")==null) super.addTab("Potential",topPanel);
		} else {
			super.removeTab("Potential");
		}

	}

	/** {@inheritDoc} */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {

		// copy the _settings settings back into the new settings object
		if (_settings != null)_settings.copyTo(settings); 

		// Each addBoolean or addString runs after the copy, so it replaces the copied value for
		// the same key.
		settings.addBoolean(MMConfgenNodeModel.CFG_HAS_ERRORS, m_hasErrors.isSelected());
		settings.addBoolean(MMConfgenNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());
		settings.addBoolean(MMConfgenNodeModel.CFG_INCLUDE_LOG, m_includeLog.isSelected());
		settings.addBoolean(MMConfgenNodeModel.CFG_HIGH_THROUGHPUT, m_highThroughput.isSelected());

		// With nothing selected the item is null and toString throws. The exception is swallowed,
		// so the column key keeps the copied value, or is absent when no load happened.
		try {

			//We can be editable or not.
			//Either way, store what's being displayed.
			Object columnName_setObject = null;
			if (m_columnName_ComboBox.isEditable()) { 
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			} 
			if(columnName_setObject instanceof DataColumnSpec) {
				settings.addString(MMConfgenNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
			} else {
				settings.addString(MMConfgenNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
			}
		} catch (Exception ex) {
		}


		// Editable combos are read from the editor, so typed text is kept; others use the selected
		// item. A null selection throws, and an empty string is stored instead.
		try {
			if ( m_forceField_ComboBox.isEditable() ) {
				settings.addString(MMConfgenNodeModel.CFG_FORCE_FIELD, m_forceField_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(MMConfgenNodeModel.CFG_FORCE_FIELD, m_forceField_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(MMConfgenNodeModel.CFG_FORCE_FIELD, "");
		}


		try {
			if ( m_solvent_ComboBox.isEditable() ) {
				settings.addString(MMConfgenNodeModel.CFG_SOLVENT, m_solvent_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(MMConfgenNodeModel.CFG_SOLVENT, m_solvent_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(MMConfgenNodeModel.CFG_SOLVENT, "");
		}


		try {
			if ( m_electrostatics_ComboBox.isEditable() ) {
				settings.addString(MMConfgenNodeModel.CFG_ELECTROSTATICS, m_electrostatics_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(MMConfgenNodeModel.CFG_ELECTROSTATICS, m_electrostatics_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(MMConfgenNodeModel.CFG_ELECTROSTATICS, "");
		}


		// Numeric options are saved as the raw field text; this dialog does not parse or check
		// them.
		settings.addString(MMConfgenNodeModel.CFG_DIELECTRIC_CONSTANT, m_dielectricConstant.getText());


		try {
			if ( m_chargeType_ComboBox.isEditable() ) {
				settings.addString(MMConfgenNodeModel.CFG_CHARGE_TYPE, m_chargeType_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(MMConfgenNodeModel.CFG_CHARGE_TYPE, m_chargeType_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(MMConfgenNodeModel.CFG_CHARGE_TYPE, "");
		}


		try {
			if ( m_cutoffType_ComboBox.isEditable() ) {
				settings.addString(MMConfgenNodeModel.CFG_CUTOFF_TYPE, m_cutoffType_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(MMConfgenNodeModel.CFG_CUTOFF_TYPE, m_cutoffType_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(MMConfgenNodeModel.CFG_CUTOFF_TYPE, "");
		}


		// Saved even when disabled, so a preset written by the cutoff listener is what gets
		// stored.
		settings.addString(MMConfgenNodeModel.CFG_VAN_DER_WAALS, m_vanDerWaals.getText());


		settings.addString(MMConfgenNodeModel.CFG_ELECTRO_CUTOFF, m_electroCutoff.getText());


		settings.addBoolean(MMConfgenNodeModel.CFG_SUPPRESS_HB_ELECTRO, m_suppressHBElectro.isSelected());


		try {
			if ( m_methodType_ComboBox.isEditable() ) {
				settings.addString(MMConfgenNodeModel.CFG_METHOD_TYPE, m_methodType_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(MMConfgenNodeModel.CFG_METHOD_TYPE, m_methodType_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(MMConfgenNodeModel.CFG_METHOD_TYPE, "");
		}


		settings.addString(MMConfgenNodeModel.CFG_NUM_PRE_MIN_STEPS, m_numPreMinSteps.getText());


		settings.addString(MMConfgenNodeModel.CFG_NUM_POST_MIN_STEPS, m_numPostMinSteps.getText());


		try {
			if ( m_convergeOn_ComboBox.isEditable() ) {
				settings.addString(MMConfgenNodeModel.CFG_CONVERGE_ON, m_convergeOn_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(MMConfgenNodeModel.CFG_CONVERGE_ON, m_convergeOn_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(MMConfgenNodeModel.CFG_CONVERGE_ON, "");
		}


		settings.addString(MMConfgenNodeModel.CFG_CONVERGENCE_THRESHOLD, m_convThreshold.getText());


		settings.addString(MMConfgenNodeModel.CFG_MAX_NUM_SEARCH_MOVES, m_maxNumSearchMoves.getText());


		settings.addBoolean(MMConfgenNodeModel.CFG_USE_STEPS_ROT_BOND, m_useStepsRotBond.isSelected());


		settings.addString(MMConfgenNodeModel.CFG_STEPS_ROT_BOND, m_stepsRotBond.getText());


		settings.addBoolean(MMConfgenNodeModel.CFG_SHOULD_SAVE_AT_MOST_CONF, m_saveAtMostConf.isSelected());


		// Written regardless of the checkbox, so the count survives while saving at most is
		// switched off.
		settings.addString(MMConfgenNodeModel.CFG_MAX_NUM_CONFORMERS, m_maxNumConformers.getText());


		settings.addBoolean(MMConfgenNodeModel.CFG_DISTINGUISH_MIRROR, m_distinguishMirror.isSelected());


		// The two radio states are stored as separate booleans, alongside the search-mode string
		// saved next.
		settings.addBoolean(MMConfgenNodeModel.CFG_SEARCH_MODE_RAPID, m_searchModeR.isSelected());


		settings.addBoolean(MMConfgenNodeModel.CFG_SEARCH_MODE_THOROUGH, m_searchModeT.isSelected());


		// The combo is editable, so the editor's text is stored; after a load that matched a mode,
		// this is the empty string.
		try {
			if ( m_searchMode_ComboBox.isEditable() ) {
				settings.addString(MMConfgenNodeModel.CFG_SEARCH_MODE, m_searchMode_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(MMConfgenNodeModel.CFG_SEARCH_MODE, m_searchMode_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(MMConfgenNodeModel.CFG_SEARCH_MODE, "");
		}


		try {
			if ( m_amideTreatment_ComboBox.isEditable() ) {
				settings.addString(MMConfgenNodeModel.CFG_AMIDE_TREATMENT, m_amideTreatment_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(MMConfgenNodeModel.CFG_AMIDE_TREATMENT, m_amideTreatment_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(MMConfgenNodeModel.CFG_AMIDE_TREATMENT, "");
		}


		settings.addBoolean(MMConfgenNodeModel.CFG_SAMPLE_RINGS, m_sampleRings.isSelected());


		settings.addString(MMConfgenNodeModel.CFG_MAX_RING_CONF, m_maxRingConf.getText());


		settings.addString(MMConfgenNodeModel.CFG_ENERGY_WINDOW, m_energyWindow.getText());


		try {
			if ( m_compareConformersType_ComboBox.isEditable() ) {
				settings.addString(MMConfgenNodeModel.CFG_COMPARE_CONFORMERS_TYPE, m_compareConformersType_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(MMConfgenNodeModel.CFG_COMPARE_CONFORMERS_TYPE, m_compareConformersType_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(MMConfgenNodeModel.CFG_COMPARE_CONFORMERS_TYPE, "");
		}


		// Saved even when comparison is None and the field is disabled, keeping the last typed
		// value.
		settings.addString(MMConfgenNodeModel.CFG_DIST_CUTOFF, m_distCutoff.getText());


		settings.addString(MMConfgenNodeModel.CFG_MAX_TORSION_ANGLE, m_maxTorsionAngle.getText());


		settings.addString(MMConfgenNodeModel.CFG_JOB_NAME, m_jobname.getText());

		// Same literal key that loadSettingsFrom reads back through setFromHostString.
		settings.addString("hostname", m_hostname_multiChooserPanel.getHostString());


		// After a load, at most one of the three output flags is true, and the ButtonGroup keeps
		// it that way during editing.
		settings.addBoolean(MMConfgenNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());


		settings.addBoolean(MMConfgenNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());


		settings.addBoolean(MMConfgenNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());

	}



}
