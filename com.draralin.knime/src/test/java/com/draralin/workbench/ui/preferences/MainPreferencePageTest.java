/*
 * Builds the main preference page on an SWT shell, collects its combo boxes, and checks the values
 * they show against the preference store. It also checks that performOk writes an edited value
 * back. The test is skipped when no DISPLAY is set.
 */
package com.draralin.workbench.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.draralin.workbench.ui.DraralinUIPlugin;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knime.runner.Host;
import org.knime.runner.PluginPreferenceStore;

/** The preference page as the runner's `preferences` command shows it (needs a display, e.g. xvfb-run). */
class MainPreferencePageTest {

    @BeforeAll
    static void start() throws Exception {
        if (System.getProperty(PluginPreferenceStore.DIR_PROPERTY) == null) {
            System.setProperty(PluginPreferenceStore.DIR_PROPERTY, Files.createTempDirectory("prefs").toString());
        }
        Host.start();
    }

    /**
     * Children are walked depth first in order, so the list follows the page layout, and the fixed
     * indexes below depend on that.
     */
    private static void combos(Composite parent, List<CCombo> found) {
        for (Control c : parent.getChildren()) {
            if (c instanceof CCombo) {
                found.add((CCombo) c);
            } else if (c instanceof Composite) {
                combos((Composite) c, found);
            }
        }
    }

    @Test
    void hostListsShowStoredOrFallbackValuesAndStoreEdits() {
        // With no display the test is skipped rather than failed.
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        IPreferenceStore store = DraralinUIPlugin.prefStore;
        String oldLdHost = store.getString("ld.host");
        String oldPrimary = store.getString("PRIMARY_HOST");
        Shell shell = new Shell(Display.getDefault());
        try {
            store.setValue("ld.host", "ld-one.example");
            // The primary host is set to a value that the page shows as "localhost".
            store.setValue("PRIMARY_HOST", "no-such-host");
            MainPreferencePage page = new MainPreferencePage();
            page.init(null);
            // init is called before createControl, as the preference dialog does.
            page.createControl(shell);
            List<CCombo> combos = new ArrayList<CCombo>();
            combos(shell, combos);
            // default host, primary, secondary, LiveDesign host, its Draralin, base folder
            assertEquals(6, combos.size());
            assertEquals(store.getString("default.host"), combos.get(0).getText());
            assertEquals("localhost", combos.get(1).getText());
            assertEquals("ld-one.example", combos.get(3).getText());

            // Only the LiveDesign host combo is edited before performOk.
            combos.get(3).setText("ld-two.example");
            page.performOk();
            assertEquals("ld-two.example", store.getString("ld.host"));
            // The primary host shown as "localhost" is stored as "localhost", replacing the value
            // set above.
            assertEquals("localhost", store.getString("PRIMARY_HOST"));
        } finally {
            // The shell is disposed before the old values are put back.
            shell.dispose();
            store.setValue("ld.host", oldLdHost);
            store.setValue("PRIMARY_HOST", oldPrimary);
        }
    }
}
