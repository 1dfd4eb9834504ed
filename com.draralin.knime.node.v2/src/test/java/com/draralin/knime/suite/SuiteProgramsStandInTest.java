/*
 * Runs single nodes, or short chains of nodes, that start other suite programs, and checks their
 * tables, column properties, written files and error texts. Tests that need a script first copy it
 * into the scripts folder the plug-in reads from. Tests that need the chemistry packages or a
 * DISPLAY skip themselves through assumptions. The View CSV test changes a plug-in preference and
 * restores it in a finally block, because that preference store is shared with every other test in
 * the run. Each test takes a new support instance and reads its results by node order.
 */
package com.draralin.knime.suite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.runner.Workflow;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.workbench.ui.DraralinUIPlugin;

/**
 * The free nodes that start the suite's other programs, run through the host with the suite
 * stand-in: the plug-in scripts (fpinfo.py, fmp_analysis.py, glide_read_constraints.py, loaded from
 * the scripts folder), a user's script run through $DRARALIN/run, MultiSeqViewer, a backend's help,
 * the spreadsheet command of View CSV, and Maestro (which the connector and MaestroCmd start only
 * where there is a DISPLAY).
 */
class SuiteProgramsStandInTest {

    /**
     * Factory of the node that turns a previous table's structures into block text, shared by
     * several chains here.
     */
    static final String MOLECULE2MAE = "com.draralin.knime.node.molecule2mae.Molecule2MAENodeFactory";

    /** Puts a stand-in script in the scripts folder the plug-in loads scripts into (CUSTOM_KNIME_SCRIPTS may be unset here). */
    private static void loadScript(final String name) throws Exception {
        // The folder comes from the environment and is created if missing. REPLACE_EXISTING lets
        // repeated runs copy the same script again without failing.
        File scripts = new File(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS"));
        scripts.mkdirs();
        Files.copy(new File(StandInTestSupport.DRARALIN, "scripts/" + name).toPath(),
            new File(scripts, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static boolean hasDisplay() {
        // An unset or empty DISPLAY both count as no display.
        String display = System.getenv("DISPLAY");
        return display != null && !display.isEmpty();
    }

    /**
     * Returns the text of one column of a result's first table, one string per row, in row order.
     */
    private static List<String> column(final Workflow.Result r, final int col) {
        List<String> values = new ArrayList<>();
        for (DataRow row : StandInTestSupport.rows(r, 0)) {
            values.add(row.getCell(col).toString());
        }
        return values;
    }

    @Test
    void fepReaderReadsCycleClosureFreeEnergies() throws Exception {
        assumeTrue(StandInTestSupport.hasChemistryPackages(), "needs Debian's python3-rdkit and openbabel");
        StandInTestSupport t = StandInTestSupport.start();
        loadScript("fmp_analysis.py");
        File fmp = t.resource("map_out.fmp");

        List<Workflow.Result> res = t.node("fep", "com.draralin.knime.node.fepreader.FEPReaderNodeFactory", s -> {
            // The URL is passed as a one-element string array, and trajectory extraction is off so
            // only the free-energy tables are built.
            s.addStringArray("DataURL", fmp.toURI().toString());
            s.addBoolean("extract_trajectories", false);
        }).run();

        // edges L1->L2 -0.4, L2->L3 -0.8, L1->L3 -1.5 (errors 0.1, 0.1, 0.2) closed by weighted
        // least squares and anchored to the experimental mean -7.5667
        List<DataRow> nodes = StandInTestSupport.rows(res.get(0), 0);
        // Cell 2 holds the ligand name and cell 4 the fitted free energy. The three expected
        // values average (-6.9833 - 7.4333 - 8.2833) / 3 = -7.5667, the anchor named above.
        assertEquals(3, nodes.size());
        double[] expected = {-6.9833, -7.4333, -8.2833};
        for (int i = 0; i < 3; i++) {
            assertEquals("L" + (i + 1), nodes.get(i).getCell(2).toString());
            assertEquals(expected[i], ((DoubleCell)nodes.get(i).getCell(4)).getDoubleValue(), 1e-3);
        }
        List<DataRow> edges = StandInTestSupport.rows(res.get(0), 1);
        // The first edge's cell 7 is -7.4333 - (-6.9833) = -0.45, the fitted L1->L2 difference,
        // between the raw -0.4 and the -0.3 cycle gap spread over the loop.
        assertEquals(-0.45, ((DoubleCell)edges.get(0).getCell(7)).getDoubleValue(), 1e-3);
    }

    /** The reader takes a file fpinfo.py accepts, bytes and precision; the writer writes those bytes back; a file fpinfo.py refuses fails the reader. */
    @Test
    void fingerprintReaderAndWriter() throws Exception {
        StandInTestSupport t = StandInTestSupport.start();
        // The reader calls this script to check and read the file, so it must be in place before
        // the workflow runs.
        loadScript("fpinfo.py");
        File fp = t.resource("phenol.fp");
        File notFp = t.resource("three.smi");
        File out = new File(t.m_dir, "copy.fp");
        String reader = "com.draralin.knime.node.fpreader.FingerprintReaderNodeFactory";

        List<Workflow.Result> res = t.node("read", reader, s -> s.addString("filename", fp.toURI().toString()))
            .node("write", "com.draralin.knime.node.fpwriter.FingerprintWriterNodeFactory", s -> {
                s.addString("fingerprint_writer_file_name", out.getAbsolutePath());
                s.addBoolean("overwrite_ok", true);
            }, "read:0")
            .node("refused", reader, s -> s.addString("filename", notFp.toURI().toString())).run();

        StandInTestSupport.rows(res.get(0), 0);
        // The precision comes back as a property of the first column's spec, not as a cell.
        assertEquals("32", res.get(0).table(0).getDataTableSpec().getColumnSpec(0).getProperties()
            .getProperty("fingerprint_precision"));
        assertNull(res.get(1).error);
        // Byte-for-byte equality: the writer must reproduce the input file exactly.
        assertArrayEquals(Files.readAllBytes(fp.toPath()), Files.readAllBytes(out.toPath()));
        // The whole error text is compared, including the input file's URI.
        assertEquals("Execute failed: File '" + notFp.toURI() + "' is not a valid canvas binary fingerprint",
            res.get(2).error);
    }

    @Test
    void glideGridReaderListsTheGridsConstraints() throws Exception {
        StandInTestSupport t = StandInTestSupport.start();
        loadScript("glide_read_constraints.py");
        File grid = new File(t.m_dir, "site1.zip");
        // The grid archive holds an input file naming the grid file and two CONSTRAINT lines, plus
        // a three-byte grid file.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(grid))) {
            z.putNextEntry(new ZipEntry("site1.in"));
            z.write("GRIDFILE site1.grd\nCONSTRAINT hb1 H-bond Donor\nCONSTRAINT pos1 Positional\n"
                .getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("site1.grd"));
            z.write(new byte[] {1, 2, 3});
        }

        List<Workflow.Result> res = t.node("grid",
            "com.draralin.knime.node.glidegridmultireader.GlideGridMultiReaderNodeFactory", s -> {
                s.addStringArray("DataURL", grid.toURI().toString());
                // Grid saving is off, given as a one-element array parallel to the URL array.
                s.addBooleanArray("saveGrid", false);
            }).run();

        // The single cell is the archive's path without ".zip", in the same folder.
        assertEquals(List.of(grid.getParentFile().getAbsolutePath() + File.separator + "site1"), column(res.get(0), 0));
        DataColumnProperties p = res.get(0).table(0).getDataTableSpec().getColumnSpec(0).getProperties();
        // Each list property ends every entry with its separator, tab or semicolon. The grids
        // property repeats "site1" once per constraint, so two constraints give "site1;site1;".
        assertEquals("hb1\tpos1\t", p.getProperty("glide_constraints"));
        assertEquals("H-bond Donor\tPositional\t", p.getProperty("glide_constraint_types"));
        assertEquals("site1;site1;", p.getProperty("glide_constraint_grids"));
    }

    @Test
    void desmondReaderListsTrajectories() throws Exception {
        StandInTestSupport t = StandInTestSupport.start();
        File cms = new File(t.m_dir, "run1-out.cms");
        // A minimal structure file holding only a version block. The run1_trj folder made next to
        // it is found by the reader from the "run1" prefix.
        Files.writeString(cms.toPath(), "{\n s_m_m2io_version\n :::\n 2.0.0\n}\n");
        new File(t.m_dir, "run1_trj").mkdir();

        List<Workflow.Result> res = t.node("traj",
            "com.draralin.knime.node.desmondtrajectoryreader.DesmondReaderNodeFactory",
            s -> s.addStringArray("DataURL", cms.toURI().toString())).run();

        // Column 0 holds the file's name alone, not its path.
        assertEquals(List.of("run1-out.cms"), column(res.get(0), 0));
    }

    @Test
    void getHelpReturnsTheBackendsHelpText() throws Exception {
        StandInTestSupport t = StandInTestSupport.start();

        List<Workflow.Result> res = t.node("help", "com.draralin.knime.node.gethelp.GetHelpNodeFactory",
            s -> s.addString("backend", "$DRARALIN/utilities/structconvert")).run();

        assertTrue(column(res.get(0), 0).get(0).startsWith("usage: structconvert "), column(res.get(0), 0).get(0));
    }

    @Test
    void chemExternalToolRunsAUsersScriptThatAddsAProperty() throws Exception {
        assumeTrue(StandInTestSupport.hasChemistryPackages(), "needs Debian's python3-rdkit and openbabel");
        StandInTestSupport t = StandInTestSupport.start();
        File script = t.resource("add_heavy_atom_count.py");

        List<Workflow.Result> res = t.smilesReader("read", t.resource("three.smi"))
            .node("mae", MOLECULE2MAE, s -> { }, "read:0")
            .node("tool", "com.draralin.knime.node.chemexttool.ChemExternalToolNodeFactory", s -> {
                // Three input slots, of which only the first names a column. The node's inputs are
                // passed as "mae:0", "-", "-" to match that.
                s.addStringArray("input_column_names", "CT", "", "");
                // The %input_1% and %output_1% placeholders are filled in by the node with the
                // files it writes and reads back.
                s.addString("cmd_line", "$DRARALIN/run " + script.getAbsolutePath() + " %input_1% %output_1%");
            }, "mae:0", "-", "-").run();

        List<String> cts = column(res.get(2), 0);
        // Heavy atoms are C and O only: ethanol 2+1, phenol 6+1, acetic acid 2+2.
        int[] heavy = {3, 7, 4}; // ethanol, phenol, acetic acid
        assertEquals(3, cts.size());
        for (int i = 0; i < 3; i++) {
            // (?s) lets .* cross lines. The count must follow the non-blank title and be followed
            // by whitespace, so a 3 cannot match 30.
            assertTrue(cts.get(i).matches("(?s)f_m_ct \\{\\s+s_m_title\\s+i_user_heavy_atoms\\s+:::\\s+\\S+\\s+"
                + heavy[i] + "\\s.*"), cts.get(i));
        }
    }

    @Test
    void multiSeqViewerAppliesItsCommandsToTheSequences() throws Exception {
        StandInTestSupport t = StandInTestSupport.start();
        File fasta = t.resource("two_sequences.fasta");

        List<Workflow.Result> res = t.node("seq", "com.draralin.knime.node.seqreader.SequenceReaderNodeFactory",
            s -> s.addString("DataURL", fasta.toURI().toString()))
            .node("msv", "com.draralin.knime.node.multiseqviewer.MultiSeqViewerNodeFactory",
                s -> s.addString("cmd_line", "ungap\nupper\nsort"), "seq:0").run();

        assertEquals(List.of(">seqA\nMKVLYIAKQ\n>seqB\nMKTAYIAKQ\n"), column(res.get(1), 0));
    }

    /** On the whole table, the PDB reader's cells (text cells) are written as one PDB file for MultiSeqViewer. */
    @Test
    void multiSeqViewerReadsTheWholePdbTable() throws Exception {
        StandInTestSupport t = StandInTestSupport.start();

        List<Workflow.Result> res = t.reader("pdb", "com.draralin.knime.node.pdbreader.PDBFileReaderNodeFactory",
            t.resource("ala_gly.pdb"), t.resource("glycine_b.pdb"))
            .node("msv", "com.draralin.knime.node.multiseqviewer.MultiSeqViewerNodeFactory", s -> { }, "pdb:0").run();

        // one sequence a chain: ALA-GLY on chain A, glycine on chain B
        assertTrue(column(res.get(1), 0).get(0).matches(">\\S+_A\nAG\n>\\S+_B\nG\n"), column(res.get(1), 0).get(0));
    }

    /** View CSV writes its input as CSV and starts the command of the ooffice.calccmdline preference on it. */
    @Test
    void viewCsvOpensItsTableWithTheSpreadsheetCommand() throws Exception {
        StandInTestSupport t = StandInTestSupport.start();
        File copy = new File(t.m_dir, "opened.csv");
        File open = new File(t.m_dir, "open.sh");
        // The script copies its second argument onto its first. With "sh open.sh <copy>" as the
        // preference and the CSV path added by the node, $1 is the copy target and $2 the written
        // CSV.
        Files.writeString(open.toPath(), "cp \"$2\" \"$1\"\n");
        String key = "ooffice.calccmdline";
        // The old value is kept so the finally block can restore it even when an assertion inside
        // fails.
        String before = DraralinUIPlugin.getDefault().getPreferenceStore().getString(key);
        DraralinUIPlugin.getDefault().getPreferenceStore().setValue(key, "sh " + open + " " + copy);
        try {
            List<Workflow.Result> res = t.smilesReader("read", t.resource("three.smi"))
                .node("view", "com.draralin.knime.node.viewcsv.ViewCSVNodeFactory", s -> { }, "read:0").run();
            assertNull(res.get(1).error);
            // Polls up to 100 times at 100 ms, about ten seconds, and leaves the loop as soon as
            // the copy appears.
            for (int i = 0; i < 100 && !copy.exists(); i++) {
                Thread.sleep(100); // the node starts the command and does not wait for it
            }
        } finally {
            DraralinUIPlugin.getDefault().getPreferenceStore().setValue(key, before);
        }
        // The header starts with an empty cell for the row-key column. Every line ends with a
        // comma, and string cells are quoted.
        assertEquals(List.of(",Smiles,Title,", "Row0,\"CCO\",\"ethanol\",", "Row1,\"Oc1ccccc1\",\"phenol\",",
            "Row2,\"CC(=O)O\",\"acetic_acid\","), Files.readAllLines(copy.toPath()));
    }

    /** Maestro connector with a DISPLAY, not interactive: the structures sent come back as the asked output type. */
    @Test
    void maestroConnectorExchangesStructuresWithMaestro() throws Exception {
        assumeTrue(hasDisplay(), "the node starts Maestro only where there is a DISPLAY");
        assumeTrue(StandInTestSupport.hasChemistryPackages(), "needs Debian's python3-rdkit and openbabel");
        StandInTestSupport t = StandInTestSupport.start();

        List<Workflow.Result> res = t.smilesReader("read", t.resource("three.smi"))
            .node("mae", MOLECULE2MAE, s -> { }, "read:0")
            .node("maestro", "com.draralin.knime.node.knimemaestroconnector.KnimeMaestroNodeFactory", s -> {
                s.addString("column_name", "CT");
                s.addBoolean("run_interactively", false);
                s.addString("output_type", "Sdf");
            }, "mae:0").run();

        List<String> sdf = column(res.get(2), 0);
        // The first line of each SD cell is its title, so the three titles must come back in input
        // order.
        assertEquals(List.of("ethanol", "phenol", "acetic_acid"), sdf.stream().map(s -> s.split("\n")[0]).toList());
        assertTrue(sdf.get(1).contains("M  END"), sdf.get(1));
    }

    /** MaestroCmd with a DISPLAY: the script runs on the imported structures and what Maestro exports is read back. */
    @Test
    void maestroCmdRunsItsScriptInMaestro() throws Exception {
        assumeTrue(hasDisplay(), "the node starts Maestro only where there is a DISPLAY");
        assumeTrue(StandInTestSupport.hasChemistryPackages(), "needs Debian's python3-rdkit and openbabel");
        StandInTestSupport t = StandInTestSupport.start();
        File butane = new File(t.m_dir, "butane.smi");
        // The command below imports this extra file, so the output gets a fourth row after the
        // three piped structures.
        Files.writeString(butane.toPath(), "CCCC butane\n");

        List<Workflow.Result> res = t.smilesReader("read", t.resource("three.smi"))
            .node("mae", MOLECULE2MAE, s -> { }, "read:0")
            .node("cmd", "com.draralin.knime.node.maestrocmd.MaestroCmdNodeFactory", s -> {
                s.addString("column_name", "CT");
                // The path is quoted inside the command text so a path with spaces stays one
                // argument.
                s.addString("cmd_line", "entryimport \"" + butane.getAbsolutePath() + "\"");
                s.addString("output_type", "Smiles");
            }, "mae:0").run();

        // The three input structures come first in their original order, and the imported butane
        // comes last.
        assertEquals(List.of("CCO", "Oc1ccccc1", "CC(=O)O", "CCCC"), column(res.get(2), 0));
    }
}
