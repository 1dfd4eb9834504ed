/*
 * Turns each input row's structure into one job of a coordinate scan, runs the whole batch through
 * external scripts, and builds the output table from the numbered files those jobs leave behind.
 * configure derives the output columns from the input spec and the chosen output mode. execute
 * first validates the settings; then a worker thread writes one input file and one drive file per
 * row, plus a job list and a file list, and launches the runner, while a second thread feeds the
 * views through MAEFileUtils. Once the worker has been joined, execute reads the result and log
 * files back in row order and merges them with the input cells. Settings pass through
 * saveSettingsTo, validateSettings and loadValidatedSettingsFrom, while status flags and view text
 * pass through saveInternals and loadInternals.
 */
package com.draralin.knime.node.mmcoordinatescan;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.FFLDUtils;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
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
 * KNIME node with one input and one output table. Every input row's structure becomes a
 * coordinate-scan job run through mmodCLI.py and cmdRunner.py under $DRARALIN. The result
 * structures and, optionally, the logs are read back into the output table.
 */
public class MMCoordinateScanNodeModel extends SchroNodeModel {
	/**
	 * Refers to the model itself. Inside the anonymous Thread subclasses below, this means the
	 * thread, so their run methods reach the model's fields, and hand the model to MAEFileUtils,
	 * through this field.
	 */
	MMCoordinateScanNodeModel thisObj = null;
	/**
	 * Prefix of every generated job name, and through it of every temporary file name, e.g.
	 * MMCoordinateScan_job_48213.
	 */
	static String nodeName = "MMCoordinateScan";

	/**
	 * Formats the current time as hour:minute:second followed by month.day.year. If
	 * SimpleDateFormat throws, it falls back to the locale's short date with long time format.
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
	 * Accepts a non-empty value made only of letters, digits, '-', '_' and '.'. Values checked
	 * here are later appended unquoted to the command line. For example, PRCG passes, "PR CG"
	 * fails on the space, and null or empty fails at once.
	 */
	private static boolean isWordSetting(String value) {
		if (value == null || value.length() == 0) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '-' && c != '_'
					&& c != '.') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts a non-empty value with no leading or trailing whitespace that Double.parseDouble can
	 * read. For example, "0.0500" and "500" pass, " 1.0" fails the trim comparison, and "8,0"
	 * fails parsing.
	 */
	private static boolean isNumberSetting(String value) {
		if (value == null || value.length() == 0
				|| !value.trim().equals(value)) {
			return false;
		}
		try {
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * Closes a writer that may be null or already closed and drops any IOException. Closing a
	 * FileWriter a second time has no effect, so the worker's finally block can call this after
	 * the normal close.
	 */
	private static void closeQuietly(FileWriter writer) {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * One-element holders handed to MAEFileUtils as arrays, so an element set by the helper is
	 * seen here. procs goes to reloadProc, waitForExecThreadAndUpdateViews and
	 * checkAndUpdateViews.
	 */
	Process procs[] = new Process[1];
	boolean useWinRun[] = new boolean[1];
	boolean useWinSh[] = new boolean[1];
	boolean useWinNothing[] = new boolean[1];
	boolean executableHasViewThatReadsFromStream[] = new boolean[1];
	/**
	 * Per-view index, flag and file arrays. The initializer below gives each of them length zero,
	 * so every loop over them runs no iterations unless they are replaced.
	 */
	int[] viewStreamFromExec;
	int[] addToViewStreamFromExec;
	int[] viewStream;
	int[] addToViewStream;
	int[] addToViewStreamViewNumber;
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;
	java.io.File viewFiles[];
	java.io.File addToViewFiles[];

	{
		useWinSh[0] = false;
		useWinNothing[0] = false;
		executableHasViewThatReadsFromStream[0] = false;
		viewStreamFromExec = new int[0];
		addToViewStreamFromExec = new int[0];
		viewStream = new int[0];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[0];
		addToViewIsStream = new boolean[0];
		viewFiles = new java.io.File[0];
		addToViewFiles = new java.io.File[0];
	}

	/**
	 * Asks MAEFileUtils to clear the view state kept for process procNum. The views are refreshed
	 * only when the helper returns true.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream,
				addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, execISout, execISerr, logger, procNum);
		if (shouldNotify) {
			notifyViews(this);
		}
	}

	/**
	 * Passes every view array, both stream flag holders and procs to MAEFileUtils.reloadProc for
	 * process procNum. Unlike clearProc, it never notifies the views itself.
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

	/* Command line arguments begin */
	static String CFG_HAS_ERRORS = "has_errors";
	/**
	 * Set at the end of a successful execute when any output row had a missing cell. It is saved
	 * with the settings, and loading it as true shows the warning message again.
	 */
	boolean m_hasErrors;
	//
	static String CFG_OUTPUT_INCLUDE = "output_include";
	/**
	 * Output mode that keeps every input column and appends the new structure column at the end.
	 * When both this and m_outputUpdate are set, this mode decides the layout.
	 */
	boolean m_outputInclude;
	//
	static String CFG_OUTPUT_UPDATE = "output_update";
	/**
	 * Output mode that puts the new structure column in place of the selected input column. It is
	 * on by default, and configure and execute switch it on when none of the three modes is set.
	 */
	boolean m_outputUpdate;
	//
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	/**
	 * Output mode that outputs only the new structure column, plus the log column when enabled. It
	 * takes effect only when the other two modes are off.
	 */
	boolean m_outputJustOutput;
	//
	static String CFG_INCLUDE_LOG = "include_log";
	/**
	 * When true, a Log column filled from each job's .log file is added as the last column.
	 */
	boolean m_includeLog; // defaultValue = false;
	//
	static String CFG_COLUMN_NAME = "column_name";
	/**
	 * Input column that holds the structures. configure replaces an empty or unknown name with the
	 * first column compatible with MaestroValue.
	 */
	String m_columnName; // default: first column of type 'MaestroValue';
	//
	String m_fn_columnName; // inputfilename;
	//
	static String CFG_FORCE_FIELD = "forcefield";
	/**
	 * Force fields accepted for this node. loadValidatedSettingsFrom passes the stored value
	 * through FFLDUtils.validateFFLD against this list.
	 */
	static final List<String> m_allowedFFLDs = FFLDUtils.getFFLDs(FFLDUtils.FFLDNode.MM_COORD_SCAN);
	String m_forceField;
	//
	static String CFG_SOLVENT = "solvent";
	// default="Water";
	String m_solvent;
	//
	static String CFG_ELECTROSTATICS = "electrostatics";
	// default="Constant dielectric"; valid options are "Constant dielectric",
	// "Distance-dependent", "Force field defined"
	String m_electrostatics;
	//
	static String CFG_DIELECTRIC_CONSTANT = "dielectric_constant";
	// default="1.0";
	public String m_dielectricConstant;
	//
	static String CFG_CHARGE_TYPE = "charge_type";
	// Load charge information [Structure File|Force field];
	// default=Force field
	String m_chargeType;
	//
	static String CFG_MINIMIZATION_ALGORITHM = "minalgo";
	// default="PRCG";
	String m_minalgo;
	//
	static String CFG_MAX_NUM_MIN_STEPS = "max_num_min_steps";
	// default="500";
	public String m_maxNumMinSteps;
	//
	static String CFG_CONVERGE_ON = "convergence_type";
	// default= "Gradient";
	String m_convergeOn;
	//
	static String CFG_CONVERGENCE_THRESHOLD = "convergence_threshold";
	// default= "0.0500";
	public String m_convThreshold;
	//
	static String CFG_CUTOFF_TYPE = "cutoff_type";
	// Non-bonded cutoffs [None | Normal | Extended | User-defined]
	String m_cutoffType;
	//
	static String CFG_VAN_DER_WAALS = "van_der_waals";
	/**
	 * These three cutoffs are validated as numbers and sent as --EXNB options only when
	 * m_cutoffType is User-defined; otherwise they are only saved and loaded.
	 */
	public String m_vanDerWaals; // initialValue = "8.0";
	//
	static String CFG_ELECTRO_CUTOFF = "electrostatic_cutoff";
	public String m_electroCutoff; // initialValue = "20.0";
	//
	static String CFG_HBOND_CUTOFF = "hbond_cutoff";
	public String m_hbondCutoff; // initialValue = "4.0";
	//
	static String CFG_SBC_FILE_NAME = "sbc_file_name";
	/**
	 * Optional file. When it is non-blank, configure requires it to be an existing regular file,
	 * and execute passes it through MAEFileUtils.convertFileName as --sbc-file.
	 */
	String m_sbcFileName;
	//
	static String CFG_COLUMN_NAME_COORD_1 = "column_name_coord_1";
	/**
	 * Columns read for each row when the matching m_useColumnCoord flag is set. Their cell text is
	 * split on spaces, commas and tabs into at most four integers.
	 */
	String m_columnNameCoord1;
	//
	static String CFG_COLUMN_NAME_COORD_2 = "column_name_coord_2";
	String m_columnNameCoord2;
	//
	static String CFG_USE_COLUMN_COORD_1 = "use_column_coord_1";
	/**
	 * When false, the fixed list m_coordinateList1 (or m_coordinateList2 for the second flag) is
	 * used for every row instead of a column.
	 */
	boolean m_useColumnCoord1; // initialValue = false;
	//
	static String CFG_USE_COLUMN_COORD_2 = "use_column_coord_2";
	boolean m_useColumnCoord2; // initialValue = false;
	//
	static String CFG_COORDINATE_LIST_1 = "coordinate_list_1";
	/**
	 * Fixed integer lists of 2 to 4 tokens each. execute rejects a list outside that range before
	 * any job starts; the second list is checked only when m_useSecondCoord is set.
	 */
	String m_coordinateList1;
	//
	static String CFG_COORDINATE_LIST_2 = "coordinate_list_2";
	String m_coordinateList2;
	//
	static String CFG_COORDINATE_VALUES_1 = "coordinate_values_1";
	/**
	 * Values written after the integer list on each drive line: elements 0, 1 and 2 in that order,
	 * followed by a literal 0.0. The default is {1, 10, 1, 0}.
	 */
	double m_coordinateValues1[];
	//
	static String CFG_COORDINATE_VALUES_2 = "coordinate_values_2";
	double m_coordinateValues2[];
	//
	static String CFG_USE_SECOND_COORD = "use_second_coord";
	/**
	 * When true, a second line is added to each drive file, built from the second coordinate
	 * settings.
	 */
	boolean m_useSecondCoord; // initialValue = false;
	//
	static String CFG_COORD_TYPE = "coord_type";
	// Coordinate type to scan [Distance | Angle | Dihedral];
	String m_coordType;
	//
	static String CFG_JOB_NAME = "jobname";
	// default="";
	public String m_jobname;

	/* Command line arguments end */
	public static NodeLogger logger = NodeLogger
			.getLogger(MMCoordinateScanNodeModel.class);
	/**
	 * The view arrays start with length zero. saveInternals, loadInternals and
	 * loadValidatedSettingsFrom loop up to beforeViewText.length and index viewText, afterViewText
	 * and viewTextIsHTML with the same counter, so those arrays must be at least as long as
	 * beforeViewText.
	 */
	public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;
	/**
	 * Wall-clock time in milliseconds, set at the end of a successful execute; it stays 0 until
	 * then.
	 */
	public long m_endOfExecutionTime;
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;
	public InputStream[] execISout;
	public InputStream[] execISerr;
	/**
	 * Holds the view-update thread while execute runs. execute sets it to null once the worker
	 * thread has been joined.
	 */
	Thread[] m_thread;
	/**
	 * Slot 0 is handed to the view-update helper. execute sets it to null before the view thread
	 * starts, the worker stores the runner process in it after a normal finish, and execute clears
	 * it again after the join.
	 */
	public Process[] m_procArr;

	/**
	 * Constructor for the node model.
	 */
	protected MMCoordinateScanNodeModel() {
		super(1, 1);
		m_hasErrors = false;
		m_outputInclude = false;
		// Replace mode is the default output mode, and the empty column name lets configure pick
		// the first compatible structure column.
		m_outputUpdate = true;
		m_outputJustOutput = false;

		m_includeLog = false;

		m_columnName = "";

		m_fn_columnName = "";
		m_forceField = FFLDUtils.getDefault();
		m_solvent = "Water";
		m_electrostatics = "Constant dielectric";
		m_dielectricConstant = "1.0";
		m_chargeType = "Force field";
		m_minalgo = "PRCG";
		m_maxNumMinSteps = "500";
		m_convergeOn = "Gradient";
		m_convThreshold = "0.0500";
		m_cutoffType = "Extended";
		m_vanDerWaals = "8.0";
		m_electroCutoff = "20.0";
		m_hbondCutoff = "4.0";
		m_sbcFileName = "";
		m_columnNameCoord1 = "";
		m_columnNameCoord2 = "";
		m_useColumnCoord1 = false;
		m_useColumnCoord2 = false;
		m_coordinateList1 = "";
		m_coordinateList2 = "";
		// Default drive values, shared in shape by both coordinates; only the first three elements
		// reach the drive line.
		m_coordinateValues1 = new double[] { 1, 10, 1, 0 };
		m_coordinateValues2 = new double[] { 1, 10, 1, 0 };
		m_useSecondCoord = false;
		m_coordType = "Distance";
		m_jobname = "";

		viewShouldLogOnError = new boolean[0];
		viewTextIsHTML = new boolean[0];
		beforeViewText = new String[0];
		viewText = new String[0];
		afterViewText = new String[0];
		m_endOfExecutionTime = 0;

		for (int i = 0; i < 0; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}
		viewFilesIS = new java.io.InputStream[0];
		viewFilesIS2 = new java.io.InputStream[0];
		addToViewFilesIS = new java.io.InputStream[0];
		addToViewFilesIS2 = new java.io.InputStream[0];

		// The exec stream, thread and process holders each have one slot, because a single runner
		// process serves the whole batch.
		execISout = new java.io.InputStream[1];
		execISerr = new java.io.InputStream[1];
		m_thread = new Thread[1];
		m_thread[0] = null;
		m_procArr = new Process[1];
		m_procArr[0] = null;

		thisObj = this;
	}

	/**
	 * Order matters: license, temp dir and DRARALIN are checked, then the settings. The worker
	 * thread writes the job files and runs the jobs while a second thread updates the views. Only
	 * after both finish are the result files read into the output table.
	 */
	protected BufferedDataTable[] execute(BufferedDataTable[] inData,
			ExecutionContext exec) throws Exception {
		HashMap[] smilesColToMolCol = new HashMap[1];

		for (int i = 0; i < 1; i++) {
			smilesColToMolCol[i] = new HashMap();
		}

		DataRow row;
		int rowID;

		String cmdlines[] = new String[2];
		String newline = MAEFileUtils.newline;
		boolean hasErrors[] = new boolean[1];
		boolean hasAllErrors[] = new boolean[1];
		boolean hasErrorsForLine[] = new boolean[1];

		// Empties the list of job ids, which may still hold entries from an earlier execute of
		// this model.
		allJobIdsToWaitFor.removeAllElements();

		// Every exit path after the worker thread ends hands these files and readers to
		// releaseTempResources: cancel, worker error, read-back failure, success and no output.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		// hasAllErrors starts true and is cleared by the first output row without a missing cell.
		// hasErrors is set by any row that has one.
		for (int i = 0; i < 1; i++) {
			hasErrors[i] = false;
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;
		}

		// Everything below runs only when a license is present; otherwise the else branch throws
		// before any file is touched.
		if (DraralinUIPlugin.getHasLicense()) {
			String tmpDirStr = DraralinUIPlugin.getDefault()
					.getPreferenceStore().getString("temp.dir");
			File tmpDir = new File(tmpDirStr);
			// The temp directory from the preferences must exist. All job, drive, list, result and
			// log files are created in it.
			if (tmpDir == null || !tmpDir.exists() || !tmpDir.isDirectory()) {
				throw new Exception("Temporary Directory '" + tmpDirStr
						+ "' does not exist, please "
						+ "double check this setting in the Properties dialog box "
						+ "under KNIME->Draralin");
			}
			for (int viewNum = 0; viewNum < beforeViewText.length; viewNum++) {
				beforeViewText[viewNum] = "";
				viewText[viewNum] = "";
				afterViewText[viewNum] = "";
				viewTextIsHTML[viewNum] = false;
			}

			String draralinVar;
			String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");

			// When the environment variable is unset, no runner path can be built. The node is
			// flagged as errored and the views are refreshed before the exception leaves.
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

			// The prefix ends with the separator so that the launcher name run can be appended
			// directly in the non-Windows command line.
			draralinVar = draralinVarTMP + MAEFileUtils.separator;

			// A new random job name is made on every run and replaces any stored m_jobname, so
			// separate runs in one directory usually get distinct file prefixes. For example,
			// MMCoordinateScan_job_48213 gives input files MMCoordinateScan_job_48213_in_1.mae and
			// expected results MMCoordinateScan_job_48213_1-out.mae.
			m_jobname = nodeName + "_" + "job" + "_"
					+ Math.abs((new Random()).nextInt());

			String electrostaticsStr = "";
			// Maps the electrostatics choice to its command-line word. A value outside the three
			// choices leaves the word empty, so --electrostatics= is then sent with no value.
			if (m_electrostatics.equals("Constant dielectric")) {
				electrostaticsStr = "constant";
			} else if (m_electrostatics.equals("Distance-dependent")) {
				electrostaticsStr = "distance";
			} else if (m_electrostatics.equals("Force field defined")) {
				electrostaticsStr = "forcefield";
			}
			final String m_electrostaticsStr = electrostaticsStr;
			/* "-CHGF true|false" - begin */
			final String m_useCharges = (m_chargeType != null && m_chargeType
					.equals("Structure File")) ? "true" : "false";
			/* "-CHGF true|false" - end */

			/*
			 * "--non-bonded-cutoffs {none|normal|extended|user}" - begin
			 */
			String nonBondedCutoffs = "";
			// Maps the cutoff type to its command-line word. Only User-defined also turns on the
			// three --EXNB options and their number check; a null or unknown type leaves the word
			// empty.
			boolean userDefinedBondedCutoffs = false;
			if (m_cutoffType != null) {
				if (m_cutoffType.equals("Normal")) {
					nonBondedCutoffs = "normal";
				} else if (m_cutoffType.equals("Extended")) {
					nonBondedCutoffs = "extended";
				} else if (m_cutoffType.equals("None")) {
					nonBondedCutoffs = "none";
				} else if (m_cutoffType.equals("User-defined")) {
					nonBondedCutoffs = "user";
					userDefinedBondedCutoffs = true;
				}
			}
			final String m_nonBondedCutoffs = nonBondedCutoffs;
			final boolean m_userDefinedBondedCutoffs = userDefinedBondedCutoffs;
			/*
			 * "--non-bonded-cutoffs {none|normal|extended|user}" - end
			 */

			/* "--sbc-file=FILE" - begin */
			String sbcFileName = MAEFileUtils.convertFileName(m_sbcFileName);
			// True only for a non-null, non-blank name. A blank name means no --sbc-file option is
			// added to any command line.
			boolean m_sbcFileNameIsSet = ((m_sbcFileName != null) && (m_sbcFileName
					.trim().length() > 0));
			/* "--sbc-file=FILE" - end */

			String m_convergeOnStr = m_convergeOn.toLowerCase();

			// The checks run in a fixed order and only the first failure is reported. For example,
			// a solvent containing a space together with a bad threshold reports only the solvent.
			// Every value checked here is concatenated as plain text into the command line.
			String invalidSetting = null;
			if (!isWordSetting(m_solvent)) {
				invalidSetting = "Solvent '" + m_solvent + "'";
			} else if (!isWordSetting(m_minalgo)) {
				invalidSetting = "Minimization algorithm '" + m_minalgo + "'";
			} else if (!isWordSetting(m_convergeOnStr)) {
				invalidSetting = "Convergence type '" + m_convergeOn + "'";
			} else if (!isNumberSetting(m_dielectricConstant)) {
				invalidSetting = "Dielectric constant '" + m_dielectricConstant
						+ "'";
			} else if (!isNumberSetting(m_maxNumMinSteps)) {
				invalidSetting = "Maximum number of minimization steps '"
						+ m_maxNumMinSteps + "'";
			} else if (!isNumberSetting(m_convThreshold)) {
				invalidSetting = "Convergence threshold '" + m_convThreshold
						+ "'";
			} else if (m_userDefinedBondedCutoffs
					&& (!isNumberSetting(m_vanDerWaals)
							|| !isNumberSetting(m_electroCutoff) || !isNumberSetting(m_hbondCutoff))) {
				invalidSetting = "User-defined non-bonded cutoffs";
			}
			// Stops before the worker starts, so no temp file exists yet and none needs releasing.
			if (invalidSetting != null) {
				m_isRunning = false;
				m_status = "Error";
				notifyViews(this);
				throw new Exception(invalidSetting + " is not a valid setting");
			}

			// Local mode flags: include keeps all input columns and appends the result, and
			// replace swaps the selected column for the result.
			boolean m_onlyIncludeInput = false;
			boolean m_replaceColumn = false;
			String m_outColName = "CT";

			if (m_outputInclude) {
				m_onlyIncludeInput = true;
			}
			if (m_outputUpdate) {
				m_replaceColumn = true;
			}

			// With no mode set, replace mode is chosen and m_outputUpdate itself is switched on,
			// so the next saveSettingsTo stores that choice.
			if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
				m_outputUpdate = true;
				m_replaceColumn = true;
			}

			String coordinates_1 = "";
			String coordinates_2 = "";
			// The fixed first list is checked once here and reused for every row. Tokens split on
			// spaces, commas and tabs are appended as written and padded with 0 up to four
			// entries. For example, "3 7 12" becomes "3,7,12,0,", while five tokens, or fewer than
			// two, throw.
			if (!m_useColumnCoord1) {
				String coordString1 = m_coordinateList1;
				StringTokenizer tokens1 = new StringTokenizer(coordString1,
						" ,\t");
				int coordCount = 0;
				while (tokens1.hasMoreTokens()) {
					if (coordCount == 4) {
						m_isRunning = false;
						m_status = "Error";
						notifyViews(this);
						throw new Exception(
								"First coordinate to scan has more than 4 integers");
					}
					try {
						coordinates_1 += tokens1.nextToken() + ",";
					} catch (NumberFormatException nfe) {
					}
					coordCount++;
				}
				if (coordCount < 2) {
					m_isRunning = false;
					m_status = "Error";
					notifyViews(this);
					throw new Exception(
							"First coordinate to scan has less than 2 integers");
				}
				for (; coordCount < 4; coordCount++) {
					coordinates_1 += "0" + ",";
				}
			}
			// The second fixed list follows the same rules and is read only when a second
			// coordinate is scanned from a list.
			if (m_useSecondCoord && !m_useColumnCoord2) {
				String coordString2 = m_coordinateList2;
				StringTokenizer tokens2 = new StringTokenizer(coordString2,
						" ,\t");
				int coordCount = 0;
				while (tokens2.hasMoreTokens()) {
					if (coordCount == 4) {
						m_isRunning = false;
						m_status = "Error";
						notifyViews(this);
						throw new Exception(
								"Second coordinate to scan has more than 4 integers");
					}
					try {
						coordinates_2 += tokens2.nextToken() + ",";
					} catch (NumberFormatException nfe) {
					}
					coordCount++;
				}
				if (coordCount < 2) {
					m_isRunning = false;
					m_status = "Error";
					notifyViews(this);
					throw new Exception(
							"Second coordinate to scan has less than 2 integers");
				}
				for (; coordCount < 4; coordCount++) {
					coordinates_2 += "0" + ",";
				}
			}
			final String coordinatesToScan1 = coordinates_1;
			final String coordinatesToScan2 = coordinates_2;

			// These final copies let the anonymous thread classes below read the values.
			final File tmpDirF = tmpDir;

			// The worker uses m_exec for its cancel checks. It is cleared at the end of a
			// successful run.
			m_exec = exec;

			final BufferedDataTable finData[] = inData;
			// Holds an IOException from the worker thread so execute() can report it.
			final IOException[] workerError = new IOException[1];
			// Writes all per-row input and drive files, then runs cmdRunner.py on the job list and
			// waits for it. An IOException is kept in workerError; an InterruptedException is only
			// printed. The main thread then learns the outcome from m_isCanceled, workerError and
			// from which result files exist.
			Thread execThread = new Thread() {
				public void run() {
					Process proc = null;
					FileWriter joblistWriter = null;
					FileWriter jobFilesWriter = null;
					try {
						int m_rowNumber = 1;

						// Makes mmodCLI.py available through MAEFileUtils before any command line
						// refers to it.
						MAEFileUtils.loadFileToScriptTempIfNotExists(
								"mmodCLI.py", logger);

						m_rowNumber = 1; // keep track of rows in input table
						// for error messages
						logger.info("Starting to execute "
								+ finData[0].getRowCount() + " Rows...");

						long prevAllTime = System.currentTimeMillis();
						// The file list and the job list are temp files in the job directory. They
						// are deleted on JVM exit and also tracked in allTempFiles; their absolute
						// paths go into jobfiles_filename and joblist_filename for the command
						// lines built below.
						final File jobFilesFile = File.createTempFile(m_jobname,
								"_jobfiles.dat", tmpDirF);
						jobFilesFile.deleteOnExit();
						allTempFiles.add(jobFilesFile);
						jobfiles_filename = jobFilesFile.getAbsolutePath();
						final File joblistFile = File.createTempFile(m_jobname,
								"_joblist.cmd", tmpDirF);
						joblistFile.deleteOnExit();
						allTempFiles.add(joblistFile);
						joblist_filename = joblistFile.getAbsolutePath();
						joblistWriter = new FileWriter(
								joblistFile);
						jobFilesWriter = new FileWriter(
								jobFilesFile);
						if (MAEFileUtils.isWindows) {
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"run.bat", logger);
						}
						// One pass over the input. Each row gets an input file, a drive file and a
						// line in the file list, all keyed by m_rowNumber starting at 1.
						RowIterator ri = finData[0].iterator();
						while (ri.hasNext()) {
							DataRow dr = ri.next();

							long prevTime = System.currentTimeMillis();
							// The command line is rebuilt from scratch for each row, so no option
							// carries over from the previous row.
							cmdlines[0] = MAEFileUtils
									.prepareScriptCmd("mmodCLI.py")
									+ " --generate-cmdline --protocol=drive ";
							long prevTimeInput;
							// Row n's structure is written to <jobname>_in_n.mae, which is the
							// name the file-list line below refers to.
							File inputFile = new File(tmpDirF
									+ MAEFileUtils.separator + m_jobname
									+ "_in_" + m_rowNumber + ".mae");
							inputFile.deleteOnExit();
							// After the loop, m_fn_columnName holds the last row's input file
							// name.
							m_fn_columnName = inputFile.getName();

							prevTimeInput = System.currentTimeMillis();
							logger.info("Preparing input file '"
									+ inputFile.getAbsolutePath() + "'");
							// keyToTitle stays null for writeInputFileForCell; the row number and
							// the whole row are passed along with the structure cell.
							HashMap<String, String> keyToTitle = null;
							int colNum = finData[0].getDataTableSpec()
									.findColumnIndex(thisObj.m_columnName);

							MAEFileUtils
									.writeInputFileForCell(
											inputFile,
											finData[0]
													.getDataTableSpec()
													.getColumnSpec(
															thisObj.m_columnName)
													.getType(),
											dr.getCell(colNum), -1, m_rowNumber,
											dr, keyToTitle, false);
							logger.info("Finished preparing file time "
									+ (System.currentTimeMillis() - prevTimeInput)
									/ 1000.0 + " seconds");

							prevTimeInput = System.currentTimeMillis();

							// The drive file for row n is <jobname>_n.driv, with one line per
							// scanned coordinate.
							final File driveFile = new File(tmpDirF
									+ MAEFileUtils.separator + m_jobname + "_"
									+ m_rowNumber + ".driv");
							String coordinatesRow1 = "";
							String coordinatesRow2 = "";
							// coord_type stays 0 unless the first coordinate comes from a column
							// with at least two integers. It then holds the integer count: 2, 3 or
							// 4.
							int coord_type = 0;
							int coordCount;
							// Per-row column parsing is more lenient than the fixed-list check:
							// problems only log a warning and the job is still written. Reading
							// stops at the first non-integer or after four integers, and the list
							// is padded with zeros. For example, "5,9,x" yields "5,9,0,0," with
							// coord_type 2, and "4" yields "4,0,0,0," with coord_type 0.
							if (m_useColumnCoord1) {
								String coordString1 = dr.getCell(
										finData[0].getSpec().findColumnIndex(
												m_columnNameCoord1)).toString();
								StringTokenizer tokens1 = new StringTokenizer(
										coordString1, " ,\t");
								coordCount = 0;
								while (tokens1.hasMoreTokens()) {
									if (coordCount == 4) {
										logger.warn("First coordinate to scan in Row: "
												+ m_rowNumber
												+ " has a coordinate with more than 4 integers - using first four");

										break;
									}
									int num = 0;
									try {
										num = Integer.parseInt(tokens1
												.nextToken());
									} catch (NumberFormatException e) {
										logger.warn("First coordinate to scan in Row: "
												+ m_rowNumber
												+ " has a coordinate containing a non-integer");

										break;
									}
									coordinatesRow1 += num + ",";
									coordCount++;
								}
								if (coordCount < 2) {
									logger.warn("First coordinate to scan in Row: "
											+ m_rowNumber
											+ " has a coordinate with less than 2 integers");
								} else {
									coord_type = coordCount;
								}
								for (; coordCount < 4; coordCount++) {
									coordinatesRow1 += "0" + ",";
								}
							} else {
								coordinatesRow1 = coordinatesToScan1;
							}
							// The second coordinate is parsed the same way. Its integer count is
							// also compared with coord_type, and a mismatch is only logged.
							if (m_useSecondCoord) {
								if (m_useColumnCoord2) {
									String coordString2 = dr.getCell(
											finData[0]
													.getSpec()
													.findColumnIndex(
															m_columnNameCoord2))
											.toString();
									StringTokenizer tokens2 = new StringTokenizer(
											coordString2, " ,\t");
									coordCount = 0;
									while (tokens2.hasMoreTokens()) {
										if (coordCount == 4) {
											logger.warn("Second coordinate to scan in Row: "
													+ m_rowNumber
													+ " has a coordinate with more than 4 integers - using first four only");
											break;
										}
										int num = 0;
										try {
											num = Integer.parseInt(tokens2
													.nextToken());
										} catch (NumberFormatException e) {
											logger.warn("Second coordinate to scan in Row: "
													+ m_rowNumber
													+ " has a coordinate containing a non-integer");

											break;
										}
										coordinatesRow2 += num + ",";
										coordCount++;
									}
									if (coordCount < 2) {
										logger.warn("Second coordinate to scan in Row: "
												+ m_rowNumber
												+ " has a coordinate with less than 2 integers");
									} else if (coord_type != coordCount) {
										logger.warn("Row: "
												+ m_rowNumber
												+ " First and second coordinates to scan must be "
												+ "of the same type: Distance (two integers), Angle (three integers) "
												+ "or Dihedral (four integers)");
									}
									for (; coordCount < 4; coordCount++) {
										coordinatesRow2 += "0" + ",";
									}
								} else {
									coordinatesRow2 = coordinatesToScan2;
								}
							}
							// Applies only to a column-based first coordinate with a usable count,
							// which must fit the chosen type: 2 for Distance, 3 for Angle, 4 for
							// Dihedral. For example, "2,9,14" under Distance logs a warning, but
							// the job still runs.
							if (m_useColumnCoord1 && coord_type != 0) {
								if (m_coordType.equals("Distance")
										&& coord_type != 2) {
									logger.warn("Row: "
											+ m_rowNumber
											+ " Coordinate type 'Distance' must have 2 integer input");
								}
								if (m_coordType.equals("Angle")
										&& coord_type != 3) {
									logger.warn("Row: "
											+ m_rowNumber
											+ " Coordinate type 'Angle' must have 3 integer input");
								}
								if (m_coordType.equals("Dihedral")
										&& coord_type != 4) {
									logger.warn("Row: "
											+ m_rowNumber
											+ " Coordinate type 'Diheral' must have 4 integer input");
								}
							}

							logger.info("Preparing coordinate drive file '"
									+ driveFile.getAbsolutePath() + "'");

							// Each drive line is the padded integer list followed by the three
							// scan values and 0.0. For example, "1,5,0,0," with the default values
							// gives 1,5,0,0,1.0,10.0,1.0,0.0. The finally block closes the writer
							// even when a write fails.
							FileWriter coordinateDrive_filename_fw = new FileWriter(
									driveFile);
							try {
								coordinateDrive_filename_fw.write(coordinatesRow1
										+ m_coordinateValues1[0] + ","
										+ m_coordinateValues1[1] + ","
										+ m_coordinateValues1[2] + "," + 0.0
										+ newline);

								if (m_useSecondCoord) {
									coordinateDrive_filename_fw.write(coordinatesRow2
											+ m_coordinateValues2[0]
											+ ","
											+ m_coordinateValues2[1]
											+ ","
											+ m_coordinateValues2[2] + "," + 0.0
											+ newline);
								}
							} finally {
								coordinateDrive_filename_fw.close();
							}
							logger.info("Finished preparing file time "
									+ (System.currentTimeMillis() - prevTimeInput)
									/ 1000.0 + " seconds");

							// Setting values are appended as plain text after each option name, in
							// a fixed order.
							cmdlines[0] += " --forcefield="
									+ FFLDUtils.getFFLDValueForCommandline(FFLDUtils.FFLDNode.MM_COORD_SCAN, m_forceField);
							cmdlines[0] += " --solvent=" + m_solvent;
							cmdlines[0] += " --minimization-algorithm="
									+ m_minalgo;
							cmdlines[0] += " --electrostatics="
									+ m_electrostaticsStr;
							cmdlines[0] += " --drive-cmdfile="
									+ MAEFileUtils.convertFileName(driveFile
											.getAbsolutePath());
							cmdlines[0] += " --dielectric-constant="
									+ m_dielectricConstant;
							cmdlines[0] += " --minimization-steps="
									+ m_maxNumMinSteps;
							// The job name for row n is <jobname>_n; after the run, execute looks
							// for <jobname>_n-out.mae and <jobname>_n.log with the same prefix.
							cmdlines[0] += " --jobname=" + m_jobname + "_"
									+ m_rowNumber;
							cmdlines[0] += " --CHGF=" + m_useCharges;

							cmdlines[0] += "  --non-bonded-cutoffs="
									+ m_nonBondedCutoffs;
							// The three --EXNB options are added only for User-defined cutoffs;
							// otherwise only a space is appended at each spot.
							if (m_userDefinedBondedCutoffs) {
								cmdlines[0] += " --EXNB-vdw=" + m_vanDerWaals
										+ " ";
							} else {
								cmdlines[0] += " ";
							}
							if (m_userDefinedBondedCutoffs) {
								cmdlines[0] += " --EXNB-coulomb="
										+ m_electroCutoff + " ";
							} else {
								cmdlines[0] += " ";
							}
							if (m_userDefinedBondedCutoffs) {
								cmdlines[0] += " --EXNB-hbond="
										+ m_hbondCutoff + " ";
							} else {
								cmdlines[0] += " ";
							}
							if (m_sbcFileNameIsSet) {
								cmdlines[0] += " --sbc-file=" + sbcFileName;
							} else {
								cmdlines[0] += " ";
							}
							cmdlines[0] += " --minimization-convergence-type="
									+ m_convergeOnStr;
							cmdlines[0] += " --minimization-convergence-criterion="
									+ m_convThreshold;

							// only the first row's command line goes into the
							// job list; the other rows are read via --files-from
							if (m_rowNumber == 1) {
								// On Windows, the job-list line is prefixed with run.bat from the
								// scripts directory and the file-list path goes through
								// convertFileName; on other systems the line is written as built.
								if (MAEFileUtils.isWindows) {
									cmdlines[0] += " --files-from="
											+ MAEFileUtils
													.convertFileName(jobfiles_filename)
											+ newline;
									joblistWriter
											.write(MAEFileUtils
													.getenv("DRARALIN_KNIME_SCRIPTS")
													+ MAEFileUtils.separator
													+ "run.bat "
													+ cmdlines[0]);
								} else {
									cmdlines[0] += " --files-from="
											+ jobfiles_filename + newline;
									joblistWriter.write(cmdlines[0]);
								}
							}
							// Each row adds "<jobname>_in_n.mae <jobname>_n" to the file list. For
							// example, row 3 of job MMCoordinateScan_job_48213 adds
							// "MMCoordinateScan_job_48213_in_3.mae MMCoordinateScan_job_48213_3".
							jobFilesWriter.write(m_jobname + "_in_"
									+ m_rowNumber + ".mae " + m_jobname + "_"
									+ m_rowNumber + newline);

							logger.info("Row #"
									+ m_rowNumber
									+ " complete in "
									+ (System.currentTimeMillis() - prevTime)
									/ 1000.0 + " seconds");

							// Cancel is checked after each row. The InterruptedException thrown
							// here is caught at the end of run, so the main thread learns of the
							// cancel only through m_isCanceled.
							boolean isCan = false;
							try {
								m_exec.checkCanceled();
							} catch (CanceledExecutionException cee) {
								isCan = true;
							}
							if (isCan) {
								m_isRunning = false;
								m_status = "Canceled";
								m_isCanceled = true;
								notifyViews(this);
								beforeCanceledException();
								throw new InterruptedException("Canceled");
							}

							m_rowNumber++;
						}
						// Both lists are closed here, so their content is fully written out before
						// the runner process starts.
						joblistWriter.close();
						jobFilesWriter.close();

						// A helper thread watches the runner through MAEFileUtils, using m_exec,
						// m_jobname, the temp directory and the cmdRunnerProc holder. It starts
						// before the process exists; cmdRunnerProc[0] is filled once exec returns.
						m_cmdRunnerStopThread[0] = new Thread() {
							public void run() {
								MAEFileUtils
										.checkCmdRunnerStatusAndCreateStopIfCanceled(
												thisObj, logger,
												m_cmdRunnerStdOut, m_exec,
												tmpDirF, m_jobname,
												cmdRunnerProc, true);
							}
						};
						m_cmdRunnerStopThread[0].start();

						// One runner call covers all rows: the launcher runs cmdRunner.py on the
						// host prepared by JobHostManager, with --expand-cmd, a status file named
						// <jobname>.status and the job-list path.
						String cmdline = "";
						if (MAEFileUtils.isWindows) {
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"run.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"cmdRunner.py", logger);
							cmdline = "'"
									+ MAEFileUtils
											.getenv("DRARALIN_KNIME_SCRIPTS")
									+ MAEFileUtils.separator + "run.bat' "
									+ MAEFileUtils.getenv("DRARALIN")
									+ MAEFileUtils.separator + "run -HOST "
									+ JobHostManager.prepareHostString(m_hostname)
									+ " "
									+ MAEFileUtils
											.getenv("DRARALIN_KNIME_SCRIPTS")
									+ MAEFileUtils.separator
									+ "cmdRunner.py --expand-cmd --status-file="
									+ m_jobname
									+ ".status "
									+ MAEFileUtils
											.convertFileName(joblist_filename);
						} else {
							MAEFileUtils.loadFileToScriptTempIfNotExists(
									"cmdRunner.py", logger);
							cmdline = draralinVar + "run -HOST "
									+ JobHostManager.prepareHostString(m_hostname)
									+ " "
									+ MAEFileUtils
											.getenv("DRARALIN_KNIME_SCRIPTS")
									+ MAEFileUtils.separator
									+ "cmdRunner.py --expand-cmd"
									+ " --status-file=" + m_jobname + ".status "
									+ joblist_filename;
						}
						logger.info("cmdlines[0]='" + cmdlines[0] + "'");
						logger.info("cmdline='" + cmdline + "'");

						// The worker waits twice: first in logAndWaitForProc with m_exec, then in
						// waitFor with any exception dropped. After that, the runner output, stop
						// thread and job-list name are reset.
						proc = MAEFileUtils.exec(cmdline, null, tmpDirF);
						cmdRunnerProc[0] = proc;
						MAEFileUtils.logAndWaitForProc(logger, proc, m_exec,
								true);
						try {
							cmdRunnerProc[0].waitFor();
						} catch (Exception waitEx) {
						}
						m_cmdRunnerStdOut = null;
						m_cmdRunnerStopThread[0] = null;
						joblist_filename = "";

						logger.info("All Rows Completed Total time: "
								+ (System.currentTimeMillis() - prevAllTime)
								/ 1000.0 + " seconds");

						// Reached only when no exception occurred, so a failed run leaves slot 0
						// as execute set it.
						m_procArr[0] = proc;
					} catch (IOException e) {
						// Only an IOException is handed back to execute through workerError. Any
						// runtime exception ends the thread uncaught.
						e.printStackTrace();
						workerError[0] = e;
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					} finally {
						closeQuietly(joblistWriter);
						closeQuietly(jobFilesWriter);
					}
				}
			};

			// first, clear the old views

			for (int viewIndex = 0; viewIndex < viewText.length; viewIndex++) {
				// Old view text and view stream slots are emptied before the run starts.
				viewText[viewIndex] = "";
			}

			// clear the ViewsInputStreams
			for (int viewIndex = 0; viewIndex < viewFilesIS.length; viewIndex++) {
				viewFilesIS[viewIndex] = null;
				viewFilesIS2[viewIndex] = null;
			}

			for (int addToViewIndex = 0; addToViewIndex < addToViewFilesIS.length; addToViewIndex++) {
				addToViewFilesIS[addToViewIndex] = null;
				addToViewFilesIS2[addToViewIndex] = null;
			}

			// The status flags are set and the views notified before the worker starts, so the
			// first view update already shows Running.
			m_isComplete = false;
			m_isRunning = true;
			m_isCanceled = false;
			m_isError = false;

			m_status = "Running...";

			notifyViews(this);
			// The worker starts first. The view thread then watches it through
			// waitForExecThreadAndUpdateViews, which also receives m_stopThread and the m_thread
			// holder.
			execThread.start();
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
							m_stopThread, m_thread, tmpDirF);
				}
			};
			m_procArr[0] = null;
			m_thread[0].start();
			try {
				// execute blocks here until the worker ends. Any Throwable from join is ignored,
				// and the outcome is read from the flags below.
				execThread.join();
			} catch (Throwable ie) {
			}
			m_thread[0] = null; // clear the thread

			m_procArr[0] = null; // clear the proc
			// One last view update, made after the worker has finished.
			MAEFileUtils
					.checkAndUpdateViews(thisObj, logger, viewFilesIS,
							viewFilesIS2, viewStreamFromExec,
							addToViewStreamFromExec, viewStream, viewText,
							addToViewStream, addToViewStreamViewNumber,
							addToViewFilesIS, addToViewFilesIS2,
							viewTextIsHTML, viewIsStream, addToViewIsStream,
							beforeViewText, afterViewText, viewFiles,
							addToViewFiles,
							executableHasViewThatReadsFromStream, execISout,
							execISerr, procs);

			// A cancel is handled before a worker IOException, and both release temp resources
			// before throwing.
			if (m_isCanceled) {
				releaseTempResources(allTempReaders, allTempFiles, tmpDirF);

				beforeCanceledException();
				throw new Exception("Canceled");
			}
			if (workerError[0] != null) {
				releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
				setStatus(Status.ERROR);
				throw workerError[0];
			}
			// The output spec is built in dataColumnSpecCreators slot 0, starting with the new CT
			// structure column. ctPlace records that column's index for MAEFileUtils; it stays 0
			// when only the result is output.
			boolean redoDataTableSpec[] = new boolean[1];
			int redoTimes = 1;
			BufferedDataTable[] outputBT = new BufferedDataTable[redoTimes];
			Vector[] dataColumnSpecCreators = new Vector[1];

			for (int i = 0; i < 1; i++) {
				dataColumnSpecCreators[i] = new Vector();
			}

			int ctPlace = -1;

			// Collects property names from every result structure. It is handed to
			// finishPopulatingAllPropertiesMaestro together with the spec creators.
			HashSet allProps = new HashSet();
			boolean finished = false;
			redoDataTableSpec[0] = true;
			{
				DataColumnSpecCreator propSpecCreator;
				DataColumnSpecCreator ctSpecCreator = new DataColumnSpecCreator(
						m_outColName, DataType.getType(MaestroCell.class));
				ctPlace = dataColumnSpecCreators[0].size();
				dataColumnSpecCreators[0].add(ctSpecCreator);
				// Rebuilds the column order for include or replace mode. For example, input
				// columns A, S, CT with S selected give A, CT (new), CT_input in replace mode, and
				// A, S, CT_input, CT (new) in include mode. An input column named CT is renamed
				// CT_input so the new column keeps its name.
				if (m_onlyIncludeInput || m_replaceColumn) {
					DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0]
							.remove(0);
					int colPlaceTmp = -1;
					if (m_columnName != null) {
						colPlaceTmp = inData[0].getDataTableSpec()
								.findColumnIndex(m_columnName);
					}
					for (int inColumn = 0; inColumn < inData[0]
							.getDataTableSpec().getNumColumns(); inColumn++) {
						String oldColumnName = inData[0].getDataTableSpec()
								.getColumnSpec(inColumn).getName();
						if (!m_onlyIncludeInput && colPlaceTmp == inColumn) {
							dataColumnSpecCreators[0].add(dcscTmp);
						} else {
							dataColumnSpecCreators[0]
									.add(propSpecCreator = new DataColumnSpecCreator(
											inData[0].getDataTableSpec()
													.getColumnSpec(inColumn)));
							if (oldColumnName.equals("CT")) {
								propSpecCreator.setName(oldColumnName
										+ "_input");
							}
						}
					}
					if (m_onlyIncludeInput) {
						colPlaceTmp = dataColumnSpecCreators[0].size();
						dataColumnSpecCreators[0].add(dcscTmp);
					}
					ctPlace = colPlaceTmp;
				}
			}

			// A separate iterator that is used only to pair results with input rows in include or
			// replace mode; keyRowIterator below supplies the row keys.
			RowIterator inRowIterator = inData[0].iterator();
			String currentUID = null;
			String currentRowID = null;
			DataRow currentDataRow = null;

			// The Log column always comes last, after any reordering.
			if (m_includeLog) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log",
						TextFileCell.TYPE));
			}
			BufferedDataContainer[] bdc = new BufferedDataContainer[1];
			DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
			// MAEFileUtils fills bdc and allColumnSpecs from the creators. The same creators and
			// redoDataTableSpec are passed again to populateOutputDataTables at the end.
			MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
					dataColumnSpecCreators, exec);

			rowID = 0;
			int colID = 0;

			long prevTimeOutput = System.currentTimeMillis();
			logger.info("Preparing output");

			RowIterator ri = inData[0].iterator();
			// Result and log files are numbered from 1, like the jobs. Each counter advances once
			// per pass whether or not its file exists, so pass n always looks at job n.
			int cellFileNumber = 1;
			String cellFileNumberString = String.format("%d",
					new Integer(cellFileNumber));
			int logFileNumber = 1;
			String logFileNumberString = String.format("%d",
					new Integer(logFileNumber));
			File cellFile = null;
			boolean continueToNextRow = true;
			boolean anyOutput = false;
			rowID = 0;
			colID = 0;
			{
				RowIterator keyRowIterator = null;
				HashSet allRowKeys = new HashSet();
				if (inData.length > 0) {
					keyRowIterator = inData[0].iterator();
				}
				// Each pass builds one output row. The loop ends when rowID reaches the input row
				// count, or in include and replace mode when no input row is left to pair. For
				// example, with 3 input rows, passes 1 to 3 add rows and pass 4 is built but
				// dropped. With an empty input, nothing is added and execute throws below.
				while (continueToNextRow) {
					hasErrorsForLine[0] = false;
					// Row keys come from the input rows in order. Once the input runs out, keys
					// Row<rowID> are made, and rowID is raised until the key is unused; for
					// example, Row3 already taken gives Row4.
					DataRow keyDataRow = (((keyRowIterator) != null) && (keyRowIterator
							.hasNext())) ? keyRowIterator.next() : null;
					RowKey rk = null;
					rk = (keyDataRow != null) ? keyDataRow.getKey()
							: new RowKey("Row" + rowID);
					while (allRowKeys.contains(rk.toString())) {
						rowID++;
						rk = (keyDataRow != null) ? keyDataRow.getKey()
								: new RowKey("Row" + rowID);
					}
					allRowKeys.add(rk.toString());
					Vector allDataCells = new Vector();
					try {
						cellFile = new File(tmpDirF, m_jobname + "_"
								+ cellFileNumberString + "-out.mae");
						// The whole result file is read into one string. Text with no structure
						// gives a missing cell and marks the row as failed.
						if (cellFile.exists()) {
							StringBuffer sb = new StringBuffer();
							String line;

							BufferedReader reader = null;
							reader = new BufferedReader(
									new FileReader(cellFile));
							// The reader is also tracked so releaseTempResources can close it on
							// any exit path.
							allTempReaders.add(reader);
							while ((line = reader.readLine()) != null) {
								sb.append(line + MAEFileUtils.newline);
							}
							reader.close();

							String sbString = sb.toString();

							if (!MAEFileUtils.hasAnyMaestro(sbString)) {
								allDataCells.add(DataType.getMissingCell());
								hasErrorsForLine[0] = true;
							} else {

								int sbPlace = -1;
								// When the s_m_m2io_version header is found, only the text after
								// the first closing brace that follows it is kept; otherwise the
								// whole text is used. In both cases the text goes with allProps to
								// addAllPropertiesInAllMaestroToHashSet before the cell is made.
								if ((sbPlace = sbString
										.indexOf("s_m_m2io_version")) >= 0) {
									int sbEndPlace = -1;
									sbEndPlace = sbString.indexOf("}", sbPlace);
									Object cellStr = sbString.substring(
											sbEndPlace + 1).trim();
									MAEFileUtils
											.addAllPropertiesInAllMaestroToHashSet(
													cellStr.toString(),
													allProps, m_exec, logger,
													tmpDirF, allTempFiles);
									allDataCells.add(MAEFileUtils
											.createMaestroInstance(
													cellStr.toString(), null,
													logger));

								} else {
									Object cellStr = sb.toString();
									MAEFileUtils
											.addAllPropertiesInAllMaestroToHashSet(
													cellStr.toString(),
													allProps, m_exec, logger,
													tmpDirF, allTempFiles);
									allDataCells.add(MAEFileUtils
											.createMaestroInstance(
													cellStr.toString(), null,
													logger));
								}
							}

							cellFileNumber++;

							cellFileNumberString = String.format("%d",
									new Integer(cellFileNumber));
						} else {
							// A missing result file gives a missing cell and marks the row as
							// failed. On the first such file, finishPopulatingAllPropertiesMaestro
							// runs once with the spec creators and ctPlace, guarded by finished.
							allDataCells.add(DataType.getMissingCell());
							cellFileNumber++;

							cellFileNumberString = String.format("%d",
									new Integer(cellFileNumber));
							hasErrorsForLine[0] = true;
							if (!finished) {
								MAEFileUtils
										.finishPopulatingAllPropertiesMaestro(
												allProps, redoDataTableSpec,
												0, dataColumnSpecCreators,
												ctPlace);
								finished = true;
							}
						}
					} catch (ArrayIndexOutOfBoundsException aibe) {
						// An ArrayIndexOutOfBoundsException ends the loop without adding this row,
						// finishing the property step if it has not run yet.
						continueToNextRow = false;
						if (!finished) {
							MAEFileUtils
									.finishPopulatingAllPropertiesMaestro(
											allProps, redoDataTableSpec,
											0, dataColumnSpecCreators,
											ctPlace);
							finished = true;
						}
					} catch (java.lang.OutOfMemoryError ex) {
						// Memory errors and other exceptions release temp resources, set the ERROR
						// status and are rethrown.
						logger.error("OutOfMemoryError: message='"
								+ ex.getMessage() + "'");
						releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
						setStatus(Status.ERROR);
						beforeCanceledException();
						throw ex;
					} catch (Exception ex) {
						logger.error("Exception: message='" + ex.getMessage()
								+ "'");
						releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
						setStatus(Status.ERROR);
						beforeCanceledException();
						throw ex;
					}

					// Include and replace mode pair the result with an input row. A missing result
					// always moves on to the next input row. A present one moves on only when its
					// key string differs from currentRowID, the stripped key of the row last
					// taken. When no input row is left, the loop ends.
					if ((m_onlyIncludeInput || m_replaceColumn)
							&& !allDataCells.isEmpty()) {
						DataCell dataCell = (DataCell) allDataCells
								.remove(0);
						if (!dataCell.isMissing()) {
							String dataCellKey = MAEFileUtils
									.getKeyString(dataCell);
							if (((currentRowID == null) || (!currentRowID
									.equals(dataCellKey)))
									&& inRowIterator.hasNext()) {
								currentDataRow = inRowIterator.next();
								currentUID = rk.toString();
								currentRowID = MAEFileUtils
										.stripTitleDelimiter(currentUID);
							}
						} else if (inRowIterator.hasNext()) {
							currentDataRow = inRowIterator.next();
							currentUID = rk.toString();
							currentRowID = MAEFileUtils
									.stripTitleDelimiter(currentUID);
						} else {
							currentDataRow = null;
							continueToNextRow = false;

						}
						// Builds the cells in the same order as the spec above: in replace mode
						// the result takes the selected column's place, and in include mode it
						// follows all input cells. In result-only mode, allDataCells holds just
						// the result cell.
						if (currentDataRow != null) {
							int colPlaceTmp = -1;
							if (m_columnName != null) {
								colPlaceTmp = inData[0].getDataTableSpec()
										.findColumnIndex(m_columnName);
							}
							for (int inColumn = 0; inColumn < inData[0]
									.getDataTableSpec().getNumColumns(); inColumn++) {
								if (!m_onlyIncludeInput && inColumn == colPlaceTmp) {
									allDataCells.add(dataCell);
								} else {
									allDataCells.add(currentDataRow
											.getCell(inColumn));
								}
							}
							if (m_onlyIncludeInput) {
								allDataCells.add(dataCell);
							}
						}
					}
					// The log file for pass n is <jobname>_n.log. A missing one gives a missing
					// cell and marks the row as failed.
					if (m_includeLog) {
						try {
							cellFile = new File(tmpDirF, String.format(
									"%s_%s%s", m_jobname, logFileNumberString,
									".log"));
							if (cellFile.exists()) {
								allDataCells
										.add(MAEFileUtils
												.createTextFileInstance(cellFile));
							} else {
								allDataCells.add(DataType.getMissingCell());
								hasErrorsForLine[0] = true;
							}
							logFileNumber++;

							logFileNumberString = String.format("%d",
									new Integer(logFileNumber));
						} catch (ArrayIndexOutOfBoundsException aibe) {
							continueToNextRow = false;
						} catch (java.lang.OutOfMemoryError ex) {
							logger.error("OutOfMemoryError: message='"
									+ ex.getMessage() + "'");
							releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
							setStatus(Status.ERROR);
							beforeCanceledException();
							throw ex;
						} catch (Exception ex) {
							logger.error("Exception: message='"
									+ ex.getMessage() + "'");
							releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
							setStatus(Status.ERROR);
							beforeCanceledException();
							throw ex;
						}
					}
					// rowID counts the rows already added, so this stops the loop after one row
					// per input row.
					if (rowID >= inData[0].size()) {
						continueToNextRow = false;
					}

					// A cancel during read-back releases temp resources and throws before any
					// output table is built.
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
						notifyViews(thisObj);
						releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
						beforeCanceledException();
						throw new Exception("Canceled");
					}

					// Only rows that pass every stop check are added. rowID then counts the added
					// row, and hasErrors and hasAllErrors are updated from this row's flag.
					if (continueToNextRow) {
						anyOutput = true;
						DataCell[] dc = new DataCell[allDataCells.size()];
						int q = 0;
						for (Enumeration en = allDataCells.elements(); en
								.hasMoreElements();) {
							dc[q++] = (DataCell) en.nextElement();
						}
						row = new DefaultRow(rk, dc);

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
			}
			// Any added row counts as output, even one made only of missing cells; in that case
			// the run still finishes, with a warning.
			if (anyOutput) {
				logger.info("Finished preparing output: time "
						+ (System.currentTimeMillis() - prevTimeOutput) / 1000.0
						+ " seconds");
				// populateOutputDataTables fills outputBT from bdc, using the column specs and
				// creators collected above.
				MAEFileUtils.populateOutputDataTables(outputBT, bdc,
						redoDataTableSpec, allColumnSpecs,
						dataColumnSpecCreators, exec);

				releaseTempResources(allTempReaders, allTempFiles, tmpDirF);

				// m_hasErrors is kept for saveSettingsTo and brings the warning back when the
				// settings are loaded.
				m_hasErrors = hasErrors[0];
				if (m_hasErrors) {
					setWarningMessage("Results of last execution has error(s)");
				}

				exec.setProgress(1.0, "Finished");
				m_isRunning = false;
				m_status = "Finished";
				m_isComplete = true;

				notifyViews(this);

				m_exec = null; // clean up at end of execution
				m_endOfExecutionTime = System.currentTimeMillis();
			} else {
				// When no output row was added, JobHostManager checks the scripts variable, the
				// node is flagged as errored, viewShouldLogOnError and viewText go to
				// logViewsOnError, and temp resources are released before the exception.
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
				releaseTempResources(allTempReaders, allTempFiles, tmpDirF);

				throw new Exception("Output files not found.");
			}

			return outputBT;
		} else {
			throw new Exception("License is not correctly set");
		}
	}

	/**
	 * Closes every reader opened for result files and every view and exec stream. Files are
	 * deleted only when the delete.temp preference is on: both the files in the temp directory
	 * whose names start with the job name and those listed in allTempFiles.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders,
			Vector<File> allTempFiles, File tmpDirF) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '"
					+ m_jobname + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					m_jobname, tmpDirF);
			MAEFileUtils.clearFiles(allTempFiles);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void reset() {
	}

	/**
	 * {@inheritDoc}
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inData)
			throws InvalidSettingsException {

		// configure collects all problems first and throws one InvalidSettingsException joining
		// them with " and ". For example, a bad sbc file plus no structure column gives ".sbc File
		// 'x' not set properly and Input needs to be correct type MaestroValue,".
		Vector invalidSettingsStrings = new Vector();

		// The output mode flags follow the same rules as in execute, including switching
		// m_outputUpdate on when no mode is chosen, so the spec built here matches the table
		// execute builds.
		boolean m_onlyIncludeInput = false;
		boolean m_replaceColumn = false;
		String m_outColName = "CT";
		if (m_outputInclude) {
			m_onlyIncludeInput = true;
		}
		if (m_outputUpdate) {
			m_replaceColumn = true;
		}
		if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
			m_outputUpdate = true;
			m_replaceColumn = true;
		}

		/* "--sbc-file=FILE" - begin */
		if ((m_sbcFileName != null)
				&& (m_sbcFileName.trim().length() > 0)
				&& !(new File(m_sbcFileName).exists() && (new File(m_sbcFileName)
						.isFile()))) {
			// A non-blank sbc name must name an existing regular file.
			invalidSettingsStrings.add(".sbc File '" + m_sbcFileName
					+ "' not set properly");
		}
		/* "--sbc-file=FILE" - end */

		/* "-hostname" - begin */
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		/* "-hostname" - end */

		if ((inData != null) && (inData[0] != null) && (m_columnName != null)
				&& (inData[0].getColumnSpec(m_columnName) == null)) {
			// A stored column name that is absent from the input is dropped, so the search below
			// picks the first column compatible with MaestroValue; a renamed upstream column
			// therefore makes the node switch to that column.
			m_columnName = null;
		}
		if ((m_columnName == null) || (m_columnName.trim().length() == 0)) {
			for (int i = 0; i < inData[0].getNumColumns(); i++) {
				DataType dt = inData[0].getColumnSpec(i).getType();
				if (dt.isCompatible(MaestroValue.class)) {
					m_columnName = inData[0].getColumnSpec(i).getName();
					break;
				}
			}
		}
		// If there is still no usable column, the error is recorded and spec building goes on.
		if ((m_columnName == null) || (m_columnName.trim().length() == 0)
				|| (inData == null) || (inData[0] == null)
				|| (inData[0].getColumnSpec(m_columnName) == null)
				|| (!inData[0].getColumnSpec(m_columnName).getType()
						.isCompatible(MaestroValue.class))) {
			invalidSettingsStrings
					.add("Input needs to be correct type MaestroValue,");
		}

		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}
		DataColumnSpecCreator dcsc = null;
		if (inData.length == 0) {
			{
				DataColumnSpecCreator outSpecCreator = new DataColumnSpecCreator(
						m_outColName, DataType.getType(MaestroCell.class));
				dataColumnSpecCreators[0].add(outSpecCreator);
				if (m_onlyIncludeInput || m_replaceColumn) {
					DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0]
							.remove(0);
					int colPlaceTmp = -1;
					if (m_columnName != null) {
						colPlaceTmp = inData[0].findColumnIndex(m_columnName);
					}
					for (int inColumn = 0; inColumn < inData[0].getNumColumns(); inColumn++) {
						String oldColumnName = inData[0].getColumnSpec(
								inColumn).getName();
						if (!m_onlyIncludeInput && inColumn == colPlaceTmp) {
							dataColumnSpecCreators[0].add(dcscTmp);
						} else {
							DataColumnSpecCreator tmpDCSP;
							dataColumnSpecCreators[0]
									.add((tmpDCSP = new DataColumnSpecCreator(
											inData[0].getColumnSpec(inColumn))));
							if (oldColumnName.equals("CT")) {
								tmpDCSP.setName(oldColumnName + "_input");
							}
						}
					}
					if (m_onlyIncludeInput) {
						dataColumnSpecCreators[0].add(dcscTmp);
					}
				}
			}

			if (m_includeLog) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log",
						TextFileCell.TYPE));
			}
		} else {
			{
				// For a non-empty input, the new CT column copies the ct_fields property of the
				// selected input column when it has one. The same include or replace reordering as
				// in execute then follows.
				int oldColIdx = inData[0].findColumnIndex(thisObj.m_columnName);

				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(
						"CT", DataType.getType(MaestroCell.class)));
				Hashtable props = new Hashtable();
				String oldProps = "";
				if (oldColIdx >= 0) {
					oldProps = inData[0].getColumnSpec(oldColIdx).getProperties()
							.getProperty("ct_fields");
				}
				if (oldProps != null) {
					props.put("ct_fields", oldProps);
				}
				DataColumnProperties dcp = new DataColumnProperties(props);
				dcsc.setProperties(dcp);

				DataColumnSpecCreator dcscTmp = null;
				if (m_onlyIncludeInput || m_replaceColumn) {
					dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0]
							.remove(0);
					int colPlaceTmp = -1;
					if (m_columnName != null) {
						colPlaceTmp = inData[0].findColumnIndex(m_columnName);
					}
					for (int inColumn = 0; inColumn < inData[0].getNumColumns(); inColumn++) {
						String oldColumnName = inData[0].getColumnSpec(
								inColumn).getName();
						if (!m_onlyIncludeInput && inColumn == colPlaceTmp) {
							dataColumnSpecCreators[0].add(dcscTmp);
						} else {
							DataColumnSpecCreator tmpDCSP;
							dataColumnSpecCreators[0]
									.add((tmpDCSP = new DataColumnSpecCreator(
											inData[0].getColumnSpec(inColumn))));
							if (oldColumnName.equals("CT")) {
								tmpDCSP.setName(oldColumnName + "_input");
							}
						}
					}
					if (m_onlyIncludeInput) {
						dataColumnSpecCreators[0].add(dcscTmp);
					}
				}
			}

			// The Log column is appended last, matching execute.
			if (m_includeLog) {
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("Log",
						TextFileCell.TYPE));
			}

		}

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

		// Turns each creator into a spec in list order. Slot 0 stays null when no creator is left,
		// e.g. replace mode on an input with no columns.
		DataTableSpec dts[] = new DataTableSpec[1];
		for (int i = 0; i < 1; i++) {
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec allDataColumnSpecsForTable[] = new DataColumnSpec[dataColumnSpecCreators[i]
						.size()];
				int j = 0;
				for (Enumeration en = dataColumnSpecCreators[i].elements(); en
						.hasMoreElements();) {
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
		// Writes every setting plus hostname and the running bundle's Bundle-Version header;
		// m_jobname holds the name of the last run. These keys must match those read in
		// validateSettings and loadValidatedSettingsFrom.
		settings.addBoolean(CFG_HAS_ERRORS, m_hasErrors);
		settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
		settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
		settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
		settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addString(CFG_FORCE_FIELD, m_forceField);
		settings.addString(CFG_SOLVENT, m_solvent);
		settings.addString(CFG_ELECTROSTATICS, m_electrostatics);
		settings.addString(CFG_DIELECTRIC_CONSTANT, m_dielectricConstant);
		settings.addString(CFG_CHARGE_TYPE, m_chargeType);
		settings.addString(CFG_MINIMIZATION_ALGORITHM, m_minalgo);
		settings.addString(CFG_MAX_NUM_MIN_STEPS, m_maxNumMinSteps);
		settings.addString(CFG_CONVERGE_ON, m_convergeOn);
		settings.addString(CFG_CONVERGENCE_THRESHOLD, m_convThreshold);
		settings.addString(CFG_CUTOFF_TYPE, m_cutoffType);
		settings.addString(CFG_VAN_DER_WAALS, m_vanDerWaals);
		settings.addString(CFG_ELECTRO_CUTOFF, m_electroCutoff);
		settings.addString(CFG_HBOND_CUTOFF, m_hbondCutoff);
		settings.addString(CFG_SBC_FILE_NAME, m_sbcFileName);
		settings.addString(CFG_COLUMN_NAME_COORD_1, m_columnNameCoord1);
		settings.addString(CFG_COLUMN_NAME_COORD_2, m_columnNameCoord2);
		settings.addBoolean(CFG_USE_COLUMN_COORD_1, m_useColumnCoord1);
		settings.addBoolean(CFG_USE_COLUMN_COORD_2, m_useColumnCoord2);
		settings.addString(CFG_COORDINATE_LIST_1, m_coordinateList1);
		settings.addString(CFG_COORDINATE_LIST_2, m_coordinateList2);
		settings.addDoubleArray(CFG_COORDINATE_VALUES_1, m_coordinateValues1);
		settings.addDoubleArray(CFG_COORDINATE_VALUES_2, m_coordinateValues2);
		settings.addBoolean(CFG_USE_SECOND_COORD, m_useSecondCoord);
		settings.addString(CFG_COORD_TYPE, m_coordType);
		settings.addString(CFG_JOB_NAME, m_jobname);
		settings.addString("hostname", m_hostname);
		settings.addString("draralin_plugin_version", DraralinUIPlugin
				.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// The stored Bundle-Version is compared with the running one only to log a message. A
		// missing key, or any failure here, is ignored.
		String loadedVersionString = "";

		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) {

		}

		try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders().get("Bundle-Version");

			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes v10036"
						+ ", current version='" + currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='"
						+ loadedVersionString + "' current version='"
						+ currentVersionString + "'");
			}
		} catch (Exception ex) {

		}

		// Most settings are optional: a missing key leaves the current value in place, so settings
		// lacking them still load. include_log, forcefield, solvent, electrostatics,
		// dielectric_constant, minalgo, max_num_min_steps, jobname and hostname are required and
		// throw when missing.
		try {
			m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
		} catch (InvalidSettingsException e) {
		}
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
		m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
		try {
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception ex) {
		}
		// The stored force field is checked against m_allowedFFLDs by FFLDUtils.validateFFLD.
		m_forceField = FFLDUtils.validateFFLD(settings.getString(CFG_FORCE_FIELD), m_allowedFFLDs);
		m_solvent = settings.getString(CFG_SOLVENT);
		m_electrostatics = settings.getString(CFG_ELECTROSTATICS);
		m_dielectricConstant = settings.getString(CFG_DIELECTRIC_CONSTANT);
		try {
			m_chargeType = settings.getString(CFG_CHARGE_TYPE);
		} catch (InvalidSettingsException iex) {
		}
		m_minalgo = settings.getString(CFG_MINIMIZATION_ALGORITHM);
		m_maxNumMinSteps = settings.getString(CFG_MAX_NUM_MIN_STEPS);
		try {
			m_convergeOn = settings.getString(CFG_CONVERGE_ON);
		} catch (InvalidSettingsException iex) {
		}
		try {
			m_convThreshold = settings.getString(CFG_CONVERGENCE_THRESHOLD);
		} catch (InvalidSettingsException iex) {
		}
		try {
			m_cutoffType = settings.getString(CFG_CUTOFF_TYPE);
		} catch (InvalidSettingsException iex) {
		}
		try {
			m_vanDerWaals = settings.getString(CFG_VAN_DER_WAALS);
		} catch (InvalidSettingsException iex) {
		}
		try {
			m_electroCutoff = settings.getString(CFG_ELECTRO_CUTOFF);
		} catch (InvalidSettingsException iex) {
		}
		try {
			m_hbondCutoff = settings.getString(CFG_HBOND_CUTOFF);
		} catch (InvalidSettingsException iex) {
		}
		try {
			m_sbcFileName = settings.getString(CFG_SBC_FILE_NAME);
			// a stored file URL is turned back into a plain path
			if (!(new File(m_sbcFileName).exists())) {
				try {
					// For example, a stored file:/data/scan.sbc that is not a path on disk becomes
					// /data/scan.sbc. Other protocols and text that is not a URL stay unchanged.
					if ((new URL(m_sbcFileName)).getProtocol().equals(
							"file")) {
						String prevVal = m_sbcFileName;
						m_sbcFileName = (new URL(m_sbcFileName)).getFile()
								.toString();
						logger.info("converting '" + prevVal + " to "
								+ m_sbcFileName);
					}
				} catch (MalformedURLException muex) {
				}
			}
		} catch (InvalidSettingsException iex) {
		}
		try {
			m_columnNameCoord1 = settings.getString(CFG_COLUMN_NAME_COORD_1);
		} catch (Exception ex) {
		}
		try {
			m_columnNameCoord2 = settings.getString(CFG_COLUMN_NAME_COORD_2);
		} catch (Exception ex) {
		}
		try {
			m_useColumnCoord1 = settings.getBoolean(CFG_USE_COLUMN_COORD_1);
		} catch (InvalidSettingsException iex) {
		}
		try {
			m_useColumnCoord2 = settings.getBoolean(CFG_USE_COLUMN_COORD_2);
		} catch (InvalidSettingsException iex) {
		}
		try {
			m_coordinateList1 = settings.getString(CFG_COORDINATE_LIST_1);
		} catch (InvalidSettingsException iex) {
		}
		try {
			m_coordinateList2 = settings.getString(CFG_COORDINATE_LIST_2);
		} catch (InvalidSettingsException iex) {
		}
		try {
			m_coordinateValues1 = settings.getDoubleArray(CFG_COORDINATE_VALUES_1);
		} catch (InvalidSettingsException iex) {
		}
		try {
			m_coordinateValues2 = settings.getDoubleArray(CFG_COORDINATE_VALUES_2);
		} catch (InvalidSettingsException iex) {
		}
		try {
			m_useSecondCoord = settings.getBoolean(CFG_USE_SECOND_COORD);
		} catch (InvalidSettingsException ex) {
		}
		try {
			m_coordType = settings.getString(CFG_COORD_TYPE);
		} catch (InvalidSettingsException ex) {
		}
		m_jobname = settings.getString(CFG_JOB_NAME);

		m_hostname = settings.getString("hostname");

		/* "-hostname" - begin */
		try {
			// MAEFileUtils normalizes the hostname. A failure is only logged, and the loaded value
			// is kept.
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		} catch (Exception hex) {
			logger.warn(hex.getMessage());
		}
		/* "-hostname" - end */

		try {
			// Restores view text and status flags when present; the first missing key ends this
			// block and leaves the remaining values as they were. With empty view arrays, only the
			// status flags are read.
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
		} catch (InvalidSettingsException ise) {
		}

		// The warning from the last run is shown again after loading.
		if (m_hasErrors) {
			setWarningMessage("Results of last execution has error(s)");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Mirrors loadValidatedSettingsFrom without changing any field. Only the keys required
		// there can throw here; every optional read is wrapped and ignored.
		String loadedVersionString = "";

		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) {

		}

		try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders().get("Bundle-Version");

			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before Draralin "
						+ "nodes v10036, current version='"
						+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='"
						+ loadedVersionString
						+ "' current version='"
						+ currentVersionString + "'");
			}
		} catch (Exception ex) {

		}

		try {
			settings.getBoolean(CFG_HAS_ERRORS);
		} catch (InvalidSettingsException e) {
		}
		try {
			settings.getString(CFG_OUTPUT_UPDATE);
		} catch (Exception ex) {
		}
		try {
			settings.getString(CFG_OUTPUT_NOTHING);
		} catch (Exception ex) {
		}
		try {
			settings.getBoolean(CFG_OUTPUT_INCLUDE);
		} catch (InvalidSettingsException e) {
		}
		settings.getBoolean(CFG_INCLUDE_LOG);
		try {
			settings.getString(CFG_COLUMN_NAME);
		} catch (Exception ex) {
		}
		settings.getString(CFG_FORCE_FIELD);
		settings.getString(CFG_SOLVENT);
		settings.getString(CFG_ELECTROSTATICS);
		settings.getString(CFG_DIELECTRIC_CONSTANT);
		try {
			settings.getString(CFG_CHARGE_TYPE);
		} catch (InvalidSettingsException iex) {
		}
		settings.getString(CFG_MINIMIZATION_ALGORITHM);
		settings.getString(CFG_MAX_NUM_MIN_STEPS);
		try {
			settings.getString(CFG_CONVERGE_ON);
		} catch (InvalidSettingsException iex) {
		}
		try {
			settings.getString(CFG_CONVERGENCE_THRESHOLD);
		} catch (InvalidSettingsException iex) {
		}
		try {
			settings.getString(CFG_CUTOFF_TYPE);
		} catch (InvalidSettingsException iex) {
		}
		try {
			settings.getString(CFG_VAN_DER_WAALS);
		} catch (InvalidSettingsException iex) {
		}
		try {
			settings.getString(CFG_ELECTRO_CUTOFF);
		} catch (InvalidSettingsException iex) {
		}
		try {
			settings.getString(CFG_HBOND_CUTOFF);
		} catch (InvalidSettingsException iex) {
		}
		try {
			settings.getString(CFG_SBC_FILE_NAME);
		} catch (InvalidSettingsException iex) {
		}
		try {
			settings.getString(CFG_COLUMN_NAME_COORD_1);
		} catch (Exception ex) {

		}
		try {
			settings.getString(CFG_COLUMN_NAME_COORD_2);
		} catch (Exception ex) {

		}
		try {
			settings.getBoolean(CFG_USE_COLUMN_COORD_1);
		} catch (InvalidSettingsException iex) {
		}
		try {
			settings.getBoolean(CFG_USE_COLUMN_COORD_2);
		} catch (InvalidSettingsException iex) {
		}
		try {
			settings.getString(CFG_COORDINATE_LIST_1);
		} catch (InvalidSettingsException iex) {
		}
		try {
			settings.getString(CFG_COORDINATE_LIST_2);
		} catch (InvalidSettingsException iex) {
		}
		try {
			settings.getDoubleArray(CFG_COORDINATE_VALUES_1);
		} catch (InvalidSettingsException iex) {
		}
		try {
			settings.getDoubleArray(CFG_COORDINATE_VALUES_2);
		} catch (InvalidSettingsException iex) {
		}
		try {
			settings.getBoolean(CFG_USE_SECOND_COORD);
		} catch (InvalidSettingsException ex) {
		}
		try {
			settings.getString(CFG_COORD_TYPE);
		} catch (InvalidSettingsException ex) {
		}
		settings.getString(CFG_JOB_NAME);
		settings.getString("hostname");
	}

	/**
	 * {@inheritDoc}
	 */
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		try {

			// Reads the internalData.xml written by saveInternals. An absent file leaves the state
			// unchanged, a missing status key is rethrown as an IOException with the original
			// cause, and a bad view entry is skipped.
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
				for (int viewNum = 0; viewNum < beforeViewText.length; viewNum++) {
					try {
						Config subConfig = config.getConfig("view_" + viewNum);
						viewText[viewNum] = subConfig.getString("view");
						beforeViewText[viewNum] = subConfig.getString("bview");
						afterViewText[viewNum] = subConfig.getString("aview");
						viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
					} catch (Exception ise) {
					}
				}
			}
		} catch (InvalidSettingsException e) {
			final IOException ioe = new IOException(e.getMessage());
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

		// Stores the status flags and the per-view text in internalData.xml in the node's internal
		// directory, with one sub-config view_n per view; null text is stored as an empty string.
		Config config = new NodeSettings("MMCoordinateScan_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		for (int viewNum = 0; viewNum < beforeViewText.length; viewNum++) {
			Config subConfig = config.addConfig("view_" + viewNum);
			if (viewText[viewNum] != null) {
				// Form feed characters are removed before saving, and the cleaned text also
				// replaces the entry in viewText.
				viewText[viewNum] = viewText[viewNum].replaceAll(String
						.valueOf('\f'), "");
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
