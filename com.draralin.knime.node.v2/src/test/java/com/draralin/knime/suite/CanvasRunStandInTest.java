/*
 * Checks that the CanvasRun node, fed by a SMILES reader, appends its input structures to an
 * existing project file as SD records, one per structure in input order. The test is skipped where
 * there is no display or the chemistry packages are absent. Otherwise it writes two SMILES lines
 * and an empty project file, then runs a two-node workflow through the support helper.
 */
package com.draralin.knime.suite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.knime.runner.Workflow;


/** CanvasRun, where there is a display, imports its input structures into a Canvas project (the suite stand-in's canvas). */
class CanvasRunStandInTest {

    @Test
    void canvasRunAppendsItsStructuresToAnExistingProject() throws Exception {
        // Assumptions mark the test skipped, not failed, when a requirement is absent.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the node starts Canvas only where there is a display");
        assumeTrue(StandInTestSupport.hasChemistryPackages(),
            "needs Debian's python3-rdkit and openbabel");
        StandInTestSupport t = StandInTestSupport.start();
        File smiles = new File(t.m_dir, "two.smi");
        Files.writeString(smiles.toPath(), "CCO ethanol\nOc1ccccc1 phenol\n");
        File project = new File(t.m_dir, "project.cnv");
        // The project file exists but is empty, so after the run its first line is the first
        // record's title.
        Files.writeString(project.toPath(), "");

        List<Workflow.Result> res = t.smilesReader("read", smiles)
            .node("canvas", "com.draralin.knime.node.canvasrun.CanvasRunNodeFactory", s -> {
                s.addString("column_name", "Smiles");
                s.addBoolean("use_existing_project", true);
                s.addString("project_url", project.getAbsolutePath());
            }, "read:0")
            .run();

        assertNull(res.get(1).error);
        // the project holds the two structures as SD records, each starting with its title
        List<String> lines = Files.readAllLines(project.toPath());
        List<String> titles = IntStream.range(0, lines.size()).filter(i -> i == 0 || "$$$$".equals(lines.get(i - 1)))
            .mapToObj(lines::get).collect(Collectors.toList());
        assertEquals(List.of("ethanol", "phenol"), titles);
    }
}
