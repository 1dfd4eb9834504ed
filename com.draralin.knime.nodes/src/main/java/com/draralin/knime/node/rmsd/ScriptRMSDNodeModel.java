/*
 * Compares structures from two KNIME input tables by running the rmsd.py script and turning its
 * results into two output tables. execute writes each input's structure column to a temporary .mae
 * file, builds one command line for an aligned-structure run and one for a matrix run, and runs
 * them in order on a worker thread while a second thread copies process output into viewText[0].
 * After both threads finish, structures from the -out.mae file are joined with RMSD/maxd pairs
 * parsed from that view text and with cells of the second input, and the -out.mat file fills the
 * second table. configure predicts the first table's columns, and the settings and internals
 * methods persist options and view state.
 */
package com.draralin.knime.node.rmsd;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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
import org.knime.core.util.Pair;

/**
 * This is the model implementation of ScriptRMSD.
 */
public class ScriptRMSDNodeModel extends SchroNodeModel {
	/**
	 * Set to this in the constructor. The anonymous Thread subclasses in execute need it because
	 * inside them "this" means the thread, and it is what gets passed to the view-update helper.
	 */
	ScriptRMSDNodeModel thisObj = null;
	static String nodeName = "ScriptRMSD";

	/**
	 * Formats the current time as hour:minute:second followed by month.day.year for log lines. If
	 * the pattern formatter throws, it falls back to the locale's default formatter with a short
	 * date and a long time.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			// formatted value of current Calendar date
			return sdf.format(Calendar.getInstance().getTime());
		}

		catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG)
					.format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * One slot per command line. Slot 0 is the aligned-structure run and slot 1 is the matrix run.
	 * The worker thread fills them, and clearProc, reloadProc and the view helpers read the
	 * process streams through them.
	 */
	Process procs[] = new Process[2];

	/**
	 * Windows launch-mode flags, one per command. All of them stay false, so on Windows each
	 * command takes the final else branch in the worker thread, which converts file names and
	 * wraps the call in run.bat.
	 */
	boolean[] useWinRun = new boolean[2];
	boolean[] useWinSh = new boolean[2];
	boolean[] useWinNothing = new boolean[2];
	{
		useWinRun[0] = false;
		useWinRun[1] = false;

		useWinSh[0] = false;
		useWinSh[1] = false;
		useWinNothing[0] = false;
		useWinNothing[1] = false;

	}

	/**
	 * Tells the view helpers which processes write output that a view reads. Only the first
	 * command is marked, so the view text, and with it the parsed RMSD/maxd values, comes from the
	 * aligned-structure run.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[2];

	{
		/* could a executable have views that print to the stream? */

		executableHasViewThatReadsFromStream[0] = true;

		executableHasViewThatReadsFromStream[1] = false;

	}

	/**
	 * These per-view arrays are sized in the constructor for exactly one view and zero add-to-view
	 * entries. execute resets and fills them before the threads start, and every MAEFileUtils view
	 * helper receives them as a group.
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
	 * Both groups are lazy, and the line must contain a space before RMSD and a space after the
	 * maxd value. A trimmed line "pose 1 RMSD = 1.25; maxd = 3.40 A" gives group 1 "1.25" and
	 * group 2 "3.40". A trimmed line that starts with "RMSD" or ends right after the maxd number
	 * does not match.
	 */
	public static final String RMSD_PATTERN_STRING = ".* RMSD = (.+?); maxd = (.+?) .*";

	/**
	 * Used with find() only on lines that already passed String.matches on the same pattern text,
	 * so the groups are always present when they are read.
	 */
	public static final Pattern RMSD_PATTERN = Pattern.compile("" + RMSD_PATTERN_STRING);

	/**
	 * Hands every stream and view array for process procNum to the shared helper. The views are
	 * repainted only when the helper returns true.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, execISout, execISerr, logger,
				procNum);
		if (shouldNotify)
			notifyViews(this);
	}

	/**
	 * Reopens the view and process streams for procNum through the helper. It uses the same arrays
	 * as clearProc, plus the before/after text and the file arrays needed to rebuild them.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream,
				addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout,
				execISerr, procs, procNum);
	}

	/** the settings keys which are used to retrieve and
        store the settings (from the dialog or from a settings file). */
	static String CFG_COLUMN_NAME_1 = "column_name_1";
	/**
	 * The name of the input column that holds the structures of the first table. execute falls
	 * back to column 0 if the name is not found.
	 */
	String m_columnName1;
	/**
	 * Holds the name, not the column, of the temporary input file written for the first table.
	 * Every output file name (-out.mae, -out.mat) and the prefix used for temp-file deletion are
	 * derived from it.
	 */
	String m_fn_columnName1;
	static String CFG_COLUMN_NAME_2 = "column_name_2";
	String m_columnName2;
	String m_fn_columnName2;
	static String CFG_OUTPUT_INCLUDE = "output_include";
	boolean m_outputInclude;
	static String CFG_OUTPUT_UPDATE = "output_update";
	boolean m_outputUpdate;
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	/**
	 * Only read by the fallback that forces update mode when none of the three output modes is
	 * set; otherwise it has no effect on the column layout.
	 */
	boolean m_outputJustOutput;
	static String CFG_ASL_EXPRESSION = "asl_expression";
	public String m_aslExpression;
	static String CFG_NO_RENUMBER = "no_renumber";
	boolean m_noRenumber;
	static String CFG_USE_NEUTRAL_SCAFFOLD = "use_neutral_scaffold";
	boolean m_useNeutralScaffold;
	static String CFG_EXTRACT_ASL_EXPRESSION = "extract_asl_expression";
	boolean m_extractASLExpression;
	static String CFG_COMPUTE_MATRIX = "compute_matrix";
	boolean m_computeMatrix;
	static String CFG_RMS_ALIGNMENT = "rmsalignment";
	/**
	 * Only the value "mobile" changes the command line, adding -m. Any other value, including the
	 * default "inplace" or null, adds nothing.
	 */
	String m_rmsAlignment;
	static final String RMSD_SCRIPT = "rmsd.py";

	// shared logger object
	public static NodeLogger logger = NodeLogger.getLogger(ScriptRMSDNodeModel.class);

	/**
	 * Each view array has one element because the node has one view, and index 0 is used
	 * throughout.
	 */
	public boolean[] viewShouldLogOnError = new boolean[1];
	public boolean[] viewTextIsHTML = new boolean[1];
	public String[] beforeViewText = new String[1];
	public String[] viewText = new String[1];

	public String[] afterViewText = new String[1];

	/**
	 * Set only at the very end of a successful execute. It stays unchanged when the run is
	 * canceled or fails.
	 */
	public long m_endOfExecutionTime = 0;

	{
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}
	}

	/**
	 * Sizes match the rest of the view bookkeeping: one view, no add-to-view entries, and one
	 * stdout/stderr slot for each of the two commands.
	 */
	public InputStream[] viewFilesIS = new InputStream[1], viewFilesIS2 = new InputStream[1],
			addToViewFilesIS = new InputStream[0], addToViewFilesIS2 = new InputStream[0],
			execISout = new InputStream[2], execISerr = new InputStream[2];

	/* Thread that updates the views while the scripts run. */
	Thread m_thread[] = new Thread[1];
	/**
	 * Holds the last process the worker thread started. The view-update helper is given this array
	 * while it runs, and execute clears it once both threads have joined.
	 */
	public Process m_procArr[] = new Process[1];
	{
		m_thread[0] = null;

		m_procArr[0] = null;

	}

	/**
	 * Constructor for the node model.
	 */
	protected ScriptRMSDNodeModel() {
		// two input table, two output tables
		super(2, 2);
		viewStreamFromExec = new int[1];
		addToViewStreamFromExec = new int[0];
		viewStream = new int[1];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[1];
		addToViewIsStream = new boolean[0];
		this.viewFiles = new File[1];
		addToViewFiles = new File[0];
		m_columnName1 = "";
		m_fn_columnName1 = "";
		m_columnName2 = "";
		m_fn_columnName2 = "";
		m_outputInclude = false;
		m_outputUpdate = true;
		m_outputJustOutput = false;
		m_aslExpression = "not atom.ele H";
		m_noRenumber = false;
		m_useNeutralScaffold = false;
		m_extractASLExpression = false;
		m_computeMatrix = true;
		m_rmsAlignment = "inplace";
		thisObj = this;
	}

	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {

		// One map per input, passed to writeTypeToFileFromColumn when each temporary input file is
		// written.
		@SuppressWarnings("unchecked")
		final HashMap<String, Integer> smilesColToMolCol[] = new HashMap[2];
		{
			for (int gg = 0; gg < 2; gg++) {
				smilesColToMolCol[gg] = new HashMap<String, Integer>();
			}
		}

		String newline = MAEFileUtils.newline;

		allJobIdsToWaitFor.removeAllElements();

		// Every temporary file and reader goes into these vectors so the cleanup helpers can close
		// and delete them together on the success, cancel and error exits.
		final Vector<File> allTempFiles = new Vector<File>();
		final Vector<Reader> allTempReaders = new Vector<Reader>();

		checkLicense();
		checkDraralin();

		// All input files, the ASL file, the script outputs and the working directory of both
		// processes live here. Input file names are put on the command line without a path for
		// this reason.
		final File tmpDir = getTempDir();

		for (int b = 0; b < 1; b++) {
			beforeViewText[b] = "";
			viewText[b] = "";
			afterViewText[b] = "";
			viewTextIsHTML[b] = false;
		}
		boolean m_emptyTable = false;
		// If either input is empty, the -out.mae check and both row loops are skipped, and the
		// node ends with empty tables and a warning instead of an error.
		if (inData[0].getRowCount() == 0 || inData[1].getRowCount() == 0) {
			m_emptyTable = true;
		}

		// clean up to output settings
		{
			// Falls back to update mode when no output mode is chosen. This writes the field
			// itself, so the next settings save records the change.
			if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
				m_outputUpdate = true;
			}
		}
		final boolean m_onlyIncludeInput = m_outputInclude;
		final boolean m_replaceColumn = m_outputUpdate;

		int currentPlaceForReadingViewText;
		m_exec = exec;

		final String[] cmdlines = new String[2];

		final boolean[] hasErrors = new boolean[2];
		// Starts true and is cleared by the first row written without a line error, so it stays
		// true only if every written row had one.
		final boolean[] hasAllErrors = new boolean[2];
		final boolean[] hasErrorsForLine = new boolean[2];
		for (int i = 0; i < 2; i++) {
			hasErrors[i] = false;
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;
		}
		int c;
		for (c = 0; c < 2; c++) {
			this.procs[c] = null;
		}
		// clear previous files

		for (c = 0; c < 1; c++) {
			this.viewStreamFromExec[c] = 0;
			this.viewStream[c] = 0;
			this.viewIsStream[c] = false;
			this.viewFiles[c] = null;
		}

		for (c = 0; c < 0; c++) {
			this.addToViewStreamFromExec[c] = 0;
			this.addToViewStream[c] = 0; // stream
			this.addToViewStreamViewNumber[c] = 0; // stream
			this.addToViewFiles[c] = null; // new file
			this.addToViewIsStream[c] = false;
		}

		int i = 0;

		String baseCommand = "";

		// The body runs once, and execute leaves from inside it either by returning outputBT or by
		// throwing.
		for (int inputIndex = 0; inputIndex < 1; inputIndex++) {
			for (i = 0; i < 1; i++) {
				beforeViewText[i] = "";
				viewText[i] = "";
				afterViewText[i] = "";
				viewTextIsHTML[i] = false;
			}
			boolean columnExistFlag = true;

			{

				// prepare stdin to run

				columnExistFlag = true;

				// findColumnIndex returns -1 for an unknown name, and the code then uses column 0,
				// so a stale setting falls back to the first column instead of failing here.
				int n1 = columnExistFlag ? inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName1)
						: -1;
				if (n1 == -1) {
					n1 = 0;
				}
				final int columnName1Index = n1;
				File inputFile1 = null;
				currentPlaceForReadingViewText = 0;

				// Created inside tmpDir and also marked deleteOnExit, so it is removed at JVM exit
				// even when the delete.temp preference is off.
				inputFile1 = File.createTempFile("ScriptRMSD_in_", ".mae", tmpDir);
				allTempFiles.add(inputFile1);
				inputFile1.deleteOnExit();
				m_fn_columnName1 = inputFile1 == null ? "" : inputFile1.getName();

				long prevTime1 = System.currentTimeMillis();
				HashMap<String, String> keyToTitle1 = null;

				logger.info("Preparing input file '" + inputFile1.getAbsolutePath() + "'");

				// The first input is written with no title map. The second input, below, gets a
				// map and the flag true. For each output structure, the map is later checked for
				// its key, and a title is written back when an entry is found.
				MAEFileUtils.writeTypeToFileFromColumn(inputFile1, inData[0], columnName1Index, keyToTitle1, false,
						m_exec, smilesColToMolCol[0], m_columnName1);

				logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevTime1) / 1000.0)
						+ " seconds");

				columnExistFlag = true;

				int n2 = columnExistFlag ? inData[1].getDataTableSpec().findColumnIndex(thisObj.m_columnName2)
						: -1;
				if (n2 == -1) {
					n2 = 0;
				}
				final int columnName2Index = n2;
				File inputFile2 = null;
				currentPlaceForReadingViewText = 0;

				inputFile2 = File.createTempFile("ScriptRMSD_in_", ".mae", tmpDir);
				allTempFiles.add(inputFile2);
				inputFile2.deleteOnExit();
				m_fn_columnName2 = inputFile2 == null ? "" : inputFile2.getName();

				long prevTime2 = System.currentTimeMillis();
				HashMap<String, String> keyToTitle2 = null;

				logger.info("Preparing input file '" + inputFile2.getAbsolutePath() + "'");

				keyToTitle2 = new HashMap<String, String>();

				MAEFileUtils.writeTypeToFileFromColumn(inputFile2, inData[1], columnName2Index, keyToTitle2, true,
						m_exec, smilesColToMolCol[1], m_columnName2);

				logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevTime2) / 1000.0)
						+ " seconds");

				// The script command comes first, followed by the two bare input file names. Bare
				// names work because both processes run with tmpDir as their working directory.
				baseCommand = MAEFileUtils.prepareScriptCmd(RMSD_SCRIPT);

				baseCommand = baseCommand + ' ' + m_fn_columnName1;
				baseCommand = baseCommand + ' ' + m_fn_columnName2;

				// The ASL expression goes to its own file and is passed as -asl_file, so its
				// spaces and quotes never have to be escaped on the command line.
				final File tmpASLFile = File.createTempFile("ScriptRMSD_asl_", ".asl", tmpDir);
				allTempFiles.add(tmpASLFile);

				FileWriter aslWriter = new FileWriter(tmpASLFile);
				aslWriter.write(m_aslExpression);
				aslWriter.close();

				baseCommand += " -asl_file '" + MAEFileUtils.convertFileName(tmpASLFile.getAbsolutePath()) + "'";

				if (m_rmsAlignment != null) {
					if (m_rmsAlignment.equals("mobile")) {
						baseCommand += " -m";
					}
				}

				if (m_noRenumber) {
					baseCommand += " -norenumber";
				}

				if (m_useNeutralScaffold) {
					baseCommand += " -use_neutral_scaffold";
				}

				if (m_extractASLExpression) {
					baseCommand += " -extract";
				}

				// Both outputs reuse the first input's temp name without its extension. For
				// example, "ScriptRMSD_in_42.mae" gives "ScriptRMSD_in_42-out.mae" here and
				// "ScriptRMSD_in_42-out.mat" for the matrix. Later code rebuilds the same names to
				// open the results, so these derivations must stay in step.
				cmdlines[0] = baseCommand + " -o " + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "-out.mae";

				cmdlines[1] = baseCommand + " -d " + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "-out.mat";

				// The worker thread cannot throw checked exceptions out of run(), so it stores an
				// IOException here. execute checks this slot after join and rethrows it after
				// cleanup.
				final IOException[] execError = new IOException[1];
				// Runs the alignment command, waits for it, then runs the matrix command only when
				// m_computeMatrix is set. A cancel between the two skips the rest. The exit status
				// is not inspected; success is later judged by whether the -out.mae file exists.
				final Thread execThread = new Thread() {
					public void run() {
						try {

							Process proc = null;

							{
								int cmdNum = 0;

								long startTime0 = System.currentTimeMillis();

								logger.info(getDateString() + ": Running cmdline[0]='=" + cmdlines[0] + "'");

								String[] execArr0 = new String[] { cmdlines[0] };

								boolean fromDist = true;

								{

									// Copies the script into the script temp location if it is not
									// already there. This happens only before the first command,
									// because the second command runs after it and reuses the
									// copy.
									MAEFileUtils.loadFileToScriptTempIfNotExists("rmsd.py", logger, fromDist);

								}

								if (MAEFileUtils.isWindows) {

									if (useWinRun[0]) {
										// Strips everything up to and including the first "run "
										// so the wrapper batch file receives only the remaining
										// command text.
										if (execArr0[execArr0.length - 1].indexOf("run ") >= 0) {
											execArr0[execArr0.length - 1] = execArr0[execArr0.length - 1].substring(
													execArr0[execArr0.length - 1].indexOf("run ") + "run ".length());
										}

										MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
										MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);

										execArr0 = new String[] {
												"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator
														+ "winrun.bat' " + execArr0[execArr0.length - 1] };
									} else if (useWinNothing[0]) {
										execArr0[execArr0.length - 1] = execArr0[execArr0.length - 1];
										execArr0 = new String[] { execArr0[execArr0.length - 1] };

									} else if (useWinSh[0]) {
										// Writes the converted command line into a temporary shell
										// script and replaces the command with "sh" on that
										// script. The file is listed in allTempFiles so cleanup
										// removes it.
										File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
										allTempFiles.add(inFile);
										FileWriter fw = new FileWriter(inFile);

										fw.write(MAEFileUtils.convertFileName(execArr0[execArr0.length - 1]));
										fw.close();

										execArr0[execArr0.length - 1] = "sh \"" + inFile.getAbsolutePath() + "\"";

									} else {
										execArr0[execArr0.length - 1] = MAEFileUtils
												.convertFileName(execArr0[execArr0.length - 1]);

										MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);

										execArr0 = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
												+ MAEFileUtils.separator + "run.bat' " + execArr0[execArr0.length - 1] };
									}

									logger.info("WINDOWS: '" + execArr0[execArr0.length - 1] + "'");
								}

								// Every branch above leaves a one-element array, so the command is
								// started through MAEFileUtils.exec with tmpDir as the working
								// directory.
								if (execArr0.length == 1) {
									proc = MAEFileUtils.exec(execArr0[0], null, tmpDir);
								} else {
									proc = Runtime.getRuntime().exec(execArr0, null, tmpDir);
								}

								// The process is published before waitFor so the view thread can
								// read its output streams while it is still running.
								procs[cmdNum] = proc;

								proc.waitFor();

								if (m_isCanceled) {
									return;
								}

								logger.info("Completed time " + ((System.currentTimeMillis() - startTime0) / 1000.0)
										+ " seconds");

							}

							// The matrix run is optional. When it is skipped, no -out.mat file is
							// created and the second output table ends up empty.
							if (m_computeMatrix) {
								int cmdNum = 1;

								long startTime1 = System.currentTimeMillis();

								logger.info(getDateString() + ": Running cmdline[1]='=" + cmdlines[1] + "'");

								String[] execArr1 = new String[] { cmdlines[1] };

								if (MAEFileUtils.isWindows) {

									if (useWinRun[1]) {
										if (execArr1[execArr1.length - 1].indexOf("run ") >= 0) {
											execArr1[execArr1.length - 1] = execArr1[execArr1.length - 1].substring(
													execArr1[execArr1.length - 1].indexOf("run ") + "run ".length());
										}

										MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
										MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);

										execArr1 = new String[] {
												"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator
														+ "winrun.bat' " + execArr1[execArr1.length - 1] };
									} else if (useWinNothing[1]) {
										execArr1[execArr1.length - 1] = execArr1[execArr1.length - 1];
										execArr1 = new String[] { execArr1[execArr1.length - 1] };

									} else if (useWinSh[1]) {
										File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
										allTempFiles.add(inFile);
										FileWriter fw = new FileWriter(inFile);

										fw.write(MAEFileUtils.convertFileName(execArr1[execArr1.length - 1]));
										fw.close();

										execArr1[execArr1.length - 1] = "sh \"" + inFile.getAbsolutePath() + "\"";

									} else {
										execArr1[execArr1.length - 1] = MAEFileUtils
												.convertFileName(execArr1[execArr1.length - 1]);

										MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);

										execArr1 = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
												+ MAEFileUtils.separator + "run.bat' " + execArr1[execArr1.length - 1] };
									}

									logger.info("WINDOWS: '" + execArr1[execArr1.length - 1] + "'");
								}

								if (execArr1.length == 1) {
									proc = MAEFileUtils.exec(execArr1[0], null, tmpDir);
								} else {
									proc = Runtime.getRuntime().exec(execArr1, null, tmpDir);
								}

								procs[cmdNum] = proc;

								proc.waitFor();

								if (m_isCanceled) {
									return;
								}

								logger.info("Completed time " + ((System.currentTimeMillis() - startTime1) / 1000.0)
										+ " seconds");

							}

							// Keeps the last started process, which is the matrix run when it ran
							// and otherwise the alignment run.
							m_procArr[0] = proc; // archive the last started proc

						} catch (java.io.IOException ioe) {
							ioe.printStackTrace();
							execError[0] = ioe;
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
					}
				};

				// View 0 is set to read stream selector 2 of process 0. This matches the flag that
				// marks only the first command as feeding a view.
				for (c = 0; c < 1; c++) {
					this.viewIsStream[c] = true;
				}

				for (c = 0; c < 1; c++) {
					this.viewStream[c] = 2;
				}

				for (c = 0; c < 1; c++) {
					this.viewStreamFromExec[c] = 0;
				}

				for (c = 0; c < 1; c++) {
					// Cleared so text from an earlier run cannot leak into the RMSD/maxd parsing
					// done after the threads finish.
					this.viewText[c] = ""; // initialize the view text to nothing.
				}

				int sp = 0;

				sp = 0;
				for (c = 0; c < 1; c++) {
					this.viewFilesIS[sp] = null;
					this.viewFilesIS2[sp] = null;
					sp++;
				}
				sp = 0;
				for (c = 0; c < 0; c++) {
					this.addToViewFilesIS[sp] = null;
					this.addToViewFilesIS2[sp] = null;
					sp++;
				}

				m_isComplete = false;
				m_isRunning = true;
				m_isCanceled = false;
				m_isError = false;
				m_status = "Running...";

				notifyViews(this); // Updates the information on the view.

				// The worker thread starts before the view thread is built, because the view
				// thread receives execThread and waits on it while copying output into viewText.
				execThread.start(); // Actually starts running the program.

				m_stopThread[0] = false;

				m_thread[0] = new Thread() {
					public void run() {

						MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream,
								viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText,
								procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream,
								addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream,
								viewFiles, addToViewStreamFromExec, viewText, logger, thisObj,
								m_stopThread, m_thread, tmpDir);

					}
				};

				m_procArr[0] = null;
				m_thread[0].start();

				// Both joins must finish before the output is read: the RMSD/maxd values are
				// parsed from viewText[0], which the view thread keeps filling until it ends.
				try {
					execThread.join();
				} catch (Throwable tt) {
				}

				if (m_thread[0] != null)
					m_thread[0].join();
				m_thread[0] = null;
				m_procArr[0] = null;

				// A final pass that pulls any remaining process output into the view text after
				// both threads have stopped.
				MAEFileUtils.checkAndUpdateViews(this, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
						addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
						addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText,
						afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr,
						procs);

				// On cancel, readers and streams are closed. Temporary files, including everything
				// in tmpDir starting with the base name, are deleted only when the delete.temp
				// preference is set.
				if (this.m_isCanceled) {
					MAEFileUtils.clearReaders(allTempReaders);
					MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
							execISout, execISerr);
					if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
						logger.debug("checking to delete temporary files starting with '"
								+ MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "'");
						MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
								MAEFileUtils.substringUntilLast(m_fn_columnName1, "."), tmpDir);
						MAEFileUtils.clearFiles(allTempFiles);
					}
					beforeCanceledException();
					throw new Exception("Canceled");
				}
				// An I/O failure when starting a process ends the node here, after the same
				// cleanup as other errors and with the status set to ERROR.
				if (execError[0] != null) {
					releaseTempResources(allTempReaders, allTempFiles, tmpDir);
					setStatus(Status.ERROR);
					throw execError[0];
				}
				// Marks which output tables need their spec rebuilt. The property helper and
				// populateOutputDataTables receive it.
				boolean[] redoDataTableSpec = new boolean[2];

				int indexForColumns;
				final BufferedDataTable[] outputBT = new BufferedDataTable[2];

				// Index 0 collects the columns of the structure/RMSD table. Index 1 collects the
				// matrix columns, one per entry in the first line of the matrix file.
				Vector[] dataColumnSpecCreators = new Vector[2];
				{
					int i2;
					for (i2 = 0; i2 < 2; i2++) {

						dataColumnSpecCreators[i2] = new Vector<DataColumnSpecCreator>();
					}
				}

				DataColumnSpecCreator dcsc = null;
				int dcscPlace = -1;
				HashSet<String> allProps = new HashSet<String>();
				boolean finishedProps = false;

				// Any exception in this block, including the one thrown inside it, ends in the
				// catch. The catch sets the same error state, waits for the view thread, logs the
				// view and throws the same "not found" message.
				try {
					if (!m_emptyTable) {
						File maeFile = new File(tmpDir + MAEFileUtils.separator
								+ MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "-out.mae");
						if (!maeFile.exists()) {
							m_isComplete = false;
							m_isCanceled = false;
							m_isRunning = false;
							m_isError = true;
							m_status = "Error";
							JobHostManager.checkScriptsVariable(logger);
							if (m_thread[0] != null && m_thread[0].isAlive())
								m_thread[0].join();
							notifyViews(this);
							MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
							throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".")
									+ "-out.mae" + "' not found");
						}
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
					throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "-out.mae"
							+ "' not found");
				}
				redoDataTableSpec[inputIndex] = true;

				/*
				 * MAE column
				 */
				{
					// inputIndex is 0 here, so the new structure column is always named "CT".
					Vector dataColumnSpecCreatorsForTable = dataColumnSpecCreators[inputIndex];
					indexForColumns = inputIndex;
					String newColName = "CT";
					if (indexForColumns != 0) {
						newColName = "CT" + (indexForColumns + 1);
					}

					dcsc = new DataColumnSpecCreator(newColName, DataType.getType(MaestroCell.class));
					DataColumnSpecCreator maeDCSC = dcsc;
					dcscPlace = dataColumnSpecCreatorsForTable.size();
					dataColumnSpecCreatorsForTable.add(dcsc);

				}

				{
					// The table 0 list is now [CT, RMSD, maxd]. The rearrangement below and the
					// cell code in the row loop both rely on this order.
					Vector dataColumnSpecCreatorsForTable = dataColumnSpecCreators[0];

					String rmsdColName = "RMSD";
					String maxdColName = "maxd";

					{
						dataColumnSpecCreatorsForTable.add(new DataColumnSpecCreator(rmsdColName, DoubleCell.TYPE));
						dataColumnSpecCreatorsForTable.add(new DataColumnSpecCreator(maxdColName, DoubleCell.TYPE));
					}

				}

				// The three new columns are merged with the columns of the second input. Update
				// mode puts them in place of the selected structure column. Include mode keeps
				// every input column and appends them at the end. For input [ID, Mol, CT] with Mol
				// selected, update gives [ID, CT, RMSD, maxd, CT_input]; include gives [ID, Mol,
				// CT_input, CT, RMSD, maxd].
				if (m_onlyIncludeInput || m_replaceColumn) {
					Vector dataColumnSpecCreatorsA = dataColumnSpecCreators[0];

					DataColumnSpecCreator dcscTmp1 = (DataColumnSpecCreator) dataColumnSpecCreatorsA.remove(0);
					DataColumnSpecCreator dcscTmp2 = (DataColumnSpecCreator) dataColumnSpecCreatorsA.remove(0);
					DataColumnSpecCreator dcscTmp3 = (DataColumnSpecCreator) dataColumnSpecCreatorsA.remove(0);

					int colPlaceTmp = -1;
					if (m_columnName2 != null) {
						colPlaceTmp = inData[1].getDataTableSpec().findColumnIndex(m_columnName2);
					}

					for (int inDataVal = 0; inDataVal < inData[1].getDataTableSpec().getNumColumns(); inDataVal++) {
						String oldColumnName = inData[1].getDataTableSpec().getColumnSpec(inDataVal).getName();
						if ((!m_onlyIncludeInput && (colPlaceTmp == inDataVal))) {
							dataColumnSpecCreatorsA.add(dcscTmp1);
							dataColumnSpecCreatorsA.add(dcscTmp2);
							dataColumnSpecCreatorsA.add(dcscTmp3);
						} else {

							DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(
									inData[1].getDataTableSpec().getColumnSpec(inDataVal));

							dataColumnSpecCreatorsA.add(tmpDCSP);

							// An input column named CT, RMSD or maxd gets the suffix "_input" so
							// the output spec has no duplicate names.
							if (oldColumnName.equals("CT") || oldColumnName.equals("RMSD")
									|| oldColumnName.equals("maxd")) {
								tmpDCSP.setName(oldColumnName + "_input");

							}
						}
					}

					if (m_onlyIncludeInput) {

						colPlaceTmp = dataColumnSpecCreatorsA.size();
						dataColumnSpecCreatorsA.add(dcscTmp1);
						dataColumnSpecCreatorsA.add(dcscTmp2);
						dataColumnSpecCreatorsA.add(dcscTmp3);

					}

					// Update mode records the index of the replaced column; include mode records
					// the index of the first appended column. The property helper uses this to
					// place property columns.
					dcscPlace = colPlaceTmp;

				}

				DataRow currentDataRow;

				// Three separate iterators are used. inData1Rows supplies the input cells copied
				// into table 0, inData0Rows supplies the row keys of matrix rows, and
				// inData1HeaderRows supplies the names of matrix columns.
				RowIterator inData1Rows = inData[1].iterator();
				String currentUid = null;
				String currentRowId = null;

				currentDataRow = null;

				boolean isFirst = true;
				File matrixFile;

				String colName;

				// Cuts the temp name at its last dot by hand. This must give the same base as the
				// -d argument built for the matrix command.
				matrixFile = new File(tmpDir,
						m_fn_columnName1.substring(0, m_fn_columnName1.lastIndexOf(".")) + "-out.mat");

				RowKey rk;
				RowIterator inData0Rows = inData[0].iterator();
				RowIterator inData1HeaderRows = inData[1].iterator();

				long matLength = matrixFile.length();
				// Only the first line is read here, and only to count the columns: each
				// tab-separated entry becomes one DoubleCell column. A quoted entry has its quotes
				// stripped, and one that contains a tab is joined up to its closing quote. The
				// entry's text is never used as the column name.
				if (matrixFile.exists()) {

					BufferedReader matReader = new BufferedReader(new FileReader(matrixFile));
					allTempReaders.add(matReader);

					String csvHeader = matReader.readLine();

					StringTokenizer csvST = new StringTokenizer(csvHeader, "\t");
					int colNum = 1;

					while (csvST.hasMoreTokens()) {
						String csvToken = csvST.nextToken();

						if (csvToken.startsWith("\"")) {
							if (csvToken.endsWith("\"")) {
								csvToken = csvToken.substring(1, csvToken.length() - 1);
							} else {
								csvToken += (csvST.nextToken("\""));
								csvToken = csvToken.substring(1, csvToken.length());
								csvST.nextToken("\t");
							}
						}

						colName = "Row" + colNum;

						// Each column is named after the key of the next second-input row whose
						// structure cell is not missing, or "Row<n>" if none is left. With rows
						// r1, r2 (missing) and r3 and three entries, the names are r1, r3, Row3.
						if (inData1HeaderRows.hasNext()) {

							DataRow currentRow = null;
							while ((currentRow = inData1HeaderRows.next()).getCell(columnName2Index).isMissing()) {

							}

							colName = currentRow.getKey().toString();
						}

						dataColumnSpecCreators[1].add(new DataColumnSpecCreator(colName, DoubleCell.TYPE));
						colNum++;
					}
				}

				BufferedReader matReader = null;

				// A new reader is opened so that the data loop below starts again at the first
				// line. Every line, including the one used to count columns, is read as a matrix
				// row.
				if (matrixFile.exists()) {
					matReader = new BufferedReader(new FileReader(matrixFile));
					allTempReaders.add(matReader);
				}

				BufferedDataContainer[] bdc = new BufferedDataContainer[2];
				DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[2][];
				// Builds both output containers and the column spec arrays from the two creator
				// lists, so the lists must be complete by now.
				MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

				int rowID = 0;
				int colID = 0;

				long outputStartTime0 = System.currentTimeMillis();
				logger.info("Preparing output");
				Vector<DataCell> allDataCells;
				DataCell[] dc;
				inputIndex = 0;
				String cellStr = null;

				String dataCellKey;
				DataRow row;

				Enumeration<?> en;
				// Defaults to the second input's rows so the variable is never null. It is
				// replaced by the parsed structure iterator whenever the -out.mae file was opened.
				Iterator<?> allCts = inData[1].iterator();

				BufferedReader ctReader = null;
				File ctFile = null;
				// When the inputs are not empty, the -out.mae file is opened. A failure here waits
				// for the view thread, logs the view, sets progress to finished with an error
				// message and rethrows the original exception.
				try {
					if (!m_emptyTable) {
						ctFile = new File(tmpDir + MAEFileUtils.separator
								+ MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "-out.mae");
						ctReader = new BufferedReader(new FileReader(ctFile));
					}

					allTempReaders.add(ctReader);
				} catch (Exception ex) {
					if (m_thread[0] != null && m_thread[0].isAlive())
						m_thread[0].join();
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					exec.setProgress(1.0, "Error parsing input");
					throw ex;
				}

				if (ctReader != null)
					allCts = MAEFileUtils.parseBufferReaderForCTsIterator(exec, ctReader, ctFile, false, true, 2, 10000);

				String prevTitle = null;
				String prevCellStr = null;

				String prevRowTitle = null;
				{
					int inputNum = 0;
					Boolean continueToNextCT = true;
					boolean continueToNextRow = !m_emptyTable;
					boolean anyOutput = m_emptyTable;

					inputIndex = 0;

					{
						anyOutput = m_emptyTable;
						continueToNextRow = !m_emptyTable;
					}

					rowID = 0;

					colID = 0;

					RowIterator keyRows = null;

					HashSet<String> allRowKeys = new HashSet<String>();

					if (inData.length > 0) {
						keyRows = inData[1].iterator();
					}

					// The view text is converted to plain text and every line matching
					// RMSD_PATTERN becomes a pair in output order. Pairs are used one per written
					// structure, so the nth matching line is paired with the nth structure.
					String viewTextData = MAEFileUtils.HTML2PlainText(viewText[0]);

					List<Pair<Double, Double>> rmsdAndMaxdList = parseRmsdMaxdValues(viewTextData);
					ListIterator<Pair<Double, Double>> rmsdMaxdIterator = rmsdAndMaxdList.listIterator();

					// Writes one table 0 row per structure read from -out.mae. The row that finds
					// no structure, or a structure with an empty title, sets continueToNextCT to
					// false and ends the loop before its cells are written.
					while (continueToNextRow) {

						hasErrorsForLine[inputNum] = false;

						// Row keys come from the second input in order. Only the generated
						// "Row<n>" keys change inside the duplicate loop.
						DataRow keyDataRow = (keyRows != null) && keyRows.hasNext() ? keyRows.next() : null;

						rk = keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row" + rowID);

						while (allRowKeys.contains(rk.toString())) {
							rowID++;

							rk = keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row" + rowID);
						}

						allRowKeys.add(rk.toString());

						allDataCells = new Vector<DataCell>();

						boolean isMissingCell = false;

						/* FIRST COLUMN is MAE */

						if (continueToNextRow && continueToNextCT) {

							// Each structure's title is matched against the current row key. If
							// they are equal, the row keeps its key. If they differ and the title
							// is not empty, the title becomes the row key. If the title is empty,
							// the structure is held back and the row gets a missing cell.
							if (allCts.hasNext()) {

								cellStr = allCts.next().toString();
								String title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class),
										cellStr);

								title = title.trim();
								String curTit = null;
								// The lookup uses the title as read from the structure. When the
								// map has an entry, that entry is written into the structure text
								// before the cell is built.
								if ((curTit = keyToTitle2.get(title)) != null) {

									cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),
											cellStr, curTit);

								}

								for (int filenum = 0; filenum < 1; filenum++) {

									// Collects every property name found in the structures. When
									// the structures run out, these names are turned into extra
									// columns through finishPopulatingAllPropertiesMaestro.
									MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps,
											m_exec, logger, tmpDir, allTempFiles);

								}

								// allow title to be different
								if (title.equals(rk.toString())) {

									{
										allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),
												null, logger));
										continueToNextCT = true;

										cellStr = null;
										prevCellStr = null;
										prevRowTitle = null;
									}
								} else {
									if (title.isEmpty()) {

										{
											allDataCells.add(DataType.getMissingCell());
											isMissingCell = true;
											hasErrorsForLine[inputNum] = true;
											continueToNextCT = false;

											prevCellStr = cellStr;
											prevRowTitle = title;

										}
									} else {

										rk = new RowKey(title);
										{
											allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),
													null, logger));
											continueToNextCT = true;

											cellStr = null;
											prevCellStr = null;
											prevRowTitle = null;
										}
									}

								}

							}

							else {
								{
									allDataCells.add(DataType.getMissingCell());
									isMissingCell = true;
									hasErrorsForLine[inputNum] = true;
									if (!finishedProps) {

										// Runs once, guarded by finishedProps. It adds the
										// collected property columns to table 0's spec at
										// dcscPlace and marks that spec for rebuilding.
										MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps,
												redoDataTableSpec, 0, dataColumnSpecCreators, dcscPlace);

										finishedProps = true;
									}
								}
								continueToNextCT = false;

							}
						} else if (continueToNextRow && !continueToNextCT
								&& prevRowTitle.equals(rk.toString())) {
							{
								allDataCells.add(MAEFileUtils.createMaestroInstance(prevCellStr.toString(), null,
										logger));
								cellStr = null;
								prevCellStr = null;
								prevRowTitle = null;
								continueToNextCT = true;
							}
						} else {

							if (prevCellStr != null) {
								isMissingCell = true;
								allDataCells.add(DataType.getMissingCell());
								hasErrorsForLine[inputNum] = true;

								continueToNextCT = false;
							} else {

								allDataCells.add(DataType.getMissingCell());
								isMissingCell = true;
								hasErrorsForLine[inputNum] = true;
								if (!finishedProps) {

									MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps,
											redoDataTableSpec, 0, dataColumnSpecCreators, dcscPlace);

									finishedProps = true;
								}
								continueToNextCT = false;

							}

						}

						// A row with a structure takes the next RMSD/maxd pair. Otherwise it gets
						// two missing cells. With three structures and two matching lines, the
						// third row has missing RMSD and maxd.
						if (continueToNextCT && rmsdMaxdIterator.hasNext()) {
							Pair<Double, Double> rmsdAndMaxdCells = rmsdMaxdIterator.next();

							allDataCells.add(new DoubleCell(rmsdAndMaxdCells.getFirst()));
							allDataCells.add(new DoubleCell(rmsdAndMaxdCells.getSecond()));
						}

						else {
							allDataCells.add(DataType.getMissingCell());
							allDataCells.add(DataType.getMissingCell());
						}

						// when we replace the CT column or include the input
						if (m_onlyIncludeInput || m_replaceColumn) {

							if (!allDataCells.isEmpty()) {

								DataCell dataCell1 = allDataCells.remove(0);
								DataCell dataCell2 = allDataCells.remove(0);
								DataCell dataCell3 = allDataCells.remove(0);
								if (!dataCell1.isMissing()) {
									dataCellKey = MAEFileUtils.getKeyString(dataCell1);

									// For a present structure, the next input row is taken only
									// when the structure's key differs from the last stored row
									// id. currentRowId is rk with the title delimiter stripped.
									if (currentRowId == null || !currentRowId.equals(dataCellKey)) {

										if (inData1Rows.hasNext()) {

											currentDataRow = inData1Rows.next();

											currentUid = rk.toString();

											currentRowId = MAEFileUtils.stripTitleDelimiter(currentUid);

										}
									}

								} else {

									// For a missing structure, the next input row is still
									// consumed so the input cells stay aligned. Running out of
									// input rows ends the loop.
									if (inData1Rows.hasNext()) {

										currentDataRow = inData1Rows.next();

										currentUid = rk.toString();

										currentRowId = MAEFileUtils.stripTitleDelimiter(currentUid);

									} else {
										currentDataRow = null;
										continueToNextRow = false;
									}
								}

								inputNum = 0;

								if (currentDataRow != null) {

									int colPlaceTmp = -1;
									if (m_columnName2 != null) {
										colPlaceTmp = inData[1].getDataTableSpec().findColumnIndex(m_columnName2);
									}

									// Same placement rule as the spec: update mode puts the three
									// cells at the selected column, and include mode copies every
									// input cell and appends the three at the end.
									for (int inDataVal = 0; inDataVal < inData[1].getDataTableSpec()
											.getNumColumns(); inDataVal++) {

										if ((!m_onlyIncludeInput && (inDataVal == colPlaceTmp))) {

											allDataCells.add(dataCell1);
											allDataCells.add(dataCell2);
											allDataCells.add(dataCell3);

										} else {

											allDataCells.add(currentDataRow.getCell(inDataVal));
										}
									}

									if (m_onlyIncludeInput) {
										allDataCells.add(dataCell1);
										allDataCells.add(dataCell2);
										allDataCells.add(dataCell3);

									}
								}
							}
						}

						{
							// if continueToNextCT is false, there are no more CTs to output
							if (!continueToNextCT) {
								continueToNextRow = false;
							}
						}

						// Checked once per row. A cancel sets the canceled state, cleans up and
						// throws, so a partly filled container is never returned.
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

						/*
						 * CELLS
						 */
						if (continueToNextRow) {
							// anyOutput becomes true only for a written row whose structure cell
							// is present. It starts true when an input was empty.
							if (!anyOutput && !isMissingCell) {
								anyOutput = true;
							}

							dc = new DataCell[allDataCells.size()];
							int q = 0;
							en = allDataCells.elements();
							while (en.hasMoreElements()) {
								dc[q] = (DataCell) en.nextElement();
								q++;
							}

							row = new DefaultRow(rk, dc);

							bdc[0].addRowToTable(row);

							rowID++;

							// A row with a missing structure sets hasErrors and keeps hasAllErrors
							// from being cleared by that row.
							if (hasErrorsForLine[inputNum]) {
								hasErrors[inputNum] = true;
							}
							if (hasAllErrors[inputNum]) {
								if (!hasErrorsForLine[inputNum]) {
									hasAllErrors[inputNum] = false;
								}
							}

						}
					}

					inputNum = 0;

					// Fails the node when the loop wrote no row with a structure, even if the
					// script ran without reporting an error.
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
						releaseTempResources(allTempReaders, allTempFiles, tmpDir);
						throw new Exception("No output found.");
					}
				}

				logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - outputStartTime0) / 1000.0)
						+ " seconds");

				long outputStartTime1 = System.currentTimeMillis();
				logger.info("Preparing output");
				// Runs once with i equal to 2, so rows go into bdc[1], the matrix table.
				for (i = 2; i <= 2; i++) {
					{

						boolean continueToNextRow = !m_emptyTable;
						boolean anyOutput = m_emptyTable;
						int inputNum;

						inputIndex = 1;
						{
							inputNum = inputIndex;

							anyOutput = m_emptyTable;

							continueToNextRow = !m_emptyTable;
						}

						// Keys start at "Row1" and are replaced by the key of the next first-input
						// row whose structure cell is present. When the first input runs out, the
						// generated key stays. For example, the third line with two usable
						// first-input rows gets key "Row3".
						rowID = 1;

						colID = 0;

						RowIterator keyRows = null;

						HashSet<String> allRowKeys = new HashSet<String>();

						if (inData.length > 0) {
							keyRows = inData[0].iterator();
						}

						while (continueToNextRow) {

							{

								hasErrorsForLine[inputNum] = false;

								DataRow keyDataRow = (keyRows != null) && keyRows.hasNext() ? keyRows.next() : null;

								rk = new RowKey("Row" + rowID);

								while (allRowKeys.contains(rk.toString())) {
									rowID++;

									rk = new RowKey("Row" + rowID);
								}

								allRowKeys.add(rk.toString());

								allDataCells = new Vector<DataCell>();

								{

									if (matReader != null) {

										// Each line becomes one row of DoubleCells, one per
										// tab-separated entry.
										String inLine = matReader.readLine();

										if (inLine != null) {
											StringTokenizer csvST = new StringTokenizer(inLine, "\t");

											while (csvST.hasMoreTokens()) {
												String csvToken = csvST.nextToken();

												try {
													// An entry that is not a number stops the node with
													// ERROR after cleanup, and the NumberFormatException
													// is rethrown as it is.
													allDataCells.add(new DoubleCell(Double.valueOf(csvToken)));
												} catch (NumberFormatException nfe) {
													releaseTempResources(allTempReaders, allTempFiles, tmpDir);
													setStatus(Status.ERROR);
													throw nfe;
												}
											}

											{
												DataRow currentRow;

												if (inData0Rows.hasNext()) {
													currentRow = null;
													while ((currentRow = inData0Rows.next()).getCell(columnName1Index)
															.isMissing()) {
														;
													}

													rk = currentRow.getKey();
												}
											}
										} else {
											// End of file, or no matrix file at all when the
											// matrix run was skipped, ends the loop normally and
											// counts as output, so table 1 may be empty without an
											// error.
											anyOutput = true;
											continueToNextRow = false;
										}

									} else {
										anyOutput = true;
										continueToNextRow = false;
									}
								}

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

								/*
								 * CELLS
								 */
								if (continueToNextRow) {
									anyOutput = true;

									dc = new DataCell[allDataCells.size()];
									int q = 0;
									en = allDataCells.elements();
									while (en.hasMoreElements()) {
										dc[q] = (DataCell) en.nextElement();
										q++;
									}

									row = new DefaultRow(rk, dc); // CONSTRUCTING A NEW ROW

									bdc[i - 1].addRowToTable(row);
									rowID++;

									if (hasErrorsForLine[inputNum]) {
										hasErrors[inputNum] = true;
									}
									if (hasAllErrors[inputNum]) {
										if (!hasErrorsForLine[inputNum]) {
											hasAllErrors[inputNum] = false;
										}
									}

								}
							}
						}

						inputIndex = 0;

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
							releaseTempResources(allTempReaders, allTempFiles, tmpDir);
							throw new Exception("Output files not found.");
						}
					}
				}

				logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - outputStartTime1) / 1000.0)
						+ " seconds");

				// Turns both containers into the returned tables, applying any spec rebuild
				// flagged in redoDataTableSpec.
				MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators,
						exec);

				MAEFileUtils.clearReaders(allTempReaders);

				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout,
						execISerr);

				// Deletes every file in tmpDir whose name starts with the base name, which
				// includes the script outputs, together with the listed temp files. This happens
				// only when the delete.temp preference is set.
				if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
					logger.debug("checking to delete temporary files starting with '"
							+ MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "'");
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
							MAEFileUtils.substringUntilLast(m_fn_columnName1, "."), tmpDir);
					MAEFileUtils.clearFiles(allTempFiles);
				}

				// warn when nothing is output
				if (m_emptyTable) {
					// Empty inputs skip both row loops, so the node ends with empty tables and a
					// warning instead of an error.
					setWarningMessage("No output found");
				}

				// The view is notified after the final flags are set, so it shows the finished
				// state. m_exec is cleared so nothing holds the execution context after this run.
				exec.setProgress(1.0, "Finished");
				m_isRunning = false;
				m_status = "Finished";
				m_isComplete = true;
				notifyViews(this);
				m_exec = null;
				m_endOfExecutionTime = System.currentTimeMillis();
				return outputBT;
			}

		}

		return null;

	}

	/**
	 * Splits the text on MAEFileUtils.newline, trims each line and keeps only lines that fully
	 * match the pattern, in their original order. An empty text gives an empty list. A captured
	 * group that is not a valid double, such as "n/a", makes Double.valueOf throw a
	 * NumberFormatException.
	 */
	public static List<Pair<Double, Double>> parseRmsdMaxdValues(String viewData) throws IOException {
		// @formatter:off
		List<Pair<Double, Double>> rmsdAndMaxdList = Arrays.stream(viewData.split(MAEFileUtils.newline)).map(String::trim)
				.filter(line -> line.matches(RMSD_PATTERN_STRING)).map(line -> {
					Matcher matcher = RMSD_PATTERN.matcher(line);
					matcher.find();
					return new Pair<Double, Double>(Double.valueOf(matcher.group(1)), Double.valueOf(matcher.group(2)));
				}).collect(Collectors.toList());
		// @formatter:on

		return rmsdAndMaxdList;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void reset() {

	}

	/**
	 * Shared cleanup for the error and cancel exits. Readers and view streams are always closed,
	 * and files are deleted only when the delete.temp preference is set.
	 */
	private void releaseTempResources(Vector<Reader> readers, Vector<File> files, File tmpDir) {
		MAEFileUtils.clearReaders(readers);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout,
				execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_fn_columnName1, "."), tmpDir);
			MAEFileUtils.clearFiles(files);
		}
	}

	// used for configuring the table to be displayed on the next screen.
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// Problems are collected rather than thrown at once, so one exception can report both
		// inputs.
		Vector<String> invalidSettingsStrings = new Vector<String>();
		// clean up to output settings
		{
			if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
				m_outputUpdate = true;
			}
		}
		boolean m_onlyIncludeInput = m_outputInclude;
		boolean m_replaceColumn = m_outputUpdate;
		final String m_outColName1 = "CT";
		final String m_outColName2 = "RMSD";
		final String m_outColName3 = "maxd";
		{
			// A stored column name that is missing from the new spec is dropped. The first
			// MaestroValue-compatible column is then chosen automatically.
			if (inSpecs != null && inSpecs[0] != null && m_columnName1 != null
					&& inSpecs[0].getColumnSpec(m_columnName1) == null) {
				m_columnName1 = null;
			}

			if (m_columnName1 == null || m_columnName1.trim().length() == 0) {
				for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
					DataType dt = inSpecs[0].getColumnSpec(i).getType();
					if (dt.isCompatible(MaestroValue.class)) {
						m_columnName1 = inSpecs[0].getColumnSpec(i).getName();
						break;
					}
				}
			}

			// Records a problem when no usable structure column exists or the chosen column has
			// the wrong type.
			if (m_columnName1 == null || m_columnName1.trim().length() == 0 || inSpecs == null || inSpecs[0] == null
					|| inSpecs[0].getColumnSpec(m_columnName1) == null
					|| !inSpecs[0].getColumnSpec(m_columnName1).getType().isCompatible(MaestroValue.class)) {
				invalidSettingsStrings.add("Input needs to be correct type MaestroValue");
			}
			// Same rules for the second input as for the first.
			if (inSpecs != null && inSpecs[1] != null && m_columnName2 != null
					&& inSpecs[1].getColumnSpec(m_columnName2) == null) {
				m_columnName2 = null;
			}

			if (m_columnName2 == null || m_columnName2.trim().length() == 0) {
				for (int i = 0; i < inSpecs[1].getNumColumns(); i++) {
					DataType dt = inSpecs[1].getColumnSpec(i).getType();
					if (dt.isCompatible(MaestroValue.class)) {
						m_columnName2 = inSpecs[1].getColumnSpec(i).getName();
						break;
					}
				}
			}

			if (m_columnName2 == null || m_columnName2.trim().length() == 0 || inSpecs == null || inSpecs[1] == null
					|| inSpecs[1].getColumnSpec(m_columnName2) == null
					|| !inSpecs[1].getColumnSpec(m_columnName2).getType().isCompatible(MaestroValue.class)) {
				invalidSettingsStrings.add("Input needs to be correct type MaestroValue");
			}

		}

		final Vector[] dataColumnSpecCreators = new Vector[2];
		{
			int i;
			for (i = 0; i < 2; i++) {

				dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
			}
		}

		DataColumnSpecCreator dcsc = null;
		if (inSpecs.length == 0) {
			Vector dataColumnSpecCreatorsForTable = dataColumnSpecCreators[0];

			dataColumnSpecCreatorsForTable.add(new DataColumnSpecCreator(m_outColName1, DataType.getType(MaestroCell.class)));

			dataColumnSpecCreatorsForTable.add(new DataColumnSpecCreator(m_outColName2, DataType.getType(DoubleCell.class)));

			dataColumnSpecCreatorsForTable.add(new DataColumnSpecCreator(m_outColName3, DataType.getType(DoubleCell.class)));

			if (m_onlyIncludeInput || m_replaceColumn) {
				// Take the three new columns out of the table
				Vector dataColumnSpecCreatorsA = dataColumnSpecCreators[0];

				DataColumnSpecCreator dcscTmp1 = (DataColumnSpecCreator) dataColumnSpecCreatorsA.remove(0);
				DataColumnSpecCreator dcscTmp2 = (DataColumnSpecCreator) dataColumnSpecCreatorsA.remove(0);
				DataColumnSpecCreator dcscTmp3 = (DataColumnSpecCreator) dataColumnSpecCreatorsA.remove(0);

				// Place them at the specified spot in the final table
				int colPlaceTmp = -1;
				if (m_columnName2 != null) {
					colPlaceTmp = inSpecs[1].findColumnIndex(m_columnName2);
				}

				for (int inDataVal = 0; inDataVal < inSpecs[1].getNumColumns(); inDataVal++) {
					String oldColumnName = inSpecs[1].getColumnSpec(inDataVal).getName();
					if ((!m_onlyIncludeInput && (colPlaceTmp == inDataVal))) {
						dataColumnSpecCreatorsA.add(dcscTmp1);
						dataColumnSpecCreatorsA.add(dcscTmp2);
						dataColumnSpecCreatorsA.add(dcscTmp3);
					} else {
						DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal));
						dataColumnSpecCreatorsA.add(tmpDCSP);
						// rename input columns that clash with the new column names
						if (oldColumnName.equals("CT") || oldColumnName.equals("RMSD") || oldColumnName.equals("maxd")) {
							tmpDCSP.setName(oldColumnName + "_input");

						}
					}
				}
				if (m_onlyIncludeInput) {
					dataColumnSpecCreatorsA.add(dcscTmp1);
					dataColumnSpecCreatorsA.add(dcscTmp2);
					dataColumnSpecCreatorsA.add(dcscTmp3);

				}
			}

		} else {

			// Carries the "ct_fields" property over from the input column named by m_columnName1.
			// When there is none, the property map stays empty.
			int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName1);

			// The "CT" column spec is created here and given the copied properties before the RMSD
			// and maxd specs follow it.
			Vector dataColumnSpecCreatorsForTable = dataColumnSpecCreators[0];

			dcsc = new DataColumnSpecCreator(m_outColName1, DataType.getType(MaestroCell.class));

			// If previous col existed, try to preserve the ct fields meta info
			Hashtable<String, String> props = new Hashtable<String, String>();
			String oldProps = "";
			// getProperty returns null when the key is absent, and the null check below then
			// leaves the map empty.
			if (oldColIdx >= 0) {
				oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
			}

			if (oldProps != null) {
				props.put("ct_fields", oldProps);
			}

			DataColumnProperties dcp = new DataColumnProperties(props);
			dcsc.setProperties(dcp);
			dataColumnSpecCreatorsForTable.add(dcsc);

			dataColumnSpecCreatorsForTable.add(new DataColumnSpecCreator(m_outColName2, DataType.getType(DoubleCell.class)));

			dataColumnSpecCreatorsForTable.add(new DataColumnSpecCreator(m_outColName3, DataType.getType(DoubleCell.class)));

			// Rebuilds the same layout as execute, so the predicted spec for table 0 matches the
			// executed one, apart from property columns added at run time.
			if (m_onlyIncludeInput || m_replaceColumn) {
				// Take the three new columns out of the table
				Vector dataColumnSpecCreatorsA = dataColumnSpecCreators[0];

				DataColumnSpecCreator dcscTmp1 = (DataColumnSpecCreator) dataColumnSpecCreatorsA.remove(0);
				DataColumnSpecCreator dcscTmp2 = (DataColumnSpecCreator) dataColumnSpecCreatorsA.remove(0);
				DataColumnSpecCreator dcscTmp3 = (DataColumnSpecCreator) dataColumnSpecCreatorsA.remove(0);

				// Place them at the specified spot in the final table
				int colPlaceTmp = -1;
				if (m_columnName2 != null) {
					colPlaceTmp = inSpecs[1].findColumnIndex(m_columnName2);
				}

				for (int inDataVal = 0; inDataVal < inSpecs[1].getNumColumns(); inDataVal++) {
					String oldColumnName = inSpecs[1].getColumnSpec(inDataVal).getName();
					if ((!m_onlyIncludeInput && (colPlaceTmp == inDataVal))) {
						dataColumnSpecCreatorsA.add(dcscTmp1);
						dataColumnSpecCreatorsA.add(dcscTmp2);
						dataColumnSpecCreatorsA.add(dcscTmp3);
					} else {
						DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(inSpecs[1].getColumnSpec(inDataVal));
						dataColumnSpecCreatorsA.add(tmpDCSP);
						// rename input columns that clash with the new column names
						if (oldColumnName.equals("CT") || oldColumnName.equals("RMSD") || oldColumnName.equals("maxd")) {
							tmpDCSP.setName(oldColumnName + "_input");

						}
					}
				}
				if (m_onlyIncludeInput) {
					dataColumnSpecCreatorsA.add(dcscTmp1);
					dataColumnSpecCreatorsA.add(dcscTmp2);
					dataColumnSpecCreatorsA.add(dcscTmp3);

				}
			}

		}

		// Joins the messages with " and ". Two failing inputs give "Input needs to be correct type
		// MaestroValue and Input needs to be correct type MaestroValue".
		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			Enumeration<?> en = invalidSettingsStrings.elements();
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

		DataTableSpec[] dts = new DataTableSpec[2];
		for (int i = 0; i < 2; i++) {
			// Only table 0 gets a spec here. The matrix column count is known only after the
			// script has run, so dts[1] stays null.
			if (dataColumnSpecCreators[i].size() > 0) {
				final DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
				int j = 0;
				Enumeration<?> en = dataColumnSpecCreators[i].elements();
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

		settings.addString(CFG_COLUMN_NAME_1, m_columnName1);

		settings.addString(CFG_COLUMN_NAME_2, m_columnName2);

		settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);

		settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);

		settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);

		settings.addString(CFG_ASL_EXPRESSION, m_aslExpression);

		settings.addBoolean(CFG_NO_RENUMBER, m_noRenumber);

		settings.addBoolean(CFG_USE_NEUTRAL_SCAFFOLD, m_useNeutralScaffold);

		settings.addBoolean(CFG_EXTRACT_ASL_EXPRESSION, m_extractASLExpression);

		settings.addBoolean(CFG_COMPUTE_MATRIX, m_computeMatrix);

		settings.addString(CFG_RMS_ALIGNMENT, m_rmsAlignment);

		// Saves the running plugin bundle version so a later load or validate can log when the
		// node was saved by a different version.
		settings.addString("draralin_plugin_version",
				DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

	}

	/**
	 * {@inheritDoc}
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

		// The stored version is only compared and logged. A missing or unreadable version never
		// stops the load.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
		}

		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='"
							+ currentVersionString + "'");
				}
			}
		} catch (Exception ex2) {
		}

		try {
			// Most options keep their current value when their key is missing. The ASL expression
			// and the alignment mode are read without a catch, so a missing key for either fails
			// the load.
			m_columnName1 = settings.getString(CFG_COLUMN_NAME_1);
		} catch (Exception ex) {
		}

		try {
			m_columnName2 = settings.getString(CFG_COLUMN_NAME_2);
		} catch (Exception ex) {
		}

		try {
			m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
		} catch (InvalidSettingsException iex) {
		}
		try {
			m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
		} catch (InvalidSettingsException iex) {
		}
		try {
			m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
		} catch (InvalidSettingsException iex) {
		}

		m_aslExpression = settings.getString(CFG_ASL_EXPRESSION);

		try {
			m_noRenumber = settings.getBoolean(CFG_NO_RENUMBER);
		} catch (InvalidSettingsException iex) {
		}

		try {
			m_useNeutralScaffold = settings.getBoolean(CFG_USE_NEUTRAL_SCAFFOLD);
		} catch (InvalidSettingsException iex) {
		}

		try {
			m_extractASLExpression = settings.getBoolean(CFG_EXTRACT_ASL_EXPRESSION);
		} catch (InvalidSettingsException iex) {
		}

		try {
			m_computeMatrix = settings.getBoolean(CFG_COMPUTE_MATRIX);
		} catch (InvalidSettingsException iex) {
		}

		m_rmsAlignment = settings.getString(CFG_RMS_ALIGNMENT);

		// All view and status keys are read in one try, so the first missing key ends the block
		// and leaves the remaining fields as they were.
		int viewNum = 0;
		try {
			for (viewNum = 0; viewNum < 1; viewNum++) {
				this.viewText[viewNum] = settings.getString("view_" + viewNum);
				this.beforeViewText[viewNum] = settings.getString("bview_" + viewNum);
				this.afterViewText[viewNum] = settings.getString("aview_" + viewNum);
				this.viewTextIsHTML[viewNum] = settings.getBoolean("hview_" + viewNum);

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
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

		// Only the ASL expression and alignment keys are mandatory here, matching
		// loadValidatedSettingsFrom. Every other read has its failure swallowed.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
		}

		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Validating node that was created in previous version='" + loadedVersionString
							+ "' current version='" + currentVersionString + "'");
				}
			}
		} catch (Exception ex2) {
		}

		try {
			String dummy = settings.getString(CFG_COLUMN_NAME_1);
		} catch (Exception ex) {
		}

		try {
			String dummy = settings.getString(CFG_COLUMN_NAME_2);
		} catch (Exception ex) {
		}

		try {
			String dummy = settings.getString(CFG_OUTPUT_UPDATE);
		} catch (Exception ex) {
		}
		try {
			String dummy = settings.getString(CFG_OUTPUT_NOTHING);
		} catch (Exception ex) {
		}

		try {
			boolean tmpRand = settings.getBoolean(CFG_OUTPUT_INCLUDE);
		} catch (InvalidSettingsException iex) {
		}

		String dummy = settings.getString(CFG_ASL_EXPRESSION);

		try {
			boolean tmpRand = settings.getBoolean(CFG_NO_RENUMBER);
		} catch (InvalidSettingsException iex) {
		}

		try {
			boolean tmpRand = settings.getBoolean(CFG_USE_NEUTRAL_SCAFFOLD);
		} catch (InvalidSettingsException iex) {
		}

		try {
			boolean tmpRand = settings.getBoolean(CFG_EXTRACT_ASL_EXPRESSION);
		} catch (InvalidSettingsException iex) {
		}

		try {
			boolean tmpRand = settings.getBoolean(CFG_COMPUTE_MATRIX);
		} catch (InvalidSettingsException iex) {
		}

		dummy = settings.getString(CFG_RMS_ALIGNMENT);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		// Restores the status flags and view text from internalData.xml when it exists. A
		// malformed file becomes an IOException whose cause is the settings exception.
		try {
			File f = new File(nodeInternDir, "internalData.xml");
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				final NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");
				Config subConfig;
				for (int viewNum = 0; viewNum < 1; viewNum++) {
					subConfig = config.getConfig("view_" + viewNum);
					this.viewText[viewNum] = subConfig.getString("view");
					this.beforeViewText[viewNum] = subConfig.getString("bview");
					this.afterViewText[viewNum] = subConfig.getString("aview");
					this.viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");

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
	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		// Writes the same keys that loadInternals reads: the status flags at top level and each
		// view under a "view_<n>" sub-config, with null text stored as an empty string.
		final Config config = new NodeSettings("ScriptRMSD_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		for (int viewNum = 0; viewNum < 1; viewNum++) {
			Config subConfig = config.addConfig("view_" + viewNum);
			if (this.viewText[viewNum] != null) {
				// Removes every character with code 12 from the view text, and changes the field
				// itself as well as the saved copy.
				this.viewText[viewNum] = this.viewText[viewNum].replaceAll("" + (char) 12, "");
				subConfig.addString("view", this.viewText[viewNum]);
			} else {
				subConfig.addString("view", "");
			}
			subConfig.addBoolean("hview", this.viewTextIsHTML[viewNum]);
			if (this.beforeViewText[viewNum] != null) {
				subConfig.addString("bview", this.beforeViewText[viewNum]);
			} else {
				subConfig.addString("bview", "");
			}
			if (this.afterViewText[viewNum] != null) {
				subConfig.addString("aview", this.afterViewText[viewNum]);
			} else {
				subConfig.addString("aview", "");
			}
		}

		final Config settings = config;
		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}

}
