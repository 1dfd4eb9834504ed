/*
 * Tests the row iterator loop start node, which each time it executes emits the next input row as
 * a one-row table and pushes that row's cells as flow variables along with currentIteration and
 * maxIterations. terminateLoop turns true only after the last row has been emitted. Helpers build
 * in-memory tables whose row keys are r0, r1 and so on. One test runs the node behind a CSV reader
 * in a workflow. The others drive the node or its model directly, so iteration state carried
 * between execute calls on the same model can be checked.
 */
package com.draralin.knime.node.rowiteratorloopstartnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.Node;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.runner.Host;
import org.knime.runner.Workflow;

import com.draralin.knime.node.TestHost;

/** The row iterator loop start: one input row per iteration, its values pushed as flow variables. */
class RowIteratorLoopStartNodeTest {

    @TempDir
    Path dir;

    /**
     * The host must be running before any node is created from its registry.
     */
    @BeforeAll
    static void startHost() {
        TestHost.start();
    }

    static BufferedDataTable table(final DataTableSpec spec, final DataCell[]... rows) {
        // Keys are "r" plus the row index, which the iteration test matches against; the container
        // must be closed before getTable.
        BufferedDataContainer c = new ExecutionContext().createDataContainer(spec);
        for (int i = 0; i < rows.length; i++) {
            c.addRowToTable(new DefaultRow("r" + i, rows[i]));
        }
        c.close();
        return c.getTable();
    }

    static DataTableSpec spec(final String[] names, final DataType... types) {
        return new DataTableSpec(names, types);
    }

    /** As a user runs it: the loop start behind the CSV multi-file reader, in a workflow. */
    @Test
    void startsTheLoopOverATableReadFromCsv() throws Exception {
        // The CSV resource is handed to the reader as a plain file path.
        String csv = new File(getClass().getResource("/com/draralin/knime/node/energies2.csv").toURI()).getPath();
        // One entry per option for the single file: header row read, no row IDs, comma-separated.
        NodeSettings read = new NodeSettings("model");
        read.addStringArray("DataURL", csv);
        read.addBooleanArray("readColumnHeaders", true);
        read.addBooleanArray("readRowIds", false);
        read.addStringArray("columnDelimiters", ",");
        read.addBooleanArray("ignoreSpacesAndTabs", false);
        try (OutputStream o = new FileOutputStream(dir.resolve("read.xml").toFile())) {
            read.saveToXML(o);
        }
        // The loop line has "-" in the settings position and takes its one input from port 0 of
        // node read.
        File wf = Files.writeString(dir.resolve("loop.workflow"),
            "read com.draralin.knime.node.csvmultifilereader.CSVMultiFileReaderNodeFactory read.xml\n"
                + "loop " + RowIteratorLoopStartNodeFactory.class.getName() + " - read:0\n").toFile();

        // Results come back by node position, so index 1 is the loop node.
        Workflow.Result loop = Host.runWorkflow(wf).get(1);

        assertNull(loop.error);
        DataRow row = loop.table(0).iterator().next();
        assertEquals("methane", row.getCell(0).toString());
        // After the first iteration only: maxIterations 2 is the CSV's row count, and the CSV
        // columns title and energy become variables, energy typed as an int.
        assertEquals(2, loop.variables.get("maxIterations").getIntValue());
        assertEquals(0, loop.variables.get("currentIteration").getIntValue());
        assertEquals("methane", loop.variables.get("title").getStringValue());
        assertEquals(418, loop.variables.get("energy").getIntValue());
    }

    @Test
    void eachIterationEmitsTheNextRowUntilTheLoopTerminates() throws Exception {
        BufferedDataTable in = table(spec(new String[] {"name"}, StringCell.TYPE),
            new DataCell[] {new StringCell("a")}, new DataCell[] {new StringCell("b")}, new DataCell[] {new StringCell("c")});
        Node node = Host.nodes().get(RowIteratorLoopStartNodeFactory.class.getName()).createNode();
        // The model is used directly so configure, execute and terminateLoop act on one object
        // whose position in the table advances with each execute.
        RowIteratorLoopStartNodeModel model = (RowIteratorLoopStartNodeModel)node.getModel();
        // configure with the input's spec runs before the first execute.
        model.configure(new PortObjectSpec[] {in.getDataTableSpec()});
        // Three rows give three iterations: i=0 emits r0 with currentIteration 0, and
        // terminateLoop is true only at i=2, after r2.
        for (int i = 0; i < 3; i++) {
            PortObject[] out = model.execute(new PortObject[] {in}, new ExecutionContext());
            BufferedDataTable rows = (BufferedDataTable)out[0];
            assertEquals(1, rows.getRowCount());
            DataRow row = rows.iterator().next();
            assertEquals("r" + i, row.getKey().toString());
            // Variables are read through the node, which sees what its model pushed during
            // execute.
            Map<String, FlowVariable> vars = node.getFlowVariables();
            assertEquals(i, vars.get("currentIteration").getIntValue());
            assertEquals(row.getCell(0).toString(), vars.get("name").getStringValue());
            assertEquals(i == 2, model.terminateLoop());
        }
    }

    @Test
    void columnValuesArePushedByTypeUnderUniqueNames() throws Exception {
        // The first column's "knime." prefix is dropped, giving "n", which clashes with the second
        // column "n", so that one becomes "n(#1)". Each value keeps its cell type: int 3, string
        // "three", double 0.5.
        BufferedDataTable in = table(spec(new String[] {"knime.n", "n", "x"}, IntCell.TYPE, StringCell.TYPE, DoubleCell.TYPE),
            new DataCell[] {new IntCell(3), new StringCell("three"), new DoubleCell(0.5)});
        Node node = Host.nodes().get(RowIteratorLoopStartNodeFactory.class.getName()).createNode();
        node.execute(new PortObject[] {in}, new ExecutionContext());
        Map<String, FlowVariable> vars = node.getFlowVariables();
        assertEquals(3, vars.get("n").getIntValue());
        assertEquals("three", vars.get("n(#1)").getStringValue());
        assertEquals(0.5, vars.get("x").getDoubleValue());
    }

    @Test
    void missingValueStopsTheIteration() throws Exception {
        // A row whose only cell is missing cannot become a variable, so execute throws with this
        // exact message.
        BufferedDataTable in = table(spec(new String[] {"name"}, StringCell.TYPE), new DataCell[] {DataType.getMissingCell()});
        Node node = Host.nodes().get(RowIteratorLoopStartNodeFactory.class.getName()).createNode();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> node.execute(new PortObject[] {in}, new ExecutionContext()));
        assertEquals("Missing Values not allowed for Variable Values!", e.getMessage());
    }
}
