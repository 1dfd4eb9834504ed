package com.draralin.knime.node.autoqsarbuild;

import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodTempFile;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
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
 * Node that runs the autoqsar backend on one Maestro or Sdf column and outputs a QSARModel column.
 * The backend runs in its own thread while a second thread updates the views.
 */
public class AutoQSARBuildNodeModel extends SchroNodeModel {

    AutoQSARBuildNodeModel thisObj = null;

    // Node Name
    static String nodeName = "AutoQSARBuild";

    // the allowed input types for this node
    static String m_allowedInputTypes[] = { "Maestro", "Sdf" };

    // the allowed output types for this node
    static String m_allowedOutputTypes[] = { "QSARModel" };

    // Number of inputs and outputs for this Node
    static final int m_numInports = 1;
    static final int m_numOutports = 1;

    String m_columnName = "";
    int m_columnIndex = 0;
    String m_outputColumnStruct = "Output only";
    String m_outputType = "QSARModel";
    boolean m_useOutputColumnName = false;
    String m_outputColumnName = "";
    static final String flowVariablePrefix = "AutoQSARBuild";

    static final String CFG_CUSTOM_DESCRIPTORS = "custom_descriptors";
    String m_customDescriptors = "";

    static final String CFG_COMMAND_ARGS = "command_args";
    String m_commandArgs = "";

    static final String CFG_INP_DATA = "inp_data";
    String m_inpData = "";

    static final String CFG_NJOBS = "njobs";
    public String m_njobs = "1";

    static final String CFG_MODEL_NAME = "model_name";
    public String m_modelName = "";

    // Backend references
    static final String BACKEND =
            MAEFileUtils.DRARALIN_UTILITIES + "autoqsar";
    static final String OUT_EXT =
            TypeObject.get(NodeUtils.TypeEnum.QSARMODEL).getExt();
    static final String CUST_DESC_FILE_SUFFIX = "_custom_descriptors.txt";
    static final String INP_FILE_SUFFIX = ".inp";

    // Executive Thread for this Node
    Thread m_thread[] = new Thread[1];

    /**
     * Create a single input/output Node
     */
    protected AutoQSARBuildNodeModel(int numViews) {
        super(m_numInports, m_numOutports, numViews);
        m_thread[0] = null;
        // Captured so the anonymous threads in execute() can pass the node model to ViewData.
        thisObj = this;
    }

    /**
     * This implementation of execute runs AutoQSAR in the following steps:
     * <ol>
     *   <li>Prepare the input for analysis, writing only the input column
     *       from the input table to a single file
     *   <li>Prepare the backend command line
     *   <li>Launch backend in a separate thread, and track some statuses.
     *       The thread is monitored for cancellations, and updated statuses
     *   <li>Create the output table, CellInfo Column Objects and Data Table Specs
     *   <li>Save CellInfo data to a file
     *   <li>Create output rows with {@link NodeUtils#prepareOutput}
     *   <li>Populate output data table
     *   <li>Clean up
     * </ol>
     */
    @Override
    protected BufferedDataTable[] execute(BufferedDataTable[] inData,
            ExecutionContext exec) throws Exception {
        // Check configuration settings
        if (m_commandArgs.isEmpty()) {
            // An empty command means the settings panel has never been applied, so there is
            // nothing to run.
            String message = "Command is empty. " +
                    "Node must be configured at least once, through the AutoQSAR python panel, by clicking Settings button.";
            throw new Exception(message);
        }

        // Check for licenses
        checkLicense();
        checkDraralin();

        // Clear all previous views
        clearAllViews();

        // Configure this Node for execution
        m_exec = exec;

        // Push flow variable for backend
        pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("autoqsar"));

        // Get jobname
        String jobname = m_modelName.isEmpty()
                ? getJobName(nodeName + "_")
                : m_modelName.replaceAll(" ", "_");

        // Create the temporary working directory
        try {
            m_tempFileObj = new SchrodTempFile(jobname, logger);
            m_tempDir = m_tempFileObj.getTempDir();
        } catch (FileNotFoundException ex) {
            logger.error(ex.getMessage());
            ex.printStackTrace();
            throw ex;
        }

        // Prepare the input file for the backend process
        File inputFile =
                NodeUtils.prepareFileFromColumn(inData[0], jobname, m_columnName,
                        m_allowedInputTypes, m_tempDir, logger);

        // Builds run cmd
        String[] cmdline = new String[1];

        // Set NJOBS
        String njobs = m_njobs;
        // A blank job count falls back to the count encoded in the host string. The result is sent
        // as "host:njobs", e.g. "localhost:4".
        if (njobs.trim().isEmpty()) {
            njobs =
                    String.valueOf(MyHostChooserPanel
                            .getNumberOfJobsFromHostString(m_hostname));
        }
        String hostStr =
                JobHostManager.prepareHostString(m_hostname, false) + ":"
                        + njobs;

        // Prepare the command and replace flow variables in it
        cmdline[0] =
                prepareCommand(m_commandArgs, inputFile, m_tempDir, jobname,
                        hostStr, m_customDescriptors);

        Map<String, FlowVariable> flowVariableMap =
                getAvailableFlowVariables(NodeUtils.ALL_FLOWVAR_TYPES);
        boolean[] optionsFromCol = new boolean[1];
        // Flow-variable substitution runs after prepareCommand. The paths, job name and host
        // string inserted there also pass through it. The command is trimmed first.
        cmdline[0] =
                NodeUtils.parseCmdForFlowVariables(flowVariableMap, null, null,
                        -1, m_tempDir, "", optionsFromCol, cmdline[0].trim(),
                        flowVariablePrefix, logger, nodeName, true, " ");

        // Launch a new thread to run the backend
        final Process[] prc = new Process[1];
        final IOException[] execError = new IOException[1];
        final Thread execThread = new Thread() {
            public void run() {
                try {
                    prc[0] = null;
                    SchroNodeModel.ViewData vData = null;
                    File logFile = null;
                    long startTime = System.currentTimeMillis();
                    logger.info("Running command '" + cmdline[0] + "'");
                    // Push Flow variable
                    pushCommandFlowVariable(cmdline[0]);

                    // Start the backend process
                    prc[0] = MAEFileUtils.exec(cmdline[0], null, m_tempDir);

                    // Add the log file to the views
                    logFile =
                            new File(m_tempDir, jobname + ".log");
                    // thisObj is used because inside this anonymous Thread, "this" refers to the
                    // thread and not to the node model.
                    vData = new ViewData(thisObj, logFile, m_viewDest.NODEVIEW, 0);
                    m_views.add(vData);

                    // Log the std_err stream to logger
                    MAEFileUtils.logAvailableDataFromStream(new BufferedInputStream(
                            prc[0].getErrorStream()), "STDERR: ", logger,
                            NodeLogger.LEVEL.WARN);

                    // Monitor the Process for completion
                    m_allProcs.add(prc[0]);
                    // The process is added to m_allProcs before this check. If the node was
                    // canceled while the process was starting, the thread returns without waiting
                    // for it.
                    if (m_isCanceled)
                        return;
                    waitForJob(prc[0]);

                    logger.info("Completed time " +
                            getElapsedTime(startTime));
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    execError[0] = ioe;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        };
        // The status is set to RUNNING before the backend thread starts, so early views already
        // see a running node.
        setStatus(SchroNodeModel.Status.RUNNING);
        execThread.start();

        // Spawn a monitoring thread for this job.
        m_stopThread[0] = false;
        m_thread[0] = new Thread() {
            public void run() {
                waitForExecThreadAndUpdateViews(execThread, m_tempDir);
            }
        };
        m_thread[0].start();

        // Wait for the threads to finish, or exit if canceled
        try {
            // The backend thread is joined first. The monitor thread ends once
            // waitForExecThreadAndUpdateViews sees that thread finish. Exceptions from this join
            // are ignored.
            execThread.join();
        } catch (Throwable te) {
        }

        if (m_thread[0] != null)
            m_thread[0].join();

        // Clear the monitoring thread reference
        m_thread[0] = null;

        // Allow last checkAndUpdateViews before checking m_isCanceled
        checkAndUpdateViews();

        // Check if the job has been canceled
        if (m_isCanceled) {
            // Open readers and view streams are closed before the temp directory is removed.
            // Removal happens only when the plugin preference allows deleting temp files.
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles())
                m_tempFileObj.cleanup();
            beforeCanceledException();
            throw new Exception("Canceled");
        }

        if (execError[0] != null) {
            releaseTempResources();
            setStatus(SchroNodeModel.Status.ERROR);
            throw execError[0];
        }

        // Get the Output file
        File outputFile = new File(m_tempDir, jobname + OUT_EXT);
        // The backend can exit without producing a model. The status is set to ERROR before the
        // exception so the views show the failure.
        if (!outputFile.exists()) {
            releaseTempResources();
            setStatus(SchroNodeModel.Status.ERROR);
            String errMsg =
                    "Output file '" + outputFile.getAbsolutePath()
                            + "' does not exist.";
            throw new Exception(errMsg);
        }

        // Create a Vector of Columns. Add to outputColumns Vector<Column>
        Vector<NodeUtils.Column> outputColumns[] = new Vector[1];
        Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();

        // Create a Column
        if (m_outputColumnName.isEmpty()) {
            m_outputColumnName =
                    TypeObject.get(m_outputType).getDefaultColumnName();
        }
        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
        // This must match the replace-input index set in configure(), so that the execute-time
        // spec agrees with the configured one.
        col.setReplaceInputColumn(m_columnIndex);
        columnVect.add(col);

        // Add column vect to outputColumns
        outputColumns[0] = columnVect;

        // Create a new array of CellInfo Objects
        String outputFileNames[][] = new String[1][1];

        // Create and write CellInfo for the output Model file
        NodeUtils.CellInfo cellInfo = new NodeUtils.CellInfo(outputFile.getAbsolutePath(), true);
        // The cell data file is "<jobname>.txt" in the temp directory. Only its name goes into
        // outputFileNames, and m_tempDir is passed to prepareOutput alongside it.
        File cellDataFile = new File(m_tempDir,	jobname + ".txt");
        try {
            cellInfo.write(cellDataFile);
        } catch (IOException e) {
            e.printStackTrace();
            releaseTempResources();
            setStatus(SchroNodeModel.Status.ERROR);
            throw e;
        }
        // Add the cellInfoFile name to the list
        outputFileNames[0][0] = cellDataFile.getName();
        String outColStruct[] = { m_outputColumnStruct };

        // Create the data table spec with the given column name
        boolean[] redoDataTableSpec = new boolean[1];
        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators =
                new Vector[1];
        // Single output port, so each per-port array has one slot.
        for (int i = 0; i < 1; i++)
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        NodeUtils.createDataTableSpec(inData, 1, outputColumns, outColStruct,
                dataColumnSpecCreators, redoDataTableSpec);

        // Create arrays of bufferedDataContainers and columnSpecs
        BufferedDataContainer bdc[] = new BufferedDataContainer[1];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

        // Use these dataColumnSpecCreators to create the BufferedDataContainers
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
                dataColumnSpecCreators, exec);

        // Populate the output table
        logger.info("Preparing output");
        String viewText[] = { "" };
        boolean[] viewShouldLogOnError = new boolean[1];
        boolean[] hasErrorsForLine = new boolean[1];
        boolean forEachRow = false;
        boolean groupOutput = false;
        int outSlot = 0;

        // A cancellation while building output rows is reported as Canceled; any other failure,
        // OutOfMemoryError included, sets Error and is rethrown.
        try {
            NodeUtils.prepareOutput(inData, 0, allColumnSpecs,
                    dataColumnSpecCreators, redoDataTableSpec, forEachRow,
                    outSlot, outputColumns, outColStruct, outputFileNames,
                    null, m_tempDir, m_tempFileObj.getReaders(),
                    m_tempFileObj.getFiles(), m_thread, exec, null,
                    groupOutput, nodeName, logger, viewShouldLogOnError,
                    viewText, hasErrorsForLine, bdc);
        } catch (OutOfMemoryError omex) {
            logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
            releaseTempResources();
            setStatus(SchroNodeModel.Status.ERROR);
            throw omex;
        } catch (CanceledExecutionException ceex) {
            logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
            releaseTempResources();
            m_isRunning            = false;
            m_status               = "Canceled";
            m_isCanceled           = true;
            notifyViews(this);
            beforeCanceledException();
            throw new Exception("Canceled");
        } catch (Exception ex) {
            logger.error("Exception: Message='" + ex.getMessage() + "'");
            releaseTempResources();
            setStatus(SchroNodeModel.Status.ERROR);
            throw ex;
        }

        // Reset flow variables
        resetFlowVariables(flowVariablePrefix);

        // Populate the output data table with data in bufferedDataContainers
        MAEFileUtils.populateOutputDataTables(outputBT, bdc,
                redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators,
                exec);

        // Same order as the cancel path: readers and view streams are closed first, then the temp
        // files are optionally removed.
        m_tempFileObj.cleanupReaders();
        closeAllViewStreams();
        if (DraralinUIPlugin.deleteTempFiles())
            m_tempFileObj.cleanup();
        exec.setProgress(1, "Finished");
        setStatus(SchroNodeModel.Status.FINISHED);
        // The execution context is cleared only on success. The cancel and error paths leave it
        // set.
        m_exec = null;
        return outputBT;
    }

    private void releaseTempResources() {
        m_tempFileObj.cleanupReaders();
        closeAllViewStreams();
        if (DraralinUIPlugin.deleteTempFiles())
            m_tempFileObj.cleanup();
    }

    /**
     * Builds the backend command line from the saved panel command. It sets the output name, input
     * file, custom descriptors, job name and host.
     */
    protected String prepareCommand(String commandStr, File inputLigFile,
            File tempDir, String jobname, String hostname, String customDesc)
            throws InvalidSettingsException {
        SCommand command = new SCommand(commandStr);

        // Handle conversions from qsar_runner.py to autoqsar
        if (commandStr.contains("qsar_runner.py")) {
            logger.debug("Command uses qsar_runner.py. Converting to use autoqsar");
            command.set(0, BACKEND);
            command.remove(1);
        }
        // Convert to backend-friendly Draralin path
        command.set(0, NodeUtils.replaceDraralin(command.get(0)));

        // Update flags
        File outputModelFile = new File(tempDir, jobname + OUT_EXT);
        // Position 1 of the command is the output model name. Only the bare name is given, e.g.
        // "My_Model" plus OUT_EXT. The backend is started with m_tempDir as its directory
        // argument, and execute() later looks for exactly this name in m_tempDir. This line relies
        // on the qsar_runner.py conversion above having already removed the script token, so that
        // index 1 is the output argument.
        command.set(1, outputModelFile.getName());
        command.updateOption("-i", inputLigFile.getAbsolutePath());

        // Process custom descriptors file
        if (command.hasOption("-x")) {
            // A command with -x needs the descriptors saved from the panel. They are stored as a
            // Base64 string, written here to "<jobname>_custom_descriptors.txt" in the temp
            // directory, and -x is pointed at that file. An empty string stops configuration
            // instead of running without descriptors.
            if (customDesc.isEmpty())
                throw new InvalidSettingsException("Saved custom descriptors is missing in settings. " +
                        "Reconfigure the python panel once again.");
            File customDescFile = new File(tempDir, jobname + CUST_DESC_FILE_SUFFIX);
            MAEFileUtils.writeBase64StringToFile(customDescFile, customDesc);
            command.updateOption("-x", customDescFile.getAbsolutePath());
        }

        // job name
        String jobOption = "-JOB";
        // An existing -JOBNAME flag is kept and updated. Otherwise -JOB is used.
        if (command.hasOption("-JOBNAME")) {
            jobOption = "-JOBNAME";
        }
        command.updateOption(jobOption, jobname);

        // Host option
        command.updateOption("-HOST", hostname);

        return command.join();
    }

    /**
     * This implementation of configure checks if the input
     * is of the expected Draralin format and prepares the dataColumnSpecCreators.
     * The {@link NodeUtils.Column} object's <em>replace_input_col</em> must be set here.
     */
    @Override
    protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        // Checks
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

        // Column Name
        m_columnName = validateSpecs(inSpecs[0], m_columnName,
                m_allowedInputTypes);
        // findColumnIndex returns -1 for an unknown column. In that case the first column is used
        // as the replace target.
        m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
        if (m_columnIndex < 0)
            m_columnIndex = 0;

        // Create a Vector of Columns. Add to outputColumns Vector<Column>
        Vector<NodeUtils.Column> outputColumns[] = new Vector[1];
        Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();

        // Create a Column
        if (m_outputColumnName.isEmpty()) {
            m_outputColumnName =
                    TypeObject.get(m_outputType).getDefaultColumnName();
        }
        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
        col.replace_input_col = m_columnIndex;
        columnVect.add(col);

        // Add column vect to outputColumns
        int outport = 0;
        outputColumns[outport] = columnVect;
        String outColStruct[] = { m_outputColumnStruct };

        // Create the data table spec with the given column name
        boolean[] redoDataTableSpec = new boolean[1];
        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators =
                new Vector[1];
        for (int i = 0; i < 1; i++)
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();

        NodeUtils.createDataTableSpec(inSpecs[outport], outport,
                outputColumns, outColStruct, dataColumnSpecCreators,
                redoDataTableSpec);

        // Create the new DataTableSpec with the new Column
        DataTableSpec[] dts = new DataTableSpec[1];

        // Create a DataColumnSpec array
        DataColumnSpec[] allDataColumnSpecsForTable =
                new DataColumnSpec[dataColumnSpecCreators[outport].size()];
        // keep track of the number of dcsc objects in the vector
        int j = 0;
        // The array is sized from the vector, and j walks it in vector order, so column order
        // follows the creators.
        Enumeration<?> dcscElements = dataColumnSpecCreators[outport].elements();
        DataColumnSpecCreator dcsc = null;

        // loop through and construct the allDataColumnSpecsForTable
        while (dcscElements.hasMoreElements()) {
            dcsc = (DataColumnSpecCreator) dcscElements.nextElement();
            // create the spec and add to the array
            allDataColumnSpecsForTable[j] = dcsc.createSpec();
            j++;
        }
        // The spec built here must list the same columns that execute() produces for the port.
        dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);

        return dts;
    }

    /**
     * Save the parameters to the settings.
     */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) {
        // The keys must match those read in loadValidatedSettingsFrom.
        settings.addString("column_name", m_columnName);
        settings.addString("output_column_struct", m_outputColumnStruct);
        settings.addString("output_type", m_outputType);
        settings.addBoolean("use_output_column_name", m_useOutputColumnName);
        settings.addString("output_column_name", m_outputColumnName);
        settings.addString(CFG_CUSTOM_DESCRIPTORS, m_customDescriptors);
        settings.addString(CFG_COMMAND_ARGS, m_commandArgs);
        settings.addString(CFG_INP_DATA, m_inpData);
        settings.addString("hostname", m_hostname);
        settings.addString(CFG_NJOBS, m_njobs);
        settings.addString(CFG_MODEL_NAME, m_modelName);
        // The plugin version is stored with the settings and reported by printPluginVersion on
        // load.
        settings.addString("draralin_plugin_version",
                DraralinUIPlugin.draralinPluginVersion);
    }

    /**
     * Load the values from the settings.
     */
    @Override
    protected void loadValidatedSettingsFrom(NodeSettingsRO settings)
            throws InvalidSettingsException {
        printPluginVersion(settings);

        // Each remaining key is read in its own try block. A setting missing from older workflows
        // keeps its default and does not block the others.
        try {
            m_columnName = settings.getString("column_name");
        } catch (InvalidSettingsException isex) {
        }

        // These four output-column keys are read together. The first missing key leaves it and the
        // keys after it at their previous values.
        try {
            m_outputColumnStruct = settings.getString("output_column_struct");
            m_outputType = settings.getString("output_type");
            m_useOutputColumnName = settings.getBoolean("use_output_column_name");
            m_outputColumnName = settings.getString("output_column_name");

        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }

        try {
            m_customDescriptors = settings.getString(CFG_CUSTOM_DESCRIPTORS);
        } catch (InvalidSettingsException isex) {
        }
        try {
            m_commandArgs = settings.getString(CFG_COMMAND_ARGS);
        } catch (InvalidSettingsException isex) {
        }
        try {
            m_inpData = settings.getString(CFG_INP_DATA);
        } catch (InvalidSettingsException isex) {
        }
        try {
            m_hostname = settings.getString("hostname");
            // An unreadable or rejected host string leaves m_hostname unchanged.
            m_hostname =
                    MAEFileUtils.checkFromHostString(m_hostname, logger,
                            false);
        } catch (Exception iex) {
        }
        try {
            m_njobs = settings.getString(CFG_NJOBS);
        } catch (Exception iex) {
        }
        try {
            m_modelName = settings.getString(CFG_MODEL_NAME);
        } catch (Exception iex) {
        }
    }
}
