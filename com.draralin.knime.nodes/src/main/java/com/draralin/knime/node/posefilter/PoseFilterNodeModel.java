/*
 * Runs an external pose filter script as a KNIME node over a column of MaestroValue cells.
 * configure checks the settings and declares a one-column output. execute writes the chosen column
 * to a temporary .mae file, builds a command line from the criteria and distance settings, and
 * runs it on a background thread while a second thread feeds the log into the node's view. Once
 * both threads are joined, the script's -out.mae file is parsed into one output row per entry.
 * Status flags and view text are shared with views through notifyViews and kept by
 * saveInternals/loadInternals, while settings pass through saveSettingsTo, validateSettings and
 * loadValidatedSettingsFrom.
 */
package com.draralin.knime.node.posefilter;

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
 * This is the model implementation of PoseFilter.
 * 
 */
public class PoseFilterNodeModel extends SchroNodeModel {

	/**
	 * Set to this in the constructor and handed to the utility calls made from the anonymous
	 * threads in execute, which receive it as the model whose views they update.
	 */
	PoseFilterNodeModel thisObj = null;
	static String nodeName = "PoseFilter";

	/**
	 * Formats the current time as "HH:mm:ss MM.dd.yyyy"; if building or using that pattern throws,
	 * it falls back to the locale's short-date, long-time format, so a string is returned either
	 * way.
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

	/**
	 * One-element arrays give the process and its run flags a single slot, index 0, that the
	 * background threads and the MAEFileUtils helpers can write into by reference.
	 */
	Process[] procs = new Process[1];
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];

	/**
	 * Per-view stream counters; the addToView arrays are created with length zero in the
	 * constructor, so there are no add-on view slots and loops over them run no iterations.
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
	 * Delegates the reset of slot procNum's view streams and text to MAEFileUtils, passing every
	 * view array so the helper can reach all of them; views are refreshed only when the helper
	 * reports that something changed.
	 */
	public void clearProc(int procNum) {
		boolean needsToNotify = MAEFileUtils.clearProc(viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream,
				addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, execISout, execISerr, logger, procNum);
		if (needsToNotify)
			notifyViews(this);
	}

	/**
	 * Like clearProc, but reloads the view data for slot procNum, also passing the before/after
	 * text, view files and process array the helper needs to reopen the sources; no view
	 * notification is sent from here.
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
	 * Each CFG_ constant is the settings key under which the matching m_ field is saved and
	 * loaded. m_fn_columnName is not a setting: execute fills it with the bare name of the
	 * temporary input file.
	 */
	static String CFG_COLUMN_NAME = "column_name";
	String m_columnName;
	String m_fn_columnName;

	static String CFG_INCLUDE_INPUT = "include_input";
	boolean m_includeInput;

	/**
	 * The numeric settings are kept as strings because execute pastes them into the command line
	 * verbatim; they are never parsed here.
	 */
	static String CFG_ASL_EXPRESSION = "asl_expression";
	public String m_aslExpression;

	static String CFG_DISTANCE_TO_CONSIDER = "distance_to_consider";
	public String m_distanceToConsider;

	static String CFG_CONTACT_MAX_DISTANCE = "contact_max_distance";
	public String m_contactMaxDistance;

	static String CFG_RING_MAX_DISTANCE = "ring_max_distance";
	public String m_ringMaxDistance;

	static String CFG_AROMATIC_MAX_DISTANCE = "aromatic_max_distance";
	public String m_aromaticMaxDistance;

	/**
	 * Passed as the -match argument; defaults to "all" in the constructor.
	 */
	static String CFG_MUST_MATCH = "must_match";
	String m_mustMatch;

	/**
	 * Two parallel arrays: entry i of the ASL array and entry i of the criteria array are set
	 * together when legacy settings are converted, and execute numbers the criteria 1, 2, … in
	 * order.
	 */
	static String CFG_FILTER_CRITERIA_CRITERIA = "filter_criteria_criteria";
	static String CFG_FILTER_CRITERIA_ASL = "filter_criteria_asl";

	String[] m_filterCriteria_criteria;
	String[] m_filterCriteria_asl;

	static String CFG_CONSIDER_RING = "consider_ring";
	boolean m_considerRing;

	static String CFG_CONSIDER_AROMATIC = "consider_aromatic";
	boolean m_considerAromatic;

	static String CFG_CONSIDER_HBOND = "consider_hbond";
	boolean m_considerHbond;

	static String CFG_HBOND_DISTANCE_CUTOFF = "hbond_dist_cutoff";
	public String m_hbondDistCutoff;

	static String CFG_HBOND_DONOR_ANGLE_CUTOFF = "hbond_donor_angle_cutoff";
	public String m_hbondDonorAngleCutoff;

	static String CFG_HBOND_ACCEPTOR_ANGLE_CUTOFF = "hbond_acceptor_cutoff";
	public String m_hbondAcceptorAngleCutoff;

	/**
	 * Script name placed right after MAEFileUtils.DRARALIN_RUN at the start of the command line.
	 */
	static final String POSE_FILTER_SCRIPT = "pose_filter.py";

	public static NodeLogger logger = NodeLogger
			.getLogger(PoseFilterNodeModel.class);

	/**
	 * View text state for the single view slot; it is reset on each execute, shown by the views
	 * and written out by saveInternals.
	 */
	public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;

	/**
	 * Set to the wall-clock time at the end of a successful execute; stays 0 until then.
	 */
	public long m_endOfExecutionTime = 0l;

	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;
	public InputStream[] execISout;
	public InputStream[] execISerr;

	/**
	 * Passes 1 and 1 to the superclass, matching the single input table inData[0] and the single
	 * output table that execute returns. Every per-view array gets length 1 and every add-on array
	 * length 0; the loops below start the view text as empty strings rather than null.
	 */
	protected PoseFilterNodeModel() {
		super(1, 1);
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
		m_includeInput = true;
		m_aslExpression = "";
		// Defaults for settings absent from older saved settings: loadValidatedSettingsFrom wraps
		// those keys in try blocks, so these values survive when a key is missing.
		m_distanceToConsider = "3.0";
		m_contactMaxDistance = "5.0";
		m_ringMaxDistance = "5.0";
		m_aromaticMaxDistance = "5.0";

		m_mustMatch = "all";
		m_considerRing = false;
		m_considerAromatic = false;
		m_considerHbond = false;
		m_hbondDistCutoff = "2.5";
		m_hbondDonorAngleCutoff = "90.0";
		m_hbondAcceptorAngleCutoff = "60.0";

		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		m_endOfExecutionTime = 0L;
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
		// The view-updating thread and the final process are held in one-slot arrays so the helper
		// MAEFileUtils.waitForExecThreadAndUpdateViews can read and clear them.
		m_thread = new Thread[1];
		m_thread[0] = null;
		m_procArr = new java.lang.Process[1];
		m_procArr[0] = null;
		thisObj = this;
	}

	Thread[] m_thread;

	public java.lang.Process[] m_procArr;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		// Filled by writeTypeToFileFromColumn while it writes the input file; the map is passed in
		// and is not read again in this method.
		HashMap[] dataRowsToNums = new HashMap[1];
		for (int i = 0; i < 1; i++) {
			dataRowsToNums[i] = new HashMap();
		}

		String newline = MAEFileUtils.newline;

		// Clears job ids left from an earlier run before new ones are collected.
		allJobIdsToWaitFor.removeAllElements();

		// Files and readers gathered here are closed or deleted on every exit path below: cancel,
		// thread error, and normal completion.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		// Setup checks come first: the license, then the temp directory from preferences, then the
		// environment variable. Each failure throws before any file or process is created.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}
		String tmpdirpath = DraralinUIPlugin.getDefault()
				.getPreferenceStore().getString("temp.dir");
		final File tmpdir = new File(tmpdirpath);

		if (!(tmpdir.exists() && tmpdir.isDirectory())) {
			throw new Exception("Temporary Directory '"
					+ tmpdirpath
					+ "' does not exist, "
					+ "please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
		}

		String DRARALIN = MAEFileUtils.getenv("DRARALIN");

		// Before throwing, the status flags are set to the error state and views are notified, so
		// the view shows "Error" rather than the previous run's status.
		if (DRARALIN == null) {
			FileNotFoundException fnfe = new FileNotFoundException(
					"DRARALIN variable not set");

			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);

			throw fnfe;
		}

		String scriptNoDotParent = (DRARALIN + MAEFileUtils.separator);

		// Builds the criteria part of the command line. Example: ASL array ["A","B"] and criteria
		// [" ring","hbond"] give " -asl 'A'  -asl 'B'  -ring 1  -hbond 2 ". Each criterion is
		// trimmed and paired with its 1-based position. Null arrays are replaced by empty ones,
		// which then add nothing.
		String asl = "";
		if (m_filterCriteria_asl == null) {
			m_filterCriteria_asl = new String[0];
		}
		if (m_filterCriteria_criteria == null) {
			m_filterCriteria_criteria = new String[0];
		}
		for (int i = 0; i < m_filterCriteria_asl.length; i++) {
			asl += " -asl '" + m_filterCriteria_asl[i] + "' ";
		}
		for (int j = 0; j < m_filterCriteria_criteria.length; j++) {
			asl += " -" + m_filterCriteria_criteria[j].trim() + " "
					+ (j + 1) + " ";
		}

		// Stored in a field so the exec thread and the MAEFileUtils helpers can report progress
		// and check for cancellation.
		m_exec = exec;

		final String cmdlines[] = new String[1];
		// Per-row error tracking: hasAllErrors starts true and is cleared by the first row added
		// without a line error; hasErrors becomes true if any added row had one.
		boolean[] hasErrors = new boolean[1];
		boolean[] hasAllErrors = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];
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

		String cmdline = MAEFileUtils.DRARALIN_RUN + " " + POSE_FILTER_SCRIPT;

		// If the configured column is not in the input spec, findColumnIndex returns a negative
		// value and column 0 is used instead.
		int currentColNum = inData[0].getDataTableSpec().findColumnIndex(
				thisObj.m_columnName);
		if (currentColNum < 0)
			currentColNum = 0;
		int colNumtouse = currentColNum;

		final int procNum = 0;
		// The temp file is marked deleteOnExit and also recorded for explicit deletion. Its bare
		// name, kept in m_fn_columnName, is the prefix of the output, the log and the files that
		// cleanup removes by prefix.
		File inputFile = File.createTempFile("PoseFilter_in_", ".mae", tmpdir);

		inputFile.deleteOnExit();
		allTempFiles.add(inputFile);

		this.m_fn_columnName = inputFile == null ? "" : inputFile.getName();

		long time = System.currentTimeMillis();
		HashMap<String, String> keyToTitle = null;
		logger.info("Preparing input file '" + inputFile.getAbsolutePath()
				+ "'");
		MAEFileUtils
				.writeTypeToFileFromColumn(inputFile, inData[0], colNumtouse,
						keyToTitle, false,
						m_exec, dataRowsToNums[0], this.m_columnName);

		logger.info("Finished preparing file time "
				+ ((System.currentTimeMillis() - time) / 1000.0) + " seconds");

		// Appended after the script name: criteria, input file name, output name (the text
		// substringUntilLast returns for ".", plus "-out.mae"), then -match and the distance and
		// angle cutoffs. Both names are bare file names. The output is read back from tmpdir
		// further down, so the run is tied to that directory.
		cmdline += "  " + asl;
		cmdline += " " + this.m_fn_columnName;
		cmdline += " "
				+ MAEFileUtils.substringUntilLast(this.m_fn_columnName, ".")
				+ "-out.mae";

		cmdline += "  -match " + this.m_mustMatch + " ";
		cmdline += "  -hbond_dist_max=" + this.m_hbondDistCutoff + " ";
		cmdline += "  -hbond_donor_angle=" + this.m_hbondDonorAngleCutoff + " ";
		cmdline += "  -hbond_acceptor_angle="
				+ this.m_hbondAcceptorAngleCutoff + " ";
		cmdline += "  -contact_dist_max=" + this.m_contactMaxDistance + " ";
		cmdline += "  -ring_dist_max=" + this.m_ringMaxDistance + " ";
		cmdline += "  -aromatic_dist_max=" + this.m_aromaticMaxDistance + " ";

		cmdlines[0] = cmdline;

		// These arrays are final because the anonymous thread below captures them; errors it hits
		// are stored here and rethrown by execute after join, since run() cannot throw checked
		// exceptions to the caller.
		final BufferedDataTable[] dTables = inData;
		final Exception[] jobIdError = new Exception[1];
		final IOException[] execError = new IOException[1];

		// Starts the script, reads a job id from its stdout, and when that id is non-empty starts
		// a second command that waits for the job, replacing procs[0] with the waiting process. A
		// cancel seen right after the first launch stops the thread before any job id is read.
		final Thread exec_thread = new Thread() {
			@Override
			public void run() {
				try {
					Process nes = null;
					long startTime = System.currentTimeMillis();
					nes = MAEFileUtils.exec(cmdlines[0], null, tmpdir);
					procs[procNum] = nes;
					if (m_isCanceled) {
						return;
					}
					try {
						currentJobId = null;
						currentJobId = MAEFileUtils
								.logAndGetJobIDFromStdOutFromProc(logger,
										procs[procNum], m_exec);
					} catch (Exception ex) {
						jobIdError[0] = ex;
					}
					if (currentJobId != null && currentJobId.length() > 0) {
						String cmdLine = MAEFileUtils.getWaitForJobIDCmdLine(
								logger, currentJobId);
						logger.info("cmdLine=" + cmdLine);
						nes = MAEFileUtils.exec(cmdLine, null, tmpdir);
						procs[procNum] = nes;
						MAEFileUtils.logAndWaitForProc(logger, procs[procNum],
								m_exec);
					}

					logger.info("Completed time: "
							+ getElapsedTime(startTime));
					m_procArr[0] = nes;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		};

		// getName() gives a name with no path, so the log file is normally tmpdir/<stem>.log. The
		// other branch applies only when the stored name contains a separator.
		if (this.m_fn_columnName.indexOf(MAEFileUtils.separator) >= 0) {
			viewFiles[0] = new File((MAEFileUtils.substringUntilLast(
					this.m_fn_columnName, ".") + ".log"));
		} else {
			viewFiles[0] = new File((tmpdirpath + MAEFileUtils.separator
					+ MAEFileUtils.substringUntilLast(this.m_fn_columnName, ".") + ".log"));
		}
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

		// Marks the run as started and refreshes views before any thread begins, so the view shows
		// "Running..." during the run.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);

		exec_thread.start();
		m_stopThread[0] = false;

		// The second thread receives exec_thread and the view arrays so it can follow the running
		// process and feed its log into viewText until the exec thread ends.
		m_thread[0] = new Thread() {
			@Override
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,
						exec_thread, viewIsStream, viewStream, viewFilesIS,
						viewFilesIS2, viewTextIsHTML, viewStreamFromExec,
						beforeViewText, afterViewText, procs,
						addToViewFiles, addToViewFilesIS, addToViewFilesIS2,
						addToViewIsStream, addToViewStream,
						addToViewStreamViewNumber, execISout, execISerr,
						executableHasViewThatReadsFromStream, viewFiles,
						addToViewStreamFromExec, viewText, logger, thisObj,
						m_stopThread, m_thread, tmpdir);
			}
		};
		m_procArr[0] = null;

		m_thread[0].start();
		// Waits for the script thread first, then for the view thread, so the view has its final
		// text before results or errors are handled; any failure while waiting on the first join
		// is ignored.
		try {
			exec_thread.join();
		} catch (Throwable t) {
		}

		if (m_thread[0] != null)
			m_thread[0].join();
		m_thread[0] = null;
		m_procArr[0] = null;

		// One last pass over the view sources after both threads have finished, to catch output
		// written after the view thread's last read.
		MAEFileUtils
				.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2,
						viewStreamFromExec, addToViewStreamFromExec,
						viewStream, viewText, addToViewStream,
						addToViewStreamViewNumber, addToViewFilesIS,
						addToViewFilesIS2, viewTextIsHTML, viewIsStream,
						addToViewIsStream, beforeViewText, afterViewText,
						viewFiles, addToViewFiles,
						executableHasViewThatReadsFromStream, execISout,
						execISerr, procs);
		// A cancel during the run closes readers and view streams. If the delete.temp preference
		// is on, it also removes every tmpdir file that starts with the input stem, plus the
		// recorded temp files, and then throws "Canceled".
		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '"
						+ MAEFileUtils
								.substringUntilLast(this.m_fn_columnName, ".")
						+ "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						MAEFileUtils.substringUntilLast(this.m_fn_columnName,
								"."), tmpdir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}

		// Errors stored by the exec thread go through the same cleanup; a job-id error takes
		// precedence over an exec IOException when both are set.
		if (jobIdError[0] != null || execError[0] != null) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						MAEFileUtils.substringUntilLast(this.m_fn_columnName,
								"."), tmpdir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			throw jobIdError[0] != null ? jobIdError[0] : execError[0];
		}

		boolean[] moveRowIDForEachTable = new boolean[1];

		BufferedDataTable outputBT[] = new BufferedDataTable[1];
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}

		DataColumnSpecCreator dcsc = null;
		int dcscPlace = -1;
		HashSet<String> allProps = new HashSet<String>();
		boolean finishedProps = false;
		File f = null;
		// A missing output file throws inside the try, and the catch turns that or any other
		// exception into the same "Output file ... not found" message after setting the error
		// status and waiting for the view thread.
		try {
			f = new File(tmpdir + MAEFileUtils.separator
					+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae");
			if (!f.exists()) {
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				JobHostManager.checkScriptsVariable(logger);
				if (m_thread[0] != null && m_thread[0].isAlive()) {
					m_thread[0].join();
				}
				notifyViews(this);

				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);
				throw new Exception(
						"Output file '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
						+ "-out.mae"
						+ "' not found");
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
			notifyViews(this);

			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
					viewText);
			throw new Exception(
					"Output file '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
						+ "-out.mae"
						+ "' not found");
		}

		// The output is one "CT" column; dcscPlace records its index so
		// finishPopulatingAllPropertiesMaestro can later add column properties to it from the
		// properties collected from each entry.
		moveRowIDForEachTable[0] = true;

		dcsc = new DataColumnSpecCreator("CT", DataType
				.getType(MaestroCell.class));
		dcscPlace = dataColumnSpecCreators[0].size();
		dataColumnSpecCreators[0].add(dcsc);

		BufferedDataContainer bdc[] = new BufferedDataContainer[1];

		DataColumnSpec dcs[][] = new DataColumnSpec[1][];

		// Creates the single BufferedDataContainer in bdc[0], which rows are added to below; dcs
		// is filled by the helper and used again when the final tables are built.
		MAEFileUtils
				.populateDataContainers(bdc, dcs, dataColumnSpecCreators,
						exec);

		int rowID = 0;

		long outputTime = System.currentTimeMillis();

		logger.info("Preparing output");
		BufferedReader br = null;
		File tmpFile = null;
		// The reader is recorded in allTempReaders so every later exit path can close it; if
		// opening fails, the view thread is joined and the view text logged before rethrowing.
		try {
			br = new BufferedReader(new FileReader(
					tmpFile = new File(tmpdir + MAEFileUtils.separator
							+ MAEFileUtils.substringUntilLast(
									m_fn_columnName, ".") + "-out.mae")));
			allTempReaders.add(br);
		} catch (Exception ex) {
			if (m_thread[0] != null && m_thread[0].isAlive()) {
				m_thread[0].join();
			}

			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
					viewText);
			exec.setProgress(1.0, "Error parsing input");
			throw ex;
		}

		// Gives the entries of the output file one at a time; each element's toString() is the
		// text used to build a cell.
		Iterator allCts = MAEFileUtils
				.parseBufferReaderForCTsIterator(exec, br, tmpFile,
						true, true, 1, 100000);
		boolean rowsLeft = true;
		boolean foundAnyOutput = false;
		int currentOutputTable = 0;
		rowID = 0;
		RowIterator ri = null;
		// Input rows are consumed alongside output entries so an output row takes the key of the
		// input row in the same position. Once input runs out, keys "Row0", "Row1", … are
		// generated; if "Row3" is already taken, rowID is bumped until "Row4" or later is free.
		HashSet<String> alreadyID = new HashSet<String>();
		if (inData.length > 0) {
			ri = inData[currentOutputTable].iterator();
		}
		// one output row per CT; keys are taken from the input rows while
		// they last, otherwise generated and made unique
		while (rowsLeft) {
			hasErrorsForLine[0] = false;
			DataRow rowIfBetweenTables = ri != null && ri.hasNext() ? ri
					.next() : null;
			RowKey rk = rowIfBetweenTables != null ? rowIfBetweenTables
					.getKey() : new RowKey("Row" + rowID);
			while (alreadyID.contains(rk.toString())) {
				rowID++;
				rk = rowIfBetweenTables != null ? rowIfBetweenTables.getKey()
						: new RowKey("Row" + rowID);
			}
			alreadyID.add(rk.toString());

			Vector allDataCells = new Vector();
			if (allCts.hasNext()) {
				Object obj = allCts.next();
				// Collects the property names of this entry into allProps before the cell is
				// built, so the column properties added at the end cover every entry.
				MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(
						obj.toString(), allProps, m_exec, logger, tmpdir,
						allTempFiles);
				allDataCells.add(MAEFileUtils.createMaestroInstance(obj.toString(),
						null,
						logger));
			} else {
				rowsLeft = false;
				if (!finishedProps) {
					MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps,
							moveRowIDForEachTable, currentOutputTable, dataColumnSpecCreators, dcscPlace);
					finishedProps = true;
				}
			}

			// Cancellation is checked on each pass, including the last; on cancel the status is
			// updated, readers are closed and "Canceled" is thrown, and the partial table is not
			// returned.
			boolean isCanceled = false;
			try {
				exec.checkCanceled();
			} catch (CanceledExecutionException cee) {
				isCanceled = true;
			}
			if (isCanceled) {
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled = true;
				notifyViews(this);
				MAEFileUtils.clearReaders(allTempReaders);
				beforeCanceledException();
				throw new Exception("Canceled");
			}

			// Copies the collected cells into an array in order; with one column there is exactly
			// one cell per row. rowID advances after each added row, so generated keys keep moving
			// forward.
			if (rowsLeft) {
				foundAnyOutput = true;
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

		// An output file with no entries is treated as a failure: error status, view text logged,
		// readers closed.
		if (!foundAnyOutput) {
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
			MAEFileUtils.clearReaders(allTempReaders);
			throw new Exception("Output files not found.");
		}

		logger.info("Finished preparing output: time "
				+ ((System.currentTimeMillis() - outputTime) / 1000.0) + " seconds");

		// Builds the returned tables from the filled container, applying the column specs that now
		// include the collected properties.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc,
				moveRowIDForEachTable, dcs, dataColumnSpecCreators, exec);
		MAEFileUtils.clearReaders(allTempReaders);

		// The same cleanup as on error, done on success before the status flips to "Finished".
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean(
				"delete.temp")) {

			logger.debug("checking to delete temporary files starting with '"
					+ MAEFileUtils.substringUntilLast(this.m_fn_columnName,
							".") + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(this.m_fn_columnName, "."),
					tmpdir);
			MAEFileUtils.clearFiles(allTempFiles);
		}

		exec.setProgress(1.0, "Finished");
		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);

		// Cleared so the threads and helpers of a later run do not keep this run's context.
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

		// Problems are collected so a single InvalidSettingsException can report all of them; with
		// both present the message is "Need to set at least one Pose Criterion and Input needs to
		// be correct type MaestroValue,".
		Vector<String> invalidSettingsStrings = new Vector<String>();

		if (m_filterCriteria_asl == null
				|| m_filterCriteria_asl.length == 0
				|| m_filterCriteria_criteria == null
				|| m_filterCriteria_criteria.length == 0) {
			invalidSettingsStrings.add("Need to set at least one Pose Criterion");
		}

		// A saved column name that no longer exists in the input is dropped so the search below
		// can pick a new one.
		if (inSpecs != null && inSpecs[0] != null) {
			if (m_columnName != null
					&& inSpecs[0].getColumnSpec(m_columnName) == null) {
				this.m_columnName = null;
			}
		}

		// Picks the first input column whose type is compatible with MaestroValue; if none is, the
		// name stays empty and the check below reports the type problem.
		if (m_columnName == null || m_columnName.trim().length() == 0) {
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				DataType colType = inSpecs[0].getColumnSpec(i).getType();
				if (colType.isCompatible(MaestroValue.class)) {
					this.m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}
		}

		if ((m_columnName == null || m_columnName.trim().length() == 0)
				|| inSpecs == null
				|| inSpecs[0] == null
				|| (inSpecs[0].getColumnSpec(this.m_columnName) == null || !inSpecs[0]
						.getColumnSpec(this.m_columnName).getType()
						.isCompatible(MaestroValue.class))) {

			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
		}

		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}
		DataColumnSpecCreator dcsc = null;

		// The output spec always has one "CT" column. When the chosen input column has a
		// "ct_fields" property, that value is copied to it; otherwise the column gets an empty
		// property set.
		if (inSpecs.length == 0) {
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT",
					DataType.getType(MaestroCell.class)));
		} else {
			int oldColIdx = inSpecs[0]
					.findColumnIndex(thisObj.m_columnName);
			dataColumnSpecCreators[0]
					.add(dcsc = new DataColumnSpecCreator("CT",
							DataType.getType(MaestroCell.class)));
			Hashtable<String, String> props = new Hashtable<String, String>();
			String oldProps = "";
			if (oldColIdx >= 0)
				oldProps = inSpecs[0].getColumnSpec(oldColIdx)
						.getProperties().getProperty("ct_fields");
			if (oldProps != null)
				props.put("ct_fields", oldProps);
			DataColumnProperties dcp = new DataColumnProperties(
					props);
			dcsc.setProperties(dcp);
		}

		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			Enumeration en = invalidSettingsStrings.elements();
			while (en.hasMoreElements()) {
				String invalidString = (String) en.nextElement();
				if (en.hasMoreElements()) {
					invString += invalidString + " and ";
				} else {
					invString += invalidString;
				}
			}
			throw new InvalidSettingsException(invString);
		}

		// Turns the collected creators into the one output table spec, which is built only after
		// the settings have passed.
		DataTableSpec[] dts = new DataTableSpec[1];
		for (int i0 = 0; i0 < 1; i0++) {
			if (dataColumnSpecCreators[i0].size() > 0) {
				DataColumnSpec[] allDataColumnSpecs = new DataColumnSpec[dataColumnSpecCreators[i0]
						.size()];
				Enumeration en = dataColumnSpecCreators[i0].elements();
				int i = 0;
				while (en.hasMoreElements()) {
					dcsc = (DataColumnSpecCreator) en
							.nextElement();
					allDataColumnSpecs[i] = dcsc.createSpec();
					i++;
				}
				dts[i0] = new DataTableSpec(allDataColumnSpecs);
			}
		}

		return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Writes every setting, including the legacy ASL expression and consider flags, plus the
		// running bundle version, which the load and validate methods compare only for logging.
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
		settings.addString(CFG_ASL_EXPRESSION, m_aslExpression);
		settings.addString(CFG_DISTANCE_TO_CONSIDER, m_distanceToConsider);
		settings.addString(CFG_CONTACT_MAX_DISTANCE, m_contactMaxDistance);
		settings.addString(CFG_RING_MAX_DISTANCE, m_ringMaxDistance);
		settings.addString(CFG_AROMATIC_MAX_DISTANCE, m_aromaticMaxDistance);
		settings.addString(CFG_MUST_MATCH, m_mustMatch);

		settings.addStringArray(CFG_FILTER_CRITERIA_CRITERIA,
				m_filterCriteria_criteria);
		settings.addStringArray(CFG_FILTER_CRITERIA_ASL, m_filterCriteria_asl);

		settings.addBoolean(CFG_CONSIDER_RING, m_considerRing);
		settings.addBoolean(CFG_CONSIDER_AROMATIC, m_considerAromatic);
		settings.addBoolean(CFG_CONSIDER_HBOND, m_considerHbond);
		settings.addString(CFG_HBOND_DISTANCE_CUTOFF, m_hbondDistCutoff);
		settings.addString(CFG_HBOND_DONOR_ANGLE_CUTOFF, m_hbondDonorAngleCutoff);
		settings.addString(CFG_HBOND_ACCEPTOR_ANGLE_CUTOFF, m_hbondAcceptorAngleCutoff);

		settings.addString("draralin_plugin_version", DraralinUIPlugin
				.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// The stored version is optional; a missing key or a failing bundle lookup only changes
		// what is logged and never stops loading.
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
				logger.info("Loading node created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='"
							+ loadedVersionString + "' current version='"
							+ currentVersionString + "'");
				}
			}
		} catch (Exception ex) {
		}

		// Keys read inside a try are optional and keep their current value when missing; keys read
		// directly are required, and a missing one throws InvalidSettingsException. If the
		// criteria array loads but the ASL array is missing, only the criteria array is replaced.
		try {
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception e) {
		}
		m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
		m_aslExpression = settings.getString(CFG_ASL_EXPRESSION);
		m_distanceToConsider = settings.getString(CFG_DISTANCE_TO_CONSIDER);
		try {
			m_contactMaxDistance = settings.getString(CFG_CONTACT_MAX_DISTANCE);
		} catch (InvalidSettingsException ise) {
		}
		try {
			m_ringMaxDistance = settings.getString(CFG_RING_MAX_DISTANCE);
		} catch (InvalidSettingsException ise) {
		}
		try {
			m_aromaticMaxDistance = settings.getString(CFG_AROMATIC_MAX_DISTANCE);
		} catch (InvalidSettingsException ise) {
		}
		try {
			m_mustMatch = settings.getString(CFG_MUST_MATCH);
		} catch (InvalidSettingsException ise) {
		}
		try {

			m_filterCriteria_criteria = settings
					.getStringArray(CFG_FILTER_CRITERIA_CRITERIA);
			m_filterCriteria_asl = settings.getStringArray(CFG_FILTER_CRITERIA_ASL);
		} catch (InvalidSettingsException ise) {
		}
		m_considerRing = settings.getBoolean(CFG_CONSIDER_RING);
		m_considerAromatic = settings.getBoolean(CFG_CONSIDER_AROMATIC);
		m_considerHbond = settings.getBoolean(CFG_CONSIDER_HBOND);
		m_hbondDistCutoff = settings.getString(CFG_HBOND_DISTANCE_CUTOFF);
		m_hbondDonorAngleCutoff = settings.getString(CFG_HBOND_DONOR_ANGLE_CUTOFF);
		m_hbondAcceptorAngleCutoff = settings.getString(CFG_HBOND_ACCEPTOR_ANGLE_CUTOFF);

		// Reads view text and status under these keys; the first missing key ends the block, so
		// later values keep what they had.
		try {
			for (int v = 0; v < 1; v++) {
				viewText[v] = settings.getString("view_" + v);

				beforeViewText[v] = settings.getString("bview_" + v);

				afterViewText[v] = settings.getString("aview_" + v);

				viewTextIsHTML[v] = settings.getBoolean("hview_" + v);
			}

			m_status = settings.getString("status_setting");

			m_isRunning = settings.getBoolean("isrunning_setting");

			m_isCanceled = settings.getBoolean("iscanceled_setting");

			m_isComplete = settings.getBoolean("iscomplete_setting");

			m_isError = settings.getBoolean("iserror_setting");

		} catch (InvalidSettingsException ex) {

		}
		// a single ASL expression with consider flags is turned into the
		// criteria lists
		if (m_aslExpression != null && m_aslExpression.trim().length() > 0) {
			int numCriteria = 0;
			if (this.m_considerRing) {
				numCriteria++;
			}
			if (this.m_considerAromatic) {
				numCriteria++;
			}
			if (this.m_considerHbond) {
				numCriteria++;
			}
			m_filterCriteria_criteria = new String[numCriteria];
			m_filterCriteria_asl = new String[numCriteria];
			int id = 0;
			if (this.m_considerRing) {
				m_filterCriteria_criteria[id] = "ring";
				m_filterCriteria_asl[id] = m_aslExpression;
				id++;
				this.m_considerRing = false;
			}
			if (this.m_considerAromatic) {
				m_filterCriteria_criteria[id] = "aromatic";
				m_filterCriteria_asl[id] = m_aslExpression;
				id++;
				this.m_considerAromatic = false;
			}
			if (this.m_considerHbond) {
				m_filterCriteria_criteria[id] = "hbond";
				m_filterCriteria_asl[id] = m_aslExpression;
				id++;
				this.m_considerHbond = false;
			}
			m_aslExpression = "";
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Checks the same keys loadValidatedSettingsFrom reads, with the same split: optional keys
		// are in try blocks, and required keys throw on absence, so a settings object that passes
		// here also loads.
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
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Validating node that"
							+ " was created in previous version='"
							+ loadedVersionString + "' current version='"
							+ currentVersionString + "'");
				}
			}
		} catch (Exception ex) {
		}
		try {
			settings.getString(CFG_COLUMN_NAME);
		} catch (Exception e) {
		}
		settings.getBoolean(CFG_INCLUDE_INPUT);
		settings.getString(CFG_ASL_EXPRESSION);
		settings.getString(CFG_DISTANCE_TO_CONSIDER);
		try {
			settings.getString(CFG_CONTACT_MAX_DISTANCE);
		} catch (InvalidSettingsException ise) {
		}
		try {
			settings.getString(CFG_RING_MAX_DISTANCE);
		} catch (InvalidSettingsException ise) {
		}
		try {
			settings.getString(CFG_AROMATIC_MAX_DISTANCE);
		} catch (InvalidSettingsException ise) {
		}
		try {
			settings.getString(CFG_MUST_MATCH);
		} catch (InvalidSettingsException ise) {
		}
		try {

			settings.getStringArray(CFG_FILTER_CRITERIA_CRITERIA);
			settings.getStringArray(CFG_FILTER_CRITERIA_ASL);
		} catch (InvalidSettingsException ise) {
		}
		settings.getBoolean(CFG_CONSIDER_RING);
		settings.getBoolean(CFG_CONSIDER_AROMATIC);
		settings.getBoolean(CFG_CONSIDER_HBOND);
		settings.getString(CFG_HBOND_DISTANCE_CUTOFF);
		settings.getString(CFG_HBOND_DONOR_ANGLE_CUTOFF);
		settings.getString(CFG_HBOND_ACCEPTOR_ANGLE_CUTOFF);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// Restores status flags and view text from internalData.xml; if the file is missing,
		// current state is left unchanged.
		try {
			File f = new File(internDir, "internalData.xml");

			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();

				this.m_status = config.getString("status_setting");

				this.m_isRunning = config.getBoolean("isrunning_setting");

				this.m_isCanceled = config.getBoolean("iscanceled_setting");

				this.m_isComplete = config.getBoolean("iscomplete_setting");

				this.m_isError = config.getBoolean("iserror_setting");

				// A view config that fails to read is skipped, so a missing or partial view entry
				// does not stop the load.
				for (int i = 0; i < 1; i++) {
					try {
						// a missing view config is skipped
						Config vConfig = config.getConfig("view_" + i);
						viewText[i] = vConfig.getString("view");

						beforeViewText[i] = vConfig.getString("bview");

						afterViewText[i] = vConfig.getString("aview");

						viewTextIsHTML[i] = vConfig.getBoolean("hview");
					} catch (Exception ex) {
					}
				}
			}
		} catch (InvalidSettingsException e) {
			// The method may only throw IOException or CanceledExecutionException, so a settings
			// error is wrapped with its original as the cause.
			final IOException ioe = new IOException(e.getMessage());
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
		// Writes the same keys loadInternals reads: top-level status flags and one "view_0"
		// sub-config with view, hview, bview and aview.
		Config config = new NodeSettings("PoseFilter_internal");

		config.addString("status_setting", this.m_status);

		config.addBoolean("isrunning_setting", this.m_isRunning);

		config.addBoolean("iscanceled_setting", this.m_isCanceled);

		config.addBoolean("iscomplete_setting", this.m_isComplete);

		config.addBoolean("iserror_setting", this.m_isError);

		for (int i = 0; i < 1; i++) {
			Config vConfig = config.addConfig("view_" + i);
			// Form-feed characters are stripped from the stored field itself, not just the saved
			// copy. Null texts are saved as empty strings so every key exists for loadInternals.
			if (viewText[i] != null) {
				viewText[i] = viewText[i].replaceAll(String.valueOf('\f'), "");
				vConfig.addString("view", viewText[i]);
			} else {
				vConfig.addString("view", "");
			}
			vConfig.addBoolean("hview", viewTextIsHTML[i]);
			if (beforeViewText[i] != null)
				vConfig.addString("bview", beforeViewText[i]);
			else {
				vConfig.addString("bview", "");
			}
			if (afterViewText[i] != null)
				vConfig.addString("aview", afterViewText[i]);
			else {
				vConfig.addString("aview", "");
			}
		}

		File f = new File(internDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);

		config.saveToXML(fos);

	}
}
