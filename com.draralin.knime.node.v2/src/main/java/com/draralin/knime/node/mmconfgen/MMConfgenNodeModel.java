/*
 * Runs a conformer search for each structure in one input column through external command-line
 * scripts, then turns the generated output files into a KNIME table. configure works out the
 * output columns from the chosen MaestroValue column and the three output-mode flags. execute maps
 * the dialog choices to command-line options and writes input files, a job-list file and a
 * job-files list into the temporary directory. It starts a worker thread that launches the runner
 * process and a second thread that feeds the views, then joins the worker and reads the output
 * files back into rows. The job name chosen at the start of execute is the prefix of every
 * temporary and output file. Settings round-trip through the same CFG_ keys, and the status flags
 * round-trip through internalData.xml.
 */
package com.draralin.knime.node.mmconfgen;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.FFLDUtils;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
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
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.IntCell;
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
import org.knime.core.node.workflow.FlowVariable;

/**
 * Node model with one input port and one output port, set by super(1, 1). Every dialog choice is
 * held as a field and passed to the backend as command-line text. The status fields m_isRunning,
 * m_isCanceled, m_isComplete, m_isError and m_status are what notifyViews reports.
 */
public class MMConfgenNodeModel extends SchroNodeModel {
	/**
	 * Points at this model, and is set at the end of the constructor. Code inside the anonymous
	 * Thread subclasses passes thisObj rather than this, because there this would be the thread
	 * and not the model.
	 */
	MMConfgenNodeModel thisObj = null;
	/**
	 * Node name passed to NodeUtils.parseCmdForFlowVariables when the command line is expanded
	 * with flow variables.
	 */
	static  String nodeName = "MMConfgen";
	
	/**
	 * Time stamp used only to prefix the logged runner command line. It formats the current time
	 * with the pattern hour:minute:second then month.day.year. If building or using that formatter
	 * throws, it falls back to the locale's default format, with a short date and a long time.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format((Calendar.getInstance().getTime()));
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.LONG).format((Calendar.getInstance().getTime()));
		}
	}
	
	/**
	 * One-element holder for a process, passed by reference to the MAEFileUtils view helpers.
	 * execute resets it to null at the start of every run.
	 */
	Process[] procs = new Process[1];

	/**
	 * One-element boolean arrays act as mutable flags, so the MAEFileUtils helpers can read and
	 * write them through the array reference.
	 */
	boolean useWinRun[] = new boolean[1];

	
	boolean useWinSh[] = new boolean[1];

	
	boolean useWinNothing[] = new boolean[1];
	
	/**
	 * Tells the view helpers whether a view reads from the executable's stream. The constructor
	 * sets it to false.
	 */
	boolean executableHasViewThatReadsFromStream[] = new boolean[1]; 
	
	/**
	 * All of these per-view arrays are zero length, so this node has no file or stream views.
	 * Every helper call that receives them iterates over nothing, and the view loops elsewhere in
	 * this class never run.
	 */
	int viewStreamFromExec[] = new int[0];
	int addToViewStreamFromExec[] = new int[0];
	int viewStream[] = new int[0];
	int addToViewStream[] = new int[0];
	int addToViewStreamViewNumber[] = new int[0];
	boolean viewIsStream[] = new boolean[0];
	boolean addToViewIsStream[] = new boolean[0];
	File viewFiles[] = new File[0];
	File addToViewFiles[] = new File[0];
	
	/**
	 * Delegates clearing one process's view streams to MAEFileUtils.clearProc. The views are
	 * refreshed only when the helper reports that something changed, which avoids a notify on
	 * every call.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(
				viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec,
				viewStream,  viewText, addToViewStream,
				addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, execISout, execISerr,
				logger, procNum);
		if (shouldNotify) {
			notifyViews(this);
		}
	}

	/**
	 * Hands every view and stream holder to MAEFileUtils.reloadProc so the helper can rebuild the
	 * view state for process procNum. Nothing is notified here.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec,
				viewStream,  addToViewStream,
				addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles,
				addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr,

				procs,
				procNum);
	}

	/**
	 * Settings key for the flag saying the last run produced rows with missing cells. The flag is
	 * saved so that the warning can be shown again after a workflow is loaded.
	 */
	static String CFG_HAS_ERRORS = "has_errors";
	boolean m_hasErrors;

	/**
	 * Older way to ask for the input columns. When no output mode is selected, configure and
	 * execute turn this flag into include mode and clear it.
	 */
	static String CFG_INCLUDE_INPUT = "include_input";
	boolean m_includeInput;
	
	/**
	 * When true and high throughput is off, each row also gets a Log column read from that row's
	 * log file.
	 */
	static String CFG_INCLUDE_LOG = "include_log";
	boolean m_includeLog;

	/**
	 * Name of the input column whose structures are searched. configure resets it to the first
	 * MaestroValue-compatible column when it is empty or is not in the input spec.
	 */
	static String CFG_COLUMN_NAME = "column_name";
	String m_columnName;
	String m_fn_columnName; //file name of the input file created for the column
	/**
	 * Chooses between the two run strategies. True writes the whole column into one input file and
	 * runs a single job. False writes one input file per row and lists every row in the job-files
	 * list.
	 */
	static String CFG_HIGH_THROUGHPUT = "high_throughput";
	boolean m_highThroughput;

	static String CFG_FORCE_FIELD = "force_field";
	/**
	 * Force fields accepted for this node. loadValidatedSettingsFrom checks the stored force field
	 * against this list through FFLDUtils.validateFFLD.
	 */
	static final List<String> m_allowedFFLDs = FFLDUtils.getFFLDs(FFLDUtils.FFLDNode.MM_CONFGEN);
	String m_forceField;

	static String CFG_SOLVENT = "solvent";
	String m_solvent;
	
	//"Constant dielectric", "Distance-dependent", "Force field defined"
	static String CFG_ELECTROSTATICS = "electrostatics";
	/**
	 * Mapped in execute to the --electrostatics value: Constant dielectric becomes constant,
	 * Distance-dependent becomes distance, and Force field defined becomes forcefield. Any other
	 * text leaves the option empty.
	 */
	String m_electrostatics;

	static String CFG_DIELECTRIC_CONSTANT = "dielectric_constant";
	/**
	 * The numeric settings are kept as strings and joined onto the command line unparsed. Whatever
	 * text is stored, such as 4.0, reaches the backend exactly as written.
	 */
	public String m_dielectricConstant;
	
	static String CFG_CHARGE_TYPE = "charge_type";
	/**
	 * Only the exact text Structure File turns --CHGF on. A null or any other value, including the
	 * default Force field, sends false.
	 */
	String m_chargeType;
		
	static String CFG_CUTOFF_TYPE = "cutoff_type";
	/**
	 * Normal, Extended and None map to normal, extended and none. Only User-defined maps to user,
	 * and only that choice adds the --EXNB-vdw and --EXNB-coulomb options built from the two
	 * cutoff fields below.
	 */
	String m_cutoffType;
	
	static String CFG_VAN_DER_WAALS = "van_der_waals";
	public String m_vanDerWaals;
	
	static String CFG_ELECTRO_CUTOFF = "electrostatic_cutoff";
	public String m_electroCutoff;
	
	static String CFG_SUPPRESS_HB_ELECTRO = "suppress_hb_electrostatics";
	boolean m_suppressHBElectro;
		
	static String CFG_METHOD_TYPE = "method_type";
	/**
	 * Passed verbatim as --minimization-algorithm; the default is TNCG.
	 */
	String m_methodType;
	
	static String CFG_NUM_PRE_MIN_STEPS = "num_pre_min_steps";
	public String m_numPreMinSteps;

	static String CFG_NUM_POST_MIN_STEPS = "num_post_min_steps";
	public String m_numPostMinSteps;

	static String CFG_CONVERGE_ON = "convergence_type";
	/**
	 * Lower-cased before use, so the default Gradient is sent as
	 * --minimization-convergence-type=gradient.
	 */
	String m_convergeOn;
	
	static String CFG_CONVERGENCE_THRESHOLD = "convergence_threshold";
	public String m_convThreshold;
	
	
	static String CFG_MAX_NUM_SEARCH_MOVES = "max_num_search_moves";
	public String m_maxNumSearchMoves;
	
	static String CFG_USE_STEPS_ROT_BOND = "use_steps_rot_bond";
	/**
	 * When false, --AUOP-steps is sent as 0 whatever m_stepsRotBond holds.
	 */
	boolean m_useStepsRotBond;

	static String CFG_STEPS_ROT_BOND = "steps_rot_bond";
	public String m_stepsRotBond;
	
	static String CFG_SHOULD_SAVE_AT_MOST_CONF = "should_save_at_most_conf";
	/**
	 * Only when this is true does --max-conformers with m_maxNumConformers go on the command line.
	 * Otherwise only a space is appended.
	 */
	boolean m_saveAtMostConf;

	static String CFG_MAX_NUM_CONFORMERS = "max_conformers";
	public String m_maxNumConformers;
	
	static String CFG_DISTINGUISH_MIRROR = "distinguish_mirror";
	boolean m_distinguishMirror;
	
	static String CFG_SEARCH_MODE_RAPID = "search_mode_rapid";
	/**
	 * The rapid and thorough flags are checked separately, and each adds its own
	 * --cgen-search-mode option. If both are true, both options appear, with rapid first.
	 */
	boolean m_searchModeR;

	static String CFG_SEARCH_MODE_THOROUGH = "search_mode_thorough";
	boolean m_searchModeT;
	
	static String CFG_SEARCH_MODE = "search_mode";
	String m_searchMode;

	static String CFG_AMIDE_TREATMENT = "amide_treatment";
	/**
	 * Dialog text mapped to the --cgen-amide-treatment value: vary, retain or trans. Text that
	 * matches none of the three sends an empty value.
	 */
	String m_amideTreatment;

	static String CFG_SAMPLE_RINGS = "sample_rings";
	boolean m_sampleRings;

	static String CFG_MAX_RING_CONF = "max_ring_conf";
	public String m_maxRingConf;

	static String CFG_ENERGY_WINDOW = "energy_window";
	public String m_energyWindow;

	static String CFG_COMPARE_CONFORMERS_TYPE = "compare_conformers_type";
	/**
	 * Chooses the --cgen-conformer-comparison value. Heavy atoms adds --DCRC. Heavy atoms plus
	 * polar hydrogens adds both --DCRC and --MTADPH. None adds neither.
	 */
	String m_compareConformersType;
	
	static String CFG_DIST_CUTOFF = "dist_cutoff";
	public String m_distCutoff;

	static String CFG_MAX_TORSION_ANGLE = "max_torsion_angle";
	public String m_maxTorsionAngle;
	
	static String CFG_JOB_NAME = "jobname";
	/**
	 * Overwritten at the start of every execute with a random name. The saved value is therefore
	 * only the name of the last run.
	 */
	public String m_jobname;
	
	static String CFG_OUTPUT_INCLUDE = "output_include";
	/**
	 * Include mode puts every input column first, renamed with an _input suffix, ahead of the new
	 * columns.
	 */
	boolean m_outputInclude;
	
	static String CFG_OUTPUT_UPDATE = "output_update";
	/**
	 * Update mode puts the new columns where the selected input column was and copies the other
	 * input columns around them.
	 */
	boolean m_outputUpdate;
	
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	/**
	 * Third output mode. When it is the only flag set, neither the include nor the update column
	 * layout is applied, so only the new columns are output.
	 */
	boolean m_outputJustOutput;

	// The logger instance
	public static NodeLogger logger = NodeLogger.getLogger(MMConfgenNodeModel.class);

	/**
	 * Per-view arrays read by the view helpers and by the error logging. All are created with
	 * length zero in the constructor.
	 */
	public boolean viewShouldLogOnError[];
	public boolean viewTextIsHTML[];
	public String beforeViewText[];
	public String viewText[];
	public String afterViewText[];
	/**
	 * Time stamp set at the very end of a successful execute. It stays 0 until the first run
	 * completes.
	 */
	public long m_endOfExecutionTime = 0;
	public InputStream viewFilesIS[];
	public InputStream viewFilesIS2[];
	public InputStream addToViewFilesIS[];
	public InputStream addToViewFilesIS2[];
	
	Thread m_thread[];
	
	/**
	 * One-element holders for the runner's standard output and standard error streams. They are
	 * filled by the view helpers and closed by closeAllViewInputStreams when the run ends.
	 */
	public InputStream execISout[]; // get STDOUT of execution
	public InputStream execISerr[]; // get STDERR of execution	
	
	/**
	 * One-element holder the worker thread fills with its runner process when it finishes. It is
	 * passed to the view-updating thread.
	 */
	public Process[] m_procArr;
	/**
	 * Constructor for the node model.
	 */
	protected MMConfgenNodeModel() {
		// One input table and one output table.
		super(1, 1);
		useWinSh[0] = false;
		useWinNothing[0] = false;
		executableHasViewThatReadsFromStream[0] = false;
		viewStreamFromExec = new int[0];
		addToViewStreamFromExec = new int[0];
		viewStream = new int[0];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[0];
		addToViewIsStream = new boolean[0];
		viewFiles = new File[0];
		addToViewFiles = new File[0];
		m_hasErrors = false;
		m_includeInput = false; // default: do not include input in the output
		m_includeLog = false; // default: do not include the log in the output

		m_columnName = "";
		m_fn_columnName = "";
		// Default is one combined job for the whole table rather than one job per row.
		m_highThroughput = true; // default to high throughput    
		
		// Default force field as FFLDUtils reports it. Older settings without a valid value are
		// checked against m_allowedFFLDs on load.
		m_forceField = FFLDUtils.getDefault();
		m_solvent = "None";
		//"Constant dielectric", "Distance-dependent", "Force field defined"
		m_electrostatics = "Distance-dependent";
		m_dielectricConstant = "4.0";
		m_chargeType = "Force field"; //"Structure File"		
		m_cutoffType = "Normal"; //Extended; //None; // "User-defined"
		m_vanDerWaals = "7.0";  // van der Waals cutoff used with user-defined cutoffs
		m_electroCutoff = "12.0";  // electrostatics cutoff used with user-defined cutoffs

		m_suppressHBElectro = true;
		
		m_methodType = "TNCG";
		
		// Pre- and post-minimization step counts go onto the command line unchanged as
		// --minimization-steps and --cgen-post-minimization-steps.
		m_numPreMinSteps = "100";  // number of minimization steps before conformation searching
		m_numPostMinSteps = "0";  // number of minimization steps after conformation searching
		
		m_convergeOn = "Gradient";
		m_convThreshold = "0.0500"; // convergence threshold
		
		m_maxNumSearchMoves = "100";  // number of conformation search moves		
		m_useStepsRotBond = true; // use Steps per Rotatable Bond for conformation search moves	
		m_stepsRotBond = "5";  // number of Steps per Rotatable Bond

		m_saveAtMostConf = false;
		m_maxNumConformers = "1000";  // number of maximum conformations to generate
		
		m_distinguishMirror = true;  // Distinguish Mirror Images
		m_searchModeR = true;
		m_searchModeT = false;
		m_searchMode = "";
		
		m_amideTreatment = "Vary amide bond conformation"; //"Retain original amide bond conformation", "Set amide bond conformation to trans"  
		
		m_sampleRings = true; // Sample rings during conformer search
		m_maxRingConf = "16";  // Default ring conformations
		// Sent verbatim as --energy-window.
		m_energyWindow = "104.6";

		m_compareConformersType = "Heavy atoms plus polar hydrogens"; // "Heavy atoms", "None"
		m_distCutoff = "1.50";  // Default distance cutoff
		m_maxTorsionAngle = "60.0";  // Default max torsion angle
		
		// Left empty because execute always builds a fresh name before any file is written.
		m_jobname = ""; // jobname is generated at execution
		
		m_outputInclude = false; // default: not include the column in the output
		m_outputUpdate = true; // default: update the column in the output
		m_outputJustOutput = false;
		
		viewShouldLogOnError = new boolean[0];
		viewTextIsHTML = new boolean[0];
		beforeViewText = new String[0];
		viewText = new String[0];
		afterViewText = new String[0];
		m_endOfExecutionTime = 0;

		viewFilesIS = new InputStream[0];
		viewFilesIS2 = new InputStream[0];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];

		for (int i = 0;i<0;i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}

		// Holders for the runner's output streams. They start empty so a view opened before the
		// first run finds nothing to read.
		execISout = new InputStream[1]; // get STDOUT of execution
		execISout[0] = null;
		execISerr = new InputStream[1]; // get STDERR of execution
		execISerr[0] = null;

		// Holder for the view-updating thread. execute sets it while the worker runs and sets it
		// back to null once the worker has been joined.
		m_thread = new Thread[1];
		m_thread[0] = null;
		m_procArr = new Process[1];
		m_procArr[0] = null;
		// Must run last so that the worker and view threads can reach the model through thisObj.
		thisObj = this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		// Map passed to writeTypeToFileFromColumn when the combined input file is written.
		HashMap smilesColToMolCol[] = new HashMap[1];
		for (int i = 0; i < 1; i++) {
			smilesColToMolCol[i] = new HashMap();
		}
		final String newline = MAEFileUtils.newline;

		allJobIdsToWaitFor.removeAllElements();
		File newFile = null;
        // Every temporary file and reader is recorded here, so each exit path (cancel, worker
        // error, missing output, normal end) can close the readers and delete the files.
        final Vector<File> allTempFiles = new Vector<File>();
        final Vector<Reader> allTempReaders = new Vector<Reader>();
        
		// get preferences
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}
		// Every input, job-list and output file lives in this preference directory. A missing
		// directory fails the run at once, before the runner is started.
		String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		final File tmpDirF = new File(tmpDirStrF);
		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

	    {
	    	// Clears the process holder left over from a previous run so that the view helpers do
	    	// not read a finished process.
	    	for (int procsIndex = 0; procsIndex < 1; procsIndex++) {
	    		procs[procsIndex] = null;
	    	}
	    	for (int viewNumber = 0; viewNumber < 0; viewNumber++) {
	    		beforeViewText[viewNumber] = "";
	    		viewText[viewNumber] = "";
	    		afterViewText[viewNumber] = "";
	    		viewTextIsHTML[viewNumber] = false;
	    	}
	    }

	    final String draralinVar;
	    {
	    	// An unset environment variable fails the run. The status is set to Error and the
	    	// views are notified before the exception is thrown, so an open view shows the
	    	// failure.
	    	String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
	    	if (draralinVarTMP == null) {
	    		FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
	    		m_isComplete = false;
	    		m_isCanceled = false;
	    		m_isRunning = false;
	    		m_isError = true;
	    		m_status = "Error";
	    		notifyViews(this); // notify the view
				throw e;
			}
	    	// A separator is appended so that run can be concatenated directly when the Unix
	    	// runner command is built.
	    	draralinVar = draralinVarTMP+MAEFileUtils.separator;
	    }
	    // The same normalization as in configure. If no output mode is set, a true include-input
	    // flag becomes include mode; otherwise update mode is switched on. This guarantees at
	    // least one output layout.
	    if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
	    	if (m_includeInput) {
	    		m_includeInput = false;
	    		m_outputInclude = true;
	    	} else {
	    		m_outputUpdate = true;
	    	}
	    }
	    // Random job name, for example nextInt 12345 or -12345 gives mmconfgen_job_12345. Math.abs
	    // of Integer.MIN_VALUE stays negative, so that single value gives a name with a minus
	    // sign.
	    m_jobname = "mmconfgen_job_"+Math.abs((new Random()).nextInt());
	    boolean addDistCutoff = false;
	    boolean addMaxTorsionAngle = false;
	    String compareConformersTypeStr = "";
	    // Translates the comparison choice and decides which extra cutoff options are sent.
	    // Unmatched text leaves an empty comparison value and adds neither --DCRC nor --MTADPH.
	    if ( m_compareConformersType.equals("None") ) {compareConformersTypeStr = "none"; }
	    else if ( m_compareConformersType.equals("Heavy atoms") ) { compareConformersTypeStr = "heavy-atoms"; addDistCutoff = true; } 
	    else if ( m_compareConformersType.equals("Heavy atoms plus polar hydrogens") ) { compareConformersTypeStr = "heavy-atoms-and-polar-hydrogens"; addDistCutoff = true; addMaxTorsionAngle = true; }
	    // Final copies are needed because the anonymous worker thread can capture only final local
	    // variables.
	    final boolean m_addDistCutoff = addDistCutoff;
	    final boolean m_addMaxTorsionAngle = addMaxTorsionAngle;
	    final String m_compareConformersTypeStr = compareConformersTypeStr;
	    
	    String amideTreatmentStr = "";
	    if ( m_amideTreatment.equals("Vary amide bond conformation") ) { amideTreatmentStr = "vary";  } 
	    else if (m_amideTreatment.equals("Retain original amide bond conformation")) { amideTreatmentStr = "retain"; }
	    else if ( m_amideTreatment.equals("Set amide bond conformation to trans") ) { amideTreatmentStr = "trans"; }
	    final String m_amideTreatmentStr = amideTreatmentStr;

	    // The value is true only when the charge type is exactly Structure File. A null charge
	    // type is checked first, so it cannot throw.
	    final String m_useCharges = (((m_chargeType != null) && (m_chargeType.equals("Structure File"))) ? "true" : "false" );
	    String electrostaticsStr = "";
	    if ( m_electrostatics.equals("Constant dielectric") ) { electrostaticsStr = "constant";  } 
	    else if ( m_electrostatics.equals("Distance-dependent") ) { electrostaticsStr = "distance"; }
	    else if ( m_electrostatics.equals("Force field defined") )  { electrostaticsStr = "forcefield"; }
	    final String m_electrostaticsStr = electrostaticsStr;
	    String nonBondedCutoffs = "";
	    boolean userDefinedBondedCutoffs = false;
	    // A null cutoff type leaves the --non-bonded-cutoffs value empty and the user-defined flag
	    // false.
	    if (m_cutoffType != null) {
		    if ( m_cutoffType.equals("Normal") ) { nonBondedCutoffs = "normal";  } 
		    else if ( m_cutoffType.equals("Extended") ) { nonBondedCutoffs = "extended"; }
		    else if ( m_cutoffType.equals("None") ) { nonBondedCutoffs = "none"; }
		    else if ( m_cutoffType.equals("User-defined") ) { nonBondedCutoffs = "user"; userDefinedBondedCutoffs = true; }
		}
	    final String m_nonBondedCutoffs = nonBondedCutoffs;
	    final boolean m_userDefinedBondedCutoffs = userDefinedBondedCutoffs;
	    
	    // For example, Gradient becomes gradient.
	    final String m_convergeOnStr = m_convergeOn.toLowerCase();

	    // For example, with the option off and m_stepsRotBond 5, the command line gets
	    // --AUOP-steps=0.
	    final String m_stepsRotBondStr = (m_useStepsRotBond?m_stepsRotBond:"0");
	    
	    // Filled while the combined input file is written. It is read later to put titles back
	    // into the output structures matched to each input row.
	    HashMap<String, String> keyToTitle_0_1 = new HashMap<String, String>();
	    // High throughput writes the whole selected column into a single file named <job>_in_1.mae
	    // before the worker starts. Its job-files line refers to that file.
	    if (m_highThroughput) {
			newFile = new File(tmpDirStrF+MAEFileUtils.separator+m_jobname+"_in_1"+".mae");
			allTempFiles.add(newFile);
			MAEFileUtils.writeTypeToFileFromColumn(newFile, inData[0], inData[0]
			                                                                  .getDataTableSpec().findColumnIndex(thisObj.m_columnName),
			                                                                  keyToTitle_0_1, true, exec, smilesColToMolCol[0], "");
		}

		// The length of this array, one, makes the high-throughput loop build exactly one command
		// line. The string itself is never read.
		final String[] m_cmdlineArgsStr = new String[] { " testarg " }; // must have one argument
		final String tmpDirStr = tmpDirStrF;
		final File tmpDir = tmpDirF;
		// Stored in a field so that the worker thread and the cancel-watching thread can check for
		// cancellation.
		m_exec = exec;		
		
    	// Slot 0 holds the per-row command line and slot 1 the high-throughput one.
    	final String[] cmdlines = new String[2];
    	// hasErrors turns true if any output row had a missing cell. hasAllErrors starts true and
    	// turns false at the first complete row. hasErrorsForLine is reset for each output row.
    	final boolean[] hasErrors = new boolean[1];
    	final boolean[] hasAllErrors = new boolean[1];
    	final boolean[] hasErrorsForLine = new boolean[1];
    	for (int hasErrorsIndex = 0; hasErrorsIndex < 1; hasErrorsIndex++) {
    		hasErrors[hasErrorsIndex] = false;
    		hasAllErrors[hasErrorsIndex] = true;
    		hasErrorsForLine[hasErrorsIndex] = false;
    	}

	    final BufferedDataTable[] finData = inData;
	    String flowVariablePrefix = "MmodConfGen";
		// The flow variables are read here, on the calling thread, and the worker reuses this map
		// for every row.
		Map<String,FlowVariable> flow_variable_map = getAvailableFlowVariables();

	    // Prefix of every generated command line. It is also pushed as the backend flow variable
	    // at the end.
	    String backend = MAEFileUtils.prepareScriptCmd("mmodCLI.py");
		// run() cannot throw checked exceptions, so the worker stores an IOException here. The
		// calling thread rethrows it after join.
		final IOException[] execError = new IOException[1];
		// Worker that writes the job-list and job-files lists, starts the runner process and waits
		// for it. Only one of its two branches runs, chosen by m_highThroughput.
		final Thread execThread  = new Thread() {
			public void run() {
				try {
					Process proc = null;

					{
				    	// Numbering starts at 1. Row N's input file <job>_in_N.mae, job name
				    	// <job>_N and output <job>_N-out.mae all share the same N.
				    	int m_rowNumber = 1;
						if (!m_highThroughput) {
							MAEFileUtils.loadFileToScriptTempIfNotExists("mmodCLI.py", logger);
							m_rowNumber = 1;	
						    logger.info("Starting to execute "+finData[0].getRowCount()+" Rows...");
							final long prevAllTime_0 = System.currentTimeMillis();
							// The temporary lists are named with the job-name prefix, so the
							// prefix cleanup also removes them. They are tracked and marked
							// deleteOnExit as well.
							File jobfiles_filename_FILE =  File.createTempFile(m_jobname, "_jobfiles.dat", tmpDir);
							jobfiles_filename_FILE.deleteOnExit();
							allTempFiles.add(jobfiles_filename_FILE);
							jobfiles_filename = jobfiles_filename_FILE.getAbsolutePath();
							File joblist_filename_FILE =  File.createTempFile(m_jobname, "_joblist.cmd", tmpDir);
							joblist_filename_FILE.deleteOnExit();
							allTempFiles.add(joblist_filename_FILE);
							joblist_filename = joblist_filename_FILE.getAbsolutePath();
							// The job-list file receives one command. The job-files list receives
							// one line per row, naming that row's input file and job name.
							FileWriter joblist_filename_fw = new FileWriter(joblist_filename_FILE);
							FileWriter jobfiles_filename_fw = new FileWriter(jobfiles_filename_FILE);
							if (MAEFileUtils.isWindows) { MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger); }
							DataRow dr;

							try {
							for (  CloseableRowIterator ri = finData[0].iterator(); ri.hasNext() ; ) {
								dr = ri.next();
						    	long prevTime = System.currentTimeMillis();
								// The command is rebuilt from the backend prefix for every row,
								// because flow-variable expansion can depend on the current row.
								cmdlines[0] = backend+"  --generate-cmdline --protocol=cgen ";
							    // Per-row input file, for example row 3 gives
							    // <tmp>/<job>_in_3.mae. It is marked deleteOnExit but not added to
							    // allTempFiles, so only the prefix cleanup removes it during the
							    // run.
							    File m_columnName_FILE_0_29 =  new File(tmpDir+MAEFileUtils.separator+m_jobname+"_in_"+m_rowNumber+".mae");
							    m_columnName_FILE_0_29.deleteOnExit();
							    m_fn_columnName = m_columnName_FILE_0_29.getName();
						    	long prevTime_columnName = System.currentTimeMillis();
						    	logger.info("Preparing input file '"+m_columnName_FILE_0_29.getAbsolutePath()+"'");
							    HashMap<String, String> keyToTitle_0_29 = null;
								int colNum_29_0 = -99;
								colNum_29_0 = finData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
								// Writes only the selected cell of this row, typed by the selected
								// column's spec. No title map is collected in this mode.
								MAEFileUtils.writeInputFileForCell(m_columnName_FILE_0_29, finData[0]
										.getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType(), dr
										.getCell(colNum_29_0), -1,
										m_rowNumber, dr, keyToTitle_0_29, false);
								logger.info("Finished preparing file time "+((System.currentTimeMillis() - prevTime_columnName))/1000.0+ " seconds");
								// FFLDUtils translates the force field into its command-line
								// value. The high-throughput branch sends m_forceField unchanged
								// instead.
								cmdlines[0] += (" --forcefield="+FFLDUtils.getFFLDValueForCommandline(FFLDUtils.FFLDNode.MM_CONFGEN,m_forceField));
								cmdlines[0] += (" --solvent="+m_solvent);
								cmdlines[0] += (" --electrostatics="+m_electrostaticsStr);
								cmdlines[0] += (" --dielectric-constant="+m_dielectricConstant);
								cmdlines[0] += (" --CHGF="+m_useCharges);
								cmdlines[0] += (" --non-bonded-cutoffs="+m_nonBondedCutoffs);
								// The two EXNB cutoffs are added only for the User-defined cutoff
								// type. Otherwise only a space is appended.
								if (m_userDefinedBondedCutoffs) { cmdlines[0] += (" --EXNB-vdw="+m_vanDerWaals+" "); } else { cmdlines[0] += (" "); }
								if (m_userDefinedBondedCutoffs) { cmdlines[0] += (" --EXNB-coulomb="+m_electroCutoff+" "); } else { cmdlines[0] += (" "); }
								cmdlines[0] += (" --cgen-CHYD="+m_suppressHBElectro);
								cmdlines[0] += (" --minimization-algorithm="+m_methodType);
								cmdlines[0] += (" --minimization-steps="+m_numPreMinSteps);
								cmdlines[0] += (" --cgen-post-minimization-steps="+m_numPostMinSteps);
								cmdlines[0] += (" --minimization-convergence-type="+m_convergeOnStr);
								cmdlines[0] += (" --minimization-convergence-criterion="+m_convThreshold);
								cmdlines[0] += (" --cgen-max-steps="+m_maxNumSearchMoves);
								cmdlines[0] += (" --AUOP-steps="+m_stepsRotBondStr);
								if (m_saveAtMostConf) { cmdlines[0] += (" --max-conformers=" + m_maxNumConformers + " "); } else { cmdlines[0] += (" "); }
								cmdlines[0] += (" --distinguish-enantiomers="+m_distinguishMirror);
								if (m_searchModeR) { cmdlines[0] += (" --cgen-search-mode=rapid");  } else { cmdlines[0] += (" "); }
								if (m_searchModeT) { cmdlines[0] += (" --cgen-search-mode=thorough");  } else { cmdlines[0] += (" "); }
								cmdlines[0] += (" --cgen-amide-treatment="+m_amideTreatmentStr);
								cmdlines[0] += (" --cgen-sample-rings="+m_sampleRings);
								cmdlines[0] += (" --cgen-max-ring-conformations="+m_maxRingConf);
								cmdlines[0] += (" --energy-window="+m_energyWindow);
								cmdlines[0] += (" --cgen-conformer-comparison="+m_compareConformersTypeStr);
								if (m_addDistCutoff) { cmdlines[0] += (" --DCRC="+m_distCutoff); } else { cmdlines[0] += (" "); }
								if (m_addMaxTorsionAngle) { cmdlines[0] += (" --MTADPH="+m_maxTorsionAngle); } else { cmdlines[0] += (" "); }
								// Each row carries its own job name, for example <job>_2 for row
								// 2. Only the first row's command is written to the job-list file,
								// though.
								cmdlines[0] += (" --jobname="+m_jobname+"_"+m_rowNumber);
								boolean[] options_from_col = new boolean[1];
								// The first row gets true as the last argument and later rows get
								// false. The current row, its number and the job name are passed
								// so that per-row values can be expanded.
								if (m_rowNumber==1) {
									cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, finData[0], dr, m_rowNumber, tmpDir, m_jobname, options_from_col, cmdlines[0].trim(), flowVariablePrefix, logger, nodeName, true);
								} else {
									cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, finData[0], dr, m_rowNumber, tmpDir, m_jobname, options_from_col, cmdlines[0].trim(), flowVariablePrefix, logger, nodeName, false);
								}
								// only the first row writes the command; the other rows are listed in the job files
								if (m_rowNumber == 1) {
									// The single job-list command ends with --files-from, which
									// points at the job-files list, and a newline. On Windows it
									// is prefixed with the run.bat path and the list path is
									// converted with convertFileName.
									if (MAEFileUtils.isWindows) {
										cmdlines[0] += (" --files-from=" +MAEFileUtils.convertFileName(jobfiles_filename) + newline);
										joblist_filename_fw.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat "+cmdlines[0]);
									} else {
										cmdlines[0] += (" --files-from=" +jobfiles_filename + newline);
										joblist_filename_fw.write(cmdlines[0]);
									}
									logger.info("cmdlines[0]='"+cmdlines[0]+"'");
								}
								// One line per row, for example row 2 writes <job>_in_2.mae
								// <job>_2.
								jobfiles_filename_fw.write(m_jobname+"_in_"+m_rowNumber+".mae "+m_jobname+"_"+m_rowNumber+ newline);
								logger.info("Row #"+m_rowNumber + " complete in " + ((System.currentTimeMillis() - prevTime))/1000.0 + " seconds" );
								
								// check if the exec was canceled
								boolean isCan = false;
								// Cancellation is checked between rows. A cancel sets the status
								// fields, notifies the views and throws InterruptedException. The
								// worker only prints that exception; the calling thread sees
								// m_isCanceled after join.
								try {
									m_exec.checkCanceled();
								} catch (CanceledExecutionException cee) {
									isCan = true;
								}

								if (isCan) 
								{
									m_isRunning = false;
									m_status = "Canceled";
									m_isCanceled = true;
									notifyViews(this); // notify the view
									beforeCanceledException();
									throw new InterruptedException("Canceled");
									
								}
								m_rowNumber++;
							}
							} finally {
							// Both writers are closed even on cancel, so the files are flushed
							// before the runner reads them and no handle stays open.
							joblist_filename_fw.close();
							jobfiles_filename_fw.close();
							}
							// Watcher thread started before the runner process exists. It is given
							// the cmdRunnerProc holder, which is filled as soon as the runner is
							// launched.
							m_cmdRunnerStopThread[0] = new Thread() {
						    	public void run() {
						    		MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(
											thisObj,
											logger, m_cmdRunnerStdOut, m_exec, tmpDir, m_jobname, cmdRunnerProc, true);
						    	}
							};
							m_cmdRunnerStopThread[0].start();		
							// Runner command: run -HOST with the prepared host string, then
							// cmdRunner.py --expand-cmd, a status file named <job>.status, and the
							// job-list file. On Windows the whole command goes through a quoted
							// run.bat path.
							String cmdline = "";
					    	if (MAEFileUtils.isWindows)
					    	{
					    		MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
					    		MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
					    		cmdline ="'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' " +
								MAEFileUtils.getenv("DRARALIN")+MAEFileUtils.separator+"run -HOST "+JobHostManager.prepareHostString(m_hostname)+
								" "+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+
								"cmdRunner.py --expand-cmd --status-file="+m_jobname+".status "+
								MAEFileUtils.convertFileName(joblist_filename);
					    		logger.info("cmdline='"+cmdline+"'");
							} else { 
								MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
					    		cmdline =draralinVar + "run -HOST "+JobHostManager.prepareHostString(m_hostname)+
								" "+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+
								"cmdRunner.py --expand-cmd --status-file="+m_jobname+".status "+
								joblist_filename;			
							}
							logger.info(getDateString()+" cmdline='"+cmdline+"'");
							// Started with the temporary directory as its working directory, so
							// the bare file names in the job-files list resolve there.
							proc = MAEFileUtils.exec(cmdline, null, tmpDir );
							cmdRunnerProc[0] = proc;
							// logAndWaitForProc handles the process output and waiting. The extra
							// waitFor ignores any exception, so the branch always reaches its
							// cleanup and timing log.
							MAEFileUtils.logAndWaitForProc( logger, proc, m_exec, true);
							try {
								cmdRunnerProc[0].waitFor();
							} catch (Exception e) {}
							// Clears the shared runner state so that a later run or watcher starts
							// fresh.
							m_cmdRunnerStdOut = null;
							m_cmdRunnerStopThread[0] = null;
							joblist_filename = "";
							logger.info("All Rows Completed Total time: "+((System.currentTimeMillis() - prevAllTime_0))/1000.0 + " seconds" );

						} // end if (!highthroughput)

						// One job for the whole table. The job name has no row suffix, and the
						// output that execute reads afterwards is <job>_1-out.mae.
						if (m_highThroughput) {
							MAEFileUtils.loadFileToScriptTempIfNotExists("mmodCLI.py", logger);
							m_rowNumber = 1;	
						    logger.info("Starting to execute "+m_cmdlineArgsStr.length+" Rows...");
							final long prevAllTime_1 = System.currentTimeMillis();
							File jobfiles_filename_FILE =  File.createTempFile(m_jobname, "_jobfiles.dat", tmpDir);
							jobfiles_filename_FILE.deleteOnExit();
							allTempFiles.add(jobfiles_filename_FILE);
							jobfiles_filename = jobfiles_filename_FILE.getAbsolutePath();
							File joblist_filename_FILE =  File.createTempFile(m_jobname, "_joblist.cmd", tmpDir);
							joblist_filename_FILE.deleteOnExit();
							allTempFiles.add(joblist_filename_FILE);
							joblist_filename = joblist_filename_FILE.getAbsolutePath();
							FileWriter joblist_filename_fw = new FileWriter(joblist_filename_FILE);
							FileWriter jobfiles_filename_fw = new FileWriter(jobfiles_filename_FILE);

							try {
							for (int rn = 0; rn < m_cmdlineArgsStr.length; rn++ ) {
						    	long prevTime = System.currentTimeMillis();
								cmdlines[1] = backend+"  --generate-cmdline --protocol=cgen ";
								cmdlines[1] += (" --forcefield="+m_forceField);
								cmdlines[1] += (" --solvent="+m_solvent);
								cmdlines[1] += (" --electrostatics="+m_electrostaticsStr);
								cmdlines[1] += (" --dielectric-constant="+m_dielectricConstant);
								cmdlines[1] += (" --CHGF="+m_useCharges);
								cmdlines[1] += (" --non-bonded-cutoffs="+m_nonBondedCutoffs);
								if (m_userDefinedBondedCutoffs) { cmdlines[1] += (" --EXNB-vdw="+m_vanDerWaals+" "); } else { cmdlines[1] += (" "); }
								if (m_userDefinedBondedCutoffs) { cmdlines[1] += (" --EXNB-coulomb="+m_electroCutoff+" "); } else { cmdlines[1] += (" "); }
								cmdlines[1] += (" --cgen-CHYD="+m_suppressHBElectro);
								cmdlines[1] += (" --minimization-algorithm="+m_methodType);
								cmdlines[1] += (" --minimization-steps="+m_numPreMinSteps);
								cmdlines[1] += (" --cgen-post-minimization-steps="+m_numPostMinSteps);
								cmdlines[1] += (" --minimization-convergence-type="+m_convergeOnStr);
								cmdlines[1] += (" --minimization-convergence-criterion="+m_convThreshold);
								cmdlines[1] += (" --cgen-max-steps="+m_maxNumSearchMoves);
								cmdlines[1] += (" --AUOP-steps="+m_stepsRotBondStr);
								if (m_saveAtMostConf) { cmdlines[1] += (" --max-conformers=" + m_maxNumConformers + " "); } else { cmdlines[1] += (" "); }
								cmdlines[1] += (" --distinguish-enantiomers="+m_distinguishMirror);
								if (m_searchModeR) { cmdlines[1] += (" --cgen-search-mode=rapid");  } else { cmdlines[1] += (" "); }
								if (m_searchModeT) { cmdlines[1] += (" --cgen-search-mode=thorough");  } else { cmdlines[1] += (" "); }
								cmdlines[1] += (" --cgen-amide-treatment="+m_amideTreatmentStr);
								cmdlines[1] += (" --cgen-sample-rings="+m_sampleRings);
								cmdlines[1] += (" --cgen-max-ring-conformations="+m_maxRingConf);
								cmdlines[1] += (" --energy-window="+m_energyWindow);
								cmdlines[1] += (" --cgen-conformer-comparison="+m_compareConformersTypeStr);
								if (m_addDistCutoff) { cmdlines[1] += (" --DCRC="+m_distCutoff); } else { cmdlines[1] += (" "); }
								if (m_addMaxTorsionAngle) { cmdlines[1] += (" --MTADPH="+m_maxTorsionAngle); } else { cmdlines[1] += (" "); }
								cmdlines[1] += (" --jobname="+m_jobname);
								boolean[] options_from_col = new boolean[1];
								// Expanded with no table, row or job name, so only node-level flow
								// variables can change this command.
								cmdlines[1] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, null,null,-1, tmpDir, "", options_from_col, cmdlines[1].trim(), flowVariablePrefix, logger, nodeName,true);
								if (m_rowNumber==1) {
									if (MAEFileUtils.isWindows) { 
										MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger); 
										cmdlines[1] += (" --files-from=" +MAEFileUtils.convertFileName(jobfiles_filename) + newline);
										joblist_filename_fw.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat "+cmdlines[1]);
									} else {
										cmdlines[1] += (" --files-from=" +jobfiles_filename + newline);
										joblist_filename_fw.write(cmdlines[1]);
									}
									logger.info("cmdlines[1]='"+cmdlines[1]+"'");
								}
								// Because the loop runs once, this writes the single line
								// <job>_in_1.mae <job>_1, which matches the combined input file.
								jobfiles_filename_fw.write(m_jobname+"_in_"+m_rowNumber+".mae "+m_jobname+"_"+m_rowNumber+ newline);
								logger.info("Row #"+m_rowNumber + " complete in " + ((System.currentTimeMillis() - prevTime))/1000.0 + " seconds" );
								
								// check if the exec was canceled
								boolean isCan = false;
								try {
									m_exec.checkCanceled();
								} catch (CanceledExecutionException cee) {
									isCan = true;
								}

								if (isCan) 
								{
									m_isRunning = false;
									m_status = "Canceled";
									m_isCanceled = true;
									notifyViews(this); // notify the view
									beforeCanceledException();
									throw new InterruptedException("Canceled");
								}
								m_rowNumber++;
							}
							} finally {
							joblist_filename_fw.close();
							jobfiles_filename_fw.close();
							}
							m_cmdRunnerStopThread[0] = new Thread() {
						    	public void run() {
						    		MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(
											thisObj,
											logger, m_cmdRunnerStdOut, m_exec, tmpDir, m_jobname, cmdRunnerProc, false);
						    	}
							};
							m_cmdRunnerStopThread[0].start();
							String cmdline = "";
					    	if (MAEFileUtils.isWindows)
					    	{
					    		MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
					    		MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
					    		cmdline ="'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' " +
								MAEFileUtils.getenv("DRARALIN")+MAEFileUtils.separator+"run -HOST "+JobHostManager.prepareHostString(m_hostname)+
								" "+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+
								"cmdRunner.py --expand-cmd --status-file="+m_jobname+".status "+
								MAEFileUtils.convertFileName(joblist_filename);
					    		logger.info("cmdline='"+cmdline+"'");
							} else {
								MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
					    		cmdline =draralinVar + "run -HOST "+JobHostManager.prepareHostString(m_hostname)+
								" "+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+
								"cmdRunner.py --expand-cmd --status-file="+m_jobname+".status "+
								joblist_filename;									
							}
							logger.info(" cmdline='"+cmdline+"'");
							proc = MAEFileUtils.exec(cmdline, null, tmpDir );
							cmdRunnerProc[0] = proc;
							MAEFileUtils.logAndWaitForProc( logger, proc, m_exec,true);
							try {
								cmdRunnerProc[0].waitFor();
							} catch (Exception e) {}
							m_cmdRunnerStdOut = null;
							m_cmdRunnerStopThread[0] = null;
							joblist_filename = "";
							logger.info("All Rows Completed Total time: "+((System.currentTimeMillis() - prevAllTime_1))/1000.0 + " seconds" ); 
						} // end if (m_highthrougput) ..
					}
					// Publishes the last runner process through the holder the view thread was
					// given.
					m_procArr[0] = proc;

				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				}
				catch (InterruptedException ie) {
					ie.printStackTrace();
				}

			}
		};

		for (int viewIndex = 0; viewIndex < 0; viewIndex++) {
	    	viewText[viewIndex] = "";
	    }
	    for (int viewIndex = 0; viewIndex < 0; viewIndex++) {
	    	viewFilesIS[viewIndex] = null;
	    	viewFilesIS2[viewIndex] = null;
	    }
	    for (int viewNum = 0; viewNum < 0; viewNum++) {
	        addToViewFilesIS[viewNum] = null;
	        addToViewFilesIS2[viewNum] = null;
	    }

		// Status is set to running and the views are notified before either thread starts, so a
		// view never sees a stale finished state.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this); // notify the view
		
		execThread.start();
		
		// The stop flag is cleared before the view thread starts. The thread gets the flag and its
		// own holder so that it can be stopped and can clear itself.
		m_stopThread[0] = false;
	  	m_thread[0] = new Thread() {
	      	public void run() {
					MAEFileUtils.waitForExecThreadAndUpdateViews(
	      			m_procArr,
	      			execThread,
	      			viewIsStream,
	      			viewStream,
	      			viewFilesIS,
	      			viewFilesIS2,
	      			viewTextIsHTML,
	      			viewStreamFromExec,
	      			beforeViewText,
	      			afterViewText,
	      			procs,
	      			addToViewFiles,
	      			addToViewFilesIS,
	      			addToViewFilesIS2,
	      			addToViewIsStream,
	      			addToViewStream,
	      			addToViewStreamViewNumber,
	      			execISout,
	      			execISerr,
	      			executableHasViewThatReadsFromStream,
	      			viewFiles,
	      			addToViewStreamFromExec,
	      			viewText,
	      			logger, thisObj, m_stopThread, m_thread, tmpDir);
	      	}
		};
		m_procArr[0] = null;
		// start the thread.....
		m_thread[0].start();
		
		// wait for the execution thread to complete
		try {
			// execute blocks here until the worker has finished. Any exception from join is
			// swallowed, and the status checks that follow decide the result.
			execThread.join();
		} catch (Throwable ie) {
		}
	
		m_thread[0] = null;
		m_procArr[0] = null;
		// Final view refresh after the runner has ended, before any output is read.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger,
				viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream,
				addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles,
				addToViewFiles, 
				executableHasViewThatReadsFromStream, execISout, execISerr, procs);
		// Cancel path: closes the readers and view streams and, when the delete.temp preference is
		// set, deletes files by job-name prefix and the tracked list, then throws.
		if (m_isCanceled)
		{
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(
					 viewFilesIS, viewFilesIS2,
					 addToViewFilesIS, addToViewFilesIS2,
					 execISout, execISerr);
			if (DraralinUIPlugin.getDefault().
					getPreferenceStore().getBoolean("delete.temp"))
			{
				logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		// The worker's I/O failure is rethrown only after the temporary resources are released and
		// the status is set to ERROR.
		if (execError[0] != null) {
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			setStatus(Status.ERROR);
			throw execError[0];
		}

		
		// Set to true for the CT column, so that populateOutputDataTables rebuilds the spec with
		// the properties collected from the output structures.
		boolean redoDataTableSpec[] = new boolean[1];
		BufferedDataTable outputBT[] = new BufferedDataTable[1];
		Vector<DataColumnSpecCreator> dataColumnSpecCreators[] = new Vector[1];
		for (int i = 0; i < 1; i++) {
			redoDataTableSpec[i] = false;
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		DataColumnSpecCreator dcsc = null;
		// Include mode copies every input column first, each renamed with _input, for example
		// Structure becomes Structure_input.
		if (m_outputInclude) {
			int p1 = 0;
			for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
				final String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();
				DataColumnSpecCreator tmpDCSP;
				dataColumnSpecCreators[p1].add(tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec()
						.getColumnSpec(inDataVal)));
				tmpDCSP.setName(oldColumnName+"_input");
			}
			p1++;
		}

		
		int colID = 0;
		int rowID = 0;
		// Property names collected from every output structure, one set for each mode.
		// finishPopulatingAllPropertiesMaestro writes a set into the CT column spec.
		final HashSet<String> allProps_0_2 = new HashSet<String>();
		int dcsc_0_2_place = -1; DataColumnSpecCreator dcsc_0_2;
		final HashSet<String> allProps_0_4 = new HashSet<String>();
		int dcsc_0_4_place = -1;
		boolean finished_0_2 = false;
		// In per-row mode the CT column's index in the creator list is recorded. The same index is
		// later used to find the CT cell in each row's cell list.
		if (!m_highThroughput) {
			redoDataTableSpec[0] = true;
			dcsc_0_2 = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
			dcsc_0_2_place = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc_0_2);
		}
		// The Log column exists only in per-row mode, because only that mode produces one log file
		// per row.
		if (m_includeLog && !m_highThroughput) {
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", TextFileCell.TYPE));
		}
		finished_0_2 = false;
		dcsc_0_4_place = -1;
		boolean finished_0_4 = false;
		// In high-throughput mode the combined output file must exist before any row is built. If
		// it is missing, the exception is caught just below, which repeats the error status, waits
		// for the view thread, logs the views, releases the temporary resources and throws with
		// the same message.
		if (m_highThroughput) {
			try {
				if (!(new File(tmpDir+MAEFileUtils.separator+m_jobname+"_1-out.mae")).exists()) {
					m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";
					JobHostManager.checkScriptsVariable(logger);
					if (m_thread[0] != null && m_thread[0].isAlive()) {
						m_thread[0].join();
					}
					notifyViews(this); // notify the view
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					throw new Exception("Output file '" + m_jobname + "_1-out.mae" + "' not found");
				}
			} catch (Exception ex) {
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				if (m_thread[0] != null && m_thread[0].isAlive()) {
					m_thread[0].join();
				}
				notifyViews(this); // notify the view
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				throw new Exception("Output file '" + m_jobname + "_1-out.mae" + "' not found");
				
			}

			redoDataTableSpec[0] = true;
			dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
			DataColumnSpecCreator dcsc_0_4 = dcsc;
			dcsc_0_4_place = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc);
		}
		// The conformer count is always the last of the new columns.
		dataColumnSpecCreators[0].add(new DataColumnSpecCreator("# of Conformers", DataType.getType(IntCell.class)));
		int colPlaceTmp = -1;
		// Index of the selected column in the input, or -1 if it is not there. In that case update
		// mode drops nothing and the new columns are never spliced in.
		if (m_columnName!=null) {
			colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
		}
		// Update mode replaces the selected input column with all new columns at its position. For
		// example, input [Title, Structure, CT] with Structure selected, per-row and no log gives
		// [Title, CT, # of Conformers, CT_input]; the input CT column is renamed to avoid a clash.
		if (m_outputUpdate) {
			Vector<DataColumnSpecCreator> tmpList = new Vector<DataColumnSpecCreator>(dataColumnSpecCreators[0]);
			dataColumnSpecCreators[0].removeAllElements();
			for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
				final String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();
				if (m_outputUpdate && inDataVal == colPlaceTmp) {
					dataColumnSpecCreators[0].addAll(tmpList);
				} else {
					DataColumnSpecCreator tmpDCSP;
					dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec()
							.getColumnSpec(inDataVal)));
					// rename an input column that clashes with the new CT column
					String colName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();
					if (colName.equals("CT")) {
						tmpDCSP.setName(oldColumnName+"_input");
					}
				}
			}
		}
		// Read only by update mode, which takes one input row per output row to splice cells
		// around the results.
		CloseableRowIterator iterator = inData[0].iterator();
		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
		colID = 0;
		rowID = 0;

		{
			long prevTime_OUTPUT_0 = System.currentTimeMillis();
			logger.info("Preparing output");
			CloseableRowIterator iterator1 = inData[0].iterator();

			// Per-row counters for the output and log files. Each advances once per output row,
			// even when the file is missing, so row N always reads <job>_N-out.mae and
			// <job>_N.log.
			int fileNumber_0_2 = 1;
			String fileNumberString_0_2 = String.format("%d", new Integer(fileNumber_0_2));
			int fileNumber_0_3 = 1;
			String fileNumberString_0_3 = String.format("%d", new Integer(fileNumber_0_3));

			BufferedReader br_0_4 = null;
			File f_0_4 = null;
			// The combined output reader is registered in allTempReaders so that every exit path
			// closes it.
			if (m_highThroughput) {
				try {
					f_0_4 = new File(tmpDir+MAEFileUtils.separator+m_jobname+"_1-out.mae");
					br_0_4 = new BufferedReader(new FileReader(f_0_4));
					allTempReaders.add(br_0_4);
				} catch (Exception ex) {
					if (m_thread[0] != null && m_thread[0].isAlive()) {
						m_thread[0].join();
					}
					exec.setProgress(1, "Error parsing input");
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,	viewText);
					throw ex;
				}
				
			}
			Iterator allCts_0_4 = null;
			CloseableRowIterator iterator2 = null;
			if (m_highThroughput) {
				allCts_0_4 = MAEFileUtils.parseBufferReaderForCTsIterator(exec, br_0_4,f_0_4,true,true,1,100000);
				// Walks the input row keys in step with the output structures. A structure group
				// is matched to a row when its title equals that row's key.
				if (inData.length > 0)
					iterator2 = inData[0].iterator();
			}
			
			// State kept across output rows for high-throughput grouping. prev_cellStr holds the
			// structures collected for the pending title, and continueToNextCT says whether the
			// next pass reads a new structure or reuses the one already read.
			boolean continueToNextCT = false;
			String prev_cellStr = null;
			String prev_title = null;

			String prevRow_title = null;
			String current_row = null;
			
			String title_HTP = null;
			String cellStr_HTP = null;
			String curTit_HTP = null;
			boolean continueToNextRow_0 = true;
			boolean anyOutput_0 = false;
			rowID = 0;
			colID = 0;
			CloseableRowIterator iterator3 = null;
			// Keys already used in this output, so that generated keys of the form Row<n> do not
			// repeat.
			HashSet<String> allRowKeys_0 = new HashSet<String>();
			DataRow dataRow_for_key_0;
			RowKey rk;
			if (inData.length > 0)
				iterator3 = inData[0].iterator();
			// One pass per output row. It stops when the input row count is reached, when include
			// mode runs out of input rows, or when the per-row file reading throws
			// ArrayIndexOutOfBoundsException.
			while (continueToNextRow_0) {
				hasErrorsForLine[0] = false;
				// Uses the input row's key while input rows remain. After that it falls back to
				// Row followed by the current rowID.
				dataRow_for_key_0 = (iterator3!=null)&&(iterator3.hasNext())?iterator3.next():null;
				rk = (dataRow_for_key_0!=null?dataRow_for_key_0.getKey():new RowKey("Row"+rowID));
				// skip row keys that are already in use
				while (allRowKeys_0.contains(rk.toString())) {
					rowID++;
					rk = (dataRow_for_key_0!=null?dataRow_for_key_0.getKey():new RowKey("Row"+rowID));
				}
				allRowKeys_0.add(rk.toString());

				Vector allDataCells = new Vector();

				// Include mode puts this row's input cells first. When no input row is left, the
				// loop is told to end.
				if (m_outputInclude) {
					DataRow dr = null;
					if (iterator1.hasNext()) {
						dr = iterator1.next();
						for (int cellNumber = 0; cellNumber < dr.getNumCells(); cellNumber++) {
							allDataCells.add(dr.getCell(cellNumber));
						}
					} else {
						continueToNextRow_0 = false;
					}
				}
				if (!m_highThroughput) {
					try {
						// Per-row mode reads the whole output file into memory. If
						// MAEFileUtils.hasAnyMaestro finds no structure, the cell is missing and
						// the row is marked as an error.
						if ((new File(tmpDir+MAEFileUtils.separator+m_jobname+"_"+fileNumberString_0_2+"-out.mae")).exists()) {
							StringBuffer sb_0_2 = new StringBuffer();
							String line_0_2 = null;
							File f_0_2 = null;
							BufferedReader br_0_2 = null;
							f_0_2 = new File(tmpDir+MAEFileUtils.separator+m_jobname+"_"+fileNumberString_0_2+"-out.mae");
							br_0_2 = new BufferedReader(new FileReader(f_0_2));
							allTempReaders.add(br_0_2);
							while ((line_0_2 = br_0_2.readLine()) != null) {
								sb_0_2.append(String.valueOf(line_0_2)+newline);
							}
							br_0_2.close();
							String sb_string_0_2 = sb_0_2.toString();
							int sb_0_2_place = -1;
							if (!MAEFileUtils.hasAnyMaestro(sb_string_0_2)) { 
								allDataCells.add(DataType.getMissingCell());
								hasErrorsForLine[0] = true;

							} else {
								// When the text contains the marker s_m_m2io_version, everything
								// up to and including the first closing brace after it is dropped,
								// and the trimmed rest becomes the cell. Otherwise the full text
								// is used.
								if ((sb_0_2_place = sb_string_0_2.indexOf("s_m_m2io_version")) >= 0) {
									int sb_0_2_endplace = -1;
									sb_0_2_endplace = sb_string_0_2.indexOf("}", sb_0_2_place);
									Object cellStr = sb_string_0_2.substring(sb_0_2_endplace + 1).trim();
									MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps_0_2, m_exec,
											logger, tmpDirF, allTempFiles);
									allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null,
											logger));
								} else {
									Object cellStr = sb_0_2.toString();
									MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps_0_2, m_exec,
											logger, tmpDirF, allTempFiles);
									allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null,
											logger));
								}
							}

							fileNumber_0_2++;
							fileNumberString_0_2 = String.format("%d", new Integer(fileNumber_0_2));
						} else {
							allDataCells.add(DataType.getMissingCell());
							fileNumber_0_2++;
							fileNumberString_0_2 = String.format("%d", new Integer(fileNumber_0_2));
							hasErrorsForLine[0] = true;

							if (!finished_0_2) {
								MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_0_2, redoDataTableSpec,
										0, dataColumnSpecCreators, dcsc_0_2_place);
								finished_0_2 = true;
							}
						}
					} catch (ArrayIndexOutOfBoundsException aibe) {
						continueToNextRow_0 = false;
						if (!finished_0_2) {
							MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_0_2, redoDataTableSpec,
									0, dataColumnSpecCreators, dcsc_0_2_place);
							finished_0_2 = true;
						}
					} catch (OutOfMemoryError ex) {

						logger.error("OutOfMemoryError: message='"+ex.getMessage()+"'");
						releaseTempResources(allTempReaders, allTempFiles, tmpDir);
						setStatus(Status.ERROR);
						beforeCanceledException();
						throw ex;
					} catch (Exception ex) {
						logger.error("Exception: message='"+ex.getMessage()+"'");
						releaseTempResources(allTempReaders, allTempFiles, tmpDir);
						setStatus(Status.ERROR);
						beforeCanceledException();
						throw ex;
					}
				} // closes if (!m_highThroughput) {
				// Log handling follows the same pattern as the output file, giving a TextFileCell,
				// or a missing cell plus an error flag when the file is absent or
				// MAEFileUtils.hasAnyLog finds nothing.
				if (m_includeLog && !m_highThroughput) {
					try {
						if ((new File(tmpDir+MAEFileUtils.separator+m_jobname+"_"+fileNumberString_0_3+".log")).exists()) {
							StringBuffer sb_0_3 = new StringBuffer();
							String line_0_3 = null;
							File f_0_3 = null;
							BufferedReader br_0_3 = null;
							f_0_3 = new File(tmpDir+MAEFileUtils.separator+m_jobname+"_"+fileNumberString_0_3+".log");
							br_0_3 = new BufferedReader(new FileReader(f_0_3));
							allTempReaders.add(br_0_3);
							while ((line_0_3 = br_0_3.readLine()) != null) {
								sb_0_3.append(String.valueOf(line_0_3)+newline);
							}
							br_0_3.close();
							String sb_string_0_3 = sb_0_3.toString();
							int sb_0_3_place = -1;
							Object cellStr = null;
							if (!MAEFileUtils.hasAnyLog(sb_string_0_3)) {
								allDataCells.add(DataType.getMissingCell());
								hasErrorsForLine[0] = true;
							} else {
								if ((sb_0_3_place = sb_string_0_3.indexOf("s_m_m2io_version")) >= 0) {
									int sb_0_3_endplace = -1;
									sb_0_3_endplace = sb_string_0_3.indexOf("}", sb_0_3_place);
									cellStr = sb_string_0_3.substring(sb_0_3_endplace + 1).trim();
									allDataCells.add(new TextFileCell(cellStr.toString()));
								} else {
									allDataCells.add(new TextFileCell(sb_0_3.toString()));
								}
							}
							fileNumber_0_3++;
							fileNumberString_0_3 = String.format("%d", new Integer(fileNumber_0_3));
						} else {
							allDataCells.add(DataType.getMissingCell());
							fileNumber_0_3++;
							fileNumberString_0_3 = String.format("%d", new Integer(fileNumber_0_3));
							hasErrorsForLine[0] = true;
						}
					} catch (ArrayIndexOutOfBoundsException aibe) {
						continueToNextRow_0 = false;
					} catch (OutOfMemoryError ex) {

						logger.error("OutOfMemoryError: message='"+ex.getMessage()+"'");
						releaseTempResources(allTempReaders, allTempFiles, tmpDir);
						setStatus(Status.ERROR);
						beforeCanceledException();
						throw ex;
					} catch (Exception ex) {
						logger.error("Exception: message='"+ex.getMessage()+"'");
						releaseTempResources(allTempReaders, allTempFiles, tmpDir);
						setStatus(Status.ERROR);
						beforeCanceledException();
						throw ex;
					}
				}
				// Groups consecutive output structures by title. For example, with input keys A
				// and B and structures titled A, A, B, row A collects the first two and is emitted
				// when the B structure is read, and row B emits the last one once the structures
				// run out.
				if (m_highThroughput) {
					// group consecutive CTs from the output file by the input row they belong to
					boolean continueToNextRow = false;
					while (!continueToNextRow) {
						if (allCts_0_4.hasNext()) {
							// Reads the next structure only when the previous pass used up the
							// current one. A structure whose title matched no row stays pending
							// for the following row.
							if (continueToNextCT) {
								cellStr_HTP = allCts_0_4.next().toString();
								title_HTP = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr_HTP);
								curTit_HTP = null;
								// If the title is a key in keyToTitle_0_1, the structure's title
								// is replaced by the mapped title before its properties are
								// collected.
								if ((curTit_HTP = keyToTitle_0_1.get(title_HTP)) != null) {
									cellStr_HTP = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr_HTP, curTit_HTP);
								}
								MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr_HTP.toString(), allProps_0_4,
										m_exec, logger, tmpDirF, allTempFiles);
								title_HTP 	= MAEFileUtils.stripTitleDelimiter(title_HTP);
							}
							if (current_row==null && iterator2.hasNext())
								current_row = iterator2.next().getKey().toString();
							if ( prev_cellStr!= null && current_row !=  null) {
								 // Same title as the pending group, and the current row is that
								 // title, so the structure is appended and another one is read.
								 if (title_HTP.equals(prevRow_title) && current_row.equals(prevRow_title)) { // titles equal
									prev_cellStr+=cellStr_HTP;
									continueToNextCT = true;
									continue;
								} else if (current_row.equals(prevRow_title)) { 
									// output the collected CTs of the previous title
									allDataCells.add(MAEFileUtils.createMaestroInstance(prev_cellStr, null, logger));
									prev_title = curTit_HTP;
									prev_cellStr = cellStr_HTP;
									prevRow_title = title_HTP;
									continueToNextRow = true;
									continueToNextCT = true;
									if (iterator2.hasNext())
										current_row = iterator2.next().getKey().toString();
									continue;
								} else {
									allDataCells.add(DataType.getMissingCell());
									hasErrorsForLine[0] = true;
									continueToNextRow = true;
									continueToNextCT = false;
									if (iterator2.hasNext())
											current_row = iterator2.next().getKey().toString();
									continue;
								}
							} else { // prev_cellStr== null || current_row ==  null
								prev_title = curTit_HTP;
								prev_cellStr = cellStr_HTP;
								prevRow_title = title_HTP;
								continueToNextCT = true;
								continue;
							}
						} // closes if (allCts_0_4.hasNext()) {
						// No structures are left. An empty pending group gives a missing cell and
						// finalizes the CT properties once. Otherwise the group is emitted if its
						// title equals the current row, or a missing cell is added if it does not.
						if (prev_cellStr== null){
							allDataCells.add(DataType.getMissingCell());
							hasErrorsForLine[0] = true;

							if (!finished_0_4) {
								MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_0_4, redoDataTableSpec,
										0, dataColumnSpecCreators, dcsc_0_4_place);
								finished_0_4 = true;
							}
							continueToNextRow = true;
						} else {
							if (current_row.equals(prevRow_title)) {
								allDataCells.add(MAEFileUtils.createMaestroInstance(prev_cellStr, null, logger));
								prev_title = null;
								prev_cellStr = null;
								prevRow_title = null;
								continueToNextRow = true;
								continueToNextCT = true;
								if (iterator2.hasNext())
										current_row = iterator2.next().getKey().toString();
							} else {
								allDataCells.add(DataType.getMissingCell());
								hasErrorsForLine[0] = true;

								continueToNextRow = true;
								continueToNextCT = false;
								if (iterator2.hasNext())
										current_row = iterator2.next().getKey().toString();
							}
						}
					} // end while (!continueToNextRow) {
				} //end if (m_highThroughput)
				
				// Index of the CT cell in this row's cell list, which is the same as its index in
				// the creator list, _input columns included.
				int cell_location = -1;
				if (!m_highThroughput) { cell_location = dcsc_0_2_place; } else { cell_location = dcsc_0_4_place; }
				try {
					// The conformer count is the number of structures in the CT cell, for example
					// 3 for a group of three. A missing cell fails the cast, and the count becomes
					// a missing cell too.
					MaestroValue mctocheck = (MaestroValue)allDataCells.get(cell_location);
					MAEFileUtils.computeMaestroValueInfo(mctocheck);
					allDataCells.add(new IntCell(mctocheck.getNumberOfCts()));
				} catch (Exception ex_mc) {
					allDataCells.add(DataType.getMissingCell());
				}

				// set the datacells to tmp then add them back if outputUpdate is true
				if (m_outputUpdate) {
					if (iterator.hasNext()) {
						Vector allTmp = new Vector(allDataCells);
						allDataCells.removeAllElements();
						DataRow row = iterator.next();
						for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
							if (inDataVal == colPlaceTmp) {
								allDataCells.addAll(allTmp);
							} else {
								allDataCells.add(row.getCell(inDataVal));
							}
						}
					}
				}

				// For example, with 2 input rows, rows are added at rowID 0 and 1, and the third
				// pass computes a row that is dropped. In per-row mode that pass looks for file 3,
				// which the job list never names.
				if (rowID >= inData[0].getRowCount()) // prevents an extra
																// row from
																// being output
						continueToNextRow_0 = false;
				boolean isCan = false;
				// check if the exec was canceled
				try {
					// Cancellation is checked once per output row while the results are read.
					exec.checkCanceled();
				} catch (CanceledExecutionException cee) {
					isCan = true;
				}

				if (isCan) 
				{
					m_isRunning = false;
					m_status = "Canceled";
					m_isCanceled = true;
					notifyViews(this); // notify the view
					releaseTempResources(allTempReaders, allTempFiles, tmpDir);
					beforeCanceledException();
					throw new Exception("Canceled");
				}

				// Only rows from passes that did not end the loop are added. The error flags are
				// updated only for rows that are actually output.
				if (continueToNextRow_0) {
			    	anyOutput_0 = true;

				    DataCell dc[] = new DataCell[allDataCells.size()];
				    int q = 0;
				    for (Enumeration en = allDataCells.elements(); en.hasMoreElements();) {
				    	dc[q] = (DataCell) en.nextElement();
				    	q++;
				    }
	
					final DataRow row = new DefaultRow(rk, dc);
					bdc[0].addRowToTable(row);
					rowID++;
					if (hasErrorsForLine[0]) {
						hasErrors[0] = true;
					}
					if (hasAllErrors[0] && !hasErrorsForLine[0]) {
						hasAllErrors[0] = false;
					}
				}
			} // end while (continueToNextRow_0) {
			iterator.close();
			iterator1.close();
			if (iterator2 != null) iterator2.close();
			if (iterator3 != null) iterator3.close();

			// No row at all, for example with an empty input table where the first pass already
			// stops, fails with Output files not found after the error status, view logging and
			// cleanup.
			if (!anyOutput_0) {	
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				if (m_thread[0] != null && m_thread[0].isAlive()) {
					m_thread[0].join();
				}
				notifyViews(this); // notify the view
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				throw new Exception("Output files not found.");
			}
			
			logger.info("Finished preparing output: time "+((System.currentTimeMillis() - prevTime_OUTPUT_0))/1000.0+ " seconds");
		}
		
		// Closes the containers into the output table, using the rebuilt CT column spec where
		// redoDataTableSpec was set.
		MAEFileUtils.populateOutputDataTables(outputBT,
													bdc, redoDataTableSpec, allColumnSpecs,
													dataColumnSpecCreators, exec);

		// Normal end: readers and view streams are closed, and temporary files are removed only
		// when the delete.temp preference is set.
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		
	   	if (DraralinUIPlugin.getDefault().
	   			getPreferenceStore().getBoolean("delete.temp")) 
		{
			logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}

		// Saved with the settings, so loadValidatedSettingsFrom can show the same warning again
		// after the workflow is reopened.
		m_hasErrors = hasErrors[0];
		if (m_hasErrors) {
			setWarningMessage("Results of last execution has error(s)");
		}		
	
		// Resets the MmodConfGen flow variables and exports the backend command prefix as the
		// backend flow variable.
		resetFlowVariables("MmodConfGen");  
		pushFlowVariableString("backend",backend);

	    exec.setProgress(1, "Finished");
	    m_isRunning = false;
	    m_status = "Finished";
	    m_isComplete = true;
	    notifyViews(this); // notify the view
	    m_exec = null;
	    // Marks when execution finished; it stays 0 for a node that never completed.
	    m_endOfExecutionTime = System.currentTimeMillis();
		
		return outputBT;
	}

	/**
	 * Closes the temporary readers and view streams and, when the delete.temp preference is set,
	 * deletes the job's temporary files, as the cancel path after the run does.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		// Deletes by job-name prefix and then deletes the tracked list, which also covers
		// temporary files whose names were generated around that prefix.
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// Builds the output spec without running anything. It normalizes the output mode, checks
		// the host, picks or validates the MaestroValue column, and lays out the same columns that
		// execute produces.
		Vector<String> invalidSettingsStrings = new Vector<String>();
		{
			if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
				if (m_includeInput) {
					m_includeInput = false;
					m_outputInclude = true;
				} else {
					m_outputUpdate = true;
				}
			}
			// The host string is checked with the same MAEFileUtils method that
			// loadValidatedSettingsFrom uses.
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
			if (inSpecs!=null && inSpecs[0]!=null)
			{
				// A saved column name that is not in the current input is dropped, so the first
				// MaestroValue-compatible column is chosen instead.
				if (m_columnName != null)
					if (inSpecs[0].getColumnSpec(m_columnName) == null) {
						m_columnName = null;
					}
			}
			// default to the first Maestro column
			if ((m_columnName == null) || (m_columnName.trim().length() == 0)) {
			    for (int i = 0 ; i < inSpecs[0].getNumColumns() ; i++) {
			    	DataType dt = inSpecs[0].getColumnSpec(i).getType();
			    	if (dt.isCompatible(MaestroValue.class)) {
			    		m_columnName = inSpecs[0].getColumnSpec(i).getName();
			    		break;
			    	}
			    }
			}
			// Problems are gathered as messages and thrown together after the spec is built, so
			// one InvalidSettingsException reports all of them.
			if (   (m_columnName == null) 
				|| (m_columnName.trim().length() == 0)
				|| (inSpecs == null)
				|| (inSpecs[0] == null)
				|| (inSpecs[0].getColumnSpec(m_columnName) == null)
				|| (!inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class))){
				invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
			} 

			Vector<DataColumnSpecCreator> dataColumnSpecCreators[] = new Vector[1];
			for (int i = 0; i < 1; i++) {
				dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
			}
			DataColumnSpecCreator dcsc = null;
			if (inSpecs.length == 0) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType
						.getType(MaestroCell.class)));
				if (m_includeLog && !m_highThroughput) {
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", TextFileCell.TYPE));
				}
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("# of Conformers", DataType.getType(IntCell.class)));
				
				int colPlaceTmp = -1;
				if (m_columnName!=null) {
					colPlaceTmp = inSpecs[0] .findColumnIndex(m_columnName);
				}
				if (m_outputUpdate) {
					Vector<DataColumnSpecCreator> tmpList = new Vector<DataColumnSpecCreator>(dataColumnSpecCreators[0]);
					dataColumnSpecCreators[0].removeAllElements();
					for (int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++) {
						final String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
						if (m_outputUpdate && inDataVal == colPlaceTmp) {
							dataColumnSpecCreators[0].addAll(tmpList);
						} else {
							DataColumnSpecCreator tmpDCSP;
							dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0]
									.getColumnSpec(inDataVal)));
							// rename an input column that clashes with the new CT column
							String colName = inSpecs[0].getColumnSpec(inDataVal).getName();
							if (colName.equals("CT")) {
								tmpDCSP.setName(oldColumnName+"_input");
							}
						}
					}
				}
			} else {
				int oldColIdx;
				
				// Include mode puts every input column first with an _input suffix, as execute
				// does.
				if (m_outputInclude) {
					int p1 = 0;
					for (int inDataVal = 0; inDataVal < inSpecs[p1].getNumColumns(); inDataVal++) {
						final String oldColumnName = inSpecs[p1].getColumnSpec(inDataVal).getName();
						DataColumnSpecCreator tmpDCSP;
						dataColumnSpecCreators[p1].add(tmpDCSP = new DataColumnSpecCreator(inSpecs[p1].getColumnSpec(inDataVal)));
						tmpDCSP.setName(oldColumnName+"_input");
					}
				}

				// carry over the ct_fields property of the input column
				oldColIdx = inSpecs[0].findColumnIndex(m_columnName);
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", DataType
						.getType(MaestroCell.class)));
				Hashtable<String, String> props_0_2 = new Hashtable<String, String>();
				String oldProps_0_2 = "";
				if (oldColIdx >= 0) {
					oldProps_0_2 = inSpecs[0].getColumnSpec(oldColIdx).getProperties()
							.getProperty("ct_fields");
				}
				if (oldProps_0_2 != null) {
					props_0_2.put("ct_fields", oldProps_0_2);
				}
				DataColumnProperties dcp_0_2 = new DataColumnProperties(props_0_2);
				dcsc.setProperties(dcp_0_2);
				if (m_includeLog && !m_highThroughput) {
					dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("Log", TextFileCell.TYPE));
				}
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("# of Conformers", DataType.getType(IntCell.class)));
				
				
				int colPlaceTmp = -1;
				if (m_columnName!=null) {
					colPlaceTmp = inSpecs[0] .findColumnIndex(m_columnName);
				}
				if (m_outputUpdate) {
					Vector<DataColumnSpecCreator> tmpList = new Vector<DataColumnSpecCreator>(dataColumnSpecCreators[0]);
					dataColumnSpecCreators[0].removeAllElements();
					for (int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++) {
						final String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
						if (m_outputUpdate && inDataVal == colPlaceTmp) {
							dataColumnSpecCreators[0].addAll(tmpList);
						} else {
							DataColumnSpecCreator tmpDCSP;
							dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0]
									.getColumnSpec(inDataVal)));
							// rename an input column that clashes with the new CT column
							String colName = inSpecs[0].getColumnSpec(inDataVal).getName();
							if (colName.equals("CT")) {
								tmpDCSP.setName(oldColumnName+"_input");
							}
						}
					}
				}
			}
			// Joins the messages with and, for example A and B becomes A and B. A single message
			// is thrown unchanged.
			if (!invalidSettingsStrings.isEmpty()) {
				String invString = "";
				for (Enumeration en = invalidSettingsStrings.elements(); en.hasMoreElements();) {
					String iS = (String) en.nextElement();
					if (en.hasMoreElements()) {
						invString += iS + " and ";
					} else {
						invString += iS;
					}
				}
				throw new InvalidSettingsException(invString);
			}
			DataTableSpec[] dts = new DataTableSpec[1];
			for (int i = 0; i < 1; i++) {
				// A table spec is made only when there are column creators. With none, the
				// returned slot stays null.
				if (dataColumnSpecCreators[i].size() > 0) {
					DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i]
							.size()];
					int j = 0;
					for (Enumeration en = dataColumnSpecCreators[i].elements(); en.hasMoreElements(); j++) {
						dcsc = (DataColumnSpecCreator) en.nextElement();
						allDataColumnSpecsForTable[j] = dcsc.createSpec();
					}
					dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
				}
			}
			return dts;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Writes every setting under its CFG_ key. Status flags are not written here; they go to
		// saveInternals.
		settings.addBoolean(CFG_HAS_ERRORS, m_hasErrors);
		settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
		settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);
		settings.addBoolean(CFG_HIGH_THROUGHPUT, m_highThroughput);

		settings.addString(CFG_COLUMN_NAME, m_columnName);
		
		settings.addString(CFG_FORCE_FIELD, m_forceField);
		settings.addString(CFG_SOLVENT, m_solvent);
		settings.addString(CFG_ELECTROSTATICS, m_electrostatics);
		settings.addString(CFG_DIELECTRIC_CONSTANT, m_dielectricConstant);
		settings.addString(CFG_CHARGE_TYPE, m_chargeType);
		settings.addString(CFG_CUTOFF_TYPE, m_cutoffType);
		settings.addString(CFG_VAN_DER_WAALS, m_vanDerWaals);
		settings.addString(CFG_ELECTRO_CUTOFF, m_electroCutoff);
		settings.addBoolean(CFG_SUPPRESS_HB_ELECTRO, m_suppressHBElectro);
		settings.addString(CFG_METHOD_TYPE, m_methodType);
		settings.addString(CFG_NUM_PRE_MIN_STEPS, m_numPreMinSteps);
		settings.addString(CFG_NUM_POST_MIN_STEPS, m_numPostMinSteps);
		settings.addString(CFG_CONVERGE_ON, m_convergeOn);
		settings.addString(CFG_CONVERGENCE_THRESHOLD, m_convThreshold);
		settings.addString(CFG_MAX_NUM_SEARCH_MOVES, m_maxNumSearchMoves);
		settings.addBoolean(CFG_USE_STEPS_ROT_BOND, m_useStepsRotBond);
		settings.addString(CFG_STEPS_ROT_BOND, m_stepsRotBond);
		settings.addBoolean(CFG_SHOULD_SAVE_AT_MOST_CONF, m_saveAtMostConf);
		settings.addString(CFG_MAX_NUM_CONFORMERS, m_maxNumConformers);
		settings.addBoolean(CFG_DISTINGUISH_MIRROR, m_distinguishMirror);

		settings.addBoolean(CFG_SEARCH_MODE_RAPID, m_searchModeR);
		settings.addBoolean(CFG_SEARCH_MODE_THOROUGH, m_searchModeT);
		settings.addString(CFG_SEARCH_MODE, m_searchMode);

		settings.addString(CFG_AMIDE_TREATMENT, m_amideTreatment);
		settings.addBoolean(CFG_SAMPLE_RINGS, m_sampleRings);
		settings.addString(CFG_MAX_RING_CONF, m_maxRingConf);
		settings.addString(CFG_ENERGY_WINDOW, m_energyWindow);
		
		settings.addString(CFG_COMPARE_CONFORMERS_TYPE, m_compareConformersType);
		
		settings.addString(CFG_DIST_CUTOFF, m_distCutoff);
		settings.addString(CFG_MAX_TORSION_ANGLE, m_maxTorsionAngle);
		settings.addString(CFG_JOB_NAME, m_jobname);
		
		settings.addString("hostname", m_hostname);
		settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
		settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
		settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
		
		// Stores the plugin bundle version so that loading can log when a workflow was saved by a
		// different version.
		String versionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get(
		"Bundle-Version");
		settings.addString("draralin_plugin_version", versionString);


	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// A missing or unreadable version is only logged. Version differences never block loading.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception e) {}
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString!=null && !(loadedVersionString.toString().trim().length()==0)) {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
				}
			} else {
				logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			}

		} catch (Exception e) {}
		// Keys read inside try blocks keep their current value when absent. Keys read without one
		// (include input, include log, force field, step counts, max conformers, search mode,
		// amide treatment, energy window, distance cutoff, job name, hostname) abort the load with
		// InvalidSettingsException.
		try {
			m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
		} catch (InvalidSettingsException ex) {}
		m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
		m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
		try {
			m_highThroughput = settings.getBoolean(CFG_HIGH_THROUGHPUT);
		} catch (InvalidSettingsException ex) {}
		try {
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception e) {}	

		// The stored force field is passed through FFLDUtils.validateFFLD against this node's
		// allowed list before use.
		m_forceField = FFLDUtils.validateFFLD(settings.getString(CFG_FORCE_FIELD), m_allowedFFLDs);
		try {
			m_solvent = settings.getString(CFG_SOLVENT);
		} catch (InvalidSettingsException ex) {}
		try {
			m_electrostatics = settings.getString(CFG_ELECTROSTATICS);
		} catch (InvalidSettingsException ex) {}	
		try {
			m_dielectricConstant = settings.getString(CFG_DIELECTRIC_CONSTANT);
		} catch (InvalidSettingsException ex) {}
		try {
			m_chargeType = settings.getString(CFG_CHARGE_TYPE);
		} catch (InvalidSettingsException ex) {}
		try {
			m_cutoffType = settings.getString(CFG_CUTOFF_TYPE);
		} catch (InvalidSettingsException ex) {}
		try {
			m_vanDerWaals = settings.getString(CFG_VAN_DER_WAALS);
		} catch (InvalidSettingsException ex) {}	
		try {
			m_electroCutoff = settings.getString(CFG_ELECTRO_CUTOFF);
		} catch (InvalidSettingsException ex) {}
		try {
			m_suppressHBElectro = settings.getBoolean(CFG_SUPPRESS_HB_ELECTRO);
		} catch (InvalidSettingsException ex) {}			
		try {
			m_methodType = settings.getString(CFG_METHOD_TYPE);
		} catch (InvalidSettingsException ex) {}			
		m_numPreMinSteps = settings.getString(CFG_NUM_PRE_MIN_STEPS);
		m_numPostMinSteps = settings.getString(CFG_NUM_POST_MIN_STEPS);		
		try {
			m_convergeOn = settings.getString(CFG_CONVERGE_ON);
		} catch (InvalidSettingsException ex) {}		
		try {
			m_convThreshold = settings.getString(CFG_CONVERGENCE_THRESHOLD);
		} catch (InvalidSettingsException ex) {}	
				
		try {
			m_maxNumSearchMoves= settings.getString(CFG_MAX_NUM_SEARCH_MOVES);
		} catch (InvalidSettingsException ex) {}
		try {
			m_useStepsRotBond = settings.getBoolean(CFG_USE_STEPS_ROT_BOND);
		} catch (InvalidSettingsException ex) {}
		try {
			m_stepsRotBond = settings.getString(CFG_STEPS_ROT_BOND);
		} catch (InvalidSettingsException ex) {}		
		try {
			m_saveAtMostConf = settings.getBoolean(CFG_SHOULD_SAVE_AT_MOST_CONF);
		} catch (InvalidSettingsException ex) {}
		m_maxNumConformers = settings.getString(CFG_MAX_NUM_CONFORMERS);
		try {
			m_distinguishMirror = settings.getBoolean(CFG_DISTINGUISH_MIRROR);
		} catch (InvalidSettingsException ex) {}			
		
		try {
			m_searchModeR = settings.getBoolean(CFG_SEARCH_MODE_RAPID);
		} catch (InvalidSettingsException ex) {}		
		try {
			m_searchModeT = settings.getBoolean(CFG_SEARCH_MODE_THOROUGH);
		} catch (InvalidSettingsException ex) {}
		m_searchMode = settings.getString(CFG_SEARCH_MODE);
		
		m_amideTreatment = settings.getString(CFG_AMIDE_TREATMENT);
		
		try {
			m_sampleRings = settings.getBoolean(CFG_SAMPLE_RINGS);
		} catch (InvalidSettingsException ex) {}
		try {
			m_maxRingConf = settings.getString(CFG_MAX_RING_CONF);
		} catch (InvalidSettingsException ex) {}
		m_energyWindow = settings.getString(CFG_ENERGY_WINDOW);
		
		try {
			m_compareConformersType = settings.getString(CFG_COMPARE_CONFORMERS_TYPE);
		} catch (InvalidSettingsException ex) {}
		m_distCutoff = settings.getString(CFG_DIST_CUTOFF);
		try {
			m_maxTorsionAngle = settings.getString(CFG_MAX_TORSION_ANGLE);
		} catch (InvalidSettingsException ex) {}		
		m_jobname = settings.getString(CFG_JOB_NAME);

		m_hostname = settings.getString("hostname");
		try {
			// A host string that fails the check is only logged as a warning, and the loaded value
			// is kept.
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		} catch (Exception hex) {
			logger.warn(hex.getMessage());
		}
		try {
			m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
		} catch (InvalidSettingsException ex_positive_load) {}
		try {
			m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
		} catch (InvalidSettingsException ex_update_load) {}
		try {
			m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
		} catch (InvalidSettingsException ex_newpanel_load) {}		
		// Restores the status flags if present. They all sit in one try block, so the first
		// missing key skips the remaining ones.
		try {			
			for (int p = 0;p<0;p++) {
				viewText[p] = settings.getString("view_"+p);
				beforeViewText[p] = settings.getString("bview_"+p);
				afterViewText[p] = settings.getString("aview_"+p);
				viewTextIsHTML[p] = settings.getBoolean("hview_"+p);
			}
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");
		} catch (InvalidSettingsException ise) {
		}
		// Shows the last run's error warning again from the restored flag.
		if (m_hasErrors) {
			setWarningMessage("Results of last execution has error(s)");
		}		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Reads the same keys as loadValidatedSettingsFrom without storing them. Only the keys
		// read outside a try block can reject the settings.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception e) {}
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString!=null && !(loadedVersionString.toString().trim().length()==0)) {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
				}
			} else {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			}

		} catch (Exception e) {}
		try {
			settings.getBoolean(CFG_HAS_ERRORS);
		} catch (InvalidSettingsException e) {}
		settings.getBoolean(CFG_INCLUDE_INPUT);
		settings.getBoolean(CFG_INCLUDE_LOG);
		try {
			settings.getBoolean(CFG_HIGH_THROUGHPUT);
		} catch (InvalidSettingsException e) {}
		try {
			settings.getString(CFG_COLUMN_NAME);
		} catch (Exception e) {}
		settings.getString(CFG_FORCE_FIELD);
		try {
			settings.getString(CFG_SOLVENT);
		} catch (InvalidSettingsException ex) {}
		try {
			settings.getString(CFG_ELECTROSTATICS);
		} catch (InvalidSettingsException ex) {}	
		try {
			settings.getString(CFG_DIELECTRIC_CONSTANT);
		} catch (InvalidSettingsException ex) {}
		try {
			settings.getString(CFG_CHARGE_TYPE);
		} catch (InvalidSettingsException ex) {}
		try {
			settings.getString(CFG_CUTOFF_TYPE);
		} catch (InvalidSettingsException ex) {}
		try {
			settings.getString(CFG_VAN_DER_WAALS);
		} catch (InvalidSettingsException ex) {}	
		try {
			settings.getString(CFG_ELECTRO_CUTOFF);
		} catch (InvalidSettingsException ex) {}
		try {
			settings.getBoolean(CFG_SUPPRESS_HB_ELECTRO);
		} catch (InvalidSettingsException ex) {}			
		try {
			settings.getString(CFG_METHOD_TYPE);
		} catch (InvalidSettingsException ex) {}			
		settings.getString(CFG_NUM_PRE_MIN_STEPS);
		settings.getString(CFG_NUM_POST_MIN_STEPS);	
		try {
			settings.getString(CFG_CONVERGE_ON);
		} catch (InvalidSettingsException ex) {}		
		try {
			settings.getString(CFG_CONVERGENCE_THRESHOLD);
		} catch (InvalidSettingsException ex) {}		
				
		try {
			settings.getString(CFG_MAX_NUM_SEARCH_MOVES);
		} catch (InvalidSettingsException ex) {}
		try {
			settings.getBoolean(CFG_USE_STEPS_ROT_BOND);
		} catch (InvalidSettingsException ex) {}
		try {
			settings.getString(CFG_STEPS_ROT_BOND);
		} catch (InvalidSettingsException ex) {}		
		try {
			settings.getBoolean(CFG_SHOULD_SAVE_AT_MOST_CONF);
		} catch (InvalidSettingsException ex) {}
		settings.getString(CFG_MAX_NUM_CONFORMERS);
		try {
			settings.getBoolean(CFG_DISTINGUISH_MIRROR);
		} catch (InvalidSettingsException ex) {}			
		
		try {
			settings.getBoolean(CFG_SEARCH_MODE_RAPID);
		} catch (InvalidSettingsException ex) {}		
		try {
			settings.getBoolean(CFG_SEARCH_MODE_THOROUGH);
		} catch (InvalidSettingsException ex) {}
		settings.getString(CFG_SEARCH_MODE);
		
		settings.getString(CFG_AMIDE_TREATMENT);
		
		try {
			settings.getBoolean(CFG_SAMPLE_RINGS);
		} catch (InvalidSettingsException ex) {}
		try {
			settings.getString(CFG_MAX_RING_CONF);
		} catch (InvalidSettingsException ex) {}
		settings.getString(CFG_ENERGY_WINDOW);
		
		try {
			settings.getString(CFG_COMPARE_CONFORMERS_TYPE);
		} catch (InvalidSettingsException ex) {}
		settings.getString(CFG_DIST_CUTOFF);
		try {
			settings.getString(CFG_MAX_TORSION_ANGLE);
		} catch (InvalidSettingsException ex) {}		
		settings.getString(CFG_JOB_NAME);
		
		settings.getString("hostname");
		try {
			settings.getBoolean(CFG_OUTPUT_INCLUDE);
		} catch (InvalidSettingsException ex_positive_load) {}
		try {
			settings.getBoolean(CFG_OUTPUT_UPDATE);
		} catch (InvalidSettingsException ex_update_load) {}
		try {
			settings.getBoolean(CFG_OUTPUT_NOTHING);
		} catch (InvalidSettingsException ex_newpanel_load) {}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// Restores the five status entries from internalData.xml when that file exists. A missing
		// file leaves the current status unchanged.
		try {
			File f = new File(nodeInternDir, "internalData.xml");
			FileInputStream fis;
			NodeSettingsRO ro;
			if (f.exists()) {
				fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");
				for (int v = 0;v<0; v++) {
					try {
						Config subConfig = config.getConfig("view_"+v);
						viewText[v] = subConfig.getString("view");
						beforeViewText[v] = subConfig.getString("bview");
						afterViewText[v] = subConfig.getString("aview");
						viewTextIsHTML[v] = subConfig.getBoolean("hview");
					} catch (Exception e_readview) {}
				}
				ro = config;
			}
		} catch (InvalidSettingsException ex) {
			// Settings errors from the XML are rethrown as IOException, with the original attached
			// as the cause.
			final IOException ioe = new IOException(ex.getMessage());
			ioe.initCause(ex);
			throw ioe;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// Saves the status flags to internalData.xml under the config name MMConfgen_internal, in
		// the same keys that loadInternals reads.
		Config config = new NodeSettings("MMConfgen_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		Config subConfig;
		for (int v = 0;v<0; v++) {
				subConfig = config.addConfig("view_"+v);
				if (viewText[v] != null) {
					viewText[v] = viewText[v].replaceAll(String.valueOf('\f'), ""); // remove form feed character
					subConfig.addString("view",viewText[v]);
				} else {
					subConfig.addString("view","");
				}
				subConfig.addBoolean("hview",viewTextIsHTML[v]);
				if (beforeViewText[v] != null) {
					subConfig.addString("bview",beforeViewText[v]);
				} else {
					subConfig.addString("bview","");
				}
				if (afterViewText[v] != null) {
					subConfig.addString("aview",afterViewText[v]);
				} else {
					subConfig.addString("aview","");
				}
		}

		Config settings = config;
		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos;
		fos = new FileOutputStream(f);
		config.saveToXML(fos);

	}
}
