/*
 * Converts a matrix held in a table cell into a KNIME table by running an external converter on
 * it. execute takes the matrix from the first row of the chosen column and writes it to a temp
 * file. It runs the canvasPW2CSV utility on one thread while a second thread feeds its output to
 * the node view, then parses the produced CSV into a string name column plus one double column per
 * header field. The single-slot arrays are shared by execute, both threads, the MAEFileUtils
 * helpers and clearProc/reloadProc, which update them in place. Status flags and view text are
 * saved by saveInternals and restored by loadInternals.
 */
package com.draralin.knime.node.matrixtocsv;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixCell;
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
import java.io.FileReader;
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
import java.util.StringTokenizer;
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
import org.knime.core.data.def.StringCell;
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
import org.osgi.framework.Constants;

public class MatrixToCSVNodeModel extends SchroNodeModel {
	/**
	 * Set to this in the constructor so the anonymous Thread subclasses in execute can pass the
	 * model itself to MAEFileUtils, where a bare this would be the thread.
	 */
	MatrixToCSVNodeModel thisObj = null;
	static String nodeName = "MatrixToCSV";

	/**
	 * Formats the current time for log lines as, for example, "14:05:09 03.27.2024". If building
	 * or applying that pattern throws, it falls back to the default locale's short date and long
	 * time format.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat
					.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG)
					.format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * Slot 0 holds the running external process; the exec thread sets it, and the view-update
	 * helpers and clearProc/reloadProc read it through the same array.
	 */
	Process procs[] = new Process[1];
	boolean useWinRun[] = new boolean[1];
	boolean useWinSh[] = new boolean[1];
	boolean useWinNothing[] = new boolean[1];

	/**
	 * Per-view configuration read by the MAEFileUtils helpers; the addTo arrays have length zero,
	 * so every loop over them does nothing.
	 */
	boolean executableHasViewThatReadsFromStream[] = new boolean[1];
	int viewStreamFromExec[] = new int[1];
	int addToViewStreamFromExec[] = new int[0];
	int viewStream[] = new int[1];
	int addToViewStream[] = new int[0];
	int addToViewStreamViewNumber[] = new int[0];
	boolean viewIsStream[] = new boolean[1];
	boolean addToViewIsStream[] = new boolean[0];
	File viewFiles[] = new File[1];
	File addToViewFiles[] = new File[0];

	/**
	 * Delegates the clearing of process 0's view state to MAEFileUtils, and repaints the views
	 * only when the helper reports that something changed.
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
	 * Re-binds the view streams of the given process through MAEFileUtils without notifying the
	 * views.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, addToViewStream,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
				execISout, execISerr, procs, procNum);
	}

	// allowed input types.
	public static final String m_allowedInputTypes[] = { "CanvasMatrix" };
	/**
	 * Name of the input column holding the matrix; configure sets it through validateSpecs, and it
	 * is persisted under "column_name".
	 */
	String m_columnName;
	/**
	 * Holds the temp input file's name (set in execute); the output CSV name and the prefix used
	 * for temp-file deletion are both derived from it.
	 */
	String m_fn_columnName;

	// a logger for KNIME messages.
	public static NodeLogger logger = NodeLogger
			.getLogger(MatrixToCSVNodeModel.class);

	/**
	 * Passed to logViewsOnError when output is missing, to decide whether view text is logged.
	 */
	public boolean viewShouldLogOnError[] = new boolean[1];
	public boolean viewTextIsHTML[] = new boolean[1];

	/**
	 * Text shown in view 0, with optional leading and trailing text; saveInternals writes all
	 * three so a reloaded workflow shows the last run's output.
	 */
	public String beforeViewText[] = new String[1];
	public String viewText[] = new String[1];
	public String afterViewText[] = new String[1];

	/**
	 * Set only at the end of a successful execute; stays 0 after a failure or cancel.
	 */
	public long m_endOfExecutionTime = 0;

	public InputStream viewFilesIS[] = new InputStream[1];
	public InputStream viewFilesIS2[] = new InputStream[1];
	public InputStream addToViewFilesIS[] = new InputStream[0];
	public InputStream addToViewFilesIS2[] = new InputStream[0];

	public InputStream execISout[] = new InputStream[1];
	public InputStream execISerr[] = new InputStream[1];

	/**
	 * Slot 0 is the view-update thread; execute clears it after joining so later checks see no
	 * live thread.
	 */
	Thread m_thread[] = new Thread[1];
	/**
	 * Handed to the view-update helper; the exec thread stores the finished process here.
	 */
	public Process m_procArr[] = new Process[1];

	/**
	 * Constructor for the node model.
	 */
	protected MatrixToCSVNodeModel() {

		// one incoming port and one outgoing port is assumed
		super(1, 1);
		// Creates fresh single-view arrays and fills the text slots with "" and the flags with
		// false, so the helpers and saveInternals never meet null entries.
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
		m_columnName = "";
		m_fn_columnName = "";

		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];

		m_endOfExecutionTime = 0;
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}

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
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// hasAllErrors starts true and drops to false at the first output row parsed without
		// errors; hasErrors turns true at the first row with errors.
		boolean[] hasErrors = new boolean[1];
		boolean[] hasAllErrors = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];

		// An empty map given to writeTypeToFileFromColumn when the matrix is serialized from the
		// cell.
		HashMap[] m_allSmilesColToMolCol = new HashMap[1];
		{
			for (int i = 0; i < 1; i++) {
				m_allSmilesColToMolCol[i] = new HashMap();
			}
		}

		String newline = MAEFileUtils.newline;
		allJobIdsToWaitFor.removeAllElements();
		// Temp files and readers are collected so releaseTempResources can close and delete them
		// on the cancel, error and success paths.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();
		// The license is checked before any file is created or process is started.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}
		// The temp directory from the "temp.dir" preference must exist and be a directory. The
		// input file, any shell script and the output CSV all live there, and the launch calls are
		// given it as the working directory.
		String tmpDirStrF = DraralinUIPlugin.getDefault()
				.getPreferenceStore().getString("temp.dir");
		File tmpDirF = new File(tmpDirStrF);
		if (!tmpDirF.exists() || (!tmpDirF.isDirectory())) {
			throw new Exception(
					"Temporary Directory '"
							+ tmpDirStrF
							+ "' does not exist, please double check this setting in the "
							+ "Properties dialog box under KNIME->Draralin");
		}

		// reset all data for viewing
		for (int reader = 0; reader < 1; reader++) {
			beforeViewText[reader] = "";
			viewText[reader] = "";
			afterViewText[reader] = "";
			viewTextIsHTML[reader] = false;
		}
		// if($DRARALIN is not set, throw error).
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		// The error state is set and the views notified before throwing, so the view shows "Error"
		// rather than a stale status.
		if (draralinVarTMP == null) {
			FileNotFoundException ferror = new FileNotFoundException(
					"DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw ferror;
		}

		// The trailing separator lets utility paths be appended directly.
		String draralinVar = draralinVarTMP + MAEFileUtils.separator;

		String tmpDirStr = tmpDirStrF;
		final File tmpDir = tmpDirF;
		m_exec = exec;
		// Final one-slot array so the anonymous exec thread can read the finished command line.
		final String[] cmdlines = new String[1];
		for (int j = 0; j < 1; j++) {
			hasErrors[j] = false;
			hasAllErrors[j] = true;
			hasErrorsForLine[j] = false;
		}

		for (int j = 0; j < 1; j++) {
			procs[j] = null;
		}
		for (int s = 0; s < 1; s++) {
			viewStreamFromExec[s] = 0;
			viewStream[s] = 0;
			viewIsStream[s] = false;
			viewFiles[s] = null;
		}
		for (int s = 0; s < 0; s++) {
			addToViewStreamFromExec[s] = 0;
			addToViewStream[s] = 0;
			addToViewStreamViewNumber[s] = 0;
			addToViewFiles[s] = null;
			addToViewIsStream[s] = false;
		}

		// Only the utility path goes in here; the -i and -o options are appended after the input
		// file exists, because they need its generated name.
		cmdlines[0] = draralinVar + "utilities" + MAEFileUtils.separator
				+ "canvasPW2CSV" + "  " + " ";

		// If the configured column is not found, column 0 is used instead.
		int colNumberOriginal = inData[0].getDataTableSpec().findColumnIndex(
				thisObj.m_columnName);
		if (colNumberOriginal < 0) { // this should never happen when
										// configuring
			colNumberOriginal = 0;
		}
		int colNumber = colNumberOriginal;

		File inputFile;
		// createTempFile gives each run a unique name with this prefix. It throws instead of
		// returning null, so the null test on the next lines always takes the getName branch.
		inputFile = File.createTempFile("MatrixToCSV_in_", ".mat", tmpDir);
		inputFile.deleteOnExit();
		allTempFiles.add(inputFile);
		m_fn_columnName = inputFile == null ? "" : inputFile.getName();

		long startTime = System.currentTimeMillis();

		HashMap<String, String> moleculeTitleToRowName;
		moleculeTitleToRowName = null;
		logger.info("Preparing input file '" + inputFile.getAbsolutePath()
				+ "'");
		// Only the first input row's cell is used, and the cast relies on configure having
		// restricted the column to CanvasMatrix cells. A cell that already points at a file is
		// copied byte for byte; otherwise the helper serializes it.
		if (((CanvasMatrixCell) inData[0].iterator().next().getCell(colNumber))
				.isSavedAsFile()) {
			String filename = ((CanvasMatrixCell) inData[0].iterator().next()
					.getCell(colNumber)).getFileName();
			// A cell that refers to a missing file ends the run with error status after the cancel
			// hook.
			if (!new File(filename).exists()) {
				logger.error("Matrix file '" + filename + "' does not exist.");
				setStatus(Status.ERROR);
				beforeCanceledException();
				throw new Exception("Matrix file '" + filename + "' does not exist.");
			}
			InputStream in = new FileInputStream(filename);
			OutputStream out = new FileOutputStream(inputFile);
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of file, so the loop stops there; each pass writes exactly
			// the bytes read, at most 1024.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} else {
			MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0],
					colNumber, moleculeTitleToRowName, false, m_exec,
					m_allSmilesColToMolCol[0], m_columnName);
		}

		long completedTime = System.currentTimeMillis();
		logger.info("Finished preparing file time "
				+ ((double) (completedTime - startTime) / 1000.0) + " seconds");
		// For an input file named MatrixToCSV_in_123.mat this appends " -i MatrixToCSV_in_123.mat
		// -o  MatrixToCSV_in_123-out.csv". Both names are relative to the temp directory, where
		// the CSV is read back later.
		cmdlines[0] += " -i " + m_fn_columnName;
		cmdlines[0] += " -o  "
				+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
				+ "-out.csv";
		final BufferedDataTable finData[] = inData;

		// An IOException is kept and rethrown after the run. An InterruptedException is only
		// printed; a failed run then shows up later as a missing or unreadable output CSV.
		final IOException[] execError = new IOException[1];
		// Runs the converter and blocks until it exits; on Windows the command string is first
		// rewritten according to the useWin flags.
		final Thread execThread = new Thread() {
			public void run() {
				try {
					Process proc = null;

					// row number.
					int rowNumber = 1;

					long execStartTime = System.currentTimeMillis();
					logger.info(getDateString() + ": Running cmdline[0]='="
							+ cmdlines[0] + "'");
					String[] execArr = { cmdlines[0] };

					if (MAEFileUtils.isWindows) {
						if (useWinRun[0]) {
							// Drops everything up to and including the first "run ", so "x run
							// tool -i a" becomes "tool -i a" before it is wrapped in winrun.bat.
							if (execArr[execArr.length - 1].indexOf("run ") >= 0) {
								execArr[execArr.length - 1] = execArr[execArr.length - 1]
										.substring(execArr[execArr.length - 1]
												.indexOf("run ") + 4);
							}
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"winrun.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"winrun.js", logger);
							execArr = new String[] { "'"
									+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
									+ MAEFileUtils.separator + "winrun.bat' "
									+ execArr[execArr.length - 1] };
						} else if (useWinNothing[0]) {
							execArr[execArr.length - 1] = execArr[execArr.length - 1];
							execArr = new String[] { execArr[execArr.length - 1] };
						} else if (useWinSh[0]) {
							// to make the shell scripts easier to use:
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
							// Default Windows path: converts the file names in the command, then
							// wraps it in the quoted run.bat from the DRARALIN_KNIME_SCRIPTS
							// directory.
							execArr[execArr.length - 1] = MAEFileUtils
									.convertFileName(execArr[execArr.length - 1]);
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"run.bat", logger);
							execArr = new String[] { "'"
									+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
									+ MAEFileUtils.separator + "run.bat' "
									+ execArr[execArr.length - 1] };
						}
						logger.info("WINDOWS: '" + execArr[execArr.length - 1]
								+ "'");
					}
					// A single command string goes through MAEFileUtils.exec; an argument array
					// would go to Runtime.exec with tmpDir as the working directory.
					if (execArr.length == 1) {
						proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
					} else {
						proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
					}
					// Published before waitFor so the view thread and clearProc can reach the
					// process's streams while it still runs.
					procs[0] = proc;
					proc.waitFor();
					// After a cancel the finished process is not stored in m_procArr; execute's
					// own cancel check then throws.
					if (m_isCanceled) {
						return;
					}
					logger.info("Completed time "
							+ ((double) (System.currentTimeMillis() - execStartTime) / 1000.0)
							+ " seconds");
					m_procArr[0] = proc;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		};

		// set up writing to view
		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;
		for (int i = 0; i < 1; i++) {
			viewText[i] = "";
		}
		for (int i = 0; i < 1; i++) {
			viewFilesIS[i] = null;
			viewFilesIS2[i] = null;
		}
		for (int i = 0; i < 0; i++) {
			addToViewFilesIS[i] = null;
			addToViewFilesIS2[i] = null;
		}

		// Running state is published before the threads start so the view shows "Running..."
		// during the conversion.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);

		// ***************************************** Execution and updating views
		// *****************************************

		execThread.start();

		// Cleared before the view thread starts, so the helper does not stop at once.
		m_stopThread[0] = false;

		// Waits for execThread while refreshing the views from the process streams; it receives
		// thisObj because this here is the thread.
		m_thread[0] = new Thread() {
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,
						execThread, viewIsStream, viewStream, viewFilesIS,
						viewFilesIS2, viewTextIsHTML, viewStreamFromExec,
						beforeViewText, afterViewText, procs, addToViewFiles,
						addToViewFilesIS, addToViewFilesIS2,
						addToViewIsStream, addToViewStream,
						addToViewStreamViewNumber, execISout, execISerr,
						executableHasViewThatReadsFromStream, viewFiles,
						addToViewStreamFromExec, viewText, logger, thisObj,
						m_stopThread, m_thread, tmpDir);
			}
		};
		m_procArr[0] = null;
		m_thread[0].start();

		// The exec thread is joined first, then the view thread, so both the process and its
		// stream reading are finished before the final view update and the CSV read. Any throwable
		// while waiting on the exec thread is ignored.
		try {
			execThread.join();
		} catch (Throwable t) {

		}
		if (m_thread[0] != null) {
			m_thread[0].join();
		}

		m_thread[0] = null;
		m_procArr[0] = null;

		// one last update
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr,
				procs);
		// Cancellation is checked before execError, so a canceled run reports "Canceled" even if
		// the process also failed.
		if (m_isCanceled) {
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		if (execError[0] != null) {
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			setStatus(Status.ERROR);
			throw execError[0];
		}

		boolean redoDataTableSpec[] = new boolean[1];
		BufferedDataTable outputBT[] = new BufferedDataTable[1];

		Vector dataColumnSpecCreators[] = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}
		DataColumnSpecCreator dcsc = null;

		// Reads the CSV header, skipping its first field, which becomes the "Molecule name"
		// column. A null header from an empty file makes the StringTokenizer constructor throw, so
		// an empty file lands in the catch below just as a missing file does.
		try {
			BufferedReader csvHeaderReader = new BufferedReader(new FileReader(new File(
					tmpDir + MAEFileUtils.separator
							+ m_fn_columnName.substring(0,
									m_fn_columnName.lastIndexOf("."))
							+ "-out.csv")));
			String csvHeader;
			try {
				csvHeader = csvHeaderReader.readLine();
			} finally {
				csvHeaderReader.close();
			}
			boolean titlesAreUnique = true;
			StringTokenizer csvtok = new StringTokenizer(csvHeader, ",");
			csvtok.nextToken();
			HashSet ts = new HashSet();
			boolean cont = true;
			while (cont && csvtok.hasMoreTokens()) {
				String attr = csvtok.nextToken();
				// A quoted field containing commas is split by the tokenizer and rebuilt. For
				// "a,b" the token is "a, nextToken with the quote delimiter returns ,b, and
				// dropping the leading quote gives a,b. nextToken(",") then consumes the closing
				// quote and switches the delimiter back to commas.
				if (attr.startsWith("\"")) {
					if (attr.endsWith("\"")) {
						attr = attr.substring(1, attr.length() - 1);
					} else {
						attr = attr + csvtok.nextToken("\"");
						attr = attr.substring(1, attr.length());
						csvtok.nextToken(",");
					}
				}
				// The first pass stops at the first repeated title, which is enough to know the
				// titles are not unique.
				if (ts.contains(attr)) {
					cont = false;
					titlesAreUnique = false;
				} else {
					ts.add(attr);
				}
			}
			csvtok = new StringTokenizer(csvHeader, ",");
			csvtok.nextToken();
			int attrnum = 0;
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator(
					"Molecule name", DataType.getType(StringCell.class)));
			while (csvtok.hasMoreTokens()) {
				String attr = csvtok.nextToken();
				if (attr.startsWith("\"")) {
					if (attr.endsWith("\"")) {
						attr = attr.substring(1, attr.length() - 1);
					} else {
						attr = attr + csvtok.nextToken("\"");
						attr = attr.substring(1, attr.length());
						csvtok.nextToken(",");
					}
				}
				// One duplicate renames every data column by position, so the header Name,x,x
				// gives col_0 and col_1, each holding doubles.
				if (!titlesAreUnique) {
					attr = "col_" + attrnum;
				}
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator(attr,
						DataType.getType(DoubleCell.class)));
				attrnum++;
			}
		} catch (Exception ex) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if ((m_thread[0] != null) && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Output files not found.");
		}

		BufferedDataContainer bdc[] = new BufferedDataContainer[1];
		DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[1][];
		// Builds one container and its column-spec array from the creators gathered above; bdc[0]
		// receives the rows.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
				dataColumnSpecCreators, exec);
		int newRowID;
		newRowID = 0;
		String dataLine;
		DataRow row;
		DataCell[] dc;
		Vector allDataCells;

		boolean anyOutput = false;
		int colID = 0;

		long tmpTime = 0;

		tmpTime = System.currentTimeMillis();
		logger.info("Preparing output");
		BufferedReader tempOutputFileReader = null;
		ByteCountingStream outputFileBCS = null;
		// Same name the header reader used: the input file's base name plus "-out.csv" in the temp
		// directory.
		File maeTempInput = new File(tmpDir + MAEFileUtils.separator
				+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
				+ "-out.csv");
		if (!maeTempInput.exists()) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if ((m_thread[0] != null) && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Output file '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
					+ "-out.csv" + "' not found");
		}
		// The reader is registered so releaseTempResources closes it on both the cancel path and
		// the normal path.
		outputFileBCS = new ByteCountingStream(new FileInputStream(maeTempInput));
		tempOutputFileReader = new BufferedReader(new InputStreamReader(
				outputFileBCS));
		allTempReaders.add(tempOutputFileReader);
		// skip the header line
		tempOutputFileReader.readLine();

		boolean continueToNextRow = true;
		newRowID = 0;
		colID = 0;

		RowIterator molsRowIterator = null;
		// Row keys run Row0, Row1 and so on; the inner while moves past any key already taken, and
		// newRowID grows only when a row is actually added.
		HashSet allRowKeys = new HashSet();
		if (inData.length > 0) {
			molsRowIterator = inData[0].iterator();
		}
		while (continueToNextRow) {
			RowKey rk;

			// retrieve input row.
			hasErrorsForLine[0] = false;
			DataRow molsFileRowR = (molsRowIterator != null && molsRowIterator
					.hasNext()) ? molsRowIterator.next() : null;
			// rowKey used in creating new rows in output.
			rk = new RowKey("Row" + newRowID);
			while (allRowKeys.contains(rk.toString())) {
				newRowID++;
				rk = new RowKey("Row" + newRowID);
			}
			allRowKeys.add(rk.toString());
			allDataCells = new Vector();

			dataLine = "";
			boolean lineRead = false;
			// A read failure counts as the end of the output, just like a null line.
			try {
				dataLine = tempOutputFileReader.readLine();
				lineRead = dataLine != null ? true : false;
			} catch (Exception ex) {
				lineRead = false;
			}
			// The helper parses the line into allDataCells against the column specs and sets
			// hasErrorsForLine. It clears the one-slot flag when the output is exhausted, which is
			// the only normal way this loop ends.
			boolean[] continueToNextRowArr = { continueToNextRow };
			anyOutput = MAEFileUtils.fillOneCSVRowFromString(lineRead,
					dataLine, false, tempOutputFileReader, true,
					allDataCells, dataColumnSpecCreators[0].size(),
					",", // delimiter
					allColumnSpecs[0], hasErrorsForLine, colID,
					continueToNextRowArr, anyOutput, m_thread, logger,
					viewShouldLogOnError, viewText);
			continueToNextRow = continueToNextRowArr[0];
			{
				// Cancellation is checked once per output line; on cancel the canceled state is
				// published and temp resources are released before throwing.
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
					releaseTempResources(allTempReaders, allTempFiles, tmpDir);
					beforeCanceledException();
					throw new Exception("Canceled");
				}
			}
			if (continueToNextRow) {
				anyOutput = true;
				// Copies the parsed cells into an array in column order for the new row.
				dc = new DataCell[allDataCells.size()];
				int c = 0;
				for (Enumeration en = allDataCells.elements(); en
						.hasMoreElements(); c++) {
					dc[c] = (DataCell) en.nextElement();
				}
				row = new DefaultRow(rk, dc);
				// populate and increment counters
				bdc[0].addRowToTable(row);
				newRowID++;
				if (hasErrorsForLine[0]) {
					hasErrors[0] = true;
				}
				if (hasAllErrors[0] && (!hasErrorsForLine[0])) {
					hasAllErrors[0] = false;
				}
			}

		}

		completedTime = System.currentTimeMillis();
		logger.info("Finished preparing output: time "
				+ ((double) (completedTime - tmpTime) / 1000.0) + " seconds");

		// Turns the filled containers into the output tables placed in outputBT.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc,
				redoDataTableSpec, allColumnSpecs,
				dataColumnSpecCreators, exec);

		// close all temporary readers.
		releaseTempResources(allTempReaders, allTempFiles, tmpDir);
		exec.setProgress(1.0, "Finished");
		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);
		// m_exec is cleared, so it refers to a context only while execute runs.
		m_exec = null;

		m_endOfExecutionTime = System.currentTimeMillis();

		return outputBT;
	}

	/**
	 * Always closes the temp readers and every view and process stream. Files are deleted only
	 * when the "delete.temp" preference is set: every file in tmpDir whose name starts with the
	 * input file's base name (so MatrixToCSV_in_123-out.csv too), then the listed temp files.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders,
			Vector<File> allTempFiles, File tmpDir) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
					+ "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_fn_columnName, "."),
					tmpDir);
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

		// using validateSpecs to do the column check from SchroNodeModel.
		m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);

		// The creators list stays empty here, so dts[0] remains null and the output columns are
		// known only once execute has read the CSV header.
		Vector dataColumnSpecCreators[] = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}
		DataColumnSpecCreator dcsc = null;
		dataColumnSpecCreators[0].removeAllElements();

		DataTableSpec[] dts = new DataTableSpec[1];
		for (int i = 0; i < 1; i++) {
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec allDataColumnSpecsForTable[] = new DataColumnSpec[dataColumnSpecCreators[i]
						.size()];
				int j = 0;
				for (@SuppressWarnings("rawtypes")
				Enumeration en = dataColumnSpecCreators[i].elements(); en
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

		// The plugin bundle's version is stored with the column name so loading can log when a
		// node came from a different version.
		settings.addString("column_name", m_columnName);
		settings.addString("draralin_plugin_version",  DraralinUIPlugin.getDefault().getBundle().getHeaders().get(Constants.BUNDLE_VERSION));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// A missing version key leaves the string empty, which is logged as a node from before
		// versioned settings; any failure while comparing is ignored.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex_ignore) {

		}
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get(Constants.BUNDLE_VERSION);
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception ex_ignore) {

		}

		// If "column_name" is absent, the current column name is kept.
		try {
			m_columnName = settings.getString("column_name");
		} catch (Exception ex) {

		}

		// Restores view text and status flags; the first missing key silently ends the block,
		// leaving that value and all later ones unchanged.
		try {
			for (int i = 0; i < 1; i++) {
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
		} catch (InvalidSettingsException ex) {

		}

		return;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// Only logs version differences; all lookups are wrapped in catches, so no settings are
		// ever rejected here.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex_ignore) {

		}
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get(Constants.BUNDLE_VERSION);
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception ex_ignore) {

		}

		try {
			settings.getString("column_name");
		} catch (Exception ex) {

		}

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		// Without a saved internals file the current status and view text are kept.
		try {
			File f = new File(nodeInternDir, "internalData.xml");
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

			for (int i = 0; i < 1; i++) {
				Config subConfig;
				subConfig = config.getConfig("view_" + i);
				viewText[i] = subConfig.getString("view");
				beforeViewText[i] = subConfig.getString("bview");
				afterViewText[i] = subConfig.getString("aview");
				viewTextIsHTML[i] = subConfig.getBoolean("hview");
			}

		} catch (InvalidSettingsException ex) {
			// Settings errors are rethrown as IOException with the original as cause, matching
			// this method's declared exceptions.
			IOException ioe = new IOException(ex.getMessage());
			ioe.initCause(ex);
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
		// Writes the same status keys and "view_0" sub-config that loadInternals reads back.
		Config config = new NodeSettings("MatrixToCSV_internal"); // uses the node name
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (int i = 0; i < 1; i++) {
			Config subConfig;
			subConfig = config.addConfig("view_" + i);
			// Form feed characters are removed from the field itself as well as the saved copy;
			// null texts are saved as "".
			if (viewText[i] != null) {
				// strip form feed characters from the view text
				viewText[i] = viewText[i].replaceAll(String.valueOf('\f'), "");
				subConfig.addString("view", viewText[i]);
			} else {
				subConfig.addString("view", "");
			}
			subConfig.addBoolean("hview", viewTextIsHTML[i]);
			if (beforeViewText[i] != null) {
				subConfig.addString("bview", beforeViewText[i]);
			} else {
				subConfig.addString("bview", "");
			}
			if (afterViewText[i] != null) {
				subConfig.addString("aview", afterViewText[i]);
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
