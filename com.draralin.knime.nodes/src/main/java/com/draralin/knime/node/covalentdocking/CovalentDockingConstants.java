/*
 * Holds the default stage-by-stage configuration text for the Covalent Docking node as one string
 * constant. The text uses a keyword format: each STAGE line opens a block of indented
 * keyword-value settings, and lines starting with '#' are comments. The class has no methods, so
 * code that needs the default reads the static field directly.
 */
package com.draralin.knime.node.covalentdocking;

/**
 * This class includes the default configuration and possibly other constants, used
 * by the KNIME Covalent Docking node.
 */

public class CovalentDockingConstants {

    /**
     * The stages run in the order written. A PRIME_LOOP stage is commented out. A first
     * GLIDE_DOCKING2 stage docks all ligands into the site of the bound ligand with 20 poses each.
     * Then come residue-list compilation, Prime refinement, and two SORT_AND_FILTER passes on
     * r_psp_Prime_Energy. A second GLIDE_DOCKING2 stage uses LIGANDS_TO_DOCK self with one pose
     * per ligand. Finally a SCORING stage writes r_psp_IFDScore as 1.0 times the Glide gscore plus
     * 0.05 times the Prime energy to report.csv. The field is public, static and not final, so any
     * code can replace it at runtime.
     */
    public static String COVALENT_DEFAULT_INPUT = "#  Multiple input structures can be specified by adding additional\n"
            + "#  INPUT_FILE lines or including multiple structures in a single\n"
            + "#  file.\n"
            + "#\n"
            + "#  If beginning with an existing Pose Viewer file, simply specify\n"
            + "#  it as the INPUT_FILE (making sure the name ends in \"_pv.mae\"\n"
            + "#  or \"_pv.maegz\") and ensure that the first GLIDE_DOCKING stage\n"
            + "#  is commented out.  The ligand used in producing the Pose Viewer\n"
            + "#  file must also be provided to the second GLIDE_DOCKING stage,\n"
            + "#  using the LIGAND_FILE keyword.\n"
            + "\n"
            + "INPUT_FILE None\n"
            + "\n"
            + "# Prime Loop Prediction\n"
            + "#  Perform a loop prediction on the specified loop, including\n"
            + "#  side chains within the given distance.  Only return\n"
            + "#  structures within the specified energy range from the\n"
            + "#  lowest energy prediction, up to the maximum number of\n"
            + "#  conformations given.\n"
            + "#\n"
            + "#  Note: This stage is disabled by default.  Uncomment the\n"
            + "#   lines below and edit the fields appropriately to enable it.\n"
            + "#STAGE PRIME_LOOP\n"
            + "#  START_RESIDUE A:11\n"
            + "#  END_RESIDUE A:16\n"
            + "#  RES_SPHERE 7.5\n"
            + "#  MAX_ENERGY_GAP 30.0\n"
            + "#  MAX_STRUCTURES 5\n"
            + "#  USE_MEMBRANE no\n"
            + "\n"
            + "STAGE GLIDE_DOCKING2\n"
            + "  BINDING_SITE ligand \n"
            + "  INNERBOX 10.0\n"
            + "  OUTERBOX auto\n"
            + "  LIGAND_FILE  None\n"
            + "  LIGANDS_TO_DOCK all\n"
            + "  GRIDGEN_RECEP_CCUT  0.25\n"
            + "  GRIDGEN_RECEP_VSCALE 0.50\n"
            + "  DOCKING_PRECISION SP\n"
            + "  DOCKING_LIG_CCUT  0.15\n"
            + "  DOCKING_CV_CUTOFF  100.0\n"
            + "  DOCKING_LIG_VSCALE 0.50\n"
            + "  DOCKING_POSES_PER_LIG 20\n"
            + "  DOCKING_RINGCONFCUT 2.5\n"
            + "  DOCKING_AMIDE_MODE penal\n"
            + "\n"
            + "STAGE COMPILE_RESIDUE_LIST\n"
            + "  DISTANCE_CUTOFF  5.0\n"
            + "\n"
            + "STAGE PRIME_REFINEMENT\n"
            + "  NUMBER_OF_PASSES 1\n"
            + "  USE_MEMBRANE no\n"
            + "  OPLS_VERSION OPLS3\n"
            + "\n"
            + "STAGE SORT_AND_FILTER\n"
            + "  POSE_FILTER  r_psp_Prime_Energy\n"
            + "  POSE_KEEP    30.0\n"
            + "\n"
            + "STAGE SORT_AND_FILTER\n"
            + "  POSE_FILTER  r_psp_Prime_Energy\n"
            + "  POSE_KEEP    20#\n"
            + "\n"
            + "STAGE GLIDE_DOCKING2\n"
            + "  BINDING_SITE ligand Z:999\n"
            + "  INNERBOX 10.0\n"
            + "  OUTERBOX auto\n"
            + "  LIGAND_FILE  None\n"
            + "  LIGANDS_TO_DOCK self\n"
            + "  GRIDGEN_RECEP_CCUT  0.25\n"
            + "  GRIDGEN_RECEP_VSCALE 1.00\n"
            + "  DOCKING_PRECISION SP\n"
            + "  DOCKING_LIG_CCUT  0.15\n"
            + "  DOCKING_CV_CUTOFF  0.0\n"
            + "  DOCKING_LIG_VSCALE 0.80\n"
            + "  DOCKING_POSES_PER_LIG 1\n"
            + "  DOCKING_RINGCONFCUT 2.5\n"
            + "  DOCKING_AMIDE_MODE penal\n"
            + "\n"
            + "STAGE SCORING\n"
            + "  SCORE_NAME  r_psp_IFDScore\n"
            + "  TERM 1.0,r_i_glide_gscore,0\n"
            + "  TERM 0.05,r_psp_Prime_Energy,1\n"
            + "  REPORT_FILE report.csv\n";

}
