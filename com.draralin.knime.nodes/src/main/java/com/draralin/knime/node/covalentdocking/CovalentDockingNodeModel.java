/*
 * Runs covalent docking as an external process for a KNIME node and turns its result file into a
 * table. execute writes the receptor and ligand columns to temp files and decodes the stored input
 * file, pointing its file keys at those files. It runs a receptor helper script, then assembles
 * and launches the configured command with host, processor and job-count options. A worker thread
 * runs the process while a second thread updates the views; after both joins the output structure
 * file is parsed into one output table. configure derives the same output spec from the ligand
 * table spec, and the settings methods persist every field execute reads.
 */
package com.draralin.knime.node.covalentdocking;

import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodTempFile;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class CovalentDockingNodeModel extends SchroNodeModel {
	/**
	 * Set to this in the constructor so the anonymous thread classes in execute can pass the node
	 * model, since this inside them would be the thread.
	 */
	CovalentDockingNodeModel thisObj = null;
	static String nodeName = "CovalentDocking";
	static String m_allowedReceptorInputTypes[] = { "Maestro" };
	static String m_allowedLigandInputTypes[] = { "Maestro" };
	static String m_allowedOutputTypes[] = { "Maestro" };
	String m_receptorColumnName = "";
	/**
	 * Index of the receptor column in the receptor spec; configure falls back to 0 when the name
	 * isn't found.
	 */
	int m_receptorColumnIndex = 0;
	static String CFG_LIGAND_COLUMN_NAME = "ligand_column_name";
	String m_ligandColumnName = "";
	/**
	 * Index of the ligand column; the output column is told to replace the input column at this
	 * index, both in configure and in execute.
	 */
	int m_ligandColumnIndex = 0;
	String m_outputColumnStruct = "Output only";
	String m_outputType = "Maestro";
	boolean m_useOutputColumnName = false;
	String m_outputColumnName = "";
	static final String CFG_INP_FILE = "inp_file";  // stored as base64 string
	/**
	 * Base64 content of the docking input file; loadValidatedSettingsFrom encodes plain text so
	 * prepareInpFile can always decode it.
	 */
	String m_inpData = "";
	static final String CFG_CONSTRAINTS = "constraints";
	/**
	 * Base64 content written to the .cons file, but only when the input file has a CONS_FILE line.
	 */
	String m_consData = "";
	static final String CFG_CONSTRAINTS_ATOMS = "constraints_atoms";
	/**
	 * Base64 content written to the .cons_atoms file under the same CONS_FILE condition, and
	 * passed to the receptor helper script.
	 */
	String m_consAtomsData = "";
	static final String CFG_REF_LIGAND = "reference_ligand";
	/**
	 * Raw bytes of the reference ligand, written unchanged to the _reflig.maegz file when the
	 * input file has a REFERENCE_LIGAND line.
	 */
	byte[] m_refLigand = new byte[0];
	static final String CFG_NPROCS = "nprocs";
	/**
	 * Appended to the host as host:nprocs, so "4" with host "localhost" gives "-HOST localhost:4".
	 */
	public String m_nprocs = "1";
	static final String CFG_NJOBS = "njobs";
	public String m_njobs = "1";
	static final String CFG_COMMAND_ARGS = "command_args";
	/**
	 * Complete command line captured from the settings panel; execute throws before launching
	 * anything when it is empty.
	 */
	String m_commandArgs = "";
	static final int m_numInports = 2;
	static final int m_numOutports = 1;
	static final int RECEPTOR_PORT = 0;
	static final int LIGAND_PORT = 1;
	static final String DEFAULT_BACKEND = MAEFileUtils.doubleQuoteString(MAEFileUtils.draralin) + MAEFileUtils.separator + "covalent_docking";
	static final String UPDATE_RECEPTOR_FOR_CONSTRAINTS_SCRIPT = "update_receptor_for_constraints.py";
	/**
	 * Group 1 keeps the key and its whitespace so prepareInpFile swaps only the path, e.g.
	 * "REC_FILE  old.mae" becomes "REC_FILE  " followed by the receptor file's absolute path.
	 */
	static final Pattern REC_FILE_PATTERN = Pattern.compile("(^REC_FILE\\s+)(.+?)$");
	static final Pattern LIG_FILE_PATTERN = Pattern.compile("(^LIG_FILE\\s+)(.+?)$");
	static final Pattern REFLIG_FILE_PATTERN = Pattern.compile("(^REFERENCE_LIGAND\\s+)(.+?)$");
	static final Pattern CONS_FILE_PATTERN = Pattern.compile("(^CONS_FILE\\s+)(.+?)$");
	static final String flowVariablePrefix = "CovalentDocking";
	/**
	 * One-element array so the view-updating thread can be handed to prepareOutput by reference
	 * and cleared to null after it is joined.
	 */
	Thread m_thread[] = new Thread[1];
	protected CovalentDockingNodeModel(int numViews) {
		super(m_numInports, m_numOutports, numViews);
		m_thread[0] = null;
		thisObj = this;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData,
			ExecutionContext exec) throws Exception {
		checkLicense();
		checkDraralin();
		clearAllViews();
		m_exec = exec;
		pushBackendFlowVariable(BackendConstants.prefixDollarDraralin("covalent_docking"));
		// Every temp file name in this run, including the expected output "<jobname>-out.maegz",
		// is derived from this job name.
		String jobname = getJobName(nodeName+"_");
		try {
			m_tempFileObj = new SchrodTempFile(jobname, logger);
			m_tempDir = m_tempFileObj.getTempDir();
		} catch (FileNotFoundException ex) {
			logger.error(ex.getMessage());
			ex.printStackTrace();
			throw ex;
		}
		// Writes the receptor column of the first input table to a temp file whose path later
		// replaces REC_FILE in the input file.
		File receptorFile = NodeUtils.prepareFileFromColumn(inData[RECEPTOR_PORT], jobname+"_receptor", m_receptorColumnName, m_allowedReceptorInputTypes, m_tempDir, logger);		
		// Filled with the ligand titles while the ligand file is prepared; used when building the output.
		HashMap<String, String> keyToTitle = new HashMap<String, String>();
		File ligandFile = NodeUtils.prepareFileFromColumn(inData[LIGAND_PORT], jobname+"_ligand", m_ligandColumnName, m_allowedLigandInputTypes,
							m_tempDir, logger, false,
							m_tempFileObj.getFiles(), keyToTitle);
		// These four files are only named here; prepareInpFile writes the reference ligand and
		// constraint files only when the input file refers to them.
		File refLigFile = new File(m_tempDir, jobname+"_reflig.maegz");
		File consFile = new File(m_tempDir, jobname+".cons");
		File consAtomsFile = new File(m_tempDir, jobname+".cons_atoms");
		File inpFile = new File(m_tempDir, jobname+".inp");
		// Any failure while writing the input file releases readers and temp files, marks the node
		// ERROR and rethrows the original exception.
		try {
			prepareInpFile(inpFile, m_inpData, receptorFile, ligandFile, refLigFile, m_refLigand, consFile, m_consData, consAtomsFile, m_consAtomsData, logger);
		} catch (Exception ex) {
			logger.warn(ex.getMessage());
			ex.printStackTrace();
			releaseTempResources();
			setStatus(Status.ERROR);
			throw ex;
		}

		// Runs whether or not constraint files were written, handing the helper script the
		// receptor and constraint-atoms paths.
		updateReceptorForConstraints(receptorFile, consAtomsFile);
		
		String hostname = JobHostManager.prepareHostString(m_hostname, false);
		hostname = String.format("%s:%s", hostname, m_nprocs);
		String cmdline[] = new String[1];
		if (m_commandArgs.isEmpty()) {
			String message = "Command arguments are empty. Node must be configured at least once, through the Covalent Docking python panel, by clicking Settings button.";
			throw new Exception(message);
		} else {
			cmdline[0] = m_commandArgs;
		}
		// Splits the stored command into tokens so options can be replaced in place; the first
		// token has its install placeholder resolved.
		ArrayList<String> cmdArray = NodeUtils.splitCommand(cmdline[0]);
		cmdArray.set(0, NodeUtils.replaceDraralin(cmdArray.get(0)));
		String additionalOpts = "";
		boolean updateStatus = true;
		
		// When an option can't be updated in the tokens it is appended instead, e.g. a command
		// without -HOST or -NJOBS ends with " -HOST localhost:4 -NJOBS 1".
		updateStatus = NodeUtils.updateCommandOption(cmdArray, "-HOST", hostname, " ", false);
		if (!updateStatus) {
			additionalOpts += " -HOST " + hostname;
		}
		updateStatus = NodeUtils.updateCommandOption(cmdArray, "-NJOBS", m_njobs, " ", false);
		if (!updateStatus) {
			additionalOpts += " -NJOBS " + m_njobs;
		}
		
		// Replace the first .inp argument with the input file prepared in the temp directory
		for (int i = 0; i < cmdArray.size(); i++) {
			if (cmdArray.get(i).endsWith(".inp")) {
				// Only the bare file name is used because the process runs with the temp directory
				// as its working directory.
				cmdArray.set(i, inpFile.getName());
				break;
			}
		}
		
		cmdline[0] = NodeUtils.joinList(cmdArray);
		
		String cmdString = cmdline[0];
		// Appended options go after the re-joined tokens, so they follow any arguments already in
		// the stored command.
		cmdline[0] = cmdString + additionalOpts;
		Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables();
		boolean optionsFromCol[] = new boolean[1];
		// Replaces flow-variable references carrying the node prefix in the trimmed command before
		// it is run.
		cmdline[0] = NodeUtils.parseCmdForFlowVariables(flowVariableMap, null, null, -1, m_tempDir, "", optionsFromCol, cmdline[0].trim(), flowVariablePrefix, logger, nodeName, true, " ");
		// One-element array lets the worker thread hand an IOException back to execute, which
		// rethrows it after the joins.
		IOException execError[] = new IOException[1];
		Thread execThread = new Thread() {
			@Override
			public void run() {
				try {
					Process proc = null;
					ViewData vData = null;
					long startTime = System.currentTimeMillis();
					logger.info("Running command '" + cmdline[0] + "'");
					pushCommandFlowVariable(cmdline[0]);
					// The process starts in the temp directory, where it finds the input file by
					// name and writes the log and output files.
					proc = MAEFileUtils.exec(cmdline[0], null, m_tempDir);
					File logFile = new File(m_tempDir, jobname + ".log");
					// Two views are registered: one following the job's log file and one reading
					// the process's standard error.
					vData = new ViewData((SchroNodeModel) thisObj, logFile, m_viewDest.NODEVIEW, 0);
					m_views.add(vData);
					vData = new ViewData((SchroNodeModel) thisObj, m_viewSource.STDERR, m_viewDest.NODEVIEW, proc, 1);
					m_views.add(vData);
					m_allProcs.add(proc);
					// If the node was canceled meanwhile, the thread returns without waiting for
					// the process it just registered.
					if (m_isCanceled) {
						return;
					}
					waitForJob(proc);
					logger.info("Completed time " + getElapsedTime(startTime));
				} catch (IOException ioe) {
					execError[0] = ioe;
					ioe.printStackTrace();
				} catch (InterruptedException ie) {
					// An interrupt is only printed and not recorded, so execute goes on to look
					// for the output file.
					ie.printStackTrace();
				}
			}
		};
		setStatus(Status.RUNNING);
		execThread.start();
		
		m_stopThread[0] = false;
		// Second thread keeps the views updated until the worker thread ends; its flag is reset
		// first so it doesn't stop at once.
		m_thread[0] = new Thread() {
			@Override
			public void run() {
				waitForExecThreadAndUpdateViews(execThread, m_tempDir);
			}
		};
		m_thread[0].start();
		
		// The exec thread catches its own IO and interrupt errors; an IO error is kept and
		// rethrown after the joins.
		try {
			execThread.join();
		} catch (Throwable t) {
			// doesn't matter
		}
		
		// Joining the view thread before checkAndUpdateViews ensures all view output has been
		// collected before the final update.
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;
		
		checkAndUpdateViews();

		// Cancel path does the same cleanup as releaseTempResources, then throws a plain
		// "Canceled" exception.
		if (m_isCanceled) {
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				m_tempFileObj.cleanup();
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		if (execError[0] != null) {
			setStatus(Status.ERROR);
			throw execError[0];
		}
		
		String outfileName = jobname + "-out" + ".maegz";
		
		File outfile = new File(m_tempDir, outfileName);
		// A missing output file means the job produced nothing usable, whatever its exit, so the
		// node fails with ERROR.
		if (!outfile.exists()) {
			setStatus(Status.ERROR);
			throw new Exception("Output file '" + outfile.getAbsolutePath() + "' does not exist.");
		}
		
		Vector[] outputColumns = new Vector[1];
		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
		// Fills an empty output column name with the output type's default, keeping the name
		// configure used.
		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
		col.setReplaceInputColumn(m_ligandColumnIndex);
		columnVect.add(col);
		outputColumns[0] = columnVect;
		
		// Helpers take per-port arrays; each is sized one because the node has a single output
		// port.
		String[][] outputFileNames = new String[1][1];
		outputFileNames[0][0] = outfileName;
		String[] outColStruct = new String[] { m_outputColumnStruct };
		boolean[] redoDataTableSpec = new boolean[1];
		
		BufferedDataTable outputBT[] = new BufferedDataTable[1];
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		
		int outSlot = 0;
		// The output spec is built from the ligand table, so ligand input columns carry into the
		// result, with the ligand column replaced.
		NodeUtils.createDataTableSpec(inData[LIGAND_PORT], outSlot, outputColumns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);
		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		logger.info("Preparing output");
		String[] viewText = new String[] { "" };
		boolean[] viewShouldLogOnError = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];
		boolean forEachRow = false;
		boolean groupOutput = true;
		// Only a cancel while reading the results ends as "Canceled". Any other failure is rethrown
		// as it is, with ERROR status.
		try {
			// Reads the output file into the containers, using keyToTitle from the ligand
			// preparation to relate results to input ligands.
			NodeUtils.prepareOutput(inData, 1, allColumnSpecs, dataColumnSpecCreators, redoDataTableSpec, forEachRow, outSlot, outputColumns, outColStruct, outputFileNames, null, m_tempDir, m_tempFileObj.getReaders(), m_tempFileObj.getFiles(), m_thread, exec, keyToTitle, true, nodeName, logger, viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
		} catch (OutOfMemoryError omex) {
			logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
			releaseTempResources();
			setStatus(Status.ERROR);
			throw omex;
		} catch (CanceledExecutionException ceex) {
			logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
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
		resetFlowVariables(flowVariablePrefix);
		// Turns the filled containers into the returned tables, rebuilding specs where
		// prepareOutput flagged a change.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
		m_tempFileObj.cleanupReaders();
		closeAllViewStreams();
		// Temp files are removed only when the plugin preference asks for it; readers and view
		// streams are closed regardless.
		if (DraralinUIPlugin.deleteTempFiles()) {
			m_tempFileObj.cleanup();
		}
		exec.setProgress(1.0, "Finished");
		setStatus(Status.FINISHED);
		m_exec = null;
		return outputBT;
	}
	
	/**
	 * Shared cleanup for failure paths: closes readers and view streams and deletes temp files
	 * only if the plugin preference allows it.
	 */
	private void releaseTempResources() {
		m_tempFileObj.cleanupReaders();
		closeAllViewStreams();
		if (DraralinUIPlugin.deleteTempFiles()) {
			m_tempFileObj.cleanup();
		}
	}
	
	/**
	 * Copies the helper script into the script temp area if it isn't there, runs it on the
	 * receptor and constraint-atoms paths, and blocks until it exits.
	 */
	private void updateReceptorForConstraints(File receptorFile, File consAtomsFile) throws IOException, InterruptedException {
		String recep_command;
		MAEFileUtils.loadFileToScriptTempIfNotExists(UPDATE_RECEPTOR_FOR_CONSTRAINTS_SCRIPT, logger);
		recep_command = String.format("%s %s %s",
								 MAEFileUtils.prepareScriptCmd(UPDATE_RECEPTOR_FOR_CONSTRAINTS_SCRIPT),
								 receptorFile.getAbsolutePath(),
								 consAtomsFile.getAbsolutePath());
		Process proc = MAEFileUtils.exec(recep_command, null, m_tempDir);
		proc.waitFor();		
	}
	
	/**
	 * Decodes the stored input file, writes the reference ligand and constraint files the decoded
	 * text asks for, and rewrites each file-key line to point at this run's absolute temp paths
	 * before writing the result to inpFile.
	 */
	public static void prepareInpFile(File inpFile, 
									  String inpEncodedString, 
									  File recFile, 
									  File ligFile,
									  File refLigFile,
									  byte[] refLigand,
									  File consFile,
									  String consData,
									  File consAtomsFile,
									  String consAtomsData,
									  NodeLogger logger) throws Exception {
		String modifiedInput = "";
		Map<Pattern, String> patternFilenameMap = new HashMap<Pattern, String>();
		patternFilenameMap.put(REC_FILE_PATTERN, recFile.getAbsolutePath());
		patternFilenameMap.put(LIG_FILE_PATTERN, ligFile.getAbsolutePath());
		String inpString = MAEFileUtils.base64StringToString(inpEncodedString);
		
		// A leading newline is added so a key on the very first line also matches the "\nKEY "
		// test.
		boolean hasRefLig = ("\n" + inpString).contains("\nREFERENCE_LIGAND ");
		if (hasRefLig) {
			// An empty reference ligand is only logged; the file is still written and its path
			// still substituted.
			if (refLigand.length <= 0) {
				logger.info("Reference ligand is missing in settings");
			}
			MAEFileUtils.writeBinaryArrayToFile(refLigFile, refLigand);
			patternFilenameMap.put(REFLIG_FILE_PATTERN, refLigFile.getAbsolutePath());
		}
		boolean hasCons = ("\n" + inpString).contains("\nCONS_FILE ");
		if (hasCons) {
			if (consData.isEmpty()) {
				logger.info("Constraints is missing in settings");
			}
			MAEFileUtils.writeBase64StringToFile(consFile, consData);
			
			if (consAtomsData.isEmpty()) {
				logger.info("Constraints atoms is missing in settings");
			}
			MAEFileUtils.writeBase64StringToFile(consAtomsFile, consAtomsData);
			
			patternFilenameMap.put(CONS_FILE_PATTERN, consFile.getAbsolutePath());
		}

		// Each line is tried against every pattern in the map; lines matching none pass through
		// unchanged, and every line gets a newline appended.
		for (String line: inpString.split(MAEFileUtils.newline)) {
			for (Pattern pattern: patternFilenameMap.keySet()) {
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					line = matcher.group(1) + patternFilenameMap.get(pattern);
				}
			}
			modifiedInput += line + MAEFileUtils.newline;
		}
		MAEFileUtils.writeStringToFile(inpFile, modifiedInput);
	}
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		// Normalizes the stored host string before the specs are checked.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		
		// validateSpecs returns the column name to use for the given spec, which is then looked up
		// by index.
		m_receptorColumnName = validateSpecs(inSpecs[RECEPTOR_PORT], m_receptorColumnName, m_allowedReceptorInputTypes);
		m_receptorColumnIndex = inSpecs[RECEPTOR_PORT].findColumnIndex(m_receptorColumnName);
		if (m_receptorColumnIndex < 0) {
			m_receptorColumnIndex = 0;
		}
		m_ligandColumnName = validateSpecs(inSpecs[LIGAND_PORT], m_ligandColumnName, m_allowedLigandInputTypes);
		m_ligandColumnIndex = inSpecs[LIGAND_PORT].findColumnIndex(m_ligandColumnName);
		if (m_ligandColumnIndex < 0) {
			m_ligandColumnIndex = 0;
		}
		
		Vector[] outputColumns = new Vector[1];
		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
		// Sets the same replaced ligand column as execute, so configure and execute give matching
		// specs.
		col.replace_input_col = m_ligandColumnIndex;
		columnVect.add(col);
		int outport = 0;
		outputColumns[outport] = columnVect;
		String[] outColStruct = new String[] { m_outputColumnStruct };
		boolean[] redoDataTableSpec = new boolean[1];
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[outport] = new Vector<DataColumnSpecCreator>();
		}
		NodeUtils.createDataTableSpec(inSpecs[LIGAND_PORT], outport, outputColumns, outColStruct, 
				dataColumnSpecCreators, redoDataTableSpec);
		DataTableSpec[] dts = new DataTableSpec[1];
		// Builds the column specs in the order the creators were added, which must match the order
		// execute fills its containers.
		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport].size()];
		int j =0;
		DataColumnSpecCreator dcsc = null;
		Enumeration dcscElements = dataColumnSpecCreators[outport].elements();
		while (dcscElements.hasMoreElements()) {
			dcsc = (DataColumnSpecCreator) dcscElements.nextElement();
			DataColumnSpec dcs = dcsc.createSpec();
			allDataColumnSpecsForTable[j++] = dcs;
		}
		dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);
		return dts;
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings)
			throws InvalidSettingsException {
		printPluginVersion(settings);
		// Each key is read in its own try so a missing key leaves the field at its current value
		// and loading goes on.
		try { 
			m_receptorColumnName = settings.getString("column_name");
		} catch(InvalidSettingsException isex) { 
			logger.debug(isex.getMessage());
		}
		try { 
			m_ligandColumnName = settings.getString(CFG_LIGAND_COLUMN_NAME);
		} catch(InvalidSettingsException isex) { 
			logger.debug(isex.getMessage());
		}
		try { 
			m_inpData = settings.getString(CFG_INP_FILE);
			// Settings holding the input file as plain text are encoded here, so execute always
			// sees base64.
			if (!MAEFileUtils.isBase64(m_inpData)) {
				m_inpData = MAEFileUtils.stringTobase64String(m_inpData);
			}
		} catch(InvalidSettingsException isex) { 
			logger.debug(isex.getMessage());
		}
		try { 
			m_consData = settings.getString(CFG_CONSTRAINTS);
		} catch(InvalidSettingsException isex) { 
			logger.debug(isex.getMessage());
		}
		try {
			m_consAtomsData = settings.getString(CFG_CONSTRAINTS_ATOMS);
			
		} catch(InvalidSettingsException isex) { 
			logger.debug(isex.getMessage());
		}
		try { 
			m_refLigand = settings.getByteArray(CFG_REF_LIGAND);
		} catch(InvalidSettingsException isex) { 
			logger.debug(isex.getMessage());
		}
		try {
			m_outputColumnStruct = settings.getString("output_column_struct");
		} catch (InvalidSettingsException isex) { 
			isex.printStackTrace();
		}		
		// These three keys share one try: if output_type is missing, the column-name flag and name
		// aren't read either.
		try { 
			m_outputType = settings.getString("output_type");
			m_useOutputColumnName = settings.getBoolean("use_output_column_name");
			m_outputColumnName = settings.getString("output_column_name");
		} catch(InvalidSettingsException isex) { 
			logger.debug(isex.getMessage());
		}
		try { 
			m_commandArgs = settings.getString(CFG_COMMAND_ARGS);
		} catch(InvalidSettingsException isex) { 
			logger.debug(isex.getMessage());
		}
		try {
			// The stored host is normalized on load the same way configure does, with an extra
			// flag passed.
			m_hostname = settings.getString("hostname");
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
		} catch(Exception hex) { 
			logger.warn(hex.getMessage());
		}
		try {
			m_nprocs = settings.getString(CFG_NPROCS);
		} catch(Exception hex) { 
			logger.warn(hex.getMessage());
		}
		try {
			m_njobs = settings.getString(CFG_NJOBS);
		} catch(Exception hex) { 
			logger.warn(hex.getMessage());
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) {
		// The receptor column is saved under "column_name", the key loadValidatedSettingsFrom
		// reads it back from.
		settings.addString("column_name", m_receptorColumnName);
		settings.addString(CFG_LIGAND_COLUMN_NAME, m_ligandColumnName);
		settings.addString(CFG_INP_FILE, m_inpData);
		settings.addString(CFG_CONSTRAINTS, m_consData);
		settings.addString(CFG_CONSTRAINTS_ATOMS, m_consAtomsData);
		settings.addByteArray(CFG_REF_LIGAND, m_refLigand);
		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);
		settings.addString(CFG_COMMAND_ARGS, m_commandArgs);
		settings.addString("hostname", m_hostname);
		settings.addString(CFG_NPROCS, m_nprocs);
		settings.addString(CFG_NJOBS, m_njobs);
		// Saves the plugin version alongside the settings; loading passes the settings to
		// printPluginVersion.
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Nothing is rejected here; loadValidatedSettingsFrom copes with each missing key by
		// keeping the current value.
		logger.debug("Nothing to validate for this node, as we have defaults for all settings");
	}
}
