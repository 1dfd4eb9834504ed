/*
 * Builds the KNIME configuration dialog for StrainRescore: input and output column selection, a
 * Settings button that runs a Python panel on a background thread, and a subjob count tied to the
 * job-control host chooser. loadSettingsFrom must run first, because it sets m_jobname,
 * m_settings, m_commandArgs and m_tempDir. settingsAction then writes the Base64 settings to
 * "<job>.json" in m_tempDir, shows the panel, and reads back the settings and the "<job>.cmd"
 * arguments. saveSettingsTo stores both and refuses while the panel thread is alive. onClose
 * deletes the job-named files.
 */
package com.draralin.knime.node.strainrescore;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.PythonService;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;
import com.draralin.knime.util.ScriptLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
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
 * <code>NodeDialog</code> for the "StrainRescore" Node.
 *
 */
public class StrainRescoreNodeDialog extends SchrodNodeDialogPane {
    /**
     * Lets the anonymous listener and thread classes reach the dialog, where a bare this would
     * mean the inner object.
     */
    StrainRescoreNodeDialog thisObj = null;

    /**
     * Base64 text of the panel settings, round-tripped through the JSON file; volatile because the
     * panel thread writes it while other threads read it.
     */
    private volatile String m_settings = "";

    /**
     * Prefix for every temp file of this dialog, replaced on each load.
     */
    private String m_jobname;

    /**
     * Trimmed contents of "<job>.cmd" after a panel run; kept unchanged when that file is absent.
     */
    private volatile String m_commandArgs;

    /**
     * Null until loadSettingsFrom finds the Python service directory; onClose uses null to skip
     * cleanup.
     */
    private File m_tempDir = null;

    private JTextField m_njobs;

    /**
     * When unchecked, the subjob field mirrors the host chooser's job count and is read-only.
     */
    private JCheckBox m_njobsHasBeenSet;

    /** Script loader instance. */
    final static ScriptLoader KNIME_SCRIPTS_LOADER = new ScriptLoader();

    /**
     * The most recent panel thread; onClose and saveSettingsTo check isAlive on it so they do not
     * act while the panel may still write files or fields.
     */
    private Thread m_panelThread = null;

    static {
        // Registered once when the class loads; settingsAction calls loadAll before every panel
        // run.
        KNIME_SCRIPTS_LOADER.addScript("strain_rescore_wrapper.py",
                com.draralin.knime.util.PythonService.location);
    }

    /**
     * Creates a new dialog of StrainRescore.
     *
     */
    protected StrainRescoreNodeDialog(String tabName) {
        // Restricts the column choices to the types the model accepts.
        super(tabName, StrainRescoreNodeModel.m_allowedInputTypes,
                StrainRescoreNodeModel.m_allowedOutputTypes);

        thisObj = this;
        logger = NodeLogger.getLogger(StrainRescoreNodeDialog.class); // set
                                                                      // logger

        // Column selection
        addInputColumn();
        addOutputColumnStructure();

        /* New STRAIN_RESCORE button */
        JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // The 30-pixel height cap keeps the button row from growing vertically in layouts that
        // honour maximum size; the width stays effectively unbounded.
        settingsPanel.setMaximumSize(new Dimension(32767, 30));
        final JButton settings = new JButton("Settings...");
        settings.setToolTipText("Opens Strain Rescore Python panel");
        settingsPanel.add(settings);
        this.panel.add(settingsPanel);

        settings.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                // A new thread per click keeps the panel call and its file I/O off the Swing event
                // thread.
                m_panelThread = new Thread() {
                    public void run() {
                        try {
                            settingsAction();
                        } catch (Exception ex) {
                            // Catches failures outside settingsAction's own try, such as writing
                            // the settings file before the panel opens.
                            logger.error("Python panel failed: " + ex.getMessage(), ex);
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
                                    "Python panel failed: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                        }
                        // Runs after the catch, so the tab is re-enabled on the event thread
                        // whether the panel succeeded or failed.
                        SwingUtilities.invokeLater(() -> thisObj.setEnabled(tabName, true));
                    }
                };

                // Lock input panel until thread is completed
                thisObj.setEnabled(tabName, false);
                // The tab is disabled before the start, so the thread's later re-enable cannot be
                // overtaken by the disable.
                m_panelThread.start();
            }

        });

        // The subjob row goes at the top of the job-control tab's panel.
        JPanel hostChooserPanel = addJobControlTab(SchrodDialogComponents.HostChooser.TABLE);
        
        JPanel numJobsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_njobsHasBeenSet = new JCheckBox("Number of subjobs");
        m_njobs = new JTextField(5);
        numJobsPanel.add(m_njobsHasBeenSet);
        numJobsPanel.add(m_njobs);
        hostChooserPanel.add(BorderLayout.NORTH, numJobsPanel);

        /* Update the number of jobs when launch settings are changed */
        components.m_hostMultiChooserPanel
                .addNumberOfJobsChanged(new ActionListener() {

                    // Follows host chooser changes only while the user has not taken over the
                    // count.
                    public void actionPerformed(ActionEvent ae) {
                        if (!m_njobsHasBeenSet.isSelected()) {
                            m_njobs.setText(String
                                    .valueOf(components.m_hostMultiChooserPanel
                                            .getNumberOfJobsNE()));
                        }
                    }
                });
        m_njobsHasBeenSet.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Unchecking restores the computed count. Checking with a blank field fills in the
                // computed value, so an editable field never starts empty.
                m_njobs.setEditable(m_njobsHasBeenSet.isSelected());
                if (!m_njobsHasBeenSet.isSelected()) {
                    m_njobs.setText(String
                            .valueOf(components.m_hostMultiChooserPanel
                                    .getNumberOfJobsNE()));
                } else {
                    if (m_njobs.getText().trim().length() == 0) {
                        m_njobs.setText(String
                                .valueOf(components.m_hostMultiChooserPanel
                                        .getNumberOfJobsNE()));
                    }
                }
            }
        });

        // Initial state before any settings load, with the checkbox unchecked, so the field shows
        // the chooser's count.
        m_njobs.setEditable(m_njobsHasBeenSet.isSelected());
        if (!m_njobsHasBeenSet.isSelected()) {
            m_njobs.setText(String.valueOf(components.m_hostMultiChooserPanel
                    .getNumberOfJobsNE()));
        }
    }

    private void settingsAction() {

        // With m_tempDir still null (no load yet), File(null, name) resolves to a path relative to
        // the working directory.
        File settingsFile = new File(m_tempDir, m_jobname + ".json");
        MAEFileUtils.writeBase64StringToFile(settingsFile, m_settings);
        try {
            KNIME_SCRIPTS_LOADER.loadAll();
            // The job name passed here is what makes the panel's output land in files read back
            // below.
            PythonUtils.showPythonPanel("STRAIN_RESCORE", "", m_jobname,
                    settingsFile.getAbsolutePath());
            /*
             * Get cmd file: Must have the same name
             */
            File cmdFile = new File(m_tempDir, m_jobname + ".cmd");
            // If the panel was closed without producing a command file, the earlier arguments
            // survive.
            if (cmdFile.exists()) {
                m_commandArgs = MAEFileUtils.readFileIntoString(cmdFile).trim();
            } else {
                logger.debug("The command file '" + cmdFile
                        + "' does not exist.");
            }
            // Reread even if unchanged, so m_settings reflects whatever the panel last wrote.
            m_settings = MAEFileUtils.readFileIntoBase64String(settingsFile);
        } catch (Exception iex) {
            logger.error("Python panel failed: " + iex.getMessage(), iex);
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
                    "Python panel failed: " + iex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
        }

        return;
    }
    
    /**
     * m_tempDir is set only by a successful loadSettingsFrom, so before that there is nothing to
     * clear. Files stay while the panel runs.
     */
    public void onClose() {
        // Deletes by job-name prefix, and only when no panel thread is running, so files an open
        // panel is using are left in place.
        if (m_tempDir != null && (m_panelThread == null || !m_panelThread.isAlive())) {
            /* Clear all files on close */
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {

        try {
            /* Read old settings */
            super.loadSettingsFrom(settings, specs);
            // A missing key throws InvalidSettingsException, which the catch below turns into
            // NotConfigurableException.
            m_njobsHasBeenSet.setSelected(settings
                    .getBoolean(StrainRescoreNodeModel.CFG_NJOBS_HAS_BEEN_SET));
            m_njobs.setText(settings
                    .getString(StrainRescoreNodeModel.CFG_NJOBS));
            m_njobs.setEditable(m_njobsHasBeenSet.isSelected());
            // For example, a saved state of checked with empty text still falls back to the
            // chooser's count.
            if (!m_njobsHasBeenSet.isSelected()
                    || m_njobs.getText().trim().length() == 0) {
                m_njobs.setText(String
                        .valueOf(components.m_hostMultiChooserPanel
                                .getNumberOfJobsNE()));
            }

            // A fresh job name on each load keeps this opening's temp files apart from earlier
            // ones.
            m_jobname = StrainRescoreNodeModel.getJobName(StrainRescoreNodeModel.nodeName + "_");
            m_settings = settings.getString("panel_settings");
            m_commandArgs = settings.getString("command_args");

            // This sets the temporary directory to the one used by Python.
            if (com.draralin.knime.util.PythonService.location.exists()) {
                // Set only when the directory exists; otherwise the dialog cannot open.
                m_tempDir = com.draralin.knime.util.PythonService.location;
            } else {
                throw new NotConfigurableException(
                        "Python service temporary directory does not exist: '"
                                + com.draralin.knime.util.PythonService.location
                                + "'");
            }
        } catch (InvalidSettingsException isex) {
            // KNIME's dialog contract allows only NotConfigurableException here.
            throw new NotConfigurableException(isex.getMessage());
        }

    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
        // Saving now could store values that the running panel thread is about to overwrite.
        if (m_panelThread != null && m_panelThread.isAlive()) {
            throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
        }
        super.saveSettingsTo(settings);

        // These keys must match those read in loadSettingsFrom.
        settings.addString("panel_settings", m_settings);
        settings.addString("command_args", m_commandArgs);
        // The count is stored as raw text; nothing here checks that it is numeric.
        settings.addString(StrainRescoreNodeModel.CFG_NJOBS, m_njobs.getText());
        settings.addBoolean(StrainRescoreNodeModel.CFG_NJOBS_HAS_BEEN_SET,
                m_njobsHasBeenSet.isSelected());

    }

}
