/*
 * A KNIME node model that runs a geometry minimization for each row of its one input table. For
 * every row it writes the structure cell of the chosen column to an input file in the temp
 * directory, and it starts one batch runner process for all rows. execute checks the license, the
 * temp directory and an environment variable first. A worker thread then writes the per-row files
 * and job lists and runs the runner, while a second thread updates the views. The calling thread
 * joins the worker and reads the per-row output, log and text files back in row order. configure
 * builds the same column layout that execute produces.
 */
package com.draralin.knime.node.jagmin;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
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
 * Holds the node's options as fields, each with a matching config key, plus the handles for
 * status, threads, processes and view streams that the shared view helpers read. Many of them are
 * one-element arrays, so that anonymous thread classes and helper methods can store a result that
 * the model sees afterwards.
 */
public class JaguarMinimizationNodeModel extends SchroNodeModel {

    /**
     * Set to this in the constructor, so that code inside the anonymous thread classes, where this
     * names the thread, can still reach the model's settings fields.
     */
    JaguarMinimizationNodeModel thisObj = null;

    /**
     * Passed to the flow-variable parser for each row, together with the prefix that execute
     * builds.
     */
    static String nodeName = "JaguarMinimization";

    /**
     * Formats the current time as hours:minutes:seconds followed by month.day.year. If building or
     * applying that pattern throws, it falls back to the default locale format with a short date
     * and a long time.
     */
    static String getDateString() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ex) {
            // ignore if not supported
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.LONG).format(Calendar.getInstance().getTime());
    }

    /**
     * Process slots handed to the view helpers by clearProc, reloadProc and execute; execute sets
     * the only slot to null before each run.
     */
    Process[] procs = new Process[1];

    // boolean Windows create second file name
    boolean[] useWinRun = new boolean[1];
    boolean[] useWinSh = new boolean[1];
    boolean[] useWinNothing = new boolean[1]; // call executable directl

    // hasViewThatReadsFromStream
    boolean[] executableHasViewThatReadsFromStream = new boolean[1];

    // info about view streams
    int[] viewStreamFromExec = new int[0];
    int[] addToViewStreamFromExec = new int[0];
    int[] viewStream = new int[0];
    int[] addToViewStream = new int[0];
    int[] addToViewStreamViewNumber = new int[0];

    boolean[] viewIsStream = new boolean[0];
    boolean[] addToViewIsStream = new boolean[0];

    File[] viewFiles = new File[0];
    File[] addToViewFiles = new File[0];

    // This method clears a process with inputStreams
    public void clearProc(int procNum) {
        // Delegates to the shared helper with every view array, both process stream arrays and the
        // logger. Views are notified only when the helper returns true.
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
            viewStreamFromExec, addToViewStreamFromExec, viewStream,
            viewText, addToViewStream, addToViewStreamViewNumber,
            addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout,
            execISerr, logger, procNum);
        if (shouldNotify) {
            notifyViews(this);
        }
    }

    // and uses that proc to reload
    public void reloadProc(int procNum) {
        // Passes the view, stream and process arrays to the shared helper for the given process
        // number. Unlike clearProc, it does not notify the views itself.
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2,
            viewStreamFromExec, addToViewStreamFromExec, viewStream,
            addToViewStream, addToViewFilesIS, addToViewFilesIS2, 
            viewTextIsHTML, viewIsStream, addToViewIsStream, 
            beforeViewText, afterViewText, viewFiles, addToViewFiles,
            executableHasViewThatReadsFromStream, 
            execISout, execISerr, procs, procNum);
        return;
    }

    // settings
    static String CFG_HAS_ERRORS = "has_errors";
    /**
     * Saved with the settings, so that loading restores the warning about errors in the last
     * execution.
     */
    boolean m_hasErrors = false;

    // settings
    static String CFG_COLUMN_NAME = "column_name";
    String m_columnName = "";
    /**
     * Holds only the name, not the path, of the most recent per-row input file. execute overwrites
     * it on every row, so after a run of three rows it holds <jobname>_in_3.mae.
     */
    String m_fn_columnName = ""; // filename of the last written input file

    static String CFG_OUTPUT_INCLUDE = "output_include";
    /**
     * The three output modes. Include keeps all input columns and appends the new structure
     * column. Update replaces the selected column in place. The third mode emits only the new
     * column. If none is set, configure and execute both switch update on.
     */
    boolean m_outputInclude = false;
    static String CFG_OUTPUT_UPDATE = "output_update";
    boolean m_outputUpdate = false;
    static String CFG_OUTPUT_NOTHING = "output_nothing";
    boolean m_outputJustOutput = false;
    
    static String CFG_INCLUDE_LOG = "include_log";
    /**
     * When set, a Log text-file column is appended, filled for pass n from <jobname>_<n>.log, or
     * with a missing cell if that file is absent.
     */
    boolean m_includeLog = false;
    
    static String CFG_INCLUDE_JAG_OUT = "include_jag_out";
    /**
     * When set, a JaguarOutput text-file column is appended after any Log column, filled from
     * <jobname>_<n>.out in the same way.
     */
    boolean m_includeJagOut = false;
    
    // settings
    static String CFG_THEORY = "theory";
    /**
     * Theory and basis are passed verbatim as --theory and --basis on every row's command line;
     * nothing here checks them against a list.
     */
    String m_theory = "DFT";
    
    static String CFG_BASISSET = "setbasis";
    String m_setbasis = "6-31G**";
    
    static String CFG_SOLVENT_MODEL = "solvent_model";
    /**
     * With the value none, only --solventmodel=none is passed. Any other model also adds --solvent
     * with the mapped solvent name.
     */
    String m_solventModel = "none";
    
    static String CFG_SOLVENT = "solvent";
    /**
     * Solvent name. execute maps two names that contain a comma or a space to the forms the
     * backend expects; all other names pass unchanged.
     */
    String m_solvent = "water";
    
    static String CFG_MOL_CHARGE = "mol_charge";
    /**
     * Charge and multiplicity go unchanged into --molchg and --multip, so the default auto is
     * passed as literal text.
     */
    public String m_molCharge = "auto";
    
    static String CFG_SPIN_MULT = "spin_multiplicity";
    public String m_spinMult = "1";
    
    static String CFG_JOB_NAME = "jobname";
    /**
     * Overwritten with a fresh random name at the start of every execute. It prefixes every temp
     * file of the run, which lets the cleanup delete the run's files by prefix.
     */
    public String m_jobname = "";
    
    static String CFG_DEFAULT_CRITERIA = "default_criteria";
    boolean m_defaultCriteria = true;
    
    static String CFG_LOOSE_CRITERIA = "loose_criteria";
    /**
     * When set, --geopt-convergence-loose is added to each command; otherwise only a space is
     * appended at that position.
     */
    boolean m_looseCriteria = false;
    
    static String CFG_MAX_STEPS = "max_steps";
    /**
     * Passed as --geopt-max-steps. It is kept as a string, so no range check is made in this
     * class.
     */
    public String m_maxSteps = "100";
      
    static final String CFG_NUM_PROCS = "num_procs";
    /**
     * CPU count for the runner. 0 asks the host manager for a calculated count, and any count
     * above 1 adds --parallel to each command. It is loaded leniently: settings without this key
     * keep the current value.
     */
    private int m_numProcs = 1;

    
    public static NodeLogger logger = NodeLogger
                    .getLogger(JaguarMinimizationNodeModel.class);

    public boolean[] viewShouldLogOnError = new boolean[0];
    public boolean[] viewTextIsHTML = new boolean[0];
    public String[] beforeViewText = new String[0];
    /**
     * Per-view text arrays, all of length zero here. The same array objects are passed to every
     * view helper call and to the internals save and load.
     */
    public String[] viewText = new String[0];
    public String[] afterViewText = new String[0];

    /*
     * 0 until an execution has finished successfully,
     * then the time that execution finished
     */
    public long m_endOfExecutionTime = 0;

    /*
     *  InputStreams
     */
    public InputStream[] viewFilesIS = new InputStream[0];
    public InputStream[] viewFilesIS2 = new InputStream[0];
    public InputStream[] addToViewFilesIS = new InputStream[0];
    public InputStream[] addToViewFilesIS2 = new InputStream[0];
    /**
     * The stdout and stderr stream slots for the single process. They are closed along with the
     * view streams by releaseTempResources and by the cancel and success paths of execute.
     */
    public InputStream[] execISout = new InputStream[1];
    public InputStream[] execISerr = new InputStream[1];
    
    // Thread and Process that are best made model-level
    Thread[] m_thread = new Thread[1];
    /**
     * The worker stores the runner process here when it finishes, and execute sets the slot back
     * to null after the join.
     */
    public Process[] m_procArr = new Process[1];

    /**
     * Constructor for the node model.
     */
    protected JaguarMinimizationNodeModel() {
        // One input port and one output port.
        super(1, 1);
        // The loop bound matches the one-element arrays, so each flag and the thread and process
        // slots start false or null.
        for (int i = 0; i < 1; i++) {
            useWinRun[i] = false;
            useWinSh[i] = false;
            useWinNothing[i] = false;

            // hasViewThatReadsFromStream
            executableHasViewThatReadsFromStream[i] = false;
        }
        for (int i = 0; i < 0; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewShouldLogOnError[i] = false;
            viewTextIsHTML[i] = false;
        }
        for (int i = 0; i < 1; i++) {
            m_thread[i] = null;
            m_procArr[i] = null;
        }

        // Gives the anonymous classes in execute a reference to the model.
        this.thisObj = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        // only check the first one because we can only handle one input datatable
        HashMap[] smilesColToMolCol = new HashMap[1];
        for (int i = 0; i < smilesColToMolCol.length; i++) {
            smilesColToMolCol[i] = new HashMap();
        }

        // Line separator used for every line written to the job lists and appended to every line
        // read back from the output files.
        final String newline = MAEFileUtils.newline;

        // allJobIdsToWaitFor constantly needs to be cleared when execute is called
        allJobIdsToWaitFor.removeAllElements();

        // Every temp file that the worker creates and every reader opened for output files is
        // collected here. Error, cancel and success paths can then close or delete them all.
        final Vector<File> allTempFiles = new Vector<File>();
        final Vector<Reader> allTempReaders = new Vector<Reader>();

        // Checks run before any file is written: license first, then the temp directory, then
        // DRARALIN.
        if (!DraralinUIPlugin.getHasLicense())
            throw new Exception("License is not correctly set");

        // The temp directory comes from the workbench preferences. All input, list, output and log
        // files of the run live here, and the runner is started with it passed as the directory
        // argument.
        final String tmpDirStrF = DraralinUIPlugin.getDefault()
                        .getPreferenceStore().getString("temp.dir");
        final File tmpDirF = new File(tmpDirStrF);
        if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
            throw new Exception("Temporary Directory '" + tmpDirStrF
                            + "' does not exist, please double check this "
                            + "setting in the Properties dialog box under "
                            + "KNIME->Draralin");
        }

        for (int i = 0; i < 0; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = false;
        }

        // When the environment variable is missing, the status flags are switched to the error
        // state and the views are notified before the exception is thrown, because no thread has
        // been started yet to do this.
        final String draralinEnv = MAEFileUtils.getenv("DRARALIN");
        if (draralinEnv == null) {
            FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            notifyViews(this);
            throw e;
        }
        // The variable's value plus a separator. On non-Windows systems the runner path is this
        // prefix followed by run; for example /opt/x becomes /opt/x/run.
        final String draralinDir = draralinEnv + MAEFileUtils.separator;
        
        // Prefix for the flow variables that the parser reads per row and that resetFlowVariables
        // clears at the end of a successful run.
        final String flowVariablePrefix = "JaguarMini";
        final Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables();
        
        // nextInt can be negative, so a name such as the fixed prefix followed by -17 is possible;
        // only its text is used, as a file prefix and in job names.
        m_jobname = "jaguar_minimization_" + new Random().nextInt();

        final boolean addSolvent = !m_solventModel.equals("none");
        
        String solventArg = m_solvent;
        // map solvent names to the names the backend expects
        if (m_solvent.equals("1,2-dichloroethane"))
            solventArg = "dichloroethane";
        else if (m_solvent.equals("carbon tetrachloride"))
            solventArg = "carbon_tet";
        // A final copy of the mapped name, because the anonymous worker class can read only final
        // locals.
        final String solventOption = solventArg;
        
        if (! (m_outputInclude || m_outputUpdate || m_outputJustOutput)) {
            // by default we will replace the input column, as that is most natural for us
            m_outputUpdate = true;
        }
        // Captured as finals. Where both include and update are set, include wins, because the
        // layout code tests include first.
        final boolean onlyIncludeInput = m_outputInclude;
        final boolean replaceColumn = m_outputUpdate;
        final boolean keyToTitle = true;
        final HashMap<String, String> keyToTitleMap = null;
        int inputColPlace = -1;
        String outColName = "CT";

        final String tmpDirStr = tmpDirStrF;
        final File tmpDir = tmpDirF;

        // Stored on the model so that the worker and the runner-watch thread check cancellation
        // through the same context.
        m_exec = exec;

        // Shared with the worker thread. It ends up holding the command of the last row built,
        // which is scanned for --pka-atom after the join to choose the output file suffix.
        final String[] cmdlines = new String[1];
        // holds an I/O error of the execution thread, checked after join
        final IOException[] execError = new IOException[1];
        // a value which is set to true if any has errors
        // for the last execution
        final boolean[] hasErrors = new boolean[1];

        // a value which is set to true if all have errors
        // for the any execution
        final boolean[] hasAllErrors = new boolean[1];
        // a value which is set to true if the current line has errors
        final boolean[] hasErrorsForLine = new boolean[1];

        // Start state for the run: no errors yet, and all-errors assumed until a row without
        // errors is added.
        for (int i = 0; i < 1; i++) {
            hasErrors[i] = false;
            hasAllErrors[i] = true;
            hasErrorsForLine[i] = false;
        }
        

        // should initialize the view arrays now
        for (int i = 0; i < 0; i++) {
            viewStreamFromExec[i] = 0;
            viewStream[i] = 0;
            viewIsStream[i] = false;
            viewFiles[i] = null;
        }
        for (int i = 0; i < 0; i++) {
            addToViewStreamFromExec[i] = 0;
            addToViewStream[i] = 0;
            addToViewStreamViewNumber[i] = 0;
            addToViewFiles[i] = null;
            addToViewIsStream[i] = false;
        }

        
        for (int i = 0; i < 1; i++) {
            procs[i] = null;
        }
        // Final alias so that the worker class can read the input table.
        final BufferedDataTable[] inputTables = inData;
                
        // now prepare command - one jobId per row
        final String backend = MAEFileUtils.prepareScriptCmd("jaguarCLI.py");
        
        // writes one input file per row and runs all jobs through cmdRunner
        final Thread execThread = new ThreadUtils.ThreadWithContext() {
            // Worker body: writes every input file and both job lists, then launches one runner
            // process for all rows and blocks until it exits. An IOException reaches the caller
            // through execError. Cancellation sets the status flags and ends the worker with an
            // InterruptedException that is only printed.
            public void runWithContext() {
                try {
                    Process proc = null;
                    // 1-based row counter that names the input files and job names. The output
                    // loop later reads files with the same numbers, also starting at 1.
                    int m_rowNumber = 1;
                    MAEFileUtils.loadFileToScriptTempIfNotExists("jaguarCLI.py", logger);
                    logger.info("Starting to execute " + inputTables[0].getRowCount() + " Rows...");
                    
                    long allStartTime = System.currentTimeMillis();

                    // list of input files with their jobnames and the command list
                    File jobfilesFile = File.createTempFile(m_jobname, "_jobfiles.dat", tmpDir);
                    // The jobfiles list has one line per row, pairing the input file name with
                    // that row's job name. In shared mode, the single command written for row 1
                    // points at it through --files-from.
                    jobfilesFile.deleteOnExit();
                    allTempFiles.add(jobfilesFile);
                    // Both list paths are stored in model fields rather than locals;
                    // joblist_filename is emptied again once the runner has exited.
                    jobfiles_filename = jobfilesFile.getAbsolutePath();
                    
                    // Job list: the commands the runner executes. In shared mode it holds one
                    // command, otherwise one command per row.
                    File joblistFile = File.createTempFile(m_jobname, "_joblist.cmd", tmpDir);
                    joblistFile.deleteOnExit();
                    allTempFiles.add(joblistFile);
                    joblist_filename = joblistFile.getAbsolutePath();
                    
                    // Both writers are closed in the finally block below, so the lists are flushed
                    // before the runner starts, and they are closed even when a row throws.
                    FileWriter joblistWriter = new FileWriter(joblistFile);
                    FileWriter jobfilesWriter = new FileWriter(jobfilesFile);
                    if (MAEFileUtils.isWindows) {
                        MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                    }
                    // The host string is prepared from the configured host. cpus falls back to the
                    // manager's calculated count only when the setting is exactly 0.
                    String hostname = JobHostManager.prepareHostString(m_hostname, false);
                    int cpus = (m_numProcs == 0) ? JobHostManager.getCalculatedCpus(m_hostname) : m_numProcs;

                    // The column index is looked up once by name, and every row reads its
                    // structure cell from that index.
                    int colNum = inputTables[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
                    RowIterator ri = inputTables[0].iterator();
                    try {
                    while (ri.hasNext()) {
                        DataRow dr = ri.next();
                        long prevTime = System.currentTimeMillis();

                        // Each row rebuilds the command from scratch, so options never pile up
                        // across rows.
                        cmdlines[0] = backend + " --generate-cmdline --protocol=geopt ";
                        // --parallel appears only when more than one CPU is used: cpus=4 adds
                        // --parallel=4, and cpus=1 adds nothing.
                        if (cpus > 1) {
                        	cmdlines[0] += " --parallel="+cpus;
                        }
                        // Input path is tmpDir/<jobname>_in_<n>.mae. deleteOnExit marks it for
                        // removal when the JVM exits, whatever the delete preference says.
                        File inputFile = new File(tmpDir + MAEFileUtils.separator + m_jobname + "_in_" + m_rowNumber + ".mae");
                        inputFile.deleteOnExit();
                        m_fn_columnName = inputFile.getName();
                        long prevTimeColumn = System.currentTimeMillis();
                        logger.info("Preparing input file '"
                                    + inputFile.getAbsolutePath() + "'");
                        // Writes the row's cell from the input column to the file, using the
                        // column's declared type; the whole row and the row number go to the
                        // helper as well.
                        MAEFileUtils.writeInputFileForCell(inputFile,
                                        inputTables[0].getDataTableSpec()
                                                        .getColumnSpec(thisObj.m_columnName)
                                                        .getType(),
                                        dr.getCell(colNum), -1, m_rowNumber, dr);
                        logger.info("Finished preparing file time "
                                        + (System.currentTimeMillis() - prevTimeColumn) / 1000.0
                                        + " seconds");

                        // Options are added in a fixed order. With the defaults on row 2 the
                        // middle part reads --theory=DFT --basis=6-31G** --jobname=<jobname>_2
                        // --molchg=auto --multip=1.
                        cmdlines[0] += " --theory=" + thisObj.m_theory + " --basis=" + thisObj.m_setbasis;
                        cmdlines[0] += " --jobname="+thisObj.m_jobname+"_"+m_rowNumber;
                        cmdlines[0] += " --molchg=" + thisObj.m_molCharge + " --multip=" + thisObj.m_spinMult;

                        cmdlines[0] += " --solventmodel="+ thisObj.m_solventModel;
                        if (addSolvent)
                            cmdlines[0] += " --solvent="+ solventOption;
                        else
                            cmdlines[0] += " ";
                        
                        if (m_looseCriteria) {
                            cmdlines[0] += " --geopt-convergence-loose ";
                        } else {
                            cmdlines[0] += " ";
                        }
                        cmdlines[0] += " --geopt-max-steps=" + thisObj.m_maxSteps;

                        // flow variables - the first row parses all args, the other rows only the per-row ones
                        boolean[] optionsFromCol = new boolean[1];
                        // optionsFromCol[0] starts false and is read back after the call. The
                        // parser gets the trimmed command, so the trailing spaces added above are
                        // dropped, and it returns the full replacement command.
                        if (m_rowNumber == 1) {
                            cmdlines[0] = NodeUtils
                                            .parseCmdForFlowVariables(flowVariableMap,
                                                            inputTables[0],
                                                            dr, m_rowNumber, tmpDir,
                                                            m_jobname, optionsFromCol,
                                                            cmdlines[0].trim(),
                                                            flowVariablePrefix,
                                                            logger, nodeName, true);
                        } else {
                            cmdlines[0] = NodeUtils
                                            .parseCmdForFlowVariables(flowVariableMap,
                                                            inputTables[0],
                                                            dr, m_rowNumber, tmpDir,
                                                            m_jobname, optionsFromCol,
                                                            cmdlines[0].trim(),
                                                            flowVariablePrefix,
                                                            logger, nodeName, false);
                        }

                        // Shared mode: only row 1 writes a command, which names the jobfiles list,
                        // and every row adds its own line to that list. Per-row mode, in the else
                        // branch: each row writes its own command with --input-file. For three
                        // rows, shared mode gives one job-list line and three jobfiles lines.
                        if (!optionsFromCol[0]) {
                            if (m_rowNumber == 1) {
                                if (MAEFileUtils.isWindows) {
                                    cmdlines[0] += " --debug --files-from="
                                        + MAEFileUtils.convertFileName(jobfiles_filename) 
                                        + newline;
                                    // On Windows each command goes through run.bat from
                                    // DRARALIN_KNIME_SCRIPTS, and the list path is converted
                                    // first.
                                    joblistWriter.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
                                            + MAEFileUtils.separator + "run.bat " + cmdlines[0]);
                                } else {
                                    cmdlines[0] += " --debug --files-from="
                                            + jobfiles_filename + newline;
                                    joblistWriter.write(cmdlines[0]);
                                }
                                logger.info("cmdlines[0]='" + cmdlines[0] + "'");
                            }
                            // The line format is '<jobname>_in_<n>.mae <jobname>_<n>', so input
                            // file n is always paired with job n, for example 'X_in_2.mae X_2'.
                            jobfilesWriter.write(m_jobname + "_in_" + m_rowNumber + ".mae "
                                    + m_jobname+"_"+m_rowNumber 
                                    + newline);
                        } else {
                            // The per-row command uses the same relative input file name as the
                            // jobfiles lines, followed by a line separator that ends the job-list
                            // entry.
                            cmdlines[0] += " --debug --input-file=" + m_jobname + "_in_" + m_rowNumber
                                    + ".mae" + newline;
                            if (MAEFileUtils.isWindows) {
                                joblistWriter.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
                                                + MAEFileUtils.separator + "run.bat " + cmdlines[0]);
                            } else {
                                joblistWriter.write(cmdlines[0]);
                            }
                            logger.info("cmdlines[0]='" + cmdlines[0] + "'");
                        }
                        logger.info("Row #" + m_rowNumber + " complete in "
                                        + ((System.currentTimeMillis() - prevTime) / 1000.0)
                                        + " seconds");

                        // check every row for cancelation
                        boolean isCan = false;
                        // Cancellation is checked after each row's files are written, so a cancel
                        // stops list building before the runner starts. InterruptedException then
                        // leaves execError unset, and the caller detects the cancel through
                        // m_isCanceled.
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
                            throw new InterruptedException("Canceled");
                        }
                        
                        m_rowNumber += 1;
                    }
                    } finally {
                    joblistWriter.close();
                    jobfilesWriter.close();
                    }
                    
                    // Watch thread, started before the runner. It receives the cmdRunnerProc array
                    // rather than a process, so it can see the process that is stored in slot 0
                    // once exec returns below.
                    m_cmdRunnerStopThread[0] = new ThreadUtils.ThreadWithContext() {
                        public void runWithContext() {
                            MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(thisObj, logger, m_cmdRunnerStdOut, m_exec, tmpDir, m_jobname, cmdRunnerProc, true);
                        }
                    };
                    m_cmdRunnerStopThread[0].start();
                    
                    String cmdline = "";
                    // Runner command: run -HOST <host> <scripts dir>/cmdRunner.py --debug
                    // --expand-cmd --status-file=<jobname>.status <job list path>. On Windows the
                    // call is wrapped in the quoted run.bat and the list path is converted first.
                    if (MAEFileUtils.isWindows) {
                        MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                        MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
                        cmdline = "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
                                        + MAEFileUtils.separator + "run.bat' "+MAEFileUtils.getenv("DRARALIN")+MAEFileUtils.separator+"run -HOST " + hostname + " "
                                        + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
                                        + MAEFileUtils.separator + "cmdRunner.py --debug --expand-cmd --status-file="+ m_jobname + ".status "
                                        + MAEFileUtils.convertFileName(joblist_filename);
                    } else {
                        MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
                        cmdline = draralinDir + "run -HOST " + hostname + " "
                                        + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
                                        + MAEFileUtils.separator + "cmdRunner.py --debug --expand-cmd --status-file="+ m_jobname + ".status "
                                        + joblist_filename;
                    }
                    logger.info("cmdline='" + cmdline + "'");
                    // Starts the runner in tmpDir. logAndWaitForProc is given the execution
                    // context so that it can react to cancellation. waitFor then blocks once more,
                    // and any exception it throws is ignored.
                    proc = MAEFileUtils.exec(cmdline, null, tmpDir);
                    cmdRunnerProc[0] = proc;
                    MAEFileUtils.logAndWaitForProc(logger, proc, m_exec, true);
                    try {
                        cmdRunnerProc[0].waitFor();
                    } catch (Exception ex) {}
                    // Clears the shared runner fields so that a later run starts without old
                    // handles. The list files themselves stay in allTempFiles for cleanup.
                    m_cmdRunnerStdOut = null;
                    m_cmdRunnerStopThread[0] = null;
                    joblist_filename = "";
                    logger.info("All Rows Completed Total time: " + ((System.currentTimeMillis() - allStartTime) / 1000.0) + " seconds");
                    // Hands the process to the view thread, which receives m_procArr; the caller
                    // resets the slot to null after the join.
                    m_procArr[0] = proc;
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // The caller rethrows this after the join, but only if the run was not
                    // canceled.
                    execError[0] = ioe;
                } catch (InterruptedException ie) {
                    // Cancel path: the caller finds m_isCanceled set and throws its own Canceled
                    // exception.
                    ie.printStackTrace();
                }
            } // run
        };

        // set viewText to ""
        for (int i = 0; i < 0; i++) {
            viewText[i] = "";
        }

        for (int i = 0; i < 0; i++) {
            viewFilesIS[i] = null;
            viewFilesIS2[i] = null;
        }
        for (int i = 0; i < 0; i++) {
            addToViewFilesIS[i] = null;
            addToViewFilesIS2[i] = null;
        }

        // The status moves to running and the views are notified before the worker starts.
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        notifyViews(this);
        execThread.start();

        m_stopThread[0] = false;

        // View thread: the helper receives execThread, the process slot and all view arrays, and
        // updates the views while the worker runs. It is also given m_stopThread and m_thread.
        m_thread[0] = new ThreadUtils.ThreadWithContext() {
            public void runWithContext() {
                MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, 
                        execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2,
                        viewTextIsHTML, viewStreamFromExec, beforeViewText,
                        afterViewText, procs, addToViewFiles, addToViewFilesIS,
                        addToViewFilesIS2, addToViewIsStream, addToViewStream,
                        addToViewStreamViewNumber, execISout, execISerr,
                        executableHasViewThatReadsFromStream, viewFiles,
                        addToViewStreamFromExec, viewText, logger, 
                        thisObj, m_stopThread, m_thread, tmpDir);
            }
        };

        // Cleared before the view thread starts, so that the slot holds no process from an earlier
        // run.
        m_procArr[0] = null;
        m_thread[0].start();

        // Blocks the caller until the worker returns. Any Throwable from join is swallowed, so
        // results arrive only through the shared flags and execError.
        try {
            // wait for exec thread to finish
            execThread.join();
        } catch (Throwable ex) {

        }

        // now the executable is finished
        // and only possibly the thread to finish
        m_thread[0] = null;
        // The view thread reference is dropped without joining it, and a final view refresh runs
        // on the calling thread.
        m_procArr[0] = null;
        MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2,
            viewStreamFromExec,
            addToViewStreamFromExec, viewStream, viewText,
            addToViewStream, addToViewStreamViewNumber,
            addToViewFilesIS, addToViewFilesIS2,
            viewTextIsHTML, viewIsStream, addToViewIsStream,
            beforeViewText, afterViewText, viewFiles, addToViewFiles,
            executableHasViewThatReadsFromStream, execISout, execISerr,
            procs);
        // if canceled, 
        // stop threads, clear views and exit out completely
        if (m_isCanceled) {
            // Cancel path: readers and view streams are closed. Files with the job-name prefix and
            // the collected temp files are deleted only if the delete preference is set, and then
            // Canceled is thrown.
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
                            addToViewFilesIS, addToViewFilesIS2, execISout,
                            execISerr);

            // clear all files created by execution
            // if delete temporary files setting is true
            // just clear files beginning with the jobname
            if (DraralinUIPlugin.getDefault().getPreferenceStore()
                            .getBoolean("delete.temp")) {
                logger.debug("checking to delete temporary files starting with '"
                                + m_jobname + "'");
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
                MAEFileUtils.clearFiles(allTempFiles);
            }
            beforeCanceledException();
            throw new Exception("Canceled");
        }

        // Checked after the cancel test, so a run that was canceled always reports Canceled even
        // if the worker also hit an I/O error.
        if (execError[0] != null) {
            releaseTempResources(allTempReaders, allTempFiles, tmpDir);
            setStatus(Status.ERROR);
            throw execError[0];
        }

        // Set to true before output and again when ct_fields is written; it is handed to
        // populateOutputDataTables together with the spec creators.
        final boolean[] redoDataTableSpec = new boolean[1];

        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        Vector[] dataColumnSpecCreators = new Vector[1];
        for (int i = 0; i < dataColumnSpecCreators.length; i++) {
            dataColumnSpecCreators[i] = new Vector();
        }

        DataColumnSpecCreator specCreator = null;

        // Index of the output structure column among the spec creators; ct_fields is written to
        // the creator at this index.
        int ctPlace = -1;
        // all ct properties found in the output files
        HashSet<String> allProps = new HashSet<String>();

        // set once the ct_fields property has been written
        boolean finished = false;

        // the ct properties are only known after the output files have been read
        redoDataTableSpec[0] = true;
        // The output structure column is named CT. In include or update mode it is removed and
        // reinserted at its final place below.
        DataColumnSpecCreator ctSpecCreator = new DataColumnSpecCreator(
            "CT", DataType.getType(MaestroCell.class));
        ctPlace = dataColumnSpecCreators[0].size();
        dataColumnSpecCreators[0].add(ctSpecCreator);
        
        // we must keep required columns
        // so only remove and re-add them
        if (onlyIncludeInput || replaceColumn) {
            // Layout trace for input columns [A, CT, B] with CT selected. Update mode gives [A,
            // CT(new), B], and include mode gives [A, CT_input, B, CT(new)]. Columns that are kept
            // and named CT get the _input suffix, so no two columns share a name.
            DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0].remove(0);

            int colPlaceTmp = -1;
            if (m_columnName != null) {
                colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
            }
            for (int colIdx = 0; colIdx < inData[0].getDataTableSpec().getNumColumns(); colIdx++) {
                String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(colIdx).getName();
                // if only includeInput then always add
                // if same column then always leave in place
                if (onlyIncludeInput || colPlaceTmp != colIdx) {
                    DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(
                        inData[0].getDataTableSpec().getColumnSpec(colIdx));
                    dataColumnSpecCreators[0].add(tmpDCSP);
                    // only append _input to a column named CT
                    if (oldColumnName.equals("CT")) {
                        tmpDCSP.setName(oldColumnName + "_input");
                    } 
                } else {
                    // replaced column: the output CT column takes its place
                    dataColumnSpecCreators[0].add(dcscTmp);
                }
            }
            if (onlyIncludeInput) {
                colPlaceTmp = dataColumnSpecCreators[0].size();
                dataColumnSpecCreators[0].add(dcscTmp);
            }
            // ctPlace follows the new column: the selected column's index in update mode, or the
            // appended last index in include mode.
            ctPlace = colPlaceTmp;
            inputColPlace = colPlaceTmp;
        }
        // only one input datatable
        RowIterator rowIterator = inData[0].iterator();

        String currentUID = null;
        String currentRowID = null;
        DataRow currentDataRow = null;

        // Log and text-output columns always come last, after the structure and input columns, in
        // the same order that configure uses.
        if (m_includeLog) {
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", TextFileCell.TYPE));
        }
        
        if (m_includeJagOut) {
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("JaguarOutput", TextFileCell.TYPE));
        }

        // The containers are created from the creators before ct_fields is known, which is why
        // redoDataTableSpec is set.
        BufferedDataContainer[] bdc = new BufferedDataContainer[1];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
                        dataColumnSpecCreators, exec);

        int rowID = 0;
        int colID = 0;

        long outputStartTime = System.currentTimeMillis();
        logger.info("Preparing output");

        // Three independent 1-based counters, for structure, log and text files. Each advances
        // once per pass whether or not its file exists, so all three stay equal to the pass number
        // plus one.
        int ctFileNumber = 1;
        String ctFileNumberStr = String.format("%d", new Integer(ctFileNumber));
        int logFileNumber = 1;
        String logFileNumberStr = String.format("%d", new Integer(logFileNumber));
        int outFileNumber = 1;
        String outFileNumberStr = String.format("%d", new Integer(outFileNumber));
        
        boolean continueToNextRow = true;

        // need to make sure we actually add any output
        boolean anyOutput = false;
        rowID = 0;
        
        colID = 0;
        
        RowIterator keyRowIterator = null;

        // Guards against reusing a row key: the loop below skips any Row<k> that has already been
        // used.
        HashSet<String> allRowKeys = new HashSet<String>();

        if (inData.length > 0) {
            keyRowIterator = inData[0].iterator();
        }

        // The suffix is .01 unless the last built command contains --pka-atom, which this class
        // never adds itself; row 2 then reads <jobname>_2.01.mae or <jobname>_2-out.mae.
        String outFileSuffix = ".01";
        if (cmdlines[0].contains(" --pka-atom")) {
            outFileSuffix = "-out";
        }
        // One pass per input row plus one extra. For N input rows, passes 0 to N-1 emit rows, and
        // pass N reads file N+1, writes ct_fields and stops without emitting anything. With an
        // empty input, pass 0 stops at once, no row is added, and the run fails later.
        while (true) {
            if (!continueToNextRow)
                break;

            hasErrorsForLine[0] = false;
            Vector allDataCells = new Vector();
            DataRow keyDataRow = null;
            if (keyRowIterator != null && keyRowIterator.hasNext()) {
                keyDataRow = keyRowIterator.next();
            }
            RowKey rk = new RowKey("Row" + rowID);
            while (allRowKeys.contains(rk.toString())) {
                rowID += 1;
                rk = new RowKey("Row" + rowID);
            }
            allRowKeys.add(rk.toString());

            try {
                // The output path is tmpDir/<jobname>_<n><suffix>.mae, where n is the pass number
                // plus one.
                File outfile = new File(tmpDir, m_jobname + "_" + ctFileNumberStr + outFileSuffix + ".mae");
                // A missing output file still advances the file number, so file numbers stay equal
                // to input row numbers. For example, row 3 reads "<jobname>_3.01.mae" even when
                // row 2 failed. ct_fields gets written at the missing-file lookup in the extra
                // pass after the last row.
                if (!outfile.exists()) {
                    // just add a missing cell!!
                    allDataCells.add(DataType.getMissingCell());
                    
                    ctFileNumber += 1;
                    ctFileNumberStr = String.format("%d", new Integer(ctFileNumber));
                    
                    hasErrorsForLine[0] = true;
                    // write the ct_fields property once
                    if (!finished && rowID >= inData[0].size()) {
                        // ct_fields is the tab-separated list of every property name gathered so
                        // far, followed by two fixed atom-count and bond-count fields, each ending
                        // in a tab. Properties {p1, p2} give p1\tp2\t# atoms\t# bonds\t, in
                        // HashSet iteration order.
                        Hashtable<String, String> outProps = new Hashtable<String, String>();
                        
                        try {
                            String ctFieldsString = "";
                            Iterator it = allProps.iterator();
                            while (it.hasNext()) {
                                ctFieldsString += it.next() + "\t";
                            }
                            ctFieldsString += "# atoms\t";
                            ctFieldsString += "# bonds\t";
                            outProps.put("ct_fields", ctFieldsString);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // add to any previous values
                        specCreator = (DataColumnSpecCreator) dataColumnSpecCreators[0].get(ctPlace);
                        DataColumnProperties dcp = specCreator.createSpec().getProperties();
                        HashMap hm = new HashMap();
                        specCreator.setProperties(dcp.cloneAndOverwrite(outProps));
                        redoDataTableSpec[0] = true;
                        finished = true;
                    }
                } else {
                    StringBuffer sb = new StringBuffer();
                    File f = null;
                    BufferedReader br = null;

                    // The whole file is read into memory line by line, and the reader is
                    // registered so that error paths can close it.
                    br = new BufferedReader(new FileReader(outfile));
                    allTempReaders.add(br);

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + newline);
                    }
                    br.close();
                    String sbString = sb.toString();
                    // A file with no structure content yields a missing cell and flags the row as
                    // an error, but the file counter still advances below.
                    if (!MAEFileUtils.hasAnyMaestro(sbString)) {
                        allDataCells.add(DataType.getMissingCell());
                        hasErrorsForLine[0] = true;
                    } else {
                        // the cellStr is string that is the Cell
                        Object cellStr;
                        // skip the s_m_m2io_version header block if present
                        int ctStartPlace = -1;
                        // When the version header is present, everything up to the first closing
                        // brace after it is dropped and the rest is trimmed; a header block
                        // followed by one structure block leaves just that structure block.
                        if ((ctStartPlace = sbString.indexOf("s_m_m2io_version")) >= 0) {
                            int ctEndPlace = -1;
                            ctEndPlace = sbString.indexOf("}", ctStartPlace);
                            cellStr = sbString.substring(ctEndPlace + 1).trim();
                            // Every property name found in the text is added to allProps, which
                            // later becomes the ct_fields list.
                            MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(
                                cellStr.toString(), allProps, m_exec, logger,
                                tmpDirF, allTempFiles);
                            // The structure cell built from the text becomes the first entry of
                            // allDataCells, before any log or text-output cell.
                            allDataCells.add(MAEFileUtils
                                            .createMaestroInstance(cellStr.toString(),
                                                            null, logger));
                        } else {
                            cellStr = sb.toString();
                            MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(
                                cellStr.toString(), allProps, m_exec, logger,
                                tmpDirF, allTempFiles);
                            allDataCells.add(MAEFileUtils
                                            .createMaestroInstance(cellStr.toString(),
                                                            null, logger));
                        }
                    } // if success non empty mae
                    ctFileNumber += 1;
                    ctFileNumberStr = String.format("%d", new Integer(ctFileNumber));
                }
            } catch (ArrayIndexOutOfBoundsException aibe) {
                // This exception ends the pass loop. It also writes ct_fields, if that has not
                // been written yet, by the same recipe as the missing-file branch.
                continueToNextRow = false;
                // write the ct_fields property once
                if (!finished) {
                    Hashtable<String, String> outProps = new Hashtable<String, String>();
                    
                    try {
                        String ctFieldsString = "";
                        Iterator it = allProps.iterator();
                        while (it.hasNext()) {
                            ctFieldsString += it.next() + "\t";
                        }
                        ctFieldsString += "# atoms\t";
                        ctFieldsString += "# bonds\t";
                        outProps.put("ct_fields", ctFieldsString);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // add to any previous values
                    specCreator = (DataColumnSpecCreator) dataColumnSpecCreators[0].get(ctPlace);
                    DataColumnProperties dcp = specCreator.createSpec().getProperties();
                    HashMap hm = new HashMap();
                    specCreator.setProperties(dcp.cloneAndOverwrite(outProps));
                    redoDataTableSpec[0] = true;
                    finished = true;
                }
            } catch (OutOfMemoryError ex) {
                // Out-of-memory and any other failure release readers, streams and, if the delete
                // preference is set, the temp files; the node is then marked as failed and the
                // error is rethrown.
                logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                setStatus(Status.ERROR);
                beforeCanceledException();
                throw ex;
            } catch (Exception ex) {
                logger.error("Exception: message='" + ex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                setStatus(Status.ERROR);
                beforeCanceledException();
                throw ex;
            }

            // The new structure cell, always first in allDataCells, is taken out, and the cells
            // are rebuilt in input column order around it.
            if (onlyIncludeInput || replaceColumn) {
                // combine the output cell with the cells of the matching input row

                if (!allDataCells.isEmpty()) {
                    DataCell dataCell = ((DataCell) allDataCells.remove(0));

                    if (!dataCell.isMissing()) {
                        // For a present cell, the input row advances only when the stored row ID
                        // differs from the cell's key string. The stored ID is derived from the
                        // output row key rk, not from the input row.
                        String dataCellKey = MAEFileUtils.getKeyString(dataCell);
                        String dataCellKeyStripped = MAEFileUtils.stripTitleDelimiter(dataCellKey);
                        if (currentRowID == null
                                        || !(currentRowID.equals(dataCellKey))) {
                            if (rowIterator.hasNext()) {
                                currentDataRow = rowIterator.next();
                                currentUID = rk.getString();
                                currentRowID = MAEFileUtils.stripTitleDelimiter(currentUID);
                            }
                        }
                    } else {
                        // Missing cell
                        if (rowIterator.hasNext()) {
                            // Missing cell: moves on one input row. When no input row is left, the
                            // pass ends; this also happens on the extra pass.
                            currentDataRow = rowIterator.next();
                            currentUID = rk.toString();
                            currentRowID = MAEFileUtils.stripTitleDelimiter(currentUID);
                        } else {
                            currentDataRow = null;
                            continueToNextRow = false;
                        }
                    }
                    // put the cells in place
                    if (currentDataRow != null) {
                        // The cells follow the same column rule as the spec. In update mode the
                        // new cell goes at the selected index; in include mode all input cells are
                        // copied and the new cell is appended. For [A, CT, B] in include mode the
                        // cells are A, CT, B, new.
                        int colPlaceTmp = -1;
                        if (m_columnName != null) {
                            colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
                        }

                        for (int colIdx = 0; colIdx < inData[0].getDataTableSpec().getNumColumns(); colIdx++) {
                            // replaced column - put the new cell at this place
                            if (!onlyIncludeInput && colIdx == colPlaceTmp) {
                                allDataCells.add(dataCell);
                            } else {
                                allDataCells.add((currentDataRow.getCell(colIdx)));
                            }
                        }
                        if (onlyIncludeInput) {
                            allDataCells.add(dataCell);
                        }
                    }
                }
            }

            // The log cell comes from <jobname>_<n>.log and is missing, with the row flagged, when
            // that file is absent; pass 0 reads <jobname>_1.log.
            if (m_includeLog) {
                try {
                    File logFile = new File(tmpDir,
                                    String.format("%s_%s%s", m_jobname,
                                                    logFileNumberStr, ".log"));
                    if (logFile.exists()) {
                        allDataCells.add(MAEFileUtils.createTextFileInstance(logFile));
                    } else {
                        allDataCells.add(DataType.getMissingCell());
                        hasErrorsForLine[0] = true;
                    }
                    logFileNumber += 1;
                    logFileNumberStr = String.format("%d", new Integer(logFileNumber));
                } catch (ArrayIndexOutOfBoundsException aibe) {
                    continueToNextRow = false;
                } catch (OutOfMemoryError ex) {
                    logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                    releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                    setStatus(Status.ERROR);
                    beforeCanceledException();
                    throw ex;
                } catch (Exception ex) {
                    logger.error("Exception: message='" + ex.getMessage() + "'");
                    releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                    setStatus(Status.ERROR);
                    beforeCanceledException();
                    throw ex;
                }
            }
            // The same rule applies to the text output <jobname>_<n>.out, which goes into the last
            // column.
            if (m_includeJagOut) {
                try {
                    File outFile = new File(tmpDir,
                                    String.format("%s_%s%s", m_jobname,
                                                    outFileNumberStr, ".out"));
                    if (outFile.exists()) {
                        allDataCells.add(MAEFileUtils.createTextFileInstance(outFile));
                    } else {
                        allDataCells.add(DataType.getMissingCell());
                        hasErrorsForLine[0] = true;
                    }
                    outFileNumber += 1;
                    outFileNumberStr = String.format("%d", new Integer(outFileNumber));
                } catch (ArrayIndexOutOfBoundsException aibe) {
                    continueToNextRow = false;
                } catch (OutOfMemoryError ex) {
                    logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                    releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                    setStatus(Status.ERROR);
                    beforeCanceledException();
                    throw ex;
                } catch (Exception ex) {
                    logger.error("Exception: message='" + ex.getMessage() + "'");
                    releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                    setStatus(Status.ERROR);
                    beforeCanceledException();
                    throw ex;
                }
            }

            // Stops at the extra pass: rowID reaches the input size only after all N rows have
            // been emitted, so the cells of that pass are dropped.
            if (rowID >= inData[0].size()) {
                continueToNextRow = false;
            }

            // check every row for cancelation
            boolean isCan = false;
            // Cancellation is checked once per pass. Here temp resources are released before
            // Canceled is thrown.
            try {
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

            // Row emission: the cells are copied in order into an array under key rk. A row with
            // any missing cell sets hasErrors, which later becomes the node warning.
            if (continueToNextRow) {
                // now add the DataCells to the appropriate dataContainers
                anyOutput = true;
                DataCell[] dc = new DataCell[allDataCells.size()];
                int q = 0;
                Enumeration en = allDataCells.elements();
                while (en.hasMoreElements()) {
                    dc[q] = (DataCell) en.nextElement();
                    q += 1;
                }
                DataRow row = new DefaultRow(rk, dc);
                bdc[0].addRowToTable(row);
                rowID++;
                if (hasErrorsForLine[0]) {
                    hasErrors[0] = true;
                }
                if (hasAllErrors[0] && !hasErrorsForLine[0]) {
                    hasAllErrors[0] = false;
                }
            }
        } // while each row of input datatable

        // after for each row
        if (!anyOutput) {
            // No row was emitted: the error state is set, the view thread is joined if it is still
            // alive, the texts of views flagged for logging are logged, resources are released,
            // and the run fails with Output files not found.
            JobHostManager.checkScriptsVariable(logger);
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            if (m_thread[0] != null && m_thread[0].isAlive())
                m_thread[0].join();
            notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            releaseTempResources(allTempReaders, allTempFiles, tmpDir);
            throw new Exception("Output files not found.");
        }

        // build the containers and hashTables
        logger.info("Finished preparing output: time "
                + ((System.currentTimeMillis() - outputStartTime) / 1000.0)
                + " seconds");
        // Flow variables with this node's prefix are reset, and then the backend command is pushed
        // under the name backend.
        resetFlowVariables(flowVariablePrefix);
        pushFlowVariableString("backend", backend);
        // Builds the output table from the filled container. redoDataTableSpec and the spec
        // creators, which now hold ct_fields, are passed along.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec,
                allColumnSpecs, dataColumnSpecCreators, exec);

        // The success-path cleanup matches releaseTempResources and also logs the prefix of the
        // files it deletes.
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS,
                        addToViewFilesIS2, execISout, execISerr);

        // clear all files created by execution
        // only if preference is set to delete files
        if (DraralinUIPlugin.getDefault().getPreferenceStore()
                        .getBoolean("delete.temp")) {
            logger.debug("checking to delete temporary files starting with '"
                            + m_jobname + "'");
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
            MAEFileUtils.clearFiles(allTempFiles);
        }

        // The error result is kept in m_hasErrors, which is saved with the settings, so the
        // warning appears again after the workflow is reloaded.
        m_hasErrors = hasErrors[0];
        if (m_hasErrors) {
            this.setWarningMessage("Results of last execution has error(s)");
        }
        exec.setProgress(1.0, "Finished");
        m_isRunning = false;
        m_status = "Finished";
        m_isComplete = true;
        notifyViews(this);
        m_exec = null; // IMPORTANT: reset the models exec pointer
                            // to prevent others from being canceled too.
        m_endOfExecutionTime = System.currentTimeMillis();
        return outputBT;
    }

    /**
     * Closes every registered reader and the view and process streams. Temp files are deleted,
     * both by job-name prefix in tmpDir and from the collected list, only when the delete
     * preference is set. Called from the error and cancel paths of execute.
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
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
                    throws InvalidSettingsException {
        // Collects messages about invalid settings. They are joined and thrown together only after
        // the column layout has been built.
        Vector<String> invalidSettingsStrings = new Vector<String>();

        // The same default as in execute. With no output mode set, update mode is switched on in
        // the field itself, so it is also saved with the settings.
        if (!(m_outputInclude || m_outputUpdate || m_outputJustOutput)) {
            // by default we will replace the input column, as that is most natural for us
            m_outputUpdate = true;
        }
        final boolean onlyIncludeInput = m_outputInclude;
        final boolean replaceColumn = m_outputUpdate;
        String outColName = "CT";
        // hostname check
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

        // A configured column that is absent from the input spec is forgotten, so that the next
        // step picks a new one.
        if (inSpecs != null
                        && inSpecs[0] != null
                        && m_columnName != null
                        && inSpecs[0].getColumnSpec(m_columnName) == null) {
            m_columnName = null;
        }

        // nothing specified or the column is not found
        // just get the first match
        if (m_columnName == null || m_columnName.trim().length() == 0) {
            // Auto-select: the first column whose type is compatible with the structure value type
            // becomes the input column. For columns [Name, S1, S2] where S1 and S2 are compatible,
            // S1 is chosen.
            for (int colIdx = 0; colIdx < inSpecs[0].getNumColumns(); colIdx++) {
                DataType dt = inSpecs[0].getColumnSpec(colIdx).getType();
                if (dt.isCompatible(MaestroValue.class)) {
                    m_columnName = inSpecs[0].getColumnSpec(colIdx).getName();
                    break;
                }
            }
        }
        // After auto-selection the column must exist and be of the structure type; otherwise
        // configuration fails with the collected message.
        if (m_columnName == null
                        || m_columnName.trim().length() == 0
                        || inSpecs == null
                        || inSpecs[0] == null
                        || inSpecs[0].getColumnSpec(m_columnName) == null
                        || !(inSpecs[0].getColumnSpec(m_columnName)
                                .getType().isCompatible(MaestroValue.class))) {
            invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
        }

        Vector[] dataColumnSpecCreators = new Vector[1];
        for (int i = 0; i < dataColumnSpecCreators.length; i++) {
            dataColumnSpecCreators[i] = new Vector();
        }

        DataColumnSpecCreator specCreator = null;

        if (inSpecs.length == 0) {

            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT",
                            DataType.getType(MaestroCell.class)));

            // we must keep required columns
            // so only remove and re-add them
            if (onlyIncludeInput || replaceColumn) {
                DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0].remove(0);

                int colPlaceTmp = -1;
                if (m_columnName != null) {
                    colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
                }
                for (int colIdx = 0; colIdx < inSpecs[0].getNumColumns(); colIdx++) {
                    String oldColumnName = inSpecs[0].getColumnSpec(colIdx).getName();
                    // if only includeInput then always add
                    // if same column then always leave in place
                    if (onlyIncludeInput || colPlaceTmp != colIdx) {
                        DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(
                            inSpecs[0].getColumnSpec(colIdx));
                        dataColumnSpecCreators[0].add(tmpDCSP);
                        // only append _input to a column named CT
                        if (oldColumnName.equals("CT")) {
                            tmpDCSP.setName(oldColumnName + "_input");
                        } 
                    } else {
                        // replaced column: the output CT column takes its place
                        dataColumnSpecCreators[0].add(dcscTmp);
                    }
                }
                if (onlyIncludeInput) {
                    dataColumnSpecCreators[0].add(dcscTmp);
                }
            }
            if (m_includeLog) {
                dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", TextFileCell.TYPE));
            }
            if (m_includeJagOut) {
                dataColumnSpecCreators[0].add(new DataColumnSpecCreator("JaguarOutput", TextFileCell.TYPE));
            }
        } else {
            // The new CT column carries the ct_fields property of the selected input column, so
            // later nodes see the input's property list until execute writes its own.
            int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
            dataColumnSpecCreators[0].add(specCreator = new DataColumnSpecCreator(
                "CT", DataType.getType(MaestroCell.class)));
            // carry over the ct_fields property of the input column
            Hashtable<String, String> props = new Hashtable<String, String>();

            String oldProps = "";
            // If the input column has no ct_fields, getProperty returns null and the property is
            // left out.
            if (oldColIdx >= 0) {
                oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties()
                                .getProperty("ct_fields");
            }
            if (oldProps != null) {
                props.put("ct_fields", oldProps);
            }
            DataColumnProperties dcp = new DataColumnProperties(props);
            specCreator.setProperties(dcp);

            // we must keep required columns
            // so only remove and re-add them
            if (onlyIncludeInput || replaceColumn) {
                // The same layout rule as in execute, so the configured spec lists the same
                // columns, in the same order, as the executed table.
                DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0].remove(0);

                int colPlaceTmp = -1;
                if (m_columnName != null) {
                    colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
                }
                for (int colIdx = 0; colIdx < inSpecs[0].getNumColumns(); colIdx++) {
                    String oldColumnName = inSpecs[0].getColumnSpec(colIdx).getName();
                    // if only includeInput then always add
                    // if same column then always leave in place
                    if (onlyIncludeInput || colPlaceTmp != colIdx) {
                        DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(
                            inSpecs[0].getColumnSpec(colIdx));
                        dataColumnSpecCreators[0].add(tmpDCSP);
                        // only append _input to a column named CT
                        if (oldColumnName.equals("CT")) {
                            tmpDCSP.setName(oldColumnName + "_input");
                        } 
                    } else {
                        // replaced column: the output CT column takes its place
                        dataColumnSpecCreators[0].add(dcscTmp);
                    }
                }
                if (onlyIncludeInput) {
                    dataColumnSpecCreators[0].add(dcscTmp);
                }
            }
            if (m_includeLog) {
                dataColumnSpecCreators[0].add(specCreator = new DataColumnSpecCreator("Log", TextFileCell.TYPE));
            }
            if (m_includeJagOut) {
                dataColumnSpecCreators[0].add(specCreator = new DataColumnSpecCreator("JaguarOutput", TextFileCell.TYPE));
            }
        }

        // Messages are joined with ' and ', so two messages M1 and M2 become 'M1 and M2'.
        if (!invalidSettingsStrings.isEmpty()) {
            String invString = "";
            Enumeration en = invalidSettingsStrings.elements();
            while (en.hasMoreElements()) {
                String iS = (String) en.nextElement();
                if (en.hasMoreElements()) {
                    invString += iS + " and ";
                } else {
                    invString += iS;
                }
            }
            throw new InvalidSettingsException(invString);
        }

        // Builds the single output spec from the creators in order; an empty creator list would
        // leave the entry null.
        DataTableSpec[] allDataTableSpecs = new DataTableSpec[1];
        for (int i = 0; i < allDataTableSpecs.length; i++) {
            if (dataColumnSpecCreators[i].size() > 0) {
                DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
                int j = 0;
                Enumeration en = dataColumnSpecCreators[i].elements();
                while (en.hasMoreElements()) {
                    specCreator = (DataColumnSpecCreator) en.nextElement();
                    allDataColumnSpecsForTable[j] = specCreator.createSpec();
                    j++;
                }
                allDataTableSpecs[i] = new DataTableSpec(
                                allDataColumnSpecsForTable);
            }
        }
        return allDataTableSpecs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        // Writes every option under its config key; the hostname and the plugin version use
        // literal keys.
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
        
        settings.addBoolean(CFG_DEFAULT_CRITERIA, m_defaultCriteria);
        settings.addBoolean(CFG_LOOSE_CRITERIA, m_looseCriteria);
        settings.addString(CFG_MAX_STEPS, m_maxSteps);
        settings.addString("hostname", m_hostname);
        settings.addInt(CFG_NUM_PROCS, m_numProcs);

        // The bundle version is stored so that loading and validation can compare it with the
        // running version and log the difference.
        settings.addString("draralin_plugin_version", 
            DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
                    throws InvalidSettingsException {

        // versioncheck
        String loadedVersionString = "";
        // The version check only logs. A stored version that is absent or blank, and one that
        // differs from the current bundle, each produce an info line, and loading continues in
        // both cases.
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
            // Exception if not previously set
        }
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
            } else if (!currentVersionString.equals(loadedVersionString)) {
                logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
            }
        } catch (Exception ex) {
            // Exception if not previously set
        }

        // The error flag, the column name and the three output modes are optional, so a missing
        // key keeps the current field value.
        try {
            m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
        } catch (InvalidSettingsException ise) {
            // No setting found, keep the current value
        }

        try {
            m_columnName = settings.getString(CFG_COLUMN_NAME);
        } catch (Exception ex) {
            // keep the current column name
        }

        try {
            m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
        } catch (InvalidSettingsException ise) {

        }
        try {
            m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
        } catch (InvalidSettingsException ise) {

        }
        try {
            m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
        } catch (InvalidSettingsException ise) {

        }
        // From here on the keys are required, and a missing one throws InvalidSettingsException;
        // validateSettings checks these same keys before loading.
        m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
        m_includeJagOut = settings.getBoolean(CFG_INCLUDE_JAG_OUT);
        m_theory = settings.getString(CFG_THEORY);
        m_setbasis = settings.getString(CFG_BASISSET);
        m_solventModel = settings.getString(CFG_SOLVENT_MODEL);
        m_solvent = settings.getString(CFG_SOLVENT);
        m_molCharge = settings.getString(CFG_MOL_CHARGE);
        m_spinMult = settings.getString(CFG_SPIN_MULT);
        m_jobname = settings.getString(CFG_JOB_NAME);
        
        m_defaultCriteria = settings.getBoolean(CFG_DEFAULT_CRITERIA);
        m_looseCriteria = settings.getBoolean(CFG_LOOSE_CRITERIA);
        m_maxSteps = settings.getString(CFG_MAX_STEPS);
        
        m_hostname = settings.getString("hostname");
        // num_procs is optional, so older settings without it keep the current CPU count.
        try {
            m_numProcs = settings.getInt(CFG_NUM_PROCS);
        } catch (InvalidSettingsException ise) {
        	// keep the current value
        }

        // Status keys are read here only when present. The first missing key ends the block
        // silently and leaves the remaining flags as they are.
        try {
            for (int viewNum = 0; viewNum < 0; viewNum++) {
                viewText[viewNum] = settings.getString("view_"
                                + viewNum);
                beforeViewText[viewNum] = settings.getString("bview_"
                                + viewNum);
                afterViewText[viewNum] = settings.getString("aview_"
                                + viewNum);
                viewTextIsHTML[viewNum] = settings.getBoolean("hview_"
                                + viewNum);
            }
            // also want the executable status
            m_status = settings.getString("status_setting");
            m_isRunning = settings.getBoolean("isrunning_setting");
            m_isCanceled = settings.getBoolean("iscanceled_setting");
            m_isComplete = settings.getBoolean("iscomplete_setting");
            m_isError = settings.getBoolean("iserror_setting");
        } catch (InvalidSettingsException ise) {

        }

        // Shows the error warning again after loading when the saved flag is set.
        if (m_hasErrors) {
            this.setWarningMessage("Results of last execution has error(s)");
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
                    throws InvalidSettingsException {

        // versioncheck
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
            // Exception if not previously set
        }
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
            } else if (!currentVersionString.equals(loadedVersionString)) {
                logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
            }
        } catch (Exception ex) {
            // Exception if not previously set
        }
        // Optional keys are read inside try blocks, so their absence is accepted during
        // validation.
        try {
            settings.getBoolean(CFG_HAS_ERRORS);
        } catch (InvalidSettingsException ise) {

        }

        try {
            settings.getString(CFG_COLUMN_NAME);
        } catch (Exception ex) {
            // this setting may not be there
        }

        try {
            settings.getString(CFG_COLUMN_NAME);
        } catch (Exception ex) {
            // this setting may not be there
        }
        try {
            settings.getBoolean(CFG_OUTPUT_INCLUDE);
        } catch (InvalidSettingsException ise) {
            
        }
        try {
            settings.getBoolean(CFG_OUTPUT_UPDATE);
        } catch (InvalidSettingsException ise) {
         
        }
        try {
            settings.getBoolean(CFG_OUTPUT_NOTHING);
        } catch (InvalidSettingsException ise) {
        
        }

        // Required keys: each get throws InvalidSettingsException when its key is absent, which
        // rejects the settings before loadValidatedSettingsFrom runs.
        settings.getBoolean(CFG_INCLUDE_LOG);
        settings.getBoolean(CFG_INCLUDE_JAG_OUT);
        settings.getString(CFG_THEORY);
        settings.getString(CFG_BASISSET);
        settings.getString(CFG_SOLVENT_MODEL);
        settings.getString(CFG_SOLVENT);
        settings.getString(CFG_MOL_CHARGE);
        settings.getString(CFG_SPIN_MULT);
        settings.getString(CFG_JOB_NAME);
        
        settings.getString("hostname");
        settings.getBoolean(CFG_DEFAULT_CRITERIA);
        settings.getBoolean(CFG_LOOSE_CRITERIA);
        settings.getString(CFG_MAX_STEPS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
                    final ExecutionMonitor exec) throws IOException,
                    CanceledExecutionException {
        // Restores the status flags from internalData.xml in the node's internal directory; when
        // that file does not exist, the fields keep their current values.
        try {
            File f = new File(nodeInternDir, "internalData.xml");
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                NodeSettingsRO config = NodeSettings.loadFromXML(fis);
                fis.close();

                // also want the executable status
                m_status = config.getString("status_setting");
                m_isRunning = config.getBoolean("isrunning_setting");
                m_isCanceled = config.getBoolean("iscanceled_setting");
                m_isComplete = config.getBoolean("iscomplete_setting");
                m_isError = config.getBoolean("iserror_setting");
                for (int viewNum = 0; viewNum < 0; viewNum++) {
                    Config subConfig = config.getConfig("view_"
                                    + viewNum);
                    viewText[viewNum] = subConfig.getString("view");
                    beforeViewText[viewNum] = subConfig.getString("bview");
                    afterViewText[viewNum] = subConfig.getString("aview");
                    viewTextIsHTML[viewNum] = subConfig
                                    .getBoolean("hview");
                }
            }
        } catch (InvalidSettingsException ise) {
            // A settings error is wrapped in an IOException with the original as its cause,
            // because this method may throw only I/O or cancellation exceptions.
            IOException ioe = new IOException(ise.getMessage());
            ioe.initCause(ise);
            throw ioe;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File nodeInternDir,
                    final ExecutionMonitor exec) throws IOException,
                    CanceledExecutionException {
        // we need to hold the execution status and what is in the views

        Config config = new NodeSettings("JaguarMinimization_internal");

        // Writes the same five status keys that loadInternals reads back, under a config named for
        // this node.
        config.addString("status_setting", m_status);

        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);

        for (int viewNum = 0; viewNum < 0; viewNum++) {
            Config subConfig = config.addConfig("view_" + viewNum);
            if (viewText[viewNum] != null) {
                // remove form feed characters
                viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf((char) 12), "");
                subConfig.addString("view", viewText[viewNum]);
            } else {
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

        // Writes internalData.xml, the file name that loadInternals looks for.
        FileOutputStream fos = new FileOutputStream(new File(nodeInternDir,
                        "internalData.xml"));
        config.saveToXML(fos);
    }
}
