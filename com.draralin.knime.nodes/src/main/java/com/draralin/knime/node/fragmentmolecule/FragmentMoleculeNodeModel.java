/*
 * Wraps the external fragment_molecule.py script as a KNIME node with one input and one output
 * table. execute writes the chosen structure column to a temporary .mae file in the configured
 * temp directory, builds a command line from the settings, and runs it on one thread while a
 * second thread waits on it and refreshes the node's view text. Once both threads have been
 * joined, it parses the script's "-out.mae" file into a single "CT" column, one row per structure.
 * The per-view arrays (text, streams, files, flags) are shared state passed to the MAEFileUtils
 * helpers from execute, clearProc and reloadProc, and persisted by saveInternals and
 * loadInternals. configure picks and checks the input column and declares the output spec, while
 * saveSettingsTo and loadValidatedSettingsFrom persist the script options.
 */
package com.draralin.knime.node.fragmentmolecule;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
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

/**
 * This is the model implementation of FragmentMolecule. Fragments a molecule
 * into component parts.
 *
 */
public class FragmentMoleculeNodeModel extends SchroNodeModel {

	/**
	 * Reference to this model, set at the end of the constructor, so the anonymous Thread
	 * subclasses in execute can pass the model itself; inside them `this` is the thread.
	 */
	FragmentMoleculeNodeModel thisObj = null;
	static String nodeName = "FragmentMolecule";

	/**
	 * Formats the current time with the pattern "HH:mm:ss MM.dd.yyyy" for the log line written
	 * before the command runs; if building or applying that pattern throws, it falls back to the
	 * locale's short-date, long-time format.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf;
			sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * The exec thread in execute stores the started Process in slot 0, after execute has cleared
	 * it; the MAEFileUtils view helpers receive the array so they can reach the running process.
	 */
	Process procs[] = new Process[1]; // set once the process has been started
    /**
     * Java initializes these flags to false, and the constructor sets the last two false again, so
     * with all three false, execute's Windows branch takes its final else and wraps the command in
     * run.bat.
     */
    boolean useWinRun[] = new boolean[1]; // on windows, run the command through winrun.bat
    	boolean useWinSh[] = new boolean[1]; // on windows, run the command through a temporary sh script
    	boolean useWinNothing[] = new boolean[1]; // on windows, run the command unchanged

    /**
     * The constructor sets this to true for the single view; it is passed to every MAEFileUtils
     * view helper along with the stream settings below.
     */
    boolean executableHasViewThatReadsFromStream[] = new boolean[1];
    /**
     * execute sets viewIsStream[0], viewStream[0] and viewStreamFromExec[0] just before starting
     * the threads; MAEFileUtils interprets these values when it fills the view text.
     */
    int viewStreamFromExec[] = new int[1];
    /**
     * The add-view arrays have length zero, so every loop over them in this class, bounded by 0,
     * runs no iterations.
     */
    int addToViewStreamFromExec[] = new int[0];
    int viewStream[] = new int[1]; // one per view
    int addToViewStream[] = new int[0]; // one per addView
    int addToViewStreamViewNumber[] = new int[0];
    boolean viewIsStream[] = new boolean[1]; // one per view
    boolean addToViewIsStream[] = new boolean[0]; // one per addView
    File viewFiles[] = new File[1]; // null if the view has no file
    File addToViewFiles[] = new File[0]; // null if the addView has no file

    /**
     * Hands all view state for process procNum to MAEFileUtils.clearProc, and refreshes the node's
     * views only when that call returns true.
     */
    public void clearProc(int procNum) {
        if (MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
                addToViewStreamFromExec, viewStream, viewText, addToViewStream,
                addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
                execISout, execISerr, logger, procNum))
            notifyViews(this);
    }

    /**
     * Passes the view state, file and stream flags and the procs array to MAEFileUtils.reloadProc;
     * unlike clearProc, it does not notify views itself.
     */
    public void reloadProc(int procNum) {
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
                addToViewStreamFromExec, viewStream, addToViewStream,
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream,
                addToViewIsStream, beforeViewText, afterViewText, viewFiles,
                addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr,
                procs, procNum);
    }

    // KNIME NODE PRIVATE SETTING(S)

    static String CFG_COLUMN_NAME = "column_name";
    /**
     * Input column holding the structures. It starts empty, and configure replaces an empty name,
     * or one missing from the input spec, with the first MaestroValue-compatible column.
     */
    String m_columnName;

    /**
     * Set in execute to the temp input file's bare name, e.g. "FragmentMolecule_in_123.mae". The
     * output name is derived by dropping the last extension and adding "-out.mae", giving
     * "FragmentMolecule_in_123-out.mae", and cleanup deletes files starting with the same base.
     */
    String m_fn_columnName; // with no directory path

    static String CFG_MAX_NUM_OPEN_BONDS = "max_num_open_bonds";
    /**
     * Kept as text so the dialog can store anything; integerArgument parses it in execute and
     * passes it to the script as -b (default "100").
     */
    public String m_maxNumOpenBonds;

    static String CFG_MIN_OUT_SIZE = "min_out_size";
    /**
     * Parsed by integerArgument in execute and passed as -a (default "2").
     */
    public String m_minOutSize;

    static String CFG_REPAIR_REJECTED = "repair";
    /**
     * Stored under the key "repair"; when true, execute appends -r to the command.
     */
    boolean m_removeDup;

    static String CFG_CARBON_HETERO = "carbon_hetero";
    /**
     * When true, execute appends -c to the command.
     */
    boolean m_cutHetero;

    public static NodeLogger logger = NodeLogger
            .getLogger(FragmentMoleculeNodeModel.class);

    /**
     * execute has MAEFileUtils build the base command for this script and copy the script into the
     * script temp location if it is not already there.
     */
    public static final String FRAGMENT_MOLECULE_SCRIPT = "fragment_molecule.py";
    // this node's script

    public boolean[] viewShouldLogOnError;
    /**
     * One entry per view (a single view here); execute resets these, MAEFileUtils fills them while
     * the process runs, and saveInternals and loadInternals persist them.
     */
    public boolean[] viewTextIsHTML;
    public String[] beforeViewText;
    public String[] viewText;
    public String[] afterViewText;
    /**
     * Set to the current millis when execute finishes successfully; stays 0 until then.
     */
    public long m_endOfExecutionTime;
    /**
     * View and process streams, all closed by clearTempReadersAndFiles whether or not temp files
     * are deleted.
     */
    public InputStream[] viewFilesIS;
    public InputStream[] viewFilesIS2;
    public InputStream[] addToViewFilesIS;
    public InputStream[] addToViewFilesIS2;
    public InputStream[] execISout;
    public InputStream[] execISerr;
    /**
     * Holds the view-monitoring thread while execute runs; execute sets it back to null after
     * joining it.
     */
    Thread[] m_thread;
    /**
     * The exec thread stores the Process here only after waitFor returns without cancellation;
     * execute clears it again after both threads are joined.
     */
    public Process[] m_procArr;

    // INITIALIZATION

    /**
     * Constructor for the node model.
     */
    protected FragmentMoleculeNodeModel() {

        // One input table and one output table.
        super(1, 1); // NUMBER OF INPUT AND OUTPUT TABLES

        for (int i = 0; i < useWinSh.length; i++) {
            useWinSh[i] = false;
        }

        for (int i = 0; i < useWinNothing.length; i++) {
            useWinNothing[i] = false;
        }

        // Marks the single view as fed from the executable's stream; this flag goes to every
        // MAEFileUtils view helper.
        for (int i = 0; i < executableHasViewThatReadsFromStream.length; i++) {
            executableHasViewThatReadsFromStream[i] = true;
        }

        // Left empty so that configure chooses the first compatible input column.
        m_columnName = "";

        m_fn_columnName = "";

        // Defaults are strings because these settings are stored and loaded as strings and only
        // parsed to integers when the command is built.
        m_maxNumOpenBonds = "100";
        m_minOutSize = "2";
        m_removeDup = false;
        m_cutHetero = false;

        viewShouldLogOnError = new boolean[1];
        viewTextIsHTML = new boolean[1];
        beforeViewText = new String[1];
        viewText = new String[1];
        afterViewText = new String[1];

        for (int i = 0; i < viewShouldLogOnError.length; i++)
            viewShouldLogOnError[i] = false;

        for (int i = 0; i < viewTextIsHTML.length; i++)
            viewTextIsHTML[i] = false;

        for (int i = 0; i < beforeViewText.length; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
        }

        m_endOfExecutionTime = 0;

        viewFilesIS = new InputStream[1];
        viewFilesIS2 = new InputStream[1];
        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];
        execISout = new InputStream[1];
        execISerr = new InputStream[1];

        // The literal bounds match the array lengths: 1 for the single view and 0 for add-views,
        // so the second loop runs no iterations.
        for (int i = 0; i < 1; i++) {
            viewFilesIS[i] = null;
            viewFilesIS2[i] = null;
        }

        for (int i = 0; i < 0; i++) {
            addToViewFilesIS[i] = null;
            addToViewFilesIS2[i] = null;
        }
        for (int i = 0; i < execISout.length; i++) {
            execISout[i] = null;
        }
        for (int i = 0; i < execISerr.length; i++) {
            execISerr[i] = null;
        }

        /* thread to run the cmd line exec */
        m_thread = new Thread[1];
        // No thread or process exists until execute starts them.
        m_thread[0] = null;
        m_procArr = new Process[1];
        m_procArr[0] = null;

        // Captured so that the anonymous thread in execute can pass the model to MAEFileUtils.
        thisObj = this;
    }

    /** OVERRIDDEN METHOD: This method runs every time a node runs. */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        final int NUM_OUTPUT_TABLES = 1;
        // One map per input table, handed to writeTypeToFileFromColumn when the input file is
        // written.
        HashMap<String, Integer>[] smilesColToMolCol = new HashMap[1]; // one per input table
        for (int i = 0; i < smilesColToMolCol.length; i++)
            smilesColToMolCol[i] = new HashMap<String, Integer>();
        final String newline = MAEFileUtils.newline;

        // Inherited list of job ids, cleared so that a run does not wait on jobs from an earlier
        // execution.
        allJobIdsToWaitFor.removeAllElements();

        /* all temp files for this iteration */
        Vector<File> allTempFiles = new Vector<File>();

        /* all temp readers for this iteration */
        Vector<Reader> allTempReaders = new Vector<Reader>();

        // Checked before anything is written, so a run without a license leaves no temp files.
        if (!DraralinUIPlugin.getHasLicense()) {
            throw new Exception("License is not correctly set");
        }

        // temp directory should exist
        File tmpDirF = null;

        // The temp directory comes from the plugin preference "temp.dir". It must already exist as
        // a directory, because both the input file and the script's working directory live there.
        String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore()
                .getString("temp.dir");
        tmpDirF = new File(tmpDirStrF);
        if (tmpDirF == null || !tmpDirF.exists() || !tmpDirF.isDirectory()) {
            throw new Exception(
                    "Temporary Directory '"
                            + tmpDirStrF
                            + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }

        // Clears view text left over from the previous run before the new run writes into it.
        for (int i = 0; i < 1; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = false;
        }

        /* directory the executables run in */
        final File tmpForRunDir = tmpDirF;

        String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
        // Without the required environment variable, the error flags and status are set and the
        // views notified before throwing, so the node's view shows "Error" rather than a stale
        // state.
        if (draralinVarTMP == null) {
            FileNotFoundException fnf = new FileNotFoundException("DRARALIN variable not set");
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            notifyViews(this);
            throw fnf;
        }
        final String draralinVar = draralinVarTMP + MAEFileUtils.separator;

        // Kept in a field so that the MAEFileUtils calls using m_exec share this run's context; it
        // is set back to null once execute succeeds.
        m_exec = exec;

        // hasAllErrors starts true and turns false at the first output row without an error, while
        // hasErrorsForLine is reset before each row.
        boolean hasErrors[] = new boolean[1]; // for individual job, keep track of if any errors in
                                // this job
        boolean hasAllErrors[] = new boolean[1]; // for individual job, keep track of if all errors in
                                    // this job
        boolean hasErrorsForLine[] = new boolean[1]; // for this line

        String[] cmdlines = new String[1];
        for (int i = 0; i < hasErrors.length; i++) {
            hasErrors[i] = false;
            hasAllErrors[i] = true;
            hasErrorsForLine[i] = false;
        }

        // Cleared so that the view helpers cannot pick up a process from a previous run before the
        // exec thread stores the new one.
        for (int procTmp = 0; procTmp < 1; procTmp++) {
            procs[procTmp] = null;
        }

        // Resets the stream configuration of the single view; execute sets it again just before
        // starting the threads.
        for (int streamTmp = 0; streamTmp < 1; streamTmp++) {
            viewStream[streamTmp] = 0;
            viewStreamFromExec[streamTmp] = 0;
            viewIsStream[streamTmp] = false;
            viewFiles[streamTmp] = null;
        }

        for (int streamTmp = 0; streamTmp < 0; streamTmp++) {
            addToViewStream[streamTmp] = 0;
            addToViewStreamFromExec[streamTmp] = 0;
            addToViewStreamViewNumber[streamTmp] = 0;
            addToViewFiles[streamTmp] = null;
            addToViewIsStream[streamTmp] = false;
        }

        // ////////////////
        // PREPARE COMMAND LINE
        // ////////////////

        cmdlines[0] = MAEFileUtils.prepareScriptCmd(FRAGMENT_MOLECULE_SCRIPT);

        int rowIndexColumnName = 0;
        int tableIndexColumnName = 0;

        // ///////////
        // PREPARE THIS INPUT
        // ///////////
        tableIndexColumnName = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
        // findColumnIndex returns -1 for a name not in the spec; the code then falls back to
        // column 0, so an unknown name still writes the first column.
        if (tableIndexColumnName < 0)
            tableIndexColumnName = 0;
        rowIndexColumnName = tableIndexColumnName;

        File inputFile = null;
        // Created with the prefix "FragmentMolecule_in_" in the temp directory. deleteOnExit is a
        // JVM-exit fallback, while allTempFiles lets clearTempReadersAndFiles delete the file at
        // the end of the run.
        inputFile = File.createTempFile("FragmentMolecule_in_", ".mae", tmpForRunDir);
        inputFile.deleteOnExit();
        allTempFiles.add(inputFile);

        // Only the bare name is used because the process runs with tmpForRunDir as its working
        // directory, where relative names resolve.
        m_fn_columnName = inputFile == null ? "" : inputFile.getName();

        long prepStart = System.currentTimeMillis();

        HashMap<String, String> keyToTitle = null;

        logger.info("Preparing input file '" + inputFile.getAbsolutePath() + "'");
        // Writes the structures of the selected column to inputFile; keyToTitle is passed as null
        // and the last flag as false.
        MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0],
                rowIndexColumnName, keyToTitle, false, m_exec, smilesColToMolCol[0],
                m_columnName);
        logger.info("Finished preparing file time "
                + (System.currentTimeMillis() - prepStart) / 1000.0 + " seconds");

        // integerArgument throws InvalidSettingsException on a non-integer value before any
        // process starts. For example " 100 " trims to 100 and adds " -b 100 ".
        cmdlines[0] += " -b " + integerArgument(m_maxNumOpenBonds, CFG_MAX_NUM_OPEN_BONDS) + " ";
        cmdlines[0] += " -a " + integerArgument(m_minOutSize, CFG_MIN_OUT_SIZE) + " ";
        // Flags are added only when enabled. With defaults and both flags off, the command becomes
        // base + " -b 100 " + " -a 2 " + the input name + the output name.
        if (m_removeDup)
            cmdlines[0] += " -r ";
        else
            cmdlines[0] += " ";
        if (m_cutHetero)
            cmdlines[0] += " -c ";
        else
            cmdlines[0] += " ";
        // The script gets its input file and then its output file, both relative to tmpForRunDir,
        // e.g. "FragmentMolecule_in_123.mae FragmentMolecule_in_123-out.mae".
        cmdlines[0] += " " + m_fn_columnName;

        cmdlines[0] += " " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae ";

        /* create thread to run the command */
        final IOException[] execIOE = new IOException[1];
        final BufferedDataTable[] finData = inData;
        // Runs the external command and blocks in waitFor. The monitor thread started below
        // updates the views meanwhile, so execute only joins.
        Thread execThread = new Thread() {
            public void run() {
                try {
                    Process proc = null;

                    int rowNumber = 1;
                    long runStart = System.currentTimeMillis();

                    logger.info(getDateString() + ": Running cmdline[0]='=" + cmdlines[0] + "'");

                    // Copies the script into the script temp location if it is missing, before the
                    // command that references it runs.
                    MAEFileUtils.loadFileToScriptTempIfNotExists(FRAGMENT_MOLECULE_SCRIPT,
                            logger);

                    String[] execArr = { cmdlines[0] };

                    // On Windows the command is rewritten according to the first true flag among
                    // useWinRun, useWinNothing and useWinSh, otherwise it is wrapped in run.bat.
                    if (MAEFileUtils.isWindows) {
                        if (useWinRun[0]) // run-type command, so use winrun.bat
                        {
                            // Drops everything up to and including the first "run ", e.g. "x run
                            // y.py -b 100" becomes "y.py -b 100", before prefixing the quoted
                            // winrun.bat path taken from the scripts environment variable.
                            if (execArr[execArr.length - 1].indexOf("run ") >= 0)
                                execArr[execArr.length - 1] = execArr[execArr.length - 1]
                                        .substring(execArr[execArr.length - 1].indexOf("run ") + 4);

                            MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger); // make file exist
                            MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger); // make file exist
                            execArr = new String[] { "'"
                                    + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
                                    + MAEFileUtils.separator + "winrun.bat' "
                                    + execArr[execArr.length - 1] };

                        } else if (useWinNothing[0]) // run the command unchanged
                        {
                            execArr[execArr.length - 1] = execArr[execArr.length - 1];
                            execArr = new String[] { execArr[execArr.length - 1] };
                        } else if (useWinSh[0]) { // write the command to a script and run it with sh

                            // Writes the converted command into a temporary .sh file, tracked in
                            // allTempFiles for cleanup, and replaces the command with sh plus the
                            // quoted absolute path of that file.
                            File inFile = File.createTempFile("ChemExternalTool_in_sh_",
                                    ".sh", tmpForRunDir);

                            allTempFiles.add(inFile);
                            FileWriter fw = new FileWriter(inFile);
                            fw.write(MAEFileUtils.convertFileName(execArr[execArr.length - 1])); // convert
                            fw.close();

                            execArr[execArr.length - 1] = "sh \""
                                    + inFile.getAbsolutePath() + "\"";
                        } else {
                            // Default Windows path: convert file names in the command, make sure
                            // run.bat exists, and prefix its quoted path from the scripts
                            // environment variable.
                            execArr[execArr.length - 1] = MAEFileUtils
                                    .convertFileName(execArr[execArr.length - 1]);
                            MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger); // make file exist
                            execArr = new String[] { "'"
                                    + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
                                    + MAEFileUtils.separator + "run.bat' "
                                    + execArr[execArr.length - 1] };
                        }
                        logger.info("WINDOWS: '" + execArr[execArr.length - 1] + "'");
                    }

                    // A single command string goes to MAEFileUtils.exec and an array goes to
                    // Runtime.exec; both run in tmpForRunDir with a null environment argument.
                    if (execArr.length == 1)
                        proc = MAEFileUtils.exec(execArr[0], null, tmpForRunDir);
                    else
                        proc = Runtime.getRuntime().exec(execArr, null, tmpForRunDir);

                    // Published before waitFor so that the view helpers and cancellation can reach
                    // the running process.
                    procs[0] = proc;

                    proc.waitFor();

                    // On cancel the thread returns without logging a completion time or storing
                    // the process in m_procArr.
                    if (m_isCanceled)
                        return;

                    logger.info("Completed time "
                            + (System.currentTimeMillis() - runStart) / 1000.0 + " seconds");
                    m_procArr[0] = proc;

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    execIOE[0] = ioe;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }

            }

        };

        // //////////////////////////
        // RUN ANALYSIS
        // ///////////////////////////

        viewIsStream[0] = true;
        // Stream settings for view 0, read by MAEFileUtils while it updates the view.
        viewStream[0] = 2;
        viewStreamFromExec[0] = 0;

        for (int i = 0; i < 1; i++) {
            viewText[i] = "";
        }

        for (int i = 0; i < 1; i++) {
            viewFilesIS[i] = null;
            viewFilesIS2[i] = null;
        }

        for (int i = 0; i < 0; i++) {
            addToViewFilesIS[i] = null;
            addToViewFilesIS2[i] = null;
        }

        {
            // The running state is published to the views before the exec thread starts, so the
            // view shows "Running..." during the run.
            m_isComplete = false;
            m_isRunning = true;
            m_isCanceled = false;
            m_isError = false;
            m_status = "Running...";
            notifyViews(this);
            execThread.start();
        }

        /* run execute in background so that the node's view responds */

        m_stopThread[0] = false;
        // Waits for execThread and keeps the view text updated from the process output, the view
        // files and streams. It receives m_thread and m_stopThread as well.
        m_thread[0] = new Thread() {
            public void run() {
                MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream,
                        viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec,
                        beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS,
                        addToViewFilesIS2, addToViewIsStream, addToViewStream,
                        addToViewStreamViewNumber, execISout, execISerr,
                        executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec,
                        viewText, logger, thisObj, m_stopThread, m_thread, tmpForRunDir);
            }
        };
        m_procArr[0] = null;
        // Start the Thread
        m_thread[0].start();

        // wait for all threads
        {
            try {
                // Waits for the process thread, ignoring any Throwable, then for the monitor
                // thread, so that the view state is final before the last update.
                execThread.join();
            } catch (Throwable t) {
            }

            if (m_thread[0] != null)
                m_thread[0].join();

            m_thread[0] = null;
            m_procArr[0] = null;
        }

        // One last view update after both threads have finished, covering output produced after
        // the monitor's last pass.
        MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2,
                viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream,
                addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
                viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles,
                addToViewFiles,
                executableHasViewThatReadsFromStream, execISout, execISerr, procs);

        // clearReaders, close all input streams and clear temp files if canceled
        {

            // Cancellation detected during the run: close readers and streams, delete temp files
            // if the preference allows, then abort.
            if (m_isCanceled) {

                clearTempReadersAndFiles(allTempReaders, allTempFiles, tmpDirF);
                beforeCanceledException();
                throw new Exception("Canceled");
            }
        }

        // An exec IOException is raised only after the cancel check, so a canceled run reports
        // "Canceled" rather than the I/O error.
        if (execIOE[0] != null) {
            setStatus(Status.ERROR);
            throw execIOE[0];
        }

        BufferedDataTable[] outputBT = new BufferedDataTable[NUM_OUTPUT_TABLES];

        // //////////////////////////////////////////////////////////////////////////////////////////
        // GENERATE AND POPULATE TABLE SPEC(s)/CELL(s)
        // //////////////////////////////////////////////////////////////////////////////////////////
        boolean[] redoDataTableSpec = new boolean[NUM_OUTPUT_TABLES];
        {
            // One list of column spec creators per output table; populateDataContainers builds the
            // containers from them.
            Vector dataColumnSpecCreators[] = new Vector[NUM_OUTPUT_TABLES];
            for (int i = 0; i < NUM_OUTPUT_TABLES; i++) {
                dataColumnSpecCreators[i] = new Vector();
            }

            DataColumnSpecCreator dcsc = null;

            int dcscPlace = -1;

            HashSet<String> allProps = new HashSet<String>();
            boolean propsFinished = false;

            {

                // Any exception in this try, including the one thrown inside it, lands in the
                // catch, which sets the error state again, waits for the monitor, logs the view
                // text and throws the same "not found" message.
                try {
                    if (!new File(tmpForRunDir + MAEFileUtils.separator
                            + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae")
                            .exists()) {
                        m_isComplete = false;
                        m_isCanceled = false;
                        m_isRunning = false;
                        m_isError = true;
                        m_status = "Error";
                        JobHostManager.checkScriptsVariable(logger);
                        if (m_thread[0] != null && m_thread[0].isAlive())
                            m_thread[0].join();
                        notifyViews(thisObj);
                        MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                        throw new Exception("Output file '"
                                + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae"
                                + "' not found");
                    }
                } catch (Exception ex) {
                    JobHostManager.checkScriptsVariable(logger);

                    m_isComplete = false;
                    m_isCanceled = false;
                    m_isRunning = false;
                    m_isError = true;
                    m_status = "Error";
                    if (m_thread[0] != null && m_thread[0].isAlive())
                        m_thread[0].join();
                    notifyViews(thisObj);
                    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                    throw new Exception("Output file '"
                            + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae"
                            + "' not found");

                }

                {
                    // The output table has one column, "CT", of MaestroCell type. dcscPlace
                    // records its index so its properties can be replaced once all structures are
                    // read.
                    redoDataTableSpec[0] = true;
                    dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
                    dcscPlace = dataColumnSpecCreators[0].size();
                    dataColumnSpecCreators[0].add(dcsc);
                }
            }

            BufferedDataContainer bdc[] = new BufferedDataContainer[1];
            DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

            // Creates bdc[0] and allColumnSpecs from the spec creators; rows are added to bdc[0]
            // below.
            MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

            int rowID = 0;
            int colID = 0;

            long prevTimeOutput = System.currentTimeMillis();

            logger.info("Preparing output");

            // gather all output for this table here
            BufferedReader br = null;
            File outFile = null;
            try {
                {
                    // Opens the same "-out.mae" path checked above and registers the reader so
                    // clearTempReadersAndFiles closes it.
                    br = new BufferedReader(new FileReader(
                            outFile = new File(
                                    tmpForRunDir
                                            + MAEFileUtils.separator
                                            + MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
                                            + "-out.mae")));

                    allTempReaders.add(br);
                }
            } catch (Exception ex) {

                // If opening fails, wait for the monitor so that the view text is complete before
                // it is logged, then rethrow the original exception.
                if (m_thread[0] != null && m_thread[0].isAlive())
                    m_thread[0].join();
                MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                m_exec.setProgress(1, "Error parsing input");
                throw ex;
            }

            // Iterates over the structure records parsed from the output file; each element's
            // toString is the text of one record.
            final Iterator allCts = MAEFileUtils.parseBufferReaderForCTsIterator(
                    m_exec,
                    br,
                    outFile, true, true, 1, 100000);

            {
                boolean continueToNextRow = true;
                boolean anyOutput = false;

                rowID = 0;
                colID = 0;

                RowIterator rowIteratorForKey = null;
                HashSet<String> allRowKeys = new HashSet<String>();

                if (inData.length > 0)
                    rowIteratorForKey = inData[0].iterator();

                // one output row per structure in the output file
                while (true) {
                    // Each pass either consumes one structure into one output row or, once the
                    // iterator is exhausted, finalizes the column properties and clears
                    // continueToNextRow, so the following pass breaks.
                    if (!continueToNextRow)
                        break;
                    hasErrorsForLine[0] = false;
                    DataRow dataRowForKey = null;
                    if ((rowIteratorForKey != null) && rowIteratorForKey.hasNext())
                        dataRowForKey = rowIteratorForKey.next();

                    // find the next unused row key
                    RowKey rk = null;
                    // Generates keys "Row0", "Row1", ... and skips any key already in allRowKeys.
                    // Since rowID also goes up after each added row, the first three rows get
                    // Row0, Row1 and Row2.
                    while (true) {
                        rk = new RowKey("Row" + rowID);
                        if (allRowKeys.contains(rk.toString()))
                        {
                            rowID++;
                        } else {
                            allRowKeys.add(rk.toString());
                            break;
                        }
                    }

                    Vector allDataCells = new Vector<DataCell>();

                    // Property names of the structure are added to allProps, and the record text
                    // becomes the row's single cell.
                    if (allCts.hasNext()) {
                        final Object cellStr = allCts.next();

                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(),
                                allProps, m_exec, logger, tmpDirF, allTempFiles);
                        allDataCells.add(MAEFileUtils.createMaestroInstance(
                                cellStr.toString(), null, logger));

                    } else {
                        // After the last structure, ct_fields is set to the property names, each
                        // followed by a tab, plus "# atoms\t# bonds\t". For allProps {s_m_title}
                        // this gives "s_m_title\t# atoms\t# bonds\t"; HashSet iteration order is
                        // unspecified.
                        continueToNextRow = false;
                        if (!propsFinished) {
                            Hashtable<String, String> outProps = new Hashtable<String, String>();
                            try {

                                String ctFieldsString = "";
                                Iterator it = allProps.iterator();
                                while (it.hasNext())
                                    ctFieldsString += it.next() + "\t";
                                ctFieldsString += "# atoms\t";
                                ctFieldsString += "# bonds\t";

                                outProps.put("ct_fields", ctFieldsString);

                            } catch (Exception ex) {

                                ex.printStackTrace();
                            }

                            dcsc = (DataColumnSpecCreator) dataColumnSpecCreators[0]
                                    .get(dcscPlace);

                            // cloneAndOverwrite keeps the CT spec's existing properties and
                            // replaces ct_fields. redoDataTableSpec makes populateOutputDataTables
                            // rebuild the spec with it.
                            DataColumnProperties dcp = dcsc.createSpec().getProperties();

                            HashMap<String, String> properties = null;

                            properties = new HashMap<String, String>();

                            dcsc.setProperties(dcp.cloneAndOverwrite(outProps));

                            redoDataTableSpec[0] = true;

                            propsFinished = true;
                        }
                    }

                    // Cancellation is checked once per row, including the final pass; on cancel
                    // the state is set, temp readers and files are cleared, and execute aborts.
                    boolean isCan = false;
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
                        clearTempReadersAndFiles(allTempReaders, allTempFiles, tmpDirF);
                        beforeCanceledException();
                        throw new Exception("Canceled");
                    }

                    // Only a pass that consumed a structure adds a row; the final pass only
                    // finalizes properties.
                    if (continueToNextRow) {
                        anyOutput = true;

                        DataCell[] dc = new DataCell[allDataCells.size()];
                        int q = 0;
                        for (Enumeration en = allDataCells.elements(); en.hasMoreElements();) {

                            dc[q] = (DataCell) en.nextElement();
                            q++;
                        }

                        DataRow row = (new DefaultRow(rk, dc));

                        bdc[0].addRowToTable(row);

                        rowID++;

                        // A row with an error marks the job as having errors, and a row without
                        // one clears hasAllErrors.
                        if (hasErrorsForLine[0])
                            hasErrors[0] = true;
                        if (hasAllErrors[0] && !hasErrorsForLine[0])
                            hasAllErrors[0] = false;

                    }

                }

                // A readable output file with no structures is treated as failure: the state is
                // set to Error, the view text is logged, temp files are cleared, and execute
                // throws.
                if (!anyOutput)
                {
                    {

                        JobHostManager.checkScriptsVariable(logger);

                        m_isComplete = false;
                        m_isCanceled = false;
                        m_isRunning = false;
                        m_isError = true;
                        m_status = "Error";
                        if (m_thread[0] != null && m_thread[0].isAlive())
                            m_thread[0].join();
                        notifyViews(thisObj);
                        MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                        clearTempReadersAndFiles(allTempReaders, allTempFiles, tmpDirF);
                        throw new Exception("Output files not found.");
                    }
                }

            }

            logger.info("Finished preparing output: time "
                    + (System.currentTimeMillis() - prevTimeOutput) / 1000.0 + " seconds");

            // Turns the filled containers into the output tables, rebuilding the spec where
            // redoDataTableSpec is set so the new ct_fields is included.
            MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs,
                    dataColumnSpecCreators, exec);

            // ////
            // clear temp
            // ////
            {
                // Cleanup on success; whether files are deleted depends on the "delete.temp"
                // preference.
                clearTempReadersAndFiles(allTempReaders, allTempFiles, tmpDirF);
            }
        }

        // Success state for the views; m_exec is released because the context is only valid during
        // this run.
        exec.setProgress(1, "Finished");
        m_isRunning = false;
        m_status = "Finished";
        m_isComplete = true;
        notifyViews(this);
        m_exec = null;

        m_endOfExecutionTime = System.currentTimeMillis();

        return outputBT;
    }

    /**
     * Parses an integer setting after trimming; null is treated as "", which fails the parse. For
     * example "abc" gives "Setting 'max_num_open_bonds' must be an integer, got 'abc'".
     */
    private static int integerArgument(String value, String name)
            throws InvalidSettingsException {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException nfe) {
            throw new InvalidSettingsException("Setting '" + name
                    + "' must be an integer, got '" + value + "'");
        }
    }

    /**
     * Readers and view streams are always closed. Files are deleted only when the "delete.temp"
     * preference is true: first every file in the temp directory whose name starts with the input
     * file's base (covering both the input and "-out.mae"), then the tracked temp files.
     */
    private void clearTempReadersAndFiles(Vector<Reader> allTempReaders,
            Vector<File> allTempFiles, File tmpDirF) {
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS,
                addToViewFilesIS2, execISout, execISerr);
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            logger.debug("checking to delete temporary files starting with '"
                    + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
                    MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDirF);
            MAEFileUtils.clearFiles(allTempFiles);
        }
    }

    /**
     * OVERRIDDEN METHOD: Code executed on reset. Models, files, etc. can be
     * reset here.
     */
    @Override
    protected void reset() {
    }

    /**
     * OVERRIDDEN METHOD: Determine the data table spec for the output tables
     * based on the given inSpecs. Whenever a node is configured, all output
     * tables configured with a data table spec.
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {

        // Collects validation messages; they are thrown together, joined by " and ", after the
        // output spec has been built.
        Vector invalidSettingsStrings = new Vector();

        // A stored column name absent from the current input spec is dropped so that the loop
        // below can choose a new default.
        if (inSpecs != null && inSpecs[0] != null && m_columnName != null
                && inSpecs[0].getColumnSpec(m_columnName) == null) {
            m_columnName = null;
        }

        // default to the first Maestro column
        if (m_columnName == null || m_columnName.trim().length() == 0) {
            // Picks the first column whose type is compatible with MaestroValue. If there is none,
            // the name stays unset and the check below records an error.
            for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
                DataType dt = inSpecs[0].getColumnSpec(i).getType();
                if (dt.isCompatible(MaestroValue.class)) {
                    m_columnName = inSpecs[0].getColumnSpec(i).getName();
                    break;
                }
            }
        }

        // The chosen column must exist and be compatible with MaestroValue; otherwise
        // configuration fails with the collected message.
        if (m_columnName == null
                || m_columnName.trim().length() == 0
                || inSpecs == null
                || inSpecs[0] == null
                || inSpecs[0].getColumnSpec(m_columnName) == null
                || !inSpecs[0].getColumnSpec(m_columnName).getType()
                        .isCompatible(MaestroValue.class))
            invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");

        // ////////////////////////////////////////////////////////////////////////////
        // OUPUT TABLE DEFINITIONS
        // ////////////////////////////////////////////////////////////////////////////

        final int NUM_OUTPUT_TABLES = 1;

        Vector dataColumnSpecCreators[] = new Vector[NUM_OUTPUT_TABLES];
        for (int i = 0; i < NUM_OUTPUT_TABLES; i++) {
            dataColumnSpecCreators[i] = new Vector();
        }
        DataColumnSpecCreator dcsc = null;

        // ///////DEFINE NODE OUTPUT DATA TABLE SPEC(S)//////////
        {

            // With no input specs the output is a plain CT column. Otherwise the CT column carries
            // over the input column's ct_fields property, so downstream nodes see property names
            // before execution; execute later replaces it with the names found in the output.
            if (inSpecs.length == 0) {
                dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT",
                        DataType.getType(MaestroCell.class)));
            } else {

                int oldColIndex = inSpecs[0].findColumnIndex(thisObj.m_columnName);

                for (int outTypeIndex = 0; outTypeIndex < NUM_OUTPUT_TABLES; outTypeIndex++) {
                    {
                        dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT",
                                DataType.getType(MaestroCell.class)));

                        // carry over the ct_fields property of the input column
                        Hashtable<String, String> props = new Hashtable<String, String>();
                        String oldProps = "";
                        // If the column is not found, oldProps stays "" and an empty ct_fields is
                        // stored; a null result from getProperty leaves the key out.
                        if (oldColIndex >= 0)
                            oldProps = inSpecs[0].getColumnSpec(oldColIndex).getProperties()
                                    .getProperty("ct_fields");

                        if (oldProps != null) {
                            props.put("ct_fields", oldProps);
                        }

                        DataColumnProperties dcpOut = new DataColumnProperties(props);

                        dcsc.setProperties(dcpOut);
                    }

                }
            }
        }

        if (!invalidSettingsStrings.isEmpty()) {
            String invString = "";
            for (Enumeration en = invalidSettingsStrings.elements(); en.hasMoreElements();) {
                String iS = (String) en.nextElement();
                if (en.hasMoreElements())
                    invString += iS + " and ";
                else
                    invString += iS;
            }
            throw new InvalidSettingsException(invString);
        }

        // Builds one DataTableSpec per output table from its creators in insertion order; a table
        // with no creators keeps a null spec.
        DataTableSpec[] dts = new DataTableSpec[NUM_OUTPUT_TABLES];
        for (int onenumtables = 0; onenumtables < NUM_OUTPUT_TABLES; onenumtables++) {
            if (dataColumnSpecCreators[onenumtables].size() > 0) {
                int j = 0;
                DataColumnSpec allDataColumnSpecsForTable[] = new DataColumnSpec[dataColumnSpecCreators[onenumtables]
                        .size()];

                for (Enumeration en = dataColumnSpecCreators[onenumtables].elements(); en
                        .hasMoreElements();) {
                    dcsc = (DataColumnSpecCreator) en.nextElement();
                    allDataColumnSpecsForTable[j] = dcsc.createSpec();
                    j++;
                }
                dts[onenumtables] = new DataTableSpec(allDataColumnSpecsForTable);
            }
        }

        return dts;

    }

    /**
     * OVERRIDDEN METHOD: All currently set options set to KNIME for saving
     * after user changes and first execute.
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Stores each script option under its CFG_ key, plus the plugin bundle version so that
        // loading can log a version mismatch.
        settings.addString(CFG_COLUMN_NAME, m_columnName);

        settings.addString(CFG_MAX_NUM_OPEN_BONDS, m_maxNumOpenBonds);
        settings.addString(CFG_MIN_OUT_SIZE, m_minOutSize);
        settings.addBoolean(CFG_REPAIR_REJECTED, m_removeDup);
        settings.addBoolean(CFG_CARBON_HETERO, m_cutHetero);

        settings.addString(
                "draralin_plugin_version",
                DraralinUIPlugin.getDefault().getBundle().getHeaders()
                        .get("Bundle-Version"));
    }

    /**
     * OVERRIDDEN METHOD: To load settings in dialog from KNIME.
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // The version is only compared and logged; a missing key or any failure here is ignored
        // and does not stop the load.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {

        }
        // this try is for nodes created before draralin version was set
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle()
                    .getHeaders().get("Bundle-Version");
            if (loadedVersionString != null
                    && loadedVersionString.toString().trim().length() != 0) {
                if (!currentVersionString.equals(loadedVersionString))
                    logger.info("Loading node created in previous version='"
                            + loadedVersionString + "' current version='" + currentVersionString
                            + "'");
            } else {
                logger.info("Loading node created before Draralin nodes v10036, current version='"
                        + currentVersionString + "'");
            }
        } catch (Exception ex) {
        }

        try {
            // A missing column name is ignored and the current value is kept.
            m_columnName = settings.getString(CFG_COLUMN_NAME);
        } catch (Exception ex) {
        }

        // Unlike the other options, this key is read without a catch, so a missing key makes the
        // load fail. Missing -a, -r or -c keys keep their current values.
        m_maxNumOpenBonds = settings.getString(CFG_MAX_NUM_OPEN_BONDS);
        try {
            m_minOutSize = settings.getString(CFG_MIN_OUT_SIZE);
        } catch (InvalidSettingsException ex) {
        }
        try {
            m_removeDup = settings.getBoolean(CFG_REPAIR_REJECTED);
        } catch (InvalidSettingsException ex) {
        }
        try {
            m_cutHetero = settings.getBoolean(CFG_CARBON_HETERO);
        } catch (InvalidSettingsException ex) {
        }

        // View text and status are read from the node settings; saveSettingsTo does not write
        // these keys. When one is missing, the first failing read leaves the block, and the
        // remaining fields keep their values.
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
            // no text if doesn't exist

        }
    }

    /** OVERRIDDEN METHOD */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        // do same as loadValidatedSettingsFrom
        String loadedVersionString = "";
        // Mirrors loadValidatedSettingsFrom without assigning fields; only the version-mismatch
        // log and the required max-open-bonds key have an effect.
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {

        }
        // this try is for nodes created before draralin version was set
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle()
                    .getHeaders().get("Bundle-Version");
            if (loadedVersionString != null
                    && loadedVersionString.toString().trim().length() != 0) {
                if (!currentVersionString.equals(loadedVersionString))
                    logger.info("Validating node that was created in previous version='"
                            + loadedVersionString + "' current version='" + currentVersionString
                            + "'");
            } else {
                logger.info("Validating node that was created before Draralin nodes v10036, current version='"
                        + currentVersionString + "'");
            }
        } catch (Exception ex) {
        }

        try {
            settings.getString(CFG_COLUMN_NAME);
        } catch (Exception ex) {
        }
        // The only setting whose absence fails validation.
        settings.getString(CFG_MAX_NUM_OPEN_BONDS);
        try {
            settings.getString(CFG_MIN_OUT_SIZE);
        } catch (InvalidSettingsException ex) {
        }
        try {
            settings.getBoolean(CFG_REPAIR_REJECTED);
        } catch (InvalidSettingsException ex) {
        }
        try {
            settings.getBoolean(CFG_CARBON_HETERO);
        } catch (InvalidSettingsException ex) {
        }
    }

    /** OVERRIDDEN METHOD */
    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
        // Missing internals, such as for a node never saved, return without changing the current
        // status or view text.
        try {
            File f = new File(nodeInternDir, "internalData.xml");
            if (!f.exists())
                return;
            FileInputStream fis = new FileInputStream(f);
            NodeSettingsRO config = NodeSettings.loadFromXML(fis);
            fis.close();

            m_status = config.getString("status_setting");
            m_isRunning = config.getBoolean("isrunning_setting");
            m_isCanceled = config.getBoolean("iscanceled_setting");
            m_isComplete = config.getBoolean("iscomplete_setting");
            m_isError = config.getBoolean("iserror_setting");

            // Each view has a sub-config "view_<n>" with keys view, bview, aview and hview,
            // matching what saveInternals writes.
            for (int viewNum = 0; viewNum < 1; viewNum++) {
                Config subConfig = config.getConfig("view_" + viewNum);
                viewText[viewNum] = subConfig.getString("view");
                beforeViewText[viewNum] = subConfig.getString("bview");
                afterViewText[viewNum] = subConfig.getString("aview");
                viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
            }

        } catch (InvalidSettingsException ise) {
            // Setting errors are rethrown as an IOException with the original exception as its
            // cause, matching this method's signature.
            IOException ioe = new IOException(ise.getMessage());
            ioe.initCause(ise);
            throw ioe;
        }
    }

    /** OVERRIDDEN METHOD */
    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
        // Writes the status flags and view text to internalData.xml in the node's internals
        // directory, under the keys loadInternals reads.
        Config config = new NodeSettings("FragmentMolecule_internal");

        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);

        for (int viewNum = 0; viewNum < 1; viewNum++) {
            Config subConfig = config.addConfig("view_" + viewNum);
            // strip form feeds, which can't be saved in XML
            if (viewText[viewNum] != null) {
                // Also strips the field in place, so the in-memory view text loses its form feeds
                // too.
                viewText[viewNum] = viewText[viewNum].replaceAll("" + (char) 12, "");
                subConfig.addString("view", viewText[viewNum]);
            } else {
                // A null text is saved as "" so that loadInternals always finds every key.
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

        // Same file name that loadInternals checks for.
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
    }

}
