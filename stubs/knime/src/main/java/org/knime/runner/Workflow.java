// Part of the KNIME stand-in (stubs/knime): the runner's workflow, a small text file naming nodes and their
// connections (format: see Main); it runs the nodes in file order as KNIME's workflow manager would.
package org.knime.runner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;

/** The nodes of a workflow file and their connections. */
public final class Workflow {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(Workflow.class);

    /** One line of the file: a node, its settings file and the upstream output feeding each in-port. */
    static final class Entry {
        final String m_id;

        final String m_node;

        final File m_settings;

        /** per in-port: upstream id and out-port, or null where unconnected */
        final List<String[]> m_inputs = new ArrayList<>();

        Entry(final String id, final String node, final File settings) {
            m_id = id;
            m_node = node;
            m_settings = settings;
        }
    }

    /** What running one node left: its outputs or its error, its warning and flow variables. */
    public static final class Result {
        /** The node's id in the workflow file. */
        public final String id;

        /** The node, or null if it could not be created. */
        public final Node node;

        /** The node's error message (e.g. "Execute failed: ..."), null if it executed. */
        public String error;

        /** The warning the node set, or null. */
        public String warning;

        /** Output specs after configure, output port objects after execute (null if it did not get there). */
        public PortObjectSpec[] specs;

        public PortObject[] outputs;

        /** The flow variables the node passes downstream, by name. */
        public Map<String, FlowVariable> variables = new LinkedHashMap<>();

        Result(final String id, final Node node) {
            this.id = id;
            this.node = node;
        }

        /** @return the table at the given out-port, or null */
        public BufferedDataTable table(final int port) {
            return outputs != null && port < outputs.length && outputs[port] instanceof BufferedDataTable ? (BufferedDataTable)outputs[port]
                : null;
        }
    }

    final File m_file;

    final List<Entry> m_entries = new ArrayList<>();

    private Workflow(final File file) {
        m_file = file;
    }

    /** Reads a workflow file. */
    public static Workflow read(final File file) throws IOException {
        if (!file.isFile()) {
            throw new IOException("No workflow file " + file);
        }
        Workflow w = new Workflow(file);
        int n = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            n++;
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            String[] t = l.split("\\s+");
            if (t.length < 3) {
                throw new IOException(file + ":" + n + ": expected ID NODE SETTINGS [INPUT...]");
            }
            if (w.entry(t[0]) != null) {
                throw new IOException(file + ":" + n + ": node id " + t[0] + " is used twice");
            }
            Entry e = new Entry(t[0], t[1], "-".equals(t[2]) ? null : resolve(file, t[2]));
            for (int i = 3; i < t.length; i++) {
                if ("-".equals(t[i])) {
                    e.m_inputs.add(null);
                    continue;
                }
                String[] c = t[i].split(":");
                if (c.length != 2 || w.entry(c[0]) == null || !c[1].matches("\\d+")) {
                    throw new IOException(file + ":" + n + ": input " + t[i]
                        + " must be UPSTREAM:PORT of a node on an earlier line");
                }
                e.m_inputs.add(c);
            }
            w.m_entries.add(e);
        }
        return w;
    }

    private static File resolve(final File workflow, final String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(workflow.getAbsoluteFile().getParentFile(), path);
    }

    Entry entry(final String id) {
        return m_entries.stream().filter(e -> e.m_id.equals(id)).findFirst().orElse(null);
    }

    /** Creates the node of an entry (its settings are not loaded). */
    static Node createNode(final Entry e) throws Exception {
        Host.RegisteredNode reg = Host.nodes().get(e.m_node);
        Node node;
        if (reg != null) {
            node = reg.createNode();
        } else {
            Class<?> c;
            try {
                c = Class.forName(e.m_node);
            } catch (ClassNotFoundException ex) {
                throw new ClassNotFoundException("no plug-in registers it and no such factory class", ex);
            }
            node = new Node(Node.createFactory(c, null));
        }
        return node;
    }

    /** The model settings in the entry's settings file (a node's settings.xml gives its "model" part). */
    static NodeSettingsRO readSettings(final Entry e) throws IOException, InvalidSettingsException {
        if (e.m_settings == null || !e.m_settings.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(e.m_settings)) {
            NodeSettings s = NodeSettings.loadFromXML(in);
            return "settings.xml".equals(s.getKey()) && s.containsKey("model") ? s.getNodeSettings("model") : s;
        }
    }

    /** Writes model settings to the entry's settings file. */
    static void writeSettings(final Entry e, final NodeSettings s) throws IOException {
        e.m_settings.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(e.m_settings)) {
            s.saveToXML(out);
        }
    }

    /** Runs all nodes in file order. */
    public List<Result> run() {
        return run(null, true);
    }

    /**
     * Creates, loads, configures and (if execute) executes the nodes in file order, up to and including the
     * node with the given id (all if null). A node whose upstream failed is not executed.
     */
    List<Result> run(final String upTo, final boolean execute) {
        return new ArrayList<>(runMap(upTo, false, execute).values());
    }

    /** As {@link #run(String, boolean)}; with before, the node upTo itself is left out. */
    Map<String, Result> runMap(final String upTo, final boolean before, final boolean execute) {
        Map<String, Result> done = new LinkedHashMap<>();
        for (Entry e : m_entries) {
            if (before && e.m_id.equals(upTo)) {
                break;
            }
            done.put(e.m_id, runNode(e, done, execute));
            if (e.m_id.equals(upTo)) {
                break;
            }
        }
        return done;
    }

    /**
     * Configures the nodes before upTo, as runMap(upTo, true, false); where a node gives no spec at a port that
     * feeds a later one, it is executed with the nodes it rests on, as a KNIME user executes them before opening
     * the dialog of upTo.
     */
    Map<String, Result> runForDialog(final String upTo) {
        Map<String, Result> done = runMap(upTo, true, false);
        Set<String> execute = new HashSet<>();
        for (int i = done.size(); i >= 0; i--) {
            Entry e = m_entries.get(i);
            for (String[] c : e.m_inputs) {
                if (c == null) {
                    continue;
                }
                Result up = done.get(c[0]);
                int port = Integer.parseInt(c[1]);
                if (execute.contains(e.m_id)
                    || up.error == null && (up.specs == null || port < up.specs.length && up.specs[port] == null)) {
                    execute.add(up.id);
                }
            }
        }
        if (execute.isEmpty()) {
            return done;
        }
        Map<String, Result> again = new LinkedHashMap<>();
        for (Entry e : m_entries.subList(0, done.size())) {
            again.put(e.m_id, runNode(e, again, execute.contains(e.m_id)));
        }
        return again;
    }

    private static Result runNode(final Entry e, final Map<String, Result> done, final boolean execute) {
        Node node;
        try {
            node = createNode(e);
        } catch (Exception | LinkageError ex) {
            LOGGER.debug("Could not create node " + e.m_node, ex);
            Result r = new Result(e.m_id, null);
            r.error = "Could not create node " + e.m_node + ": " + message(ex);
            return r;
        }
        Result r = new Result(e.m_id, node);
        try {
            NodeSettingsRO s = readSettings(e);
            if (s != null) {
                node.loadSettings(s);
            }
        } catch (InvalidSettingsException | IOException | RuntimeException ex) {
            LOGGER.debug("Loading settings failed: " + e.m_id, ex);
            r.error = "Loading settings failed: " + message(ex);
            return r;
        }
        int nIn = node.getNrInPorts();
        PortObjectSpec[] inSpecs = new PortObjectSpec[nIn];
        PortObject[] inData = new PortObject[nIn];
        r.error = connect(e, node, done, inSpecs, inData);
        if (r.error != null) {
            return r;
        }
        try {
            r.specs = node.configure(inSpecs);
        } catch (Exception | LinkageError ex) {
            LOGGER.debug("Configure failed: " + e.m_id, ex);
            r.error = "Configure failed: " + message(ex);
            r.warning = node.getWarningMessage();
            return r;
        }
        r.variables.putAll(node.getFlowVariables());
        if (!execute) {
            r.warning = node.getWarningMessage();
            return r;
        }
        for (int i = 0; i < nIn; i++) {
            if (inSpecs[i] != null && inData[i] == null) {
                r.error = "Upstream node " + e.m_inputs.get(i)[0] + " was not executed";
                return r;
            }
        }
        try {
            r.outputs = node.execute(inData, new ExecutionContext());
            r.specs = specsOf(r.outputs, r.specs);
        } catch (Exception | LinkageError ex) {
            LOGGER.debug("Execute failed: " + e.m_id, ex);
            r.error = "Execute failed: " + message(ex);
        }
        r.warning = node.getWarningMessage();
        r.variables.clear();
        r.variables.putAll(node.getFlowVariables());
        return r;
    }

    /**
     * Fills the node's input specs and data from the upstream results and gives it their flow variables.
     * @return an error if an input is missing, else null
     */
    static String connect(final Entry e, final Node node, final Map<String, Result> done,
        final PortObjectSpec[] inSpecs, final PortObject[] inData) {
        int nIn = inSpecs.length;
        Map<String, FlowVariable> vars = new LinkedHashMap<>();
        // the global variable every KNIME workflow has: the workspace folder (here -Dknime.workspace, else the
        // current folder)
        vars.put("knime.workspace", new FlowVariable("knime.workspace",
            new File(System.getProperty("knime.workspace", "")).getAbsolutePath()));
        // KNIME merges the upstream stacks; the first port's variables end on top
        for (int i = Math.min(nIn, e.m_inputs.size()) - 1; i >= 0; i--) {
            String[] c = e.m_inputs.get(i);
            if (c == null) {
                continue;
            }
            Result up = done.get(c[0]);
            int port = Integer.parseInt(c[1]);
            if (up.specs != null && port < up.specs.length) {
                inSpecs[i] = up.specs[port];
            }
            if (up.outputs != null && port < up.outputs.length) {
                inData[i] = up.outputs[port];
            }
            up.variables.forEach((k, v) -> {
                vars.remove(k);
                vars.put(k, v);
            });
        }
        node.setFlowVariables(vars);
        for (int i = 0; i < nIn; i++) {
            if (i >= e.m_inputs.size() || e.m_inputs.get(i) == null) {
                if (!node.isInPortOptional(i)) {
                    return "Input port " + i + " is not connected";
                }
            } else if (inSpecs[i] == null) {
                Result up = done.get(e.m_inputs.get(i)[0]);
                return "Upstream node " + up.id + (up.error != null ? " failed"
                    : " has no output at port " + e.m_inputs.get(i)[1]);
            }
        }
        return null;
    }

    private static PortObjectSpec[] specsOf(final PortObject[] out, final PortObjectSpec[] configured) {
        PortObjectSpec[] s = configured == null ? new PortObjectSpec[out.length] : configured.clone();
        for (int i = 0; i < out.length && i < s.length; i++) {
            if (out[i] != null) {
                s[i] = out[i].getSpec();
            }
        }
        return s;
    }

    /** The message KNIME shows for a node's exception: its message, else the exception class. */
    static String message(final Throwable t) {
        String m = t.getMessage();
        return m == null || m.isEmpty() ? t.getClass().getSimpleName() : m;
    }

    /** Prints a node's result: its error, or each output (tables: columns with types, then the rows). */
    static void print(final Result r, final PrintStream out) {
        String name = r.node == null ? "" : " (" + r.node.getName() + ")";
        if (r.warning != null) {
            out.println("WARNING " + r.id + name + ": " + r.warning);
        }
        if (r.error != null) {
            out.println("ERROR " + r.id + name + ": " + r.error);
            return;
        }
        out.println("== " + r.id + name + ": executed");
        for (int p = 0; r.outputs != null && p < r.outputs.length; p++) {
            PortObject o = r.outputs[p];
            if (o instanceof BufferedDataTable) {
                BufferedDataTable t = (BufferedDataTable)o;
                DataTableSpec spec = t.getDataTableSpec();
                out.println("-- port " + p + ": " + t.size() + " rows, " + spec.getNumColumns() + " columns");
                StringBuilder sb = new StringBuilder("RowID");
                for (DataColumnSpec c : spec) {
                    sb.append(" | ").append(c.getName()).append(" (").append(c.getType()).append(")");
                }
                out.println(sb);
                for (DataRow row : t) {
                    sb = new StringBuilder(row.getKey().getString());
                    for (DataCell c : row) {
                        sb.append(" | ").append(shorten(c.toString()));
                    }
                    out.println(sb);
                }
            } else {
                out.println("-- port " + p + ": " + (o == null ? "(none)" : o.getSummary()));
            }
        }
        if (!r.variables.isEmpty()) {
            out.println("-- flow variables: " + r.variables.values());
        }
    }

    /** One line per cell: line breaks shown as \n, long text cut. */
    private static String shorten(final String s) {
        String t = s.replace("\r", "").replace("\n", "\\n");
        return t.length() > 100 ? t.substring(0, 97) + "..." : t;
    }

    /** Writes a table to a CSV file: a header row (RowID and the column names), then the rows. */
    static void writeCsv(final BufferedDataTable t, final File f) throws IOException {
        try (Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8);
                CSVPrinter p = new CSVPrinter(w, CSVFormat.DEFAULT)) {
            List<String> head = new ArrayList<>();
            head.add("RowID");
            for (DataColumnSpec c : t.getDataTableSpec()) {
                head.add(c.getName());
            }
            p.printRecord(head);
            for (DataRow row : t) {
                List<String> rec = new ArrayList<>();
                rec.add(row.getKey().getString());
                for (DataCell c : row) {
                    rec.add(c.isMissing() ? "" : c.toString());
                }
                p.printRecord(rec);
            }
        }
    }
}
