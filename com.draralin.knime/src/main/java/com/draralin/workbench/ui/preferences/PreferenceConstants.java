/*
 * Holds the preference keys, fixed defaults and radio choice values that the preference page and
 * the initializer share; the keys name entries in the plug-in's preference store.
 */
package com.draralin.workbench.ui.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {
    public static final String P_TEMP_DIRECTORY = "temp.dir";
    public static final String P_DEFAULT_HOST = "default.host";
    public static final String P_OUTPUT_COLUMN_STRUCTURE = "output.column.structure";
    public static final String P_DELETE_TEMP_FILES_AFTER_SUCCESSFUL = "delete.temp";
    public static final String P_NUMBER_OF_LINES_SHOWN_WHEN_FAILURE = "number.loglines";
    public static final String P_OPEN_OFFICE_CALC_CMD_LINE = "ooffice.calccmdline";
    public static final String P_DRARALIN = "draralin";
    public static final String P_PYMOL4MAESTRO = "pymol4maestro";

    /**
     * PreferenceInitializer gives this key the default "{}".
     */
    public static final String P_LD_PROFILES = "ld.profiles";
    public static final String P_LD_SSO_TOKEN = "ld.ssotoken";
    public static final String P_LD_HOST = "ld.host";
    public static final String P_LD_DRARALIN = "ld.draralin";
    public static final String P_LD_PROJECT = "ld.project";
    public static final String P_LD_BASE_FOLDER = "ld.basefolder";

    /**
     * Always the first base folder choice; performOk keeps it out of the history.
     */
    public static final String DEFAULT_LD_BASE_FOLDER = "Computational Models/KNIME";
    public static final String DEFAULT_LD_PROJECT = "Project1";

    // Constants for Primary and Secondary host and their CPU counts
    public static final String P_PRIMARY_HOST = "PRIMARY_HOST";
    public static final String P_PRIMARY_HOST_CPUS = "PRIMARY_HOST_CPUS";
    public static final String P_SECONDARY_HOST = "SECONDARY_HOST";
    public static final String P_SECONDARY_HOST_CPUS = "SECONDARY_HOST_CPUS";

    /**
     * Each value equals its radio button label; P_OUTPUT_UPDATE is the initializer's default.
     */
    public static final String P_OUTPUT_INCLUDE = "Input plus Output";
    public static final String P_OUTPUT_UPDATE = "Output replaces Input";
    public static final String P_OUTPUT_NOTHING = "Output only";
}
