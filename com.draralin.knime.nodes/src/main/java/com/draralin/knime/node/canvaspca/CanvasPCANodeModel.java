/*
 * Runs an external principal-component-analysis command-line tool on a KNIME input table and turns
 * the CSV it writes into an output table. execute either exports one fingerprint column to a .fp
 * file or writes the table as CSV, builds one command line per mode, and runs the chosen one on a
 * worker thread while a second thread feeds the node's single text view. It then parses the result
 * header into column specs and each later line into a row, optionally led by copied input cells.
 * configure repeats the same column choice to predict the output spec, and the settings and
 * internals methods persist the options, status flags and view text. Arrays sized 2 are indexed by
 * command (0 for CSV input, 1 for fingerprint input), the view arrays are sized 1, and they are
 * handed together to MAEFileUtils.
 */
package com.draralin.knime.node.canvaspca;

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
import java.io.FileReader;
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
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.StringValue;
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

/**
 * Node model that reads only inData[0] and returns a one-element table array; its view text and
 * status live in its own fields so the settings, internals and view helpers can reach them.
 */
public class CanvasPCANodeModel extends SchroNodeModel {
	/**
	 * Set at the end of the constructor so execute can read m_columnName through it and the
	 * anonymous view thread can pass the model itself to MAEFileUtils.
	 */
	CanvasPCANodeModel thisObj = null;

	static String nodeName = "CanvasPCA";

	/**
	 * Formats the current time with the pattern HH:mm:ss MM.dd.yyyy for the log lines that
	 * announce each command; if building or using that formatter throws, the locale's short-date,
	 * long-time format is used instead.
	 */
	static String getDateString() {
		SimpleDateFormat sdf = null;
		try {
			sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * Slot 0 holds the CSV-input process and slot 1 the fingerprint process; execute resets both
	 * to null and the worker thread stores the started process in the slot of the mode that runs.
	 */
	Process[] procs = new Process[2]; // processes for the executables
	/**
	 * Windows launch choices per command, tested in the order run, nothing, sh, else the run.bat
	 * wrapper; no flag is set true in this class, and useWinRun keeps Java's default false, so
	 * with these values the run.bat branch is taken.
	 */
	boolean[] useWinRun = new boolean[2]; // on Windows use run
	boolean[] useWinSh = new boolean[2]; // on Windows use sh
	boolean[] useWinNothing = new boolean[2]; // on Windows don't use run or sh
	boolean[] executableHasViewThatReadsFromStream = new boolean[2]; // executable has a view that reads from stdin or stderr
	/**
	 * Per-view wiring for the one view: which command feeds it, which stream kind, and whether it
	 * reads a stream or a file; execute points view 0 at command 0.
	 */
	int[] viewStreamFromExec = new int[1]; // executable whose stream feeds the view
	/**
	 * The addToView arrays describe a second source appended to a view: its command, stream kind,
	 * target view number and stream-or-file choice.
	 */
	int[] addToViewStreamFromExec = new int[1];
	int[] viewStream = new int[1]; // kind of stream for the view
	int[] addToViewStream = new int[1];
	int[] addToViewStreamViewNumber = new int[1];
	boolean[] viewIsStream = new boolean[1]; // true if stream, false if file
	boolean[] addToViewIsStream = new boolean[1];
	File[] viewFiles = new File[1]; // files containing the view
	File[] addToViewFiles = new File[1]; // files containing the view

	/**
	 * Clears the view state tied to the given command through MAEFileUtils.clearProc and refreshes
	 * the views only when that call returns true.
	 */
	public void clearProc(int procNum) {
		if (MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream,
				viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout,
				execISerr, logger, procNum))
			notifyViews(this);
	}
	/**
	 * Hands every view array, both stream arrays and procs to MAEFileUtils.reloadProc for the
	 * given command; arrays are passed by reference, so the helper works on the model's own state.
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
	 * Settings key for the column the tool reads; its value m_columnName is also rewritten by
	 * configure and execute when they pick a fingerprint column automatically, so the choice is
	 * saved with the settings.
	 */
	static String CFG_COLUMN_NAME = "column_name";

	String m_columnName;

	/**
	 * Bare file name of the temporary fingerprint file, placed after -ifp; it is assigned only in
	 * fingerprint mode.
	 */
	String m_fn_columnName;

	static String CFG_USE_COLUMN_AS_FINGERPRINT = "use_column_as_fp";

	/**
	 * Fingerprint mode needs this flag as well as an existing fingerprint-typed column; automatic
	 * column selection sets it to true.
	 */
	boolean m_useFingerPrintColumn;

	static String CFG_INCLUDE_MOLECULE = "include_molecule";

	/**
	 * Adds only the input's first column, renamed with _input, and only in CSV mode while
	 * m_includeInput is false.
	 */
	boolean m_includeMolecule;

	static String CFG_INCLUDE_INPUT = "include_input";

	/**
	 * Copies each input column, renamed with an _input suffix, ahead of the result columns in CSV
	 * mode.
	 */
	boolean m_includeInput;

	static String CFG_NUMBER_OF_PRINCIPLE_COMPONENTS = "number_of_pcs";

	/**
	 * Kept as text; execute rejects anything Integer.parseInt cannot read after trimming, while
	 * configure falls back to 2 columns.
	 */
	public String m_numberOfPCs;

	static String CFG_SCALE = "scale";

	boolean m_scale;

	static String CFG_THRESHOLD = "threshold";

	/**
	 * Passed with -t only when m_scale is true, and only then checked as a double, so a bad value
	 * goes unnoticed while scaling is off.
	 */
	public String m_threshold;

	static String CFG_RETAIN_MOSTSIG_BITS = "retain_mostsig_bits";

	/**
	 * When set, -mostSig with m_mostSig is added to the fingerprint command; the CSV command never
	 * gets it.
	 */
	boolean m_retainMostSigBits;

	static String CFG_MOST_SIG = "most_sig";

	int m_mostSig;

	/** the logger instance */
	public static NodeLogger logger = NodeLogger
			.getLogger(CanvasPCANodeModel.class);
	/**
	 * Per-view flags handed to MAEFileUtils.logViewsOnError when a run fails; they start false.
	 */
	public boolean[] viewShouldLogOnError;

	/**
	 * View 0's text with optional text before and after it; execute clears these at start, and
	 * they are stored in and restored from internalData.xml.
	 */
	public boolean[] viewTextIsHTML;

	public String[] beforeViewText;

	public String[] viewText;

	public String[] afterViewText;

	/**
	 * Wall-clock milliseconds at the end of the last successful execute; 0 until one completes.
	 */
	public long m_endOfExecutionTime;

	/**
	 * Streams on view and appended-view sources; closeAllViewInputStreams closes them on the
	 * finish, cancel and run-error paths of execute.
	 */
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;

	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;

	/**
	 * Standard output and error streams per command, sized 2 like procs.
	 */
	public InputStream[] execISout;

	public InputStream[] execISerr;

	/**
	 * Holds the view-updating thread while execute runs; it is set to null after being joined, and
	 * the error paths join it again if still alive so its streams can be read before logging.
	 */
	Thread[] m_thread;

	/**
	 * Single slot passed to the view thread; the worker thread stores its last started process
	 * here when its branch finishes, and execute clears it before starting the view thread and
	 * again after both joins.
	 */
	public Process[] m_procArr;

	/**
	 * Constructor for the node model.
	 */
	protected CanvasPCANodeModel() {
		super(1, 1);
		this.useWinSh[0] = false;
		this.useWinSh[1] = false;
		this.useWinNothing[0] = false;
		this.useWinNothing[1] = false;
		// Both commands are marked as having a view fed from a process stream.
		this.executableHasViewThatReadsFromStream[0] = true;
		this.executableHasViewThatReadsFromStream[1] = true;
		// set number of views
		this.viewStreamFromExec = new int[1];
		this.addToViewStreamFromExec = new int[1];
		this.viewStream = new int[1];
		this.addToViewStream = new int[1];
		this.addToViewStreamViewNumber = new int[1];
		this.viewIsStream = new boolean[1];
		this.addToViewIsStream = new boolean[1];
		this.viewFiles = new File[1];
		this.addToViewFiles = new File[1];
		// the default values, if m_columnName isn't set then it looks for a
		// fingerprint column
		m_columnName = "";
		// Defaults: CSV mode with all input columns, 2 components, scaling on with threshold
		// 1e-06, and a most-significant-bits limit of 1000 that applies only once enabled.
		m_fn_columnName = "";
		m_useFingerPrintColumn = false;
		m_includeMolecule = false;
		m_includeInput = true;
		m_numberOfPCs = "2";
		m_scale = true;
		m_threshold = "1e-06";
		m_retainMostSigBits = false;
		m_mostSig = 1000;
		// initialize the number of views
		this.viewShouldLogOnError = new boolean[1];
		this.viewTextIsHTML = new boolean[1];
		this.beforeViewText = new String[1];
		this.viewText = new String[1];
		this.afterViewText = new String[1];
		this.m_endOfExecutionTime = 0L;
		// initialize the text for each view.
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
			viewShouldLogOnError[i] = false;
		}
		this.viewFilesIS = new InputStream[1];
		this.viewFilesIS2 = new InputStream[1];
		this.addToViewFilesIS = new InputStream[1];
		this.addToViewFilesIS2 = new InputStream[1];
		// set input streams
		this.execISout = new InputStream[2];
		this.execISerr = new InputStream[2];
		// initialize thread
		this.m_thread = new Thread[1];
		this.m_thread[0] = null;
		this.m_procArr = new Process[1];
		this.m_procArr[0] = null;
		thisObj = this;
	}

	/**
	 * {@inheritDoc}
	 */
	protected BufferedDataTable[] execute(
			final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {
		// put columns here that should have MOL converted to MAE
		HashMap[] smilesColToMolCol = new HashMap[1];
		// loop through each view to initialize the smiles column to mol column names
		for (int viewNum = 0; viewNum < 1; viewNum++)
			smilesColToMolCol[viewNum] = new HashMap<String, String>();
		// end loop through each view to initialize the smiles column to mol column names
		String newline = MAEFileUtils.newline;
		// Empties the inherited job-id list so no ids from an earlier execution remain.
		allJobIdsToWaitFor.removeAllElements();

		// Temp files made during the run are collected here so the cancel, error and finish paths
		// can delete them when the delete.temp preference is set.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();
		// One slot per output table: hasErrors turns true once any row had errors, hasAllErrors
		// stays true only while each added row had errors, and hasErrorsForLine is reset per row.
		boolean[] hasErrors = new boolean[1];
		boolean[] hasAllErrors = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];
		// Fails before any file is written when no license is set.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}
		// Inputs, outputs and the process directory all live in this preference-selected folder,
		// so a missing or non-directory path stops the run at once.
		String tmpDirStr = DraralinUIPlugin.getDefault()
				.getPreferenceStore().getString("temp.dir");
		File tempDir = new File(tmpDirStr);
		if (!tempDir.exists() || !tempDir.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirStr
					+ "' does not exist, please double check this setting "
					+ "in the Properties dialog box under KNIME->Draralin");
		}
		// clear anything that was written before
		for (int viewNum = 0; viewNum < 1; viewNum++)
			this.beforeViewText[viewNum] = "";
		for (int viewNum = 0; viewNum < 1; viewNum++)
			this.viewText[viewNum] = "";
		for (int viewNum = 0; viewNum < 1; viewNum++)
			this.afterViewText[viewNum] = "";
		for (int viewNum = 0; viewNum < 1; viewNum++)
			this.viewTextIsHTML[viewNum] = false;
		// loop to initialize error to true
		for (int outputNum = 0; outputNum < 1; outputNum++) {
			// set hasErrors and hasAllErrors values
			hasErrors[outputNum] = false;
			hasAllErrors[outputNum] = true;
			hasErrorsForLine[outputNum] = false;
		} // end loop to initialize error to true
		// The tool path is built from this environment variable; when it is missing the status is
		// set to Error and views are notified before the exception, so the view shows the failure.
		String draralinTmp = MAEFileUtils.getenv("DRARALIN");
		if (draralinTmp == null) {
			FileNotFoundException e = new FileNotFoundException(
					"DRARALIN variable not set");
			this.m_isComplete = false;
			this.m_isCanceled = false;
			this.m_isRunning = false;
			this.m_isError = true;
			this.m_status = "Error";
			notifyViews(this);
			throw e;
		}
		// Root plus separator, so the command lines can append utilities and the tool name
		// directly.
		String draralinVar = draralinTmp + MAEFileUtils.separator;

		// if input tableSpec has fingerprint column then default to that
		if ((this.m_columnName != null) && (inData != null)
				&& (inData[0] != null)
				&& (this.m_columnName != null)
				&& (inData[0].getDataTableSpec().getColumnSpec(
						this.m_columnName) == null)) {
			// A configured column that the input lacks is dropped so the search below can choose a
			// fingerprint column; this overwrites the stored setting.
			this.m_columnName = null;
		}
		// Takes the first fingerprint-compatible column and turns fingerprint mode on; with none
		// present m_columnName stays null or blank and the run uses CSV mode.
		if ((this.m_columnName == null)
				|| (this.m_columnName.trim().length() == 0)) {
			for (int i = 0; i < inData[0].getDataTableSpec()
					.getNumColumns(); i++) {
				DataType dt = inData[0].getDataTableSpec().getColumnSpec(
						i).getType();
				if (dt.isCompatible(FingerPrintValue.class)) {
					this.m_columnName = inData[0].getDataTableSpec()
							.getColumnSpec(i).getName();
					this.m_useFingerPrintColumn = true;
					break;
				}
			}
		}
		// True only if the column exists and is fingerprint-typed; for example a string column
		// named in the settings gives false, so CSV mode runs even when m_useFingerPrintColumn is
		// true.
		boolean columnNameIsSet = true;
		if ((this.m_columnName == null)
				|| (this.m_columnName.trim().length() == 0)
				|| (inData == null) || (inData[0] == null)
				|| (inData[0].getDataTableSpec().getColumnSpec(
						this.m_columnName) == null)
				|| (!(inData[0].getDataTableSpec()
						.getColumnSpec(this.m_columnName).getType()
						.isCompatible(FingerPrintValue.class)))) {
			columnNameIsSet = false;
		}
		final boolean m_columnNameIsSet = (columnNameIsSet && this.m_useFingerPrintColumn);
		final boolean m_columnNameIsNotSet = !m_columnNameIsSet;
		// The include flags exclude each other: includeMoleculeCol needs m_includeInput false, and
		// in fingerprint mode both are false, so that output holds only the name and result
		// columns.
		final boolean includeMoleculeCol = (m_columnNameIsNotSet && this.m_includeMolecule && !this.m_includeInput);
		final boolean includeInputCol = (m_columnNameIsNotSet && this.m_includeInput);

		// The random suffix can be negative, as in CanvasPCA_-42_in.csv; only the bare name goes
		// on the command line because the process is started with tempDir as its directory
		// argument.
		String m_tmpInFile = "CanvasPCA_" + new Random().nextInt() + "_in.csv";
		// put command line input into the temporary input file
		if (!m_columnNameIsSet) {
			File tmpInFileObj = new File(tmpDirStr + MAEFileUtils.separator
					+ m_tmpInFile);
			allTempFiles.add(tmpInFileObj);
			// before executing put everything into the input file
			FileWriter inputWriter = new FileWriter(tmpInFileObj);
			// The writer is closed in the finally block even when a cell conversion throws partway
			// through the table.
			try {
			// The header is assembled while the first row is processed and written once, just
			// before that row.
			boolean headerIsWritten = false;
			String headerStr = "";
			RowIterator rowIter = inData[0].iterator();
			while (rowIter.hasNext()) {
				DataRow row = rowIter.next();
				boolean molAdded = false;
				String rowStr = "";
				// Each row keeps only its first text-like cell (Maestro, SDF or string); later
				// text-like cells are left out of row and header, while other cells are always
				// written. Example: columns Title (string), Smiles (string), MW (double) give the
				// header "Title","MW" and a row such as t1,12.5.
				for (int column = 0; column < row.getNumCells(); column++) {
					DataCell cellValue = row.getCell(column);
					String cellText;
					boolean cellIsString = false;
					// Maestro cells contribute their s_m_title property rather than the structure
					// text.
					if (cellValue.getType().isCompatible(MaestroValue.class)) {
						cellText = MAEFileUtils
								.getPropertyFromMAEString("s_m_title",
										cellValue.toString());
						cellIsString = true;
					} else if (cellValue.getType().isCompatible(
							SdfValue.class)) {
						// the title of an sdf entry is its first line
						cellText = cellValue.toString();
						cellText = cellText.substring(0,
								cellText.indexOf(newline)).trim();
						cellIsString = true;
					} else if (cellValue.getType().isCompatible(
							StringValue.class)) {
						cellText = cellValue.toString();
						cellIsString = true;
					} else {
						cellText = cellValue.toString();
					}
					// A column is named in the header under the same rule as its cells: unless a
					// text-like cell was already taken and this one is text-like too.
					if ((!headerIsWritten) && (!molAdded || !cellIsString)) {
						String colName = inData[0].getDataTableSpec()
								.getColumnSpec(column).getName();
						if ((column + 1) < inData[0].getDataTableSpec()
								.getNumColumns()) {
							headerStr += "\"" + colName + "\",";
						} else {
							headerStr += "\"" + colName + "\"";
						}
					}
					if (cellIsString) {
						if (molAdded)
							continue; // only add one molecule
						else
							molAdded = true;
					}
					// commons-lang CSV escaping quotes values holding a comma or quote, so a,b is
					// written as "a,b".
					if ((column + 1) < row.getNumCells()) {
						rowStr += StringEscapeUtils.escapeCsv(cellText) + ",";
					} else {
						rowStr += StringEscapeUtils.escapeCsv(cellText);
					}
				}
				if (!headerIsWritten) {
					inputWriter.write(headerStr);
					inputWriter.write(MAEFileUtils.newline);
					headerIsWritten = true;
				}
				inputWriter.write(rowStr);
				inputWriter.write(newline);
			}
			} finally {
				inputWriter.close();
			}
		}

		// The -ostat name and the prefix given to the temp cleanup are both built from this name
		// by the same substringUntilLast call, which ties the three together; it is registered for
		// deletion before the tool runs.
		String m_tmpOutFile = "CanvasPCA_" + new Random().nextInt()
		+ "_out.csv";
		allTempFiles.add(new File(tmpDirStr + MAEFileUtils.separator
				+ m_tmpOutFile));
		this.m_exec = exec;
		// cmdlines[0] is the CSV command and cmdlines[1] the fingerprint command; both are built
		// on each run, but the worker thread runs only the one matching the mode.
		final String[] cmdlines = new String[2];
		// reset the processes and views
		for (int procNum = 0; procNum < 2; procNum++)
			procs[procNum] = null;
		// Clears view wiring left from a previous run before it is set again further down.
		for (int viewNum = 0; viewNum < 1; viewNum++) {
			viewStreamFromExec[viewNum] = 0;
			viewStream[viewNum] = 0;
			viewIsStream[viewNum] = false;
			viewFiles[viewNum] = null;
		}
		for (int viewNum = 0; viewNum < 1; viewNum++) {
			addToViewStreamFromExec[viewNum] = 0;
			addToViewStream[viewNum] = 0;
			addToViewStreamViewNumber[viewNum] = 0;
			addToViewFiles[viewNum] = null;
			addToViewIsStream[viewNum] = false;
		}

		// Trimmed and re-rendered, so " 3 " gives 3, while 3.0 or blank raise
		// InvalidSettingsException before the tool starts.
		String numberOfPCsArg;
		try {
			numberOfPCsArg = String.valueOf(Integer.parseInt(m_numberOfPCs
					.trim()));
		} catch (Exception ex) {
			throw new InvalidSettingsException(
					"Invalid number of principal components '"
							+ m_numberOfPCs + "'");
		}
		// Stays empty when scaling is off, since -t is then omitted.
		String thresholdArg = "";
		if (m_scale) {
			try {
				thresholdArg = m_threshold.trim();
				Double.parseDouble(thresholdArg);
			} catch (Exception ex) {
				throw new InvalidSettingsException("Invalid threshold '"
						+ m_threshold + "'");
			}
		}

		// command line for csv input
		cmdlines[0] = draralinVar + "utilities" + MAEFileUtils.separator
				+ "canvasPCA " + "  ";
		// The result reads canvasPCA -icsv <in> -o <out> [-scale] -n N [-t T] -ostat
		// <prefix>.stat, with extra spaces where an option is left out.
		cmdlines[0] += " -icsv " + m_tmpInFile;
		cmdlines[0] += " -o " + m_tmpOutFile;
		if (m_scale)
			cmdlines[0] += " -scale";
		else
			cmdlines[0] += " ";
		cmdlines[0] += " -n " + numberOfPCsArg;
		if (m_scale)
			cmdlines[0] += " -t " + thresholdArg + " ";
		else
			cmdlines[0] += " ";
		cmdlines[0] += " -ostat "
				+ MAEFileUtils.substringUntilLast(m_tmpOutFile, ".") + ".stat";

		// command line for fingerprint input
		cmdlines[1] = draralinVar + "utilities" + MAEFileUtils.separator
				+ "canvasPCA " + "   ";
		// An unknown column maps to index 0; the index is used only in fingerprint mode, where the
		// column exists.
		int columnIndex = inData[0].getDataTableSpec().findColumnIndex(
				thisObj.m_columnName);
		if (columnIndex < 0)
			columnIndex = 0;
		File fingerprintFile = null;
		if (m_columnNameIsSet) {
			// Created in tempDir so its bare name after -ifp resolves there; deleteOnExit and
			// allTempFiles give two routes for its removal.
			fingerprintFile = File.createTempFile("CanvasPCA_in_", ".fp",
					tempDir);
			fingerprintFile.deleteOnExit();
			allTempFiles.add(fingerprintFile);
			m_fn_columnName = fingerprintFile == null ? "" : fingerprintFile
					.getName();
		}
		// Times only the fingerprint export, logged in seconds.
		long prepareStartTime = System.currentTimeMillis();
		HashMap<String, String> keyToTitle = null;
		if (m_columnNameIsSet) {
			logger.info("Preparing input file '"
					+ fingerprintFile.getAbsolutePath() + "'");
			MAEFileUtils.writeTypeToFileFromColumn(fingerprintFile, inData[0],
					columnIndex, keyToTitle, false, m_exec,
					smilesColToMolCol[0], m_columnName);
			logger.info("Finished preparing file time "
					+ ((System.currentTimeMillis() - prepareStartTime) / 1000.)
					+ " seconds");
		}
		// In CSV mode m_fn_columnName is not assigned in this run, but this command is not started
		// then.
		cmdlines[1] += " -ifp " + m_fn_columnName;
		cmdlines[1] += " -o " + m_tmpOutFile;
		if (m_scale)
			cmdlines[1] += " -scale";
		else
			cmdlines[1] += " ";
		cmdlines[1] += " -n " + numberOfPCsArg;
		if (m_scale)
			cmdlines[1] += " -t " + thresholdArg + " ";
		else
			cmdlines[1] += " ";
		if (m_retainMostSigBits)
			cmdlines[1] += " -mostSig " + m_mostSig + " ";
		else
			cmdlines[1] += " ";
		cmdlines[1] += " -ostat "
				+ MAEFileUtils.substringUntilLast(m_tmpOutFile, ".") + ".stat";

		final BufferedDataTable[] finData = inData;

		// Runs exactly one command line: cmdlines[0] in CSV mode, cmdlines[1] in fingerprint mode.
		// procs[n] is set before waitFor, so the view thread, which is handed procs, can reach the
		// running process. An IO error is kept and rethrown by execute; an interrupt is only
		// printed, and the caller finds that failure later through a missing or empty output file.
		final IOException[] execError = new IOException[1];
		Thread execThread = new Thread() {
			Process proc = null;
			public void run() {
				try {
					int m_rowNumber = 1; // the current row number in the molecule being processed
					if (m_columnNameIsNotSet) {
						long startTime = System.currentTimeMillis();
						logger.info(CanvasPCANodeModel.getDateString() + ": " + "Running cmdline[0]='="
								+ cmdlines[0] + "'");

						String[] execArr = { cmdlines[0] };
						// On Windows the command is rewritten into one of four launch forms; each
						// leaves execArr with a single element.
						if (MAEFileUtils.isWindows) {
							if (useWinRun[0]) {
								// remove "run "
								if (execArr[execArr.length - 1].indexOf("run ") >= 0) {
									// Keeps only what follows the first "run " so winrun.bat
									// receives the bare command.
									execArr[execArr.length - 1] = execArr[execArr.length - 1]
									                                      .substring(execArr[execArr.length - 1].indexOf("run ") + 4);
								}
								// should turn "canvasPCA   -icsv test_PCA.csv -o test.out" into "winrun canvasPCA   -icsv test_PCA.csv -o test.out"
								MAEFileUtils
								.loadFileToScriptTempIfNotExists(
										"winrun.bat", logger);
								MAEFileUtils
								.loadFileToScriptTempIfNotExists("winrun.js",
										logger);
								// Both helper scripts are put in place first, then the wrapper
								// path, read from a second environment variable and wrapped in
								// single quotes, is placed ahead of the command.
								execArr = new String[] { "'"
										+ MAEFileUtils
										.getenv("DRARALIN_KNIME_SCRIPTS")
										+ MAEFileUtils.separator
										+ "winrun.bat' "
										+ execArr[execArr.length - 1] };
							} else if (useWinNothing[0]) {
								execArr[execArr.length - 1] = execArr[execArr.length - 1];
								execArr = new String[] { execArr[execArr.length - 1] };
							} else if (useWinSh[0]) {
								// Writes the converted command into a temp .sh file, registered
								// for cleanup, and runs it through sh with the path in double
								// quotes.
								File inFile = File.createTempFile(
										"ChemExternalTool_in_sh_", ".sh",
										tempDir);
								allTempFiles.add(inFile);
								FileWriter fw = new FileWriter(inFile);
								fw.write(MAEFileUtils
										.convertFileName(execArr[execArr.length - 1]));
								fw.close();
								execArr[execArr.length - 1] = "sh \""
									+ inFile.getAbsolutePath() + "\"";
							} else {
								execArr[execArr.length - 1] = MAEFileUtils
								.convertFileName(execArr[execArr.length - 1]);
								MAEFileUtils
								.loadFileToScriptTempIfNotExists(
										"run.bat", logger);
								execArr = new String[] { "'"
										+ MAEFileUtils
										.getenv("DRARALIN_KNIME_SCRIPTS")
										+ MAEFileUtils.separator
										+ "run.bat' "
										+ execArr[execArr.length - 1] };
							}
							logger.info("WINDOWS: '"
									+ execArr[execArr.length - 1] + "'");
						}
						// A single element goes through MAEFileUtils.exec, otherwise through
						// Runtime.exec; either way tempDir is passed as the directory.
						if (execArr.length == 1)
							proc = MAEFileUtils.exec(execArr[0], null, tempDir);
						else
							proc = Runtime.getRuntime().exec(execArr, null,
									tempDir);
						procs[0] = proc;

						// Blocks only this worker thread, which execute joins; a cancel seen after
						// the wait ends the thread without logging the time.
						proc.waitFor();
						if (m_isCanceled)
							return;
						logger.info("Completed time "
								+ ((System.currentTimeMillis() - startTime) / 1000.)
								+ " seconds");
					}
					if (m_columnNameIsSet) {
						long startTime = System.currentTimeMillis();
						logger.info(CanvasPCANodeModel.getDateString() + ": " + "Running cmdline[1]='="
								+ cmdlines[1] + "'");

						String[] execArr = { cmdlines[1] };
						if (MAEFileUtils.isWindows) {
							if (useWinRun[1]) {
								// remove "run "
								if (execArr[execArr.length - 1].indexOf("run ") >= 0) {
									execArr[execArr.length - 1] = execArr[execArr.length - 1]
									                                      .substring(execArr[execArr.length - 1].indexOf("run ") + 4);
								}
								MAEFileUtils
								.loadFileToScriptTempIfNotExists(
										"winrun.bat", logger);
								MAEFileUtils
								.loadFileToScriptTempIfNotExists("winrun.js",
										logger);
								execArr = new String[] { "'"
										+ MAEFileUtils
										.getenv("DRARALIN_KNIME_SCRIPTS")
										+ MAEFileUtils.separator
										+ "winrun.bat' "
										+ execArr[execArr.length - 1] };
							} else if (useWinNothing[1]) {
								execArr[execArr.length - 1] = execArr[execArr.length - 1];
								execArr = new String[] { execArr[execArr.length - 1] };
							} else if (useWinSh[1]) {
								File inFile = File.createTempFile(
										"ChemExternalTool_in_sh_", ".sh",
										tempDir);
								allTempFiles.add(inFile);
								FileWriter fw = new FileWriter(inFile);
								fw.write(MAEFileUtils
										.convertFileName(execArr[execArr.length - 1]));
								fw.close();
								execArr[execArr.length - 1] = "sh \""
									+ inFile.getAbsolutePath() + "\"";
							} else {
								execArr[execArr.length - 1] = MAEFileUtils
								.convertFileName(execArr[execArr.length - 1]);
								MAEFileUtils
								.loadFileToScriptTempIfNotExists(
										"run.bat", logger);
								execArr = new String[] { "'"
										+ MAEFileUtils
										.getenv("DRARALIN_KNIME_SCRIPTS")
										+ MAEFileUtils.separator
										+ "run.bat' "
										+ execArr[execArr.length - 1] };
							}
							logger.info("WINDOWS: '"
									+ execArr[execArr.length - 1] + "'");
						}
						if (execArr.length == 1)
							proc = MAEFileUtils.exec(execArr[0], null, tempDir);
						else
							proc = Runtime.getRuntime().exec(execArr, null,
									tempDir);
						procs[1] = proc;

						proc.waitFor();
						if (m_isCanceled)
							return;
						logger.info("Completed time "
								+ ((System.currentTimeMillis() - startTime) / 1000.)
								+ " seconds");
					}
					// Stores the last started process once the mode's branch completes; a return
					// on cancel skips this.
					m_procArr[0] = proc;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		};

		// add output files as views
		this.viewIsStream[0] = true;
		// View 0 follows stream kind 2 of command 0, and the same kind from command 1 is appended
		// to view 0, so the single view shows output from whichever mode runs.
		this.viewStream[0] = 2;
		this.viewStreamFromExec[0] = 0;
		this.addToViewIsStream[0] = true;
		this.addToViewStream[0] = 2;
		this.addToViewStreamFromExec[0] = 1;
		this.addToViewStreamViewNumber[0] = 0;
		// initialize the text for each view.
		for (int i = 0; i < 1; i++)
			viewText[i] = "";
		// View streams start null for this run so none from the previous execution is reused.
		for (int i = 0; i < 1; i++) {
			viewFilesIS[i] = null;
			viewFilesIS2[i] = null;
		}
		for (int i = 0; i < 1; i++) {
			addToViewFilesIS[i] = null;
			addToViewFilesIS2[i] = null;
		}
		// Status is set to running and views notified before the worker starts.
		this.m_isComplete = false;
		this.m_isRunning = true;
		this.m_isCanceled = false;
		this.m_isError = false;
		this.m_status = "Running...";
		notifyViews(this);
		execThread.start();
		this.m_stopThread[0] = false;

		// The view thread gives MAEFileUtils.waitForExecThreadAndUpdateViews the worker thread,
		// procs, m_procArr, every view array and the model itself.
		this.m_thread[0] = new Thread() {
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
						m_stopThread, m_thread, tempDir);
			}
		};
		this.m_procArr[0] = null;
		this.m_thread[0].start();
		// A failure while joining the worker is ignored; the outcome is judged afterwards from
		// m_isCanceled, execError and the output file.
		try {
			execThread.join();
		} catch (Throwable t) {
		}

		// Joining the view thread second means view text is complete before checkAndUpdateViews
		// and before any output is parsed.
		if (this.m_thread[0] != null)
			this.m_thread[0].join(); // must wait for the thread to run.
		this.m_thread[0] = null;
		this.m_procArr[0] = null;

		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream,
				addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr,
				procs);

		// Cancel during the run: close readers and view streams, delete temp files if the
		// preference says so, call beforeCanceledException, then throw.
		if (this.m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			// check to delete temporary files
			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {
				// delete temp files starting with prefix
				logger.debug("checking to delete temporary files starting with '"
						+ MAEFileUtils.substringUntilLast(m_tmpOutFile, ".")
						+ "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						MAEFileUtils.substringUntilLast(m_tmpOutFile, "."),
						tempDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		// An IO failure from the worker gets the same cleanup and is rethrown unchanged after the
		// status is set to ERROR.
		if (execError[0] != null) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						MAEFileUtils.substringUntilLast(m_tmpOutFile, "."),
						tempDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			throw execError[0];
		}
		// done executing, read output into data tables
		BufferedDataTable[] outputBT = new BufferedDataTable[1];
		boolean[] redoDataTableSpec = new boolean[1]; // set to true if the DataTableSpec should be computed-for example when
		// the execution changes based on output

		Vector[] dataColumnSpecCreators = new Vector[1];

		for (int outputNum = 0; outputNum < 1; outputNum++) {
			dataColumnSpecCreators[outputNum] = new Vector();
		}
		DataColumnSpecCreator dcsc = null;
		// add data columns
		if (includeMoleculeCol) {
			// The copied column keeps its type and gains the _input suffix, so Structure becomes
			// Structure_input.
			DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(
					finData[0].getDataTableSpec().getColumnSpec(0));
			tmpDCSP.setName(finData[0].getDataTableSpec().getColumnSpec(0).getName()
					+ "_input");
			dataColumnSpecCreators[0].add(tmpDCSP);
		}
		if (includeInputCol) {
			for (int inColumn = 0; inColumn < finData[0].getDataTableSpec().getNumColumns(); inColumn++) {
				String oldColumnName = finData[0].getDataTableSpec().getColumnSpec(inColumn).getName();
				DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(finData[0].getDataTableSpec().getColumnSpec(inColumn));
				dataColumnSpecCreators[0].add(tmpDCSP);
				tmpDCSP.setName(oldColumnName + "_input");
			}
		}

		// The output spec comes from the tool's header: its first field is replaced by a string
		// column "name" and each further field becomes a double column. A missing file, an empty
		// file giving a null header, or a header with no field all land in the catch below.
		try {
			BufferedReader fileIn = new BufferedReader(new FileReader(
					new File(tempDir + MAEFileUtils.separator + m_tmpOutFile)));
			String csvHeader = fileIn.readLine();
			fileIn.close();
			StringTokenizer csvST = new StringTokenizer(csvHeader, ",");
			csvST.nextToken(); // get rid of first column
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("name",
					DataType.getType(StringCell.class)));
			while (csvST.hasMoreTokens()) {
				String csvToken = csvST.nextToken();
				// Quotes are stripped from names; for a quoted name with a comma, such as "a,b",
				// the token "a is extended by switching the delimiter to a quote, giving a,b, and
				// the next call consumes the closing quote while restoring the comma delimiter.
				if (csvToken.startsWith("\"")) {
					if (csvToken.endsWith("\"")) {
						csvToken = csvToken.substring(1, csvToken.length() - 1);
					} else {
						csvToken += csvST.nextToken("\"");
						csvToken = csvToken.substring(1, csvToken.length());
						csvST.nextToken(","); // eat up the next comma
					}
				}
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator(csvToken, DataType.getType(DoubleCell.class)));
			}
		} catch (Exception ex) {
			// A header failure puts the node in Error, waits for a live view thread so its streams
			// can be read, logs view text and throws.
			JobHostManager.checkScriptsVariable(logger);
			this.m_isComplete = false;
			this.m_isCanceled = false;
			this.m_isRunning = false;
			this.m_isError = true;
			this.m_status = "Error";
			if (m_thread[0] != null && m_thread[0].isAlive()) 
				m_thread[0].join(); // must wait for the thread to finish so that streams are accessible
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Output files not found.");
		}
		// End add data columns
		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		// Turns the collected spec creators into column specs and one data container per output.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
				dataColumnSpecCreators, exec);

		int rowID = 0;

		int colID = 0;

		long outputStartTime = System.currentTimeMillis();
		logger.info("Preparing output");

		// Two independent iterators over the same input, one for the single copied column and one
		// for all input columns, each advanced once per output row.
		RowIterator moleculeRowIterator = finData[0].iterator();

		RowIterator inputRowIterator = finData[0].iterator();

		BufferedReader csvReader = null;
		ByteCountingStream countingStream = null;
		File outputFile = new File(tempDir + MAEFileUtils.separator
				+ m_tmpOutFile);

		// The output file is checked again before rows are read; its absence takes the same error
		// path as a bad header.
		if (!outputFile.exists()) {
			JobHostManager.checkScriptsVariable(logger);
			this.m_isComplete = false;
			this.m_isCanceled = false;
			this.m_isRunning = false;
			this.m_isError = true;
			this.m_status = "Error";
			if (m_thread[0] != null && m_thread[0].isAlive()) 
				m_thread[0].join(); // must wait for the thread to finish so that streams are accessible
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Output file '" + m_tmpOutFile + "' not found");
		} else {
			countingStream = new ByteCountingStream(new FileInputStream(
					outputFile));
			csvReader = new BufferedReader(new InputStreamReader(
					countingStream));
			allTempReaders.add(csvReader);
			csvReader.readLine(); // skip the header line
		}

		boolean continueToNextRow = true;
		boolean anyOutput = false;
		rowID = 0;
		colID = 0;

		// Output rows take the input row keys in order; once the input runs out, keys become
		// Row<n> with n advanced past any key already used, so if Row0 is taken, Row1 follows.
		RowIterator keyRowIterator = null;
		HashSet allRowKeys = new HashSet();
		if (finData.length > 0) {
			keyRowIterator = finData[0].iterator();
		}
		while (continueToNextRow) {
			hasErrorsForLine[0] = false;
			DataRow keyDataRow = keyRowIterator != null
			&& keyRowIterator.hasNext() ? keyRowIterator.next()
					: null;
			RowKey rk = keyDataRow != null ? keyDataRow.getKey() : new RowKey(
					"Row" + rowID);
			while (allRowKeys.contains(rk.toString())) {
				rowID++;
				rk = keyDataRow != null ? keyDataRow.getKey()
						: new RowKey("Row" + rowID);
			}
			allRowKeys.add(rk.toString());
			Vector allDataCells = new Vector();

			// An exhausted copy source sets the loop flag to false; that flag is handed to
			// fillOneCSVRowFromString below, and the row is added only if the flag is still true
			// afterwards.
			if (includeMoleculeCol) {
				if (moleculeRowIterator.hasNext()) {
					DataRow dr = moleculeRowIterator.next();
					allDataCells.add(dr.getCell(0));
				} else {
					continueToNextRow = false;
				}
			}
			if (includeInputCol) {
				if (inputRowIterator.hasNext()) {
					DataRow dr = inputRowIterator.next();
					for (int cellNumber = 0; cellNumber < dr.getNumCells(); cellNumber++) {
						allDataCells.add(dr.getCell(cellNumber));
					}
				} else {
					continueToNextRow = false;
				}
			}

			// read data line
			String dataLine = "";
			// A read exception is treated like end of file: readDataLine becomes false.
			boolean readDataLine = false;
			try {
				dataLine = csvReader.readLine();
				readDataLine = dataLine != null;
			} catch (Exception ex) {
				readDataLine = false;
			}

			// The flag is wrapped in an array so fillOneCSVRowFromString can change it; the call
			// also gets the expected column count of the output spec, the comma delimiter and
			// allDataCells, and its result becomes anyOutput.
			boolean[] continueToNextRowRef = {continueToNextRow};
			anyOutput = MAEFileUtils.fillOneCSVRowFromString(readDataLine,
					dataLine, false, csvReader, true, allDataCells,
					dataColumnSpecCreators[colID].size(), ",",
					allColumnSpecs[colID],
					hasErrorsForLine, colID,
					continueToNextRowRef, anyOutput, m_thread,
					logger, this.viewShouldLogOnError,
					this.viewText);
			continueToNextRow = continueToNextRowRef[0];

			// check cancelation
			{
				// Cancellation is checked once per output row; on cancel the same cleanup as after
				// the run happens before throwing.
				boolean isCan = false;
				try {
					exec.checkCanceled();
				} catch (CanceledExecutionException cee) {
					isCan = true;
				}
				if (isCan) {
					this.m_isRunning = false;
					this.m_status = "Canceled";
					this.m_isCanceled = true;
					notifyViews(this);
					MAEFileUtils.clearReaders(allTempReaders);
					MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
							addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
					if (DraralinUIPlugin.getDefault().getPreferenceStore()
							.getBoolean("delete.temp")) {
						MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
								MAEFileUtils.substringUntilLast(m_tmpOutFile, "."),
								tempDir);
						MAEFileUtils.clearFiles(allTempFiles);
					}
					beforeCanceledException();
					throw new Exception("Canceled");
				}
			}
			// writes to output rows only if rows and columns have
			// output(method also works if rows in virtual table and table do
			// not match)
			if (continueToNextRow) {
				// The gathered cells, copied input cells first and then whatever
				// fillOneCSVRowFromString added, form one row under key rk.
				anyOutput = true;
				DataCell[] dc = new DataCell[allDataCells.size()];
				// Get all elements of a vector
				int index = 0;
				Enumeration en = allDataCells.elements();
				while (en.hasMoreElements()) {
					dc[index] = (DataCell) en.nextElement();
					index++;
				}
				DataRow row = new DefaultRow(rk, dc);
				bdc[colID].addRowToTable(row);
				rowID++;
				// set hasErrors and hasAllErrors values
				if (hasErrorsForLine[colID])
					hasErrors[colID] = true;
				// For rows with errors, without errors, then with errors, hasErrors ends true and
				// hasAllErrors false.
				if (hasAllErrors[colID] && !hasErrorsForLine[colID])
					hasAllErrors[colID] = false;
			}
		}

		// With no row written the run counts as an error even when the tool exited normally.
		if (!anyOutput) {
			JobHostManager.checkScriptsVariable(logger);
			this.m_isComplete = false;
			this.m_isCanceled = false;
			this.m_isRunning = false;
			this.m_isError = true;
			this.m_status = "Error";
			if (m_thread[0] != null && m_thread[0].isAlive()) 
				m_thread[0].join(); // must wait for the thread to finish so that streams are accessible
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			throw new Exception("Output files not found.");
		} else {
			logger.info("Finished preparing output: time "
					+ ((System.currentTimeMillis() - outputStartTime) / 1000.)
					+ " seconds");
		}

		// Success path: containers become output tables, readers and view streams are closed, and
		// temp files are deleted if the preference says so.
		MAEFileUtils.populateOutputDataTables(outputBT,
				bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators,
				exec);
		// close readers and view streams
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		// check to delete temporary files
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean(
				"delete.temp")) {
			// delete temp files starting with prefix
			logger.debug("checking to delete temporary files starting with '"
					+ MAEFileUtils.substringUntilLast(m_tmpOutFile, ".")
					+ "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_tmpOutFile, "."),
					tempDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
		// return the results
		exec.setProgress(1., "Finished");
		// m_exec is cleared and the end time stamped only when execution finishes successfully.
		this.m_isRunning = false;
		this.m_status = "Finished";
		this.m_isComplete = true;
		notifyViews(this);
		this.m_exec = null;
		this.m_endOfExecutionTime = System.currentTimeMillis();
		return outputBT;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void reset() {
		// do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		// Predicts the output spec with the same column rules as execute, so a fingerprint column
		// can be chosen and written into m_columnName before any run; any collected messages would
		// be joined with " and " into one exception.
		Vector invalidSettingsStrings = new Vector();
		// if input tableSpec has fingerprint column then default to that
		if ((this.m_columnName != null) && (inSpecs != null)
				&& (inSpecs[0]!= null)
				&& (this.m_columnName != null)
				&& (inSpecs[0].getColumnSpec(this.m_columnName) == null)) {
			this.m_columnName = null;
		}
		if ((this.m_columnName == null)
				|| (this.m_columnName.trim().length() == 0)) {
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				if (dt.isCompatible(FingerPrintValue.class)) {
					this.m_columnName = inSpecs[0].getColumnSpec(i).getName();
					this.m_useFingerPrintColumn = true;
					break;
				}
			}
		}
		boolean columnNameIsSet = true;
		if ((this.m_columnName == null)
				|| (this.m_columnName.trim().length() == 0)
				|| (inSpecs == null) || (inSpecs[0] == null)
				|| (inSpecs[0].getColumnSpec(this.m_columnName) == null)
				|| (!(inSpecs[0].getColumnSpec(this.m_columnName).getType()
						.isCompatible(FingerPrintValue.class)))) {
			columnNameIsSet = false;
		}
		final boolean m_columnNameIsSet = (columnNameIsSet && this.m_useFingerPrintColumn);
		final boolean m_columnNameIsNotSet = !m_columnNameIsSet;
		final boolean includeMoleculeCol = (m_columnNameIsNotSet && this.m_includeMolecule && !this.m_includeInput);
		final boolean includeInputCol = (m_columnNameIsNotSet && this.m_includeInput);
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}
		DataColumnSpecCreator dcsc = null;
		// With no input spec only the name and PC columns are produced.
		if (inSpecs.length == 0) {
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("name",
					DataType.getType(StringCell.class)));
			// Integer.valueOf without trimming: "3" gives PC1 to PC3, while " 3" or "abc" leave 2
			// columns, although execute trims and would run 3; execute also takes column names
			// from the tool's header instead of PC<n>.
			int numDims = 2;
			try {
				numDims = Integer.valueOf(m_numberOfPCs);
			} catch (Exception ex) {
			}
			for (int i = 0; i < numDims; i++) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("PC"
						+ (i + 1), DataType.getType(DoubleCell.class)));
			}
		} else {
			// Order matches execute: copied input columns, then name, then one double column per
			// component.
			if (includeMoleculeCol) {
				DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(0));
				tmpDCSP.setName(inSpecs[0].getColumnSpec(0).getName()
								+ "_input");
				dataColumnSpecCreators[0].add(tmpDCSP);
			}
			if (includeInputCol) {
				for (int inColumn = 0; inColumn < inSpecs[0].getNumColumns(); inColumn++) {
					String oldColumnName = inSpecs[0].getColumnSpec(inColumn)
							.getName();
					DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inColumn));
					dataColumnSpecCreators[0].add(tmpDCSP);
					tmpDCSP.setName(oldColumnName + "_input");
				}
			}

			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("name",
					DataType.getType(StringCell.class)));
			int numDims = 2;
			try {
				numDims = Integer.valueOf(m_numberOfPCs);
			} catch (Exception ex) {
			}
			for (int i = 0; i < numDims; i++) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("PC"
						+ (i + 1), DataType.getType(DoubleCell.class)));
			}
		}
		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			Enumeration en = invalidSettingsStrings.elements();
			while (en.hasMoreElements()) {
				String invalidSetting = (String) en.nextElement();
				if (en.hasMoreElements())
					invString += invalidSetting + " and ";
				else
					invString += invalidSetting;
			}
			throw new InvalidSettingsException(invString);
		}
		// A table spec is built only when its creator list is non-empty; here the list always
		// holds at least the name column.
		DataTableSpec[] dts = new DataTableSpec[1];
		for (int i = 0; i < 1; i++) {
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
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Writes each user option plus the plugin's bundle version, which load and validate
		// compare against to log when a node came from another version.
		settings.addString(this.CFG_COLUMN_NAME, this.m_columnName);
		settings.addBoolean(this.CFG_USE_COLUMN_AS_FINGERPRINT,
				this.m_useFingerPrintColumn);
		settings.addBoolean(this.CFG_INCLUDE_MOLECULE, this.m_includeMolecule);
		settings.addBoolean(this.CFG_INCLUDE_INPUT, this.m_includeInput);
		settings.addString(this.CFG_NUMBER_OF_PRINCIPLE_COMPONENTS,
				this.m_numberOfPCs);
		settings.addBoolean(this.CFG_SCALE, this.m_scale);
		settings.addString(this.CFG_THRESHOLD, this.m_threshold);
		settings.addBoolean(this.CFG_RETAIN_MOSTSIG_BITS,
				this.m_retainMostSigBits);
		settings.addInt(this.CFG_MOST_SIG, this.m_mostSig);

		// saving the version of the plugin
		settings.addString("draralin_plugin_version",
				DraralinUIPlugin.getDefault().getBundle()
						.getHeaders().get("Bundle-Version"));
	}

	/**
	 * A version difference is only logged; column name, fingerprint flag, most-significant-bits
	 * flag and count are optional and keep current values if absent, while the include, component,
	 * scale and threshold keys are required and throw.
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// logging the version this node had been loaded
		String currentVersionString;
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
		}
		try {
			currentVersionString = DraralinUIPlugin.getDefault()
					.getBundle().getHeaders().get("Bundle-Version");
			if ((loadedVersionString != null)
					&& (loadedVersionString.toString().trim().length() != 0)) {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='"
							+ loadedVersionString + "' current version='"
							+ currentVersionString + "'");
				}
			} else {
				logger
						.info("Loading node created before Draralin nodes v10036, current version='"
								+ currentVersionString + "'");
			}
		} catch (Exception ex){}
		try { 
			this.m_columnName = settings.getString(this.CFG_COLUMN_NAME); 
		} catch (Exception iex) {}
		try { 
			this.m_useFingerPrintColumn = settings
					.getBoolean(this.CFG_USE_COLUMN_AS_FINGERPRINT); 
		} catch (InvalidSettingsException iex){
		}
		this.m_includeMolecule = settings
				.getBoolean(this.CFG_INCLUDE_MOLECULE);
		this.m_includeInput = settings.getBoolean(this.CFG_INCLUDE_INPUT);
		this.m_numberOfPCs = settings
				.getString(this.CFG_NUMBER_OF_PRINCIPLE_COMPONENTS);
		this.m_scale = settings.getBoolean(this.CFG_SCALE);
		this.m_threshold = settings.getString(this.CFG_THRESHOLD);
		try {
			this.m_retainMostSigBits = settings.getBoolean(CFG_RETAIN_MOSTSIG_BITS);
		} catch (InvalidSettingsException iex){
		}
		try {
			this.m_mostSig = settings.getInt(CFG_MOST_SIG);
		} catch (InvalidSettingsException iex){
		}
		// View text and status are read in one block, so the first missing key leaves it and all
		// later ones at their current values.
		try {
			for (int viewNum = 0; viewNum < 1; viewNum++) {
				this.viewText[viewNum] = settings.getString("view_" + viewNum);
				this.beforeViewText[viewNum] = settings.getString("bview_"
						+ viewNum);
				this.afterViewText[viewNum] = settings.getString("aview_"
						+ viewNum);
				this.viewTextIsHTML[viewNum] = settings
						.getBoolean("hview_" + viewNum);
			}
			this.m_status = settings.getString("status_setting");
			this.m_isRunning = settings.getBoolean("isrunning_setting");
			this.m_isCanceled = settings.getBoolean("iscanceled_setting");
			this.m_isComplete = settings.getBoolean("iscomplete_setting");
			this.m_isError = settings.getBoolean("iserror_setting");
		} catch (InvalidSettingsException ex) {
			// do nothing
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// Mirrors the load: only the required keys can fail, and values are read but not checked,
		// so a non-numeric component count passes here and is rejected in execute.
		String currentVersionString;
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
		}
		try {
			currentVersionString = DraralinUIPlugin.getDefault()
					.getBundle().getHeaders().get("Bundle-Version");
			if ((loadedVersionString != null)
					&& (loadedVersionString.toString().trim().length() != 0)) {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger
							.info("Validating node that was created in previous version='"
									+ loadedVersionString
									+ "' current version='"
									+ currentVersionString + "'");
				}
			} else {
				logger
						.info("Validating node that was created before Draralin nodes v10036, current version='"
								+ currentVersionString + "'");
			}
		} catch (Exception ex){
		}
		try { 
			settings.getString(this.CFG_COLUMN_NAME); 
		} catch (Exception iex) {}
		try { 
			settings.getBoolean(this.CFG_USE_COLUMN_AS_FINGERPRINT); 
		} catch (InvalidSettingsException iex){
		}
		settings.getBoolean(this.CFG_INCLUDE_MOLECULE);
		settings.getBoolean(this.CFG_INCLUDE_INPUT);
		settings.getString(this.CFG_NUMBER_OF_PRINCIPLE_COMPONENTS);
		settings.getBoolean(this.CFG_SCALE);
		settings.getString(this.CFG_THRESHOLD);
		try {
			settings.getBoolean(CFG_RETAIN_MOSTSIG_BITS);
		} catch (InvalidSettingsException iex){
		}
		try { 
			settings.getInt(CFG_MOST_SIG); 
		} catch (InvalidSettingsException iex){
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// Restores status flags and view text from internalData.xml in the layout saveInternals
		// writes; with no file the fields stay as they are, and a missing key becomes an
		// IOException carrying the settings error as its cause.
		try {
			File f = new File(nodeInternDir, "internalData.xml");
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();
				this.m_status = config.getString("status_setting");
				this.m_isRunning = config.getBoolean("isrunning_setting");
				this.m_isCanceled = config.getBoolean("iscanceled_setting");
				this.m_isComplete = config.getBoolean("iscomplete_setting");
				this.m_isError = config.getBoolean("iserror_setting");
				for (int viewNum = 0; viewNum < 1; viewNum++) {
					Config subConfig = config
							.getConfig("view_" + viewNum);
					this.viewText[viewNum] = subConfig
							.getString("view");
					this.beforeViewText[viewNum] = subConfig
							.getString("bview");
					this.afterViewText[viewNum] = subConfig
							.getString("aview");
					this.viewTextIsHTML[viewNum] = subConfig
							.getBoolean("hview");
				}
			} // end if(f.exists())
		} catch (InvalidSettingsException e) {
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// Writes the status flags and, per view, a view_<n> sub-config with keys view, hview,
		// bview and aview; null text is saved as an empty string so loading always finds each key.
		Config config = new NodeSettings("CanvasPCA_internal");
		config.addString("status_setting", this.m_status);
		config.addBoolean("isrunning_setting", this.m_isRunning);
		config.addBoolean("iscanceled_setting", this.m_isCanceled);
		config.addBoolean("iscomplete_setting", this.m_isComplete);
		config.addBoolean("iserror_setting", this.m_isError);
		for (int viewNum = 0; viewNum < 1; viewNum++) {
			Config subConfig = config.addConfig("view_" + viewNum);
			if (this.viewText[viewNum] != null) {
				// remove form feed characters from the view text before saving
				this.viewText[viewNum] = this.viewText[viewNum].replaceAll("" + (char) 12,
				"");
				subConfig.addString("view", this.viewText[viewNum]);
			} else
				subConfig.addString("view", "");
			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
			if (this.beforeViewText[viewNum] != null)
				subConfig.addString("bview", this.beforeViewText[viewNum]);
			else
				subConfig.addString("bview", "");
			if (this.afterViewText[viewNum] != null)
				subConfig.addString("aview", this.afterViewText[viewNum]);
			else
				subConfig.addString("aview", "");
		}
		Config settings = config;

		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}
}
