/*
 * Builds the KNIME settings dialog for a ligand docking node and moves its values between Swing
 * widgets and node settings. The constructor lays out the Settings, Ligands, Constraints, Output
 * and Job control tabs. It also registers listeners that enable, disable or reset dependent
 * controls when the precision, ligand sampling, post-docking or subjob choices change. Two
 * advanced-settings buttons and the Feature Details cell open modal dialogs that edit copies and
 * write them back only on Ok. loadSettingsFrom fills the widgets from stored settings and the
 * input specs, rebuilds the constraints table from the receptor column's properties, then
 * re-applies enable rules; saveSettingsTo validates and writes everything back, sharing the
 * parallel constraint arrays with the table's renderers.
 */
package com.draralin.knime.node.glideliganddockingnew;

import com.draralin.knime.util.BooleanRenderer;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.OutputColumnStructPanel;
import com.draralin.knime.util.SComboBox;
import com.draralin.knime.util.TypeObject;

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
 * <code>NodeDialog</code> for the Glide ligand docking node.
 * 
 * The dialog offers the tabs Settings, Ligands, Constraints, Output and Job control.
 * 
 * The names and types of the constraints are read from the properties of the input
 * receptor grid column. Those are shown read-only in the constraints table, and the user
 * selects which of the constraints from the input receptor grid should be applied.
 */
public class GlideLigandDockingNewNodeDialog extends NodeDialogPane {
	
		/**
		 * Width in pixels of the horizontal struts that separate the label, the file combo box and
		 * the Browse button in the custom feature dialog.
		 */
		private static final int HORIZ_SPACE = 10;
		private NodeDialogPane thisObj = (NodeDialogPane) this;
		
	/* Component Declarations */
	
	public JButton m_resetButton = new JButton("Reset to defaults");
	
	/**
	 * Maximum width in pixels of the feature details file combo box. Its minimum and preferred
	 * widths are fixed at 350 pixels, so it can grow only up to this width.
	 */
	private static final int PANEL_WIDTH = 500;
	
	private Component m_glide_tab;
	/**
	 * These arrays are parallel: index r in each one describes row r of the constraints table.
	 * loadSettingsFrom fills the table from them, and saveSettingsTo rebuilds them from the table
	 * model. m_glideConstraints_isEnabled is also read by row in isCellEditable, the selection
	 * listener and both renderers. It must therefore have an entry for every table row whenever
	 * the table is shown or repainted.
	 */
	String [] m_glideConstraints; // constraint names shown in the constraints table
	String [] m_glideConstraints_current; // constraint names available in the input receptor grid
	String [] m_glideConstraints_type; // constraint types shown in the constraints table
	String [] m_glideConstraints_current_type; // constraint types available in the input receptor grid
	String [] m_glideConstraints_feature; // ligand feature of each constraint
	String [] m_glideConstraints_details; // feature details of each constraint
	boolean [] m_glideConstraints_isSet; // List of boolean values that are used to track "selected" checkboxes
	boolean [] m_glideConstraints_isEnabled; // List of boolean values that are used to turn cells in constraints table as enabled or disabled
	/**
	 * A new combo box is created each time the custom feature dialog opens. The Browse and file
	 * listeners of that dialog read this field, so they always work on the combo box of the dialog
	 * currently shown.
	 */
	private JComboBox m_detailsFileName_ComboBox;
	private JTable glideConstraints_table;
	private DefaultTableModel glideConstraints_tableModel;
	private JScrollPane glideConstraints_scrollPane;
	private JButton glideConstraints_rescan_button;
	/**
	 * Holds the text area of the custom feature dialog most recently opened. The file listener
	 * replaces its text with the contents of a chosen file, and the Ok button copies its text into
	 * the Feature Details cell.
	 */
	private JTextArea textarea;
	/**
	 * Model row of the constraint whose details are being edited. It is set when a Custom details
	 * cell is clicked and read again by the Ok button, so it must not change while the modal
	 * dialog is open.
	 */
	private int detailsRow;
	/**
	 * The All and At least buttons share a ButtonGroup, so at most one is selected. Each is saved
	 * as its own boolean, and saveSettingsTo checks m_matchAtLeastValue only while At least is
	 * selected.
	 */
	private JRadioButton m_matchAll;
	private JRadioButton m_matchAtLeast;
	private JTextField m_matchAtLeastValue;
	private JComboBox m_columnName1_ComboBox;
	private JComboBox m_precision_ComboBox;
	private JCheckBox m_writeXPDesc;
	/**
	 * Combo box whose items can be switched off one at a time with setItemEnable. The precision
	 * listener uses this to block the Refine and Score in place choices in the Precision_HTVS
	 * mode. Item positions must match the flexible, rigid, refine and scoreinplace index constants
	 * defined in the constructor.
	 */
	private SComboBox<String> m_ligandSampling_ComboBox;
	private JCheckBox m_sampleNInversions;
	private JCheckBox m_sampleRings;
	private JCheckBox m_includeInputRings;
	private JComboBox m_amideOffKey_ComboBox;
	private JLabel m_amideOffKey_Label;
	private JCheckBox m_epikStatePenalties;
	private JCheckBox m_forcePlanar;
	private JCheckBox m_force;
	private JTextField m_keepPoses;
	private JTextField m_scoringCutoff;
	private JTextField m_keepBest;
	private JTextField m_dielectric;
	private JTextField m_maxIterations;
	private JComboBox m_columnName2_ComboBox;
	private JCheckBox m_useInputPartialCharges;
	private JTextField m_maxAtoms;
	private JTextField m_maxRotBonds;
	private JTextField m_lvdw;
	private JTextField m_ligCCut;
	/**
	 * Host selection panel that reports a number of jobs. Its job count seeds m_njobs whenever the
	 * subjob override checkbox is not selected.
	 */
	private MyHostChooserPanel m_hostname_multiChooserPanel;
	private JTextField m_jobname;
	private JLabel jobname_label;
	JPanel jobname_panel;
	private JTextField m_njobs;
	private JLabel njobs_label;
	JPanel njobs_panel;
	/**
	 * When selected, the user owns the subjob count: m_njobs becomes editable and stops following
	 * the host chooser's job count. When cleared, the field is made read-only and overwritten with
	 * that count.
	 */
	private JCheckBox m_njobsHasBeenSet;
	private JLabel njobsHasBeenSet_label;
	JPanel njobsHasBeenSet_panel;
	private OutputColumnStructPanel m_outputColumnPanel;
	private JCheckBox m_addOriginColumns;
	private JRadioButton m_poseOuttype_pv;
	private JRadioButton m_poseOuttype_lig;
	private JTextField m_nreport;
	private JTextField m_posePerLigand;
	private JCheckBox m_postDock;
	private JLabel m_postdockNpose_label;
	private JTextField m_postdockNpose;
	private JCheckBox m_postdockStrain;
	private JCheckBox m_writeResInteraction;
	private JTextField m_radiusResInteraction;
	private JLabel m_radiusResInteraction_label;
	private JCheckBox m_writeReport;
	private JTextField m_cvCutoff;
	private JTextField m_poseRMSD;
	private JTextField m_poseDisplacement;
	private JTextField m_strainGSThresh;
	private JTextField m_strainGSFactor;
	
	/**
	 * Receives the warning written by checkPosesValues when the post-docking pose count is raised.
	 */
	public static NodeLogger logger = NodeLogger
    .getLogger(GlideLigandDockingNewNodeDialog.class);
	
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;

	String newline = System.getProperty("line.separator");

	/**
	 * Creates the dialog pane with all its tabs.
	 */
	protected GlideLigandDockingNewNodeDialog(String title) {
        // The constraints panel is built first because the ligand sampling listener and
        // loadSettingsFrom restyle it, but it is added as a tab only after Ligands. The resulting
        // tab order is Settings, Ligands, Constraints, Output, Job control. Listeners registered
        // here read fields only when an event fires, so every field they touch must be created by
        // the end of the constructor.
        JPanel glideConstraints_panel = new JPanel(new BorderLayout());

        // Header tooltips looked up by model column index, so their order must stay the same as
        // the five addColumn calls below.
        String[] columnToolTips = { "Use",
        							"Constraint Name",
        		                    "Receptor Constraint Type",
        		                    "Ligand Feature",
        		                    "Feature Details" };
        // The model reports each column's class from the value in row 0. Because loadSettingsFrom
        // puts a Boolean into column 0, that column gets the checkbox renderer registered for
        // Boolean.class, while the String columns fall back to the Object renderer.
        glideConstraints_tableModel = new DefaultTableModel() {
        	public Class getColumnClass(int c) {
        		return getValueAt(0,c).getClass();
        	}
        };

        // Column indexes are fixed by this order: 0 Use (Boolean), 1 name, 2 receptor type, 3
        // ligand feature, 4 details. isCellEditable, the mouse listener, loadSettingsFrom and
        // saveSettingsTo all address cells by these numbers.
        glideConstraints_tableModel.addColumn("Use");
        glideConstraints_tableModel.addColumn("Name");    	
        glideConstraints_tableModel.addColumn("Receptor Constraint Type");
        glideConstraints_tableModel.addColumn("Ligand Feature");
        glideConstraints_tableModel.addColumn("Feature Details");
        
        // this displays the table; only the "Use" column of enabled rows is editable
        glideConstraints_table = new JTable(glideConstraints_tableModel) {
        	// The header maps the mouse x position to a view column and then to its model index. A
        	// tooltip therefore stays attached to its column even if the user drags columns into a
        	// different order.
        	protected JTableHeader createDefaultTableHeader() {
        		return new JTableHeader(columnModel) {
        			public String getToolTipText(MouseEvent e) {
        				String tip = null;
        				Point p = e.getPoint();
        				int index = columnModel.getColumnIndexAtX(p.x);
        				int realIndex = columnModel.getColumn(index).getModelIndex();
        				return columnToolTips[realIndex];
        			}
        	      };
        	    }
        	// Only the Use checkbox of a row flagged in m_glideConstraints_isEnabled can be
        	// edited. loadSettingsFrom enables rows whose type starts with h-bond, metal or
        	// positional and disables the rest. For example, a Hydrophobic row cannot be ticked,
        	// and its text is drawn grey and italic.
        	public boolean isCellEditable(int row, int column) {
    		      if (column == 0 && m_glideConstraints_isEnabled[row] )
    		        return true;
    		      else
    		        return false;
        	}
        };
        
        // Preferred pixel widths for the first four columns. The details column keeps the table's
        // default preferred width, and the table's resize mode decides how any spare width is
        // shared out.
        glideConstraints_table.getColumnModel().getColumn(0).setPreferredWidth(50);
        glideConstraints_table.getColumnModel().getColumn(1).setPreferredWidth(70);
        glideConstraints_table.getColumnModel().getColumn(2).setPreferredWidth(80);
        glideConstraints_table.getColumnModel().getColumn(3).setPreferredWidth(20);
        
        // prevent people from selecting disabled rows
        glideConstraints_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Each selection change scans every row and drops the selection of any disabled
				// row. The removal itself fires another change event, but that pass finds nothing
				// left to remove, so the listener does not loop.
				for ( int i = 0; i < glideConstraints_table.getRowCount(); i++) {
					if( glideConstraints_table.getSelectionModel().isSelectedIndex(i) && !m_glideConstraints_isEnabled[i] ) {
						glideConstraints_table.getSelectionModel().removeSelectionInterval(i, i);
					}
				}
			}
        });
        
        glideConstraints_table.getColumnModel().getColumn(3);
        
        // get rid of the blue selection
        glideConstraints_table.setCellSelectionEnabled(false);
        glideConstraints_table.setColumnSelectionAllowed(false);
        glideConstraints_table.setRowSelectionAllowed(false);
        // With cell, row and column selection all switched off, clicks produce no highlighted
        // selection. The mouse listener below still receives the click position, which is all the
        // details editor needs.
        glideConstraints_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // The minimum size keeps roughly a header and a few rows visible when the Constraints tab
        // is squeezed.
        glideConstraints_scrollPane = new JScrollPane(glideConstraints_table);
        glideConstraints_scrollPane.setMinimumSize(new Dimension(120, 155));
        // The border is kept in a final local variable so the ligand sampling listener can later
        // italicise and grey its title for Score in place, or restore a bold black title.
        final TitledBorder m_propBorder =
            BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100, 100, 100), 2)," Constraints ");
        glideConstraints_panel.setBorder(m_propBorder);
        glideConstraints_panel.add(glideConstraints_scrollPane, BorderLayout.CENTER);
        
        glideConstraints_rescan_button = new JButton("Rescan input");
        JPanel glideConstraints_rpanel = new JPanel( new FlowLayout() );
        glideConstraints_panel.add(glideConstraints_rpanel, BorderLayout.NORTH);
        
        // Only a click in column 4 of a row whose feature is Custom opens the editor; every other
        // click is ignored. Custom is the label loadSettingsFrom gives to any constraint type it
        // cannot map to a known ligand feature.
        glideConstraints_table.addMouseListener( new MouseAdapter() {
        	public void mouseClicked( MouseEvent e ) {
        		Point pos = e.getPoint();
        		int col = glideConstraints_table.columnAtPoint(pos);
        		int row = glideConstraints_table.rowAtPoint(pos);
        		
        	    if( col == 4 && glideConstraints_table.getValueAt(row,3).equals("Custom") ) {
        	    	detailsRow = row;
        	    	
        	    	// Walks up the container chain of the dialog panel until it finds the
        	    	// enclosing Frame, so the editor can be owned by the KNIME window. If no Frame
        	    	// is found, f stays null and Swing gives the JDialog a shared hidden owner
        	    	// frame.
        	    	Frame f = null;
                    for ( Container co = getPanel().getParent(); co != null && f == null; co = co.getParent() ) {
                    	if ( co instanceof Frame ) {
                    		f = (Frame)co;
                    		break;
                    	}
                    }
                    // The dialog is modal, so setVisible(true) below blocks until Ok or Cancel
                    // hides it, and dispose then releases it. Always-on-top keeps it in front of
                    // the node dialog.
                    final JDialog dialog = new JDialog( f, "Edit Custom Feature", true );
                    dialog.setAlwaysOnTop(true);
        	    	
                    JPanel details_panel = new JPanel();
                    details_panel.setLayout(new BoxLayout(details_panel, BoxLayout.Y_AXIS));
                    
                    JPanel m_detailsFileName_panel = new JPanel();
                    m_detailsFileName_panel.setLayout(new BoxLayout(m_detailsFileName_panel, BoxLayout.Y_AXIS));
                    m_detailsFileName_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()));
                    // One row holding the label, the editable file combo box and the Browse
                    // button. The combo box height is taken from the button's preferred height so
                    // both line up in the flow layout.
                    JPanel detailsFileName_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));
                    JButton browse_FileName = new JButton("Browse...");
                    int buttonHeight_detailsFileName = browse_FileName.getPreferredSize().height;
                    m_detailsFileName_ComboBox = new JComboBox();
                    m_detailsFileName_ComboBox.setEditable(true);
                    m_detailsFileName_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, buttonHeight_detailsFileName));
                    m_detailsFileName_ComboBox.setMinimumSize(new Dimension(350, buttonHeight_detailsFileName));
                    m_detailsFileName_ComboBox.setPreferredSize(new Dimension(350, buttonHeight_detailsFileName));
                    m_detailsFileName_ComboBox.setToolTipText("Enter an URL of a textfile or browse");
                    detailsFileName_fileBox.add(Box.createHorizontalGlue());
                    JPanel detailsFileName_fileLabelBox = new JPanel();
                    GridBagLayout detailsFileName_fileLabelBox_gridbag = new GridBagLayout();
                    GridBagConstraints detailsFileName_c = new GridBagConstraints();
                    detailsFileName_fileLabelBox.setLayout(detailsFileName_fileLabelBox_gridbag);
                    // A weighted empty filler cell comes first and the label takes the last cell
                    // with no weight. This lets any extra width of this small grid go to the
                    // filler rather than the label.
                    detailsFileName_c.gridwidth = GridBagConstraints.RELATIVE;
                    detailsFileName_c.weightx = 1;
                    JPanel detailsFileName_fillP = new JPanel();
                    detailsFileName_fileLabelBox_gridbag.setConstraints(detailsFileName_fillP, detailsFileName_c);
                    detailsFileName_fileLabelBox.add(detailsFileName_fillP);
                    JLabel featureFileName_lab = new JLabel("File containing feature details:");
                    detailsFileName_c.weightx = 0;
                    detailsFileName_c.gridwidth = GridBagConstraints.REMAINDER;
                    detailsFileName_fileLabelBox_gridbag.setConstraints(featureFileName_lab, detailsFileName_c);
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

						@Override
						public void focusLost(FocusEvent e) {
						}
                    	
                    });                   
                    
                    Component editor_detailsFileName = ( m_detailsFileName_ComboBox.getEditor()
                    		.getEditorComponent());
                    if ((editor_detailsFileName instanceof JTextComponent) ) {
                    	Document d = ((JTextComponent)editor_detailsFileName).getDocument();
                    	d.addDocumentListener(new DocumentListener() {
                    		public void changedUpdate(DocumentEvent e) {
                    		}
                    		public void insertUpdate(DocumentEvent e) {
                    		}
                    		public void removeUpdate(DocumentEvent e) {
                    		}
                    	});
                    }
                    
                    
                    // Chooses a starting location for the file chooser. If the typed path has a
                    // parent directory that exists, the chooser opens at the typed path.
                    // Otherwise, if history exists, it opens at the newest history entry or that
                    // entry's parent directory. If the typed text has no parent at all, a default
                    // chooser is used.
                    browse_FileName.addActionListener(new ActionListener() {
                    	public void actionPerformed(ActionEvent e) {
                    		final JFileChooser chooser;
                    		String newFile = "";
                    		if ( m_detailsFileName_ComboBox.isEditable() ) {
                    			newFile = m_detailsFileName_ComboBox.getEditor().getItem().toString();
                    		} else {
                    			newFile = m_detailsFileName_ComboBox.getSelectedItem().toString();
                    		}
                    		// This history key is shared with the file listener, so any path
                    		// browsed to or typed is offered again in later dialogs.
                    		String[] hist = StringHistory.getInstance("glidedock_detailsFileName_file").getHistory();
                    		// getParent returns null for text without a directory part. For
                    		// example, "f.txt" or an empty field both lead to the plain chooser,
                    		// while "data/f.txt" gives "data".
                    		String absPath = new File( newFile ).getParent();
                    		if ( absPath != null ) {
                    			// Example: the text "data/f.txt" with an existing "data" directory
                    			// starts the chooser from that path.
                    			if ( newFile != null && newFile.length() > 0 && new File( new File( newFile ).getParent() ).exists() ) {
                    				chooser = new JFileChooser( newFile );
                    			} else if ( hist.length > 0 ) {
                    				// When the typed path's parent is missing, the newest history
                    				// entry is used instead. The entry's parent directory is
                    				// substituted unless the entry is an existing directory, so
                    				// the chooser opens in a directory rather than at a missing
                    				// file.
                    				absPath = new File( hist[0] ).getParent();
                    				newFile = hist[0];
                    				File histFile = new File( hist[0] );
                    				// use the parent directory unless the history entry is an existing directory
                    				if ( ( !histFile.exists() || histFile.isFile() ) && absPath != null && new File( absPath ).exists() ) {
                    					newFile = absPath;
                    				}
                    				chooser = new JFileChooser( newFile );
                    			} else {
                    				chooser = new JFileChooser( newFile );
                    			}
                    		} else {
                    			chooser = new JFileChooser();
                    		}
                    		// The chooser is parented to the dialog panel's container. On
                    		// approval, the chosen path goes to the top of the combo box and into
                    		// the history.
                    		final int returnVal = chooser.showOpenDialog( getPanel().getParent() );
                    		if (returnVal == JFileChooser.APPROVE_OPTION) {

                    			String path;
                    			// A failure to read the selected file puts the error text in place
                    			// of a path, so path is never null at the check below.
                    			try {
                    				path = chooser.getSelectedFile().getAbsoluteFile().toString();    
                    			} catch (Exception ex) {
                    				path = "<Error: Couldn't get filename from chooser>";
                    			}
                    			// Selecting the item fires the combo box's action listener
                    			// registered below. That listener reads the chosen file into the
                    			// text area, so browsing to a file also loads its contents.
                    			if ( path != null ) {
                    				MAEFileUtils.addItemAtBeginning(m_detailsFileName_ComboBox, path);
                    				m_detailsFileName_ComboBox.setSelectedItem(path);
                    				StringHistory.getInstance("glidedock_detailsFileName_file").add(path);
                    			}
                    		}
                    		// make sure the combo box stays editable
                    		m_detailsFileName_ComboBox.setEditable(true);
                    	}
                    });
                    
                    // Loads a feature details file into the text area. The editor text is
                    // preferred, and the selected item is used only when the editor is empty.
                    m_detailsFileName_ComboBox.addActionListener(new ActionListener() {
                    	public void actionPerformed(ActionEvent e) {
                    		String str = m_detailsFileName_ComboBox.getEditor().getItem().toString();  
                    		if ( str == null || str.length() == 0) {
                    			if ( m_detailsFileName_ComboBox.getSelectedItem() != null ) {
                    				str = m_detailsFileName_ComboBox.getSelectedItem().toString();  
                    			}
                    		}
                    		// The whole file is read line by line, and a newline is appended to
                    		// each line, so a file with lines "a" and "b" gives "a\nb\n". Any
                    		// IOException is swallowed and leaves details empty.
                    		if ( str != null && str.length() > 0 ) {
                    			String details = "";
                    			try {
                    				BufferedReader reader = new BufferedReader(new FileReader(str));
                    				String line = "";
                    				while( (line = reader.readLine()) != null ) {
                    					details += line + "\n";
                    				}
                    				reader.close();
                    			} catch ( IOException ex ) {
                    			}
                    			// The text area is replaced only when the file produced at least
                    			// one line, so an unreadable or empty file leaves the current
                    			// details untouched.
                    			if ( !details.equals("") ) {
                    				textarea.setText(details);
                    			}
                    			// The entry is recorded in the history even when reading it
                    			// failed.
                    			StringHistory.getInstance("glidedock_detailsFileName_file").add(str);
                    		}
                    	}
                    });
                    
                    JPanel text_panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
                    text_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Feature Details"));
                    // The text area starts with the details currently shown in the clicked row. It is a
                    // field so the file listener and the Ok button can reach the current instance.
                    textarea = new JTextArea((String)glideConstraints_tableModel.getValueAt(detailsRow, 4),30,60);
                    // The tooltip describes the expected format: one SMARTS pattern per line, each
                    // followed by the atoms that must satisfy the constraint. The text is stored
                    // as given, and saveSettingsTo only checks that it is not blank for a used
                    // Custom row.
                    textarea.setToolTipText("Enter the feature details: "
                    		+ "Each SMARTS pattern followed by the list of atoms that must "
                    		+ "satisfy the constraint, should be given on separate lines.");
                    JScrollPane scrollpane = new JScrollPane(textarea);
                    text_panel.add(scrollpane);
                    
                    details_panel.add(text_panel);
                    
                    JPanel ok_panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
                    JButton okButton = new JButton("Ok");
                    ok_panel.add(okButton);
                    JButton cancelButton = new JButton("Cancel");
                    // Ok writes the text into column 4 of detailsRow in the table model.
                    // saveSettingsTo later reads that cell into the details array. Cancel only
                    // hides the dialog, so edits and any file loaded are discarded.
                    okButton.addActionListener( new ActionListener() {
                    	public void actionPerformed( ActionEvent e ) {		
                    		glideConstraints_tableModel.setValueAt(textarea.getText(), detailsRow, 4);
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
                    // The dialog is sized to its preferred size plus 40 pixels in each direction.
                    // For example, 600 by 400 becomes 640 by 440.
                    Dimension d = dialog.getPreferredSize();
                    dialog.setSize( d.width + 40, d.height + 40 );                    
                    dialog.setVisible(true);
                    dialog.dispose();
        	    }
        	}
        });
        
        // Neither button is selected when the dialog is built. loadSettingsFrom sets both from
        // stored booleans.
        m_matchAll = new JRadioButton("All");
        m_matchAtLeast = new JRadioButton("At least");
        m_matchAtLeastValue = new JTextField(15);
        ButtonGroup matchGroup = new ButtonGroup();
        matchGroup.add(m_matchAll);
        matchGroup.add(m_matchAtLeast);
        
        JPanel match_panel = new JPanel(new FlowLayout ());
        match_panel.add(m_matchAll);
        match_panel.add(m_matchAtLeast);
        match_panel.add(m_matchAtLeastValue);
        // The column count set here replaces the 15 given to the constructor and decides the
        // field's preferred width.
        m_matchAtLeastValue.setColumns(6);
        glideConstraints_panel.add(match_panel, BorderLayout.SOUTH);
        
        /*
         * This will set the foreground and fonts of disabled rows to grey and italics.
         */
        class MyTableCellRenderer extends DefaultTableCellRenderer {
			/**
			 * Renders every non-Boolean cell. It always passes false for hasFocus so no focus
			 * border is drawn. Rows flagged disabled get an italic font and a disabled look, and
			 * enabled rows are reset to plain. The reset is needed because the same renderer
			 * component is reused for every cell. Before the first load the flags are null and
			 * cells keep the default look.
			 */
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
				if ( m_glideConstraints_isEnabled != null ) {
					if( m_glideConstraints_isEnabled[ row ] ) {
						setFont(new Font(table.getFont().getName(), Font.PLAIN, table.getFont().getSize()));
						setEnabled(true);
					} else {
						setFont(new Font(table.getFont().getName(), Font.ITALIC, table.getFont().getSize()));
						setEnabled(false);
					}
				}
				return comp;
			}
		}
        glideConstraints_table.setDefaultRenderer(Object.class, new MyTableCellRenderer());
        
        /*
         * This will grey out checkboxes of disabled rows.
         */
        class MyCheckBoxCellRenderer extends BooleanRenderer {
			/**
			 * The enabled state is set before the superclass builds the checkbox component, so a
			 * disabled row's Use box is drawn greyed. hasFocus is passed as false here too.
			 */
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				if ( m_glideConstraints_isEnabled != null ) {
					if( m_glideConstraints_isEnabled[ row ] ) {
						setEnabled(true);
					} else {
						setEnabled(false);
					}
				}
				return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
			}
        }
        // This renderer reaches column 0 through the model's getColumnClass, which reports Boolean
        // for that column.
        glideConstraints_table.setDefaultRenderer(Boolean.class, new MyCheckBoxCellRenderer());
        
		// Tabs, tabs everywhere!
        JPanel settingsTab_Panel = new JPanel();
        settingsTab_Panel.setLayout(new BoxLayout(settingsTab_Panel, BoxLayout.Y_AXIS));
        settingsTab_Panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        super.addTab("Settings", settingsTab_Panel);
        
        /*
         * COLUMN NAME 1
         * very first line [JLabel Column containing Receptor grid: JComboBox]
         */
        JPanel columnName1_panel = new JPanel(new FlowLayout(FlowLayout.LEADING) );
        // Populated in loadSettingsFrom with the compatible columns of the first input table. The
        // DataColumnSpec renderer shows each entry by its column name and type.
        columnName1_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        columnName1_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Receptor grid"));
        settingsTab_Panel.add(columnName1_panel);
        JLabel columnName1_label = new JLabel("Column containing Receptor grid: ");
        m_columnName1_ComboBox = new JComboBox();
        m_columnName1_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        columnName1_panel.add(columnName1_label);
        columnName1_panel.add(m_columnName1_ComboBox);
        // BoxLayout stretches children up to their maximum size. Capping the height at 25 pixels
        // keeps this row from growing vertically when the tab is taller than its contents; the
        // other rows are capped the same way.
        columnName1_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,25));
        
        /*
         * DOCKING
         * [JLabel Precision: JComboBox]
         * [JCheckBox Write XP descriptor information]
         * [JLabel Ligand sampling: JComboBox] (sub menu)
         */
        JPanel settings_docking_panel = new JPanel();
        settings_docking_panel.setLayout(new BoxLayout(settings_docking_panel, BoxLayout.Y_AXIS));
        settings_docking_panel.setBorder( BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Docking" ) );
        settings_docking_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        settingsTab_Panel.add(settings_docking_panel);
        
        /* 
         * PRECISION (complex)
         */
        JPanel precision_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        precision_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        precision_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
        settings_docking_panel.add(precision_panel);
        JLabel precision_label = new JLabel("Precision: ");
        // The precision listener and loadSettingsFrom compare the selected item with these same
        // model constants. Order matters only for display.
        String[] precision_modes = {
        		GlideLigandDockingNewNodeModel.Precision_HTVS,
        		GlideLigandDockingNewNodeModel.Precision_SP,
        		GlideLigandDockingNewNodeModel.Precision_XP};
        m_precision_ComboBox = new JComboBox(precision_modes);
        
        precision_panel.add(precision_label);
        precision_panel.add(m_precision_ComboBox);
        /*
         * PRECISION's facet
         * [JCheckBox Write XP descriptor information]
         */
        JPanel write_desc_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        write_desc_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        write_desc_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
        settings_docking_panel.add(write_desc_panel);
        write_desc_panel.add(Box.createRigidArea(new Dimension(10,0)));
        // Enabled only in the Precision_XP mode. In the other modes the precision listener and
        // loadSettingsFrom both clear and disable it, so a stored true is dropped when precision
        // is not Precision_XP.
        m_writeXPDesc = new JCheckBox("Write XP descriptor information");
        m_writeXPDesc.setAlignmentX(Component.LEFT_ALIGNMENT);
        write_desc_panel.add(m_writeXPDesc);
        
        /* 
         * LIGAND SAMPLING (complex)
         */
        final int flexible = 0;
        final int rigid = 1;
        final int refine = 2;
        final int scoreinplace = 3;
        JPanel ligand_sampling_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        ligand_sampling_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        ligand_sampling_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
        JLabel ligand_sampling_label = new JLabel("Ligand sampling: ");
        String[] ligand_sampling = {
        		GlideLigandDockingNewNodeModel.LigandSampling_Flexible,
        		GlideLigandDockingNewNodeModel.LigandSampling_Rigid,
        		GlideLigandDockingNewNodeModel.LigandSampling_Refine,
        		GlideLigandDockingNewNodeModel.LigandSampling_ScoreInPlace};
        // The ligand sampling listener registered later enables or disables the sampling
        // sub-options below, post-docking minimization and the constraints table according to the
        // selected index.
        m_ligandSampling_ComboBox = new SComboBox(ligand_sampling);
        ligand_sampling_panel.add(ligand_sampling_label);
        ligand_sampling_panel.add(m_ligandSampling_ComboBox);
        settings_docking_panel.add(ligand_sampling_panel);
        /*
         * LIGAND SAMPLING's facet
         */
        JPanel lig_sampl_subpanel1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        lig_sampl_subpanel1.setAlignmentX(Component.LEFT_ALIGNMENT);
        lig_sampl_subpanel1.setMaximumSize(new Dimension(Short.MAX_VALUE,120));
        settings_docking_panel.add(lig_sampl_subpanel1);
        // indent
        lig_sampl_subpanel1.add(Box.createRigidArea(new Dimension(10,0)));
        // in the same row, set two vertical boxes
        JPanel lig_sampl_subpanel2 = new JPanel();
        lig_sampl_subpanel2.setLayout(new BoxLayout(lig_sampl_subpanel2,BoxLayout.Y_AXIS));
        lig_sampl_subpanel2.setAlignmentX(Component.LEFT_ALIGNMENT);
        lig_sampl_subpanel1.add(lig_sampl_subpanel2);
        // [JCheckBox] Sample nitrogen inversions
        m_sampleNInversions = new JCheckBox("Sample nitrogen inversions");
        m_sampleNInversions.setAlignmentX(Component.LEFT_ALIGNMENT);
        lig_sampl_subpanel2.add(m_sampleNInversions);
        // [JCheckBox] Sample ring conformations
        m_sampleRings = new JCheckBox("Sample ring conformations");
        m_sampleRings.setAlignmentX(Component.LEFT_ALIGNMENT);
        lig_sampl_subpanel2.add(m_sampleRings);
        // ring conf sub-facet
        JPanel lig_sampl_subpanel3 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        lig_sampl_subpanel3.setAlignmentX(Component.LEFT_ALIGNMENT);
        lig_sampl_subpanel2.add(lig_sampl_subpanel3);
        lig_sampl_subpanel3.add( Box.createRigidArea( new Dimension(10, 0) ) );
        m_includeInputRings = new JCheckBox("Include input ring confirmation");
        m_includeInputRings.setAlignmentX(Component.LEFT_ALIGNMENT);
        lig_sampl_subpanel3.add(m_includeInputRings);
        // [JLabel] Amides only [JComboBox]
        JPanel amides_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        amides_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        amides_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
        m_amideOffKey_Label = new JLabel("Amides only: ");
        String[] amide_bonds = {
        		GlideLigandDockingNewNodeModel.AmideBonds_Vary,
        		GlideLigandDockingNewNodeModel.AmideBonds_Retain,
        		GlideLigandDockingNewNodeModel.AmideBonds_Penalize,
        		GlideLigandDockingNewNodeModel.AmideBonds_AllowTrans};
        // The amide option list is fixed; the combo box is not made editable anywhere in this
        // dialog, so saveSettingsTo ends up saving the selected item.
        m_amideOffKey_ComboBox = new JComboBox(amide_bonds);
        amides_panel.add(m_amideOffKey_Label);
        amides_panel.add(m_amideOffKey_ComboBox);
        lig_sampl_subpanel2.add(amides_panel);
        
        /*
         * DOCKING's facet r2
         */
        // [JCheckBox] Add Epik state penalties to docking score
        m_epikStatePenalties = new JCheckBox("Add Epik state penalties to docking score");
        // Saved and loaded as a plain boolean; no other control depends on it.
        m_epikStatePenalties.setAlignmentX(Component.LEFT_ALIGNMENT);
        settings_docking_panel.add(m_epikStatePenalties);
        /*
         * DOCKING's facet r3
         */
        // [JCheckBox] Enhance planarity of conjugated pi groups
        m_forcePlanar = new JCheckBox("Enhance planarity of conjugated pi groups");
        m_forcePlanar.setAlignmentX(Component.LEFT_ALIGNMENT);
        settings_docking_panel.add(m_forcePlanar);
        /*
         * DOCKING's facet r4
         */
        m_force = new JCheckBox("Merge output poses even if any subjobs fail (-force)");
        // Saved as a plain boolean; the label shows the command-line flag this choice stands for.
        m_force.setAlignmentX(Component.LEFT_ALIGNMENT);
        settings_docking_panel.add(m_force);
        /*
         * DOCKING's facet r5
         * [JButton] Advanced settings
         * this will pop a dialog window with buttons
         */
        
        // Text fields holding the values of the advanced settings
        m_keepPoses = new JTextField(15);
        m_scoringCutoff = new JTextField(15);
        m_keepBest = new JTextField(15);
        m_dielectric = new JTextField(15);
        m_maxIterations = new JTextField(15);
        
        // Declared final so the precision listener can disable it in the Precision_HTVS mode and
        // enable it in the other two.
        final JButton advancedSettings = new JButton("Advanced Settings...");
        // dialog window's text fields (temporary storage until Ok is pressed)
        final JTextField tmp_keepPoses = new JTextField();
        final JTextField tmp_scoringCutoff = new JTextField();
        final JTextField tmp_keepBest = new JTextField();
        final JTextField tmp_dielectric = new JTextField();
        final JTextField tmp_maxIterations = new JTextField();
        
        // Each click copies the five stored values into the temporary fields and builds a fresh
        // modal dialog around them. Only Ok copies them back, so Cancel or closing the window
        // leaves the stored fields unchanged.
        advancedSettings.addActionListener(new ActionListener() {
        	public void actionPerformed(java.awt.event.ActionEvent e) {
        		// copy GUI values to temporary text fields
        		tmp_keepPoses.setText(m_keepPoses.getText());
        		// The temporary fields are created once and reused by every dialog opened from
        		// this button. They must be refreshed from the stored fields on each click so an
        		// earlier cancelled edit does not show again.
        		tmp_scoringCutoff.setText(m_scoringCutoff.getText());
        		tmp_keepBest.setText(m_keepBest.getText());
        		tmp_dielectric.setText(m_dielectric.getText());
        		tmp_maxIterations.setText(m_maxIterations.getText());
        		
        		// spawn a modal dialog window
        		Frame f = null;
                // Same owner search as the details editor: the first enclosing Frame owns the
                // dialog, and a null owner falls back to Swing's shared frame.
                for ( Container co = getPanel().getParent(); co != null && f == null; co = co.getParent() ) {
                        if ( co instanceof Frame ) {
                                f = (Frame)co;
                                break;
                        }
                }        		
                // Modal and always on top. setVisible(true) at the end blocks until Ok or Cancel,
                // after which the dialog is disposed.
                final JDialog dialog = new JDialog( f, "Settings - Advanced Settings", true );
                dialog.setAlwaysOnTop(true);
                
                // <dialog.contentPane> = new JPanel
        		JPanel aspanel = new JPanel();
        		aspanel.setLayout(new BoxLayout(aspanel, BoxLayout.Y_AXIS));
        		GridBagLayout gridbag;
        		GridBagConstraints c;
        		JLabel lab1;
        		
        		// Will implement "Selection of initial poses" panel
        			JPanel selection_panel = new JPanel();
    				// One GridBagLayout and one constraints object serve this dialog. Each row is
    				// a flow panel placed with gridwidth 1, followed by an empty label with
    				// gridwidth REMAINDER that closes the row. The same constraints object is
    				// mutated between rows, so its gridwidth must be reset before each new row.
    				gridbag = new GridBagLayout();
    				c = new GridBagConstraints();
    				c.fill = GridBagConstraints.BOTH;
    				c.weightx = 1.0;
        			selection_panel.setLayout( gridbag );
        			selection_panel.setBorder( BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Selection of initial poses") );
        			// add to dialog jpanel
        			aspanel.add( selection_panel );
        			
        			// First row of panel
        			c.gridwidth = GridBagConstraints.REMAINDER;
        			// With gridwidth REMAINDER, the explanatory label takes a full row of its own.
        			lab1 = new JLabel("These settings control how many poses pass through the initial Glide screens.");
        				gridbag.setConstraints( lab1, c );
        			selection_panel.add( lab1 );
        			
        			// Second row
        			c.gridwidth = 1;
        			FlowLayout flow;
        			JPanel selection_panel_2 = new JPanel( flow = new FlowLayout( FlowLayout.LEADING, 0, 0 ) );
        				gridbag.setConstraints( selection_panel_2, c );
        			selection_panel.add( selection_panel_2 );
        			lab1 = new JLabel("");
        			lab1.setPreferredSize(new java.awt.Dimension(20,0));
        			selection_panel_2.add(lab1);
        			lab1 = new JLabel("Keep");
        			selection_panel_2.add(lab1);
        			gridbag.setConstraints(tmp_keepPoses, c);
        			tmp_keepPoses.setColumns(5);
        			selection_panel_2.add(tmp_keepPoses);
        			lab1 = new JLabel("poses per ligand for the initial phase of docking");
        			selection_panel_2.add(lab1);
        			
        			// filler
        			c.gridwidth = GridBagConstraints.REMAINDER;
        			// Empty label that ends the current grid row, so the next flow panel starts on
        			// a new line.
        			lab1 = new JLabel();
        				gridbag.setConstraints(lab1, c);
        			selection_panel.add( lab1 );
        			
        			// Third row
        			c.gridwidth = 1;
        			JPanel selection_panel_3 = new JPanel( flow = new FlowLayout( FlowLayout.LEADING, 0, 0 ) );
        				gridbag.setConstraints( selection_panel_3, c );
        			selection_panel.add( selection_panel_3 );
        			lab1 = new JLabel("");
        			lab1.setPreferredSize(new java.awt.Dimension(20,0));
        			selection_panel_3.add(lab1);
        			lab1 = new JLabel("Scoring window for keeping initial poses:");
        			selection_panel_3.add(lab1);
        			gridbag.setConstraints(tmp_scoringCutoff, c);
        			tmp_scoringCutoff.setColumns(5);
        			selection_panel_3.add(tmp_scoringCutoff);
        			
        			// filler
        			c.gridwidth = GridBagConstraints.REMAINDER;
        			lab1 = new JLabel();
        				gridbag.setConstraints(lab1, c);
        			selection_panel.add( lab1 );
        			
        			// Fourth row
        			JPanel selection_panel_4 = new JPanel( flow = new FlowLayout( FlowLayout.LEADING, 0, 0 ) );
        				gridbag.setConstraints( selection_panel_4, c );
        			selection_panel.add( selection_panel_4 );
        			lab1 = new JLabel("");
        			lab1.setPreferredSize(new java.awt.Dimension(20,0));
        			selection_panel_4.add(lab1);
        			lab1 = new JLabel("Keep best");
        			selection_panel_4.add(lab1);
        			tmp_keepBest.setColumns(5);
        			selection_panel_4.add(tmp_keepBest);
        			lab1 = new JLabel("poses per ligand for energy minimization");
        			selection_panel_4.add(lab1);
        			
        			// filler
        			c.gridwidth = GridBagConstraints.REMAINDER;
        			lab1 = new JLabel();
        				gridbag.setConstraints(lab1, c);
        			selection_panel.add( lab1 );
        		// end of "Selection of initial poses" panel
        		
        		// "Energy minimization" panel
        			JPanel energymin_panel = new JPanel();
        			energymin_panel.setLayout( new BoxLayout( energymin_panel, BoxLayout.Y_AXIS ) );
        			energymin_panel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Energy minimization" ) );
        			// add to dialog jpanel
        			aspanel.add( energymin_panel );
        			
	    			// The energy minimization panel uses a BoxLayout, so its rows stack vertically
	    			// in the order they are added.
	    			c.gridwidth = GridBagConstraints.REMAINDER;
	    			JPanel energymin_panel_0 = new JPanel( flow = new FlowLayout( FlowLayout.LEADING, 0, 0 ) );
    					gridbag.setConstraints( energymin_panel_0, c );
					energymin_panel.add( energymin_panel_0 );
    				lab1 = new JLabel( "These settings control the minimization protocol." );
    					gridbag.setConstraints( lab1, c );
					energymin_panel_0.add( lab1 );
        			
	    			
        			// First row: dielectric
        			c.gridwidth = 1;
	    			JPanel energymin_panel_1 = new JPanel( flow = new FlowLayout( FlowLayout.LEADING, 0, 0 ) );
        				gridbag.setConstraints( energymin_panel_1, c );
        			energymin_panel.add( energymin_panel_1 ); 
        			lab1 = new JLabel( "" );
        			lab1.setPreferredSize(new java.awt.Dimension(20,0));
        			energymin_panel_1.add(lab1);
        			lab1 = new JLabel( "Distance-dependent dielectric constant:" );
        			energymin_panel_1.add( lab1 );
        			// add dielectric constant text entry
        			gridbag.setConstraints(tmp_dielectric, c);
        			tmp_dielectric.setColumns(5);
        			energymin_panel_1.add(tmp_dielectric); 

        			// filler
        			c.gridwidth = GridBagConstraints.REMAINDER;
        			lab1 = new JLabel();
        				gridbag.setConstraints(lab1, c);
        			energymin_panel.add( lab1 );

        			// Second row: max iterations
        			JPanel energymin_panel_2 = new JPanel( flow = new FlowLayout( FlowLayout.LEADING, 0, 0 ) );
        				gridbag.setConstraints( energymin_panel_2, c );
        			energymin_panel.add( energymin_panel_2 ); 
        			lab1 = new JLabel("");
        			lab1.setPreferredSize(new java.awt.Dimension(20,0));
        			energymin_panel_2.add(lab1);
        			lab1 = new JLabel( "Maximum number of conjugate gradient steps:" );
        			energymin_panel_2.add( lab1 );
        			// add max iterations text entry
        			gridbag.setConstraints( tmp_maxIterations, c );
        			tmp_maxIterations.setColumns(5);
        			energymin_panel_2.add( tmp_maxIterations );
        			
        			// filler
        			c.gridwidth = GridBagConstraints.REMAINDER;
        			lab1 = new JLabel();
        				gridbag.setConstraints( lab1, c );
        			energymin_panel.add( lab1 );
        		// end of "Energy minimization" panel
        		
        		JPanel ok_panel = new JPanel(flow = new FlowLayout(FlowLayout.RIGHT, 0, 0));
                JButton okButton = new JButton("Ok");
        		ok_panel.add(okButton);
        		
        		JButton cancelButton = new JButton("Cancel");
        		// Ok copies all five temporary values back at once. A partially edited dialog is
        		// therefore either fully applied or, on Cancel, fully discarded.
        		okButton.addActionListener( new ActionListener() {
        			public void actionPerformed( ActionEvent e ) {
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
                // Sized to its preferred size plus 40 pixels each way, as in the details editor.
                Dimension d = dialog.getPreferredSize();
                dialog.setSize( d.width + 40, d.height + 40 );
        		dialog.setVisible(true);
        		dialog.dispose();
        	}
        });
        // The Advanced Settings button sits directly below the docking panel. The vertical glue
        // added after it pushes any spare height to the bottom of the tab.
        settingsTab_Panel.add(advancedSettings);

        // flexible glue here
        settingsTab_Panel.add( Box.createVerticalGlue() );

        // will implement this in Output panel
        // [JCheckBox] Perform post-docking minimization
    	m_postDock = new JCheckBox( "Perform post-docking minimization" );

    	// will implement this in Output panel
        // Output has an "Advanced settings" popup button and needs to know the text fields of it
    	final JButton output_advancedSettings = new JButton("Advanced Settings...");

        // PRECISION menu enables or disables the dependent docking options
        m_precision_ComboBox.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent ae) {
        		// The selected precision string picks the rule. Precision_HTVS and Precision_SP
        		// both clear and disable the XP descriptor box. Precision_XP enables the box
        		// without selecting it. Any other string changes nothing.
        		String precision_mode = m_precision_ComboBox.getSelectedItem().toString();
        		if ( precision_mode.equals(GlideLigandDockingNewNodeModel.Precision_HTVS) ) {
    				// will disable XP descriptors
        			m_writeXPDesc.setSelected(false);
        			m_writeXPDesc.setEnabled(false);
					// will switch off the "Refine" and "Score in place" items of the ligand sampling menu
					m_ligandSampling_ComboBox.setItemEnable( refine, false );
					// In the Precision_HTVS mode the Refine and Score in place items are switched
					// off. If one of them is currently selected, the selection moves back to
					// Flexible so no blocked item stays chosen.
					m_ligandSampling_ComboBox.setItemEnable( scoreinplace, false );
					// Example: precision Precision_HTVS with Score in place selected gives index
					// 3, so the selection is reset to index 0 (Flexible).
					int selected_index = m_ligandSampling_ComboBox.getSelectedIndex();
					if ( selected_index == refine || selected_index == scoreinplace ) {
						m_ligandSampling_ComboBox.setSelectedIndex(flexible);
					}
					// disable settings window
					advancedSettings.setEnabled(false);
        		} else if ( precision_mode.equals (GlideLigandDockingNewNodeModel.Precision_SP ) ) {
    				// will disable XP descriptors
        			m_writeXPDesc.setSelected(false);
        			m_writeXPDesc.setEnabled(false);
    				// will switch on the "Refine" and "Score in place" items of the ligand sampling menu
					m_ligandSampling_ComboBox.setItemEnable( refine, true );
					// The Precision_SP and Precision_XP modes re-enable both sampling items, so
					// they become selectable again after leaving the Precision_HTVS mode.
					m_ligandSampling_ComboBox.setItemEnable( scoreinplace, true );
					// enable advanced settings
					advancedSettings.setEnabled(true);
        		} else if ( precision_mode.equals(GlideLigandDockingNewNodeModel.Precision_XP) ) {
        			// will enable XP descriptors
        			m_writeXPDesc.setEnabled(true);
    				// will switch on the "Refine" and "Score in place" items of the ligand sampling menu
					m_ligandSampling_ComboBox.setItemEnable( refine, true );
					m_ligandSampling_ComboBox.setItemEnable( scoreinplace, true );
					// enable advanced settings
					advancedSettings.setEnabled(true);
        		}
        	}
        });
        
        m_ligandSampling_ComboBox.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent ae) {
        		// Flexible enables every sampling sub-option. Rigid and Refine disable them. Score
        		// in place also clears and disables post-docking minimization. Changing
        		// m_postDock's state fires its change listener, which enables or disables the
        		// post-docking pose count and strain box to match.
        		int selected_index = m_ligandSampling_ComboBox.getSelectedIndex();
        		// depending on selected index the course of action may be different
        		if ( selected_index == flexible ) {
    				// will enable "Post-docking minimization"
        			try {
        				// Flexible, Rigid and Refine all select post-docking minimization.
        				// Choosing one of them overrides a user's earlier choice to leave it off.
        				m_postDock.setSelected(true);
						m_postDock.setEnabled(true);
						// enable additional Docking settings
						m_sampleNInversions.setEnabled(true);
						m_sampleRings.setEnabled(true);
						m_includeInputRings.setEnabled(true);
						m_amideOffKey_Label.setEnabled(true);
						m_amideOffKey_ComboBox.setEnabled(true);
					} catch ( Exception e1 ) {}
        		} else if ( selected_index == rigid ) {
        			// will enable "Post-docking minimization"
        			try {
        				// Rigid keeps post-docking minimization but disables the sampling options
        				// that only matter for flexible ligands.
        				m_postDock.setSelected(true);
						m_postDock.setEnabled(true);
						// disable additional Docking settings
						m_sampleNInversions.setEnabled(false);
						m_sampleRings.setEnabled(false);
						m_includeInputRings.setEnabled(false);
						m_amideOffKey_Label.setEnabled(false);
						m_amideOffKey_ComboBox.setEnabled(false);
					} catch ( Exception e2 ) {}
        		} else if ( selected_index == refine ) {
        			// will enable "Post-docking minimization"
        			try {
        				// Refine uses the same settings as Rigid.
        				m_postDock.setSelected(true);
						m_postDock.setEnabled(true);
						// disable additional Docking settings
						m_sampleNInversions.setEnabled(false);
						m_sampleRings.setEnabled(false);
						m_includeInputRings.setEnabled(false);
						m_amideOffKey_Label.setEnabled(false);
						m_amideOffKey_ComboBox.setEnabled(false);
					} catch ( Exception e3 ) {}
        		} else if ( selected_index == scoreinplace ) {
        			// will disable "Post-docking minimization"
					// disable additional Docking settings
        			try {
						// Score in place turns off post-docking minimization and all sampling
						// sub-options.
						m_postDock.setSelected(false);
						m_postDock.setEnabled(false);
						m_sampleNInversions.setEnabled(false);
						m_sampleRings.setEnabled(false);
						m_includeInputRings.setEnabled(false);
						m_amideOffKey_Label.setEnabled(false);
						m_amideOffKey_ComboBox.setEnabled(false);
        			} catch (Exception e4) {}
        		}
        		
        		// disable the user customization of constraints if using score-in-place
        		boolean is_ScoreInPlace_selected = selected_index == scoreinplace;
        		// this part disables the constraints scroll panel
        		(glideConstraints_table).setEnabled(!is_ScoreInPlace_selected);
        		// this part greys out the matching criteria
        		m_matchAll.setEnabled(!is_ScoreInPlace_selected);
        		// The matching criteria follow the table, so they are greyed and unusable while
        		// Score in place is selected.
        		m_matchAtLeast.setEnabled(!is_ScoreInPlace_selected);
        		m_matchAtLeastValue.setEnabled(!is_ScoreInPlace_selected);
        		// New fonts are derived from the current ones, so switching styles keeps the font
        		// name and size. The border title font is replaced only when the border reports
        		// one.
        		Font curFont = glideConstraints_table.getFont();
        		Font headFont = glideConstraints_table.getTableHeader().getFont();
        		Font titFont = m_propBorder.getTitleFont();
        		if ( is_ScoreInPlace_selected ) {
        			// Score in place greys the table text and italicises the table, header and
        			// border title, which marks the Constraints tab as inactive.
        			glideConstraints_table.setForeground(Color.GRAY);
        			
        			// Italicize the font of the table
        			glideConstraints_table.setFont( new Font(curFont.getName(), Font.ITALIC, curFont.getSize()) );
        			
        			// Italicize the font of the headers
        			glideConstraints_table.getTableHeader().setFont(new Font(headFont.getName(), Font.ITALIC, headFont.getSize()));
        			
        			// Italicize and render in grey the border title
        			if ( titFont != null ) {
        				m_propBorder.setTitleFont(new Font(titFont.getName(), Font.ITALIC, titFont.getSize()));
        			}
        			m_propBorder.setTitleColor(Color.GRAY);
        		} else {
        			// Leaving Score in place restores black plain text and a bold black border
        			// title.
        			glideConstraints_table.setForeground(Color.BLACK);

        			// Disabled italics font for table
        			glideConstraints_table.setFont( new Font(curFont.getName(), Font.PLAIN, curFont.getSize()) );
        			
        			// Disabled italic font for headers
        			glideConstraints_table.getTableHeader().setFont(new Font(headFont.getName(), Font.PLAIN, headFont.getSize()));
        			
        			// Bold font and black color for border title
        			m_propBorder.setTitleColor(Color.BLACK);
        			if( titFont != null ) {
        				m_propBorder.setTitleFont(new Font(titFont.getName(), Font.BOLD, titFont.getSize()));
        			}
        		}
        	}
        });
        
        /*
         * Checkbox action for m_SampleRings. It will enable and disable
         * m_includeInputRings.
         */
        m_sampleRings.addChangeListener(new ChangeListener() {
        	// Change events also arrive when sample rings is enabled or disabled. Include input
        	// rings is therefore enabled only while sample rings is both enabled and selected.
        	public void stateChanged(ChangeEvent e) {
        		m_includeInputRings.setEnabled( m_sampleRings.isEnabled() && m_sampleRings.isSelected() );
        	}
        });
        
        
        
        /*
         * LIGANDS
         * SINGLE SUB-FACET
         * 
         */
        JPanel ligandsTab_Panel = new JPanel();
        ligandsTab_Panel.setLayout(new BoxLayout(ligandsTab_Panel, BoxLayout.Y_AXIS));
        // The Constraints tab is added right after this one, which places it between Ligands and
        // Output.
        super.addTab("Ligands", ligandsTab_Panel);
        
        /*
         * CONSTRAINTS
         */
        super.addTab("Constraints", glideConstraints_panel);
        
        /*
         * LIGANDS TO BE DOCKED
         * Sub-facets:
			 * Column containing ligands as an input
  			 * Use input partial charges [JCheckBox]
  			 * Do not dock/score ligands with more than [JTextField] atoms
  			 * Do not dock/score ligands with more than [JTextField] rotatable bonds
         */
        JPanel ligands_docked_panel = new JPanel();
        ligands_docked_panel.setLayout(new BoxLayout(ligands_docked_panel, BoxLayout.Y_AXIS));
        ligands_docked_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()
        		,"Ligands to be docked"));
        ligands_docked_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        ligandsTab_Panel.add(ligands_docked_panel);
        /*
         * SUB-FACET
         * Column containing ligands as an input:
         * [JLabel] [JComboBox]
         */
        JPanel columnName2_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        columnName2_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        columnName2_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
        JLabel columnName2_label = new JLabel("Column containing Ligands input :");
        // Filled in loadSettingsFrom from the compatible columns of the second input table.
        m_columnName2_ComboBox = new JComboBox();
        m_columnName2_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        columnName2_panel.add(columnName2_label);
        columnName2_panel.add(m_columnName2_ComboBox);
        ligands_docked_panel.add(columnName2_panel);
        /*
         * SUB-FACET
         * [JCheckBox] Use input partial charges
         */
        m_useInputPartialCharges = new JCheckBox("Use input partial charges");
        m_useInputPartialCharges.setAlignmentX(Component.LEFT_ALIGNMENT);
        ligands_docked_panel.add(m_useInputPartialCharges);
        /*
         * SUB-FACET
         * [JLabel] Do not dock or score ligands with more than [JTextField] atoms
         */
        JPanel max_atoms_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        max_atoms_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        max_atoms_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
        JLabel max_atoms_label1 = new JLabel("Do not dock or score ligands with more than: ");
        JLabel max_atoms_label2 = new JLabel("atoms");
        // saveSettingsTo rejects this value unless it parses as an integer from 0 to 300. Empty or
        // non-numeric text counts as -1 and fails.
        m_maxAtoms = new JTextField(15);
        m_maxAtoms.setColumns(5);
        max_atoms_panel.add(max_atoms_label1);
        max_atoms_panel.add(m_maxAtoms);
        max_atoms_panel.add(max_atoms_label2);
        ligands_docked_panel.add(max_atoms_panel);
        /*
         * SUB-FACET
         * Do not dock or score ligands with more than [JTextField] rotatable bonds
         */
        JPanel max_bonds_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        max_bonds_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        max_bonds_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
        JLabel max_bonds_label1 = new JLabel("Do not dock or score ligands with more than: ");
        JLabel max_bonds_label2 = new JLabel("rotatable bonds");
        // saveSettingsTo rejects this value unless it parses as an integer from 0 to 50. For
        // example, "60" or "x" produces the rotatable-bond error message.
        m_maxRotBonds = new JTextField(15);
        m_maxRotBonds.setColumns(5);
        max_bonds_panel.add(max_bonds_label1);
        max_bonds_panel.add(m_maxRotBonds);
        max_bonds_panel.add(max_bonds_label2);
        ligands_docked_panel.add(max_bonds_panel);
        /*
         * 2nd MAIN FACET
         * SCALING OF VDW radii by ligand atoms with partial atomic charge (absolute value) 
         * less than cutoff
         */
        JPanel scaling_panel = new JPanel();
        scaling_panel.setLayout(new BoxLayout(scaling_panel, BoxLayout.Y_AXIS));
        scaling_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()
        		, "Scaling of van der Waals radii"));
        scaling_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        ligandsTab_Panel.add(scaling_panel);
        /*
         * Text
         */
        JLabel scaling_text = new JLabel("<html>To soften the potential for nonpolar parts of the ligand, you can scale the"
        		+ "<br>vdW radii of ligand atoms with partial atomic charge (absolute value) less"
        		+ "<br>than the specified cutoff.  No other atoms in the ligand will be scaled."
        		+ "<html>");
        scaling_text.setAlignmentX(Component.LEFT_ALIGNMENT);
        scaling_panel.add(scaling_text);
        
        /*
         * Horizontal panel with two fields
         */
        JPanel scale_by_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        scale_by_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
        scale_by_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel scale_label = new JLabel("Scale by:");
        scale_by_panel.add(scale_label);
        // The scale factor and the partial charge cutoff are stored as raw text, without checks in
        // this dialog.
        m_lvdw = new JTextField(15);
        m_lvdw.setColumns(5);
        scale_by_panel.add(m_lvdw);
        scale_label = new JLabel("Partial charge cutoff: ");
        scale_by_panel.add(scale_label);
        m_ligCCut = new JTextField(15);
        m_ligCCut.setColumns(5);
        scale_by_panel.add(m_ligCCut);
        scaling_panel.add(scale_by_panel);
        
        // The OUTPUT tab
        JPanel outputTab_Panel = new JPanel();
        outputTab_Panel.setLayout(new BoxLayout(outputTab_Panel, BoxLayout.Y_AXIS));
        super.addTab("Output", outputTab_Panel);
        
        // OUTPUT COLUMN
        JPanel output_column_panel = new JPanel();
        output_column_panel.setLayout( new BoxLayout( output_column_panel, BoxLayout.Y_AXIS ) );
        output_column_panel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Output column" ) );
        output_column_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        output_column_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,120));
        // The output column panel's combo boxes, checkbox and name field are read and written
        // directly by loadSettingsFrom and saveSettingsTo under literal keys.
        m_outputColumnPanel = new OutputColumnStructPanel(GlideLigandDockingNewNodeModel.m_allowedOutputTypes, 
        		true);
        output_column_panel.add(m_outputColumnPanel);
        /*
         * [JCheckBox] Add origin columns
         */
        JPanel origincolumns_panel = new JPanel (new FlowLayout(FlowLayout.LEADING));
        origincolumns_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
        // Saved and loaded as a plain boolean.
        m_addOriginColumns = new JCheckBox("Add origin columns");
        origincolumns_panel.add(m_addOriginColumns);
        output_column_panel.add(origincolumns_panel);
        outputTab_Panel.add(output_column_panel);
        
        /*
         * STRUCTURE_OUTPUT main facet
         */
        JPanel structure_output_panel = new JPanel();
        structure_output_panel.setLayout(new BoxLayout(structure_output_panel, BoxLayout.Y_AXIS));
        structure_output_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()
        		,"Structure output"));
        structure_output_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        /*
         * STRUCTURE_OUTPUT Sub-facet
         * [JLabel "Type: ]
         * [JRadioButton] (*) Write pose viewer file (includes receptor) 
         * [JRadioButton] (*) Write ligand pose file (excludes receptor)
         */
        JPanel pose_outtype_panel = new JPanel();
        pose_outtype_panel.setLayout(new BoxLayout(pose_outtype_panel, BoxLayout.Y_AXIS));
        pose_outtype_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The group makes the two pose file types exclusive. Each button is still saved as its own
        // boolean.
        ButtonGroup pose_outtype_group = new ButtonGroup();
        JLabel pose_type_label = new JLabel("Type:");
        pose_type_label.setAlignmentX(0.3f);
        m_poseOuttype_pv = new JRadioButton ("Write pose viewer file (includes receptor)");
        m_poseOuttype_lig = new JRadioButton ("Write ligand pose file (excludes receptor)");
        pose_outtype_group.add(m_poseOuttype_pv);
        pose_outtype_group.add(m_poseOuttype_lig);
        pose_outtype_panel.add(pose_type_label);
        pose_outtype_panel.add(m_poseOuttype_pv);
        pose_outtype_panel.add(m_poseOuttype_lig);
        structure_output_panel.add(pose_outtype_panel);
        /*
         * STRUCTURE_OUTPUT Sub-facet
         * [JLabel] Write out [JTextField] ligand poses per docking run
         */
        JPanel nreport_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        nreport_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        nreport_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
        JLabel nreport_label1 = new JLabel("Write out at most:");
        JLabel nreport_label2 = new JLabel("ligand poses per docking run");
        // Stored as text; nothing in this dialog checks or adjusts it.
        m_nreport = new JTextField(15);
        m_nreport.setColumns(5);
        nreport_panel.add(nreport_label1);
        nreport_panel.add(m_nreport);
        nreport_panel.add(nreport_label2);
        structure_output_panel.add(nreport_panel);
        /*
         * STRUCTURE_OUTPUT Sub-facet
         * [JLabel] Write out at most [JTextField] poses per ligand
         */
        JPanel posesperlig_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        posesperlig_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        posesperlig_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
        JLabel posesperlig_label1 = new JLabel("Write out at most:");
        JLabel posesperlig_label2 = new JLabel("poses per ligand");
        // This value is the lower bound that checkPosesValues enforces on the post-docking pose
        // count. Pressing Enter here re-runs that check while the count field is enabled.
        m_posePerLigand = new JTextField(15);
        m_posePerLigand.setColumns(5);
        posesperlig_panel.add(posesperlig_label1);
        posesperlig_panel.add(m_posePerLigand);
        posesperlig_panel.add(posesperlig_label2);
        structure_output_panel.add(posesperlig_panel);
        /*
         * STRUCTURE_OUTPUT Sub-facet
         * [JCheckBox] Perform post-docking minimization
         */
        m_postDock.setAlignmentX(Component.LEFT_ALIGNMENT);
        structure_output_panel.add(m_postDock);
        /*
         * STRUCTURE_OUTPUT Sub-facet
         * [JLabel] Number of poses per ligand to include
         * [JTextField]
         */
        JPanel postdockNpose_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        postdockNpose_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        postdockNpose_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
        structure_output_panel.add(postdockNpose_panel);
        m_postdockNpose_label = new JLabel("Number of poses per ligand to include:");
        // checkPosesValues raises this count to m_posePerLigand whenever it is lower and not
        // empty.
        m_postdockNpose = new JTextField(15);
        m_postdockNpose.setColumns(5);
        postdockNpose_panel.add(Box.createRigidArea(new Dimension(10,0)));
        postdockNpose_panel.add(m_postdockNpose_label);
        postdockNpose_panel.add(m_postdockNpose);
        /*
         * STRUCTURE_OUTPUT Sub-facet
         * [JCheckBox] Apply strain correction terms
         */
        JPanel postdockstrain_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        postdockstrain_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        postdockstrain_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
        structure_output_panel.add(postdockstrain_panel);
        postdockstrain_panel.add(Box.createRigidArea(new Dimension(10,0)));
        m_postdockStrain = new JCheckBox("Apply strain correction terms");
        m_postdockStrain.setAlignmentX(Component.LEFT_ALIGNMENT);
        postdockstrain_panel.add(m_postdockStrain);
        /*
         * STRUCTURE_OUTPUT Sub-facet
         * [JCheckBox] Write per-residue interaction scores for residues with [JTextField) Ang of grid center
         */
        JPanel writeResInteraction_panel = new JPanel(new FlowLayout(FlowLayout.LEADING,0,0));
        writeResInteraction_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        writeResInteraction_panel.setMaximumSize(new Dimension(Short.MAX_VALUE,30));
        // The checkbox, the radius field and the unit label share one flow row. The action
        // listener registered below enables the radius and its label only while the box is
        // checked.
        m_writeResInteraction = new JCheckBox ("Write per-residue interaction scores for residues within ");
        m_radiusResInteraction = new JTextField(15);
        m_radiusResInteraction.setColumns(5);
        m_radiusResInteraction_label = new JLabel("\u212b of grid center");
        writeResInteraction_panel.add(m_writeResInteraction);
        writeResInteraction_panel.add(m_radiusResInteraction);
        writeResInteraction_panel.add(m_radiusResInteraction_label);
        structure_output_panel.add(writeResInteraction_panel);
        /*
         * Write report to file <jobname>.rept
         */
        m_writeReport = new JCheckBox("Write report to file <jobname>.rept");
        // Saved and loaded as a plain boolean.
        m_writeReport.setAlignmentX(Component.LEFT_ALIGNMENT);
        structure_output_panel.add(m_writeReport);
        
        /*
         * END: STRUCTURE OUTPUT
         * [JButton] Settings dialog window
         */
        outputTab_Panel.add(structure_output_panel);
        
        
        /* Text fields for the output advanced settings */
        m_cvCutoff = new JTextField(15);
        // These five fields hold the stored output advanced values. The dialog opened by the
        // button edits separate temporary copies.
        m_poseRMSD = new JTextField(15);
        m_poseDisplacement = new JTextField(15);
        m_strainGSThresh = new JTextField(15);
        m_strainGSFactor = new JTextField(15);
        
        output_advancedSettings.setAlignmentX(Component.LEFT_ALIGNMENT);
        outputTab_Panel.add(output_advancedSettings);
        
        // The temporary fields are created once and refreshed from the stored fields each time the
        // button is clicked.
        final JTextField tmp_cvCutoff = new JTextField();
        final JTextField tmp_poseRMSD = new JTextField();
        final JTextField tmp_poseDisplacement = new JTextField();
        final JTextField tmp_strainGSThresh = new JTextField();
        final JTextField tmp_strainGSFactor = new JTextField();
        
        // Same pattern as the docking advanced dialog: copy the stored values in, build a fresh
        // modal dialog, and copy the values back only on Ok.
        output_advancedSettings.addActionListener(new ActionListener() {
        	public void actionPerformed(java.awt.event.ActionEvent e) {
        		// Retrieve the values from GUI
        		tmp_cvCutoff.setText(m_cvCutoff.getText());
        		tmp_poseRMSD.setText(m_poseRMSD.getText());
        		tmp_poseDisplacement.setText(m_poseDisplacement.getText());
        		tmp_strainGSThresh.setText(m_strainGSThresh.getText());
        		tmp_strainGSFactor.setText(m_strainGSFactor.getText());
        		
        		// Spawn a modal dialog window
        		Frame f = null;
                for ( Container co = getPanel().getParent(); co != null && f == null; co = co.getParent() ) {
                        if ( co instanceof Frame ) {
                                f = (Frame)co;
                                break;
                        }
                }        		
                final JDialog dialog = new JDialog( f, "Output - Advanced Settings", true );
                dialog.setAlwaysOnTop(true);      		
                
        		// content Pane = new JPanel
        		JPanel aspanel = new JPanel();
        		aspanel.setLayout(new BoxLayout(aspanel, BoxLayout.Y_AXIS));
        		GridBagLayout gridbag;
        		GridBagConstraints c;
        		
        		// Will implement "Filter" panel
        		gridbag = new GridBagLayout();
        		// One GridBagLayout and one constraints object are shared by the Filter,
        		// Clustering and Strain correction panels. A row with gridwidth REMAINDER ends
        		// each grid line.
        		c = new GridBagConstraints();
        			JPanel filterPanel = new JPanel();
        				aspanel.add(filterPanel);
        			filterPanel.setLayout( gridbag );
        			c.fill = GridBagConstraints.BOTH;
        			c.weightx = 1.0;
        				Border border = BorderFactory.createTitledBorder( " Filter " );
        			filterPanel.setBorder(border);
					JLabel lab1;

					// First row (one-liner)
					JPanel filterPanel_1 = new JPanel( new FlowLayout( FlowLayout.LEADING, 3, 0 ) );
						gridbag.setConstraints( filterPanel_1, c );								
					filterPanel.add( filterPanel_1 );
					lab1 = new JLabel( "<html>By default, ligands poses are filtered out (rejected) if the sum of their Coulomb" +
							"<br>and vdW interaction energies are greater than 0 kcol/mol.  Increase the cutoff to" +
							"<br>accept higher energy poses.</html>" );
					filterPanel_1.add( lab1 );
					c.gridwidth = GridBagConstraints.REMAINDER;
					// filler in first line
					lab1 = new JLabel();
						gridbag.setConstraints(lab1, c);
					filterPanel.add(lab1);

					// Second row
					c.fill = GridBagConstraints.BOTH;
					c.weightx = 1.0;
					JPanel filterPanel_4 = new JPanel( new FlowLayout( FlowLayout.LEADING, 3, 3 ) );
						gridbag.setConstraints(filterPanel_4, c);
					filterPanel.add( filterPanel_4 );
					lab1 = new JLabel("    Reject poses with Coulomb-vdW energy greater than:");
				    filterPanel_4.add( lab1 );
				    tmp_cvCutoff.setColumns(5);
				    filterPanel_4.add( tmp_cvCutoff );
				    lab1 = new JLabel("kcal/mol");
				    filterPanel_4.add( lab1 );

					// filler in second line
					c.gridwidth = GridBagConstraints.REMAINDER;
					lab1 = new JLabel();
						gridbag.setConstraints( lab1, c );
					filterPanel.add( lab1 );
        		// end of "Filter" panel
				
        		// Will implement "Clustering" panel
        			c.fill = GridBagConstraints.BOTH;
        			c.weightx = 1.0;
        			JPanel clusteringPanel = new JPanel();
        				clusteringPanel.setLayout(gridbag);
        				border = BorderFactory.createTitledBorder(" Clustering ");
        				clusteringPanel.setBorder(border);
        			// add dialog JPanel
        			aspanel.add(clusteringPanel);
        			
        			// First row (one liner)
        			JPanel clusteringPanel_1 = new JPanel( new FlowLayout( FlowLayout.LEADING, 3, 0 ) );
						gridbag.setConstraints( clusteringPanel_1, c );								
						clusteringPanel.add( clusteringPanel_1 );
						lab1 = new JLabel( "<html>When writing more than one pose per input ligand, these criteria ensure that the" +
							"<br>poses are conformationally distinct.</html>" );
						clusteringPanel_1.add( lab1 );
					c.gridwidth = GridBagConstraints.REMAINDER;
        			// filler in first line
					lab1 = new JLabel();
						gridbag.setConstraints( lab1, c );
					clusteringPanel_1.add( lab1 );
					
					// Second row
					c.fill = GridBagConstraints.BOTH;
					c.weightx = 1.0;
					JPanel clusteringPanel_3 = new JPanel( new FlowLayout( FlowLayout.LEADING, 3, 3 ) );
					gridbag.setConstraints( clusteringPanel_3, c );
					clusteringPanel.add( clusteringPanel_3 );
					lab1 = new JLabel( "Discard pose as duplicate if both:" );
				    clusteringPanel_3.add( lab1 );
				    
				    // filler in second line
					c.gridwidth = GridBagConstraints.REMAINDER;
					lab1 = new JLabel();
						gridbag.setConstraints( lab1, c );
				    clusteringPanel_3.add( lab1 );
				    
				    // Third row
					c.fill = GridBagConstraints.BOTH;
					c.weightx = 1.0;
					JPanel clusteringPanel_4 = new JPanel( new FlowLayout( FlowLayout.LEADING, 3, 3 ) );
						gridbag.setConstraints( clusteringPanel_4, c );
					clusteringPanel.add( clusteringPanel_4 );
					lab1 = new JLabel( "    RMS deviation is less than:" );
				    clusteringPanel_4.add( lab1 );
				    tmp_poseRMSD.setColumns(5);
				    clusteringPanel_4.add( tmp_poseRMSD );
				    lab1 = new JLabel( "\u00c5" );
				    clusteringPanel_4.add( lab1 );
				    
				    // filler in third line
					c.gridwidth = GridBagConstraints.REMAINDER;
					lab1 = new JLabel();
						gridbag.setConstraints( lab1, c );
				    clusteringPanel_4.add( lab1 );
				    
				    // Forth row
					c.fill = GridBagConstraints.BOTH;
					c.weightx = 1.0;
					JPanel clusteringPanel_5 = new JPanel( new FlowLayout( FlowLayout.LEADING, 3, 3 ) );
						gridbag.setConstraints( clusteringPanel_5, c );
					clusteringPanel.add( clusteringPanel_5 );
					lab1 = new JLabel( "    Maximum atomic displacement is less than:" );
				    clusteringPanel_5.add( lab1 );
				    tmp_poseDisplacement.setColumns(5);
				    clusteringPanel_5.add( tmp_poseDisplacement );
				    lab1 = new JLabel( "\u00c5" );
				    clusteringPanel_5.add( lab1 );
				    
				    // filler in fourth line
					c.gridwidth = GridBagConstraints.REMAINDER;
					lab1 = new JLabel();
						gridbag.setConstraints( lab1, c );
					clusteringPanel_5.add( lab1 );
					
        		// end of "Clustering" panel
        		
        		// Will implement "Strain correction" panel
					c.fill = GridBagConstraints.BOTH;
					c.weightx = 1.0;
					JPanel strainCorrectionPanel = new JPanel();
						strainCorrectionPanel.setLayout(gridbag);
						border = BorderFactory.createTitledBorder(" Strain correction ");
    					strainCorrectionPanel.setBorder(border);
				    // add dialog JPanel
					aspanel.add(strainCorrectionPanel);
					
					// First row (one-liner)
					JPanel strainCorrectionPanel_1 = new JPanel( new FlowLayout( FlowLayout.LEADING, 3, 0 ) );
						gridbag.setConstraints( strainCorrectionPanel_1, c );
					strainCorrectionPanel.add( strainCorrectionPanel_1 );
					lab1 = new JLabel( "<html>Corrections to the GlideScore for ligand strain are applied only if they exceed a" +
							"<br>threshold, and the excess strain energy above this threshold is scaled before" +
							"<br>adding it to the GlideScore.</html>" );
					strainCorrectionPanel_1.add( lab1 );
					
					// filler in first line
					c.gridwidth = GridBagConstraints.REMAINDER;
					lab1 = new JLabel();
				    	gridbag.setConstraints(lab1, c);
				    strainCorrectionPanel_1.add( lab1 );
				    
				    // Second row
					c.fill = GridBagConstraints.BOTH;
					c.weightx = 1.0;
					JPanel strainCorrectionPanel_3 = new JPanel( new FlowLayout( FlowLayout.LEADING, 3, 3 ) );
						gridbag.setConstraints( strainCorrectionPanel_3, c );
					strainCorrectionPanel.add( strainCorrectionPanel_3 );
					lab1 = new JLabel( "    Threshold for strain correction:" );
				    strainCorrectionPanel_3.add( lab1 );
				    tmp_strainGSThresh.setColumns(5);
				    strainCorrectionPanel_3.add( tmp_strainGSThresh );
				    lab1 = new JLabel("kcal/mol");
				    strainCorrectionPanel_3.add( lab1 );
				    
				    // filler in the second line
					c.gridwidth = GridBagConstraints.REMAINDER;
					lab1 = new JLabel();
						gridbag.setConstraints( lab1, c );
				    strainCorrectionPanel_3.add( lab1 );
					
					// Third row
					c.fill = GridBagConstraints.BOTH;
					c.weightx = 1.0;
					JPanel strainCorrectionPanel_4 = new JPanel( new FlowLayout( FlowLayout.LEADING, 3, 3 ) );
						gridbag.setConstraints( strainCorrectionPanel_4, c );
					strainCorrectionPanel.add( strainCorrectionPanel_4 );
					lab1 = new JLabel( "    Scaling factor for excess strain energy:" );
					strainCorrectionPanel_4.add( lab1 );
					tmp_strainGSFactor.setColumns(5);
					strainCorrectionPanel_4.add( tmp_strainGSFactor );
					
					// filler in third line
					c.gridwidth = GridBagConstraints.REMAINDER;
					lab1 = new JLabel();
						gridbag.setConstraints( lab1, c );
					strainCorrectionPanel_4.add( lab1 );
				    
        		// end of "Strain correction" panel
					
				JPanel ok_panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
                JButton okButton = new JButton("Ok");
        		ok_panel.add(okButton);
        		
        		JButton cancelButton = new JButton("Cancel");
        		// Ok applies all five values together, and Cancel leaves every stored value
        		// unchanged.
        		okButton.addActionListener( new ActionListener() {
        			public void actionPerformed( ActionEvent e ) {
                		m_cvCutoff.setText(tmp_cvCutoff.getText());
                		m_poseRMSD.setText(tmp_poseRMSD.getText());
                		m_poseDisplacement.setText(tmp_poseDisplacement.getText());
                		m_strainGSThresh.setText(tmp_strainGSThresh.getText());
                		m_strainGSFactor.setText(tmp_strainGSFactor.getText());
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
                dialog.setSize( d.width + 40, d.height + 40 );
        		dialog.setVisible(true);
        		dialog.dispose();
        	}
        });
        
        
                
        
        // Graying out or removing greyed fields depending on the truth of post dock checkbox on Output panel
        m_postDock.addChangeListener( new ChangeListener() {
        	// The fields follow the checkbox selection. When it is selected, checkPosesValues
        	// makes sure the pose count is not below the poses-per-ligand value. Change events
        	// also fire on rollover, press and enable changes, so this can run often; both steps
        	// give the same result when repeated.
        	public void stateChanged( ChangeEvent e ) {
        		boolean isSel = m_postDock.isSelected();
        		try {
        			m_postdockNpose.setEnabled(isSel);
        			m_postdockNpose_label.setEnabled(isSel);
        			m_postdockStrain.setEnabled(isSel);
        			if ( isSel ) {
        				checkPosesValues();
        			}
        		} catch ( Exception ex ) { }
        	}
        }); 
    	
    	// key event, GUI update after pressing "Enter"
    	m_posePerLigand.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			// The check runs only when the pose count field is enabled, which means
    			// post-docking minimization is selected.
    			if ( m_postdockNpose.isEnabled() ) {
        			checkPosesValues();
    			}
    		}
    	});
    	
        // re-check the pose values after pressing "Enter"
    	m_postdockNpose.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
        			// Pressing Enter in the count field re-applies the lower bound. Setting text
        			// programmatically does not fire this listener, so checkPosesValues cannot
        			// trigger itself.
        			checkPosesValues();
    		}
    	});
    	
    	// Disable the radius box if checkbox for writing per-residue interactions is unchecked
    	m_writeResInteraction.addActionListener( new ActionListener() {
    		// This runs on user clicks only, not on setSelected. loadSettingsFrom therefore
    		// disables the radius and label itself when the stored value is unchecked.
    		public void actionPerformed( ActionEvent e ) {
    			boolean isSel = m_writeResInteraction.isSelected();
    			try {
        			m_radiusResInteraction.setEnabled(isSel);
        			m_radiusResInteraction_label.setEnabled(isSel);
    			} catch( Exception ex ) { }
    		}
    	});
        
        // hostname panel
        m_hostname_multiChooserPanel = new MyHostChooserPanel();
        // The panel starts on the default host, so the initial job count reflects that host until
        // loadSettingsFrom applies the stored host string.
        m_hostname_multiChooserPanel.updateToDefaultHost();
        final JPanel hostname_panel = new JPanel(new BorderLayout());
        hostname_panel.add("Center", m_hostname_multiChooserPanel);
        super.addTab("Job control", hostname_panel);
        // jobname panel
        jobname_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        jobname_label = new JLabel("Job Name");
        jobname_panel.add(jobname_label);
        m_jobname = new JTextField(15);
        jobname_panel.add(m_jobname);
        // njobs panel
        njobs_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        njobs_label = new JLabel("Number of subjobs");
        njobs_panel.add(njobs_label);
        m_njobs = new JTextField(15);
        njobs_panel.add(m_njobs);
        // hasbeenset panel
        njobsHasBeenSet_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        njobsHasBeenSet_label = new JLabel(" ");
        njobsHasBeenSet_panel.add(njobsHasBeenSet_label);
        m_njobsHasBeenSet = new JCheckBox();
        njobsHasBeenSet_panel.add(m_njobsHasBeenSet);
        m_njobs.setColumns(5);
		// The subjob field and the override checkbox share one row. njobs_panel is then pointed at
		// this wrapper, which is the panel placed north of the host chooser.
		JPanel njobs_panel2 = new JPanel(new FlowLayout ());
		njobs_panel2.add(njobs_panel);
		njobs_panel2.add(njobsHasBeenSet_panel);
		njobs_panel = njobs_panel2;
        hostname_panel.add("North", njobs_panel);
        ActionListener setNJobAction = null;
        // update the number of subjobs when the number of jobs of the host selection changes
        m_hostname_multiChooserPanel.addNumberOfJobsChanged(setNJobAction = new ActionListener() {
        	// While the override is off, the subjob field mirrors the host chooser's job count
        	// each time that count changes.
        	public void actionPerformed(ActionEvent ae) {
        		if ( !m_njobsHasBeenSet.isSelected() ) {
        			m_njobs.setText( String.valueOf(m_hostname_multiChooserPanel.getNumberOfJobsNE()) );	
        		}
        	}
        });
        						
        m_njobsHasBeenSet.addActionListener(new ActionListener() {
        	// Checking the box makes the field editable. If the field is empty at that moment it
        	// is seeded with the chooser's count, so there is a number to edit. Unchecking resets
        	// it to the chooser's count.
        	public void actionPerformed(java.awt.event.ActionEvent ae) {
        		m_njobs.setEditable( m_njobsHasBeenSet.isSelected() );   
				if ( !m_njobsHasBeenSet.isSelected() ) {
					m_njobs.setText( String.valueOf(m_hostname_multiChooserPanel.getNumberOfJobsNE()) );
				} else {
					if ( m_njobs.getText().trim().length() == 0 ) {
						m_njobs.setText( String.valueOf(m_hostname_multiChooserPanel.getNumberOfJobsNE()) );
					}
				}
        	}
        });
        
        // Initial state before any settings are loaded: the override is off, so the field is
        // read-only and shows the default host's job count.
        m_njobs.setEditable(m_njobsHasBeenSet.isSelected());
        if ( !m_njobsHasBeenSet.isSelected() ) {
            m_njobs.setText( String.valueOf(m_hostname_multiChooserPanel.getNumberOfJobsNE()) );
        }
    }
    
    

	/**
	 * Enforces that the post-docking pose count is at least the number of poses written per
	 * ligand. Unparsable text counts as 0. Example: poses per ligand "5" and count "3" sets the
	 * count to "5" and logs a warning naming 3 and 5. With poses per ligand "abc", the value 0 is
	 * never larger, so nothing changes.
	 */
	private void checkPosesValues() {
		// if the number of poses to include post-minimization is smaller
		// than the number of poses to output per ligand, then adjust 
		// the postmin pose value
		if ( m_postdockNpose.getText() == null || m_postdockNpose.getText().equals("") ) {
			// An empty count is left empty, so a blank field is never filled in by this check.
			return;
		}
		int posesPerLig = 0;
		int postdockLig = 0;
		try {
			posesPerLig = Integer.parseInt( m_posePerLigand.getText() );
		} catch ( Exception ex ) {}
		try {
			postdockLig = Integer.parseInt( m_postdockNpose.getText() );
		} catch ( Exception ex ) {}
		
		if ( posesPerLig > postdockLig ) {
			try {
				// Setting the text programmatically does not fire the field's action listener, so
				// this update does not re-enter the check.
				m_postdockNpose.setText( "" + posesPerLig );
			} catch ( Exception ex ) { }
			logger.warn("The number of poses per ligand to include '"
					   + postdockLig + "' needs to be at least as large as "
					   + "the 'Write out at most: [" + posesPerLig + "] "
					   + "poses per ligand' value.");
		}
	}
	
	/**
	 * The settings passed to the last loadSettingsFrom call. saveSettingsTo copies them into the
	 * output first, so keys this dialog never writes are carried over.
	 */
	private NodeSettingsRO _settings = null; 
	private DataTableSpec[] _specs = null;
	
	/**
	 * Fills the widgets in a fixed order. First come the stored constraint arrays and the column
	 * choices from the input specs. Then every other widget is set from its key. The constraint
	 * rows are then rebuilt, with the stored ones kept only if they name the same constraints as
	 * the receptor column. Last, enable states that setting values does not trigger are
	 * re-applied.
	 */
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings,
			DataTableSpec[] specs) throws NotConfigurableException {
		_settings = settings;
		_specs = specs;
        try {
        	
        	// getStringArray and getBooleanArray throw InvalidSettingsException when a key is
        	// missing. The catch at the end turns that into NotConfigurableException, so the
        	// dialog cannot open without these keys.
        	m_glideConstraints = settings.getStringArray(GlideLigandDockingNewNodeModel.CFG_GLIDE_CONSTRAINTS);
        	m_glideConstraints_type = settings.getStringArray(GlideLigandDockingNewNodeModel.CFG_GLIDE_CONSTRAINTS_TYPE);
        	m_glideConstraints_feature = settings.getStringArray(GlideLigandDockingNewNodeModel.CFG_GLIDE_CONSTRAINTS_FEATURE);
        	m_glideConstraints_details = settings.getStringArray(GlideLigandDockingNewNodeModel.CFG_GLIDE_CONSTRAINTS_DETAILS);
        	m_glideConstraints_isSet = settings.getBooleanArray(GlideLigandDockingNewNodeModel.CFG_GLIDE_CONSTRAINTS_BITS);
        	m_glideConstraints_isEnabled = settings.getBooleanArray(GlideLigandDockingNewNodeModel.CFG_GLIDE_CONSTRAINTS_ENABLED);
        	// Rows are cleared before any other widget changes. Listeners fired during loading
        	// then never see rows that belong to an old state of the arrays.
        	while( glideConstraints_tableModel.getRowCount() > 0 ) {
        		glideConstraints_tableModel.removeRow(0);
        	}
        	
        	// Without stored features the stored names are dropped too. This forces the constraint
        	// rows to be rebuilt from the receptor column further down.
        	if (m_glideConstraints_feature == null) {
        		m_glideConstraints = null;
        	}

        	// Placeholder name used when no column name is stored. If it matches no column, the
        	// last compatible column is chosen instead.
        	String selColName_columnName1 = "** Unknown column **";
        	{
        		try {
        			selColName_columnName1 = settings.getString(GlideLigandDockingNewNodeModel.CFG_COLUMN_NAME_1);
        		} catch (Exception e) {
        		}

        		// now check the items available in the comboBox
        		m_columnName1_ComboBox.removeAllItems();
        		// The first input port holds the receptor grid table. With no specs, the combo box
        		// stays empty.
        		DataColumnSpec selectMe_columnName = null;
        		DataTableSpec spec_columnName = (specs.length > 0) ? specs[0] : null; 
        		
        		// Filled by NodeUtils with the value classes named in the model's allowed input
        		// types for this port.
        		Class[] m_filterClasses_columnName = new Class[GlideLigandDockingNewNodeModel.m_allowedInputTypes_1.length];
        		NodeUtils.convertStringToValueClassArray(GlideLigandDockingNewNodeModel.m_allowedInputTypes_1,
        				m_filterClasses_columnName);
        		for (int c = 0; (spec_columnName != null) && c < spec_columnName.getNumColumns(); 
        		c++) {
        			DataColumnSpec current = spec_columnName.getColumnSpec(c);
        			DataType type = current.getType();

        			// if this one is compatible with at least one of
        			// the required filter classes
        			// add it to the comboBox and continue with outer loop

        			for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
        				// A column is accepted on its first matching class and then the inner loop
        				// stops, so each column appears once. For StringValue the column's
        				// preferred value class must be exactly StringValue. Any other class only
        				// needs type compatibility.
        				boolean isCompatibleCol = false;
        				// if we want to check with StringValue we must add preferred value
        				// class to the comboBox

        				if (cl.equals(StringValue.class)) {
        					if (type.getPreferredValueClass().equals(cl)) {
        						isCompatibleCol = true;
        					}
        				} else {
        					// otherwise a compatible DataCell is ok
        					if (type.isCompatible(cl)) {
        						isCompatibleCol = true;
        					}
        				}

        				// If several compatible columns carry the stored name, the last one
        				// scanned wins.
        				if (isCompatibleCol) {
        					m_columnName1_ComboBox.addItem(current);
        					if (current.getName().equals(selColName_columnName1)) {
        						selectMe_columnName = current;
        					}

        					break;
        				}
        			}
        		}

        		// Example: compatible columns "A" and "B" with the stored name "C" select "B". Its
        		// name replaces the placeholder, so the constraint lookup further down uses a real
        		// column.
        		if (selectMe_columnName != null) {
        			m_columnName1_ComboBox.setSelectedItem(selectMe_columnName);
        		} else {
        			// if nothing found use last added element
        			int size = m_columnName1_ComboBox.getItemCount();

        			// If no column is compatible, the name stays the placeholder. The lookup below
        			// then finds no column, and the constraint names from the previous load are
        			// kept.
        			if (size > 0) {
        				m_columnName1_ComboBox.setSelectedIndex(size - 1);
        				selColName_columnName1 = ((DataColumnSpec) m_columnName1_ComboBox.getItemAt(
        						size - 1)).getName();
        			}
        		}
        	}

         	{
        		// Same selection rules as above, applied to the ligand column of the second input
        		// port.
        		String selColName_columnName2 = "** Unknown column **";
        		try {
        			selColName_columnName2 = settings.getString(GlideLigandDockingNewNodeModel.CFG_COLUMN_NAME_2);
        		} catch (Exception e) {
        		}

        		// now check the items available in the comboBox
        		m_columnName2_ComboBox.removeAllItems();
        		DataColumnSpec selectMe_columnName = null;
        		DataTableSpec spec_columnName = (specs.length > 0) ? specs[1] : null; 
        		
        		Class[] m_filterClasses_columnName = new Class[GlideLigandDockingNewNodeModel.m_allowedInputTypes_2.length];
        		NodeUtils.convertStringToValueClassArray(GlideLigandDockingNewNodeModel.m_allowedInputTypes_2,
        				m_filterClasses_columnName);
        		for (int c = 0; (spec_columnName != null) && c < spec_columnName.getNumColumns(); 
        		c++) {
        			DataColumnSpec current = spec_columnName.getColumnSpec(c);
        			DataType type = current.getType();

        			// if this one is compatible with at least one of
        			// the required filter classes
        			// add it to the comboBox and continue with outer loop

        			for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
        				boolean isCompatibleCol = false;
        				// if we want to check with StringValue we must add preferred value
        				// class to the comboBox

        				if (cl.equals(StringValue.class)) {
        					if (type.getPreferredValueClass().equals(cl)) {
        						isCompatibleCol = true;
        					}
        				} else {
        					// otherwise a compatible DataCell is ok
        					if (type.isCompatible(cl)) {
        						isCompatibleCol = true;
        					}
        				}

        				if (isCompatibleCol) {
        					m_columnName2_ComboBox.addItem(current);
        					if (current.getName().equals(selColName_columnName2)) {
        						selectMe_columnName = current;
        					}

        					break;
        				}
        			}
        		}

        		if (selectMe_columnName != null) {
        			m_columnName2_ComboBox.setSelectedItem(selectMe_columnName);
        		} else {
        			// if nothing found use last added element
        			int size = m_columnName2_ComboBox.getItemCount();

        			if (size > 0) {
        				m_columnName2_ComboBox.setSelectedIndex(size - 1);
        				selColName_columnName2 = ((DataColumnSpec) m_columnName2_ComboBox.getItemAt(
        						size - 1)).getName();
        			}
        		}
        	}

            {
                // The output column settings use literal keys that must match those written in
                // saveSettingsTo.
                m_outputColumnPanel.m_outputColStruct_ComboBox.setSelectedItem(
                        settings.getString("output_column_struct"));
            }

            {
                String output_type = settings.getString("output_type");
                m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem(output_type);
            }

            {
                boolean use_name = settings.getBoolean("use_output_column_name");
                m_outputColumnPanel.m_useOutput_ColumnName.setSelected(use_name);

                m_outputColumnPanel.m_output_ColumnName.setText(settings.getString(
                        "output_column_name"));
                m_outputColumnPanel.m_output_ColumnName.setEnabled(use_name);

                // Without a user-chosen name, the name field shows the default column name of the
                // stored output type instead of the stored name.
                if (!use_name) {
                    String output_type = settings.getString("output_type");
                    m_outputColumnPanel.m_output_ColumnName.setText(TypeObject.get(output_type)
                                    .getDefaultColumnName());
                }
            }

            {
                m_outputColumnPanel.m_extractPropsComboBox.setSelectedItem(settings.getString(
                        "output_extract_properties"));

            }     
            
            {
            	m_addOriginColumns.setSelected( settings.getBoolean(GlideLigandDockingNewNodeModel.CFG_ADD_ORIGIN_COLUMNS ));
            }
            
            {
            	// setSelectedItem fires the precision combo box's action listener, so the
            	// precision rules run here. They may clear the XP descriptor box and move the
            	// sampling selection before those two values are loaded below.
            	m_precision_ComboBox.setSelectedItem( settings.getString(GlideLigandDockingNewNodeModel.CFG_PRECISION ));
            }
            
            {
            	// The stored sampling choice is loaded after precision, so it overrides any reset
            	// made by the precision listener.
            	m_ligandSampling_ComboBox.setSelectedItem( settings.getString( GlideLigandDockingNewNodeModel.CFG_LIGAND_SAMPLING ));
            }
            
            {
            	m_sampleNInversions.setSelected( settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_SAMPLE_N_INVERSIONS ) );
            }
            
            {
            	m_sampleRings.setSelected( settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_SAMPLE_RINGS ) );
            }
            
            {
            	m_includeInputRings.setSelected( settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_INCLUDE_INPUT_RINGS ) );
            }
            
            {
            	m_amideOffKey_ComboBox.setSelectedItem( settings.getString( GlideLigandDockingNewNodeModel.CFG_AMIDEOFF_KEY ) );
            }
            {
				// XP descriptor writing
				m_writeXPDesc.setSelected( settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_WRITE_XP_DESC) );
			}
			
			{
				// Firing the job-count listeners updates m_njobs from the stored host while the
				// override is still in its old state. The stored subjob text and flag loaded
				// below, together with the check after them, then set the final value.
				m_hostname_multiChooserPanel.setFromHostString(settings.getString("hostname"), GlideLigandDockingNewNodeModel.logger);
				m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();
			}
			
			{
				// The advanced docking values go straight into the stored fields. The advanced
				// dialog copies them into its temporary fields when it opens.
				m_keepPoses.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_KEEP_POSES ) );
			}
			
			{
				m_scoringCutoff.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_SCORING_CUTOFF ) );
			}
			
			{
				m_keepBest.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_KEEP_BEST ) );
			}
			
			{ 
				m_dielectric.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_DIELECTRIC ) );
			}
			
			{
				m_maxIterations.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_MAX_ITERATIONS ) );
			}
			
			{
				m_maxAtoms.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_MAX_ATOMS ) );
			}
			
			{
				m_useInputPartialCharges.setSelected( settings.getBoolean ( 
						GlideLigandDockingNewNodeModel.CFG_USE_INPUT_PARTIAL_CHARGES ) );
			}
			
			{
				m_maxRotBonds.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_MAX_ROT_BONDS ) );
			}
			
			{
				m_lvdw.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_LVDW ) );
			}
			
			{
				m_ligCCut.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_LIG_CCUT ) );
			}
			
			{
				m_cvCutoff.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_CV_CUTOFF ) );
			}
			
			{
				m_poseRMSD.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_POSE_RMSD ) );
			}
			
			{
				m_poseDisplacement.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_POSE_DISPLACEMENT ));
			}
			
			{
				m_strainGSThresh.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_STRAIN_GSTHRESH ));
			}
			
			{
				m_strainGSFactor.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_STRAIN_GSFACTOR ));
			}
			
			{
				// Both pose output buttons share a ButtonGroup, and a false value cannot clear a
				// selected button in a group. The button loaded as true ends up selected.
				m_poseOuttype_pv.setSelected(settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_POSE_OUTTYPE_PV ) );
			}
			
			{
				m_poseOuttype_lig.setSelected(settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_POSE_OUTTYPE_LIG ));
			}
			
			{
				m_nreport.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_NREPORT ) );
			}
			
			{
				m_posePerLigand.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_POSE_PER_LIGAND ) );
			}
			
			{
				// A changed selection fires the post-dock change listener, which enables or
				// disables the pose count field, its label and the strain box to match.
				m_postDock.setSelected( settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_POST_DOCK ) );
			}
			
			{
				m_writeReport.setSelected( settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_WRITE_REPORT ) );
			}
			
			{
				m_postdockNpose.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_POSTDOCK_NPOSE) );
			}
			
			{
				m_postdockStrain.setSelected( settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_POSTDOCK_STRAIN ) );
			}
			
			{
				// setSelected does not fire this checkbox's action listener. The radius field's
				// enabled state is corrected at the end of this method.
				m_writeResInteraction.setSelected( settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_WRITE_RES_INTERACTION) );
			}
			
			{
				m_radiusResInteraction.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_RADIUS_RES_INTERACTION ));
			}
			
			{
				// The stored subjob text is applied first; the override check below decides
				// whether it is kept.
				m_njobs.setText(  settings.getString( GlideLigandDockingNewNodeModel.CFG_NJOBS) );
			}
			
			{
				m_njobsHasBeenSet.setSelected( settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_NJOBS_HAS_BEEN_SET ) );
			}
			
			{
				// The match buttons share a ButtonGroup, so a stored false cannot deselect the
				// button already chosen. For example, stored values false/true end with At least
				// selected.
				m_matchAll.setSelected(settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_MATCH_ALL ) );
			}
			
			{
				m_matchAtLeast.setSelected(settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_MATCH_AT_LEAST ) );
			}
			
			{
				m_matchAtLeastValue.setText( settings.getString( GlideLigandDockingNewNodeModel.CFG_MATCH_AT_LEAST_VALUE ) );
			}
			
			{
				m_force.setSelected( settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_FORCE ) );
			}
			
			{
				m_epikStatePenalties.setSelected( settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_EPIK_STATE_PENALTIES ));
			}

			{
				m_forcePlanar.setSelected( settings.getBoolean( GlideLigandDockingNewNodeModel.CFG_FORCE_PLANAR) );
			}
			
			// The stored subjob count is kept only when the override is on and the text is not
			// blank. Otherwise the field shows the host chooser's job count.
			m_njobs.setEditable(m_njobsHasBeenSet.isSelected());
			if ( !m_njobsHasBeenSet.isSelected() || m_njobs.getText().trim().length() == 0 ) {
			    m_njobs.setText( String.valueOf(m_hostname_multiChooserPanel.getNumberOfJobsNE()) );
			}
			
			/*
			 * Begin by potential constraints and constraint types which are
			 * part of the receptor maps that have been fed into the node.
			 */
			String propertyHolder = null;
        	// Constraint names and types are read from the receptor column's properties. The names
        	// come from the key glide_constraints and the types from glide_constraint_types.
        	Vector<String> constraints = new Vector<String>();
        	Vector<String> constraintTypes = new Vector<String>();
			DataColumnSpec dcs = null;
			// The column is looked up by the name chosen above, so an unknown name leaves dcs null
			// and skips this step.
			if (selColName_columnName1 != null && selColName_columnName1.length() > 0 && specs[0] != null) {
				dcs = specs[0].getColumnSpec(selColName_columnName1);
			}
			if (dcs != null) {
				DataColumnProperties dcp = dcs.getProperties();
				
				// first the constraints
				propertyHolder = dcp.getProperty("glide_constraints");
				if ( propertyHolder != null ) {
					// Values are separated by tabs. Example: "c1\tc2" gives the names c1 and c2.
					// StringTokenizer drops empty tokens, so two tabs in a row do not create an
					// empty constraint.
					StringTokenizer st = new StringTokenizer( propertyHolder , "\t" );
				
					while( st.hasMoreElements() ) {
						constraints.add( (String)st.nextElement() );
				    }
				}
				
				// then the constraint types
				propertyHolder = dcp.getProperty("glide_constraint_types");
				if ( propertyHolder != null ) {
					StringTokenizer st = new StringTokenizer( propertyHolder , "\t" );
					while( st.hasMoreElements() ) {
						constraintTypes.add( (String)st.nextElement() );
					}
				}
				// Only set when the column is found. Otherwise the arrays from a previous
				// load remain in place.
				m_glideConstraints_current = constraints.toArray(new String[0]);
				// Names and types are stored as separate arrays, and the row rebuild below takes
				// its row count from the types array.
				m_glideConstraints_current_type = constraintTypes.toArray(new String[0]);
			}
			
			// Compare constraints with current constraints, if all are not the same then don't use
			// stored constraints
			boolean currentIsSame = true;
			// The stored and current names are compared as sets of equal length, so order does not
			// matter. Example: stored [a, b] and current [b, a] count as the same. Stored [a, a]
			// and current [a, b] differ because b is missing. If either array is null, the stored
			// rows are kept as they are.
			if ( m_glideConstraints != null && m_glideConstraints_current != null ) {
				if ( m_glideConstraints.length == m_glideConstraints_current.length ) {
					HashSet<String> glideConstraints_hs = new HashSet<String>();
					for ( int r = 0 ; r < m_glideConstraints.length ; r++ ) {
						glideConstraints_hs.add(m_glideConstraints[r]);
					}
					for ( int r = 0 ; r < m_glideConstraints_current.length ; r++ ) {
						if ( !glideConstraints_hs.contains( m_glideConstraints_current[r] ) ) {
							currentIsSame = false;
							break;
						}
					}
				} else {
					currentIsSame = false;
				}
			}
			
			// Rows are rebuilt only when the receptor column supplied types and the stored names
			// are missing or differ. When the names match, the stored details and Use flags
			// survive a reload.
			if ( m_glideConstraints_current_type != null ) {
				if (m_glideConstraints == null || !currentIsSame ) {
					m_glideConstraints = m_glideConstraints_current;
					m_glideConstraints_type = new String[m_glideConstraints_current_type.length];
					m_glideConstraints_feature = new String[m_glideConstraints_current_type.length];
					for ( int c = 0 ; c < m_glideConstraints_current_type.length ; c++ ) {
						// Splits the receptor constraint type on whitespace. If the first token is
						// exactly "H-bond" (case-sensitive), the remaining tokens are joined with
						// single spaces to form the ligand feature. For any other first
						// token, all tokens are joined back with single spaces to form the type
						// and the feature stays empty. Example: "H-bond donor" gives type "H-bond"
						// and feature "donor". "Metal   coordination" gives type "Metal
						// coordination".
						StringTokenizer st_t = new StringTokenizer( m_glideConstraints_current_type[c] );
						// Example trace: "H-bond charged acceptor" gives the type "H-bond" and the
						// feature "charged acceptor", which is shown as "Charged Acceptor" below.
						String type = "";
						String feature = "";
						
						// get type and feature
						if ( st_t.hasMoreTokens() ) {
							type = st_t.nextToken();
							// for H-bond constraints the remaining tokens are the ligand feature
							if ( !type.equals("H-bond") ) {
								while( st_t.hasMoreTokens() ) {
									type += " " + st_t.nextToken();
								}
							} else {
								while ( st_t.hasMoreTokens() ) {
									feature += ( feature.length() > 0 ? " " : "" ) + st_t.nextToken();
								}								
							}
						}
						
						// Some types imply a feature. A hydrophobic type with no feature becomes
						// hydrophobic, and metal or metal coordination types become acceptor. Both
						// type checks ignore case.
						if( type.toLowerCase().equals("hydrophobic") && feature.equals("") ) {
							feature = "hydrophobic";
						} else if ( type.toLowerCase().equals("metal") 
								|| type.toLowerCase().equals("metal coordination") ) {
							feature = "acceptor";
						}
						
						// A bare "H-bond" with nothing after it, or any other type, gets an empty
						// feature here and becomes Custom.
						if ( feature.equals("") ) {
							feature = "Custom";
						}
						// Known features are matched in lower case and shown with capitalised
						// words. Everything else, including an explicit "Custom", ends up as
						// "Custom", which the details editor and saveSettingsTo treat specially.
						feature = feature.toLowerCase();
						if ( feature.equals("acceptor") ) {
							feature = "Acceptor";
						} else if ( feature.equals("charged acceptor") ) {
							feature = "Charged Acceptor";
						} else if ( feature.equals("neutral acceptor" ) ) {
							feature = "Neutral Acceptor";
						} else if ( feature.equals("donor") ) {
							feature = "Donor";
						} else if ( feature.equals( "hydrophobic" ) ) {
							feature = "Hydrophobic";
						} else {
							feature = "Custom";
						}
						
						m_glideConstraints_type[c] = type;
						m_glideConstraints_feature[c] = feature;
					}
					
					// Rebuilt rows start with empty details, the Use box unchecked and the row
					// enabled. Enabled flags are recomputed from the type when the rows are added
					// below.
					m_glideConstraints_details = new String[m_glideConstraints.length];
					m_glideConstraints_isSet = new boolean[m_glideConstraints.length];
					m_glideConstraints_isEnabled = new boolean[m_glideConstraints.length];
					Arrays.fill( m_glideConstraints_isEnabled, true );
					Arrays.fill( m_glideConstraints_details, "" );
				}
			}
        	
        	// The rows are cleared again because listeners fired by the widget updates above may
        	// have run since the first clear.
        	while( glideConstraints_tableModel.getRowCount() > 0 ) {
        		glideConstraints_tableModel.removeRow(0);
        	}
        	
        	if( m_glideConstraints != null ) {
	        	for ( int r = 0 ; r < m_glideConstraints.length ; r++ ) {
	        		// The Use flag is boxed into a Boolean so the model reports Boolean for column
	        		// 0 and the checkbox renderer is used.
	        		Boolean bool = m_glideConstraints_isSet[r];
	        		glideConstraints_tableModel.addRow(new Object[] { 
	    					bool,
	    					m_glideConstraints[r],
	    					m_glideConstraints_type[r],
	    					m_glideConstraints_feature[r],
	    					m_glideConstraints_details[r]
	    			});
	    			// The enabled flag is recomputed from the type on every load, replacing the
	    			// stored value. Types starting with h-bond, metal or positional, compared in
	    			// lower case, are enabled. Others, such as Hydrophobic, are disabled. Their
	    			// Use box cannot be edited but keeps its stored value.
	    			if ( !( m_glideConstraints_type[r].toLowerCase().startsWith("h-bond") 
	    					|| m_glideConstraints_type[r].toLowerCase().startsWith("metal") 
	    					|| m_glideConstraints_type[r].toLowerCase().startsWith("positional") ) ) {
	    				m_glideConstraints_isEnabled[r] = false;
	    			} else {
	    				m_glideConstraints_isEnabled[r] = true;
	    			}
	        	}
        	}

            /*
             * the actions of testing for the state of different button options
             * although must be invoked by the GUI, but because the
             * configure method isn't automatically 'refreshed' when we are
             * loading node settings to the GUI visual elements, we need to do this
             * for safety reasons, after all GUI elements are updated, again
             * test if they are in correct a "visual" state (especially enabled/
             * disabled states).
             */
    		if (m_ligandSampling_ComboBox.getSelectedItem().toString().equals(
    				GlideLigandDockingNewNodeModel.LigandSampling_Flexible)) {
    			// Only Flexible enables sample rings and the amide option here, matching the
    			// sampling listener for the controls it sets.
    			m_sampleRings.setEnabled(true);
    			m_amideOffKey_ComboBox.setEnabled(true);
    		} else {
				m_sampleRings.setEnabled(false);
				m_amideOffKey_ComboBox.setEnabled(false);
    		}
			
    		// Setting the stored XP descriptor value may have re-selected it under a non-XP
    		// precision. This check clears and disables it again.
    		if ( m_precision_ComboBox.getSelectedItem().toString().equals(GlideLigandDockingNewNodeModel.Precision_XP )) {
    			m_writeXPDesc.setEnabled(true);
    		} else {
    			m_writeXPDesc.setSelected(false);
    			m_writeXPDesc.setEnabled(false);
    		}
            
    		// for correct enabling of the per-residue interaction radius
    		if( !m_writeResInteraction.isSelected() ) {
    			// This handles the case the action listener cannot see during loading: an
    			// unchecked box must disable the radius field and its label.
    			m_radiusResInteraction.setEnabled(false);
    			m_radiusResInteraction_label.setEnabled(false);
    		}
    		
    		// if the selected item is "Score Inplace", disable the Constraints tab
    		if ( m_ligandSampling_ComboBox.getSelectedItem().toString().equals( 
    				GlideLigandDockingNewNodeModel.LigandSampling_ScoreInPlace ) ) {
    			// The Constraints tab component is disabled for Score in place and enabled
    			// otherwise. This goes with the table greying done by the sampling listener.
    			super.getTab("Constraints").setEnabled(false);					
    		} else {
    			super.getTab("Constraints").setEnabled(true);
    		}
    		
        } catch (InvalidSettingsException ex) {
            // The message of the settings error is kept, so the reason is shown when the dialog
            // cannot be configured.
            throw new NotConfigurableException(ex.getMessage());
        }
	}

	/**
	 * Copies the loaded settings first, then checks the atom and rotatable-bond limits and the
	 * Custom rows. After that it writes every value, and the At least count is checked last. Any
	 * InvalidSettingsException stops the save with its message.
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
	    // Without a previous load, only the keys written below are present.
	    if(_settings != null) {
	      // make a backup of the existing settings
	      _settings.copyTo(settings);
	    }
	    
		// Both range checks run before throwing, so the user sees every failing limit at once.
		// Example: rotatable bonds "60" and atoms "abc" give both messages, separated by the
		// system line separator.
		boolean throwException = false;
		String exceptionString = "";
		int val = -1;
		try {
			val = java.lang.Integer.valueOf( m_maxRotBonds.getText() );
		} catch ( Exception e ) { }
		// An empty or non-integer field leaves val at -1, which fails the range check.
		if( val < 0 || val > 50 ) {
			exceptionString = "Maximum number of rotatable bonds must be between 0 and 50" +
					System.getProperty("line.separator");
			throwException = true;
		}
		
		val = -1;
		try {
			val = java.lang.Integer.valueOf( m_maxAtoms.getText() );
		} catch ( Exception e ) { }
		if( val < 0 || val > 300 ) {
			exceptionString += "Maximum number of atoms must be between 0 and 300" + 
					System.getProperty("line.separator");
			throwException = true;
		}
		
		if( throwException ) {
			throw new InvalidSettingsException( exceptionString );
		}
		
		// The constraint arrays are rebuilt from the table model, so details entered in the editor
		// and ticked Use boxes are saved. The enabled flags are not rebuilt and keep the values
		// from the last load.
		m_glideConstraints = new String[glideConstraints_tableModel.getRowCount()];
	    m_glideConstraints_type = new String[glideConstraints_tableModel.getRowCount()];
	    m_glideConstraints_feature = new String[glideConstraints_tableModel.getRowCount()];
	    m_glideConstraints_details = new String[glideConstraints_tableModel.getRowCount()];
	    m_glideConstraints_isSet = new boolean[glideConstraints_tableModel.getRowCount()];
		for ( int i = 0 ; i < glideConstraints_tableModel.getRowCount() ; i++ ) {
			// The casts rely on column 0 holding a Boolean and columns 1 to 4 holding Strings, as
			// loadSettingsFrom and the details editor write them.
			Boolean use = (Boolean)glideConstraints_tableModel.getValueAt(i, 0);
			String cons = (String)glideConstraints_tableModel.getValueAt(i, 1);
			String consType = (String)glideConstraints_tableModel.getValueAt(i, 2);
			String consFeature = (String)glideConstraints_tableModel.getValueAt(i, 3);
			String consDetails = (String)glideConstraints_tableModel.getValueAt(i, 4);
			m_glideConstraints[i] = cons;
			m_glideConstraints_type[i] = consType;
			m_glideConstraints_isSet[i] = use;
			m_glideConstraints_feature[i] = consFeature;
			m_glideConstraints_details[i] = consDetails;
			
			// A used Custom row needs non-blank details. The message numbers rows from 1, so model
			// row 2 is reported as row 3.
			if ( use && consFeature.equals("Custom") 
					&& consDetails.trim().equals("") ) {
				throw new InvalidSettingsException( "Details for custom ligand feature in row " + ( i + 1 ) + " has not " +
						"been set." );
			}
		}
		
        // These keys must match the ones loadSettingsFrom reads at its start. A missing key there
        // makes the dialog unconfigurable.
        settings.addStringArray(GlideLigandDockingNewNodeModel.CFG_GLIDE_CONSTRAINTS, m_glideConstraints);
        settings.addStringArray(GlideLigandDockingNewNodeModel.CFG_GLIDE_CONSTRAINTS_TYPE, m_glideConstraints_type);
        settings.addStringArray(GlideLigandDockingNewNodeModel.CFG_GLIDE_CONSTRAINTS_FEATURE, m_glideConstraints_feature);
        settings.addStringArray(GlideLigandDockingNewNodeModel.CFG_GLIDE_CONSTRAINTS_DETAILS, m_glideConstraints_details);
        settings.addBooleanArray(GlideLigandDockingNewNodeModel.CFG_GLIDE_CONSTRAINTS_BITS, m_glideConstraints_isSet);
        settings.addBooleanArray(GlideLigandDockingNewNodeModel.CFG_GLIDE_CONSTRAINTS_ENABLED, m_glideConstraints_isEnabled);
        
        /*
         * Settings->
         * COLUMN NAME 1
         */
        try {
			// The name of the selected DataColumnSpec is saved. With nothing selected, toString
			// throws, and the catch leaves whatever value was copied from the loaded settings.
			Object columnName_setObject = null;
			columnName_setObject = m_columnName1_ComboBox.getSelectedItem();
			if (columnName_setObject instanceof DataColumnSpec) {
				settings
						.addString(
								GlideLigandDockingNewNodeModel.CFG_COLUMN_NAME_1,
								((DataColumnSpec) columnName_setObject)
										.getName());
			} else {
				// Used when the selected item is not a DataColumnSpec.
				settings.addString(
						GlideLigandDockingNewNodeModel.CFG_COLUMN_NAME_1,
						columnName_setObject.toString());
			}
        } catch (Exception e) {
        }
        
        /*
         * Ligands->(first sub-facet)
         */
        try {
			Object columnName_setObject = null;
			columnName_setObject = m_columnName2_ComboBox.getSelectedItem();
			if (columnName_setObject instanceof DataColumnSpec) {
				settings
						.addString(
								GlideLigandDockingNewNodeModel.CFG_COLUMN_NAME_2,
								((DataColumnSpec) columnName_setObject)
										.getName());
			} else {
				settings.addString(
						GlideLigandDockingNewNodeModel.CFG_COLUMN_NAME_2,
						columnName_setObject.toString());
			}
        } catch (Exception e) {
        }
        
		// OUTPUT
		settings.addString("output_column_struct",
			m_outputColumnPanel.m_outputColStruct_ComboBox.getSelectedItem().toString());
		
		// Literal keys shared with loadSettingsFrom; output_type also decides the default column
		// name shown when no custom name is used.
		settings.addString("output_type",
			m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem().toString());
		
		settings.addBoolean("use_output_column_name",
			m_outputColumnPanel.m_useOutput_ColumnName.isSelected());
			
		settings.addString("output_column_name",
			m_outputColumnPanel.m_output_ColumnName.getText());
		
		settings.addString("output_extract_properties",
			m_outputColumnPanel.m_extractPropsComboBox.getSelectedItem().toString());
	            
		/*
		 * Saving the values of the GlideLigandDockingNew dialog panel
		 */
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_PRECISION,
				m_precision_ComboBox.getSelectedItem().toString()
	    		);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_LIGAND_SAMPLING, 
				m_ligandSampling_ComboBox.getSelectedItem().toString()
	    		);
	    
	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_SAMPLE_N_INVERSIONS, 
	    		m_sampleNInversions.isSelected()
	    		);
	    
	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_SAMPLE_RINGS,
				m_sampleRings.isSelected()
				);
	    
	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_INCLUDE_INPUT_RINGS,
				m_includeInputRings.isSelected()
				);
	    
	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_ADD_ORIGIN_COLUMNS , 
				m_addOriginColumns.isSelected()
				);
	    
	    try {
			// If the editor text or selected item cannot be read, an empty string is saved under
			// the amide key instead.
			if ( m_amideOffKey_ComboBox.isEditable() ) {
				settings.addString(
					GlideLigandDockingNewNodeModel.CFG_AMIDEOFF_KEY, 
					m_amideOffKey_ComboBox.getEditor().getItem().toString()
				);
			} else {
				settings.addString(
					GlideLigandDockingNewNodeModel.CFG_AMIDEOFF_KEY, 
					m_amideOffKey_ComboBox.getSelectedItem().toString()
				);
			}
		} catch (Exception ex) {
			settings.addString(
					GlideLigandDockingNewNodeModel.CFG_AMIDEOFF_KEY,
					""
				);
		}
	    
	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_WRITE_XP_DESC,
	    		m_writeXPDesc.isSelected()
	    		);
	    
	    // The host string is later given back to setFromHostString by loadSettingsFrom.
	    settings.addString(
	    		"hostname", 
	    		m_hostname_multiChooserPanel.getHostString()
	    		);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_KEEP_POSES,
	 	    	m_keepPoses.getText()
	 	    	);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_SCORING_CUTOFF,
	    		m_scoringCutoff.getText()
	    		);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_KEEP_BEST,
	    		m_keepBest.getText()
	    		);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_DIELECTRIC,
	    		m_dielectric.getText()
	    		);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_MAX_ITERATIONS,
	    		m_maxIterations.getText()
	    		);
	    
	    settings.addString(
				GlideLigandDockingNewNodeModel.CFG_MAX_ATOMS,
				m_maxAtoms.getText()
				);
	    
	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_USE_INPUT_PARTIAL_CHARGES,
	    		m_useInputPartialCharges.isSelected()
	    		);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_MAX_ROT_BONDS,
				m_maxRotBonds.getText()
				);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_LVDW,
				m_lvdw.getText()
				);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_LIG_CCUT,
				m_ligCCut.getText()
				);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_CV_CUTOFF,
				m_cvCutoff.getText()
				);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_POSE_RMSD,
				m_poseRMSD.getText()
				);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_POSE_DISPLACEMENT,
				m_poseDisplacement.getText()
				);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_STRAIN_GSTHRESH,
				m_strainGSThresh.getText()
				);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_STRAIN_GSFACTOR,
				m_strainGSFactor.getText()
				);
	    
	    settings.addBoolean( 
	    		GlideLigandDockingNewNodeModel.CFG_POSE_OUTTYPE_PV,
				m_poseOuttype_pv.isSelected()
				);
	    
	    settings.addBoolean( 
	    		GlideLigandDockingNewNodeModel.CFG_POSE_OUTTYPE_LIG,
				m_poseOuttype_lig.isSelected()
				);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_NREPORT,
	    		m_nreport.getText()
	    		);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_POSE_PER_LIGAND, 
	    		m_posePerLigand.getText()
	    		);
	    
	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_POST_DOCK,
	    		m_postDock.isSelected()
	    		);
	    
	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_WRITE_REPORT,
	    		m_writeReport.isSelected()
	    		);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_POSTDOCK_NPOSE, 
	    		m_postdockNpose.getText()
	    		);
	    
	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_POSTDOCK_STRAIN,
				m_postdockStrain.isSelected()
				);
	    
	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_WRITE_RES_INTERACTION, 
				m_writeResInteraction.isSelected()
				);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_RADIUS_RES_INTERACTION,
				m_radiusResInteraction.getText()
				);
	    
	    // The subjob text is saved exactly as shown, together with the override flag that decides
	    // on reload whether it is kept.
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_NJOBS,
	    		m_njobs.getText()
	    		);
	    	
	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_NJOBS_HAS_BEEN_SET,
	    		m_njobsHasBeenSet.isSelected()
	    		);
	    
	    // Both match flags are saved separately. On reload the ButtonGroup keeps at most one of
	    // them selected.
	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_MATCH_ALL,
	    		m_matchAll.isSelected()
	    		);
	    
	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_MATCH_AT_LEAST,
				m_matchAtLeast.isSelected()
				);
	    
	    settings.addString(
	    		GlideLigandDockingNewNodeModel.CFG_MATCH_AT_LEAST_VALUE,
				m_matchAtLeastValue.getText()
				);
	    
	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_FORCE,
				m_force.isSelected()
				);

	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_EPIK_STATE_PENALTIES,
				m_epikStatePenalties.isSelected()
				);
	    
	    settings.addBoolean(
	    		GlideLigandDockingNewNodeModel.CFG_FORCE_PLANAR,
	    		m_forcePlanar.isSelected()
	    		);
	    
	    // Counts the rows whose Use box is ticked. The At least value is checked only when this
	    // count is positive and At least is selected.
	    int numCons = 0;
        for ( int i = 0 ; i < glideConstraints_tableModel.getRowCount() ; i++ ) {
        	Boolean use = (Boolean)glideConstraints_tableModel.getValueAt(i, 0);
        	if ( use ) {
        		numCons++;
        	}
        }
        int matchAtLeastValue = 1;
        if ( numCons > 0 ) {
        	// A non-integer entry or a value above the number of used constraints aborts the save.
        	// Example: with 2 constraints ticked, "3" fails and "2" passes.
        	if ( m_matchAtLeast.isSelected() ) {
        		try {
        			matchAtLeastValue = java.lang.Integer.valueOf(m_matchAtLeastValue.getText());
        		}
        		catch (Exception ex) {
                            throw new InvalidSettingsException( new StringBuilder("Matching"
                                        + " At Least constraints " )
                                        .append(
                                                "\"")
                                        .append(m_matchAtLeastValue.getText())
                                        .append(
                                                "\" is not set properly, using"
                                        + " number of constraints "
                                        + "as argument")
                                        .append("  " + "\"")
                                        .append(numCons)
                                        .append("\"")
                                        .toString());
                    }
        		// This runs after all keys were written, so the check only decides whether the
        		// save as a whole is accepted.
        		if ( matchAtLeastValue > numCons ) {
                            throw new InvalidSettingsException( new StringBuilder(
                                        "Matching At Least constraints \"")
                                        .append(m_matchAtLeastValue.getText())
                                .append("\" is more than number of constraints"
                                        + " selected \"")
                                        .append(numCons)
                                        .append("\"")
                                        .toString());
        		}
        	}
        }
	}
	

}
