/*
 * Builds the Swing settings dialog for the LigFilter node and moves its values to and from the
 * node settings. The dialog has a multi-line filter-conditions area, an editable filter-file combo
 * box with a Browse button, an ASL text field and two checkboxes, and the base class adds a
 * job-control tab. The file combo, the Browse button and getFileHistory_filterFileName all share
 * the StringHistory keyed "ligfilter_filterFileName_file": picks and typed entries are recorded
 * there, and each load refills the combo from it. loadSettingsFrom keeps the settings it was
 * given, and saveSettingsTo copies them first so that the widget values then overwrite only their
 * own keys.
 */
package com.draralin.knime.node.ligfilter;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.StringHistory;

/**
 * The dialog for the lig_filter node.
 *
 */
public class LigFilterNodeDialog extends SchrodNodeDialogPane  {
	/**
	 * Empty space between elements in the GUI layout.
	 */
	private static final int HORIZ_SPACE = 10;

	/**
	 * Preferred width of panels in the GUI layout.
	 */
	private static final int PANEL_WIDTH = 500;

	private JTextArea m_filterConditions;
	private JLabel filterConditions_label;

	/* Filter file */

	private JComboBox m_filterFileName_ComboBox;	 // The filter file name textfield uses this
	private JLabel filterFileName_lab;
	JButton browse_filterFileName;
	private FileFilter m_filterFileName_FileFilter = null;


	/* ASL expression */
	private JTextField m_asl;	

	/* Invert output */
	private JCheckBox m_invertOutput;
	private JLabel invertOutput_label;
	JPanel invertOutput_panel;

	/* Match any criterion */
	private JCheckBox m_matchAny;
	private JLabel matchAny_label;
	JPanel matchAny_panel;

	static String[] getFileHistory_filterFileName()
	{
		StringHistory h = StringHistory.getInstance("ligfilter_filterFileName_file");
		Vector<String> validLoc = new Vector<String>();
		for (int l = 0; l < h.getHistory().length; l ++)
		{
			String loc = h.getHistory()[l]; 

			URL url = null;
			try 
			{
				url = new URL(loc);

				// getFile returns the path plus any query string, so a file URL is listed as a
				// plain path that can be typed back.
				if( url.getProtocol().equalsIgnoreCase("FILE") )
				{
					File tf = new File(url.getPath());
					validLoc.add( url.getFile() );
				}
				else
				{
					// Entries with other protocols, such as http, keep their full URL text.
					validLoc.add( loc ); 
				}	
			} 
			catch (MalformedURLException mue) 
			{                               
				try 
				{      
					url = new URL(loc.startsWith("/") ? "file://" + loc : "file:" + loc);

					if( url.getProtocol().equalsIgnoreCase("FILE") )
					{
						File tf = new File(url.getPath());
						validLoc.add( url.getFile() );
					}
					else
					{
						validLoc.add( loc ); 
					}                               
				} 
				catch (MalformedURLException mue1) 
				{
					// ignore
				}
			}   

		}

		return validLoc.toArray(new String[0]);
	}


	protected LigFilterNodeDialog(String title)
	{
		super ( "LigFilter");
		logger = NodeLogger.getLogger(LigFilterNodeDialog.class);


		// Passes the model's allowed input types to the base class's input-column setup.
		addInputColumn (LigFilterNodeModel.m_allowedInputTypes);


		/* Filter conditions */

		JPanel filterConditions_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		filterConditions_label = new JLabel ("Filter Conditions:");
		filterConditions_panel.add (filterConditions_label);

		// 5 rows by 15 columns is only the initial size; the scroll pane handles longer condition
		// lists.
		m_filterConditions = new JTextArea("",5,15);  
		JScrollPane filterConditions_scrollPane = new JScrollPane (m_filterConditions);

		filterConditions_panel.add (filterConditions_scrollPane);
		// panel is the base class's main panel, and each section is appended to it in this order.
		panel.add (filterConditions_panel);


		/* Filter file */

		JPanel m_filterFileName_panel = new JPanel();
		m_filterFileName_panel.setLayout (new BoxLayout(m_filterFileName_panel, BoxLayout.Y_AXIS) );

		m_filterFileName_panel.setBorder (BorderFactory.createTitledBorder (BorderFactory.createEtchedBorder() ));

		/* File selection area */
		JPanel filterFileName_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));

		browse_filterFileName = new JButton ("Browse...");
		// The Browse button's height is reused for the combo so the two line up in the same row.
		int buttonHeight_filterFileName = browse_filterFileName.getPreferredSize().height;
		m_filterFileName_ComboBox = new JComboBox();
		m_filterFileName_ComboBox.setEditable( true );
		// The maximum width is PANEL_WIDTH (500), while the minimum and preferred widths are 500 -
		// 150 = 350, leaving room for the label and button in the row.
		m_filterFileName_ComboBox.setMaximumSize( new Dimension(PANEL_WIDTH, buttonHeight_filterFileName) );
		m_filterFileName_ComboBox.setMinimumSize( new Dimension(PANEL_WIDTH-150, buttonHeight_filterFileName) );
		m_filterFileName_ComboBox.setPreferredSize( new Dimension(PANEL_WIDTH-150, buttonHeight_filterFileName) );
		m_filterFileName_ComboBox.setToolTipText ("Enter an URL of an ASCII datafile, select from recent files, or browse");

		/* Add glue between label and Filename/Browse */
		filterFileName_fileBox.add(Box.createHorizontalGlue());

		/* Add label */
		JPanel filterFileName_fileLabelBox = new JPanel();
		GridBagLayout filterFileName_fileLabelBox_gridbag = new GridBagLayout();
		GridBagConstraints filterFileName_c = new GridBagConstraints();
		filterFileName_fileLabelBox.setLayout(filterFileName_fileLabelBox_gridbag);

		/* filler panel to take up space */
		filterFileName_c.gridwidth = GridBagConstraints.RELATIVE;
		filterFileName_c.weightx = 1;
		JPanel filterFileName_fillP = new JPanel();
		filterFileName_fileLabelBox_gridbag.setConstraints(filterFileName_fillP,filterFileName_c);
		filterFileName_fileLabelBox.add(filterFileName_fillP);

		filterFileName_lab = new JLabel ("Filter File:");
		filterFileName_c.weightx = 0;
		filterFileName_c.gridwidth = GridBagConstraints.REMAINDER;       //end row
		filterFileName_fileLabelBox_gridbag.setConstraints(filterFileName_lab,filterFileName_c);
		filterFileName_fileLabelBox.add(filterFileName_lab);

		filterFileName_fileBox.add(filterFileName_fileLabelBox);
		/* Add spacing */
		filterFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));

		filterFileName_fileBox.add (m_filterFileName_ComboBox);
		filterFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
		filterFileName_fileBox.add (browse_filterFileName);
		filterFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));

		m_filterFileName_panel.add (filterFileName_fileBox);


		m_filterFileName_ComboBox.addFocusListener(new FocusAdapter() {
			public void focusLost(java.awt.event.FocusEvent e) {

			}
		});

		// document listener on the combo box editor
		Component editor_filterFileName 
		= m_filterFileName_ComboBox.getEditor().getEditorComponent();
		if (editor_filterFileName instanceof JTextComponent) {
			Document d = ((JTextComponent)editor_filterFileName).getDocument();
			d.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) { }
				public void insertUpdate(DocumentEvent e) { }
				public void removeUpdate(DocumentEvent e) { }
			});
		}
		// add listener for browse button
		browse_filterFileName.addActionListener(new ActionListener() {
			// Picks the chooser's start location. If the typed text has a parent folder that
			// exists, the chooser starts at the typed path. Otherwise, if the history is not
			// empty, it starts at the newest entry, or at that entry's parent folder when the
			// entry is missing or is a regular file and the parent exists. If the text has no
			// parent at all, such as "" or "x.mae", the chooser opens at its default folder.
			public void actionPerformed(final ActionEvent e) {
				/* get the current filename for the chooser */
				String newFile = "";
				if (m_filterFileName_ComboBox.isEditable() )
				{
					newFile = m_filterFileName_ComboBox.getEditor().getItem().toString(); }
				else { newFile = m_filterFileName_ComboBox.getSelectedItem().toString();}

				final JFileChooser chooser;
				String[] hist = StringHistory.getInstance("ligfilter_filterFileName_file").getHistory();
				// new File("").getParent() and new File("x.mae").getParent() are both null, which
				// sends empty or bare names to the default chooser.
				String absPath = (new File(newFile)).getParent();

				if (absPath != null) {
					if (newFile != null
							&& newFile.length() > 0
							&& (new File(new File(newFile).getParent())).exists()) {
						chooser = new JFileChooser(newFile);
					} else if (hist.length > 0) {
						absPath = (new File(hist[0])).getParent();
						newFile = hist[0];
						File histFile = new File(hist[0]);
						if ((!histFile.exists() || histFile.isFile())
								&& absPath != null && (new File(absPath)).exists()) {
							newFile = absPath;
						}
						chooser = new JFileChooser(newFile);
					} else {
						chooser = new JFileChooser(newFile);
					}               
				} else {
					chooser = new JFileChooser();
				} 

				// The chooser is only restricted when a filter has been assigned; the field starts
				// as null.
				if (m_filterFileName_FileFilter != null) {
					chooser.setFileFilter(m_filterFileName_FileFilter);
				}

				int returnVal = chooser.showOpenDialog(getPanel().getParent());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					// find file path
					String path;
					try {
						path = chooser.getSelectedFile().getAbsoluteFile().toString();
					} catch (Exception nsme) {
						path = "<Error: Couldn't get filename from chooser>";
					}

					// check path okay
					if (path != null) {
						// The chosen absolute path is put first in the combo, selected, and
						// recorded in the shared history, so the next load lists it again.
						MAEFileUtils.addItemAtBeginning(m_filterFileName_ComboBox, path);
						m_filterFileName_ComboBox.setSelectedItem(path);
						StringHistory.getInstance("ligfilter_filterFileName_file").add(path);
					}
				}
				// The combo is left editable because saveSettingsTo reads the editor text whenever
				// the combo is editable.
				m_filterFileName_ComboBox.setEditable(true);
			}
		});

		// Records in the history whatever the combo holds each time it fires an action, for
		// example on Enter or on a selection. Empty editor text falls back to the selected item,
		// and empty strings are never recorded.
		m_filterFileName_ComboBox.addActionListener(new ActionListener()
		{public void actionPerformed(final ActionEvent e) 
		{
			String str = m_filterFileName_ComboBox.getEditor().getItem().toString();
			if ((str == null || str.length() == 0) && m_filterFileName_ComboBox.getSelectedItem() != null)
			{str = m_filterFileName_ComboBox.getSelectedItem().toString();}
			// add to history
			if (str != null && str.length() > 0) {
				StringHistory.getInstance("ligfilter_filterFileName_file").add(str);}
		}});

		panel.add (m_filterFileName_panel);

		/* ASL expression */
		JPanel asl_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		asl_panel.add(new JLabel("ASL expression:"));
		m_asl = new JTextField(40);
		asl_panel.add(m_asl);
		panel.add(asl_panel);

		/* Checkbox for inverting output */
		invertOutput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		invertOutput_label = new JLabel ("Invert Output");
		invertOutput_panel.add (invertOutput_label);
		m_invertOutput = new JCheckBox ();
		invertOutput_panel.add (m_invertOutput);
		panel.add (invertOutput_panel);
		
		/* Checkbox for requiring a match to any criterion instead of all */
		matchAny_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		matchAny_label = new JLabel ("Require match to at least one criterion instead of all criteria");
		matchAny_panel.add (matchAny_label);
		m_matchAny = new JCheckBox ();
		matchAny_panel.add (m_matchAny);
		panel.add (matchAny_panel);

		// The conditions row is rebuilt with a BorderLayout so the scroll pane fills the width
		// beside the label. removeAll comes first because both components were already added under
		// the FlowLayout.
		filterConditions_panel.setLayout (new BorderLayout());
		filterConditions_panel.removeAll();
		filterConditions_panel.add("West", filterConditions_label);
		filterConditions_panel.add("Center",filterConditions_scrollPane);

		// add the job control tab
		addJobControlTab( SchrodDialogComponents.HostChooser.COMBOBOX );
	}


	/**
	 * The settings from the last load, which every save copies so that keys this dialog does not
	 * write are carried over.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) 
	throws NotConfigurableException 
	{
		_settings = settings;
		_specs = specs;
		try
		{
			// The base class loads its own keys first. After that, a missing required key makes
			// getString or getBoolean throw InvalidSettingsException, which becomes
			// NotConfigurableException below.
			super.loadSettingsFrom(settings, specs);
			m_filterConditions.setText(settings.getString(LigFilterNodeModel.CFG_FILTER_CONDITIONS));

			// The combo is refilled from the history on every load and then deselected, so no
			// history entry looks like the stored choice.
			String[] history_filterFileName = getFileHistory_filterFileName();
			m_filterFileName_ComboBox.removeAllItems();
			for (String str : history_filterFileName) {
				m_filterFileName_ComboBox.addItem(str);
			}    
			m_filterFileName_ComboBox.setSelectedIndex (-1);

			// The filter file key is optional; a missing, null or blank value counts as no file.
			if (settings.containsKey(LigFilterNodeModel.CFG_FILTER_FILE_NAME)
					&& settings.getString(LigFilterNodeModel.CFG_FILTER_FILE_NAME) != null
					&& settings.getString(LigFilterNodeModel.CFG_FILTER_FILE_NAME).toString().trim().length() > 0)
			{
				File filterFileName_file = new File(settings.getString
						(LigFilterNodeModel.CFG_FILTER_FILE_NAME));
				// An editable combo accepts a selected item that is not in its list, so the stored
				// path shows even if it has left the history. Going through File normalises
				// separators, so "/data//x.mae" shows as "/data/x.mae".
				m_filterFileName_ComboBox.setSelectedItem(filterFileName_file.toString() );
			} 
			else {
				// When no file is stored, both the selection and the editor text are blanked, so a
				// later save writes "".
				if (m_filterFileName_ComboBox.getItemCount() > 0) {                   
					m_filterFileName_ComboBox.setSelectedItem("");
					m_filterFileName_ComboBox.getEditor().setItem("");
				}
			}

			m_asl.setText(settings.getString(LigFilterNodeModel.CFG_ASL));
			m_invertOutput.setSelected(settings.getBoolean(LigFilterNodeModel.CFG_INVERT_OUTPUT));
			m_matchAny.setSelected(settings.getBoolean(LigFilterNodeModel.CFG_MATCH_ANY));
		}
		catch (InvalidSettingsException ex) 
		{
			throw new NotConfigurableException(ex.getMessage());
		}	    
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException 
	{
		// Copying the earlier settings before writing means the base class and this method
		// overwrite shared keys, while any other keys keep their loaded values.
		if (_settings != null)
		{
			_settings.copyTo(settings);
		}
		super.saveSettingsTo(settings);

		settings.addString
		(
				LigFilterNodeModel.CFG_FILTER_CONDITIONS, 
				m_filterConditions.getText()
		);

		// Decides the stored file name. Blank text stores "". Text that parses as a URL stores
		// only its file part, so "file:/data/x.mae" stores "/data/x.mae". Any exception, such as
		// MalformedURLException for the plain path "/data/x.mae", moves to the catch branch.
		String filterFileName_dataURL_String = "";
		String filterFileName_tmpURL_String = "";
		URL filterFileName_dataURL = null;
		try {
			if (m_filterFileName_ComboBox.isEditable()) {
				if ( m_filterFileName_ComboBox.getEditor().getItem().toString().trim().length() > 0 )
				{filterFileName_tmpURL_String = m_filterFileName_ComboBox.getEditor().getItem().toString();}
			} else {
				if ( m_filterFileName_ComboBox.getSelectedItem().toString().trim().length() > 0 )
				{filterFileName_tmpURL_String = m_filterFileName_ComboBox.getSelectedItem().toString();}
			}
			if (filterFileName_tmpURL_String == null || filterFileName_tmpURL_String.trim().length() <= 0)
			{
				filterFileName_tmpURL_String = ""; 
			} 
			else 
			{
				filterFileName_dataURL = new URL(filterFileName_tmpURL_String);          
				filterFileName_dataURL_String = filterFileName_dataURL.getFile();
			} 
		} 
		// not a URL: treat the entry as a local file path
		catch (Exception e) {
			filterFileName_tmpURL_String = "";
			filterFileName_dataURL_String = "";
			File tmp = null;
			// The text is read again here because the try block may have failed before keeping it.
			if (m_filterFileName_ComboBox.isEditable()) {
				if ( m_filterFileName_ComboBox.getEditor().getItem().toString().trim().length() > 0)
				{filterFileName_tmpURL_String = m_filterFileName_ComboBox.getEditor().getItem().toString();}
			} else {
				if ( m_filterFileName_ComboBox.getSelectedItem().toString().trim().length() > 0)
				{filterFileName_tmpURL_String = m_filterFileName_ComboBox.getSelectedItem().toString();}
			}
			try {
				if (filterFileName_tmpURL_String != null && filterFileName_tmpURL_String.trim().length() > 0) {
					tmp = new File (filterFileName_tmpURL_String);
					// Off Windows, the file part of the absolute file URL is stored, so
					// "data/x.mae" with a working folder of "/home/u" becomes
					// "/home/u/data/x.mae". On Windows, the File text is stored as typed.
					filterFileName_dataURL = tmp.getAbsoluteFile().toURL();
					if (MAEFileUtils.isWindows )
					{ filterFileName_dataURL_String = tmp.toString(); }
					else {filterFileName_dataURL_String = filterFileName_dataURL.getFile(); }

				} else {
					filterFileName_tmpURL_String = "";
					filterFileName_dataURL_String = "";
				}
			} catch (MalformedURLException mue) { }
		}

		settings.addString
		(
				LigFilterNodeModel.CFG_ASL, 
				m_asl.getText()
		);

		// An empty value here is read by loadSettingsFrom as no file, which clears the combo's
		// editor.
		settings.addString
		(
				LigFilterNodeModel.CFG_FILTER_FILE_NAME, 
				filterFileName_dataURL_String
		);

		settings.addBoolean
		(
				LigFilterNodeModel.CFG_INVERT_OUTPUT, 
				m_invertOutput.isSelected()
		);
		
		settings.addBoolean
		(
				LigFilterNodeModel.CFG_MATCH_ANY, 
				m_matchAny.isSelected()
		);

	}
}
