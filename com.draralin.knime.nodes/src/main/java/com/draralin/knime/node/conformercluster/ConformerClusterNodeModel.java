/*
 * Runs a conformer clustering backend on one structure column of the single input table and
 * returns one output row per cluster. execute writes the chosen column to a temporary file and
 * builds the command line with prepareCommand. It starts the backend in a worker thread that reads
 * the job ID, waits for that job, and passes any exception back. A second thread updates the views
 * meanwhile. The cluster files it expects are then read into the table. configure predicts the
 * same output spec from the same column rules. The settings methods persist the fields under fixed
 * keys, and a fresh temp directory, m_tempFileObj and m_exec are set at the start of every execute
 * and shared with its threads.
 */
package com.draralin.knime.node.conformercluster;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodTempFile;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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

public class ConformerClusterNodeModel extends SchroNodeModel
{

    /**
     * Set to this instance in the constructor.
     */
    ConformerClusterNodeModel thisObj = null;
    static String nodeName = "ConformerCluster";

    private static final int m_numInports = 1;
    private static final int m_numOutports = 1;

    static String[] m_allowedInputTypes = new String[] { "Maestro" };
    static String[] m_allowedOutputTypes = new String[] { "Maestro" };

    String m_columnName = ""; // EMPTY WILL automatically select the first
                              // column with allowed type
    int m_columnIndex = 0;

    String m_outputColumnStruct = "Output only";
    String m_outputType = "Maestro";

    boolean m_useOutputColumnName = false;
    /**
     * When empty, configure and execute fill it with the default column name of m_outputType, so
     * after the first run it holds that default rather than staying empty.
     */
    String m_outputColumnName = "";

    static final String CFG_ATOMLIST = "atomlist";
    /**
     * Base64 text held in the settings; when non-empty, execute writes it with
     * writeBase64StringToFile to "<jobname>_atomlist.csv" in the temp directory before the backend
     * starts.
     */
    String m_atomlist = "";
    static final String ATOMLIST_FILE_SUFFIX = "_atomlist.csv";

    static final String CFG_RMSD_MATRIX = "rmsd_matrix";
    /**
     * Persisted by saveSettingsTo only while m_saveRMSDMatrix is true; otherwise an empty string
     * is stored under the same key.
     */
    String m_rmsdMatrix = "";
    static final String CFG_SAVE_RMSD_MATRIX = "save_rmsd_matrix";
    boolean m_saveRMSDMatrix = true;

    static final String CFG_COMMAND_ARGS = "command_args";
    /**
     * Raw user command text handed to prepareCommand, which accepts it empty, as a full command,
     * or as extra arguments.
     */
    String m_commandArgs = "";

    /**
     * Token 0 of every built command; prepareCommand passes that token through
     * NodeUtils.replaceDraralin before running it.
     */
    public static final String BACKEND = new StringBuilder(MAEFileUtils
            .doubleQuoteString(MAEFileUtils.DRARALIN_RUN)).append(
            " conformer_cluster.py").toString();

    public static final String DEFAULT_MAE_FILE = "defaultjob.mae";

    /**
     * The third token, DEFAULT_MAE_FILE, is only a slot: prepareCommand overwrites it with the
     * absolute path of the prepared input file.
     */
    public static final String DEFAULT_COMMAND = String.format(
            "%s %s -j defaultjob -n 2 -l Average", BACKEND, DEFAULT_MAE_FILE);

    /**
     * Used both to find flow variable references in the command line and to reset the variables
     * this node pushes after a run.
     */
    static final String FLOWVAR_PREFIX = "ConformerCluster";

    static final String JOB_OPTION = "-j";

    /**
     * Filled with the job name and a 1-based cluster number, e.g. job "J" and cluster 3 give
     * "J_ligand1_cluster3.maegz".
     */
    static final String CLUSTER_FILE_FORMATTER = "%s_ligand1_cluster%d.maegz";

    /**
     * Both are replaced on every execute; files registered with m_tempFileObj are what its cleanup
     * calls remove.
     */
    SchrodTempFile m_tempFileObj = null;
    File m_tempDir = null;

    /**
     * One slot per output port holding the view-update thread; execute nulls it after joining, and
     * prepareOutput receives the array.
     */
    Thread[] m_thread = new Thread[m_numOutports];
    {
        m_thread[0] = null;
    }

    /**
     * Builds a node with one input and one output port and binds the logger to this class.
     */
    protected ConformerClusterNodeModel(int numViews)
    {
        super(m_numInports, m_numOutports, numViews);
        thisObj = this;
        logger = NodeLogger.getLogger(ConformerClusterNodeModel.class);
    }

    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception
    {
        checkLicense();
        checkDraralin();
        clearAllViews();

        // Stored in the field so the worker thread can report progress through it; cleared again
        // only on the successful path at the end.
        m_exec = exec;

        int inport = 0;
        int outport = 0;

        // Read in all data from inData[0] and store as temporary file

        final String jobname = getJobName(nodeName + "_");
        m_tempFileObj = new SchrodTempFile(jobname, logger);
        m_tempDir = m_tempFileObj.getTempDir();

        // Flow variables are read before any file is written so the command line can be expanded
        // against them below.
        Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables();

        // Prepare the files
        File inputFile = NodeUtils.prepareFileFromColumn(inData[inport],
                jobname, m_columnName, m_allowedInputTypes, m_tempDir, logger);

        String cmdline;

        // Write the atomlist file if it is provided
        File atomListFile = new File(m_tempDir, jobname + ATOMLIST_FILE_SUFFIX);
        // The atomlist file name is always computed, but the file is only written when an atomlist
        // was configured.
        if (!m_atomlist.isEmpty())
        {
            MAEFileUtils.writeBase64StringToFile(atomListFile, m_atomlist);
        }

        // prepareCommand always ensures a -n option, so parseInt has a value; with the default
        // command "-n 2" this gives two output rows, while a non-numeric value throws
        // NumberFormatException here.
        cmdline = prepareCommand(m_commandArgs, inputFile, jobname, m_hostname);
        final int numClusters = Integer.parseInt(NodeUtils.getCommandOption(
                cmdline, "-n", " "));

        // make sure that flowVariables in the cmdline are handled correctly
        boolean[] options_from_col = new boolean[1];
        cmdline = NodeUtils.parseCmdForFlowVariables(flowVariableMap, null,
                null, -1, m_tempDir, "", options_from_col, cmdline.trim(),
                FLOWVAR_PREFIX, logger, nodeName, true, " ");

        final String cmdlineF = cmdline;
        // One-element array so the anonymous worker thread can hand back an exception; execute
        // rethrows it after both threads are joined.
        final Exception[] execError = new Exception[1];

        // Launches the backend, reads its job ID from stdout, then runs a separate wait command
        // for that ID so the thread ends only when the job does.
        final Thread execThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    Process proc = null;
                    long startTime1 = System.currentTimeMillis();
                    logger.info("Running command '" + cmdlineF + "'");

                    proc = MAEFileUtils.exec(cmdlineF, null, m_tempDir);

                    // Each process is recorded in m_allProcs before the cancel check, so a
                    // canceled run still has its process tracked.
                    m_allProcs.add(proc);
                    if (m_isCanceled)
                    {
                        return;
                    }

                    try
                    {
                        // This is cleared first so a failed lookup cannot leave the id of an
                        // earlier run. A lookup exception is kept for execute to rethrow, since
                        // the job cannot be waited for.
                        currentJobId = null;
                        currentJobId = MAEFileUtils.logAndGetJobIDFromStdOutFromProc(
                                logger, proc, m_exec);
                    }
                    catch (Exception ex)
                    {
                        execError[0] = ex;
                    }

                    // Without a non-empty job ID there is nothing to wait on, so the thread just
                    // logs the elapsed time and ends.
                    if (currentJobId != null && currentJobId.length() > 0)
                    {
                        String waitForCmdLine_0 = MAEFileUtils.getWaitForJobIDCmdLine(
                                logger, currentJobId);

                        logger.info("cmdLine=" + waitForCmdLine_0);
                        proc = MAEFileUtils
                                .exec(waitForCmdLine_0, null, m_tempDir);

                        m_allProcs.add(proc);
                        // Blocks this worker thread, not execute, until the wait process exits.
                        MAEFileUtils.logAndWaitForProc(logger, proc, m_exec);
                    }

                    logger.info("Completed time "
                            + getElapsedTime(startTime1));

                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    execError[0] = ioe;
                }
                catch (InterruptedException ie)
                {
                    ie.printStackTrace();
                    execError[0] = ie;
                }
            }
        };

        setStatus(Status.RUNNING);
        execThread.start();

        // The stop flag is reset before the view thread starts so a flag left by an earlier run
        // does not end it at once.
        m_stopThread[0] = false;
        m_thread[0] = new Thread()
        {
            @Override
            public void run()
            {
                waitForExecThreadAndUpdateViews(execThread, m_tempDir);
            }
        };
        m_thread[0].start();

        try
        {
            // Interruptions and other throwables while joining are swallowed, so execute always
            // goes on to join the view thread.
            execThread.join();
        }
        catch (Throwable t)
        {
        }
        // After the view thread ends, the slot is cleared and one last view update picks up output
        // written after its final pass.
        if (m_thread[0] != null)
        {
            m_thread[0].join();
        }
        m_thread[0] = null;
        checkAndUpdateViews();

        // Cancellation is checked before the worker error so a canceled run cleans up and reports
        // "Canceled" rather than an error.
        if (m_isCanceled)
        {
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();

            if (DraralinUIPlugin.deleteTempFiles())
            {
                m_tempFileObj.cleanup();
            }
            beforeCanceledException();
            throw new Exception("Canceled");
        }

        // Only exceptions the worker caught and stored reach here; they are rethrown unchanged
        // after the status is set.
        if (execError[0] != null)
        {
            setStatus(Status.ERROR);
            throw execError[0];
        }

        Vector<NodeUtils.Column>[] outputColumns = new Vector[m_numOutports];

        Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
        if (m_outputColumnName.isEmpty())
        {
            m_outputColumnName = TypeObject.get(m_outputType)
                    .getDefaultColumnName();
        }
        // Same single output column as configure builds, replacing the input column at
        // m_columnIndex.
        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName,
                m_outputType);
        col.setReplaceInputColumn(m_columnIndex);
        columnVect.add(col);
        outputColumns[outport] = columnVect;

        // Prepare the filenames in outputFileNamesARR
        final boolean forEachRow = true;
        // One output row per cluster, each row holding exactly one file; with -n 3 the rows read
        // "<jobname>_ligand1_cluster1.maegz" to "_cluster3.maegz".
        final int rowCount = numClusters;
        final int fileCount = 1;
        String outputFileNamesARR[][][] = new String[m_numOutports][][];
        for (int outSlot = 0; outSlot < m_numOutports; outSlot++)
        {
            outputFileNamesARR[outSlot] = new String[rowCount][];
            for (int row = 0; row < rowCount; row++)
            {
                int rowNum = row + 1;
                outputFileNamesARR[outSlot][row] = new String[fileCount];

                String clusterFilename = String.format(CLUSTER_FILE_FORMATTER,
                        jobname, rowNum);
                File outFile = new File(m_tempDir, clusterFilename);
                // Registering the file makes it part of m_tempFileObj's file list, which
                // prepareOutput receives, and removes it on cleanup.
                m_tempFileObj.addFile(outFile);
                // Only the bare name is kept; prepareOutput is given m_tempDir to locate it.
                outputFileNamesARR[outSlot][row][0] = outFile.getName();
            }
        }

        String[] outColStruct = new String[] { m_outputColumnStruct };

        boolean[] redoDataTableSpec = new boolean[m_numOutports];
        BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];

        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[m_numOutports];

        for (int i = 0; i < m_numOutports; i++)
        {
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }

        // Unlike configure, this variant is given the full input tables and records in
        // redoDataTableSpec whether the spec must be rebuilt later.
        NodeUtils.createDataTableSpec(inData, m_numOutports, outputColumns,
                outColStruct, dataColumnSpecCreators, redoDataTableSpec);

        BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];

        // Creates the buffered containers and column spec arrays that prepareOutput fills row by
        // row.
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
                dataColumnSpecCreators, exec);

        logger.info("Preparing output");

        final boolean groupOutput = true;

        String[] viewText = new String[] { "" };
        boolean[] viewShouldLogOnError = new boolean[m_numOutports];
        boolean[] hasErrorsForLine = new boolean[1];

        try
        {
            for (int outSlot = 0; outSlot < m_numOutports; outSlot++)
            {
                // Runs with forEachRow true, so each entry of outputFileNamesARR becomes its own
                // output row.
                NodeUtils.prepareOutput(inData, allColumnSpecs,
                        dataColumnSpecCreators, redoDataTableSpec, forEachRow,
                        outSlot, outputColumns, outColStruct, null,
                        outputFileNamesARR, m_tempDir,
                        m_tempFileObj.getReaders(), m_tempFileObj.getFiles(),
                        m_thread, exec, null, true, logger,
                        viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
            }
        }

        catch (OutOfMemoryError omex)
        {
            // Each failure path closes readers and view streams, deletes temp files if the
            // workbench preference allows, sets the status and rethrows.
            logger.error("OutOfMemoryError: Message='" + omex.getMessage()
                    + "'");
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles())
            {
                m_tempFileObj.cleanup();
            }
            setStatus(Status.ERROR);
            beforeCanceledException();
            throw omex;
        }
        catch (CanceledExecutionException ceex)
        {
            logger.error("CanceledExecutionException: Message='"
                    + ceex.getMessage() + "'");
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles())
            {
                m_tempFileObj.cleanup();
            }
            setStatus(Status.CANCELLED);
            beforeCanceledException();
            // A canceled execution is turned into a plain Exception with the same "Canceled"
            // message as the earlier cancel path.
            throw new Exception("Canceled");
        }
        catch (Exception ex)
        {
            logger.error("Exception: Message='" + ex.getMessage() + "'");
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles())
            {
                m_tempFileObj.cleanup();
            }
            setStatus(Status.ERROR);
            beforeCanceledException();
            throw ex;
        }

        // Old variables with this node's prefix are cleared before "backend" is pushed, so
        // downstream nodes see only this run's values.
        resetFlowVariables(FLOWVAR_PREFIX);
        pushFlowVariableString("backend", BACKEND);

        // Turns the filled containers into the returned tables, rebuilding specs where
        // redoDataTableSpec asks for it.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec,
                allColumnSpecs, dataColumnSpecCreators, exec);

        m_tempFileObj.cleanupReaders();
        closeAllViewStreams();

        // Temp files, including the cluster outputs already read into the table, are kept when the
        // preference disables deletion.
        if (DraralinUIPlugin.deleteTempFiles())
        {
            m_tempFileObj.cleanup();
        }

        exec.setProgress(1, "Finished");

        setStatus(Status.FINISHED);
        m_exec = null;
        return outputBT;
    }

    /**
     * Passes an empty host name, so no -HOST option is added or changed.
     */
    protected static String prepareCommand(String command, File inputFile,
            String jobname) throws Exception
    {
        return prepareCommand(command, inputFile, jobname, "");
    }

    protected static String prepareCommand(String command, File inputFile,
            String jobname, String hostname) throws Exception
    {
        String cmdline = command;
        // There are three forms. An empty string gives DEFAULT_COMMAND. A string starting with
        // "${DRARALIN} is taken as a full command. Anything else is treated as extra arguments
        // after BACKEND and the placeholder file.
        if (cmdline.isEmpty())
            cmdline = DEFAULT_COMMAND;
        else if (!cmdline.trim().startsWith("\"${DRARALIN}"))
            cmdline = String.format("%s %s %s", BACKEND, DEFAULT_MAE_FILE,
                    cmdline);

        // The split command needs at least three tokens: token 0 is the launcher, token 2 the
        // input file slot that is overwritten; the prefixed and default forms always supply one, a
        // full command must.
        ArrayList<String> cmdArray = NodeUtils.splitCommand(cmdline);
        cmdArray.set(0, NodeUtils.replaceDraralin(cmdArray.get(0)));
        cmdArray.set(2, inputFile.getAbsolutePath());

        // The -HOST option is only set when a host is configured; otherwise any -HOST in the user
        // text stays as written.
        if (!hostname.isEmpty())
        {
            String hostStr = JobHostManager.prepareHostString(hostname, false);
            NodeUtils.updateCommandOption(cmdArray, "-HOST", hostStr, " ",
                    false);
        }

        cmdline = NodeUtils.joinList(cmdArray);

        // If -j is missing the job name is appended; otherwise String.replace swaps every
        // occurrence of the old name in the whole line, not just the -j value.
        String oldJobname = NodeUtils.getCommandOption(cmdline, JOB_OPTION,
                " ");
        if (oldJobname == null || oldJobname.isEmpty())
            cmdline = cmdline + " " + JOB_OPTION + " " + jobname;
        else
            cmdline = cmdline.replace(oldJobname, jobname);
        // Adds "-n 2" when no count was given, which execute relies on to size its output.
        String numClustersOpt = NodeUtils.getCommandOption(cmdline, "-n", " ");
        if (numClustersOpt == null || numClustersOpt.isEmpty())
            cmdline = cmdline + " -n 2";
        return cmdline;
    }

    /**
     * Predicts the output table spec without running anything, using the same column choice and
     * output column as execute.
     */
    protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
            throws InvalidSettingsException
    {

        // Normalizes the stored host string before the spec is computed.
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

        int inport = 0;
        int outport = 0;

        // validateSpecs may choose a column itself when m_columnName is empty, and its result
        // replaces the stored name.
        m_columnName = validateSpecs(inSpecs[inport], m_columnName,
                m_allowedInputTypes);
        m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
        if (m_columnIndex < 0)
            m_columnIndex = 0; // take the first column

        // For each output column, we keep a list of columns either to replace
        // some column in the input, or we add these
        Vector<NodeUtils.Column>[] outputColumns = new Vector[m_numOutports];

        Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
        if (m_outputColumnName.isEmpty())
        {
            m_outputColumnName = TypeObject.get(m_outputType)
                    .getDefaultColumnName();
        }

        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName,
                m_outputType);
        // Sets the same replaced column as execute, here through the field directly rather than
        // setReplaceInputColumn.
        col.replace_input_col = m_columnIndex;
        columnVect.add(col);
        outputColumns[outport] = columnVect;

        String[] outColStruct = new String[] { m_outputColumnStruct };

        boolean[] redoDataTableSpec = new boolean[m_numOutports];

        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[m_numOutports];

        for (int i = 0; i < m_numOutports; i++)
        {
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }

        NodeUtils.createDataTableSpec(inSpecs[inport], outport,
                outputColumns, outColStruct, dataColumnSpecCreators,
                redoDataTableSpec);

        DataTableSpec[] dts = new DataTableSpec[m_numOutports];
        DataColumnSpec[] dataColumnSpecs = null;
        dataColumnSpecs = new DataColumnSpec[dataColumnSpecCreators[outport]
                                                                    .size()];
        int index = 0;
        // Builds the spec for the single output port from the creators in their listed order.
        for (DataColumnSpecCreator dcsc : dataColumnSpecCreators[outport])
        {
            dataColumnSpecs[index++] = dcsc.createSpec();
        }
        dts[outport] = new DataTableSpec(dataColumnSpecs);

        return dts;
    }

    /**
     * Each key is read in its own try block so a missing key keeps the field's default instead of
     * failing the load.
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException
    {
        printPluginVersion(settings);
        try
        {
            this.m_columnName = settings.getString("column_name");
        }
        catch (InvalidSettingsException isex) {
        	logger.debug(isex.getMessage());
        }
        try
        {
            this.m_outputColumnStruct = settings
                    .getString("output_column_struct");

            // The saved value is read but always overwritten with "Output only".
            this.m_outputColumnStruct = "Output only";
        }
        catch (InvalidSettingsException isex)
        {
            isex.printStackTrace();
        }
        // These three keys share one try block, so a missing output_type leaves the other two at
        // their previous values.
        try
        {
            this.m_outputType = settings.getString("output_type");
            this.m_useOutputColumnName = settings
                    .getBoolean("use_output_column_name");
            this.m_outputColumnName = settings.getString("output_column_name");
        }
        catch (InvalidSettingsException isex) {
        	logger.debug(isex.getMessage());
        }
        try
        {
            this.m_commandArgs = settings.getString(CFG_COMMAND_ARGS);
        }
        catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage()); 
        }
        try
        {
            this.m_atomlist = settings.getString(CFG_ATOMLIST);
        }
        catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        try
        {
            this.m_rmsdMatrix = settings.getString(CFG_RMSD_MATRIX);
        }
        catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        try
        {
            this.m_saveRMSDMatrix = settings.getBoolean(CFG_SAVE_RMSD_MATRIX);
        }
        catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        try
        {
            // The host string is checked with the extra false argument; any exception here is only
            // logged as a warning.
            this.m_hostname = settings.getString("hostname");

            this.m_hostname = MAEFileUtils.checkFromHostString(m_hostname,
                    logger, false);
        }
        catch (Exception hex)
        {
            logger.warn(hex.getMessage());
        }
    }

    /**
     * Writes every field under the keys loadValidatedSettingsFrom reads, plus the plugin version.
     */
    protected void saveSettingsTo(final NodeSettingsWO settings)
    {
        settings.addString("column_name", m_columnName);
        settings.addString("output_column_struct", m_outputColumnStruct);
        settings.addString("output_type", m_outputType);
        settings.addBoolean("use_output_column_name", m_useOutputColumnName);
        settings.addString("output_column_name", m_outputColumnName);
        settings.addString(CFG_COMMAND_ARGS, m_commandArgs);
        settings.addString(CFG_ATOMLIST, m_atomlist);
        settings.addBoolean(CFG_SAVE_RMSD_MATRIX, m_saveRMSDMatrix);
        // When saving is switched off an empty matrix string is stored, so a reload clears any
        // earlier matrix.
        if (m_saveRMSDMatrix)
            settings.addString(CFG_RMSD_MATRIX, m_rmsdMatrix);
        else
            settings.addString(CFG_RMSD_MATRIX, "");
        settings.addString("hostname", m_hostname);
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }

    /**
     * Accepts any settings; missing keys are tolerated later because loadValidatedSettingsFrom
     * catches each failed read.
     */
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException
    {
        logger.debug("Nothing to validate for this node, as we have defaults for all settings");
    }

}
