/*
 * Builds and runs the settings dialog for a shape-screening node. The constructor lays out Swing
 * controls for the shape and ligand input columns, the screening source and file, the output
 * column layout, volume-scoring atom types, conformer generation, alignment and filter options,
 * and a processor count on the job-control tab. Listeners keep each control enabled only while it
 * applies. loadSettingsFrom fills the controls from stored settings and the input table specs,
 * then recomputes the same enable states. saveSettingsTo first copies the last loaded settings,
 * then writes every control back under the model's keys, turning the file entry into a path string
 * and rejecting a non-numeric energy window.
 */
package com.draralin.knime.node.phaseshape;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SKFileFilter;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.knime.chem.types.SdfValue;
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
 * <code>NodeDialog</code> for the "PhaseShape" Node.
 *
 * This node allows you to Run PhaseShape
 */
public class PhaseShapeNodeDialog extends SchrodNodeDialogPane {

	/**
	 * Shared width limit for the source file combo and the maximum widths of the atom type, amide
	 * bond and search method combos.
	 */
	private static final int PANEL_WIDTH = 500;

	/**
	 * Buttons
	 */
	public JButton m_resetButton = new JButton("Reset to defaults");


	/**
	 * Row holding the shape column label and combo; the combo lists only columns of the first
	 * input spec that are Maestro- or SDF-compatible.
	 */
	private JPanel m_shapeColumnName_panel;

	private JLabel m_shapeColumnName_label;

	private JComboBox m_shapeColumnName_ComboBox;


	/**
	 * Its selected text decides which controls are live: the ligand column row for
	 * SCREEN_STRUCTURES, otherwise the file name combo and browse button.
	 */
	private JComboBox m_screenSource_ComboBox;


	private JPanel m_ligandColumnName_panel;

	private JLabel m_ligandColumnName_label;
	/**
	 * Filled from the second input spec in loadSettingsFrom; it is enabled only while the screen
	 * source is SCREEN_STRUCTURES.
	 */
	private JComboBox m_ligandColumnName_ComboBox;


	/**
	 * Field that contains file name file chooser
	 *  
	 */
	private JComboBox m_sourceFile_ComboBox;

	/**
	 * Button that triggers the file choose dialog.
	 *  
	 */
	JButton browse_sourceFile;





	/**
	 * All three sit in one ButtonGroup, so at most one is selected, yet each is saved as its own
	 * boolean key.
	 */
	private JRadioButton m_outputInclude;
	private JRadioButton m_outputUpdate;
	private JRadioButton m_outputJustOutput;





	/**
	 * Built editable but switched to non-editable later in the constructor, so only the four
	 * listed type names can end up selected.
	 */
	private JComboBox m_atomTypes_ComboBox;
	private JLabel m_atomTypes_lab;


	JPanel conformers_panel;

	/**
	 * Its state also gates the conformer fields, the amide and search combos, and the processor
	 * count on the job tab, both when clicked and after loading.
	 */
	private JCheckBox m_generateConformers;
	private JLabel generateConformers_label;
	JPanel generateConformers_panel;

	/**
	 * The conformer, alignment, filter and processor text fields are stored as raw strings; only
	 * the energy window is checked as a number on save.
	 */
	private JTextField m_maxConformers;
	private JLabel maxConformers_label;
	JPanel maxConformers_panel;

	private JTextField m_retainConformers;
	private JLabel retainConformers_label;
	JPanel retainConformers_panel;

	private JTextField m_maxRelEnergy;
	private JLabel maxRelEnergy_label;
	JPanel maxRelEnergy_panel;

	private JComboBox m_amideBonds_ComboBox;
	private JLabel m_amideBonds_lab;

	private JComboBox m_searchMethod_ComboBox;
	private JLabel m_searchMethod_lab;



	private JTextField m_maxAlignments;
	private JLabel maxAlignments_label;
	JPanel maxAlignments_panel;


	private JCheckBox m_scoreInPlace;
	private JLabel scoreInPlace_label;
	JPanel scoreInPlace_panel;

	/**
	 * When selected, it enables the similarity threshold field m_filterConformers, which is placed
	 * in the same row.
	 */
	private JCheckBox m_shouldFilter;
	private JLabel shouldFilter_label;
	JPanel shouldFilter_panel;

	private JTextField m_filterConformers;
	private JLabel filterConformers_label;
	JPanel filterConformers_panel;

	private JCheckBox m_includePolarHydrogens;
	private JLabel includePolarHydrogens_label;
	JPanel includePolarHydrogens_panel;


	/**
	 * Lives on the job-control tab rather than the main panel.
	 */
	private JTextField m_maxNumProcs;


	/**
	 * Constructor
	 */
	protected PhaseShapeNodeDialog(String title){

		super("PhaseShape");




		// The combo shows DataColumnSpec items through the KNIME renderer, so each entry displays
		// as a column rather than as the spec's toString.
		m_shapeColumnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_shapeColumnName_label = new JLabel("Column containing shape input :");
		m_shapeColumnName_ComboBox = new JComboBox();
		m_shapeColumnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_shapeColumnName_ComboBox.setMinimumSize(new Dimension(100, 25)); 
		m_shapeColumnName_ComboBox.setMaximumSize(new Dimension(200, 25)); 
		m_shapeColumnName_panel.add(m_shapeColumnName_label);
		m_shapeColumnName_panel.add(m_shapeColumnName_ComboBox);
		panel.add(m_shapeColumnName_panel);

		/*
		 * Screening structures from file or database (or return anything direct to the internal data table)
		 */
		m_screenSource_ComboBox = new JComboBox();



		// Items are the model's three source constants, in this order; the first one added becomes
		// the initial selection.
		final JLabel screenSource_label = new JLabel("Screen structures in: ");
		m_screenSource_ComboBox.addItem(PhaseShapeNodeModel.SCREEN_FILE);
		m_screenSource_ComboBox.addItem(PhaseShapeNodeModel.SCREEN_DATABASE);
		m_screenSource_ComboBox.addItem(PhaseShapeNodeModel.SCREEN_STRUCTURES);

		final JPanel screenSource_combobox_panel=new JPanel(new FlowLayout(FlowLayout.LEADING));
		screenSource_combobox_panel.add(screenSource_label);
		screenSource_combobox_panel.add(m_screenSource_ComboBox);

		m_ligandColumnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_ligandColumnName_label = new JLabel("Column containing ligand input :");
		m_ligandColumnName_ComboBox = new JComboBox();
		m_ligandColumnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_ligandColumnName_ComboBox.setMinimumSize(new Dimension(100, 25)); 
		m_ligandColumnName_ComboBox.setMaximumSize(new Dimension(200, 25)); 
		m_ligandColumnName_panel.add(m_ligandColumnName_label);
		m_ligandColumnName_panel.add(m_ligandColumnName_ComboBox);


		JPanel source_file_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		final JLabel sourcefile_lab = new JLabel("File name:");

		browse_sourceFile = new JButton("Browse...");

		// The file combo takes the browse button's preferred height so the two line up in the same
		// row.
		final int buttonHeight = browse_sourceFile.getPreferredSize().height;
		m_sourceFile_ComboBox = new JComboBox();
		m_sourceFile_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, buttonHeight));
		m_sourceFile_ComboBox.setMinimumSize(new Dimension(350, buttonHeight));
		m_sourceFile_ComboBox.setPreferredSize(new Dimension(350, buttonHeight));
		// Editable so a path or URL can be typed, not just picked; saveSettingsTo reads the typed
		// editor text.
		m_sourceFile_ComboBox.setEditable(true);


		source_file_panel.add(sourcefile_lab);
		source_file_panel.add(m_sourceFile_ComboBox);
		source_file_panel.add(browse_sourceFile);



		JPanel screen_source_panel = new JPanel();
		Border border1=  BorderFactory.createTitledBorder(" Screen Source ");
		screen_source_panel.setBorder(border1);

		screen_source_panel.setLayout(new BoxLayout(screen_source_panel, BoxLayout.Y_AXIS));

		screen_source_panel.add(screenSource_combobox_panel);
		screen_source_panel.add(m_ligandColumnName_panel);
		screen_source_panel.add(source_file_panel);
		panel.add(screen_source_panel);



		// Reacts only to SELECTED events, ignoring the matching DESELECTED event. Structure
		// screening enables the ligand column and disables the file controls; any other source
		// does the reverse. setSelectedItem during loading also fires this when the value changes.
		m_screenSource_ComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				if(ie.getStateChange()==ItemEvent.SELECTED) {
					if(ie.getItem().toString().equals(PhaseShapeNodeModel.SCREEN_STRUCTURES)){
						m_ligandColumnName_label.setEnabled(true);
						m_ligandColumnName_ComboBox.setEnabled(true);
						sourcefile_lab.setEnabled(false);
						m_sourceFile_ComboBox.setEnabled(false);
						browse_sourceFile.setEnabled(false);
					}
					else{
						m_ligandColumnName_label.setEnabled(false);
						m_ligandColumnName_ComboBox.setEnabled(false);
						sourcefile_lab.setEnabled(true);
						m_sourceFile_ComboBox.setEnabled(true);
						browse_sourceFile.setEnabled(true);
					}
				}
			}
		});
		// The file source is selected at start without an event, so its enable state is set here.
		m_ligandColumnName_label.setEnabled(false);
		m_ligandColumnName_ComboBox.setEnabled(false);

		browse_sourceFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A fresh chooser is built on each click, so no filter or mode carries over
				// between clicks.
				JFileChooser chooser = new JFileChooser();

				System.out.println(m_sourceFile_ComboBox.getSelectedItem().toString());
				// Matches the literal display texts of the selected source: "Phase Database" gives
				// a directory chooser filtered to phdb, "File" gives a file chooser for Maestro
				// and SD extensions, and any other text leaves the chooser at its defaults.
				if(m_screenSource_ComboBox.getSelectedItem().toString().equals("Phase Database")){

					chooser.setFileFilter(new SKFileFilter(new String[] { "phdb" }, "Phase Databases"));
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				}
				else if(m_screenSource_ComboBox.getSelectedItem().toString().equals("File")){
					chooser.setFileFilter(new SKFileFilter(new String[] { ".mae", ".mae.gz", ".maegz", ".sdf", 
							".sd", ".sdfgz", ".sdf.gz", ".sd.gz" }, "Molecules "));
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				}
				// Anchored to the dialog panel's parent; on cancel or error the file combo is left
				// unchanged.
				int returnVal = chooser.showOpenDialog(getPanel().getParent());
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					File selectedFile = chooser.getSelectedFile();
					String abspath = selectedFile.getAbsolutePath();
					// The chosen absolute path becomes the combo's selected item, which
					// saveSettingsTo later reads from the editor.
					m_sourceFile_ComboBox.setSelectedItem(abspath);
				}
			}
		});


		m_outputInclude = new JRadioButton("Input plus Output");
		m_outputUpdate = new JRadioButton("Output replaces Input");
		m_outputJustOutput = new JRadioButton("Output only");

		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(m_outputInclude);
		bg2.add(m_outputUpdate);
		bg2.add(m_outputJustOutput);

		JPanel outputPanel = new JPanel();

		Border border2=  BorderFactory.createTitledBorder(" Output Column Structure ");
		outputPanel.setBorder(border2);

		// One constraints object is reused for all rows. An empty label with REMAINDER width after
		// each radio button closes that row, so the three options stack vertically.
		GridBagConstraints c;
		GridBagLayout gridbag = new GridBagLayout();
		outputPanel.setLayout(gridbag);
		c = new GridBagConstraints();

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputInclude, c);
		outputPanel.add(m_outputInclude);
		JLabel dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER;     //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		outputPanel.add(dummyLabel);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputUpdate, c);
		outputPanel.add(m_outputUpdate);
		dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER;     //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		outputPanel.add(dummyLabel);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputJustOutput, c);
		outputPanel.add(m_outputJustOutput);
		dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER;     //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		outputPanel.add(dummyLabel);

		panel.add(outputPanel);

		// atomType
		final JPanel m_atomTypes_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// Label and combo are nested in a flow panel inside a horizontal box, so the row keeps the
		// label left of the combo.
		final Box atomTypes_fileBox = Box.createHorizontalBox();
		String[] atomTypes={"MacroModel","Elements","QSAR","None"};
		m_atomTypes_ComboBox = new JComboBox(atomTypes);
		m_atomTypes_ComboBox.setEditable(true);
		m_atomTypes_ComboBox.setToolTipText("Enter a string or select from one");


		final JPanel atomTypes_stringChooserLabelBox = new JPanel();
		atomTypes_stringChooserLabelBox.setLayout(new FlowLayout());
		final JPanel atomTypes_fillP = new JPanel();
		atomTypes_stringChooserLabelBox.add(atomTypes_fillP);
		m_atomTypes_lab = new JLabel("Atom types to use for volume scoring:");



		// The combo's maximum height is the label height plus 6 pixels, e.g. a 16 px label caps
		// the combo at 22 px.
		final int cbHeight_atomTypes = m_atomTypes_lab.getPreferredSize().height+6;
		final Dimension prefDim_atomTypes = new Dimension(PANEL_WIDTH, cbHeight_atomTypes);
		m_atomTypes_ComboBox.setMaximumSize(prefDim_atomTypes);
		atomTypes_stringChooserLabelBox.add(m_atomTypes_lab);


		JPanel atomTypes_flowBox = new JPanel(new FlowLayout());

		atomTypes_flowBox.add(atomTypes_stringChooserLabelBox);
		atomTypes_flowBox.add(m_atomTypes_ComboBox);

		atomTypes_fileBox.add(atomTypes_flowBox);
		m_atomTypes_panel.add(atomTypes_fileBox);

		m_atomTypes_ComboBox.addFocusListener(new FocusAdapter(){
			public void focusLost(final FocusEvent e){



			}

		});
		// Document listeners attach only when the combo editor is a text component, as it is with
		// the standard Swing editor.
		final Component editor_atomTypes = m_atomTypes_ComboBox.getEditor().getEditorComponent();
		if(editor_atomTypes instanceof JTextComponent){
			final Document d = ((JTextComponent) editor_atomTypes).getDocument();

			d.addDocumentListener(new DocumentListener(){

				public void changedUpdate(DocumentEvent e){

				}

				public void insertUpdate(DocumentEvent e){

				}

				public void removeUpdate(DocumentEvent e){

				}
			});
		}

		panel.add(m_atomTypes_panel);


		// Etched, titled box grouping the generate checkbox, counts, energy window, amide bond and
		// search method rows.
		conformers_panel = new JPanel();
		conformers_panel.setLayout(new BoxLayout(conformers_panel, BoxLayout.Y_AXIS));
		conformers_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Conformers"));	


		//Generate conformers
		generateConformers_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		generateConformers_label = new JLabel("Generate conformers");
		generateConformers_panel.add(generateConformers_label);
		m_generateConformers = new JCheckBox();
		generateConformers_panel.add(m_generateConformers);
		conformers_panel.add(generateConformers_panel);




		maxConformers_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		// The leading spaces in the label indent these rows under the "Generate conformers"
		// checkbox.
		maxConformers_label = new JLabel("      Maximum number of conformers");
		maxConformers_panel.add(maxConformers_label);
		m_maxConformers = new JTextField(15);
		maxConformers_panel.add(m_maxConformers);
		conformers_panel.add(maxConformers_panel);



		retainConformers_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		retainConformers_label = new JLabel("      Retain up to ");
		retainConformers_panel.add(retainConformers_label);

		m_retainConformers = new JTextField(15);
		retainConformers_panel.add(m_retainConformers);

		conformers_panel.add(retainConformers_panel);


		maxRelEnergy_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		maxRelEnergy_label = new JLabel("      Conformational energy window (in kcal/mol)");
		maxRelEnergy_panel.add(maxRelEnergy_label);
		m_maxRelEnergy = new JTextField(15);
		maxRelEnergy_panel.add(m_maxRelEnergy);
		conformers_panel.add(maxRelEnergy_panel);




		// Same label-plus-combo layout as the atom types row; its three choices are added at the
		// end of the constructor.
		final JPanel m_amideBonds_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		final Box amideBonds_fileBox = Box.createHorizontalBox();

		m_amideBonds_ComboBox = new JComboBox();
		m_amideBonds_ComboBox.setEditable(true);
		m_amideBonds_ComboBox.setToolTipText("Enter a string or select from one");



		final JPanel amideBonds_stringChooserLabelBox = new JPanel();
		amideBonds_stringChooserLabelBox.setLayout(new FlowLayout());
		final JPanel amideBonds_fillP = new JPanel();
		amideBonds_stringChooserLabelBox.add(amideBonds_fillP);
		m_amideBonds_lab = new JLabel("Amide bonds:");



		final int cbHeight_amideBonds = m_amideBonds_lab.getPreferredSize().height+6;
		final Dimension prefDim_amideBonds = new Dimension(PANEL_WIDTH, cbHeight_amideBonds);
		m_amideBonds_ComboBox.setMaximumSize(prefDim_amideBonds);

		amideBonds_stringChooserLabelBox.add(m_amideBonds_lab);


		JPanel amideBonds_flowBox = new JPanel(new FlowLayout());

		amideBonds_flowBox.add(amideBonds_stringChooserLabelBox);
		amideBonds_flowBox.add(m_amideBonds_ComboBox);

		amideBonds_fileBox.add(amideBonds_flowBox);
		m_amideBonds_panel.add(amideBonds_fileBox);

		m_amideBonds_ComboBox.addFocusListener(new FocusAdapter(){
			public void focusLost(final FocusEvent e){



			}

		});
		final Component editor_amideBonds = m_amideBonds_ComboBox.getEditor().getEditorComponent();
		if(editor_amideBonds instanceof JTextComponent){
			final Document d = ((JTextComponent) editor_amideBonds).getDocument();

			d.addDocumentListener(new DocumentListener(){

				public void changedUpdate(DocumentEvent e){

				}

				public void insertUpdate(DocumentEvent e){

				}

				public void removeUpdate(DocumentEvent e){

				}
			});
		}

		conformers_panel.add(m_amideBonds_panel);


		// Search method row; "rapid" and "thorough" are added at the end of the constructor.
		final JPanel m_searchMethod_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		final Box searchMethod_fileBox = Box.createHorizontalBox();
		m_searchMethod_ComboBox = new JComboBox();
		m_searchMethod_ComboBox.setEditable(true);
		m_searchMethod_ComboBox.setToolTipText("Enter a string or select from one");


		final JPanel searchMethod_stringChooserLabelBox = new JPanel();
		searchMethod_stringChooserLabelBox.setLayout(new FlowLayout());
		final JPanel searchMethod_fillP = new JPanel();
		searchMethod_stringChooserLabelBox.add(searchMethod_fillP);
		m_searchMethod_lab = new JLabel("Search Methods:");



		final int cbHeight_searchMethod = m_searchMethod_lab.getPreferredSize().height+6;
		final Dimension prefDim_searchMethod = new Dimension(PANEL_WIDTH, cbHeight_searchMethod);
		m_searchMethod_ComboBox.setMaximumSize(prefDim_searchMethod);
		searchMethod_stringChooserLabelBox.add(m_searchMethod_lab);


		JPanel searchMethod_flowBox = new JPanel(new FlowLayout());

		searchMethod_flowBox.add(searchMethod_stringChooserLabelBox);
		searchMethod_flowBox.add(m_searchMethod_ComboBox);

		searchMethod_fileBox.add(searchMethod_flowBox);
		m_searchMethod_panel.add(searchMethod_fileBox);

		m_searchMethod_ComboBox.addFocusListener(new FocusAdapter(){
			public void focusLost(final FocusEvent e){



			}

		});
		final Component editor_searchMethod = m_searchMethod_ComboBox.getEditor().getEditorComponent();
		if(editor_searchMethod instanceof JTextComponent){
			final Document d = ((JTextComponent) editor_searchMethod).getDocument();

			d.addDocumentListener(new DocumentListener(){

				public void changedUpdate(DocumentEvent e){

				}

				public void insertUpdate(DocumentEvent e){

				}

				public void removeUpdate(DocumentEvent e){

				}
			});
		}

		conformers_panel.add(m_searchMethod_panel);


		panel.add(conformers_panel);


		// Added to the main panel, not to the conformers box, even though its label is indented.
		maxAlignments_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		maxAlignments_label = new JLabel("      Maximum number of alignments to report:");
		maxAlignments_panel.add(maxAlignments_label);

		m_maxAlignments = new JTextField(15);
		maxAlignments_panel.add(m_maxAlignments);

		panel.add(maxAlignments_panel);



		scoreInPlace_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		scoreInPlace_label = new JLabel("Score in place");
		m_scoreInPlace = new JCheckBox();



		// Checkbox first, then label, so the box sits at the left of the row.
		scoreInPlace_panel.add(m_scoreInPlace);
		scoreInPlace_panel.add(scoreInPlace_label);


		panel.add(scoreInPlace_panel);


		shouldFilter_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		shouldFilter_label = new JLabel("Filter out conformers with similarity below (0-1):");

		shouldFilter_panel.add(shouldFilter_label);

		m_shouldFilter = new JCheckBox();
		shouldFilter_panel.add(m_shouldFilter);
		panel.add(shouldFilter_panel);


		// The threshold field's own panel; it is later nested inside the filter row so the field
		// follows the filter label.
		filterConformers_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		// A single-space label serves only as a spacer in front of the threshold field.
		filterConformers_label = new JLabel(" ");
		filterConformers_panel.add(filterConformers_label);

		m_filterConformers = new JTextField(15); 


		includePolarHydrogens_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		includePolarHydrogens_label = new JLabel("Include polar hydrogens");
		m_includePolarHydrogens = new JCheckBox();
		includePolarHydrogens_panel.add(m_includePolarHydrogens);
		includePolarHydrogens_panel.add(includePolarHydrogens_label);

		panel.add(includePolarHydrogens_panel);

		filterConformers_panel.add(m_filterConformers);

		// The processor row goes onto the panel returned by addJobControlTab, which uses a combo
		// box host chooser.
		JPanel jobPanel = addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);

		JPanel maxNumProcsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel maxNumProcsLabel = new JLabel("Maximum number of processors");
		maxNumProcsPanel.add(maxNumProcsLabel);
		m_maxNumProcs = new JTextField(15); 
		maxNumProcsPanel.add(m_maxNumProcs);
		jobPanel.add(maxNumProcsPanel);

		// Shrinks the three count fields from the 15 columns they were built with to 6.
		m_maxConformers.setColumns(6);
		m_retainConformers.setColumns(6);
		m_filterConformers.setColumns(6);

		// Removing and re-adding at index 0 moves the checkbox in front of its label; the filter
		// checkbox gets the same move below.
		generateConformers_panel.remove(m_generateConformers);
		generateConformers_panel.add(m_generateConformers,0);
		// Suffix label, so the row reads "Retain up to N conformers per rotatable bond".
		retainConformers_panel.add(new JLabel(" conformers per rotatable bond"));
		// Non-editable combos make saveSettingsTo take the selected-item branch rather than the
		// editor text.
		m_atomTypes_ComboBox.setEditable(false);
		m_amideBonds_ComboBox.setEditable(false);
		m_searchMethod_ComboBox.setEditable(false);
		shouldFilter_panel.remove(m_shouldFilter);
		shouldFilter_panel.add(m_shouldFilter,0);
		// Puts the threshold field at the end of the filter row.
		shouldFilter_panel.add(filterConformers_panel);


		// Fires only on user clicks; setSelected in loadSettingsFrom does not trigger it, which is
		// why the same enabling is repeated there.
		m_generateConformers.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				boolean val = m_generateConformers.isSelected();
				m_amideBonds_ComboBox.setEnabled(val);
				m_searchMethod_ComboBox.setEnabled(val);
				m_maxConformers.setEnabled(val);
				m_maxRelEnergy.setEnabled(val);
				m_retainConformers.setEnabled(val);
				m_maxNumProcs.setEnabled(val);
				
				
			}
		});

		m_shouldFilter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				m_filterConformers.setEnabled(m_shouldFilter.isSelected());
			}
		});


		// Choices are added after the combos were made non-editable, so stored values outside
		// these lists cannot be selected.
		m_amideBonds_ComboBox.addItem("Vary conformation");
		m_amideBonds_ComboBox.addItem("Retain original conformation");
		m_amideBonds_ComboBox.addItem("Set to trans");

		m_searchMethod_ComboBox.addItem("rapid");
		m_searchMethod_ComboBox.addItem("thorough");




	}

	/**
	 * Settings from the last loadSettingsFrom call; saveSettingsTo copies them first so keys this
	 * dialog does not write are still saved. It is null until the first load.
	 */
	private NodeSettingsRO _settings = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException{

		// Stored before any read, so even a load that later fails leaves these settings to be
		// copied on the next save.
		_settings = settings;

		// Keys read without an inner try throw InvalidSettingsException when missing; the catch at
		// the end turns that into NotConfigurableException.
		try{
			super.loadSettingsFrom(settings, specs);

			/** 
			 * _shape_column_name
			 */        
			String selColName_shapeColumnName = "** Unknown column **";
			// A missing shape column key leaves the placeholder name, which matches no column, so
			// the fallback below selects a column.
			try {
				selColName_shapeColumnName = 
					settings.getString(PhaseShapeNodeModel.CFG_SHAPE_COLUMN_NAME);
			} catch (Exception e) {
				//Nothing to do
			}
			// Rebuilt on every load, because the input specs can change between openings.
			m_shapeColumnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_shapeColumnName = null;
			// Only when more than one spec is present is the first one used for the shape column;
			// otherwise the list stays empty.
			DataTableSpec spec_shapeColumnName = specs.length > 1 ? specs[0] : null;
			final Class<? extends DataValue>[] m_filterClasses_shapeColumnName = new Class[] {MaestroValue.class,SdfValue.class
			};



			// Each column is offered at most once: the first matching filter class adds it and
			// breaks out of the inner loop.
			for (int c = 0; spec_shapeColumnName != null && c < spec_shapeColumnName.getNumColumns(); c++){
				DataColumnSpec current = spec_shapeColumnName.getColumnSpec(c);
				DataType type = current.getType();
				// Non-string classes accept any compatible type; the string branch would demand an
				// exact preferred value class.
				for (Class<? extends DataValue> cl : m_filterClasses_shapeColumnName){
					boolean isCompatibleCol = false;
					if(cl.equals(StringValue.class)) {


						if(type.getPreferredValueClass().equals(cl)) { 
							isCompatibleCol = true;
						}
					}
					else if(type.isCompatible(cl)){
						isCompatibleCol = true;
					}

					if(isCompatibleCol) {
						m_shapeColumnName_ComboBox.addItem(current);
						if (current.getName().equals(selColName_shapeColumnName)) {
							selectMe_shapeColumnName = current;
						}
						break; // it's compatible, we don't need to check the rest
					}
				}
			}
			// If the saved name matched, that column is selected; otherwise the last compatible
			// column is. E.g. compatible columns A and B with saved name C selects B; with no
			// compatible columns nothing is selected.
			if (selectMe_shapeColumnName != null) {
				m_shapeColumnName_ComboBox.setSelectedItem(selectMe_shapeColumnName);
			} else {
				int size = m_shapeColumnName_ComboBox.getItemCount();
				if (size > 0) {
					m_shapeColumnName_ComboBox.setSelectedIndex(size - 1);
					selColName_shapeColumnName =((DataColumnSpec) 
							m_shapeColumnName_ComboBox.getItemAt(size - 1)).getName();
				}
			}

			/* source of structures to screen (file or database) */
			m_screenSource_ComboBox.setSelectedItem(settings.getString(PhaseShapeNodeModel.CFG_SCREEN_SOURCE));


			/** 
			 * _ligand_column_name
			 */        
			String selColName_ligandColumnName = "** Unknown column **";
			try {
				selColName_ligandColumnName = 
					settings.getString(PhaseShapeNodeModel.CFG_LIGAND_COLUMN_NAME);
			} catch (Exception e) {
				//Nothing to do
			}
			// Ligand column list built the same way as the shape list, but from the second spec.
			m_ligandColumnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_ligandColumnName = null;
			DataTableSpec spec_ligandColumnName = specs.length > 0 ? specs[1] : null;
			final Class<? extends DataValue>[] m_filterClasses_ligandColumnName = new Class[] {MaestroValue.class,SdfValue.class
			};



			for (int c = 0; spec_ligandColumnName != null && c < spec_ligandColumnName.getNumColumns(); c++){
				DataColumnSpec current = spec_ligandColumnName.getColumnSpec(c);
				DataType type = current.getType();
				for (Class<? extends DataValue> cl : m_filterClasses_ligandColumnName){
					boolean isCompatibleCol = false;
					if(cl.equals(StringValue.class)) {


						if(type.getPreferredValueClass().equals(cl)) { 
							isCompatibleCol = true;
						}
					}
					else if(type.isCompatible(cl)){
						isCompatibleCol = true;
					}

					if(isCompatibleCol) {
						m_ligandColumnName_ComboBox.addItem(current);
						if (current.getName().equals(selColName_ligandColumnName)) {
							selectMe_ligandColumnName = current;
						}
						break; // it's compatible, we don't need to check the rest
					}
				}
			}
			// Same fallback rule as for the shape column: the saved match, else the last
			// compatible column.
			if (selectMe_ligandColumnName != null) {
				m_ligandColumnName_ComboBox.setSelectedItem(selectMe_ligandColumnName);
			} else {
				int size = m_ligandColumnName_ComboBox.getItemCount();
				if (size > 0) {
					m_ligandColumnName_ComboBox.setSelectedIndex(size - 1);
					selColName_ligandColumnName =((DataColumnSpec) 
							m_ligandColumnName_ComboBox.getItemAt(size - 1)).getName();
				}
			}


			// Fills the file combo with the stored path string as saved, not as a URL.
			m_sourceFile_ComboBox.setSelectedItem(settings.getString(PhaseShapeNodeModel.CFG_SCREEN_FILE_NAME));
			// Each true value selects that button and clears the other two in the group.
			m_outputInclude.setSelected(settings.getBoolean(PhaseShapeNodeModel.CFG_OUTPUT_INCLUDE));
			m_outputUpdate.setSelected(settings.getBoolean(PhaseShapeNodeModel.CFG_OUTPUT_UPDATE));
			m_outputJustOutput.setSelected(settings.getBoolean(PhaseShapeNodeModel.CFG_OUTPUT_NOTHING));

			// On a non-editable combo setSelectedItem ignores a value not in the list, so an
			// unknown stored type leaves the previous selection; the editor is also given the
			// stored text.
			m_atomTypes_ComboBox.setSelectedItem(settings.getString(PhaseShapeNodeModel.CFG_ATOM_TYPES));
			if (m_atomTypes_ComboBox.getEditor()!=null) {
				m_atomTypes_ComboBox.getEditor().setItem(settings.getString(PhaseShapeNodeModel.CFG_ATOM_TYPES));
			} 
			m_generateConformers.setSelected(settings.getBoolean(PhaseShapeNodeModel.CFG_GENERATE_CONFORMERS));
			// Count, energy and threshold texts are restored verbatim, so whatever was saved
			// reappears unchanged.
			m_maxConformers.setText(settings.getString(PhaseShapeNodeModel.CFG_MAX_CONFORMERS));
			m_retainConformers.setText(settings.getString(PhaseShapeNodeModel.CFG_RETAIN_CONFORMERS));
			m_maxRelEnergy.setText(settings.getString(PhaseShapeNodeModel.CFG_MAX_REL_ENERGY));
			m_amideBonds_ComboBox.setSelectedItem(settings.getString(PhaseShapeNodeModel.CFG_AMIDE_BONDS));
			if (m_amideBonds_ComboBox.getEditor()!=null) {
				m_amideBonds_ComboBox.getEditor().setItem(settings.getString(PhaseShapeNodeModel.CFG_AMIDE_BONDS));
			}
			m_searchMethod_ComboBox.setSelectedItem(settings.getString(PhaseShapeNodeModel.CFG_SEARCH_METHODS));
			if (m_searchMethod_ComboBox.getEditor()!=null) {
				m_searchMethod_ComboBox.getEditor().setItem(settings.getString(PhaseShapeNodeModel.CFG_SEARCH_METHODS));
			}

			// Alignment, scoring, filter and processor options are restored the same way as the
			// conformer options above.
			m_maxAlignments.setText(settings.getString(PhaseShapeNodeModel.CFG_MAX_ALIGNMENTS));
			m_scoreInPlace.setSelected(settings.getBoolean(PhaseShapeNodeModel.CFG_SCORE_IN_PLACE));
			m_shouldFilter.setSelected(settings.getBoolean(PhaseShapeNodeModel.CFG_SHOULD_FILTER));
			m_filterConformers.setText(settings.getString(PhaseShapeNodeModel.CFG_FILTER_CONFORMERS));
			m_includePolarHydrogens.setSelected(settings.getBoolean(PhaseShapeNodeModel.CFG_INCLUDE_POLAR_HYDROGENS));
			m_maxNumProcs.setText(settings.getString(PhaseShapeNodeModel.CFG_MAX_NUM_PROCS));

			// Recomputes the enabled state because programmatic setSelected fires no action event;
			// without this, loaded values would show with stale enabling.
			boolean val = m_generateConformers.isSelected();
			m_amideBonds_ComboBox.setEnabled(val);
			m_searchMethod_ComboBox.setEnabled(val);
			m_maxConformers.setEnabled(val);
			m_maxRelEnergy.setEnabled(val);
			m_retainConformers.setEnabled(val);
			m_maxNumProcs.setEnabled(val);

			m_filterConformers.setEnabled(m_shouldFilter.isSelected());
			
			
		}catch(InvalidSettingsException ex){
			// Keeps only the message of the settings error for the dialog framework.
			throw new NotConfigurableException(ex.getMessage());
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
	throws InvalidSettingsException{

		// Copied before anything else so every key written below overwrites the loaded value of
		// the same name.
		if(_settings != null){
			_settings.copyTo(settings);
		}

		// The superclass writes its own settings before this dialog's keys.
		super.saveSettingsTo(settings);


		try{


			// A null selection makes toString throw; the catch then skips the key so no shape
			// column name is written.
			Object shapeColumnName_setObject = null;

			if(m_shapeColumnName_ComboBox.isEditable()){
				shapeColumnName_setObject = m_shapeColumnName_ComboBox.getEditor().getItem();
			}
			else{
				shapeColumnName_setObject = m_shapeColumnName_ComboBox.getSelectedItem();    	     
			}

			// Column specs are stored by name, e.g. a spec for column "Structures" saves
			// "Structures"; any other object is stored via toString.
			if(shapeColumnName_setObject instanceof DataColumnSpec){
				settings.addString(
						PhaseShapeNodeModel.CFG_SHAPE_COLUMN_NAME, ((DataColumnSpec) shapeColumnName_setObject).getName());
			}
			else{
				settings.addString(
						PhaseShapeNodeModel.CFG_SHAPE_COLUMN_NAME, shapeColumnName_setObject.toString());
			}


		} catch (Exception e) {
			// Nothing to do. If it fails we simply don't have a column name selected.
		}

		// Saves the selected source's display text, the same text loadSettingsFrom selects again.
		settings.addString(PhaseShapeNodeModel.CFG_SCREEN_SOURCE, m_screenSource_ComboBox.getSelectedItem().toString());


		// Same rule as for the shape column: spec name or toString, and the key is skipped on
		// failure.
		try{


			Object ligandColumnName_setObject = null;

			if(m_ligandColumnName_ComboBox.isEditable()){
				ligandColumnName_setObject = m_ligandColumnName_ComboBox.getEditor().getItem();
			}
			else{
				ligandColumnName_setObject = m_ligandColumnName_ComboBox.getSelectedItem();
			}

			if(ligandColumnName_setObject instanceof DataColumnSpec){
				settings.addString(
						PhaseShapeNodeModel.CFG_LIGAND_COLUMN_NAME, ((DataColumnSpec) ligandColumnName_setObject).getName());
			}
			else{
				settings.addString(
						PhaseShapeNodeModel.CFG_LIGAND_COLUMN_NAME, ligandColumnName_setObject.toString());
			}


		} catch (Exception e) {
			// Nothing to do. If it fails we simply don't have a column name selected.
		}


		// Stays empty when the entry is blank or cannot be turned into a URL, and the empty string
		// is then saved.
		String sourcefileName_dataURL_String = "";
		String sourcefileName_tmpURL_String = "";

		URL sourcefileName_dataURL = null;

		// First tries the entry as a URL: "file:/data/lib.mae" parses and saves its file part
		// "/data/lib.mae".
		try {


			if(m_sourceFile_ComboBox.isEditable()){
				if(m_sourceFile_ComboBox.getEditor().getItem().toString().trim().length()>0) {
					sourcefileName_tmpURL_String = m_sourceFile_ComboBox.getEditor().getItem().toString();
				}
			}
			else if(m_sourceFile_ComboBox.getSelectedItem().toString().trim().length()>0) {
				sourcefileName_tmpURL_String = m_sourceFile_ComboBox.getSelectedItem().toString();
			}

			if(sourcefileName_tmpURL_String!=null && sourcefileName_tmpURL_String.trim().length()>0) {
				sourcefileName_dataURL = new URL(sourcefileName_tmpURL_String);
				sourcefileName_dataURL_String = sourcefileName_dataURL.getFile();
			}
		} catch (Exception e) {
			// Not a URL: treat the entry as a local file path instead.
			sourcefileName_tmpURL_String ="";
			// A plain path such as "/data/lib.mae" has no protocol, so new URL throws and this
			// branch reads the entry again as a file name.
			sourcefileName_dataURL_String = "";


			File tmp = null;

			if(m_sourceFile_ComboBox.isEditable()){
				if(m_sourceFile_ComboBox.getEditor().getItem().toString().trim().length()>0) {
					sourcefileName_tmpURL_String = m_sourceFile_ComboBox.getEditor().getItem().toString();
				}
			}
			else if(m_sourceFile_ComboBox.getSelectedItem().toString().trim().length()>0) {
				sourcefileName_tmpURL_String = m_sourceFile_ComboBox.getSelectedItem().toString();
			}

			try {

				if(sourcefileName_tmpURL_String!=null && sourcefileName_tmpURL_String.trim().length()>0) {
					tmp = new File(sourcefileName_tmpURL_String);
					// Relative names are made absolute first, e.g. "lib.mae" resolves against the
					// current working directory before conversion.
					sourcefileName_dataURL = tmp.getAbsoluteFile().toURL();
					// On Windows the File's own string is saved, as entered; elsewhere the file
					// part of the absolute file URL, e.g. "/data/lib.mae".
					if(MAEFileUtils.isWindows) {
						sourcefileName_dataURL_String = tmp.toString();
					}
					else {
						sourcefileName_dataURL_String = sourcefileName_dataURL.getFile();
					}
				}	
			} catch (MalformedURLException e1) {
				// Nothing to do. The file name stays empty.

			}	


		}


		// Written on every path, so the key always exists even when no file was given.
		settings.addString(
				PhaseShapeNodeModel.CFG_SCREEN_FILE_NAME, sourcefileName_dataURL_String);




		try{


			// With the combo non-editable the selected item's text is saved; a null selection
			// falls into the catch and saves an empty string.
			if(m_atomTypes_ComboBox.isEditable()){
				settings.addString(
						PhaseShapeNodeModel.CFG_ATOM_TYPES,
						m_atomTypes_ComboBox.getEditor().getItem().toString());
			}
			else{
				settings.addString(
						PhaseShapeNodeModel.CFG_ATOM_TYPES,
						m_atomTypes_ComboBox.getSelectedItem().toString());
			}

		} catch(Exception ex){
			settings.addString(
					PhaseShapeNodeModel.CFG_ATOM_TYPES,
					"");
		}

		// Conformer counts are saved as typed, without any numeric check.
		settings.addBoolean(PhaseShapeNodeModel.CFG_GENERATE_CONFORMERS, m_generateConformers.isSelected());
		settings.addString(PhaseShapeNodeModel.CFG_MAX_CONFORMERS, m_maxConformers.getText());
		settings.addString(PhaseShapeNodeModel.CFG_RETAIN_CONFORMERS, m_retainConformers.getText());
		String maxRelEnergy = m_maxRelEnergy.getText();
		// Only the energy window is validated: "abc" or an empty field throws, which stops the
		// save, while "10" or "2.5" passes and is saved as the original text.
		try {
			Double.parseDouble(maxRelEnergy);
		} catch(NumberFormatException nfEx) {
			throw new InvalidSettingsException("Invalid value for Conformational energy window:'"+ maxRelEnergy +"'");
		}	
		settings.addString(PhaseShapeNodeModel.CFG_MAX_REL_ENERGY, m_maxRelEnergy.getText());


		// Same rule as atom types: the selected text, or an empty string if none.
		try{


			if(m_amideBonds_ComboBox.isEditable()){
				settings.addString(
						PhaseShapeNodeModel.CFG_AMIDE_BONDS,
						m_amideBonds_ComboBox.getEditor().getItem().toString());
			}
			else{
				settings.addString(
						PhaseShapeNodeModel.CFG_AMIDE_BONDS,
						m_amideBonds_ComboBox.getSelectedItem().toString());
			}

		} catch(Exception ex){
			settings.addString(
					PhaseShapeNodeModel.CFG_AMIDE_BONDS,
					"");
		}


		// Same rule for the search method: "rapid" or "thorough", or an empty string if nothing is
		// selected.
		try{


			if(m_searchMethod_ComboBox.isEditable()){
				settings.addString(
						PhaseShapeNodeModel.CFG_SEARCH_METHODS,
						m_searchMethod_ComboBox.getEditor().getItem().toString());
			}
			else{
				settings.addString(
						PhaseShapeNodeModel.CFG_SEARCH_METHODS,
						m_searchMethod_ComboBox.getSelectedItem().toString());
			}

		} catch(Exception ex){
			settings.addString(
					PhaseShapeNodeModel.CFG_SEARCH_METHODS,
					"");
		}





		// All three output flags are saved; with one ButtonGroup at most one of them is true.
		settings.addBoolean(PhaseShapeNodeModel.CFG_OUTPUT_INCLUDE,  m_outputInclude.isSelected());
		settings.addBoolean(PhaseShapeNodeModel.CFG_OUTPUT_UPDATE,   m_outputUpdate.isSelected());
		settings.addBoolean(PhaseShapeNodeModel.CFG_OUTPUT_NOTHING,  m_outputJustOutput.isSelected());

		settings.addString(PhaseShapeNodeModel.CFG_MAX_ALIGNMENTS, m_maxAlignments.getText());
		settings.addBoolean(PhaseShapeNodeModel.CFG_SCORE_IN_PLACE, m_scoreInPlace.isSelected());
		settings.addBoolean(PhaseShapeNodeModel.CFG_SHOULD_FILTER, m_shouldFilter.isSelected());
		settings.addString(PhaseShapeNodeModel.CFG_FILTER_CONFORMERS, m_filterConformers.getText());
		settings.addBoolean(PhaseShapeNodeModel.CFG_INCLUDE_POLAR_HYDROGENS, m_includePolarHydrogens.isSelected());
		// Saved even when the field is disabled because conformer generation is off.
		settings.addString(PhaseShapeNodeModel.CFG_MAX_NUM_PROCS, m_maxNumProcs.getText());

	}



}
