package com.draralin.knime.node.glideligandmultidocking;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.knime.core.node.NodeLogger;

public class GlideLigandMultiDockingNodeModel extends SchroNodeModel {

	GlideLigandMultiDockingNodeModel thisObj = null;
	
	static String nodeName = "GlideLigandMultiDocking";

	/**
	 * Get a date-time string, falling back to the locale's default format if the fixed pattern fails
	 * @return A String containing a date/time stamp
	 */
	static String getDateString() {
		try {
			// Produces a 24-hour time, then month.day.year, e.g. "14:05:09 03.07.2024"; the
			// fallback format depends on the default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		}
		catch(Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime()); 
		}
	}
	
    /**
     * Length-one arrays act as replaceable holders shared with MAEFileUtils, and are sized for a
     * single process.
     */
    Process[] procs = new Process[1];

	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];	
	boolean[] useWinNothing = new boolean[1];
    boolean[] executableHasViewThatReadsFromStream = new boolean[1];

    /**
     * Zero-length arrays mean this node configures no file-backed or stream-backed views.
     */
    int[] viewStreamFromExec = new int[0];
	int[] addToViewStreamFromExec = new int[0];
    int[] viewStream = new int[0];
	int[] addToViewStream = new int[0];
	int[] addToViewStreamViewNumber = new int[0];
    boolean[] viewIsStream = new boolean[0];
	boolean[] addToViewIsStream = new boolean[0];
	File[] viewFiles = new File[0];
	File[] addToViewFiles = new File[0];

	/**
	 * 
	 * @param procNum process number whose buffers are cleared
	 */
    public void clearProc(int procNum) {
    	// Views are refreshed only when the utility reports that the process was killed.
    	boolean wasKilled = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, 
    			viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, 
    			viewTextIsHTML, execISout, execISerr, logger, procNum);
    	if(wasKilled) { //notify the views so they refresh
	        notifyViews(this);		
    	}
	}
	
	/**
	 * 
	 * @param procNum process number whose streams are reloaded
	 */
    public void reloadProc(int procNum) {
    	MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, 
    			addToViewStream, addToViewFilesIS, addToViewFilesIS2, 
    			viewTextIsHTML, viewIsStream, addToViewIsStream, 
    			beforeViewText, afterViewText, 
    			viewFiles, addToViewFiles,
    			executableHasViewThatReadsFromStream, 
    			execISout, execISerr, 
    			procs, procNum);
	}

	static String[] m_allowedInputTypes = new String[] {"Maestro","Sdf"};

	static String CFG_GLIDE_CONSTRAINTS = "glide_constraints";
	static String CFG_GLIDE_CONSTRAINTS_CURRENT = "glide_constraints_current";
	static String CFG_GLIDE_CONSTRAINTS_TYPE = "glide_constraints_type";
	static String CFG_GLIDE_CONSTRAINTS_FEATURE = "glide_constraints_feature";
	static String CFG_GLIDE_CONSTRAINTS_DETAILS = "glide_constraints_details";
	static String CFG_GLIDE_CONSTRAINTS_GRIDS = "glide_constraints_grids";
	static String CFG_GLIDE_CONSTRAINTS_CURRENT_TYPE = "glide_constraints_current_type";
	static String CFG_GLIDE_CONSTRAINTS_BITS = "glide_constraints_bits";
	static String CFG_GLIDE_CONSTRAINTS_ENABLED = "glide_constraints_enabled";

	static String CFG_USE_CONSTRAINTS = "use_constraints";
	boolean m_useConstraints = true;
	String[] m_glideConstraints;
	String[] m_glideConstraints_current;
	String[] m_glideConstraints_type;
	String[] m_glideConstraints_current_type;
	String[] m_glideConstraints_feature;
	String[] m_glideConstraints_details;
	String[] m_glideConstraints_grids;
	boolean[] m_glideConstraints_isSet;
	boolean[] m_glideConstraints_isEnabled;

	static String CFG_COLUMN_NAME_1 ="column_name_1";
	String m_columnName1 = "";
	String m_fn_columnName1 = "";

	static String CFG_COLUMN_NAME_2 ="column_name_2";
	String m_columnName2 = "";
	String m_fn_columnName2 = "";
	
	static String CFG_INCLUDE_LOG = "include_log";
	boolean m_includeLog = true;

	static String CFG_INCLUDE_SCOR = "include_scor";
	boolean m_includeScor = true;

	/**
	 * Of the three precision modes, only SP is on by default.
	 */
	static String CFG_HTVS_MODE = "htvs_mode";
	boolean m_htvsMode = false;

	static String CFG_SP_MODE = "sp_mode";
	boolean m_spMode = true;

	static String CFG_XP_MODE = "xp_mode";
	boolean m_xpMode = false;

	static String CFG_DOCK_FLEXIBLY = "dock_flexibly";
	boolean m_dockFlexibly = true;

	static String CFG_SAMPLE_RINGS = "sample_rings";
	boolean m_sampleRings = true;

	static String CFG_AMIDEOFF_KEY = "amideoff_key";
	String m_amideOffKey = "Penalize non-planar conformation";

	static String CFG_DOCK_RIGIDLY = "dock_rigidly";
	boolean m_dockRigidly = false;

	static String CFG_REFINE = "refine";
	/**
	 * The settings key "refine" stores m_minInPlace; the key and field names differ, and renaming
	 * the key string would orphan previously saved settings.
	 */
	boolean m_minInPlace = false;

	static String CFG_SCORE_IN_PLACE = "score_in_place";
	boolean m_scoreInPlace = false;

	static String CFG_WRITE_XP_DESC = "write_xp_desc";
	boolean m_writeXPDesc = false;

	/**
	 * Numeric settings are kept as strings, e.g. "5000" poses, and are passed on as text rather
	 * than parsed here.
	 */
	static String CFG_KEEP_POSES = "keep_poses";
	public String m_keepPoses = "5000";

	static String CFG_SCORING_CUTOFF = "scoring_cutoff";
	public String m_scoringCutoff = "100.0";

	static String CFG_KEEP_BEST = "keep_best";
	public String m_keepBest = "400";

	static String CFG_DIELECTRIC = "dielectric";
	public String m_dielectric = "2.0";

	static String CFG_MAX_ITERATIONS = "max_iterations";
	public String m_maxIterations = "100";

	static String CFG_MAX_ATOMS = "max_atoms";
	public String m_maxAtoms = "300";

	static String CFG_USE_INPUT_PARTIAL_CHARGES = "use_input_partial_charges";
	boolean m_useInputPartialCharges = false;

	static String CFG_MAX_ROT_BONDS = "max_rot_bonds";
	public String m_maxRotBonds = "50";

	static String CFG_LVDW = "lvdw";
	public String m_lvdw = "0.80";

	static String CFG_LIG_CCUT = "lig_ccut";
	public String m_ligCCut = "0.15";

	static String CFG_CV_CUTOFF = "cv_cutoff";
	public String m_cvCutoff = "0.0";

	static String CFG_POSE_RMSD = "pose_rmsd";
	public String m_poseRMSD = "0.5";

	static String CFG_POSE_DISPLACEMENT = "pose_displacement";
	public String m_poseDisplacement = "1.3";

	static String CFG_NREPORT = "nreport";
	public String m_nreport = "10000";

	static String CFG_POSE_PER_LIGAND = "pose_per_ligand";
	public String m_posePerLigand = "1";

	static String CFG_POST_DOCK = "post_dock";
	boolean m_postDock = true;

	static String CFG_WRITE_REPORT = "write_report";
	boolean m_writeReport = false;

	static String CFG_POSTDOCK_NPOSE = "postdock_npose";
	String m_postdockNpose = "5";

	static String CFG_WRITE_RES_INTERACTION = "write_res_interaction";
	boolean m_writeResInteraction = false;

	static String CFG_RADIUS_RES_INTERACTION = "radius_res_interaction";
	public String m_radiusResInteraction = "12.0";

	static String CFG_NJOBS = "njobs";
	/**
	 * An empty job count means none is set; m_njobsHasBeenSet records whether the user supplied
	 * one.
	 */
	public String m_njobs = "";

	static String CFG_NJOBS_HAS_BEEN_SET = "njobs_has_been_set";
	boolean m_njobsHasBeenSet = false;

	static String CFG_MATCH_ALL = "match_all";
	boolean m_matchAll = false;

	/**
	 * By default a pose must satisfy at least m_matchAtLeastValue constraints, which is "1",
	 * rather than all of them.
	 */
	static String CFG_MATCH_AT_LEAST = "match_at_least";
	boolean m_matchAtLeast = true;

	static String CFG_MATCH_AT_LEAST_VALUE = "match_at_least_value";
	public String m_matchAtLeastValue = "1";

	static String CFG_OUTPUT_INCLUDE = "output_include";
	boolean m_outputInclude = false;

	static String CFG_OUTPUT_UPDATE = "output_update";
	boolean m_outputUpdate = false;
 
	/**
	 * The key "output_nothing" stores m_outputJustOutput; the same caution about renaming key
	 * strings applies.
	 */
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	boolean m_outputJustOutput = true;

	static String CFG_MATCH_INPUT = "match_input";
	boolean m_matchInput = false;

	static String CFG_NOT_MATCH_INPUT = "not_match_input";
	/**
	 * Evaluated once at construction, so it starts as true, but later changes to m_matchInput do
	 * not update it; both flags must be kept in step explicitly.
	 */
	boolean m_notMatchInput = !m_matchInput;

	static String CFG_FORCE = "force";
	boolean m_force = false;

	static String CFG_EPIK_STATE_PENALTIES = "epik_state_penalties";
	boolean m_epikStatePenalties = false;

	public static NodeLogger logger = NodeLogger.getLogger(GlideLigandMultiDockingNodeModel.class);

	public boolean[] viewShouldLogOnError = new boolean[0];
	
    public boolean[] viewTextIsHTML = new boolean[0];
    public String[] beforeViewText = new String[0];
    public String[] viewText = new String[0];
    public String[] afterViewText = new String[0];
    public long m_endOfExecutionTime = 0;
    
	/** Set in execution of node and used by the view. */
    public InputStream[] viewFilesIS = new InputStream[0];
    public InputStream[] viewFilesIS2 = new InputStream[0];
    public InputStream[] addToViewFilesIS = new InputStream[0];
    public InputStream[] addToViewFilesIS2 = new InputStream[0];
    public InputStream[] execISout = new InputStream[1];
    public InputStream[] execISerr = new InputStream[1];

    Thread[] m_thread = new Thread[1];
    public Process[] m_procArr = new Process[1];

	/**
	 * Creates the model with two input ports and three output ports.
	 */
	protected GlideLigandMultiDockingNodeModel() {
		super(2, 3);
		// Marks the executable's output as read by a view through its stream; reloadProc receives
		// this flag.
		executableHasViewThatReadsFromStream[0] = true;
		// reset the per-view texts and flags
		for (int i = 0; i < 0; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}
		// thisObj stays null until construction finishes.
		thisObj = this;
    }

}
