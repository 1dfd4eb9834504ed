/*
 * Docks one ligand table against every grid in a Glide grid table and turns the results into three
 * KNIME tables. execute writes one glide input file per grid row into the temporary directory, and
 * every one of those files names the same ligand file. It then runs the commands one after another
 * on a worker thread, while a second thread refreshes the views through the shared stream and text
 * arrays. When the jobs have ended, the numbered files jobname_N_pv.mae, .log, .scor and .rept are
 * read back in grid-row order. configure builds the output specs and fills the parallel constraint
 * arrays from the grid column's properties, and execute reads those arrays; the settings methods
 * save and restore every option.
 */
package com.draralin.knime.node.glideligandmultidocking;

import com.draralin.knime.type.glidegrid.GlideGridCell;
import com.draralin.knime.type.glidegrid.GlideGridValue;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.Config;
import org.osgi.framework.Bundle;

/**
 * Node model that writes one Glide input file per row of the grid table (port 0), runs glide once
 * per row against a single shared ligand file built from port 1, then reads the numbered output
 * files back into three output tables.
 * <p>
 * KNIME node for Glide Ligand Docking
 * <p>
 * This node does docking of ligands to Glide grid files.
 * <p>
 * Node model of the Glide ligand multi-docking node: its settings fields and the
 * code that saves them to and loads them from node settings.
 * <p>
 * KNIME node model for Glide ligand multi-docking: configuration keys, settings validation,
 * and the loading and saving of internal node data and view texts.
 */
public class GlideLigandMultiDockingNodeModel extends SchroNodeModel {


	/**
	 * Set to this in the constructor. The anonymous threads in execute use it to hand the model to
	 * the MAEFileUtils helpers as the object whose views they refresh.
	 */
	GlideLigandMultiDockingNodeModel thisObj = null;
	
	/**
	 * Becomes the job-name prefix: execute calls getJobName with "GlideLigandMultiDocking_". Every
	 * input, output and grid file of a run starts with the resulting name, and the cleanup deletes
	 * files by that same prefix.
	 */
	static String nodeName = "GlideLigandMultiDocking";

	/**
	 * Get a date-time string, falling back to the locale's default format if the fixed pattern fails
	 * @return A String containing a date/time stamp
	 */
	static String getDateString() {
		try {
			// Gives hour:minute:second followed by month.day.year. The exec thread calls this for
			// the time stamp in each row's log line.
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
     * <p>
     * These arrays have one slot each so the anonymous exec thread can replace the running process
     * and read the flags through a final reference.
     */
    Process[] procs = new Process[1];

	/**
	 * These flags pick how execThread wraps the glide command on Windows: through winrun.bat, as
	 * the bare command, through a temporary sh script, or otherwise through run.bat. They are
	 * tested in that order, so while all three are false the run.bat branch is taken.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];	
	boolean[] useWinNothing = new boolean[1];
    /**
     * Set to true in the constructor and passed to reloadProc, checkAndUpdateViews and the
     * view-monitor thread, together with the stream arrays.
     */
    boolean[] executableHasViewThatReadsFromStream = new boolean[1];

    /**
     * Zero-length per-view bookkeeping arrays. They are passed as a group, by reference, to the
     * MAEFileUtils helpers in clearProc, reloadProc and both execute threads, so each call must
     * list them in the helper's parameter order.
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
    	// Hands every view array and the logger to MAEFileUtils.clearProc. Its return value says
    	// whether a process was killed, and the views are notified only in that case. execThread
    	// calls this with 0 just before it stores a new process in procs[0].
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
    	// Binds the view and stream arrays to the process in procs[procNum], so it only makes
    	// sense after that slot has been filled. execThread keeps the order clearProc(0), procs[0]
    	// = proc, reloadProc(0).
    	MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, 
    			addToViewStream, addToViewFilesIS, addToViewFilesIS2, 
    			viewTextIsHTML, viewIsStream, addToViewIsStream, 
    			beforeViewText, afterViewText, 
    			viewFiles, addToViewFiles,
    			executableHasViewThatReadsFromStream, 
    			execISout, execISerr, 
    			procs, procNum);
	}

	/**
	 * Passed to NodeUtils.prepareFileFromColumn when execute writes the ligand column to a file.
	 * configure and execute accept a ligand column only if its type is compatible with
	 * MaestroValue or SdfValue.
	 */
	static String[] m_allowedInputTypes = new String[] {"Maestro","Sdf"};

	// Glide constraints
	//Configuration keys
	static String CFG_GLIDE_CONSTRAINTS = "glide_constraints";
	/**
	 * Keys for the parallel constraint arrays. saveSettingsTo and loadValidatedSettingsFrom use
	 * the same key for each array, and CFG_GLIDE_CONSTRAINTS_BITS holds the isSet flags.
	 */
	static String CFG_GLIDE_CONSTRAINTS_CURRENT = "glide_constraints_current";
	static String CFG_GLIDE_CONSTRAINTS_TYPE = "glide_constraints_type";
	static String CFG_GLIDE_CONSTRAINTS_FEATURE = "glide_constraints_feature";
	static String CFG_GLIDE_CONSTRAINTS_DETAILS = "glide_constraints_details";
	static String CFG_GLIDE_CONSTRAINTS_GRIDS = "glide_constraints_grids";
	static String CFG_GLIDE_CONSTRAINTS_CURRENT_TYPE = "glide_constraints_current_type";
	static String CFG_GLIDE_CONSTRAINTS_BITS = "glide_constraints_bits";
	static String CFG_GLIDE_CONSTRAINTS_ENABLED = "glide_constraints_enabled";

	static String CFG_USE_CONSTRAINTS = "use_constraints";
	/**
	 * configure sets this: true when the grid column carries a non-empty glide_constraint_grids
	 * property, and false, with a warning, when that property is absent. execute writes constraint
	 * sections into the input files only while it is true.
	 */
	boolean m_useConstraints = true;
	/**
	 * These five arrays run in parallel and are indexed by constraint position. A grids entry is a
	 * comma-separated list of grid prefixes.
	 * <p>
	 * Parallel arrays indexed by constraint position. configure gives them all the same length as
	 * the tab-separated "glide_constraints" list when it rebuilds them.
	 */
	String[] m_glideConstraints;
	String[] m_glideConstraints_current;
	String[] m_glideConstraints_type;
	String[] m_glideConstraints_current_type;
	String[] m_glideConstraints_feature;
	String[] m_glideConstraints_details;
	String[] m_glideConstraints_grids;
	/**
	 * A constraint reaches a grid's input file only when its isSet flag is true and its grids
	 * entry lists that grid's prefix. configure creates isSet all false and isEnabled all true,
	 * and the execute code does not read isEnabled.
	 */
	boolean[] m_glideConstraints_isSet;
	boolean[] m_glideConstraints_isEnabled;

	static String CFG_COLUMN_NAME_1 ="column_name_1";
	//Input Parameter, Column Selection Model
	String m_columnName1 = "";
	/**
	 * Names the grid column from which execute collects grid locations, original locations, host
	 * names and prefixes. configure clears, guesses and checks it the same way as m_columnName1;
	 * if execute cannot find it, it falls back to column 0.
	 */
	String m_fn_columnName1 = "";

	static String CFG_COLUMN_NAME_2 ="column_name_2";
	//Input Parameter, Column Selection Model
	String m_columnName2 = "";
	/**
	 * configure clears, guesses and checks this in step with m_columnName2. execute itself finds
	 * the ligand column through m_columnName2.
	 */
	String m_fn_columnName2 = "";
	
	static String CFG_INCLUDE_LOG = "include_log";
	//Output Parameter
	boolean m_includeLog = true;

	static String CFG_INCLUDE_SCOR = "include_scor";
	/**
	 * Adds a Score column filled from jobname_N.scor, with the same missing-cell rules as the log
	 * column.
	 */
	boolean m_includeScor = true;

	static String CFG_HTVS_MODE = "htvs_mode";
	/**
	 * The three precision flags are independent booleans. When more than one is true, the input
	 * file gets PRECISION from the first of HTVS, SP and XP. HTVS also drops the MAXKEEP,
	 * SCORING_CUTOFF, MAXREF, GLIDE_DIELCO and MAX_ITERATIONS lines.
	 */
	boolean m_htvsMode = false;

	static String CFG_SP_MODE = "sp_mode";
	boolean m_spMode = true;

	static String CFG_XP_MODE = "xp_mode";
	boolean m_xpMode = false;

	static String CFG_DOCK_FLEXIBLY = "dock_flexibly";
	/**
	 * The docking methods are tested in the order flexible, rigid, refine, score in place. The
	 * first true one gives DOCKING_METHOD confgen, rigid, mininplace or inplace, and only flexible
	 * docking writes SAMPLE_RINGS and AMIDE_MODE.
	 */
	boolean m_dockFlexibly = true;

	static String CFG_SAMPLE_RINGS = "sample_rings";
	boolean m_sampleRings = true;

	static String CFG_AMIDEOFF_KEY = "amideoff_key";
	/**
	 * Matched word for word against four labels to choose AMIDE_MODE free, fixed, penal or trans.
	 * Any other text writes no AMIDE_MODE line at all.
	 */
	String m_amideOffKey = "Penalize non-planar conformation";

	static String CFG_DOCK_RIGIDLY = "dock_rigidly";
	boolean m_dockRigidly = false;

	static String CFG_REFINE = "refine";
	/**
	 * Stored under the "refine" key, and selects DOCKING_METHOD mininplace.
	 */
	boolean m_minInPlace = false;

	static String CFG_SCORE_IN_PLACE = "score_in_place";
	boolean m_scoreInPlace = false;

	static String CFG_WRITE_XP_DESC = "write_xp_desc";
	/**
	 * Writes WRITE_XP_DESC YES into each input file and marks the CT columns of ports 0 and 2 with
	 * has_xp_info=true. The XP text itself is attached to poses wherever a jobname_N.xpdes file
	 * exists, whatever this flag says.
	 */
	boolean m_writeXPDesc = false;

	static String CFG_KEEP_POSES = "keep_poses";
	/**
	 * The numeric options from here on are kept as strings and copied into the input file
	 * unchanged, so their format is whatever the user entered. Of the text options, only the job
	 * count and the match-at-least value are parsed in this class.
	 */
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
	/**
	 * Written as POSTDOCK true or POSTDOCK false only when none of XP, score in place and rigid
	 * docking is chosen. In the other cases execute may force a POSTDOCK false line instead.
	 */
	boolean m_postDock = true;

	static String CFG_WRITE_REPORT = "write_report";
	boolean m_writeReport = false;

	static String CFG_POSTDOCK_NPOSE = "postdock_npose";
	/**
	 * Compared as text with "5". POSTDOCK_NPOSE is written only when post-docking is on and the
	 * text differs, so "05" is still written while "5" is not.
	 */
	String m_postdockNpose = "5";

	static String CFG_WRITE_RES_INTERACTION = "write_res_interaction";
	/**
	 * When true, each input file gets WRITE_RES_INTERACTION true and RADIUS_RES_INTERACTION with
	 * m_radiusResInteraction. When false, neither line appears.
	 */
	boolean m_writeResInteraction = false;

	static String CFG_RADIUS_RES_INTERACTION = "radius_res_interaction";
	public String m_radiusResInteraction = "12.0";

	static String CFG_NJOBS = "njobs";
	/**
	 * An empty job count means none is set; m_njobsHasBeenSet records whether the user supplied
	 * one.
	 * <p>
	 * An empty value is replaced at execution by the value taken from the host string.
	 * <p>
	 * Kept as text and parsed in configure. Values that are not numbers count as a single job.
	 */
	public String m_njobs = "";

	static String CFG_NJOBS_HAS_BEEN_SET = "njobs_has_been_set";
	boolean m_njobsHasBeenSet = false;

	static String CFG_MATCH_ALL = "match_all";
	/**
	 * NREQUIRED_CONS is "all" when m_matchAll is set. Otherwise, with m_matchAtLeast, it is the
	 * parsed m_matchAtLeastValue, clamped to the number of constraints used for that grid. With
	 * both false, no NREQUIRED_CONS line is written.
	 */
	boolean m_matchAll = false;

	static String CFG_MATCH_AT_LEAST = "match_at_least";
	boolean m_matchAtLeast = true;

	static String CFG_MATCH_AT_LEAST_VALUE = "match_at_least_value";
	public String m_matchAtLeastValue = "1";

	static String CFG_OUTPUT_INCLUDE = "output_include";
	/**
	 * Output modes of port 1. With m_matchInput false, m_outputInclude copies every ligand input
	 * column and appends the docked CT column; m_outputUpdate puts the CT column where the ligand
	 * column was.
	 */
	boolean m_outputInclude = false;

	static String CFG_OUTPUT_UPDATE = "output_update";
	boolean m_outputUpdate = false;
 
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	boolean m_outputJustOutput = true;

	static String CFG_MATCH_INPUT = "match_input";
	/**
	 * Turns include mode off. Both configure and execute compute m_onlyIncludeInput as
	 * m_outputInclude && !m_matchInput. m_notMatchInput starts as its opposite but is saved and
	 * loaded under its own key.
	 */
	boolean m_matchInput = false;

	static String CFG_NOT_MATCH_INPUT = "not_match_input";
	boolean m_notMatchInput = !m_matchInput;

	static String CFG_FORCE = "force";
	/**
	 * Adds " -force " before the input file path on each glide command line.
	 */
	boolean m_force = false;

	static String CFG_EPIK_STATE_PENALTIES = "epik_state_penalties";
	/**
	 * Puts EPIK_PENALTIES YES as the first line of every input file.
	 */
	boolean m_epikStatePenalties = false;

	// Reference to the logger
	public static NodeLogger logger = NodeLogger.getLogger(GlideLigandMultiDockingNodeModel.class);

	/**
	 * Passed together with viewText to MAEFileUtils.logViewsOnError on the error paths where no
	 * output was found.
	 */
	public boolean[] viewShouldLogOnError = new boolean[0];
	
    public boolean[] viewTextIsHTML = new boolean[0];
    public String[] beforeViewText = new String[0];
    public String[] viewText = new String[0];
    public String[] afterViewText = new String[0];
    // when the execution is finished this is set to the system time
    public long m_endOfExecutionTime = 0;
    
	/** Set in execution of node and used by the view. */
    public InputStream[] viewFilesIS = new InputStream[0];
    public InputStream[] viewFilesIS2 = new InputStream[0];
    public InputStream[] addToViewFilesIS = new InputStream[0];
    public InputStream[] addToViewFilesIS2 = new InputStream[0];
    /**
     * One slot each for the standard output and error streams of the running process. They travel
     * with the view arrays into the MAEFileUtils helpers and are closed through
     * closeAllViewInputStreams at the end of execute, on cancel and in releaseTempResources.
     */
    public InputStream[] execISout = new InputStream[1];
    public InputStream[] execISerr = new InputStream[1];

    /**
     * Holds the view-monitor thread started by execute. The array itself is passed to
     * waitForExecThreadAndUpdateViews, and execute clears the slot once execThread has been
     * joined.
     */
    Thread[] m_thread = new Thread[1];
    /**
     * execThread stores its last process here after the row loop. execute sets the slot to null
     * before the monitor thread starts and again after the join.
     */
    public Process[] m_procArr = new Process[1];

	/**
	 * Creates the model with two input ports and three output ports.
	 */
	protected GlideLigandMultiDockingNodeModel() {
		// Two inputs, the grids and the ligands, and three outputs. execute relies on this order
		// when it reads inData[0] and inData[1] and fills bdc[0] to bdc[2].
		super(2, 3);
		// Set once here. Every stream helper call receives this flag together with the view
		// arrays.
		executableHasViewThatReadsFromStream[0] = true;
		// reset the per-view texts and flags
		for (int i = 0; i < 0; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}
		// The anonymous threads in execute reach the model through thisObj when they call the
		// MAEFileUtils view helpers.
		thisObj = this;
    }
    
    /** Executes the node.  
     * @throws Exception if anything goes wrong.
     */
    protected BufferedDataTable[] execute(
            BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
            
        // Runs the whole docking job and returns the three output tables. Port 0 gets one row per
        // grid row, built from the CT, log, score and report files. Port 1 gets the same CTs,
        // optionally merged with the ligand input columns, and port 2 gets the CTs again, parsed
        // differently. Every failure path releases readers, view streams and, if the preference
        // asks for it, the temporary files before it throws.
        HashMap smilesColToMolCol[] = new HashMap[2];
        for (int i = 0; i < smilesColToMolCol.length; i++) {
            smilesColToMolCol[i] = new HashMap();
        }

        // The run takes six steps: check the license, temp directory and DRARALIN; write the
        // grid and ligand files; write one input file and command per grid row; run them on a
        // worker thread; read the numbered outputs into three tables; clean up. The job-id list
        // starts empty for this run.
        String newline = MAEFileUtils.newline;
        allJobIdsToWaitFor.removeAllElements();
        
        // Everything added here is deleted by clearFiles when the delete.temp preference is on:
        // the grid directory, the input files, any sh scripts and files made while reading
        // properties. allTempReaders collects every reader of an output file, so cleanup can close
        // them even when reading stops halfway.
        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();
        
        if (!DraralinUIPlugin.getHasLicense()) {
            throw new Exception("License is not correctly set");
        }
                
        // Read from the plugin preference store. Every input, output and grid directory of the run
        // is placed here, and each glide process is started with this directory as its working
        // directory.
        String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        File tmpDirF = new File(tmpDirStrF);

        if (!(tmpDirF.exists() && tmpDirF.isDirectory())) {
            throw new Exception(
                   "Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties" +
                   		" dialog box under KNIME->Draralin");
        }
        for (int taCounter = 0; taCounter < 0; taCounter++) {
            beforeViewText[taCounter] = "";
            viewText[taCounter] = "";
            afterViewText[taCounter] = "";
            viewTextIsHTML[taCounter] = false;
        }

        String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");

        // Without DRARALIN there is no launcher path. The status flags are set to Error and the
        // views are told before the exception leaves execute.
        if (draralinVarTMP == null) {
            FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
            this.m_isComplete = false;
            this.m_isCanceled=false;
            this.m_isRunning=false;
            this.m_isError=true;
            this.m_status="Error";
            this.notifyViews(this);
            throw e;
        }
        // With the separator appended, execThread builds the command as draralinVar + "glide".
        final String draralinVar = draralinVarTMP + MAEFileUtils.separator;
        // Every file of this run is named from jobname: the input files jobname_N.in, their
        // outputs jobname_N_pv.mae, .log, .scor and .rept, the directory jobname_grid, and a
        // ligand file whose name starts with jobname_ligs. The cleanup removes files starting with
        // it.
        String jobname = this.getJobName(nodeName + "_");
        
        
        // When either input is empty, the three output loops never run. anyOutput_0 then starts
        // true, so no "Output files not found" error is raised, and the node ends with the warning
        // "No output found".
        boolean m_emptyTable = inData[0].size() == 0 || inData[1].size() == 0;
        
        
        // Falls back to column 0 when m_fn_columnName1 is not in the table. The vectors below are
        // filled only if that column's type is compatible with GlideGridValue; otherwise all five
        // arrays end up empty.
        int columnIndexPrep_grid_0_fn_columnName1 = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_fn_columnName1);

        
        if (columnIndexPrep_grid_0_fn_columnName1 < 0) {
            columnIndexPrep_grid_0_fn_columnName1 = 0;
        }
        DataType dt_grid_0_fn_columnName1
                = inData[0].getDataTableSpec().getColumnSpec(columnIndexPrep_grid_0_fn_columnName1).getType();
        
        String m_gridFileNameARR_0[], m_gridORIGFileNameARR_0[], m_gridORIGHostNameARR_0[], m_gridFileNamePrefixARR_0[], 
                m_gridPrefixARR_0[];
        // Five parallel vectors with one entry per grid row in table order. Index i always
        // describes the grid of row i + 1, and therefore the files numbered i + 1.
        Vector<String> gridLocationVect = new Vector<String>();
        Vector<String> gridPrefixVect = new Vector<String>();
        Vector<String> gridOrigLocationVect = new Vector<String>();
        Vector<String> gridOrigHostnameVect = new Vector<String>();
        Vector<String> gridFileNamePrefixVect = new Vector<String>();
        if (dt_grid_0_fn_columnName1.isCompatible(GlideGridValue.class)) {
            DataCell dcell;
            GlideGridCell cell;
            for (CloseableRowIterator iterator = inData[0].iterator(); iterator.hasNext();) {
                DataRow dr = iterator.next();
                dcell = dr.getCell(columnIndexPrep_grid_0_fn_columnName1);
                // A missing grid still gets an empty entry in every vector. This keeps the indexes
                // aligned with the row numbers used for the input files and by the output loops.
                if (dcell.isMissing()) {
                    gridPrefixVect.add("");
                    gridLocationVect.add("");
                    gridOrigLocationVect.add("");
                    gridOrigHostnameVect.add("");
                    gridFileNamePrefixVect.add("");
                    continue;
                }
                cell = (GlideGridCell) dcell;
                // A saved cell's grid data is written with writeTo into the one directory
                // jobname_grid under the temporary directory, and the prefix path points there.
                // For example, prefix siteA gives <tmp>/<jobname>_grid/siteA. All saved cells
                // share that directory.
                if (cell.isSaved()) {
                    File gridDir = new File(tmpDirStrF, jobname + "_grid");
                    gridDir.mkdirs();
                    gridLocationVect.add(gridDir.toString());
                    gridOrigLocationVect.add(cell.getOriginalLocation());
                    gridOrigHostnameVect.add(cell.getOriginalHostName());
                    gridFileNamePrefixVect.add(gridDir.toString() + MAEFileUtils.separator + cell.getGridPrefix());
                    gridPrefixVect.add(cell.getGridPrefix());
                    cell.writeTo(gridDir);
                    allTempFiles.add(gridDir);
                } else {
                    // An unsaved cell already points at files on disk. Its grid base path is used
                    // as it is, and nothing is copied.
                    gridPrefixVect.add(cell.getGridPrefix());
                    gridLocationVect.add(cell.getGridFile().getParent());
                    gridOrigLocationVect.add(cell.getOriginalLocation());
                    gridOrigHostnameVect.add(cell.getOriginalHostName());
                    gridFileNamePrefixVect.add(cell.getGridBase().getAbsolutePath());
                }
            }
        }
        m_gridFileNameARR_0 = gridLocationVect.toArray(new String[0]);
        m_gridORIGFileNameARR_0 = gridOrigLocationVect.toArray(new String[0]);
        m_gridORIGHostNameARR_0 = gridOrigHostnameVect.toArray(new String[0]);
        m_gridFileNamePrefixARR_0 = gridFileNamePrefixVect.toArray(new String[0]);
        m_gridPrefixARR_0 = gridPrefixVect.toArray(new String[0]);

        HashMap<String,String> keyToTitle_0_0 = new HashMap<String,String>();
        
        
        int numJobs = MyHostChooserPanel.getNumberOfJobsFromHostString(m_hostname);
        // The host string's job count is written back into m_njobs, so the filled-in value stays
        // in the field after the run.
        if (m_njobs.trim().length() <= 0) {
            m_njobs = String.valueOf(numJobs);
        }


        // Parsed with Integer.valueOf, so a count that is not a number throws here and ends the
        // run, whereas configure treats the same text as one job. More than one job makes execute
        // also check, after the run, for a paraGlide result file.
        final boolean m_paraGlideIsUsed = (Integer.valueOf(m_njobs).intValue() > 1 ? true : false);
        final boolean m_paraGlideIsNotUsed = (!m_paraGlideIsUsed);
        
        
        // One counter per output file kind: pose file, log, score and report. In the port-0 loop
        // each one starts at 1 and advances once per output row, whether or not its file exists,
        // so counter N always names the files of grid row N.
        int fileNumber_0_1 = 1;
        String fileNumberString_0_1 = String.format("%d", new Integer(fileNumber_0_1));

        int fileNumber_0_4 = 1;
        String fileNumberString_0_4 = String.format("%d", new Integer(fileNumber_0_4));

        int fileNumber_0_5 = 1;
        String fileNumberString_0_5 = String.format("%d", new Integer(fileNumber_0_5));

        int fileNumber_0_6 = 1;
        String fileNumberString_0_6 = String.format("%d", new Integer(fileNumber_0_6));

        
        // If the saved ligand column is missing from the table, the first Maestro- or
        // SD-compatible column is taken, and its name is stored back into m_columnName2. The
        // port-1 output code uses that name to find and rename the ligand column.
        int columnIndex_10 = inData[1].getDataTableSpec().findColumnIndex(m_columnName2);
        if (columnIndex_10 < 0) {
            for (int i = 0; i < inData[1].getDataTableSpec().getNumColumns(); i++) {
                DataType dt = inData[1].getDataTableSpec().getColumnSpec(i).getType();
                if (dt.isCompatible(MaestroValue.class) 
                        || dt.isCompatible(SdfValue.class)
                        ) {
                    m_columnName2 = inData[1].getDataTableSpec().getColumnSpec(i).getName();
                    columnIndex_10 = i;
                    break;
                }
            }
            if (columnIndex_10 < 0) {
                throw new InvalidSettingsException("Input needs to be correct type " + "MaestroValue,org.knime.chem.types.SdfValue,");
            }
        }

        
        int fileNumber_1_1 = 1;
        String fileNumberString_1_1 = String.format("%d", new Integer(fileNumber_1_1));

        
        int fileNumber_2_1 = 1;
        String fileNumberString_2_1 = String.format("%d", new Integer(fileNumber_2_1));
        
        
        HashMap<String,String> keyToTitle = new HashMap<String,String>();
        // The ligand column's type decides the LIGFORMAT line each input file gets.
        NodeUtils.TypeEnum inLigandTypeEnum = TypeObject.get(inData[1].getDataTableSpec().getColumnSpec(columnIndex_10).getType()).getTypeEnum();
        
        // One ligand file is written for the whole run, and every row's input file names it, so
        // each grid docks the same ligand set.
        final File ligandsFile = NodeUtils.prepareFileFromColumn(inData[1], jobname+"_ligs", m_columnName2, m_allowedInputTypes, tmpDirF, logger, false, allTempFiles, keyToTitle);
        // The loop reads each grid cell from this column and pairs it, by row index, with the
        // arrays built above.
        int gridCellID = inData[0].getDataTableSpec().findColumnIndex(m_columnName1);

        String fn_tmpFilterFileName = "";
        String fn_tmpFilterFile = "";
        File m_tmpFilterFile = null;
        String m_tmpFilterFileName = "";
        DataRow dr;
        DataCell dcell;
        GlideGridCell ggc;
        Vector<String> tmpFileNames = new Vector<String>();
        Vector<String> cmdLines = new Vector<String>();
        int rowNum = 1;
        // One pass per grid row. Row N gets the input file jobname_N.in and one entry in cmdLines:
        // either its glide arguments, or an empty string when the grid cell is missing. cmdLines
        // therefore has exactly one entry per row, in row order.
        for (CloseableRowIterator iterator = inData[0].iterator(); iterator.hasNext();) {
            int gridRowIndex = rowNum - 1;
            // The file is created and registered for cleanup before the cell is read, so even a
            // row with a missing grid leaves an empty jobname_N.in behind.
            m_tmpFilterFile = new File(tmpDirStrF + File.separator + jobname + "_" + rowNum + ".in");
            
            allTempFiles.add(m_tmpFilterFile);
            FileWriter fwFF = new FileWriter(m_tmpFilterFile);
            m_tmpFilterFileName = m_tmpFilterFile.getName();
            // Holds jobname_N without ".in". After the run, the .xpdes files are looked up under
            // these names.
            tmpFileNames.add(m_tmpFilterFileName.substring(0, m_tmpFilterFileName.lastIndexOf(".")));
            fn_tmpFilterFileName = MAEFileUtils.convertFileName(m_tmpFilterFileName);
            fn_tmpFilterFile = MAEFileUtils.convertFileName(m_tmpFilterFile.getAbsolutePath());
            dr = iterator.next();
            dcell = dr.getCell(gridCellID);
            if (dcell.isMissing()) {
                fwFF.close();
                cmdLines.add("");
                rowNum++;
                continue;
            }
            ggc = (GlideGridCell) dcell;
            
            String gridPrefix = ggc.getGridPrefix();
            // The prefix is compared with the constraint grid lists below, so a trailing .zip is
            // removed first. For example, "siteA.zip" becomes "siteA".
            if (gridPrefix != null) {
                if (gridPrefix.endsWith(".zip")) {
                    gridPrefix = gridPrefix.substring(0, gridPrefix.length() - 4);
                }
            }
            
            
            if (m_epikStatePenalties) {
                fwFF.write("EPIK_PENALTIES" + " YES" + newline);
            }
            // GRIDFILE is the row's prefix path plus .zip, or plus .grd when the cell reports no
            // .grd file inside a zip. For the path <dir>/siteA this gives <dir>/siteA.zip or
            // <dir>/siteA.grd.
            String gridExt = ".zip";
            if (!ggc.hasGrdFileInZip()) {
                gridExt = ".grd";
            }
            fwFF.write("GRIDFILE" + " " + m_gridFileNamePrefixARR_0[gridRowIndex] + gridExt + newline);
            if (m_writeXPDesc) {
                fwFF.write("WRITE_XP_DESC" + " " + "YES" + newline);
            }


            // A ligand type other than these three writes no LIGFORMAT line.
            if (inLigandTypeEnum.equals(NodeUtils.TypeEnum.MAESTRO)) {
                fwFF.write("LIGFORMAT" + " " + "maestro" + newline);
            } else if (inLigandTypeEnum.equals(NodeUtils.TypeEnum.SD)) {
                fwFF.write("LIGFORMAT" + " " + "sd" + newline);
            } else if (inLigandTypeEnum.equals(NodeUtils.TypeEnum.MOL2)) {
                fwFF.write("LIGFORMAT" + " " + "mol2" + newline);
            }            
            
            // Only the file name is written, not its path; the process is started with tmpDir as
            // its working directory.
            fwFF.write("LIGANDFILE" + " " + ligandsFile.getName() + newline);

            // With both HTVS and SP set, this chain writes HTVS, because only the first true flag
            // counts.
            if (m_htvsMode) {
                fwFF.write("PRECISION" + " " + "HTVS" + newline);
            } else if (m_spMode) {
                fwFF.write("PRECISION" + " " + "SP" + newline);
            } else if (m_xpMode) {
                fwFF.write("PRECISION" + " " + "XP" + newline);
            }
            String dockMethod = "";
            dockMethod = "DOCKING_METHOD" + " ";
            if (m_dockFlexibly) {
                fwFF.write(dockMethod + "confgen" + newline);
            } else if (m_dockRigidly) {
                fwFF.write(dockMethod + "rigid" + newline);
            } else if (m_minInPlace) {
                fwFF.write(dockMethod + "mininplace" + newline);
            } else if (m_scoreInPlace) {
                fwFF.write(dockMethod + "inplace" + newline);
            }

            
            

            // Ring sampling and amide handling apply only to flexible docking, so rigid or
            // in-place runs write neither line.
            if (m_dockFlexibly) {
                if (m_sampleRings) {
                    fwFF.write("SAMPLE_RINGS" + " " + "true" + newline);
                } else {
                    fwFF.write("SAMPLE_RINGS" + " " + "false" + newline);
                }

                if (m_amideOffKey.equals("Vary amide bond conformation")) {
                    fwFF.write("AMIDE_MODE" + " " + "free" + newline);
                } else if (m_amideOffKey.equals("Retain original amide bond conformation")) {
                    fwFF.write("AMIDE_MODE" + " " + "fixed" + newline);
                } else if (m_amideOffKey.equals("Penalize non-planar conformation")) {
                    fwFF.write("AMIDE_MODE" + " " + "penal" + newline);
                } else if (m_amideOffKey.equals("Allow trans conformation only")) {
                    fwFF.write("AMIDE_MODE" + " " + "trans" + newline);
                }
            }

            
            // HTVS runs omit these five lines. MAXATOMS and MAXROTBONDS, just below, are written
            // in every mode.
            if (!m_htvsMode) {
                fwFF.write("MAXKEEP" + " " + m_keepPoses + newline);
                fwFF.write("SCORING_CUTOFF" + " " + m_scoringCutoff + newline);
                fwFF.write("MAXREF" + " " + m_keepBest + newline);
                fwFF.write("GLIDE_DIELCO" + " " + m_dielectric + newline);
                fwFF.write("MAX_ITERATIONS" + " " + m_maxIterations + newline);
            }
            fwFF.write("MAXATOMS" + " " + m_maxAtoms + newline);
            fwFF.write("MAXROTBONDS" + " " + m_maxRotBonds + newline);
                
                
            
            
            // Poses are requested uncompressed. The output loops read jobname_N_pv.mae as plain
            // text with a FileReader.
            fwFF.write("COMPRESS_POSES" + " " + "False" + newline);
            
            
            fwFF.write("LIG_VSCALE" + " " + m_lvdw + newline);
            fwFF.write("LIG_CCUT" + " " + m_ligCCut + newline);

            fwFF.write("NREPORT" + " " + m_nreport + newline);
            fwFF.write("POSES_PER_LIG" + " " + m_posePerLigand + newline);
            // m_postDock is appended as a boolean, which gives POSTDOCK true or POSTDOCK false. In
            // the else branch, POSTDOCK false is forced unless HTVS or SP is set together with
            // flexible or refine docking. For example, XP with flexible docking fails the first
            // test on m_xpMode and the second on the precision, so POSTDOCK false is written.
            if (!m_xpMode && !m_scoreInPlace && !m_dockRigidly) {
                fwFF.write("POSTDOCK" + " " + m_postDock + newline);
                if (m_postDock && !m_postdockNpose.equals("5")) {
                    fwFF.write("POSTDOCK_NPOSE" + " " + m_postdockNpose + newline);
                }
            } else if (!((m_htvsMode || m_spMode) && (m_dockFlexibly || m_minInPlace))) {
                fwFF.write("POSTDOCK" + " " + "false" + newline);
            }
            
            
            
            if (m_writeResInteraction) {
                fwFF.write("WRITE_RES_INTERACTION" + " " + m_writeResInteraction + newline);
                fwFF.write("RADIUS_RES_INTERACTION" + " " + m_radiusResInteraction + newline);
            }
            
            
            // These three pose-filter lines are written in every mode, with the values as entered.
            fwFF.write("CV_CUTOFF" + " " + m_cvCutoff + newline);
            fwFF.write("POSE_RMSD" + " " + m_poseRMSD + newline);
            fwFF.write("POSE_DISPLACEMENT" + " " + m_poseDisplacement + newline);
            
            
            // One flag switches the partial-charge option on for the receptor and the ligands
            // together.
            if (m_useInputPartialCharges) {
                fwFF.write("REC_MAECHARGES" + " " + "true" + newline);
                fwFF.write("LIG_MAECHARGES" + " " + "true" + newline);
            }
            
            
            // Builds the constraint group for this grid. A constraint is used when its isSet flag
            // is true and its comma-separated grids entry contains the grid prefix exactly. Custom
            // constraints are renamed name:1, name:2 and so on in the order found, and their
            // details are kept in patterns under that number.
            if (m_useConstraints) {
                String allConsStr = "";
                int numCons = 0;
                boolean first = true;
                
                int customDetails = 0;
                // Sized for all constraints, so customDetails, which grows by at most one per
                // constraint, never indexes past its end.
                String[] patterns = new String[m_glideConstraints.length];
                for (int constraintIndex = 0; constraintIndex < m_glideConstraints.length; constraintIndex++) {
                    StringTokenizer grids_st = new StringTokenizer(m_glideConstraints_grids[constraintIndex],",");
                    boolean containsGrid = false;
                    while (grids_st.hasMoreTokens() && !containsGrid) {
                        if (grids_st.nextToken().equals(gridPrefix)) {
                            containsGrid = true;
                        }
                    }
                    if (m_glideConstraints_isSet[constraintIndex] && containsGrid) {
                        String constraint = m_glideConstraints[constraintIndex];
                        if (m_glideConstraints_feature[constraintIndex].equals("Custom")) {
                            constraint += ":" + (customDetails+1);
                            patterns[customDetails] = m_glideConstraints_details[constraintIndex];
                            customDetails++;
                        }
                        if (first) {
                            allConsStr += " " + constraint + ",";
                            first = false;
                        } else {
                            allConsStr += " " + constraint + ",";
                        }
                        numCons++;
                    }
                }
                
                // For example, a set Donor constraint hb1 and a set Custom constraint c7 that both
                // list this grid give "USE_CONS  hb1, c7:1," and one [FEATURE:1] block. Nothing at
                // all is written when scoring in place or when no constraint matched this grid.
                if (!m_scoreInPlace && numCons > 0) {
                    fwFF.write("[CONSTRAINT_GROUP:1]" + newline);
                    fwFF.write("USE_CONS " + allConsStr + newline);
                    if (m_matchAll) {
                        fwFF.write("NREQUIRED_CONS " + "all" + newline);
                    } else if (m_matchAtLeast) {
                        // The value is clamped to numCons. For example, "3" with two matching
                        // constraints writes NREQUIRED_CONS 2 and logs a warning, and text such as
                        // "two" also falls back to numCons.
                        int matchAtLeastValue = 1;
                        try {                            
                            matchAtLeastValue = Integer.valueOf(m_matchAtLeastValue);
                            if (matchAtLeastValue > numCons) {
                                logger.warn("Matching At Least constraints (\"" + m_matchAtLeastValue + "\") is more than number of constraints selected \"" + numCons +
                                		"\", using number of constraints as argument");
                                matchAtLeastValue = numCons;
                            }
                        } catch (Exception ex) {
                            logger.warn("Matching At Least constraints (\"" + m_matchAtLeastValue + "\") is not set properly, using number of constraints as argument  \"" + numCons + "\"");
                            matchAtLeastValue = numCons;
                        }
                        fwFF.write("NREQUIRED_CONS " + matchAtLeastValue + newline);
                    }                    
                    
                    // Each Custom constraint's details are split on newlines, and each non-empty
                    // line becomes PATTERNk, counted from 1 and wrapped in double quotes. For
                    // example, details "a\nb" for feature 1 give [FEATURE:1], PATTERN1 "a" and
                    // PATTERN2 "b".
                    for (int detailIndex = 0; detailIndex < customDetails; detailIndex++) {
                        fwFF.write("[FEATURE:"+(detailIndex+1)+"]"+newline);
                        StringTokenizer st = new StringTokenizer(patterns[detailIndex],"\n");
                        int pattern = 1;
                        while (st.hasMoreTokens()) {
                            fwFF.write("PATTERN"+pattern+" \""+st.nextToken()+"\""+newline);
                            pattern++;
                        }
                    }
                }
            }
            

            if (m_writeReport) {
                fwFF.write("WRITEREPT" + " " + "true" + newline);
            }
            fwFF.close();
            // Holds only the arguments; execThread puts DRARALIN's glide in front. For two jobs
            // this gives " -HOST <prepared host> -n 2 " followed by the path of jobname_N.in. When
            // m_force is set, " -force " is inserted before the path.
            String cmdLine = " -HOST " + JobHostManager.prepareHostString(m_hostname)
                    + " -n " + m_njobs + " "
                    + (m_force ? " -force " : "") + m_tmpFilterFile;
            
            cmdLines.add(cmdLine);
            rowNum++;
        }
        String[] m_cmdLines = cmdLines.toArray(new String[0]);

        // The same formula configure uses to decide where port 1 puts the CT column.
        final boolean m_onlyIncludeInput = (m_outputInclude && !m_matchInput);
        final boolean m_replaceColumn = m_outputUpdate;

        final File tmpDir = tmpDirF;


        this.m_exec = exec;
        // A one-slot holder for the full command of the current row. Because its length is 1, the
        // progress formula in execThread reduces to rowNumber / rowCount.
        String cmdlines[] = new String[1];
        // Per output port. hasErrors turns true once a row of that port had a missing file.
        // hasAllErrors stays true only while every row so far had one. hasErrorsForLine is reset
        // at the start of each row.
        boolean hasErrors[] = new boolean[3];
        boolean hasAllErrors[] = new boolean[3];
        for (int ha = 0; ha < hasErrors.length; ha++) {
            hasErrors[ha] = false;
            hasAllErrors[ha] = true;
        }
        boolean hasErrorsForLine[] = new boolean[3];

        
        for (int ha = 0; ha < hasErrors.length; ha++) {
            hasErrors[ha] = false;
            hasErrorsForLine[ha] = false;
        }

        // Cleared so that the helpers see no process left over from an earlier run before the
        // first row starts.
        for (int procIndex = 0; procIndex < procs.length; procIndex++) {
            procs[procIndex] = null;
        }

        for (int i = 0; i < 0; i++) {
            viewText[i] = "";
        }

        for (int i = 0; i < 0; i++) {
            viewFilesIS[i] = null;
            viewFilesIS2[i] = null;
        }

        for (int i = 0; i < 0; i++) {
            addToViewFilesIS[i] = null;
            addToViewFilesIS2[i] = null;
        }

        for (int i = 0; i < 0; i++) {
            viewStreamFromExec[i] = 0;
            viewStream[i] = 0;
            viewIsStream[i] = false;
            viewFiles[i] = null;
        }


        for (int i = 0; i < 0; i++) {
            addToViewStreamFromExec[i] = 0;
            addToViewStream[i] = 0;
            addToViewStreamViewNumber[i] = 0;
            addToViewFiles[i] = null;
            addToViewIsStream[i] = false;
        }
        
        

        // CREATE THREAD FOR EXEC
        // now run the command for each row
        final IOException[] execError = new IOException[1];
        // Rows run strictly one after another. Each iteration starts glide, waits for the job and
        // only then moves on, so procs[0] holds one process at a time.
        Thread execThread = new Thread() {
            public void run() {
                try {
                    Process proc = null;
                    int i = 0;
                    int m_rowNumber = 1;
                    GlideLigandMultiDockingNodeModel.this.m_exec.setProgress(0.0);
                    m_rowNumber = 1;
                    logger.info("Starting to execute list with " + m_cmdLines.length + " Entries...");
                    long prevAllTime_0 = System.currentTimeMillis();
                    for (i = 0; i < m_cmdLines.length; i++) {
                        String m_rowString = m_cmdLines[i];
                        long prevTime = System.currentTimeMillis();
                        cmdlines[0] = draralinVar + "glide " + " " + " ";
                        // m_rowNumber stays equal to i + 1, because both branches increment it. A
                        // blank entry, which comes from a missing grid cell, only moves the
                        // progress bar.
                        if (m_cmdLines[m_rowNumber - 1].trim().length() == 0) { //if row is a blank row
                            // For 4 rows, passing row 3 sets progress to 3 / (1 * 4) = 0.75.
                            GlideLigandMultiDockingNodeModel.this.m_exec.setProgress(0.0 / cmdlines.length + m_rowNumber / (double) (cmdlines.length * m_cmdLines.length));
                            m_rowNumber++;
                            continue;
                        } else {
                            cmdlines[0] += " " + m_cmdLines[m_rowNumber - 1];

                            logger.info("Row #" + (m_rowNumber) + ": " + GlideLigandMultiDockingNodeModel.getDateString() + " cmdline='" + cmdlines[0] + "'");
                            String execArr_0[] = new String[] { cmdlines[0] };
                            if (MAEFileUtils.isWindows) {
                                if (useWinRun[0]) {
                                    // Anything up to and including the first "run " is cut off,
                                    // and the rest is handed to winrun.bat in the
                                    // DRARALIN_KNIME_SCRIPTS directory, quoted with single quotes.
                                    if (execArr_0[execArr_0.length - 1].indexOf("run ") >= 0) {
                                        execArr_0[execArr_0.length - 1] = execArr_0[execArr_0.length - 1].substring(execArr_0[execArr_0.length - 1].indexOf("run ") + 4);
                                    }
                                    MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
                                    MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
                                    execArr_0 = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " + execArr_0[execArr_0.length - 1] };
                                } else if (useWinNothing[0]) {
                                    execArr_0[execArr_0.length - 1] = execArr_0[execArr_0.length - 1];
                                    execArr_0 = new String[] { execArr_0[execArr_0.length - 1] };
                                } else if (useWinSh[0]) {
                                    // The command, with its path names converted, is written into
                                    // a temporary .sh file, which is then run with sh. The script
                                    // is registered for cleanup.
                                    File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
                                    allTempFiles.add(inFile);
                                    FileWriter fw = new FileWriter(inFile);
                                    fw.write(MAEFileUtils.convertFileName(execArr_0[execArr_0.length - 1]));
                                    fw.close();
                                    execArr_0[execArr_0.length - 1] = "sh \"" + inFile.getAbsolutePath() + "\"";
                                } else {
                                    execArr_0[execArr_0.length - 1] = MAEFileUtils.convertFileName(execArr_0[execArr_0.length - 1]);
                                    MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                                    execArr_0 = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArr_0[execArr_0.length - 1] };
                                }
                                logger.info("WINDOWS: '" + execArr_0[execArr_0.length - 1] + "'");
                            }
                            if (execArr_0.length == 1) {
                                // The process starts in tmpDir, so relative names in the command
                                // and the input file resolve there.
                                proc = MAEFileUtils.exec(execArr_0[0], null, tmpDir);
                            } else {
                                proc = Runtime.getRuntime().exec(execArr_0, (String[]) null, tmpDir);
                            }
                            
                            // The old process's view streams are cleared before procs[0] changes,
                            // and reloadProc then attaches the streams of the new one.
                            clearProc(0);
                            procs[0] = proc;
                            reloadProc(0);
                            if (true) {
                                try {
                                    // The job id is read from the launcher's standard output. When
                                    // one is found, a second process that waits for that job
                                    // replaces procs[0], so the row finishes when the job finishes
                                    // rather than when the launcher exits. If reading the id fails,
                                    // the job cannot be waited for, so the run fails with that error.
                                    currentJobId = null;
                                    currentJobId = MAEFileUtils.logAndGetJobIDFromStdOutFromProc(logger, procs[0], GlideLigandMultiDockingNodeModel.this.m_exec);
                                } catch (Exception ex) {
                                    throw new IOException("Could not read the job id", ex);
                                }
                                // When no job id is found, proc is still the launcher, and waitFor
                                // below simply waits for it to exit.
                                if (currentJobId != null && currentJobId.length() > 0) {
                                    String cmdLine;
                                    cmdLine = MAEFileUtils.getWaitForJobIDCmdLine(logger, currentJobId);
                                    logger.info("cmdLine=" + cmdLine);
                                    proc = MAEFileUtils.exec(cmdLine, (String[]) null, tmpDir);
                                    procs[0] = proc;
                                    //now wait for all the jobs to finish
                                    MAEFileUtils.logAndWaitForProc(logger, procs[0], GlideLigandMultiDockingNodeModel.this.m_exec);
                                }
                            }
                            // In the job-id path, proc is the wait process, so this returns only
                            // after the job has ended.
                            proc.waitFor();
                            
                            if (GlideLigandMultiDockingNodeModel.this.m_exec != null) {
                                GlideLigandMultiDockingNodeModel.this.m_exec.setProgress(0.0 / cmdlines.length + m_rowNumber / (double) (cmdlines.length * m_cmdLines.length));
                            }
                            
                            logger.info("Row #" + (m_rowNumber) + " complete in " + ((System.currentTimeMillis() - prevTime) / (1000.0)) + " seconds");
                            
                            // Pulls the latest process output into the view texts after each row.
                            MAEFileUtils.checkAndUpdateViews(
                                GlideLigandMultiDockingNodeModel.this.thisObj,
                                logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
                                addToViewStreamFromExec, viewStream, viewText,
                                addToViewStream, addToViewStreamViewNumber,
                                addToViewFilesIS, addToViewFilesIS2,
                                viewTextIsHTML, viewIsStream, addToViewIsStream,
                                beforeViewText, afterViewText, viewFiles,
                                addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
                            //exit if canceled
                            boolean isCan = false;
                            // Cancellation is checked only between rows, so a running job finishes
                            // before the loop stops. After the break, the lines after the loop
                            // still run: they log completion and store proc in m_procArr.
                            try {
                                if (GlideLigandMultiDockingNodeModel.this.m_exec != null) {
                                    GlideLigandMultiDockingNodeModel.this.m_exec.checkCanceled();
                                }
                                if (GlideLigandMultiDockingNodeModel.this.m_isCanceled) {
                                    isCan = true;
                                }
                            } catch (CanceledExecutionException cee) {
                                isCan = true;
                            }
                            if (isCan) {
                                GlideLigandMultiDockingNodeModel.this.m_isRunning=false;
                                GlideLigandMultiDockingNodeModel.this.m_status="Canceled";
                                GlideLigandMultiDockingNodeModel.this.m_isCanceled=true;
                                GlideLigandMultiDockingNodeModel.this.notifyViews(this);
                                GlideLigandMultiDockingNodeModel.this.beforeCanceledException();
                                break;
                            }
                            m_rowNumber++;
                            
                        }
                    }
                    logger.info("All Rows Completed" + " Total time: " + ((System.currentTimeMillis() - prevAllTime_0) / (1000.0)) + " seconds");

                    m_procArr[0] = proc;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    execError[0] = ioe;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
               
            }
        };
        
        
        
        //CREATE LAUNCH THREADS
        this.m_isComplete = false;
        // The status is set to running and the views are told before the worker starts, so a view
        // opened during the run shows it as running.
        this.m_isRunning=true;
        this.m_isCanceled=false;
        this.m_isError=false;
        this.m_status="Running...";
        this.notifyViews(this);
        execThread.start();

        // Reset before the monitor thread starts. That thread receives m_stopThread and m_thread
        // together with execThread.
        m_stopThread[0] = false;
        
        m_thread[0] = new Thread() {
            public void run() {
                MAEFileUtils.waitForExecThreadAndUpdateViews(
                    m_procArr, execThread, viewIsStream, viewStream,
                    viewFilesIS, viewFilesIS2, viewTextIsHTML,
                    viewStreamFromExec, beforeViewText, afterViewText, procs,
                    addToViewFiles, addToViewFilesIS, addToViewFilesIS2,
                    addToViewIsStream, addToViewStream,
                    addToViewStreamViewNumber, execISout, execISerr,
                    executableHasViewThatReadsFromStream,
                    viewFiles, addToViewStreamFromExec, viewText, logger,
                    thisObj, m_stopThread, m_thread, tmpDir);
            }
        };
        
        m_procArr[0] = null;
        m_thread[0].start();

        try {
            // execute waits here until every row has run or the loop broke on cancel. Any
            // exception from join is ignored.
            execThread.join();
        } catch (Throwable t) {
        }

        m_thread[0] = null;
        m_procArr[0] = null;

        // A final view refresh after the worker has ended, so the views show the last output even
        // when the monitor thread missed it.
        MAEFileUtils.checkAndUpdateViews(
            thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
            addToViewStreamFromExec, viewStream, viewText, addToViewStream,
            addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
            viewTextIsHTML, viewIsStream, addToViewIsStream,
            beforeViewText, afterViewText, viewFiles, addToViewFiles,
            executableHasViewThatReadsFromStream, execISout, execISerr, procs);

        
        // Cancel is checked before the worker's error, so a canceled run ends with "Canceled" even
        // if an IOException was stored too. Unlike releaseTempResources, this path also logs the
        // prefix it deletes.
        if (m_isCanceled) {
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                logger.debug("checking to delete temporary files starting with '" + jobname + "'");
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
                MAEFileUtils.clearFiles(allTempFiles);
            }
            beforeCanceledException();
            throw new Exception("Canceled");
        }        
        // The stored IOException, for example when a job id could not be read, is rethrown only
        // after readers, streams and temporary files are released and the status is set to ERROR.
        if (execError[0] != null) {
            releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
            setStatus(Status.ERROR);
            throw execError[0];
        }
        
        
        DataColumnSpecCreator dcsc;
        int dcsc_0_1_place = -1;
        HashSet<String> allProps_0_1 = new HashSet<String>();
        boolean finished_0_1 = false;
        String m_tmpFilterFileNameBaseName = "";
        // Skipped for an empty table: with no grid rows the name is still empty, and lastIndexOf
        // would return -1. Otherwise the name is the last row's input file, so "jobname_3.in"
        // gives "jobname_3".
        if (!m_emptyTable) {
            m_tmpFilterFileNameBaseName = m_tmpFilterFileName.substring(0, m_tmpFilterFileName.lastIndexOf("."));
        }
        // With paraGlide, the last row's result must exist as jobname_N_pv.mae or as
        // jobname_N_out_pv.mae, or the run fails here. For three grid rows this checks
        // jobname_3_pv.mae and then jobname_3_out_pv.mae.
        if (!m_emptyTable && m_paraGlideIsUsed) {
            File tmpFile = new File(tmpDirStrF + MAEFileUtils.separator + m_tmpFilterFileNameBaseName + "_pv.mae");
            if (tmpFile.exists()) {
                m_tmpFilterFileName = m_tmpFilterFileNameBaseName + "_pv.mae";
            } else {
                File tmpFile2 = new File(tmpDirStrF + MAEFileUtils.separator + m_tmpFilterFileNameBaseName + "_out_pv.mae");
                if (tmpFile2.exists()) {
                    m_tmpFilterFileName = m_tmpFilterFileNameBaseName + "_out_pv.mae";
                } else {
                    this.m_isComplete = false;
                    this.m_isCanceled=false;
                    this.m_isRunning=false;
                    this.m_isError=true;
                    this.m_status="Error";
                    JobHostManager.checkScriptsVariable(logger);
                    if (this.m_thread[0] != null) {
                        if (this.m_thread[0].isAlive()) {
                            this.m_thread[0].join();
                        }
                    }
                    this.notifyViews(this);
                    
                    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                    releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                    throw new Exception("Could not find paraGlide output: neither '" + m_tmpFilterFileNameBaseName + "_pv.mae' or '" + m_tmpFilterFileNameBaseName + "_out_pv.mae'");
                }
            }
        }
        boolean redoDataTableSpec[] = new boolean[3];
        BufferedDataTable outputBT[] = new BufferedDataTable[3];
        Vector[] dataColumnSpecCreators = new Vector[3];
        for (int p = 0; p < dataColumnSpecCreators.length; p++) {
            dataColumnSpecCreators[p] = new Vector();
        }
        
        // Every output table starts with a CT column. redoDataTableSpec is set for all three ports
        // and later handed to populateOutputDataTables, together with the spec creators that
        // finishPopulatingAllPropertiesMaestro may still change while the files are read.
        redoDataTableSpec[0] = true;
        dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
        dcsc_0_1_place = dataColumnSpecCreators[0].size();
        dataColumnSpecCreators[0].add(dcsc);
                
        // The descriptor files are read before the per-row files are renamed below. Each row's
        // .xpdes feeds its own lookup, keyed as "<lignum>-<posenum>".
        Vector<HashMap<String, String>> xpInfoHashes = new Vector<HashMap<String, String>>();
        for (int i = 0; i < tmpFileNames.size(); i++) {
            HashMap<String, String> xpInfoHash = new HashMap<String, String>();
            xpInfoHashes.add(xpInfoHash);
            File xpDesFile = new File(tmpDirStrF + MAEFileUtils.separator + tmpFileNames.get(i) + ".xpdes");
            if (xpDesFile.exists()) {
                MAEFileUtils.addXPInfoFromFileToHashMap(xpDesFile, xpInfoHash, logger, this.m_exec);
            }
        }
        
        // After renaming, the files start with XPDES_ instead of jobname.
        // clearAllFilesInDirectoryStartingWith therefore no longer matches them; only their
        // contents were kept in xpInfoHashes.
        for (int i = 0; i < tmpFileNames.size(); i++) {
            File xpDes_file = new File(tmpDirStrF + MAEFileUtils.separator + tmpFileNames.get(i) + ".xpdes");
            if (xpDes_file.exists()) {
                xpDes_file.renameTo(new File(tmpDirStrF + MAEFileUtils.separator + "XPDES_" + tmpFileNames.get(i) + ".xpdes"));
            }
        }
        
        int dcsc_0_3_place = -1;
        // size() - 1 is 0 here, the CT column just added, so the has_xp_info flag lands on the CT
        // column.
        dcsc_0_3_place = dataColumnSpecCreators[0].size()-1;
        if (m_writeXPDesc) {
            dcsc = (DataColumnSpecCreator) dataColumnSpecCreators[0].get(dcsc_0_3_place);
            DataColumnProperties dcp = dcsc.createSpec().getProperties();
            HashMap<String, String> newProp = new HashMap<String, String>();
            newProp.put("has_xp_info", "true");
            dcsc.setProperties(dcp.cloneAndOverwrite(newProp));
            redoDataTableSpec[0] = true;
        }
        
        // Port 0's column order is CT, then Log, Score and Report for those that are enabled. The
        // reading loop appends its cells in the same order, so the two must change together.
        if (m_includeLog) {
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", TextFileCell.TYPE));
        }
        if (m_includeScor) {
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Score", TextFileCell.TYPE));
        }
        if (m_writeReport) {
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Report", TextFileCell.TYPE));
        }

        int dcsc_1_1_place = -1;
        HashSet<String> allProps_1_1 = new HashSet<String>();
        boolean finished_1_1 = false;
        redoDataTableSpec[1] = true;
        dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
        dcsc_1_1_place = dataColumnSpecCreators[1].size();
        dataColumnSpecCreators[1].add(dcsc);
        
        int dcsc_2_1_place = -1;
        HashSet<String> allProps_2_1 = new HashSet<String>();
        boolean finished_2_1 = false;
        redoDataTableSpec[2] = true;
        dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
        dcsc_2_1_place = dataColumnSpecCreators[2].size();
        dataColumnSpecCreators[2].add(dcsc);
        
        
        
        int dcsc_2_5_place = -1;
        dcsc_2_5_place = dataColumnSpecCreators[2].size()-1;
        if (m_writeXPDesc) {
            dcsc = (DataColumnSpecCreator) dataColumnSpecCreators[2].get(dcsc_2_5_place);
            DataColumnProperties dcp = dcsc.createSpec().getProperties();
            HashMap<String, String> newProp = new HashMap<String, String>();
            newProp.put("has_xp_info", "true");
            dcsc.setProperties(dcp.cloneAndOverwrite(newProp));
            redoDataTableSpec[2] = true;
        }
        

        // With ligand columns Name, Mol and ID and Mol as the ligand column, replace mode gives
        // Name, CT, ID, and include mode gives Name, Mol_input, ID, CT. dcsc_1_1_place moves to
        // the CT column's new position, and that position is what
        // finishPopulatingAllPropertiesMaestro receives for port 1.
        if (m_onlyIncludeInput || m_replaceColumn) {
            DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[1].remove(0);
            int colPlaceTmp = -1;
            if (m_columnName2 != null) {
                colPlaceTmp = inData[1].getDataTableSpec().findColumnIndex(m_columnName2);
            }
            for (int inDataVal = 0; inDataVal < inData[1].getDataTableSpec().getNumColumns(); inDataVal++) {
                String oldColumnName = inData[1].getDataTableSpec().getColumnSpec(inDataVal).getName();
                if (!m_onlyIncludeInput && colPlaceTmp == inDataVal) {
                    dataColumnSpecCreators[1].add(dcscTmp);
                } else {
                    DataColumnSpecCreator tmpDCSP;
                    dataColumnSpecCreators[1].add(tmpDCSP = new DataColumnSpecCreator(inData[1].getDataTableSpec().getColumnSpec(inDataVal)));
                    if (oldColumnName.equals(m_columnName2)) {
                        tmpDCSP.setName(oldColumnName + "_input");
                    }
                }
            }
            if (m_onlyIncludeInput) {
                colPlaceTmp = dataColumnSpecCreators[1].size();
                dataColumnSpecCreators[1].add(dcscTmp);
            }
            dcsc_1_1_place = colPlaceTmp;
        }
        // Walks the ligand table in step with port 1's docked CTs. It is advanced only inside the
        // port-1 loop and closed after it.
        CloseableRowIterator iterator1 = inData[1].iterator();
        String currentUID_0_6 = null;
        String currentRowID_0_6 = null;
        DataRow currentDataRow_0_6 = null;

        // create container
        BufferedDataContainer bdc[] = new BufferedDataContainer[3];
        DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[3][];
        // Creates one container per port from the spec creators and keeps the specs in
        // allColumnSpecs for populateOutputDataTables.
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
        int rowID = 0;
        int colID = 0;
        long prevTime_OUTPUT_0 = System.currentTimeMillis();
        logger.info("Preparing output");
        File f_0_1;
        BufferedReader br_0_1;
        String sb_string_0_1;
        
        File f_0_4;
        BufferedReader br_0_4;
        String sb_string_0_4;
        
        File f_0_5;
        BufferedReader br_0_5;
        String sb_string_0_5;
        
        File f_0_6;
        BufferedReader br_0_6;
        String sb_string_0_6;
        
        DataRow row;
        RowKey rk;
        StringBuffer sb_0_1;
        String line_0_1;
        StringBuffer sb_0_4;
        String line_0_4;
        StringBuffer sb_0_5;
        String line_0_5;
        StringBuffer sb_0_6;
        String line_0_6;
        Object cellStr;
        
        fileNumberString_0_1 = String.format("%d", 1);
        fileNumberString_0_4 = String.format("%d", 1);
        fileNumberString_0_5 = String.format("%d", 1);
        fileNumberString_0_6 = String.format("%d", 1);
        String originHostName = "";
        // Only the first grid row's original host name is kept, and it is stamped on every output
        // CT of all three ports.
        if (m_gridORIGHostNameARR_0.length > 0) {
            originHostName = m_gridORIGHostNameARR_0[0];
        } else {
            logger.warn("Problem with getting HostName, setting s_knime_grid_origin_hostname property to blank");
        }
        // For an empty table the loop never runs, and anyOutput_0 starts true, so no
        // missing-output error follows.
        boolean continueToNextRow_0 = !m_emptyTable;
        boolean anyOutput_0 = m_emptyTable;
        rowID = 0;
        colID = 0;
        Enumeration en;
        DataCell dc[];
        DataCell dataCell;
        HashMap<String, String> keyToTitleTMP;
        Vector allDataCells;
        int q;
        CloseableRowIterator iterator2 = null;
        HashSet<String> allRowKeys_0 = new HashSet<String>();
        if (inData.length > 0) {
            iterator2 = inData[0].iterator();
        }
        DataRow dataRow_for_key_0;
        
        // One pass per port-0 row, plus one final pass. For 3 grid rows the fourth pass looks for
        // files numbered 4, finds none, and at most finishes the property list before the size
        // test below stops the loop without adding a row.
        while (continueToNextRow_0) {
            hasErrorsForLine[0] = false;
            allDataCells = new Vector();
            dataRow_for_key_0 = null;
            if (iterator2 != null) {
                if (iterator2.hasNext()) {
                    dataRow_for_key_0 = iterator2.next();
                }
            }
            

            // Takes the first free key of the form RowK, starting at the current rowID. rowID only
            // grows, so without collisions the keys are Row0, Row1 and so on.
            for (rk = new RowKey("Row" + rowID); allRowKeys_0.contains(rk.toString()); rk = new RowKey("Row" + rowID)) {
                rowID++;
            }
            allRowKeys_0.add(rk.toString());
            
            try {
                
                // A missing pose file still advances the counter, which keeps file N matched to
                // grid row N. The first miss also closes the property collection for this port.
                if (!(new File(tmpDir + MAEFileUtils.separator + jobname +
                        "_" + fileNumberString_0_1 + "_pv.mae")).exists()) {
                    allDataCells.add(DataType.getMissingCell());
                    
                    
                    fileNumber_0_1++;
                    fileNumberString_0_1 = String.format("%d", new Integer(fileNumber_0_1));
                    hasErrorsForLine[0] = true;
                    if (!finished_0_1) {
                        MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_0_1, redoDataTableSpec, 0, dataColumnSpecCreators, dcsc_0_1_place);
                        finished_0_1 = true;
                    }
                } else {
                    int sb_0_1_endplace;
                    // fileNumber_0_1 is the number of the file being read, so file
                    // jobname_3_pv.mae uses index 2, the third grid row.
                    int index = fileNumber_0_1 - 1;
                    String originDirectory = "";
                    String gridPrefix = "";
                    if (m_gridORIGFileNameARR_0.length > 0) {
                        originDirectory = m_gridORIGFileNameARR_0[index];
                        // Backslashes are doubled before the value goes into the Maestro text, so
                        // C:\grids becomes C:\\grids.
                        originDirectory = originDirectory.replace("\\", "\\\\");
                    } else {
                        logger.warn("Problem with setting s_knime_grid_origin_directory, setting property to blank");
                    }
                    if (m_gridPrefixARR_0.length > 0) {
                        gridPrefix = m_gridPrefixARR_0[index];
                    } else {
                        logger.warn("Problem with setting s_knime_grid_prefix, setting property to blank");
                    }
                    sb_0_1 = new StringBuffer();
                    f_0_1 = null;
                    br_0_1 = null;
                    br_0_1 = new BufferedReader(new FileReader(
                        f_0_1 = new File(tmpDir + MAEFileUtils.separator + jobname +
                            "_" + fileNumberString_0_1 + "_pv.mae")));
                    allTempReaders.add(br_0_1);
                    line_0_1 = null;
                    while ((line_0_1 = br_0_1.readLine()) != null) {
                        sb_0_1.append(line_0_1 + MAEFileUtils.newline);
                    }
                    br_0_1.close();

                    sb_string_0_1 = sb_0_1.toString();
                    int sb_0_1_place = -1;
                    // When the text has an s_m_m2io_version header, everything up to the first }
                    // after it is dropped and the rest is trimmed. The cell then holds the
                    // structure blocks without the file header.
                    if ((sb_0_1_place = sb_string_0_1.indexOf("s_m_m2io_version")) >= 0) {
                        sb_0_1_endplace = -1;
                        sb_0_1_endplace = sb_string_0_1.indexOf("}", sb_0_1_place);
                        cellStr = (sb_string_0_1.substring(sb_0_1_endplace + 1)).trim();
                        String ctString = cellStr.toString();

                        // Every CT in the file gets the grid's origin directory, prefix and origin
                        // host, so each pose records which grid produced it.
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_directory", originDirectory, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_prefix", gridPrefix, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_hostname", originHostName, ctString);

                        // Collects the property names of every CT into allProps_0_1, which
                        // finishPopulatingAllPropertiesMaestro later uses for port 0's columns.
                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString, allProps_0_1, this.m_exec, logger, tmpDirF, allTempFiles);
                        allDataCells.add(MAEFileUtils.createMaestroInstance(ctString, null, logger));
                    } else {
                        cellStr = (sb_0_1).toString();
                        String ctString = cellStr.toString();

                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_directory", originDirectory, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_prefix", gridPrefix, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_hostname", originHostName, ctString);

                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString, allProps_0_1, this.m_exec, logger, tmpDirF, allTempFiles);
                        allDataCells.add(MAEFileUtils.createMaestroInstance(ctString, null, logger));
                    }
                    
                    fileNumber_0_1++;
                    fileNumberString_0_1 = String.format("%d", new Integer(fileNumber_0_1));
                }
            } catch (java.lang.ArrayIndexOutOfBoundsException exc) {
                if (!finished_0_1) {
                    MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_0_1, redoDataTableSpec, 0, dataColumnSpecCreators, dcsc_0_1_place);
                    finished_0_1 = true;
                }
            } catch (java.lang.OutOfMemoryError ex) {
                this.logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                setStatus(Status.ERROR);
                beforeCanceledException();
                throw ex;
            } catch (java.lang.Exception ex) {
                this.logger.error("Exception: message='" + ex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                setStatus(Status.ERROR);
                beforeCanceledException();
                throw ex;
            }

            
            
            if (!allDataCells.isEmpty()) {
                if (allDataCells.lastElement() instanceof MaestroValue) {
                    MaestroValue mc = (MaestroValue) allDataCells.lastElement();
                    String ligNum = MAEFileUtils.getPropertyFromMAECell("i_i_glide_lignum", mc);
                    String poseNum = MAEFileUtils.getPropertyFromMAECell("i_i_glide_posenum", mc);
                    if (ligNum != null && poseNum != null) {
                        // The counter has already moved past the file just read, so fileNumber_0_1
                        // - 2 is that file's row index. After reading jobname_1_pv.mae the counter
                        // is 2 and xpInfoHashes.get(0) is used, with a key such as "3-1" taken
                        // from the CT's lignum and posenum.
                        String xpInfo = xpInfoHashes.get(fileNumber_0_1 - 2).get(ligNum + "-" + poseNum);
                        if (xpInfo != null) {
                            mc.setXPInfo(xpInfo);
                        }
                    }
                }
            }

            if (m_includeLog) {
                try {
                    // hasAnyLog decides whether the text counts as content. When it does not, the
                    // cell is missing and the row is flagged, but the counter still advances so
                    // that the log numbers stay aligned with the grid rows.
                    if (!(new File(tmpDir + MAEFileUtils.separator + jobname +
                            "_" + fileNumberString_0_4 + ".log")).exists()) {
                        allDataCells.add(DataType.getMissingCell());
                        fileNumber_0_4++;
                        fileNumberString_0_4 = String.format("%d", new Integer(fileNumber_0_4));
                        hasErrorsForLine[0] = true;
                    } else {
                        int sb_0_4_endplace;
                        sb_0_4 = new StringBuffer();
                        f_0_4 = null;
                        br_0_4 = null;
                        br_0_4 = new BufferedReader(new FileReader(
                            f_0_4 = new File(tmpDir + MAEFileUtils.separator + jobname +
                                "_" + fileNumberString_0_4 + ".log")));
                        allTempReaders.add(br_0_4);
                        line_0_4 = null;
                        while ((line_0_4 = br_0_4.readLine()) != null) {
                            sb_0_4.append(line_0_4 + MAEFileUtils.newline);
                        }
                        br_0_4.close();
                        sb_string_0_4 = sb_0_4.toString();
                        if (!MAEFileUtils.hasAnyLog(sb_string_0_4)) {
                            allDataCells.add(DataType.getMissingCell());
                            hasErrorsForLine[0] = true;
                        } else {
                            int sb_0_4_place = -1;
                            if ((sb_0_4_place = sb_string_0_4.indexOf("s_m_m2io_version")) >= 0) {
                                sb_0_4_endplace = -1;
                                sb_0_4_endplace = sb_string_0_4.indexOf("}", sb_0_4_place);
                                cellStr = (sb_string_0_4.substring(sb_0_4_endplace + 1)).trim();
                                allDataCells.add(new TextFileCell(cellStr.toString()));
                            } else {
                                cellStr = (sb_0_4).toString();
                                allDataCells.add(new TextFileCell(cellStr.toString()));
                            }
                        }
                        fileNumber_0_4++;
                        fileNumberString_0_4 = String.format("%d", new Integer(fileNumber_0_4));
                    }
                } catch (java.lang.ArrayIndexOutOfBoundsException exc) {
                } catch (java.lang.OutOfMemoryError ex) {
                    this.logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                    releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                    setStatus(Status.ERROR);
                    beforeCanceledException();
                    throw ex;
                } catch (java.lang.Exception ex) {
                    this.logger.error("Exception: message='" + ex.getMessage() + "'");
                    releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                    setStatus(Status.ERROR);
                    beforeCanceledException();
                    throw ex;
                }
            }

            if (m_includeScor) {
                try {
                    // Same reading rules as the log: a missing file or a rejected text gives a
                    // missing cell, and the header is stripped when s_m_m2io_version is present.
                    if (!(new File(tmpDir + MAEFileUtils.separator + jobname +
                            "_" + fileNumberString_0_5 + ".scor")).exists()) {
                        allDataCells.add(DataType.getMissingCell());
                        fileNumber_0_5++;
                        fileNumberString_0_5 = String.format("%d", new Integer(fileNumber_0_5));
                        hasErrorsForLine[0] = true;
                    } else {
                        int sb_0_5_endplace;
                        sb_0_5 = new StringBuffer();
                        f_0_5 = null;
                        br_0_5 = null;
                        br_0_5 = new BufferedReader(new FileReader(
                            f_0_5 = new File(tmpDir + MAEFileUtils.separator + jobname +
                                "_" + fileNumberString_0_5 + ".scor")));
                        allTempReaders.add(br_0_5);
                        line_0_5 = null;
                        while ((line_0_5 = br_0_5.readLine()) != null) {
                            sb_0_5.append(line_0_5 + MAEFileUtils.newline);
                        }
                        br_0_5.close();
                        sb_string_0_5 = sb_0_5.toString();
                        if (!MAEFileUtils.hasAnyLog(sb_string_0_5)) {
                            allDataCells.add(DataType.getMissingCell());
                            hasErrorsForLine[0] = true;
                        } else {
                            int sb_0_5_place = -1;
                            if ((sb_0_5_place = sb_string_0_5.indexOf("s_m_m2io_version")) >= 0) {
                                sb_0_5_endplace = -1;
                                sb_0_5_endplace = sb_string_0_5.indexOf("}", sb_0_5_place);
                                cellStr = (sb_string_0_5.substring(sb_0_5_endplace + 1)).trim();
                                allDataCells.add(new TextFileCell(cellStr.toString()));
                            } else {
                                cellStr = (sb_0_5).toString();
                                allDataCells.add(new TextFileCell(cellStr.toString()));
                            }
                        }
                        fileNumber_0_5++;
                        fileNumberString_0_5 = String.format("%d", new Integer(fileNumber_0_5));
                    }
                } catch (java.lang.ArrayIndexOutOfBoundsException exc) {
                    continueToNextRow_0 = false;
                } catch (java.lang.OutOfMemoryError ex) {
                    this.logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                    releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                    setStatus(Status.ERROR);
                    beforeCanceledException();
                    throw ex;
                } catch (java.lang.Exception ex) {
                    this.logger.error("Exception: message='" + ex.getMessage() + "'");
                    releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                    setStatus(Status.ERROR);
                    beforeCanceledException();
                    throw ex;
                }
            }

            if (m_writeReport) {
                try {
                    // The report column follows the same rules, reading jobname_N.rept.
                    if (!(new File(tmpDir + MAEFileUtils.separator + jobname +
                            "_" + fileNumberString_0_6 + ".rept")).exists()) {
                        allDataCells.add(DataType.getMissingCell());
                        fileNumber_0_6++;
                        fileNumberString_0_6 = String.format("%d", new Integer(fileNumber_0_6));
                        hasErrorsForLine[0] = true;
                    } else {
                        int sb_0_6_endplace;
                        sb_0_6 = new StringBuffer();
                        f_0_6 = null;
                        br_0_6 = null;
                        br_0_6 = new BufferedReader(new FileReader(
                            f_0_6 = new File(tmpDir + MAEFileUtils.separator + jobname +
                                "_" + fileNumberString_0_6 + ".rept")));
                        allTempReaders.add(br_0_6);
                        line_0_6 = null;
                        while ((line_0_6 = br_0_6.readLine()) != null) {
                            sb_0_6.append(line_0_6 + MAEFileUtils.newline);
                        }
                        br_0_6.close();
                        sb_string_0_6 = sb_0_6.toString();
                        if (!MAEFileUtils.hasAnyLog(sb_string_0_6)) {
                            allDataCells.add(DataType.getMissingCell());
                            hasErrorsForLine[0] = true;
                        } else {
                            int sb_0_6_place = -1;
                            if ((sb_0_6_place = sb_string_0_6.indexOf("s_m_m2io_version")) >= 0) {
                                sb_0_6_endplace = -1;
                                sb_0_6_endplace = sb_string_0_6.indexOf("}", sb_0_6_place);
                                cellStr = (sb_string_0_6.substring(sb_0_6_endplace + 1)).trim();
                                allDataCells.add(new TextFileCell(cellStr.toString()));
                            } else {
                                cellStr = (sb_0_6).toString();
                                allDataCells.add(new TextFileCell(cellStr.toString()));
                            }
                        }
                        fileNumber_0_6++;
                        fileNumberString_0_6 = String.format("%d", new Integer(fileNumber_0_6));
                    }
                } catch (java.lang.ArrayIndexOutOfBoundsException exc) {
                    continueToNextRow_0 = false;
                } catch (java.lang.OutOfMemoryError ex) {
                    this.logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                    releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                    setStatus(Status.ERROR);
                    beforeCanceledException();
                    throw ex;
                } catch (java.lang.Exception ex) {
                    this.logger.error("Exception: message='" + ex.getMessage() + "'");
                    releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                    setStatus(Status.ERROR);
                    beforeCanceledException();
                    throw ex;
                }
            }

            //exit if canceled
            boolean isCan = false;
            try {
                // Checked once per output row, so a cancel during reading stops before the next
                // row and releases all temporary resources.
                exec.checkCanceled();
            } catch (CanceledExecutionException cee) {
                isCan = true;
            }
            if (isCan) {
                this.m_isRunning = false;
                this.m_status = "Canceled";
                this.m_isCanceled = true;
                this.notifyViews(this);
                releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                beforeCanceledException();
                throw new Exception("Canceled");
            }
            // The loop goes on while port 0 has fewer rows than the grid table, so it emits
            // exactly one row per grid row. The cells built on the pass that finds the table full
            // are dropped.
            continueToNextRow_0 = bdc[0].size() < inData[0].getRowCount();

            if (continueToNextRow_0) {
                anyOutput_0 = true;
                dc = new DataCell[allDataCells.size()];
                q = 0;
                en = allDataCells.elements();
                while (en.hasMoreElements()) {
                    dc[q] = (DataCell) en.nextElement();
                    q++;
                }
                row = new DefaultRow(rk, dc);
                bdc[0].addRowToTable(row);
                rowID++;
                if (hasErrorsForLine[0]) {
                    hasErrors[0] = true;
                }
                if (hasAllErrors[0] && !hasErrorsForLine[0]) {
                    hasAllErrors[0] = false;
                }
            }
        }
        // anyOutput_0 is true once any row was added, or when the table was empty. Otherwise the
        // node is set to Error, the view texts are logged and the run fails.
        if (!anyOutput_0) {
            JobHostManager.checkScriptsVariable(logger);
            this.m_isComplete = false;
            this.m_isCanceled=false;
            this.m_isRunning=false;
            this.m_isError=true;
            this.m_status="Error";
            if (this.m_thread[0] != null) {
                if (this.m_thread[0].isAlive()) {
                    this.m_thread[0].join();
                }
            }
            this.notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
            throw new Exception("Output files not found.");
        }
        logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTime_OUTPUT_0) / (1000.0)) + " seconds");

        

        
        
        
        
        
        
        
        // The second read of the same numbered pose files, for port 1. It has its own counter, key
        // set and property list, and the file is read through parseBufferReaderForCTsIterator,
        // whose CTs are joined into one text.
        long prevTime_OUTPUT_1 = System.currentTimeMillis();
        logger.info("Preparing output");
        fileNumberString_1_1 = String.format("%d", 1);
        continueToNextRow_0 = !m_emptyTable;
        anyOutput_0 = m_emptyTable;
        rowID = 0;
        colID = 0;
        iterator2 = null;
        HashSet<String> allRowKeys_1 = new HashSet<String>();
        if (inData.length > 0) {
            iterator2 = inData[0].iterator();
        }
        
        while (continueToNextRow_0) {
            hasErrorsForLine[1] = false;
            allDataCells = new Vector();
            dataRow_for_key_0 = null;
            if (iterator2 != null) {
                if (iterator2.hasNext()) {
                    dataRow_for_key_0 = iterator2.next();
                }
            }
            

            for (rk = new RowKey("Row" + rowID); allRowKeys_1.contains(rk.toString()); rk = new RowKey("Row" + rowID)) {
                rowID++;
            }
            allRowKeys_1.add(rk.toString());
            
            try {
                
                if (!(new File(tmpDir + MAEFileUtils.separator + jobname +
                        "_" + fileNumberString_1_1 + "_pv.mae")).exists()) {
                    allDataCells.add(DataType.getMissingCell());
                    
                    
                    fileNumber_1_1++;
                    fileNumberString_1_1 = String.format("%d", new Integer(fileNumber_1_1));
                    hasErrorsForLine[1] = true;
                    if (!finished_1_1) {
                        MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_1_1, redoDataTableSpec, 1, dataColumnSpecCreators, dcsc_1_1_place);
                        finished_1_1 = true;
                    }
                } else {
                    int sb_1_1_endplace;
                    int index = fileNumber_1_1 - 1;
                    String originDirectory = "";
                    String gridPrefix = "";
                    // As in the other two ports, the origin-directory property takes the cell's
                    // original location.
                    if (m_gridORIGFileNameARR_0.length > 0) {
                        originDirectory = m_gridORIGFileNameARR_0[index];
                        originDirectory = originDirectory.replace("\\", "\\\\");
                    } else {
                        logger.warn("Problem with setting s_knime_grid_origin_directory, setting property to blank");
                    }
                    if (m_gridPrefixARR_0.length > 0) {
                        gridPrefix = m_gridPrefixARR_0[index];
                    } else {
                        logger.warn("Problem with setting s_knime_grid_prefix, setting property to blank");
                    }
                    StringBuffer sb_1_1 = new StringBuffer();
                    File f_1_1 = null;
                    BufferedReader br_1_1 = null;
                    br_1_1 = new BufferedReader(new FileReader(
                        f_1_1 = new File(tmpDir + MAEFileUtils.separator + jobname +
                            "_" + fileNumberString_1_1 + "_pv.mae")));
                    allTempReaders.add(br_1_1);
                    // Port 2 reads the same files with different arguments to this parser; the
                    // shared header stripping and property stamping follow.
                    Iterator allCts_1_1 = MAEFileUtils.parseBufferReaderForCTsIterator(exec, br_1_1, f_1_1, false, false, 1, 1);
                    while (allCts_1_1.hasNext()) {
                        sb_1_1.append(allCts_1_1.next());
                    }
                    

                    String sb_string_1_1 = null;
                    sb_string_1_1 = sb_1_1.toString();
                    int sb_1_1_place = -1;
                    if ((sb_1_1_place = sb_string_1_1.indexOf("s_m_m2io_version")) >= 0) {
                        sb_1_1_endplace = -1;
                        sb_1_1_endplace = sb_string_1_1.indexOf("}", sb_1_1_place);
                        cellStr = (sb_string_1_1.substring(sb_1_1_endplace + 1)).trim();
                        String ctString = cellStr.toString();

                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_directory", originDirectory, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_prefix", gridPrefix, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_hostname", originHostName, ctString);

                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString, allProps_1_1, this.m_exec, logger, tmpDirF, allTempFiles);
                        allDataCells.add(MAEFileUtils.createMaestroInstance(ctString, null, logger));
                    } else {
                        cellStr = (sb_1_1).toString();
                        String ctString = cellStr.toString();

                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_directory", originDirectory, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_prefix", gridPrefix, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_hostname", originHostName, ctString);

                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString, allProps_1_1, this.m_exec, logger, tmpDirF, allTempFiles);
                        allDataCells.add(MAEFileUtils.createMaestroInstance(ctString, null, logger));
                    }
                    
                    fileNumber_1_1++;
                    fileNumberString_1_1 = String.format("%d", new Integer(fileNumber_1_1));
                }
            } catch (java.lang.ArrayIndexOutOfBoundsException exc) {
                if (!finished_1_1) {
                    MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_1_1, redoDataTableSpec, 1, dataColumnSpecCreators, dcsc_1_1_place);
                    finished_1_1 = true;
                }
            } catch (java.lang.OutOfMemoryError ex) {
                this.logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                setStatus(Status.ERROR);
                beforeCanceledException();
                throw ex;
            } catch (java.lang.Exception ex) {
                this.logger.error("Exception: message='" + ex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                setStatus(Status.ERROR);
                beforeCanceledException();
                throw ex;
            }

            
            
            // The CT cell is taken off the front of the row. In replace mode it goes into the
            // ligand column's position; in include mode it is appended after all input columns.
            if (m_onlyIncludeInput || m_replaceColumn) { //output all previous columns from matching input row
                if (!allDataCells.isEmpty()) {
                    keyToTitleTMP = keyToTitle;
                    // The CT cell is removed before the input columns are added. A port-1 row then
                    // has as many cells as the ligand table has columns, plus one in include mode.
                    dataCell = (DataCell) allDataCells.remove(0);
                    if (!dataCell.isMissing()) {
                        // Brings the cell into the same form as currentRowID_0_6: the stripped
                        // title that keyToTitle holds for the ligand row key.
                        String dataCellKey = MAEFileUtils.getKeyString(dataCell);
                        dataCellKey = MAEFileUtils.stripTitleDelimiter(dataCellKey);

                        // The ligand table moves on to its next row only when the cell's key
                        // differs from the current row's id. Consecutive cells with the same key
                        // therefore reuse one input row.
                        if (currentRowID_0_6 == null || !currentRowID_0_6.equals(dataCellKey)) {
                            if (iterator1.hasNext()) {
                                currentDataRow_0_6 = iterator1.next();
                                currentUID_0_6 = keyToTitleTMP.get(currentDataRow_0_6.getKey().toString());
                                currentRowID_0_6 = MAEFileUtils.stripTitleDelimiter(currentUID_0_6);
                            }
                        }
                    } else {
                        // A missing CT always advances to the next ligand row. Once the ligand
                        // table is used up, currentDataRow_0_6 becomes null and no input columns
                        // are added.
                        if (iterator1.hasNext()) {
                            currentDataRow_0_6 = iterator1.next();
                            currentUID_0_6 = keyToTitleTMP.get(currentDataRow_0_6.getKey().toString());
                            currentRowID_0_6 = MAEFileUtils.stripTitleDelimiter(currentUID_0_6);
                        } else {
                            currentDataRow_0_6 = null;
                        }
                    }
                    if (currentDataRow_0_6 != null) {
                        int colPlaceTmp = -1;
                        if (m_columnName2 != null) {
                            // Looked up again for each row, the same position the spec code used
                            // for the CT column in replace mode.
                            colPlaceTmp = inData[1].getDataTableSpec().findColumnIndex(m_columnName2);
                        }
                        for (int inDataVal = 0; inDataVal < inData[1].getDataTableSpec().getNumColumns(); inDataVal++) {
                            if (!m_onlyIncludeInput && inDataVal == colPlaceTmp) {
                                allDataCells.add(dataCell);
                            } else {
                                allDataCells.add(currentDataRow_0_6.getCell(inDataVal));
                            }
                        }
                        if (m_onlyIncludeInput) {
                            allDataCells.add(dataCell);
                        }
                    }
                }
            }

            //exit if canceled
            boolean isCan = false;
            try {
                exec.checkCanceled();
            } catch (CanceledExecutionException cee) {
                isCan = true;
            }
            if (isCan) {
                this.m_isRunning = false;
                this.m_status = "Canceled";
                this.m_isCanceled = true;
                this.notifyViews(this);
                releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                beforeCanceledException();
                throw new Exception("Canceled");
            }
            // The same stop rule as port 0: one row per grid row, with the final pass dropped.
            continueToNextRow_0 = bdc[1].size() < inData[0].getRowCount();

            if (continueToNextRow_0) {
                anyOutput_0 = true;
                dc = new DataCell[allDataCells.size()];
                q = 0;
                en = allDataCells.elements();
                while (en.hasMoreElements()) {
                    dc[q] = (DataCell) en.nextElement();
                    q++;
                }
                row = new DefaultRow(rk, dc);
                bdc[1].addRowToTable(row);
                rowID++;
                if (hasErrorsForLine[1]) {
                    hasErrors[1] = true;
                }
                if (hasAllErrors[1] && !hasErrorsForLine[1]) {
                    hasAllErrors[1] = false;
                }
            }
        }
        // Closed after the loop, whether or not every ligand row was consumed.
        iterator1.close();
        if (!anyOutput_0) {
            JobHostManager.checkScriptsVariable(logger);
            this.m_isComplete = false;
            this.m_isCanceled=false;
            this.m_isRunning=false;
            this.m_isError=true;
            this.m_status="Error";
            if (this.m_thread[0] != null) {
                if (this.m_thread[0].isAlive()) {
                    this.m_thread[0].join();
                }
            }
            this.notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
            throw new Exception("Output files not found.");
        }
        logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTime_OUTPUT_1) / (1000.0)) + " seconds");

        

        
        
        
        
        
        
        
        // The third read of the pose files, for port 2. It passes true, 2 and 1000000 to the CT
        // parser where port 1 passes false, 1 and 1, and, like port 0, it attaches XP descriptor
        // text.
        long prevTime_OUTPUT_2 = System.currentTimeMillis();
        logger.info("Preparing output");
        fileNumberString_2_1 = String.format("%d", 1);
        continueToNextRow_0 = !m_emptyTable;
        anyOutput_0 = m_emptyTable;
        rowID = 0;
        colID = 0;
        iterator2 = null;
        HashSet<String> allRowKeys_2 = new HashSet<String>();
        if (inData.length > 0) {
            iterator2 = inData[0].iterator();
        }
        
        while (continueToNextRow_0) {
            hasErrorsForLine[2] = false;
            allDataCells = new Vector();
            dataRow_for_key_0 = null;
            if (iterator2 != null) {
                if (iterator2.hasNext()) {
                    dataRow_for_key_0 = iterator2.next();
                }
            }
            

            for (rk = new RowKey("Row" + rowID); allRowKeys_2.contains(rk.toString()); rk = new RowKey("Row" + rowID)) {
                rowID++;
            }
            allRowKeys_2.add(rk.toString());
            
            try {
                
                if (!(new File(tmpDir + MAEFileUtils.separator + jobname +
                        "_" + fileNumberString_2_1 + "_pv.mae")).exists()) {
                    allDataCells.add(DataType.getMissingCell());
                    
                    
                    fileNumber_2_1++;
                    fileNumberString_2_1 = String.format("%d", new Integer(fileNumber_2_1));
                    hasErrorsForLine[2] = true;
                    if (!finished_2_1) {
                        MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_2_1, redoDataTableSpec, 2, dataColumnSpecCreators, dcsc_2_1_place);
                        finished_2_1 = true;
                    }
                } else {
                    int sb_2_1_endplace;
                    int index = fileNumber_2_1 - 1;
                    String originDirectory = "";
                    String gridPrefix = "";
                    if (m_gridORIGFileNameARR_0.length > 0) {
                        // The origin directory and the prefix both follow the current row through
                        // index.
                        originDirectory = m_gridORIGFileNameARR_0[index];
                        originDirectory = originDirectory.replace("\\", "\\\\");
                    } else {
                        logger.warn("Problem with setting s_knime_grid_origin_directory, setting property to blank");
                    }
                    if (m_gridPrefixARR_0.length > 0) {
                        gridPrefix = m_gridPrefixARR_0[index];
                    } else {
                        logger.warn("Problem with setting s_knime_grid_prefix, setting property to blank");
                    }
                    StringBuffer sb_2_1 = new StringBuffer();
                    File f_2_1 = null;
                    BufferedReader br_2_1 = null;
                    br_2_1 = new BufferedReader(new FileReader(
                        f_2_1 = new File(tmpDir + MAEFileUtils.separator + jobname +
                            "_" + fileNumberString_2_1 + "_pv.mae")));
                    allTempReaders.add(br_2_1);
                    Iterator allCts_2_1 = MAEFileUtils.parseBufferReaderForCTsIterator(exec, br_2_1, f_2_1, false, true, 2, 1000000);
                    while (allCts_2_1.hasNext()) {
                        sb_2_1.append(allCts_2_1.next());
                    }
                    

                    String sb_string_2_1 = null;
                    sb_string_2_1 = sb_2_1.toString();
                    int sb_2_1_place = -1;
                    if ((sb_2_1_place = sb_string_2_1.indexOf("s_m_m2io_version")) >= 0) {
                        sb_2_1_endplace = -1;
                        sb_2_1_endplace = sb_string_2_1.indexOf("}", sb_2_1_place);
                        cellStr = (sb_string_2_1.substring(sb_2_1_endplace + 1)).trim();
                        String ctString = cellStr.toString();

                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_directory", originDirectory, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_prefix", gridPrefix, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_hostname", originHostName, ctString);

                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString, allProps_2_1, this.m_exec, logger, tmpDirF, allTempFiles);
                        allDataCells.add(MAEFileUtils.createMaestroInstance(ctString, null, logger));
                    } else {
                        cellStr = (sb_2_1).toString();
                        String ctString = cellStr.toString();

                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_directory", originDirectory, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_prefix", gridPrefix, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_hostname", originHostName, ctString);

                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString, allProps_2_1, this.m_exec, logger, tmpDirF, allTempFiles);
                        allDataCells.add(MAEFileUtils.createMaestroInstance(ctString, null, logger));
                    }
                    
                    fileNumber_2_1++;
                    fileNumberString_2_1 = String.format("%d", new Integer(fileNumber_2_1));
                }
            } catch (java.lang.ArrayIndexOutOfBoundsException exc) {
                if (!finished_2_1) {
                    MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_2_1, redoDataTableSpec, 2, dataColumnSpecCreators, dcsc_2_1_place);
                    finished_2_1 = true;
                }
            } catch (java.lang.OutOfMemoryError ex) {
                this.logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                setStatus(Status.ERROR);
                beforeCanceledException();
                throw ex;
            } catch (java.lang.Exception ex) {
                this.logger.error("Exception: message='" + ex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                setStatus(Status.ERROR);
                beforeCanceledException();
                throw ex;
            }

            
            
            if (!allDataCells.isEmpty()) {
                if (allDataCells.lastElement() instanceof MaestroValue) {
                    MaestroValue mc = (MaestroValue) allDataCells.lastElement();
                    String ligNum = MAEFileUtils.getPropertyFromMAECell("i_i_glide_lignum", mc);
                    String poseNum = MAEFileUtils.getPropertyFromMAECell("i_i_glide_posenum", mc);
                    if (ligNum != null && poseNum != null) {
                        // As in port 0, fileNumber_2_1 - 2 is the row index of the file just read.
                        String xpInfo = xpInfoHashes.get(fileNumber_2_1 - 2).get(ligNum + "-" + poseNum);
                        if (xpInfo != null) {
                            mc.setXPInfo(xpInfo);
                        }
                    }
                }
            }
            //exit if canceled
            boolean isCan = false;
            try {
                exec.checkCanceled();
            } catch (CanceledExecutionException cee) {
                isCan = true;
            }
            if (isCan) {
                this.m_isRunning = false;
                this.m_status = "Canceled";
                this.m_isCanceled = true;
                this.notifyViews(this);
                releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                beforeCanceledException();
                throw new Exception("Canceled");
            }
            // The same one-row-per-grid-row stop rule as the other two ports.
            continueToNextRow_0 = bdc[2].size() < inData[0].getRowCount();

            if (continueToNextRow_0) {
                anyOutput_0 = true;
                dc = new DataCell[allDataCells.size()];
                q = 0;
                en = allDataCells.elements();
                while (en.hasMoreElements()) {
                    dc[q] = (DataCell) en.nextElement();
                    q++;
                }
                row = new DefaultRow(rk, dc);
                bdc[2].addRowToTable(row);
                rowID++;
                if (hasErrorsForLine[2]) {
                    hasErrors[2] = true;
                }
                if (hasAllErrors[2] && !hasErrorsForLine[2]) {
                    hasAllErrors[2] = false;
                }
            }
        }
        if (!anyOutput_0) {
            JobHostManager.checkScriptsVariable(logger);
            this.m_isComplete = false;
            this.m_isCanceled=false;
            this.m_isRunning=false;
            this.m_isError=true;
            this.m_status="Error";
            if (this.m_thread[0] != null) {
                if (this.m_thread[0].isAlive()) {
                    this.m_thread[0].join();
                }
            }
            this.notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
            throw new Exception("Output files not found.");
        }
        logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTime_OUTPUT_2) / (1000.0)) + " seconds");

        

        
        
        
        
        
        // Turns the three containers into the returned tables, rebuilding each spec flagged in
        // redoDataTableSpec from its spec creators.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
        // check to remove temporary files
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            logger.debug("checking to delete temporary files starting with '" + jobname + "'");
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
            MAEFileUtils.clearFiles(allTempFiles);
            
        }
        
        // Reached only when an input was empty, since then no output loop ran.
        if (m_emptyTable) {
            this.setWarningMessage("No output found");
        }
        

        exec.setProgress(1.0, "Finished");
        this.m_isRunning=false;
        this.m_status="Finished";
        this.m_isComplete = true;
        this.notifyViews(this);
        // m_exec was set for the worker thread and is cleared once the run is done.
        // m_endOfExecutionTime records when the run ended.
        this.m_exec = null;
        this.m_endOfExecutionTime = System.currentTimeMillis();
        
        return outputBT;
    }

    /**
     * Closes the temporary readers and view streams and, when the delete.temp preference is on,
     * deletes the job's temporary files, as the cancel path after the run does.
     */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, String jobname, File tmpDir) {
        // Readers are closed before any file is deleted. Files starting with jobname are removed
        // first, then the listed ones, which include the jobname_grid directory.
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
            MAEFileUtils.clearFiles(allTempFiles);
        }
    }
	
	
	/**
	 * Nothing is cleared on reset. View texts, status flags and constraint arrays stay as they are
	 * until the next execute or settings load.
	 */
	protected void reset() {
	    }
	

	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
    throws InvalidSettingsException {
		// Checks both input specs, rebuilds the constraint arrays from the grid column's
		// properties when none are held, normalises the host string and returns the three output
		// specs. Each failed column check adds a message; all of them are joined into one
		// InvalidSettingsException, and the specs are built only when the list is empty.
		String invString;
		Vector<String> invalidSettingsStrings = new Vector<String>();
		// prepare some metrics for easy checking later
		boolean paraGlideIsUsed;
		try {
			// Text that is not a number, including the empty default, counts as one job here.
			final Integer N_jobs = Integer.valueOf(m_njobs);
 			paraGlideIsUsed = N_jobs>1;
		} catch (Exception e) {            	
			paraGlideIsUsed = false;
		}
        final boolean m_paraGlideIsUsed = paraGlideIsUsed;
        final boolean m_paraGlideIsNotUsed = !m_paraGlideIsUsed;
        
        // input: doesn't have stored column
        if ((inSpecs != null) && (inSpecs[0] != null)) {
            // A remembered column name that is missing from the spec is set to null, so the guess
            // below takes the first GlideGridValue-compatible column instead.
            if ((m_columnName1 != null) 
                    && (inSpecs[0].getColumnSpec(m_columnName1) == null)) {
            	m_columnName1 = null;
            }

        }

        // if there was not appropriate input for this instance: guess
        if ((m_columnName1 == null) 
        		|| (m_columnName1.trim().length() == 0)) {
            for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
                DataType dt = inSpecs[0].getColumnSpec(i).getType();
                if (dt.isCompatible(GlideGridValue.class)) {
                	m_columnName1 = inSpecs[0].getColumnSpec(i).getName();
                    break;
                }
            }
        }

        // still didn't find a appropriate source------------------
        if ((m_columnName1 == null) 
        		|| (m_columnName1.trim().length() == 0)
        		|| (inSpecs == null)
        		|| (inSpecs[0] == null) 
        		|| (inSpecs[0].getColumnSpec(m_columnName1) == null)
        		|| (!(inSpecs[0].getColumnSpec(m_columnName1).getType()
        				.isCompatible(GlideGridValue.class))
        		)
        ) {	        	
        	invalidSettingsStrings.add("Input needs to be correct type " +
        	"GlideGridValue,");
        }
        
        // input: doesn't have stored column
        if ((inSpecs != null) && (inSpecs[1] != null)) {
            if ((m_columnName2 != null) 
                    && (inSpecs[1].getColumnSpec(m_columnName2) == null)) {
            	m_columnName2 = null;
            }
        }

        // if there was not appropriate input for this instance: guess
        if ((m_columnName2 == null) 
        		|| (m_columnName2.trim().length() == 0)) {
            for (int i = 0; i < inSpecs[1].getNumColumns(); i++) {
                DataType dt = inSpecs[1].getColumnSpec(i).getType();
                if (dt.isCompatible(MaestroValue.class)
                		|| dt.isCompatible(SdfValue.class)) {
                	m_columnName2 = inSpecs[1].getColumnSpec(i).getName();
                    break;
                }
            }
        }

        // still didn't find a appropriate source------------------
        if ((m_columnName2 == null) 
        		|| (m_columnName2.trim().length() == 0)
        		|| (inSpecs == null)
        		|| (inSpecs[1] == null) 
        		|| (inSpecs[1].getColumnSpec(m_columnName2) == null)
        		|| ( (!(inSpecs[1].getColumnSpec(m_columnName2).getType()
        				.isCompatible(MaestroValue.class))
        			 )
        		     && (!(inSpecs[1].getColumnSpec(m_columnName2).getType()
           				     .isCompatible(SdfValue.class)
           				   )
        		        )
        		   )
        ) {        	
        	invalidSettingsStrings.add("Input needs to be correct type " +
        			"MaestroValue,org.knime.chem.types.SdfValue,");
        }

        
        // read the constraint information stored in the properties of the
        // grid column
		

        DataColumnSpec dcs = (m_columnName1 == null) ? null : inSpecs[0].getColumnSpec(m_columnName1);
        // With no grid column the property set is empty, so every constraint list below comes out
        // empty.
        DataColumnProperties dcp = (dcs == null) ? new DataColumnProperties(new Hashtable<String, String>()) : dcs.getProperties();
        // Names and types are tab-separated, and the grid lists are semicolon-separated, one list
        // per constraint, with index i of each list belonging to the same constraint. For example,
        // names "hb1\tc7" with grids "siteA,siteB;siteA" mean hb1 applies to siteA and siteB and
        // c7 only to siteA.
        String prop = dcp.getProperty("glide_constraints");
        Vector<String> constraints = new Vector<String>();
        if (prop != null) {
            StringTokenizer st = new StringTokenizer(prop, "\t");
            while (st.hasMoreElements())
                constraints.add((String) st.nextElement());
        }
        String propt = dcp.getProperty("glide_constraint_types");
        Vector<String> constraintTypes = new Vector<String>();
        if (propt != null) {
            StringTokenizer st = new StringTokenizer(propt, "\t");
            while (st.hasMoreElements())
                constraintTypes.add((String) st.nextElement());
        }
        String propG = dcp.getProperty("glide_constraint_grids");
        Vector<String> constraintGrids = new Vector<String>();
        if (propG != null) {
            StringTokenizer st = new StringTokenizer(propG, ";");
            // An empty property yields no tokens, so m_useConstraints and the grid lists keep
            // their previous values.
            if(st.hasMoreElements()) {
            	while (st.hasMoreElements())
            		constraintGrids.add((String) st.nextElement());

            	m_useConstraints = true;
            	m_glideConstraints_grids = constraintGrids.toArray
            	( new String[0] );
            }
            
        }else{
        	// Without the grid property each constraint gets an empty grid list, which matches no
        	// prefix in execute, and the constraints are switched off.
        	m_glideConstraints_grids = new String[constraints.size()];
        	Arrays.fill(m_glideConstraints_grids, "");
        	m_useConstraints = false;
        	logger.warn("To utilize grid constraints, please re-execute " +
        	"the Glide Multiple Grid Reader node");    
        	
        }

        // without features the constraints are read again
        if (m_glideConstraints_feature == null)
            m_glideConstraints = null;

        
        // only if they are not set
        if ((m_glideConstraints == null) || (m_glideConstraints.length == 0)) {
        	
            // Arrays loaded from settings are kept as long as both a constraint list and a feature
            // list exist. The property values are applied only when there are none.
            m_glideConstraints_current = constraints.toArray(new String[0]);            
            m_glideConstraints_current_type = 
            	constraintTypes.toArray(new String[0]);
            m_glideConstraints_type = 
            	new String[m_glideConstraints_current_type.length];

            m_glideConstraints_feature = 
            	new String[m_glideConstraints_current_type.length];

            // m_glideConstraints and m_glideConstraints_current now refer to the same array.
            m_glideConstraints = m_glideConstraints_current;

            for (int c = 0; c < m_glideConstraints_current_type.length; c++) {
                // Splits on whitespace. The first token is the type, and the remaining tokens are
                // joined with single spaces. For example, "HBond acceptor" gives type "HBond" and
                // feature "acceptor".
                StringTokenizer st_t = new StringTokenizer
                	(m_glideConstraints_current_type[c]);
                String type = "";
                String feature = "";
                if (st_t.hasMoreTokens())
                    type = st_t.nextToken();
                while (st_t.hasMoreTokens())
                    feature = feature + (feature.length() > 0 ? " " : "") + (st_t.nextToken());

                // For example, "hydrophobic" alone gives Hydrophobic, "HBond donor" gives Donor,
                // and "Positional" or "HBond other" give Custom. Only Custom constraints carry
                // pattern details into execute.
                if (type.toLowerCase().equals("hydrophobic") 
                		&& feature.equals(""))
                    feature = "Hydrophobic";
                if (feature.equals(""))
                    feature = "Custom";

                feature = feature.toLowerCase();
                if (feature.equals("acceptor"))
                    feature = "Acceptor";
                else if (feature.equals("charged acceptor"))
                    feature = "Charged Acceptor";
                else if (feature.equals("neutral acceptor"))
                    feature = "Neutral Acceptor";
                else if (feature.equals("donor"))
                    feature = "Donor";
                else if (feature.equals("hydrophobic"))
                    feature = "Hydrophobic";
                else feature = "Custom";
                
                m_glideConstraints_type[c] = type;
                m_glideConstraints_feature[c] = feature;

            }

            m_glideConstraints_details = 
            	new String[m_glideConstraints.length];
            
            m_glideConstraints_isSet = 
            	new boolean[m_glideConstraints.length];
            
            m_glideConstraints_isEnabled = 
            	new boolean[m_glideConstraints.length];
            
            // isSet starts all false, so no constraint reaches an input file until it is switched
            // on. The details start empty.
            Arrays.fill(m_glideConstraints_isEnabled, true);
            Arrays.fill(m_glideConstraints_details, "");

        }

        //--------------------------------------------------------------------------

         
        // GENERAL
        // calculate boolean variables from user-parameters
        final boolean m_onlyIncludeInput = m_outputInclude && (!m_matchInput);
        // The same formula execute uses, so the spec and the output rows of port 1 take the same
        // layout.
        final boolean m_replaceColumn = m_outputUpdate;
        
        //	COMBINATION
        // non-para Glide and don't match input row key set
        final boolean m_paraGlideIsNotUsedAndNotMatchInput = 
        	m_paraGlideIsNotUsed && !m_matchInput;
        //	para Glide and don't match input row key set
        final boolean m_paraGlideIsUsedAndNotMatchInput = 
        	m_paraGlideIsUsed && !m_matchInput;
        //	non-para Glide and match input row key set 
        final boolean m_paraGlideIsNotUsedAndMatchInput = 
        	m_paraGlideIsNotUsed && m_matchInput;
        //	para Glide and match input row key set
        final boolean m_paraGlideIsUsedAndMatchInput = 
        	m_paraGlideIsUsed && m_matchInput;
           
        
        //----------------------------------------------------------------------------
        // Check the consistency of the host string
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

        
    	//----------------------------------------------------------------------------
        
        // INPUT PORTS
        
        // input port(0): Grid(s) Spec check----------------
        
        // input: doesn't have stored column
        if ((inSpecs != null) && (inSpecs[0] != null)) {
            // m_fn_columnName1 and m_fn_columnName2 go through the same clear, guess and check
            // steps as the plain column names, and each failure adds its own message.
            if ((m_fn_columnName1 != null) 
                    && (inSpecs[0].
                    		getColumnSpec(m_fn_columnName1) == null)) {
            	m_fn_columnName1 = null;
            }

        }

        // if there was not appropriate input for this instance: guess
        if ((m_fn_columnName1 == null) 
        		|| (m_fn_columnName1.trim().length() == 0)) {
            for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
                DataType dt = inSpecs[0].getColumnSpec(i).getType();
                if (dt.isCompatible(GlideGridValue.class)) {
                	m_fn_columnName1 = inSpecs[0].getColumnSpec(i).getName();
                    break;
                }
            }
        }

        // still didn't find a appropriate source------------------
        if ((m_fn_columnName1 == null) 
        		|| (m_fn_columnName1.trim().length() == 0)
        		|| (inSpecs == null)
        		|| (inSpecs[0] == null) 
        		|| (inSpecs[0].getColumnSpec(m_fn_columnName1) 
        				== null
        			)
        		|| (!(inSpecs[0].getColumnSpec(m_fn_columnName1).getType()
        				.isCompatible(GlideGridValue.class))
        		)
        ) {        	
        	invalidSettingsStrings.add
        	("Input needs to be correct type " +
        	"GlideGridValue,");
        }
//      Input port(0): Grid(s) Spec check----------------done
              
        // input port(1): Ligand Spec check----------------
        
        // input: doesn't have stored column
        if ((inSpecs != null) && (inSpecs[1] != null)) {
            if ((m_fn_columnName2 != null) 
                    && (inSpecs[1].
                    		getColumnSpec(m_fn_columnName2) == null)) {
            	m_fn_columnName2 = null;
            }
        }

        // if there was not appropriate input for this instance: guess
        if ((m_fn_columnName2 == null) 
        		|| (m_fn_columnName2.trim().length() == 0)) {
            for (int i = 0; i < inSpecs[1].getNumColumns(); i++) {
                DataType dt = inSpecs[1].getColumnSpec(i).getType();
                if (dt.isCompatible(MaestroValue.class)
                		|| dt.isCompatible(SdfValue.class)) {
                	m_fn_columnName2 = inSpecs[1].getColumnSpec(i).getName();
                    break;
                }
            }
        }

        // still didn't find a appropriate source------------------
        if ((m_fn_columnName2 == null) 
        		|| (m_fn_columnName2.trim().length() == 0)
        		|| (inSpecs == null)
        		|| (inSpecs[1] == null) 
        		|| (inSpecs[1].getColumnSpec(m_fn_columnName2) 
        				== null)
        		|| ( (!(inSpecs[1].getColumnSpec(m_fn_columnName2).getType()
        				.isCompatible(MaestroValue.class))
        			 )
        		     && (!(inSpecs[1].getColumnSpec(m_fn_columnName2).getType()
           				     .isCompatible(SdfValue.class)
           				   )
        		        )
        		   )
        ) {        	
        	invalidSettingsStrings.add("Input needs to be correct type " +
        			"MaestroValue,org.knime.chem.types.SdfValue,");
        }
        
        
        // Input port(1): Ligand  Spec check----------------done
              
                
        //----------------------------------------------------------------------------
        
        // output port(0): Docked Ligands Spec  ----------------
        
        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators =
            new Vector[3];
        for (int i = 0; i < 3; i++)
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();

        DataColumnSpecCreator dcsc = null;        
        
        // With no input specs only the fixed columns are declared: CT plus the optional Log, Score
        // and Report for port 0, and one CT column each for ports 1 and 2.
        if (inSpecs.length == 0) 
        {

            dataColumnSpecCreators[0].add
            (new DataColumnSpecCreator
            		("CT", DataType.getType(MaestroCell.class)));
            
            // if the output is a Maestro file, retain information 
            // about the existence of XP information
            if (m_writeXPDesc){                        
            	final DataColumnSpecCreator ctXpCreator; 
            	ctXpCreator=dataColumnSpecCreators[0].lastElement();
            	DataColumnProperties ctXpProps;
            	ctXpProps=ctXpCreator.createSpec().getProperties();
            	HashMap <String, String> ctXpNewProps;
            	ctXpNewProps = new HashMap <String,String>();               
            	ctXpNewProps.put("has_xp_info", "true");                                                      
            	ctXpCreator.setProperties(ctXpProps.cloneAndOverwrite
            					(ctXpNewProps));                    
            }

            
            if (m_includeLog) {
                dataColumnSpecCreators[0].add
                (new DataColumnSpecCreator("Log", TextFileCell.TYPE));
            }
            if (m_includeScor) {
                dataColumnSpecCreators[0].add
                (new DataColumnSpecCreator("Score", TextFileCell.TYPE));
            }
            if (m_writeReport) {
                dataColumnSpecCreators[0].add
                (new DataColumnSpecCreator("Report", TextFileCell.TYPE));
            }

            dataColumnSpecCreators[1].add
            (new DataColumnSpecCreator
            		("CT", DataType.getType(MaestroCell.class)));
            
            dataColumnSpecCreators[2].add
            (new DataColumnSpecCreator
            		("CT", DataType.getType(MaestroCell.class)));
            if (m_writeXPDesc){  
            	final DataColumnSpecCreator thirdXpCreator; 
            	thirdXpCreator=dataColumnSpecCreators[2].lastElement();
            	DataColumnProperties thirdXpProps;
            	thirdXpProps=thirdXpCreator.createSpec().getProperties();
            	HashMap <String, String> thirdXpNewProps;
            	thirdXpNewProps = new HashMap <String,String>();                                     
            	thirdXpNewProps.put("has_xp_info", "true");                                                      
            	thirdXpCreator.setProperties(thirdXpProps.cloneAndOverwrite
            					(thirdXpNewProps));          
            }
            //----------------------------------------------------------------------------
            // OPTION: take over the input ligand columns
            if (m_onlyIncludeInput || m_replaceColumn) {
                // take the new "CT" column out of the second port's list
                DataColumnSpecCreator dcscTmp = 
                	dataColumnSpecCreators[1].remove(0);
                
                int colPlaceTmp = -1;
                if (m_columnName2 != null)
                    colPlaceTmp = inSpecs[1].findColumnIndex(m_columnName2);

                for (int inDataVal = 0; inDataVal 
                	< inSpecs[1].getNumColumns(); inDataVal++) {
                    String oldColumnName = 
                    	inSpecs[1].getColumnSpec(inDataVal).getName();

                    if (!m_onlyIncludeInput && (inDataVal == colPlaceTmp)
                            ) {
                        // the new CT column takes the place of the ligand column
                        dataColumnSpecCreators[1].add(dcscTmp);
                    } else {
                        DataColumnSpecCreator tmpDCSP;
                        dataColumnSpecCreators[1].add(tmpDCSP = 
                        	new DataColumnSpecCreator
                        	(inSpecs[1].getColumnSpec(inDataVal)));

                        // append _input to the ligand column name to avoid 
                        // duplicate names
                        if (oldColumnName.equals(m_columnName2))
                            tmpDCSP.setName(oldColumnName + "_input");
                    }
                }
                if (m_onlyIncludeInput)
                    dataColumnSpecCreators[0].add(dcscTmp);
            }
        }else{
            int firstOldColIdx = -1;

            // With input specs, each CT column also gets a fresh DataColumnProperties, and the
            // optional text columns follow in the same order as in execute.
            dataColumnSpecCreators[0].add
        			(dcsc = new DataColumnSpecCreator
        					("CT", DataType.getType(MaestroCell.class)));

                // set the ct_fields property of the new CT column
               Hashtable<String, String> firstProps 
                   = new Hashtable<String, String>();

                 String firstOldProps = "";

                if (firstOldColIdx >= 0) {
                    firstOldProps = (inSpecs[0].getColumnSpec(firstOldColIdx)) .
                    		getProperties().getProperty("ct_fields");
                }
                if (firstOldProps != null)
                    firstProps.put("ct_fields", firstOldProps);

                final DataColumnProperties firstDcp = new DataColumnProperties
                (firstProps);
                dcsc.setProperties(firstDcp);
                
                // if the output is a Maestro file, retain information
                //             about the existence of XP information     
                
    			if (m_writeXPDesc) {
    				
    				final DataColumnSpecCreator ctXpCreator; 
    	        	ctXpCreator=dataColumnSpecCreators[0].lastElement();
    	        	DataColumnProperties ctXpProps;
    	        	ctXpProps=ctXpCreator.createSpec().getProperties();
    	        	
    	            HashMap <String, String> ctXpNewProps;
    	            ctXpNewProps = new HashMap <String,String>();
    	                                    
    	            ctXpNewProps.put("has_xp_info", "true");
    	                                                                             
    	            ctXpCreator.setProperties(ctXpProps.cloneAndOverwrite(
    	            		ctXpNewProps));                    
    	
    			}
                
    			
                //----------------------------------------------------------------------------

                
    			if (m_includeLog) {
                      
    				dataColumnSpecCreators[0].add(dcsc = new 
    						DataColumnSpecCreator
                            ("Log", TextFileCell.TYPE));
    				
                }
    			if (m_includeScor) {
                     
    				dataColumnSpecCreators[0].add(dcsc = new 
    						DataColumnSpecCreator
                            ("Score", TextFileCell.TYPE));
                }
    			
    			if (m_writeReport) {
                     
    				dataColumnSpecCreators[0].add(dcsc = new 
    						DataColumnSpecCreator
                            ("Report", TextFileCell.TYPE));
                }
    			                  
        
            //        output port(1):  Ligand  Spec ----------------
            
            int secondOldColIdx = -1;
            
            dataColumnSpecCreators[1].add(dcsc = new 
                  DataColumnSpecCreator
                  ("CT", DataType.getType(MaestroCell.class)));                
            
              final Hashtable<String, String> secondProps 
                  = new Hashtable<String, String>();
              String secondOldProps = "";
              if (secondOldColIdx >= 0) {
                  secondOldProps = (inSpecs[0].getColumnSpec(secondOldColIdx)) 
                     .getProperties().getProperty("ct_fields");
              }
              if (secondOldProps != null)
                  secondProps.put("ct_fields", secondOldProps);
              
              final DataColumnProperties secondDcp 
                  = new DataColumnProperties(secondProps);
              dcsc.setProperties(secondDcp);                              

      
            
            // output port(2): Ligand Score(s) Spec---------                
            


              int thirdOldColIdx = -1;
              
              dataColumnSpecCreators[2].add(dcsc = new 
                      DataColumnSpecCreator
                      ("CT", DataType.getType(MaestroCell.class)));                
                
                final Hashtable<String, String> thirdProps 
                    = new Hashtable<String, String>();
                String thirdOldProps = "";

                if (thirdOldColIdx >= 0) {
                    thirdOldProps = (inSpecs[0].getColumnSpec
                    		(thirdOldColIdx)) .
                    				getProperties().getProperty("ct_fields");
                }
                if (thirdOldProps != null)
                    thirdProps.put("ct_fields", thirdOldProps);
                
                final DataColumnProperties thirdDcp 
                    = new DataColumnProperties(thirdProps);
                dcsc.setProperties(thirdDcp);
                if (m_writeXPDesc){
                      
                	final DataColumnSpecCreator thirdXpCreator; 
        	        	thirdXpCreator=dataColumnSpecCreators[2].lastElement();
        	        	DataColumnProperties thirdXpProps;
        	        	thirdXpProps=thirdXpCreator.createSpec().getProperties();
        	        	HashMap <String, String> thirdXpNewProps;
        	            thirdXpNewProps = new HashMap <String,String>();
                                            
        	            thirdXpNewProps.put("has_xp_info", "true");
                                                      
        	            thirdXpCreator.setProperties(thirdXpProps. 
        	            		cloneAndOverwrite
        	           					(thirdXpNewProps));     
                }
                //----------------------------------------------------
                
        		if (m_onlyIncludeInput || m_replaceColumn) {
                    // take the new "CT" column out of the second port's list
                    DataColumnSpecCreator dcscTmp = 
                    	dataColumnSpecCreators[1].remove(0);
                    
                    // The ligand column's position in port 1's input. In replace mode the CT
                    // creator goes exactly there, so input columns Id and Ligand, with Ligand as
                    // the ligand column, give Id and CT.
                    int colPlaceTmp = -1;
                    if (m_columnName2 != null)
                        colPlaceTmp = inSpecs[1].findColumnIndex(m_columnName2);

                    for (int inDataVal = 0; 
                    	inDataVal < inSpecs[1].getNumColumns(); inDataVal++) {
                        String oldColumnName =
                        	inSpecs[1].getColumnSpec(inDataVal).getName();

                        if (!m_onlyIncludeInput && (inDataVal == colPlaceTmp)
                                ) {
                            // the new CT column takes the place of the ligand column
                            dataColumnSpecCreators[1].add(dcscTmp);
                        } else {
                            DataColumnSpecCreator tmpDCSP;
                            dataColumnSpecCreators[1].add(tmpDCSP = 
                            	new DataColumnSpecCreator
                            	(inSpecs[1].getColumnSpec(inDataVal)));

                            // append _input to the ligand column name to avoid 
                            // duplicate names
                            if (oldColumnName.equals(m_columnName2))
                                tmpDCSP.setName(oldColumnName + "_input");
                        }
                    }
                    // In include-only mode port 1 holds the input columns, and the docked CT
                    // column is appended after them.
                    if (m_onlyIncludeInput)
                        dataColumnSpecCreators[1].add(dcscTmp);
                }
        
            }


        //----------------------------------------------------------------------------   

        
        if (!invalidSettingsStrings.isEmpty()) {
        	// Joins the messages with " and ". Two failed checks give "Input needs to be correct
        	// type GlideGridValue, and Input needs to be correct type
        	// MaestroValue,org.knime.chem.types.SdfValue,".
        	invString = "";
        	Enumeration en = invalidSettingsStrings.elements();
        	while (en.hasMoreElements()) {
        		String iS = (String)en.nextElement();
        		if (en.hasMoreElements()) {        			
        			invString = invString+iS+" and ";
        		} else {
        			invString = invString+iS;
        		}          		    		
        	}         	
        	throw new InvalidSettingsException(invString);        
        } else {
            DataTableSpec[] dts = new DataTableSpec[3];
            for (int i = 0; i < 3; i++) {
                // A port whose list of creators is empty is left null in the returned array.
                if (dataColumnSpecCreators[i].size() > 0) {
                    DataColumnSpec[] allDataColumnSpecsForTable = 
                        new DataColumnSpec[dataColumnSpecCreators[i].size()];
                    int j = 0;
                    for (Enumeration en = 
                    	dataColumnSpecCreators[i].elements(); 
                    	en.hasMoreElements(); j++) {
                        dcsc = (DataColumnSpecCreator)en.nextElement();
                        allDataColumnSpecsForTable[j] = dcsc.createSpec();
                    }
                    dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
                }
            }
            return dts;
        }
        

      }	

  @Override
  protected void saveSettingsTo(final NodeSettingsWO settings) {
    // Writes every option under its CFG key, plus "hostname" and the plugin's Bundle-Version
    // header. loadValidatedSettingsFrom and validateSettings read the same keys, so a renamed key
    // breaks loading of nodes saved earlier.
    settings.addBoolean(CFG_USE_CONSTRAINTS, m_useConstraints);
    
    // save the Glide Constraints
    settings.addStringArray(CFG_GLIDE_CONSTRAINTS, m_glideConstraints);
    settings.addStringArray(CFG_GLIDE_CONSTRAINTS_CURRENT,
        m_glideConstraints_current);
    settings.addStringArray(CFG_GLIDE_CONSTRAINTS_TYPE,
        m_glideConstraints_type);
    settings.addStringArray(CFG_GLIDE_CONSTRAINTS_FEATURE,
        m_glideConstraints_feature);
    settings.addStringArray(CFG_GLIDE_CONSTRAINTS_DETAILS,
        m_glideConstraints_details);
    settings.addStringArray(CFG_GLIDE_CONSTRAINTS_GRIDS,
        m_glideConstraints_grids);
    settings.addStringArray(CFG_GLIDE_CONSTRAINTS_CURRENT_TYPE,
        m_glideConstraints_current_type);

    settings.addBooleanArray(CFG_GLIDE_CONSTRAINTS_BITS,
        m_glideConstraints_isSet);
    
    settings.addBooleanArray(CFG_GLIDE_CONSTRAINTS_ENABLED,
        m_glideConstraints_isEnabled);

    settings.addString(CFG_COLUMN_NAME_1, m_columnName1);
    settings.addString(CFG_COLUMN_NAME_2, m_columnName2);
    settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);
    settings.addBoolean(CFG_INCLUDE_SCOR, m_includeScor);
    settings.addBoolean(CFG_HTVS_MODE, m_htvsMode);
    settings.addBoolean(CFG_SP_MODE, m_spMode);
    settings.addBoolean(CFG_XP_MODE, m_xpMode);
    settings.addBoolean(CFG_DOCK_FLEXIBLY, m_dockFlexibly);
    settings.addBoolean(CFG_SAMPLE_RINGS, m_sampleRings);
    settings.addString(CFG_AMIDEOFF_KEY, m_amideOffKey);
    settings.addBoolean(CFG_DOCK_RIGIDLY, m_dockRigidly);
    settings.addBoolean(CFG_REFINE, m_minInPlace);
    settings.addBoolean(CFG_SCORE_IN_PLACE, m_scoreInPlace);
    settings.addBoolean(CFG_WRITE_XP_DESC, m_writeXPDesc);
    settings.addString("hostname", m_hostname);
    settings.addString(CFG_KEEP_POSES, m_keepPoses);
    settings.addString(CFG_SCORING_CUTOFF, m_scoringCutoff);
    settings.addString(CFG_KEEP_BEST, m_keepBest);
    settings.addString(CFG_DIELECTRIC, m_dielectric);
    settings.addString(CFG_MAX_ITERATIONS, m_maxIterations);
    settings.addString(CFG_MAX_ATOMS, m_maxAtoms);
    settings.addBoolean(CFG_USE_INPUT_PARTIAL_CHARGES, m_useInputPartialCharges);

    settings.addString(CFG_MAX_ROT_BONDS, m_maxRotBonds);

    settings.addString(CFG_LVDW, m_lvdw);
    settings.addString(CFG_LIG_CCUT, m_ligCCut);
    settings.addString(CFG_CV_CUTOFF, m_cvCutoff);
    settings.addString(CFG_POSE_RMSD, m_poseRMSD);
    settings.addString(CFG_POSE_DISPLACEMENT, m_poseDisplacement);
    settings.addString(CFG_NREPORT, m_nreport);
    settings.addString(CFG_POSE_PER_LIGAND, m_posePerLigand);
    settings.addBoolean(CFG_POST_DOCK, m_postDock);
    settings.addBoolean(CFG_WRITE_REPORT, m_writeReport);
    settings.addString(CFG_POSTDOCK_NPOSE, m_postdockNpose);
    settings.addBoolean(CFG_WRITE_RES_INTERACTION, m_writeResInteraction);
    settings.addString(CFG_RADIUS_RES_INTERACTION, m_radiusResInteraction);
    settings.addString( CFG_NJOBS, m_njobs );
    settings.addBoolean( CFG_NJOBS_HAS_BEEN_SET, m_njobsHasBeenSet );
    settings.addBoolean(CFG_MATCH_ALL, m_matchAll);
    settings.addBoolean(CFG_MATCH_AT_LEAST, m_matchAtLeast);
    settings.addString(CFG_MATCH_AT_LEAST_VALUE, m_matchAtLeastValue);
    settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
    settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
    settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
    settings.addBoolean(CFG_MATCH_INPUT, m_matchInput);
    settings.addBoolean(CFG_NOT_MATCH_INPUT, m_notMatchInput);
    settings.addBoolean(CFG_FORCE, m_force);
    settings.addBoolean(CFG_EPIK_STATE_PENALTIES, m_epikStatePenalties);
    // Stored only so that loading can log whether the node was saved by a different plugin
    // version.
    settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

  }

  @Override
  protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
      throws InvalidSettingsException {
    String loadedVersionString = "";
    try {
    	// The version key is optional; when it is missing or empty, loading only logs a message.
    	loadedVersionString = settings.getString("draralin_plugin_version");
    } catch (Exception e) {
  	}
    try {
    	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
    	if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {//the node was saved without a plugin version
    		logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
    	} else if (!currentVersionString.equals(loadedVersionString)) {//the node was saved by another plugin version
    		logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
    	}//else the node was saved in the same plugin version, so there is nothing to report
    } catch (Exception e) {
    }
    
    // load the Glide Constraints
    try {
      // All the constraint keys share one try. When one is missing, the arrays before it have
      // already been replaced and the rest keep their old values; for example, a missing
      // glide_constraints_enabled key leaves m_glideConstraints_isEnabled as it was.
      m_useConstraints = settings.getBoolean(CFG_USE_CONSTRAINTS);
      m_glideConstraints = settings.getStringArray(CFG_GLIDE_CONSTRAINTS);
      m_glideConstraints_current = settings
          .getStringArray(CFG_GLIDE_CONSTRAINTS_CURRENT);
      m_glideConstraints_type = settings
          .getStringArray(CFG_GLIDE_CONSTRAINTS_TYPE);
      m_glideConstraints_feature = settings
          .getStringArray(CFG_GLIDE_CONSTRAINTS_FEATURE);
      m_glideConstraints_details = settings
          .getStringArray(CFG_GLIDE_CONSTRAINTS_DETAILS);
      m_glideConstraints_grids = settings
          .getStringArray(CFG_GLIDE_CONSTRAINTS_GRIDS);
      m_glideConstraints_current_type = settings
          .getStringArray(CFG_GLIDE_CONSTRAINTS_CURRENT_TYPE);
      
      m_glideConstraints_isSet = settings.getBooleanArray(CFG_GLIDE_CONSTRAINTS_BITS);
      m_glideConstraints_isEnabled = settings.getBooleanArray(CFG_GLIDE_CONSTRAINTS_ENABLED);
    } catch (InvalidSettingsException e) {
    }
    try {
    	m_columnName1 = settings.getString(CFG_COLUMN_NAME_1);
    } catch (Exception e) {
    }
    try {
      m_columnName2 = settings.getString(CFG_COLUMN_NAME_2);
    } catch (Exception e) {
    }

    // Keys read outside a try are required. A missing one makes this method throw
    // InvalidSettingsException partway, after the earlier fields have already changed.
    m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
    m_includeScor = settings.getBoolean(CFG_INCLUDE_SCOR);
    m_htvsMode = settings.getBoolean(CFG_HTVS_MODE);
    m_spMode = settings.getBoolean(CFG_SP_MODE);
    m_xpMode = settings.getBoolean(CFG_XP_MODE);
    m_dockFlexibly = settings.getBoolean(CFG_DOCK_FLEXIBLY);
    m_sampleRings = settings.getBoolean(CFG_SAMPLE_RINGS);
    m_amideOffKey = settings.getString(CFG_AMIDEOFF_KEY);
    m_dockRigidly = settings.getBoolean(CFG_DOCK_RIGIDLY);
    m_minInPlace = settings.getBoolean(CFG_REFINE);
    m_scoreInPlace = settings.getBoolean(CFG_SCORE_IN_PLACE);
    try {
      m_writeXPDesc = settings.getBoolean(CFG_WRITE_XP_DESC);
    } catch (InvalidSettingsException e) {
    }
    m_hostname = settings.getString("hostname");
    try {
    	// A host string that fails the check is kept as loaded, and only a warning is logged.
    	m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
	} catch (Exception hex) {
		logger.warn(hex.getMessage());
	}
    m_keepPoses = settings.getString(CFG_KEEP_POSES);
    m_scoringCutoff = settings.getString(CFG_SCORING_CUTOFF);
    m_keepBest = settings.getString(CFG_KEEP_BEST);
    m_dielectric = settings.getString(CFG_DIELECTRIC);
    m_maxIterations = settings.getString(CFG_MAX_ITERATIONS);
    m_maxAtoms = settings.getString(CFG_MAX_ATOMS);
    m_useInputPartialCharges = settings.getBoolean(CFG_USE_INPUT_PARTIAL_CHARGES);
    m_maxRotBonds = settings.getString(CFG_MAX_ROT_BONDS);
    m_lvdw = settings.getString(CFG_LVDW);
    m_ligCCut = settings.getString(CFG_LIG_CCUT);
    m_cvCutoff = settings.getString(CFG_CV_CUTOFF);
    
	m_poseRMSD = settings.getString(CFG_POSE_RMSD);
	m_poseDisplacement = settings.getString(CFG_POSE_DISPLACEMENT);
    m_nreport = settings.getString(CFG_NREPORT);
    m_posePerLigand = settings.getString(CFG_POSE_PER_LIGAND);
    m_postDock = settings.getBoolean(CFG_POST_DOCK);
    
    try {
      m_writeReport = settings.getBoolean(CFG_WRITE_REPORT);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_postdockNpose = settings.getString(CFG_POSTDOCK_NPOSE);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_writeResInteraction = settings.getBoolean(CFG_WRITE_RES_INTERACTION);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_radiusResInteraction = settings.getString(CFG_RADIUS_RES_INTERACTION);
    } catch( InvalidSettingsException e ){}
    // Required, like the flag after it. An empty value is filled from the host string when execute
    // runs.
    m_njobs = settings.getString( CFG_NJOBS );
    
    m_njobsHasBeenSet = settings.getBoolean(CFG_NJOBS_HAS_BEEN_SET);
    
    try {
      m_matchAll = settings.getBoolean(CFG_MATCH_ALL);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_matchAtLeast = settings.getBoolean(CFG_MATCH_AT_LEAST);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_matchAtLeastValue = settings.getString(CFG_MATCH_AT_LEAST_VALUE);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_matchInput = settings.getBoolean(CFG_MATCH_INPUT);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_notMatchInput = settings.getBoolean(CFG_NOT_MATCH_INPUT);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_force = settings.getBoolean(CFG_FORCE);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_epikStatePenalties = settings.getBoolean(CFG_EPIK_STATE_PENALTIES);
    } catch (InvalidSettingsException e) {
    }

    // the node has no views, so the loop reads no view texts
    try {
      for (int i = 0; i < 0; ++i) {
        viewText[i] = settings.getString("view_" + i);
        beforeViewText[i] = settings.getString("bview_" + i);
        afterViewText[i] = settings.getString("aview_" + i);
        viewTextIsHTML[i] = settings.getBoolean("hview_" + i);
      }
      // A missing status key skips the rest of this block, and the remaining flags keep their
      // values.
      m_status = settings.getString("status_setting");
      m_isRunning = settings.getBoolean("isrunning_setting");
      m_isCanceled = settings.getBoolean("iscanceled_setting");
      m_isComplete = settings.getBoolean("iscomplete_setting");
      m_isError = settings.getBoolean("iserror_setting");
    } catch (InvalidSettingsException e) {
    }
  }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

        // Reads every required key once, so a missing one throws before loadValidatedSettingsFrom
        // changes any field. Optional keys are read inside try blocks, and their absence is
        // ignored.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } 
        catch(Exception e) {
            //the version key is optional
        }

        try {
            // get the current plugin version information
            DraralinUIPlugin draralinUIPlugin = DraralinUIPlugin.getDefault();
            Bundle bundle =  draralinUIPlugin.getBundle();
            Dictionary<?, ?> headerMap = bundle.getHeaders();
            String currentVersionString = (String)headerMap.get("Bundle-Version");

            // if this node has no saved version information
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {                
                logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
            }
            // if this node was created with a different version of our plugin
            else if (!currentVersionString.equals(loadedVersionString)) {
                logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
            }
        }
        catch (Exception e) {
            // if this is a failure just assume nothing
        }

        try {
            settings.getBoolean(CFG_USE_CONSTRAINTS);
            settings.getStringArray(CFG_GLIDE_CONSTRAINTS);
            settings.getStringArray(CFG_GLIDE_CONSTRAINTS_CURRENT);
            settings.getStringArray(CFG_GLIDE_CONSTRAINTS_TYPE);
            settings.getStringArray(CFG_GLIDE_CONSTRAINTS_FEATURE);
            settings.getStringArray(CFG_GLIDE_CONSTRAINTS_DETAILS);
            settings.getStringArray(CFG_GLIDE_CONSTRAINTS_GRIDS);
            settings.getStringArray(CFG_GLIDE_CONSTRAINTS_CURRENT_TYPE);
            settings.getBooleanArray(CFG_GLIDE_CONSTRAINTS_BITS);
        }
        catch(InvalidSettingsException e) {
            //optional settings
        }

        try {
            settings.getString(CFG_COLUMN_NAME_1);
        }
        catch(Exception e) {
            //optional setting
        }
        try {
            settings.getString(CFG_COLUMN_NAME_2);
        }
        catch(Exception e) {
            //optional setting
        }       
        // These reads have no try, so the same keys are required here as in
        // loadValidatedSettingsFrom. The values read are discarded.
        settings.getBoolean(CFG_INCLUDE_LOG);
        settings.getBoolean(CFG_INCLUDE_SCOR);
        settings.getBoolean(CFG_HTVS_MODE);
        settings.getBoolean(CFG_SP_MODE);
        settings.getBoolean(CFG_XP_MODE);
        settings.getBoolean(CFG_DOCK_FLEXIBLY);
        settings.getBoolean(CFG_SAMPLE_RINGS);
        settings.getString(CFG_AMIDEOFF_KEY);
        settings.getBoolean(CFG_DOCK_RIGIDLY);
        settings.getBoolean(CFG_REFINE);
        settings.getBoolean(CFG_SCORE_IN_PLACE); 
        try {                   
            settings.getBoolean(CFG_WRITE_XP_DESC);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        settings.getString("hostname");
        settings.getString(CFG_KEEP_POSES);
        settings.getString(CFG_SCORING_CUTOFF);
        settings.getString(CFG_KEEP_BEST);
        settings.getString(CFG_DIELECTRIC);
        settings.getString(CFG_MAX_ITERATIONS);
        settings.getString(CFG_MAX_ATOMS);
        settings.getBoolean(CFG_USE_INPUT_PARTIAL_CHARGES);
        settings.getString(CFG_MAX_ROT_BONDS);
        settings.getString(CFG_LVDW);
        settings.getString(CFG_LIG_CCUT);
        settings.getString(CFG_CV_CUTOFF);
        settings.getString(CFG_POSE_RMSD);
        settings.getString(CFG_POSE_DISPLACEMENT);
        settings.getString(CFG_NREPORT);
        settings.getString(CFG_POSE_PER_LIGAND);
        settings.getBoolean(CFG_POST_DOCK);
        try {
            settings.getString(CFG_POSTDOCK_NPOSE);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_WRITE_RES_INTERACTION);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getString(CFG_RADIUS_RES_INTERACTION);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }

        settings.getString(CFG_NJOBS);
        settings.getBoolean(CFG_NJOBS_HAS_BEEN_SET);
        try {
            settings.getBoolean(CFG_MATCH_ALL);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_MATCH_AT_LEAST);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getString(CFG_MATCH_AT_LEAST_VALUE);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_OUTPUT_INCLUDE);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_OUTPUT_UPDATE);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_OUTPUT_NOTHING);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_MATCH_INPUT);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_FORCE);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_EPIK_STATE_PENALTIES);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec)
    throws IOException, CanceledExecutionException {

        // Restores the five status values from internalData.xml in the node's internal directory;
        // when that file is absent nothing changes. A missing key comes out as an IOException
        // whose cause is the InvalidSettingsException.
        try {
            // Read in the internals data HTML/status, etc.
            File f = new File(nodeInternDir, "internalData.xml");
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                NodeSettingsRO config = NodeSettings.loadFromXML(fis);
                fis.close();

                m_status = config.getString("status_setting");
                m_isRunning = config.getBoolean("isrunning_setting");
                m_isCanceled = config.getBoolean("iscanceled_setting");
                m_isComplete = config.getBoolean("iscomplete_setting");
                m_isError = config.getBoolean("iserror_setting");

                // this node has no views
                for (int viewNum = 0; viewNum < 0; viewNum++) {
                    try {
                        Config subConfig = config.getConfig("view_" + viewNum);
                        viewText[viewNum] = subConfig.getString("view");
                        beforeViewText[viewNum] = subConfig.getString("bview");
                        afterViewText[viewNum] = subConfig.getString("aview");
                        viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
                    }
                    catch(Exception e) {
                        continue;
                    }
                }
                NodeSettingsRO ro = config;
            }
        }
        catch (InvalidSettingsException e) {
            // wrap it again in an IO exception (and chain it)
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec)
    throws IOException, CanceledExecutionException {

        // Write out the internals data HTML/status, etc.
        Config config = new NodeSettings("GlideLigandMultiDocking_internal");
        // Writes the five status values under the config name GlideLigandMultiDocking_internal.
        // These are the keys that loadInternals reads back from internalData.xml.
        config.addString("status_setting", this.m_status);
        config.addBoolean("isrunning_setting", this.m_isRunning);
        config.addBoolean("iscanceled_setting", this.m_isCanceled);
        config.addBoolean("iscomplete_setting", this.m_isComplete);  
        config.addBoolean("iserror_setting", this.m_isError);

        // this node has no views
        for (int viewNum = 0; viewNum < 0; viewNum++) {
            Config subConfig = config.addConfig("view_" + viewNum);

            if (viewText[viewNum] != null) {
                // strip form feeds before saving
                viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
                subConfig.addString("view", viewText[viewNum]);
            }
            else {
                subConfig.addString("view", "");
            }

            subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

            if (beforeViewText[viewNum] != null) {
                subConfig.addString("bview", beforeViewText[viewNum]);
            }
            else {
                subConfig.addString("bview", "");
            }

            if (afterViewText[viewNum] != null) {
                subConfig.addString("aview", afterViewText[viewNum]);
            }
            else {
                subConfig.addString("aview", "");
            }
        }

        Config settings = config;
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);        
        // FileOutputStream replaces any earlier internalData.xml, so only the latest state is
        // kept.
        config.saveToXML(fos);
    }

}
