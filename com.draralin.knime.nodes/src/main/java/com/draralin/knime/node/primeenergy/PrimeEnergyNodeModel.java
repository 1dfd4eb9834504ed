/*
 * Model of a KNIME node that runs one batch job over all rows of its input table. For each row,
 * the structure cell of the chosen column is written to a temp input file, and a
 * refinestructCLI.py command line is built from the solvation model, force field, crystal-symmetry
 * flag and dielectric. All rows then run together through cmdRunner.py on the configured host.
 * execute starts the thread made by createExecThread plus a view thread, waits for the exec
 * thread, then reads each row's "-out.maegz" result (and optionally a log) into the output table
 * through NodeUtils. The exec thread reports failures through m_execError and cancellation through
 * the shared status flags, which execute checks after the join; configure builds the same output
 * spec without running anything.
 */
package com.draralin.knime.node.primeenergy;

import com.draralin.knime.util.FFLDUtils;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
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
import org.knime.core.node.workflow.FlowVariable;

/**
 * This is the model implementation of PrimeEnergy.
 */
public class PrimeEnergyNodeModel extends SchroNodeModel {

	/**
	 * Reference to this model for helper calls and anonymous threads, where `this` would mean the
	 * thread rather than the model.
	 */
	PrimeEnergyNodeModel thisObj = null;

	static String nodeName = "Prime Energy";

	/**
	 * One-element process array handed to the MAEFileUtils view helpers in reloadProc and
	 * checkAndUpdateViews.
	 */
	Process[] procs = new Process[1];

	/**
	 * Every per-port array below is sized from these counts, and execute and createExecThread only
	 * use index 0, matching super(1, 1).
	 */
	int m_numInports = 1;
	int m_numOutports = 1;

	/**
	 * The input column must have one of these types; used by validateSpecs in configure and when
	 * the exec thread picks the TypeObject.
	 */
	static String[] m_allowedInputTypes = new String[] { "Maestro" };
	static String[] m_allowedOutputTypes = new String[] { "Maestro" };

	static final String CFG_COLUMN_NAME = "column_name";
	String m_columnName = "";

	/**
	 * One of "Input plus Output", "Output replaces Input" or "Output only" (the values
	 * loadValidatedSettingsFrom maps the legacy keys to); passed to NodeUtils as outColStruct.
	 */
	String m_outputColumnStruct = "Output replaces Input";
	String m_outputType = "Maestro";
	boolean m_useOutputColumnName = false;
	/**
	 * When empty, execute and configure replace it with the output type's default column name, so
	 * after the first configure the stored setting holds that default.
	 */
	String m_outputColumnName = "";

	/**
	 * Persisted so that loadValidatedSettingsFrom can restore the "has error(s)" warning when a
	 * saved workflow is reopened.
	 */
	static final String CFG_HAS_ERRORS = "has_errors";
	boolean m_hasErrors = false;

	// Set by the exec thread when writing the job files or starting cmdRunner fails.
	private IOException m_execError = null;

	/**
	 * When true, a second "Log" text column is added whose per-row file is "<jobname>_<row>.log".
	 */
	static final String CFG_INCLUDE_LOG = "include_log";
	boolean m_includeLog = false;

	/**
	 * The chosen value is passed unchanged as --solvation-model.
	 */
	static final String CFG_SOLVATION_MODEL = "solvation_model";
	static final String SOLVATION_MODEL_VSGB = "VSGB";
	static final String SOLVATION_MODEL_VACUUM = "Vacuum";
	static final String SOLVATION_MODEL_CHLOROFORM = "Chloroform";

	// VSGB/Vacuum/Chloroform
	String m_solvationModel = SOLVATION_MODEL_VSGB;

	static final String CFG_FORCE_FIELD = "force_field";
	/**
	 * Force fields offered for this node; m_forceField is turned into its command-line value by
	 * getFFLDValueForCommandline when each row's command is built.
	 */
	static final List<String> m_allowedFFLDs = FFLDUtils
			.getFFLDs(FFLDUtils.FFLDNode.PRIME_ENERGY);
	String m_forceField = FFLDUtils.getDefault();

	static final String CFG_USE_CRYSTAL_SYMMETRY = "use_crystal_symmetry";
	boolean m_useCrystalSymmetry = false;

	static final String CFG_DIELECTRIC = "dielectric";
	/**
	 * Passed as --ext-diel; with the default the option reads "--ext-diel=80.0", from Java's
	 * double-to-string form.
	 */
	double m_dielectric = 80.0;

	/**
	 * Command prefix for each row's command line; execute also pushes it as the "backend" flow
	 * variable.
	 */
	final String m_backend = MAEFileUtils
			.prepareScriptCmd("refinestructCLI.py");

	/**
	 * Legacy keys, read only when "output_column_struct" is missing from the saved settings.
	 */
	static final String CFG_OUTPUT_INCLUDE = "output_include";
	static final String CFG_OUTPUT_UPDATE = "output_update";
	static final String CFG_OUTPUT_NOTHING = "output_nothing";

	static final String LOG_COLUMN_NAME = "Log";

	/**
	 * One flag per output port; the constructor sets it to false, so no view reads the exec
	 * process streams.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[m_numOutports];

	/**
	 * The constructor creates all view arrays with length zero, so the view loops in this class
	 * run no iterations; the arrays are still passed to the MAEFileUtils helpers.
	 */
	int viewStreamFromExec[];
	int addToViewStreamFromExec[];
	int viewStream[];
	int addToViewStream[];
	int addToViewStreamViewNumber[];
	boolean viewIsStream[];
	boolean addToViewIsStream[];
	File viewFiles[];
	File addToViewFiles[];
	public boolean viewShouldLogOnError[];
	public boolean viewTextIsHTML[];
	public String beforeViewText[];
	public String viewText[];
	public String afterViewText[];
	/**
	 * Set at the end of a successful execute only.
	 */
	public long m_endOfExecutionTime;

	public InputStream viewFilesIS[];
	public InputStream viewFilesIS2[];
	public InputStream addToViewFilesIS[];
	public InputStream addToViewFilesIS2[];
	/**
	 * One stdout and one stderr stream slot per output port for the view helpers.
	 */
	public InputStream execISout[];
	public InputStream execISerr[];
	/**
	 * Slot 0 holds the view-update thread while execute runs; execute clears it after the exec
	 * thread has finished.
	 */
	Thread m_thread[];
	/**
	 * Slot 0 receives the cmdRunner process once the exec thread finishes waiting for it; execute
	 * resets it before and after the run.
	 */
	public Process[] m_procArr;

	public void clearProc(int procNum) {
		// The helper reports whether anything changed, and views are notified only then.
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream,
				viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout,
				execISerr, logger, procNum);
		if( shouldNotify ) {
			notifyViews(this);
		}
	}

	/**
	 * Delegates the reload of process procNum to MAEFileUtils with all view and stream arrays.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream,
				addToViewStream, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr,
				procs, procNum);
	}

	/**
	 * Constructor for the node model.
	 */
	protected PrimeEnergyNodeModel() {
		// One input port and one output port; the per-port arrays below depend on this.
		super(1, 1);

			executableHasViewThatReadsFromStream[0] = false;

			viewStreamFromExec = new int[0];
			addToViewStreamFromExec = new int[0];
			viewStream = new int[0];
			addToViewStream = new int[0];
			addToViewStreamViewNumber = new int[0];
			viewIsStream = new boolean[0];
			addToViewIsStream = new boolean[0];
			viewFiles = new File[0];
			addToViewFiles = new File[0];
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
			viewFilesIS = new InputStream[0];
			viewFilesIS2 = new InputStream[0];
			addToViewFilesIS = new InputStream[0];
			addToViewFilesIS2 = new InputStream[0];
			execISout = new InputStream[m_numOutports];
			execISerr = new InputStream[m_numOutports];

			m_thread = new Thread[m_numOutports];
			m_thread[0] = null;

			m_procArr = new Process[m_numOutports];
			m_procArr[0] = null;			

		// Replaces the inherited logger so messages carry this class's name.
		logger = NodeLogger.getLogger(PrimeEnergyNodeModel.class);

		thisObj = this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		// Both checks run before any temp file is written.
		checkLicense();
		checkDraralin();

		// Per-row inputs, job lists and outputs all go into this directory, and cmdRunner runs
		// with it as its working directory, so file names in the job lists resolve there.
		File tmpDirFile = getTempDir();
		String tmpDirStr = tmpDirFile.getAbsolutePath();

		// Clears job ids from an earlier run.
		allJobIdsToWaitFor.removeAllElements();

		Vector<File> allTempFiles = new Vector<File>();

		Vector<Reader> allTempReaders = new Vector<Reader>();

		int j = 0;
		int k = 0;
		int p = 0;
		int q = 0;
		int row = 0;
		int rowNum = 0;

		boolean[] redoDataTableSpec = new boolean[m_numOutports];

		// Every temp file, per-row job name and the status file starts with this name, which lets
		// the "delete.temp" cleanup remove them by prefix.
		String jobname = getJobName("primeenergy_");

		// Shared with the exec thread, which calls checkCanceled on it once per row; cleared at
		// the end of a successful run.
		m_exec = exec;

		// Tells prepareOutput that there is one result file per input row.
		boolean forEachRow = true;

		// Used by parseCmdForFlowVariables in the exec thread and by resetFlowVariables before the
		// output flow variable is pushed.
		String flowVariablePrefix = "PrimeEnergy";

		Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables();

		// Written by the exec thread with the command line of the row it is handling.
		String[] cmdlines = new String[m_numOutports];
		// hasErrors[0] becomes true when any row's output file is missing after the run.
		boolean hasErrors[] = new boolean[m_numOutports];
		boolean hasAllErrors[] = new boolean[m_numOutports];
		boolean[] hasErrorsForLine = new boolean[m_numOutports];
		
		for (int counter = 0; counter < m_numOutports; counter++) {
			hasErrors[counter] = false;
			hasAllErrors[counter] = true;
			hasErrorsForLine[counter] = false;
		}

		// Input tables
		BufferedDataTable finData[] = inData;

		// Determine which columns to process:
		int columnIndex0 = finData[0].getDataTableSpec().findColumnIndex(
				m_columnName);

		// The thread is only created here; it starts after the status fields are reset.
		Thread execThread = createExecThread(finData, columnIndex0, tmpDirFile,
				tmpDirStr, jobname, allTempFiles, cmdlines,
				flowVariablePrefix, flowVariableMap);

		for (int viewCount = 0; viewCount < 0; viewCount++) {
			viewText[viewCount] = "";
		}

		for (p = 0; p < 0; p++) {
			viewFilesIS[p] = null;
			viewFilesIS2[p] = null;
		}

		for (p = 0; p < 0; p++) {
			addToViewFilesIS[p] = null;
			addToViewFilesIS2[p] = null;
		}

		// Status is set before either thread starts, so views show "Running..." at once.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);

		// Reset before the start so a failure from an earlier run is not rethrown.
		m_execError = null;
		execThread.start();

		// The view thread keeps running until it stops itself or this flag is set.
		m_stopThread[0] = false;
		// Waits for the exec thread and keeps the views updated from its streams and files
		// meanwhile.
		m_thread[0] = new Thread() {
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread,
						viewIsStream, viewStream, viewFilesIS, viewFilesIS2,
						viewTextIsHTML, viewStreamFromExec, beforeViewText,
						afterViewText, procs, addToViewFiles, addToViewFilesIS,
						addToViewFilesIS2, addToViewIsStream, addToViewStream,
						addToViewStreamViewNumber, execISout, execISerr,
						executableHasViewThatReadsFromStream, viewFiles,
						addToViewStreamFromExec, viewText, logger, thisObj,
						m_stopThread, m_thread, tmpDirFile);
			}
		};

		// Cleared so the view thread cannot see a process from an earlier run before the exec
		// thread stores the new one.
		m_procArr[0] = null;

		m_thread[0].start();

		try {
			// Any Throwable from join is ignored, and execution goes on to the error and cancel
			// checks below.
			execThread.join();
		} catch (Throwable e) {
		}

		m_thread[0] = null;
		m_procArr[0] = null;

		// Readers and view streams are closed before the exception from the exec thread is
		// rethrown.
		if (m_execError != null) {
			logger.error("Preparing or running the jobs failed: Message='" + m_execError.getMessage() + "'");
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			setStatus(Status.ERROR);
			throw m_execError;
		}

		// Final view refresh after the exec thread is done.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream,
				viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream, beforeViewText,
				afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr,
				procs);

		// Set by the exec thread's per-row cancel check or by the view helpers.
		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);

			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

			// Temp files are deleted only when the UI plugin preference "delete.temp" is set.
			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {

				logger.debug("Checking to delete temporary files starting with '"
						+ jobname + "'");

				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						jobname, tmpDirFile);

				MAEFileUtils.clearFiles(allTempFiles);
			}

			// Inherited hook, called before every "Canceled" or error exception in this method.
			beforeCanceledException();

			throw new Exception("Canceled");
		}

		// start={generate output col spec}
		// only one output port

		Vector<NodeUtils.Column> columnVect = null;
		Vector[] outputColumns = new Vector[m_numOutports];

		columnVect = new Vector<NodeUtils.Column>();
		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType)
					.getDefaultColumnName();
		}
		// With "Output replaces Input", the result column takes the place of the input structure
		// column at columnIndex0.
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName,
				m_outputType);
		col.setReplaceInputColumn(columnIndex0);
		columnVect.add(col);
		// The log column becomes column 1, which the file-name loop below maps to the ".log" name.
		if (m_includeLog) {
			col = new NodeUtils.Column(LOG_COLUMN_NAME, "Text");
			columnVect.add(col);
		}

		outputColumns[0] = columnVect;

		// end={generate output col spec}

		// start={generate output file names}
		// only one output port

		int numberOfRowsToProcess = finData[0].getRowCount();

		// Indexed [port][row][column]: column 0 is "<jobname>_<rowNum>-out.maegz", column 1
		// "<jobname>_<rowNum>.log". For table row index 2 of job J this gives rowNum 3,
		// "J_3-out.maegz" and "J_3.log", matching the exec thread's numbering from 1. Rows skipped
		// for missing cells still get names here.
		String[][][] outputFileNamesARR = new String[m_numOutports][][];

		for (j = 0; j < m_numOutports; j++) {

			outputFileNamesARR[j] = new String[numberOfRowsToProcess][];

			for (row = 0; row < numberOfRowsToProcess; row++) {

				rowNum = row + 1;

				q = outputColumns[j].size();

				outputFileNamesARR[j][row] = new String[q];

				for (k = 0; k < q; k++) {
					if (k == 0) {
						File outFile = new File(tmpDirStr
								+ MAEFileUtils.separator + jobname + "_"
								+ rowNum + "-out.maegz");
						// Registered so the cleanup removes the result file as well.
						allTempFiles.add(outFile);

						outputFileNamesARR[j][row][k] = outFile.getName();
					} else if (k == 1) {
						outputFileNamesARR[j][row][k] = jobname + "_" + rowNum
								+ ".log";
					}
				}
			}
		}

		// end={generate output file names}

		String[] outColStruct = { m_outputColumnStruct };

		// start={create dataTableSpec}

		BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];

		// One vector of column spec creators per output port, filled by createDataTableSpec.
		Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
		for (int h = 0; h < m_numOutports; h++) {
			dataColumnSpecCreators[h] = new Vector<DataColumnSpecCreator>();
		}

		NodeUtils.createDataTableSpec(inData, m_numOutports, outputColumns,
				outColStruct, dataColumnSpecCreators, redoDataTableSpec);

		BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];

		// Creates one data container per port from the spec creators and records the resulting
		// column specs.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
				dataColumnSpecCreators, exec);

		logger.info("Preparing output");

		// Only a cancel while reading results is reported as "Canceled". Any other failure,
		// OutOfMemoryError included, sets the error state and is rethrown as it is.
		try {
			// Reads each row's result files from the temp directory into the containers.
			for (int h = 0; h < m_numOutports; h++) {
				NodeUtils.prepareOutput(inData, allColumnSpecs,
						dataColumnSpecCreators, redoDataTableSpec, forEachRow,
						h, outputColumns, outColStruct, null,
						outputFileNamesARR, tmpDirFile, allTempReaders,
						allTempFiles, m_thread, exec, null, logger,
						viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
			}
		} catch (java.lang.OutOfMemoryError omex) {
			// Cleans up temp resources and marks the node as failed before rethrowing the error
			// itself.
			logger.error("OutOfMemoryError: Message='" + omex.getMessage()
					+ "'");
			releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDirFile);
			setStatus(Status.ERROR);

			beforeCanceledException();

			throw omex;
		} catch (CanceledExecutionException ceex) {
			// A cancel during result reading is reported like a cancel during the run: status
			// fields set, views notified, then "Canceled" thrown.
			logger.error("CanceledExecutionException: Message='"
					+ ceex.getMessage() + "'");
			m_isRunning = false;
			m_status = "Canceled";
			m_isCanceled = true;
			notifyViews(this);
			releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDirFile);

			beforeCanceledException();

			throw new Exception("Canceled");
		} catch (Exception ex) {
			// Any other failure is logged, cleaned up and rethrown unchanged.
			logger.error("Exception: Message='" + ex.getMessage() + "'");
			releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDirFile);
			setStatus(Status.ERROR);

			beforeCanceledException();

			throw ex;
		}

		// prepareOutput clears hasErrorsForLine for every row, so a row whose result file is
		// missing is found here.
		for (row = 0; row < numberOfRowsToProcess; row++) {
			// File names are resolved against the temp directory. No job line is written for a row
			// skipped for an empty cell, so unless a file of that name appears, such a row also
			// counts as an error.
			if (!new File(tmpDirStr, outputFileNamesARR[0][row][0]).exists()) {
				hasErrors[0] = true;
			}
		}

		// Clears this node's earlier flow variables before "backend" is pushed.
		resetFlowVariables(flowVariablePrefix);

		pushFlowVariableString("backend", m_backend);

		// Closes the containers and turns them into the returned tables.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec,
				allColumnSpecs, dataColumnSpecCreators, exec);

		// start={clear readers}
		MAEFileUtils.clearReaders(allTempReaders);
		// end={clear readers}

		// start={close input streams}

		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

		// end={close input streams}

		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {

		// Same prefix cleanup as on the cancel path, done only when "delete.temp" is set.
		logger.debug("checking to delete temporary files starting with '"
				+ jobname + "'");

			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname,
					tmpDirFile);

			MAEFileUtils.clearFiles(allTempFiles);

		}

		// Kept in a field so saveSettingsTo persists it and the warning survives a reload.
		m_hasErrors = hasErrors[0];
		if (m_hasErrors) {
			setWarningMessage("Results of last execution has error(s)");
		}

		// The status fields are set last, after the output tables exist, and views are notified
		// once.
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
	 * Creates the thread that writes the per-row input files and the job
	 * list, then runs the jobs through cmdRunner.py.
	 */
	private final Thread createExecThread(final BufferedDataTable[] finData, final int columnIndex,
			final File tmpDirFile, final String tmpDirStr,
			final String jobname, final Vector<File> allTempFiles,
			final String[] cmdlines, final String flowVariablePrefix,
			final Map<String, FlowVariable> flowVariableMap) {
		// Runs the batch: writes the job-files list, the job list and one input file per row, then
		// starts cmdRunner.py and waits for it.
		Thread execThread = new Thread() {
			public void run() {
				// Declared outside the try so the finally block can close whichever writers were
				// opened.
				FileWriter jobFilesFW = null;
				FileWriter jobListFW = null;
				try {

					Process proc = null;
					long startTime1 = 0;
					long startTime2 = 0;
					long startTime3 = 0;
					File inputFile = null;
					String inputFileName = "";
					String jobnameForRow = "";
					int rowNumber = 1;

					// Ensures the backend script is in the script temp area before any command
					// referring to it is written.
					MAEFileUtils.loadFileToScriptTempIfNotExists("refinestructCLI.py", logger);

					logger.info("Starting to execute " + finData[0].getRowCount() + " Rows...");

					startTime1 = System.currentTimeMillis();

					// createTempFile puts a generated part between jobname and "_jobfiles.dat", so
					// the name still starts with jobname and matches the prefix cleanup.
					inputFile = File.createTempFile(jobname, "_jobfiles.dat",
							tmpDirFile);
					allTempFiles.add(inputFile);
					String jobFiles = inputFile.getAbsolutePath();
					// On Windows the path is converted before it goes into a command line.
					if (MAEFileUtils.isWindows) {
						jobFiles = MAEFileUtils.convertFileName(jobFiles);
					}
					jobFilesFW = new FileWriter(inputFile);

					inputFile = File.createTempFile(jobname, "_joblist.cmd",
							tmpDirFile);
					allTempFiles.add(inputFile);
					String jobList = inputFile.getAbsolutePath();
					if (MAEFileUtils.isWindows) {
						jobList = MAEFileUtils.convertFileName(jobList);
					}
					jobListFW = new FileWriter(inputFile);

					// Picks the TypeObject for the chosen column's type among the allowed types;
					// it supplies the input file extension and the type used to write the cell.
					TypeObject typeObj = NodeUtils.getTypeObject(finData[0]
							.getDataTableSpec().getColumnSpec(columnIndex)
							.getType(), m_allowedInputTypes);

					String inExt = typeObj.getExt();
					NodeUtils.TypeEnum inputType = typeObj.getTypeEnum();

					// Row options are appended after this prefix; its trailing space and each
					// option's leading space give a double space, which the later trim does not
					// touch because it is inside the string.
					String baseCommand = m_backend
							+ " --generate-cmdline --protocol=ecalc ";

					RowIterator rowIter = finData[0].iterator();
					// Makes sure the shared --files-from command line is written at most once per
					// run.
					boolean sharedCmdWritten = false;

					while (rowIter.hasNext()) {
						DataRow currentRow = rowIter.next();
						startTime2 = System.currentTimeMillis();

						// The name is registered for cleanup before the missing-cell check, so
						// skipped rows add a name too.
						inputFile = new File(tmpDirStr + MAEFileUtils.separator
								+ jobname + "_in_" + rowNumber + inExt);
						inputFileName = inputFile.getName();
						allTempFiles.add(inputFile);
						// A skipped row still advances rowNumber, so numbering stays aligned with
						// table rows and with the output names execute expects.
						if (currentRow.getCell(columnIndex).isMissing()) {
							// skip empty cells
							logger
									.info("Skipping row '" + rowNumber
											+ "' - empty cell found");
							rowNumber++;
							continue;
						}

						startTime3 = System.currentTimeMillis();

						logger.info("Preparing input file '"
								+ inputFile.getAbsolutePath() + "'");

						MAEFileUtils.writeInputFileForCell(inputFile, inputType,
								currentRow.getCell(columnIndex), -1,
								rowNumber, currentRow);

						logger.info("Finished preparing file time "
								+ getElapsedTime(startTime3));

						// Must match the names execute builds, "<jobname>_<rowNumber>-out.maegz".
						jobnameForRow = jobname + "_" + rowNumber;

						// Options that need to be handled for PrimeEnergy

						StringBuilder cmdOptions = new StringBuilder();

						// With defaults, job J, row 2 and crystal symmetry off, the line reads
						// "<backend> --generate-cmdline --protocol=ecalc  --jobname=J_2
						// --solvation-model=VSGB --force-field=<value> --ext-diel=80.0".
						cmdOptions.append(" --jobname=" + jobnameForRow);

						cmdOptions.append(" --solvation-model="
								+ m_solvationModel);

						cmdOptions.append(" --force-field="
								+ FFLDUtils.getFFLDValueForCommandline(
										FFLDUtils.FFLDNode.PRIME_ENERGY, m_forceField));

						if (m_useCrystalSymmetry) {
							cmdOptions.append(" --use-crystal-symmetry=yes");
						}

						cmdOptions.append(" --ext-diel=" + m_dielectric);

						cmdlines[0] = baseCommand + cmdOptions.toString();

						// Output flag of parseCmdForFlowVariables: true when options come from a
						// column, which selects the branch below.
						boolean[] optionsFromColumn = new boolean[1];

						// The two calls differ only in the final flag, which is true for the first
						// row alone.
						if (rowNumber == 1) {
							cmdlines[0] = NodeUtils.parseCmdForFlowVariables(
									flowVariableMap, finData[0], currentRow,
									rowNumber, tmpDirFile, jobname,
									optionsFromColumn, cmdlines[0].trim(),
									flowVariablePrefix, logger, nodeName, true);
						} else {
							cmdlines[0] = NodeUtils.parseCmdForFlowVariables(
									flowVariableMap, finData[0], currentRow,
									rowNumber, tmpDirFile, jobname,
									optionsFromColumn, cmdlines[0].trim(),
									flowVariablePrefix, logger, nodeName, false);
						}

						// If no options come from a column, one shared command line is written to
						// the job list, and only on the first row written. It uses --files-from to point at the
						// job-files list. Each row then adds one "<input file> <job name>" line to
						// that list. If options do come from a column, each row writes its own
						// command line with --input-file.
						if (optionsFromColumn[0] == false) {
							if (!sharedCmdWritten) {
								cmdlines[0] += " --debug --files-from="
										+ jobFiles + MAEFileUtils.newline;
								jobListFW.write(cmdlines[0]);
								sharedCmdWritten = true;
								logger.info("cmdlines[0]='" + cmdlines[0]
										+ "'");
							}
							jobFilesFW.write(inputFileName + " " + jobnameForRow
									+ MAEFileUtils.newline);
						} else {
							cmdlines[0] += " --debug --input-file="
									+ inputFileName + MAEFileUtils.newline;
							jobListFW.write(cmdlines[0]);
							logger.info("cmdlines[0]='" + cmdlines[0] + "'");
						}

						logger.info("Row #" + rowNumber + " completed in "
								+ getElapsedTime(startTime2));
						// Cancellation is checked once per row after its files are written; on
						// cancel the status fields are set and an InterruptedException ends the
						// loop, which the catch below only prints, so execute sees m_isCanceled
						// after the join.
						boolean isCancelled = false;
						try {
							m_exec.checkCanceled();
						} catch (CanceledExecutionException e) {
							isCancelled = true;
						}
						if (isCancelled) {
							m_isRunning = false;
							m_status = "Canceled";
							m_isCanceled = true;
							notifyViews(this);
							beforeCanceledException();
							throw new InterruptedException("Canceled");
						}

						rowNumber++;
					}

					// Both lists must be complete and flushed before cmdRunner reads them; the
					// finally block closes them again through closeWriter.
					jobListFW.close();
					jobFilesFW.close();

					// run using cmdRunner.py

					// Start lazy thread to notice if the cmdRunner should be
					// stopped
					m_cmdRunnerStopThread[0] = new Thread() {
						public void run() {
							MAEFileUtils
									.checkCmdRunnerStatusAndCreateStopIfCanceled(
											thisObj, logger,
											m_cmdRunnerStdOut, m_exec,
											tmpDirFile, jobname, cmdRunnerProc,
											true);
						}
					};
					m_cmdRunnerStopThread[0].start();

					// The built command is "<DRARALIN>/run -HOST <host> <scripts>/cmdRunner.py
					// --debug --expand-cmd --status-file=<jobname>.status <joblist>". The status
					// file name also starts with jobname.
					String cmdline = MAEFileUtils.draralin
							+ MAEFileUtils.separator + "run -HOST "
							+ JobHostManager.prepareHostString(m_hostname)
							+ " " + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
							+ MAEFileUtils.separator
							+ "cmdRunner.py --debug --expand-cmd"
							+ " --status-file=" + jobname + ".status "
							+ jobList;

					MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);

					logger.info("cmdline='" + cmdline + "'");

					// Started in the temp directory so the relative input file names in the job
					// lists resolve.
					proc = MAEFileUtils.exec(cmdline, null, tmpDirFile);
					cmdRunnerProc[0] = proc;

					// Logs the process output while waiting; the extra waitFor makes sure the
					// process has ended, and its exceptions are ignored.
					MAEFileUtils.logAndWaitForProc(logger, proc, m_exec, true);

					try {
						cmdRunnerProc[0].waitFor();
					} catch (Exception e) {
					}

					// Cleared so a later run's stop thread does not see this run's stdout or
					// thread.
					m_cmdRunnerStdOut = null;
					m_cmdRunnerStopThread[0] = null;

					logger.info("All Rows Completed Total time: "
							+ getElapsedTime(startTime1));

					// Handed over to the view thread only after the process has finished.
					m_procArr[0] = proc;

				} catch (IOException e) {
					// Stored for execute, which rethrows it after the join; the thread itself only
					// prints it.
					e.printStackTrace();
					m_execError = e;
				} catch (InterruptedException e) {
					// Reached through the cancel path above, where the status fields are already
					// set.
					e.printStackTrace();
				} finally {
					closeWriter(jobListFW);
					closeWriter(jobFilesFW);
				}

			}

		};
		return execThread;
	}

	/**
	 * Ignores null and only logs close failures, so the finally block can call it on writers that
	 * were never opened or already closed.
	 */
	private void closeWriter(FileWriter fw) {
		if (fw != null) {
			try {
				fw.close();
			} catch (IOException e) {
				logger.debug(e.getMessage());
			}
		}
	}

	/**
	 * Closes the readers and view streams and, when the "delete.temp" preference is set, deletes
	 * the temp files starting with the job name and the listed temp files.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders,
			Vector<File> allTempFiles, String jobname, File tmpDirFile) {
		// Readers and streams are closed even when temp files are kept.
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					jobname, tmpDirFile);
			MAEFileUtils.clearFiles(allTempFiles);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		// Normalizes the stored host string before the spec is built.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

		int inport = 0;
		int outport = 0;

		// Checks the input spec and returns the column to use, which is stored back in
		// m_columnName.
		m_columnName = validateSpecs(inSpecs[inport], m_columnName,
				m_allowedInputTypes);

		// Determine which columns to process:
		int columnIndex0 = inSpecs[0].findColumnIndex(thisObj.m_columnName);
		// If the column is not found, index 0 is used so a spec can still be built.
		if (columnIndex0 < 0) {
			columnIndex0 = 0;
		}

		Vector<NodeUtils.Column> columnVect = null;
		Vector[] outputColumns = new Vector[m_numOutports];

		// only one output port

		// start={generate output col spec}

		columnVect = new Vector<NodeUtils.Column>();
		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType)
					.getDefaultColumnName();
		}
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName,
				m_outputType);
		// Same effect as setReplaceInputColumn in execute.
		col.replace_input_col = columnIndex0;
		columnVect.add(col);
		if (m_includeLog) {
			NodeUtils.Column col1 = new NodeUtils.Column(LOG_COLUMN_NAME, "Text");
			columnVect.add(col1);
		}

		outputColumns[outport] = columnVect;

		// end={generate output col spec}

		String[] outColStruct = { m_outputColumnStruct };

		// start={create dataTableSpec}

		boolean[] redoDataTableSpec = new boolean[m_numOutports];

		Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
		for (int h = 0; h < m_numOutports; h++) {
			dataColumnSpecCreators[h] = new Vector<DataColumnSpecCreator>();
		}

		// This overload takes the single input spec and the port index, unlike the call in
		// execute.
		NodeUtils.createDataTableSpec(inSpecs[inport], outport,
				outputColumns, outColStruct, dataColumnSpecCreators,
				redoDataTableSpec);

		// Column specs are created in the order of the creators, which fixes the output column
		// order.
		DataTableSpec[] dts = new DataTableSpec[m_numOutports];
		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport]
				.size()];
		DataColumnSpecCreator dcsc = null;
		int j = 0;
		Enumeration dcscElements = dataColumnSpecCreators[outport].elements();
		while (dcscElements.hasMoreElements()) {
			dcsc = (DataColumnSpecCreator) dcscElements.nextElement();
			allDataColumnSpecsForTable[j] = dcsc.createSpec();
			j++;
		}
		dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);

		return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		// These key strings must match those read in loadValidatedSettingsFrom.
		settings.addString(CFG_COLUMN_NAME, m_columnName);

		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);

		settings.addString(CFG_SOLVATION_MODEL, m_solvationModel);
		settings.addString(CFG_FORCE_FIELD, m_forceField);
		settings.addBoolean(CFG_USE_CRYSTAL_SYMMETRY, m_useCrystalSymmetry);
		settings.addDouble(CFG_DIELECTRIC, m_dielectric);

		settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);

		settings.addString("hostname", m_hostname);
		settings.addBoolean(CFG_HAS_ERRORS, m_hasErrors);

		// Records the plugin version that saved the settings.
		settings.addString("draralin_plugin_version",
				DraralinUIPlugin.draralinPluginVersion);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		printPluginVersion(settings);

		// Each setting is read in its own try, so a missing key keeps the current value;
		// validateSettings therefore accepts every settings object.
		try {
			m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			// When this key is missing, the legacy booleans are tried in order; if none is true,
			// the current value stays.
			m_outputColumnStruct = settings
					.getString("output_column_struct");
		} catch (InvalidSettingsException isex) {
			try {
				if (settings.getBoolean(CFG_OUTPUT_INCLUDE)) {
					m_outputColumnStruct = "Input plus Output";
				} else if (settings.getBoolean(CFG_OUTPUT_UPDATE)) {
					m_outputColumnStruct = "Output replaces Input";
				} else if (settings.getBoolean(CFG_OUTPUT_NOTHING)) {
					m_outputColumnStruct = "Output only";
				}
			} catch (InvalidSettingsException isex1) {
				logger.debug(isex1.getMessage());
			}
		}

		try {
			// Read as a group: if "output_type" is missing, the other two are not read either.
			m_outputType = settings.getString("output_type");
			m_useOutputColumnName = settings
					.getBoolean("use_output_column_name");
			m_outputColumnName = settings.getString("output_column_name");
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_solvationModel = settings.getString(CFG_SOLVATION_MODEL);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_forceField = settings.getString(CFG_FORCE_FIELD);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_useCrystalSymmetry = settings.getBoolean(CFG_USE_CRYSTAL_SYMMETRY);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_dielectric = settings.getDouble(CFG_DIELECTRIC);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		int viewNum;

		try {
			// A missing hostname is logged as a warning and the current host kept.
			m_hostname = settings.getString("hostname");
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		} catch (InvalidSettingsException isex) {
			logger.warn(isex.getMessage());
		}

		try {
			// saveSettingsTo does not write these keys; the first missing key ends the block and
			// leaves the remaining status fields as they are.
			for (viewNum = 0; viewNum < 0; viewNum++) {
				viewText[viewNum] = settings.getString("view_" + viewNum);
				beforeViewText[viewNum] = settings.getString("bview_"
						+ viewNum);
				afterViewText[viewNum] = settings.getString("aview_" + viewNum);
				viewTextIsHTML[viewNum] = settings.getBoolean("hview_"
						+ viewNum);
			}
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");
		} catch (InvalidSettingsException e) {
		}

		// Restores the warning for results saved with errors.
		if (m_hasErrors) {
			setWarningMessage("Results of last execution has error(s)");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// Nothing is rejected here; loadValidatedSettingsFrom tolerates every missing key instead.
		logger
				.debug("Nothing to validate for this node, as we have defaults for all settings");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		try {

			int viewNum = 0;

			File internalDataFile = new File(nodeInternDir, "internalData.xml");
			// Without the file, the status fields keep their current values.
			if (internalDataFile.exists()) {
				FileInputStream internalDataFIS = new FileInputStream(
						internalDataFile);

				// The stream is closed right after parsing, before the fields are read.
				NodeSettingsRO config = NodeSettings
						.loadFromXML(internalDataFIS);
				internalDataFIS.close();

				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");

				Config subConfig;

				for (viewNum = 0; viewNum < 0; viewNum++) {
					subConfig = config.getConfig("view_" + viewNum);

					viewText[viewNum] = subConfig.getString("view");
					beforeViewText[viewNum] = subConfig.getString("bview");
					afterViewText[viewNum] = subConfig.getString("aview");
					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				}
			}

		} catch (InvalidSettingsException isex) {
			// A missing or wrong-typed key is reported as an IOException whose cause is the
			// original exception.
			IOException ioe = new IOException(isex.getMessage());
			ioe.initCause(isex);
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

		// Writes the status flags that loadInternals reads back from "internalData.xml".
		Config config = new NodeSettings("PrimeEnergy_internal");
		Config subConfig = null;
		int viewNum = 0;

		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (viewNum = 0; viewNum < 0; viewNum++) {
			subConfig = config.addConfig("view_" + viewNum);
			if (viewText[viewNum] != null) {
				// Form-feed characters are removed from the view text before it is stored in the
				// XML.
				viewText[viewNum] = viewText[viewNum].replaceAll("" + (char) 12,
						"");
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

		File internalDataFile = new File(nodeInternDir, "internalData.xml");
		FileOutputStream internalDataFOS = new FileOutputStream(
				internalDataFile);

		// Writes the config to "internalData.xml", the file loadInternals looks for.
		config.saveToXML(internalDataFOS);
	}
}
