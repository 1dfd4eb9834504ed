/*
 * Builds the Covalent Docking dialog with receptor and ligand column choosers, a Settings button
 * and job-control fields for processor and subjob counts. Settings runs settingsAction on a
 * background thread, which writes both selected columns to files in a temporary directory and
 * rewrites any stored .inp, reference ligand and constraint data next to them. It then shows the
 * Python panel and reads the panel's command, .inp, reference-ligand and constraint files back
 * into volatile fields. loadSettingsFrom must run before Settings, because it sets the job name
 * and temporary directory. saveSettingsTo refuses while the panel thread is alive, and onClose
 * deletes the job's files only when no panel is running.
 */
package com.draralin.knime.node.covalentdocking;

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
import javax.swing.JComboBox;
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
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * Dialog of the Covalent Docking node.
 *
 */
public class CovalentDockingNodeDialog extends SchrodDataAwareNodeDialogPane {

    /**
     * Kept so the anonymous ActionListener and Thread can reach the dialog, since inside those
     * classes 'this' names the anonymous object instead.
     */
    CovalentDockingNodeDialog thisObj = null;
    // ligand column
    private JComboBox m_ligandColumnComboBox;

    /**
     * These fields are written by the panel thread and read on the dialog thread in
     * saveSettingsTo, hence volatile. m_inpFile holds the .inp content as Base64 text, and an
     * empty string means there is nothing to restore, so prepareInpFile is skipped.
     */
    private volatile String m_inpFile = "";
    /**
     * Raw bytes of the reference ligand file, stored as-is rather than as Base64.
     */
    private volatile byte[] m_refLigand = new byte[0];
    private volatile String m_consData = "";
    private volatile String m_consAtomsData = "";

    /**
     * Trimmed content of the panel's .sh command file. It only changes when that file exists after
     * the panel closes.
     */
    private volatile String m_commandArgs;


    private JTextField m_nprocs;
    private JTextField m_njobs;
    /**
     * Prefix for every temporary file this dialog writes or reads, and for the cleanup in onClose.
     * It is re-derived on every load.
     */
    private String m_jobname;
    private File m_tempDir = null;
    private Thread m_panelThread = null;


    /**
     * Constructor.
     */
    protected CovalentDockingNodeDialog(String tabName) {
        super(tabName, CovalentDockingNodeModel.m_allowedReceptorInputTypes, CovalentDockingNodeModel.m_allowedOutputTypes);
        thisObj = this;
        logger = NodeLogger.getLogger(CovalentDockingNodeDialog.class);
        addInputColumn("Column containing receptor input:");
        // Ligand column chooser
        JPanel ligandColumnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel ligandLabel = new JLabel("Column containing ligands to be docked:");
        m_ligandColumnComboBox = new JComboBox();
        m_ligandColumnComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_ligandColumnComboBox.setMinimumSize(new Dimension(100, 25));
        m_ligandColumnComboBox.setMaximumSize(new Dimension(200, 25));
        ligandColumnPanel.add(ligandLabel);
        ligandColumnPanel.add(m_ligandColumnComboBox);
        panel.add(ligandColumnPanel);
        addOutputColumnStructure();
        JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        settingsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        JButton settings = new JButton("Settings...");
        settings.setToolTipText("Opens Covalent Docking Python panel");
        settingsPanel.add(settings);
        panel.add(settingsPanel);

        // Settings button panel
        settings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The panel runs off the Swing event thread so the dialog is not blocked while it
                // is open. Error dialogs are posted back with invokeLater because Swing components
                // must be touched on the event thread.
                m_panelThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            settingsAction();
                        } catch (Exception ex) {
                            logger.error("Python panel failed: " + ex.getMessage(), ex);
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
                                    "Python panel failed: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                        }
                        // Reached after both success and failure, so the tab is always re-enabled
                        // once the thread ends.
                        SwingUtilities.invokeLater(() -> thisObj.setEnabled(tabName, true));
                    }
                };
                // The tab is disabled before the thread starts, so the user cannot launch a second
                // panel or edit settings meanwhile.
                thisObj.setEnabled(tabName, false);
                m_panelThread.start();
            }
        });

        JPanel hostChooserPanel = addJobControlTab(
                SchrodDialogComponents.HostChooser.COMBOBOX, 1);

        JPanel numProcsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        numProcsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        JLabel numProcsLabel1 = new JLabel("Total:");
        // Both counts are free text. They are not checked here and are saved as strings exactly as
        // typed.
        m_nprocs = new JTextField(5);
        JLabel numProcsLabel2 = new JLabel("processors");
        numProcsPanel.add(numProcsLabel1);
        numProcsPanel.add(m_nprocs);
        numProcsPanel.add(numProcsLabel2);
        hostChooserPanel.add(numProcsPanel);

        JPanel subjobsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        subjobsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        JLabel subjobsLabel1 = new JLabel(" Separate into:");
        m_njobs = new JTextField(5);
        JLabel subjobsLabel2 = new JLabel("subjobs");
        subjobsPanel.add(subjobsLabel1);
        subjobsPanel.add(m_njobs);
        subjobsPanel.add(subjobsLabel2);
        hostChooserPanel.add(subjobsPanel);
    }

    private void settingsAction() {
        // Both the receptor and the ligand table are required. Without them, only a log entry is
        // written and no panel opens.
        if (m_inData == null || m_inData[0] == null || m_inData[1] == null) {
            String msg = "Input is required to open the settings";
            logger.error(msg);
            return;
        }
        // write the selected columns to files

        File recFile = null;
        String recColumnName;
        if (m_inData != null && m_inData[0] != null) {
            // With no column selected, the cast yields null and getName throws. That exception
            // reaches the thread's catch in actionPerformed, which shows an error dialog.
            recColumnName = ((DataColumnSpec) components.m_inputColumn.getSelectedItem()).getName();
            try {
                // A failure here is only printed, leaving recFile null, and the check before the
                // .inp paths stops the action.
                recFile = NodeUtils.prepareFileFromColumn(m_inData[0], m_jobname + "_recep", recColumnName,
                        CovalentDockingNodeModel.m_allowedReceptorInputTypes, m_tempDir, logger);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        File ligFile = null;
        String ligColumnName;
        if (m_inData != null && m_inData[1] != null) {
            ligColumnName = ((DataColumnSpec) m_ligandColumnComboBox.getSelectedItem()).getName();
            try {
                ligFile = NodeUtils.prepareFileFromColumn(m_inData[1], m_jobname + "_ligs", ligColumnName,
                        CovalentDockingNodeModel.m_allowedLigandInputTypes, m_tempDir, logger);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (recFile == null || ligFile == null) {
            logger.error("Could not write the selected input columns to files; the settings cannot be opened");
            return;
        }
        // All four paths start with the job name, so the prefix cleanup in onClose also removes
        // them.
        File inpFile = new File(m_tempDir, m_jobname + ".inp");
        File refLigFile = new File(m_tempDir, m_jobname + "_reflig.maegz");
        File consFile = new File(m_tempDir, m_jobname + ".cons");
        File consAtomsFile = new File(m_tempDir, m_jobname + ".cons_atoms");
        // This restores the data saved from an earlier session into files before the panel starts.
        // A write failure only logs a warning, and the panel still opens.
        if (!m_inpFile.isEmpty()) {
            try {
                CovalentDockingNodeModel.prepareInpFile(inpFile, m_inpFile, recFile, ligFile, refLigFile, m_refLigand,
                        consFile, m_consData, consAtomsFile, m_consAtomsData, logger);
            } catch (Exception e) {
                logger.warn("Error in writing .inp file:" + e.getMessage());
            }
        }
        // The ligand file is passed first and the receptor second.
        List<String> inputFiles = Arrays.asList(ligFile.getAbsolutePath(), recFile.getAbsolutePath());

        try {
            PythonUtils.showPythonPanel("COVALENT_DOCKING", m_jobname, inputFiles);
            File cmdFile = new File(m_tempDir, m_jobname + ".sh");
            // Each output is read only if the panel produced it. A missing file keeps the previous
            // value, so closing the panel without writing anything preserves the old settings.
            if (cmdFile.exists()) {
                m_commandArgs = MAEFileUtils.readFileIntoString(cmdFile).trim();
            } else {
                logger.debug("The command file '" + cmdFile + "' does not exist.");
            }
            if (inpFile.exists()) {
                m_inpFile = MAEFileUtils.readFileIntoBase64String(inpFile);
            } else {
                logger.debug("The .inp file '" + inpFile + "' does not exist.");
            }
            if (refLigFile.exists()) {
                m_refLigand = MAEFileUtils.readFileIntoByteArray(refLigFile);
            } else {
                logger.debug("The _reflig.maegz file '" + refLigFile + "' does not exist.");
            }
            if (consFile.exists()) {
                m_consData = MAEFileUtils.readFileIntoBase64String(consFile);
            } else {
                logger.debug("The constraints file '" + consFile + "' does not exist.");
            }
            if (consAtomsFile.exists()) {
                m_consAtomsData = MAEFileUtils.readFileIntoBase64String(consAtomsFile);
            } else {
                logger.debug("The constraints atom file '" + consAtomsFile + "' does not exist.");
            }
        } catch (Exception iex) {
            logger.error("Python panel failed: " + iex.getMessage(), iex);
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
                    "Python panel failed: " + iex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
        }

    }

    /** {@inheritDoc}
     * @see org.knime.core.node.NodeDialogPane#onClose() */
    public void onClose() {
        // m_tempDir is null until loadSettingsFrom succeeds, so there is nothing to clear before
        // then. Files stay while the panel runs.
        if (m_tempDir != null && (m_panelThread == null || !m_panelThread.isAlive())) {
            // Every file in the temporary directory whose name begins with the job name is
            // removed. Their contents have already been copied into fields by settingsAction.
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
        }
    }
    
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
        try { 
            super.loadSettingsFrom(settings, specs);
            // Fallback used when the ligand column key is absent, for example for a node that was
            // never configured.
            String ligandColumn = "** Unknown column **";
            try {
                ligandColumn = settings.getString(CovalentDockingNodeModel.CFG_LIGAND_COLUMN_NAME);
            } catch (Exception ex) {
                // use default value
            }
            SchrodDialogComponents.validateInput(m_ligandColumnComboBox, ligandColumn, specs[1], CovalentDockingNodeModel.m_allowedLigandInputTypes);
            // A run of the settings action started before this line has executed would use a null
            // job name in its file names.
            m_jobname = CovalentDockingNodeModel.getJobName(CovalentDockingNodeModel.nodeName + "_");
            // Each getString without a default throws InvalidSettingsException when the key is
            // missing. The catch below turns that into NotConfigurableException, so the dialog
            // cannot open.
            m_inpFile = settings.getString("inp_file");
            m_consData = settings.getString("constraints");
            m_consAtomsData = settings.getString("constraints_atoms");
            m_refLigand = settings.getByteArray("reference_ligand");
            m_commandArgs = settings.getString("command_args");
            m_nprocs.setText(settings.getString("nprocs"));
            m_njobs.setText(settings.getString("njobs"));

            // The dialog cannot open without the Python service directory, because every file
            // exchanged with the panel lives there.
            if (!PythonService.location.exists()) {
                throw new NotConfigurableException("Python service temporary directory does not exist: '"
                        + PythonService.location + "'");
            }
            // This is set last, only after all settings loaded. Until then onClose has no
            // directory to clean.
            m_tempDir = PythonService.location;


        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        // While the panel thread is alive, the fields below may still be overwritten, so saving
        // now could store incomplete data.
        if (m_panelThread != null && m_panelThread.isAlive()) {
            throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
        }
        super.saveSettingsTo(settings);
        try {
            // With no ligand column selected, the key is simply not written, and the next load
            // falls back to the unknown-column placeholder.
            settings.addString(CovalentDockingNodeModel.CFG_LIGAND_COLUMN_NAME,
                    ((DataColumnSpec) m_ligandColumnComboBox.getSelectedItem()).getName());
        } catch (Exception ex) {
            // column not selected
        }
        settings.addString("inp_file", m_inpFile);
        settings.addString("constraints", m_consData);
        settings.addString("constraints_atoms", m_consAtomsData);
        settings.addByteArray("reference_ligand", m_refLigand);
        settings.addString("command_args", m_commandArgs);
        settings.addString("nprocs", m_nprocs.getText());
        settings.addString("njobs", m_njobs.getText());
    }

}
