/*
 * Builds the node's output table in one of two modes. In LiveDesign mode it reads column names and
 * types from input_specs.json, checks them against the reference input table, and turns each
 * record of a configured Sdf file into a row. Otherwise it passes the input table through and
 * rewrites only its Maestro columns through a ColumnRearranger whose factory calls back into
 * getCells. Both paths record, per column index in m_ctProperties, the CT property names found in
 * Maestro cells. replaceColumnSpecs then renames columns, attaches those names as column
 * properties and pushes a protocol_type flow variable. configure must succeed before execute in
 * LiveDesign mode, because it sets the Sdf file that execute reads.
 */
package com.draralin.knime.node.ldinput;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.LiveDesignUtils;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodMultiCellFactory;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.knime.chem.types.SdfCell;
import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.container.CellFactory;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.Pair;

/**
 * The LDInput node model.
 */
public class LDInputNodeModel extends SchroNodeModel {

    // Node specific constants
    static final String NODE_NAME = "LDInput"; //$NON-NLS-1$
    static final int NUM_INPORTS = 1;
    static final int NUM_OUTPORTS = 1;
    /**
     * Index of the single input port and of the single output port.
     */
    static final int IN_PORT = 0, OUT_PORT = 0;

    static final String[] ALLOWED_INTYPES = new String[] {
            "Sdf" //$NON-NLS-1$
    };
    static final String[] ALLOWED_OUTTYPES = new String[] {
    };

    // Settings constants
    static final String CFG_LR_SDF_FILE = "lr_sdf_file"; //$NON-NLS-1$
    /**
     * Relative default path, so java.io.File resolves it against the process working directory;
     * configure turns it into m_lrSdfFile.
     */
    private String m_lrSdfFilePath = "added_columns.sdf"; //$NON-NLS-1$
    /**
     * Set only by configure in LiveDesign mode; execute's LiveDesign branch opens it, so it stays
     * null unless configure ran in that mode.
     */
    private File m_lrSdfFile = null;

    public static final String CFG_CHECK_COLUMN_EXISTENCE = "check_column_existence"; //$NON-NLS-1$
    /**
     * Gates the column-count check in validateLRSpecs; when the LiveReport has too few columns,
     * rejecting takes precedence over inserting.
     */
    boolean m_checkColumnExistence = true;

    public static final String CFG_REJECT_IF_COLUMN_MISSING = "reject_if_column_missing"; //$NON-NLS-1$
    boolean m_rejectIfMissing = false;

    public static final String CFG_INSERT_MISSING_COLUMNS = "insert_missing_columns"; //$NON-NLS-1$
    boolean m_insertMissingColumns = true;

    public static final String CFG_CHECK_DATA_TYPE = "check_data_type"; //$NON-NLS-1$
    /**
     * Gates the per-position type comparison in validateLRSpecs, where rejecting takes precedence
     * over converting; conversion of Sdf properties in execute also requires this flag.
     */
    boolean m_checkDataType = true;

    public static final String CFG_REJECT_IF_DIFFERENT = "reject_if_different"; //$NON-NLS-1$
    boolean m_rejectIfDifferent = false;

    public static final String CFG_TRY_TO_CONVERT = "try_to_convert"; //$NON-NLS-1$
    boolean m_tryToConvert = true;

    /**
     * Relative file name, read from the working directory by readLRSpecs.
     */
    public static final String INPUT_SPECS = "input_specs.json"; //$NON-NLS-1$
    public static final String COLUMN_NAME = "name"; //$NON-NLS-1$
    public static final String ORIG_COLUMN_NAME = "orig_name"; //$NON-NLS-1$
    public static final String COLUMN_TYPE = "value_type"; //$NON-NLS-1$
    public static final String MOLECULE_COLUMN = "Molecule"; //$NON-NLS-1$
    public static final String MOLECULE_NAME_COLUMN = "Molecule name"; //$NON-NLS-1$
    public static final String ID_COLUMN = "ID"; //$NON-NLS-1$

    /**
     * Tested by exact name in configure, validateLRSpecs and replaceColumnSpecs; "Corporate ID" is
     * also the name the other two are normalized to.
     */
    public static final List<String> RESERVED_ID_COLUMNS = Arrays.asList(new String[] { "Corporate ID", MOLECULE_NAME_COLUMN, ID_COLUMN });

    /**
     * Prefix for renamed and appended columns, giving names such as column1, column2.
     */
    public static final String OUTPUT_COLUMN_PREFIX = "column"; //$NON-NLS-1$

    /**
     * Maps an output column index to the union of CT property names seen in that column's Maestro
     * cells across all rows; cleared per execution, filled by extractCtProperties, read by
     * replaceColumnSpecs.
     */
    Map<Integer,HashSet<String>> m_ctProperties;

    /**
     * Flow variable whose mere presence forces LiveDesign mode even when a display is available;
     * its value is never read.
     */
    static final String EXECUTE_IN_LD = "EXECUTE_IN_LD"; //$NON-NLS-1$

    /**
     * Constructor for the node model.
     */
    protected LDInputNodeModel(int numViews) {
        super(createPorts(NUM_INPORTS, new int[] {2}),
                createPorts(NUM_OUTPORTS, new int[0]),
                numViews);
        m_nodeName = NODE_NAME;
        m_ctProperties = new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(BufferedDataTable[] inData) throws Exception {

        BufferedDataContainer bdc = null;
        BufferedDataTable bdt = null;
        DataTableSpec inSpecs = inData[IN_PORT].getDataTableSpec();
        // Clearing keeps property names from a previous execution out of this run's column specs.
        m_ctProperties.clear();
        if (executeInLiveDesign()) {
            // LD mode
            List<Pair<String,DataType>> lrColumns = readLRSpecs();
            // May throw InvalidSettingsException, which aborts execution before any output
            // container is created.
            List<Pair<String,DataType>> outColumns = validateLRSpecs(inSpecs, lrColumns);

            // output table structure for LD mode - a Compound Structure column for Sdf
            // and subsequent columns based on property columns configured - not based on reference input table
            List<Pair<String,DataType>> allColumns = new ArrayList<>();
            // The structure column is added only if the reference input has one; the same test
            // below keeps each row's cells aligned with this spec.
            if (hasSdfColumn(inSpecs)) {
                allColumns.add(Pair.create("Compound Structure", SdfCell.TYPE));
            }
            allColumns.addAll(outColumns);
            // Every row added later must supply cells in exactly this column order.
            bdc = m_exec.createDataContainer(NodeUtils.createTableSpecs(allColumns));

            // Read the Sdf file provided for the LiveDesign execution
            BufferedReader sdfReader = new BufferedReader(new FileReader(m_lrSdfFile));
            try {

            // Build one output row per Sdf record
            Iterator sdfIterator = MAEFileUtils.parseBufferReaderForSDFIterator(m_exec, sdfReader, true, true, 1, 10000);
            // Row keys are Row0, Row1, and so on, in Sdf record order.
            int rowIdx = 0;
            while (sdfIterator.hasNext()) {
                List<DataCell> cells = new ArrayList<>();
                SdfValue sdfCell = (SdfValue)MAEFileUtils.createSdfInstance(sdfIterator.next().toString());
                if (hasSdfColumn(inSpecs)) {
                    cells.add((DataCell)sdfCell);
                }
                // Conversion happens only when type checking and converting are both enabled;
                // rejecting would already have thrown in validateLRSpecs.
                boolean tryConversion = m_checkDataType && m_tryToConvert;
                cells.addAll(MAEFileUtils.getPropertiesAsCells(sdfCell, outColumns, tryConversion));

                // Positions in cells match output column positions, so this index keys
                // m_ctProperties and is matched again in replaceColumnSpecs.
                int columnIdx = 0;
                for (DataCell cell : cells) {
                    if (cell.getType().equals(MaestroCell.TYPE)) {
                        cell = updateMaestroCellWithMoleculeIndex(cell);
                        // List.set makes no structural change, so replacing the element during the
                        // for-each does not break the iteration.
                        cells.set(columnIdx, cell);
                        // Parse CT in ct columns and save them to the Set
                        extractCtProperties((MaestroValue)cell, columnIdx);
                    }
                    ++columnIdx;
                }

                DefaultRow row=new DefaultRow(String.format("Row%d", rowIdx++), cells);
                bdc.addRowToTable(row);
            }
            } finally {
                // Runs even if parsing or row building throws, so the file handle is always
                // released.
                sdfReader.close();
            }
            // The container must be closed before getTable can return the table.
            bdc.close();
            bdt = bdc.getTable();
            setWarningMessage("Output is created based on the input Sdf file provided in a batch execution");
        }
        else {
            // Non-LiveDesign mode
            ColumnRearranger rearranger = createColumnRearranger(inData[IN_PORT].getDataTableSpec());
            // Rows are kept as they are; only Maestro columns are replaced, at their original
            // positions.
            bdt = m_exec.createColumnRearrangeTable(inData[IN_PORT], rearranger, m_exec);
        }

        // Both modes pass through the same renaming, CT-property and protocol-type step.
        return new BufferedDataTable[]{replaceColumnSpecs(bdt)};
    }

    /**
     * Returns false only when a display is available and EXECUTE_IN_LD is absent; a headless run
     * is always treated as LiveDesign.
     */
    private boolean executeInLiveDesign() {
        /*
         *  LiveDesign mode when running headless or when the EXECUTE_IN_LD flow variable is set.
         */
        if (!GraphicsEnvironment.isHeadless() && !getFlowVariables().containsKey(EXECUTE_IN_LD)) {
            return false;
        }

        return true;
    }

    private boolean hasSdfColumn(DataTableSpec specs) {
        // Find SdfValue or an adapter (i.e. SdfCell or MolCell)
        return specs.containsCompatibleType(SdfValue.class);
    }

    /**
     * Pushes COMPOUND_STRUCTURE only for exactly two columns, one adaptable to SdfValue and one
     * whose type is StringCell.TYPE. For example, [Compound Structure: Sdf, Corporate ID: String]
     * gives COMPOUND_STRUCTURE, while any three-column table gives COLUMN_INPUT.
     */
    private void createProtocolTypeFV(DataTableSpec dts) {
        int numColumns = dts.getNumColumns();
        boolean hasSdfCol = false;
        boolean hasStringCol = false;
        boolean compoundStructureProtocol = false;
        if (numColumns == 2) {
            for (int columnIdx = 0; columnIdx < numColumns; columnIdx++ ) {
                DataColumnSpec dcs = dts.getColumnSpec(columnIdx);
                DataType columnType = dcs.getType();
                /*
                 *  Lets make it more generic to allow all adaptable types that are adaptable as SdfValue
                 */
                if (columnType.isAdaptable(SdfValue.class) ) {
                    hasSdfCol = true;
                } else if (columnType == StringCell.TYPE) {
                    hasStringCol = true;
                }
            }
            if (hasSdfCol && hasStringCol) {
                // Compound structure input protocol
                compoundStructureProtocol = true;
            }
        }

        String protocolType = compoundStructureProtocol ? LiveDesignUtils.ProtocolType.COMPOUND_STRUCTURE.value() : LiveDesignUtils.ProtocolType.COLUMN_INPUT.value();
        pushFlowVariableString("protocol_type", protocolType);
    }

    /**
     * Renaming happens only outside LiveDesign mode. For example, [Molecule: Sdf, ID: String,
     * pIC50: Double, logP: Double] becomes Compound Structure, Corporate ID, column1, column2. If
     * "Corporate ID" already exists, the other reserved names keep their own names.
     */
    private BufferedDataTable replaceColumnSpecs(BufferedDataTable bdt) {
        DataTableSpec inDts = bdt.getDataTableSpec();
        DataColumnSpec[] newSpecs = new DataColumnSpec[inDts.getNumColumns()];
        // Numbering of renamed columns starts at 1
        int renamedColIdx = 1;
        boolean corporateIdNamed = inDts.containsName("Corporate ID");
        for (int columnIdx = 0; columnIdx < inDts.getNumColumns(); columnIdx++) {
            DataColumnSpec dcs = inDts.getColumnSpec(columnIdx);
            DataType columnType = dcs.getType();
            String columnName = dcs.getName();
            if (!executeInLiveDesign()) {
                /*
                 *  Do not break Linear LiveDesign Workflows.
                 *  In LinearLD workflows, we need them to keep same format and column number.
                 */
                if (columnType.isAdaptable(SdfValue.class) ) {
                    // Lets make it more generic to allow all adaptable types that are adaptable as SdfValue
                    columnName = "Compound Structure";
                } else if (RESERVED_ID_COLUMNS.contains(columnName)) {
                    // The first reserved ID name is normalized to "Corporate ID" unless that name already exists.
                    if (!corporateIdNamed) {
                        columnName = "Corporate ID";
                        corporateIdNamed = true;
                    }
                } else if (!RESERVED_ID_COLUMNS.contains(columnName)) {
                    columnName = String.format("%s%d", OUTPUT_COLUMN_PREFIX, renamedColIdx++);
                }
            }

            DataColumnSpecCreator dcsc = new DataColumnSpecCreator(columnName, columnType);
            // Only columns that held Maestro cells have an entry; other columns keep their
            // properties unchanged.
            if (m_ctProperties.containsKey(columnIdx)) {
                DataColumnProperties dcp = dcs.getProperties();
                Map<String, String> newProperties = new HashMap<String, String>();
                // Set "# atoms" and "# bonds" as required properties
                newProperties.put("ct_fields", String.join("\t", m_ctProperties.get(columnIdx)) + "\t# atoms\t# bonds");
                // cloneAndOverwrite keeps any other existing column properties and replaces only
                // ct_fields.
                dcsc.setProperties(dcp.cloneAndOverwrite(newProperties));
                newSpecs[columnIdx] = dcsc.createSpec();
            }
            newSpecs[columnIdx] = dcsc.createSpec();
        }

        DataTableSpec dts = new  DataTableSpec(newSpecs);

        // Create convenience flow var telling which protocol type is intended
        createProtocolTypeFV(dts);
        // Only names and properties change, so column count and types still match the data, as a
        // spec-replacer table requires.
        return m_exec.createSpecReplacerTable(bdt, dts);
    }

    /**
     * Always returns "Corporate ID" as a String column first, followed by one pair per entry of
     * the JSON "columns" array, built from its "name" and "value_type" fields. Without
     * input_specs.json, only that ID column is returned.
     */
    private List<Pair<String, DataType>> readLRSpecs() throws FileNotFoundException {
        /*
         * Read in input columns with their value types from json file.
         */
        List<Pair<String,DataType>> lrColumns = new ArrayList<>();
        // 'Corporate ID' is always the first column.
        lrColumns.add(Pair.create("Corporate ID", StringCell.TYPE));

        File specsFile = new File(INPUT_SPECS);
        if (!specsFile.isFile()) {
            // Could be a compound structure input protocol
            logger.infoWithFormat("%s file not found. Could be a 'Compound structure input' protocol", INPUT_SPECS);
            return lrColumns;
        }

        String specs = MAEFileUtils.readFileIntoString(specsFile);
        JSONObject jsonSpecs = new JSONObject(specs);

        // Construct columns <Pair<column_name, column_type>
        JSONArray columns = jsonSpecs.getJSONArray("columns");
        for (int idx=0; idx < columns.length(); idx++) {
            JSONObject column = columns.getJSONObject(idx);
            String name = column.getString(COLUMN_NAME);
            // The LiveReport type string is mapped to a KNIME type through
            // LiveDesignUtils.LR_COLTYPE_TO_DATATYPE.
            DataType dType = LiveDesignUtils.LR_COLTYPE_TO_DATATYPE.get(column.getString(COLUMN_TYPE));
            lrColumns.add(Pair.create(name, dType));
        }

        return lrColumns;
    }

    /**
     * Matches columns by position, not name, after dropping structure and reserved-ID columns from
     * the reference and "Corporate ID" from the LiveReport list. For example, reference [Double,
     * Double, String] against LiveReport [Corporate ID, A: Double, B: Integer] with insert and
     * convert enabled gives [Corporate ID, A: Double, B: Double, column3: String].
     */
    protected List<Pair<String, DataType>> validateLRSpecs(DataTableSpec refSpecs, List<Pair<String, DataType>> lrColumns) throws InvalidSettingsException {
        /*
         * Input columns are named like column1, column2, etc in Linear LD mode (those which come from LiveReport)
         * so, we can not rely on the column name
         * Sdf columns and ID columns are to be excluded.
         */
        List<DataType> refColTypes = new ArrayList<>();
        for (DataColumnSpec dcs : refSpecs) {
            String colName = dcs.getName();
            DataType colType = dcs.getType();
            if (colType.isAdaptable(SdfValue.class) || RESERVED_ID_COLUMNS.contains(colName))
                continue; // Sdf, ID columns excluded.

            refColTypes.add(colType);
        }
        List<DataType> lrColTypes = new ArrayList<>();
        // First column may be ID column, exclude it
        for (Pair<String, DataType> lrCol : lrColumns) {
            String colName = lrCol.getFirst();
            DataType colType = lrCol.getSecond();
            if (colName.equals("Corporate ID"))
                continue;

            lrColTypes.add(colType);
        }

        int refColumnsSize = refColTypes.size();
        int lrColumnsSize = lrColTypes.size();
        // outColumns keeps "Corporate ID" at index 0, which is why indices into it are shifted by
        // one below.
        List<Pair<String, DataType>> outColumns = new ArrayList<>(lrColumns);

        if (m_checkColumnExistence) {
            if (lrColumnsSize < refColumnsSize) {
                if (m_rejectIfMissing) {
                    String message = String.format("Number of columns selected in LiveReport are less than the reference input columns: %d < %d", lrColumnsSize, refColumnsSize);
                    // The warning is set before throwing so the message is also shown on the node.
                    setWarningMessage(message);
                    throw new InvalidSettingsException(message);
                } else if (m_insertMissingColumns) {
                    // Add missing column headings with the types of the remaining reference input columns
                    for (int i = lrColumnsSize; i < refColumnsSize; i++) {
                        // The name number is the 1-based reference position: with 2 LiveReport
                        // columns and 3 reference columns, the appended column is column3.
                        Pair<String, DataType> missingCol = Pair.create(OUTPUT_COLUMN_PREFIX + (i + 1), refColTypes.get(i));
                        outColumns.add(missingCol);
                        logger.infoWithFormat("Appending missing column: %s", missingCol.getFirst());
                    }
                }
            }
        }

        if (m_checkDataType) {
            // Only positions present in both lists are compared; columns appended above already
            // carry the reference type.
            for (int idx=0; idx < Math.min(refColumnsSize, lrColumnsSize); idx++) {
                if (!refColTypes.get(idx).equals(lrColTypes.get(idx))) {
                    if (m_rejectIfDifferent) {
                        String message = String.format("One or more of the column types selected in LiveReport are not the same as the input columns");
                        setWarningMessage(message);
                        throw new InvalidSettingsException(message);
                    } else if (m_tryToConvert) {
                        // Shifted by one because outColumns starts with "Corporate ID", which
                        // readLRSpecs always puts first.
                        int outColumnsIdx = idx + 1;
                        Pair<String, DataType> convertedCol = Pair.create(outColumns.get(outColumnsIdx).getFirst(), refColTypes.get(idx));
                        outColumns.set(outColumnsIdx, convertedCol);
                        logger.infoWithFormat("Converting %s type: %s => %s",
                                outColumns.get(outColumnsIdx).getFirst(),
                                lrColTypes.get(idx).toPrettyString(),
                                refColTypes.get(idx).toPrettyString());
                    }
                }
            }

            return outColumns;
        }

        return outColumns;
    }

    /**
     * Creates the set on first use for each column, then adds every property name from all CTs in
     * the cell. Parsing failures are printed and swallowed, so one unreadable cell only leaves its
     * names out.
     */
    private void extractCtProperties(MaestroValue maeCell, int columnIndex) {
        if (!m_ctProperties.containsKey(columnIndex)) {
            m_ctProperties.put(columnIndex, new HashSet<>());
        }

        try {
            MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(maeCell.getMaestroValue(),
                m_ctProperties.get(columnIndex));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cell unchanged if it is not a Maestro cell or if rewriting its molecule indices
     * throws; otherwise returns a new Maestro cell built from the rewritten text.
     */
    private DataCell updateMaestroCellWithMoleculeIndex(DataCell cell) {
        if (!cell.getType().equals(MaestroCell.TYPE)) {
            return cell;
        }

        DataCell updatedCell = cell;
        try {
            // update molecule index in Maestro cell
            updatedCell = MAEFileUtils.
                createMaestroInstance(MAEFileUtils.
                    addOrUpdateMoleculeIndexInAllCTsInMAEString(
                        ((MaestroValue)updatedCell).getMaestroValue()));
        } catch(Exception e) {
            e.printStackTrace();
        }

        return updatedCell;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataCell[] getCells(DataRow row, List<String> columnNames) {
        List<DataCell> maestroCells = new ArrayList<DataCell>();
        for (int idx = 0; idx < row.getNumCells(); idx++) {
            DataCell cell = row.getCell(idx);
            if (cell.getType().equals(MaestroCell.TYPE)) {
                cell = updateMaestroCellWithMoleculeIndex(cell);
                // Parse CT in ct columns and save them to the Set
                extractCtProperties((MaestroValue)cell, idx);
                maestroCells.add(cell);
            }
        }
        return maestroCells.toArray(new DataCell[0]);
    }

    private ColumnRearranger createColumnRearranger(DataTableSpec inSpec) {
        ColumnRearranger rearranger = new ColumnRearranger(inSpec);
        final List<DataColumnSpec> newSpecs = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // columns to replace
        final List<Integer> colIndices = new ArrayList<>();
        inSpec.forEach(dcs -> {
                if (!dcs.getType().equals(MaestroCell.TYPE)) {
                    return;
                }
                // Column names are unique within a DataTableSpec, so lookup by name gives this
                // column's own position.
                int colIndex = inSpec.findColumnIndex(dcs.getName());
                colIndices.add(colIndex);
                newSpecs.add(dcs);
                names.add(dcs.getName());
            }
        );

        // Modify MaestroCell value with molecule index
        CellFactory factory = new SchrodMultiCellFactory(this, newSpecs.toArray(new DataColumnSpec[0]), names);
        rearranger.replace(factory, colIndices.stream().mapToInt(Integer::intValue).toArray());
        return rearranger;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // Outside LiveDesign mode the input must contain a reserved ID column. In LiveDesign mode
        // the Sdf path must be non-empty and name an existing file, and it is stored for execute.
        // Returning null announces no output spec before execution.
        if (!executeInLiveDesign()) {
            // Non-LiveDesign mode - check the input table
            boolean found = false;
            // At least one reserved ID column is required
            for (DataColumnSpec dcs : inSpecs[IN_PORT]) {
                String colName = dcs.getName();
                if (RESERVED_ID_COLUMNS.contains(colName)) {
                    // Reserved column name found - OK, pass node configuration
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new InvalidSettingsException(String.format("One of the following columns must be present in input table: %s", String.join(",", RESERVED_ID_COLUMNS)));
            }
        }
        else {
            // LiveDesign mode - check the Sdf file
            if (m_lrSdfFilePath.isEmpty()) {
                throw new InvalidSettingsException("No Sdf file specified");
            }

            m_lrSdfFile = new File(m_lrSdfFilePath);
            if (!m_lrSdfFile.isFile()) {
                throw new InvalidSettingsException("Invalid Sdf file specified: "+m_lrSdfFile.getAbsolutePath());
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) {
        settings.addString(CFG_LR_SDF_FILE, m_lrSdfFilePath);
        // The plugin version is written for reference only; loadValidatedSettingsFrom passes the
        // settings to printPluginVersion and does not assign it.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
        settings.addBoolean(CFG_CHECK_COLUMN_EXISTENCE, m_checkColumnExistence);
        settings.addBoolean(CFG_REJECT_IF_COLUMN_MISSING, m_rejectIfMissing);
        settings.addBoolean(CFG_INSERT_MISSING_COLUMNS, m_insertMissingColumns);
        settings.addBoolean(CFG_CHECK_DATA_TYPE, m_checkDataType);
        settings.addBoolean(CFG_REJECT_IF_DIFFERENT, m_rejectIfDifferent);
        settings.addBoolean(CFG_TRY_TO_CONVERT, m_tryToConvert);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
        printPluginVersion(settings);
        // The Sdf path is required, and getString throws if the key is absent.
        m_lrSdfFilePath = settings.getString(CFG_LR_SDF_FILE);
        // Each boolean is optional: a missing key is logged at debug level and the field keeps its
        // current value, so settings saved without these keys still load.
        try {
            m_checkColumnExistence = settings.getBoolean(CFG_CHECK_COLUMN_EXISTENCE);
        } catch (InvalidSettingsException iex) {
            logger.debug(iex.getMessage());
        }
        try {
            m_rejectIfMissing = settings.getBoolean(CFG_REJECT_IF_COLUMN_MISSING);
        } catch (InvalidSettingsException iex) {
            logger.debug(iex.getMessage());
        }
        try {
            m_insertMissingColumns = settings.getBoolean(CFG_INSERT_MISSING_COLUMNS);
        } catch (InvalidSettingsException iex) {
            logger.debug(iex.getMessage());
        }
        try {
            m_checkDataType = settings.getBoolean(CFG_CHECK_DATA_TYPE);
        } catch (InvalidSettingsException iex) {
            logger.debug(iex.getMessage());
        }
        try {
            m_rejectIfDifferent = settings.getBoolean(CFG_REJECT_IF_DIFFERENT);
        } catch (InvalidSettingsException iex) {
            logger.debug(iex.getMessage());
        }
        try {
            m_tryToConvert = settings.getBoolean(CFG_TRY_TO_CONVERT);
        } catch (InvalidSettingsException iex) {
            logger.debug(iex.getMessage());
        }
    }
}
