/*
 * Checks the Maestro, SD and SMILES text handling in MAEFileUtils and the types around it
 * (MaestroCell, TypeObject, HypothesisIterator, the reader settings, DesmondCMSCell) against two
 * small inline records. WATER is one Maestro CT, and SD is one molfile record, and most tests
 * build their variants with string replace. The plug-in is started once before any test through
 * start(), which UtilRulesTest also calls. Tests that write files use a JUnit temporary directory
 * and read the result back as text.
 */
package com.draralin.knime.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.util.NodeUtils.TypeEnum;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.chem.types.SdfCellFactory;
import org.knime.chem.types.SmilesCell;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.ExecutionContext;
import org.knime.runner.Host;
import org.knime.runner.PluginPreferenceStore;

/** The merged MAEFileUtils on Maestro, SD and SMILES text, with the plug-in started as the runner does. */
class MAEFileUtilsTest {

    /**
     * One f_m_ct block: the header keys before ":::" take the values after it in the same order,
     * so s_m_title is "water molecule" and r_user_energy is -1.5. The m_atom[3] and m_bond[2]
     * blocks give the atom and bond counts. Replacing "water" with "ice" turns the title into "ice
     * molecule".
     */
    static final String WATER = "f_m_ct {\n"
        + "  s_m_title\n"
        + "  r_user_energy\n"
        + "  :::\n"
        + "  \"water molecule\"\n"
        + "  -1.5\n"
        + "  m_atom[3] {\n"
        + "    # First column is atom index #\n"
        + "    i_m_mmod_type\n"
        + "    r_m_x_coord\n"
        + "    :::\n"
        + "    1 16 0.0\n"
        + "    2 42 0.9\n"
        + "    3 42 -0.3\n"
        + "    :::\n"
        + "  }\n"
        + "  m_bond[2] {\n"
        + "    i_m_from\n"
        + "    i_m_to\n"
        + "    :::\n"
        + "    1 1 2\n"
        + "    2 1 3\n"
        + "    :::\n"
        + "  }\n"
        + "}\n";

    /**
     * A title line, a comment line, a blank line, a counts line with zero atoms and bonds, and "M
     * END". There is no "$$$$" terminator, and the count and rename tests rely on that.
     */
    static final String SD = "benzene\n  made by hand\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n";

    @BeforeAll
    static void start() throws Exception {
        // The preference directory is set only when unset, so a directory given on the command
        // line or by an earlier class stays. A second call, as from UtilRulesTest, also leaves the
        // first temporary directory in place.
        if (System.getProperty(PluginPreferenceStore.DIR_PROPERTY) == null) {
            System.setProperty(PluginPreferenceStore.DIR_PROPERTY, Files.createTempDirectory("prefs").toString());
        }
        Host.start();
    }

    @Test
    void maestroCellReadsTitleAtomsBondsAndProperties() throws Exception {
        MaestroCell cell = new MaestroCell(WATER);
        assertEquals(1, cell.getNumberOfCts());
        assertEquals("water molecule", cell.getTitle());
        assertEquals(3, cell.getNumberOfAtoms());
        assertEquals(2, cell.getNumberOfBonds());
        // The value comes back with surrounding whitespace, hence the trim.
        assertEquals("-1.5", MAEFileUtils.getPropertyFromMAEString("r_user_energy", WATER).trim());

        HashSet<String> props = new HashSet<String>();
        // Two CTs are passed, the second titled "ice molecule". The set only has to contain
        // entries starting with each header key, so entries that carry text after the name also
        // pass.
        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(WATER + WATER.replace("water", "ice"), props);
        assertTrue(props.stream().anyMatch(p -> p.startsWith("s_m_title")), props.toString());
        assertTrue(props.stream().anyMatch(p -> p.startsWith("r_user_energy")), props.toString());

        // several CTs: only the count is read
        MaestroCell two = new MaestroCell(WATER + WATER);
        assertEquals(2, two.getNumberOfCts());
    }

    @Test
    void columnTypeGivesTypeAndExtension() {
        assertEquals(TypeEnum.MAESTRO, TypeObject.get(MaestroCell.TYPE).getTypeEnum());
        assertEquals(".mae", TypeObject.get(MaestroCell.TYPE).getExt());
        // The SD type is taken from a cell made by SdfCellFactory rather than from a constant, so
        // it is the type such cells actually get.
        TypeObject sd = TypeObject.get(SdfCellFactory.create(SD).getType());
        assertEquals(TypeEnum.SD, sd.getTypeEnum());
        assertEquals(".sdf", sd.getExt());
        assertEquals(".smi", TypeObject.get(SmilesCell.TYPE).getExt());
    }

    @Test
    void sdTitleIsItsFirstLineAndSettingItTerminatesTheRecord() {
        // For SD, the key is the record's first line.
        assertEquals("benzene", MAEFileUtils.getKeyStringWithType(TypeEnum.SD, SD));
        // Only the first line is replaced, and because SD has no terminator, "$$$$" is appended.
        String renamed = MAEFileUtils.setKeyStringWithType(TypeEnum.SD, SD, "Row0");
        assertTrue(renamed.startsWith("Row0\n  made by hand\n"), renamed);
        assertTrue(renamed.endsWith("M  END\n$$$$\n"), renamed);
        // a record that has its terminator keeps just the one
        assertEquals(renamed, MAEFileUtils.setKeyStringWithType(TypeEnum.SD, renamed, "Row0"));
        // molecules in an SD cell are counted by their terminators
        assertEquals(2, MAEFileUtils.getNumberOfInside(TypeEnum.SD, SdfCellFactory.create(renamed + renamed)));
        // Without a terminator nothing is counted. The renamed record has one terminator, so two
        // copies count as 2.
        assertEquals(0, MAEFileUtils.getNumberOfInside(TypeEnum.SD, SdfCellFactory.create(SD)));
    }

    @Test
    void inputFileForCellIsWrittenInTheFormatOfItsType(@TempDir Path dir) throws Exception {
        File smi = dir.resolve("in.smi").toFile();
        DataCell smiles = new SmilesCell("CCO");
        // The written name is mol_ followed by the 3, not the row key "Row2", giving "CCO mol_3".
        MAEFileUtils.writeInputFileForCell(smi, TypeEnum.SMILES, smiles, -1, 3, new DefaultRow("Row2", smiles));
        assertEquals("CCO mol_3\n", Files.readString(smi.toPath()));

        File mae = dir.resolve("in.mae").toFile();
        DataCell ct = new MaestroCell(WATER);
        MAEFileUtils.writeInputFileForCell(mae, TypeEnum.MAESTRO, ct, -1, 1, new DefaultRow("Row0", ct));
        String text = Files.readString(mae.toPath());
        // A Maestro input file is the shared header followed by the CT text.
        assertTrue(text.startsWith(MAEFileUtils.maestroHeader + "f_m_ct {"), text);
    }

    @Test
    void maestroColumnIsWrittenWithRowKeysAsTitles(@TempDir Path dir) throws Exception {
        ExecutionContext exec = new ExecutionContext();
        BufferedDataContainer cont = exec.createDataContainer(
            new DataTableSpec(new DataColumnSpecCreator("CT", MaestroCell.TYPE).createSpec()));
        cont.addRowToTable(new DefaultRow("Row0", new MaestroCell(WATER)));
        cont.addRowToTable(new DefaultRow("Row1", new MaestroCell(WATER.replace("water molecule", "ice"))));
        // The container has to be closed before getTable is called.
        cont.close();

        File out = dir.resolve("out.mae").toFile();
        HashMap<String, String> keyToTitle = new HashMap<String, String>();
        // Column 0 is written. Each CT's title is replaced by its row key, and keyToTitle records
        // the title it had before.
        MAEFileUtils.writeTypeToFileFromColumn(out, cont.getTable(), 0, keyToTitle, true, exec,
            new HashMap<String, Integer>(), "CT");

        String text = Files.readString(out.toPath());
        assertTrue(text.startsWith(MAEFileUtils.maestroHeader), text);
        assertEquals(2, MAEFileUtils.computeMaestroNumCTsInString(text));
        // Only the first CT's value is read, and it is its row key.
        assertEquals("Row0", MAEFileUtils.getPropertyFromMAEString("s_m_title", text).trim());
        assertEquals("water molecule", keyToTitle.get("Row0"));
        // The second cell's title was "water molecule" replaced with "ice", so "ice" is recorded
        // for Row1.
        assertEquals("ice", keyToTitle.get("Row1"));
    }

    @Test
    void titlesAreRestoredPerMoleculeOfAMultiMoleculeCell() throws Exception {
        // Two CTs titled with row keys, as the column writer leaves them. keyToTitle maps each key
        // back to a title.
        String two = WATER.replace("water molecule", "Row0") + WATER.replace("water molecule", "Row1");
        HashMap<String, String> keyToTitle = new HashMap<String, String>();
        keyToTitle.put("Row0", "water");
        keyToTitle.put("Row1", "ice");
        DataCell restored = MAEFileUtils.convertAllTitlesOfMoleculesInCell(new MaestroCell(two),
            new ExecutionContext(), keyToTitle, null);
        String text = restored.toString();
        assertEquals(2, MAEFileUtils.computeMaestroNumCTsInString(text), text);
        // Both CTs are kept, and each gets its own title in place, so "water" comes before "ice".
        assertTrue(text.indexOf("water") < text.indexOf("ice"), text);
    }

    @Test
    void maestroCtWithoutTitleHasNoKeyAndIsWrittenWithTheRowKey(@TempDir Path dir) throws Exception {
        // The key line and its value line are removed together, which keeps the keys and values
        // aligned. Only r_user_energy remains.
        String untitled = WATER.replace("  s_m_title\n", "").replace("  \"water molecule\"\n", "");
        assertEquals(null, MAEFileUtils.getKeyStringWithType(TypeEnum.MAESTRO, untitled));

        File out = dir.resolve("out.mae").toFile();
        HashMap<String, String> keyToTitle = new HashMap<String, String>();
        try (java.io.FileWriter fw = new java.io.FileWriter(out)) {
            MAEFileUtils.writeSchroCellString(true, untitled, fw, true, keyToTitle,
                new org.knime.core.data.RowKey("Row0"), TypeEnum.MAESTRO, new ExecutionContext());
        }
        // The title recorded for the row is a quoted empty string, and the CT is still written.
        assertEquals("\"\"", keyToTitle.get("Row0"));
        assertEquals(1, MAEFileUtils.computeMaestroNumCTsInString(Files.readString(out.toPath())));
    }

    @Test
    void fileModeCmsCellWritesTheFileContent(@TempDir Path dir) throws Exception {
        File cms = dir.resolve("in.cms").toFile();
        Files.writeString(cms.toPath(), MAEFileUtils.maestroHeader + WATER);
        com.draralin.knime.type.desmondcms.DesmondCMSCell cell =
            new com.draralin.knime.type.desmondcms.DesmondCMSCell(cms.toURI().toURL(), true);
        assertEquals("water molecule", cell.getTitle());
        File dest = dir.resolve("out.cms").toFile();
        cell.write(dest);
        // The written file equals the source byte for byte, header included.
        assertEquals(MAEFileUtils.maestroHeader + WATER, Files.readString(dest.toPath()));
    }

    @Test
    void hypothesisIterationEndsOnCancel() throws Exception {
        // The single value line "  h" is the only "h\n" in the text, so the two replaces give
        // hypotheses h1 and h2.
        String hypo = "f_m_ct {\n  s_m_title\n  s_phasehypo_FeatureDefinitions\n  :::\n  h\n  x\n}\n";
        ExecutionContext exec = new ExecutionContext();
        HypothesisIterator it = new HypothesisIterator(exec,
            new java.io.BufferedReader(new java.io.StringReader(hypo.replace("h\n", "h1\n") + hypo.replace("h\n", "h2\n"))));
        assertTrue(it.next().contains("h1"));
        // Cancelling happens after the first hypothesis has been read.
        exec.cancel();
        int left = 0;
        // The bound of 5 ends the loop even if hasNext never turns false.
        while (it.hasNext() && left < 5) {
            it.next();
            left++;
        }
        // only the hypothesis already read ahead is still handed out
        assertEquals(1, left);
    }

    @Test
    void readerSettingsSavedWithoutLocationKeepTheirRange() throws Exception {
        MAEFileReaderNodeSettings saved = new MAEFileReaderNodeSettings();
        // No data file location is set before saving.
        saved.m_importAllStructures = false;
        saved.m_startLigand = 3;
        org.knime.core.node.NodeSettings cfg = new org.knime.core.node.NodeSettings("reader");
        saved.saveToConfiguration(cfg);
        MAEFileReaderNodeSettings loaded = new MAEFileReaderNodeSettings(cfg);
        assertEquals(null, loaded.getDataFileLocation());
        assertEquals(false, loaded.m_importAllStructures);
        assertEquals(3, loaded.m_startLigand);
    }

    @Test
    void lastStructureWithoutTrailingDelimiterIsKeptUnderACountLimit() throws Exception {
        // start 1, not to the end, limit 10 above the two structures in the file
        java.util.Iterator<String> cts = MAEFileUtils.parseBufferReaderForCTsIterator(null, null,
            new java.io.BufferedReader(new java.io.StringReader(WATER + WATER.replace("water", "ice"))),
            false, false, 1, 10);
        // Each CT comes back as its exact text, closing brace and newline included.
        assertEquals(WATER, cts.next());
        assertTrue(cts.hasNext());
        assertEquals(WATER.replace("water", "ice"), cts.next());
        // Iteration ends after the two CTs in the input, below the limit of 10.
        assertTrue(!cts.hasNext());

        java.util.Iterator<String> sds = MAEFileUtils.parseBufferReaderForSDFIterator(null,
            new java.io.BufferedReader(new java.io.StringReader(SD + "$$$$\n" + SD.replace("benzene", "toluene"))),
            false, false, 1, 10);
        // Each SD record comes back with its "$$$$" line.
        assertEquals(SD + "$$$$\n", sds.next());
        assertTrue(sds.hasNext());
        // The last record has no terminator in the input, yet it is returned with one appended.
        assertEquals(SD.replace("benzene", "toluene") + "$$$$\n", sds.next());
        assertTrue(!sds.hasNext());
    }
}
