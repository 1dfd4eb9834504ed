/*
 * Provides the settings dialog for the LDImport node. It builds Swing controls for output mode and
 * one-step import options. It also launches an external Python settings panel on a background
 * thread that edits the node's stored input data. loadSettingsFrom must run first: it takes the
 * connection from input port 0, sets the job name and temp directory, and loads the Base64 input
 * data. The Settings button relies on that state. The panel thread round-trips the data through a
 * temp file. saveSettingsTo and onClose both check whether that thread is still alive before
 * touching the data or the files.
 */
package com.draralin.knime.node.ldimport;

import com.draralin.knime.port.connection.ConnectionInformation;
import com.draralin.knime.port.connection.ConnectionInformationPortObjectSpec;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.OutputColumnStructPanel;
import com.draralin.knime.util.PythonService;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SComboBox;
import com.draralin.knime.util.SchrodNodeDialogPane;
import com.draralin.knime.util.ScriptLoader;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * <code>NodeDialog</code> for the "LDImport" Node.
 *
 */
public class LDImportNodeDialog extends SchrodNodeDialogPane {

	private SComboBox<String> m_outputMode;
	/**
	 * Volatile because the panel thread replaces it after the panel closes, while saveSettingsTo
	 * reads it on the event thread.
	 */
	private volatile String m_inpData = "";
	private JCheckBox m_oneStepImport;
	private JLabel m_oneStepLRLabel;
	private JTextField m_oneStepLiveReport;
	private JCheckBox m_oneStepCompoundsOnly;
	private ConnectionInformation m_connectionInformation;
	private String m_jobname;
	private File m_tempDir = null;
	/**
	 * Holds the last panel thread started. saveSettingsTo refuses to save while it is alive, and
	 * onClose keeps the temp files while it is alive.
	 */
	private Thread m_panelThread = null;

	static final List<String> KNIME_SCRIPTS = Arrays.asList("knime_ld_utils.py", "knime_ld_import_gui.py", "knime_ld_base_classes.py");
	static final ScriptLoader KNIME_SCRIPTS_LOADER = new ScriptLoader();

	static {
		// Registers each script name against the Python service location once per class load;
		// settingsAction calls loadAll before each panel launch.
		KNIME_SCRIPTS.forEach(f -> KNIME_SCRIPTS_LOADER.addScript(f, PythonService.location));
	}

	@SuppressWarnings("serial")
	protected LDImportNodeDialog(String tabName) {
		super(tabName, LDImportNodeModel.m_allowedInputTypes, LDImportNodeModel.m_allowedOutputTypes);
		logger = NodeLogger.getLogger(LDImportNodeDialog.class);

		OutputColumnStructPanel outStructPanel = addOutputColumnStructure();
		// Only the column-structure choices not disabled here stay selectable for this node.
		outStructPanel.m_outputColStruct_ComboBox.setItemEnable("Input plus Output", false);
		outStructPanel.m_outputColStruct_ComboBox.setItemEnable("Output replaces Input", false);

		JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel label = new JLabel("Output mode:");
		m_outputMode = new SComboBox<>(LDImportNodeModel.OutputMode.allLabels());
		modePanel.add(label);
		modePanel.add(m_outputMode);
		panel.add(modePanel);

		JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		settingsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		JButton settings = new JButton("Settings...");
		settings.setToolTipText("Opens Python panel");
		settingsPanel.add(settings);
		panel.add(settingsPanel);

		settings.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// Disables the tab for the whole panel run. The re-enable at the end of the
					// thread is posted on both success and failure, because the catch does not
					// rethrow.
					setEnabled(tabName, false);
					// Runs off the event dispatch thread so the blocking panel call does not
					// freeze the dialog.
					m_panelThread = new Thread(() -> {
							try {
								settingsAction();
							} catch (Exception ex) {
								logger.error("Python panel failed: " + ex.getMessage(), ex);
								SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
										"Python panel failed: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
							}
							SwingUtilities.invokeLater(() -> setEnabled(tabName, true));
						});
					m_panelThread.start();
				}
			});

		JPanel osImportPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_oneStepImport = new JCheckBox("One step import");
		osImportPanel.add(m_oneStepImport);
		panel.add(osImportPanel);

		JPanel osLRPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_oneStepLiveReport = new JTextField(15);
		m_oneStepLiveReport.setToolTipText("Specify a LiveReport ID");
		m_oneStepLRLabel = new JLabel("LiveReport ID:");
		osLRPanel.add(m_oneStepLRLabel);
		osLRPanel.add(m_oneStepLiveReport);
		panel.add(osLRPanel);

		JPanel osCompoundsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_oneStepCompoundsOnly = new JCheckBox("Compounds Only");
		osCompoundsPanel.add(m_oneStepCompoundsOnly);
		panel.add(osCompoundsPanel);

		m_oneStepImport.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					boolean enable = m_oneStepImport.isSelected();
					m_oneStepLiveReport.setEnabled(enable);
					m_oneStepLRLabel.setEnabled(enable);
					m_oneStepCompoundsOnly.setEnabled(enable);
				}
			});
	}

	/**
	 * Needs loadSettingsFrom to have run, which sets m_tempDir and m_jobname. Writes the stored
	 * data to "<job>.inp", runs the panel with connection arguments, and reads the file back into
	 * m_inpData. A null connection only logs and returns.
	 */
	private void settingsAction() throws Exception
	{
		if (m_connectionInformation == null) {
			logger.error("Connection information is null. Valid connection data is required to open the settings.");
			return;
		}

		// Write the stored input data to the temp file for viewing / editing
		File inpFile = new File(m_tempDir, m_jobname + ".inp");
		// When nothing is stored, no file is written before the panel starts.
		if (!m_inpData.isEmpty()) {
			MAEFileUtils.writeBase64StringToFile(inpFile, m_inpData);
		}

		// The arguments start with the host, followed by single-quoted credentials or an SSO
		// token. For example, user o'neil and password pw give "host 'o'\''neil' 'pw'".
		String additionalArgs = String.format("%s", m_connectionInformation.getHost());
		if (m_connectionInformation.credentialsMode()) {
			additionalArgs += String.format(" '%s' '%s'", quoteArgument(m_connectionInformation.getUser()), quoteArgument(m_connectionInformation.getPassword()));
		} else if (m_connectionInformation.ssoMode()) {
			additionalArgs += String.format(" '%s'", quoteArgument(m_connectionInformation.getSSOToken()));
		} else {
			// Other login modes stop before any script runs. The exception reaches the thread's
			// catch, which reports it and re-enables the tab.
			throw new InvalidSettingsException("Invalid connection mode: " + m_connectionInformation.getLoginMode());
		}

		try {
			KNIME_SCRIPTS_LOADER.loadAll();
			PythonUtils.showPythonPanel("LD_IMPORT", m_jobname, additionalArgs);

			// m_inpData changes only when the file exists after the panel returns. Otherwise the
			// previous data is kept.
			if (inpFile.exists()) {
				m_inpData = MAEFileUtils.readFileIntoBase64String(inpFile);
			} else {
				logger.debug("The .inp file '" + inpFile + "' does not exist.");
			}
		} catch (Exception iex) {
			logger.error("Python panel failed: " + iex.getMessage(), iex);
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
					"Python panel failed: " + iex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
		}
	}

	/**
	 * Escapes single quotes so the value stays one argument inside single quotes.
	 */
	private static String quoteArgument(String value) {
		// Closes the quote, adds an escaped quote, and reopens it, so "it's" becomes "it'\''s". A
		// null value becomes an empty argument.
		return value == null ? "" : value.replace("'", "'\\''");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClose() {
		//If there was some kind of temp Dir used; files stay while the panel runs
		if (m_tempDir != null && (m_panelThread == null || !m_panelThread.isAlive())) {
			// Deletes every temp file whose name starts with the job name. This is skipped while
			// the panel thread still runs, because the panel is using those files.
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
		}
	}

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs) throws NotConfigurableException {
		//Retrieve host, user and password
		ConnectionInformationPortObjectSpec pos = (specs[0] != null ? (ConnectionInformationPortObjectSpec)specs[0] : null);
		// Null when no spec is present on port 0. settingsAction then refuses to open the panel.
		m_connectionInformation = (pos != null ? pos.getConnectionInformation() : null);

		try {
			super.loadSettingsFrom(settings, specs);
			// Settings store the enum name while the combo box shows its label. saveSettingsTo
			// does the reverse conversion.
			m_outputMode.setSelectedItem(LDImportNodeModel.OutputMode.valueOfName(settings.getString("output_mode")).label());

			//generate a job name for temp files that are created
			m_jobname = LDImportNodeModel.getJobName(LDImportNodeModel.nodeName + "_");

			// Base64 text of the input file, written to disk only when the panel opens.
			m_inpData = settings.getString("inp_file");
			m_oneStepImport.setSelected(settings.getBoolean("one_step_import"));
			m_oneStepLiveReport.setText(settings.getString("one_step_livereport"));
			m_oneStepCompoundsOnly.setSelected(settings.getBoolean("one_step_compounds_only"));
			// Refresh the enabled state of the dependent fields
			m_oneStepImport.doClick();
			// Each doClick toggles the box and fires its listener, so the pair leaves the loaded
			// selection unchanged.
			m_oneStepImport.doClick();

			// The dialog cannot open without the service directory. m_tempDir is assigned only
			// after this check passes.
			if (!PythonService.location.exists()) {
				throw new NotConfigurableException("Python service temporary directory does not exist: '" + PythonService.location + "'");
			}
			m_tempDir = PythonService.location;
		} catch (InvalidSettingsException isex) {
			// Missing or invalid settings keys stop the dialog from opening rather than loading
			// partial state.
			throw new NotConfigurableException(isex.getMessage());
		}
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		if (m_panelThread != null && m_panelThread.isAlive()) {
			// Saving while the panel runs would store data the panel is about to replace.
			throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
		}
		super.saveSettingsTo(settings);
		// Turns the displayed label back into the enum name that loadSettingsFrom expects.
		settings.addString("output_mode", LDImportNodeModel.OutputMode.valueOfLabel(m_outputMode.getSelectedItem().toString()).name());
		settings.addString("inp_file", m_inpData);
		settings.addBoolean("one_step_import", m_oneStepImport.isSelected());
		settings.addString("one_step_livereport", m_oneStepLiveReport.getText());
		settings.addBoolean("one_step_compounds_only", m_oneStepCompoundsOnly.isSelected());
	}
}
