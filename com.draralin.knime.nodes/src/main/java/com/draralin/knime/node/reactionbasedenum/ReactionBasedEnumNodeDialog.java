/*
 * Configures the node by running an external Python panel on a background thread and swapping data
 * with it through files in a shared temporary directory, all named with a per-load job name.
 * loadSettingsFrom fills the fields and sets that directory. The Settings button writes the stored
 * command, panel options and filter files there, shows the panel, then reads the command and
 * derived data back into the fields. saveSettingsTo persists the fields but refuses while the
 * panel thread runs, and onClose deletes the job's files. Several fields are volatile because the
 * worker thread writes them and the dialog thread reads them.
 */
package com.draralin.knime.node.reactionbasedenum;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * Reaction based Enumeration KNIME plugin based on Draralin API
 */
public class ReactionBasedEnumNodeDialog extends SchrodDataAwareNodeDialogPane {

    /**
     * Prefix of every file exchanged with the panel and of the files onClose deletes; a new name
     * is made on each load.
     */
    private String m_jobname;
    /**
     * Command read from the panel's .sh file; an empty string means there is no stored command
     * yet, so none is written before the panel opens.
     */
    private volatile String m_commandArgs;
    private volatile String m_inpData;  // Base64 encoded string of panel options
    /**
     * Base64 content of the job's .json file, read back after the panel closes.
     */
    private volatile String m_routeData;
    /**
     * Base64 content of the file named by the -reactions_file option, or empty when the command
     * has no such option.
     */
    private String m_reactions;
    /**
     * Filter files as a settings subtree, written to the temp directory before the panel opens and
     * refilled from the new command afterwards.
     */
    private NodeSettings m_filterFiles;
    private String m_reagentPropertyFilters;
    private String m_reagentSmartsFilters;
    /**
     * Thread running settingsAction; onClose and saveSettingsTo check whether it is still alive.
     */
    private volatile Thread m_settingsThread;

    public final static String REACTIONS_FILE_OPTION = "-reactions_file";

    // make an instance of our dialog
    protected ReactionBasedEnumNodeDialog(final String tabName) {
        super(tabName, ReactionBasedEnumNodeModel.m_allowedInputTypes, ReactionBasedEnumNodeModel.m_allowedOutputTypes);

        logger = NodeLogger.getLogger(ReactionBasedEnumNodeDialog.class);

        addInputColumn("Column containing input:");
        addOutputColumnStructure();

        // Disable "Input plus Output" and "Output replaces Input"
        components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Input plus Output", false);
        components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Output replaces Input", false);

        /* Add panel Button */
        JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        settingsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));

        JButton settings = new JButton("Settings...");
        settings.setToolTipText("Opens Reaction Based Enumeration Python panel");
        settingsPanel.add(settings);
        panel.add(settingsPanel);

        settings.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent ae) {
                // The tab stays disabled until the worker ends, so a second click cannot start
                // another panel; any exception is only printed, and the tab is then re-enabled on
                // the event thread.
                setEnabled(tabName, false);
                // settingsAction must run off the Swing event thread because it calls
                // invokeAndWait, which cannot be called from that thread.
                m_settingsThread = new Thread(() -> {
                    try {
                        settingsAction();
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                    SwingUtilities.invokeLater(() -> setEnabled(tabName, true));
                });
                m_settingsThread.start();
            }
        });

        addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
    }

    // open python panel
    private void settingsAction() throws Exception {
        File inputFile = null;
        // Without input data the panel opens with an empty input list; a failure while preparing
        // the file is only printed and also leaves inputFile null.
        if (m_inData != null && m_inData[0] != null) {
            final Object[] selected = new Object[1];
            // The combo box is read on the event thread, and the one-element array lets the lambda
            // hand the selected spec back.
            SwingUtilities.invokeAndWait(() -> selected[0] = components.m_inputColumn.getSelectedItem());
            String inpColumnName = ((DataColumnSpec) selected[0]).getName();
            try {
                inputFile = NodeUtils.prepareFileFromColumn(m_inData[0], m_jobname, inpColumnName,
                        ReactionBasedEnumNodeModel.m_allowedInputTypes, m_tempDir, logger);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File commandFile = new File(m_tempDir, m_jobname + ".sh");
        File outputFile = new File(m_tempDir, m_jobname + ".maegz");

        // Writes the stored filters out first so the panel starts from them.
        ReactionBasedEnumNodeModel.writeFilterFiles(m_filterFiles, m_tempDir, m_jobname);

        String hostname = "localhost";
        if (!m_commandArgs.isEmpty()) {
            String command = ReactionBasedEnumNodeModel.prepareCommand(m_commandArgs, m_jobname, outputFile, m_routeData,
                    m_reactions, hostname, m_tempDir);
            MAEFileUtils.writeStringToFile(commandFile, command);
        }

        // first load the options panel in the inp
        File inpFile = new File(m_tempDir, m_jobname + ".inp");

        if (!m_inpData.isEmpty()) {
            MAEFileUtils.writeBase64StringToFile(inpFile, m_inpData);
        }

        final List<String> inputFiles = inputFile != null ? Arrays.asList(inputFile.getAbsolutePath()) : Collections.emptyList();
        PythonUtils.showPythonPanel("REACTION_BASED_ENUM", m_jobname, inputFiles);

        // If the panel left no command file, every field keeps its earlier value.
        if (commandFile.exists()) {
            m_commandArgs = MAEFileUtils.readFileIntoString(commandFile).trim();
            m_inpData = readFileIntoBase64String(m_jobname + ".inp");
            m_routeData = readFileIntoBase64String(m_jobname + ".json");
            // Must come after m_commandArgs is updated, since it parses and may rewrite that
            // command.
            processReactions();
            ReactionBasedEnumNodeModel.readFilterFiles(m_commandArgs, m_tempDir, m_filterFiles);
        } else {
            logger.info("The command file '" + commandFile + "' does not exist. Node is not configured.");
        }
    }

    /**
     * Reads the file named by -reactions_file into m_reactions as Base64 and points the option at
     * <job>_reactions.json. For example, "/data/rx.json" is read from that path, then the command
     * is changed to name <job>_reactions.json.
     */
    protected void processReactions() {
        ArrayList<String> cmdArray = NodeUtils.splitCommand(m_commandArgs);
        String reactionsFileStr = NodeUtils.getCommandOption(cmdArray, REACTIONS_FILE_OPTION, " ");
        if (reactionsFileStr == null) {
            m_reactions = "";
            return;
        }
        String customReactionFile = m_jobname + "_reactions.json";
        reactionsFileStr = MAEFileUtils.removeEnclosingQuotes(reactionsFileStr, "\"");
        File reactionsFile = null;
        // The job's own reactions file is resolved inside the temp directory, while any other
        // value is used as given.
        if (reactionsFileStr.equals(customReactionFile)) {
            reactionsFile = new File(m_tempDir, reactionsFileStr);
        } else {
            reactionsFile = new File(reactionsFileStr);
        }
        m_reactions = MAEFileUtils.readFileIntoBase64String(reactionsFile);
        // A command that already names the job's file is left unchanged.
        if (!reactionsFileStr.equals(customReactionFile)) {
            NodeUtils.updateCommandOption(cmdArray, REACTIONS_FILE_OPTION, customReactionFile, " ", false);
            m_commandArgs = NodeUtils.joinList(cmdArray);
        }
    }

    @Override
    public void onClose() {
        // Null when loading failed before the directory was set. Files stay while the panel runs.
        final Thread settingsThread = m_settingsThread;
        // Cleanup is skipped while the panel thread is alive, because it still reads and writes
        // these files.
        if (m_tempDir != null && (settingsThread == null || !settingsThread.isAlive())) {
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
        }
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {
        try {
            super.loadSettingsFrom(settings, specs);

            // Each load gets a fresh job name, so files from an earlier dialog session are not
            // reused.
            m_jobname = ReactionBasedEnumNodeModel.getJobName(ReactionBasedEnumNodeModel.nodeName + "_");
            m_commandArgs = settings.getString("command_args");
            m_inpData = settings.getString("inp_data");
            m_routeData = settings.getString("route_data");
            m_reactions = settings.getString("reactions");
            m_filterFiles = (NodeSettings) settings.getNodeSettings("filter_files");

            // The service directory is checked before it becomes m_tempDir.
            if (!PythonService.location.exists()) {
                throw new NotConfigurableException(
                        "Python service temporary directory does not exist: '" + PythonService.location + "'");
            }
            m_tempDir = PythonService.location;
            m_reagentPropertyFilters = settings.getString("reagent_property_filter");
            m_reagentSmartsFilters = settings.getString("reagent_smarts_filter");
        } catch (final InvalidSettingsException isex) {
            // A missing key, for example, surfaces here as NotConfigurableException, and the
            // dialog cannot open.
            throw new NotConfigurableException(isex.getMessage());
        }
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        final Thread settingsThread = m_settingsThread;
        // Saving is rejected while the worker can still overwrite the command and data fields.
        if (settingsThread != null && settingsThread.isAlive()) {
            throw new InvalidSettingsException("Close the settings panel before applying the settings.");
        }
        super.saveSettingsTo(settings);

        settings.addString("command_args", m_commandArgs);
        settings.addString("inp_data", m_inpData);
        settings.addString("route_data", m_routeData);
        settings.addString("reactions", m_reactions);
        // The subtree keeps the key it was loaded under, so it is read back by
        // getNodeSettings("filter_files").
        settings.addNodeSettings(m_filterFiles);
        settings.addString("reagent_property_filter", m_reagentPropertyFilters);
        settings.addString("reagent_smarts_filter", m_reagentSmartsFilters);
    }
}
