/*
 * Builds the Swing configuration dialog for a KNIME node that computes molecular descriptors, and
 * moves its values to and from the node settings. The constructor lays out two tabs. The first
 * holds the input-column chooser, the output-structure radio buttons, one checkbox per descriptor,
 * the EState sum/average options and the output type. The second, "Job control", holds a host
 * chooser. loadSettingsFrom fills the column list from the input spec, restores every control and
 * remembers the settings object. saveSettingsTo copies those remembered settings and then
 * overwrites each key the dialog owns. Several listeners share one rule: the fall-off and neighbor
 * options are enabled only while EState sum or average is checked.
 */
package com.draralin.knime.node.moldesc;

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
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * <code>NodeDialog</code> for the "MolecularDescriptors" Node.
 * 
 * This node calculates a range of molecular properties including: molecular weight, atomic logP, hydrogen bond donors/acceptors, 
 * estate fingerprints and dependent descriptions, polar surface area, miller polarizability, and molar refractivity.
 */
public class MolecularDescriptorsNodeDialog extends NodeDialogPane {
  
	private static final int HORIZ_SPACE  = 10;
	/**
	 * Caps the width of the output-type combo box; its height is derived from the label instead.
	 */
	private static final int PANEL_WIDTH = 500;
	private NodeDialogPane thisObj=this;
	
	/**
	 * The listener added in the constructor restores defaults. It selects "Output replaces Input",
	 * sets max path to "1" and fall-off power to "2", clears all thirteen descriptor checkboxes
	 * and the neighbor box, and picks "CSV".
	 */
	public JButton m_resetButton = new JButton("Reset to defaults");
  
    private JPanel m_columnName_panel;
    private JLabel m_columnName_label;
	/**
	 * Holds DataColumnSpec objects rather than plain names, shown by
	 * DataColumnSpecListCellRenderer. It is refilled on every loadSettingsFrom, and saveSettingsTo
	 * turns the selected spec back into its name.
	 */
	private JComboBox m_columnName_ComboBox;

	/**
	 * The three output-structure buttons share one ButtonGroup, so selecting one deselects the
	 * others. Each is still saved under its own boolean key.
	 */
	private JRadioButton m_outputInclude;
	private JRadioButton m_outputUpdate;
	private JRadioButton m_outputJustOutput;

	private JCheckBox m_atomicLogP;
	private JLabel atomicLogP_label;
	JPanel atomicLogP_panel;

	private JCheckBox m_Estate;
	private JLabel Estate_label;
	JPanel Estate_panel;

	private JCheckBox m_estateKey;
	private JLabel EstateKey_label;
	JPanel EstateKey_panel;

	private JCheckBox m_estateCount;
	private JLabel EstateCount_label;
	JPanel EstateCount_panel;

	private JCheckBox m_estateSum;
	private JLabel EstateSum_label;
	JPanel EstateSum_panel;

	private JCheckBox m_estateAvg;
	private JLabel EstateAvg_label;
	JPanel EstateAvg_panel;

	/**
	 * Holds the maximum bond distance used when "only neighboring atoms" is checked. The text is
	 * saved as typed, without parsing.
	 */
	private JTextField m_maxPath;
	private JLabel maxPath_label;
	/**
	 * Its placeholder label is removed in the constructor, and the panel is then moved into the
	 * neighbor row so the text field sits between the checkbox and "bonds are considered".
	 */
	JPanel maxPath_panel;

	/**
	 * Sets how fast the perturbation falls off. It is enabled only while EState sum or average is
	 * checked, and its text is saved unparsed.
	 */
	private JTextField m_fallOfPower;
	private JLabel fallOfPower_label;
	JPanel fallOfPower_panel;

	/**
	 * Gates the max-path field. The enable rule needs both this box and EState sum or average to
	 * be checked before the field and the trailing label become active.
	 */
	private JCheckBox m_onlyNeighborAtoms;
	private JLabel onlyNeighborAtoms_label;
	JPanel onlyNeighborAtoms_panel;

	private JCheckBox m_hbd;
	private JLabel hbd_label;
	JPanel hbd_panel;

	private JCheckBox m_hba;
	private JLabel hba_label;
	JPanel hba_panel;

	private JCheckBox m_molarRefrectivity;
	private JLabel molarRefrectivity_label;
	JPanel molarRefrectivity_panel;

	private JCheckBox m_millerPolar;
	private JLabel millerPolar_label;
	JPanel millerPolar_panel;

	private JCheckBox m_molWeight;
	private JLabel molWeight_label;
	JPanel molWeight_panel;

	private JCheckBox m_polSurfaceArea;
	private JLabel polSurfaceArea_label;
	JPanel polSurfaceArea_panel;

	private JCheckBox m_numRotBonds;
	private JLabel numRotBonds_label;
	JPanel numRotBonds_panel;

    /**
     * Offers CSV, Sd and Maestro. It starts editable but is made non-editable before the
     * constructor returns, so saving reads the selected item.
     */
    private JComboBox m_outputType_ComboBox;
    private JLabel m_outputType_lab;

    /** configure -> hostname. */
    private JTextField m_hostname;
	/**
	 * Starts at the default host and is overwritten from the "hostname" key on load. It is the
	 * only control on the "Job control" tab.
	 */
	private MyHostChooserPanel m_hostname_multiChooserPanel;
    
    /**
     * topPanel wraps panel in a BorderLayout. Its empty border is resized to centre panel, and
     * panel stacks every row vertically.
     */
    JPanel topPanel=null;
    JPanel panel=null;
    /**
     * These three flags are read only by the resize listener. With the values set here, top,
     * bottom, left and right padding are all computed.
     */
    boolean hasBorderOnBottom=true;
    boolean hasNoXBorder=false;
    boolean hasNoTopBorder=false;
    
    String newline = System.getProperty("line.separator");
    
    /**
     * New pane for configuring the node dialog.
     */
    protected MolecularDescriptorsNodeDialog(String title) {

    	// Both panels must exist before the listener is attached, because the listener reads the
    	// sizes of both each time panel is resized.
    	topPanel = new JPanel();
    	panel= new JPanel();
    	// keep the content panel centered inside the top panel by adjusting the border
    	panel.addComponentListener(new ComponentAdapter(){
        	public void componentResized(ComponentEvent e) {
            	Dimension ps=panel.getPreferredSize();
            	Dimension tps=topPanel.getSize();
            	
            	// Worked example: topPanel is 600x400 and panel prefers 500x300, so xdiff=100 and
            	// ydiff=100. With div 2 every side gets 50; with div 4 (Windows) every side gets
            	// 25.
            	int xdiff=tps.width-ps.width;
            	int ydiff=tps.height-ps.height;
                	
            	int div= (MAEFileUtils.isWindows?4:2);
            	int botBorder=0;
            	// The bottom padding is computed before ydiff is clamped or zeroed. hasNoTopBorder
            	// therefore removes only the top padding and keeps the bottom one, while a
            	// negative ydiff yields 0 for both.
            	if (hasBorderOnBottom)
            		botBorder=Math.max(ydiff, 0)/div;
            	
            	if (hasNoTopBorder || ydiff<0)
            		ydiff=0;
            	// If panel prefers more width than is available, the side padding drops to 0
            	// instead of becoming negative, which EmptyBorder would not accept meaningfully.
            	if (xdiff<0)
            		xdiff=0;
            	
            	if (hasNoXBorder)
            		topPanel.setBorder(new EmptyBorder(ydiff/div, 0, botBorder, 0));
            	else
            		topPanel.setBorder(new EmptyBorder(ydiff/div, xdiff/div, botBorder, xdiff/div));
            }
        });
    	
    	
    	topPanel.setBorder(new EmptyBorder(0,0,0,0));
    	topPanel.setLayout(new BorderLayout());
    	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    	topPanel.add("Center",panel);
    	// This tab title must match the strings used with getTab and removeTab at the end of
    	// loadSettingsFrom, which show or hide this tab.
    	super.addTab("MolecularDescriptors", topPanel);
        
    	//input column combo box
        
    	m_columnName_panel= new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName_label= new JLabel("Column containing input :");

        m_columnName_ComboBox = new JComboBox();
        
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        // The vertical BoxLayout honours the maximum size, so the combo stays between 100 and 200
        // pixels wide and 25 high instead of stretching across the dialog.
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);

	// Output Box
	
	m_outputInclude = new JRadioButton("Input plus Output");
	m_outputUpdate = new JRadioButton("Output replaces Input");
	m_outputJustOutput = new JRadioButton("Output only");
	
	// Grouping makes the three choices mutually exclusive. loadSettingsFrom sets each one from its
	// own key, and the group keeps at most one selected.
	ButtonGroup bg2 = new ButtonGroup();
	bg2.add(m_outputInclude);
	bg2.add(m_outputUpdate);
	bg2.add(m_outputJustOutput);
	
	JPanel outputPanel = new JPanel();
	Border border2 = BorderFactory.createTitledBorder(" Output Column Structure ");
	outputPanel.setBorder(border2);
	
	// The same GridBagConstraints object is reused for every component. setConstraints stores a
	// copy, so changing c afterwards does not alter components already registered.
	GridBagConstraints c = new GridBagConstraints();
	GridBagLayout gridbag = new GridBagLayout();
	outputPanel.setLayout(gridbag);
	
	c.fill = GridBagConstraints.BOTH;
	c.weightx=1.0;
	gridbag.setConstraints(m_outputInclude, c);
	outputPanel.add(m_outputInclude);

	JLabel dummyLabel=new JLabel("");
	// REMAINDER ends the current grid row. The empty label fills the rest of the row so the next
	// radio button starts on a new line. c.gridwidth keeps this value for the later calls as well.
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.fill = GridBagConstraints.BOTH;
	c.weightx=1.0;
	gridbag.setConstraints(dummyLabel, c);
	outputPanel.add(dummyLabel);

	c.fill = GridBagConstraints.BOTH;
	c.weightx=1.0;
	gridbag.setConstraints(m_outputUpdate, c);
	outputPanel.add(m_outputUpdate);

	dummyLabel=new JLabel("");
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.fill = GridBagConstraints.BOTH;
	c.weightx=1.0;
	gridbag.setConstraints(dummyLabel, c);
	outputPanel.add(dummyLabel);

	c.fill = GridBagConstraints.BOTH;
	c.weightx=1.0;
	gridbag.setConstraints(m_outputJustOutput, c);
	outputPanel.add(m_outputJustOutput);

	dummyLabel=new JLabel("");
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.fill = GridBagConstraints.BOTH;
	c.weightx=1.0;
	gridbag.setConstraints(dummyLabel, c);
	outputPanel.add(dummyLabel);

	// Index 1 inserts the output box directly after the input-column row, which is the only
	// component already in panel at this point.
	panel.add(outputPanel,1);

     
     // giving the user a way to select/unselect all the checkboxes
     JPanel selAllNonePanel = new JPanel(new FlowLayout());
     JButton selAllButton = new JButton("Select All");
     // The checkbox fields are assigned further down in the constructor. That is fine, because
     // this listener reads them only when clicked, after construction has finished.
     selAllButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
      	   m_atomicLogP.setSelected(true);
      	   m_Estate.setSelected(true);
           m_hbd.setSelected(true);
           m_hba.setSelected(true);
           m_molarRefrectivity.setSelected(true);
           m_millerPolar.setSelected(true);
           m_molWeight.setSelected(true);
           m_polSurfaceArea.setSelected(true);
           m_numRotBonds.setSelected(true);
      	   m_estateKey.setSelected(true);
           m_estateCount.setSelected(true);
           m_estateSum.setSelected(true);
           m_estateAvg.setSelected(true);
           
           // now to enable/disable
           boolean sel = (m_estateAvg.isSelected() || m_estateSum.isSelected()) ? true:false;
           fallOfPower_label.setEnabled(sel);
           m_fallOfPower.setEnabled(sel);
           onlyNeighborAtoms_label.setEnabled(sel);
           m_onlyNeighborAtoms.setEnabled(sel);
           boolean sel2 = m_onlyNeighborAtoms.isSelected() ? true:false;
           maxPath_panel.setEnabled(sel && sel2);
           m_maxPath.setEnabled(sel && sel2);
           // The last component of the neighbor row is the "bonds are considered" label added
           // later in the constructor. Its enabled state follows that of the max-path field.
           onlyNeighborAtoms_panel.getComponent(onlyNeighborAtoms_panel.getComponentCount()-1).setEnabled(sel && sel2);
         }
       });
     JButton unselAllButton = new JButton("UnSelect All");
     unselAllButton.addActionListener(new ActionListener() {
         // This handler mirrors Select All. After clearing, sel is false, so fall-off power, the
         // neighbor box, the max-path field and the trailing label all end up disabled.
         public void actionPerformed(ActionEvent e) {
      	   m_atomicLogP.setSelected(false);
      	   m_Estate.setSelected(false);
           m_hbd.setSelected(false);
           m_hba.setSelected(false);
           m_molarRefrectivity.setSelected(false);
           m_millerPolar.setSelected(false);
           m_molWeight.setSelected(false);
           m_polSurfaceArea.setSelected(false);
           m_numRotBonds.setSelected(false);
      	   m_estateKey.setSelected(false);
           m_estateCount.setSelected(false);
           m_estateSum.setSelected(false);
           m_estateAvg.setSelected(false);
           
           // now to enable/disable
           boolean sel = (m_estateAvg.isSelected() || m_estateSum.isSelected()) ? true:false;
           fallOfPower_label.setEnabled(sel);
           m_fallOfPower.setEnabled(sel);
           onlyNeighborAtoms_label.setEnabled(sel);
           m_onlyNeighborAtoms.setEnabled(sel);
           boolean sel2 = m_onlyNeighborAtoms.isSelected() ? true:false;
           maxPath_panel.setEnabled(sel && sel2);
           m_maxPath.setEnabled(sel && sel2);
           onlyNeighborAtoms_panel.getComponent(onlyNeighborAtoms_panel.getComponentCount()-1).setEnabled(sel && sel2);
         }
       });
     
     selAllNonePanel.add(selAllButton);
     selAllNonePanel.add(unselAllButton);
     panel.add(selAllNonePanel);
     
        // Each descriptor row is a left-aligned FlowLayout panel with the label first and the
        // checkbox second, appended to the vertical stack in display order.
        molWeight_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        molWeight_label= new JLabel("Molecular weight");
        molWeight_panel.add(molWeight_label);
        m_molWeight = new JCheckBox();
        molWeight_panel.add(m_molWeight);
        panel.add(molWeight_panel);
        
        atomicLogP_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        atomicLogP_label= new JLabel("Atomic logP");
        atomicLogP_panel.add(atomicLogP_label);
        m_atomicLogP = new JCheckBox();
        atomicLogP_panel.add(m_atomicLogP);
        panel.add(atomicLogP_panel);
  
        hba_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        hba_label= new JLabel("Counts hydrogen bond acceptors");
        hba_panel.add(hba_label);
        m_hba = new JCheckBox();
        hba_panel.add(m_hba);
        panel.add(hba_panel);

        hbd_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        hbd_label= new JLabel("Counts hydrogen bond donors");
        hbd_panel.add(hbd_label);
        m_hbd = new JCheckBox();
        hbd_panel.add(m_hbd);
        panel.add(hbd_panel);
        
        numRotBonds_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        numRotBonds_label= new JLabel("Number of Rotatable Bonds");
        numRotBonds_panel.add(numRotBonds_label);
        m_numRotBonds = new JCheckBox();
        numRotBonds_panel.add(m_numRotBonds);
        panel.add(numRotBonds_panel);
        
        polSurfaceArea_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        polSurfaceArea_label= new JLabel("Polar Surface Area");
        polSurfaceArea_panel.add(polSurfaceArea_label);
        m_polSurfaceArea = new JCheckBox();
        polSurfaceArea_panel.add(m_polSurfaceArea);
        panel.add(polSurfaceArea_panel);
        
        Estate_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        Estate_label= new JLabel("Electrotopological states");
        Estate_panel.add(Estate_label);
        m_Estate = new JCheckBox();
        Estate_panel.add(m_Estate);
        panel.add(Estate_panel);
        
        molarRefrectivity_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        molarRefrectivity_label= new JLabel("Molar Refrectivity");
        molarRefrectivity_panel.add(molarRefrectivity_label);
        m_molarRefrectivity = new JCheckBox();
        molarRefrectivity_panel.add(m_molarRefrectivity);
        panel.add(molarRefrectivity_panel);
        
        millerPolar_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        millerPolar_label= new JLabel("Miller polarizability");
        millerPolar_panel.add(millerPolar_label);
        m_millerPolar = new JCheckBox();
        millerPolar_panel.add(m_millerPolar);
        panel.add(millerPolar_panel);
                
        // let's put the EState panels down below
        
        EstateKey_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        EstateKey_label= new JLabel("Molconn-Z Estate Key");
        EstateKey_panel.add(EstateKey_label);
        m_estateKey = new JCheckBox();
        EstateKey_panel.add(m_estateKey);
        panel.add(EstateKey_panel);
        
        EstateCount_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        EstateCount_label= new JLabel("Molconn-Z Estate Count");
        EstateCount_panel.add(EstateCount_label);
        m_estateCount = new JCheckBox();
        EstateCount_panel.add(m_estateCount);
        panel.add(EstateCount_panel);
        
        EstateSum_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        EstateSum_label= new JLabel("Molconn-Z Estate Sum");
        EstateSum_panel.add(EstateSum_label);
        m_estateSum = new JCheckBox();
        EstateSum_panel.add(m_estateSum);
        panel.add(EstateSum_panel);
                
        EstateAvg_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        EstateAvg_label= new JLabel("Molconn-Z Estate Average");
        EstateAvg_panel.add(EstateAvg_label);
        m_estateAvg = new JCheckBox();
        EstateAvg_panel.add(m_estateAvg);
        panel.add(EstateAvg_panel);
          
        maxPath_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // The one-space label only occupies the slot and is removed once the panel has been moved
        // into the neighbor row.
        maxPath_label= new JLabel(" ");
        maxPath_panel.add(maxPath_label);
        m_maxPath = new JTextField(15);
        maxPath_panel.add(m_maxPath);
        panel.add(maxPath_panel);
        
        fallOfPower_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        fallOfPower_label= new JLabel("How fast the perturbation falls");
        fallOfPower_panel.add(fallOfPower_label);
        m_fallOfPower = new JTextField(15);
        fallOfPower_panel.add(m_fallOfPower);
        panel.add(fallOfPower_panel);
        
        onlyNeighborAtoms_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        onlyNeighborAtoms_label= new JLabel("Only neighboring atoms within");
        onlyNeighborAtoms_panel.add(onlyNeighborAtoms_label);
        m_onlyNeighborAtoms = new JCheckBox();
        onlyNeighborAtoms_panel.add(m_onlyNeighborAtoms);
        panel.add(onlyNeighborAtoms_panel);
        
        // indent em some
        fallOfPower_panel.add(new JLabel("      "),0);
        onlyNeighborAtoms_panel.add(new JLabel("      "),0);
        // Adding maxPath_panel to another container takes it out of panel. The row then reads:
        // indent, label, checkbox, max-path field, "bonds are considered".
        onlyNeighborAtoms_panel.add(maxPath_panel);
        onlyNeighborAtoms_panel.add(new JLabel("bonds are considered"));

        // These calls narrow both fields from the 15 columns given at creation to 5, so they fit
        // inline within their rows.
        m_maxPath.setColumns(5);
        m_fallOfPower.setColumns(5);
        // Index 0 is the placeholder label created above, so only the text field stays in
        // maxPath_panel.
        maxPath_panel.remove(0);
        
        
        // This box can only be clicked while it is enabled, which the sum and average handlers tie
        // to one of them being checked. The max-path field therefore follows sel2 alone here.
        m_onlyNeighborAtoms.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean sel = (m_estateSum.isSelected() || m_estateAvg.isSelected()) ? true:false;
                boolean sel2 = m_onlyNeighborAtoms.isSelected() ? true:false;
                m_maxPath.setEnabled(sel2);
                onlyNeighborAtoms_panel.getComponent(onlyNeighborAtoms_panel.getComponentCount()-1).setEnabled(sel && sel2);
            }
          });
        // Sum and average use the same rule, so either box can enable the options. Example: with
        // sum checked, unchecking average keeps sel true and leaves the options enabled.
        m_estateSum.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean sel = (m_estateSum.isSelected() || m_estateAvg.isSelected()) ? true:false;
                fallOfPower_label.setEnabled(sel);
                m_fallOfPower.setEnabled(sel);
                onlyNeighborAtoms_label.setEnabled(sel);
                m_onlyNeighborAtoms.setEnabled(sel);
                boolean sel2 = m_onlyNeighborAtoms.isSelected() ? true:false;
                maxPath_panel.setEnabled(sel && sel2);
                m_maxPath.setEnabled(sel && sel2);
                onlyNeighborAtoms_panel.getComponent(onlyNeighborAtoms_panel.getComponentCount()-1).setEnabled(sel && sel2);
            }
          });
        m_estateAvg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean sel = (m_estateAvg.isSelected() || m_estateSum.isSelected()) ? true:false;
                fallOfPower_label.setEnabled(sel);
                m_fallOfPower.setEnabled(sel);
                onlyNeighborAtoms_label.setEnabled(sel);
                m_onlyNeighborAtoms.setEnabled(sel);
                boolean sel2 = m_onlyNeighborAtoms.isSelected() ? true:false;
                maxPath_panel.setEnabled(sel && sel2);
                m_maxPath.setEnabled(sel && sel2);
                onlyNeighborAtoms_panel.getComponent(onlyNeighborAtoms_panel.getComponentCount()-1).setEnabled(sel && sel2);
            }
          });
   
    	// -----------------------------------------------------------------------------------------
    	// -------------- Specify the output type 
    	
        JPanel m_outputType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_outputType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),""));
        Box outputType_fileBox= Box.createHorizontalBox();
        m_outputType_ComboBox = new JComboBox();
        m_outputType_ComboBox.setEditable(true);
        m_outputType_ComboBox.setToolTipText("Enter a string or select from one");
        JPanel outputType_stringChooserLabelBox= new JPanel();
        outputType_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel outputType_fillP = new JPanel();
        outputType_stringChooserLabelBox.add(outputType_fillP);
        m_outputType_lab= new JLabel("Output Type:");
        // The combo's maximum height follows the label's preferred height plus 6. With a 16-pixel
        // label it is capped at 22 pixels high and PANEL_WIDTH wide.
        int cbHeight_outputType = m_outputType_lab.getPreferredSize().height+6;
        m_outputType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_outputType));
        outputType_stringChooserLabelBox.add(m_outputType_lab);
        JPanel outputType_flowBox= new JPanel(new FlowLayout());
        outputType_flowBox.add(outputType_stringChooserLabelBox);
        outputType_flowBox.add(m_outputType_ComboBox);
        outputType_fileBox.add(outputType_flowBox);
        m_outputType_panel.add(outputType_fileBox);
        
		m_outputType_ComboBox.addFocusListener(new FocusAdapter() {
		    public void focusLost(FocusEvent e) {
		    }
		});

		Component editor_outputType = m_outputType_ComboBox.getEditor().getEditorComponent();
		if (editor_outputType instanceof JTextComponent) {
		    Document d = ((JTextComponent)editor_outputType).getDocument();
		    d.addDocumentListener(new DocumentListener() {
			    public void changedUpdate(DocumentEvent e) {
			    }
			    public void insertUpdate(DocumentEvent e) {
			    }
			    public void removeUpdate(DocumentEvent e) {
			    }
			});
		}

      panel.add(m_outputType_panel);
     
      
      // Add list of sample outputs
      m_outputType_ComboBox.setEditable(false);
      m_outputType_ComboBox.addItem("CSV");
      m_outputType_ComboBox.addItem("Sd");
      m_outputType_ComboBox.addItem("Maestro");
      

      
      // -----------------------------------------------------------------------------------------
      // new tab for hostname
		m_hostname_multiChooserPanel=new MyHostChooserPanel();
		// The chooser starts at the default host. loadSettingsFrom replaces this from the stored
		// "hostname" string whenever the dialog opens.
		m_hostname_multiChooserPanel.updateToDefaultHost();
        JPanel hostname_panel = new JPanel(new BorderLayout());
        hostname_panel.add("Center",m_hostname_multiChooserPanel);
        super.addTab("Job control", hostname_panel);

        // -----------------------------------------------------------------------------------------
        // reset button
        m_resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
          	  m_outputInclude.setSelected(false);
          	  m_outputUpdate.setSelected(true);
          	  m_outputJustOutput.setSelected(false);
          	  m_atomicLogP.setSelected(false);
          	  m_Estate.setSelected(false);
          	  m_maxPath.setText("1");
          	  m_fallOfPower.setText("2");
              m_onlyNeighborAtoms.setSelected(false);
              m_hbd.setSelected(false);
              m_hba.setSelected(false);
              m_molarRefrectivity.setSelected(false);
              m_millerPolar.setSelected(false);
              m_molWeight.setSelected(false);
              m_polSurfaceArea.setSelected(false);
              m_numRotBonds.setSelected(false);
              m_estateKey.setSelected(false);
              m_estateCount.setSelected(false);
              m_estateSum.setSelected(false);
              m_estateAvg.setSelected(false);
              m_outputType_ComboBox.setSelectedItem("CSV");
            }
          });    	
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
        
    }
    
  // -----------------------------------------------------------------------------------------
  // settings and specs from the last load
  private NodeSettingsRO _settings=null;
  private DataTableSpec[] _specs=null;
  	/**
  	 * Reads the column name tolerantly but every other key strictly. A missing key makes
  	 * getBoolean or getString throw InvalidSettingsException, which becomes
  	 * NotConfigurableException, and the dialog cannot be opened.
  	 */
  	@SuppressWarnings("unchecked")
  protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs)
            throws NotConfigurableException {
    	_settings=settings;
    	_specs=specs;
    	
    	// If the settings lack a column name, this text matches no real column. The fallback below
    	// then picks the last compatible column.
    	String selColName_columnName = "** Unknown column **";
        try {
            try {
            	selColName_columnName = settings.getString(MolecularDescriptorsNodeModel.CFG_COLUMN_NAME);
            } catch (Exception e) {
            	
            }

	        m_columnName_ComboBox.removeAllItems();
	        DataColumnSpec selectMe_columnName = null;
	        // With no input specs the spec is null and the loop never runs. The combo then stays
	        // empty and nothing is selected.
	        DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
		    Class[] m_filterClasses_columnName = {
		    		MaestroValue.class, 
		    		SmilesValue.class, SdfValue.class};
	        for (int c = 0; spec_columnName != null
	                && c < spec_columnName.getNumColumns(); c++) {
	            DataColumnSpec current = spec_columnName.getColumnSpec(c);
	            DataType type = current.getType();
			    // Each column is tested against the filter classes in order. The break after the
			    // first match adds a column only once, even if it is compatible with several of
			    // the chemistry types.
			    for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
			    	boolean isCompatibleCol = false;
			    	if (cl.equals(StringValue.class)) {
			    		if (type.getPreferredValueClass().equals(cl)) isCompatibleCol = true;
			    	} else {
			    		if (type.isCompatible(cl)) isCompatibleCol = true;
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
	            // Example: columns A (Smiles), B (double) and C (Sdf) with saved name "X" give the
	            // list [A, C]. Because "X" is not found, C, the last entry, is selected.
	            if (selectMe_columnName != null) {
	                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
	            } else {
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
	                    	m_columnName_ComboBox.setSelectedIndex(size-1);
	                    	selColName_columnName=((DataColumnSpec)m_columnName_ComboBox.getItemAt(size-1)).getName();
				}
	            }

			    // These three are read separately, and the ButtonGroup keeps at most one of them
			    // selected.
			    m_outputInclude.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_OUTPUT_INCLUDE));
			    m_outputUpdate.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_OUTPUT_UPDATE));
			    m_outputJustOutput.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_OUTPUT_NOTHING));
			    m_atomicLogP.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_ATOMIC_LOGP));
			    m_Estate.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_ESTATE));
				m_maxPath.setText( settings.getString( MolecularDescriptorsNodeModel.CFG_MAX_PATH ) );
				m_fallOfPower.setText( settings.getString( MolecularDescriptorsNodeModel.CFG_fall_of_power ) );
				m_onlyNeighborAtoms.setSelected(settings.getBoolean( MolecularDescriptorsNodeModel.CFG_ONLY_NEIGHBORS_CONSIDERED ));
                m_hbd.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_HBD));
                m_hba.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_HBA));
                m_molarRefrectivity.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_MOLAR_REFRECTIVITY));
                m_millerPolar.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_MILLER_POLAR));
                m_molWeight.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_MOLECULAR_WEIGHT));
                m_polSurfaceArea.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_POLAR_SURFACE_AREA));
                m_numRotBonds.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_NUM_ROT_BONDS));
                m_estateKey.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_ESTATE_KEY));
                m_estateCount.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_ESTATE_COUNT));
                m_estateSum.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_ESTATE_SUM));
                m_estateAvg.setSelected(settings.getBoolean(MolecularDescriptorsNodeModel.CFG_ESTATE_AVG));
				// This only has an effect if the stored string equals one of the three items,
				// since the combo is non-editable.
				m_outputType_ComboBox.setSelectedItem(settings.getString(MolecularDescriptorsNodeModel.CFG_OUTPUT_TYPE));
				if (m_outputType_ComboBox.getEditor() != null){
				    m_outputType_ComboBox.getEditor().setItem(settings.getString( MolecularDescriptorsNodeModel.CFG_OUTPUT_TYPE ) );
				}
				// The key "hostname" is a literal rather than a model constant. It must stay
				// identical to the key written at the end of saveSettingsTo.
				m_hostname_multiChooserPanel.setFromHostString(
						settings.getString("hostname"),
						MolecularDescriptorsNodeModel.logger);
				
            // now to enable/disable the sums
            m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();
            // Restoring the checkboxes with setSelected fires none of their ActionListeners, so
            // the enable rule is applied once here to match the loaded values.
            boolean sel = (m_estateSum.isSelected() || m_estateAvg.isSelected()) ? true:false;
            fallOfPower_label.setEnabled(sel);
            m_fallOfPower.setEnabled(sel);
            onlyNeighborAtoms_label.setEnabled(sel);
            m_onlyNeighborAtoms.setEnabled(sel);
            boolean sel2 = m_onlyNeighborAtoms.isSelected() ? true:false;
            maxPath_panel.setEnabled(sel && sel2);
            m_maxPath.setEnabled(sel && sel2);
            onlyNeighborAtoms_panel.getComponent(onlyNeighborAtoms_panel.getComponentCount()-1).setEnabled(sel && sel2);
            
            
	        } catch (InvalidSettingsException ex) {
	        	throw new NotConfigurableException(ex.getMessage());
	        }
        

        // now check if there are any components in the main dialog area
        // if none, then remove the tab
		Component[] comp_panel= panel.getComponents();
		boolean shouldShowTab=false;
		for (int i=0; i<comp_panel.length; i++){
		    if (comp_panel[i].isVisible()) {
		        shouldShowTab=true;
		        break;
		    }
		}
		if (shouldShowTab){
		    if (getTab("MolecularDescriptors")==null) super.addTab("MolecularDescriptors", topPanel);
		} else {
		    super.removeTab("MolecularDescriptors");
		}
		
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
      	// optimistic save strategy if possible (don't save values if there are no controls available) 
      	if (_settings!=null) _settings.copyTo(settings);
    	
          // save values into copied _settings object
		try {
		    // At this point settings already holds a copy of the last loaded values, and each add
		    // below overwrites its key. If no column is selected, getSelectedItem returns null and
		    // toString throws. The catch then skips the key, so the copied value, if any, remains.
		    Object columnName_setObject = null;
		    if ( m_columnName_ComboBox.isEditable() ) {
			columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
		    } else {
			columnName_setObject = m_columnName_ComboBox.getSelectedItem();
		    }
		    if (columnName_setObject instanceof DataColumnSpec) {
		    	settings.addString( MolecularDescriptorsNodeModel.CFG_COLUMN_NAME,((DataColumnSpec) columnName_setObject).getName() );
		    } else {
		    	settings.addString( MolecularDescriptorsNodeModel.CFG_COLUMN_NAME,columnName_setObject.toString() );
		    }
		} catch (Exception e) {
		}

	    	// The three output-structure flags are written separately. The model receives one true
	    	// flag when a button is selected, or three false flags if none is.
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_OUTPUT_INCLUDE, 
				m_outputInclude.isSelected());
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_OUTPUT_UPDATE, 
				m_outputUpdate.isSelected());
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_OUTPUT_NOTHING, 
				m_outputJustOutput.isSelected());
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_ATOMIC_LOGP,
				m_atomicLogP.isSelected() );
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_ESTATE, 
				m_Estate.isSelected() );
	    	// Both numeric options are stored as raw text, so input such as "abc" or "" is saved
	    	// without complaint.
	    	settings.addString(MolecularDescriptorsNodeModel.CFG_MAX_PATH, 
				m_maxPath.getText() );
	    	settings.addString(MolecularDescriptorsNodeModel.CFG_fall_of_power, 
				m_fallOfPower.getText() );
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_ONLY_NEIGHBORS_CONSIDERED, 
				m_onlyNeighborAtoms.isSelected());
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_HBD,
				m_hbd.isSelected());
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_HBA, 
				m_hba.isSelected() );
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_MOLAR_REFRECTIVITY,
				m_molarRefrectivity.isSelected());
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_MILLER_POLAR,
				m_millerPolar.isSelected());
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_MOLECULAR_WEIGHT,
				m_molWeight.isSelected());
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_POLAR_SURFACE_AREA,
				m_polSurfaceArea.isSelected());
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_NUM_ROT_BONDS,
				m_numRotBonds.isSelected());
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_ESTATE_KEY,
				m_estateKey.isSelected());
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_ESTATE_COUNT,
				m_estateCount.isSelected());
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_ESTATE_SUM,
				m_estateSum.isSelected());
	    	settings.addBoolean(MolecularDescriptorsNodeModel.CFG_ESTATE_AVG,
				m_estateAvg.isSelected());
	    	
	    	// Because the combo is non-editable, the selected item is saved. If nothing is
	    	// selected, toString throws and an empty string is stored instead.
	    	try {
	    	    if ( m_outputType_ComboBox.isEditable() ) {
	    	    	settings.addString(MolecularDescriptorsNodeModel.CFG_OUTPUT_TYPE, m_outputType_ComboBox.getEditor().getItem().toString());
			    } else {
			    	settings.addString(MolecularDescriptorsNodeModel.CFG_OUTPUT_TYPE, m_outputType_ComboBox.getSelectedItem().toString());
			    }
		    } catch (Exception ex) {
		    	settings.addString(MolecularDescriptorsNodeModel.CFG_OUTPUT_TYPE, "");
		    }

		// Written under the same literal key that loadSettingsFrom reads, using the host chooser's
		// own string form.
		settings.addString("hostname", m_hostname_multiChooserPanel.getHostString());
    }
    
  	
  
}
