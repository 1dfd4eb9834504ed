/*
 * Runs a combinatorial synthesis backend as an external job on one Maestro input table and turns
 * the job's output file into one Maestro output table. The stored command, route, reactions and
 * filter files are saved and loaded as settings, with filter files kept base64-encoded in
 * m_filterFiles under their file extension. configure validates the input column and builds the
 * output spec through calculateOutputDTS, and execute relies on those specs. execute writes the
 * route, reactions and filter files into the temp directory, rewrites the command, and runs it on
 * a thread from createExecThread. That thread shares m_execError and the cancel flag with execute,
 * which then reads the output file back into the table.
 */
package com.draralin.knime.node.reactionbasedenum;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

/**
 * ReactionBasedEnum node model
 *
 */
public class ReactionBasedEnumNodeModel extends SchroNodeModel {
    /**
     * Used as the job name passed to setJobname and as the node name in NodeUtils calls.
     */
    static String nodeName = "ReactionBasedEnum";
    /**
     * Checked by validateSpecs in configure, so the selected input column must be of one of these
     * types.
     */
    static String[] m_allowedInputTypes = new String[] { "Maestro" };
    static String[] m_allowedOutputTypes = new String[] { "Maestro" };
    static final int m_numInports = 1;
    static final int m_numOutports = 1;
    /**
     * Index 0 serves both as the only input port and as the slot in the one-element m_thread
     * array.
     */
    static final int INPORT = 0;
    String m_columnName = "";
    /**
     * Set in configure from m_columnName and clamped to 0 when the column is not found;
     * calculateOutputDTS copies it into the output column's replace_input_col.
     */
    int m_columnIndex = 0;
    String m_outputColumnStruct = "Output only";
    String m_outputType = "Maestro";
    boolean m_useOutputColumnName = false;
    String m_outputColumnName = "";
    /** output columns for each outport (Vector<NodeUtils.Column>[]) */
    Vector<NodeUtils.Column>[] m_outputColumnsArr = null;
    /** output column structures for each outport (String[]) */
    String[] m_outputColumnStructsArr = null;
    /** array (over outports) flags which indicate if DTS is complicated and outputs need to be re-written (boolean[]) */
    boolean[] m_redoDataTableSpecArr = null;
    /** array (over outports) of Vector<DataColumnSpecCreator>[] */
    Vector<DataColumnSpecCreator>[] m_dataColumnSpecCreatorsArr = null;
    /** array (over outports) of column specs (DataColumnSpec[][]) */
    DataColumnSpec[][] m_dataColumnSpecsArr = null;
    /** array (over outports) of DataTableSpecs for outports (DataTableSpec[]) */
    DataTableSpec[] m_outputDataTableSpecsArr = null;
    /**
     * Prefix used to substitute flow variables into the command, and to reset this node's flow
     * variables after a successful run.
     */
    static final String flowVariablePrefix = "ReactEnum";
    static final String CFG_COMMAND_ARGS = "command_args";
    /**
     * Full backend command line from the dialog; execute refuses to run while it is empty, and
     * prepareCommand rewrites its runner, -out, job name and host.
     */
    String m_commandArgs = "";
    static final String CFG_INP_DATA = "inp_data";
    String m_inpData = "";
    static final String CFG_ROUTE_DATA = "route_data";
    /**
     * Base64 route content, written by prepareCommand to "<jobname>.json"; an empty value also
     * stops execute.
     */
    String m_routeData = "";
    static final String CFG_REACTIONS = "reactions";
    /**
     * Base64 reactions content, written to "<jobname>_reactions.json" only when it is non-empty.
     */
    String m_reactions = "";
    /**
     * These two keys are only read on load, where their values are merged into m_filterFiles;
     * saveSettingsTo does not write them back.
     */
    static final String CFG_PRODUCT_PROPERTY_FILTER = "product_property_filter";
    static final String CFG_PRODUCT_SMARTS_FILTER = "product_smarts_filter";
    static final String CFG_REAGENT_PROPERTY_FILTER = "reagent_property_filter";
    /**
     * Saved and loaded as plain strings; no code here passes them to the backend.
     */
    String m_reagentPropertyFilters = "";
    static final String CFG_REAGENT_SMARTS_FILTER = "reagent_smarts_filter";
    String m_reagentSmartsFilters = "";

    /**
     * Pushed as the "backend" flow variable only after a successful execute.
     */
    static final String DEFAULT_BACKEND = MAEFileUtils.doubleQuoteString(MAEFileUtils.DRARALIN_RUN)
            + " combinatorial_synthesis.py";
    /**
     * Each extension is appended to the job name to form a file in the temp directory, e.g. job
     * name "job1" gives "job1_reactions.json". The filter extensions also serve as keys in
     * m_filterFiles.
     */
    static final String OUT_EXT = ".maegz";
    static final String ROUTE_EXT = ".json";
    static final String REACTIONS_EXT = "_reactions" + ROUTE_EXT;
    static final String REAGENT_PROPERTY_EXT = "_reagents" + ROUTE_EXT;
    static final String PRODUCT_PROPERTY_EXT = "_product" + ROUTE_EXT;
    static final String REAGENT_SMARTS_EXT = "_reagents_smarts.cflt";
    static final String PRODUCT_SMARTS_EXT = "_product_smarts.cflt";
    static final String CFG_FILTER_FILES = "filter_files";

    /** Filter file contents, base64 encoded and keyed by file extension */
    NodeSettings m_filterFiles = new NodeSettings(CFG_FILTER_FILES);

    /**
     * readFilterFiles checks only that these options are present; the file read is named from the
     * job name plus a fixed extension, not from the option value.
     */
    static final String PRODUCT_PROP_FILTER_OPTION = "-product_property_filter";
    static final String PRODUCT_SMARTS_FILTER_OPTION = "-product_smarts_filter";
    /**
     * Single slot handed to NodeUtils.prepareOutput; the constructor sets it to null.
     */
    Thread[] m_thread = new Thread[1];

    /** Set by the exec thread when starting or waiting for the job fails with an I/O error. */
    private IOException m_execError = null;

    /**
     * Constructor for the node model.
     */
    protected ReactionBasedEnumNodeModel(int numViews) {
        // One input port and one output port.
        super(SchroNodeModel.createPorts(m_numInports, 1), SchroNodeModel.createPorts(m_numOutports), numViews);
        m_thread[INPORT] = null;
    }

    /**
     * {@inheritDoc}
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
            throws Exception {
        // Both the command and the route come from the dialog, so a node never configured with a
        // route cannot run.
        if (m_commandArgs.isEmpty() || m_routeData.isEmpty()) {
            throw new Exception("Node is not configured at least once to create the route.");
        }
        checkLicense();
        checkDraralin();

        // Kept for the base class while the job runs; it is cleared only on the success path.
        m_exec = exec;
        setJobname(nodeName);
        setTempFile();

        // Same name that populateOutputFiles later records, so the file checked here is the one
        // prepareOutput reads.
        File outputFile = new File(m_tempDir, m_jobname + OUT_EXT);
        String hostname = JobHostManager.prepareHostString(m_hostname, false);
        // Filter files are restored under the current job name, matching the command after
        // prepareCommand swaps the old job name for this one.
        writeFilterFiles(m_filterFiles, m_tempDir, m_jobname);
        String command = prepareCommand(m_commandArgs, m_jobname, outputFile, m_routeData, m_reactions, hostname,
                m_tempDir);

        // Flow variables are substituted after prepareCommand, so they apply to the final command,
        // including -out and -HOST.
        Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables();
        boolean[] optionsFromCol = new boolean[1];
        command = NodeUtils.parseCmdForFlowVariables(flowVariableMap, null, null, -1, m_tempDir, "", optionsFromCol,
                command.trim(), flowVariablePrefix, logger, nodeName, true, " ");
        // The field survives earlier runs, so it is cleared before the new thread can set it.
        m_execError = null;
        // This only builds m_execThread; it does not start it.
        createExecThread(command);
        setStatus(Status.RUNNING);
        executeAndUpdateViews();

        //Clean up if canceled
        if (m_isCanceled) {
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles())
                m_tempFileObj.cleanup();
            beforeCanceledException();
            throw new Exception("Canceled");
        }
        if (m_execError != null) {
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles())
                m_tempFileObj.cleanup();
            setStatus(Status.ERROR);
            throw m_execError;
        }

        //Check if output file exists
        if (!outputFile.exists()) {
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            setStatus(Status.ERROR);
            throw new Exception("Output file '" + outputFile.getAbsolutePath() + "' does not exist.");
        }
        // One container per output port, filled by prepareOutput and turned into tables
        // afterwards.
        BufferedDataContainer[] bdc = new BufferedDataContainer[1]; //data container for each outport
        MAEFileUtils.populateDataContainers(bdc, m_outputDataTableSpecsArr, exec); //1 container for each outport

        // Indexed [outport][column]; the single entry is set by populateOutputFiles.
        String[][] outputFileNames = new String[1][1];
        populateOutputFiles(outputFileNames);

        logger.info("Preparing output");
        // One-element arrays that prepareOutput fills as out-parameters.
        String[] viewText = new String[] { "" };
        boolean[] viewShouldLogOnError = new boolean[1];
        boolean[] hasErrorsForLine = new boolean[1];
        // Both grouping flags are passed as false, and output slot 0 is used.
        boolean forEachRow = false;
        boolean groupOutput = false;
        int outSlot = 0;
        try {
            NodeUtils.prepareOutput(inData, INPORT, m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr,
                    m_redoDataTableSpecArr, forEachRow, outSlot, m_outputColumnsArr, m_outputColumnStructsArr,
                    outputFileNames, null, m_tempDir, m_tempFileObj.getReaders(), m_tempFileObj.getFiles(), m_thread,
                    exec, null, groupOutput, nodeName, logger, viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
        } catch (OutOfMemoryError omex) {
            // Out-of-memory errors are rethrown unchanged, and temp files stay on disk.
            logger.error("OutOfMemoryError: " + "Message='" + omex.getMessage() + "'");
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            setStatus(Status.ERROR);
            beforeCanceledException();
            throw omex;
        } catch (CanceledExecutionException ceex) {
            // Cancellation during output reading becomes a plain "Canceled" exception with status
            // CANCELLED, and temp files are removed when the plugin setting allows.
            logger.error("CanceledExecutionException: " + "Message='" + ceex.getMessage() + "'");
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles())
                m_tempFileObj.cleanup();
            setStatus(Status.CANCELLED);
            beforeCanceledException();
            throw new Exception("Canceled");
        } catch (Exception ex) {
            // Other failures keep temp files, set ERROR status and rethrow the original exception.
            logger.error("Exception: " + "Message='" + ex.getMessage() + "'");
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            setStatus(Status.ERROR);
            beforeCanceledException();
            throw ex;
        }
        // Old variables with this prefix are cleared before the backend variable is pushed.
        resetFlowVariables(flowVariablePrefix);
        pushFlowVariableString("backend", DEFAULT_BACKEND);

        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        // For each port flagged in m_redoDataTableSpecArr, the tables are built using the column
        // specs computed in calculateOutputDTS.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, m_redoDataTableSpecArr, m_dataColumnSpecsArr,
                m_dataColumnSpecCreatorsArr, exec);
        m_tempFileObj.cleanupReaders();
        closeAllViewStreams();
        if (DraralinUIPlugin.deleteTempFiles())
            m_tempFileObj.cleanup();
        exec.setProgress(1, "Finished");
        setStatus(Status.FINISHED);
        m_exec = null;
        return outputBT;

    }

    /**
     * Creates the output file names
     * 
     * @param outputFileNames
     */
    protected void populateOutputFiles(String[][] outputFileNames) {
        // Only the file name is stored, not its path; the temp directory is passed to
        // prepareOutput separately.
        int outport = 0, column = 0;
        File outputFile = new File(m_tempDir, m_jobname + OUT_EXT);
        outputFileNames[outport][column] = outputFile.getName();
    }

    protected void createExecThread(final String command) {
        // The process runs with m_tempDir as its working directory. Two views are attached to it:
        // the job's "<jobname>.log" file and the process's stderr. Each process is also recorded
        // in m_allProcs.
        m_execThread = new Thread() {
            @Override
            public void run() {
                try {
                    Process proc = null;
                    ViewData vData = null;
                    long startTime = System.currentTimeMillis();
                    logger.info("Running command '" + command + "'");

                    //Run the executable
                    proc = MAEFileUtils.exec(command, null, m_tempDir);
                    File logFile = new File(m_tempDir, m_jobname + ".log");
                    vData = new ViewData(ReactionBasedEnumNodeModel.this, logFile, m_viewDest.NODEVIEW, 0);
                    m_views.add(vData);
                    vData = new ViewData(ReactionBasedEnumNodeModel.this, m_viewSource.STDERR, m_viewDest.NODEVIEW, proc,
                            1);
                    m_views.add(vData);
                    m_allProcs.add(proc);
                    // A cancel that arrives while the process is starting skips waiting; execute
                    // then takes its cancel path.
                    if (m_isCanceled) {
                        return;
                    }
                    waitForJob(proc);
                    logger.info("Completed time " + getElapsedTime(startTime));
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // execute rethrows this error after the thread finishes.
                    m_execError = ioe;
                } catch (InterruptedException ie) {
                    // An interrupt is only printed, so execute goes on to its output-file check.
                    ie.printStackTrace();
                }
            }
        };
    }

    /**
     * Stores the filter files to NodeSettings
     * 
     * @param command
     * @param filterFiles
     *            - filter settings to store to
     */
    public static void readFilterFiles(String command, File tmpDir, NodeSettings filterFiles) {

        // The job name comes from -JOBNAME and prefixes every filter file read from tmpDir.
        ArrayList<String> cmdArray = NodeUtils.splitCommand(command);
        String jobname = NodeUtils.getCommandOption(cmdArray, "-JOBNAME", " ");

        String productPropertyFilter = NodeUtils.getCommandOption(cmdArray, PRODUCT_PROP_FILTER_OPTION, " ");
        if (productPropertyFilter != null) {
            // The file is read from tmpDir under a fixed name, "<jobname>_product.json", and
            // stored under its extension.
            filterFiles.addString(PRODUCT_PROPERTY_EXT,
                    MAEFileUtils.readFileIntoBase64String(new File(tmpDir, jobname + PRODUCT_PROPERTY_EXT)));
        }
        String productSmartsFilter = NodeUtils.getCommandOption(cmdArray, PRODUCT_SMARTS_FILTER_OPTION, " ");
        if (productSmartsFilter != null) {
            filterFiles.addString(PRODUCT_SMARTS_EXT,
                    MAEFileUtils.readFileIntoBase64String(new File(tmpDir, jobname + PRODUCT_SMARTS_EXT)));
        }

        Iterator<String> cmdIter = cmdArray.iterator();
        while (cmdIter.hasNext()) {
            String cmdArg = cmdIter.next().trim();
            // Each -rpf or -rsf argument names a file; the text after the job name becomes the
            // key. E.g. job name "job1" and argument "job1_reagents.json" split into "" and
            // "_reagents.json", so the key is "_reagents.json". An argument not containing the job
            // name has no second part, and index 1 fails. The split treats the job name as a
            // regular expression.
            if ((cmdArg.equals("-rpf") || cmdArg.equals("-rsf")) && cmdIter.hasNext()) {
                String filterArg = cmdIter.next();
                filterArg = MAEFileUtils.removeEnclosingQuotes(filterArg);
                String filterExt = filterArg.split(jobname)[1];
                filterFiles.addString(filterExt,
                        MAEFileUtils.readFileIntoBase64String(new File(tmpDir, jobname + filterExt)));
            }
        }
    }

    /**
     * Writes the base64 encoded string in NodeSettings to filter files.
     * 
     * @param filterFiles
     *            - filter settings to read from
     * @param tmpDir
     * @param jobname
     */
    public static void writeFilterFiles(NodeSettings filterFiles, File tmpDir, String jobname) {

        // Each key is an extension, so files are written as "<jobname><key>"; a key whose value
        // cannot be read is printed and skipped, and the rest are still written.
        for (String filterExt : filterFiles.keySet()) {
            try {
                String filterData = filterFiles.getString(filterExt);
                MAEFileUtils.writeBase64StringToFile(new File(tmpDir, jobname + filterExt), filterData);
            } catch (InvalidSettingsException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns command to execute the backend.
     * 
     * @param command
     *            - command from dialog
     * @param jobname
     *            - jobname in temp directory
     * @param outputFile
     *            - absolute path of output file
     * @param route
     *            - route string from dialog
     * @param reactions
     *            - reactions string from dialog
     * @param tempDir
     *            - temporary directory
     * @return backend command to execute
     */
    public static String prepareCommand(String command, String jobname, File outputFile, String route,
            String reactions, String hostname, File tempDir) {

        // Map order does not matter, because each entry writes its own file.
        Map<String, String> extToData = new HashMap<>();
        extToData.put(ROUTE_EXT, route);
        extToData.put(REACTIONS_EXT, reactions);
        extToData.forEach((ext, data) -> {
            File tempFile = new File(tempDir, jobname + ext);
            if (!data.isEmpty()) {
                MAEFileUtils.writeBase64StringToFile(tempFile, data);
            }
        });

        ArrayList<String> cmdArray = NodeUtils.splitCommand(command);
        // The first token is always replaced by the quoted DRARALIN_RUN, whatever runner the
        // stored command named.
        cmdArray.set(0, MAEFileUtils.doubleQuoteString(MAEFileUtils.DRARALIN_RUN));
        // -out is set to the absolute output path, so the output lands where execute later looks
        // for it.
        NodeUtils.updateCommandOption(cmdArray, "-out", outputFile.getAbsolutePath(), " ", false);
        String oldJobname = NodeUtils.getCommandOption(cmdArray, "-JOBNAME", " ");
        String newCommand = NodeUtils.joinList(cmdArray);
        // replaceAll swaps every occurrence of the stored job name anywhere in the command, as a
        // regular expression, including inside filter file arguments. E.g. old "job0" and new
        // "job1" turn "-rpf job0_reagents.json" into "-rpf job1_reagents.json", matching the files
        // writeFilterFiles created.
        newCommand = newCommand.replaceAll(oldJobname, jobname);
        // The host is appended last, after the job-name swap, so a host string containing the old
        // job name is not altered.
        newCommand = newCommand + " -HOST " + hostname;
        return newCommand;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        //Empty implementation
    }

    /*
     * Creates output data table table specs.
     */
    protected void calculateOutputDTS(final DataTableSpec[] inSpecs) {

        // All per-port arrays have length 1, the single output port.
        m_outputColumnsArr = new Vector[1]; //outports
        m_outputColumnStructsArr = new String[1]; //outports
        m_redoDataTableSpecArr = new boolean[1]; //outports
        m_dataColumnSpecCreatorsArr = new Vector[1]; //outports
        m_dataColumnSpecsArr = new DataColumnSpec[1][]; // outports
        m_outputDataTableSpecsArr = new DataTableSpec[1]; //outports

        int outport = 0;
        Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();

        // The default column name for the output type is written back into the field, so it is
        // also saved with the settings.
        if (m_outputColumnName.isEmpty()) {
            m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
        }
        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
        col.replace_input_col = m_columnIndex;
        columnVect.add(col);
        m_outputColumnsArr[outport] = columnVect;
        m_outputColumnStructsArr[outport] = m_outputColumnStruct;

        // the following variables must be allocated before calling NodeUtils.createDataTableSpec()
        for (int i = 0; i < m_numOutports; i++) {
            m_dataColumnSpecCreatorsArr[i] = new Vector<DataColumnSpecCreator>();
        }
        // This fills m_dataColumnSpecsArr, m_redoDataTableSpecArr and m_outputDataTableSpecsArr,
        // which configure returns and execute reuses.
        NodeUtils.createDataTableSpec(inSpecs[INPORT], outport, m_outputColumnsArr, m_outputColumnStructsArr,
                m_dataColumnSpecCreatorsArr, m_dataColumnSpecsArr, m_redoDataTableSpecArr, m_outputDataTableSpecsArr);
    }

    /**
     * {@inheritDoc}
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // The host string is checked on every configure, before the specs are built.
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
        if (inSpecs[INPORT] != null) {
            m_columnName = validateSpecs(inSpecs[INPORT], m_columnName, m_allowedInputTypes);
            // findColumnIndex returns -1 for an unknown name, which the next line turns into 0.
            m_columnIndex = inSpecs[INPORT].findColumnIndex(m_columnName);
            m_columnIndex = ((m_columnIndex < 0) ? 0 : m_columnIndex);
        }

        calculateOutputDTS(inSpecs);
        return m_outputDataTableSpecsArr;
    }

    /**
     * {@inheritDoc}
     */
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Product filter keys are not written here; their contents travel inside m_filterFiles.
        settings.addString("column_name", m_columnName);
        settings.addString("output_column_struct", m_outputColumnStruct);
        settings.addString("output_type", m_outputType);
        settings.addBoolean("use_output_column_name", m_useOutputColumnName);
        settings.addString("output_column_name", m_outputColumnName);
        settings.addString(CFG_COMMAND_ARGS, m_commandArgs);
        settings.addString(CFG_INP_DATA, m_inpData);
        settings.addString(CFG_ROUTE_DATA, m_routeData);
        settings.addString(CFG_REACTIONS, m_reactions);
        settings.addNodeSettings(m_filterFiles); // filter file contents
        settings.addString("hostname", m_hostname);
        // On load, printPluginVersion reads this back from the settings.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
        settings.addString(CFG_REAGENT_PROPERTY_FILTER, m_reagentPropertyFilters);
        settings.addString(CFG_REAGENT_SMARTS_FILTER, m_reagentSmartsFilters);

    }

    /**
     * {@inheritDoc}
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        printPluginVersion(settings);
        try {
            // Each optional key has its own try block, so a missing key leaves the current value
            // and does not stop the others from loading.
            m_columnName = settings.getString("column_name");
        } catch (InvalidSettingsException e) {
        }
        // These four share one try block: the first missing key skips the remaining ones and is
        // only logged at debug level.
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
        } catch (InvalidSettingsException e) {
        }
        try {
            m_inpData = settings.getString(CFG_INP_DATA);
        } catch (InvalidSettingsException e) {
        }
        try {
            m_routeData = settings.getString(CFG_ROUTE_DATA);
        } catch (InvalidSettingsException e) {
        }
        try {
            m_reactions = settings.getString(CFG_REACTIONS);
        } catch (InvalidSettingsException e) {
        }

        try {
            // This replaces the whole m_filterFiles object, so the merges below must come after
            // it.
            m_filterFiles = (NodeSettings) settings.getNodeSettings(CFG_FILTER_FILES);
        } catch (InvalidSettingsException e) {
        }

        // Product property and product smarts filters
        try {
            // Non-empty values are added to m_filterFiles under the product extensions, so
            // writeFilterFiles recreates them as files.
            String productPropertyFilters = settings.getString(CFG_PRODUCT_PROPERTY_FILTER);
            if(!productPropertyFilters.isEmpty()) {
                m_filterFiles.addString(PRODUCT_PROPERTY_EXT, productPropertyFilters);
            }
        } catch (InvalidSettingsException e) {
        }
        try {
            String productSmartsFilters = settings.getString(CFG_PRODUCT_SMARTS_FILTER);
            if(!productSmartsFilters.isEmpty()) {
                m_filterFiles.addString(PRODUCT_SMARTS_EXT, productSmartsFilters);
            }
        } catch (InvalidSettingsException e) {
        }

        try {
            m_hostname = settings.getString("hostname");
            // The loaded host string is checked; any failure is swallowed and keeps the previous
            // value.
            m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
        } catch (Exception e) {
        }

        try {
            m_reagentPropertyFilters = settings.getString(CFG_REAGENT_PROPERTY_FILTER);
        } catch (InvalidSettingsException e) {
        }
        try {
            m_reagentSmartsFilters = settings.getString(CFG_REAGENT_SMARTS_FILTER);
        } catch (InvalidSettingsException e) {
        }

    }

    /**
     * {@inheritDoc}
     */
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
    }
}
