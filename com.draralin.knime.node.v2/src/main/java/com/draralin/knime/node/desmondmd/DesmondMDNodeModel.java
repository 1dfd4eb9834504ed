/*
 * Runs one molecular dynamics job for each input row by driving two external commands, then
 * gathers the resulting structure files into a KNIME output table. For each row, execute writes an
 * options file, copies the row's structure into the temp directory and prepares a protocol file. A
 * worker thread then runs a config-writing script and after it a launcher whose job ID is awaited,
 * while a second thread keeps the node views updated. A second pass over the input looks for each
 * job's -out.cms and -out.idx files, optionally moves or renames them, and emits one trajectory
 * cell per row, or a missing cell when a row produced nothing. The many parallel per-view and
 * per-process arrays are shared by index with the MAEFileUtils helpers, which read and update
 * them.
 */
package com.draralin.knime.node.desmondmd;

import com.draralin.knime.type.desmondcms.DesmondCMSValue;
import com.draralin.knime.type.desmondtrajectory.DesmondCell;
import com.draralin.knime.type.desmondtrajectory.DesmondValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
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
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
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

/**
 * This is the model implementation of DesmondMDNode. Run Desmond MD Jobs.
 */
public class DesmondMDNodeModel extends SchroNodeModel {
	/**
	 * Set to this at the end of the constructor; inside the anonymous Thread subclasses in
	 * execute, this names the thread, so helpers that need the node model are given thisObj
	 * instead.
	 */
	DesmondMDNodeModel thisObj = null;
	static String nodeName = "DesmondMD";
	
	// timestamp used in the log messages
	static String getDateString() {
		// Formats the current time as hours, minutes and seconds followed by month, day and year;
		// if building or applying that pattern throws, the platform's short date and long time
		// style is used instead, so the log line still gets a timestamp.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * Two slots indexed by command: slot 0 holds the config-script process, and slot 1 first holds
	 * the launcher process and then the wait-for-job process that replaces it; the view helpers
	 * read these slots to stream their output.
	 */
	Process[] procs;
	/**
	 * Per-command flags that choose how the command line is wrapped on Windows in the worker
	 * thread; the constructor sets all of them false, which selects the run.bat branch.
	 */
	boolean[] useWinRun;
	boolean[] useWinSh;
	boolean[] useWinNothing;
	/**
	 * Per-command flag passed to the view helpers; the constructor marks only command 1 as having
	 * a view that reads from its stream.
	 */
	boolean[] executableHasViewThatReadsFromStream;
	int[] viewStreamFromExec;
	/**
	 * The addToView arrays are created with length zero, so the loops over them in execute run no
	 * iterations and the helpers receive empty arrays.
	 */
	int[] addToViewStreamFromExec;
	int[] viewStream;
	int[] addToViewStream;
	int[] addToViewStreamViewNumber;
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;
	/**
	 * Per-view files that the helpers read from; execute sets slot 1 to the job's log file in the
	 * temp directory and leaves slot 0 null, because view 0 is a stream view.
	 */
	File[] viewFiles;
	File[] addToViewFiles;

	/**
	 * Delegates to MAEFileUtils.clearProc with all the view arrays and the index of a process
	 * slot, and repaints the views only when the helper returns true. The worker thread calls it
	 * for slot 1 just before storing the new launcher process.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream,
				addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, execISout, execISerr, logger, procNum);
		if (shouldNotify) {
			notifyViews(this);
		}
	}

	/**
	 * Hands the same view state, plus procs and the view files, to MAEFileUtils.reloadProc for one
	 * slot; the worker thread calls it right after procs[1] is set, so the helper is given the new
	 * launcher process.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, addToViewStream,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
				execISout, execISerr, procs, procNum);
	}
	/**
	 * Accepted input column kinds, passed to validateSpecs in configure, which resolves
	 * m_columnName against the input spec.
	 */
	static public String[] m_allowedInputTypes = new String[] { "CMS", "Trajectory" };
	static String CFG_HAS_ERRORS = "has_errors";
	/**
	 * Set at the end of execute when any output row held a missing cell; saved and restored under
	 * CFG_HAS_ERRORS.
	 */
	boolean m_hasErrors;
	/**
	 * Input column that holds the structure; when execute cannot find the name, it falls back to
	 * column 0.
	 */
	String m_columnName;
	/**
	 * File name of the row's copied input structure, jobname_in.cms, which becomes the last
	 * argument of the launcher command; the name is relative because both commands run with the
	 * temp directory as their working directory.
	 */
	String m_fn_columnName;
	static String CFG_CPU = "cpu";
	/**
	 * Requested processor count; 0 means ask JobHostManager for a count computed for the host, and
	 * execute turns the value into the -cpu argument.
	 */
	int m_cpu;
	static String CFG_OUTPUT_INCLUDE = "output_include";
	/**
	 * Output layout: m_outputInclude appends the trajectory column after all input columns,
	 * m_outputUpdate puts it in place of the selected column, and with both false the table holds
	 * only the trajectory column. m_outputJustOutput is saved and loaded, but execute and
	 * configure decide the layout from the first two flags alone.
	 */
	boolean m_outputInclude;
	static String CFG_OUTPUT_UPDATE = "output_update";
	boolean m_outputUpdate;
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	boolean m_outputJustOutput;
	static String CFG_MOVE_FILES = "move_files";
	/**
	 * When set, output files are copied into the move target and a fresh idx file is written
	 * there; the constructor defaults it to true.
	 */
	boolean m_moveFiles;
	static String CFG_NEW_DIRECTORY = "new_directory";
	/**
	 * Target folder for moved outputs; if it is missing and cannot be created at the start of
	 * execute, the Desmond_Files folder under the temp directory is used instead.
	 */
	String m_newDirectory;
	static String CFG_CHANGE_BASE_NAME = "change_base_name";
	/**
	 * With m_changeBaseName set, outputs are copied under m_baseName, trimmed and with _N added
	 * for multi-row input, and the random job name inside the copied cms text is replaced with
	 * that base name.
	 */
	boolean m_changeBaseName;
	static String CFG_BASE_NAME = "base_name";
	String m_baseName;

		// desmond
		static String CFG_SIMULATION_TIME = "simulation_time";
		/**
		 * Multiplied by 1000 when written as the time option, so the default 1.2 is written as
		 * time=1200.0.
		 */
		double m_simulationTime;
		static String CFG_RECORDING_E_INTERVAL = "recording_e_interval";
		/**
		 * Written unchanged to the options file as eneseq.interval and trajectory.interval.
		 */
		double m_recordingEInterval;
		static String CFG_RECORDING_TRAJ_INTERVAL = "recording_traj_interval";
		double m_recordingTrajInterval;
		static String CFG_ENSEMBLE_CLASS = "ensemble_class";
		/**
		 * Ensemble class string: NVE leaves out the temperature option, NPgT adds surface_tension,
		 * and NVE or NVT select the NVT default relaxation protocol.
		 */
		String m_ensembleClass;

		// temperature and pressure coupling

		static String CFG_TEMP = "temp";
		double m_temp;
		static String CFG_SURFACE_TENSION = "surface_tension";
		double m_surfaceTension;
		static String CFG_PRESSURE = "pressure";
		double m_pressure;

		// relaxation protocol

		static String CFG_RELAX_MODEL = "relax_model";
		/**
		 * When true, a relaxation protocol file is copied in as the start of the job's msj file;
		 * when false, a single automatic task block is written there instead.
		 */
		boolean m_relaxModel;
		static String CFG_RELAXATION_PROTOCOL = "relaxation_protocol";
		/**
		 * Either the literal DEFAULT, which picks a bundled protocol by ensemble class, or a path
		 * to a protocol file, which is trimmed before use.
		 */
		String m_relaxationProtocol;

		// RESPA time steps

		// bonded term frequency is in fs
		static String CFG_RESPA_BONDED = "respa_bonded";
		/**
		 * The three RESPA values are divided by 1000 before being written as the timestep list, so
		 * the defaults 2.0, 2.0 and 6.0 become [0.002 0.002 0.006 ].
		 */
		double m_respaBonded;
		// nearby term frequency is in fs
		static String CFG_RESPA_NEAR = "respa_near";
		double m_respaNear;
		// far term frequency is in fs
		static String CFG_RESPA_FAR = "respa_far";
		double m_respaFar;
		// thermostat parameters
		static String CFG_THERMOSTAT_METHOD = "thermostat_method";
		/**
		 * Consulted only when the barostat method is None; Nose-Hoover chain or None then maps to
		 * NH, and any other name is passed through as written.
		 */
		String m_thermostatMethod;

		// number of groups and their temperatures
		static String CFG_NUM_GROUPS = "num_groups";
		/**
		 * When not 1, one temperature per group is read from m_groupTemps, which must hold at
		 * least m_numGroups values; with 1 group, m_temp is used instead.
		 */
		int m_numGroups;
		static String CFG_GROUP_TEMPS = "group_temps";
		double[] m_groupTemps;

		// thermostat relaxation time
		static String CFG_THERM_RELAXATION_TIME = "therm_relaxation_time";
		double m_thermRelaxationTime;

		// barostat parameters

		static String CFG_BAROSTAT_METHOD = "barostat_method";
		/**
		 * None leaves out both the pressure option and the barostat tau; Martyna-Tobias-Klein is
		 * written as method MTK.
		 */
		String m_barostatMethod;
		static String CFG_BAROSTAT_RELAXATION_TIME = "barostat_relaxation_time";
		double m_barostatRelaxationTime;
		static String CFG_COUPLING_STYLE = "coupling_style";
		/**
		 * Lower-cased, with hyphens and spaces turned into underscores; any result other than
		 * isotropic or anisotropic is written as isotropic.
		 */
		String m_couplingStyle;
		// shortrange options
		static String CFG_SHORT_RANGE_METHOD = "short_range_method";
		/**
		 * Cutoff writes cutoff_radius; any other value writes a potential taper whose width is the
		 * absolute difference of the two tapering range ends.
		 */
		String m_shortRangeMethod;
		// shortrange range radius
		static String CFG_CUTOFF_RADIUS = "cutoff_radius";
		double m_cutoffRadius;
		// tapering range
		static String CFG_TAPERING_RANGE = "tapering_range";
		double[] m_taperingRange;
		// longrange options
		static String CFG_LONG_RANGE_METHOD = "long_range_method";
		/**
		 * None writes coulomb_method=cutoff; any other value writes the pme form carrying
		 * m_ewaldTol exactly as stored.
		 */
		String m_longRangeMethod;
		static String CFG_EWALD_TOL = "ewald_tol";
		String m_ewaldTol;

		// Restraint specifications
		static String CFG_RESTRAINT_FORCE_CONSTANT = "retraint_force_constant";
		/**
		 * Parallel arrays: atom selection r is paired with force constant r, so the constants
		 * array must be at least as long as the selections array.
		 */
		double[] m_restraintForceConstant;
		static String CFG_RESTRAINT_ATOMS = "restraint_atoms";
		String[] m_restraintAtoms;

		// file for recording energy at specified time intervals

		static String CFG_ENERGY_SEQUENCE_FILE = "energy_sequence_file";
		/**
		 * The template default is left out of the options file; a custom name gets _N inserted
		 * before its last dot when the input has several rows.
		 */
		String m_energySequenceFile;
		static String CFG_SEQ_FILE_START = "seq_file_start";
		double m_seqFileStart;

		// directory for recording trajectory of molecular system
		static String CFG_TRAJ_DIR = "traj_dir";
		/**
		 * When equal to the template default, the trajectory folder is taken to be jobname_trj;
		 * otherwise its name is written to the options file and later read back from the idx file.
		 */
		String m_trajDir;
		static String CFG_TRAJ_RECORDING_START = "traj_recording_start";
		double m_trajRecordingStart;
		static String CFG_RECORD_VELOCITIES = "record_velocities";
		boolean m_recordVelocities;

		// some other options
		static String CFG_GLUE_CLOSE_SOLUTES = "glue_close_solutes";
		boolean m_glueCloseSolutes;
		
		// checkfile, randomize velocities
		
		static String CFG_CHECK_FILE = "check_file";
		/**
		 * The default template is not written; a custom name is numbered per row in the same way
		 * as the energy file.
		 */
		String m_checkFile;
		static String CFG_CHECK_START = "check_start";
		double m_checkStart;
		static String CFG_CHECK_INTERVAL = "check_interval";
		double m_checkInterval;
		static String CFG_RANDOMIZE_START = "randomize_start";
		double m_randomizeStart;
		static String CFG_RANDOMIZE_INTERVAL = "randomize_interval";
		/**
		 * Kept as text so that a value such as the default Inf can be written to the options file
		 * unchanged.
		 */
		String m_randomizeInterval;
		

		public static NodeLogger logger = NodeLogger
				.getLogger(DesmondMDNodeModel.class);
		/**
		 * The constructor marks only view 0, so when no output is found, logViewsOnError logs view
		 * 0's text.
		 */
		public boolean[] viewShouldLogOnError;
		/**
		 * Two-slot view text, split into prefix, body and suffix, plus an HTML flag; execute
		 * clears the slots at the start, the helpers fill them, and the internals methods persist
		 * slot 0.
		 */
		public boolean[] viewTextIsHTML;
		public String[] beforeViewText;
		public String[] viewText;
		public String[] afterViewText;
		/**
		 * Set when execute finishes successfully; 0 until then.
		 */
		public long m_endOfExecutionTime;
		/**
		 * Input streams the view helpers open for each view and process; closeAllViewInputStreams
		 * closes them on the success, cancel and error paths of execute.
		 */
		public InputStream[] viewFilesIS;
		public InputStream[] viewFilesIS2;
		public InputStream[] addToViewFilesIS;
		public InputStream[] addToViewFilesIS2;
		public InputStream[] execISout;
		public InputStream[] execISerr;
		/**
		 * Single slot for the view-updating thread; execute clears it after joining, so a later
		 * check can tell whether that thread is still alive.
		 */
		Thread[] m_thread;
		/**
		 * Single slot that the worker thread fills with its last process on success; execute nulls
		 * it before and after each row's threads.
		 */
		public Process[] m_procArr;

		/**
		 * Constructor for the node model.
		 */
		protected DesmondMDNodeModel() {

			super(1, 1);

			
			procs = new Process[2];
			useWinRun = new boolean[2];
			useWinSh = new boolean[2];
			useWinNothing = new boolean[2];
			executableHasViewThatReadsFromStream = new boolean[2];
			useWinRun[0] = false;
			useWinRun[1] = false;
			useWinSh[0] = false;
			useWinSh[1] = false;
			useWinNothing[0] = false;
			useWinNothing[1] = false;
			executableHasViewThatReadsFromStream[0] = false;
			executableHasViewThatReadsFromStream[1] = true;

			viewStreamFromExec = new int[2];
			addToViewStreamFromExec = new int[0];
			viewStream = new int[2];
			addToViewStream = new int[0];
			addToViewStreamViewNumber = new int[0];
			viewIsStream = new boolean[2];
			addToViewIsStream = new boolean[0];
			viewFiles = new File[2];
			addToViewFiles = new File[0];

			m_hasErrors = false;
			m_columnName = "";
			m_fn_columnName = "";
			m_cpu = 1; // default
			
			m_outputInclude = false;
			m_outputUpdate = true;
			m_outputJustOutput = false;
			m_moveFiles = true;
			
			
			m_newDirectory = "";
			String temp = "";
           	// The default move target is a Desmond_Files folder under the configured temp
           	// directory, but only when that temp directory exists at construction; otherwise the
           	// setting stays empty, its mkdir in execute fails, and the fallback folder is used.
           	if((new File(temp = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir"))).exists())
           		m_newDirectory = temp + System.getProperty("file.separator")+"Desmond_Files";
      
			m_changeBaseName = false;
			m_baseName = "";
			
			
			// Desmond section
			m_simulationTime = 1.2;
			m_recordingEInterval = 1.2;
			m_recordingTrajInterval = 4.8;
			m_ensembleClass = "NPT";

			m_temp = 300.0;
			m_surfaceTension = 4000.0;
			m_pressure = 1.01325;

			m_relaxModel = true;
			m_relaxationProtocol = "DEFAULT";

			m_respaBonded = 2.0;
			m_respaNear = 2.0;
			m_respaFar = 6.0;
			m_thermostatMethod = "Nose-Hoover chain";
			m_numGroups = 1;
			m_groupTemps = new double[] { 300.0 };
			m_thermRelaxationTime = 1.0;
			m_barostatMethod = "Martyna-Tobias-Klein";
			m_barostatRelaxationTime = 2.0;
			m_couplingStyle = "Isotropic";
			m_shortRangeMethod = "Cutoff";
			m_cutoffRadius = 9.0;
			m_taperingRange = new double[] { 9.0, 9.0 };
			m_longRangeMethod = "Smooth particle mesh Ewald";
			m_ewaldTol = "1e-9";
			m_restraintForceConstant = new double[0];
			m_restraintAtoms = new String[0];
			// These template strings double as markers: execute compares the current settings with
			// the same exact text to decide whether to write a name into the options file or leave
			// the job-name default in place.
			m_energySequenceFile = "$JOBNAME$[_replica$REPLICA$].ene";
			m_seqFileStart = 0.0;
			m_trajDir = "$JOBNAME$[_replica$REPLICA$]_trj";
			m_trajRecordingStart = 0.0;
			m_recordVelocities = true;
			m_glueCloseSolutes = true;
			
			m_checkFile = "$JOBNAME.cpt";
			m_checkStart = 0.0;
			m_checkInterval = 240.0;
			m_randomizeStart = 0.0;
			m_randomizeInterval = "Inf";

			viewShouldLogOnError = new boolean[2];
			viewTextIsHTML = new boolean[2];

			beforeViewText = new String[2];
			viewText = new String[2];
			afterViewText = new String[2];

			m_endOfExecutionTime = 0;
			for (int i = 0; i < 2; i++) {
				beforeViewText[i] = "";
				viewText[i] = "";
				afterViewText[i] = "";

				viewShouldLogOnError[i] = false;
				viewTextIsHTML[i] = false;
			}
			viewShouldLogOnError[0] = true;

			viewFilesIS = new InputStream[2];
			viewFilesIS2 = new InputStream[2];
			addToViewFilesIS = new InputStream[0];
			addToViewFilesIS2 = new InputStream[0];
			execISout = new InputStream[2];
			execISerr = new InputStream[2];

			m_thread = new Thread[1];
			m_thread[0] = null;
			m_procArr = new Process[1];
			m_procArr[0] = null;

			thisObj = this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
				final ExecutionContext exec) throws Exception {
			

			HashMap<Integer,HashMap<String,String>> smilesColToMolCol = new HashMap<Integer,HashMap<String,String>>();
			for (int i = 0; i < inData.length; i++) {
				smilesColToMolCol.put(i, new HashMap<String, String>());
			}
			HashMap<String,String> extraFilesMap = new HashMap<String,String>();
			final String newline = MAEFileUtils.newline;
			// Clears the job IDs gathered by an earlier run before any new job is started.
			allJobIdsToWaitFor.removeAllElements();
			final Vector<File> allTempFiles = new Vector<File>();
			final Vector<Reader> allTempReaders = new Vector<Reader>();
			// Stops before any file is touched when the license flag is not set.
			if (DraralinUIPlugin.getHasLicense() == false) {
				final Exception newErr = new Exception("License is not correctly set");
				throw newErr;
			}		
			final String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
			final File tmpDirF = new File(tmpDirStrF);
			// The temp directory must already exist, because every job file, both commands'
			// working directory and the output search use it.
			if (tmpDirF.exists() == false || tmpDirF.isDirectory() == false) {
				throw new Exception(
						"Temporary Directory '"
								+ tmpDirStrF
										+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
			}
			// Empties both views so that text from the previous execution is not shown during this
			// run.
			for (int viewTextIndex = 0; viewTextIndex < 2; viewTextIndex++) {
				beforeViewText[viewTextIndex] = "";
				viewText[viewTextIndex] = "";
				afterViewText[viewTextIndex] = "";
				viewTextIsHTML[viewTextIndex] = false;
			}

			
			final String draralinHome = MAEFileUtils.getenv("DRARALIN");

			// construct the name of a directory where the output files will be
			// transferred to if the Move Files option is checked
			String newDirectory = tmpDirStrF + System.getProperty("file.separator") + "Desmond_Files";
     
			// Resolves the move target: an existing configured folder is used as it is, a missing
			// one is created, and a failed creation keeps the fallback and logs a warning.
			if (m_moveFiles) {
				// if the directory specified in the preference does not exist
				// and cannot be created, a warning is generated and the files
				// will be stored in the default directory located in a temp folder
				if (!(new File(m_newDirectory)).exists()) {
					logger.info("Creating new directory '" + m_newDirectory
							+ "'");

					boolean success = (new File(m_newDirectory)).mkdir();
					if (!success) {
						logger.warn("Could not create new directory '"
								+ m_newDirectory
								+ "', the files will be stored in the default directory '"
								+ newDirectory + "'");                     
						
					}else{
						newDirectory = m_newDirectory;
					}
				}
				else{
					newDirectory = m_newDirectory;
				}
			}

			final boolean onlyIncludeInput = m_outputInclude;
			final boolean replaceColumn = m_outputUpdate;
		
			int columnIndexTmp = -1;
			columnIndexTmp = inData[0].getDataTableSpec().findColumnIndex(
					m_columnName);
			if (columnIndexTmp < 0) {
				columnIndexTmp = 0;
			}
			

			// Five random characters make the prefix vary between runs; every temp file, the
			// cleanup by prefix and the output search all key on this prefix.
			final String jobNamePrefix = "DesmondMD_"
					+ MAEFileUtils.randomAsciiString(5);
			// Without DRARALIN neither command can be built. The node enters the error state
			// and notifies the views before throwing.
			String tmpQ = draralinHome;
			if (tmpQ == null) {

				final FileNotFoundException e = new java.io.FileNotFoundException("DRARALIN variable not set");
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				notifyViews(this);
				throw e;
			}

			// The separator is appended once here, so later paths built from draralinVar add their
			// next element directly.
			tmpQ = tmpQ + MAEFileUtils.separator;
			

			final String draralinVar = tmpQ;
			final String tmpDirStr = tmpDirStrF;
			final File tmpDir = tmpDirF;

			m_exec = exec;
			
			// there are 2 commands - write_desmond_configFILE.py and multisim
			final String[] cmdlines = new String[2];
			final boolean[] hasErrors = new boolean[1];
			final boolean[] hasAllErrors = new boolean[1];
			final boolean[] hasErrorsForLine = new boolean[1];

			for (int cmdIndex = 0; cmdIndex < 1; cmdIndex++) {
				hasErrors[cmdIndex] = false;
				hasAllErrors[cmdIndex] = true;
				hasErrorsForLine[cmdIndex] = false;

			}
			// Clears both process slots so the view helpers do not pick up processes left from the
			// previous run.
			for (int procIndex = 0; procIndex < 2; procIndex++) {
				procs[procIndex] = null;

			}

			// clear the view streams used to run this node
			for (int viewIndex = 0; viewIndex < 2; viewIndex++) {
				viewStreamFromExec[viewIndex] = 0;
				viewStream[viewIndex] = 0;
				viewIsStream[viewIndex] = false;
				viewFiles[viewIndex] = null;
			}

			for (int addIndex = 0; addIndex < 0; addIndex++) {
				addToViewStreamFromExec[addIndex] = 0;
				addToViewStream[addIndex] = 0;
				addToViewStreamViewNumber[addIndex] = 0;
				addToViewFiles[addIndex] = null;
				addToViewIsStream[addIndex] = false;
			}
			int counter = 0;

			// True only when the trajectory setting still equals the template exactly; this flag
			// then steers the options file, the folder lookup, the copy and the idx contents.
			boolean defaultTraj = false;
			if (m_trajDir.equals("$JOBNAME$[_replica$REPLICA$]_trj"))
				defaultTraj = true;

			// Makes sure the config-writing script is present in the scripts folder before any
			// row's command refers to it.
			MAEFileUtils.loadFileToScriptTempIfNotExists(
					"write_desmond_configFILE.py", logger);

			
			// Same lookup as above: a column name that cannot be found falls back to the first
			// column.
			int columnIndex = inData[0].getDataTableSpec()
					.findColumnIndex(thisObj.m_columnName);

			if (columnIndex < 0) {
				columnIndex = 0;
			}
			final int columnIndexCopy = columnIndex;
			
			
			double respaBonded = m_respaBonded / 1000;
			double respaNear = m_respaNear / 1000;
			double respaFar = m_respaFar / 1000;
			// Tapering width is the distance between the two range ends, so the defaults 9.0 and
			// 9.0 give a width of 0.0.
			double taper_width = Math.abs(m_taperingRange[0]
					- m_taperingRange[1]);

			// 1-based position of the current input row; it is also incremented for skipped rows,
			// so each job's _N suffix matches the row's place, and the output pass counts rows the
			// same way.
			int rowNumber = 1;

			CloseableRowIterator iterator = inData[0].iterator();
			while (iterator.hasNext()) {
				
				// A single-row table keeps the bare prefix as the job name; with more rows the row
				// number is appended, so the third row becomes prefix_3.
				String jobname = jobNamePrefix;
				// if the input table has more than one row
				if (inData[0].getRowCount() > 1)
					jobname += "_" + rowNumber;

				DataRow dr = iterator.next();

				// if the cell type is missing skip the row
				if (dr.getCell(columnIndex).isMissing()) {
					rowNumber++;
					continue;
				}

				// get the command line
				cmdlines[counter] = MAEFileUtils.getenv("DRARALIN")
						+ MAEFileUtils.separator + "run "
						+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
						+ MAEFileUtils.separator
						+ "write_desmond_configFILE.py" + " ";

				// create an options file to be used with
				// write_desmond_configFILE.py
				final String optionsFile = new String(tmpDir
						+ MAEFileUtils.separator + jobname + ".opt");

				// Each option goes on its own name=value line with a trailing space; this file is
				// passed to the config script along with the path of the .cfg file it should
				// produce.
				PrintWriter pw_opt = new PrintWriter(
						new FileWriter(optionsFile));
				// simulation time
				pw_opt.println("time=" + m_simulationTime * 1000 + " ");
				// energy recording interval
				pw_opt.println("eneseq.interval=" + m_recordingEInterval + " ");
				// trajectory recording interval
				pw_opt.println("trajectory.interval=" + m_recordingTrajInterval
						+ " ");

				// Built as one brace-delimited value: an optional barostat tau, then the class,
				// the method and the thermostat tau.
				String ensemble = "{";

				if (!m_barostatMethod.equals("None")) {
					// relaxation time
					ensemble += "barostat = { tau = " + m_barostatRelaxationTime + " }";
					String coupling = m_couplingStyle;
					// For example, Semi-Isotropic becomes semi_isotropic, which is not one of the
					// two accepted values, so isotropic is written.
					coupling = coupling.replace("-", "_")
							.replace(" ", "_").toLowerCase();
					if (!coupling.equals("isotropic")
							&& !coupling.equals("anisotropic"))
						coupling = "isotropic";

					// pressure
					pw_opt.println("pressure=[" + m_pressure + " \"" + coupling + "\"] ");
				}
				// Martyna-Tobias-Klein becomes MTK; with barostat None the thermostat method is
				// taken instead, and Nose-Hoover chain or None then becomes NH, so the defaults
				// give method = MTK.
				String method = m_barostatMethod;
				if (method.equals("Martyna-Tobias-Klein"))
					method = "MTK";
				else if (method.equals("None"))
					method = m_thermostatMethod;

				if (method.equals("Nose-Hoover chain") || method.equals("None"))
					method = "NH";

				ensemble += "class = "+ m_ensembleClass + " method = " + method;
				ensemble += " thermostat = { tau = "+ m_thermRelaxationTime + " } }";

				pw_opt.println("ensemble=" + ensemble + " ");

				// One group at the default gives temperature=[ [300.0 0 ] ]; two groups at 300 and
				// 310 give one [value index] pair each, indexed 0 and 1.
				if (!m_ensembleClass.equals("NVE")) {
					// the temperature
					String temp = "[ ";
					if (m_numGroups != 1) {
						for (int g = 0; g < m_numGroups; g++)
							temp += " [" + m_groupTemps[g] + " " + g + "]";
					} else
						temp += "[" + m_temp + " 0 ]";
					temp += " ]";
					pw_opt.println("temperature=" + temp + " ");
				}

				if (m_ensembleClass.equals("NVT")
						|| m_ensembleClass.equals("NVE"))
					;

				if (m_ensembleClass.equals("NPgT")) {
					// surface tension
					pw_opt.println("surface_tension=" + m_surfaceTension + " ");
				}
				// timesteps
				pw_opt.println("timestep=[" + respaBonded + " " + respaNear
						+ " " + respaFar + " ] ");		
				if (m_shortRangeMethod.equals("Cutoff")) {
					// cutoff radius
					pw_opt.println("cutoff_radius=" + m_cutoffRadius + " ");
				} else
					pw_opt.println("taper={ method = \"potential\" width = "
							+ taper_width + " } ");

				String coulombic = "";
				if (m_longRangeMethod.equals("None"))
					coulombic = "cutoff";
				else
					coulombic = "[\"pme\" " + m_ewaldTol + "]";

				// coulomb
				pw_opt.println("coulomb_method=" + coulombic + " ");
				// restraint forces on atoms
				if (m_restraintAtoms.length != 0) {
					// A single selection writes one braced entry, while two or more are wrapped in
					// [ ]. Double quotes inside a selection are backslash-escaped so the quoted
					// asl: value stays intact; for example, selection protein with constant 5.0
					// gives {atom = "asl:protein" force_constant = 5.0}.
					int num_r = m_restraintAtoms.length;
					String restrain = "";
					if (num_r > 1)
						restrain += "[";

					for (int r = 0; r < num_r; r++) {
						String asl = m_restraintAtoms[r];
						asl = asl.replace("\"", "\\\"");
						restrain += " {atom = \"asl:" + asl + "\" "
								+ "force_constant = "
								+ m_restraintForceConstant[r] + "}";
					}
					if (num_r > 1)
						restrain += " ]";
					pw_opt.println("restrain=" + restrain + " ");
				}
				// energy file
				if (!m_energySequenceFile
						.equals("$JOBNAME$[_replica$REPLICA$].ene")) {
					String e_file = m_energySequenceFile;
					// With several rows, run.ene for row 2 becomes run_2.ene, and a name without a
					// dot simply gets _2 appended.
					if (inData[0].getRowCount() > 1) {
						if (e_file.contains(".")) {
							e_file = e_file.substring(0, e_file
									.lastIndexOf("."))
									+ "_"
									+ rowNumber
									+ e_file.substring(e_file
											.lastIndexOf("."));
						} else {
							e_file += "_" + rowNumber;
						}
					}
					pw_opt.println("eneseq.name=" + e_file + " ");
				}
				pw_opt.println("eneseq.first=" + m_seqFileStart + " ");
				// trajectories directory
				if (!defaultTraj) {
					String buff_name = m_trajDir;
					// With several rows, md_trj for row 3 becomes md_3_trj, keeping the _trj
					// ending; any other name gets _3 appended.
					if (inData[0].getRowCount() > 1) {
						if (buff_name.endsWith("_trj")) {
							buff_name = buff_name.substring(0, buff_name
									.lastIndexOf("_trj"))
									+ "_" + rowNumber + "_trj";
						} else {
							buff_name += "_" + rowNumber;
						}
					}

					final String traj_dir = buff_name;
					pw_opt.println("trajectory.name=" + traj_dir + " ");
				}
				pw_opt.println("trajectory.first=" + m_trajRecordingStart
						+ " ");
				if (!m_checkFile.equals("$JOBNAME.cpt")) {
					String checkFile = m_checkFile;
					// Numbered like the energy file, so ckpt.cpt becomes ckpt_2.cpt for row 2.
					if (inData[0].getRowCount() > 1) {
						if (checkFile.contains(".")) {
							checkFile = checkFile.substring(0, checkFile
									.lastIndexOf("."))
									+ "_"
									+ rowNumber
									+ checkFile.substring(checkFile
											.lastIndexOf("."));
						} else {
							checkFile += "_" + rowNumber;
						}
					}
					pw_opt.println("checkpt.name=" + checkFile + " ");
				}
				pw_opt.println("trajectory.write_velocity="
						+ m_recordVelocities + " ");
				// glue is written only to turn gluing off; otherwise the line is left out.
				if (m_glueCloseSolutes == false)
					pw_opt.println("glue=\"none\" ");
				pw_opt.println("checkpt.first=" + m_checkStart + " ");
				pw_opt.println("checkpt.interval=" + m_checkInterval + " ");
				pw_opt.println("randomize_velocity.first=" + m_randomizeStart
						+ " ");
				pw_opt.println("randomize_velocity.interval="
						+ m_randomizeInterval + " ");

				// The options file must be closed before the worker thread starts the script that
				// reads it.
				pw_opt.close();
				String cmdLineBase = cmdlines[counter];
				// options
				cmdlines[counter] = cmdLineBase + " " + optionsFile + " ";
				// .cfg file
				cmdlines[counter] += tmpDir + MAEFileUtils.separator + jobname
						+ ".cfg ";
				DataCell cell = dr.getCell(columnIndex);
					File src_file = null;

					// if the selected column is of DesmondCMSValue type
					if (cell.getType().isCompatible(DesmondCMSValue.class)) {
						src_file = new File(tmpDir, jobname + ".cms");

						// creates a cms file in the temp directory from the
						// selected table column w/ DesmondCMSValue type
						((DesmondCMSValue) cell).write((src_file));
					}
					// if the selected column is of DesmondCell type
					else {
						final DesmondValue desmondCell = (DesmondValue) cell;

						// gets the name of the cms file from the selected table
						// column w/ DesmondType type representing a link to an
						// existing cms file
						src_file = new File(desmondCell.getDirectoryName(),
								desmondCell.getCMSFile());
					}

					// A missing source ends the whole execution in the canceled state, not just
					// this row.
					if (!src_file.exists()) {
						logger.error("Cannot find CMS file: '"
								+ src_file.toString() + "'");
						m_isRunning = false;
						m_status = "Canceled";
						m_isCanceled = true;
						notifyViews(this);
						beforeCanceledException();
						throw new Exception("Canceled");
					} else {
						// The structure is copied under jobname_in.cms so the launcher can take it
						// by a name relative to the temp directory, wherever the original file
						// lives.
						final String dst_file = tmpDir
								+ System.getProperty("file.separator")
								+ jobname + "_in.cms";
						copyFile(src_file, new File(dst_file));
						
						// ensure cms file was copied
						if (!(new File(dst_file)).exists()) {
							logger
									.error("Cannot copy CMS file: '"
											+ src_file.toString()
											+ "' to temporary directory");
							m_isRunning = false;
							m_status = "Canceled";
							m_isCanceled = true;
							notifyViews(this);
							beforeCanceledException();
							throw new Exception("Canceled");
						}
						
						File copiedCmsFile = new File(dst_file);
						// Registered for deletion at JVM exit and added to allTempFiles, which the
						// cleanup paths delete when the delete.temp preference is set.
						copiedCmsFile.deleteOnExit();
						allTempFiles.add(copiedCmsFile);
						m_fn_columnName = copiedCmsFile == null ? "" : copiedCmsFile.getName();
					}
				
					
					
					// create a temporary msj file
					final File msjFile = new File(tmpDir+System.getProperty("file.separator")+jobname + ".msj");
					
					// The msj file lives in the temp directory as jobname.msj; it is created
					// either by copying the protocol or by the append writer below.
					msjFile.deleteOnExit();
					allTempFiles.add(msjFile);
				
					// copy the multisim protocol file to the temp folder if the
					// model is to be relaxed
					if (m_relaxModel) {
					
					String protocol_file = "";

					if (!m_relaxationProtocol
							.equals("DEFAULT")) {
						protocol_file = m_relaxationProtocol.trim();
					} else {
						// The default protocol lies under the first entry of the DRARALIN
						// directory whose name starts with "mmshare-v". If none matches, mmshare
						// stays empty and the path is built without it, and the existence check
						// below then cancels the run. NVE and NVT use the NVT relaxation protocol;
						// every other class uses the NPT one.
						String[] dirs = (new File(draralinHome)).list();
						String mmshare = "";
						boolean found = false;
						for (int d = 0; !found && d < dirs.length; d++)
							if (dirs[d].startsWith("mmshare-v")) {
								mmshare = dirs[d];
								found = true;
							}
						logger.info("Using multisim file from Draralin directory");
						protocol_file = draralinVar
								+ System.getProperty("file.separator")
								+ mmshare
								+ System.getProperty("file.separator")
								+ "data"
								+ System.getProperty("file.separator")
								+ "desmond"
								+ System.getProperty("file.separator");
						if (m_ensembleClass.equals("NVE")
								|| m_ensembleClass.equals("NVT"))
							protocol_file += "desmond_nvt_relax.msj";
						else
							protocol_file += "desmond_npt_relax.msj";
					}
					//check if protocol file exist
					if(!(new File(protocol_file)).exists()){
						logger.error("Cannot copy multisim file: '" +protocol_file 
								+ "' to temporary directory");
						m_isRunning = false;
						m_status = "Canceled";
						m_isCanceled = true;
						notifyViews(this);
						beforeCanceledException();
						throw new Exception("Canceled");
					}
					
					// make a copy of the multisim protocol file in the
					// temporary
					// directory
					copyFile(new File(protocol_file), msjFile);
						
					// if the multisim protocol file was not copied safely
					if (msjFile.exists() == false) {
						logger.error("Cannot copy multisim file: '"
								+ protocol_file + "' to temporary directory");
						m_isRunning = false;
						m_status = "Canceled";
						m_isCanceled = true;
						notifyViews(this);
						beforeCanceledException();
						throw new Exception("Canceled");
					}
				}
					
				// Opened in append mode, so the simulate block follows the copied relaxation
				// protocol; when relaxation is off, the file is new and first gets a single
				// automatic task block.
				PrintWriter pw = new PrintWriter(new FileWriter(msjFile, true));
				if (!m_relaxModel) {
					pw.println("task {");
					pw.println("   task = \"desmond:auto\"");
					pw.println("}");
				}
				pw.println("");
				// The simulate stage names the .cfg written by command 0 and uses the current
				// folder, which is the temp directory that both commands run in.
				pw.println("simulate {");
				pw.println("   cfg_file = \"" + jobname + ".cfg\"");
				pw.println("   jobname  = \"$MASTERJOBNAME\"");
				pw.println("   dir      = \".\"");
				pw.println("   compress = \"\"");
				pw.println("}");

				pw.close();

				// draralinVar already ends with the separator, so "utilities" is appended
				// directly. The output name given with -o is exactly what the output loop later
				// looks for as jobname-out.cms and jobname-out.idx.
				cmdlines[1] = draralinVar + "utilities"
						+ MAEFileUtils.separator + "multisim ";
				String cmdLineStep1 = cmdlines[1];
				cmdlines[1] = cmdLineStep1 + " -JOBNAME " + jobname + " ";
				// prepareHostString turns the saved host setting into the form used for the HOST
				// argument.
				String hostname = JobHostManager.prepareHostString(
						m_hostname, false);
				// Name of the host machine used for computing instead of
				// default, in HOST specification format.
				cmdLineStep1 = cmdlines[1];
				cmdlines[1] = cmdLineStep1 + " -HOST " + hostname;
				int numCpus = m_cpu;
				// A setting of 0 asks JobHostManager for a count for the chosen host.
				if (numCpus == 0) {
					numCpus = JobHostManager.getCalculatedCpus(m_hostname);
				}

				
				// One CPU stays 1, and counts divisible by 2, 3 or 5 are passed as they are, so 8
				// gives 8; for 7, integer division gives the quoted triple '2 2 1', and for 49 it
				// gives '16 16 1'.
				String cpu = "1";
				if (numCpus != 1)
					// cpu counts not divisible by 2, 3 or 5 are split into
					// three domain counts
					if (numCpus % 2 == 0 || numCpus % 3 == 0
							|| numCpus % 5 == 0)
						cpu = Integer.toString(numCpus);
					else
						cpu = "'" + numCpus / 3 + " " + numCpus / 3 + " "
								+ numCpus % 3 + "'";

				cmdLineStep1 = cmdlines[1];
				cmdlines[1] = cmdLineStep1 + " -cpu " + cpu + " ";
				cmdLineStep1 = cmdlines[1];
				// Fixed -mode argument; the -m, -c and -o arguments that follow all use names
				// relative to the temp directory.
				cmdlines[1] = cmdLineStep1 + " -mode umbrella ";
				cmdLineStep1 = cmdlines[1];
				cmdlines[1] = cmdLineStep1 + " -m " + msjFile.getName()
						+ " ";
				cmdLineStep1 = cmdlines[1];
				cmdlines[1] = cmdLineStep1 + " -c " + jobname + ".cfg ";
				cmdLineStep1 = cmdlines[1];
				cmdlines[1] = cmdLineStep1 + " -o " + jobname + "-out.cms ";
				cmdLineStep1 = cmdlines[1];
				cmdlines[1] = cmdLineStep1 + m_fn_columnName + " ";

				
				// The two commands run in order on this thread. The config script must finish
				// before multisim starts, because multisim reads the .cfg it writes. A cancel seen
				// after either step returns without going on. An I/O error, or a failure to read the
				// job ID, is kept in execError and fails the node once the row's threads are joined.
				// An interrupt is only printed, and the output loop then finds no output file for
				// this row.
				final Exception[] execError = new Exception[1];
				final Thread execThread = new Thread() {
					@Override
					public void run() {
						try {
							Process proc = null;

							long cmd0StartTime = System.currentTimeMillis();
							logger
									.info(getDateString() + ": " + "Running cmdline[0]='="
											+ cmdlines[0] + "'");

							// The whole command line is one string; on Windows one of four
							// wrappers below rewrites it, and on other systems it goes to
							// MAEFileUtils.exec unchanged.
							String[] cmdArgs0 = new String[] { cmdlines[0] };

							if (MAEFileUtils.isWindows) {
								// Strips everything up to and including "run " and hands the rest
								// to winrun.bat in the scripts folder, after making sure
								// winrun.bat and winrun.js are present there.
								if (useWinRun[0]) {
									if (cmdArgs0[cmdArgs0.length - 1]
											.indexOf("run ") >= 0) {
										cmdArgs0[cmdArgs0.length - 1] = cmdArgs0[cmdArgs0.length - 1]
												.substring(cmdArgs0[cmdArgs0.length - 1]
														.indexOf("run ") + 4);
									}
									MAEFileUtils
											.loadFileToScriptTempIfNotExists(
													"winrun.bat", logger);
									MAEFileUtils
											.loadFileToScriptTempIfNotExists(
													"winrun.js", logger);

									cmdArgs0 = new String[] {
											"'"
													+ MAEFileUtils
															.getenv("DRARALIN_KNIME_SCRIPTS")
													+ MAEFileUtils.separator
													+ "winrun.bat' "
													+ cmdArgs0[cmdArgs0.length - 1],
											};

								} else if (useWinNothing[0]) {
									// Passes the command line through untouched as a one-element
									// array.
									cmdArgs0[cmdArgs0.length - 1] = cmdArgs0[cmdArgs0.length - 1];
									cmdArgs0 = new String[] { cmdArgs0[cmdArgs0.length - 1] };
								} else if (useWinSh[0]) {
									// Writes the converted command into a temp .sh file in the
									// temp directory and runs it with sh; the script file is added
									// to allTempFiles for cleanup.
									File inFile = File.createTempFile(
											"ChemExternalTool_in_sh_", ".sh",
											tmpDir);
									allTempFiles.add(inFile);
									FileWriter fw = new FileWriter(inFile);
									fw.write(MAEFileUtils
											.convertFileName(cmdArgs0[cmdArgs0.length - 1]));
									fw.close();
									cmdArgs0[cmdArgs0.length - 1] = "sh \""
											+ inFile.getAbsolutePath() + "\"";
								} else {
									// Default branch: converts the file names in the command and
									// runs it through run.bat in the scripts folder.
									cmdArgs0[cmdArgs0.length - 1] = MAEFileUtils
											.convertFileName(cmdArgs0[cmdArgs0.length - 1]);

									MAEFileUtils
											.loadFileToScriptTempIfNotExists(
													"run.bat", logger);

									cmdArgs0 = new String[] {
											"'"
													+ MAEFileUtils
															.getenv("DRARALIN_KNIME_SCRIPTS")
													+ MAEFileUtils.separator
													+ "run.bat' "
													+ cmdArgs0[cmdArgs0.length - 1],
											};

								}
								logger.info("WINDOWS: '"
										+ cmdArgs0[cmdArgs0.length - 1] + "'");
							}

							// Each branch above leaves a one-element array, so the single-string
							// exec path is the one taken.
							if (cmdArgs0.length == 1) {
								proc = MAEFileUtils
										.exec(cmdArgs0[0], null, tmpDir);
							} else {
								proc = Runtime.getRuntime().exec(cmdArgs0,
										null, tmpDir);
							}
							// Stored so the view thread can read the script's output streams.
							procs[0] = proc;

							// Blocks until the config script exits, so the .cfg file exists before
							// the launcher starts.
							proc.waitFor();

							// A cancel seen here skips the launcher entirely.
							if (m_isCanceled)
								return;
							logger.info("Completed time "
									+ (System.currentTimeMillis() - cmd0StartTime)
									/ 1000.0 + " seconds");

							
							long cmd1StartTime = System.currentTimeMillis();
							logger
									.info(getDateString() + ": " + "Running cmdline[1]='="+ cmdlines[1] + "'");
							
							String[] cmdArgs1 = new String[] { cmdlines[1] };

							if (MAEFileUtils.isWindows) {
								// The same four Windows wrappers as for command 0, applied here to
								// the launcher line.
								if (useWinRun[1]) {
									if (cmdArgs1[cmdArgs1.length - 1].indexOf("run ") >= 0) {
										cmdArgs1[cmdArgs1.length - 1] = cmdArgs1[cmdArgs1.length - 1]
												.substring(cmdArgs1[cmdArgs1.length - 1]
														.indexOf("run ") + 4);
									}
									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);

									cmdArgs1 = new String[] {
											"'"
													+ MAEFileUtils
															.getenv("DRARALIN_KNIME_SCRIPTS")
													+ MAEFileUtils.separator
													+ "winrun.bat' "
													+ cmdArgs1[cmdArgs1.length - 1],
											};
								} else if (useWinNothing[1]) {
									cmdArgs1[cmdArgs1.length - 1] = cmdArgs1[cmdArgs1.length - 1];
									cmdArgs1 = new String[] { cmdArgs1[cmdArgs1.length - 1] };
								} else if (useWinSh[1]) {
									File inFile = File.createTempFile(
											"ChemExternalTool_in_sh_", ".sh",
											tmpDir);
									allTempFiles.add(inFile);
									FileWriter fw = new FileWriter(inFile);
									fw.write(MAEFileUtils
											.convertFileName(cmdArgs1[cmdArgs1.length - 1]));
									fw.close();
									cmdArgs1[cmdArgs1.length - 1] = "sh \""
											+ inFile.getAbsolutePath() + "\"";
								} else {
									cmdArgs1[cmdArgs1.length - 1] = MAEFileUtils
											.convertFileName(cmdArgs1[cmdArgs1.length - 1]);
									MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
									cmdArgs1 = new String[] {
											"'"
													+ MAEFileUtils
															.getenv("DRARALIN_KNIME_SCRIPTS")
													+ MAEFileUtils.separator
													+ "run.bat' "
													+ cmdArgs1[cmdArgs1.length - 1],
											};
								}
								logger.info("WINDOWS: '"
										+ cmdArgs1[cmdArgs1.length - 1] + "'");
							}
							if (cmdArgs1.length == 1) {
								proc = MAEFileUtils
										.exec(cmdArgs1[0], null, tmpDir);
							} else {
								proc = Runtime.getRuntime().exec(cmdArgs1,
										null, tmpDir);
							}
							// Clears the view state tied to slot 1 before the new process is
							// stored; reloadProc then hands the new process to the view helpers.
							clearProc(1);
							procs[1] = proc;

							reloadProc(1);

							// A failure to read a job ID leaves currentJobId null, so no wait
							// command is started, and is kept in execError to fail the node.
							try {
								// Reset first, so an exception from the read leaves null rather
								// than a previous job's ID.
								currentJobId = null;
								currentJobId = MAEFileUtils
										.logAndGetJobIDFromStdOutFromProc(
												logger, procs[1], m_exec);
							} catch (Exception cjeQ) {
								execError[0] = cjeQ;
							}

							// The launcher's output yields a job ID; the wait-for command for that
							// ID then takes slot 1 so the views follow it, and logAndWaitForProc
							// blocks until it ends, which keeps this thread alive for the length
							// of the job.
							if (currentJobId != null
									&& currentJobId.length() > 0) {
								String waitForCmdLine = MAEFileUtils
										.getWaitForJobIDCmdLine(logger,
												currentJobId);
								logger.info("cmdLine=" + waitForCmdLine);
								proc = MAEFileUtils.exec(waitForCmdLine, null,
										tmpDir);

								procs[1] = proc;

								MAEFileUtils.logAndWaitForProc(logger,
										procs[1], m_exec);

							}
							if (m_isCanceled)
								return;
							logger.info("Completed time "
									+ (System.currentTimeMillis() - cmd1StartTime)
									/ 1000.0 + " seconds");

							// Reported to the view thread through m_procArr as the last process
							// run.
							m_procArr[0] = proc;
						} catch (final IOException ioe) {
							ioe.printStackTrace();
							execError[0] = ioe;
						} catch (final InterruptedException ie) {
							ie.printStackTrace();
						}

					}
				};

				// View 0 is switched to stream mode, and view 1 is given the job's log file in the
				// temp directory.
				viewIsStream[0] = true;
				viewStream[0] = 2;
				viewStreamFromExec[0] = 0;
				File tmpViewFile2 = new File(tmpDirStr + MAEFileUtils.separator
						+ jobname + "_multisim.log");
				viewFiles[1] = tmpViewFile2;

				for (int index = 0; index < 2; index++) {
					viewText[index] = "";
				}
				for (int index = 0; index < 2; index++) {
					viewFilesIS[index] = null;
					viewFilesIS2[index] = null;
				}
				for (int index = 0; index < 0; index++) {
					addToViewFilesIS[index] = null;
					addToViewFilesIS2[index] = null;
				}

				// Status flags are set to running and the views repainted before the worker thread
				// starts.
				m_isComplete = false;
				m_isRunning = true;
				m_isCanceled = false;
				m_isError = false;
				m_status = "Running...";
				notifyViews(this);

				execThread.start();
				// Resets the stop flag shared with the view helper before the view thread is
				// created.
				m_stopThread[0] = false;

				// Runs alongside the worker, passing every view array to the helper that waits for
				// the worker thread and keeps the views filled from process streams and files.
				m_thread[0] = new Thread() {
					@Override
					public void run() {

						MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,
								execThread, viewIsStream, viewStream, viewFilesIS,
								viewFilesIS2, viewTextIsHTML, viewStreamFromExec,
								beforeViewText, afterViewText, procs,
								addToViewFiles, addToViewFilesIS, addToViewFilesIS2,
								addToViewIsStream, addToViewStream,
								addToViewStreamViewNumber, execISout, execISerr,
								executableHasViewThatReadsFromStream, viewFiles,
								addToViewStreamFromExec, viewText, logger, thisObj,
								m_stopThread, m_thread, tmpDir);
					}
				};
				// Cleared before the view thread starts so that it does not see a process from an
				// earlier row.
				m_procArr[0] = null;
				// start the thread that updates the views and wait until the
				// processes have finished or been killed
				m_thread[0].start();
				// Waits for both commands; any Throwable from this join is ignored and the view
				// thread is joined next, so both threads are finished before the row's results are
				// checked.
				try {
					execThread.join();
				} catch (Throwable tth) {
					// ignore
				}
				if (m_thread[0] != null)
					m_thread[0].join();
				m_thread[0] = null;
				m_procArr[0] = null;

				// A final refresh of the views from the current streams and files, made after both
				// threads have ended.
				MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS,
						viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
						viewStream, viewText, addToViewStream,
						addToViewStreamViewNumber, addToViewFilesIS,
						addToViewFilesIS2, viewTextIsHTML, viewIsStream,
						addToViewIsStream, beforeViewText, afterViewText, viewFiles,
						addToViewFiles, executableHasViewThatReadsFromStream,
						execISout, execISerr, procs);

				// A cancel during this row closes readers and streams, deletes this run's temp
				// files when delete.temp is set, and ends the execution.
				if (m_isCanceled) {
					
					MAEFileUtils.clearReaders(allTempReaders);

					MAEFileUtils.closeAllViewInputStreams(viewFilesIS,
							viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
							execISout, execISerr);

					// delete temp files
					if (DraralinUIPlugin.getDefault().getPreferenceStore()
							.getBoolean("delete.temp")) {
						logger.debug("checking to delete temporary files starting with '"
								+ jobNamePrefix + "'");
						MAEFileUtils
								.clearAllFilesInDirectoryStartingWith(
										logger, jobNamePrefix, tmpDir);
						logger.debug("checking to delete temporary files starting with '"
								+ jobNamePrefix + "'");
						MAEFileUtils
								.clearAllFilesInDirectoryStartingWith(
										logger, jobNamePrefix, tmpDir);

						MAEFileUtils.clearFiles(allTempFiles);
					}
					beforeCanceledException();
					throw new Exception("Canceled");
				}
				// An I/O error or job-ID failure from the worker fails the node after cleanup, and
				// the remaining rows are not run.
				if (execError[0] != null) {
					releaseTempResources(allTempReaders, allTempFiles, jobNamePrefix, tmpDir);
					setStatus(Status.ERROR);
					throw execError[0];
				}
				rowNumber++;
			}

			// Second phase: the output spec is built the same way configure builds it, then the
			// input is walked again to pair each row with its job's output files.
			final boolean[] redoDataTableSpec = new boolean[1];
			final BufferedDataTable[] outputBT = new BufferedDataTable[1];
			final Vector[] dataColumnSpecCreators = new Vector[1];
			for (int index = 0; index < 1; index++) {
				dataColumnSpecCreators[index] = new Vector<DataColumnSpecCreator>();
			}
			DataColumnSpecCreator dcsc = null;

			int trajColumnPlace = -1;
			final HashSet<String> allColumnNames = new HashSet<String>();

			boolean finished = false;
			redoDataTableSpec[0] = true;

			// The trajectory column starts alone in the creator list; the branch below takes it
			// out and puts it back either in place of the selected column or after all input
			// columns.
			dcsc = new DataColumnSpecCreator("Desmond Trajectory",
					DesmondCell.TYPE);

			final DataColumnSpecCreator trajColumnCreator = dcsc;
			trajColumnPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc);

			// if we want to output the input columns then they have to be
			// included in the output
			if (onlyIncludeInput || replaceColumn) {
				DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0]
						.remove(0);
				int colPlaceTmp = -1;
				if (m_columnName != null) {
					colPlaceTmp = inData[0].getDataTableSpec()
							.findColumnIndex(m_columnName);
				}

				for (int inDataVal = 0; inDataVal < inData[0]
						.getDataTableSpec().getNumColumns(); inDataVal++) {
					final String oldColumnName = inData[0].getDataTableSpec()
							.getColumnSpec(inDataVal).getName();
					// In update mode the trajectory column takes the selected column's position;
					// if the column name is not found, colPlaceTmp stays -1 and every input column
					// is copied.
					if (!onlyIncludeInput && colPlaceTmp == inDataVal) {

						dataColumnSpecCreators[0].add(dcscTmp);
					} else {
						final DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(
								inData[0].getDataTableSpec().getColumnSpec(
										inDataVal));
						dataColumnSpecCreators[0].add(tmpDCSP);
						// An input column already named Desmond Trajectory is renamed with _input,
						// so the new column's name stays distinct.
						if (oldColumnName.equals("Desmond Trajectory")) {
							tmpDCSP.setName(oldColumnName + "_input");
						}
					}

				}
				// Include mode appends the trajectory column after all input columns and records
				// that position.
				if (onlyIncludeInput) {
					colPlaceTmp = dataColumnSpecCreators[0].size();
					dataColumnSpecCreators[0].add(dcscTmp);
				}
				trajColumnPlace = colPlaceTmp;
			}

			// Counts rows the same way rowNumber did in the first pass, so jobname and baseName
			// get the matching _N suffix.
			int fileNumber = 1;
			String fileNumberString = (Integer.toString(fileNumber));
			final BufferedDataContainer[] bdc = 
				new BufferedDataContainer[1];
			final DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
			// populateDataContainers creates the output container from the collected column
			// creators.
			MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
					dataColumnSpecCreators, exec);

			int rowID = 0;
			int colID = 0;
			// put the output into the output data container
			long outputStartTime = System.currentTimeMillis();
			logger.info("Preparing output");
			boolean continueToNextRow = true;

			boolean anyOutput = false;
			rowID = 0;
			colID = 0;
			CloseableRowIterator iterator1 = null;
			// Row keys already used; keys come from the input rows, and only once the input runs
			// out are Row<rowID> keys made, with rowID raised until the key is unused.
			final HashSet<String> allRowKeys = new HashSet<String>();
			if (inData.length > 0)
				iterator1 = inData[0].iterator();
			while (continueToNextRow) {
				hasErrorsForLine[0] = false;
				final DataRow dataRowForKey = (iterator1 == null || !iterator1
						.hasNext()) ? null : iterator1.next();
				RowKey rk = null;
				rk = (dataRowForKey == null) ? new RowKey("Row" + rowID)
						: dataRowForKey.getKey();
				while (allRowKeys.contains(rk.toString())) {
					rowID++;
					rk = (dataRowForKey == null) ? new RowKey("Row" + rowID)
							: dataRowForKey.getKey();
				}
				allRowKeys.add(rk.toString());
				colID = 0;

				final Vector allDataCells = new Vector();
			
				String jobname = jobNamePrefix;
				String baseName = m_baseName.trim();
				// The same single-row versus multi-row rule as in the first pass decides whether
				// _N is appended, here to both the job name and the base name.
				if (inData[0].getRowCount() > 1) {
					jobname += "_" + fileNumberString;
					baseName += "_" + fileNumberString;
				}
	
				try {
					
					// A job counts as having output only when jobname-out.cms exists in the temp
					// directory.
					if ((new File(tmpDir + System.getProperty("file.separator")
							+ jobname + "-out.cms")).exists() == true) {

						File cms_file = new File(tmpDir
								+ System.getProperty("file.separator")
								+ jobname + "-out.cms");

						File idx_file = new File(tmpDir
								+ System.getProperty("file.separator")
								+ jobname + "-out.idx");

						File traj_dir;
						String trajDir_new = "";
						// With the default template the trajectory folder is jobname_trj in the
						// temp directory; otherwise its name is read from the idx file.
						if (defaultTraj)
							traj_dir = new File(tmpDir
									+ System.getProperty("file.separator")
									+ jobname + "_trj");
						else {
							// read trajectory folder name from idx file

							BufferedReader bf = new BufferedReader(new FileReader(
									idx_file));
							// skip first line
							bf.readLine();
							// second line has the trajectory directory name
							String l = bf.readLine();
							bf.close();
							// find index of the character after the '='
							int ind = -1;
							// The second line of the idx file carries the trajectory directory.
							// The text after "= " or "=" is taken, so "trajectory = md_trj" yields
							// "md_trj". An idx file with fewer than two lines leaves l null, which
							// ends in the generic catch below and fails the node.
							if ((ind = l.indexOf("= ")) >= 0) {
								ind += 2;
							} else if ((ind = l.indexOf("=")) >= 0) {
								ind++;
							}
							// if trajectory directory name not found in the
							// idx file system uses the directory path specified
							// in the options file
							if (ind == -1) {
								// Only the literal $JOBNAME is replaced, so $JOBNAME_trj for job
								// prefix_2 gives prefix_2_trj.
								trajDir_new = m_trajDir.replace("$JOBNAME",
										jobname);

							}
							// otherwise directory name extracted from the idx
							// file
							else {
								trajDir_new = l.substring(ind);

							}

							// if the directory name extracted is absolute
							if (MAEFileUtils.isLinux
									&& m_trajDir
											.startsWith(System
													.getProperty("file.separator"))
									|| MAEFileUtils.isWindows
									&& m_trajDir.contains(":\\")) {
								traj_dir = new File(trajDir_new);
							} else {
								traj_dir = new File(tmpDir
										+ System.getProperty("file.separator")
										+ trajDir_new);

							}

						}

						// Folder the output cell will point into; it becomes the move target only
						// after the cms copy has succeeded.
						String d_directory = tmpDir
								+ System.getProperty("file.separator");
						
						
						// when the files are moved or renamed, write an idx file
						// pointing to the new location of the output files
							File new_cms = cms_file;
							File new_idx = idx_file;
							File new_traj = traj_dir;
							// move the output files to a different directory
							if (m_moveFiles) { 
								// create the output directory if it does not exist
								File dir = new File(newDirectory);
								// Only the last path element is created, so the parent must
								// already exist. Failure here fails the node, unlike the check
								// at the start of execute, which only fell back to the default
								// directory.
								if (!dir.exists())
		             	                if (!dir.mkdir()) {
										logger
												.error("Cannot create directory 'Desmond_Files' in temp directory.");
										m_isRunning = false;
										m_status = "Canceled";
										m_isCanceled = true;
										notifyViews(this);
										beforeCanceledException();
										throw new Exception("Canceled");
									}
								String mainDir = newDirectory;
								boolean cont = true;

								// Kept under its own name by default; with renaming, base name run
								// gives run-out.cms in the target folder.
								new_cms = new File(mainDir
										+ System.getProperty("file.separator")
										+ cms_file.getName());
								
								if (m_changeBaseName) {
									new_cms = new File(
											mainDir
													+ System
															.getProperty("file.separator")
													+ baseName + "-out.cms");

								}

								// if the cms file cannot be copied the user is
								// warned and the files are kept in the current location
								if (!copyFile(cms_file, new_cms)) {
									logger
											.warn("Could not copy all files to directory '"																
													+ m_newDirectory
													+ "', the files will be kept in the current location");

									
									cont = false;
								}

								if (cont) {
									new_idx = new File(
											mainDir
													+ System
															.getProperty("file.separator")
													+ idx_file.getName());

									if (m_changeBaseName) {
										new_idx = new File(
												mainDir
														+ System
																.getProperty("file.separator")
														+ baseName
														+ "-out.idx");

									}

									// The new idx records the new structure name and a trajectory
									// entry: baseName_trj when a default folder is renamed, the
									// full trajectory path for a custom folder, and otherwise the
									// folder's own name.
									PrintWriter pw = new PrintWriter(
											new FileWriter(new_idx));
									pw.println("structure = "
											+ new_cms.getName());
									String tr = traj_dir.getName();

									if (m_changeBaseName && defaultTraj)
										tr = baseName + "_trj";

									else if (!defaultTraj)
										tr = traj_dir.toString();

									pw.println("trajectory = " + tr);

									pw.close();
								}

								if (cont) {
								
									// Only a default-named trajectory folder is copied; a custom
									// one stays where it is, and the idx above refers to it by its
									// full path.
									if (defaultTraj) {
										new_traj = new File(
												mainDir
														+ System
																.getProperty("file.separator")
														+ traj_dir.getName());

										if (m_changeBaseName
												&& defaultTraj)
											new_traj = new File(
													mainDir
															+ System
																	.getProperty("file.separator")
															+ baseName
															+ "_trj");

										new_traj.mkdir();
										
										copyFolder(traj_dir, new_traj);
									}

									d_directory = mainDir;
								}
							}// end moving

							// the files are not moved to a different directory
							// however change the base name if necessary
							else if (m_changeBaseName) {
								// Without moving, the outputs are copied inside the temp directory
								// under the base name and an idx is written for them; for a custom
								// trajectory folder the idx keeps the parsed name trajDir_new.
								new_cms = new File(tmpDir
										+ System.getProperty("file.separator")
										+ baseName + "-out.cms");
								copyFile(cms_file, new_cms);
								new_idx = new File(tmpDir
										+ System.getProperty("file.separator")
										+ baseName + "-out.idx");

								if (defaultTraj) {
									new_traj = new File(tmpDir
											+ System
													.getProperty("file.separator")
											+ baseName + "_trj");
									copyFolder(traj_dir, new_traj);
								}
								PrintWriter pw = new PrintWriter(new FileWriter(
										new_idx));
								pw.println("structure = " + new_cms.getName());
								String tr = new_traj.getName();
								if (!defaultTraj)
									tr = trajDir_new;
								pw.println("trajectory = " + tr);

								pw.close();

							}
							
						
						

						String d_name = jobname;
						// Every occurrence of the random job name in the cms being emitted is
						// replaced by the base name; the file is read whole and rewritten with \n
						// line endings.
						if (m_changeBaseName) {
							d_name = baseName;

							// rename the strings in .cms
							// file from old name to new name

							BufferedReader br = new BufferedReader(new FileReader(
									new_cms));
							String line = "";
							StringBuffer sb = new StringBuffer();
							while ((line = br.readLine()) != null) {
								sb.append(line + "\n");
							}
							br.close();
							String file_text = sb.toString();
							file_text = file_text.replace(jobname, baseName);

							PrintWriter pw = new PrintWriter(new FileWriter(
									new_cms));
							pw.print(file_text);

							pw.close();

						}

						// The output cell holds a file URL to the structure inside d_directory,
						// from which createDesmondTrajectoryInstance builds the trajectory cell.
						final URL trajURL = new File(d_directory, new_cms
								.getName()).toURI().toURL();

						allDataCells.add(MAEFileUtils
								.createDesmondTrajectoryInstance(trajURL));
						fileNumber++;
						fileNumberString = (Integer.toString(fileNumber));
					
					}else if (fileNumber <= inData[0].size()) {
							allDataCells.add(DataType.getMissingCell());
							hasErrorsForLine[0] = true;
							fileNumber++;
							fileNumberString = (Integer.toString(fileNumber));
							hasErrorsForLine[0] = true;
					}
					else {
						continueToNextRow = false;
					}
					
				} catch (ArrayIndexOutOfBoundsException aibe) {
					continueToNextRow = false;
					
				}catch (OutOfMemoryError ex) {
					logger
					.error("OutOfMemoryError: message='"
							+ ex.getMessage() + "'");
						
					setStatus(Status.ERROR);
					
					beforeCanceledException();
					throw ex;
				} catch (Exception ex) {
					// Any other exception while collecting output, such as a failed idx read or
					// copy, fails the whole node, not just the row.
					logger
							.error("Exception: message='"
									+ ex.getMessage() + "'");
					
	
					setStatus(Status.ERROR);
					
					beforeCanceledException();
					throw ex;
				}
		
			
				// In include or update mode the single trajectory cell is taken out and the row is
				// rebuilt from the input row's cells, with the new cell in the selected column's
				// place or after the last column, matching the spec built above.
				if (onlyIncludeInput || replaceColumn) {
					if (!allDataCells.isEmpty()) {
						final DataCell dataCell = (DataCell) allDataCells.remove(0);
						
						if (dataRowForKey != null) {
							int colPlaceTmp = -1;
							if (m_columnName != null) {
								colPlaceTmp = inData[0].getDataTableSpec()
										.findColumnIndex(m_columnName);
							}
							for (int inDataVal = 0; inDataVal < inData[0]
									.getDataTableSpec().getNumColumns(); inDataVal++) {
								if (onlyIncludeInput || inDataVal != colPlaceTmp)
									allDataCells
											.add(dataRowForKey.getCell(inDataVal));
								else
									allDataCells.add(dataCell);
							}

							if (onlyIncludeInput)
								allDataCells.add(dataCell);

						}
					}
				}
				
				// Cancellation from KNIME is checked once per output row, and temp resources are
				// released before the exception is thrown.
				boolean isCan = false;
				try {
					exec.checkCanceled();
				} catch (CanceledExecutionException cee) {
					isCan = true;
				}
				if (isCan) {
					m_isRunning = false;
					m_status = "Canceled";
					m_isCanceled = true;
					notifyViews(this);
					releaseTempResources(allTempReaders, allTempFiles, jobNamePrefix, tmpDir);
					beforeCanceledException();
					throw new Exception("Canceled");
				}
				// The collected cells become one output row under the chosen key; rowID advances
				// only when a row is added.
				if (continueToNextRow) {
					anyOutput = true;
					final DataCell[] dc = new DataCell[allDataCells.size()];
					int q = 0;
					final Enumeration en = allDataCells.elements();
					while (en.hasMoreElements()) {
						dc[q] = (DataCell) en.nextElement();
						q++;
					}
					final DataRow row = new DefaultRow(rk, dc);
					
					bdc[0].addRowToTable(row);
					rowID++;
					// hasErrors records any row with a missing cell; hasAllErrors starts true and
					// turns false once a row succeeds.
					if (hasErrorsForLine[0])
						hasErrors[0] = true;
					if (hasAllErrors[0] && hasErrorsForLine[0] == false)
						hasAllErrors[0] = false;
				}
			
				// Stops once as many rows as the input holds have been written.
				if (rowID >= inData[0].getRowCount()) {
					continueToNextRow = false;
				}

			}
			// No row written means no output at all: the node goes into the error state, the view
			// thread is awaited, view 0's text is logged, and temp resources are released before
			// the failure is thrown.
			if (anyOutput == false) {
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				if (m_thread[0] != null && m_thread[0].isAlive())
					m_thread[0].join();
				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);
				releaseTempResources(allTempReaders, allTempFiles, jobNamePrefix, tmpDir);
				throw new Exception("Output files not found.");
			}
			logger
					.info("Finished preparing output: time "
							+ (System.currentTimeMillis() - outputStartTime)
							/ 1000.0 + " seconds");
			// Closes the container into the output table held in outputBT.
			MAEFileUtils.populateOutputDataTables(outputBT, bdc,
					redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators,
					exec);
			MAEFileUtils.clearReaders(allTempReaders);

			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			// delete the temporary files of this job

			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '"
						+ jobNamePrefix + "'");
				
				// Moved or renamed outputs have copies elsewhere, so every prefixed temp entry is
				// removed; otherwise the -out.cms, -out.idx and _trj entries are kept, because the
				// output cells point at them.
				if(m_moveFiles || m_changeBaseName){
					MAEFileUtils
					.clearAllFilesInDirectoryStartingWith(logger,
							jobNamePrefix, tmpDir);
				}else{
					// keep the output cms, idx and trajectory files
					String [] fileNameList =tmpDir.list();
					
					for(int index =0; index<fileNameList.length; index++){
						
						// Prefix matching ignores case; directories are removed recursively and
						// files one at a time.
						if(fileNameList[index].toLowerCase().startsWith(jobNamePrefix.toLowerCase()) && !fileNameList[index].endsWith("-out.cms") 
								&& !fileNameList[index].endsWith("-out.idx") && !fileNameList[index].endsWith("_trj") )
						{
							File tmpF = new File(tmpDir.toString()+ MAEFileUtils.separator+ fileNameList[index]);
							if(tmpF.isDirectory()){
										logger.debug("deleting temporary directory '"+tmpDir.toString()+MAEFileUtils.separator+ fileNameList[index]+"'");
										SchrodFileUtils.deleteDirectory(tmpF, true);						                   
							}																	
							else{
								logger.debug("deleting temporary file '"+tmpDir.toString()+MAEFileUtils.separator+ fileNameList[index]+"'");
								tmpF.delete();
							}
						}

					}
				}
			
				MAEFileUtils.clearFiles(allTempFiles);
			}
			// A run with any missing-cell row finishes with a warning rather than failing.
			m_hasErrors = hasErrors[0];
			if (m_hasErrors)
				setWarningMessage("Results of last execution has error(s)");
			exec.setProgress(1.0, "Finished");
			m_isRunning = false;
			m_status = "Finished";
			m_isComplete = true;
			notifyViews(this);
			m_exec = null;
			m_endOfExecutionTime = System.currentTimeMillis();
			return outputBT;

		}

		/**
		 * Releases the temp readers and view streams and, if the delete.temp preference is set,
		 * deletes the files starting with the job name prefix and the collected temp files.
		 */
		private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, String jobNamePrefix, File tmpDir) {
			// Shared by the error, cancel and no-output paths of execute; readers and streams are
			// always closed, while file deletion depends on the delete.temp preference.
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobNamePrefix, tmpDir);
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
		protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
				throws InvalidSettingsException {
			
			
			Vector<String> invalidSettingsStrings = new Vector<String>();
			
			final 	boolean onlyIncludeInput = m_outputInclude;
			final 	boolean replaceColumn = m_outputUpdate;
			final 	String outColName = "Desmond Trajectory" ;
			
			
			// Normalises the host setting, then replaces m_columnName with whatever validateSpecs
			// returns for the allowed input kinds before the spec is built.
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
			m_columnName = validateSpecs(inSpecs[0], m_columnName,
					m_allowedInputTypes);

			
			final Vector[] dataColumnSpecCreators = new Vector[1];
			for (int i = 0; i < 1; i++) {
				dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
			}
			DataColumnSpecCreator dcsc = null;
			// Both branches build the same layout as execute: the trajectory column alone, in
			// place of the selected column for update, or after all input columns for include.
			if (inSpecs.length == 0) {

				dcsc = new DataColumnSpecCreator(outColName, DesmondCell.TYPE);

				
				dataColumnSpecCreators[0].add(dcsc);

				// if we want to output the input columns then they have to be
				// included in the output
				if (onlyIncludeInput || replaceColumn) {
					DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0]
							.remove(0);
					int colPlaceTmp = -1;
					if (m_columnName != null) {
						colPlaceTmp = inSpecs[0]
								.findColumnIndex(m_columnName);
					}
					for (int inDataVal = 0; inDataVal < inSpecs[0]
							.getNumColumns(); inDataVal++) {
						
						final String oldColumnName = inSpecs[0]
								.getColumnSpec(inDataVal).getName();
						if (!onlyIncludeInput
								&& colPlaceTmp == inDataVal) {
							dataColumnSpecCreators[0].add(dcscTmp);
						} else {
							final DataColumnSpecCreator tmpDCSP =
								new DataColumnSpecCreator(
											inSpecs[0].getColumnSpec(inDataVal));										
							dataColumnSpecCreators[0].add(tmpDCSP);
							if (oldColumnName.equals(outColName)) {
								tmpDCSP.setName(oldColumnName
										+ "_input");
							}
						}
					}
					if (onlyIncludeInput) {
						dataColumnSpecCreators[0].add(dcscTmp);
					}
				}

			} else {
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(
						outColName, DesmondCell.TYPE));

				// if we want to output the input columns then they
				// have to be
				// included in the output
				if (onlyIncludeInput || replaceColumn) {
					DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0]
							.remove(0);
					int colPlaceTmp = -1;
					if (m_columnName != null) {

						colPlaceTmp = inSpecs[0]
								.findColumnIndex(m_columnName);
					}

					for (int inDataVal = 0; inDataVal < inSpecs[0]
							.getNumColumns(); inDataVal++) {
						final String oldColumnName = inSpecs[0]
								.getColumnSpec(inDataVal).getName();
						if (!onlyIncludeInput
								&& colPlaceTmp == inDataVal) {
							dataColumnSpecCreators[0].add(dcscTmp);
						} else {
							final DataColumnSpecCreator tmpDCSP =
								new DataColumnSpecCreator(
											inSpecs[0].getColumnSpec(inDataVal));
							dataColumnSpecCreators[0].add(tmpDCSP);
							if (oldColumnName.equals(outColName)) {
								tmpDCSP.setName(oldColumnName
										+ "_input");
							}
						}
					}
					if (onlyIncludeInput) {
						dataColumnSpecCreators[0].add(dcscTmp);
					}
				}
			}

			// Collected problems are joined with "and", so two messages a and b give "a and b",
			// and reported as one InvalidSettingsException.
			if (invalidSettingsStrings.isEmpty() == false) {
				String invString = "";
				Enumeration en = invalidSettingsStrings.elements();
				while (en.hasMoreElements()) {
					String iS = (String) en.nextElement();
					if (en.hasMoreElements()) {
						invString += iS + " and ";
					} else {
						invString += iS;
					}
				}
				throw new InvalidSettingsException(invString);
			}

			// One output spec; the creators become column specs in list order.
			DataTableSpec dts[] = new DataTableSpec[1];
			for (int i = 0; i < 1; i++) {
				if (dataColumnSpecCreators[i].size() > 0) {

					DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i]
							.size()];
					int j = 0;
					final Enumeration en = dataColumnSpecCreators[i].elements();
					while (en.hasMoreElements()) {
						dcsc = (DataColumnSpecCreator) en.nextElement();
						allDataColumnSpecsForTable[j] = dcsc.createSpec();
						j++;
					}

					dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
				}
			}
			return dts;

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void saveSettingsTo(final NodeSettingsWO settings) {
			// Writes every option under its key; loadValidatedSettingsFrom and validateSettings
			// read the same keys back.
			settings.addBoolean(CFG_HAS_ERRORS, m_hasErrors);
			settings.addString("column_name", m_columnName);
			
			settings.addString("hostname", m_hostname);
			settings.addInt(CFG_CPU, m_cpu);
			
			settings.addDouble(CFG_SIMULATION_TIME,m_simulationTime);
			settings.addDouble(CFG_RECORDING_E_INTERVAL,m_recordingEInterval);
			settings.addDouble(CFG_RECORDING_TRAJ_INTERVAL,m_recordingTrajInterval);
			settings.addString(CFG_ENSEMBLE_CLASS,m_ensembleClass);
			settings.addDouble(CFG_TEMP,m_temp);
			settings.addDouble(CFG_PRESSURE,m_pressure);
			settings.addDouble(CFG_SURFACE_TENSION,m_surfaceTension);
			settings.addBoolean(CFG_RELAX_MODEL,m_relaxModel);
			settings.addString(CFG_RELAXATION_PROTOCOL,m_relaxationProtocol);
			settings.addDouble(CFG_RESPA_BONDED,m_respaBonded);
			settings.addDouble(CFG_RESPA_NEAR,m_respaNear);
			settings.addDouble(CFG_RESPA_FAR,m_respaFar);
			settings.addString(CFG_THERMOSTAT_METHOD,m_thermostatMethod);
			settings.addInt(CFG_NUM_GROUPS,m_numGroups);
			settings.addDoubleArray(CFG_GROUP_TEMPS,m_groupTemps);
			settings.addDouble(CFG_THERM_RELAXATION_TIME,m_thermRelaxationTime);
			settings.addString(CFG_BAROSTAT_METHOD,m_barostatMethod);
			settings.addDouble(CFG_BAROSTAT_RELAXATION_TIME,m_barostatRelaxationTime);
			settings.addString(CFG_COUPLING_STYLE,m_couplingStyle);
			settings.addString(CFG_SHORT_RANGE_METHOD,m_shortRangeMethod);
			settings.addDouble(CFG_CUTOFF_RADIUS,m_cutoffRadius);
			settings.addDoubleArray(CFG_TAPERING_RANGE,m_taperingRange);
			settings.addString(CFG_LONG_RANGE_METHOD,m_longRangeMethod);
			settings.addString(CFG_EWALD_TOL,m_ewaldTol);
			settings.addDoubleArray(CFG_RESTRAINT_FORCE_CONSTANT,m_restraintForceConstant);
			settings.addStringArray(CFG_RESTRAINT_ATOMS,m_restraintAtoms);
			settings.addString(CFG_ENERGY_SEQUENCE_FILE,m_energySequenceFile);
			settings.addDouble(CFG_SEQ_FILE_START,m_seqFileStart);
			settings.addString(CFG_TRAJ_DIR,m_trajDir);
			settings.addDouble(CFG_TRAJ_RECORDING_START,m_trajRecordingStart);
			settings.addBoolean(CFG_RECORD_VELOCITIES,m_recordVelocities);
			settings.addBoolean(CFG_GLUE_CLOSE_SOLUTES,m_glueCloseSolutes);
			settings.addString(CFG_CHECK_FILE,m_checkFile);
			settings.addDouble(CFG_CHECK_START,m_checkStart);
			settings.addDouble(CFG_CHECK_INTERVAL,m_checkInterval);
			settings.addDouble(CFG_RANDOMIZE_START,m_randomizeStart);
			settings.addString(CFG_RANDOMIZE_INTERVAL,m_randomizeInterval);
			
			
			settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
			settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
			settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
			// The running plugin bundle version is stored so the load and validate methods can
			// compare it with the running version; a mismatch only logs a message.
			settings.addString("draralin_plugin_version",DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

			settings.addBoolean(CFG_MOVE_FILES, m_moveFiles);
			settings.addString(CFG_NEW_DIRECTORY, m_newDirectory);
			settings.addBoolean(CFG_CHANGE_BASE_NAME, m_changeBaseName);
			settings.addString(CFG_BASE_NAME, m_baseName);

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		 protected  void loadValidatedSettingsFrom(final NodeSettingsRO settings)
				throws InvalidSettingsException {
			// Reads the keys saveSettingsTo writes; keys that older settings lack, such as the
			// errors flag, column name, new directory and base name options, are read in try
			// blocks that keep the current value, while any other missing key throws.
			String loadedVersionString = "";
			try{
				loadedVersionString = settings.getString("draralin_plugin_version");
			}catch(Exception exQ){
				// ignore
			}
			try {
				
				String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
				if(loadedVersionString == null || loadedVersionString.toString().trim().length() == 0 ){
					logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
				}else if(currentVersionString.equals(loadedVersionString) == false){
					logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
				}
			}catch(Exception currE){
				// ignore				
			}
			try{
				m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
			}catch(InvalidSettingsException iseQ){
					// ignore        				
			}
			try{
				m_columnName = settings.getString("column_name");
			}catch(Exception ignoreE){
				// ignore for backwards compatibility
			}
			// hostname is required; a host string that fails checking only logs a warning and
			// keeps the raw saved value.
			m_hostname = settings.getString("hostname");
			try {
				m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
			} catch (Exception hex) {
				logger.warn(hex.getMessage());
			}
			m_cpu = settings.getInt(CFG_CPU);
			
			
			m_simulationTime = settings.getDouble( CFG_SIMULATION_TIME);
			m_recordingEInterval = settings.getDouble(CFG_RECORDING_E_INTERVAL);
			m_recordingTrajInterval = settings.getDouble(CFG_RECORDING_TRAJ_INTERVAL);
			m_ensembleClass = settings.getString(CFG_ENSEMBLE_CLASS);

			// temperature and pressure coupling

			m_temp = settings.getDouble(CFG_TEMP);
			m_pressure = settings.getDouble(CFG_PRESSURE);
			m_surfaceTension = settings.getDouble(CFG_SURFACE_TENSION);

			// relaxation protocol

			m_relaxModel = settings.getBoolean(CFG_RELAX_MODEL );
			m_relaxationProtocol = settings.getString(CFG_RELAXATION_PROTOCOL);

			// thermostat parameters

			m_respaBonded = settings.getDouble(CFG_RESPA_BONDED);
			m_respaNear = settings.getDouble(CFG_RESPA_NEAR);
			m_respaFar = settings.getDouble(CFG_RESPA_FAR);
			m_thermostatMethod = settings.getString(CFG_THERMOSTAT_METHOD);

			// number of groups and their temperatures
			m_numGroups = settings.getInt(CFG_NUM_GROUPS);
			m_groupTemps = settings.getDoubleArray(CFG_GROUP_TEMPS);

			// thermostat relaxation time
			m_thermRelaxationTime = settings.getDouble(CFG_THERM_RELAXATION_TIME);

			// barostat parameters

			m_barostatMethod = settings.getString(CFG_BAROSTAT_METHOD);
			m_barostatRelaxationTime = settings.getDouble(CFG_BAROSTAT_RELAXATION_TIME);
			m_couplingStyle = settings.getString(CFG_COUPLING_STYLE);
			// shortrange options
			m_shortRangeMethod = settings.getString(CFG_SHORT_RANGE_METHOD);
			// shortrange range radius
			m_cutoffRadius = settings.getDouble(CFG_CUTOFF_RADIUS);
			// tapering range
			m_taperingRange = settings.getDoubleArray(CFG_TAPERING_RANGE);
			// longrange options
			m_longRangeMethod = settings.getString(CFG_LONG_RANGE_METHOD);
			m_ewaldTol = settings.getString(CFG_EWALD_TOL);

			// Restraint specifications
			m_restraintForceConstant = settings.getDoubleArray(CFG_RESTRAINT_FORCE_CONSTANT);
			m_restraintAtoms = settings.getStringArray(CFG_RESTRAINT_ATOMS);

			// file for recording energy at specified time intervals

			m_energySequenceFile = settings.getString(CFG_ENERGY_SEQUENCE_FILE);
			m_seqFileStart = settings.getDouble(CFG_SEQ_FILE_START);

			// directory for recording trajectory of molecular system
			m_trajDir = settings.getString(CFG_TRAJ_DIR);
			m_trajRecordingStart = settings.getDouble(CFG_TRAJ_RECORDING_START);
			m_recordVelocities = settings.getBoolean(CFG_RECORD_VELOCITIES);

			// some other options
			m_glueCloseSolutes = settings.getBoolean(CFG_GLUE_CLOSE_SOLUTES);
			
			// checkfile, randomize velocities
			
			m_checkFile = settings.getString(CFG_CHECK_FILE);
			m_checkStart = settings.getDouble(CFG_CHECK_START);
			m_checkInterval = settings.getDouble(CFG_CHECK_INTERVAL);
			m_randomizeStart = settings.getDouble(CFG_RANDOMIZE_START);
			m_randomizeInterval = settings.getString(CFG_RANDOMIZE_INTERVAL);
	
			try{
				m_newDirectory = settings.getString(CFG_NEW_DIRECTORY);
			}catch(InvalidSettingsException isex){
				// older files don't have these properties
			}
			
			try{
				m_changeBaseName = settings.getBoolean(CFG_CHANGE_BASE_NAME);
			}catch(InvalidSettingsException isex){
				// older files don't have these properties
			}
			
			try{
				m_baseName = settings.getString(CFG_BASE_NAME);
			}catch(InvalidSettingsException isex){
				// older files don't have these properties
			}
	
			
			m_moveFiles = settings.getBoolean(CFG_MOVE_FILES);
			m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
			m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
			m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);

			// View text and status keys are read last inside one try block; when the first of them
			// is absent, the catch leaves it and all later ones unchanged.
			try {
				for (int viewNum = 0; viewNum < 1; viewNum++) {
					viewText[viewNum] = settings.getString("view_"
							+ viewNum);

					beforeViewText[viewNum] = settings.getString("bview_"
							+ viewNum);

					afterViewText[viewNum] = settings.getString("aview_"
							+ viewNum);

					viewTextIsHTML[viewNum] = settings.getBoolean("hview_"
							+ viewNum);
				}
				m_status = settings.getString("status_setting");
				m_isRunning = settings.getBoolean("isrunning_setting");
				m_isCanceled = settings.getBoolean("iscanceled_setting");
				m_isComplete = settings.getBoolean("iscomplete_setting");
				m_isError = settings.getBoolean("iserror_setting");
			} catch (InvalidSettingsException ise) {

			}
		 }
		
		

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void validateSettings(final NodeSettingsRO settings)
				throws InvalidSettingsException {
			// Reads each key without storing it, so a missing required key raises
			// InvalidSettingsException before any field changes; optional keys are tolerated
			// exactly as in loadValidatedSettingsFrom.
			String loadedVersionString = "";
			try{
				loadedVersionString = settings.getString("draralin_plugin_version");
			}catch(Exception exQ){
				// ignore
			}
			try {
				
				String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
				if(loadedVersionString == null || loadedVersionString.toString().trim().length() == 0 ){
					logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
				}else if(currentVersionString.equals(loadedVersionString) == false){
					logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
				}
			}catch(Exception currE){
				// ignore				
			}
			try {
				settings.getBoolean(CFG_HAS_ERRORS);
			} catch (InvalidSettingsException cnfe) {
		
			}
			try{
				settings.getString("column_name");
			}catch(Exception ignoreE){
				// ignore for backwards compatability
			}
			settings.getString("hostname");
			settings.getInt(CFG_CPU);
			
			
			settings.getDouble( CFG_SIMULATION_TIME);
			settings.getDouble(CFG_RECORDING_E_INTERVAL);
			settings.getDouble(CFG_RECORDING_TRAJ_INTERVAL);
			settings.getString(CFG_ENSEMBLE_CLASS);

			// temperature and pressure coupling

			settings.getDouble(CFG_TEMP);
			settings.getDouble(CFG_PRESSURE);
			settings.getDouble(CFG_SURFACE_TENSION);

			// relaxation protocol

			settings.getBoolean(CFG_RELAX_MODEL );
			settings.getString(CFG_RELAXATION_PROTOCOL);

			// thermostat parameters

			settings.getDouble(CFG_RESPA_BONDED);
			settings.getDouble(CFG_RESPA_NEAR);
			settings.getDouble(CFG_RESPA_FAR);
			settings.getString(CFG_THERMOSTAT_METHOD);

			// number of groups and their temperatures
			settings.getInt(CFG_NUM_GROUPS);
			settings.getDoubleArray(CFG_GROUP_TEMPS);

			// thermostat relaxation time
			settings.getDouble(CFG_THERM_RELAXATION_TIME);

			// barostat parameters

			settings.getString(CFG_BAROSTAT_METHOD);
			settings.getDouble(CFG_BAROSTAT_RELAXATION_TIME);
			settings.getString(CFG_COUPLING_STYLE);
			// shortrange options
			settings.getString(CFG_SHORT_RANGE_METHOD);
			// shortrange range radius
			settings.getDouble(CFG_CUTOFF_RADIUS);
			// tapering range
			settings.getDoubleArray(CFG_TAPERING_RANGE);
			// longrange options
			settings.getString(CFG_LONG_RANGE_METHOD);
			settings.getString(CFG_EWALD_TOL);

			// Restraint specifications
			settings.getDoubleArray(CFG_RESTRAINT_FORCE_CONSTANT);
			settings.getStringArray(CFG_RESTRAINT_ATOMS);

			// file for recording energy at specified time intervals

			settings.getString(CFG_ENERGY_SEQUENCE_FILE);
			settings.getDouble(CFG_SEQ_FILE_START);

			// directory for recording trajectory of molecular system
			settings.getString(CFG_TRAJ_DIR);
			settings.getDouble(CFG_TRAJ_RECORDING_START);
			settings.getBoolean(CFG_RECORD_VELOCITIES);

			// some other options
			settings.getBoolean(CFG_GLUE_CLOSE_SOLUTES);
			
			// checkfile, randomize velocities
			
			settings.getString(CFG_CHECK_FILE);
			settings.getDouble(CFG_CHECK_START);
			settings.getDouble(CFG_CHECK_INTERVAL);
			settings.getDouble(CFG_RANDOMIZE_START);
			settings.getString(CFG_RANDOMIZE_INTERVAL);
			
	
			try{
				settings.getString(CFG_NEW_DIRECTORY);
			}catch(InvalidSettingsException isex){
				// older files don't have these properties
			}
			
			try{
				settings.getBoolean(CFG_CHANGE_BASE_NAME);
			}catch(InvalidSettingsException isex){
				// older files don't have these properties
			}
			
			try{
				settings.getString(CFG_BASE_NAME);
			}catch(InvalidSettingsException isex){
				// older files don't have these properties
			}
	
			settings.getBoolean(CFG_MOVE_FILES);
			settings.getBoolean(CFG_OUTPUT_INCLUDE);
			settings.getBoolean(CFG_OUTPUT_UPDATE);
			settings.getBoolean(CFG_OUTPUT_NOTHING);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void loadInternals(final File nodeInternDir,
				final ExecutionMonitor exec) throws IOException,
				CanceledExecutionException {
			// Restores the status flags and view 0's text from internalData.xml in the node's
			// internal folder; a missing file leaves everything as it is, and a missing key is
			// rethrown as an IOException with the original as its cause.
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
					for (int viewNum = 0; viewNum < 1; viewNum++) {
						Config subConfig = config.getConfig("view_"
								+ viewNum);

						viewText[viewNum] = subConfig.getString("view");
						beforeViewText[viewNum] = subConfig.getString("bview");
						afterViewText[viewNum] = subConfig.getString("aview");
						viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
					}
					NodeSettingsRO ro = config;
				}
			} catch (InvalidSettingsException e) {
				final IOException ioe = new IOException(e.getMessage());
				ioe.initCause(e);
				throw ioe;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void saveInternals(final File nodeInternDir,
				final ExecutionMonitor exec) throws IOException,
				CanceledExecutionException {
			 // Counterpart of loadInternals: stores the status flags and, for view 0, the text,
			 // prefix, suffix and HTML flag, with null texts stored as empty strings.
			 Config settings = new NodeSettings("DesmondMD_internal");
			
			settings.addString("status_setting", m_status);
			settings.addBoolean("isrunning_setting", m_isRunning);
			settings.addBoolean("iscanceled_setting", m_isCanceled);
			settings.addBoolean("iscomplete_setting", m_isComplete);
			settings.addBoolean("iserror_setting", m_isError);
			for (int viewNum = 0; viewNum < 1; viewNum++) {
				Config subConfig = settings.addConfig("view_" + viewNum);

				if (viewText[viewNum] != null) {
					// Form-feed characters are stripped both from the stored text and from the
					// field itself before saving.
					viewText[viewNum] = viewText[viewNum].replaceAll(
							String.valueOf('\f'), "");
				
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
			File f = new File(nodeInternDir, "internalData.xml");
			FileOutputStream fos = new FileOutputStream(f);
			settings.saveToXML(fos);
		
		}
	
	/**
	 * A utility method to copy a file.
	 * @param srcFile The source file.
	 * @param destFile The destination file.
	 * @return Whether the destination file exists after copying.
	 * @throws IOException 
	 */
	protected static boolean copyFile(final File srcFile, final File destFile)
					throws IOException {
					
						
					// Copies the whole source in one channel transfer starting at position 0, and
					// both channels are closed in finally blocks; a missing source throws
					// FileNotFoundException, and an existing destination is overwritten.
					final FileChannel srcChannel = new FileInputStream(srcFile.toString()).getChannel();
					try {
						final FileChannel dstChannel = new FileOutputStream(destFile.toString()).getChannel();
						try {
							dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
						} finally {
							dstChannel.close();
						}
					} finally {
						srcChannel.close();
					}
					return destFile.exists();
		   
	}

	/**
	 * Copies a file or, recursively, a folder and its contents to the
	 * destination. A file copied onto an existing directory is placed
	 * inside that directory.
	 */
	
public static void copyFolder(File srcFolder, File destFolder) throws IOException
		{
		
		// Directories are mirrored depth-first, and only the last element of destFolder is
		// created, so its parent must exist; copying a folder x_trj holding file f onto b/y_trj
		// creates b/y_trj and copies f to b/y_trj/f.
		if (srcFolder.isDirectory()) {
		
			if (!destFolder.exists()) {
				destFolder.mkdir();
			} 
			
			String[] oChildren = srcFolder.list();
		
			for (int i=0; i < oChildren.length; i++) {
				copyFolder(new File(srcFolder, oChildren[i]),
						new File(destFolder, oChildren[i]));
				}		
		}else{
			
			// A file copied onto an existing directory lands inside it under its own name; any
			// other destination is treated as the target file path.
			if (destFolder.isDirectory()) {
				copyFile(srcFolder, new File(destFolder, srcFolder
						.getName()));
			}else{
				copyFile(srcFolder, destFolder);
			}	
		}
	}
}
