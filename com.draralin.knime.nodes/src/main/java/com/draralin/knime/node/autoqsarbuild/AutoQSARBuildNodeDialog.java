/*
 * Sets up the AutoQSAR Build node's settings dialog: a model-name field, a Settings button, and a
 * processor-count field on the job control tab. Pressing Settings disables the tab and runs
 * settingsAction on a background thread. That thread writes the selected input column and any
 * saved .inp data into the Python service temp directory, opens the Python panel, and then reads
 * the command file, custom descriptors and .inp file back into string fields. loadSettingsFrom
 * must run first, because it sets the job name and temp directory. saveSettingsTo refuses to save
 * while the panel thread is alive, and onClose deletes job files only once that thread has
 * finished.
 */
package com.draralin.knime.node.autoqsarbuild;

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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 *  This class is to construct the settings dialog for the AutoQSAR Build node.
 *
 */
public class AutoQSARBuildNodeDialog extends SchrodDataAwareNodeDialogPane {

    /**
     * Points to the dialog itself, because inside the anonymous listener and thread below, this
     * would name the anonymous class instead.
     */
    AutoQSARBuildNodeDialog thisObj = null;
    private File m_inputFile = null;
    /**
     * Holds the Base64 content of the panel's custom descriptors file; volatile because the panel
     * thread writes it and saveSettingsTo reads it on another thread.
     */
    private volatile String m_customDescriptors = "";
    private String m_jobname;
    /**
     * Holds the trimmed text of the job's .sh file, kept as the command arguments.
     */
    private volatile String m_commandArgs = "";
    /**
     * Holds the Base64 content of the job's .inp file, so panel choices survive between openings.
     */
    private volatile String m_inpData = "";
    private JTextField m_njobs;
    private JTextField m_modelName;
    public static int INPORT = 0;
    /**
     * Holds the most recently started settings thread; saveSettingsTo and onClose check whether it
     * is still alive.
     */
    private Thread m_panelThread = null;

    /**
     * New dialog pane for configuring the node.
     */
    protected AutoQSARBuildNodeDialog(final String tabName) {
        super(tabName, AutoQSARBuildNodeModel.m_allowedInputTypes, AutoQSARBuildNodeModel.m_allowedOutputTypes);
        thisObj = this;
        logger = NodeLogger.getLogger(AutoQSARBuildNodeDialog.class);
        addInputColumn("Column containing input ligands");
        addOutputColumnStructure();
        // Disables these two output structure choices so the user can pick only the remaining
        // options.
        components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Input plus Output", false);
        components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Output replaces Input", false);

        // add panel for model name
        final JPanel modelNamePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_modelName = new JTextField("", 20);
        m_modelName.setToolTipText("Specify an unique qsar model name");
        modelNamePanel.add(new JLabel("QSAR model name:"));
        modelNamePanel.add(m_modelName);
        panel.add(modelNamePanel);

        // add panel for settings button
        final JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Caps the row height at 30 pixels so the button row does not stretch vertically inside
        // the panel.
        settingsPanel.setMaximumSize(new Dimension(32767, 30));
        final JButton settings = new JButton("Settings...");
        settings.setToolTipText("Opens AutoQSAR Python panel to build the model");
        settingsPanel.add(settings);
        panel.add(settingsPanel);

        settings.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent event) {

                // Create a new thread that launches the settings dialog.
                m_panelThread = new Thread() {

                    @Override
                    public void run() {
                        try {
                            settingsAction();
                        } catch (final Exception ex) {
                            logger.error("AutoQSAR settings panel failed: " + ex.getMessage(), ex);
                            // Shows the error on the event thread, because Swing components must
                            // not be touched from this worker thread.
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
                                    "AutoQSAR settings panel failed; settings were not updated.\n"
                                            + ex.getMessage(),
                                    "AutoQSAR Build", JOptionPane.ERROR_MESSAGE));
                        }
                        // Re-enables the tab whether settingsAction succeeded or failed.
                        SwingUtilities.invokeLater(() -> thisObj.setEnabled(tabName, true));
                    }
                };
                // Disables the tab before the thread starts, so a second panel cannot be launched
                // while one is open.
                thisObj.setEnabled(tabName, false);
                m_panelThread.start();
            }
        });


        final JPanel hostChooserPanel = addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
        final JPanel numJobsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        final JLabel numProcLabel = new JLabel("processors");
        m_njobs = new JTextField(5);
        numJobsPanel.add(m_njobs);
        numJobsPanel.add(numProcLabel);
        hostChooserPanel.add(numJobsPanel);
    }

    /**
     * The column file is written only when input table data is present; if data exists but writing
     * fails, this throws. With no data, the panel receives an empty ligands path.
     */
    private void settingsAction() throws Exception {
        if ((m_inData != null) && (m_inData[INPORT] != null)) {
            writeInputfileForColumnSelected();
            if (m_inputFile == null) {
                throw new Exception("Could not write the selected input column to a structure file.");
            }
        }
        final String ligandsFile =
                (m_inputFile != null) ? m_inputFile.getAbsolutePath() : "";

        // The .inp file is named after the job; previously saved data is written back so the panel
        // opens with the earlier choices. When nothing is saved, no file is written.
        final File inpFile = new File(m_tempDir, m_jobname + ".inp");
        if (!m_inpData.isEmpty()) {
            MAEFileUtils.writeBase64StringToFile(inpFile, m_inpData);
        }

        final List<String> inputFiles = Arrays.asList(new String[] {
                inpFile.getAbsolutePath(), ligandsFile });
        // Passes the .inp path first and the ligands file second.
        PythonUtils.showPythonPanel("AUTOQSAR_BUILD", m_jobname, inputFiles);

        // Outputs are read from a subdirectory named after the job; if the .sh file is absent,
        // m_commandArgs keeps its previous value.
        final File jobDir = new File(m_tempDir, m_jobname);
        final File cmdFile = new File(jobDir, m_jobname + ".sh");
        if (cmdFile.exists()) {
            m_commandArgs = MAEFileUtils.readFileIntoString(cmdFile).trim();
        } else {
            logger.debugWithFormat(
                    "The command file '%s' does not exist.", cmdFile);
        }

        final File descFile = new File(jobDir, m_jobname
                + "_custom_descriptors.txt");
        if (descFile.exists()) {
            m_customDescriptors = MAEFileUtils.readFileIntoBase64String(descFile);
        }

        // Reading the .inp back after the panel closes captures any edits made in it.
        if (inpFile.exists()) {
            m_inpData = MAEFileUtils.readFileIntoBase64String(inpFile);
        }
    }

    @Override
    public void onClose() {
        // Null when loadSettingsFrom never reached the temp-dir assignment. In that case there is
        // nothing to clear. Files stay while the panel runs.
        if (m_tempDir != null && (m_panelThread == null || !m_panelThread.isAlive())) {
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
        }
        // Drops the reference whether or not any files were deleted.
        m_inputFile = null;
    }

    /**
     * Writes the combo's selected column of the input table to a structure file in the temp
     * directory. The caller must have checked that m_inData[INPORT] is non-null; settingsAction
     * does this before calling.
     */
    protected void writeInputfileForColumnSelected() {
        final int index = components.m_inputColumn.getSelectedIndex();
        final String columnName =
                ((DataColumnSpec) components.m_inputColumn.getItemAt(index)).getName();
        // Create the maefile containing the compounds in the dataTable
        try {
            // On failure the error is logged and m_inputFile is cleared.
            m_inputFile =
                    NodeUtils.prepareFileFromColumn(m_inData[INPORT], m_jobname, columnName,
                            AutoQSARBuildNodeModel.m_allowedInputTypes, m_tempDir, logger,
                            false, null, null);
        } catch (final Exception ex) {
            // Clearing this lets settingsAction detect the failure and throw.
            m_inputFile = null;
            logger.error("Could not write input column '" + columnName + "': " + ex.getMessage(), ex);
        }
    }

    /**
     * Any missing key raises InvalidSettingsException, which is rethrown as
     * NotConfigurableException so the dialog does not open. m_tempDir is assigned only after every
     * key is read and the directory exists, which is why onClose tests it for null.
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
        try {
            super.loadSettingsFrom(settings, specs);
            m_njobs.setText(settings.getString("njobs"));
            // A fresh job name, prefixed with the node name and an underscore, is generated on
            // every load.
            m_jobname =
                    AutoQSARBuildNodeModel.getJobName(AutoQSARBuildNodeModel.nodeName
                            + "_");
            m_customDescriptors = settings.getString("custom_descriptors");
            m_commandArgs = settings.getString("command_args");
            m_inpData = settings.getString("inp_data");
            m_modelName.setText(settings.getString("model_name"));

            if (!PythonService.location.exists()) {
                throw new NotConfigurableException("Python service temporary directory does not exist: '"
                        + PythonService.location + "'");
            }
            m_tempDir = PythonService.location;
        } catch (final InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }

    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
        // Saving while the panel runs would store the fields before the thread writes its results
        // back.
        if (m_panelThread != null && m_panelThread.isAlive()) {
            throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
        }
        super.saveSettingsTo(settings);
        // The keys match those read in loadSettingsFrom.
        settings.addString("custom_descriptors", m_customDescriptors);
        settings.addString("command_args", m_commandArgs);
        settings.addString("inp_data", m_inpData);
        settings.addString("njobs", m_njobs.getText());
        settings.addString("model_name", m_modelName.getText());
    }
}
