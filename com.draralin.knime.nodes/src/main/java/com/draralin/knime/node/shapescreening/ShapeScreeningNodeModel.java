package com.draralin.knime.node.shapescreening;

import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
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
import org.knime.core.util.FileUtil;

/** Implements a KNIME node.
 * This node launches the shape_screen command line program for aligning a set of query molecules with a set of screen
 * molecules.
 */
public class ShapeScreeningNodeModel extends SchroNodeModel {
    ShapeScreeningNodeModel thisObj = null;
    static String nodeName = "ShapeScreening";

    /* The names of the special argument and input flags. Defined as models because their values need to be saved by 
     * KNIME.
     * NOTE: When adding new models, be sure to handle them in saveSettingsTo() and loadValidatedSettingsFrom() so that 
     * they are saved when changed by the user, and when they are loaded when reading a workflow.
     */
    static String[] m_allowedQueryInputTypes = {"Maestro", "Sdf"};
    static String[] m_allowedScreenInputTypes = {"Maestro", "Sdf"};
    static String[] m_allowedOutputTypes = {"Maestro", "Sdf", "Text"};

    String m_queryColumnName = ""; // default is to find the first column containing molecules
    int m_queryColumnIndex = 0;

    static String CFG_SCREEN_SOURCE = "screen_source";
    static String SCREEN_FILE = "File";
    static String SCREEN_DATABASE = "Phase Database";
    static String SCREEN_STRUCTURES = "Input Structures";
    static String SCREEN_DATAFILE = "Shape data file";
    String m_screenSource = SCREEN_STRUCTURES;

    static String CFG_SCREEN_COLUMN_NAME = "screen_column_name";
    String m_screenColumnName = ""; // default is to find the first column containing molecules
    int m_screenColumnIndex = 0;

    static String CFG_SCREEN_FILE_NAME = "screen_file_name";
    String m_screenFileName = ""; // default is no value

    static String CFG_REMOTE_DATABASE = "remote_database";
    boolean m_remoteDatabase = false;

    static final String CFG_OUTPUT_HITLIST = "hitlist_only";
    boolean m_hitlistOnly = false;

    String m_outputColumnStruct = "Output only";

    String m_outputType = "Maestro";
    boolean m_useOutputColumnName = false; // default name of the output structure
    String m_outputColumnName = "";
    Vector<NodeUtils.Column>[] m_outputColumnsArr = null;
    String[] m_outputColumnStructsArr = null;
    boolean[] m_redoDataTableSpecArr = null;
    Vector<DataColumnSpecCreator>[] m_dataColumnSpecCreatorsArr = null;
    DataColumnSpec[][] m_dataColumnSpecsArr = null;
    DataTableSpec[] m_outputDataTableSpecsArr = null;

    static final String CFG_COMMAND_ARGS = "command_args";
    String m_commandArgs = "";

    // The BACKEND and DEFAULT_COMMAND must be set together to be consistent with each other!
    static final String BACKEND = MAEFileUtils.doubleQuoteString(MAEFileUtils.draralin + MAEFileUtils.separator
            + "shape_screen");
    /**
     * The file names, job name and host in this template are replaced by prepareCommand(). BACKEND
     * and the flag set stay as written.
     */
    static final String DEFAULT_COMMAND = BACKEND 
            + " -shape <template.mae> -screen <screen.mae> -JOB <jobname> -flex "
            + "-flexMaxConfs 100 -flexConfsPerBond 10 -flexAmideOption vary "
            + "-report 1 -pharm -norm 1 -NO_CHECKPOINT -HOST localhost:1";
    static final String HITLIST_ARGS = "-nv -table -only";

    static final String CFG_NUM_PROCS = "num_procs";
    int m_numProcs = 1;

    // Prefix of the flow variables used by this node
    static final String flowVariablePrefix = "ShapeScreen";

    static final int m_numInports = 2;
    static final int m_numOutports = 1;
    static final int OPTIONAL_PORT = 2;

    static final int QUERY_PORT = 0;
    static final int SCREEN_PORT = 1;

    static final String QUERY_SUFFIX = "_query"; // suffix appended to jobname for the temporary query file name
    static final String SCREEN_SUFFIX = "_screen"; // suffix appended to jobname for the temporary screen file name
    static final String OUT_EXT_SUFFIX_CPU = "_align"; // suffix appended to jobname for output files for CPU jobs
    static final String OUT_EXT_SUFFIX_GPU = "-out"; // suffix appended to jobname for output files for GPU jobs
    static final String HITLIST_OUT_EXT = "_sim.csv"; // extension appended for hitlist-only jobs
    static final String SHAPE_LOG_EXT = "_shape.log"; // shape extension for CPU jobs

    /**
     * A one-slot array is used so it can be handed to NodeUtils.prepareOutput().
     */
    Thread[] m_thread = new Thread[1];

    /** Set by the exec thread when starting or waiting for the job fails. */
    private volatile Exception m_execError = null;

    /** The command line of the current run, after flow variable substitution. */
    String m_cmdline = "";

    protected ShapeScreeningNodeModel(int ViewCount) {
        super(createPorts(m_numInports, new int[] { OPTIONAL_PORT }), createPorts(m_numOutports, new int[0]),
                ViewCount);
        m_thread[0] = null;
        thisObj = this;

        logger = NodeLogger.getLogger(ShapeScreeningNodeModel.class);
    }

    /** The main function of this node.
     *
     * @param inData The data table(s) that are at input port(s). One if the input port is connected.
     * @param exec The execution context to create a new Buffered Data Container and post updates via a progress monitor
     * @return the resulting data table(s) that are send to optional output port(s).
     * @exception Exception if an error has occurred.
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
            throws Exception {

        // first, make sure the license is valid
        checkLicense();
        checkDraralin();
        clearAllViews();

        m_exec = exec;

        // The job name and temp directory must be set first, because every temporary and output
        // file name below is derived from them.
        setJobname(nodeName);
        setTempFile();

        // query file
        File queryFile = NodeUtils.prepareFileFromColumn(inData[QUERY_PORT], m_jobname + QUERY_SUFFIX, m_queryColumnName, 
                m_allowedQueryInputTypes, m_tempDir, logger, false);

        // screen file
        HashMap<String, String> keyToTitle = new HashMap<String, String>();
        File screenFile = null;
        String screenFilePath = "";
        if (m_screenSource.equals(SCREEN_STRUCTURES)) {
            // A missing screen table in Input Structures mode stops execution, because there are
            // no structures to screen.
            if (inData[SCREEN_PORT] == null) {
                throw new Exception("Structures to screen is null.");
            }
            // Keep the same titles for the structures as they had in the screen column, as these
            // same titles will be used in the output hitlist-type rows.
            screenFile = NodeUtils.prepareFileFromColumn(inData[SCREEN_PORT], m_jobname + SCREEN_SUFFIX, 
                    m_screenColumnName, m_allowedScreenInputTypes, m_tempDir, logger, false, 
                    m_tempFileObj.getFiles(), keyToTitle);
            screenFilePath = screenFile.getAbsolutePath();
        } else {
            // && binds tighter than ||, so a File source is always treated as local, while a Phase
            // Database or Shape data file is treated as local only when Remote is off. configure()
            // uses the same test and must stay in step with it.
            if (m_screenSource.equals(SCREEN_FILE) ||
                    m_screenSource.equals(SCREEN_DATABASE) && !m_remoteDatabase ||
                    m_screenSource.equals(SCREEN_DATAFILE) && !m_remoteDatabase) {
                // We need to check for the screen file here.
                screenFile = new File(m_screenFileName);
                // When the name is not an existing local file, it is treated as URL text and
                // resolved to a local File. A URL that cannot be reached stops execution.
                if (!screenFile.exists()) {
                    URL screenURL = MAEFileUtils.textToURL(m_screenFileName);
                    if (! MAEFileUtils.isURLExist(screenURL)) {
                        throw new Exception("Cannot access Screen file: '" + screenURL + "'");
                    }
                    screenFile = FileUtil.getFileFromURL(screenURL);
                }
                // A local screen path is wrapped in single quotes. A remote path is passed exactly
                // as given.
                screenFilePath = "'" + screenFile.getAbsolutePath() + "'";
            } else { // Database (remote) or Datafile (remote)
                // The path is passed on as given, without checking that the file exists,
                // but it has to be absolute.
                if (!new File(m_screenFileName).isAbsolute()) {
                    // The remote path is never checked for existence, but File.isAbsolute() judges
                    // it by the rules of the local platform.
                    throw new Exception("If Remote is ON, specify absolute path");
                }
                screenFilePath = m_screenFileName;
            }
        }
        
        // Update HOST string, adding the :<numprocs> part only if it is not one of the
        // default host constants.
        String hostname = m_hostname.equals("PRIMARY_HOST") || 
                m_hostname.equals("SECONDARY_HOST") ? 
                    m_hostname : String.format("%s:%s", m_hostname, m_numProcs);
        hostname = JobHostManager.prepareHostString(hostname);
        
        // prepareCommand() sets -shape, -screen, -shape_data_treatment, the job name option and
        // -HOST on whichever command is used. A user command therefore does not need to supply
        // them.
        String command = m_commandArgs.isEmpty() ? DEFAULT_COMMAND : m_commandArgs;
        String cmdline = prepareCommand(command, queryFile.getAbsolutePath(), screenFilePath,
                m_jobname, hostname, m_remoteDatabase);
        
        // The hitlist and -osd options are appended after prepareCommand(), so they always end up
        // at the tail of the command line.
        if (m_hitlistOnly) {
            // Add this to the end of the command string
            cmdline += " " + HITLIST_ARGS;
        }
        
        if (m_outputType.equals("Sdf")) {
            // Add this to the end of the command string
            cmdline += " -osd";
        }

        Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables();
        boolean[] optionsFromCol = new boolean[1];
        // Flow variables are substituted only after every option is in place, so they can refer to
        // any part of the assembled command.
        cmdline = NodeUtils.parseCmdForFlowVariables(flowVariableMap, null, null, -1,  m_tempDir, "", optionsFromCol,
                cmdline.trim(), flowVariablePrefix, logger, nodeName, true, " ");
        m_cmdline = cmdline;

        m_execError = null;
        createExecThread(cmdline);

        setStatus(Status.RUNNING);

        executeAndUpdateViews();

        // Readers and view streams are closed before the temp files are removed. Temp files are
        // deleted only when the plugin preference allows it.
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
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) {
                m_tempFileObj.cleanup();
            }
            setStatus(Status.ERROR);
            throw m_execError;
        }

        BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
        MAEFileUtils.populateDataContainers(bdc, m_outputDataTableSpecsArr, exec);

        String[][] outputFileNames = new String[m_numOutports][1];
        populateOutputFiles(outputFileNames);

        logger.info("Preparing output");

        String[] viewText = new String[] { "" };
        boolean[] viewShouldLogOnError = new boolean[m_numOutports];
        boolean[] hasErrorsForLine = new boolean[m_numOutports];
        boolean forEachRow = false;
        // Only Maestro output is grouped.
        boolean groupOutput = m_outputType.equals("Maestro");
        int outSlot = 0;
        // Only a cancel while reading results is reported as "Canceled". Other failures,
        // including OutOfMemoryError, set status ERROR and are rethrown as they are.
        try {   
            NodeUtils.prepareOutput(inData, SCREEN_PORT, m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr,
                    m_redoDataTableSpecArr, forEachRow, outSlot, m_outputColumnsArr,
                    m_outputColumnStructsArr, outputFileNames, null, m_tempDir, m_tempFileObj.getReaders(), 
                    m_tempFileObj.getFiles(), m_thread, 
                    exec, keyToTitle, groupOutput, nodeName, logger, viewShouldLogOnError,
                    viewText, hasErrorsForLine, bdc);
        } catch (OutOfMemoryError omex) {
            logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) {
                m_tempFileObj.cleanup();
            }
            setStatus(Status.ERROR);
            throw omex;
        } catch (CanceledExecutionException ceex) {
            logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) {
                m_tempFileObj.cleanup();
            }
            setStatus(Status.CANCELLED);
            throw (new Exception("Canceled"));
        } catch (Exception ex) {
            logger.error("Exception: Message='" + ex.getMessage() + "'");
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) {
                m_tempFileObj.cleanup();
            }
            setStatus(Status.ERROR);
            throw ex;
        }

        resetFlowVariables(flowVariablePrefix);

        BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, m_redoDataTableSpecArr,
                m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr, exec);

        // clean up temp directory if desired
        m_tempFileObj.cleanupReaders();
        closeAllViewStreams();

        if (DraralinUIPlugin.deleteTempFiles()) {
            m_tempFileObj.cleanup();
        }

        exec.setProgress(1.0, "Finished");

        setStatus(Status.FINISHED);

        // m_exec is cleared only on the normal path. The exception paths above leave it set.
        m_exec = null;

        return outputBT;
    }

    /** Generate the output file lists from the current settings.
     * @param outputFileNames The list of one list of (part one or two of)
     * the output file name for each port and column being generated.
     * @throws Exception if a file is not produced
     */
    protected void populateOutputFiles(final String[][] outputFileNames) throws Exception {
        // Determine the file name extension of the output file, which depends on whether
        // only the hitlist is produced, on GPU mode and on the output type.
        String outExt = "";
        // The expected output name depends on three settings, e.g. hitlist only gives
        // "<jobname>_sim.csv", CPU Maestro gives "<jobname>_align.maegz" and GPU Sdf gives
        // "<jobname>-out.sdfgz". GPU mode is read from the command line of the current run,
        // after flow variable substitution, as the exec thread reads it.
        if (m_hitlistOnly) {
            outExt = HITLIST_OUT_EXT;
        } else {
            outExt = isGPUMode(m_cmdline) ? OUT_EXT_SUFFIX_GPU : OUT_EXT_SUFFIX_CPU;
            outExt += (m_outputType.equals("Maestro")) ? ".maegz" : ".sdfgz";
        }
        
        File outfile = new File(m_tempDir, m_jobname + outExt);
        // A missing output file means the job produced nothing usable. The status becomes ERROR
        // before the exception is thrown.
        if (!outfile.exists()) {
            setStatus(Status.ERROR);
            throw new Exception("Output file '" + outfile.getAbsolutePath() + "' does not exist.");
        }
        int outport = 0;
        int column = 0;
        // There is one output port with one result column, so only slot [0][0] is filled.
        outputFileNames[outport][column] = outfile.getName();
    }

    /** Create an Execution Thread that will run in the background while the progress bar updates.
     * @param cmdline The command line
     */
    protected void createExecThread(final String cmdline) {
        m_execThread = new Thread() {
            @Override
            public void run() {
                Process proc = null;
                try {
                    long startTime = System.currentTimeMillis();

                    logger.info("Running command '" + cmdline + "'");
                    pushCommandFlowVariable(cmdline);
                    // The backend flow variable and the log file name both follow GPU mode. The
                    // GPU log is "<jobname>.log" and the CPU log is "<jobname>_shape.log".
                    String backend = isGPUMode(cmdline) ? "shape_screen_gpu" : "shape_screen";
                    pushBackendFlowVariable(BackendConstants.prefixDollarDraralin(backend));

                    proc = MAEFileUtils.exec(cmdline, null, m_tempDir);
                    m_allProcs.add(proc);

                    File logFile = new File(m_tempDir, m_jobname + (isGPUMode(cmdline) ? ".log" : SHAPE_LOG_EXT));
                    // Inside the anonymous Thread, "this" would be the Thread, so the model is
                    // reached through thisObj.
                    ViewData vData = new ViewData(thisObj, logFile, m_viewDest.NODEVIEW, 0);
                    m_views.add(vData);

                    MAEFileUtils.logAvailableDataFromStream(new BufferedInputStream(proc.getErrorStream()),
                            "STDERR: ", logger, NodeLogger.LEVEL.WARN);

                    // A cancel requested while stderr was being read skips waiting for the job.
                    // execute() then handles the cleanup.
                    if (m_isCanceled) {
                        return;
                    }

                    waitForJob(proc);

                    logger.info("Completed time " + getElapsedTime(startTime));
                } catch (IOException ioe) {
                    logger.error("IOException: Message='" + ioe.getMessage() + "'");
                    m_execError = ioe;
                } catch (InterruptedException ie) {
                    logger.error("InterruptedException: Message='" + ie.getMessage() + "'");
                    if (proc != null) {
                        proc.destroy();
                    }
                    m_execError = ie;
                    Thread.currentThread().interrupt();
                }
            }
        };
    }
    
    // Utility method to see if we are running in GPU mode
    static boolean isGPUMode(String command) {
        // Any occurrence of the substring counts, wherever it appears in the command, so an
        // argument or path that contains it also switches to GPU file names and options.
        return command.contains("shape_screen_gpu");
    }

    /** Internal Method to prepare a complete command String to run the shape_screen with.
     * @param command The command String read from the argument preferences, followed by other arguments.
     * This method sets the following arguments in the command:
     * [0] command
     * -shape queryFilePath
     * -screen screenFilePath
     * -shape_data_treatment remote|copy
     * -JOB (or -JOBNAME in GPU mode) jobname
     * -HOST hostname
     * 
     * @param queryFilePath The query structure(s) file path
     * @param screenFilePath The screen structure(s) file path
     * @param jobname The jobname to use for JOB and all temporary and output files
     * @param hostname The hostname to use when running the Draralin job that this command string
     * executes.
     * @param remote Whether the screen path is on a remote server
     * @return A complete, fully functional command string with all arguments.
     */
    static String prepareCommand(final String command, final String queryFilePath,
    		final String screenFilePath, final String jobname, final String hostname,
    		boolean remote) {
    	ArrayList<String> cmdArray = NodeUtils.splitCommand(command);
    	// Only the first token, the executable, goes through replaceDraralin().
    	cmdArray.set(0, NodeUtils.replaceDraralin(cmdArray.get(0)));
    	NodeUtils.updateCommandOption(cmdArray, "-shape", queryFilePath, " ", false);
        NodeUtils.updateCommandOption(cmdArray, "-screen", screenFilePath, " ", false);        
        
        // Add "-shape_data_treatment <remote|copy>"
        String shapeDataTreatment = remote ? "remote" : "copy";
        NodeUtils.updateCommandOption(cmdArray, "-shape_data_treatment", shapeDataTreatment, " ", false);
        
        // Add "-JOB[NAME?] jobname"
        String jobNameOption = isGPUMode(command) ? "-JOBNAME" : "-JOB";
        NodeUtils.updateCommandOption(cmdArray, jobNameOption, jobname, " ", false);
        
        // Add "-HOST hostname"
        NodeUtils.updateCommandOption(cmdArray, "-HOST", hostname, " ", false);
        
        
        return NodeUtils.joinList(cmdArray);
    }

    /** Create Output Table Specification by traversing through the input table
     *
     * @param inSpecs the specification of the input table
     */
    protected void calculateOutputDTS(final DataTableSpec[] inSpecs) {
        m_outputColumnsArr = new Vector[m_numOutports];
        m_outputColumnStructsArr = new String[m_numOutports];
        m_redoDataTableSpecArr = new boolean[m_numOutports];
        m_dataColumnSpecCreatorsArr = new Vector[m_numOutports];
        m_dataColumnSpecsArr = new DataColumnSpec[m_numOutports][];
        m_outputDataTableSpecsArr = new DataTableSpec[m_numOutports];

        int outport = 0;
        Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();

        // Result column, named after the default of the output type if no name is set
        if (m_outputColumnName.isEmpty()) {
            // An empty name is replaced by the default for the output type and stored in the
            // field. The default is then saved with the settings and kept even if the output type
            // later changes.
            m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
        }
        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
        col.replace_input_col = m_screenColumnIndex;
        columnVect.add(col);

        m_outputColumnsArr[outport] = columnVect;
        m_outputColumnStructsArr[outport] = m_outputColumnStruct;

        // Create output data arrays from input data arrays
        for (int i = 0; i < m_numOutports; i++) {
            m_dataColumnSpecCreatorsArr[i] = new Vector<DataColumnSpecCreator>();
        }
        // Output columns are derived from the screen port spec, not the query spec.
        NodeUtils.createDataTableSpec(inSpecs[SCREEN_PORT], 0, m_outputColumnsArr,
                m_outputColumnStructsArr, m_dataColumnSpecCreatorsArr, m_dataColumnSpecsArr,
                m_redoDataTableSpecArr, m_outputDataTableSpecsArr);
    }

    ///////////////////////////////////////
    // overridden internal KNIME methods //
    ///////////////////////////////////////

    /** If there is an optional port defined, two port objects are passed (optional port turns to be active)
     * If there is no optional port defined, just one port object is passed (optional port turns to be inactive)
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

        m_queryColumnName = validateSpecs(inSpecs[QUERY_PORT], m_queryColumnName, 
                m_allowedQueryInputTypes);
        // findColumnIndex() returns -1 for an unknown name. The index then falls back to the first
        // column.
        m_queryColumnIndex = inSpecs[QUERY_PORT].findColumnIndex(m_queryColumnName);
        if (m_queryColumnIndex < 0) {
            m_queryColumnIndex = 0;
        }
        
        if (m_screenSource.equals(SCREEN_STRUCTURES)) { // screen column
            // The screen port is optional. When it is unconnected, the previous screen column name
            // and index are kept.
            if (inSpecs[SCREEN_PORT] != null) { // The port can be not connected
                m_screenColumnName = validateSpecs(inSpecs[SCREEN_PORT], m_screenColumnName, 
                        m_allowedScreenInputTypes);
                m_screenColumnIndex = inSpecs[SCREEN_PORT].findColumnIndex(m_screenColumnName);
                if (m_screenColumnIndex < 0) {
                    m_screenColumnIndex = 0;
                }
            }
        } else if (m_screenSource.equals(SCREEN_FILE) ||
                m_screenSource.equals(SCREEN_DATABASE) && !m_remoteDatabase ||
                m_screenSource.equals(SCREEN_DATAFILE) && !m_remoteDatabase) { // screen file
            
            // get the text as a URL
            URL screenURL = null;
            try {
                screenURL = MAEFileUtils.textToURL(m_screenFileName);
            } catch (MalformedURLException malUrlex) {
                malUrlex.printStackTrace();
                throw new InvalidSettingsException(malUrlex.getMessage());
            }

            // Make sure the screen file is accessible already at configure stage
            if (!MAEFileUtils.isURLExist(screenURL)) {
                throw new InvalidSettingsException("Cannot access Screen file: '" + screenURL + "'");
            } 
        }

        calculateOutputDTS(inSpecs);
        return m_outputDataTableSpecsArr;
    }

    /** Loads the validated settings into the model.
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

        printPluginVersion(settings);
        
        // Each key is read separately, so a key missing from older workflows keeps the current
        // default and the remaining keys still load.
        try {
            m_queryColumnName = settings.getString("column_name");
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
        try {
            m_hitlistOnly = settings.getBoolean(CFG_OUTPUT_HITLIST);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }

        try {
            m_outputColumnStruct = settings.getString("output_column_struct");
            // m_outputColumnStruct will always be "Output only"
            m_outputColumnStruct = "Output only";
        } catch (InvalidSettingsException isex) {
            isex.printStackTrace();
        }
        // These three keys share one try block. If a later key is missing, the earlier ones are
        // already updated and the rest keep their current values.
        try {
            m_outputType = settings.getString("output_type");
            m_useOutputColumnName = settings.getBoolean("use_output_column_name");
            m_outputColumnName = settings.getString("output_column_name");
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        try {
            m_commandArgs = settings.getString(CFG_COMMAND_ARGS);
            // Prefix the backend path unless the command already starts with "${DRARALIN}
            if (!m_commandArgs.isEmpty() &&
                    !m_commandArgs.startsWith("\"${DRARALIN}")) {
                m_commandArgs = String.format("\"${DRARALIN}/%s\" %s -HOST localhost:1", 
                        "shape_screen", m_commandArgs);
            }
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        // Any exception from the host check is logged as a warning, and the previous host value is
        // kept.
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

    /** Saves current parameters to settings object. */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addString("column_name", m_queryColumnName);
        settings.addString(CFG_SCREEN_COLUMN_NAME, m_screenColumnName);
        settings.addString(CFG_SCREEN_SOURCE, m_screenSource);
        settings.addString(CFG_SCREEN_FILE_NAME, m_screenFileName);
        settings.addBoolean(CFG_REMOTE_DATABASE, m_remoteDatabase);
        settings.addBoolean(CFG_OUTPUT_HITLIST, m_hitlistOnly);
        settings.addString("output_column_struct", m_outputColumnStruct);
        settings.addString("output_type", m_outputType);
        settings.addBoolean("use_output_column_name", m_useOutputColumnName);
        settings.addString("output_column_name", m_outputColumnName);
        settings.addString(CFG_COMMAND_ARGS, m_commandArgs);
        settings.addString("hostname", m_hostname);
        settings.addInt(CFG_NUM_PROCS, m_numProcs);
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }

    /** Validate the settings before they are used by the Model.
     * In this Implementation we do nothing.
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Nothing is rejected here. loadValidatedSettingsFrom() tolerates missing keys on its own.
        logger.debug("Nothing to validate for this node, as we have defaults for all settings");
    }
}
