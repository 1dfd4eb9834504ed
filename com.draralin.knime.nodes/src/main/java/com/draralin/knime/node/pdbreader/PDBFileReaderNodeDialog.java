/*
 * Specialises the shared multi-structure reader dialog for PDB files, limiting accepted extensions
 * and chooser filters to the PDB list and keeping its own file history. The settings passed in at
 * load time are retained so that saving starts from a copy of them, and the parent then writes its
 * own values over that copy.
 */
package com.draralin.knime.node.pdbreader;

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

class PDBFileReaderNodeDialog extends MultiStructureReaderDialog {

	/**
	 * The class name serves as a file-history key kept apart from other reader dialogs.
	 */
	private static final String FILE_HISTORY_ID = PDBFileReaderNodeDialog.class.getName();

	PDBFileReaderNodeDialog() {
		super();
		logger = NodeLogger.getLogger(PDBFileReaderNodeDialog.class);
    	setAllowedExtensions(ReaderUtils.PDB_FILTERS);
		setHistoryId(FILE_HISTORY_ID);
	}

	/**
	 * Adds one chooser filter labelled "Pdb", built from the same extension list passed to
	 * setAllowedExtensions.
	 */
	@Override
	protected void addFileFilters(JFileChooser chooser) {
		// Filter for PDB file names
        chooser.addChoosableFileFilter(new SKFileFilter(ReaderUtils.PDB_FILTERS.toArray(new String[0]),
                        "Pdb"));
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
	protected void saveSettingsTo(final NodeSettingsWO settings)
	        throws InvalidSettingsException {
		// Copied before the parent writes, so the parent's values win for any key both contain.
		if (_settings != null) {
			_settings.copyTo(settings);
		}
		super.saveSettingsTo(settings);
	}
}
