/*
 * Runs an external volume-calculation program on two input tables as a KNIME node with two inports
 * and one outport. execute writes the chosen column of each table to a temporary .mae file in the
 * configured temp directory and builds a command line with -mae1, -mae2, optional flags and an
 * -out CSV name. It runs that command on a worker thread while a second thread updates the views
 * through MAEFileUtils, then turns the CSV into output rows, one per row of the first table. Most
 * per-view and per-process state sits in one-element arrays. These are passed by reference to
 * MAEFileUtils, so clearProc, reloadProc, the update thread and execute all see the same values.
 * Node settings use the CFG keys, and view text plus status flags persist in internalData.xml
 * through saveInternals and loadInternals.
 */
package com.draralin.knime.node.phasevolcalc;

import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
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
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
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
 * This is the model implementation of PhaseVolCalc.
 * 
 */
public class PhaseVolCalcNodeModel extends SchroNodeModel {

	/**
	 * Self reference set at the end of the constructor; the anonymous threads and MAEFileUtils
	 * helpers in execute and configure use it to reach this model and its column names.
	 */
	PhaseVolCalcNodeModel thisObj = null;

	static String nodeName = "PhaseVolCalc";

	/**
	 * Formats the current time as hours:minutes:seconds then month.day.year, e.g. 14:05:09
	 * 03.21.2020; if building or applying that pattern throws, it falls back to the locale's
	 * short-date, long-time format. Used only to stamp the "Running cmdline" log line.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");

			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return (DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(Calendar.getInstance().getTime()));
		}

	}

	/**
	 * One slot per process. The worker thread stores the started Process in procs[0], which
	 * clearProc, reloadProc and the view helpers receive, so they can reach it while it runs.
	 */
	Process[] procs = new Process[1];
	/**
	 * Flags choosing how execute wraps the command on Windows, tested in the order winrun,
	 * nothing, sh; with all of them false the command goes through run.bat.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	/**
	 * Set true in the constructor and handed to reloadProc and the view helpers, which read it
	 * from the shared array.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	/**
	 * Per-view stream descriptors. execute sets viewIsStream[0], viewStream[0] and
	 * viewStreamFromExec[0] just before starting the threads. The addToView* arrays have length
	 * zero, so every loop over them in this class runs no iterations.
	 */
	int [] viewStreamFromExec = new int [1];
	int [] addToViewStreamFromExec = new int [0];
	int [] viewStream = new int [1];
	int [] addToViewStream = new int [0];
	int [] addToViewStreamViewNumber = new int [0];
	boolean [] viewIsStream = new boolean [1];
	boolean [] addToViewIsStream = new boolean [0];
	File [] viewFiles = new File [1];
	File [] addToViewFiles = new File [0];

	// clearProc function
	public void clearProc(int procNum) {
		// Hands all view arrays and the process streams to MAEFileUtils.clearProc, and notifies
		// views only when that call returns true.
		if (MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream,
				viewText,
				addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,execISout, execISerr,logger,procNum)) {
			notifyViews(this);
		}
	}

	// reloadProc function
	public void reloadProc(int procNum) {
		// Delegates to MAEFileUtils.reloadProc with the same shared arrays plus procs; unlike
		// clearProc it does not notify the views itself.
		MAEFileUtils.reloadProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,
				addToViewStream, addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,viewIsStream,addToViewIsStream,
				beforeViewText,afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}

	/**
	 * Allowed type names for each inport, passed to validateSpecs in configure when the column for
	 * that port is checked.
	 */
	public final static String[] m_allowedInputTypes_1 = {"Maestro"};
	public final static String[] m_allowedInputTypes_2 = {"Maestro"};

	/**
	 * m_columnName1 and m_columnName2 are the user-selected columns per inport. The m_fn_ fields
	 * get the file names of the temporary .mae files written in execute. Those names then feed the
	 * command line, the output file name and the prefix used for temp-file cleanup.
	 */
	static String CFG_COLUMN_NAME_1 = "column_name_1";
	String m_columnName1;
	String m_fn_columnName1;
	static String CFG_COLUMN_NAME_2 = "column_name_2";
	String m_columnName2;
	String m_fn_columnName2;
	static String CFG_INCLUDE_INPUT = "include_input";
	boolean m_includeInput; 
	/**
	 * Kept as a string; the constructor's default "" + 1.0 makes it "1.0".
	 */
	static String CFG_GRID_SPACING = "grid_spacing";
	public String m_gridSpacing;
	/**
	 * When true, execute appends -atomTypeVol; the volume-scores flag below appends -scores. Note
	 * that its key string is "compute_volume_scores".
	 */
	static String CFG_COMPUTE_OVERLAPPING_VOLUMES = "compute_overlapping_volumes";
	boolean m_computeOverlappingVolumes; 
	static String CFG_COMPUTE_VOLUME_SCORE = "compute_volume_scores";
	boolean m_computeVolumeScores; 
	// the logger instance
	public static NodeLogger logger = NodeLogger
			.getLogger(PhaseVolCalcNodeModel.class);

	/**
	 * Per-view text and flags, one entry for the single view. beforeViewText and afterViewText go
	 * to the view helpers. viewShouldLogOnError decides whether view text is logged when execute
	 * fails.
	 */
	public boolean [] viewShouldLogOnError;
	public boolean [] viewTextIsHTML;
	public String [] beforeViewText;
	public String [] viewText;
	public String [] afterViewText;
	/**
	 * Zero until an execute call reaches its normal end, where it records
	 * System.currentTimeMillis().
	 */
	public long m_endOfExecutionTime;

	/**
	 * Per-view file streams and the process stdout and stderr streams. They are filled through the
	 * helpers and closed with closeAllViewInputStreams on the cancel path and the normal exit
	 * path.
	 */
	public InputStream [] viewFilesIS;
	public InputStream [] viewFilesIS2;
	public InputStream [] addToViewFilesIS;
	public InputStream [] addToViewFilesIS2;
	public InputStream [] execISout;
	public InputStream [] execISerr;
	/**
	 * m_thread[0] holds the view-update thread only while execute runs and is reset to null after
	 * it is joined. m_procArr[0] is nulled before and after the threads run; the worker puts the
	 * finished process there after waitFor.
	 */
	Thread[] m_thread;
	public Process[] m_procArr;

	/**
	 * Constructor for the node model.
	 */
	protected PhaseVolCalcNodeModel() {
		// Two input ports and one output port.
		super(2, 1);
		executableHasViewThatReadsFromStream[0] = true;
		// Re-creates arrays already built by the field initializers; all stay length one to match
		// the single view.
		viewStreamFromExec = new int[1];
		viewIsStream = new boolean[1];
		viewFiles = new File[1];
		// initialize private members to defaults
		m_columnName1 = "";
		m_fn_columnName1 = "";
		m_columnName2 = "";
		m_fn_columnName2 = "";
		m_includeInput = true;
		m_gridSpacing = ""	+1.0;
		m_computeOverlappingVolumes = false;
		m_computeVolumeScores = false;
		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		m_endOfExecutionTime = 0;
		// Bound of one matches the single view, so only index 0 is reset.
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = viewTextIsHTML[i] = false;
		}

		// Stream arrays sized like the view arrays: one per view, zero for add-to-view entries.
		viewFilesIS = new InputStream[1];
		viewFilesIS2 = new InputStream[1];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];
		execISout = new InputStream[1];
		execISerr = new InputStream[1];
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
	protected BufferedDataTable[] execute(
			final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// One map per input table, chosen by the inport index (0 or 1) when that table is written to
		// its file.
		HashMap<String,Integer> [] smilesColToMolCol = new HashMap[2]; for(int i = 0; i < 2; i++) {smilesColToMolCol[i] = new HashMap<String,Integer>();}
		String newline = MAEFileUtils.newline;

		// Clear list of past jobs
		allJobIdsToWaitFor.removeAllElements();

		// This set keeps the list of temporary files that will be removed at
		// the end of the execution if the corresponding preference exists.
		Vector<File> allTempFiles = new Vector<File>();
		// Readers opened on the output are kept here so clearReaders can close them on the cancel,
		// no-output and normal exits.
		Vector<Reader> allTempReaders = new Vector<Reader>();

		// Check license
		if (DraralinUIPlugin.getHasLicense() == false) {
			throw new Exception("License is not correctly set");
		}

		// get the temporary directory where temporary files will be saved
		String tmpDirPath = DraralinUIPlugin.getDefault()
				.getPreferenceStore().getString(
						"temp.dir");
		File tmpDirFile = new File(tmpDirPath);
		// The temp directory must already exist. Input files, Windows shell scripts and the output
		// CSV are all created there, and the process runs with it as its working directory.
		if (!(tmpDirFile.exists() && tmpDirFile.isDirectory())) {
			throw new Exception(
					"Temporary Directory '"
					+ tmpDirPath
					+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		// Clears the view text from any previous run before the new run fills it.
		for(int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
		}

		// get the DRARALIN path
		String draralinVarRaw = MAEFileUtils.getenv("DRARALIN");
		// With the installation root unset, the status flags are set to the error state and views
		// notified before throwing, so the view shows "Error" rather than a stale state.
		if (draralinVarRaw == null) {
			FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw e; 
		}
		// A trailing separator lets "utilities" be appended directly below.
		String draralinVar = draralinVarRaw + MAEFileUtils.separator;

		// get the temporary directory where temporary files will be saved
		String tmpDirStr = tmpDirPath;
		File tmpDir = tmpDirFile;
		m_exec = exec;
		String [] cmdlines = new String[1];
		boolean [] hasErrors = new boolean[1];
		boolean [] hasAllErrors = new boolean[1];
		boolean [] hasErrorsForLine = new boolean[1];
		// Per-view error tracking over CSV lines. hasAllErrors starts true and turns false at the
		// first row added without errors; hasErrors turns true at the first row added with errors.
		for (int ViewNum = 0; ViewNum < 1; ViewNum++) {
			hasErrors[ViewNum] = false;
			hasAllErrors[ViewNum] = true;
			hasErrorsForLine[ViewNum] = false;
		}
		for (int ViewNum = 0; ViewNum < 1; ViewNum++) {
			procs[ViewNum] = null;
		}

		for (int ViewNum = 0; ViewNum < 1; ViewNum++) {
			for (int addAfterNum = 0; addAfterNum < 0; addAfterNum++) {
				addToViewStreamFromExec[addAfterNum] = 0;
				addToViewStream[addAfterNum] = 0;
				addToViewStreamViewNumber[addAfterNum] = 0;
				addToViewFiles[addAfterNum] = null;
				addToViewIsStream[addAfterNum] = false;
			}
		}
		for (int ViewNum = 0; ViewNum < 1; ViewNum++) {
			viewStreamFromExec[ViewNum] = 0;
			viewStream[ViewNum] = 0;
			viewIsStream[ViewNum] = false;
			viewFiles[ViewNum] = null;
		}

		// Base command, e.g. with the root at /opt/x on a Unix host this gives
		// "/opt/x/utilities/phase_volCalc  "; the options are appended below.
		cmdlines[0] = draralinVar + "utilities" + MAEFileUtils.separator + "phase_volCalc " + " ";

		int columnIndex;
		int columnName1ColumnIndex = -1;
		// findColumnIndex returns -1 when the configured name is absent from the spec, so the next
		// line falls back to the first column.
		columnIndex = inData[0].getDataTableSpec()
				.findColumnIndex(thisObj.m_columnName1);
		if (columnIndex < 0) columnIndex = 0;
		columnName1ColumnIndex = columnIndex;

		{
			File tempFile = null;
			{
				// Create temporary file for input data table
				tempFile = File.createTempFile("PhaseVolCalc"
						+ "_in_", ".mae", tmpDir);

				// Delete temporary file upon exit of program
				tempFile.deleteOnExit();

				// Remember temporary file to be deleted if user wants to
				allTempFiles.add(tempFile);
			}

			// Only the bare file name goes on the command line, which works because the process
			// runs with tmpDir as its working directory.
			m_fn_columnName1 = (tempFile == null) ? "" : tempFile
					.getName();

			long prevTime = System.currentTimeMillis();

			int inport = 0;

			HashMap<String, String> keyToTitle = null;
			logger.info("Preparing input file '" + tempFile.getAbsolutePath()
					+ "'");

			// Writes the chosen column of the first table. smilesColToMolCol[0] is the map for
			// inport 0, and the configured column name is passed along with the resolved index.
			MAEFileUtils.writeTypeToFileFromColumn(tempFile,
					inData[0], columnIndex, keyToTitle, false, m_exec, smilesColToMolCol[inport], m_columnName1);

			logger.info("Finished preparing file time "
					+ (System.currentTimeMillis() - prevTime) / 1000.0
					+ " seconds");
		}

		// Same resolution and fallback to column 0 for the second table.
		columnIndex = inData[1].getDataTableSpec()
				.findColumnIndex(thisObj.m_columnName2);
		if (columnIndex < 0) columnIndex = 0;
		int columnName2ColumnIndex = columnIndex;

		{
			File tempFile = null;
			{
				// Create temporary file for input data table
				tempFile = File.createTempFile("PhaseVolCalc"
						+ "_in_", ".mae", tmpDir);

				// Delete temporary file upon exit of program
				tempFile.deleteOnExit();

				// Remember temporary file to be deleted if user wants to
				allTempFiles.add(tempFile);
			}

			// Stored in m_fn_columnName2 for the -mae2 option and for the second cleanup prefix.
			m_fn_columnName2 = (tempFile == null) ? "" : tempFile
					.getName();

			long prevTime = System.currentTimeMillis();

			int inport = 1;

			HashMap<String, String> keyToTitle = null;
			logger.info("Preparing input file '" + tempFile.getAbsolutePath()
					+ "'");

			// Writes the second table's column with the inport 1 map.
			MAEFileUtils.writeTypeToFileFromColumn(tempFile,
					inData[1], columnIndex, keyToTitle, false, m_exec, smilesColToMolCol[inport], m_columnName2);

			logger.info("Finished preparing file time "
					+ (System.currentTimeMillis() - prevTime) / 1000.0
					+ " seconds");
		}

		// Assign options
		cmdlines[0] = cmdlines[0] + " -mae1 " + m_fn_columnName1;
		cmdlines[0] = cmdlines[0] + " -mae2 " + m_fn_columnName2;
		if (m_computeOverlappingVolumes) {
			cmdlines[0] = cmdlines[0] + " -atomTypeVol";
		}
		else {
			cmdlines[0] = cmdlines[0] + " ";
		}

		if (m_computeVolumeScores) {
			cmdlines[0] = cmdlines[0] + " -scores";
		}
		else {
			cmdlines[0] = cmdlines[0] + " ";
		}
		// The output name is built from the first input file name with substringUntilLast and
		// "-out.csv". The identical expression later locates the output file, so these two must
		// stay in step.
		cmdlines[0] = cmdlines[0] + " -out " + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "-out.csv";

		final BufferedDataTable[] finData = inData;
		// The worker thread cannot throw into execute, so it parks its IOException or
		// InterruptedException here for execute to rethrow after joining.
		final Throwable[] execFailure = new Throwable[1];

		// Worker thread: wraps the command for the platform, starts it in tmpDir and blocks until
		// it exits.
		final Thread execThread = new Thread(){
			public void run(){
				try {
					Process proc = null;
					int m_rowNumber = 1;
					long prevTime = System.currentTimeMillis();
					logger.info(getDateString() + ": Running cmdline[0]='="
							+ cmdlines[0] + "'");

					// A single-element array with the whole command line; off Windows it reaches
					// MAEFileUtils.exec unchanged.
					String[] execArgs = new String[] { cmdlines[0] };
					if (MAEFileUtils.isWindows) {
						if (useWinRun[0]) {
							// Drops everything up to and including the first "run ", e.g. "a run b
							// c" becomes "b c". It then prefixes the single-quoted winrun.bat path
							// from the scripts directory variable, after copying both helper
							// scripts there if absent.
							if (execArgs[execArgs.length - 1]
									.indexOf("run ") >= 0) {
								execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1]
										.substring(execArgs[execArgs.length - 1]
												.indexOf("run ") + 4);
							}

							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat",logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js",logger);
							execArgs = new String[] { "'"
									+ MAEFileUtils
											.getenv("DRARALIN_KNIME_SCRIPTS")
									+ MAEFileUtils.separator
									+ "winrun.bat"
									+ "' "
									+ execArgs[execArgs.length - 1] };
						}
						else if (useWinNothing[0]) {
							// The command is passed on unchanged.
							execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1];
							execArgs = new String[] {execArgs[execArgs.length - 1]};
						}
						else if (useWinSh[0]) {
							// Writes the converted command into a temporary .sh file in tmpDir,
							// registered for cleanup, and runs it as sh "<absolute path>".
							File inFile = File
									.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
							allTempFiles.add(inFile);
							FileWriter fw = new FileWriter(
									inFile);

							fw.write(MAEFileUtils
									.convertFileName(execArgs[execArgs.length - 1]));
							fw.close();

							execArgs[execArgs.length - 1] = "sh \""
									+ inFile.getAbsolutePath()
									+ "\"";
						}
						else {
							// Default Windows path: the command goes through convertFileName and
							// is prefixed with the single-quoted run.bat path from the scripts
							// directory, after ensuring run.bat exists there.
							execArgs[execArgs.length - 1] = MAEFileUtils
									.convertFileName(execArgs[execArgs.length - 1]);
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",logger);
							execArgs = new String[] { "'"
									+ MAEFileUtils
											.getenv("DRARALIN_KNIME_SCRIPTS")
									+ MAEFileUtils.separator
									+ "run.bat"
									+ "' "
									+ execArgs[execArgs.length - 1] };
						}

						logger.info("WINDOWS: '"
								+ execArgs[execArgs.length - 1]  + "'");
					} // if (isWindows) {

					// Every branch above leaves a one-element array, so the MAEFileUtils.exec call
					// is the one taken; Runtime.exec with an array applies only to longer arrays.
					if (execArgs.length == 1)
						proc = MAEFileUtils
								.exec(execArgs[0], null, tmpDir);
					else
						proc = Runtime.getRuntime().exec(
								execArgs, null, tmpDir);
					// Published before waitFor so clearProc, reloadProc and the update helper can
					// reach the running process.
					procs[0] = proc;
					proc.waitFor();

					// A cancel during the run skips the timing log and leaves m_procArr[0] unset.
					if (m_isCanceled) return;
					logger.info("Completed time " 
							+ (System.currentTimeMillis() - prevTime)
							/ 1000.0 + " seconds");
					{
						m_procArr[0] = proc;
					}

				} catch (IOException e) {
					// The exception is printed and recorded, and run then ends normally so the
					// joins in execute still complete.
					e.printStackTrace();
					execFailure[0] = e;
				} catch (InterruptedException e) {
					e.printStackTrace();
					execFailure[0] = e;
				}
			}

		};
		// The single view is fed from a stream; these values are read by the update helper and the
		// later checkAndUpdateViews call.
		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;
		for( int i = 0; i < 1; i++ ) {
			viewText[i] = "";
		}
		for( int i = 0; i < 1; i++ ) {
			viewFilesIS[i] = null;
			viewFilesIS2[i] = null;
		}
		for( int i = 0; i < 0; i++ ) {
			addToViewFilesIS[i] = null;
			addToViewFilesIS2[i] = null;
		}
		// Views are switched to "Running..." before the threads start, so they see the run state
		// from the beginning.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);
		execThread.start();
		// Superclass stop flag, cleared before the update thread starts so it does not exit at
		// once.
		m_stopThread[0] = false;
		// View-update thread; it gets every shared array, the worker thread and m_thread itself,
		// and runs until the helper returns.
		m_thread[0] = new Thread() {
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML,viewStreamFromExec, beforeViewText, afterViewText, procs,addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr,executableHasViewThatReadsFromStream,viewFiles,addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);
			}
		};
		{
			m_procArr[0] = null;
		}
		// Order: start the update thread, wait for the worker (any Throwable from that join is
		// ignored), then wait for the update thread. The null check guards the join because
		// m_thread is shared with the helper.
		m_thread[0].start();
		try {
			execThread.join();
		} catch (Throwable e) {
		} 
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;
		{
			m_procArr[0] = null;
		}

		// Final view refresh after both threads have finished, so the views hold the process's
		// complete output.
		MAEFileUtils.checkAndUpdateViews(thisObj,logger,viewFilesIS,viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles,executableHasViewThatReadsFromStream,execISout,execISerr,procs);
		// Check If Canceled
		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			// Close all input streams
			MAEFileUtils.closeAllViewInputStreams(
					viewFilesIS,
					viewFilesIS2,
					addToViewFilesIS,
					addToViewFilesIS2,
					execISout,
					execISerr
					);
			// Delete all temporary file
			if (DraralinUIPlugin.getDefault()
					.getPreferenceStore().getBoolean(
							"delete.temp")) {
				logger.debug("checking to delete temporary files starting with '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						MAEFileUtils.substringUntilLast(m_fn_columnName1, ".")
						, tmpDir);
				logger.debug("checking to delete temporary files starting with '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName2, ".") + "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						MAEFileUtils.substringUntilLast(m_fn_columnName2, ".")
						, tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}

			beforeCanceledException();
			throw new Exception("Canceled");
		}

		// The worker's failure is rethrown with the command line in the message and the original
		// exception as cause.
		if (execFailure[0] != null) {
			setStatus(Status.ERROR);
			throw new Exception("Running '" + cmdlines[0] + "' failed: " + execFailure[0].getMessage(), execFailure[0]);
		}

		// Vector of columns specs and creators
		boolean [] redoDataTableSpec = new boolean[1];
		BufferedDataTable[] outputBT = new BufferedDataTable[1];
		Vector[] dataColumnSpecCreators = new Vector[1];

		for(int ii = 0; ii < 1; ii++) {
			dataColumnSpecCreators[ii] = new Vector();
		}

		DataColumnSpecCreator dcsc = null;

		// Each column of the first table is copied with an "_input" suffix, e.g. columns A and B
		// become A_input and B_input.
		if (m_includeInput) {
			for (int i = 0; i < inData[0].getDataTableSpec().getNumColumns(); i++) {
				String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(i).getName();

				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(i)));
				dcsc.setName(oldColumnName + "_input");
			}
		}

		// one result column per row of the second input table
		for (int i = 0; i < (inData[1].getRowCount()); i++) {
			dataColumnSpecCreators[0].add(new 
					DataColumnSpecCreator("col_"+(i+1), DataType.getType(DoubleCell.class)));
		}

		BufferedDataContainer [] bdc = new BufferedDataContainer[1];

		DataColumnSpec[] [] allColumnSpecs  = new DataColumnSpec[1][];
		// Builds bdc[0] and allColumnSpecs[0] from the creators; the CSV filler below uses that
		// spec array to type the cells.
		MAEFileUtils.populateDataContainers(bdc,allColumnSpecs, dataColumnSpecCreators,exec);

		// Process output file
		// Open output files
		int rowID = 0;
		int colID = 0;

		long prevTimeOutput = System.currentTimeMillis();
		logger.info("Preparing output");

		// Supplies the cells of each first-table row; keyRowIterator further down is a separate
		// pass over the same table that supplies row keys.
		RowIterator inRowIterator = inData[0].iterator();

		BufferedReader reader = null;
		ByteCountingStream countingStream = null;
		// If the output CSV is missing, the node enters the error state. It waits for a
		// still-running update thread so the views are final, then notifies, logs the view text
		// and throws.
		File outFile = new File("" + tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "-out.csv");
		if (!outFile.exists()) {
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
			throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "-out.csv" + "' not found");
		}
		// The reader is registered in allTempReaders right after creation so every later exit can
		// close it.
		countingStream = new ByteCountingStream(new FileInputStream(outFile));
		reader = new BufferedReader(new InputStreamReader(countingStream));
		allTempReaders.add(reader);
		boolean continueToNextRow = true;
		boolean anyOutput = false;
		rowID = 0;
		colID = 0;
		RowIterator keyRowIterator = null;
		// Row keys already used in the output; row keys must be unique within a KNIME table.
		HashSet<String> allRowKeys = new HashSet<String>();
		if (inData.length > 0) {
			keyRowIterator = inData[0].iterator();
		}

		// Each pass pairs the next first-table row with the next CSV line and adds at most one
		// output row.
		while (continueToNextRow) {
			hasErrorsForLine[0] = false;
			// Get the key for the output
			DataRow keyDataRow = null;
			if (keyRowIterator != null && keyRowIterator.hasNext()) {
				keyDataRow = keyRowIterator.next();
			}
			RowKey rk = null;
			// Uses the first-table row's key, or "RowN" from rowID once that table is exhausted.
			// For generated keys the loop steps rowID until the key is free, e.g. with Row3 taken
			// it tries Row4.
			rk = (keyDataRow != null) ? keyDataRow.getKey() : new RowKey("Row" + rowID);
			while (allRowKeys.contains(rk.toString())) {
				rowID++;
				rk = (keyDataRow != null) ? keyDataRow.getKey() : new RowKey("Row" + rowID);

			}
			allRowKeys.add(rk.toString());
			Vector allDataCells = new Vector();
			// With input included, running out of first-table rows clears continueToNextRow, so
			// this pass adds no row and the loop ends.
			if (m_includeInput) {
				if (inRowIterator.hasNext()) {
					DataRow dr = inRowIterator.next();
					{
						for (int cellNumber = 0; cellNumber < dr.getNumCells(); cellNumber++) {
							allDataCells.add(dr.getCell(cellNumber));
						}
					}
				}
				else continueToNextRow = false;
			}

			String dataLine = "";
			boolean readDataLine = false;
			// A null line at end of file, or any read exception, gives readDataLine false for the
			// filler to act on.
			try {
				dataLine = reader.readLine();
				readDataLine = dataLine != null;
			}
			catch (Exception ex)
			{
				readDataLine = false;
			}

			// Wrapped in an array so fillOneCSVRowFromString can change it. The filler gets
			// allDataCells, the full column count and the "," separator, and its return value
			// replaces anyOutput.
			boolean[] continueToNextRowArr = { continueToNextRow };
			anyOutput = 
					MAEFileUtils.fillOneCSVRowFromString(
							readDataLine, dataLine, false, 
							reader, true, allDataCells,
							dataColumnSpecCreators[0].size(), 
							/* columnSeparator = */ ",",
							allColumnSpecs[0],
							hasErrorsForLine, 0,
							continueToNextRowArr, anyOutput,
							m_thread,
							logger,
							viewShouldLogOnError, 
							viewText
							);
			continueToNextRow = continueToNextRowArr[0];

			boolean isCan = false;
			// Cancellation is checked once per row. On cancel, the same close and cleanup steps as
			// the earlier cancel path run before "Canceled" is thrown.
			try { exec.checkCanceled();
			} catch (CanceledExecutionException cee) { isCan = true; }
			if (isCan) {
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled = true;
				notifyViews(this);
				MAEFileUtils.clearReaders(allTempReaders);
				MAEFileUtils.closeAllViewInputStreams(
						viewFilesIS,
						viewFilesIS2,
						addToViewFilesIS,
						addToViewFilesIS2,
						execISout,
						execISerr
						);
				if (DraralinUIPlugin.getDefault()
						.getPreferenceStore().getBoolean(
								"delete.temp")) {
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
							MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") , tmpDir);
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
							MAEFileUtils.substringUntilLast(m_fn_columnName2, ".") , tmpDir);
					MAEFileUtils.clearFiles(allTempFiles);
				}
				beforeCanceledException();
				throw new Exception("Canceled");
			}

			// Copies the gathered cells in order into the row array, adds the row to the
			// container, and advances rowID so later generated keys follow the row count.
			if (continueToNextRow) {
				anyOutput = true;
				DataCell[] dc = new DataCell[allDataCells.size()];
				int dcIndex = 0;
				Enumeration en = allDataCells.elements();
				while (en.hasMoreElements()) {
					dc[dcIndex] = (DataCell)en.nextElement();
					dcIndex++;
				}
				DataRow row =
						new DefaultRow(rk, dc);

				bdc[0].addRowToTable(row);
				rowID++;
				if (hasErrorsForLine[0]) hasErrors[0] = true;
				if (hasAllErrors[0] && !hasErrorsForLine[0]) hasAllErrors[0] = false;
			}

		}
		// If no row was ever produced, the node enters the error state: wait for the update
		// thread, notify, log the view text, close readers and throw.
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
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			MAEFileUtils.clearReaders(allTempReaders);
			throw new Exception("Output files not found."); 
		}

		logger.info("Finished preparing output: time "
				+ (System.currentTimeMillis() - prevTimeOutput)
				/ 1000.0 + " seconds");

		// Turns the filled container into outputBT; redoDataTableSpec stays false as created.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators,exec);

		// Normal exit: close readers and streams, then apply the same "delete.temp" cleanup as the
		// cancel paths.
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(
				viewFilesIS,
				viewFilesIS2,
				addToViewFilesIS,
				addToViewFilesIS2,
				execISout,
				execISerr
				);
		if (DraralinUIPlugin.getDefault()
				.getPreferenceStore().getBoolean(
						"delete.temp")) {
			logger.debug("checking to delete temporary files starting with '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") , tmpDir);
			logger.debug("checking to delete temporary files starting with '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName2, ".") + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_fn_columnName2, ".") , tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}

		// Marks the run finished and notifies the views; m_exec is cleared and the end time
		// recorded before the table is returned.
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
		// Each configured column name is checked against its port's spec and allowed types, and
		// validateSpecs's result replaces it.
		m_columnName1 = validateSpecs(inSpecs[0], m_columnName1, m_allowedInputTypes_1);
		m_columnName2 = validateSpecs(inSpecs[1], m_columnName2, m_allowedInputTypes_2);
		// Vector of columns specs and creators
		Vector[] dataColumnSpecCreators = new Vector[1];

		for(int ii = 0; ii < 1; ii++) {
			dataColumnSpecCreators[ii] = new Vector();
		}

		DataColumnSpecCreator dcsc = null;
		// Each branch leaves the vector empty, so the loop below is skipped and dts[0] stays null.
		// KNIME then treats the output spec as unknown until execute builds it from the second
		// table's row count.
		if (inSpecs.length == 0) {
			if (m_includeInput) {
				dataColumnSpecCreators[0].removeAllElements();
			}
		} else
		{
			if (m_includeInput) {
				for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
					String oldColumnName = inSpecs[0].getColumnSpec(i).getName();
					dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(i)));
					dcsc.setName(oldColumnName + "_input");
				}
				dataColumnSpecCreators[0].removeAllElements();
			}
		}

		DataTableSpec[] dts = new DataTableSpec[1];
		// Turns any collected creators into one DataTableSpec; empty vectors leave their slot
		// null.
		for(int ii = 0; ii < 1; ii++) if (dataColumnSpecCreators[ii].size() > 0)
		{
			// configure the data table with the available columns
			DataColumnSpec[] allDataColumnSpecsForTable = new
					DataColumnSpec[dataColumnSpecCreators[ii].size()];
			int j = 0;
			Enumeration en = dataColumnSpecCreators[ii].elements();
			while (en.hasMoreElements()) {
				dcsc = (DataColumnSpecCreator)en.nextElement();
				allDataColumnSpecsForTable[j] = dcsc.createSpec();
				j++;
			}
			dts[ii] = new DataTableSpec(allDataColumnSpecsForTable);
		}
		return dts;	
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Saves every CFG value plus the plugin bundle version, which load and validate compare
		// with the running version only to log a message.
		settings.addString(CFG_COLUMN_NAME_1, m_columnName1);
		settings.addString(CFG_COLUMN_NAME_2, m_columnName2);
		settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
		settings.addString(CFG_GRID_SPACING, m_gridSpacing);
		settings.addBoolean(CFG_COMPUTE_OVERLAPPING_VOLUMES, m_computeOverlappingVolumes);
		settings.addBoolean(CFG_COMPUTE_VOLUME_SCORE, m_computeVolumeScores);
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// check the version of this job and log a message if it differs from the current one
		String loadedVersionString = "";
		// A missing version key is ignored and leaves the string empty, which the next block logs
		// as an older node.
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		}
		catch (Exception ex) {
		}

		// Any failure while reading the bundle version or logging is swallowed, so version checks
		// never block loading.
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if ((loadedVersionString == null) || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes v10036, " +
						"current version='" + currentVersionString + "'");
			}
			else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='" + loadedVersionString + "' " +
							"current version='" + currentVersionString + "'");
				}
			}

		}
		catch (Exception ex) {

		}

		// The two column names are optional and keep their current values if absent; the four keys
		// after them must exist or InvalidSettingsException propagates.
		try {
			m_columnName1 = settings.getString(CFG_COLUMN_NAME_1);
		} catch(Exception e) {} 

		try {
			m_columnName2 = settings.getString(CFG_COLUMN_NAME_2);
		} catch(Exception e) {} 
		m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
		m_gridSpacing = settings.getString(CFG_GRID_SPACING);
		m_computeOverlappingVolumes = settings.getBoolean(CFG_COMPUTE_OVERLAPPING_VOLUMES);
		m_computeVolumeScores = settings.getBoolean(CFG_COMPUTE_VOLUME_SCORE);
		int i = 0;
		// View text and status keys are read in one try block; the first missing key ends it, and
		// any fields not yet read keep their prior values.
		try
		{
			for (i = 0; i < 1; i++) {
				viewText[i] = settings.getString("view_" + i);
				beforeViewText[i] = settings.getString("bview_" + i);
				afterViewText[i] = settings.getString("aview_" + i);
				viewTextIsHTML[i] = settings.getBoolean("hview_" + i);
			}
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");

		} catch(InvalidSettingsException e) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// check the version of this job and log a message if it differs from the current one
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		}
		catch (Exception ex) {
		}

		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if ((loadedVersionString == null) || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before Draralin nodes v10036, " +
						"current version='" + currentVersionString + "'");
			}
			else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Validating node that was created in previous version='" + loadedVersionString + "' " +
							"current version='" + currentVersionString + "'");
				}
			}

		}
		catch (Exception ex) {

		}
		// Mirrors loadValidatedSettingsFrom's rules without assigning: column names optional, the
		// other four keys required.
		try {settings.getString(CFG_COLUMN_NAME_1);} catch (Exception ex) { }
		try {settings.getString(CFG_COLUMN_NAME_2);} catch (Exception ex) { }
		settings.getBoolean(CFG_INCLUDE_INPUT);
		settings.getString(CFG_GRID_SPACING);
		settings.getBoolean(CFG_COMPUTE_OVERLAPPING_VOLUMES);
		settings.getBoolean(CFG_COMPUTE_VOLUME_SCORE);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		try {
			// Absent file means nothing was saved, and the current status and view text are kept.
			File f = new File(internDir, "internalData.xml");
			if( f.exists()){
				FileInputStream fis = new FileInputStream( f );
				NodeSettingsRO config = NodeSettings.loadFromXML( fis );
				// The stream is closed before values are read, because loadFromXML has already
				// parsed everything into config.
				fis.close();

				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");
				// One subconfig per view, named view_0, holding the keys view, bview, aview and
				// hview written by saveInternals.
				for (int ViewNum = 0; ViewNum < 1; ViewNum++) {
					Config subConfig = config.getConfig("view_" + ViewNum);
					viewText[ViewNum] = subConfig.getString("view");
					beforeViewText[ViewNum] = subConfig.getString("bview");
					afterViewText[ViewNum] = subConfig.getString("aview");
					viewTextIsHTML[ViewNum] = subConfig.getBoolean("hview");
				}

			}
		} catch (InvalidSettingsException e) {
			// Rewrapped because this method may throw only IOException or
			// CanceledExecutionException; the settings exception is kept as cause.
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		// Writes the same keys loadInternals reads: status flags at top level and one subconfig
		// per view.
		Config config =  new NodeSettings("PhaseVolCalc_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (int viewNum = 0; viewNum < 1; viewNum++) {
			Config subConfig = config.addConfig("view_" + viewNum);
			if (viewText[viewNum] != null) {
				// Form-feed characters are stripped before saving, which also updates the
				// in-memory view text.
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
				subConfig.addString("view", viewText[viewNum]);
			}
			else
			{
				// A null text is stored as an empty string, so loadInternals always finds every
				// key.
				subConfig.addString("view", "");
			}
			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
			if (beforeViewText[viewNum] != null) {
				subConfig.addString("bview", beforeViewText[viewNum]);
			}
			else
			{
				subConfig.addString("bview", "");
			}
			if (afterViewText[viewNum] != null) {
				subConfig.addString("aview", afterViewText[viewNum]);
			}
			else
			{
				subConfig.addString("aview", "");
			}
		}
		Config settings = config;
		File f = new File(internDir, "internalData.xml");
		// Written to internalData.xml in internDir, the file loadInternals looks for.
		FileOutputStream fos = new FileOutputStream( f );
		config.saveToXML( fos );	
	}
}
