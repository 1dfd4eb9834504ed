package com.draralin.knime.suite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.runner.Workflow;

/**
 * The Python script nodes run the user's script through the plug-in's pythonNodeScript.py with the
 * suite stand-in's run: input rows in, computed columns out.
 */
class PythonScriptNodeTest {

    static final String PYTHON11 = "com.draralin.knime.node.python11.Python11NodeFactory";

    static final String SCRIPT = String.join("\n",
        "dts = inData[0].getDataTableSpec()",
        "ti = dts.findColumnIndex('Title')",
        "iterator = inData[0].iterator()",
        "while iterator.hasNext():",
        "    row = next(iterator)",
        "    title = row.getCell(ti).getStringValue()",
        "    outContainer[0].addRowToTable(AppendedColumnRow(row, [IntCell(len(title)), DoubleCell(2 * len(title))]))",
        "");

    @Test
    void scriptAppendsComputedColumns() throws Exception {
        StandInTestSupport t = StandInTestSupport.start();
        List<Workflow.Result> res = t.smilesReader("read", t.resource("three.smi"))
            .node("py", PYTHON11, s -> s.addString("python_script", SCRIPT), "read:0")
            .run();

        List<DataRow> rows = StandInTestSupport.rows(res.get(1), 0);
        DataTableSpec spec = res.get(1).table(0).getDataTableSpec();
        assertEquals(4, spec.getNumColumns());
        assertEquals(IntCell.TYPE, spec.getColumnSpec(2).getType());
        assertEquals(DoubleCell.TYPE, spec.getColumnSpec(3).getType());
        assertEquals(3, rows.size());
        assertEquals("acetic_acid", rows.get(2).getCell(1).toString());
        assertEquals(11, ((IntCell)rows.get(2).getCell(2)).getIntValue());
        assertEquals(22.0, ((DoubleCell)rows.get(2).getCell(3)).getDoubleValue());
    }

    @Test
    void failingScriptFailsTheNode() throws Exception {
        StandInTestSupport t = StandInTestSupport.start();
        List<Workflow.Result> res = t.smilesReader("read", t.resource("three.smi"))
            .node("py", PYTHON11, s -> s.addString("python_script", "x = 1 / 0\n"), "read:0")
            .run();

        String error = res.get(1).error;
        assertTrue(error != null && error.contains("not found"), String.valueOf(error));
    }
}
