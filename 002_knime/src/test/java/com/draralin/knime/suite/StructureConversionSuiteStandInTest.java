package com.draralin.knime.suite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataRow;
import org.knime.runner.Workflow;

import com.draralin.knime.type.maestro.MaestroValue;

/**
 * Structure conversion through the suite stand-in's structconvert: SMILES are read, converted to
 * Maestro and on to SD, and every structure comes back on its own row with its title.
 */
class StructureConversionSuiteStandInTest {

    @BeforeAll
    static void packages() {
        assumeTrue(StandInTestSupport.hasChemistryPackages(), "needs Debian's python3-rdkit and openbabel");
    }

    @Test
    void smilesToMaestroToSdKeepsRowsAndTitles() throws Exception {
        StandInTestSupport t = StandInTestSupport.start();
        List<Workflow.Result> res = t.smilesReader("read", t.resource("three.smi"))
            .node("tomae", "com.draralin.knime.node.molecule2mae.Molecule2MAENodeFactory", s -> { }, "read:0")
            .node("tosdf", "com.draralin.knime.node.mae2sdf.MAE2SdfNodeFactory", s -> { }, "tomae:0")
            .run();

        List<DataRow> mae = StandInTestSupport.rows(res.get(1), 0);
        assertEquals(List.of("ethanol", "phenol", "acetic_acid"),
            mae.stream().map(r -> r.getCell(1).toString()).collect(Collectors.toList()));
        // phenol: 7 heavy atoms and 6 hydrogens, all explicit in the Maestro structure
        assertTrue(((MaestroValue)mae.get(1).getCell(0)).getMaestroValue().contains("m_atom[13]"));

        List<DataRow> sd = StandInTestSupport.rows(res.get(2), 0);
        assertEquals(List.of("ethanol", "phenol", "acetic_acid"), sd.stream()
            .map(r -> ((SdfValue)r.getCell(0)).getSdfValue().split("\n", 2)[0]).collect(Collectors.toList()));
    }
}
