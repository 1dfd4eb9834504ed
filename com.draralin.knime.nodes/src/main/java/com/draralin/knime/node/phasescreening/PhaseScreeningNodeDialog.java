/*
 * Builds the settings dialog for a screening node. It offers a hypothesis input column, a match
 * column, a screen source (a structure file, a database directory or a column of a second input
 * table), an output column, a log option, a processor limit and a button that opens an external
 * Python settings panel. loadSettingsFrom fills the widgets from the stored settings and table
 * specs, and sets the job name, command arguments and temporary directory that settingsAction and
 * onClose use. settingsAction runs on a background thread and passes the command arguments to and
 * from the Python panel through a job-named .sh file in that directory. saveSettingsTo refuses to
 * save while that thread is alive.
 */
package com.draralin.knime.node.phasescreening;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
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
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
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
import org.knime.core.data.def.IntCell;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * <code>NodeDialog</code> for the "PhaseScreening" Node.
 */
public class PhaseScreeningNodeDialog extends SchrodNodeDialogPane {
	/**
	 * Holds the items "File", "Phase Database" and "Input Structures". Several methods compare the
	 * selection to these exact strings, so renaming an item changes the enabling, browsing and
	 * loading behaviour.
	 */
	private SComboBox<String> m_screenSourceComboBox;
	/**
	 * Filled by populateMatchCombobox with the standard match entries followed by the names of
	 * integer input columns.
	 */
	private JComboBox<String> m_matchComboBox;
	private JCheckBox m_remoteDatabase;
	private JComboBox<String> m_screenColumnComboBox;
	private JComboBox<String> m_screenFileComboBox;
	private JButton m_browseSourceFile;
	private JCheckBox m_includeLog;
	private JTextField m_numProcs;
	/**
	 * Set on every loadSettingsFrom. It names the .sh command file in settingsAction and is the
	 * prefix of the files onClose deletes.
	 */
	private String m_jobname;
	/**
	 * Volatile because the panel thread writes it in settingsAction while saveSettingsTo reads it
	 * on the Swing thread.
	 */
	private volatile String m_commandArgs;

	/**
	 * Stays null until loadSettingsFrom finishes without error, and onClose deletes nothing while
	 * it is null.
	 */
	private File m_tempDir  = null;
	/**
	 * The thread started by the most recent Settings click, checked by onClose and saveSettingsTo
	 * to see whether the panel is still running.
	 */
	private Thread m_panelThread = null;

	/**
	 * Used only as the maximum width of the file combobox.
	 */
	private static final int PANEL_WIDTH = 500;

	/**
	 * The constructor adds the Hypothesis column, match, screen source,
	 * output, log and settings components to the outer panel, {@link #panel},
	 * and sets up the job control tab.
	 * 
	 * @param tabName
	 *            used by {@link #setEnabled(String, boolean)} to enable and
	 *            disable components within this logical tab when this
	 *            NodeDialog is "disabled" during job submission
	 */
	protected PhaseScreeningNodeDialog(String tabName) {
		super(tabName,
				PhaseScreeningNodeModel.m_allowedQueryInputTypes,
				PhaseScreeningNodeModel.m_allowedOutputTypes);

		logger = NodeLogger.getLogger(PhaseScreeningNodeDialog.class);

		addInputColumn("Column containing Hypothesis:");

		JPanel matchPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_matchComboBox = new JComboBox<String>();
		m_matchComboBox.setToolTipText("Column containing minimum number of "
				+ "hypothesis sites to match");
		matchPanel.add(new JLabel("Column containing matches:"));
		matchPanel.add(m_matchComboBox);
		this.panel.add(matchPanel);

		// The order added here is the order the items appear in the combobox.
		Vector<String> screenSources = new Vector<String>();
		screenSources.add("File");
		screenSources.add("Phase Database");
		screenSources.add("Input Structures");

		this.m_screenSourceComboBox = new SComboBox<String>(screenSources);

		JLabel screenSourceLabel = new JLabel("Screen structures in: ");
		m_remoteDatabase = new JCheckBox("Remote database");

		JPanel screenSourcePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		screenSourcePanel.add(screenSourceLabel);
		screenSourcePanel.add(m_screenSourceComboBox);
		screenSourcePanel.add(m_remoteDatabase);

		/**
		 * This panel contains the column containing the structures to be
		 * screened.
		 */
		JPanel screenColumnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		final JLabel screenLabel = new JLabel(
				"Column containing structures to screen:");

		// The renderer displays DataColumnSpec items, and saveSettingsTo casts the selection to
		// DataColumnSpec to read its name.
		m_screenColumnComboBox = new JComboBox<>();
		m_screenColumnComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_screenColumnComboBox.setMinimumSize(new Dimension(100, 25));
		m_screenColumnComboBox.setMaximumSize(new Dimension(200, 25));

		screenColumnPanel.add(screenLabel);
		screenColumnPanel.add(m_screenColumnComboBox);

		/**
		 * This panel contains the file name and browser for selecting the
		 * structure file or Phase database to screen.
		 */
		JPanel screenFilePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		final JLabel sourcefile_lab = new JLabel("File name:");

		m_browseSourceFile = new JButton("Browse...");
		// The Browse button's preferred height is reused for the file combobox so both sit at the
		// same height in the row.
		int buttonHeight = m_browseSourceFile.getPreferredSize().height;

		m_screenFileComboBox = new JComboBox<>();
		m_screenFileComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, buttonHeight));
		m_screenFileComboBox.setMinimumSize(new Dimension(350, buttonHeight));
		m_screenFileComboBox.setPreferredSize(new Dimension(350, buttonHeight));
		// Editable so a path can be typed; saveSettingsTo reads the editor text, so a typed path
		// is saved even if it was never committed as the selection.
		m_screenFileComboBox.setEditable(true);

		// add them to Screen Source panel
		screenFilePanel.add(sourcefile_lab);
		screenFilePanel.add(m_screenFileComboBox);
		screenFilePanel.add(m_browseSourceFile);

		JPanel screenPanel = new JPanel();
		Border border = BorderFactory.createTitledBorder(" Screen Source ");
		screenPanel.setBorder(border);
		screenPanel.setLayout(new BoxLayout(screenPanel, BoxLayout.Y_AXIS));

		screenPanel.add(screenSourcePanel);
		screenPanel.add(screenColumnPanel);
		screenPanel.add(screenFilePanel);

		this.panel.add(screenPanel);

		// JComboBox fires this listener on programmatic selections as well, so the setSelectedItem
		// calls in loadSettingsFrom also update which widgets are enabled.
		this.m_screenSourceComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				String screenSource = m_screenSourceComboBox.getSelectedItem()
						.toString();
				/**
				 * Enable the component actively used.
				 */
				if (screenSource.equals("Input Structures")) {
					screenLabel.setEnabled(true);
					m_screenColumnComboBox.setEnabled(true);

					sourcefile_lab.setEnabled(false);
					m_screenFileComboBox.setEnabled(false);
					m_browseSourceFile.setEnabled(false);
				} else {
					screenLabel.setEnabled(false);
					m_screenColumnComboBox.setEnabled(false);

					sourcefile_lab.setEnabled(true);
					m_screenFileComboBox.setEnabled(true);
					m_browseSourceFile.setEnabled(true);
				}

				// The remote checkbox is enabled only for "Phase Database", but its checked state
				// is kept and saved whatever the source.
				boolean enableRemoteDB = screenSource
						.equals("Phase Database");
				m_remoteDatabase.setEnabled(enableRemoteDB);
			}
		});

		// add action listeners
		this.m_browseSourceFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				System.out.println(
						m_screenFileComboBox.getSelectedItem().toString());
				// A database is picked as a directory with a .phdb filter, and a file is picked
				// from the listed molecule extensions. For "Input Structures" the button is
				// disabled, so the chooser would get no filter.
				if (m_screenSourceComboBox.getSelectedItem().toString()
						.equals("Phase Database")) {
					chooser.setFileFilter(
							new SKFileFilter(new String[] { ".phdb" },
									"Phase Databases"));
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				} else if (m_screenSourceComboBox.getSelectedItem().toString()
						.equals("File")) {
					chooser.setFileFilter(new SKFileFilter(new String[] { ".mae",
							".mae.gz", ".maegz", ".sdf", ".sd",
							".sdfgz", ".sdf.gz", ".sd.gz" }, "Molecules "));
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				}
				// Cancelling or closing the chooser leaves the combobox unchanged.
				int returnVal = chooser.showOpenDialog(getPanel().getParent());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File selectedFile = chooser.getSelectedFile();
					String abspath = selectedFile.getAbsolutePath();
					// The absolute path goes into the editable combobox's editor, which is where
					// saveSettingsTo reads the file name.
					m_screenFileComboBox.setSelectedItem(abspath);
				}
			}
		});

		addOutputColumnStructure();

		JPanel logPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		m_includeLog = new JCheckBox("Include log in output");
		m_includeLog.setSelected(true);
		logPanel.add(m_includeLog);

		this.panel.add(logPanel);

		/**
		 * The log can only be included when the output type is Maestro.
		 */
		this.components.m_outputColumnPanel.m_outputType_ComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				String outputType = components.m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem().toString();
				boolean maestroType = outputType.equals("Maestro");
				m_includeLog.setSelected(maestroType);
				m_includeLog.setEnabled(maestroType);
			}
		});

		JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// Width may stretch without limit while height is capped at 30 pixels.
		settingsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));

		JButton settings = new JButton("Settings...");
		settings.setToolTipText("Opens Phase Screening Python panel");

		settingsPanel.add(settings);

		this.panel.add(settingsPanel);

		settings.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The tab is disabled first and settingsAction runs off the Swing event thread;
				// the catch handles every exception, so the tab is always re-enabled afterwards.
				setEnabled(tabName, false);
				// Each click starts a new thread and overwrites the field, so only the latest
				// thread is tracked.
				m_panelThread = new Thread(() -> {
					try {
						settingsAction();
					} catch (Exception ex) {
						logger.error("Python panel failed: " + ex.getMessage(), ex);
						SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
								"Python panel failed: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
					}
					// invokeLater is needed because this runs on the background thread, and Swing
					// components should be changed on the event thread.
					SwingUtilities.invokeLater(() -> setEnabled(tabName, true));
				});
				m_panelThread.start();
			}
		});

		// The returned job control panel gets the processor-count label and field appended to it.
		JPanel hostChooserPanel = addJobControlTab(
				SchrodDialogComponents.HostChooser.COMBOBOX);

		/*
		 * Add text box for specifying the number of processors needed.
		 */
		JLabel numProcsLabel = new JLabel("Maximum number of processors");

		m_numProcs = new JTextField(5);

		hostChooserPanel.add(numProcsLabel);
		hostChooserPanel.add(m_numProcs);
	}

	/**
	 * Sends the screen source to the Python panel, mapping "Input Structures" to "File", and
	 * exchanges the command arguments through the file jobname.sh in m_tempDir. With job name J,
	 * existing arguments are first written to J.sh, the panel is shown, and afterwards the trimmed
	 * contents of J.sh replace m_commandArgs. If the file is absent afterwards, m_commandArgs
	 * stays as it was and only a debug message is logged.
	 */
	private void settingsAction() throws Exception {

		String screenSource = this.m_screenSourceComboBox.getSelectedItem()
				.toString();
		// If the column of structures to screen has been chosen
		// use that as the source value.
		if (screenSource.equals("Input Structures")) {
			screenSource = "File";
		}

		File commandFile = new File(this.m_tempDir,
				this.m_jobname + ".sh");

		// An empty argument string is not written, so the panel starts without a command file from
		// this dialog.
		if (!m_commandArgs.isEmpty()) {
			MAEFileUtils.writeStringToFile(commandFile, m_commandArgs);
		}

		PythonUtils.showPythonPanel(
				"PHASE_SCREENING", this.m_jobname,
				Arrays.asList(new String[] { screenSource }));

		if (commandFile.exists()) {
			m_commandArgs = MAEFileUtils.readFileIntoString(commandFile).trim();
		} else {
			logger.debug("The command file '" + commandFile
					+ "' does not exist.");
		}
	}

	@Override
	public void onClose() {
		// Because m_tempDir stays null until loadSettingsFrom completes, a dialog that never
		// loaded its settings deletes nothing.
		if (m_tempDir != null && (m_panelThread == null || !m_panelThread.isAlive())) {
			// Removes every file in the shared service directory whose name starts with this job
			// name, including the .sh command file. Files stay while the panel runs.
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
		}
	}

	/**
	 * Clears the box first so repeated loads do not duplicate entries, then adds the
	 * STD_MATCH_ITEMS keys in the map's iteration order, followed by the names of IntCell columns
	 * in the first input table. For example, an integer column "nsites" is listed after every
	 * standard entry.
	 */
	private void populateMatchCombobox(DataTableSpec tableSpec) {
		m_matchComboBox.removeAllItems();
		PhaseScreeningNodeModel.STD_MATCH_ITEMS.forEach((item, numMatches) -> m_matchComboBox.addItem(item));

		NodeUtils.getMatchingColumnNames(tableSpec, IntCell.TYPE).forEach(item -> m_matchComboBox.addItem(item));
	}

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings,
			DataTableSpec[] specs) throws NotConfigurableException {
		try {

			// The superclass loads first; specs[0] is the first input table, which the match box
			// is built from.
			super.loadSettingsFrom(settings, specs);


			try {
				populateMatchCombobox(specs[0]);
				String matchColumn = settings.getString("match_column_name");

				// A stored match column absent from the rebuilt list falls back to "-- 4 sites
				// --". Any exception here, such as a missing key, is only logged, and the box
				// keeps its populated items.
				DefaultComboBoxModel model =  (DefaultComboBoxModel)m_matchComboBox.getModel();
				if (model.getIndexOf(matchColumn) < 0) {
					logger.warnWithFormat("Match column %s is not found in input. Setting %s as default.",
							matchColumn, "-- 4 sites --");
					matchColumn = "-- 4 sites --";
				}
				m_matchComboBox.setSelectedItem(matchColumn);
			} catch (Exception ex) {
				logger.warn(ex.getMessage());
			}

			// A missing screen_source key leaves the current selection in place.
			try {
				this.m_screenSourceComboBox
						.setSelectedItem(settings.getString("screen_source"));
			} catch (Exception e) {
				// Do nothing.
			}

			/*
			 * This is the case where we have an input data column to use for
			 * screening.
			 */
			if (specs[1] != null) {
				// This placeholder is used when the stored column name cannot be read.
				String screenColumn = "** Unknown column **";
				try {
					screenColumn = settings.getString("screen_column_name");
				} catch (Exception ex) {
					// Do nothing
				}
				// specs[1] is non-null only when a second table is attached. The source is then
				// fixed to Input Structures; otherwise a choice of Input Structures read from
				// screen_source above is replaced by "File".
				SchrodDialogComponents.validateInput(this.m_screenColumnComboBox,
						screenColumn,
						specs[1],
						PhaseScreeningNodeModel.m_allowedScreenInputTypes);
				this.m_screenSourceComboBox.setSelectedItem("Input Structures");
				this.m_screenSourceComboBox.setItemEnable("File", false);
				this.m_screenSourceComboBox.setItemEnable("Phase Database", false);
				this.m_screenSourceComboBox.setItemEnable("Input Structures", true);
			} else {
				if ("Input Structures".equals(this.m_screenSourceComboBox.getSelectedItem())) {
					this.m_screenSourceComboBox.setSelectedItem("File");
				}
				this.m_screenSourceComboBox.setItemEnable("File", true);
				this.m_screenSourceComboBox.setItemEnable("Phase Database", true);
				this.m_screenSourceComboBox.setItemEnable("Input Structures", false);
			}

			try {
				this.m_remoteDatabase
						.setSelected(settings.getBoolean("remote_database"));
			} catch (Exception ex) {
				// these defaults are probably fine
			}

			try {
				this.m_screenFileComboBox
						.setSelectedItem(settings.getString("screen_file_name"));
			} catch (Exception e) {
				// Do nothing.
			}

			// Read after super.loadSettingsFrom, so the stored value replaces whatever the
			// output-type listener set if that call changed the output type.
			try {
				this.m_includeLog.setSelected(settings.getBoolean("include_log"));
			} catch (Exception ex) {
				// Do nothing
			}

			// Unlike the keys above, num_procs and command_args have no fallback. A missing key
			// throws InvalidSettingsException, which becomes NotConfigurableException below, and
			// the dialog cannot open.
			int numProcs = settings.getInt("num_procs");
			m_numProcs.setText(Integer.toString(numProcs));

			// The job name is recomputed on every load from the node name plus an underscore.
			m_jobname = PhaseScreeningNodeModel
					.getJobName(PhaseScreeningNodeModel.nodeName + "_");

			m_commandArgs = settings.getString("command_args");

			// Python service should be running and available at this point
			// but check it anyway.
			if (!PythonService.location.exists()) {
				throw new NotConfigurableException(
						"Python service temporary directory does not exist: '"
								+ PythonService.location + "'");
			}

			// Assigned last, so it is set only after every setting was read without error.
			m_tempDir = PythonService.location;
		} catch (InvalidSettingsException isex) {
			throw new NotConfigurableException(isex.getMessage());
		}
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
		// Saving is blocked while the panel thread runs because settingsAction may still replace
		// m_commandArgs.
		if (m_panelThread != null && m_panelThread.isAlive()) {
			throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
		}
		super.saveSettingsTo(settings);

		// Each optional key has its own try, so a failure skips only that key. For example, with
		// no selection the toString call throws, and match_column_name is not written.
		try {
			settings.addString("match_column_name", this.m_matchComboBox.getSelectedItem().toString());
		} catch (Exception ex) {
			// these are probably fine
		}

		try {
			// If no column is selected, the cast result is null, getName throws, and
			// screen_column_name is omitted.
			settings.addString("screen_column_name",
					((DataColumnSpec) this.m_screenColumnComboBox
							.getSelectedItem()).getName());
		} catch (Exception ex) {
			// Do nothing
		}

		try {
			settings.addString("screen_source",
					this.m_screenSourceComboBox.getSelectedItem().toString());
		} catch (Exception e1) {
			// Do nothing.
		}

		try {
			settings.addBoolean("remote_database",
					this.m_remoteDatabase.isSelected());
		} catch (Exception e) {
			// Do nothing.
		}

		try {
			// The editor text is read instead of the selected item, so a path typed but not
			// committed is still saved.
			settings.addString("screen_file_name",
					this.m_screenFileComboBox.getEditor().getItem().toString());
		} catch (Exception e3) {
			// Do nothing.
		}

		try {
			settings.addBoolean("include_log",
					this.m_includeLog.isSelected());
		} catch (Exception ex) {
			// Do nothing
		}
		
		// Written without a try, so it is stored even when empty.
		settings.addString("command_args", this.m_commandArgs);

		// Empty or non-numeric text is rejected with InvalidSettingsException, and the save fails.
		try {
			settings.addInt("num_procs",
					Integer.parseInt(m_numProcs.getText()));
		} catch (NumberFormatException nfe) {
			throw new InvalidSettingsException("Maximum number of processors must be an integer.");
		}
	}

}
