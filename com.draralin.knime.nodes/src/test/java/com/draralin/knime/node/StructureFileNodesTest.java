/*
 * Runs the structure file readers (SMILES, PDB, .mae and gzipped .maegz), the .mae writer and
 * parser, the fingerprint writer and the SD validator. The input files are written by each test or
 * copied by NodeTestSupport.resource, and the tests check rows, cell text and written bytes.
 * Several tests check that a failed or cancelled run ends with an exception and leaves no watcher
 * thread of its node model alive; those threads are found by class name prefix. files configures
 * the multi-file readers, read builds and runs one, and readTwo and cells let tests rebuild and
 * reorder the rows of the two-structure file.
 */
package com.draralin.knime.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.knime.bio.types.PdbValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.Node;
import org.knime.core.node.NodeSettings;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;

/** The structure file readers (SMILES, PDB, Maestro .mae/.maegz), the Maestro file writer and property parser. */
class StructureFileNodesTest {

    /**
     * Prefix joined to factory class names, and also used to match watcher thread class names.
     */
    private static final String P = "com.draralin.knime.node.";

    /**
     * Directory from start for the running test. Each test sets it first, and readTwo reads from
     * it, so readTwo works only after that.
     */
    private File m_dir;

    @BeforeAll
    static void startHost() throws Exception {
        NodeTestSupport.start();
    }

    /** Settings of the multi-file readers: the files, each read whole. */
    private static void files(final NodeSettings s, final File... files) {
        // Every setting is an array parallel to files: entry i describes file i.
        String[] urls = new String[files.length];
        boolean[] yes = new boolean[files.length];
        int[] one = new int[files.length];
        for (int i = 0; i < files.length; i++) {
            urls[i] = files[i].toURI().toString();
            // importAll and importToEnd are set true for each file, with start 1 and total 1 as
            // the range. A test can replace any of these keys afterwards.
            yes[i] = true;
            one[i] = 1;
        }
        s.addStringArray("DataURL", urls);
        s.addBooleanArray("importAll", yes);
        s.addBooleanArray("importToEnd", yes);
        s.addIntArray("startLigand", one);
        s.addIntArray("totalLigand", one);
    }

    /**
     * Builds the factory's node with the file list, runs it with no input table, and returns the
     * rows of output port 0.
     */
    private List<DataRow> read(final String factory, final File... files) throws Exception {
        Node n = NodeTestSupport.node(factory, s -> files(s, files));
        return NodeTestSupport.rows(NodeTestSupport.run(n)[0]);
    }

    /**
     * Each line of two.smi gives its first token as the SMILES cell and the rest as the title,
     * spaces included, as the benzene ring row shows.
     */
    @Test
    void smilesReaderSplitsEachLineIntoSmilesAndTitle() throws Exception {
        m_dir = NodeTestSupport.start();
        List<DataRow> rows = read(P + "smilesreader.SmilesFileReaderNodeFactory",
            NodeTestSupport.resource(m_dir, "two.smi"));
        assertEquals(2, rows.size());
        assertEquals("CCO", ((SmilesValue)rows.get(0).getCell(0)).getSmilesValue());
        assertEquals("ethanol", rows.get(0).getCell(1).toString());
        assertEquals("c1ccccc1", ((SmilesValue)rows.get(1).getCell(0)).getSmilesValue());
        assertEquals("benzene ring", rows.get(1).getCell(1).toString());
    }

    @Test
    void smilesReaderReadsTheTotalFromTheStart() throws Exception {
        m_dir = NodeTestSupport.start();
        File smi = new File(m_dir, "three.smi");
        Files.write(smi.toPath(), "CCO ethanol\nc1ccccc1 benzene\nC methane\n".getBytes(StandardCharsets.UTF_8));
        List<DataRow> rows = NodeTestSupport.rows(NodeTestSupport.run(NodeTestSupport.node(
            P + "smilesreader.SmilesFileReaderNodeFactory", s -> {
                files(s, smi);
                // Adding under the same keys after files rewrites its arrays. Reading from start 2
                // with total 1, which files left in place, returns only the second line, benzene.
                s.addBooleanArray("importAll", false);
                s.addBooleanArray("importToEnd", false);
                s.addIntArray("startLigand", 2);
            }))[0]);
        assertEquals(1, rows.size());
        assertEquals("c1ccccc1", ((SmilesValue)rows.get(0).getCell(0)).getSmilesValue());
    }

    /**
     * The input holds an empty line, a line of only a space, comma and tab, and a trailing empty
     * line, and only the two real lines become rows.
     */
    @Test
    void smilesReaderSkipsBlankAndDelimiterOnlyLines() throws Exception {
        m_dir = NodeTestSupport.start();
        File smi = new File(m_dir, "blank.smi");
        Files.write(smi.toPath(), "CCO ethanol\n\n ,\t\nC methane\n\n".getBytes(StandardCharsets.UTF_8));
        List<DataRow> rows = read(P + "smilesreader.SmilesFileReaderNodeFactory", smi);
        assertEquals(2, rows.size());
        // Row keys count only the kept rows: methane, the fourth line of the file, is Row1, not
        // Row3.
        assertEquals("Row1", rows.get(1).getKey().getString());
        assertEquals("C", ((SmilesValue)rows.get(1).getCell(0)).getSmilesValue());
        assertEquals("methane", rows.get(1).getCell(1).toString());
    }

    /**
     * Settings holding only the two one-cell flags and DataURL, without the per-file arrays that
     * files writes, must load and read both rows.
     */
    @Test
    void smilesReaderLoadsSettingsSavedWithOnlyTheFileList() throws Exception {
        m_dir = NodeTestSupport.start();
        File smi = NodeTestSupport.resource(m_dir, "two.smi");
        // The node is built with empty settings, and loadSettings below supplies the real ones.
        Node n = NodeTestSupport.node(P + "smilesreader.SmilesFileReaderNodeFactory", s -> { });
        NodeSettings s = new NodeSettings("model");
        s.addBoolean("load_into_one_cell", false);
        s.addBoolean("load_each_into_one_cell", false);
        s.addStringArray("DataURL", smi.toURI().toString());
        n.loadSettings(s);
        assertEquals(2, NodeTestSupport.rows(NodeTestSupport.run(n)[0]).size());
    }

    /**
     * All of gly.pdb becomes one PdbValue cell, which must keep the CA ATOM record.
     */
    @Test
    void pdbReaderReadsOneFileIntoOneCell() throws Exception {
        m_dir = NodeTestSupport.start();
        List<DataRow> rows = read(P + "pdbreader.PDBFileReaderNodeFactory", NodeTestSupport.resource(m_dir, "gly.pdb"));
        assertEquals(1, rows.size());
        String pdb = ((PdbValue)rows.get(0).getCell(0)).getPdbValue();
        assertTrue(pdb.contains("ATOM      2  CA  GLY A   1"), pdb);
    }

    /** A file the reader fails on (no PDB structure; a .gz SMILES file that is not gzip) must not leave its watcher polling. */
    @ParameterizedTest
    @CsvSource({"pdbreader.PDBFileReader,empty.pdb,''", "smilesreader.SmilesFileReader,plain.smi.gz,'CCO ethanol\\nC methane\\n'"})
    void readerStopsItsWatcherWhenReadingFails(final String node, final String name, final String text) throws Exception {
        // Each CSV row gives the node class name without NodeFactory; the test appends the suffix
        // to build the node and uses the bare name to match the model's thread class. The text is
        // written with \n turned into real line breaks, and the PDB case writes an empty file.
        m_dir = NodeTestSupport.start();
        File file = new File(m_dir, name);
        Files.write(file.toPath(), text.replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
        // The read must throw. The watcher is then polled for up to 2000 ms in 20 ms steps, since
        // it may end a moment after the failure.
        org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> read(P + node + "NodeFactory", file));
        long deadline = System.currentTimeMillis() + 2000;
        while (watcherAlive(node) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(!watcherAlive(node), "the reader's watcher thread still polls after the failed run");
    }

    /**
     * A watcher is any live thread whose class name starts with the node's NodeModel$, so any
     * class nested in the model counts.
     */
    private static boolean watcherAlive(final String node) {
        return Thread.getAllStackTraces().keySet().stream()
            .anyMatch(t -> t.isAlive() && t.getClass().getName().startsWith(P + node + "NodeModel$"));
    }

    /**
     * The same two.mae is read plain and, for two.maegz, first gzipped into a new file; both must
     * give one row per structure.
     */
    @ParameterizedTest
    @ValueSource(strings = {"two.mae", "two.maegz"})
    void maestroReaderReadsOneRowPerStructure(final String name) throws Exception {
        m_dir = NodeTestSupport.start();
        File mae = NodeTestSupport.resource(m_dir, "two.mae");
        if (name.endsWith("gz")) {
            File gz = new File(m_dir, name);
            // try-with-resources closes the GZIPOutputStream before the read, and closing is what
            // writes the gzip trailer.
            try (InputStream in = new FileInputStream(mae); OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
                in.transferTo(out);
            }
            mae = gz;
        }
        List<DataRow> rows = read(P + "maemultifilereader.MAEMultiFileReaderNodeFactory", mae);
        assertEquals(2, rows.size());
        assertTrue(((MaestroValue)rows.get(0).getCell(0)).getMaestroValue().contains("ethanol"));
        assertTrue(((MaestroValue)rows.get(1).getCell(0)).getMaestroValue().contains("methane"));
    }

    /**
     * The one-cell mode with origin columns gives a single row of 4 cells, and its structure cell
     * includes methane, the second structure.
     */
    @Test
    void maestroReaderLoadsAllFilesIntoOneCellWithOriginColumns() throws Exception {
        m_dir = NodeTestSupport.start();
        File mae = NodeTestSupport.resource(m_dir, "two.mae");
        List<DataRow> rows = NodeTestSupport.rows(NodeTestSupport.run(NodeTestSupport.node(
            P + "maemultifilereader.MAEMultiFileReaderNodeFactory", s -> {
                files(s, mae);
                s.addString("load_file_into_cell", "Load all files in one cell");
                s.addBoolean("add_origin_columns", true);
            }))[0]);
        assertEquals(1, rows.size());
        assertEquals(4, rows.get(0).getNumCells());
        assertTrue(((MaestroValue)rows.get(0).getCell(0)).getMaestroValue().contains("methane"));
    }

    /** A run that fails (here on the file type) stops the thread that watches for cancelling. */
    @Test
    void maestroReaderStopsItsWatcherWhenExecuteFails() throws Exception {
        // Watcher threads alive before this run are recorded, so only threads started by the run
        // must have ended.
        m_dir = NodeTestSupport.start();
        File txt = new File(m_dir, "two.txt");
        Files.write(txt.toPath(), "not a structure\n".getBytes(StandardCharsets.UTF_8));
        Set<Thread> before = watchers();
        Node n = NodeTestSupport.node(P + "maemultifilereader.MAEMultiFileReaderNodeFactory", s -> files(s, txt));
        assertThrows(Exception.class, () -> NodeTestSupport.run(n));
        // Each watcher gets up to 2000 ms to finish, and one still alive passes only if it existed
        // before the run.
        for (Thread t : watchers()) {
            t.join(2000);
            assertTrue(before.contains(t) || !t.isAlive(), t.getName());
        }
    }

    /**
     * Collects threads whose class is nested in MAEMultiFileReaderNodeModel; getAllStackTraces
     * lists only live threads.
     */
    private static Set<Thread> watchers() {
        Set<Thread> result = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(P + "maemultifilereader.MAEMultiFileReaderNodeModel$")) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Writes the CT column of the two-structure table to out.mae. The written text must contain
     * the s_m_m2io_version key and read back as two structures, the second still methane.
     */
    @Test
    void maestroWriterWritesWhatTheReaderReadsBack() throws Exception {
        m_dir = NodeTestSupport.start();
        File in = NodeTestSupport.resource(m_dir, "two.mae");
        BufferedDataTable table = (BufferedDataTable)NodeTestSupport.run(NodeTestSupport.node(
            P + "maemultifilereader.MAEMultiFileReaderNodeFactory", s -> files(s, in)))[0];
        File out = new File(m_dir, "out.mae");
        NodeTestSupport.run(NodeTestSupport.node(P + "maefilewriter.MAEFileWriterNodeFactory", s -> {
            s.addString("column_name", "CT");
            s.addString("output_file_name", out.getAbsolutePath());
        }), table);

        String written = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("s_m_m2io_version"), written);
        List<DataRow> again = read(P + "maemultifilereader.MAEMultiFileReaderNodeFactory", out);
        assertEquals(2, again.size());
        assertTrue(((MaestroValue)again.get(1).getCell(0)).getMaestroValue().contains("methane"));
    }

    /**
     * Reads two.mae from m_dir, so the calling test must have set m_dir.
     */
    private BufferedDataTable readTwo() throws Exception {
        File in = NodeTestSupport.resource(m_dir, "two.mae");
        return (BufferedDataTable)NodeTestSupport.run(NodeTestSupport.node(
            P + "maemultifilereader.MAEMultiFileReaderNodeFactory", s -> files(s, in)))[0];
    }

    /**
     * Copies a row's cells in column order so NodeTestSupport.table can rebuild rows alone or
     * reordered.
     */
    private static DataCell[] cells(final DataRow r) {
        DataCell[] c = new DataCell[r.getNumCells()];
        for (int i = 0; i < c.length; i++) {
            c[i] = r.getCell(i);
        }
        return c;
    }

    /**
     * A destination named out, with no extension, is written as out.mae, which must read back as
     * two rows.
     */
    @Test
    void maestroWriterAddsMaeToAFileNameWithoutExtension() throws Exception {
        m_dir = NodeTestSupport.start();
        BufferedDataTable table = readTwo();
        NodeTestSupport.run(NodeTestSupport.node(P + "maefilewriter.MAEFileWriterNodeFactory", s -> {
            s.addString("column_name", "CT");
            s.addString("output_file_name", new File(m_dir, "out").getAbsolutePath());
        }), table);
        assertEquals(2, read(P + "maemultifilereader.MAEMultiFileReaderNodeFactory", new File(m_dir, "out.mae")).size());
    }

    /**
     * In multiple-files mode with one row and out.mae already present, the run must throw and
     * leave the file's content, keep, unchanged.
     */
    @Test
    void maestroWriterKeepsAnExistingFileForOneRowInMultipleFilesMode() throws Exception {
        m_dir = NodeTestSupport.start();
        BufferedDataTable two = readTwo();
        // Builds a one-row table from the first structure, using the two-row table's spec.
        BufferedDataTable one = NodeTestSupport.table(two.getDataTableSpec(),
            cells(NodeTestSupport.rows(two).get(0)));
        File out = new File(m_dir, "out.mae");
        Files.write(out.toPath(), "keep".getBytes(StandardCharsets.UTF_8));
        Node n = NodeTestSupport.node(P + "maefilewriter.MAEFileWriterNodeFactory", s -> {
            s.addString("column_name", "CT");
            s.addString("output_file_name", out.getAbsolutePath());
            s.addBoolean("write_to_multiple_files", true);
        });
        assertThrows(Exception.class, () -> NodeTestSupport.run(n, one));
        assertEquals("keep", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The output path comes from the File column of each row rather than from a fixed name. With
     * write_all and write_to_end off, write_start 2 picks structures from the two in the cell.
     */
    @Test
    void maestroWriterConvertsTheChosenStructuresOfACellNamedByAColumn() throws Exception {
        m_dir = NodeTestSupport.start();
        // two.mae is loaded as a class-path resource beside NodeTestSupport and put whole into one
        // MaestroCell, so that cell holds two structures.
        String mae = new String(NodeTestSupport.class.getResourceAsStream("two.mae").readAllBytes(), StandardCharsets.UTF_8);
        BufferedDataTable table = NodeTestSupport.table(
            new DataTableSpec(new String[]{"CT", "File"}, new DataType[]{MaestroCell.TYPE, StringCell.TYPE}),
            new DataCell[]{new MaestroCell(mae), new StringCell(new File(m_dir, "out.pdb").getAbsolutePath())});
        NodeTestSupport.run(NodeTestSupport.node(P + "maefilewriter.MAEFileWriterNodeFactory", s -> {
            s.addString("column_name", "CT");
            s.addBoolean("output_is_file", false);
            s.addBoolean("output_from_column", true);
            s.addString("output_file", "File");
            s.addBoolean("write_all", false);
            s.addBoolean("write_to_end", false);
            s.addString("write_start", "2");
        }), table);
        // Starting at structure 2 of 2 leaves one structure, and it is written as out_1.pdb. The
        // suffix counts files written, not structure positions.
        assertTrue(new File(m_dir, "out_1.pdb").isFile());
        assertFalse(new File(m_dir, "out_2.pdb").exists());
    }

    /**
     * The rows are swapped so methane, which has no bonds, comes first. Output port 2 must still
     * list only ethanol's 2 bonds, numbered from 1, so the second bond row reads 2 in column 1.
     */
    @Test
    void maeParserNumbersTheBondsOfAStructureThatFollowsOneWithoutBonds() throws Exception {
        m_dir = NodeTestSupport.start();
        BufferedDataTable two = readTwo();
        List<DataRow> rows = NodeTestSupport.rows(two);
        BufferedDataTable methaneFirst = NodeTestSupport.table(two.getDataTableSpec(),
            cells(rows.get(1)), cells(rows.get(0)));
        List<DataRow> bonds = NodeTestSupport.rows(NodeTestSupport.run(NodeTestSupport.node(
            P + "maeparser.MAEParserNodeFactory", s -> {
                s.addString("column_name", "CT");
                s.addBoolean("outputCTandAtoms", false);
                s.addBoolean("outputCTAll", true);
            }), methaneFirst)[2]);
        assertEquals(2, bonds.size());
        assertEquals("2", bonds.get(1).getCell(1).toString());
    }

    /**
     * The DataURL saved for md.cms must load into a fresh node and come back as the same file URI,
     * with nothing appended or stripped.
     */
    @Test
    void desmondTrajectoryReaderSavesAFileWithoutTheTrajectorySuffix() throws Exception {
        m_dir = NodeTestSupport.start();
        File cms = new File(m_dir, "md.cms");
        Node n = NodeTestSupport.node(P + "desmondtrajectoryreader.DesmondReaderNodeFactory", s -> files(s, cms));
        NodeSettings saved = n.getSettings();
        Node again = NodeTestSupport.node(P + "desmondtrajectoryreader.DesmondReaderNodeFactory", s -> { });
        again.loadSettings(saved);
        assertEquals(cms.toURI().toString(), again.getSettings().getStringArray("DataURL")[0]);
    }

    /**
     * The folder name holds a space, so the file URI carries %20. The writer must resolve the URI
     * to the real folder and write out.fp there.
     */
    @Test
    void fingerprintWriterWritesToAFileUrlWithEscapedSpaces() throws Exception {
        m_dir = NodeTestSupport.start();
        File out = new File(new File(m_dir, "my prints"), "out.fp");
        out.getParentFile().mkdirs();
        BufferedDataTable table = NodeTestSupport.table(
            new org.knime.core.data.DataTableSpec(new String[]{"FingerPrint"}, new org.knime.core.data.DataType[]{
                com.draralin.knime.type.fingerprint.FingerPrintCell.TYPE}),
            new org.knime.core.data.DataCell[]{
                new com.draralin.knime.type.fingerprint.FingerPrintCell(new byte[]{1, 2})},
            new org.knime.core.data.DataCell[]{new com.draralin.knime.type.fingerprint.FingerPrintCell(new byte[]{3})});
        NodeTestSupport.run(NodeTestSupport.node(P + "fpwriter.FingerprintWriterNodeFactory", s -> {
            s.addString("column_name", "FingerPrint");
            s.addString("fingerprint_writer_file_name", out.toURI().toString());
        }), table);

        // The fingerprint bytes of both rows are written back to back with nothing between them:
        // {1,2} then {3} gives {1,2,3}.
        org.junit.jupiter.api.Assertions.assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(out.toPath()));
    }

    /**
     * One two-carbon molfile record with its $$$$ terminator is passed to SDValidate.main. The
     * validator must write it to mols_good.sdf beside the input and leave mols_bad.sdf empty.
     */
    @Test
    void sdValidateToolWritesAnOrdinaryRecordToTheGoodFile() throws Exception {
        m_dir = NodeTestSupport.start();
        File in = new File(m_dir, "mols.sdf");
        String record = "ethane\n  test\n\n"
            + "  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5400    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0\n"
            + "M  END\n";
        Files.write(in.toPath(), (record + "$$$$\n").getBytes(StandardCharsets.UTF_8));

        com.draralin.knime.node.sdvalidator.SDValidate.main(new String[]{in.getAbsolutePath()});

        assertEquals(record + "$$$$\n",
            new String(Files.readAllBytes(new File(m_dir, "mols_good.sdf").toPath()), StandardCharsets.UTF_8)
                .replace(System.lineSeparator(), "\n"));
        // File.length returns 0 for an empty file and also for a missing one, so this only shows
        // that no bad record was written.
        assertEquals(0, new File(m_dir, "mols_bad.sdf").length());
    }

    /** A cancelled SMILES read ends with the cancel, not with the rows read so far as a result. */
    @Test
    void smilesReaderCancelledDoesNotReturnAPartialTable() throws Exception {
        // 200000 lines make a long read, and the context is cancelled before execute starts.
        m_dir = NodeTestSupport.start();
        File smi = new File(m_dir, "many.smi");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200000; i++) {
            text.append("CCO ethanol").append(i).append('\n');
        }
        Files.write(smi.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        Node n = NodeTestSupport.node(P + "smilesreader.SmilesFileReaderNodeFactory", s -> files(s, smi));
        n.configure(new org.knime.core.node.port.PortObjectSpec[0]);
        org.knime.core.node.ExecutionContext exec = new org.knime.core.node.ExecutionContext();
        exec.cancel();
        org.knime.core.node.port.PortObject[] out;
        // Catching the cancel is the expected outcome, and the test passes by returning at once.
        try {
            out = n.execute(new BufferedDataTable[0], exec);
        } catch (org.knime.core.node.CanceledExecutionException e) {
            return;
        }
        // Only a read that ended before the watcher saw the cancel may return, and then whole.
        assertEquals(200000, ((BufferedDataTable)out[0]).getRowCount());
    }

    /** A Maestro read cancelled after its first structure ends with the cancel, not with that one row as a result. */
    @Test
    void maestroReaderCancelledWhileReadingDoesNotReturnAPartialTable() throws Exception {
        m_dir = NodeTestSupport.start();
        File mae = NodeTestSupport.resource(m_dir, "two.mae");
        Node n = NodeTestSupport.node(P + "maemultifilereader.MAEMultiFileReaderNodeFactory", s -> files(s, mae));
        n.configure(new org.knime.core.node.port.PortObjectSpec[0]);
        // the user cancels once the first structure's progress is reported
        org.knime.core.node.ExecutionContext exec = new org.knime.core.node.ExecutionContext() {
            // Cancelling inside the first progress report means the cancel arrives after reading
            // has begun, and it must still surface as the exception rather than a one-row table.
            @Override
            public void setProgress(final double progress) {
                super.setProgress(progress);
                cancel();
            }
        };
        assertThrows(org.knime.core.node.CanceledExecutionException.class,
            () -> n.execute(new BufferedDataTable[0], exec));
    }
}
