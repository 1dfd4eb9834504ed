// Part of the KNIME stand-in (stubs/knime): the command-line host program (`knime` launcher beside it).
//
// Usage: knime list
//        knime run [--csv ID[:PORT]=FILE]... WORKFLOW
//        knime dialog WORKFLOW ID
//        knime view WORKFLOW ID
//        knime preferences
//
// Workflow file: one node per line, run in file order; blank lines and lines starting with # are skipped.
//     ID  NODE  SETTINGS  [INPUT...]
//   ID        a name for the node (used by INPUT, dialog, view and --csv)
//   NODE      the node factory class, or the id of a node-set node, as `knime list` shows them
//   SETTINGS  the node's settings file in KNIME's settings XML (the model settings, or a node's
//             settings.xml whose "model" part is used), relative to the workflow file; `knime dialog`
//             writes it. If it does not exist, or is '-', the node keeps its model's defaults.
//   INPUT     one per input port, in port order: UPSTREAM_ID:OUTPORT of a node on an earlier line;
//             '-' leaves an optional port unconnected.
//   Flow variables flow along the connections: a node sees those of its upstream nodes (the first
//   port's on top) and passes them on with its own.
// Example (smiles.xml names the SMILES file to read):
//     read     com.draralin.knime.node.smilesreader.SmilesFileReaderNodeFactory  smiles.xml
//     convert  com.draralin.knime.node.stringtotype.StringToTypeNodeFactory      convert.xml  read:0
package org.knime.runner;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.Node;

/** The runner's commands. */
public final class Main {

    private Main() {
    }

    public static void main(final String[] args) throws Exception {
        int rc;
        try {
            rc = run(args, System.out);
        } catch (IOException e) {
            System.out.println("knime: " + e.getMessage());
            rc = 1;
        }
        System.exit(rc);
    }

    static int usage(final PrintStream out) {
        out.println("usage: knime list | run [--csv ID[:PORT]=FILE]... WORKFLOW | dialog WORKFLOW ID"
            + " | view WORKFLOW ID | preferences");
        return 2;
    }

    /** Runs a command; returns the exit code (0 ok, 1 a node failed or an error, 2 usage). */
    static int run(final String[] args, final PrintStream out) throws Exception {
        if (args.length == 0) {
            return usage(out);
        }
        switch (args[0]) {
            case "list":
                return args.length == 1 ? list(out) : usage(out);
            case "run":
                return runCommand(args, out);
            case "dialog":
            case "view":
                if (args.length != 3) {
                    return usage(out);
                }
                Host.start();
                Workflow w = Workflow.read(new File(args[1]));
                if (w.entry(args[2]) == null) {
                    out.println("No node " + args[2] + " in " + args[1]);
                    return 1;
                }
                return "dialog".equals(args[0]) ? Windows.dialog(w, args[2], out) : Windows.view(w, args[2], out);
            case "preferences":
                if (args.length != 1) {
                    return usage(out);
                }
                Host.start();
                return Windows.preferences(out);
            default:
                return usage(out);
        }
    }

    private static int list(final PrintStream out) {
        Map<String, Host.RegisteredNode> nodes = Host.nodes();
        for (Host.RegisteredNode n : nodes.values()) {
            String name;
            try {
                name = Node.createFactory(n.m_factoryClass, n.m_additionalSettings).getNodeName();
            } catch (Exception | LinkageError e) {
                name = "(cannot be created: " + e + ")";
            }
            String id = n.id.equals(n.factoryClass()) ? n.id : n.id + " (" + n.factoryClass() + ")";
            out.println(name + "\t" + id + "\t" + n.category);
        }
        out.println(nodes.size() + " nodes");
        return 0;
    }

    private static int runCommand(final String[] args, final PrintStream out) throws Exception {
        List<String[]> csv = new ArrayList<>();
        int i = 1;
        for (; i < args.length - 1 && "--csv".equals(args[i]); i += 2) {
            String[] kv = args[i + 1].split("=", 2);
            String[] idPort = kv[0].split(":", 2);
            if (kv.length != 2 || (idPort.length == 2 && !idPort[1].matches("\\d+"))) {
                return usage(out);
            }
            csv.add(new String[]{idPort[0], idPort.length == 2 ? idPort[1] : "0", kv[1]});
        }
        if (i != args.length - 1) {
            return usage(out);
        }
        Host.start();
        List<Workflow.Result> results = Workflow.read(new File(args[i])).run();
        int rc = 0;
        for (Workflow.Result r : results) {
            Workflow.print(r, out);
            rc = r.error != null ? 1 : rc;
        }
        for (String[] c : csv) {
            Workflow.Result r = results.stream().filter(x -> x.id.equals(c[0])).findFirst().orElse(null);
            BufferedDataTable t = r == null ? null : r.table(Integer.parseInt(c[1]));
            if (t == null) {
                out.println("No table at " + c[0] + ":" + c[1] + " to write to " + c[2]);
                rc = 1;
            } else {
                Workflow.writeCsv(t, new File(c[2]));
                out.println("Wrote " + c[0] + ":" + c[1] + " to " + c[2]);
            }
        }
        Host.savePreferences();
        return rc;
    }
}
