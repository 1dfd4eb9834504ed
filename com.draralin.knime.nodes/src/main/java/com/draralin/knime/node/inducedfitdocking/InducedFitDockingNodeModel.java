package com.draralin.knime.node.inducedfitdocking;

import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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
 * This is the model implementation of InducedFitDocking. All the hard work has
 * been done in the higher level classes. This only sets up member variables and
 * interfaces for all the methods used in the dialog. Other classes do
 * everything else.
 *
 */
public class InducedFitDockingNodeModel extends SchroNodeModel {
	InducedFitDockingNodeModel thisObj = null;

	// name of the node that we run
	static String nodeName = "IFD";
	Process[] procs = new Process[1];

	// Set by the exec thread when starting or waiting for its process fails.
	private IOException m_execError = null;

	// list of allowed input types for receptor and ligand inputs
	static String [] m_allowedReceptorInputTypes = {"Maestro" };
	static String [] m_allowedLigandInputTypes = {"Maestro" };
	// list of allowed output types
	static String [] m_allowedOutputTypes = {"Maestro"};
	String			 m_receptorColumnName = "";
	int				 m_receptorColumnIndex = 0;
	static String	 CFG_LIGAND_COLUMN_NAME = "ligand_column_name";
	String			 m_ligandColumnName   = "";
	int				 m_ligandColumnIndex  = 0;

	// data for generating output columns and type of output structure column
	String	 m_outputColumnStruct = "Output only";
	String	 m_outputType		  = "Maestro";
	boolean	 m_useOutputColumnName= false;
	String	 m_outputColumnName   = "";
	/**
	 * parameters to include output types are outputColumnsArray
	 * outputColumnStructs, redoDataTableSpecArr,
	 * dataColumnSpecCreatorsArr, dataColumnSpecsArr &
	 * outputDataTableSpecsArr, initialized in calculateOutputDTS
	 */
	Vector<NodeUtils.Column>[] m_outputColumnsArr	  = null;
	String[]			 m_outputColumnStructsArr   = null;
	boolean[]			 m_redoDataTableSpecArr   = null;
	Vector<DataColumnSpecCreator>[]
						 m_dataColumnSpecCreatorsArr
							= null;
	DataColumnSpec[][]	 m_dataColumnSpecsArr	  = null;
	DataTableSpec[]		 m_outputDataTableSpecsArr= null;


	// configuration key for input inp file
	static final String CFG_INP_FILE = "inp_file";
	String				m_inpData = "";

	// configuration key for input file
	static final String CFG_REF_LIGAND = "reference_ligand";
	byte[]				m_refLigand = new byte[0];

	static final String CFG_COMMAND_ARGS = "command_args";
	String				m_commandArgs = "";

	// number of input ports of the node
	static final int m_numInports  = 2;
	static final int m_numOutports = 1;
	/**
	 * Port indices into inData and inSpecs: receptor table first, ligand table second.
	 */
	static final int RECEPTOR_PORT = 0;
	static final int LIGAND_PORT   = 1;

	static final String DEFAULT_BACKEND = MAEFileUtils.doubleQuoteString(MAEFileUtils.draralin)
			+ MAEFileUtils.separator + "ifd";
	/**
	 * The receptor keyword must start the line, while the ligand and reference ligand keywords
	 * need leading whitespace. The lazy group runs to the end of the line because each line is
	 * matched on its own.
	 */
	static final Pattern REC_FILE_PATTERN = Pattern.compile("(^INPUT_FILE\\s+)(.+?)$");
	static final Pattern LIG_FILE_PATTERN    = Pattern.compile("(^\\s+LIGAND_FILE\\s+)(.+?)$");
	static final Pattern REFLIG_FILE_PATTERN = Pattern.compile("(^\\s+DOCKING_REF_LIGAND_FILE\\s+)(.+?)$");
	static final String BACKEND = MAEFileUtils.doubleQuoteString(
										MAEFileUtils.draralin + MAEFileUtils.separator + "ifd");
	
	static final String flowVariablePrefix = "IFD";
	/**
	 * Shared by execute and populateOutputFiles, so the existence check and the output reading
	 * look for the same file.
	 */
	static final String OUT_EXT = "-out.maegz";

	/**
	 * the number of views to have, counting the node-view.
	 */
	protected InducedFitDockingNodeModel(int numViews) {
		super(m_numInports, m_numOutports, numViews);
	}

	/**
	 * This method is executed when "execute" button is pressed in the node.
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {
		checkLicense();
		checkDraralin();

		clearAllViews();
		m_exec = exec;
		setJobname(nodeName);
		setTempFile();

		// push backend flow variable
		pushBackendFlowVariable(BackendConstants.prefixDollarDraralin("ifd"));

		// Empty arguments mean the settings panel has never produced a command, so there is
		// nothing to run.
		if(m_commandArgs.isEmpty()) {
			String message = "Command arguments are empty. Node must be configured at least once," +
					" through the induced Fit Docking python panel, by clicking Settings button.";
			throw new Exception(message);
		}

		File receptorFile = NodeUtils.prepareFileFromColumn(inData[RECEPTOR_PORT],
				m_jobname + "_" + "receptor", m_receptorColumnName, m_allowedReceptorInputTypes,
				m_tempDir, logger, false);

		HashMap<String, String> keyToTitle = new HashMap<String, String>();
		// keyToTitle is filled while the ligand file is prepared and is later handed to
		// prepareOutput.
		File ligandFile = NodeUtils.prepareFileFromColumn(inData[LIGAND_PORT],
				m_jobname + "_" + "ligand", m_ligandColumnName, m_allowedLigandInputTypes, m_tempDir, logger,
				false, m_tempFileObj.getFiles(), keyToTitle);

		// prepare files for reference ligand file and inp file
		File refLigFile = new File(m_tempDir, m_jobname + "_" + "reflig.maegz");
		File inpFile    = new File(m_tempDir, m_jobname + ".inp");

		// apply user modifications of receptor, ligand, reference ligand input files
		try {
			prepareInpFile(inpFile, m_inpData, receptorFile, ligandFile, refLigFile, m_refLigand, logger);
		} catch (Exception ex) { // catch user modification errors, and fail the job
			logger.warn(ex.getMessage());
			ex.printStackTrace();
			releaseTempResources();
			setStatus(Status.ERROR);
			throw ex;
		}

		String hostname = JobHostManager.prepareHostString(m_hostname, false);

		// prepare command
		String cmdline = prepareCommand(m_commandArgs, inpFile, hostname);

		Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables(NodeUtils.ALL_FLOWVAR_TYPES);
		boolean[] optionsFromCol = new boolean[1];
		// Flow variable references are substituted only after host and inp file have been put into
		// the command.
		cmdline = NodeUtils.parseCmdForFlowVariables(flowVariableMap, null, null, -1, m_tempDir, "",
				optionsFromCol, cmdline.trim(), flowVariablePrefix,
				logger, nodeName, true, " ");

		// create execution threads and run node
		createExecThread(cmdline);
		setStatus(Status.RUNNING);

		executeAndUpdateViews();
		// On cancel, readers are released before the temporary files are deleted, so those files
		// are not held open.
		if(m_isCanceled) {
			// remove l/w file readers
			m_tempFileObj.cleanupReaders(); // cleanup so that files can be deleted later
			// Close View Output Streams
			closeAllViewStreams();
			// remove temporary files & directories
			if(DraralinUIPlugin.deleteTempFiles())
				m_tempFileObj.cleanup();
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		if(m_execError != null) {
			releaseTempResources();
			setStatus(Status.ERROR);
			throw m_execError;
		}

		String outfileName = m_jobname + OUT_EXT;
		File outfile = new File(m_tempDir, outfileName);
		// The program is expected to write jobname + OUT_EXT into m_tempDir. This also catches a
		// run that failed silently.
		if (! outfile.exists()) {
			releaseTempResources();
			setStatus (Status.ERROR);
			throw new Exception( "Output file '" + outfile.getAbsolutePath() + "' does not exist." );
		}

		// create the output data container
		BufferedDataContainer[] bdc  = new BufferedDataContainer[m_numOutports];
		MAEFileUtils.populateDataContainers(bdc, m_outputDataTableSpecsArr, exec);

		// expected output file names
		String[][] outputFileNames = new String[m_numOutports][1];

		populateOutputFiles(outputFileNames);

		// prepare the output and dump the output to KNIME workflow
		logger.info("Preparing output");
		String[] viewText  = {""};
		boolean[] viewShouldLogOnError = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];
		boolean forEachRow = false;
		boolean groupOutput= true;
		// always use first member of the array, as outport is zero
		int  outport = 0;
		// Only a cancel while reading the output is reported as "Canceled". Any other failure is
		// rethrown as it is, with ERROR status.
		try {
			NodeUtils.prepareOutput(inData, m_numOutports, m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr,
					m_redoDataTableSpecArr, forEachRow, 0, m_outputColumnsArr, m_outputColumnStructsArr, outputFileNames,
					null, m_tempDir, m_tempFileObj.getReaders(), m_tempFileObj.getFiles(), null, exec,
					keyToTitle, true, nodeName, logger, viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
		} catch (OutOfMemoryError omex) {
			logger.error("OutOfMemoryError: Message='" + omex.getMessage()	+ "'");
			releaseTempResources();
			setStatus(Status.ERROR);
			beforeCanceledException();
			throw omex;
		} catch (CanceledExecutionException ceex) {
			logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
			releaseTempResources();
			m_isRunning= false;
			m_status   = "Canceled";
			m_isCanceled = true;
			notifyViews(this);
			beforeCanceledException();
			throw new Exception("Canceled");
		} catch (Exception ex) { // prepare output may fail in various ways
			logger.error("Exception: Message='" + ex.getMessage() + "'");
			releaseTempResources();
			setStatus(Status.ERROR);
			beforeCanceledException();
			throw ex;
		}

		resetFlowVariables(flowVariablePrefix);

		BufferedDataTable[] outputBT  = new BufferedDataTable[m_numOutports];
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, m_redoDataTableSpecArr,
				m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr, exec);
		// remove l/w file readers
		m_tempFileObj.cleanupReaders(); // cleanup so that files can be deleted later

		// Close View Output Streams
		closeAllViewStreams();

		// remove temporary files & directories
		if(DraralinUIPlugin.deleteTempFiles())
			m_tempFileObj.cleanup();

		// inform others that we have completed
		exec.setProgress(1, "Finished");
		setStatus(Status.FINISHED);
		// set exec to null. Otherwise we get a NullPointerException when saving workflow
		m_exec = null;
		return outputBT;
	}

	private void releaseTempResources() {
		m_tempFileObj.cleanupReaders();
		closeAllViewStreams();
		if(DraralinUIPlugin.deleteTempFiles())
			m_tempFileObj.cleanup();
	}

	/**
	 *  command comes with placeholders in them, and this substitutes path to Draralin 
	 *  and file names
	 * @param command
	 * @param inpFile
	 * @param hostname 
	 * @return
	 */
	protected static String prepareCommand(String command,  File inpFile, String hostname) {
		ArrayList<String> cmdArray   = NodeUtils.splitCommand(command);
		
		// ${DRARALIN} in the executable is replaced with the path to Draralin
		cmdArray.set(0, NodeUtils.replaceDraralin(cmdArray.get(0)));

		// -HOST and -SUBHOST are both set to the same prepared host string.
		NodeUtils.updateCommandOption(cmdArray, "-HOST",    hostname, " ", false);
		NodeUtils.updateCommandOption(cmdArray, "-SUBHOST", hostname, " ", false);
		// Only the first argument ending in ".inp" is replaced, and it gets the bare file name.
		// The process runs with m_tempDir as its working directory, where the inp file is written.
		for(int i=0; i<cmdArray.size(); i++) {
			// replace the first .inp argument with the prepared inp file
			if( cmdArray.get(i).endsWith(".inp")) {
				cmdArray.set(i, inpFile.getName());
				break;
			}
		}

		return NodeUtils.joinList(cmdArray);
	}

	/**
	 * writes out the expected filenames of the output file
	 * @param outputFileNames
	 */
	protected void populateOutputFiles(String[][] outputFileNames) {
		int outport = 0;
		// output_column is used for the ligand demux, so setting it to zero is appropriate.
		int column  = 0;
		// the filename should match what the program writes out: jobname + "-out.maegz"
		File outputFile = new File(m_tempDir, m_jobname + OUT_EXT);
		// Only the file name is stored, not the path; there is one entry for the single port and
		// column.
		outputFileNames[outport][column] = outputFile.getName();
	}

	/**
	 * protected method that is executed by the execute method
	 */
	protected void createExecThread(String cmdline) {
		m_execError = null;
		m_execThread = new Thread() {
			@Override
			public void run() {
				try {
					Process proc = null;
					SchroNodeModel.ViewData vData = null;
					long startTime = System.currentTimeMillis();

					logger.info("Running command '" + cmdline + "'");
					pushCommandFlowVariable(cmdline);
					proc = MAEFileUtils.exec(cmdline, null, m_tempDir);

					// create views for the log file and stderr
					File logFile = new File (m_tempDir, m_jobname + ".log");
					// View index 0 follows the job log file and index 1 follows the process
					// stderr.
					vData = new ViewData(InducedFitDockingNodeModel.this, logFile, SchroNodeModel.m_viewDest.NODEVIEW, 0);
					m_views.add(vData);
					vData = new ViewData(InducedFitDockingNodeModel.this, SchroNodeModel.m_viewSource.STDERR, SchroNodeModel.m_viewDest.NODEVIEW, proc, 1);
					m_views.add(vData);
					m_allProcs.add(proc);
					// If cancelled while starting, the thread returns before waiting. The process
					// has already been added to m_allProcs.
					if(m_isCanceled) return;

					waitForJob(proc);

					// An IO failure is kept for execute to rethrow. An interrupt is only printed
					// here; execute then finds no output file and reports the error.
					logger.info("Completed time " + getElapsedTime(startTime));
				} catch (IOException ioe) {
					ioe.printStackTrace();
					m_execError = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		};
	}

	/**
	 * write the inp file, with receptor, ligand and reference ligand file paths
	 * replaced by the prepared files
	 * @param inpFile
	 * @param inpEncodedString
	 * @param recFile
	 * @param ligFile
	 * @param refLigFile
	 * @param refLigand
	 * @param logger
	 */
	static void prepareInpFile(File inpFile, String inpEncodedString, File recFile, File ligFile,
			File refLigFile, byte[] refLigand, NodeLogger logger) throws Exception {
		
		Map<Pattern, String> patternFilenameMap = new HashMap<Pattern, String>();
		patternFilenameMap.put(REC_FILE_PATTERN, recFile.getAbsolutePath());
		patternFilenameMap.put(LIG_FILE_PATTERN, ligFile.getAbsolutePath());
		
		// The inp text is kept base64 encoded in the settings. loadValidatedSettingsFrom encodes
		// plain text on load, so this decode always gets base64.
		String inpString = MAEFileUtils.base64StringToString(inpEncodedString);
		// A reference ligand line in the inp needs stored reference ligand bytes. If the bytes are
		// empty this throws, and execute fails the job with that error.
		boolean hasRefLig = inpString.contains("DOCKING_REF_LIGAND_FILE ");
		if(hasRefLig) {
			if (refLigand.length > 0) {
				MAEFileUtils.writeBinaryArrayToFile(refLigFile, refLigand);
				patternFilenameMap.put(REFLIG_FILE_PATTERN, refLigFile.getAbsolutePath());
			}
			else
				throw new Exception("Reference ligand is missing in settings");
		}
		
		// Each line is tested against the patterns in map order and only the first match is
		// rewritten; lines that match none pass through unchanged. A newline is added after every
		// line, so the written file always ends with one.
		String modifiedInput = Arrays.stream(inpString.split(MAEFileUtils.newline)).map(line -> {
			
				for (Pattern pattern : patternFilenameMap.keySet()) {
					Matcher matcher = pattern.matcher(line);
					if (matcher.find()) {
						// Group 1 keeps the keyword and its spacing, and the old path is dropped.
						// For example, "INPUT_FILE   rec.mae" becomes "INPUT_FILE   " followed by
						// the absolute path of the prepared receptor file.
						line = matcher.group(1) + patternFilenameMap.get(pattern);
						break;
					}
				}
				return (line + MAEFileUtils.newline);
			}).collect(Collectors.joining());
		
		MAEFileUtils.writeStringToFile(inpFile, modifiedInput);
	}

	/**
	 * Rebuilds every output spec array from scratch on each call, so changed settings or inputs
	 * give fresh column names.
	 */
	protected void calculateOutputDTS(DataTableSpec[] inSpecs) {
		// always calculate the outputs based on the inputs. That way, the first time it is run, the
		// output data column specs are calculated. Also, if the settings have changed then new output
		// names are calculated also.
		m_outputColumnsArr		= new Vector[m_numOutports];
		m_outputColumnStructsArr= new String[m_numOutports];
		m_redoDataTableSpecArr	= new boolean[m_numOutports];

		m_dataColumnSpecCreatorsArr
								= new Vector[m_numOutports];
		m_dataColumnSpecsArr	= new DataColumnSpec[m_numOutports][];

		m_outputDataTableSpecsArr
								= new DataTableSpec[m_numOutports];

		// always create new output based on what is input
		int	outport	= 0;
		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
		// NOTE: this does not work if the user changes number of columns on input port, since
		// the column at  input port may be replaced.
		if(m_outputColumnName.isEmpty()) {
			// An empty column name falls back to the default name of the chosen output type.
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}
		// the output can overwrite the ligand, since it is simply the best ligand
		NodeUtils.Column col	= new NodeUtils.Column(m_outputColumnName, m_outputType);
		// The output column takes the place of the input column at the ligand column index instead
		// of adding a new one.
		col.replace_input_col	= m_ligandColumnIndex;
		// the new output port just consists of one output type -- the best ligand pose
		// add the chosen column type to the output columns (only one such type)
		columnVect.add(col);
		m_outputColumnsArr[outport] = columnVect;
		// struct column type
		m_outputColumnStructsArr[outport]	= m_outputColumnStruct;
		for(int i=0; i<m_outputColumnsArr.length; i++) {
			m_dataColumnSpecCreatorsArr[i] = new Vector<DataColumnSpecCreator>();
		}
		// create the output data table spec
		NodeUtils.createDataTableSpec(inSpecs[LIGAND_PORT], outport, m_outputColumnsArr,
				 m_outputColumnStructsArr, m_dataColumnSpecCreatorsArr, m_dataColumnSpecsArr,
				 m_redoDataTableSpecArr, m_outputDataTableSpecsArr);

	}

	/**
	 * there is one output for the ligand input: the best ligand pose found during docking
	 * we don't have any output for the receptor file, since that is inp
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// verify hostname
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

		// validate receptor and ligand input columns
		m_receptorColumnName = validateSpecs(inSpecs[RECEPTOR_PORT], m_receptorColumnName,
										m_allowedReceptorInputTypes);
		// A column name not found in the spec falls back to index 0.
		m_receptorColumnIndex = inSpecs[RECEPTOR_PORT].findColumnIndex(m_receptorColumnName);
		if(m_receptorColumnIndex < 0) {
			m_receptorColumnIndex = 0;
		}

		m_ligandColumnName	= validateSpecs(inSpecs[LIGAND_PORT], m_ligandColumnName,
											m_allowedLigandInputTypes);
		// Same fallback as the receptor: an unknown ligand column gives index 0.
		m_ligandColumnIndex = inSpecs[LIGAND_PORT].findColumnIndex(m_ligandColumnName);
		if(m_ligandColumnIndex < 0) {
			m_ligandColumnIndex = 0;
		}
		// calculate the output data table spec
		calculateOutputDTS(inSpecs);
		return m_outputDataTableSpecsArr;
	}

	/**
	 * Loads the settings that have already been validated. This method may assume that the settings contained
	 * in the argument have been checked and are inside of the correct bounds
	 * 
	 *  @param settings The object that contains the settings
	 *  @throws InvalidSettingsException When a problem occurs while loading the settings
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		printPluginVersion(settings);

		try {
			// The receptor column uses the key "column_name", which must match saveSettingsTo.
			m_receptorColumnName = settings.getString("column_name");
		} catch (InvalidSettingsException isex) { // non-fatal error
			logger.debug(isex.getMessage());
		}
		try {
			m_ligandColumnName = settings.getString(CFG_LIGAND_COLUMN_NAME);
		} catch (InvalidSettingsException isex) { // non-fatal error
			logger.debug(isex.getMessage());
		}
		try {
			m_inpData = settings.getString(CFG_INP_FILE);
			// convert string to base64 string
			if(!MAEFileUtils.isBase64(m_inpData))
				m_inpData = MAEFileUtils.stringTobase64String(m_inpData);
		} catch (InvalidSettingsException isex) { // non-fatal error
			logger.debug(isex.getMessage());
		}

		try {
			m_outputColumnStruct = settings.getString("output_column_struct");
			// Whatever value is stored, the field always ends up "Output only". A missing key also
			// leaves the default "Output only".
			m_outputColumnStruct = "Output only";
		} catch (InvalidSettingsException isex) { // non-fatal error
			isex.printStackTrace();
		}

		try {
			m_outputType			= settings.getString("output_type");
			m_useOutputColumnName	= settings.getBoolean("use_output_column_name");
			m_outputColumnName		= settings.getString( "output_column_name");
		} catch (InvalidSettingsException isex) { // non-fatal error
			logger.debug(isex.getMessage());
		}

		try {
			m_refLigand = settings.getByteArray(CFG_REF_LIGAND);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}
		
		try {
			m_commandArgs = settings.getString(CFG_COMMAND_ARGS);
			// Stored arguments without the executable get it prepended. For example, "-HOST
			// localhost a.inp" becomes "\"${DRARALIN}/ifd\" -HOST localhost a.inp". An empty
			// string stays empty so execute can reject it.
			if(!m_commandArgs.isEmpty() && !(m_commandArgs.trim().startsWith("\"${DRARALIN}")) ) {
				m_commandArgs = "\"${DRARALIN}/ifd\" " + m_commandArgs;
			}
		} catch (InvalidSettingsException e) {
			logger.debug(e.getMessage());
		}


		try {
			m_hostname = settings.getString("hostname");
			// An invalid host is only logged, and configure checks the host again.
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
		}catch (Exception hex) { // catch all error, including the InvalidHostName exception
			logger.warn(hex.getMessage());
		}
	}

	/**
	 * Keys here must match those read in loadValidatedSettingsFrom. Every value is written, so a
	 * saved node always reloads completely.
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Save receptor input types
		settings.addString("column_name", m_receptorColumnName);

		settings.addString(CFG_LIGAND_COLUMN_NAME, m_ligandColumnName);
		settings.addString(CFG_INP_FILE, m_inpData);
		settings.addByteArray(CFG_REF_LIGAND, m_refLigand);

		settings.addString(	 "output_column_struct", m_outputColumnStruct);
		settings.addString(	 "output_type",			 m_outputType);
		settings.addBoolean( "use_output_column_name", m_useOutputColumnName);
		settings.addString(	 "output_column_name",	 m_outputColumnName);
		
		settings.addString(CFG_COMMAND_ARGS, m_commandArgs);

		settings.addString( "hostname", m_hostname);
		// The stored plugin version is what printPluginVersion reports on load.
		settings.addString( "draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion );
	}

	/**
	 * Nothing is rejected because each load step catches a missing key and keeps the field's
	 * current value.
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// nothing to validate for this node
		logger.debug("Nothing to validate for this node, as we have defaults for all settings");
	}

}
