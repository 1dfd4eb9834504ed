/*
 * Runs a loop over an input table, one row per iteration: each execute emits a one-row table
 * holding the next input row and publishes that row's cells, plus the iteration counters, as flow
 * variables. The two counters persist across executions of the same loop. The first execute after
 * construction or reset fixes the row count, and terminateLoop compares the counters to tell the
 * framework when to stop. configure publishes the same variable names with default values so
 * downstream nodes can be configured before any row exists. pushVariables is shared by both paths
 * and turns column names into variable names.
 */
package com.draralin.knime.node.rowiteratorloopstartnew;

import com.draralin.knime.type.maestro.MaestroValue;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.port.flowvariable.FlowVariablePortObject;
import org.knime.core.node.port.flowvariable.FlowVariablePortObjectSpec;
import org.knime.core.node.workflow.LoopStartNodeTerminator;

/**
 * This is the model implementation of RowIteratorLoopStartNode. Takes table and
 * iterates it one row at a time and outputs the row to the "current iteration"
 * port.
 */
public class RowIteratorLoopStartNodeModel
        extends NodeModel implements LoopStartNodeTerminator {

    /**
     * Constructor for the node model. Just sets the in/out ports.
     */
    public RowIteratorLoopStartNodeModel() {
        // One table comes in; out go a table with the same columns and a flow-variable port that
        // carries the pushed variables.
        super(new PortType[]{BufferedDataTable.TYPE},
                new PortType[]{BufferedDataTable.TYPE,
                        FlowVariablePortObject.TYPE});
        logger = NodeLogger.getLogger(RowIteratorLoopStartNodeModel.class);
    }

    /**
     * -1 marks that no iteration has started. execute sets it to 0 on its first run and increments
     * it after each row, so between runs it is the zero-based index of the next row to emit.
     */
    private int m_currentIteration = -1;
    /**
     * Row count of the input table, captured on the first execute and -1 until then; together with
     * m_currentIteration it decides termination.
     */
    private int m_maxNrIterations = -1;
    public NodeLogger logger = null;

    /**
     * configure and push flow variables.
     *
     * {@inheritDoc}
     */
    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs)
            throws InvalidSettingsException {
        // Placeholder values so downstream nodes see these variable names at configure time;
        // execute overwrites them with the real counters.
        pushFlowVariableInt("maxIterations", 0);
        pushFlowVariableInt("currentIteration", 0);
        // Passing null makes pushVariables use type defaults instead of row values, since no data
        // exists at configure time.
        pushVariables((DataTableSpec)inSpecs[0], null);
        // The output table spec is the input spec unchanged, because execute only copies one row
        // through.
        return new PortObjectSpec[]{(DataTableSpec)inSpecs[0],
                FlowVariablePortObjectSpec.INSTANCE};
    }

    /**
     * Generate and assign flow variables based on table contents.
     *
     * @param variablesSpec
     *            DataTableSpec describing input variable columns.
     * @param currentVariables
     *            Optional datarow of a row of values for the columns.
     */
    @SuppressWarnings("deprecation")
    protected void pushVariables(final DataTableSpec variablesSpec,
            final DataRow currentVariables) {
        int colCount = variablesSpec.getNumColumns();

        // Create a dummy row filled with the default values for this table
        // spec.
        DataCell[] cells = new DataCell[variablesSpec.getNumColumns()];
        // Defaults by column type: int columns get 0, double columns 0.0, and every other column
        // an empty StringCell. Int is tested first because integer cells are also
        // double-compatible.
        for (int i = 0; i < cells.length; i++) {
            DataColumnSpec c = variablesSpec.getColumnSpec(i);
            if (c.getType().isCompatible(IntValue.class)) {
                cells[i] = new IntCell(0);
            } else if (c.getType().isCompatible(DoubleValue.class)) {
                cells[i] = new DoubleCell(0);
            } else {
                cells[i] = new StringCell("");
            }
        }
        DataRow defaultRow = new DefaultRow("Default Vars", cells);
        // Push all the flow variables, using the supplied row variable row
        // instead of the defaults otherwise.
        HashSet<String> variableNames = new HashSet<String>();
        for (int i = 0; i < colCount; i++) {
            DataColumnSpec spec = variablesSpec.getColumnSpec(i);
            DataType type = spec.getType();
            String name = spec.getName();
            // A column named exactly "knime." would strip to an empty name, so it is named by
            // position instead; column 3 becomes "column_3". Any other "knime." prefix is dropped,
            // so "knime.foo" becomes "foo".
            if (name.equals("knime.")) {
                name = "column_" + i;
            } else if (name.startsWith("knime.")) {
                name = name.substring("knime.".length());
            }
            int uniquifier = 1;
            String basename = name;
            // HashSet.add returns false on a repeat, so duplicate names get numbered suffixes:
            // three columns all named "a" yield "a", "a(#1)" and "a(#2)".
            while (!variableNames.add(name)) {
                name = basename + "(#" + (uniquifier++) + ")";
            }

            DataCell cell;
            // Without a row, the defaults above are used, so configure publishes the same names
            // and types that execute later fills with real values.
            if (currentVariables == null) {
                cell = defaultRow.getCell(i);
            } else {
                cell = currentVariables.getCell(i);
            }
            // A missing cell aborts the whole push with IllegalArgumentException; variables
            // already pushed for earlier columns in this call stay pushed.
            if (cell.isMissing()) {
                throw new IllegalArgumentException(
                        "Missing Values not allowed for Variable Values!");
            } else if (type.isCompatible(IntValue.class)) {
                pushFlowVariableInt(name, ((IntValue)cell).getIntValue());
            } else if (type.isCompatible(DoubleValue.class)) {
                pushFlowVariableDouble(name,
                        ((DoubleValue)cell).getDoubleValue());
            } else if (type.isCompatible(StringValue.class)
                    && !type.isCompatible(MaestroValue.class)) {
                // Reached only for string-compatible types that are not MaestroValue-compatible; a
                // column that fails every branch produces no variable.
                pushFlowVariableString(name, ((StringValue)cell).getStringValue());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inPOs,
            final ExecutionContext exec) throws Exception {

        logger.info("This node is deprecated. Please use 'Chunk Loop Start' "
                + "node with 'Rows per chunk' = 1");

        // The constructor declares a single table input, so port 0 holds a BufferedDataTable.
        BufferedDataTable inData = (BufferedDataTable)inPOs[0];
        int num_columns = inData.getDataTableSpec().getNumColumns();

        // must copy the columns:
        BufferedDataTable[] outData = new BufferedDataTable[1];
        // The output spec is rebuilt from each input column's name, type and properties.
        DataColumnSpecCreator[] dataColumnSpecCreators =
                new DataColumnSpecCreator[num_columns];
        for (int i = 0; i < num_columns; i++) {
            dataColumnSpecCreators[i] = new DataColumnSpecCreator(
                    inData.getDataTableSpec().getColumnSpec(i).getName(),
                    inData.getDataTableSpec().getColumnSpec(i).getType());
            DataColumnProperties props = inData.getDataTableSpec()
                            .getColumnSpec(i).getProperties();
            dataColumnSpecCreators[i].setProperties(props);
        }

        DataColumnSpec[] specs = new DataColumnSpec[num_columns];
        for (int i = 0; i < num_columns; i++) {
            specs[i] = dataColumnSpecCreators[i].createSpec();
        }

        DataTableSpec outputSpec = new DataTableSpec(specs);

        // the execution context will provide us with storage capacity, in this
        // case a data container to which we will add rows sequentially
        // Note, this container can also handle arbitrary big data tables, it
        // will buffer to disc if necessary.
        BufferedDataContainer bdc = exec.createDataContainer(outputSpec);
        // -1 means this is the first iteration since reset, so the counter starts at 0 and the row
        // count is fixed for the rest of the loop. Later iterations only check that the counter
        // has not passed that count.
        if (m_currentIteration == -1) {

            m_currentIteration = 0;
            m_maxNrIterations = inData.getRowCount();
        } else {
            if (m_currentIteration > m_maxNrIterations) {
                throw new IOException("Loop did not terminate correctly.");
            }
        }
        // Scans from the top and stops at row number m_currentIteration+1. At iteration 0 the
        // first row makes i = 1 > 0 and breaks; at iteration 2 the third row is kept. Every
        // iteration rescans from the start.
        int i = 0;
        DataRow row = null;
        for (DataRow r : inData) {
            i++;

            row = r;
            if (i > m_currentIteration) {

                break;
            }
        }
        // row stays null only when the table has no rows, so an empty input fails on the first
        // iteration.
        if (row == null) {
            throw new Exception("Not enough rows in input table (odd)!");
        }
        // Cells are copied into a new row that keeps the input row's key.
        DataCell[] cells = new DataCell[row.getNumCells()];
        for (int c = 0; c < row.getNumCells(); c++) {
            cells[c] = row.getCell(c);

        }
        DataRow new_row = new DefaultRow(row.getKey(), cells);
        bdc.addRowToTable(new_row);
        // once we are done, we close the container and return its table
        bdc.close();
        outData[0] = bdc.getTable();

        // Counters are pushed before the increment below, so currentIteration is the zero-based
        // index of the emitted row. For 3 rows it takes 0, 1 and 2, while maxIterations stays 3.
        pushFlowVariableInt("maxIterations", m_maxNrIterations);
        pushFlowVariableInt("currentIteration", m_currentIteration);
        // The emitted row's own cells become variables, under the same names configure used.
        pushVariables(inData.getDataTableSpec(), row);

        // After the increment the counter equals the number of rows already emitted, which
        // terminateLoop compares with the row count.
        m_currentIteration++;

        return new PortObject[]{outData[0],
                FlowVariablePortObject.INSTANCE};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean terminateLoop() {
        // True once as many iterations have run as there are rows: with 3 rows the counter is 3
        // after the third execute, and 3 >= 3 ends the loop. Before any execute both fields are
        // -1, which also compares as done.
        if (m_currentIteration >= m_maxNrIterations) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        // Back to the not-started marker, so the next execute restarts at the first row and
        // rereads the row count.
        m_currentIteration = -1;
        m_maxNrIterations = -1;
    }

    // Following fields/methods not implemented.
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File nodeInternDir,
            final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    }

}
