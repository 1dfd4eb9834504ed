/*
 * Builds the settings dialog for a Glide docking node and moves values between its widgets and the
 * node settings. The constructor stacks one labelled row per option inside a wrapper panel that
 * re-centres itself on resize, adds that as the "GlideDocking" tab, and adds a second "Job
 * control" tab holding a host chooser. loadSettingsFrom fills the receptor and ligand column combo
 * boxes from the first and second input table specs, keeping only columns compatible with
 * MaestroValue, then copies each stored value into its widget. saveSettingsTo first copies the
 * settings object kept from the last load, then writes every widget back under the same
 * GlideDockingNodeModel keys, so the two methods must agree on keys and value types.
 */
package com.draralin.knime.node.glidedocking;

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
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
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
 * <code>NodeDialog</code> for the "GlideDocking" Node.
 * This node docks a protein structure and a set of ligands using Glide
 *
 */
public class GlideDockingNodeDialog extends NodeDialogPane {
    
    private static final int HORIZ_SPACE = 10;
    /**
     * Maximum width in pixels given to the Glide type combo box; its height is derived from the
     * label at construction time.
     */
    private static final int PANEL_WIDTH = 500;

    private NodeDialogPane thisObj = this;

    /// Reset Button
    public JButton m_resetButton = new JButton("Reset to defaults");
    
    /**
     * Row for picking the column of the first input table; its items are DataColumnSpec objects
     * added only in loadSettingsFrom.
     */
    private JPanel m_columnName1_panel;
    private JLabel m_columnName1_label;
    private JComboBox m_columnName1_ComboBox;
    
    /**
     * Same as the first column row, but filled from the second input table spec.
     */
    private JPanel m_columnName2_panel;
    private JLabel m_columnName2_label;
    private JComboBox m_columnName2_ComboBox;
    
    /**
     * Despite the column renderer, this combo holds the plain strings "all" and "self" added in
     * the constructor, and loadSettingsFrom selects the stored string.
     */
    private JPanel m_ligandsToDock_panel;
    private JLabel m_ligandsToDock_label;
    private JComboBox m_ligandsToDock_ComboBox;
    
	/** Binding Site option */
	private JTextField m_bindingSite;
	private JLabel bindingSite_label;
	JPanel bindingSite_panel;	
        
	/** Outer Box option */
	private JTextField m_outerBox;
	private JLabel outerBox_label;
	JPanel outerBox_panel;	
	
	/** Receptor Scaling option */
	private JTextField m_receptorScaling;
	private JLabel receptorScaling_label;
	JPanel receptorScaling_panel;	
	
	/** Ligand Scaling option */
	private JTextField m_ligandScaling;
	private JLabel ligandScaling_label;
	JPanel ligandScaling_panel;	
	
	/** Maxinum Poses Per Ligand option */
	private JTextField m_maxPosesPerLigand;
	private JLabel maxPosesPerLigand_label;
	JPanel maxPosesPerLigand_panel;	
	/**
	 * Integer-formatted field; loadSettingsFrom sets it from a stored int and saveSettingsTo reads
	 * its value back through Number.
	 */
	private JFormattedTextField m_minPoses;
	private JLabel minPoses_label;
	JPanel minPoses_panel;	
	/**
	 * Number-formatted field for a double cutoff, read and written the same way as m_minPoses but
	 * as a double.
	 */
	private JFormattedTextField m_cvCutoff;
	private JLabel cvCutoff_label;
	JPanel cvCutoff_panel;	

	private JFormattedTextField m_hbondCutoff;
	private JLabel hbondCutoff_label;
	JPanel hbondCutoff_panel;	
        
    /**
     * Checkbox whose selected state is saved as a boolean under CFG_MULTI_LIG_CONF.
     */
    private JCheckBox m_multiLigConf;
    private JLabel multiLigConf_label;
    JPanel multiLigConf_panel;    

	/**
	 * Choice between "SP" and "XP"; it is made non-editable at the end of the constructor, so
	 * saving reads the selected item rather than the editor text.
	 */
	private JComboBox m_glideType_ComboBox;
	/** label for m_glideType_ComboBox */
	private JLabel    m_glideType_lab;
	
	/** Job Name */
	private JTextField m_jobname;
	private JLabel jobname_label;
	JPanel jobname_panel;	

    /** Hostname */
    private MyHostChooserPanel m_hostname_multiChooserPanel;

    /** TopPanel - used to set the borders. */
    JPanel topPanel = null;
    /** panel - used to set the borders. */
    JPanel panel = null;
    
    /** has bottom border.* */
    boolean hasBorderOnBottom = true;
    /** has side borders.* */
    boolean hasNoXBorder = false;
    /** has top border.* */
    boolean hasNoTopBorder = false;
    
    /** new line string. */
    String newline = System.getProperty("line.separator");

    /**
     * Constructor.
     * */
    protected GlideDockingNodeDialog(final String title) {
    	
        // topPanel is the tab content and holds panel in its BorderLayout centre; topPanel's
        // EmptyBorder insets are recomputed on every resize of panel to keep the rows centred.
        topPanel = new JPanel();
        panel = new JPanel();

        // centers the content panel by adjusting the border of the top panel
        panel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();

				// Free space is the tab size minus the rows' preferred size; for a 800x600 tab and
				// a 500x400 preferred size, xdiff is 300 and ydiff 200.
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;

				// A quarter of the free space is used as inset on Windows and half elsewhere; with
				// the numbers above that gives top 100 and sides 150 off Windows, top 50 and sides
				// 75 on Windows.
				int div = MAEFileUtils.isWindows ? 4 : 2;

				int botBorder = 0;
				if (hasBorderOnBottom) {
					// The bottom inset is taken before ydiff is clamped. So hasNoTopBorder removes
					// only the top inset, and the bottom inset still follows the free space.
					botBorder = Math.max(ydiff, 0) / div;
				}

				// A negative difference means the rows are larger than the tab, so no inset is
				// added on that axis.
				if (hasNoTopBorder || (ydiff < 0)) {
					ydiff = 0;
				}
				if (xdiff < 0) {
					xdiff = 0;
				}
				// With hasNoXBorder set the left and right insets stay zero, whatever the
				// horizontal free space.
				if (hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
				} else {
					topPanel.setBorder(new EmptyBorder(ydiff / div, (xdiff / div),
							botBorder, (xdiff / div)));
				}
			}

        } );

        // Starts with no inset; the first resize event of panel sets the real border.
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        // BoxLayout along Y stacks rows in the order of the panel.add calls below, so that order
        // is the on-screen order.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add("Center", panel);
        // The tab title string is also used by loadSettingsFrom to look the tab up, remove it and
        // add it back, so both must match.
        super.addTab("GlideDocking", topPanel);

        // define column names combobox.
        m_columnName1_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName1_label = new JLabel("Column containing Receptor input :");
        m_columnName1_ComboBox = new JComboBox();
        // The renderer shows each DataColumnSpec item by its column name and type instead of its
        // toString text.
        m_columnName1_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName1_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName1_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName1_panel.add(m_columnName1_label);
        m_columnName1_panel.add(m_columnName1_ComboBox);
        panel.add(m_columnName1_panel);
                        
        // define column names combobox.
        m_columnName2_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName2_label = new JLabel("Column containing Ligands input :");
        m_columnName2_ComboBox = new JComboBox();
        m_columnName2_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName2_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName2_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName2_panel.add(m_columnName2_label);
        m_columnName2_panel.add(m_columnName2_ComboBox);        
        panel.add(m_columnName2_panel);        

		// Binding site text field; the reset button fills it with its default text and saving
		// writes its text unchanged.
		bindingSite_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		bindingSite_label = new JLabel("Binding Site");
		bindingSite_panel.add(bindingSite_label);
		m_bindingSite = new JTextField(15);
		bindingSite_panel.add(m_bindingSite);
		panel.add(bindingSite_panel);		

        // define ligands to dock combobox.
        m_ligandsToDock_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_ligandsToDock_label = new JLabel("Ligands to dock:");
        m_ligandsToDock_ComboBox = new JComboBox();
        m_ligandsToDock_ComboBox
            .setRenderer(new DataColumnSpecListCellRenderer());
        m_ligandsToDock_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_ligandsToDock_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_ligandsToDock_panel.add(m_ligandsToDock_label);
        m_ligandsToDock_panel.add(m_ligandsToDock_ComboBox);        
        panel.add(m_ligandsToDock_panel);
        
		outerBox_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		outerBox_label = new JLabel("Size [A]");
		outerBox_panel.add(outerBox_label);
		m_outerBox = new JTextField(15);
		outerBox_panel.add(m_outerBox);
		panel.add(outerBox_panel);	
		
		receptorScaling_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		receptorScaling_label = new JLabel("Receptor vdW scaling");
		receptorScaling_panel.add(receptorScaling_label);
		m_receptorScaling = new JTextField(15);
		receptorScaling_panel.add(m_receptorScaling);
		panel.add(receptorScaling_panel);		
		
		ligandScaling_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		ligandScaling_label = new JLabel("Ligand vdW scaling");
		ligandScaling_panel.add(ligandScaling_label);
		m_ligandScaling = new JTextField(15);
		ligandScaling_panel.add(m_ligandScaling);
		panel.add(ligandScaling_panel);		
		
		cvCutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		cvCutoff_label = new JLabel("Reject poses if Coulomb-van derWaals energy is greater than:");
		cvCutoff_panel.add(cvCutoff_label);
		// NumberFormat.getNumberInstance follows the default locale, so the decimal separator
		// shown and accepted depends on the user's locale.
		m_cvCutoff = new JFormattedTextField(NumberFormat.getNumberInstance());
		m_cvCutoff.setColumns(5);
		cvCutoff_panel.add(m_cvCutoff);
		panel.add(cvCutoff_panel);		

		hbondCutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		hbondCutoff_label = new JLabel("Reject poses if hydrogen bonding energy is greater than:");
		hbondCutoff_panel.add(hbondCutoff_label);
		m_hbondCutoff = new JFormattedTextField(NumberFormat.getNumberInstance());
		m_hbondCutoff.setColumns(5);
		hbondCutoff_panel.add(m_hbondCutoff);
		panel.add(hbondCutoff_panel);		

		
		maxPosesPerLigand_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		maxPosesPerLigand_label = new JLabel("Maximum number of poses per ligand");
		maxPosesPerLigand_panel.add(maxPosesPerLigand_label);
		m_maxPosesPerLigand = new JTextField(15);
		maxPosesPerLigand_panel.add(m_maxPosesPerLigand);
		panel.add(maxPosesPerLigand_panel);	
		
		// select ligands to redock
		minPoses_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		minPoses_label = new JLabel("Redock without H-bond filtering if number of poses found is less than:");
		minPoses_panel.add(minPoses_label);
		// Integer number format, so this field holds a whole-number Number that saveSettingsTo
		// converts with intValue.
		m_minPoses = new JFormattedTextField(NumberFormat.getIntegerInstance());
		m_minPoses.setColumns(5);
		minPoses_panel.add(m_minPoses);
		panel.add(minPoses_panel);		

		// Bordered box around the Glide type label and combo; the titled border is given an empty
		// title.
		JPanel m_glideType_panel  = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_glideType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), ""));
		Box glideType_fileBox = Box.createHorizontalBox();
		m_glideType_ComboBox = new JComboBox();
		m_glideType_ComboBox.setEditable(true);
		m_glideType_ComboBox.setToolTipText("Enter a string or select from one");

		// label and combo box in the same line.
		JPanel glideType_stringChooserLabelBox = new JPanel();

		glideType_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel glideType_fillP = new JPanel();
		glideType_stringChooserLabelBox.add(glideType_fillP);

		m_glideType_lab = new JLabel("Glide Type:");
		// Combo height is the label's preferred height plus 6 pixels, for example a 16-pixel label
		// gives a 22-pixel combo.
		int cbHeight_glideType = m_glideType_lab.getPreferredSize().height + 6;
		m_glideType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_glideType));
		glideType_stringChooserLabelBox.add(m_glideType_lab);

		JPanel glideType_flowBox = new JPanel(new FlowLayout());
		glideType_flowBox.add(glideType_stringChooserLabelBox);
		glideType_flowBox.add(m_glideType_ComboBox);

		glideType_fileBox.add(glideType_flowBox);

		m_glideType_panel.add(glideType_fileBox);				

		m_glideType_ComboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
			}
		}); // end focus adapter
		{
		Component editor_glideType = m_glideType_ComboBox.getEditor()
		.getEditorComponent();
		
		if (editor_glideType instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_glideType).getDocument();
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
		} // if editor is JTextComponent
		} 
		
		// The Glide type box is added after the minimum poses row, placing it below that row on
		// screen.
		panel.add(m_glideType_panel);
    	
		multiLigConf_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		multiLigConf_label = new JLabel("Generate 4 additional conformations for input to Glide docking");
		multiLigConf_panel.add(multiLigConf_label);
		m_multiLigConf = new JCheckBox();
		multiLigConf_panel.add(m_multiLigConf);
		panel.add(multiLigConf_panel);

		jobname_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		jobname_label = new JLabel("Job Name");
		jobname_panel.add(jobname_label);
		m_jobname = new JTextField(15);
		jobname_panel.add(m_jobname);
        
        // define host chooser panel on the job control tab
        m_hostname_multiChooserPanel = 
            new MyHostChooserPanel();
        // Starts on the default host; loadSettingsFrom then overrides it from the stored
        // "hostname" string.
        m_hostname_multiChooserPanel.updateToDefaultHost();
        JPanel hostname_panel = new JPanel(new BorderLayout());
        hostname_panel.add("Center", 
                m_hostname_multiChooserPanel);
        // Host selection lives on its own tab, separate from the docking parameters.
        super.addTab("Job control", hostname_panel);
        
		// Turning editing off leaves only the listed items selectable, and it makes saveSettingsTo
		// take the getSelectedItem branch for this combo.
		m_glideType_ComboBox.setEditable(false);
		m_bindingSite.setColumns(15);
		m_outerBox.setColumns(7);
		m_receptorScaling.setColumns(5);
		m_ligandScaling.setColumns(5);
		m_maxPosesPerLigand.setColumns(5);
		
		// These two strings are the only choices, so a stored type other than "SP" or "XP" cannot
		// be selected on load.
		m_glideType_ComboBox.addItem("SP");
		m_glideType_ComboBox.addItem("XP");
		m_ligandsToDock_ComboBox.addItem("all");
		m_ligandsToDock_ComboBox.addItem("self");

        // Reset restores defaults only in the widgets it names; the cutoffs, minimum poses,
        // checkbox, column choices and host keep their current values, and nothing reaches the
        // settings until saveSettingsTo runs.
        m_resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_bindingSite.setText("ligand Z:UNK999");
                m_outerBox.setText("auto");
                m_receptorScaling.setText("0.5");
                m_ligandScaling.setText("0.5");
                m_maxPosesPerLigand.setText("20");
				m_glideType_ComboBox.setSelectedItem("SP");
				m_ligandsToDock_ComboBox.setSelectedItem("all");
				m_jobname.setText("");
            }
        });

        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
        
    }
    
    /**
     * Settings from the last load; saveSettingsTo copies them first so keys this dialog never
     * writes are carried over into the saved settings.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    /**
     * {@inheritDoc}
     * @throws NotConfigurableException 
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
        // Kept so that saveSettingsTo can start from a copy of these settings.
        _settings = settings;
        _specs = specs;
        // Placeholder name used when no column is stored; when no listed column matches it, the
        // selection falls back to the last compatible column.
        String selColName_columnName1 = "** Unknown column **";
        try {
            
            // A missing column key is tolerated here, so a node with no stored column still opens
            // and gets the fallback selection.
            try{
                selColName_columnName1 =
                    settings.getString(GlideDockingNodeModel.CFG_COLUMN_NAME_1);
            }catch(Exception e) {
                // keep the default selection.
            }
            
            // Cleared on each load so columns from an earlier input spec do not remain in the
            // list.
            m_columnName1_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName1 = null;
            
            // First input port; with no specs the variable is null, the loop below is skipped and
            // the combo stays empty.
            DataTableSpec spec_columnName1 = specs.length > 0 ? specs[0] : null;
            
            // A column is listed when it matches any class in this filter; only MaestroValue is
            // given, so the isCompatible branch decides.
            Class<? extends DataValue>[] m_filterClasses_columnName1 = new Class[] {
            		MaestroValue.class
            };
             
            for (int c = 0; spec_columnName1 != null && 
                c < spec_columnName1.getNumColumns(); c++) {
                
                DataColumnSpec current = spec_columnName1.getColumnSpec(c);
                DataType type = current.getType();
                int i;

				for (i = 0; i < m_filterClasses_columnName1.length; i++) {
					Class<? extends DataValue> cl = m_filterClasses_columnName1[i];
					boolean isCompatibleCol = false;
					// For StringValue only an exact preferred value class counts, so types that
					// are merely compatible with strings are not listed; other filter classes use
					// isCompatible.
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
						m_columnName1_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName1)) {
							selectMe_columnName1 = current;
						}
						// Stops after the first matching filter, so each column is added at most
						// once.
						break; // get out of this filter classes's for loop
					}
				}
            }
            
			// Example: with compatible columns A and C and a stored name of X, no match is found,
			// so C, the last listed column, is selected.
			if (selectMe_columnName1 != null) {
				m_columnName1_ComboBox.setSelectedItem(selectMe_columnName1);
			} else {
				int size = m_columnName1_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName1_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName1 = ((DataColumnSpec) m_columnName1_ComboBox
							.getItemAt(size - 1)).getName();
				}
			}
            	
            String selColName_columnName2 = "** Unknown column **";
            try {
                selColName_columnName2 =
                    settings.getString(GlideDockingNodeModel.CFG_COLUMN_NAME_2);
            }catch(Exception e) {
                // keep the default selection.
            }
            
            m_columnName2_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName2 = null;
            
            // Second input port; this lookup is null when fewer than two specs are passed.
            DataTableSpec spec_columnName2 = specs.length > 1 ? specs[1] : null;
            
            Class<? extends DataValue>[] m_filterClasses_columnName2 = new Class[] {
            		MaestroValue.class
            };
            // Same filter rules as the first column, applied to the second spec.
            for (int c = 0; spec_columnName2 != null && 
                c < spec_columnName2.getNumColumns(); c++) {
                
                DataColumnSpec current = spec_columnName2.getColumnSpec(c);
                DataType type = current.getType();
                int i;

				for (i = 0; i < m_filterClasses_columnName2.length; i++) {
					Class<? extends DataValue> cl = m_filterClasses_columnName2[i];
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
						m_columnName2_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName2)) {
							selectMe_columnName2 = current;
						}
						break; // get out of this filter classes's for loop
					}
				}
            }
            
			// Same fallback as the first column: stored name if present, otherwise the last
			// compatible column.
			if (selectMe_columnName2 != null) {
				m_columnName2_ComboBox.setSelectedItem(selectMe_columnName2);
			} else {
				int size = m_columnName2_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName2_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName2 = ((DataColumnSpec) m_columnName2_ComboBox
							.getItemAt(size - 1)).getName();
				}
			}                 
            
            // Unlike the column keys, these reads throw InvalidSettingsException when a key is
            // missing, which ends the load and is rethrown below.
            m_bindingSite.setText(settings.getString(GlideDockingNodeModel.CFG_BINDING_SITE));
            // On a non-editable JComboBox, setSelectedItem with a string that is not in the list
            // leaves the current selection unchanged.
            m_ligandsToDock_ComboBox.setSelectedItem(settings.getString(
                    GlideDockingNodeModel.CFG_LIGANDS_TO_DOCK));
            if ( m_ligandsToDock_ComboBox.getEditor() != null ) {
                m_ligandsToDock_ComboBox.getEditor().setItem(settings.getString(
                        GlideDockingNodeModel.CFG_LIGANDS_TO_DOCK));
            }
            m_outerBox.setText(settings.getString(GlideDockingNodeModel.CFG_OUTER_BOX));
            m_receptorScaling.setText(settings.getString(GlideDockingNodeModel.CFG_RECEPTOR_SCALING));
            m_ligandScaling.setText(settings.getString(GlideDockingNodeModel.CFG_LIGAND_SCALING));
            m_maxPosesPerLigand.setText(settings.getString(GlideDockingNodeModel.CFG_MAX_POSES_PER_LIGAND));
            m_glideType_ComboBox.setSelectedItem(settings.getString(
                    GlideDockingNodeModel.CFG_GLIDE_DOCKING_TYPE));
			if ( m_glideType_ComboBox.getEditor() != null ) {
				m_glideType_ComboBox.getEditor().setItem(settings.getString(GlideDockingNodeModel.CFG_GLIDE_DOCKING_TYPE));
			}
			// The formatted fields are given Integer and Double values, which they display using
			// their number formats.
			m_minPoses.setValue(settings.getInt(GlideDockingNodeModel.CFG_MIN_POSES));
			m_cvCutoff.setValue(new Double(settings.getDouble(GlideDockingNodeModel.CFG_CV_CUTOFF)));
			m_hbondCutoff.setValue(new Double(settings.getDouble(GlideDockingNodeModel.CFG_HBOND_CUTOFF)));
			m_multiLigConf.setSelected((settings.getBoolean(
	                    GlideDockingNodeModel.CFG_MULTI_LIG_CONF)));
			m_jobname.setText(settings.getString(GlideDockingNodeModel.CFG_JOB_NAME));
            
            /* restore the selected host */
            m_hostname_multiChooserPanel.setFromHostString(settings.getString(
                "hostname"),
                GlideDockingNodeModel.logger);      
            
            /* Showing number of jobs panel */
            m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();
            
        } catch (InvalidSettingsException ex) {
        	// Turns a missing or mistyped key into NotConfigurableException, which makes KNIME
        	// refuse to open the dialog rather than show partial values.
        	throw new NotConfigurableException( ex.getMessage() );
        }
        
        // Tab shown only while at least one row inside panel is visible; otherwise it is removed
        // for this load.
        Component[] comp_panel = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i=0; i<comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }
        if (shouldShowTab) {
            // Re-adds the tab only if an earlier load removed it, avoiding a second tab with the
            // same title.
            if (getTab("GlideDocking") == null) {
            	super.addTab("GlideDocking", topPanel);
            }
        } else {
            super.removeTab("GlideDocking");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
        // _settings is null when saving before any load; then only the values written below are
        // saved.
        if (_settings != null) {
            _settings.copyTo(settings);
        }
        
        try {
        	Object columnName1_setObject = null;
            // The column combos are never made editable, so the selected item is used; with no
            // compatible column it is null, toString throws, and the catch leaves the key as
            // copied from _settings, if any.
            if (m_columnName1_ComboBox.isEditable()) {
            	columnName1_setObject = m_columnName1_ComboBox.getEditor().getItem();
            } else { // not editable
            	columnName1_setObject = m_columnName1_ComboBox.getSelectedItem();
            }
            // Column specs are stored by column name, matching how loadSettingsFrom compares names
            // when restoring the selection.
            if (columnName1_setObject instanceof DataColumnSpec) {
                // the actual value from combo box.
                settings.addString(GlideDockingNodeModel.CFG_COLUMN_NAME_1, 
                       ((DataColumnSpec) columnName1_setObject).getName());
            } else {
                settings.addString(GlideDockingNodeModel.CFG_COLUMN_NAME_1, 
                        columnName1_setObject.toString());
            }
        } catch(Exception e) {
        }
        
        try {
        	Object columnName2_setObject = null;
            if (m_columnName2_ComboBox.isEditable()) {
            	columnName2_setObject = m_columnName2_ComboBox.getEditor().getItem();
            } else { // not editable
            	columnName2_setObject = m_columnName2_ComboBox.getSelectedItem();
            }
            // Same rule as the first column: a spec is saved by its name, anything else by its
            // string form.
            if (columnName2_setObject instanceof DataColumnSpec) {
                // the actual value from combo box.
                settings.addString(GlideDockingNodeModel.CFG_COLUMN_NAME_2, 
                       ((DataColumnSpec) columnName2_setObject).getName());
            } else {
                settings.addString(GlideDockingNodeModel.CFG_COLUMN_NAME_2, 
                        columnName2_setObject.toString());
            }
        } catch(Exception e) {
        }
        
        // Binding site text is saved exactly as typed, without any check of its content.
        settings.addString(GlideDockingNodeModel.CFG_BINDING_SITE, m_bindingSite.getText());
        try {
            // Any failure reading the choice, such as a null selection, stores an empty string
            // instead of leaving the key out.
            if ( m_ligandsToDock_ComboBox.isEditable()) {
                settings.addString(GlideDockingNodeModel.CFG_LIGANDS_TO_DOCK,
                		m_ligandsToDock_ComboBox.getEditor().getItem().toString());   
            } else {
                settings.addString(GlideDockingNodeModel.CFG_LIGANDS_TO_DOCK,
                        m_ligandsToDock_ComboBox.getSelectedItem().toString());         
            }    	
		} catch (Exception ex) {
			settings.addString(GlideDockingNodeModel.CFG_LIGANDS_TO_DOCK, ""); 
		}
        
        settings.addString(GlideDockingNodeModel.CFG_OUTER_BOX, m_outerBox.getText());
        settings.addString(GlideDockingNodeModel.CFG_RECEPTOR_SCALING, m_receptorScaling.getText());
        settings.addString(GlideDockingNodeModel.CFG_LIGAND_SCALING, m_ligandScaling.getText());
        settings.addString(GlideDockingNodeModel.CFG_MAX_POSES_PER_LIGAND, m_maxPosesPerLigand.getText());
        // Same pattern for the Glide type: selected item when not editable, empty string on
        // failure.
        try {
	        if ( m_glideType_ComboBox.isEditable()) {
	        	settings.addString(GlideDockingNodeModel.CFG_GLIDE_DOCKING_TYPE,
	                	m_glideType_ComboBox.getEditor().getItem().toString());        
	        } else {
	        	settings.addString(GlideDockingNodeModel.CFG_GLIDE_DOCKING_TYPE,
	                	m_glideType_ComboBox.getSelectedItem().toString());          
	        }
        } catch (Exception ex) {
        	settings.addString(GlideDockingNodeModel.CFG_GLIDE_DOCKING_TYPE, "");
        }
		
        // getValue returns the last committed value of a JFormattedTextField, so text still being
        // edited and not yet committed is not what gets saved.
        settings.addInt(GlideDockingNodeModel.CFG_MIN_POSES, ((Number)m_minPoses.getValue()).intValue());		
        
        settings.addDouble(GlideDockingNodeModel.CFG_CV_CUTOFF, ((Number)m_cvCutoff.getValue()).doubleValue());
        settings.addDouble(GlideDockingNodeModel.CFG_HBOND_CUTOFF, ((Number)m_hbondCutoff.getValue()).doubleValue());

		// Checkbox state saved as a boolean, read back with getBoolean in loadSettingsFrom.
		settings.addBoolean(GlideDockingNodeModel.CFG_MULTI_LIG_CONF, 
	    		  m_multiLigConf.isSelected());
        
		// Job name text saved as typed; an empty field stores an empty string.
		settings.addString(GlideDockingNodeModel.CFG_JOB_NAME, m_jobname.getText());
        
        // The literal key "hostname" must match the key read when loadSettingsFrom restores the
        // host.
        settings.addString("hostname", 
                m_hostname_multiChooserPanel.getHostString());

        
    }
}
