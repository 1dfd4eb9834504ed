/*
 * Builds and runs the configuration dialog for a KNIME node that docks ligands against receptor
 * grids. It has tabs for settings, ligands, constraints, output and job control. The constructor
 * lays out the widgets once and wires listeners that keep dependent controls consistent: the
 * precision mode limits the docking options, score-in-place disables post-docking and the
 * constraint controls, and the host panel drives the job count. loadSettingsFrom fills the widgets
 * from stored settings and the input table specs. It rebuilds the constraints table from the
 * selected grid column's properties when those differ from the stored list. saveSettingsTo copies
 * the previously loaded settings, validates a few fields and the table, then writes the widget
 * values back under the model's keys; the constraint state lives in parallel arrays indexed by
 * table row.
 */
package com.draralin.knime.node.glideligandmultidocking;

import com.draralin.knime.type.glidegrid.GlideGridValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.BooleanRenderer;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;
import org.knime.core.node.util.StringHistory;

/**
 * <code>NodeDialog</code> for the Glide ligand multi-docking node.
 *
 */
public class GlideLigandMultiDockingNodeDialog extends NodeDialogPane {

	/**
	 * Shared logger, used for the pose-count warning in checkPosesValues and for the warning in
	 * loadSettingsFrom when the grid column carries no grid list.
	 */
	public static NodeLogger logger = NodeLogger.getLogger(GlideLigandMultiDockingNodeDialog.class);

	/**
	 * Holds the Settings tab. loadSettingsFrom adds this tab or removes it depending on whether
	 * any child of panel is visible.
	 */
	JPanel topPanel = null;

	/**
	 * Vertical box inside topPanel that receives the Settings-tab rows. The constructor adds
	 * several rows here and later removes or moves some of them, so only the remaining children
	 * decide whether the tab is shown.
	 */
	JPanel panel = null;

	String newline = System.getProperty("line.separator");

	
	/**
	 * Width in pixels of the struts placed around the file name combo and the Browse button in the
	 * custom-feature dialog.
	 */
	private final static int HORIZ_SPACE = 10;

	/**
	 * Maximum width in pixels for the file name combo and the amide bond combo.
	 */
	private final static int PANEL_WIDTH = 500;
	
	public JButton m_resetButton = new JButton("Reset to defaults");
	
	/**
	 * Constraint names in table-row order. Index r in this array and in the type, feature,
	 * details, grids, isSet and isEnabled arrays below describes row r of the constraints table,
	 * so all of them must have the same length whenever rows are built from them.
	 */
	String[] m_glideConstraints;
	/**
	 * Constraint names read from the selected grid column's properties during loadSettingsFrom.
	 * They are compared against m_glideConstraints to decide whether the stored rows still apply,
	 * and they are saved as a separate key.
	 */
	String[] m_glideConstraints_current;
	/**
	 * Receptor constraint type per row. When rows are rebuilt from the column, this holds the
	 * first whitespace token of the raw type string.
	 */
	String[] m_glideConstraints_type;
	/**
	 * Raw type strings read from the grid column, parallel to m_glideConstraints_current and split
	 * later into a type and a ligand feature.
	 */
	String[] m_glideConstraints_current_type;
	/**
	 * Ligand feature per row. On rebuild it is normalised to Acceptor, Charged Acceptor, Neutral
	 * Acceptor, Donor, Hydrophobic or Custom; only Custom rows open the details editor.
	 */
	String[] m_glideConstraints_feature;
	/**
	 * Free-text feature details per row. They are edited through the dialog opened from column 5
	 * and copied back from the table model on save.
	 */
	String[] m_glideConstraints_details;
	/**
	 * Grid names per row. They come from the semicolon-separated grid property, or are empty
	 * strings when that property is absent.
	 */
	String[] m_glideConstraints_grids;
	/**
	 * Use flags shown as check boxes in column 0. saveSettingsTo refreshes them from the table
	 * model before writing.
	 */
	boolean[] m_glideConstraints_isSet;
	/**
	 * Whether a row may be ticked and selected. It is recomputed on load as true only for types
	 * starting with h-bond, metal or positional, ignoring case, and both renderers and
	 * isCellEditable read it by row index.
	 */
	boolean[] m_glideConstraints_isEnabled;
	/**
	 * Set true when the grid column carries the grid-list property and false when it does not; the
	 * value is saved as is.
	 */
	boolean m_useConstraints;


	/**
	 * Recreated each time the custom-feature dialog opens. Its listener loads the chosen file into
	 * textarea.
	 */
	private JComboBox     m_detailsFileName_ComboBox;

	
	private JTable glideConstraints_table;

	/**
	 * Holds six columns: Use, Grids, Name, Receptor Constraint Type, Ligand Feature and Feature
	 * Details. Indices 0 to 5 are hard-coded in the listeners, the renderers and saveSettingsTo,
	 * so the column order must not change.
	 */
	private DefaultTableModel glideConstraints_tableModel;

	private JScrollPane glideConstraints_scrollPane;

	private JButton glideConstraints_rescan_button;

	/**
	 * Details editor of the custom-feature dialog that is currently open. The Ok handler and the
	 * file combo listener both read or write it.
	 */
	private JTextArea textarea;

	/**
	 * Model row whose details the custom-feature dialog is editing. The Ok handler writes the
	 * edited text back into column 5 of this row.
	 */
	private int detailsRow;

	private JPanel m_columnName1_panel;

	private JLabel m_columnName1_label;

	/**
	 * Lists only columns of the first input whose type is compatible with the grid value type.
	 * loadSettingsFrom fills it.
	 */
	private JComboBox m_columnName1_ComboBox;
	
	private JPanel m_columnName2_panel;

	private JLabel m_columnName2_label;

	/**
	 * Lists columns of the second input that are compatible with either of the two structure value
	 * types. loadSettingsFrom fills it.
	 */
	private JComboBox m_columnName2_ComboBox;
	
	private JCheckBox m_includeLog;
	private JLabel includeLog_label;
	JPanel includeLog_panel;

	private JCheckBox m_includeScor;
	private JLabel includeScor_label;
	JPanel includeScor_panel;

	/**
	 * The three precision buttons share one ButtonGroup. Their change listeners enable or disable
	 * the docking options and the docking advanced-settings button.
	 */
	private JRadioButton m_htvsMode;
	private JRadioButton m_spMode;
	private JRadioButton m_xpMode;

	/**
	 * Flexible docking, rigid docking, refine and score-in-place share a second ButtonGroup.
	 * Sample rings and the amide bond choice are enabled only while flexible docking is selected.
	 */
	private JRadioButton m_dockFlexibly;
	private JRadioButton m_sampleRings;

	/**
	 * Made non-editable once the layout is built and filled with four fixed amide bond choices.
	 * The saved value is the text of its selected item.
	 */
	private JComboBox     m_amideOffKey_ComboBox;
	private JLabel m_amideOffKey_lab;

	private JRadioButton m_dockRigidly;
	private JRadioButton m_minInPlace;
	private JRadioButton m_scoreInPlace;

	private JCheckBox m_writeXPDesc;
	private JLabel writeXPDesc_label;
	JPanel writeXPDesc_panel;

	/**
	 * Host selection panel on the Job control tab. Its job-count change events set m_njobs unless
	 * the count has been set by hand.
	 */
	private MyHostChooserPanel m_hostname_multiChooserPanel;

	private JTextField m_jobname;
	private JLabel jobname_label;
	JPanel jobname_panel;

	/**
	 * m_keepPoses through m_maxIterations are detached from their panels in the constructor. They
	 * are edited only through the temporary fields of the Settings advanced dialog.
	 */
	private JTextField m_keepPoses;
	private JLabel keepPoses_label;
	JPanel keepPoses_panel;

	private JTextField m_scoringCutoff;
	private JLabel scoringCutoff_label;
	JPanel scoringCutoff_panel;

	private JTextField m_keepBest;
	private JLabel keepBest_label;
	JPanel keepBest_panel;

	private JTextField m_dielectric;
	private JLabel dielectric_label;
	JPanel dielectric_panel;

	private JTextField m_maxIterations;
	private JLabel maxIterations_label;
	JPanel maxIterations_panel;
	
	private JTextField m_maxAtoms;
	private JLabel maxAtoms_label;
	JPanel maxAtoms_panel;
	
	private JCheckBox m_useInputPartialCharges;
	private JLabel useInputPartialCharges_label;
	JPanel useInputPartialCharges_panel;

	private JTextField m_maxRotBonds;
	private JLabel maxRotBonds_label;
	JPanel maxRotBonds_panel;
	
	private JTextField m_lvdw;
	private JLabel lvdw_label;
	JPanel lvdw_panel;
	
	private JTextField m_ligCCut;
	private JLabel ligCCut_label;
	JPanel ligCCut_panel;
	
	private JTextField m_cvCutoff;
	private JLabel cvCutoff_label;
	JPanel cvCutoff_panel;
	
	private JTextField m_poseRMSD;
	private JLabel poseRMSD_label;
	JPanel poseRMSD_panel;
	
	private JTextField m_poseDisplacement;
	private JLabel poseDisplacement_label;
	JPanel poseDisplacement_panel;
	
	private JTextField m_nreport;
	private JLabel nreport_label;
	JPanel nreport_panel;
	
	private JTextField m_posePerLigand;
	private JLabel posePerLigand_label;
	JPanel posePerLigand_panel;
	
	private JCheckBox m_postDock;
	private JLabel postDock_label;
	JPanel postDock_panel;
	
	private JCheckBox m_writeReport;
	private JLabel writeReport_label;
	JPanel writeReport_panel;
	
	/**
	 * Enabled only while post-docking minimization is ticked. checkPosesValues keeps it at least
	 * as large as the per-ligand pose count.
	 */
	private JTextField m_postdockNpose;
	private JLabel postdockNpose_label;
	JPanel postdockNpose_panel;
	
	private JCheckBox m_writeResInteraction;
	private JLabel writeResInteraction_label;
	JPanel writeResInteraction_panel;
	
	/**
	 * Radius text, enabled only while m_writeResInteraction is ticked.
	 */
	private JTextField m_radiusResInteraction;
	private JLabel radiusResInteraction_label;
	
	/**
	 * Job count text. It is read-only unless m_njobsHasBeenSet is ticked; while that box is
	 * unticked the host panel overwrites it on every job-count change.
	 */
	private JTextField m_njobs;
	private JLabel njobs_label;
	JPanel njobs_panel;

	private JCheckBox m_njobsHasBeenSet;
	private JLabel njobsHasBeenSet_label;
	JPanel njobsHasBeenSet_panel;

	/**
	 * Choose between all and at-least-N matching of the ticked constraints. saveSettingsTo rejects
	 * an N larger than the number of ticked rows.
	 */
	private JRadioButton m_matchAll;
	private JRadioButton m_matchAtLeast;
	private JTextField m_matchAtLeastValue;
	private JLabel matchAtLeastValue_label;
	JPanel matchAtLeastValue_panel;

	/**
	 * Output column structure choices, kept in one ButtonGroup so exactly one can be selected.
	 */
	private JRadioButton m_outputInclude;
	private JRadioButton m_outputUpdate;
	private JRadioButton m_outputJustOutput;

	private JCheckBox m_matchInput;
	private JLabel matchInput_label;
	JPanel matchInput_panel;

	private JCheckBox m_notMatchInput;
	private JLabel notMatchInput_label;
	JPanel notMatchInput_panel;

	private JCheckBox m_force;
	private JLabel force_label;
	JPanel force_panel;

	private JCheckBox m_epikStatePenalties;
	private JLabel epikStatePenalties_label;
	JPanel epikStatePenalties_panel;

	/**
	 * Check if values make sense.
	 */
	private void checkPosesValues(){
		// Runs only when the post-dock pose count is non-empty. Text that does not parse counts as
		// 0 on either side. For example, per-ligand "1" with post-dock "x" compares 1 against 0,
		// so the field becomes "1".
		if( ((m_postdockNpose.getText() != null) && !m_postdockNpose.getText().equals("")) ){
			
			int posesPerLig = 0;
			int postdockLig = 0;
			try {
				posesPerLig = Integer.parseInt(m_posePerLigand.getText());
			} catch (Exception e) { }
			try {
				postdockLig = Integer.parseInt(m_postdockNpose.getText());
			} catch (Exception e) { }

			// Equal counts are accepted. Only a strictly larger per-ligand count, for example "3"
			// against "2", rewrites the post-dock field to "3" and logs a warning.
			if(posesPerLig > postdockLig){
				try {
					m_postdockNpose.setText(""+posesPerLig);
				} catch (Exception e) { }
				logger.warn("The number of poses per ligand to include '" + postdockLig +  "' needs to be at least as large as the 'Write out at most: [" + posesPerLig + "] poses per ligand' value.");
			}

		}

	}

   /**
    * Builds every tab and wires all listeners, but reads no settings. Text fields stay empty and
    * radio buttons unselected until loadSettingsFrom or the reset action fills them.
    */
   protected GlideLigandMultiDockingNodeDialog(String title) {

        topPanel = new JPanel();
        panel = new JPanel();
        
        topPanel.setBorder(new EmptyBorder(0,0,0,0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // "Center" is the string form of BorderLayout.CENTER, so panel fills the whole Settings
        // tab.
        topPanel.add("Center", panel);

        // First pane: Settings
        super.addTab("Settings", topPanel);

        final JPanel glideConstraints_panel = new JPanel(new BorderLayout());
		// Header tooltips indexed by model column, in the same order as the six columns added
		// below.
		final String[] columnToolTips = {"Use","Grids containing constraint", "Constraint Name","Receptor Constraint Type","Ligand Feature","Feature Details"};
		
		/* Constraints tab */
		glideConstraints_tableModel = new DefaultTableModel() {
			// The column class is read from row 0, so the Use column reports Boolean and picks up
			// the Boolean renderer, while the other columns report String.
			public Class getColumnClass(int c) {return getValueAt(0, c).getClass();}
		};
		glideConstraints_tableModel.addColumn("Use");
		glideConstraints_tableModel.addColumn("Grids");
		glideConstraints_tableModel.addColumn("Name");
		glideConstraints_tableModel.addColumn("Receptor Constraint Type");
		glideConstraints_tableModel.addColumn("Ligand Feature");
		glideConstraints_tableModel.addColumn("Feature Details");
		
		glideConstraints_table = new JTable(glideConstraints_tableModel) {
			protected JTableHeader createDefaultTableHeader() {
				return new JTableHeader(columnModel) {
					public String getToolTipText(MouseEvent e) {
						String tip = null;
						java.awt.Point p = e.getPoint();
						// Maps the view column under the mouse to its model index. Each tooltip
						// therefore stays with its column even after the user drags columns into a
						// new order.
						int index = columnModel.getColumnIndexAtX(p.x);
						int realIndex = 
							columnModel.getColumn(index).getModelIndex();
						return columnToolTips[realIndex];
					}
				};
			}
			public boolean isCellEditable(int row, int column) {
				// Only the Use check box of an enabled row is editable. Every other cell, and
				// every cell of a disabled row, is read-only, so a disabled constraint cannot be
				// ticked.
				if(column == 0 && m_glideConstraints_isEnabled[row]) {
					return true;
				} else {
					return false;
				}
			}
		};

		glideConstraints_table.getColumnModel().getColumn(0).setPreferredWidth(50);  
		glideConstraints_table.getColumnModel().getColumn(1).setPreferredWidth(20);
		glideConstraints_table.getColumnModel().getColumn(2).setPreferredWidth(50);
		glideConstraints_table.getColumnModel().getColumn(3).setPreferredWidth(70);
		glideConstraints_table.getColumnModel().getColumn(4).setPreferredWidth(80);
		glideConstraints_table.getColumnModel().getColumn(5).setPreferredWidth(20);

		glideConstraints_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Removes any disabled row from the selection, so a selection can only stay on
				// rows whose type is enabled.
				for(int i=0; i <  glideConstraints_table.getRowCount();  i++) {
					if(glideConstraints_table.getSelectionModel().isSelectedIndex(i) && !m_glideConstraints_isEnabled[i]) {
						glideConstraints_table.getSelectionModel().removeSelectionInterval(i, i);
					}
				}
			}
		});
		// All three selection kinds are switched off, so clicks do not highlight rows. Ticking the
		// Use column still works through isCellEditable.
		glideConstraints_table.setCellSelectionEnabled(false);
		glideConstraints_table.setColumnSelectionAllowed(false);
		glideConstraints_table.setRowSelectionAllowed(false);
		glideConstraints_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);


		glideConstraints_scrollPane = new JScrollPane( glideConstraints_table); 
		// Keeps the scroll pane from collapsing below 120 by 155 pixels when the tab is shrunk.
		glideConstraints_scrollPane.setMinimumSize( new Dimension(120,155) );
		TitledBorder m_propBorder =  BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100, 100, 100), 2), " Constraints ");
		glideConstraints_panel.setBorder(m_propBorder);
		glideConstraints_panel.add(glideConstraints_scrollPane,BorderLayout.CENTER);
		glideConstraints_rescan_button = new JButton("Rescan input");
		JPanel glideConstraints_rpanel = new JPanel(new FlowLayout());
		glideConstraints_panel.add(glideConstraints_rpanel,BorderLayout.NORTH);


		// Replaces the stored names and types with the current ones read from the grid column,
		// resets every Use flag to false and rebuilds the rows. The grids, feature and details
		// arrays are reused as they are, matched by row number.
		glideConstraints_rescan_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				m_glideConstraints = m_glideConstraints_current;
				m_glideConstraints_type = m_glideConstraints_current_type;

				m_glideConstraints_isSet= new boolean[m_glideConstraints.length];
				m_glideConstraints_isEnabled = new boolean[m_glideConstraints.length];
				Arrays.fill(m_glideConstraints_isEnabled,true);

				// Removing row 0 until the model is empty clears it without the index shifting
				// that removing by ascending index would cause.
				while(glideConstraints_tableModel.getRowCount()>0) {
					glideConstraints_tableModel.removeRow(0);
				}
				// Each row's Use flag is autoboxed to Boolean, so column 0 holds Boolean values
				// and renders as a check box.
				for(int r=0; r<m_glideConstraints.length; r++) {
					Boolean bool = m_glideConstraints_isSet[r];
					glideConstraints_tableModel.addRow(new Object[]{
							bool,
							m_glideConstraints_grids[r],
							m_glideConstraints[r],
							m_glideConstraints_type[r],
							m_glideConstraints_feature[r],
							m_glideConstraints_details[r]	
					});
					// Rows whose type does not start with h-bond, metal or positional, ignoring
					// case, become disabled. A "Hydrophobic" row, for example, is shown in italics
					// and cannot be ticked.
					if(!m_glideConstraints_type[r].toLowerCase().startsWith("h-bond") && 
							!m_glideConstraints_type[r].toLowerCase().startsWith("metal") &&
							!m_glideConstraints_type[r].toLowerCase().startsWith("positional")){
						m_glideConstraints_isEnabled[r] = false;
					} else {
						m_glideConstraints_isEnabled[r] = true;
					}
				}
				// The button is disabled after a single rescan; nothing shown in this dialog
				// enables it again.
				glideConstraints_rescan_button.setEnabled(false);
			}
		});

		glideConstraints_table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				java.awt.Point pos = e.getPoint();
				int col = glideConstraints_table.columnAtPoint(pos);
				int row = glideConstraints_table.rowAtPoint(pos);
				// Only a click on the Feature Details column of a row whose Ligand Feature reads
				// Custom opens the editor. The view row is used directly as the model row.
				if(col==5 && glideConstraints_table.getValueAt(row,4).equals("Custom")) {
					detailsRow = row;
					Frame f = null;
					Container co;
					// Walks up from the dialog's panel to the first enclosing Frame so that the
					// modal editor has an owner. If no Frame is found, the JDialog is created with
					// a null owner.
					for(co = getPanel().getParent(); co != null && f == null; co = co.getParent()) {
						if(co instanceof Frame) {
							f = (Frame) co;
							break;
						}
					}
					// Modal, so setVisible(true) further down blocks until Ok or Cancel hides the
					// dialog; dispose then releases it.
					final JDialog dialog = new JDialog(f, "Edit Custom Feature",true);
					dialog.setAlwaysOnTop(true);
					JPanel details_panel = new JPanel();
					details_panel.setLayout(new BoxLayout(details_panel, BoxLayout.Y_AXIS));


					/* SMARTS pattern File */
					JPanel m_detailsFileName_panel = new JPanel();
					m_detailsFileName_panel.setLayout(new BoxLayout(m_detailsFileName_panel,BoxLayout.Y_AXIS));
					m_detailsFileName_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()));
					JPanel detailsFileName_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));
					JButton browse_FileName = new JButton("Browse...");
					// The Browse button's preferred height is used to size the combo, so both sit
					// on one line.
					int buttonHeight_detailsFileName = browse_FileName.getPreferredSize().height;
					m_detailsFileName_ComboBox = new JComboBox();
					m_detailsFileName_ComboBox.setEditable(true);

					m_detailsFileName_ComboBox.setMaximumSize(
							new Dimension(PANEL_WIDTH, buttonHeight_detailsFileName));
					m_detailsFileName_ComboBox.setMinimumSize(
							new Dimension(350, buttonHeight_detailsFileName));
					m_detailsFileName_ComboBox.setPreferredSize(
							new Dimension(350, buttonHeight_detailsFileName));
					m_detailsFileName_ComboBox.setToolTipText(
					"Enter an URL of a textfile or browse");
					
					detailsFileName_fileBox.add(Box.createHorizontalGlue());
					JPanel detailsFileName_fileLabelBox = new JPanel();
					GridBagLayout detailsFileName_fileLabelBox_gridbag = new GridBagLayout();
					GridBagConstraints detailsFileName_c = new GridBagConstraints();
					detailsFileName_fileLabelBox.setLayout(detailsFileName_fileLabelBox_gridbag);
					// The filler cell takes all extra width (weightx 1), and the label ends the
					// row with weightx 0. This pushes the label to the right edge of its grid.
					detailsFileName_c.gridwidth = GridBagConstraints.RELATIVE;
					detailsFileName_c.weightx   = 1.0;
					JPanel detailsFileName_fillP = new JPanel();
					detailsFileName_fileLabelBox_gridbag.setConstraints(detailsFileName_fillP, 
							detailsFileName_c);
					detailsFileName_fileLabelBox.add(detailsFileName_fillP);
					JLabel featureFileName_lab = new JLabel("File containing feature details:");

					detailsFileName_c.weightx = 0.0;
					detailsFileName_c.gridwidth = GridBagConstraints.REMAINDER;
					detailsFileName_fileLabelBox_gridbag.setConstraints(featureFileName_lab, 
							detailsFileName_c);
					detailsFileName_fileLabelBox.add(featureFileName_lab);
					detailsFileName_fileBox.add(detailsFileName_fileLabelBox);
					detailsFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
					detailsFileName_fileBox.add(m_detailsFileName_ComboBox);
					detailsFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
					detailsFileName_fileBox.add(browse_FileName);
					detailsFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
					m_detailsFileName_panel.add(detailsFileName_fileBox);
					details_panel.add(m_detailsFileName_panel);

					
					m_detailsFileName_ComboBox.addFocusListener(new FocusAdapter() {
						/** {@inheritDoc} */
						@Override
						public void focusLost(final FocusEvent focusEvent) {
						}
					});
					
					// document listener on the editor of the file name combo box
					{
						Component editor_detailsFileName = 
							m_detailsFileName_ComboBox.getEditor().getEditorComponent();
						if (editor_detailsFileName instanceof JTextComponent) {
							Document d = ((JTextComponent)editor_detailsFileName).getDocument();
							d.addDocumentListener(new DocumentListener() {
								public void changedUpdate(DocumentEvent e) {
								}
								public void insertUpdate(DocumentEvent e) {
								}
								public void removeUpdate(DocumentEvent e) {
									changedUpdate(e);
								}			  
							});
						}

					}

					// The file browser for new files...
					final JButton browse_FileNameClosure = browse_FileName;
					// Chooses the chooser's start location from the typed path, or otherwise from
					// the newest history entry. An approved file goes to the top of the combo and
					// into the history under the same key that the combo listener uses.
					browse_FileNameClosure.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							// set default file string ...
							String newFile = "";
							if (m_detailsFileName_ComboBox.isEditable()) {
								newFile = m_detailsFileName_ComboBox.getEditor().getItem().toString();
							} else {				
								newFile = m_detailsFileName_ComboBox.getSelectedItem().toString();
							}

							// handle history and initial default ...
							String[] hist = StringHistory
							.getInstance("glidedock_detailsFileName_file").getHistory();
							// getParent is null for empty text or a bare name such as "a.txt",
							// which gives a chooser at the default directory. "data/a.txt" gives
							// "data" and takes the branch below.
							String absPath = new File(newFile).getParent();
							JFileChooser chooser = null;
							if (absPath != null) {
								// If the typed file's directory exists, the chooser opens at the
								// typed path itself.
								if (newFile != null && newFile.length() > 0 
										&& new File(new File(newFile).getParent()).exists()) {
									chooser = new JFileChooser(newFile);
								} else {
									// Otherwise the newest history entry is used. Its parent
									// directory is used instead when the entry is a file or does
									// not exist and that parent exists.
									if (hist.length > 0) {
										absPath = new File(hist[0]).getParent();
										newFile = hist[0];

										// use the parent directory unless the history entry is itself a directory
										File histFile = new File(hist[0]);
										if (!histFile.exists() || histFile.isFile()) {
											if (absPath != null && new File(absPath).exists()) {
												newFile = absPath;
											}
										}
										chooser = new JFileChooser(newFile);
									} else {
										chooser = new JFileChooser(newFile);
									}
								}
							} else {
								chooser = new JFileChooser();
							}

							// the actual dialog ...
							int returnVal = chooser.showOpenDialog(
									getPanel().getParent());

							// handle the return code of the dialog
							if(returnVal == JFileChooser.APPROVE_OPTION) {
								String path = null;
								// Any failure while reading the selection stores a marker string
								// in place of the path, so the handler still completes.
								try {
									path = chooser.getSelectedFile().getAbsoluteFile().toString();
								} catch (Exception e) {
									path = "<Error: Couldn't get filename from chooser>";
								}
								if(path != null) {
									// Selecting the path fires the combo's action listener, which
									// reads the file into the details text area.
									MAEFileUtils.addItemAtBeginning(m_detailsFileName_ComboBox, path);
									m_detailsFileName_ComboBox.setSelectedItem(path);
									StringHistory.getInstance("glidedock_detailsFileName_file").add(path);
								}
							}
							m_detailsFileName_ComboBox.setEditable(true);
						}
					});
					
					m_detailsFileName_ComboBox.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Uses the editor text, and falls back to the selected item when the
							// editor is empty.
							String str = m_detailsFileName_ComboBox.getEditor().getItem().toString();
							if ( (str == null || str.length()==0) && m_detailsFileName_ComboBox.getSelectedItem()!= null)
								str = m_detailsFileName_ComboBox.getSelectedItem().toString();

							if(str!= null && str.length() > 0 ) {
								String details = "";
								// Reads the whole file line by line and ends each line with a
								// newline character. If the file cannot be opened, details stays
								// empty, so the text area keeps its current text.
								try {
									BufferedReader reader = new BufferedReader(new FileReader(str));
									String line = "";
									while((line = reader.readLine())!=null){
										details += line + "\n";
									}
									reader.close();
								} catch (IOException e1) {
								}
								
								if (!details.equals("")) {
									textarea.setText(details);
								}
								// The name is recorded in the history even when reading failed.
								StringHistory.getInstance("glidedock_detailsFileName_file").add(str);
							}
						}
					});
					
					//Details
					JPanel text_panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
					text_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Feature Details"));
					// Opens the editor with the stored details for detailsRow, in a text area 30
					// rows by 60 columns.
					textarea = new JTextArea(m_glideConstraints_details[detailsRow],30,60);
					textarea.setToolTipText("Enter the feature details: Each SMARTS pattern followed by the list of atoms that must satisfy the constraint, should be given on separate lines.");
					JScrollPane scrollpane = new JScrollPane(textarea);
					text_panel.add(scrollpane);

					details_panel.add(text_panel);

					JPanel ok_panel = new JPanel(new FlowLayout(FlowLayout.RIGHT,0,0));
					JButton okButton = new JButton("Ok");
					ok_panel.add(okButton);
					JButton cancelButton = new JButton("Cancel");
					okButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Writes into the table model, not into the details array.
							// saveSettingsTo later copies column 5 back into
							// m_glideConstraints_details, so a Cancel leaves the cell unchanged.
							glideConstraints_tableModel.setValueAt(textarea.getText(), detailsRow,5);
							dialog.setVisible(false);
						}
					});
					cancelButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							dialog.setVisible(false);
						}
					});
					ok_panel.add(cancelButton);
					details_panel.add(ok_panel);

					dialog.setContentPane(details_panel);
					Dimension d = dialog.getPreferredSize();
					// Adds 40 pixels in each direction to the packed preferred size as a margin.
					dialog.setSize(d.width+40,d.height+40);
					dialog.setVisible(true);
					dialog.dispose();

				}
			}
		});

		m_columnName1_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName1_label = new JLabel("Column containing Receptor grid :");
		m_columnName1_ComboBox = new JComboBox();
		// The renderer draws the DataColumnSpec items that loadSettingsFrom puts into the combo,
		// rather than plain strings.
		m_columnName1_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName1_ComboBox.setMinimumSize(new Dimension(100,25));
		m_columnName1_ComboBox.setMaximumSize(new Dimension(200,25));
		m_columnName1_panel.add(m_columnName1_label); 
		m_columnName1_panel.add(m_columnName1_ComboBox); 
		panel.add(m_columnName1_panel);
		
		m_columnName2_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName2_label = new JLabel("Column containing Ligands input :");
		m_columnName2_ComboBox = new JComboBox();
		m_columnName2_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName2_ComboBox.setMinimumSize(new Dimension(100,25));
		m_columnName2_ComboBox.setMaximumSize(new Dimension(200,25));
		m_columnName2_panel.add(m_columnName2_label); 
		m_columnName2_panel.add(m_columnName2_ComboBox); 
		panel.add(m_columnName2_panel);

		includeLog_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		includeLog_label = new JLabel("Include Log in Output");
		includeLog_panel.add(includeLog_label); 

		m_includeLog = new JCheckBox();
		includeLog_panel.add(m_includeLog) ; 
		panel.add(includeLog_panel);

		includeScor_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		includeScor_label = new JLabel("Include Score Log in Output");
		includeScor_panel.add(includeScor_label); 

		m_includeScor = new JCheckBox();
		includeScor_panel.add(m_includeScor) ; 
		panel.add(includeScor_panel);

		m_htvsMode = new JRadioButton("HTVS (high throughput virtual screening)");
		m_spMode   = new JRadioButton("SP (standard precision)");
		m_xpMode   = new JRadioButton("XP (extra precision)");

		m_dockFlexibly = new JRadioButton("Dock flexibly");
		m_sampleRings   = new JRadioButton("Sample ring conformations");

		// The amide bond panel is built here and added to panel, then removed again and placed in
		// the Docking box below the sample-rings option.
		JPanel m_amideOffKey_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_amideOffKey_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),""));
		Box amideOffKey_fileBox = Box.createHorizontalBox();
		m_amideOffKey_ComboBox = new JComboBox();
		m_amideOffKey_ComboBox.setEditable(true);
		m_amideOffKey_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel amideOffKey_stringChooserLabelBox = new JPanel();
		amideOffKey_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel amideOffKey_fillP = new JPanel();
		amideOffKey_stringChooserLabelBox.add(amideOffKey_fillP);
		m_amideOffKey_lab = new JLabel("Amide bonds:");
		// Combo height is the label's preferred height plus 6 pixels; it caps the combo's maximum
		// size together with PANEL_WIDTH.
		int cbHeight_amideOffKey = m_amideOffKey_lab.getPreferredSize().height+6;

		m_amideOffKey_ComboBox.setMaximumSize(
				new Dimension(PANEL_WIDTH, cbHeight_amideOffKey));
		amideOffKey_stringChooserLabelBox.add(m_amideOffKey_lab);
		JPanel amideOffKey_flowBox = new JPanel(new FlowLayout());
		amideOffKey_flowBox.add(amideOffKey_stringChooserLabelBox);
		amideOffKey_flowBox.add(m_amideOffKey_ComboBox);
		amideOffKey_fileBox.add(amideOffKey_flowBox);
		m_amideOffKey_panel.add(amideOffKey_fileBox);

		m_amideOffKey_ComboBox.addFocusListener(new FocusAdapter() {
			/** {@inheritDoc} */
			@Override
			public void focusLost(final FocusEvent focusEvent) {
			}
		});

		// document listener on the editor of the amide bond combo box
		{
			Component editor_amideOffKey = 
				m_amideOffKey_ComboBox.getEditor().getEditorComponent();
			if (editor_amideOffKey instanceof JTextComponent) {
				Document d = ((JTextComponent)editor_amideOffKey).getDocument();
				d.addDocumentListener(new DocumentListener() {
					public void changedUpdate(DocumentEvent e) {
					}
					public void insertUpdate(DocumentEvent e) {
					}
					public void removeUpdate(DocumentEvent e) {
						changedUpdate(e);
					}			  
				});
			}

		}

		panel.add(m_amideOffKey_panel);

		m_dockRigidly  = new JRadioButton("Dock rigidly");
		m_minInPlace   = new JRadioButton("Refine (do not dock)");
		m_scoreInPlace = new JRadioButton("Score in place (do not dock)");

		writeXPDesc_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		writeXPDesc_label = new JLabel("Write XP descriptor information");
		writeXPDesc_panel.add(writeXPDesc_label); 

		m_writeXPDesc = new JCheckBox();
		writeXPDesc_panel.add(m_writeXPDesc) ; 
		
		m_hostname_multiChooserPanel = new MyHostChooserPanel();
		m_hostname_multiChooserPanel.updateToDefaultHost();

		JPanel hostname_panel = new JPanel(new BorderLayout());
		hostname_panel.add("Center", m_hostname_multiChooserPanel);
		// The Job control tab is added here, and removed and re-added at the end of the
		// constructor, which moves it after the Output tab.
		super.addTab("Job control", hostname_panel);

		jobname_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		jobname_label = new JLabel("Job Name");
		jobname_panel.add(jobname_label);
		m_jobname = new JTextField(15);
		jobname_panel.add(m_jobname);

		keepPoses_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		keepPoses_label = new JLabel(" ");
		keepPoses_panel.add(keepPoses_label);
		m_keepPoses = new JTextField(15);
		keepPoses_panel.add(m_keepPoses);
		panel.add(keepPoses_panel);

		scoringCutoff_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		scoringCutoff_label = new JLabel(" ");
		scoringCutoff_panel.add(scoringCutoff_label);
		m_scoringCutoff = new JTextField(15);
		scoringCutoff_panel.add(m_scoringCutoff);
		panel.add(scoringCutoff_panel);

		keepBest_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		keepBest_label = new JLabel(" ");
		keepBest_panel.add(keepBest_label);
		m_keepBest = new JTextField(15);
		keepBest_panel.add(m_keepBest);
		panel.add(keepBest_panel);

		dielectric_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		dielectric_label = new JLabel(" ");
		dielectric_panel.add(dielectric_label);
		m_dielectric = new JTextField(15);
		dielectric_panel.add(m_dielectric);
		panel.add(dielectric_panel);

		maxIterations_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		maxIterations_label = new JLabel(" ");
		maxIterations_panel.add(maxIterations_label);
		m_maxIterations = new JTextField(15);
		maxIterations_panel.add(m_maxIterations);
		panel.add(maxIterations_panel);

		// Do not dock ligands with more than 'maxAtoms' atoms
		maxAtoms_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		maxAtoms_label = new JLabel(" ");
		maxAtoms_panel.add(maxAtoms_label);
		m_maxAtoms = new JTextField(15);
		maxAtoms_panel.add(m_maxAtoms);
		
		// Use Input Partial Charges
		useInputPartialCharges_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		useInputPartialCharges_label = new JLabel("Use input partial charges");
		useInputPartialCharges_panel.add(useInputPartialCharges_label);
		m_useInputPartialCharges = new JCheckBox();
		useInputPartialCharges_panel.add(m_useInputPartialCharges);
		
		// Do not dock ligands with more than 'maxRotBonds' rotatable bonds
		maxRotBonds_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		maxRotBonds_label = new JLabel(" ");
		maxRotBonds_panel.add(maxRotBonds_label);
		m_maxRotBonds = new JTextField(15);
		maxRotBonds_panel.add(m_maxRotBonds);
		
		lvdw_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		lvdw_label = new JLabel(" ");
		lvdw_panel.add(lvdw_label);
		m_lvdw = new JTextField(15);
		lvdw_panel.add(m_lvdw);
		
		ligCCut_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		ligCCut_label = new JLabel(" ");
		ligCCut_panel.add(ligCCut_label);
		m_ligCCut = new JTextField(15);
		ligCCut_panel.add(m_ligCCut);
		
		cvCutoff_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		cvCutoff_label = new JLabel(" ");
		cvCutoff_panel.add(cvCutoff_label);
		m_cvCutoff = new JTextField(15);
		cvCutoff_panel.add(m_cvCutoff);
		
		poseRMSD_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		poseRMSD_label = new JLabel(" ");
		poseRMSD_panel.add(poseRMSD_label);
		m_poseRMSD = new JTextField(15);
		poseRMSD_panel.add(m_poseRMSD);
		
		poseDisplacement_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		poseDisplacement_label = new JLabel(" ");
		poseDisplacement_panel.add(poseDisplacement_label);
		m_poseDisplacement = new JTextField(15);
		poseDisplacement_panel.add(m_poseDisplacement);
		
		nreport_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		nreport_label = new JLabel(" ");
		nreport_panel.add(nreport_label);
		m_nreport = new JTextField(15);
		nreport_panel.add(m_nreport);
		
		posePerLigand_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		posePerLigand_label = new JLabel(" ");
		posePerLigand_panel.add(posePerLigand_label);
		m_posePerLigand = new JTextField(15);
		posePerLigand_panel.add(m_posePerLigand);
		
		postDock_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		postDock_label = new JLabel("Perform post-docking minimization");
		m_postDock = new JCheckBox();
		postDock_panel.add(m_postDock) ;  
		postDock_panel.add(postDock_label);
		
		writeReport_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		writeReport_label = new JLabel("Write report to file <jobname>.rept");
		writeReport_panel.add(writeReport_label);
		m_writeReport = new JCheckBox();
		writeReport_panel.add(m_writeReport) ;  
		
		postdockNpose_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		postdockNpose_label = new JLabel("        Number of poses per ligand to include:");
		postdockNpose_panel.add(postdockNpose_label);
		m_postdockNpose = new JTextField(15);
		m_postdockNpose.setColumns(5);
		postdockNpose_panel.add(m_postdockNpose);
		
		writeResInteraction_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
		writeResInteraction_label = new JLabel("Write per-residue interaction scores for residues within ");
		m_writeResInteraction = new JCheckBox();
		writeResInteraction_panel.add(m_writeResInteraction) ;  
		writeResInteraction_panel.add(writeResInteraction_label);
		radiusResInteraction_label = new JLabel("\u212B of grid center");
		m_radiusResInteraction = new JTextField(15);
		m_radiusResInteraction.setColumns(5);
		writeResInteraction_panel.add(m_radiusResInteraction);
		writeResInteraction_panel.add(radiusResInteraction_label);

		njobs_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		njobs_label = new JLabel("Number of subjobs");
		njobs_panel.add(njobs_label);
		m_njobs = new JTextField(15);
		njobs_panel.add(m_njobs);

		njobsHasBeenSet_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		njobsHasBeenSet_label = new JLabel(" ");
		njobsHasBeenSet_panel.add(njobsHasBeenSet_label);
		m_njobsHasBeenSet = new JCheckBox();
		njobsHasBeenSet_panel.add(m_njobsHasBeenSet);

		m_matchAll  = new JRadioButton("All");
		m_matchAtLeast  = new JRadioButton("At least");
		matchAtLeastValue_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		matchAtLeastValue_label = new JLabel(" ");
		matchAtLeastValue_panel.add(matchAtLeastValue_label);
		m_matchAtLeastValue = new JTextField(15);
		matchAtLeastValue_panel.add(m_matchAtLeastValue);

		m_outputInclude      = new JRadioButton("Input plus Output");
		m_outputUpdate    = new JRadioButton("Output replaces Input");
		m_outputJustOutput    = new JRadioButton("Output only");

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

		force_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		force_label = new JLabel("Merge output poses even if any subjobs fail (-force)");
		force_panel.add(force_label);
		m_force = new JCheckBox();
		force_panel.add(m_force);

		epikStatePenalties_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		epikStatePenalties_label = new JLabel("Add Epik state penalties to docking score");
		epikStatePenalties_panel.add(epikStatePenalties_label);
		m_epikStatePenalties = new JCheckBox();
		epikStatePenalties_panel.add(m_epikStatePenalties);

		/* Move panels around if necessary */

		panel.remove(keepPoses_panel);
		panel.remove(scoringCutoff_panel);
		panel.remove(keepBest_panel);
		panel.remove(dielectric_panel);
		panel.remove(maxIterations_panel);
		// Detaching these five text fields leaves them in no visible panel. Their values are
		// reachable only through the Settings advanced dialog, which copies them into temporary
		// fields and back on Ok.
		keepPoses_panel.remove(m_keepPoses);
		scoringCutoff_panel.remove(m_scoringCutoff);
		keepBest_panel.remove(m_keepBest);
		dielectric_panel.remove(m_dielectric);
		maxIterations_panel.remove(m_maxIterations);

		
		// Choice of output columns
		ButtonGroup bg4= new ButtonGroup();
		bg4.add(m_outputInclude);
		bg4.add(m_outputUpdate);
		bg4.add(m_outputJustOutput);
		
		JPanel outputColumnStructPanel = new JPanel();
		Border border2 = BorderFactory.createTitledBorder(" Output Column Structure ");
		outputColumnStructPanel.setBorder(border2);
		
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gridbag = new GridBagLayout();
		outputColumnStructPanel.setLayout(gridbag);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputInclude, c);
		outputColumnStructPanel.add(m_outputInclude);
		JLabel dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		outputColumnStructPanel.add(dummyLabel);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputUpdate, c);
		outputColumnStructPanel.add(m_outputUpdate);
		dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		outputColumnStructPanel.add(dummyLabel);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_outputJustOutput, c);
		outputColumnStructPanel.add(m_outputJustOutput);
		dummyLabel = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(dummyLabel, c);
		outputColumnStructPanel.add(dummyLabel);
		
		// Advanced settings
		final JTextField tmp_keepPoses = new JTextField();
		// Scratch fields for the two advanced dialogs, together with tmp_keepPoses above. Each
		// dialog copies the real values into them when it opens and copies them back only on Ok,
		// so Cancel discards the edits.
		final JTextField tmp_scoringCutoff = new JTextField();
		final JTextField tmp_keepBest = new JTextField();
		final JTextField tmp_dielectric = new JTextField();
		final JTextField tmp_maxIterations = new JTextField();
		final JTextField tmp_cvCutoff = new JTextField();
		final JTextField tmp_poseRMSD = new JTextField();
		final JTextField tmp_poseDisplacement = new JTextField();

		JPanel buttonPan = new JPanel();
		
		c = new GridBagConstraints();
		gridbag = new GridBagLayout();
		buttonPan.setLayout(gridbag);
		JPanel buttonPan2 = new JPanel(new FlowLayout());
		buttonPan2.add(buttonPan);
		Border border = BorderFactory.createTitledBorder(" Docking ");
		buttonPan.setBorder(border);
		
		JLabel precLabel = new JLabel("Precision:");
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(precLabel, c);
		buttonPan.add(precLabel);
		Component comp = Box.createHorizontalBox();
		// gridwidth is never set back to 1 within this Docking box. Once REMAINDER is set, every
		// later component here starts and ends its own row.
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridbag.setConstraints(comp, c);
		buttonPan.add(comp);
		
		ButtonGroup bg= new ButtonGroup();
		bg.add(m_htvsMode);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_htvsMode, c);
		buttonPan.add(m_htvsMode);
		comp = Box.createHorizontalStrut(10);
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridbag.setConstraints(comp, c);
		buttonPan.add(comp);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_spMode, c);
		bg.add(m_spMode);
		buttonPan.add(m_spMode);
		comp = Box.createHorizontalStrut(10);
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridbag.setConstraints(comp, c);
		buttonPan.add(comp);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_xpMode, c);
		bg.add(m_xpMode);
		buttonPan.add(m_xpMode);
		
		comp = Box.createHorizontalBox();
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridbag.setConstraints(comp, c);
		buttonPan.add(comp);
		
		JLabel optLabel = new JLabel("Options:");
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(optLabel, c);
		buttonPan.add(optLabel);
		comp = Box.createHorizontalBox();
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridbag.setConstraints(comp, c);
		buttonPan.add(comp);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_dockFlexibly, c);
		ButtonGroup bg2 = new ButtonGroup();
		buttonPan.add(m_dockFlexibly);
		bg2.add(m_dockFlexibly);
		comp = Box.createHorizontalBox();
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridbag.setConstraints(comp, c);
		buttonPan.add(comp);
		
		// The sample-rings option is indented by a 20-pixel blank label, placing it under flexible
		// docking.
		JPanel sampleRingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING,0,0));
		JLabel lab1 = new JLabel("");
		lab1.setPreferredSize(new Dimension(20,0));
		sampleRingsPanel.add(lab1);
		sampleRingsPanel.add(m_sampleRings);
		gridbag.setConstraints(sampleRingsPanel, c);
		buttonPan.add(sampleRingsPanel);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		comp = Box.createHorizontalStrut(10);
		gridbag.setConstraints(comp, c);
		buttonPan.add(comp);
		m_amideOffKey_panel.setBorder(null);
		m_amideOffKey_panel.setLayout(new FlowLayout(FlowLayout.LEADING,0,0));
		lab1 = new JLabel("");
		lab1.setPreferredSize(new Dimension(20,0));
		m_amideOffKey_panel.add(lab1);
		gridbag.setConstraints(m_amideOffKey_panel, c);
		// Moves the amide bond panel out of the Settings box and into the Docking box, with the
		// same 20-pixel indent as sample rings.
		panel.remove(m_amideOffKey_panel);
		buttonPan.add(m_amideOffKey_panel);
		
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		comp = Box.createHorizontalBox();
		gridbag.setConstraints(comp, c);
		buttonPan.add(comp);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_dockRigidly, c);
		buttonPan.add(m_dockRigidly);
		bg2.add(m_dockRigidly);
		comp = Box.createHorizontalBox();
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridbag.setConstraints(comp, c);
		buttonPan.add(comp);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_minInPlace, c);
		buttonPan.add(m_minInPlace);
		bg2.add(m_minInPlace);
		comp = Box.createHorizontalBox();
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridbag.setConstraints(comp, c);
		buttonPan.add(comp);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(m_scoreInPlace, c);
		buttonPan.add(m_scoreInPlace);
		bg2.add(m_scoreInPlace);
		comp = Box.createHorizontalBox();
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridbag.setConstraints(comp, c);
		buttonPan.add(comp);

		panel.add(buttonPan2);

		// Removing and re-adding the label places it after the check box, so in these rows the box
		// comes first.
		writeXPDesc_panel.remove(writeXPDesc_label);
		writeXPDesc_panel.add(writeXPDesc_label);
		force_panel.remove(force_label);
		force_panel.add(force_label);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(writeXPDesc_panel, c);

		buttonPan.add(writeXPDesc_panel);
		comp = Box.createHorizontalBox();
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridbag.setConstraints(comp, c);
		buttonPan.add(comp);

		epikStatePenalties_panel.remove(epikStatePenalties_label);
		epikStatePenalties_panel.add(epikStatePenalties_label);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(epikStatePenalties_panel, c);
		buttonPan.add(epikStatePenalties_panel);
		comp = Box.createHorizontalBox();
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridbag.setConstraints(comp, c);
		buttonPan.add(comp);

		// Adding buttonPan2 to panel again moves it to the end rather than duplicating it, because
		// a Swing container removes a component from its current parent before adding it.
		panel.add(buttonPan2);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		gridbag.setConstraints(force_panel, c);
		buttonPan.add(force_panel);
		comp = Box.createHorizontalBox();
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridbag.setConstraints(comp, c);
		buttonPan.add(comp);

		panel.add(buttonPan2);

		JButton advancedSettings = new JButton("Advanced Settings...");

		// Made non-editable after layout, so saveSettingsTo reads the selected item rather than
		// editor text.
		m_amideOffKey_ComboBox.setEditable(false);
		m_amideOffKey_ComboBox.getMinimumSize();
		// Each docking-option listener recomputes whether post-docking minimization applies, which
		// it does except under score-in-place. Leaving score-in-place re-enables and ticks the
		// box; entering it disables and unticks it. Switching between the other options leaves the
		// user's choice alone.
		m_dockFlexibly.addChangeListener(new ChangeListener() {		
			public void stateChanged(ChangeEvent e) {
				if (m_dockFlexibly.isSelected()) {
					try {
						boolean pDisEnabled = !m_scoreInPlace.isSelected();	
						// The XOR is true only when the enabled state is about to flip. For
						// example, enabled and about to become disabled gives true, while enabled
						// and staying enabled gives false.
						boolean enabledChanged = m_postDock.isEnabled() ^ pDisEnabled;					
						m_postDock.setEnabled(pDisEnabled);
						postDock_label.setEnabled(pDisEnabled);
						if (enabledChanged){
							m_postDock.setSelected(pDisEnabled);
						}	
					} catch (Exception e1) {
					}
				}
			}
		});	
		// Applies the same post-dock rule as the flexible-docking listener.
		m_dockRigidly.addChangeListener(new ChangeListener() {		
			public void stateChanged(ChangeEvent e) {
				if (m_dockRigidly.isSelected()) {
					try {
						boolean pDisEnabled = !m_scoreInPlace.isSelected();	
						boolean enabledChanged = m_postDock.isEnabled() ^ pDisEnabled;					
						m_postDock.setEnabled(pDisEnabled);
						postDock_label.setEnabled(pDisEnabled);
						if (enabledChanged){
							m_postDock.setSelected(pDisEnabled);
						}	
					} catch (Exception e1) {}
				}
			}
		});	
		// Applies the same post-dock rule as the flexible-docking listener.
		m_minInPlace.addChangeListener(new ChangeListener() {		
			public void stateChanged(ChangeEvent e) {
				if (m_minInPlace.isSelected()) {
					try {
						boolean pDisEnabled = !m_scoreInPlace.isSelected();	
						boolean enabledChanged = m_postDock.isEnabled() ^ pDisEnabled;					
						m_postDock.setEnabled(pDisEnabled);
						postDock_label.setEnabled(pDisEnabled);
						if (enabledChanged){
							m_postDock.setSelected(pDisEnabled);
						}	
					} catch (Exception e1) { }
				}
			}
		});	
		// Besides the post-dock rule, score-in-place greys out the constraints table, its border
		// title and the match controls. The styling part runs on every state change, selected or
		// not.
		m_scoreInPlace.addChangeListener(new ChangeListener() {		
			public void stateChanged(ChangeEvent e) {
				if (m_scoreInPlace.isSelected()) {
					try {

						boolean pDisEnabled = !m_scoreInPlace.isSelected();	
						boolean enabledChanged = m_postDock.isEnabled() ^ pDisEnabled;					
						m_postDock.setEnabled(pDisEnabled);
						postDock_label.setEnabled(pDisEnabled);
						if (enabledChanged){
							m_postDock.setSelected(pDisEnabled);
						}	
					} catch (Exception e1) {}
				}
				// These lines run whether or not the button is selected, so leaving score-in-place
				// enables the constraint controls again and restores the plain style.
				glideConstraints_table.setEnabled(!m_scoreInPlace.isSelected());
				m_matchAll.setEnabled(!m_scoreInPlace.isSelected());
				m_matchAtLeast.setEnabled(!m_scoreInPlace.isSelected());
				m_matchAtLeastValue.setEnabled(!m_scoreInPlace.isSelected());		
				Font curFont = glideConstraints_table.getFont();
				Font headFont = glideConstraints_table.getTableHeader().getFont();
				// The border's title font may be null, which is why it is checked before italic or
				// bold variants are derived from it.
				Font titFont = m_propBorder.getTitleFont();

				if(m_scoreInPlace.isSelected()) {
					glideConstraints_table.setForeground(Color.GRAY);
					glideConstraints_table.setFont(new Font(curFont.getName(),Font.ITALIC,curFont.getSize()));
					glideConstraints_table.getTableHeader().setFont(new Font(headFont.getName(),Font.ITALIC,headFont.getSize()));
					if(titFont!=null) {
						m_propBorder.setTitleFont(new Font(titFont.getName(),Font.ITALIC,titFont.getSize()));	
					}
					m_propBorder.setTitleColor(Color.GRAY);
				} else {
					glideConstraints_table.setForeground(Color.BLACK);
					glideConstraints_table.setFont(new Font(curFont.getName(),Font.PLAIN,curFont.getSize()));
					glideConstraints_table.getTableHeader().setFont(new Font(headFont.getName(),Font.PLAIN,headFont.getSize()));
					m_propBorder.setTitleColor(Color.BLACK);
					if(titFont!=null) {
						m_propBorder.setTitleFont(new Font(titFont.getName(),Font.BOLD,titFont.getSize()));	
					}
				}
			}
		});	

		// Applies the border title style once for the state at construction time, before any
		// listener has run.
		Font titFont = m_propBorder.getTitleFont();
		
		if(m_scoreInPlace.isSelected()) {
			if(titFont!=null) {
				m_propBorder.setTitleFont(new Font(titFont.getName(),Font.ITALIC,titFont.getSize()));	
			}
			m_propBorder.setTitleColor(Color.GRAY);
		} else {
			m_propBorder.setTitleColor(Color.BLACK);
			if(titFont!=null) {
				m_propBorder.setTitleFont(new Font(titFont.getName(),Font.BOLD,titFont.getSize()));	
			}
		}
		
		// HTVS allows flexible docking only. Rigid, refine, score-in-place and the advanced button
		// are disabled, and doClick switches to flexible docking so that its listeners run.
		m_htvsMode.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (m_htvsMode.isSelected()) {
					try {
						m_dockRigidly.setEnabled(false);
						m_minInPlace.setEnabled(false);
						m_scoreInPlace.setEnabled(false);
						advancedSettings.setEnabled(false);
						boolean pDisEnabled = !m_dockRigidly.isSelected() && !m_scoreInPlace.isSelected();									
						boolean enabledChanged = m_postDock.isEnabled() ^ pDisEnabled;											
						if(!m_dockFlexibly.isSelected())m_dockFlexibly.doClick();
					} catch (Exception e1) {}
				}
			}
		});

		// Enter in the per-ligand field checks the pose counts only while the post-dock field is
		// enabled; the post-dock listener ties that state to its check box.
		m_posePerLigand.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(m_postdockNpose.isEnabled())checkPosesValues();
			}
		});
		
		m_postdockNpose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkPosesValues();
			}
		});

		// The radius field and its label follow the check box on each click.
		m_writeResInteraction.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean isSel = m_writeResInteraction.isSelected();	
				try {
					m_radiusResInteraction.setEnabled(isSel);
					radiusResInteraction_label.setEnabled(isSel);
				} catch (Exception e1) {	}
			}
		});
		
		// SP enables every docking option and the advanced button again after HTVS or XP has
		// disabled some of them.
		m_spMode.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (m_spMode.isSelected()) {
					try {
						m_dockRigidly.setEnabled(true);
						m_minInPlace.setEnabled(true);
						m_scoreInPlace.setEnabled(true);
						advancedSettings.setEnabled(true);
					} catch (Exception e1) {}
				}
			}
		});
		// XP keeps refine and score-in-place but not rigid docking, and a rigid selection is
		// switched to flexible. The descriptor check box is enabled only under XP and is cleared
		// whenever XP is not selected.
		m_xpMode.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (m_xpMode.isSelected()) {
					try {
						m_dockRigidly.setEnabled(false);
						m_minInPlace.setEnabled(true);
						m_scoreInPlace.setEnabled(true);
						advancedSettings.setEnabled(true);				
						if (m_dockRigidly.isSelected()) {			
							m_dockFlexibly.doClick();
						}
					} catch (Exception e1) {}
				}
				if (!m_xpMode.isSelected()) {
					m_writeXPDesc.setSelected(false);
				}
				
				m_writeXPDesc.setEnabled(m_xpMode.isSelected());
				writeXPDesc_label.setEnabled(m_xpMode.isSelected());
			}
		});
		// A second listener on the flexible button: sample rings and the amide bond choice are
		// enabled only while flexible docking is selected.
		m_dockFlexibly.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (m_dockFlexibly.isSelected()) {
					m_sampleRings.setEnabled(true);
					m_amideOffKey_ComboBox.setEnabled(true);
				} else {
					m_sampleRings.setEnabled(false);
					m_amideOffKey_ComboBox.setEnabled(false);
				}
			}
		});


		// re-apply the currently selected precision mode
		if(m_htvsMode.isSelected()) {
			// doClick on an already selected radio in a group keeps it selected but fires its
			// listeners. This applies that mode's enabling rules.
			m_htvsMode.doClick();
		}
		if(m_spMode.isSelected()) {
			m_spMode.doClick();
		}
		if(m_xpMode.isSelected()) {
			m_xpMode.doClick();
		}
		
		// Opens a modal dialog for the five detached selection and minimization values. The
		// scratch fields are refreshed from the real fields on every opening, so edits from an
		// earlier cancelled opening do not remain.
		advancedSettings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tmp_keepPoses.setText(m_keepPoses.getText());
				tmp_scoringCutoff.setText(m_scoringCutoff.getText());
				tmp_keepBest.setText(m_keepBest.getText());
				tmp_dielectric.setText(m_dielectric.getText());
				tmp_maxIterations.setText(m_maxIterations.getText());

				Frame f = null;
				Container co;
				// Walks the parent chain to the first Frame so the modal dialog has an owner, the
				// same way the custom-feature editor does.
				for(co = getPanel().getParent(); co != null && f == null; co = co.getParent()) {
					if(co instanceof Frame) {
						f = (Frame) co;
						break;
					}
				}
				final JDialog dialog = new JDialog(f, "Settings - Advanced Settings",true);
				dialog.setAlwaysOnTop(true);
				
				JPanel aspanel = new JPanel();
				aspanel.setLayout(new BoxLayout(aspanel, BoxLayout.Y_AXIS));
				
				JPanel selection_panel = new JPanel();
				GridBagLayout gridbag = new GridBagLayout();
				GridBagConstraints c = new GridBagConstraints();
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;
				selection_panel.setLayout(gridbag);
				selection_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Selection of initial poses"));
				aspanel.add(selection_panel);
				
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				JLabel lab1 = new JLabel("These settings control how many poses pass through the initial Glide screens.");
				gridbag.setConstraints(lab1, c);
				selection_panel.add(lab1);
				
				c.gridwidth = 1;
				JPanel selection_panel_2 = new JPanel(new FlowLayout(FlowLayout.LEADING,0,0));
				gridbag.setConstraints(selection_panel_2, c);
				selection_panel.add(selection_panel_2);
				lab1 = new JLabel("");
				lab1.setPreferredSize(new Dimension(20,0));
				selection_panel_2.add(lab1);
				
				lab1 = new JLabel("Keep");
				selection_panel_2.add(lab1);
				gridbag.setConstraints(tmp_keepPoses, c);
				tmp_keepPoses.setColumns(5);
				
				selection_panel_2.add(tmp_keepPoses);
				lab1 = new JLabel("poses per ligand for the initial phase of docking");
				selection_panel_2.add(lab1);
				
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				lab1 = new JLabel();
				gridbag.setConstraints(lab1, c);
				selection_panel.add(lab1);
				
				c.gridwidth = 1;
				JPanel selection_panel_3 = new JPanel(new FlowLayout(FlowLayout.LEADING,0,0));
				gridbag.setConstraints(selection_panel_3, c);
				selection_panel.add(selection_panel_3);
				lab1 = new JLabel("");
				lab1.setPreferredSize(new Dimension(20,0));
				selection_panel_3.add(lab1);
				
				lab1 = new JLabel("Scoring window for keeping initial poses:");
				selection_panel_3.add(lab1);
				gridbag.setConstraints(tmp_scoringCutoff, c);
				tmp_scoringCutoff.setColumns(5);
				selection_panel_3.add(tmp_scoringCutoff);
				
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				lab1 = new JLabel();
				gridbag.setConstraints(lab1, c);
				selection_panel.add(lab1);
				
				JPanel selection_panel_4 = new JPanel(new FlowLayout(FlowLayout.LEADING,0,0));
				gridbag.setConstraints(selection_panel_4, c);
				selection_panel.add(selection_panel_4);
				lab1 = new JLabel("");
				lab1.setPreferredSize(new Dimension(20,0));
				selection_panel_4.add(lab1);
				
				lab1 = new JLabel("Keep best");
				selection_panel_4.add(lab1);
				tmp_keepBest.setColumns(5);
				selection_panel_4.add(tmp_keepBest);
				lab1 = new JLabel("poses per ligand for energy minimization");
				selection_panel_4.add(lab1);
				
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				lab1 = new JLabel();
				gridbag.setConstraints(lab1, c);
				selection_panel.add(lab1);
				
				JPanel energymin_panel = new JPanel();
				energymin_panel.setLayout(new BoxLayout(energymin_panel, BoxLayout.Y_AXIS));
				energymin_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Energy minimization"));
				aspanel.add(energymin_panel);

				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				JPanel energymin_panel_0 = new JPanel(new FlowLayout(FlowLayout.LEADING,0,0));
				gridbag.setConstraints(energymin_panel_0, c);
				energymin_panel.add(energymin_panel_0);
				lab1 = new JLabel("These settings control the minimization protocol.");
				gridbag.setConstraints(lab1, c);
				energymin_panel_0.add(lab1);
				
				c.gridwidth = 1;
				JPanel energymin_panel_1 = new JPanel(new FlowLayout(FlowLayout.LEADING,0,0));
				gridbag.setConstraints(energymin_panel_1, c);
				energymin_panel.add(energymin_panel_1);
				lab1 = new JLabel("");
				lab1.setPreferredSize(new Dimension(20,0));
				energymin_panel_1.add(lab1);
				
				lab1 = new JLabel("Distance-dependent dielectric constant:");
				energymin_panel_1.add(lab1);
				gridbag.setConstraints(tmp_dielectric, c);
				tmp_dielectric.setColumns(5);
				energymin_panel_1.add(tmp_dielectric);
				
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				lab1 = new JLabel();
				gridbag.setConstraints(lab1, c);
				energymin_panel.add(lab1);
				
				JPanel energymin_panel_2 = new JPanel(new FlowLayout(FlowLayout.LEADING,0,0));
				gridbag.setConstraints(energymin_panel_2, c);
				energymin_panel.add(energymin_panel_2);
				
				lab1 = new JLabel("");
				lab1.setPreferredSize(new Dimension(20,0));
				energymin_panel_2.add(lab1);
				
				lab1 = new JLabel("Maximum number of conjugate gradient steps:");
				energymin_panel_2.add(lab1);
				gridbag.setConstraints(tmp_maxIterations, c);
				tmp_maxIterations.setColumns(5);
				energymin_panel_2.add(tmp_maxIterations);
				
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				lab1 = new JLabel();
				gridbag.setConstraints(lab1, c);
				energymin_panel.add(lab1);				


				//Ok/Cancel panel
				JPanel ok_panel = new JPanel(new FlowLayout(FlowLayout.RIGHT,0,0));
				JButton okButton = new JButton("Ok");
				ok_panel.add(okButton);
				JButton cancelButton = new JButton("Cancel");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Copies the five values back into the real fields only on Ok; Cancel just
						// hides the dialog.
						m_keepPoses.setText(tmp_keepPoses.getText());
						m_scoringCutoff.setText(tmp_scoringCutoff.getText());
						m_keepBest.setText(tmp_keepBest.getText());
						m_dielectric.setText(tmp_dielectric.getText());
						m_maxIterations.setText(tmp_maxIterations.getText());

						dialog.setVisible(false);
					}
				});
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						dialog.setVisible(false);
					}
				});
				ok_panel.add(cancelButton);
				aspanel.add(ok_panel);

				dialog.setContentPane(aspanel);
				Dimension d = dialog.getPreferredSize();
				dialog.setSize(d.width+40,d.height+40);
				dialog.setVisible(true);
				// setVisible(true) blocks because the dialog is modal, so dispose runs only after
				// Ok or Cancel.
				dialog.dispose();
			}
		});
		panel.add(advancedSettings);

		/* end Advanced settings */
		final JPanel ligandsTopPanel = new JPanel();
		final JPanel ligandsPanel = new JPanel();
		// Pads the tab with an empty border of half the spare space on each side, which centres
		// ligandsPanel. For example, a 600 by 400 tab with a 500 by 300 preferred panel gets
		// 50-pixel insets on all sides.
		ligandsPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				
				Dimension ps = ligandsPanel.getPreferredSize();
				Dimension tps = ligandsTopPanel.getSize();
				
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				
				ligandsTopPanel.setBorder(new EmptyBorder(ydiff/2,xdiff/2,ydiff/2,xdiff/2));
			}
		});
		
		ligandsTopPanel.setLayout(new BorderLayout());
		ligandsTopPanel.setBorder(new EmptyBorder(0,0,0,0));
		ligandsPanel.setLayout(new BoxLayout(ligandsPanel, BoxLayout.Y_AXIS));
		ligandsTopPanel.add("Center", ligandsPanel);
		
		JPanel ligToBDockedPanel = new JPanel();

		ligandsPanel.add(ligToBDockedPanel);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		// Reuses the Docking box's gridbag and constraints. c still carries gridwidth REMAINDER,
		// so each row panel takes its own line.
		ligToBDockedPanel.setLayout(gridbag);
		border = BorderFactory.createTitledBorder(" Ligands to be docked ");
		ligToBDockedPanel.setBorder(border);
		
		gridbag.setConstraints(useInputPartialCharges_panel, c);
		ligToBDockedPanel.add(useInputPartialCharges_panel);
		
		JPanel ligToBDockedPanel_1 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,0));
		gridbag.setConstraints(ligToBDockedPanel_1, c);
		ligToBDockedPanel.add(ligToBDockedPanel_1);
		// The same wording is used twice, once for the atom limit and once for the rotatable-bond
		// limit. saveSettingsTo enforces 0 to 300 atoms and 0 to 50 bonds.
		lab1 = new JLabel("Do not dock or score ligands with more than:");
		ligToBDockedPanel_1.add(lab1);
		m_maxAtoms.setColumns(5);
		ligToBDockedPanel_1.add(m_maxAtoms);
		lab1 = new JLabel("atoms");
		ligToBDockedPanel_1.add(lab1);

		
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		lab1 = new JLabel();
		gridbag.setConstraints(lab1, c);
		ligToBDockedPanel.add(lab1);
		
		JPanel ligToBDockedPanel_2 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,0));
		gridbag.setConstraints(ligToBDockedPanel_2, c);
		ligToBDockedPanel.add(ligToBDockedPanel_2);
		lab1 = new JLabel("Do not dock or score ligands with more than:");
		ligToBDockedPanel_2.add(lab1);
		m_maxRotBonds.setColumns(5);
		ligToBDockedPanel_2.add(m_maxRotBonds);
		lab1 = new JLabel("rotatable bonds");
		ligToBDockedPanel_2.add(lab1);
		
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		lab1 = new JLabel();
		gridbag.setConstraints(lab1, c);
		ligToBDockedPanel.add(lab1);
		
		
		JPanel scalingPanel = new JPanel();
		ligandsPanel.add(scalingPanel);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		scalingPanel.setLayout(gridbag);
		border = BorderFactory.createTitledBorder(" Scaling of van der Waals radii ");
		scalingPanel.setBorder(border);
		
		JPanel scalingPanel_1 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,0));
		gridbag.setConstraints(scalingPanel_1, c);
		scalingPanel.add(scalingPanel_1);
		lab1 = new JLabel("To soften the potential for nonpolar parts of the ligand, you can scale the");
		scalingPanel_1.add(lab1);
		
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		lab1 = new JLabel();
		gridbag.setConstraints(lab1, c);
		scalingPanel.add(lab1);
		
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		JPanel scalingPanel_2 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,0));
		gridbag.setConstraints(scalingPanel_2, c);
		scalingPanel.add(scalingPanel_2);
		lab1 = new JLabel("vdW radii of ligand atoms with partial atomic charge (absolute value) less");
		scalingPanel_2.add(lab1);
		
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		lab1 = new JLabel();
		gridbag.setConstraints(lab1, c);
		scalingPanel.add(lab1);
		
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		JPanel scalingPanel_3 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,0));
		gridbag.setConstraints(scalingPanel_3, c);
		scalingPanel.add(scalingPanel_3);
		lab1 = new JLabel("than the specified cutoff.  No other atoms in the ligand will be scaled.");
		scalingPanel_3.add(lab1);
		
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		lab1 = new JLabel();
		gridbag.setConstraints(lab1, c);
		scalingPanel.add(lab1);
		
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		JPanel scalingPanel_4 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,0));
		gridbag.setConstraints(scalingPanel_4, c);
		scalingPanel.add(scalingPanel_4);
		lab1 = new JLabel("Scale by:");
		scalingPanel_4.add(lab1);
		// The scale and charge cutoff fields share one row. Their text is saved as entered,
		// without any range check.
		m_lvdw.setColumns(5);
		scalingPanel_4.add(m_lvdw);
		lab1 = new JLabel("  Partial charge cutoff:");
		scalingPanel_4.add(lab1);
		m_ligCCut.setColumns(5);
		scalingPanel_4.add(m_ligCCut);
		
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		lab1 = new JLabel();
		gridbag.setConstraints(lab1, c);
		scalingPanel.add(lab1);
		
		/* output parameters */
		final JPanel outputTopPanel = new JPanel();
		final JPanel outputPanel = new JPanel();
		// Centres outputPanel inside the Output tab with half the spare space on each side, like
		// the Ligands tab.
		outputPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				
				Dimension ps = outputPanel.getPreferredSize();
				Dimension tps = outputTopPanel.getSize();
				
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				
				outputTopPanel.setBorder(new EmptyBorder(ydiff/2,xdiff/2,ydiff/2,xdiff/2));
			}
		});
		
		outputTopPanel.setLayout(new BorderLayout());
		outputTopPanel.setBorder(new EmptyBorder(0,0,0,0));
		outputPanel.setLayout(new BoxLayout(outputPanel, BoxLayout.Y_AXIS));
		outputTopPanel.add("Center", outputPanel);
		
		JPanel structOutputPanel = new JPanel();
		outputPanel.add(structOutputPanel);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		structOutputPanel.setLayout(gridbag);
		border = BorderFactory.createTitledBorder(" Structure output ");
		structOutputPanel.setBorder(border);
		
		JPanel structOutputPanel_1 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,0));
		gridbag.setConstraints(structOutputPanel_1, c);
		structOutputPanel.add(structOutputPanel_1);
		lab1 = new JLabel("Write out at most:");
		structOutputPanel_1.add(lab1);
		m_nreport.setColumns(6);
		structOutputPanel_1.add(m_nreport);
		lab1 = new JLabel("ligand poses per docking run");
		structOutputPanel_1.add(lab1);
		
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		lab1 = new JLabel();
		gridbag.setConstraints(lab1, c);
		structOutputPanel.add(lab1);
		
		JPanel structOutputPanel_2 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,0));
		gridbag.setConstraints(structOutputPanel_2, c);
		structOutputPanel.add(structOutputPanel_2);
		lab1 = new JLabel("Write out at most:");
		structOutputPanel_2.add(lab1);
		// This per-ligand limit is the value that checkPosesValues compares against the post-dock
		// pose count.
		m_posePerLigand.setColumns(5);
		structOutputPanel_2.add(m_posePerLigand);
		lab1 = new JLabel("poses per ligand");
		structOutputPanel_2.add(lab1);
		
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		lab1 = new JLabel();
		gridbag.setConstraints(lab1, c);
		structOutputPanel.add(lab1);
		
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		structOutputPanel.setLayout(gridbag);
		// Post-docking minimization, its pose count, residue interaction and report rows are
		// stacked beneath the two pose limits.
		gridbag.setConstraints(postDock_panel, c);
		structOutputPanel.add(postDock_panel);
		gridbag.setConstraints(postdockNpose_panel, c);
		structOutputPanel.add(postdockNpose_panel);
		gridbag.setConstraints(writeResInteraction_panel, c);
		structOutputPanel.add(writeResInteraction_panel);
		gridbag.setConstraints(writeReport_panel, c);
		structOutputPanel.add(writeReport_panel);
		
		
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		lab1 = new JLabel();
		gridbag.setConstraints(lab1, c);
		structOutputPanel.add(lab1);

		// Advanced settings
		JButton advancedSettings2 = new JButton("Advanced Settings...");

		// Opens the output advanced dialog for the energy cutoff and the two clustering
		// thresholds. Like the settings dialog, it works on scratch fields that are refreshed each
		// time it opens.
		advancedSettings2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tmp_cvCutoff.setText(m_cvCutoff.getText());
				tmp_poseRMSD.setText(m_poseRMSD.getText());
				tmp_poseDisplacement.setText(m_poseDisplacement.getText());

				Frame f = null;
				Container co;
				for(co = getPanel().getParent(); co != null && f == null; co = co.getParent()) {
					if(co instanceof Frame) {
						f = (Frame) co;
						break;
					}
				}
				final JDialog dialog = new JDialog(f, "Output - Advanced Settings",true);
				dialog.setAlwaysOnTop(true);

				JPanel aspanel = new JPanel();
				aspanel.setLayout(new BoxLayout(aspanel, BoxLayout.Y_AXIS));
				

				GridBagLayout gridbag = new GridBagLayout();
				GridBagConstraints c = new GridBagConstraints();
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;

				JPanel filterPanel = new JPanel();
				aspanel.add(filterPanel);
				filterPanel.setLayout(gridbag);
				Border border = BorderFactory.createTitledBorder(" Filter ");
				filterPanel.setBorder(border);
				
				JPanel filterPanel_1 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,0));
				gridbag.setConstraints(filterPanel_1, c);
				filterPanel.add(filterPanel_1);
				
				JLabel lab1 = new JLabel("By default, ligands poses are filtered out (rejected) if the sum of their Coulomb");
				filterPanel_1.add(lab1);
				
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				lab1 = new JLabel();
				gridbag.setConstraints(lab1, c);
				filterPanel.add(lab1);

				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;
				JPanel filterPanel_2 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,0));
				gridbag.setConstraints(filterPanel_2, c);
				filterPanel.add(filterPanel_2);
				lab1 = new JLabel("and vdW interaction energies are greater than 0 kcol/mol.  Increase the cutoff to");
				filterPanel_2.add(lab1);
				
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				lab1 = new JLabel();
				gridbag.setConstraints(lab1, c);
				filterPanel.add(lab1);
				
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;
				JPanel filterPanel_3 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,0));
				gridbag.setConstraints(filterPanel_3, c);
				filterPanel.add(filterPanel_3);
				lab1 = new JLabel("accept higher energy poses.");
				filterPanel_3.add(lab1);
				
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				lab1 = new JLabel();
				gridbag.setConstraints(lab1, c);
				filterPanel.add(lab1);

				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;
				JPanel filterPanel_4 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,10));
				gridbag.setConstraints(filterPanel_4, c);
				filterPanel.add(filterPanel_4);
				
				lab1 = new JLabel("");
				lab1.setPreferredSize(new Dimension(20,0));
				filterPanel_4.add(lab1);
				
				lab1 = new JLabel("Reject poses with Coulomb-vdW energy greater than:");
				filterPanel_4.add(lab1);
				tmp_cvCutoff.setColumns(5);
				filterPanel_4.add(tmp_cvCutoff);
				lab1 = new JLabel("kcal/mol");
				filterPanel_4.add(lab1);
				
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				lab1 = new JLabel();
				gridbag.setConstraints(lab1, c);
				filterPanel.add(lab1);
				
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;
				JPanel clusteringPanel = new JPanel();
				clusteringPanel.setLayout(gridbag);
				border = BorderFactory.createTitledBorder(" Clustering ");
				clusteringPanel.setBorder(border);
				aspanel.add(clusteringPanel);
				
				JPanel clusteringPanel_1 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,0));
				gridbag.setConstraints(clusteringPanel_1, c);
				clusteringPanel.add(clusteringPanel_1);
				lab1 = new JLabel("When writing more than one pose per input ligand, these criteria ensure that the");
				clusteringPanel_1.add(lab1);
				
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				lab1 = new JLabel();
				gridbag.setConstraints(lab1, c);
				clusteringPanel_1.add(lab1);

				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;
				JPanel clusteringPanel_2 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,0));
				gridbag.setConstraints(clusteringPanel_2, c);
				clusteringPanel.add(clusteringPanel_2);
				lab1 = new JLabel("poses are conformationally distinct.");
				clusteringPanel_2.add(lab1);
				
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				lab1 = new JLabel();
				gridbag.setConstraints(lab1, c);
				clusteringPanel_2.add(lab1);

				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;
				JPanel clusteringPanel_3 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,10));
				gridbag.setConstraints(clusteringPanel_3, c);
				clusteringPanel.add(clusteringPanel_3);
				
				lab1 = new JLabel("Discard pose as duplicate if both:");
				clusteringPanel_3.add(lab1);
				
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				lab1 = new JLabel();
				gridbag.setConstraints(lab1, c);
				clusteringPanel_3.add(lab1);
				
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;
				JPanel clusteringPanel_4 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,10));
				gridbag.setConstraints(clusteringPanel_4, c);
				clusteringPanel.add(clusteringPanel_4);
				lab1 = new JLabel("");
				lab1.setPreferredSize(new Dimension(20,0));
				clusteringPanel_4.add(lab1);
				
				lab1 = new JLabel("RMS deviation is less than:");
				clusteringPanel_4.add(lab1);
				tmp_poseRMSD.setColumns(5);
				clusteringPanel_4.add(tmp_poseRMSD);
				lab1 = new JLabel("\u00C5");
				clusteringPanel_4.add(lab1);
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				lab1 = new JLabel();
				gridbag.setConstraints(lab1, c);
				clusteringPanel_4.add(lab1);
				
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;
				JPanel clusteringPanel_5 = new JPanel(new FlowLayout(FlowLayout.LEADING,3,10));
				gridbag.setConstraints(clusteringPanel_5, c);
				clusteringPanel.add(clusteringPanel_5);
				lab1 = new JLabel("");
				lab1.setPreferredSize(new Dimension(20,0));
				clusteringPanel_5.add(lab1);
				
				lab1 = new JLabel("Maximum atomic displacement is less than:");
				clusteringPanel_5.add(lab1);
				tmp_poseDisplacement.setColumns(5);
				clusteringPanel_5.add(tmp_poseDisplacement);
				lab1 = new JLabel("\u00C5");
				clusteringPanel_5.add(lab1);
				
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				lab1 = new JLabel();
				gridbag.setConstraints(lab1, c);				
				clusteringPanel_5.add(lab1);			
	
				
				//Ok/Cancel panel
				JPanel ok_panel = new JPanel(new FlowLayout(FlowLayout.RIGHT,0,0));
				JButton okButton = new JButton("Ok");
				ok_panel.add(okButton);
				JButton cancelButton = new JButton("Cancel");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Copies the three values back only on Ok; Cancel discards them.
						m_cvCutoff.setText(tmp_cvCutoff.getText());
						m_poseRMSD.setText(tmp_poseRMSD.getText());
						m_poseDisplacement.setText(tmp_poseDisplacement.getText());
						
						dialog.setVisible(false);
					}
				});
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						dialog.setVisible(false);
					}
				});
				ok_panel.add(cancelButton);
				aspanel.add(ok_panel);

				dialog.setContentPane(aspanel);
				Dimension d = dialog.getPreferredSize();
				dialog.setSize(d.width+40,d.height+40);
				dialog.setVisible(true);
				dialog.dispose();

			}
		});
		
		outputPanel.add(advancedSettings2);
		/* end output parameters */

        super.addTab("Ligands", ligandsTopPanel);
        // Tabs now run Settings, Job control, Ligands, Constraints, Output; Job control is moved
        // to the end further down.
        super.addTab("Constraints", glideConstraints_panel);
        super.addTab("Output", outputTopPanel);
                

		m_njobs.setColumns(5);
		JPanel njobs_panel2 = new JPanel(new FlowLayout());
		njobs_panel2.add(njobs_panel);
		njobs_panel2.add(njobsHasBeenSet_panel);
		// From here on, njobs_panel refers to a wrapper that holds the count field and its
		// manual-override check box, placed at the top of the Job control tab.
		njobs_panel = njobs_panel2;
		hostname_panel.add("North", njobs_panel);

		ActionListener setNJobAction = null;
		// On each job-count change reported by the host panel, the field takes getNumberOfJobsNE
		// unless the count was set by hand.
		m_hostname_multiChooserPanel.addNumberOfJobsChanged(setNJobAction = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (!m_njobsHasBeenSet.isSelected()) {
					m_njobs.setText(String.valueOf(m_hostname_multiChooserPanel.getNumberOfJobsNE()));
				}			
			}
		});

		// Ticking makes the field editable and fills it only if it is blank. Unticking makes it
		// read-only and resets it to the host count.
		m_njobsHasBeenSet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				m_njobs.setEditable(m_njobsHasBeenSet.isSelected());
				if (!m_njobsHasBeenSet.isSelected()) {
					m_njobs.setText(String.valueOf(m_hostname_multiChooserPanel.getNumberOfJobsNE()));
				} else {
					if(m_njobs.getText().trim().length() == 0){
						m_njobs.setText(String.valueOf(m_hostname_multiChooserPanel.getNumberOfJobsNE()));
					}
				}
			}
		});

		// Applies the same rule once at construction, because the check box starts unticked.
		m_njobs.setEditable(m_njobsHasBeenSet.isSelected());
		if (!m_njobsHasBeenSet.isSelected()) {
			m_njobs.setText(String.valueOf(m_hostname_multiChooserPanel.getNumberOfJobsNE()));
		}

		bg= new ButtonGroup();
		bg.add(m_matchAll);
		bg.add(m_matchAtLeast);

		JPanel match_panel = new JPanel(new FlowLayout());
		match_panel.add(m_matchAll);		
		match_panel.add(m_matchAtLeast);
		match_panel.add(m_matchAtLeastValue);
		m_matchAtLeastValue.setColumns(6);
		// The match controls sit below the constraints table on the Constraints tab.
		glideConstraints_panel.add(match_panel,BorderLayout.SOUTH);
		
		// Draws disabled rows in italics and disabled, and enabled rows plain. Focus is always
		// passed as false, so no cell draws a focus border, and the default look is kept while the
		// enabled array is still null.
		glideConstraints_table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer(){
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component cell = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
				if(m_glideConstraints_isEnabled!=null) {	
					if(m_glideConstraints_isEnabled[row]) {
						setFont(new Font(table.getFont().getName(),Font.PLAIN,table.getFont().getSize()));
						setEnabled(true);
					} else {
						setFont(new Font(table.getFont().getName(),Font.ITALIC,table.getFont().getSize()));
						setEnabled(false);
					}
				}
				return cell;
			}
		}
		);
		
		// Enables or disables the Use check box by row, with the same null guard and the same
		// suppressed focus as the text renderer.
		glideConstraints_table.setDefaultRenderer(Boolean.class, new BooleanRenderer() {
			/** {@inheritDoc} */
			@Override
			public Component getTableCellRendererComponent(final JTable t, final Object value, 
					final boolean isSelected, final boolean hasFocus, final int row, final int column) {
				if(m_glideConstraints_isEnabled!=null) {	
					if(m_glideConstraints_isEnabled[row]) {
						setEnabled(true);
					} else {
						setEnabled(false);
					}
				}
				return super.getTableCellRendererComponent(t, value, isSelected, false, row, column);

			}
		});

		// Removing and re-adding Job control moves it to the last position, after Output.
		super.removeTab("Job control");
		super.addTab("Job control", hostname_panel);
	
		// Enables the post-dock pose count together with the check box. When the box is ticked,
		// checkPosesValues raises the count to at least the per-ligand limit.
		m_postDock.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				boolean isSel = m_postDock.isSelected();
				try {
					m_postdockNpose.setEnabled(isSel);
					postdockNpose_label.setEnabled(isSel);
					if(isSel)checkPosesValues();
				} catch (Exception e1) {

				}
			}
		});

		// The four amide choices are added after the listeners. The reset action selects the third
		// by its exact text, so the strings must match.
		m_amideOffKey_ComboBox.addItem("Vary amide bond conformation");
		m_amideOffKey_ComboBox.addItem("Retain original amide bond conformation");
		m_amideOffKey_ComboBox.addItem("Penalize non-planar conformation");
		m_amideOffKey_ComboBox.addItem("Allow trans conformation only");
	
		// Restores default values for the widgets listed here. Selecting SP and flexible docking
		// fires their change listeners, which enable the matching options again. The job count is
		// cleared and handed back to host control.
		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				m_includeLog.setSelected(false);
				m_includeScor.setSelected(false);
				m_htvsMode.setSelected(false);
				m_spMode.setSelected(true);
				m_xpMode.setSelected(false);
				m_dockFlexibly.setSelected(true);
				m_sampleRings.setSelected(true);
				m_amideOffKey_ComboBox.setSelectedItem("Penalize non-planar conformation");
				m_dockRigidly.setSelected(false);
				m_minInPlace.setSelected(false);
				m_scoreInPlace.setSelected(false);
				m_writeXPDesc.setSelected(false);
				m_jobname.setText("");
				m_keepPoses.setText("5000");
				m_scoringCutoff.setText("100.0");
				m_keepBest.setText("400");
				m_dielectric.setText("2.0");
				m_maxIterations.setText("100");
				m_maxAtoms.setText("300");
				m_useInputPartialCharges.setSelected(false);
				m_maxRotBonds.setText("50");
				m_lvdw.setText("0.80");
				m_ligCCut.setText("0.15");
				m_cvCutoff.setText("0.0");
				m_poseRMSD.setText("0.5");
				m_poseDisplacement.setText("1.3");
				m_nreport.setText("10000");
				m_posePerLigand.setText("1");
				m_postDock.setSelected(true);
				m_writeReport.setSelected(false);
				m_postdockNpose.setText("5");
				m_writeResInteraction.setSelected(false);
				m_radiusResInteraction.setText("12.0");
				m_njobs.setText("");
				m_njobsHasBeenSet.setSelected(false);
				m_matchAll.setSelected(false);
				m_matchAtLeast.setSelected(true);
				m_matchAtLeastValue.setText("1");
				m_outputInclude.setSelected(false);
				m_outputUpdate.setSelected(false);
				m_outputJustOutput.setSelected(true);
				m_matchInput.setSelected(false);
				m_force.setSelected(false);
				m_epikStatePenalties.setSelected(false);
			}
		});
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
		
       
    }

	/**
	 * Keeps the last loaded settings so that saveSettingsTo can copy across any keys this dialog
	 * does not write itself.
	 */
	private NodeSettingsRO _settings = null; 
    private DataTableSpec[] _specs = null;
    /**
     * Fills the widgets from settings and specs, then reconciles the constraints table with the
     * grid column's properties. A missing key throws InvalidSettingsException, which is rethrown
     * as NotConfigurableException; only the two column-name keys are optional.
     */
    @Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
		
    	_settings = settings;
    	_specs = specs;
		try {
			// The stored constraint arrays are loaded first. Whether they survive depends on the
			// comparison with the current column further down.
			m_glideConstraints = settings.getStringArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS);
			m_glideConstraints_type = settings.getStringArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS_TYPE);
			m_glideConstraints_feature = settings.getStringArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS_FEATURE);
			m_glideConstraints_details = settings.getStringArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS_DETAILS);
			m_glideConstraints_grids = settings.getStringArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS_GRIDS);
			m_glideConstraints_isSet = settings.getBooleanArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS_BITS);
			m_glideConstraints_isEnabled = settings.getBooleanArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS_ENABLED);
			m_useConstraints = settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_USE_CONSTRAINTS);
			// A null feature array also drops the names, which forces the rebuild from the current
			// column below.
			if(m_glideConstraints_feature == null){
				m_glideConstraints = null;
			}

			// This default name is used when the key is missing. It matches no column, so the last
			// compatible column gets selected.
			String selColName_columnName1 = "** Unknown column **";
			try {
				selColName_columnName1 = settings.getString(GlideLigandMultiDockingNodeModel.CFG_COLUMN_NAME_1);
			} catch (Exception e) {  
				//do nothing
			}
			m_columnName1_ComboBox.removeAllItems();

			DataColumnSpec selectMe_columnName1 = null;

			// The grid column comes from the first input. Without specs the loop does not run and
			// the combo stays empty.
			DataTableSpec spec_columnName1 = specs.length > 0 ? specs[0] : null;
			Class<? extends DataValue>[] m_filterClasses_columnName1 = new Class[]{GlideGridValue.class};

			for (int c = 0; spec_columnName1 != null && c < spec_columnName1.getNumColumns(); c++) {

				DataColumnSpec current = spec_columnName1.getColumnSpec(c);
				DataType type = current.getType();    	

				// A column is added at most once, on the first filter class it satisfies, because
				// of the break below.
				for (Class<? extends DataValue> cl : m_filterClasses_columnName1) {
					boolean isCompatibleCol = false;

					// A string filter requires the exact preferred value class, while any other
					// class accepts any compatible type.
					if(cl.equals(StringValue.class)) {
						if (type.getPreferredValueClass().equals(cl))
							isCompatibleCol = true;
					} else {
						if (type.isCompatible(cl)) 
							isCompatibleCol = true;	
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

			// If the saved name is not among the compatible columns, the last one is selected and
			// its name is used for the constraint lookup. For example, compatible A and C with
			// saved name X selects C.
			if (selectMe_columnName1 != null) {
				m_columnName1_ComboBox.setSelectedItem(selectMe_columnName1);
			} else {
				int size = m_columnName1_ComboBox.getItemCount();    
				if(size>0){    	   
					m_columnName1_ComboBox.setSelectedIndex(size-1);
					selColName_columnName1 = ((DataColumnSpec)m_columnName1_ComboBox.getItemAt(size-1)).getName();
				}
			}

			String selColName_columnName2 = "** Unknown column **";
			try {
				selColName_columnName2 = settings.getString(GlideLigandMultiDockingNodeModel.CFG_COLUMN_NAME_2);
			} catch (Exception e) {  
				//do nothing
			}
			m_columnName2_ComboBox.removeAllItems();

			DataColumnSpec selectMe_columnName2 = null;

			// The structure column comes from the second input, and each column may match either
			// structure type.
			DataTableSpec spec_columnName2 = specs.length > 1? specs[1] : null;
			Class<? extends DataValue>[] m_filterClasses_columnName2 = new Class[]{MaestroValue.class, SdfValue.class};

			for (int c = 0; spec_columnName2 != null && c < spec_columnName2.getNumColumns(); c++) {

				DataColumnSpec current = spec_columnName2.getColumnSpec(c);
				DataType type = current.getType();    	

				for (Class<? extends DataValue> cl : m_filterClasses_columnName2) {
					boolean isCompatibleCol = false;

					if(cl.equals(StringValue.class)) {
						if (type.getPreferredValueClass().equals(cl))
							isCompatibleCol = true;
					} else {
						if (type.isCompatible(cl)) 
							isCompatibleCol = true;	
					}

					if (isCompatibleCol) {
						m_columnName2_ComboBox.addItem(current);		   
						if (current.getName().equals(selColName_columnName2)) {
							selectMe_columnName2 = current;
						} 		   
						break;
					}
				}
			}

			if (selectMe_columnName2 != null) {
				m_columnName2_ComboBox.setSelectedItem(selectMe_columnName2);
			} else {
				int size = m_columnName2_ComboBox.getItemCount();    
				if(size>0){    	   
					m_columnName2_ComboBox.setSelectedIndex(size-1);
					selColName_columnName2 = ((DataColumnSpec)m_columnName2_ComboBox.getItemAt(size-1)).getName();
				}
			}

			// The check boxes and radios are set from settings one by one. Each setSelected can
			// fire the listeners wired in the constructor, which adjust the enabled states as they
			// go.
			m_includeLog.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_INCLUDE_LOG));
			m_includeScor.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_INCLUDE_SCOR));
			m_htvsMode.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_HTVS_MODE));
			m_spMode.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_SP_MODE));
			m_xpMode.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_XP_MODE));
			m_dockFlexibly.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_DOCK_FLEXIBLY));
			m_sampleRings.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_SAMPLE_RINGS));
			// Sets both the selected item and the editor text, so the value is restored whether or
			// not the combo is editable.
			m_amideOffKey_ComboBox.setSelectedItem(settings.getString(GlideLigandMultiDockingNodeModel.CFG_AMIDEOFF_KEY));
			if ( m_amideOffKey_ComboBox.getEditor() != null) { 
				m_amideOffKey_ComboBox.getEditor().setItem(settings.getString(GlideLigandMultiDockingNodeModel.CFG_AMIDEOFF_KEY));
			}

			m_dockRigidly.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_DOCK_RIGIDLY));
			m_minInPlace.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_REFINE));
			m_scoreInPlace.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_SCORE_IN_PLACE));
			m_writeXPDesc.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_WRITE_XP_DESC));
			m_hostname_multiChooserPanel.setFromHostString(settings.getString("hostname"), GlideLigandMultiDockingNodeModel.logger);

			// Fires the job-count listeners after the hosts are restored. The saved count set
			// below then overwrites their result, and the check after the settings decides which
			// value stays.
			m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();		
			m_keepPoses.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_KEEP_POSES));
			m_scoringCutoff.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_SCORING_CUTOFF));
			m_keepBest.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_KEEP_BEST));
			m_dielectric.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_DIELECTRIC));
			m_maxIterations.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_MAX_ITERATIONS));
			m_maxAtoms.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_MAX_ATOMS));
			
			m_useInputPartialCharges.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_USE_INPUT_PARTIAL_CHARGES));
			m_maxRotBonds.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_MAX_ROT_BONDS));
			m_lvdw.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_LVDW));
			m_ligCCut.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_LIG_CCUT));
			m_cvCutoff.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_CV_CUTOFF));
			m_poseRMSD.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_POSE_RMSD));
			m_poseDisplacement.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_POSE_DISPLACEMENT));
			m_nreport.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_NREPORT));
			m_posePerLigand.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_POSE_PER_LIGAND));
			
			m_postDock.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_POST_DOCK));
			m_writeReport.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_WRITE_REPORT));
			m_postdockNpose.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_POSTDOCK_NPOSE));
			
			m_writeResInteraction.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_WRITE_RES_INTERACTION));
			m_radiusResInteraction.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_RADIUS_RES_INTERACTION));
			
			m_njobs.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_NJOBS));
			m_njobsHasBeenSet.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_NJOBS_HAS_BEEN_SET));

			m_matchAll.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_MATCH_ALL));
			m_matchAtLeast.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_MATCH_AT_LEAST));
			m_matchAtLeastValue.setText(settings.getString(GlideLigandMultiDockingNodeModel.CFG_MATCH_AT_LEAST_VALUE));
			m_outputInclude.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_OUTPUT_INCLUDE));
			m_outputUpdate.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_OUTPUT_UPDATE));
			m_outputJustOutput.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_OUTPUT_NOTHING));
			m_matchInput.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_MATCH_INPUT));
			m_notMatchInput.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_NOT_MATCH_INPUT));
			m_force.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_FORCE));
			m_epikStatePenalties.setSelected(settings.getBoolean(GlideLigandMultiDockingNodeModel.CFG_EPIK_STATE_PENALTIES));

			// keep a manually set number of jobs; otherwise take it from the host chooser
			m_njobs.setEditable(m_njobsHasBeenSet.isSelected());
			// A blank manual count also falls back to the host count, so the field is never left
			// empty.
			if (!m_njobsHasBeenSet.isSelected() || (m_njobs.getText().trim().length() == 0)) {
				m_njobs.setText(String.valueOf(m_hostname_multiChooserPanel.getNumberOfJobsNE()));		
			}

			// Reads the constraint lists only when the selected grid column exists in the first
			// spec. Names and types are tab-separated column properties, and grids are separated
			// by semicolons.
			if(selColName_columnName1 != null && selColName_columnName1.length()>0 && spec_columnName1 != null && spec_columnName1.getColumnSpec(selColName_columnName1) != null) {
			    DataColumnSpec dcs = specs[0].getColumnSpec(selColName_columnName1);
				DataColumnProperties dcp = dcs.getProperties();
				String prop = dcp.getProperty("glide_constraints");
				Vector <String> constraints = new Vector<String>();
				if(prop != null){
					// StringTokenizer skips empty tokens, so consecutive tabs add no blank names:
					// "a\t\tb" gives two names.
					StringTokenizer st = new StringTokenizer(prop, "\t");
					while(st.hasMoreElements()){
						constraints.add((String)st.nextElement());
					}
				}
				String propt = dcp.getProperty("glide_constraint_types");
				Vector <String> constraintTypes = new Vector<String>();
				if(propt != null){
					StringTokenizer st = new StringTokenizer(propt, "\t");
					while(st.hasMoreElements()){
						constraintTypes.add((String)st.nextElement());
					}
				}
				

				String propG = dcp.getProperty("glide_constraint_grids");
				System.out.println(propG);
				Vector <String> constraintGrids = new Vector<String>();
				// If the grid property is present, constraints are marked as in use and the grid
				// names come from it.
				if(propG != null){
					StringTokenizer st = new StringTokenizer(propG, ";");
					while(st.hasMoreElements()){
						constraintGrids.add((String)st.nextElement());
					}
					m_useConstraints = true;
					m_glideConstraints_grids = constraintGrids.toArray(new String[0]);
				} else {
					// Without the grid property, each row gets an empty grid name, sized to the
					// number of constraint names.
					m_glideConstraints_grids = new String[constraints.size()];
					Arrays.fill(m_glideConstraints_grids,"");
					m_useConstraints = false;
					logger.warn("To utilize grid constraints, please re-execute the Glide Multiple Grid Reader node");
				}

				// Only the names and raw types are kept as the current lists; features are derived
				// from the types below if a rebuild is needed.
				m_glideConstraints_current = constraints.toArray(new String[0]);
				m_glideConstraints_current_type = constraintTypes.toArray(new String[0]);
			}

			// replace old constraints with new ones
			boolean currentIsSame = true;
			// The stored list counts as unchanged when both lists exist, have equal length and
			// every current name is in the stored set. Order does not matter, so stored [a,b]
			// against current [b,a] keeps the stored rows with their Use flags and details.
			if(m_glideConstraints!= null && m_glideConstraints_current!=null){
				if(m_glideConstraints.length == m_glideConstraints_current.length){	
					HashSet<String> glideConstraints_hs = new HashSet<String>();
					for(int r=0; r<m_glideConstraints.length; r++) {
						glideConstraints_hs.add(m_glideConstraints[r]);
					}		
					for(int r=0; r<m_glideConstraints_current.length; r++) {
						if(!glideConstraints_hs.contains(m_glideConstraints_current[r])) {
							currentIsSame = false;
							break;
						}
					}
				} else {
					// A different length always counts as changed.
					currentIsSame = false;
				}
			}

			// Rebuilds only when a current type list exists and either nothing was stored or the
			// names changed. When no grid column was read, the stored rows stay as loaded.
			if((m_glideConstraints==null || !currentIsSame) && m_glideConstraints_current_type != null ){
				m_glideConstraints = m_glideConstraints_current;
				m_glideConstraints_type = new String[m_glideConstraints_current_type.length];
				m_glideConstraints_feature = new String[m_glideConstraints_current_type.length];
				for(int c=0; c<m_glideConstraints_current_type.length; c++){	

					// Each type string is split on whitespace. The first token becomes the
					// receptor type and all remaining tokens are joined with single spaces
					// into the ligand feature. For example "H-bond Donor" gives type "H-bond" and
					// feature "Donor". A single-token type leaves the feature empty, which becomes
					// "Custom" unless the type is "hydrophobic".
					StringTokenizer st_t= new StringTokenizer(m_glideConstraints_current_type[c]);

					// Each type string is split here into a type token and a feature, as the
					// comment above describes.
					String type = "";
					String feature = "";
					if(st_t.hasMoreTokens()) {
						type = st_t.nextToken();
					}
					while(st_t.hasMoreTokens()) {
						feature += (feature.length() > 0 ? " " : "") + st_t.nextToken();
					}

					// A bare hydrophobic type becomes the Hydrophobic feature rather than Custom.
					if(  type.toLowerCase().equals("hydrophobic") &&  feature.equals("")){
						feature = "Hydrophobic";
					}
					if(feature.equals("")){
						feature ="Custom";
					}
					// Matching ignores case and maps to fixed capitalisation. "CHARGED acceptor"
					// becomes "Charged Acceptor", while any unlisted text, such as "Aromatic",
					// becomes Custom.
					feature = feature.toLowerCase();
					if(feature.equals("acceptor")) {
						feature = "Acceptor";
					} else if(feature.equals("charged acceptor")) {
						feature = "Charged Acceptor";
					} else if(feature.equals("neutral acceptor")) {
						feature = "Neutral Acceptor";
					} else if(feature.equals("donor")) {
						feature = "Donor";
					} else if(feature.equals("hydrophobic")) {
						feature = "Hydrophobic";
					} else {
						feature = "Custom";
					}
					m_glideConstraints_type[c] = type;
					m_glideConstraints_feature[c] = feature;

				}			

				// Rebuilt rows start unticked, enabled and with empty details. The grids array set
				// from the property above is kept.
				m_glideConstraints_details = new String[m_glideConstraints.length];  
				m_glideConstraints_isSet = new boolean[m_glideConstraints.length]; 
				m_glideConstraints_isEnabled = new boolean[m_glideConstraints.length]; 
				Arrays.fill(m_glideConstraints_isEnabled,true);
				Arrays.fill(m_glideConstraints_details,"");
			}

			// Clears the table by removing row 0 repeatedly before the rows are added again.
			while(glideConstraints_tableModel.getRowCount()>0) {
				glideConstraints_tableModel.removeRow(0);
			}
			if(m_glideConstraints!=null) {
				for(int r=0; r<m_glideConstraints.length; r++) {
					// The Use flag is autoboxed, so column 0 holds Boolean values for the
					// check-box renderer.
					Boolean bool = m_glideConstraints_isSet[r];
					glideConstraints_tableModel.addRow(new Object[]{
							bool,
							m_glideConstraints_grids[r],
							m_glideConstraints[r],
							m_glideConstraints_type[r],
							m_glideConstraints_feature[r],
							m_glideConstraints_details[r]
					});	
					// The enabled flag is recomputed from the type on every load, overriding the
					// loaded flags. A Hydrophobic row, for example, is disabled and drawn in
					// italics.
					if(!m_glideConstraints_type[r].toLowerCase().startsWith("h-bond") && 
							!m_glideConstraints_type[r].toLowerCase().startsWith("metal") &&
							!m_glideConstraints_type[r].toLowerCase().startsWith("positional")){
						m_glideConstraints_isEnabled[r] = false;
					} else {
						m_glideConstraints_isEnabled[r] = true;
					}
				} 			

			}

			// The dependent enabled states are applied again from the loaded selections, matching
			// what the change listeners do.
			if(m_dockFlexibly.isSelected()) {
				m_sampleRings.setEnabled(true);
				m_amideOffKey_ComboBox.setEnabled(true);
			} else {
				m_sampleRings.setEnabled(false);
				m_amideOffKey_ComboBox.setEnabled(false);
			}

			// The XP descriptor box is unticked and disabled unless XP was loaded.
			if(!m_xpMode.isSelected()) {
				m_writeXPDesc.setSelected(false);
			}
			m_writeXPDesc.setEnabled(m_xpMode.isSelected());
			writeXPDesc_label.setEnabled(m_xpMode.isSelected());

			// This only disables the radius controls. When the box is ticked, their enabled state
			// is left as it already is.
			if(!m_writeResInteraction.isSelected()) {
				m_radiusResInteraction.setEnabled(false);
				radiusResInteraction_label.setEnabled(false);
			}

			// The constraints table and match controls are greyed out under score-in-place. The
			// border title is not restyled here.
			glideConstraints_table.setEnabled(!m_scoreInPlace.isSelected());
			m_matchAll.setEnabled(!m_scoreInPlace.isSelected());
			m_matchAtLeast.setEnabled(!m_scoreInPlace.isSelected());
			m_matchAtLeastValue.setEnabled(!m_scoreInPlace.isSelected());		
			Font curFont = glideConstraints_table.getFont();
			Font headFont = glideConstraints_table.getTableHeader().getFont();

			if(m_scoreInPlace.isSelected()) {
				glideConstraints_table.setForeground(Color.GRAY);
				glideConstraints_table.setFont(new Font(curFont.getName(),Font.ITALIC,curFont.getSize()));
				glideConstraints_table.getTableHeader().setFont(new Font(headFont.getName(),Font.ITALIC,headFont.getSize()));		
			} else {
				glideConstraints_table.setForeground(Color.BLACK);
				glideConstraints_table.setFont(new Font(curFont.getName(),Font.PLAIN,curFont.getSize()));
				glideConstraints_table.getTableHeader().setFont(new Font(headFont.getName(),Font.PLAIN,headFont.getSize()));		
			}

		} catch (InvalidSettingsException ex) {
        	// Turns any missing or mistyped key into NotConfigurableException, carrying the same
        	// message.
        	throw new NotConfigurableException(ex.getMessage());
		}    
		// The Settings tab stays only if some child of panel is visible. It is added again if an
		// earlier load removed it.
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;
		for(int i=0; i<comp_panel.length; i++) {
			if(comp_panel[i].isVisible()){
				shouldShowTab = true;
				break;
			}
		}
		if(shouldShowTab){
			if(getTab("Settings") == null)
			super.addTab("Settings", topPanel);
		} else {
			super.removeTab("Settings");
		}
    }

    /**
     * Validates, then writes the widget state. The previously loaded settings are copied first, so
     * keys not written here keep their values. The two range errors are collected into one
     * message, while the Custom-details and match-count checks throw on their first failure.
     */
    @Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {

    	if(_settings != null) {
        	_settings.copyTo(settings);
        }    	
    	
    	boolean throwException = false;
    	String exceptionString = "";

		// -1 stands for text that does not parse, so "abc" fails the range check just as "60"
		// does; "50" passes.
		int val = -1;
		try {
			val = Integer.valueOf(m_maxRotBonds.getText());
		} catch (Exception e) {}
		if(val<0 || val>50) {
			exceptionString = "Maximum number of rotatable bonds must be between 0 and 50"+System.getProperty("line.separator");
			throwException = true;
		}

		val = -1;
		try {
			val = Integer.valueOf(m_maxAtoms.getText());
		} catch (Exception e) {}
		// Messages are joined with the line separator. Bad values in both fields produce a
		// two-line message, and no settings are written.
		if(val<0 || val>300) {
			exceptionString = exceptionString + ("Maximum number of atoms must be between 0 and 300")+System.getProperty("line.separator");
			throwException = true;
		}

		if(throwException) {
			throw new InvalidSettingsException(exceptionString);
		}

		// Rebuilds the name, type, feature, details, Use and grid arrays from the table model, so
		// ticks and dialog edits reach the settings. The enabled flags are written as computed
		// during load.
		m_glideConstraints = new String[glideConstraints_tableModel.getRowCount()]; 
		m_glideConstraints_type = new String[glideConstraints_tableModel.getRowCount()]; 
		m_glideConstraints_feature = new String[glideConstraints_tableModel.getRowCount()]; 
		m_glideConstraints_details = new String[glideConstraints_tableModel.getRowCount()]; 
		m_glideConstraints_isSet = new boolean[glideConstraints_tableModel.getRowCount()]; 
		m_glideConstraints_grids = new String[glideConstraints_tableModel.getRowCount()]; 
		for(int i=0; i<glideConstraints_tableModel.getRowCount(); i++ ) {
			Boolean use = (Boolean) glideConstraints_tableModel.getValueAt(i,0);
			String consGrid = (String) glideConstraints_tableModel.getValueAt(i,1);
			String cons = (String) glideConstraints_tableModel.getValueAt(i,2);
			String consType = (String) glideConstraints_tableModel.getValueAt(i,3);
			String consFeature = (String) glideConstraints_tableModel.getValueAt(i,4);
			String consDetails = (String) glideConstraints_tableModel.getValueAt(i,5);

			m_glideConstraints[i] = cons;
			m_glideConstraints_grids[i] = consGrid;
			m_glideConstraints_type[i] = consType;
			m_glideConstraints_isSet[i] = use;
			m_glideConstraints_feature[i] = consFeature;
			m_glideConstraints_details[i] = consDetails;

			// A ticked Custom row with blank details aborts the save and reports a 1-based row
			// number: the third row is reported as "row 3".
			if(use && consFeature.equals("Custom") && consDetails.trim().equals("")){		
				throw new InvalidSettingsException("Details for custom ligand feature in row " + (i+1) + " has not been set.");
			}
		}


		// Writes the constraint arrays together with the current lists read from the grid column,
		// so the next load can compare them again.
		settings.addStringArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS,m_glideConstraints);
		settings.addStringArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS_CURRENT,m_glideConstraints_current);
		settings.addStringArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS_TYPE,m_glideConstraints_type);
		settings.addStringArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS_CURRENT_TYPE,m_glideConstraints_current_type);
		settings.addStringArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS_FEATURE,m_glideConstraints_feature);
		settings.addStringArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS_DETAILS,m_glideConstraints_details);
		settings.addStringArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS_GRIDS,m_glideConstraints_grids);
		settings.addBooleanArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS_BITS,m_glideConstraints_isSet);
		settings.addBooleanArray(GlideLigandMultiDockingNodeModel.CFG_GLIDE_CONSTRAINTS_ENABLED,m_glideConstraints_isEnabled);
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_USE_CONSTRAINTS,m_useConstraints);

		try {
			Object columnName1_setObject  = null;
			// These combos are never made editable, so the selected DataColumnSpec is saved by its
			// name. With no selection, toString throws inside the try, the key is skipped, and any
			// copied value remains.
			if(m_columnName1_ComboBox .isEditable()){
				columnName1_setObject = m_columnName1_ComboBox.getEditor().getItem();
			} else {
				columnName1_setObject = m_columnName1_ComboBox.getSelectedItem();
			}
			if(columnName1_setObject instanceof DataColumnSpec){
				settings.addString(GlideLigandMultiDockingNodeModel.CFG_COLUMN_NAME_1, ((DataColumnSpec) columnName1_setObject).getName());
			} else {
				settings.addString(GlideLigandMultiDockingNodeModel.CFG_COLUMN_NAME_1, columnName1_setObject.toString());
			}
		} catch (Exception e) {
		}

		try {
			Object columnName2_setObject  = null;
			if(m_columnName2_ComboBox .isEditable()){
				columnName2_setObject = m_columnName2_ComboBox.getEditor().getItem();
			} else {
				columnName2_setObject = m_columnName2_ComboBox.getSelectedItem();
			}
			if(columnName2_setObject instanceof DataColumnSpec){
				settings.addString(GlideLigandMultiDockingNodeModel.CFG_COLUMN_NAME_2, ((DataColumnSpec) columnName2_setObject).getName());
			} else {
				settings.addString(GlideLigandMultiDockingNodeModel.CFG_COLUMN_NAME_2, columnName2_setObject.toString());
			}
		} catch (Exception e) {
		}
		
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_INCLUDE_LOG, m_includeLog.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_INCLUDE_SCOR,m_includeScor.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_HTVS_MODE, m_htvsMode.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_SP_MODE, m_spMode.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_XP_MODE, m_xpMode.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_DOCK_FLEXIBLY, m_dockFlexibly.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_SAMPLE_RINGS, m_sampleRings.isSelected());
		// Falls back to an empty string if the combo has no selection.
		try {
			if(m_amideOffKey_ComboBox .isEditable()){
				settings.addString(GlideLigandMultiDockingNodeModel.CFG_AMIDEOFF_KEY, m_amideOffKey_ComboBox.getEditor().getItem().toString() );
			} else{
				settings.addString(GlideLigandMultiDockingNodeModel.CFG_AMIDEOFF_KEY, m_amideOffKey_ComboBox.getSelectedItem().toString() );
			}
		} catch (Exception ex) { 
			settings.addString(GlideLigandMultiDockingNodeModel.CFG_AMIDEOFF_KEY, "" );
		}
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_DOCK_RIGIDLY, m_dockRigidly.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_REFINE, m_minInPlace.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_SCORE_IN_PLACE, m_scoreInPlace.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_WRITE_XP_DESC, m_writeXPDesc.isSelected());
		// The host string comes from the host panel, stored under a literal key rather than a
		// model constant.
		settings.addString("hostname", m_hostname_multiChooserPanel.getHostString());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_KEEP_POSES, m_keepPoses.getText());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_SCORING_CUTOFF, m_scoringCutoff.getText());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_KEEP_BEST, m_keepBest.getText());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_DIELECTRIC, m_dielectric.getText());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_MAX_ITERATIONS, m_maxIterations.getText());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_MAX_ATOMS, m_maxAtoms.getText());
		
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_USE_INPUT_PARTIAL_CHARGES, m_useInputPartialCharges.isSelected());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_MAX_ROT_BONDS, m_maxRotBonds.getText());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_LVDW, m_lvdw.getText());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_LIG_CCUT, m_ligCCut.getText());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_CV_CUTOFF, m_cvCutoff.getText());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_POSE_RMSD, m_poseRMSD.getText());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_POSE_DISPLACEMENT, m_poseDisplacement.getText());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_NREPORT, m_nreport.getText());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_POSE_PER_LIGAND, m_posePerLigand.getText());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_POST_DOCK, m_postDock.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_WRITE_REPORT, m_writeReport.isSelected());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_POSTDOCK_NPOSE, m_postdockNpose.getText());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_WRITE_RES_INTERACTION, m_writeResInteraction.isSelected());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_RADIUS_RES_INTERACTION, m_radiusResInteraction.getText());
		
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_NJOBS, m_njobs.getText());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_NJOBS_HAS_BEEN_SET, m_njobsHasBeenSet.isSelected());

		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_MATCH_ALL, m_matchAll.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_MATCH_AT_LEAST, m_matchAtLeast.isSelected());
		settings.addString(GlideLigandMultiDockingNodeModel.CFG_MATCH_AT_LEAST_VALUE, m_matchAtLeastValue.getText());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_MATCH_INPUT, m_matchInput.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_NOT_MATCH_INPUT, m_notMatchInput.isSelected());
		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_FORCE, m_force.isSelected());


		settings.addBoolean(GlideLigandMultiDockingNodeModel.CFG_EPIK_STATE_PENALTIES, m_epikStatePenalties.isSelected());


		// Counts ticked rows. The at-least check runs only when at least one row is ticked and At
		// least is chosen.
		int numCons = 0;
		for(int i=0; i<glideConstraints_tableModel.getRowCount(); i++ ) {
			Boolean use = (Boolean) glideConstraints_tableModel.getValueAt(i,0);
			if(use) {
				numCons++;
			}
		}

		int matchAtLeastValue = 1;
		if(numCons>0 && m_matchAtLeast.isSelected()){
			try {
				// Text that does not parse aborts the save. This check runs after all keys have
				// been written to settings.
				matchAtLeastValue = Integer.valueOf(m_matchAtLeastValue.getText());
			} catch (Exception ex) {
				throw new InvalidSettingsException("Matching At Least constraints \"" +  m_matchAtLeastValue.getText() + "\" is not set properly, using number of constraints as argument  \"" + numCons + "\"");
			}
			// A count above the number of ticked rows aborts the save: 3 with two ticked rows is
			// rejected, while 2 passes.
			if(matchAtLeastValue>numCons){
				throw new InvalidSettingsException("Matching At Least constraints \"" +  m_matchAtLeastValue.getText() + "\" is more than number of constraints selected \"" + numCons + "\"");
			}

		}

    }
    
}
