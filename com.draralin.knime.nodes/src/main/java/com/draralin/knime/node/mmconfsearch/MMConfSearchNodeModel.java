/*
 * Runs a conformational search on every structure in one selected input column and turns the
 * results into an output table. execute writes one .mae input file per row into the configured
 * temp directory and builds one command line per molecule. Those command lines, plus a list of
 * input/output name pairs, go into two temp job files, and a background thread launches
 * cmdRunner.py through the "run -HOST" launcher. A second thread keeps the views updated while
 * that runs. After both finish, execute reads the "-out.mae" and ".log" files, named by job name,
 * row and molecule, and builds rows in the layout configure predicts. Settings go through paired
 * CFG_ keys, and the status flags are saved as internals.
 */
package com.draralin.knime.node.mmconfsearch;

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
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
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
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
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
 * Node model with one input table and one output table. The status fields set throughout
 * (m_isRunning, m_status, m_isError and so on) are not declared in this class, so they come from
 * SchroNodeModel; notifyViews pushes their current values to the views.
 */
public class MMConfSearchNodeModel extends SchroNodeModel {
	/**
	 * Set in the constructor so that the anonymous Thread subclasses in execute can reach this
	 * model; inside those threads a bare this would mean the Thread.
	 */
	MMConfSearchNodeModel thisObj = null;

	/**
	 * Passed as the node name to NodeUtils.parseCmdForFlowVariables when flow variables are
	 * substituted into the command line.
	 */
	static String nodeName = "MMConfSearch";
	
	/**
	 * Formats the current time as hours:minutes:seconds followed by month.day.year. If building or
	 * applying that pattern throws, it falls back to the locale's short-date, long-time format, so
	 * a string is returned in either case.
	 */
	static String getDateString(){
		try{ 
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		}
		catch(Exception ex){
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * One-slot holders indexed by exec number; this node has only exec 0. Arrays are used so the
	 * MAEFileUtils helpers and background threads can read and replace the slot contents.
	 */
	Process[] procs = new Process[1];
    boolean[] useWinRun = new boolean[1];
	
	boolean[] useWinSh = new boolean[1];
	{
		useWinSh[0] = false;
	}
	
	boolean[] useWinNothing = new boolean[1];
	{
		useWinNothing[0] = false;
	}
	
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	{
		executableHasViewThatReadsFromStream[0] = false;
	}
	
	/**
	 * View bookkeeping arrays, indexed by view number and sized zero here. They are handed as a
	 * group to the MAEFileUtils view helpers along with the exec-numbered stream arrays.
	 */
	int[] viewStreamFromExec = new int[0];
	int[] addToViewStreamFromExec = new int[0];
	int[] viewStream = new int[0];
	int[] addToViewStream = new int[0];
	int[] addToViewStreamViewNumber = new int[0];
	boolean[] viewIsStream = new boolean[0];
	boolean[] addToViewIsStream = new boolean[0];
	File[] viewFiles = new File[0];
	File[] addToViewFiles =  new File[0];
    
	/**
	 * Hands all view and stream state for exec procNum to MAEFileUtils.clearProc. The views are
	 * notified only when that helper returns true, so an unchanged state does not trigger a
	 * redraw.
	 */
	public void clearProc(int procNum){
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,
				viewStream,viewText,addToViewStream,addToViewStreamViewNumber,
				addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,execISout,execISerr,
				logger,procNum);
		if (shouldNotify){
			notifyViews(this);
		}
	}
	
	/**
	 * Reloads view state for exec procNum by passing every view array, the stream holders and
	 * procs to MAEFileUtils.reloadProc. Unlike clearProc, it does not notify views itself.
	 */
	public void reloadProc(int procNum){
		MAEFileUtils.reloadProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,
				viewStream,addToViewStream,
				addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,viewIsStream,addToViewIsStream,beforeViewText,afterViewText,
				viewFiles,addToViewFiles,
				executableHasViewThatReadsFromStream,execISout,execISerr,procs,procNum);
	}
	/**
	 * One input port and one output port; thisObj must be set here, before execute builds any
	 * threads that use it.
	 */
	protected MMConfSearchNodeModel() {
		super(1, 1);
		thisObj = this;
	}

	
	
	/**
	 * Constant for flag indicating if any errors occurred during execution.
	 */
	static String CFG_HAS_ERRORS = "has_errors";
	/**
	 * Flag indicating if any errors occurred during execution.
	 */
	boolean m_hasErrors = false;

    /**
     * Each CFG_ constant is the settings key under which saveSettingsTo writes, and
     * loadValidatedSettingsFrom reads, the field declared right after it.
     */
    static String CFG_INCLUDE_INPUT = "include_input";
    boolean m_includeInput = false;
    
	static String CFG_INCLUDE_LOG = "include_log";
	boolean m_includeLog = false;
	
	/**
	 * Name of the structure column to process. configure clears it when the column is absent from
	 * the input spec, then fills it with the first MaestroValue-compatible column when it is
	 * empty.
	 */
	static String CFG_COLUMN_NAME = "column_name";
	String m_columnName = "";

	/**
	 * Name of the input file written for the current row.
	 */
	String m_fn_columnName = "";


	/**
	 * Display text mapped to the --protocol value in execute: "MCMM" gives mcmm, "LMOD" gives lmod
	 * and the mixed-mode text gives mcmmlmod. Any other text leaves the protocol empty.
	 */
	static String CFG_METHOD = "method";
	String m_method = "MCMM/LMOD (mixed mode)";
	
	/**
	 * The numeric options here and below are kept as strings and appended to the command line as
	 * typed; none of them is parsed except m_maxNumConformers.
	 */
	static String CFG_MC_STEPS = "mc_steps";
	public String m_mcSteps = "1000";
	
	/**
	 * When m_useStepsRotBond is false, execute sends "0" as --AUOP-steps instead of
	 * m_stepsRotBond.
	 */
	static String CFG_USE_STEPS_ROT_BOND = "use_steps_rot_bond";
	boolean m_useStepsRotBond = true;
	static String CFG_STEPS_ROT_BOND = "steps_rot_bond";
	public String m_stepsRotBond = "100";
	
	/**
	 * Sent as --energy-window; m_distCutoff below is sent as --DCRC.
	 */
	static String CFG_ENERGY_WINDOW = "energy_window";
	public String m_energyWindow = "21.0";
	
	static String CFG_DIST_CUTOFF = "dist_cutoff";
	public String m_distCutoff = "0.5";
	
	static String CFG_MINIMIZATION_ALGORITHM = "minalgo";
	String m_minalgo = "PRCG";
			
	/**
	 * Written as --distinguish-enantiomers=true or false.
	 */
	static String CFG_RETAIN_MIRROR_IMAGE = "retain_mirror_image";
	boolean m_retainMirrorImage = true;
			
	static String CFG_MAX_NUM_MIN_STEPS = "max_num_min_steps";
	public String m_maxNumMinSteps = "500";
	
	/**
	 * Lowercased before it is sent as --minimization-convergence-type, so the default "Gradient"
	 * becomes "gradient".
	 */
	static String CFG_CONVERGE_ON = "convergence_type";
	String m_convergeOn = "Gradient";
	
	static String CFG_CONVERGENCE_THRESHOLD = "convergence_threshold";
	public String m_convThreshold = "0.0500";
	
	static String CFG_FORCE_FIELD = "forcefield";
	/**
	 * Force fields this node accepts; loadValidatedSettingsFrom passes the loaded name through
	 * FFLDUtils.validateFFLD against this list. execute converts the chosen name with
	 * getFFLDValueForCommandline for --forcefield.
	 */
	static final List<String> m_allowedFFLDs = FFLDUtils.getFFLDs(FFLDUtils.FFLDNode.MM_CONF_SEARCH);
    String m_forceField = FFLDUtils.getDefault();
    
	static String CFG_SOLVENT = "solvent";
	String m_solvent = "Water";
	
	/**
	 * Mapped in execute: "Constant dielectric" gives constant, "Distance-dependent" gives distance
	 * and "Force field defined" gives forcefield; any other text sends an empty --electrostatics.
	 */
	static String CFG_ELECTROSTATICS = "electrostatics";
	String m_electrostatics = "Constant dielectric";

	static String CFG_DIELECTRIC_CONSTANT = "dielectric_constant";
	public String m_dielectricConstant = "1.0";
	
	/**
	 * Parsed with Integer.valueOf only when m_conformersAll is false; otherwise --max-conformers=0
	 * is sent. Text that is not an integer then makes execute throw NumberFormatException before
	 * anything runs.
	 */
	static String CFG_MAX_NUM_CONFORMERS = "max_conformers";
	public String m_maxNumConformers = "1";
	
	static String CFG_CONFORMERS_ALL = "conformers_all";
	boolean m_conformersAll = true;
	
	static String CFG_USE_MAX_CONFORMERS = "use_max_conformers";
	boolean m_useMaxConformers = false;
	
	/**
	 * Saved and loaded, but execute overwrites it at the start of each run with
	 * "mmconfsearch_job_" plus a random number. All temp file names and the cleanup prefix use
	 * that fresh value.
	 */
	static String CFG_JOB_NAME = "jobname";
	public String m_jobname = "";
	
	
	
	
	/**
	 * Only "Structure File" sends --CHGF=true; every other value, null included, sends false.
	 */
	static String CFG_CHARGE_TYPE = "charge_type";
	String m_chargeType = "Force field";
	
	/**
	 * "Normal", "Extended", "None" or "User-defined" select the --non-bonded-cutoffs value. Only
	 * "User-defined" also sends the three EXNB cutoffs below.
	 */
	static String CFG_CUTOFF_TYPE = "cutoff_type";
	String m_cutoffType = "Extended";
	
	static String CFG_VAN_DER_WAALS = "van_der_waals";
	public String m_vanDerWaals = "8.0";
	
	static String CFG_ELECTRO_CUTOFF = "electrostatic_cutoff";
	public String m_electroCutoff = "20.0";
	
	static String CFG_HBOND_CUTOFF = "hbond_cutoff";
	public String m_hbondCutoff = "4.0";
	
	/**
	 * Optional; configure rejects a non-blank name that is not an existing file, and execute
	 * passes it through MAEFileUtils.convertFileName before sending --sbc-file.
	 */
	static String CFG_SBC_FILE_NAME = "sbc_file_name";
	String m_sbcFileName = "";
	
	/**
	 * Output layout selectors. m_outputInclude keeps all input columns and appends the result
	 * columns. m_outputUpdate puts the result columns in place of the structure column. With
	 * neither, only the result columns are produced. If all three are false, execute and configure
	 * switch m_outputUpdate on.
	 */
	static String CFG_OUTPUT_INCLUDE = "output_include";
	boolean m_outputInclude = false;
	static String CFG_OUTPUT_UPDATE = "output_update";
	boolean m_outputUpdate = true;
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	boolean m_outputJustOutput = false;


	
	/**
	 * Molecule count written for each input row, indexed by row number minus one. It decides how
	 * many command lines a row gets and how many output and log files are read back for it.
	 */
	int[] m_molsPerRow;
	
	/**
	 * Constant for the logger object.
	 */
	public static NodeLogger logger = NodeLogger.getLogger(MMConfSearchNodeModel.class);
	/**
	 * Constant for whether to log a view upon error.
	 * Argument position is view number.
	 */
	public boolean[] viewShouldLogOnError = new boolean[0];
	/**
	 * Constant for whether the text of a view is HTML. <br>
	 * Argument position is view number.
	 */
	public boolean[] viewTextIsHTML = new boolean[0];
	/**
	 * Constant for views to be displayed before the executable has run. <br>
	 * Argument position is view number.
	 */
	public String[] beforeViewText = new String[0];
	/**
	 * Constant for views to be created during execution. <br>
	 * Argument position is view number.
	 */
	public String[] viewText = new String[0];
	/**
	 * Constant for views to be added after execution has completed. <br>
	 * Argument position is view number.
	 */
	public String[] afterViewText = new String[0];
	/**
	 * Constant for what time the execution completed. 
	 */
	public long m_endOfExecutionTime = 0;
	{
		for (int viewNum = 0; viewNum < 0; viewNum++) {
			beforeViewText[viewNum] = "";
			viewText[viewNum] = "";
			afterViewText[viewNum] = "";
			viewShouldLogOnError[viewNum] = false;
			viewTextIsHTML[viewNum] = false;
		}
	}
	/**
	 * Constant for InputStreams for the files of a view. <br>
	 * Argument position is view number.
	 */
	public InputStream[] viewFilesIS = new InputStream[0];
	/**
	 * Constant for InputStreams for the second files of a view. <br>
	 * Argument position is view number.
	 */
	public InputStream[] viewFilesIS2 = new InputStream[0];
	/**
	 * Constant for InputStreams for the files added to a view. <br>
	 * Argument position is view number.
	 */
	public InputStream[] addToViewFilesIS = new InputStream[0];
	/**
	 * Constant for InputStreams for the second files added to a view. <br>
	 * Argument position is view number.
	 */
	public InputStream[] addToViewFilesIS2 = new InputStream[0];
	/**
	 * Constant for InputStreams for the standard output of the executable. <br>
	 * Argument position is exec number.
	 */
	public InputStream[] execISout = new InputStream[1];
	/**
	 * Constant for InputStreams for the standard error of the executable.  <br>
	 * Argument position is exec number.
	 */
	public InputStream[] execISerr = new InputStream[1];
	/**
	 * Constant for the currently running threads. <br>
	 * Argument position is exec number.
	 */
	Thread[] m_thread = new Thread[1];
	{
		// Holds the view-updating thread while execute waits on the search, and is cleared once
		// the search thread ends.
		m_thread[0] = null;
	}
	/**
	 * Constant for the currently running executables. <br>
	 * Argument position is exec number.
	 */
	public Process[] m_procArr = new Process[1];
	{
		// Slot the view thread and MAEFileUtils helpers read for the running process; execute
		// clears it before and after the wait.
		m_procArr[0] = null;
	}

	/**
	 * Runs the whole job in three stages. A worker thread writes inputs and job lists, then
	 * launches and waits for the runner, while a view thread mirrors its progress. Once the worker
	 * has been joined, execute handles cancel and I/O failures. It then rebuilds output rows from
	 * the files left in the temp directory. Status flags and notifyViews bracket each stage, so
	 * the views always show the current phase.
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		final HashMap<String,DataRow>[] 
				smilesColToMolCol = new HashMap[1];
		for(int smilesIndex = 0;smilesIndex < 1;smilesIndex++){
			smilesColToMolCol[smilesIndex] = new HashMap<String,DataRow>();
		}
		
		/**
		 * Value storing the newline character.
		 */
		String newline = MAEFileUtils.newline;
		
		allJobIdsToWaitFor.removeAllElements();

		// Every temp file created here is recorded so cleanup can delete it when the "delete.temp"
		// preference is on. Readers are recorded so a cancel or error can close them.
		final Vector<File> allTempFiles = new Vector<File>();
		final Vector<Reader> allTempReaders = new Vector<Reader>();
		
		// The license check comes before any file or process work, so an unlicensed run leaves
		// nothing behind.
		if(!DraralinUIPlugin.getHasLicense())throw new Exception("License is not correctly set");
		
		// All input files, job lists, outputs and logs live in this preference-configured
		// directory, and the runner is started with it as its working directory. It must therefore
		// exist and be a directory before anything is written.
		final String tmpDirStrF = DraralinUIPlugin
				.getDefault().getPreferenceStore().getString(
						"temp.dir");

		final File tmpDirF = new File(tmpDirStrF);

		if (!tmpDirF.exists() || !tmpDirF.isDirectory())
			throw new Exception("Temporary Directory '"
					+ tmpDirStrF
					+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");

		for (int dirIndex = 0; dirIndex < 0; dirIndex++) {
			beforeViewText[dirIndex] = "";
			viewText[dirIndex] = "";
			afterViewText[dirIndex] = "";
			viewTextIsHTML[dirIndex] = false;
		}
		
        // DRARALIN locates the "run" launcher. When it is unset, the error status is published to
        // the views before the exception, so the view shows the failure as well as the log.
        String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
        if(draralinVarTMP==null)
        {
        	FileNotFoundException fnfe = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
        	throw fnfe;
        }
        // On non-Windows hosts this prefix, with its trailing separator, is joined directly to
        // "run" in the runner command.
        final String draralinVar = draralinVarTMP + MAEFileUtils.separator;
        
		

		// A fresh random job name per run keeps concurrent or repeated runs from sharing file
		// names in the temp directory. Cleanup later deletes every file there that starts with
		// this prefix.
		m_jobname = "mmconfsearch_job_" + Math.abs(new Random().nextInt());

		// Same fallback as configure, so an all-false output choice behaves like "update" in both
		// the spec and the data.
		if(!m_outputInclude && !m_outputUpdate && !m_outputJustOutput)m_outputUpdate = true;
		final boolean m_onlyIncludeInput = m_outputInclude;
		final boolean m_replaceColumn = m_outputUpdate;
    
		String methodStr = "";
		if (m_method.equals("MCMM")) {
			methodStr = "mcmm";
		} else if (m_method.equals("LMOD")) {
			methodStr = "lmod";
		} else if (m_method.equals("MCMM/LMOD (mixed mode)")) {
			methodStr = "mcmmlmod";
		}
		final String m_methodStr = methodStr;
		
		String electrostaticsStr = "";
		if (m_electrostatics.equals("Constant dielectric")) {
			electrostaticsStr = "constant";
		} else if (m_electrostatics.equals("Distance-dependent")) {
			electrostaticsStr = "distance";
		} else if (m_electrostatics.equals("Force field defined")) {
			electrostaticsStr = "forcefield";
		}
		final String m_electrostaticsStr = electrostaticsStr;
		
		
		// 0 asks for all conformers. For example, m_conformersAll=false with
		// m_maxNumConformers="25" sends --max-conformers=25.
		final int m_actualMaxNumConformers = (m_conformersAll ? 0 : Integer
				.valueOf(m_maxNumConformers));
		
		final String m_useCharges = (m_chargeType != null
				&& m_chargeType.equals("Structure File") ? "true" : "false");
		
		// nonBondedCutoffs stays empty when m_cutoffType is null or unrecognised. The user-defined
		// flag is set only by "User-defined", and it alone adds the EXNB options.
		String nonBondedCutoffs = "";
		boolean userDefinedBondedCutoffs = false;
		if (m_cutoffType != null) {
			if (m_cutoffType.equals("Normal")) {
				nonBondedCutoffs = "normal";
			} else if (m_cutoffType.equals("Extended")) {
				nonBondedCutoffs = "extended";
			} else if (m_cutoffType.equals("None")) {
				nonBondedCutoffs = "none";
			} else if (m_cutoffType.equals("User-defined")) {
				nonBondedCutoffs = "user";
				userDefinedBondedCutoffs = true;
			}
		}
		String sbcFileNameTemp = MAEFileUtils.convertFileName(m_sbcFileName);

		final String sbcFileName =sbcFileNameTemp;
		final String m_nonBondedCutoffs = nonBondedCutoffs;
		final boolean m_userDefinedBondedCutoffs = userDefinedBondedCutoffs;
		final String m_convergeOnStr = m_convergeOn.toLowerCase();
		// Only a non-blank file name adds --sbc-file; a blank or null one adds a space instead.
		final boolean m_sbcFileNameIsSet = (m_sbcFileName != null
				&& m_sbcFileName.trim().length() > 0 ? true : false);
		
		final String m_stepsRotBondStr = (m_useStepsRotBond ? m_stepsRotBond
				: "0");

		// One slot per input row; the worker fills them in row order through m_rowNumber - 1.
		m_molsPerRow = new int[inData[0].getRowCount()];

		// Stored in the field so the worker, the stop thread and the MAEFileUtils helpers can
		// check for cancellation through the same context.
		m_exec = exec;

		String[] cmdlines = new String[1];

		boolean[] hasErrors = new boolean[1];

		boolean[] hasAllErrors = new boolean[1];

		boolean[] hasErrorsForLine = new boolean[1];

		// hasAllErrors starts true and is cleared by the first row emitted without errors.
		// hasErrors is set by any row that has one. The pair later separates "warning" from "total
		// failure".
		for (int cmdIndex = 0; cmdIndex < 1; cmdIndex++) {
			hasErrors[cmdIndex] = false;
			hasAllErrors[cmdIndex] = true;
			hasErrorsForLine[cmdIndex] = false;
		}

		for (int procIndex = 0; procIndex < 1; procIndex++)
			procs[procIndex] = null;

		for (int streamIndex = 0; streamIndex < 0; streamIndex++) {
			viewStreamFromExec[streamIndex] = 0;
			viewStream[streamIndex] = 0;
			viewIsStream[streamIndex] = false;
			viewFiles[streamIndex] = null;
		}

		for (int viewIndex = 0; viewIndex < 0; viewIndex++) {
			addToViewStreamFromExec[viewIndex] = 0;
			addToViewStream[viewIndex] = 0;
			addToViewStreamViewNumber[viewIndex] = 0;
			addToViewFiles[viewIndex] = null;
			addToViewIsStream[viewIndex] = false;
		}

		// parseCmdForFlowVariables applies flow variables carrying this prefix to the command
		// line, and the same prefix is reset at the end of a successful run.
		final String flowVariablePrefix = "MmodConfSearch";

		Map<String, FlowVariable> flow_variable_map = getAvailableFlowVariables();

		
		
		
		// Command used to invoke mmodCLI.py; it is the first token of every generated command line
		// and is also published as the "backend" flow variable.
		final String backend = MAEFileUtils.prepareScriptCmd("mmodCLI.py");
		
		

		final BufferedDataTable[] finData = inData;
		// The worker cannot throw checked exceptions out of run(), so an IOException is parked
		// here and rethrown by execute after the join.
		final IOException[] execThreadError = new IOException[1];

		final Thread execThread = new Thread() {
			// Worker thread body. It writes one input file per row and the job lists, closes them,
			// then starts the runner and blocks until it exits.
			public void run() {
				try{
					Process proc = null;

					// 1-based row counter, used in every file name for the row and, minus one, as
					// the index into m_molsPerRow.
					int m_rowNumber = 1;
					
						MAEFileUtils.loadFileToScriptTempIfNotExists("mmodCLI.py", logger);

    					m_rowNumber = 1;
    					
					logger.info("Starting to execute "+ finData[0].getRowCount() + " Rows...");
					
					long prevAllTime = System.currentTimeMillis();


					// The jobfiles list gets one "input output" name pair per molecule and is
					// referenced by --files-from. The joblist file holds the command lines that
					// cmdRunner.py expands and runs. Both paths are stored in fields so the runner
					// command can use them.
					File jobFilesFile = File.createTempFile(m_jobname,
							"_jobfiles.dat", tmpDirF);
					allTempFiles.add(jobFilesFile);
					
					jobfiles_filename = jobFilesFile.getAbsolutePath();

					
					File joblistFile = File.createTempFile(m_jobname,
							"_joblist.cmd", tmpDirF);
					allTempFiles.add(joblistFile);

					
					joblist_filename = joblistFile.getAbsolutePath();
					FileWriter joblist_filename_fw = new FileWriter(joblistFile);
					FileWriter jobfiles_filename_fw = new FileWriter(
							jobFilesFile);
					// The finally block closes both writers even on cancel, and closing flushes
					// them before the runner reads the files.
					try{
					
					if(MAEFileUtils.isWindows){
						MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
					}
					
						int colNum = finData[0].getDataTableSpec()
								.findColumnIndex(thisObj.m_columnName);
						
    					RowIterator ri = finData[0].iterator();
    					
    					while(ri.hasNext()){
    						DataRow dr = ri.next();
    						
    						long prevTime = System.currentTimeMillis();
    						
							// The input file is named <job>_in_<row>.mae in the temp directory.
							// The count returned by writeMaeMultiInputFilesForCell decides how
							// many molecule commands follow. A count of zero gives the row no
							// commands and, later, a missing structure cell.
							File rowInFile = new File(tmpDirF + MAEFileUtils.separator + m_jobname + "_in_" + m_rowNumber + ".mae");
							rowInFile.deleteOnExit();
							
          			      	m_fn_columnName = rowInFile.getName();
							
							long prevTimeInput = System.currentTimeMillis();
							logger.info("Preparing input file '" + rowInFile.getAbsolutePath() + "'");
							
							HashMap<String,String> keyToTitle = null;
        					
							m_molsPerRow[m_rowNumber - 1] = MAEFileUtils.writeMaeMultiInputFilesForCell(rowInFile,finData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType(), dr.getCell(colNum),dr,keyToTitle,false);
							
							logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevTimeInput) / 1000.) + " seconds");
    					
    					// One pass per molecule, 1..count. With the defaults (mixed mode, constant
    					// dielectric, extended cutoffs, all conformers, force-field charges), the
    					// line carries --protocol=mcmmlmod --electrostatics=constant
    					// --dielectric-constant=1.0 --MC-steps=1000 --AUOP-steps=100
    					// --max-conformers=0 --energy-window=21.0 --DCRC=0.5 --CHGF=false and
    					// --non-bonded-cutoffs=extended.
    					for (int mol = 1; mol <= m_molsPerRow[m_rowNumber - 1]; mol++){
    						
    						cmdlines[0] = backend + "  --generate-cmdline ";
		
    						cmdlines[0] += " --protocol=" + m_methodStr;
		
    						cmdlines[0] += " --forcefield="
    								+ FFLDUtils.getFFLDValueForCommandline(FFLDUtils.FFLDNode.MM_CONF_SEARCH, m_forceField);
		
    						cmdlines[0] += " --solvent=" + m_solvent;
		
    						cmdlines[0] += " --electrostatics=" + m_electrostaticsStr;
		
    						cmdlines[0] += " --dielectric-constant="
    								+ m_dielectricConstant;
		
    						cmdlines[0] += " --MC-steps=" + m_mcSteps;
    						
    						cmdlines[0] += " --AUOP-steps=" + m_stepsRotBondStr;
    						
		
    						cmdlines[0] += " --max-conformers=" + m_actualMaxNumConformers;
    						
    						cmdlines[0] += " --energy-window=" + m_energyWindow;
		
    						cmdlines[0] += " --DCRC=" + m_distCutoff;
		
    						cmdlines[0] += " --CHGF=" + m_useCharges;
		
    						// The job name per row is <job>_<row>. The output reader later looks
    						// for <job>_<row>_<mol>-out.mae, the same stem used in the jobfiles
    						// pair.
    						cmdlines[0] += " --jobname=" + m_jobname + "_" + m_rowNumber;
    	    					
    						cmdlines[0] += " --minimization-algorithm=" + m_minalgo;
    						
    						cmdlines[0] += " --distinguish-enantiomers=" + m_retainMirrorImage;
    						
    						cmdlines[0] += " --minimization-steps=" + m_maxNumMinSteps;

		
    						cmdlines[0] += " --minimization-convergence-type=" + m_convergeOnStr;
		
    						cmdlines[0] += " --minimization-convergence-criterion=" + m_convThreshold;

    						cmdlines[0] += "  --non-bonded-cutoffs=" + m_nonBondedCutoffs;
		
    						// The three EXNB options appear only for user-defined cutoffs;
    						// otherwise a space is appended, which keeps the option spacing
    						// uniform.
    						if (m_userDefinedBondedCutoffs) {
    							cmdlines[0] += " --EXNB-vdw=" + m_vanDerWaals
    									+ " ";
    						} else {
    							cmdlines[0] += " ";
    						}
		
    						if (m_userDefinedBondedCutoffs) {
    							cmdlines[0] += " --EXNB-coulomb="
    									+ m_electroCutoff + " ";
    						} else {
    							cmdlines[0] += " ";
    						}
		
    						if (m_userDefinedBondedCutoffs) {
    							cmdlines[0] += " --EXNB-hbond="
    									+ m_hbondCutoff + " ";
    						} else {
    							cmdlines[0] += " ";
    						}
		
    						if (m_sbcFileNameIsSet) {
    							cmdlines[0] += " --sbc-file=" + sbcFileName;
    						} else {
    							cmdlines[0] += " ";
    						}

    						// Set by parseCmdForFlowVariables when the command takes options from
    						// a column. Its last argument is true only for the first row.
    						boolean[] options_from_col = new boolean[1];

    						if (m_rowNumber == 1) {
    							cmdlines[0] = NodeUtils.parseCmdForFlowVariables(
    									flow_variable_map, finData[0], dr, m_rowNumber,
    									tmpDirF, m_jobname, options_from_col,
    									cmdlines[0].trim(), flowVariablePrefix, logger, nodeName, true);
    						} else {
    							cmdlines[0] = NodeUtils.parseCmdForFlowVariables(
    									flow_variable_map, finData[0], dr, m_rowNumber,
    									tmpDirF, m_jobname, options_from_col,
    									cmdlines[0].trim(), flowVariablePrefix, logger, nodeName, false);
    						}
    						
    						// Without per-row options, one shared command line is written to the
    						// joblist, once, on row 1 molecule 1, pointing --files-from at the
    						// jobfiles list. Every molecule then only adds its name pair to that
    						// list. On Windows the command is prefixed with run.bat and the list
    						// path is converted.
    						if (!options_from_col[0]) {
    							if (m_rowNumber == 1 && mol == 1) {
	    							if(MAEFileUtils.isWindows){
			    						cmdlines[0] += " --debug --files-from="
		    								+ MAEFileUtils.convertFileName(jobfiles_filename)
		    								+ newline;
	    								
	    								joblist_filename_fw.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat " + cmdlines[0]);
	    							}
	    							else{
	    								cmdlines[0] += " --debug --files-from="
	    								+ jobfiles_filename
	    								+ newline;
	    								
	    								joblist_filename_fw.write(cmdlines[0]);
	    							}
		    						logger.info("cmdlines[0]='" + cmdlines[0] + "'");
    							}

    							jobfiles_filename_fw
    									.write(m_jobname + "_in_" + m_rowNumber + "_" + mol + ".mae "
    											+ m_jobname + "_" + m_rowNumber + "_" + mol
    											+ newline);
    							
    						} else{

    							if(MAEFileUtils.isWindows){
    								cmdlines[0] += " --debug " + m_jobname + "_in_" + m_rowNumber + "_" + mol + ".mae"
	    								+ newline;
    								
    								joblist_filename_fw.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat " + cmdlines[0]);
    								
    							}
    							else{
    								cmdlines[0] += " --debug " + m_jobname + "_in_" + m_rowNumber + "_" + mol + ".mae"
	    								+ newline;
    								
    								joblist_filename_fw.write(cmdlines[0]);
    							}
    							
    							logger.info("cmdlines[0]='" + cmdlines[0] + "'");
    						}
    						logger.info("Row #" + m_rowNumber + "_" + mol + " complete in " + ((System.currentTimeMillis() - prevTime) / 1000.) + " seconds");
    						
    						// Cancellation is polled after each molecule. The InterruptedException
    						// thrown here is caught at the end of run(), so execute learns of the
    						// cancel from m_isCanceled after the join.
    						boolean isCan = false;
    						
    						try{
    							m_exec.checkCanceled();
    						}
    						catch(CanceledExecutionException cee){
    							isCan = true;
    						}    		
    						if (isCan){
    							m_isRunning = false;
    							m_status = "Canceled";
    							m_isCanceled = true;
    							notifyViews(this);
    							beforeCanceledException();
    							throw new InterruptedException("Canceled");
    						}
    					}
    					m_rowNumber++;
    				}
					
					
					} finally {
					joblist_filename_fw.close();
					jobfiles_filename_fw.close();
					}
					
					
					
					
					
			        // watches the job runner and stops it when execution is canceled
					m_cmdRunnerStopThread[0] = new Thread(){
						public void run() {
							MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(thisObj, logger, m_cmdRunnerStdOut, m_exec, tmpDirF, m_jobname, cmdRunnerProc, true);
						}
					};
					// Started before the runner process exists. It receives the cmdRunnerProc
					// holder, which is filled as soon as the runner is launched, and stops the
					// runner if execution is canceled.
					m_cmdRunnerStopThread[0].start();

					
					
					
					
					
					
					String cmdline = "";
					
					// The runner command is "run -HOST <host> cmdRunner.py --expand-cmd
					// --status-file=<job>.status <joblist>". On Windows it is wrapped in run.bat
					// and the joblist path is converted.
					if(MAEFileUtils.isWindows){
						MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",logger);
    					MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py",logger);
    					
						cmdline = "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat'" + " " + MAEFileUtils.getenv("DRARALIN") + MAEFileUtils.separator + "run -HOST " + JobHostManager.prepareHostString(m_hostname) + " " + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "cmdRunner.py --expand-cmd --status-file=" + m_jobname + ".status " + MAEFileUtils.convertFileName(joblist_filename);
					}
					else{
						MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py",logger);
						cmdline = draralinVar + "run -HOST " + JobHostManager.prepareHostString(m_hostname) + " " + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "cmdRunner.py --expand-cmd --status-file=" + m_jobname + ".status " + joblist_filename;
					}
					
					
					logger.info("cmdlines[0]='" + cmdlines[0] + "'");
					logger.info("cmdline='" + cmdline + "'");
					
					// Started in the temp directory, so the relative file names written into the
					// job lists are relative to that directory.
					proc = MAEFileUtils.exec(cmdline, null, tmpDirF);
					cmdRunnerProc[0] = proc;
					
					
					// logAndWaitForProc logs the runner's output while watching m_exec. The extra
					// waitFor makes sure the process has exited before the shared runner fields
					// are cleared; its exceptions are ignored.
					MAEFileUtils.logAndWaitForProc(logger, proc, m_exec, true);
		        	
		        	try{
		        		cmdRunnerProc[0].waitFor();
		        	}
		        	catch(Exception e){
		        		
		        	}
		        	// Clearing the shared runner fields marks that no runner is active any more,
		        	// and the empty joblist name records that the list has been consumed.
		        	m_cmdRunnerStdOut = null;
		        	m_cmdRunnerStopThread[0] = null;
		        	
		        	joblist_filename = "";

					
					
		        	logger.info("All Rows Completed Total time: " + ((System.currentTimeMillis() - prevAllTime) / 1000.) + " seconds");
					
					
				
			        m_procArr[0] = proc;
				}
				catch(IOException ioe){
					ioe.printStackTrace();
					execThreadError[0] = ioe;
				}
				catch(InterruptedException ie){
					ie.printStackTrace();
				}

			}
		};
		
		for (int index = 0; index < 0; index++) {
			viewText[index] = "";
		}
		for (int index = 0; index < 0; index++) {
			viewFilesIS[index] = null;
			viewFilesIS2[index] = null;
		}
		for (int index = 0; index < 0; index++) {
			addToViewFilesIS[index] = null;
			addToViewFilesIS2[index] = null;
		}
		// The running status is published before either thread starts, so the views never show a
		// stale state from the previous run.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);

		execThread.start();

		
		
		m_stopThread[0] = false;
		// The view thread runs waitForExecThreadAndUpdateViews, which follows execThread and
		// refreshes the view text and streams until it ends or m_stopThread is raised.
		m_thread[0] = new Thread() {
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles,addToViewStreamFromExec,viewText,logger,thisObj,m_stopThread, m_thread,tmpDirF);
			}
		};
		m_procArr[0] = null;
		m_thread[0].start();
		// Blocks until the worker finishes; anything thrown while waiting is ignored, and the
		// outcome is read from m_isCanceled and execThreadError instead.
		try {
			execThread.join();
		} catch (Throwable t) {
		}
		m_thread[0] = null;
		m_procArr[0] = null;
		// Final view refresh after the worker has ended, so the views reflect the finished state
		// before any output is read.
		MAEFileUtils.checkAndUpdateViews(thisObj,logger,
				viewFilesIS,viewFilesIS2, viewStreamFromExec,addToViewStreamFromExec,
				viewStream, viewText,addToViewStream,addToViewStreamViewNumber, addToViewFilesIS,addToViewFilesIS2,
				viewTextIsHTML,viewIsStream,addToViewIsStream,beforeViewText,afterViewText,viewFiles,addToViewFiles,executableHasViewThatReadsFromStream,execISout,execISerr,procs);
		// Cancel path: close readers and streams, delete this job's files when "delete.temp" is
		// set, then throw so KNIME sees the node as canceled.
		if(m_isCanceled){
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
		
			if (DraralinUIPlugin
					.getDefault()
					.getPreferenceStore()
					.getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '" + m_jobname + "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDirF);
				
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		if (execThreadError[0] != null) {
			setStatus(Status.ERROR);
			throw execThreadError[0];
		}
		
		// Tells populateOutputDataTables to rebuild the table spec from dataColumnSpecCreators,
		// after the structure column has been given the properties collected from all outputs.
		final boolean[] redoDataTableSpec = new boolean[1];
		final BufferedDataTable[] outputBT = new BufferedDataTable[1];
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		final Vector[] dataColumnSpecCreators = new Vector[1];
		for(int index=0; index<1; index++)
			dataColumnSpecCreators[index] = new Vector<DataColumnSpecCreator>();
		
		DataColumnSpecCreator dcsc = null;
		
		// position of the structure column in the output spec
		int dcscPlace = -1;
		// Property names gathered from every output structure. finished makes sure
		// finishPopulatingAllPropertiesMaestro runs only once.
		HashSet<String> allProps = new HashSet<String>();
		boolean finished = false;
		
		redoDataTableSpec[0] = true;
		// Result columns are always CT, then Log when enabled, then "# of Conformers". configure
		// builds the same order, so the spec it predicts matches the data.
		dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
		dcscPlace = dataColumnSpecCreators[0].size();
		dataColumnSpecCreators[0].add(dcsc);

		if (m_includeLog) {
			dcsc = new DataColumnSpecCreator("Log", TextFileCell.TYPE);
			dataColumnSpecCreators[0].add(dcsc);
		}

		dcsc = new DataColumnSpecCreator("# of Conformers",
				IntCell.TYPE);
		dataColumnSpecCreators[0].add(dcsc);

		// Rearranges around the input columns. Example with input [A, Mol, B], Mol selected and no
		// log: update mode gives [A, CT, # of Conformers, B] with the structure column at position
		// 1. Include mode gives [A, Mol, B, CT, # of Conformers] with position 3. An input column
		// already called "CT" is renamed "CT_input" when it is kept.
		if(m_onlyIncludeInput || m_replaceColumn){
			@SuppressWarnings("unchecked")
			Vector<DataColumnSpecCreator> tmpList = new Vector<DataColumnSpecCreator>(dataColumnSpecCreators[0]);
			
			dataColumnSpecCreators[0].removeAllElements();
			
			int colPlaceTmp = -1;
			if(m_columnName!=null)colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
	        for(int inDataVal=0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++){
	        	String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();
	        	
	        	if(m_onlyIncludeInput || inDataVal!=colPlaceTmp){
	        		DataColumnSpecCreator tmpDCSP;
	        		dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(inDataVal)));

		        	if(oldColumnName.equals("CT")){
		        		tmpDCSP.setName(oldColumnName + "_input");
		        	}
	        	}
	        	else{
		        	dataColumnSpecCreators[0].addAll(tmpList);
	        	}
	        }
			if(m_onlyIncludeInput){
				colPlaceTmp = dataColumnSpecCreators[0].size();
	        	
				dataColumnSpecCreators[0].addAll(tmpList);
			}
			dcscPlace = colPlaceTmp;
		}
		
		// Separate iterator used to fetch the input row whose cells are copied next to the results
		// in include or update mode.
		RowIterator rowIterator = inData[0].iterator();

		String currentUid = null;
		String currentRowId = null;
	    DataRow currentDataRow = null;

		final BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		final DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

		MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);

		boolean isCan;

		int rowID = 0;
		int colID = 0;
		
		long prevTimeOutput = System.currentTimeMillis();

		logger.info("Preparing output");
		inData[0].iterator();
		
		// Row numbers used in the output and log file names; they advance once per row consumed,
		// independently of rowID.
		int fileNumber = 1;
		String fileNumberString = String.format("%d", new Integer(fileNumber));

		int logFileNumber = 1;
		String logFileNumberString = String.format("%d", new Integer(
				logFileNumber));

		boolean continueToNextRow = true;

		boolean anyOutput = false;

		rowID = 0;
		colID = 0;

		RowIterator rowIteratorForKey = null; 
		HashSet<String> allRowKeys = new HashSet<String>();

		// Second iterator that walks the input rows in step with the output, so each output row
		// reuses the key of the input row at the same position.
		if(inData.length>0)rowIteratorForKey = inData[0].iterator();
		
		while (continueToNextRow) {
			hasErrorsForLine[0] = false;
			
			DataRow dataRowForKey = (rowIteratorForKey!= null && rowIteratorForKey.hasNext() ? rowIteratorForKey.next() : null);
			
			RowKey rk = null;
			if(dataRowForKey != null){
				rk = dataRowForKey.getKey();
			}
			else{
				// Past the end of the input, or when a key is already taken, keys fall back to
				// "Row" plus rowID, with rowID increased until the key has not been used.
				rk = new RowKey("Row" + rowID);
			}
			
			while(allRowKeys.contains(rk.toString())){
				rowID++;
				
				if(dataRowForKey != null){
					rk = dataRowForKey.getKey();
				}
				else{
					rk = new RowKey("Row" + rowID);
				}
			}
			allRowKeys.add(rk.toString());
			
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Vector allDataCells = new Vector();

			try {
				String cellStrFromFile = "";
				// Concatenates every molecule's output for this row. For row 2 with three
				// molecules it reads <job>_2_1-out.mae, <job>_2_2-out.mae and <job>_2_3-out.mae,
				// skipping any that do not exist. Once fileNumber passes the last row,
				// m_molsPerRow throws ArrayIndexOutOfBoundsException, which ends the loop below.
				for(int mol=1;mol<=m_molsPerRow[fileNumber-1]; mol++){
					String outFile = tmpDirF + MAEFileUtils.separator
							+ m_jobname + "_" + fileNumberString
							+ "_" + mol + "-out.mae";
                    
					if((new File(outFile)).exists()){
						StringBuffer sb = new StringBuffer();

						File f = null;
						BufferedReader br = null;

						br = new BufferedReader(new FileReader(f = new File(outFile)));

						allTempReaders.add(br);
						
						String line = null;

						while ((line = br.readLine()) != null) {
							sb.append(line + MAEFileUtils.newline);
						}

						br.close();
						cellStrFromFile = cellStrFromFile + sb.toString();
					}
				}
				if(!cellStrFromFile.equals("")){
					
					
					String sbString = cellStrFromFile;
					// Text with no structure in it still yields a missing cell and marks the row
					// as an error.
					if(!MAEFileUtils.hasAnyMaestro(sbString)){
						allDataCells.add(DataType.getMissingCell());
						hasErrorsForLine[0] = true;
					}
					else{
						int sbPlace = -1;
						// When a version header is present, everything up to the first "}" after
						// it is dropped and the rest, trimmed, becomes the cell. Otherwise the
						// whole text is used.
						if((sbPlace = sbString.indexOf("s_m_m2io_version")) >= 0){
							int sbEndPlace = -1;
							sbEndPlace = sbString.indexOf("}",sbPlace);
							Object cellStr = sbString.substring(sbEndPlace + 1).trim();

							MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(),allProps, m_exec,logger,tmpDirF,allTempFiles);

							allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),null,logger));
						}
						else{
							Object cellStr = cellStrFromFile;
							MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(),allProps, m_exec,logger,tmpDirF,allTempFiles);

							allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),null,logger));
						}
					}
					fileNumber++;

					fileNumberString = String.format("%d",
							new Integer(fileNumber));
				} else {
					
					allDataCells.add(DataType.getMissingCell());

					fileNumber++;
					fileNumberString = String.format("%d",
							new Integer(fileNumber));

					hasErrorsForLine[0] = true;
					
					// The first row with no output at all finalizes the collected property
					// columns.
					if(!finished){
						MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps, 
								 								 		  redoDataTableSpec, 
								 								 		  0, 
								 								 		  dataColumnSpecCreators,
								 								 		  dcscPlace);
						
								
						finished = true;
													
					}
					
				}
			} catch (ArrayIndexOutOfBoundsException aibe) {
				// no more rows
				continueToNextRow = false;
				if(!finished){
					MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps, 
							 								 		  redoDataTableSpec, 
							 								 		  0, 
							 								 		  dataColumnSpecCreators,
							 								 		  dcscPlace);
					
							
					finished = true;
												
				}
			} catch (OutOfMemoryError ex) {

				logger.error("OutOfMemoryError: message='"
						+ ex.getMessage() + "'");

				releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
				setStatus(Status.ERROR);
				beforeCanceledException();
				throw ex;
			} catch (Exception ex) {

				logger.error("Exception: message='"
						+ ex.getMessage() + "'");

				releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
				setStatus(Status.ERROR);
				beforeCanceledException();
				throw ex;
			}
		
			if (m_includeLog){
				try {
					String cellStr = "";
					// Log files are named <job>_<row>_<mol>.log, for example <job>_2_1.log. They
					// are concatenated per row, and an empty result gives a missing cell and marks
					// the row as an error.
					for(int mol=1;mol<=m_molsPerRow[logFileNumber-1]; mol++){
						File logFile = new File(tmpDirF,
								String.format("%s_%s_%s%s", m_jobname,
										logFileNumberString, mol, ".log"));
						if (logFile.exists()) {
							cellStr += MAEFileUtils.readFileIntoString(logFile);
						} 
					}
					if (!cellStr.isEmpty()) {
						allDataCells.add(MAEFileUtils.createTextFileInstance(cellStr));
					} else {
						allDataCells.add(DataType.getMissingCell());
						hasErrorsForLine[0] = true;
					}
					logFileNumber++;
					logFileNumberString = String.format("%d",
							new Integer(logFileNumber));
				} catch (ArrayIndexOutOfBoundsException aibe) {
					// no more rows
					continueToNextRow = false;
				} catch (OutOfMemoryError ex) {

					logger.error("OutOfMemoryError: message='"
							+ ex.getMessage() + "'");

					releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
					setStatus(Status.ERROR);
					beforeCanceledException();
					throw ex;
				} catch (Exception ex) {

					logger.error("Exception: message='"
							+ ex.getMessage() + "'");

					releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
					setStatus(Status.ERROR);
					beforeCanceledException();
					throw ex;
				}
			}
			
			// The structure cell is always first; its CT count becomes "# of Conformers". A
			// missing structure fails the cast and gives a missing count instead.
			try{
				MaestroValue mctocheck = (MaestroValue) allDataCells.get(0);
				
				MAEFileUtils.computeMaestroValueInfo(mctocheck);
					
				allDataCells.add(new IntCell(mctocheck.getNumberOfCts()));
			}
			catch(Exception ex){
				allDataCells.add(DataType.getMissingCell());
			}
			
			
			
			// Pairs results with input cells. The next input row is taken when the structure's key
			// differs from the last row id, or always when the structure is missing. With no input
			// rows left in that case, the loop ends. Cells are then copied in the same order as
			// the spec layout, with the results inserted at the structure column or appended.
			if ((m_onlyIncludeInput || m_replaceColumn) && !allDataCells.isEmpty()) {
				@SuppressWarnings("unchecked")
				Vector allTmp = new Vector(allDataCells);

				allDataCells.removeAllElements();
				
				DataCell dataCell = (DataCell) allTmp.get(0);
				if(!dataCell.isMissing()){
					String dataCellKey = MAEFileUtils.getKeyString(dataCell);
					
					if((currentRowId == null || !currentRowId.equals(dataCellKey)) && rowIterator.hasNext()){
						currentDataRow = rowIterator.next();
						currentUid = rk.toString();
						currentRowId = MAEFileUtils.stripTitleDelimiter(currentUid);
					}
				}
				else if(rowIterator.hasNext()){
					currentDataRow = rowIterator.next();
					currentUid = rk.toString();
					currentRowId = MAEFileUtils.stripTitleDelimiter(currentUid);
				}
				else{
					currentDataRow = null;
					continueToNextRow = false;
				}

				if(currentDataRow != null){
					int colPlaceTmp = -1;
					if(m_columnName!=null)colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
			        
			        for(int inDataVal=0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++){
			        	
			        	if(!m_onlyIncludeInput && inDataVal==colPlaceTmp){
				        	allDataCells.addAll(allTmp);
			        	}
			        	else{
				        	allDataCells.add(currentDataRow.getCell(inDataVal));
			        	}
			        }
					if(m_onlyIncludeInput){
						allDataCells.addAll(allTmp);
					}
				}
			}
			
			// Also stops the loop once as many rows have been emitted as the input has.
			if((rowID >= inData[0].getRowCount()))continueToNextRow = false;

			isCan = false;

			// Cancellation is polled once per output row; the cancel path releases temp resources
			// before throwing.
			try {
				exec.checkCanceled();
			} catch (CanceledExecutionException cee) {
				isCan = true;
			}

			if (isCan) {
				releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled = true;
				notifyViews(this);

				beforeCanceledException();
				throw new Exception("Canceled");
			}

			// Only rows reached while the loop is still continuing are emitted. Example: three
			// rows where only the second lacks output set hasErrors but clear hasAllErrors, which
			// leads to a warning rather than a failure.
			if (continueToNextRow) {
				anyOutput = true;

				DataCell[] dc = new DataCell[allDataCells.size()];
				int q = 0;
				Enumeration en = allDataCells.elements();

				while (en.hasMoreElements()) {
					dc[q] = (DataCell) en.nextElement();
					q++;
				}

				DataRow row = new DefaultRow(rk, dc);

				bdc[0].addRowToTable(row);


				rowID++;

				if (hasErrorsForLine[0])
					hasErrors[0] = true;

				if (hasAllErrors[0]
						&& !hasErrorsForLine[0])
					hasAllErrors[0] = false;
			}
		}





			// No emitted rows at all is a hard failure. The view thread is joined first so its
			// final updates land before the views are notified and logged.
			if (!anyOutput) {
				JobHostManager.checkScriptsVariable(logger);

				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				
				if(m_thread[0]!=null&&m_thread[0].isAlive()){
					m_thread[0].join();
				}
				notifyViews(this);

				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,viewText);
				releaseTempResources(allTempReaders, allTempFiles, tmpDirF);

				throw new Exception("Output files not found.");
			}

			logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTimeOutput) / 1000.) + " seconds");
			
			// Builds the output table from the container, rebuilding the spec with the collected
			// structure properties when redoDataTableSpec is set.
			MAEFileUtils.populateOutputDataTables(outputBT,bdc,redoDataTableSpec,allColumnSpecs,dataColumnSpecCreators,exec);
			
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);

			// Temp files are deleted only when the "delete.temp" preference is on; otherwise the
			// inputs, job lists and outputs stay in the temp directory for inspection.
			if (DraralinUIPlugin
					.getDefault()
					.getPreferenceStore()
					.getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '" + m_jobname + "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDirF);
				
				MAEFileUtils.clearFiles(allTempFiles);
			}

			// Kept in m_hasErrors so the warning is restored when the settings are loaded again.
			m_hasErrors = hasErrors[0];
			if (m_hasErrors) {
				setWarningMessage("Results of last execution has error(s)");
			}
			
			// Every emitted row had an error, so the run fails even though a table was built; temp
			// files have already been handled above.
			if (hasAllErrors[0]) {
				JobHostManager.checkScriptsVariable(logger);

				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				
				if(m_thread[0]!=null&&m_thread[0].isAlive()){
					m_thread[0].join();
				}

				notifyViews(this);

				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,viewText);

				throw new Exception("No output files found.");
			}

			exec.setProgress(1, "Finished");
			
			// Clears this node's earlier flow variables before publishing the backend command, so
			// downstream nodes see only this run's value.
			resetFlowVariables("MmodConfSearch");
			
			pushFlowVariableString("backend", backend);
			
			// Marks completion, drops the execution context and records the finish time for the
			// views.
			m_isRunning = false;
			m_status = "Finished";
			m_isComplete = true;
			notifyViews(this);
			m_exec = null;
			m_endOfExecutionTime = System.currentTimeMillis();
			return outputBT;
	}
	
	/**
	 * Shared cleanup for the cancel and error paths: it closes readers and view streams, and
	 * deletes this job's temp files only when "delete.temp" is set.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
	}

	/**
	 * Keeps settings and status fields as they are.
	 */
	@Override
	protected void reset() {
	}

	/**
	 * Predicts the output spec using the same column layout rules as execute. Every settings
	 * problem is collected and reported together in one InvalidSettingsException. The method can
	 * also change settings: it forces update mode when no output mode is chosen, normalizes the
	 * host string and may pick the structure column.
	 */
	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		
		Vector<String> invalidSettingsStrings = new Vector<String>();
		
		if(!m_outputInclude && !m_outputUpdate && !m_outputJustOutput){
			m_outputUpdate = true;
		}
		boolean m_onlyIncludeInput = m_outputInclude;
	 	boolean m_replaceColumn = m_outputUpdate;
	 	

		String m_outColName = "CT";
		
		// The .sbc path is checked only when it is non-blank; it must name an existing regular
		// file.
		if (m_sbcFileName != null
				&& m_sbcFileName.trim().length() > 0
				&& (!((new File(m_sbcFileName)).exists()) || !((new File(
						m_sbcFileName)).isFile()))) {
			invalidSettingsStrings.add(".sbc File '" + m_sbcFileName
					+ "' not set properly");
		}

		
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		
		if (inSpecs != null && inSpecs[0]!=null && m_columnName != null && inSpecs[0].getColumnSpec(m_columnName) == null) {
			m_columnName = null;
		}
		
		// With no usable column name, the first input column whose type is MaestroValue-compatible
		// is chosen.
		if (m_columnName == null || m_columnName.trim().length() == 0) {
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				if (dt.isCompatible(MaestroValue.class)) {

					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}
		}
		
		// Fails unless the chosen column exists in the input spec and holds
		// MaestroValue-compatible data.
		if (!(m_columnName != null && m_columnName.trim().length() > 0 && inSpecs!=null&&inSpecs[0]!=null
				&& inSpecs[0].getColumnSpec(m_columnName)!=null 
				&& inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class))) {
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
		}
				
				
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Vector[] dataColumnSpecCreators = new Vector[1];
		for(int index=0; index<1; index++)
			dataColumnSpecCreators[index] = new Vector<DataColumnSpecCreator>();

		DataColumnSpecCreator dcsc = null;
		
		if(inSpecs.length == 0){
			
			dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
				dataColumnSpecCreators[0].add(dcsc);

				if (m_includeLog) {
					dcsc = new DataColumnSpecCreator("Log", TextFileCell.TYPE);
					dataColumnSpecCreators[0].add(dcsc);
				}

				dcsc = new DataColumnSpecCreator("# of Conformers",
						IntCell.TYPE);
				dataColumnSpecCreators[0].add(dcsc);

				if(m_onlyIncludeInput || m_replaceColumn){
					@SuppressWarnings("unchecked")
					Vector<DataColumnSpecCreator> tmpList = new Vector<DataColumnSpecCreator>(dataColumnSpecCreators[0]);
					
					dataColumnSpecCreators[0].removeAllElements();
					
					int colPlaceTmp = -1;
					if(m_columnName!=null)colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
			        for(int inDataVal=0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++){
			        	String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
			        	
			        	if(m_onlyIncludeInput || inDataVal!=colPlaceTmp){
			        		DataColumnSpecCreator tmpDCSP;
			        		dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));

				        	if(oldColumnName.equals("CT")){
				        		tmpDCSP.setName(oldColumnName + "_input");
				        	}
			        	}
			        	else{
				        	dataColumnSpecCreators[0].addAll(tmpList);
			        	}
			        }
					if(m_onlyIncludeInput){
						dataColumnSpecCreators[0].addAll(tmpList);
					}
				}
		}
		else{
			// The "ct_fields" property of the selected input column is copied onto the new CT
			// column, so downstream nodes see the same structure fields before execution. When the
			// column is missing or has no such property, none is set.
			int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
			dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
				dataColumnSpecCreators[0].add(dcsc);
	
				Hashtable<String, String> props = new Hashtable<String, String>();
				
				String oldProps = "";
				if (oldColIdx >= 0) {
					oldProps = inSpecs[0].getColumnSpec(oldColIdx)
							.getProperties().getProperty("ct_fields");
				}
	
				if (oldProps != null) {
					props.put("ct_fields", oldProps);
				}
	
				DataColumnProperties dcp = new DataColumnProperties(props);
				dcsc.setProperties(dcp);
	
				if (m_includeLog) {
					dcsc = new DataColumnSpecCreator("Log", TextFileCell.TYPE);
					dataColumnSpecCreators[0].add(dcsc);
				}
	
				dcsc = new DataColumnSpecCreator("# of Conformers",
						IntCell.TYPE);
				dataColumnSpecCreators[0].add(dcsc);
	
				if (m_onlyIncludeInput || m_replaceColumn) {
					@SuppressWarnings("unchecked")
					Vector<DataColumnSpecCreator> tmpList = new Vector<DataColumnSpecCreator>(
							dataColumnSpecCreators[0]);
	
					dataColumnSpecCreators[0].removeAllElements();
	
					int colPlaceTmp = -1;
					if (m_columnName != null)
						colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
					for (int inDataVal = 0; inDataVal < inSpecs[0]
							.getNumColumns(); inDataVal++) {
						String oldColumnName = inSpecs[0]
								.getColumnSpec(inDataVal).getName();
	
						if (m_onlyIncludeInput || inDataVal != colPlaceTmp) {
							DataColumnSpecCreator tmpDCSP;
							dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(
									inSpecs[0].getColumnSpec(inDataVal)));
	
							if (oldColumnName.equals("CT")) {
								tmpDCSP.setName(oldColumnName + "_input");
							}
						} else {
							dataColumnSpecCreators[0].addAll(tmpList);
						}
					}
					if (m_onlyIncludeInput) {
						dataColumnSpecCreators[0].addAll(tmpList);
					}
				}
		}
	        			
		// Messages are joined with " and ", so problems A and B are reported as "A and B".
		if(!invalidSettingsStrings.isEmpty()){
			String invString = "";
			
			Enumeration<String> en = invalidSettingsStrings.elements();
			
			while(en.hasMoreElements()){
				String iS = en.nextElement();

				if(en.hasMoreElements()){
					invString = invString + iS + " and ";
				}
				else{
					invString = invString + iS;
				}
			}
			throw new InvalidSettingsException(invString);
		}

		DataTableSpec[] dts = new DataTableSpec[1];

		// The table spec is built only when at least one column creator exists; otherwise the slot
		// stays null.
		for (int i = 0; i < 1; i++) {
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i]
						.size()];

				int j = 0;
				Enumeration en = dataColumnSpecCreators[i].elements();
				while (en.hasMoreElements()) {
					dcsc = ((DataColumnSpecCreator) en.nextElement());
					allDataColumnSpecsForTable[j] = dcsc.createSpec();

					j++;
				}

				dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
			}
		}

		return dts;
	}

	/**
	 * Writes every setting under its CFG_ key, plus "hostname" and the plugin bundle version. The
	 * loaders compare that version only to log where the settings came from.
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) {

		settings.addBoolean(CFG_HAS_ERRORS, m_hasErrors);
		
		settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
		settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);

		
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		
		settings.addString(CFG_METHOD, m_method);

		settings.addString(CFG_MC_STEPS, m_mcSteps);

		settings.addBoolean(CFG_USE_STEPS_ROT_BOND, m_useStepsRotBond);

		settings.addString(CFG_STEPS_ROT_BOND, m_stepsRotBond);

		
		settings.addString(CFG_ENERGY_WINDOW, m_energyWindow);

		settings.addString(CFG_DIST_CUTOFF, m_distCutoff);

		settings.addString(CFG_MINIMIZATION_ALGORITHM, m_minalgo);

		settings.addString(CFG_MAX_NUM_MIN_STEPS, m_maxNumMinSteps);
		settings.addString(CFG_CONVERGE_ON, m_convergeOn);

		settings.addString(CFG_CONVERGENCE_THRESHOLD, m_convThreshold);

		settings.addString(CFG_FORCE_FIELD, m_forceField);
		settings.addString(CFG_SOLVENT, m_solvent);

		settings.addString(CFG_ELECTROSTATICS, m_electrostatics);
		settings.addString(CFG_DIELECTRIC_CONSTANT, m_dielectricConstant);
		settings.addString(CFG_MAX_NUM_CONFORMERS, m_maxNumConformers);

		settings.addBoolean(CFG_CONFORMERS_ALL, m_conformersAll);
		settings.addBoolean(CFG_USE_MAX_CONFORMERS, m_useMaxConformers);

		settings.addString(CFG_JOB_NAME, m_jobname);
		settings.addString("hostname",m_hostname);

		settings.addString(CFG_CHARGE_TYPE, m_chargeType);
		settings.addString(CFG_CUTOFF_TYPE, m_cutoffType);
		settings.addString(CFG_VAN_DER_WAALS, m_vanDerWaals);
		settings.addString(CFG_ELECTRO_CUTOFF, m_electroCutoff);
		settings.addString(CFG_HBOND_CUTOFF, m_hbondCutoff);
		settings.addString(CFG_SBC_FILE_NAME, m_sbcFileName);

		settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
		settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
		settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);

		
		settings.addBoolean(CFG_RETAIN_MIRROR_IMAGE, m_retainMirrorImage);

		
		settings.addString("draralin_plugin_version",
				DraralinUIPlugin.getDefault().getBundle().getHeaders()
						.get("Bundle-Version"));

	}
	
	/**
	 * Keys read without a try block (include_log, method, mc_steps, energy_window, dist_cutoff,
	 * forcefield, solvent, electrostatics, dielectric_constant, max_conformers, jobname, hostname)
	 * must be present or loading fails. Every other key is optional, and its field keeps its
	 * current value when the key is absent.
	 */
	@Override
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings)
			throws InvalidSettingsException {
		

		// The version string is read and compared only for logging; any error in doing so is
		// ignored.
		String loadedVersionString = "";
		
		try{ loadedVersionString = settings.getString("draralin_plugin_version"); } catch(Exception e){}

		try{
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders()
				.get("Bundle-Version");

			if(loadedVersionString ==null || loadedVersionString.toString().trim().length() == 0){
				logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");			
			}
			else if(!currentVersionString.equals(loadedVersionString)){
				logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
			}
		}
		catch(Exception e){}
		
		try{ m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS); } catch(InvalidSettingsException e){}	
		
		try{ m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT); } catch(InvalidSettingsException e){}
		
		m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
		
		try{ m_columnName = settings.getString(CFG_COLUMN_NAME); } catch(Exception e){}
		
		m_method = settings.getString(CFG_METHOD);

		m_mcSteps = settings.getString(CFG_MC_STEPS);

		try{ m_useStepsRotBond = settings.getBoolean(CFG_USE_STEPS_ROT_BOND); } catch(InvalidSettingsException e){}
		
		try{ m_stepsRotBond = settings.getString(CFG_STEPS_ROT_BOND); } catch(InvalidSettingsException e){}


		
		m_energyWindow = settings.getString(CFG_ENERGY_WINDOW);

		m_distCutoff = settings.getString(CFG_DIST_CUTOFF);

		try{ m_minalgo = settings.getString(CFG_MINIMIZATION_ALGORITHM); } catch(InvalidSettingsException e){}

		try{ m_maxNumMinSteps = settings.getString(CFG_MAX_NUM_MIN_STEPS); } catch(InvalidSettingsException e){}
		
		try{ m_convergeOn = settings.getString(CFG_CONVERGE_ON); } catch(InvalidSettingsException e){}
		
		try{ m_convThreshold = settings.getString(CFG_CONVERGENCE_THRESHOLD); } catch(InvalidSettingsException e){}

		// The stored force-field name is checked against the names this node allows.
		m_forceField = FFLDUtils.validateFFLD(settings.getString(CFG_FORCE_FIELD), m_allowedFFLDs);
		
		m_solvent = settings.getString(CFG_SOLVENT);

		m_electrostatics = settings.getString(CFG_ELECTROSTATICS);

		m_dielectricConstant = settings.getString(CFG_DIELECTRIC_CONSTANT);
		m_maxNumConformers = settings.getString(CFG_MAX_NUM_CONFORMERS);

		try{ m_retainMirrorImage = settings.getBoolean(CFG_RETAIN_MIRROR_IMAGE); } catch(InvalidSettingsException e){}
		

		try{ m_conformersAll = settings.getBoolean(CFG_CONFORMERS_ALL); } catch(InvalidSettingsException e){}

		try{ m_useMaxConformers = settings.getBoolean(CFG_USE_MAX_CONFORMERS); } catch(InvalidSettingsException e){}

		m_jobname = settings.getString(CFG_JOB_NAME);
		
		m_hostname = settings.getString("hostname");

		// A host string that fails normalization only logs a warning and keeps the loaded value.
		try{
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		}
		catch(Exception hex){
			logger.warn(hex.getMessage());
		}
		
		try{ m_chargeType = settings.getString(CFG_CHARGE_TYPE); } catch(InvalidSettingsException e){}

		try{ m_cutoffType = settings.getString(CFG_CUTOFF_TYPE); } catch(InvalidSettingsException e){}
		
		try{ m_vanDerWaals = settings.getString(CFG_VAN_DER_WAALS); } catch(InvalidSettingsException e){}

		try{ m_electroCutoff = settings.getString(CFG_ELECTRO_CUTOFF); } catch(InvalidSettingsException e){}
		
		try{ m_hbondCutoff = settings.getString(CFG_HBOND_CUTOFF); } catch(InvalidSettingsException e){}
		
		// A stored path that does not exist but parses as a file: URL is replaced by the URL's
		// path. For example, "file:/data/x.sbc" becomes "/data/x.sbc".
		try{ 
			m_sbcFileName = settings.getString(CFG_SBC_FILE_NAME); 

			if(!(new File(m_sbcFileName)).exists()){
				try {
					if(new URL(m_sbcFileName).getProtocol().equals("file")){
						String prevVal = m_sbcFileName;
						m_sbcFileName = new URL(m_sbcFileName).getFile().toString();
						
						logger.info("converting '" + prevVal + " to " + m_sbcFileName);
					}
				} catch (MalformedURLException e) {
				}
			}
		} catch(InvalidSettingsException e){}

		try{ m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE); } catch(InvalidSettingsException e){}
		
		try{ m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE); } catch(InvalidSettingsException e){}

		try{ m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING); } catch(InvalidSettingsException e){}

		try {
			for (int viewNum = 0; viewNum < 0; viewNum++) {
				viewText[viewNum] = settings.getString("view_" + viewNum);
				beforeViewText[viewNum] = settings.getString("bview_" + viewNum);
				afterViewText[viewNum] = settings.getString("aview_" + viewNum);

				viewTextIsHTML[viewNum] = settings.getBoolean("hview_" + viewNum);
			}

			// Status flags are restored from the settings when present; the first missing key
			// skips the rest silently.
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");

		} catch (InvalidSettingsException e) {
		}
		
		// older settings without the conformer flags derive them from the maximum number of conformers
		boolean failed = true;
		// When either conformer flag is absent, both are derived from m_maxNumConformers. "0"
		// means all conformers, so "25" turns on the maximum instead. Text that is not a number
		// leaves both flags unchanged.
		try{
			settings.getBoolean(CFG_CONFORMERS_ALL);
			settings.getBoolean(CFG_USE_MAX_CONFORMERS);
			
			failed = false;
		}
		catch(Exception ex){
			
		}
		
		if(failed){
			try{
				int maxNumConformers = Integer.valueOf(m_maxNumConformers);
	
				m_conformersAll = (maxNumConformers == 0);
				m_useMaxConformers = !m_conformersAll;
			}
			catch(Exception ex2){
				
			}
		}
		
		// Restores the warning from the last execution, recorded through the saved has_errors
		// flag.
		if (m_hasErrors) {
			setWarningMessage("Results of last execution has error(s)");
		}
	}

	/**
	 * Follows the same required and optional split as loadValidatedSettingsFrom. Keys read without
	 * a try block throw InvalidSettingsException when missing. No value is range-checked here.
	 */
	@Override
	protected void validateSettings(NodeSettingsRO settings)
			throws InvalidSettingsException {

		String loadedVersionString = "";
		
		try{ loadedVersionString = settings.getString("draralin_plugin_version"); } catch(Exception e){}

		try{
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders()
				.get("Bundle-Version");

			if(loadedVersionString ==null || loadedVersionString.toString().trim().length() == 0){
				logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");			
			}
			else if(!currentVersionString.equals(loadedVersionString)){
				logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
			}
		}
		catch(Exception e){}

		try{ settings.getBoolean(CFG_HAS_ERRORS); } catch(InvalidSettingsException e){}

		try{ settings.getBoolean(CFG_INCLUDE_INPUT); } catch(InvalidSettingsException e){}

		settings.getBoolean(CFG_INCLUDE_LOG);

		try{ settings.getString(CFG_COLUMN_NAME); } catch(Exception e){}
		
		settings.getString(CFG_METHOD);

		settings.getString(CFG_MC_STEPS);

		try{ settings.getBoolean(CFG_RETAIN_MIRROR_IMAGE); } catch(InvalidSettingsException e){}
		
		try{ settings.getBoolean(CFG_USE_STEPS_ROT_BOND); } catch(InvalidSettingsException e){}

		try{ settings.getString(CFG_STEPS_ROT_BOND); } catch(InvalidSettingsException e){}

		
		settings.getString(CFG_ENERGY_WINDOW);

		settings.getString(CFG_DIST_CUTOFF);

		try{ settings.getString(CFG_MINIMIZATION_ALGORITHM); } catch(InvalidSettingsException e){}

		try{ settings.getString(CFG_MAX_NUM_MIN_STEPS); } catch(InvalidSettingsException e){}
		
		try{ settings.getString(CFG_CONVERGE_ON); } catch(InvalidSettingsException e){}
		
		try{ settings.getString(CFG_CONVERGENCE_THRESHOLD); } catch(InvalidSettingsException e){}

		settings.getString(CFG_FORCE_FIELD);
		
		settings.getString(CFG_SOLVENT);

		settings.getString(CFG_ELECTROSTATICS);

		settings.getString(CFG_DIELECTRIC_CONSTANT);

		settings.getString(CFG_MAX_NUM_CONFORMERS);

		try{ settings.getBoolean(CFG_CONFORMERS_ALL); } catch(InvalidSettingsException e){}

		try{ settings.getBoolean(CFG_USE_MAX_CONFORMERS); } catch(InvalidSettingsException e){}

		settings.getString(CFG_JOB_NAME);
		
		settings.getString("hostname");

		try{ settings.getString(CFG_CHARGE_TYPE); } catch(InvalidSettingsException e){}

		try{ settings.getString(CFG_CUTOFF_TYPE); } catch(InvalidSettingsException e){}
		
		try{ settings.getString(CFG_VAN_DER_WAALS); } catch(InvalidSettingsException e){}

		try{ settings.getString(CFG_ELECTRO_CUTOFF); } catch(InvalidSettingsException e){}
		
		try{ settings.getString(CFG_HBOND_CUTOFF); } catch(InvalidSettingsException e){}
		
		try{ settings.getString(CFG_SBC_FILE_NAME); } catch(InvalidSettingsException e){}

		try{ settings.getBoolean(CFG_OUTPUT_INCLUDE); } catch(InvalidSettingsException e){}
		
		try{ settings.getBoolean(CFG_OUTPUT_UPDATE); } catch(InvalidSettingsException e){}

		try{ settings.getBoolean(CFG_OUTPUT_NOTHING); } catch(InvalidSettingsException e){}

	}

	/**
	 * Restores the status flags from internalData.xml when that file exists; without it the
	 * current state stays. A settings error is rethrown as an IOException with the original as its
	 * cause.
	 */
	@Override
	protected void loadInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		try {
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
				for (int viewNum = 0; viewNum < 0; viewNum++) {
					try {
						Config subConfig = config.getConfig("view_" + viewNum);
						viewText[viewNum] = subConfig.getString("view");
						beforeViewText[viewNum] = subConfig.getString("bview");
						afterViewText[viewNum] = subConfig.getString("aview");

						viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");

					} catch (Exception e) {
						
					}
				}
			}
		} catch (InvalidSettingsException e) {
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * Writes the status flags to internalData.xml under the same keys loadInternals reads, so a
	 * reopened workflow shows the last run's status.
	 */
	@Override
	protected void saveInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {

		Config config = new NodeSettings("MMConfSearch_internal");

		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (int viewNum = 0; viewNum < 0; viewNum++) {
			Config subConfig = config.addConfig("view_" + viewNum);

			if (viewText[viewNum] != null) {
				viewText[viewNum] = viewText[viewNum].replaceAll(
						String.valueOf((char) 12), "");
				subConfig.addString("view", viewText[viewNum]);
			} else {
				subConfig.addString("view", "");
			}

			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

			if (beforeViewText[viewNum] != null) {
				subConfig.addString("bview", beforeViewText[viewNum]);
			} else {
				subConfig.addString("bview", "");
			}
			if (afterViewText[viewNum] != null) {
				subConfig.addString("aview", afterViewText[viewNum]);
			} else {
				subConfig.addString("aview", "");
			}
		}

		Config settings = config;

		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}
}
