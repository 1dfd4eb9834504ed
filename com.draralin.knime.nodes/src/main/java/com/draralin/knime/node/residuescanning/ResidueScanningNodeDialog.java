/*
 * Dialog for the residue scanning node. It offers an input column, a structure output column, an
 * include-log option, a Settings button that opens a Python panel, and a job control tab with a
 * subjob count. loadSettingsFrom fills the command-args and mutations strings and points m_tempDir
 * at the Python service directory. Settings runs settingsAction on its own thread. That method
 * writes the input, command and mutations files named after the job name, shows the panel, and
 * reads the two strings back. saveSettingsTo stores them, but refuses while that thread is alive.
 * onClose removes the job's files once no panel thread is running.
 */
package com.draralin.knime.node.residuescanning;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.PythonService;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchrodDataAwareNodeDialogPane;
import com.draralin.knime.util.SchrodDialogComponents;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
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

public class ResidueScanningNodeDialog extends SchrodDataAwareNodeDialogPane
{
    /**
     * Set to this dialog in the constructor; the listeners and the panel thread use it to disable
     * and re-enable the tab.
     */
    ResidueScanningNodeDialog thisObj = null;

    /**
     * Spawn thread fields.
     */
    private volatile Thread m_panelThread = null;

    /**
     * Various parameter string fields.
     */
    private JCheckBox m_includeLog;
    /**
     * Set by writeInputfileForColumnSelected and reset to null when writing fails, which
     * settingsAction checks.
     */
    private File m_inputFile = null;
    /**
     * Volatile because the panel thread rewrites it while saveSettingsTo reads it on the dialog's
     * thread; blank means no command has been stored.
     */
    private volatile String m_commandArgs;
    /**
     * Holds the mutations file content as base64 text; when empty, no mutations file is written
     * before the panel opens.
     */
    private volatile String m_mutations = ""; // Start mutants with no mutation
    /**
     * Assigned in loadSettingsFrom and used as the prefix of every temp file, so onClose can
     * delete this dialog's files by that prefix.
     */
    private String m_jobname;

    /**
     * Various host selection parameters.
     */
    private JTextField m_njobs;
    /**
     * When checked, the user's typed subjob count is kept; when unchecked, the field follows the
     * host chooser's job count.
     */
    private JCheckBox m_njobsHasBeenSet;

    protected ResidueScanningNodeDialog(String tabName)
    {
        super(tabName, ResidueScanningNodeModel.m_allowedInputTypes, ResidueScanningNodeModel.m_allowedOutputTypes);

        thisObj = this;
        logger = NodeLogger.getLogger(ResidueScanningNodeDialog.class);

        // create the input column selector and the structure output column
        addInputColumn();
        addOutputColumnStructure();

        // Select Log output - turned off by default
        JPanel includeLogPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Unlimited width and 30 pixels of height keep the row from stretching vertically in the
        // panel.
        includeLogPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        m_includeLog = new JCheckBox("Include log in output");
        includeLogPanel.add(m_includeLog);
        panel.add(includeLogPanel);

        JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        settingsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        JButton settings = new JButton("Settings...");
        settings.setToolTipText("Opens Residue Scanning Python panel");
        settingsPanel.add(settings);
        panel.add(settingsPanel);

        // Register the settings button with an action
        settings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                // Set up thread for module in panel case
                m_panelThread = new Thread() {
                    @Override
                    public void run()
                    {
                        try {
                            // Any exception is printed, and the tab is still re-enabled below.
                            settingsAction();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Re-enable dialog once the panel is closed
                        SwingUtilities.invokeLater(() -> thisObj.setEnabled(tabName, true));
                    }
                };

                // Disable dialog until panel is closed
                thisObj.setEnabled(tabName, false);

                // Start panel thread
                m_panelThread.start();
            }
        });

        JPanel hostChooserPanel = addJobControlTab(SchrodDialogComponents.HostChooser.TABLE);

        JPanel numJobsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_njobsHasBeenSet = new JCheckBox("Number of subjobs:");
        m_njobs = new JTextField(5);
        numJobsPanel.add(m_njobsHasBeenSet);
        numJobsPanel.add(m_njobs);
        hostChooserPanel.add(BorderLayout.NORTH, numJobsPanel);

        // Keeps the subjob field in step with the host chooser unless the user has chosen to set
        // the count.
        components.m_hostMultiChooserPanel.addNumberOfJobsChanged(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                // Only grab number of jobs if box not checked
                if (!m_njobsHasBeenSet.isSelected())
                    m_njobs.setText(String.valueOf(components.m_hostMultiChooserPanel.getNumberOfJobsNE()));
            }
        });

        m_njobsHasBeenSet.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                // The field is editable only when the box is checked; unchecking it, or checking
                // it with an empty field, refills the field from the host chooser.
                m_njobs.setEditable(m_njobsHasBeenSet.isSelected());
                if (!m_njobsHasBeenSet.isSelected() || m_njobs.getText().trim().isEmpty())
                    m_njobs.setText(String.valueOf(components.m_hostMultiChooserPanel.getNumberOfJobsNE()));
            }
        });

        // Applies the same rule once at construction, before any settings are loaded.
        m_njobs.setEditable(m_njobsHasBeenSet.isSelected());
        if (!m_njobsHasBeenSet.isSelected())
            m_njobs.setText(String.valueOf(components.m_hostMultiChooserPanel.getNumberOfJobsNE()));

    }

    /**
     * Steps in order: check input and backend compatibility, write the input file, then the
     * command and mutations files, show the panel, and read the files back. Any failed check logs
     * an error and returns before the panel is shown.
     */
    private void settingsAction() throws Exception
    {
        if ( m_inData == null || m_inData[0] == null )
        {
            logger.error("Input is required to open the panel");
            return;
        }

        if ( !settingsCompatible() )
        {
            logger.error("Could not restore settings.");
            return;
        }

        // Write structures from the selected column to the input file named after the jobname
        writeInputfileForColumnSelected();
        if ( m_inputFile == null )
        {
            logger.error("Could not prepare the input file for the panel");
            return;
        }

        // For a job name "job", the files are "job.sh" and "job-mutations.txt" in m_tempDir.
        File cmdFile = new File(m_tempDir, m_jobname + ".sh");

        // A stored command is rewritten for the current input file name and job name before the
        // panel sees it; with no stored command, no .sh file is written.
        if ( !m_commandArgs.isEmpty() )
        {
            String command = ResidueScanningNodeModel.processCommandForJobname(m_commandArgs,
                    m_inputFile.getName(), m_jobname);
            MAEFileUtils.writeStringToFile(cmdFile, command);
        }

        File mutsFile = new File(m_tempDir, m_jobname + "-mutations.txt");
        if ( !m_mutations.isEmpty() )
            MAEFileUtils.writeBase64StringToFile(mutsFile, m_mutations);

        List<String> inputFiles = Arrays.asList(m_inputFile.getAbsolutePath());

        // When this call returns, the files named after the job name are read back below.
        PythonUtils.showPythonPanel("RESIDUE_SCANNING", m_jobname, inputFiles);

        // Restore command arg fields
        if ( cmdFile.exists() )
        {
            m_commandArgs = MAEFileUtils.readFileIntoString(cmdFile).trim();
        }
        else
        {
            logger.debug("The command args file '" + cmdFile + "' does not exist.");
        }

        if (mutsFile.exists()) {
            m_mutations = MAEFileUtils.readFileIntoBase64String(mutsFile);
        }
    }

    /**
     * The Python service directory is shared, so only files starting with this dialog's job name
     * are deleted. Files stay while the panel runs.
     */
    public void onClose()
    {
        // Reads the volatile field once, so the null check and isAlive test the same thread.
        final Thread panelThread = m_panelThread;
        if (m_tempDir != null && (panelThread == null || !panelThread.isAlive()))
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
    }

    private boolean settingsCompatible()
    {
        // A blank command means nothing was saved yet, so any backend is accepted.
        if ( m_commandArgs.isBlank() )
            return true;

        SCommand sCmd = new SCommand(m_commandArgs);

        // The saved command's backend must match the feature flag: the legacy script with the flag
        // off, or no legacy script with the flag on, is rejected.
        boolean legacyBackend = sCmd.contains("residue_scanning_backend.py");
        boolean legacyBackendFlag = PythonUtils.featureFlagEnabled("RESIDUE_SCANNING_LEGACY_BACKEND");

        if ( legacyBackend && !legacyBackendFlag )
        {
            logger.error("Node was saved with legacy backend but trying to restore with non-legacy backend");
            return false;
        }

        else if ( !legacyBackend && legacyBackendFlag )
        {
            logger.error("Node was saved with non-legacy backend but trying to restore with legacy backend");
            return false;
        }

        return true;
    }

    protected void writeInputfileForColumnSelected()
    {
        try
        {
            final Object[] selected = new Object[1];
            // This runs on the panel thread, so the combo box is read on the event dispatch thread
            // and the value is carried out through the one-element array.
            SwingUtilities.invokeAndWait(() -> selected[0] = components.m_inputColumn.getItemAt(components.m_inputColumn.getSelectedIndex()));
            String columnName = ((DataColumnSpec) selected[0]).getName();
            // Writes the selected column's structures into a file in m_tempDir named after the job
            // name.
            m_inputFile = NodeUtils.prepareFileFromColumn(m_inData[0], m_jobname, columnName,
                    ResidueScanningNodeModel.m_allowedInputTypes, m_tempDir, logger, false, null, null);

        }
        catch (Exception ex)
        {
            // Failures are logged, not rethrown, and m_inputFile is cleared.
            m_inputFile = null;
            logger.warn(ex.getMessage());
        }
    }

    /**
     * Try to populate GUI with new settings.
     *
     * {@inheritDoc}
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException
    {
        try
        {
            super.loadSettingsFrom(settings, specs);

            m_njobsHasBeenSet.setSelected(settings.getBoolean(ResidueScanningNodeModel.CFG_NJOBS_HAS_BEEN_SET));

            m_njobs.setText(Integer.toString(settings.getInt(ResidueScanningNodeModel.CFG_NJOBS)));
            m_njobs.setEditable(m_njobsHasBeenSet.isSelected());
            if (!m_njobsHasBeenSet.isSelected() || m_njobs.getText().trim().isEmpty())
                m_njobs.setText(String.valueOf(components.m_hostMultiChooserPanel.getNumberOfJobsNE()));

            m_includeLog.setSelected(settings.getBoolean("include_log"));

            // The job name is generated fresh on each load and is not read from the settings.
            m_jobname = ResidueScanningNodeModel.getJobName(ResidueScanningNodeModel.nodeName + "_");
            m_mutations = settings.getString("mutations");
            m_commandArgs = settings.getString("command_args");

            // doClick toggles the box and fires its listeners, so two clicks return to the loaded
            // state with the listeners rerun; a single click covers the case where the states
            // differ.
            if (m_njobsHasBeenSet.isSelected() == settings.getBoolean(ResidueScanningNodeModel.CFG_NJOBS_HAS_BEEN_SET)) {
                // Reverse state of button
                m_njobsHasBeenSet.doClick();
                // Double reverse to get back to set state and replay all checkbox callbacks
                m_njobsHasBeenSet.doClick();
            } else {
                m_njobsHasBeenSet.doClick();
            } // if m_njobsHasBeenSet was already selected, need to reverse twice so button will callback if same as in settings

            // The dialog cannot open without the Python service directory, because all panel files
            // are written there.
            if (!PythonService.location.exists()) {
                throw new NotConfigurableException(
                    "Python service temporary directory does not exist: '" + PythonService.location + "'"
                );
            }
            m_tempDir = PythonService.location;

        }
        catch (InvalidSettingsException isex)
        {
            // Missing or bad setting keys surface as NotConfigurableException.
            throw new NotConfigurableException(isex.getMessage());
        }
        catch (NotConfigurableException ncex)
        {
            throw ncex;
        }
        catch (Exception e)
        {
            // Other failures are only printed, leaving whatever fields were set before them.
            e.printStackTrace();
        }

    }

    /**
     * Write the dialog's settings to the NodeSettings.
     *
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException
    {
        final Thread panelThread = m_panelThread;
        // Saving is refused while the panel is open, because the panel thread may still replace
        // m_commandArgs and m_mutations.
        if (panelThread != null && panelThread.isAlive()) {
            throw new InvalidSettingsException("Close the settings panel before applying the settings.");
        }
        super.saveSettingsTo(settings);

        // Text such as "4" is stored as 4.
        int numjobs = Integer.parseInt(m_njobs.getText());
        settings.addInt(ResidueScanningNodeModel.CFG_NJOBS, numjobs);
        settings.addBoolean(ResidueScanningNodeModel.CFG_NJOBS_HAS_BEEN_SET, m_njobsHasBeenSet.isSelected());
        settings.addBoolean("include_log", m_includeLog.isSelected());

        // These keys match the ones read in loadSettingsFrom.
        settings.addString("command_args", m_commandArgs);
        settings.addString("mutations", m_mutations);

    }

}
