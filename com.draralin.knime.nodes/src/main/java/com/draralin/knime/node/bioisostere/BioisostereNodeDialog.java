/*
 * Builds the node's configuration dialog: an input column chooser, an output structure selector
 * with two choices turned off, a Settings button that opens a Python panel, and a job control tab
 * with a processor count. Command arguments travel between the node settings and that panel
 * through a "<jobname>.sh" file in the Python service directory. The dialog writes the current
 * arguments there before the panel opens and reads them back after it returns. settingsAction
 * relies on the job name, arguments and directory that loadSettingsFrom sets. Saving is refused,
 * and onClose keeps the job's files, while the panel thread is still alive.
 */
package com.draralin.knime.node.bioisostere;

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

public class BioisostereNodeDialog extends SchrodNodeDialogPane {
    /**
     * Points at the dialog itself, because inside the anonymous listener below "this" would mean
     * the listener.
     */
    BioisostereNodeDialog thisObj = null;

    private JTextField m_nprocs;

    private String m_jobname;
    /**
     * Written on the panel thread by settingsAction and read on the dialog's thread by
     * saveSettingsTo, hence volatile.
     */
    private volatile String m_commandArgs; // holds what we got so far from the user; used as a starting point
    private File m_tempDir = null;
    public static int INPORT = 0;
    /**
     * The latest settings thread; saveSettingsTo and onClose check whether it is still alive.
     */
    private Thread m_panelThread = null;

    protected BioisostereNodeDialog(final String tabName) {
        super(tabName, BioisostereNodeModel.m_allowedInputTypes, BioisostereNodeModel.m_allowedOutputTypes);
        thisObj = this;
        logger = NodeLogger.getLogger(BioisostereNodeDialog.class);

        addInputColumn("Column containing input:");
        addOutputColumnStructure();
        // With these two structure choices disabled, the user cannot choose to keep the input
        // column or to have the output replace it.
        components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Input plus Output", false);
        components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Output replaces Input", false);

        // add settings panel explicitly
        JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        settingsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        JButton settings = new JButton("Settings...");
        settings.setToolTipText("Opens ConfGen Python panel");
        settingsPanel.add(settings);
        panel.add(settingsPanel);
        settings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The panel runs on its own thread. The tab is disabled before the thread starts
                // and re-enabled afterwards, whether or not settingsAction threw, so a second
                // panel cannot be launched meanwhile.
                m_panelThread = new Thread(() -> {
                    try {
                        settingsAction();
                    } catch (Exception ex) {
                        logger.error("Settings panel failed: " + ex.getMessage(), ex);
                        // Any message box must be shown on the Swing event thread, so the error is
                        // handed over with invokeLater. An exception thrown before the file is
                        // read back leaves m_commandArgs unchanged.
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(thisObj.getPanel(),
                                "Settings panel failed; previous settings are kept.\n" + ex.getMessage(),
                                "Settings", JOptionPane.ERROR_MESSAGE));
                    }
                    SwingUtilities.invokeLater(() -> thisObj.setEnabled(tabName, true));
                });
                thisObj.setEnabled(tabName, false);                    
                m_panelThread.start();
            }
        });

        JPanel hostChooserPanel = addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
        JPanel numProcsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // keep the panel at most 30 pixels tall
        numProcsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        JLabel numProcsLabel1 = new JLabel("Total:");
        m_nprocs = new JTextField(5);
        JLabel numProcsLabel2 = new JLabel("processors");
        numProcsPanel.add(numProcsLabel1);
        numProcsPanel.add(m_nprocs);
        numProcsPanel.add(numProcsLabel2);
        hostChooserPanel.add(numProcsPanel);
    }
    
    private void settingsAction() throws Exception {
        // For a job name of "job1", this is "<m_tempDir>/job1.sh".
        File commandFile = new File(m_tempDir, m_jobname + ".sh");
        // Empty arguments write no file. If no file exists afterwards, m_commandArgs stays empty,
        // and the model then falls back to its default command.
        if (!m_commandArgs.isEmpty()) {
            MAEFileUtils.writeStringToFile(commandFile, m_commandArgs);
        }
        PythonUtils.showPythonPanel("BIOISOSTERE_REPLACEMENT", m_jobname, Collections.emptyList());                        
    
        // Reads back whatever the panel saved. Trimming drops surrounding whitespace and newlines
        // before the text is stored as the setting.
        if (commandFile.exists()) {
            m_commandArgs = MAEFileUtils.readFileIntoString(commandFile).trim();
        } else {
            logger.debug("The command file '" + commandFile + "' does not exist.");
        }
    }
 
    @Override
    public void onClose() {
        // m_tempDir stays null until loadSettingsFrom succeeds. This removes every file whose name
        // starts with the job name, including the .sh command file. Files stay while the panel
        // runs.
        if (m_tempDir != null && (m_panelThread == null || !m_panelThread.isAlive())) {
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
        }
    }
 
    /**
     * Called to set the components to their saved values.
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
        try {
            super.loadSettingsFrom(settings, specs);
    
            //  Settings saved by the node model
            m_jobname = BioisostereNodeModel.getJobName(BioisostereNodeModel.nodeName + "_");
    
            // A missing key throws InvalidSettingsException, which is converted below so that the
            // dialog cannot be opened.
            m_commandArgs = settings.getString(BioisostereNodeModel.CFG_COMMAND_ARGS);
            m_nprocs.setText(settings.getString(BioisostereNodeModel.CFG_NPROCS));

            // m_tempDir is assigned only after this check. If the directory is missing, m_tempDir
            // keeps its earlier value and onClose deletes nothing while it is still null.
            if (!PythonService.location.exists()) {
                throw new NotConfigurableException("Python service temporary directory does not exist: '" + PythonService.location + "'");
            }
            m_tempDir = PythonService.location;

        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }
    }
 
    /**
     * Save the settings from the components to the {@link NodeSettings} argument passed to the method. The argument has to be filled with the current
     * state of the input fields (currently selected row, currently selected column etc.).
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // Saving while the panel is open could store arguments the panel is still about to change.
        if (m_panelThread != null && m_panelThread.isAlive()) {
            throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
        }
        super.saveSettingsTo(settings);

        settings.addString(BioisostereNodeModel.CFG_COMMAND_ARGS, m_commandArgs);

        settings.addString(BioisostereNodeModel.CFG_NPROCS, m_nprocs.getText());
    }
}
