package com.draralin.knime.suite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.node.NodeSettings;
import org.knime.runner.Host;
import org.knime.runner.Workflow;

import com.draralin.knime.node.TestHost;

/** CanvasRun, where there is a display, imports its input structures into a Canvas project (the suite stand-in's canvas). */
class CanvasRunStandInTest {

    @TempDir
    Path dir;

    private String node(final String id, final String factory, final Consumer<NodeSettings> edit) throws Exception {
        NodeSettings s = Host.nodes().get(factory).createNode().getSettings();
        edit.accept(s);
        try (OutputStream o = new FileOutputStream(dir.resolve(id + ".xml").toFile())) {
            s.saveToXML(o);
        }
        return id + " " + factory + " " + id + ".xml";
    }

    @Test
    void canvasRunAppendsItsStructuresToAnExistingProject() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the node starts Canvas only where there is a display");
        assumeTrue(new ProcessBuilder("/usr/bin/python3", "-c", "import rdkit").start().waitFor() == 0,
            "needs Debian's python3-rdkit");
        TestHost.start();
        File smiles = dir.resolve("two.smi").toFile();
        Files.writeString(smiles.toPath(), "CCO ethanol\nOc1ccccc1 phenol\n");
        File project = dir.resolve("project.cnv").toFile();
        Files.writeString(project.toPath(), "");

        File wf = dir.resolve("test.wf").toFile();
        Files.writeString(wf.toPath(), String.join("\n",
            node("read", "com.draralin.knime.node.smilesreader.SmilesFileReaderNodeFactory", s -> {
                s.addBoolean("load_into_one_cell", false);
                s.addBoolean("load_each_into_one_cell", false);
                s.addStringArray("DataURL", smiles.toURI().toString());
                s.addBooleanArray("importAll", true);
                s.addBooleanArray("importToEnd", true);
                s.addIntArray("startLigand", 1);
                s.addIntArray("totalLigand", 1);
            }),
            node("canvas", "com.draralin.knime.node.canvasrun.CanvasRunNodeFactory", s -> {
                s.addString("column_name", "Smiles");
                s.addBoolean("use_existing_project", true);
                s.addString("project_url", project.getAbsolutePath());
            }) + " read:0", ""));
        List<Workflow.Result> res = Host.runWorkflow(wf);

        assertNull(res.get(1).error);
        // the project holds the two structures as SD records, each starting with its title
        List<String> lines = Files.readAllLines(project.toPath());
        List<String> titles = IntStream.range(0, lines.size()).filter(i -> i == 0 || "$$$$".equals(lines.get(i - 1)))
            .mapToObj(lines::get).collect(Collectors.toList());
        assertEquals(List.of("ethanol", "phenol"), titles);
    }
}
