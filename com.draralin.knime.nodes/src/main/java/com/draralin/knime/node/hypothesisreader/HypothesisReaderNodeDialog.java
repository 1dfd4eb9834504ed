package com.draralin.knime.node.hypothesisreader;

import com.draralin.knime.readers.MultiFileReaderDialog;
import com.draralin.knime.readers.ReaderUtils;
import com.draralin.knime.util.SKFileFilter;

import javax.swing.JFileChooser;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * <code>NodeDialog</code> for the "HypothesisReader" Node. Lets the user
 * select the Hypothesis files to read.
 * 
 * 
 */
public class HypothesisReaderNodeDialog extends MultiFileReaderDialog {
    /**
     * The class name serves as the history key, so this dialog's list of recent files is kept
     * apart from the lists of other reader dialogs.
     */
    private static final String FILE_HISTORY_ID = HypothesisReaderNodeDialog.class
            .getName();

    HypothesisReaderNodeDialog() {
        super();
        logger = NodeLogger.getLogger(HypothesisReaderNodeDialog.class);
        // Only Hypothesis extensions are accepted. The same list backs the chooser filter added in
        // addFileFilters.
        setAllowedExtensions(ReaderUtils.HYP_FILTERS);
        setHistoryId(FILE_HISTORY_ID);
    }

    @Override
    protected void addFileFilters(JFileChooser chooser) {
        // Schro custom filters
        chooser.addChoosableFileFilter(new SKFileFilter(
                ReaderUtils.HYP_FILTERS.toArray(new String[0]), "Hypothesis"));
    }

    /**
     * Holds the settings last passed to loadSettingsFrom. It stays null until the dialog is first
     * loaded, and then nothing is carried over on save.
     */
    private NodeSettingsRO savedSettings = null;

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
        assert (settings != null && specs != null);
        // call the superclass method to initialize the GUI elements
        savedSettings = settings;
        super.loadSettingsFrom(settings, specs);
    }

    /** {@inheritDoc} */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
        // carry over the previously loaded settings so they are not lost
        if (savedSettings != null) {
            savedSettings.copyTo(settings);
        }
        // This runs after the copy, so values written by the superclass go in on top of the
        // carried-over settings.
        super.saveSettingsTo(settings);
    }
}
