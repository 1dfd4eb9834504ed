/*
 * Builds the configuration dialog for a multi-file structure reader on top of the shared reader
 * dialog. It adds a load-mode choice and an origin-column checkbox to the files panel, adds an
 * output column name field to the top panel, and registers file chooser filters for each molecule
 * format. A change listener on the load mode keeps the origin-column option off and disabled while
 * the LOAD_ALL_FILES mode is selected. Settings load into these three components before the base
 * dialog's own. On save, the last loaded settings are copied first, so keys this dialog does not
 * write are carried over.
 */
package com.draralin.knime.node.maemultifilereader;

import com.draralin.knime.readers.MultiStructureReaderDialog;
import com.draralin.knime.readers.ReaderUtils;
import com.draralin.knime.util.SKFileFilter;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * Node dialog of the "MAEMultiFileRead" node.
 */
class MAEMultiFileReaderNodeDialog extends MultiStructureReaderDialog {

    /**
     * Holds the selected load mode under the key load_file_into_cell, defaulting to LOAD_EACH_CT;
     * the change listener set up in modifyTopPanel reads it.
     */
    SettingsModelString m_loadFileIntoCellSM;

    private DialogComponentStringSelection m_loadFileIntoCell;

    /**
     * Forced to false and disabled whenever the load mode is LOAD_ALL_FILES.
     */
    SettingsModelBoolean m_addOriginColumnSM;

    private DialogComponentBoolean m_addOriginColumn;

    SettingsModelString m_outputColNameSM;

    private DialogComponentString m_outputColName;

    /**
     * Runs after super() so that the inherited addFilesPanel and topPanel, which modifyTopPanel
     * adds components to, are already initialized.
     */
    MAEMultiFileReaderNodeDialog() {
        super();
        logger = NodeLogger.getLogger(MAEMultiFileReaderNodeDialog.class);
        modifyTopPanel();
        setAllowedExtensions(MAEMultiFileReaderNodeModel.m_allowedExtensions);
        setHistoryId("MAEMultiFileReaderfile");
    }

    /**
     * Adds a combined filter over every allowed extension and selects it as the default, then adds
     * one filter per format, so the chooser opens showing every supported file.
     */
    @Override
    protected void addFileFilters(JFileChooser chooser) {
        SKFileFilter allFilter = new SKFileFilter(MAEMultiFileReaderNodeModel.m_allowedExtensions.toArray(new String[0]),
                "All Molecule Formats");
        allFilter.setExtensionListInDescription(false);
        chooser.addChoosableFileFilter(allFilter);
        chooser.setFileFilter(allFilter);
        chooser.addChoosableFileFilter(new SKFileFilter(ReaderUtils.MAE_FILTERS.toArray(new String[0]), "Maestro"));
        chooser.addChoosableFileFilter(new SKFileFilter(ReaderUtils.PDB_FILTERS.toArray(new String[0]), "PDB"));
        chooser.addChoosableFileFilter(new SKFileFilter(ReaderUtils.MOL2_FILTERS.toArray(new String[0]), "MOL2"));
        chooser.addChoosableFileFilter(new SKFileFilter(ReaderUtils.SDF_FILTERS.toArray(new String[0]), "MDL SD"));
        chooser.addChoosableFileFilter(new SKFileFilter(ReaderUtils.SMILES_FILTERS.toArray(new String[0]), "Smiles"));
        chooser.addChoosableFileFilter(new SKFileFilter(ReaderUtils.CMS_FILTERS.toArray(new String[0]), "Desmond"));
        chooser.addChoosableFileFilter(new SKFileFilter(ReaderUtils.CIF_FILTERS.toArray(new String[0]),
                "Crystallographic Information File"));
    }

    private void modifyTopPanel() {
        String load_cell[] = { MAEMultiFileReaderNodeModel.LOAD_EACH_CT, MAEMultiFileReaderNodeModel.LOAD_EACH_FILE,
                MAEMultiFileReaderNodeModel.LOAD_ALL_FILES };
        m_loadFileIntoCell = new DialogComponentStringSelection(m_loadFileIntoCellSM = new SettingsModelString(
                "load_file_into_cell", MAEMultiFileReaderNodeModel.LOAD_EACH_CT), "", load_cell);
        m_loadFileIntoCell.getComponentPanel().setAlignmentX(Component.LEFT_ALIGNMENT);
        addFilesPanel.add(m_loadFileIntoCell.getComponentPanel());

        m_loadFileIntoCellSM.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
                String current_selection = m_loadFileIntoCellSM.getStringValue();

                // Selecting any other mode only re-enables the checkbox and leaves it unticked, so
                // the user must tick it again.
                if (current_selection.equals(MAEMultiFileReaderNodeModel.LOAD_ALL_FILES)) {
                    m_addOriginColumnSM.setBooleanValue(false); // Can't have
                                                                // origin
                                                                // columns if
                                                                // loading all
                                                                // files
                    m_addOriginColumnSM.setEnabled(false);
                } else {
                    m_addOriginColumnSM.setEnabled(true);
                }
            }
        });

        m_addOriginColumn = new DialogComponentBoolean(m_addOriginColumnSM = new SettingsModelBoolean("add_origin_columns", false),
                "Add origin columns");
        addFilesPanel.add(m_addOriginColumn.getComponentPanel());

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // The output column name defaults to CT; true makes a non-empty value compulsory and 10
        // sets the field width in columns.
        m_outputColName = new DialogComponentString(m_outputColNameSM = new SettingsModelString("output_column_name", "CT"),
                "Output column name:", true, 10);
        panel.add(m_outputColName.getComponentPanel());
        topPanel.add(panel);
    }

    /**
     * Last settings passed to loadSettingsFrom; it stays null until the dialog has loaded once,
     * and in that case saveSettingsTo writes only the component values.
     */
    private NodeSettingsRO _settings = null;

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
        assert settings != null && specs != null;

        // Kept so that saveSettingsTo can carry over keys that none of this dialog's components
        // own.
        _settings = settings;
        m_loadFileIntoCell.loadSettingsFrom(settings, specs);
        m_addOriginColumn.loadSettingsFrom(settings, specs);
        m_outputColName.loadSettingsFrom(settings, specs);
        super.loadSettingsFrom(settings, specs);
    }

    /*
     * Copies the previously loaded settings, then saves this dialog's
     * components and those of the base dialog on top of them
     */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        // The component saves after this copy replace any copied values under the same keys, so
        // edits made in the dialog override the loaded settings.
        if (_settings != null) {
            _settings.copyTo(settings);
        }

        m_loadFileIntoCell.saveSettingsTo(settings);
        m_addOriginColumn.saveSettingsTo(settings);
        m_outputColName.saveSettingsTo(settings);
        super.saveSettingsTo(settings);
    }

}
