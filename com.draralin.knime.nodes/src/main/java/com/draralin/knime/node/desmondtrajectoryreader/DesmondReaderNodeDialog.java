/*
 * Gives the Desmond trajectory reader its file-selection dialog, restricted to trajectory
 * extensions. On save it writes the superclass's file-reader settings and adds the older-format
 * file list computed by DesmondReaderNodeModel.saveOlderSettings.
 */
package com.draralin.knime.node.desmondtrajectoryreader;

import com.draralin.knime.readers.MultiFileReaderDialog;
import com.draralin.knime.readers.ReaderUtils;
import com.draralin.knime.util.SKFileFilter;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * Dialog for Desmond Reader Node.
 */
public class DesmondReaderNodeDialog extends MultiFileReaderDialog {
	/**
	 * Using the class name gives this dialog its own list of recently used files.
	 */
	private static final String FILE_HISTORY_ID = DesmondReaderNodeDialog.class.getName();

	DesmondReaderNodeDialog() {
		logger = NodeLogger.getLogger(DesmondReaderNodeDialog.class);
		super.setAllowedExtensions(ReaderUtils.TRAJECTORY_FILTERS);
		super.setHistoryId(FILE_HISTORY_ID);
	}

    // add the extensions to the locations panel
    @Override
    protected void addFileFilters(JFileChooser chooser) {
        chooser.addChoosableFileFilter(new SKFileFilter(ReaderUtils.TRAJECTORY_FILTERS.toArray(new String[0]),
                "Desmond Trajectory"));
    }
    
    // hold onto these in this dialog in addition to the FileReaderSettings
    private NodeSettingsRO _settings = null;

    /**
     * The superclass fills m_frSettings from these same settings, and saveSettingsTo later reads
     * the URLs from it.
     */
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
        assert settings != null && specs != null;
        _settings = settings;
        super.loadSettingsFrom(settings, specs);
    }
    
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings)
            throws InvalidSettingsException {
        // The keys come from the last load, so settings this dialog does not edit are kept when it
        // saves.
        if (_settings != null) {
            // copy all keys we received in loadSettingsFrom over to the settings
            _settings.copyTo(settings);
        }
        super.saveSettingsTo(settings);
        // Each URL is stored without its "-out.cms" suffix, so ".../run1-out.cms" becomes
        // ".../run1". If any URL lacks that suffix, an empty array is written instead.
        List<URL> desmondUrls = m_frSettings.getDataFileLocations();
        if (!desmondUrls.isEmpty()) {
            DesmondReaderNodeModel.saveOlderSettings(settings, desmondUrls);
        } else {
            // An empty list writes an empty "desmond_files" array. loadValidatedSettingsFrom then
            // ignores that array and reads the main settings.
            DesmondReaderNodeModel.saveOlderSettings(settings, new ArrayList());
        }
    }

}
