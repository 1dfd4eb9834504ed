/*
 * Runs an external hierarchical clustering utility from a KNIME node and turns its per-split
 * statistics into an eight-column table. execute writes the chosen input column to a temporary
 * file, or copies an existing matrix file, and builds a command line under the DRARALIN directory.
 * It then starts the process on one thread and view updating on a second, joins both, and parses
 * the .stats file left in the temporary directory line by line. Status flags and the one-slot view
 * arrays (text, streams, files, process) are shared by execute, both threads, the MAEFileUtils
 * helpers and the callbacks clearProc and reloadProc. configure publishes the same column list
 * that execute fills; settings carry the column name and linkage type, while internals persist the
 * status flags and view text.
 */
package com.draralin.knime.node.fullhierarchcluster;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixCell;
import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.maestro.MaestroValue;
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
import java.io.OutputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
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

/**
 * This is the model implementation of FullHierarchicalClustering. This does
 * hierarchical clustering on a set of Canvas matrix thereby producing a
 * canvas_base and canvas_stats file, which has the statistical information for
 * each split.
 * 
 */
public class FullHierarchicalClusteringNodeModel extends SchroNodeModel {

	/**
	 * Reference to this model that the anonymous threads in execute and the helper calls use to
	 * reach the shared view arrays; the constructor assigns it.
	 */
	FullHierarchicalClusteringNodeModel thisObj = null;

	static String nodeName = "FullHierarchicalClustering";

	/**
	 * Gets current date-time as a String
	 * 
	 * @return date String
	 */
	static String getDateString() {
		// Formats the current time with a fixed hour-first pattern; if building or applying that
		// formatter throws, it falls back to the locale's short-date, long-time format so the log
		// line still gets a timestamp.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"HH:mm:ss MM.dd.yyyy");
			return (sdf.format(Calendar.getInstance().getTime()));
		} catch (Exception e) {
		}
		return DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.LONG).format(
				Calendar.getInstance().getTime());
	}

	/**
	 * One slot per external process; execute clears it before a run and the process thread stores
	 * the started process here, so the helpers and clearProc/reloadProc can reach its streams.
	 */
	Process[] procs = new Process[1];
	// if this is true, use winrun rather than run+.bat for windows
	boolean[] useWinRun = new boolean[1];
	// if this is true, use winsh rather than run+.bat for windows
	boolean[] useWinSh = new boolean[1];
	// if this is true, use no wrapper for windows
	boolean[] useWinNothing = new boolean[1];
	// windows and linux
	// if this is true, the executable is supposed to have a view (but maybe
	// errored out), this needs to stay at true if there is a view that reads
	// from the stream, otherwise the node will not be able to know when the
	// executable is finished before another one is run. THIS MUST BE SET TRUE,
	// unless you know that views do not read from the stream
	// (MUST always initialize this to true if node has a view)
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];

	// !!! Add an int to the addToViewStreamFromExec array for each view that
	// is added
	int[] viewStreamFromExec = new int[1];
	/**
	 * The reset loop in execute indexes all of these zero-length arrays with one counter, so their
	 * lengths have to grow together; at length zero that loop runs no times.
	 */
	int[] addToViewStreamFromExec = new int[0];

	// 0=open from file, 1=system command, 2=stream
	// !!! Add an int to the addToViewStream array for each view that is added
	int[] viewStream = new int[1];
	int[] addToViewStream = new int[0];
	int[] addToViewStreamViewNumber = new int[0];

	/**
	 * True when view 0 is fed from a stream; execute sets it true, together with viewStream[0] =
	 * 2, before starting the threads.
	 */
	boolean[] viewIsStream = new boolean[1];
	boolean[] addToViewIsStream = new boolean[0];

	/**
	 * File per view for the file-based view source; cleared to null at the start of each run.
	 */
	File[] viewFiles = new File[1];
	File[] addToViewFiles = new File[0];

	/**
	 * Hands every view array for the given process slot to MAEFileUtils.clearProc and refreshes
	 * the views only when that helper reports a change.
	 */
	public void clearProc(int procNum) {
		boolean notify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream,
				viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout,
				execISerr, logger, procNum);
		if (notify) {
			notifyViews(this);
		}
	}

	/**
	 * Passes the per-slot arrays, the process array and the view file settings to
	 * MAEFileUtils.reloadProc so the view for procNum can be rebuilt; unlike clearProc it does not
	 * call notifyViews itself.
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
	 * Type names handed to validateSpecs in configure to pick the input column.
	 */
	public static final String[] m_allowedInputTypes = { "CanvasMatrix" };

	/**
	 * Name of the input column; configure replaces it with the result of validateSpecs, and
	 * execute falls back to column 0 when the name is not found in the table.
	 */
	String m_columnName = "";
	/**
	 * Holds the temporary input file name of the current run; execute derives the .base and .stats
	 * names and the temp-file cleanup prefix from it.
	 */
	String m_fn_columnName = "";
	/**
	 * Settings key for the linkage type; loadValidatedSettingsFrom and validateSettings both read
	 * it outside any try block, so settings lacking it fail with InvalidSettingsException.
	 */
	static String CFG_LINKAGE_TYPE = "linkage_type";
	/**
	 * Appended unchanged after -linkage on the command line, so whatever string is stored here
	 * reaches the utility as is.
	 */
	String m_linkageType = "average";

	// Node logger instance.
	public static NodeLogger logger = NodeLogger
			.getLogger(FullHierarchicalClusteringNodeModel.class);

	/**
	 * Per-view flag passed to logViewsOnError when a run ends without output.
	 */
	public boolean[] viewShouldLogOnError = new boolean[1];
	public boolean[] viewTextIsHTML = new boolean[1];
	public String[] beforeViewText = new String[1];
	public String[] viewText = new String[1];
	public String[] afterViewText = new String[1];
	/**
	 * Set to the wall-clock time in milliseconds only when a run reaches the end of execute
	 * without throwing.
	 */
	public long m_endOfExecutionTime = 0;

	{
		// Starts every view string empty rather than null, so concatenation and saveInternals see
		// text from the first use.
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}
	}

	// !!! must add an InputStream for each view!
	public InputStream[] viewFilesIS = new InputStream[1];
	/**
	 * Second input stream per view, cleared to null together with viewFilesIS at each run.
	 */
	public InputStream[] viewFilesIS2 = new InputStream[1];
	public InputStream[] addToViewFilesIS = new InputStream[0];
	public InputStream[] addToViewFilesIS2 = new InputStream[0];
	/**
	 * Standard output and error streams of the external process, one slot each; they are passed to
	 * the helpers and closed at the end of execute or on cancel.
	 */
	public InputStream[] execISout = new InputStream[1];
	public InputStream[] execISerr = new InputStream[1];
	/**
	 * View-updating thread for the single process; execute creates it, joins it and resets the
	 * slot to null after the run.
	 */
	Thread[] m_thread = new Thread[1];
	{
		m_thread[0] = null;
	}

	/**
	 * Process slot shared with the view thread; execute clears it before starting that thread and
	 * again after both threads are joined.
	 */
	public Process[] m_procArr = new Process[1];
	{
		m_procArr[0] = null;
	}

	/**
	 * Constructor for the node model.
	 */
	protected FullHierarchicalClusteringNodeModel() {

		// one incoming port and one outgoing port is assumed
		super(1, 1);

		// useWinRun is not assigned here and keeps the array default false; with these values a
		// Windows run takes the run.bat branch in execute.
		for (int i = 0; i < 1; i++) {
			// WINDOWS doesn't support /bin/sh, but could
			// use run with "sh batch.sh"
			// if it is sh (~/.cAdmin.job exists), else use no wrapper
			// if the executable is a windows exe
			useWinSh[i] = false;
			useWinNothing[i] = false;
			executableHasViewThatReadsFromStream[i] = true;
		}
		thisObj = this;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// used for processes that can handle multiple strings passed in
		HashMap[] smilesColToMolCol = new HashMap[1];
		// One empty map per input for writeTypeToFileFromColumn; the loop bound 1 matches the
		// single input port.
		for (int i = 0; i < 1; i++) {
			smilesColToMolCol[i] = new HashMap();
		}

		final String newline = MAEFileUtils.newline;

		// Clears job ids left from an earlier run before this run can add any.
		allJobIdsToWaitFor.removeAllElements();

		// check that temporary directory exists and is valid
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		// Fails before any temp file or process is created when the license check fails or the
		// temporary directory is missing or not a directory.
		if (!DraralinUIPlugin
				.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}

		// The temporary directory from preferences is both where the input file is written and the
		// working directory of the process, so relative output names on the command line land
		// there too.
		String tmpDirPath = DraralinUIPlugin.getDefault()
				.getPreferenceStore().getString("temp.dir");
		File tmpDirFile = new File(tmpDirPath);
		if (!tmpDirFile.exists() || !tmpDirFile.isDirectory()) {
			throw new Exception(
					"Temporary Directory '"
							+ tmpDirPath
							+ "' does not exist, please double check "
							+ "this setting in the Properties dialog box under KNIME->Draralin");
		}
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = viewText[i] = afterViewText[i] = "";
			viewTextIsHTML[i] = false;
		}

		// Without the DRARALIN variable there is no path to the utility; the status flags are set
		// to the error state and views are notified before the exception leaves the method.
		String draralinDir = MAEFileUtils.getenv("DRARALIN");
		if (draralinDir == null) {
			Exception e = new FileNotFoundException(
					"DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw e;
		}
		// The trailing separator lets the utility path be built by plain concatenation of
		// DRARALIN, utilities and canvasHCBuild.
		draralinDir = draralinDir + MAEFileUtils.separator;

		m_exec = exec;
		// Per-run error tracking: hasErrors turns true if any parsed line had errors, hasAllErrors
		// stays true only while every line so far had errors, and hasErrorsForLine is reset for
		// each stats line.
		String[] cmdlines = new String[1];
		boolean[] hasErrors = new boolean[1];
		boolean[] hasAllErrors = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];

		// reset per-run state
		for (int i = 0; i < 1; i++) {
			hasErrors[i] = false;
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;
		}
		for (int i = 0; i < 1; i++) {
			procs[i] = null;
		}
		for (int i = 0; i < 1; i++) {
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

		// build the canvasHCBuild command line
		for (int execNum = 0; execNum < 1; execNum++) {
			{
				// Starts the command with the utility path; input, output and linkage flags are
				// appended once the input file name is known.
				cmdlines[execNum] = draralinDir + "utilities"
						+ MAEFileUtils.separator + "canvasHCBuild " + "  ";
			}
		}

		// A missing or empty column name gives a negative index, which falls back to the first
		// column.
		int columnIndex = inData[0].getDataTableSpec().findColumnIndex(
				thisObj.m_columnName);
		if (columnIndex < 0) {
			columnIndex = 0;
		}
		int columnIndexValue = columnIndex;

		// The column type selects both the input flag and the temp file suffix, checked in this
		// order so the first compatible type wins; CanvasMatrix also enables the copy shortcut
		// below. If no listed type matches, both strings stay empty, so the file gets no suffix
		// and no type flag is passed.
		DataType columnType = inData[0].getDataTableSpec()
				.getColumnSpec(columnIndexValue).getType();
		String preString = "";
		String postString = "";
		boolean m_isMatrix = false;
		if (columnType.isCompatible(MaestroValue.class)) {
			preString = "-imae";
			postString = ".mae";
		} else if (columnType.isCompatible(SmilesValue.class)) {
			preString = "-ismi";
			postString = ".smi";
		} else if (columnType.isCompatible(SdfValue.class)) {
			preString = "-isd";
			postString = ".sd";
		} else if (columnType.isCompatible(FingerPrintValue.class)) {
			preString = "-ifp";
			postString = ".fp";
		} else if (columnType.isCompatible(CanvasMatrixValue.class)) {
			preString = "-im";
			postString = ".mat";
			m_isMatrix = true;
		} else if (columnType.isCompatible(Mol2Value.class)) {
			preString = "-imol2";
			postString = ".mol2";
		} else if (columnType.isCompatible(PdbValue.class)) {
			preString = "-ipdb";
			postString = ".pdb";
		}

		// write input to file
		File inputFile = null;
		String inputFileName = "";

		HashMap<String, String> keyToTitle = null;
		{
			{
				// createTempFile places the file in the temp directory with a generated unique
				// middle part, so two runs never share an input file name.
				inputFile = File.createTempFile(
						"FullHierarchicalClustering_in_", postString, tmpDirFile);
				// deleteOnExit removes the file when the JVM exits even if the delete.temp
				// preference is off or the run aborts before cleanup.
				inputFile.deleteOnExit();
				allTempFiles.add(inputFile);
				inputFileName = inputFile.getName();
				final long prevInputTime = System.currentTimeMillis();
				logger.info("Preparing input file '"
						+ inputFile.getAbsolutePath() + "'");

				// Only the first row's cell is inspected: when it is a CanvasMatrixCell already
				// stored on disk, its file is copied byte for byte instead of writing the rows, so
				// further rows do not contribute to the input.
				if (m_isMatrix && inData[0].iterator().hasNext()
						&& ((CanvasMatrixCell) inData[0]
								.iterator().next().getCell(columnIndexValue))
								.isSavedAsFile()) {
					String filename = ((CanvasMatrixCell) inData[0].iterator()
							.next().getCell(columnIndexValue)).getFileName();
					// A stored matrix whose file no longer exists is reported before any process
					// starts: status is set to ERROR and beforeCanceledException is called before
					// throwing.
					if (!new File(filename).exists()) {
						logger.error("Matrix file '" + filename
								+ "' does not exist.");
						setStatus(Status.ERROR);
						beforeCanceledException();
						throw new Exception("Matrix file '" + filename
								+ "' does not exist.");
					}
					InputStream in = new FileInputStream(filename);
					try {
						OutputStream out = new FileOutputStream(inputFile);
						try {
							// Copies in 1024-byte chunks until read returns a non-positive count;
							// the nested finally blocks close the output and then the input even
							// when a write fails.
							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
				} else {

					// Otherwise every row of the chosen column is written in the format picked
					// above.
					MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0],
							columnIndexValue, keyToTitle, false, m_exec,
							smilesColToMolCol[0], m_columnName);
				}
				logger.info("Finished preparing file time "
						+ ((System.currentTimeMillis() - prevInputTime) / 1000.0)
						+ " seconds");
			}
		}

		// Fallback name with a 5-character random part and the same suffix, used only when the
		// name is blank.
		if (inputFileName.trim().length() == 0) {
			inputFileName = "FullHierarchicalClustering_in_"
					+ MAEFileUtils.randomAsciiString(5) + postString;
		}

		m_fn_columnName = inputFileName;

		// Worked example: for an input named FullHierarchicalClustering_in_42.mat with average
		// linkage, taking substringUntilLast as the text before the last dot, the command ends
		// with -im FullHierarchicalClustering_in_42.mat -ob FullHierarchicalClustering_in_42.base
		// -os FullHierarchicalClustering_in_42.stats -linkage average.
		cmdlines[0] += (" " + preString + " " + m_fn_columnName);
		// The .stats name built in the next line must match the file execute opens after the run;
		// both use the same prefix expression.
		cmdlines[0] += " -ob " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".base";
		cmdlines[0] += " -os " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".stats";
		cmdlines[0] += " -linkage " + m_linkageType;
		final String[] cmdlinesCopy = cmdlines;

		final BufferedDataTable[] inputTables = inData;
		// The thread cannot throw checked exceptions, so an IO or interrupt failure is stored here
		// and rethrown by execute after both threads are joined.
		final Exception[] execFailure = new Exception[1];
		Thread execThread = new Thread() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void run() {

				try {
					Process proc = null;
					int m_rowNumber = 1;
					{
						final long prevTime = System.currentTimeMillis();
						logger.info(getDateString() + ": Running " + "cmdline["
								+ 0 + "]='" + "=" + cmdlinesCopy[0] + "'");

						// The whole command stays one string; on Windows it may be rewrapped
						// below, elsewhere it goes to MAEFileUtils.exec as is.
						String[] execArgs = { cmdlinesCopy[0] };
						if (MAEFileUtils.isWindows) {
							if (useWinRun[0]) {
								// For winrun, everything up to and including the first 'run ' is
								// dropped, so 'x run canvasHCBuild ...' becomes 'canvasHCBuild
								// ...' before winrun.bat is prefixed.
								if (execArgs[execArgs.length - 1].indexOf("run ") >= 0) {
									execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1]
											.substring(execArgs[
											        execArgs.length - 1].indexOf("run ") + 4);
								}
								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat",
										logger);
								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js",
										logger);

								execArgs = new String[] {
										"'"
												+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
												+ MAEFileUtils.separator + "winrun.bat' "
												+ execArgs[execArgs.length - 1] };
							} else if (useWinNothing[0]) {
								// WINDOWS doesn't support /bin/sh, run normally
								execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1];
								execArgs = new String[] { execArgs[execArgs.length - 1] };
							} else if (useWinSh[0]) {
								// WINDOWS doesn't support /bin/sh, but could
								// use run with "sh batch.sh"
								// if it is sh (~/.cAdmin.job exists), else use
								// no wrapper
								File inFile = File.createTempFile(
										"ChemExternalTool_in_sh_", ".sh", tmpDirFile);
								// The generated script is added to allTempFiles so it is removed
								// with the other recorded temp files when delete.temp is set.
								allTempFiles.add(inFile);
								FileWriter fw = new FileWriter(inFile);
								fw.write(MAEFileUtils
										.convertFileName(execArgs[execArgs.length - 1]));
								fw.close();
								execArgs[execArgs.length - 1] = "sh \""
										+ inFile.getAbsolutePath() + "\"";
							} else {
								// Default Windows path: file names in the command are converted,
								// run.bat is copied to the scripts directory if absent, and the
								// command is prefixed with that script.
								execArgs[execArgs.length - 1] = MAEFileUtils
										.convertFileName(execArgs[execArgs.length - 1]);
								// check if we need to copy the run+ script
								MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",
										logger);

								// run job
								execArgs = new String[] {
										"'"
												+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
												+ MAEFileUtils.separator + "run.bat' "
												+ execArgs[execArgs.length - 1] };
							}
							logger.info("WINDOWS: " + "'"
									+ execArgs[execArgs.length - 1] + "'");
						}

						// A one-element array is run through MAEFileUtils.exec with the temp
						// directory as working directory; longer arrays go to Runtime.exec
						// directly.
						if (execArgs.length == 1) {
							proc = MAEFileUtils.exec(execArgs[0], null, tmpDirFile);
						} else {
							proc = Runtime.getRuntime().exec(execArgs, null,
									tmpDirFile);
						}
						// Publishing the process before waiting lets the view thread and
						// clearProc/reloadProc attach to its streams while it runs.
						procs[0] = proc;

						// Blocks this thread, not the node, until the utility exits; the exit code
						// is not examined, so failure shows up later as a missing .stats file or
						// no parsed rows.
						proc.waitFor();
						// A cancel during the wait skips storing the process; execute then sees
						// m_isCanceled and takes the cancel path.
						if (m_isCanceled) {
							return;
						}

						logger.info("Completed time "
								+ ((System.currentTimeMillis() - prevTime) / 1000.0)
								+ " seconds");
						m_procArr[0] = proc;
					}

				}

				catch (IOException ioe) {
					ioe.printStackTrace();
					execFailure[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					execFailure[0] = ie;
				}
			}
		};

		// 0=open from file, 1=system command, 2=stream
		// !!! Add an int to the viewStream array for each view that is added
		// (indicate where the data is coming from)
		viewIsStream[0] = true;

		// Code 2 marks view 0 as fed from a stream, with viewStreamFromExec pointing at index 0.
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;

		for (int execNum = 0; execNum < 1; execNum++) {
			viewText[execNum] = "";
		}
		for (int execNum = 0; execNum < 1; execNum++) {
			viewFilesIS[execNum] = null;
			viewFilesIS2[execNum] = null;
		}
		for (int execNum = 0; execNum < 0; execNum++) {
			addToViewFilesIS[execNum] = null;
			addToViewFilesIS2[execNum] = null;
		}

		// Status goes to running and views are notified before either thread starts, so an open
		// view reflects the run from the start.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);

		// execute external program thread
		{
			execThread.start();
		}

		// Program outputs views and displays them in a separate thread
		{
			// Cleared before the view thread starts; it is passed to the helper together with
			// m_thread.
			m_stopThread[0] = false;
			m_thread[0] = new Thread() {
				@Override
				public void run() {
					MAEFileUtils.waitForExecThreadAndUpdateViews(thisObj.m_procArr,
							execThread, thisObj.viewIsStream,
							thisObj.viewStream, thisObj.viewFilesIS,
							thisObj.viewFilesIS2, thisObj.viewTextIsHTML,
							thisObj.viewStreamFromExec, thisObj.beforeViewText,
							thisObj.afterViewText, thisObj.procs,
							thisObj.addToViewFiles, thisObj.addToViewFilesIS,
							thisObj.addToViewFilesIS2,
							thisObj.addToViewIsStream, thisObj.addToViewStream,
							thisObj.addToViewStreamViewNumber, thisObj.execISout,
							thisObj.execISerr,
							thisObj.executableHasViewThatReadsFromStream,
							thisObj.viewFiles, thisObj.addToViewStreamFromExec,
							thisObj.viewText, logger, thisObj, m_stopThread,
							thisObj.m_thread, tmpDirFile);
				}
			};
			// will be 1 proc per thread
			thisObj.m_procArr[0] = null;
			m_thread[0].start();
		}

		// wait for both threads to finish
		try {
			// The process thread is joined first and any failure of that join is ignored; then the
			// view thread, after which both slots are cleared so a later run starts from null.
			execThread.join();
		} catch (Throwable ex) {
		}
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;
		thisObj.m_procArr[0] = null;

		// check for errors and terminate if necessary
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, thisObj.viewFilesIS,
				thisObj.viewFilesIS2, thisObj.viewStreamFromExec,
				thisObj.addToViewStreamFromExec, thisObj.viewStream,
				thisObj.viewText, thisObj.addToViewStream,
				thisObj.addToViewStreamViewNumber, thisObj.addToViewFilesIS,
				thisObj.addToViewFilesIS2, thisObj.viewTextIsHTML,
				thisObj.viewIsStream, thisObj.addToViewIsStream,
				thisObj.beforeViewText, thisObj.afterViewText,
				thisObj.viewFiles, thisObj.addToViewFiles,
				thisObj.executableHasViewThatReadsFromStream, thisObj.execISout,
				thisObj.execISerr, thisObj.procs);

		// check for cancellation and terminate if necessary
		if (m_isCanceled) {
			// Cancel cleanup order: readers, view and process streams, then, if the delete.temp
			// preference is on, every file in the temp directory starting with the input prefix
			// plus the recorded temp files.
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(thisObj.viewFilesIS,
					thisObj.viewFilesIS2, thisObj.addToViewFilesIS,
					thisObj.addToViewFilesIS2, thisObj.execISout,
					thisObj.execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						MAEFileUtils.substringUntilLast(m_fn_columnName, "."),
						tmpDirFile);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		// A captured failure from the process thread is rethrown only after cancel is ruled out,
		// so a canceled run always reports Canceled.
		if (execFailure[0] != null) {
			setStatus(Status.ERROR);
			throw execFailure[0];
		}

		boolean[] redoDataTableSpec = new boolean[1];
		BufferedDataTable[] outputBT = new BufferedDataTable[1];

		@SuppressWarnings("unchecked")
		Vector[] dataColumnSpecCreators = new Vector[1];
		{
			for (int i = 0; i < 1; i++) {
				dataColumnSpecCreators[i] = new Vector();
			}
			DataColumnSpecCreator dcsc = null;

			{
				{
					{
						// These eight columns, in this order, must match both the comma-separated
						// fields of each .stats line and the list in configure; changing one
						// without the others breaks parsing or the declared spec.
						dataColumnSpecCreators[0]
								.add(new DataColumnSpecCreator(
										"NumberOfClusters", DataType
												.getType(IntCell.class)));
						dataColumnSpecCreators[0]
								.add(new DataColumnSpecCreator(
										"NumberOfNonSingletonClusters",
										DataType.getType(IntCell.class)));
						dataColumnSpecCreators[0]
								.add(new DataColumnSpecCreator(
										"R-Squared(RSQ)", DataType
												.getType(DoubleCell.class)));
						dataColumnSpecCreators[0]
								.add(new DataColumnSpecCreator(
										"Semipartial R-Squared(SPRSQ)",
										DataType.getType(DoubleCell.class)));
						dataColumnSpecCreators[0]
								.add(new DataColumnSpecCreator(
										"SPRSQRank", DataType
												.getType(IntCell.class)));
						dataColumnSpecCreators[0]
								.add(new DataColumnSpecCreator(
										"Kelley Penalty", DataType
												.getType(DoubleCell.class)));
						dataColumnSpecCreators[0]
								.add(new DataColumnSpecCreator(
										"IsKelleyGlobalMinimum", DataType
												.getType(IntCell.class)));
						dataColumnSpecCreators[0]
								.add(new DataColumnSpecCreator(
										"MergeDistance", DataType
												.getType(DoubleCell.class)));
					}
				}
			}

		}
		BufferedDataContainer[] bdc = new BufferedDataContainer[1];

		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

		// bdc and allColumnSpecs are filled here from the creators; the parsing loop below uses
		// both.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
				dataColumnSpecCreators, exec);

		boolean readDataLine = false;
		String dataLine = "";
		BufferedReader statsReader = null;
		ByteCountingStream statsCounter = null;
		int rowID = 0;
		int colID = 0;
		final long prevOutputTime = System.currentTimeMillis();
		logger.info("Preparing output");

		statsReader = null;
		statsCounter = null;
		// The stats path is rebuilt from the temp directory and the input prefix, matching the -os
		// argument, because the process ran with the temp directory as working directory.
		File statsFile = new File(tmpDirFile
				+ MAEFileUtils.separator
				+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
				+ ".stats");
		// No stats file means the utility produced nothing; the view thread is joined if still
		// alive so its text is complete before views are notified and logged.
		if (!statsFile.exists()) {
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
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
					viewText);
			throw new Exception("Output file '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".stats"
					+ "' not found");
		}
		// The byte-counting wrapper sits under the reader; the reader is registered in
		// allTempReaders so each exit path that calls clearReaders closes it.
		statsCounter = new ByteCountingStream(new FileInputStream(statsFile));
		statsReader = new BufferedReader(new InputStreamReader(statsCounter));
		allTempReaders.add(statsReader);
		{
			// skip the header line
			statsReader.readLine();

			// anyOutput records whether at least one row was produced; continueToNextRow is
			// updated by the parser through a one-element array, since Java passes the boolean by
			// value.
			boolean anyOutput = false;
			boolean continueToNextRow = true;
			rowID = 0;
			colID = 0;

			RowIterator rowIterator = null;
			HashSet<String> allRowKeys = new HashSet<String>();
			DataRow keyDataRow = null;
			if (inData.length > 0) {
				rowIterator = inData[0].iterator();
			}

			while (continueToNextRow) {
				// one output row per line of the stats file
				boolean[] continueToNextRowArr = new boolean[] { continueToNextRow };
				hasErrorsForLine[0] = false;

				keyDataRow = null;
				// advance the input row iterator; its keys are not used
				if (rowIterator != null && rowIterator.hasNext()) {
					keyDataRow = rowIterator.next();
				}
				RowKey rk = null;
				// Keys are Row0, Row1, ... in output order; rowID advances only when a row is
				// added, and the while loop skips any key already in the set, so keys stay unique.
				rk = new RowKey("Row" + rowID);
				while (allRowKeys.contains(rk.toString())) {
					rowID++;
					rk = new RowKey("Row" + rowID);
				}
				allRowKeys.add(rk.toString());
				Vector allDataCells = new Vector();

				// parse the next line of the stats file into cells

				dataLine = "";
				readDataLine = false;
				try {
					// A null line and a read exception both count as end of data; the parser is
					// still called so it can set continueToNextRow to false.
					dataLine = statsReader.readLine();
					readDataLine = dataLine != null;
				} catch (Exception e) {
					// no more data here, so go to the next line
					readDataLine = false;
				}
				// Parses the line on commas against the eight column specs into allDataCells;
				// through its array arguments it sets hasErrorsForLine and whether another row
				// should follow.
				anyOutput = MAEFileUtils.fillOneCSVRowFromString(
						readDataLine, dataLine, false, statsReader, true,
						allDataCells, dataColumnSpecCreators[0].size(), ",",
						allColumnSpecs[0], hasErrorsForLine, 0,
						continueToNextRowArr, anyOutput, m_thread, logger,
						viewShouldLogOnError, viewText);
				continueToNextRow = continueToNextRowArr[0];

				boolean isCan = false;
				// Cancellation is polled once per stats line; on cancel the reader is closed and
				// status set before the exception is thrown.
				try {
					exec.checkCanceled();
				} catch (CanceledExecutionException ce) {
					isCan = true;
				}
				// check if canceled and exit if necessary
				if (isCan) {
					MAEFileUtils.clearReaders(allTempReaders);
					m_isRunning = false;
					m_status = "Canceled";
					m_isCanceled = true;
					notifyViews(this);
					beforeCanceledException();
					throw new Exception("Canceled");
				}

				if (continueToNextRow) {
					anyOutput = true;
					// Copies the parsed cells in order into the row; the number of cells comes
					// from the parser, not from the spec.
					DataCell[] dc = new DataCell[allDataCells.size()];
					int q = 0;
					{
						{
							Enumeration en = allDataCells.elements();
							while (en.hasMoreElements()) {
								dc[q] = (DataCell) en.nextElement();
								q++;
							}
						}
					}
					DataRow row = new DefaultRow(rk, dc);
					bdc[0].addRowToTable(row);
					rowID++;

					// Example: lines with errors, then clean, then errors leave hasErrors true and
					// hasAllErrors false; hasAllErrors stays true only if every line had errors.
					if (hasErrorsForLine[0]) {
						hasErrors[0] = true;
					}
					if (hasAllErrors[0] && !hasErrorsForLine[0]) {
						hasAllErrors[0] = false;
					}

				}
			}
			// When no row was produced the run ends as an error, after the view thread is joined
			// and the view text logged.
			if (!anyOutput) {
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				if (m_thread[0] != null && m_thread[0].isAlive()) {
					m_thread[0].join();
				}
				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);
				MAEFileUtils.clearReaders(allTempReaders);
				throw new Exception("Output files not found.");
			}

		}

		logger.info("Finished preparing output: time "
				+ ((System.currentTimeMillis() - prevOutputTime) / 1000.0)
				+ " seconds");

		// populate data tables
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec,
				allColumnSpecs, dataColumnSpecCreators, exec);

		// Normal-exit cleanup mirrors the cancel path: readers, view streams, then temp files when
		// delete.temp is set.
		MAEFileUtils.clearReaders(allTempReaders);

		// close view input streams
		MAEFileUtils.closeAllViewInputStreams(thisObj.viewFilesIS,
				thisObj.viewFilesIS2, thisObj.addToViewFilesIS,
				thisObj.addToViewFilesIS2, thisObj.execISout, thisObj.execISerr);

		// delete temporary files and set status variables
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_fn_columnName, "."),
					tmpDirFile);
			MAEFileUtils.clearFiles(allTempFiles);
		}

		// Final status is set and views notified; m_exec is dropped so the context is not held
		// after the run.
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

		// validateSpecs may replace the configured column name with one that fits the allowed
		// types; execute then looks up that name.
		m_columnName = validateSpecs(inSpecs[0], m_columnName,
				m_allowedInputTypes);
		final int numInputs = 1;
		@SuppressWarnings("unchecked")
		Vector[] dataColumnSpecCreators = new Vector[numInputs];
		DataColumnSpecCreator dcsc = null;
		{
			for (int i = 0; i < numInputs; i++) {
				dataColumnSpecCreators[i] = new Vector();
			}
			// Same eight columns as execute builds; the output spec does not depend on the input,
			// so it is known before running.
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("NumberOfClusters", DataType.getType(IntCell.class)));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("NumberOfNonSingletonClusters", DataType.getType(IntCell.class)));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("R-Squared(RSQ)", DataType.getType(DoubleCell.class)));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Semipartial R-Squared(SPRSQ)",DataType.getType(DoubleCell.class)));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("SPRSQRank", DataType.getType(IntCell.class)));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Kelley Penalty",DataType.getType(DoubleCell.class)));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("IsKelleyGlobalMinimum",DataType.getType(IntCell.class)));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("MergeDistance", DataType.getType(DoubleCell.class)));
		}

		DataTableSpec[] dts = new DataTableSpec[numInputs];
		{
			for (int i = 0; i < numInputs; i++) {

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
		}
		return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		// The bundle version is stored so later loads can log when a node saved by another version
		// is opened.
		settings.addString("column_name", m_columnName);
		settings.addString(CFG_LINKAGE_TYPE, m_linkageType);
		settings.addString("draralin_plugin_version",
				DraralinUIPlugin.getDefault()
						.getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// The version is only logged; a missing or different version never blocks loading, and any
		// error while reading it is ignored.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings
					.getString("draralin_plugin_version");
		} catch (Exception e) {
		}
		try {
			final String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders().get(
							"Bundle-Version");
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {
				logger
						.info("Loading node created before Draralin nodes v10036, "
								+ "current version='" + currentVersionString + "'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='"
							+ loadedVersionString + "' current version='"
							+ currentVersionString + "'");
				}
			}
		} catch (Exception e) {
		}

		// column_name is optional, so settings without it keep the current name; linkage_type is
		// read without a catch and throws if absent.
		try {
			m_columnName = settings.getString("column_name");
		} catch (Exception e) {
		}
		m_linkageType = settings.getString(CFG_LINKAGE_TYPE);

		// View text and status are read in one try block, so the first missing key leaves that
		// field and all later ones at their previous values without error.
		try {
			for (int execNum = 0; execNum < 1; execNum++) {
				viewText[execNum] = settings.getString("view_" + execNum);
				beforeViewText[execNum] = settings.getString("bview_" + execNum);
				afterViewText[execNum] = settings.getString("aview_" + execNum);
				viewTextIsHTML[execNum] = settings.getBoolean("hview_"
						+ execNum);
			}
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");
		} catch (final InvalidSettingsException e) {
			// unable to get settings
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		String loadedVersionString = "";
		try {
			loadedVersionString = settings
					.getString("draralin_plugin_version");
		} catch (Exception e) {
		}
		try {
			final String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders().get(
							"Bundle-Version");
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {
				logger
						.info("Validating node that was created before Draralin nodes v10036, "
								+ "current version='" + currentVersionString + "'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger
							.info("Validating node that was created in previous version='"
									+ loadedVersionString + "' current version='"
									+ currentVersionString + "'");
				}
			}
		} catch (Exception e) {
		}
		// Only linkage_type is enforced here; the column name read is wrapped so a missing key
		// passes.
		try {
			settings.getString("column_name");
		} catch (Exception e) {
		}
		settings.getString(CFG_LINKAGE_TYPE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		try {
			File f = new File(internDir, "internalData.xml");
			// A missing internals file leaves status and view text as they are.
			if (!f.exists()) {
				return;
			}

			FileInputStream fis = new FileInputStream(f);
			NodeSettingsRO config = NodeSettings.loadFromXML(fis);
			fis.close();
			m_status = config.getString("status_setting");
			m_isRunning = config.getBoolean("isrunning_setting");
			m_isCanceled = config.getBoolean("iscanceled_setting");
			m_isComplete = config.getBoolean("iscomplete_setting");
			m_isError = config.getBoolean("iserror_setting");
			for (int execNum = 0; execNum < 1; execNum++) {
				Config subConfig = config.getConfig("view_" + execNum);
				viewText[execNum] = subConfig.getString("view");
				beforeViewText[execNum] = subConfig.getString("bview");
				afterViewText[execNum] = subConfig.getString("aview");
				viewTextIsHTML[execNum] = subConfig.getBoolean("hview");
			}
		} catch (InvalidSettingsException e) {
			// Bad content in the file is rethrown as an IOException with the settings error as
			// cause, since this method may only throw IOException or cancellation.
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
		// Writes the same keys loadInternals reads, with each view under its own view_<n>
		// sub-config.
		Config config = new NodeSettings("FullHierarchicalClustering_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		for (int execNum = 0; execNum < 1; execNum++) {
			Config subConfig = config.addConfig("view_" + execNum);
			// Null texts are saved as empty strings; every character with code 12 is removed from
			// the view text, and the cleaned text is also written back to the field.
			if (viewText[execNum] != null) {
				viewText[execNum] = viewText[execNum].replaceAll(String
						.valueOf((char) 12), "");
				subConfig.addString("view", viewText[execNum]);
			} else {
				subConfig.addString("view", "");
			}
			subConfig.addBoolean("hview", viewTextIsHTML[execNum]);
			if (beforeViewText[execNum] != null) {
				subConfig.addString("bview", beforeViewText[execNum]);
			} else {
				subConfig.addString("bview", "");
			}
			if (afterViewText[execNum] != null) {
				subConfig.addString("aview", afterViewText[execNum]);
			} else {
				subConfig.addString("aview", "");
			}
		}
		Config settings = config;
		File f = new File(internDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}

}
