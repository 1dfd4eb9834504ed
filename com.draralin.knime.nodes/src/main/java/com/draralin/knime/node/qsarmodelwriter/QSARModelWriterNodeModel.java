/*
 * Writes each QSAR model cell from one chosen column of the single input table into a directory on
 * disk, producing no output table. configure resolves the column name to an index and requires the
 * destination to be an existing directory. execute then reuses that index and directory for every
 * row. Settings carry the column name, the directory and a plugin version tag, and the column name
 * may be absent when loading.
 */
package com.draralin.knime.node.qsarmodelwriter;

import com.draralin.knime.type.qsarmodel.QSARModelValue;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** QSAR model writer node model. Writes each input QSAR model cell to the destination directory. */
public class QSARModelWriterNodeModel extends SchroNodeModel
{

    QSARModelWriterNodeModel thisObj = null;

    static String nodeName = "QSARModelWriter";

    /**
     * Also handed to the dialog, so the dialog and configure accept the same column type.
     */
    public static final String[] m_allowedInputTypes = { "QSARModel" };

    String m_columnName = "";
    int m_columnIndex = 0;
    static final String CFG_DEST_DIRECTORY = "dest_directory";
    String m_destDirectory = "";

    /** Constructor for the node model. */
    protected QSARModelWriterNodeModel() {
        // One input port and no output ports, which is why execute and configure return null.
        super(1, 0);
        thisObj = this;
    }

    /** {@inheritDoc} */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception
    {
        logger.info("Writing QSAR model files to :'" + m_destDirectory + "'");
        // The directory was checked in configure and is not checked again here.
        final File destDir = new File(m_destDirectory);

        final RowIterator ri = inData[0].iterator();
        while (ri.hasNext()) {
            final DataRow dr = ri.next();
            // The column index comes from configure. A missing cell is skipped. An empty
            // write result stops execution, and files already written for earlier rows remain.
            final DataCell cell = dr.getCell(m_columnIndex);
            if (cell.isMissing()) {
                continue;
            }
            ((QSARModelValue) cell).write(destDir).orElseThrow(() -> new Exception("Error in writing the QSAR Model cell to file"));
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected void reset()
    {

    }

    /** {@inheritDoc} */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException
    {

        // The name returned by validateSpecs replaces the stored one, so later saves keep it.
        m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
        // findColumnIndex gives -1 for an absent name; execute uses this index for every row.
        m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);

        // Blank covers null, empty and whitespace-only values such as "  ".
        if (m_destDirectory == null || m_destDirectory.trim().isEmpty()) {
            throw new InvalidSettingsException("Need to set destination directory");
        }
        final File destLoc = new File(m_destDirectory);
        // Existence is checked at configure time, so a missing folder stops the node before
        // execute.
        if (!destLoc.isDirectory()) throw new InvalidSettingsException("Destination directory does not exist");

        return null;

    }

    /** {@inheritDoc} */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
    {
        settings.addString("column_name", m_columnName);
        settings.addString(CFG_DEST_DIRECTORY, m_destDirectory);
        // A version tag is saved with the settings; loading prints it through printPluginVersion.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);

    }

    /** {@inheritDoc} */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException
    {
        printPluginVersion(settings);
        // A missing column_name is ignored and the previous name is kept, whereas a missing
        // directory key below throws.
        try {
            m_columnName = settings.getString("column_name");

        } catch (final Exception e) {
        }
        m_destDirectory = settings.getString(CFG_DEST_DIRECTORY);

    }

    /** {@inheritDoc} */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException
    {

    }

}
