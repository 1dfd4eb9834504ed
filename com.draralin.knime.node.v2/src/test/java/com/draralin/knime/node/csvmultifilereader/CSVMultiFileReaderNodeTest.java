/*
 * Reads CSV files through the host's registered CSV multi-file reader and checks the single table
 * it outputs. settings() builds the model settings for any number of files. csv() writes files
 * into the per-test temporary folder, and resource() locates the shared energies files. read()
 * performs loadSettings, configure and execute in that order and returns the first output port.
 * One case instead chains the reader into a converter node through a workflow file run by the
 * host. TestHost.start must run first so that Host.nodes() and Host.runWorkflow have a started
 * host.
 */
package com.draralin.knime.node.csvmultifilereader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.runner.Host;
import org.knime.runner.Workflow;

import com.draralin.knime.node.TestHost;

/** The CSV multi-file reader: several CSV files read into one table. */
class CSVMultiFileReaderNodeTest {

    /**
     * The class name serves both as the key into Host.nodes() and as the factory named in the
     * workflow file.
     */
    static final String FACTORY = CSVMultiFileReaderNodeFactory.class.getName();

    /**
     * JUnit provides a fresh folder for each test; csv() writes its files there.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startHost() {
        TestHost.start();
    }

    /**
     * An absolute resource path, so these files are the same ones NodesV2Test reads.
     */
    static String resource(final String name) throws Exception {
        return new File(CSVMultiFileReaderNodeTest.class.getResource("/com/draralin/knime/node/" + name).toURI())
            .getPath();
    }

    /**
     * Each array has length n, with one entry per file in the given order. rowIds applies to every
     * file, and ignoreSpacesAndTabs stays all false. For example, settings(true, a, b) yields
     * readRowIds {true, true} and columnDelimiters {",", ","}.
     */
    static NodeSettings settings(final boolean rowIds, final String... files) {
        int n = files.length;
        NodeSettings s = new NodeSettings("model");
        s.addStringArray("DataURL", files);
        boolean[] yes = new boolean[n];
        java.util.Arrays.fill(yes, true);
        s.addBooleanArray("readColumnHeaders", yes);
        boolean[] ids = new boolean[n];
        java.util.Arrays.fill(ids, rowIds);
        s.addBooleanArray("readRowIds", ids);
        String[] comma = new String[n];
        java.util.Arrays.fill(comma, ",");
        s.addStringArray("columnDelimiters", comma);
        s.addBooleanArray("ignoreSpacesAndTabs", new boolean[n]);
        return s;
    }

    String csv(final String name, final String content) throws IOException {
        return Files.writeString(dir.resolve(name), content).toString();
    }

    static BufferedDataTable read(final NodeSettings settings) throws Exception {
        Node node = Host.nodes().get(FACTORY).createNode();
        node.loadSettings(settings);
        node.configure(new PortObjectSpec[0]);
        // The reader has no input ports, so configure and execute get empty arrays, and only
        // output port 0 is read.
        return (BufferedDataTable)node.execute(new PortObject[0], new ExecutionContext())[0];
    }

    static List<DataRow> rows(final BufferedDataTable t) {
        List<DataRow> rows = new ArrayList<>();
        t.forEach(rows::add);
        return rows;
    }

    /** As a user runs it: two CSV files read into one table whose energies the kJ/kcal converter of com.draralin.knime.nodes converts. */
    @Test
    void readsTwoFilesIntoTheKJToKcalConverter() throws Exception {
        File read = dir.resolve("read.xml").toFile();
        try (OutputStream o = new FileOutputStream(read)) {
            settings(false, resource("energies1.csv"), resource("energies2.csv")).saveToXML(o);
        }
        String converterFactory = "com.draralin.knime.node.kjkcalconverter.kJkcalConverterNodeFactory";
        Node converter = new Node(Node.createFactory(Class.forName(converterFactory), null));
        NodeSettings cs = converter.getSettings();
        cs.addString("column_name", "energy");
        cs.addString("conversion_type", "kJ/mol -> kcal/mol");
        try (OutputStream o = new FileOutputStream(dir.resolve("convert.xml").toFile())) {
            cs.saveToXML(o);
        }
        // Each workflow line gives a node name, a factory and a settings file. The convert line
        // also names read:0. The test takes result 0 to be read and result 1 to be convert.
        File wf = Files.writeString(dir.resolve("energies.workflow"),
            "read " + FACTORY + " read.xml\nconvert " + converterFactory + " convert.xml read:0\n").toFile();

        List<Workflow.Result> results = Host.runWorkflow(wf);

        assertNull(results.get(0).error);
        assertNull(results.get(1).error);
        BufferedDataTable out = results.get(1).table(0);
        assertEquals("energy (kcal/mol)", out.getDataTableSpec().getColumnSpec(1).getName());
        double[] kcal = rows(out).stream().mapToDouble(r -> ((DoubleValue)r.getCell(1)).getDoubleValue()).toArray();
        assertEquals(4, kcal.length);
        // The converted values are kJ/mol divided by 4.184. For example, the first file's first
        // energy, -41.84, gives -10.0, and 418 gives 418 / 4.184.
        assertEquals(-10.0, kcal[0], 1e-9);
        assertEquals(20.0, kcal[1], 1e-9);
        assertEquals(418 / 4.184, kcal[2], 1e-9);
        assertEquals(-209 / 4.184, kcal[3], 1e-9);
    }

    @Test
    void rowsOfAllFilesAreNumberedAcrossFilesAndShortRowsPadded() throws Exception {
        // The second file has no note column. Row keys continue across files, Row0 to Row3,
        // instead of starting over at Row0 for the second file.
        BufferedDataTable t = read(settings(false, resource("energies1.csv"), resource("energies2.csv")));
        DataTableSpec spec = t.getDataTableSpec();
        assertEquals(3, spec.getNumColumns());
        assertEquals("note", spec.getColumnSpec(2).getName());
        List<DataRow> rows = rows(t);
        assertEquals(List.of("Row0", "Row1", "Row2", "Row3"), rows.stream().map(r -> r.getKey().toString()).toList());
        assertEquals("first", rows.get(0).getCell(2).toString());
        // an empty value and the values the second file lacks are missing
        assertTrue(rows.get(1).getCell(2).isMissing());
        assertTrue(rows.get(3).getCell(2).isMissing());
        assertEquals("ammonia", rows.get(3).getCell(0).toString());
    }

    @Test
    void columnOfIntegersAndDecimalsInDifferentFilesBecomesDouble() throws Exception {
        // The file order is reversed here, so the second file's integers come first. The column is
        // still Double, which is why 418 reads back as 418.0, and rows.get(2) is the first file's
        // first row.
        BufferedDataTable t = read(settings(false, resource("energies2.csv"), resource("energies1.csv")));
        assertEquals(DoubleCell.TYPE, t.getDataTableSpec().getColumnSpec(1).getType());
        List<DataRow> rows = rows(t);
        assertEquals(418.0, ((DoubleValue)rows.get(0).getCell(1)).getDoubleValue());
        assertEquals(-41.84, ((DoubleValue)rows.get(2).getCell(1)).getDoubleValue());
    }

    @Test
    void columnOfNumbersInOneFileAndTextInAnotherBecomesString() throws Exception {
        // One file holds "1" and the other holds "high", so the column becomes String and the
        // number is kept as the text "1".
        BufferedDataTable t = read(settings(false, csv("a.csv", "id,value\na,1\n"), csv("b.csv", "id,value\nb,high\n")));
        assertEquals(StringCell.TYPE, t.getDataTableSpec().getColumnSpec(1).getType());
        List<DataCell> values = rows(t).stream().map(r -> r.getCell(1)).toList();
        assertEquals("1", values.get(0).toString());
        assertEquals("high", values.get(1).toString());
    }

    @Test
    void rowIdsReadFromTheFilesAreKept() throws Exception {
        // With row IDs read, the first column becomes the row key, leaving only the value column
        // in the table.
        BufferedDataTable t = read(settings(true, csv("a.csv", "id,value\nm1,1.5\nm2,2.5\n"), csv("b.csv", "id,value\nm3,3\n")));
        assertEquals(List.of("m1", "m2", "m3"), rows(t).stream().map(r -> r.getKey().toString()).toList());
        assertEquals(1, t.getDataTableSpec().getNumColumns());
    }

    @Test
    void fileInAFolderWithASpaceIsReadAfterTheDialogStoredIt() throws Exception {
        Files.createDirectory(dir.resolve("my data"));
        String a = csv("my data/a.csv", "id,value\nm1,1.5\n");
        // as the dialog stores its file table: a file URL per row, then the settings object
        CSVMultiFileReaderNodeSettings fr = new CSVMultiFileReaderNodeSettings(settings(false, a));
        // File.toURL does not percent-encode, so the stored location holds the literal space.
        fr.setDataFileLocations(new String[] {new File(a).toURL().toString()});
        NodeSettings stored = new NodeSettings("model");
        fr.saveToConfiguration(stored);

        BufferedDataTable t = read(stored);
        assertEquals("m1", rows(t).get(0).getCell(0).toString());
    }

    @Test
    void fileThatNoLongerExistsFailsBeforeReading() throws Exception {
        String gone = csv("gone.csv", "id\n1\n");
        Node node = Host.nodes().get(FACTORY).createNode();
        // The settings are loaded while the file still exists, so the failure must come from
        // execute, not from loadSettings.
        node.loadSettings(settings(false, gone));
        Files.delete(Path.of(gone));
        InvalidSettingsException e =
            assertThrows(InvalidSettingsException.class, () -> node.execute(new PortObject[0], new ExecutionContext()));
        assertTrue(e.getMessage().contains("no longer found"), e.getMessage());
    }

    @Test
    void rowIdThatTwoFilesShareIsMadeUnique() throws Exception {
        // The second file's m1 clashes with the first file's, so it is renamed m1_1. Its value
        // stays with it, read as 3.0 because the column is Double.
        BufferedDataTable t = read(settings(true, csv("a.csv", "id,value\nm1,1.5\nm2,2.5\n"), csv("b.csv", "id,value\nm1,3\n")));
        assertEquals(List.of("m1", "m2", "m1_1"), rows(t).stream().map(r -> r.getKey().toString()).toList());
        assertEquals(3.0, ((DoubleValue)rows(t).get(2).getCell(0)).getDoubleValue());
    }
}
