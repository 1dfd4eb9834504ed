/*
 * Runs the pose_entropy.py script as a KNIME node with one input port and one output port. execute
 * writes the chosen structure column to a temporary .mae file in the configured temp directory and
 * builds a command line from the distance cutoff, the energy property and two flags. It runs the
 * script on a worker thread while a second thread feeds two views, then reads the "-out.mae"
 * result back into a single CT column, one row per parsed structure. configure picks and checks
 * the input column and predicts the output spec, and the settings and internals methods persist
 * the options, view text and run status. The per-view arrays are shared with MAEFileUtils helpers,
 * so their sizes (two views, one process, zero extra views) must stay the same in the constructor
 * and in execute.
 */
package com.draralin.knime.node.poseentropy;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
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

// End-user defined settings:
// m_columnName; This is the column in the inport table which contains the
// Maestro Cell data.

public class PoseEntropyNodeModel extends SchroNodeModel {

	/**
	 * Self reference, set at the end of the constructor, so the anonymous threads in execute and
	 * the helper calls can reach this model's fields.
	 */
	PoseEntropyNodeModel thisObj = null;

	static String nodeName = "PoseEntropy";

	/**
	 * Formats the current time as "HH:mm:ss MM.dd.yyyy". If formatting throws, it falls back to
	 * the locale's short date plus long time format. Used to stamp the log line written just
	 * before the script starts.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * Single process slot. execute clears it, and the exec thread fills it before waiting, so
	 * clearProc, reloadProc and the view helpers can reach the running process.
	 */
	Process procs[] = new Process[1];

	// On Windows, run the command through winrun.bat
	boolean useWinRun[] = new boolean[1];
	// We can also just run the .sh file with the executable in it.
	boolean useWinSh[] = new boolean[1];
	// On Windows, run the command as it is
	boolean useWinNothing[] = new boolean[1];

	// Whether a view of the executable reads from its output streams
	boolean executableHasViewThatReadsFromStream[] = new boolean[1];

	/**
	 * Per-view stream settings, sized to two views by the constructor. execute resets both entries
	 * on every run and then sets only view 1.
	 */
	int viewStreamFromExec[];
	int addToViewStreamFromExec[]; // used for additional output from another
									// node
	int viewStream[];
	/**
	 * Zero-length, like the other addToView arrays, so the loops over extra views in execute never
	 * run.
	 */
	int addToViewStream[];
	int addToViewStreamViewNumber[];

	/**
	 * View 0 is file-backed (viewFiles[0] holds the log path) and view 1 is flagged as
	 * stream-backed in execute.
	 */
	boolean viewIsStream[];
	boolean addToViewIsStream[];

	/**
	 * Only index 0 is assigned, pointing at the script's .log file in the temp directory. Index 1
	 * stays null.
	 */
	File viewFiles[];
	File addToViewFiles[]; // used for additional output from another node

	/**
	 * Delegates to MAEFileUtils.clearProc with the shared view and stream arrays. Views are
	 * refreshed only when the helper reports a change.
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
	 * Hands the same shared arrays plus procs to MAEFileUtils.reloadProc, so the helper can
	 * reattach view streams for process slot procNum.
	 */
	public void reloadProc(int procNum) {

		/** This is used to reload a proc after it is executing **/
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, addToViewStream,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
				execISout, execISerr, procs, procNum);
	}

	// End-user defined settings:
	/**
	 * Configuration file id column name
	 */
	static String CFG_COLUMN_NAME = "column_name";
	/**
	 * Selected id column name
	 */
	String m_columnName;
	/**
	 * Name of the temporary input file
	 */
	String m_fn_columnName;

	/**
	 * Configuration key for the distance cutoff
	 */
	static String CFG_DISTANCE_CUTOFF = "distance_cutoff";
	/**
	 * Kept as text and appended verbatim after " -d ". No number is parsed here, so whatever
	 * string is stored reaches the script unchanged. Defaults to "1.0".
	 */
	public String m_distanceCutoff;

	/**
	 * Configuration key for the energy property
	 */
	static String CFG_ENERGY_PROPERTY = "e_property";
	/**
	 * Appended after " -e " on the command line. Defaults to "emodel".
	 */
	String m_energyProperty;

	/**
	 * Configuration key for the use energies flag
	 */
	static String CFG_USE_ENERGIES = "probability";
	/**
	 * Stored under the settings key "probability". When true, " -p " is added to the command line.
	 */
	boolean m_useEnergies;
	
	/**
	 * When m_topEachCluster is true, " -top-each-cluster " is added to the command line. The key
	 * is read and written by the settings methods.
	 */
	static String CFG_TOP_EACH_CLUSTER = "top_each_cluster";
	boolean m_topEachCluster;
	public static NodeLogger logger = NodeLogger.getLogger(PoseEntropyNodeModel.class);

	// The script executed by this node

	public static final String POSE_ENTROPY = "pose_entropy.py";

	/**
	 * Marks which views are dumped to the log by logViewsOnError when a run fails. The constructor
	 * sets only view 0 to true.
	 */
	public boolean viewShouldLogOnError[];

	public boolean viewTextIsHTML[];

	/**
	 * Text shown before, inside and after each view's body, indexed by view number. All three
	 * arrays are saved in the internals and cleared at the start of execute.
	 */
	public String beforeViewText[];

	public String viewText[];

	public String afterViewText[];

	/**
	 * Wall-clock millis of the last successful execute. Stays 0 until one completes.
	 */
	public long m_endOfExecutionTime = 0;

	// End-user defined settings end

	public InputStream viewFilesIS[];
	/**
	 * View file streams. execute nulls them before a run, and closeAllViewInputStreams closes them
	 * on the success and cancel paths.
	 */
	public InputStream viewFilesIS2[];
	public InputStream addToViewFilesIS[];
	public InputStream addToViewFilesIS2[];

	/**
	 * One stdout slot and one stderr slot, matching the single process.
	 */
	public InputStream execISout[];
	public InputStream execISerr[];

	/**
	 * This is the thread where we do all the IO for the exec
	 */
	Thread m_thread[];

	/**
	 * The exec thread stores the finished process here after waitFor. execute nulls it before
	 * starting the view thread and again after both threads are joined.
	 */
	public Process m_procArr[];

	/**
	 * Sizes every shared array: two views, one process, zero extra views. useWinRun is never
	 * assigned, so array initialisation leaves it false. On Windows, all three mode flags are
	 * false, and the default run.bat branch is taken.
	 */
	protected PoseEntropyNodeModel() {

		// One input port and one output port.
		super(1, 1);

		// Defaults:

		useWinSh[0] = false;
		useWinNothing[0] = false;

		executableHasViewThatReadsFromStream[0] = true;
		viewStreamFromExec = new int[2];
		addToViewStreamFromExec = new int[0];

		viewStream = new int[2];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];

		viewIsStream = new boolean[2];
		addToViewIsStream = new boolean[0];

		viewFiles = new File[2];
		addToViewFiles = new File[0];

		// An empty column name lets configure pick the first MaestroValue-compatible column on its
		// own.
		m_columnName = "";
		m_fn_columnName = "";
		m_distanceCutoff = "1.0";
		m_energyProperty = "emodel";
		m_useEnergies = false;
		m_topEachCluster = false;

		viewShouldLogOnError = new boolean[2];

		viewTextIsHTML = new boolean[2];

		beforeViewText = new String[2];

		viewText = new String[2];

		afterViewText = new String[2];

		for (int viewIndex = 0; viewIndex < 2; viewIndex++) {

			beforeViewText[viewIndex] = "";

			viewText[viewIndex] = "";

			afterViewText[viewIndex] = "";

			viewShouldLogOnError[viewIndex] = false;

			viewTextIsHTML[viewIndex] = false;

		}

		// Only the first (log file) view is written to the log when a run fails.
		viewShouldLogOnError[0] = true;

		viewFilesIS = new InputStream[2];
		viewFilesIS2 = new InputStream[2];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];

		// A single process, so a single stdout and stderr stream slot.
		execISout = new InputStream[1];
		execISerr = new InputStream[1];

		m_thread = new Thread[1];
		m_thread[0] = null;
		m_procArr = new Process[1];
		m_procArr[0] = null;
		thisObj = this;

	}

	/**
	 * This execute method is the method called when the KNIME node is running.
	 * 
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	@Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// Single map passed to writeTypeToFileFromColumn while the input file is written.
		HashMap<String, Integer> smilesColToMolCol[] = new HashMap[1];

		for (int molIndex = 0; molIndex < 1; molIndex++) {
			smilesColToMolCol[molIndex] = new HashMap<String, Integer>();
		}

		String newline = MAEFileUtils.newline;

		// Clears the job list inherited from the superclass, so ids from a previous run are not
		// waited on.
		allJobIdsToWaitFor.removeAllElements();

		final boolean isWindows = MAEFileUtils.isWindows;

		// allTempFiles is deleted when the "delete.temp" preference is set. allTempReaders is
		// closed by clearReaders on the success, cancel and error exits that call it.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		// The license check runs before any directory, file or process work.
		if (DraralinUIPlugin.getHasLicense() == false) {
			throw new Exception("License is not correctly set");
		}

		// The temp directory comes from the "temp.dir" preference. It must exist and be a
		// directory, or the run stops before any file is written.
		String tmpDirStr = DraralinUIPlugin.getDefault()
				.getPreferenceStore().getString("temp.dir");

		final File tmpDir = new File(tmpDirStr);
		if (!tmpDir.exists() || !tmpDir.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirStr
					+ "' does not exist, please double check this setting in "
					+ "the Properties dialog box under KNIME->Draralin");
		}

		/*
		 * 
		 * Clear the beforeViewText, viewText, and afterViewText, but not the
		 * view files
		 */

		for (int textViewIndex = 0; textViewIndex < 2; textViewIndex++) {

			beforeViewText[textViewIndex] = "";

			viewText[textViewIndex] = "";

			afterViewText[textViewIndex] = "";

			viewTextIsHTML[textViewIndex] = false;

		}

		// Reads an environment variable through MAEFileUtils.getenv. If it is unset, error status
		// is shown in the views before the exception is thrown.
		String draralinPath = MAEFileUtils.getenv("DRARALIN");
		if (draralinPath == null) {
			FileNotFoundException e = new FileNotFoundException(
					"DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw e;
		}

		String run = draralinPath + MAEFileUtils.separator;

		// Stored so the helpers called below (file writing, property collection) can report
		// progress and cancellation. It is set back to null only at the end of a successful run.
		m_exec = exec;

		// Held in one-element final arrays so the anonymous exec thread can read them.
		final String[] cmdlines = new String[1];

		// hasAllErrors starts true and is cleared once a row is added without a line error. The
		// other two flags start false.
		final boolean hasErrors[] = new boolean[1];
		final boolean hasAllErrors[] = new boolean[1];
		final boolean hasErrorsForLine[] = new boolean[1];

		for (int errorIndex = 0; errorIndex < 1; errorIndex++) {
			hasErrors[errorIndex] = false;
			hasAllErrors[errorIndex] = true;
			hasErrorsForLine[errorIndex] = false;
		}

		for (int procIndex = 0; procIndex < 1; procIndex++) {
			procs[procIndex] = null;
		}

		for (int streamViewIndex = 0; streamViewIndex < 2; streamViewIndex++) {
			viewStreamFromExec[streamViewIndex] = 0;
			viewStream[streamViewIndex] = 0;

			viewIsStream[streamViewIndex] = false;
			viewFiles[streamViewIndex] = null;
		}

		// There are 0 additional views:
		for (int addViewIndex = 0; addViewIndex < 0; addViewIndex++) {
			addToViewStreamFromExec[addViewIndex] = 0;
			addToViewStream[addViewIndex] = 0;
			addToViewStreamViewNumber[addViewIndex] = 0;

			addToViewFiles[addViewIndex] = null;
			addToViewIsStream[addViewIndex] = false;
		}

		// **************************
		// * Set up our command Line arguments
		cmdlines[0] = MAEFileUtils.prepareScriptCmd(POSE_ENTROPY);

		// Looks up the selected column by name. findColumnIndex returns -1 when the name is
		// missing.
		int columnIndex_mol = inData[0].getDataTableSpec().findColumnIndex(
				thisObj.m_columnName);
		// Fall back to the first column if the selected one is missing
		if (columnIndex_mol < 0) {
			columnIndex_mol = 0;
		}

		File inputFile_mol = null;

		// The temp name has a random part. Only its bare name is passed to the script, which runs
		// with tmpDir as working directory, so the input, output and log files all resolve inside
		// tmpDir.
		inputFile_mol = File.createTempFile("PoseEntropy_in_", ".mae", tmpDir);
		inputFile_mol.deleteOnExit();

		allTempFiles.add(inputFile_mol);

		// getName() drops the directory, so this holds only the file name. The output name, the
		// log name and the cleanup prefix are all derived from it.
		m_fn_columnName = inputFile_mol == null ? "" : inputFile_mol.getName();

		long preparationStartTime = System.currentTimeMillis();

		HashMap<String, String> molColToTitle_tmp = null;

		// Write the selected column to the input file

		logger.info("Preparing input file '"
				+ inputFile_mol.getAbsolutePath() + "'");

		// Writes the chosen column of the input table into the temp .mae file before the command
		// is built or launched.
		MAEFileUtils.writeTypeToFileFromColumn(inputFile_mol, inData[0],
				columnIndex_mol, molColToTitle_tmp, false, m_exec,
				smilesColToMolCol[0], m_columnName);

		// Elapsed milliseconds divided by 1000. For example, 2500 ms is logged as 2.5 seconds.
		logger.info("Finished preparing file time "
				+ ((((double) (System.currentTimeMillis() - preparationStartTime)) / 1000.0))
				+ " seconds");

		// Builds the argument string in a fixed order. With the defaults it reads: script command,
		// " -d 1.0", " -e emodel", two single spaces for the unset flags, the input file name,
		// then the output name.
		String qarg = cmdlines[0];
		cmdlines[0] = qarg + " -d " + m_distanceCutoff;

		qarg = cmdlines[0];
		cmdlines[0] = qarg + " -e " + m_energyProperty;
		
		// Each else branch only adds a space, so the remaining arguments keep their order whether
		// or not the flag is set.
		if (m_useEnergies) {
			qarg = cmdlines[0];
			cmdlines[0] = qarg + " -p " ;	
		} else {
			qarg = cmdlines[0];
			cmdlines[0] = qarg + " " ;			
		}
		
		if (m_topEachCluster) {
			qarg = cmdlines[0];
			cmdlines[0] = qarg + " -top-each-cluster " ;			
		} else {
			qarg = cmdlines[0];
			cmdlines[0] = qarg + " " ;			
		}
		qarg = cmdlines[0];
		// The input file name, relative to tmpDir.
		cmdlines[0] = qarg + "   " + m_fn_columnName;

		qarg = cmdlines[0];
		// The output name is the input name cut by substringUntilLast plus "-out.mae". The
		// existence check and the reader below build the same name, so all three must stay in
		// step.
		cmdlines[0] = qarg + "  " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
				+ "-out.mae";


		// Final copies for the anonymous threads. execError carries an IOException out of the exec
		// thread, because run() cannot throw it.
		final BufferedDataTable[] inTables = inData;
		final String tmpDirStr_final = tmpDirStr;
		final IOException[] execError = new IOException[1];

		// This is the thread which actually runs the executable:
		Thread execThread = new Thread() {
			// Copies the script into place, adapts the command for Windows if needed, starts the
			// process in tmpDir and blocks until it exits.
			public void run() {
				try {
					Process proc = null;

					int rowNumber = 1;

					long startTime = System.currentTimeMillis();

					logger.info(getDateString() + ": Running cmdline[0]='="
							+ cmdlines[0] + "'");

					// Write out the script to the script temp directory:
					MAEFileUtils.loadFileToScriptTempIfNotExists(
							POSE_ENTROPY, logger, true);

					// The whole command is kept as one string in a one-element array.
					String[] execArgs = new String[] { cmdlines[0] };

					// Windows modes are tried in a fixed order: winrun, as-is, sh, then the
					// default run.bat wrapper. The first flag that is true wins.
					if (isWindows) {

						if (useWinRun[0] == true) {
							// for windows if we want to use winrun.bat, then
							// we under the assumtion that the winrun
							// prepended batch files exist.
							if (execArgs[execArgs.length - 1].indexOf("run ") >= 0) {
								// It is almost guaranteed to be of the form:
								// .../installdir/../run command arg .....
								// and we are just replacing run with winrun.bat
								// the reason we do this is because in windows,
								// everything would be passed in as args instead
								// of everything being passed into the command
								// to
								// run.
								execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1]
										.substring(execArgs[execArgs.length - 1]
												.indexOf("run ") + 4);
							}

							// Both wrapper files must be in the script directory before the
							// wrapped command below refers to winrun.bat.
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"winrun.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"winrun.js", logger);

							// The wrapper path is built from another environment variable and
							// wrapped in single quotes. It is followed by the command with its
							// leading "run " removed.
							execArgs = new String[] {

									"'"
											+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
											+ MAEFileUtils.separator
											+ "winrun.bat' "
											+ execArgs[execArgs.length - 1] };

						} else if (useWinNothing[0] == true) {
							execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1];
							// Passes the command unchanged as the only element.
							execArgs = new String[] {
									execArgs[execArgs.length - 1]
							};

						} else if (useWinSh[0] == true) {

							// The hack to allow for WinSh using a temp file
							// containing the command:

							File inFile_util = null;

							// Write the input file:

							inFile_util = File.createTempFile(
									"ChemExternalTool_in_sh_", ".sh", tmpDir);
							// Tracked so cleanup removes the generated .sh file together with the
							// other temp files.
							allTempFiles.add(inFile_util);
							FileWriter fw = new FileWriter(inFile_util);

							// The file holds the converted command line. It is closed before sh is
							// asked to read it.
							fw.write(MAEFileUtils
									.convertFileName(execArgs[execArgs.length - 1]));
							fw.close();

							// The path is wrapped in double quotes so a temp directory containing
							// spaces still reaches sh as one argument.
							execArgs[execArgs.length - 1] = "sh \""
									+ inFile_util.getAbsolutePath() + "\"";
						} else {
							// Probably the most common case:

							execArgs[execArgs.length - 1] = MAEFileUtils
									.convertFileName(execArgs[execArgs.length - 1]);

							// Copies run.bat into the script directory if it is missing, before
							// the wrapped command refers to it.
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"run.bat", logger);

							execArgs = new String[] {
									"'"
											+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
											+ MAEFileUtils.separator
											+ "run.bat' "
											+ execArgs[execArgs.length - 1]
							};
						}
						logger.info("WINDOWS: '"
								+ execArgs[execArgs.length - 1] + "'");
					}


					// Every branch above leaves exactly one element, so the single-string
					// MAEFileUtils.exec call is the one that starts the process, with tmpDir as
					// working directory.
					if (execArgs.length == 1) {
						// Single command line string:

						proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);

					} else {
						proc = Runtime.getRuntime().exec(execArgs, null, tmpDir);
					}

					// Published before waitFor, so the view thread and clearProc/reloadProc can
					// reach the process while it runs.
					procs[0] = proc;

					// The exit code is not read. Success is judged later by whether the output
					// .mae file exists.
					proc.waitFor();

					// On cancel, the thread returns without logging the run time or storing the
					// process in m_procArr.
					if (m_isCanceled)
						return;

					double time = ((double) (System.currentTimeMillis() - startTime)) / 1000.0;
					logger.info("Completed time " + time + " seconds");
					
					m_procArr[0] = proc;

				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					// When waiting for processes
					ie.printStackTrace();
				}

			}
		};


		// Because m_fn_columnName comes from getName(), it normally holds no separator, so the log
		// path is built as the temp directory, a separator, the base name and ".log".
		viewFiles[0] = new File(
				m_fn_columnName.indexOf(MAEFileUtils.separator) >= 0 ? MAEFileUtils
						.substringUntilLast(m_fn_columnName, ".") + ".log"
						: tmpDirStr_final
								+ MAEFileUtils.separator
								+ MAEFileUtils.substringUntilLast(m_fn_columnName,
										".") + ".log");
		// Marks view 1 as stream-backed with the values the view helper reads. View 0 stays
		// file-backed.
		viewIsStream[1] = true;
		viewStream[1] = 0 + 2;
		viewStreamFromExec[1] = 0;

		for (int viewNum = 0; viewNum < 2; viewNum++) {
			viewText[viewNum] = "";
		}

		for (int viewNum = 0; viewNum < 2; viewNum++) {
			viewFilesIS[viewNum] = null;
			viewFilesIS2[viewNum] = null;
		}

		for (int viewNum = 0; viewNum < 0; viewNum++) {
			addToViewFilesIS[viewNum] = null;
			addToViewFilesIS2[viewNum] = null;
		}

		// Running status is set and views are notified before either thread starts, so views show
		// "Running..." for the whole run.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);
		// The exec thread starts first. The stop flag is cleared before the view thread is
		// created, so that thread does not see a stale stop request from an earlier run.
		execThread.start();
		m_stopThread[0] = false;
		// Watches the exec thread and copies stream and file output into the shared view arrays
		// until the run ends. It receives m_thread itself along with the stop flag.
		m_thread[0] = new Thread() {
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

		// Cleared before the view thread starts. The exec thread fills it only after the process
		// exits.
		m_procArr[0] = null;
		m_thread[0].start();

		// Any Throwable from this join is swallowed. Failures are detected afterwards through
		// m_isCanceled, execError and the output file check.
		try {
			execThread.join();

		} catch (Throwable t) {
			// Ignore these !
		}

		// The view thread is joined too, so the view arrays are no longer changing when
		// checkAndUpdateViews does its final refresh.
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;
		m_procArr[0] = null;

		// Final refresh of every view after both threads have ended.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream,
				addToViewStreamViewNumber, addToViewFilesIS,
				addToViewFilesIS2, viewTextIsHTML, viewIsStream,
				addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr,
				procs);

		// **************************
		// * Set up our output table(s):

		if (m_isCanceled) {

			// Cancel cleanup: closes readers and view streams, and, if "delete.temp" is set,
			// deletes files in tmpDir starting with the base name plus every tracked temp file.
			// beforeCanceledException runs before the exception.
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");

				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}

		// Checked after the cancel test, so a cancel takes priority over an I/O error from the
		// exec thread.
		if (execError[0] != null) {
			setStatus(Status.ERROR);
			throw execError[0];
		}

		// This is also where we will parse the output file if necessary
		final boolean[] redoDataTableSpec = new boolean[1];

		// Create the output table(s) for the node.
		final BufferedDataTable[] outputBT = new BufferedDataTable[1];

		// Create the output table data column spec creators:
		final Vector[] dataColumnSpecCreators = new Vector[1];

		for (int tableIndex = 0; tableIndex < 1; tableIndex++) {
			dataColumnSpecCreators[tableIndex] = new Vector();
		}

		DataColumnSpecCreator dcsc0 = null;

		// Index of the CT column in the spec creator list. It stays -1 until that column is added
		// below.
		int dcscOutPlace = -1;

		// Gathers property names from every output structure. They become the column's "ct_fields"
		// property once parsing ends.
		HashSet<String> allProps = new HashSet<String>();

		boolean finishedDataCube = false;

		// Check that the script wrote its output file
		try {
			// The exception thrown inside this block is caught by the handler below, which repeats
			// the error state and throws the same message. Any failure here therefore ends as "not
			// found".
			if (!new File(tmpDir.getPath() + MAEFileUtils.separator
					+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae").exists()) {
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				JobHostManager.checkScriptsVariable(logger);
				// Joins the view thread if it is still alive, so the view text is complete before
				// logViewsOnError writes it.
				if (m_thread[0] != null && m_thread[0].isAlive()) {
					m_thread[0].join();
				}
				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw new Exception("Output file '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae"
						+ "' not found");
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
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Output file '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae"
					+ "' not found");
		}

		// Always add an output column
		{
			// Always add the output MAE CT column
			redoDataTableSpec[0] = true;

			// The only output column, named "CT" and typed MaestroCell. Its position is recorded
			// so the end-of-data step can fetch the same creator and attach properties.
			DataColumnSpecCreator dcsc = new DataColumnSpecCreator("CT",
					DataType.getType(MaestroCell.class));

			dcsc0 = dcsc;
			dcscOutPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc);

		}

		// **************************
		// * Set up the output table(s) and parse them

		// Set up the datacontainer(s)
		final BufferedDataContainer[] bdc = new BufferedDataContainer[1];

		final DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		// Creates the data container from the spec creators built above.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
				dataColumnSpecCreators, exec);

		int rowID = 0;
		int colID = 0;

		long outputStartingTime = System.currentTimeMillis();

		logger.info("Preparing output");

		BufferedReader br0 = null;
		File outputFile0;

		try {
			// The same path as the existence check, so a file that was found there is opened here.
			outputFile0 = new File(tmpDir.getPath() + MAEFileUtils.separator
					+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae");
			br0 = new BufferedReader(new FileReader(outputFile0));
			// Registered so every exit path that calls clearReaders also closes this reader.
			allTempReaders.add(br0);

		} catch (Exception br_ex) {
			if (m_thread[0] != null && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			exec.setProgress(1, "Error parsing input");

			throw br_ex;
		}

		// Lazily parses structures from the output file. Each next() yields one structure whose
		// text becomes one cell.
		Iterator allCts0 = MAEFileUtils.parseBufferReaderForCTsIterator(exec,
				br0, outputFile0, true, true, 1, 100000);

		boolean finishedDatatable = false;
		Vector allDataCells;

		// Becomes true only when a row is added. If the script wrote a file with no structures,
		// the run fails below with "Output files not found."
		boolean anyOutputSinceError = false;

		// Default stuff
		rowID = 0;
		colID = 0;

		// Output row i reuses the key of input row i. Once the input runs out, keys become "Row"
		// plus rowID.
		RowIterator ri = null;
		HashSet<String> allRowKeys = new HashSet<String>();

		if (inData.length > 0)
			ri = inData[0].iterator();

		{
			Object cts = null;

			DataRow keyDataRow = null;
			// The loop below is when we run line by line and add data to the
			// output data cell
			while (!finishedDatatable) {
				hasErrorsForLine[0] = false;
				String ctString0 = null;

				keyDataRow = ri == null ? null
						: (ri.hasNext() ? ri.next() : null);

				RowKey rki = keyDataRow != null ? keyDataRow.getKey()
						: new RowKey("Row" + rowID);

				// Only generated keys can clash, because input keys are unique and are all used
				// first. Example: input keys Row0 and Row3 give rowID 2 after two rows, so the
				// next key is Row2. The following pass tries Row3, finds it taken, moves to Row4,
				// adds that and leaves rowID at 5.
				while (allRowKeys.contains(rki.toString())) {
					rowID++;
					rki = keyDataRow != null ? keyDataRow.getKey()
							: new RowKey("Row" + rowID);
				}

				allRowKeys.add(rki.toString());

				allDataCells = new Vector();

				// Add this stuff
				if (allCts0.hasNext()) {
					// Each structure becomes the row's single cell. Its property names are merged
					// into allProps first.
					cts = allCts0.next();
					ctString0 = cts.toString();

					MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString0, allProps,
							m_exec, logger, tmpDir, allTempFiles);

					allDataCells.add(MAEFileUtils.createMaestroInstance(ctString0,
							null, logger));

				} else {
					// The final pass, with no structure left, ends the loop. That pass still takes
					// a row key but adds no row.
					finishedDatatable = true;

					if (!finishedDataCube) {

						Hashtable<String, String> props = new Hashtable<String, String>();

						try {
							// Tab-separated list of the collected names followed by "# atoms" and
							// "# bonds", each with a trailing tab. For names {a, b} this gives
							// "a\tb\t# atoms\t# bonds\t", in HashSet order.
							String dccProps = "";

							{
								for (Iterator iter = allProps.iterator(); iter
										.hasNext();) {
									dccProps += iter.next() + "\t";
								}
								dccProps += "# atoms" + "\t";
								dccProps += "# bonds" + "\t";
								props.put("ct_fields", dccProps);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						// Overwrites "ct_fields" on the CT column's properties and marks the spec
						// for rebuilding, so the output column lists the properties actually
						// found.
						dcsc0 = (DataColumnSpecCreator) dataColumnSpecCreators[0]
								.get(dcscOutPlace);
						DataColumnProperties dcp = dcsc0.createSpec()
								.getProperties();
						HashMap new_dcp = new HashMap();

						dcsc0.setProperties(dcp.cloneAndOverwrite(props));
						redoDataTableSpec[0] = true;

						finishedDataCube = true;
					}

				}

				boolean isCan = false;
				try {
					// Cancellation is polled once per structure. It closes readers and throws
					// without building an output table.
					exec.checkCanceled();
				} catch (CanceledExecutionException cee) {
					isCan = true;
				}
				if (isCan) {
					m_isRunning = false;
					m_status = "Canceled";
					m_isCanceled = true;
					notifyViews(this);

					MAEFileUtils.clearReaders(allTempReaders);
					beforeCanceledException();
					throw new Exception("Canceled");
				}

				// finishedDataCube is set only on the final pass, where no cell was made. This
				// skips adding an empty row and lets the loop condition end the loop.
				if (finishedDataCube) {
					continue;
				}

				anyOutputSinceError = true;

				// Copies the cell vector into an array. With one output column, every row holds
				// one MaestroCell.
				DataCell[] dc = new DataCell[allDataCells.size()];
				{
					int q = 0;
					Enumeration en = allDataCells.elements();

					while (en.hasMoreElements()) {
						dc[q] = (DataCell) en.nextElement();
						q++;
					}
				}

				DataRow row = new DefaultRow(rki, dc);

				bdc[0].addRowToTable(row);
				rowID++;

				// hasErrors becomes true if any row had a line error. hasAllErrors is cleared by
				// the first row without one.
				if (hasErrorsForLine[0] == true)
					hasErrors[0] = true;

				if (hasAllErrors[0] == true && hasErrorsForLine[0] == false) {

					// We want all errors = true if all of the output files
					// match this rule
					hasAllErrors[0] = false;
				}
			} // while (!finishedDataTable) {

		}

		// No rows were added. Error status is set, the view thread is joined if still alive and
		// error views are logged before throwing.
		if (!anyOutputSinceError) {

			JobHostManager.checkScriptsVariable(thisObj.logger);

			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			// If the view thread is still going, we want to join it
			if (m_thread[0] != null && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			MAEFileUtils.clearReaders(allTempReaders);
			throw new Exception("Output files not found.");

		}

		logger.info("Finished preparing output: time "
				+ ((double) (System.currentTimeMillis() - outputStartingTime) / 1000.0)
				+ " seconds");

		// Builds the returned table from the container, applying the updated column spec when
		// redoDataTableSpec is set.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec,
				allColumnSpecs, dataColumnSpecCreators, exec);

		// Same cleanup as the cancel path: readers and view streams are closed, and temp files are
		// deleted when the preference asks for it.
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");

			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}

		// Finished status is set only after the output table exists and cleanup has run.
		exec.setProgress(1, "Finished");

		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;

		notifyViews(this);

		m_exec = null;

		m_endOfExecutionTime = System.currentTimeMillis();

		// return BufferTables containing newly generated cells
		return outputBT;
	}

	/**
	 * Does nothing, so view text and run status survive a reset until the next execute clears
	 * them.
	 */
	@Override
	protected void reset() {
	}

	/**
	 * The configure method of the node model.
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		// check validity of settings and detect column types

		Vector<String> invalidSettingsStrings = new Vector<String>();

		// A saved column name that is absent from the new spec is dropped, so the loop below can
		// pick another column.
		if (inSpecs != null && inSpecs[0] != null && m_columnName != null) {
			if (inSpecs[0].getColumnSpec(m_columnName) == null) {
				m_columnName = null;
			}

		}

		// Picks the first MaestroValue-compatible column. Example: columns [id: String, mol:
		// MaestroValue] with no saved name select "mol".
		if (m_columnName == null || m_columnName.trim().length() == 0) {

			// Default to the first compatible column

			for (int colIndex = 0; colIndex < inSpecs[0].getNumColumns(); colIndex++) {

				final DataType dt = inSpecs[0].getColumnSpec(colIndex).getType();

				if (dt.isCompatible(MaestroValue.class)) {
					m_columnName = inSpecs[0].getColumnSpec(colIndex).getName();
					break;
				}
			}
		}

		// Fails when no usable column was found, or the chosen one is not MaestroValue-compatible.
		if (m_columnName == null

				|| m_columnName.trim().length() == 0 || inSpecs == null
				|| inSpecs[0] == null
				|| inSpecs[0].getColumnSpec(m_columnName) == null
				|| !inSpecs[0].getColumnSpec(m_columnName).getType()
						.isCompatible(MaestroValue.class)) {

			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
		}

		final Vector[] dataColumnSpecCreators = new Vector[1];

		for (int tableIndex = 0; tableIndex < 1; tableIndex++) {
			dataColumnSpecCreators[tableIndex] = new Vector();
		}

		DataColumnSpecCreator dcsc = null;
		// The output is always one "CT" column. When an input spec exists, it copies that column's
		// "ct_fields" property, so downstream nodes see input property names until execute
		// replaces them.
		if (inSpecs.length == 0) {
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT",
					DataType.getType(MaestroCell.class)));
		} else {
			int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
			dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT",
					DataType.getType(MaestroCell.class)));
			Hashtable<String, String> props = new Hashtable<String, String>();
			String oldProps = "";
			if (oldColIdx >= 0)
				oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties()
						.getProperty("ct_fields");
			// getProperty returns null when the key is absent, and a Hashtable rejects null
			// values, so the copy is skipped in that case.
			if (oldProps != null)
				props.put("ct_fields", oldProps);

			DataColumnProperties dcp = new DataColumnProperties(props);
			dcsc.setProperties(dcp);
		}

		if (!invalidSettingsStrings.isEmpty()) {

			// Join all messages into one exception message

			String invString = "";
			// Messages are joined with " and " between entries and thrown as one
			// InvalidSettingsException.
			final Enumeration en2 = invalidSettingsStrings.elements();

			while (en2.hasMoreElements()) {
				final String invalidString = (String) en2.nextElement();
				if (en2.hasMoreElements()) {
					invString += invalidString + " and ";
				} else {
					invString += invalidString;
				}

			}

			throw new InvalidSettingsException(invString);
		}

		final DataTableSpec[] dts = new DataTableSpec[1];

		// Turns each table's spec creators into a DataTableSpec. A table with no creators would
		// keep a null spec.
		for (int tableIndex = 0; tableIndex < 1; tableIndex++) {
			boolean hasRows = false;

			if (dataColumnSpecCreators[tableIndex].size() > 0) {
				hasRows = true;
			}

			if (hasRows) {
				final DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[tableIndex]
						.size()];
				int j = 0;
				for (final Enumeration en = dataColumnSpecCreators[tableIndex]
						.elements(); en.hasMoreElements();) {
					dcsc = (DataColumnSpecCreator) en.nextElement();
					allDataColumnSpecsForTable[j] = dcsc.createSpec();
					j++;
				}
				dts[tableIndex] = new DataTableSpec(allDataColumnSpecsForTable);
			}

		}

		return dts;
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// save user settings to the config object

		settings.addString(CFG_COLUMN_NAME, m_columnName);
		// Saves the five user options plus the bundle version header, which the load and validate
		// methods compare only to log a message.
		settings.addString(CFG_DISTANCE_CUTOFF, m_distanceCutoff);
		settings.addString(CFG_ENERGY_PROPERTY, m_energyProperty);
		settings.addBoolean(CFG_USE_ENERGIES, m_useEnergies);
		settings.addBoolean(CFG_TOP_EACH_CLUSTER, m_topEachCluster);
		
		settings.addString("draralin_plugin_version", DraralinUIPlugin
				.getDefault().getBundle().getHeaders()
				.get("Bundle-Version"));

	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// A missing version key is treated as empty. The version comparison below only logs and
		// never rejects settings.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
			loadedVersionString = "";
		}

		try {

			String currentVersionString = DraralinUIPlugin.getDefault().getBundle()
					.getHeaders().get("Bundle-Version");

			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {

				logger.info("Loading node created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version="
						+ "'" + loadedVersionString + "' current version='"
						+ currentVersionString + "'");
			}

		} catch (Exception ex) {
			// Ignore these
		}

		try {

			// The column name is optional: if the key is absent, the previous value stays.
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception ex) {
			// Ignore these
		}
		// These four keys are required. A missing one throws InvalidSettingsException from this
		// method.
		m_distanceCutoff = settings.getString(CFG_DISTANCE_CUTOFF);
		m_energyProperty = settings.getString(CFG_ENERGY_PROPERTY);
		m_useEnergies = settings.getBoolean(CFG_USE_ENERGIES);
		m_topEachCluster = settings.getBoolean(CFG_TOP_EACH_CLUSTER);
		
		try {
			// View text and status are read only if present. The first missing key ends the block
			// silently, leaving that field and the later ones unchanged.
			for (int viewNum = 0; viewNum < 2; viewNum++) {
				viewText[viewNum] = settings.getString("view_" + viewNum);

				beforeViewText[viewNum] = settings.getString("bview_" + viewNum);

				afterViewText[viewNum] = settings.getString("aview_" + viewNum);

				viewTextIsHTML[viewNum] = settings.getBoolean("hview_" + viewNum);

			}

			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");

		} catch (InvalidSettingsException ise) {
			// Ignore these
		}
	}

	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// check that the user settings are available

		String loadedVersionString = "";
		try {
			// Mirrors the load step: the version is only logged, the column name is optional, and
			// the four option keys must be present.
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
			loadedVersionString = "";
		}

		try {

			String currentVersionString = DraralinUIPlugin.getDefault().getBundle()
					.getHeaders().get("Bundle-Version");

			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {

				logger.info("Validating node that was created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version="
						+ "'" + loadedVersionString + "' current version='"
						+ currentVersionString + "'");
			}

		} catch (Exception ex) {
			// Ignore these
		}

		try {
			settings.getString(CFG_COLUMN_NAME);
		} catch (Exception ex) {
			// Ignore these
		}
		settings.getString(CFG_DISTANCE_CUTOFF);
		settings.getString(CFG_ENERGY_PROPERTY);
		settings.getBoolean(CFG_USE_ENERGIES);
		settings.getBoolean(CFG_TOP_EACH_CLUSTER);
	}

	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		try {
			// Internals live in internalData.xml. If the file is absent, status and view text keep
			// their current values.
			final File f = new File(nodeInternDir, "internalData.xml");
			if (f.exists()) {
				final FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();

				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");

				for (int viewNum = 0; viewNum < 2; viewNum++) {

					// Each view has its own sub-config, "view_0" and "view_1", holding view,
					// bview, aview and hview, as written by saveInternals.
					final Config subConfig = config.getConfig("view_"
							+ viewNum);

					viewText[viewNum] = subConfig.getString("view");

					beforeViewText[viewNum] = subConfig.getString("bview");

					afterViewText[viewNum] = subConfig.getString("aview");

					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");

				}

			}
		} catch (final InvalidSettingsException ise) {
			// A settings error is rethrown as an IOException with the original as cause, to fit
			// this method's signature.
			final IOException ioe = new IOException(ise.getMessage());
			ioe.initCause(ise);
			throw ioe;
		}

	}

	@Override
	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		// Writes status flags and, for each view, a sub-config whose null texts are saved as empty
		// strings, so loadInternals always finds every key.
		Config config = new NodeSettings("PoseEntropy_internal");
		config.addString("status_setting", this.m_status);
		config.addBoolean("isrunning_setting", this.m_isRunning);
		config.addBoolean("iscanceled_setting", this.m_isCanceled);
		config.addBoolean("iscomplete_setting", this.m_isComplete);
		config.addBoolean("iserror_setting", this.m_isError);

		for (int viewNum = 0; viewNum < 2; viewNum++) {

			final Config subConfig = config.addConfig("view_" + viewNum);

			if (viewText[viewNum] != null) {
				// Removes every character with code 12 from the view text. The field itself is
				// updated, not only the saved copy.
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

		// Written into the node's internals directory under the same name that loadInternals
		// reads.
		final File f = new File(nodeInternDir, "internalData.xml");
		final FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);

	}

}
