package com.draralin.knime.node;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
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
 * Runs the nodes of this part as the runner does: the host started once (preferences and temp.dir in a
 * fresh folder, the suite stand-in as DRARALIN where the tree has it), each node created from its
 * registered factory, given settings (the model's defaults changed by an edit), configured and executed.
 */
public final class NodeTestSupport {

    static final String LICENSE_MESSAGE = "License is not correctly set";

    private static File s_dir;

    private NodeTestSupport() {
    }

    /** Starts the host once; returns a fresh folder for the calling test's files. */
    public static synchronized File start() throws IOException {
        if (s_dir == null) {
            s_dir = Files.createTempDirectory("draralin-nodes-test").toFile();
            File prefs = new File(s_dir, "prefs");
            File tmp = new File(s_dir, "tmp");
            prefs.mkdirs();
            tmp.mkdirs();
            File draralin = new File("").getAbsoluteFile();
            while (draralin != null && !new File(draralin, "stubs/draralin").isDirectory()) {
                draralin = draralin.getParentFile();
            }
            try (Writer w = new FileWriter(new File(prefs, "com.draralin.knime.prefs"))) {
                w.write("temp.dir=" + tmp.getAbsolutePath() + "\n");
                if (draralin != null) {
                    w.write("draralin=" + new File(draralin, "stubs/draralin").getAbsolutePath() + "\n");
                }
            }
            if (System.getProperty("draralin.knime.preferences") == null) {
                System.setProperty("draralin.knime.preferences", prefs.getAbsolutePath());
            }
            Host.start();
        }
        return Files.createTempDirectory(s_dir.toPath(), "t").toFile();
    }

    /** Creates a node from its registered factory with the model's default settings changed by edit. */
    static Node node(final String factory, final Consumer<NodeSettings> edit) throws Exception {
        Node n = Host.nodes().get(factory).createNode();
        NodeSettings s = n.getSettings();
        edit.accept(s);
        n.loadSettings(s);
        return n;
    }

    /** Configures and executes the node on the given tables (one per in-port). */
    static PortObject[] run(final Node n, final BufferedDataTable... in) throws Exception {
        PortObjectSpec[] specs = new PortObjectSpec[in.length];
        for (int i = 0; i < in.length; i++) {
            specs[i] = in[i].getDataTableSpec();
        }
        n.configure(specs);
        return n.execute(in, new ExecutionContext());
    }

    /** A table of one column per given name/type, with the given rows (keys Row0, Row1, ...). */
    static BufferedDataTable table(final DataTableSpec spec, final DataCell[]... rows) {
        BufferedDataContainer c = new ExecutionContext().createDataContainer(spec);
        for (int i = 0; i < rows.length; i++) {
            c.addRowToTable(new DefaultRow(new RowKey("Row" + i), rows[i]));
        }
        c.close();
        return c.getTable();
    }

    static List<DataRow> rows(final PortObject table) {
        List<DataRow> rows = new ArrayList<>();
        for (DataRow r : (BufferedDataTable)table) {
            rows.add(r);
        }
        return rows;
    }

    /** Copies a test resource of this package into the folder. */
    static File resource(final File dir, final String name) throws IOException {
        File f = new File(dir, name);
        try (InputStream in = NodeTestSupport.class.getResourceAsStream(name)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }
}
