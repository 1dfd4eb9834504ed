package com.draralin.knime.node.mmmin;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.FFLDUtils;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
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

/**
 * This is the model implementation of MMMinimization. Minimizes structures with the selected force field.
 */
public class MMMinimizationNodeModel extends SchroNodeModel{
    /**
     * Set to this instance as the last step of the constructor. The anonymous thread classes in
     * execute pass it to MAEFileUtils helpers and read m_columnName through it, because inside
     * those classes a bare this refers to the thread object rather than the model.
     */
    MMMinimizationNodeModel thisObj = null;
    /**
     * Passed to NodeUtils.parseCmdForFlowVariables, together with the logger, each time a per-row
     * command line has its flow variables substituted.
     */
    static String nodeName = "MMMinimization";
    /**
     * Formats the current time with the pattern hour:minute:second followed by month.day.year. If
     * creating or applying that formatter throws, it falls back to the default locale's date-time
     * formatter with a short date style and a long time style.
     */
    static String getDateString(){
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        }catch(Exception ex){
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
        }
    }

    /**
     * One-slot arrays serve as mutable holders. A MAEFileUtils helper that receives the array can
     * read or replace the element, and the caller sees the change, which a plain field passed by
     * value would not allow. The process and stream holders have one slot for the single runner
     * process; the per-view arrays below have zero entries.
     */
    Process[] procs = new Process[1];
    boolean[] useWinRun = new boolean[1];
    boolean[] useWinSh = new boolean[1];
    boolean[] useWinNothing = new boolean[1];
    /**
     * Starts false in the constructor and is handed, together with the other view state, to
     * reloadProc, checkAndUpdateViews and the view-update thread started in execute.
     */
    boolean[] executableHasViewThatReadsFromStream = new boolean[1];
    /**
     * These index arrays and flags are reset per view at the start of execute and forwarded
     * unchanged to the MAEFileUtils view helpers. Their length is the number of entries execute
     * resets.
     */
    int[] viewStreamFromExec = new int[0];
    int[] addToViewStreamFromExec = new int[0];
    int[] viewStream = new int[0];
    int[] addToViewStream = new int[0];
    int[] addToViewStreamViewNumber = new int[0];
    boolean[] viewIsStream = new boolean[0];
    boolean[] addToViewIsStream = new boolean[0];
    File[] viewFiles = new File[0];
    File[] addToViewFiles = new File[0];

    /**
     * Clear the input stream(s) that correspond to the view information
     */
    public void clearProc(int procNum){
        // MAEFileUtils.clearProc works on the view and stream arrays for process number procNum
        // and returns a flag. Views are notified only when that flag is true, so a call that
        // reports nothing to refresh causes no redraw.
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
            viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText,
            addToViewStream, addToViewStreamViewNumber,
            addToViewFilesIS,
            addToViewFilesIS2,
            viewTextIsHTML, execISout, execISerr, logger, procNum);

        if (shouldNotify) {
            this.notifyViews(this);
        }
    }

    /**
     * Forwards every view, stream and process array for process number procNum to
     * MAEFileUtils.reloadProc, including procs and the exec output and error holders. Unlike
     * clearProc, it does not notify the views itself.
     */
    public void reloadProc(int procNum){
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
            viewStream,
            addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream,
            addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles,
            executableHasViewThatReadsFromStream,
            execISout, execISerr, procs, procNum);
    }
    /**
     * the settings key which is used to retrieve and
     * store the settings (from the dialog or from a settings file)
     * (package visibility to be usable from the dialog).  */
    static String CFG_HAS_ERRORS = "has_errors";
    /**
     * Copied from the run's error flag at the end of execute and saved with the settings, so
     * loading those settings later can raise the same warning again.
     */
    boolean m_hasErrors;

    static String CFG_OUTPUT_INCLUDE = "output_include";
    /**
     * There are three output modes. Include keeps every input column and appends the new CT
     * column. Update puts CT in place of the selected input column. The third mode, stored under
     * the output_nothing key, keeps only the new columns. When all three are false, execute and
     * configure switch update on. If include and update are both set, include decides the layout.
     */
    boolean m_outputInclude;
    static String CFG_OUTPUT_UPDATE = "output_update";
    boolean m_outputUpdate;
    static String CFG_OUTPUT_NOTHING = "output_nothing";
    boolean m_outputJustOutput;
    static String CFG_INCLUDE_LOG = "include_log";
    /**
     * When true, a Log column of text-file cells is appended after all other columns and filled
     * from each row's job log file.
     */
    boolean m_includeLog;
    static String CFG_COLUMN_NAME = "column_name";
    /**
     * Name of the input column that holds the structures to minimize. configure resets it to null
     * when the column is no longer in the input, then picks the first MaestroValue-compatible
     * column.
     */
    String m_columnName;
    /**
     * Receives the bare name of the per-row input file most recently written by the execution
     * thread.
     */
    String m_fn_columnName;

    static String CFG_FORCE_FIELD = "forcefield";
    /**
     * Force fields valid for this node. A force field read from settings goes through
     * FFLDUtils.validateFFLD against this list.
     */
    static final List<String> m_allowedFFLDs = FFLDUtils.getFFLDs(FFLDUtils.FFLDNode.MM_MINIMIZATION);
    /**
     * Holds the dialog label. FFLDUtils.getFFLDValueForCommandline turns it into the text after
     * --forcefield= for each row.
     */
    String m_forceField;
    static String CFG_SOLVENT = "solvent";
    /**
     * Pasted unchanged after --solvent= in every per-row command line, so the default gives
     * --solvent=Water.
     */
    String m_solvent;
    static String CFG_ELECTROSTATICS = "electrostatics";
    /**
     * Expected to be one of three labels that execute maps to constant, distance or forcefield.
     * Any other text leaves the --electrostatics= argument with an empty value.
     */
    String m_electrostatics;
    /**
     * The value stored under this key is pasted unchanged after --dielectric-constant=. It is kept
     * as a string, so this class never checks it as a number.
     */
    static String CFG_DIELECTRIC_CONSTANT = "dielectric_constant";
    /** Dielectric Constant */
    public String m_dielectricConstant;
    static String CFG_CHARGE_TYPE = "charge_type";
    /**
     * Only the exact text Structure File produces --CHGF=true. Every other value, including null,
     * produces --CHGF=false.
     */
    String m_chargeType;
    static String CFG_MINIMIZATION_ALGORITHM = "minalgo";
    /**
     * Pasted unchanged after --minimization-algorithm=, so the default gives
     * --minimization-algorithm=PRCG.
     */
    String m_minalgo;
    static String CFG_MAX_NUM_MIN_STEPS = "max_num_min_steps";
    /** Max Number of Minimization Steps */
    public String m_maxNumMinSteps;
    static String CFG_CONVERGE_ON = "convergence_type";
    /**
     * Lower-cased before use, so the default Gradient becomes
     * --minimization-convergence-type=gradient.
     */
    String m_convergeOn;
    static String CFG_CONVERGENCE_THRESHOLD = "convergence_threshold";
    /** Convergence Threshold */
    public String m_convThreshold;
    static String CFG_CUTOFF_TYPE = "cutoff_type";
    /**
     * Normal, Extended and None map to their lower-case names. User-defined maps to user and is
     * the only choice that adds the three --EXNB cutoff arguments. Unmatched or null text leaves
     * --non-bonded-cutoffs= empty.
     */
    String m_cutoffType;
    static String CFG_VAN_DER_WAALS = "van_der_waals";
    /** Van Der Waals Cutoff */
    public String m_vanDerWaals;
    static String CFG_ELECTRO_CUTOFF = "electrostatic_cutoff";
    /** Electrostatic Cutoff */
    public String m_electroCutoff;
    static String CFG_HBOND_CUTOFF = "hbond_cutoff";
    /** Hydrogen Bond Cutoff */
    public String m_hbondCutoff;
    static String CFG_SBC_FILE_NAME = "sbc_file_name";
    /**
     * Optional path. A blank value means no --sbc-file argument is sent. configure rejects a
     * non-blank value that does not name an existing regular file.
     */
    String m_sbcFileName;
    static String CFG_JOB_NAME = "jobname";
    /** Job name */
    public String m_jobname;
    /** the logger instance */
    public static NodeLogger logger = NodeLogger.getLogger(MMMinimizationNodeModel.class);


    /**
     * Per-view flags passed to MAEFileUtils.logViewsOnError when a run produces no output rows at
     * all.
     */
    public boolean[] viewShouldLogOnError = new boolean[0];
    /** If Should show as HTML */
    public boolean[] viewTextIsHTML = new boolean[0];
    /** The text before the view */
    public String[] beforeViewText = new String[0];
    /** The text in the view */
    public String[] viewText = new String[0];
    /** The text after the view */
    public String[] afterViewText = new String[0];

    /** Time when execution completes */
    public long m_endOfExecutionTime = 0L;
    /** holds the input stream associated with a view's text */
    public InputStream[] viewFilesIS = new InputStream[0];
    /** holds the input stream associated with a view's err stream */
    public InputStream[] viewFilesIS2 = new InputStream[0];
    /** holds the input stream associated with a view's text */
    public InputStream[] addToViewFilesIS = new InputStream[0];
    /** holds the input stream associated with a view's err stream */
    public InputStream[] addToViewFilesIS2 = new InputStream[0];
    /** holds the input stream associated with the executables output stream */
    public InputStream[] execISout = new InputStream[1];
    /** holds the input stream associated with the executables error stream */
    public InputStream[] execISerr = new InputStream[1];
    /**
     * Slot for the view-update thread that execute starts next to the execution thread. execute
     * clears the slot once the execution thread has joined.
     */
    Thread[] m_thread = new Thread[1];
    /** Holds the process in use in the execution */
    public Process[] m_procArr = new Process[1];


    /**
     * Constructor for the node model.
     */
    protected MMMinimizationNodeModel() {
        // One incoming port and one outgoing port
        super(1, 1);
        // useWinRun keeps its array default of false, while the other platform and view flags are
        // cleared explicitly.
        useWinSh[0] = false;
        useWinNothing[0] = false;
        executableHasViewThatReadsFromStream[0] = false;

        m_hasErrors = false;
        m_outputInclude = false;
        m_outputUpdate = true;
        m_outputJustOutput = false;
        m_includeLog = false;
        m_columnName = "";
        m_fn_columnName = "";
        // Numeric parameters are kept as strings and pasted into the command line without parsing.
        // For example, the default step count gives --minimization-steps=500 and the default
        // threshold gives --minimization-convergence-criterion=0.0500.
        m_forceField = FFLDUtils.getDefault();
        m_solvent = "Water";
        m_electrostatics = "Constant dielectric";
        m_dielectricConstant = "1.0";
        m_chargeType = "Force field";
        m_minalgo = "PRCG";
        m_maxNumMinSteps = "500";
        m_convergeOn = "Gradient";
        m_convThreshold = "0.0500";
        // Extended is a fixed cutoff choice, so by default the van der Waals, electrostatic and
        // hydrogen-bond cutoff values set below are stored but not sent to the backend.
        m_cutoffType = "Extended";
        m_vanDerWaals = "8.0";
        m_electroCutoff = "20.0";
        m_hbondCutoff = "4.0";
        m_sbcFileName = "";
        m_jobname = "";

        viewShouldLogOnError = new boolean[0];
        viewTextIsHTML = new boolean[0];
        beforeViewText = new String[0];
        viewText = new String[0];
        afterViewText = new String[0];
        m_endOfExecutionTime = 0L;

        for(int i = 0;i<0;i++){
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = false;
            viewShouldLogOnError[i] = false;
        }
        viewFilesIS = new InputStream[0];
        viewFilesIS2 = new InputStream[0];
        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];
        execISout = new InputStream[1];
        execISerr = new InputStream[1];
        // The thread and process slots start empty. execute later stores its view-update thread in
        // m_thread[0], and the execution thread stores the finished runner process in
        // m_procArr[0].
        m_thread = new Thread[1];
        m_thread[0] = null;
        m_procArr = new Process[1];
        m_procArr[0] = null;

        thisObj = this;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
        HashMap[] smilesColToMolColMaps = new HashMap[1];
        for(int i = 0;i<1;i++){
            smilesColToMolColMaps[i] = new HashMap();
        }
        final String newline = MAEFileUtils.newline;
        // allJobIdsToWaitFor is inherited shared state. Emptying it first keeps job ids left over
        // from an earlier run out of this one.
        allJobIdsToWaitFor.removeAllElements();
        // Every temp file and reader opened during the run is recorded in one of these two lists,
        // so releaseTempResources can handle them on each exit path that calls it.
        final Vector<File> allTempFiles = new Vector<File>();
        final Vector<Reader> allTempReaders = new Vector<Reader>();
        final boolean usePlatformLicense = DraralinUIPlugin.getHasLicense();
        // Execution stops before any file is touched when the plugin reports no license.
        if(!usePlatformLicense){
            throw new Exception("License is not correctly set");
        }

        // The temp directory comes from the temp.dir preference. Inputs, job lists, outputs and
        // logs for the run all live in it, so it must already exist as a directory; it is never
        // created here.
        final String tmpDirPath = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        final File tmpDirFile = new File(tmpDirPath);
        if(!(tmpDirFile.exists() && tmpDirFile.isDirectory())){
            throw new Exception("Temporary Directory '" + tmpDirPath + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }

        for(int i = 0;i<0;i++){
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = false;
        }

        // This environment variable supplies the install root whose run command launches the job.
        // Without it, the node marks itself as errored, refreshes the views and throws before any
        // file is written.
        final String draralinEnv = MAEFileUtils.getenv("DRARALIN");
        if(draralinEnv == null){
            FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            this.notifyViews(this);
            throw e;
        }
        final String draralinVar = draralinEnv + MAEFileUtils.separator;
        // A new random job name for each run prefixes every temp file, which keeps files of
        // separate runs apart and lets releaseTempResources remove them by prefix. Math.abs leaves
        // Integer.MIN_VALUE negative, so the name can then carry a minus sign.
        m_jobname = "mmminimization_job_" + Math.abs(new Random().nextInt());
        String electrostaticsStr = "";
        if(m_electrostatics.equals("Constant dielectric")){
            electrostaticsStr = "constant";
        }else if(m_electrostatics.equals("Distance-dependent")){
            electrostaticsStr = "distance";
        }else if(m_electrostatics.equals("Force field defined")){
            electrostaticsStr = "forcefield";
        }
        final String electrostaticsArg = electrostaticsStr;
        // The flag goes to --CHGF as the text true or false. The null check keeps a missing charge
        // type from throwing.
        final String useCharges = (m_chargeType != null && m_chargeType.equals("Structure File")) ? "true" : "false";
        String nonBondedCutoffs = "";
        boolean userDefinedBondedCutoffs = false;

        // userDefinedBondedCutoffs is true only for User-defined. That choice later adds
        // --EXNB-vdw, --EXNB-coulomb and --EXNB-hbond; for every other choice, a single space
        // takes each one's place.
        if(m_cutoffType != null){
            if(m_cutoffType.equals("Normal")){
                nonBondedCutoffs = "normal";
            }else if(m_cutoffType.equals("Extended")){
                nonBondedCutoffs = "extended";
            }else if(m_cutoffType.equals("None")){
                nonBondedCutoffs = "none";
            }else if(m_cutoffType.equals("User-defined")){
                nonBondedCutoffs = "user";
                userDefinedBondedCutoffs = true;
            }
        }
        // convertFileName is applied before the name reaches the command line, while the blank
        // check below tests the raw setting.
        final String sbcFileName = MAEFileUtils.convertFileName(m_sbcFileName);
        final String nonBondedArg = nonBondedCutoffs;
        final boolean userDefinedBonded = userDefinedBondedCutoffs;
        final boolean m_sbcFileNameIsSet = m_sbcFileName != null && m_sbcFileName.trim().length() > 0;
        String m_convergeOnStr = m_convergeOn.toLowerCase();
        // This is the same fallback configure uses, so when no mode was chosen the table built
        // here has the layout configure promised.
        if(!m_outputInclude && !m_outputUpdate && !m_outputJustOutput){
            m_outputUpdate = true;
        }
        // These final local copies fix the output mode for the rest of this run, whatever happens
        // to the fields meanwhile.
        final boolean m_onlyIncludeInput = m_outputInclude;
        final boolean m_replaceColumn = m_outputUpdate;
        final String tmpDirStr = tmpDirPath;
        final File tmpDir = tmpDirFile;

        // m_exec is inherited and shared with the execution thread and the runner-stop helper for
        // cancellation checks. It is set to null at the end of a successful run.
        m_exec = exec;
        // One-slot arrays let the execution thread write values that this method reads after the
        // join.
        final String[] cmdlines = new String[1];
        final boolean[] hasErrors = new boolean[1];
        final boolean[] hasAllErrors = new boolean[1];
        final boolean[] hasErrorsForLine = new boolean[1];
        for(int cmdIdx = 0;cmdIdx<1;cmdIdx++){
            hasErrors[cmdIdx] = false;
            // hasAllErrors starts true and drops to false at the first output row without errors.
            // hasErrors becomes true at the first row that has any missing cell.
            hasAllErrors[cmdIdx] = true;
            hasErrorsForLine[cmdIdx] = false;
        }
        for(int procIdx = 0;procIdx<1;procIdx++){
            procs[procIdx] = null;
        }
        for(int viewIdx = 0;viewIdx<0;viewIdx++){
            viewStreamFromExec[viewIdx] = 0;
            viewStream[viewIdx] = 0;
            viewIsStream[viewIdx] = false;
            viewFiles[viewIdx] = null;
        }
        for(int viewIdx = 0;viewIdx<0;viewIdx++){
            addToViewStreamFromExec[viewIdx] = 0;
            addToViewStream[viewIdx] = 0;
            addToViewStreamViewNumber[viewIdx] = 0;
            addToViewFiles[viewIdx] = null;
            addToViewIsStream[viewIdx] = false;
        }


        //Get a list of all currently set flow variables, the list will be filled by nodes upstream
        final String flowVariablePrefix = "MmodMini";

        Map<String, FlowVariable> flow_variable_map = getAvailableFlowVariables();
        // backend holds the command that runs the mmodCLI.py script. It starts every per-row
        // command line and is pushed as the string flow variable backend after a successful run.
        final String backend = MAEFileUtils.prepareScriptCmd("mmodCLI.py");

        final BufferedDataTable[] finData = inData;
        // An IOException inside the execution thread cannot propagate out of run(), so it is
        // stored here and rethrown by execute after the join.
        final IOException[] execIOError = new IOException[1];
        // Does the whole job. It writes the per-row inputs and the two list files, then launches
        // the runner and blocks until the runner ends. It runs on its own thread so execute can
        // start the view-update thread alongside it and join it afterwards.
        Thread execThread = new Thread(){
            public void run() {
                FileWriter jobListWriter = null;
                FileWriter jobFilesWriter = null;
                try
                {
                    Process proc = null;
                    String cmdline = "";
                    int m_rowNumber = 1;

                    // Copies the backend script into the script temp location only if it is not
                    // there yet, before any command refers to it.
                    MAEFileUtils.loadFileToScriptTempIfNotExists("mmodCLI.py", logger);
                    m_rowNumber = 1;
                    logger.info("Starting to execute " + finData[0].getRowCount() + " Rows...");
                    long prevAllTime = System.currentTimeMillis();

                    // Two temp files are created per run. The job files list pairs each input file
                    // with its per-row job name, and the job list holds the commands the runner
                    // receives. Their absolute paths go into the inherited jobfiles_filename and
                    // joblist_filename fields.
                    File jobFilesFile = File.createTempFile(m_jobname, "_jobfiles.dat", tmpDir);
                    jobFilesFile.deleteOnExit();
                    allTempFiles.add(jobFilesFile);
                    jobfiles_filename = jobFilesFile.getAbsolutePath();

                    File jobListFile = File.createTempFile(m_jobname, "_joblist.cmd", tmpDir);
                    jobListFile.deleteOnExit();
                    allTempFiles.add(jobListFile);
                    joblist_filename = jobListFile.getAbsolutePath();

                    jobListWriter = new FileWriter(jobListFile);
                    jobFilesWriter = new FileWriter(jobFilesFile);
                    if (MAEFileUtils.isWindows) {

                        MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                    }
                    // The column index is resolved once. Per-row cells are read by this index,
                    // while the cell type is taken from the column spec by name.
                    int colNum = finData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);

                    RowIterator ri = finData[0].iterator();
                    while (ri.hasNext()) {
                        DataRow dr = ri.next();
                        long prevTime = System.currentTimeMillis();
                        // The command line is rebuilt from scratch for each row because
                        // flow-variable substitution receives the current row and can differ from
                        // row to row.
                        cmdlines[0] = backend + "  --generate-cmdline --protocol=mini ";
                        // Input files are numbered from 1 in iteration order. For example, row 3
                        // of job mmminimization_job_42 is written to
                        // mmminimization_job_42_in_3.mae, and the output and log files are later
                        // matched back by the same number.
                        File rowInputFile = new File(tmpDir + MAEFileUtils.separator + m_jobname + "_in_" + m_rowNumber + ".mae");
                        rowInputFile.deleteOnExit();
                        m_fn_columnName = rowInputFile.getName();
                        long prevTime_columnName = System.currentTimeMillis();
                        logger.info("Preparing input file '" + rowInputFile.getAbsolutePath() + "'");
                        HashMap<String, String> keyToTitle = null;
                        MAEFileUtils.writeInputFileForCell(rowInputFile, finData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType(), dr.getCell(colNum), -1, m_rowNumber, dr, keyToTitle, false);
                        logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevTime_columnName) / (1000.0d)) + " seconds");

                        // Command line arguments for the backend script
                        cmdlines[0] += " --forcefield=" + FFLDUtils.getFFLDValueForCommandline(FFLDUtils.FFLDNode.MM_MINIMIZATION, m_forceField);
                        cmdlines[0] += " --solvent=" + m_solvent;
                        cmdlines[0] += " --minimization-algorithm=" + m_minalgo;
                        cmdlines[0] += " --electrostatics=" + electrostaticsArg;
                        cmdlines[0] += " --dielectric-constant=" + m_dielectricConstant;

                        cmdlines[0] += " --minimization-steps=" + m_maxNumMinSteps;

                        // Each row gets its own backend job name, <job>_<n>. The output reader
                        // later looks for <job>_<n>-out.mae and <job>_<n>.log with the same n.
                        cmdlines[0] += " --jobname=" + m_jobname + "_" + m_rowNumber;
                        cmdlines[0] += " --CHGF=" + useCharges;
                        cmdlines[0] += "  --non-bonded-cutoffs=" + nonBondedArg;

                        // With the default Extended cutoffs, each of these three branches adds
                        // only a space. Only User-defined cutoffs send the stored van der Waals,
                        // Coulomb and hydrogen-bond values.
                        if(userDefinedBonded){
                            cmdlines[0] += " --EXNB-vdw=" +  m_vanDerWaals + " ";
                        }else{
                            cmdlines[0] += " ";
                        }
                        if(userDefinedBonded){
                            cmdlines[0] += " --EXNB-coulomb=" +  m_electroCutoff + " ";
                        }else{
                            cmdlines[0] += " ";
                        }
                        if(userDefinedBonded){
                            cmdlines[0] += " --EXNB-hbond=" +  m_hbondCutoff + " ";
                        }else{
                            cmdlines[0] += " ";
                        }
                        // The .sbc file is sent only when the raw setting is non-blank; the
                        // converted name is what appears on the command line.
                        if(m_sbcFileNameIsSet){
                            cmdlines[0] += " --sbc-file=" + sbcFileName;
                        }else{
                            cmdlines[0] += " ";
                        }
                        cmdlines[0] += " --minimization-convergence-type=" + m_convergeOnStr;
                        cmdlines[0] += " --minimization-convergence-criterion=" + m_convThreshold;

                        /**
                         * Substitute any flow variables referenced in the command line.
                         */

                        boolean[] options_from_col = new boolean[1];
                        // Only the first row passes true as the last argument to
                        // parseCmdForFlowVariables; every later row passes false. The helper can
                        // set options_from_col[0], which the branch below reads.
                        if (m_rowNumber == 1) {
                            cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, finData[0], dr, m_rowNumber, tmpDir, m_jobname,
                                    options_from_col,
                                    cmdlines[0].trim(),
                                    flowVariablePrefix,
                                    logger, nodeName, true);
                        } else {
                            cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, finData[0], dr, m_rowNumber, tmpDir, m_jobname,
                                    options_from_col,
                                    cmdlines[0].trim(),
                                    flowVariablePrefix,
                                    logger, nodeName, false);
                        }

                        // When no option came from a column, all rows share one command. Only row
                        // 1 writes it to the job list, with --files-from naming the job files
                        // list, and every row adds a line such as mmminimization_job_42_in_3.mae
                        // mmminimization_job_42_3 to that list. Otherwise, each row writes its own
                        // complete command naming its own input file.
                        if (!options_from_col[0]) {
                            if(m_rowNumber == 1){
                                // On Windows the command is prefixed by run.bat from the scripts
                                // directory named by DRARALIN_KNIME_SCRIPTS, and the list path
                                // first goes through convertFileName.
                                if(MAEFileUtils.isWindows){
                                    cmdlines[0] += " --debug --files-from=" + MAEFileUtils.convertFileName(jobfiles_filename) + newline;
                                    jobListWriter.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat " + cmdlines[0]);
                                    }else{
                                    cmdlines[0] += " --debug --files-from=" + jobfiles_filename + newline;
                                    jobListWriter.write(cmdlines[0]);
                                }
                                logger.info("cmdlines[0]='" + cmdlines[0] + "'");
                            }

                            jobFilesWriter.write(m_jobname + "_in_" + m_rowNumber + ".mae " + m_jobname + "_" + m_rowNumber + newline);
                        }else{
                            if(MAEFileUtils.isWindows){
                                cmdlines[0] += " --debug " + m_jobname + "_in_" + m_rowNumber + ".mae" + MAEFileUtils.newline;
                                jobListWriter.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat " + cmdlines[0]);
                            }else{
                                cmdlines[0] += " --debug " + m_jobname + "_in_" + m_rowNumber + ".mae" + MAEFileUtils.newline;
                                jobListWriter.write(cmdlines[0]);
                            }
                            logger.info("cmdlines[0]='" + cmdlines[0] + "'");
                        }

                        logger.info("Row #" + m_rowNumber + " complete in " + ((System.currentTimeMillis() - prevTime) / (1000.0d)) + " seconds");

                        // Check to see if the ExecutionContext has been canceled, if so, clean up and throw exception
                        boolean isCan = false;
                        try {
                            m_exec.checkCanceled(); // This will signal cancelation in the WorkflowManager
                        } catch (CanceledExecutionException cee) {
                            isCan = true;
                        }
                        if (isCan) {
                            m_isRunning = false;
                            m_status = "Canceled";
                            m_isCanceled = true;
                            MMMinimizationNodeModel.this.notifyViews(this);
                            beforeCanceledException();
                            throw new InterruptedException("Canceled");
                        }

                        m_rowNumber++;
                    }
                    // Both lists are closed, which flushes them, before the runner is launched to
                    // read them.
                    jobListWriter.close();
                    jobFilesWriter.close();
                    // The stop-watcher receives the cmdRunnerProc holder rather than a process, so
                    // the runner process stored in that holder after exec returns can still reach
                    // it even though the watcher starts first.
                    m_cmdRunnerStopThread[0] = new Thread() {
                        public void run() {
                            MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(thisObj, logger, m_cmdRunnerStdOut, m_exec, tmpDir, m_jobname, cmdRunnerProc, true);
                        }
                    };
                    m_cmdRunnerStopThread[0].start();
                    cmdline = "";
                    // The runner goes through the install's run command with -HOST built from
                    // m_hostname. cmdRunner.py gets --expand-cmd, a status file named
                    // <job>.status, and the job list path. On Windows everything is wrapped by a
                    // quoted run.bat path and the list path goes through convertFileName.
                    if(MAEFileUtils.isWindows){
                        MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                        MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
                        cmdline = "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + MAEFileUtils.getenv("DRARALIN") + MAEFileUtils.separator + "run -HOST " +JobHostManager.prepareHostString(m_hostname) + " " + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "cmdRunner.py --expand-cmd --status-file=" + m_jobname + ".status " + MAEFileUtils.convertFileName(joblist_filename);
                    }else{
                        MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
                        cmdline = draralinVar + "run -HOST " +JobHostManager.prepareHostString(m_hostname) + " " + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "cmdRunner.py --expand-cmd --status-file=" + m_jobname + ".status " + joblist_filename;
                    }
                    logger.info("cmdlines[0]='" + cmdlines[0] + "'");
                    logger.info("cmdline='" + cmdline + "'");

                    // tmpDir is passed along with the command. The job files list and the per-row
                    // commands name inputs only by bare file name, without a directory.
                    proc = MAEFileUtils.exec(cmdline, null, tmpDir);
                    cmdRunnerProc[0] = proc;
                    // logAndWaitForProc receives m_exec along with the process. The waitFor call
                    // that follows blocks until the process has ended and ignores any exception
                    // from that wait.
                    MAEFileUtils.logAndWaitForProc(logger, proc, m_exec, true);

                    try{cmdRunnerProc[0].waitFor();}catch(Exception ex){}
                    // The runner-related shared fields are reset, so a later run starts without
                    // this run's stdout holder, watcher thread or job list path.
                    m_cmdRunnerStdOut = null;
                    m_cmdRunnerStopThread[0] = null;
                    joblist_filename = "";
                    logger.info("All Rows Completed Total time: " + ((System.currentTimeMillis() - prevAllTime) / (1000.0d)) + " seconds");
                    // The finished process is stored in m_procArr[0], the holder the view-update
                    // thread received.
                    m_procArr[0] = proc;
                    return;
                }
                catch (IOException ioe)
                {
                    // An IOException is stored for execute to rethrow. An InterruptedException,
                    // including the one thrown on cancel, only has its stack trace printed here.
                    ioe.printStackTrace();
                    execIOError[0] = ioe;
                }
                catch (InterruptedException ie)
                {
                    ie.printStackTrace();
                }
                finally
                {
                    // The writers are closed again on every exit path. Closing a writer that is
                    // already closed has no effect, so the normal path is unaffected.
                    try{if(jobListWriter != null) jobListWriter.close();}catch(IOException e){}
                    try{if(jobFilesWriter != null) jobFilesWriter.close();}catch(IOException e){}
                }
                return;
        }};

        for(int idx=0;idx<0;idx++){
            viewText[idx] = "";
        }

        for(int idx=0;idx<0;idx++){
            viewFilesIS[idx] = null;
            viewFilesIS2[idx] = null;
        }
        for(int idx=0;idx<0;idx++){
            addToViewFilesIS[idx] = null;
            addToViewFilesIS2[idx] = null;
        }

        // The running state is published and the views are refreshed before the execution thread
        // starts.
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        this.notifyViews(this);
        execThread.start();

        // Setting m_stopThread[0] to false clears the stop request before the view-update thread
        // starts. MAEFileUtils.waitForExecThreadAndUpdateViews receives the execution thread, the
        // view and stream arrays, and this flag holder.
        m_stopThread[0] = false;
        m_thread[0] = new Thread(){
        public void run() {

            /**
             * Wait for all of the executing threads to complete before continuing.
             *
             */
            MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread,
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
                addToViewStreamFromExec, viewText,
                logger,
                thisObj,
                m_stopThread,
                m_thread, tmpDir);

        }};
        // Cleared before the view-update thread starts. The execution thread stores the runner
        // process here when it finishes.
        m_procArr[0] = null;
        m_thread[0].start();

        // Blocks until the execution thread returns. Any Throwable from the join is ignored, so
        // execute continues with whatever state that thread left behind.
        try {
            execThread.join(); //Wait for the execution thread to return before continuing
        } catch (Throwable e) {

        }

        // After the join both slots are cleared. A stored I/O error is rethrown only after temp
        // resources are released and the status is set to ERROR.
        m_thread[0] = null;
        m_procArr[0] = null;
        if(execIOError[0] != null){
            releaseTempResources(allTempReaders, allTempFiles, tmpDir);
            setStatus(Status.ERROR);
            throw execIOError[0];
        }

        /**
         * Check if the process was killed. If so update the views and tell the WorkflowManager
         * we have been canceled.
         */
        MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
                addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText,
                afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr,
                procs);

        // m_isCanceled can have been set by the execution thread's per-row check. In that case
        // resources are released and a plain Exception is thrown instead of building output.
        if(m_isCanceled){
            releaseTempResources(allTempReaders, allTempFiles, tmpDir);
            beforeCanceledException();
            throw new Exception("Canceled");
        }
        // The output spec is rebuilt here by the same rules configure uses. redoDataTableSpec is
        // set to true and later passed, with the creators, to finishPopulatingAllPropertiesMaestro
        // and populateOutputDataTables.
        boolean [] redoDataTableSpec = new boolean[1];
        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        Vector [] dataColumnSpecCreators = new Vector[1];
        for (int idx = 0; idx < 1; idx++) {
            dataColumnSpecCreators[idx] = new Vector<DataColumnSpecCreator>();
        }

        DataColumnSpecCreator dcsc = null;

        int ctColumnPlace = -1;
        HashSet<String> allProps = new HashSet<String>();
        boolean finishedProps = false;
            redoDataTableSpec [0] = true;
            DataColumnSpecCreator ctSpecCreator = new DataColumnSpecCreator("CT",
                    DataType.getType(
                            MaestroCell.class));
            // ctColumnPlace tracks where CT sits: index 0 when only new columns are kept, the
            // selected column's index in update mode, and the last index before any Log column in
            // include mode. For example, inputs [Name, Struct, CT] with Struct selected give
            // [Name, CT, CT_input] and place 1 in update mode, or [Name, Struct, CT_input, CT] and
            // place 3 in include mode.
            ctColumnPlace = dataColumnSpecCreators [0].size ();
            dataColumnSpecCreators [0].add (ctSpecCreator);
            if (m_onlyIncludeInput || m_replaceColumn) {
                DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove (0);
                int colPlaceTmp = - 1;
                if (m_columnName != null) {
                    colPlaceTmp = inData [0].getDataTableSpec ().findColumnIndex (m_columnName);
                }
                for (int inDataVal = 0; inDataVal < inData [0].getDataTableSpec ().getNumColumns (); inDataVal++) {
                    String oldColumnName = inData [0].getDataTableSpec ().getColumnSpec (inDataVal).getName ();
                    if (! m_onlyIncludeInput && (colPlaceTmp == inDataVal)) {
                        dataColumnSpecCreators [0].add (dcscTmp);
                    } else {
                        DataColumnSpecCreator tmpDCSP;
                        dataColumnSpecCreators [0].add (tmpDCSP = new DataColumnSpecCreator (inData [0].getDataTableSpec().getColumnSpec (inDataVal)));
                        // An input column already named CT is renamed CT_input so it does not
                        // clash with the new CT column.
                        if(oldColumnName.equals("CT")){
                            tmpDCSP.setName(oldColumnName + "_input");
                        }
                    }
                }
                if (m_onlyIncludeInput) {
                    colPlaceTmp = dataColumnSpecCreators [0].size ();
                    dataColumnSpecCreators [0].add (dcscTmp);
                }
                ctColumnPlace = colPlaceTmp;
            }

        RowIterator outputRowIterator = inData[0].iterator();
        String currentUID = null;
        String currentRowID = null;
        DataRow currentDataRow = null;

        // The Log column goes after CT and all input columns, which matches the order in which
        // each row's cells are appended below.
        if(m_includeLog){
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", TextFileCell.TYPE));
        }


        BufferedDataContainer[] bdc = new BufferedDataContainer[1];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
        // populateDataContainers builds the container and the column spec array from the creators
        // collected above.
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);



        int rowID = 0;
        int colID = 0;
        long prevOutputTime = System.currentTimeMillis();
        logger.info("Preparing output");


        outputRowIterator = inData[0].iterator();

        // Both counters start at 1 and advance once per output pass, matching m_rowNumber in the
        // execution thread, so pass n reads <job>_<n>-out.mae and <job>_<n>.log.
        int ctFileNumber = 1;
        String ctFileNumberString = String.format("%d", new Integer(ctFileNumber));
        int logFileNumber = 1;
        String logFileNumberString = String.format("%d", new Integer(logFileNumber));

        boolean continueToNextRow = true;
        boolean anyOutput = false;

        rowID=0;
        colID=0;
        // Row keys come from the input rows in order. Once the input runs out, keys Row0, Row1 and
        // so on are made from rowID. allRowKeys keeps keys unique: a generated key that is already
        // used bumps rowID until a free one is found.
        RowIterator keyRowIterator = null;
        HashSet<String> allRowKeys = new HashSet<String>();
        if(inData.length > 0){
            keyRowIterator = inData[0].iterator();
        }
        while(continueToNextRow){
            hasErrorsForLine[0] = false;
            DataRow keyDataRow = null;
            if(keyRowIterator != null && keyRowIterator.hasNext()){
                keyDataRow = keyRowIterator.next();
            }
            RowKey rk = null;
            if(keyDataRow != null){
                rk = keyDataRow.getKey();
            }else{
                rk = new RowKey("Row" + rowID);
            }
            while(allRowKeys.contains(rk.toString())){
                rowID++;
                if(keyDataRow != null){
                    rk = keyDataRow.getKey();
                }else{
                    rk = new RowKey("Row" + rowID);
                }
            }
            allRowKeys.add(rk.toString());

            Vector allDataCells = new Vector();
            DataCell dc = null;
            try{
while(true){
                    /** First output CT [CT=CT]  */
                    File ctFile = new File(tmpDir + MAEFileUtils.separator + m_jobname +  "_" + ctFileNumberString + "-out.mae");
                    if(ctFile.exists()){

                        StringBuffer ctBuffer = new StringBuffer();
                        String line = null;
                        File file = null;
                        BufferedReader reader = null;
                        reader = new BufferedReader(new FileReader((file = new File(tmpDir + MAEFileUtils.separator + m_jobname +  "_" + ctFileNumberString + "-out.mae"))));
                        // The reader is recorded before reading starts, so releaseTempResources
                        // can still close it if reading throws.
                        allTempReaders.add(reader);
                        while((line=reader.readLine()) != null){
                            ctBuffer.append(line + MAEFileUtils.newline);
                        }
                        reader.close();
                        //construct datacell
                        String ctString = ctBuffer.toString();
                        // Text without any structure block gives a missing cell and marks the row
                        // as errored.
                        if(!MAEFileUtils.hasAnyMaestro(ctString)){
                            allDataCells.add(dc = DataType.getMissingCell());
                            hasErrorsForLine[0] = true;
                        }else{
                            int ctPlace = -1;
                            // When the text contains s_m_m2io_version, everything up to the first
                            // closing brace after it is dropped and the rest is trimmed before the
                            // cell is built. Otherwise the whole text is used. In both cases the
                            // property names found are added to allProps for the spec.
                            if((ctPlace=ctString.indexOf("s_m_m2io_version")) >= 0){
                                int ctEndPlace = -1;
                                ctEndPlace = ctString.indexOf("}", ctPlace);
                                String cellStr = ctString.substring(ctEndPlace + 1).trim();
                                MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps, this.m_exec, logger, tmpDirFile, allTempFiles);
                                allDataCells.add(dc = MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
                            }else{
                                String cellStr = ctBuffer.toString();
                                MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps, this.m_exec, logger, tmpDirFile, allTempFiles);
                                allDataCells.add(dc = MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
                            }
                        }
                        ctFileNumber++;
                        ctFileNumberString = String.format("%d", new Integer(ctFileNumber));
                    }else{
                        allDataCells.add(dc = DataType.getMissingCell());
                        ctFileNumber++;
                        ctFileNumberString = String.format("%d", new Integer(ctFileNumber));
                        hasErrorsForLine[0] = true;
                        if(!finishedProps){
                            MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps, redoDataTableSpec, 0, dataColumnSpecCreators, ctColumnPlace);
                            finishedProps = true;
                        }
                    }

                    // The enclosing while(true) runs its body once; this break leaves it after the
                    // single CT cell has been added.
                    break;
}
            }catch(ArrayIndexOutOfBoundsException aibe){
                continueToNextRow = false;
                if(!finishedProps){
                    MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps, redoDataTableSpec, 0, dataColumnSpecCreators, ctColumnPlace);
                    finishedProps = true;
                }
            }catch(OutOfMemoryError ex){
                logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                setStatus(Status.ERROR);

                beforeCanceledException();
                throw ex;
            }catch(Exception ex){
                logger.error("Exception: message='" + ex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                setStatus(Status.ERROR);

                beforeCanceledException();
                throw ex;
            }
            /**
             * Now for [Input] copy over the input data
             */
            if (m_onlyIncludeInput || m_replaceColumn) {
                if (! allDataCells.isEmpty ()) {
                    // The CT cell is taken out, and the cells are rebuilt in the spec's column
                    // order. In update mode, CT goes into the selected column's slot among the
                    // input cells; in include mode, all input cells come first and CT follows.
                    DataCell dataCell = (DataCell)allDataCells.remove (0);
                    if (! dataCell.isMissing ()) {
                        String dataCellKey = MAEFileUtils.getKeyString(dataCell);
                        // For a non-missing structure, the next input row is taken only when
                        // currentRowID is null or differs from the structure's key string. A
                        // missing structure always advances to the next input row, and when no
                        // input rows are left the output stops.
                        if ((currentRowID == null) || (! currentRowID.equals (dataCellKey))) {
                            if (outputRowIterator.hasNext ()) {
                                currentDataRow = outputRowIterator.next ();
                                currentUID = rk.toString();
                                currentRowID = MAEFileUtils.stripTitleDelimiter (currentUID);
                            }
                        }
                    } else {
                        if (outputRowIterator.hasNext ()) {
                            currentDataRow = outputRowIterator.next ();
                            currentUID = rk.toString();
                            currentRowID = MAEFileUtils.stripTitleDelimiter (currentUID);
                        } else {
                            currentDataRow = null;
                            continueToNextRow = false;
                        }
                    }
                    if (currentDataRow != null) {
                        int colPlaceTmp = - 1;
                        if (m_columnName != null) {
                            colPlaceTmp = inData [0].getDataTableSpec ().findColumnIndex (m_columnName);
                        }
                        for (int inDataVal = 0; inDataVal < inData [0].getDataTableSpec ().getNumColumns (); inDataVal++) {
                            if (! m_onlyIncludeInput && (inDataVal == colPlaceTmp)) {
                                allDataCells.add (dataCell);
                            } else {
                                allDataCells.add (currentDataRow.getCell (inDataVal));
                            }
                        }
                        if (m_onlyIncludeInput) {
                            allDataCells.add (dataCell);
                        }
                    }
                }
            }

        // Log files are named with the pattern %s_%s%s, for example mmminimization_job_42_1.log
        // for the first row. A missing log gives a missing cell and marks the row as errored.
        if(m_includeLog){

            try{
                File logFile = new File(tmpDir, String.format("%s_%s%s", m_jobname, logFileNumberString, ".log"));
                DataCell textDataCell = null;
                if(logFile.exists()){
                    allDataCells.add((textDataCell=MAEFileUtils.createTextFileInstance(logFile)));
                }else{
                    allDataCells.add(dc = DataType.getMissingCell());
                    hasErrorsForLine[0] = true;
                }
                logFileNumber++;
                logFileNumberString = String.format("%d", new Integer(logFileNumber));
            }catch(ArrayIndexOutOfBoundsException aibe){
                continueToNextRow = false;
            }catch(OutOfMemoryError ex){
                logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                setStatus(Status.ERROR);

                beforeCanceledException();
                throw ex;
            }catch(Exception ex){
                logger.error("Exception: message='" + ex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                setStatus(Status.ERROR);

                beforeCanceledException();
                throw ex;
            }
        }

            // rowID counts the rows added so far. With three input rows, the fourth pass stops
            // here before its cells become a row. With an empty input table, the first pass stops
            // at once and no row is ever added.
            if(rowID >= inData[0].getRowCount()){
                continueToNextRow = false;
            }

            /**
             * Check if we have been canceled between each row of output. If so clean up and return immediately
             */
            boolean isCan = false;
            try {
                exec.checkCanceled(); // This will signal cancelation in the WorkflowManager
            } catch (CanceledExecutionException cee) {
                isCan = true;
            }
            // On cancel between output rows, the state is published, temp resources are released
            // and the run ends with an exception.
            if (isCan) {
                m_isRunning = false;
                m_status = "Canceled";
                m_isCanceled = true;
                this.notifyViews(this);
                releaseTempResources(allTempReaders, allTempFiles, tmpDir);

                beforeCanceledException();
                throw new Exception("Canceled");
            }
            // anyOutput records that at least one row reached the container. Each row keeps the
            // key chosen at the top of its pass.
            if(continueToNextRow){
                anyOutput = true;
                DataCell[] allData = new DataCell[allDataCells.size()];
                int q=0;
                Enumeration en = allDataCells.elements();
                while(en.hasMoreElements()){
                    allData[q] = (DataCell)en.nextElement();
                    q++;
                }


                DataRow row = new DefaultRow(rk, allData);
                bdc[0].addRowToTable(row);
                rowID++;
                if(hasErrorsForLine[0]){
                    hasErrors[0] = true;
                }
                // hasAllErrors stays true only while every row added so far has had an error.
                if(hasAllErrors[0] && !hasErrorsForLine[0]){
                    hasAllErrors[0] = false;
                }
            }
        }
        // No output rows means the whole run failed. The node checks the scripts variable, sets
        // the error state, waits for a view thread that is still registered and alive, logs the
        // view texts, releases resources and throws.
        if(!anyOutput){

            JobHostManager.checkScriptsVariable(logger);

            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            if((m_thread[0] != null) && m_thread[0].isAlive()){
                m_thread[0].join();
            }
            this.notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            releaseTempResources(allTempReaders, allTempFiles, tmpDir);
            throw new Exception("Output files not found.");
        }
        logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevOutputTime) / (1000.0d)) + " seconds");
        // populateOutputDataTables fills outputBT from the container, using redoDataTableSpec and
        // the creators to settle the final spec.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
        releaseTempResources(allTempReaders, allTempFiles, tmpDir);
        m_hasErrors = hasErrors[0];
        // The warning is set when any added row had a missing cell, even though the node still
        // finishes with output.
        if(m_hasErrors){
            this.setWarningMessage("Results of last execution has error(s)");
        }
        exec.setProgress(1.0, "Finished");
        // Flow variables under the node's prefix are reset first, then backend is pushed as a
        // string flow variable.
        resetFlowVariables(flowVariablePrefix);
        pushFlowVariableString("backend", backend);

        m_isRunning = false;
        m_status = "Finished";
        m_isComplete = true;

        this.notifyViews(this);
        // m_exec is cleared and the end time recorded only on this successful path; every error
        // path leaves both as they were.
        m_exec = null;
        m_endOfExecutionTime = System.currentTimeMillis();
        return outputBT;
    }

    /**
     * On every call, the recorded readers go to MAEFileUtils.clearReaders and all view and exec
     * streams go to closeAllViewInputStreams. Files are deleted only when the delete.temp
     * preference is true: the helper clears files in tmpDir whose names start with the job name,
     * and then the recorded temp files. With the preference off, inputs, outputs and logs stay in
     * tmpDir.
     */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        // Clear temp files in temp directory
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            logger.debug("checking to delete temporary files starting with '" + m_jobname + "'");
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
    @SuppressWarnings("deprecation")
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        // Problems are collected as messages and thrown together once the column creators are
        // built, joined with " and ". For example, a bad .sbc path plus a wrong column type yield
        // a single exception that names both.
        Vector<String> invalidSettingsStrings = new Vector<String>();

        // This fallback matches execute's, so the promised layout uses update mode when no output
        // mode is set.
        if(!m_outputInclude && !m_outputUpdate && !m_outputJustOutput){
            m_outputUpdate = true;
        }
        final boolean m_onlyIncludeInput = m_outputInclude;
        final boolean m_replaceColumn = m_outputUpdate;
        final String m_outColName = "CT";
        // A non-blank .sbc path fails when it does not exist or is not a regular file, such as a
        // directory. A blank path means the option is off.
        if(m_sbcFileName != null && m_sbcFileName.trim().length() > 0 && (!(new File(m_sbcFileName).exists()) || !(new File(m_sbcFileName).isFile()))){
            invalidSettingsStrings.add(".sbc File '" + m_sbcFileName + "' not set properly");
        }

        // The host setting is normalized each time the node is configured, and the result is
        // stored back into m_hostname.
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

        if(inSpecs != null && inSpecs[0] != null){
            // A remembered column that is no longer in the input is dropped, so the auto-pick
            // below can choose another one.
            if(m_columnName != null && inSpecs[0].getColumnSpec(m_columnName) == null){
                m_columnName = null;
            }
        }
        // The auto-pick takes the first input column whose type is compatible with MaestroValue.
        // If there is none, the name stays empty and the check below adds the type error.
        if(m_columnName == null || m_columnName.trim().length() == 0){
            for(int i=0;i<inSpecs[0].getNumColumns();i++){
                DataType dt = inSpecs[0].getColumnSpec(i).getType();
                if(dt.isCompatible(MaestroValue.class)){
                    m_columnName = inSpecs[0].getColumnSpec(i).getName();
                    break;
                }
            }
        }
        if(m_columnName == null || m_columnName.trim().length() == 0 || inSpecs == null || inSpecs[0] == null || inSpecs[0].getColumnSpec(m_columnName) == null || !inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class)){
            invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
        }

        Vector [] dataColumnSpecCreators = new Vector[1];
        for (int idx = 0; idx < 1; idx++) {
            dataColumnSpecCreators[idx] = new Vector<DataColumnSpecCreator>();
        }
        DataColumnSpecCreator dcsc = null;
        if(inSpecs.length == 0){

            dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
            if(m_onlyIncludeInput || m_replaceColumn){
                DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
                int colPlaceTmp = -1;
                if(m_columnName != null){
                    colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
                }
                for(int inDataVal=0;inDataVal<inSpecs[0].getNumColumns();inDataVal++){
                    String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
                    if(!m_onlyIncludeInput && (colPlaceTmp == inDataVal)){
                        dataColumnSpecCreators[0].add(dcscTmp);
                    }else{
                        DataColumnSpecCreator tmpDCSP;
                        dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));
                        if(oldColumnName.equals("CT")){
                            tmpDCSP.setName(oldColumnName + "_input");
                        }
                    }
                }
                if(m_onlyIncludeInput){
                    dataColumnSpecCreators[0].add(dcscTmp);
                }
            }
            if(m_includeLog){
                dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", TextFileCell.TYPE));
            }
        }else{
            // In this branch the new CT column copies the ct_fields property of the selected input
            // column, if that column exists. When the property is absent, no ct_fields entry is
            // set.
            int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
            dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
            Hashtable<String, String> props = new Hashtable<String, String>();
            String oldProps = "";
            if(oldColIdx >= 0){
                oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
            }
            if(oldProps != null){
                props.put("ct_fields", oldProps);
            }
            DataColumnProperties dcp = new DataColumnProperties(props);
            dcsc.setProperties(dcp);
            // Column order follows the same rules as in execute, so the spec promised here matches
            // the table execute writes.
            if(m_onlyIncludeInput || m_replaceColumn){
                DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
                int colPlaceTmp = -1;
                if(m_columnName != null){
                    colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
                }
                for(int inDataVal=0;inDataVal<inSpecs[0].getNumColumns();inDataVal++){
                    String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
                    if(!m_onlyIncludeInput && (colPlaceTmp == inDataVal)){
                        dataColumnSpecCreators[0].add(dcscTmp);
                    }else{
                        DataColumnSpecCreator tmpDCSP;
                        dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));
                        if(oldColumnName.equals("CT")){
                            tmpDCSP.setName(oldColumnName + "_input");
                        }
                    }
                }
                if(m_onlyIncludeInput){
                    dataColumnSpecCreators[0].add(dcscTmp);
                }
            }
            if(m_includeLog){
                dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("Log", TextFileCell.TYPE));
            }
        }
        if(invalidSettingsStrings.isEmpty()){
        }else{
            String invString = "";
            Enumeration en = invalidSettingsStrings.elements();
            while(en.hasMoreElements()){
                String iS = (String)en.nextElement();
                // Each message except the last is followed by " and ", so two messages A and B
                // become "A and B".
                if(en.hasMoreElements()){
                    invString += iS + " and ";
                }else{
                    invString += iS;
                }
            }
            throw new InvalidSettingsException(invString);
        }
        DataTableSpec [] dts = new DataTableSpec [1];
        for (int i = 0; i < 1; i++) {
            // Creators become specs in list order. A table spec is created only when at least one
            // creator exists; otherwise its slot stays null.
            if (dataColumnSpecCreators[i].size () > 0) {
                DataColumnSpec [] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
                int j=0;
                Enumeration en = dataColumnSpecCreators[i].elements();
                while(en.hasMoreElements()){
                    dcsc = (DataColumnSpecCreator)en.nextElement();
                    allDataColumnSpecsForTable[j] = dcsc.createSpec();
                    j++;
                }
                dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
            }
        }
        return dts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // m_hasErrors is saved with the settings so that loading them can show the warning from
        // the last run again.
        settings.addBoolean( CFG_HAS_ERRORS, m_hasErrors);
        settings.addBoolean( CFG_OUTPUT_INCLUDE, m_outputInclude);
        settings.addBoolean( CFG_OUTPUT_UPDATE, m_outputUpdate);
        // The output_nothing key stores m_outputJustOutput, the mode that keeps only the new
        // columns.
        settings.addBoolean( CFG_OUTPUT_NOTHING, m_outputJustOutput);
        settings.addBoolean( CFG_INCLUDE_LOG, m_includeLog);

        settings.addString( CFG_COLUMN_NAME, m_columnName);
        settings.addString( CFG_FORCE_FIELD, m_forceField);
        settings.addString( CFG_SOLVENT, m_solvent);
        settings.addString( CFG_ELECTROSTATICS, m_electrostatics);
        settings.addString( CFG_DIELECTRIC_CONSTANT, m_dielectricConstant);
        settings.addString( CFG_CHARGE_TYPE, m_chargeType);
        settings.addString( CFG_MINIMIZATION_ALGORITHM, m_minalgo);
        settings.addString( CFG_MAX_NUM_MIN_STEPS, m_maxNumMinSteps);
        settings.addString( CFG_CONVERGE_ON, m_convergeOn);
        settings.addString( CFG_CONVERGENCE_THRESHOLD, m_convThreshold);
        settings.addString( CFG_CUTOFF_TYPE, m_cutoffType);
        settings.addString( CFG_VAN_DER_WAALS, m_vanDerWaals);
        settings.addString( CFG_ELECTRO_CUTOFF, m_electroCutoff);
        settings.addString( CFG_HBOND_CUTOFF, m_hbondCutoff);
        settings.addString( CFG_SBC_FILE_NAME, m_sbcFileName);
        // jobname is saved even though execute assigns a new random name at the start of each run.
        settings.addString( CFG_JOB_NAME, m_jobname);
        settings.addString( "hostname", m_hostname);
        // The plugin's Bundle-Version header is stored so that loading and validation can log when
        // the settings came from a different plugin version.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // The version is informational only. A missing key or any failure during the comparison
        // changes only what is logged, never the loaded values.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception e) {}
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if((loadedVersionString != null) && loadedVersionString.toString().trim().length() != 0){
                if(!currentVersionString.equals(loadedVersionString)){
                    logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
                }
            }else{
                logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            }
        }catch (Exception e) {}

        // Keys wrapped in try blocks are optional: when one is absent, the field keeps its current
        // value, either the constructor default or the last loaded value. Keys read outside try
        // blocks are required and throw InvalidSettingsException when missing: include_log,
        // forcefield, solvent, electrostatics, dielectric_constant, minalgo, max_num_min_steps,
        // jobname and hostname.
        try {
            m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
        } catch (final InvalidSettingsException e) {
        }
        try {
            m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
        } catch (final InvalidSettingsException e) {
        }
        try {
            m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
        } catch (final InvalidSettingsException e) {
        }
        try {
            m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
        } catch (final InvalidSettingsException e) {
        }
        m_includeLog = settings.getBoolean( CFG_INCLUDE_LOG);

        try {
            m_columnName = settings.getString(CFG_COLUMN_NAME);
        } catch (Exception e) {
        }
        // A stored force field passes through FFLDUtils.validateFFLD against the node's allowed
        // list before it is kept.
        m_forceField = FFLDUtils.validateFFLD(settings.getString(CFG_FORCE_FIELD), m_allowedFFLDs);
        m_solvent = settings.getString(CFG_SOLVENT);
        m_electrostatics = settings.getString(CFG_ELECTROSTATICS);
        m_dielectricConstant = settings.getString(CFG_DIELECTRIC_CONSTANT);
        try {
            m_chargeType = settings.getString(CFG_CHARGE_TYPE);
        } catch (final InvalidSettingsException e) {
        }
        m_minalgo = settings.getString(CFG_MINIMIZATION_ALGORITHM);
        m_maxNumMinSteps = settings.getString(CFG_MAX_NUM_MIN_STEPS);
        try {
            m_convergeOn = settings.getString(CFG_CONVERGE_ON);
        } catch (final InvalidSettingsException e) {
        }
        try {
            m_convThreshold = settings.getString(CFG_CONVERGENCE_THRESHOLD);
        } catch (final InvalidSettingsException e) {
        }
        try {
            m_cutoffType = settings.getString(CFG_CUTOFF_TYPE);
        } catch (final InvalidSettingsException e) {
        }
        try {
            m_vanDerWaals = settings.getString(CFG_VAN_DER_WAALS);
        } catch (final InvalidSettingsException e) {
        }
        try {
            m_electroCutoff = settings.getString(CFG_ELECTRO_CUTOFF);
        } catch (final InvalidSettingsException e) {
        }
        try {
            m_hbondCutoff = settings.getString(CFG_HBOND_CUTOFF);
        } catch (final InvalidSettingsException e) {
        }
        try {
            m_sbcFileName = settings.getString(CFG_SBC_FILE_NAME);
            // A stored .sbc path that does not exist on disk but parses as a file: URL is replaced
            // by the URL's path part, so file:/tmp/a.sbc becomes /tmp/a.sbc. Any other string
            // stays unchanged.
            if(!(new File(m_sbcFileName)).exists()){
                try{
                    if(new URL(m_sbcFileName).getProtocol().equals("file")){
                        String prevVal = m_sbcFileName;
                        m_sbcFileName = new URL(m_sbcFileName).getFile().toString();
                        logger.info("converting '" + prevVal + " to " + m_sbcFileName);
                    }
                }catch(MalformedURLException mue){
                    //do nothing
                }
            }
        } catch (final InvalidSettingsException e) {
        }
        m_jobname = settings.getString(CFG_JOB_NAME);
        m_hostname = settings.getString("hostname");
        // A failure while normalizing the host only logs a warning and leaves the host as stored.
        try{
            m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
        }catch(Exception hex){
            logger.warn(hex.getMessage());
        }

        // The status fields are read in order inside one try block, so the first missing key stops
        // the rest and leaves them at their current values.
        try{
            for (int viewNum = 0; viewNum < 0; viewNum++) {
                /**
                 * Load the various settings that come from the views
                 */
                viewText[viewNum] = settings.getString("view_" + viewNum);
                beforeViewText[viewNum] = settings.getString("bview_" + viewNum);
                afterViewText[viewNum] = settings.getString("aview_" + viewNum);
                viewTextIsHTML[viewNum] = settings.getBoolean("hview_" + viewNum);
            }
            m_status = settings.getString("status_setting");
            m_isRunning = settings.getBoolean("isrunning_setting");
            m_isCanceled = settings.getBoolean("iscanceled_setting");
            m_isComplete = settings.getBoolean("iscomplete_setting");
            m_isError = settings.getBoolean("iserror_setting");
        }catch(InvalidSettingsException e){
        }
        // The warning from the saved run is raised again whenever the saved error flag is true.
        if(m_hasErrors){
            this.setWarningMessage("Results of last execution has error(s)");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        // This is the same version check as in loading, with different log messages. It never
        // makes validation fail.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception e) {}
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if((loadedVersionString != null) && loadedVersionString.toString().trim().length() != 0){
                if(!currentVersionString.equals(loadedVersionString)){
                    logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
                }
            }else{
                logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            }
        } catch (Exception e) {}
        // Only keys read outside try blocks can fail validation, the same nine that loading
        // requires. Values are only read, never checked for range or format.
        try {
            settings.getBoolean(CFG_HAS_ERRORS);
        } catch (final InvalidSettingsException e) {
        }

        // output_update and output_nothing are read with getString inside catch-all blocks, so
        // neither can make validation fail.
        try {
            settings.getString( CFG_OUTPUT_UPDATE);
        } catch (final Exception e) {
        }
        try {
            settings.getString( CFG_OUTPUT_NOTHING);
        } catch (final Exception e) {
        }
        try {
            settings.getBoolean( CFG_OUTPUT_INCLUDE);
        } catch (final InvalidSettingsException e) {
        }
        settings.getBoolean( CFG_INCLUDE_LOG);

        try {
            settings.getString(CFG_COLUMN_NAME);
        } catch (final Exception e) {
        }
        settings.getString( CFG_FORCE_FIELD);
        settings.getString( CFG_SOLVENT);
        settings.getString( CFG_ELECTROSTATICS);
        settings.getString( CFG_DIELECTRIC_CONSTANT);
        try {
            settings.getString( CFG_CHARGE_TYPE);
        } catch (final InvalidSettingsException e) {
        }
        settings.getString( CFG_MINIMIZATION_ALGORITHM);
        settings.getString( CFG_MAX_NUM_MIN_STEPS);
        try {
            settings.getString( CFG_CONVERGE_ON);
        } catch (final InvalidSettingsException e) {
        }
        try {
            settings.getString( CFG_CONVERGENCE_THRESHOLD);
        } catch (final InvalidSettingsException e) {
        }
        try {
            settings.getString( CFG_CUTOFF_TYPE);
        } catch (final InvalidSettingsException e) {
        }
        try {
            settings.getString( CFG_VAN_DER_WAALS);
        } catch (final InvalidSettingsException e) {
        }
        try {
            settings.getString( CFG_ELECTRO_CUTOFF);
        } catch (final InvalidSettingsException e) {
        }
        try {
            settings.getString( CFG_HBOND_CUTOFF);
        } catch (final InvalidSettingsException e) {
        }
        try {
            settings.getString( CFG_SBC_FILE_NAME);
        } catch (final InvalidSettingsException e) {
        }
        settings.getString( CFG_JOB_NAME);
        settings.getString( "hostname");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // Restores the run status that saveInternals wrote to internalData.xml. If the file is
        // missing, the status fields stay unchanged.
        try{
            File f = new File(nodeInternDir, "internalData.xml");
            if(f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                NodeSettingsRO config =
                    NodeSettings.loadFromXML(fis);
                fis.close();

                m_status = config.getString("status_setting");
                m_isRunning = config.getBoolean("isrunning_setting");
                m_isCanceled = config.getBoolean("iscanceled_setting");
                m_isComplete = config.getBoolean("iscomplete_setting");
                m_isError = config.getBoolean("iserror_setting");

                for(int viewNum = 0;viewNum < 0;viewNum++){
                    try{                    /**
                     * Load the various settings that come from the views
                     */
                    Config subConfig = config.getConfig("view_" + viewNum);
                    viewText[viewNum] = subConfig.getString("view");
                    beforeViewText[viewNum] = subConfig.getString("bview");
                    afterViewText[viewNum] = subConfig.getString("aview");
                    viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
                } catch(Exception e){
                    //do nothing!
                }
                }
            }
        }catch(InvalidSettingsException e) {
            // An InvalidSettingsException from a missing key is rethrown as an IOException with
            // the original as its cause, because this method may throw only IOException or
            // CanceledExecutionException.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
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
        // Writes the status text and the four state flags to internalData.xml under the config
        // name MMMinimization_internal, using the keys loadInternals reads back.
        Config config = new NodeSettings("MMMinimization_internal");
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);
        for(int viewNum = 0;viewNum < 0;viewNum++){
            /**
             * Save the various settings that come from the views
             */
            Config subConfig = config.addConfig("view_" + viewNum);
            if(viewText[viewNum] != null){
                viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf((char)12), "");
                subConfig.addString("view", viewText[viewNum]);
            }else{
                subConfig.addString("view", "");
            }
            subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
            if(beforeViewText[viewNum] != null){
                subConfig.addString("bview", beforeViewText[viewNum]);
            }else{
                subConfig.addString("bview", "");
            }
            if(afterViewText[viewNum] != null){
                subConfig.addString("aview", afterViewText[viewNum]);
            }else{
                subConfig.addString("aview", "");
            }
        }
        Config settings = config;
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
    }
}
