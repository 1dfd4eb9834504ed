package com.draralin.knime.suite;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Consumer;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.NodeSettings;
import org.knime.runner.Host;
import org.knime.runner.Workflow;

/**
 * Runs workflows through the KNIME stand-in's host with the Draralin suite stand-in (stubs/draralin)
 * as $DRARALIN: the environment's DRARALIN if set, else the "draralin" preference written here
 * before the plug-in starts.
 */
final class StandInTestSupport {

    static final String SMILES_READER = "com.draralin.knime.node.smilesreader.SmilesFileReaderNodeFactory";

    /** The suite stand-in folder. */
    static final File DRARALIN = findDraralin();

    /** Folder of the workflow and settings files of the running test class. */
    final File m_dir;

    private final StringBuilder m_workflow = new StringBuilder();

    private static File s_tempDir;

    private StandInTestSupport(final File dir) {
        m_dir = dir;
    }

    private static File findDraralin() {
        File d = new File("").getAbsoluteFile();
        while (d != null && !new File(d, "stubs/draralin/run").isFile()) {
            d = d.getParentFile();
        }
        return d == null ? null : new File(d, "stubs/draralin");
    }

    /** Starts the host once, with preferences pointing at the suite stand-in and a fresh temp.dir. */
    static synchronized StandInTestSupport start() throws IOException {
        if (s_tempDir == null) {
            s_tempDir = Files.createTempDirectory("draralin-suite-test").toFile();
            File prefs = new File(s_tempDir, "prefs");
            prefs.mkdirs();
            File tmp = new File(s_tempDir, "tmp");
            tmp.mkdirs();
            try (Writer w = new FileWriter(new File(prefs, "com.draralin.knime.prefs"))) {
                w.write("draralin=" + DRARALIN.getAbsolutePath() + "\ntemp.dir=" + tmp.getAbsolutePath() + "\n");
            }
            if (System.getProperty("draralin.knime.preferences") == null) {
                System.setProperty("draralin.knime.preferences", prefs.getAbsolutePath());
            }
            Host.start();
        }
        return new StandInTestSupport(Files.createTempDirectory(s_tempDir.toPath(), "wf").toFile());
    }

    /** Whether Debian's python3 can import RDKit (python3-rdkit) and Open Babel's obabel is there. */
    static boolean hasChemistryPackages() {
        try {
            Process p = new ProcessBuilder("/usr/bin/python3", "-c", "import rdkit").start();
            return p.waitFor() == 0 && new File("/usr/bin/obabel").canExecute();
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /** Copies a test resource of this package to the workflow folder. */
    File resource(final String name) throws IOException {
        File f = new File(m_dir, name);
        Files.copy(StandInTestSupport.class.getResourceAsStream(name), f.toPath());
        return f;
    }

    /**
     * Adds a node to the workflow, its settings being the model's defaults changed by the given edit.
     * @param inputs upstream "ID:PORT" per in-port
     */
    StandInTestSupport node(final String id, final String factory, final Consumer<NodeSettings> edit,
        final String... inputs) throws Exception {
        NodeSettings s = Host.nodes().get(factory).createNode().getSettings();
        edit.accept(s);
        File f = new File(m_dir, id + ".xml");
        try (OutputStream o = new FileOutputStream(f)) {
            s.saveToXML(o);
        }
        m_workflow.append(id).append(' ').append(factory).append(' ').append(f.getName());
        for (String in : inputs) {
            m_workflow.append(' ').append(in);
        }
        m_workflow.append('\n');
        return this;
    }

    /** Adds a SMILES file reader of the given file. */
    StandInTestSupport smilesReader(final String id, final File smiles) throws Exception {
        return reader(id, SMILES_READER, smiles);
    }

    /** Adds a structure file reader (SMILES, MOL2, PDB or Molecule reader) of the whole of each file. */
    StandInTestSupport reader(final String id, final String factory, final File... files) throws Exception {
        String[] urls = new String[files.length];
        boolean[] all = new boolean[files.length];
        int[] one = new int[files.length];
        for (int i = 0; i < files.length; i++) {
            urls[i] = files[i].toURI().toString();
            all[i] = true;
            one[i] = 1;
        }
        return node(id, factory, s -> {
            s.addBoolean("load_into_one_cell", false);
            s.addBoolean("load_each_into_one_cell", false);
            s.addStringArray("DataURL", urls);
            s.addBooleanArray("importAll", all);
            s.addBooleanArray("importToEnd", all);
            s.addIntArray("startLigand", one);
            s.addIntArray("totalLigand", one);
        });
    }

    /** Runs the workflow; the result of each node by position. */
    List<Workflow.Result> run() throws IOException {
        File wf = new File(m_dir, "test.wf");
        try (Writer w = new FileWriter(wf)) {
            w.write(m_workflow.toString());
        }
        return Host.runWorkflow(wf);
    }

    /** An output table as text: "name CellClass|..." then one "key|cell|..." line per row. */
    static String text(final Workflow.Result r, final int port) {
        DataTableSpec spec = r.table(port).getDataTableSpec();
        StringJoiner out = new StringJoiner("\n");
        StringJoiner head = new StringJoiner("|");
        for (int i = 0; i < spec.getNumColumns(); i++) {
            head.add(spec.getColumnSpec(i).getName() + " " + spec.getColumnSpec(i).getType().getCellClass().getSimpleName());
        }
        out.add(head.toString());
        for (DataRow row : rows(r, port)) {
            StringJoiner line = new StringJoiner("|").add(row.getKey().getString());
            for (DataCell c : row) {
                line.add(c.toString());
            }
            out.add(line.toString());
        }
        return out.toString();
    }

    /** The rows of an output table of a node that must have executed. */
    static List<DataRow> rows(final Workflow.Result r, final int port) {
        assertNull(r.error, r.id + " failed");
        BufferedDataTable t = r.table(port);
        List<DataRow> rows = new ArrayList<>();
        for (DataRow row : t) {
            rows.add(row);
        }
        return rows;
    }
}
