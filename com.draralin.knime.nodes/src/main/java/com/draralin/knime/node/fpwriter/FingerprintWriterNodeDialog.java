/*
 * Builds the settings dialog for a node that writes fingerprints. It offers a drop-down of input
 * columns whose type is compatible with FingerPrintValue, an editable path box with a Browse
 * button, and an overwrite checkbox. loadSettingsFrom fills these from the stored settings and the
 * first input spec, keeps that settings object, and shows or removes the tab. saveSettingsTo first
 * copies the kept settings and then writes the column name, file path and overwrite flag under the
 * model's CFG keys, so a load must come before a save for the extra keys to carry over. The
 * history key "fpwriter_fingerprintFileName_file" is shared by getFileHistory_fingerprintFileName,
 * the Browse handler and the path box's action listener.
 */
package com.draralin.knime.node.fpwriter;

import com.draralin.knime.type.fingerprint.FingerPrintValue;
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
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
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

/**
 * <code>NodeDialog</code> for the "FingerprintWriter" Node.
 * 
 */
public class FingerprintWriterNodeDialog extends NodeDialogPane
{
	/**
	 * Pixel width of the struts placed between the label, the path box and the Browse button.
	 */
	private static final int HORIZ_SPACE = 10;
	/**
	 * Upper bound on the path box width; its minimum and preferred width are fixed at 350.
	 */
	private static final int PANEL_WIDTH = 500;
	/**
	 * Lets the anonymous Browse handler reach getPanel() on this dialog to parent the file
	 * chooser.
	 */
	private NodeDialogPane thisObj = this;
	// tools		
	public JButton m_resetButton = new JButton("Reset to defaults"); 
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;
	private JComboBox m_fingerprintFileName_ComboBox;
	private JLabel fingerprintFileName_lab;
	JButton browse_fingerprintFileName;
	/**
	 * Stays null unless assigned; the Browse handler sets it on the chooser only when non-null.
	 */
	private FileFilter m_fingerprintFileName_FileFilter = null;	
    private JCheckBox m_overwriteOK;
    private JLabel overwriteOK_label;
	JPanel overwriteOK_panel;
	
    /**
     * @return The saved file history for fingerprintFileName
     */
    static String[] getFileHistory_fingerprintFileName() {
        // Turns each stored history entry into a displayable path. An entry that parses as a file
        // URL yields its file part, and a URL with another protocol is kept as is. An entry with
        // no protocol is retried with a "file:" prefix, and one that fails both parses is dropped.
        // Example: "/data/fp.txt" fails the first parse, "file:/data/fp.txt" succeeds and
        // "/data/fp.txt" is returned. URL.getFile keeps escapes, so "file:/tmp/a%20b" stays
        // "/tmp/a%20b".
        StringHistory h = StringHistory.getInstance("fpwriter_fingerprintFileName_file");

        Vector<String> validLoc = new Vector<String>();
        for (int l = 0; l < h.getHistory().length; l++) {
            String loc = h.getHistory()[l];
            URL url = null;
            try {
                url = new URL(loc);
                if (url.getProtocol().equalsIgnoreCase("FILE")) {
                    File file = new File(url.getPath());
                    validLoc.add(url.getFile());
                } else {
                    validLoc.add(loc);
                }
            } catch (MalformedURLException mue) {
                try {
                    url = new URL("file:" + loc);
                    if (url.getProtocol().equalsIgnoreCase("FILE")) {
                        File file = new File(url.getPath());
                        validLoc.add(url.getFile());
                    } else {
                        validLoc.add(loc);
                    }
                } catch (MalformedURLException e) {
                }
            }
        }
        return validLoc.toArray(new String[0]);
    }
	
  	/**
  	 * topPanel is the tab's content and holds panel in its centre; panel stacks the rows
  	 * vertically.
  	 */
  	JPanel topPanel = null;
	JPanel panel = null;
	/**
	 * Flags read only by the resize listener below; as set here it pads the bottom and both sides.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
    String newline = System.getProperty("line.separator");
  
    /**
     * New dialog pane for configuring the node. The dialog created here will
     * show up when double clicking on a node in KNIME Workbench.
     */
	protected FingerprintWriterNodeDialog(String title) {
		
		
        topPanel = new JPanel();
        panel = new JPanel();
        // Centres the rows by giving topPanel an empty border made from the spare space. Example:
        // topPanel is 600x400 and panel prefers 500x300, so xdiff and ydiff are both 100. On
        // Windows div is 4, giving 25 pixels on each side; elsewhere div is 2, giving 50. The top
        // and side values are clamped at zero when panel is larger than topPanel.
        panel.addComponentListener(new ComponentAdapter() 
        {
            public void componentResized(ComponentEvent e) 
            {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;                
                int div = MAEFileUtils.isWindows?4:2;
                int botBorder = 0;
                if(hasBorderOnBottom)
                {
                    botBorder = ydiff/div;
                }
                if(hasNoTopBorder || ydiff < 0)
                {
                    ydiff = 0;
                }
                if(xdiff < 0) 
                {
                    xdiff = 0;
                }                
                // 	top left bottom right
                if(hasNoXBorder)
                {
                    topPanel.setBorder(new EmptyBorder(ydiff/div,0,botBorder,0));
                } else 
                {
                    topPanel.setBorder(new EmptyBorder(ydiff/div,xdiff/div,botBorder,xdiff/div));
                }                
            }
        });
    
        // Zero insets until the first resize event computes real padding.
        topPanel.setBorder(new EmptyBorder(0,0,0,0));
        topPanel.setLayout(new BorderLayout());        
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        topPanel.add("Center",panel);
				        
        // The tab is added here; loadSettingsFrom may later remove it and add it back under the
        // same title.
        super.addTab("FingerprintWriter", topPanel);
        
		// columnName_panel
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		// The combo holds DataColumnSpec objects, not strings, so this renderer draws them;
		// loadSettingsFrom and saveSettingsTo rely on that item type.
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);

		panel.add(m_columnName_panel);

    		// fingerprintFileName_panel
    		JPanel m_fingerprintFileName_panel =new JPanel();
    		m_fingerprintFileName_panel.setLayout(new BoxLayout(m_fingerprintFileName_panel, BoxLayout.Y_AXIS));
    		m_fingerprintFileName_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()));
    		JPanel fingerprintFileName_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));
    		browse_fingerprintFileName = new JButton("Browse...");
    		// The path box's height is tied to the Browse button so the two line up in the row.
    		int buttonHeight_fingerprintFileName = browse_fingerprintFileName.getPreferredSize().height;
    		m_fingerprintFileName_ComboBox = new JComboBox();
    		// Editable so a path can be typed; while editable, saveSettingsTo reads the editor
    		// text rather than the selected item.
    		m_fingerprintFileName_ComboBox.setEditable(true);
    		m_fingerprintFileName_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, buttonHeight_fingerprintFileName));
    		m_fingerprintFileName_ComboBox.setMinimumSize(new Dimension(350, buttonHeight_fingerprintFileName));
    		m_fingerprintFileName_ComboBox.setPreferredSize(new Dimension(350, buttonHeight_fingerprintFileName));
    		m_fingerprintFileName_ComboBox.setToolTipText("Enter an URL of an ASCII datafile, select from recent files, or browse");
    		fingerprintFileName_fileBox.add(Box.createHorizontalGlue());
    		// label box
    		JPanel fingerprintFileName_fileLabelBox = new JPanel();
    		GridBagLayout fingerprintFileName_fileLabelBox_gridbag = new GridBagLayout();
    		GridBagConstraints fingerprintFileName_c = new GridBagConstraints();
    		fingerprintFileName_fileLabelBox.setLayout(fingerprintFileName_fileLabelBox_gridbag);
    		// The filler panel takes all extra width (weightx 1.0), which pushes the label to the
    		// right edge of its box next to the path field.
    		fingerprintFileName_c.gridwidth = GridBagConstraints.RELATIVE; //next-to-last
    		fingerprintFileName_c.weightx = 1.0; //place rest of the space here
    		JPanel fingerprintFileName_fillP = new JPanel();
    		fingerprintFileName_fileLabelBox_gridbag.setConstraints(fingerprintFileName_fillP, fingerprintFileName_c);
    		fingerprintFileName_fileLabelBox.add(fingerprintFileName_fillP);
    		fingerprintFileName_lab = new JLabel("Fingerprint Output File:");
    		fingerprintFileName_c.weightx = 0.0; //reset to the default
    		fingerprintFileName_c.gridwidth = GridBagConstraints.REMAINDER; //end row
    		fingerprintFileName_fileLabelBox_gridbag.setConstraints(fingerprintFileName_lab, fingerprintFileName_c);
    		fingerprintFileName_fileLabelBox.add(fingerprintFileName_lab);
    		fingerprintFileName_fileBox.add(fingerprintFileName_fileLabelBox);
    		fingerprintFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
    		fingerprintFileName_fileBox.add(m_fingerprintFileName_ComboBox);
    		fingerprintFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
    		fingerprintFileName_fileBox.add(browse_fingerprintFileName);
    		fingerprintFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
    
    		m_fingerprintFileName_panel.add(fingerprintFileName_fileBox);
    
    		// attach DocumentListener to Editor-component:
    		m_fingerprintFileName_ComboBox.addFocusListener(new FocusAdapter()
    		{
    			public void focusLost(FocusEvent e)
    			{
    			}
    		});
    		Component editor_fingerprintFileName = m_fingerprintFileName_ComboBox.getEditor().getEditorComponent();    
    		if (editor_fingerprintFileName instanceof javax.swing.text.JTextComponent)
    		{
    			Document d = ((JTextComponent) editor_fingerprintFileName).getDocument();
    
    			d.addDocumentListener(new DocumentListener()
    			{
    				public void changedUpdate(DocumentEvent e)
    				{
    				}
    
    				public void insertUpdate(DocumentEvent e)
    				{
    				}

    				public void removeUpdate(DocumentEvent e)
    				{
    				}
    			});
    		}
    		// Chooses where the save dialog opens. A typed path whose parent directory exists is
    		// used directly. Otherwise the first history entry is used: its own location if it is
    		// an existing directory, else its parent if that exists, else the entry itself. With
    		// no history the typed text is used. A typed name with no parent, such as "fp.txt" or
    		// an empty box, opens the chooser at its default location. On approval the chosen
    		// absolute path is put in the box, selected and added to the history.
    		browse_fingerprintFileName.addActionListener(new ActionListener()
    		{
    			public void actionPerformed(ActionEvent e)
    			{
    				String newFile = "";
    				if (m_fingerprintFileName_ComboBox.isEditable())
    					newFile = m_fingerprintFileName_ComboBox.getEditor().getItem().toString();
    				else
    					newFile = m_fingerprintFileName_ComboBox.getSelectedItem().toString();
    				final String[] hist = StringHistory.getInstance("fpwriter_fingerprintFileName_file").getHistory();
    				JFileChooser chooser;
    
    				// getParent returns null for a single-segment name or an empty string, which
    				// selects the plain JFileChooser below.
    				String absPath = (new File(newFile)).getParent();
    
    				if (absPath != null)
    				{
    					if ((newFile != null) && (newFile.length() > 0) && ((new File(new File(newFile).getParent()).exists())))
    						chooser = new JFileChooser(newFile);
    					else
    							if (hist.length > 0)
    								{
    									absPath = new File(hist[0]).getParent();
    									newFile = hist[0];
    									File histFile = new File(hist[0]);
    									if ((histFile.exists()) && (!histFile.isFile()))
    										newFile = hist[0];
    									else if (absPath != null && (new File(absPath)).exists())
    										newFile = absPath;
    									chooser = new JFileChooser(newFile);
    								}
    								else
    									chooser = new JFileChooser(newFile);
    				}
    				else
    					chooser = new JFileChooser();
    
    
    				if (m_fingerprintFileName_FileFilter != null)
    					chooser.setFileFilter(m_fingerprintFileName_FileFilter);
    
    				// Parenting to the dialog panel's parent places the save dialog over this node
    				// dialog.
    				int returnVal = chooser.showSaveDialog(thisObj.getPanel().getParent());
    				if (returnVal == JFileChooser.APPROVE_OPTION)
    				{
    					String path;
    					try
    					{
    						path = chooser.getSelectedFile().getAbsolutePath();
    					}
    					catch (Exception e2) //not worth error handling
    					{
    						// If the chooser throws, this text is non-null, so it becomes the
    						// selected path and is recorded in the history like a real path.
    						path = "<Error: Couldn't get filename from chooser>";
    					}
    					if (path != null)
    					{
    						MAEFileUtils.addItemAtBeginning(m_fingerprintFileName_ComboBox, path);
    						m_fingerprintFileName_ComboBox.setSelectedItem(path);
    						StringHistory.getInstance("fpwriter_fingerprintFileName_file").add(path);
    					}
    				}
    				// Makes the box editable again after a choice, which saveSettingsTo relies on
    				// to read the editor text.
    				m_fingerprintFileName_ComboBox.setEditable(true);
    			}
    		});
    		
  
    		// Records the current path in the shared history on each action event. The editor text
    		// is used first, then the selected item; an empty result is not recorded.
    		m_fingerprintFileName_ComboBox.addActionListener(
    			new ActionListener()
    			{
    				public void actionPerformed(ActionEvent e)
    				{
    					String str = m_fingerprintFileName_ComboBox.getEditor().getItem().toString();

    					if ((str == null) || (str.length() == 0))
    						str = m_fingerprintFileName_ComboBox.getSelectedItem() != null
    						? m_fingerprintFileName_ComboBox.getSelectedItem().toString() : "";
    					if ((str != null) && (str.length() > 0))
    						StringHistory.getInstance("fpwriter_fingerprintFileName_file").add(str);

    				}
    
    			});

    		// add it to the layout
    		panel.add(m_fingerprintFileName_panel);

        overwriteOK_panel =new JPanel(new FlowLayout(FlowLayout.LEADING));
        overwriteOK_label = new JLabel("Overwrite existing file");
        overwriteOK_panel.add(overwriteOK_label);
        m_overwriteOK = new JCheckBox();
        overwriteOK_panel.add(m_overwriteOK);
        panel.add(overwriteOK_panel);
  
        // reset button
        m_resetButton.addActionListener(
        		new ActionListener()
        		{
        			// Reset only clears the overwrite checkbox; the column and path are left as
        			// they are.
        			public void actionPerformed(ActionEvent e)
        			{
        				m_overwriteOK.setSelected(false);

        			}
        		});

        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
    }

    /**
     * Kept from the last loadSettingsFrom; saveSettingsTo copies _settings first so keys this
     * dialog does not write survive.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;
	
	
	@Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException
    {
        _settings = settings;
        _specs = specs;
        
		// Sentinel used when no column name was saved; unless a column has exactly this name, the
		// fallback selection below applies.
		String selColName_columnName = "** Unknown column **";
		try
		{
			// Any failure reading the saved name is ignored and the sentinel is kept.
			try
			{
				selColName_columnName = settings.getString(FingerprintWriterNodeModel.CFG_COLUMN_NAME);
			} catch (Exception e)
			{
			}

			m_columnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null;
			// Only the first input port is examined; an empty specs array leaves the column list
			// empty.
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;

			// The StringValue branch below would demand an exact preferred value class. With only
			// FingerPrintValue in this list, every column is tested with isCompatible.
			Class[] m_filterClasses_columnName = new Class[] { FingerPrintValue.class };
			for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++)
				{
					DataColumnSpec current = spec_columnName.getColumnSpec(c);
					DataType type = current.getType();
					boolean isCompatibleCol = false;
					for (Class<? extends DataValue> cl : m_filterClasses_columnName)
					{
						isCompatibleCol = false;
						if (cl.equals(StringValue.class))
						{
							if (type.getPreferredValueClass().equals(cl))
								isCompatibleCol = true;
						} else if (type.isCompatible(cl))
							isCompatibleCol = true;

						if (!isCompatibleCol)
							continue; //next filterClass cl
						else
						{
							m_columnName_ComboBox.addItem(current);
							if (current.getName().equals(selColName_columnName))
								selectMe_columnName = current;
							// Stops at the first matching filter class so a column is listed at
							// most once.
							break;
						}
					}
				}

			// If the saved column is absent, the last compatible column is chosen. Example:
			// columns A (fingerprint), B (string) and C (fingerprint) with a saved name "X" give
			// the list [A, C], and C is selected.
			if (selectMe_columnName != null)
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			else
			{
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0)
				{
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
				}

			}
			
            // The path list is rebuilt from the history on every load, so paths browsed in other
            // dialogs appear too.
            String[] history_fingerprintFileName = getFileHistory_fingerprintFileName();
            m_fingerprintFileName_ComboBox.removeAllItems();
            for (String str : history_fingerprintFileName)
            {
            	m_fingerprintFileName_ComboBox.addItem(str);
            }
            //Let the combobox always be empty in the beginning
            m_fingerprintFileName_ComboBox.setSelectedIndex(-1);

            // A non-blank saved path is shown through File.toString. Because the box is editable,
            // setSelectedItem displays it even when it is not among the history items.
            if (settings.containsKey(FingerprintWriterNodeModel.CFG_FINGERPRINT_FILE_NAME) && 
            		settings.getString(FingerprintWriterNodeModel.CFG_FINGERPRINT_FILE_NAME) != null &&
            		settings.getString(FingerprintWriterNodeModel.CFG_FINGERPRINT_FILE_NAME)
    			.toString().trim().length() > 0) {            	

            	File fingerprintFileName_file = null;            	
                fingerprintFileName_file = new File(settings.getString(FingerprintWriterNodeModel.CFG_FINGERPRINT_FILE_NAME));
                m_fingerprintFileName_ComboBox.setSelectedItem(fingerprintFileName_file.toString());
            } else if (m_fingerprintFileName_ComboBox.getItemCount() > 0) {
                // With no saved path the editor text is cleared explicitly, so no history entry
                // appears preselected.
                m_fingerprintFileName_ComboBox.setSelectedItem("");
                m_fingerprintFileName_ComboBox.getEditor().setItem("");
            }
		
            // getBoolean without a default throws if the key is missing; the catch below turns
            // that into NotConfigurableException, and the dialog does not open.
            m_overwriteOK.setSelected(settings.getBoolean(FingerprintWriterNodeModel.CFG_OVERWRITE_OK));
		} catch (InvalidSettingsException ex)
		{
			throw new NotConfigurableException(ex.getMessage());
		}

		// The tab stays only while at least one row in panel is visible; it is removed otherwise
		// and added back on a later load when a row is visible again.
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++)
		{
			if (comp_panel[i].isVisible())
			{
				shouldShowTab = true;
				break;
			}
		}
		if (shouldShowTab)
		{
			if (this.getTab("FingerprintWriter") == null)
			{
				super.addTab("FingerprintWriter", topPanel);
			}
		} else
		{
			super.removeTab("FingerprintWriter");
		}
    }

	@Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException
    {
        // Copying first means the three add calls below overwrite their keys, while any other
        // loaded keys are kept.
        if(_settings != null)
        {
            _settings.copyTo(settings); // if some parameters weren't visible in the dialogue
        }
        
        // Trims surrounding spaces from the path text in place before it is read further down.
        if(m_fingerprintFileName_ComboBox.isEditable())
        {
            if(m_fingerprintFileName_ComboBox.getEditor().getItem().toString().trim().length()>0)
            {
                String fingerprintFileName_tmpURL_String = m_fingerprintFileName_ComboBox.getEditor().getItem().toString();
                if(fingerprintFileName_tmpURL_String != null)
                {
                    m_fingerprintFileName_ComboBox.getEditor().setItem(fingerprintFileName_tmpURL_String.trim());
                }
            }            
        } else if(m_fingerprintFileName_ComboBox.getSelectedItem().toString().trim().length()>0)
        {
            String fingerprintFileName_tmpURL_String = m_fingerprintFileName_ComboBox.getSelectedItem().toString();
            if(fingerprintFileName_tmpURL_String != null)
            {
                m_fingerprintFileName_ComboBox.setSelectedItem(fingerprintFileName_tmpURL_String);
            }
        }
        
        
		// Saves the column's name, or the item's text if it is not a DataColumnSpec. Any
		// exception, such as a null selection when no column is compatible, is swallowed; the key
		// is then present only if it came from the copied settings.
		try {
			Object columnName_setObject = null;
			if(m_columnName_ComboBox.isEditable())
			{        
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else 
			{
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			if(columnName_setObject instanceof DataColumnSpec) 
			{
				settings.addString(FingerprintWriterNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
			} else 
			{
				settings.addString(FingerprintWriterNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
			}
			
		} catch (Exception e)
		{
		}
        
        
        
        
        // Saves the path as it would appear after URL parsing. Text that parses as a URL is stored
        // as its file part, for example "file:/data/fp.txt" becomes "/data/fp.txt". Text that does
        // not parse takes the catch branch. There, on Windows it is stored as the File string as
        // typed. Elsewhere it is made absolute and then stored as the file part, for example
        // "out.fp" with a working directory of /home/u becomes "/home/u/out.fp".
        String fingerprintFileName_dataURL_String = "";        
        String fingerprintFileName_tmpURL_String = "";
        URL fingerprintFileName_dataURL = null;        
      
        try {  
            if(m_fingerprintFileName_ComboBox.isEditable())
            {
                if(m_fingerprintFileName_ComboBox.getEditor().getItem().toString().trim().length()>0)
                {
                    fingerprintFileName_tmpURL_String = m_fingerprintFileName_ComboBox.getEditor().getItem().toString();
                }            
            } else if(m_fingerprintFileName_ComboBox.getSelectedItem().toString().trim().length()>0)
            {
                fingerprintFileName_tmpURL_String = m_fingerprintFileName_ComboBox.getSelectedItem().toString();
            }
            
            if(fingerprintFileName_tmpURL_String != null && fingerprintFileName_tmpURL_String.trim().length()>0) 
            {
                fingerprintFileName_dataURL = new URL(fingerprintFileName_tmpURL_String);
                fingerprintFileName_dataURL_String = fingerprintFileName_dataURL.getFile();
            }
        } catch (Exception e)
        {
            fingerprintFileName_tmpURL_String = "";
            fingerprintFileName_dataURL_String = "";
            java.io.File tmp = null;
            //problem: URL couldn't be created, maybe a file
            if(m_fingerprintFileName_ComboBox.isEditable())
            {
                if(m_fingerprintFileName_ComboBox.getEditor().getItem().toString().trim().length()>0)
                {
                    fingerprintFileName_tmpURL_String = m_fingerprintFileName_ComboBox.getEditor().getItem().toString();
                }            
            } else if(m_fingerprintFileName_ComboBox.getSelectedItem().toString().trim().length()>0)
            {
                fingerprintFileName_tmpURL_String = m_fingerprintFileName_ComboBox.getSelectedItem().toString();
            }
            
            try {
                if(fingerprintFileName_tmpURL_String != null && fingerprintFileName_tmpURL_String.trim().length()>0) 
                {
                    tmp = new java.io.File(fingerprintFileName_tmpURL_String);
                    fingerprintFileName_dataURL = tmp.getAbsoluteFile().toURL();
                    if(MAEFileUtils.isWindows)
                    {
                        fingerprintFileName_dataURL_String = tmp.toString();
                    } else 
                    {
                        fingerprintFileName_dataURL_String = fingerprintFileName_dataURL.getFile();
                    }
                }
            } catch (MalformedURLException e1)
            {
            }
        }

        // An empty string is written when no path was entered or none could be resolved.
        settings.addString(FingerprintWriterNodeModel.CFG_FINGERPRINT_FILE_NAME,fingerprintFileName_dataURL_String);	
        
        settings.addBoolean(FingerprintWriterNodeModel.CFG_OVERWRITE_OK,m_overwriteOK.isSelected());
    }
}
