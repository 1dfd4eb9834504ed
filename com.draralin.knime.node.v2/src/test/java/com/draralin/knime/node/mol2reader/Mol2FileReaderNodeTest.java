/*
 * Tests the Mol2 reader node by building its settings, creating the node from the host's registry,
 * then loading, configuring and executing it with no input ports and collecting the rows of its
 * first output table. The settings helper fills parallel per-location arrays, so entry i of every
 * option belongs to location i. Tests check each molecule's title, row keys across plain and
 * gzipped files, reading a range of molecules, locations given as file URLs, keeping options
 * aligned after an empty location, and failure on a file with no molecules. One test instead saves
 * the settings as XML and runs a one-node workflow.
 */
package com.draralin.knime.node.mol2reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataRow;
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

/** The Mol2 file reader: the molecules of Mol2 files, one per row. */
class Mol2FileReaderNodeTest {

    /**
     * Serves both as the key into the host's node registry and as the node type written into the
     * workflow line.
     */
    static final String FACTORY = Mol2FileReaderNodeFactory.class.getName();

    @TempDir
    Path dir;

    /**
     * The host must be running before Host.nodes() or Host.runWorkflow is used, so it is started
     * once for the class.
     */
    @BeforeAll
    static void startHost() {
        TestHost.start();
    }

    static Path twoMolecules() throws Exception {
        // Going through toURI gives a Path to the bundled two-molecule file, whose string form or
        // copy the tests pass as a location.
        return Path.of(Mol2FileReaderNodeTest.class.getResource("/com/draralin/knime/node/two.mol2").toURI());
    }

    /** Settings reading each location from molecule start on, count molecules (all with start 1 and count 0). */
    static NodeSettings settings(final int start, final int count, final String... locations) {
        // Every array gets n entries so index i of each option lines up with DataURL[i].
        int n = locations.length;
        NodeSettings s = new NodeSettings("model");
        s.addBoolean("load_into_one_cell", false);
        s.addBoolean("load_each_into_one_cell", false);
        s.addStringArray("DataURL", locations);
        boolean[] all = new boolean[n];
        // A count of 0 means read to the end, so importAll and importToEnd are true exactly when
        // count is 0.
        java.util.Arrays.fill(all, count == 0);
        s.addBooleanArray("importAll", all);
        s.addBooleanArray("importToEnd", all);
        int[] starts = new int[n];
        java.util.Arrays.fill(starts, start);
        s.addIntArray("startLigand", starts);
        int[] counts = new int[n];
        // totalLigand stays at least 1 even when unused: count 0 gives 1, count 1 gives 1.
        java.util.Arrays.fill(counts, Math.max(count, 1));
        s.addIntArray("totalLigand", counts);
        return s;
    }

    static List<DataRow> read(final NodeSettings settings) throws Exception {
        Node node = Host.nodes().get(FACTORY).createNode();
        node.loadSettings(settings);
        // The reader has no input ports, so configure gets an empty spec array, and it runs before
        // execute.
        node.configure(new PortObjectSpec[0]);
        // Only the first output port's table is taken.
        BufferedDataTable t = (BufferedDataTable)node.execute(new PortObject[0], new ExecutionContext())[0];
        List<DataRow> rows = new ArrayList<>();
        t.forEach(rows::add);
        return rows;
    }

    /** The molecule's name: the line after the MOLECULE record. */
    static String title(final DataRow row) {
        // Takes the second text line of the cell, e.g. "@<TRIPOS>MOLECULE\nwater\n..." gives
        // "water"; this relies on the cell text starting with the MOLECULE record line.
        return row.getCell(0).toString().split("\n")[1].trim();
    }

    /** As a user runs it: the reader in a workflow on a .mol2 file. */
    @Test
    void readsTheMoleculesOfAMol2File() throws Exception {
        try (OutputStream o = new FileOutputStream(dir.resolve("read.xml").toFile())) {
            // The settings XML sits beside the workflow file, which refers to it by file name
            // only.
            settings(1, 0, twoMolecules().toString()).saveToXML(o);
        }
        // A workflow line is node id, factory, settings file, with no upstream ports here.
        File wf = Files.writeString(dir.resolve("mol2.workflow"), "read " + FACTORY + " read.xml\n").toFile();

        Workflow.Result result = Host.runWorkflow(wf).get(0);

        assertNull(result.error);
        BufferedDataTable t = result.table(0);
        assertEquals("Mol2", t.getDataTableSpec().getColumnSpec(0).getName());
        List<DataRow> rows = new ArrayList<>();
        t.forEach(rows::add);
        assertEquals(List.of("water", "methane"), rows.stream().map(Mol2FileReaderNodeTest::title).toList());
        // The second cell holds the whole record, bond section included, not just the header
        // lines.
        assertTrue(rows.get(1).getCell(0).toString().contains("@<TRIPOS>BOND"));
    }

    @Test
    void plainAndGzippedFilesAreReadWithRowsNumberedAcrossFiles() throws Exception {
        Path gz = dir.resolve("two.mol2.gz");
        // Closing the GZIP stream at the end of the block writes its trailer before the reader
        // opens the file.
        try (OutputStream o = new GZIPOutputStream(Files.newOutputStream(gz))) {
            Files.copy(twoMolecules(), o);
        }
        List<DataRow> rows = read(settings(1, 0, twoMolecules().toString(), gz.toString()));
        // Keys continue across files, so the gzipped file's first molecule is Row2 rather than
        // Row0.
        assertEquals(List.of("Row0", "Row1", "Row2", "Row3"), rows.stream().map(r -> r.getKey().toString()).toList());
        assertEquals(List.of("water", "methane", "water", "methane"),
            rows.stream().map(Mol2FileReaderNodeTest::title).toList());
    }

    @Test
    void aRangeOfMoleculesIsRead() throws Exception {
        // Start 2 with count 1 turns importAll off and reads one molecule from the second on,
        // which is methane.
        List<DataRow> rows = read(settings(2, 1, twoMolecules().toString()));
        assertEquals(List.of("methane"), rows.stream().map(Mol2FileReaderNodeTest::title).toList());
    }

    @Test
    void fileUrlWithEscapedSpaceIsFound() throws Exception {
        Path spaced = Files.copy(twoMolecules(), dir.resolve("two molecules.mol2"));
        // toUri encodes the space as %20, so this holds only if the node decodes the URL back to
        // the file name.
        List<DataRow> rows = read(settings(1, 0, spaced.toUri().toString()));
        assertEquals(2, rows.size());
    }

    @Test
    void anEmptyLocationEntryDoesNotShiftTheOptionsOfTheNextFile() throws Exception {
        NodeSettings s = settings(1, 0, "", twoMolecules().toString());
        // Re-adding each key replaces the arrays settings() filled; index 1 reads only molecule 2
        // of the real file, so getting just methane shows index 1 options are used for location 1
        // even though location 0 is empty.
        s.addBooleanArray("importAll", true, false);
        s.addBooleanArray("importToEnd", true, false);
        s.addIntArray("startLigand", 1, 2);
        s.addIntArray("totalLigand", 1, 1);
        assertEquals(List.of("methane"), read(s).stream().map(Mol2FileReaderNodeTest::title).toList());
    }

    @Test
    void fileWithoutMoleculesFails() throws Exception {
        String empty = Files.writeString(dir.resolve("empty.mol2"), "# no molecules\n").toString();
        // A file with only a comment line yields no molecule, and the node must fail with this
        // exception and message, which is printed if the check fails.
        InvalidSettingsException e = assertThrows(InvalidSettingsException.class, () -> read(settings(1, 0, empty)));
        assertTrue(e.getMessage().contains("No Input read in"), e.getMessage());
    }
}
