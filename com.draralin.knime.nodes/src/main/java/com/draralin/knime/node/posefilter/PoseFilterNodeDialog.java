/*
 * Edits the settings of a KNIME pose filter node through one Swing tab. The constructor builds a
 * column chooser, text fields and checkboxes for contact, ring, aromatic and H-bond cutoffs, an
 * "all"/"any" selector and an editable criteria table whose rows pair a criterion type with a
 * receptor ASL expression. loadSettingsFrom fills these widgets from the settings keys named by
 * PoseFilterNodeModel constants and keeps the incoming settings and specs. saveSettingsTo copies
 * those kept settings, then writes every widget value back, and refuses a table that is empty or
 * has a row without an ASL. The widgets are fields shared by the constructor's listeners and both
 * methods, so the constructor must run first and loadSettingsFrom normally precedes
 * saveSettingsTo.
 */
package com.draralin.knime.node.posefilter;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.PoseCriteriaTypeCellEditor;
import com.draralin.knime.util.PoseCriteriaTypeCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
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
 * Every widget is a field so that the constructor's listeners, loadSettingsFrom and saveSettingsTo
 * read and write the same component instances.
 */
public class PoseFilterNodeDialog extends NodeDialogPane {
	
	/**
	 * Despite the name, this is the height in pixels of the vertical struts between the New,
	 * Delete and Delete All buttons.
	 */
	private static final int HORIZ_SPACE = 10;
	/**
	 * Caps the width of the must-match combo box, which is given a maximum size of PANEL_WIDTH by
	 * the label's height plus 6 pixels.
	 */
	private static final int PANEL_WIDTH = 500;
	private NodeDialogPane thisObj = this;
	
	// reset button
	public JButton m_resetButton = new JButton("Reset to defaults");

	// input specification
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	/**
	 * Holds DataColumnSpec objects, not strings; loadSettingsFrom fills it with only those input
	 * columns that are compatible with MaestroValue.
	 */
	private JComboBox m_columnName_ComboBox;

	// include input
	private JCheckBox m_includeInput;
	private JLabel includeInput_label;
	JPanel includeInput_panel;
	
	// ASL expression for defining ligand
	private JTextField m_aslExpression;
	private JLabel aslExpression_label;
	JPanel aslExpression_panel;

	// distance to consider a protein atom for a contact
	private JTextField m_distanceToConsider;
	private JLabel distanceToConsider_label;
	JPanel distanceToConsider_panel;

	// maximum distance to consider a protein atom for an atom-based criterion
	private JTextField m_contactMaxDistance;
	private JLabel contactMaxDistance_label;
	JPanel contactMaxDistance_panel;

	// maximum distance to consider a protein atom for a ring-based criterion
	private JTextField m_ringMaxDistance;
	private JLabel ringMaxDistance_label;
	JPanel ringMaxDistance_panel;

	// maximum distance to consider a protein atom for an aromatic-ring-based criterion
	private JTextField m_aromaticMaxDistance;
	private JLabel aromaticMaxDistance_label;
	JPanel aromaticMaxDistance_panel;

	// condition for all criteria
	private JComboBox m_mustMatch_ComboBox;
	private JLabel m_mustMatch_lab;
	
	// criteria
	String[] m_filterCriteria_criteria;
	String[] m_filterCriteria_asl;
	private JTable filterCriteria_table;
	/**
	 * Has three columns: 0 is the 1-based Id, 1 is the criterion type string and 2 is the receptor
	 * ASL string.
	 */
	private DefaultTableModel filterCriteria_tableModel;
	private JScrollPane filterCriteria_scrollPane;
	
	// consider only contacts in a ring
	private JCheckBox m_considerRing;
	private JLabel considerRing_label;
	JPanel considerRing_panel;
	
	// consider only contacts in an aromatic ring
	private JCheckBox m_considerAromatic;
	private JLabel considerAromatic_label;
	JPanel considerAromatic_panel;
	
	// consider only contacts with an H-bond
	private JCheckBox m_considerHbond;
	private JLabel considerHbond_label;
	JPanel considerHbond_panel;
	
	// H-bond distance and angle cutoffs
	private JTextField m_hbondDistCutoff;
	private JLabel hbondDistCutoff_label;
	JPanel hbondDistCutoff_panel;
	private JTextField m_hbondDonorAngleCutoff;
	private JLabel hbondDonorAngleCutoff_label;
	JPanel hbondDonorAngleCutoff_panel;
	private JTextField m_hbondAcceptorAngleCutoff;
	private JLabel hbondAcceptorAngleCutoff_label;
	JPanel hbondAcceptorAngleCutoff_panel;
	
	/**
	 * topPanel is the tab content and panel is the vertical box centred inside it by the resize
	 * listener in the constructor.
	 */
	JPanel topPanel = null;
	JPanel panel = null;
	/**
	 * These three flags steer the padding that the resize listener applies to topPanel;
	 * hasNoXBorder is set to true at the end of the constructor.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	String newline = System.getProperty("line.separator");
	
	
	/**
	 * Builds every widget and registers the "PoseFilter" tab; the fields stay empty until
	 * loadSettingsFrom or the reset button gives them values.
	 */
	protected PoseFilterNodeDialog(String title) {
		//set up topPanel, and subPanels
		topPanel = new JPanel();
		panel = new JPanel();
		// Centres panel inside topPanel by padding topPanel with an empty border equal to a
		// fraction of the spare space. Example: topPanel 800x600 and panel preferring 500x400 give
		// xdiff 300 and ydiff 200; with div 2 (not Windows) the top border is 100, the bottom 100
		// and each side 150, or 0 while hasNoXBorder is set.
		panel.addComponentListener(new ComponentAdapter() {
	      public void componentResized(ComponentEvent e)
	      {
	        Dimension ps = panel.getPreferredSize();
	        Dimension tps = topPanel.getSize();
	        int xdiff = tps.width - ps.width;
	        int ydiff = tps.height - ps.height;
	        // The spare space is divided by 4 on Windows and by 2 elsewhere, so Windows gets half
	        // as much padding.
	        int div = MAEFileUtils.isWindows ? 4 : 2;
	        int botBorder = 0;
	        if (hasBorderOnBottom)
	        {
	          // The bottom border is computed from the raw ydiff before it is zeroed below, so
	          // hasNoTopBorder removes only the top padding; Math.max keeps it at 0 when the panel
	          // is taller than topPanel.
	          botBorder = Math.max(ydiff, 0) / div;
	        }
	        // A negative difference means panel needs more room than topPanel has, so no padding
	        // is added on that axis.
	        if (hasNoTopBorder || ydiff < 0)
	        {
	          ydiff = 0;
	        }
	        if (xdiff < 0)
	        {
	          xdiff = 0;
	        }
	        if (hasNoXBorder)
	        {
	          topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
	        }
	        else
	        {
	          topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div,
	                                  botBorder, xdiff / div));
	        }
	      }
	    });
		// Starts with no padding; the listener replaces this border on the first resize.
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add(BorderLayout.CENTER,panel);
		
		// loadSettingsFrom looks up, re-adds and removes the tab by this same title, so the
		// strings must stay identical.
		super.addTab("PoseFilter", topPanel);
		// -----------
	
		// Pose column
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		m_columnName_ComboBox
				.setRenderer(new DataColumnSpecListCellRenderer());
		// The chooser may grow only between 100 and 200 pixels wide at a fixed 25-pixel height.
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);
				
		// Include input?
		includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		includeInput_label = new JLabel("Include Input");
		includeInput_panel.add(includeInput_label);
		m_includeInput = new JCheckBox();
		includeInput_panel.add(m_includeInput);

		// ASL expression for defining ligand
		aslExpression_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		aslExpression_label = new JLabel("ASL Expression");
		aslExpression_panel.add(aslExpression_label);
		m_aslExpression = new JTextField(15);
		aslExpression_panel.add(m_aslExpression);

		// Distance to consider a protein atom for a contact
		distanceToConsider_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		distanceToConsider_label = new JLabel("Distance to consider a contact");
		distanceToConsider_panel.add(distanceToConsider_label);
		m_distanceToConsider = new JTextField(15);
		distanceToConsider_panel.add(m_distanceToConsider);
		
		// Maximum distance to consider a protein atom for a contact
		contactMaxDistance_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		contactMaxDistance_label = new JLabel("Contact maximum distance:");
		contactMaxDistance_panel.add(contactMaxDistance_label);
		m_contactMaxDistance = new JTextField(15);
		contactMaxDistance_panel.add(m_contactMaxDistance);
		
		// Maximum distance to consider a protein atom for a contact in a ring
		ringMaxDistance_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		ringMaxDistance_label = new JLabel("Ring maximum distance:");
		ringMaxDistance_panel.add(ringMaxDistance_label);
		m_ringMaxDistance = new JTextField(15);
		ringMaxDistance_panel.add(m_ringMaxDistance);
		
		// Maximum distance to consider a protein atom for a contact in an aromatic ring
		aromaticMaxDistance_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		aromaticMaxDistance_label = new JLabel("Aromatic maximum distance:");
		aromaticMaxDistance_panel.add(aromaticMaxDistance_label);
		m_aromaticMaxDistance = new JTextField(15);
		aromaticMaxDistance_panel.add(m_aromaticMaxDistance);
				
		// (dropdown) button for whether to keep a ligand/pose: " any or all pose criteria 
		JPanel m_mustMatch_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_mustMatch_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box mustMatch_fileBox = Box.createHorizontalBox();
		 
		// editable combo box
        m_mustMatch_ComboBox = new JComboBox();
        m_mustMatch_ComboBox.setEditable(true);
        m_mustMatch_ComboBox.setToolTipText( "Enter a string or select from one" );
        JPanel mustMatch_stringChooserLabelBox = new JPanel( );
        mustMatch_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel mustMatch_fillP = new JPanel();
        mustMatch_stringChooserLabelBox.add(mustMatch_fillP);
        m_mustMatch_lab = new JLabel("Poses must match:");
        // Fixes the combo box height to the label's preferred height plus 6 pixels, so both share
        // one row.
        int cbHeight_mustMatch = m_mustMatch_lab.getPreferredSize().height + 6;
        m_mustMatch_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_mustMatch) );
        mustMatch_stringChooserLabelBox.add(m_mustMatch_lab);
	       
        JPanel mustMatch_flowBox = new JPanel(new FlowLayout());
        mustMatch_flowBox.add(mustMatch_stringChooserLabelBox);
        mustMatch_flowBox.add(m_mustMatch_ComboBox);
		mustMatch_fileBox.add(mustMatch_flowBox);
		m_mustMatch_panel.add(mustMatch_fileBox);

		m_mustMatch_ComboBox.addFocusListener(new FocusAdapter( )
                {
                    public void focusLost(FocusEvent e)
                    {
                    }
                });
        
        Component editor_mustMatch = m_mustMatch_ComboBox.getEditor().getEditorComponent();
        if (editor_mustMatch instanceof JTextComponent) {
            Document d = ((JTextComponent) editor_mustMatch).getDocument();
            d.addDocumentListener(new DocumentListener() {
                    public void changedUpdate(DocumentEvent e) { }
                    public void insertUpdate(DocumentEvent e) { }
                    public void removeUpdate(DocumentEvent e) { }
                });
        }

        
		// Filter settings panel
		JPanel filterCriteria_panel = new JPanel();
		filterCriteria_panel.setLayout(new BoxLayout(filterCriteria_panel,
				BoxLayout.X_AXIS));
		
		// column header tooltips
		String[] columnToolTips = { "Id", "Pose Criteria","Receptor ASL" };
		// JTable asks for each column's class to choose a renderer and editor; the class is taken
		// from the value in row 0, which is an Integer for Id and a String for the other two
		// columns as added by New and loadSettingsFrom.
		filterCriteria_tableModel = new DefaultTableModel() {
			public Class getColumnClass(int c) {
				return getValueAt(0, c).getClass();
			}
		};
		
		filterCriteria_tableModel.addColumn("Id");
		filterCriteria_tableModel.addColumn("Pose Criteria");
		filterCriteria_tableModel.addColumn("Receptor ASL");
		
		// table with header tooltips; only the Id column is read-only
		filterCriteria_table = new JTable(filterCriteria_tableModel) {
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
			
			// Only the Id column (index 0) is read-only; type and ASL cells can be edited in
			// place.
			public boolean isCellEditable(int row, int column) {
				if(column > 0) return true;
				return false;
				}
		};

		// The criterion type column gets its own renderer and editor, so type values are chosen
		// there, not typed as free text.
		filterCriteria_table.getColumnModel().getColumn(1).setCellRenderer(new PoseCriteriaTypeCellRenderer());
		filterCriteria_table.getColumnModel().getColumn(1).setCellEditor(new PoseCriteriaTypeCellEditor());

		filterCriteria_table.getColumnModel().getColumn(0).setPreferredWidth(20);
		filterCriteria_table.getColumnModel().getColumn(1).setPreferredWidth(100);
		// Selection is turned off here; row selection is turned back on further down so that
		// Delete can act on rows picked by the user.
		filterCriteria_table.setCellSelectionEnabled(false);
		filterCriteria_table.setColumnSelectionAllowed(false);
		filterCriteria_table.setRowSelectionAllowed(false);
		filterCriteria_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION); 

		
		filterCriteria_scrollPane = new JScrollPane(filterCriteria_table);
		filterCriteria_scrollPane.setMinimumSize(new Dimension(250, 155));
		filterCriteria_scrollPane.setPreferredSize(new Dimension(250, 155));
		JPanel filterCriteria_button_panel = new JPanel();
		filterCriteria_button_panel.setLayout(new BoxLayout(
				filterCriteria_button_panel, BoxLayout.Y_AXIS));
		JButton newButton = new JButton("New");
		JButton deleteButton = new JButton("Delete");
		JButton deleteAllButton = new JButton("Delete All");
		// Appends a row with Id one past the current count, type "hbond" and an empty ASL.
		// Example: with 2 rows the new row gets Id 3; saveSettingsTo refuses it until an ASL is
		// entered.
		newButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int numRows = filterCriteria_tableModel.getRowCount();
				filterCriteria_tableModel.addRow(new Object[] {(numRows+1),"hbond",""});
			}
		});

		// Removes the selected rows, then renumbers the Id column.
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] selIndx = filterCriteria_table.getSelectedRows();
				
	            if (selIndx.length > 0) {
	            	// getSelectedRows lists indices in ascending order, so removal runs from the
	            	// last index backwards; removing a lower row first would shift every later
	            	// index. Example: selection {1,3} removes row 3, then row 1.
	            	for (int i = selIndx.length-1; i >= 0; i--) {
	            		filterCriteria_tableModel.removeRow(selIndx[i]);
	            	}
	            }
				// Rewrites Ids as 1..n after removal. Example: rows with Ids 1,2,3 where row Id 2
				// is deleted become 1,2.
				for (int i = 0; i < filterCriteria_table.getRowCount(); i++) {
					filterCriteria_tableModel.setValueAt((i+1), i, 0);
				}
			}
		});

		// Removes row 0 until the model is empty; no renumbering is needed afterwards.
		deleteAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int numRows = filterCriteria_tableModel.getRowCount();
				while(numRows > 0) {
					filterCriteria_tableModel.removeRow(0);
					numRows = filterCriteria_tableModel.getRowCount();
				}
			}
		});

		// Row selection is enabled again, after the calls above disabled it, so getSelectedRows in
		// the Delete handler can return rows.
		filterCriteria_table.setRowSelectionAllowed(true);
		
		// Centres each button horizontally in the vertical BoxLayout column.
		newButton.setAlignmentX(0.5f);
		deleteButton.setAlignmentX(0.5f);
		deleteAllButton.setAlignmentX(0.5f);
		filterCriteria_button_panel.add(newButton);
		filterCriteria_button_panel.add(Box.createVerticalStrut(HORIZ_SPACE));
		filterCriteria_button_panel.add(deleteButton);
		filterCriteria_button_panel.add(Box.createVerticalStrut(HORIZ_SPACE));
		filterCriteria_button_panel.add(deleteAllButton);
		
		filterCriteria_panel.add(filterCriteria_scrollPane);
		filterCriteria_panel.add(filterCriteria_button_panel);
		
		// Consider only contacts in a ring?
		considerRing_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		considerRing_label = new JLabel("Consider only if contact is in a ring");
		considerRing_panel.add(considerRing_label);
		m_considerRing = new JCheckBox();
		considerRing_panel.add(m_considerRing);

		// Consider only contacts in an aromatic ring?
		considerAromatic_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		considerAromatic_label = new JLabel("Consider only if contact is in an aromatic ring");
		considerAromatic_panel.add(considerAromatic_label);
		m_considerAromatic = new JCheckBox();
		considerAromatic_panel.add(m_considerAromatic);
		
		// Consider only contacts with H-bond?
		considerHbond_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		considerHbond_label = new JLabel("Consider only if H-bond is present");
		considerHbond_panel.add(considerHbond_label);
		m_considerHbond = new JCheckBox();
		considerHbond_panel.add(m_considerHbond);

		// H-bond distance cutoff
		hbondDistCutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		hbondDistCutoff_label = new JLabel("Maximum hbond distance:");
		hbondDistCutoff_panel.add(hbondDistCutoff_label);
		m_hbondDistCutoff = new JTextField(15);
		hbondDistCutoff_panel.add(m_hbondDistCutoff);

		
		// H-bond donor angle cutoff
		hbondDonorAngleCutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		hbondDonorAngleCutoff_label = new JLabel("Minimum hbond donor angle:");
		hbondDonorAngleCutoff_panel.add(hbondDonorAngleCutoff_label);
		m_hbondDonorAngleCutoff = new JTextField(15);
		hbondDonorAngleCutoff_panel.add(m_hbondDonorAngleCutoff);
		
		// H-bond acceptor angle cutoff
		hbondAcceptorAngleCutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		hbondAcceptorAngleCutoff_label = new JLabel("Minimum hbond acceptor angle:");
		hbondAcceptorAngleCutoff_panel.add(hbondAcceptorAngleCutoff_label);
		m_hbondAcceptorAngleCutoff = new JTextField(15);
		hbondAcceptorAngleCutoff_panel.add(m_hbondAcceptorAngleCutoff);
		
		// Narrows the numeric fields to 6 columns, overriding the width of 15 given when they were
		// created.
		m_distanceToConsider.setColumns(6);
		m_hbondDistCutoff.setColumns(6);
		m_hbondDonorAngleCutoff.setColumns(6);
		m_hbondAcceptorAngleCutoff.setColumns(6);
		m_contactMaxDistance.setColumns(6);
		m_ringMaxDistance.setColumns(6);
		m_aromaticMaxDistance.setColumns(6);
		// With editing off, the "all"/"any" items added below are the only choices offered in the
		// list.
		m_mustMatch_ComboBox.setEditable(false);

		// Main panel for pose filter criteria
		Border border;
		// The first titled section groups the must-match selector with the criteria table and its
		// buttons.
		border = BorderFactory.createTitledBorder(" Filter criteria ");
		JPanel filterCriteriaPanel = new JPanel();
		filterCriteriaPanel.setBorder(border);
		filterCriteriaPanel.setLayout(new BoxLayout(filterCriteriaPanel, BoxLayout.Y_AXIS));
		filterCriteriaPanel.add(m_mustMatch_panel);
		filterCriteriaPanel.add(filterCriteria_panel);
		panel.add(filterCriteriaPanel);

		// The second titled section holds the three H-bond cutoff fields and the Strict, Reset and
		// Options buttons.
		border = BorderFactory.createTitledBorder(" Criteria parameters ");
		JPanel criteriaPanel = new JPanel();
		criteriaPanel.setLayout(new BoxLayout(criteriaPanel, BoxLayout.Y_AXIS));
		criteriaPanel.setBorder(border);
		criteriaPanel.add(hbondDistCutoff_panel);
		criteriaPanel.add(hbondDonorAngleCutoff_panel);
		criteriaPanel.add(hbondAcceptorAngleCutoff_panel);

		final JPanel criteriaButtonsPanel = new JPanel( new FlowLayout( ) );
		
		// Strict keeps the 2.5 distance but raises the minimum donor and acceptor angles to 120.0
		// and 90.0.
		JButton strictButton = new JButton("Strict");
		strictButton.addActionListener( new ActionListener( )
        {
            public void actionPerformed( final ActionEvent e )
            {
            	m_hbondDistCutoff.setText("2.5");
            	m_hbondDonorAngleCutoff.setText("120.0");
            	m_hbondAcceptorAngleCutoff.setText("90.0");
            }
		 });
		criteriaButtonsPanel.add(strictButton);
		JButton resetButton = new JButton("Reset");
		criteriaButtonsPanel.add(resetButton);
		// Restores the H-bond cutoffs to 2.5, 90.0 and 60.0, the same values the main reset button
		// applies.
		resetButton.addActionListener( new ActionListener( )
        {
            public void actionPerformed( final ActionEvent e )
            {
            	m_hbondDistCutoff.setText("2.5");
            	m_hbondDonorAngleCutoff.setText("90.0");
            	m_hbondAcceptorAngleCutoff.setText("60.0");
            }
		 });
		criteriaButtonsPanel.add(resetButton);
		
		JButton optionsButton = new JButton("Options...");
		// Opens a modal dialog showing the contact, ring and aromatic distance panels; the same
		// field instances are placed there, so values typed in the dialog are the ones
		// saveSettingsTo later reads.
		optionsButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// modal popup with the distance cutoffs for contacts, rings and aromatic rings
				final JDialog criteriaOptionsDialog = new JDialog((Frame)null, "Pose Filter - Criteria Options", true);
				JPanel cp = new JPanel();
				cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));

				cp.add(contactMaxDistance_panel);
				cp.add(ringMaxDistance_panel);
				cp.add(aromaticMaxDistance_panel);

				JButton okButton = new JButton("OK");
				okButton.addActionListener( new ActionListener( )
	            {
	                public void actionPerformed( final ActionEvent e )
	                {
	                	// Hiding the dialog ends the blocking setVisible(true) call in the
	                	// enclosing handler.
	                	criteriaOptionsDialog.setVisible(false);
	                }
			 });
				cp.add(okButton);
				
				criteriaOptionsDialog.setContentPane(cp);
				criteriaOptionsDialog.setPreferredSize(new Dimension(300, 150) );
				criteriaOptionsDialog.setMinimumSize(new Dimension(100, 75) );
				cp.setPreferredSize(new Dimension(300, 150) );
				cp.setMinimumSize(new Dimension(100, 75) );
				criteriaOptionsDialog.setSize(300,150);
				criteriaOptionsDialog.setVisible(true);
				// Runs only after OK or closing the window has hidden the dialog, then frees the
				// dialog's native resources.
				criteriaOptionsDialog.dispose();
			}
		});
		criteriaButtonsPanel.add(optionsButton);

		criteriaPanel.add(criteriaButtonsPanel);		
		panel.add(criteriaPanel);
		
		// Stops the resize listener from adding left and right padding.
		hasNoXBorder = true;
		// These two strings are the values stored under CFG_MUST_MATCH; loadSettingsFrom selects
		// whichever one is stored.
		m_mustMatch_ComboBox.addItem("all");
		m_mustMatch_ComboBox.addItem("any");
				
		//add reset button
		m_resetButton.addActionListener( new ActionListener( )
        {
            public void actionPerformed( final ActionEvent e )
            {
            	m_includeInput.setSelected(true);
            	m_aslExpression.setText("");
            	m_distanceToConsider.setText("3.0");
            	m_contactMaxDistance.setText("5.0");
            	m_ringMaxDistance.setText("5.0");
            	m_aromaticMaxDistance.setText("5.0");
            	m_mustMatch_ComboBox.setSelectedItem("all");
            	m_considerRing.setSelected(false);
            	m_considerAromatic.setSelected(false);
            	m_considerHbond.setSelected(false);
            	m_hbondDistCutoff.setText("2.5");
            	m_hbondDonorAngleCutoff.setText("90.0");
            	m_hbondAcceptorAngleCutoff.setText("60.0");
            }
        });
		JPanel resetButtonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        resetButtonPanel.add( m_resetButton );

	}
	
	// -------------------------------------
	// some settings
	// -------------------------------------
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	
	/**
	 * Fills the widgets from settings. A missing key for any value other than the column name
	 * raises InvalidSettingsException, which is rethrown as NotConfigurableException, so the
	 * dialog does not open with partly loaded values.
	 */
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		
		_settings = settings;
		_specs = specs;
		
		// -----------------------------
		// get values from settings
		// -----------------------------
		try {
			
			// column name
			String selColName_columnName = "** Unknown column **";

			// If no column name is stored, the placeholder matches no real column, so the
			// selection falls back to the last compatible column below.
			try {
				selColName_columnName = settings.getString(PoseFilterNodeModel.CFG_COLUMN_NAME);
			} catch (Exception ignored) {
			}
			m_columnName_ComboBox.removeAllItems();

			DataColumnSpec selectMe_columnName = null;
			// Only the first input table is searched; an empty specs array leaves the chooser
			// empty.
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;

			// retrieve the Draralin column type
			Class[] m_filterClasses_columnName = {MaestroValue.class };

			for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();

				boolean isCompatibleCol = false;
				// Breaking at the first matching class adds each column at most once, even if
				// several filter classes match it.
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					isCompatibleCol = false;
					if (cl.equals(StringValue.class)) {
						if(type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true; 
						}
					} else if (type.isCompatible(cl)) {
						isCompatibleCol = true;
					}				
					if(isCompatibleCol) {
						m_columnName_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName)) {
							selectMe_columnName = current;
						}
						break;
					}
				}
			}

			// select 
			if (selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
				}
			}
			
			// include input
			m_includeInput.setSelected(settings.getBoolean(PoseFilterNodeModel.CFG_INCLUDE_INPUT));
			// ASL expression for defining ligand
			m_aslExpression.setText(settings.getString(PoseFilterNodeModel.CFG_ASL_EXPRESSION));
			// distance to consider a protein atom for a contact
			m_distanceToConsider.setText(settings.getString(PoseFilterNodeModel.CFG_DISTANCE_TO_CONSIDER));
			// maximum distance to consider a protein atom for an atom-based criterion
			m_contactMaxDistance.setText(settings.getString(PoseFilterNodeModel.CFG_CONTACT_MAX_DISTANCE));
			// maximum distance to consider a protein atom for a ring-based criterion
			m_ringMaxDistance.setText(settings.getString(PoseFilterNodeModel.CFG_RING_MAX_DISTANCE));
			// maximum distance to consider a protein atom for an aromatic-ring-based criterion
			m_aromaticMaxDistance.setText(settings.getString(PoseFilterNodeModel.CFG_AROMATIC_MAX_DISTANCE));
			// condition for multiple filter criteria
			m_mustMatch_ComboBox.setSelectedItem(settings.getString(PoseFilterNodeModel.CFG_MUST_MATCH));
            // Also writes the stored value into the combo box's editor so that its text matches
            // the selection.
            if (m_mustMatch_ComboBox.getEditor() != null)
            {
                m_mustMatch_ComboBox.getEditor( ).setItem(settings.getString(PoseFilterNodeModel.CFG_MUST_MATCH) );
            }

			// criteria
			m_filterCriteria_criteria = settings.getStringArray(PoseFilterNodeModel.CFG_FILTER_CRITERIA_CRITERIA);
			m_filterCriteria_asl = settings.getStringArray(PoseFilterNodeModel.CFG_FILTER_CRITERIA_ASL);

			// remove any existing rows
			while(filterCriteria_tableModel.getRowCount() > 0) {
				filterCriteria_tableModel.removeRow(0);
			} 
			// add rows 
			if (m_filterCriteria_asl != null && m_filterCriteria_criteria!= null) {
				for (int i = 0; i < m_filterCriteria_criteria.length; i++) {
					filterCriteria_tableModel.addRow(new Object[] { (i+1), m_filterCriteria_criteria[i], m_filterCriteria_asl[i] });
				}
			}

			// consider only contacts in a ring?
			m_considerRing.setSelected(settings.getBoolean(PoseFilterNodeModel.CFG_CONSIDER_RING));

			// consider only contacts in an aromatic ring?
			m_considerAromatic.setSelected(settings.getBoolean(PoseFilterNodeModel.CFG_CONSIDER_AROMATIC));

			// consider only contacts with an H-bond?
			m_considerHbond.setSelected(settings.getBoolean(PoseFilterNodeModel.CFG_CONSIDER_HBOND));
			
			// H-bond distance and angle cutoffs
			m_hbondDistCutoff.setText(settings.getString(PoseFilterNodeModel.CFG_HBOND_DISTANCE_CUTOFF));
			m_hbondDonorAngleCutoff.setText(settings.getString(PoseFilterNodeModel.CFG_HBOND_DONOR_ANGLE_CUTOFF));
			m_hbondAcceptorAngleCutoff.setText(settings.getString(PoseFilterNodeModel.CFG_HBOND_ACCEPTOR_ANGLE_CUTOFF));
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}
		
        // removing the tab if none of the subpanels is visible
        Component[] comp_panel = panel.getComponents( );
        
        boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++) {
			if(comp_panel[i].isVisible()) {
				shouldShowTab = true;
			    break;
			}
		}
		
		if (shouldShowTab) {
		    //add the tab only if not already there. already added in constructor.
		    if (getTab("PoseFilter") == null) {
		    	super.addTab("PoseFilter", topPanel);
		    }
		} else {
		    super.removeTab("PoseFilter");
		}

	}
	
	/**
	 * Writes the widget values under the PoseFilterNodeModel keys. An invalid criteria table
	 * throws before the array keys and all later keys are added.
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		// Copies the settings last given to loadSettingsFrom, so keys this dialog does not write
		// are still present in the output.
		if (_settings != null) {
			_settings.copyTo(settings);
		}
					
		// column name
		try {
			Object columnName_setObject = null;
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString(PoseFilterNodeModel.CFG_COLUMN_NAME,
						((DataColumnSpec) columnName_setObject).getName());
			} else {
				settings.addString(PoseFilterNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
			}
		} catch (Exception ignored) {
		}
		// include input
		settings.addBoolean(PoseFilterNodeModel.CFG_INCLUDE_INPUT,m_includeInput.isSelected());
		// ASL expression for defining ligand
		settings.addString(PoseFilterNodeModel.CFG_ASL_EXPRESSION,m_aslExpression.getText());
		// distance to consider a protein atom for a contact
		settings.addString(PoseFilterNodeModel.CFG_DISTANCE_TO_CONSIDER,m_distanceToConsider.getText());
		// maximum distance to consider a protein atom for an atom-based criterion
		settings.addString(PoseFilterNodeModel.CFG_CONTACT_MAX_DISTANCE,m_contactMaxDistance.getText());
		// maximum distance to consider a protein atom for a ring-based criterion
		settings.addString(PoseFilterNodeModel.CFG_RING_MAX_DISTANCE,m_ringMaxDistance.getText());
		// maximum distance to consider a protein atom for an aromatic-ring-based criterion
		settings.addString(PoseFilterNodeModel.CFG_AROMATIC_MAX_DISTANCE,m_aromaticMaxDistance.getText());
		// condition for multiple filter criteria
		try {
			// Any failure while reading the selection, such as a null selected item, stores an
			// empty string as the must-match value.
			if (m_mustMatch_ComboBox.isEditable()) {
				settings.addString(PoseFilterNodeModel.CFG_MUST_MATCH,m_mustMatch_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(PoseFilterNodeModel.CFG_MUST_MATCH,m_mustMatch_ComboBox.getSelectedItem().toString());
			}
		} catch (Exception ex) {
			settings.addString(PoseFilterNodeModel.CFG_MUST_MATCH, "");
		}
		
		// criteria
		m_filterCriteria_asl = new String[filterCriteria_tableModel.getRowCount()];
		m_filterCriteria_criteria = new String[filterCriteria_tableModel.getRowCount()];
		for (int i = 0; i < filterCriteria_tableModel.getRowCount(); i++) {
			String val = null;
			Object obj = null;
			obj =filterCriteria_tableModel.getValueAt(i, 1);
			if (obj != null) { val =obj.toString(); } 
			m_filterCriteria_criteria[i] = val;
			
			obj =filterCriteria_tableModel.getValueAt(i, 2);
			val = null;
			if (obj != null) { val =obj.toString(); } 
			m_filterCriteria_asl[i] = val;
		}

		// at least one criterion is required, and every criterion needs an ASL expression
		boolean shouldThrow = false;
		for (int i = 0; i < m_filterCriteria_asl.length; i++) {
			if (m_filterCriteria_asl[i] == null || m_filterCriteria_asl[i].trim().length() == 0) {
				shouldThrow = true;
				break;
			}
		}

		if(shouldThrow || m_filterCriteria_asl.length == 0) {
			throw new InvalidSettingsException("No filter criteria are defined.  Please click New, choose a criteria type, and enter an ASL expression for the relevant part of the receptor.  At least one criterion is required");
		}
		// Both arrays are written with the same length, one entry per table row, which is the
		// layout loadSettingsFrom reads back.
		settings.addStringArray(PoseFilterNodeModel.CFG_FILTER_CRITERIA_CRITERIA, m_filterCriteria_criteria);
		settings.addStringArray(PoseFilterNodeModel.CFG_FILTER_CRITERIA_ASL, m_filterCriteria_asl);
		
		// consider only contacts in a ring?
		settings.addBoolean(PoseFilterNodeModel.CFG_CONSIDER_RING,m_considerRing.isSelected());
		// consider only contacts in an aromatic ring?
		settings.addBoolean(PoseFilterNodeModel.CFG_CONSIDER_AROMATIC,m_considerAromatic.isSelected());
		// consider only contacts with an H-bond?
		settings.addBoolean(PoseFilterNodeModel.CFG_CONSIDER_HBOND,m_considerHbond.isSelected());
		// H-bond distance and angle cutoffs
		settings.addString(PoseFilterNodeModel.CFG_HBOND_DISTANCE_CUTOFF,m_hbondDistCutoff.getText());
		settings.addString(PoseFilterNodeModel.CFG_HBOND_DONOR_ANGLE_CUTOFF,m_hbondDonorAngleCutoff.getText());
		settings.addString(PoseFilterNodeModel.CFG_HBOND_ACCEPTOR_ANGLE_CUTOFF,m_hbondAcceptorAngleCutoff.getText());
	}
}
