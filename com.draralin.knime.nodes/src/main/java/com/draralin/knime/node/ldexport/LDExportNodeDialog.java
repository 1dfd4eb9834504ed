package com.draralin.knime.node.ldexport;

import com.draralin.knime.port.connection.ConnectionInformation;
import com.draralin.knime.port.connection.ConnectionInformationPortObjectSpec;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.PythonService;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SchrodDataAwareNodeDialogPane;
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

import org.knime.core.data.DataColumnSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Dialog class for LD Export node
 */
@SuppressWarnings("deprecation")
public class LDExportNodeDialog extends SchrodDataAwareNodeDialogPane
{

    // Initial value for Python Panel data
    private volatile String m_inpData = "";

    private ConnectionInformation m_connectionInformation;

    private volatile String m_exportData = "";
    
    private String m_jobname;

    private Thread m_panelThread = null;
    
    // These are the values for the export settings
    private JCheckBox m_oneStepExport;
    private JLabel m_oneStepLRLabel;
    private JTextField m_oneStepLiveReport;
    private JLabel m_oneStepProjectLabel;
    private JTextField m_oneStepProject;
    private JCheckBox m_oneStepCompoundsOnly;
    private JCheckBox m_oneStepPublish;
    private JCheckBox m_oneStepGenericEntities;

    /**
     * These scripts are registered once, when the class loads, against PythonService.location.
     * settingsAction calls loadAll() before it shows the panel.
     */
    static final List<String> KNIME_SCRIPTS = Arrays.asList(
        "knime_ld_utils.py", "knime_ld_export_gui.py",
        "knime_ld_base_classes.py");

    static final ScriptLoader KNIME_SCRIPTS_LOADER = new ScriptLoader();

    static
    {
        KNIME_SCRIPTS.forEach(script -> KNIME_SCRIPTS_LOADER.addScript(script,
            PythonService.location));
    }

    /**
     * Creates the node dialog for LD Export node
     */
    protected LDExportNodeDialog(String tabName)
    {
        super(tabName, LDExportNodeModel.m_allowedInputTypes,
            LDExportNodeModel.m_allowedOutputTypes);
        logger = NodeLogger.getLogger(LDExportNodeDialog.class);

        addInputColumn("Column containing structures to export:");
        // Structures come from port 0. Port 1 carries the connection information read in
        // loadSettingsFrom.
        setInport(0);

        // Add a 'Settings...' button that brings the Python Panel
        JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Caps the row height at 30 pixels while letting the width grow.
        settingsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));

        JButton settings = new JButton("Settings...");
        settings.setToolTipText("Opens Python panel");
        settingsPanel.add(settings);
        panel.add(settingsPanel);
        settings.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // the settings panel is opened on a separate thread
                setEnabled(tabName, false);
                // The tab stays disabled while the panel runs. Exceptions are caught inside the
                // thread, so the tab is always re-enabled afterwards.
                m_panelThread = new Thread(() -> {
                    try
                    {
                        settingsAction();
                    }
                    catch (Exception ex)
                    {
                        logger.error("Python panel failed: " + ex.getMessage(), ex);
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
                            "Python panel failed: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                    }

                    SwingUtilities.invokeLater(() -> setEnabled(tabName, true));
                });
                m_panelThread.start();
            }
        });

        // add export settings

        // One step export check box
        JPanel osExportPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_oneStepExport = new JCheckBox("One step export");
        osExportPanel.add(m_oneStepExport);
        panel.add(osExportPanel);

        // One step export - Live report specification
        JPanel osLRPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_oneStepLiveReport = new JTextField(15);
        m_oneStepLiveReport
            .setToolTipText("Specify an existing LiveReport ID or new LiveReport name");
        m_oneStepLRLabel = new JLabel("LiveReport ID or name:");
        osLRPanel.add(m_oneStepLRLabel);
        osLRPanel.add(m_oneStepLiveReport);
        panel.add(osLRPanel);

        // One step export - Project specification
        JPanel osProjectPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_oneStepProject = new JTextField(15);
        m_oneStepProject
            .setToolTipText("Speficy a LiveDesign Project name");
        m_oneStepProjectLabel = new JLabel("LiveDesign Project:");
        osProjectPanel.add(m_oneStepProjectLabel);
        osProjectPanel.add(m_oneStepProject);
        panel.add(osProjectPanel);

        // One step export - Export Compounds Only checkbox
        JPanel osCompoundsPanel = new JPanel(
            new FlowLayout(FlowLayout.LEADING));
        m_oneStepCompoundsOnly = new JCheckBox("Compounds Only");
        osCompoundsPanel.add(m_oneStepCompoundsOnly);
        panel.add(osCompoundsPanel);

        // One step export - Publish checkbox
        JPanel osPublishPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_oneStepPublish = new JCheckBox("Publish");
        osPublishPanel.add(m_oneStepPublish);
        panel.add(osPublishPanel);

        // One step export - Generic Entity checkbox
        JPanel osGEPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_oneStepGenericEntities = new JCheckBox("Export as generic entities");
        osGEPanel.add(m_oneStepGenericEntities);
        panel.add(osGEPanel);

        // Add listener to One Step Export checkbox to enable/disable inputs
        m_oneStepExport.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                boolean enable = m_oneStepExport.isSelected();
                m_oneStepLiveReport.setEnabled(enable);
                m_oneStepLRLabel.setEnabled(enable);
                m_oneStepProject.setEnabled(enable);
                m_oneStepProjectLabel.setEnabled(enable);
                m_oneStepCompoundsOnly.setEnabled(enable);
                m_oneStepPublish.setEnabled(enable);
                m_oneStepGenericEntities.setEnabled(enable);
            }
        });

        // Add listener to Generic Entities checkbox
        m_oneStepGenericEntities.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                boolean enable = m_oneStepGenericEntities.isSelected();
                // Export as generic entities and Publish are exclusive: selecting generic entities
                // disables Publish.
                m_oneStepPublish.setEnabled(!enable);
            }
        });
    }

    /**
     * Opens the LD_EXPORT Python panel. It writes the stored .inp and .json settings to temp files
     * so the panel starts from earlier choices, then reads back whatever the panel wrote. It needs
     * input data and connection information; if either is missing it logs an error and returns.
     */
    private void settingsAction() throws Exception
    {
        // the structure input file is prepared from m_inData
        if (m_inData == null || m_inData[0] == null)
        {
            logger.error("Input is required to open the settings");
            return;
        }

        if (m_connectionInformation == null)
        {
            logger.error("Connection information is null. Valid connection data is required to open the settings."); //$NON-NLS-1$
        }
        else
        {
            String columnName =
                ((DataColumnSpec)components.m_inputColumn.getSelectedItem())
                    .getName();

            File structFile = NodeUtils.prepareFileFromColumn(m_inData[0],
                m_jobname, columnName, LDExportNodeModel.m_allowedInputTypes,
                m_tempDir, logger);

            // .inp settings file

            File inpFile = new File(m_tempDir, m_jobname + ".inp"); //$NON-NLS-1$

            // Empty means nothing is stored yet, so no .inp file is written before the panel runs.
            if (!m_inpData.isEmpty())
            {
                MAEFileUtils.writeBase64StringToFile(inpFile, m_inpData);
            }

            // .json export data file

            File exportDataFile = new File(m_tempDir, m_jobname + ".json"); //$NON-NLS-1$

            if (!m_exportData.isEmpty())
            {
                MAEFileUtils.writeBase64StringToFile(exportDataFile,
                    m_exportData);
            }

            // Connection info
            String additionalArgs =
                String.format("%s %s", quoteArgument(MAEFileUtils.convertFileName(
                    structFile.getAbsolutePath())),
                    quoteArgument(m_connectionInformation.getHost()));

            if (m_connectionInformation.credentialsMode())
            {
                additionalArgs += String.format(" %s %s",
                    quoteArgument(m_connectionInformation.getUser()),
                    quoteArgument(m_connectionInformation.getPassword()));
            }
            else if (m_connectionInformation.ssoMode())
            {
                additionalArgs += String.format(" %s",
                    quoteArgument(m_connectionInformation.getSSOToken()));
            }
            else
            {
                // This exception leaves settingsAction and is reported by the settings thread; the
                // panel is not opened.
                throw new InvalidSettingsException("Invalid connection mode: "
                    + m_connectionInformation.getLoginMode());
            }            

            try
            {
                KNIME_SCRIPTS_LOADER.loadAll();
                PythonUtils.showPythonPanel("LD_EXPORT", m_jobname,
                    additionalArgs);

                // ==========
                // read generated settings files (.inp and .json)
                // ==========

                // inp data to save: get from local temp file if exists
                if (inpFile.exists())
                {
                    m_inpData = MAEFileUtils.readFileIntoBase64String(inpFile);
                }
                else
                {
                    // no .inp file was written
                    logger.debug(
                        "The .inp file '" + inpFile + "' does not exist.");
                }

                // data file to save: get from local temp file if one exists
                if (exportDataFile.exists())
                {
                    m_exportData =
                        MAEFileUtils.readFileIntoBase64String(exportDataFile);
                }
                else
                {
                    // no .json file was written
                    logger.debug("The export data file '" + exportDataFile
                        + "' does not exist.");
                }
            }
            catch (Exception iex)
            {
                logger.error("Error while running the settings panel: "
                    + iex.getMessage(), iex);
            }
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\''. For example, it's
     * becomes 'it'\''s'. A null value becomes 'null'.
     */
    private static String quoteArgument(String value)
    {
        String text = String.valueOf(value);
        return "'" + text.replace("'", "'\\''") + "'";
    }

    /**
     * Deletes the temp files whose names start with the job name, including the .inp and .json
     * files written for the panel. Files stay while the panel runs.
     */
    public void onClose()
    {
        if (m_tempDir != null && (m_panelThread == null || !m_panelThread.isAlive()))
        {
            // This will clear all the files that were
            // generated when the settings window was opened
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname,
                m_tempDir);
        }
    }

    /**
     * Get the settings from the node's settings model and use them to populate
     * the node dialog
     */
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings,
        final PortObjectSpec[] specs) throws NotConfigurableException
    {
        // With no connection spec on port 1, m_connectionInformation stays null and the settings
        // button only logs an error.
        ConnectionInformationPortObjectSpec pos =
            (specs[1] != null) ? (ConnectionInformationPortObjectSpec)specs[1]
                : null;

        m_connectionInformation =
            (pos != null) ? pos.getConnectionInformation() : null;

        try
        {
            super.loadSettingsFrom(settings, specs);

            // Get job name
            m_jobname = LDExportNodeModel
                .getJobName(LDExportNodeModel.nodeName + "_");

            // load config, python panel data, etc
            m_inpData = settings.getString("inp_file");
            m_exportData = settings.getString("export_data_file");
            m_oneStepExport.setSelected(
                settings.getBoolean("one_step_export"));
            m_oneStepLiveReport.setText(
                settings.getString("one_step_livereport"));
            m_oneStepProject.setText(settings
                .getString("one_step_project"));
            m_oneStepCompoundsOnly
                .setSelected(settings.getBoolean(
                    "one_step_compounds_only"));
            m_oneStepPublish.setSelected(
                settings.getBoolean("one_step_publish"));
            m_oneStepGenericEntities
                .setSelected(settings.getBoolean(
                    "one_step_generic_entities"));

            // Clicking each checkbox twice keeps its state but runs its
            // listener, so the dependent inputs get the right enabled state.
            m_oneStepExport.doClick();
            m_oneStepExport.doClick();
            m_oneStepGenericEntities.doClick();
            m_oneStepGenericEntities.doClick();
            
            // Need to set m_tempDir to location because PythonUtils depends on
            // it for creating the input files for running the panel
            if (!PythonService.location.exists())
            {
                throw new NotConfigurableException(
                    "Python service temporary directory does not exist: '"
                        + PythonService.location + "'");
            }
            m_tempDir = PythonService.location;
        }
        catch (InvalidSettingsException isex)
        {
            throw new NotConfigurableException(isex.getMessage());
        }

    }

    /**
     * Add current settings to the node's settings model
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
        throws InvalidSettingsException
    {
        if (m_panelThread != null && m_panelThread.isAlive())
        {
            throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
        }
        // The keys written here must match the ones read in loadSettingsFrom.
        super.saveSettingsTo(settings);

        settings.addString("inp_file", m_inpData);

        settings.addString("export_data_file", m_exportData);

        settings.addBoolean("one_step_export",
            m_oneStepExport.isSelected());

        settings.addString("one_step_livereport",
            m_oneStepLiveReport.getText());

        settings.addString("one_step_project",
            m_oneStepProject.getText());

        settings.addBoolean("one_step_compounds_only",
            m_oneStepCompoundsOnly.isSelected());

        settings.addBoolean("one_step_publish",
            m_oneStepPublish.isSelected());

        settings.addBoolean("one_step_generic_entities",
            m_oneStepGenericEntities.isSelected());
    }
}
