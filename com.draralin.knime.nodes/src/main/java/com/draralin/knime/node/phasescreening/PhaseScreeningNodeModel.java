package com.draralin.knime.node.phasescreening;

import com.draralin.knime.type.hypothesis.HypothesisValue;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.IntValue;
import org.knime.core.data.RowIterator;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.util.FileUtil;

/**
 * This is the model implementation of PhaseScreeningNodeModel.
 */
public class PhaseScreeningNodeModel extends SchroNodeModel {
	static String nodeName = "PhaseScreening";

	/* static variables for Input/Output ports*/
	final static int NUM_INPORTS = 2;
	final static int NUM_OUTPORTS = 1;
	final static int OPTIONAL_PORT = 2; // "optional" ports begin at this index and goes till NUM_INPORTS-1 

	/* Input ports */
	final static int QUERY_PORT = 0; 
	final static int SCREEN_PORT = 1; 

	/* Output ports */
	final static int OUT_PORT = 0; 
	
	/* Column allowed */
	static final String[] m_allowedQueryInputTypes = {"Hypothesis .phypo"};
	static final String[] m_allowedMatchTypes = {"Integer"};
	static final String[] m_allowedScreenInputTypes = {"Maestro", "Sdf"};
	static final String[] m_allowedOutputTypes = {"Maestro", "Sdf"}; 
	
	/* List of settings variables*/
	/* Hypothesis column. Default:empty */
	String m_queryColumnName = ""; 
	int m_queryColumnIndex = 0; // populated in configure node

	/* Match # column */
	static final String CFG_MATCH_COLUMN_NAME = "match_column_name";
	static final String MATCH_ALL_SITES = "-- All sites --";
	static final String MATCH_4_SITES = "-- 4 sites --";
	String m_matchColumnName = MATCH_4_SITES; // Default
	int m_matchColumnIndex = -1; // only used when the match count comes from an input column
	static Map<String,Integer> STD_MATCH_ITEMS = new HashMap<>();
	static{
		// -1 means no "-match" is added to the command.
		STD_MATCH_ITEMS.put(MATCH_ALL_SITES, -1);
		STD_MATCH_ITEMS.put(MATCH_4_SITES, 4);
	};

	/* Screening file source */
	static final String CFG_SCREEN_SOURCE = "screen_source";
	static final String SCREEN_FILE     = "File";
	static final String SCREEN_DATABASE = "Phase Database";
	static final String SCREEN_STRUCTURES = "Input Structures";
	String m_screenSource = SCREEN_STRUCTURES; // Default

	/* Screening file column */
	static final String CFG_SCREEN_COLUMN_NAME = "screen_column_name";
	String m_screenColumnName = ""; // populated in configure node
	int    m_screenColumnIndex = 0;

	/* Screening file name */
	static final String CFG_SCREEN_FILE_NAME = "screen_file_name";
	String m_screenFileName = ""; 

	/* Use Remote Database */
	static final String CFG_REMOTE_DATABASE = "remote_database";
	boolean m_remoteDatabase = false; 

	/* Output settings */
	String m_outputColumnStruct = DraralinUIPlugin.getPreference("output.column.structure");
	String m_outputType = "Maestro";	// Default
	boolean m_useOutputColumnName = false;
	String m_outputColumnName = "";
	Vector<NodeUtils.Column>[] m_outputColumnsArr = null;
	String[] m_outputColumnStructsArr = null;
	boolean[] m_redoDataTableSpecArr = null;
	Vector<DataColumnSpecCreator>[] m_dataColumnSpecCreatorsArr = null;
	DataColumnSpec[][] m_dataColumnSpecsArr = null;
	DataTableSpec[] m_outputDataTableSpecsArr = null;

	/* Other options */
	static final String CFG_INCLUDE_LOG = "include_log";
	boolean m_includeLog = true;
	static final String CFG_COMMAND_ARGS = "command_args";
	String m_commandArgs = "";
	static final String CFG_NUM_PROCS = "num_procs";
	int m_numProcs = 1;

	static final String flowVariablePrefix = "PhaseScreen";
	
    /* Backend Command name */
    static final String BACKEND = MAEFileUtils.doubleQuoteString(MAEFileUtils.draralin + MAEFileUtils.separator + "phase_screen");
	static final String DEFAULT_COMMAND = BACKEND
			  + " screenfile query_hypos.zip jobname -flex -max 50 -keep 999999999 -report 1 -HOST localhost:1"; // Default

	/* list index of arguments in command */
	static final int CMD_SCREEN_INDEX = 1;
	/**
	 * These are token positions in the split command and follow DEFAULT_COMMAND's layout: backend,
	 * screen file, query file, jobname. A user command in m_commandArgs must keep the same order,
	 * because the tokens at these positions are overwritten without checking what they hold.
	 */
	static final int CMD_QUERY_INDEX = 2;
	static final int CMD_JOBNAME_INDEX = 3;

	/* Command Options */
	final static String MATCH_OPTION = "-match";
	final static String PREHYPO_OPTION = "-prehypo";

	final static String HYPO_DIR_SUFFIX = "_hypodir";
	final static String SCREEN_SUFFIX = "_screen";

	final static String MAE_OUT_EXT = "-hits.maegz"; // Maestro file extension
	final static String SDF_OUT_EXT = "-hits.sdfgz"; // SDF file extension

	/**
	 * Single slot passed to NodeUtils.prepareOutput.
	 */
	Thread[] m_thread = new Thread[1];

	/**
	 * Error raised in the exec thread, if any.
	 */
	private volatile Exception m_execError = null;
	
	/**
	 * Constructor for the node model.
	 */
	protected PhaseScreeningNodeModel(int numViews) {
		super(SchroNodeModel.createPorts(NUM_INPORTS, new int[]{OPTIONAL_PORT}), SchroNodeModel.createPorts(NUM_OUTPORTS, new int[0]),numViews);
		m_thread[0] = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData, ExecutionContext exec) throws Exception {
		checkLicense();
		checkDraralin();
		clearAllViews();
		
		m_exec = exec;
		
        setJobname(nodeName);
		setTempFile();
		pushBackendFlowVariable(BackendConstants.prefixDollarDraralin("phase_screen"));

		String screenFilePath = prepareScreenInput(inData[SCREEN_PORT]);
		/*
		 * populate hostname String with how many processors to be used
		 */
		String hostname = m_hostname;
		// Named host groups pass through as they are; any other host gets the processor count,
		// e.g. "localhost" with 4 processors becomes "localhost:4".
		if (!hostname.equals("PRIMARY_HOST") && !hostname.equals("SECONDARY_HOST")) {
			hostname = String.format("%s:%s", m_hostname, m_numProcs);
		}
		hostname = JobHostManager.prepareHostString(hostname);

		// Prepare command to execute
		String command = m_commandArgs.isEmpty() ? DEFAULT_COMMAND : m_commandArgs;
		// The screen file and host are fixed once here; query file and jobname are filled per row
		// in the exec thread, and prepareCommand splits this string again.
		String cmdline = prepareBaseCommand(command, screenFilePath, hostname);
		
		//Change to SDF file output if output to SDF is set
		if (m_outputType.equals("Sdf")) {
			// Appended before flow-variable parsing, so the flag is part of the command that
			// parsing sees.
			cmdline += " -osd";
		}
		Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables();
		boolean optionsFromCol[] = new boolean[1];
		cmdline = NodeUtils.parseCmdForFlowVariables(flowVariableMap, null, null, -1, m_tempDir, "", optionsFromCol,cmdline.trim(), flowVariablePrefix, logger, nodeName, true, " ");
		
		// This only builds m_execThread; it does not start it.
		createExecThread(cmdline, inData[QUERY_PORT]);

		setStatus(Status.RUNNING);
		executeAndUpdateViews();
		if (m_isCanceled) {
			m_tempFileObj.cleanupReaders(); 
			closeAllViewStreams();
			if(DraralinUIPlugin.deleteTempFiles())
				m_tempFileObj.cleanup();
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		
		if (m_execError != null) {
			logger.error("Phase Screen failed: " + m_execError.getMessage());
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if(DraralinUIPlugin.deleteTempFiles())
				m_tempFileObj.cleanup();
			setStatus(Status.ERROR);
			throw new Exception("Phase Screen failed: " + m_execError.getMessage(), m_execError);
		}

		// Create output container table(s) based on input values
		BufferedDataContainer bdc[] = new BufferedDataContainer[1];
		MAEFileUtils.populateDataContainers(bdc, m_outputDataTableSpecsArr, exec);
		
		String[][][] outputFileNamesArr = new String[1][][];
		// Get length of input table
		int numInputRows = (int) inData[QUERY_PORT].size();
        populateOutputFiles(outputFileNamesArr, numInputRows);

		logger.info("Preparing output");
		final String viewText[] = new String[]{""};
		boolean viewShouldLogOnError[] = new boolean[1];
		boolean hasErrorsForLine[] = new boolean[1];

		try {
			boolean forEachRow = true;
			boolean groupOutput = m_outputType.equals("Maestro");
			int outSlot = 0;
			// The input table is passed, and outputs grouped, only for Maestro output; for Sdf the
			// output rows do not carry input columns.
			BufferedDataTable[] inputTable = m_outputType.equals("Maestro") ? inData : null;
			
			NodeUtils.prepareOutput(inputTable, QUERY_PORT, m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr, 
					m_redoDataTableSpecArr, forEachRow, outSlot, m_outputColumnsArr, m_outputColumnStructsArr, null,
					outputFileNamesArr, m_tempDir, m_tempFileObj.getReaders(), m_tempFileObj.getFiles(), m_thread, exec,
					null, groupOutput, nodeName, logger, viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
		} catch (OutOfMemoryError omex) {
			logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if(DraralinUIPlugin.deleteTempFiles())
				m_tempFileObj.cleanup();
			setStatus(Status.ERROR);
			beforeCanceledException();
			throw omex;
		} catch (CanceledExecutionException ceex) {
			logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
			setStatus(Status.CANCELLED);
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if(DraralinUIPlugin.deleteTempFiles())
				m_tempFileObj.cleanup();
			beforeCanceledException();
			throw new Exception("Canceled");
		} catch (Exception ex) {
			logger.error("Exception: Message='" + ex.getMessage() + "'");
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if(DraralinUIPlugin.deleteTempFiles())
				m_tempFileObj.cleanup();
			setStatus(Status.ERROR);
			beforeCanceledException();
			throw ex;
		}
		resetFlowVariables(flowVariablePrefix);
		
		// Return the output
		BufferedDataTable[] outputBT = new BufferedDataTable[1];
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, m_redoDataTableSpecArr, 
				m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr, exec);
				
		m_tempFileObj.cleanupReaders();
		closeAllViewStreams();
		if(DraralinUIPlugin.deleteTempFiles())
			m_tempFileObj.cleanup();
		
		exec.setProgress(1, "Finished");
		
		setStatus(Status.FINISHED);
		m_exec = null;
		return outputBT;
	}

	/**
	 * Create SCREEN file for Phase Screen command
	 * 
	 * @param inData
	 *            BufferedDataTable with column containing structures
	 * @return String - double-quoted path to the Screen file passed to the Phase Screen command
	 * @throws Exception
	 */
	protected String prepareScreenInput(BufferedDataTable inData) throws Exception{
		/* This method would prepare Screen file depending on the SCREEN_SOURCE */
		File screenFile = null;
		String screenFilePath = "";

		if (m_screenSource.equals(SCREEN_STRUCTURES)) {
			if (inData == null) {
				throw new Exception("Structures to screen is null.");
			}
			long startTime = System.currentTimeMillis();
			// The screen file goes into the temp dir as "<jobname>_screen" and is registered with
			// the temp files for cleanup.
			screenFile = NodeUtils.prepareFileFromColumn(inData, m_jobname + SCREEN_SUFFIX, m_screenColumnName, 
					m_allowedScreenInputTypes, m_tempDir, logger, false, m_tempFileObj.getFiles(), null);
			logger.info("Finished preparing file containing structures to screen. Time:" + getElapsedTime(startTime));
            screenFilePath = screenFile.getAbsolutePath();
		} else if (m_screenSource.equals(SCREEN_FILE)
				|| (m_screenSource.equals(SCREEN_DATABASE) && !m_remoteDatabase)) { // local SCREEN_DATABASE handled
																					// same as SCREEN_FILE
			screenFile = new File(m_screenFileName);
			// A name that is not a file on disk is treated as a URL and resolved to a local file;
			// if that URL does not exist, the run stops.
			if (!screenFile.exists()) {
				URL screenURL = MAEFileUtils.textToURL(m_screenFileName);
				if (!MAEFileUtils.isURLExist(screenURL)) {
					throw new Exception("Cannot access Screen file: '" + screenURL + "'");
	            }
				screenFile = FileUtil.getFileFromURL(screenURL);
			}
            screenFilePath = screenFile.getAbsolutePath();
		} else {
			// A remote database name is passed through as given, with no existence check here or
			// in configure.
			screenFilePath = m_screenFileName;
		}
		// The path is quoted so that a path with spaces stays one argument when the command is
		// split.
		return MAEFileUtils.doubleQuoteString(screenFilePath);
	}

	/*
	 * Creates the execution thread for the Phase Screen command.
	 * 
	 * For each row in the query hypo column: - write the hypothesis to a file in
	 * the hypo directory - create the phase screen command with that query hypo
	 * file and run it, waiting for it to finish
	 */
	protected void createExecThread(String baseCommand, final BufferedDataTable inData) {
		m_execError = null;
		m_execThread = new Thread() {
			public void run() {
				try {
					Process proc = null;
					// Starts at 1 so the per-row jobname "<jobname>_N" matches the file names
					// built in populateOutputFiles.
					int rowNumber = 1;
					File hypoDir = new File(m_tempDir, m_jobname + HYPO_DIR_SUFFIX);
					// The mkdir result is ignored; a directory left from an earlier run is reused.
					hypoDir.mkdir();
					RowIterator ri = inData.iterator();
					while (ri.hasNext()) {
						DataRow row = ri.next();
						
						/* preparing hypo */
						DataCell cell = row.getCell(m_queryColumnIndex);
						Optional<File> hypoFileOpt = ((HypothesisValue)cell).write(hypoDir);
						File hypoFile = hypoFileOpt.orElseThrow(
								()->new IOException("Error in writing input Hypothesis cell to file"));

						ViewData vData = null;
						long startTime = System.currentTimeMillis();

						String command = prepareCommand(baseCommand, row, hypoFile, m_jobname + "_" + rowNumber);
						logger.info(String.format("Running command for Row#%d: '%s'", rowNumber, command));
						pushCommandFlowVariable(command);
						proc = MAEFileUtils.exec(command, null, m_tempDir);
						m_allProcs.add(proc);
						vData = new ViewData(PhaseScreeningNodeModel.this, SchroNodeModel.m_viewSource.STDERR, SchroNodeModel.m_viewDest.NODEVIEW,
								proc, 0);
						m_views.add(vData);
						// Cancellation is checked after launch, so the process started for this
						// row is already registered in m_allProcs and m_views when the thread
						// returns.
						if (m_isCanceled) {
							return;
						}

						// Rows run one after another; the next command starts only after this job
						// ends.
						waitForJob(proc);
						logger.info("Row#" + rowNumber + " completed time:" + getElapsedTime(startTime));
						rowNumber++;
					}
				} catch (IOException ioex) {
					ioex.printStackTrace();
					m_execError = ioex;
				} catch (InterruptedException e) {
					e.printStackTrace();
					m_execError = e;
				}
			}
		};
	}

	/**
	 * Parse the command and replace with screen file for phase screen
	 */
	private String prepareBaseCommand(String command, String screenFilePath, String hostname) {
		/* Get each argument in the command in a list */
		ArrayList<String> cmdArray = NodeUtils.splitCommand(command);

		/* Replace -DSCHRODINGER with the actual path to executable */
		cmdArray.set(0, NodeUtils.replaceDraralin(cmdArray.get(0)));
		/* Replace screen file argument */
		cmdArray.set(CMD_SCREEN_INDEX, screenFilePath);

		 // Populate -HOST argument in command
        NodeUtils.updateCommandOption(cmdArray, "-HOST", hostname, " ", false);

		command = NodeUtils.joinList(cmdArray);
		return command;
	}

	
	/**
	 * Replace query hypo file and jobname in command
	 * Add -match argument if the option is specified
	 */
	private String prepareCommand(String baseCommand, DataRow row, File queryFile, String jobname) {
		String command = baseCommand;
		ArrayList<String> cmdArray = NodeUtils.splitCommand(command);
		/* Replace with current query hypo file */
		cmdArray.set(CMD_QUERY_INDEX, MAEFileUtils.doubleQuoteString(queryFile.getAbsolutePath()));
		/* Replace jobname */
		cmdArray.set(CMD_JOBNAME_INDEX, jobname);
		// Used when the match setting is a column whose cell is missing in this row.
		int numMatches = 4;
		/* Check if match is specified */
		if (STD_MATCH_ITEMS.containsKey(m_matchColumnName)) {
			numMatches = STD_MATCH_ITEMS.get(m_matchColumnName);
		} else if (m_matchColumnIndex >= 0) {
			DataCell numMatchesCell = row.getCell(m_matchColumnIndex);
			if (!numMatchesCell.isMissing()) {
				numMatches = ((IntValue)numMatchesCell).getIntValue();
			}
		}
		// Zero and above add or overwrite "-match"; -1 ("All sites") leaves out "-match" and any
		// user value stays. For example, a match column value of 3 gives "-match 3".
		if (numMatches > -1) {
			/* If not present add else replace */
			if (cmdArray.contains(MATCH_OPTION)) {
				NodeUtils.updateCommandOption(cmdArray, MATCH_OPTION, Integer.toString(numMatches), " ", 
						false);
			} else {
				cmdArray.add(MATCH_OPTION);
				cmdArray.add(Integer.toString(numMatches));
			}
		}
		/* remove -prehypo if it is already set by user */
		cmdArray.remove(PREHYPO_OPTION);
		command = NodeUtils.joinList(cmdArray);
		return command;
	}

	/**
	 * Populated two-dimensional outputFileNamesArr based on the rowCount
	 */
	protected void populateOutputFiles(String[][][] outputFileNamesArr, int rowCount) {
		String outExt = m_outputType.equals("Maestro") ? MAE_OUT_EXT : SDF_OUT_EXT;
		
		// For each row(phase screen command) there is filled a row of the output in KNIME, so 
		// create entry for the output from each row(command).
		outputFileNamesArr[0] = new String[rowCount][];
		for (int row = 0; row < rowCount; row++) {
			// Output file of 1st row has jobname "<jobname>_1"; similarly for other rows
			String jobname = m_jobname + "_" + (row + 1);
			int numColumns = m_outputColumnsArr[0].size();
			// For each row, each columns has associated output file(s)
			outputFileNamesArr[0][row] = new String[numColumns];
			for (int column = 0; column < numColumns; column++) {
				// find out which output should be asssociated with this column
				// slot 1 column represent output
				String filename = "";
				// Column 0 is the hits file and column 1 the log. The log column exists only for
				// Maestro output with the log included, so numColumns is 1 or 2.
				if (column == 0) {
					filename = jobname + outExt;
				} else if (column == 1) {
					filename = jobname + ".log";
				}
				outputFileNamesArr[0][row][column] = filename;
			}
		}
	}

	/**
	 * Populates m_outputDataTableSpecsArr using inSpecs and m_outputColumnsArr and
	 * m_outputColumnStructsArr
	 */
	protected void calculateOutputDTS(final DataTableSpec[] inSpecs) {
		m_outputColumnsArr = new Vector[NUM_OUTPORTS];
		m_outputColumnStructsArr = new String[NUM_OUTPORTS];
		m_redoDataTableSpecArr = new boolean[NUM_OUTPORTS];
		m_dataColumnSpecCreatorsArr = new Vector[NUM_OUTPORTS];
		m_dataColumnSpecsArr = new DataColumnSpec[NUM_OUTPORTS][];
		m_outputDataTableSpecsArr = new DataTableSpec[NUM_OUTPORTS];

		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
		// If Output column name is not specified, set to default
		if (m_outputColumnName.isEmpty()) {
			// The default name is written back into the setting, so it is saved with the node and
			// reused even if the output type changes later.
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}

		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
		// Ties the output column to the query hypothesis column of the input.
		col.replace_input_col = m_queryColumnIndex;
		columnVect.add(col);
		if (m_includeLog && m_outputType.equals("Maestro")) {
			columnVect.add(new NodeUtils.Column("Log", "Text"));
		}
		// Set output settings
		m_outputColumnsArr[OUT_PORT] = columnVect;
		m_outputColumnStructsArr[OUT_PORT] = m_outputColumnStruct;

		// Populate output tables
		for (int i = 0; i < NUM_OUTPORTS; i++) {
			m_dataColumnSpecCreatorsArr[i] = new Vector<DataColumnSpecCreator>();
		}
		NodeUtils.createDataTableSpec(inSpecs[QUERY_PORT], OUT_PORT, m_outputColumnsArr, 
				m_outputColumnStructsArr, m_dataColumnSpecCreatorsArr, m_dataColumnSpecsArr, 
				m_redoDataTableSpecArr, m_outputDataTableSpecsArr);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

		/* Check for match column is specified */
		m_matchColumnIndex = -1;
		// A match setting that is not one of the standard items names an integer column. If it
		// fails validation, the setting falls back to 4 sites and the index stays -1.
		if (!STD_MATCH_ITEMS.containsKey(m_matchColumnName)) {
			// Default it to 4 sites
			try{
				m_matchColumnName = validateSpecs(inSpecs[QUERY_PORT], m_matchColumnName, m_allowedMatchTypes);
				m_matchColumnIndex = inSpecs[QUERY_PORT].findColumnIndex(m_matchColumnName);
			} catch(InvalidSettingsException isEx){
				logger.warn(isEx.getMessage());
				m_matchColumnName = MATCH_4_SITES;
			}
		}

		// Validate the query hypothesis column
		m_queryColumnName = validateSpecs(inSpecs[QUERY_PORT], m_queryColumnName, m_allowedQueryInputTypes);
		m_queryColumnIndex = inSpecs[QUERY_PORT].findColumnIndex(m_queryColumnName);

		// If the query column is not found, index 0 is used, matching the field's initial value.
		if(m_queryColumnIndex < 0){	//not found
			m_queryColumnIndex = 0;
		}

		// Validate the structure to screen and screen file
		if (m_screenSource.equals(SCREEN_STRUCTURES)) {
			// The screen port can have no table connected, so validation is skipped when there is
			// no spec.
			if(inSpecs[SCREEN_PORT] != null){
				m_screenColumnName = validateSpecs(inSpecs[SCREEN_PORT], m_screenColumnName, m_allowedScreenInputTypes);
				m_screenColumnIndex = inSpecs[SCREEN_PORT].findColumnIndex(m_screenColumnName);
				if(m_screenColumnIndex < 0){	//not found
 					m_screenColumnIndex = 0;
 				}
			}
		} else if (m_screenSource.equals(SCREEN_FILE)
				|| (m_screenSource.equals(SCREEN_DATABASE) && !m_remoteDatabase)) {
			URL screenURL = null;
			try {
				screenURL = MAEFileUtils.textToURL(m_screenFileName);
			} catch (MalformedURLException malUrlex) {
				malUrlex.printStackTrace();
				throw new InvalidSettingsException(malUrlex.getMessage());
			}
			if (!MAEFileUtils.isURLExist(screenURL)) {
				throw new InvalidSettingsException("Cannot access Screen file: '" + screenURL + "'");
			}
		}
		// populate output DataTableSpecs
		calculateOutputDTS(inSpecs);

		return m_outputDataTableSpecsArr;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		/* These checks are for maintaining compatibility with older versions */
		printPluginVersion(settings);
		
		// Each key is read in its own try block, so a missing key keeps the current value and does
		// not block the other settings.
		try {
			m_queryColumnName = settings.getString("column_name");
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_matchColumnName = settings.getString(CFG_MATCH_COLUMN_NAME);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_screenColumnName = settings.getString(CFG_SCREEN_COLUMN_NAME);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_screenSource = settings.getString(CFG_SCREEN_SOURCE);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_screenFileName = settings.getString(CFG_SCREEN_FILE_NAME);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_remoteDatabase = settings.getBoolean(CFG_REMOTE_DATABASE);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		// These three keys are read together. If "use_output_column_name" is missing, the output
		// type is still taken but the column name keeps its current value.
		try {
			m_outputType = settings.getString("output_type");
			m_useOutputColumnName = settings.getBoolean("use_output_column_name");
			m_outputColumnName = settings.getString("output_column_name");
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_outputColumnStruct = settings.getString("output_column_struct");
			// Sdf output always uses "Output only", whatever was saved, but only when the struct
			// key is present.
			if (m_outputType.equals("Sdf")) {
				m_outputColumnStruct = "Output only";
			}
		} catch (InvalidSettingsException isex) {
			isex.printStackTrace();
		}

		try {
			m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_commandArgs = settings.getString(CFG_COMMAND_ARGS);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_hostname = settings.getString("hostname");
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
		} catch (Exception hex) {
			logger.warn(hex.getMessage());
		}
		
		try {
			m_numProcs = settings.getInt(CFG_NUM_PROCS);
		} catch (Exception hex) {
			logger.warn(hex.getMessage());
		}		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Keys must match those read in loadValidatedSettingsFrom; the query column is stored
		// under "column_name".
		settings.addString("column_name", m_queryColumnName);
		settings.addString(CFG_MATCH_COLUMN_NAME, m_matchColumnName);

		settings.addString(CFG_SCREEN_COLUMN_NAME, m_screenColumnName);
		settings.addString(CFG_SCREEN_SOURCE, m_screenSource);
		settings.addString(CFG_SCREEN_FILE_NAME, m_screenFileName);
		settings.addBoolean(CFG_REMOTE_DATABASE, m_remoteDatabase);

		// Output settings
		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);

		// Output format settings
		settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);

		// General options
		settings.addString(CFG_COMMAND_ARGS, m_commandArgs);
		settings.addString("hostname", m_hostname);
		settings.addInt(CFG_NUM_PROCS, m_numProcs);
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// nothing to-do
		logger.debug("Nothing to validate for this node, as we have defaults for all settings");
	}
}
