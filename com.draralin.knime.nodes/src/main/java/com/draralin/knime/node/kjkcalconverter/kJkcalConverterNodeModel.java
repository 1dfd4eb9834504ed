/*
 * Converts one numeric column of the single input table between kJ/mol and kcal/mol, replacing
 * that column in place with a Double column. configure resolves the chosen column name to an index
 * and builds the output spec. execute applies the same rearranger to the data, and getCell
 * computes each new value from the stored index and direction. Settings store the column under two
 * keys, and loading falls back from one to the other.
 */
package com.draralin.knime.node.kjkcalconverter;

import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodSingleCellFactory;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.container.CellFactory;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * This is the model implementation of kJkcalConverter. converts the cell value
 * between units
 * 
 * 
 */
public class kJkcalConverterNodeModel extends SchroNodeModel {

    // reference to myself for singleCellFactory
    kJkcalConverterNodeModel thisObj = null;

    static String nodeName = "kJkcalConverter";
    static String[] m_allowedInputTypes = new String[] { "Double", "Integer" };
    static String[] m_allowedOutputTypes = new String[] { "Double" };

    static final int m_numInports = 1;
    static final int m_numOutports = 1;

    static final int inPort = 0;
    static final int outPort = 0;

    /**
     * The column name and index are set together in configure. getCell reads only the index, so
     * configure must have run on the current spec before execution.
     */
    String m_columnName = "";
    int m_columnIndex = 0;

    // conversion types
    static final String CFG_CONVERSION_TYPE = "conversion_type";
    static final String KJ_TO_KCAL = "kJ/mol -> kcal/mol";
    static final String KCAL_TO_KJ = "kcal/mol -> kJ/mol";
    static final List<String> m_converters = Arrays.asList(new String[] { KJ_TO_KCAL, KCAL_TO_KJ });
    /**
     * The direction stays kJ to kcal, dividing by the factor, unless a saved direction is loaded.
     */
    String m_conversionType = KJ_TO_KCAL;

    static final String KJ_COL_SUFFIX = " (kJ/mol)";
    static final String KCAL_COL_SUFFIX = " (kcal/mol)";

    /**
     * Kilojoules per kilocalorie: 1 kcal/mol equals 4.184 kJ/mol.
     */
    static final double KJ_KCAL_FACTOR = 4.184;

    static String CFG_COLUMN_TO_CONVERT = "column_to_convert";
    static String CFG_HAS_KJ = "hasKJ";
    static String CFG_HAS_KCAL = "has_kcal";
    static String CFG_ALL_DOUBLE_COLS = "all_double_cols";

    /**
     * Constructor for the node model.
     */
    protected kJkcalConverterNodeModel(final int numViews) {
        super(m_numInports, m_numOutports, numViews);
        thisObj = this;
        logger = NodeLogger.getLogger(kJkcalConverterNodeModel.class);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {

        // replace the selected column with the converted values
        ColumnRearranger rearranger = createColumnRearranger(inData[inPort].getDataTableSpec());
        BufferedDataTable outputBT = exec.createColumnRearrangeTable(inData[inPort], rearranger, exec);

        return new BufferedDataTable[] { outputBT };
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void reset() {
        // nothing to reset
    }

    @Override
    public DataCell getCell(final DataRow row, final String newColName) {
        // calculate/construct the new cell
        DataCell cell = row.getCell(m_columnIndex);
        // A missing cell is passed through unchanged instead of being converted.
        if (cell.isMissing()) {
            return cell;
        }

        // Integer columns work too, because KNIME integer cells also implement DoubleValue.
        Double inpValue = ((DoubleValue) cell).getDoubleValue();
        Double outValue = 0.0;

        // Any direction other than kJ to kcal multiplies. Example: 41.84 kJ/mol divided by 4.184
        // gives 10.0 kcal/mol, and 10.0 kcal/mol multiplied by 4.184 gives 41.84 kJ/mol.
        if (m_conversionType.equals(KJ_TO_KCAL)) {
            outValue = inpValue / KJ_KCAL_FACTOR;
        } else {
            outValue = inpValue * KJ_KCAL_FACTOR;
        }

        return new DoubleCell(outValue);
    }

    private ColumnRearranger createColumnRearranger(final DataTableSpec inSpec) {
        ColumnRearranger rearranger = new ColumnRearranger(inSpec);

        // create a spec for the new column
        String colSuffix = m_conversionType.equals(KJ_TO_KCAL) ? KCAL_COL_SUFFIX : KJ_COL_SUFFIX;
        // The parentheses of the source unit are escaped, so only that literal suffix is stripped,
        // matched case-insensitively.
        String patternToReplace = m_conversionType.equals(KJ_TO_KCAL) ? " \\(kJ/mol\\)" : " \\(kcal/mol\\)";

        // remove the units from the old column name
        Pattern p = Pattern.compile(patternToReplace, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(m_columnName);
        // Example for kJ to kcal: "Energy (kJ/mol)" becomes "Energy" and then gains " (kcal/mol)",
        // giving "Energy (kcal/mol)". A name without the suffix simply has the target suffix
        // appended.
        String newColName = m.replaceAll("");

        DataColumnSpec newColSpec = new DataColumnSpecCreator(newColName + colSuffix, DoubleCell.TYPE).createSpec();

        // The cell factory is handed this model together with the new Double column spec.
        CellFactory factory = new SchrodSingleCellFactory(thisObj, newColSpec);

        // finally replace the old one with this one
        rearranger.replace(factory, m_columnName);

        return rearranger;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

        // The name returned by validateSpecs replaces the stored one, and the next line looks up
        // that name's index.
        m_columnName = validateSpecs(inSpecs[inPort], m_columnName, m_allowedInputTypes);
        m_columnIndex = inSpecs[inPort].findColumnIndex(m_columnName);

        // a rearranger and create a new output spec.
        ColumnRearranger rearranger = createColumnRearranger(inSpecs[inPort]);
        // The output spec comes from the same kind of rearranger that execute builds, so the
        // declared output matches the produced table.
        DataTableSpec result = rearranger.createSpec();

        return new DataTableSpec[] { result };
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // The column is written under both "column_name" and the column_to_convert key, so either
        // key finds it on load.
        settings.addString("column_name", m_columnName);
        settings.addString(CFG_CONVERSION_TYPE, m_conversionType);

        settings.addString(CFG_COLUMN_TO_CONVERT, m_columnName);
        // The two unit flags and the column list are always saved as false and empty.
        settings.addBoolean(CFG_HAS_KJ, false);
        settings.addBoolean(CFG_HAS_KCAL, false);
        settings.addString(CFG_ALL_DOUBLE_COLS, "");

        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        printPluginVersion(settings);

        // in case the settings from an older version were imported
        try {
            // getString throws when "column_name" is absent, which sends control to the other key.
            // If that key is also absent, its exception leaves the method.
            m_columnName = settings.getString("column_name");
        } catch (Exception excc) {
            m_columnName = settings.getString(CFG_COLUMN_TO_CONVERT);
        }
        try {
            // A missing direction key is ignored, leaving the current direction in place.
            m_conversionType = settings.getString("conversion_type");
        } catch (Exception excc) {
        }
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
    }

}
