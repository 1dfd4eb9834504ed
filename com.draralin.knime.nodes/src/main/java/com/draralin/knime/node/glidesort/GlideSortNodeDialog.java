/*
 * Builds and runs the Swing settings dialog for a KNIME node that sorts and filters pose data. The
 * constructor lays out one tab of labelled checkboxes, text fields and combo boxes, and wires
 * listeners that enable or fill the fields that depend on them. loadSettingsFrom fills the column
 * chooser with input columns compatible with MaestroValue, copies each stored setting into its
 * widget, and converts two older keep-best flags into the "Best by" choice. saveSettingsTo first
 * copies the last loaded settings and then writes every widget value back under the same
 * GlideSortNodeModel keys, so keys the dialog does not write survive only if loadSettingsFrom ran
 * first. A resize listener pads the inner panel so it stays centred in the tab.
 */
package com.draralin.knime.node.glidesort;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;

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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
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
 * Node dialog of the "GlideSort" node.
 *
 */
public class GlideSortNodeDialog extends NodeDialogPane {
    private static final int HORIZ_SPACE = 10;
    /**
     * Upper bound on the width of both editable combo boxes; their height is bounded separately,
     * from the preferred height of their label.
     */
    private static final int PANEL_WIDTH = 500;

  	private NodeDialogPane thisObj = this;


	//buttons
	public JButton  m_resetButton           = new JButton("Reset to defaults");
	
        
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	/**
	 * Holds DataColumnSpec objects rather than strings; it is filled in loadSettingsFrom, not in
	 * the constructor, because the columns depend on the input table spec.
	 */
	private JComboBox m_columnName_ComboBox;
    

    
        
	private JCheckBox m_includeInput;
	private JLabel includeInput_label;
	JPanel includeInput_panel;
    
    /**
     * Editable, so saveSettingsTo stores the typed editor text rather than the selected item; a
     * value the user types that is not in the list is saved as is.
     */
    private  JComboBox m_sortingOptions_ComboBox;
	private JLabel m_sortingOptions_lab;
    
    
	private JCheckBox m_retainLowScorePoses;
	private JLabel retainLowScorePoses_label;
	JPanel retainLowScorePoses_panel;
    
	/**
	 * Holds the <n> count; it is enabled only while m_retainLowScorePoses is ticked and is saved
	 * as raw text, with no numeric check in this dialog.
	 */
	private JTextField m_numRetainLowScorePoses;
	private JLabel numRetainLowScorePoses_label;
	JPanel numRetainLowScorePoses_panel;
    
	private JCheckBox m_dontIncludeReceptor;
	private JLabel dontIncludeReceptor_label;
	JPanel dontIncludeReceptor_panel;
    
	private JCheckBox m_keepOnlyBestPose;
	private JLabel keepOnlyBestPose_label;
	JPanel keepOnlyBestPose_panel;
   
    /**
     * Chooses which property the kept best pose is grouped by; its action listener fills and locks
     * m_bestByProperty for the two fixed choices.
     */
    private  JComboBox m_bestBy_ComboBox;
	private JLabel m_bestBy_lab;
    
	/**
	 * Property name field: it holds fixed text and is disabled for 'Ligand title' or 'Ligand
	 * number', and takes free text only for 'User-defined'.
	 */
	private JTextField m_bestByProperty;
	private JLabel bestByProperty_label;
	JPanel bestByProperty_panel;
    
	/**
	 * Older boolean forms of the best-by choice; loadSettingsFrom turns a set flag into a combo
	 * selection and then clears it, so a later save writes false unless the user ticks it again.
	 */
	private JCheckBox m_keepBestByLigNum;
	private JLabel keepBestByLigNum_label;
	JPanel keepBestByLigNum_panel;
    
	private JCheckBox m_keepBestByTitle;
	private JLabel keepBestByTitle_label;
	JPanel keepBestByTitle_panel;
    
	/**
	 * When ticked, enables the three energy fields below; those fields are saved whether they are
	 * enabled or not.
	 */
	private JCheckBox m_filterPoses;
	private JLabel filterPoses_label;
	JPanel filterPoses_panel;
    
	private JTextField m_hBondEnergy;
	private JLabel hBondEnergy_label;
	JPanel hBondEnergy_panel;
    
	private JTextField m_coulombEnergy;
	private JLabel coulombEnergy_label;
	JPanel coulombEnergy_panel;
    
	private JTextField m_metalEnergy;
	private JLabel metalEnergy_label;
	JPanel metalEnergy_panel;
    
    
    
	private JCheckBox m_emodel;
	private JLabel emodel_label;
	JPanel emodel_panel;
    
	private JTextField m_emodelVal;
	private JLabel emodelVal_label;
	JPanel emodelVal_panel;
    
	private JCheckBox m_ignoreDockingScore;
	private JLabel ignoreDockingScore_label;
	JPanel ignoreDockingScore_panel;
    
	
	//outer panel that keeps the component panel centered
	JPanel topPanel = null;
	/**
	 * Inner panel with a vertical BoxLayout that holds the setting rows; loadSettingsFrom uses the
	 * visibility of its children to decide whether the tab is shown.
	 */
	JPanel panel = null;
    
	/**
	 * Padding switches read by the resize listener. With these defaults the bottom, left, right
	 * and top padding are all applied, and nothing in this class changes them after construction.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
    
    String newline = System.getProperty("line.separator");


	/**
	 * Builds the whole tab in one pass. The tab name is the literal 'GlideSort', which
	 * loadSettingsFrom relies on when it looks the tab up or removes it.
	 */
	protected GlideSortNodeDialog(String title) {
        
        //wrap the component panel in an outer panel
		topPanel = new JPanel();
		panel = new JPanel();

		//this will want to move things around so that the top panel is in the center of the topPanel
		panel.addComponentListener(new ComponentAdapter(){

			@Override
			public void componentResized(ComponentEvent e){
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();

				// Example: a topPanel of 600x400 with a panel preferred at 500x300 gives xdiff 100
				// and ydiff 100. With div 2 the border is 50 on every side; with div 4 it is 25.
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				//a different divisor is used on Windows
				int div = MAEFileUtils.isWindows ? 4 : 2;
				int botBorder = 0;
				// Bottom padding is taken from ydiff clamped at zero, so a panel taller than the
				// tab gets no bottom inset rather than a negative one.
				if(hasBorderOnBottom){
					botBorder = Math.max(ydiff, 0) / div;
				}

				// Clamping happens after botBorder is computed, so hasNoTopBorder removes only the
				// top inset. A panel larger than the tab gets zero padding on that axis instead of
				// negative insets.
				if(hasNoTopBorder || ydiff < 0){
					ydiff = 0;
				}
				if(xdiff < 0){
					xdiff = 0;
				}
				// Keeps the vertical centring but drops the left and right padding.
				if(hasNoXBorder){
					topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
				}
				else{
					topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
				}
			}

		});

		// Starts with no padding until the first resize event computes it.
		topPanel.setBorder(new EmptyBorder(0,0,0,0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// The BorderLayout centre stretches the inner panel over whatever space the border leaves,
		// so the border insets alone decide where it sits.
		topPanel.add("Center", panel);
        
        
		// Added here once; loadSettingsFrom may later remove it and add it back under the same
		// name.
		super.addTab( "GlideSort", topPanel );
        
        
		///////////////////////////////////////////////////
		///////////////////////////////////////////////////
		//DIALOG COMPONENTS
		///////////////////////////////////////////////////
		///////////////////////////////////////////////////
     
        
        
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		// Items are DataColumnSpec objects, so a renderer meant for column specs draws them.
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);
        
      //setting include input
        
        includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeInput_label = new JLabel("Include Input");
        includeInput_panel.add(includeInput_label);
        m_includeInput = new JCheckBox();
        includeInput_panel.add(m_includeInput);
        panel.add(includeInput_panel);
      
      // sort by property component
        
        JPanel m_sortingOptions_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_sortingOptions_panel.setBorder(BorderFactory.createTitledBorder(
                      BorderFactory.createEtchedBorder(), ""));
        Box sortingOptions_fileBox = Box.createHorizontalBox();
        
        m_sortingOptions_ComboBox = new JComboBox();
        m_sortingOptions_ComboBox.setEditable(true);
        m_sortingOptions_ComboBox.setToolTipText("Enter a string or select from one");
        
        JPanel sortingOptions_stringChooserLabelBox = new JPanel();
        sortingOptions_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel sortingOptions_fillP =new JPanel();
        sortingOptions_stringChooserLabelBox.add(sortingOptions_fillP);
        m_sortingOptions_lab = new JLabel("Sort Property:");
        // The maximum height is the label height plus 6 pixels, which keeps the box layout from
        // stretching the combo vertically, while its width may grow up to PANEL_WIDTH.
        int cbHeight_sortingOptions = m_sortingOptions_lab.getPreferredSize().height + 6;
        m_sortingOptions_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_sortingOptions));
        sortingOptions_stringChooserLabelBox.add(m_sortingOptions_lab);
        
        JPanel sortingOptions_flowBox = new JPanel( new FlowLayout() );
        sortingOptions_flowBox.add( sortingOptions_stringChooserLabelBox );
        sortingOptions_flowBox.add( m_sortingOptions_ComboBox );
        
        
        sortingOptions_fileBox.add( sortingOptions_flowBox );
        
        m_sortingOptions_panel.add(sortingOptions_fileBox);
        
        m_sortingOptions_ComboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {

            }
        });
        
        //a document listener when the field is editable
        Component editor_sortingOptions = m_sortingOptions_ComboBox.getEditor().getEditorComponent();
        if(editor_sortingOptions instanceof JTextComponent) {
            Document d = ((JTextComponent)editor_sortingOptions).getDocument();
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
        
        panel.add(m_sortingOptions_panel);
        
      /*setting retain low score poses */
        retainLowScorePoses_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        retainLowScorePoses_label = new JLabel("Retain only the <n> lowest-scoring poses");
        retainLowScorePoses_panel.add(retainLowScorePoses_label);
        m_retainLowScorePoses = new JCheckBox();
        retainLowScorePoses_panel.add(m_retainLowScorePoses);
        panel.add(retainLowScorePoses_panel);
        
      /*setting <n> for retain low score poses */
        numRetainLowScorePoses_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        numRetainLowScorePoses_label = new JLabel(" ");
        numRetainLowScorePoses_panel.add(numRetainLowScorePoses_label);
        m_numRetainLowScorePoses = new JTextField(15);
        numRetainLowScorePoses_panel.add(m_numRetainLowScorePoses);
        panel.add(numRetainLowScorePoses_panel);
        
      /*setting don't include receptor*/
        dontIncludeReceptor_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        dontIncludeReceptor_label = new JLabel("Don't include receptor");
        dontIncludeReceptor_panel.add(dontIncludeReceptor_label);
        m_dontIncludeReceptor = new JCheckBox();
        dontIncludeReceptor_panel.add(m_dontIncludeReceptor);
        panel.add(dontIncludeReceptor_panel);

        
      /*setting keep only best pose */
        keepOnlyBestPose_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        keepOnlyBestPose_label = new JLabel("Keep only single best pose");
        keepOnlyBestPose_panel.add(keepOnlyBestPose_label);
        m_keepOnlyBestPose = new JCheckBox();
        keepOnlyBestPose_panel.add(m_keepOnlyBestPose);
        panel.add(keepOnlyBestPose_panel);
       
      /* Setting best by component*/
        
        JPanel m_bestBy_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_bestBy_panel.setBorder(BorderFactory.createTitledBorder(
                      BorderFactory.createEtchedBorder(), ""));
        Box bestBy_fileBox = Box.createHorizontalBox();
        
        m_bestBy_ComboBox = new JComboBox();
        m_bestBy_ComboBox.setEditable(true);
        m_bestBy_ComboBox.setToolTipText("Enter a string or select from one");
        
        JPanel bestBy_stringChooserLabelBox = new JPanel();
        bestBy_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel bestBy_fillP =new JPanel();
        bestBy_stringChooserLabelBox.add(bestBy_fillP);
        m_bestBy_lab = new JLabel("Best by:");
        // Same height rule as the sort combo: the label's preferred height plus 6 pixels.
        int cbHeight_bestBy = m_bestBy_lab.getPreferredSize().height + 6;
        m_bestBy_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_bestBy));
        bestBy_stringChooserLabelBox.add(m_bestBy_lab);
        
        JPanel bestBy_flowBox = new JPanel( new FlowLayout() );
        bestBy_flowBox.add( bestBy_stringChooserLabelBox );
        bestBy_flowBox.add( m_bestBy_ComboBox );
        
        
        bestBy_fileBox.add( bestBy_flowBox );
        
        m_bestBy_panel.add(bestBy_fileBox);
        
        m_bestBy_ComboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {

            }
        });
        
        //a document listener when the field is editable
        Component editor_bestBy = m_bestBy_ComboBox.getEditor().getEditorComponent();
        if(editor_bestBy instanceof JTextComponent) {
            Document d = ((JTextComponent)editor_bestBy).getDocument();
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


      /* setting best by property */
        bestByProperty_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        bestByProperty_label = new JLabel("Property");
        bestByProperty_panel.add(bestByProperty_label);
        m_bestByProperty = new JTextField(15);
        bestByProperty_panel.add(m_bestByProperty);
       
      /*setting keep best by ligand number */
        keepBestByLigNum_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        keepBestByLigNum_label = new JLabel("Keep best by ligand number");
        keepBestByLigNum_panel.add(keepBestByLigNum_label);
        m_keepBestByLigNum = new JCheckBox();
        keepBestByLigNum_panel.add(m_keepBestByLigNum);
      
      /*setting keep best by title */
        keepBestByTitle_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        keepBestByTitle_label = new JLabel("Keep best by title");
        keepBestByTitle_panel.add(keepBestByTitle_label);
        m_keepBestByTitle = new JCheckBox();
        keepBestByTitle_panel.add(m_keepBestByTitle);
        
      /*setting filter poses */
        filterPoses_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        filterPoses_label = new JLabel("Filter poses");
        filterPoses_panel.add(filterPoses_label);
        m_filterPoses = new JCheckBox();
        filterPoses_panel.add(m_filterPoses);
       
      /*setting h bond energy */
        hBondEnergy_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        hBondEnergy_label = new JLabel("H-bond energy");
        hBondEnergy_panel.add(hBondEnergy_label);
        m_hBondEnergy = new JTextField(15);
        hBondEnergy_panel.add(m_hBondEnergy);
       
      /*setting coulomb energy */
        coulombEnergy_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        coulombEnergy_label = new JLabel("Coulomb-vdW energy");
        coulombEnergy_panel.add(coulombEnergy_label);
        m_coulombEnergy = new JTextField(15);
        coulombEnergy_panel.add(m_coulombEnergy);
      
      /*setting metal energy */
        metalEnergy_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        metalEnergy_label = new JLabel("Metal-ligation energy");
        metalEnergy_panel.add(metalEnergy_label);
        m_metalEnergy = new JTextField(15);
        metalEnergy_panel.add(m_metalEnergy);
       
      /*setting emodel*/
        emodel_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        emodel_label = new JLabel("Emodel");
        emodel_panel.add(emodel_label);
        m_emodel = new JCheckBox();
        emodel_panel.add(m_emodel);
       
      /*setting <n> for emodel */
        emodelVal_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        emodelVal_label = new JLabel(" ");
        emodelVal_panel.add(emodelVal_label);
        m_emodelVal = new JTextField(15);
        emodelVal_panel.add(m_emodelVal);
	    
	   /*setting ignore docking score */
		ignoreDockingScore_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        ignoreDockingScore_label = new JLabel("Ignore Docking Score");
        ignoreDockingScore_panel.add(ignoreDockingScore_label);
        m_ignoreDockingScore = new JCheckBox();
        ignoreDockingScore_panel.add(m_ignoreDockingScore);
		
        //set a titled border around the filter poses panel
        Border border = BorderFactory.createTitledBorder("");
        filterPoses_panel.setBorder(border);
        
        // Adding bestBy_flowBox here moves it out of bestBy_fileBox, because a Swing component has
        // only one parent, so the best-by combo and the property field share one row.
        JPanel keepBestPanel = new JPanel( new FlowLayout() );
        keepBestPanel.add( bestBy_flowBox );
        keepBestPanel.add( bestByProperty_panel );
        panel.add( keepBestPanel );
        
        //for the keep best by panel
        m_bestBy_ComboBox.setEditable(false);
        m_bestBy_ComboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Maps each choice onto the property field. The two fixed choices write their
                // property name and lock the field; 'User-defined' unlocks it and keeps whatever
                // text it holds; any other string leaves the field unchanged.
                String bb = m_bestBy_ComboBox.getSelectedItem().toString();
                if(bb.equals("Ligand title")){
                    m_bestByProperty.setEnabled(false);
                    m_bestByProperty.setText("s_m_title");
                }
                else if(bb.equals("Ligand number")){
                    m_bestByProperty.setEnabled(false);
                    m_bestByProperty.setText("i_i_glide_lignum");
                }
                else if(bb.equals("User-defined")){
                   m_bestByProperty.setEnabled(true); 
                }
            }
        });

        panel.add( filterPoses_panel );
        panel.add( hBondEnergy_panel );
        panel.add( coulombEnergy_panel );
        panel.add( metalEnergy_panel );
        panel.add( emodel_panel );
        // The Emodel value field is nested inside the Emodel row rather than added to panel, so it
        // appears beside its checkbox.
        emodel_panel.add( emodelVal_panel );
        
        //keep these the same
        m_numRetainLowScorePoses.setColumns(5);
		m_hBondEnergy.setColumns(5);
		m_coulombEnergy.setColumns(5);
		m_metalEnergy.setColumns(5);
		m_emodelVal.setColumns(5);
        
     
        // Sets the enabled state now, because the listener fires only on later changes; the
        // checkbox starts unticked, so the field starts disabled.
        m_numRetainLowScorePoses.setEnabled(m_retainLowScorePoses.isSelected());
		m_retainLowScorePoses.addChangeListener(new ChangeListener() {
             @Override
             public void stateChanged(ChangeEvent e) 
             {
                 m_numRetainLowScorePoses.setEnabled(m_retainLowScorePoses.isSelected());
             }
        });
        
        // A single checkbox switches all three energy thresholds together.
        m_filterPoses.addChangeListener(new ChangeListener() {
             @Override
             public void stateChanged(ChangeEvent e) 
             {
                 m_hBondEnergy.setEnabled(m_filterPoses.isSelected());
                 m_coulombEnergy.setEnabled(m_filterPoses.isSelected());
                 m_metalEnergy.setEnabled(m_filterPoses.isSelected());
             }
        });

        // Same initial sync as for the <n> field: the energy fields start disabled until filtering
        // is ticked.
        m_hBondEnergy.setEnabled(m_filterPoses.isSelected());
        m_coulombEnergy.setEnabled(m_filterPoses.isSelected());
        m_metalEnergy.setEnabled(m_filterPoses.isSelected());
        
        // Items are added after the listeners are attached; the first item added to an empty combo
        // becomes its selection, so 'Docking Score' starts selected.
        m_sortingOptions_ComboBox.addItem("Docking Score");
        m_sortingOptions_ComboBox.addItem("GlideScore");
        m_sortingOptions_ComboBox.addItem("Coulomb-vdW Energy");
        m_sortingOptions_ComboBox.addItem("Emodel");
        m_sortingOptions_ComboBox.addItem("Do not sort");
        
        // 'Ligand title' becomes the initial selection, which matches the reset default below.
        m_bestBy_ComboBox.addItem("Ligand title");
        m_bestBy_ComboBox.addItem("Ligand number");
        m_bestBy_ComboBox.addItem("User-defined");
        
		m_resetButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
                
                //settings defaults for the reset button
				m_includeInput.setSelected(true);
                m_sortingOptions_ComboBox.setSelectedItem("Docking Score");
                m_retainLowScorePoses.setSelected(false);
                m_numRetainLowScorePoses.setText("1");
                m_dontIncludeReceptor.setSelected(false);
                m_keepOnlyBestPose.setSelected(false);
                m_bestBy_ComboBox.setSelectedItem("Ligand title");
                m_bestByProperty.setText("s_m_title");
                m_keepBestByLigNum.setSelected(false);
                m_keepBestByTitle.setSelected(false);
                m_filterPoses.setSelected(true);
                m_hBondEnergy.setText("0.0");
                m_coulombEnergy.setText("0.0");
                m_metalEnergy.setText("0.0");
                m_emodel.setSelected(false);
                m_emodelVal.setText("");
                m_ignoreDockingScore.setSelected(true);
			}

        });

        JPanel resetButtonPanel = new JPanel( new FlowLayout(FlowLayout.RIGHT) );

        resetButtonPanel.add( m_resetButton );

	}


   /**
    * Keeps the last loaded settings object so that saveSettingsTo can copy it forward before
    * writing.
    */
   private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;
	/**
	 * Reads all the stored values into the widgets; it must run before saveSettingsTo for keys the
	 * dialog does not write to carry over.
	 */
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
		throws NotConfigurableException  {
		_settings = settings;
		_specs = specs;
		// Used when the stored column key is missing; unless a column has exactly this name, the
		// fallback selection below applies.
		String       selColName_columnName = "** Unknown column **";
		try {
			// A missing column key is swallowed here, unlike the other keys below, whose absence
			// ends the load with NotConfigurableException.
			try{
				selColName_columnName = settings.getString(GlideSortNodeModel.CFG_COLUMN_NAME);
			}
			catch(Exception ex){}
			m_columnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null;
			// Only the first input port's spec is scanned; with no ports or a null spec, the loop
			// guard leaves the chooser empty.
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
			// With MaestroValue as the only filter class, each column is tested with
			// DataType.isCompatible. If StringValue were listed, it would match only columns whose
			// preferred value class is exactly StringValue.
			Class[] m_filterClasses_columnName = {MaestroValue.class};
			for(int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
				for(Class<? extends DataValue> cl : m_filterClasses_columnName) {
					boolean isCompatibleCol = false;
					if(cl.equals(StringValue.class)){
						if(type.getPreferredValueClass().equals(cl)){
							isCompatibleCol = true;
						}
					}
					else{
						if(type.isCompatible(cl)){
							isCompatibleCol = true;
						}
					}
					if(isCompatibleCol) {
						m_columnName_ComboBox.addItem(current);
						if(current.getName().equals(selColName_columnName)) {
							selectMe_columnName = current;
						}
						// Stops after the first matching filter class, so a column that matches
						// several classes is still listed only once.
						break;
					}
				}
			}
			// Example: with compatible columns A, B and C and stored name B, B is selected; with
			// stored name X, or none stored, C, the last one, is selected.
			if(selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			}
			else{
				int size = m_columnName_ComboBox.getItemCount();
				if(size > 0){
					m_columnName_ComboBox.setSelectedIndex(size-1);
					selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size-1)).getName();
				}
			}
            
            m_includeInput.setSelected(settings.getBoolean(GlideSortNodeModel.CFG_INCLUDE_INPUT));
            // Both the selection and the editor text are set, because the combo is editable and
            // saveSettingsTo reads the editor text; a stored string that is not in the list still
            // shows and is saved back.
            m_sortingOptions_ComboBox.setSelectedItem(settings.getString(GlideSortNodeModel.CFG_SORTING_OPTIONS));
            if(m_sortingOptions_ComboBox.getEditor() != null)
                m_sortingOptions_ComboBox.getEditor().setItem(settings.getString(GlideSortNodeModel.CFG_SORTING_OPTIONS));
            m_retainLowScorePoses.setSelected(settings.getBoolean(GlideSortNodeModel.CFG_RETAIN_LOW_SCORE_POSES));
            m_numRetainLowScorePoses.setText(settings.getString(GlideSortNodeModel.CFG_NUM_RETAIN_LOW_SCORE_POSES));
            m_dontIncludeReceptor.setSelected(settings.getBoolean(GlideSortNodeModel.CFG_DONT_INCLUDE_RECEPTOR));
            m_keepOnlyBestPose.setSelected(settings.getBoolean(GlideSortNodeModel.CFG_KEEP_ONLY_BEST_POSE));
            // This combo is non-editable, so a stored string that is not one of the three items
            // leaves the current selection as it is.
            m_bestBy_ComboBox.setSelectedItem(settings.getString(GlideSortNodeModel.CFG_BEST_BY));
            if(m_bestBy_ComboBox.getEditor() != null)
                m_bestBy_ComboBox.getEditor().setItem(settings.getString(GlideSortNodeModel.CFG_BEST_BY));
            m_bestByProperty.setText(settings.getString(GlideSortNodeModel.CFG_BEST_BY_PROPERTY));
            m_keepBestByLigNum.setSelected(settings.getBoolean(GlideSortNodeModel.CFG_KEEP_BEST_BY_LIGNUM));
            m_keepBestByTitle.setSelected(settings.getBoolean(GlideSortNodeModel.CFG_KEEP_BEST_BY_TITLE));
            m_filterPoses.setSelected(settings.getBoolean(GlideSortNodeModel.CFG_FILTER_POSES));
            m_hBondEnergy.setText(settings.getString(GlideSortNodeModel.CFG_H_BOND_ENERGY));
            m_coulombEnergy.setText(settings.getString(GlideSortNodeModel.CFG_COULOMB_ENERGY));
            m_metalEnergy.setText(settings.getString(GlideSortNodeModel.CFG_METAL_ENERGY));
            m_emodel.setSelected(settings.getBoolean(GlideSortNodeModel.CFG_EMODEL));
            m_emodelVal.setText(settings.getString(GlideSortNodeModel.CFG_EMODEL_VAL));
            m_ignoreDockingScore.setSelected(
            		settings.getBoolean(GlideSortNodeModel.CFG_IGNORE_DOCKING_SCORE));
            
            // The legacy flags override the stored best-by value. Title is checked last, so if
            // both flags are set the result is 'Ligand title'. Clearing them means the next save
            // writes false for both.
            if(m_keepBestByLigNum.isSelected()){
                m_bestBy_ComboBox.setSelectedItem("Ligand number");
                m_keepBestByLigNum.setSelected(false);
            }
            if(m_keepBestByTitle.isSelected()){
                m_bestBy_ComboBox.setSelectedItem("Ligand title");
                m_keepBestByTitle.setSelected(false);
            }
            // Repeats the combo listener's mapping so that the property field and its enabled
            // state match the final selection; for the fixed choices this overwrites the property
            // text just loaded.
            String bb = m_bestBy_ComboBox.getSelectedItem().toString();
            if(bb.equals("Ligand title")){
                m_bestByProperty.setEnabled(false);
                m_bestByProperty.setText("s_m_title");
            }
            else if(bb.equals("Ligand number")){
                m_bestByProperty.setEnabled(false);
                m_bestByProperty.setText("i_i_glide_lignum");
            }
            else if(bb.equals("User-defined")){
                m_bestByProperty.setEnabled(true);
            }
            
		} catch(InvalidSettingsException ex) {
			// Converts a missing or mistyped key into the exception type this method declares,
			// keeping the original message.
			throw new NotConfigurableException( ex.getMessage() );
		}

		// The tab is shown when at least one row of the inner panel is visible and removed
		// otherwise; the getTab check keeps it from being added twice.
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab=false;
		for(int i=0;i<comp_panel.length;i++){
			if(comp_panel[i].isVisible()){
				shouldShowTab=true;
				break;
			}
		}
		if(shouldShowTab){
			if (getTab("GlideSort") == null) {
				super.addTab( "GlideSort", topPanel );
			}
		}
		else
			super.removeTab("GlideSort");

	}


	/**
	 * Starts from a copy of the last loaded settings, so any key this method does not write keeps
	 * its loaded value, and each add call below then overwrites its own key.
	 */
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		if (_settings != null) {
			_settings.copyTo(settings);
		}
		try {
			Object columnName_setObject = null;
			// The column combo is never made editable in this class, so the selected
			// DataColumnSpec is used and its name stored. With no selection, calling toString on
			// the null item throws, and the swallowed exception leaves the column key as copied
			// from the loaded settings, or absent.
			if(m_columnName_ComboBox.isEditable()){
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			}
			else{
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			if(columnName_setObject instanceof DataColumnSpec){
				settings.addString(GlideSortNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
			}
			else{
				settings.addString(GlideSortNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
			}

		} catch(Exception exc) {
		}
        
        //add the remaining values to the node settings
        settings.addBoolean(GlideSortNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());
        try {
			// Reads the typed editor text because this combo is editable; if reading fails, an
			// empty string is stored so the key is still written.
			if(m_sortingOptions_ComboBox.isEditable()){
                settings.addString(GlideSortNodeModel.CFG_SORTING_OPTIONS, m_sortingOptions_ComboBox.getEditor().getItem().toString());
			}
			else {
				settings.addString(GlideSortNodeModel.CFG_SORTING_OPTIONS, m_sortingOptions_ComboBox.getSelectedItem().toString());
			}
		}
		catch (Exception ex) {
            settings.addString(GlideSortNodeModel.CFG_SORTING_OPTIONS, "");
		}
        settings.addBoolean(GlideSortNodeModel.CFG_RETAIN_LOW_SCORE_POSES, m_retainLowScorePoses.isSelected());
        settings.addString(GlideSortNodeModel.CFG_NUM_RETAIN_LOW_SCORE_POSES, m_numRetainLowScorePoses.getText());
        settings.addBoolean(GlideSortNodeModel.CFG_DONT_INCLUDE_RECEPTOR, m_dontIncludeReceptor.isSelected());
        settings.addBoolean(GlideSortNodeModel.CFG_KEEP_ONLY_BEST_POSE, m_keepOnlyBestPose.isSelected());
        try {
			// This combo was made non-editable in the constructor, so the else branch runs and
			// stores the selected item.
			if(m_bestBy_ComboBox.isEditable()){
				settings.addString(GlideSortNodeModel.CFG_BEST_BY, m_bestBy_ComboBox.getEditor().getItem().toString());
			}
			else {
				settings.addString(GlideSortNodeModel.CFG_BEST_BY, m_bestBy_ComboBox.getSelectedItem().toString());
			}
		}
		catch (Exception ex) {
            settings.addString(GlideSortNodeModel.CFG_BEST_BY, "");
		}
        // Text fields are stored as raw strings; no numeric parsing happens here, so blank or
        // non-numeric text is saved as it stands.
        settings.addString(GlideSortNodeModel.CFG_BEST_BY_PROPERTY, m_bestByProperty.getText());
        settings.addBoolean(GlideSortNodeModel.CFG_KEEP_BEST_BY_LIGNUM, m_keepBestByLigNum.isSelected());
        settings.addBoolean(GlideSortNodeModel.CFG_KEEP_BEST_BY_TITLE, m_keepBestByTitle.isSelected());
        settings.addBoolean(GlideSortNodeModel.CFG_FILTER_POSES, m_filterPoses.isSelected());
        settings.addString(GlideSortNodeModel.CFG_H_BOND_ENERGY, m_hBondEnergy.getText());
        settings.addString(GlideSortNodeModel.CFG_COULOMB_ENERGY, m_coulombEnergy.getText());
        settings.addString(GlideSortNodeModel.CFG_METAL_ENERGY, m_metalEnergy.getText());
        settings.addBoolean(GlideSortNodeModel.CFG_EMODEL, m_emodel.isSelected());
        settings.addString(GlideSortNodeModel.CFG_EMODEL_VAL, m_emodelVal.getText());
        settings.addBoolean(GlideSortNodeModel.CFG_IGNORE_DOCKING_SCORE, 
        					m_ignoreDockingScore.isSelected());
		
	}
}
