/*
 * Registers a default for each preference shown on the page, then applies overrides from
 * com.draralin.knime.pref.* system properties. Defaults go in with setDefault and overrides with
 * setValue, so restoring defaults on the page brings back the setDefault value and not the
 * override. Path overrides must exist on disk, host overrides must be known to JobHostManager, and
 * CPU counts fall back to 2 when they cannot be parsed.
 */
package com.draralin.workbench.ui.preferences;

import com.draralin.knime.util.JobHost;
import com.draralin.knime.util.JobHostManager;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.util.Optional;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Sets the plug-in defaults, then lets com.draralin.knime.pref.* system properties override
 * individual values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

    public void initializeDefaultPreferences() {
        IPreferenceStore store = DraralinUIPlugin.prefStore;

        // The default host is stored in the JobHost's toString form, the form the page shows for a
        // known host.
        Optional<JobHost> localHost = JobHostManager.getJobHost("localhost");
        if (localHost.isPresent()) {
            store.setDefault(PreferenceConstants.P_DEFAULT_HOST, localHost.get().toString());
        }
        else {
            // Produces "localhost (1)" when JobHostManager has no localhost entry.
            store.setDefault(PreferenceConstants.P_DEFAULT_HOST,
                             String.format("%s (1)", "localhost"));
        }
        store.setDefault(PreferenceConstants.P_PRIMARY_HOST, "localhost");
        store.setDefault(PreferenceConstants.P_PRIMARY_HOST_CPUS, 2);
        store.setDefault(PreferenceConstants.P_SECONDARY_HOST, "localhost");
        store.setDefault(PreferenceConstants.P_SECONDARY_HOST_CPUS, 2);

        store.setDefault(PreferenceConstants.P_TEMP_DIRECTORY, JobHostManager.tmpdir());

        store.setDefault(PreferenceConstants.P_DELETE_TEMP_FILES_AFTER_SUCCESSFUL, true);
        store.setDefault(PreferenceConstants.P_NUMBER_OF_LINES_SHOWN_WHEN_FAILURE, 50);
        store.setDefault(PreferenceConstants.P_OPEN_OFFICE_CALC_CMD_LINE, "oocalc");
        store.setDefault(PreferenceConstants.P_OUTPUT_COLUMN_STRUCTURE, PreferenceConstants.P_OUTPUT_UPDATE);
        store.setDefault(PreferenceConstants.P_DRARALIN, "");
        store.setDefault(PreferenceConstants.P_PYMOL4MAESTRO, "");
        store.setDefault(PreferenceConstants.P_LD_PROJECT, PreferenceConstants.DEFAULT_LD_PROJECT);
        store.setDefault(PreferenceConstants.P_LD_BASE_FOLDER, PreferenceConstants.DEFAULT_LD_BASE_FOLDER);
        // An empty profile map, so no LiveDesign host has a stored profile at first.
        store.setDefault(PreferenceConstants.P_LD_PROFILES, "{}");

        // Handle preference values specified from system properties.
        String tempDir_prop = System.getProperty("com.draralin.knime.pref.tempDir");
        String defaultHost_prop = System.getProperty("com.draralin.knime.pref.defaultHost");
        String primaryHostProp = System.getProperty("com.draralin.knime.pref.primaryHost");
        String primaryHostCpuProp = System.getProperty("com.draralin.knime.pref.primaryHostCpus");
        String secHostProp = System.getProperty("com.draralin.knime.pref.secondaryHost");
        String secHostCpuProp = System.getProperty("com.draralin.knime.pref.secondaryHostCpus");
        String deleteTempFiles_prop = System.getProperty("com.draralin.knime.pref.deleteTempFiles");
        String ooCmd_prop = System.getProperty("com.draralin.knime.pref.ooCmd");
        String outputColumnStruct_prop = System.getProperty("com.draralin.knime.pref.outputColumnStruct");
        String draralinDir_prop = System.getProperty("com.draralin.knime.pref.draralin");
        String pymol4maestroDir_prop = System.getProperty("com.draralin.knime.pref.pymol4maestro");
        String ldHostProp = System.getProperty("com.draralin.knime.pref.ldhost");

        // The temp directory, DRARALIN and PyMOL paths are taken only if the path exists on
        // disk. Other values are left unchanged.
        if (tempDir_prop != null && new File(tempDir_prop).exists()) {
            store.setValue(PreferenceConstants.P_TEMP_DIRECTORY, tempDir_prop);
        }
        if (defaultHost_prop != null && !defaultHost_prop.trim().isEmpty()) {
            // An unknown host name leaves the default untouched; a known one is stored in its
            // toString form.
            JobHostManager.getJobHost(defaultHost_prop).ifPresent(jHost ->
                    store.setValue(PreferenceConstants.P_DEFAULT_HOST, jHost.toString())
            );
        }
        // Stored as the bare name, and only for a host JobHostManager recognizes.
        if (primaryHostProp != null && !primaryHostProp.trim().isEmpty() && JobHostManager.hasHost(primaryHostProp)) {
            store.setValue(PreferenceConstants.P_PRIMARY_HOST, primaryHostProp);
        }
        // For "8" the value is 8. For " 8" or "abc", parseInt throws because it does not trim, the
        // stack trace is printed, and 2 is stored. Any parsable int, including a negative one, is
        // stored as parsed.
        if (primaryHostCpuProp != null && !primaryHostCpuProp.trim().isEmpty()) {
            int numCpus = 2;
            try {
                numCpus = Integer.parseInt(primaryHostCpuProp);
            }
            catch (NumberFormatException nfEx) {
                nfEx.printStackTrace();
            }
            store.setValue(PreferenceConstants.P_PRIMARY_HOST_CPUS, numCpus);
        }
        if (secHostProp != null && !secHostProp.trim().isEmpty() && JobHostManager.hasHost(secHostProp)) {
            store.setValue(PreferenceConstants.P_SECONDARY_HOST, secHostProp);
        }
        if (secHostCpuProp != null && !secHostCpuProp.trim().isEmpty()) {
            int numCpus = 2;
            try {
                numCpus = Integer.parseInt(secHostCpuProp);
            }
            catch (NumberFormatException nfEx) {
                nfEx.printStackTrace();
            }
            store.setValue(PreferenceConstants.P_SECONDARY_HOST_CPUS, numCpus);
        }
        if (deleteTempFiles_prop != null && !deleteTempFiles_prop.trim().isEmpty()) {
            // Matching ignores case, so "TRUE" sets true; any other word, or a value with
            // surrounding spaces, leaves the default.
            String val = deleteTempFiles_prop.toLowerCase();
            if (val.equals("true")) {
                store.setValue(PreferenceConstants.P_DELETE_TEMP_FILES_AFTER_SUCCESSFUL, true);
            }
            else if (val.equals("false")) {
                store.setValue(PreferenceConstants.P_DELETE_TEMP_FILES_AFTER_SUCCESSFUL, false);
            }
        }
        if (ooCmd_prop != null && !ooCmd_prop.trim().isEmpty()) {
            store.setValue(PreferenceConstants.P_OPEN_OFFICE_CALC_CMD_LINE, ooCmd_prop);
        }
        if (outputColumnStruct_prop != null && !outputColumnStruct_prop.trim().isEmpty()) {
            // Stored as given; a radio button is selected only when the value equals one of the
            // P_OUTPUT_* strings.
            store.setValue(PreferenceConstants.P_OUTPUT_COLUMN_STRUCTURE, outputColumnStruct_prop);
        }
        if (draralinDir_prop != null && new File(draralinDir_prop).exists()) {
            store.setValue(PreferenceConstants.P_DRARALIN, draralinDir_prop);
        }
        if (pymol4maestroDir_prop != null && new File(pymol4maestroDir_prop).exists()) {
            store.setValue(PreferenceConstants.P_PYMOL4MAESTRO, pymol4maestroDir_prop);
        }
        // No default is registered for P_LD_HOST, so this is its only non-empty source here.
        if (ldHostProp != null && !ldHostProp.trim().isEmpty()) {
            store.setValue(PreferenceConstants.P_LD_HOST, ldHostProp);
        }

    }


}
