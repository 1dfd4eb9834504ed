package com.draralin.knime.node.canvasmcs;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;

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
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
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
import org.knime.core.node.util.StringHistory;

/**
 * <code>NodeDialog</code> for the "CanvasMCS" Node.
 */
public class CanvasMCSNodeDialog extends NodeDialogPane {

  private static final int HORIZ_SPACE = 10;
    private static final int PANEL_WIDTH = 500;
  private NodeDialogPane thisObj = this;
 
  // Reset button to reset panel to default values
  public JButton m_resetButton = new JButton("Reset to defaults");
  
      //////             USER INTERFACE             //////
      //--------------------------             ---------------------------  

      //---------------------      CustomSelectionPanel function
	  private JPanel m_columnName_panel;
      private JLabel m_columnName_label;
      private JComboBox m_columnName_ComboBox;
      
      //---------------------      TitleColumnSelectionPanel function
      private JPanel m_titleColumnName_panel;
      private JLabel m_titleColumnName_label;
      private JComboBox m_titleColumnName_ComboBox;
      
         
      private JTextField m_minMolecules;
      private JLabel minMolecules_label;
      JPanel minMolecules_panel;
      
      private JTextField m_maxMolecules;
      private JLabel maxMolecules_label;
      JPanel maxMolecules_panel;
      
      private JTextField m_stopBelow;
      private JLabel stopBelow_label;
      JPanel stopBelow_panel;
      
      private JTextField m_maxLimit;
      private JLabel maxLimit_label;
      JPanel maxLimit_panel;
      
      private JCheckBox m_addRing;
      private JLabel addRing_label;
      JPanel addRing_panel;
      
      private JCheckBox m_exclusive;
      private JLabel exclusive_label;
      JPanel exclusive_panel;
      
      
      
      private JList m_atomType_list;
      private JLabel m_atomType_lab;
      private JComboBox m_customAtomTypeFile_ComboBox;
      private JLabel customAtomTypeFile_lab;
      JButton browse_customAtomTypeFile;
      private FileFilter m_customAtomTypeFile_FileFilter = null;
      private JComboBox m_outputType_ComboBox;
      private JLabel m_outputType_lab;
     
      // history holding the previous file locations
      static String[] getFileHistory_customAtomTypeFile() {
    	  // This history key string must match the one used in the browse handler and the combo
    	  // box listener, or entries written there will not be read back here.
    	  StringHistory h = StringHistory.getInstance("canvasmcs_customAtomTypeFile_file");
    	  Vector<String> validLoc = new Vector<String>();
    	  for (int l = 0; l < h.getHistory().length; l++) {
    		  String loc = h.getHistory()[l];
    		  URL url = null;
    		  try
    		  {
    			  url = new URL(loc);
    			  if (url.getProtocol().equalsIgnoreCase("FILE")) {
    				  new File(url.getPath());
    				  validLoc.add(url.getFile());
    			  } else {
    				  validLoc.add(loc);
    			  }
    		  }
    		  catch (MalformedURLException mue) {
    			  // not a URL! See if a filename and convert to URL.
    			  try
    			  {
    				  url = new URL("file:" + loc);
    				  if (url.getProtocol().equalsIgnoreCase("FILE")) {
    					  new File(url.getPath());
        				  validLoc.add(url.getFile());
    				  } else {
    					  validLoc.add(loc);
    				  }
    			  }
    			  catch (MalformedURLException ignored) {
    			  }
    		  }
		  }
		  // With no usable history, this returns an empty array and the combo box is left empty.
		  return validLoc.toArray(new String[0]);
	  }

	  // atom type definitions
	  private final String m_atomType_1 = "1: All atoms & bonds equivalent";
	  private final String m_atomType_2 = "2: Atoms distinguished by HB acceptor/donor; all bonds equivalent.";
	  private final String m_atomType_3 = "3: Atoms distinguished by hybridization state; all bonds equivalent";
	  private final String m_atomType_4 = "4: Atoms distinguished by functional type: {H}, {C}, {F,Cl}, {Br,I}, {N,0}, {S}, {other}; bonds by hybridization";
	  private final String m_atomType_5 = "5: Mol2 atom types; all bonds equivalent";
	  private final String m_atomType_6 = "6: Atoms distinguished by whether terminal, halogen, HB acceptor/donor; bonds distinguished by bond order";
	  private final String m_atomType_7 = "7: Atomic number and bond order";
	  private final String m_atomType_8 = "8: Atoms distinguished by ring size, aromaticity, HB acceptor/donor, ionization potential, whether terminal, whether halogen; bonds distinguished by bond order";
	  private final String m_atomType_9 = "9: Carhart atom types (atom-pairs approach); all bonds equivalent";
	  private final String m_atomType_10 = "10: Daylight invariant atom types; bonds distinguished by bond order";
	  private final String m_atomType_11 = "11: Atomic number and aromaticity; bond order";
	  private final String m_atomType_C = "C: Custom";
	  

    JPanel topPanel = null;
    JPanel panel = null;
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false; // means that there is no padding on 
	// the right and left edges, for use in windows
	// which have many components that need horizontal
	// stretching.
	boolean hasNoTopBorder = false; // means that there is no padding on 
	// the top edge, for use in windows
	// which have all components aligned to the top.
	String newline = System.getProperty("line.separator");
	 
  /*
   * Creates/initializes all user interface components.
   */
  protected CanvasMCSNodeDialog(String title) {	  
    topPanel = new JPanel();
    panel = new JPanel();
    // Add component listener to resize the panel depending upon the
    // dimensions of its container (like dialog window) and the size
    // of the panel components.
    panel.addComponentListener(new ComponentAdapter(){
      public void componentResized(ComponentEvent e) {
        Dimension ps = panel.getPreferredSize();
        Dimension tps = topPanel.getSize();
        // if preferred size is larger than the window size in one direction, 
        // make sure there is no border in that dimension so the panel fills up
        // the space.
        int xdiff = tps.width - ps.width;
        int ydiff = tps.height - ps.height;
        // Each border side gets a fraction of the spare space, 1/4 on Windows and 1/2 elsewhere.
        // For example, with a 600 px high window and a 400 px preferred height, ydiff is 200. That
        // gives 100 px top and bottom borders on other platforms, and 50 px each on Windows, where
        // the panel keeps the rest.
        int div = MAEFileUtils.isWindows?4:2;
        int botBorder = 0;
        
        // The bottom share is taken from ydiff before ydiff is clamped or zeroed below.
        // hasNoTopBorder therefore removes only the top padding, not the bottom one.
        if (hasBorderOnBottom) {
			// allow for part of the border padding on the bottom
        	 botBorder = ydiff/div;
     	}
        // Clamping keeps the top and side borders from going negative when the contents are larger
        // than the window, so the panel fills the space instead.
        if (hasNoTopBorder || ydiff < 0) ydiff = 0;
        if (xdiff < 0) xdiff = 0;
        if (hasNoXBorder) {
           topPanel.setBorder(new EmptyBorder(ydiff/div, 0, 
                botBorder, 0));
        } else {
           topPanel.setBorder(new EmptyBorder(ydiff/div, xdiff/div, 
                botBorder, xdiff/div));
        } 
      }
    });
    
    // There is no padding until the first resize event computes the borders.
    topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
    topPanel.setLayout(new BorderLayout());
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));    
    // panel fills the center of topPanel. topPanel carries the computed padding, and panel keeps
    // the vertical stack of rows.
    topPanel.add("Center", panel);
    
	// The title "CanvasMCS" must match the one used with getTab/removeTab in loadSettingsFrom.
	super.addTab("CanvasMCS", topPanel);
	
    // fill in all of the contents of the panel with
    // user interface elements
   
    
    //////             USER INTERFACE             //////
    //--------------------------             ---------------------------    
	  
    //---------------------      CustomSelectionPanel function
    int instr_panel_height = 25;
    m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    m_columnName_label = new JLabel("Column containing molecules :");
    m_columnName_ComboBox = new JComboBox();
    m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
    // The minimum width is PANEL_WIDTH/5, which is 100 px, and the maximum is 200 px. The height
    // is fixed at 25 px.
    m_columnName_ComboBox.setMinimumSize(new Dimension(PANEL_WIDTH/5, instr_panel_height)); 
    m_columnName_ComboBox.setMaximumSize(new Dimension(200, instr_panel_height));
    m_columnName_panel.add(m_columnName_label);
    m_columnName_panel.add(m_columnName_ComboBox);
    panel.add(m_columnName_panel);
    
    
    //---------------------     smiles title column
    m_titleColumnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    m_titleColumnName_label = new JLabel("Column containing title for smiles :");
    m_titleColumnName_ComboBox = new JComboBox();
    m_titleColumnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
    m_titleColumnName_ComboBox.setMinimumSize(new Dimension(PANEL_WIDTH/5, instr_panel_height)); 
    m_titleColumnName_ComboBox.setMaximumSize(new Dimension(200, instr_panel_height));
    m_titleColumnName_panel.add(m_titleColumnName_label);
    m_titleColumnName_panel.add(m_titleColumnName_ComboBox);
    panel.add(m_titleColumnName_panel);
    
    //---------------------      Input Molecules Panel function 
    minMolecules_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    minMolecules_label = new JLabel("Minimum number of molecules that must match MCS:");
    minMolecules_panel.add(minMolecules_label);
    m_minMolecules = new JTextField(15);
    minMolecules_panel.add(m_minMolecules);
    panel.add(minMolecules_panel);
   
    maxMolecules_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    maxMolecules_label = new JLabel("Maximum number of molecules that must match MCS:");
    maxMolecules_panel.add(maxMolecules_label);
    m_maxMolecules = new JTextField(15);
    maxMolecules_panel.add(m_maxMolecules);
    panel.add(maxMolecules_panel);
    
    stopBelow_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    stopBelow_label = new JLabel("Stop searching when atom and bond count go below:");
    stopBelow_panel.add(stopBelow_label);
    m_stopBelow = new JTextField(15);
    stopBelow_panel.add(m_stopBelow);
    panel.add(stopBelow_panel);
    
    maxLimit_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    maxLimit_label = new JLabel("Maximum number of molecules to process:");
    maxLimit_panel.add(maxLimit_label);
    m_maxLimit = new JTextField(15);
    maxLimit_panel.add(m_maxLimit);
    panel.add(maxLimit_panel);
    
    addRing_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    addRing_label = new JLabel("Mark ring atoms in output SMARTS:");
    addRing_panel.add(addRing_label);
    m_addRing = new JCheckBox();
    addRing_panel.add(m_addRing);
    panel.add(addRing_panel);
    
   
    exclusive_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    exclusive_label = new JLabel("Restrict compound membership to at most a single MCS group:");
    exclusive_panel.add(exclusive_label);
    m_exclusive = new JCheckBox();
    exclusive_panel.add(m_exclusive);
    panel.add(exclusive_panel);
  
    
    //--------------------     Atom Type Panel function
    JPanel m_atomType_panel = new JPanel();
    m_atomType_panel.setLayout(new BoxLayout(m_atomType_panel, BoxLayout.Y_AXIS));
    m_atomType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Atom/bond typing"));
    String[] m_atomType_Array = { m_atomType_1, m_atomType_2, m_atomType_3, m_atomType_4,
    								m_atomType_5, m_atomType_6, m_atomType_7, m_atomType_8,
    								m_atomType_9, m_atomType_10, m_atomType_11, m_atomType_C};
   
    m_atomType_list = new JList(m_atomType_Array);
	m_atomType_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	m_atomType_list.setVisibleRowCount(5);
    m_atomType_lab = new JLabel("Select atom type:");
    // Each list row is allowed the label height plus 6 px. For example, a 16 px label gives a 22 ×
    // 5 = 110 px high scroller, matching the five visible rows.
    int cbHeight_fpAtomType = m_atomType_lab.getPreferredSize().height + 6;
    JScrollPane atomType_listScroller = new JScrollPane(m_atomType_list);
    atomType_listScroller.setPreferredSize(new Dimension(PANEL_WIDTH, (cbHeight_fpAtomType* 5)));
    m_atomType_panel.add(atomType_listScroller);
    panel.add(m_atomType_panel);
    
    //------------------          Custom Atom Type File Chooser
    JPanel m_customAtomTypeFile_panel = new JPanel();
    m_customAtomTypeFile_panel.setLayout(new BoxLayout(m_customAtomTypeFile_panel, BoxLayout.Y_AXIS));
    m_customAtomTypeFile_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder())); 
    
    JPanel customAtomTypeFile_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));
    
    browse_customAtomTypeFile = new JButton("Browse...");
    int buttonHeight_customAtomTypeFile = browse_customAtomTypeFile.getPreferredSize().height;
    m_customAtomTypeFile_ComboBox = new JComboBox();
    m_customAtomTypeFile_ComboBox.setEditable(true);
    // The combo box height is tied to the Browse button's preferred height so the two line up in
    // the row.
    m_customAtomTypeFile_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, buttonHeight_customAtomTypeFile));
    m_customAtomTypeFile_ComboBox.setMinimumSize(new Dimension(350, buttonHeight_customAtomTypeFile));
    m_customAtomTypeFile_ComboBox.setPreferredSize(new Dimension(350, buttonHeight_customAtomTypeFile));
    m_customAtomTypeFile_ComboBox.setToolTipText("Enter an URL of an ASCII datafile, select from recent files, or browse");
   
    
    // add this component to a panel with a constant label
    customAtomTypeFile_fileBox.add(Box.createHorizontalGlue());
    JPanel customAtomTypeFile_fileLabelBox = new JPanel();
    GridBagLayout customAtomTypeFile_fileLabelBox_gridbag = new GridBagLayout();
    GridBagConstraints customAtomTypeFile_c = new GridBagConstraints();
    customAtomTypeFile_fileLabelBox.setLayout(customAtomTypeFile_fileLabelBox_gridbag);
    // The filler panel takes all extra width (weight 1, RELATIVE), and the label ends the row
    // (weight 0, REMAINDER). This pushes the label toward the combo box.
    customAtomTypeFile_c.gridwidth = GridBagConstraints.RELATIVE;
    customAtomTypeFile_c.weightx = 1.0;
    // make fillp and label come closer together
    JPanel customAtomTypeFile_fillP = new JPanel();
    customAtomTypeFile_fileLabelBox_gridbag.setConstraints(customAtomTypeFile_fillP, customAtomTypeFile_c);
    customAtomTypeFile_fileLabelBox.add(customAtomTypeFile_fillP);
    customAtomTypeFile_lab = new JLabel("Atom Type Definition File (only with Custom Atom Type):");
    customAtomTypeFile_c.weightx = 0.0;
    customAtomTypeFile_c.gridwidth = GridBagConstraints.REMAINDER;
    customAtomTypeFile_fileLabelBox_gridbag.setConstraints(customAtomTypeFile_lab, customAtomTypeFile_c);
    customAtomTypeFile_fileLabelBox.add(customAtomTypeFile_lab);
    customAtomTypeFile_fileBox.add(customAtomTypeFile_fileLabelBox); 
    customAtomTypeFile_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
    customAtomTypeFile_fileBox.add(m_customAtomTypeFile_ComboBox);
    customAtomTypeFile_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
    customAtomTypeFile_fileBox.add(browse_customAtomTypeFile);
    customAtomTypeFile_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
    m_customAtomTypeFile_panel.add(customAtomTypeFile_fileBox);
  
    
    // focus listener on the combo box; currently does nothing
    m_customAtomTypeFile_ComboBox.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
      }
    });
    
    // document listener on the editor's text field; currently does nothing
    Component editor_customAtomTypeFile = m_customAtomTypeFile_ComboBox.getEditor().getEditorComponent();
    if (editor_customAtomTypeFile instanceof JTextComponent) {
      Document d = ((JTextComponent)editor_customAtomTypeFile).getDocument();
      d.addDocumentListener(new DocumentListener() {
        public void changedUpdate(DocumentEvent e) {
        }
        public void insertUpdate(DocumentEvent e) {
        }
        public void removeUpdate(DocumentEvent e) {
        }
      });
    }
    
    /* Add listeners to the input file browse buttons and handle events */
    // This also saves the most recently browsed set of directories
    browse_customAtomTypeFile.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        
        String newFile = "";

        if (m_customAtomTypeFile_ComboBox.isEditable()) {  
      	    newFile = m_customAtomTypeFile_ComboBox.getEditor().getItem().toString();
        }
        else {
      	    newFile = m_customAtomTypeFile_ComboBox.getSelectedItem().toString();
        }
        final JFileChooser chooser;
        
        String[] hist = StringHistory.getInstance("canvasmcs_customAtomTypeFile_file").getHistory();
	    // getParent returns null for an empty string or a bare file name. In that case the chooser
	    // opens in its default directory.
	    String absPath = new File(newFile).getParent();
        if (absPath != null) {
          // Start at the typed file only when its parent directory exists. Otherwise fall back to
          // the most recent history entry.
          if (newFile != null && newFile.length() > 0 &&
              new File(new File(newFile).getParent()).exists()) {
            chooser = new JFileChooser(newFile);
          } else if (hist.length > 0) {
    		// get the most recently used file - might be a dir
    		absPath = new File(hist[0]).getParent();
    		newFile = hist[0];
    		File histFile = new File(hist[0]);
            // If the history entry is missing or is a regular file, start in its parent directory
            // when that exists, so the chooser opens on a folder.
            if (!histFile.exists() || histFile.isFile()) {
        	  if (absPath != null && new File(absPath).exists()) {
        		  newFile = absPath;
        	  }
            }
    		chooser = new JFileChooser(newFile);
          } else {
            chooser = new JFileChooser(newFile);
          }
        } else {
          chooser = new JFileChooser();
        }
        
        if (m_customAtomTypeFile_FileFilter != null) {
          chooser.setFileFilter(m_customAtomTypeFile_FileFilter);
        }
        final int returnVal = chooser.showOpenDialog(getPanel().getParent());
        if(returnVal == JFileChooser.APPROVE_OPTION) {
          String path;
          try {
    	    path = chooser.getSelectedFile().getAbsoluteFile().toString();
          } catch (Exception e2) {
            path = "<Error: Couldn't get filename from chooser>"; // not chooser.getName(), that gives just filename
          }
          if (path != null) {
        	// The chosen path is put at the top of the list and then selected, so the editor text
        	// and the saved value both reflect it.
        	MAEFileUtils.addItemAtBeginning(m_customAtomTypeFile_ComboBox, path);
            m_customAtomTypeFile_ComboBox.setSelectedItem(path);
        	// record the chosen file in the history
            StringHistory.getInstance("canvasmcs_customAtomTypeFile_file").add(path);
          }
        }
        // Editing is turned back on after the chooser closes, whatever the result.
        m_customAtomTypeFile_ComboBox.setEditable(true);
      } 
    });
    
    // add action listener to combobox
    // to save, add to computer history
    m_customAtomTypeFile_ComboBox.addActionListener(new ActionListener() {
      // This fires on every selection change, including setSelectedItem calls made while loading
      // settings. Each non-empty value is then added to the shared history.
      public void actionPerformed(ActionEvent e) {
    	// if editing, get the item from the editor. Otherwise, get it from
    	// the dropdown.
    	String str = m_customAtomTypeFile_ComboBox.getEditor().getItem().toString();
  	    // An empty editor falls back to the selected list item before giving up.
  	    if ((str == null || str.length() == 0) && m_customAtomTypeFile_ComboBox.getSelectedItem() != null) {
  	    	str = m_customAtomTypeFile_ComboBox.getSelectedItem().toString();
  	    }
    	if (str != null && str.length() > 0) {
                  StringHistory.getInstance("canvasmcs_customAtomTypeFile_file").add(str);
    	}		
      }
    });
    
    panel.add(m_customAtomTypeFile_panel);
    
    //------------------            Output Type Panel function
    JPanel m_outputType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    m_outputType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
    
    Box outputType_fileBox = Box.createHorizontalBox();
    m_outputType_ComboBox = new JComboBox();
    m_outputType_ComboBox.setEditable(true);     
    m_outputType_ComboBox.setToolTipText("Enter a string or select from one");
    JPanel outputType_stringChooserLabelBox = new JPanel();
    outputType_stringChooserLabelBox.setLayout(new FlowLayout());
    // make fillp and label come closer together
    JPanel outputType_fillP = new JPanel();
    outputType_stringChooserLabelBox.add(outputType_fillP);
    m_outputType_lab = new JLabel("Output Type:"); 
    int cbHeight_outputType = m_outputType_lab.getPreferredSize().height + 6;
    m_outputType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_outputType));
    outputType_stringChooserLabelBox.add(m_outputType_lab);
    JPanel outputType_flowBox = new JPanel(new FlowLayout());
    outputType_flowBox.add(outputType_stringChooserLabelBox);
    outputType_flowBox.add(m_outputType_ComboBox);
    outputType_fileBox.add(outputType_flowBox);
    m_outputType_panel.add(outputType_fileBox);
    // focus listener on the combo box; currently does nothing
    m_outputType_ComboBox.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
      }
    });
    // document listener on the editor's text field; currently does nothing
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
    
    //----------------     set defaults
    m_outputType_ComboBox.setEditable(false);
    // This overrides the 15 columns given at construction, so the four number fields are six
    // characters wide.
    m_minMolecules.setColumns(6);
    m_maxMolecules.setColumns(6);
    m_stopBelow.setColumns(6);
    m_maxLimit.setColumns(6);
    
    
    //----------------     Make custom input type descriptions panel grayed if "custom" atom type not chosen
    m_atomType_list.addListSelectionListener(new ListSelectionListener() {
    	public void valueChanged(ListSelectionEvent eve)
    	{
    		// Index 11 is the "C: Custom" entry, the twelfth element of the array built above.
    		// Inserting, removing or reordering entries there changes which entry enables the
    		// custom file controls.
    		boolean isCustom = m_atomType_list.getSelectedIndex() == 11;
    		m_customAtomTypeFile_ComboBox.setEnabled(isCustom);
    		customAtomTypeFile_fileLabelBox.setEnabled(isCustom);
    		browse_customAtomTypeFile.setEnabled(isCustom);
    		customAtomTypeFile_lab.setEnabled(isCustom);
    	}
    }  );
	
    //------------  Disable smiles title field if no smiles column selected
    m_columnName_ComboBox.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e) {
			// The combo box holds only DataColumnSpec items. It is null while being emptied by
			// removeAllItems during loading, in which case the title controls keep their current
			// state.
			DataColumnSpec dcs = (DataColumnSpec) m_columnName_ComboBox.getSelectedItem();
			if (dcs != null) {
				// The title column controls are enabled only for SMILES input. A Maestro or SDF
				// column disables them, but the title column is still saved.
				boolean isSmiles = dcs.getType().isCompatible(SmilesValue.class);
                m_titleColumnName_ComboBox.setEnabled(isSmiles);
                m_titleColumnName_label.setEnabled(isSmiles);
			}
		}
	});
    
    // available output types
    m_outputType_ComboBox.addItem("CSV");
    m_outputType_ComboBox.addItem("Sd");
    m_outputType_ComboBox.addItem("Maestro");
    
	m_resetButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {			
			m_minMolecules.setText("");
			m_maxMolecules.setText("");
			m_stopBelow.setText("");
			// Reset restores max limit 750, atom type 11 and CSV output. The numeric fields are
			// cleared to empty strings.
			m_maxLimit.setText("750");
			m_addRing.setSelected(false);
			m_exclusive.setSelected(false);
			setAtomType("11");
			m_outputType_ComboBox.setSelectedItem("CSV");
		}
	});
	JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	resetButtonPanel.add(m_resetButton);
   }

	/**
	 * Get the atom type value
	 * @return String
	 */
    protected String getAtomType() {
    	// getSelectedValue returns one of the label strings. Each is matched by content back to
    	// its code "1"–"11" or "C". Returns null when nothing is selected.
    	String atom_type = (String) m_atomType_list.getSelectedValue();
    	if (atom_type != null) {
    		// m_atomType_1 represents ID=1, etc.
    		if (atom_type.equals(m_atomType_1)) { return "1"; }
    		if (atom_type.equals(m_atomType_2)) { return "2"; }
    		if (atom_type.equals(m_atomType_3)) { return "3"; }
    		if (atom_type.equals(m_atomType_4)) { return "4"; }
    		if (atom_type.equals(m_atomType_5)) { return "5"; }
    		if (atom_type.equals(m_atomType_6)) { return "6"; }
    		if (atom_type.equals(m_atomType_7)) { return "7"; }
    		if (atom_type.equals(m_atomType_8)) { return "8"; }
    		if (atom_type.equals(m_atomType_9)) { return "9"; }
    		if (atom_type.equals(m_atomType_10)) { return "10"; }
    		if (atom_type.equals(m_atomType_11)) { return "11"; }
    		if (atom_type.equals(m_atomType_C)) { return "C"; }
    	}
    	return null;
    }

    /**
     * A null or unknown code leaves the current selection unchanged. Passing true scrolls the list
     * so the selected entry is visible.
     */
    protected void setAtomType(String atom_type) {
    	// this should be a string containing an integer or "C", with code set
		//  as follows:
		//	1: All atoms & bonds equivalent
		//	2: Atoms distinguished by HB acceptor/donor; all bonds equivalent.
		//	3: Atoms distinguished by hybridization state; all bonds equivalent
		//	4: Atoms distinguished by functional type: {H}, {C}, {F,Cl}, {Br,I}, {N,0}, {S}, {other}; bonds by hybridization
		//	5: Mol2 atom types; all bonds equivalent
		//	6: Atoms distinguished by whether terminal, halogen, HB acceptor/donor; bonds distinguished by bond order
		//	7: Atomic number and bond order
		//	8: Atoms distinguished by ring size, aromaticity, HB acceptor/donor, ionization potential, whether terminal, whether halogen; bonds distinguished by bond order
		//	9: Carhart atom types (atom-pairs approach); all bonds equivalent
		//	10: Daylight invariant atom types; bonds distinguished by bond order
		//	11: Atomic number and aromaticity; bond order
		//	C: Custom
    	if (atom_type != null) {
    		if (atom_type.equals("1")) {    		m_atomType_list.setSelectedValue(m_atomType_1, true);  }
    		if (atom_type.equals("2")) {    		m_atomType_list.setSelectedValue(m_atomType_2, true);  }
    		if (atom_type.equals("3")) {    		m_atomType_list.setSelectedValue(m_atomType_3, true);  }
    		if (atom_type.equals("4")) {    		m_atomType_list.setSelectedValue(m_atomType_4, true);  }
    		if (atom_type.equals("5")) {    		m_atomType_list.setSelectedValue(m_atomType_5, true);  }
    		if (atom_type.equals("6")) {    		m_atomType_list.setSelectedValue(m_atomType_6, true);  }
    		if (atom_type.equals("7")) {    		m_atomType_list.setSelectedValue(m_atomType_7, true);  }
    		if (atom_type.equals("8")) {    		m_atomType_list.setSelectedValue(m_atomType_8, true);  }
    		if (atom_type.equals("9")) {    		m_atomType_list.setSelectedValue(m_atomType_9, true);  }
    		if (atom_type.equals("10")) {    		m_atomType_list.setSelectedValue(m_atomType_10, true);  }
    		if (atom_type.equals("11")) {    		m_atomType_list.setSelectedValue(m_atomType_11, true);  }
    		if (atom_type.equals("C")) {    		m_atomType_list.setSelectedValue(m_atomType_C, true);  }
    	}
    }

    
	// settings and specs from the last load; the settings are copied again on save.
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	/**
	 * Is called when the dialog is opened. In this method it updates the
	 * content of the dialog according to the settings passed in <code>settings
	 * </code>.
	 * 
	 * @param settings
	 *            The settings used to update the dialog's content.
	 * @param specs
	 *            Input data's table specs.
	 * @throws NotConfigurableException
	 *             If the settings are invalid.
	 * @see NodeDialogPane#loadSettingsFrom(org.knime.core.node.NodeSettingsRO,
	 *      org.knime.core.data.DataTableSpec[])
	 */
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
            throws NotConfigurableException {   	
    	
	   		// Kept so saveSettingsTo can copy keys the dialog does not edit.
	   		_settings = settings;
	   		_specs = specs;
	   		

      // Placeholder used when no column name is stored. Unless a column carries exactly this name,
      // no match is found and the fallback below selects a column.
      String selColName_columnName = "** Unknown column **";
     
      try {
    	   	
    	   // getting stored name of the column containing molecules
          try {
          	selColName_columnName = settings.getString(CanvasMCSNodeModel.CFG_COLUMN_NAME);
          } catch (Exception e) {
          	// swallow
          }
          
    	  // fill the combo box from the input table spec
          m_columnName_ComboBox.removeAllItems();
          
          DataColumnSpec selectMe_columnName = null;
          // An empty specs array leaves the combo box empty, and the fallback selection is
          // skipped.
          DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;

          // Only the isCompatible branch applies here, since StringValue is not in this list. A
          // column is listed if its type is compatible with any of the three molecule value
          // classes.
          Class[] m_filterClasses_columnName = new Class[]{MaestroValue.class, SmilesValue.class, SdfValue.class};
          	              
          // additionally filter default list. Allow Maestro, Smiles or Sdf to represent molecules
          for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
        	  DataColumnSpec current = spec_columnName.getColumnSpec(c);
              DataType type = current.getType();
              boolean isCompatibleCol = false;

              for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
                if (cl.equals(StringValue.class)) {
                  if (type.getPreferredValueClass().equals(cl)) {
                	  isCompatibleCol = true;
                  }
                }
                else {
                  if (type.isCompatible(cl)) {
                	  isCompatibleCol = true;
                  }
                }
                
                // The continue tries the next value class. The break after a match ensures each
                // column is added only once, even if several classes match.
                if (!isCompatibleCol) continue;
                
                // a compatible column found.
                m_columnName_ComboBox.addItem(current);
                if (current.getName().equals(selColName_columnName)) {
                	selectMe_columnName = current;
                }                
                // Since only want columns which are compatible to any of the classes contained in 
                // m_filterClasses, break out of this loop if already found.
                break;
                
              } // for each DataValueClass
              
            } // for each column in the table
          
           // When the stored name is not among the compatible columns, the last compatible column
           // is selected.
           if (selectMe_columnName != null) {
            m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
           } else {
             int size = m_columnName_ComboBox.getItemCount();
             if (size > 0) {
               m_columnName_ComboBox.setSelectedIndex(size - 1);
               selColName_columnName = (((DataColumnSpec)m_columnName_ComboBox.getItemAt(size - 1)).getName());
             }
           }
          
           // - Smiles title column name
           String selColName_titleColumnName = "** Unknown column **";
          
           // if last selected smiles title column name not found in saved settings, grab last found item in ComboBox
           try {
           	selColName_titleColumnName = settings.getString(CanvasMCSNodeModel.CFG_TITLE_COLUMN_NAME);
           } catch (Exception e) {
           	// swallow
           }
           
       	  // fill the combo box from the input table spec
           m_titleColumnName_ComboBox.removeAllItems();
           
           DataColumnSpec selectMe_titleColumnName = null;
           DataTableSpec spec_titleColumnName = specs.length > 0 ? specs[0] : null;

           // For StringValue, the preferred value class must be exactly StringValue. Types that
           // are merely compatible with StringValue but prefer another value class are not listed.
           // IntValue uses plain compatibility.
           Class[] m_filterClasses_titleColumnName = new Class[]{StringValue.class, IntValue.class};
           	              
           // additionally filter default list. Allow string or integer columns as titles
           for (int c = 0; spec_titleColumnName != null && c < spec_titleColumnName.getNumColumns(); c++) {
         	  DataColumnSpec current = spec_titleColumnName.getColumnSpec(c);
               DataType type = current.getType();
               boolean isCompatibleCol = false;

               for (Class<? extends DataValue> cl : m_filterClasses_titleColumnName) {
                 if (cl.equals(StringValue.class)) {
                   if (type.getPreferredValueClass().equals(cl)) {
                 	  isCompatibleCol = true;
                   }
                 }
                 else {
                   if (type.isCompatible(cl)) {
                 	  isCompatibleCol = true;
                   }
                 }
                 
                 if (!isCompatibleCol) continue;
                 
                 // a compatible column found.
                 m_titleColumnName_ComboBox.addItem(current);
                 if (current.getName().equals(selColName_titleColumnName)) {
                 	selectMe_titleColumnName = current;
                 }                
                 // Since only want columns which are compatible to any of the classes contained in 
                 // m_filterClasses, break out of this loop if already found.
                 break;
                 
               } // for each DataValueClass
               
             } // for each column in the table
           
            // Same fallback as for the molecule column: the last compatible column is selected if
            // the stored title column is not found.
            if (selectMe_titleColumnName != null) {
             m_titleColumnName_ComboBox.setSelectedItem(selectMe_titleColumnName);
            } else {
              int size = m_titleColumnName_ComboBox.getItemCount();
              if (size > 0) {
                m_titleColumnName_ComboBox.setSelectedIndex(size - 1);
                selColName_titleColumnName = (((DataColumnSpec)m_titleColumnName_ComboBox.getItemAt(size - 1)).getName());
              }
            }
            
            
          // These getString/getBoolean calls throw InvalidSettingsException when a key is missing,
          // which is rethrown as NotConfigurableException. The column name keys above are read
          // inside their own catch, so a missing column key is tolerated.
          m_minMolecules.setText(settings.getString(CanvasMCSNodeModel.CFG_MIN_MOLECULES));
          m_maxMolecules.setText(settings.getString(CanvasMCSNodeModel.CFG_MAX_MOLECULES));
          m_stopBelow.setText(settings.getString(CanvasMCSNodeModel.CFG_STOP_BELOW));
          m_maxLimit.setText(settings.getString(CanvasMCSNodeModel.CFG_MAX_LIMIT));
          m_addRing.setSelected(settings.getBoolean(CanvasMCSNodeModel.CFG_ADD_RING)); 
          m_exclusive.setSelected(settings.getBoolean(CanvasMCSNodeModel.CFG_EXCLUSIVE)); 
          
          setAtomType(settings.getString(CanvasMCSNodeModel.CFG_ATOM_TYPE));

          
          
          // Custom Atom Type Definition Filler
          String[] history_customAtomTypeFile = getFileHistory_customAtomTypeFile();
          m_customAtomTypeFile_ComboBox.removeAllItems();
          for (String str : history_customAtomTypeFile) {
            m_customAtomTypeFile_ComboBox.addItem(str);
          }
          // Clearing the selection stops the first history entry from becoming the value when no
          // file is stored. setSelectedItem on this editable box accepts a path that is not in the
          // list.
          m_customAtomTypeFile_ComboBox.setSelectedIndex(-1);
          // A stored path is restored only when the key exists and its value is non-null and not
          // blank.
          if (settings.containsKey(CanvasMCSNodeModel.CFG_CUSTOM_ATOM_TYPE_FILE) && settings.getString(CanvasMCSNodeModel.CFG_CUSTOM_ATOM_TYPE_FILE) != null && settings.getString(CanvasMCSNodeModel.CFG_CUSTOM_ATOM_TYPE_FILE).toString().trim().length() > 0) {
        	  File customAtomTypeFile_file = new File(settings.getString(CanvasMCSNodeModel.CFG_CUSTOM_ATOM_TYPE_FILE));
              m_customAtomTypeFile_ComboBox.setSelectedItem(customAtomTypeFile_file.toString());
          }
          else {
        	  // blank the combo box otherwise we might copy an incorrect default name from its history
        	  if (m_customAtomTypeFile_ComboBox.getItemCount() > 0) {
        	      m_customAtomTypeFile_ComboBox.setSelectedItem("");
        	      m_customAtomTypeFile_ComboBox.getEditor().setItem("");
        	  }
          }
          
          // On this non-editable box, a stored value that is not one of the listed items leaves
          // the selection unchanged. The editor text is still set to it.
          m_outputType_ComboBox.setSelectedItem(settings.getString(CanvasMCSNodeModel.CFG_OUTPUT_TYPE));
          if (m_outputType_ComboBox.getEditor() != null) {
              m_outputType_ComboBox.getEditor().setItem(settings.getString(CanvasMCSNodeModel.CFG_OUTPUT_TYPE));
          }
                
      } catch (InvalidSettingsException ex) {
          throw new NotConfigurableException(ex.getMessage());
      }
      
      // Only allow display of this tab if components are visible.
      Component[] comp_panel = panel.getComponents();
      boolean shouldShowTab = false;
      for (int i = 0; i < comp_panel.length; i++) {
    	  if (comp_panel[i].isVisible()) {
    		  shouldShowTab = true;
    		  break;
    	  }
      }
      if (shouldShowTab) {
    	// add it if it was removed previously
    	  if (getTab("CanvasMCS") == null) {
    		  super.addTab("CanvasMCS", topPanel);
    	  }
      }
      else {
    	  super.removeTab("CanvasMCS");
      }
    }
    
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    protected void saveSettingsTo(NodeSettingsWO settings) 
            throws InvalidSettingsException {
        
    	// add all old values first. This way values which are never
    	// updated by the dialog are kept.
    	if (_settings != null) {
    		_settings.copyTo(settings);
    	}

    	// always add this one, sometimes taken from input spec of the node
    	try {
    	  // If the combo box has no selection, getSelectedItem is null and toString throws. The
    	  // empty catch then leaves whatever value was copied from the loaded settings, or no key
    	  // at all.
    	  Object columnName_setObject = null;
    	  if (m_columnName_ComboBox.isEditable()) {  
    	    columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
    	  }
    	  else {
    	      columnName_setObject = m_columnName_ComboBox.getSelectedItem();
    	   }
    	  if (columnName_setObject instanceof DataColumnSpec) {
              settings.addString(CanvasMCSNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
    	  }
    	  else {
              settings.addString(CanvasMCSNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
    	  }
    	} catch (Exception e) {
    	}
    	
    	try {
      	  Object titleColumnName_setObject = null;
      	  if (m_titleColumnName_ComboBox.isEditable()) {  
      		titleColumnName_setObject = m_titleColumnName_ComboBox.getEditor().getItem();
      	  }
      	  else {
      		titleColumnName_setObject = m_titleColumnName_ComboBox.getSelectedItem();
      	   }
      	  if (titleColumnName_setObject instanceof DataColumnSpec) {
              settings.addString(CanvasMCSNodeModel.CFG_TITLE_COLUMN_NAME, ((DataColumnSpec)titleColumnName_setObject).getName());
      	  }
      	  else {
              settings.addString(CanvasMCSNodeModel.CFG_TITLE_COLUMN_NAME, titleColumnName_setObject.toString());
      	  }
      	} catch (Exception e) {}
      	
          settings.addString(CanvasMCSNodeModel.CFG_MIN_MOLECULES, m_minMolecules.getText());
          settings.addString(CanvasMCSNodeModel.CFG_MAX_MOLECULES, m_maxMolecules.getText());
          settings.addString(CanvasMCSNodeModel.CFG_STOP_BELOW, m_stopBelow.getText());
          settings.addString(CanvasMCSNodeModel.CFG_MAX_LIMIT, m_maxLimit.getText());
          settings.addBoolean(CanvasMCSNodeModel.CFG_ADD_RING, m_addRing.isSelected());
          settings.addBoolean(CanvasMCSNodeModel.CFG_EXCLUSIVE, m_exclusive.isSelected());
     
      	try {
            // When nothing is selected, getAtomType returns null and that null is passed on as the
            // stored value. The catch only applies if addString throws.
            settings.addString(CanvasMCSNodeModel.CFG_ATOM_TYPE, getAtomType());
      	} catch (Exception ex) {
      		settings.addString(CanvasMCSNodeModel.CFG_ATOM_TYPE, "");
      	}

      	
    	// Custom Atom Type input file
        //------------------------           inputATF saving        -------------------
      	String customAtomTypeFile_dataURL_String = "";
      	String customAtomTypeFile_tmpURL_String = "";
      	URL customAtomTypeFile_dataURL = null;
      	try {
    		if (m_customAtomTypeFile_ComboBox.isEditable()) {  
    			if (m_customAtomTypeFile_ComboBox.getEditor().getItem().toString().trim().length() > 0) {
                    customAtomTypeFile_tmpURL_String = m_customAtomTypeFile_ComboBox.getEditor().getItem().toString();
      			}
    		}
    		else {
    			if (m_customAtomTypeFile_ComboBox.getSelectedItem().toString().trim().length() > 0) {
                    customAtomTypeFile_tmpURL_String = m_customAtomTypeFile_ComboBox.getSelectedItem().toString();
          		}
    		}
    		
    		if (customAtomTypeFile_tmpURL_String != null && customAtomTypeFile_tmpURL_String.trim().length() > 0) {
    	      	customAtomTypeFile_dataURL = new URL(customAtomTypeFile_tmpURL_String);
            	customAtomTypeFile_dataURL_String = customAtomTypeFile_dataURL.getFile();
    		}
    		
        } catch (Exception e) {
      		customAtomTypeFile_tmpURL_String = "";
      		customAtomTypeFile_dataURL_String = "";
        	File tmp = null;
        	
        	// not a valid URL, so try as a filename
    		if (m_customAtomTypeFile_ComboBox.isEditable()) {  
    			if (m_customAtomTypeFile_ComboBox.getEditor().getItem().toString().trim().length() > 0) {
                    customAtomTypeFile_tmpURL_String = m_customAtomTypeFile_ComboBox.getEditor().getItem().toString();
      			}
    		}
    		else {
    			if (m_customAtomTypeFile_ComboBox.getSelectedItem().toString().trim().length() > 0) {
                    customAtomTypeFile_tmpURL_String = m_customAtomTypeFile_ComboBox.getSelectedItem().toString();
          		}
    		}
    		
        	try {
        	  if (customAtomTypeFile_tmpURL_String != null && customAtomTypeFile_tmpURL_String.trim().length() > 0) {
        	    tmp = new File(customAtomTypeFile_tmpURL_String);
      	        // On non-Windows systems the stored value is the absolute path taken from the file
      	        // URL, so a relative name like "types.txt" becomes "<working dir>/types.txt".
      	        customAtomTypeFile_dataURL = tmp.getAbsoluteFile().toURL();
      	        
      	        // can't use customAtomTypeFile_dataURL.getFile, because that returns an illegal
      	        // filename on Windows
      	        if (MAEFileUtils.isWindows) {
      	        	// On Windows the URL file part looks like "/C:/dir/types.txt", so the File
      	        	// string is kept as typed instead.
      	        	customAtomTypeFile_dataURL_String = tmp.toString();
      	        }
      	        else {
                    customAtomTypeFile_dataURL_String = customAtomTypeFile_dataURL.getFile();
      	        }
        	  }
            } catch (MalformedURLException e1) {
                // customAtomTypeFile_dataURL_String remains empty
            }
        }
        // A blank or empty combo box stores "". The key is always written, which overrides any
        // value copied from the previous settings.
        settings.addString(CanvasMCSNodeModel.CFG_CUSTOM_ATOM_TYPE_FILE, customAtomTypeFile_dataURL_String);
    	
      	
    	// Output type
      	try {
    		// The output type box is made non-editable in the constructor, so the selected item is
    		// used. A null selection ends in the catch and stores "".
    		if (m_outputType_ComboBox.isEditable()) {  
                settings.addString(CanvasMCSNodeModel.CFG_OUTPUT_TYPE, m_outputType_ComboBox.getEditor().getItem().toString());
    		}
    		else {
                settings.addString(CanvasMCSNodeModel.CFG_OUTPUT_TYPE, m_outputType_ComboBox.getSelectedItem().toString());
    		}
      	} catch (Exception ex) {
      		settings.addString(CanvasMCSNodeModel.CFG_OUTPUT_TYPE, "");
      	}
    }
}
