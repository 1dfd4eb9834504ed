/*
 * Runs a strain rescoring backend script on the structures in one Maestro column and returns its
 * output as a Maestro column. execute writes the input column to a file in a temp directory and
 * builds a command line from the settings and flow variables. A background thread runs the command
 * and waits on the job ID it prints, while a second thread refreshes the views. The output file is
 * then read back into a table. configure builds the same output spec from the input spec and sets
 * the column index that execute reads, and the settings are saved and loaded by fixed keys.
 */
package com.draralin.knime.node.strainrescore;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

/**
 * This is the model implementation of StrainRescore.
 * 
 *
 */
public class StrainRescoreNodeModel extends SchroNodeModel {

	//For access by inner classes running in separate threads
	StrainRescoreNodeModel thisObj = null;
	
	/**
	 * Used as the job name prefix, as the node name passed to the NodeUtils helpers, and in flow
	 * variable parsing.
	 */
	static String nodeName = "StrainRescore";
	static String[] m_allowedInputTypes = {"Maestro"};
	static String[] m_allowedOutputTypes = {"Maestro"};
	static final int m_numInports = 1;
	static final int m_numOutports = 1;

	String m_columnName = "";
	/**
	 * Set by configure from m_columnName and falls back to 0 when that column is not found;
	 * execute reads the input cell and picks the replaced column by this index.
	 */
	int m_columnIndex = 0;
	String m_outputColumnStruct = "Output only";
	String m_outputType = "Maestro";
	boolean m_useOutputColumnName = false;
	/**
	 * When empty, configure and execute fill this with the output type's default column name, and
	 * that value is then saved with the settings.
	 */
	String m_outputColumnName = "";

	static final String CFG_SETTINGS = "panel_settings";
	/**
	 * Only saved and loaded here; execute does not read it.
	 */
	String m_settings = "";

	static final String CFG_COMMAND_ARGS = "command_args";
	/**
	 * When empty, execute uses "-j jobname" plus DEFAULT_COMMAND_OPTIONS; otherwise these
	 * arguments are appended after the input file and the -j option is updated to the job name.
	 */
	String m_commandArgs = "";

	/**
	 * The leading space is needed because the string is appended straight after the job name.
	 */
	static final String DEFAULT_COMMAND_OPTIONS = " -f OPLS_2005 -solvation 4RDDD -s 0.25 -c 120.0 -w 3 -e 4.0";

	static String CFG_NJOBS = "njobs";
	/**
	 * If blank when execute starts, it is set to the job count taken from the host string, and
	 * that value is kept for later runs and saving.
	 */
	public String m_njobs = "";

	static String CFG_NJOBS_HAS_BEEN_SET = "njobs_has_been_set";
	/**
	 * Only saved and loaded in this class.
	 */
	boolean m_njobsHasBeenSet = false;

	/**
	 * Command prefix for the job; it is also pushed as the "backend" flow variable after a
	 * successful run.
	 */
	final static String backend = MAEFileUtils.DRARALIN_RUN + " strain_rescore.py";

	/**
	 * Appended to the job name to find the result and log files in the temp directory; for job
	 * name "J" the output is "J-out.maegz".
	 */
	static final String OUT_EXT = "-out.maegz";
	static final String LOG_EXT = ".log";

	/**
	 * Constructor for the node model.
	 */
	protected StrainRescoreNodeModel(int numViews) {
		super(m_numInports, m_numOutports, numViews);
		// Field initializers run before the constructor body, so the m_thread array already exists
		// here even though it is declared below.
		m_thread[0] = null;
		// The anonymous job thread passes this reference to ViewData when it creates the log view.
		thisObj = this;
		logger = NodeLogger.getLogger(StrainRescoreNodeModel.class);
	}

	// Thread that waits for the job thread and updates the views.
	Thread[] m_thread = new Thread[1];

	/**
	 * This node executes a StrainRescore command.
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		checkLicense();
		checkDraralin();
		File tempDir = getTempDir();

		clearAllViews();
		// Drops job IDs left over from an earlier run.
		allJobIdsToWaitFor.removeAllElements();

		// Temp files and readers gathered here are cleared on every exit path below, and files are
		// deleted only if the plugin setting allows it.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		m_exec = exec;

		// The job name decides the input file name, the -j option and the log and output file
		// names, so all of them must use this one value.
		String jobname = getJobName(nodeName + "_");

		int numJobs = MyHostChooserPanel.getNumberOfJobsFromHostString(m_hostname);
		// A host string giving 4 jobs with a blank m_njobs yields "-NJOBS 4".
		if (m_njobs.trim().length() <= 0) {
			m_njobs = String.valueOf(numJobs);
		} 
		// A single row is accepted only if its cell holds more than one structure
		if (inData[0].size() <= 1) {
			// check if there are more than 1 molecule
			boolean throwExcep = true;
			// A zero-row table or a non-Maestro cell throws, and so does one row holding a single
			// structure; one row with 3 structures passes. Any exception during the check is
			// swallowed, which leaves throwExcep true.
			if (inData[0].iterator().hasNext()) {
				try {
					DataRow dr = inData[0].iterator().next();
					if (dr.getCell(m_columnIndex) instanceof MaestroValue) {
						MaestroValue mc = (MaestroValue) (dr.getCell(m_columnIndex));
						MAEFileUtils.computeMaestroValueInfo(mc);
						if (mc.getNumberOfCts() > 1) {
							throwExcep = false;
						}
					}
				} catch(Exception e) {  }
			}
			if (throwExcep) {
				throw new Exception("PoseViewer input must have at least 2 molecules");
			}

		}

		// Filled while the input file is written and read again by prepareOutput.
		HashMap<String, String> keyToTitle = new HashMap<String, String>();

		long startTime = System.currentTimeMillis();
		
		File inputFile = NodeUtils.prepareFileFromColumn(inData[0], jobname + "_pv", m_columnName, m_allowedInputTypes,
				tempDir, logger, false, allTempFiles, keyToTitle);
		logger.info("Finished preparing file. Time:" + getElapsedTime(startTime));

		// An array is used because the command string is reassigned several times, so a plain
		// local could not be read by the anonymous thread; MAEFileUtils.exec also takes the array.
		String[] cmdline = new String[1];

		cmdline[0] = backend + " " + inputFile.getAbsolutePath();

		if (m_commandArgs.isEmpty()) {
			cmdline[0] += " -j " + jobname;
			cmdline[0] += DEFAULT_COMMAND_OPTIONS;
		} else {
			cmdline[0] += " " + m_commandArgs;
			// The command is split into tokens so -j can be updated to the job name and the list
			// rejoined. The output lookup below depends on that name.
			ArrayList<String> cmdArray = NodeUtils.splitCommand(cmdline[0]);
			NodeUtils.updateCommandOption(cmdArray, "-j", jobname, " ", false);
			cmdline[0] = NodeUtils.joinList(cmdArray);
		}

		// -NJOBS and -HOST are appended in both branches, after any user arguments.
		cmdline[0] += " -NJOBS " + m_njobs;

		cmdline[0] += " -HOST " + JobHostManager.prepareHostString(m_hostname);

		// Check for flow variable settings got from the dropdowns and reflect in the command line
		String flowVariablePrefix = "StrainRescore";
		Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables();
		boolean optionsFromCol[] = new boolean[1];
		// Flow variables with the "StrainRescore" prefix may change the trimmed command before it
		// runs.
		cmdline[0] = NodeUtils.parseCmdForFlowVariables(flowVariableMap, null, null,
				-1, tempDir, "", optionsFromCol, cmdline[0].trim(), "StrainRescore", logger, nodeName, true, " ");

		// Lets the job thread hand an exception to execute, which checks it after the join.
		final Exception[] execError = new Exception[1];
		Thread execThread = new Thread() {
			@Override
			public void run() {

				try {
					Process proc = null;
					ViewData vData = null;
					long startTime = System.currentTimeMillis();
					logger.info("Running command '" + cmdline[0] + "'");
					// Runs in tempDir, so the log and output files named after the job land there.
					proc = MAEFileUtils.exec(cmdline, null, tempDir);

					File logFile = new File(tempDir, jobname + LOG_EXT);
					// The log view is registered before waiting, so the log can be watched while
					// the job runs.
					vData = new ViewData(thisObj, logFile, m_viewDest.NODEVIEW, 0);
					m_views.add(vData);

					MAEFileUtils.logAvailableDataFromStream(new BufferedInputStream(proc.getErrorStream()), "STDERR: ", logger, NodeLogger.LEVEL.WARN);

					m_allProcs.add(proc);

					// On cancel the thread returns without waiting for the job, and execute then
					// throws "Canceled" after the joins.
					if (m_isCanceled) {
						return;
					}

					try {
						// Reset first so that a failed lookup leaves null and skips the wait
						// instead of waiting on an ID from an earlier run. A lookup exception is
						// recorded but does not stop the thread.
						currentJobId = null;
						currentJobId = MAEFileUtils.logAndGetJobIDFromStdOutFromProc(logger, proc, m_exec);
					} catch(Exception e) {
						execError[0] = e;
					}
					// The wait command is run as a second process only when a job ID was found,
					// and it is also tracked in m_allProcs.
					if (currentJobId != null && currentJobId.length() > 0) {
						String waitForCmdLine = MAEFileUtils.getWaitForJobIDCmdLine(logger, currentJobId);
						logger.info("cmdLine=" + waitForCmdLine);
						proc = MAEFileUtils.exec(waitForCmdLine, null, tempDir);
						m_allProcs.add(proc);
						MAEFileUtils.logAndWaitForProc(logger, proc, m_exec);
					}
					logger.info("Completed time " + getElapsedTime(startTime));
				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					// An interrupt is only printed and not recorded, so execute goes on to the
					// output file check.
					ie.printStackTrace();
				}
			}
		};

		setStatus(Status.RUNNING);

		execThread.start();

		// Cleared before the watcher thread starts.
		m_stopThread[0] = false;
		m_thread[0] = new Thread() {
			@Override
			public void run() {
				waitForExecThreadAndUpdateViews(execThread, tempDir);
			}
		};
		m_thread[0].start();

		// Wait for the job thread
		try {
			// Anything thrown while joining is ignored, and the watcher thread is joined next.
			execThread.join();
		} catch (Throwable th) {
		}

		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;

		// A last view refresh after both threads have ended.
		checkAndUpdateViews();

		// Cancel is checked before a recorded error, so a cancel wins when both happened.
		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		if (execError[0] != null) {
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			throw execError[0];
		}

		File outputFile = new File(tempDir, jobname + OUT_EXT);

		// An error in the job thread is rethrown above; other failed runs stop the node here,
		// when the output file is missing.
		if (!outputFile.exists()) {
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			throw new Exception("Output file '" + outputFile.getAbsolutePath() + "' does not exist.");
		}

		// Raw Vector arrays are used because Java does not allow generic array creation.
		Vector<NodeUtils.Column> allOutputColumns[] = new Vector[1];
		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();

		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}

		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
		// The result goes in place of the input column at m_columnIndex, matching the spec built
		// in configure.
		col.setReplaceInputColumn(m_columnIndex);
		columnVect.add(col);
		allOutputColumns[0] = columnVect;

		String[][] outputFileNames = new String[m_numOutports][];

		outputFileNames[0] = new String[1];
		// Only the bare name is passed; tempDir is given to prepareOutput separately.
		outputFileNames[0][0] = outputFile.getName();

		String outColStruct[] = new String[] { m_outputColumnStruct };

		boolean redoDataTableSpec[] = new boolean[1];
		BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];
		Vector[] dataColumnSpecCreators = new Vector[m_numOutports];

		for (int i = 0; i < m_numOutports; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}

		// Fills the column spec creators and the redo flags that the containers and prepareOutput
		// use.
		NodeUtils.createDataTableSpec(inData, m_numInports, allOutputColumns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);

		BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		logger.info("Preparing output");

		String[] viewText = new String[] { "" };
		boolean[] viewShouldLogOnError = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];
		boolean forEachRow = false;
		boolean groupOutput = false;
		int outSlot = 0;
		// Only a cancel while building the output is reported as a cancel. Other failures,
		// including running out of memory, set ERROR and are rethrown.
		try {
			// m_thread[0] is null by this point, since the watcher thread was joined and cleared.
			NodeUtils.prepareOutput(inData, 0, allColumnSpecs, dataColumnSpecCreators, redoDataTableSpec, false, outSlot, allOutputColumns, outColStruct, outputFileNames, null, tempDir,
					allTempReaders, allTempFiles, m_thread, exec, keyToTitle, false, nodeName, logger, viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
		} catch (OutOfMemoryError omex) {
			logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			beforeCanceledException();
			throw omex;
		} catch (CanceledExecutionException ceex) {
			logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			// The cancel path sets the status fields and notifies the views directly instead of
			// calling setStatus.
			m_isRunning = false;
			m_status = "Canceled";
			m_isCanceled = true;
			notifyViews(this);
			beforeCanceledException();
			throw new Exception("Canceled");
		} catch (Exception ex) {
			logger.error("Exception: Message='" + ex.getMessage() + "'");
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			beforeCanceledException();
			throw ex;
		}

		// Flow variables with this prefix are reset before the backend path is pushed.
		resetFlowVariables(flowVariablePrefix);
		pushFlowVariableString("backend", backend);

		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

		// Cleanup also runs on success, before the status becomes FINISHED.
		MAEFileUtils.clearReaders(allTempReaders);
		closeAllViewStreams();
		if (DraralinUIPlugin.deleteTempFiles()) {
			MAEFileUtils.clearFiles(allTempFiles);
		}
		exec.setProgress(1, "Finished");

		setStatus(Status.FINISHED);
		// Cleared so the model keeps no context once the run ends.
		m_exec = null;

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

		// The host string is checked on every configure, before the column is chosen.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		// Returns the column name to use, which is then resolved to an index for execute.
		m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);

		m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
		if (m_columnIndex < 0) {
			m_columnIndex = 0;
		}

		Vector<NodeUtils.Column> allOutputColumns[] = new Vector[m_numOutports];
		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();

		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}

		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
		// Sets the same replace index that execute sets through setReplaceInputColumn.
		col.replace_input_col = m_columnIndex;
		columnVect.add(col);

		int outport = 0;
		allOutputColumns[outport] = columnVect;

		String outColStruct[] = new String[] { m_outputColumnStruct };

		boolean redoDataTableSpec[] = new boolean[m_numOutports];

		Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
		for (int i = 0; i < m_numOutports; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}

		// The spec-only form of the call execute makes with the data tables.
		NodeUtils.createDataTableSpec(inSpecs[0], 0, allOutputColumns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);

		/* Create DataTableSpec for the outputs */
		DataTableSpec[] dts = null;
		dts = new DataTableSpec[m_numOutports];
		DataColumnSpec[] allDataColumnSpecsForTable = null;
		DataColumnSpecCreator dcsc = null;

		// Builds one column spec per creator, in Vector order, with j counting the position; 3
		// creators give a 3-column table.
		for (int outportTmp = 0, j; outportTmp < m_numOutports; outportTmp++) {

			allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outportTmp].size()];

			j = 0;
			Enumeration<DataColumnSpecCreator> dcscElements = dataColumnSpecCreators[outportTmp].elements();
			while (dcscElements.hasMoreElements()) {
				dcsc = dcscElements.nextElement();
				allDataColumnSpecsForTable[j] = dcsc.createSpec();
				j++;
			}
			dts[outportTmp] = new DataTableSpec(allDataColumnSpecsForTable);

		}

		return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// These keys must match those read in loadValidatedSettingsFrom.
		settings.addString("column_name", m_columnName);
		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);
		settings.addString(CFG_SETTINGS, m_settings);
		settings.addString(CFG_COMMAND_ARGS, m_commandArgs);
		settings.addString("hostname", m_hostname);
		settings.addString(CFG_NJOBS, m_njobs);
		settings.addBoolean(CFG_NJOBS_HAS_BEEN_SET, m_njobsHasBeenSet);
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		printPluginVersion(settings);
		// Each group has its own try, so a missing key keeps the current field values. Within a
		// group the first missing key skips the rest: settings without "output_type" load the
		// struct but keep the type, flag and column name.
		try {
			m_columnName = settings.getString("column_name");
		} catch (InvalidSettingsException isex) {
		}
		try {
			m_outputColumnStruct = settings.getString("output_column_struct");
			m_outputType = settings.getString("output_type");
			m_useOutputColumnName = settings.getBoolean("use_output_column_name");
			m_outputColumnName = settings.getString("output_column_name");
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}
		try {
			m_settings = settings.getString(CFG_SETTINGS);
		} catch (InvalidSettingsException isex) {
		}
		try {
			m_commandArgs = settings.getString(CFG_COMMAND_ARGS);
		} catch (InvalidSettingsException isex) {
		}
		try {
			m_hostname = settings.getString("hostname");
			// If this check throws, the unchecked host string read just before stays in
			// m_hostname.
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
		} catch (Exception isex) {
		}
		try {
			// A missing njobs key leaves both fields unchanged, while a missing flag alone still
			// updates m_njobs.
			m_njobs = settings.getString(CFG_NJOBS);
			m_njobsHasBeenSet = settings.getBoolean(CFG_NJOBS_HAS_BEEN_SET);
		} catch (Exception isex) {
		}

	}
}
