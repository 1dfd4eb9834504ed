/*
 * Runs a user-written Python script over two input tables and turns what the script writes back
 * into two output tables. execute writes both input tables, the flow variables and the script into
 * temp files, then builds one command line for pythonNodeScript.py. It runs that command on a
 * worker thread while a second thread feeds process output into the view text through
 * MAEFileUtils. Once both threads finish, it parses a spec file and a data file for each output
 * into a BufferedDataContainer. The status flags and view arrays are shared with the views through
 * notifyViews. The script is kept in the node settings; status, view text and the two spec strings
 * are kept in internalData.xml by saveInternals and read back by loadInternals.
 */
package com.draralin.knime.node.python22;

import com.draralin.knime.node.python.PythonUtils;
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
import java.util.Map;
import java.util.Vector;

import org.knime.core.data.DataCell;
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
 * This is the model implementation of Python22Node
 */
public class Python22NodeModel extends SchroNodeModel {

    /**
     * Reference to the model itself, set at the end of the constructor. The anonymous Thread below
     * passes it to MAEFileUtils, because inside that thread's run method 'this' is the thread and
     * not the model.
     */
    Python22NodeModel thisObj = null;

    /**
     * Name handed to PythonUtils.writeTableToXML when the input tables are written out.
     */
    static String nodeName = "Python22";

    /**
     * @return the current date as a string
     */
    static String getDateString() {
        // Builds a time stamp for log lines with the pattern hour:minute:second followed by
        // month.day.year. If building or formatting that pattern throws, the locale's short-date,
        // long-time format is used instead.
        String result = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            result = sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ex) {
            result = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.LONG).format(Calendar.getInstance().getTime());
        }
        return result;
    }

    /**
     * The process started by the exec thread, stored before waitFor so that other code, such as
     * clearProc, reloadProc and the view thread, can reach it while it runs. Like the flag arrays
     * below, it is a one-element array so the anonymous threads can read and write it through a
     * final reference.
     */
    Process[] procs = new Process[1];
    /**
     * Windows launch choice for each run. The constructor never sets this flag to true, and the
     * next two are set to false. With all three false, the last Windows branch in execute is
     * taken, which wraps the command in run.bat.
     */
    boolean[] useWinRun = new boolean[1];
    boolean[] useWinSh = new boolean[1];
    boolean[] useWinNothing = new boolean[1];

    /**
     * Set to true in the constructor and only passed on to the MAEFileUtils view helpers.
     */
    boolean[] executableHasViewThatReadsFromStream = new boolean[1];

    /**
     * Per-view stream settings for the single view. The addTo arrays are sized zero in the
     * constructor, so every loop over 'additional' runs no times.
     */
    int[] viewStreamFromExec;
    int[] addToViewStreamFromExec;

    int[] viewStream;
    int[] addToViewStream;
    int[] addToViewStreamViewNumber;

    boolean[] viewIsStream;
    boolean[] addToViewIsStream;

    /**
     * File backing each view; execute resets it to null before each run.
     */
    File[] viewFiles;
    File[] addToViewFiles;

    /**
     * @param procNum which process to clear
     */
    public void clearProc(int procNum) {
        // Hands all view buffers and streams to MAEFileUtils.clearProc for the given process
        // index. Views are refreshed only when that helper reports that something changed.
        boolean shouldNotify;
        shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
                viewStreamFromExec, addToViewStreamFromExec, viewStream,
                viewText, addToViewStream, addToViewStreamViewNumber,
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
                execISout, execISerr, logger, procNum);
        if (shouldNotify) {
            notifyViews(this);
        }
    }

    /**
     * @param procNum which process to reload
     */
    public void reloadProc(int procNum) {
        // Hands the same view state, plus the process array and stream choices, to
        // MAEFileUtils.reloadProc. Unlike clearProc, it does not notify the views itself.
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
                addToViewStreamFromExec, viewStream, addToViewStream,
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
                viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
                viewFiles, addToViewFiles,
                executableHasViewThatReadsFromStream, execISout, execISerr,
                procs, procNum);
    }

    // configuration key to store the node settings
    static String CFG_PYTHON_SCRIPT = "python_script";

    /** The node's settings (stored and reloaded when Node is saved and loaded). */
    public String m_pythonScript;

    // configuration key to store the node settings
    static String CFG_TABLE_SPEC_STRING = "table_spec_string";

    /** The node's settings (stored and re-loaded when Node is saved and loaded). */
    public String m_tableSpecString;

    // configuration key to store the node settings
    static String CFG_TABLE2_SPEC_STRING = "table2_spec_string";

    /** The node's settings (stored and re-loaded when Node is saved and loaded). */
    public String m_table2SpecString;

    /** the logger instance. */
    public static NodeLogger logger = NodeLogger
            .getLogger(Python22NodeModel.class);

    /**
     * Arrays indexed by view number, each sized for one view. execute clears the text before a
     * run, the view helpers fill it, and save/loadInternals persist it.
     */
    public boolean[] viewShouldLogOnError;
    public boolean[] viewTextIsHTML;
    public String[] beforeViewText;
    public String[] viewText;
    public String[] afterViewText;

    /**
     * Set to the current time in milliseconds on successful completion; the constructor sets it to
     * 0.
     */
    public long m_endOfExecutionTime = 0;

    /**
     * Streams the view helpers read from. All of them are closed through closeAllViewInputStreams
     * on success, on cancel and on error.
     */
    public InputStream[] viewFilesIS;
    public InputStream[] viewFilesIS2;

    public InputStream[] addToViewFilesIS;
    public InputStream[] addToViewFilesIS2;

    public InputStream[] execISout;
    public InputStream[] execISerr;

    /**
     * Holds the view-updating thread while execute runs and is reset to null after it has been
     * joined. m_procArr gets the finished process from the exec thread.
     */
    Thread[] m_thread;
    public Process[] m_procArr;

    /**
     * Constructor for the node model.
     */
    protected Python22NodeModel() {

        // The two 2s match the two input tables that execute reads and the two output tables it
        // returns.
        super(2, 2);
        // useWinRun is never assigned here and keeps the default false of a new boolean array.
        this.useWinSh[0] = false;
        this.useWinNothing[0] = false;

        this.executableHasViewThatReadsFromStream[0] = true;

        this.viewStreamFromExec = new int[1];
        // Arrays for additional views have length zero, so there are no extra views to fill.
        this.addToViewStreamFromExec = new int[0];

        this.viewStream = new int[1];
        this.addToViewStream = new int[0];
        this.addToViewStreamViewNumber = new int[0];

        this.viewIsStream = new boolean[1];
        this.addToViewIsStream = new boolean[0];

        this.viewFiles = new File[1];
        this.addToViewFiles = new File[0];

        // The default script starts with lines beginning with ## that list the bound variables and
        // show a starter example. Its only active lines copy every row of input 0 unchanged into
        // both output containers, so a new node passes its first input through to both outputs.
        this.m_pythonScript = ""
                + "## Available scripting variables:" + MAEFileUtils.newline
                + "##     inData[0] - input DataTable 0" + MAEFileUtils.newline
                + "##     inData[1] - input DataTable 1" + MAEFileUtils.newline
                + "##     outContainer[0] - container housing output DataTable 1"
                + MAEFileUtils.newline
                + "##     outContainer[1] - container housing output DataTable 2"
                + MAEFileUtils.newline

                + "##" + MAEFileUtils.newline + "## Example starter script:"
                + MAEFileUtils.newline + "##" + MAEFileUtils.newline
                + "## dts = inData[0].getDataTableSpec()"
                + MAEFileUtils.newline
                + "## inputColumnIndex= dts.findColumnIndex(\"input_column_name\")"
                + MAEFileUtils.newline + "##" + MAEFileUtils.newline
                + "## iterator = inData[0].iterator()" + MAEFileUtils.newline
                + "## while iterator.hasNext():" + MAEFileUtils.newline
                + "##     row = next(iterator)" + MAEFileUtils.newline
                + "##     cell = row.getCell(inputColumnIndex)"
                + MAEFileUtils.newline + "##" + MAEFileUtils.newline
                + "##     newStringCell = StringCell(\"some string\")"
                + MAEFileUtils.newline + "##     newIntCell = IntCell(100)"
                + MAEFileUtils.newline
                + "##     newDoubleCell = DoubleCell(99.9)"
                + MAEFileUtils.newline + "##" + MAEFileUtils.newline
                + "##     newRow = AppendedColumnRow(row, [newStringCell, newIntCell, newDoubleCell])"
                + MAEFileUtils.newline
                + "##     outContainer[0].addRowToTable(newRow)"
                + MAEFileUtils.newline + "##" + MAEFileUtils.newline
                + "## Default script:" + MAEFileUtils.newline + "##"
                + MAEFileUtils.newline
                + "iterator = inData[0].iterator()" + MAEFileUtils.newline
                + "while iterator.hasNext():" + MAEFileUtils.newline
                + "    row = next(iterator)" + MAEFileUtils.newline
                + "    outContainer[0].addRowToTable(row)"
                + MAEFileUtils.newline
                + "    outContainer[1].addRowToTable(row)"
                + MAEFileUtils.newline;

        // Empty until execute reads the output spec files or loadInternals restores them.
        this.m_tableSpecString = "";
        this.m_table2SpecString = "";

        this.viewShouldLogOnError = new boolean[1];
        this.viewTextIsHTML = new boolean[1];
        this.beforeViewText = new String[1];
        this.viewText = new String[1];
        this.afterViewText = new String[1];

        this.m_endOfExecutionTime = 0;

        // The loop bound 1 is the number of views. Every view string starts as "" instead of null,
        // and HTML and log-on-error start off.
        for (int i = 0; i < 1; i++) {
            this.beforeViewText[i] = "";
            this.viewText[i] = "";
            this.afterViewText[i] = "";
            this.viewTextIsHTML[i] = this.viewShouldLogOnError[i] = false;
        }

        this.viewFilesIS = new InputStream[1];
        this.viewFilesIS2 = new InputStream[1];

        this.addToViewFilesIS = new InputStream[0];
        this.addToViewFilesIS2 = new InputStream[0];

        this.execISout = new InputStream[1];
        this.execISerr = new InputStream[1];

        // No view thread and no finished process exist until execute runs.
        this.m_thread = new Thread[1];
        this.m_thread[0] = null;

        this.m_procArr = new Process[1];
        this.m_procArr[0] = null;

        this.thisObj = this;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        @SuppressWarnings("unchecked")
        HashMap<String, Integer>[] smilesColToMolCol = new HashMap[2];
        for (int i = 0; i < 2; i++) {
            smilesColToMolCol[i] = new HashMap<String, Integer>();
        }

        String newline = MAEFileUtils.newline;

        // Clears the inherited list of job ids so that ids from an earlier run are not carried
        // into this one.
        this.allJobIdsToWaitFor.removeAllElements();

        // Every temp file and reader created below is added to one of these lists, so that cancel,
        // error and success paths can release them all in one place.
        final Vector<File> allTempFiles = new Vector<File>();
        final Vector<Reader> allTempReaders = new Vector<Reader>();

        // The temp directory comes from the plugin preference "temp.dir". It is checked before any
        // file is created, and a missing or non-directory path stops the run with a message
        // pointing to the properties dialog.
        final String tmpDirStrF = DraralinUIPlugin.getDefault()
                .getPreferenceStore().getString("temp.dir");
        final File tmpDirF = new File(tmpDirStrF);
        if ((!tmpDirF.exists()) || (!tmpDirF.isDirectory())) {
            throw new Exception("Temporary Directory '"
                    + tmpDirStrF
                    + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }

        // Clears the text left by the previous run so that the views start empty.
        for (int viewNum = 0; viewNum < 1; viewNum++) {
            this.beforeViewText[viewNum] = "";
            this.viewText[viewNum] = "";
            this.afterViewText[viewNum] = "";
            this.viewTextIsHTML[viewNum] = false;
        }

        final String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
        // The DRARALIN environment variable must be set. Without it, the node goes to the error
        // state and notifies the views before it throws, so the failure is visible in the views
        // too.
        if (draralinVarTMP == null) {
            FileNotFoundException e = new FileNotFoundException(
                    "DRARALIN variable not set");
            m_isComplete = false;
            m_isRunning = false;
            m_isCanceled = false;
            m_isError = true;
            this.m_status = "Error";
            notifyViews(this);
            throw e;
        }
        final String draralinStrWithSlash = draralinVarTMP
                + MAEFileUtils.separator;

        // The two input files keep the empty files that createTempFile made, because
        // writeTableToXML fills them next.
        final File m_inFile1_FILE = File.createTempFile("Python22_", ".table",
                tmpDirF);
        allTempFiles.add(m_inFile1_FILE);
        final File m_inFile2_FILE = File.createTempFile("Python22_", ".table",
                tmpDirF);
        allTempFiles.add(m_inFile2_FILE);
        final File m_outFile_FILE = File.createTempFile("Python22_out_",
                ".table", tmpDirF);
        // Each output file is created only to get a unique name and is then deleted. Its existence
        // is later used as a signal: a missing spec file is reported as "not found".
        m_outFile_FILE.delete();
        allTempFiles.add(m_outFile_FILE);
        final File m_outSpecFile_FILE = File.createTempFile("Python22_out_",
                ".spec", tmpDirF);
        m_outSpecFile_FILE.delete();
        allTempFiles.add(m_outSpecFile_FILE);
        final File m_outFile2_FILE = File.createTempFile("Python22_out_",
                ".table", tmpDirF);
        m_outFile2_FILE.delete();
        allTempFiles.add(m_outFile2_FILE);
        final File m_outSpecFile2_FILE = File.createTempFile("Python22_out_",
                ".spec", tmpDirF);
        m_outSpecFile2_FILE.delete();
        allTempFiles.add(m_outSpecFile2_FILE);

        final File m_flowVariableFile_FILE = File.createTempFile(
                "Python22_flowvariable_", ".flow", tmpDirF);
        allTempFiles.add(m_flowVariableFile_FILE);

        // Writes each input table to its temp file in the format that the Python side reads.
        PythonUtils.writeTableToXML(inData[0], m_inFile1_FILE
                .getAbsolutePath(), allTempFiles, tmpDirF, Python22NodeModel.nodeName);

        PythonUtils.writeTableToXML(inData[1], m_inFile2_FILE
                .getAbsolutePath(), allTempFiles, tmpDirF, Python22NodeModel.nodeName);


        // The script file name is reserved the same way, and then the current script text is
        // written into it.
        final File m_inPyFile_FILE = File
                .createTempFile("Python22_in_", ".py", tmpDirF);
        m_inPyFile_FILE.delete();
        allTempFiles.add(m_inPyFile_FILE);
        MAEFileUtils.writeStringToFile(m_inPyFile_FILE, this.m_pythonScript);

        // Random five-character prefix passed to the script. When "delete.temp" is on, every file
        // in the temp directory whose name starts with this prefix is deleted on cleanup.
        final String m_beginStrForAllTempFiles = "Python22_tmp_"
                + MAEFileUtils.randomAsciiString(5) + "_";

        // Writes the flow variables visible to this node into their own file, whose path is passed
        // on the command line.
        Map<String, FlowVariable> flow_variable_map = getAvailableFlowVariables();
        MAEFileUtils.writeFlowVariableFile(flow_variable_map,
                m_flowVariableFile_FILE, logger);

        final File tmpDir = tmpDirF;
        // Kept on the model while running and reset to null on success.
        m_exec = exec;

        // prepare the command line for the python script
        final String[] cmdlines = new String[1];

        // Error tracking for each of the two outputs.
        boolean[] hasErrors = new boolean[2];
        boolean[] hasAllErrors = new boolean[2];
        for (int i = 0; i < 2; i++) {
            hasErrors[i] = false;
            hasAllErrors[i] = true;
        }

        // No process is running yet; procs[0] is filled only when the exec thread starts one.
        for (int i = 0; i < 1; i++) {
            this.procs[i] = null;
        }

        // Resets each view's stream selection and backing file before this run sets them again.
        for (int viewNum = 0; viewNum < 1; viewNum++) {
            this.viewStreamFromExec[viewNum] = 0;
            this.viewStream[viewNum] = 0;
            this.viewIsStream[viewNum] = false;
            this.viewFiles[viewNum] = null;
        }

        for (int additional = 0; additional < 0; additional++) {
            this.addToViewStreamFromExec[additional] = 0;
            this.addToViewStream[additional] = 0;
            this.addToViewStreamViewNumber[additional] = 0;
            this.addToViewFiles[additional] = null;
            this.addToViewIsStream[additional] = false;
        }

        // Builds the command as one string of positional arguments: the script path, the temp
        // directory, the temp-file prefix, the flow-variable file, the counts 2 and 2, the two
        // input tables, then the table and spec file for output 1 and then for output 2. Each path
        // is wrapped in single quotes.
        for (int iteration = 0; iteration < 1; iteration++) {
            cmdlines[iteration] = MAEFileUtils
                    .prepareScriptCmd("pythonNodeScript.py")
                    + " '"
                    + m_inPyFile_FILE.getAbsolutePath()
                    + "' '"
                    + tmpDirStrF
                    + "' '"
                    + m_beginStrForAllTempFiles
                    + "' '"
                    + m_flowVariableFile_FILE.getAbsolutePath()
                    + "' "
                    + 2
                    + " "
                    + 2
                    + " '"
                    + m_inFile1_FILE.getAbsolutePath()
                    + "' '"
                    + m_inFile2_FILE.getAbsolutePath()
                    + "' '"
                    + m_outFile_FILE.getAbsolutePath()
                    + "' '"
                    + m_outSpecFile_FILE.getAbsolutePath()
                    + "' '"
                    + m_outFile2_FILE.getAbsolutePath()
                    + "' '"
                    + m_outSpecFile2_FILE.getAbsolutePath() + "'  ";
            cmdlines[iteration] += " ";
        }

        final BufferedDataTable[] finData = inData;
        // One-element holder that lets the exec thread pass an IOException back. execute checks it
        // after the join and rethrows it.
        final IOException[] execError = new IOException[1];
        // Runs the external command. It makes sure pythonNodeScript.py is in the script temp
        // location, picks a launcher on Windows, starts the process with the temp directory as its
        // working directory, and waits for it to exit.
        final Thread execThread = new Thread() {
            public void run() {
                try {
                    Process proc = null;
                    int m_rowNumber = 1;

                    // Only one command runs, so the index into the per-run arrays is fixed at 0.
                    final int iteration = 0;

                    long prevTime_0 = System.currentTimeMillis();
                    logger.info(Python22NodeModel.getDateString() + ": "
                            + "Running cmdline[0]='=" + cmdlines[0] + "'");
                    // Must come before the launch so that the script exists where the command line
                    // refers to it.
                    MAEFileUtils.loadFileToScriptTempIfNotExists(
                            "pythonNodeScript.py", Python22NodeModel.logger);

                    String[] execArr_0 = new String[] { cmdlines[0] };

                    // On Windows, one of four wrappers is chosen from the flags. Each branch
                    // leaves execArr_0 with exactly one element.
                    if (MAEFileUtils.isWindows) {
                        if (useWinRun[iteration]) {
                            // Drops everything up to and including the first "run ". For example,
                            // "x run y z" becomes "y z", because 4 is the length of "run ".
                            if (execArr_0[execArr_0.length - 1]
                                    .indexOf("run ") >= 0) {
                                execArr_0[execArr_0.length - 1] = execArr_0[execArr_0.length - 1]
                                        .substring(execArr_0[execArr_0.length - 1]
                                                .indexOf("run ") + 4);
                            }
                            MAEFileUtils.loadFileToScriptTempIfNotExists(
                                    "winrun.bat",
                                    Python22NodeModel.logger);
                            MAEFileUtils.loadFileToScriptTempIfNotExists(
                                    "winrun.js",
                                    Python22NodeModel.logger);
                            // Runs the remaining command through winrun.bat, found under the
                            // DRARALIN_KNIME_SCRIPTS directory. The batch file and winrun.js are
                            // copied there first if they are missing.
                            execArr_0 = new String[] { "'"
                                    + MAEFileUtils
                                            .getenv("DRARALIN_KNIME_SCRIPTS")
                                    + MAEFileUtils.separator
                                    + "winrun.bat"
                                    + "' "
                                    + execArr_0[execArr_0.length - 1] };
                        } else if (useWinNothing[iteration]) {
                            // The command string is left unchanged.
                            execArr_0[execArr_0.length - 1] = execArr_0[execArr_0.length - 1];
                            execArr_0 = new String[] { execArr_0[execArr_0.length - 1] };
                        } else if (useWinSh[iteration]) {
                            // Writes the converted command into a temporary .sh file, adds that
                            // file to the cleanup list, and runs it with sh.
                            final File inFile = File
                                    .createTempFile("ChemExternalTool_in_sh_",
                                            ".sh", tmpDir);
                            allTempFiles.add(inFile);
                            FileWriter fw = new FileWriter(inFile);
                            fw.write(MAEFileUtils
                                    .convertFileName(execArr_0[execArr_0.length - 1]));
                            fw.close();

                            execArr_0[execArr_0.length - 1] = "sh \""
                                    + inFile.getAbsolutePath() + "\"";
                        } else {
                            // Default Windows path: the file names in the command are converted,
                            // and the command is run through run.bat from DRARALIN_KNIME_SCRIPTS.
                            execArr_0[execArr_0.length - 1] = MAEFileUtils
                                    .convertFileName(execArr_0[execArr_0.length - 1]);

                            MAEFileUtils.loadFileToScriptTempIfNotExists(
                                    "run.bat", Python22NodeModel.logger);
                            execArr_0 = new String[] { "'"
                                    + MAEFileUtils
                                            .getenv("DRARALIN_KNIME_SCRIPTS")
                                    + MAEFileUtils.separator + "run.bat' "
                                    + execArr_0[execArr_0.length - 1] };
                        }
                        logger.info("WINDOWS: '"
                                + execArr_0[execArr_0.length - 1] + "'");
                    }
                    // A single command string goes through MAEFileUtils.exec. In both branches the
                    // process runs in tmpDir, so files the script creates with relative paths end
                    // up in the temp directory.
                    if (execArr_0.length == 1) {
                        proc = MAEFileUtils.exec(execArr_0[0], null, tmpDir);
                    } else {
                        proc = Runtime.getRuntime().exec(execArr_0, null,
                                tmpDir);
                    }
                    // Published before waitFor so that the view thread and clearProc can see the
                    // process while it is still running.
                    procs[0] = proc;
                    proc.waitFor();

                    // After a cancel the thread stops here, so m_procArr[0] is not set. execute
                    // then takes its cancel path after the joins.
                    if (m_isCanceled) {
                        return;
                    }

                    logger.info("Completed time "
                            + ((System.currentTimeMillis() - prevTime_0) / 1000.0)
                            + " seconds");

                    // Records the finished process for the view-updating helper, which receives
                    // the same array.
                    m_procArr[iteration] = proc;
                } catch (IOException ioe) {
                    // The error is printed and kept; execute() fails with it after the join.
                    ioe.printStackTrace();
                    execError[0] = ioe;
                } catch (InterruptedException ie) {
                    // Only printed: execError stays null, so execute goes on to read whatever
                    // output files exist.
                    ie.printStackTrace();
                }
            }
        };

        // View 0 is fed from a process stream rather than a file. The selector value 2 and exec
        // index 0 are interpreted by the MAEFileUtils view helpers.
        this.viewIsStream[0] = true;
        this.viewStream[0] = 2;
        this.viewStreamFromExec[0] = 0;

        for (int i = 0; i < 1; i++) {
            this.viewText[i] = "";
        }

        for (int iteration = 0; iteration < 1; iteration++) {
            this.viewFilesIS[iteration] = null;
            this.viewFilesIS2[iteration] = null;
        }

        for (int additional = 0; additional < 0; additional++) {
            this.addToViewFilesIS[additional] = null;
            this.addToViewFilesIS2[additional] = null;
        }

        // The running state is published to the views before the exec thread starts.
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        this.m_status = "Running...";
        notifyViews(this);

        execThread.start();

        // The inherited stop flag is cleared so that the new view thread does not stop at once.
        m_stopThread[0] = false;
        // The view thread waits for the exec thread and fills viewText from the process streams or
        // view files, notifying the model through thisObj.
        this.m_thread[0] = new Thread() {
            public void run() {
                MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,
                        execThread, viewIsStream, viewStream, viewFilesIS,
                        viewFilesIS2, viewTextIsHTML,
                        viewStreamFromExec, beforeViewText, afterViewText,
                        procs, addToViewFiles, addToViewFilesIS,
                        addToViewFilesIS2, addToViewIsStream, addToViewStream,
                        addToViewStreamViewNumber, execISout, execISerr,
                        executableHasViewThatReadsFromStream, viewFiles,
                        addToViewStreamFromExec, viewText, logger, thisObj,
                        m_stopThread, m_thread, tmpDir);

            }
        };

        this.m_procArr[0] = null;
        this.m_thread[0].start();

        // Waits for the external process to finish. Any Throwable from the join is ignored, and
        // the code goes on to the view thread.
        try {
            execThread.join();
        } catch (Throwable t) {

        }

        // The view thread is joined second, after the exec thread, so that all output it copies is
        // in the view text before the output files are parsed.
        if (this.m_thread[0] != null) {
            this.m_thread[0].join();
        }

        this.m_thread[0] = null;
        this.m_procArr[0] = null;

        // A final view refresh after both threads have stopped, so that text written at the very
        // end of the run is shown.
        MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS,
                viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
                viewStream, viewText, addToViewStream,
                addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
                viewTextIsHTML, viewIsStream, addToViewIsStream,
                beforeViewText, afterViewText, viewFiles, addToViewFiles,
                executableHasViewThatReadsFromStream, execISout, execISerr,
                procs);

        // On cancel, readers and view streams are closed, and temp files are deleted only if the
        // "delete.temp" preference is set. After that the inherited cancel hook runs and the run
        // fails with "Canceled".
        if (m_isCanceled) {
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
                    addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
            if (DraralinUIPlugin.getDefault().getPreferenceStore()
                    .getBoolean("delete.temp")) {
                logger.debug("checking to delete temporary files starting with '"
                        + m_beginStrForAllTempFiles + "'");

                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
                        m_beginStrForAllTempFiles, tmpDir);
                MAEFileUtils.clearFiles(allTempFiles);
            }

            beforeCanceledException();
            throw new Exception("Canceled");
        }
        // An IOException from the launch ends the run with the error status after the same
        // resources are released.
        if (execError[0] != null) {
            releaseTempResources(allTempReaders, m_beginStrForAllTempFiles, tmpDir, allTempFiles);
            setStatus(Status.ERROR);
            throw execError[0];
        }

        // Everything from here to the return is wrapped, so that any failure while parsing output
        // releases resources in the catch at the end.
        try {
        // Passed to populateOutputDataTables together with the column spec creators read from the
        // spec files.
        boolean[] redoDataTableSpec = new boolean[2];
        BufferedDataTable[] outputBT = new BufferedDataTable[2];

        @SuppressWarnings("unchecked")
        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[2];
        for (int i = 0; i < 2; i++) {
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }
        DataColumnSpecCreator dcsc = null;
        Vector<DataType> outDataTypes = null;
        try {

            // The column types read from the spec drive readInOneRow, so the spec must be parsed
            // before any data line. A missing spec is reported as a missing output file.
            outDataTypes = PythonUtils.readDataSpecFromXML(
                    dataColumnSpecCreators[0], m_outSpecFile_FILE, logger);
        } catch (Exception ex) {


            m_isComplete = false;
            m_isRunning = false;
            m_isCanceled = false;
            m_isError = true;
            this.m_status = "Error";
            JobHostManager.checkScriptsVariable(logger);
            if (this.m_thread[0] != null && this.m_thread[0].isAlive()) {
                this.m_thread[0].join();
            }
            notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
                    viewText);
            if (m_outSpecFile_FILE.exists()) {
                throw ex;
            }
            throw new Exception("Output file '"
                    + m_outSpecFile_FILE.toString() + "' not found");
        }
        // The reader is added to allTempReaders so that every exit path closes it.
        BufferedReader outFileBR = new BufferedReader(new FileReader(
                m_outFile_FILE));
        allTempReaders.add(outFileBR);

        // skip ahead to the start of the data section
        boolean cont_DATA = true;
        // Skips lines up to and including the first line containing "<Data>". If there is no such
        // line, the reader ends at end of file, and the row loop below then reads null at once and
        // produces an empty table.
        while (cont_DATA) {
            String inline = outFileBR.readLine();
            if (inline != null && inline.indexOf("<Data>") < 0) {
                continue;
            }
            cont_DATA = false;
        }


        // The raw spec text is kept so that saveInternals can persist it.
        m_tableSpecString = MAEFileUtils.readFileIntoString(m_outSpecFile_FILE);

        // Same parse-and-fail handling as above, for the second output's spec file.
        Vector<DataType> outDataTypes2 = null;
        try {
            outDataTypes2 = PythonUtils.readDataSpecFromXML(
                    dataColumnSpecCreators[1], m_outSpecFile2_FILE, logger);
        } catch (Exception ex) {

            m_isComplete = false;
            m_isRunning = false;
            m_isCanceled = false;
            m_isError = true;
            this.m_status = "Error";
            JobHostManager.checkScriptsVariable(logger);
            if (this.m_thread[0] != null && this.m_thread[0].isAlive()) {
                this.m_thread[0].join();
            }
            notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
                    viewText);
            if (m_outSpecFile2_FILE.exists()) {
                throw ex;
            }
            throw new Exception("Output file '"
                    + m_outSpecFile2_FILE.toString() + "' not found");
        }
        // Reader for the second output's data, also registered for cleanup.
        BufferedReader outFileBR2 = new BufferedReader(new FileReader(
                m_outFile2_FILE));
        allTempReaders.add(outFileBR2);

        // skip ahead to the start of the data section
        boolean cont2_DATA = true;
        // Same skip to "<Data>" for the second data file.
        while (cont2_DATA) {
            String inline = outFileBR2.readLine();
            if (inline != null && inline.indexOf("<Data>") < 0) {
                continue;
            }
            cont2_DATA = false;
        }


        // The second spec text is kept alongside the first for saveInternals.
        m_table2SpecString = MAEFileUtils
                .readFileIntoString(m_outSpecFile2_FILE);

        // Creates one container per output from the column spec creators filled by
        // readDataSpecFromXML. allColumnSpecs is filled for the later populateOutputDataTables
        // call.
        BufferedDataContainer[] bdc = new BufferedDataContainer[2];
        final DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[2][];
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
                dataColumnSpecCreators, exec);
        int rowID = 0;
        int colID = 0;

        long prevTime_OUTPUT_0 = System.currentTimeMillis();
        logger.info("Preparing output");
        boolean continueToNextRow_0 = true;
        // Set to true when the loop ends, even if no row was read, so an empty data section gives
        // an empty first output table.
        boolean anyOutput_0 = false;
        rowID = 0;
        colID = 0;

        RowIterator rowIterator_for_key_0 = null;
        // Row keys already given out for this output, so that two rows in one table never share a
        // generated key.
        HashSet<String> allRowKeys_0 = new HashSet<String>();

        if (inData.length > 0) {
            rowIterator_for_key_0 = inData[0].iterator();
        }

        while (continueToNextRow_0) {
            boolean hasErrorsForLine_0 = false;

            // advance the input row iterator alongside the output rows
            DataRow dataRow_for_key_0 = (rowIterator_for_key_0 != null && rowIterator_for_key_0
                    .hasNext()) ? rowIterator_for_key_0.next()
                    : null;

            RowKey rk = null;
            // Proposes "Row" plus the row counter as the key and moves past any key already used.
            // With rows read in order, the keys are Row0, Row1, Row2 and so on.
            String rkStr = "Row" + rowID;
            rk = new RowKey(rkStr);
            while (allRowKeys_0.contains(rk.toString())) {
                rowID++;
                rkStr = "Row" + rowID;
                rk = new RowKey(rkStr);
            }

            allRowKeys_0.add(rk.toString());

            Vector allDataCells_0 = new Vector<DataCell>();
            String rowLine_0;
            // One output row per line. Reading stops at end of file or at a line containing
            // "</Data>".
            rowLine_0 = outFileBR.readLine();
            if (rowLine_0 == null || rowLine_0.indexOf("</Data>") >= 0) {
                continueToNextRow_0 = false;
                anyOutput_0 = true;
            } else {
                RowKey[] rkARR = new RowKey[1];
                rkARR[0] = rk;
                // readInOneRow parses the line with the column types from the first spec, appends
                // the cells to allDataCells_0, and may replace the row key through the one-element
                // rkARR array.
                PythonUtils.readInOneRow(outDataTypes, rowLine_0, rkARR,
                        allDataCells_0, logger);
                rk = rkARR[0];
            }

            boolean isCan = false;
            // The cancel check runs once per line, including the closing line. On cancel the views
            // are notified, resources are released, and the run fails with "Canceled".
            try {
                exec.checkCanceled();
            } catch (CanceledExecutionException cee) {
                isCan = true;
            }
            if (isCan) {
                m_isRunning = false;
                this.m_status = "Canceled";
                m_isCanceled = true;
                notifyViews(this);
                releaseTempResources(allTempReaders, m_beginStrForAllTempFiles, tmpDir, allTempFiles);
                beforeCanceledException();
                throw new Exception("Canceled");
            }

            if (continueToNextRow_0) {
                anyOutput_0 = true;
                // Copies the parsed cells, in order, into the array that DefaultRow needs.
                DataCell[] dc = new DataCell[allDataCells_0.size()];
                int cellIdx = 0;
                Enumeration cellEnum = allDataCells_0.elements();
                while (cellEnum.hasMoreElements()) {
                    dc[cellIdx++] = (DataCell) cellEnum.nextElement();
                }

                DataRow row = new DefaultRow(rk, dc);
                bdc[0].addRowToTable(row);
                // Moves the counter past the key just used, so the next line proposes the next
                // number.
                rowID++;

                if (hasErrorsForLine_0) {
                    hasErrors[0] = true;
                }
                if (hasAllErrors[0] && !hasErrorsForLine_0) {
                    hasAllErrors[0] = false;
                }
            }
        }

        if (!anyOutput_0) {


            JobHostManager.checkScriptsVariable(logger);
            m_isComplete = false;
            m_isRunning = false;
            m_isCanceled = false;
            m_isError = true;
            this.m_status = "Error";
            if (this.m_thread[0] != null && this.m_thread[0].isAlive()) {
                this.m_thread[0].join();
            }
            notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
                    viewText);
            throw new Exception("Output files not found.");
        }

        // Logs how long the first table took to build, in seconds with fractions.
        logger.info("Finished preparing output: time "
                + ((System.currentTimeMillis() - prevTime_OUTPUT_0) / 1000.0)
                + " seconds");




        // The second output is built the same way, from outFileBR2 into bdc[1] with the second
        // spec's types. The row counter and key set start over, so both tables can start at Row0.
        long prevTime_OUTPUT_1 = System.currentTimeMillis();
        logger.info("Preparing output");
        boolean continueToNextRow_1 = true;
        boolean anyOutput_1 = false;
        rowID = 0;
        colID = 0;

        RowIterator rowIterator_for_key_1 = null;
        HashSet<String> allRowKeys_1 = new HashSet<String>();

        if (inData.length > 0) {
            rowIterator_for_key_1 = inData[0].iterator();
        }

        while (continueToNextRow_1) {
            boolean hasErrorsForLine_1 = false;

            // advance the input row iterator alongside the output rows
            DataRow dataRow_for_key_1 = (rowIterator_for_key_1 != null && rowIterator_for_key_1
                    .hasNext()) ? rowIterator_for_key_1.next()
                    : null;

            RowKey rk = null;
            String rkStr = "Row" + rowID;
            rk = new RowKey(rkStr);
            while (allRowKeys_1.contains(rk.toString())) {
                rowID++;
                rkStr = "Row" + rowID;
                rk = new RowKey(rkStr);
            }

            allRowKeys_1.add(rk.toString());

            Vector allDataCells_1 = new Vector<DataCell>();
            String rowLine_1;
            // Same stop rule as for the first table: end of file or a line containing "</Data>".
            rowLine_1 = outFileBR2.readLine();
            if (rowLine_1 == null || rowLine_1.indexOf("</Data>") >= 0) {
                continueToNextRow_1 = false;
                anyOutput_1 = true;
            } else {
                RowKey[] rkARR = new RowKey[1];
                rkARR[0] = rk;
                // Parses the line with the column types read from the second spec file.
                PythonUtils.readInOneRow(outDataTypes2, rowLine_1, rkARR,
                        allDataCells_1, logger);
                rk = rkARR[0];
            }

            boolean isCan = false;
            // Cancel check for the second table, with the same release-and-throw path.
            try {
                exec.checkCanceled();
            } catch (CanceledExecutionException cee) {
                isCan = true;
            }
            if (isCan) {
                m_isRunning = false;
                this.m_status = "Canceled";
                m_isCanceled = true;
                notifyViews(this);
                releaseTempResources(allTempReaders, m_beginStrForAllTempFiles, tmpDir, allTempFiles);
                beforeCanceledException();
                throw new Exception("Canceled");
            }

            if (continueToNextRow_1) {
                anyOutput_1 = true;
                DataCell[] dc = new DataCell[allDataCells_1.size()];
                int cellIdx = 0;
                Enumeration cellEnum = allDataCells_1.elements();
                while (cellEnum.hasMoreElements()) {
                    dc[cellIdx++] = (DataCell) cellEnum.nextElement();
                }

                DataRow row = new DefaultRow(rk, dc);
                // Rows from the second data file go only into the second container.
                bdc[1].addRowToTable(row);
                rowID++;

                if (hasErrorsForLine_1) {
                    hasErrors[1] = true;
                }
                if (hasAllErrors[1] && !hasErrorsForLine_1) {
                    hasAllErrors[1] = false;
                }
            }
        }

        if (!anyOutput_1) {


            JobHostManager.checkScriptsVariable(logger);
            m_isComplete = false;
            m_isRunning = false;
            m_isCanceled = false;
            m_isError = true;
            this.m_status = "Error";
            if (this.m_thread[0] != null && this.m_thread[0].isAlive()) {
                this.m_thread[0].join();
            }
            notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
                    viewText);
            throw new Exception("Output files not found.");
        }

        logger.info("Finished preparing output: time "
                + ((System.currentTimeMillis() - prevTime_OUTPUT_1) / 1000.0)
                + " seconds");


        // Turns the two containers into the returned tables. redoDataTableSpec and the column
        // specs are passed along with the creators.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec,
                allColumnSpecs, dataColumnSpecCreators, exec);

        // Success path cleanup: readers and view streams are always closed, and temp files are
        // deleted only when "delete.temp" is set.
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
                addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean(
                "delete.temp")) {
            logger.debug("checking to delete temporary files starting with '"
                    + m_beginStrForAllTempFiles + "'");

            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
                    m_beginStrForAllTempFiles, tmpDir);
            MAEFileUtils.clearFiles(allTempFiles);
        }

        // Progress, status flags and the end time are set only here, so the node counts as
        // complete only after both tables exist.
        exec.setProgress(1.0, "Finished");
        m_isRunning = false;
        this.m_status = "Finished";
        m_isComplete = true;
        notifyViews(this);
        m_exec = null;
        m_endOfExecutionTime = System.currentTimeMillis();
        return outputBT;
        } catch (Exception ex) {
            // A missing output, an unreadable table file or a bad row ends as an error, and
            // readers, view streams and temp files are released as on cancel.
            if (!m_isCanceled) {
                // The spec-failure branches have already set m_isError and logged the views, so
                // only status and logging are skipped for them. Cancel paths released resources
                // before they threw, so they skip this whole block.
                if (!m_isError) {
                    setStatus(Status.ERROR);
                    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
                            viewText);
                }
                releaseTempResources(allTempReaders, m_beginStrForAllTempFiles, tmpDir, allTempFiles);
            }
            // The original exception is rethrown unchanged, so its message reaches the caller.
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

    /**
     * Shared release routine: it closes the given readers and all view streams. The prefix-matched
     * files in tmpDir and the listed temp files are deleted only when the "delete.temp" preference
     * is on.
     */
    private void releaseTempResources(Vector<Reader> readers, String prefix, File tmpDir, Vector<File> files) {
        MAEFileUtils.clearReaders(readers);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
                addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        if (DraralinUIPlugin.getDefault().getPreferenceStore()
                .getBoolean("delete.temp")) {
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, prefix, tmpDir);
            MAEFileUtils.clearFiles(files);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        // Both output specs are null because the columns are known only after the script has
        // written its spec files during execute.
        final DataTableSpec[] dts = new DataTableSpec[2];
        dts[0] = null;
        dts[1] = null;

        return dts;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Besides the script, the bundle version of the plugin is saved, so that a later load can
        // tell which version created the node.
        settings.addString(Python22NodeModel.CFG_PYTHON_SCRIPT,
                this.m_pythonScript);
        settings.addString("draralin_plugin_version", DraralinUIPlugin
                .getDefault().getBundle().getHeaders().get(
                        "Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // The version key is optional. Nodes saved without it read "" and are only logged as
        // older, and any failure while comparing versions is ignored.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings
                    .getString("draralin_plugin_version");
        } catch (Exception t) {

        }

        try {
            String currentVersionString = DraralinUIPlugin
                    .getDefault().getBundle().getHeaders().get(
                            "Bundle-Version");
            if (loadedVersionString == null
                    || loadedVersionString.toString().trim().length() == 0) {
                logger
                        .info("Loading node created before Draralin nodes v"
                                + "10036" + ", current version='"
                                + currentVersionString + "'");
            } else {
                if (!currentVersionString.equals(loadedVersionString)) {
                    logger.info("Loading node created in previous version='"
                            + loadedVersionString + "' current version='"
                            + currentVersionString + "'");
                }
            }
        } catch (Exception ex) {

        }

        // The only required key: a missing script throws InvalidSettingsException and stops the
        // load.
        this.m_pythonScript = settings
                .getString(Python22NodeModel.CFG_PYTHON_SCRIPT);
        // The view text and status are read in order. The first missing key ends this block
        // silently, so the values read before it stay set and the later fields keep their current
        // values.
        try {
            for (int viewNum = 0; viewNum < 1; viewNum++) {
                viewText[viewNum] = settings.getString("view_" + viewNum);
                this.beforeViewText[viewNum] = settings.getString("bview_"
                        + viewNum);
                this.afterViewText[viewNum] = settings.getString("aview_"
                        + viewNum);

                this.viewTextIsHTML[viewNum] = settings.getBoolean("hview_"
                        + viewNum);
            }
            m_status = settings.getString("status_setting");
            m_isRunning = settings.getBoolean("isrunning_setting");
            m_isCanceled = settings.getBoolean("iscanceled_setting");
            m_isComplete = settings.getBoolean("iscomplete_setting");
            m_isError = settings.getBoolean("iserror_setting");
        } catch (InvalidSettingsException ise) {

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Same optional version logging as on load.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings
                    .getString("draralin_plugin_version");
        } catch (Exception t) {

        }

        try {
            String currentVersionString = DraralinUIPlugin
                    .getDefault().getBundle().getHeaders().get(
                            "Bundle-Version");
            if (loadedVersionString == null
                    || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Validating node that was created before "
                        + "Draralin nodes v10036"
                        + ", current version='" + currentVersionString + "'");
            } else {
                if (!currentVersionString.equals(loadedVersionString)) {
                    logger
                            .info("Validating node that was created in previous version='"
                                    + loadedVersionString
                                    + "' current version='"
                                    + currentVersionString + "'");
                }
            }
        } catch (Exception ex) {

        }

        // Validation only requires that the script key is present; its value is not checked.
        settings.getString(Python22NodeModel.CFG_PYTHON_SCRIPT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // If internalData.xml is missing, the method returns and the in-memory state stays as it
        // is.
        try {
            File f = new File(nodeInternDir, "internalData.xml");
            if (!f.exists()) {
                return;
            }
            FileInputStream fis = new FileInputStream(f);
            NodeSettingsRO config = NodeSettings.loadFromXML(fis);
            fis.close();
            // The five status keys are required. If one is missing, the InvalidSettingsException
            // is turned into an IOException with the same message and cause.
            m_status = config.getString("status_setting");
            m_isRunning = config.getBoolean("isrunning_setting");
            m_isCanceled = config.getBoolean("iscanceled_setting");
            m_isComplete = config.getBoolean("iscomplete_setting");
            m_isError = config.getBoolean("iserror_setting");
            for (int i = 0; i < 1; i++) {
                try {
                    // Each view's text is optional; a missing or broken sub-config leaves that
                    // view as it was.
                    Config subConfig = config.getConfig("view_" + i);
                    viewText[i] = subConfig.getString("view");
                    beforeViewText[i] = subConfig.getString("bview");
                    afterViewText[i] = subConfig.getString("aview");
                    viewTextIsHTML[i] = subConfig.getBoolean("hview");
                } catch (Exception ise) {

                }
            }
            NodeSettingsRO settings = config;

            // Each spec string is optional, so internals saved without these keys still load.
            try {
                m_tableSpecString = settings
                        .getString(Python22NodeModel.CFG_TABLE_SPEC_STRING);
            } catch (InvalidSettingsException ise) {

            }

            try {
                m_table2SpecString = settings
                        .getString(Python22NodeModel.CFG_TABLE2_SPEC_STRING);
            } catch (InvalidSettingsException ex) {

            }
        } catch (InvalidSettingsException ise) {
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
        // Writes the same keys that loadInternals reads: the status flags, one "view_" sub-config
        // per view, and the two spec strings.
        Config config = new NodeSettings("Python22_internal");
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);

        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);

        for (int i = 0; i < 1; i++) {
            Config subConfig = config.addConfig("view_" + i);

            if (viewText[i] != null) {
                // Removes form-feed characters (char 12) before storing. This also changes the
                // in-memory viewText, not just the saved copy.
                viewText[i] = viewText[i].replaceAll(
                        String.valueOf((char) 12), "");
                subConfig.addString("view", viewText[i]);
            } else {
                // A null view string is stored as "", so that loadInternals always finds the key.
                subConfig.addString("view", "");
            }

            subConfig.addBoolean("hview", viewTextIsHTML[i]);
            if (beforeViewText[i] != null) {
                subConfig.addString("bview", beforeViewText[i]);
            } else {
                subConfig.addString("bview", "");
            }
            if (afterViewText[i] != null) {
                subConfig.addString("aview", afterViewText[i]);
            } else {
                subConfig.addString("aview", "");
            }
        }

        Config settings = config;

        settings.addString(Python22NodeModel.CFG_TABLE_SPEC_STRING,
                m_tableSpecString);

        settings.addString(Python22NodeModel.CFG_TABLE2_SPEC_STRING,
                m_table2SpecString);

        // Uses the same file name that loadInternals looks for in the node's internal directory.
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
    }
}
