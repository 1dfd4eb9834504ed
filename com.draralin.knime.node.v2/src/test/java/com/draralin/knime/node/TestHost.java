/*
 * Starts the host at most once per JVM. Before the host starts, it writes a preferences file into
 * a new temporary folder. That file sets temp.dir to a tmp folder beside it and, when one can be
 * found, sets draralin to the nearest stubs/draralin directory at or above the working directory.
 */
package com.draralin.knime.node;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;

import org.knime.runner.Host;

/**
 * Starts the host once for the tests of this plug-in, as the runner does: preferences and temp.dir in a
 * fresh folder, and the suite stand-in of the tree as DRARALIN.
 */
public final class TestHost {

    /**
     * The flag is set before any work is done, so a start that fails is not retried. The
     * synchronized method keeps two test classes from starting the host twice.
     */
    private static boolean started;

    private TestHost() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            File dir = Files.createTempDirectory("draralin-node-v2-test").toFile();
            File prefs = new File(dir, "prefs");
            File tmp = new File(dir, "tmp");
            prefs.mkdirs();
            tmp.mkdirs();
            File root = new File("").getAbsoluteFile();
            // The search walks up from the working directory. If no ancestor holds stubs/draralin,
            // root ends as null and the draralin line is left out of the file.
            while (root != null && !new File(root, "stubs/draralin").isDirectory()) {
                root = root.getParentFile();
            }
            try (Writer w = new FileWriter(new File(prefs, "com.draralin.knime.prefs"))) {
                w.write("temp.dir=" + tmp.getAbsolutePath() + "\n");
                if (root != null) {
                    w.write("draralin=" + new File(root, "stubs/draralin").getAbsolutePath() + "\n");
                }
            }
            // A draralin.knime.preferences property that is already set wins, and the file written
            // above then goes unused.
            if (System.getProperty("draralin.knime.preferences") == null) {
                System.setProperty("draralin.knime.preferences", prefs.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Host.start();
    }
}
