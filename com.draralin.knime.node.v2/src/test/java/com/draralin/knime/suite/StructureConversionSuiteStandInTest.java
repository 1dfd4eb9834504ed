/*
 * Runs small workflows through the test host and checks what the structure and sequence nodes
 * produce. A reader node is built from packaged test files, optional converter nodes are chained
 * after it, and the last node's table text or cells are checked against expected fragments or
 * values. Every test starts its own support instance, so no workflow state is shared between
 * cases. The parameter sources pair each test with its inputs. The SFileChooser-free parts, such
 * as FASTA round trips and empty-file errors, use the same build, run and inspect order.
 */
package com.draralin.knime.suite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.knime.core.data.DataRow;
import org.knime.runner.Workflow;

/**
 * The structure and sequence conversion nodes with the suite stand-in's structconvert, seqconvert
 * and proplister.py: every structure comes back on its own row with its title and properties.
 */
class StructureConversionSuiteStandInTest {

    /**
     * Package prefix that the node factory names below are built from by plain string
     * concatenation.
     */
    static final String N = "com.draralin.knime.node.";

    static final String MOLECULE_READER = N + "maemultifilereader.MAEMultiFileReaderNodeFactory";

    static final String MAE2SDF = N + "mae2sdf.MAE2SdfNodeFactory";

    static final String MOLECULE2MAE = N + "molecule2mae.Molecule2MAENodeFactory";

    @BeforeAll
    static void packages() {
        // An assumption that fails in a @BeforeAll method stops every test in the class, and JUnit
        // reports them as skipped rather than failed.
        assumeTrue(StandInTestSupport.hasChemistryPackages(), "needs Debian's python3-rdkit and openbabel");
    }

    /** Reader, its files, the nodes chained after it, and what each output row of the last one holds. */
    static Stream<Arguments> conversions() {
        // Each case holds the reader factory, the resource files it reads, the factories chained
        // after it in order, and one list per expected output row of substrings that row must
        // contain, with the rows in output order.
        return Stream.of(
            Arguments.of(MOLECULE_READER, List.of("two.mae"), List.of(MAE2SDF), List.of(
                List.of("water molecule\n", ">  <r_user_score>\n-1.25\n", ">  <b_user_active>\n1\n"),
                List.of("formaldehyde\n", "  1  2  2  0", ">  <b_user_active>\n0\n"))),
            Arguments.of(MOLECULE_READER, List.of("two.mae"), List.of(N + "mae2mol2.MAE2Mol2NodeFactory"), List.of(
                List.of("@<TRIPOS>MOLECULE\nwater molecule\n 3 2 "), List.of("@<TRIPOS>MOLECULE\nformaldehyde\n 4 3 "))),
            Arguments.of(MOLECULE_READER, List.of("two.mae"), List.of(N + "mae2pdb.MAE2PdbNodeFactory"), List.of(
                List.of("TITLE     water molecule\n"), List.of("TITLE     formaldehyde\n", "CONECT    1    2    2    3    4"))),
            Arguments.of(MOLECULE_READER, List.of("two.mae"), List.of(N + "maetosmiles.MAEtoSmilesNodeFactory"), List.of(
                List.of("Row0|O|water molecule"), List.of("Row1|C=O|formaldehyde"))),
            Arguments.of(MOLECULE_READER, List.of("two.mae"),
                List.of(MAE2SDF, N + "canvassdtosmiles.CanvasSDtoSmilesNodeFactory"), List.of(
                List.of("|O|water molecule"), List.of("|C=O|formaldehyde"))),
            // Molecule to MAE from SD, SMILES (all hydrogens explicit), MOL2 and PDB
            Arguments.of(MOLECULE_READER, List.of("two.mae"), List.of(MAE2SDF, MOLECULE2MAE), List.of(
                List.of("\"water molecule\"", "r_user_score", "-1.25", "m_atom[3]"), List.of("formaldehyde", "m_bond[3]"))),
            Arguments.of(StandInTestSupport.SMILES_READER, List.of("three.smi"), List.of(MOLECULE2MAE), List.of(
                List.of("m_atom[9]", "|ethanol"), List.of("m_atom[13]", "|phenol"), List.of("m_atom[8]", "|acetic_acid"))),
            Arguments.of(N + "mol2reader.Mol2FileReaderNodeFactory", List.of("two.mol2"), List.of(MOLECULE2MAE), List.of(
                List.of("\"ethanol\"", "m_atom[9]"), List.of("\"acetic acid\"", "m_atom[8]"))),
            // carboxylate O.co2 with ar bonds and N.4 (which RDKit refuses) keep their charges: O -1, N +1
            Arguments.of(N + "mol2reader.Mol2FileReaderNodeFactory", List.of("charged.mol2"), List.of(MOLECULE2MAE), List.of(
                List.of("\"acetate\"", " 8 -1\n"), List.of("\"methylammonium\"", " 7 1\n"), List.of("\"ethanol\""))),
            // the SMILES' stereo centres come back
            Arguments.of(StandInTestSupport.SMILES_READER, List.of("alanines.smi"),
                List.of(MOLECULE2MAE, N + "maetosmiles.MAEtoSmilesNodeFactory"), List.of(
                List.of("Row0|C[C@H](N)C(=O)O|L-alanine"), List.of("Row1|C[C@@H](N)C(=O)O|D-alanine"))),
            Arguments.of(N + "pdbreader.PDBFileReaderNodeFactory", List.of("ala_gly.pdb", "serine.pdb"),
                List.of(MOLECULE2MAE), List.of(
                List.of("\"ALA-GLY DIPEPTIDE\"", "m_atom[20]", "m_bond[19]", " GLY 2 A"), List.of("SERINE", "m_atom[14]"))));
    }

    @ParameterizedTest
    @MethodSource("conversions")
    void conversionKeepsEachStructureWithItsTitle(final String reader, final List<String> files,
        final List<String> chain, final List<List<String>> expected) throws Exception {
        // A fresh support instance for each parameter set, so nodes and results from one case
        // never reach the next.
        StandInTestSupport t = StandInTestSupport.start();
        File[] in = new File[files.size()];
        for (int i = 0; i < in.length; i++) {
            in[i] = t.resource(files.get(i));
        }
        // The reader is always named n0, which lets the loop below wire each chain node to the one
        // before it by name.
        t.reader("n0", reader, in);
        for (int i = 0; i < chain.size(); i++) {
            // Node i+1 takes port 0 of node i, so a chain of two gives n0 -> n1 -> n2. The
            // settings lambda is empty, so every converter runs with its defaults.
            t.node("n" + (i + 1), chain.get(i), s -> { }, "n" + i + ":0");
        }
        List<Workflow.Result> res = t.run();

        // Results are indexed in the order nodes were added, so chain.size() is the last node. The
        // lookahead split cuts only before a line starting with "Row<n>|" and keeps that prefix,
        // so multi-line cells such as SD text stay with their row, and piece 0 is the header.
        String[] rows = StandInTestSupport.text(res.get(chain.size()), 0).split("\n(?=Row\\d+\\|)");
        // The header piece is not a row, hence the minus one. The message prints every piece so a
        // wrong count shows the whole table.
        assertEquals(expected.size(), rows.length - 1, String.join("\n", rows));
        for (int r = 0; r < expected.size(); r++) {
            for (String part : expected.get(r)) {
                // Each fragment only has to occur somewhere in its row, in any order. Row r of the
                // expectations is piece r+1 because of the header.
                assertTrue(rows[r + 1].contains(part), "row " + r + " lacks '" + part + "':\n" + rows[r + 1]);
            }
        }
    }

    @Test
    void moleculeReaderReadsSdMol2PdbAndSmilesFiles() throws Exception {
        StandInTestSupport t = StandInTestSupport.start();
        // One reader over four formats. The expected list below follows file order: two from the
        // SD file, two from MOL2, one from the PDB file and three from SMILES, eight rows in all.
        List<Workflow.Result> res = t.reader("read", MOLECULE_READER, t.resource("two.sdf"), t.resource("two.mol2"),
            t.resource("ala_gly.pdb"), t.resource("three.smi")).run();

        List<DataRow> rows = StandInTestSupport.rows(res.get(0), 0);
        // Each cell is the structure's block text. Splitting once at the first ":::" line and
        // taking the first line after it, trimmed, gives the first value. Here that is the title,
        // so "ethanol" in a block with "s_m_title :::  ethanol" becomes "ethanol", and titles with
        // spaces keep their quotes.
        assertEquals(List.of("ethanol", "\"acetic acid\"", "ethanol", "\"acetic acid\"", "\"ALA-GLY DIPEPTIDE\"",
            "ethanol", "phenol", "acetic_acid"),
            rows.stream().map(r -> r.getCell(0).toString().split("\n *:::\n *", 2)[1].split("\n")[0].trim())
                .collect(Collectors.toList()));
        // the SD file's properties become Maestro properties
        assertTrue(rows.get(1).getCell(0).toString().contains("r_sd_MW"));
        // Row 1 is the second structure of the SD file, whose SD properties must appear under
        // Maestro-style names with their values.
        assertTrue(rows.get(1).getCell(0).toString().contains("60.05"));
    }

    @ParameterizedTest
    @MethodSource("writerFormats")
    void maestroWriterWritesEachFormat(final String ext, final List<String> outFiles, final List<String> expected)
        throws Exception {
        StandInTestSupport t = StandInTestSupport.start();
        // Output goes in the support's working directory, which the expected file names below are
        // resolved against.
        File out = new File(t.m_dir, "out." + ext);
        List<Workflow.Result> res = t.reader("read", MOLECULE_READER, t.resource("two.mae"))
            .node("write", N + "maefilewriter.MAEFileWriterNodeFactory",
                s -> s.addString("output_file_name", out.getAbsolutePath()), "read:0")
            .run();

        // A null error means the writer node executed without failing.
        assertNull(res.get(1).error);
        StringBuilder text = new StringBuilder();
        for (String f : outFiles) {
            // For PDB the writer produces one numbered file per structure, so the files are joined
            // in the listed order before searching.
            text.append(Files.readString(new File(t.m_dir, f).toPath()));
        }
        int from = 0;
        for (String part : expected) {
            // Searching from the end of the previous match makes the check order-sensitive:
            // "$$$$\nformaldehyde" must come after the first structure's score, or the test fails.
            int at = text.indexOf(part, from);
            assertTrue(at >= 0, "'" + part + "' not found in order in\n" + text);
            from = at + part.length();
        }
    }

    static Stream<Arguments> writerFormats() {
        return Stream.of(
            Arguments.of("sdf", List.of("out.sdf"), List.of("water molecule\n", "<r_user_score>\n-1.25", "$$$$\nformaldehyde\n")),
            Arguments.of("mol2", List.of("out.mol2"), List.of("@<TRIPOS>MOLECULE\nwater molecule\n", "@<TRIPOS>MOLECULE\nformaldehyde\n")),
            Arguments.of("pdb", List.of("out_1.pdb", "out_2.pdb"), List.of("TITLE     water molecule\n", "TITLE     formaldehyde\n")));
    }

    @Test
    void maeParserTabulatesStructureAtomAndBondProperties() throws Exception {
        StandInTestSupport t = StandInTestSupport.start();
        List<Workflow.Result> res = t.reader("read", MOLECULE_READER, t.resource("two.mae"))
            .node("parse", N + "maeparser.MAEParserNodeFactory", s -> {
                // Only the setting for all structure-level columns is switched on, which produces
                // the three tables checked below.
                s.addBoolean("outputCTandAtoms", false);
                s.addBoolean("outputCTAll", true);
            }, "read:0")
            .run();

        // Table 0 has one row per structure, and its header gives each column name with its cell
        // type.
        assertEquals(String.join("\n",
            "ct-id IntCell|title StringCell|entry_name StringCell|score DoubleCell|rank IntCell|active BooleanCell",
            "Row0|1|water molecule|water.1|-1.25|1|true",
            "Row1|2|formaldehyde|form.1|-3.5|2|false"), StandInTestSupport.text(res.get(1), 0));
        // Table 1 has one row per atom: three for water plus four for formaldehyde gives 7.
        assertEquals(7, StandInTestSupport.rows(res.get(1), 1).size());
        List<DataRow> bonds = StandInTestSupport.rows(res.get(1), 2);
        // Water has two bonds, so bond row index 2 is the first row of the second structure and
        // starts with its ct-id 2. The first five cells are joined with "|" to be compared as one
        // string.
        assertEquals("2|1|1|2|2", bonds.get(2).getCell(0) + "|" + bonds.get(2).getCell(1) + "|"
            + bonds.get(2).getCell(2) + "|" + bonds.get(2).getCell(3) + "|" + bonds.get(2).getCell(4));
    }

    /** FASTA read into sequence or alignment cells and written back to FASTA unchanged. */
    @ParameterizedTest
    @MethodSource("fastaRoundTrips")
    void fastaReadAndWrittenBack(final String reader, final String writer, final String fasta, final int rows)
        throws Exception {
        StandInTestSupport t = StandInTestSupport.start();
        File in = t.resource(fasta);
        File out = new File(t.m_dir, "out.fasta");
        List<Workflow.Result> res = t.node("read", N + reader, s -> {
            // Both keys get the same URL, so whichever of the two a reader in fastaRoundTrips
            // reads, it points at the input.
            s.addString("DataURL", in.toURI().toString());
            s.addString("filename", in.toURI().toString());
        }).node("write", N + writer, s -> s.addString("output_file_name", out.getAbsolutePath()), "read:0").run();

        // Sequence files give one row per sequence (3). The alignment file gives a single row
        // holding the whole alignment.
        assertEquals(rows, StandInTestSupport.rows(res.get(0), 0).size());
        assertNull(res.get(1).error);
        // The whole written file must equal the input text exactly, line breaks included.
        assertEquals(Files.readString(in.toPath()), Files.readString(out.toPath()));
    }

    static Stream<Arguments> fastaRoundTrips() {
        return Stream.of(
            Arguments.of("seqreader.SequenceReaderNodeFactory", "seqwriter.SequenceWriterNodeFactory", "sequences.fasta", 3),
            Arguments.of("alignreader.AlignmentReaderNodeFactory", "alignwriter.AlignmentWriterNodeFactory", "alignment.fasta", 1));
    }

    /** An empty input file: the stand-in converts nothing and the reader says so. */
    @ParameterizedTest
    @MethodSource("emptyFiles")
    void emptyFileGivesTheReadersMessage(final String ext, final String reader, final boolean range) throws Exception {
        StandInTestSupport t = StandInTestSupport.start();
        File empty = new File(t.m_dir, "empty." + ext);
        // A zero-length file is written fresh for each case.
        Files.writeString(empty.toPath(), "");
        // The alignment reader is set through its own keys with importAll off and a count of 2.
        // The molecule reader goes through the generic reader helper.
        if (range) {
            t.node("read", reader, s -> {
                s.addString("DataURL", empty.toURI().toString());
                s.addBoolean("importAll", false);
                s.addInt("totalLigand", 2);
            });
        } else {
            t.reader("read", reader, empty);
        }
        String error = t.run().get(0).error;

        // The null test comes first so contains is never called on null. String.valueOf shows
        // "null" as the message when no error came back.
        assertTrue(error != null && error.contains("No Input read in"), String.valueOf(error));
    }

    static Stream<Arguments> emptyFiles() {
        return Stream.of(Arguments.of("sdf", MOLECULE_READER, false),
            Arguments.of("fasta", N + "alignreader.AlignmentReaderNodeFactory", true));
    }
}
