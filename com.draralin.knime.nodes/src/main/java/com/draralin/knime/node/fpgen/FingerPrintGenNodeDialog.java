/*
 * Builds the KNIME settings dialog for a fingerprint generation node and moves its values to and
 * from node settings. Three tabs collect the input molecule column, an optional SMILES name
 * column, the fingerprint family and kind, atom typing, precision, bit filtering, scaling and the
 * job host. The constructor lays out every widget and wires listeners that enable or disable
 * related controls together, such as the hashed kinds against MACCS and the frequency filter
 * against the information-content filter. loadSettingsFrom fills the column combos from the first
 * input spec, copies each stored value into its widget, then recomputes the enabled states.
 * saveSettingsTo starts from a copy of the last loaded settings and writes each widget back,
 * turning the atom-type list and fingerprint buttons into short codes and the omit percentages
 * into fractions.
 */
package com.draralin.knime.node.fpgen;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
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

/**
 * <code>NodeDialog</code> for the "FingerPrintGen" Node. This
 * node takes Maestro, SMILES or SDF molecule columns and generates fingerprints.
 * 
 */
public class FingerPrintGenNodeDialog extends NodeDialogPane {

	private static final int HORIZ_SPACE = 10;
	/**
	 * Preferred width in pixels for the atom-type and scaling list scroll panes, so both lists in
	 * the Advanced Options tab get the same width.
	 */
	private static final int PANEL_WIDTH = 540;
	private NodeDialogPane thisObj = this;
	/**
	 * Clicking it restores every control to the default values set in its listener at the end of
	 * the constructor.
	 */
	public JButton m_resetButton = new JButton("Reset to defaults");

	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	/**
	 * Holds DataColumnSpec items for columns compatible with Maestro, SMILES or SDF values. It is
	 * filled in loadSettingsFrom. Its selection decides whether the SMILES name combo and the
	 * include-data checkbox are enabled.
	 */
	private JComboBox m_columnName_ComboBox;
	
	private JPanel m_smilesMoleculeNameColumn_panel;
	private JLabel m_smilesMoleculeNameColumn_label;
	/**
	 * Lists columns whose preferred value class is exactly StringValue or whose type is
	 * IntValue-compatible. Its enabled state follows whether the input column is
	 * SMILES-compatible.
	 */
	private JComboBox m_smilesMoleculeNameColumn_ComboBox;

	/**
	 * Editable combo with five precision entries. The saved value is its selected index, 0 to 4.
	 * Only index 3 ("32-bit") lets the user reduce precision.
	 */
	private JComboBox m_precisionValue_ComboBox;
	private JLabel m_precisionValue_lab;

	/**
	 * Single-selection list of eleven atom/bond typing descriptions. getAtomType and setAtomType
	 * convert between the selected description and its short code.
	 */
	private JList m_fpAtomType_list;
	private JLabel m_fpAtomType_lab;

	private JCheckBox m_useOmitLess;
	private JLabel useOmitLess_label;
	/**
	 * Percentage from 0 to 100, default 5, for bits set in too few molecules. It is saved as a
	 * fraction, so 5 is written as 0.05.
	 */
	private JSpinner m_omitLess;
	private JLabel omitLess_label;
	JPanel omitLess_panel;

	private JCheckBox m_useOmitMore;
	private JLabel useOmitMore_label;
	/**
	 * Same 0 to 100 range, default 95, saved as 0.95.
	 */
	private JSpinner m_omitMore;
	private JLabel omitMore_label;
	JPanel omitMore_panel;

	/**
	 * When selected, the omit-less checkbox is cleared and the omit-less row is disabled, so the
	 * two rare-bit rules are never active together.
	 */
	private JCheckBox m_omitInSingle;
	private JLabel omitInSingle_label;
	JPanel omitInSingle_panel;

	/**
	 * When selected, the omit-more checkbox is cleared and the omit-more row is disabled,
	 * mirroring the single-molecule rule for bits set in all molecules.
	 */
	private JCheckBox m_omitSetInAll;
	private JLabel omitSetInAll_label;
	JPanel omitSetInAll_panel;

	/**
	 * Enabled only while the information-content filter is chosen. m_mostSig then gives how many
	 * bits to keep.
	 */
	private JCheckBox m_retainMostSigBits;
	JLabel retainMostSigBits_label;
	JPanel retainMostSigBits_panel;

	/**
	 * Number of bits to keep, from 1 to 9999999, default 1000.
	 */
	private JSpinner m_mostSig;
	private JLabel mostSig_label;

	/**
	 * Enabled only while precision index 3 is selected. Choosing any other precision also clears
	 * it.
	 */
	private JCheckBox m_shouldReducePrecision;
	private JLabel shouldReducePrecision_label;
	JPanel shouldReducePrecision_panel;

	/**
	 * Free text for the number of bits to remove. It is saved exactly as typed and is never parsed
	 * in this dialog.
	 */
	private JTextField m_precisionToReduce;
	private JLabel precisionToReduce_label;
	JPanel precisionToReduce_panel;

	private JCheckBox m_compress;
	private JLabel compress_label;
	JPanel compress_panel;
	
	/**
	 * Fourteen scaling choices. The saved value is the selected index, so the array order fixes
	 * the meaning: 0 is no scaling and 13 is a constant of one.
	 */
	private JList m_scalingOption_list;

	JPanel includeData_panel;
	private JCheckBox m_includeData;
	private JLabel includeData_label;

	// Add buttons for fingerprint types
	private JRadioButton hashedButton;
	/**
	 * Hashed and Structural Keys form one group. Whichever is selected decides whether the seven
	 * hashed kinds or the MACCS button is enabled.
	 */
	private JRadioButton structuralButton;

	JPanel m_fpHash_panel;
	JPanel m_fpStructural_panel;

	/**
	 * The seven hashed kinds share one ButtonGroup. Clicking one also selects a default atom type
	 * in the Advanced Options list.
	 */
	private JRadioButton linearButton;
	private JRadioButton radialButton;
	private JRadioButton dendriticButton;
	private JRadioButton molprintButton;
	private JRadioButton pairwiseButton;
	private JRadioButton tripletButton;
	private JRadioButton torsionButton;
	/**
	 * Sole member of its own group, so it stays selected and only its enabled state changes with
	 * the family choice.
	 */
	private JRadioButton maccsButton;

	/**
	 * The frequency and information-content filters are exclusive radio buttons. Each enables its
	 * own controls and disables the other's.
	 */
	private JRadioButton m_frequencyFilter;
	JPanel frequencyFilter_panel;
	private JRadioButton m_infoFilter;
	JPanel infoFilter_panel;

	JPanel filterBitsBy_panel;

	private JTextField m_hostname;
	private MyHostChooserPanel m_hostname_multiChooserPanel;

	// atom types
	private final String m_atomType_1 = "All atoms & bonds equivalent";
	/**
	 * These strings are both the list entries and the keys that getAtomType compares with equals.
	 * Changing one changes both the display and the match, and the code mapping stays intact.
	 */
	private final String m_atomType_2 = "Atoms distinguished by HB acceptor/donor; all bonds equivalent.";
	private final String m_atomType_3 = "Atoms distinguished by hybridization state; all bonds equivalent";
	private final String m_atomType_4 = "Atoms distinguished by functional type: {H}, {C}, {F,Cl}, {Br,I}, {N,0}, {S}, {other}; bonds by hybridization";
	private final String m_atomType_5 = "Mol2 atom types; all bonds equivalent";
	private final String m_atomType_6 = "Atoms distinguished by whether terminal, halogen, HB acceptor/donor; bonds distinguished by bond order";
	private final String m_atomType_7 = "Atomic number and bond order";
	private final String m_atomType_8 = "Atoms distinguished by ring size, aromaticity, HB acceptor/donor, ionization potential, whether terminal, whether halogen; bonds distinguished by bond order";
	private final String m_atomType_9 = "Carhart atom types (atom-pairs approach); all bonds equivalent";
	private final String m_atomType_10 = "Daylight invariant atom types; bonds distinguished by bond order";
	/**
	 * Not placed in the list array, so it can never be selected, getAtomType never returns it and
	 * setAtomType has no branch for it.
	 */
	private final String m_atomType_C = "Custom";
	private final String m_atomType_E = "Estate atom types";

	// scaling options
	private final String m_scalingOption_0 = "No scaling";
	/**
	 * The array built in the constructor, not these field names, gives each option its saved
	 * index.
	 */
	private final String m_scalingOption_1 = "Scale counts by feature size to unity";
	private final String m_scalingOption_2 = "Scale counts by feature size to feature size";
	private final String m_scalingOption_3 = "Scale counts by feature size to molecule size";
	private final String m_scalingOption_4 = "Scale log of counts by feature size to unity";
	private final String m_scalingOption_5 = "Scale log of counts by feature size to feature size";
	private final String m_scalingOption_6 = "Scale log of counts by feature size to molecule size";
	private final String m_scalingOption_7 = "Scale square roots of counts by feature size to unity";
	private final String m_scalingOption_8 = "Scale square roots of counts by feature size to feature size";
	private final String m_scalingOption_9 = "Scale square roots of counts by feature size to molecule size";
	private final String m_scalingOption_10 = "Use raw feature counts";
	private final String m_scalingOption_11 = "Use log of raw feature counts";
	private final String m_scalingOption_12 = "Use square roots of raw feature counts";
	private final String m_scalingOption_13 = "Use constant value of one";

	/**
	 * topPanel holds panel in its BorderLayout center. Its empty border is resized to keep panel
	 * centred.
	 */
	JPanel topPanel = null;
	JPanel panel = null;
	/**
	 * Flags read by the resize listener: keep a bottom inset, drop the left and right insets, and
	 * drop the top inset.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;

	String newline = System.getProperty("line.separator");

	/**
	 * Builds the three tabs and all listeners without reading any settings. Widgets hold the
	 * defaults set here until loadSettingsFrom runs.
	 */
	protected FingerPrintGenNodeDialog(String title) {

		this.topPanel = new JPanel();
		this.panel = new JPanel();
		// Centres panel by giving topPanel an empty border from the spare space. Example on a
		// non-Windows system: topPanel 800x600 and panel preferred 540x400 give xdiff 260 and
		// ydiff 200, so the insets are top 100, left and right 130, bottom 100.
		this.panel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension ps = FingerPrintGenNodeDialog.this.panel.getPreferredSize();
				Dimension tps = FingerPrintGenNodeDialog.this.topPanel.getSize();
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				// Windows gives each side a quarter of the spare space and other systems half, so
				// the example above becomes 50/65/50 on Windows.
				int div = (MAEFileUtils.isWindows) ? 4 : 2;
				int botBorder = 0;
				// The bottom inset is taken from ydiff before the top check below, so
				// hasNoTopBorder removes only the top inset.
				if (hasBorderOnBottom)
					botBorder = ydiff / div;
				if (hasNoTopBorder || ydiff < 0)
					ydiff = 0;
				if (xdiff < 0)
					xdiff = 0;
				if (hasNoXBorder)
					FingerPrintGenNodeDialog.this.topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
				else
					FingerPrintGenNodeDialog.this.topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder,
							xdiff / div));
			}
		});
		// Starts with no inset. The resize listener replaces this border once panel gets a size.
		this.topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		this.topPanel.setLayout(new BorderLayout());
		this.panel.setLayout(new BoxLayout(this.panel, BoxLayout.Y_AXIS));
		// The center slot makes panel fill topPanel minus the border, and that resize is what
		// triggers the listener above.
		this.topPanel.add("Center", this.panel);
		// loadSettingsFrom looks this tab up and removes it by the same title, so the strings must
		// match.
		super.addTab("FingerPrintGen", this.topPanel);

		// panel added to topPanel
		// has a boxLayout
		// topPanel above has a BorderLayout

		// InputColumnName

		this.m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		this.m_columnName_label = new JLabel("Column containing input :");
		this.m_columnName_ComboBox = new JComboBox();

		// The renderer shows DataColumnSpec items by column rather than by toString.
		this.m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		this.m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		this.m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		this.m_columnName_panel.add(this.m_columnName_label);
		this.m_columnName_panel.add(this.m_columnName_ComboBox);
		this.panel.add(this.m_columnName_panel);

		// SmilesMoleculeNameColumn

		this.m_smilesMoleculeNameColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		this.m_smilesMoleculeNameColumn_label = new JLabel("Column containing Smiles molecule names :");
		this.m_smilesMoleculeNameColumn_ComboBox = new JComboBox();

		this.m_smilesMoleculeNameColumn_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		this.m_smilesMoleculeNameColumn_ComboBox.setMinimumSize(new Dimension(100, 25));
		this.m_smilesMoleculeNameColumn_ComboBox.setMaximumSize(new Dimension(200, 25));
		this.m_smilesMoleculeNameColumn_panel.add(this.m_smilesMoleculeNameColumn_label);
		this.m_smilesMoleculeNameColumn_panel.add(this.m_smilesMoleculeNameColumn_ComboBox);
		this.panel.add(this.m_smilesMoleculeNameColumn_panel);

		// IncludeData
		this.includeData_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		this.includeData_label = new JLabel("Include additional molecule data fields in output:");
		this.includeData_panel.add(this.includeData_label);
		this.m_includeData = new JCheckBox();
		this.includeData_panel.add(this.m_includeData);
		this.panel.add(this.includeData_panel);

		// Runs whenever the input column selection changes, including selections made in
		// loadSettingsFrom. A SMILES column enables the name combo and disables include-data, and
		// any other compatible type does the reverse.
		this.m_columnName_ComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DataColumnSpec dcs = (DataColumnSpec) m_columnName_ComboBox.getSelectedItem();
				if (dcs != null) {
					// isCompatible accepts any type that can supply SmilesValue, not only columns
					// whose preferred class is SMILES.
					boolean isSmiles = dcs.getType().isCompatible(SmilesValue.class);
					m_smilesMoleculeNameColumn_ComboBox.setEnabled(isSmiles);
					m_smilesMoleculeNameColumn_label.setEnabled(isSmiles);
					// if it is not smiles TYPE column
					m_includeData.setEnabled(!isSmiles);
					includeData_label.setEnabled(!isSmiles);
				}
			}
		});

		// Add buttons for fingerprint type
		JPanel m_fingerprintType_panel2 = new JPanel(new BorderLayout());
		m_fingerprintType_panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				"FingerPrint type"));

		JPanel m_fpmaintype_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		this.hashedButton = new JRadioButton("Hashed");

		this.structuralButton = new JRadioButton("Structural Keys");

		// Neither family button starts selected, so both sub-panels stay enabled until
		// loadSettingsFrom or the reset button picks one.
		ButtonGroup bg1 = new ButtonGroup();
		bg1.add(this.hashedButton);
		bg1.add(this.structuralButton);

		m_fpmaintype_panel.add(this.hashedButton);

		// A blank label used only as horizontal spacing between the two family buttons.
		JLabel space1 = new JLabel("                   ");
		m_fpmaintype_panel.add(space1);
		m_fpmaintype_panel.add(this.structuralButton);

		m_fingerprintType_panel2.add(m_fpmaintype_panel, BorderLayout.NORTH);

		// add buttons with fp types
		this.m_fpHash_panel = new JPanel();
		this.m_fpHash_panel.setLayout(new BoxLayout(this.m_fpHash_panel, BoxLayout.Y_AXIS));
		this.m_fpHash_panel.setBorder(BorderFactory.createEtchedBorder());

		ButtonGroup bg2 = new ButtonGroup();

		this.linearButton = new JRadioButton("Linear");
		bg2.add(this.linearButton);
		this.m_fpHash_panel.add(this.linearButton);
		// Linear is the initial hashed kind. Unlike the reset button, no atom type is selected
		// here.
		this.linearButton.setSelected(true);

		this.radialButton = new JRadioButton("Radial");
		bg2.add(this.radialButton);
		this.m_fpHash_panel.add(this.radialButton);

		this.dendriticButton = new JRadioButton("Dendritic");
		bg2.add(this.dendriticButton);
		this.m_fpHash_panel.add(this.dendriticButton);

		this.molprintButton = new JRadioButton("MOLPRINT2D");
		bg2.add(this.molprintButton);
		this.m_fpHash_panel.add(this.molprintButton);

		this.pairwiseButton = new JRadioButton("Atom pairs");
		bg2.add(this.pairwiseButton);
		this.m_fpHash_panel.add(this.pairwiseButton);

		this.tripletButton = new JRadioButton("Atom triplets");
		bg2.add(this.tripletButton);
		this.m_fpHash_panel.add(this.tripletButton);

		this.torsionButton = new JRadioButton("Topological torsions");
		bg2.add(this.torsionButton);
		this.m_fpHash_panel.add(this.torsionButton);

		m_fingerprintType_panel2.add(this.m_fpHash_panel, BorderLayout.WEST);

		this.m_fpStructural_panel = new JPanel();
		this.m_fpStructural_panel.setLayout(new BoxLayout(this.m_fpStructural_panel, BoxLayout.Y_AXIS));
		this.m_fpStructural_panel.setBorder(BorderFactory.createEtchedBorder());
		ButtonGroup bg3 = new ButtonGroup();
		this.maccsButton = new JRadioButton("MACCS");
		bg3.add(this.maccsButton);
		this.m_fpStructural_panel.add(this.maccsButton);
		this.maccsButton.setSelected(true);

		m_fingerprintType_panel2.add(this.m_fpStructural_panel, BorderLayout.CENTER);

		this.panel.add(m_fingerprintType_panel2);

		// Runs on user clicks and on doClick from getSelectedFPType. It enables all seven hashed
		// kinds and disables MACCS.
		this.hashedButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (FingerPrintGenNodeDialog.this.hashedButton.isSelected()) {
					FingerPrintGenNodeDialog.this.linearButton.setEnabled(true);
					FingerPrintGenNodeDialog.this.radialButton.setEnabled(true);
					FingerPrintGenNodeDialog.this.dendriticButton.setEnabled(true);
					FingerPrintGenNodeDialog.this.molprintButton.setEnabled(true);
					FingerPrintGenNodeDialog.this.pairwiseButton.setEnabled(true);
					FingerPrintGenNodeDialog.this.tripletButton.setEnabled(true);
					FingerPrintGenNodeDialog.this.torsionButton.setEnabled(true);
					FingerPrintGenNodeDialog.this.maccsButton.setEnabled(false);
				}
			}
		});

		// The mirror of the hashed listener: it disables all seven hashed kinds and enables MACCS.
		this.structuralButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (FingerPrintGenNodeDialog.this.structuralButton.isSelected()) {
					FingerPrintGenNodeDialog.this.linearButton.setEnabled(false);
					FingerPrintGenNodeDialog.this.radialButton.setEnabled(false);
					FingerPrintGenNodeDialog.this.dendriticButton.setEnabled(false);
					FingerPrintGenNodeDialog.this.molprintButton.setEnabled(false);
					FingerPrintGenNodeDialog.this.pairwiseButton.setEnabled(false);
					FingerPrintGenNodeDialog.this.tripletButton.setEnabled(false);
					FingerPrintGenNodeDialog.this.torsionButton.setEnabled(false);
					FingerPrintGenNodeDialog.this.maccsButton.setEnabled(true);
				}
			}
		});

		// Same centring scheme for the Advanced Options tab, but without flags or a platform
		// divisor.
		JPanel advancedTopPanel = new JPanel();
		JPanel advancedPanel = new JPanel();
		advancedPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension ps = advancedPanel.getPreferredSize();
				Dimension tps = advancedTopPanel.getSize();
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				if (xdiff < 0)
					xdiff = 0;
				if (ydiff < 0)
					ydiff = 0;
				// Spare space is clamped at zero and split evenly: 100 spare pixels of width give
				// 50 on the left and 50 on the right.
				advancedTopPanel.setBorder(new EmptyBorder(ydiff / 2, xdiff / 2, ydiff / 2, xdiff / 2));
			}
		});
		advancedTopPanel.setLayout(new BorderLayout());
		advancedTopPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		advancedPanel.setLayout(new BoxLayout(advancedPanel, BoxLayout.Y_AXIS));
		advancedTopPanel.add("Center", advancedPanel);

		// Atomic typing //
		JPanel m_fpAtomType_panel = new JPanel();
		m_fpAtomType_panel.setLayout(new BoxLayout(m_fpAtomType_panel, BoxLayout.Y_AXIS));
		m_fpAtomType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				"Atom/bond typing"));
		// Eleven entries matching codes 1 through 10 and then E, in that order.
		final String m_atomType_Array[] = { m_atomType_1, m_atomType_2, m_atomType_3, m_atomType_4, m_atomType_5,
				m_atomType_6, m_atomType_7, m_atomType_8, m_atomType_9, m_atomType_10, m_atomType_E };

		this.m_fpAtomType_list = new JList(m_atomType_Array);
		this.m_fpAtomType_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.m_fpAtomType_list.setVisibleRowCount(5);
		this.m_fpAtomType_lab = new JLabel("Select atom type:");

		// Row height is the label height plus 6. Five rows set the scroller height, so a 16-pixel
		// label gives 22 * 5 = 110 pixels.
		int cbHeight_fpAtomType = this.m_fpAtomType_lab.getPreferredSize().height + 6;
		JScrollPane fpAtomType_listScroller = new JScrollPane(this.m_fpAtomType_list);
		fpAtomType_listScroller.setPreferredSize(new Dimension(PANEL_WIDTH, (cbHeight_fpAtomType * 5)));
		m_fpAtomType_panel.add(fpAtomType_listScroller);
		advancedPanel.add(m_fpAtomType_panel);

		// precision //

		JPanel m_precisionValue_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_precisionValue_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box precisionValue_fileBox = Box.createHorizontalBox();

		this.m_precisionValue_ComboBox = new javax.swing.JComboBox();
		// Editable, yet only the selected index is saved, so typed text that matches no item is
		// not stored as a value.
		this.m_precisionValue_ComboBox.setEditable(true);
		this.m_precisionValue_ComboBox.setToolTipText("Select precision value");

		JPanel precisionValue_stringChooserLabelBox = new JPanel();
		precisionValue_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel precisionValue_fillP = new JPanel();
		precisionValue_stringChooserLabelBox.add(precisionValue_fillP);

		this.m_precisionValue_lab = new JLabel("Precision:");
		int cbHeight_precisionValue = this.m_precisionValue_lab.getPreferredSize().height + 6;
		this.m_precisionValue_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_precisionValue));
		precisionValue_stringChooserLabelBox.add(this.m_precisionValue_lab);

		JPanel precisionValue_flowBox = new JPanel(new FlowLayout());
		precisionValue_flowBox.add(precisionValue_stringChooserLabelBox);
		precisionValue_flowBox.add(this.m_precisionValue_ComboBox);

		precisionValue_fileBox.add(precisionValue_flowBox);

		m_precisionValue_panel.add(precisionValue_fileBox);

		this.m_precisionValue_ComboBox.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
			}
		});
		Component editor_precisionValue = this.m_precisionValue_ComboBox.getEditor().getEditorComponent();
		if (editor_precisionValue instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_precisionValue).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
				}

				public void insertUpdate(DocumentEvent e) {
				}

				public void removeUpdate(DocumentEvent e) {
				}
			});
		}

		advancedPanel.add(m_precisionValue_panel);

		// Stacks the frequency group, the information-content radio and the retain-bits row
		// vertically under one titled border.
		this.filterBitsBy_panel = new JPanel();
		this.filterBitsBy_panel.setLayout(new BoxLayout(this.filterBitsBy_panel, BoxLayout.Y_AXIS));
		this.filterBitsBy_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				"Filter bits by:"));

		this.frequencyFilter_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		this.m_frequencyFilter = new JRadioButton("ON/OFF frequency");
		this.m_frequencyFilter.setSelected(true);
		this.frequencyFilter_panel.add(this.m_frequencyFilter);
		this.filterBitsBy_panel.add(this.frequencyFilter_panel);

		this.omitLess_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// The two-space label indents each sub-option under its radio button.
		this.omitLess_panel.add(new JLabel("  "));
		m_useOmitLess = new JCheckBox();

		this.omitLess_panel.add(m_useOmitLess);
		this.useOmitLess_label = new JLabel("Discard bits that are ON in fewer than ");
		this.omitLess_panel.add(this.useOmitLess_label);
		int init_omitLess = 5;
		int min_omit = 0;
		int max_omit = 100;
		int step = 1;
		// Integer model from 0 to 100 in steps of 1. Because the values are Integers,
		// saveSettingsTo can cast getValue() to Integer.
		SpinnerModel omitless_spinner = new SpinnerNumberModel(init_omitLess, min_omit, max_omit, step);
		this.m_omitLess = new JSpinner(omitless_spinner);
		this.omitLess_panel.add(this.m_omitLess);
		this.omitLess_label = new JLabel("% of molecules");
		this.omitLess_panel.add(this.omitLess_label);
		this.filterBitsBy_panel.add(this.omitLess_panel);

		this.omitMore_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		this.omitMore_panel.add(new JLabel("  "));
		m_useOmitMore = new JCheckBox();
		this.omitMore_panel.add(m_useOmitMore);
		this.useOmitMore_label = new JLabel("Discard bits that are ON in more than ");
		this.omitMore_panel.add(this.useOmitMore_label);
		int init_omitMore = 95;
		SpinnerModel omitMore_spinner = new SpinnerNumberModel(init_omitMore, min_omit, max_omit, step);
		this.m_omitMore = new JSpinner(omitMore_spinner);
		this.omitMore_panel.add(this.m_omitMore);
		this.omitMore_label = new JLabel("% of molecules");
		this.omitMore_panel.add(this.omitMore_label);
		this.filterBitsBy_panel.add(this.omitMore_panel);

		this.omitInSingle_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		this.omitInSingle_panel.add(new JLabel("  "));
		m_omitInSingle = new JCheckBox();
		this.omitInSingle_panel.add(m_omitInSingle);
		this.omitInSingle_label = new JLabel("Discard bits that are only ON in single molecules");
		this.omitInSingle_panel.add(this.omitInSingle_label);
		this.filterBitsBy_panel.add(this.omitInSingle_panel);

		this.omitSetInAll_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		this.omitSetInAll_panel.add(new JLabel("  "));
		m_omitSetInAll = new JCheckBox();
		this.omitSetInAll_panel.add(m_omitSetInAll);
		this.omitSetInAll_label = new JLabel("Discard bits that are ON in all molecules");
		this.omitSetInAll_panel.add(this.omitSetInAll_label);
		this.filterBitsBy_panel.add(this.omitSetInAll_panel);

		this.infoFilter_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		this.m_infoFilter = new JRadioButton("Information content");
		this.infoFilter_panel.add(this.m_infoFilter);
		this.filterBitsBy_panel.add(this.infoFilter_panel);

		// Grouping the two filter radios makes selecting one deselect the other. The frequency
		// filter starts selected.
		ButtonGroup bg4 = new ButtonGroup();
		bg4.add(this.m_frequencyFilter);
		bg4.add(this.m_infoFilter);

		this.retainMostSigBits_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		this.retainMostSigBits_panel.add(new JLabel("  "));
		m_retainMostSigBits = new JCheckBox();
		this.retainMostSigBits_label = new JLabel("Retain the ");
		this.retainMostSigBits_panel.add(m_retainMostSigBits);
		this.retainMostSigBits_panel.add(this.retainMostSigBits_label);

		int init_mostSig = 1000;
		int min_mostSig = 1;
		int max_mostSig = 9999999;
		// Upper bound 9999999 and minimum 1, so at least one bit is always kept.
		SpinnerModel mostSig_spinner = new SpinnerNumberModel(init_mostSig, min_mostSig, max_mostSig, step);
		this.m_mostSig = new JSpinner(mostSig_spinner);
		this.mostSig_label = new JLabel("most informative bits");
		this.retainMostSigBits_panel.add(this.m_mostSig);
		this.retainMostSigBits_panel.add(this.mostSig_label);

		this.filterBitsBy_panel.add(this.retainMostSigBits_panel);

		// Fixed width so a seven-digit count fits in the row.
		m_mostSig.setPreferredSize(new Dimension(80, 20));

		advancedPanel.add(this.filterBitsBy_panel);

		// Enables the four frequency rows when selected and disables the retain-bits row. It then
		// reapplies the exclusivity rules so an active single-molecule or all-molecules rule keeps
		// its paired row disabled.
		this.m_frequencyFilter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean val = FingerPrintGenNodeDialog.this.m_frequencyFilter.isSelected();
				FingerPrintGenNodeDialog.this.m_useOmitLess.setEnabled(val);
				FingerPrintGenNodeDialog.this.useOmitLess_label.setEnabled(val);
				FingerPrintGenNodeDialog.this.m_omitLess.setEnabled(val);
				FingerPrintGenNodeDialog.this.omitLess_label.setEnabled(val);
				FingerPrintGenNodeDialog.this.m_useOmitMore.setEnabled(val);
				FingerPrintGenNodeDialog.this.useOmitMore_label.setEnabled(val);
				FingerPrintGenNodeDialog.this.m_omitMore.setEnabled(val);
				FingerPrintGenNodeDialog.this.omitMore_label.setEnabled(val);
				FingerPrintGenNodeDialog.this.m_omitInSingle.setEnabled(val);
				FingerPrintGenNodeDialog.this.omitInSingle_label.setEnabled(val);
				FingerPrintGenNodeDialog.this.m_omitSetInAll.setEnabled(val);
				FingerPrintGenNodeDialog.this.omitSetInAll_label.setEnabled(val);
				FingerPrintGenNodeDialog.this.m_retainMostSigBits.setEnabled(!val);
				FingerPrintGenNodeDialog.this.retainMostSigBits_label.setEnabled(!val);
				FingerPrintGenNodeDialog.this.m_mostSig.setEnabled(!val);
				FingerPrintGenNodeDialog.this.mostSig_label.setEnabled(!val);

				// m_omitInSingle was just enabled from val, so this fires only when the frequency
				// filter is on and the rule is checked.
				if (FingerPrintGenNodeDialog.this.m_omitInSingle.isEnabled()
						&& FingerPrintGenNodeDialog.this.m_omitInSingle.isSelected()) {
					FingerPrintGenNodeDialog.this.m_useOmitLess.setEnabled(false);
					FingerPrintGenNodeDialog.this.useOmitLess_label.setEnabled(false);
					FingerPrintGenNodeDialog.this.m_omitLess.setEnabled(false);
					FingerPrintGenNodeDialog.this.omitLess_label.setEnabled(false);
				}
				if (FingerPrintGenNodeDialog.this.m_omitSetInAll.isEnabled()
						&& FingerPrintGenNodeDialog.this.m_omitSetInAll.isSelected()) {
					FingerPrintGenNodeDialog.this.m_useOmitMore.setEnabled(false);
					FingerPrintGenNodeDialog.this.useOmitMore_label.setEnabled(false);
					FingerPrintGenNodeDialog.this.m_omitMore.setEnabled(false);
					FingerPrintGenNodeDialog.this.omitMore_label.setEnabled(false);
				}
			}
		});

		// A click always selects this radio, so val is true here: every frequency control is
		// disabled and the retain-bits row is enabled. No exclusivity check is needed because the
		// rows it would disable are already off.
		this.m_infoFilter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean val = FingerPrintGenNodeDialog.this.m_infoFilter.isSelected();
				FingerPrintGenNodeDialog.this.m_useOmitLess.setEnabled(!val);
				FingerPrintGenNodeDialog.this.useOmitLess_label.setEnabled(!val);
				FingerPrintGenNodeDialog.this.m_omitLess.setEnabled(!val);
				FingerPrintGenNodeDialog.this.omitLess_label.setEnabled(!val);
				FingerPrintGenNodeDialog.this.m_useOmitMore.setEnabled(!val);
				FingerPrintGenNodeDialog.this.useOmitMore_label.setEnabled(!val);
				FingerPrintGenNodeDialog.this.m_omitMore.setEnabled(!val);
				FingerPrintGenNodeDialog.this.omitMore_label.setEnabled(!val);
				FingerPrintGenNodeDialog.this.m_omitInSingle.setEnabled(!val);
				FingerPrintGenNodeDialog.this.omitInSingle_label.setEnabled(!val);
				FingerPrintGenNodeDialog.this.m_omitSetInAll.setEnabled(!val);
				FingerPrintGenNodeDialog.this.omitSetInAll_label.setEnabled(!val);
				FingerPrintGenNodeDialog.this.m_retainMostSigBits.setEnabled(val);
				FingerPrintGenNodeDialog.this.retainMostSigBits_label.setEnabled(val);
				FingerPrintGenNodeDialog.this.m_mostSig.setEnabled(val);
				FingerPrintGenNodeDialog.this.mostSig_label.setEnabled(val);
			}
		});

		// Row holding the reduce-precision checkbox. The bit-count field and its "bits" label are
		// appended to this same row later in the constructor.
		this.shouldReducePrecision_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		this.shouldReducePrecision_label = new JLabel("Reduce precision of fingerprints by specified number of bits");
		m_shouldReducePrecision = new JCheckBox();
		this.shouldReducePrecision_panel.add(m_shouldReducePrecision);

		this.shouldReducePrecision_panel.add(this.shouldReducePrecision_label);
		advancedPanel.add(this.shouldReducePrecision_panel);

		this.precisionToReduce_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		this.precisionToReduce_label = new JLabel("Number of bits");
		this.precisionToReduce_panel.add(this.precisionToReduce_label);
		m_precisionToReduce = new JTextField(15);
		// Reads the index, not the text. Example: index 3 enables the checkbox and sets the
		// bit-count field to the checkbox state, while index 1 clears the checkbox first, so the
		// field ends up disabled.
		m_precisionValue_ComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int precision_val = FingerPrintGenNodeDialog.this.m_precisionValue_ComboBox.getSelectedIndex();

				// 32-bit
				if (precision_val == 3) {
					FingerPrintGenNodeDialog.this.m_shouldReducePrecision.setEnabled(true);
					FingerPrintGenNodeDialog.this.shouldReducePrecision_label.setEnabled(true);
					FingerPrintGenNodeDialog.this.m_precisionToReduce
							.setEnabled(FingerPrintGenNodeDialog.this.m_shouldReducePrecision.isSelected());
					FingerPrintGenNodeDialog.this.precisionToReduce_label
							.setEnabled(FingerPrintGenNodeDialog.this.m_shouldReducePrecision.isSelected());
				} else {
					// Clearing before the two reads below means the field and its label are always
					// disabled for non-32-bit precisions.
					FingerPrintGenNodeDialog.this.m_shouldReducePrecision.setSelected(false);
					FingerPrintGenNodeDialog.this.m_shouldReducePrecision.setEnabled(false);
					FingerPrintGenNodeDialog.this.shouldReducePrecision_label.setEnabled(false);
					FingerPrintGenNodeDialog.this.m_precisionToReduce
							.setEnabled(FingerPrintGenNodeDialog.this.m_shouldReducePrecision.isSelected());
					FingerPrintGenNodeDialog.this.precisionToReduce_label
							.setEnabled(FingerPrintGenNodeDialog.this.m_shouldReducePrecision.isSelected());
				}
			}
		});

		this.compress_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		this.compress_label = new JLabel("Compress fingerprints");
		m_compress = new JCheckBox();
		this.compress_panel.add(m_compress);
		this.compress_panel.add(this.compress_label);
		advancedPanel.add(this.compress_panel);

		// Vertical box with a titled border holding the scrolling scaling list.
		JPanel m_scalingOption_panel = new JPanel();
		m_scalingOption_panel.setLayout(new BoxLayout(m_scalingOption_panel, BoxLayout.Y_AXIS));
		m_scalingOption_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Scaling"));
		final String m_scalingOption_Array[] = { m_scalingOption_0, m_scalingOption_1, m_scalingOption_2, m_scalingOption_3,
				m_scalingOption_4, m_scalingOption_5, m_scalingOption_6, m_scalingOption_7, m_scalingOption_8, m_scalingOption_9,
				m_scalingOption_10, m_scalingOption_11, m_scalingOption_12, m_scalingOption_13 };

		this.m_scalingOption_list = new JList(m_scalingOption_Array);
		this.m_scalingOption_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane scalingOption_listScroller = new JScrollPane(this.m_scalingOption_list);
		// The list's preferred height covers all fourteen rows, so the extra 6 pixels let the
		// scroller show them without a scrollbar.
		scalingOption_listScroller.setPreferredSize(new Dimension(PANEL_WIDTH, m_scalingOption_list.getPreferredSize().height + 6));
		m_scalingOption_panel.add(scalingOption_listScroller);
		advancedPanel.add(m_scalingOption_panel);

		super.addTab("Advanced Options", advancedTopPanel);

		// Each hashed kind selects a default atom type code: linear, torsion and dendritic pick
		// 10, radial 4, atom pairs and triplets 9, MOLPRINT2D 5.
		this.linearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FingerPrintGenNodeDialog.this.setAtomType("10");
			}
		});

		this.radialButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FingerPrintGenNodeDialog.this.setAtomType("4");
			}
		});

		this.torsionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FingerPrintGenNodeDialog.this.setAtomType("10");
			}
		});

		this.pairwiseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FingerPrintGenNodeDialog.this.setAtomType("9");
			}
		});

		this.tripletButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FingerPrintGenNodeDialog.this.setAtomType("9");
			}
		});

		this.molprintButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FingerPrintGenNodeDialog.this.setAtomType("5");
			}
		});

		this.dendriticButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FingerPrintGenNodeDialog.this.setAtomType("10");
			}
		});

		// Replaces the 15-column width given at construction, so the field sits narrow within its
		// row.
		m_precisionToReduce.setColumns(5);

		// Keeps the single-molecule rule and the omit-less rule exclusive. Checking it clears
		// omit-less and disables that row, and unchecking re-enables the row without reselecting
		// it.
		this.m_omitInSingle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean val = FingerPrintGenNodeDialog.this.m_omitInSingle.isSelected();
				if (FingerPrintGenNodeDialog.this.m_useOmitLess.isSelected() && val) {
					FingerPrintGenNodeDialog.this.m_useOmitLess.setSelected(false);
				}
				FingerPrintGenNodeDialog.this.m_useOmitLess.setEnabled(!val);
				FingerPrintGenNodeDialog.this.useOmitLess_label.setEnabled(!val);
				FingerPrintGenNodeDialog.this.m_omitLess.setEnabled(!val);
				FingerPrintGenNodeDialog.this.omitLess_label.setEnabled(!val);
			}

		});

		// Same pairing for the all-molecules rule and the omit-more row.
		this.m_omitSetInAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean val = FingerPrintGenNodeDialog.this.m_omitSetInAll.isSelected();
				if (FingerPrintGenNodeDialog.this.m_useOmitMore.isSelected() && val) {
					FingerPrintGenNodeDialog.this.m_useOmitMore.setSelected(false);
				}
				FingerPrintGenNodeDialog.this.m_useOmitMore.setEnabled(!val);
				FingerPrintGenNodeDialog.this.useOmitMore_label.setEnabled(!val);
				FingerPrintGenNodeDialog.this.m_omitMore.setEnabled(!val);
				FingerPrintGenNodeDialog.this.omitMore_label.setEnabled(!val);
			}

		});

		// The field joins the reduce-precision row. The "bits" label then replaces the field's
		// stored label, so every later setEnabled on precisionToReduce_label acts on "bits".
		this.shouldReducePrecision_panel.add(this.m_precisionToReduce);
		this.precisionToReduce_label = new JLabel("bits");
		this.shouldReducePrecision_panel.add(this.precisionToReduce_label);

		// The field and its label follow the checkbox, but only for user clicks, because
		// setSelected does not fire action listeners.
		this.m_shouldReducePrecision.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				FingerPrintGenNodeDialog.this.m_precisionToReduce
						.setEnabled(FingerPrintGenNodeDialog.this.m_shouldReducePrecision.isSelected());
				FingerPrintGenNodeDialog.this.precisionToReduce_label
						.setEnabled(FingerPrintGenNodeDialog.this.m_shouldReducePrecision.isSelected());
			}
		});

		// Host chooser for the Job control tab, preset to its default host. loadSettingsFrom later
		// overwrites it from the "hostname" key.
		this.m_hostname_multiChooserPanel = new MyHostChooserPanel();
		this.m_hostname_multiChooserPanel.updateToDefaultHost();
		JPanel hostname_panel = new JPanel(new BorderLayout());
		hostname_panel.add("Center", this.m_hostname_multiChooserPanel);
		super.addTab("Job control", hostname_panel);
		
		// Items are added after the precision listener exists. Adding the first item to the empty
		// combo selects it, so the listener runs with index 0 and starts the reduce-precision
		// controls disabled.
		this.m_precisionValue_ComboBox.addItem("1024 (10-bit)");
		this.m_precisionValue_ComboBox.addItem("2048 (11-bit)");
		this.m_precisionValue_ComboBox.addItem("4096 (12-bit)");
		this.m_precisionValue_ComboBox.addItem("32-bit");
		this.m_precisionValue_ComboBox.addItem("64-bit");

		// Restores the defaults: hashed linear, 32-bit precision, atom type 10, omit rules off
		// with 5 and 95 percent, 1000 bits to retain, no precision reduction with text "1", no
		// compression, scaling 0, no extra data, frequency filter and the default host.
		this.m_resetButton.addActionListener(new ActionListener()
	    {
	      public void actionPerformed(ActionEvent e)
	      {
	        FingerPrintGenNodeDialog.this.hashedButton.setSelected(true);
	        FingerPrintGenNodeDialog.this.linearButton.setSelected(true);
	        // setSelectedIndex fires the precision listener, so index 3 re-enables the
	        // reduce-precision checkbox.
	        FingerPrintGenNodeDialog.this.m_precisionValue_ComboBox.setSelectedIndex(3);
	        FingerPrintGenNodeDialog.this.setAtomType("10");
	        FingerPrintGenNodeDialog.this.m_useOmitLess.setSelected(false);
	        FingerPrintGenNodeDialog.this.m_useOmitMore.setSelected(false);
	        FingerPrintGenNodeDialog.this.m_omitLess.setValue(5);
	        FingerPrintGenNodeDialog.this.m_omitMore.setValue(95);
	        FingerPrintGenNodeDialog.this.m_omitInSingle.setSelected(false);
	        FingerPrintGenNodeDialog.this.m_omitSetInAll.setSelected(false);
	        FingerPrintGenNodeDialog.this.m_retainMostSigBits.setSelected(false);
	        FingerPrintGenNodeDialog.this.m_mostSig.setValue(1000);
	        FingerPrintGenNodeDialog.this.m_shouldReducePrecision.setSelected(false);
	        FingerPrintGenNodeDialog.this.m_precisionToReduce.setText("1");
	        FingerPrintGenNodeDialog.this.m_compress.setSelected(false);
	        FingerPrintGenNodeDialog.this.m_scalingOption_list.setSelectedIndex(0);
	        FingerPrintGenNodeDialog.this.m_includeData.setSelected(false);
	        FingerPrintGenNodeDialog.this.m_frequencyFilter.setSelected(true);
	        
	        FingerPrintGenNodeDialog.this.m_hostname_multiChooserPanel.updateToDefaultHost();
	      }
	    });
	    
	    JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	    resetButtonPanel.add(this.m_resetButton);
	}

	/**
	 * Maps the selected description back to its code by comparing it with each field. With no
	 * selection, or a value matching none of the eleven, it returns null.
	 */
	protected String getAtomType() {
		final String atom_type = (String) this.m_fpAtomType_list.getSelectedValue();
		if (atom_type != null) {
			if (atom_type.equals(m_atomType_1)) {
				return "1";
			} else if (atom_type.equals(m_atomType_2)) {
				return "2";
			} else if (atom_type.equals(m_atomType_3)) {
				return "3";
			} else if (atom_type.equals(m_atomType_4)) {
				return "4";
			} else if (atom_type.equals(m_atomType_5)) {
				return "5";
			} else if (atom_type.equals(m_atomType_6)) {
				return "6";
			} else if (atom_type.equals(m_atomType_7)) {
				return "7";
			} else if (atom_type.equals(m_atomType_8)) {
				return "8";
			} else if (atom_type.equals(m_atomType_9)) {
				return "9";
			} else if (atom_type.equals(m_atomType_10)) {
				return "10";
			} else if (atom_type.equals(m_atomType_E)) {
				return "E";
			}
		}
		return null;
	}

	/**
	 * Selects the description for a code and scrolls it into view. Null, "C" or any unknown code
	 * leaves the current selection unchanged.
	 */
	protected void setAtomType(final String atom_type) {
		if (atom_type != null) {
			if (atom_type.equals("1")) {
				this.m_fpAtomType_list.setSelectedValue(m_atomType_1, true);
			}
			if (atom_type.equals("2")) {
				this.m_fpAtomType_list.setSelectedValue(m_atomType_2, true);
			}
			if (atom_type.equals("3")) {
				this.m_fpAtomType_list.setSelectedValue(m_atomType_3, true);
			}
			if (atom_type.equals("4")) {
				this.m_fpAtomType_list.setSelectedValue(m_atomType_4, true);
			}
			if (atom_type.equals("5")) {
				this.m_fpAtomType_list.setSelectedValue(m_atomType_5, true);
			}
			if (atom_type.equals("6")) {
				this.m_fpAtomType_list.setSelectedValue(m_atomType_6, true);
			}
			if (atom_type.equals("7")) {
				this.m_fpAtomType_list.setSelectedValue(m_atomType_7, true);
			}
			if (atom_type.equals("8")) {
				this.m_fpAtomType_list.setSelectedValue(m_atomType_8, true);
			}
			if (atom_type.equals("9")) {
				this.m_fpAtomType_list.setSelectedValue(m_atomType_9, true);
			}
			if (atom_type.equals("10")) {
				this.m_fpAtomType_list.setSelectedValue(m_atomType_10, true);
			}
			if (atom_type.equals("E")) {
				this.m_fpAtomType_list.setSelectedValue(m_atomType_E, true);
			}
		}
	}

	/**
	 * Kept from the last load: _settings is copied into the output by saveSettingsTo, and
	 * m_columnNameListener lets the next load remove the listener it added.
	 */
	private NodeSettingsRO _settings = null;
	private ActionListener m_columnNameListener = null;
	private DataTableSpec[] _specs = null;

	/**
	 * The column combos are filled from specs[0], then every stored value is pushed into its
	 * widget, and finally the enabled states are recomputed from those values. Any required key
	 * that is missing raises InvalidSettingsException, which is rethrown as
	 * NotConfigurableException so the dialog cannot open.
	 */
	protected void loadSettingsFrom(NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {
		_settings = settings;
		_specs = specs;

		// Placeholder that matches no real column when the key is absent, which leads to the
		// last-item fallback below.
		String selColName_columnName = "** Unknown column **";
		try {
			try {
				// The literal key "column_name" must match the one written in saveSettingsTo.
				selColName_columnName = settings.getString("column_name");
			} catch (Exception e1) {
			}

			m_columnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null;
			// With no input spec, both loops are skipped and the combo stays empty.
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
			Class[] m_filterClasses_columnName = { MaestroValue.class, SmilesValue.class, SdfValue.class };
			for (int c = 0; (spec_columnName != null) && (c < spec_columnName.getNumColumns()); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
				// The first class that matches adds the column once, and break stops further
				// checks, so a column that is compatible with several classes is not listed twice.
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					boolean isCompatibleCol = false;
					// StringValue needs an exact preferred-class match rather than compatibility.
					// That branch never runs for this list because StringValue is not among its
					// classes.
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
						break;
					}
				}
			}
			// If the saved name is not found, the last compatible column is selected. Example:
			// columns A (SDF) and B (SMILES) with no saved name select B.
			if (selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) (m_columnName_ComboBox.getItemAt(size - 1))).getName();
				}
			}

			String selColName_smilesMoleculeNameColumn = "** Unknown column **";
			try {
				selColName_smilesMoleculeNameColumn = settings
						.getString(FingerPrintGenNodeModel.CFG_SMILES_MOLECULE_NAME_COLUMN);
			} catch (Exception e1) {
			}

			m_smilesMoleculeNameColumn_ComboBox.removeAllItems();
			DataColumnSpec selectMe_smilesMoleculeNameColumn = null;
			DataTableSpec spec_smilesMoleculeNameColumn = specs.length > 0 ? specs[0] : null;
			// Because of the exact StringValue match, a column such as SMILES whose preferred
			// class is a subtype of StringValue is not offered, while int-compatible columns are.
			Class[] m_filterClasses_smilesMoleculeNameColumn = { StringValue.class, IntValue.class };
			for (int c = 0; (spec_smilesMoleculeNameColumn != null)
					&& (c < spec_smilesMoleculeNameColumn.getNumColumns()); c++) {
				DataColumnSpec current = spec_smilesMoleculeNameColumn.getColumnSpec(c);
				DataType type = current.getType();
				for (Class<? extends DataValue> cl : m_filterClasses_smilesMoleculeNameColumn) {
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
						m_smilesMoleculeNameColumn_ComboBox.addItem(current);
						if (current.getName().equals(selColName_smilesMoleculeNameColumn)) {
							selectMe_smilesMoleculeNameColumn = current;
						}
						break;
					}
				}
			}
			if (selectMe_smilesMoleculeNameColumn != null) {
				m_smilesMoleculeNameColumn_ComboBox.setSelectedItem(selectMe_smilesMoleculeNameColumn);
			} else {
				int size = m_smilesMoleculeNameColumn_ComboBox.getItemCount();
				if (size > 0) {
					m_smilesMoleculeNameColumn_ComboBox.setSelectedIndex(size - 1);
					selColName_smilesMoleculeNameColumn = ((DataColumnSpec) (m_smilesMoleculeNameColumn_ComboBox
							.getItemAt(size - 1))).getName();
				}
			}

			// Required key: if it is missing, the load stops here with NotConfigurableException.
			String fp_type = settings.getString(FingerPrintGenNodeModel.CFG_FINGERPRINT_TYPE);

			// Runs the family and kind listeners through doClick, so the kind's default atom type
			// is selected first.
			getSelectedFPType(fp_type);

			// Setting the index fires the precision listener, so the reduce-precision checkbox is
			// enabled or cleared before its own stored value is applied below.
			this.m_precisionValue_ComboBox.setSelectedIndex(settings.getInt(FingerPrintGenNodeModel.CFG_PRECISION_VALUE));

			// Loaded after the fingerprint type so the stored atom type replaces the default
			// chosen by the kind button's listener.
			setAtomType(settings.getString(FingerPrintGenNodeModel.CFG_ATOM_TYPE));

			// setSelected does not run the filter listeners, which is why the enabled states are
			// recomputed at the end of this method.
			this.m_frequencyFilter.setSelected(settings.getBoolean(FingerPrintGenNodeModel.CFG_FREQUENCY_FILTER));

			this.m_infoFilter.setSelected(settings.getBoolean(FingerPrintGenNodeModel.CFG_INFO_FILTER));
			this.m_useOmitLess.setSelected(settings.getBoolean(FingerPrintGenNodeModel.CFG_USE_OMIT_LESS));
			this.m_useOmitMore.setSelected(settings.getBoolean(FingerPrintGenNodeModel.CFG_USE_OMIT_MORE));
			this.m_omitInSingle.setSelected(settings.getBoolean(FingerPrintGenNodeModel.CFG_OMIT_IN_SINGLE));
			this.m_omitSetInAll.setSelected(settings.getBoolean(FingerPrintGenNodeModel.CFG_OMIT_SET_IN_ALL));
			this.m_retainMostSigBits.setSelected(settings.getBoolean(FingerPrintGenNodeModel.CFG_RETAIN_MOSTSIG_BITS));

			this.m_mostSig.setValue(settings.getInt(FingerPrintGenNodeModel.CFG_MOST_SIG));
			this.m_shouldReducePrecision
					.setSelected(settings.getBoolean(FingerPrintGenNodeModel.CFG_SHOULD_REDUCE_PRECISION));
			this.m_precisionToReduce.setText(settings.getString(FingerPrintGenNodeModel.CFG_PRECISION_TO_REDUCE));

			this.m_compress.setSelected(settings.getBoolean(FingerPrintGenNodeModel.CFG_COMPRESS));
			this.m_scalingOption_list.setSelectedIndex(settings.getInt(FingerPrintGenNodeModel.CFG_SCALING_OPTION));

			this.m_includeData.setSelected(settings.getBoolean(FingerPrintGenNodeModel.CFG_INCLUDE_DATA));
			// The model's logger is passed in for the chooser to use while parsing the stored host
			// string.
			this.m_hostname_multiChooserPanel.setFromHostString(settings.getString("hostname"), FingerPrintGenNodeModel.logger);

			// Tells the chooser's registered listeners about the job count now that the host
			// string has been applied.
			m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();

			// stored as fractions, shown as percentages
			int oL = (int) Math.round(Double.valueOf(settings.getString(FingerPrintGenNodeModel.CFG_OMIT_LESS)) * 100);
			this.m_omitLess.setValue(oL);
			int oM = (int) Math.round(Double.valueOf(settings.getString(FingerPrintGenNodeModel.CFG_OMIT_MORE)) * 100);
			
			this.m_omitMore.setValue(oM);

			// if the omitInSingle is selected, then omitLess must be false and unselectable
			boolean val_single = this.m_omitInSingle.isSelected();

			// These states are overwritten by the frequency-filter block at the end of this
			// method, which reapplies the same rules only while that filter is on.
			this.m_useOmitLess.setEnabled(!val_single);
			this.useOmitLess_label.setEnabled(!val_single);
			this.m_omitLess.setEnabled(!val_single);
			this.omitLess_label.setEnabled(!val_single);

			// if the omitSetInAll is selected, then omitMore must be false and unselectable

			boolean val_all = this.m_omitSetInAll.isSelected();

			this.m_useOmitMore.setEnabled(!val_all);
			this.useOmitMore_label.setEnabled(!val_all);
			this.m_omitMore.setEnabled(!val_all);
			this.omitMore_label.setEnabled(!val_all);

			this.m_precisionToReduce.setEnabled(this.m_shouldReducePrecision.isSelected());
			this.precisionToReduce_label.setEnabled(this.m_shouldReducePrecision.isSelected());

			// This adds a listener on the input column that enables only the SMILES name combo. It
			// replaces the one from an earlier load and sits next to the one added in the constructor.
			if (this.m_columnNameListener != null) {
				this.m_columnName_ComboBox.removeActionListener(this.m_columnNameListener);
			}
			this.m_columnNameListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object selItm = FingerPrintGenNodeDialog.this.m_columnName_ComboBox.getSelectedItem();
					boolean en = false;
					if ((selItm != null) && (selItm instanceof DataColumnSpec)) {
						DataColumnSpec dcs = (DataColumnSpec) selItm;
						en = (dcs != null) && (dcs.getType().isCompatible(SmilesValue.class));
					}
					FingerPrintGenNodeDialog.this.m_smilesMoleculeNameColumn_ComboBox.setEnabled(en);
				}
			};
			this.m_columnName_ComboBox.addActionListener(this.m_columnNameListener);
		}

		catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}

		// The tab stays if any child of panel is visible, and it is re-added when an earlier load
		// removed it. All children added in the constructor are visible by default.
		Component[] comp_panel = this.panel.getComponents();
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++) {
			if ((comp_panel[i]).isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		if (shouldShowTab) {
			if (getTab("FingerPrintGen") == null) {
				super.addTab("FingerPrintGen", this.topPanel);
			}
		} else {
			super.removeTab("FingerPrintGen");
		}

		// Programmatic setSelected calls above do not fire action listeners, so the family's
		// enabled states are derived here from the loaded selection.
		if (this.hashedButton.isSelected()) {
			this.linearButton.setEnabled(true);
			this.radialButton.setEnabled(true);
			this.dendriticButton.setEnabled(true);
			this.molprintButton.setEnabled(true);
			this.pairwiseButton.setEnabled(true);
			this.tripletButton.setEnabled(true);
			this.torsionButton.setEnabled(true);
			this.maccsButton.setEnabled(false);
		}

		if (this.structuralButton.isSelected()) {
			this.linearButton.setEnabled(false);
			this.radialButton.setEnabled(false);
			this.dendriticButton.setEnabled(false);
			this.molprintButton.setEnabled(false);
			this.pairwiseButton.setEnabled(false);
			this.tripletButton.setEnabled(false);
			this.torsionButton.setEnabled(false);
			this.maccsButton.setEnabled(true);
		}

		// Repeats the frequency-filter listener's logic for the loaded state, including the two
		// exclusivity checks below.
		boolean val1 = this.m_frequencyFilter.isSelected();
		this.m_useOmitLess.setEnabled(val1);
		this.useOmitLess_label.setEnabled(val1);
		this.m_omitLess.setEnabled(val1);
		this.omitLess_label.setEnabled(val1);
		this.m_useOmitMore.setEnabled(val1);
		this.useOmitMore_label.setEnabled(val1);
		this.m_omitMore.setEnabled(val1);
		this.omitMore_label.setEnabled(val1);
		this.m_omitInSingle.setEnabled(val1);
		this.omitInSingle_label.setEnabled(val1);
		this.m_omitSetInAll.setEnabled(val1);
		this.omitSetInAll_label.setEnabled(val1);
		this.m_retainMostSigBits.setEnabled(!val1);
		this.retainMostSigBits_label.setEnabled(!val1);
		this.m_mostSig.setEnabled(!val1);
		this.mostSig_label.setEnabled(!val1);

		if (this.m_omitInSingle.isEnabled() && this.m_omitInSingle.isSelected()) {
			this.m_useOmitLess.setEnabled(false);
			this.useOmitLess_label.setEnabled(false);
			this.m_omitLess.setEnabled(false);
			this.omitLess_label.setEnabled(false);
		}

		if (this.m_omitSetInAll.isEnabled() && this.m_omitSetInAll.isSelected()) {
			this.m_useOmitMore.setEnabled(false);
			this.useOmitMore_label.setEnabled(false);
			this.m_omitMore.setEnabled(false);
			this.omitMore_label.setEnabled(false);
		}

	}

	/** {@inheritDoc} */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {

		// Copying the loaded settings first carries over any keys this dialog does not write. The
		// add calls below then write every key the dialog owns.
		if (_settings != null) {
			_settings.copyTo(settings);
		}

		// An editable combo would yield editor text. This combo is not editable, so the selected
		// DataColumnSpec gives the name. With nothing selected, toString throws, the catch absorbs
		// it and the key is not written.
		try {
			Object columnName_setObject = null;
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString("column_name", ((DataColumnSpec) columnName_setObject).getName());
			} else {
				settings.addString("column_name", columnName_setObject.toString());
			}
		} catch (Exception ex) {
		}

		try {
			Object smilesMoleculeNameColumn_setObject = null;
			if (m_smilesMoleculeNameColumn_ComboBox.isEditable()) {
				smilesMoleculeNameColumn_setObject = m_smilesMoleculeNameColumn_ComboBox.getEditor().getItem();
			} else {
				smilesMoleculeNameColumn_setObject = m_smilesMoleculeNameColumn_ComboBox.getSelectedItem();
			}
			if (smilesMoleculeNameColumn_setObject instanceof DataColumnSpec) {
				settings.addString(FingerPrintGenNodeModel.CFG_SMILES_MOLECULE_NAME_COLUMN, ((DataColumnSpec) smilesMoleculeNameColumn_setObject).getName());
			} else {
				settings.addString(FingerPrintGenNodeModel.CFG_SMILES_MOLECULE_NAME_COLUMN, smilesMoleculeNameColumn_setObject.toString());
			}
		} catch (Exception ex) {
		}

		// Reads the family and kind buttons as a type string. "maccs" is returned whenever
		// Structural Keys is selected, whichever hashed kind is still marked.
		final String fp_type = setSelectedFPType();
		settings.addString(FingerPrintGenNodeModel.CFG_FINGERPRINT_TYPE, fp_type);

		// The index is written as is, so items keep their meaning only while the order of the five
		// added in the constructor stays fixed.
		settings.addInt(FingerPrintGenNodeModel.CFG_PRECISION_VALUE, this.m_precisionValue_ComboBox.getSelectedIndex());

		// getAtomType returns null when nothing is selected. Any exception from writing it falls
		// back to an empty string.
		try {
			settings.addString(FingerPrintGenNodeModel.CFG_ATOM_TYPE, getAtomType());
		} catch (final Exception ex) {
			settings.addString(FingerPrintGenNodeModel.CFG_ATOM_TYPE, "");
		}
		settings.addBoolean(FingerPrintGenNodeModel.CFG_FREQUENCY_FILTER, this.m_frequencyFilter.isSelected());
		settings.addBoolean(FingerPrintGenNodeModel.CFG_INFO_FILTER, this.m_infoFilter.isSelected());
		settings.addBoolean(FingerPrintGenNodeModel.CFG_USE_OMIT_LESS, this.m_useOmitLess.isSelected());
		settings.addBoolean(FingerPrintGenNodeModel.CFG_USE_OMIT_MORE, this.m_useOmitMore.isSelected());

		settings.addBoolean(FingerPrintGenNodeModel.CFG_OMIT_IN_SINGLE, this.m_omitInSingle.isSelected());
		settings.addBoolean(FingerPrintGenNodeModel.CFG_OMIT_SET_IN_ALL, this.m_omitSetInAll.isSelected());

		settings.addBoolean(FingerPrintGenNodeModel.CFG_RETAIN_MOSTSIG_BITS, this.m_retainMostSigBits.isSelected());
		// The cast holds because the spinner model was built from ints, so getValue returns an
		// Integer.
		settings.addInt(FingerPrintGenNodeModel.CFG_MOST_SIG, (Integer) this.m_mostSig.getValue());

		settings.addBoolean(FingerPrintGenNodeModel.CFG_SHOULD_REDUCE_PRECISION, this.m_shouldReducePrecision.isSelected());
		settings.addString(FingerPrintGenNodeModel.CFG_PRECISION_TO_REDUCE, this.m_precisionToReduce.getText());

		settings.addBoolean(FingerPrintGenNodeModel.CFG_COMPRESS, this.m_compress.isSelected());

		settings.addInt(FingerPrintGenNodeModel.CFG_SCALING_OPTION, this.m_scalingOption_list.getSelectedIndex());

		settings.addBoolean(FingerPrintGenNodeModel.CFG_INCLUDE_DATA, this.m_includeData.isSelected());

		settings.addString("hostname", this.m_hostname_multiChooserPanel.getHostString());

		// Percent back to fraction, for example 95 / 100. = 0.95, stored as the string "0.95" and
		// read back in loadSettingsFrom with Math.round(0.95 * 100) = 95.
		double oL = (Integer) this.m_omitLess.getValue() / 100.;
		settings.addString(FingerPrintGenNodeModel.CFG_OMIT_LESS, String.valueOf(oL));
		double oM = (Integer) this.m_omitMore.getValue() / 100.;
		settings.addString(FingerPrintGenNodeModel.CFG_OMIT_MORE, String.valueOf(oM));
	}

	/**
	 * Takes a stored type string and selects the matching buttons. "maccs" picks Structural Keys,
	 * and any other string picks Hashed, with a kind selected only for the seven known names.
	 * doClick runs each button's listener, so the hashed kinds also set their default atom type.
	 */
	protected void getSelectedFPType(final String fp_type) {
		if (fp_type.equals("maccs")) {
			this.maccsButton.setSelected(true);
			// to activate appropriate listener
			this.maccsButton.doClick();
			this.structuralButton.setSelected(true);
			this.structuralButton.doClick();
		} else {
			// fp_type is linear or radial etc
			this.hashedButton.setSelected(true);
			this.hashedButton.doClick();
			if (fp_type.equals("linear")) {
				this.linearButton.setSelected(true);
				this.linearButton.doClick();
			} else if (fp_type.equals("radial")) {
				this.radialButton.setSelected(true);
				this.radialButton.doClick();
			} else if (fp_type.equals("dendritic")) {
				this.dendriticButton.setSelected(true);
				this.dendriticButton.doClick();
			} else if (fp_type.equals("molprint2D")) {
				this.molprintButton.setSelected(true);
				this.molprintButton.doClick();
			} else if (fp_type.equals("pairwise")) {
				this.pairwiseButton.setSelected(true);
				this.pairwiseButton.doClick();
			} else if (fp_type.equals("triplet")) {
				this.tripletButton.setSelected(true);
				this.tripletButton.doClick();
			} else if (fp_type.equals("torsion")) {
				this.torsionButton.setSelected(true);
				this.torsionButton.doClick();
			}
		}
	}

	/**
	 * Reads the buttons in the order Structural Keys, then each hashed kind, and returns the first
	 * match. It returns null only when neither Structural Keys nor any kind is selected.
	 */
	protected String setSelectedFPType() {
		if (this.structuralButton.isSelected()) {
			return "maccs";
		} else if (this.linearButton.isSelected()) {
			return "linear";
		} else if (this.radialButton.isSelected()) {
			return "radial";
		} else if (this.dendriticButton.isSelected()) {
			return "dendritic";
		} else if (this.molprintButton.isSelected()) {
			return "molprint2D";
		} else if (this.pairwiseButton.isSelected()) {
			return "pairwise";
		} else if (this.tripletButton.isSelected()) {
			return "triplet";
		} else if (this.torsionButton.isSelected()) {
			return "torsion";
		} else {
			return null;
		}
	}

}
