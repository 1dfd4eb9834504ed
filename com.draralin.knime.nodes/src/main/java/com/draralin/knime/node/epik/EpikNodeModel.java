/*
 * Wraps an external command-line program as a KNIME node that processes the structures in one
 * Maestro-compatible input column. execute normalizes the output-mode flags and writes the chosen
 * column to a temporary .mae file in the preferred temp directory. It then builds a command line,
 * either index 0 for a single host or index 1 for a multi-job host string, and runs it on a
 * background thread while a second thread feeds the process log into view 0. Afterwards it parses
 * the "-out.mae" result and builds the output table, either matching results to input rows by
 * title or emitting one row per result structure. configure repeats the flag logic to predict the
 * output spec, and the settings and internals methods persist the options and the view and status
 * text that the MAEFileUtils helpers share through the parallel arrays below.
 */
package com.draralin.knime.node.epik;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;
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
import java.net.MalformedURLException;
import java.net.URL;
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
 * Node model with one input and one output port. Fields used here but not declared, such as
 * m_hostname, m_status, m_isRunning, m_isCanceled, m_isComplete, m_isError, m_exec, m_stopThread,
 * currentJobId and allJobIdsToWaitFor, are inherited from SchroNodeModel.
 */
public class EpikNodeModel extends SchroNodeModel {

	/**
	 * Self-reference assigned at the end of the constructor, so that code inside the anonymous
	 * Thread subclasses, where "this" is the thread, can still hand the model to MAEFileUtils.
	 */
	EpikNodeModel thisObj = null;

	/**
	 * Timestamp prefix for the command-line log messages, formatted as hour:minute:second
	 * month.day.year. If the pattern formatter throws, it falls back to the locale's short date
	 * with a long time.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(
					Calendar.getInstance().getTime());
		}
	}

	static String nodeName = "Epik";

	/**
	 * Sizes the shared arrays. Per-view arrays get length 1, because there is a single view.
	 * Per-command arrays get length 2, where index 0 is the single-host run and index 1 is the
	 * multi-job run. The addTo* arrays get length 0, so no extra streams are ever appended to a
	 * view.
	 */
	protected EpikNodeModel() {
		super(1, 1);


		// With useWinRun left false from its array initializer, all three Windows launch flags are
		// false for both commands. On Windows the launch code therefore always takes its final
		// branch and wraps the command in run.bat.
		useWinSh[0] = false;
		useWinSh[1] = false;
		useWinNothing[0] = false;
		useWinNothing[1] = false;
		// Both commands are marked as having a view that reads from the process stream. The view
		// helpers receive this array.
		executableHasViewThatReadsFromStream[0] = true;
		executableHasViewThatReadsFromStream[1] = true;
		viewStreamFromExec = new int[1];
		addToViewStreamFromExec = new int[0];
		viewStream = new int[1];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[1];
		addToViewIsStream = new boolean[0];
		viewFiles = new File[1];
		addToViewFiles = new File[0];

		// An empty column name makes configure select the first Maestro-compatible input column.
		// m_fn_columnName is filled by execute with the temporary input file's bare name.
		m_columnName = "";
		m_fn_columnName = "";

		// Defaults are prediction without query or scan, solvent "H2O" (which execute maps to
		// "water"), pH "7.0", pht "2.0", tautomer generation on, and at most "16" output
		// structures. They are used only when a saved setting is absent or the node is new.
		m_analysisQuery = false;
		m_analysisPredict = true;
		m_analysisSequential = false;
		m_solvent = "H2O";
		m_ph = "7.0";
		m_pht = "2.0";
		m_includeIonization = false;
		m_pkaParamterFile = "";
		m_generateTautomers = true;
		m_includeTautomer = false;
		m_tautomerParamterFile = "";
		m_metalBindingStates = false;
		m_maxNumOutputStructs = "16";
		// All three output-mode flags start false. execute and configure then derive the mode from
		// m_includeInput and m_replaceColumn, which here gives m_outputUpdate, meaning the
		// selected column is replaced in place.
		m_outputInclude = false;
		m_outputUpdate = false;
		m_outputJustOutput = false;
		m_includeInput = true;
		m_replaceColumn = true;
		m_matchInput = true;
		// Kept as the complement of m_matchInput. It is recomputed in execute and configure, so a
		// stale saved value has no effect on a run.
		m_notMatchInput = !m_matchInput;
		// An empty job count is replaced by the number parsed from the host string the first time
		// execute or configure runs.
		m_njobs = "";
		m_njobsHasBeenSet = false;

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
			viewTextIsHTML[i] = false;
			viewShouldLogOnError[i] = false;
		}
		viewShouldLogOnError[0] = true;

		viewFilesIS = new InputStream[1];
		viewFilesIS2 = new InputStream[1];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];

		// One stdout and one stderr stream slot per command line, matching the two-element procs
		// array.
		execISout = new InputStream[2];
		execISerr = new InputStream[2];

		// Holds the view-updater thread. An array is used so MAEFileUtils can receive it and clear
		// or inspect the slot, and execute checks it before joining.
		m_thread = new Thread[1];
		m_thread[0] = null;

		// Holds the last process started by the execution thread, for the view-updater helper.
		m_procArr = new Process[1];
		for (int i = 0; i < 1; i++)
		{
			m_procArr[i] = null;
		}
		thisObj = this;
	}

	/**
	 * Lets the view clear the stream state for view idx through MAEFileUtils.clearProc. Views are
	 * notified only when the helper reports that something changed.
	 */
	public void clearProc(int idx) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream,
				viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				execISout, execISerr, logger, idx);
		if (shouldNotify) {
			notifyViews(this);
		}
	}

	/**
	 * Lets the view reattach the view streams for index idx. The helper gets procs so it can read
	 * from whichever process is currently live for that command.
	 */
	public void reloadProc(int idx) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, addToViewStream,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr,
				procs, idx);
	}



	/**
	 * Live process for each command line (0 single host, 1 multi-job). Once a job id is read, the
	 * slot is replaced by the wait-for-job process, so the views follow that process instead.
	 */
	Process[] procs = new Process[2];
	/**
	 * Windows launch choice per command line, checked in the order run wrapper, plain, sh script,
	 * and otherwise run.bat.
	 */
	boolean[] useWinRun = new boolean[2], useWinSh = new boolean[2],
			useWinNothing = new boolean[2],
			executableHasViewThatReadsFromStream = new boolean[2];
	/**
	 * Per-view stream bookkeeping passed as a group to the MAEFileUtils view helpers. The
	 * constructor sizes the viewStream arrays to one view, and execute resets them.
	 */
	int[] viewStreamFromExec, addToViewStreamFromExec, viewStream,
			addToViewStream, addToViewStreamViewNumber;
	boolean[] viewIsStream, addToViewIsStream;
	File[] viewFiles, addToViewFiles;

	/**
	 * Settings keys shared by saveSettingsTo, loadValidatedSettingsFrom and validateSettings.
	 * Renaming a key means workflows saved under the old key no longer supply that value, and for
	 * required keys loading throws.
	 */
	static String CFG_COLUMN_NAME = "column_name";
	String m_columnName;
	/**
	 * After execute creates the temp input file, this holds that file's name without directory. It
	 * is the base for the "-out.mae" output name, the ".log" view file and the prefix used to
	 * delete temporary files.
	 */
	String m_fn_columnName;
	static String CFG_ANALYSIS_QUERY = "analysis_query";
	boolean m_analysisQuery;
	static String CFG_ANALYSIS_PREDICT = "analysis_predict";
	boolean m_analysisPredict;
	static String CFG_ANALYSIS_SEQUENTIAL = "analysis_sequential";
	boolean m_analysisSequential;
	static String CFG_SOLVENT = "solvent";
	String m_solvent;
	static String CFG_PH = "ph";
	/**
	 * Passed verbatim after "-ph" when query analysis is off, so no numeric check happens here.
	 */
	public String m_ph;
	static String CFG_PHT = "pht";
	public String m_pht;
	static String CFG_INCLUDE_IONIZATION = "include_ionization";
	boolean m_includeIonization;
	static String CFG_PKA_PARAMETER_FILE = "pka_parameter_file";
	String m_pkaParamterFile;
	static String CFG_GENERATE_TAUTOMERS = "generate_tautomers";
	boolean m_generateTautomers;
	static String CFG_INCLUDE_TAUTOMER = "include_tautomer";
	boolean m_includeTautomer;
	static String CFG_TAUTOMER_PARAMETER_FILE = "tautomer_parameter_file";
	String m_tautomerParamterFile;
	static String CFG_METAL_BINDING_STATES = "metal_binding_states";
	boolean m_metalBindingStates;
	static String CFG_MAX_NUM_OUTPUT_STRUCTS = "max_num_output_structs";
	/**
	 * Passed verbatim after "-ms" when prediction is on.
	 */
	public String m_maxNumOutputStructs;
	static String CFG_OUTPUT_INCLUDE = "output_include";
	boolean m_outputInclude;
	static String CFG_OUTPUT_UPDATE = "output_update";
	boolean m_outputUpdate;
	/**
	 * The key "output_nothing" stores m_outputJustOutput, the output-only mode in which no input
	 * columns are copied.
	 */
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	boolean m_outputJustOutput;
	static String CFG_INCLUDE_INPUT = "include_input";
	boolean m_includeInput;
	static String CFG_REPLACE_COLUMN = "replace_column";
	boolean m_replaceColumn;

	/**
	 * Both the match flag and its complement are saved, but only match_input is read back. The
	 * complement is always recomputed.
	 */
	static String CFG_MATCH_INPUT = "match_input";
	boolean m_matchInput;
	static String CFG_NOT_MATCH_INPUT = "not_match_input";
	boolean m_notMatchInput;

	static String CFG_NJOBS = "njobs";
	public String m_njobs;
	static String CFG_NJOBS_HAS_BEEN_SET = "njobs_has_been_set";
	boolean m_njobsHasBeenSet;

	public static NodeLogger logger = NodeLogger.getLogger(EpikNodeModel.class);



	/**
	 * Per-view state, index 0 only. The view helpers fill viewText while the process runs, and
	 * saveInternals persists it together with the before/after text and the HTML flag.
	 */
	public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText, viewText, afterViewText;
	/**
	 * Set to the wall-clock time when execute returns successfully. It stays unchanged on failure
	 * or cancel.
	 */
	public long m_endOfExecutionTime;

	/**
	 * Open streams on the view files and process outputs. They are closed by
	 * MAEFileUtils.closeAllViewInputStreams on both the cancel path and the success path.
	 */
	public InputStream[] viewFilesIS, viewFilesIS2;
	public InputStream[] addToViewFilesIS, addToViewFilesIS2;
	public InputStream[] execISout, execISerr;

	Thread m_thread[];
	public Process m_procArr[];

	/**
	 * Runs the external program and builds the single output table. It checks license, temp
	 * directory and environment, fixes the output mode, writes the input file, and builds both
	 * command lines but runs only one on execThread while m_thread updates the view. It joins both
	 * threads, stops on cancel or a stored thread error, lays out the column specs, and then walks
	 * the parsed output structures together with the input rows to fill the container. On success
	 * it may delete temporary files and marks the status Finished.
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData0,
			final ExecutionContext exec) throws Exception {

		// One map for the single input table. It is filled by writeTypeToFileFromColumn while the
		// input file is written.
		HashMap<String, Integer> smilesColToMolCol[] = new HashMap[1];
		for (int smilesIdx = 0; smilesIdx < 1; smilesIdx++) {
			smilesColToMolCol[smilesIdx] = new HashMap<String, Integer>();
		}
		final String newline = MAEFileUtils.newline;
		// Clears job ids left over from an earlier run in the inherited list.
		allJobIdsToWaitFor.removeAllElements();
		// Temp files and readers created during this run. The readers are closed and, when the
		// "delete.temp" preference is set, the files deleted on the cancel and success paths.
		final Vector<File> allTempFiles = new Vector<File>();
		final Vector<Reader> allTempReaders = new Vector<Reader>();
		// Fails before any file is written when the plug-in reports no license.
		if (DraralinUIPlugin.getHasLicense() == false) {
			throw new Exception("License is not correctly set");
		}
		// Every temporary file, including the scripts written on Windows, is created in this
		// preference directory, and the processes run with it as working directory. It must
		// already exist as a directory.
		String tmpDirStrF = DraralinUIPlugin.getDefault()
				.getPreferenceStore()
				.getString("temp.dir");
		File tmpDirF = new File(tmpDirStrF);
		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception("Temporary Directory '"
					+ tmpDirStrF
					+ "' does not exist, "
					+ "please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		// Clears the view text so output from a previous run is not shown during this one.
		for (int viewIdx = 0; viewIdx < 1; viewIdx++) {
			beforeViewText[viewIdx] = "";
			viewText[viewIdx] = "";
			afterViewText[viewIdx] = "";
			viewTextIsHTML[viewIdx] = false;
		}

		// The environment variable gives the directory holding the executable. When it is missing,
		// the node is put into the Error state and views are notified before throwing, so the view
		// shows the failure.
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
		// The trailing separator lets the executable name be concatenated directly when the
		// command lines are built.
		final String draralinVar = draralinVarTMP + MAEFileUtils.separator;
		// When no output-mode flag is set, one is derived from the older pair of booleans.
		// includeInput=false gives output-only, includeInput=true with replaceColumn=true gives
		// update, and includeInput=true with replaceColumn=false gives include. configure repeats
		// this logic, so both copies must stay in sync.
		if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
			if (!m_includeInput) {
				m_outputJustOutput = true;
			} else {
				if (m_replaceColumn) {
					m_outputUpdate = true;
				} else {
					m_outputInclude = true;
				}
			}
		}
		// The chosen mode then overrides the two older booleans, so they always agree with it. For
		// example, m_outputInclude forces includeInput=true and replaceColumn=false.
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

		// A job count above 1 selects the multi-job command line (index 1), otherwise the
		// single-host one (index 0). Exactly one of the two run flags is true.
		final int numJobs = MyHostChooserPanel
				.getNumberOfJobsFromHostString(m_hostname);
		// The filled-in count is written back to m_njobs and is saved with the settings
		// afterwards.
		if (m_njobs.trim().length() <= 0) {
			m_njobs = "" + numJobs;
		}

		final boolean m_runParaEpik = numJobs > 1;
		final boolean m_runEpik = !m_runParaEpik;

		// Maps the solvent setting to the command-line word: "H2O" becomes "water" and "DMSO"
		// stays "DMSO". Any other value leaves an empty string after "-s".
		String solventStr = "";
		if (m_solvent.equals("H2O")) {
			solventStr = "water";
		} else if (m_solvent.equals("DMSO")) {
			solventStr = "DMSO";
		}
		final String m_solventStr = solventStr;
		
		// The pKa file is passed whenever its path is non-blank, while the tautomer file is passed
		// only when tautomers are also generated.
		final boolean m_includepKaParamterFile = m_pkaParamterFile.trim().length() > 0;
		final boolean m_includeTautomerParamterFile = (m_generateTautomers)
				&& (m_tautomerParamterFile.trim().length() > 0);

		// For the single-host run, the host is cut at the first ':', so "hostA:4" gives "hostA". A
		// host string without ':' (or starting with ':') leaves jh empty.
		String jh = "";
		if (m_runEpik) {
			if (m_hostname.indexOf(":") > 0) {
				jh = m_hostname.substring(0,
						m_hostname.indexOf(":"));
			}
		}
		final String m_just_hostname = jh;

		// Since match and run mode are each a boolean pair, exactly one of these four flags is
		// true. Each later block guarded by one of them handles one combination, and only that
		// block runs.
		final boolean m_matchInputEpik = m_matchInput && m_runEpik;
		final boolean m_matchInputPara = m_matchInput && m_runParaEpik;
		final boolean m_notMatchInputEpik = !m_matchInput && m_runEpik;
		final boolean m_notMatchInputPara = !m_matchInput && m_runParaEpik;
		// Chooses which key-to-title map restores the original titles in the row loop: the
		// single-host map here, the multi-job map otherwise.
		final boolean useEpikKeyToTitle = m_runEpik;

		final boolean m_includeInputNotReplaceColumn = m_includeInput
				&& !m_replaceColumn;
		// Include mode with matching. All input columns are copied with an "_input" suffix ahead
		// of the result column.
		final boolean m_includeInputNotReplaceColumnNotMatch = m_includeInput
				&& !m_replaceColumn && m_matchInput;
		// Include mode without matching. Input columns keep their names, a clash with "CT" is
		// renamed, and the result column is appended after them.
		final boolean m_onlyIncludeInput = m_includeInput && !m_replaceColumn
				&& !m_matchInput;

		final String m_outColName = "CT";
		final boolean m_notAnalysisQuery = !m_analysisQuery;
		final String tmpDirStr = tmpDirStrF;
		final File tmpDir = tmpDirF;

		m_exec = exec;
		// Index 0 holds the single-host command and index 1 the multi-job command. Single-element
		// arrays let the anonymous thread write results into these final locals, and execError
		// carries an IOException or InterruptedException back to this thread.
		final String cmdlines[] = new String[2];
		final boolean hasErrors[] = new boolean[1];
		final boolean hasAllErrors[] = new boolean[1];
		final boolean hasErrorsForLine[] = new boolean[1];
		final Exception execError[] = new Exception[1];
		for (int errIdx = 0; errIdx < 1; errIdx++) {
			hasErrors[errIdx] = false;
			// hasAllErrors starts true and is cleared at the first row that is added without a
			// line error.
			hasAllErrors[errIdx] = true;
			hasErrorsForLine[errIdx] = false;
		}

		// Drops processes from a previous run so the view helpers do not read stale streams.
		for (int procIdx = 0; procIdx < 2; procIdx++)
			procs[procIdx] = null;

		for (int viewStreamIdx = 0; viewStreamIdx < 1; viewStreamIdx++) {
			viewStreamFromExec[viewStreamIdx] = 0;
			viewStream[viewStreamIdx] = 0;
			viewIsStream[viewStreamIdx] = false;
			viewFiles[viewStreamIdx] = null;
		}

		for (int addViewIdx = 0; addViewIdx < 0; addViewIdx++) {
			addToViewStreamFromExec[addViewIdx] = 0;
			addToViewStream[addViewIdx] = 0;
			addToViewStreamViewNumber[addViewIdx] = 0;
			addToViewFiles[addViewIdx] = null;
			addToViewIsStream[addViewIdx] = false;
		}
		cmdlines[0] = "" + draralinVar + "epik  " + " ";

		// A selected column that is not found in the table falls back to column 0 for writing the
		// input file.
		int epikColIndex = inData0[0].getDataTableSpec().findColumnIndex(
				m_columnName);
		if (epikColIndex < 0) {
			epikColIndex = 0;
		}
		File epikInFile = null;
		// Only the active run writes an input file, named "Epik_in_<random>.mae" in the temp
		// directory. Its bare name goes into m_fn_columnName because the command runs inside the
		// temp directory and refers to the file relatively.
		if (m_runEpik) {
			epikInFile = File.createTempFile(
					("Epik" + "_in_"
					), ".mae", tmpDirF);
			epikInFile.deleteOnExit();
			allTempFiles.add(epikInFile);
			m_fn_columnName = epikInFile == null ? "" : epikInFile.getName();
		}
		long epikPrepStart = System.currentTimeMillis();
		HashMap<String, String> epikKeyToTitle = null;

		if (m_runEpik) {
			logger.info("Preparing input file '" + epikInFile.getAbsolutePath()
					+ "'");
			// The writer fills this map with the original titles keyed by the titles written into
			// the file. The row loop uses it to put original titles back on the result structures.
			epikKeyToTitle = new HashMap<String, String>();
			MAEFileUtils.writeTypeToFileFromColumn(epikInFile,
					inData0[0], epikColIndex,
					epikKeyToTitle, true
					, m_exec, smilesColToMolCol[0], m_columnName);

			logger.info("Finished preparing file time "
					+ (System.currentTimeMillis() - epikPrepStart)
					/ 1000.0 + " seconds");
		}
		// Flags are appended in a fixed order. "-scan" is added when sequential, "-ph" unless
		// querying, "-pht" and "-ms" when predicting, "-retain_i", "-nt" when tautomers are off,
		// "-retain_t", "-es" and "-ts" with quoted paths, then "-HOST", "-metal_binding" and
		// "-omae". The else branches add only spaces.
		cmdlines[0] += " -imae " + m_fn_columnName;
		cmdlines[0] += " -s " + m_solventStr + " ";

		if (m_analysisSequential) {
			cmdlines[0] += " -scan ";
		} else {
			cmdlines[0] += " ";
		}
		if (m_notAnalysisQuery) {
			cmdlines[0] += " -ph " + m_ph + " ";
		} else {
			cmdlines[0] += " ";
		}
		if (m_analysisPredict) {
			cmdlines[0] += " -pht " + m_pht + " ";
		} else {
			cmdlines[0] += " ";
		}
		if (m_analysisPredict) {
			cmdlines[0] += " -ms " + m_maxNumOutputStructs + " ";
		} else {
			cmdlines[0] += " ";
		}
		if (m_includeIonization) {
			cmdlines[0] += " -retain_i ";
		} else {
			cmdlines[0] += " ";
		}
		if (m_generateTautomers) {
			cmdlines[0] += "  ";
		} else {
			cmdlines[0] += " -nt ";
		}
		if (m_includeTautomer) {
			cmdlines[0] += " -retain_t ";
		} else {
			cmdlines[0] += " ";
		}
		if (m_includepKaParamterFile) {
			cmdlines[0] += " -es '" + m_pkaParamterFile + "' ";
		} else {
			cmdlines[0] += " ";
		}
		if (m_includeTautomerParamterFile) {
			cmdlines[0] += " -ts '" + m_tautomerParamterFile + "' ";
		} else {
			cmdlines[0] += " ";
		}
		// The single-host run gets only the cut host name. The multi-job line passes the full host
		// string through the one-argument overload instead.
		cmdlines[0] += " -HOST " + JobHostManager.prepareHostString(m_just_hostname,false);

		if (m_metalBindingStates) {
			cmdlines[0] += " -metal_binding ";
		} else {
			cmdlines[0] += " ";
		}
		// The output name drops the last extension and adds "-out.mae", so "Epik_in_42.mae" gives
		// "Epik_in_42-out.mae". The readers below rebuild exactly this path inside the temp
		// directory.
		cmdlines[0] += " -omae  "
				+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
				+ "-out.mae";

		// The multi-job line repeats the same flags, except that "-omae" comes before
		// "-metal_binding" and "-NJOBS" plus the full "-HOST" string are added at the end.
		cmdlines[1] = "" + draralinVar + "epik " + " ";
		int paraColIndex = inData0[0].getDataTableSpec().findColumnIndex(
				m_columnName);
		if (paraColIndex < 0) {
			paraColIndex = 0;
		}
		File paraInFile = null;
		// Because only one run flag is true, only one input file is created. m_fn_columnName
		// always names the file of the run that actually executes.
		if (m_runParaEpik) {
			paraInFile = File.createTempFile(("Epik" + "_in_"
			), ".mae", tmpDirF);
			paraInFile.deleteOnExit();
			allTempFiles.add(paraInFile);
			m_fn_columnName = paraInFile == null ? "" : paraInFile.getName();
		}
		long paraPrepStart = System.currentTimeMillis();
		HashMap<String, String> paraKeyToTitle = null;

		if (m_runParaEpik) {
			logger.info("Preparing input file '" + paraInFile.getAbsolutePath()
					+ "'");
			paraKeyToTitle = new HashMap<String, String>();
			MAEFileUtils.writeTypeToFileFromColumn(paraInFile,
					inData0[0], paraColIndex,
					paraKeyToTitle, true
					, m_exec, smilesColToMolCol[0], m_columnName);

			logger.info("Finished preparing file time "
					+ (System.currentTimeMillis() - paraPrepStart)
					/ 1000.0 + " seconds");
		}
		cmdlines[1] += " -imae " + m_fn_columnName;
		cmdlines[1] += " -s " + m_solventStr + " ";

		if (m_analysisSequential) {
			cmdlines[1] += " -scan ";
		} else {
			cmdlines[1] += " ";
		}
		if (m_notAnalysisQuery) {
			cmdlines[1] += " -ph " + m_ph + " ";
		} else {
			cmdlines[1] += " ";
		}
		if (m_analysisPredict) {
			cmdlines[1] += " -pht " + m_pht + " ";
		} else {
			cmdlines[1] += " ";
		}
		if (m_analysisPredict) {
			cmdlines[1] += " -ms " + m_maxNumOutputStructs + " ";
		} else {
			cmdlines[1] += " ";
		}
		if (m_includeIonization) {
			cmdlines[1] += " -retain_i ";
		} else {
			cmdlines[1] += " ";
		}
		if (m_generateTautomers) {
			cmdlines[1] += "  ";
		} else {
			cmdlines[1] += " -nt ";
		}
		if (m_includeTautomer) {
			cmdlines[1] += " -retain_t ";
		} else {
			cmdlines[1] += " ";
		}
		if (m_includepKaParamterFile) {
			cmdlines[1] += " -es '" + m_pkaParamterFile + "' ";
		} else {
			cmdlines[1] += " ";
		}
		if (m_includeTautomerParamterFile) {
			cmdlines[1] += " -ts '" + m_tautomerParamterFile + "' ";
		} else {
			cmdlines[1] += " ";
		}
		cmdlines[1] += " -omae  "
				+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
				+ "-out.mae";

		if (m_metalBindingStates) {
			cmdlines[1] += " -metal_binding ";
		} else {
			cmdlines[1] += " ";
		}
		cmdlines[1] += " -NJOBS " + m_njobs + " ";
		cmdlines[1] += " -HOST " + JobHostManager.prepareHostString(m_hostname);






		final BufferedDataTable[] finData = inData0;

		// Runs the selected command line in the temp directory. On Windows it first wraps the
		// command. It reads a job id from the process stdout and, if one appears, launches the
		// wait-for-job command and blocks until that process ends. IO and interruption failures
		// are stored in execError instead of escaping the thread.
		Thread execThread = new Thread() {
			public void run() {
				Process proc = null;
				try {
					int m_rowNumber = 1;
					{

						{
							if (m_runEpik) {
								long startTime = System.currentTimeMillis();
								logger.info(getDateString() + ": Running cmdline[0]='="
										+ cmdlines[0] + "'");
								// Every branch below leaves execArgs with exactly one element, so
								// launching goes through MAEFileUtils.exec with the whole command
								// string.
								String execArgs[] = new String[] { cmdlines[0] };
								if ((MAEFileUtils.isWindows)) {

									// Run-wrapper mode keeps only what follows the first "run ",
									// so "x run y" becomes "y". It then extracts both wrapper
									// scripts and runs the remainder through winrun.bat from the
									// scripts directory.
									if (useWinRun[0]) {
										if (execArgs[execArgs.length - 1]
												.indexOf("run ") >= 0) {
											execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1]
													.substring(execArgs[execArgs.length - 1]
															.indexOf("run ") + 4);
										}
										MAEFileUtils
												.loadFileToScriptTempIfNotExists(
														"winrun.bat", logger);
										MAEFileUtils
												.loadFileToScriptTempIfNotExists(
														"winrun.js", logger);
										execArgs = new String[] { "'"
												+ MAEFileUtils
														.getenv("DRARALIN_KNIME_SCRIPTS")
												+ MAEFileUtils.separator
												+ "winrun.bat' "
												+ execArgs[execArgs.length - 1] };
									} else if (useWinNothing[0]) {
										execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1];
										execArgs = new String[] { execArgs[execArgs.length - 1] };
									} else if (useWinSh[0]) {
										// Sh mode writes the converted command into a temporary
										// .sh file, which is tracked for deletion, and runs it
										// with sh.
										File inFile = File
												.createTempFile(
														"ChemExternalTool_in_sh_",
														".sh", tmpDirF);
										allTempFiles.add(inFile);
										FileWriter fw = new FileWriter(inFile);
										fw.write(MAEFileUtils
												.convertFileName(execArgs[execArgs.length - 1]));
										fw.close();
										execArgs[execArgs.length - 1] = "sh \""
												+ inFile.getAbsolutePath()
												+ "\"";
									} else {
										// The default Windows branch, which this node uses because
										// every launch flag is false, converts file names in the
										// command and runs it through run.bat from the scripts
										// directory.
										execArgs[execArgs.length - 1] = MAEFileUtils
												.convertFileName(execArgs[execArgs.length - 1]);
										MAEFileUtils
												.loadFileToScriptTempIfNotExists(
														"run.bat", logger);
										execArgs = new String[] { "'"
												+ MAEFileUtils
														.getenv("DRARALIN_KNIME_SCRIPTS")
												+ MAEFileUtils.separator
												+ "run.bat' "
												+ execArgs[execArgs.length - 1] };
									}
									logger.info("WINDOWS: '"
											+ execArgs[execArgs.length - 1]
											+ "'");
								}

								if (execArgs.length == 1) {
									proc = MAEFileUtils.exec(execArgs[0],
											null, tmpDirF);
								} else {
									proc = Runtime.getRuntime().exec(execArgs,
											null, tmpDirF);
								}


								// Publishing the process lets the view thread and reloadProc read
								// its output. On cancellation the thread just returns, and the
								// main thread does the cleanup after the join.
								procs[0] = proc;
								if (m_isCanceled)
								{
									return;
								}
								try {

									// A failure while reading the job id is stored but does not
									// stop the thread. The wait step is skipped only when no
									// non-empty id was obtained.
									currentJobId = null;
									currentJobId = MAEFileUtils
											.logAndGetJobIDFromStdOutFromProc(
													logger, procs[0], m_exec);
								}
								catch (Exception e) {
									execError[0] = e;
								}

								if ((currentJobId != null)
										&& (currentJobId.length() > 0)) {
									// The wait-for-job process replaces procs[0], so the view
									// follows it, and logAndWaitForProc blocks until it ends, so
									// execThread finishes only when the job has finished.
									String waitForCmdLine = MAEFileUtils
											.getWaitForJobIDCmdLine(logger,
													currentJobId);
									logger.info("cmdLine=" + waitForCmdLine);
									proc = MAEFileUtils.exec(waitForCmdLine,
											null, tmpDirF);
									procs[0] = proc;
									MAEFileUtils.logAndWaitForProc(logger,
											procs[0], m_exec);
								}
								logger.info("Completed time " + (System
										.currentTimeMillis() - startTime)
										/ 1000.0 + " seconds");
							}
							// Same sequence as above for the multi-job command, using slot 1 of
							// procs and the Windows flags.
							if (m_runParaEpik) {
								long startTime = System.currentTimeMillis();
								logger.info(getDateString() + ": Running cmdline[1]='="
										+ cmdlines[1] + "'");
								String execArgs[] = new String[] { cmdlines[1] };
								if ((MAEFileUtils.isWindows)) {

									if (useWinRun[1]) {
										if (execArgs[execArgs.length - 1]
												.indexOf("run ") >= 0) {
											execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1]
													.substring(execArgs[execArgs.length - 1]
															.indexOf("run ") + 4);
										}
										MAEFileUtils
												.loadFileToScriptTempIfNotExists(
														"winrun.bat", logger);
										MAEFileUtils
												.loadFileToScriptTempIfNotExists(
														"winrun.js", logger);
										execArgs = new String[] { "'"
												+ MAEFileUtils
														.getenv("DRARALIN_KNIME_SCRIPTS")
												+ MAEFileUtils.separator
												+ "winrun.bat' "
												+ execArgs[execArgs.length - 1] };
									} else if (useWinNothing[1]) {
										execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1];
										execArgs = new String[] { execArgs[execArgs.length - 1] };
									} else if (useWinSh[1]) {
										File inFile = File
												.createTempFile(
														"ChemExternalTool_in_sh_",
														".sh", tmpDirF);
										allTempFiles.add(inFile);
										FileWriter fw = new FileWriter(inFile);
										fw.write(MAEFileUtils
												.convertFileName(execArgs[execArgs.length - 1]));
										fw.close();
										execArgs[execArgs.length - 1] = "sh \""
												+ inFile.getAbsolutePath()
												+ "\"";
									} else {
										execArgs[execArgs.length - 1] = MAEFileUtils
												.convertFileName(execArgs[execArgs.length - 1]);
										MAEFileUtils
												.loadFileToScriptTempIfNotExists(
														"run.bat", logger);
										execArgs = new String[] { "'"
												+ MAEFileUtils
														.getenv("DRARALIN_KNIME_SCRIPTS")
												+ MAEFileUtils.separator
												+ "run.bat' "
												+ execArgs[execArgs.length - 1] };
									}
									logger.info("WINDOWS: '"
											+ execArgs[execArgs.length - 1]
											+ "'");
								}

								if (execArgs.length == 1) {
									proc = MAEFileUtils.exec(execArgs[0],
											null, tmpDirF);
								} else {
									proc = Runtime.getRuntime().exec(execArgs,
											null, tmpDirF);
								}


								procs[1] = proc;
								if (m_isCanceled)
								{
									return;
								}
								try {

									currentJobId = null;
									currentJobId = MAEFileUtils
											.logAndGetJobIDFromStdOutFromProc(
													logger, procs[1], m_exec);
								}
								catch (Exception e) {
									execError[0] = e;
								}

								if ((currentJobId != null)
										&& (currentJobId.length() > 0)) {
									String waitForCmdLine = MAEFileUtils
											.getWaitForJobIDCmdLine(logger,
													currentJobId);
									logger.info("cmdLine=" + waitForCmdLine);
									proc = MAEFileUtils.exec(waitForCmdLine,
											null, tmpDirF);
									procs[1] = proc;
									MAEFileUtils.logAndWaitForProc(logger,
											procs[1], m_exec);
								}
								logger.info("Completed time " + (System
										.currentTimeMillis() - startTime)
										/ 1000.0 + " seconds");
							}
						}
					}
					// Reached only when neither run returned early. It records the last process
					// started, either the launcher or the wait-for-job process.
					m_procArr[0] = proc;

				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					execError[0] = ie;
				}

			}

		};
		// The view reads the program log "<base>.log" from the temp directory, for example
		// tmp/Epik_in_42.log. A name that already contains a separator is used relative to the
		// working directory.
		String basename = MAEFileUtils.substringUntilLast(m_fn_columnName,
				".");
		if (m_fn_columnName.indexOf(MAEFileUtils.separator) >= 0)
		{
			viewFiles[0] = new File(basename + ".log");
		} else {
			viewFiles[0] = new File(tmpDirStr + MAEFileUtils.separator + basename
					+ ".log");

		}
		for (int k = 0; k < 1; k++) {
			viewText[k] = "";
		}
		for (int k = 0; k < 1; k++) {
			viewFilesIS[k] = null;
			viewFilesIS2[k] = null;
		}
		for (int k = 0; k < 0; k++) {
			addToViewFilesIS[k] = null;
			addToViewFilesIS2[k] = null;
		}

		// The Running status is published before the thread starts, so the view shows it while the
		// process runs.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);
		execThread.start();
		// Cleared stop flag shared with the updater helper through the inherited array.
		m_stopThread[0] = false;

		// The updater waits on execThread and keeps copying the log file and process streams into
		// viewText. thisObj is passed because "this" here is the thread.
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

		// Any throwable from the join is swallowed so the updater thread is still joined below.
		// The view state is final only after both threads have ended.
		try {
			execThread.join();
		} catch (Throwable t) {
		}

		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;
		m_procArr[0] = null;

		// A last refresh of the views after both threads have stopped, so the view shows the
		// complete log.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger,
				viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, viewText, addToViewStream,
				addToViewStreamViewNumber, addToViewFilesIS,
				addToViewFilesIS2, viewTextIsHTML, viewIsStream,
				addToViewIsStream, beforeViewText, afterViewText, viewFiles,
				addToViewFiles, executableHasViewThatReadsFromStream,
				execISout, execISerr, procs);

		// Cancellation closes the readers and view streams, and when "delete.temp" is set removes
		// every temp-directory file starting with the input base name (input, output and log) plus
		// the tracked temp files. It then calls the cancel hook and throws.
		if (m_isCanceled)
		{

			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS,
					addToViewFilesIS2, execISout, execISerr);

			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {

				logger.debug("checking to delete temporary files starting with '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
						+ "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils
						.substringUntilLast(m_fn_columnName, "."), tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}

			beforeCanceledException();

			throw new Exception("Canceled");
		}

		// A failure stored by execThread sets the error status, logs the view text and is rethrown
		// as is.
		if (execError[0] != null) {
			setStatus(Status.ERROR);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
					viewText);
			throw execError[0];
		}

		// The flag tells populateOutputDataTables that the final column specs differ from those
		// the container was created with, since the result column's properties are known only
		// after parsing.
		boolean[] redoDataTableSpec = new boolean[1];
		BufferedDataTable[] outputBT = new BufferedDataTable[1];

		// Ordered list of output column creators. The *Place indices below point into it.
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		DataColumnSpecCreator dcsc = null;
		// Include mode with matching copies every input column with "_input" appended, so "id"
		// becomes "id_input" and "CT" becomes "CT_input", ahead of the result column.
		if (m_includeInputNotReplaceColumnNotMatch) {

			for (int inData0Val = 0; inData0Val < inData0[0].getDataTableSpec()
					.getNumColumns(); inData0Val++) {
				String oldColumnName = inData0[0].getDataTableSpec()
						.getColumnSpec(inData0Val).getName();
				DataColumnSpecCreator tmpDCSP = null;
				dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(
						inData0[0].getDataTableSpec().getColumnSpec(
								inData0Val)));
				tmpDCSP.setName(oldColumnName + "_input");

			}
		}
		// The four blocks below share one shape, and only the one matching the active run and
		// match mode runs. Each checks that the output file exists, then adds a placeholder "CT"
		// column and records its index. Any exception inside the try, including the one thrown for
		// a missing file, reaches the catch, which sets Error, waits for the updater, logs the
		// view text and throws "not found".
		int epikNotMatchPlace = -1;
		HashSet<String> epikNotMatchProps = new HashSet<String>();
		boolean epikNotMatchFinished = false;
		if (m_notMatchInputEpik) {

			try {
				File fTmp = new File(tmpDir + MAEFileUtils.separator
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
						+ "-out.mae");
				if (!fTmp.exists()) {
					m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";
					JobHostManager.checkScriptsVariable(logger);
					if ((m_thread[0] != null) && m_thread[0].isAlive()) {
						m_thread[0].join();
					}
					notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
							viewText);
					throw new Exception("Output file '"
							+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
							+ "-out.mae" + "' not found");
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
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);
				throw new Exception("Output file '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
						+ "-out.mae" + "' not found");
			}

			// Placeholder result column. Its index is kept so the row loop can swap in a creator
			// carrying the collected ct_fields property.
			redoDataTableSpec[0] = true;
			dcsc = new DataColumnSpecCreator("CT",
					DataType.getType(MaestroCell.class));
			DataColumnSpecCreator epikNotMatchSpec = dcsc;

			epikNotMatchPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc);

		}
		// Multi-job variant without matching. It differs from the previous block only in its flag
		// and in the names of its variables.
		int paraNotMatchPlace = -1;
		HashSet<String> paraNotMatchProps = new HashSet<String>();
		boolean paraNotMatchFinished = false;
		if (m_notMatchInputPara) {

			try {
				File fTmp = new File(tmpDir + MAEFileUtils.separator
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
						+ "-out.mae");
				if (!fTmp.exists()) {
					m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";
					JobHostManager.checkScriptsVariable(logger);
					if ((m_thread[0] != null) && m_thread[0].isAlive()) {
						m_thread[0].join();
					}
					notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
							viewText);
					throw new Exception("Output file '"
							+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
							+ "-out.mae" + "' not found");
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
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);
				throw new Exception("Output file '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
						+ "-out.mae" + "' not found");
			}

			redoDataTableSpec[0] = true;
			dcsc = new DataColumnSpecCreator("CT",
					DataType.getType(MaestroCell.class));
			DataColumnSpecCreator paraNotMatchSpec = dcsc;

			paraNotMatchPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc);

		}
		// Single-host variant with matching. The loop later fills this place with one cell per
		// input row.
		int epikMatchPlace = -1;
		HashSet<String> epikMatchProps = new HashSet<String>();
		boolean epikMatchFinished = false;
		if (m_matchInputEpik) {

			try {
				File fTmp = new File(tmpDir + MAEFileUtils.separator
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
						+ "-out.mae");
				if (!fTmp.exists()) {
					m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";
					JobHostManager.checkScriptsVariable(logger);
					if ((m_thread[0] != null) && m_thread[0].isAlive()) {
						m_thread[0].join();
					}
					notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
							viewText);
					throw new Exception("Output file '"
							+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
							+ "-out.mae" + "' not found");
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
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);
				throw new Exception("Output file '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
						+ "-out.mae" + "' not found");
			}

			redoDataTableSpec[0] = true;
			dcsc = new DataColumnSpecCreator("CT",
					DataType.getType(MaestroCell.class));
			DataColumnSpecCreator epikMatchSpec = dcsc;

			epikMatchPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc);

		}
		// Multi-job variant with matching.
		int paraMatchPlace = -1;
		HashSet<String> paraMatchProps = new HashSet<String>();
		boolean paraMatchFinished = false;
		if (m_matchInputPara) {

			try {
				File fTmp = new File(tmpDir + MAEFileUtils.separator
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
						+ "-out.mae");
				if (!fTmp.exists()) {
					m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";
					JobHostManager.checkScriptsVariable(logger);
					if ((m_thread[0] != null) && m_thread[0].isAlive()) {
						m_thread[0].join();
					}
					notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
							viewText);
					throw new Exception("Output file '"
							+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
							+ "-out.mae" + "' not found");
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
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);
				throw new Exception("Output file '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
						+ "-out.mae" + "' not found");
			}

			redoDataTableSpec[0] = true;
			dcsc = new DataColumnSpecCreator("CT",
					DataType.getType(MaestroCell.class));
			DataColumnSpecCreator paraMatchSpec = dcsc;

			paraMatchPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc);

		}
		// Only-include and replace modes put the result among the input columns. In these modes
		// the list holds only the placeholder, which is taken out first. Replace puts it at the
		// selected column's index, and only-include appends it after all input columns. With input
		// [id, CT, mw] and CT selected, replace gives [id, CT(result), mw] at place 1, and
		// only-include gives [id, CT_input, mw, CT] at place 3.
		if (m_onlyIncludeInput || m_replaceColumn) {

			DataColumnSpecCreator dcscTmp = dataColumnSpecCreators[0]
					.remove(0);
			int colPlaceTmp = -1;

			if (m_columnName != null) {
				colPlaceTmp = inData0[0].getDataTableSpec().findColumnIndex(
						m_columnName);
			}
			for (int inData0Val = 0; inData0Val < inData0[0]
					.getDataTableSpec().getNumColumns(); inData0Val++) {
				String oldColumnName = inData0[0].getDataTableSpec()
						.getColumnSpec(inData0Val).getName();
				if ((m_onlyIncludeInput) || (colPlaceTmp != inData0Val)) {
					DataColumnSpecCreator tmpDCSP = null;
					dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(
							inData0[0].getDataTableSpec()
									.getColumnSpec(inData0Val)));
					if (oldColumnName.equals("CT")) {
						tmpDCSP.setName(oldColumnName + "_input");
					}
				} else {
					dataColumnSpecCreators[0].add(dcscTmp);
				}
			}
			if (m_onlyIncludeInput) {
				colPlaceTmp = dataColumnSpecCreators[0].size();
				dataColumnSpecCreators[0].add(dcscTmp);
			}
			// Every place variable gets the same index because only one of them is used in a run.
			epikNotMatchPlace = colPlaceTmp;
			paraNotMatchPlace = colPlaceTmp;
			epikMatchPlace = colPlaceTmp;
			paraMatchPlace = colPlaceTmp;
		}
		// Three independent iterators over the same input table. outRowIterator pairs results with
		// rows in replace or only-include mode, inRowIterator supplies the "_input" copies, and
		// keyRowIterator supplies row keys.
		RowIterator outRowIterator = inData0[0].iterator();
		String currentUid = null, currentRowId = null;
		DataRow currentDataRow = null;
		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

		// Containers are created from the placeholder specs. The finished specs are applied later
		// by populateOutputDataTables.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
				dataColumnSpecCreators, exec);

		int rowID;
		int colID;

		long outputStart = System.currentTimeMillis();
		logger.info("Preparing output");
		RowIterator inRowIterator = inData0[0].iterator();

		// Opens the output file for the not-match single-host mode and tracks the reader so it is
		// closed later. On failure the method waits for the updater, logs the view text and
		// rethrows.
		BufferedReader epikNotMatchReader = null;

		File epikNotMatchFile = null;
		if (m_notMatchInputEpik) {
			try {

				epikNotMatchReader = new BufferedReader(new FileReader(
						epikNotMatchFile = new File(tmpDir
								+ MAEFileUtils.separator
								+ MAEFileUtils.substringUntilLast(
										m_fn_columnName, ".") + "-out.mae")));
				allTempReaders.add(epikNotMatchReader);
			} catch (Exception ex) {
				if ((m_thread[0] != null) && m_thread[0].isAlive()) {
					m_thread[0].join();
				}
				exec.setProgress(1, "Error parsing input");
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);

				throw ex;
			}

		}



		Iterator epikNotMatchCts = null;
		if (m_notMatchInputEpik) {
			// Turns the reader into an iterator that yields one structure's text at a time, which
			// the row loop consumes.
			epikNotMatchCts = MAEFileUtils.parseBufferReaderForCTsIterator(
					exec, epikNotMatchReader, epikNotMatchFile,
					true,
					true, 1, 100000);
		}



		// Same as above for the multi-job not-match mode.
		BufferedReader paraNotMatchReader = null;

		File paraNotMatchFile = null;
		if (m_notMatchInputPara) {
			try {

				paraNotMatchReader = new BufferedReader(new FileReader(
						paraNotMatchFile = new File(tmpDir
								+ MAEFileUtils.separator
								+ MAEFileUtils.substringUntilLast(
										m_fn_columnName, ".") + "-out.mae")));
				allTempReaders.add(paraNotMatchReader);
			} catch (Exception ex) {
				if ((m_thread[0] != null) && m_thread[0].isAlive()) {
					m_thread[0].join();
				}
				exec.setProgress(1, "Error parsing input");
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);

				throw ex;
			}

		}



		Iterator paraNotMatchCts = null;
		if (m_notMatchInputPara) {
			paraNotMatchCts = MAEFileUtils.parseBufferReaderForCTsIterator(
					exec, paraNotMatchReader, paraNotMatchFile,
					true,
					true, 1, 100000);
		}



		// Same as above for the single-host match mode.
		BufferedReader epikMatchReader = null;

		File epikMatchFile = null;
		if (m_matchInputEpik) {
			try {
				epikMatchReader = new BufferedReader(new FileReader(
						epikMatchFile = new File(tmpDir
								+ MAEFileUtils.separator
								+ MAEFileUtils.substringUntilLast(
										m_fn_columnName, ".") + "-out.mae")));
				allTempReaders.add(epikMatchReader);
			} catch (Exception ex) {
				if ((m_thread[0] != null) && m_thread[0].isAlive()) {
					m_thread[0].join();
				}
				exec.setProgress(1, "Error parsing input");
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);

				throw ex;
			}

		}



		Iterator epikMatchCts = null;
		if (m_matchInputEpik) {
			epikMatchCts = MAEFileUtils.parseBufferReaderForCTsIterator(exec,
					epikMatchReader, epikMatchFile,
					true,
					true, 1, 100000);
		}




		// A structure read ahead whose title belongs to a later row. It is used before reading
		// anything new on the next iteration.
		String epikLastCtId = null;
		int epikMatchColumn = inData0[0].getDataTableSpec().findColumnIndex(
				m_columnName);
		// Column type and neighbour-column check for the selected input column, looked up by name.
		DataType epikMatchColumnType = inData0[0].getDataTableSpec()
				.getColumnSpec(m_columnName).getType();
		boolean epikHasNextColumn = ((epikMatchColumn + 1) < inData0[0]
				.getDataTableSpec().getNumColumns());

		// Same reader setup for the multi-job match mode.
		BufferedReader paraMatchReader = null;

		File paraMatchFile = null;
		if (m_matchInputPara) {
			try {
				paraMatchReader = new BufferedReader(new FileReader(
						paraMatchFile = new File(tmpDir
								+ MAEFileUtils.separator
								+ MAEFileUtils.substringUntilLast(
										m_fn_columnName, ".") + "-out.mae")));
				allTempReaders.add(paraMatchReader);
			} catch (Exception ex) {
				if ((m_thread[0] != null) && m_thread[0].isAlive()) {
					m_thread[0].join();
				}
				exec.setProgress(1, "Error parsing input");
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);

				throw ex;
			}

		}



		Iterator paraMatchCts = null;
		if (m_matchInputPara) {
			paraMatchCts = MAEFileUtils.parseBufferReaderForCTsIterator(exec,
					paraMatchReader, paraMatchFile,
					true,
					true, 1, 100000);
		}




		String paraLastCtId = null;
		int paraMatchColumn = inData0[0].getDataTableSpec().findColumnIndex(
				m_columnName);
		DataType paraMatchColumnType = inData0[0].getDataTableSpec()
				.getColumnSpec(m_columnName).getType();
		boolean paraHasNextColumn = ((paraMatchColumn + 1) < inData0[0]
				.getDataTableSpec().getNumColumns());

		// The loop ends as soon as any active source (input rows, result structures, or output
		// rows to pair with) runs out. The iteration that detects this adds no row.
		boolean continueToNextRow = true;

		boolean anyOutput = false;


		rowID = 0;
		colID = 0;

		RowIterator keyRowIterator = null;
		// String forms of all keys used so far, so each output row key is unique.
		HashSet<String> allRowKeys = new HashSet<String>();
		if (inData0.length > 0)
		{
			keyRowIterator = inData0[0].iterator();

		}
		while (continueToNextRow) {
			hasErrorsForLine[0] = false;
			{
				{

					// Next input row, or null once the input is exhausted.
					DataRow keyDataRow = (keyRowIterator != null)
							&& (keyRowIterator.hasNext()) ? keyRowIterator
							.next() : null;

					// Matching rows reuse the input row's key and fall back to "Row<rowID>" when
					// the input has run out, while non-matching rows always use "Row<rowID>". On a
					// clash rowID is bumped, so "Row0" already taken gives "Row1".
					RowKey rk = null;
					if (m_matchInput) {
						rk = (keyDataRow != null) ? keyDataRow.getKey()
								: new RowKey("Row" + rowID);
					} else {
						rk = new RowKey("Row" + rowID);
					}
					while (allRowKeys.contains(rk.toString())) {
						rowID++;
						if (m_matchInput) {
							rk = (keyDataRow != null) ? keyDataRow.getKey()
									: new RowKey("Row" + rowID);
						} else {
							rk = new RowKey("Row" + rowID);
						}
					}
					allRowKeys.add(rk.toString());
					// Cells of the row being built, in final column order.
					Vector allDataCells = new Vector();

					// Include mode with matching copies the next input row's cells first. Running
					// out of input ends the loop.
					if (m_includeInputNotReplaceColumnNotMatch) {
						if (inRowIterator.hasNext()) {
							DataRow dr = inRowIterator.next();
							for (int cellNumber = 0; cellNumber < dr
									.getNumCells(); cellNumber++) {
								allDataCells.add(dr.getCell(cellNumber));
							}
						} else {
								continueToNextRow = false;
						}
					}

					// Without matching, each result structure becomes its own row and its property
					// names are collected. When the structures run out, the collected names are
					// written once into the spec at epikNotMatchPlace.
					if (m_notMatchInputEpik) {
						if (epikNotMatchCts.hasNext()) {
							Object cellStr = epikNotMatchCts.next();



							MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(
									cellStr.toString(), epikNotMatchProps, m_exec,
									logger, tmpDirF, allTempFiles);
							allDataCells
									.add(MAEFileUtils
											.createMaestroInstance(cellStr
													.toString(), null
											, logger));

						} else {
							continueToNextRow = false;
							if (!epikNotMatchFinished) {
								MAEFileUtils.finishPopulatingAllPropertiesMaestro(
										epikNotMatchProps, redoDataTableSpec,
										0, dataColumnSpecCreators,
										epikNotMatchPlace);
								epikNotMatchFinished = true;
							}
						}
					}

					// Multi-job variant of the block above.
					if (m_notMatchInputPara) {
						if (paraNotMatchCts.hasNext()) {
							Object cellStr = paraNotMatchCts.next();



							MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(
									cellStr.toString(), paraNotMatchProps, m_exec,
									logger, tmpDirF, allTempFiles);
							allDataCells
									.add(MAEFileUtils
											.createMaestroInstance(cellStr
													.toString(), null
											, logger));

						} else {
							continueToNextRow = false;
							if (!paraNotMatchFinished) {
								MAEFileUtils.finishPopulatingAllPropertiesMaestro(
										paraNotMatchProps, redoDataTableSpec, 0,
										dataColumnSpecCreators, paraNotMatchPlace);
								paraNotMatchFinished = true;
							}
						}
					}

					// With matching, the loop ends only when no structure is left to read and none
					// is being held over.
					if (m_matchInputEpik) {
						if ((!epikMatchCts.hasNext()) && (epikLastCtId == null)) {
							continueToNextRow = false;
						} else {
							String cellStr = "";
							String cellStrORIG = "";



							DataCell matchCell = null;
							if (keyDataRow != null) {
								matchCell = keyDataRow.getCell(epikMatchColumn);
							}
							String matchInputTitle = "";
							String matchTitle = "";
							if (epikMatchColumnType
									.isCompatible(SmilesValue.class)) {
								if (epikHasNextColumn) {
									try {
										matchInputTitle = keyDataRow.getCell(
												epikMatchColumn + 1)
												.toString();
									} catch (Exception ex) {
										matchInputTitle = "mol_"
												+ (rowID + 1);
									}
								} else {
									matchInputTitle = "mol_"
											+ (rowID + 1);
								}
							} else {
								matchInputTitle = MAEFileUtils
										.getKeyString(matchCell);
							}

							String title = "";
							String inputTitle = "";
							// A held-over structure is processed before a new one. Its title is
							// looked up in the key map, and a mapped title replaces it, or clears
							// it when the mapped title is blank. cellStrORIG keeps the unmodified
							// text so a structure that does not fit this row can be held for the
							// next one.
							if (epikLastCtId != null) {
								cellStr = epikLastCtId;
								cellStrORIG = epikLastCtId;
								title = MAEFileUtils.getKeyStringWithType(
										DataType.getType(MaestroCell.class),
										cellStr);
								inputTitle = title;
								String prevTit = null;
								if ((prevTit = epikKeyToTitle.get(title)) != null) {
									if (prevTit.trim().length() == 0) {
										cellStr = MAEFileUtils
												.setKeyStringToNothingWithType(
														DataType.getType(MaestroCell.class),
														cellStr);
									} else {
										cellStr = MAEFileUtils
												.setKeyStringWithType(
														DataType.getType(MaestroCell.class),
														cellStr, prevTit);
									}
								}
								epikLastCtId = null;
							} else {
								cellStrORIG = cellStr = (String) epikMatchCts
										.next();
								title = MAEFileUtils.getKeyStringWithType(
										DataType.getType(MaestroCell.class),
										cellStr);
								inputTitle = title;
								String prevTit = null;
								if ((prevTit = epikKeyToTitle.get(title)) != null) {
									if (prevTit.trim().length() == 0) {
										cellStr = MAEFileUtils
												.setKeyStringToNothingWithType(
														DataType.getType(MaestroCell.class),
														cellStr);
									} else {
										cellStr = MAEFileUtils
												.setKeyStringWithType(
														DataType.getType(MaestroCell.class),
														cellStr, prevTit);
									}
								}
							}

							// A structure belongs to this row when its title, with the delimiter
							// stripped, equals the row key. Following structures with the same
							// title are appended into one cell, and the first with another title
							// is held over. For row "Row3" with outputs titled Row3, Row3, Row4,
							// the cell gets both Row3 structures and Row4 waits for the next row.
							if ((rk != null)
									&& (MAEFileUtils
											.stripTitleDelimiter(inputTitle))
											.equals(rk.toString())) {
								boolean titleIsSame = (title != null);

								// append following structures that belong to the same input row
								while (titleIsSame && epikMatchCts.hasNext()) {
									String nextCellStr = ((String) epikMatchCts
											.next());
									String nextCellStrORIG = nextCellStr;
									String prevTit = null;
									String nextTitle = MAEFileUtils
											.getKeyStringWithType(
													DataType.getType(MaestroCell.class),
													nextCellStr);
									if ((prevTit = epikKeyToTitle
											.get(nextTitle)) != null) {
										if (prevTit.trim().length() == 0) {
											nextCellStr = MAEFileUtils
													.setKeyStringToNothingWithType(
															DataType.getType(MaestroCell.class),
															nextCellStr);
										} else {
											nextCellStr = MAEFileUtils
													.setKeyStringWithType(
															DataType.getType(MaestroCell.class),
															nextCellStr,
															prevTit);
										}
									}
									if (nextTitle != null) {
										if (rk.toString()
												.equals(MAEFileUtils
														.stripTitleDelimiter(nextTitle)))
										{
											cellStr = cellStr + nextCellStr;
											epikLastCtId = null;
										}
										else {
											epikLastCtId = nextCellStrORIG;
											titleIsSame = false;
										}
									} else {
										// A structure without a title ends the group and is not
										// kept for a later row.
										epikLastCtId = null;
										titleIsSame = false;
									}
								}


								// Collects the property names in this cell for the ct_fields
								// property of the final result column.
								MAEFileUtils.addAllPropertiesInAllToHashSet(
										NodeUtils.TypeEnum.MAESTRO, cellStr
												.toString(), epikMatchProps,
										m_exec, logger, tmpDirF,
										allTempFiles);
								allDataCells.add(MAEFileUtils
										.createMaestroInstance(
												cellStr.toString(), null
												, logger));
							} else {
								// A structure for a different row is held over, and this input row
								// gets a missing cell, so inputs without results still appear.
								epikLastCtId = cellStrORIG;
								allDataCells.add(DataType.getMissingCell());
							}
						}

						// When the loop is ending, the final result spec is built with ct_fields
						// set to the tab-joined property names followed by "# atoms" and "#
						// bonds", for example "a\tb\t# atoms\t# bonds" (order follows the
						// HashSet). It replaces the placeholder at epikMatchPlace.
						if ((!continueToNextRow) && (epikMatchPlace >= 0))
						{
							Iterator<String> it = epikMatchProps.iterator();
							String ctFieldsString = "";
							while (it.hasNext()) {
								ctFieldsString += it.next() + "\t";
							}
							
							ctFieldsString += "# atoms\t";
							
							ctFieldsString += "# bonds";
							

							Hashtable<String, String> epikMatchTableProps = new Hashtable<String, String>();
							epikMatchTableProps.put("ct_fields", ctFieldsString);
							dcsc = new DataColumnSpecCreator(m_outColName,
									DataType.getType(MaestroCell.class));
							dcsc.setProperties(new DataColumnProperties(
									epikMatchTableProps));
							DataColumnSpecCreator epikMatchFinalSpec = dcsc;

							dataColumnSpecCreators[0].remove(epikMatchPlace);
							dataColumnSpecCreators[0].insertElementAt(dcsc,
									epikMatchPlace);
							redoDataTableSpec[0] = true;
						}
					}

					// Multi-job matching. It mirrors the block above, using paraMatchCts,
					// paraLastCtId and paraKeyToTitle.
					if (m_matchInputPara) {
						if ((!paraMatchCts.hasNext()) && (paraLastCtId == null)) {
							continueToNextRow = false;
						} else {
							String cellStr = "";
							String cellStrORIG = "";



							DataCell matchCell = null;
							if (keyDataRow != null) {
								matchCell = keyDataRow.getCell(paraMatchColumn);
							}
							String matchInputTitle = "";
							String matchTitle = "";
							if (paraMatchColumnType
									.isCompatible(SmilesValue.class)) {
								if (paraHasNextColumn) {
									try {
										matchInputTitle = keyDataRow.getCell(
												paraMatchColumn + 1)
												.toString();
									} catch (Exception ex) {
										matchInputTitle = "mol_"
												+ (rowID + 1);
									}
								} else {
									matchInputTitle = "mol_"
											+ (rowID + 1);
								}
							} else {
								matchInputTitle = MAEFileUtils
										.getKeyString(matchCell);
							}

							String title = "";
							String inputTitle = "";
							if (paraLastCtId != null) {
								cellStr = paraLastCtId;
								cellStrORIG = paraLastCtId;
								title = MAEFileUtils.getKeyStringWithType(
										DataType.getType(MaestroCell.class),
										cellStr);
								inputTitle = title;
								String prevTit = null;
								if ((prevTit = paraKeyToTitle.get(title)) != null) {
									if (prevTit.trim().length() == 0) {
										cellStr = MAEFileUtils
												.setKeyStringToNothingWithType(
														DataType.getType(MaestroCell.class),
														cellStr);
									} else {
										cellStr = MAEFileUtils
												.setKeyStringWithType(
														DataType.getType(MaestroCell.class),
														cellStr, prevTit);
									}
								}
								paraLastCtId = null;
							} else {
								cellStrORIG = cellStr = (String) paraMatchCts
										.next();
								title = MAEFileUtils.getKeyStringWithType(
										DataType.getType(MaestroCell.class),
										cellStr);
								inputTitle = title;
								String prevTit = null;
								if ((prevTit = paraKeyToTitle.get(title)) != null) {
									if (prevTit.trim().length() == 0) {
										cellStr = MAEFileUtils
												.setKeyStringToNothingWithType(
														DataType.getType(MaestroCell.class),
														cellStr);
									} else {
										cellStr = MAEFileUtils
												.setKeyStringWithType(
														DataType.getType(MaestroCell.class),
														cellStr, prevTit);
									}
								}
							}

							if ((rk != null)
									&& (MAEFileUtils
											.stripTitleDelimiter(inputTitle))
											.equals(rk.toString())) {
								boolean titleIsSame = (title != null);

								// append following structures that belong to the same input row
								while (titleIsSame && paraMatchCts.hasNext()) {
									String nextCellStr = ((String) paraMatchCts
											.next());
									String nextCellStrORIG = nextCellStr;
									String prevTit = null;
									String nextTitle = MAEFileUtils
											.getKeyStringWithType(
													DataType.getType(MaestroCell.class),
													nextCellStr);
									if ((prevTit = paraKeyToTitle
											.get(nextTitle)) != null) {
										if (prevTit.trim().length() == 0) {
											nextCellStr = MAEFileUtils
													.setKeyStringToNothingWithType(
															DataType.getType(MaestroCell.class),
															nextCellStr);
										} else {
											nextCellStr = MAEFileUtils
													.setKeyStringWithType(
															DataType.getType(MaestroCell.class),
															nextCellStr,
															prevTit);
										}
									}
									if (nextTitle != null) {
										if (rk.toString()
												.equals(MAEFileUtils
														.stripTitleDelimiter(nextTitle)))
										{
											cellStr = cellStr + nextCellStr;
											paraLastCtId = null;
										}
										else {
											paraLastCtId = nextCellStrORIG;
											titleIsSame = false;
										}
									} else {
										paraLastCtId = null;
										titleIsSame = false;
									}
								}


								MAEFileUtils.addAllPropertiesInAllToHashSet(
										NodeUtils.TypeEnum.MAESTRO, cellStr
												.toString(), paraMatchProps,
										m_exec, logger, tmpDirF,
										allTempFiles);
								allDataCells.add(MAEFileUtils
										.createMaestroInstance(
												cellStr.toString(), null
												, logger));
							} else {
								paraLastCtId = cellStrORIG;
								allDataCells.add(DataType.getMissingCell());
							}
						}

						// Final ct_fields spec for the multi-job matching column, built the same
						// way as above.
						if ((!continueToNextRow) && (paraMatchPlace >= 0))
						{
							Iterator<String> it = paraMatchProps.iterator();
							String ctFieldsString = "";
							while (it.hasNext()) {
								ctFieldsString += it.next() + "\t";
							}
							
							ctFieldsString += "# atoms\t";
							
							ctFieldsString += "# bonds";
							

							Hashtable<String, String> paraMatchTableProps = new Hashtable<String, String>();
							paraMatchTableProps.put("ct_fields", ctFieldsString);
							dcsc = new DataColumnSpecCreator(m_outColName,
									DataType.getType(MaestroCell.class));
							dcsc.setProperties(new DataColumnProperties(
									paraMatchTableProps));
							DataColumnSpecCreator paraMatchFinalSpec = dcsc;

							dataColumnSpecCreators[0].remove(paraMatchPlace);
							dataColumnSpecCreators[0].insertElementAt(dcsc,
									paraMatchPlace);
							redoDataTableSpec[0] = true;
						}
					}


					// Title map of the run that actually executed. It is used to restore titles
					// inside the result cells.
					HashMap<String, String> keyToTitleTMP = null;
					if (useEpikKeyToTitle) {
						keyToTitleTMP = epikKeyToTitle;

					} else {
						keyToTitleTMP = paraKeyToTitle;

					}
					// In replace or only-include mode the first collected cell is the result, and
					// the row is rebuilt from an input row. A new input row is taken unless the
					// result has no missing value, matching is off and its title equals the
					// current row id, so without matching results titled Row0, Row0, Row1 pair
					// with input rows Row0, Row0, Row1. Running out of input rows ends the loop.
					if ((m_onlyIncludeInput || m_replaceColumn)
							&& !(allDataCells.isEmpty()))
					{
						DataCell dataCell = (DataCell) allDataCells.remove(0);
						if (dataCell.isMissing()
								|| m_matchInput
								|| (currentRowId == null)
								|| (!(currentRowId.equals(MAEFileUtils
										.stripTitleDelimiter(MAEFileUtils
												.getKeyString(dataCell)))))) {
							if (outRowIterator.hasNext()) {
								currentDataRow = outRowIterator.next();
								currentUid = keyToTitleTMP
										.get(currentDataRow.getKey().toString());
								currentRowId = currentDataRow.getKey()
										.toString();
							} else {
								currentDataRow = null;
								continueToNextRow = false;
							}
						}
						if (currentDataRow != null) {
							int colPlaceTmp = -1;
							if (m_columnName != null) {
								colPlaceTmp = inData0[0].getDataTableSpec()
										.findColumnIndex(m_columnName);
							}
							// The selected column gets the result cell with titles restored, or in
							// only-include mode every input cell is kept and the result is added
							// after them.
							for (int inData0Val = 0; inData0Val < inData0[0]
									.getDataTableSpec().getNumColumns(); inData0Val++) {
								if (m_onlyIncludeInput
										|| (colPlaceTmp != inData0Val)) {
									allDataCells.add(currentDataRow
											.getCell(inData0Val));
								} else {
									allDataCells
											.add(MAEFileUtils
													.convertAllTitlesOfMoleculesInCell(
															dataCell, m_exec,
															keyToTitleTMP,
															logger));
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
					} else if (!allDataCells.isEmpty() && m_notMatchInput) {
						DataCell dataCell = (DataCell) allDataCells.remove(0);
						allDataCells.add(MAEFileUtils
								.convertAllTitlesOfMoleculesInCell(dataCell,
										m_exec, keyToTitleTMP, logger));
					}

					// Cancellation is checked once per row. It publishes the Canceled state,
					// closes the readers, calls the hook and throws. Temporary files are not
					// deleted on this path.
					boolean isCan = false;
					try {
						exec.checkCanceled();
					}

					catch (CanceledExecutionException cee) {
						isCan = true;
					}
					if (isCan)
					{
						m_isRunning = false;
						m_status = "Canceled";
						m_isCanceled = true;
						notifyViews(this);
						MAEFileUtils.clearReaders(allTempReaders);
						beforeCanceledException();
						throw new Exception("Canceled");
					}

					// A row is stored only while the loop is still continuing, so cells gathered
					// in the iteration that found a source empty are discarded. rowID advances
					// only for stored rows.
					if (continueToNextRow) {
						anyOutput = true;
						DataCell dc[] = new DataCell[allDataCells.size()];
						int q = 0;
						Enumeration<DataCell> en = allDataCells.elements();
						while (en.hasMoreElements()) {

							dc[q] = en.nextElement();

							q++;
						}
						DataRow row = new DefaultRow(rk, dc);

						bdc[0].addRowToTable(row);

						rowID++;

						if (hasErrorsForLine[0]) {
							hasErrors[0] = true;
						}
						if (hasAllErrors[0] && (!hasErrorsForLine[0])) {
							hasAllErrors[0] = false;
						}
					}
				}

			}
		}

		// If no row was stored, this is reported as an error, after the updater thread has ended
		// and the readers are closed.
		if (!anyOutput) {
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
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
					viewText);
			MAEFileUtils.clearReaders(allTempReaders);
			throw new Exception("Output files not found.");
		}
		logger.info("Finished preparing output: time "
				+ (System.currentTimeMillis() - outputStart) / 1000.0
				+ " seconds");

		// Closes the container and applies the finished specs when redoDataTableSpec is set.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec,
				allColumnSpecs, dataColumnSpecCreators, exec);

		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS,
				addToViewFilesIS2, execISout, execISerr);
		// Same temp-file deletion as on the cancel path, controlled by the "delete.temp"
		// preference.
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {

			logger.debug("checking to delete temporary files starting with '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
					+ "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils
					.substringUntilLast(m_fn_columnName, "."), tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
		// Clears the context reference and records the finish time after views have seen the
		// Finished state.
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
	 * Keeps the view text and status across resets; the next execute clears the view text itself.
	 */
	protected void reset() {
	}

	/**
	 * Predicts the output spec without running anything. It applies the same output-mode
	 * normalization as execute, checks the parameter files, selects the input column, and lays out
	 * the same column order. Every problem is collected and reported in one
	 * InvalidSettingsException.
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		Vector<String> invalidSettingsStrings = new Vector<String>();
		if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
			if (!m_includeInput) {
				m_outputJustOutput = true;
			} else {
				if (m_replaceColumn) {
					m_outputUpdate = true;
				} else {
					m_outputInclude = true;
				}
			}
		}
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
		// A non-blank parameter path must name an existing regular file. A blank path skips the
		// check.
		if ((m_pkaParamterFile != null)
				&& (m_pkaParamterFile.trim().length() > 0)
				&& (!new File(m_pkaParamterFile).exists() || !new File(
						m_pkaParamterFile).isFile())) {
			invalidSettingsStrings.add("pKa parameter file '"
					+ m_pkaParamterFile + "' not set properly");
		}
		if ((m_tautomerParamterFile != null)
				&& (m_tautomerParamterFile.trim().length() > 0)
				&& (!new File(m_tautomerParamterFile).exists() || !new File(
						m_tautomerParamterFile).isFile())) {
			invalidSettingsStrings.add("Tautomer parameter file '"
					+ m_tautomerParamterFile + "' not set properly");
		}

		m_notMatchInput = !m_matchInput;

		// The job count and run flags are derived exactly as in execute, so the predicted layout
		// matches the one actually produced.
		final int numJobs = MyHostChooserPanel
				.getNumberOfJobsFromHostString(m_hostname);
		if (m_njobs.trim().length() <= 0) {
			m_njobs = "" + numJobs;
		}

		final boolean m_runParaEpik = numJobs > 1;
		final boolean m_runEpik = !m_runParaEpik;

		String solventStr = "";
		if (m_solvent.equals("H2O")) {
			solventStr = "water";
		} else if (m_solvent.equals("DMSO")) {
			solventStr = "DMSO";
		}
		final String m_solventStr = solventStr;

		final boolean m_includepKaParamterFile = m_pkaParamterFile.trim().length() > 0;
		final boolean m_includeTautomerParamterFile = m_tautomerParamterFile
				.trim().length() > 0;

		String jh = "";
		if (m_runEpik) {
			if (m_hostname.indexOf(":") > 0) {
				jh = m_hostname.substring(0,
						m_hostname.indexOf(":"));
			}
		}
		final String m_just_hostname = jh;

		final boolean m_matchInputEpik = m_matchInput && m_runEpik;
		final boolean m_matchInputPara = m_matchInput && m_runParaEpik;
		final boolean m_notMatchInputEpik = !m_matchInput && m_runEpik;
		final boolean m_notMatchInputPara = !m_matchInput && m_runParaEpik;

		final boolean m_includeInputNotReplaceColumn = m_includeInput
				&& !m_replaceColumn;
		final boolean m_includeInputNotReplaceColumnNotMatch = m_includeInput
				&& !m_replaceColumn && m_matchInput;
		final boolean m_onlyIncludeInput = m_includeInput && !m_replaceColumn
				&& !m_matchInput;

		final String m_outColName = "CT";

		// Normalizes the host string through MAEFileUtils before it is used.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

		// A saved column name that is missing from the input spec is cleared. Then the first
		// Maestro-compatible column is selected when no name is set.
		if ((inSpecs != null) && (inSpecs[0] != null)
				&& (m_columnName != null)
				&& (inSpecs[0].getColumnSpec(m_columnName) == null)) {
			m_columnName = null;
		}
		// pick the first Maestro column when none is selected
		if ((m_columnName == null) || (m_columnName.trim().length() == 0)) {
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				if (dt.isCompatible(MaestroValue.class)) {
					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}
		}
		// The node needs a selected column compatible with MaestroValue. Otherwise the message is
		// added to the collected errors.
		if ((m_columnName == null) || (m_columnName.trim().length() == 0)
				|| (inSpecs == null) || (inSpecs[0] == null)
				|| (inSpecs[0].getColumnSpec(m_columnName) == null)
				|| !inSpecs[0].getColumnSpec(m_columnName).getType()
						.isCompatible(MaestroValue.class)) {
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
		}

		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		DataColumnSpecCreator dcsc = null;
		if (inSpecs.length == 0) {
			if (m_notMatchInputEpik) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT",
						DataType.getType(MaestroCell.class)));
			}
			if (m_notMatchInputPara) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT",
						DataType.getType(MaestroCell.class)));
			}
			if (m_matchInputEpik) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT",
						DataType.getType(MaestroCell.class)));
			}
			if (m_matchInputPara) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT",
						DataType.getType(MaestroCell.class)));
			}
			if (m_onlyIncludeInput || m_replaceColumn) {
				DataColumnSpecCreator dcscTmp = dataColumnSpecCreators[0]
						.remove(0);
				int colPlaceTmp = -1;
				if (m_columnName != null) {
					colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
				}
				for (int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++) {
					String oldColumnName = inSpecs[0].getColumnSpec(inDataVal)
							.getName();
					if ((m_onlyIncludeInput) || (colPlaceTmp != inDataVal)) {
						DataColumnSpecCreator tmpDCSP = null;
						dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(
								inSpecs[0].getColumnSpec(inDataVal)));
						if (oldColumnName.equals("CT")) {
							tmpDCSP.setName(oldColumnName + "_input");
						}
					} else {
						dataColumnSpecCreators[0].add(dcscTmp);
					}
				}
				if (m_onlyIncludeInput) {
					dataColumnSpecCreators[0].add(dcscTmp);
				}
			}
		} else {
			// Same layout as execute. Here each result column also copies the input column's
			// ct_fields property, when present, because the real list of properties is known only
			// after parsing.
			if (m_includeInputNotReplaceColumnNotMatch) {
				for (int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++) {
					String oldColumnName = inSpecs[0].getColumnSpec(inDataVal)
							.getName();
					DataColumnSpecCreator tmpDCSP = null;
					dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(
							inSpecs[0].getColumnSpec(inDataVal)));
					tmpDCSP.setName(oldColumnName + "_input");
				}
			}
			if (m_notMatchInputEpik) {
				int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(
						"CT", DataType.getType(MaestroCell.class)));
				Hashtable<String, String> props = new Hashtable<String, String>();
				String oldProps = "";
				if (oldColIdx >= 0) {
					oldProps = inSpecs[0].getColumnSpec(oldColIdx)
							.getProperties().getProperty("ct_fields");
				}
				if (oldProps != null) {
					props.put("ct_fields", oldProps);
				}
				DataColumnProperties dcp = new DataColumnProperties(props);
				dcsc.setProperties(dcp);
			}
			if (m_notMatchInputPara) {
				int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(
						"CT", DataType.getType(MaestroCell.class)));
				Hashtable<String, String> props = new Hashtable<String, String>();
				String oldProps = "";
				if (oldColIdx >= 0) {
					oldProps = inSpecs[0].getColumnSpec(oldColIdx)
							.getProperties().getProperty("ct_fields");
				}
				if (oldProps != null) {
					props.put("ct_fields", oldProps);
				}
				DataColumnProperties dcp = new DataColumnProperties(props);
				dcsc.setProperties(dcp);
			}
			if (m_matchInputEpik) {
				int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(
						"CT", DataType.getType(MaestroCell.class)));
				Hashtable<String, String> props = new Hashtable<String, String>();
				String oldProps = "";
				if (oldColIdx >= 0) {
					oldProps = inSpecs[0].getColumnSpec(oldColIdx)
							.getProperties().getProperty("ct_fields");
				}
				if (oldProps != null) {
					props.put("ct_fields", oldProps);
				}
				DataColumnProperties dcp = new DataColumnProperties(props);
				dcsc.setProperties(dcp);
			}
			if (m_matchInputPara) {
				int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(
						"CT", DataType.getType(MaestroCell.class)));
				Hashtable<String, String> props = new Hashtable<String, String>();
				String oldProps = "";
				if (oldColIdx >= 0) {
					oldProps = inSpecs[0].getColumnSpec(oldColIdx)
							.getProperties().getProperty("ct_fields");
				}
				if (oldProps != null) {
					props.put("ct_fields", oldProps);
				}
				DataColumnProperties dcp = new DataColumnProperties(props);
				dcsc.setProperties(dcp);
			}
			// Same reordering as in execute: the result replaces the selected column, or is
			// appended after all input columns in only-include mode. Input columns named "CT"
			// become "CT_input".
			if (m_onlyIncludeInput || m_replaceColumn) {
				DataColumnSpecCreator dcscTmp = dataColumnSpecCreators[0]
						.remove(0);
				int colPlaceTmp = -1;
				if (m_columnName != null) {
					colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
				}
				for (int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++) {
					String oldColumnName = inSpecs[0].getColumnSpec(inDataVal)
							.getName();
					if ((m_onlyIncludeInput) || (colPlaceTmp != inDataVal)) {
						DataColumnSpecCreator tmpDCSP = null;
						dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(
								inSpecs[0].getColumnSpec(inDataVal)));
						if (oldColumnName.equals("CT")) {
							tmpDCSP.setName(oldColumnName + "_input");
						}
					} else {
						dataColumnSpecCreators[0].add(dcscTmp);
					}
				}
				if (m_onlyIncludeInput) {
					dataColumnSpecCreators[0].add(dcscTmp);
				}
			}
		}
		// Messages are joined with " and ", so two problems give "first and second".
		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			Enumeration<String> en = invalidSettingsStrings.elements();
			while (en.hasMoreElements()) {
				String iS = en.nextElement();
				if (en.hasMoreElements()) {
					invString += iS + " and ";
				} else {
					invString += iS;
				}
			}
			throw new InvalidSettingsException(invString);
		}
		// A spec is built only when at least one column creator exists. Otherwise dts[0] stays
		// null.
		DataTableSpec[] dts = new DataTableSpec[1];
		for (int i = 0; i < 1; i++) {
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i]
						.size()];
				int j = 0;
				Enumeration<DataColumnSpecCreator> en = dataColumnSpecCreators[i]
						.elements();
				while (en.hasMoreElements()) {
					dcsc = en.nextElement();
					allDataColumnSpecsForTable[j] = dcsc.createSpec();
					j++;
				}
				dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
			}
		}
		return dts;
	}

	/**
	 * Writes every option, the host string and the plug-in bundle version. The view text and
	 * status are not written here; saveInternals stores them.
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addBoolean(CFG_ANALYSIS_QUERY, m_analysisQuery);
		settings.addBoolean(CFG_ANALYSIS_PREDICT, m_analysisPredict);
		settings.addBoolean(CFG_ANALYSIS_SEQUENTIAL, m_analysisSequential);
		settings.addString(CFG_SOLVENT, m_solvent);
		settings.addString(CFG_PH, m_ph);
		settings.addString(CFG_PHT, m_pht);
		settings.addBoolean(CFG_INCLUDE_IONIZATION, m_includeIonization);
		settings.addString(CFG_PKA_PARAMETER_FILE, m_pkaParamterFile);
		settings.addBoolean(CFG_GENERATE_TAUTOMERS, m_generateTautomers);
		settings.addBoolean(CFG_INCLUDE_TAUTOMER, m_includeTautomer);
		settings.addString(CFG_TAUTOMER_PARAMETER_FILE, m_tautomerParamterFile);
		settings.addBoolean(CFG_METAL_BINDING_STATES, m_metalBindingStates);
		settings.addString(CFG_MAX_NUM_OUTPUT_STRUCTS, m_maxNumOutputStructs);
		settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
		settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
		settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
		settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
		settings.addBoolean(CFG_REPLACE_COLUMN, m_replaceColumn);
		settings.addBoolean(CFG_MATCH_INPUT, m_matchInput);
		settings.addBoolean(CFG_NOT_MATCH_INPUT, m_notMatchInput);
		settings.addString("hostname", m_hostname);
		settings.addString(CFG_NJOBS, m_njobs);
		settings.addBoolean(CFG_NJOBS_HAS_BEEN_SET, m_njobsHasBeenSet);
		// The stored bundle version lets loading and validation log when a node was saved by a
		// different plug-in version.
		settings.addString("draralin_plugin_version",
				DraralinUIPlugin.getDefault().getBundle()
						.getHeaders().get("Bundle-Version"));
	}

	/**
	 * Keys read inside try blocks are optional: a missing one keeps the current value. Keys read
	 * directly are required, and a missing one throws InvalidSettingsException.
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		String loadedVersionString = "";
		try {
			loadedVersionString = settings
					.getString("draralin_plugin_version");
		} catch (Exception e) {
		}
		try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if ((loadedVersionString != null)
					&& (loadedVersionString.toString().trim().length() != 0)) {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='"
							+ loadedVersionString + "' current version='"
							+ currentVersionString + "'");
				}
			} else {
				logger.info("Loading node created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			}
		} catch (Exception e) {
		}
		try {
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception e) {
		}
		try {
			m_analysisQuery = settings.getBoolean(CFG_ANALYSIS_QUERY);
		} catch (InvalidSettingsException e) {
		}
		try {
			m_analysisPredict = settings.getBoolean(CFG_ANALYSIS_PREDICT);
		} catch (InvalidSettingsException e) {
		}
		try {
			m_analysisSequential = settings.getBoolean(CFG_ANALYSIS_SEQUENTIAL);
		} catch (InvalidSettingsException e) {
		}
		m_solvent = settings.getString(CFG_SOLVENT);
		m_ph = settings.getString(CFG_PH);
		m_pht = settings.getString(CFG_PHT);
		m_includeIonization = settings.getBoolean(CFG_INCLUDE_IONIZATION);
		// A parameter path that does not exist as a file but parses as a file: URL is replaced by
		// the URL's path, so "file:/data/p.txt" becomes "/data/p.txt". Strings that are not URLs
		// stay unchanged.
		m_pkaParamterFile = settings.getString(CFG_PKA_PARAMETER_FILE);
		// convert a file URL setting to a plain path
		if (!new File(m_pkaParamterFile).exists()) {
			try {
				if (new URL(m_pkaParamterFile).getProtocol().equals("file")) {
					String prevVal = m_pkaParamterFile;
					m_pkaParamterFile = new URL(m_pkaParamterFile).getFile()
							.toString();
					logger.info("converting '" + prevVal + " to "
							+ m_pkaParamterFile);
				}
			} catch (MalformedURLException e) {
			}
		}
		m_generateTautomers = settings.getBoolean(CFG_GENERATE_TAUTOMERS);
		m_includeTautomer = settings.getBoolean(CFG_INCLUDE_TAUTOMER);
		m_tautomerParamterFile = settings.getString(CFG_TAUTOMER_PARAMETER_FILE);
		if (!new File(m_tautomerParamterFile).exists()) {
			try {
				if (new URL(m_tautomerParamterFile).getProtocol().equals("file")) {
					String prevVal = m_tautomerParamterFile;
					m_tautomerParamterFile = new URL(m_tautomerParamterFile)
							.getFile().toString();
					logger.info("converting '" + prevVal + " to "
							+ m_tautomerParamterFile);
				}
			} catch (MalformedURLException e) {
			}
		}
		try {
			m_metalBindingStates = settings.getBoolean(CFG_METAL_BINDING_STATES);
		} catch (InvalidSettingsException e) {
		}
		m_maxNumOutputStructs = settings.getString(CFG_MAX_NUM_OUTPUT_STRUCTS);
		try {
			m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
		} catch (InvalidSettingsException e) {
		}
		try {
			m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
		} catch (InvalidSettingsException e) {
		}
		try {
			m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
		} catch (InvalidSettingsException e) {
		}
		m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
		try {
			m_replaceColumn = settings.getBoolean(CFG_REPLACE_COLUMN);
		} catch (InvalidSettingsException e) {
		}
		m_matchInput = settings.getBoolean(CFG_MATCH_INPUT);
		// A host string the helper rejects is only logged as a warning, and the loaded value is
		// kept.
		m_hostname = settings.getString("hostname");
		try {
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		} catch (Exception hex) {
			logger.warn(hex.getMessage());
		}
		m_njobs = settings.getString(CFG_NJOBS);
		m_njobsHasBeenSet = settings.getBoolean(CFG_NJOBS_HAS_BEEN_SET);
		// Reads the view and status keys if present. saveSettingsTo never writes them, so the
		// first missing key normally ends the block with the current values kept. loadInternals
		// restores them instead.
		int viewNum = 0;
		try {
			for (; viewNum < 1; viewNum++) {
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
			return;
		} catch (InvalidSettingsException e) {
		}
	}

	/**
	 * Reads each required key so that a missing one fails validation before loading. Optional keys
	 * are allowed to be missing, no value is stored, and the contents are not checked.
	 */
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		String loadedVersionString = "";
		try {
			loadedVersionString = settings
					.getString("draralin_plugin_version");
		} catch (Exception e) {
		}
		try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if ((loadedVersionString != null)
					&& (loadedVersionString.toString().trim().length() != 0)) {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Validating node that was created in previous version='"
							+ loadedVersionString + "' current version='"
							+ currentVersionString + "'");
				}
			} else {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			}
		} catch (Exception e) {
		}
		try {
			settings.getString(CFG_COLUMN_NAME);
		} catch (Exception e) {
		}
		try {
			settings.getBoolean(CFG_ANALYSIS_QUERY);
		} catch (InvalidSettingsException e) {
		}
		try {
			settings.getBoolean(CFG_ANALYSIS_PREDICT);
		} catch (InvalidSettingsException e) {
		}
		try {
			settings.getBoolean(CFG_ANALYSIS_SEQUENTIAL);
		} catch (InvalidSettingsException e) {
		}
		settings.getString(CFG_SOLVENT);
		settings.getString(CFG_PH);
		settings.getString(CFG_PHT);
		settings.getBoolean(CFG_INCLUDE_IONIZATION);
		settings.getString(CFG_PKA_PARAMETER_FILE);
		settings.getBoolean(CFG_GENERATE_TAUTOMERS);
		settings.getBoolean(CFG_INCLUDE_TAUTOMER);
		settings.getString(CFG_TAUTOMER_PARAMETER_FILE);
		try {
			settings.getBoolean(CFG_METAL_BINDING_STATES);
		} catch (InvalidSettingsException e) {
		}
		settings.getString(CFG_MAX_NUM_OUTPUT_STRUCTS);
		try {
			settings.getBoolean(CFG_OUTPUT_INCLUDE);
		} catch (InvalidSettingsException e) {
		}
		try {
			settings.getBoolean(CFG_OUTPUT_UPDATE);
		} catch (InvalidSettingsException e) {
		}
		try {
			settings.getBoolean(CFG_OUTPUT_NOTHING);
		} catch (InvalidSettingsException e) {
		}
		settings.getBoolean(CFG_INCLUDE_INPUT);
		try {
			settings.getBoolean(CFG_REPLACE_COLUMN);
		} catch (InvalidSettingsException e) {
		}
		settings.getBoolean(CFG_MATCH_INPUT);
		settings.getString("hostname");
		settings.getString(CFG_NJOBS);
		settings.getBoolean(CFG_NJOBS_HAS_BEEN_SET);
	}

	/**
	 * Restores the status flags and view text from internalData.xml, as written by saveInternals.
	 * A missing file leaves the state unchanged, a broken view sub-config is skipped, and a
	 * missing top-level key is rethrown as an IOException with the original as cause.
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
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");
				for (int viewNum = 0; viewNum < 1; viewNum++) {
					try {
						Config subConfig = config.getConfig("view_" + viewNum);
						viewText[viewNum] = subConfig.getString("view");
						beforeViewText[viewNum] = subConfig.getString("bview");
						afterViewText[viewNum] = subConfig.getString("aview");
						viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
					} catch (Exception e) {
					}
				}
				NodeSettingsRO ro = config;
				return;
			}
			return;
		} catch (InvalidSettingsException e) {
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * Writes the status flags and, for each view, its text, HTML flag and before/after text into
	 * internalData.xml. Null texts are stored as empty strings, so loadInternals always finds
	 * every key.
	 */
	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		Config config = new NodeSettings("Epik_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		for (int viewNum = 0; viewNum < 1; viewNum++) {
			Config subConfig = config.addConfig("view_" + viewNum);
			if (viewText[viewNum] != null) {
				// form feeds are stripped before writing the view text
				viewText[viewNum] = viewText[viewNum].replaceAll(
						String.valueOf('\f'), "");
				// Removing form feeds also changes the in-memory viewText.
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
		// The file name must match the one loadInternals looks for.
		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}
}
