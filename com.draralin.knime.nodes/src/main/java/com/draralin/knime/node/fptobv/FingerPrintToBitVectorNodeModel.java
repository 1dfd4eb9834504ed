package com.draralin.knime.node.fptobv;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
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
import java.util.StringTokenizer;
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
import org.knime.core.data.def.StringCell;
import org.knime.core.data.vector.bitvector.DenseBitVector;
import org.knime.core.data.vector.bitvector.DenseBitVectorCell;
import org.knime.core.data.vector.bitvector.DenseBitVectorCellFactory;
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

public class FingerPrintToBitVectorNodeModel extends SchroNodeModel {
	FingerPrintToBitVectorNodeModel thisObj = null;
	static String nodeName = "FingerPrintToBitVector";

	/**
	 * Falls back to the locale's date format if the fixed pattern throws.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG)
					.format(Calendar.getInstance().getTime());
		}
	};

	// save state //

	/**
	 * what processes we run.
	 */

	Process[] procs = new Process[1];

	/**
	 * indicate when we should use winrun to run a process.
	 */
	boolean[] useWinRun = new boolean[1];

	/**
	 * indicate when we should use sh to run a process.
	 */
	boolean[] useWinSh = new boolean[1];

	/**
	 * indicate when we should use nowinrun to run a process.
	 */
	boolean[] useWinNothing = new boolean[1];

	/**
	 * does this executable use a pipe from stdout to a viewer?
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];

	/**
	 * the stream number of the stdout of the exe we want to pipe to a viewer
	 * later.
	 */
	int[] viewStreamFromExec = new int[1];

	/**
	 * the stream number of the stdout of the exe that will affect the "add on"
	 * views.
	 */
	int[] addToViewStreamFromExec = new int[0];

	/**
	 * stream number of the viewer that will read from the above stream.
	 */
	int[] viewStream = new int[1];

	/**
	 * stream number of the "add on" viewers that will read from the above
	 * stream.
	 */
	int[] addToViewStream = new int[0];

	/**
	 * the number of the viewer that will do the "add on" to
	 */
	int[] addToViewStreamViewNumber = new int[0];

	/**
	 * has the view been done as a file? otherwise as a stream.
	 */
	boolean[] viewIsStream = new boolean[1];

	/**
	 * if the "add on" view is done as a file.
	 */
	boolean[] addToViewIsStream = new boolean[0];

	/**
	 * the Files of the views.
	 */
	File[] viewFiles = new File[1];

	/**
	 * the Files of the "add on" views.
	 */
	File[] addToViewFiles = new File[0];

	/**
	 * Views are notified only when the helper reports that something was cleared.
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

	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream,
				addToViewStream, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText,
				afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}

	// END save state //

	// START GUI VARIABLES //

	/**
	 * The configuration key for the Column To Retrieve from the input table.
	 */
	static String CFG_COLUMN_NAME = "column_name";

	/**
	 * Property that holds the name of the column that we are retrieving.
	 */
	String m_columnName;

	/**
	 * The filename of the temporary file that stores the input data from
	 * KNIME.
	 */
	String m_fn_columnName;

	/**
	 * The configuration key for the Omit less than (-min) field.
	 */
	static String CFG_OMIT_LESS = "omit_less";

	/** Current value of the setting {@value #CFG_OMIT_LESS}. */
	public String m_omitLess;

	/**
	 * The configuration key for the Omit more than (-max) field.
	 */
	static String CFG_OMIT_MORE = "omit_more";

	/** Current value of the setting {@value #CFG_OMIT_MORE}. */
	public String m_omitMore;

	/**
	 * The configuration key for the Omit in a single molecules fingerprint.
	 */
	static String CFG_OMIT_IN_SINGLE = "omit_in_single";

	/** Current value of the setting {@value #CFG_OMIT_IN_SINGLE}. */
	boolean m_omitInSingle;

	/**
	 * The configuration key for the Omit in all molecules fingerprint.
	 */
	static String CFG_OMIT_SET_IN_ALL = "omit_set_in_all";

	/** Current value of the setting {@value #CFG_OMIT_SET_IN_ALL}. */
	boolean m_omitSetInAll;

	/**
	 * The configuration key for the Force binary features.
	 */
	static String CFG_FORCE_BINARY = "force_binary";

	/** Current value of the setting {@value #CFG_FORCE_BINARY}. */
	boolean m_forceBinary;

	/**
	 * The configuration key for dense fingerprint output.
	 */
	static String DENSE_FP = "dense_fp";

	/** Current value of the setting {@value #DENSE_FP}. */
	boolean m_denseFP;

	// END GUI VARIABLES //

	/**
	 * The node logger for this class.
	 */
	public static NodeLogger logger = NodeLogger.getLogger(
			FingerPrintToBitVectorNodeModel.class);

	// START VIEW VARIABLES //

	/**
	 * whether the text of each viewer should be logged on error.
	 */
	public boolean[] viewShouldLogOnError = new boolean[1];

	/**
	 * if the text stored for this viewer is html.
	 */
	public boolean[] viewTextIsHTML = new boolean[1];

	/**
	 * the text to show before the viewer.
	 */
	public String[] beforeViewText = new String[1];

	/**
	 * the text shown in the viewer.
	 */
	public String[] viewText = new String[1];

	/**
	 * the text to show after the viewer.
	 */
	public String[] afterViewText = new String[1];

	/**
	 * used for caching to see when the last execute finished.
	 */
	public long m_endOfExecutionTime = 0;

	/**
	 * the InputStreams of the views.
	 */
	public InputStream[] viewFilesIS = new InputStream[1];

	/**
	 * the second InputStreams of the views.
	 */
	public InputStream[] viewFilesIS2 = new InputStream[1];

	/**
	 * the InputStreams of the "add on" views.
	 */
	public InputStream[] addToViewFilesIS = new InputStream[0];

	/**
	 * the second InputStreams of the "add on" views.
	 */
	public InputStream[] addToViewFilesIS2 = new InputStream[0];

	/**
	 * used to read in the contents of the InputStreams of stdout for the
	 * executables.
	 */
	public InputStream[] execISout = new InputStream[1];

	/**
	 * used to read in the contents of the InputStreams of stderr for the
	 * executables.
	 */
	public InputStream[] execISerr = new InputStream[1];

	/**
	 * the thread that is going to be used to execute the external program and
	 * load the finished result.
	 */
	Thread[] m_thread = new Thread[1];

	/**
	 * used so that the Cancel button can be used to cancel the execution of a
	 * process.
	 */
	public Process[] m_procArr = new Process[1];

	// END VIEW VARIABLES //

	/**
	 * Constructor for the node model.
	 */
	protected FingerPrintToBitVectorNodeModel() {
		// The node has one input port and one output port.
		super(1, 1);

		useWinSh[0] = false;
		useWinNothing[0] = false;

		// The single process's output is streamed into the view.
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
		m_omitLess = "0.00";
		m_omitMore = "1.00";
		m_omitInSingle = false;
		m_omitSetInAll = false;
		m_forceBinary = false;
		m_denseFP = false;

		// The view arrays hold exactly one entry, so every view loop runs only for index 0.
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

		// thisObj lets the anonymous threads in execute refer to this model.
		thisObj = this;
	}

	/**
	 * Runs the fingerprint to CSV utility and converts its output into bit
	 * vectors.
	 * 
	 * @param inData
	 *            the input data
	 * @param exec
	 *            the execution context
	 * @return the output node models
	 * @exception Exception
	 *                to indicate that there has been an error.
	 */
	protected BufferedDataTable[] execute(BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		// wipe out all the smiles that were once converted.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		HashMap<String, Integer>[] smilesColToMolCol = new HashMap[1];

		for (int i = 0; i < smilesColToMolCol.length; i++) {
			smilesColToMolCol[i] = new HashMap<String, Integer>();
		}

		@SuppressWarnings("unused")
		final String newline = MAEFileUtils.newline;

		// Job ids from a previous run are cleared so this run waits only for its own.
		allJobIdsToWaitFor.removeAllElements();

		final Vector<File> allTempFiles = new Vector<File>();
		final Vector<Reader> allTempReaders = new Vector<Reader>();

		// The license is checked before any temp file is created.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}

		final String tmpDirPath = DraralinUIPlugin.getDefault()
				.getPreferenceStore().getString("temp.dir");
		final File tmpDirFile = new File(tmpDirPath);

		// The temp directory must already exist; it is never created here.
		if (!tmpDirFile.exists() || !tmpDirFile.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirPath
					+ "' does not exist, please double check this setting in "
					+ "the Properties dialog box under KNIME->Draralin");
		}

		// View text from the previous run is cleared before the new run starts.
		for (int i = 0; i < beforeViewText.length; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
		}

		String cmdName = "";
		final String draralinEnv = MAEFileUtils.getenv("DRARALIN");

		// The error state is published to the views before the exception leaves execute.
		if (draralinEnv == null) {
			FileNotFoundException e = new FileNotFoundException(
					"DRARALIN variable not set");

			// If anyone is listening, let them know that the status,
			// isRunning, isComplete, and isCanceled bits have changed.
			m_isRunning = false;
			m_isComplete = false;
			m_isCanceled = false;
			m_isError = true;

			// this is standard error-handling
			m_status = "Error";

			// notify all the listeners on the views and on this node model.
			notifyViews(this);

			throw e;
		}

		final String draralinDir = draralinEnv + MAEFileUtils.separator;

		// Dense output drops all four filters. -min is left out when "omit in single" is set or
		// dense is on, and -max is left out when "omit set in all" is set or dense is on. Keep
		// these two flags and the -noone/-noall flags below consistent with each other.
		final boolean addOmitLess = !(m_omitInSingle || m_denseFP);
		final boolean addOmitMore = !(m_omitSetInAll || m_denseFP);

		final boolean omitInSingleNotDense = m_omitInSingle && !m_denseFP;
		final boolean omitSetInAllNotDense = m_omitSetInAll && !m_denseFP;

		@SuppressWarnings("unused")
		final String tmpDirPathCopy = tmpDirPath;

		final File tmpDir = tmpDirFile;

		// START _generalInit //

		m_exec = exec;

		// some variables to use in just this run.
		final String[] cmdlines = new String[1];

		final boolean[] hasErrors = new boolean[1];
		final boolean[] hasAllErrors = new boolean[1];
		final boolean[] hasErrorsForLine = new boolean[1];

		// hasAllErrors starts true and is cleared by the first row without errors.
		for (int i = 0; i < 1; i++) {
			hasErrors[i] = false;
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;
		}

		int procIndex = 0;

		for (procIndex = 0; procIndex < procs.length; procIndex++) {
			procs[procIndex] = null;
		}

		// START _initViews //

		for (int viewIndex = 0; viewIndex < viewStreamFromExec.length; viewIndex++) {
			viewStreamFromExec[viewIndex] = 0;
			viewStream[viewIndex] = 0;
			viewIsStream[viewIndex] = false;
			viewFiles[viewIndex] = null;
		}

		for (int addToViewIndex = 0; addToViewIndex < addToViewStreamFromExec.length; addToViewIndex++) {
			addToViewStreamFromExec[addToViewIndex] = 0;
			addToViewStream[addToViewIndex] = 0;
			addToViewStreamViewNumber[addToViewIndex] = 0;

			addToViewFiles[addToViewIndex] = null;
			addToViewIsStream[addToViewIndex] = false;
		}

		// END _initViews //

		// START all cmd lines //

		// use canvasFPBinary2CSV if it is installed, otherwise canvasFPShow
		cmdName = "canvasFPBinary2CSV";
		File location = null;
		if (MAEFileUtils.isWindows) {
			location = new File(draralinDir + "utilities"
					+ MAEFileUtils.separator + cmdName + ".exe");
		} else {
			location = new File(draralinDir + "utilities"
					+ MAEFileUtils.separator + cmdName);
		}

		// canvasFPBinary2CSV is used only when its file exists under utilities, with ".exe" added
		// on Windows; otherwise canvasFPShow is run with the same arguments.
		if (!location.exists()) {
			cmdName = "canvasFPShow";
		}

		// The reader below splits every CSV line on tab characters, so these options and that
		// parsing must stay in step.
		cmdlines[0] = draralinDir + "utilities" + MAEFileUtils.separator
				+ cmdName + "  -dtab -notot -off 0 ";

		// A column name that is not found falls back to the first column.
		int columnIndex = inData[0].getDataTableSpec()
				.findColumnIndex(thisObj.m_columnName);

		if (columnIndex < 0) {
			columnIndex = 0;
		}

		final int columnIndexCopy = columnIndex;

		DataType dataType = inData[0].getDataTableSpec()
				.getColumnSpec(columnIndex).getType();

		String suffix = "";
		String s_format = "";
		// When no type matches, suffix stays empty and the temp file has no extension.
		if (dataType.isCompatible(MaestroValue.class)) {
			s_format = "-imae";
			suffix = ".mae";

		} else if (dataType.isCompatible(SmilesValue.class)) {
			s_format = "-ismi";
			suffix = ".smi";

		} else if (dataType.isCompatible(SdfValue.class)) {
			s_format = "-isd";
			suffix = ".sd";

		} else if (dataType.isCompatible(FingerPrintValue.class)) {
			s_format = "-ifp";
			suffix = ".fp";

		} else if (dataType.isCompatible(CanvasMatrixValue.class)) {
			s_format = "-im";
			suffix = ".mat";

		} else if (dataType.isCompatible(Mol2Value.class)) {
			s_format = "-imol2";
			suffix = ".mol2";

		} else if (dataType.isCompatible(PdbValue.class)) {
			s_format = "-ipdb";
			suffix = ".pdb";

		}

		File inputFile = null;
		String inputFileName = "";

		HashMap<String, String> keyToTitle = null;
		inputFile = File.createTempFile("FingerPrintToBitVector_in_", suffix,
				tmpDir);
		inputFile.deleteOnExit();
		allTempFiles.add(inputFile);
		inputFileName = inputFile.getName();

		long prevTimeWrite = System.currentTimeMillis();
		logger.info(
				"Preparing input file '" + inputFile.getAbsolutePath() + "'");
		MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0],
				columnIndex, keyToTitle, false, m_exec,
				smilesColToMolCol[0], m_columnName);
		logger.info("Finished preparing file time "
				+ (((System.currentTimeMillis() - prevTimeWrite)) / 1000.0)
				+ " seconds");

		if (inputFileName.trim().length() == 0) {
			inputFileName = "FingerPrintToBitVector_in_"
					+ MAEFileUtils.randomAsciiString(5) + suffix;
		}

		// m_fn_columnName drives the -i/-o names, the CSV path read back, and the prefix used for
		// temp file cleanup.
		m_fn_columnName = inputFileName;

		if (m_denseFP) {
			cmdlines[0] += " -dense ";
		} else {
			cmdlines[0] += " ";
		}

		// The -i and -o names come from the temp file's base name. For example
		// "FingerPrintToBitVector_in_123.fp" gives "-i FingerPrintToBitVector_in_123.fp -o
		// FingerPrintToBitVector_in_123.csv". The names are relative and only resolve because the
		// process runs with tmpDir as its working directory.
		cmdlines[0] += " -i "
				+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
				+ ".fp";
		cmdlines[0] += " -o "
				+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
				+ ".csv";

		if (addOmitLess) {
			// Settings are checked as numbers only here, at execute time, after the input file has
			// already been written.
			cmdlines[0] += " -min " + numericArgument(m_omitLess);
		} else {
			cmdlines[0] += " ";
		}

		if (addOmitMore) {
			cmdlines[0] += " -max " + numericArgument(m_omitMore);
		} else {
			cmdlines[0] += " ";
		}

		if (omitInSingleNotDense) {
			cmdlines[0] += " -noone ";
		} else {
			cmdlines[0] += " ";
		}

		if (omitSetInAllNotDense) {
			cmdlines[0] += " -noall ";
		} else {
			cmdlines[0] += " ";
		}

		if (m_forceBinary) {
			cmdlines[0] += " -force ";
		} else {
			cmdlines[0] += " ";
		}

		final BufferedDataTable[] inDataCopy = inData;

		final IOException[] execError = new IOException[1];
		Thread execThread = new Thread() {
			public void run() {
				try {
					String[] execArgs = null;
					Process proc = null;

					int rowNumber = 1;
					long prevTimeRun = System.currentTimeMillis();

					logger.info(getDateString()
							+ ": Running cmdline[0]='=" + cmdlines[0] + "'");

					execArgs = new String[] { cmdlines[0] };

					if (MAEFileUtils.isWindows) {
						if (useWinRun[0]) {
							if (execArgs[execArgs.length - 1]
									.indexOf("run ") >= 0) {
								// Keeps only the text after the first "run ". The +4 is the length
								// of "run ", so "x run foo" becomes "foo".
								execArgs[execArgs.length - 1] = execArgs[execArgs.length
										- 1].substring(execArgs[execArgs.length
												- 1].indexOf("run ") + 4);
							}
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"winrun.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"winrun.js", logger);
							execArgs = new String[] {
									"'"
											+ MAEFileUtils
													.getenv("DRARALIN_KNIME_SCRIPTS")
											+ MAEFileUtils.separator
											+ "winrun.bat' "
											+ execArgs[execArgs.length - 1] };
						} else if (useWinNothing[0]) {
							execArgs[execArgs.length - 1] = execArgs[execArgs.length
									- 1];
							execArgs = new String[] {
									execArgs[execArgs.length - 1] };
						} else if (useWinSh[0]) {
							// if using bash, create a temporary script that
							// we run in bash.
							File inFile = File.createTempFile(
									"ChemExternalTool_in_sh_", ".sh",
									tmpDir);
							allTempFiles.add(inFile);
							FileWriter fw = new FileWriter(inFile);
							fw.write(MAEFileUtils
									.convertFileName(execArgs[execArgs.length
											- 1]));
							fw.close();

							execArgs[execArgs.length - 1] = "sh \""
									+ inFile.getAbsolutePath() + "\"";
						} else {
							execArgs[execArgs.length - 1] = MAEFileUtils
									.convertFileName(
											execArgs[execArgs.length - 1]);

							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"run.bat", logger);
							execArgs = new String[] {
									"'"
											+ MAEFileUtils
													.getenv("DRARALIN_KNIME_SCRIPTS")
											+ MAEFileUtils.separator
											+ "run.bat' "
											+ execArgs[execArgs.length - 1] };
						}
						logger.info("WINDOWS: '"
								+ execArgs[execArgs.length - 1] + "'");
					}

					// Every branch above leaves exactly one element, so the single-string exec
					// helper is the one used.
					if (execArgs.length == 1) {
						proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
					} else {
						proc = Runtime.getRuntime().exec(execArgs, null,
								tmpDir);
					}

					procs[0] = proc;

					// Blocks until the tool exits; nothing is read from the CSV before then.
					proc.waitFor();

					// there is no reason to spend much time if this is
					// canceled
					if (m_isCanceled) {
						return;
					}

					logger.info("Completed time "
							+ (((System.currentTimeMillis() - prevTimeRun))
									/ 1000.0)
							+ " seconds");

					m_procArr[0] = proc;
				} catch (IOException ioe) {
					// Launch and wait failures are printed and recorded, so execute stops before
					// reading the CSV.
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}

			}
		};

		// END all cmd lines //

		// START all view lines //

		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;

		for (int streamNum = 0; streamNum < 1; streamNum++) {
			viewText[streamNum] = "";
		}

		for (int streamNum = 0; streamNum < 1; streamNum++) {
			viewFilesIS[streamNum] = null;
			viewFilesIS2[streamNum] = null;
		}

		for (int streamNum = 0; streamNum < 0; streamNum++) {
			addToViewFilesIS[streamNum] = null;
			addToViewFilesIS2[streamNum] = null;
		}

		// END all view lines //

		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;

		// this is standard running code. Any time you execute,
		// you will not be running at the beginning, and certainly not
		// complete or canceled.
		m_status = "Running...";

		// notify all the listeners on the views and on this node model.
		notifyViews(this);

		// The external tool starts only after the status is "Running..." and the views have been
		// notified.
		execThread.start();

		// START all external threads //

		m_stopThread[0] = false;

		// This thread waits for execThread and feeds the tool's output into the views.
		m_thread[0] = new Thread() {
			public void run() {

				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread,
						viewIsStream, viewStream, viewFilesIS,
						viewFilesIS2, viewTextIsHTML, viewStreamFromExec,
						beforeViewText, afterViewText, procs,
						addToViewFiles, addToViewFilesIS, addToViewFilesIS2,
						addToViewIsStream, addToViewStream,
						addToViewStreamViewNumber, execISout, execISerr,
						executableHasViewThatReadsFromStream, viewFiles,
						addToViewStreamFromExec, viewText, logger,
						thisObj, m_stopThread, m_thread,
						tmpDir);

			}
		};

		// run the thread to collect all the views at once
		m_procArr[0] = null;

		m_thread[0].start();

		// START join //

		try {
			// Any Throwable from the join is ignored. The view thread is then joined so the final
			// view update sees finished output.
			execThread.join();

		} catch (Throwable t) {
		}

		// END join //

		if (m_thread[0] != null) {
			m_thread[0].join();
		}

		// END all external threads //

		// START final update views //

		m_thread[0] = null;
		m_procArr[0] = null;

		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream,
				addToViewStreamViewNumber, addToViewFilesIS,
				addToViewFilesIS2, viewTextIsHTML, viewIsStream,
				addToViewIsStream, beforeViewText, afterViewText, viewFiles,
				addToViewFiles, executableHasViewThatReadsFromStream,
				execISout, execISerr, procs);

		// END final update views //
		// START just_before_canceled_exception //

		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {
				logger.debug(
						"checking to delete temporary files starting with '"
								+ MAEFileUtils.substringUntilLast(
										m_fn_columnName, ".")
								+ "'");
				// Removes every file in tmpDir whose name starts with the input file's base name.
				// That covers both the .fp input and the .csv written by the tool.
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						MAEFileUtils.substringUntilLast(m_fn_columnName,
								"."), tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}

		if (execError[0] != null) {
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			setStatus(Status.ERROR);
			throw execError[0];
		}

		// END just_before_canceled_exception //

		// START output init //

		// These are lists of the spec creators for the output columns of
		// this node; they are used to produce the output data table specs.

		final boolean[] redoDataTableSpec = new boolean[1];

		BufferedDataTable[] outputBT = new BufferedDataTable[1];

		@SuppressWarnings("unchecked")
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];

		for (int streamNum = 0; streamNum < 1; streamNum++) {
			dataColumnSpecCreators[streamNum] = new Vector<DataColumnSpecCreator>();
		}

		DataColumnSpecCreator dcsc = null;

		// END output init //

		// START third pre_execution looop //

		BufferedReader csvReader = null;
		long inFileRead = 0;
		long inFileLength = 0;

		try {
			// Create 'inFile' File object
			File inFile = new File(tmpDirPath + MAEFileUtils.separator
					+ m_fn_columnName.substring(0,
							m_fn_columnName.lastIndexOf(".")) + ".csv");

			if (inFile.exists()) {
				logger.info("Size of input file '" + inFile.getName()
						+ "' is " + (inFile.length() / (1000 * 1000.0))
						+ " MB");
			}

			// A missing file has length 0, and the FileReader below then throws into the catch.
			inFileLength = inFile.length();

			csvReader = new BufferedReader(new FileReader(inFile));
			allTempReaders.add(csvReader);

			// read the header line
			String line = csvReader.readLine();
			// An empty CSV makes readLine return null, and a blank header makes nextToken throw.
			// Both land in the catch and are reported as missing output. The +1 counts the line
			// terminator that readLine strips. Progress counts characters against a byte length,
			// so it is only an estimate.
			inFileRead += (line.length() + 1);
			StringTokenizer st1_parital_test6 = new StringTokenizer(line,
					"\t");
			st1_parital_test6.nextToken();

			// The output columns are fixed; the header's contents are not used beyond reading its
			// first token.
			dataColumnSpecCreators[0]
					.add(new DataColumnSpecCreator("name",
							DataType.getType(StringCell.class)));
			dataColumnSpecCreators[0].add(
					new DataColumnSpecCreator("bitvector",
							DataType.getType(DenseBitVectorCell.class)));

		} catch (Exception ex) {
			JobHostManager.checkScriptsVariable(logger);

			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			// this is standard error-handling
			m_status = "Error";

			if (m_thread[0] != null && m_thread[0].isAlive()) {
				m_thread[0].join();
			}

			// notify all the listeners on the views and on this node model.
			notifyViews(this);

			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
					viewText);

			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			throw new Exception("Output files not found.");
		}

		// END third pre_execution looop //

		// START fourth pre_execution looop //

		// Create a data container for each output table, and populate the
		// DataTableSpec for that output table.
		BufferedDataContainer[] containers = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

		MAEFileUtils.populateDataContainers(containers, allColumnSpecs,
				dataColumnSpecCreators, exec);

		// END fourth pre-execution loop //

		// START fifth execution looop //

		// The number of rows that have actually been added.
		int rowID = 0;

		int colID = 0;

		long prevTimeOutput = System.currentTimeMillis();
		logger.info("Preparing output");

		boolean continueToNextRow = true;
		boolean anyOutput = false;

		rowID = 0;
		colID = 0;

		RowIterator rowIterator = null;

		HashSet<String> allRowKeys = new HashSet<String>();

		if (inData.length > 0) {
			rowIterator = inData[0].iterator();
		}

		try {
		while (continueToNextRow) {
			hasErrorsForLine[0] = false;

			DataRow inputRow = rowIterator != null && rowIterator.hasNext()
					? rowIterator.next()
					: null;

			// find the next unused row key
			RowKey rk;

			// Row keys are "Row0", "Row1" and so on. The loop skips any key already used, and
			// rowID is advanced again after each row is added.
			for (rk = new RowKey("Row" + rowID); allRowKeys
					.contains(rk.toString()); rk = new RowKey(
							"Row" + rowID)) {
				rowID++;
			}

			allRowKeys.add(rk.toString());

			Vector allDataCells = new Vector();

			{

				// read the next fingerprint line (name and bits) from the CSV
				if (csvReader.ready()) {
					String line = csvReader.readLine();

					// The first tab separates the molecule name from the bits, and the remaining
					// tabs are dropped. For example "mol1\t1\t0\t1" gives name "mol1" and bits
					// "101". A line with no tab makes indexOf return -1, so substring(0, -1)
					// throws, and that exception is not caught here.
					int fComma = line.indexOf("\t");
					String molName = line.substring(0, fComma);
					String allBits = line.substring(fComma + 1).replaceAll("\t", "");

					// Quotes are stripped only when the trimmed name both starts and ends with
					// one. For example "\"aspirin\"" becomes "aspirin", while "\"aspirin" is kept
					// as is.
					if (molName.trim().startsWith("\"")
							&& molName.trim().endsWith("\"")) {
						molName = molName.trim().substring(1,
								molName.trim().length() - 1);
					}

					allDataCells.add(new StringCell(molName));
					
					// DenseBitVector is built from a hex string, so the string of '0' and '1'
					// characters is converted to hex before the cell is created.
					DenseBitVectorCellFactory bitFactory = new DenseBitVectorCellFactory(new DenseBitVector(MAEFileUtils.binaryToHex(allBits)));
					allDataCells.add(bitFactory.createDataCell());
					
					inFileRead += line.length() + 1;
					// The fraction is the characters read so far over the file length.
					exec.setProgress(inFileRead / (double) inFileLength);

				} else {
					continueToNextRow = false;
				}

				boolean isCan = false;

				// Cancellation is checked once per CSV line.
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
			}

			// The cancellation check runs even on the pass that found no more data, and this break
			// comes after it, so no empty row is ever added.
			if (!continueToNextRow) {
				break;
			}

			anyOutput = true;

			// Cells are copied in insertion order, name first and bitvector second, matching the
			// spec.
			DataCell dc[] = new DataCell[allDataCells.size()];
			int q = 0;

			for (Enumeration e = allDataCells.elements(); e
					.hasMoreElements();) {
				dc[q] = (DataCell) e.nextElement();
				q++;
			}

			DataRow row = new DefaultRow(rk, dc);

			containers[0].addRowToTable(row);

			rowID++;

			if (hasErrorsForLine[0]) {
				hasErrors[0] = true;
			}

			if (hasAllErrors[0] && !hasErrorsForLine[0]) {
				hasAllErrors[0] = false;
			}
		}
		} finally {
			MAEFileUtils.clearReaders(allTempReaders);
		}

		// END fifth execution looop //

		if (!anyOutput) {
			JobHostManager.checkScriptsVariable(logger);

			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			// this is standard error-handling
			m_status = "Error";

			if (m_thread[0] != null && m_thread[0].isAlive()) {
				m_thread[0].join();
			}

			// notify all the listeners on the views and on this node model.
			notifyViews(this);

			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
					viewText);

			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			throw new Exception("Output files not found.");
		} else {
			logger.info("Finished preparing output: time "
					+ (((System.currentTimeMillis() - prevTimeOutput))
							/ 1000.0)
					+ " seconds");
		}

		MAEFileUtils.populateOutputDataTables(outputBT, containers,
				redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators,
				exec);

		// START post execution //

		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {
			logger.debug(
					"checking to delete temporary files starting with '"
							+ MAEFileUtils.substringUntilLast(
									m_fn_columnName, ".")
							+ "'");
			// Temp files are deleted only when the "delete.temp" preference is set; otherwise they
			// stay in tmpDir.
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_fn_columnName, "."),
					tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}

		// END post execution //

		// START just_before_return_output //

		exec.setProgress(1.0, "Finished");

		m_isRunning = false;

		m_status = "Finished";
		m_isComplete = true;

		// notify all the listeners on the views and on this node model.
		notifyViews(this);

		// execution is done, so drop the execution context.
		m_exec = null;

		// remember when this execution finished
		m_endOfExecutionTime = System.currentTimeMillis();

		// END just_before_return_output //

		return outputBT;

	}

	private void releaseTempResources(Vector<Reader> readers, Vector<File> files,
			File tmpDir) {
		MAEFileUtils.clearReaders(readers);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_fn_columnName, "."),
					tmpDir);
			MAEFileUtils.clearFiles(files);
		}
	}

	/**
	 * Returns the trimmed value of a numeric setting for use as a command
	 * line argument.
	 */
	private static String numericArgument(String value)
			throws InvalidSettingsException {
		// A null value becomes "" and fails the parse, giving "Not a number: 'null'". Anything
		// Double.parseDouble accepts passes, for example " 0.25 " is returned as "0.25" and "1e-2"
		// as is.
		String trimmed = value == null ? "" : value.trim();
		try {
			Double.parseDouble(trimmed);
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Not a number: '" + value
					+ "'");
		}
		return trimmed;
	}

	/**
	 * Clear any internal variables. Nothing needs to be cleared here.
	 */
	protected void reset() {
	}

	/**
	 * Sets up the node to run. In order for an output ports to be connected and
	 * allow the workflow to be executed, the output specifications of the node
	 * model must be set.
	 * 
	 * @param inSpecs
	 *            the input specification
	 * @return the output node specifications
	 * @exception InvalidSettingsException
	 *                to indicate an invalid setting.
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		Vector<String> invalidSettingsStrings = new Vector<String>();

		// A saved column name that is no longer in the input spec is dropped, so the loop below
		// picks the first fingerprint-compatible column instead.
		if (inSpecs != null && inSpecs[0] != null && m_columnName != null) {
			if (inSpecs[0]
					.getColumnSpec(m_columnName) == null) {

				m_columnName = null;
			}
		}

		if ((m_columnName == null || m_columnName.trim().length() == 0)) {
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();

				if (dt.isCompatible(FingerPrintValue.class)) {

					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}
		}

		// Configuration fails unless the chosen column exists and is FingerPrintValue-compatible.
		if (m_columnName == null || m_columnName.trim().length() == 0
				|| inSpecs == null || inSpecs[0] == null
				|| inSpecs[0].getColumnSpec(m_columnName) == null
				|| !inSpecs[0].getColumnSpec(m_columnName).getType()
						.isCompatible(FingerPrintValue.class)) {
			invalidSettingsStrings.add(("Input needs to be correct type "
					+ "FingerPrintValue,"));
		}

		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];

		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}

		DataColumnSpecCreator dcsc = null;

		// Both branches declare the same two columns, so the output spec is always "name" then
		// "bitvector".
		if (inSpecs.length == 0) {
			dataColumnSpecCreators[0]
					.add(new DataColumnSpecCreator("name",
							DataType.getType(StringCell.class)));
			dataColumnSpecCreators[0].add(
					new DataColumnSpecCreator("bitvector",
							DataType.getType(DenseBitVectorCell.class)));
		} else {
			dataColumnSpecCreators[0]
					.add(new DataColumnSpecCreator("name",
							DataType.getType(StringCell.class)));
			dataColumnSpecCreators[0].add(
					new DataColumnSpecCreator("bitvector",
							DataType.getType(DenseBitVectorCell.class)));
		}

		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";

			// Several messages are joined with " and " between them, with none after the last.
			for (Enumeration en = invalidSettingsStrings
					.elements(); en.hasMoreElements() == true;) {
				String invalidSetting = (String) en.nextElement();

				if (en.hasMoreElements()) {
					invString += invalidSetting + " and ";
				} else {
					invString += invalidSetting;
				}
			}

			// throwing this exception indicates that this particular node
			// model failed configuration.
			throw new InvalidSettingsException(invString);
		}

		DataTableSpec[] dts = new DataTableSpec[1];

		for (int i = 0; i < 1; i++) {
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i]
						.size()];

				int j = 0;

				for (Enumeration en = dataColumnSpecCreators[i]
						.elements(); en.hasMoreElements() == true;) {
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
	 * Can save current parameters to an XML object.
	 * 
	 * @param settings
	 *            the object to save to
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addString(CFG_OMIT_LESS, m_omitLess);
		settings.addString(CFG_OMIT_MORE, m_omitMore);
		settings.addBoolean(CFG_OMIT_IN_SINGLE, m_omitInSingle);
		settings.addBoolean(CFG_OMIT_SET_IN_ALL, m_omitSetInAll);
		settings.addBoolean(CFG_FORCE_BINARY, m_forceBinary);
		settings.addBoolean(DENSE_FP, m_denseFP);
		// The plugin version is stored only so that loading can log a version difference.
		settings.addString("draralin_plugin_version", DraralinUIPlugin
				.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * Can read current parameters from an XML object that must already have
	 * been validated.
	 * 
	 * @param settings
	 *            the object to read from
	 * @exception InvalidSettingsException
	 *                to indicate an invalid setting.
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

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

			// The version comparison only logs; it never rejects the settings.
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {
				logger.info(
						"Loading node created before Draralin nodes v10036"
								+ ", current version='" + currentVersionString
								+ "'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='"
							+ loadedVersionString + "' current version='"
							+ currentVersionString + "'");

				}
			}
		} catch (Exception ex) {
		}

		try {
			// A missing column name keeps the current value, and configure then picks a column.
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception ex) {
		}

		// These two keys are required. A missing one throws, unlike the optional booleans below.
		m_omitLess = settings.getString(CFG_OMIT_LESS);
		m_omitMore = settings.getString(CFG_OMIT_MORE);

		try {
			m_omitInSingle = settings.getBoolean(CFG_OMIT_IN_SINGLE);
		} catch (InvalidSettingsException e) {
		}

		try {
			m_omitSetInAll = settings.getBoolean(CFG_OMIT_SET_IN_ALL);
		} catch (InvalidSettingsException e) {
		}

		try {
			m_forceBinary = settings.getBoolean(CFG_FORCE_BINARY);
		} catch (InvalidSettingsException e) {
		}

		try {
			m_denseFP = settings.getBoolean(DENSE_FP);
		} catch (InvalidSettingsException e) {
		}

		// View text and status are optional here. A missing key stops the reads at that point, and
		// values already read stay set.
		try {
			for (int viewNum = 0; viewNum < 1; viewNum++) {
				viewText[viewNum] = settings.getString("view_" + viewNum);
				beforeViewText[viewNum] = settings
						.getString("bview_" + viewNum);
				afterViewText[viewNum] = settings.getString("aview_" + viewNum);
				viewTextIsHTML[viewNum] = settings
						.getBoolean("hview_" + viewNum);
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
	 * Validates that in order to save all needed information, all nodes
	 * settings have actually been set.
	 * 
	 * @param settings
	 *            the object to validate
	 * @exception InvalidSettingsException
	 *                to indicate an invalid setting.
	 */
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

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

			if (loadedVersionString == null || loadedVersionString.toString()
					.trim().length() == 0) {
				logger.info(
						"Validating node that was created before Draralin nodes v10036"
								+ ", current version='" + currentVersionString
								+ "'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info(
							"Validating node that was created in previous version='"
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
			// don't set a warning message here- the configure will throw an
			// exception. This might be the first time the node is run.
		}

		// Only the two numeric settings are required for validation to pass; every other key may
		// be absent.
		settings.getString(CFG_OMIT_LESS);
		settings.getString(CFG_OMIT_MORE);

		try {
			settings.getBoolean(CFG_OMIT_IN_SINGLE);
		} catch (InvalidSettingsException e) {
		}
		try {
			settings.getBoolean(CFG_OMIT_SET_IN_ALL);
		} catch (InvalidSettingsException e) {
		}

		try {
			settings.getBoolean(CFG_FORCE_BINARY);
		} catch (InvalidSettingsException e) {
		}

		try {
			settings.getBoolean(DENSE_FP);
		} catch (InvalidSettingsException e) {
		}

	}

	/** Load internals into the node's executor, i.e. the status and view
	 * text saved by {@link #saveInternals(File, ExecutionMonitor)}.
	 * @param nodeInternDir
	 *            The directory to load from
	 * @param exec
	 *            Used to report progress and to cancel the load operation.
	 * @throws IOException
	 *             If an error occurs during reading the file.
	 * @throws CanceledExecutionException
	 *             If the operation is canceled.
	 */
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {

		try {
			// if there is internal data, load it, otherwise, just leave
			File f = new File(nodeInternDir, "internalData.xml");

			// Without the internals file the current status and view text are left unchanged.
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				// extract the config data.
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();
				// load the view strings.
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");

				for (int viewNum = 0; viewNum < 1; viewNum++) {
					Config subConfig = config.getConfig("view_" + viewNum);
					viewText[viewNum] = subConfig.getString("view");
					beforeViewText[viewNum] = subConfig.getString("bview");
					afterViewText[viewNum] = subConfig.getString("aview");
					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				}
			}
		} catch (InvalidSettingsException e) {
			// A missing key is reported as an IOException with the settings error as its cause.
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}

	}

	/**
	 * Saves the status and the view text of this node.
	 * @param nodeInternDir
	 *            The directory to save into
	 * @param exec
	 *            Used to report progress and to cancel the save operation.
	 * @throws IOException
	 *             If an error occurs during writing to the file.
	 * @throws CanceledExecutionException
	 *             If the operation is canceled.
	 */
	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		Config config = new NodeSettings("FingerPrintToBitVector_internal");

		// both the status variable and the is... variables need to be loaded
		// and saved so that the view can tell if something catastrophic
		// happened.
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (int viewNum = 0; viewNum < 1; viewNum++) {
			Config subConfig = config.addConfig("view_" + viewNum);

			if (viewText[viewNum] != null) {
				// Form feeds are removed from the in-memory view text as well as from the saved
				// copy.
				viewText[viewNum] = viewText[viewNum].replaceAll(
						String.valueOf('\f'), "");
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

		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}

}
