/*
 * Provides the Conformer Cluster dialog, with an input column chooser, a checkbox for saving the
 * RMSD matrix, a job control tab, and a button that opens the Python panel on a separate thread.
 * loadSettingsFrom sets the job name and temp directory that all panel file names derive from. The
 * panel exchanges data through files: settingsAction writes the selected column to an input file,
 * the prepared command to "<jobname>.sh" and the base64 atom list to "<jobname>_atomlist.csv". It
 * then opens the panel and reads the .sh and CSV files back into m_commandArgs and m_atomList.
 * saveSettingsTo stores these values and refuses while the panel thread is alive. onClose deletes
 * the job's files.
 */
package com.draralin.knime.node.conformercluster;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.PythonService;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SchrodDataAwareNodeDialogPane;
import com.draralin.knime.util.SchrodDialogComponents;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * The dialog for the Conformer Cluster node.
 *
 */
public class ConformerClusterNodeDialog extends SchrodDataAwareNodeDialogPane {
	/**
	 * Holds this dialog so the anonymous listener and thread can call setEnabled on it.
	 */
	ConformerClusterNodeDialog thisObj = null;
	private JCheckBox m_saveRMSDMatrix;

	private File m_inputFile = null;
	/**
	 * Volatile because settingsAction writes these on the panel thread while saveSettingsTo reads
	 * them on the dialog's thread.
	 */
	private volatile String m_commandArgs;
	private volatile String m_atomList = "";
	/**
	 * Only set from loaded settings here, then saved back if the checkbox is selected.
	 */
	private String m_rmsdMatrix = "";
	private String m_jobname;
	private File m_tempDir;
	private Thread m_panelThread = null;
	/**
	 * Creates the dialog.
	 *
	 */
	protected ConformerClusterNodeDialog(String tabName) {
		super(tabName, ConformerClusterNodeModel.m_allowedInputTypes,
				ConformerClusterNodeModel.m_allowedOutputTypes);

		thisObj = this;
		logger = NodeLogger.getLogger(ConformerClusterNodeDialog.class);
		
		addInputColumn();
		addOutputColumnStructure();
		JPanel saveRMSDPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		saveRMSDPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		m_saveRMSDMatrix = new JCheckBox("Save RMSD Matrix");
		m_saveRMSDMatrix.setToolTipText("Save the RMSD matrix calculated in Conformer Cluster python panel");
		saveRMSDPanel.add(m_saveRMSDMatrix);
		panel.add(saveRMSDPanel);
		JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		settingsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		JButton settings = new JButton("Settings...");
		settings.setToolTipText("Opens Conformer Cluster Python panel");
		settingsPanel.add(settings);
		panel.add(settingsPanel);
		
		settings.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The panel work runs on its own thread. Errors are caught, the message box is
				// posted through invokeLater because Swing must be touched on the event thread,
				// and the tab is re-enabled afterwards in every case.
				m_panelThread = new Thread() {
					public void run() {
						try {
							settingsAction();
						} catch (Exception ex) {
							logger.error("Python panel failed: " + ex.getMessage(), ex);
							SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
									"Python panel failed: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
						}
						SwingUtilities.invokeLater(() -> thisObj.setEnabled(tabName, true));
					}
				};
				// The tab is disabled before the thread starts, so the user cannot act on the
				// dialog while the panel runs.
				thisObj.setEnabled(tabName, false);
				m_panelThread.start();
			}
		});
		
		addJobControlTab(SchrodDialogComponents.HostChooser.TABLE);
	}
	
	/**
	 * Opens Conformer Cluster python panel when clicked on the settings button.
	 */
	private void settingsAction() throws Exception {
		// Without input data the panel is not opened. The thread still re-enables the tab.
		if (m_inData == null || m_inData[0] == null) {
			logger.error("Input is required to open the panel");
			return;
		}
		
		// Must run first: the command and the panel both use m_inputFile. If writing fails, the
		// panel is not opened.
		m_inputFile = null;
		writeInputfileForColumnSelected();
		if (m_inputFile == null) {
			logger.error("The input file could not be written from the selected column");
			return;
		}
		
		File cmdFile = new File(m_tempDir, m_jobname + ".sh");
		// An empty command writes no .sh file; the panel may still create one, which is read back
		// below.
		if (!m_commandArgs.isEmpty()) {
			String command = ConformerClusterNodeModel.prepareCommand(m_commandArgs, m_inputFile, m_jobname);
			MAEFileUtils.writeStringToFile(cmdFile, command);
		}
		
		File atomlistFile = new File(m_tempDir, m_jobname + "_atomlist.csv");
		if (!m_atomList.isEmpty()) {
			MAEFileUtils.writeBase64StringToFile(atomlistFile, m_atomList);
		}
		
		List<String> inputFiles = Arrays.asList(m_inputFile.getAbsolutePath());
		// The .sh and CSV files are read back only after showPythonPanel returns.
		PythonUtils.showPythonPanel("CONFORMER_CLUSTER", m_jobname, inputFiles);
		
		if (cmdFile.exists()) {
			m_commandArgs = MAEFileUtils.readFileIntoString(cmdFile).trim();
		} else {
			logger.debug("The command args file '" + cmdFile + "' does not exist.");
		}
		
		if (atomlistFile.exists()) {
			// The atom list is kept base64-encoded so it can be stored as a settings string.
			m_atomList = MAEFileUtils.readFileIntoBase64String(atomlistFile);
		}
	}
	
	/**
	 * Cleans up all temp files associated with the panel when the dialog is closed.
	 */
	@Override
    public void onClose() {
		if (m_tempDir != null && (m_panelThread == null || !m_panelThread.isAlive())) {
			// Deletes every file in the temp directory that starts with the job name: the input
			// file, the .sh file and the atom list CSV. It is skipped when settings were never
			// loaded, or while the panel runs.
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
		}
	}
	
	/**
	 * Writes the input file for the input column selected.
	 */
	protected void writeInputfileForColumnSelected() {
		int index = components.m_inputColumn.getSelectedIndex();
		String columnName = ((DataColumnSpec)(components.m_inputColumn.getItemAt(index))).getName();
    	try
        {
    		// Any exception is printed and swallowed, which leaves m_inputFile null;
    		// settingsAction checks for that.
    		m_inputFile = NodeUtils.prepareFileFromColumn(m_inData[0],
				m_jobname, columnName, ConformerClusterNodeModel.m_allowedInputTypes, m_tempDir, logger, false, null, null);
        }
    	catch (Exception ex)
        {    
            ex.printStackTrace();
        }
	}

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		try {
			super.loadSettingsFrom(settings, specs);
			
			// All four keys are required. A missing one raises InvalidSettingsException, which is
			// rethrown below as NotConfigurableException.
			m_commandArgs = settings.getString("command_args");
			m_atomList = settings.getString("atomlist");
			m_saveRMSDMatrix.setSelected(settings.getBoolean("save_rmsd_matrix"));
			m_rmsdMatrix = settings.getString("rmsd_matrix");
			// A job name is generated on each load from the node name plus "_", and all panel file
			// names in the temp directory use it.
			m_jobname = ConformerClusterNodeModel.getJobName(ConformerClusterNodeModel.nodeName+"_");
			if (!PythonService.location.exists()) {
				throw new NotConfigurableException("Python service temporary directory does not exist: '" + PythonService.location + "'");
			}
			m_tempDir = PythonService.location;
		} catch(InvalidSettingsException isex) {
			throw new NotConfigurableException(isex.getMessage());
		}				
    }
	
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		// Saving while the panel thread runs is rejected, since the thread may still overwrite
		// m_commandArgs and m_atomList.
		if (m_panelThread != null && m_panelThread.isAlive()) {
			throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
		}
		super.saveSettingsTo(settings);
		
		settings.addString("command_args", m_commandArgs);
		settings.addString("atomlist", m_atomList);
		boolean saveRMSDMatrix =  m_saveRMSDMatrix.isSelected();
		settings.addBoolean("save_rmsd_matrix", saveRMSDMatrix);
		// The matrix is kept only when the checkbox is selected. Otherwise an empty string is
		// stored, so the "rmsd_matrix" key that loadSettingsFrom reads is always present.
		if (saveRMSDMatrix) {
			settings.addString("rmsd_matrix", m_rmsdMatrix);
		} else {
			settings.addString("rmsd_matrix", "");
		}
	}
}
