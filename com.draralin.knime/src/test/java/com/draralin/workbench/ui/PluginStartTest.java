/*
 * Starts the plug-in as the runner does and checks what the start leaves in place: the default
 * plug-in instance, a version that matches its manifest, a single preference store with its
 * defaults, the Maestro renderer registration, and preferences that persist to their file. The
 * manifest is found by scanning every plugin.xml on the class path.
 */
package com.draralin.workbench.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValueRenderer;
import com.draralin.knime.util.MAEFileUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.jar.Manifest;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.renderer.DefaultDataValueRendererFamily;
import org.knime.runner.Host;
import org.knime.runner.PluginPreferenceStore;

/** Starts the plug-in as the runner does and checks what start leaves in place. */
class PluginStartTest {

    @BeforeAll
    static void start() throws Exception {
        // The same preference-directory rule as in MAEFileUtilsTest.
        if (System.getProperty(PluginPreferenceStore.DIR_PROPERTY) == null) {
            System.setProperty(PluginPreferenceStore.DIR_PROPERTY,
                Files.createTempDirectory("prefs").toString());
        }
        Host.start();
    }

    /** The plug-in's manifest: the one beside the plugin.xml that names DraralinUIPlugin as activator. */
    private static Manifest manifest() throws Exception {
        for (URL u : Collections.list(PluginStartTest.class.getClassLoader().getResources("plugin.xml"))) {
            // The manifest is resolved relative to each plugin.xml, so it is the one in the
            // META-INF beside it.
            try (InputStream in = new URL(u, "META-INF/MANIFEST.MF").openStream()) {
                Manifest m = new Manifest(in);
                // Only the manifest whose Bundle-Activator names DraralinUIPlugin is accepted, and
                // other plug-ins are skipped.
                if (DraralinUIPlugin.class.getName().equals(m.getMainAttributes().getValue("Bundle-Activator"))) {
                    return m;
                }
            } catch (java.io.FileNotFoundException e) {
                // a plug-in without manifest
            }
        }
        throw new AssertionError("no plug-in with DraralinUIPlugin as activator on the class path");
    }

    @Test
    void startLeavesVersionStoreAndDefaults() throws Exception {
        DraralinUIPlugin plugin = DraralinUIPlugin.getDefault();
        assertNotNull(plugin);
        // The static version has to equal the manifest's Bundle-Version.
        assertEquals(manifest().getMainAttributes().getValue("Bundle-Version"), DraralinUIPlugin.draralinPluginVersion);
        assertNotNull(plugin.getBundle().getEntry(""), "bundle root");

        IPreferenceStore store = DraralinUIPlugin.prefStore;
        // The static prefStore and getPreferenceStore have to be the same object.
        assertSame(plugin.getPreferenceStore(), store, "one store");
        // An unknown key reads as the empty string, not null.
        assertEquals("", store.getString("no.such.key"));
        assertEquals("localhost (1)", store.getDefaultString("default.host"));
        assertEquals("localhost", store.getDefaultString("PRIMARY_HOST"));
        assertEquals(2, store.getDefaultInt("SECONDARY_HOST_CPUS"));
        assertTrue(store.getDefaultBoolean("delete.temp"));
        assertEquals(50, store.getDefaultInt("number.loglines"));

        // The temp.dir default is the JVM temporary directory, and reading the preference gives a
        // non-empty value.
        assertEquals(System.getProperty("java.io.tmpdir"), store.getDefaultString("temp.dir"));
        assertFalse(DraralinUIPlugin.getPreference("temp.dir").isEmpty());

        // MAEFileUtils, loaded during start, names its scripts folder after the plug-in version
        assertFalse(MAEFileUtils.scriptsDIR.endsWith("_null"), MAEFileUtils.scriptsDIR);
    }

    @Test
    void plugInRenderersAreRegisteredForTheirTypes() {
        DataColumnSpec spec = new DataColumnSpecCreator("m", MaestroCell.TYPE).createSpec();
        // The renderer family has to include a MaestroValueRenderer for the Maestro type.
        assertTrue(((DefaultDataValueRendererFamily)MaestroCell.TYPE.getRenderer(spec)).getRenderers().stream()
            .anyMatch(r -> r instanceof MaestroValueRenderer));
    }

    @Test
    void changedPreferenceIsReadBackFromItsFile() throws Exception {
        IPreferenceStore store = DraralinUIPlugin.prefStore;
        int old = store.getInt("number.loglines");
        try {
            store.setValue("number.loglines", 7);
            Host.savePreferences();
            // A separate PreferenceStore reads the same file, so the value is checked from disk
            // rather than from memory.
            PreferenceStore next = new PreferenceStore(((PluginPreferenceStore)store).getFile().getPath());
            next.load();
            assertEquals(7, next.getInt("number.loglines"));
        } finally {
            // Restoring and saving again keeps 7 out of the file for later runs.
            store.setValue("number.loglines", old);
            Host.savePreferences();
        }
    }

}
