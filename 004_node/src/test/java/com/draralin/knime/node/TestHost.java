package com.draralin.knime.node;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.knime.runner.Host;

/** Starts the host for the tests of this part, with its preferences in a fresh folder. */
public final class TestHost {

    private TestHost() {
    }

    public static void start() {
        if (System.getProperty("draralin.knime.preferences") == null) {
            try {
                System.setProperty("draralin.knime.preferences",
                    Files.createTempDirectory("draralin-prefs").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Host.start();
    }
}
