/*
 * Builds the KNIME configuration dialog for shape screening. A screen-source panel lets the user
 * screen either a column of a second input table or a file path, and the source choice decides
 * which of those controls is enabled. A hitlist-only checkbox limits which output types can be
 * chosen. A Settings button opens a Python panel on a background thread, and the command arguments
 * pass back and forth through a `.sh` file in the Python service directory. `loadSettingsFrom`
 * must run before the Settings button or `onClose` is used, because it sets the job name, command
 * arguments and temp directory they depend on.
 */
package com.draralin.knime.node.shapescreening;

import com.draralin.knime.readers.ReaderUtils;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.PythonService;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SComboBox;
import com.draralin.knime.util.SKFileFilter;
import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

public class ShapeScreeningNodeDialog extends SchrodNodeDialogPane {
	
	/**
	 * Holds this dialog so the anonymous thread started by the Settings button can re-enable the
	 * tab; it is assigned in the constructor.
	 */
	ShapeScreeningNodeDialog thisObj = null;
	private SComboBox<String> m_screenSourceComboBox;
	private JCheckBox         m_remote;
	private JCheckBox         m_outputHitlist;
	
	private JComboBox<String> m_screenColumnComboBox;
	private JComboBox<String> m_screenFileComboBox;
	private JButton m_browseSourceFile;

	/**
	 * Directory holding the command file; it stays null until `loadSettingsFrom` completes its
	 * Python service check, and `onClose` relies on that null to skip deletion.
	 */
	private File m_tempDir = null;
	
	
	private JTextField   m_numProcs;
	
	/**
	 * Generated afresh on every `loadSettingsFrom`; it names the command file and is the prefix of
	 * the files `onClose` deletes.
	 */
	private String       m_jobname;
	/**
	 * Volatile because the panel thread rewrites it in `settingsAction`, while the UI thread reads
	 * it in `saveSettingsTo`.
	 */
	private volatile String       m_commandArgs;
	
	private static final int PANEL_WIDTH = 500; 

	/**
	 * Creates a Shape Screening dialog.
	 * @param tabName
	 */
	protected ShapeScreeningNodeDialog(String tabName) {
		super(tabName, ShapeScreeningNodeModel.m_allowedQueryInputTypes,
				ShapeScreeningNodeModel.m_allowedOutputTypes);
		thisObj = this;
		logger = NodeLogger.getLogger(ShapeScreeningNodeDialog.class);
			
		// Added before the screen-source panel, so the query column chooser appears above it on
		// the tab.
		addInputColumn("Column containing shape query:");		
		
		//First Panel: screen source
        //Labels
		Vector<String> screenSources = new Vector<String>();
		screenSources.add(ShapeScreeningNodeModel.SCREEN_FILE);
		screenSources.add(ShapeScreeningNodeModel.SCREEN_DATABASE);
		screenSources.add(ShapeScreeningNodeModel.SCREEN_DATAFILE);
		screenSources.add(ShapeScreeningNodeModel.SCREEN_STRUCTURES);
		m_screenSourceComboBox = new SComboBox<String>(screenSources);
		final JLabel screenSourceLabel = new JLabel("Screen structures in: ");
		m_remote = new JCheckBox("Remote");	
		final JPanel screenSourcePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		screenSourcePanel.add(screenSourceLabel);
		screenSourcePanel.add(m_screenSourceComboBox);
		screenSourcePanel.add(m_remote);
		
		final JPanel screenColumnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		final JLabel screenLabel = new JLabel("Column containing structures to screen:");
		m_screenColumnComboBox = new JComboBox<String>();
		m_screenColumnComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		
		m_screenColumnComboBox.setMinimumSize(new Dimension(100, 25));
		m_screenColumnComboBox.setMaximumSize(new Dimension(200, 25));
		screenColumnPanel.add(screenLabel);
		screenColumnPanel.add(m_screenColumnComboBox);
		
		final JPanel screenFilePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		final JLabel sourcefile_lab = new JLabel("File name:");
		m_browseSourceFile = new JButton("Browse...");
		// The file combo takes the Browse button's preferred height so both sit level in one row.
		int buttonHeight = m_browseSourceFile.getPreferredSize().height;
		m_screenFileComboBox = new JComboBox<String>();
		m_screenFileComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, buttonHeight));
		m_screenFileComboBox.setMinimumSize(new Dimension(350, buttonHeight));
		m_screenFileComboBox.setPreferredSize(new Dimension(350, buttonHeight));
		// Editable so a path can be typed; `saveSettingsTo` reads the editor text, so a typed path
		// is saved even if it was never committed as the selection.
		m_screenFileComboBox.setEditable(true);
		screenFilePanel.add(sourcefile_lab);
		screenFilePanel.add(m_screenFileComboBox);
		screenFilePanel.add(m_browseSourceFile);
		
		//Add sub panels
		final JPanel screenPanel = new JPanel();
		Border border = BorderFactory.createTitledBorder(" Screen Source ");
		screenPanel.setBorder(border);
		screenPanel.setLayout(new BoxLayout(screenPanel, BoxLayout.Y_AXIS));
		screenPanel.add(screenSourcePanel);
		screenPanel.add(screenColumnPanel);
		screenPanel.add(screenFilePanel);
		panel.add(screenPanel);
		
		//Action Listeners
		m_screenSourceComboBox.addActionListener(new ActionListener() {
			/**
			 * {@inheritDoc}
			 */
			public void actionPerformed(ActionEvent ae) {
				// Only the in-table structures source uses the column chooser; every other source
				// enables the file name row instead, so the two rows are never enabled together.
				String screenSource = m_screenSourceComboBox.getSelectedItem().toString(); 
				if(screenSource.equals(ShapeScreeningNodeModel.SCREEN_STRUCTURES)) {
					screenLabel.setEnabled(true);
					ShapeScreeningNodeDialog.this.m_screenColumnComboBox.setEnabled(true);
					sourcefile_lab.setEnabled(false);
					ShapeScreeningNodeDialog.this.m_screenFileComboBox.setEnabled(false);
					ShapeScreeningNodeDialog.this.m_browseSourceFile.setEnabled(false);
				}
				else {
					screenLabel.setEnabled(false);
					ShapeScreeningNodeDialog.this.m_screenColumnComboBox.setEnabled(false);
					sourcefile_lab.setEnabled(true);
					ShapeScreeningNodeDialog.this.m_screenFileComboBox.setEnabled(true);
					ShapeScreeningNodeDialog.this.m_browseSourceFile.setEnabled(true);
				}
				// Remote is offered only for database and data-file sources; for a plain file or
				// in-table structures it is greyed out, but its checked state is kept and still
				// saved.
				boolean enableRemote = screenSource.equals(ShapeScreeningNodeModel.SCREEN_DATABASE)
										|| screenSource.equals(ShapeScreeningNodeModel.SCREEN_DATAFILE);
				ShapeScreeningNodeDialog.this.m_remote.setEnabled(enableRemote);
			}
		});
		
		m_browseSourceFile.addActionListener(new ActionListener() {
			/**
			 * {@inheritDoc}
			 */
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				System.out.println(String.valueOf(m_screenFileComboBox.getSelectedItem()));
				// The chooser setup depends on the selected source text: the database source picks
				// directories with a `.phdb` filter, the file source offers three file filters
				// with files only, and any other source keeps the chooser's defaults.
				if(m_screenSourceComboBox.getSelectedItem().toString().equals("Phase Database")) {
					chooser.setFileFilter(new SKFileFilter(new String[] { ".phdb"}, "Phase Databases"));
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				}
				else if(m_screenSourceComboBox.getSelectedItem().toString().equals("File")) {
					chooser.addChoosableFileFilter(new SKFileFilter(new String[] {".bin" }, "Shape data file"));
					chooser.addChoosableFileFilter(new SKFileFilter(ReaderUtils.MAE_FILTERS.toArray(new String[0]), "Maestro files"));
					chooser.addChoosableFileFilter(new SKFileFilter(ReaderUtils.SDF_FILTERS.toArray(new String[0]), "SDF files"));
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				}
				int returnVal = chooser.showOpenDialog(getPanel().getParent());
				// Only an approved choice changes the path; cancelling leaves the current text
				// untouched.
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File selectedFile = chooser.getSelectedFile();
					String abspath = selectedFile.getAbsolutePath();
					m_screenFileComboBox.setSelectedItem(abspath);
				}
			}
		});
		
		
		//Fill output tab
		JPanel outputHitlistPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_outputHitlist = new JCheckBox("Output hitlist only");
		outputHitlistPanel.add(m_outputHitlist);
		panel.add(outputHitlistPanel);

		addOutputColumnStructure();
		// Both output structures that keep the input columns are disabled, leaving only the other
		// structures selectable for this node.
		components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Input plus Output", false);
		components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Output replaces Input", false);

		m_outputHitlist.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The allowed types are updated first, so the forced selection (Text for a
				// hitlist, the structure format otherwise) lands on an enabled item.
				updateOutputTypeComboboxState();
				if(m_outputHitlist.isSelected())
					components.m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem("Text");
				else
					components.m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem("Maestro");
			}
		});

		//Add Shape Screening python button
		JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Caps the row height at 30 while leaving its width effectively unbounded, so the button
        // row does not stretch vertically.
        settingsPanel.setMaximumSize(new Dimension(32767, 30));
        JButton  settings = new JButton("Settings...");
        settings.setToolTipText("Opens Shape Screening Python panel");
        settingsPanel.add(settings);
        panel.add(settingsPanel);
		settings.addActionListener(new ActionListener() {
            /**
             * {@inheritDoc}
             */
            public void actionPerformed(ActionEvent ae) {
                // The Python panel runs on its own thread. Exceptions are logged and shown, so the
                // tab is always re-enabled afterwards.
                m_panelThread = new Thread() {

                    @Override
                    public void run() {
                        try {
                            // Any exception is logged and reported in a dialog on the event
                            // thread, and the run then falls through to re-enabling the tab.
                            settingsAction();
                        } catch (Exception ex) {
                            logger.error("Python panel failed: " + ex.getMessage(), ex);
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
                                    "Python panel failed: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                        }
                        // The tab is re-enabled after both success and failure, through
                        // `invokeLater` because Swing components are only touched on the event
                        // dispatch thread.
                        SwingUtilities.invokeLater(() -> thisObj.setEnabled(tabName, true));
                    }
                };

                // The tab is disabled before the thread starts, so its settings cannot change
                // while the Python panel is open.
                thisObj.setEnabled(tabName, false);
                m_panelThread.start();
            }
        });

		// The processor-count field is appended to the job control tab's host chooser panel rather
		// than to the main panel.
		JPanel hostChooserPanel = addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
		JLabel numProcsLabel = new JLabel("Maximum number of processors");
		m_numProcs  = new JTextField(5);
		hostChooserPanel.add(numProcsLabel);
		hostChooserPanel.add(m_numProcs);
		
	}
	
	/**
	 * Text output is allowed only in hitlist mode, and the two structure formats only outside it;
	 * called from the checkbox listener and after loading settings.
	 */
	private void updateOutputTypeComboboxState()
	{
	  final boolean hitlistSelected = m_outputHitlist.isSelected();
	  components.m_outputColumnPanel.m_outputType_ComboBox.setItemEnable("Maestro", !hitlistSelected);
	  components.m_outputColumnPanel.m_outputType_ComboBox.setItemEnable("Sdf", !hitlistSelected);
	  components.m_outputColumnPanel.m_outputType_ComboBox.setItemEnable("Text", hitlistSelected);
	}
	
	
	/**
	 * Null until the first Settings click; `onClose` and `saveSettingsTo` check whether it is
	 * still alive.
	 */
	private Thread m_panelThread = null;
	
	/**
	 * Writes the current arguments to `<tempDir>/<jobname>.sh`, opens the Python panel, then reads
	 * that file back, trimmed, as the new arguments. For example, job name J uses `J.sh`. Needs
	 * `loadSettingsFrom` to have run first, since `m_commandArgs` and `m_tempDir` come from it.
	 */
	private void settingsAction() throws Exception {
        File commandFile = new File(m_tempDir, m_jobname + ".sh");
        // Empty arguments are not written, so the panel then sees whatever file of that name
        // already exists, if any.
        if(!m_commandArgs.isEmpty()) {
        	MAEFileUtils.writeStringToFile(commandFile, m_commandArgs);
        }
        
        PythonUtils.showPythonPanel("SHAPE_SCREENING", m_jobname, Collections.EMPTY_LIST);
        
        // check command arguments
        if (commandFile.exists()) {
        	m_commandArgs = MAEFileUtils.readFileIntoString(commandFile).trim();
        } else {
            logger.debug("The command file '" + commandFile + "' does not exist.");
        }
    }
	
	 /**
	  * Removes every file in the temp dir whose name starts with the job name. This does nothing
	  * if settings were never loaded, or while the panel runs.
	  */
	 public void onClose() {
		 // Deletion is skipped both before settings were ever loaded and while the panel thread
		 // still uses the command file.
		 if (m_tempDir != null && (m_panelThread == null || !m_panelThread.isAlive())) {
			 MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
		                                                m_jobname, m_tempDir);
		 }
	 }
	 
	 @Override
	 protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
				throws NotConfigurableException {
		 try {
			// The base class loads its own settings first; the keys read below are this node's
			// additions.
			super.loadSettingsFrom(settings, specs);
			
			try {
			  // Most keys here are optional: each try block swallows a missing or invalid key and
			  // leaves the widget as it was.
			  m_screenSourceComboBox.setSelectedItem(
				settings.getString(ShapeScreeningNodeModel.CFG_SCREEN_SOURCE));
			}
			catch (Exception e) {}
			
			// A connected second input table means screening its column, so that source is forced
			// and the file-based sources are disabled. Without a second table, the column source
			// is disabled but the current selection is not changed.
			if(specs[1] != null) {
				// This placeholder reaches `validateInput` when the saved column name is missing.
				String screenColumn = "** Unknown column **";
				try {
					screenColumn = settings.getString(ShapeScreeningNodeModel.CFG_SCREEN_COLUMN_NAME);
				}
				catch (Exception e) {}

				SchrodDialogComponents.validateInput(m_screenColumnComboBox, screenColumn, specs[1],
						                             ShapeScreeningNodeModel.m_allowedScreenInputTypes);
				m_screenSourceComboBox.setSelectedItem(ShapeScreeningNodeModel.SCREEN_STRUCTURES);
				m_screenSourceComboBox.setItemEnable(ShapeScreeningNodeModel.SCREEN_FILE, false);
				m_screenSourceComboBox.setItemEnable(ShapeScreeningNodeModel.SCREEN_DATABASE, false);
				m_screenSourceComboBox.setItemEnable(ShapeScreeningNodeModel.SCREEN_DATAFILE, false);
				m_screenSourceComboBox.setItemEnable(ShapeScreeningNodeModel.SCREEN_STRUCTURES, true);
			}
			else {
				m_screenSourceComboBox.setItemEnable(ShapeScreeningNodeModel.SCREEN_FILE, true);
				m_screenSourceComboBox.setItemEnable(ShapeScreeningNodeModel.SCREEN_DATABASE, true);
				m_screenSourceComboBox.setItemEnable(ShapeScreeningNodeModel.SCREEN_DATAFILE, true);
				m_screenSourceComboBox.setItemEnable(ShapeScreeningNodeModel.SCREEN_STRUCTURES, false);
			}
			
			try {
				m_remote.setSelected(settings.getBoolean(ShapeScreeningNodeModel.CFG_REMOTE_DATABASE));
			}
			catch (Exception e) {}
			  
			  
			try {
			  m_outputHitlist.setSelected(settings.getBoolean("hitlist_only"));
			  // Runs only when the hitlist key loads, since a failing `getBoolean` skips to the
			  // catch before this call.
			  updateOutputTypeComboboxState();

			}
			catch (Exception e) {}
			
			try {
			  m_screenFileComboBox.setSelectedItem(settings.getString(ShapeScreeningNodeModel.CFG_SCREEN_FILE_NAME));
			}
			catch (Exception e) {}
			
			// `num_procs` and `command_args` are required: a missing key throws
			// `InvalidSettingsException`, which is rethrown as `NotConfigurableException` and
			// keeps the dialog from opening.
			int numProcs = settings.getInt("num_procs");
			m_numProcs.setText(Integer.toString(numProcs));

			 m_jobname =
		        ShapeScreeningNodeModel.getJobName(ShapeScreeningNodeModel.nodeName + "_");

			m_commandArgs = settings.getString("command_args");
			
		    // The check comes before `m_tempDir` is assigned, so a failure leaves it null and
		    // `onClose` does nothing.
		    if (! PythonService.location.exists()) {
		        throw new NotConfigurableException(
		                "Python service temporary directory does not exist: '"
		                + PythonService.location + "'");
		    }
			m_tempDir = PythonService.location;
							    
		 }
		 catch(InvalidSettingsException isex) {
			 throw new NotConfigurableException(isex.getMessage());
		 }
	}
	 
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		// Saving is refused while the panel thread is alive, because `m_commandArgs` may still be
		// replaced when the panel closes.
		if (m_panelThread != null && m_panelThread.isAlive()) {
			throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
		}
		super.saveSettingsTo(settings);
		
		try {
			// Optional keys are simply left out when their value cannot be read, for example when
			// the column combo has no selection and `getName` fails on null.
			settings.addString(ShapeScreeningNodeModel.CFG_SCREEN_COLUMN_NAME, 
					((DataColumnSpec)m_screenColumnComboBox.getSelectedItem()).getName());
		}
		catch (Exception e) {}
		
		try {
			settings.addString(ShapeScreeningNodeModel.CFG_SCREEN_SOURCE, 
					m_screenSourceComboBox.getSelectedItem().toString());
		}
		catch (Exception e) {}
		
		try {
			settings.addBoolean(ShapeScreeningNodeModel.CFG_REMOTE_DATABASE, m_remote.isSelected());
		}
		catch (Exception e) {}
		
		try {
		  settings.addBoolean("hitlist_only", m_outputHitlist.isSelected());
		}
		catch (Exception e) {}

		try {
			settings.addString(ShapeScreeningNodeModel.CFG_SCREEN_FILE_NAME, m_screenFileComboBox.getEditor().getItem().toString());
		}
		catch (Exception e) {}
		
		// Saved on every call without a try block, so the key always exists for the required read
		// in `loadSettingsFrom`.
		settings.addString("command_args", m_commandArgs);
		
		// Empty or non-integer text is rejected with InvalidSettingsException, and the save fails.
		try {
			settings.addInt("num_procs", Integer.parseInt(m_numProcs.getText()));
		} catch (NumberFormatException nfe) {
			throw new InvalidSettingsException("Maximum number of processors must be an integer.");
		}
	}
}
