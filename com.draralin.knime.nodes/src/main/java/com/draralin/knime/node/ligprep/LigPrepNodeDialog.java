/*
 * Builds the LigPrep node's configuration dialog on top of a task-panel dialog. It adds a
 * group-output checkbox, process and subjob fields, and a button that imports settings from a
 * chosen .inp job file. The .inp content is kept base64-encoded in m_inpData. preprocess writes it
 * to a temp .inp file when no panel settings exist, showPanel hands that file or the JSON settings
 * file to the Python panel, and postprocess reads the file back. loadSettingsFrom and
 * saveSettingsTo move the checkbox state and m_inpData to and from the node settings under keys
 * defined by the model.
 */
package com.draralin.knime.node.ligprep;

import com.draralin.knime.node.taskpanels.TaskPanelNodeDialog;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SKFileFilter;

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

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * Dialog for LigPrep node.
 *
 */
public class LigPrepNodeDialog extends TaskPanelNodeDialog {

    private JCheckBox m_groupOutput;
    /**
     * Base64 text of the .inp file, or empty; while panel settings are blank, a non-empty value
     * makes preprocess and getSettingsFile use the .inp file instead of the JSON settings.
     */
    private volatile String m_inpData = "";
    private File m_inpFile;
    /**
     * Background thread started by the Read Maestro Settings button; it is null until the button
     * is first used, and onClose and saveSettingsTo check whether it is still alive.
     */
    private Thread m_readSettingsThread = null;
    
    /**
     * Passes the model's allowed input and output types to the base dialog, selects input port 0,
     * then appends the button row for importing an .inp file.
     */
    protected LigPrepNodeDialog(String tabName) {
        super(tabName, LigPrepNodeModel.m_allowedInputTypes, LigPrepNodeModel.m_allowedOutputTypes);
        setInport(0);
        addReadMaestroSettings(tabName);
    }

    /**
     * The checkbox field is assigned only here, so loadSettingsFrom and saveSettingsTo depend on
     * this having run before they touch m_groupOutput.
     */
    @Override
    protected void addAdditionalSettings() {        
        JPanel groupPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_groupOutput = new JCheckBox("Group output");
        groupPanel.add(m_groupOutput);
        panel.add(groupPanel);
    }

    @Override
    protected void addAdditionalJobControlSettings() {
       addNumProcs();
       addNumSubjobs();
       
    }
    
    protected void addReadMaestroSettings(final String tabName) {        
        JPanel readMaestroSettingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Caps the row's height at 30 pixels while letting it widen freely.
        readMaestroSettingsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        
        final JButton readSettings = new JButton("Read Maestro Settings...");
        readSettings.setToolTipText("Specify the path to jobname.inp file");
        readMaestroSettingsPanel.add(readSettings);        
        
        panel.add(readMaestroSettingsPanel);
        
        // Create listener for readSettings
        readSettings.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent ae) {
               // Disable dialog tabs
               setEnabled(tabName, false);
               
               // The chooser starts in the JVM working directory, accepts only files and filters
               // to the .inp extension.
               JFileChooser chooser = new JFileChooser(System.getProperties().getProperty("user.dir"));
               chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
               chooser.setFileFilter(new SKFileFilter(".inp", "LigPrep jobfile"));
               int returnVal = chooser.showOpenDialog(readSettings);
               // Every path re-enables the tabs: the cancel branch does it directly on the event
               // thread, and the worker's finally block queues it with invokeLater.
               if (returnVal == JFileChooser.APPROVE_OPTION) {
                   // spawn thread so that we don't block the UI
                   final File jobFile = chooser.getSelectedFile();
                   // The reference is stored in the field so that onClose and saveSettingsTo can
                   // tell whether this work is still running.
                   m_readSettingsThread = new Thread(() -> {
                       try {
                           readMaestroSettingsAction(jobFile);
                       } catch (Exception ex) {
                           logger.error("Reading the Maestro settings failed", ex);
                           // This runs on the worker thread, so the error dialog is queued to the
                           // Swing event thread.
                           SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(readSettings,
                                   "Reading the Maestro settings failed: " + ex.getMessage(),
                                   "Read Maestro Settings", JOptionPane.ERROR_MESSAGE));
                           // The finally block still runs after this return, so the tabs are
                           // re-enabled on failure too.
                           return;
                       } finally {
                           // Enable dialog tabs again
                           SwingUtilities.invokeLater(() -> setEnabled(tabName, true));
                       }
                   });
                   m_readSettingsThread.start();
               } else {
                   // Enable dialog tabs again
                   setEnabled(tabName, true);
               }
           }
        });
    }
    
    /**
     * Opens the Python LIGPREP panel with the chosen .inp file as input. After that call returns,
     * it loads the JSON settings file (as base64) into the panel settings and the trimmed contents
     * of jobDir/jobname.sh into the command. A missing file is only logged at debug level and
     * leaves the current value unchanged.
     */
    private void readMaestroSettingsAction(File inpFile) {
        String jobname = jobname();
        PythonUtils.showPythonPanel("LIGPREP", jobname, Arrays.asList(inpFile.getAbsolutePath()));

        File jobDir = new File(m_tempDir, jobname);
        
        // populate panel with the JSON settings file if present;
        // if not -- log a debug message
        File settingsFile = getJSONSettingsFile();

        if (settingsFile.exists()) {
            setPanelSettings(MAEFileUtils.readFileIntoBase64String(settingsFile));
            
        } else {
            logger.debugWithFormat("The settings file '%s' does not exist.", settingsFile.getAbsolutePath());
        }
        
        // The command file sits in a per-job subfolder of the temp directory; a job named "job"
        // reads tempDir/job/job.sh.
        File cmdFile = new File(jobDir, jobname + ".sh");
        if (cmdFile.exists()) {
            setCommand(MAEFileUtils.readFileIntoString(cmdFile).trim());
        } else {
            logger.debugWithFormat("The command file '%s' does not exist.", cmdFile.getAbsolutePath());
        }
    };

    @Override
    protected NodeLogger logger() {
        return NodeLogger.getLogger(LigPrepNodeDialog.class);
    }

    @Override
    protected String nodename() {
        return "LigPrep";
    }
    
    @Override
    protected boolean preprocess() {
        // write the Maestro settings back to an inp file.
        // If there are Panel settings, modification of the inp settings file
        // will not happen. Otherwise, use the inp file as the input to LigPrepPanel.       
        m_inpFile = new File(m_tempDir,jobname()+".inp");
        // The assignment above runs on every call, so postprocess always has a path to check. The
        // .inp file is written only when there are no panel settings and some .inp data exists,
        // which is the same test getSettingsFile uses, so the panel is given exactly this file.
        if (panelSettings().isBlank() && !m_inpData.isBlank()) {
           MAEFileUtils.writeBase64StringToFile(m_inpFile, m_inpData);
        }   
        return true;
    }
    
    
    /**
     * The settings File to be fed into ligprep panel widget.
     * If input settings are present this is the inp file -- otherwise we
     * use the JSON settings file.
     */
    protected File getSettingsFile() {
        // Returns m_inpFile as set by preprocess; if preprocess has not run yet, this branch
        // returns null.
        if (panelSettings().isBlank() && !m_inpData.isBlank()) {
            return m_inpFile;
        }        
        return getJSONSettingsFile();
    }
    
    @Override
    protected void showPanel() throws Exception {
        // The panel receives one input path: the .inp file or the JSON settings file, as chosen by
        // getSettingsFile.
        List<String> inputFiles = Arrays.asList(getSettingsFile().getAbsolutePath());
        PythonUtils.showPythonPanel("LIGPREP", jobname(), inputFiles);
    }
    
    @Override
    protected boolean postprocess(File jobDir) throws Exception {
        // read the inp file if it exists
        if (m_inpFile.exists()) {
            // Picks up whatever the panel left in the .inp file; if the file is absent, m_inpData
            // keeps its previous value.
            m_inpData = MAEFileUtils.readFileIntoBase64String(m_inpFile);
        }
        return true;
    }
    
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, 
            DataTableSpec[] specs) throws NotConfigurableException {
        super.loadSettingsFrom(settings, specs);
        // Both reads share one try, so a missing group-output key skips the .inp read and leaves
        // m_inpData unchanged; the exception is printed, not rethrown.
        try {
            m_groupOutput.setSelected(settings.getBoolean(LigPrepNodeModel.CFG_GROUP_OUTPUT));
            m_inpData = settings.getString(LigPrepNodeModel.CFG_INP_FILE);
         } catch (InvalidSettingsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose() {
        // Files stay while the Read Maestro Settings thread runs.
        if (m_readSettingsThread == null || !m_readSettingsThread.isAlive()) {
            // While the import thread is alive, the base close handling is skipped entirely for
            // this close.
            super.onClose();
        }
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings)
        throws InvalidSettingsException {
        // Throwing here makes the dialog refuse to apply its settings until the import thread has
        // finished.
        if (m_readSettingsThread != null && m_readSettingsThread.isAlive()) {
            throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
        }
        super.saveSettingsTo(settings);
        settings.addBoolean(LigPrepNodeModel.CFG_GROUP_OUTPUT, m_groupOutput.isSelected());
        settings.addString(LigPrepNodeModel.CFG_INP_FILE, m_inpData);
    }
}
