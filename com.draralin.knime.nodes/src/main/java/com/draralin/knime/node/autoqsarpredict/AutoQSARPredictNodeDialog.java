/*
 * Builds the configuration dialog for a prediction node that pairs a column of QSAR model cells
 * with a column of ligands. It also offers an output-structure choice, a job host and a processor
 * count. The Settings button runs settingsAction on a background thread. That method writes the
 * chosen model cell and ligand column to files in the temporary directory, restores the saved .inp
 * data, opens the Python panel, then reads back the generated .sh command and .inp file.
 * loadSettingsFrom must run before the button is used, because it sets m_jobname and m_tempDir.
 * While the panel thread is alive, saving is refused and onClose keeps the temporary files.
 */
package com.draralin.knime.node.autoqsarpredict;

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
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.JTextField;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * <code>NodeDialog</code> for the "AutoQSARPredict" Node.
 *
 */
public class AutoQSARPredictNodeDialog extends SchrodDataAwareNodeDialogPane {

    /*-------------------------------------------------------------------------------------
    Instance variables
    -------------------------------------------------------------------------------------*/

	AutoQSARPredictNodeDialog thisObj = null;
	
	/**
	 * Holds DataColumnSpec items for the ligand column. It is filled through validateInput in
	 * loadSettingsFrom and read by both settingsAction and saveSettingsTo, which cast the selected
	 * item.
	 */
	private JComboBox m_ligandColumnComboBox;

    /**
     * Volatile because the panel thread writes it in settingsAction while saveSettingsTo reads it
     * on the dialog side.
     */
    private volatile String m_commandArgs;

    /**
     * Base64 form of the panel's .inp file. An empty value means there is no stored input, so
     * settingsAction writes no .inp file before opening the panel.
     */
    private volatile String m_inpData = "";

    /**
     * A new name is made on every loadSettingsFrom. It prefixes every temporary file and names the
     * job directory that the panel writes into.
     */
    private String m_jobname;

    /**
     * The text is saved as typed under "nprocs", with no numeric check in this dialog.
     */
    private JTextField m_nprocs;
    
    /**
     * Stays null until the first click, and each click replaces it. Its liveness blocks saving and
     * cleanup while the panel is open.
     */
    private Thread m_panelThread = null;

    /*-------------------------------------------------------------------------------------
    Methods
    -------------------------------------------------------------------------------------*/

    /**
     * Creates the node dialog pane.
     */
    protected AutoQSARPredictNodeDialog(String tabName) {
        super(tabName, AutoQSARPredictNodeModel.m_allowedModelInputTypes, AutoQSARPredictNodeModel.m_allowedOutputTypes);
        // Inside the anonymous listener and thread, plain this would mean those inner objects, so
        // thisObj gives them the dialog.
        thisObj=this;
        logger = NodeLogger.getLogger(AutoQSARPredictNodeDialog.class);

        // Column for model
        addInputColumn("Column containing QSAR model:");
        
        // Column for ligands
        JPanel ligandColumnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel ligandLabel = new JLabel(
                "Column containing ligands to make predictions");
        m_ligandColumnComboBox = new JComboBox();
        m_ligandColumnComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_ligandColumnComboBox.setMinimumSize(new Dimension(100, 25));
        m_ligandColumnComboBox.setMaximumSize(new Dimension(200, 25));
        ligandColumnPanel.add(ligandLabel);
        ligandColumnPanel.add(m_ligandColumnComboBox);
        panel.add(ligandColumnPanel);

        // Column for Output
        addOutputColumnStructure();

        // Both named output modes are disabled, so the user can only pick the other entries of the
        // output-structure combo box.
        components.m_outputColumnPanel.m_outputColStruct_ComboBox
                .setItemEnable("Input plus Output", false);
        components.m_outputColumnPanel.m_outputColStruct_ComboBox
                .setItemEnable("Output replaces Input", false);

        // Settings Python panel button
        JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        settingsPanel.setMaximumSize(new Dimension(32767, 30));
        JButton settings = new JButton("Settings...");
        settings.setToolTipText("Opens AutoQSAR  Python panel for prediction");
        settingsPanel.add(settings);
        panel.add(settingsPanel);
        settings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // A separate thread keeps the dialog responsive while settingsAction waits on the
                // panel and file work.
                m_panelThread = new Thread() {
                	public void run() {
                        try {
                			settingsAction();
                        } catch (Exception e) {
                            logger.error("Could not open the AutoQSAR settings panel: " + e.getMessage(), e);
                            // This runs off the event thread, so the error dialog is queued onto
                            // it with invokeLater.
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
                                    "Could not open the settings panel: " + e.getMessage(),
                                    "Settings", JOptionPane.ERROR_MESSAGE));
                        }
                		// Queued after both success and failure, so the tab never stays disabled
                		// after the thread ends.
                		SwingUtilities.invokeLater(() -> thisObj.setEnabled(tabName, true));
                	}
                };
            	// Runs on the event thread before the thread starts, so the tab cannot be edited
            	// while the panel is being prepared.
            	thisObj.setEnabled(tabName, false);
            	m_panelThread.start();
            }
        });

        // Job Control
        JPanel hostChooserPanel = addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);

        // Number of processors
        JPanel numProcsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel numProcLabel = new JLabel("processors");
        m_nprocs = new JTextField(5);
        numProcsPanel.add(m_nprocs);
        numProcsPanel.add(numProcLabel);
        hostChooserPanel.add(numProcsPanel);
    }

    /**
     * Strategy called when panel's settings button is clicked
     */
    private void settingsAction() throws Exception {
        ///////////////////////////////////
        // Specify model file
        ///////////////////////////////////
        String modelFilePath = "";
        // Without model data, modelFilePath stays "" and the panel still receives it as the second
        // input path.
        if ((m_inData != null) && (m_inData[0] != null)) {
            // A null selection throws here. The panel thread catches it and shows it as an error.
            String modelColumnName =
                    ((DataColumnSpec) components.m_inputColumn.getSelectedItem()).getName();
            Optional<File> modelFileOpt;
                modelFileOpt =
                        AutoQSARPredictNodeModel
                                .writeQSARModelCell(m_inData[0],
                                        modelColumnName,
                                        m_jobname + "_input",
                                        m_tempDir);
            // An empty Optional aborts settingsAction before the panel is shown. The thread
            // reports the exception.
            File modelFile = modelFileOpt.orElseThrow(() -> new Exception("Error in writing the QSAR Model to file"));
            modelFilePath = modelFile.getAbsolutePath();
        }

        ///////////////////////////////////
        // Specify ligand file
        ///////////////////////////////////
        String ligFilePath = "";
        // As for the model, a ligand write failure aborts settingsAction before the panel is
        // shown. The thread reports the exception.
        if ((m_inData != null) && (m_inData[1] != null)) {
            // As with the model column, an empty selection throws and settingsAction stops before
            // the panel opens.
            String ligColumnName =
                ((DataColumnSpec) m_ligandColumnComboBox.getSelectedItem()).getName();
            File ligFile;
            try {
                ligFile =
                    NodeUtils.prepareFileFromColumn(m_inData[1],
                            m_jobname + "_ligs", ligColumnName,
                            AutoQSARPredictNodeModel.m_allowedLigandInputTypes, m_tempDir, logger
                    );
                ligFilePath = ligFile.getAbsolutePath();
            } catch (Exception e) {
                // The original exception is kept as the cause, so the logged stack shows the real
                // failure.
                throw new Exception("Error in writing the ligands to file", e);
            }
        }

        ///////////////////////////////////
        // Show the python panel
        ///////////////////////////////////
        File inpFile = new File(m_tempDir, m_jobname + ".inp");
        // Writes the earlier panel session back to disk, so the panel can start from the stored
        // input.
        if (!m_inpData.isEmpty()) {
            MAEFileUtils.writeBase64StringToFile(inpFile, m_inpData);
        }
        // The order is fixed: the .inp path, then the model path, then the ligand path. Missing
        // data leaves an empty string in its place, e.g. with no ligands the list is [inp, model,
        // ""].
        List<String> inputFiles = Arrays.asList(inpFile.getAbsolutePath(), modelFilePath, ligFilePath);
        PythonUtils.showPythonPanel("AUTOQSAR_PREDICT", m_jobname, inputFiles);

        ///////////////////////////////////
        // Get output from the python panel
        ///////////////////////////////////
        File jobDir = new File(m_tempDir, m_jobname);
        // The panel is expected to leave its command in <tempDir>/<jobname>/<jobname>.sh.
        File cmdFile = new File(jobDir, m_jobname + ".sh");

        // If the file is missing, m_commandArgs keeps its previous value rather than being
        // cleared.
        if (cmdFile.exists()) {
            m_commandArgs = MAEFileUtils.readFileIntoString(cmdFile).trim();
        } else {
            logger.debug("The command file '" + cmdFile + "' does not exist.");
        }
        if (inpFile.exists()) {
            // Reading the .inp file back means the next save, or the next panel session, keeps the
            // user's edits.
            m_inpData = MAEFileUtils.readFileIntoBase64String(inpFile);
        }
    }

    /**
     * Delete the files in the temporary directory.
     */
    public void onClose() {
        // Cleanup is skipped while the panel thread runs, because the panel may still be using
        // these files.
        if (m_tempDir != null && (m_panelThread == null || !m_panelThread.isAlive())) {
            // Only files whose names start with m_jobname are removed. A null m_tempDir means
            // loadSettingsFrom never reached its assignment. Files stay while the panel runs.
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
        }
    }

    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
            throws NotConfigurableException {

        try {
            super.loadSettingsFrom(settings, specs);
            // This placeholder is used only when the ligand key is absent from the settings.
            String ligandColumn = "** Unknown column **";
            try {
                ligandColumn =
                    settings.getString(AutoQSARPredictNodeModel.CFG_LIGAND_COLUMN_NAME);
            } catch (Exception e) {
                //nop
            }

            // Matches the stored ligand column name against the second input port's spec and the
            // allowed ligand types.
            SchrodDialogComponents.validateInput(m_ligandColumnComboBox,
                    ligandColumn, specs[1], AutoQSARPredictNodeModel.m_allowedLigandInputTypes);

            // A missing key throws InvalidSettingsException, which is rethrown below as
            // NotConfigurableException.
            m_nprocs.setText(settings.getString("nprocs"));
            // Each time the dialog loads, it gets a new job name, so files from earlier sessions
            // are not reused.
            m_jobname = AutoQSARPredictNodeModel.getJobName(AutoQSARPredictNodeModel.nodeName+"_");
            m_commandArgs = settings.getString("command_args");
            m_inpData = settings.getString("inp_data");

            if (! PythonService.location.exists()) {
                throw new NotConfigurableException("Python service temporary directory does not exist: '"
                        + PythonService.location + "'");
            }
            // Set only after the existence check passes, so a failed load leaves m_tempDir
            // unchanged.
            m_tempDir = PythonService.location;

        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }

    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        // While the panel is open, m_commandArgs and m_inpData may not yet hold its results, so
        // saving is refused.
        if (m_panelThread != null && m_panelThread.isAlive()) {
            throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
        }
        super.saveSettingsTo(settings);
        // If no ligand column is selected, the exception is swallowed and the ligand key is simply
        // left out.
        try {
            settings.addString(AutoQSARPredictNodeModel.CFG_LIGAND_COLUMN_NAME,
                    ((DataColumnSpec) m_ligandColumnComboBox.getSelectedItem()).getName());
	} catch (Exception e) {
            //nop
        }

        // Holds the trimmed contents of the .sh file from the last panel session, or the loaded
        // value.
        settings.addString("command_args", m_commandArgs);
        settings.addString("inp_data", m_inpData); 
	settings.addString("nprocs", m_nprocs.getText());
    }

}
