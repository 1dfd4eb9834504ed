/*
 * Tests the dynamic node set through a running host and checks the command and job-file rules
 * directly. startHost runs once before all tests. It finds the stubs/draralin tree, writes a
 * preferences file that names that tree and a fresh temp directory, points a system property at
 * it, and starts the host. The parameterized test looks up each registered node and takes it
 * through dialog, settings, configure and execute, where the run must stop at the licence check.
 * The remaining tests call SettingsConverter, PythonPanelNodeModel and JobFiles with a NodeConfig
 * loaded from the nodeconfig XML files.
 */
package com.draralin.knime.dynamicnodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.draralin.knime.dynamicnodes.nodeconfig.JobFiles;
import com.draralin.knime.dynamicnodes.nodeconfig.NodeConfig;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.util.MAEFileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.Node;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.runner.Host;

/**
 * The nodes of the dynamic node set as the host joins them, and the command rules they run on.
 */
class DynamicNodesTest {

    /**
     * One small structure in Maestro text format, used as the single input row of the node run.
     */
    private static final String MAE = "{\n s_m_m2io_version\n :::\n 2.0.0\n}\n\nf_m_ct {\n s_m_title\n :::\n water\n"
        + " m_atom[3] {\n  i_m_mmod_type\n  r_m_x_coord\n  r_m_y_coord\n  r_m_z_coord\n  i_m_atomic_number\n  :::\n"
        + "  1 16 0.0 0.0 0.0 8\n  2 42 0.96 0.0 0.0 1\n  3 42 -0.24 0.93 0.0 1\n  :::\n }\n}\n";

    /**
     * Root of the stub installation, found once by startHost and then written into the preferences
     * file.
     */
    private static File s_draralin;

    @BeforeAll
    static void startHost() throws Exception {
        File d = new File("").getAbsoluteFile();
        // Climbs from the working directory through its parents until one holds stubs/draralin/run
        // as a regular file.
        while (!new File(d, "stubs/draralin/run").isFile()) {
            d = d.getParentFile();
        }
        s_draralin = new File(d, "stubs/draralin");
        File dir = Files.createTempDirectory("dynamicnodes-test").toFile();
        File prefs = new File(dir, "prefs");
        File tmp = new File(dir, "tmp");
        prefs.mkdirs();
        tmp.mkdirs();
        // The preferences hold two keys: draralin names the stub root and temp.dir names the new,
        // empty tmp folder.
        try (Writer w = new FileWriter(new File(prefs, "com.draralin.knime.prefs"))) {
            w.write("draralin=" + s_draralin.getAbsolutePath() + "\ntemp.dir=" + tmp.getAbsolutePath() + "\n");
        }
        // Set before Host.start, so the property is already in place while the host starts.
        System.setProperty("draralin.knime.preferences", prefs.getAbsolutePath());
        Host.start();
    }

    @ParameterizedTest
    @CsvSource({"semi_emp, Semi-Empirical, /draralin/quantummechanics",
        "autoconf, Automatic Conformational Search, /draralin/conformers"})
    void nodeOfTheSetConfiguresAndStopsAtTheLicence(final String id, final String name, final String category)
        throws Exception {
        // Nodes are looked up by the id given in the first CSV column, and the registered category
        // must equal the third.
        Host.RegisteredNode registered = Host.nodes().get(id);
        assertEquals(category, registered.category);
        Node node = registered.createNode();
        assertEquals(name, node.getName());

        // The input spec has one Maestro column named Structure, which is what the nodes expect to
        // read.
        DataTableSpec inSpec =
            new DataTableSpec(new DataColumnSpecCreator("Structure", MaestroCell.TYPE).createSpec());
        NodeSettings settings = node.getSettings();
        // the dialog opens on the fresh temp.dir: the plug-in's start has made the scripts folder it works in
        settings = node.applyDialog(node.createDialog(settings, new PortObjectSpec[]{inSpec}, null));
        node.loadSettings(settings);

        // configure must report a Maestro column first in its output spec.
        DataTableSpec outSpec = (DataTableSpec)node.configure(new PortObjectSpec[]{inSpec})[0];
        assertEquals(MaestroCell.TYPE, outSpec.getColumnSpec(0).getType());

        ExecutionContext exec = new ExecutionContext();
        BufferedDataContainer c = exec.createDataContainer(inSpec);
        c.addRowToTable(new DefaultRow("Row0", new MaestroCell(MAE)));
        c.close();
        // The test expects execute to fail, and only with this exact licence message; any other
        // exception message fails the test.
        Exception ex = assertThrows(Exception.class,
            () -> node.execute(new PortObject[]{c.getTable()}, exec));
        assertEquals("License is not correctly set", ex.getMessage());
    }

    @Test
    void modifyCmdFormatPutsThePlaceholderAtTheInputOfKnownScripts() {
        // For semi_emp.py the first argument after the script becomes %POS1%, for AutoConf.py the
        // argument after -i does, and an unknown script keeps its command unchanged.
        assertEquals("run semi_emp.py %POS1% -JOB a",
            SettingsConverter.modifyCmdFormat("run semi_emp.py in.mae -JOB a"));
        assertEquals("run AutoConf.py -i %POS1% -JOB a",
            SettingsConverter.modifyCmdFormat("run AutoConf.py -i in.mae -JOB a"));
        assertEquals("run other.py in.mae -JOB a", SettingsConverter.modifyCmdFormat("run other.py in.mae -JOB a"));
    }

    @Test
    void updateCommandAppliesTheReplaceRulesOfTheNodeConfig() throws Exception {
        NodeConfig config = DynamicNodeUtils.getNodeConfig(DynamicNodeUtils.getNodeConfigFile("semi_emp.xml"));
        // The space in the input name checks that the path is quoted in the command that comes
        // out.
        File in = new File("in put.mae").getAbsoluteFile();
        File out = new File("out.mae").getAbsoluteFile();
        String cmd = PythonPanelNodeModel.updateCommand(config, "job7",
            "run semi_emp.py panel.mae -JOB panel -HOST localhost", Arrays.asList(in), Arrays.asList(out),
            "localhost:4");
        // The expected result prefixes the draralin path to run, puts the quoted input path where
        // panel.mae stood, sets -JOB to the job name and sets -HOST to the given host string.
        assertEquals(MAEFileUtils.draralin + "/run semi_emp.py \"" + in.getAbsolutePath()
            + "\" -JOB job7 -HOST localhost:4", cmd);
    }

    @Test
    void jobFilesTakeTheCommandOfOlderSettings() throws Exception {
        NodeConfig config = DynamicNodeUtils.getNodeConfig(DynamicNodeUtils.getNodeConfigFile("autoconf.xml"));
        JobFiles old = new JobFiles(config);
        NodeSettings s = new NodeSettings("model");
        // Older settings store the command under the plain key command only.
        s.addString("command", "run AutoConf.py -i a.mae");
        old.loadFromSettings(s);
        assertEquals("run AutoConf.py -i a.mae", old.getCommand());

        JobFiles current = new JobFiles(config);
        // Once the ${JOBNAME}.sh key is also present, it wins over command: the same settings now
        // give b.mae, not a.mae.
        s.addString("${JOBNAME}.sh", "run AutoConf.py -i b.mae");
        current.loadFromSettings(s);
        assertEquals("run AutoConf.py -i b.mae", current.getCommand());
    }

    @Test
    void plainJobFileIsWrittenAsItIsEvenWhenItLooksLikeBase64() throws Exception {
        NodeConfig config = DynamicNodeUtils.getNodeConfig(DynamicNodeUtils.getNodeConfigFile("semi_emp.xml"));
        JobFiles files = new JobFiles(config);
        NodeSettings s = new NodeSettings("model");
        // The stored content must be written byte for byte, and setJobname below decides the file
        // name, so ${JOBNAME}.in becomes job8.in.
        s.addString("${JOBNAME}.in", "hello");
        files.loadFromSettings(s);
        files.setJobname("job8");
        File dir = Files.createTempDirectory("jobfiles").toFile();
        files.writeJobFiles(dir);
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "job8.in").toPath())));
    }
}
