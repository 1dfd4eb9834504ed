/*
 * Node model that sends each input row's Maestro structure through the jaguarCLI.py script with
 * --protocol=charges and turns the numbered result files back into an output table. During execute
 * a worker thread writes one .mae input per row into the temp directory and lists them in a
 * job-files list. It also writes a single command into a job list and launches cmdRunner.py
 * through the DRARALIN run command, while a second thread refreshes views. Execute joins the
 * worker, then reads the <jobname>_<n> result, log and .out files in row order. The random job
 * name is the prefix shared by inputs, outputs, the status file and temp-file cleanup. configure
 * picks the Maestro input column and predicts the same column layout execute builds, and the
 * settings and internals methods persist options and status flags.
 */
package com.draralin.knime.node.jagcharges;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.textfile.TextFileCell;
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
import org.knime.core.util.ThreadUtils;

/**
 * Built with one input port and one output port. The view-related arrays all have length zero, so
 * the per-view loops in this class run no iterations.
 */
public class JaguarChargesNodeModel extends SchroNodeModel {
	/**
	 * Set to this in an instance initializer so code inside the anonymous thread classes can reach
	 * the model, where this would mean the thread object.
	 */
	JaguarChargesNodeModel thisObj = null;
	static String nodeName = "JaguarCharges";

	/**
	 * Formats the current time with the fixed pattern; if building or applying that pattern
	 * throws, it falls back to the locale's short date with long time.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {

		}
		return DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.LONG).format(Calendar.getInstance().getTime());
	}
	// used for views that require an index:
	Process[] procs = new Process[1];
	// used if executing on Windows.
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	// whether to use nothing when executing on Windows.
	boolean[] useWinNothing = new boolean[1];
	// used if we want to read from the executable's stdout or stderr in order
	// to feed that stream into a view:
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];

	/**
	 * The stream and file arrays for views, all set to length zero in the constructor and handed
	 * as a group to the MAEFileUtils view helpers.
	 */
	int[] viewStreamFromExec;
	int[] addToViewStreamFromExec;
	int[] viewStream;
	int[] addToViewStream;
	int[] addToViewStreamViewNumber;
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;
	File[] viewFiles;
	File[] addToViewFiles;

	/**
	 * Delegates clearing of process slot procNum to MAEFileUtils.clearProc, and repaints the views
	 * only when the helper reports that something changed.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout,
				execISerr, logger, procNum);
		if (shouldNotify) {
			notifyViews(thisObj);
		}
	}

	/**
	 * Same state as clearProc is handed to MAEFileUtils.reloadProc, plus the per-view file and
	 * stream flags; no view notification follows.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, addToViewStream,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr,
				procs, procNum);
	}
	/**
	 * Each CFG_ key is the settings key for the field declared right after it, and that field's
	 * initializer is the default kept when an optional key is absent on load.
	 */
	static String CFG_HAS_ERRORS = "has_errors";
	boolean m_hasErrors = false;
	static String CFG_COLUMN_NAME = "column_name";
	String m_columnName = "";
	/**
	 * Set during execute to the file name of the .mae input written for the row being prepared,
	 * for example jaguar_charges_42_in_3.mae.
	 */
	String m_fn_columnName = "";
	static String CFG_INCLUDE_LOG = "include_log";
	boolean m_includeLog = false;
	static String CFG_INCLUDE_JAG_OUT = "include_jag_out";
	boolean m_includeJagOut = false;

	static String CFG_THEORY = "theory";
	String m_theory = "DFT";
	static String CFG_BASISSET = "setbasis";
	String m_setbasis = "6-31G**";
	static String CFG_SOLVENT_MODEL = "solvent_model";
	String m_solventModel = "none";
	static String CFG_SOLVENT = "solvent";
	String m_solvent = "water";
	static String CFG_MOL_CHARGE = "mol_charge";
	/**
	 * Passed unchanged as --molchg, so the default "auto" reaches the script as --molchg=auto.
	 */
	public String m_molCharge = "auto";
	static String CFG_SPIN_MULT = "spin_multiplicity";
	public String m_spinMult = "1";
	static String CFG_CONSTRAINTS = "constraints";
	/**
	 * Only the exact text "Total charge only" gives --charges-constrain=0; any other value gives
	 * 1.
	 */
	String m_constraints = "Total charge only";
	static String CFG_JOB_NAME = "jobname";
	public String m_jobname = "";
	/**
	 * Zero means ask JobHostManager for the host's CPU count; a resulting count above 1 adds
	 * --parallel=<count> to the command.
	 */
	private int m_numProcs = 1;
	final static String CFG_NUM_PROCS = "num_procs";

	public static NodeLogger logger = NodeLogger
			.getLogger(JaguarChargesNodeModel.class);

	public boolean[] viewShouldLogOnError = new boolean[0];
	public boolean[] viewTextIsHTML = new boolean[0];
	public String[] beforeViewText = new String[0];
	public String[] viewText = new String[0];
	public String[] afterViewText = new String[0];

	/**
	 * Set to the wall-clock time only when execute returns normally; the error and cancel paths
	 * leave the previous value.
	 */
	public long m_endOfExecutionTime = 0;
	{
		viewShouldLogOnError = new boolean[0];
		viewTextIsHTML = new boolean[0];
		beforeViewText = new String[0];
		viewText = new String[0];
		afterViewText = new String[0];

		for(int i=0; i<0; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
			viewShouldLogOnError[i] = false;
		}

		viewFilesIS = new InputStream[0];
		viewFilesIS2 = new InputStream[0];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];
	}

	public InputStream[] viewFilesIS = new InputStream[0];
	public InputStream[] viewFilesIS2 = new InputStream[0];
	public InputStream[] addToViewFilesIS = new InputStream[0];
	public InputStream[] addToViewFilesIS2 = new InputStream[0];
	/**
	 * Slots for the launched executable's stdout and stderr streams; every cleanup path closes
	 * them together with the view streams.
	 */
	public InputStream[] execISout = new InputStream[1];
	public InputStream[] execISerr = new InputStream[1];
	/**
	 * Holds the view-watcher thread started in execute; execute clears it after the worker thread
	 * has been joined.
	 */
	Thread[] m_thread = new Thread[1];
	{
		m_thread[0] = null;
	}

	/**
	 * Receives the runner process once the worker has finished with it, so the watcher thread can
	 * find it; execute resets it to null around the worker's run.
	 */
	public Process[] m_procArr = new Process[1];
	{
		m_procArr[0] = null;
	}
	{
		thisObj = this;
	}

	/**
	 * The view configuration arrays are fixed at length zero here, which is why the per-view loops
	 * and save/load loops do nothing.
	 */
	protected JaguarChargesNodeModel() {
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
	}

	/**
	 * Preconditions checked in order are a license, an existing temp.dir directory and the
	 * DRARALIN variable. The worker thread then prepares and runs the job, and after joining it
	 * this method collects one output row per input row. Every failure, cancel or empty result
	 * sets status flags and releases temp resources before throwing.
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		HashMap[] smilesColToMolCol = new HashMap[1];
		for (int i = 0; i < 1; i++) {
			smilesColToMolCol[i] = new HashMap();
		}
		final String newline = MAEFileUtils.newline;
		// Inherited list of job ids; emptied so ids from an earlier execution do not carry over
		// into this one.
		allJobIdsToWaitFor.removeAllElements();

		// Temp files created here are collected so they can be deleted at the end when the
		// delete.temp preference is on. Readers opened on output files are collected too, so every
		// exit path can clear them.
		final Vector<File> allTempFiles = new Vector<File>();

		final Vector<Reader> allTempReaders = new Vector<Reader>();
		// Checked before any temp file is created, so an unlicensed run leaves nothing behind.
		if(DraralinUIPlugin.getHasLicense() == false) {
			throw new Exception("License is not correctly set");
		}
		// The temp directory comes from the plugin preference; it holds every input, list, status
		// and output file, and the runner later uses it as its working directory.
		String tmpDirPath = DraralinUIPlugin.getDefault()
				.getPreferenceStore().getString("temp.dir");
		final File tmpDir = new File(tmpDirPath);
		if (!tmpDir.exists() || !tmpDir.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirPath
					+ "' does not exist, please double check this "
					+ "setting in the Properties dialog box under "
					+ "KNIME->Draralin");
		}

		try {

			int viewNum = 0;
			for (; viewNum < 0; viewNum++) {
				beforeViewText[viewNum] = "";
				viewText[viewNum] = "";
				afterViewText[viewNum] = "";
				viewTextIsHTML[viewNum] = false;
			}

			// If the variable is missing, the error flags are set and views notified before
			// throwing, so the views show "Error" instead of a stale state.
			String value = MAEFileUtils.getenv("DRARALIN");
			if (value == null) {
				FileNotFoundException e = new FileNotFoundException(
						"DRARALIN variable not set");
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				notifyViews(thisObj);
				throw e;
			}
			// Includes a trailing separator so "run" can be appended directly on the non-Windows
			// launch line.
			final String draralinDir = value + MAEFileUtils.separator;

			// Replaces any loaded job name on every run. nextInt may be negative, giving names
			// such as jaguar_charges_-17; every file of the run starts with this prefix, which is
			// what prefix-based cleanup relies on.
			m_jobname = "jaguar_charges_" + (new Random()).nextInt();
			// Single slot written by the worker thread and read after the join to choose the
			// output file suffix.
			String[] cmdlines = new String[1];
			// hasErrors turns true if any row lacks a file; hasAllErrors starts true and turns
			// false once a row has every file; hasErrorsForLine is reset for each output row.
			boolean[] hasErrors = new boolean[1];
			boolean[] hasAllErrors = new boolean[1];
			boolean[] hasErrorsForLine = new boolean[1];

			int errNum = 0;
			for (; errNum < 1; errNum++) {
				hasErrors[errNum] = false;
				hasAllErrors[errNum] = true;
				hasErrorsForLine[errNum] = false;
			}

			int i = 0;
			for (; i < 1; i++) {
				procs[i] = null;
			}

			// Solvent arguments are added only when a solvent model other than "none" is chosen.
			final boolean addSolvent = !m_solventModel.equals("none");

			final int chgCon = m_constraints.equals("Total charge only") ? 0 : 1;

			// The two solvent names containing a space or punctuation are mapped to single tokens
			// because they go onto a space-separated command line. For example "carbon
			// tetrachloride" becomes carbon_tet, while "water" passes through unchanged.
			String solvName = m_solvent;
			if(m_solvent.equals("1,2-dichloroethane")) {
				solvName = "dichloroethane";
			} else if(m_solvent.equals("carbon tetrachloride")) {
				solvName = "carbon_tet";
			}
			final String solventArg = solvName;

			viewNum = 0;

			viewNum = 0;
			for (; viewNum < 0; viewNum++) {
				beforeViewText[viewNum] = "";
				viewText[viewNum] = "";
				afterViewText[viewNum] = "";
				viewTextIsHTML[viewNum] = false;
			}

			// Stored in a field so the cmdRunner stop-thread helper can check this run's
			// cancellation.
			m_exec = exec;

			viewNum = 0;
			for (; viewNum < 0; viewNum++) {
				viewText[viewNum] = "";
			}

			// The worker cannot throw checked exceptions out of its run method, so it parks an
			// IOException here; execute rethrows it after the join.
			final java.io.IOException[] execError = new java.io.IOException[1];
			final BufferedDataTable[] inDataFinal = inData;
			// Worker thread: writes one input file per row and the two list files, launches the
			// runner, and blocks until the runner has ended.
			Thread execThread = new ThreadUtils.ThreadWithContext() {
				// Starts at 1 so input names and job names line up with the output numbering read
				// later, which also starts at 1.
				int rowNumber = 1;

				@Override
				public void runWithContext() {
					try {

						Process proc = null;

						MAEFileUtils.loadFileToScriptTempIfNotExists("jaguarCLI.py", logger);

						logger.info("Starting to execute " + inDataFinal[0].getRowCount() + " Rows...");
						long allStartTime = System.currentTimeMillis();

						// The job-files list gets one line per row naming an input file and its
						// job name; the job list gets the single runner command. Both are marked
						// deleteOnExit and also tracked for cleanup.
						File jobfilesFile = File.createTempFile(m_jobname,
								"_jobfiles.dat", tmpDir);
						jobfilesFile.deleteOnExit();
						allTempFiles.add(jobfilesFile);
						jobfiles_filename = jobfilesFile
								.getAbsolutePath();
						File joblistFile = File.createTempFile(m_jobname,
								"_joblist.cmd", tmpDir);
						joblistFile.deleteOnExit();
						allTempFiles.add(joblistFile);
						joblist_filename = joblistFile
								.getAbsolutePath();
						FileWriter joblist = new FileWriter(joblistFile);
						FileWriter jobfiles = new FileWriter(jobfilesFile);

						if (MAEFileUtils.isWindows) {
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);

						}

						// Host string prepared from the inherited m_hostname and put after -HOST
						// on the launch line.
						String tmpHostname = JobHostManager
								.prepareHostString(m_hostname, false);


						// Example: m_numProcs 4 gives cpus 4 and " --parallel=4"; m_numProcs 1
						// adds no flag; 0 uses the host's calculated count.
						int cpus = (m_numProcs == 0 ? JobHostManager.getCalculatedCpus(m_hostname) : m_numProcs);

						RowIterator rowsIt = inDataFinal[0].iterator();
						while (rowsIt.hasNext()) {

							long prevTime = System.currentTimeMillis();
							DataRow row = rowsIt.next();
							// Rebuilt from scratch for each row, so options from the previous row
							// never accumulate.
							cmdlines[0] = MAEFileUtils.prepareScriptCmd("jaguarCLI.py") + " --generate-cmdline --protocol=charges ";
							if (cpus>1) {
								cmdlines[0] += " --parallel=" + cpus;
							}
							// file name of the input file for this row
							File inputFile = new File(tmpDir + MAEFileUtils.separator +  m_jobname + "_in_" + rowNumber + ".mae");
							inputFile.deleteOnExit();

							m_fn_columnName = inputFile.getName();

							long inputStartTime = System.currentTimeMillis();
							logger.info("Preparing input file '"
									+ inputFile.getAbsolutePath() + "'");

							// Looked up by name on every row; configure has already made sure this
							// column exists and holds Maestro values.
							int colNum = inDataFinal[0].getDataTableSpec()
									.findColumnIndex(
											thisObj.m_columnName);
							MAEFileUtils.writeInputFileForCell(
									inputFile,
									inDataFinal[0].getDataTableSpec()
											.getColumnSpec(
													thisObj.m_columnName)
											.getType(),
											row.getCell(colNum), -1,
											rowNumber, row);
							logger.info("Finished preparing file time "
									+ ((System.currentTimeMillis() - inputStartTime) / 1000.0)
									+ " seconds");

							// With default settings the options read --charges-constrain=0
							// --theory=DFT --basis=6-31G** --jobname=<job>_1 --molchg=auto
							// --multip=1 --solventmodel=none.
							cmdlines[0]+=" --charges-constrain=" + chgCon;
							cmdlines[0]+=" --theory=" + m_theory;
							cmdlines[0]+=" --basis=" + m_setbasis;
							cmdlines[0]+=" --jobname=" + m_jobname +"_" + rowNumber;
							cmdlines[0]+=" --molchg=" + m_molCharge;
							cmdlines[0]+=" --multip=" + m_spinMult;
							cmdlines[0]+=" --solventmodel=" + m_solventModel;
							// Without a solvent model only a space is appended, so the option
							// sequence before --debug stays the same.
							if(addSolvent) {
								cmdlines[0]+=" --solvent=" + solventArg + "";
							} else {
								cmdlines[0]+=" " + "";
							}

							// only the first row's command line goes into the job list; it reads all inputs via --files-from
							if (rowNumber == 1) {
								// On Windows the list path goes through convertFileName and the
								// command is prefixed with run.bat from DRARALIN_KNIME_SCRIPTS. In
								// both branches the newline ends the job list's only line.
								if(MAEFileUtils.isWindows) {
									cmdlines[0]+=" --debug --files-from="+MAEFileUtils.convertFileName(jobfiles_filename)+""+newline;
									joblist.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat "+cmdlines[0]);
								} else {
									cmdlines[0]+=" --debug --files-from="+jobfiles_filename+""+newline;
									joblist.write(cmdlines[0]);
								}
							}

							// One line per row, for example jaguar_charges_42_in_2.mae
							// jaguar_charges_42_2, pairing each input file with its job name.
							jobfiles.write(m_jobname + "_in_" + rowNumber + ".mae "
									+ m_jobname + "_" + rowNumber + ""
									+ newline);
							logger.info("Row #"
									+ rowNumber
									+ " complete in "
									+ ((System.currentTimeMillis() - prevTime) / (1000.0))
									+ " seconds");

							// check for cancellation between all iterations
							boolean isCan = false;
							// Cancellation is checked once per prepared row. On cancel the status
							// flags are set, both writers are closed and an InterruptedException
							// leaves the loop; the catch below only prints it, and execute notices
							// the cancel through m_isCanceled after the join.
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

								beforeCanceledException();
								joblist.close();
								jobfiles.close();
								throw new InterruptedException("Canceled");
							}
							rowNumber++;
						}

						joblist.close();
						jobfiles.close();

						// Started before the runner exists; the helper receives the cmdRunnerProc
						// holder, which is filled only after the launch below.
						m_cmdRunnerStopThread[0] = new ThreadUtils.ThreadWithContext() {
							@Override
							public void runWithContext() {
								MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(thisObj, logger, m_cmdRunnerStdOut, m_exec, tmpDir, m_jobname, cmdRunnerProc, true);
							}
						};
						m_cmdRunnerStopThread[0].start();

						// The runner line is DRARALIN's run command with -HOST, then cmdRunner.py
						// --expand-cmd, a relative <job>.status file and the job list path. On
						// Windows the whole line is prefixed with the quoted run.bat and the list
						// path is converted.
						String cmdline = "";

						if (MAEFileUtils.isWindows) {

							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);


							cmdline = "'"
									+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
									+ MAEFileUtils.separator
									+ "run.bat' "
									+ MAEFileUtils
									.getenv("DRARALIN")
									+ MAEFileUtils.separator
									+ "run -HOST "
									+ tmpHostname
									+ " "
									+ MAEFileUtils
									.getenv("DRARALIN_KNIME_SCRIPTS")
									+ MAEFileUtils.separator
									+ "cmdRunner.py --expand-cmd --status-file="
									+ m_jobname
									+ ".status "
									+ MAEFileUtils
									.convertFileName(joblist_filename);

						} else {

							MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);

							cmdline = draralinDir
									+ "run -HOST "
									+ tmpHostname
									+ " "
									+ MAEFileUtils
									.getenv("DRARALIN_KNIME_SCRIPTS")
									+ MAEFileUtils.separator
									+ "cmdRunner.py --expand-cmd --status-file="
									+ m_jobname
									+ ".status "
									+ joblist_filename;
						}

						logger.info("cmdlines[0]='" + cmdlines[0] + "'");
						logger.info("cmdline='" + cmdline + "'");

						// tmpDir is the working directory, so the relative status file and the
						// names in the job-files list all resolve inside the temp directory.
						proc = MAEFileUtils.exec(cmdline, null, tmpDir);
						cmdRunnerProc[0] = proc;

						// After the logging wait, waitFor is called once more and any exception
						// from it is ignored, so the worker always goes on to the cleanup steps.
						MAEFileUtils.logAndWaitForProc(logger, proc, m_exec, true);

						try {
							cmdRunnerProc[0].waitFor();
						} catch (Exception eee) {

						}

						// stop cmdRunnerStopThread;
						m_cmdRunnerStdOut = null;
						// Clearing these shared fields after the runner has ended leaves no stop
						// thread or job list name behind for the next run.
						m_cmdRunnerStopThread[0] = null;
						joblist_filename = "";


						logger.info("All Rows Completed Total time: "
								+ ((System.currentTimeMillis() - allStartTime) / 1000.0)
								+ " seconds");

						// Stored only after the runner has ended, so a non-null entry tells the
						// watcher thread the process is finished.
						m_procArr[0] = proc;

					} catch (java.io.IOException ioe) {
						ioe.printStackTrace();
						execError[0] = ioe;
					} catch (InterruptedException ie) {

						ie.printStackTrace();
					}
				}
			};
			int arrIdx = 0;
			for (; arrIdx < 0; arrIdx++) {
				viewText[arrIdx] = "";
			}

			arrIdx = 0;
			for (; arrIdx < 0; arrIdx++) {
				viewFilesIS[arrIdx] = null;
				viewFilesIS2[arrIdx] = null;
			}

			arrIdx = 0;
			for (; arrIdx < 0; arrIdx++) {
				addToViewFilesIS[arrIdx] = null;
				addToViewFilesIS2[arrIdx] = null;
			}

			// Flags are set and views notified before the worker starts, so views show
			// "Running..." for the whole run.
			m_isComplete = false;
			m_isRunning = true;
			m_isCanceled = false;
			m_isError = false;
			m_status = "Running...";
			notifyViews(thisObj);
			execThread.start();

			// The watcher waits on the worker thread and refreshes the views from the stream, file
			// and text arrays while the job runs.
			m_stopThread[0] = false;
			m_thread[0] = new ThreadUtils.ThreadWithContext() {

				@Override
				public void runWithContext() {

					MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream,
							viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText,
							afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2,
							addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr,
							executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText,
							logger, thisObj, m_stopThread, m_thread, tmpDir);
				}

			};

			m_procArr[0] = null;

			m_thread[0].start();

			try {
				// Anything thrown while waiting is swallowed; the outcome is judged only from
				// execError and m_isCanceled.
				execThread.join();
			} catch (Throwable tt) {
			}

			// An IO failure in the worker aborts before any output is read: temp resources are
			// released, status becomes ERROR and the same exception is rethrown.
			if (execError[0] != null) {
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				setStatus(Status.ERROR);
				throw execError[0];
			}

			m_thread[0] = null;
			m_procArr[0] = null;

			// A final view refresh after the worker ends, so views reflect the finished run before
			// output is read.
			MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
					addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS,
					addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
					viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);

			// Cancel path: readers and streams are closed, and files starting with the job name
			// plus the tracked temp files are deleted only when delete.temp is on, before throwing
			// "Canceled".
			if (m_isCanceled) {

				MAEFileUtils.clearReaders(allTempReaders);
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
						execISout, execISerr);


				if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
					logger.debug("checking to delete temporary files starting with '" + m_jobname + "'");
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);

					MAEFileUtils.clearFiles(allTempFiles);
				}


				beforeCanceledException();

				throw new Exception("Canceled");
			}

			// whether the data table spec of the single output table must be rebuilt:
			final boolean[] redoDataTableSpec = new boolean[1];

			// must be kept across loop iterations!
			final BufferedDataTable[] outputBT = new BufferedDataTable[1];

			final Vector[] dataColumnSpecCreators = new Vector[1];
			// 0 is data table index!

			for (int idx = 0; idx < 1; idx++) {
				dataColumnSpecCreators[idx] = new Vector();
			}

			DataColumnSpecCreator dcsc = null;
			int dcscPlace = -1;

			final HashSet<String> allProps = new HashSet();
			boolean propsFinished = false;

			// must do that here to preserve creation order:
			redoDataTableSpec[0] = true;
			// The CT column is created first and its index kept in dcscPlace so its properties can
			// be rewritten later. Log and JaguarOutput follow in that order, matching the order
			// cells are appended to each row below.
			dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
			dcscPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc);
			if (m_includeLog) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log",TextFileCell.TYPE));
			}
			if (m_includeJagOut) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("JaguarOutput",TextFileCell.TYPE));
			}

			final BufferedDataContainer[] dataContainers = new BufferedDataContainer[1];
			final DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[1][];

			// Builds the containers and column spec arrays from the creator lists; table 0 is the
			// only output.
			MAEFileUtils.populateDataContainers(dataContainers,allColumnSpecs,dataColumnSpecCreators,exec);

			int rowID = 0;
			int colID = 0;
			long outputStartTime = System.currentTimeMillis();
			logger.info("Preparing output");
			int outFileNumber = 1;
			// Each counter starts at 1 and advances once per loop pass, so pass n reads
			// <job>_n<suffix>.mae, <job>_n.log and <job>_n.out. The log and out counters advance
			// only when that column is included.
			String outFileNumberStr = String.format("%d", new Integer(outFileNumber));

			int logFileNumber = 1;
			String logFileNumberStr = String.format("%d", new Integer(logFileNumber));

			int jagOutFileNumber = 1;
			String jagOutFileNumberStr = String.format("%d", new Integer(jagOutFileNumber));

			boolean continueToNextRow = true;
			boolean anyOutput = false;
			rowID = 0;
			colID = 0;

			RowIterator keyRowIterator = null;

			// Keys are "Row" plus rowID; the while loop below skips any key already used, so every
			// key in the table is distinct.
			final HashSet<String> allRowKeys = new HashSet<String>();

			if (inData.length > 0) {
				keyRowIterator = inData[0].iterator();
			}
			// The command built above never contains --pka-atom, so the suffix is ".01", for
			// example jaguar_charges_42_1.01.mae.
			String outFileSuffix = cmdlines[0] != null && cmdlines[0].contains(" --pka-atom") ? "-out"
					: ".01";

			// Runs once more than there are input rows. With 2 rows, passes with rowID 0 and 1 add
			// rows, and the pass with rowID 2 stops the loop without adding its row. That last
			// pass still reaches the missing-file branch, which is where ct_fields gets written
			// when every real row succeeded. With 0 rows, the first pass stops and no row is
			// added.
			while (continueToNextRow) {
				hasErrorsForLine[0] = false;

				DataRow keyRow = null;
				if (keyRowIterator != null && keyRowIterator.hasNext()) {
					keyRow = keyRowIterator.next();
				}


				RowKey rk = null;
				rk = new RowKey("Row" + rowID);
				while (allRowKeys.contains(rk.toString())) {
					rowID++;
					rk = new RowKey("Row" + rowID);
				}
				allRowKeys.add(rk.toString());

				Vector allDataCells = new Vector();

				try {


					// Output for row n is looked for at tmpDir/<job>_<n><suffix>.mae.
					File outfile = new File(tmpDir, m_jobname + "_"
							+ outFileNumberStr + outFileSuffix+".mae");
					if (outfile.exists()) {
						StringBuffer outText = new StringBuffer();

						File outFileRef = null;
						BufferedReader outReader = null;

						outReader = new BufferedReader(new FileReader(outfile));
						allTempReaders.add(outReader);
						String outLine = null;
						while ((outLine = outReader.readLine()) != null) {
							outText.append(outLine + newline);
						}
						outReader.close();
						String outString = outText.toString();
						// Text with no Maestro content becomes a missing cell and marks the row as
						// having errors.
						if(!MAEFileUtils.hasAnyMaestro(outString)) {
							allDataCells.add(DataType.getMissingCell());
							hasErrorsForLine[0] = true;
						} else {
							int ctPlace = -1;
							// When the text contains s_m_m2io_version, everything up to the first
							// "}" after it is dropped, keeping only the structure blocks;
							// otherwise the whole text is used. In both cases the property names
							// found are added to allProps before the cell is created.
							if((ctPlace = outString.indexOf("s_m_m2io_version")) >= 0) {

								int ctEndPlace = -1;
								ctEndPlace = outString.indexOf("}", ctPlace);
								Object cellStr = outString.substring(ctEndPlace + 1).trim();
								MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(),allProps, m_exec, logger,tmpDir,allTempFiles);
								allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
							} else {
								Object cellStr = outText.toString();
								MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(),allProps, m_exec, logger,tmpDir,allTempFiles);
								allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
							}
						}
						// The counter advances whether or not the file existed, so numbering stays
						// aligned with the rows.
						outFileNumber ++;
						outFileNumberStr = String.format("%d", new Integer(outFileNumber));
					} else {

						allDataCells.add(DataType.getMissingCell());
						outFileNumber ++;
						outFileNumberStr = String.format("%d", new Integer(outFileNumber));
						hasErrorsForLine[0] = true;
						// We need this to create a structure with a defined type.
						if (propsFinished == false){
							Hashtable outProps = new Hashtable();

							try {
								String ctFieldsString = "";

								Iterator it = allProps.iterator();
								while(it.hasNext()) {
									ctFieldsString += ((String)it.next())+"\t";
								}
								ctFieldsString += "# atoms"+"\t";
								ctFieldsString += "# bonds"+"\t";

								outProps.put("ct_fields",ctFieldsString);
							} catch (Exception eee) {
								eee.printStackTrace();
							}
							dcsc = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(dcscPlace);
							DataColumnProperties dcp = dcsc.createSpec().getProperties();
							HashMap unchanged = new HashMap();
							dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
							redoDataTableSpec[0] = true;

							propsFinished = true;
						}

					}
				} catch (java.lang.ArrayIndexOutOfBoundsException arrEx) {
					continueToNextRow = false;
					// We need this to create a structure with a defined type.
					if (propsFinished == false){
						Hashtable outProps = new Hashtable();

						try {
							String ctFieldsString = "";

							Iterator it = allProps.iterator();
							while(it.hasNext()) {
								ctFieldsString += ((String)it.next())+"\t";
							}
							ctFieldsString += "# atoms"+"\t";
							ctFieldsString += "# bonds"+"\t";

							outProps.put("ct_fields",ctFieldsString);
						} catch (Exception eee) {
							eee.printStackTrace();
						}
						dcsc = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(dcscPlace);
						DataColumnProperties dcp = dcsc.createSpec().getProperties();
						HashMap unchanged = new HashMap();
						dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
						redoDataTableSpec[0] = true;

						propsFinished = true;
					}
				} catch (java.lang.OutOfMemoryError oom) {
					logger.error("OutOfMemoryError: message='"
							+ oom.getMessage() + "'");
					releaseTempResources(allTempReaders, allTempFiles, tmpDir);
					setStatus(Status.ERROR);
					beforeCanceledException();
					throw oom;
				} catch (java.lang.Exception ee) {
					logger.error("Exception: message='" + ee.getMessage()
							+ "'");
					releaseTempResources(allTempReaders, allTempFiles, tmpDir);
					setStatus(Status.ERROR);
					beforeCanceledException();
					throw ee;
				}

				// The log cell goes after the CT cell; a missing log becomes a missing cell and
				// marks the row as having errors.
				if(m_includeLog) {
					try {
						File logFile = new File(tmpDir, String.format("%s_%s%s", m_jobname, logFileNumberStr, ".log"));
						if (logFile.exists()) {
							allDataCells.add(MAEFileUtils.createTextFileInstance(logFile));
						} else {
							allDataCells.add(DataType.getMissingCell());
							hasErrorsForLine[0] = true;
						}
						logFileNumber ++;
						logFileNumberStr = String.format("%d", new Integer(logFileNumber));
					} catch (ArrayIndexOutOfBoundsException aibe) {
						continueToNextRow = false;

					} catch (java.lang.OutOfMemoryError oom) {
						logger.error("OutOfMemoryError: message='"
								+ oom.getMessage() + "'");
						releaseTempResources(allTempReaders, allTempFiles, tmpDir);
						setStatus(Status.ERROR);
						beforeCanceledException();
						throw oom;
					} catch (Exception ee) {
						logger.error("Exception: message='" + ee.getMessage()
								+ "'");
						releaseTempResources(allTempReaders, allTempFiles, tmpDir);
						setStatus(Status.ERROR);
						beforeCanceledException();
						throw ee;
					}
				}

				// The Jaguar .out cell comes last, matching the JaguarOutput column that was
				// created last.
				if(m_includeJagOut) {
					try {
						File outFile = new File(tmpDir, String.format("%s_%s%s", m_jobname, jagOutFileNumberStr, ".out"));
						if (outFile.exists()) {
							allDataCells.add(MAEFileUtils.createTextFileInstance(outFile));
						} else {
							allDataCells.add(DataType.getMissingCell());
							hasErrorsForLine[0] = true;
						}
						jagOutFileNumber ++;
						jagOutFileNumberStr = String.format("%d", new Integer(jagOutFileNumber));
					} catch (ArrayIndexOutOfBoundsException aibe) {
						continueToNextRow = false;

					} catch (java.lang.OutOfMemoryError oom) {
						logger.error("OutOfMemoryError: message='"
								+ oom.getMessage() + "'");
						releaseTempResources(allTempReaders, allTempFiles, tmpDir);
						setStatus(Status.ERROR);
						beforeCanceledException();
						throw oom;
					} catch (Exception ee) {
						logger.error("Exception: message='" + ee.getMessage()
								+ "'");
						releaseTempResources(allTempReaders, allTempFiles, tmpDir);
						setStatus(Status.ERROR);
						beforeCanceledException();
						throw ee;
					}
				}

				// Stops once rowID has reached the input row count; the cells gathered in this
				// pass are then dropped instead of added.
				if(rowID >= inData[0].size()) {
					continueToNextRow = false;
				}

				// Cancellation is checked once per output row, after that row's cells have been
				// read.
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
					notifyViews(thisObj);
					releaseTempResources(allTempReaders, allTempFiles, tmpDir);
					beforeCanceledException();
					throw new Exception("Canceled");
				}

				// Cells are copied in the order they were appended, so cell positions match the
				// column order built earlier.
				if (continueToNextRow) {
					anyOutput = true;
					DataCell[] dc = new DataCell[allDataCells.size()];

					int kk = 0;
					Enumeration en = allDataCells.elements();
					while (en.hasMoreElements()) {
						dc[kk] = (DataCell) en.nextElement();
						kk++;
					}

					DataRow row = new DefaultRow(rk, dc);

					dataContainers[0].addRowToTable(row);

					rowID++;
					// A row counts toward hasErrors if any of its cells was missing; the final
					// warning depends only on hasErrors.
					if (hasErrorsForLine[0]) {
						hasErrors[0] = true;
					}
					if (hasAllErrors[0] && !hasErrorsForLine[0]) {
						hasAllErrors[0] = false;
					}

				}
			}



			// No row was added, for example because the input had no rows: error flags are set,
			// the watcher thread is joined, view texts are logged and temp resources released
			// before failing.
			if (!anyOutput) {
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				if (m_thread[0] != null && m_thread[0].isAlive()) {
					m_thread[0].join();
				}
				notifyViews(thisObj);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				throw new Exception("Output files not found.");
			}

			logger.info("Finished preparing output: time "
					+ ((System.currentTimeMillis() - outputStartTime) / (1000.0))
					+ " seconds");
			// Builds the returned table from the filled container; redoDataTableSpec is always
			// true here, so the spec comes from the creators, including any rewritten ct_fields.
			MAEFileUtils.populateOutputDataTables(outputBT,dataContainers,redoDataTableSpec,allColumnSpecs,dataColumnSpecCreators,exec);

			// all done, clear the temporary things and return the outTables!
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,m_jobname,tmpDir);

				MAEFileUtils.clearFiles(allTempFiles);
			}

			// Stored so saveSettingsTo persists it and a later load can show the warning again.
			m_hasErrors = hasErrors[0];

			if (m_hasErrors) {
				setWarningMessage("Results of last execution has error(s)");
			}

			exec.setProgress(1.0, "Finished");
			m_isRunning = false;
			m_status = "Finished";
			m_isComplete = true;
			notifyViews(thisObj);

			// Cleared so the stop-thread helper no longer refers to this finished run's context.
			m_exec = null;
			m_endOfExecutionTime = System.currentTimeMillis();
			return outputBT;
		} catch (Exception e) {
			throw e;

		}
	}

	/**
	 * Shared cleanup for the error paths: clears tracked readers and all view and executable
	 * streams. It deletes files starting with m_jobname and the tracked temp files only when
	 * delete.temp is on.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
	}

	protected void reset() {
	}

	/**
	 * Clears a configured column that the new input lacks, then falls back to the first
	 * Maestro-compatible column. Any remaining problem becomes an InvalidSettingsException. The
	 * predicted spec has the same columns execute builds.
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		Vector invalidSettingsStrings = new Vector();
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

		// Example: a saved column name absent from the new input is cleared here, so the loop
		// below picks the first Maestro-compatible column instead.
		if (inSpecs != null && inSpecs[0] != null && m_columnName != null
				&& inSpecs[0].getColumnSpec(m_columnName) == null) {
			m_columnName = null;
		}

		// Guess input based on type of data.
		if ((m_columnName == null) || (m_columnName.trim().length() == 0)) {
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				if (dt.isCompatible(MaestroValue.class)) {
					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}

		}

		// Still no usable Maestro column after auto-detection adds the one possible problem
		// message.
		if ((m_columnName == null) || (m_columnName.trim().length() == 0)
				|| inSpecs == null || inSpecs[0] == null
				|| inSpecs[0].getColumnSpec(m_columnName) == null
				|| !inSpecs[0].getColumnSpec(m_columnName).getType()
				.isCompatible(MaestroValue.class)) {
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");

		}

		final Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}

		DataColumnSpecCreator dcsc = null;
		if (inSpecs.length == 0) {
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
			if (m_includeLog) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log",TextFileCell.TYPE));
			}
			if (m_includeJagOut) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("JaguarOutput",TextFileCell.TYPE));
			}
		} else {
			int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
			dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
			dataColumnSpecCreators[0].add(dcsc);

			Hashtable tableProps = new Hashtable();
			String oldProps = "";
			// ct_fields is copied from the input column so downstream nodes see a property list
			// before execution; execute may overwrite it with the names it actually finds.
			if (oldColIdx >= 0) {
				oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
			}
			if (oldProps != null) {
				tableProps.put("ct_fields", oldProps);
			}
			DataColumnProperties tableDcp = new DataColumnProperties(tableProps);
			dcsc.setProperties(tableDcp);

			if (m_includeLog) {
				dcsc = new DataColumnSpecCreator("Log", TextFileCell.TYPE);
				dataColumnSpecCreators[0].add(dcsc);
			}

			if (m_includeJagOut) {
				dcsc = new DataColumnSpecCreator("JaguarOutput", TextFileCell.TYPE);
				dataColumnSpecCreators[0].add(dcsc);
			}
		}

		// Messages are joined with " and ", so messages A and B become "A and B"; a single message
		// is used as is.
		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			Enumeration en = invalidSettingsStrings.elements();
			while (en.hasMoreElements()) {
				String invalidSetting = (String) en.nextElement();
				if (en.hasMoreElements()) {
					invString += invalidSetting + " and ";
				} else {
					invString += invalidSetting;
				}
			}
			throw new InvalidSettingsException(invString);
		}

		final DataTableSpec[] dts = new DataTableSpec[1];

		// The creator list always holds at least the CT creator, so dts[0] is always built.
		for (int i = 0; i < 1; i++) {
			if (dataColumnSpecCreators[i].size() > 0) {

				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
				int j = 0;
				Enumeration en = dataColumnSpecCreators[i].elements();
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
	 * Besides the CFG_ keys, the host name is stored under "hostname" and the plugin's
	 * Bundle-Version header under "draralin_plugin_version", which loading only compares and logs.
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addBoolean(CFG_HAS_ERRORS, m_hasErrors);
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);
		settings.addBoolean(CFG_INCLUDE_JAG_OUT, m_includeJagOut);

		settings.addString(CFG_THEORY, m_theory);
		settings.addString(CFG_BASISSET, m_setbasis);
		settings.addString(CFG_SOLVENT_MODEL, m_solventModel);
		settings.addString(CFG_SOLVENT, m_solvent);
		settings.addString(CFG_MOL_CHARGE, m_molCharge);
		settings.addString(CFG_SPIN_MULT, m_spinMult);
		settings.addString(CFG_CONSTRAINTS, m_constraints);
		settings.addString(CFG_JOB_NAME, m_jobname);

		settings.addString("hostname", m_hostname);

		settings.addInt(CFG_NUM_PROCS, m_numProcs);

		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

	}

	/**
	 * The version comparison only logs. has_errors, column_name and num_procs may be absent and
	 * then keep their current values, while the other CFG_ keys and hostname are required. Status
	 * keys are read in order, so a missing one leaves the earlier ones already applied and the
	 * later ones unchanged.
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ee) {

		}
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if(null == loadedVersionString || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else if(!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception eee) {

		}

		try {
			m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
		} catch (InvalidSettingsException e) {

			// m_hasErrors will default to what it was set to at variable
			// declaration
		}
		try {
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception eee) {
			// m_columnName will default to what it was set to at variable
			// declaration
		}
		// These keys are required: a missing one throws InvalidSettingsException and stops the
		// load.
		m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
		m_includeJagOut = settings.getBoolean(CFG_INCLUDE_JAG_OUT);

		m_theory = settings.getString(CFG_THEORY);
		m_setbasis = settings.getString(CFG_BASISSET);
		m_solventModel = settings.getString(CFG_SOLVENT_MODEL);
		m_solvent = settings.getString(CFG_SOLVENT);
		m_molCharge = settings.getString(CFG_MOL_CHARGE);
		m_spinMult = settings.getString(CFG_SPIN_MULT);
		m_constraints = settings.getString(CFG_CONSTRAINTS);
		m_jobname = settings.getString(CFG_JOB_NAME);

		m_hostname = settings.getString("hostname");

		// Settings without num_procs keep the current value, which is 1 by default.
		try {
			m_numProcs = settings.getInt(CFG_NUM_PROCS);
		} catch (final InvalidSettingsException ice) {
			// ignore...
		}

		try {
			int numViewsKnown = 0;
			numViewsKnown = 0;
			while (numViewsKnown < 0) {
				viewText[numViewsKnown] = settings.getString("view_"
						+ numViewsKnown);
				beforeViewText[numViewsKnown] = settings
						.getString("bview_" + numViewsKnown);
				afterViewText[numViewsKnown] = settings.getString("aview_"
						+ numViewsKnown);
				viewTextIsHTML[numViewsKnown] = settings.getBoolean("hview_"
						+ numViewsKnown);
				numViewsKnown++;
			}

			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");
		} catch (InvalidSettingsException ine) {

		}
		// Restores the warning for a node whose saved settings record errors from its last
		// execution.
		if (m_hasErrors) {
			setWarningMessage("Results of last execution has error(s)");
		}

	}

	/**
	 * Performs the same reads as loading without assigning any field, so only the required keys
	 * can fail validation; num_procs and the status keys are not checked here.
	 */
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ee) {

		}
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if(null == loadedVersionString || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else if(!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception eee) {

		}

		try {
			settings.getBoolean(CFG_HAS_ERRORS);
		} catch (InvalidSettingsException e) {

			// m_hasErrors will default to what it was set to at variable
			// declaration
		}
		try {
			settings.getString(CFG_COLUMN_NAME);
		} catch (Exception eee) {
			// m_columnName will default to what it was set to at variable
			// declaration
		}

		settings.getBoolean(CFG_INCLUDE_LOG);
		settings.getBoolean(CFG_INCLUDE_JAG_OUT);

		settings.getString(CFG_THEORY);
		settings.getString(CFG_BASISSET);
		settings.getString(CFG_SOLVENT_MODEL);
		settings.getString(CFG_SOLVENT);
		settings.getString(CFG_MOL_CHARGE);
		settings.getString(CFG_SPIN_MULT);
		settings.getString(CFG_CONSTRAINTS);
		settings.getString(CFG_JOB_NAME);

		settings.getString("hostname");

	}

	/**
	 * Reads the status flags from internalData.xml if it exists; without the file the current
	 * flags stay. A missing key becomes an IOException that carries the settings exception as its
	 * cause.
	 */
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		try {

			File f = new File(nodeInternDir, "internalData.xml");
			if (f.exists()) {

				FileInputStream fis = new FileInputStream(f);

				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();

				int numViewsKnown = 0;
				{
					m_status = config.getString("status_setting");
					m_isRunning = config.getBoolean("isrunning_setting");
					m_isCanceled = config.getBoolean("iscanceled_setting");
					m_isComplete = config.getBoolean("iscomplete_setting");
					m_isError = config.getBoolean("iserror_setting");
				}
				while (numViewsKnown < 0) {
					Config subConfig = config.getConfig("view_" + numViewsKnown);
					viewText[numViewsKnown] = subConfig.getString("view");
					beforeViewText[numViewsKnown] = subConfig.getString("bview");
					afterViewText[numViewsKnown] = subConfig.getString("aview");
					viewTextIsHTML[numViewsKnown] = subConfig.getBoolean("hview");
					numViewsKnown++;
				}

			}
		} catch (InvalidSettingsException ice) {
			IOException ioe = new IOException(ice.getMessage());
			ioe.initCause(ice);
			throw ioe;
		}

	}

	/**
	 * Writes the status string and the four run flags into a config named JaguarCharges_internal,
	 * saved as internalData.xml, which loadInternals reads back.
	 */
	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		Config config = new NodeSettings("JaguarCharges_internal");
		{
			config.addString("status_setting", m_status);
			config.addBoolean("isrunning_setting", m_isRunning);
			config.addBoolean("iscanceled_setting", m_isCanceled);
			config.addBoolean("iscomplete_setting", m_isComplete);
			config.addBoolean("iserror_setting", m_isError);
		}
		int numViewsKnown = 0;
		while (numViewsKnown < 0) {
			Config subConfig = config.addConfig("view_" + numViewsKnown);
			if (viewText[numViewsKnown] != null) {
				// Form-feed characters are removed from the stored view text, and the cleaned text
				// is also written back into viewText.
				viewText[numViewsKnown] = viewText[numViewsKnown].replaceAll(String.valueOf('\f'),"");
				subConfig.addString("view", viewText[numViewsKnown]);
			} else {
				subConfig.addString("view", "");
			}
			subConfig.addBoolean("hview",
					viewTextIsHTML[numViewsKnown]);
			if (beforeViewText[numViewsKnown] != null) {
				subConfig.addString("bview", beforeViewText[numViewsKnown]);
			} else {
				subConfig.addString("bview", "");
			}
			if (afterViewText[numViewsKnown] != null) {
				subConfig.addString("aview", afterViewText[numViewsKnown]);
			} else {
				subConfig.addString("aview", "");
			}
			numViewsKnown++;
		}

		Config settings = config;

		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);

	}

}
