/*
 * Runs an external ionization utility on the structures of one input column and turns the file it
 * writes back into a KNIME table. execute writes the chosen column to a temporary input file and
 * builds one command line from the pKa or pH settings. It runs that command on a worker thread
 * while a second thread feeds the node's two views, then reads the structures from the output file
 * and lays them out by output mode: replacing the input column, appended to the input columns, or
 * output only. In match mode, output structures are grouped onto the input row whose key equals
 * their title. configure builds the same column layout without running anything, and the settings,
 * view texts and status flags persist through the save and load methods.
 */
package com.draralin.knime.node.ionizer;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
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
 * Node model that runs the Draralin ionizer utility on a Maestro column
 * and returns the ionized structures.
 */
public class IonizerNodeModel extends SchroNodeModel {

	/**
	 * Holds this model so the anonymous thread classes in execute and configure can reach it;
	 * inside those classes a plain this would mean the thread.
	 */
	IonizerNodeModel thisObj = null;

	static String nodeName = "Ionizer";

	/**
	 * Formats the current time as hours:minutes:seconds followed by month.day.year, for the log
	 * line written when the command starts. If the pattern cannot be used, it falls back to the
	 * default short-date, long-time format of the locale.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * One slot per external process; this node runs only one, at index 0. The worker thread stores
	 * the started process here, and clearProc, reloadProc and the view helpers read it.
	 */
	Process[] procs = new Process[1];

	/**
	 * Choose how the command is wrapped on Windows. The constructor sets all three to false, so
	 * execute then takes the branch that calls run.bat.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];

	boolean[] executableHasViewThatReadsFromStream = new boolean[1];

	/**
	 * View settings for the node's two views; the add-to-view arrays have length zero, so every
	 * loop over them runs no times. They are arrays so the MAEFileUtils helpers that receive them
	 * can write results back into the shared elements.
	 */
	int[] viewStreamFromExec = new int[2];
	int[] addToViewStreamFromExec = new int[0];
	int[] viewStream = new int[2];
	int[] addToViewStream = new int[0];
	int[] addToViewStreamViewNumber = new int[0];
	boolean[] viewIsStream = new boolean[2];
	boolean[] addToViewIsStream = new boolean[0];

	/**
	 * Files each view reads; execute points entry 1 at the utility's log file and leaves entry 0
	 * null, because view 0 reads a stream instead.
	 */
	File[] viewFiles = new File[2];
	File[] addToViewFiles = new File[0];

	/**
	 * Lets the views clear the recorded output of process procNum, using the same shared arrays
	 * execute fills; the views are only notified when the helper reports that something changed.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream,
				viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout,
				execISerr, logger, procNum);
		if (shouldNotify) {
			notifyViews(this);
		}
	}

	/**
	 * Reloads view content for process procNum from the stored files and process streams, passing
	 * every shared view array so the helper can refill the texts in place.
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
	 * Settings keys paired with the fields they persist; saveSettingsTo and
	 * loadValidatedSettingsFrom use the same constants, so renaming a constant changes the stored
	 * key and older workflows will lose that value.
	 */
	static String CFG_COLUMN_NAME = "column_name";

	String m_columnName;
	String m_fn_columnName;
	static String CFG_OUTPUT_INCLUDE = "output_include";
	boolean m_outputInclude;
	static String CFG_OUTPUT_UPDATE = "output_update";
	boolean m_outputUpdate;
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	boolean m_outputJustOutput;
	/**
	 * m_notMatchInput is recomputed as the negation of m_matchInput in both execute and configure,
	 * so only m_matchInput decides the mode; the negated value is saved but never loaded back.
	 */
	static String CFG_MATCH_INPUT = "match_input";
	boolean m_matchInput;
	static String CFG_NOT_MATCH_INPUT = "not_match_input";
	boolean m_notMatchInput;

	/**
	 * When m_pkaThreshold is set, the command gets the pKa threshold, maximum ionizations and
	 * maximum absolute charge options; otherwise it gets the pH and pH threshold options. The
	 * values stay strings until numericArgument checks them.
	 */
	static String CFG_PKA_THRESHOLD = "pka_threshold";
	boolean m_pkaThreshold;
	static String CFG_PKA_THRESHOLD_VAL = "pka_threshold_val";
	public String m_pkaThresholdVal;
	static String CFG_PH = "ph";
	public String m_ph;
	static String CFG_PH_THRESHOLD = "ph_threshold";
	public String m_phThreshold;

	static String CFG_MAX_NUM_IONIZATIONS = "max_num_ionizations";
	public String m_maxNumIon;
	static String CFG_MAX_ABS_TOTAL_CHARGE = "max_abs_total_charge";
	public String m_maxAbsTotalCharge;

	public static NodeLogger logger = NodeLogger
			.getLogger(IonizerNodeModel.class);

	/**
	 * Per view, whether logViewsOnError writes its text to the log when the run fails; the
	 * constructor enables this only for view 1.
	 */
	public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;

	/**
	 * Texts for the two views; viewText is rebuilt during a run and saved through saveInternals,
	 * while before and after texts surround it.
	 */
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;
	public long m_endOfExecutionTime;
	
	/**
	 * Streams that the view helpers open on view files and on the process output. They are closed
	 * through closeAllViewInputStreams at the end of every run, including cancel and error paths.
	 */
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;

	public InputStream[] execISout;
	public InputStream[] execISerr;

	/**
	 * m_thread holds the view-updating thread so error paths can join it before throwing;
	 * m_procArr is the process slot that thread watches, cleared before it starts and after it
	 * ends.
	 */
	Thread[] m_thread;
	public Process[] m_procArr;

	/**
	 * Constructor for the node model.
	 */
	protected IonizerNodeModel() {

		// one incoming port and one outgoing port is assumed
		super(1, 1);

		// Wrapper flags start off, and the executable is marked as having a view that reads from a
		// stream, which view 0 relies on.
		useWinRun[0] = false;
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

		m_columnName = "";
		m_fn_columnName = "";
		m_outputInclude = false;
		m_outputUpdate = false;
		m_outputJustOutput = false;
		// Match mode is on by default, so output structures are paired with input rows by title.
		m_matchInput = true;
		m_notMatchInput = !m_matchInput;

		m_pkaThreshold = false;
		m_pkaThresholdVal = "2.0";

		m_ph = "7.0";
		m_phThreshold = "2.0";
		m_maxNumIon = "4";
		m_maxAbsTotalCharge = "2";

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

		// Only view 1, which shows the utility's log file, is dumped to the node log when execute
		// fails.
		viewShouldLogOnError[1] = true;
		viewFilesIS = new InputStream[2];
		viewFilesIS2 = new InputStream[2];

		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];

		execISout = new InputStream[1];
		execISerr = new InputStream[1];

		m_thread = new Thread[1];
		m_thread[0] = null;
		m_procArr = new Process[1];
		m_procArr[0] = null;

		// Set last, once every field is ready for the threads that will use it.
		thisObj = this;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// Maps SMILES column names to molecule column indices for writeTypeToFileFromColumn; a
		// single table is processed, so the array has one map.
		final HashMap<String, Integer>[] smilesColToMolCol = new HashMap[1];
		for (int i = 0; i < 1; i++) {
			smilesColToMolCol[i] = new HashMap<String, Integer>();
		}
		
		final String newline = MAEFileUtils.newline;

		// Clears the inherited list of job ids so waits from an earlier run do not carry over.
		allJobIdsToWaitFor.removeAllElements();

		final Vector<File> allTempFiles = new Vector<File>();
		final Vector<Reader> allTempReaders = new Vector<Reader>();

		// Fails before any file is written when the license check in the UI plugin reports false.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}

		final String tmpDirStrF = DraralinUIPlugin.getDefault()
				.getPreferenceStore().getString("temp.dir");

		final File tmpDirF = new File(tmpDirStrF);
		// The temporary directory from the preferences holds the input, output, log and wrapper
		// files, and the process runs in it, so a missing directory stops the run at once.
		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirStrF
					+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		for (int i = 0; i < 2; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
		}

		// The utility path is built from this environment variable; when it is unset, the node is
		// flagged as errored and the views are told before the exception leaves.
		final String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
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

		final String draralinVar = draralinVarTMP
				+ MAEFileUtils.separator;

		boolean m_includeInput = false;
		boolean m_replaceColumn = false;

		// Maps the three output options to two flags: update means keep the input and replace the
		// column, include means keep the input alongside a new column, and output-only keeps
		// neither. If no option is set, both flags stay false, which behaves like output-only.
		if (m_outputUpdate) {
			m_includeInput = true;
			m_replaceColumn = true;
		} else if (m_outputInclude) {
			m_includeInput = true;
			m_replaceColumn = false;
		} else if (m_outputJustOutput) {
			m_includeInput = false;
			m_replaceColumn = false;
		}

		m_notMatchInput = !m_matchInput;

		final boolean m_includeInputNotReplaceColumn = m_includeInput
				&& !m_replaceColumn;

		// Example: include mode with matching gives m_includeInputNotReplaceColumnNotMatch true,
		// so every input column is copied with an _input suffix; include mode without matching
		// gives m_onlyIncludeInput true, so the input columns stay as they are and the structures
		// go at the end.
		final boolean m_includeInputNotReplaceColumnNotMatch = m_includeInput
				&& !m_replaceColumn && m_matchInput;
		final boolean m_onlyIncludeInput = m_includeInput && !m_replaceColumn
				&& !m_matchInput;

		final boolean m_NOTpkaThreshold = !m_pkaThreshold;
		
		final String m_outColName = "CT";
		
		final boolean isWindows = MAEFileUtils.isWindows;

		final String tmpDirStr = tmpDirStrF;
		final File tmpDir = tmpDirF;
		m_exec = exec;

		// One slot per run, kept in arrays so the worker thread can read the command line and so
		// per-run error flags can change after capture.
		final String[] cmdlines = new String[1];
		final boolean[] hasErrors = new boolean[1];
		final boolean[] hasAllErrors = new boolean[1];
		final boolean[] hasErrorsForLine = new boolean[1];

		for (int runIndex = 0; runIndex < 1; runIndex++) {
			hasErrors[runIndex] = false;
			hasAllErrors[runIndex] = true;
			hasErrorsForLine[runIndex] = false;
		}

		for (int procIndex = 0; procIndex < 1; procIndex++) {
			procs[procIndex] = null;
		}

		for (int streamIndex = 0; streamIndex < 2; streamIndex++) {
			viewStreamFromExec[streamIndex] = 0;
			viewStream[streamIndex] = 0;
			viewIsStream[streamIndex] = false;
			viewFiles[streamIndex] = null;
		}

		// Zero because this node has no add-to-view entries, which matches the zero-length arrays.
		int addMax = 0;
		for (int addIndex = 0; addIndex < addMax; addIndex++) {
			addToViewStreamFromExec[addIndex] = 0;
			addToViewStream[addIndex] = 0;
			addToViewStreamViewNumber[addIndex] = 0;
			addToViewFiles[addIndex] = null;
			addToViewIsStream[addIndex] = false;
		}

		// The command starts with the utility path under the installation directory plus the -kp
		// flag; the remaining options are appended below as the settings require.
		cmdlines[0] = draralinVar + "utilities"
				+ MAEFileUtils.separator + "ionizer -kp  " + " ";

		final int exec_0_1_COLUMN_INDEX;
		File m_columnName_FILE_0_1 = null;

		{
			// Falls back to the first column when the configured name is not found, so the file
			// write below always gets a valid index.
			int columnIndex = inData[0].getDataTableSpec().findColumnIndex(
					thisObj.m_columnName);
			if(columnIndex < 0) {
				columnIndex = 0;
			}
			exec_0_1_COLUMN_INDEX = columnIndex;
		}
		
		// The input file is created in the temporary directory with a unique name; its name
		// without extension becomes the prefix of every other file the utility writes, which is
		// how cleanup finds them later.
		m_columnName_FILE_0_1 = File.createTempFile(
				"Ionizer" + "_in_", ".mae", tmpDir);
		m_columnName_FILE_0_1.deleteOnExit();
		allTempFiles.add(m_columnName_FILE_0_1);

		m_fn_columnName = m_columnName_FILE_0_1 == null ? "" : m_columnName_FILE_0_1
				.getName();

		final long prevTime_exec_0_1 = System.currentTimeMillis();

		HashMap<String, String> keyToTitle_0_1 = null;

		logger.info("Preparing input file '"
				+ m_columnName_FILE_0_1.getAbsolutePath() + "'");
		keyToTitle_0_1 = new HashMap<String, String>();
		// Writes the chosen column's structures to the input file and fills keyToTitle_0_1 with a
		// mapping used later to put the original titles back onto the output structures.
		MAEFileUtils.writeTypeToFileFromColumn(m_columnName_FILE_0_1, inData[0],
				exec_0_1_COLUMN_INDEX, keyToTitle_0_1, true, m_exec,
				smilesColToMolCol[0], m_columnName);
		logger.info("Finished preparing file time "
				+ ((System.currentTimeMillis() - prevTime_exec_0_1) / 1000.0)
				+ " seconds");

		// Only the file name is passed, not the full path; the process is started with the
		// temporary directory as its working directory, so the relative name resolves there.
		cmdlines[0] += " -i " + m_fn_columnName;

		// Each option is followed by a space, and when it is skipped a blank keeps the spacing.
		// Worked example: with pKa threshold on, a threshold of " 3.5 ", and defaults 4 and 2, the
		// line gains " -pkt 3.5 ", " -mi 4 " and " -mq 2 ", and skips -ph and -pht. With it off,
		// it gains " -ph 7.0 " and " -pht 2.0 " instead.
		if ((m_pkaThreshold)) {
			cmdlines[0] += " -pkt "
					+ numericArgument(CFG_PKA_THRESHOLD_VAL, m_pkaThresholdVal)
					+ " ";
		} else {
			cmdlines[0] += " ";
		}

		if ((m_NOTpkaThreshold)) {
			cmdlines[0] += " -ph " + numericArgument(CFG_PH, m_ph) + " ";
		} else {
			cmdlines[0] += " ";
		}

		if ((m_NOTpkaThreshold)) {
			cmdlines[0] += " -pht "
					+ numericArgument(CFG_PH_THRESHOLD, m_phThreshold) + " ";
		} else {
			cmdlines[0] += " ";
		}

		if ((m_pkaThreshold)) {
			cmdlines[0] += " -mi "
					+ numericArgument(CFG_MAX_NUM_IONIZATIONS, m_maxNumIon)
					+ " ";
		} else {
			cmdlines[0] += " ";
		}

		if ((m_pkaThreshold)) {
			cmdlines[0] += " -mq "
					+ numericArgument(CFG_MAX_ABS_TOTAL_CHARGE,
							m_maxAbsTotalCharge) + " ";
		} else {
			cmdlines[0] += " ";
		}

		// If substringUntilLast gives prefix P for the input file name, the utility writes
		// P-out.mae, P.log and P-bad.mae in the working directory; the output reading and the log
		// view later rebuild these same names.
		cmdlines[0] += " -o " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae";
		cmdlines[0] += " -l " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".log";
		cmdlines[0] += " -b " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-bad.mae";

		final BufferedDataTable[] finData = inData;

		// Holds an IOException from the worker thread, since it cannot throw across threads;
		// execute rethrows it after both threads are joined.
		final IOException[] execError = new IOException[1];
		final Thread execThread = new Thread() {
			public void run() {
				try {
					Process proc = null;
					int m_rowNumber = 1;
					final long prevTime_0 = System.currentTimeMillis();
					logger.info(getDateString() + ": Running "
							+ "cmdline[0]='=" + cmdlines[0] + "'");

					String[] execArr_0 = new String[] { cmdlines[0] };
					// On Windows the single command string is rewritten by one of four wrappers
					// chosen by the flags. The run wrapper keeps only the text after "run ", the
					// sh wrapper writes the command to a temporary script, and the default calls
					// run.bat from the scripts directory after making sure it exists there.
					if (isWindows) {
						if (useWinRun[0]) {
							if (execArr_0[execArr_0.length - 1]
									.indexOf("run ") >= 0) {
								execArr_0[execArr_0.length - 1] = execArr_0[execArr_0.length - 1]
										.substring(execArr_0[execArr_0.length - 1]
												.indexOf("run ") + 4);
							}
							MAEFileUtils
									.loadFileToScriptTempIfNotExists(
											"winrun.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"winrun.js", logger);
							execArr_0 = new String[] {
									"'"
											+ MAEFileUtils
													.getenv("DRARALIN_KNIME_SCRIPTS")
											+ MAEFileUtils.separator
											+ "winrun.bat' "
											+ execArr_0[execArr_0.length - 1] };
						} else if (useWinNothing[0]) {
							execArr_0[execArr_0.length - 1] = execArr_0[execArr_0.length - 1];
							execArr_0 = new String[] { execArr_0[execArr_0.length - 1] };
						} else if (useWinSh[0]) {
							File inFile = File.createTempFile(
									"ChemExternalTool_in_sh_", ".sh", tmpDir);
							allTempFiles.add(inFile);
							FileWriter fw = new FileWriter(inFile);
							fw.write(MAEFileUtils
									.convertFileName(execArr_0[execArr_0.length - 1]));
							fw.close();
							execArr_0[execArr_0.length - 1] = "sh \""
									+ inFile.getAbsolutePath() + "\"";
						} else {
							execArr_0[execArr_0.length - 1] = MAEFileUtils
									.convertFileName(execArr_0[execArr_0.length - 1]);
							MAEFileUtils
									.loadFileToScriptTempIfNotExists(
											"run.bat", logger);
							execArr_0 = new String[] {
									"'"
											+ MAEFileUtils
													.getenv("DRARALIN_KNIME_SCRIPTS")
											+ MAEFileUtils.separator
											+ "run.bat' "
											+ execArr_0[execArr_0.length - 1] };
						}
						logger.info("WINDOWS: '"
								+ execArr_0[execArr_0.length - 1] + "'");
					}
					// Every branch above leaves exactly one string, so it goes to
					// MAEFileUtils.exec; the Runtime path handles a multi-element array.
					if (execArr_0.length == 1) {
						proc = MAEFileUtils.exec(execArr_0[0], null, tmpDir);
					} else {
						proc = Runtime.getRuntime().exec(execArr_0, null,
								tmpDir);
					}
					procs[0] = proc;

					// Blocks until the utility exits. A cancel during the wait returns without
					// setting m_procArr, so the monitor does not see a finished process and
					// execute takes its cancel path.
					proc.waitFor();
					if (m_isCanceled) {
						return;
					}

					logger.info("Completed time "
							+ ((System.currentTimeMillis() - prevTime_0) / 1000.0)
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

		// The log view file follows the name given by -l: a name that already contains a separator
		// is used as is, otherwise it is resolved under the temporary directory.
		if (m_fn_columnName.indexOf(MAEFileUtils.separator) >= 0) {
			viewFiles[1] = new File(MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".log");
		} else {
			viewFiles[1] = new File(tmpDirStr + MAEFileUtils.separator
					+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".log");
		}
		// View 0 is fed from a stream of process 0 rather than from a file; the numbers select the
		// stream and the process for the view helpers.
		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;

		for (int loopIndex = 0; loopIndex < 2; loopIndex++) {
			viewText[loopIndex] = "";
		}

		for (int loopIndex = 0; loopIndex < 2; loopIndex++) {
			viewFilesIS[loopIndex] = null;
			viewFilesIS2[loopIndex] = null;
		}
		for (int loopIndex = 0; loopIndex < addMax; loopIndex++) {
			addToViewFilesIS[loopIndex] = null;
			addToViewFilesIS2[loopIndex] = null;
		}

		// Status flags are set and the views notified before the threads start, so the views show
		// the run as running from its first output.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);

		// The worker thread starts first, then the monitor thread, which waits on it through
		// waitForExecThreadAndUpdateViews and refreshes the views as output arrives; m_stopThread
		// is cleared first so the monitor does not stop at once.
		execThread.start();
		m_stopThread[0] = false;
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
		// Cleared after the monitor is built but before it starts, so a value left from an earlier
		// run is not taken as the new process.
		m_procArr[0] = null;
		m_thread[0].start();

		try {
			// Waits for the utility to finish; any exception from the join is ignored because the
			// cancel and error checks below decide what happens next.
			execThread.join();
		} catch (Throwable t) {
		}

		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;
		m_procArr[0] = null;

		// A final view refresh after both threads end, so text written in the last moments of the
		// run is still shown.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream,
				addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr,
				procs);

		// A cancel seen by the worker thread or the monitor ends the run here: readers and streams
		// are closed, and temporary files are deleted only when the delete.temp preference is set.
		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

			// delete the temporary files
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
		// Rethrows the worker thread's IOException on the calling thread after releasing the run's
		// files and streams.
		if (execError[0] != null) {
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			setStatus(Status.ERROR);
			throw execError[0];
		}

		// Output containers, column specs and the rebuild flag are one-element arrays so
		// populateDataContainers and populateOutputDataTables can fill them in place.
		final BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		final DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		final BufferedDataTable[] outputBT = new BufferedDataTable[1];
		final boolean[] redoDataTableSpec = new boolean[1];

		final Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}

		DataColumnSpecCreator dcsc = null;

		// Build output table
		if (m_includeInputNotReplaceColumnNotMatch) {
			for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec()
					.getNumColumns(); inDataVal++) {
				String oldColumnName = inData[0].getDataTableSpec()
						.getColumnSpec(inDataVal).getName();
				dataColumnSpecCreators[0]
						.add(dcsc = new DataColumnSpecCreator(inData[0]
								.getDataTableSpec().getColumnSpec(inDataVal)));
				dcsc.setName(oldColumnName + "_input");
			}

		}

		int dcsc_0_2_place;
		int dcsc_0_2_place0_tmp = -1;
		final HashSet<String> allProps_0_2 = new HashSet<String>();
		boolean finished_0_2 = false;

		// Only one of this block and the match block below runs, since the two flags are negations
		// of each other. A missing output file, or any failure while checking, ends in the catch,
		// which sets the error state, joins the monitor, logs the views, releases the files and
		// throws.
		if (m_notMatchInput) {
			try {
				if (!(new File(tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae")).exists()) {
					m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";

					JobHostManager.checkScriptsVariable(logger);

					if (m_thread[0] != null && m_thread[0].isAlive()) {
						m_thread[0].join();
					}
					notifyViews(thisObj);
					MAEFileUtils
							.logViewsOnError(logger, viewShouldLogOnError, viewText);

					throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae" + "' not found");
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
				notifyViews(thisObj);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);

				throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae" + "' not found");
			}
			// The CT column is added after any copied input columns, and its index is recorded so
			// the column can be replaced later; with no copied columns it lands at index 0.
			redoDataTableSpec[0] = true;
			dcsc = new DataColumnSpecCreator(m_outColName,
					DataType.getType(MaestroCell.class));
			dcsc_0_2_place0_tmp = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc);
		}
		dcsc_0_2_place = dcsc_0_2_place0_tmp;
		int dcsc_0_3_place0_tmp = -1;
		final HashSet<String> allProps_0_3 = new HashSet<String>();
		boolean finished_0_3 = false;

		// Same existence check and CT column as the block above, for match mode; the place
		// recorded here is the one the end-of-output rebuild replaces.
		if (m_matchInput) {
			try {
				if (!(new File(tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae")).exists()) {
					m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";

					JobHostManager.checkScriptsVariable(logger);

					if (m_thread[0] != null && m_thread[0].isAlive()) {
						m_thread[0].join();
					}
					notifyViews(thisObj);
					MAEFileUtils
							.logViewsOnError(logger, viewShouldLogOnError, viewText);

					throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae" + "' not found");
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
				notifyViews(thisObj);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);

				throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae" + "' not found");
			}
			redoDataTableSpec[0] = true;
			dcsc = new DataColumnSpecCreator(m_outColName,
					DataType.getType(MaestroCell.class));
			dcsc_0_3_place0_tmp = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc);
		}
		int dcsc_0_3_place = dcsc_0_3_place0_tmp;

		// In these modes no input columns were copied earlier, so index 0 holds the CT column.
		// Example with input columns ID, Structure, MW and Structure selected: update mode gives
		// ID, CT, MW with place 1; include mode without matching gives ID, Structure, MW, CT with
		// place 3. An input column already named CT becomes CT_input in both.
		if (m_onlyIncludeInput || m_replaceColumn) {
			DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0]
					.remove(0);
			int colPlaceTmp = -1;
			if (m_columnName != null) {
				colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(
						m_columnName);
			}

			for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec()
					.getNumColumns(); inDataVal++) {
				String oldColumnName = inData[0].getDataTableSpec()
						.getColumnSpec(inDataVal).getName();
				if (!m_onlyIncludeInput && colPlaceTmp == inDataVal) {
					dataColumnSpecCreators[0].add(dcscTmp);
				} else {
					dataColumnSpecCreators[0]
							.add(dcsc = new DataColumnSpecCreator(inData[0]
									.getDataTableSpec()
									.getColumnSpec(inDataVal)));
					if (oldColumnName.equals("CT")) {
						dcsc.setName(oldColumnName + "_input");
					}
				}
			}
			if (m_onlyIncludeInput) {
				colPlaceTmp = dataColumnSpecCreators[0].size();
				dataColumnSpecCreators[0].add(dcscTmp);
			}
			dcsc_0_2_place = colPlaceTmp;
			dcsc_0_3_place = colPlaceTmp;
		}

		// Used only in replace and include-only modes to walk the input rows whose cells are
		// copied around each structure.
		final CloseableRowIterator iterator = inData[0].iterator();

		RowKey rk = null;
		String currentUID_0_6 = null;
		String currentRowID_0_6 = null;
		DataRow currentDataRow_0_6 = null;

		// Creates the output container from the column layout built above;
		// populateOutputDataTables rebuilds the spec at the end if the flag asks for it.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
				dataColumnSpecCreators, exec);

		int rowID = 0;
		int colID = 0;

		String cellStr;
		Vector allDataCells;
		int inputMatchColumn_0_3;
		boolean hasNextColumnToMatch_0_3;
		String lastCtID_0_3 = null;
		boolean continueToNextRow_0 = true;

		final long prevTime_OUTPUT_0 = System.currentTimeMillis();

		logger.info("Preparing output");

		// Walks the input rows in include mode with matching, so each output row starts with one
		// input row's cells.
		final CloseableRowIterator iterator1 = inData[0].iterator();
		allDataCells = new Vector();
		BufferedReader br_0_2 = null;
		File f_0_2 = null;
		// Opens the output file named by -o; the reader is tracked so every exit path can close
		// it, and a failure here joins the monitor and logs the views before rethrowing.
		if (m_notMatchInput) {
			try {
				br_0_2 = new BufferedReader(
						new FileReader(
								f_0_2 = new File(tmpDir
										+ MAEFileUtils.separator
										+ MAEFileUtils
												.substringUntilLast(
														m_fn_columnName,
														".")
										+ "-out.mae")));
				allTempReaders.add(br_0_2);
			} catch (Exception ex) {
				if (m_thread[0] != null && m_thread[0].isAlive()) {
					m_thread[0].join();
				}
				exec.setProgress(1, "Error parsing input");
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);
				throw ex;
			}
		}

		Iterator allCts_0_2 = null;
		Object cellStr0A;

		// Iterates over the structure records of the output file one at a time as strings.
		if (m_notMatchInput) {
			allCts_0_2 = MAEFileUtils.parseBufferReaderForCTsIterator(exec,
					br_0_2, f_0_2, true, true, 1, 100000);
		}
		Iterator allCts_0_3 = null;
		allDataCells = new Vector();
		BufferedReader br_0_3 = null;
		File f_0_3 = null;
		if (m_matchInput) {
			try {
				br_0_3 = new BufferedReader(
						new FileReader(
								f_0_3 = new File(tmpDir
										+ MAEFileUtils.separator
										+ MAEFileUtils
												.substringUntilLast(
														m_fn_columnName,
														".")
										+ "-out.mae")));
				allTempReaders.add(br_0_3);
			} catch (Exception ex) {
				if (m_thread[0] != null && m_thread[0].isAlive()) {
					m_thread[0].join();
				}
				exec.setProgress(1, "Error parsing input");
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);
				throw ex;
			}
		}

		String cellStr0B;

		if (m_matchInput) {
			allCts_0_3 = MAEFileUtils.parseBufferReaderForCTsIterator(exec,
					br_0_3, f_0_3, true, true, 1, 100000);
		}

		// Index and type of the configured column, used to make a fallback title for SMILES input
		// and to fetch the cell of the row being matched.
		inputMatchColumn_0_3 = inData[0].getDataTableSpec().findColumnIndex(
				m_columnName);
		DataType matchColumnDT_0_3 = inData[0].getDataTableSpec()
				.getColumnSpec(m_columnName).getType();

		String ctFieldsString = "";
		Hashtable<String, String> props_0_3;
		int q;

		String matchTitle;
		String title;
		String inputTitle;
		String previousTitle;

		String matchInputTitle;

		DataCell dataCell;

		cellStr = "";
		String cellStrORIG = "";

		// True when a column follows the match column; for SMILES input, that column's value is
		// used as the title.
		hasNextColumnToMatch_0_3 = inputMatchColumn_0_3 + 1 < inData[0]
				.getDataTableSpec().getNumColumns();

		DataRow dataRow_for_key_0;
		continueToNextRow_0 = true;
		boolean anyOutput_0 = false;
		rowID = 0;
		colID = 0;
		CloseableRowIterator iterator2 = null;
		// Every row key already written, so no key is added twice to the output table.
		HashSet<String> allRowKeys_0 = new HashSet<String>();

		if (inData.length > 0) {
			iterator2 = inData[0].iterator();
		}

		// Each pass builds at most one output row; the pass that finds nothing left clears
		// continueToNextRow_0 and writes no row.
		while (continueToNextRow_0) {

			for (int runIndex = 0; runIndex < 1; runIndex++) {
				hasErrorsForLine[runIndex] = false;
			}

			dataRow_for_key_0 = iterator2 != null && iterator2.hasNext() ? iterator2
					.next() : null;

			rk = null;
			// Match mode reuses the input row's key while input rows remain and falls back to Row
			// plus rowID after them; otherwise keys are always Row plus rowID. Example without
			// matching: the first pass gets Row0, and rowID goes to 1 after each written row,
			// giving Row1 next.
			if (m_matchInput) {
				rk = dataRow_for_key_0 != null ? dataRow_for_key_0.getKey()
						: new RowKey("Row" + rowID);
			} else {
				rk = new RowKey("Row" + rowID);
			}

			// On a clash, rowID is increased until the key is new; a generated key such as Row3
			// that was already used moves on to Row4.
			while (allRowKeys_0.contains(rk.toString())) {
				rowID++;
				if (m_matchInput) {
					rk = dataRow_for_key_0 != null ? dataRow_for_key_0.getKey()
							: new RowKey("Row" + rowID);
				} else {
					rk = new RowKey("Row" + rowID);
				}
			}
			allRowKeys_0.add(rk.toString());

			allDataCells = new Vector();
			// In include mode with matching, the output row starts with the next input row's
			// cells; running out of input rows ends the loop.
			if (m_includeInputNotReplaceColumnNotMatch) {
				if ((iterator1.hasNext())) {

					DataRow dr = iterator1.next();
					for (int cellNumber2 = 0; cellNumber2 < dr.getNumCells(); cellNumber2++) {
						allDataCells.add(dr.getCell(cellNumber2));
					}

				} else {
					continueToNextRow_0 = false;
				}
			}

			// Without matching, each structure in the output file becomes its own row; when none
			// remain, the loop ends and the gathered property names are written into the CT
			// column's spec once.
			if (m_notMatchInput) {

				if (!allCts_0_2.hasNext()) {
					continueToNextRow_0 = false;
					if (!finished_0_2) {
						MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_0_2, redoDataTableSpec, 0, dataColumnSpecCreators, dcsc_0_2_place);
						finished_0_2 = true;
					}
				} else {
					cellStr0A = allCts_0_2.next();

					MAEFileUtils
							.addAllPropertiesInAllMaestroToHashSet(
									cellStr0A.toString(), allProps_0_2, m_exec,
									logger, tmpDirF, allTempFiles);

					allDataCells.add(MAEFileUtils.createMaestroInstance(
							cellStr0A.toString(), null, logger));
				}

			}

			if (m_matchInput) {

				// Matching ends when the file is exhausted and no held structure is waiting, or when
				// a structure is still unmatched after the last input row. A structure held from
				// the previous pass still yields one more row.
				if (!allCts_0_3.hasNext() && lastCtID_0_3 == null) {
					continueToNextRow_0 = false;
				} else {
					cellStr = "";
					cellStrORIG = "";

					DataCell matchCell = null;
					if (dataRow_for_key_0 != null) {
						matchCell = dataRow_for_key_0
								.getCell(inputMatchColumn_0_3);
					}

					matchInputTitle = "";
					matchTitle = "";

					// For SMILES input, the title comes from the following column, or mol_ plus
					// rowID plus one when there is none or it cannot be read; for example, rowID 0
					// gives mol_1. Otherwise the cell's own key string is used.
					if (matchColumnDT_0_3.isCompatible(SmilesValue.class)) {
						if (hasNextColumnToMatch_0_3) {
							try {
								matchInputTitle = dataRow_for_key_0.getCell(
										inputMatchColumn_0_3 + 1).toString();
							} catch (Exception ex) {
								matchInputTitle = "mol_"
										+ (rowID + 1);
							}
						} else {
							matchInputTitle = "mol_" + (rowID + 1);
						}
					} else {
						matchInputTitle = MAEFileUtils.getKeyString(matchCell);
					}

					inputTitle = "";
					title = "";

					// A structure held back from the last pass is used before a new one is read,
					// so no structure is skipped when it did not belong to that pass's row.
					if (lastCtID_0_3 != null) {
						cellStr = lastCtID_0_3;
						cellStrORIG = lastCtID_0_3;
						cellStr0B = cellStr;

						title = MAEFileUtils.getKeyStringWithType(
								DataType.getType(MaestroCell.class), cellStr);
						inputTitle = title;

						// When the input file writer recorded a title for this key, a blank title
						// clears the structure's title and any other title replaces it; the
						// unchanged text stays in cellStrORIG so a held structure can be renamed
						// again.
						if ((previousTitle = keyToTitle_0_1.get(title)) != null) {
							if (previousTitle.trim().length() == 0) {
								cellStr = MAEFileUtils
										.setKeyStringToNothingWithType(
												DataType.getType(MaestroCell.class),
												cellStr);
							} else {
								cellStr = MAEFileUtils.setKeyStringWithType(
										DataType.getType(MaestroCell.class),
										cellStr, previousTitle);
							}
						}

						lastCtID_0_3 = null;
					} else {
						// The iterator yields structure text as strings; one can be read here only
						// when the loop condition above found it has a next record.
						cellStr = (String) allCts_0_3.next();
						cellStrORIG = cellStr;
						cellStr0B = cellStr;

						title = MAEFileUtils.getKeyStringWithType(
								DataType.getType(MaestroCell.class), cellStr);
						inputTitle = title;

						if ((previousTitle = keyToTitle_0_1.get(title)) != null) {
							if (previousTitle.trim().length() == 0) {
								cellStr = MAEFileUtils
										.setKeyStringToNothingWithType(
												DataType.getType(MaestroCell.class),
												cellStr);
							} else {
								cellStr = MAEFileUtils.setKeyStringWithType(
										DataType.getType(MaestroCell.class),
										cellStr, previousTitle);
							}
						}
					}

					// A structure belongs to this row when its title without delimiter equals the
					// row key. Example: for input keys Row0 and Row1 and structures titled Row0,
					// Row0, Row1, the first pass joins both Row0 structures and holds the Row1
					// one; the second pass uses it; the third has nothing left and stops.
					if (rk != null
							&& MAEFileUtils.stripTitleDelimiter(inputTitle)
									.equals(rk.toString())) {
						boolean titleIsSame = title != null;
						// gather all following structures that belong to the same row
						while (titleIsSame && allCts_0_3.hasNext()) {
							String nextCellStr = (String) allCts_0_3.next();
							String nextCellStrORIG = nextCellStr;

							String nextTitle = MAEFileUtils
									.getKeyStringWithType(DataType
											.getType(MaestroCell.class),
											nextCellStr);
							if ((previousTitle = keyToTitle_0_1.get(nextTitle)) != null) {
								if (previousTitle.trim().length() == 0) {
									nextCellStr = MAEFileUtils
											.setKeyStringToNothingWithType(
													DataType.getType(MaestroCell.class),
													nextCellStr);
								} else {
									nextCellStr = MAEFileUtils
											.setKeyStringWithType(
													DataType.getType(MaestroCell.class),
													nextCellStr, previousTitle);
								}
							}

							if (nextTitle != null) {
								if (rk.toString()
										.equals(MAEFileUtils
												.stripTitleDelimiter(nextTitle))) {
									cellStr += nextCellStr;
									lastCtID_0_3 = null;
								} else {
									lastCtID_0_3 = nextCellStrORIG;
									titleIsSame = false;
								}
							} else {
								lastCtID_0_3 = null;
								titleIsSame = false;
							}
						}

						MAEFileUtils.addAllPropertiesInAllToHashSet(
								NodeUtils.TypeEnum.MAESTRO, cellStr.toString(),
								allProps_0_3, m_exec, logger, tmpDirF,
								allTempFiles);

						allDataCells.add(MAEFileUtils.createMaestroInstance(
								cellStr.toString(), null, logger));
					} else {
						// A structure whose title is not this row's key is held for a later pass,
						// and this row gets a missing cell. Example: with structures titled Row0
						// and Row2, the row Row1 gets a missing cell and Row2 then takes the held
						// structure.
						lastCtID_0_3 = cellStrORIG;
						allDataCells.add(DataType.getMissingCell());
						if (dataRow_for_key_0 == null) {
							continueToNextRow_0 = false;
						}
					}

				}

				// When matching ends, the CT column spec is replaced with one whose ct_fields
				// property lists every property name gathered, tab-separated, followed by the atom
				// and bond count fields; the order of names follows the hash set.
				if (!continueToNextRow_0) {
					if (dcsc_0_3_place >= 0) {
						// redo the outspec

						Iterator<String> it = allProps_0_3.iterator();
						while (it.hasNext()) {
							ctFieldsString += it.next() + "\t";
						}
						ctFieldsString += "# atoms\t";
						ctFieldsString += "# bonds";
						props_0_3 = new Hashtable<String, String>();
						props_0_3.put("ct_fields", ctFieldsString);

						dcsc = new DataColumnSpecCreator(m_outColName,
								DataType.getType(MaestroCell.class));

						dcsc.setProperties(new DataColumnProperties(
								props_0_3));
						dataColumnSpecCreators[0].remove(dcsc_0_3_place);
						dataColumnSpecCreators[0].insertElementAt(dcsc,
								dcsc_0_3_place);
						redoDataTableSpec[0] = true;
					}
				}
			}

			HashMap<String, String> keyToTitleTMP = null;
			keyToTitleTMP = keyToTitle_0_1;

			// In replace and include-only modes, the structure cell is taken out and placed among
			// the current input row's cells.
			if ((m_onlyIncludeInput || m_replaceColumn)
					&& !allDataCells.isEmpty()) {
				dataCell = (DataCell) allDataCells.remove(0);
				// With matching, a new input row is taken on every pass. Without it, the same
				// input row is reused while consecutive structures carry its key, so several
				// structures from one molecule repeat that row's input cells; running out of input
				// rows ends the loop.
				if (dataCell.isMissing()
						|| (m_matchInput)
						|| currentRowID_0_6 == null
						|| !currentRowID_0_6
								.equals(MAEFileUtils
										.stripTitleDelimiter(MAEFileUtils
												.getKeyString(dataCell)))) {

					if ((iterator.hasNext())) {
						currentDataRow_0_6 = iterator.next();

						currentUID_0_6 = keyToTitleTMP
								.get(currentDataRow_0_6.getKey().toString());
						currentRowID_0_6 = currentDataRow_0_6.getKey()
								.toString();

					} else {
						currentDataRow_0_6 = null;
						continueToNextRow_0 = false;
					}

				}

				if (currentDataRow_0_6 != null) {
					int colPlaceTmp = -1;
					if (m_columnName != null) {
						colPlaceTmp = inData[0].getDataTableSpec()
								.findColumnIndex(m_columnName);
					}

					// Update mode puts the structure where the selected column was, after
					// convertAllTitlesOfMoleculesInCell restores titles through the key map;
					// include-only mode keeps every input cell and appends the converted structure
					// last.
					for (int inDataVal = 0; inDataVal < inData[0]
							.getDataTableSpec().getNumColumns(); inDataVal++) {
						if (!m_onlyIncludeInput && inDataVal == colPlaceTmp) {
							allDataCells
									.add(MAEFileUtils
											.convertAllTitlesOfMoleculesInCell(
													dataCell, m_exec,
													keyToTitleTMP, logger));
						} else {
							allDataCells.add(currentDataRow_0_6
									.getCell(inDataVal));
						}
					}
					if (m_onlyIncludeInput) {
						allDataCells
								.add(MAEFileUtils
										.convertAllTitlesOfMoleculesInCell(
												dataCell, m_exec,
												keyToTitleTMP, logger));
					}
				}
			}

			else if ((!m_onlyIncludeInput && !m_replaceColumn)
					|| allDataCells.isEmpty()) {
				// Output-only mode without matching leaves the structure as the only cell, so
				// taking it out and adding it back converted keeps its place; in match mode the
				// cells are written unconverted.
				if (!allDataCells.isEmpty() && m_notMatchInput) {
					dataCell = (DataCell) allDataCells.remove(0);
					allDataCells
							.add(MAEFileUtils.convertAllTitlesOfMoleculesInCell(
									dataCell, m_exec, keyToTitleTMP, logger));
				}
			}

			// Cancel is checked once per row; on cancel the status is updated, the views are told,
			// and files and streams are released before the exception.
			boolean isCan = false;
			try {

				/**
				 * Check for the cancel
				 */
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
			// A row is written only while the loop continues; its cells are copied in order into
			// an array matching the column layout.
			if (continueToNextRow_0) {
				anyOutput_0 = true;
				DataCell[] dc = new DataCell[allDataCells.size()];
				q = 0;
				for (@SuppressWarnings("unchecked")
				Enumeration enumerator = allDataCells.elements(); enumerator
						.hasMoreElements();) {
					dc[q] = (DataCell) enumerator.nextElement();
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

		// All three input iterators are closed, since each holds an open read of the input table.
		iterator.close();
		iterator1.close();
		if (iterator2 != null) {
			iterator2.close();
		}

		// No rows written means the utility produced no usable structures; the node reports the
		// error, logs the views and releases files before throwing.
		if (!anyOutput_0) {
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
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			throw new Exception("Output files not found.");
		}

		logger.info("Finished preparing output: time "
				+ ((System.currentTimeMillis() - prevTime_OUTPUT_0) / 1000.0)
				+ " seconds");

		// Builds the final table, using the rebuilt column specs when the flag is set so the CT
		// column carries the gathered ct_fields property.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc,
				redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators,
				exec);

		// Once we have formed the table of results, we return from this
		// method.

		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS,
				viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
				execISout, execISerr);

		// delete the temporary files
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {

			logger.debug("checking to delete temporary files starting with '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");

			MAEFileUtils.clearAllFilesInDirectoryStartingWith(
					logger,
					MAEFileUtils.substringUntilLast(
							m_fn_columnName, "."), tmpDir);

			MAEFileUtils.clearFiles(allTempFiles);
		}

		// Success path: readers and streams are closed and temporary files removed when the
		// preference is set, then the status moves to finished and the end time is recorded for
		// the views.
		exec.setProgress(1, "Finished");

		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);

		m_exec = null;

		m_endOfExecutionTime = System.currentTimeMillis();

		return outputBT;

	}

	/**
	 * Closes the temporary readers and view streams and, when the delete.temp preference is set,
	 * deletes the run's temporary files, as the cancel path after the run does.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
	}

	/**
	 * Trims the value and checks that it parses as a number before it goes on the command line,
	 * returning the trimmed text. Example: " 7.4 " gives "7.4", while "abc", an empty string or
	 * null raise InvalidSettingsException naming the setting.
	 */
	private static String numericArgument(String name, String value)
			throws InvalidSettingsException {
		String trimmed = value == null ? "" : value.trim();
		try {
			Double.parseDouble(trimmed);
		} catch (NumberFormatException ex) {
			throw new InvalidSettingsException("Value of '" + name
					+ "' is not a number: '" + value + "'");
		}
		return trimmed;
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

		// A new node with no output option set is switched to update mode here, and that choice is
		// then saved with the settings.
		if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
			m_outputUpdate = true;
		}

		boolean m_includeInput = false;
		boolean m_replaceColumn = false;

		if (m_outputUpdate) {
			m_includeInput = true;
			m_replaceColumn = true;
		} else if (m_outputInclude) {
			m_includeInput = true;
			m_replaceColumn = false;
		} else if (m_outputJustOutput) {
			m_includeInput = false;
			m_replaceColumn = false;
		}

		m_notMatchInput = !m_matchInput;

		final boolean m_includeInputNotReplaceColumn = m_includeInput
				&& !m_replaceColumn;

		final boolean m_includeInputNotReplaceColumnNotMatch = m_includeInput
				&& !m_replaceColumn && m_matchInput;
		final boolean m_onlyIncludeInput = m_includeInput && !m_replaceColumn
				&& !m_matchInput;

		final boolean m_NOTpkaThreshold = !m_pkaThreshold;

		final String m_outColName = "CT";

		// A stored column name that is not in the input spec is dropped, so the first compatible
		// column is picked instead.
		if (inSpecs != null && inSpecs[0] != null && m_columnName != null) {
			if (inSpecs[0].getColumnSpec(m_columnName) == null) {
				m_columnName = null;
			}
		}

		// Picks the first column compatible with MaestroValue when no valid name is set; if there
		// is none, the check below reports it.
		if (m_columnName == null || m_columnName.trim().length() == 0) {
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {

				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				if (dt.isCompatible(MaestroValue.class)) {
					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}
		}

		// Checks that the chosen column exists and holds a compatible type; the message is
		// gathered instead of thrown at once so all problems are reported together.
		if (m_columnName == null || m_columnName.trim().length() == 0 || inSpecs == null || inSpecs[0] == null
				|| inSpecs[0].getColumnSpec(m_columnName) == null
				|| !inSpecs[0].getColumnSpec(m_columnName).getType()
						.isCompatible(MaestroValue.class)) {
			invalidSettingsStrings
					.add("Input needs to be correct type MaestroValue,");
		}

		final Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}

		DataColumnSpecCreator dcsc = null;

		// The layout below mirrors the one execute builds, so the spec shown before running
		// matches the table produced.
		if (inSpecs.length == 0) {

			if (m_notMatchInput) {
				dataColumnSpecCreators[0]
						.add(dcsc = new DataColumnSpecCreator(m_outColName,
								DataType.getType(MaestroCell.class)));
			}

			if (m_matchInput) {
				dataColumnSpecCreators[0]
						.add(dcsc = new DataColumnSpecCreator(m_outColName,
								DataType.getType(MaestroCell.class)));
			}

			if (m_onlyIncludeInput || m_replaceColumn) {
				DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0]
						.remove(0);
				int colPlaceTmp = -1;
				if (m_columnName != null) {
					colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
				}

				for (int inDataVal = 0; inDataVal < inSpecs[0]
						.getNumColumns(); inDataVal++) {
					String oldColumnName = inSpecs[0].getColumnSpec(inDataVal)
							.getName();
					if (!m_onlyIncludeInput && inDataVal == colPlaceTmp) {
						dataColumnSpecCreators[0].add(dcscTmp);
					} else {
						dataColumnSpecCreators[0]
								.add(dcsc = new DataColumnSpecCreator(
										inSpecs[0].getColumnSpec(inDataVal)));
						if (oldColumnName.equals("CT")) {
							dcsc.setName(oldColumnName + "_input");
						}
					}
				}
				if (m_onlyIncludeInput) {
					dataColumnSpecCreators[0].add(dcscTmp);
				}
			}

		} else {

			if (m_includeInputNotReplaceColumnNotMatch) {
				for (int inDataVal = 0; inDataVal < inSpecs[0]
						.getNumColumns(); inDataVal++) {
					String oldColumnName = inSpecs[0].getColumnSpec(inDataVal)
							.getName();
					dataColumnSpecCreators[0]
							.add(dcsc = new DataColumnSpecCreator(inSpecs[0]
									.getColumnSpec(inDataVal)));
					dcsc.setName(oldColumnName + "_input");
				}
			}

			// The CT column takes the ct_fields property from the input column when that column
			// has one, so later nodes see the input's property names before the run; execute
			// replaces it with the gathered names in match mode.
			if (m_notMatchInput) {

				int oldColIdx_0_2 = inSpecs[0].findColumnIndex(thisObj.m_columnName);

				dataColumnSpecCreators[0]
						.add(dcsc = new DataColumnSpecCreator(m_outColName,
								DataType.getType(MaestroCell.class)));

				Hashtable<String, String> props_0_2 = new Hashtable<String, String>();

				String oldProps_0_2 = "";
				if (oldColIdx_0_2 >= 0) {
					oldProps_0_2 = inSpecs[0].getColumnSpec(oldColIdx_0_2).getProperties()
							.getProperty("ct_fields");
				}
				if (oldProps_0_2 != null) {
					props_0_2.put("ct_fields", oldProps_0_2);
				}
				DataColumnProperties dcp_0_2 = new DataColumnProperties(
						props_0_2);
				dcsc.setProperties(dcp_0_2);

			}

			if (m_matchInput) {

				int oldColIdx_0_3 = inSpecs[0].findColumnIndex(thisObj.m_columnName);

				dataColumnSpecCreators[0]
						.add(dcsc = new DataColumnSpecCreator(m_outColName,
								DataType.getType(MaestroCell.class)));

				Hashtable<String, String> props_0_3 = new Hashtable<String, String>();

				String oldProps_0_3 = "";
				if (oldColIdx_0_3 >= 0) {
					oldProps_0_3 = inSpecs[0].getColumnSpec(oldColIdx_0_3).getProperties()
							.getProperty("ct_fields");
				}
				if (oldProps_0_3 != null) {
					props_0_3.put("ct_fields", oldProps_0_3);
				}
				DataColumnProperties dcp_0_3 = new DataColumnProperties(
						props_0_3);
				dcsc.setProperties(dcp_0_3);
			}

			// Same rearranging as in execute: the CT column replaces the selected column in update
			// mode or goes last in include-only mode, and an input column named CT becomes
			// CT_input.
			if (m_onlyIncludeInput || m_replaceColumn) {
				DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0]
						.remove(0);
				int colPlaceTmp = -1;
				if (m_columnName != null) {
					colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
				}

				for (int inDataVal = 0; inDataVal < inSpecs[0]
						.getNumColumns(); inDataVal++) {
					String oldColumnName = inSpecs[0].getColumnSpec(inDataVal)
							.getName();
					if (!m_onlyIncludeInput && inDataVal == colPlaceTmp) {
						dataColumnSpecCreators[0].add(dcscTmp);
					} else {
						dataColumnSpecCreators[0]
								.add(dcsc = new DataColumnSpecCreator(
										inSpecs[0].getColumnSpec(inDataVal)));
						if (oldColumnName.equals("CT")) {
							dcsc.setName(oldColumnName + "_input");
						}
					}
				}
				if (m_onlyIncludeInput) {
					dataColumnSpecCreators[0].add(dcscTmp);
				}
			}

		}

		// Messages are joined with " and ", so two problems read as "first and second".
		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";

			for (Enumeration en = invalidSettingsStrings.elements(); en
					.hasMoreElements();) {
				String iS = (String) en.nextElement();
				if (en.hasMoreElements()) {
					invString += iS + " and ";
				} else {
					invString += iS;
				}
			}
			throw new InvalidSettingsException(invString);
		}

		// When no columns were built, the entry stays null and no output spec is offered.
		DataTableSpec[] dts = new DataTableSpec[1];

		for (int i = 0; i < 1; i++) {
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i]
						.size()];
				int j = 0;
				for (Enumeration en = dataColumnSpecCreators[i].elements(); en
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

		// Every setting is written as it stands, along with the plugin bundle version so later
		// loads can log a version change.
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
		settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
		settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
		settings.addBoolean(CFG_MATCH_INPUT, m_matchInput);
		settings.addBoolean(CFG_NOT_MATCH_INPUT, m_notMatchInput);
		settings.addBoolean(CFG_PKA_THRESHOLD, m_pkaThreshold);
		settings.addString(CFG_PKA_THRESHOLD_VAL, m_pkaThresholdVal);
		settings.addString(CFG_PH, m_ph);
		settings.addString(CFG_PH_THRESHOLD, m_phThreshold);
		settings.addString(CFG_MAX_NUM_IONIZATIONS, m_maxNumIon);
		settings.addString(CFG_MAX_ABS_TOTAL_CHARGE, m_maxAbsTotalCharge);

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

		// The stored version is only compared and logged; a missing or differing version never
		// blocks loading.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings
					.getString("draralin_plugin_version");
		} catch (Exception ex) {
		}
		try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {
				logger
						.info("Loading node created before Draralin nodes v10036, current version='"
								+ currentVersionString + "'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger
							.info("Loading node created in previous version='"
									+ loadedVersionString
									+ "' current version='"
									+ currentVersionString + "'");
				}
			}
		} catch (Exception ex) {
		}

		// Missing optional keys are skipped so older settings load with the current values; the
		// four numeric option strings below are required, and a missing one makes getString throw.
		try {
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception ex) {

		}

		try {
			m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
		} catch (InvalidSettingsException ex) {

		}

		try {
			m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
		} catch (InvalidSettingsException ex) {

		}
		try {
			m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
		} catch (InvalidSettingsException ex) {

		}

		try {
			m_matchInput = settings.getBoolean(CFG_MATCH_INPUT);
		} catch (InvalidSettingsException ex) {

		}

		try {
			m_pkaThreshold = settings.getBoolean(CFG_PKA_THRESHOLD);
		} catch (InvalidSettingsException ex) {

		}

		try {
			m_pkaThresholdVal = settings.getString(CFG_PKA_THRESHOLD_VAL);
		} catch (InvalidSettingsException ex) {

		}

		m_ph = settings.getString(CFG_PH);
		m_phThreshold = settings.getString(CFG_PH_THRESHOLD);
		m_maxNumIon = settings.getString(CFG_MAX_NUM_IONIZATIONS);
		m_maxAbsTotalCharge = settings.getString(CFG_MAX_ABS_TOTAL_CHARGE);

		// Restores view texts and status flags if they were stored in the settings; at the first
		// missing key, the rest is skipped and the values already read remain.
		try {
			for (int viewNum = 0; viewNum < 2; viewNum++) {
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
		} catch (InvalidSettingsException ex) {

		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// Checks only what loadValidatedSettingsFrom needs: the optional keys are read and their
		// absence ignored, so only the four option strings at the end can fail validation.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings
					.getString("draralin_plugin_version");
		} catch (Exception ex) {
		}
		try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {
				logger
						.info("Validating node that was created before Draralin nodes v10036, current version='"
								+ currentVersionString + "'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger
							.info("Validating node that was created in previous version='"
									+ loadedVersionString
									+ "' current version='"
									+ currentVersionString + "'");
				}
			}
		} catch (Exception ex) {
		}

		try {
			settings.getString(CFG_COLUMN_NAME);
		} catch (Exception ex) {

		}

		try {
			settings.getBoolean(CFG_OUTPUT_INCLUDE);
		} catch (InvalidSettingsException ex) {

		}

		try {
			settings.getBoolean(CFG_OUTPUT_UPDATE);
		} catch (InvalidSettingsException ex) {

		}
		try {
			settings.getBoolean(CFG_OUTPUT_NOTHING);
		} catch (InvalidSettingsException ex) {

		}

		try {
			settings.getBoolean(CFG_MATCH_INPUT);
		} catch (InvalidSettingsException ex) {

		}

		try {
			settings.getBoolean(CFG_PKA_THRESHOLD);
		} catch (InvalidSettingsException ex) {

		}

		try {
			settings.getString(CFG_PKA_THRESHOLD_VAL);
		} catch (InvalidSettingsException ex) {

		}

		settings.getString(CFG_PH);
		settings.getString(CFG_PH_THRESHOLD);
		settings.getString(CFG_MAX_NUM_IONIZATIONS);
		settings.getString(CFG_MAX_ABS_TOTAL_CHARGE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		// Restores the status flags and view texts from internalData.xml when it exists; a missing
		// status key is rethrown as an IOException with the settings error as its cause.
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

				// A missing or broken view entry is ignored, so that view keeps its current text
				// while the others still load.
				for (int viewNum = 0; viewNum < 2; viewNum++) {
					try {
						Config subConfig = config.getConfig("view_"
								+ viewNum);
						viewText[viewNum] = subConfig
								.getString("view");
						beforeViewText[viewNum] = subConfig
								.getString("bview");
						afterViewText[viewNum] = subConfig
								.getString("aview");
						viewTextIsHTML[viewNum] = subConfig
								.getBoolean("hview");
					} catch (Exception ex) {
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
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		// Writes the status flags and, for each view, its text, HTML flag and surrounding texts to
		// internalData.xml, the file loadInternals reads.
		Config config = new NodeSettings("Ionizer_internal");

		config.addString("status_setting",
				m_status);
		config.addBoolean("isrunning_setting",
				m_isRunning);
		config.addBoolean("iscanceled_setting",
				m_isCanceled);
		config.addBoolean("iscomplete_setting",
				m_isComplete);
		config.addBoolean("iserror_setting",
				m_isError);

		Config subConfig;
		for (int viewNum = 0; viewNum < 2; viewNum++) {
			subConfig = config.addConfig("view_" + viewNum);

			if (viewText[viewNum] != null) {
				// strip form feed characters before writing to XML
				viewText[viewNum] = viewText[viewNum].replaceAll(
						String.valueOf('\f'), "");

				subConfig.addString("view", viewText[viewNum]);
			} else {
				subConfig.addString("view", "");
			}
			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

			// A null text is stored as an empty string, so every key exists when loadInternals
			// reads it back.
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
		// The file name must match the one loadInternals looks for in the node's internal
		// directory.
		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}

}
