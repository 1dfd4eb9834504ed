/*
 * Builds the node's settings dialog: an input column, an optional custom OPLS file, and a Settings
 * button that runs an external Python panel on a background thread. The dialog and panel share
 * files named after the job name in the Python service directory. Stored msj data is written to
 * J.msj before the panel opens, and J.sh and J.msj are read back after it returns.
 * loadSettingsFrom must run first, since it sets the job name and that directory. Saving is
 * refused while the panel thread is alive, and closing removes the job's files only once that
 * thread has ended.
 */
package com.draralin.knime.node.desmondsystembuilder;

import com.draralin.knime.components.SFileChooser;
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
import javax.swing.JFileChooser;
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

public class DesmondSystemBuilderNodeDialog extends SchrodDataAwareNodeDialogPane
{	
	/**
	 * Lets the anonymous listener and thread call setEnabled on this dialog.
	 */
	DesmondSystemBuilderNodeDialog thisObj = null;
	private JCheckBox m_useCustomOPLS;
	private SFileChooser m_customOPLSChooser;
	/**
	 * Volatile because the panel thread writes it in settingsAction while the UI thread reads it
	 * in saveSettingsTo; empty means nothing is written to J.msj before the panel opens.
	 */
	private volatile String m_msjData = "";
	private String m_jobname;
	/**
	 * Keeps its previous value when the panel leaves no J.sh file behind.
	 */
	private volatile String m_commandArgs;
	/**
	 * Holds the latest panel thread; saveSettingsTo and onClose check whether it is still alive.
	 */
	private Thread m_panelThread = null;

	
	protected DesmondSystemBuilderNodeDialog(String tabName)
	{
	    super(tabName, DesmondSystemBuilderNodeModel.m_allowedInputTypes,
	            DesmondSystemBuilderNodeModel.m_allowedOutputTypes);
	    thisObj = this;
	    logger = NodeLogger.getLogger(DesmondSystemBuilderNodeDialog.class);
	    addInputColumn();
        addOutputColumnStructure();		
	    JPanel useCustomOPLSPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	    m_useCustomOPLS = new JCheckBox("Use custom OPLS");
	    useCustomOPLSPanel.add(m_useCustomOPLS);
	    panel.add(useCustomOPLSPanel);
        m_customOPLSChooser = new SFileChooser(panel, "custom_oplsdir");
        m_customOPLSChooser.setLabel("Choose custom OPLS file:");
        // only files can be selected
        m_customOPLSChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        m_customOPLSChooser.setHistoryId(DesmondSystemBuilderNodeDialog.class.getName());
        panel.add(m_customOPLSChooser);
        m_useCustomOPLS.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser is enabled only while the box is ticked; loadSettingsFrom relies on
                // this listener to match the loaded value.
                m_customOPLSChooser.setEnabled(m_useCustomOPLS.isSelected());
            }
        });

        JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Caps the row at 30 pixels high so the layout cannot stretch it, while any width is
        // allowed.
        settingsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        JButton settings = new JButton("Settings...");
        settings.setToolTipText("Opens System Builder Python panel");
        settingsPanel.add(settings);
        panel.add(settingsPanel);
	    settings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // settingsAction waits for the panel to return, so it runs here rather than on the
                // Swing event thread, which would freeze the dialog.
                m_panelThread = new Thread() {
                    @Override
                    public void run() {
			            try {
			              settingsAction();
			            } catch (Exception e) {
			              logger.error("Python panel failed: " + e.getMessage(), e);
			              // Runs through invokeLater because this code is off the event thread.
			              SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
			                      "Python panel failed: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
			            }
			            // The catch above handles every exception, so the tab is re-enabled even
			            // when the panel fails.
			            SwingUtilities.invokeLater(() -> thisObj.setEnabled(tabName, true));
                    }
                };
                // Disabled before the thread starts, so the settings cannot be changed while the
                // panel is open.
                thisObj.setEnabled(tabName, false);
                m_panelThread.start();
            }

	    });
	    addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
	}
	
	private void settingsAction()
	{
		// The path stays empty when there is no input table; the panel opens anyway. If preparing
		// the file fails, the panel is not opened.
		String inFilePath = "";
		if (m_inData != null && m_inData[0] != null){
			// Prepare the input file for the Python panel from the selected column
			String columnName = ((DataColumnSpec) components.m_inputColumn.getSelectedItem()).getName();
            try {
                // Writes the selected column's structures to a job-named file under m_tempDir,
                // which the panel receives as its only input path.
                File inFile = NodeUtils.prepareFileFromColumn(m_inData[0], m_jobname, columnName,
                        DesmondSystemBuilderNodeModel.m_allowedInputTypes, m_tempDir, logger);
                inFilePath = inFile.getAbsolutePath();
            } catch (Exception e) {
                logger.error("Could not prepare input file from column " + columnName, e);
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
                        "Could not prepare input file from column " + columnName + ": " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                return;
            }
		}

		// With job name J, the panel's files are J.msj here and J.sh below, both in m_tempDir.
		File msjFile = new File(m_tempDir, m_jobname + ".msj");
		// When no msj data is stored yet, nothing is written; a J.msj the panel creates is still
		// read back below.
		if (!m_msjData.isEmpty()){
		    MAEFileUtils.writeBase64StringToFile(msjFile, m_msjData);
		}
		// Calls Python panel
		List<String> inputFiles = Arrays.asList(new String[]{inFilePath});
		PythonUtils.showPythonPanel("SYSTEM_BUILDER", m_jobname, inputFiles);
		// After the Python panel returns, the command args and msj data
		// are read from files.

		File cmdFile = new File(m_tempDir, m_jobname + ".sh");		
		if (cmdFile.exists()) {
			// trim drops surrounding whitespace such as the script's trailing newline.
			m_commandArgs = MAEFileUtils.readFileIntoString(cmdFile).trim();
		} else {
			logger.debug("The command file '" + cmdFile + "' does not exist.");
		}
		// Read the msj data back from the .msj file
	    if (msjFile.exists()) {
	        m_msjData = MAEFileUtils.readFileIntoBase64String(msjFile);
	    } else {
            logger.debug("The .msj file '" + msjFile + "' does not exist.");
	    }
	}
	
    @Override
    public void onClose() {
        // Skips cleanup while the panel runs so it does not lose its files.
        if (m_tempDir != null && (m_panelThread == null || !m_panelThread.isAlive())) {
            // m_tempDir is null until settings have loaded, so there is nothing to clear. Files
            // stay while the panel runs.
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
        }
    }
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
			throws NotConfigurableException {
		try
		{
			super.loadSettingsFrom(settings, specs);
			m_useCustomOPLS.setSelected(settings.getBoolean("use_custom_opls"));
			m_customOPLSChooser.loadSettingsFrom(settings, specs);
			// Each doClick flips the box and fires its listener, so two flips restore the loaded
			// value.
			m_useCustomOPLS.doClick(); m_useCustomOPLS.doClick(); // sync the chooser's enabled state
			// The job-name prefix is the node name followed by an underscore.
			m_jobname = DesmondSystemBuilderNodeModel.getJobName(new StringBuilder().append(DesmondSystemBuilderNodeModel.nodeName).append("_").toString());
			
			m_msjData = settings.getString("msj_data");
			m_commandArgs = settings.getString("command_args");
			
			// settingsAction and onClose both use this directory, so the dialog will not open
			// without it.
			if (!PythonService.location.exists()) {
				String errMsg = "Python service temporary directory does not exist: '"
					+ PythonService.location + "'";
				throw new NotConfigurableException(errMsg);
			}
			m_tempDir = PythonService.location;
		}
	    catch(InvalidSettingsException isex)
		{
	    	// A missing or wrongly typed key stops the dialog from opening rather than showing
	    	// partial settings.
	    	throw new NotConfigurableException(isex.getMessage());
		}		
	}
	
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException
	{
		// While the panel runs, m_msjData and m_commandArgs may still change, so saving now could
		// store stale values.
		if (m_panelThread != null && m_panelThread.isAlive()) {
			throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
		}
		super.saveSettingsTo(settings);
		settings.addBoolean("use_custom_opls", m_useCustomOPLS.isSelected());
		// The path is checked only when the box is ticked; a blank or nonexistent file then blocks
		// the save.
		if (m_useCustomOPLS.isSelected()) {
		    String oplsFile = m_customOPLSChooser.getSelectedFile();
		    if (oplsFile.isBlank()) {
		        throw new InvalidSettingsException("Custom OPLS file is empty.");
		    } else if (!new File(oplsFile).exists()) {
                throw new InvalidSettingsException(String.format("Invalid custom OPLS file:'%s'", oplsFile));
            }
		}
	    try
		{
	        m_customOPLSChooser.saveSettingsTo(settings);
		}
	    catch(InvalidSettingsException isex){}

	    settings.addString("msj_data", m_msjData);
		settings.addString("command_args", m_commandArgs);
	}
}
