/*
 * Runs a configured external backend command as a KNIME node and turns the file it writes into the
 * node's output table. configure validates the selected input column and builds the output table
 * specs through calculateOutputDTS, which execute later relies on. execute writes the input column
 * and the job files to the temp directory, builds the command with updateCommand and flow variable
 * substitution, and hands it to a thread built by createExecThread. That thread and execute share
 * m_execError, m_isCanceled and the view list. After executeAndUpdateViews returns, execute checks
 * for cancellation, then for errors, then for the output file, and only then reads that file into
 * outport 0.
 */
package com.draralin.knime.dynamicnodes;

import com.draralin.knime.dynamicnodes.nodeconfig.BackendConfig;
import com.draralin.knime.dynamicnodes.nodeconfig.JobFiles;
import com.draralin.knime.dynamicnodes.nodeconfig.NodeConfig;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodCommandUtils;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.util.ThreadUtils;

public class PythonPanelNodeModel extends SchroNodeModel {
	/**
	 * Supplies the port and view counts, the allowed types, the backend and the file name
	 * patterns; most other members are derived from it.
	 */
	private NodeConfig m_config;
	
	int m_numInports;
	int m_numOutports;
    String m_columnName = "";
    int m_columnIndex = 0;
    String m_outputColumnStruct = "Output only";
    String m_outputType = "Maestro";
    boolean m_useOutputColumnName = false;
    String m_outputColumnName = "";
    
    // structure information for outputs
    Vector<NodeUtils.Column>[] m_outputColumnsArr = null;
    /**
     * These arrays hold one entry per outport. calculateOutputDTS fills them during configure, and
     * execute reads them, so configure must have run first.
     */
    String[] m_outputColumnStructsArr = null;
    boolean[] m_redoDataTableSpecArr = null;
    Vector<DataColumnSpecCreator>[] m_dataColumnSpecCreatorsArr = null;
    DataColumnSpec[][] m_dataColumnSpecsArr = null;
    DataTableSpec[] m_outputDataTableSpecsArr = null;

    // allowed formats for input and output
    private String[] m_allowedInputTypes;
    private String[] m_allowedOutputTypes;
    
    /**
     * Backend name, used as the program when no command has been saved in the job files.
     */
    String m_backend = null;
    
    /** output file holder */
    private File m_outputFile = null;

    /** error raised while starting or awaiting the backend command */
    private volatile Exception m_execError = null;
    
	static final String CFG_JOBFILES = "jobfiles";
	private JobFiles m_jobfiles;

    static final String CFG_NPROCS = "nprocs";
    /**
     * Process count, kept as the saved string and appended to the host string in execute: host
     * "h1" with "4" gives "h1:4".
     */
    public String m_nprocs = "1";

    /**
     * Single slot handed to NodeUtils.prepareOutput; the constructor sets it to null.
     */
    Thread[] m_thread = new Thread[1];
    
    protected PythonPanelNodeModel(NodeConfig config) {
        super(config.getInputConfig().getNumPorts(), config.getOutputConfig().getNumPorts(),
        		config.getViewConfig().getNumViews());
		m_thread[0] = null;
        this.m_config = config;
        m_jobfiles = new JobFiles(m_config);
	    m_numInports = m_config.getInputConfig().getNumPorts();
	    m_numOutports = m_config.getOutputConfig().getNumPorts();
		m_nodeName = m_config.getInternalName();

	    // set allowed input and output formats
	    m_allowedInputTypes = m_config.getInputConfig().getPorts().get(0).getTypes();
	    // Only port 0's types are used for each side, so the config needs at least one input and
	    // one output port, or get(0) throws.
	    m_allowedOutputTypes = m_config.getOutputConfig().getPorts().get(0).getTypes();
	    m_backend = m_backendForFlowVariable = m_config.getBackend().getName();
	    m_flowVariablePrefix = m_config.getFlowvarPrefix();
    }
    
    @Override
    protected BufferedDataTable[] execute(BufferedDataTable[] inData) throws Exception {

    	// get the command
    	String command = "";
    	// A command saved in the job files takes precedence. Without one, the backend name plus
    	// its default args is used, and a backend with no args stops execution with the exception
    	// below.
    	Optional<String> defaultArgs = Optional.ofNullable(m_config.getBackend().getArgs());
    	if (m_jobfiles.getCommand().isEmpty()) {
    		String args = defaultArgs.orElseThrow(() -> new Exception("Node must be configured at least once using the python panel"));
        	command = String.format("%s %s", m_backend, args);
    	} else {
    		command = m_jobfiles.getCommand();
    	}

    	// set up the input file
    	List<File> inportFiles = new ArrayList<>();
    	HashMap<String, String> keyToTitle = null;
    	// Writes the selected column of the first input table to a temp file; it is the only
    	// inport file, so an "inport" replacer must use index 0.
    	File inputFile = NodeUtils.prepareFileFromColumn(inData[0], m_jobname, m_columnName, m_allowedInputTypes, m_tempDir,
                logger, false, m_tempFileObj.getFiles(), keyToTitle);
    	inportFiles.add(inputFile);    	
    	
    	// set up the output file
    	List<File> outportFiles = new ArrayList<>();
    	String outFilePattern = m_config.getOutputConfig().getPorts().get(0).getPatternForType(m_outputType);
	    // The output pattern's ${JOBNAME} is replaced in the temp directory: pattern
	    // "${JOBNAME}_out" with job name "run1" gives tempDir/run1_out.
	    m_outputFile = new File(m_tempDir, outFilePattern.replace("${JOBNAME}", m_jobname));
	    outportFiles.add(m_outputFile);
	    
    	// Job files are written under the current job name before the command is built from them.
    	prepareJobFiles();
    	
    	String hostname = JobHostManager.prepareHostString(m_hostname, false);
    	hostname = String.format("%s:%s", hostname, m_nprocs);

	    // Replacers run before flow variable substitution, so they see the raw command, and
	    // m_commandForFlowVariable stores the fully substituted result.
	    command = updateCommand(m_config, m_jobname, command, inportFiles, outportFiles, hostname);

	    Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables();
	    boolean[] optionsFromCol = new boolean[1];
	    command = NodeUtils.parseCmdForFlowVariables(flowVariableMap, null, null, -1, m_tempDir, "",
	             optionsFromCol, command.trim(), m_flowVariablePrefix, logger, m_nodeName, true, " ");
	    m_commandForFlowVariable = command;
	    
	    // Only builds the thread and clears m_execError; the status is set to running before
	    // executeAndUpdateViews.
	    createExecThread(command);
	    setStatus(Status.RUNNING);
        executeAndUpdateViews();

        // Cancellation is checked before m_execError, so a canceled run is reported as canceled
        // even if the thread also recorded an error.
        if (m_isCanceled) {
        	m_tempFileObj.cleanupReaders();
        	closeAllViewStreams();
        	if (DraralinUIPlugin.deleteTempFiles()) {
        		// only delete the temporary files when the preference to delete them is set
        		m_tempFileObj.cleanup();
        	}
        	beforeCanceledException();
        	throw new Exception("Canceled");
        }
        
        if (m_execError != null) {
        	m_tempFileObj.cleanupReaders();
        	closeAllViewStreams();
        	if (DraralinUIPlugin.deleteTempFiles()) {
        		m_tempFileObj.cleanup();
        	}
        	setStatus(Status.ERROR);
        	throw m_execError;
        }

        // A run with no recorded error can still leave no output file; that is treated as an error
        // before any reading starts.
        if (!m_outputFile.exists()) {
        	setStatus(Status.ERROR);
        	throw new Exception("Output file '" + m_outputFile.getAbsolutePath() + "' does not exist.");
        }
        
        // Create a buffered data table container for each outport
        final BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
        // One container per outport, built from the specs computed in configure.
        MAEFileUtils.populateDataContainers(bdc, m_outputDataTableSpecsArr, m_exec);
        final String[][] outputFileNames = new String[m_numOutports][1];
        populateOutputFiles(outputFileNames);
        
		// read the output file into the output containers
        logger.info("Preparing output");
        final String[] viewText = new String[] {""};
        final boolean[] viewShouldLogOnError = new boolean[1];
        final boolean[] hasErrorsForLine = new boolean[1];
        
    	boolean forEachRow = false;	// false since only one file is being run for each invocation
    	boolean groupOutput = false;	// not producing grouped output
    	// output to the first outport
    	int outSlot = 0;
	    
		// Cancellation while reading output is reported as a cancellation. Other failures,
		// OutOfMemoryError included, set the error status and are rethrown.
		try {
	    	NodeUtils.prepareOutput(inData, 0, m_dataColumnSpecsArr,
	    			m_dataColumnSpecCreatorsArr, m_redoDataTableSpecArr, forEachRow,
	    			0, m_outputColumnsArr, m_outputColumnStructsArr, outputFileNames,
		            null,
	    			m_tempDir, m_tempFileObj.getReaders(), m_tempFileObj.getFiles(), m_thread,
	    			m_exec, keyToTitle, /*outviewHasSeparator*/ false, m_nodeName, logger,
	    			viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
	    } catch (OutOfMemoryError omex) {
	    	logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
	    	setStatus(Status.ERROR);
	        throw omex;
	    } catch (CanceledExecutionException ceex) {
	    	logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
	    	setStatus(Status.CANCELLED);
	    	beforeCanceledException();
	        throw new Exception("Canceled");
	    } catch (Exception ex) {
	    	logger.error("Exception: Message='" + ex.getMessage() + "'");
	    	setStatus(Status.ERROR);
	        throw ex;
	    }

    	// return the output data table
    	BufferedDataTable outputBT[] = new BufferedDataTable[m_numOutports];
        MAEFileUtils.populateOutputDataTables(outputBT, bdc,
                m_redoDataTableSpecArr, m_dataColumnSpecsArr,
                m_dataColumnSpecCreatorsArr, m_exec);
    	
		return outputBT;
    }

    /**
     * Only outport 0 receives a path, the absolute path of the m_outputFile set in execute; any
     * other outport's single entry stays null.
     */
    protected void populateOutputFiles(String[][] outputFileNames) {
    	int outport = 0;
    	int column = 0;
    	outputFileNames[0][0] = m_outputFile.getAbsolutePath();
    }
    
	/**
	 * Builds the execution thread without starting it. IO and interrupt errors are printed and
	 * kept for execute to report.
	 */
	protected void createExecThread(final String command) {
		// Cleared here so that an error from an earlier run is not rethrown by this one.
		m_execError = null;
	    m_execThread = new ThreadUtils.ThreadWithContext() {
			public void runWithContext() {
				try {
		    		Process proc = null;
					long startTime = System.currentTimeMillis();
						logger.info("Running command '" + command + "'");
					proc = MAEFileUtils.exec(command, null, m_tempDir);
					m_allProcs.add(proc);
					
		    		// Views are registered only after the process has started.
		    		createViews();
		    		
					// Stderr is logged at warning level before the wait.
					MAEFileUtils.logAvailableDataFromStream(new BufferedInputStream(proc.getErrorStream()),
							"STDERR: ", logger, NodeLogger.LEVEL.WARN);

					// A cancel seen here returns without waiting for the job; execute then reports
					// the cancellation.
					if (m_isCanceled) {
						return;
					}
			    	waitForJob(proc);
					
					logger.info("Completed time " + getElapsedTime(startTime));
				} catch (IOException ioe) {
					ioe.printStackTrace();
					m_execError = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					m_execError = ie;
				}
			}
		};
	}

	protected void createViews() {
		// AtomicInteger serves as a counter the lambda can change, giving views indices 0, 1, 2 in
		// config order; each view file is the pattern with ${JOBNAME} replaced.
		AtomicInteger index = new AtomicInteger();
		m_config.getViewConfig().getViews().forEach(view -> {
			File viewFile = new File(m_tempDir, view.getPattern().replace("${JOBNAME}", m_jobname));
			m_views.add(new SchroNodeModel.ViewData(this, viewFile, m_viewDest.NODEVIEW, index.getAndIncrement()));
		});
	}

	public static String updateCommand(NodeConfig config, String jobname, String command,
			List<File> inportFiles, List<File> outportFiles, String hostname) {
		// The script-specific positional rewrite runs first, then a utility rewrite, before any
		// tokens are split.
		String updatedCommand = SettingsConverter.modifyCmdFormat(command);
		updatedCommand = SchrodCommandUtils.updateDraralinInCommand(updatedCommand);

		Optional<List<BackendConfig.CommandReplacer>> cmdReplacers = config.getBackend().getCommandReplacers();
		// With no replacers the command is returned here, so -HOST is set only in the replacer
		// path.
		if (!cmdReplacers.isPresent()) {
			return updatedCommand;
		}

		ArrayList<String> cmdList = NodeUtils.splitCommand(updatedCommand);
		cmdReplacers.get().forEach(replacer -> {
			String value = getReplacerValue(replacer, jobname, inportFiles, outportFiles);
			// The type selects positional "arg" or named "option" handling; other types compute a
			// value but change nothing.
			if (replacer.getType().equals("arg")) {
				SchrodCommandUtils.updateCommandArg(cmdList, replacer.getName(), value);
			} else if (replacer.getType().equals("option")) {
				NodeUtils.updateCommandOption(cmdList, replacer.getName(), value, " ", false);
			}
		});
		// After all replacers, the host string with its process count is written as the -HOST
		// option.
		NodeUtils.updateCommandOption(cmdList, "-HOST", hostname, " ", false);

		return NodeUtils.joinList(cmdList);
	}

	public static String getReplacerValue(BackendConfig.CommandReplacer replacer, String jobname, List<File> inportFiles, List<File> outportFiles) {
		String value = replacer.getValue();
		Optional<String> valueType = replacer.getValueType();
		// For "inport" or "outport" the stored value is a list index: "0" becomes the
		// double-quoted absolute path of the first file. Any other value type returns the value
		// unchanged.
		if (valueType.isPresent()) {
			if (valueType.get().equals("inport")) {
				value = MAEFileUtils.doubleQuoteString(inportFiles.get(Integer.parseInt(value)).getAbsolutePath());
			}
			if (valueType.get().equals("outport")) {
				value = MAEFileUtils.doubleQuoteString(outportFiles.get(Integer.parseInt(value)).getAbsolutePath());
			}
		} else {
			// Without a value type, only ${JOBNAME} is substituted: "${JOBNAME}.log" with job
			// "run1" gives "run1.log".
			value = value.replace("${JOBNAME}", jobname);
		}
		return value;
	}

	public void prepareJobFiles() {
		// The job name is set before writing, so the written files match the current run.
		m_jobfiles.setJobname(m_jobname);
		m_jobfiles.writeJobFiles(m_tempDir);

	}

	protected void reset() {
	}
	
    /**
     * Determines the columns to appear in the output table. The results are stored
     * in m_outputColumnsArr, m_outputColumnStructsArr, m_dataColumnSpecCreatorsArr,
     * m_dataColumnSpecsArr, m_outputDataTableSpecsArr and m_redoDataTableSpecArr.
     */
    protected void calculateOutputDTS(DataTableSpec inSpecs[]) {
    	// All per-outport arrays are recreated on each call, so earlier specs never carry over.
    	m_outputColumnsArr = new Vector[m_numOutports];
        m_outputColumnStructsArr = new String[m_numOutports];
		m_redoDataTableSpecArr = new boolean[m_numOutports];
        m_dataColumnSpecCreatorsArr = new Vector[m_numOutports];
		m_dataColumnSpecsArr = new DataColumnSpec[m_numOutports][];
		m_outputDataTableSpecsArr = new DataTableSpec[m_numOutports];
		
	    int outport = 0;
	    Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
	    // The default name is stored back in the field, so it is saved with the settings from then
	    // on.
	    if (m_outputColumnName.isEmpty())
	    	m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();

		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
		// Records the selected input column's index on the new output column.
		col.replace_input_col = m_columnIndex;
		columnVect.add(col);
		m_outputColumnsArr[0] = columnVect;
	    m_outputColumnStructsArr[0] = m_outputColumnStruct;
		// Every outport gets an empty creator vector, but only outport 0 gets a column.
		for (int i = 0; i < m_numOutports; ++i) {
			m_dataColumnSpecCreatorsArr[i] = new Vector<DataColumnSpecCreator>();
		}
	    
	    NodeUtils.createDataTableSpec(inSpecs[0], 0, m_outputColumnsArr,
					m_outputColumnStructsArr, m_dataColumnSpecCreatorsArr,
					m_dataColumnSpecsArr, m_redoDataTableSpecArr,
					m_outputDataTableSpecsArr);
    }

	@Override
    protected DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException {
    	m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

		m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
		// If the validated name is not found, index 0 is used.
		m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
		if (m_columnIndex < 0)
			m_columnIndex = 0;
		
    	calculateOutputDTS(inSpecs);
    	return m_outputDataTableSpecsArr;
    }

	@Override
    protected void saveSettingsTo(NodeSettingsWO settings) {
        // These keys must match the ones read in loadValidatedSettingsFrom.
        settings.addString(
	        "column_name",
	        m_columnName);
        settings.addString(
            "output_column_struct",
             m_outputColumnStruct);
        settings.addString(
                "output_type",
                 m_outputType);
        settings.addBoolean(
            "use_output_column_name",
             m_useOutputColumnName);
        settings.addString(
            "output_column_name",
             m_outputColumnName);
        // job files settings hold the command and the main job file
		m_jobfiles.saveToSettings(settings);
		settings.addString("hostname", m_hostname);
		settings.addString(CFG_NPROCS, m_nprocs);
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }

	@Override
    protected void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
		printPluginVersion(settings);

   		try {
	        // A missing column name is ignored and the previous value is kept.
	        m_columnName = settings.getString(
	    	        	"column_name");
		} catch (InvalidSettingsException isex) {
		}
 		try {
	        // All four reads share one try block, so the first missing key leaves it and its later
	        // keys at their previous values.
	        m_outputColumnStruct = settings.getString(
		        	"output_column_struct");
	        m_outputType = settings.getString(
		    	        	"output_type");
	        m_useOutputColumnName = settings.getBoolean(
    	        	"use_output_column_name");
	        m_outputColumnName = settings.getString(
        			"output_column_name");
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}
		
		m_jobfiles.loadFromSettings(settings);
		
		try{
			// The saved host is checked again; any failure here or for nprocs keeps the current
			// value.
			m_hostname = settings.getString("hostname");
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
		} catch(Exception e){
		}
		
		try{
			m_nprocs = settings.getString(CFG_NPROCS);
		} catch(Exception e){
		}
    }

	@Override
    protected void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
    }

}
