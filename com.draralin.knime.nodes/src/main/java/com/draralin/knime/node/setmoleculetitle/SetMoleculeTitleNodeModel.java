/*
 * Replaces one molecule column, in Maestro, Sdf or Mol2 form, with a copy whose title comes from a
 * string column in the same row. configure checks both column names against the input spec and
 * caches their indices, and getCell reads those indices. This means configure must run before
 * execute. Both configure and execute build the same column rearranger. It swaps the molecule
 * column in place through a single-cell factory that is handed this model and the column's spec,
 * and getCell produces each replacement cell. Settings store both column names plus the plugin
 * version.
 */
package com.draralin.knime.node.setmoleculetitle;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodSingleCellFactory;
import com.draralin.workbench.ui.DraralinUIPlugin;

import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.container.CellFactory;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class SetMoleculeTitleNodeModel extends SchroNodeModel
{

    /**
     * Set to this in the constructor and handed to the cell factory in createColumnRearranger.
     */
    SetMoleculeTitleNodeModel thisObj  = null;

    static String             nodeName = "SetMoleculeTitle";

    /**
     * Type names accepted for the molecule column. The dialog's input chooser uses the same list.
     */
    static String[]           m_allowedInputTypes = {
            "Maestro", "Sdf", "Mol2"         };

    /**
     * Only string columns may supply the title.
     */
    static String[]           m_allowedTitleTypes = {
            "String"         };

    final static int          m_numInports = 1;

    final static int          m_numOutports = 1;

    final static int          inPort       = 0;

    final static int          outPort      = 0;

    /**
     * Names start empty and indices start at 0. Loaded settings restore the names, and configure
     * resets both names and indices.
     */
    String                    m_columnName = "";

    int                       m_columnIndex = 0;

    /**
     * Settings key shared with the dialog, so both read and write the title column under the same
     * name.
     */
    static String             CFG_MOLECULE_TITLE_COLUMN =
                                  "molecule_title_column";

    String                    m_titleColumnName = "";

    int                       m_titleColumnIndex = 0;

    /**
     * Constructor for the node model.
     */
    protected SetMoleculeTitleNodeModel(final int numViews)
    {
        super(m_numInports, m_numOutports, numViews);
        thisObj = this;
        logger = NodeLogger.getLogger(SetMoleculeTitleNodeModel.class);

    }

    /**
     * This is our heavy lifting method. We take the latest configuration
     * parameters and update the output table accordingly.
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception
    {
        // Built from the real input spec, so every other column passes through unchanged.
        ColumnRearranger rearranger =
                createColumnRearranger(inData[0].getDataTableSpec());
        BufferedDataTable outputBT =
                exec.createColumnRearrangeTable(inData[0], rearranger, exec);

        return new BufferedDataTable[] {
                outputBT };
    }

    protected void reset()
    {
    }

    public DataCell getCell(final DataRow row, final String newColName)
    {
        DataCell cell = row.getCell(m_columnIndex);
        DataType type = cell.getType();

        // A missing molecule cell is returned as it is, before the title cell is read.
        if (cell.isMissing()) {
            return cell;
        }

        // The title is the text that the title cell's toString gives.
        String moleculeTitle = row.getCell(m_titleColumnIndex).toString();

        // Stays a missing cell when the molecule type matches none of the three branches below.
        DataCell modifiedCell = DataType.getMissingCell();
        // Maestro titles keep the full string, newlines included. Only the Sdf and Mol2 branches
        // shorten it.
        if (type.isCompatible(MaestroValue.class)) {
            MaestroValue cellValue = (MaestroValue) cell;
            String modifiedCellValue =
                    MAEFileUtils.setKeyStringWithType(MaestroCell.TYPE,
                            cellValue.getMaestroValue(), moleculeTitle);
            modifiedCell =
                    MAEFileUtils.createInstanceWithType(type,
                            modifiedCellValue, null, logger);
        }

        else if (type.isCompatible(SdfValue.class)) {
            // The title is cut at the first newline, so "Aspirin\nbatch 2" becomes "Aspirin". A
            // string with no newline is used whole.
            if (moleculeTitle.indexOf(MAEFileUtils.newline) >= 0) {
                moleculeTitle = moleculeTitle.substring(0,
                        moleculeTitle.indexOf(MAEFileUtils.newline)); // get everything before
            } // first newline
            // character
            SdfValue cellValue = (SdfValue) cell;
            String modifiedCellValue =
                    MAEFileUtils.setTitleForSdf(cellValue.getSdfValue(),
                            moleculeTitle);
            modifiedCell = MAEFileUtils.createSdfInstance(modifiedCellValue);
        }

        else if (type.isCompatible(Mol2Value.class)) {
            // Same first-line cut as in the Sdf branch.
            if (moleculeTitle.indexOf(MAEFileUtils.newline) >= 0) {
                moleculeTitle = moleculeTitle.substring(0,
                        moleculeTitle.indexOf(MAEFileUtils.newline)); // get everything before
            } // first newline
            // character
            Mol2Value cellValue = (Mol2Value) cell;
            String modifiedCellValue =
                    MAEFileUtils.setTitleForMol2(cellValue.getMol2Value(),
                            moleculeTitle);
            modifiedCell =
                    MAEFileUtils.createMol2Instance(modifiedCellValue);

        }

        return modifiedCell;
    }

    /**
     * Creates the column rearranger being the output definition for the new
     * columns.
     * 
     * @param inSpec the current input table specifications
     * @return the column rearranger
     */
    private ColumnRearranger createColumnRearranger(final DataTableSpec inSpec)
    {

        ColumnRearranger rearranger = new ColumnRearranger(inSpec);

        // The replacement column reuses the input column's spec, so its name and type stay the
        // same.
        DataColumnSpec newColSpec = inSpec.getColumnSpec(m_columnIndex);

        CellFactory factory = new SchrodSingleCellFactory(thisObj
                , newColSpec);
        // The column is replaced by name, so m_columnName must already match a column of inSpec.
        rearranger.replace(factory, m_columnName);
        return rearranger;

    }

    /**
     * {@inheritDoc}
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException
    {

        // validateSpecs returns the name to use, based on the stored name and the allowed types.
        // The index is then looked up from that returned name.
        m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
        m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);

        // Same check for the title column, limited to string columns.
        m_titleColumnName = validateSpecs(inSpecs[0], m_titleColumnName, m_allowedTitleTypes);
        m_titleColumnIndex = inSpecs[0].findColumnIndex(m_titleColumnName);

        ColumnRearranger rearranger = createColumnRearranger(inSpecs[0]);

        DataTableSpec result = rearranger.createSpec();
        return new DataTableSpec[] {
                result };
    }

    protected void saveSettingsTo(final NodeSettingsWO settings)
    {
        settings.addString("column_name", m_columnName);

        settings.addString(CFG_MOLECULE_TITLE_COLUMN, m_titleColumnName);
        // The plugin version is written with every save. On load, the settings are passed to
        // printPluginVersion.
        settings.addString("draralin_plugin_version",
                DraralinUIPlugin.draralinPluginVersion);
    }

    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException
    {
        printPluginVersion(settings);

        try {
            // Each key is read in its own try block, so a missing key keeps the previous value
            // instead of failing the whole load.
            m_columnName = settings.getString("column_name");
        }
        catch (Exception e) {
        }

        try {
            m_titleColumnName = settings.getString(CFG_MOLECULE_TITLE_COLUMN);
        }
        catch (Exception e) {
        }

    }

    /**
     * Accepts any settings here. The column names are only checked in configure.
     */
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException
    {
    }

}
