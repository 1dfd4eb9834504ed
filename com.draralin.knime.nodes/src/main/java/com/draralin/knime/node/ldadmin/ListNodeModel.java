/*
 * Lists protocols or models for an LD Admin node. configure picks the protocol columns when the
 * first input port has no spec and the model columns otherwise. It then builds the output spec
 * from those columns followed by the base columns. execute calls appendRows once with no row, or
 * once per input row; each call reads a CSV file whose path is the first base cell and turns every
 * line after the header into an output row. configure must run before execute, because it sets the
 * column map, type list and spec that execute reads.
 */
package com.draralin.knime.node.ldadmin;

import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.NodeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;

/**
 * List node model for LD Admin nodes
 */
public class ListNodeModel extends LDAdminNodeModel
{

    /**
     * Passed to the superclass constructor.
     */
    private static int OPTIONAL_PORT_ID = 1;

    private Map<String, DataType> m_columns;

    /**
     * Column types in map order; populateRowCells types each CSV value by its position in this
     * list.
     */
    private List<DataType> m_dataTypes;

    /**
     * Empty until configure replaces it; execute builds its container from this spec.
     */
    private DataTableSpec m_dts = new DataTableSpec();

    static final Map<String, DataType> PROTOCOL_COLUMNS = new LinkedHashMap<>();

    static final Map<String, DataType> MODEL_COLUMNS = new LinkedHashMap<>();

    /**
     * Set to 2 because Description is the third key in both column maps, and LinkedHashMap keeps
     * insertion order.
     */
    static int DESCRIPTION_COLUMN_INDEX;

    static
    {
        PROTOCOL_COLUMNS.put("Name", StringCell.TYPE);
        PROTOCOL_COLUMNS.put("Id", StringCell.TYPE);
        PROTOCOL_COLUMNS.put("Description", TextFileCell.TYPE);
        PROTOCOL_COLUMNS.put("User", StringCell.TYPE);
        PROTOCOL_COLUMNS.put("Projects", StringCell.TYPE);

        MODEL_COLUMNS.put("Name", StringCell.TYPE);
        MODEL_COLUMNS.put("Id", StringCell.TYPE);
        MODEL_COLUMNS.put("Description", TextFileCell.TYPE);
        MODEL_COLUMNS.put("Folder", StringCell.TYPE);
        MODEL_COLUMNS.put("Parent", StringCell.TYPE);
        MODEL_COLUMNS.put("User", StringCell.TYPE);
        MODEL_COLUMNS.put("Projects", StringCell.TYPE);

        DESCRIPTION_COLUMN_INDEX = 2;
    }

    /**
     * Constructor for the node model.
     *
     * @param numViews
     * @param command
     */
    protected ListNodeModel(int numViews, Command command)
    {
        super(numViews, command, OPTIONAL_PORT_ID);
    }

    @Override
    protected BufferedDataTable[] execute(BufferedDataTable[] inData)
        throws Exception
    {
        KNIME_SCRIPTS_LOADER.loadAll();

        m_baseCommand = String.format("%s %s", BACKEND_SCRIPT, getBaseArgs());

        m_hasOutput = false;

        BufferedDataContainer buffDataContainer =
            m_exec.createDataContainer(m_dts);

        BufferedDataTable bdt = inData[0];
        // With no input table, getCells gets a null row, so exactly one CSV is read.
        if (bdt == null)
        {
            appendRows(null, buffDataContainer);
        }
        else
        {
            bdt.forEach(row -> {
                try
                {
                    appendRows(row, buffDataContainer);
                }
                catch (IOException ioEx)
                {
                    // An IOException for one row is printed, and that row's CSV is dropped; the
                    // loop goes on with the next row.
                    ioEx.printStackTrace();
                }

            });
        }
        setNodeMessage();

        // The container must be closed before getTable returns the finished table.
        buffDataContainer.close();

        return new BufferedDataTable[] {buffDataContainer.getTable()};
    }

    /**
     * Creates rows from CSV file and optional DataRow and adds it to
     * BufferedDataContainer.
     * 
     * @param row Input row
     * @param bdc BufferedContainer to which rows will be added
     * @throws IOException
     */
    protected void appendRows(DataRow row, BufferedDataContainer bdc)
        throws IOException
    {
        // baseCells[0] holds the CSV path, and all base cells are appended to every row built from
        // that file.
        DataCell[] baseCells = getCells(row, m_columnNames);

        ArrayList<DataCell> outCells = new ArrayList<>();

        File csvFile = new File(baseCells[0].toString());
        BufferedReader csvReader = new BufferedReader(new FileReader(csvFile));
        String line;
        ArrayList<String> csvValues = new ArrayList<>();

        boolean skipHeaderLine = true;
        try
        {
            while ((line = csvReader.readLine()) != null)
            {
                // The first line is a header and yields no row.
                if (skipHeaderLine)
                {
                    skipHeaderLine = false;
                    continue;
                }
                // outCells is reused for each line, so it is emptied before refilling.
                outCells.clear();

                // Description is unescaped on its own and written back at the same index before
                // the values are typed.
                csvValues = NodeUtils.splitCSVLine(line);
                // The description column is unescaped separately.
                String description = StringEscapeUtils
                    .unescapeCsv(csvValues.get(DESCRIPTION_COLUMN_INDEX));

                csvValues.set(DESCRIPTION_COLUMN_INDEX, description);
                NodeUtils.populateRowCells(m_dataTypes, csvValues, outCells,
                    logger);

                // Base cells follow the CSV values, matching the spec order of list columns first,
                // then base columns.
                outCells.addAll(Arrays.asList(baseCells));
                NodeUtils.addRowToTable(outCells, null, null, bdc, logger);
            }
        }
        finally
        {
            // Runs even when a line fails to parse, so the file is always closed.
            csvReader.close();
        }
    }

    private void createDataTableSpec(DataTableSpec inSpec)
    {
        // Get column names for type LIST (protocols or models).
        DataColumnSpec[] listDcs = new DataColumnSpec[m_columns.size()];
        int i = 0;
        for (Map.Entry<String, DataType> column : m_columns.entrySet())
        {
            listDcs[i++] =
                new DataColumnSpecCreator(column.getKey(), column.getValue())
                    .createSpec();
        }
        DataTableSpec listDts = new DataTableSpec(listDcs);

        // Get columns from base.
        DataColumnSpec[] baseDcs = new DataColumnSpec[4];
        // Fills the four base slots; a protocol spec then has 5 + 4 = 9 columns and a model spec
        // has 7 + 4 = 11.
        populateDataColumnSpecs(baseDcs);
        DataTableSpec baseDts = new DataTableSpec(baseDcs);

        m_dts = new DataTableSpec(listDts, baseDts);
    }

    @Override
    protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
        throws InvalidSettingsException
    {
        // The same null test picks the column map below, so the command type and the columns
        // always agree.
        String commandType = inSpecs[0] == null ? "protocol" : "model";

        setCommandType(commandType);

        validate(inSpecs);

        m_columns = inSpecs[0] != null ? MODEL_COLUMNS : PROTOCOL_COLUMNS;

        m_dataTypes = new ArrayList<>(m_columns.values());

        createDataTableSpec(inSpecs[0]);
        return new DataTableSpec[] {m_dts};
    }
}
