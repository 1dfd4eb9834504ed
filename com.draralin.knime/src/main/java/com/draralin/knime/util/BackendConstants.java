package com.draralin.knime.util;

public class BackendConstants {

    /**
     * The literal text "$DRARALIN" is used here and is not expanded in this class.
     */
    public static final String DOLLAR_DRARALIN = "$DRARALIN";
    /**
     * Built with MAEFileUtils.separator. With "/" this gives "$DRARALIN/run".
     */
    public static final String DOLLAR_DRARALIN_RUN = DOLLAR_DRARALIN + MAEFileUtils.separator + "run";
    public static final String DOLLAR_DRARALIN_UTILITIES = DOLLAR_DRARALIN + MAEFileUtils.separator + "utilities";
    public static final String CANVAS_FP_MATRIX = "canvasFPMatrix";
    public static final String GLIDE = "glide";
    public static final String GRIDGEN = "generate_glide_grids";
    public static final String SHAPE_SCREEN = "shape_screen";
    public static final String SHAPE_SCREEN_GPU = "shape_screen_gpu";
    public static final String PHASE_SCREEN = "phase_screen";
    public static final String JOBCONTROL = "jobcontrol";
    public static final String POSTMORTEM = "postmortem";
    public static final String QIKPROP =  "qikprop";
    public static final String PREPWIZARD = "prepwizard";
    public static final String MULTISIM = "multisim";
    public static final String PRIME = "prime";
    public static final String MMGBSA = "prime_mmgbsa";
    public static final String LIGPREP = "ligprep";
    public static final String EPIKX = "epikx";
    public static final String CONFGENX = "confgenx";
    public static final String SITEMAP = "sitemap";
    public static final String COVALENT_DOCKING = "covalent_docking";
    public static final String IFD = "ifd";

    public static final String AUTOQSAR = "autoqsar";
    public static final String LIGAND_ML_DRIVER = "ligand_ml_driver.py";
    public static final String CANVAS_DBCS = "canvasDBCS";

    public static final String RESIDUE_SCANNING_BACKEND = "residue_scanning_backend.py";
    /**
     * This is the name of a feature flag, not of a program.
     */
    public static final String RESIDUE_SCANNING_LEGACY_FEATUREFLAG = "RESIDUE_SCANNING_LEGACY_BACKEND";
    public static final String MAESTRO = "maestro";

    public static final String MAESTRO_NO_SPLASH = "-nosplash";
    public static final String MAESTRO_SKIP_JOB_REGISTRATION = "-skipjobserverregistration";
    public static final String MAESTRO_CONSOLE_OPTION = "-console";
    public static final String MAESTRO_SGL = "-SGL";

    /**
     * For example, "glide" becomes "$DRARALIN" + separator + "glide", which is
     * "$DRARALIN/glide" with "/".
     */
    public static String prefixDollarDraralin(String backend) {
        return String.format("%s%s%s", DOLLAR_DRARALIN, MAEFileUtils.separator, backend);
    }

    public static String prefixDollarDraralinUtilities(String backend) {
        return String.format("%s%s%s", DOLLAR_DRARALIN_UTILITIES, MAEFileUtils.separator, backend);
    }

    /**
     * Joined by a space, not a separator: "ligprep" becomes "$DRARALIN/run ligprep". The
     * backend is an argument to run.
     */
    public static String prefixDollarDraralinRun(String backend) {
        return String.format("%s %s", DOLLAR_DRARALIN_RUN, backend);
    }

    /**
     * The executable path comes from MAEFileUtils.draralin, not the "$DRARALIN" literal. The
     * executable comes first, then the flags. -console is added only on Mac, and -SGL only when
     * sgl is true.
     */
    public static SCommand defaultMaestroCommand(boolean sgl) {
        SCommand command = new SCommand();
        command.add(SchrodFileUtils.pathJoin(MAEFileUtils.draralin, "maestro"));
        command.add(MAESTRO_NO_SPLASH);
        command.add(MAESTRO_SKIP_JOB_REGISTRATION);
        if (GlobalUtils.isMac()) {
            command.add(MAESTRO_CONSOLE_OPTION);
        }
        if(sgl) {
            command.add(MAESTRO_SGL);
        }
        return command;
    }

}
