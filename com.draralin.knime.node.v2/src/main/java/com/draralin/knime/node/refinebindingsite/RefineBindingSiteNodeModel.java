/*
 * Runs an external binding-site refinement script on the structures in one input column and
 * returns the structures it writes as a single-column table of MaestroCell values. execute writes
 * the selected column to a temporary .mae file in the configured temp directory and builds one
 * command string with host, distance cutoff, job name, output, log file and CPU options. It runs
 * that command on a worker thread while a second thread feeds the job's log file into the node
 * view, joins both, then parses the job's "-out.maegz" or "-out.mae" file row by row. The view
 * buffers, input streams, process slots and status flags are fields shared by execute, both
 * threads, clearProc/reloadProc and the MAEFileUtils helpers they are passed to. configure
 * predicts the one-column output spec, and the settings and internals methods persist the job
 * options, the view text and the status flags.
 */
package com.draralin.knime.node.refinebindingsite;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
import com.draralin.knime.util.MyHostChooserPanel;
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
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.CloseableRowIterator;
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

/**
 * Each per-view and per-process value lives in an array indexed by view or process number. This
 * node has one view and one process, so those arrays have length one, and it has no add-to-view
 * sources, so the addToView arrays have length zero.
 */
public class RefineBindingSiteNodeModel extends SchroNodeModel {
    /**
     * Assigned as the constructor's last step; the anonymous threads in execute and the
     * MAEFileUtils helpers receive it to reach this model and notify its views.
     */
    RefineBindingSiteNodeModel thisObj = null;
    static String nodeName = "RefineBindingSite";

    /**
     * Formats the current time with the pattern "HH:mm:ss MM.dd.yyyy" for the log line that
     * precedes each command. If building or applying the formatter throws, it falls back to the
     * default locale's short date with long time.
     */
    static String getDateString() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ex) { // fall back to a locale date format
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG)
                    .format(Calendar.getInstance().getTime());
        }
    }

    /**
     * Slot 0 holds the running job's Process; execThread sets it before waiting, so the view
     * helpers and clearProc/reloadProc can reach the process while it runs.
     */
    Process[] procs = new Process[1];
    boolean[] useWinRun = new boolean[1]; // should we use winrun.bat instead of run.bat
    boolean[] useWinSh = new boolean[1]; // if true, write the full command to a .sh file and run it with sh
    boolean[] useWinNothing = new boolean[1]; // if true, do not use run.bat or winrun.bat, run the command as is
    /**
     * Set to false in the constructor and passed unchanged to the view helpers along with the
     * stream arrays.
     */
    boolean[] executableHasViewThatReadsFromStream = new boolean[1];
    int[] viewStreamFromExec = new int[1];
    int[] addToViewStreamFromExec = new int[0];
    int[] viewStream = new int[1];
    int[] addToViewStream = new int[0];
    int[] addToViewStreamViewNumber = new int[0];
    /**
     * execute sets viewFiles[0] to the job's log file and leaves viewIsStream[0] false, so the
     * single view is driven by that file.
     */
    boolean[] viewIsStream = new boolean[1];
    boolean[] addToViewIsStream = new boolean[0];
    File[] viewFiles = new File[1];
    File[] addToViewFiles = new File[0];

    /**
     * Hands this process's view buffers and streams to MAEFileUtils.clearProc, which reports
     * whether anything shown changed.
     */
    public void clearProc(int procNum) {
        boolean updateViews = MAEFileUtils.clearProc(viewFilesIS,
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
                procNum);
        // Views are redrawn only when the helper reports a change, so an idle clear causes no
        // refresh.
        if (updateViews) {
            notifyViews(thisObj);
        }
    }

    /**
     * Passes the same buffers plus the file, stream-flag and process arrays to
     * MAEFileUtils.reloadProc for the given process number. No views are notified here; any
     * refresh is left to the helper or to the update thread.
     */
    public void reloadProc(int procNum) {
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
                procNum);
    }


    /**
     * Settings key for the name of the input column that holds the structures to refine.
     */
    static String CFG_COLUMN_NAME = "column_name";
    String m_columnName = "";
    /**
     * Holds the bare file name, not the path, of the temporary input file. It is appended as the
     * last command argument, and it resolves because the job runs with the temp directory as its
     * working directory.
     */
    String m_fn_columnName= "";
    static String CFG_JOB_NAME = "jobname";
    /**
     * Saved and loaded with the settings, but execute replaces it with a fresh random name at the
     * start of every run.
     */
    public String m_jobname = "";
    static String CFG_DISTANCE_CUTOFF = "distance_cutoff";
    /**
     * Kept as text. It is checked with checkDistanceCutoff when settings are validated and again
     * when execute builds the command, so a value that is not a number fails the run before the
     * process starts.
     */
    public String m_distanceCutoff = "5.0";

    // the logger instance
    public static NodeLogger logger = NodeLogger.getLogger(
            RefineBindingSiteNodeModel.class);

    /**
     * Only view 0 exists, and the constructor turns this flag on for it, so
     * MAEFileUtils.logViewsOnError writes that view's text to the log when a run ends in an error.
     */
    public boolean[] viewShouldLogOnError = new boolean[1];
    public boolean[] viewTextIsHTML = new boolean[1];
    /**
     * The view is made of three text parts per view number; all three are saved in saveInternals
     * and restored in loadInternals.
     */
    public String[] beforeViewText = new String[1];
    public String[] viewText = new String[1];
    public String[] afterViewText = new String[1];
    /**
     * Recorded at each of the two successful returns from execute, the normal one and the "No
     * output found" one.
     */
    public long m_endOfExecutionTime = 0;

    /**
     * The view file and process output streams; closeAllViewInputStreams closes them in
     * releaseTempResources and in the no-output path of execute.
     */
    public InputStream[] viewFilesIS = new InputStream[1];
    public InputStream[] viewFilesIS2 = new InputStream[1];
    public InputStream[] addToViewFilesIS = new InputStream[0];
    public InputStream[] addToViewFilesIS2 = new InputStream[0];
    public InputStream[] execISout = new InputStream[1];
    public InputStream[] execISerr = new InputStream[1];

    /**
     * Slot 0 holds the view update thread while a job runs. execute joins it after the job thread
     * and then sets it back to null.
     */
    Thread[] m_thread = new Thread[1];
    // the job's process, handed to the view update thread
    public Process[] m_procArr = new Process[1];

    /**
     * Constructor for the node model.
     */
    protected RefineBindingSiteNodeModel() {
        super(1, 1);
        // Puts every per-view and per-process slot into a known start state: flags false, counters
        // zero, files null.
        for (int i = 0 ; i <  1 ; i++) {
            useWinRun[i] = false;
            useWinSh[i] = false;
            useWinNothing[i] = false;
            executableHasViewThatReadsFromStream[i] = false;
            viewStreamFromExec[i] = 0;
            viewStream[i] = 0;
            viewIsStream[i] = false;
            viewFiles[i] = null;
        }
        for (int i = 0 ; i <  0 ; i++) {
            addToViewStreamFromExec[i] = 0;
            addToViewStream[i] = 0;
            addToViewStreamViewNumber[i] = 0;
            addToViewIsStream[i] = false;
            addToViewFiles[i] = null;
        }
        for (int i = 0 ; i <  1 ; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            // The chained assignment clears both flags for every view; the next statement then
            // enables error logging for view 0 only.
            viewTextIsHTML[i] = viewShouldLogOnError[i] = false;
        }
        viewShouldLogOnError[0] = true;
        for (int i = 0 ; i <  1 ; i++) {
            viewFilesIS[i] = null;
            viewFilesIS2[i] = null;
        }
        for (int i = 0 ; i <  0 ; i++) {
            addToViewFilesIS[i] = null;
            addToViewFilesIS2[i] = null;
        }
        for (int i = 0 ; i <  1 ; i++) {
            execISout[i] = null;
            execISerr[i] = null;
            m_thread[i] = null;
            m_procArr[i] = null;
        }
        // Set last so that thisObj is never handed out before the fields above are initialised.
        thisObj = this;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(
            final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        // One map per input table, filled by writeTypeToFileFromColumn while it writes the input
        // file.
        HashMap[] smilesColToMolCol = new HashMap[1];
        for (int i = 0 ; i < smilesColToMolCol.length; i++) {
            smilesColToMolCol[i] = new HashMap<String, String>();
        }
        String newline = MAEFileUtils.newline;

        // Inherited list of job ids; emptied so that ids from an earlier run are not carried into
        // this one.
        allJobIdsToWaitFor.removeAllElements();
        // Collects every temporary file this run creates. It is final because execThread adds the
        // Windows .sh file to it from inside the thread.
        final Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();

        // The license check comes before any file or process work, so an unlicensed run leaves
        // nothing behind in the temp directory.
        if (!DraralinUIPlugin.getHasLicense()) {
            throw new Exception("License is not correctly set");
        }

        // The "temp.dir" preference must name an existing directory. The job runs there, its input
        // file is created there, and its output and log files are looked for there.
        String tmpDirStr = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        File tmpDir = new File(tmpDirStr);
        if (!tmpDir.exists() || !tmpDir.isDirectory()) {
            throw new Exception("Temporary Directory '" + tmpDirStr + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }

        for(int viewNum = 0;viewNum < 1; viewNum++) {
            viewText[viewNum] =beforeViewText[viewNum] =afterViewText[viewNum] = "";
            viewTextIsHTML[viewNum] = false;
        }

        // When the environment variable is missing, the error state is set and the views are
        // notified before the exception is thrown, so the view shows "Error" and not a stale
        // status.
        String draralinVar = MAEFileUtils.getenv("DRARALIN");
        if (draralinVar == null) {
            FileNotFoundException e2 = new FileNotFoundException("DRARALIN variable not set");
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            notifyViews(this);
            throw e2;
        }

        String dataDir = draralinVar+MAEFileUtils.separator;
        // Math.abs of a random int gives, for example, -42 → "refine_binding_site_job_42". For
        // Integer.MIN_VALUE, Math.abs stays negative and the name becomes
        // "refine_binding_site_job_-2147483648". The fresh name per run keeps this run's output
        // and log paths apart from earlier runs unless the random value repeats.
        m_jobname = "refine_binding_site_job_" + Math.abs(new Random().nextInt());
        // The processor count parsed from the host string is passed to the script as its -p
        // option.
        String numGlideCpus = String.valueOf(MyHostChooserPanel.getNumberOfProcessorsFromHostString(m_hostname));
        final BufferedDataTable[] inTables = inData;
        final File tmpDirFile = tmpDir;
        // Stored so helpers that read the field can report progress; it is reset to null at each
        // successful return.
        m_exec = exec;

        // first we write a tmp file with all rows that we care about
        final String[] cmdlines = new String[1];
        // used for checking for errors
        final boolean[] hasErrors = new boolean[1];
        // Error bookkeeping per command: hasErrors becomes true once any added row had an error,
        // and hasAllErrors starts true and stays true only while every added row had one.
        final boolean[] hasAllErrors = new boolean[1];
        final boolean[] hasErrorsForLine = new boolean[1];
        for (int cmd = 0; cmd < cmdlines.length; cmd++) {
            hasErrors[cmd] = false;
            hasAllErrors[cmd] = true;
            hasErrorsForLine[cmd] = false;
        }
        // Clears process slots left from a previous run, so the view helpers cannot pick up a
        // finished process.
        for (int i=0;i<procs.length;i++) {
            procs[i] = null;
        }
        for (int i=0;i<viewStreamFromExec.length;i++) {
            viewStreamFromExec[i] = 0;
            viewStream[i] = 0;
            viewIsStream[i] = false;
            viewFiles[i] = null;
        }
        for (int i=0;i<addToViewStreamFromExec.length;i++) {
            addToViewStreamFromExec[i] = 0;
            addToViewStream[i] = 0;
            addToViewStreamViewNumber[i] = 0;
            addToViewFiles[i] = null;
            addToViewIsStream[i] = false;
        }
        // The whole command is one space-separated string. It looks like "<DRARALIN>/run
        // <scripts>/ifd/refine-binding-siteCLI.py -HOST <host> --distance_cutoff=5.0
        // --jobname=refine_binding_site_job_42 --output=refine_binding_site_job_42-out.mae
        // --logfile=refine_binding_site_job_42.log -p 4 RefineBindingSite_in_7.mae".
        cmdlines[0] = MAEFileUtils.getenv("DRARALIN")+MAEFileUtils.separator+"run "+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"ifd"+MAEFileUtils.separator+"refine-binding-siteCLI.py "+"  ";
            // write the input column to a temporary file
            {
                // An unknown column name (index -1) falls back to column 0. For example, a name
                // that is not in the input spec writes the first column of the table.
                int columnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
                if (columnIndex < 0) { // default to the first column
                    columnIndex = 0;
                }
                final int columnIndexFinal = columnIndex;


                File inputFile = null;
                {
                    // Creates a file such as "RefineBindingSite_in_7.mae" in the temp directory.
                    // deleteOnExit removes it when the JVM exits, and listing it in allTempFiles
                    // removes it earlier when the "delete.temp" preference is on.
                    inputFile = File.createTempFile("RefineBindingSite_in_", ".mae", tmpDir);
                    inputFile.deleteOnExit();
                    allTempFiles.add(inputFile);

                    // createTempFile either returns a file or throws, so only the bare name is
                    // stored; the process resolves it against its working directory.
                    m_fn_columnName = (inputFile == null) ? "" : inputFile.getName();

                    final long prepStartTime = System.currentTimeMillis();
                    HashMap<String, String> keyToTitle = null;
                    logger.info("Preparing input file '" + inputFile.getAbsolutePath() + "'");
                    // Writes the cells of the chosen column of the first input table into
                    // inputFile. A null keyToTitle is passed, so no key-to-title map is built.
                    MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0], columnIndex, keyToTitle, false, m_exec, smilesColToMolCol[0], m_columnName);

                    logger.info("Finished preparing file time " + (System.currentTimeMillis() - prepStartTime)/1000.0 + " seconds");
                }
                // Appends the options in a fixed order. For example, a cutoff of " 4.5 " becomes
                // "--distance_cutoff=4.5". The output name m_jobname + "-out.mae" and the log name
                // m_jobname + ".log" must match the view file and the output checks further down.
                String cl = cmdlines[0];
                cmdlines[0] = cl+" -HOST " + JobHostManager.prepareHostString(m_hostname);
                cl = cmdlines[0];
                cmdlines[0] = cl+" --distance_cutoff="+checkDistanceCutoff(m_distanceCutoff);
                cl = cmdlines[0];
                cmdlines[0] = cl+" --jobname="+m_jobname;
                cl = cmdlines[0];
                cmdlines[0] = cl+" --output="+m_jobname + "-out.mae";
                cl = cmdlines[0];
                cmdlines[0] = cl+" --logfile="+m_jobname + ".log";
                cl = cmdlines[0];
                cmdlines[0] = cl+" -p "+numGlideCpus;
                cl = cmdlines[0];
                // The input file name comes last, after the options.
                cmdlines[0] = cl+"   "+m_fn_columnName;
                // A one-element array, because the anonymous thread cannot assign a local
                // variable. execute rethrows whatever the thread stores here after joining it.
                final IOException[] execError = new IOException[1];
                // Launches the external job and blocks this thread until it exits, leaving
                // execute's own thread free to start the view updater.
                final Thread execThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Process proc = null;

                            logger.info(getDateString()+": Running cmdline[0]='="+cmdlines[0]+"'");
                            int rowNumber = 1;
                            final long execStartTime = System.currentTimeMillis();
                            // Ensures the refinement script exists in the script temp location
                            // before the command that names it runs.
                            MAEFileUtils.loadFileToScriptTempIfNotExists("ifd"+MAEFileUtils.separator+"refine-binding-siteCLI.py", logger);
                            // The whole command is kept as one string; on Windows the branches
                            // below rewrite it according to the three launch flags.
                            String[] execArgs = new String[] {cmdlines[0]};
                            if (MAEFileUtils.isWindows) {
                                // winrun.bat mode drops everything up to and including the first
                                // "run ". For example, "/sw/run /s/ifd/refine-binding-siteCLI.py
                                // -HOST h" becomes "/s/ifd/refine-binding-siteCLI.py -HOST h",
                                // which is then prefixed with the quoted winrun.bat path.
                                if (useWinRun[0]) {
                                    if (execArgs[execArgs.length - 1].indexOf("run ") >= 0) {
                                        execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1].substring(execArgs[execArgs.length - 1].indexOf("run ") + 4);
                                    }
                                    MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
                                    MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
                                    execArgs = new String[] {"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat' "+execArgs[execArgs.length - 1]};
                                } else if (useWinNothing[0]) { // does NOT use run.bat or winrun.bat.
                                    execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1];
                                    execArgs = new String[] {execArgs[execArgs.length - 1]};
                                } else if (useWinSh[0]) {
                                    File inFile = File.createTempFile("ChemExternalTool_in_sh_",  ".sh", tmpDir);
                                    allTempFiles.add(inFile);

                                    FileWriter fw = new FileWriter(inFile);
                                    fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length - 1]));
                                    fw.close();
                                    execArgs[execArgs.length - 1] = "sh" + " " + "\"" + inFile.getAbsolutePath() + "\"";
                                } else {
                                    // Default Windows mode: file names in the command are
                                    // converted, and the command is prefixed with the quoted
                                    // run.bat path from the scripts directory.
                                    execArgs[execArgs.length - 1] = MAEFileUtils.convertFileName(execArgs[execArgs.length - 1]);
                                    MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                                    execArgs = new String[] {"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+execArgs[execArgs.length - 1]};
                                }
                                logger.info("WINDOWS: '" + execArgs[execArgs.length - 1] + "'");
                            }

                            if (execArgs.length == 1) {
                                proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
                            } else {
                                proc = Runtime.getRuntime().exec(execArgs, null, tmpDir);
                            }
                            // Published before waitFor so the view thread and clearProc/reloadProc
                            // can reach the running process.
                            procs[0] = proc;
                            // The exit value is not read. Whether the run succeeded is decided
                            // later by whether an output file exists and whether it yields any
                            // structure.
                            proc.waitFor();
                            // A cancel flag set while the job ran makes the thread return without
                            // storing the process in m_procArr.
                            if (thisObj.m_isCanceled) {
                                return;
                            }
                            logger.info("Completed time "+ (System.currentTimeMillis() - execStartTime)/1000.0 + " seconds");
                            // The process is stored only after a normal finish. A cancel returns
                            // above. An IOException is handed to execute, which fails with it; an
                            // InterruptedException is only printed.
                            m_procArr[0] = proc;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            execError[0] = ioe;
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                };
                // the view shows the job's log file
                {
                    // The job name set above contains no separator, so the log path comes from the
                    // second branch, for example "<temp dir>/refine_binding_site_job_42.log". That
                    // is where the job writes its --logfile, because the job runs in the temp
                    // directory.
                    if (thisObj.m_jobname.indexOf(MAEFileUtils.separator) >= 0) { // full name, just add .log
                        viewFiles[0] = new File(thisObj.m_jobname+".log");
                    } else {
                        viewFiles[0] = new File(tmpDirStr + MAEFileUtils.separator + thisObj.m_jobname+".log");
                    }
                }
                // clear each view contents
                for (int k = 0; k < 1; k++) {
                    // Clears the view text and drops stream references from the previous run
                    // before the views are told the job is running.
                    viewText[k] = "";
                }
                for (int k = 0; k < 1; k++) {
                    viewFilesIS[k] = null;
                    viewFilesIS2[k] = null;
                }
                for (int k = 0; k < 0; k++) {
                    addToViewFilesIS[k] = null;
                    addToViewFilesIS2[k] = null;
                }
                // notify the views that something is running
                m_isComplete = false;
                m_isRunning = true;
                m_isCanceled = false;
                m_isError = false;
                m_status = "Running...";
                notifyViews(this);
                execThread.start();

                // start listening to view log files etc
                m_stopThread[0] = false;
                // Passes the view arrays, execThread and the temp directory to the helper. The
                // helper keeps refreshing the view until execThread ends.
                m_thread[0] = new Thread() {
                    @Override
                    public void run() {
                        // update the views until execThread is no longer alive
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
                m_procArr[0] = null; // set to null in case a previous (canceled) job failed to write it to null
                m_thread[0].start();

                // Any Throwable from the join is swallowed, so the view thread is still joined and
                // the views still get their final update.
                try {
                    execThread.join();
                } catch (Throwable th) {
                }
                // The update thread is joined after the job thread. Both slots are then cleared,
                // so a later run or cancel does not see this run's thread or process.
                if (m_thread[0] != null) {
                    m_thread[0].join();
                }
                m_thread[0] = null;
                m_procArr[0] = null;

                // One final refresh after both threads have ended, so the view holds the complete
                // log before the temp files below may be deleted.
                MAEFileUtils.checkAndUpdateViews(
                        thisObj,
                        logger,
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

                // Cancel is checked before launch errors. Temp files and streams are released
                // before "Canceled" is thrown, so a canceled run does not leave its files behind.
                if (this.m_isCanceled) {
                    releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                    beforeCanceledException();
                    throw new Exception("Canceled");
                }
                // An IOException from starting the process ends the run with status ERROR and is
                // rethrown as it is.
                if (execError[0] != null) {
                    releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                    setStatus(Status.ERROR);
                    throw execError[0];
                }
            }

            // One output table for the node's single output port.
            BufferedDataTable[] outputBT = new BufferedDataTable[1];
            boolean redoDataTableSpec[] = new boolean[1];

            // column spec creators for the output table
            Vector[] dataColumnSpecCreators = new Vector[1];
            for (int k = 0; k < dataColumnSpecCreators.length; k++) {
                dataColumnSpecCreators[k] = new Vector<DataColumnSpecCreator>();
            }

            DataColumnSpecCreator dcsc = null;
            int maeCellStringDCSCPlace = -1;
            HashSet<String> allProps = new HashSet<String>();
            boolean finishedProps = false;
            {
                // Marks the spec for rebuilding, because the ct_fields property is only known
                // after all output structures have been read.
                redoDataTableSpec[0] = true;
                // The output has one column, "CT", of MaestroCell type. Its position in the
                // creator list is saved so its properties can be replaced later.
                dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
                maeCellStringDCSCPlace = dataColumnSpecCreators[0].size();
                dataColumnSpecCreators[0].add(dcsc);
            }

            // populate datacontainers
            BufferedDataContainer[] bdc = new BufferedDataContainer[1];

            DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
            // Creates the row containers in bdc, and the column specs, from the creator lists.
            MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

            BufferedReader reader = null;
            File outputFile = null;
            try {
                // A run that produced neither output file ends with an empty table and a "No
                // output found" warning, not an error.
                if (!(new File(tmpDir + MAEFileUtils.separator + m_jobname + "-out.maegz").exists())
                        && (!(new File(tmpDir + MAEFileUtils.separator + m_jobname + "-out.mae")).exists())) {
                    MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
                    MAEFileUtils.clearReaders(allTempReaders);
                    MAEFileUtils.closeAllViewInputStreams(
                            viewFilesIS,
                            viewFilesIS2,
                            addToViewFilesIS,
                            addToViewFilesIS2,
                            execISout,
                            execISerr);
                    // With "delete.temp" on, only the collected temp files are deleted here, not
                    // every job-named file as in releaseTempResources.
                    if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                        MAEFileUtils.clearFiles(allTempFiles);
                    }
                    exec.setProgress(1.0, "Finished");
                    setWarningMessage("No output found");
                    m_isRunning = false;
                    m_status = "Finished";
                    m_isComplete = true;
                    notifyViews(this);
                    // Clears the stored execution context and records the end time, as the normal
                    // return does.
                    m_exec = null;                    m_endOfExecutionTime = System.currentTimeMillis();
                    return outputBT;
                }
            } catch (Exception ex) {
                // Any exception in the output check or in the no-output branch above ends here.
                // The state is switched to Error, the view thread is allowed to finish, and the
                // view text is logged before the "not found" exception is thrown.
                JobHostManager.checkScriptsVariable(logger);
                m_isComplete = false;
                m_isCanceled = false;
                m_isRunning = false;
                m_isError = true;
                m_status = "Error";
                if (m_thread[0] != null && m_thread[0].isAlive()) {
                    m_thread[0].join();
                }
                notifyViews(this);
                MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                throw new Exception("Output file '" + m_jobname + "-out.maegz" + "' not found");
            }

            int rowID = 0;
            int colID = 0;

            final long outputStartTime = System.currentTimeMillis();
            logger.info("Preparing output");


            try {
                // When both output files exist, the gzipped ".maegz" file is read. The reader is
                // added to allTempReaders so that clearReaders closes it.
                if (new File(tmpDir + MAEFileUtils.separator + m_jobname + "-out.maegz").exists()) {
                    reader = new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(new FileInputStream(outputFile = new File(tmpDir + MAEFileUtils.separator + m_jobname + "-out.maegz")))));
                } else {
                    reader = new BufferedReader(new FileReader(outputFile = new File(tmpDir + MAEFileUtils.separator + m_jobname + "-out.mae")));
                }
                allTempReaders.add(reader);
            } catch (Exception ex) {
                // If opening the output fails, the view thread is allowed to finish and the view
                // text is logged, then the original exception is rethrown.
                if (m_thread[0] != null && m_thread[0].isAlive()) {
                    m_thread[0].join();
                }
                MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                exec.setProgress(1.0, "Error parsing input");
                throw ex;
            }
            final boolean justOneDataRowInFile = true;
            final boolean scanForLargeCTs = true;
            final int setCTSizeThreshold = 1;
            final int maxCTSize = 100000;
            
            // Each element this iterator returns becomes one output row; its toString() is the
            // text of that cell.
            final Iterator allCts = MAEFileUtils.parseBufferReaderForCTsIterator(exec, reader, outputFile, justOneDataRowInFile, scanForLargeCTs, setCTSizeThreshold, maxCTSize);

            boolean continueToNextRow = true;
            boolean anyOutput = false;
            rowID = 0;
            colID = 0;

            // The input table is iterated in step with the output rows only while it has rows; row
            // keys come from the counter below, not from input rows.
            CloseableRowIterator iterator = null;
            HashSet<String> allRowKeys = new HashSet<String>();
            if (inData.length > 0) {
                iterator = inData[0].iterator();
            }

            // The loop ends on the first pass where the output iterator is exhausted. That pass
            // adds no row; it attaches the collected property names to the CT column.
            while (continueToNextRow) {
                hasErrorsForLine[0] = false;

                DataRow keyRow = null;

                if ((iterator == null) || !iterator.hasNext()) {
                    keyRow = null;
                } else {
                    keyRow = iterator.next();
                }

                // check for unique rowkey
                RowKey rk = null;
                // Picks the first "Row<n>" key not yet used, starting at rowID; with rowID 3 and
                // "Row3" unused, the key is "Row3". The final pass also reserves a key, but no row
                // is added under it.
                for (rk = new RowKey("Row" + rowID); allRowKeys.contains(rk.toString()); rk = new RowKey("Row" + rowID)) {
                    rowID++;
                }
                allRowKeys.add(rk.toString());
                Vector allDataCells = new Vector();
                // get all output strings
                if (allCts.hasNext()) {
                    Object obj = allCts.next();
                    String cellStr = obj.toString();
                    // Each structure's property names are merged into allProps, which later
                    // becomes the column's ct_fields.
                    MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr, allProps, m_exec, logger, tmpDirFile, allTempFiles);
                    allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr, null, logger));
                } else {
                    continueToNextRow = false;
                    // Runs once, on the pass that finds no more output.
                    if (!finishedProps) {
                        // add all of the CT properties
                        Hashtable<String, String> outProps = new Hashtable<String, String>();
                        try {
                            // Each property name is followed by a tab, then "# atoms" and "#
                            // bonds" are appended. For example, allProps {a, b} gives "a\tb\t#
                            // atoms\t# bonds\t". The order of the names follows HashSet iteration
                            // and is not fixed.
                            String ctFieldsString = "";
                            Iterator it = allProps.iterator();
                            while (it.hasNext()) {
                                ctFieldsString += it.next() + "\t";
                            }
                            ctFieldsString += "# atoms" + "\t";
                            ctFieldsString += "# bonds" + "\t";
                            outProps.put("ct_fields", ctFieldsString);
                        } catch (Exception ef) {
                            ef.printStackTrace();
                        }
                        {
                            // Takes the CT creator by its saved index, overwrites ct_fields in a
                            // copy of its current properties, and sets the copy back, so the
                            // rebuilt spec carries the new value.
                            int i = maeCellStringDCSCPlace;
                            dcsc = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(i);
                            DataColumnProperties dcp = dcsc.createSpec().getProperties();
                            HashMap<String, String> hashi = new HashMap();
                            dcp = dcp.cloneAndOverwrite(outProps);
                            dcsc.setProperties(dcp);
                        }
                        redoDataTableSpec[0] = true;
                        finishedProps = true;
                    }
                }

                // put the rowkey dataCells together and createDataRow and add it
                boolean isCan = false;
                // Polled once per pass, so a cancel is noticed between rows rather than in the
                // middle of building a row.
                try {
                    exec.checkCanceled();
                } catch (CanceledExecutionException cee) {
                    isCan = true;
                }

                // On cancel, the input iterator is closed and temp resources are released before
                // "Canceled" is thrown.
                if (isCan) {
                    m_isRunning = false;
                    m_status = "Canceled";
                    m_isCanceled = true;

                    notifyViews(this);
                    if (iterator != null) {
                        iterator.close();
                    }
                    releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                    beforeCanceledException();
                    throw new Exception("Canceled");
                }
                // A row is added only on passes that read a structure; on this node each row has
                // exactly one cell.
                if (continueToNextRow) {
                    anyOutput = true;
                    DataCell[] dc = new DataCell[allDataCells.size()];

                    int q = 0;
                    for (Enumeration en = allDataCells.elements(); en.hasMoreElements();) {
                        dc[q] = (DataCell)en.nextElement();
                        q++;
                    }
                    DataRow row = new DefaultRow(rk, dc);
                    bdc[0].addRowToTable(row);
                    rowID++;
                    // A row without an error clears hasAllErrors for good. A row with an error
                    // sets hasErrors.
                    if (hasErrorsForLine[0]) {
                        hasErrors[0] = true;
                    }
                    if (hasAllErrors[0]) {
                        if (!hasErrorsForLine[0]) {
                            hasAllErrors[0] = false;
                        }
                    }
                }
            }
            if (iterator != null) {
                iterator.close();
            }
            // An output file that yields no structures is an error, unlike a missing output file,
            // which gives an empty table with a warning.
            if (!continueToNextRow) {
                if (!anyOutput) {
                    JobHostManager.checkScriptsVariable(logger);
                    m_isComplete = false;
                    m_isCanceled = false;
                    m_isRunning = false;
                    m_isError = true;
                    m_status = "Error";
                    if (m_thread[0] != null && m_thread[0].isAlive()) {
                        m_thread[0].join();
                    }
                    notifyViews(this);
                    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                    releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                    throw new Exception("Output files .");
                }
            }
            logger.info("Finished preparing output: time " + (System.currentTimeMillis() - outputStartTime) /1000.0 + " seconds");

            // add data to output data tables
            MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

            // close streams, cleanup
            releaseTempResources(allTempReaders, allTempFiles, tmpDir);

            // notify that everything is finished
            exec.setProgress(1.0, "Finished");
            m_isRunning = false;
            m_status = "Finished";
            m_isComplete = true;
            notifyViews(this);
            m_exec = null;                    m_endOfExecutionTime = System.currentTimeMillis();
            return outputBT;

    }
    
    /**
     * Closes the readers and view streams. When "delete.temp" is on, it deletes every file in the
     * temp directory whose name starts with the job name, such as the "-out.mae" and ".log" files,
     * and then the collected temp files. It is called on cancel, on a launch error, on empty
     * output and on success, always after the final view refresh has read the log.
     */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(
                viewFilesIS,
                viewFilesIS2,
                addToViewFilesIS,
                addToViewFilesIS2,
                execISout,
                execISerr);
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
    @Override
    protected DataTableSpec[] configure(
            final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        Vector<String> invalidSettingsStrings = new Vector<String>();
        // Normalises the stored host string through MAEFileUtils before the output spec is built.
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

        Vector[] dataColumnSpecCreators = new Vector[1];
        for (int i = 0; i < dataColumnSpecCreators.length; i++) {
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }
        DataColumnSpecCreator dcsc = null;

        // With no input spec, the CT column is declared without properties.
        if (inSpecs.length == 0)  {
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
        } else {
            {
                // Copies ct_fields from the selected input column so downstream nodes see property
                // names before execution. Unlike execute, an unknown column name does not fall
                // back to column 0; ct_fields is then set to an empty string. If the column exists
                // but has no ct_fields, getProperty gives null and no entry is added.
                int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
                dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
                Hashtable<String, String> props = new Hashtable<String, String>();
                String oldProps = "";
                if (oldColIdx >= 0) {
                    oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
                }
                if (oldProps != null) {
                    props.put("ct_fields", oldProps);
                }
                DataColumnProperties dcp = new DataColumnProperties(props);
                dcsc.setProperties(dcp);
            }
        }

        // Joins collected messages with " and ". For example, "a", "b", "c" become "a and b and
        // c".
        if (!invalidSettingsStrings.isEmpty()) {
            String invString = "";
            for (Enumeration en = invalidSettingsStrings.elements() ; en.hasMoreElements() ;) {
                String iS = (String)en.nextElement();
                if (en.hasMoreElements()) {
                    invString += iS + " and ";
                } else {
                    invString += iS;
                }
            }
            throw new InvalidSettingsException(invString);
        }

        // One spec per output port; a port whose creator list is empty would be left null, but
        // this node always adds the CT creator.
        final DataTableSpec[] dts = new DataTableSpec[1];
        for (int i = 0; i < dts.length; i++) {
            if (dataColumnSpecCreators[i].size() > 0) {
                DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];

                int j = 0;
                for (Enumeration en = dataColumnSpecCreators[i].elements() ; en.hasMoreElements() ;) {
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
        // The job name is saved even though execute replaces it on every run. The plugin bundle
        // version is stored so that later loads can log a version mismatch.
        settings.addString(CFG_COLUMN_NAME, thisObj.m_columnName);
        settings.addString(CFG_JOB_NAME, thisObj.m_jobname);
        settings.addString(CFG_DISTANCE_CUTOFF, thisObj.m_distanceCutoff);
        settings.addString("hostname", m_hostname);
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // A missing version key keeps the empty string, which the block below reports as a node
        // saved without version information. Version information is only logged and never blocks
        // loading.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception e1) {

        }

        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if ((loadedVersionString == null) || (loadedVersionString.toString().trim().length() == 0)) {
                logger.info("Loading node created before Draralin nodes v10036" + ", current version='" + currentVersionString + "'");
            } else {
                if (!currentVersionString.equals(loadedVersionString)) {
                    logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
                }
            }
        } catch (Exception e1) {

        }

        // A missing column name keeps the current value. Job name, distance cutoff and host name
        // are required; getString throws InvalidSettingsException for a missing key.
        try {
            m_columnName = settings.getString(CFG_COLUMN_NAME);
        } catch (Exception e) {
        }
        m_jobname = settings.getString(CFG_JOB_NAME);
        // Stored as read here. validateSettings has already checked it with checkDistanceCutoff,
        // and execute checks it again when it builds the command.
        m_distanceCutoff = settings.getString(CFG_DISTANCE_CUTOFF);
        m_hostname = settings.getString("hostname");
        // If host normalisation fails, a warning is logged and the raw loaded host string is kept.
        try {
            m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
        } catch (Exception hex) {
            logger.warn(hex.getMessage());
        }
        // Restores view text and status flags if these keys are present. saveSettingsTo does not
        // write them, so for its settings the first getString throws, the exception is swallowed,
        // and the fields keep their current values.
        try {
            for (int viewNum = 0; viewNum < 1; viewNum++) {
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
        } catch (InvalidSettingsException ex) {
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Only reads values to check them and assigns nothing. The version is logged as in
        // loadValidatedSettingsFrom, the column name is optional, and the job name, distance
        // cutoff and host name must be present.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception e1) {

        }
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if ((loadedVersionString == null) || (loadedVersionString.toString().trim().length() == 0)) {
                logger.info("Validating node that was created before Draralin nodes v10036" + ", current version='" + currentVersionString + "'");
            } else {
                if (!currentVersionString.equals(loadedVersionString)) {
                    logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
                }
            }
        } catch (Exception e1) {

        }
        try {
            settings.getString(CFG_COLUMN_NAME);
        } catch (Exception e) {

        }
        String jobname = settings.getString(CFG_JOB_NAME);
        // An unparsable cutoff fails validation. For example, "abc" raises "Distance cutoff 'abc'
        // is not a number".
        String distanceCutoff = checkDistanceCutoff(settings.getString(CFG_DISTANCE_CUTOFF));

        String hostname = settings.getString("hostname");
    }

    /**
     * Checks that the distance cutoff is a number and returns it without surrounding whitespace.
     */
    private static String checkDistanceCutoff(final String value) throws InvalidSettingsException {
        // Null is rejected first. Otherwise the trimmed text must parse with Double.parseDouble,
        // so " 6 " returns "6", and forms such as "1e1", "5d" or "NaN" are also accepted and
        // returned unchanged.
        if (value == null) {
            throw new InvalidSettingsException("Distance cutoff is not set");
        }
        String trimmed = value.trim();
        try {
            Double.parseDouble(trimmed);
        } catch (NumberFormatException nfe) {
            throw new InvalidSettingsException("Distance cutoff '" + value + "' is not a number");
        }
        return trimmed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // Restores status flags and view text from internalData.xml when that file exists;
        // otherwise the fields keep their values. A missing key is rethrown as an IOException with
        // the InvalidSettingsException as its cause.
        try {
            File f = new File(nodeInternDir, "internalData.xml");
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                NodeSettingsRO config = NodeSettings.loadFromXML(fis);
                fis.close();

                m_status = config.getString("status_setting");
                m_isRunning = config.getBoolean("isrunning_setting");
                m_isCanceled = config.getBoolean("iscanceled_setting");
                m_isComplete = config.getBoolean("iscomplete_setting");
                m_isError = config.getBoolean("iserror_setting");
                for (int viewNum = 0; viewNum < 1; viewNum++) {
                    Config subConfig = config.getConfig("view_" + viewNum);
                    viewText[viewNum] = subConfig.getString("view");
                    beforeViewText[viewNum] = subConfig.getString("bview");
                    afterViewText[viewNum] = subConfig.getString("aview");
                    viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
                }
            }
        } catch (InvalidSettingsException e) {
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
        // Writes the status flags and, under a sub-config per view such as "view_0", the view text
        // parts that loadInternals reads back. Null text parts are saved as empty strings.
        Config config = new NodeSettings("RefineBindingSite_internal");
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);

        for (int viewNum = 0; viewNum < 1; viewNum++) {
            Config subConfig = config.addConfig("view_" + viewNum);
            if (viewText[viewNum] != null) {
                // Form feed characters are removed both from the stored field and from the saved
                // copy, so the in-memory view text changes as a side effect of saving.
                viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), ""); // remove form feed characters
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
        Config settings = config;

        File f = new File(nodeInternDir,
        "internalData.xml");
        // Writes the whole config to internalData.xml in the node's internals directory, replacing
        // any earlier file.
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
    }
}
