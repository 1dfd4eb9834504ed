/*
 * Builds a KNIME node settings dialog with two tabs: "Minimization", holding the input-column
 * chooser, the include-log checkbox, the optional ASL text and the output-structure choice, and
 * "Job control", holding the host chooser. loadSettingsFrom reads the stored settings and the
 * first input table spec, fills the column combo box with MaestroValue-compatible columns, then
 * sets each widget. saveSettingsTo first copies the settings kept by the last load into the
 * target, then overwrites every key this dialog owns. Keys the dialog does not manage therefore
 * survive a save only if loadSettingsFrom ran first.
 */
package com.draralin.knime.node.primmin;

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

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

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

public class MinimizationNodeDialog extends NodeDialogPane {

	
	
    private static final int HORIZ_SPACE = 10;
    
   private static final int PANEL_WIDTH = 500;
   
   /*
    * Keeps track of the one and only enclosing 'this' for reference by
    * the inner classes.
    */
   private NodeDialogPane thisObj = this;  //< An alias 'this'
   
   
   /**
    * Implements the 'Reset' button that restores the default values.
    */
   public JButton m_resetButton = new JButton("Reset to defaults"); 
   
   /* Error flag and name of the column containing structures. */
   private JCheckBox m_hasErrors;
   private JLabel hasErrors_label;
   JPanel hasErrors_panel;
   private JPanel m_columnName_panel;
   private JLabel m_columnName_label; 
   private JComboBox m_columnName_ComboBox; 
   
   // Output struct
   private JRadioButton m_outputInclude;
   private JRadioButton m_outputUpdate;
   private JRadioButton m_outputJustOutput;
 
   private JCheckBox m_includeLog;
   private JLabel includeLog_label;
   JPanel includeLog_panel;
    
   /**
    * Free-text ASL expression; it is saved exactly as typed, and an empty string is allowed (the
    * reset button sets it).
    */
   private JTextArea m_aslPart;
   private JLabel aslPart_label;
   private JTextField m_jobname ;
   private JLabel  jobname_label;
   
   JPanel jobname_panel;
   
   // Panel that shows hosts 
   private MyHostChooserPanel m_hostname_multiChooserPanel;
   
   /**
    * topPanel holds panel in its BorderLayout centre, and the resize listener pads topPanel with
    * an EmptyBorder so panel stays centred.
    */
   JPanel topPanel = null;
   JPanel panel = null;

   /**
    * Read by the resize listener: hasBorderOnBottom adds bottom padding, hasNoXBorder drops left
    * and right padding, and hasNoTopBorder drops top padding.
    */
   boolean hasBorderOnBottom = true;
   boolean hasNoXBorder = false;
   boolean hasNoTopBorder = false;
   
   
   String newline = System.getProperty("line.separator");

    /*
     * Constructor that builds the dialog pane.
     */
   protected MinimizationNodeDialog(String title) {
	  
	    // Both panels must exist before the listener is attached, because the listener reads them
	    // on every resize.
	    topPanel = new JPanel();
	    panel = new JPanel();

	    //resize the panel whenever its parent panel/tabbed pane resizes
	    panel.addComponentListener(new ComponentAdapter() {
	        // Splits the spare space into padding. Example: topPanel is 600x400 and panel prefers
	        // 500x300, so xdiff = 100 and ydiff = 100; with div 2 (non-Windows) every border is
	        // 50, and on Windows (div 4) every border is 25. Negative differences are clipped to
	        // 0.
	        public void componentResized(ComponentEvent e) {
	          //keep panel centered
	          Dimension ps = panel.getPreferredSize();
	          Dimension tps = topPanel.getSize();

	          int xdiff = tps.width - ps.width;
	          int ydiff = tps.height - ps.height;

	          int div = (MAEFileUtils.isWindows ? 4 : 2);

	          // botBorder is taken from ydiff before ydiff can be zeroed below, so hasNoTopBorder
	          // removes only the top padding.
	          int botBorder = 0;
	          if (hasBorderOnBottom) {
	            botBorder = Math.max(ydiff, 0) / div;
	          }
	          
	          //no top border?
	          if(hasNoTopBorder || ydiff < 0) {
	            ydiff = 0;
	          }

	          //clip xdiff at 0
	          if (xdiff < 0) {
	            xdiff = 0;
	          }
	          
	          if (hasNoXBorder) {
	            //hard left justification
	            topPanel.setBorder(
	                new EmptyBorder(ydiff / div, 0, botBorder, 0));
	          } else {
	            //center the panel
	            topPanel.setBorder(
	                new EmptyBorder(ydiff / div, xdiff / div,
	                    botBorder, xdiff / div));
	          }
	        }
	    });

	    // Starts with no padding; the listener sets the real border on the first resize.
	    topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
	    topPanel.setLayout(new BorderLayout());
	    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
	    topPanel.add("Center", panel);
	    // The tab title must match the one loadSettingsFrom uses to look up, remove and re-add
	    // this tab.
	    super.addTab("Minimization", topPanel);

	    
	    hasErrors_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	    hasErrors_label = new JLabel("Has Errors");
	    hasErrors_panel.add(hasErrors_label);
	    m_hasErrors = new JCheckBox();
	    hasErrors_panel.add(m_hasErrors);
	    
	    m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	    m_columnName_label = new JLabel("Column containing input :");
	    m_columnName_ComboBox = new JComboBox();
	    // Shows the DataColumnSpec objects that loadSettingsFrom puts into the combo box.
	    m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
	    m_columnName_ComboBox.setMinimumSize(new Dimension(100,25));
	    m_columnName_ComboBox.setMaximumSize(new Dimension(200,25));
	    
	    // Add the label widget and new field next to it
	    m_columnName_panel.add(m_columnName_label);
	    m_columnName_panel.add(m_columnName_ComboBox);
	    
	    // Add to the panel
	    panel.add(m_columnName_panel);
	    
	    includeLog_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	    includeLog_label = new JLabel("Include Log in Output");
	    includeLog_panel.add(includeLog_label);
	    m_includeLog = new JCheckBox();
	    includeLog_panel.add(m_includeLog);
	    panel.add(includeLog_panel);
	    
	    // asl string
	    JPanel aslPart_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	    aslPart_label = new JLabel("Part of Protein to minimize (optional ASL):");
	    aslPart_panel.add(aslPart_label);
	    // A 3-row by 45-column area inside a scroll pane, so longer ASL text scrolls instead of
	    // growing the dialog.
	    m_aslPart = new JTextArea("", 3, 45);
	    JScrollPane aslPart_scrollPane = new JScrollPane(m_aslPart);
	    aslPart_panel.add(aslPart_scrollPane);
	    panel.add(aslPart_panel);
	    
	    //  jobname
	    jobname_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	    jobname_label = new JLabel("Job Name");
	    jobname_panel.add(jobname_label);
	    m_jobname = new JTextField(15);
	    jobname_panel.add(m_jobname);
	    
	    // Output structure
	    m_outputInclude = new JRadioButton("Input plus Output");
	    m_outputUpdate = new JRadioButton("Output replaces Input");
	    m_outputJustOutput = new JRadioButton("Output only");
	    // Grouping the three output choices keeps at most one selected, although each is saved
	    // under its own boolean key.
	    ButtonGroup bg2 = new ButtonGroup();
	    bg2.add(m_outputInclude);
	    bg2.add(m_outputUpdate);
	    bg2.add(m_outputJustOutput);
	    
	    JPanel outputPanel = new JPanel();
	    Border border2 = BorderFactory.createTitledBorder(" Output Column Structure ");
	    outputPanel.setBorder(border2);
	    GridBagConstraints c = new GridBagConstraints();
	    GridBagLayout gridbag = new GridBagLayout();
	    outputPanel.setLayout(gridbag);
	    
	    // The constraints object is reused. After the first empty label sets gridwidth to
	    // REMAINDER, every later component also ends its row, so the three buttons end up stacked,
	    // one per row.
	    c.fill = GridBagConstraints.BOTH;    c.weightx = 1.0;    gridbag.setConstraints(m_outputInclude, c);     outputPanel.add(m_outputInclude);
	    JLabel dummyLabel = new JLabel("");         
	    c.gridwidth = GridBagConstraints.REMAINDER;   c.fill = GridBagConstraints.BOTH;    c.weightx = 1.0;   gridbag.setConstraints(dummyLabel, c);    outputPanel.add(dummyLabel);    
	    
	    c.fill = GridBagConstraints.BOTH;    c.weightx = 1.0;   gridbag.setConstraints(m_outputUpdate, c);  outputPanel.add(m_outputUpdate);
	    dummyLabel = new JLabel("");   
	    c.gridwidth = GridBagConstraints.REMAINDER;   c.fill = GridBagConstraints.BOTH;    c.weightx = 1.0;   gridbag.setConstraints(dummyLabel, c);    outputPanel.add(dummyLabel);    
	    
	    c.fill = GridBagConstraints.BOTH;    c.weightx = 1.0;   gridbag.setConstraints(m_outputJustOutput, c);   outputPanel.add(m_outputJustOutput);
	    dummyLabel = new JLabel("");   
	    c.gridwidth = GridBagConstraints.REMAINDER;   c.fill = GridBagConstraints.BOTH;    c.weightx = 1.0;   gridbag.setConstraints(dummyLabel, c);    outputPanel.add(dummyLabel); 
	    
	    // Index 1 puts the output box right after the column chooser, ahead of the log and ASL
	    // panels already added.
	    panel.add(outputPanel, 1);

	    
	    //Job Hosts // put my host choosing panel in a border layout panel
	    // to make it look more normal.
	    m_hostname_multiChooserPanel = new MyHostChooserPanel();

	    //start off with the default host when first opened.
	    m_hostname_multiChooserPanel.updateToDefaultHost();
	        
	    // Wrapping the chooser in a BorderLayout centre lets it fill the whole Job control tab.
	    JPanel hostname_panel = new JPanel(new BorderLayout());
	    hostname_panel.add("Center", m_hostname_multiChooserPanel);
	    // The second tab. Its contents are set only through the host chooser's host string.
	    super.addTab("Job control", hostname_panel);
	    
	 // put the reset button inside its pane and add listener
	    m_resetButton.addActionListener(new ActionListener() {
	      /*
	       * Sets the dialog fields to their defaults.
	       */
	      public void actionPerformed(
	          final ActionEvent e) {
	    	  
	    	  // Defaults: "Output replaces Input" is selected, both checkboxes are cleared and
	    	  // both text fields are emptied. The column choice and the hosts are left as they
	    	  // are.
	    	  m_outputInclude.setSelected(false);
	  	      m_outputUpdate.setSelected(true);
	  	      m_outputJustOutput.setSelected(false);
	  	      m_hasErrors.setSelected(false);
	  	      m_includeLog.setSelected(false);
	  	      m_aslPart.setText("");
	  	      m_jobname.setText("");

	          
	      }
	    });
	    JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	    resetButtonPanel.add(m_resetButton);
   
   }
   
   /**
    * Kept by loadSettingsFrom. _settings is the base copied into every save.
    */
   private NodeSettingsRO _settings = null;
   private DataTableSpec[] _specs = null;
   
   /**
    * Loads the settings into the dialog and fills the column list
    * with the Maestro-compatible columns of the first input table.
    */
   protected void loadSettingsFrom(
       final NodeSettingsRO settings,
       final DataTableSpec[] specs) throws NotConfigurableException {
     
     // Stored before any read, so a later save copies these settings even if reading them fails
     // below.
     _settings = settings;
     _specs = specs;
     try {
    	  // A missing key makes getBoolean throw InvalidSettingsException. The outer catch turns
    	  // it into NotConfigurableException, and the widgets after the failing read keep their
    	  // old values.
    	  m_hasErrors.setSelected( settings.getBoolean(MinimizationNodeModel.CFG_HAS_ERRORS));
    	  // The placeholder stands in when no column name is stored. Any failure on this read is
    	  // swallowed, so a missing column key never blocks the dialog.
    	  String selColName_columnName = "** Unknown column **";
          try {
              selColName_columnName = settings.getString(MinimizationNodeModel.CFG_COLUMN_NAME);
          } catch (Exception ex) {}
          m_columnName_ComboBox.removeAllItems();
          DataColumnSpec selectMe_columnName = null;
          // Only the first input port is searched. With no specs, or with a null first spec, the
          // combo box stays empty.
          DataTableSpec spec_columnName = (specs.length > 0) ? specs[0]
                  : null;
          // The filter list holds only MaestroValue, so a column is offered when its type is
          // compatible with it.
          @SuppressWarnings("unchecked")
          Class<? extends DataValue>[] m_filterClasses_columnName = 
        	  (Class<? extends DataValue>[])new Class[] {
                      MaestroValue.class};
          for (int c = 0; spec_columnName != null && 
          	        c < spec_columnName.getNumColumns(); c++) {
          	        DataColumnSpec current = 
          	          spec_columnName.getColumnSpec(c);
          	        boolean isCompatibleCol = false;
          	        final DataType type = current.getType();
          	        attrLoop: 
          	          for (Class<? extends DataValue> cl : 
          	          m_filterClasses_columnName) {
          	          // The StringValue branch needs an exact preferred value class. With the
          	          // current filter list it is never taken.
          	          if (cl.equals(StringValue.class)) {
          	            if (type.getPreferredValueClass().equals(cl)) {
          	              isCompatibleCol = true;
          	            }
          	          } else if (type.isCompatible(cl)) {
          	            isCompatibleCol = true;
          	          }
          	          if (isCompatibleCol) {
          	            m_columnName_ComboBox.addItem(current);
          	            if (current.getName().equals(selColName_columnName)) {
          	              selectMe_columnName = current;
          	            }
          	            // Stops at the first matching filter class, so each column is added at
          	            // most once.
          	            break attrLoop;
          	          }
          	        }
          	      }
          // When the stored name is not among the compatible columns, the last one is chosen
          // instead. Example: compatible columns A and B with stored name "C" selects B.
          if (selectMe_columnName != null) {
          	  m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
          } else {
          	  int size = m_columnName_ComboBox.getItemCount();
              if (size > 0) {
          		m_columnName_ComboBox.setSelectedIndex(size - 1);
          	    selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size - 1)).getName();
              }
          }
          // Because the buttons share a group, a later true value deselects an earlier one, so the
          // last of these three keys that is true wins.
          m_outputInclude.setSelected(settings.getBoolean(MinimizationNodeModel.CFG_OUTPUT_INCLUDE));
	      m_outputUpdate.setSelected(settings.getBoolean(MinimizationNodeModel.CFG_OUTPUT_UPDATE));
	      m_outputJustOutput.setSelected(settings.getBoolean(MinimizationNodeModel.CFG_OUTPUT_NOTHING));
	      m_includeLog.setSelected( settings.getBoolean(MinimizationNodeModel.CFG_INCLUDE_LOG));
	      m_aslPart.setText( settings.getString(MinimizationNodeModel.CFG_ASL_PART));
	        m_jobname.setText(settings.getString(MinimizationNodeModel.CFG_JOB_NAME));
	        // The "hostname" key must match the one written by saveSettingsTo.
	        m_hostname_multiChooserPanel.setFromHostString(
	          settings.getString("hostname"), MinimizationNodeModel.logger);
	      // Fired after the hosts are restored, so listeners see the job count for the loaded
	      // hosts.
	      m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();
     
     } catch (InvalidSettingsException ex) {
       throw new NotConfigurableException(ex.getMessage());
     }
     
     //add or remove the Minimization tab
     Component comp_panel[] = panel.getComponents();
     boolean shouldShowTab = false;
     for(int i=0; i<comp_panel.length; i++) {
       if(comp_panel[i].isVisible()) {
         shouldShowTab = true;
         break;
       }
     }
     if(shouldShowTab) {
       // Checking first prevents adding a second tab with the same title when it is already
       // present.
       if(this.getTab("Minimization") == null)
         super.addTab("Minimization", topPanel);
     }
     else {
       super.removeTab("Minimization");
     }
   }

   /**
    * Saves the settings from the dialog.
    * Previously loaded settings are copied first so that keys not
    * handled by this dialog are kept.
    */
   protected void saveSettingsTo(
       final NodeSettingsWO settings)
       throws InvalidSettingsException {
     
     // Copying first keeps keys this dialog never writes; the writes below then override its own
     // keys. If no load happened, only the dialog's keys are saved.
     if (_settings != null) {
       _settings.copyTo(settings);
     }
     
     
     settings.addBoolean(MinimizationNodeModel.CFG_HAS_ERRORS, m_hasErrors.isSelected());
     
     
     // An editable combo box gives its editor text, otherwise the selected item is used. A
     // DataColumnSpec is saved by name. If nothing is selected the item is null, toString throws,
     // and the catch leaves the key only as copied from _settings.
     try {
  	   Object columnName_setObject = null;
         if (m_columnName_ComboBox.isEditable()) {
        	 columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
  	     } else {
  	    	 columnName_setObject = m_columnName_ComboBox.getSelectedItem();
  	         }
          if ((columnName_setObject instanceof DataColumnSpec)) {
        	  settings.addString(MinimizationNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
          } else {
        	  settings.addString(MinimizationNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
          }
        } catch (Exception e) {
    }
    
     // All three output flags are written, so the model can tell which single choice is selected.
     settings.addBoolean(MinimizationNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());  
     settings.addBoolean(MinimizationNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());  
     settings.addBoolean(MinimizationNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());  

     
     settings.addBoolean(MinimizationNodeModel.CFG_INCLUDE_LOG, m_includeLog.isSelected());  
     settings.addString(MinimizationNodeModel.CFG_ASL_PART, m_aslPart.getText()); 
     settings.addString(MinimizationNodeModel.CFG_JOB_NAME, m_jobname.getText());    

     
   
     // The host chooser serialises its selection into one string under "hostname", which
     // loadSettingsFrom reads back.
     settings.addString("hostname", 
       this.m_hostname_multiChooserPanel.getHostString());
   }
   
}
