/*
 * Runs a molecular dynamics backend job on the single system in the input table and returns a
 * table holding the resulting trajectory. execute checks the saved panel settings and writes the
 * working files into a trajectory directory: the .cms input taken from the chosen column, the
 * decoded .cfg, and the .msj rewritten to point at that .cfg. It then completes the command line
 * with host, cpu, GPU, job name and flow variables. A worker thread runs and waits for the process
 * while a second thread refreshes views, and execute joins both. Afterwards execute checks for
 * cancel, error or a missing -out.cms before building the output table the same way configure
 * builds its spec.
 */
package com.draralin.knime.node.desmondmoleculardynamics;

import com.draralin.knime.type.desmondcms.DesmondCMSCell;
import com.draralin.knime.type.desmondtrajectory.DesmondCell;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHost;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodTempFile;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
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
 * This is the model implementation of node.
 *
 */
public class DesmondMolecularDynamicsNodeModel extends SchroNodeModel {
    
    //DEFAULT VALUES
    DesmondMolecularDynamicsNodeModel thisObj = null;
    
    /**
     * Prefix of the generated job name and the node name passed to NodeUtils for flow variables
     * and output preparation.
     */
    static String nodeName = "MolecularDynamics"; //Change name for each node
    /**
     * Column types configure accepts through validateSpecs; prepareFileFromColumn writes a .cms
     * file from a cell of either type.
     */
    static String[] m_allowedInputTypes = {
            "CMS",
            "Trajectory"
    };
    /**
     * Declared output types; m_outputType is what actually sets the output column's type.
     */
    static String[] m_allowedOutputTypes = { "Trajectory" };

    // Input and Output Numbers
    static final int m_numInports = 1;
    /**
     * One input and one output port, passed to the superclass constructor.
     */
    static final int m_numOutports = 1;
    
    //Input-Output Column Settings
    String m_columnName = "";
    /**
     * Set by configure from m_columnName, falling back to 0 when the column is not found; execute
     * and configure both use it as the column the output replaces.
     */
    int m_columnIndex = 0;

    // Output column options
    String m_outputColumnStruct = "Output only";
    /**
     * Type of the output column and the key for looking up its default name when
     * m_outputColumnName is empty.
     */
    String m_outputType = "Trajectory";
    boolean m_useOutputColumnName = false;
    /**
     * Empty means the type's default column name is filled in during configure or execute, and
     * that value is then kept in this field.
     */
    String m_outputColumnName = "";

    // Command Line Tokens
    static final String CFG_COMMAND_ARGS = "command_args";
    /**
     * Full command line saved from the panel; execute refuses to run while it is empty, and its
     * first token goes through NodeUtils.replaceDraralin.
     */
    String m_commandArgs = "";
    
    // Output Location Options
    static final String CFG_MOVE_TRAJ = "move_trajectory";
    /**
     * When true, m_newTrajDir is used as the trajectory directory as given, with no job-name
     * subdirectory.
     */
    boolean m_moveTraj = false;
    
    static final String CFG_NEW_TRAJ_DIR = "new_traj_dir";
    String m_newTrajDir = "";
    
    static final String CFG_CHANGE_BASENAME = "change_basename";
    /**
     * The basename becomes the job name only when this is true and m_basename is non-empty.
     */
    boolean m_changeBasename = false;
    
    static final String CFG_BASENAME = "basename";
    String m_basename = "";

    // Settings from Panel
    static final String CFG_MSJ = "msj_data";
    /**
     * Base64 text from the panel; prepareMsjFile decodes it and rewrites its cfg_file entry.
     */
    String m_msjData = "";
    
    static final String CFG_MD_CFG = "cfg_data";
    /**
     * Base64 text from the panel, written out as the job's .cfg file by
     * MAEFileUtils.writeBase64StringToFile.
     */
    String m_cfgData = "";
    
    @Deprecated
    static final String CFG_NPROCS = "nprocs";
    /**
     * Still saved and loaded, but execute does not read it and passes its own -cpu value.
     */
    @Deprecated
    String m_nprocs = "1";
    

    
    static final String DEFAULT_BACKEND = MAEFileUtils.doubleQuoteString(
            MAEFileUtils.DRARALIN_UTILITIES + "multisim");
    /**
     * Compared as one exact token against the split command and appended after -set when absent.
     */
    static final String GPU_OPTION = "stage[1].set_family.md.jlaunch_opt=[\"-gpu\"]";
    
    /**
     * Prefix passed to the flow variable parser and to resetFlowVariables after the output is
     * built.
     */
    static final String FLOWVAR_PREFIX = "DesmondMD";
    
    /**
     * Appended to the job name to find the backend log, e.g. job "run1" gives "run1_multisim.log"
     * inside the trajectory directory.
     */
    static final String LOG_EXT = "_multisim.log";
    
    /**
     * Group 1 keeps the key and spacing, group 2 is the quoted value; e.g. cfg_file = "old.cfg"
     * becomes cfg_file = "run1.cfg" for cfgFile run1.cfg.
     */
    static final String CFG_REGEX = "(cfg_file\\s+=\\s+)\"(.+?)\"";
    
    /**
     * One-slot array so the anonymous threads and NodeUtils.prepareOutput share the view-updating
     * thread; execute clears the slot after joining it.
     */
    Thread[] m_thread = new Thread[1];
    
    /**
     * Constructor for the node model.
     */
    protected DesmondMolecularDynamicsNodeModel(int numViews) {
            //Specify number of input and output ports.
        super(m_numInports, m_numOutports, numViews);
        
        m_thread[0] = (Thread)null;

        // Kept in a field because inside the anonymous Thread in execute, this is the thread, and
        // ViewData needs the node model.
        this.thisObj = this;
        
        logger = NodeLogger.getLogger(DesmondMolecularDynamicsNodeModel.class);
    }
    
    /**
     * {@inheritDoc}
     */
    protected BufferedDataTable[] execute(
            final BufferedDataTable[] inData,
            final ExecutionContext exec)
            throws Exception {
        
        // License and installation checks run before any view, file or process work, so a failed
        // check leaves nothing to clean up.
        checkLicense();
        checkDraralin();
        
        clearAllViews();

        // Publishes the backend path as a flow variable before the settings check, so it is set
        // even when execute then stops.
        pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("multisim"));

        m_exec = exec;
        
        // All three panel values are needed, since the .msj, the .cfg and the command line are
        // each built from one of them.
        if ((m_msjData.isEmpty()) || (m_cfgData.isEmpty())
                || (m_commandArgs.isEmpty())){
            String message = "Node must be configured at least once, "
                    + "through the Desmond Molecular Dynamics python panel, by clicking Settings button.";
            throw new Exception(message);
        }
        
        String jobname = "";
        
        //Choose job name
        if ((m_changeBasename) && (!m_basename.isEmpty())) {
            // e.g. basename "run1" makes every file run1.*; otherwise getJobName builds a name
            // from the "MolecularDynamics_" prefix.
            jobname=m_basename;
        } else {
            jobname=getJobName(nodeName + "_");
        }
        
        // A failure here is logged and ends execution.
        try {
            // The temp directory is created first, as both the default trajectory directory and
            // the output text file live under it.
            m_tempFileObj = new SchrodTempFile(jobname, logger);
            m_tempDir = m_tempFileObj.getTempDir();
        } catch (FileNotFoundException ex) {
            logger.error(ex.getMessage());
            ex.printStackTrace();
            throw ex;
        }
        
        // Default layout puts the job files in a subdirectory named after the job inside the temp
        // directory.
        File trajDir = new File(m_tempDir, jobname);
        if (m_moveTraj) {
            trajDir = new File(m_newTrajDir);
        }
        
        // mkdirs is only tried when the directory is missing, so an existing user directory is
        // reused as is.
        if ((!trajDir.exists()) && (!trajDir.mkdirs())) {
            throw new Exception("Could not create the trajectory directory :'"
                    + trajDir.getAbsolutePath() + "'");
        }
        
        // More than one row is rejected; with zero rows prepareFileFromColumn writes no input
        // file.
        if (inData[0].size() > 1) {
            throw new Exception("Input table must have extactly 1 system");
        }
        
        // Passed as null to prepareOutput; this node has no key-to-title mapping.
        final HashMap<String, String> keyToTitle = null;
        
        long startTime = System.currentTimeMillis();

        File inputFile = new File(trajDir, jobname+".cms");
        prepareFileFromColumn(inData[0], m_columnName, inputFile);

        logger.info("Finished preparing file. Time:" + getElapsedTime(startTime));
        
        
        File cfgFile = new File(trajDir, jobname+".cfg");
        MAEFileUtils.writeBase64StringToFile(cfgFile, m_cfgData);
        
        // The .msj is written after the .cfg path is known, since its cfg_file entry is set to
        // that file's name.
        File msjFile = new File(trajDir, jobname+".msj");
        prepareMsjFile(msjFile, m_msjData, cfgFile);
        
        // build command
        final String[] cmdline = new String[1];
        
        cmdline[0] = m_commandArgs;
        
        ArrayList<String> cmdArray = NodeUtils.splitCommand(cmdline[0]);
        
        int idx = 0;
        
        // Only the first token, the program, is passed through replaceDraralin; the arguments are
        // left as they are.
        cmdArray.set(idx, NodeUtils.replaceDraralin(cmdArray.get(idx)));
        
        // check if args contain command options already present in self-handled args
        
        String additionalOpts = "";

        // Each updateCommandOption call returns false when the option is not already in the
        // arguments; those options are then collected in additionalOpts and appended after the
        // join.
        boolean updateStatus = true;
        
        // check if selected queue is part of args; if not attach it
        
        Optional<JobHost> jHost = JobHostManager.getJobHost(m_hostname);
        // The host chosen in settings must still be known to JobHostManager, otherwise execution
        // stops before any process starts.
        if (!jHost.isPresent()) {
            throw new Exception(String.format("The specified host '%s' is not available", m_hostname));
        }
        
        // HOST
        String hostname = JobHostManager.prepareHostString(m_hostname, false);
        // The GPU host name is passed as plain localhost; GPU use comes from the GPU_OPTION set
        // string instead.
        if (hostname.equals("localhost-gpu")) hostname = "localhost";
        updateStatus = NodeUtils.updateCommandOption(cmdArray,
                "-HOST", hostname, " ", false);
        
        if (!updateStatus) additionalOpts += " -HOST " + hostname;
        
        // -cpu
        String nprocs = "1";
        // The cpu count is always "1" here, whatever the saved nprocs setting holds.
        updateStatus = NodeUtils.updateCommandOption(cmdArray,
                "-cpu", nprocs, " ", false);
        
        if (!updateStatus) additionalOpts += " -cpu " + nprocs;

        // Always use "-gpu"
        if (!cmdArray.contains(GPU_OPTION)) 
            additionalOpts += " -set " + GPU_OPTION;

        cmdline[0] = NodeUtils.joinList(cmdArray);
        
        String cmd = cmdline[0];
        
        // additionalOpts begins with a space for each added option, so plain concatenation keeps
        // tokens separated.
        cmdline[0] = cmd + additionalOpts;
        
        
        // replace the -JOBNAME value with the chosen job name
        
        String oldJobname = NodeUtils.getCommandOption(cmdline[0],
                "-JOBNAME", " ");
        // Every occurrence of the old -JOBNAME value in the line is replaced with the chosen job
        // name, not just the option.
        cmdline[0] = cmdline[0].replace(oldJobname, jobname);
        
        Map<String, FlowVariable> flowVariableMap = this.getAvailableFlowVariables();
        boolean[] optionsFromCol = new boolean[1];
        // Flow variable references are resolved last, on the trimmed line, with no table or row,
        // so only flow variables with the DesmondMD prefix can be filled in.
        cmdline[0] = NodeUtils.parseCmdForFlowVariables(
                flowVariableMap,
                (BufferedDataTable)null, (DataRow)null, -1, m_tempDir, "",
                optionsFromCol, cmdline[0].trim(), FLOWVAR_PREFIX,
                logger, nodeName, true, " ");
        
        // Final copies so the anonymous thread can read the job name and directory.
        final String jobnameF = jobname;
        final File trajDirF = trajDir;
        // One-slot holder through which the worker thread hands its IO or interrupt exception back
        // to execute.
        final Exception[] execError = new Exception[1];
        
        // Starts the backend in trajDir, attaches a node view to its log file, logs stderr and
        // registers the process before waiting. IO or interrupt errors are printed and kept so
        // execute can rethrow them after the join.
        final Thread execThread = new Thread()
        {
            public void run()
            {
                try {
                    Process proc = (Process)null;
                    ViewData vData = (ViewData)null;
                    long startTime = System.currentTimeMillis();
                    
                    logger.info("Running command '" + cmdline[0] + "'");
                    pushCommandFlowVariable(cmdline[0]);
                    
                    // The process runs with trajDir as its working directory, which is where the
                    // log and -out.cms are looked up later.
                    proc = MAEFileUtils.exec(cmdline[0], null, trajDirF);
                    
                    File logFile = new File(trajDirF, jobnameF + LOG_EXT);
                    
                    vData = new ViewData(thisObj, logFile,
                            SchroNodeModel.m_viewDest.NODEVIEW, 0);
                    // The log view is registered before stderr is read, so the node view can
                    // follow the log while the job runs.
                    m_views.add(vData);

                    MAEFileUtils.logAvailableDataFromStream(new BufferedInputStream(proc.getErrorStream()), "STDERR: ", logger, NodeLogger.LEVEL.WARN);
                    
                    // The process is added to m_allProcs before the cancel check; if canceled, the
                    // thread returns without waiting.
                    m_allProcs.add(proc);
                    
                    if (m_isCanceled) return;
                    
                    waitForJob(proc); 
                    
                    logger.info("Completed time " + getElapsedTime(startTime));
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    execError[0] = ioe;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    execError[0] = ie;
                }
            }
        };
        
        
        
        // Status is RUNNING before either thread starts.
        setStatus(SchroNodeModel.Status.RUNNING);
        
        execThread.start();
        
        // make sure stopThread has the proper setting
        
        m_stopThread[0] = false;
        
        // Second thread updates the views until execThread finishes; its reference is kept in
        // m_thread, which is also passed to prepareOutput.
        m_thread[0] = new Thread()
        {
            public void run()
            {
                waitForExecThreadAndUpdateViews(execThread, m_tempDir);
            }
        };
        
        m_thread[0].start();
        
        try {
            // Any Throwable from the join is ignored; worker failures come back through execError
            // instead.
            execThread.join();
        } catch (Throwable th) {}
        
        
        // Joined after the worker, so views are final before checkAndUpdateViews runs.
        if (m_thread[0] != null)
            m_thread[0].join();
        
        m_thread[0] = (Thread)null;
        
        checkAndUpdateViews();
        
        // Cancel is checked before the worker's error, so a canceled run always ends as
        // "Canceled"; temp files are deleted only when the plugin setting asks for it.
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
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) {
                m_tempFileObj.cleanup();
            }
            setStatus(SchroNodeModel.Status.ERROR);
            throw execError[0];
        }
        
        // A process that ended without error still counts as failed when run1-out.cms (for job
        // run1) is missing from the trajectory directory.
        File outputFile = new File(trajDir, jobname+"-out.cms");
        if (!outputFile.exists()) {
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) {
                m_tempFileObj.cleanup();
            }
            setStatus(SchroNodeModel.Status.ERROR);
            throw new Exception("Output file '"+outputFile.getAbsolutePath()+"' does not exist.");
        }
        
        Vector[] outputColumns = new Vector[1];
        Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
        
        if (m_outputColumnName.isEmpty()) {
            m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
        }
        
        NodeUtils.Column col;
        
        col = new NodeUtils.Column(m_outputColumnName, m_outputType);
        
        
        // if we add or replace the column, set the destination
        
        col.setReplaceInputColumn(m_columnIndex);
        
        columnVect.add(col);

        outputColumns[0] = columnVect;
        
        String[][][] outputFileNamesArr = new String[1][1][1];
        
        // Holds the absolute path of the -out.cms file; its name, not the .cms itself, goes into
        // outputFileNamesArr for prepareOutput.
        final File tempOutFile = new File(m_tempDir, jobname + ".txt");
        
        MAEFileUtils.writeStringToFile(tempOutFile, outputFile.getAbsolutePath());
        
        outputFileNamesArr[0][0][0] = tempOutFile.getName();
        
        String[] outColStruct = new String[1];
        outColStruct[0] = m_outputColumnStruct;
        
        boolean[] redoDataTableSpec = new boolean[1];
     
        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        
        final Vector[] dataColumnSpecCreators = new Vector[1];
        
        for (int i = 0; i < 1; i++)
            dataColumnSpecCreators[i] = new Vector();
        
        // Output column specs are built from the real input table; configure makes the same call
        // with the input spec.
        NodeUtils.createDataTableSpec(inData, 1, outputColumns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);


        BufferedDataContainer[] bdc = new BufferedDataContainer[1];

        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
        
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

        // Create buffered data container, fill it
        
        int outSlot = 0;
        
        logger.info("Preparing output");

        String[] viewText = new String[]{""};
        
        boolean[] viewShouldLogOnError = new boolean[1];
        
        boolean[] hasErrorsForLine = new boolean[1];
        
        boolean forEachRow = true;

        boolean groupOutput = false;
        
        // Only a cancel while building the output is reported as "Canceled"; out of memory and
        // other failures are rethrown with ERROR status.
        try {
            // Only one row is handled and no grouping is used; the reader and file lists of the
            // temp file object are passed so they can be closed later by cleanupReaders.
            NodeUtils.prepareOutput(inData, 0, allColumnSpecs, dataColumnSpecCreators, redoDataTableSpec,
                    true, 0, outputColumns, outColStruct,
                    null, outputFileNamesArr, m_tempDir, m_tempFileObj.getReaders(), m_tempFileObj.getFiles(),
                    m_thread, exec, keyToTitle, false, nodeName, logger,
                    viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
        } catch (OutOfMemoryError omex) {
            logger.error("OutOfMemoryError: Message='"+omex.getMessage()+"'");
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) {
                m_tempFileObj.cleanup();
            }
            setStatus(SchroNodeModel.Status.ERROR);
            throw omex;
        } catch (CanceledExecutionException exCanceledExec) {
            logger.error("CanceledExecutionException: Message='"+exCanceledExec.getMessage()+"'");
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) {
                m_tempFileObj.cleanup();
            }
            m_isRunning = false;
            m_status = "Canceled";
            m_isCanceled = true;
            notifyViews((SchroNodeModel)this);
            beforeCanceledException();
            throw new Exception("Canceled");
        } catch (Exception globex) {
            logger.error("Exception: Message='"+globex.getMessage()+"'");
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) {
                m_tempFileObj.cleanup();
            }
            m_isRunning = false;
            setStatus(SchroNodeModel.Status.ERROR);
            notifyViews((SchroNodeModel)this);
            throw globex;
        }

        // Flow variables with the node's prefix are reset only after the output was built without
        // error.
        resetFlowVariables(FLOWVAR_PREFIX);
        
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
        
        // Readers and view streams are closed on success too, but the temp files and trajectory
        // are kept.
        m_tempFileObj.cleanupReaders();
        closeAllViewStreams();

        exec.setProgress(1.0, "Finished");
        setStatus(SchroNodeModel.Status.FINISHED);
        
        // The execution context is cleared only on the success path.
        m_exec = (ExecutionContext)null;

        return outputBT;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {}

    /**
     * Writes the .cms file from the first row's cell in the named column; cells of other types
     * write nothing, and a missing cell throws.
     */
    public static void prepareFileFromColumn(BufferedDataTable inTable, String columnName, File inFile)
        throws Exception
    {
        int columnIndex = inTable.getDataTableSpec().findColumnIndex(columnName);
        
        RowIterator ri = inTable.iterator();
        
        if (ri.hasNext()) {
            DataRow dr = ri.next();
            
            DataCell cell = dr.getCell(columnIndex);
            
            if (cell.isMissing()) {
                throw new Exception("Input is missing");
            }
            DataType dType = cell.getType();
            
            // Types are compared by identity with each cell class's TYPE constant.
            if (dType == DesmondCMSCell.TYPE) {
                MAEFileUtils.writeInputFileForCell(inFile, dType, cell, -1, 1, dr);
            } else if (dType == DesmondCell.TYPE) {
                // A trajectory cell is written through its own .cms output writer rather than the
                // generic cell writer.
                MAEFileUtils.writeCMSOutFileForTrajectoryCell(inFile, cell);
            }
        }
    }
    
    
    /**
     * Decodes the base64 .msj text, points its first cfg_file entry at cfgFile's name only, not
     * its path, and writes the result to msjFile.
     */
    public static void prepareMsjFile(File msjFile, String msjEncodedString, File cfgFile)
        throws Exception
    {
        String msjString = MAEFileUtils.base64StringToString(msjEncodedString);
        
        // replaceFirst leaves the text unchanged when no cfg_file entry matches, and only the
        // first match is changed.
        String modifiedMsj = msjString.replaceFirst(CFG_REGEX,
                String.format("$1\"%s\"", cfgFile.getName()));
        
        MAEFileUtils.writeStringToFile(msjFile, modifiedMsj);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {

        // The host is normalized during configure so that execute looks up the same name.
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
        
        // validateSpecs returns the column name to use for the allowed types, which may differ
        // from the saved one.
        m_columnName = validateSpecs(
                inSpecs[0], m_columnName, m_allowedInputTypes);

        // set attached column

        m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
        
        if (m_columnIndex < 0) {
            m_columnIndex = 0;
        }
        

        Vector[] outputColumns = new Vector[1];
        Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();

        // Same default-name fill-in as in execute, so the spec and the executed table share one
        // column name.
        if (m_outputColumnName.isEmpty()) {
            m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
        }

        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
        
        // if we add or replace the column, set the destination
        col.replace_input_col = m_columnIndex;

        columnVect.add(col);

        int outport = 0;
        outputColumns[outport] = columnVect;

        String[] outColStruct = new String[1];
        outColStruct[0] = m_outputColumnStruct;

        boolean[] redoDataTableSpec = new boolean[1];
        Vector[] dataColumnSpecCreators = new Vector[1];

        for (int i = 0; i < 1; i++)
            dataColumnSpecCreators[i] = new Vector();

        // Spec creators are filled for port 0 only, matching the single output port.
        NodeUtils.createDataTableSpec(inSpecs[outport], 0, outputColumns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);

        DataTableSpec[] dts = new DataTableSpec[1];

        int i = 0;
        
            int j = 0;

            // Spec array is sized from the creators built above, so every creator gives one column
            // in order.
            DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];

            DataColumnSpecCreator dcsc = null;

            for (Enumeration dcscElements = dataColumnSpecCreators[i].elements(); dcscElements.hasMoreElements(); ) {
                dcsc = (DataColumnSpecCreator)dcscElements.nextElement();
                allDataColumnSpecsForTable[j] = dcsc.createSpec();
                j++;
            }

            dts[i] = new DataTableSpec(allDataColumnSpecsForTable);

        return dts;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        
        // Keys must match those read in loadValidatedSettingsFrom; a renamed key is silently
        // ignored on load.
        settings.addString("column_name", m_columnName);
        settings.addString("output_column_struct", m_outputColumnStruct);
        settings.addString("output_type", m_outputType);
        settings.addBoolean("use_output_column_name", m_useOutputColumnName);
        settings.addString("output_column_name", m_outputColumnName);
        settings.addBoolean(CFG_MOVE_TRAJ, m_moveTraj);
        settings.addString(CFG_NEW_TRAJ_DIR, m_newTrajDir);
        settings.addBoolean(CFG_CHANGE_BASENAME, m_changeBasename);
        settings.addString(CFG_BASENAME, m_basename);
        settings.addString(CFG_MD_CFG, m_cfgData);
        settings.addString(CFG_MSJ, m_msjData);
        settings.addString(CFG_COMMAND_ARGS, m_commandArgs);
        settings.addString("hostname", m_hostname);
        settings.addString(CFG_NPROCS, m_nprocs);
        // The plugin version is written with every save and printed by printPluginVersion when
        // settings are loaded.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
    throws InvalidSettingsException {
        
        printPluginVersion(settings);

        // Each key is read in its own try block, so a missing key keeps the field's current value
        // instead of failing the load.
        try {
            m_columnName = settings.getString("column_name");

        } catch (InvalidSettingsException isex) {
            
        }

        // These four are read together: if one is missing, the ones after it in this block are
        // also skipped, and only this block logs the problem.
        try {
            m_outputColumnStruct = settings.getString("output_column_struct");
            m_outputType = settings.getString("output_type");
            m_useOutputColumnName = settings.getBoolean("use_output_column_name");
            m_outputColumnName = settings.getString("output_column_name");
            
        } catch (InvalidSettingsException isex) { 
            
            logger.debug(isex.getMessage());
        }

        try {
            m_moveTraj = settings.getBoolean(CFG_MOVE_TRAJ);
        } catch (InvalidSettingsException isex) {

        }
        
        try {
            m_newTrajDir = settings.getString(CFG_NEW_TRAJ_DIR);
        } catch (InvalidSettingsException isex) {

        }
        
        try {
            m_changeBasename = settings.getBoolean(CFG_CHANGE_BASENAME);
        } catch (InvalidSettingsException isex) {

        }
        try {
            m_basename = settings.getString(CFG_BASENAME);
        } catch (InvalidSettingsException isex) {

        }
        
        try {
            m_cfgData = settings.getString(CFG_MD_CFG);
        } catch (InvalidSettingsException isex) {

        }
        
        try {
            m_msjData = settings.getString(CFG_MSJ);
        } catch (InvalidSettingsException isex) {

        }
        
        try {
            m_commandArgs = settings.getString(CFG_COMMAND_ARGS);
        } catch (InvalidSettingsException isex) {

        }
        
        // The hostname is normalized as it is loaded; any failure keeps the previous host.
        try {
            m_hostname = settings.getString("hostname");
            m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
        } catch (Exception isex) {

        }
        
        // The deprecated cpu count is still loaded so older and newer settings round-trip, and a
        // missing key only logs a warning.
        try {
            m_nprocs = settings.getString(CFG_NPROCS);
        } catch (Exception hex) {
            logger.warn(hex.getMessage());
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

    }
}
