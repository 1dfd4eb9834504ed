package com.draralin.knime.node.glidemerge;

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
 * Node model that runs the Draralin glide_merge utility on two Maestro input columns.
 */
public class GlideMergeNodeModel extends SchroNodeModel {

    /**
     * Set to this in the constructor so the anonymous thread classes and configure can reach the
     * model's fields.
     */
    GlideMergeNodeModel model = null;

    // the name of the node
    static String nodeName = "GlideMerge";

    /**
     * Timestamps log lines as "HH:mm:ss MM.dd.yyyy". If that formatting throws, the locale's
     * short-date, long-time format is used instead.
     */
    static String getDateString() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ex) {
            return DateFormat
                    .getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(
                            Calendar.getInstance().getTime());
        }
    }

    /**
     * Arrays of length 1 mean one process and one view. Length-0 arrays mean no add-to-view
     * entries, so loops over them do nothing. Elements are mutated in place by MAEFileUtils and
     * the worker threads.
     */
    Process procs[] = new Process[1];
    boolean useWinRun[] = new boolean[1];
    boolean useWinSh[] = new boolean[1];
    boolean useWinNothing[] = new boolean[1];
    boolean executableHasViewThatReadsFromStream[] = new boolean[1];
    int viewStreamFromExec[] = new int[1];
    int addToViewStreamFromExec[] = new int[0];
    int viewStream[] = new int[1];
    int addToViewStream[] = new int[0];
    int addToViewStreamViewNumber[] = new int[0];
    boolean viewIsStream[] = new boolean[1];
    boolean addToViewIsStream[] = new boolean[0];
    File viewFiles[] = new File[1];
    File addToViewFiles[] = new File[0];

    public void clearProc(int procNum) {
        // Views are only refreshed when the helper reports that something changed.
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
        if (shouldNotify)
            notifyViews(this);
    }

    public void reloadProc(int procNum) {
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles,
                addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
    }

    static String CFG_COLUMN_NAME_1 = "column_name_1";
    String m_columnName1;
    /**
     * Holds the temp input file name written for column 1, not a column name. The output file name
     * and the cleanup prefix come from it.
     */
    String m_fn_columnName1;

    static String CFG_COLUMN_NAME_2 = "column_name_2";
    String m_columnName2;
    String m_fn_columnName2;

    public static NodeLogger logger = NodeLogger.getLogger(GlideMergeNodeModel.class);

    // the text fields for showing an output view 
    public boolean viewShouldLogOnError[] = new boolean[1];
    public boolean viewTextIsHTML[] = new boolean[1];
    public String beforeViewText[] = new String[1];
    public String viewText[] = new String[1];
    public String afterViewText[] = new String[1];
    public long m_endOfExecutionTime = 0;

    public InputStream viewFilesIS[] = new InputStream[1];
    public InputStream viewFilesIS2[] = new InputStream[1];
    public InputStream addToViewFilesIS[] = new InputStream[0];
    public InputStream addToViewFilesIS2[] = new InputStream[0];
    public InputStream execISout[] = new InputStream[1];
    public InputStream execISerr[] = new InputStream[1];
    Thread m_thread[];
    public Process m_procArr[];

    /**
     * Constructor for the node model.
     */
    protected GlideMergeNodeModel() {

        // 2 inputs and 1 output
        super(2, 1);

        // initialize all variables for use later
        for (int pIdx = 0; pIdx < 1; pIdx++) {
            // All Windows launch flags start false, so on Windows the run.bat branch is taken
            // unless they are changed.
            useWinRun[pIdx] = false;
            useWinSh[pIdx] = false;
            useWinNothing[pIdx] = false;
            // Marks the executable's output as a stream the view reads from.
            executableHasViewThatReadsFromStream[pIdx] = true;
        }
        viewStreamFromExec = new int[1];
        addToViewStreamFromExec = new int[0];
        viewStream = new int[1];
        addToViewStream = new int[0];
        addToViewStreamViewNumber = new int[0];
        viewIsStream = new boolean[1];
        addToViewIsStream = new boolean[0];
        viewFiles = new File[1];
        addToViewFiles = new File[0];
        // Empty names make configure auto-select the first Maestro-compatible column.
        m_columnName1 = "";
        m_fn_columnName1 = "";
        m_columnName2 = "";
        m_fn_columnName2 = "";
        viewShouldLogOnError = new boolean[1];
        viewTextIsHTML = new boolean[1];
        this.beforeViewText = new String[1];
        this.viewText = new String[1];
        this.afterViewText = new String[1];
        this.m_endOfExecutionTime = 0;
        for (int i = 0; i < 1; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewShouldLogOnError[i] = false;
            viewTextIsHTML[i] = false;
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

        // set model variable for use later in anonymous methods
        this.model = this;

    }

    /**
     * Runs glide_merge on the two input columns and reads the merged structures into the output table.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    // avoid warnings
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
        HashMap smilesColToMolCol[] = new HashMap[2];
        for (int i = 0; i < 2; i++) {
            smilesColToMolCol[i] = new HashMap();
        }

        // need a return table
        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        // the commands that we are running -- each line is for a single execution
        final String cmdlines[] = new String[1];

        final boolean hasErrors[] = new boolean[1];
        final boolean hasAllErrors[] = new boolean[1];
        final boolean hasErrorsForLine[] = new boolean[1];
        String newline = MAEFileUtils.newline;

        // remove all jobs that need to finish
        allJobIdsToWaitFor.removeAllElements();

        Vector allTempFiles = new Vector();
        Vector allTempReaders = new Vector();

        // check the license and load preferences from this plugin
        if (!DraralinUIPlugin.getHasLicense()) {
            throw new Exception("License is not correctly set");
        }
        final String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        final File tmpDirF = new File(tmpDirStrF);
        // Fails before any file is written if the temp.dir preference does not name an existing
        // directory.
        if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
            throw new Exception("Temporary Directory '" + tmpDirStrF
                    + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }

        // reset the views since we are re-executing
        for (int viewNum = 0; viewNum < 1; viewNum++) {
            beforeViewText[viewNum] = "";
            viewText[viewNum] = "";
            afterViewText[viewNum] = "";
            viewTextIsHTML[viewNum] = false;
        }

        // get environment variable $DRARALIN
        String draralinVar = MAEFileUtils.getenv("DRARALIN");
        // Without $DRARALIN the executable path cannot be built. The error state is published
        // to the views before throwing.
        if (draralinVar == null) {
            FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            notifyViews(this);
            throw e;
        } else
            draralinVar += MAEFileUtils.separator;

        // assign local variable for later
        m_exec = exec;

        // reset the error flags, processes and views
        for (int i = 0; i < 1; i++) {
            hasErrors[i] = false;
            hasAllErrors[i] = true;
            hasErrorsForLine[i] = false;
        }
        for (int i = 0; i < 1; i++) {
            procs[i] = null;
        }
        for (int viewNum = 0; viewNum < 1; viewNum++) {
            viewStreamFromExec[viewNum] = 0;
            viewStream[viewNum] = 0;
            viewIsStream[viewNum] = false;
            viewFiles[viewNum] = null;
        }
        for (int viewNum = 0; viewNum < 0; viewNum++) {
            addToViewStreamFromExec[viewNum] = 0;
            addToViewStream[viewNum] = 0;
            addToViewStreamViewNumber[viewNum] = 0;
            addToViewFiles[viewNum] = null;
            addToViewIsStream[viewNum] = false;
        }

        // start to build the command line
        for (int j = 0; j < 1; j++) {
            // Builds "$DRARALIN" + "utilities" + separator + "glide_merge". The extra spaces
            // only pad the arguments added later.
            cmdlines[j] = draralinVar + "utilities" + MAEFileUtils.separator + "glide_merge" + "  ";
            cmdlines[j] += " ";
        }
        // first input file
        int ci1 = 0;

        // findColumnIndex returns -1 for an unknown or empty name. The input then falls back to
        // the table's first column.
        int c1 = inData[ci1].getDataTableSpec().findColumnIndex(model.m_columnName1);
        // be default, assume that it is the first column that is the input!
        if (c1 < 0)
            c1 = 0;

        File infile1 = null;
        // note: we are writing to a temporary file instead of STDIN to
        // allow for more data than memory on the input
        infile1 = File.createTempFile("GlideMerge_in_", ".mae", tmpDirF);
        // deleteOnExit is a backstop. The delete.temp preference controls deletion at the end of
        // execute.
        infile1.deleteOnExit();
        allTempFiles.add(infile1);

        m_fn_columnName1 = infile1 == null ? "" : infile1.getName();

        // second input file
        int ci2 = 1;

        int c2 = inData[ci2].getDataTableSpec().findColumnIndex(model.m_columnName2);
        // be default, assume that it is the first column that is the input!
        if (c2 < 0)
            c2 = 0;

        File infile2 = null;
        // note: we are writing to a temporary file instead of STDIN to
        // allow for more data than memory on the input
        infile2 = File.createTempFile("GlideMerge_in_", ".mae", tmpDirF);
        infile2.deleteOnExit();
        allTempFiles.add(infile2);

        m_fn_columnName2 = infile2 == null ? "" : infile2.getName();

        // write the first input column to its file
        final int index1 = 0;
        long prevTime = System.currentTimeMillis();
        HashMap<String, String> r_keyToTitle = null;
        final BufferedDataTable[] finData = inData;
        logger.info("Preparing input file '" + infile1.getAbsolutePath() + "'");

        // r_keyToTitle is null.
        MAEFileUtils.writeTypeToFileFromColumn(infile1, inData[index1], c1, r_keyToTitle, false, m_exec, smilesColToMolCol[index1], m_columnName1);
        logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevTime) / 1000.0) + " seconds");

        // write the second input column to its file
        final int index2 = 1;
        long prevTime_index2 = System.currentTimeMillis();
        HashMap<String, String> r_keyToTitle_index2 = null;
        logger.info("Preparing input file '" + infile2.getAbsolutePath() + "'");

        MAEFileUtils.writeTypeToFileFromColumn(infile2, inData[index2], c2, r_keyToTitle_index2, false, m_exec, smilesColToMolCol[index2], m_columnName2);
        logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevTime_index2) / 1000.0) + " seconds");

        // the output file name is based on the first input file name
        cmdlines[0] += " -o " + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "-out.mae";

        // the first input file
        cmdlines[0] += "  " + m_fn_columnName1;

        // the second input file
        cmdlines[0] += "  " + m_fn_columnName2;

        // Executes the command
        final IOException[] execError = new IOException[1];
        final Thread[] execThread = new Thread[1];

        execThread[0] = new Thread() {
            @Override
            public void run() {
                try {
                    Process proc = null;
                    int m_rowNumber = 1;
                    long startTime = System.currentTimeMillis();
                    logger.info(getDateString() + ": Running cmdline[0]='=" + cmdlines[0] + "'");

                    String[] execArr_0 = {cmdlines[0]};

                    if (MAEFileUtils.isWindows) {
                        if (useWinRun[0]) {

                            // get the last thing, ie starting after "run"
                            if (execArr_0[execArr_0.length - 1].indexOf("run ") >= 0) {
                                // Keeps only the text after the first "run ": "x run y" becomes
                                // "y", because winrun.bat supplies its own launcher.
                                execArr_0[execArr_0.length - 1] = execArr_0[execArr_0.length - 1].substring(execArr_0[execArr_0.length - 1].indexOf("run ") + 4);
                            }

                            MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
                            MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
                            String exBat = "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " + execArr_0[execArr_0.length - 1];
                            execArr_0 = new String[] {exBat};

                        } else if (useWinNothing[0]) {
                            execArr_0[execArr_0.length - 1] = execArr_0[execArr_0.length - 1];
                            execArr_0 = new String[] {execArr_0[execArr_0.length - 1]};
                        } else if (useWinSh[0]) {

                            // create a temporary bash script cmdline and write to it
                            File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDirF);
                            allTempFiles.add(inFile);
                            FileWriter fw = new FileWriter(inFile);
                            fw.write(MAEFileUtils.convertFileName(execArr_0[execArr_0.length - 1])); // write the text to cmdline
                            fw.close(); // close the file for writing

                            // The command text is run from a temp script through sh. That script
                            // is tracked in allTempFiles so cleanup removes it.
                            execArr_0[execArr_0.length - 1] = "sh \"" + inFile.getAbsolutePath() + "\"";

                        } else {
                            execArr_0[execArr_0.length - 1] = MAEFileUtils.convertFileName(execArr_0[execArr_0.length - 1]);

                            MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                            // The default Windows path converts the file names and runs the
                            // command through run.bat from DRARALIN_KNIME_SCRIPTS. run.bat is
                            // first copied there if it does not exist yet.
                            String exBat = "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArr_0[execArr_0.length - 1];
                            execArr_0 = new String[] {exBat};
                        }
                        logger.info("WINDOWS: '" + execArr_0[execArr_0.length - 1] + "'");
                    }

                    // start the process
                    if (execArr_0.length == 1) {
                        // The working directory is the temp directory, so the bare temp-file names
                        // on the command line, including the output name, resolve there; changing
                        // it breaks both the input lookup and the output check.
                        proc = MAEFileUtils.exec(execArr_0[0], null, tmpDirF);
                    } else {
                        proc = Runtime.getRuntime().exec(execArr_0, null, tmpDirF);
                    }
                    // The process is published before waitFor so the view thread and
                    // clearProc/reloadProc can reach its streams while it is still running.
                    procs[0] = proc;
                    proc.waitFor();

                    // On cancel, the thread skips the timing log and leaves m_procArr[0] unset.
                    if (model.m_isCanceled)
                        return;

                    logger.info("Completed time " + ((System.currentTimeMillis() - startTime) / 1000.0) + " seconds");
                    // m_procArr[0] becomes non-null only after the process has finished and was
                    // not canceled; on cancel the thread returns before this.
                    m_procArr[0] = proc;

                } catch (IOException ioe) {
                    // Launch or I/O failures are kept here; execute rethrows them after the
                    // cancel check.
                    ioe.printStackTrace();
                    execError[0] = ioe;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }

            }
        };

        // make all views be streams
        for (int viewNum = 0; viewNum < 1; viewNum++) {
            viewIsStream[viewNum] = true;
        }
        // The view reads from stream selector 2 of process 0.
        viewStream[0] = 2;

        viewStreamFromExec[0] = 0;

        for (int viewNum = 0; viewNum < 1; viewNum++) {
            viewText[viewNum] = "";
        }

        // clear the view input streams
        for (int viewNum = 0; viewNum < 1; viewNum++) {
            viewFilesIS[viewNum] = null;
            viewFilesIS2[viewNum] = null;
        }
        for (int viewNum = 0; viewNum < 0; viewNum++) {
            addToViewFilesIS[viewNum] = null;
            addToViewFilesIS2[viewNum] = null;
        }

        // reinit variables
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";

        // indicate that the dialog box needs to be updated
        notifyViews(this);

        execThread[0].start();

        // Lets the view thread loop until the exec thread finishes or the flag is set again.
        m_stopThread[0] = false;

        // thread that updates the views from the real-time output streams
        m_thread[0] = new Thread() {
            public void run() {
                MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread[0], viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2,
                        addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, model, m_stopThread, m_thread, tmpDirF);

            }
        };

        // spawn the thread to update the views of real-time output streams
        m_procArr[0] = null;
        m_thread[0].start();

        // Any exception while waiting for the exec thread is ignored; an I/O failure inside it,
        // and after that the output-file check, decide success.
        try {
            execThread[0].join();
        } catch (Throwable thr) {
        } // ignore

        // Waiting for the view thread ensures the view streams are drained before the final
        // update. Nulling it makes the later isAlive checks no-ops.
        if (m_thread[0] != null)
            m_thread[0].join(); // wait for the view update thread to finish

        m_thread[0] = null;
        m_procArr[0] = null;

        // A final view refresh after both threads end picks up output written after the view
        // thread's last update.
        MAEFileUtils.checkAndUpdateViews(model, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream,
                addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);

        // check and return for any cancelled exceptions
        if (m_isCanceled) {
            // close all the readers & input/output streams for all views
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "'");
                // Deleting by the prefix "GlideMerge_in_123" (the name before its last dot) also
                // removes "GlideMerge_in_123-out.mae" and any other file the run wrote with that
                // prefix.
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName1, "."), tmpDirF);
                logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName2, ".") + "'");
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName2, "."), tmpDirF);
                MAEFileUtils.clearFiles(allTempFiles);
            }
            // Subclass hook run before the cancel exception leaves execute.
            beforeCanceledException();
            throw new Exception("Canceled");
        }
        if (execError[0] != null) {
            releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
            setStatus(Status.ERROR);
            throw execError[0];
        }

        // 
        // Begin parsing results for DataRows
        // 
        boolean[] redoDataTableSpec = new boolean[1];

        final Vector[] dataColumnSpecCreators = new Vector[1];
        for (int tableIdx = 0; tableIdx < 1; tableIdx++) {
            dataColumnSpecCreators[tableIdx] = new Vector();
        }

        // initialize datacontainers and other relevant variables
        DataColumnSpecCreator dcsc = null;

        // position of the CT column
        int dcscPlace = -1;

        // all properties found over all CTs in the output file
        HashSet allProps = new HashSet();
        boolean finished = false;
        int tableIdx = 0;
        for (; tableIdx < 1; tableIdx++) {

            // check that the output file was produced
            try {
                // Any failure here ends with the error state set, the views logged and a "not
                // found" exception, whether the file is missing or the check itself throws.
                File f = new File("" + tmpDirF + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "-out.mae");
                if (!f.exists()) {
                    m_isComplete = false;
                    m_isCanceled = false;
                    m_isRunning = false;
                    m_isError = true;
                    m_status = "Error";

                    JobHostManager.checkScriptsVariable(logger);
                    if (m_thread[0] != null && m_thread[0].isAlive())
                        m_thread[0].join(); // wait for the view update thread to finish
                    notifyViews(this);
                    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                    throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "-out.mae" + "' not found");
                }
            } catch (Exception ex) {
                JobHostManager.checkScriptsVariable(logger);
                m_isComplete = false;
                m_isCanceled = false;
                m_isRunning = false;
                m_isError = true;
                m_status = "Error";
                if (m_thread[0] != null && m_thread[0].isAlive())
                    m_thread[0].join(); // wait for the view update thread to finish

                notifyViews(this);
                MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "-out.mae" + "' not found");
            }
            // The spec is rebuilt after parsing, so CT properties found in the output can be added
            // to the column.
            redoDataTableSpec[tableIdx] = true;

            // a single Maestro output column "CT"
            dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
            // dcscPlace records the CT column's position, 0 here, so later property merging
            // targets that column.
            dcscPlace = dataColumnSpecCreators[tableIdx].size();

            dataColumnSpecCreators[tableIdx].add(dcsc);
        } // for tableIdx

        // initialize data containers for each table
        final BufferedDataContainer[] bdc = new BufferedDataContainer[1];
        DataColumnSpec[] allColumnSpecs[] = new DataColumnSpec[1][];
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

        // counters
        int rowID = 0;
        int colID = 0;
        long prevTime_OUTPUT = System.currentTimeMillis();
        logger.info("Preparing output");

        // open the output file
        BufferedReader reader = null;
        File outFile = null;
        try {
            reader = new BufferedReader(new FileReader(outFile = new File("" + tmpDirF + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "-out.mae")));
            allTempReaders.add(reader);
        } catch (Exception ex) {
            if (m_thread[0] != null && m_thread[0].isAlive())
                m_thread[0].join(); // wait for the view update thread to finish

            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            exec.setProgress(1, "Error parsing input");

            throw ex;
        }
        Iterator allCts = MAEFileUtils.parseBufferReaderForCTsIterator(exec, reader, outFile, true, true, 1, 100000);

        boolean continueToNextRow = true;
        boolean anyOutput = false;

        rowID = 0;
        colID = 0;

        RowIterator rowIteratorForKey = null;
        HashSet allRowKeys = new HashSet();

        // get the row iterator if one exists
        if (inData.length > 0) {
            rowIteratorForKey = inData[0].iterator();
        }

        // infinite loop that will be broken by checking for user cancels exception or by hitting the end of the value file
        while (true) {

            if (continueToNextRow) {

                // reset this -- only report that has errors on an entire row
                hasErrorsForLine[0] = false;

                DataRow dataRowForKey = rowIteratorForKey == null || !rowIteratorForKey.hasNext() ? null : rowIteratorForKey.next();

                RowKey rk = null;
                rk = new RowKey("Row" + rowID);

                // Row keys are "Row0", "Row1", and so on, one per CT. The set ensures no key
                // repeats, advancing rowID past any key already used.
                while (allRowKeys.contains(rk.toString())) {
                    rowID++;
                    rk = new RowKey("Row" + rowID);
                }
                allRowKeys.add(rk.toString());

                Vector allDataCells = new Vector();
                DataCell cell = null; // cell for the current CT

                // add all the DataCells to the vector
                {

                    // Once the CTs run out, the collected property set is applied to the column
                    // spec exactly once (guarded by finished). That pass writes no row, and the
                    // next loop pass breaks.
                    if (!allCts.hasNext()) { // no more CTs in the output file
                        continueToNextRow = false;
                        if (!finished) {
                            MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps, redoDataTableSpec, 0, dataColumnSpecCreators, dcscPlace);
                            finished = true;
                        }
                    } else {

                        Object cellStr = allCts.next();

                        // collect all properties of this CT
                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps, m_exec, logger, tmpDirF, allTempFiles);

                        cell = MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger);
                        allDataCells.add(cell);

                    }

                }

                // check for a user cancel
                boolean isCan = false;
                // A cancel check runs once per CT, so a long output can be stopped between rows.
                try {
                    exec.checkCanceled();
                } catch (CanceledExecutionException cee) {
                    isCan = true;
                }

                if (isCan) {
                    releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
                    m_isRunning = false;
                    m_status = "Canceled";
                    m_isCanceled = true;
                    notifyViews(this);
                    beforeCanceledException();
                    throw new Exception("Canceled");
                }

                // populate the values into the row
                if (continueToNextRow) // actually write the data row
                {
                    anyOutput = true;
                    DataCell[] dc = new DataCell[allDataCells.size()];

                    int q = 0;
                    Enumeration en = allDataCells.elements();
                    while (en.hasMoreElements()) {
                        dc[q] = (DataCell) en.nextElement();
                        q++;
                    }
                    DataRow row = new DefaultRow(rk, dc);
                    bdc[0].addRowToTable(row);
                    rowID++;
                    if (hasErrorsForLine[0])
                        hasErrors[0] = true;
                    if (hasAllErrors[0] && !hasErrorsForLine[0])
                        hasAllErrors[0] = false;
                } // if !continue to next row
            }
            else {
                // we are done here
                break;
            }
        } // while <- major loop

        // An output file with zero CTs is treated as a failure, the same as a missing file.
        if (!anyOutput) {
            releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
            JobHostManager.checkScriptsVariable(logger);
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            if (m_thread[0] != null && m_thread[0].isAlive())
                m_thread[0].join(); // wait for the view update thread to finish

            notifyViews(this); // have to notify dialog box about the error
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            throw new Exception("Output files not found.");
        }

        logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTime_OUTPUT) / 1000.0) + " seconds");

        // fill output data tables with all of our populated strings
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

        // close all the readers & input/output streams for all views
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "'");
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName1, "."), tmpDirF);
            logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName2, ".") + "'");
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName2, "."), tmpDirF);
            MAEFileUtils.clearFiles(allTempFiles);
        }

        exec.setProgress(1, "Finished");
        m_isRunning = false;
        m_status = "Finished";
        m_isComplete = true;
        // update the view and dialog boxes
        notifyViews(this);

        // set exec version to null -- no longer in use
        m_exec = null;
        m_endOfExecutionTime = System.currentTimeMillis();

        return outputBT;
    }

    /**
     * Releases the temp readers and view streams and, if the preference asks for it, deletes the
     * files starting with either input's base name and the collected temp files.
     */
    private void releaseTempResources(Vector allTempReaders, Vector allTempFiles, File tmpDirF) {
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName1, "."), tmpDirF);
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName2, "."), tmpDirF);
            MAEFileUtils.clearFiles(allTempFiles);
        }
    }

    /**
     * Reset any internal data. There is nothing to reset for this node.
     */
    @Override
    protected void reset() {
        // nothing to reset
    }

    /**
     *{@inheritDoc}
     *
     * This method has all of the basic and required logic for configuring this
     * node. The table of input data is looked at to see if it is valid. If not,
     * then an error will be generated describing which columns are invalid. The
     * same is true if there are invalid settings.
     * @throws InvalidSettingsException
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

        Vector invalidSettingsStrings = new Vector();

        // check to see if the key column doesn't exist in this new table. If it
        // doesn't, reset to what the user has or should have selected
        if (inSpecs != null) {
            if (inSpecs[0] != null) {
                if (m_columnName1 != null) {
                    // A saved column that is absent from the new input spec is dropped so a
                    // compatible one can be chosen again.
                    if (inSpecs[0].getColumnSpec(m_columnName1) == null) {
                        m_columnName1 = null;
                    }
                }
            }
        }

        // try to find a Maestro column if none is set
        if (m_columnName1 == null || m_columnName1.trim().length() == 0) {
            // Picks the first column whose type is compatible with MaestroValue.
            for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
                DataType dt = inSpecs[0].getColumnSpec(i).getType();
                if (dt.isCompatible(MaestroValue.class)) {
                    m_columnName1 = inSpecs[0].getColumnSpec(i).getName();
                    break;
                }
            }
        }

        // fail if there is no valid Maestro column
        if (m_columnName1 == null || m_columnName1.trim().length() == 0 || inSpecs == null || inSpecs[0] == null || inSpecs[0].getColumnSpec(m_columnName1) == null
                || !inSpecs[0].getColumnSpec(m_columnName1).getType().isCompatible(MaestroValue.class)) {
            invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
        }

        // check to see if the key column doesn't exist in this new table. If it
        // doesn't, reset to what the user has or should have selected
        if (inSpecs != null) {
            if (inSpecs[1] != null) {
                if (m_columnName2 != null) {
                    if (inSpecs[1].getColumnSpec(m_columnName2) == null) {
                        m_columnName2 = null;
                    }
                }
            }
        }

        // try to find a Maestro column if none is set
        if (m_columnName2 == null || m_columnName2.trim().length() == 0) {
            for (int i = 0; i < inSpecs[1].getNumColumns(); i++) {
                DataType dt = inSpecs[1].getColumnSpec(i).getType();
                if (dt.isCompatible(MaestroValue.class)) {
                    m_columnName2 = inSpecs[1].getColumnSpec(i).getName();
                    break;
                }
            }
        }

        // fail if there is no valid Maestro column
        if (m_columnName2 == null || m_columnName2.trim().length() == 0 || inSpecs == null || inSpecs[1] == null || inSpecs[1].getColumnSpec(m_columnName2) == null
                || !inSpecs[1].getColumnSpec(m_columnName2).getType().isCompatible(MaestroValue.class)) {
            invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
        }

        // create the "Vector" array to store the output columns
        Vector[] dataColumnSpecCreators = new Vector[1];
        for (int i = 0; i < 1; i++) {
            dataColumnSpecCreators[i] = new Vector();
        }

        DataColumnSpecCreator dcsc = null;
        Enumeration en = null;
        String iS = null;

        if (inSpecs.length == 0) // only one Maestro CT data column
        {
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
        }

        else {

            // If the input has the column named by m_columnName1, its "ct_fields" property is
            // copied onto the output CT column; otherwise the property is left out.
            int oldColIdx = inSpecs[0].findColumnIndex(model.m_columnName1);
            dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
            dataColumnSpecCreators[0].add(dcsc); // this is the Maestro CT column
            // copy the CT properties from a previous column of the same name if it exists
            Hashtable props = new Hashtable();
            String oldProps = "";
            if (oldColIdx >= 0) {
                oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
            }
            if (oldProps != null)
                props.put("ct_fields", oldProps);
            DataColumnProperties dcp = new DataColumnProperties(props);
            dcsc.setProperties(dcp);

        }

        // invalid settings cause the exceptions
        if (!invalidSettingsStrings.isEmpty()) {
            String invString = "";

            // Messages are joined with " and ". With both inputs invalid, the message is the same
            // text twice, joined by " and ".
            en = invalidSettingsStrings.elements();
            while (en.hasMoreElements()) {
                iS = (String) en.nextElement();
                if (en.hasMoreElements()) {
                    invString += iS + " and ";
                } else
                    invString += iS;
            }
            throw new InvalidSettingsException(invString);

        }

        // create the output table specs (required by configure, there is only
        // one)
        DataTableSpec[] dts = new DataTableSpec[1];

        for (int i = 0; i < 1; i++) {
            // configure always reports a single "CT" column. The full property list is known only
            // after execution.
            if (dataColumnSpecCreators[i].size() > 0) {
                DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];

                // re-arm counter
                int j = 0;

                // loop through all of the entries in our column specs
                for (en = dataColumnSpecCreators[i].elements(); en.hasMoreElements();) {
                    dcsc = (DataColumnSpecCreator) en.nextElement();
                    allDataColumnSpecsForTable[j] = dcsc.createSpec();
                    j++;
                }
                dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
            }
        } // for i

        // return the output table specs
        return dts;
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addString(CFG_COLUMN_NAME_1, m_columnName1);
        settings.addString(CFG_COLUMN_NAME_2, m_columnName2);
        // add the Draralin plugin version to the saved settings for later checking while loading
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION));

    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        String loadedVersionString = "";
        // get the version if it exists
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
        } // ignore!
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION);
            // A missing or blank version only produces a log line. Settings still load.
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            } else if (!currentVersionString.equals(loadedVersionString)) {
                logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
            }
        } catch (Exception ex) {
        } // ignore!

        // A missing key leaves the current column name unchanged rather than failing the load.
        try {
            m_columnName1 = settings.getString(CFG_COLUMN_NAME_1);
        } catch (Exception ex) {
        } // ignore!

        try {
            m_columnName2 = settings.getString(CFG_COLUMN_NAME_2);
        } catch (Exception ex) {
        } // ignore!

        try {
            // The first missing key ends this block, so the remaining view and status fields keep
            // their current values.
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
        } catch (InvalidSettingsException isx) {

        }

    }

    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Validation only logs version differences. Missing keys are tolerated so settings from
        // older nodes still load.
        String loadedVersionString = "";
        // get the version if it exists
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
        } // ignore!
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION);
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            } else if (!currentVersionString.equals(loadedVersionString)) {
                logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
            }
        } catch (Exception ex) {
        } // ignore!

        try {
            String sMethod = settings.getString(CFG_COLUMN_NAME_1);
        } catch (Exception ex) {
        }

        try {
            String sMethod = settings.getString(CFG_COLUMN_NAME_2);
        } catch (Exception ex) {
        }

    }

    /**
     * If a status exists, then read it in here so that the dialog box can
     * still be opened.
     */
    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        try {
            File f = new File(nodeInternDir, "internalData.xml");
            // Without a saved internals file, the status and views stay as they are.
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);

                // read the status and the views
                NodeSettingsRO config = NodeSettings.loadFromXML(fis);
                fis.close();
                m_status = config.getString("status_setting");
                m_isRunning = config.getBoolean("isrunning_setting");
                m_isCanceled = config.getBoolean("iscanceled_setting");
                m_isComplete = config.getBoolean("iscomplete_setting");
                m_isError = config.getBoolean("iserror_setting");

                for (int viewNum = 0; viewNum < 1; viewNum++) {
                    // A missing or broken view entry is skipped without losing the status already
                    // read.
                    try {
                        Config subConfig = config.getConfig("view_" + viewNum);
                        viewText[viewNum] = subConfig.getString("view");
                        beforeViewText[viewNum] = subConfig.getString("bview");
                        afterViewText[viewNum] = subConfig.getString("aview");
                        viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
                    } catch (Exception exx) {
                    }
                }
            }
        } catch (InvalidSettingsException ise) {
            // A missing status key is reported as an IOException, with the settings error kept as
            // its cause.
            IOException ioe = new IOException(ise.getMessage());
            ioe.initCause(ise);
            throw ioe;
        }
    }

    /**
     * Metadata about the state of this model (finished execution), mainly used
     * for the dialog box later.
     */
    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        Config config = new NodeSettings("GlideMerge_internal");

        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);

        for (int viewNum = 0; viewNum < 1; viewNum++) {
            Config subConfig = config.addConfig("view_" + viewNum);
            if (viewText[viewNum] != null) {
                // Form-feed characters are removed before saving, because XML 1.0 does not allow
                // that control character. The cleaned text also replaces the in-memory view text.
                viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
                subConfig.addString("view", viewText[viewNum]);
            } else {
                // Null view texts are saved as empty strings, so loadInternals always finds all
                // the keys.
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
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
    }

}
