/*
 * Configures the SMILES reader through the shared multi-structure reader dialog, restricted to
 * SMILES file extensions and given its own file history. The settings passed to loadSettingsFrom
 * are kept and copied back in saveSettingsTo before the base dialog writes its own values. Loaded
 * keys the base dialog does not write are therefore passed on unchanged.
 */
package com.draralin.knime.node.smilesreader;

import com.draralin.knime.readers.MultiStructureReaderDialog;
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
 * <code>NodeDialog</code> for the Smiles file reader node.
 * 
 */
class SmilesFileReaderNodeDialog extends MultiStructureReaderDialog {

    private static final String FILE_HISTORY_ID = SmilesFileReaderNodeDialog.class.getName();
    
    SmilesFileReaderNodeDialog() {
        logger = NodeLogger.getLogger(SmilesFileReaderNodeDialog.class);
        setAllowedExtensions(ReaderUtils.SMILES_FILTERS);
        setHistoryId(FILE_HISTORY_ID);
    }

    @Override
    protected void addFileFilters(JFileChooser chooser) {
        chooser.addChoosableFileFilter(new SKFileFilter(ReaderUtils.SMILES_FILTERS.toArray(new String[0]),
                                                        "Smiles"));
    }

    private NodeSettingsRO _settings = null; 
    
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
                                    final DataTableSpec[] specs) throws NotConfigurableException {
        assert (settings != null && specs != null);
        
        _settings = settings;
        super.loadSettingsFrom(settings, specs);
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        // If loadSettingsFrom was never called, only the base dialog's keys are written, and the
        // model's validateSettings fails unless both of its boolean flag keys are present.
        if(_settings != null) {
            _settings.copyTo(settings);
        }
        super.saveSettingsTo(settings); 
    }

}
