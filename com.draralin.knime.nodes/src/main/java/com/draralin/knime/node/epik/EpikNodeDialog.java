package com.draralin.knime.node.epik;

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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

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
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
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
import org.knime.core.node.util.StringHistory;

public class EpikNodeDialog extends NodeDialogPane 
{
    /**
     * This is the gap in pixels for the struts around the parameter-file comboboxes.
     */
    private static final int HORIZ_SPACE = 10;  // distance between components
    private static final int PANEL_WIDTH = 500;
    
    
    /* Reset to defaults button. */ 
    public JButton m_resetButton = new JButton("Reset to defaults");
    
    // Column name selector
    private JPanel m_columnName_panel;
    private JLabel m_columnName_label;
    private JComboBox m_columnName_ComboBox;
    
    // Analysis mode radio buttons
    private JRadioButton   m_analysisQuery;
    private JRadioButton   m_analysisPredict;
    private JRadioButton   m_analysisSequential;
    
    // Solvent
    private JComboBox    m_solvent_ComboBox;
    private JLabel       m_solvent_lab;
    
    // pH
    private JTextField   m_ph;
    private JLabel       ph_label;
    JPanel               ph_panel;
    
    
    // pHt
    private JTextField   m_pht;
    private JLabel       pht_label;
    JPanel               pht_panel;
    
    // Include original ionization state
    private JCheckBox    m_includeIonization;
    private JLabel       includeIonization_label;
    JPanel               includeIonization_panel;
    
    // pKa parameter file
    private JComboBox    m_pkaParamterFile_ComboBox;
    private JLabel       pkaParamterFile_lab;
    JButton browse_pkaParamterFile;
    
    // Filter for the pKa parameter file
    private FileFilter m_pkaParamterFile_FileFilter = null;	
    
    // Generate tautomers
    private JCheckBox    m_generateTautomers;
    private JLabel       generateTautomers_label;
    JPanel               generateTautomers_panel;
    
    // Include original tautomer
    private JCheckBox    m_includeTautomer;
    private JLabel       includeTautomer_label;
    JPanel               includeTautomer_panel;
    
    // Tautomer parameter file
    private JComboBox    m_tautomerParamterFile_ComboBox;
    private JLabel       tautomerParamterFile_lab;
    JButton browse_tautomerParamterFile;
    
    // Returns the recently used pKa parameter file locations, as file
    // paths where the entry is a file URL.
    static String[] getFileHistory_pkaParamterFile() {
    	// This key must match the one used by the pKa Browse and combobox listeners, or saved
    	// picks will not appear here. Entry order is kept, and entries that fail both URL parses
    	// are dropped.
    	StringHistory h = StringHistory.getInstance("epik_pkaParamterFile_file");
    	Vector<String> validLoc = new Vector<String>();
    	for (int i = 0; i < h.getHistory().length; i++) {
    	    String loc = h.getHistory()[i];
    	    URL url = null;


    	    /* If the location is already a valid URL. E.g. http://foo.bar. */
    	    try {
    		url = new URL(loc);


    		/* A file URL is stored as its path. */
    		if (url.getProtocol().equalsIgnoreCase("FILE")) {
    		    new File(url.getPath());
    		    validLoc.add(url.getFile());
    		}
    		else
    		    validLoc.add(loc);
    	    }


    	    /* The location is not a valid URL. */
    	    catch (MalformedURLException mue) {
    		/* Try it as a file URL.
                   If creating a new URL does not fail then we append it to
                   the list. */
		try {
		    url = new URL("file:" + loc);


		    /* A file URL is stored as its path. */
		    if (url.getProtocol().equalsIgnoreCase("FILE")) {
			new File(url.getPath());
			validLoc.add(url.getFile());
		    }
		    else
			validLoc.add(loc);
		}
		catch (MalformedURLException mue2) { }
	    }
	}
	// An empty array argument lets toArray allocate a result of the right size. With no history
	// the result is an empty array.
	return (validLoc.toArray(new String[] {}));
    }
    
    // Filter for the tautomer parameter file
    private FileFilter m_tautomerParamterFile_FileFilter = null;
    
    // Add metal-binding states
    private JCheckBox    m_metalBindingStates;
    private JLabel       metalBindingStates_label;
    JPanel               metalBindingStates_panel;
    
    // Maximum number of output structures per molecule
    private JTextField   m_maxNumOutputStructs;
    private JLabel       maxNumOutputStructs_label;
    JPanel               maxNumOutputStructs_panel;
    
    // Output column structure
    private JRadioButton   m_outputInclude;
    private JRadioButton   m_outputUpdate;
    private JRadioButton   m_outputJustOutput;
    
    // Include input
    private JCheckBox    m_includeInput;
    private JLabel       includeInput_label;
    JPanel               includeInput_panel;
    
    // Replace input column
    private JCheckBox    m_replaceColumn;
    private JLabel       replaceColumn_label;
    JPanel               replaceColumn_panel;
    
    // Match input
    private JCheckBox    m_matchInput;
    private JLabel       matchInput_label;
    JPanel               matchInput_panel;
    
  // Not Match input
    private JCheckBox    m_notMatchInput;
    private JLabel       notMatchInput_label;
    JPanel               notMatchInput_panel;
    
    /* Host name chooser. */
    private MyHostChooserPanel m_hostname_multiChooserPanel;
    
    // Number of jobs
    private JTextField      m_njobs;
    private JLabel             njobs_label;
    JPanel                     njobs_panel;

    // Has the number of jobs been set by the user?
    private JCheckBox       m_njobsHasBeenSet;
    private JLabel             njobsHasBeenSet_label;
    JPanel                     njobsHasBeenSet_panel;
    
    // Returns the recently used tautomer parameter file locations, as file
    // paths where the entry is a file URL.
    static String[] getFileHistory_tautomerParamterFile() {
    	// This follows the same rules as getFileHistory_pkaParamterFile, under the tautomer
    	// history key used by the tautomer listeners.
    	StringHistory h = StringHistory.getInstance("epik_tautomerParamterFile_file");
    	Vector<String> validLoc = new Vector<String>();
    	for (int i = 0; i < h.getHistory().length; i++) {
    	    String loc = h.getHistory()[i];
    	    URL url = null;

    	    /* If the location is already a valid URL. E.g. http://foo.bar. */
    	    try {
    		url = new URL(loc);

    		/* A file URL is stored as its path. */
    		if (url.getProtocol().equalsIgnoreCase("FILE")) {
    		    new File(url.getPath());
    		    validLoc.add(url.getFile());
    		}
    		else
    		    validLoc.add(loc);
    	    }

    	    /* The location is not a valid URL. */
    	    catch (MalformedURLException mue) {
    		/* Try it as a file URL.
                   If creating a new URL does not fail then we append it to
                   the list. */
		try {
		    url = new URL("file:" + loc);

		    /* A file URL is stored as its path. */
		    if (url.getProtocol().equalsIgnoreCase("FILE")) {
			new File(url.getPath());
			validLoc.add(url.getFile());
		    }
		    else
			validLoc.add(loc);
		}
		catch (MalformedURLException mue2) { }
	    }
	}
	return (validLoc.toArray(new String[] {}));
    }

    
    JPanel topPanel = null;
    JPanel panel = null;
    // Newline depends on the platform
    String newline = System.getProperty("line.separator");
    
    
    /**
     * New pane for configuring the node.
     * @param title not used
     */
    protected EpikNodeDialog(final String title) 
    {
        super();

        topPanel = new JPanel();  //make a panel
        panel = new JPanel();  //make a panel
        
        //set its border to an empty border
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        // Add the panel to the top panel
        topPanel.add(BorderLayout.CENTER, panel);
        
        // Add the tab
        super.addTab("Epik", topPanel);
        

        /* ----------  Column Name Panel ----------------- */
        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName_label = new JLabel("Column containing input :");
        m_columnName_ComboBox = new JComboBox<Object>();
        // The items are DataColumnSpec objects, and this renderer shows each one by its column
        // name.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);
        
        // One button per analysis mode
        m_analysisQuery = new JRadioButton("Query only");
        m_analysisPredict = new JRadioButton("Predict states");
        m_analysisSequential = new JRadioButton("Sequential pKa values");
        
        
        // Solvent (H2O,DMSO)----------------------------------------------------
        
        JPanel m_solvent_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	m_solvent_panel.setBorder(BorderFactory.createTitledBorder(
                    		       BorderFactory.createEtchedBorder(),
                    		       ""));
	Box solvent_fileBox = Box.createHorizontalBox();
	m_solvent_ComboBox = new JComboBox<Object>();
	m_solvent_ComboBox.setEditable(true);
	m_solvent_ComboBox.setToolTipText("Enter a string or select from one");
	
	// To make the label the size of the combobox
	JPanel solvent_stringChooserLabelBox = new JPanel();
	solvent_stringChooserLabelBox.setLayout(new FlowLayout());
	JPanel solvent_fillP = new JPanel();
	solvent_stringChooserLabelBox.add(solvent_fillP);
	
	// Solvent (e.g. H2O or DMSO)
	m_solvent_lab = new JLabel("Solvent:");
	// The combobox height is the label's preferred height plus 6 pixels; for example, a 16-pixel
	// label gives 22.
	int cbHeight_solvent = m_solvent_lab.getPreferredSize().height + 6;
	m_solvent_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_solvent));
	solvent_stringChooserLabelBox.add(m_solvent_lab);
	JPanel solvent_flowBox = new JPanel(new FlowLayout());
	solvent_flowBox.add(solvent_stringChooserLabelBox);
	solvent_flowBox.add(m_solvent_ComboBox);
	solvent_fileBox.add(solvent_flowBox);
	m_solvent_panel.add(solvent_fileBox);
	m_solvent_ComboBox.addFocusListener(new FocusAdapter() {
		public void focusLost(FocusEvent e) 
		{
		    
		}
	    });


	Component editor_solvent = m_solvent_ComboBox.getEditor().getEditorComponent();


	// Listen to edits in the combobox editor
	if (editor_solvent instanceof JTextComponent) {
	    Document d = ((JTextComponent)editor_solvent).getDocument();
	    d.addDocumentListener(new DocumentListener() {
		    public void changedUpdate(DocumentEvent e) {
			
		    }
		    public void insertUpdate(DocumentEvent e) {
			
		    }
		    public void removeUpdate(DocumentEvent e) {
			
		    }
		});
	}
        
        // Add the Solvent panel to the panel
        panel.add(m_solvent_panel);

        // pH
        ph_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        ph_label = new JLabel("pH");
        ph_panel.add(ph_label);
        m_ph = new JTextField(15);
        ph_panel.add(m_ph);
        panel.add(ph_panel);
        
        // pHt
        pht_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        pht_label = new JLabel("+/-");
        pht_panel.add(pht_label);
        m_pht = new JTextField(15);
        pht_panel.add(m_pht);
        panel.add(pht_panel);

        // Include original ionization state
        includeIonization_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeIonization_label = new JLabel("Include original ionization state");
        includeIonization_panel.add(includeIonization_label);
        m_includeIonization = new JCheckBox();
        includeIonization_panel.add(m_includeIonization);
        panel.add(includeIonization_panel);
        
        // pKa parameter file ----------------------------------------------------
        JPanel m_pkaParamterFile_panel = new JPanel();
	m_pkaParamterFile_panel.setLayout(new BoxLayout(m_pkaParamterFile_panel, BoxLayout.Y_AXIS));
	m_pkaParamterFile_panel.setBorder(BorderFactory.createTitledBorder(
                    		       BorderFactory.createEtchedBorder()));
	JPanel pkaParamterFile_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));
	browse_pkaParamterFile = new JButton("Browse...");
	int buttonHeight_pkaParamterFile = browse_pkaParamterFile.getPreferredSize().height;
	m_pkaParamterFile_ComboBox = new JComboBox<Object>();
	m_pkaParamterFile_ComboBox.setEditable(true);
	// The combobox is sized to the Browse button's height so the two line up. It is 350 pixels
	// wide by default, up to 500.
	m_pkaParamterFile_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, buttonHeight_pkaParamterFile));
	m_pkaParamterFile_ComboBox.setMinimumSize(new Dimension(350, buttonHeight_pkaParamterFile));
	m_pkaParamterFile_ComboBox.setPreferredSize(new Dimension(350, buttonHeight_pkaParamterFile));
	m_pkaParamterFile_ComboBox.setToolTipText("Enter an URL of an ASCII datafile, select from recent files, or browse");
	
	// This is how to make an invisible component.
	pkaParamterFile_fileBox.add(javax.swing.Box.createHorizontalGlue());
	JPanel pkaParamterFile_fileLabelBox = new JPanel();
	GridBagLayout pkaParamterFile_fileLabelBox_gridbag = new GridBagLayout();
	GridBagConstraints pkaParamterFile_c = new GridBagConstraints();
	pkaParamterFile_fileLabelBox.setLayout(pkaParamterFile_fileLabelBox_gridbag);
	// A filler cell with weight 1 placed before the label takes the spare width, which pushes the
	// label to the right. RELATIVE makes the filler next-to-last, and the label's REMAINDER ends
	// the row.
	pkaParamterFile_c.gridwidth = GridBagConstraints.RELATIVE; //next-to-last
	pkaParamterFile_c.weightx = 1.0; // second to last see below
	JPanel pkaParamterFile_fillP = new JPanel();
	pkaParamterFile_fileLabelBox_gridbag.setConstraints(pkaParamterFile_fillP, pkaParamterFile_c);
	pkaParamterFile_fileLabelBox.add(pkaParamterFile_fillP);
	pkaParamterFile_lab = new JLabel("pKa parameter file (optional):");
	
	pkaParamterFile_c.weightx = 0.0; // the last one is always 0
	pkaParamterFile_c.gridwidth = GridBagConstraints.REMAINDER; //end row
	pkaParamterFile_fileLabelBox_gridbag.setConstraints(pkaParamterFile_lab, pkaParamterFile_c);
	pkaParamterFile_fileLabelBox.add(pkaParamterFile_lab);
	pkaParamterFile_fileBox.add(pkaParamterFile_fileLabelBox);
	
	// Fill with space
	pkaParamterFile_fileBox.add(javax.swing.Box.createHorizontalStrut(HORIZ_SPACE));
	pkaParamterFile_fileBox.add(m_pkaParamterFile_ComboBox);
	
	// Fill with horizontal space
	pkaParamterFile_fileBox.add(javax.swing.Box.createHorizontalStrut(HORIZ_SPACE));
	pkaParamterFile_fileBox.add(browse_pkaParamterFile);
	
	// Fill with space
	pkaParamterFile_fileBox.add(javax.swing.Box.createHorizontalStrut(HORIZ_SPACE));
	m_pkaParamterFile_panel.add(pkaParamterFile_fileBox);
	m_pkaParamterFile_ComboBox.addFocusListener(new FocusAdapter() {
		public void focusLost(FocusEvent e) 
		{
		}
	    });


	Component editor_pkaParamterFile = m_pkaParamterFile_ComboBox.getEditor().getEditorComponent();


	// Listen to edits in the combobox editor
	if (editor_pkaParamterFile instanceof JTextComponent) {
	    Document d = ((JTextComponent)editor_pkaParamterFile).getDocument();
	    d.addDocumentListener(new DocumentListener() {
		    public void changedUpdate(DocumentEvent e) {
			
		    }
		    public void insertUpdate(DocumentEvent e) {
			
		    }
		    public void removeUpdate(DocumentEvent e) {
			
		    }
		});
	}
	
	
	// To add a new filename when the "Browse..." button is pressed.
	browse_pkaParamterFile.addActionListener(new ActionListener() {
		// The chooser starts at the typed path when its parent folder exists. Otherwise it uses
		// the newest history entry, or that entry's parent folder when the entry is a file or is
		// missing but the folder exists. A path without a parent, such as "p.txt" or empty text,
		// opens the chooser at its default directory.
		public void actionPerformed(ActionEvent e) {
		    // Open a dialog to select a new filename
		    String newFile = "";
		    if (m_pkaParamterFile_ComboBox.isEditable())
			// Get text from the textfield because it's editable and file still doesn't exist
			// in the ComboBox.
			newFile = m_pkaParamterFile_ComboBox.getEditor().getItem().toString();
		    else
			newFile = m_pkaParamterFile_ComboBox.getSelectedItem().toString();
		    
		    String[] hist = StringHistory.getInstance("epik_pkaParamterFile_file").getHistory();
		    
		    // To make sure that we do have a folder.
		    String absPath = new File(newFile).getParent();
		    JFileChooser chooser;
		    if (absPath != null) {
			if (newFile != null && newFile.length() > 0 && new File(new File(newFile).getParent()).exists()) {
			    chooser = new JFileChooser(newFile);
			}
			else if (hist.length > 0) {
			    // Fall back to the most recent history entry
			    absPath = new File(hist[0]).getParent();
			    newFile = hist[0];
			    
			    // Use its parent directory if that exists
			    File histFile = new File(hist[0]);
			    if ((!histFile.exists() || histFile.isFile()) && absPath != null && new File(absPath).exists())
				newFile = absPath;
			    chooser = new JFileChooser(newFile);
			}
			else
			    chooser = new JFileChooser(newFile);
		    }
		    else
			chooser = new JFileChooser();
		    
		    // Apply the file filter if one is set.
		    if (m_pkaParamterFile_FileFilter != null) {
		    	chooser.setFileFilter(m_pkaParamterFile_FileFilter);
		    }
		    
		    
		    // The open dialog is modal. The combobox and history change only on Open, and Cancel
		    // leaves both as they were.
		    int returnVal = chooser.showOpenDialog(getPanel().getParent());
		    if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Get full path to new file
			String path;
			try {
			    path = chooser.getSelectedFile().getAbsoluteFile().toString();
			}
			catch (Exception excep) {
			    path = "<Error: Couldn't get filename from chooser>";
			}
			// Add the new item
			if (path != null) {
				// The chosen file goes to the top of the list, becomes the selection, and is
				// recorded under the same history key that getFileHistory_pkaParamterFile reads.
				MAEFileUtils.addItemAtBeginning(m_pkaParamterFile_ComboBox, path);
				m_pkaParamterFile_ComboBox.setSelectedItem(path);
				// Add the item to the string history
				StringHistory.getInstance("epik_pkaParamterFile_file").add(path);
			}
		    }
		    
		    
		    // Just to make sure that the combobox is always editable after this.
		    m_pkaParamterFile_ComboBox.setEditable(true);
		    
		}
            });
        // End of adding new item to box
        
	// To add that file to the string history when it has been inserted.
	m_pkaParamterFile_ComboBox.addActionListener(new ActionListener() {
		// This records a typed or picked value in the history each time the combobox fires an
		// action. The editor text wins, the selected item is used only when that text is empty,
		// and empty values are not recorded.
		public void actionPerformed(ActionEvent e) {
		    /* Interactive saving of the edited file. */
		    String str = m_pkaParamterFile_ComboBox.getEditor().getItem().toString();
		    
		    // If the string is empty use whatever item is currently selected.
		    if ((str == null || str.length() == 0) && m_pkaParamterFile_ComboBox.getSelectedItem() != null) {
		       str = m_pkaParamterFile_ComboBox.getSelectedItem().toString();
		    }
		    
		    
		    // Add it to the string history
		    if (str != null && str.length() > 0) {
			StringHistory.getInstance("epik_pkaParamterFile_file").add(str);
		    }
		}
	    });
        
	/* pKa parameter file */
        panel.add(m_pkaParamterFile_panel);
        
        // Generate tautomers
        generateTautomers_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        generateTautomers_label = new JLabel("Generate tautomers");
        generateTautomers_panel.add(generateTautomers_label);
        m_generateTautomers = new JCheckBox();
        generateTautomers_panel.add(m_generateTautomers);
        panel.add(generateTautomers_panel);
        
        // Include original tautomer
        includeTautomer_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeTautomer_label = new JLabel("Include original tautomer");
        includeTautomer_panel.add(includeTautomer_label);
        m_includeTautomer = new JCheckBox();
        includeTautomer_panel.add(m_includeTautomer);
        panel.add(includeTautomer_panel);
        
        // Tautomer parameter file ----------------------------------------------------
        JPanel m_tautomerParamterFile_panel = new JPanel();
	m_tautomerParamterFile_panel.setLayout(new BoxLayout(m_tautomerParamterFile_panel, BoxLayout.Y_AXIS));
	m_tautomerParamterFile_panel.setBorder(BorderFactory.createTitledBorder(
                    		       BorderFactory.createEtchedBorder()));
	JPanel tautomerParamterFile_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));
	browse_tautomerParamterFile = new JButton("Browse...");
	int buttonHeight_tautomerParamterFile = browse_tautomerParamterFile.getPreferredSize().height;
	m_tautomerParamterFile_ComboBox = new JComboBox<Object>();
	m_tautomerParamterFile_ComboBox.setEditable(true);
	m_tautomerParamterFile_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, buttonHeight_tautomerParamterFile));
	m_tautomerParamterFile_ComboBox.setMinimumSize(new Dimension(350, buttonHeight_tautomerParamterFile));
	m_tautomerParamterFile_ComboBox.setPreferredSize(new Dimension(350, buttonHeight_tautomerParamterFile));
	m_tautomerParamterFile_ComboBox.setToolTipText("Enter an URL of an ASCII datafile, select from recent files, or browse");
	
	// This is how to make an invisible component.
	tautomerParamterFile_fileBox.add(javax.swing.Box.createHorizontalGlue());
	JPanel tautomerParamterFile_fileLabelBox = new JPanel();
	GridBagLayout tautomerParamterFile_fileLabelBox_gridbag = new GridBagLayout();
	GridBagConstraints tautomerParamterFile_c = new GridBagConstraints();
	tautomerParamterFile_fileLabelBox.setLayout(tautomerParamterFile_fileLabelBox_gridbag);
	tautomerParamterFile_c.gridwidth = GridBagConstraints.RELATIVE; //next-to-last
	tautomerParamterFile_c.weightx = 1.0; // second to last see below
	JPanel tautomerParamterFile_fillP = new JPanel();
	tautomerParamterFile_fileLabelBox_gridbag.setConstraints(tautomerParamterFile_fillP, tautomerParamterFile_c);
	tautomerParamterFile_fileLabelBox.add(tautomerParamterFile_fillP);
	tautomerParamterFile_lab = new JLabel("Tautomer parameter file (optional):");
	
	tautomerParamterFile_c.weightx = 0.0; // the last one is always 0
	tautomerParamterFile_c.gridwidth = GridBagConstraints.REMAINDER; //end row
	tautomerParamterFile_fileLabelBox_gridbag.setConstraints(tautomerParamterFile_lab, tautomerParamterFile_c);
	tautomerParamterFile_fileLabelBox.add(tautomerParamterFile_lab);
	tautomerParamterFile_fileBox.add(tautomerParamterFile_fileLabelBox);
	
	// Fill with space
	tautomerParamterFile_fileBox.add(javax.swing.Box.createHorizontalStrut(HORIZ_SPACE));
	tautomerParamterFile_fileBox.add(m_tautomerParamterFile_ComboBox);
	
	// Fill with horizontal space
	tautomerParamterFile_fileBox.add(javax.swing.Box.createHorizontalStrut(HORIZ_SPACE));
	tautomerParamterFile_fileBox.add(browse_tautomerParamterFile);
	
	// Fill with space
	tautomerParamterFile_fileBox.add(javax.swing.Box.createHorizontalStrut(HORIZ_SPACE));
	m_tautomerParamterFile_panel.add(tautomerParamterFile_fileBox);
	m_tautomerParamterFile_ComboBox.addFocusListener(new FocusAdapter() {
		public void focusLost(FocusEvent e) 
		{
		}
	    });


	Component editor_tautomerParamterFile = m_tautomerParamterFile_ComboBox.getEditor().getEditorComponent();


	// Listen to edits in the combobox editor
	if (editor_tautomerParamterFile instanceof JTextComponent) {
	    Document d = ((JTextComponent)editor_tautomerParamterFile).getDocument();
	    d.addDocumentListener(new DocumentListener() {
		    public void changedUpdate(DocumentEvent e) {
			
		    }
		    public void insertUpdate(DocumentEvent e) {
			
		    }
		    public void removeUpdate(DocumentEvent e) {
			
		    }
		});
	}
	
	
	// To add a new filename when the "Browse..." button is pressed.
	browse_tautomerParamterFile.addActionListener(new ActionListener() {
		// This follows the same chooser rules as the pKa Browse button, against the tautomer
		// combobox and history key.
		public void actionPerformed(ActionEvent e) {
		    // Open a dialog to select a new filename
		    String newFile = "";
		    if (m_tautomerParamterFile_ComboBox.isEditable())
			// Get text from the textfield because it's editable and file still doesn't exist
			// in the ComboBox.
			newFile = m_tautomerParamterFile_ComboBox.getEditor().getItem().toString();
		    else
			newFile = m_tautomerParamterFile_ComboBox.getSelectedItem().toString();
		    
		    String[] hist = StringHistory.getInstance("epik_tautomerParamterFile_file").getHistory();
		    
		    // To make sure that we do have a folder.
		    String absPath = new File(newFile).getParent();
		    JFileChooser chooser;
		    if (absPath != null) {
			if (newFile != null && newFile.length() > 0 && new File(new File(newFile).getParent()).exists()) {
			    chooser = new JFileChooser(newFile);
			}
			else if (hist.length > 0) {
			    // Fall back to the most recent history entry
			    absPath = new File(hist[0]).getParent();
			    newFile = hist[0];
			    
			    // Use its parent directory if that exists
			    File histFile = new File(hist[0]);
			    if ((!histFile.exists() || histFile.isFile()) && absPath != null && new File(absPath).exists())
				newFile = absPath;
			    chooser = new JFileChooser(newFile);
			}
			else
			    chooser = new JFileChooser(newFile);
		    }
		    else
			chooser = new JFileChooser();
		    
		    // Apply the file filter if one is set.
		    if (m_tautomerParamterFile_FileFilter != null) {
		    	chooser.setFileFilter(m_tautomerParamterFile_FileFilter);
		    }
		    
		    
		    int returnVal = chooser.showOpenDialog(getPanel().getParent());
		    if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Get full path to new file
			String path;
			try {
			    path = chooser.getSelectedFile().getAbsoluteFile().toString();
			}
			catch (Exception excep) {
			    path = "<Error: Couldn't get filename from chooser>";
			}
			// Add the new item
			if (path != null) {
				MAEFileUtils.addItemAtBeginning(m_tautomerParamterFile_ComboBox, path);
				m_tautomerParamterFile_ComboBox.setSelectedItem(path);
				// Add the item to the string history
				StringHistory.getInstance("epik_tautomerParamterFile_file").add(path);
			}
		    }
		    
		    
		    // Just to make sure that the combobox is always editable after this.
		    m_tautomerParamterFile_ComboBox.setEditable(true);
		    
		}
            });
        // End of adding new item to box
        
	// To add that file to the string history when it has been inserted.
	m_tautomerParamterFile_ComboBox.addActionListener(new ActionListener() {
		// This follows the same history rules as the pKa combobox listener, under the tautomer
		// history key.
		public void actionPerformed(ActionEvent e) {
		    /* Interactive saving of the edited file. */
		    String str = m_tautomerParamterFile_ComboBox.getEditor().getItem().toString();
		    
		    // If the string is empty use whatever item is currently selected.
		    if ((str == null || str.length() == 0) && m_tautomerParamterFile_ComboBox.getSelectedItem() != null) {
		       str = m_tautomerParamterFile_ComboBox.getSelectedItem().toString();
		    }
		    
		    
		    // Add it to the string history
		    if (str != null && str.length() > 0) {
			StringHistory.getInstance("epik_tautomerParamterFile_file").add(str);
		    }
		}
	    });
        
	/* tautomer parameter file */
        panel.add(m_tautomerParamterFile_panel);
        
        // Add metal-binding states
        metalBindingStates_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        metalBindingStates_label = new JLabel("Add metal-binding states");
        metalBindingStates_panel.add(metalBindingStates_label);
        m_metalBindingStates = new JCheckBox();
        metalBindingStates_panel.add(m_metalBindingStates);
        panel.add(metalBindingStates_panel);
        
        // Maximum number of output structures per molecule
        maxNumOutputStructs_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        maxNumOutputStructs_label = new JLabel("Maximum number of output structures per molecule");
        maxNumOutputStructs_panel.add(maxNumOutputStructs_label);
        m_maxNumOutputStructs = new JTextField(15);
        maxNumOutputStructs_panel.add(m_maxNumOutputStructs);
        panel.add(maxNumOutputStructs_panel);
        
        // Output column structure
        m_outputInclude= new JRadioButton("Input plus Output");
        m_outputUpdate= new JRadioButton("Output replaces Input");
        m_outputJustOutput = new JRadioButton("Output only");
        
        // Include input
        includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeInput_label = new JLabel("Include Input");
        includeInput_panel.add(includeInput_label);
        m_includeInput = new JCheckBox();
        includeInput_panel.add(m_includeInput);
        
        // Replace input column
        replaceColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        replaceColumn_label = new JLabel("Replace Input Column");
        replaceColumn_panel.add(replaceColumn_label);
        m_replaceColumn = new JCheckBox();
        replaceColumn_panel.add(m_replaceColumn);

        // Match input
        matchInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        matchInput_label = new JLabel("Match Input");
        matchInput_panel.add(matchInput_label);
        m_matchInput = new JCheckBox();
        matchInput_panel.add(m_matchInput);
        
        
         // Not Match input
        notMatchInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        notMatchInput_label = new JLabel("Not Match Input");
        notMatchInput_panel.add(notMatchInput_label);
        m_notMatchInput = new JCheckBox();
        notMatchInput_panel.add(m_notMatchInput);
        
        
        // Host chooser for the job control tab
        m_hostname_multiChooserPanel = new MyHostChooserPanel();
        m_hostname_multiChooserPanel.updateToDefaultHost();
        
        
        JPanel hostname_panel = new JPanel(new BorderLayout());
        hostname_panel.add(BorderLayout.CENTER, m_hostname_multiChooserPanel);
        
        // Add the job control tab
        super.addTab("Job control", hostname_panel);
        
        
        // -----------------------------------------------------------------
        //    number of jobs
        // -----------------------------------------------------------------
        njobs_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        njobs_label = new JLabel("Number of subjobs");
        njobs_panel.add(njobs_label);
        m_njobs = new JTextField(15);
        njobs_panel.add(m_njobs);

        njobsHasBeenSet_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // The label is a single space. The checkbox beside the count marks that the user has set
        // the count.
        njobsHasBeenSet_label = new JLabel(" ");
        njobsHasBeenSet_panel.add(njobsHasBeenSet_label);
        m_njobsHasBeenSet = new JCheckBox();
        njobsHasBeenSet_panel.add(m_njobsHasBeenSet);
        // -----------------------------------------------------------------
        
        
        
        // Set the size of the textfields while still packed to the left.
        m_ph.setColumns(4);
        m_pht.setColumns(4);
        m_maxNumOutputStructs.setColumns(4);
        // The solvent combobox becomes read-only after its editor was wired up, so saveSettingsTo
        // takes the selected item rather than editor text.
        m_solvent_ComboBox.setEditable(false); 
        ChangeListener cl;
        // Include original tautomer needs Generate tautomers together with Predict states. The
        // tautomer parameter file, its label and Browse need Generate tautomers with any mode but
        // Query only. This ChangeListener also fires on programmatic setSelected calls, such as
        // those in the Query only handler and the reset button.
        m_generateTautomers.addChangeListener(cl = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
		    m_includeTautomer.setEnabled(m_generateTautomers.isSelected() && m_analysisPredict.isSelected());
		    m_tautomerParamterFile_ComboBox.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
                    tautomerParamterFile_lab.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
                    browse_tautomerParamterFile.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
		}
        });
        // This runs the listener once so the tautomer controls start out matching the checkbox and
        // analysis buttons. The handler ignores its event, so null is accepted.
        cl.stateChanged(null);
        
        // Move the original tautomer option next to the generate tautomers option
        panel.remove(includeTautomer_panel);
        
        // Removing the row panel from the column avoids leaving an empty row. The label and
        // checkbox are then appended after Generate tautomers in the same flow row.
        includeTautomer_panel.remove(includeTautomer_label);
        includeTautomer_panel.remove(m_includeTautomer);
        generateTautomers_panel.add(includeTautomer_label);
        generateTautomers_panel.add(m_includeTautomer);
        
        // Get rid of this
        panel.remove(ph_panel);
        // The pH and +/- rows leave the main column and go into the solvent row, so they share a
        // line with the solvent selector.
        panel.remove(pht_panel);
        
        // Put it in the solvent_panel
        solvent_flowBox.add(ph_panel);
        solvent_flowBox.add(pht_panel);
        
        // Put the number of jobs and its checkbox side by side
        m_njobs.setColumns(5);
        JPanel njobs_panel2 = new JPanel(new FlowLayout());
        njobs_panel2.add(njobs_panel);
        njobs_panel2.add(njobsHasBeenSet_panel);
        // From here on, njobs_panel refers to the wrapper that holds both the count panel and the
        // checkbox panel.
        njobs_panel = njobs_panel2;
        hostname_panel.add("North", njobs_panel);

        // Synchronize the number of jobs as well
        ActionListener setNJobAction = null;
        // While the user has not set the count, the field follows the host chooser's job count.
        m_hostname_multiChooserPanel.addNumberOfJobsChanged(setNJobAction =
                new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        if (!m_njobsHasBeenSet.isSelected())
                            m_njobs.setText(String.valueOf
                                   (m_hostname_multiChooserPanel.getNumberOfJobsNE()));
                    }
                }
        );


        // The checkbox tells if the number of jobs has been set by the user. If so the
        // field is editable, if not it follows the host chooser.
        m_njobsHasBeenSet.addActionListener(new ActionListener() {
            // When checked, the field becomes editable and a blank value is filled with the host
            // chooser's count, so the field is not left empty. When cleared, the field is
            // read-only and reset to the host chooser's count.
            public void actionPerformed(ActionEvent ae) {
                m_njobs.setEditable(m_njobsHasBeenSet.isSelected());

                if (!m_njobsHasBeenSet.isSelected())
                    m_njobs.setText(String.valueOf
                           (m_hostname_multiChooserPanel.getNumberOfJobsNE()));
		else {
		    /* If the text fields content length is zero
		       then set it to the default number of jobs. */
		    int contentLength = m_njobs.getText().trim().length();
		    if (contentLength == 0)
		       m_njobs.setText(String.valueOf
                           (m_hostname_multiChooserPanel.getNumberOfJobsNE()));
                }
            }
        }
        );

        // Set the initial value of the number of jobs text box.
        m_njobs.setEditable(m_njobsHasBeenSet.isSelected());
        // A new checkbox is unselected, so the field starts read-only and holds the host chooser's
        // count.
        if (!m_njobsHasBeenSet.isSelected())
            m_njobs.setText(String.valueOf
                   (m_hostname_multiChooserPanel.getNumberOfJobsNE()));
        
        // Make a button group
        ButtonGroup outputGroup = new ButtonGroup();
        outputGroup.add(m_outputInclude);
        outputGroup.add(m_outputUpdate);
        outputGroup.add(m_outputJustOutput);
        
        /* Output Column Structure Panel. */
        JPanel outputPanel = new JPanel();
        Border outputBorder = BorderFactory.createTitledBorder(" Output Column Structure ");
        outputPanel.setBorder(outputBorder);
        GridBagConstraints    c = new GridBagConstraints();
        GridBagLayout    gridbag = new GridBagLayout();
        outputPanel.setLayout(gridbag);
        
        // Each radio button is followed by an empty label with REMAINDER, which ends its row so
        // the three buttons stack. gridwidth is not reset, so the buttons after the first also
        // close a row of their own.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(m_outputInclude, c);
        outputPanel.add(m_outputInclude);
        JLabel dummyLabel = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);
        
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(m_outputUpdate, c);
        outputPanel.add(m_outputUpdate);
        dummyLabel = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);
        
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(m_outputJustOutput, c);
        outputPanel.add(m_outputJustOutput);
        dummyLabel = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);
        
        // Analysis mode panel
        JPanel analysisPanel = new JPanel(new FlowLayout());
        analysisPanel.add(new JLabel("Analysis mode:"));
        
	// Make a button group
        ButtonGroup analysisGroup = new ButtonGroup();
        analysisGroup.add(m_analysisQuery);
        analysisGroup.add(m_analysisPredict);
        analysisGroup.add(m_analysisSequential);
        analysisPanel.add(m_analysisQuery);
        analysisPanel.add(m_analysisPredict);
        analysisPanel.add(m_analysisSequential);
        
        // Change the enabled state based on the analysis mode
        m_analysisQuery.addActionListener(new ActionListener() {
		// Each mode handler acts only when its own button ends up selected. The rules shared by
		// all three handlers and by loadSettingsFrom are these: pH needs any mode but Query only,
		// while +/-, Include original ionization state and the maximum output structures need
		// Predict states.
		public void actionPerformed(ActionEvent ae) 
		{
		    if (m_analysisQuery.isSelected()) {
			m_ph.setEnabled(!m_analysisQuery.isSelected());
			ph_label.setEnabled(!m_analysisQuery.isSelected());
			
			m_pht.setEnabled(m_analysisPredict.isSelected());
			pht_label.setEnabled(m_analysisPredict.isSelected());
			
			m_includeIonization.setEnabled(m_analysisPredict.isSelected());
			includeIonization_label.setEnabled(m_analysisPredict.isSelected());
			
			// Clearing Generate tautomers fires its ChangeListener, which recomputes the tautomer
			// controls before the lines below repeat the same rules.
			m_generateTautomers.setSelected(false);
			m_generateTautomers.setEnabled(!m_analysisQuery.isSelected());
			generateTautomers_label.setEnabled(!m_analysisQuery.isSelected());
			
			// Query only clears both tautomer checkboxes. Predict states keeps both, and
			// Sequential pKa values clears only Include original tautomer.
			m_includeTautomer.setSelected(false);
			m_includeTautomer.setEnabled(m_analysisPredict.isSelected() && m_generateTautomers.isSelected());
			includeTautomer_label.setEnabled(m_analysisPredict.isSelected() && m_generateTautomers.isSelected());
			m_tautomerParamterFile_ComboBox.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
                    	tautomerParamterFile_lab.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
                        browse_tautomerParamterFile.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
			
			m_maxNumOutputStructs.setEnabled(m_analysisPredict.isSelected());
			maxNumOutputStructs_label.setEnabled(m_analysisPredict.isSelected());
			
                	// Radiobuttons for the output structure and input columns do
			// not need to be disabled.
		    }
		}
            });
        m_analysisPredict.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) 
		{
		    if (m_analysisPredict.isSelected()) {
			m_ph.setEnabled(!m_analysisQuery.isSelected());
			ph_label.setEnabled(!m_analysisQuery.isSelected());
			
			m_pht.setEnabled(m_analysisPredict.isSelected());
			pht_label.setEnabled(m_analysisPredict.isSelected());
			
			m_includeIonization.setEnabled(m_analysisPredict.isSelected());
			includeIonization_label.setEnabled(m_analysisPredict.isSelected());
			
			m_generateTautomers.setEnabled(!m_analysisQuery.isSelected());
			generateTautomers_label.setEnabled(!m_analysisQuery.isSelected());
			
			m_includeTautomer.setEnabled(m_analysisPredict.isSelected() && m_generateTautomers.isSelected());
			includeTautomer_label.setEnabled(m_analysisPredict.isSelected() && m_generateTautomers.isSelected());
			m_tautomerParamterFile_ComboBox.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
                    	tautomerParamterFile_lab.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
                        browse_tautomerParamterFile.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
			
			m_maxNumOutputStructs.setEnabled(m_analysisPredict.isSelected());
			maxNumOutputStructs_label.setEnabled(m_analysisPredict.isSelected());
			
                	// Radiobuttons for the output structure and input columns do
			// not need to be disabled.
		    }
		}
            });
        m_analysisSequential.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) 
		{
		    if (m_analysisSequential.isSelected()) {
			m_ph.setEnabled(!m_analysisQuery.isSelected());
			ph_label.setEnabled(!m_analysisQuery.isSelected());
			
			m_pht.setEnabled(m_analysisPredict.isSelected());
			pht_label.setEnabled(m_analysisPredict.isSelected());
			
			m_includeIonization.setEnabled(m_analysisPredict.isSelected());
			includeIonization_label.setEnabled(m_analysisPredict.isSelected());
			
			m_generateTautomers.setEnabled(!m_analysisQuery.isSelected());
			generateTautomers_label.setEnabled(!m_analysisQuery.isSelected());
			
			// Sequential pKa values clears Include original tautomer but leaves Generate tautomers
			// as it was.
			m_includeTautomer.setSelected(false);
			m_includeTautomer.setEnabled(m_analysisPredict.isSelected() && m_generateTautomers.isSelected());
			includeTautomer_label.setEnabled(m_analysisPredict.isSelected() && m_generateTautomers.isSelected());
			m_tautomerParamterFile_ComboBox.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
                    	tautomerParamterFile_lab.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
                        browse_tautomerParamterFile.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
			
			m_maxNumOutputStructs.setEnabled(m_analysisPredict.isSelected());
			maxNumOutputStructs_label.setEnabled(m_analysisPredict.isSelected());
			
                	// Radiobuttons for the output structure and input columns do
			// not need to be disabled.
		    }
		}
            });
        
        // Initial enabled state follows the analysis mode
        m_ph.setEnabled(!m_analysisQuery.isSelected());
        // No analysis button is selected yet at this point. So pH and Generate tautomers start
        // enabled, and every Predict-only control starts disabled until settings are loaded.
        ph_label.setEnabled(!m_analysisQuery.isSelected());
        m_pht.setEnabled(m_analysisPredict.isSelected());
        pht_label.setEnabled(m_analysisPredict.isSelected());
        m_includeIonization.setEnabled(m_analysisPredict.isSelected());
        includeIonization_label.setEnabled(m_analysisPredict.isSelected());
        m_generateTautomers.setEnabled(!m_analysisQuery.isSelected());
        generateTautomers_label.setEnabled(!m_analysisQuery.isSelected());
	        
        m_includeTautomer.setEnabled(m_analysisPredict.isSelected() && m_generateTautomers.isSelected());
	includeTautomer_label.setEnabled(m_analysisPredict.isSelected() && m_generateTautomers.isSelected());
	m_tautomerParamterFile_ComboBox.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
    	tautomerParamterFile_lab.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
        browse_tautomerParamterFile.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
        
        m_maxNumOutputStructs.setEnabled(m_analysisPredict.isSelected());
        maxNumOutputStructs_label.setEnabled(m_analysisPredict.isSelected());
        
        
        // Add the output panel as the second element to the panel
        panel.add(outputPanel, 1);
        // These indices count the children left after the pH, +/- and original-tautomer rows were
        // moved out. The column selector stays at 0, the output panel goes to 1, Match input to 2
        // and analysis mode to 3, which pushes the solvent panel to 4.
        panel.add(matchInput_panel, 2);
        panel.add(analysisPanel, 3);
        // The first item added to an empty DefaultComboBoxModel becomes the selection, so H2O is
        // selected until settings say otherwise.
        m_solvent_ComboBox.addItem("H2O");
        m_solvent_ComboBox.addItem("DMSO");
        
        m_resetButton.addActionListener(new ActionListener() {
		// Reset sets Predict states, H2O, pH 7.0, +/- 2.0, Generate tautomers on and 16 structures
		// per molecule. Selecting Generate tautomers fires its ChangeListener, so the tautomer
		// controls follow.
		public void actionPerformed(ActionEvent e) 
		{
		    // Analysis mode:
		    m_analysisQuery.setSelected(false);
		    m_analysisPredict.setSelected(true);
		    m_analysisSequential.setSelected(false);
		    
		    // Solvent (e.g. H2O):
		    m_solvent_ComboBox.setSelectedItem("H2O");
		    
		    // pH:
		    m_ph.setText("7.0");
		    
		    // pHt:
		    m_pht.setText("2.0");
                    
                    // Include original ionization state:
		    m_includeIonization.setSelected(false);
		    
		    // Generate tautomers:
		    m_generateTautomers.setSelected(true);
		    
		    // Include original tautomer:
		    m_includeTautomer.setSelected(false);
		    
		    // Add metal-binding states:
		    m_metalBindingStates.setSelected(false);
		    
		    // Max num output structs per molecule:
		    m_maxNumOutputStructs.setText("16");
		    
		    // Output column structure:			
		    // Include input plus output columns:
		    m_outputInclude.setSelected(false);
		    
		    // The same number of output columns as input columns:
		    m_outputUpdate.setSelected(false);
		    
		    // Just the output columns:
		    m_outputJustOutput.setSelected(false);
                    
                    // Include input:
		    m_includeInput.setSelected(true);
		    
		    // Replace input column:
		    m_replaceColumn.setSelected(true);
		    
		    // Match input: 
		    m_matchInput.setSelected(true);
		    
                    // Number of jobs
                    m_njobs.setText("");
                    m_njobsHasBeenSet.setSelected(false);
		}
            });
        
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
    }
    
    /**
     * These are kept so that saveSettingsTo can copy loaded keys back. They stay null until the
     * first load.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    /**
     * {@inheritDoc}
     */
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
	throws NotConfigurableException 
    {
        _settings = settings;
        _specs = specs;

        /******* Column Name ********/
        String selColName_columnName = "** Unknown column **";
        try {
    	    // A missing column-name key keeps "** Unknown column **". Unless a column carries that
    	    // name, the fallback below picks the column.
    	    try { selColName_columnName = settings.getString(EpikNodeModel.CFG_COLUMN_NAME); }
    	    catch (Exception e) {}
            m_columnName_ComboBox.removeAllItems();
            // Reselect that column name.
            DataColumnSpec selectMe_columnName = null;
            // Without an input spec the loop is skipped and the combobox stays empty.
            DataTableSpec spec_columnName = ( specs.length > 0  ? specs[0] : null);
             //m_filterClasses is an array of preferred value classes associated to each type.
            Class[] m_filterClasses_columnName = {MaestroValue.class};

                for (int c = 0; spec_columnName != null && (c < spec_columnName.getNumColumns()); c++) {
                        DataColumnSpec current = spec_columnName.getColumnSpec(c);
                        DataType type = current.getType();

                        //This checks for compatibility of the column with the required types. StringValue
                        //columns are only accepted if that is their preferred value class.

                        boolean isCompatibleCol = false;

                        // Only MaestroValue is in the filter list. The StringValue branch would
                        // accept a column only when StringValue is its preferred value class, not
                        // merely a compatible one.
                        for (Class<? extends DataValue> filterClass : m_filterClasses_columnName) {
                        	//If the filterClass is string, then we want to just check for StringValues
                        	if (filterClass.equals(StringValue.class)) {

                                    if(type.getPreferredValueClass().equals(filterClass)){
                                    	isCompatibleCol = true;
                                    	}
                                    }

                        	//else, use the type compatibility to check
                        	else {
                        			if (type.isCompatible(filterClass)) {
                        				isCompatibleCol = true;
                                    		}
                                    	}


                        	//If this isn't a column we care about, skip it
                        	if (!isCompatibleCol)
                        		continue;

                        	//If we reach this point, then it must be a compatible column. Add it!

                        	m_columnName_ComboBox.addItem(current);

                        	// If this one has been previously selected, then choose it
                        	if (current.getName().equals(selColName_columnName)) {
                        		selectMe_columnName = current;
                    		}

                        	//Once added, there is no need to check the other classes.
                        	break;
                    	}
                }

            // When the stored name is not found, the last compatible column in table order is
            // selected. For example, compatible columns A, B, C with a stored name of D select C.
            if (selectMe_columnName != null) {
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
                // If not, then select the last one.
                int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName_ComboBox.setSelectedIndex(size-1);
                    selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size-1)).getName();
                }
            }


            // Inside a ButtonGroup, setSelected(false) does not clear the current choice, while
            // setSelected(true) replaces it. After these three calls the last stored true wins,
            // and if all three are false the previous selection stays. None of these calls fire
            // the analysis-mode ActionListeners, so the enabled states are recomputed further
            // down.
            m_analysisQuery.setSelected(settings.getBoolean(EpikNodeModel.CFG_ANALYSIS_QUERY));
            m_analysisPredict.setSelected(settings.getBoolean(EpikNodeModel.CFG_ANALYSIS_PREDICT));
            m_analysisSequential.setSelected(settings.getBoolean(EpikNodeModel.CFG_ANALYSIS_SEQUENTIAL));
            // Because the combobox is read-only, a stored solvent other than H2O or DMSO leaves
            // the current selection unchanged.
            m_solvent_ComboBox.setSelectedItem(settings.getString(EpikNodeModel.CFG_SOLVENT));
            if(m_solvent_ComboBox.getEditor() != null) {
                    m_solvent_ComboBox.getEditor().setItem(settings.getString(EpikNodeModel.CFG_SOLVENT));
            }
            m_ph.setText(settings.getString(EpikNodeModel.CFG_PH));
            m_pht.setText(settings.getString(EpikNodeModel.CFG_PHT));
            m_includeIonization.setSelected(settings.getBoolean(EpikNodeModel.CFG_INCLUDE_IONIZATION));
            
            
    		// Initialize the file combobox.
    		String[] history_pkaParamterFile = getFileHistory_pkaParamterFile();
    		m_pkaParamterFile_ComboBox.removeAllItems();
    		for (String str : history_pkaParamterFile) {
    		    m_pkaParamterFile_ComboBox.addItem(str);
    		}
    		// Adding the first item selects it, so the selection is cleared before the stored
    		// value is applied.
    		m_pkaParamterFile_ComboBox.setSelectedIndex(-1);
    		// If the setting exists and is not null or empty
    		if (settings.containsKey(EpikNodeModel.CFG_PKA_PARAMETER_FILE) && 
    			settings.getString(EpikNodeModel.CFG_PKA_PARAMETER_FILE) != null &&
    			settings.getString(EpikNodeModel.CFG_PKA_PARAMETER_FILE).toString().trim().length() > 0) {
    			File pkaParamterFile_file = new File(settings.getString(EpikNodeModel.CFG_PKA_PARAMETER_FILE));
    			// The editable combobox accepts a path that is not among the history items.
    			// Passing it through File normalizes separators; for example, "/data//p.txt/"
    			// becomes "/data/p.txt" on Unix.
    			m_pkaParamterFile_ComboBox.setSelectedItem(pkaParamterFile_file.toString());
    		} else
    		{
    		    // If we are here, the setting does not exist or is null or empty.
    		    // If the combobox has any item
    		    if (m_pkaParamterFile_ComboBox.getItemCount() > 0) {
    			// Clear the selection and the editor text.
    			m_pkaParamterFile_ComboBox.setSelectedItem(""); // 
    			// With no stored file, the editor text is blanked too, so that no history entry
    			// appears chosen.
    			m_pkaParamterFile_ComboBox.getEditor().setItem("");
    		    }
    		}
    		
    		
    		m_generateTautomers.setSelected(settings.getBoolean(EpikNodeModel.CFG_GENERATE_TAUTOMERS));
    		m_includeTautomer.setSelected(settings.getBoolean(EpikNodeModel.CFG_INCLUDE_TAUTOMER));
    		
    		
    		// Initialize the file combobox.
    		String[] history_tautomerParamterFile = getFileHistory_tautomerParamterFile();
    		m_tautomerParamterFile_ComboBox.removeAllItems();
    		for (String str : history_tautomerParamterFile) {
    		    m_tautomerParamterFile_ComboBox.addItem(str);
    		}
    		// The tautomer file combobox follows the same rules as the pKa parameter file above.
    		m_tautomerParamterFile_ComboBox.setSelectedIndex(-1);
    		// If the setting exists and is not null or empty
    		if (settings.containsKey(EpikNodeModel.CFG_TAUTOMER_PARAMETER_FILE) && 
    			settings.getString(EpikNodeModel.CFG_TAUTOMER_PARAMETER_FILE) != null &&
    			settings.getString(EpikNodeModel.CFG_TAUTOMER_PARAMETER_FILE).toString().trim().length() > 0) {
    			File tautomerParamterFile_file = new File(settings.getString(EpikNodeModel.CFG_TAUTOMER_PARAMETER_FILE));
    			m_tautomerParamterFile_ComboBox.setSelectedItem(tautomerParamterFile_file.toString());
    		} else
    		{
    		    // If we are here, the setting does not exist or is null or empty.
    		    // If the combobox has any item
    		    if (m_tautomerParamterFile_ComboBox.getItemCount() > 0) {
    			// Clear the selection and the editor text.
    			m_tautomerParamterFile_ComboBox.setSelectedItem(""); // 
    			m_tautomerParamterFile_ComboBox.getEditor().setItem("");
    		    }
    		}
    
    
    		m_metalBindingStates.setSelected(settings.getBoolean(EpikNodeModel.CFG_METAL_BINDING_STATES));
    		m_maxNumOutputStructs.setText(settings.getString(EpikNodeModel.CFG_MAX_NUM_OUTPUT_STRUCTS));
    		m_outputInclude.setSelected(settings.getBoolean(EpikNodeModel.CFG_OUTPUT_INCLUDE));
    		m_outputUpdate.setSelected(settings.getBoolean(EpikNodeModel.CFG_OUTPUT_UPDATE));
    		m_outputJustOutput.setSelected(settings.getBoolean(EpikNodeModel.CFG_OUTPUT_NOTHING));
    		m_includeInput.setSelected(settings.getBoolean(EpikNodeModel.CFG_INCLUDE_INPUT));
    		m_replaceColumn.setSelected(settings.getBoolean(EpikNodeModel.CFG_REPLACE_COLUMN));
    		m_matchInput.setSelected(settings.getBoolean(EpikNodeModel.CFG_MATCH_INPUT));
    		m_notMatchInput.setSelected(settings.getBoolean(EpikNodeModel.CFG_NOT_MATCH_INPUT));
                
                
                
                // Set the hosts.
		m_hostname_multiChooserPanel.setFromHostString(settings.getString("hostname"),
                                               EpikNodeModel.logger);
                 // Notify that a change in the number of jobs has happened.
                m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();

		
		/* Leave these to the end. */
	        /* Number of jobs. */
	        m_njobs.setText(settings.getString(EpikNodeModel.CFG_NJOBS));

	        /* Leave these to the end. */
	        /* Has number of jobs been set? */
	        m_njobsHasBeenSet.setSelected(settings.getBoolean(EpikNodeModel.CFG_NJOBS_HAS_BEEN_SET));
                
                
                // Require that one of the radio buttons in the output column structure is
		// selected.
		if (!m_outputInclude.isSelected() && !m_outputUpdate.isSelected() && !m_outputJustOutput.isSelected())
		{
		    // If input should be added
		    if (m_includeInput.isSelected()) {
			// If replacing the input column 
			if (m_replaceColumn.isSelected()) {
			    // This runs only when no output-structure button is selected after loading. The
			    // Include input and Replace input column flags choose the default. Both set gives
			    // Output replaces Input, include without replace gives Input plus Output, and
			    // include cleared gives Output only.
			    m_outputUpdate.setSelected(true);
			}
			else
			    m_outputInclude.setSelected(true);
		    }
		    else {
			m_outputJustOutput.setSelected(true);
		    }
		}
                
                
                // Re-apply the editable state now that the number of jobs has been loaded.
                m_njobs.setEditable(m_njobsHasBeenSet.isSelected());
                // Program calls to setSelected fire no ActionEvent, so the checkbox listener has
                // not run for the loaded flag, and the editable state is reapplied here. The host
                // chooser's job-count notification runs before the stored count and flag are set.
                // That is why those two are left to the end: the notification would otherwise
                // overwrite the stored count. The stored count survives only when the flag is set
                // and the text is not blank. For example, a stored "8" with the flag cleared and a
                // host chooser reporting 4 shows 4.
                if (!m_njobsHasBeenSet.isSelected() || m_njobs.getText().trim().length() == 0) {
                    m_njobs.setText(String.valueOf
                           (m_hostname_multiChooserPanel.getNumberOfJobsNE()));
                                 }
                                 
                // These are the same enable rules as in the analysis-mode listeners. They are
                // reapplied because loading the radio buttons and checkboxes above did not trigger
                // those listeners.
                m_ph.setEnabled(!m_analysisQuery.isSelected());
		ph_label.setEnabled(!m_analysisQuery.isSelected());
	        
	        m_pht.setEnabled(m_analysisPredict.isSelected());
		pht_label.setEnabled(m_analysisPredict.isSelected());
		                   
                m_includeIonization.setEnabled(m_analysisPredict.isSelected());
	        includeIonization_label.setEnabled(m_analysisPredict.isSelected());
	        
                m_generateTautomers.setEnabled(!m_analysisQuery.isSelected());
		generateTautomers_label.setEnabled(!m_analysisQuery.isSelected());
	        
	        m_includeTautomer.setEnabled(m_analysisPredict.isSelected() && m_generateTautomers.isSelected());
	        includeTautomer_label.setEnabled(m_analysisPredict.isSelected() && m_generateTautomers.isSelected());
		m_tautomerParamterFile_ComboBox.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
                tautomerParamterFile_lab.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());
                browse_tautomerParamterFile.setEnabled(m_generateTautomers.isSelected() && !m_analysisQuery.isSelected());    
	                    
	        m_maxNumOutputStructs.setEnabled(m_analysisPredict.isSelected());
		maxNumOutputStructs_label.setEnabled(m_analysisPredict.isSelected());

                

        } catch (InvalidSettingsException ex) {
            // Every getBoolean and getString here without its own guard throws
            // InvalidSettingsException when its key is missing, which stops the dialog from
            // opening. Only the column name (caught) and the two parameter-file keys (checked with
            // containsKey) may be absent.
            throw new NotConfigurableException(ex.getMessage());
        }
        
    	/** Hide or show the tab: it is only hidden if ALL of the panels are
        	marked as NOT VISIBLE. If one is visible, then the
        	entire tab is shown.
    	**/
          Component[] comp_panel = panel.getComponents();
          // The tab is hidden only if every child of the main column is invisible. The title must
          // match the one passed to addTab in the constructor.
          boolean shouldShowTab = false;
          for (int i = 0; i < comp_panel.length; i++) {
              if (comp_panel[i].isVisible()) {
            	  shouldShowTab = true;
            	  break;
            	  }
              }
          if (shouldShowTab) {
        	  // The tab is re-added under the same title when an earlier load removed it.
        	  if (this.getTab("Epik") == null) {
        		  super.addTab("Epik", topPanel);
                  }
              
        	  }
          else {
        	  super.removeTab("Epik");
        	  }
        
    }

    /**
     * {@inheritDoc}
     */
    protected void saveSettingsTo(final NodeSettingsWO settings)
	throws InvalidSettingsException 
    {
        // Keep the settings that were loaded, then overwrite the ones edited here.
        if (_settings != null) {
            // Copying first keeps every loaded key, including keys this dialog does not edit. Each
            // add below then overwrites its own key.
            _settings.copyTo(settings);
        }

     	// If nothing is selected, the resulting exception is swallowed. The column key then keeps
     	// the copied value, or stays absent when nothing was loaded.
     	try { 
     		Object columnName_setObject = null;
     		if (m_columnName_ComboBox.isEditable())
     			// Get text from the textfield because it's editable and file still doesn't exist
     			// in the ComboBox.
     			columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
     		else
     			columnName_setObject = m_columnName_ComboBox.getSelectedItem();

    	        // The items are DataColumnSpec objects put in by loadSettingsFrom, and only the
    	        // column name is stored.
    	        if (columnName_setObject instanceof DataColumnSpec)
                    settings.addString(EpikNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
    	        else 
    	            settings.addString(EpikNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
             }
             catch (Exception e) {}

        settings.addBoolean(EpikNodeModel.CFG_ANALYSIS_QUERY, m_analysisQuery.isSelected());
        settings.addBoolean(EpikNodeModel.CFG_ANALYSIS_PREDICT, m_analysisPredict.isSelected());
        settings.addBoolean(EpikNodeModel.CFG_ANALYSIS_SEQUENTIAL, m_analysisSequential.isSelected());
        
        try {
            if (m_solvent_ComboBox.isEditable())
                settings.addString(EpikNodeModel.CFG_SOLVENT, m_solvent_ComboBox.getEditor().getItem().toString());
            else
                settings.addString(EpikNodeModel.CFG_SOLVENT, m_solvent_ComboBox.getSelectedItem().toString());
        } catch (Exception ex) {
            // If nothing is selected, an empty solvent string is stored.
            settings.addString(EpikNodeModel.CFG_SOLVENT, "");
        }
        
        // pH, +/- and the structure count are stored as raw text, and this dialog makes no numeric
        // check on them.
        settings.addString(EpikNodeModel.CFG_PH, m_ph.getText());
        settings.addString(EpikNodeModel.CFG_PHT, m_pht.getText());
        settings.addBoolean(EpikNodeModel.CFG_INCLUDE_IONIZATION, m_includeIonization.isSelected());


      URL pkaParamterFile_dataURL = null;
      String pkaParamterFile_tmpURL_String = "";
      String pkaParamterFile_dataURL_String = "";
      
      try {
          /* Does the combobox hold a valid URL (e.g. file no longer exists)
             then we still want to save the filename as well. */
          
          if (m_pkaParamterFile_ComboBox.isEditable()) {
	      if (m_pkaParamterFile_ComboBox.getEditor().getItem().toString().trim().length() > 0)
		  pkaParamterFile_tmpURL_String = m_pkaParamterFile_ComboBox.getEditor().getItem().toString();
          }
          else {
	      if (m_pkaParamterFile_ComboBox.getSelectedItem().toString().trim().length() > 0)
		  pkaParamterFile_tmpURL_String = m_pkaParamterFile_ComboBox.getSelectedItem().toString();
          }

	  /* The URL exists, not empty, not null. */
          if (pkaParamterFile_tmpURL_String != null && pkaParamterFile_tmpURL_String.trim().length() > 0) {
	      pkaParamterFile_dataURL = new URL(pkaParamterFile_tmpURL_String);
	      pkaParamterFile_dataURL_String = pkaParamterFile_dataURL.getFile();
          }
      }
      /* Its not a valid URL, check its a valid file. */
      catch (Exception e) {
	  // Text that does not parse as a URL, such as a plain path, lands here and is turned into an
	  // absolute file path instead.
	  pkaParamterFile_dataURL_String = "";
	  pkaParamterFile_tmpURL_String = "";


	  File tmp = null;
	  // Revert to the filename inside the textfield
          if (m_pkaParamterFile_ComboBox.isEditable()) {
	      if (m_pkaParamterFile_ComboBox.getEditor().getItem().toString().trim().length() > 0)
		  pkaParamterFile_tmpURL_String = m_pkaParamterFile_ComboBox.getEditor().getItem().toString();
          }
          else {
	      if (m_pkaParamterFile_ComboBox.getSelectedItem().toString().trim().length() > 0)
		  pkaParamterFile_tmpURL_String = m_pkaParamterFile_ComboBox.getSelectedItem().toString();
          }


	  try {
	      /* Either the file does not exist BUT its valid path or the file
		 is invalid and contains illegal characters for URL. */
	      if (pkaParamterFile_tmpURL_String != null && pkaParamterFile_tmpURL_String.trim().length() > 0) {
		  tmp = new File(pkaParamterFile_tmpURL_String);
		  // A relative path resolves against the working directory. For example, "params/p.txt"
		  // run from "/home/u" stores "/home/u/params/p.txt", because File.toURL leaves characters
		  // unescaped and getFile returns the plain path. On Windows the typed text is stored as
		  // is.
		  pkaParamterFile_dataURL = (tmp.getAbsoluteFile()).toURL();


		  /* On Windows use the file's toString() instead of the
		     URL encoded getFile(). */
		  if (MAEFileUtils.isWindows)
		      pkaParamterFile_dataURL_String = tmp.toString();
		  else
		      pkaParamterFile_dataURL_String = pkaParamterFile_dataURL.getFile();
	      }
	  }
	  catch (java.net.MalformedURLException mue) {
	      pkaParamterFile_dataURL_String = "";
	  }
      }
      settings.addString(EpikNodeModel.CFG_PKA_PARAMETER_FILE, pkaParamterFile_dataURL_String);
            
        
        settings.addBoolean(EpikNodeModel.CFG_GENERATE_TAUTOMERS, m_generateTautomers.isSelected());
        settings.addBoolean(EpikNodeModel.CFG_INCLUDE_TAUTOMER, m_includeTautomer.isSelected());
        
        
        // The tautomer parameter file uses the same conversion as the pKa parameter file above.
        URL tautomerParamterFile_dataURL = null;
      String tautomerParamterFile_tmpURL_String = "";
      String tautomerParamterFile_dataURL_String = "";
      
      try {
          /* Does the combobox hold a valid URL (e.g. file no longer exists)
             then we still want to save the filename as well. */
          
          if (m_tautomerParamterFile_ComboBox.isEditable()) {
	      if (m_tautomerParamterFile_ComboBox.getEditor().getItem().toString().trim().length() > 0)
		  tautomerParamterFile_tmpURL_String = m_tautomerParamterFile_ComboBox.getEditor().getItem().toString();
          }
          else {
	      if (m_tautomerParamterFile_ComboBox.getSelectedItem().toString().trim().length() > 0)
		  tautomerParamterFile_tmpURL_String = m_tautomerParamterFile_ComboBox.getSelectedItem().toString();
          }

	  /* The URL exists, not empty, not null. */
          if (tautomerParamterFile_tmpURL_String != null && tautomerParamterFile_tmpURL_String.trim().length() > 0) {
	      tautomerParamterFile_dataURL = new URL(tautomerParamterFile_tmpURL_String);
	      tautomerParamterFile_dataURL_String = tautomerParamterFile_dataURL.getFile();
          }
      }
      /* Its not a valid URL, check its a valid file. */
      catch (Exception e) {
	  tautomerParamterFile_dataURL_String = "";
	  tautomerParamterFile_tmpURL_String = "";


	  File tmp = null;
	  // Revert to the filename inside the textfield
          if (m_tautomerParamterFile_ComboBox.isEditable()) {
	      if (m_tautomerParamterFile_ComboBox.getEditor().getItem().toString().trim().length() > 0)
		  tautomerParamterFile_tmpURL_String = m_tautomerParamterFile_ComboBox.getEditor().getItem().toString();
          }
          else {
	      if (m_tautomerParamterFile_ComboBox.getSelectedItem().toString().trim().length() > 0)
		  tautomerParamterFile_tmpURL_String = m_tautomerParamterFile_ComboBox.getSelectedItem().toString();
          }


	  try {
	      /* Either the file does not exist BUT its valid path or the file
		 is invalid and contains illegal characters for URL. */
	      if (tautomerParamterFile_tmpURL_String != null && tautomerParamterFile_tmpURL_String.trim().length() > 0) {
		  tmp = new File(tautomerParamterFile_tmpURL_String);
		  tautomerParamterFile_dataURL = (tmp.getAbsoluteFile()).toURL();


		  /* On Windows use the file's toString() instead of the
		     URL encoded getFile(). */
		  if (MAEFileUtils.isWindows)
		      tautomerParamterFile_dataURL_String = tmp.toString();
		  else
		      tautomerParamterFile_dataURL_String = tautomerParamterFile_dataURL.getFile();
	      }
	  }
	  catch (java.net.MalformedURLException mue) {
	      tautomerParamterFile_dataURL_String = "";
	  }
      }
      settings.addString(EpikNodeModel.CFG_TAUTOMER_PARAMETER_FILE, tautomerParamterFile_dataURL_String);
        
        
        settings.addBoolean(EpikNodeModel.CFG_METAL_BINDING_STATES, m_metalBindingStates.isSelected());
        settings.addString(EpikNodeModel.CFG_MAX_NUM_OUTPUT_STRUCTS, m_maxNumOutputStructs.getText());
        settings.addBoolean(EpikNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
	settings.addBoolean(EpikNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
	settings.addBoolean(EpikNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());
        settings.addBoolean(EpikNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());
	settings.addBoolean(EpikNodeModel.CFG_REPLACE_COLUMN, m_replaceColumn.isSelected());
	settings.addBoolean(EpikNodeModel.CFG_MATCH_INPUT, m_matchInput.isSelected());
	settings.addBoolean(EpikNodeModel.CFG_NOT_MATCH_INPUT, m_notMatchInput.isSelected());


        // Save all hosts.
        settings.addString("hostname",
                    m_hostname_multiChooserPanel.getHostString());
        
        /* Save the number of jobs to use. */
        settings.addString(EpikNodeModel.CFG_NJOBS,
                           m_njobs.getText());

        /* Save if the number of jobs has already been a set. */
        settings.addBoolean(EpikNodeModel.CFG_NJOBS_HAS_BEEN_SET,
                            m_njobsHasBeenSet.isSelected() 
                           );

    }
    
}
