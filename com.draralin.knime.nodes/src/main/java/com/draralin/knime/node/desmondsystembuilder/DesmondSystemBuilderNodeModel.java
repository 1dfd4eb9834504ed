/*
 * A node model that takes a table holding exactly one molecule, writes it and a settings (msj)
 * file to a temporary directory, runs an external command, waits for the job it reports, and
 * returns a table with a column for the produced CMS file. execute builds the command from either
 * DEFAULT_COMMAND with the default msj text or the stored command and base64 msj data, rewrites
 * its job name, msj, input, output and host values, then substitutes flow variables. One thread
 * runs the process while a second waits for it and updates the views; execute joins both before
 * checking cancel, errors and the output file. configure builds the same one-column output spec
 * without running anything, and the settings methods store and reload the fields under fixed keys.
 */
package com.draralin.knime.node.desmondsystembuilder;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodTempFile;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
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
 * <code>NodeModel</code> for the "SystemBuilder" node.
 */
public class DesmondSystemBuilderNodeModel extends SchroNodeModel {

	/**
	 * Set to the model in the constructor so the anonymous Thread in execute can pass the model to
	 * ViewData, where plain this would be the thread.
	 */
	DesmondSystemBuilderNodeModel thisObj = null;

	static String nodeName = "SystemBuilder";
	/**
	 * Column types accepted by validateSpecs in configure and by prepareFileFromColumn in execute.
	 */
	static String[] m_allowedInputTypes = { "Maestro", "CMS" };
	static String[] m_allowedOutputTypes = { "CMS" };
	static final int m_numInports = 1;
	static final int m_numOutports = 1;

	String m_columnName = "";
	/**
	 * Set in configure from m_columnName, falling back to 0 when the name is not found; execute
	 * reads the molecule cell from this index and the output column is marked to replace it.
	 */
	int m_columnIndex = 0;
	String m_outputColumnStruct = "Output only";
	String m_outputType = "CMS";
	boolean m_useOutputColumnName = false;
	String m_outputColumnName = "";

	// command options
	static final String CFG_USE_CUSTOM_OPLS = "use_custom_opls";
	/**
	 * When true, configure requires m_customOPLSDir to name an existing regular file, and execute
	 * appends it, quoted, as -OPLSDIR.
	 */
	boolean m_useCustomOPLS = false;
	static final String CFG_CUSTOM_OPLSDIR = "custom_oplsdir";
	String m_customOPLSDir = "";

	static final String CFG_COMMAND_ARGS = "command_args";
	/**
	 * Empty means execute uses DEFAULT_COMMAND and DesmondSystemBuilderConstants.DEFAULT_MSJ;
	 * otherwise this command runs and m_msjData is written to the msj file as base64 data.
	 */
	String m_commandArgs = "";
	static final String CFG_MSJ = "msj_data";
	String m_msjData = "";

	/**
	 * Pushed as the "backend" flow variable after every successful run, whichever command was
	 * used.
	 */
	static final String DEFAULT_BACKEND = MAEFileUtils
			.doubleQuoteString(MAEFileUtils.DRARALIN_UTILITIES
					+ "multisim");
	/**
	 * Only a template: execute replaces the -JOBNAME, -m and -o values, the token ending in .mae
	 * and the -HOST value, so the default_job names never reach the process.
	 */
	static final String DEFAULT_COMMAND = "\"${DRARALIN}/utilities/multisim\" -JOBNAME default_job -m default_job.msj default_job.mae -o default_job.cms -HOST localhost";

	final static String FLOWVAR_PREFIX = "SystemBuilder";

	final static String LOG_EXT = "_multisim.log";
	/**
	 * A one-element array so the post-processing thread can be handed to prepareOutput and set to
	 * null once joined.
	 */
	Thread m_thread[] = new Thread[1];

	/**
	 * Constructor for the node model.
	 * 
	 * @param numViews
	 *            the number of views this node model has.
	 */
	protected DesmondSystemBuilderNodeModel(final int numViews) {
		super(m_numInports, m_numOutports, numViews);
		m_thread[0] = null;
		thisObj = this;
		logger = NodeLogger.getLogger(DesmondSystemBuilderNodeModel.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		checkLicense();
		checkDraralin();
		final File tempDir = getTempDir();
		clearAllViews();
		m_exec = exec;

		String jobname = getJobName(nodeName + "_");

		try {
			m_tempFileObj = new SchrodTempFile(jobname, logger);
			m_tempDir = m_tempFileObj.getTempDir();
		} catch (FileNotFoundException ex) {
			logger.error(ex.getMessage());
			ex.printStackTrace();
			throw ex;
		}

		// check if there is only one molecule in the input
		boolean isInputValid = false;
		// Valid only with one row whose cell holds one structure; for example, two rows each with
		// one structure still fail.
		if (inData[0].size() == 1) {

			DataRow dr = inData[0].iterator().next();
			MaestroValue mc = (MaestroValue) dr.getCell(m_columnIndex);
			// The cell info is computed before getNumberOfCts is read.
			MAEFileUtils.computeMaestroValueInfo(mc);
			if (mc.getNumberOfCts() == 1) {
				isInputValid = true;
			}
		}

		if (!isInputValid) {
			throw new Exception(
					"Input table must have extactly 1 molecule");
		}

		// Stays null and is passed as it is to prepareFileFromColumn and prepareOutput.
		HashMap<String, String> keyToTitle = null;

		long startTime = System.currentTimeMillis();
		File inputFile = NodeUtils.prepareFileFromColumn(inData[0], jobname,
				m_columnName, m_allowedInputTypes, tempDir, logger, false,
				m_tempFileObj.getFiles(), keyToTitle);
		logger.info("Finished preparing file. Time:" + getElapsedTime(startTime));
		final File outputFile = new File(m_tempDir, jobname + "-out.cms");
		File msjFile = new File(m_tempDir, jobname + ".msj");

		// A one-element array because the anonymous worker thread can only capture final
		// variables, while the command text is rebuilt several times before the thread starts.
		final String[] cmdline = new String[1];
		if (m_commandArgs.isEmpty()) {
			cmdline[0] = DEFAULT_COMMAND;
			MAEFileUtils.writeStringToFile(msjFile,
					DesmondSystemBuilderConstants.DEFAULT_MSJ);
		} else {
			cmdline[0] = m_commandArgs;
			// The stored msj text is decoded from base64 while writing, unlike the default, which
			// is written as plain text.
			MAEFileUtils.writeBase64StringToFile(msjFile, m_msjData);
		}

		ArrayList<String> cmdArray = NodeUtils.splitCommand(cmdline[0]);
		// The first token is the executable. DEFAULT_COMMAND begins with a ${DRARALIN}
		// placeholder that must be replaced before exec.
		cmdArray.set(0, NodeUtils.replaceDraralin(cmdArray.get(0)));

		// The -JOBNAME and -m values are replaced with the job name and the absolute msj path, so
		// the command always reads the msj file just written.
		NodeUtils.updateCommandOption(cmdArray, "-JOBNAME", jobname, " ", false);
		NodeUtils.updateCommandOption(cmdArray, "-m",
				msjFile.getAbsolutePath(), " ", false);

		// use only the file name
		for (int i = 0; i < cmdArray.size(); i++) {
			if (cmdArray.get(i).endsWith(".mae")) {
				cmdArray.set(i, inputFile.getName());
				break;
			}
		}

		NodeUtils.updateCommandOption(cmdArray, "-o",
				outputFile.getAbsolutePath(), " ", false);
		
		// update the hostname
		String hostname = JobHostManager.prepareHostString(m_hostname);

		String additionalOpts = "";
		boolean updateStatus = true;
		// The return value reports whether a -HOST token was present to update.
		updateStatus = NodeUtils.updateCommandOption(cmdArray, "-HOST", hostname,
				" ", false);
		if (!updateStatus) {
			// -HOST was not updated in the command, append it
			additionalOpts += " -HOST " + hostname;
		}
		
		// Appended after any -HOST, so the custom OPLS option comes last.
		if (m_useCustomOPLS) {
			additionalOpts += " -OPLSDIR "
					+ MAEFileUtils.doubleQuoteString(m_customOPLSDir);
		}

		cmdline[0] = NodeUtils.joinList(cmdArray);
		String baseCmdLine = cmdline[0];
		// Each extra option begins with a space. For example, "... -o x.cms" plus " -HOST
		// localhost" gives "... -o x.cms -HOST localhost".
		cmdline[0] = baseCmdLine + additionalOpts;
		final Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables();

		// substitute flow vars
		boolean[] optionsFromCol = new boolean[1];
		// The trimmed command goes through flow-variable substitution with FLOWVAR_PREFIX; the
		// result is both what the worker runs and what is pushed as the "command" flow variable.
		cmdline[0] = NodeUtils.parseCmdForFlowVariables(flowVariableMap, null,
				null, -1, tempDir, "", optionsFromCol, cmdline[0].trim(),
				FLOWVAR_PREFIX, logger, nodeName, true, " ");

		// exec
		final IOException[] execError = new IOException[1];
		Thread execThread = new Thread() {
			@Override
			public void run() {
				try {
					Process proc = null;
					ViewData vData = null;
					long execStartTime = System.currentTimeMillis();
					logger.info("Running command '" + cmdline[0] + "'");
					proc = MAEFileUtils.exec(cmdline, null, tempDir);

					// The log file jobname + LOG_EXT in tempDir is attached to a node view for
					// display.
					File logFile = new File(tempDir, jobname + LOG_EXT);
					vData = new ViewData(thisObj, logFile,
							m_viewDest.NODEVIEW, 0);
					m_views.add(vData);

					MAEFileUtils.logAvailableDataFromStream(
							new BufferedInputStream(proc.getErrorStream()),
							"STDERR: ", logger, NodeLogger.LEVEL.WARN);

					// The process is recorded before the cancel check, so a cancel here returns
					// without reading a job id and execute then takes its cancel path.
					m_allProcs.add(proc);

					if (m_isCanceled) {
						return;
					}

					try {
						// Cleared before the read so that an earlier job ID is never used. If the
						// read throws, the job cannot be waited for, so the run fails with that
						// error.
						currentJobId = null;
						currentJobId = MAEFileUtils.logAndGetJobIDFromStdOutFromProc(
								logger, proc, m_exec);
					} catch (Exception e) {
						throw new IOException("Could not read the job id", e);
					}

					// With no job id, no wait is done and only the output-file check below judges
					// success.
					if (currentJobId != null && currentJobId.length() > 0) {
						// wait for the job to complete
						String waitForCmdLine = MAEFileUtils
								.getWaitForJobIDCmdLine(logger, currentJobId);
						logger.info("cmdLine=" + waitForCmdLine);
						proc = MAEFileUtils.exec(waitForCmdLine, null, tempDir);
						m_allProcs.add(proc);
						MAEFileUtils.logAndWaitForProc(logger, proc, m_exec);
					}
					logger.info("Completed time "
							+ getElapsedTime(execStartTime));
				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		};

		// RUNNING is set before the worker starts so the views see the state during the run.
		setStatus(Status.RUNNING);
		execThread.start();

		// Reset before the view thread starts so it does not stop at once from an earlier run's
		// flag.
		m_stopThread[0] = false;
		m_thread[0] = new Thread() {
			public void run() {
				waitForExecThreadAndUpdateViews(execThread, tempDir);
			}
		};
		m_thread[0].start();

		// Any Throwable from join is ignored, so execute still joins the view thread and checks
		// cancel and errors below.
		try {
			// wait for the exec
			execThread.join();
		} catch (Throwable e) {
		}

		if (m_thread[0] != null) {
			// wait for post processing thread to finish
			m_thread[0].join();
		}
		m_thread[0] = null;

		// Runs after both threads finish, so the views get the final state.
		checkAndUpdateViews();

		// Cancel is checked before the worker's error, so a canceled run reports "Canceled" even
		// if an I/O error was also stored.
		if (m_isCanceled) {
			// clean up
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				m_tempFileObj.cleanup();
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		if (execError[0] != null) {
			releaseTempResources();
			setStatus(Status.ERROR);
			throw execError[0];
		}

		// Besides an I/O error of the worker, a missing output file is the only job-failure
		// signal this method checks.
		if (!outputFile.exists()) {
			releaseTempResources();
			setStatus(Status.ERROR);
			throw new Exception("Output file '" + outputFile.getAbsolutePath()
					+ "' does not exist.");
		}

		@SuppressWarnings("unchecked")
		Vector<NodeUtils.Column>[] outputColumns = new Vector[1];
		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();

		// populate new data container
		// create the output data

		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType)
					.getDefaultColumnName();
		}

		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
		col.setReplaceInputColumn(m_columnIndex);
		columnVect.add(col);
		outputColumns[0] = columnVect;
		String[][][] outputFileNamesArr = new String[1][1][1];
		// Only the file's bare name is given; tempDir is passed with it to prepareOutput.
		outputFileNamesArr[0][0][0] = outputFile.getName();

		String[] outColStruct = { m_outputColumnStruct };
		// Filled by createDataTableSpec and later read by prepareOutput and
		// populateOutputDataTables.
		boolean[] redoDataTableSpec = new boolean[m_numOutports];
		BufferedDataTable[] outputBT = new BufferedDataTable[1];

		@SuppressWarnings("unchecked")
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < m_numOutports; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}

		NodeUtils.createDataTableSpec(inData, 1, outputColumns, outColStruct,
				dataColumnSpecCreators, redoDataTableSpec);

		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
				dataColumnSpecCreators, exec);
		logger.info("Preparing output");
		String[] viewText = { "" };

		boolean[] viewShouldLogOnError = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];
		boolean forEachRow = true;
		boolean groupOutput = false;
		int outSlot = 0;

		// Only a cancel while building the output is reported as "Canceled". Any other failure,
		// including OutOfMemoryError, is rethrown as it is, with ERROR status.
		try {
			// outSlot 0 is passed for both the output port and the slot argument, matching the
			// single outport.
			NodeUtils.prepareOutput(inData, outSlot, allColumnSpecs,
					dataColumnSpecCreators, redoDataTableSpec, forEachRow,
					outSlot, outputColumns, outColStruct, null,
					outputFileNamesArr, tempDir, m_tempFileObj.getReaders(),
					m_tempFileObj.getFiles(), m_thread, exec, keyToTitle,
					groupOutput, nodeName, logger, viewShouldLogOnError,
					viewText, hasErrorsForLine, bdc);
		} catch (OutOfMemoryError omex) {
			logger.error("OutOfMemoryError: Message='" + omex.getMessage()
					+ "'");
			releaseTempResources();
			setStatus(Status.ERROR);
			throw omex;
		} catch (CanceledExecutionException ceex) {
			logger.error("CanceledExecutionException: Message='"
					+ ceex.getMessage() + "'");
			releaseTempResources();
			m_isRunning = false;
			m_status = "Canceled";
			m_isCanceled = true;
			notifyViews(this);
			beforeCanceledException();
			throw new Exception("Canceled");
		} catch (Exception ex) {
			logger.error("Exception: Message='" + ex.getMessage() + "'");
			releaseTempResources();
			setStatus(Status.ERROR);
			throw ex;
		}

		// Flow variables are reset and pushed only after the output is built, so a failed run
		// leaves no new values.
		resetFlowVariables(FLOWVAR_PREFIX);
		pushFlowVariableString("backend", DEFAULT_BACKEND);
		pushFlowVariableString("command", cmdline[0]);

		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec,
				allColumnSpecs, dataColumnSpecCreators, exec);

		// Temporary files are deleted only when the plugin preference asks for it; readers and
		// view streams are closed in either case.
		m_tempFileObj.cleanupReaders();
		closeAllViewStreams();
		if (DraralinUIPlugin.deleteTempFiles()) {
			m_tempFileObj.cleanup();
		}

		exec.setProgress(1.0, "Finished");
		
		setStatus(Status.FINISHED);

		// Cleared so the finished run's context is not kept by the model.
		m_exec = null;

		return outputBT;
	}

	/**
	 * Shared error-path cleanup, matching the steps at the end of a successful run: close readers
	 * and view streams, then delete temporary files if the plugin preference allows.
	 */
	private void releaseTempResources() {
		m_tempFileObj.cleanupReaders();
		closeAllViewStreams();
		if (DraralinUIPlugin.deleteTempFiles()) {
			m_tempFileObj.cleanup();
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
	@SuppressWarnings("unchecked")
	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
			throws InvalidSettingsException {

		// check the hostname
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

		m_columnName = validateSpecs(inSpecs[0], m_columnName,
				m_allowedInputTypes);
		m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
		// An unknown column name gives -1, which is changed to 0 so execute still reads a valid
		// index.
		if (m_columnIndex < 0) {
			m_columnIndex = 0;
		}

		// extra checks
		if (m_useCustomOPLS) {
			// Configuration fails early when the custom OPLS path is not an existing regular file,
			// before any job runs.
			if (!(new File(m_customOPLSDir).isFile())) {
				throw new InvalidSettingsException("Invalid custom OPLS file: "
						+ m_customOPLSDir);
			}
		}

		Vector<NodeUtils.Column>[] outputColumns = new Vector[1];
		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
		// Same defaulting and column setup as in execute, so the spec from configure matches the
		// table execute returns.
		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType)
					.getDefaultColumnName();
		}
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
		col.replace_input_col = m_columnIndex;
		columnVect.add(col);
		int outport = 0;
		outputColumns[outport] = columnVect;

		String[] outColStruct = { m_outputColumnStruct };

		boolean[] redoDataTableSpec = new boolean[m_numOutports];
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < m_numOutports; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		NodeUtils.createDataTableSpec(inSpecs[0], outport, outputColumns,
				outColStruct, dataColumnSpecCreators, redoDataTableSpec);

		DataTableSpec[] dts = new DataTableSpec[1];
		// The creators are turned into specs in order, and together they become the single output
		// table spec.
		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport]
				.size()];
		DataColumnSpecCreator dcsc = null;
		int specIndex = 0;
		Enumeration dcscElements = dataColumnSpecCreators[outport].elements();
		while (dcscElements.hasMoreElements()) {
			dcsc = (DataColumnSpecCreator) dcscElements.nextElement();
			allDataColumnSpecsForTable[specIndex] = dcsc.createSpec();
			specIndex++;
		}

		dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);
		return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Each key written here is read back under the same name in loadValidatedSettingsFrom.
		settings.addString("column_name", m_columnName);
		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);

		// command options
		settings.addString(CFG_MSJ, m_msjData);
		settings.addString(CFG_COMMAND_ARGS, m_commandArgs);
		settings.addBoolean(CFG_USE_CUSTOM_OPLS, m_useCustomOPLS);
		settings.addString(CFG_CUSTOM_OPLSDIR, m_customOPLSDir);
		
		settings.addString("hostname", m_hostname);

		// The plugin version is stored with the settings but is not read back into a field.
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		printPluginVersion(settings);
		// Each key sits in its own try, so a missing key keeps the field's current value; the four
		// output keys below share one try, so the first missing one skips the rest.
		try {
			m_columnName = settings.getString("column_name");
		} catch (InvalidSettingsException ex) {
		}

		try {
			m_outputColumnStruct = settings.getString("output_column_struct");
			m_outputType = settings.getString("output_type");
			m_useOutputColumnName = settings.getBoolean("use_output_column_name");
			m_outputColumnName = settings.getString("output_column_name");
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		// command options
		try {
			m_msjData = settings.getString(CFG_MSJ);
		} catch (InvalidSettingsException ex) {
		}

		try {
			m_commandArgs = settings.getString(CFG_COMMAND_ARGS);
		} catch (InvalidSettingsException ex) {
		}
		
		try {
			m_useCustomOPLS = settings.getBoolean(CFG_USE_CUSTOM_OPLS);
		} catch (InvalidSettingsException ex) {
		}

		try {
			m_customOPLSDir = settings.getString(CFG_CUSTOM_OPLSDIR);
		} catch (InvalidSettingsException ex) {
		}

		try {
			// The stored host is checked again on load; any exception is swallowed, keeping the
			// current m_hostname.
			m_hostname = (settings.getString("hostname"));
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger,
					false);
		} catch (Exception e) {

		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
	}

}
