/*
 * Holds shared Maestro-related constants: property-name prefixes with their KNIME cell types, atom
 * and bond count column names, file extensions, helper script names and a job-ID pattern. It also
 * holds an OS platform directory name, chosen once from the os.name system property when the class
 * loads.
 */
package com.draralin.knime.util;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.knime.core.data.DataType;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;

public class MAEConstants {
    public static final String INT_PROP_PREFIX = "i_";
    public static final String REAL_PROP_PREFIX = "r_";
    public static final String STRING_PROP_PREFIX = "s_";
    public static final String BOOL_PROP_PREFIX = "b_";
    public static final String USER_PROP_PREFIX = "user";

    /**
     * Keyed by property-name prefix; boolean properties are read as IntCell, and the "# " key
     * covers count columns such as NUM_ATOMS_COLUMN and NUM_BONDS_COLUMN.
     */
    public static final HashMap<String, DataType> PREFIX_TO_DATATYPE = new HashMap<String, DataType>();
    static {
        PREFIX_TO_DATATYPE.put(INT_PROP_PREFIX, IntCell.TYPE);
        PREFIX_TO_DATATYPE.put(REAL_PROP_PREFIX, DoubleCell.TYPE);
        PREFIX_TO_DATATYPE.put(STRING_PROP_PREFIX, StringCell.TYPE);
        PREFIX_TO_DATATYPE.put(BOOL_PROP_PREFIX, IntCell.TYPE);
        PREFIX_TO_DATATYPE.put("# ", IntCell.TYPE);
    }

    public static final String NUM_ATOMS_COLUMN = "# atoms";
    public static final String NUM_BONDS_COLUMN = "# bonds";
    public static final String NUM_ATOMS_FIELD = "m_atom[";
    public static final String NUM_BONDS_FIELD = "m_bond[";

    public static final String EXT_MAE = ".mae";
    public static final String EXT_MAEGZ = ".maegz";
    public static final String EXT_CMS = ".cms";
    public static final String EXT_OUT_CMS = "-out.cms";
    public static final String EXT_ZIP = ".zip";
    public static final String EXT_HYP = ".phypo";
    public static final String EXT_FP = ".fp";
    public static final String EXT_MAT = ".mat";
    public static final String EXT_VIS = ".vis";
    public static final String EXT_QZIP = ".qzip";

    public static final String EXT_SDF = ".sdf";
    public static final String EXT_SDFGZ = ".sdfgz";
    public static final String EXT_MOL = ".mol";
    public static final String EXT_MOL2 = ".mol2";

    public static final String EXT_PDB = ".pdb";
    public static final String EXT_SMI = ".smi";
    public static final String EXT_DAT = ".dat";
    public static final String EXT_TXT = ".txt";
    public static final String EXT_LOG = ".log";
    public static final String EXT_OUT = ".out";
    public static final String EXT_PLS = ".pls";
    public static final String EXT_BAYES = ".bayes";

    public static final String FASTA_EXT = ".fasta";

    public static final String EXT_PKL = ".pkl";
    public static final String EXT_PKLZ = ".pklz";
    public static final String EXT_CANVAS_PROJ = ".cnv";

    public static final String EXT_XTC = ".xtc";
    public static final String EXT_TRJ_DIR = "_trj";

    public static final String PYTHON_NODE_SCRIPT = "pythonNodeScript.py";
    public static final String MMOD_CLI_SCRIPT = "mmodCLI.py";
    public static final String BLAST_CLI_SCRIPT = "blastCLI.py";
    public static final String CMDRUNNER_SCRIPT = "cmdRunner.py";

    /**
     * Group 2 holds the text after "JobId:" and its whitespace, e.g. "JobId:  host-123" gives
     * "host-123"; without MULTILINE, ^ and $ bind to the whole input, so only a single line passed
     * alone matches.
     */
    public static final Pattern JOBID_PATTERN = Pattern.compile("(^JobId:\\s+)(.+?)$");

    /**
     * Not final, and set only by the static block below; it keeps its initial value when os.name
     * fits none of the three checks.
     */
    public static String OS_DIR = "";

    static {
        // Linux must match exactly, Windows may appear anywhere in the name, and macOS is found by
        // a case-insensitive prefix.
        final String osName = System.getProperty("os.name");
        if (osName.equals("Linux")) {
            OS_DIR = "Linux-x86_64";
        } else if (osName.contains("Windows")) {
            OS_DIR = "Windows-x64";
        } 
        // Mac OS X maps to the Darwin platform directory
        else if (osName.toLowerCase().startsWith("mac os x")) {
            OS_DIR = "Darwin-x86_64";
        }
    }
}
