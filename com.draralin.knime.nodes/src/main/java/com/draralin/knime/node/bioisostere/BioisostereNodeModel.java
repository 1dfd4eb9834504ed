package com.draralin.knime.node.bioisostere;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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

public class BioisostereNodeModel extends SchroNodeModel {
    // Node names and parameters
    static String nodeName = "Bioisostere";
   
    static String[] m_allowedInputTypes = {"Maestro"};
    static String[] m_allowedOutputTypes = {"Maestro"};
 
    static final int m_numInports = 1;
    static final int m_numOutports = 1;
    
    String m_columnName = "";
    int m_columnIndex = 0;

    String m_outputColumnStruct = "Output only";
    String m_outputType = "Maestro";
    boolean m_useOutputColumnName = false;
    String m_outputColumnName = "";

    Vector<NodeUtils.Column>[] m_outputColumnsArr = null;
    String[] m_outputColumnStructsArr = null;
    boolean[] m_redoDataTableSpecArr=null;
    Vector<DataColumnSpecCreator>[] m_dataColumnSpecCreatorsArr = null;
    DataColumnSpec[][] m_dataColumnSpecsArr = null;
    DataTableSpec[] m_outputDataTableSpecsArr = null;
    
    static final String flowVariablePrefix = "Bioisostere";
    
    // stuff saved to settings
    static final String CFG_COMMAND_ARGS = "command_args";
    String m_commandArgs = ""; // the arguments provided by the GUI
    static final String CFG_NPROCS = "nprocs";
    public String m_nprocs = "1";
    
    // stuff not saved to settings
    // note - the name of the backend is added with instance-specific arguments and prepended to the instance-specific GUI arguments
    static final String DEFAULT_BACKEND = MAEFileUtils.doubleQuoteString(MAEFileUtils.DRARALIN_RUN) + " apply_transformations.py";
    /**
     * Used when the dialog supplied no arguments. prepareCommand overwrites tokens 2 and 3 with
     * the real input and output paths and replaces the -JOBNAME and -HOST values, so the dummy
     * values never run. Any command, default or from the panel, must keep the input and output
     * files at those two positions.
     */
    static final String DEFAULT_COMMAND = DEFAULT_BACKEND + " dummy.mae dummy-out.maegz -JOBNAME dummy -HOST localhost";
    static final String OUT_EXT = "-out.maegz";
    /**
     * Matched literally against the text of view 0, so the &nbsp; entities must match that text
     * exactly.
     */
    static final String NO_REPLACEMENT_STRING = "wrote&nbsp;0&nbsp;structures";

    // these are NOT saved when exiting... one copy per outport
    Thread m_thread[] = new Thread[m_numOutports];

    // Set by the exec thread when starting or waiting for the backend fails.
    private Exception m_execError = null;

    /**
     * Runs Bioisostere and sends output structure(s) to outport.
     * 
     * @param numViews - number of node views
     */
    protected BioisostereNodeModel(int numViews) {
        super(m_numInports, m_numOutports, numViews);
        m_thread[0] = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
        checkLicense();
        checkDraralin();
        m_exec = exec;
        
        // The job name must be set before it is pushed as a flow variable and used in the input,
        // output and log file names.
        setJobname(nodeName);
        setTempFile();

        // switch to the correct backend python script
        pushBackendFlowVariable(DEFAULT_BACKEND);
        pushJobnameFlowVariable(m_jobname);

        HashMap<String, String> keyToTitle = null;

        // Get input file(s) from column(s)
        File inputFile = NodeUtils.prepareFileFromColumn(inData[0], m_jobname, m_columnName, m_allowedInputTypes, m_tempDir, logger, false, m_tempFileObj.getFiles(), keyToTitle);

        // set the output file
        File outputFile = new File(m_tempDir, m_jobname + OUT_EXT);

        // build the host string; add in the number of processors
        String hostname = JobHostManager.prepareHostString(m_hostname, false);
        // Appends the processor count; for example, host string "localhost" and m_nprocs "4" give
        // "localhost:4". m_nprocs is used as saved, with no numeric check.
        hostname = String.format("%s:%s", hostname, m_nprocs);

        // Create command line
        String command = m_commandArgs.isEmpty() ? DEFAULT_COMMAND : m_commandArgs;
        command = prepareCommand(command, m_jobname, inputFile, outputFile, hostname);

        // Parse the command line for flowvariables, using the prefix
        Map<String,FlowVariable> flowVariableMap = getFlowVariables();
        boolean[] optionsFromCol = new boolean[1];
        command = NodeUtils.parseCmdForFlowVariables(flowVariableMap, null, null, -1, m_tempDir, "", optionsFromCol, command.trim(), flowVariablePrefix, logger, nodeName, true, " ");

        createExecThread(command);

        setStatus(Status.RUNNING);

        executeAndUpdateViews();

        // On cancel, readers and view streams are closed before the exception is thrown. Temp
        // files are removed only if the plugin preference allows it.
        if (m_isCanceled) {
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) {
                m_tempFileObj.cleanup();
            }
            beforeCanceledException();
            throw new Exception("Canceled");
        }

        if (m_execError != null) {
            releaseTempResources();
            setStatus(Status.ERROR);
            throw m_execError;
        }

        // CREATE output table
        BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];
        
        // if no replacement was made we may not have produced any output
        if (!outputFile.exists()) {
            // A missing output file is an error unless the log text shows the backend wrote zero
            // structures. In that case an empty file is written so the later steps have a file to
            // read, and the node finishes with a warning.
            if (getViewText(0).indexOf(NO_REPLACEMENT_STRING) == -1) {
                releaseTempResources();
                setStatus(Status.ERROR);
                throw new Exception("Output file '" + outputFile.getAbsolutePath() + "' does not exist.");
            }
            // the backend wrote no structures; create an "empty" output file.
            MAEFileUtils.writeStringToFile(outputFile, "");
            setWarningMessage("Backend did not do any replacements.");
        }

        // Create DataContainers for each outport
        BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
        MAEFileUtils.populateDataContainers(bdc, m_outputDataTableSpecsArr, exec);

        // Calculate output files for each outport
        String[][] outputFileNames = new String[m_numOutports][1];
        populateOutputFiles(outputFileNames);

        // now prepare the output, looping over Maestro files from outputFileNames and looking up matching rows from inData
        logger.info("Preparing output");
        String[] viewText = new String[] {""};
        boolean[] viewShouldLogOnError = new boolean[1];
        boolean[] hasErrorsForLine = new boolean[1];
        boolean forEachRow = false;
        boolean groupOutput = false;
        int outSlot = 0;
        // Only a cancel while preparing output is reported as "Canceled". Any other failure,
        // OutOfMemoryError included, sets Error and is rethrown.
        try {
            NodeUtils.prepareOutput(inData, 0, m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr,
                                    m_redoDataTableSpecArr, false, 0,
                                    m_outputColumnsArr, m_outputColumnStructsArr, outputFileNames,
                                    null, m_tempDir, m_tempFileObj.getReaders(), m_tempFileObj.getFiles(),
                                    m_thread, exec, keyToTitle, false, nodeName, logger,
                                    viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
        } catch (OutOfMemoryError omex) {
            logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
            releaseTempResources();
            setStatus(Status.ERROR);
            throw omex;
        } catch (CanceledExecutionException ceex) {
            logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
            releaseTempResources();
            setStatus(Status.CANCELLED);
            beforeCanceledException();
            throw new Exception("Canceled");
        } catch (Exception ex) {
            logger.error("Exception: Message='" + ex.getMessage() + "'");
            releaseTempResources();
            setStatus(Status.ERROR);
            throw ex;
        }

        // Prefixed flow variables are reset only on success, since the failure paths above throw
        // before reaching this.
        resetFlowVariables(flowVariablePrefix);
        
        // create outputBT with outputFileNames as columns for each outport
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, m_redoDataTableSpecArr, m_dataColumnSpecsArr,
                                              m_dataColumnSpecCreatorsArr, exec);
        m_tempFileObj.cleanupReaders();
        closeAllViewStreams();
        if (DraralinUIPlugin.deleteTempFiles()) {
            m_tempFileObj.cleanup();
        }
        
        // finish node execution
        exec.setProgress(1, "Finished");
        setStatus(Status.FINISHED);

        m_exec = null; // make sure we don't keep a reference to the execution context after execution
        return outputBT;
    }

    private void releaseTempResources() {
        m_tempFileObj.cleanupReaders();
        closeAllViewStreams();
        if (DraralinUIPlugin.deleteTempFiles()) {
            m_tempFileObj.cleanup();
        }
    }

    /**
     * Stores only the file name, not its path. It must match the output file built in execute,
     * m_jobname + OUT_EXT, for the single outport and column.
     */
    protected void populateOutputFiles(String[][] outputFileNames) {
        int outport = 0;
        int column = 0;

        // The output filename
        File outputFile = new File(m_tempDir, m_jobname + OUT_EXT);
        outputFileNames[outport][column] = outputFile.getName();
    }

    /**
     * The thread runs the backend in m_tempDir and, if a job id is read, a second process that
     * waits for that job. Both processes go into m_allProcs so a cancel can reach them.
     * IOException and InterruptedException are printed, not rethrown, so the thread just ends; an
     * IOException or a failure reading the job id is kept in m_execError, which execute throws.
     */
    protected void createExecThread(String command) {
        m_execError = null;
        m_execThread = new Thread() {
            @Override
            public void run() {
                try {
                    Process proc = null;
                    ViewData vData = null;
                    
                    long startTime = System.currentTimeMillis();

                    logger.info("Running command '" + command + "'");
                    proc = MAEFileUtils.exec(command, null, m_tempDir);
                    
                    // add a view on the job's log file
                    File logFile = new File(m_tempDir, m_jobname + ".log");
                    vData = new ViewData(logFile, m_viewDest.NODEVIEW, 0);
                    m_views.add(vData);

                    // log stderr as warnings
                    MAEFileUtils.logAvailableDataFromStream(new BufferedInputStream(proc.getErrorStream()), "STDERR: ", logger, NodeLogger.LEVEL.WARN);

                    // add the process to the list of processes to cancel
                    m_allProcs.add(proc);

                    // A cancel that arrives before this point leaves the job id unread, so no wait
                    // process is started.
                    if (m_isCanceled)
                        return; // return early, not generating the job id
                    
                    // get the job id and wait for it
                    try {
                        // Reset first so a failed read leaves null rather than an earlier job's
                        // id. Any exception is kept in m_execError, and then no wait process starts.
                        currentJobId = null;
                        currentJobId = MAEFileUtils.logAndGetJobIDFromStdOutFromProc(logger, proc, m_exec);
                    } catch (Exception ex) {
                        m_execError = ex;
                    }
                    
                    // wait until the job is done before returning
                    if (currentJobId != null && currentJobId.length() > 0) {
                        String waitForCmdLine = MAEFileUtils.getWaitForJobIDCmdLine(logger, currentJobId);
                        logger.info("cmdLine=" + waitForCmdLine);
                        proc = MAEFileUtils.exec(waitForCmdLine, null, m_tempDir);
                        m_allProcs.add(proc);
                        MAEFileUtils.logAndWaitForProc(logger, proc, m_exec);
                    }
                    
                    logger.info("Completed time " + SchroNodeModel.getElapsedTime(startTime));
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
     * Rewrites a command to run this instance. Token 0 is pointed at the configured Draralin
     * install, and tokens 2 and 3 become the absolute input and output paths whatever they held.
     * -JOBNAME is set or appended, and the -HOST value is replaced.
     */
    public static String prepareCommand(String command, String jobname, File inputFile, File outputFile, String hostname) {
        // need to keep -HOST around, to be replaced below
        // do not need to keep INPUT, OUTPUT file names
        ArrayList<String> cmdArray = NodeUtils.splitCommand(command);

        // make sure we use the right draralin install
        cmdArray.set(0, NodeUtils.replaceDraralin(cmdArray.get(0)));

        // set mae file names and JOBNAME to the given values
        cmdArray.set(2, inputFile.getAbsolutePath());
        cmdArray.set(3, outputFile.getAbsolutePath());
        boolean modified = NodeUtils.updateCommandOption(cmdArray, "-JOBNAME", jobname, " ", false);
        if (modified == false) {
            cmdArray.add(" -JOBNAME");
            cmdArray.add(jobname);
        }

        // replace the -HOST argument with the given host string
        NodeUtils.updateCommandOption(cmdArray, "-HOST", hostname, " ", false);

        return NodeUtils.joinList(cmdArray);
    }

    protected void reset() {
    }

    /**
     * Builds the spec of the one outport: one output column of m_outputType, tied to the input
     * column through m_columnIndex. An empty output column name is replaced by the type's default
     * name and kept, so it is saved with the settings.
     */
    protected void calculateOutputDTS(DataTableSpec[] inSpecs) {
        // calculate output DataTableSpecs and DataColumnSpecCreators
        m_outputColumnsArr = new Vector[ m_numOutports ];
        m_outputColumnStructsArr = new String[ m_numOutports ];
        m_redoDataTableSpecArr=new boolean[m_numOutports];
        m_dataColumnSpecCreatorsArr = new Vector[ m_numOutports ];
        m_dataColumnSpecsArr = new DataColumnSpec[m_numOutports][];
        m_outputDataTableSpecsArr = new DataTableSpec[ m_numOutports ];
        
        int outport = 0;
        Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
        if (m_outputColumnName.isEmpty())
            m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
        col.replace_input_col = m_columnIndex;
        columnVect.add(col);
        m_outputColumnsArr[outport] = columnVect;
        m_outputColumnStructsArr[outport] = m_outputColumnStruct;
        for (int i = 0; i < m_numOutports; i++) {
            m_dataColumnSpecCreatorsArr[i] = new Vector<DataColumnSpecCreator>();
        }
        
        // populates m_outputDataTableSpecsArr
        NodeUtils.createDataTableSpec(inSpecs[0], outport,
                m_outputColumnsArr, m_outputColumnStructsArr,
                m_dataColumnSpecCreatorsArr,
                m_dataColumnSpecsArr, m_redoDataTableSpecArr, m_outputDataTableSpecsArr);
    }
    
    /** Determine and set the outspecs for all ports.
     * 
     * @param inSpecs  new input specification
     * @return new output specification
     * @throws InvalidSettingsException
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // check the host string
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

        m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
        m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
        // findColumnIndex returns -1 for an unknown name, and index 0 is used instead.
        if (m_columnIndex < 0)
            m_columnIndex = 0;
        calculateOutputDTS(inSpecs);
        return m_outputDataTableSpecsArr;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addString("column_name", m_columnName);
        settings.addString("output_column_struct", m_outputColumnStruct);
        settings.addString("output_type", m_outputType);
        settings.addBoolean("use_output_column_name", m_useOutputColumnName);
        settings.addString("output_column_name", m_outputColumnName);

        // CFG_COMMAND_ARGS and CFG_NPROCS are the same keys the dialog reads and writes.
        settings.addString(CFG_COMMAND_ARGS, m_commandArgs);
        settings.addString("hostname", m_hostname);
        settings.addString(CFG_NPROCS, m_nprocs);
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        printPluginVersion(settings);
        
        // Each group has its own try, so keys absent from the settings leave the current values in
        // place. In the second group, a missing key skips the keys after it.
        try {
            m_columnName = settings.getString("column_name");
        } catch (InvalidSettingsException hex) {}
        try {
            m_outputColumnStruct = settings.getString("output_column_struct");
            m_outputType = settings.getString("output_type");
            m_useOutputColumnName = settings.getBoolean("use_output_column_name");
            m_outputColumnName = settings.getString("output_column_name");
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        
        try {
            m_commandArgs = settings.getString(CFG_COMMAND_ARGS);
        } catch (InvalidSettingsException hex) {}
        try {
            m_hostname = settings.getString("hostname");
            m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
        } catch (Exception hex) {}
        try {
            m_nprocs = settings.getString(CFG_NPROCS);
        } catch (Exception hex) {
            logger.warn(hex.getMessage());
        }
    }

    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {}
}
