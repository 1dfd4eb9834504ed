package com.draralin.knime.suite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.runner.Workflow;

import com.draralin.knime.util.MAEFileUtils;

/**
 * The FEP reader runs the plug-in script fmp_analysis.py (the suite stand-in's, from the scripts
 * folder) through $DRARALIN/run and reads back the ligand free energies it solves for.
 */
class SuiteProgramsStandInTest {

    @Test
    void fepReaderReadsCycleClosureFreeEnergies() throws Exception {
        assumeTrue(StandInTestSupport.hasChemistryPackages(), "needs Debian's python3-rdkit and openbabel");
        StandInTestSupport t = StandInTestSupport.start();
        // the scripts folder the plug-in loads scripts into; CUSTOM_KNIME_SCRIPTS may be unset here
        File scripts = new File(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS"));
        scripts.mkdirs();
        Files.copy(new File(StandInTestSupport.DRARALIN, "scripts/fmp_analysis.py").toPath(),
            new File(scripts, "fmp_analysis.py").toPath(), StandardCopyOption.REPLACE_EXISTING);
        File fmp = t.resource("map_out.fmp");

        List<Workflow.Result> res = t.node("fep", "com.draralin.knime.node.fepreader.FEPReaderNodeFactory", s -> {
            s.addStringArray("DataURL", fmp.toURI().toString());
            s.addBoolean("extract_trajectories", false);
        }).run();

        // edges L1->L2 -0.4, L2->L3 -0.8, L1->L3 -1.5 (errors 0.1, 0.1, 0.2) closed by weighted
        // least squares and anchored to the experimental mean -7.5667
        List<DataRow> nodes = StandInTestSupport.rows(res.get(0), 0);
        assertEquals(3, nodes.size());
        double[] expected = {-6.9833, -7.4333, -8.2833};
        for (int i = 0; i < 3; i++) {
            assertEquals("L" + (i + 1), nodes.get(i).getCell(2).toString());
            assertEquals(expected[i], ((DoubleCell)nodes.get(i).getCell(4)).getDoubleValue(), 1e-3);
        }
        List<DataRow> edges = StandInTestSupport.rows(res.get(0), 1);
        assertEquals(-0.45, ((DoubleCell)edges.get(0).getCell(7)).getDoubleValue(), 1e-3);
    }
}
