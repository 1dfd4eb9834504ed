/*
 * Runs each Python script node variant on tables from a SMILES reader and a CSV reader and
 * compares every output port, rendered as text, with the expected tables. The two-digit code picks
 * the factory and, going by the cases, gives input then output port counts: "01" has no inputs,
 * "10" no output tables, "22" two of each. Each case starts a fresh workflow folder, adds both
 * readers and then the Python node wired to the chosen readers, and runs it. A script left null
 * keeps the node's default. The failing-script test captures stderr to find the Python traceback
 * there.
 */
package com.draralin.knime.suite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.knime.runner.Workflow;

/**
 * The Python script nodes run the user's script through the plug-in's pythonNodeScript.py with the
 * suite stand-in's run, on tables read by reader nodes: the default script and a script that adds
 * computed columns.
 */
class PythonScriptNodeTest {

    /**
     * The code fills both %1$s slots, so "12" gives the Python12NodeFactory class in the python12
     * package.
     */
    static final String PYTHON = "com.draralin.knime.node.python%1$s.Python%1$sNodeFactory";

    static final String CSV_READER = "com.draralin.knime.node.csvmultifilereader.CSVMultiFileReaderNodeFactory";

    /** numbers.csv as read, its count of beta missing. */
    static final String CSV = String.join("\n",
        "name StringCell|count IntCell|weight DoubleCell",
        "Row0|alpha|3|1.5",
        "Row1|beta|?|2.25",
        "Row2|gamma|7|-0.5");

    /** three.smi as read, back from the script (SMILES come back as plain Smiles cells). */
    static final String SMILES = String.join("\n",
        "Smiles SmilesCell|Title StringCell",
        "Row0|CCO|ethanol",
        "Row1|Oc1ccccc1|phenol",
        "Row2|CC(=O)O|acetic_acid");

    /**
     * Node, its inputs ("csv", "smi"), the script (null: the node's default; @OUT@: a file in the
     * workflow folder), and the expected output tables.
     */
    static Stream<Arguments> nodes() {
        // Default scripts: "01" makes one fixed row, "11" and "21" return the CSV table, and "12"
        // with SMILES, or "22" with smi then csv, give the SMILES table on both ports. Custom
        // scripts: "12" puts the row with missing count on port 1 with a string column and squares
        // the rest (3 gives 9, 7 gives 49); "21" pairs CSV row i with SMILES i (Oc1ccccc1 has
        // length 9); "22" adds 1 to weight (-0.5 gives 0.5).
        return Stream.of(
            Arguments.of("01", List.of(), null, List.of(String.join("\n",
                "column0 StringCell|column1 IntCell|column2 DoubleCell",
                "row1|some string|100|99.9"))),
            Arguments.of("01", List.of(), String.join("\n",
                "for i in range(1, 4):",
                "    outContainer[0].addRowToTable(DefaultRow('r%d' % i,"
                    + " [StringCell(str('knime.workspace' in flowVariables)), IntCell(i * i), DoubleCell(i / 2)]))"),
                List.of(String.join("\n",
                "column0 StringCell|column1 IntCell|column2 DoubleCell",
                "r1|True|1|0.5", "r2|True|4|1.0", "r3|True|9|1.5"))),
            Arguments.of("10", List.of("smi"), null, List.of()),
            Arguments.of("10", List.of("smi"), String.join("\n",
                "ti = inData[0].getDataTableSpec().findColumnIndex('Title')",
                "with open('@OUT@', 'w') as f:",
                "    for row in inData[0]:",
                "        f.write('%s %d\\n' % (row.getKey(), len(row.getCell(ti).getStringValue())))"),
                List.of()),
            Arguments.of("11", List.of("csv"), null, List.of(CSV)),
            Arguments.of("11", List.of("csv"), String.join("\n",
                "dts = inData[0].getDataTableSpec()",
                "ni = dts.findColumnIndex('name')",
                "wi = dts.findColumnIndex('weight')",
                "iterator = inData[0].iterator()",
                "while iterator.hasNext():",
                "    row = next(iterator)",
                "    outContainer[0].addRowToTable(AppendedColumnRow(row,"
                    + " [IntCell(len(row.getCell(ni).getStringValue())), DoubleCell(2 * row.getCell(wi).getDoubleValue())]))"),
                List.of(String.join("\n",
                "name StringCell|count IntCell|weight DoubleCell|column3 IntCell|column4 DoubleCell",
                "Row0|alpha|3|1.5|5|3.0", "Row1|beta|?|2.25|4|4.5", "Row2|gamma|7|-0.5|5|-1.0"))),
            Arguments.of("12", List.of("smi"), null, List.of(SMILES, SMILES)),
            Arguments.of("12", List.of("csv"), String.join("\n",
                "for row in inData[0]:",
                "    c = row.getCell(1)",
                "    if c.isMissing():",
                "        outContainer[1].addRowToTable(AppendedColumnRow(row, [StringCell('no count')]))",
                "    else:",
                "        outContainer[0].addRowToTable(AppendedColumnRow(row, [IntCell(c.getIntValue() ** 2)]))"),
                List.of(String.join("\n",
                "name StringCell|count IntCell|weight DoubleCell|column3 IntCell",
                "Row0|alpha|3|1.5|9", "Row2|gamma|7|-0.5|49"), String.join("\n",
                "name StringCell|count IntCell|weight DoubleCell|column3 StringCell",
                "Row1|beta|?|2.25|no count"))),
            Arguments.of("21", List.of("csv", "smi"), null, List.of(CSV)),
            Arguments.of("21", List.of("csv", "smi"), String.join("\n",
                "smiles = [r.getCell(0).getStringValue() for r in inData[1]]",
                "for i, row in enumerate(inData[0]):",
                "    outContainer[0].addRowToTable(AppendedColumnRow(row, [StringCell(smiles[i]), IntCell(len(smiles[i]))]))"),
                List.of(String.join("\n",
                "name StringCell|count IntCell|weight DoubleCell|column3 StringCell|column4 IntCell",
                "Row0|alpha|3|1.5|CCO|3", "Row1|beta|?|2.25|Oc1ccccc1|9", "Row2|gamma|7|-0.5|CC(=O)O|7"))),
            Arguments.of("22", List.of("smi", "csv"), null, List.of(SMILES, SMILES)),
            Arguments.of("22", List.of("csv", "smi"), String.join("\n",
                "for row in inData[0]:",
                "    outContainer[0].addRowToTable(AppendedColumnRow(row, [DoubleCell(row.getCell(2).getDoubleValue() + 1)]))",
                "for row in inData[1]:",
                "    outContainer[1].addRowToTable(DefaultRow(row.getKey(),"
                    + " [row.getCell(1), IntCell(len(row.getCell(1).getStringValue()))]))"),
                List.of(String.join("\n",
                "name StringCell|count IntCell|weight DoubleCell|column3 DoubleCell",
                "Row0|alpha|3|1.5|2.5", "Row1|beta|?|2.25|3.25", "Row2|gamma|7|-0.5|0.5"), String.join("\n",
                "column0 StringCell|column1 IntCell",
                "Row0|ethanol|7", "Row1|phenol|6", "Row2|acetic_acid|11"))));
    }

    /** Adds the CSV and SMILES readers and the Python node; returns the node's result. */
    private static Workflow.Result run(final StandInTestSupport t, final String node, final List<String> inputs,
        final String script) throws Exception {
        // Both readers are always added first, so the Python node is always third and its result
        // is index 2.
        t.smilesReader("smi", t.resource("three.smi"));
        File csv = t.resource("numbers.csv");
        t.node("csv", CSV_READER, s -> {
            s.addStringArray("DataURL", csv.toURI().toString());
            s.addBooleanArray("readColumnHeaders", true);
            s.addBooleanArray("readRowIds", false);
            s.addStringArray("columnDelimiters", ",");
            s.addBooleanArray("ignoreSpacesAndTabs", false);
        });
        // The script setting is only overwritten when given, leaving the node's default otherwise;
        // each input name becomes "name:0".
        t.node("py", String.format(PYTHON, node), s -> {
            if (script != null) {
                s.addString("python_script", script);
            }
        }, inputs.stream().map(in -> in + ":0").toArray(String[]::new));
        return t.run().get(2);
    }

    @ParameterizedTest
    @MethodSource("nodes")
    void scriptMakesTheOutputTables(final String node, final List<String> inputs, final String script,
        final List<String> expected) throws Exception {
        // Each case gets its own workflow folder, while the host is only started once.
        StandInTestSupport t = StandInTestSupport.start();
        File written = new File(t.m_dir, "lengths.txt");
        // @OUT@ becomes a path in the workflow folder; only the "10" script writes to it, since
        // that node has no output table.
        Workflow.Result r = run(t, node, inputs, script == null ? null : script.replace("@OUT@", written.getPath()));

        List<String> tables = new ArrayList<>();
        // Only as many ports as expected are rendered, so "10" reads none; text() also fails on a
        // node error.
        for (int port = 0; port < expected.size(); port++) {
            tables.add(StandInTestSupport.text(r, port));
        }
        assertNull(r.error);
        assertEquals(expected, tables);
        if (node.equals("10") && script != null) {
            // One line per row with its title's length: ethanol 7, phenol 6, acetic_acid 11.
            assertEquals("Row0 7\nRow1 6\nRow2 11\n", Files.readString(written.toPath()));
        }
    }

    @Test
    void failingScriptFailsTheNodeAndShowsThePythonError() throws Exception {
        StandInTestSupport t = StandInTestSupport.start();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Workflow.Result r;
        // The Python traceback only reaches stderr, so stderr is redirected with autoflush and
        // restored in finally even if run throws.
        System.setErr(new PrintStream(log, true));
        try {
            r = run(t, "11", List.of("csv"), "for row in inData[0]:\n    x = row.getCell(1).getIntValue() + 1\n");
        } finally {
            System.setErr(err);
        }

        // The node's error names a '.spec' file that was not found, not the Python error, which is
        // checked in the captured stderr below.
        assertTrue(r.error != null && r.error.contains(".spec' not found"), String.valueOf(r.error));
        assertTrue(log.toString().contains("ValueError: missing cell has no value"), log.toString());
        assertTrue(log.toString().contains("line 2, in <module>"), log.toString());
    }
}
