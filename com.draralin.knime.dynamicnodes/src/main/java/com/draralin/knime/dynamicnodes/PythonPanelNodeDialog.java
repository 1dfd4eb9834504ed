package com.draralin.knime.dynamicnodes;

import com.draralin.knime.dynamicnodes.nodeconfig.JobFiles;
import com.draralin.knime.dynamicnodes.nodeconfig.NodeConfig;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.PythonService;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * 
 * Dialog for a generic node which starts a Python panel.
 * 
 */
public class PythonPanelNodeDialog extends SchrodNodeDialogPane {
	/**
	 * Text field containing the number of processors.
	 */
	private JTextField m_nprocs;
	/** Name that will be given to the temporary job files. */
	private String m_jobname;
	/**
	 * Temporary directory in which job files will be placed, and from which
	 * they will be read.
	 */
	private File m_tempDir = null;

	/** holds the Node configuration parameters */
	private NodeConfig m_config;

	/** Holds the job files */
	private JobFiles m_jobfiles;

	/** Thread running the Python panel, null until the panel is first opened. */
	private Thread m_panelThread = null;

	/** Input port number */
	public static int INPORT = 0;

	/**
	 * Column types come from input port INPORT and output port 0. The config must define at least
	 * one port on each side.
	 */
	protected PythonPanelNodeDialog(NodeConfig config) {
		super(config.getName(), config.getInputConfig().getPorts().get(INPORT)
				.getTypes(), config.getOutputConfig().getPorts().get(0)
				.getTypes());
		m_config = config;
		m_jobfiles = new JobFiles(m_config);

		final String tabName = m_config.getName();
		logger = NodeLogger.getLogger(PythonPanelNodeDialog.class);

		// Add column-input combobox(es)
		addInputColumn("Column containing input:");
		addOutputColumnStructure();

		// Python panel "Settings..." button ----- BEGIN
		JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// A maximum height of 30 keeps this row from stretching vertically while it can still grow
		// horizontally.
		settingsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		JButton settings = new JButton("Settings...");
		settings.setToolTipText(String.format("Opens %s Python panel",
				config.getName()));
		settingsPanel.add(settings);
		panel.add(settingsPanel);
		settings.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				// The tab stays disabled while the Python panel is open. It is re-enabled even
				// when settingsAction throws, because the exception is caught first.
				setEnabled(tabName, false);
				// The panel runs on its own thread so the Swing event thread is not blocked while
				// it waits for the panel to close.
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
		// Python panel "Settings..." button ----- END

		// Add Host chooser
		JPanel hostChooserPanel = addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);

		// Add nprocs textfield
		JPanel numProcsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		numProcsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		JLabel numProcsLabel1 = new JLabel("Total:");
		m_nprocs = new JTextField(5);
		JLabel numProcsLabel2 = new JLabel("processors");
		numProcsPanel.add(numProcsLabel1);
		numProcsPanel.add(m_nprocs);
		numProcsPanel.add(numProcsLabel2);
		hostChooserPanel.add(numProcsPanel);

	}

	/** Called when user clicks the "Settings..." button */
	private void settingsAction() throws Exception {
		// Job files are written before the panel opens and read back after it returns. The panel
		// starts from the current settings, and its edits come back into m_jobfiles.
		m_jobfiles.setJobname(m_jobname);
		m_jobfiles.writeJobFiles(m_tempDir);

		PythonUtils.showDynamicPythonPanel(m_config.getPanelClass(), m_jobname, Collections.emptyList());

		m_jobfiles.readJobFiles(m_tempDir);

	}

	@Override
	public void onClose() {
		// m_tempDir is null until settings have been loaded. The directory is shared, so only
		// files prefixed with this dialog's job name are removed. Files stay while the panel runs.
		if (m_tempDir != null && (m_panelThread == null || !m_panelThread.isAlive())) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname,
					m_tempDir);
		}
	}

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings,
			DataTableSpec[] specs) throws NotConfigurableException {
		try {
			super.loadSettingsFrom(settings, specs);
			// A new job name is made on each load, based on the internal name plus "_".
			m_jobname = PythonPanelNodeModel.getJobName(m_config.getInternalName() + "_");
			m_jobfiles.loadFromSettings(settings);
			// A missing "nprocs" key throws InvalidSettingsException. The catch below turns it
			// into NotConfigurableException.
			m_nprocs.setText(settings.getString("nprocs"));

			if (PythonService.location == null || !PythonService.location.exists()) {
				throw new NotConfigurableException(String.format(
						"Python service temporary directory does not exist: '%s'",
						PythonService.location));
			}

			// Assigned only after the existence check, so a missing directory leaves m_tempDir
			// unchanged.
			m_tempDir = PythonService.location;
		} catch (InvalidSettingsException isex) {
			throw new NotConfigurableException(isex.getMessage());
		}
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
		if (m_panelThread != null && m_panelThread.isAlive()) {
			throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
		}
		super.saveSettingsTo(settings);
		m_jobfiles.saveToSettings(settings);
		// Save nprocs
		settings.addString("nprocs", m_nprocs.getText());

	}

}
