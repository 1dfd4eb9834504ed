package com.draralin.knime.node.fepreader;

import com.draralin.knime.readers.MultiFileReaderDialog;
import com.draralin.knime.readers.ReaderUtils;
import com.draralin.knime.util.SKFileFilter;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * <code>NodeDialog</code> for the custom "FEPReader" Node.
 *
 * Extends the multi-file reader dialog with a checkbox to choose whether trajectories are extracted.
 */
public class FEPReaderNodeDialog extends MultiFileReaderDialog {

    /** History identifier to remember file dialog selections. */
    private static final String FILE_HISTORY_ID = FEPReaderNodeDialog.class.getName();

    // add a checkbox to allow the user to specify whether
    // trajectories should be extracted or not
    protected JCheckBox m_extractTraj;

    /**
     * New pane for configuring the node. Accepts FMP out files and directories.
     */
    FEPReaderNodeDialog() {
        super();
        logger = NodeLogger.getLogger(FEPReaderNodeDialog.class);
        super.setAllowedExtensions(ReaderUtils.FMP_OUT_FILTERS);
        super.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        super.setHistoryId(FILE_HISTORY_ID);
        m_extractTraj = new JCheckBox("Extract trajectories");
        // The checkbox goes into the parent's file panel, so it shows next to the file selection
        // controls.
        super.addFilesPanel.add(m_extractTraj);
    }

    /** {@inheritDoc} */
    @Override
    protected void addFileFilters(final JFileChooser fc) {
        fc.addChoosableFileFilter(new SKFileFilter(ReaderUtils.FMP_OUT_FILTERS.toArray(new String[0]), "FMP Files"));
    }

    /**
     * Holds the last loaded settings so that saving can carry forward keys this dialog does not
     * edit.
     */
    private NodeSettingsRO _settings = null;

    /** {@inheritDoc} */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {
        assert ((settings != null) && (specs != null));

        this._settings = settings;

        boolean exTraj;
        super.loadSettingsFrom(settings, specs);

        try {
            // A missing key only prints the stack trace and leaves the checkbox as it was. This
            // lets settings saved without the flag still open.
            exTraj = settings.getBoolean(FEPReaderNodeModel.CFG_EXTRACT_TRAJ);
            this.m_extractTraj.setSelected(exTraj);
        }
        catch (InvalidSettingsException isex) {
            isex.printStackTrace();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        if (this._settings != null) {
            // The copy comes first so the values written below are set after the loaded ones.
            this._settings.copyTo(settings);
        }

        super.saveSettingsTo(settings);
        // Written after the parent's keys under the same key the model reads in
        // loadValidatedSettingsFrom.
        settings.addBoolean(FEPReaderNodeModel.CFG_EXTRACT_TRAJ, this.m_extractTraj.isSelected());
    }

}
