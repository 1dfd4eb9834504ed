/*
 * Runs an external script over one column of the single input table and returns the CT entries it
 * writes back as a "CT" column. execute writes the chosen column to a temporary .mae file in the
 * "temp.dir" directory and builds a command from DRARALIN_RUN, pdbname.py and the input and output
 * file names. It starts one thread that launches and waits for the process and a second that feeds
 * the view arrays through MAEFileUtils while the process runs, then joins them and pairs each
 * parsed CT with an input row. configure predicts the same columns ahead of time: input columns
 * renamed with "_input" when m_includeInput is set, followed by CT. The one-slot and zero-length
 * arrays are shared in place with MAEFileUtils helpers and the anonymous threads, which read and
 * fill them.
 */
package com.draralin.knime.node.pdbname;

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

/**
 * This is the model implementation of ScriptPDBName.
 * 
 */
public class ScriptPDBNameNodeModel extends SchroNodeModel {

	/**
	 * Set to this in the constructor; the anonymous threads and configure reach the model's fields
	 * through it, and it is passed to MAEFileUtils as the model whose views get notified.
	 */
	ScriptPDBNameNodeModel thisObj = null;

	/**
	 * Prefix of the root name of the internal settings written by saveInternals, giving
	 * "ScriptPDBName_internal".
	 */
	static String nodeName = "ScriptPDBName";

	/**
	 * Formats the current time as "HH:mm:ss MM.dd.yyyy", e.g. "14:05:09 03.07.2021"; if building
	 * the pattern formatter throws, falls back to the locale's short date and long time format.
	 * Used as the prefix of the command log line.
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
	 * Single slot for the launched process: cleared at the start of execute, filled by the exec
	 * thread right after launch, and passed to the MAEFileUtils view helpers and reloadProc. The
	 * three Windows flags below start false; the exec thread checks them in the order useWinRun,
	 * useWinNothing, useWinSh, and when none is set the command is wrapped in run.bat.
	 */
	Process[] procs = new Process[1];
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];

	boolean[] executableHasViewThatReadsFromStream = new boolean[1];

	/**
	 * These per-view arrays have length zero, so the reset loops in execute and the per-view loops
	 * in the settings and internals methods do nothing for this node; they are handed to
	 * MAEFileUtils helpers that take per-view arrays.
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
	 * Clears the view data belonging to the given process and notifies the
	 * views if anything changed.
	 */
	public void clearProc(int procNum) {
		// Delegates the clearing to MAEFileUtils and notifies the views only when the helper
		// reports that some view data changed.
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout,
				execISerr, logger, procNum);
		if (shouldNotify) {
			notifyViews(this);
		}
	}

	/**
	 * Hands every view and process array to MAEFileUtils.reloadProc for the given process number;
	 * procs has a single slot, index 0.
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
	 * The configuration key for the column name
	 */
	static String CFG_COLUMN_NAME = "column_name";

	/**
	 * The chosen column name
	 */
	String m_columnName = "";

	/**
	 * The name of the input file written from the chosen column
	 */
	String m_fn_columnName = "";

	/**
	 * The configuration key for the model to decide whether to include input
	 * fields
	 */
	static String CFG_INCLUDE_INPUT = "include_input";

	/**
	 * Decision for the model to decide whether to include input fields
	 */
	boolean m_includeInput = true;

	/**
	 * Shared by this class, the anonymous threads and every MAEFileUtils call that logs progress
	 * or view errors.
	 */
	public static NodeLogger logger = NodeLogger
			.getLogger(ScriptPDBNameNodeModel.class);

	/**
	 * Constructor for the node model.
	 */
	protected ScriptPDBNameNodeModel() {
		// One input port and one output port, matching the single-element arrays used throughout
		// execute and configure.
		super(1, 1);

		thisObj = this;
	}

	/**
	 * Script name placed after DRARALIN_RUN at the start of the command line.
	 */
	public static final String PDBNAME_SCRIPT = "pdbname.py";

	/**
	 * Passed to logViewsOnError on the failure paths; like the view text arrays below it has
	 * length zero here.
	 */
	public boolean[] viewShouldLogOnError = new boolean[0];
	public boolean[] viewTextIsHTML = new boolean[0];
	public String[] beforeViewText = new String[0];
	public String[] viewText = new String[0];
	public String[] afterViewText = new String[0];
	// time at which the last execution finished
	public long m_endOfExecutionTime = 0;

	/**
	 * Every view stream slot is set to null before each run and closed by releaseTempResources.
	 */
	public InputStream[] viewFilesIS = new InputStream[0];
	public InputStream[] viewFilesIS2 = new InputStream[0];

	public InputStream[] addToViewFilesIS = new InputStream[0];
	public InputStream[] addToViewFilesIS2 = new InputStream[0];

	/**
	 * One-slot stream holders passed to the MAEFileUtils view helpers and closed along with the
	 * other view streams in releaseTempResources.
	 */
	public InputStream[] execISout = new InputStream[1];
	public InputStream[] execISerr = new InputStream[1];

	/**
	 * m_thread holds the view-update thread: set just before it starts, set to null once the exec
	 * thread has been joined, and joined on error paths if still alive. m_procArr receives the
	 * process from the exec thread only after the process has finished.
	 */
	Thread[] m_thread = new Thread[1];
	public Process[] m_procArr = new Process[1];

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData,
			ExecutionContext exec) throws Exception {
		// one map per input port, handed to the input file writer
		HashMap[] smilesColToMolCol = new HashMap[1];

		// One map per input port, so the loop runs once; the map goes to
		// writeTypeToFileFromColumn.
		for (int i = 0; i < 1; i++) {
			smilesColToMolCol[i] = new HashMap();
		}

		String newline = MAEFileUtils.newline;

		// Emptied on every run so no job ids from an earlier execution remain in the list.
		allJobIdsToWaitFor.removeAllElements();

		// Temp files and readers are collected here so releaseTempResources can close and delete
		// them on each exit path that calls it.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		// The license check comes before any file is written, and it throws without changing the
		// status flags.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}
		// The "temp.dir" preference must name an existing directory: the input file, the output
		// file and the process's working directory all live there.
		String tmpDirStrF = DraralinUIPlugin.getDefault()
				.getPreferenceStore().getString("temp.dir");
		final File tmpDirF = new File(tmpDirStrF);

		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception(
					"Temporary Directory '"
							+ tmpDirStrF
							+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		for (int tmpIdx = 0; tmpIdx < beforeViewText.length; tmpIdx++) {
			beforeViewText[tmpIdx] = "";
			viewText[tmpIdx] = "";
			afterViewText[tmpIdx] = "";
			viewTextIsHTML[tmpIdx] = false;
		}

		// Without the DRARALIN variable the node sets its error status, notifies the views and
		// throws FileNotFoundException before any temp file is created.
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");

		if (draralinVarTMP == null) {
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

		// DRARALIN installation directory followed by a separator
		String draralinDirectory = draralinVarTMP
				+ MAEFileUtils.separator;

		// Final copies so the anonymous thread classes below can capture them.
		final String tmpDirStr = tmpDirStrF;
		final File tmpDir = tmpDirF;

		// Kept for the duration of the run, used while writing the input and parsing properties,
		// and set back to null only on success.
		m_exec = exec;

		// One-element arrays let the anonymous threads share values with this method. hasAllErrors
		// starts true and becomes false once a row is written without its line flag set.
		final String[] cmdlines = new String[1];
		final BufferedDataTable[] finData = inData;
		final boolean[] hasErrors = new boolean[1];
		final boolean[] hasAllErrors = new boolean[1];
		final boolean[] hasErrorsForLine = new boolean[1];

		for (int i = 0; i < 1; i++) {
			hasErrors[i] = false;
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;
		}

		// Per-run reset of the view bookkeeping; the procs slot is also cleared so a process from
		// an earlier run is not seen by the view helpers.
		for (int i = 0; i < viewStreamFromExec.length; i++) {
			viewStreamFromExec[i] = 0;
		}
		for (int i = 0; i < addToViewStreamFromExec.length; i++) {
			addToViewStreamFromExec[i] = 0;
		}

		for (int i = 0; i < viewStream.length; i++) {
			viewStream[i] = 0;
		}
		for (int i = 0; i < addToViewStream.length; i++) {
			addToViewStream[i] = 0;
		}
		for (int i = 0; i < addToViewStreamViewNumber.length; i++) {
			addToViewStreamViewNumber[i] = 0;
		}

		for (int i = 0; i < viewIsStream.length; i++) {
			viewIsStream[i] = false;
		}
		for (int i = 0; i < addToViewIsStream.length; i++) {
			addToViewIsStream[i] = false;
		}

		for (int i = 0; i < viewFiles.length; i++) {
			viewFiles[i] = null;
		}
		for (int i = 0; i < addToViewFiles.length; i++) {
			addToViewFiles[i] = null;
		}

		for (int i = 0; i < procs.length; i++) {
			procs[i] = null;
		}

		// The command is DRARALIN_RUN, the script name, the input file name and the output file
		// name. Both names are relative and the process runs with tmpDir as its working directory,
		// so they resolve inside tmpDir.
		cmdlines[0] = MAEFileUtils.DRARALIN_RUN + " " + PDBNAME_SCRIPT;

		// If the configured column is not found, findColumnIndex gives -1 and the first column,
		// index 0, is written instead.
		int columnIndex = inData[0].getDataTableSpec()
				.findColumnIndex(thisObj.m_columnName);
		if (columnIndex < 0) {
			columnIndex = 0;
		}

		final int inputColumnIndex = columnIndex;

		File inputFile = null;
		// Created inside tmpDir with prefix "ScriptPDBName_in_" and suffix ".mae", marked for
		// deletion on JVM exit, and also tracked in allTempFiles.
		inputFile = File.createTempFile("ScriptPDBName" + "_in_", ".mae",
				tmpDir);
		inputFile.deleteOnExit();
		allTempFiles.add(inputFile);

		// Holds only the file name, e.g. "ScriptPDBName_in_123.mae", not its path, because the
		// process resolves names against tmpDir.
		m_fn_columnName = inputFile == null ? "" : inputFile.getName();

		long prevInputTime = System.currentTimeMillis();

		HashMap<String, String> keyToTitle = null;
		logger.info("Preparing input file '"
				+ inputFile.getAbsolutePath() + "'");
		// Writes the values of the chosen column into the input file; keyToTitle is passed as
		// null.
		MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0],
				columnIndex, keyToTitle, false, m_exec,
				smilesColToMolCol[0], m_columnName);

		logger.info("Finished preparing file time "
				+ (System.currentTimeMillis() - prevInputTime) / 1000.0
				+ " seconds");

		// The output name is substringUntilLast(m_fn_columnName, ".") plus "-out.mae"; the same
		// expression is rebuilt when the output is checked and opened, so all three places must
		// stay in step.
		cmdlines[0] += "   " + m_fn_columnName;
		cmdlines[0] += "  " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae";

		// An IOException raised while launching is stored here and rethrown on the calling thread
		// after the join.
		final IOException[] execError = new IOException[1];
		Thread execThread = new Thread() {
			public void run() {
				try {
					Process proc = null;
					int m_rowNumber = 1;
					long prevExecTime = System.currentTimeMillis();
					logger.info(getDateString() + ": Running cmdline[0]='="
							+ cmdlines[0] + "'");
					// The command travels as one string; the Windows branches below may rewrite or
					// wrap it.
					String[] execArr = new String[] { cmdlines[0] };

					if (MAEFileUtils.isWindows) {
						if (useWinRun[0]) {
							// Keeps only the text after the first "run ", e.g. "x/run pdbname.py
							// a.mae a-out.mae" becomes "pdbname.py a.mae a-out.mae", then prefixes
							// the single-quoted path of winrun.bat in DRARALIN_KNIME_SCRIPTS.
							if (execArr[execArr.length - 1].indexOf("run ") >= 0) {
								execArr[execArr.length - 1] = execArr[execArr.length - 1]
										.substring(execArr[execArr.length - 1]
												.indexOf("run ") + 4);
							}
							// Both helper files are copied into the scripts location only when
							// they are not already there.
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"winrun.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"winrun.js", logger);
							execArr = new String[] { "'"
									+ MAEFileUtils
											.getenv("DRARALIN_KNIME_SCRIPTS")
									+ MAEFileUtils.separator + "winrun.bat' "
									+ execArr[execArr.length - 1] };
						} else if (useWinNothing[0]) {
							execArr[execArr.length - 1] = execArr[execArr.length - 1];
							execArr = new String[] { execArr[execArr.length - 1] };
						} else if (useWinSh[0]) {
							// Writes the converted command into a temp .sh file in tmpDir, tracked
							// for cleanup, and runs it as sh "<path>".
							File inFile = File.createTempFile(
									"ChemExternalTool_in_sh_", ".sh", tmpDir);
							allTempFiles.add(inFile);
							FileWriter fw = new FileWriter(inFile);
							fw.write(MAEFileUtils
									.convertFileName(execArr[execArr.length - 1]));
							fw.close();
							execArr[execArr.length - 1] = "sh \""
									+ inFile.getAbsolutePath() + "\"";
						} else {
							// Default Windows path: file names in the command are converted, then
							// the command is prefixed with the single-quoted path of run.bat.
							execArr[execArr.length - 1] = MAEFileUtils
									.convertFileName(execArr[execArr.length - 1]);
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"run.bat", logger);
							execArr = new String[] { "'"
									+ MAEFileUtils
											.getenv("DRARALIN_KNIME_SCRIPTS")
									+ MAEFileUtils.separator + "run.bat' "
									+ execArr[execArr.length - 1] };
						}
						logger.info("WINDOWS: '" + execArr[execArr.length - 1]
								+ "'");
					}

					// A single string goes to MAEFileUtils.exec; an array would go to Runtime.exec
					// with a null environment, which inherits this JVM's environment. Either way
					// tmpDir is the working directory.
					if (execArr.length == 1) {
						proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
					} else {
						proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
					}

					// Published before waiting so the view helpers can reach the running process.
					procs[0] = proc;
					// Blocks until the process exits; success is judged later by whether the
					// output file exists, not by the exit value.
					proc.waitFor();
					// After a cancel the thread returns without storing the process in m_procArr.
					if (m_isCanceled) {
						return;
					}

					logger.info("Completed time "
							+ (System.currentTimeMillis() - prevExecTime)
							/ 1000.0 + " seconds");

					m_procArr[0] = proc;

				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		};

		// View texts and streams from an earlier run are dropped before the process starts.
		for (int k = 0; k < beforeViewText.length; k++) {
			viewText[k] = "";
		}

		for (int k = 0; k < viewFilesIS.length; k++) {
			viewFilesIS[k] = null;
			viewFilesIS2[k] = null;
		}

		for (int k = 0; k < addToViewFilesIS.length; k++) {
			addToViewFilesIS[k] = null;
			addToViewFilesIS2[k] = null;
		}

		// Status is switched to running and the views are told so before the exec thread starts.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);

		execThread.start();

		// Must be false before the view thread starts; it is passed to the helper with the thread
		// holder.
		m_stopThread[0] = false;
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

		// Cleared before the view thread starts; the exec thread fills it only after the process
		// finishes.
		m_procArr[0] = null;
		m_thread[0].start();

		try {
			// Any throwable from the join, including an interruption, is ignored so the final view
			// update and the result checks still run.
			execThread.join();
		} catch (Throwable t) {
		}

		m_thread[0] = null;
		m_procArr[0] = null;
		// Final view update after the process has ended, so the views reflect all of the process's
		// output.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream,
				addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr,
				procs);
		// A cancel seen by the exec thread ends the run here: resources released, the
		// beforeCanceledException hook called, then the exception thrown.
		if (m_isCanceled) {
			releaseTempResources(allTempReaders, allTempFiles);
			beforeCanceledException();
			throw new Exception("Canceled");
		}

		// A launch failure releases resources, sets the ERROR status and rethrows the original
		// IOException.
		if (execError[0] != null) {
			releaseTempResources(allTempReaders, allTempFiles);
			setStatus(Status.ERROR);
			throw execError[0];
		}

		// Passed to populateOutputDataTables; it is set true both when the CT column is added and
		// after its ct_fields property is replaced.
		boolean[] redoDataTableSpec = new boolean[1];

		final BufferedDataTable[] outputBT = new BufferedDataTable[1];

		final Vector[] dataColumnSpecCreators = new Vector[1];

		for (int k = 0; k < dataColumnSpecCreators.length; k++) {
			dataColumnSpecCreators[k] = new Vector();
		}

		DataColumnSpecCreator dcsc = null;

		// need to update spec in case you include all input columns
		if (m_includeInput) {
			// Same renaming as configure, e.g. column "mol" becomes "mol_input"; the order must
			// match configure so the predicted and actual specs agree.
			for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec()
					.getNumColumns(); inDataVal++) {
				String oldColumnName = inData[0].getDataTableSpec()
						.getColumnSpec(inDataVal).getName();

				DataColumnSpecCreator tmpDCSP = null;
				dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(
						inData[0].getDataTableSpec().getColumnSpec(inDataVal)));
				tmpDCSP.setName(oldColumnName + "_input");
			}
		}

		final int ctColumnPlace;

		// Collects the property names of every parsed CT; they become the ct_fields property of
		// the CT column.
		final HashSet<String> allProps = new HashSet<String>();

		boolean finished = false;

		try {
			// The exception thrown inside this block is caught by the handler below, which repeats
			// the error status, joins a live view thread so the view text is complete before it is
			// logged, and throws the same "not found" message.
			if (!new File(tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae")
					.exists()) {
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				JobHostManager.checkScriptsVariable(logger);

				if (m_thread[0] != null && m_thread[0].isAlive())
					m_thread[0].join();
				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);

				throw new Exception("Output file '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae" + "' not found");
			}
		} catch (Exception ex) {
			JobHostManager.checkScriptsVariable(logger);

			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";

			if (m_thread[0] != null && m_thread[0].isAlive())
				m_thread[0].join();

			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);

			throw new Exception("Output file '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae" + "' not found");
		}

		redoDataTableSpec[0] = true;
		dcsc = new DataColumnSpecCreator("CT",
				DataType.getType(MaestroCell.class));
		DataColumnSpecCreator ctSpecCreator = dcsc;
		// The CT column always comes last, e.g. index 3 after three renamed input columns, or
		// index 0 when input columns are excluded.
		ctColumnPlace = dataColumnSpecCreators[0].size();
		dataColumnSpecCreators[0].add(dcsc);

		/**
		 * The output rows are written directly into these containers
		 */
		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		// bdc[0] is built from the creators as they stand now, before ct_fields is known.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
				dataColumnSpecCreators, exec);

		// does the actual writing for this node
		int rowID = 0;
		int colID = 0;
		long prevOutputTime = System.currentTimeMillis();
		logger.info("Preparing output");

		// Two iterators over the same input: inRowIterator supplies the cells to copy,
		// keyRowIterator supplies the row keys.
		RowIterator inRowIterator = inData[0].iterator();
		BufferedReader outReader = null;
		File outFile = null;

		try {
			// If the output cannot be opened, a live view thread is joined, the views are logged,
			// progress is set to finished and the exception is rethrown.
			outReader = new BufferedReader(
					new FileReader(
							outFile = new File(
									tmpDir
											+ MAEFileUtils.separator
											+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
											+ "-out.mae")));
			allTempReaders.add(outReader);

		} catch (Exception ex) {
			if (m_thread[0] != null && m_thread[0].isAlive())
				m_thread[0].join();
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);

			exec.setProgress(1.0, "Error parsing input");
			throw ex;
		}

		// Yields one item per CT in the output file; each item's toString is the CT text used
		// below.
		Iterator allCts = MAEFileUtils.parseBufferReaderForCTsIterator(exec,
				outReader, outFile, true, true, 1, 100000);

		boolean continueToNextRow = true;
		boolean anyOutput = false;

		rowID = 0;
		colID = 0;

		RowIterator keyRowIterator = null;

		// Row keys already used in this table, checked before each row is added.
		HashSet<String> allRowKeys = new HashSet<String>();

		if (inData.length > 0) {
			keyRowIterator = inData[0].iterator();
		}

		// Pairs the nth input row with the nth CT until either runs out, e.g. 5 input rows and 3
		// CTs give 3 rows; without input columns the count is the number of CTs.
		while (continueToNextRow) {
			hasErrorsForLine[0] = false;
			DataRow keyDataRow = keyRowIterator != null
					&& keyRowIterator.hasNext() ? keyRowIterator.next() : null;
			RowKey rk = null;
			// Uses the input row's key while input rows remain, otherwise "Row" plus rowID.
			rk = keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row"
					+ rowID);

			// A generated key that clashes, e.g. "Row5" already taken by an input row, bumps rowID
			// until a free "RowN" is found.
			while (allRowKeys.contains(rk.toString())) {
				rowID++;
				rk = keyDataRow != null ? keyDataRow.getKey() : new RowKey(
						"Row" + rowID);
			}
			allRowKeys.add(rk.toString());

			Vector allDataCells = new Vector();
			// When input columns are included and the input is used up, the loop stops; the CT
			// read below is then not written.
			if (m_includeInput) {
				if (inRowIterator.hasNext()) {
					DataRow dr = inRowIterator.next();
					for (int cellNumber = 0; cellNumber < dr.getNumCells(); cellNumber++) {
						allDataCells.add(dr.getCell(cellNumber));
					}
				} else {
					continueToNextRow = false;
				}
			}

			if (allCts.hasNext()) {
				Object cellStr = allCts.next();

				// Every CT adds its property names to allProps before it is wrapped as a Maestro
				// instance cell.
				MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(),
						allProps, m_exec, logger, tmpDirF, allTempFiles);

				allDataCells.add(MAEFileUtils.createMaestroInstance(
						 cellStr.toString(), null, logger));
			} else {
				// When CTs run out, ct_fields is built once: all property names, tab-separated,
				// then "# atoms" and "# bonds", e.g. {a, b} gives "a\tb\t# atoms\t# bonds\t", with
				// order following the HashSet.
				continueToNextRow = false;
				if (!finished) {
					Hashtable<String, String> outProps = new Hashtable<String, String>();
					try {
						String ctFieldsString = "";
						Iterator it = allProps.iterator();
						while (it.hasNext()) {
							ctFieldsString += (it.next() + "\t");
						}

						ctFieldsString += ("# atoms" + "\t");
						ctFieldsString += ("# bonds" + "\t");
						outProps.put("ct_fields", ctFieldsString);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					dcsc = (DataColumnSpecCreator) dataColumnSpecCreators[0]
							.get(ctColumnPlace);
					DataColumnProperties dcp = dcsc.createSpec()
							.getProperties();

					java.util.HashMap<String, String> propMap = new java.util.HashMap<String, String>();

					// cloneAndOverwrite keeps the CT column's other properties and replaces only
					// ct_fields.
					dcsc.setProperties(dcp.cloneAndOverwrite(outProps));

					redoDataTableSpec[0] = true;
					finished = true;
				}
			}

			boolean isCan = false;
			try {
				// Cancellation is checked once per row; on cancel the status is updated, resources
				// are released and the run ends with an exception.
				exec.checkCanceled();
			} catch (CanceledExecutionException cee) {
				isCan = true;
			}

			if (isCan) {
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled = true;
				notifyViews(this);
				releaseTempResources(allTempReaders, allTempFiles);
				beforeCanceledException();
				throw new Exception("Canceled");
			}

			// Cells are ordered input cells first, then the CT cell, matching the order of the
			// column creators.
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

				if (hasErrorsForLine[0]) {
					hasErrors[0] = true;
				}
				if (hasAllErrors[0] && !hasErrorsForLine[0]) {
					hasAllErrors[0] = false;
				}
			}
		}

		// end of while loop

		if (!anyOutput) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if (m_thread[0] != null && m_thread[0].isAlive())
				m_thread[0].join();
			notifyViews(this);

			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);

			releaseTempResources(allTempReaders, allTempFiles);

			throw new Exception("Output files not found.");
		}

		logger.info("Finished preparing output: time "
				+ (System.currentTimeMillis() - prevOutputTime) / 1000.0
				+ " seconds");

		// Builds the final tables from the containers, using the redo flag and the creators, which
		// now carry ct_fields.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec,
				allColumnSpecs, dataColumnSpecCreators, exec);

		// Resources are released before status is set to finished; the end time is recorded last.
		releaseTempResources(allTempReaders, allTempFiles);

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
	 * Closes the readers and view streams and, when the "delete.temp" preference is set, deletes
	 * the listed temp files.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders,
			Vector<File> allTempFiles) {
		// Readers and view streams are closed on every call; files are deleted only when the
		// "delete.temp" preference is true.
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {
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
		// Problems are collected here and reported together as one InvalidSettingsException.
		Vector<String> invalidSettingsStrings = new Vector<String>();

		// if the column name does not exist anymore, then clear it and default
		// to one with compatible type
		if (inSpecs != null && inSpecs[0] != null && m_columnName != null) {
			// A column name absent from the current input is dropped so a compatible column can be
			// chosen below.
			if (inSpecs[0].getColumnSpec(m_columnName) == null) {
				m_columnName = null;
			}
		}

		// Picks the first MaestroValue-compatible column, e.g. columns [name:String,
		// ct:MaestroCell] select "ct".
		if (m_columnName == null || m_columnName.trim().length() == 0) {
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();

				if (dt.isCompatible(MaestroValue.class)) {
					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}
		}

		// Fails configuration when no selected column exists or it is not MaestroValue-compatible.
		if (m_columnName == null
				|| m_columnName.trim().length() == 0
				|| inSpecs == null
				|| inSpecs[0] == null
				|| inSpecs[0].getColumnSpec(m_columnName) == null
				|| !inSpecs[0].getColumnSpec(m_columnName).getType()
						.isCompatible(MaestroValue.class)) {
			invalidSettingsStrings.add("Input needs to be correct type"
					+ " MaestroValue" + ",");
		}

		Vector[] dataColumnSpecCreators = new Vector[1];

		for (int i = 0; i < dataColumnSpecCreators.length; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}

		DataColumnSpecCreator dcsc = null;

		if (inSpecs.length == 0) {
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT",
					DataType.getType(MaestroCell.class)));
		} else {

			int oldColIdx = -1;

			// need to update spec in case you include all input columns
			if (m_includeInput) {
				for (int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++) {
					String oldColumnName = inSpecs[0]
							.getColumnSpec(inDataVal).getName();

					DataColumnSpecCreator tmpDCSP = null;
					dataColumnSpecCreators[0]
							.add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0]
									.getColumnSpec(inDataVal)));
					tmpDCSP.setName(oldColumnName + "_input");
				}

			}

			// The selected column's ct_fields is copied onto the predicted CT column so downstream
			// nodes see a property list before execution; execute later replaces it with the
			// parsed names.
			oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);

			dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(
					"CT", DataType.getType(MaestroCell.class)));
			Hashtable<String, String> props = new Hashtable<String, String>();

			String oldProps = "";
			if (oldColIdx >= 0) {
				oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties()
						.getProperty("ct_fields");
			}
			// A missing ct_fields property gives null and is skipped, leaving the CT column
			// without it.
			if (oldProps != null) {
				props.put("ct_fields", oldProps);
			}
			DataColumnProperties dcp = new DataColumnProperties(props);
			dcsc.setProperties(dcp);
		}
		// Messages are joined with " and ", e.g. "A," and "B," give "A, and B,".
		if (!invalidSettingsStrings.isEmpty()) {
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

		// The output spec lists the creators' specs in the order they were added.
		DataTableSpec[] dts = new DataTableSpec[1];
		for (int i = 0; i < dts.length; i++) {

			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i]
						.size()];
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
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Stores the column and include flag, plus the bundle version so later loads can log a
		// version change.
		settings.addString(CFG_COLUMN_NAME, m_columnName);

		settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);

		settings.addString("draralin_plugin_version",
				DraralinUIPlugin.getDefault().getBundle()
						.getHeaders().get("Bundle-Version"));

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// A missing version key is tolerated; a version that differs is only logged.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");

		} catch (Exception ex1) {

		}
		try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString != null
					&& loadedVersionString.toString().trim().length() != 0) {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='"
							+ loadedVersionString + "' current version='"
							+ currentVersionString + "'");
				}
			} else {
				logger.info("Loading node created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			}
		} catch (Exception ex2) {

		}

		try {
			// A missing column name keeps the current value, while a missing include flag throws
			// and fails the load.
			m_columnName = settings.getString(CFG_COLUMN_NAME);

		} catch (Exception ex) {

		}

		m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);

		try {
			// A missing key ends this block silently, leaving the remaining view and status fields
			// as they were.
			for (int viewNum = 0; viewNum < beforeViewText.length; viewNum++) {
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

		} catch (InvalidSettingsException e) {

		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Mirrors loadValidatedSettingsFrom: only the include flag is required.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings
					.getString("draralin_plugin_version");

		} catch (Exception ex1) {
		}
		try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString != null
					&& loadedVersionString.toString().trim().length() != 0) {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Validating node that was created in previous version='"
							+ loadedVersionString
							+ "' current version='"
							+ currentVersionString + "'");
				}
			} else {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			}
		} catch (Exception ex2) {

		}
		try {
			settings.getString(CFG_COLUMN_NAME);

		} catch (Exception ex) {

		}

		// Throws InvalidSettingsException when the include flag is absent, marking the settings
		// invalid.
		settings.getBoolean(CFG_INCLUDE_INPUT);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		try {
			// Without internalData.xml the view texts and status flags stay unchanged.
			File f = new File(internDir, "internalData.xml");

			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();

				// Each view's texts come from its own "view_N" sub-config, written by
				// saveInternals.
				for (int viewNum = 0; viewNum < viewText.length; viewNum++) {
					viewText[viewNum] = config.getConfig("view_" + viewNum)
							.getString("view");
					beforeViewText[viewNum] = config
							.getConfig("view_" + viewNum).getString("bview");
					afterViewText[viewNum] = config
							.getConfig("view_" + viewNum).getString("aview");
					viewTextIsHTML[viewNum] = config
							.getConfig("view_" + viewNum).getBoolean("hview");
				}

				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");

			}
		} catch (InvalidSettingsException e) {

			// Malformed internals are reported as an IOException carrying the settings exception
			// as its cause.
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

		// Status flags go at the top level and each view's texts go into a "view_N" sub-config,
		// matching what loadInternals reads.
		Config config = new NodeSettings(nodeName
				+ "_internal");

		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (int viewNum = 0; viewNum < viewText.length; viewNum++) {
			Config subConfig = config.addConfig("view_" + viewNum);

			if (viewText[viewNum] != null) {
				// Removes every character with code 12 and also writes the stripped text back into
				// viewText.
				viewText[viewNum] = viewText[viewNum].replaceAll(""
						+ (char) 12, "");
				subConfig.addString("view", viewText[viewNum]);
			} else {
				subConfig.addString("view", "");
			}

			// A null text is stored as an empty string, so loadInternals always finds all three
			// keys.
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

		// Written to the same file name that loadInternals reads.
		File f = new File(internDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);

		// Save the settings object to the file:
		config.saveToXML(fos);
	}
}
