/*
 * A KNIME node model with two input tables and one output table that merges a fingerprint column
 * from each input by running an external command-line utility on temporary files. configure
 * resolves a fingerprint-compatible column for each port and checks that their precision
 * properties agree. execute writes each chosen column to a temp file, builds one command line, and
 * runs the process on a worker thread while a second thread feeds its output into the shared view
 * arrays. It then reads the output file's bytes back as a fingerprint cell in a one-column table.
 * The parallel one-slot arrays (view texts, streams, process handles) are shared with MAEFileUtils
 * helpers and with clearProc/reloadProc, and the status flags and view texts are persisted through
 * saveInternals/loadInternals.
 */
package com.draralin.knime.node.fpcombine;

import com.draralin.knime.type.fingerprint.FingerPrintCell;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
import java.util.Map;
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
 * This is the model implementation of FingerPrintCombine. Combine two
 * fingerprints into one.
 */
public class FingerPrintCombineNodeModel extends SchroNodeModel {
	/**
	 * Set to this at the end of the constructor so the anonymous Runnable in execute can pass the
	 * model to the view updater; inside that Runnable, this would refer to the Runnable itself.
	 */
	FingerPrintCombineNodeModel thisObj = null;

	static String nodeName = "FingerPrintCombine";

	/**
	 * Used only for the log line written when the command starts. It formats the current time as
	 * hours:minutes:seconds followed by month.day.year, and falls back to the locale's short-date,
	 * long-time format if formatting throws.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"HH:mm:ss MM.dd.yyyy");
			String strDate = sdf
					.format(Calendar.getInstance().getTime());
			return strDate;
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.LONG)
					.format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * One slot per command line, and there is one command. The exec thread stores the started
	 * Process here so that clearProc, reloadProc and the view helpers can reach it while it runs.
	 */
	Process[] procs = new Process[1];

	/**
	 * These three one-element flags are read only on Windows, inside the exec Runnable, to choose
	 * how the command is wrapped. This class leaves all three false, so the final run.bat branch
	 * is the one taken.
	 */
	boolean[] useWinRun = new boolean[1];

	boolean[] useWinSh = new boolean[1];

	boolean[] useWinNothing = new boolean[1];

	/**
	 * Set to true in the constructor and passed unchanged to every MAEFileUtils view helper.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];

	/**
	 * Per-view configuration, indexed by view number. execute fills slot 0 before it starts the
	 * threads.
	 */
	int[] viewStreamFromExec;

	/**
	 * The addTo* arrays are created with length zero, so every loop over them runs zero times.
	 */
	int addToViewStreamFromExec[];

	int viewStream[];

	int addToViewStream[];

	int addToViewStreamViewNumber[];

	boolean viewIsStream[];

	boolean addToViewIsStream[];

	/**
	 * Reset to null at the start of execute and otherwise only handed to the MAEFileUtils helpers.
	 */
	File viewFiles[];

	File addToViewFiles[];

	/**
	 * Delegates to MAEFileUtils.clearProc with every view array for the given process slot. The
	 * views are notified only when the helper returns true.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream,
				viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout,
				execISerr, logger, procNum);
		if (shouldNotify)
			this.notifyViews(this);
	}// end public void clearProc(int procNum)

	/**
	 * Delegates to MAEFileUtils.reloadProc for the given slot. Unlike clearProc, it never notifies
	 * the views itself.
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
	 * settings key for the fingerprint column of the first input
	 */
	static String CFG_COLUMN_NAME_1 = "column_name_1";

	/**
	 * the fingerprint column of the first input (package visibility to be
	 * usable from the dialog).
	 */
	String m_columnName1;

	/**
	 * Holds only the temp file's name, not its path. That name goes into the command line, and its
	 * stem, everything before the last dot, also names the output file and sets the prefix used to
	 * clean up temp files.
	 */
	String m_fn_columnName1;

	/**
	 * Settings key for the second input's fingerprint column.
	 */
	static String CFG_COLUMN_NAME_2 = "column_name_2";

	/**
	 * the fingerprint column of the second input (package visibility to be
	 * usable from the dialog).
	 */
	String m_columnName2;

	/**
	 * Holds the name of the temp file written for the second input; it follows the same rules as
	 * m_fn_columnName1.
	 */
	String m_fn_columnName2;

	/**
	 * Settings key for the strict flag. Unlike the column keys, it is read without a try block in
	 * both loadValidatedSettingsFrom and validateSettings, so settings that lack it fail with
	 * InvalidSettingsException.
	 */
	static String CFG_STRICT_INPUT = "strict_input";

	/**
	 * whether the -strict option is passed (package visibility to be usable
	 * from the dialog).
	 */
	boolean m_strictInput;

	/** default fingerprint precision in bits */
	public static final int DEFAULT_FP_PRECISION = 32;

	/**
	 * Column-property key whose value is the precision as a string. It is read from the input
	 * column specs and copied onto the output column in both configure and execute.
	 */
	public static final String FP_PRECISION_PROPERTY = "fingerprint_precision";

	/** the logger instance. */
	public static NodeLogger logger = NodeLogger
			.getLogger(FingerPrintCombineNodeModel.class);

	/**
	 * Passed to logViewsOnError on the failure paths that throw; the constructor sets it to false.
	 */
	public boolean viewShouldLogOnError[];

	/**
	 * These view-text arrays are reset at the start of each execute, written by the view helpers,
	 * and saved and restored through the internals file and settings.
	 */
	public boolean viewTextIsHTML[];

	public String beforeViewText[];

	public String viewText[];

	public String afterViewText[];

	/**
	 * Stays 0 until an execute completes successfully, then holds the completion time in epoch
	 * milliseconds.
	 */
	public long m_endOfExecutionTime = 0;

	/**
	 * On the success, cancel and IO-error paths, closeAllViewInputStreams closes these streams
	 * before temp files are deleted.
	 */
	public InputStream[] viewFilesIS;

	public InputStream[] viewFilesIS2;

	public InputStream[] addToViewFilesIS;

	public InputStream[] addToViewFilesIS2;

	public InputStream[] execISout;

	public InputStream[] execISerr;

	/**
	 * Slot for the view-updater thread. execute joins it and sets it back to null once the exec
	 * thread has ended.
	 */
	Thread[] m_thread;

	/**
	 * The exec thread stores the Process here only after waitFor returns and the run was not
	 * canceled. execute also clears the slot before and after the run.
	 */
	public Process[] m_procArr;

	/**
	 * Constructor for the node model.
	 */
	protected FingerPrintCombineNodeModel() {

		// Two input ports (the two fingerprint tables) and one output port.
		super(2, 1);
		useWinSh[0] = false;
		useWinNothing[0] = false;
		executableHasViewThatReadsFromStream[0] = true;
		viewStreamFromExec = new int[1];
		addToViewStreamFromExec = new int[0];
		viewStream = new int[1];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[1];
		addToViewIsStream = new boolean[0];
		viewFiles = new File[1];
		addToViewFiles = new File[0];
		m_columnName1 = "";
		m_fn_columnName1 = "";
		m_columnName2 = "";
		m_fn_columnName2 = "";
		m_strictInput = false;
		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		m_endOfExecutionTime = 0;
		// Starts every view text as an empty string rather than null, so the view helpers and
		// saveInternals see defined values even before the first execute.
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = viewShouldLogOnError[i] = false;
		}// end for (int i=0; i<1; i++)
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

		// This must be the last step, so the reference is published only after every array has
		// been allocated.
		thisObj = this;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		/**
		 * one map per input port, used when writing the input files
		 */
		HashMap<String, Integer>[] smilesColToMolCol = new HashMap[2];
		// One map per input port, each passed to writeTypeToFileFromColumn for the matching input.
		for (int i = 0; i < 2; i++) {
			smilesColToMolCol[i] = new HashMap<String, Integer>();
		}// end clearing the HashMap
		String newline = MAEFileUtils.newline;
		// Clears the job-id list inherited from SchroNodeModel so that ids from an earlier run are
		// not waited on again.
		allJobIdsToWaitFor.removeAllElements();

		// Every temp file created during the run is recorded here so that clearFiles can delete it
		// when the delete.temp preference is on.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		// Checked before any file work, so no temp files are created when there is no license.
		if (!DraralinUIPlugin.getHasLicense())
			throw new Exception("License is not correctly set");

		String tmpDirStr = DraralinUIPlugin.getDefault()
				.getPreferenceStore().getString("temp.dir");

		// The temp directory must already exist as a directory. The inputs, the output, any shell
		// script and the process's directory argument all live there.
		File tmpDir = new File(tmpDirStr);
		File outputFile = null;
		if ((!tmpDir.exists()) || (!tmpDir.isDirectory()))
			throw new Exception("Temporary Directory '"
					+ tmpDirStr
					+ "' does not exist, please double check this setting in "
					+ "the Properties dialog box under KNIME->Draralin");
		/**
		 * This spot releases the views related to the previous execution and
		 * prepares for a new run
		 */
		for (int i = 0; i < 1; i++) {
			// A chained assignment that clears all three text parts of the single view.
			this.beforeViewText[i] = this.viewText[i] = this.afterViewText[i] = "";
			this.viewTextIsHTML[i] = false;
		}// end for (int i=0; i<1; i++)

		String sep = MAEFileUtils.separator;
		// Read from the environment on each execute, so a change only takes effect on the next
		// run.
		String draralin = MAEFileUtils.getenv("DRARALIN");
		// Without DRARALIN the command cannot be built. The error state is pushed to the views
		// before the exception is thrown.
		if (draralin == null) {
			Throwable t = new FileNotFoundException(
					"DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw (Exception) t;
		}// end if (draralin==null)
		// The trailing separator lets the command below be built by plain concatenation, for
		// example DRARALIN plus separator plus "utilities" plus separator plus the tool name.
		draralin += sep;

		// Stored so that the file writer and the fingerprint validator can report progress and
		// cancellation. It is set back to null only on the success path.
		m_exec = exec;

		String[] cmdlines = new String[1];

		// hasAllErrors starts true and is cleared by the first row added whose hasErrorsForLine is
		// false; hasErrors turns true if any added row has it set.
		boolean hasErrors[] = new boolean[1], hasAllErrors[] = new boolean[1], hasErrorsForLine[] = new boolean[1];

		for (int ii = 0; ii < 1; ii++)
			hasErrors[ii] = false;
		for (int ii = 0; ii < 1; ii++)
			hasAllErrors[ii] = true;
		for (int ii = 0; ii < 1; ii++)
			hasErrorsForLine[ii] = false;

		// Clears the process handle from a previous run before the new command starts.
		for (int ii = 0; ii < 1; ii++) {
			procs[ii] = null;
		}// end for (int ii=0; ii<1; ii++)

		for (int ii = 0; ii < 1; ii++) {
			viewStreamFromExec[ii] = viewStream[ii] = 0;
			viewIsStream[ii] = false;
			viewFiles[ii] = null;
		}// end for (int ii=0; ii<1; ii++)

		for (int ii = 0; ii < 0; ii++) {
			addToViewStreamFromExec[ii] = addToViewStream[ii] = addToViewStreamViewNumber[ii] = 0;
			addToViewFiles[ii] = null;
			addToViewIsStream[ii] = false;
		}// end for (int ii=0; ii<0; ii++)

		// Base command; the options are appended further down. With m_strictInput set it ends up
		// as, for example, "<DRARALIN>/utilities/canvasFPCombine    -i A.fp  B.fp -strict  -o
		// A-out.fp", where A and B are the temp file names.
		for (int ii = 0; ii < 1; ii++)
			cmdlines[ii] = draralin + "utilities" + sep
					+ "canvasFPCombine " + "   ";

		// A loop counter shared by several later loops in this method.
		int i = 0;

		int columnName1Index = -1;
		int columnName2Index = -1;
		{
			{
				// findColumnIndex returns -1 for an unknown or empty name, and the code then falls
				// back to column 0. For example, an m_columnName1 of "" writes the first column of
				// input 0.
				int columnIndex1 = inData[0].getDataTableSpec()
						.findColumnIndex(m_columnName1);
				if (columnIndex1 < 0)
					columnIndex1 = 0;

				columnName1Index = columnIndex1;
				File inFilem_columnName1 = null;

				// createTempFile gives each call a unique name in tmpDir, so both inputs can share
				// the prefix without clashing. deleteOnExit acts as a backstop when delete.temp is
				// off.
				inFilem_columnName1 = File.createTempFile(
						"FingerPrintCombine_in_", ".fp", tmpDir);
				inFilem_columnName1.deleteOnExit();
				allTempFiles.add(inFilem_columnName1);

				this.m_fn_columnName1 = inFilem_columnName1 == null ? ""
						: inFilem_columnName1.getName();

				long startTimeForWrite = System.currentTimeMillis();

				// A null property map is passed to the writer.
				HashMap<String, String> propHM = null;

				logger.info("Preparing input file '"
						+ inFilem_columnName1.getAbsolutePath() + "'");
				// Writes the chosen column of input 0 to the temp file. m_exec is passed so the
				// write can report progress.
				MAEFileUtils.writeTypeToFileFromColumn(inFilem_columnName1, inData[0],
						columnIndex1, propHM, false, m_exec,
						smilesColToMolCol[0],
						this.m_columnName1);
				logger.info("Finished preparing file time "
						+ ((System.currentTimeMillis() - startTimeForWrite) / 1000.0) + " seconds");
			}

			{
				// Same fallback as for the first input: an unknown name selects column 0 of input
				// 1.
				int columnIndex2 = inData[1].getDataTableSpec()
						.findColumnIndex(m_columnName2);
				if (columnIndex2 < 0)
					columnIndex2 = 0;

				columnName2Index = columnIndex2;
				File inFilem_columnName2 = null;

				inFilem_columnName2 = File.createTempFile(
						"FingerPrintCombine_in_", ".fp", tmpDir);
				inFilem_columnName2.deleteOnExit();
				allTempFiles.add(inFilem_columnName2);

				this.m_fn_columnName2 = inFilem_columnName2 == null ? ""
						: inFilem_columnName2.getName();

				long startTimeForWrite = System.currentTimeMillis();

				HashMap<String, String> propHM = null;

				logger.info("Preparing input file '"
						+ inFilem_columnName2.getAbsolutePath() + "'");
				MAEFileUtils.writeTypeToFileFromColumn(inFilem_columnName2, inData[1],
						columnIndex2, propHM, false, m_exec,
						smilesColToMolCol[1],
						this.m_columnName2);
				logger.info("Finished preparing file time "
						+ ((System.currentTimeMillis() - startTimeForWrite) / 1000.0) + " seconds");
			}

			// The arguments are appended in a fixed order: -i with the first file, then the second
			// file, then -strict or a blank, then -o. The tool sees only bare file names, not
			// paths.
			cmdlines[0] += " -i " + m_fn_columnName1;

			cmdlines[0] += "  " + m_fn_columnName2;
			if (m_strictInput) {
				cmdlines[0] += " -strict ";

			} else {
				cmdlines[0] += " ";

			}
			// The output name is the first input's stem plus "-out.fp". outputFile and the cleanup
			// prefixes rebuild the same expression, so any change here must be mirrored there.
			cmdlines[0] += " -o "
					+ MAEFileUtils.substringUntilLast(m_fn_columnName1, ".")
					+ "-out.fp";
		}

		// Carries an IOException out of the anonymous Runnable; execute rethrows it after the
		// join. An InterruptedException there is only printed.
		final IOException[] execError = new IOException[1];
		Runnable r1 = new Runnable() {
			@Override
			public void run() {

				try {
					Process proc = null;

					int rowNumber = 1;
					long startTime = System.currentTimeMillis();
					logger.info(getDateString() + ": Running cmdline[0]='="
							+ cmdlines[0] + "'");

					// The whole command travels as one string, and every branch below keeps the
					// array at length one.
					String[] execArgs = new String[] { cmdlines[0] };
					if (MAEFileUtils.isWindows) {
						if (useWinRun[0]) {
							// Removes everything up to and including the first "run ". For
							// example, "a run b -i x" becomes "b -i x".
							if (execArgs[execArgs.length - 1].indexOf("run ") >= 0) {
								execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1]
										.substring(execArgs[execArgs.length - 1]
												.indexOf("run ") + 4);
							}
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"winrun.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"winrun.js", logger);
							// Wraps the command in winrun.bat from the DRARALIN_KNIME_SCRIPTS
							// directory. The script path is quoted with single quotes, and the
							// script is copied there first if it is missing.
							execArgs = new String[] { "'"
									+ MAEFileUtils
											.getenv("DRARALIN_KNIME_SCRIPTS")
									+ MAEFileUtils.separator + "winrun.bat"
									+ "' " + execArgs[execArgs.length - 1] };
						} else if (useWinNothing[0]) {
							execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1];
							execArgs = new String[] { execArgs[execArgs.length - 1] };

						} else if (useWinSh[0]) {

							// Writes the converted command into a temp .sh file that is tracked
							// for cleanup, then runs it as sh with the quoted absolute path.
							File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
							allTempFiles.add(inFile);
							FileWriter fw = new FileWriter(inFile);
							fw.write(MAEFileUtils
									.convertFileName(execArgs[execArgs.length - 1]));
							fw.close();
							execArgs[execArgs.length - 1] = "sh \""
									+ inFile.getAbsolutePath() + "\"";
						} else {
							// Default Windows path: the file names in the command are converted,
							// then the command is prefixed with the run.bat wrapper, which is
							// copied into the scripts directory first if it is missing.
							execArgs[execArgs.length - 1] = MAEFileUtils
									.convertFileName(execArgs[execArgs.length - 1]);

							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"run.bat", logger);
							execArgs = new String[] { "'"
									+ MAEFileUtils
											.getenv("DRARALIN_KNIME_SCRIPTS")
									+ MAEFileUtils.separator + "run.bat" + "' "
									+ execArgs[execArgs.length - 1] };
						}
						logger.info("WINDOWS: '"
								+ execArgs[execArgs.length - 1] + "'");
					}

					// Because every branch above leaves one element, the command goes to
					// MAEFileUtils.exec with tmpDir.
					if (execArgs.length == 1)
						proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
					else
						proc = Runtime.getRuntime().exec(execArgs, null, tmpDir);

					// Published before waitFor so that clearProc, reloadProc and the updater
					// thread can reach the process while it runs.
					procs[0] = proc;
					// Blocks this worker thread, not the node's thread, until the tool exits. The
					// exit code is not read; the presence of the output file is checked later
					// instead.
					proc.waitFor();
					// After a cancel the method returns early, so m_procArr is not set.
					if (m_isCanceled)
						return;

					logger.info("Completed time "
							+ ((System.currentTimeMillis() - startTime) / 1000.0) + " seconds");

					m_procArr[0] = proc;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}// end public void run()
		};

		// Configures slot 0 as a stream view. These values are consumed only by the MAEFileUtils
		// helpers.
		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;

		for (i = 0; i < 1; i++) {
			viewText[i] = "";
		}// end for (int i=0; i<1; i++)

		for (i = 0; i < 1; i++) {
			viewFilesIS[i] = null;
			viewFilesIS2[i] = null;
		}// end for (int i=0; i<1; i++)

		for (i = 0; i < 0; i++) {
			addToViewFilesIS[i] = null;
			addToViewFilesIS2[i] = null;
		}// end for (int i=0; i<0; i++)

		// The Running state is published to the views before either thread starts, so a view
		// opened during the run shows progress.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);
		Thread execThread = new Thread(r1);

		execThread.start();

		// m_stopThread is inherited and is reset before the updater starts, so a stop request from
		// a previous run does not end this one early.
		m_stopThread[0] = false;
		// The updater waits on execThread and copies process output into the view arrays. It is
		// given thisObj because inside this Runnable, this is the Runnable.
		m_thread[0] = new Thread(new Runnable() {
			@Override
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread,
						viewIsStream, viewStream, viewFilesIS, viewFilesIS2,
						viewTextIsHTML, viewStreamFromExec, beforeViewText,
						afterViewText, procs, addToViewFiles,
						addToViewFilesIS, addToViewFilesIS2, addToViewIsStream,
						addToViewStream, addToViewStreamViewNumber, execISout,
						execISerr, executableHasViewThatReadsFromStream,
						viewFiles, addToViewStreamFromExec, viewText, logger,
						thisObj, m_stopThread, m_thread, tmpDir);
			}
		});
		m_procArr[0] = null;
		m_thread[0].start();

		// Anything thrown while joining is swallowed. An error from the tool itself comes back
		// through execError.
		try {
			execThread.join();
		} catch (Throwable t) {
		}

		// The updater is joined after the exec thread so the view state is final before
		// checkAndUpdateViews runs.
		if (m_thread[0] != null)
			m_thread[0].join();
		m_thread[0] = null;
		m_procArr[0] = null;

		// One last refresh of the views from the finished streams and files.
		MAEFileUtils.checkAndUpdateViews(this, logger, viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream,
				addToViewStreamViewNumber, addToViewFilesIS,
				addToViewFilesIS2, viewTextIsHTML, viewIsStream,
				addToViewIsStream, beforeViewText, afterViewText, viewFiles,
				addToViewFiles, executableHasViewThatReadsFromStream,
				execISout, execISerr, procs);

		// if it is canceled
		if (m_isCanceled) {

			// Cancel path: closes the streams first, then deletes files when delete.temp is set.
			// The prefix deletions also remove the "-out.fp" output, since it shares the first
			// input's stem.
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '"
						+ MAEFileUtils
								.substringUntilLast(m_fn_columnName1, ".")
						+ "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(
						logger,
						MAEFileUtils.substringUntilLast(m_fn_columnName1, "."),
						tmpDir);
				logger.debug("checking to delete temporary files starting with '"
						+ MAEFileUtils
								.substringUntilLast(m_fn_columnName2, ".")
						+ "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(
						logger,
						MAEFileUtils.substringUntilLast(m_fn_columnName2, "."),
						tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			// beforeCanceledException is inherited and runs just before the cancel is reported by
			// throwing.
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		// IO-error path: the same cleanup as the cancel path, without debug logging. It then sets
		// ERROR status and rethrows the original IOException.
		if (execError[0] != null) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(
						logger,
						MAEFileUtils.substringUntilLast(m_fn_columnName1, "."),
						tmpDir);
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(
						logger,
						MAEFileUtils.substringUntilLast(m_fn_columnName2, "."),
						tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			throw execError[0];
		}
		int fileNumber = 0;

		BufferedDataTable[] outputBT = new BufferedDataTable[1];

		// One vector of column-spec creators per output table, and there is one output table.
		Vector[] dataColumnSpecCreators = new Vector[1];

		for (i = 0; i < 1; i++)
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();

		DataColumnSpecCreator dcsc = null;

		// Passed to populateOutputDataTables along with the containers and specs.
		boolean[] redoDataTableSpec = new boolean[1];

		BufferedInputStream inputStream = null;
		int fileLength = 0;

		{
			// Built from the same stem expression as the -o argument, so it points at the file the
			// tool was told to write.
			outputFile = new File(tmpDir + sep
					+ MAEFileUtils.substringUntilLast(m_fn_columnName1, ".")
					+ "-out.fp");

			// A missing output file is the only failure signal from a run that started. The state is
			// set to Error and the views are refreshed and logged before throwing.
			if (!outputFile.exists()) {
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				if (m_thread[0] != null && m_thread[0].isAlive())
					m_thread[0].join();
				this.notifyViews(this);

				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);
				throw new Exception("Output file '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName1, ".")
						+ "-out.fp" + "' not found");

			}// end if (!outputFile.exists())

			// fileLength is the file size cast to int. It sizes the single buffer that receives
			// the whole file below.
			inputStream = new BufferedInputStream(new FileInputStream(
					outputFile));
			fileLength = (int) outputFile.length();

		}

		{
			fileNumber = 0;

			{
				// The output table has one column, "FingerPrint", of the FingerPrintCell type.
				dataColumnSpecCreators[fileNumber]
						.add(dcsc = new DataColumnSpecCreator("FingerPrint",
								DataType.getType(FingerPrintCell.class)));

				Hashtable outProps = new Hashtable();
				// Only the first input's precision is copied, and only when it is set, because
				// Hashtable rejects null values. configure has already checked that both inputs
				// match when both declare one.
				String precStr = inData[0]
						.getDataTableSpec()
						.getColumnSpec(this.m_columnName1).getProperties()
						.getProperty(FP_PRECISION_PROPERTY);
				// Hashtable rejects null values
				if (precStr != null)
					outProps.put(FP_PRECISION_PROPERTY, precStr);

				DataColumnProperties prop1 = new DataColumnProperties(outProps);
				dcsc.setProperties(prop1);
			}

		}

		BufferedDataContainer[] bdc = new BufferedDataContainer[1];

		DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[1][];
		// Fills bdc and allColumnSpecs from the creators; allColumnSpecs[0] is later indexed by
		// cell position.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
				dataColumnSpecCreators, exec);

		int rowID = 0, colID = 0;
		RowKey rk = null;

		long outputStartTime = System.currentTimeMillis();
		logger.info("Preparing output");

		boolean continueToNextRow = true;

		boolean anyOutput = false;

		rowID = 0;
		colID = 0;

		DataRow dataRowForKey = null;

		// Iterates the first input. The row it fetches on each pass is not used to build the
		// output key.
		RowIterator rowIterator = null;
		if (inData.length > 0)
			rowIterator = inData[0].iterator();

		// Row keys are kept unique by probing "Row0", "Row1" and so on until an unused one is
		// found. The first pass therefore gets "Row0", and after it is added rowID moves to 1.
		HashSet allRowKeys = new HashSet();

		// On each pass the code reads while available() is above zero, so the first pass takes in
		// the file. The next pass then sees no bytes and clears continueToNextRow, which ends the
		// loop.
		while (true) {
			if (!continueToNextRow)
				break;

			{
				{

					hasErrorsForLine[0] = false;

					dataRowForKey = (rowIterator != null && rowIterator
							.hasNext()) ? rowIterator.next() : null;

					rk = null;
					rk = new RowKey("Row" + rowID);
					while (allRowKeys.contains(rk.toString())) {
						rowID++;
						rk = new RowKey("Row" + rowID);
					}
					allRowKeys.add(rk.toString());

				}
			}

			Vector allDataCells = new Vector();

			anyOutput = true;

			{
				int q = -1;

				{
					fileNumber = 0;

					// If the output file is empty, the first pass already finds nothing. The
					// result is an empty table and no exception, because anyOutput was set before
					// this check.
					if (inputStream.available() > 0) {
						int lengthOfData = 0;
						int available = 0;
						byte b[] = new byte[fileLength];
						while ((available = inputStream.available()) > 0) {

							inputStream.read(b, lengthOfData, available);
							lengthOfData += available;
						}

						logger.info("lengthOfData_0_1=" + lengthOfData
								+ " fileLength_0_1=" + fileLength);

						{
							DataColumnSpec dcs = null;
							try {

								// Looks up the spec for the current cell position,
								// allColumnSpecs[0][0]. If no spec exists there, the exception is
								// caught below and reported as a format error.
								dcs = allColumnSpecs[fileNumber][allDataCells
										.size()];

								// Starts at 32 bits. If the validator throws, the exception is
								// ignored and the default is kept; otherwise its return value is
								// used.
								int prec = DEFAULT_FP_PRECISION;

								try {
									prec = MAEFileUtils
											.validateCanvasBinaryFingerprintFile(
													outputFile
															.getAbsolutePath(),
													m_exec, logger, tmpDir,
													allTempFiles);
								} catch (Exception e) {
								}
								// The entire byte buffer, which holds the full output file,
								// becomes one fingerprint cell.
								allDataCells.add(new FingerPrintCell(prec, b));

							} catch (Exception ex) {
								// Closes the stream and waits for the updater thread before
								// logging the views, so the logged view text is complete.
								inputStream.close();
								if (m_thread[0] != null && m_thread[0].isAlive())
									m_thread[0].join();
								MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
										viewText);
								throw new Exception(
										"Error: output has incorrect format: dcs="
												+ dcs + " is not correct");
							}
						}

					} else {
						continueToNextRow = false;
					}
				}

				boolean isCan = false;
				try {
					// Cancellation is checked on every pass. Unlike the earlier cancel path, this
					// one throws without deleting the temp files.
					exec.checkCanceled();
				} catch (CanceledExecutionException cee) {
					isCan = true;
				}
				if (isCan) {
					inputStream.close();
					this.m_isRunning = false;
					this.m_status = "Canceled";
					this.m_isCanceled = true;
					this.notifyViews(this);
					beforeCanceledException();
					throw new Exception("Canceled");
				}

				if (continueToNextRow) {
					anyOutput = true;

					// Copies the collected cells into an array in insertion order, which matches
					// the column order of allColumnSpecs.
					DataCell[] dc = new DataCell[allDataCells.size()];
					Enumeration en;
					q = 0;
					for (en = allDataCells.elements(); en.hasMoreElements(); q++) {
						dc[q] = (DataCell) en.nextElement();
					}

					DataRow row = new DefaultRow(rk, dc);
					bdc[0].addRowToTable(row);
					rowID++;

					if (hasErrorsForLine[0])
						hasErrors[0] = true;

					if (hasAllErrors[0] && (!hasErrorsForLine[0]))
						hasAllErrors[0] = false;

				}

			}

		}

		// Closed before any view or temp-file cleanup.
		inputStream.close();
		{

			if (!anyOutput) {
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				if (m_thread[0] != null && m_thread[0].isAlive())
					m_thread[0].join();
				this.notifyViews(this);

				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);
				throw new Exception("Output files not found.");
			}

			logger.info("Finished preparing output: time "
					+ ((System.currentTimeMillis() - outputStartTime) / 1000.0) + " seconds");

			// Builds the final BufferedDataTable from each container into outputBT, using
			// redoDataTableSpec and the column specs.
			MAEFileUtils.populateOutputDataTables(outputBT, bdc,
					redoDataTableSpec, allColumnSpecs,
					dataColumnSpecCreators, exec);

		}

		// Success cleanup, in the same order as the cancel path.
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName1, ".")
					+ "'");
			MAEFileUtils
					.clearAllFilesInDirectoryStartingWith(logger,
							MAEFileUtils.substringUntilLast(m_fn_columnName1,
									"."), tmpDir);
			logger.debug("checking to delete temporary files starting with '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName2, ".")
					+ "'");
			MAEFileUtils
					.clearAllFilesInDirectoryStartingWith(logger,
							MAEFileUtils.substringUntilLast(m_fn_columnName2,
									"."), tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}

		// The Finished state is published, m_exec is released, and the completion time is recorded
		// before the table is returned.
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

	/** Compare the precisions of both input columns.
	 * 
	 * @param inSpec1 The first input spec
	 * @param inSpec2 The second input spec
	 * @return an empty string if either of the inputs don't have precision defined, 
	 * a single value precision string otherwise 
	 * @throws InvalidSettingsException if the precisions differ
	 */
	protected String compareInputFPPrecisions(final DataTableSpec inSpec1,
			final DataTableSpec inSpec2) throws InvalidSettingsException {
		// Returns "" when either column is missing or either lacks the precision property. It
		// throws only when both declare a precision and the two differ. For example, "32" and "64"
		// throw, while "32" and "32" return "32".
		DataColumnSpec colSpec1 = inSpec1.getColumnSpec(m_columnName1);
		DataColumnSpec colSpec2 = inSpec2.getColumnSpec(m_columnName2);
		if (colSpec1 == null || colSpec2 == null) {
			return "";
		}
		String prec1 = colSpec1.getProperties()
				.getProperty(FP_PRECISION_PROPERTY, "");
		String prec2 = colSpec2.getProperties()
			.getProperty(FP_PRECISION_PROPERTY, "");
		
		if (prec1.isEmpty() || prec2.isEmpty()) {
			return "";
		}
		
		if (!prec1.equals(prec2)) {
			String message = (String.format("Inputs have different precisions:" +
				" Input 1 has %s bit precision, Input 2 has %s bit precision",
				prec1, prec2));
			throw new InvalidSettingsException(message);
		}
		
		return prec1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		Vector<String> invalidSettingsStrings = new Vector<String>();
		// A stored name that no longer exists in the spec is cleared, so the search below replaces
		// it with the first fingerprint-compatible column.
		if (inSpecs != null && inSpecs[0] != null && m_columnName1 != null
				&& inSpecs[0].getColumnSpec(m_columnName1) == null) {
			m_columnName1 = null;
		}
		if (m_columnName1 == null || m_columnName1.trim().length() == 0) {
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				{
					if (dt.isCompatible(FingerPrintValue.class)) {
						m_columnName1 = inSpecs[0].getColumnSpec(i).getName();
						break;
					}
				}
			}
		}

		// Adds a message instead of throwing at once, so that problems on both ports are collected
		// together.
		if (m_columnName1 == null
				|| m_columnName1.trim().length() == 0
				|| inSpecs == null
				|| inSpecs[0] == null
				|| inSpecs[0].getColumnSpec(m_columnName1) == null
				|| !inSpecs[0].getColumnSpec(m_columnName1).getType()
						.isCompatible(FingerPrintValue.class)) {
			invalidSettingsStrings
					.add("Input needs to be correct type FingerPrintValue,");
		}

		// The second port is resolved and checked the same way as the first.
		if (inSpecs != null && inSpecs[1] != null && m_columnName2 != null
				&& inSpecs[1].getColumnSpec(m_columnName2) == null) {
			m_columnName2 = null;
		}
		if (m_columnName2 == null || m_columnName2.trim().length() == 0) {
			for (int i = 0; i < inSpecs[1].getNumColumns(); i++) {
				DataType dt = inSpecs[1].getColumnSpec(i).getType();
				{
					if (dt.isCompatible(FingerPrintValue.class)) {
						m_columnName2 = inSpecs[1].getColumnSpec(i).getName();
						break;
					}
				}
			}
		}

		if (m_columnName2 == null
				|| m_columnName2.trim().length() == 0
				|| inSpecs == null
				|| inSpecs[1] == null
				|| inSpecs[1].getColumnSpec(m_columnName2) == null
				|| !inSpecs[1].getColumnSpec(m_columnName2).getType()
						.isCompatible(FingerPrintValue.class)) {
			invalidSettingsStrings
					.add("Input needs to be correct type FingerPrintValue,");
		}

		// ////////
		if (inSpecs != null && inSpecs[0] != null && m_columnName1 != null
				&& inSpecs[0].getColumnSpec(m_columnName1) == null) {
			m_columnName1 = null;
		}
		if (m_columnName1 == null || m_columnName1.trim().length() == 0) {
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				{
					if (dt.isCompatible(FingerPrintValue.class)) {
						m_columnName1 = inSpecs[0].getColumnSpec(i).getName();
						break;
					}
				}
			}
		}

		if (m_columnName1 == null
				|| m_columnName1.trim().length() == 0
				|| inSpecs == null
				|| inSpecs[0] == null
				|| inSpecs[0].getColumnSpec(m_columnName1) == null
				|| !inSpecs[0].getColumnSpec(m_columnName1).getType()
						.isCompatible(FingerPrintValue.class)) {
			invalidSettingsStrings
					.add("Input needs to be correct type FingerPrintValue,");
		}

		if (inSpecs != null && inSpecs[1] != null && m_columnName2 != null
				&& inSpecs[1].getColumnSpec(m_columnName2) == null) {
			m_columnName2 = null;
		}
		if (m_columnName2 == null || m_columnName2.trim().length() == 0) {
			for (int i = 0; i < inSpecs[1].getNumColumns(); i++) {
				DataType dt = inSpecs[1].getColumnSpec(i).getType();
				{
					if (dt.isCompatible(FingerPrintValue.class)) {
						m_columnName2 = inSpecs[1].getColumnSpec(i).getName();
						break;
					}
				}
			}
		}

		if (m_columnName2 == null
				|| m_columnName2.trim().length() == 0
				|| inSpecs == null
				|| inSpecs[1] == null
				|| inSpecs[1].getColumnSpec(m_columnName2) == null
				|| !inSpecs[1].getColumnSpec(m_columnName2).getType()
						.isCompatible(FingerPrintValue.class)) {
			invalidSettingsStrings
					.add("Input needs to be correct type FingerPrintValue,");
		}

		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++)
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		// Runs before the collected messages are reported, so a precision mismatch can throw
		// first.
		String precisionStr = compareInputFPPrecisions(inSpecs[0], inSpecs[1]);
		
		DataColumnSpecCreator dcsc = null;
		{
			dataColumnSpecCreators[0]
					.add(dcsc = new DataColumnSpecCreator("FingerPrint",
							FingerPrintCell.TYPE));
			// The property is set only when both inputs declare the same precision; otherwise the
			// output column carries no precision.
			if (!precisionStr.isEmpty()) {
				Map<String, String> outProps = new HashMap<String, String>();
				outProps.put(FP_PRECISION_PROPERTY, precisionStr);

				DataColumnProperties prop1 = new DataColumnProperties(outProps);
				dcsc.setProperties(prop1);
			}
		}
		// Joins the messages with " and ". For example, messages A and B become "A and B".
		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			for (Enumeration en = invalidSettingsStrings.elements(); en
					.hasMoreElements();) {
				String iS = (String) en.nextElement();
				if (en.hasMoreElements())
					invString += (iS + " and ");
				else
					invString += iS;
			}
			throw new InvalidSettingsException(invString);
		}

		// Builds one table spec per creator vector. This mirrors the spec that execute produces,
		// so downstream nodes can be configured before the node runs.
		DataTableSpec[] dts = new DataTableSpec[1];
		for (int i = 0; i < 1; i++) {
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i]
						.size()];
				Enumeration en;
				int j = 0;
				for (en = dataColumnSpecCreators[i].elements(); en
						.hasMoreElements(); j++) {
					dcsc = (DataColumnSpecCreator) en.nextElement();
					allDataColumnSpecsForTable[j] = dcsc.createSpec();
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
		settings.addString(CFG_COLUMN_NAME_1, m_columnName1);
		settings.addString(CFG_COLUMN_NAME_2, m_columnName2);
		settings.addBoolean(CFG_STRICT_INPUT, m_strictInput);

		// The current bundle version is stored so that a later load or validation can log which
		// version saved the node.
		settings.addString("draralin_plugin_version", DraralinUIPlugin
				.getDefault().getBundle().getHeaders()
				.get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		String loadedVersionString = "";
		String currentVersionString = "";
		try {
			// A missing version key is swallowed, and the node is then logged as having been
			// created before versioned settings.
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception e) {
		}
		try {
			currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='"
						+ loadedVersionString + "' current version='"
						+ currentVersionString + "'");
			}
		} catch (Exception e) {
		}

		try {
			// A missing column key leaves the current name unchanged; configure can later replace
			// it by searching for a compatible column.
			m_columnName1 = settings.getString(CFG_COLUMN_NAME_1);
		} catch (Exception e) {
		}
		try {
			m_columnName2 = settings.getString(CFG_COLUMN_NAME_2);
		} catch (Exception e) {
		}
		this.m_strictInput = settings.getBoolean(CFG_STRICT_INPUT);
		try {
			// If any of these keys is missing, the InvalidSettingsException is swallowed. Values
			// read before the missing key keep their loaded values, and the rest keep their
			// current values.
			for (int viewNum = 0; viewNum < 1; viewNum++) {
				viewText[viewNum] = settings.getString("view_" + viewNum);
				beforeViewText[viewNum] = settings.getString("bview_" + viewNum);
				afterViewText[viewNum] = settings.getString("aview_" + viewNum);
				viewTextIsHTML[viewNum] = settings.getBoolean("hview_"
						+ viewNum);
			}
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");
		} catch (final InvalidSettingsException e) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		String loadedVersionString = "";
		String currentVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception e) {
		}
		try {
			currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='"
						+ loadedVersionString + "' current version='"
						+ currentVersionString + "'");
			}
		} catch (Exception e) {
		}

		try {
			// The column keys are only probed here, and errors are ignored. The strict key is the
			// only one whose absence makes validation fail.
			settings.getString(CFG_COLUMN_NAME_1);
		} catch (Exception e) {
		}
		try {
			settings.getString(CFG_COLUMN_NAME_2);
		} catch (Exception e) {
		}
		settings.getBoolean(CFG_STRICT_INPUT);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		try {// load internal state of node

			final File f = new File(nodeInternDir, "internalData.xml");
			// A missing internals file leaves the current status and view texts unchanged.
			if (!f.exists()) {
				return;
			}
			final FileInputStream fis = new FileInputStream(f);
			final NodeSettingsRO config = NodeSettings.loadFromXML(fis);
			fis.close();
			// A missing status key raises InvalidSettingsException. It is rethrown below as an
			// IOException with the original exception as its cause.
			m_status = config.getString("status_setting");
			m_isRunning = config.getBoolean("isrunning_setting");
			m_isCanceled = config.getBoolean("iscanceled_setting");
			m_isComplete = config.getBoolean("iscomplete_setting");
			m_isError = config.getBoolean("iserror_setting");

			// Each view's sub-config is read on its own, and a failure there is ignored so it does
			// not abort loading.
			for (int viewNum = 0; viewNum < 1; viewNum++) {
				try {
					Config subConfig = config
							.getConfig("view_" + (viewNum));
					viewText[viewNum] = subConfig.getString("view");
					beforeViewText[viewNum] = subConfig.getString("bview");
					afterViewText[viewNum] = subConfig.getString("aview");
					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				} catch (Exception e) {
				}
			}

		} catch (final InvalidSettingsException ise) {
			final IOException ioe = new IOException(ise.getMessage());
			ioe.initCause(ise);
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

		// The view and status state is stored under the root name FingerPrintCombine_internal.
		Config config = new NodeSettings("FingerPrintCombine_internal");

		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (int viewNum = 0; viewNum < 1; viewNum++) {
			Config subConfig = config.addConfig("view_" + (viewNum));
			if (viewText[viewNum] != null) {
				// Removes form-feed characters from the view text and writes the stripped text
				// back into the field as well as into the saved config.
				viewText[viewNum] = viewText[viewNum].replaceAll(
						String.valueOf('\f'), "");
				subConfig.addString("view", viewText[viewNum]);
			}// end if (viewText[viewNum]!=null)
			else
				subConfig.addString("view", "");
			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
			if (beforeViewText[viewNum] != null)
				subConfig.addString("bview", beforeViewText[viewNum]);
			else
				subConfig.addString("bview", "");
			if (afterViewText[viewNum] != null)
				subConfig.addString("aview", afterViewText[viewNum]);
			else
				subConfig.addString("aview", "");
		}

		Config settings = config;

		// Uses the same file name that loadInternals reads.
		final File f = new File(nodeInternDir, "internalData.xml");
		final FileOutputStream fos = new FileOutputStream(f);

		config.saveToXML(fos);

	}

}
