package com.draralin.knime.node.taskpanels;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.PythonService;
import com.draralin.knime.util.SchrodDataAwareNodeDialogPane;
import com.draralin.knime.util.SchrodDialogComponents;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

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

public abstract class TaskPanelNodeDialog extends SchrodDataAwareNodeDialogPane {

    /** Job control panel. */
    protected JPanel m_jobControlPanel;


    /** Number of processors field */
    private JTextField m_nprocs;
    /** Number of sub-jobs field */
    private JTextField m_nsubjobs;
    /** Settings as saved by the task panel */
    private volatile String m_panelSettings = "";
    /** Command to run, as written by the task panel */
    private volatile String m_command;
    private String m_jobname;
    private Thread m_panelThread = null;

    protected abstract String nodename();

    protected abstract NodeLogger logger();

    protected TaskPanelNodeDialog(String tabName, String[] allowedInTypes, String[] allowedOutTypes) {
        super(tabName, allowedInTypes, allowedOutTypes);

        // This runs during the superclass constructor, so logger() must not rely on subclass
        // fields, which are not yet initialized.
        logger = logger();
        // Add the input column
        addInputColumn();

        // Add any additional inputs such as mae file inputs
        addAdditionalInputs();

        // Add output column structure
        addOutputColumnStructure();

        addAdditionalSettings();

        // Add button to open Python dialog
        JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        settingsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        JButton settings = new JButton("Settings..."); // Open python pane button
        settings.setToolTipText("Opens Python panel");
        settingsPanel.add(settings);
        panel.add(settingsPanel);
        settings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                // The panel runs on its own thread rather than the Swing event thread. The tab is
                // disabled before the thread starts and re-enabled after settingsAction returns or
                // throws, because the catch handles every exception.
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
                setEnabled(tabName, false);
                m_panelThread.start();
            }
        });

        // Add the standard job control panel with a host combo box
        m_jobControlPanel = addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX, 1);
        addAdditionalJobControlSettings();
    }

    /**
     * Adds any additional inputs required by a subclass.
     */
    protected void addAdditionalInputs() {
    }

    /**
     * Adds any additional settings required by a subclass.
     */
    protected void addAdditionalSettings() {
    }

    /**
     * Adds the "Total x processors" field to the job control panel.
     */
    protected JTextField addNumProcs() {
        JPanel nprocsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        nprocsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        m_nprocs = new JTextField(3);
        nprocsPanel.add(new JLabel("Total:"));
        nprocsPanel.add(m_nprocs);
        nprocsPanel.add(new JLabel("processors"));
        m_jobControlPanel.add(nprocsPanel);
        return m_nprocs;
    }

    /**
     * Adds the "Separate into x subjobs" field to the job control panel.
     */
    protected JTextField addNumSubjobs() {
        JPanel subjobsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        subjobsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        m_nsubjobs = new JTextField(3);
        subjobsPanel.add(new JLabel("Separate into:"));
        subjobsPanel.add(m_nsubjobs);
        subjobsPanel.add(new JLabel("subjobs"));
        m_jobControlPanel.add(subjobsPanel);
        return m_nsubjobs;
    }


    /**
     * Adds to the Job control frame. Lets subclasses add additional job control settings.
     */
    protected void addAdditionalJobControlSettings() {
    }

    protected String jobname() {
        return m_jobname;
    }

    protected String panelSettings() {
        return m_panelSettings;
    }

    protected void setPanelSettings(String panelSettings) {
        m_panelSettings = panelSettings;
    }

    protected String command() {
        return m_command;
    }

    protected void setCommand(String command) {
        m_command = command;
    }

    /**
     * @return the settings file where task panel settings are saved between Knime and the task panel.
     */
    protected File getJSONSettingsFile() {
        // The file is <tempDir>/<jobname>.json. The job name is null until loadSettingsFrom has
        // run.
        return new File(m_tempDir, m_jobname + ".json");
    }


    protected boolean preprocess() {
        return true;
    }

    protected abstract void showPanel() throws Exception;

    /**
     * Processes the job directory after the task panel has been shown.
     *
     * @param jobDir the job directory for the current task panel.
     */
    protected boolean postprocess(File jobDir) throws Exception {
        return true;
    }

    /**
     * Handler for settings button.
     */
    private void settingsAction() throws Exception {
        // A false result aborts before any file is written or the panel is shown.
        if (!preprocess()) {
            return;
        }
        File settingsFile = getJSONSettingsFile();
        // A blank value writes no file, so the panel opens without earlier settings. Stored
        // settings are kept as a Base64 string and round-trip through this file.
        if (!m_panelSettings.isBlank()) {
            MAEFileUtils.writeBase64StringToFile(settingsFile, m_panelSettings);
        }
        showPanel();

        File jobDir = new File(m_tempDir, m_jobname);
        // Get settings from Python application
        if (settingsFile.exists()) {
            m_panelSettings = MAEFileUtils.readFileIntoBase64String(settingsFile);
        } else {
            logger.debugWithFormat("The settings file '%s' does not exist.", settingsFile.getAbsolutePath());
        }

        // Get command from Python application
        File cmdFile = new File(jobDir, m_jobname + ".sh");
        if (cmdFile.exists()) {
            m_command = MAEFileUtils.readFileIntoString(cmdFile).trim();
        } else {
            logger.debugWithFormat("The command file '%s' does not exist.", cmdFile.getAbsolutePath());
        }
        // The return value of postprocess is ignored.
        postprocess(jobDir);
    }

    @Override
    public void onClose() {
        // m_tempDir stays null if settings were never loaded. In that case there is nothing to
        // clear. Files stay while the panel runs.
        if (m_tempDir != null && (m_panelThread == null || !m_panelThread.isAlive())) {
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
        }
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {
        try {
            super.loadSettingsFrom(settings, specs);
            // These fields exist only if a subclass added them. A missing key raises
            // InvalidSettingsException, which is rethrown as NotConfigurableException.
            if (m_nprocs != null) {
                m_nprocs.setText(settings.getString("njobs"));
            }
            if (m_nsubjobs != null) {
                m_nsubjobs.setText(settings.getString("nsubjobs"));
            }
            // A new job name is made on every load, so files from an earlier opening are not
            // picked up. onClose deletes the files whose names start with this name.
            m_jobname = TaskPanelNodeModel.getJobName(nodename() + "_");
            m_panelSettings = settings.getString("panel_settings");
            m_command = settings.getString("command");
            // The dialog cannot be opened unless the shared Python temporary directory exists.
            if (!PythonService.location.exists()) {
                throw new NotConfigurableException(
                        "Python service temporary directory does not exist: '" + PythonService.location + "'");
            }
            m_tempDir = PythonService.location;
        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        if (m_panelThread != null && m_panelThread.isAlive()) {
            throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
        }
        super.saveSettingsTo(settings);
        settings.addString("panel_settings", m_panelSettings);
        settings.addString("command", m_command);
        // The keys match those read in loadSettingsFrom; the processors field is stored under
        // "njobs".
        if (m_nprocs != null) {
            settings.addString("njobs", m_nprocs.getText());
        }
        if (m_nsubjobs != null) {
            settings.addString("nsubjobs", m_nsubjobs.getText());
        }
    }
}
