/*
 * Aligns structures from the mobile table onto structures from the reference table by running a
 * backend script, and returns the mobile table with the result column. configure resolves the two
 * input columns to names and indices and builds the output spec from the mobile table; execute
 * relies on those fields. execute writes each chosen column to a temp file, builds a command line
 * with flow-variable options appended, and runs it on a worker thread while a second thread
 * updates the views. It then reads the output file into a table shaped the same way configure
 * described. Temp files are deleted on the cancel, error and finish paths when the plugin setting
 * allows it.
 */
package com.draralin.knime.node.protstructalign;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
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
 * Node model of the ProtStructAlign node.
 * 
 * Aligns the structures of the mobile input column onto the structures of the
 * reference input column by running the rotate_all.py backend script.
 */

public class ProtStructAlignNodeModel extends SchroNodeModel {

	/**
	 * Self-reference so the anonymous worker thread can hand the model to ViewData.
	 */
	ProtStructAlignNodeModel thisObj = null;

	static String nodeName = "ProtStructAlign";

	/**
	 * Single allowed type for both inputs, shared with the dialog and with validateSpecs in
	 * configure.
	 */
	static String[] m_allowedInputTypes = { "Maestro" };

	static String[] m_allowedOutputTypes = { "Maestro" };

	static String CFG_COLUMN_NAME_1 = "column_name_1";

	/**
	 * Loaded by loadValidatedSettingsFrom, then replaced by whatever validateSpecs returns in
	 * configure.
	 */
	String m_columnName1 = "";

	/**
	 * Column index in the reference table; configure falls back to 0 when the name is not found.
	 */
	int m_columnIndex1 = 0;

	static String CFG_COLUMN_NAME_2 = "column_name_2";

	String m_columnName2 = "";

	int m_columnIndex2 = 0;

	/**
	 * Holds either "Output replaces Input" or "Input plus Output"; it is passed to NodeUtils as
	 * the output column structure and also decides include_input on save.
	 */
	String m_outputColumnStruct = "Output replaces Input";

	String m_outputType = "Maestro";

	boolean m_useOutputColumnName = false;

	String m_outputColumnName = "";

	static String CFG_OPTIMAL_ALIGNMENT = "optimal_alignment";

	boolean m_optimalAlignment = false;

	/**
	 * Written on save as a value derived from m_outputColumnStruct. It is read only as a fallback
	 * when settings lack output_column_struct.
	 */
	static String CFG_INCLUDE_INPUT = "include_input";

	static String CFG_INCLUDE_OUTPUT = "include_output";

	static String CFG_JOB_NAME = "jobname";

	/**
	 * These keys are written with fixed values in saveSettingsTo and never read in this class.
	 */
	static String CFG_HAS_ERRORS = "has_errors";

	static String CFG_NOT_OPTIMAL_ALIGNMENT = "not_optimal_alignment";

	static final int m_numInports = 2;

	static final int m_numOutports = 1;

	/**
	 * Rows of the output come from the mobile port, so both the output spec and the table are
	 * built from port 1.
	 */
	static final int REF_PORT = 0;
	static final int MOBILE_PORT = 1;
	/**
	 * Temp files are named jobname + suffix + type extension, so the reference, mobile and output
	 * files of one run share the same prefix.
	 */
	static final String REF_SUFFIX = "_ref";
	static final String MOB_SUFFIX = "_mob";

	static final String ROT_SUFFIX = "_rotated";
	static final String FLOWVAR_PREFIX = "RotateAll";
	static final String JOBNAME_PREFIX = "rotateall_";
	
	static final String BACKEND_SCRIPT = "rotate_all.py";
	/**
	 * Extra properties attached to the output column only when optimal alignment is on, in both
	 * configure and execute.
	 */
	static final String[] SKA_PROPS = 
	{ "r_ska_Alignment_Score", "r_ska_RMSD" };

	/**
	 * One-element array so the view-update thread can be shared with NodeUtils.prepareOutput and
	 * set back to null after it finishes.
	 */
	Thread[] m_thread = new Thread[1];

	protected ProtStructAlignNodeModel(int numViews) {
		super(m_numInports, m_numOutports, numViews);

		m_thread[0] = null;
		thisObj = this;
		logger = NodeLogger.getLogger(ProtStructAlignNodeModel.class);
	}

	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {

		// Both checks run before any temp file is created, so a failure here leaves nothing to
		// clean up.
		checkDraralin();
		checkLicense();
		final File tmpDirFile = getTempDir();

		clearAllViews();
		// Job ids inherited from an earlier run are dropped before this run registers anything.
		allJobIdsToWaitFor.removeAllElements();
		final Vector<File> allTempFiles = new Vector<File>();
		final Vector<Reader> allTempReaders = new Vector<Reader>();
		m_exec = exec;
		String jobname = getJobName(JOBNAME_PREFIX);

		final Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables();

		// get the type for the input, store the extension

		TypeObject inTypeObj1 = TypeObject.get(inData[REF_PORT].getDataTableSpec().getColumnSpec(m_columnName1).getType());
		String inExt1 = inTypeObj1.getExt();
		
		TypeObject inTypeObj2 = TypeObject.get(inData[MOBILE_PORT].getDataTableSpec().getColumnSpec(m_columnName2).getType());
		String inExt2 = inTypeObj2.getExt();

		final int rowCount = (int) inData[MOBILE_PORT].size();

		// write the structures to a file, reference
		File refFile = new File(tmpDirFile, jobname + REF_SUFFIX + inExt1);
		allTempFiles.add(refFile);
		
		// Writes the structure from column m_columnIndex1 of every reference row into one file.
		MAEFileUtils.writeTypeToFileFromColumn(refFile, inData[REF_PORT], m_columnIndex1, inTypeObj1.getTypeEnum(), null, false,
				exec, null, m_columnName1);

		// write the structures to a file, mobile
		File mobileFile = new File(tmpDirFile, jobname + MOB_SUFFIX + inExt2);
		allTempFiles.add(mobileFile);
		
		MAEFileUtils.writeTypeToFileFromColumn(mobileFile, inData[MOBILE_PORT], m_columnIndex2, inTypeObj2.getTypeEnum(), null, false,
				exec, null, m_columnName2);
		
		// setup the output file
		String outExt = TypeObject.get(m_outputType).getExt();
		// The command line below never includes this path; only its name is handed to
		// prepareOutput together with tmpDirFile.
		File outputFile = new File(tmpDirFile, jobname + ROT_SUFFIX + outExt);
		allTempFiles.add(outputFile);

		String backend = MAEFileUtils.prepareScriptCmd(BACKEND_SCRIPT);
		// With the flag on, the command reads "<backend> -force_align -jobname <jobname> <ref
		// path> <mobile path>"; with it off, the option is an empty string.
		String forceOption = m_optimalAlignment ? "-force_align" : "";
		String command = backend + " " + forceOption + " -jobname " + jobname + " " + refFile.getAbsolutePath() + " "
				+ mobileFile.getAbsolutePath();

		boolean optionsFromCol[] = new boolean[1];
		
		// Options from flow variables with the RotateAll prefix are appended to the trimmed
		// command, separated by a space.
		command = NodeUtils.parseCmdForFlowVariables(
				flowVariableMap, null, null, -1, tmpDirFile, "", optionsFromCol, command.trim(),
				FLOWVAR_PREFIX, logger, nodeName, true /* appendToCommand */, " " );
 
		/**
		 * Set up the thread to execute the backend script
		 */

		final String commandF = command;
		// One-element array that prepareOutput receives for reporting errors; it starts false.
		final boolean hasErrorsForLine[] = new boolean[1];
		hasErrorsForLine[0] = false;

		Thread execThread = new Thread() {
			public void run() {
				try {

					Process proc = null;
					String[] execArr = null;
					ViewData vData = null;

					MAEFileUtils.loadFileToScriptTempIfNotExists(BACKEND_SCRIPT, logger, true);

					// The whole command line goes in as a single element; how it is split is left
					// to MAEFileUtils.exec.
					execArr = new String[] { commandF };

					proc = MAEFileUtils.exec(execArr, null, tmpDirFile);

					// Streams the process's combined stdout and stderr into the node view; adding
					// it to m_views is what makes the view available.
					vData = new ViewData(thisObj, m_viewSource.STDOUTERR, m_viewDest.NODEVIEW, proc, 0); 

					// add the ViewData so now can have a View
					m_views.add(vData);

					m_allProcs.add(proc);
					// This blocks only the worker thread; execute waits for the worker with join
					// below.
					proc.waitFor();

				} catch (InterruptedException ie) {
					ie.printStackTrace();
					logger.warn(ie.getMessage());
				}

			}
		};

		// Status flags read by the views; notifyViews shows "Running..." before the process
		// starts.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);

		// run it and wait for it before continuing

		execThread.start();

		// in case execute gets canceled
		// we should get some sort of thread waiting to kill the
		// threads that we are explicitly stopping

		m_stopThread[0] = false;
		// Watches execThread and refreshes the views while it runs; m_stopThread is reset just
		// before so the watcher does not stop at once.
		m_thread[0] = new Thread() {

			public void run() {
				waitForExecThreadAndUpdateViews(execThread, tmpDirFile);
			}
		};

		m_thread[0].start();

		// Wait for the backend script
		try {
			// Any Throwable from join is swallowed so execute still goes on to wait for the view
			// thread.
			execThread.join();
		} catch (Throwable th) {
		}

		// wait for the view update thread to finish
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;

		checkAndUpdateViews();

		// If the run was canceled, readers, view streams and temp files are released before the
		// "Canceled" exception, and no output is read.
		if (m_isCanceled) {
			// let's clear the readers

			MAEFileUtils.clearReaders(allTempReaders);

			closeAllViewStreams();

			if (DraralinUIPlugin.deleteTempFiles()) {

				MAEFileUtils.clearFiles(allTempFiles);
			}
			super.beforeCanceledException();
			throw new Exception("Canceled");

		}

		// read in the job output
		int numColumns = 1;

		// One output port holding one column; only the bare file name is stored because tmpDirFile
		// is passed separately.
		String[][] outputFileNames = new String[1][numColumns];
		outputFileNames[0][0] = outputFile.getName();
		Vector<NodeUtils.Column>[] output_columns = new Vector[1];

		// getting the output columns here

		Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();

		// An empty name falls back to the output type's default column name, and that name is
		// stored back into the field, so later saves write it.
		if (m_outputColumnName.isEmpty())
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();

		// add skaProps if optimal alignment parameter is set
		String[] skaProps = m_optimalAlignment ? SKA_PROPS : null;

		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType, skaProps);
		// Marks the mobile input column as the one the output column relates to when the structure
		// is "Output replaces Input".
		col.replace_input_col = m_columnIndex2;
		column_Vect.add(col);

		output_columns[0] = column_Vect;
		String[] outColStruct = new String[] {m_outputColumnStruct};

		int outport = 0;
		boolean[] redoDataTableSpec = new boolean[1];
		BufferedDataTable[] outputBT = new BufferedDataTable[1];
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < dataColumnSpecCreators.length; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}

		// The spec is built from the mobile table, with the same inputs configure uses, so the
		// executed table matches the configured spec.
		NodeUtils.createDataTableSpec(inData[MOBILE_PORT], outport, output_columns, outColStruct, dataColumnSpecCreators,
				redoDataTableSpec);

		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[bdc.length][];
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
		String[] viewText = new String[] { "" };
		boolean viewShouldLogOnError[] = new boolean[1];
		logger.info("Preparing output");

		try {

			int outSlot = 0;
			boolean groupOutput = false;
			boolean forEachRow = false;

			// forEachRow is false because the backend ran once for all rows, and the single output
			// file is read as one result.
			NodeUtils.prepareOutput(inData, 1, allColumnSpecs, dataColumnSpecCreators, redoDataTableSpec, forEachRow, outSlot,
					output_columns, outColStruct, outputFileNames, null, tmpDirFile, allTempReaders, allTempFiles, m_thread, exec, null,
					groupOutput, nodeName, logger, viewShouldLogOnError, viewText, hasErrorsForLine, bdc);

		} catch (OutOfMemoryError omex) {
			logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			this.logViews();

			super.beforeCanceledException();
			throw omex;
		} catch (CanceledExecutionException ceex) {
			logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			m_isRunning = false;
			m_status = "Canceled";
			m_isCanceled = true;
			notifyViews(this);
			this.logViews();

			super.beforeCanceledException();
			throw new Exception("Canceled");

		} catch (Exception ex) {
			logger.error("Exception: Message='" + ex.getMessage() + "'");
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			this.logViews();

			super.beforeCanceledException();
			throw ex;

		}

		/**
		 * Set the flow variables here
		 */

		resetFlowVariables(FLOWVAR_PREFIX);

		// push flow variables
		pushFlowVariableString("backend", backend);

		// Moves the rows collected in bdc into outputBT. Flow variables with the RotateAll prefix
		// were reset and "backend" pushed just before.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

		MAEFileUtils.clearReaders(allTempReaders);

		this.closeAllViewStreams();

		if (DraralinUIPlugin.deleteTempFiles()) {
			MAEFileUtils.clearFiles(allTempFiles);
		}

		// Finish flags are set only after cleanup, so the views report "Finished" when the temp
		// files are gone.
		exec.setProgress(1.0, "Finished");
		m_isRunning = false;
		m_status = "Finished";

		m_isComplete = true;

		notifyViews(this);

		m_exec = null;

		return outputBT;
	}

	/**
	 * Nothing is cleared here; execute clears the views and job ids itself at the start of each
	 * run.
	 */
	protected void reset() {
	}

	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

		int inport1 = 0;
		// validateSpecs may return a different name than the stored one, and the returned name is
		// kept, so later saves persist it.
		m_columnName1 = validateSpecs(inSpecs[inport1], m_columnName1, m_allowedInputTypes);
		m_columnIndex1 = inSpecs[inport1].findColumnIndex(m_columnName1);
		if (m_columnIndex1 < 0)
			m_columnIndex1 = 0;
 
		int inport2 = 1;
		m_columnName2 = validateSpecs(inSpecs[inport2], m_columnName2, m_allowedInputTypes);
		m_columnIndex2 = inSpecs[inport2].findColumnIndex(m_columnName2);
		if (m_columnIndex2 < 0)
			m_columnIndex2 = 0;

		int outport = 0;
		Vector<NodeUtils.Column>[] output_columns = new Vector[1];

		// getting the output columns here

		Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();

		if (m_outputColumnName.isEmpty())
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();

		// add skaProps if optimal alignment parameter is set
		String[] skaProps = m_optimalAlignment ? SKA_PROPS : null;

		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType, skaProps);
		col.replace_input_col = m_columnIndex2;
		column_Vect.add(col);

		output_columns[outport] = column_Vect;
		String[] outColStruct = new String[] { m_outputColumnStruct };
		int i;
		boolean[] redoDataTableSpec = new boolean[1];
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
		for (i = 0; i < dataColumnSpecCreators.length; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}

		// Same column list and structure as execute, built from the mobile spec, so the spec
		// returned here describes the table execute produces.
		NodeUtils.createDataTableSpec(inSpecs[inport2], outport, output_columns, outColStruct, dataColumnSpecCreators,
				redoDataTableSpec);

		DataTableSpec[] dts = new DataTableSpec[1];

		// Each creator becomes one column spec in vector order; for example, with the input kept
		// and one output column added, the array holds the mobile columns followed by the result
		// column.
		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport].size()];
		DataColumnSpecCreator dcsc = null;

		int j = 0;
		Enumeration en = dataColumnSpecCreators[outport].elements();
		while (en.hasMoreElements()) {
			dcsc = (DataColumnSpecCreator) en.nextElement();
			allDataColumnSpecsForTable[j] = dcsc.createSpec();
			j++;
		}

		dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);
		return dts;
	}

	/**
	 * Besides the user options, this writes derived or fixed keys: include_input from the
	 * structure string, not_optimal_alignment as the inverse flag, and constant values for
	 * has_errors, jobname, hostname and include_output.
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		settings.addString(CFG_COLUMN_NAME_1, m_columnName1);

		settings.addString(CFG_COLUMN_NAME_2, m_columnName2);

		settings.addString("output_column_struct", m_outputColumnStruct);

		settings.addString("output_type", m_outputType);

		settings.addBoolean("use_output_column_name", m_useOutputColumnName);

		settings.addString("output_column_name", m_outputColumnName);

		settings.addBoolean(CFG_OPTIMAL_ALIGNMENT, m_optimalAlignment);

		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);

		settings.addBoolean(CFG_INCLUDE_INPUT, m_outputColumnStruct.equals("Input plus Output"));
		settings.addBoolean(CFG_HAS_ERRORS, false);
		settings.addString(CFG_JOB_NAME, "");
		settings.addString("hostname", "localhost");
		settings.addBoolean(CFG_INCLUDE_OUTPUT, false);
		settings.addBoolean(CFG_NOT_OPTIMAL_ALIGNMENT, !m_optimalAlignment);
	}

	/**
	 * Every settings object is accepted; loadValidatedSettingsFrom tolerates missing keys instead.
	 */
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
	}

	/**
	 * Each key is read in its own try, so a missing key keeps the field's current value.
	 * output_column_struct is the exception: without it, include_input decides the value (true
	 * gives "Input plus Output"), and if include_input is also missing the
	 * InvalidSettingsException escapes.
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

		printPluginVersion(settings);
		
		try {

			m_columnName1 = settings.getString(CFG_COLUMN_NAME_1);

		} catch (Exception e) {
		}

		try {

			m_columnName2 = settings.getString(CFG_COLUMN_NAME_2);

		} catch (Exception e) {
		}

		try {

			m_outputColumnStruct = settings.getString("output_column_struct");

		} catch (InvalidSettingsException invex) {
			boolean includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
			m_outputColumnStruct = includeInput ? "Input plus Output" : "Output replaces Input";
		}

		try {

			m_outputType = settings.getString("output_type");

		} catch (Exception e) {
		}

		try {

			m_useOutputColumnName = settings.getBoolean("use_output_column_name");

		} catch (Exception e) {
		}

		try {

			m_outputColumnName = settings.getString("output_column_name");

		} catch (Exception e) {
		}

		try {

			m_optimalAlignment = settings.getBoolean(CFG_OPTIMAL_ALIGNMENT);

		} catch (Exception e) {
		}
	}
}
