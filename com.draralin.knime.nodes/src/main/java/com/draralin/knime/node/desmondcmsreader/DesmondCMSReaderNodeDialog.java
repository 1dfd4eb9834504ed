/*
 * Builds a KNIME configuration dialog for reading Desmond CMS files. It shows one
 * "DesmondCMSReader" tab with an ordered table of input files and an option to copy files to a
 * destination directory. The constructor creates every Swing widget and listener. Picking files
 * goes through fileChooserStrip, which appends new absolute paths to the table model;
 * getFileHistory turns StringHistory entries into start locations and combo items. KNIME calls
 * loadSettingsFrom to fill the widgets and saveSettingsTo to write them back, and save first
 * copies the settings kept by the last load. The table's row order becomes the order of the saved
 * file array, and the Up, Down, Top and Bottom buttons change that order.
 */
package com.draralin.knime.node.desmondcmsreader;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SKFileFilter;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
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
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.StringHistory;

public class DesmondCMSReaderNodeDialog extends NodeDialogPane {

	/**
	 * Gap in pixels placed between the label, combo box and browse buttons in the flow-layout
	 * rows.
	 */
	private static final int HORIZ_SPACE = 10;
	/**
	 * Maximum width of the destination combo box; its minimum and preferred widths are 150 less,
	 * so 350 pixels with the value 500.
	 */
	private static final int PANEL_WIDTH = 500;  //TODO: this seems like a big panel for the content


	private NodeDialogPane thisObj = this;

	
	//advanced settings
	public JButton m_resetButton = new JButton("Reset to defaults");

	private String[] m_prefixDesmondFiles;
	private JTable m_prefixDesmondFiles_fileTable;
	private DefaultTableModel m_prefixDesmondFiles_tableModel;
	private JScrollPane m_prefixDesmondFiles_scrollPane;
	private JPanel m_prefixDesmondFiles_table_panel;
	private File m_prefixDesmondFiles_currentDirectory = null;

	private JCheckBox m_moveFiles;
	private JComboBox m_newDirectory;
	private JButton browse_newDirectory;

	/**
	 * Used by saveSettingsTo to warn when the chosen destination directory does not exist yet.
	 */
	public static NodeLogger logger = NodeLogger.getLogger(DesmondCMSReaderNodeDialog.class);
	
	/**
	 * Create a list of the locations stored in the given history.
	 * Local files that do not exist anymore are left out.
	 */
	static String[] getFileHistory(String filename) {
		// Entries are read in the order StringHistory returns them, and callers use the first
		// element as the default start location.
		StringHistory h = StringHistory.getInstance(filename);
		Vector <String> validLoc = new Vector<String>();
		for (int i=0; i<h.getHistory().length; i++) {
			String loc = h.getHistory()[i];
			java.net.URL url = null;
			try {
				// Strings that parse as URLs keep their protocol; a file URL is reduced to its
				// path and kept only if that path exists, while any other protocol is kept
				// unchanged.
				url = new java.net.URL(loc);
				if (url.getProtocol().equalsIgnoreCase("FILE")) {
					File f = new File(url.getPath());
                    if (f.exists())
						validLoc.add(url.getFile());
				} else validLoc.add(loc);
			} catch (MalformedURLException mue) {
				// A plain path such as "/data/run.cms" has no protocol and so lands here; retried
				// as "file:/data/run.cms", it yields the path "/data/run.cms", which is kept only
				// if it exists on disk.
				try {
					// if there is no protocol try the FILE protocol
					url = new java.net.URL("file:" + loc);
					if (url.getProtocol().equalsIgnoreCase("FILE")) {
						File f = new File(url.getPath());
						if (f.exists()) validLoc.add(url.getFile());
					} else validLoc.add(loc);
				} catch (MalformedURLException e) {} // ignore
			}
		}
		// An empty or fully filtered history gives a zero-length array, which the callers check
		// before reading element 0.
		return validLoc.toArray(new String[0]);
	}

	/**
	 * Outer container registered as the dialog tab; panel sits in its centre and stacks all
	 * sections vertically.
	 */
	JPanel topPanel = null;
	JPanel panel = null;
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	String newline = System.getProperty("line.separator");

	protected DesmondCMSReaderNodeDialog(String title) {
		super();

		topPanel = new JPanel();
		panel = new JPanel();
		panel.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent e) {

				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();

				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				int i = MAEFileUtils.isWindows ? 4 : 2;

			}
		});


		topPanel.setBorder(new EmptyBorder(0,0,0,0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// The tab is added here once, and loadSettingsFrom may later remove it or add it again
		// under the same title.
		topPanel.add("Center", panel);
		super.addTab("DesmondCMSReader", topPanel);



		//////////////////////////////////////////////////////
		JPanel m_prefixDesmondFiles_panel = new JPanel();
		m_prefixDesmondFiles_panel.setLayout(new BoxLayout(m_prefixDesmondFiles_panel, BoxLayout.Y_AXIS));
		m_prefixDesmondFiles_panel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder()));

		//File Box
		JPanel prefixDesmondFiles_fileBox = new JPanel (new FlowLayout (
				FlowLayout.LEADING));

		//Browse button
		JButton browse_prefixDesmondFiles = new JButton ("Add files...");
		int buttonHeight_prefixDesmondFiles = (int) browse_prefixDesmondFiles.getPreferredSize ().getHeight ();

		//Label and browse button
		prefixDesmondFiles_fileBox.add (Box.createHorizontalGlue ());

		//Text and Label Box
		JPanel prefixDesmondFiles_fileLabelBox = new JPanel ();
		GridBagLayout prefixDesmondFiles_fileLabelBox_gridbag = new GridBagLayout ();
		GridBagConstraints prefixDesmondFiles_c = new GridBagConstraints ();
		prefixDesmondFiles_fileLabelBox.setLayout (prefixDesmondFiles_fileLabelBox_gridbag);

		prefixDesmondFiles_c.gridwidth = GridBagConstraints.RELATIVE; //next-to-last
		prefixDesmondFiles_c.weightx = 1.0;
		JPanel prefixDesmondFiles_fillP = new JPanel (); //dummy to fill up extra space
		prefixDesmondFiles_fileLabelBox_gridbag.setConstraints (prefixDesmondFiles_fillP, prefixDesmondFiles_c);
		prefixDesmondFiles_fileLabelBox.add (prefixDesmondFiles_fillP);
		JLabel prefixDesmondFiles_lab = new JLabel ("Desmond CMS files:");
		prefixDesmondFiles_c.weightx = 0.0;
		prefixDesmondFiles_c.gridwidth = GridBagConstraints.REMAINDER; //end row
		prefixDesmondFiles_fileLabelBox_gridbag.setConstraints (prefixDesmondFiles_lab, prefixDesmondFiles_c);
		prefixDesmondFiles_fileLabelBox.add (prefixDesmondFiles_lab);
		prefixDesmondFiles_fileBox.add (prefixDesmondFiles_fileLabelBox);
		prefixDesmondFiles_fileBox.add (Box.createHorizontalStrut (HORIZ_SPACE));
		prefixDesmondFiles_fileBox.add (browse_prefixDesmondFiles);
		prefixDesmondFiles_fileBox.add (Box.createHorizontalStrut (HORIZ_SPACE));

		//set file box in panel
		m_prefixDesmondFiles_panel.add (prefixDesmondFiles_fileBox);

		//File table
		m_prefixDesmondFiles_tableModel = new DefaultTableModel();
		// One column holding the absolute path of each CMS file as a string; saveSettingsTo reads
		// column 0 of every row.
		m_prefixDesmondFiles_tableModel.addColumn("File Name");

		final String[] columnToolTips = { "File Name" };

		m_prefixDesmondFiles_fileTable = new JTable (m_prefixDesmondFiles_tableModel) {

			@Override
            protected JTableHeader createDefaultTableHeader() {
                // The header tooltip is always the single entry in columnToolTips, whatever column
                // the mouse is over.
                return new JTableHeader(columnModel) {

					@Override
                    public String getToolTipText(MouseEvent e) {
                        return columnToolTips[0];
                    }
                };
            }            
            @Override
            public boolean isCellEditable(int row, int column) {
                // Paths are changed only through the chooser, the Delete key and the move buttons,
                // never by typing in a cell.
                return false;
            }
        };
		m_prefixDesmondFiles_fileTable.addKeyListener (new KeyAdapter () {
			@Override
			public void keyPressed (KeyEvent e) {
				// 127 is the value of KeyEvent.VK_DELETE.
				if (e.getKeyCode () == 127) {
					//Delete row on <DEL>
					int[] selRows = m_prefixDesmondFiles_fileTable.getSelectedRows ();
					// Rows are removed from the highest index down so earlier indices stay valid;
					// with rows 1 and 3 selected, removing 1 first would shift the old row 3 to
					// index 2.
					Arrays.sort (selRows);
					for (int i=selRows.length-1;i>=0;i--)
						m_prefixDesmondFiles_tableModel.removeRow (selRows[i]);
					return;
				}
			}
		});
		m_prefixDesmondFiles_fileTable.setRowSelectionAllowed (true);
		m_prefixDesmondFiles_fileTable.setSelectionMode (ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_prefixDesmondFiles_scrollPane = new JScrollPane (m_prefixDesmondFiles_fileTable);
		m_prefixDesmondFiles_scrollPane.setPreferredSize (new Dimension (100, 100));

		m_prefixDesmondFiles_table_panel = new JPanel (new BorderLayout());
		final TitledBorder prefixDesmondFiles_propBorder = javax.swing.BorderFactory.createTitledBorder(
				javax.swing.BorderFactory.createLineBorder(new Color(100, 100, 100), 2), " Sources ");
		m_prefixDesmondFiles_table_panel.setBorder (prefixDesmondFiles_propBorder);
		m_prefixDesmondFiles_table_panel.add (m_prefixDesmondFiles_scrollPane, BorderLayout.CENTER);
		m_prefixDesmondFiles_panel.add (m_prefixDesmondFiles_table_panel);

		
				browse_prefixDesmondFiles.addActionListener (new ActionListener() {

					public void actionPerformed (ActionEvent e) {
						// The start folder is the first remembered entry, or the JVM working
						// directory when the history is empty.
						String[] hist = getFileHistory("desmondreader_DesmondCMSFiles_file");
						
						if (hist.length > 0) {
							File retDir = fileChooserStrip (getPanel(), hist[0], m_prefixDesmondFiles_tableModel);
							// fileChooserStrip returns the folder the chooser ended in, not the
							// chosen files, so the next browse opens in that folder.
							if (retDir != null)
								StringHistory.getInstance ("desmondreader_DesmondCMSFiles_file").add (retDir.toString ());
								
						}
						else {
							File retDir = fileChooserStrip (getPanel(), System.getProperty ("user.dir"), m_prefixDesmondFiles_tableModel);
							if (retDir != null)
								StringHistory.getInstance ("desmondreader_DesmondCMSFiles_file").add (retDir.toString ());
						}
					}

				});
		
				//Add action buttons
				JPanel actionsTable_panel = new JPanel();
				actionsTable_panel.setLayout (new BoxLayout (actionsTable_panel, BoxLayout.Y_AXIS));
				final TitledBorder m_actionsTableBorder = javax.swing.BorderFactory.createTitledBorder(
						javax.swing.BorderFactory.createLineBorder(new Color(100, 100, 100), 1), " Actions ");
				actionsTable_panel.setBorder (m_actionsTableBorder);

		//Button up
		final JButton m_up = new JButton ("Up");
		m_up.addActionListener (
				new ActionListener () {
					public void actionPerformed (ActionEvent e) {
						// getSelectedRows gives indices in ascending order, and this loop relies
						// on that so a selected block moves up as a unit.
						int[] sr = m_prefixDesmondFiles_fileTable.getSelectedRows ();
						m_prefixDesmondFiles_fileTable.clearSelection ();
						for (int i=0;i<sr.length;i++) {
							// A row that is the i-th selected one cannot move if it is already at
							// index i, because every row above it is selected too; with selection
							// {0,2}, row 0 stays and row 2 moves to 1, leaving rows 0 and 1
							// selected.
							if (sr[i] > i) {
								m_prefixDesmondFiles_tableModel.moveRow (sr[i], sr[i], sr[i]-1);
								m_prefixDesmondFiles_fileTable.addRowSelectionInterval (sr[i]-1, sr[i]-1);
							}
							else {
								// Leave this row alone, it's already at the top or in a contiguous run of top rows
								m_prefixDesmondFiles_fileTable.addRowSelectionInterval (i, i);
							}
						}
					}
				}
		);
		m_up.setAlignmentX (0.5f);
		actionsTable_panel.add (m_up);

		//Button Down
		final JButton m_down = new JButton ("Down");
		m_down.addActionListener (
				new ActionListener () {
					public void actionPerformed (ActionEvent e) {
						int[] sr = m_prefixDesmondFiles_fileTable.getSelectedRows ();
						int rows = m_prefixDesmondFiles_fileTable.getRowCount ();
						m_prefixDesmondFiles_fileTable.clearSelection ();
						// Counts from the bottom: the selected row handled k-th from the end may
						// go no lower than index rows - k.
						int pl = 1;//position counted from the bottom
						// Goes from the last selected row upward so each row is swapped with an
						// unselected row below it or with a slot freed by the previous move.
						for (int i=sr.length-1;i>=0;i--) {
							// With 5 rows and selection {1,4}: row 4 fails 4 < 4 and stays, then
							// row 1 passes 1 < 3 and moves to 2.
							if (sr[i] < rows - pl) { //if we can still move it
								m_prefixDesmondFiles_tableModel.moveRow (sr[i], sr[i], sr[i]+1);
								m_prefixDesmondFiles_fileTable.addRowSelectionInterval (sr[i] + 1, sr[i] + 1);
							}
							else {//row is already at the bottom or in a run of bottom rows
								m_prefixDesmondFiles_fileTable.addRowSelectionInterval (rows - pl, rows - pl);
							}
							pl++;
						}
					}
				}
		);
		m_down.setAlignmentX (0.5f);
		actionsTable_panel.add (m_down);

		//Button Top
		final JButton m_top = new JButton ("Top");
		m_top.addActionListener (
				new ActionListener () {
					public void actionPerformed (ActionEvent e) {
						int[] sr = m_prefixDesmondFiles_fileTable.getSelectedRows ();
						m_prefixDesmondFiles_fileTable.clearSelection ();
						// Moving the i-th selected row to index i shifts only the rows above it,
						// so the later, larger indices in sr stay valid; selection {2,4} becomes
						// rows 0 and 1 in the same relative order.
						for (int i=0;i<sr.length;i++) {
							m_prefixDesmondFiles_tableModel.moveRow (sr[i], sr[i], i);
							m_prefixDesmondFiles_fileTable.addRowSelectionInterval (i, i);
						}
					}
				}
		);
		m_top.setAlignmentX (0.5f);
		actionsTable_panel.add (m_top);

		//Button Bottom
		final JButton m_bottom = new JButton ("Bottom");
		m_bottom.addActionListener (
				new ActionListener () {
					public void actionPerformed (ActionEvent e) {
						int[] sr = m_prefixDesmondFiles_fileTable.getSelectedRows ();
						int rows = m_prefixDesmondFiles_fileTable.getRowCount ();
						m_prefixDesmondFiles_fileTable.clearSelection ();
						int pl = 1;
						// Mirrors Top: working from the largest index, each move shifts only rows
						// below the moved one, so the smaller indices in sr stay valid; with 5
						// rows, {0,2} moves row 2 to 4 and then row 0 to 3.
						for (int i=sr.length-1;i>=0;i--) {
							int plc = rows - pl;
							m_prefixDesmondFiles_tableModel.moveRow (sr[i], sr[i], plc);
							m_prefixDesmondFiles_fileTable.addRowSelectionInterval (plc, plc);
							pl++;
						}
					}
				}
		);
		m_bottom.setAlignmentX (0.5f);
		actionsTable_panel.add (m_bottom);


		//Add panel to main panel
		m_prefixDesmondFiles_table_panel.add (actionsTable_panel, BorderLayout.EAST);

				//Add prefixDesmondFiles_panel to the main panel
				panel.add (m_prefixDesmondFiles_panel);
		//////////////////////////////////////////////////////

		JPanel moveFiles_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// When checked, the node should copy its input files into the directory named in the combo
		// box; the combo and its browse button are enabled only while this is checked.
		m_moveFiles = new JCheckBox();
		moveFiles_panel.add(m_moveFiles);
		moveFiles_panel.add(new JLabel("Copy files to directory:"));
		panel.add(moveFiles_panel);


		//Box for the destination directory
		JPanel newDirectory_fileBox = new JPanel (new FlowLayout (
				FlowLayout.LEADING));

		//Get the preferred height for the future buttons, etc
		browse_newDirectory = new JButton ("Browse...");
		// The button's preferred height is reused as the combo box height so the row lines up.
		int buttonHeight_newDirectory = (int) browse_newDirectory.getPreferredSize ().getHeight ();

		m_newDirectory = new JComboBox();
		// Editable, so the user can type a directory that is not in the history; readers must
		// therefore take the editor text first.
		m_newDirectory.setEditable(true);
		m_newDirectory.setMaximumSize (new Dimension (PANEL_WIDTH, buttonHeight_newDirectory));
		m_newDirectory.setMinimumSize (new Dimension (PANEL_WIDTH - 150, buttonHeight_newDirectory));
		m_newDirectory.setPreferredSize (new Dimension (PANEL_WIDTH - 150, buttonHeight_newDirectory));
		
		//Text box and browse button
		newDirectory_fileBox.add (Box.createHorizontalGlue ());

		//Text and Label Box
		GridBagLayout newDirectory_fileLabelBox_gridbag = new GridBagLayout ();
		GridBagConstraints newDirectory_c = new GridBagConstraints ();

		newDirectory_c.gridwidth = GridBagConstraints.RELATIVE; //next-to-last
		newDirectory_c.weightx = 1.0;
		JPanel newDirectory_fillP = new JPanel (); //dummy to fill up extra space
		newDirectory_fileLabelBox_gridbag.setConstraints (newDirectory_fillP, newDirectory_c);

		newDirectory_c.weightx = 0.0;
		newDirectory_c.gridwidth = GridBagConstraints.REMAINDER; //end row
		newDirectory_fileBox.add (Box.createHorizontalStrut (HORIZ_SPACE));
		newDirectory_fileBox.add (m_newDirectory);
		newDirectory_fileBox.add (Box.createHorizontalStrut (HORIZ_SPACE));
		newDirectory_fileBox.add (browse_newDirectory);
		newDirectory_fileBox.add (Box.createHorizontalStrut (HORIZ_SPACE));

		//Set values for the combobox "history" list
		String[] history_databaseName = getFileHistory ("CMSReader_newDirectory_file");
		m_newDirectory.removeAllItems();
		for (String str : history_databaseName) {
			m_newDirectory.addItem(str);
		}
		//Add to panel
		panel.add(newDirectory_fileBox);

		m_newDirectory.addFocusListener (new FocusAdapter () {
			@Override
			public void focusLost(FocusEvent e) {
			};
		});
		
        Component editor_newDirectory = m_newDirectory.getEditor ().getEditorComponent ();
        if (editor_newDirectory instanceof JTextComponent) {
            Document d = ((JTextComponent)editor_newDirectory).getDocument();
            d.addDocumentListener (
                    new DocumentListener () {
                    	public void changedUpdate (DocumentEvent e) {
                    	}
                    	public void insertUpdate (DocumentEvent e) {
                    	}
                    	public void removeUpdate (DocumentEvent e) {
                    	}
                    }
            );
        }

		browse_newDirectory.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				JFileChooser chooser;
				String newFile = "";
				// The combo is made editable in this constructor, so the else branch that reads
				// the editor text is the one used.
				if (!m_newDirectory.isEditable ()) {
					newFile = m_newDirectory.getSelectedItem ().toString ();
					
				}
				else {
					newFile = m_newDirectory.getEditor ().getItem ().toString ();
					
				}
				String [] hist = StringHistory.getInstance ("CMSReader_newDirectory_file").getHistory ();
				
				// A null parent, as for an empty string or a bare name, sends the chooser to the
				// working directory.
				String absPath = new File (newFile).getParent ();
				
				if (absPath != null)
				{	
					// The typed path is used as start point only when its parent folder exists;
					// otherwise the newest history entry is tried.
					if (newFile != null && newFile.length () > 0 && new File (new File (newFile).getParent ()).exists ())
						chooser = new JFileChooser (newFile);
						
					else if (hist.length > 0)
					{
						absPath = new File (hist[0]).getParent ();
						newFile = hist[0];
						
						File histFile = new File (hist[0]);
						
						// A history entry that is missing or is a regular file is replaced by its
						// parent folder, as long as that folder exists.
						if (!histFile.exists () || histFile.isFile ())	
							if (absPath != null && new File (absPath).exists ())
								newFile = absPath;
						
						chooser = new JFileChooser (newFile);
					}
					else
					{
						chooser = new JFileChooser (newFile);
					}
				}
				else {
					newFile = System.getProperties ().getProperty ("user.dir");
					chooser = new JFileChooser (newFile);	
				}
				
				// Only directories can be picked, since the value is a destination folder.
				chooser.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
				
				int returnVal = 0;
				returnVal = chooser.showOpenDialog (browse_newDirectory);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File selectedFile = chooser.getSelectedFile ();
					String abspath = selectedFile.getAbsolutePath ();

					// The chosen absolute path is remembered and shown in the combo; setting the
					// selection also fires the combo's action listener below.
					StringHistory.getInstance ("CMSReader_newDirectory_file").add (abspath);
					m_newDirectory.setSelectedItem(abspath);

				}
			}
		});

		m_newDirectory.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				
				// Prefers the typed text and falls back to the selected item; any non-empty value
				// is added to the history whenever the combo fires an action event, such as on
				// Enter or on a selection.
				String str = m_newDirectory.getEditor().getItem().toString();

				if ((str == null || str.length() == 0) && m_newDirectory.getSelectedItem() != null)
					str = m_newDirectory.getSelectedItem().toString();

				if (str != null && str.length() > 0)
					StringHistory.getInstance("CMSReader_newDirectory_file").add(str);

			}
		});

		m_moveFiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Keeps the destination widgets enabled only while copying is switched on.
				boolean val = m_moveFiles.isSelected();
				m_newDirectory.setEnabled(val);
				browse_newDirectory.setEnabled(val);
			}
		});
		

		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});

		final JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);

	}



	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {

		//keep the settings so they can be copied when saving
		_settings = settings;
		_specs = specs;
		

		try {	

			try{
				String [] strs = settings.getStringArray (DesmondCMSReaderNodeModel.CFG_DESMOND_FILES);
				// Clears existing rows first so a reload does not append to the previous list.
				m_prefixDesmondFiles_tableModel.setRowCount(0);
				for (int i=0; i<strs.length; i++) {
					m_prefixDesmondFiles_tableModel.addRow (new Object[] {strs[i]});
				}
						
				
			} catch (InvalidSettingsException ise) {}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			m_moveFiles.setSelected(settings.getBoolean(DesmondCMSReaderNodeModel.CFG_MOVE_FILES));
			m_newDirectory.setSelectedItem(settings.getString(DesmondCMSReaderNodeModel.CFG_NEW_DIRECTORY));
			
			// setSelected fires no ActionEvent, so the enabled state that the checkbox listener
			// normally sets is applied here by hand.
			boolean val = m_moveFiles.isSelected();
			m_newDirectory.setEnabled(val);
			browse_newDirectory.setEnabled(val);
			

		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException (ex.getMessage ());
		}


		//Decide which tab to show
		final Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}

		if (shouldShowTab) {
			if (getTab("DesmondCMSReader") == null)
				super.addTab("DesmondCMSReader", topPanel);
		}
		else
			super.removeTab("DesmondCMSReader");

	}



	@Override
	protected void saveSettingsTo (final NodeSettingsWO settings) throws InvalidSettingsException {

		// The stored settings are copied only once and then dropped, so a second save without a
		// new load starts from an empty target.
		if (_settings != null) {
			_settings.copyTo(settings);
			_settings = null;	
		}

		URL [] dataURL;

		try {
			dataURL = new URL[m_prefixDesmondFiles_tableModel.getRowCount ()];
			final String [] prefixDesmondFiles_dataURL_String = new String [m_prefixDesmondFiles_tableModel.getRowCount ()];
			// Each path must exist when saving; the first missing one aborts the save with an
			// InvalidSettingsException that names the file.
			for (int i=0;i<m_prefixDesmondFiles_tableModel.getRowCount ();i++){
				prefixDesmondFiles_dataURL_String[i] = m_prefixDesmondFiles_tableModel.getValueAt (i, 0).toString ();
				if (!new File (prefixDesmondFiles_dataURL_String[i]).exists ())
					throw new InvalidSettingsException ("File '" + prefixDesmondFiles_dataURL_String[i] + "' not found.");
				dataURL[i] = new URL ("file://" + prefixDesmondFiles_dataURL_String[i]);
			}

			settings.addStringArray (DesmondCMSReaderNodeModel.CFG_DESMOND_FILES,
					prefixDesmondFiles_dataURL_String);
		} catch (final MalformedURLException mfue) {
			throw new InvalidSettingsException ("Invalid (malformed) File for the data file location.", mfue);
		}

		//Save setting for copy files to new directory
		settings.addBoolean(DesmondCMSReaderNodeModel.CFG_MOVE_FILES, m_moveFiles.isSelected());
		// Same lookup as the combo listener: typed text first, then the selected item.
		String str = m_newDirectory.getEditor().getItem().toString();
		if ((str == null || str.length() == 0) && m_newDirectory.getSelectedItem() != null)
			str = m_newDirectory.getSelectedItem().toString();

		// A missing directory only produces a warning, and only when copying is enabled; the
		// string is saved either way.
		if (!new File(str).exists() && m_moveFiles.isSelected())
			logger.warn("Directory '" + str + "' doesn't exist and will be created.");

		settings.addString(DesmondCMSReaderNodeModel.CFG_NEW_DIRECTORY, str);

	}

	/**
	 * Lets the user pick CMS files, adds the new ones to the table and
	 * returns the chooser's current directory, or null if cancelled.
	 */
	public static File fileChooserStrip (JPanel panel, String startingPath, DefaultTableModel tableModel) {
		// Opens at startingPath with multi-selection and a filter on the ".cms", ".cmsgz" and
		// ".cms.gz" endings, and is modal on the panel's parent.
		final JFileChooser chooser = new JFileChooser (startingPath);

		// show only Desmond CMS files
		chooser.setFileFilter (new SKFileFilter (
				new String[]{ ".cms", ".cmsgz", ".cms.gz" }, "Desmond CMS"));
		chooser.setMultiSelectionEnabled (true);
		int returnVal = JFileChooser.ERROR_OPTION;
		returnVal = chooser.showOpenDialog (panel.getParent ());
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			final File[] f = chooser.getSelectedFiles ();
			final String[] paths = new String[f.length];
			for (int i=0;i<f.length;i++) {
				try {
					// Each selection becomes an absolute path string; if that throws, an error
					// marker string is stored in its place.
					paths[i] = f[i].getAbsoluteFile ().toString ();

				} catch (Exception e) {
					paths[i] = "<Error: Couldn't create URL for file>";
				}
			}
			if (paths != null && tableModel != null) {
				// The set holds the paths already in the table and grows with each added path, so
				// duplicates are skipped both against existing rows and within the selection; with
				// /a/x.cms already listed, choosing x.cms and y.cms in /a adds only /a/y.cms.
				final HashSet<String>hs = new HashSet<String> ();
				for (int q=0;q<tableModel.getRowCount ();q++){
					hs.add (tableModel.getValueAt (q, 0).toString ());
				}
				for (int i=0;i<paths.length;i++){
					if (!hs.contains (paths[i])) {
						tableModel.addRow (new Object[]{paths[i]});
						hs.add (paths[i]);
					}
				}
			}
			// Returns the chooser's current directory on approval and null on cancel or error,
			// which the callers use to decide whether to record history.
			return chooser.getCurrentDirectory ();
		}
		return null;
	}


}
