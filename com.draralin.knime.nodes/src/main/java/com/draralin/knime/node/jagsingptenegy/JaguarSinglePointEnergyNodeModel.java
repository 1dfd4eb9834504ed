/*
 * Runs a single-point energy calculation for each structure in a chosen input column of a KNIME
 * table and returns the results as a new table. execute writes each structure cell to a numbered
 * temporary .mae file and collects backend command lines into a job list. A background thread runs
 * that whole list through one cmdRunner.py process, while a second thread copies the cmdRunner log
 * into the node's single view through MAEFileUtils. After the job thread joins, execute scans the
 * temp directory for numbered result files (structure, optional .log and .out, and extra files
 * defined by flow variables) and builds one output row per input row. The view fields are arrays
 * so the MAEFileUtils helpers can fill them in place, and settings, status and view text are saved
 * and restored through the settings and internals methods.
 */
package com.draralin.knime.node.jagsingptenegy;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.surface.SurfaceCell;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.Config;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.util.ThreadUtils;

/**
 * Extends SchroNodeModel, from which it inherits the status fields (m_isRunning, m_isCanceled,
 * m_isComplete, m_isError, m_status), m_hostname, m_exec, the job-list file name fields and the
 * cmdRunner bookkeeping used in execute.
 */
public class JaguarSinglePointEnergyNodeModel extends SchroNodeModel {
    /**
     * Set at the end of the constructor. Inside the anonymous thread classes in execute, this
     * refers to the thread object, so thisObj is what gets passed wherever the model itself is
     * needed.
     */
    JaguarSinglePointEnergyNodeModel thisObj = null;
    /**
     * Passed to NodeUtils.parseCmdForFlowVariables and used in log messages, so it should stay
     * fixed for flow variable handling to keep matching.
     */
    static String nodeName = "JaguarSinglePointEnergy";
    
    
    /**
     * One slot per process that feeds the view; execute sets it to null before each run and hands
     * it to the MAEFileUtils view helpers.
     */
    Process procs[] = new Process[1];
    boolean useWinRun[] = new boolean[1];
    boolean useWinSh[] = new boolean[1];
    boolean useWinNothing[] = new boolean[1];
    /**
     * Stays false here, so the view helpers read the view from files (viewFiles) rather than from
     * a process stream.
     */
    boolean executableHasViewThatReadsFromStream[] = new boolean[1];
    int viewStreamFromExec[] = new int[1];
    /**
     * The zero-length addTo arrays mean nothing is appended to the view from extra streams or
     * files; every loop over them in execute runs zero times.
     */
    int addToViewStreamFromExec[] = new int[0];
    int viewStream[] = new int[1];
    int addToViewStream[] = new int[0];
    int addToViewStreamViewNumber[] = new int[0];
    boolean viewIsStream[]=new boolean[1];
    boolean addToViewIsStream[]=new boolean[0];
    /**
     * Holds the single file whose contents the view shows; execute points it at the cmdRunner log
     * of the current job.
     */
    File viewFiles[] = new File[1];
    File addToViewFiles[] = new File[0];
    //   things from the UI
    //

    static String CFG_HAS_ERRORS = "has_errors";
    /**
     * Saved with the settings so loadValidatedSettingsFrom can show the warning about errors from
     * the last run again after a workflow is reopened.
     */
    boolean m_hasErrors = false;

    static String CFG_COLUMN_NAME = "column_name";
    /**
     * Name of the input column that holds the structures. configure clears it when the column is
     * not in the input spec and then picks the first MaestroValue-compatible column.
     */
    String m_columnName = "";

    /**
     * Set during execute to the name of the temporary input file for the row being prepared.
     */
    String m_fn_columnName = "";

    static String CFG_OUTPUT_INCLUDE = "output_include";
    /**
     * Include mode: all input columns are kept and the result column "CT" goes after them.
     */
    boolean m_outputInclude = false;

    static String CFG_OUTPUT_UPDATE = "output_update";
    /**
     * Update mode: the result column "CT" takes the place of the structure column. configure and
     * execute switch this on when none of the three output modes is set.
     */
    boolean m_outputUpdate = false;

    static String CFG_OUTPUT_NOTHING = "output_nothing";
    /**
     * Output-only mode: none of the input columns are copied, and the row holds only the result
     * and optional columns.
     */
    boolean m_outputJustOutput = false;

    static String CFG_INCLUDE_LOG = "include_log";
    boolean m_includeLog = false;

    static String CFG_INCLUDE_JAG_OUT = "include_jag_out";
    boolean m_includeJagOut = false;

    static String CFG_THEORY = "theory";
    /**
     * Passed unchanged as --theory on every row's command line.
     */
    String m_theory = "DFT";

    static String CFG_BASISSET = "setbasis";
    /**
     * Passed unchanged as --basis; the default "6-31G**" reaches the backend as is.
     */
    String m_setbasis = "6-31G**";

    static String CFG_SOLVENT_MODEL = "solvent_model";
    /**
     * The value "none" turns off the --solvent option; any other value is passed as --solventmodel
     * and also adds the solvent.
     */
    String m_solventModel = "none";

    static String CFG_SOLVENT = "solvent";
    /**
     * Passed as --solvent after execute maps two names that contain commas or spaces to single
     * tokens.
     */
    String m_solvent = "water";

    static String CFG_MOL_CHARGE = "mol_charge";
    /**
     * Passed as --molchg; the default "auto" is sent as that literal word.
     */
    public String m_molCharge = "auto";

    static String CFG_SPIN_MULT = "spin_multiplicity";
    public String m_spinMult = "1";

    static String CFG_JOB_NAME = "jobname";
    /**
     * execute replaces this with a random name on every run. It prefixes every temporary input,
     * result, status and log file, and it decides which files the delete.temp cleanup removes.
     */
    public String m_jobname = "";

    
    static final String CFG_NUM_PROCS = "num_procs";
    /**
     * Zero asks JobHostManager for the CPU count calculated for the host. Any value above one adds
     * --parallel to every command line.
     */
    private int m_numProcs = 1;
    

    public static NodeLogger logger = NodeLogger.getLogger(JaguarSinglePointEnergyNodeModel.class);

    //
    //   end of things from the UI
    //   things from the UI which need not be saved to the UI
    //
    //
    public boolean viewShouldLogOnError[] = new boolean[1];
    /**
     * Tells the view whether viewText is HTML; saved with the view text in saveInternals.
     */
    public boolean viewTextIsHTML[] = new boolean[1];
    /**
     * beforeViewText, viewText and afterViewText together make up the single view's contents;
     * MAEFileUtils fills them while the job runs.
     */
    public String beforeViewText[] = new String[1];
    public String viewText[] = new String[1];
    public String afterViewText[] = new String[1];

    /**
     * Set to the current time in milliseconds only when execute finishes without throwing.
     */
    public long m_endOfExecutionTime = 0;

    /**
     * Opened and advanced by the MAEFileUtils view helpers, then closed by
     * closeAllViewInputStreams when execute ends or fails.
     */
    public InputStream viewFilesIS [] = new InputStream[1];
    //   The InputStream's from the viewFiles[]
    public InputStream viewFilesIS2 [] = new InputStream[1];
    //   The InputStream's from the viewFiles[]
    public InputStream addToViewFilesIS [] = new InputStream[0];
    //   The InputStream's from the addToViewFiles[]
    public InputStream addToViewFilesIS2 [] = new InputStream[0];
    //   The InputStream's from the copies of the addToViewFiles[]
    public InputStream execISout[] = new InputStream[1];
    //   The InputStream's of STDOUT from the procs[]
    public InputStream execISerr[] = new InputStream[1];
    //   The InputStream's of STDERR from the procs[]






    Thread m_thread[]= new Thread[1];
    //   reference to the Process of the Execution
    public Process m_procArr[] = new Process[1];


    /**
     * Returns the current time as "HH:mm:ss MM.dd.yyyy". If formatting throws, it falls back to
     * the default locale's short-date, long-time format.
     */
    static String getDateString() {
        //
        //   Get current date
        //
        DateFormat dateFormat = null;
        Date startDate = null;
        String startDateString = null;
        SimpleDateFormat formatter = null;

        try {
           // Built inside the try so that any exception from the pattern or from formatting leads
           // to the fallback below.
           formatter = new SimpleDateFormat ( "HH:mm:ss MM.dd.yyyy");
           startDateString = formatter.format(Calendar.getInstance().getTime());
        } catch(Exception ex) {
           dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.LONG);
           startDate = Calendar.getInstance().getTime();
           startDateString = dateFormat.format(startDate);
        }
        return(startDateString);
    }





    //
    //    Clear the view of the given proc and notify the views if needed
    //
    public void clearProc(int i) { 
        // MAEFileUtils.clearProc does the work on the shared view arrays for view i and reports
        // whether anything shown changed.
        boolean needNotifyAtEnd = false;

        needNotifyAtEnd = MAEFileUtils.clearProc(
                viewFilesIS,
                viewFilesIS2,
                viewStreamFromExec,
                addToViewStreamFromExec,
                viewStream,
                viewText,
                addToViewStream,
                addToViewStreamViewNumber,
                addToViewFilesIS,
                addToViewFilesIS2,
                viewTextIsHTML,
                execISout,
                execISerr,
                logger,
                i);

        // Views are told to refresh only when the helper reports a change, which avoids needless
        // repaints.
        if (needNotifyAtEnd) {
           this.notifyViews(this);
        }
    }





    //
    //    Reload a process
    //
    public void reloadProc(int viewNumber) {
        // Hands every view array and the process slot to MAEFileUtils.reloadProc, which refills
        // the given view from its file or stream. The arrays are passed by reference, so the
        // helper's changes show up in this model's fields.
        MAEFileUtils.reloadProc(
                viewFilesIS,
                viewFilesIS2,
                viewStreamFromExec,
                addToViewStreamFromExec,
                viewStream,
                addToViewStream,
                addToViewFilesIS,
                addToViewFilesIS2,
                viewTextIsHTML,
                viewIsStream,
                addToViewIsStream,
                beforeViewText,
                afterViewText,
                viewFiles,
                addToViewFiles,
                executableHasViewThatReadsFromStream,
                execISout,
                execISerr,
                procs,    
                viewNumber);

    }





    /**
     * Constructor for the node model.
     */
    protected JaguarSinglePointEnergyNodeModel() {
        //   Specify that it needs one input table
        //   it outputs one output table
        super(1, 1);
        // Resets each shared array and setting to the field defaults, so a new model starts with
        // one empty view, no process and no output mode chosen until configure or execute applies
        // the update fallback.
        useWinSh[0] = false;
        useWinNothing[0] = false;
        executableHasViewThatReadsFromStream[0] = false;
        viewStreamFromExec = new int[1];
        addToViewStreamFromExec = new int[0];
        viewStream = new int[1];
        addToViewStream = new int[0];
        addToViewStreamViewNumber = new int[0];
        viewIsStream = new boolean[1];
        addToViewIsStream = new boolean[0];
        viewFiles = new File[1];
        addToViewFiles = new File[0];
        m_hasErrors = false;
        m_columnName = "";
        m_fn_columnName = "";
        m_outputInclude = false;
        m_outputUpdate = false;
        m_outputJustOutput = false;
        m_includeLog = false;
        m_includeJagOut = false;
        m_theory = "DFT";
        m_setbasis = "6-31G**";
        m_solventModel = "none";
        m_solvent = "water";
        m_molCharge = "auto";
        m_spinMult = "1";
        m_jobname = "";
                m_numProcs = 1;
        viewShouldLogOnError = new boolean[1];
        viewTextIsHTML = new boolean[1];
        beforeViewText = new String[1];
        viewText = new String[1];
        afterViewText = new String[1];
        m_endOfExecutionTime = 0;
        // Runs once for the single view. Empty strings rather than null mean later string
        // concatenation and saveInternals never meet a null view text.
        for (int i = 0; i < 1; i++) {
           beforeViewText[i] = "";
           viewText[i] = "";
           afterViewText[i] = "";
           viewTextIsHTML[i] = false;
               viewShouldLogOnError[i] = false;
        }
        viewFilesIS = new InputStream[1];
        viewFilesIS2 = new InputStream[1];
        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];
        execISout = new InputStream[1];
        execISerr = new InputStream[1];
        m_thread = new Thread[1];
        m_thread[0] = null;
        m_procArr = new Process[1];
        m_procArr[0] = null;
        // Set last, once every field the threads will read has been initialised.
        thisObj = this;
    }






    /**
     * Execute the executable
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        int i = 0;
        String newline = MAEFileUtils.newline;
        // The inherited job-id list is cleared so jobs from an earlier run are not waited for
        // again.
        allJobIdsToWaitFor.removeAllElements();
        // Every temporary file and reader opened during the run is recorded here so
        // releaseTempResources or the final cleanup can close and delete them on every exit path.
        final Vector<File> allTempFiles = new Vector<File>();
        final Vector<Reader> allTempReaders = new Vector<Reader>();

               
               
        // The license is checked before any file, process or view state is touched.
        if (!DraralinUIPlugin.getHasLicense()) {
           throw new Exception("License is not correctly set");
        }

        // The temp directory comes from the plugin preference store. Inputs, job lists, the
        // cmdRunner log and all result files live there, so a missing directory stops the run at
        // once.
        String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        final File tmpDirF = new File(tmpDirStrF);
        if (tmpDirF.exists()==false || tmpDirF.isDirectory()==false) {
           throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }
        // The view is emptied so text from the previous run does not show while the new job
        // starts.
        for (i = 0; i < 1; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = false;
        }
                
        // When the DRARALIN environment variable is missing, the error status is pushed to the
        // views before throwing, so the view shows the failure and not a stale state.
        String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
        if (draralinVarTMP == null) {
           FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
           m_isComplete = false;
           m_isCanceled = false;
           m_isRunning = false;
           m_isError = true;
           m_status = "Error";
           notifyViews(this);
           throw e;
        }
        // The trailing separator lets "run" be appended directly when the cmdRunner command is
        // built.
        final String draralinVar = draralinVarTMP+MAEFileUtils.separator;
                // A new name on every run keeps the files of different runs apart. Random.nextInt
                // can be negative, so a name such as "jaguar_single_point_energy_-42" is possible.
                m_jobname = "jaguar_single_point_energy_" + new Random().nextInt();

        final boolean addSolvent = (!m_solventModel.equals("none"));
        String solventArg = m_solvent;
        // Two solvent names that contain a comma or space are mapped to single command-line
        // tokens. Any other name, such as "water", is passed unchanged.
        if (m_solvent.equals("1,2-dichloroethane")) {
            solventArg = "dichloroethane";
        } else if (m_solvent.equals("carbon tetrachloride")) {
            solventArg = "carbon_tet";
        }
        final String solventArgument = solventArg;

        // Same fallback as configure. Because it changes the field itself, update mode is also
        // what saveSettingsTo stores afterwards.
        if ((m_outputInclude == false) && (m_outputUpdate == false) && (m_outputJustOutput == false)) {
            m_outputUpdate = true;
        }
        // Final copies are taken so the anonymous classes below can read the chosen output mode.
        final boolean onlyIncludeInput = m_outputInclude;
        final boolean replaceColumn = m_outputUpdate;

        final File tmpDir = tmpDirF;

        m_exec = exec;

        int cmdlineIndex = 0;
        // There is only one command line at a time, and it is rebuilt for every row. The last
        // value is read again after the job to pick the result file suffix.
        final String cmdlines[] = new String[1];
           
        // hasErrors becomes true when any output row has a missing cell. hasAllErrors starts true
        // and is cleared by the first row without errors.
        final boolean hasErrors[] = new boolean[1];
        final boolean hasAllErrors[] = new boolean[1];
        final boolean hasErrorsForLine[] = new boolean[1];

        for (cmdlineIndex = 0; cmdlineIndex < 1; cmdlineIndex++) {

           hasErrors[cmdlineIndex] = false;
           hasAllErrors[cmdlineIndex] = true;
           hasErrorsForLine[cmdlineIndex] = false;

        }
        for (i = 0; i < 1; i++) {
           procs[i] = null;
        }
        for (i = 0; i < 1; i++) {
           viewStreamFromExec[i] = 0;
           viewStream[i] = 0;
           viewIsStream[i] = false;
           viewFiles[i] = null;
        }
        // The bounds are zero, so these resets of the addTo arrays never run.
        for (i = 0; i < 0; i++) {
           addToViewStreamFromExec[i] = 0;
           addToViewStream[i] = 0;
           addToViewStreamViewNumber[i] = 0;
           addToViewFiles[i] = null;
           addToViewIsStream[i] = false;
        }

        // Passed to the flow-variable parser and to resetFlowVariables at the end. The
        // output-column scan below checks the same literal, "JaguarSPE|".
        final String flowVariablePrefix = "JaguarSPE";

        //     Get the flow variables here once
        //
        final Map<String, FlowVariable> flow_variable_map = getAvailableFlowVariables(NodeUtils.ALL_FLOWVAR_TYPES);


        // The command that invokes the backend script jaguarCLI.py. It begins every row's command
        // line and is pushed as the "backend" flow variable after a successful run.
        final String backend = MAEFileUtils.prepareScriptCmd("jaguarCLI.py");

        final BufferedDataTable finData[] = inData;

        // An IOException inside the job thread is stored here, and execute rethrows it after the
        // join. A cancel from the thread arrives as InterruptedException, is only printed, and is
        // found later through m_isCanceled.
        final IOException[] execError = new IOException[1];
        // Writes the job list and the input files, then runs cmdRunner over the list and waits for
        // it. All of this happens off the calling thread so execute can start the view-updating
        // thread beside it.
        final Thread execThread =
           new ThreadUtils.ThreadWithContext() {
             @Override
             public void runWithContext() {
                 try {
                     Process proc = null;
                     // Starts at 1 and advances for every input row, including skipped ones, so
                     // row N's files are named "<jobname>_in_N.mae" and "<jobname>_N".
                     int m_rowNumber = 1;
                     // In shared-command mode only the first row writes a command line, and that
                     // line reads every row's files from the job-files list.
                     boolean cmdlineWritten = false;
                     MAEFileUtils.loadFileToScriptTempIfNotExists("jaguarCLI.py", logger);
                     logger.info("Starting to execute "+finData[0].size()+" Rows...");

                     long prevAllTime = System.currentTimeMillis();
                     // Two temporary files: the job-files list holds "input.mae jobname" pairs,
                     // and the job list holds the command lines cmdRunner executes. Both are also
                     // recorded for cleanup.
                     final File jobFilesFile = File.createTempFile(m_jobname, "_jobfiles.dat", tmpDir);
                     jobFilesFile.deleteOnExit();
                     allTempFiles.add(jobFilesFile);
                     jobfiles_filename = jobFilesFile.getAbsolutePath();
                     final File jobListFile = File.createTempFile(m_jobname, "_joblist.cmd", tmpDir);
                     jobListFile.deleteOnExit();
                     allTempFiles.add(jobListFile);
                     joblist_filename = jobListFile.getAbsolutePath();
                     FileWriter jobListWriter = new FileWriter(jobListFile);
                     FileWriter jobFilesWriter = new FileWriter(jobFilesFile);
                     if (MAEFileUtils.isWindows) {
                         MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                     }
                     final String hostname = JobHostManager.prepareHostString(m_hostname, false);
                     // Example: with m_numProcs 0 the CPU count comes from JobHostManager for
                     // m_hostname; with 4, the command gets " --parallel=4".
                     final int cpus = ((m_numProcs==0)?JobHostManager.getCalculatedCpus(m_hostname):m_numProcs);

                     // Resolved once by name; configure has already checked that the column exists
                     // and holds MaestroValue cells.
                     final int colNum = finData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
                     RowIterator ri = finData[0].iterator();
                     try {
                     while (ri.hasNext()) {
                         DataRow dr = ri.next();
                         long prevTime = System.currentTimeMillis();
                         // Rebuilt from the backend command on every row, so options from an
                         // earlier row never carry over.
                         cmdlines[0] = backend+"  --generate-cmdline --protocol=spe ";
                         if (cpus > 1) {
                             cmdlines[0] += " --parallel="+cpus;
                         }
                         File inputFile = new File(tmpDir+MAEFileUtils.separator+m_jobname+"_in_"+m_rowNumber+".mae");
                         inputFile.deleteOnExit();
                         m_fn_columnName = inputFile.getName();
                         // A missing cell gets no input file and no job entry, but its row number
                         // is still used up, so later rows keep the numbers of their input
                         // positions.
                         if (dr.getCell(colNum).isMissing()) {
                             m_rowNumber++;
                             logger.info("Skipping row '"+m_rowNumber+"' - empty cell found");
                             continue;
                         }
                         long prevTimeColumn = System.currentTimeMillis();
                         logger.info("Preparing input file '"+inputFile.getAbsolutePath()+"'");
                         // Writes the row's structure cell to the .mae file, using the input
                         // column's type to decide how the cell is written.
                         MAEFileUtils.writeInputFileForCell(
                                 inputFile, finData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType(), dr.getCell(colNum), -1, m_rowNumber, dr);
                         logger.info("Finished preparing file time "+((System.currentTimeMillis()-prevTimeColumn)/1000.0)+" seconds");
                         // Example for row 3 with the defaults: " --theory=DFT --basis=6-31G**
                         // --jobname=<jobname>_3 --molchg=auto --multip=1 --solventmodel=none ".
                         cmdlines[0] += " --theory="+m_theory;
                         cmdlines[0] += " --basis="+m_setbasis;
                         cmdlines[0] += " --jobname="+m_jobname+"_"+m_rowNumber;
                         cmdlines[0] += " --molchg="+m_molCharge;
                         cmdlines[0] += " --multip="+m_spinMult;
                         cmdlines[0] += " --solventmodel="+m_solventModel;
                         if (addSolvent) {
                             cmdlines[0] += " --solvent="+solventArgument;
                         } else {
                             cmdlines[0] += " ";
                         }
                         // The parser may rewrite the command from flow variables and, through
                         // options_from_col, choose between per-row command lines and one shared
                         // line. The final argument is true only for the first row.
                         boolean options_from_col[] = new boolean[1];
                         if (m_rowNumber == 1) {
                             cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, finData[0], dr,
                                                   m_rowNumber, tmpDir, m_jobname, options_from_col, cmdlines[0].trim(), flowVariablePrefix, logger, nodeName, true);
                         } else {
                             cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, finData[0], dr, 
                                                   m_rowNumber, tmpDir, m_jobname, options_from_col, cmdlines[0].trim(), flowVariablePrefix, logger, nodeName, false);
                         }
                             
                         // Shared-command mode: one line with --files-from is written on the first
                         // row, and each row then adds only its input and job-name pair to the
                         // job-files list.
                         if (options_from_col[0]==false) {
                             if (!cmdlineWritten) {
                                 cmdlineWritten = true;
                                 // On Windows the line is prefixed with the run.bat wrapper from
                                 // DRARALIN_KNIME_SCRIPTS, and the list path is converted with
                                 // convertFileName.
                                 if (MAEFileUtils.isWindows) {
                                     cmdlines[0] += " --debug --files-from="+MAEFileUtils.convertFileName(jobfiles_filename)+newline;
                                     jobListWriter.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat "+cmdlines[0]);
                                 } else {
                                     cmdlines[0] += " --debug --files-from="+jobfiles_filename+newline;
                                     jobListWriter.write(cmdlines[0]);
                                 }
                                 logger.info("cmdlines[0]='"+cmdlines[0]+"'");
                             }
                             jobFilesWriter.write(
                                 m_jobname+"_in_"+m_rowNumber+".mae"+" "+
                                 m_jobname+"_"+m_rowNumber+newline
                                 );
                         } else {
                             // Per-row mode: each row gets its own full line that names its input
                             // file directly with --input-file.
                             cmdlines[0] += " --debug --input-file="+m_jobname+"_in_"+m_rowNumber+".mae"+newline;
                             if (MAEFileUtils.isWindows) {
                                 jobListWriter.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat "+cmdlines[0]);
                             } else {
                                 jobListWriter.write(cmdlines[0]);
                             }
                             logger.info("cmdlines[0]='"+cmdlines[0]+"'");
                         }

                         logger.info("Row #"+m_rowNumber+" complete in "+((System.currentTimeMillis()-prevTime)/1000.0)+" seconds");

                         // The cancel check runs after each row is written, so a cancel during
                         // preparation stops before cmdRunner is started.
                         boolean isCan = false;
                         try {
                             m_exec.checkCanceled();
                         } catch (CanceledExecutionException cee) {
                             isCan = true;
                         }
                         if (isCan) {
                             m_isRunning = false;
                             m_status = "Canceled";
                             m_isCanceled = true;
                             notifyViews(this);
                             beforeCanceledException();
                             // Thrown to leave the row loop. The catch at the end of run only
                             // prints it, and execute learns of the cancel from m_isCanceled after
                             // the join.
                             throw new InterruptedException("Canceled");
                         }
                         m_rowNumber++;
                     }
                     } finally {
                         // Closed in finally so the lists are flushed and released even when a
                         // cancel or error leaves the loop early.
                         jobListWriter.close();
                         jobFilesWriter.close();
                     }
                     // Started before cmdRunner and handed the cmdRunnerProc array, not its value,
                     // so it sees the process once it is stored there. It checks the cmdRunner
                     // status against the job name and execution context while the job runs.
                     m_cmdRunnerStopThread[0] = new ThreadUtils.ThreadWithContext() {
                         @Override
                         public void runWithContext() {
                             MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(thisObj, logger, m_cmdRunnerStdOut, m_exec, tmpDir, m_jobname, cmdRunnerProc, true);
                         }
                     };
                     m_cmdRunnerStopThread[0].start();
                     String cmdline = "";
                     if (MAEFileUtils.isWindows) {
                         MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                         MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
                         // Runs cmdRunner.py on the chosen host through the DRARALIN "run"
                         // launcher. It writes "<jobname>.status" and executes each line of the
                         // job list with --expand-cmd.
                         cmdline =
                             "'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+
                             MAEFileUtils.getenv("DRARALIN")+MAEFileUtils.separator+"run -HOST "+hostname+" "+
                             MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"cmdRunner.py"+
                             " --debug --expand-cmd --status-file="+m_jobname+".status "+MAEFileUtils.convertFileName(joblist_filename);
                     } else {
                         MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
                         cmdline =
                             draralinVar+"run -HOST "+hostname+" "+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"cmdRunner.py"+
                             " --debug --expand-cmd --status-file="+m_jobname+".status "+joblist_filename;
                     }
                                             
                     logger.info("cmdline='"+cmdline+"'");
                     // Started with tmpDir as working directory, which is where the input files
                     // listed without a directory were written and where the status file and
                     // results appear.
                     proc = MAEFileUtils.exec(cmdline, null, tmpDir);
                     cmdRunnerProc[0] = proc;
                     // Logs the process output until it ends. The extra waitFor makes sure the
                     // process has exited, and any error from it is ignored.
                     MAEFileUtils.logAndWaitForProc(logger, proc, m_exec, true);
                     try {
                         cmdRunnerProc[0].waitFor();
                     } catch (Exception exc) {
                     }
                     // Cleared so the next run or the stop-watcher does not use this run's
                     // cmdRunner output, thread or job list.
                     m_cmdRunnerStdOut = null;
                     m_cmdRunnerStopThread[0] = null;
                     joblist_filename = "";
                     logger.info("All Rows Completed Total time: "+((System.currentTimeMillis()-prevAllTime)/1000.0)+" seconds");
                     // Set only after cmdRunner has finished, and execute clears it again after
                     // the join.
                     m_procArr[0] = proc;
                 } catch (IOException ioe) {
                     ioe.printStackTrace();
                     execError[0] = ioe;
                 } catch (InterruptedException ie) {
                     ie.printStackTrace();
                 }
             }
          };




        //
        //     The view shows the cmdRunner log file
        //
        viewFiles[0] = new File(tmpDir+MAEFileUtils.separator+m_jobname+"_cmdRunner.log");
        for (i = 0; i < 1; i++) {
            viewText[i] = "";
        }
        for (i = 0; i < 1; i++) {
            viewFilesIS[i] = null;
            viewFilesIS2[i] = null;
        }
        for (i = 0; i < 0; i++) {
            addToViewFilesIS[i] = null;
            addToViewFilesIS2[i] = null;
        }
        // Status is set to running and views are notified before the threads start, so the view
        // shows progress from the beginning.
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        notifyViews(this);

        execThread.start();
        // Inherited stop flag read by the view-updating helper; it is cleared before that thread
        // starts.
        m_stopThread[0] = false;
        // Waits on execThread and keeps refreshing the view arrays from the cmdRunner log until
        // the job thread ends or the stop flag is set.
        m_thread[0] = new ThreadUtils.ThreadWithContext() {
           @Override
           public void runWithContext() {
              MAEFileUtils.waitForExecThreadAndUpdateViews(
                  m_procArr,
                  execThread,
                  viewIsStream,
                  viewStream,
                  viewFilesIS,
                  viewFilesIS2,
                  viewTextIsHTML,
                  viewStreamFromExec,
                  beforeViewText,
                  afterViewText,
                  procs,
                  addToViewFiles,
                  addToViewFilesIS,
                  addToViewFilesIS2,
                  addToViewIsStream,
                  addToViewStream,
                  addToViewStreamViewNumber,
                  execISout,
                  execISerr,
                  executableHasViewThatReadsFromStream,
                  viewFiles,
                  addToViewStreamFromExec,
                  viewText,
                  logger,
                  thisObj,
                  m_stopThread,
                  m_thread,
                  tmpDir);
           }
        };
        // Cleared before the view thread starts, so it never sees a process from an earlier run.
        m_procArr[0] = null;
        m_thread[0].start();
        try {
           // execute blocks here until the job list has run or preparation was canceled; any error
           // from the join is ignored.
           execThread.join();
        } catch (Throwable T1) {
        }
        m_thread[0] = null;
        m_procArr[0] = null;

        // One final refresh after the job ends, so the view holds the complete log even if the
        // view thread read it before the last lines were written.
        MAEFileUtils.checkAndUpdateViews(thisObj, logger,
            viewFilesIS,
            viewFilesIS2,
            viewStreamFromExec,
            addToViewStreamFromExec,
            viewStream,
            viewText,
            addToViewStream,
            addToViewStreamViewNumber,
            addToViewFilesIS,
            addToViewFilesIS2,
            viewTextIsHTML,
            viewIsStream,
            addToViewIsStream,
            beforeViewText,
            afterViewText,
            viewFiles,
            addToViewFiles,
            executableHasViewThatReadsFromStream,
            execISout,
            execISerr,
            procs);

        // On cancel the readers and view streams are closed, and the temp files are deleted only
        // if the delete.temp preference is set, before throwing.
        if (m_isCanceled == true) {
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(
                viewFilesIS,
                viewFilesIS2,
                addToViewFilesIS,
                addToViewFilesIS2,
                execISout,
                execISerr);
            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
               // delete temporary files
               logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
               MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
               MAEFileUtils.clearFiles(allTempFiles);
            }
            beforeCanceledException();
            throw new Exception("Canceled");
        }
        // An I/O failure in the job thread becomes this method's exception after the same cleanup
        // as other error paths.
        if (execError[0] != null) {
            releaseTempResources(allTempReaders, allTempFiles, tmpDir);
            setStatus(Status.ERROR);
            throw execError[0];
        }


         // dataColumnSpecCreators holds the output column layout in order. redoDataTableSpec tells
         // populateOutputDataTables to rebuild the spec from those creators after column
         // properties change.
         boolean redoDataTableSpec[] = new boolean[1];
         BufferedDataTable outputBT[] = new BufferedDataTable[1];
         Vector dataColumnSpecCreators[] =
             new Vector[1];
         for (i = 0; i < 1; i++) {
             dataColumnSpecCreators[i] = new Vector();
         }
         DataColumnSpecCreator dcsc = null;


         int columnSpecsIndex;
         // Runs once, because the node has one output table.
         for (columnSpecsIndex = 0; columnSpecsIndex < 1; columnSpecsIndex++) {



            // Index of the result column "CT" in the layout, used later to attach the ct_fields
            // property to that column.
            int dcscPlace = -1;


            //
            //   Properties collected from all output structures,
            //   used for the ct_fields column property
            //
            HashSet<String> allPropsText = new HashSet<String>();
            HashSet<String> allPropsMae = new HashSet<String>();
            boolean finishedText = false;
            // Each becomes true once its column's ct_fields property has been attached, so the
            // property is set only once per run.
            boolean finishedMae = false;
            {
               (redoDataTableSpec)[columnSpecsIndex] = true;
               // In output-only mode "CT" stays at index 0, ahead of any optional columns.
               dcscPlace = (dataColumnSpecCreators)[columnSpecsIndex].size();
               (dataColumnSpecCreators)[columnSpecsIndex].add(
                  new DataColumnSpecCreator(
                      "CT",
                      DataType.getType(MaestroCell.class)));
               // Example: input [ID, Struct, CT], structure column Struct. Update mode gives [ID,
               // CT, CT_input] with the result at index 1. Include mode gives [ID, Struct,
               // CT_input, CT] with the result at index 3.
               if (onlyIncludeInput || replaceColumn) {
                  dcsc = (
                      (DataColumnSpecCreator)
                           (dataColumnSpecCreators)[columnSpecsIndex].
                               remove(0));
                  String oldColumnName = "";
                  int inDataVal = 0;
                  int colPlaceTmp = -1;
                  if (m_columnName != null) {
                     colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
                  }
                  for (inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
                     oldColumnName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();
                     {
                        DataColumnSpecCreator tmpDCSP;
                        if (onlyIncludeInput != true && colPlaceTmp == inDataVal) {
                           //  The output column takes the place of
                           //  the column being replaced
                           (dataColumnSpecCreators)[columnSpecsIndex].add(dcsc);
                        } else {
                           (dataColumnSpecCreators)[columnSpecsIndex].add(
                               tmpDCSP = (new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(inDataVal))));
                           // An input column already named "CT" is renamed with "_input" so it
                           // cannot clash with the result column.
                           if (oldColumnName.equals("CT") == true) {
                              tmpDCSP.setName(oldColumnName + "_input");
                           }
                        }

                     }
                  }
                  if (onlyIncludeInput) {
                     //  The output column goes after all the input columns
                     colPlaceTmp = (dataColumnSpecCreators)[columnSpecsIndex].size();
                     (dataColumnSpecCreators)[columnSpecsIndex].add(dcsc);
                  }
                  dcscPlace = colPlaceTmp;
               }

               // The Log and JaguarOutput text columns come after the structure columns and before
               // any flow-variable columns; the row-building code appends cells in this same
               // order.
               if (m_includeLog) {
                  (dataColumnSpecCreators)[columnSpecsIndex].add(
                      new DataColumnSpecCreator(
                          "Log",
                          TextFileCell.TYPE));
               }
               if (m_includeJagOut) {
                  (dataColumnSpecCreators)[columnSpecsIndex].add(
                      new DataColumnSpecCreator(
                          "JaguarOutput",
                          TextFileCell.TYPE));
               }

               // Flow variables named "JaguarSPE|<type>|<name>[|<name>...]" with a non-empty
               // string value add one column per name. For example, "JaguarSPE|surface|MO1|MO2"
               // with the value "_MO_" adds two SurfaceCell columns.
               List<NodeUtils.FlowColumn> additional_columns = new ArrayList<NodeUtils.FlowColumn>();
               //      Iterate through the flow variables.
               for (FlowVariable fv : flow_variable_map.values()) {
                   //  add the optional output columns that are defined
                   //  as flow variables. 
                   String var_name = fv.getName();

                   if (var_name.startsWith("JaguarSPE|")) {
                       StringTokenizer st = new StringTokenizer(var_name.trim(), "|");
                       // The prefix, a type and at least one column name are needed. Anything
                       // shorter is logged and ignored.
                       if (st.countTokens() < 3) {
                           logger.warn("Invalid flow variable format: "+ var_name+ ". Format should be JaguarSPE|<columntype>|<columnname>");
                           continue;
                       }
                       st.nextToken();   //skip the prefix
                       String type ="";
                       type = st.nextToken();
                       // Only the types "surface" and "maestro" are accepted, matching the
                       // SurfaceCell and MaestroCell columns created below.
                       if (!type.equals("surface") && !type.equals("maestro")) {
                           logger.warn("Invalid flow variable format: '"+ type+"' in flow variable: "+var_name +". The type should be 'surface' or 'maestro'");
                           continue;
                       }
                       ArrayList<String> col_names = new ArrayList<String>();
                       String col_name= ""; 
                       while (st.hasMoreTokens()) {
                           col_name = st.nextToken();
                           if (col_name.isEmpty()) {
                               logger.warn("Invalid flow variable format: "+ var_name+ ". column name is empty");
                               break;
                           }
                           //check if there is duplicate column name with inData. If it is, append "_flow" to the col_name
                           for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
                               String inpColumnName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();
                               if (inpColumnName.equals(col_name)) {
                                   col_name += "_flow";
                               }
                           }
                           col_names.add(col_name);
                       }
                       if (col_name.isEmpty()) {
                           continue;
                       }

                       String pattern = "";

                       // Only string variables with a non-blank value are used. The trimmed value
                       // is the file-name pattern, and integer and double variables are skipped
                       // without a warning.
                       switch (fv.getType()) {
                           case INTEGER:           
                           case DOUBLE:
                               continue;
                           case STRING:
                               if (!fv.getStringValue().trim().isEmpty()) {
                                  pattern = fv.getStringValue().trim();
                                  logger.info("Detected a "+nodeName+" flow variable: "+var_name+"="+pattern);
                               } else {
                                  logger.warn("Flow variable: "+var_name+" value is empty.");
                                  continue;
                               }
                               break;

                           default:
                               logger.warn("Unknown flow variable type: "+fv.getType());
                               continue;
                       }
                       // The position of each new column in the layout is recorded so missing-file
                       // handling can later attach properties to the right creator.
                       ArrayList<Integer> col_pos = new ArrayList<Integer>();
                       if (type.equals("surface")) {
                           for (int colIndex=0; colIndex < col_names.size(); colIndex++) {
                               col_pos.add((dataColumnSpecCreators)[columnSpecsIndex].size());
                               (dataColumnSpecCreators)[columnSpecsIndex].add(
                                 new DataColumnSpecCreator(
                                      col_names.get(colIndex),
                                      SurfaceCell.TYPE));
                           }
                       } else if (type.equals("maestro")) {
                           for (int colIndex=0; colIndex < col_names.size(); colIndex++) {
                               col_pos.add((dataColumnSpecCreators)[columnSpecsIndex].size());
                               (dataColumnSpecCreators)[columnSpecsIndex].add(
                                 new DataColumnSpecCreator(
                                      col_names.get(colIndex),
                                      DataType.getType(MaestroCell.class)));
                           }
                       }
                       // Names, positions, type and pattern are kept together so the row loop can
                       // rebuild the file pattern and fill these columns for each row.
                       NodeUtils.FlowColumn single_column = new NodeUtils.FlowColumn(col_names, col_pos, type, pattern);
                       additional_columns.add(single_column);
                   }
                }

               // outRowIterator supplies the input cells copied into include and update rows, and
               // keyRowIterator supplies the row keys; the two advance separately.
               RowIterator outRowIterator = inData[0].iterator();
               String currentUID = null;
               String currentRowID = null;
               DataRow currentDataRow = null;
               final BufferedDataContainer bdc[] = new BufferedDataContainer[1];
               DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[1][];

               // The output containers are created from the creators as they stand now;
               // populateOutputDataTables applies later property changes at the end.
               MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

               int rowID = 0;
               int colID = 0;


               long prevTimeOutput = System.currentTimeMillis();
               logger.info("Preparing output");

               RowIterator rowIterator = inData[0].iterator();

               // Each counter starts at 1 and goes up once per output row, so it matches the row
               // numbers used when the input files were named, skipped rows included.
               int maeFileNumber;
               maeFileNumber = 1;
               String maeFileNumberString = String.format("%d", new Integer(maeFileNumber));

               int logFileNumber;
               logFileNumber = 1;
               String logFileNumberString = String.format("%d", new Integer(logFileNumber));

               int outFileNumber;
               outFileNumber = 1;
               String outFileNumberString = String.format("%d", new Integer(outFileNumber));

               boolean continueToNextRow = true;
               boolean anyOutput = false;


               rowID = 0;

               colID = 0;
               DataRow keyDataRow = null;
               RowIterator keyRowIterator = null;
               // Records every key used, so no output row gets a key that is already in the table.
               final HashSet<String> allRowKeys = new HashSet<String>();

               if (inData.length > 0) {
                  keyRowIterator = inData[0].iterator();
               }



               // cmdlines[0] still holds the command built for the last input row. Results are
               // named "<jobname>_<n>-out.mae" when it contains " --pka-atom", otherwise
               // "<jobname>_<n>.01.mae"; for example, row 3 gives "<jobname>_3.01.mae".
               String outFileSuffix;
               if (cmdlines[0].contains(" --pka-atom")) {
                   outFileSuffix = "-out";
               } else {
                   outFileSuffix = ".01";
               }

               // Each pass tries to build one output row. The loop ends when rowID reaches the
               // input row count, when an ArrayIndexOutOfBoundsException occurs, or when include
               // or update mode runs out of input rows.
               while (continueToNextRow) {
                  hasErrorsForLine[0] = false;
                  if (keyRowIterator != null && keyRowIterator.hasNext()) {
                     keyDataRow = keyRowIterator.next();
                  } else {
                     keyDataRow = null;
                  }

                  RowKey rk = null;
                  if (keyDataRow != null) {
                     rk = keyDataRow.getKey();
                  } else {
                     // Keys come from the input rows. Once those run out, a key "Row<rowID>" is
                     // made up.
                     rk = new RowKey("Row"+rowID);
                  }
                  // Normally left by the break after one row. If the key has been used already,
                  // rowID advances and a key is derived again.
                  while (true) {
                     if (allRowKeys.contains(rk.toString()) == false) {
                        allRowKeys.add(rk.toString());
                        Vector allDataCells = new Vector();
                        try {


                           File outfile = new File(tmpDir, m_jobname+"_"+maeFileNumberString+outFileSuffix+".mae");
                            if (outfile.exists()) {
                               {
                                  StringBuffer sbText = new StringBuffer();
                                  BufferedReader brText = null;

                                  // The whole result file is read into memory, with
                                  // MAEFileUtils.newline added after each line.
                                  brText = new BufferedReader(new FileReader(outfile));
                                  allTempReaders.add(brText);

                                  String lineText = null;
                                  while ((lineText = brText.readLine()) != null) {
                                     sbText.append(lineText+MAEFileUtils.newline);
                                  }
                                  brText.close();
                                  String sbStringText = sbText.toString();
                                  // A file with no structure in it gives a missing cell and marks
                                  // the row as having errors.
                                  if (MAEFileUtils.hasAnyMaestro(sbStringText) == false){
                                     allDataCells.add(DataType.getMissingCell());
                                     hasErrorsForLine[0] = true;
                                  } else {
                                     int sbTextPlace = -1;
                                     // When the header marker is present, everything up to the
                                     // first "}" after it is dropped and only the structure text
                                     // that follows is kept. Without the marker the full file text
                                     // is used.
                                     if ((sbTextPlace = sbStringText.indexOf("s_m_m2io_version")) >= 0) {
                                        int sbTextEnd = -1;
                                        sbTextEnd = sbStringText.indexOf("}", sbTextPlace);
                                        Object cellStr = sbStringText.substring(sbTextEnd+1).trim();
                                        // Properties from every result structure are collected
                                        // into allPropsText to build the ct_fields column
                                        // property.
                                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allPropsText, m_exec, logger, tmpDirF, allTempFiles);
                                        allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
                                     } else {
                                        Object cellStr = sbText.toString();
                                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allPropsText, m_exec, logger, tmpDirF, allTempFiles);
                                        allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));

                                     }
                                  }
                               }
                               maeFileNumber++;
                               maeFileNumberString = String.format("%d", new Integer(maeFileNumber));
                            } else {
                               // A missing result file gives a missing cell. It also triggers
                               // attaching the ct_fields property built from the properties seen
                               // so far, which happens only once.
                               allDataCells.add(DataType.getMissingCell());
                               maeFileNumber++;
                               maeFileNumberString = String.format("%d", new Integer(maeFileNumber));

                               hasErrorsForLine[0] = true;
                               if (finishedText == false) {
                                  Hashtable<String,String> outProps = new Hashtable<String,String>();
                                  try {
                                     Iterator it;
                                     String ctFieldsString = "";
                                     String key;
                                     for (it = allPropsText.iterator(); it.hasNext(); ){
                                        key = (String)(it.next());
                                        // Example: collected properties a and b give "a\tb\t#
                                        // atoms\t# bonds\t" (or b before a), because HashSet order
                                        // is not fixed.
                                        ctFieldsString = ctFieldsString + key + "\t";
                                     }
                                     ctFieldsString +=  "# atoms" +"\t";
                                     ctFieldsString +=  "# bonds" +"\t";
                                     outProps.put("ct_fields", ctFieldsString);
                                  } catch (Exception ex) {
                                     ex.printStackTrace();
                                  }
                                  // create the DataColumnProperties
                                  dcsc = (
                                      (DataColumnSpecCreator)
                                      ((dataColumnSpecCreators)[columnSpecsIndex].get(dcscPlace)));
                                  DataColumnSpec dcs = dcsc.createSpec();
                                  DataColumnProperties dcp = dcs.getProperties();
                                  HashMap hm;
                                  hm = new HashMap();
                                  // add the ct_fields property to the column
                                  dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
                                  (redoDataTableSpec)[columnSpecsIndex] = true;
                                  finishedText = true;
                               }
                            }
                        } catch (ArrayIndexOutOfBoundsException aibe1) {
                           continueToNextRow = false;
                           if (finishedText == false) {
                              Hashtable<String,String> outProps = new Hashtable<String,String>();
                              try {
                                 Iterator it;
                                 String key;
                                 String ctFieldsString = "";
                                 for (it = allPropsText.iterator(); it.hasNext(); ){
                                    key = (String)(it.next());
                                    ctFieldsString = ctFieldsString + key + "\t";
                                 }
                                 ctFieldsString +=  "# atoms" +"\t";
                                 ctFieldsString +=  "# bonds" +"\t";
                                 outProps.put("ct_fields", ctFieldsString);
                              } catch (Exception ex) {
                                 ex.printStackTrace();
                              }
                              // create the DataColumnProperties
                              dcsc = (
                                  (DataColumnSpecCreator)
                                  ((dataColumnSpecCreators)[columnSpecsIndex].get(dcscPlace)));
                              DataColumnSpec dcs = dcsc.createSpec();
                              DataColumnProperties dcp = dcs.getProperties();
                              HashMap hm;
                              hm = new HashMap();
                              // add the ct_fields property to the column
                              dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
                              (redoDataTableSpec)[columnSpecsIndex] = true;
                              finishedText = true;
                           }
                        } catch (OutOfMemoryError ooe) {
                           logger.error("OutOfMemoryError: message='"+ooe.getMessage()+"'");
                           releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                           setStatus(Status.ERROR);
                           beforeCanceledException();
                           throw ooe;
                        } catch (Exception ex) {
                           logger.error("Exception: message='"+ex.getMessage()+"'");
                           releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                           setStatus(Status.ERROR);
                           beforeCanceledException();
                           throw ex;
                        }
                
                        // In include and update modes the result cell is taken out again and
                        // placed among the input cells, so the cells follow the column layout
                        // built above.
                        if (onlyIncludeInput || replaceColumn) {
                           if (allDataCells.isEmpty() == false) {
                              DataCell dataCell = ((DataCell)(allDataCells.remove(0)));
                              if (!dataCell.isMissing()) {
                                 String dataCellKey = MAEFileUtils.getKeyString(dataCell);
                                 MAEFileUtils.stripTitleDelimiter(dataCellKey);
                                 // The input row advances when the result's key differs from the
                                 // current row ID. On the first row currentRowID is null, so the
                                 // first input row is always taken.
                                 if (currentRowID == null || currentRowID.equals(dataCellKey) == false) {
                                    if (outRowIterator.hasNext()){
                                       currentDataRow = outRowIterator.next();
                                       currentUID = rk.toString();
                                       currentRowID = MAEFileUtils.stripTitleDelimiter(currentUID);
                                    }
                                 }
                              } else {
                                 // For a missing result the input row always advances. If no input
                                 // rows are left, no row is built and the loop stops.
                                 if (outRowIterator.hasNext()){
                                    currentDataRow = outRowIterator.next();
                                    currentUID = rk.toString();
                                    currentRowID = MAEFileUtils.stripTitleDelimiter(currentUID);
                                 } else {
                                    currentDataRow = null;
                                    continueToNextRow = false;
                                 }
                              }
                              //  Put the proper DataCell from the current DataRow into the Vector of allDataCells
                              if (currentDataRow != null) {
                                 int inDataVal = 0;
                                 int colPlaceTmp = -1;
                                 if (m_columnName != null) {
                                    colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
                                 }
                                 for (inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
                                    if ((onlyIncludeInput != true) && (inDataVal == colPlaceTmp)) {
                                       allDataCells.add(dataCell);
                                    } else {
                                       allDataCells.add(currentDataRow.getCell(inDataVal));
                                    }
                                 }
                                 if (onlyIncludeInput) {
                                     allDataCells.add(dataCell);
                                 }
                              }
                           }
                        }

                        if (m_includeLog) {
                           try {
                              // Log files are named "<jobname>_<n>.log"; a missing one gives a
                              // missing cell and marks the row as having errors.
                              File logFile = new File(tmpDir, String.format("%s_%s%s", m_jobname, logFileNumberString, ".log"));
                              if (logFile.exists()) {
                                 allDataCells.add(MAEFileUtils.createTextFileInstance(logFile));
                              } else {
                                 allDataCells.add(DataType.getMissingCell());
                                 hasErrorsForLine[0] = true;
                              }
                              // The counter advances whether or not the file existed, so numbering
                              // stays aligned with the input rows.
                              logFileNumber++;
                              logFileNumberString = String.format("%d", new Integer(logFileNumber));
                           } catch (ArrayIndexOutOfBoundsException aibe2) {
                              continueToNextRow = false;
                           } catch (OutOfMemoryError ooe) {
                              logger.error("OutOfMemoryError: message='"+ooe.getMessage()+"'");
                              releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                              setStatus(Status.ERROR);
                              beforeCanceledException();
                              throw ooe;
                           } catch (Exception ex) {
                              logger.error("Exception: message='"+ex.getMessage()+"'");
                              releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                              setStatus(Status.ERROR);
                              beforeCanceledException();
                              throw ex;
                           }
                        }

                        if (m_includeJagOut) {
                            try {
                                // Files named "<jobname>_<n>.out" fill the JaguarOutput column,
                                // and a missing file is handled as for the log.
                                File outFile = new File(tmpDir, String.format("%s_%s%s", m_jobname, outFileNumberString, ".out"));
                                if (outFile.exists()) {
                                    allDataCells.add(MAEFileUtils.createTextFileInstance(outFile));
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    hasErrorsForLine[0] = true;
                                }
                                outFileNumber++;
                                outFileNumberString = String.format("%d", new Integer(outFileNumber));
                            } catch (ArrayIndexOutOfBoundsException aibe2) {
                                continueToNextRow = false;
                            } catch (OutOfMemoryError ooe) {
                                logger.error("OutOfMemoryError: message='"+ooe.getMessage()+"'");
                                releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                                setStatus(Status.ERROR);
                                beforeCanceledException();
                                throw ooe;
                            } catch (Exception ex) {
                                logger.error("Exception: message='"+ex.getMessage()+"'");
                                releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                                setStatus(Status.ERROR);
                                beforeCanceledException();
                                throw ex;
                            }
                        }

                        //  create column entries from the flow variable output patterns
                        for (int idx = 0; idx < additional_columns.size(); idx++) {
                            final NodeUtils.FlowColumn single_column = additional_columns.get(idx);
                            final String pattern = single_column.pattern;
                            final String type = single_column.type;
                            final List<Integer> col_pos = single_column.positions;
                            final List<String> col_names = single_column.names;
                            String mo_pattern = "";

                            //pattern for MO objects is <jobname>_<row>_MO_*.vis
                            if (pattern.equals("_MO_")) {
                                mo_pattern = ".*.vis";
                            }

                            // The pattern is matched as a regular expression against file names in
                            // tmpDir. For example, "_MO_" on the third row becomes
                            // "<jobname>_3_MO_.*.vis".
                            final String file_pattern = m_jobname + "_" + Integer.toString(rowID+1) + pattern + mo_pattern;
                            File out_files [] = tmpDir.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) { 
                                    return name.matches(file_pattern);
                                }
                            });
                            // The files are sorted by path so they fill the columns in a fixed
                            // order.
                            Arrays.sort(out_files);
                            int start_col = 0;
                            //for MO objects, all output files will be in center of the column array.
                            if (pattern.equals("_MO_") && (col_names.size() > out_files.length)) {
                                // When there are fewer files than columns, the files go in the
                                // middle. For example, 5 columns and 3 files give start_col 1, so
                                // columns 1 to 3 are filled and columns 0 and 4 are missing.
                                start_col = (col_names.size() - out_files.length)/2;
                            }

                            File outfile = null;
                            int cnt = 0;
                            for (int cols=0; cols < col_names.size(); cols++) {
                               outfile = null;
                               if ((cols >= start_col) && (cnt < out_files.length)) {
                                   outfile = out_files[cnt];
                                   cnt++;
                               }
                               if (type.equals("surface")) {
                                   if (outfile != null && outfile.exists()) {
                                       // Surface files are read as raw bytes and wrapped in a
                                       // SurfaceCell; a missing file does not mark the row as
                                       // having errors.
                                       byte[] dataByteArray = MAEFileUtils.readBinaryFileIntoArray(outfile);
                                       allDataCells.add(MAEFileUtils.createSurfaceInstance(dataByteArray));
                                   } else {
                                       allDataCells.add(DataType.getMissingCell());
                                   }
                               } else if (type.equals("maestro")) {
                                   try {
                                       if (outfile != null && outfile.exists()) {
                                          StringBuffer sb_mae = new StringBuffer();
                                          BufferedReader br_mae = null;

                                          br_mae = new BufferedReader(new FileReader(outfile));
                                          allTempReaders.add(br_mae);

                                          String line_mae = null;
                                          while ((line_mae = br_mae.readLine()) != null) {
                                             sb_mae.append(line_mae+MAEFileUtils.newline);
                                          }
                                          br_mae.close();
                                          String sb_string_mae = sb_mae.toString();
                                          if (MAEFileUtils.hasAnyMaestro(sb_string_mae) == false){
                                             allDataCells.add(DataType.getMissingCell());
                                             hasErrorsForLine[0] = true;
                                             // Moves on to the next column after adding a missing
                                             // cell, so no structure cell is added for a file that
                                             // has no structure.
                                             continue;
                                          } 
                                          int sbMaePlace = -1;
                                          // The same header stripping as for the main result file;
                                          // the properties go into allPropsMae, which is kept
                                          // apart from the result column's properties.
                                          if ((sbMaePlace = sb_string_mae.indexOf("s_m_m2io_version")) >= 0) {
                                             int sbMaeEnd = -1;
                                             sbMaeEnd = sb_string_mae.indexOf("}", sbMaePlace);
                                             Object cellStr = sb_string_mae.substring(sbMaeEnd+1).trim();
                                             MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allPropsMae, m_exec, logger, tmpDirF, allTempFiles);
                                             allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
                                          } else {
                                             Object cellStr = sb_mae.toString();
                                             MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allPropsMae, m_exec, logger, tmpDirF, allTempFiles);
                                             allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));

                                          }
                                       } else {
                                          allDataCells.add(DataType.getMissingCell());
    
                                          hasErrorsForLine[0] = true;
                                          if (finishedMae == false) {
                                             // The first missing structure file attaches the
                                             // collected properties to that column's creator and
                                             // flags the spec to be rebuilt.
                                             MAEFileUtils.finishPopulatingAllPropertiesMaestro(allPropsMae, redoDataTableSpec, columnSpecsIndex, dataColumnSpecCreators, col_pos.get(cols));
                                             finishedMae = true;
                                          }
                                       }
                                   } catch (ArrayIndexOutOfBoundsException aibe1) {
                                      continueToNextRow = false;
                                      if (finishedMae == false) {
                                         MAEFileUtils.finishPopulatingAllPropertiesMaestro(allPropsMae, redoDataTableSpec, columnSpecsIndex, dataColumnSpecCreators, col_pos.get(cols));
                                         finishedMae = true;
                                     }
                                  } catch (OutOfMemoryError ooe) {
                                     logger.error("OutOfMemoryError: message='"+ooe.getMessage()+"'");
                                     releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                                     setStatus(Status.ERROR);
                                     beforeCanceledException();
                                     throw ooe;
                                  } catch (Exception ex) {
                                     logger.error("Exception: message='"+ex.getMessage()+"'");
                                     releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                                     setStatus(Status.ERROR);
                                     beforeCanceledException();
                                     throw ex;
                                  }
                              }
                            }
                        }
                        // rowID counts the rows already added. With 3 input rows, the fourth pass
                        // finds rowID 3 and stops without adding the row it was building.
                        if (rowID >= inData[0].getRowCount()) {
                           continueToNextRow = false;
                        }                        
                        boolean isCan = false;
                        try {
                           // Checked once per output row, so a cancel while the results are
                           // collected stops after cleanup instead of finishing the table.
                           exec.checkCanceled();
                        } catch (CanceledExecutionException cee) {
                           isCan = true;
                        }
                        if (isCan) {
                           m_isRunning = false;
                           m_status = "Canceled";
                           m_isCanceled = true;
                           notifyViews(this);
                           releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                           beforeCanceledException();
                           throw new Exception("Canceled");
                        }
                        if (continueToNextRow) {
                           // We have some valid output record this fact
                           anyOutput = true;
                           // output info to BufferedDataContainer
                           DataCell dc[] = new DataCell[allDataCells.size()];
                           int dcIndex = 0;
                           for (Enumeration elements = allDataCells.elements();
                                elements.hasMoreElements();) {
                              dc[dcIndex] = ((DataCell)(elements.nextElement()));
                              dcIndex++;
                           }
                           DataRow row = new DefaultRow(rk, dc);
                           bdc[columnSpecsIndex].addRowToTable(row);

                           //
                           //    The RowKey comes from the input row,
                           //    rowID is the index into the table
                           //
                           rowID++;
                           // A row with any missing optional cell sets hasErrors, which later
                           // becomes the node warning.
                           if (hasErrorsForLine[0]) {
                              hasErrors[0] = true;
                           }
                           if (hasAllErrors[0] && (hasErrorsForLine[0] == false)) {
                              hasAllErrors[0] = false;
                           }
                        }
                        break;
                     }
                     // Only reached when the key was already in allRowKeys; a new key is made and
                     // the inner loop tries again.
                     rowID++;
                     if (keyDataRow != null) {
                        rk = keyDataRow.getKey();
                     } else {
                        rk = new RowKey("Row"+rowID);
                     }
                  }
               }
               // No output rows at all means no result was found. The scripts variable is checked
               // and logged, the view thread is allowed to finish, and the view text is logged
               // before the error is thrown.
               if (anyOutput == false) {
                   JobHostManager.checkScriptsVariable(logger);
                   m_isComplete = false;
                   m_isCanceled = false;
                   m_isRunning = false;
                   m_isError = true;
                   m_status = "Error";
                   // Joined here so the last view text is in place before it is logged.
                   if (m_thread[0] != null && m_thread[0].isAlive()) {
                     m_thread[0].join();
                   }
                   notifyViews(this);
                   MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                   releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                   throw new Exception("Output files not found.");
               }

               logger.info("Finished preparing output: time "+((System.currentTimeMillis()-prevTimeOutput)/1000.0)+" seconds");

               // Old flow variables with the node prefix are removed before "backend" is pushed,
               // so values from earlier runs do not linger downstream.
               resetFlowVariables(flowVariablePrefix);
               pushFlowVariableString("backend", backend);

               // Closes the containers and, where redoDataTableSpec is set, applies the updated
               // creators, including the ct_fields properties, to the output spec.
               MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
            }
         }

         //
         //    Make sure to clean up all the Streams
         //

         MAEFileUtils.clearReaders(allTempReaders);
         MAEFileUtils.closeAllViewInputStreams(
                         viewFilesIS,
                         viewFilesIS2,
                         addToViewFilesIS,
                         addToViewFilesIS2,
                         execISout,
                         execISerr);

         // Temp files are deleted only when the delete.temp preference is set; otherwise inputs,
         // logs and results stay in tmpDir for inspection.
         if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            //  delete temporary files
            logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
            MAEFileUtils.clearFiles(allTempFiles);
        }
        
        // Stored in the field so saveSettingsTo keeps it and the warning can be shown again when
        // settings are loaded.
        m_hasErrors = hasErrors[0];
        if (m_hasErrors) {
           setWarningMessage("Results of last execution has error(s)");
        }

        exec.setProgress(1.0, "Finished");

        m_isRunning = false;
        m_status = "Finished";
        m_isComplete = true;

        notifyViews(this);

        // Cleared so cancel checks and helpers do not use this run's execution context after the
        // run ends.
        m_exec = null;

        m_endOfExecutionTime = System.currentTimeMillis();
        return (outputBT);
    }





    /**
     * The cleanup used on error and cancel paths inside the output loop: readers and view streams
     * are always closed, and files starting with m_jobname are deleted only when the delete.temp
     * preference is set.
     */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
            MAEFileUtils.clearFiles(allTempFiles);
        }
    }

    /**
     * Reset all the things we might have hanging around to reset.
     */
    @Override
    protected void reset() {
    }

    //
    //   Check the input column and the output settings
    //
    @Override
    protected DataTableSpec[] configure(final DataTableSpec inSpecs[]) throws InvalidSettingsException {
        // Collects messages about invalid settings; only the first one is thrown.
        Vector invalidSettingsStrings = new Vector();
        // Same fallback as execute: with no output mode chosen, update mode is switched on and
        // kept in the setting.
        if ((m_outputInclude == false) && (m_outputUpdate == false) && (m_outputJustOutput == false)) {
            m_outputUpdate = true;
        }
        final boolean onlyIncludeInput = m_outputInclude;
        final boolean replaceColumn = m_outputUpdate;

        String outColName = "CT";
            // The stored host string is checked and may be replaced by what
            // MAEFileUtils.checkFromHostString returns.
            m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
        //   It is not uncommon for inSpecs[0] to be null
        if ( (inSpecs != null) && (inSpecs[0] != null) && (m_columnName != null) ) {
            // A saved column name that is not in the current input is dropped, so the first
            // compatible column is chosen below.
            if (inSpecs[0].getColumnSpec(m_columnName) == null) {
                m_columnName = null;
            }
        }
        // Example: input [Name (string), Mol (MaestroValue)] with no saved name picks "Mol". The
        // search stops at the first compatible column.
        if ((m_columnName == null || m_columnName.trim().length() == 0) && (inSpecs != null) && (inSpecs[0] != null)) {
            for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
                DataType dt = inSpecs[0].getColumnSpec(i).getType();
                if (dt.isCompatible(MaestroValue.class) == true) {
                    m_columnName = inSpecs[0].getColumnSpec(i).getName();
                    break;
                }
            }
        }
        // Fails when no structure column could be found or the chosen one is not
        // MaestroValue-compatible, including when no input spec is available.
        if ( (m_columnName == null || m_columnName.trim().length() == 0) ||
             (inSpecs == null) ||
             (inSpecs[0] == null) ||
             (inSpecs[0].getColumnSpec(m_columnName) == null) ||
             (inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class) == false) )
        {
           invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
        }
        if (!invalidSettingsStrings.isEmpty()) {
            throw new InvalidSettingsException(String.valueOf(invalidSettingsStrings.get(0)));
        }
        // A null spec tells KNIME the output columns are not known before execution; they depend
        // on flow variables and on which result files appear.
        DataTableSpec[] dts = new DataTableSpec[1];
        dts[0] = null;
        return (dts);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
       // The key names here must match loadValidatedSettingsFrom and validateSettings, or saved
       // workflows will not load.
       settings.addBoolean(CFG_HAS_ERRORS, m_hasErrors);
       settings.addString(CFG_COLUMN_NAME, m_columnName);
       settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
       settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
       settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
       settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);
       settings.addBoolean(CFG_INCLUDE_JAG_OUT, m_includeJagOut);
       settings.addString(CFG_THEORY, m_theory);
       settings.addString(CFG_BASISSET, m_setbasis);
       settings.addString(CFG_SOLVENT_MODEL, m_solventModel);
       settings.addString(CFG_SOLVENT, m_solvent);
       settings.addString(CFG_MOL_CHARGE, m_molCharge);
       settings.addString(CFG_SPIN_MULT, m_spinMult);
       settings.addString(CFG_JOB_NAME, m_jobname);
           settings.addString("hostname", m_hostname);
               
                  settings.addInt(CFG_NUM_PROCS, m_numProcs);
              
       // The plugin bundle version is saved so loading can log when a node was saved by another
       // version.
       settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
            // The version comparison only writes a log line; a missing or different version never
            // stops loading.
            String loadedVersionString = "";
            String currentVersionString = "";
            try {
               loadedVersionString = settings.getString("draralin_plugin_version");
            } catch (Exception ex) {
            }
            try {
               currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
               if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                  logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
               } else {
                  if (currentVersionString.equals(loadedVersionString) == false) {
                     logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
                  }
               }
            } catch (Exception ex) {
            }
        // These older keys are read inside try blocks, so a workflow without them keeps the field
        // defaults.
        try {
           m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
        } catch (InvalidSettingsException ise) {}
        try {
           m_columnName = settings.getString(CFG_COLUMN_NAME);
        } catch (Exception ex) {}
        try {
           m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
        } catch (InvalidSettingsException ise) {}
        try {
           m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
        } catch (InvalidSettingsException ise) {}
        try {
           m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
        } catch (InvalidSettingsException ise) {}
        // From here on the keys are required: a missing one throws InvalidSettingsException and
        // loading fails.
        m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
        m_includeJagOut = settings.getBoolean(CFG_INCLUDE_JAG_OUT);
        m_theory = settings.getString(CFG_THEORY);
        m_setbasis = settings.getString(CFG_BASISSET);
        m_solventModel = settings.getString(CFG_SOLVENT_MODEL);
        m_solvent = settings.getString(CFG_SOLVENT);
        m_molCharge = settings.getString(CFG_MOL_CHARGE);
        m_spinMult = settings.getString(CFG_SPIN_MULT);
        m_jobname = settings.getString(CFG_JOB_NAME);
            m_hostname = settings.getString("hostname");
                        
                // num_procs is optional; when it is absent m_numProcs keeps its current value.
                try {
                   m_numProcs = settings.getInt(CFG_NUM_PROCS);
                } catch (InvalidSettingsException ise) {}
               
        // View text and status keys are optional. The first missing key ends this block, and the
        // fields that follow keep their current values.
        try {
           for (int viewNum = 0; viewNum < 1; viewNum++) {
              viewText[viewNum] = settings.getString("view_"+viewNum);
              beforeViewText[viewNum] = settings.getString("bview_"+viewNum);
              afterViewText[viewNum] = settings.getString("aview_"+viewNum);
              viewTextIsHTML[viewNum] = settings.getBoolean("hview_"+viewNum);
           }
           m_status = settings.getString("status_setting");
           m_isRunning = settings.getBoolean("isrunning_setting");
           m_isCanceled = settings.getBoolean("iscanceled_setting");
           m_isComplete = settings.getBoolean("iscomplete_setting");
           m_isError = settings.getBoolean("iserror_setting");
        } catch (InvalidSettingsException ise) {}
        // The warning about the last run's errors is shown again after loading.
        if (m_hasErrors) {
           setWarningMessage("Results of last execution has error(s)");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
            // Same version logging as on load; it never rejects settings.
            String loadedVersionString = "";
            String currentVersionString = "";
            try {
               loadedVersionString = settings.getString("draralin_plugin_version");
            } catch (Exception ex) {
            }
            try {
               currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
               if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                  logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
               } else {
                  if (currentVersionString.equals(loadedVersionString) == false) {
                     logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
                  }
               }
            } catch (Exception ex) {
            }
        // Keys that may be missing in older workflows are read inside try blocks. From the
        // include_log key onward, a missing key makes validation fail.
        try {
           settings.getBoolean(CFG_HAS_ERRORS);
        } catch (InvalidSettingsException ise) {}
        try {
           settings.getString(CFG_COLUMN_NAME);
        } catch (Exception ex) {}
        try {
           settings.getString(CFG_COLUMN_NAME);
        } catch (Exception ex) {}
        try {
           settings.getBoolean(CFG_OUTPUT_INCLUDE);
        } catch (InvalidSettingsException ise) {}
        try {
           settings.getBoolean(CFG_OUTPUT_UPDATE);
        } catch (InvalidSettingsException ise) {}
        try {
           settings.getBoolean(CFG_OUTPUT_NOTHING);
        } catch (InvalidSettingsException ise) {}
        settings.getBoolean(CFG_INCLUDE_LOG);
        settings.getBoolean(CFG_INCLUDE_JAG_OUT);
        settings.getString(CFG_THEORY);
        settings.getString(CFG_BASISSET);
        settings.getString(CFG_SOLVENT_MODEL);
        settings.getString(CFG_SOLVENT);
        settings.getString(CFG_MOL_CHARGE);
        settings.getString(CFG_SPIN_MULT);
        settings.getString(CFG_JOB_NAME);
            // hostname is required here, while num_procs and the view keys are not checked.
            settings.getString("hostname");
       
                        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) 
        throws IOException, CanceledExecutionException {
        try {
           File f = new File(nodeInternDir, "internalData.xml");
           // When internalData.xml is absent the status and view fields keep their current values.
           if (f.exists()) {
              FileInputStream fis = new FileInputStream(f);
              NodeSettingsRO config = NodeSettings.loadFromXML(fis);
              fis.close();
              // The five status keys are required once the file exists; a missing one becomes the
              // IOException below.
              m_status = config.getString("status_setting");
              m_isRunning = config.getBoolean("isrunning_setting");
              m_isCanceled = config.getBoolean("iscanceled_setting");
              m_isComplete = config.getBoolean("iscomplete_setting");
              m_isError = config.getBoolean("iserror_setting");
              for (int viewNum = 0; viewNum < 1; viewNum++) {
                 // Each view's text is read on its own, so an incomplete view entry leaves that
                 // view unchanged without failing the load.
                 try {
                    Config subConfig = config.getConfig("view_"+viewNum);
                    viewText[viewNum] = subConfig.getString("view");
                    beforeViewText[viewNum] = subConfig.getString("bview");
                    afterViewText[viewNum] = subConfig.getString("aview");
                    viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
                 } catch (Exception ise) {}
              }
           }
        } catch (InvalidSettingsException ise) {
           // convert to IOException
           IOException ioe=new IOException(ise.getMessage());
           // The settings error is kept as the cause, so the original message and stack survive
           // the conversion to IOException.
           ioe.initCause(ise);
           throw ioe;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) 
        throws IOException, CanceledExecutionException {
        
        //
        //
        Config config = new NodeSettings("JaguarSinglePointEnergy_internal");
        
               
        // The status and view fields written here are exactly what loadInternals reads back from
        // internalData.xml.
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);
        for (int viewNum = 0; viewNum < 1; viewNum++) {
           Config subConfig = config.addConfig("view_"+viewNum);
           if (viewText[viewNum] != null) {
              // Form feed characters are not allowed in XML 1.0 documents, so they are removed
              // from the view text, and the field itself, before it is written.
              viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
              subConfig.addString("view", viewText[viewNum]);
           } else {
              // A null text is written as an empty string, so the key is always present when
              // loadInternals reads it.
              subConfig.addString("view", "");
           }
           subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
           if (beforeViewText[viewNum] != null) {
              subConfig.addString("bview", beforeViewText[viewNum]);
           } else {
              subConfig.addString("bview", "");
           }
           if (afterViewText[viewNum] != null) {
              subConfig.addString("aview", afterViewText[viewNum]);
           } else {
              subConfig.addString("aview", "");
           }
        }
               
        Config settings = config;
               
        // The same file name that loadInternals looks for in the node's internal directory.
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);

    }
}
