package com.draralin.knime.node.taskpanels;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortType;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.util.Pair;

public abstract class TaskPanelNodeModel extends SchroNodeModel {



    private int m_numInports;
    private int m_numOutports;
    /**
     * Set in the constructor from the abstract inport() and outport().
     */
    private int m_inport = 0;
    private int m_outport = 0;

    //Input and output settings
    private String[] m_allowedInputTypes;
    private String m_columnName = "";
    /**
     * Resolved in configure from m_columnName.
     */
    private int m_columnIndex = 0;
    private TypeObject m_inTypeObj;
    protected String m_outputColumnStruct = "Output only";
    protected String m_outputType = "Maestro";
    boolean m_useOutputColumnName = false;
    String m_outputColumnName = "";


    /**
     * These arrays are indexed by output port. They are allocated in calculateOutputDTS, so they
     * stay null until configure.
     */
    protected Vector<NodeUtils.Column>[] m_outputColumnsArr = null;
    protected String[] m_outputColumnStructsArr = null;
    protected boolean[] m_redoDataTableSpecArr = null;
    protected Vector<DataColumnSpecCreator>[] m_dataColumnSpecCreatorsArr = null;
    protected DataColumnSpec[][] m_dataColumnSpecsArr = null;
    protected DataTableSpec[] m_outputDataTableSpecsArr = null;

    private BufferedDataTable[] m_inData;

    // Set by the exec thread when updating the command, starting a process or waiting for it fails.
    private Exception m_execError = null;


    // the settings key which is used to retrieve and
    // store the settings (from the dialog or from a settings file)
    static final String CFG_PANEL_SETTINGS = "panel_settings";

    //Internal settings
    private String m_panelSettings = "";

    protected static final String CFG_COMMAND = "command";
    private String m_origCommand = "";

    /* Keep a SCommand directly (not through the m_origCommand) so that parsing of flowVariables,
     * column etc can be done by the base class and doesn't have to be explicitly added by the child
     */
    private SCommand m_command = null;

    static final String CFG_NJOBS = "njobs";
    private String m_njobs = "1";
    static final String CFG_NSUBJOBS = "nsubjobs";
    private String m_nsubjobs = "1";


    protected TaskPanelNodeModel(int nrInDataPorts, int nrOutDataPorts, int numViews) {
        super(nrInDataPorts, nrOutDataPorts, numViews);
        m_numInports = nrInDataPorts;
        m_numOutports = nrOutDataPorts;
        // These overridable calls run before any subclass constructor body, so inport(),
        // outport(), flowVariablePrefix() and allowedInputTypes() must not depend on subclass
        // instance fields.
        m_inport = inport();
        m_outport = outport();
        m_flowVariablePrefix = flowVariablePrefix();
        m_allowedInputTypes = allowedInputTypes();
    }

    protected TaskPanelNodeModel(PortType[] inPortTypes, PortType[] outPortTypes, int numViews) {
        super(inPortTypes, outPortTypes, numViews);
        m_numInports = inPortTypes.length;
        m_numOutports = outPortTypes.length;
        m_inport = inport();
        m_outport = outport();
        m_flowVariablePrefix = flowVariablePrefix();
        m_allowedInputTypes = allowedInputTypes();
    }


    /**
     * @return index of the input port whose data should be executed
     */
    protected abstract int inport();
    /**
     * @return index of the output port where the output data should go
     */
    protected abstract int outport();

    /**
     * @return array of TypeObject strings that represent the input formats allowed
     */
    protected abstract String[] allowedInputTypes();

    /**
     * @return the input type for the derived node model
     */
    protected TypeObject inType() {
        return m_inTypeObj;
    }

    /**
     * @return standard output file for this node
     */
    protected abstract File outputFile();

    /**
     * Optional to implement. Must be implemented in derived class if execution for each row is supported.
     * @param rowNum row number, starting at 1
     * @return output file for a given row number. Not used unless forEachRow returns true
     */
    protected File outputFile(int rowNum) {
        // Logs an error only when per-row execution is enabled; the return value is null either
        // way.
        if (forEachRow()) {
            logger.error("outputFile(rowNum) must be implemented in derived class if execution for each row is supported");
        }
        return null;
    }

    /**
     * @return total number of rows of data to process
     * Not used unless forEachRow returns true
     */
    public int rowCount(int inport) {
        // Only usable after execute has stored the input tables. The long size is cast to int, so
        // this holds only for tables up to Integer.MAX_VALUE rows.
        return (int) m_inData[inport].size();
    };

    /**
     * @return if the derived class requires starting one instance of execution for each row
     * Default is false.
     */
    protected boolean forEachRow() {
        return false;
    };

    /**
     * @return if the derived class wants to group the output instead of using 'rowKey'
     * Default is true.
     */
    protected boolean groupOutput() {
        return true;
    };



    /**
     * Defaults to jobname appended with row number
     * @param row row number (1:N)
     * @return a jobname as a string
     */
    protected String rowJobname(int row) {
        // For example, a jobname "job" and row 3 give "job_3".
        return String.format("%s_%s", m_jobname, row);
    };

    /**
     * @return default command to run for this node - defaults to empty string
     */
    protected String getDefaultCommand() {
        return "";
    };

    /** @return command to run from settings or from default if no settings set */
    protected String getOriginalCommand() {
        // An empty stored command counts as unset and falls back to the default.
        return m_origCommand.isEmpty() ? getDefaultCommand() : m_origCommand;
    };

    /** Sets the command to run that is stored in the settings */
    protected void setOriginalCommand(String origCommand) {
        m_origCommand = origCommand;
    };

    /** @return command that is finally executed after parsing for file-level flow variables */
    protected SCommand getCommand() {
        return m_command;
    };


    /** This is used to differentiate flow variables that aren't class typed. Should be overridden in child node and returned
     *  like protected String flowVariablePrefix() {return "LG_"}
     *  It defaults to empty string so empty string matching isn't required
     *  @return string to distinguish non-class standard flow variables from file-level flow variables
     */
    protected String flowVariablePrefix() {
        return "";
    }



    protected String nprocs() {
        return m_njobs;
    }

    protected void setNprocs(String nprocs) {
        m_njobs = nprocs;
    }

    protected String nsubjobs() {
        return m_nsubjobs;
    }

    protected void setNsubjobs(String nsubjobs) {
        m_nsubjobs = nsubjobs;
    }


    @Override
    protected BufferedDataTable[] execute(BufferedDataTable[] inData) throws Exception {
        //Check to see if the command is empty
        if (m_command.isEmpty()) {
            String message = "Command is empty. Node must be configured at least once using the python panel";
            throw new Exception(message);
        }
        // Stored before the exec thread and rowCount() use it; both read m_inData[m_inport].
        m_inData = inData;

        //Create a map of input key to title:
        HashMap<String, String> keyToTitle = new HashMap<String, String>();

        //Write the inputs files to the temp dir
        writeInputFiles(inData, m_columnName, m_columnIndex, keyToTitle);

        //Execute the command in a separate thread
        m_execError = null;
        createExecThread(m_command);
        setStatus(SchroNodeModel.Status.RUNNING);
        executeAndUpdateViews();


        if (m_isCanceled) {
            // Cancellation occurred while executing the processes
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            //Delete temp files
            if (DraralinUIPlugin.deleteTempFiles()) m_tempFileObj.cleanup();
            beforeCanceledException();
            throw new Exception("Canceled");
        }

        if (m_execError != null) {
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) m_tempFileObj.cleanup();
            setStatus(Status.ERROR);
            throw m_execError;
        }


        String[][] outputFileNames = null;
        String[][][] outputFileNamesARR = null;
        if (forEachRow()) {
            // Only the slot for m_outport is filled; the other ports stay null. For example, 3
            // input rows give outputFileNamesARR[m_outport] as 3 arrays of one name each.
            outputFileNamesARR = new String[m_numOutports][][];
            int rowCount = rowCount(m_inport);
            outputFileNamesARR[m_outport] = new String[rowCount][];
            for (int row = 0; row < rowCount; row++) {
                outputFileNamesARR[m_outport][row] = new String[1];
            }
        } else {
            // There is only one row of output file(s) for each outport.
            outputFileNames = new String[m_numOutports][1];
        }


        //Populate output files
        if (forEachRow()) {
            populateOutputFiles(outputFileNamesARR);
            checkOutputFiles(outputFileNamesARR);
        } else {
            populateOutputFiles(outputFileNames);
            checkOutputFiles(outputFileNames);
        }



        //Add special code here for processing maes files if needed
        logger.info("Preparing output");
        BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];

        // The containers must exist before prepareOutput writes rows into them for each mapping.
        MAEFileUtils.populateDataContainers(bdc, m_outputDataTableSpecsArr, m_exec);

        // Per-port state shared by every prepareOutput call, initialised to empty or false for
        // each port.
        String[] viewText = new String[m_numOutports];
        boolean[] viewShouldLogOnError = new boolean[m_numOutports];
        boolean[] hasErrorsForLine = new boolean[m_numOutports];
        for (int idx = 0; idx < m_numOutports; idx++) {
            viewText[idx] = "";
            viewShouldLogOnError[idx] = false;
            hasErrorsForLine[idx] = false;
        }

        // Carry out the operation outlined by the derived class
        try {
            // Each pair maps an input port to an output port. See portMappings().
            for (Pair<Integer, Integer> portmap : portMappings()) {
                int inport = portmap.getFirst();
                int outport = portmap.getSecond();
                // An inport of -1 means the mapping has no input table, so prepareOutput gets null
                // instead of inData.
                BufferedDataTable[] tmpIndata = (inport == -1) ? null : inData;

                NodeUtils.prepareOutput(tmpIndata, inport, m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr,
                    m_redoDataTableSpecArr, forEachRow(), outport, m_outputColumnsArr,
                    m_outputColumnStructsArr, outputFileNames, outputFileNamesARR, m_tempDir,
                    m_tempFileObj.getReaders(), m_tempFileObj.getFiles(), null, m_exec, keyToTitle,
                    groupOutput(), m_nodeName, logger, viewShouldLogOnError, viewText,
                    hasErrorsForLine, bdc);
            }


        } catch (OutOfMemoryError omex) {
            // Only a cancel ends as "Canceled". Other failures in output preparation set the
            // error state and are rethrown as they are.
            logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            setStatus(Status.ERROR);
            beforeCanceledException();
            throw omex;

        } catch (CanceledExecutionException ceex) {
            logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
            m_isRunning = false;
            m_status = "Canceled";
            m_isCanceled = true;
            notifyViews(this);
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) m_tempFileObj.cleanup();
            beforeCanceledException();
            throw new Exception("Canceled");
        } catch (Exception ex) {
            logger.error("Exception: Message='" + ex.getMessage() + "'");
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            setStatus(Status.ERROR);
            beforeCanceledException();
            throw ex;
        }

        // Delete all the flow variables that start with our prefix:
        resetFlowVariables(m_flowVariablePrefix);

        //Create output Buffered Data Table
        BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];
        // Runs after flow variables with this node's prefix have been reset.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, m_redoDataTableSpecArr,
            m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr, m_exec);


        return outputBT;
    }


    /**
     * All classes that have input files must implement this method.
     *
     * @param inData input data from the previous node
     * @param columnName name of the column (maestro) or key (SD) exposed by the node
     * @param columnIndex index of the column in the input data table
     * @param keyToTitle HashMap of key to title on return
     * @throws Exception throws Exception message indicating the type of error that occurred
     */
    protected abstract void writeInputFiles(BufferedDataTable[] inData, String columnName, int columnIndex,
                                            HashMap<String, String> keyToTitle) throws Exception;

    /**
     * Override this method if the default creation of the m_execThread is not enough for the derived class.
     */
    protected void createExecThread(final SCommand command) {
        // This only builds the thread; it is not started here.
        m_execThread = new Thread() {
            @Override
            public void run() {
                try {
                    // In per-row mode there is one process per input row, run one after another.
                    if (forEachRow()) {
                        // Loop over command execution for each row in the input table.
                        int rowNum = 1;
                        // Every row receives the same SCommand instance, so updateCommand
                        // overrides see whatever state the previous row left in it.
                        for (DataRow row : m_inData[m_inport]) {
                            // Update the row-specific command withh rowNumber and the row itself for flowvariables:
                            updateCommand(command, rowNum);
                            updateCommandForFlowVariables(command, row, rowNum);
                            //Push the command as a flowvariable
                            pushCommandFlowVariable(command.join());

                            // Start process here so we can immediately display the log view:
                            long startTime = System.currentTimeMillis();
                            // The process is started before the views are created and registered
                            // in m_allProcs before the cancel check. A cancel at this point stops
                            // further rows but leaves this process already started.
                            Process proc = command.exec(m_tempDir);
                            createViews(rowNum);
                            m_allProcs.add(proc);
                            if (m_isCanceled) break;
                            waitForJob(proc);
                            logger.infoWithFormat("Row #%s completed in %s", rowNum, getElapsedTime(startTime));
                            rowNum++;
                        }
                    } else {
                        // Only execute once for all the data in the input table:
                        updateCommand(command);
                        updateCommandForFlowVariables(command);
                        //Push the command as a flowvariable
                        pushCommandFlowVariable(command.join());
                        // Start process here so we can immediately display the log view:
                        long startTime = System.currentTimeMillis();
                        Process proc = command.exec(m_tempDir);
                        createViews();
                        m_allProcs.add(proc);
                        // Returns without waiting if canceled after the process was registered.
                        if (m_isCanceled) return;
                        waitForJob(proc);
                        logger.info("Completed time " + getElapsedTime(startTime));

                    }
                } catch (IOException | RuntimeException ioe) {
                    // A failure to start the command or an interrupt while waiting is kept for
                    // execute to rethrow, and the thread ends.
                    ioe.printStackTrace();
                    m_execError = ioe;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    m_execError = ie;
                }
            }
        };
    }

    /**
     * Updates the command (e.g. to add a new flag or argument) before it is executed.
     * Does nothing by default.
     */
    protected void updateCommand(SCommand command) {
    };

    /**
     * Same as updateCommand(command) above, except if rowNum is required for logic
     */
    protected void updateCommand(SCommand command, int rowNum) {
    };


    /**
     *  This alters the command based on flow variable substitution from both the node and file variables
     * @param command
     * @throws IOException
     */
    protected void updateCommandForFlowVariables(SCommand command) throws IOException {
        // Only substitute when a flow variable prefix is set.
        if (!m_flowVariablePrefix.isEmpty()) {
            Map<String, FlowVariable> fvMap = getFlowVariables();
            command.parseCommandForFlowVariables(
                fvMap,
                m_flowVariablePrefix,
                m_nodeName,
                true);
        }
    }

    /** Same as updateCommandForFlowVariables(command), but for the row being looped through */
    protected void updateCommandForFlowVariables(SCommand command, DataRow row, int rowNum) throws IOException {
        // Only substitute when a flow variable prefix is set; logging is enabled for the first row only.
        if (!m_flowVariablePrefix.isEmpty()) {
            Map<String, FlowVariable> fvMap = getFlowVariables();
            boolean enableLog = (rowNum == 1);
            command.parseCommandForFlowVariables(
                fvMap,
                m_flowVariablePrefix,
                m_nodeName,
                enableLog,
                m_inData[m_inport],
                row,
                rowNum,
                rowJobname(rowNum),
                m_tempDir);
        }
    }


    protected void populateOutputFiles(String[][] outputFileNames) {
        // Output files for each normal execution.
        int column = 0;
        outputFileNames[m_outport][column] = outputFile().getName();
    }


    protected void populateOutputFiles(String[][][] outputFileNamesArr) {
        // Output files for each execution over datarow
        int column = 0;
        for (int rowNum = 1; rowNum <= rowCount(m_inport); rowNum++) {
            // Rows are 1-based here and the array is 0-based, so row 1 goes to index 0.
            // outputFile(rowNum) must return non-null, and the default returns null.
            outputFileNamesArr[m_outport][rowNum-1][0] = outputFile(rowNum).getName();
        }
    }

    /**
     * Checks for existence of output file.
     *
     * @param outputFileNames
     * @throws FileNotFoundException
     */
    protected void checkOutputFiles(String[][] outputFileNames) throws FileNotFoundException {
        // Check for existence of output files before reading them to
        // give more informative error messages.

        int column = 0;
        // Only the first name of m_outport is checked, resolved against m_tempDir.
        String outfileName = outputFileNames[m_outport][0];
        File outfile = new File(m_tempDir, outfileName);
        if (outfile.exists() == false) {
            // The status is set to ERROR before throwing, so views reflect the failure.
            setStatus(Status.ERROR);
            throw new FileNotFoundException(String.format(
                "Output file '%s' does not exist.", outfile.getAbsolutePath()));
        }

    }

    protected void checkOutputFiles(String[][][] outputFileNamesArr) throws FileNotFoundException {
    }

    protected void createViews() {
        // Derived classes may override this to create views for each output port
    }

    protected void createViews(int rowNum) {
        // Derived classes may override this to create views for each output port
    }

    /**
     * Implement to override default input/output settings from TypeObject
     * and create DataColumnSpec for example
     */
    protected void calculateAdditionalSpecs() {
        // Does nothing by default - a hook for derived nodes
    };

    /**
     * @return properties to be extracted from the file, e.g. 'r_dock_LigandEfficiencyLE'
     * Should be unique per model, so ok to hardcode here
     */
    protected String[] propertiesToExtract() {
        return null;
    }

    /**
     * Create the output data table spec
     * @param inSpecs specs from KNIME input table
     */
    protected void calculateOutputDTS(DataTableSpec[] inSpecs) {
        // Every output-spec array is recreated on each configure.
        m_outputColumnsArr = new Vector[m_numOutports];
        m_outputColumnStructsArr = new String[m_numOutports];
        m_redoDataTableSpecArr = new boolean[m_numOutports];
        m_dataColumnSpecCreatorsArr = new Vector[m_numOutports];
        m_dataColumnSpecsArr = new DataColumnSpec[m_numOutports][];
        m_outputDataTableSpecsArr = new DataTableSpec[m_numOutports];

         // Set output columns to automatic name of default for target type
        Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
        // An empty name is replaced by the type's default. The default is then kept and saved with
        // the settings.
        if (m_outputColumnName.isEmpty()) {
            m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
        }
        NodeUtils.Column col = new NodeUtils.Column(
            m_outputColumnName,
            m_outputType,
            propertiesToExtract());
        // Links the output column to the input column index found in configure.
        col.replace_input_col = this.m_columnIndex;
        columnVect.add(col);

        //NB: Assume only one output
        m_outputColumnsArr[m_outport] = columnVect;
        m_outputColumnStructsArr[m_outport] = m_outputColumnStruct;
        //Use this hook to change settings other than on columns
        calculateAdditionalSpecs();

        // Initialize the column spec creators for each output port
        for (int i = 0; i < m_numOutports; ++i) {
            m_dataColumnSpecCreatorsArr[i] = new Vector<DataColumnSpecCreator>();
        }
        for (Pair<Integer, Integer> portmap :portMappings()) {
                int inport = portmap.getFirst();
                int outport = portmap.getSecond();
            DataTableSpec tmpInspec = null;
            // An inport of -1 has no input spec, so null is passed.
            if (inport != -1) {
                tmpInspec = inSpecs[inport];
            }
            NodeUtils.createDataTableSpec(tmpInspec, outport, m_outputColumnsArr,
                                          m_outputColumnStructsArr, m_dataColumnSpecCreatorsArr,
                                          m_dataColumnSpecsArr, m_redoDataTableSpecArr,
                m_outputDataTableSpecsArr);
        }
    }

    /**
     * Returns a list of one object of two port indices, the first being the input (-1 means treat as a separate input)
     * the second being the output.
     * Override if this relationship is different, e.g. if there is no equivalency.
     * @return list of pairs mapping input and output ports
     */
    protected List<Pair<Integer, Integer>> portMappings() {
        List<Pair<Integer, Integer>> portMappings = new ArrayList<Pair<Integer, Integer>>();
        // The default is one pair, from the main inport to the main outport.
        portMappings.add(Pair.create(inport(), outport()));
        return portMappings;
    }

    
    protected void doConfigure(DataTableSpec[] inSpecs) throws InvalidSettingsException {
        //Do nothing - a hook for further configure actions
    }

    @Override
    protected DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // This check also runs on every configure, not only when settings load.
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
        // validateSpecs returns the column actually used, which replaces the stored name.
        m_columnName = validateSpecs(inSpecs[m_inport], m_columnName, m_allowedInputTypes);
        m_inTypeObj = TypeObject.get(inSpecs[m_inport].getColumnSpec(m_columnName).getType());
        m_columnIndex = inSpecs[m_inport].findColumnIndex(m_columnName);
        // The column must exist in the input spec; a negative index means it was not found.
        if (m_columnIndex < 0) {
            throw new InvalidSettingsException(String.format("Input column '%s' not found", m_columnName));
        }
        // Rebuilt from settings on every configure, before doConfigure, so the hook can already
        // read getCommand().
        m_command = new SCommand(getOriginalCommand());
        doConfigure(inSpecs);
        // Runs after doConfigure so that hook's changes are visible when the output specs are
        // built.
        calculateOutputDTS(inSpecs);
        // Entries for ports not named in portMappings() stay null.
        return m_outputDataTableSpecsArr;
    }

    @Override
    protected void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
        printPluginVersion(settings);

        // Each key is read on its own, so a missing key keeps the current value instead of failing
        // the load.
        try {
            m_columnName = settings.getString("column_name");
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        
        try {
            m_outputColumnStruct = settings.getString("output_column_struct");
        } catch (InvalidSettingsException isex) {
            isex.printStackTrace();
        }

        // These three are read as a group. A missing key skips the keys after it, while any
        // earlier ones in the group are already assigned.
        try {
            m_outputType = settings.getString("output_type");
            m_useOutputColumnName = settings.getBoolean("use_output_column_name");
            m_outputColumnName = settings.getString("output_column_name");
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }

        try {
            m_panelSettings = settings.getString(CFG_PANEL_SETTINGS);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }

        try {
            m_origCommand = settings.getString(CFG_COMMAND);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }

        try {
            m_hostname = settings.getString("hostname");
            //Print warning if hostname is not in $DRARALIN/draralin.hosts if the option is available
            m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
        } catch (InvalidSettingsException isex) {
            this.logger.warn(isex.getMessage());
        }

        // Kept as a string.
        try {
            m_njobs = settings.getString(CFG_NJOBS);
        } catch (InvalidSettingsException e) {
            //Don't do anything - defaults to 1
        }
        try {
            m_nsubjobs = settings.getString(CFG_NSUBJOBS);
        } catch (InvalidSettingsException e) {
            //Don't do anything - defaults to 1
        }
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) {
        // The keys must match those read in loadValidatedSettingsFrom.
        settings.addString("column_name", m_columnName);
        settings.addString("output_column_struct", m_outputColumnStruct);
        settings.addString("output_type", m_outputType);
        settings.addBoolean("use_output_column_name", m_useOutputColumnName);
        settings.addString("output_column_name", m_outputColumnName);
        settings.addString(CFG_COMMAND, m_origCommand);
        settings.addString(CFG_PANEL_SETTINGS, m_panelSettings);
        settings.addString("hostname", m_hostname);
        settings.addString(CFG_NJOBS, m_njobs);
        settings.addString(CFG_NSUBJOBS, m_nsubjobs);
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }


    @Override
    protected void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
        // Nothing is rejected here, because loading tolerates every missing key.
        logger.debug("Nothing to validate for this node, as we have defaults for all settings");
    }


}
