/*
 * Builds a one-column table of "CMS" cells, one row per configured file path, with no input port.
 * The settings hold the path list, a copy flag and a target directory; loading the settings also
 * turns stored file URLs into plain paths. execute checks the license, the temp directory and an
 * environment variable, and runs an execution thread and a view-updating thread before it makes
 * the rows, copying each file into the target directory first when asked. The status flags and
 * view text arrays are shared with the views through notifyViews and the MAEFileUtils helpers, and
 * saveInternals and loadInternals persist them.
 */
package com.draralin.knime.node.desmondcmsreader;

import com.draralin.knime.type.desmondcms.DesmondCMSCell;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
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
 * This is the model implementation of DesmondCMSReader.
 */
public class DesmondCMSReaderNodeModel extends SchroNodeModel {

    /**
     * The model keeps a reference to itself, set at the end of the constructor. The anonymous
     * threads in execute pass it to MAEFileUtils, because inside them `this` means the Thread.
     */
    DesmondCMSReaderNodeModel thisObj = null;
    static String nodeName = "DesmondCMSReader";

    /**
     * Formats the current time with the "HH:mm:ss MM.dd.yyyy" pattern. If building or using that
     * pattern throws, it falls back to the locale's format with a short date and a long time.
     */
    static String getDateString() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ex) {
            return DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.LONG).format(Calendar.getInstance().getTime());
        }
    }

    /**
     * These arrays are indexed by process number and are passed whole to the MAEFileUtils helpers.
     * They are created empty, so their lengths must stay equal to those of the view arrays they
     * are used with.
     */
    Process[] procs = new Process[0];
    boolean useWinRun[] = new boolean[0];
    boolean useWinSh[] = new boolean[0];
    boolean useWinNothing[] = new boolean[0];

    /**
     * These are the per-view and per-add-to-view bookkeeping arrays: stream numbers, stream flags
     * and backing files. They are indexed in parallel, so the same index means the same view in
     * each array.
     */
    boolean executableHasViewThatReadsFromStream[] = new boolean[0];
    int viewStreamFromExec[] = new int[0];
    int addToViewStreamFromExec[] = new int[0];
    int viewStream[] = new int[0];
    int addToViewStream[] = new int[0];
    int addToViewStreamViewNumber[] = new int[0];
    boolean viewIsStream[] = new boolean[0];
    boolean addToViewIsStream[] = new boolean[0];
    File viewFiles[] = new File[0];
    File addToViewFiles[] = new File[0];

    /**
     * Hands every view array and the process number to MAEFileUtils.clearProc. The views are
     * repainted only when the helper returns true.
     */
    public void clearProc(int procNum) {
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
        if (shouldNotify) {
            notifyViews(this);
        }
    }

    /**
     * Rebuilds the view state for one process through MAEFileUtils.reloadProc. Unlike clearProc it
     * does not call notifyViews, so the caller must refresh the views itself if needed.
     */
    public void reloadProc(int procNum) {
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
    }
    /** Settings */
    static String CFG_DESMOND_FILES = "desmond_files";
    /**
     * Holds the paths to read, in order. execute emits one row per entry, and configure rejects
     * the node when the array is empty or a listed file is gone.
     */
    String m_DesmondFiles[] = new String[0];

    static String CFG_MOVE_FILES = "move_files";
    /**
     * When true, execute copies each file into m_newDirectory and builds the cell from the copy.
     * The source file is left where it is.
     */
    boolean m_moveFiles = false;

    static String CFG_NEW_DIRECTORY = "new_directory";
    /**
     * This is the copy target. The constructor defaults it to a folder under the temp.dir
     * preference, and it stays empty when that directory does not exist.
     */
    String m_newDirectory = "";
    public static NodeLogger logger = NodeLogger.getLogger(DesmondCMSReaderNodeModel.class);

    /**
     * These are view text buffers and flags, indexed by view number. saveInternals persists them,
     * and logViewsOnError writes them to the log when execute produces no output.
     */
    public boolean viewShouldLogOnError[];
    public boolean viewTextIsHTML[];
    public String beforeViewText[];
    public String viewText[];
    public String afterViewText[];
    /**
     * Set to the wall-clock time in milliseconds, and only when execute finishes with output.
     */
    public long m_endOfExecutionTime;

    /**
     * These are the open streams behind the views and the process output. closeAllViewInputStreams
     * closes them after a run that finishes or is canceled.
     */
    public InputStream viewFilesIS[];
    public InputStream viewFilesIS2[];
    public InputStream addToViewFilesIS[];
    public InputStream addToViewFilesIS2[];
    public InputStream execISout[];
    public InputStream execISerr[];

    /**
     * These are one-slot arrays, so the anonymous threads in execute can publish or clear the
     * watcher thread and the process through a final reference.
     */
    Thread m_thread[];
    public Process m_procArr[];

    /**
     * Constructor for the node model.
     */
    protected DesmondCMSReaderNodeModel() {
        // Declares no input ports and one output port, so execute receives an empty inData array.
        super(0, 1);
        String temp = "";
        // The default copy target is "<temp.dir>/Desmond_Files", using the platform file
        // separator. For example, a temp.dir of /tmp/knime gives /tmp/knime/Desmond_Files.
        if (new File(temp = (DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir"))).exists()) {
            m_newDirectory = temp + System.getProperty("file.separator") + "Desmond_Files";
        }
        viewShouldLogOnError = new boolean[0];
        viewTextIsHTML = new boolean[0];

        beforeViewText = new String[0];
        viewText = new String[0];
        afterViewText = new String[0];

        m_endOfExecutionTime = 0;

        for (int i = 0; i < 0; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewShouldLogOnError[i] = false;
            viewTextIsHTML[i] = false;
        }

        viewFilesIS = new InputStream[0];
        viewFilesIS2 = new InputStream[0];
        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];
        execISout = new InputStream[0];
        execISerr = new InputStream[0];

        // The slots start as null, which the cleanup after a run relies on.
        m_thread = new Thread[1];
        m_thread[0] = null;
        m_procArr = new Process[1];
        m_procArr[0] = null;

        // Stored last, so thisObj always refers to a fully built model.
        thisObj = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
        HashMap smilesColToMolCol[] = new HashMap[0];
        for (int dataIndex = 0; dataIndex < 0; dataIndex++) {
            smilesColToMolCol[dataIndex] = new HashMap();
        }

        final String newline = MAEFileUtils.newline;
        // Clears the job id list inherited from SchroNodeModel, so ids from an earlier run are not
        // carried into this one.
        this.allJobIdsToWaitFor.removeAllElements();
        // Both lists are handed to clearReaders and clearFiles on cancel and on finish.
        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();

        // The license is checked before any directory, environment or file work.
        if (!DraralinUIPlugin.getHasLicense()) {
            throw new Exception("License is not correctly set");
        }

        String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");

        File tmpDirF = new File(tmpDirStrF);//The temp folder specified in KNIME Preferences
        if (!(tmpDirF.exists() && tmpDirF.isDirectory())) { //If it is not an existing directory, then throw an exception
            throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }

        for (int tmpIndex = 0; tmpIndex < 0; tmpIndex++) {
            beforeViewText[tmpIndex] = "";
            viewText[tmpIndex] = "";
            afterViewText[tmpIndex] = "";
            viewTextIsHTML[tmpIndex] = false;
        }

        // The DRARALIN environment variable is required. The model is put into the Error state
        // and views are notified before the exception, so the view shows the failure.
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
        String draralinDir = draralinVarTMP + MAEFileUtils.separator;

        final File tmpDir = tmpDirF;

        // Keeps the context in the shared field for the length of the run. It is reset to null
        // only on the finishing path.
        m_exec = exec;

        String[] cmdlines = new String[0];
        // These hold one error flag per output table. hasAllErrors starts true and is cleared by
        // the first row written without an error for its line, while hasErrors is set by any row
        // that has one.
        boolean[] hasErrors = new boolean[1];
        boolean[] hasAllErrors = new boolean[1];
        boolean[] hasErrorsForLine = new boolean[1];
        for (int execIndex = 0; execIndex < 1; execIndex++) {
            hasErrors[execIndex] = false;
            hasAllErrors[execIndex] = true;
            hasErrorsForLine[execIndex] = false;
        }
        for (int procIndex = 0; procIndex < 0; procIndex++) {
            procs[procIndex] = null;
        }

        for (int viewIndex = 0; viewIndex < 0; viewIndex++) {
            viewStreamFromExec[viewIndex] = 0;
            viewStream[viewIndex] = 0;
            viewIsStream[viewIndex] = false;
            viewFiles[viewIndex] = null;
        }

        for (int addViewIndex = 0; addViewIndex < 0; addViewIndex++) {
            addToViewStreamFromExec[addViewIndex] = 0;
            addToViewStream[addViewIndex] = 0;
            addToViewStreamViewNumber[addViewIndex] = 0;
            addToViewFiles[addViewIndex] = null;
            addToViewIsStream[addViewIndex] = false;
        }

        final BufferedDataTable[] finData = inData;

        // Its run stores its local Process, which is null, into m_procArr[0]. execute joins this
        // thread before it builds any rows.
        final Thread execThread = new Thread() {

            public void run() {
                Process proc = null;
                int m_rowNumber = 1;

                m_procArr[0] = proc;
            }
        };

        for (int index = 0; index < 0; index++) {
            viewText[index] = "";
        }

        for (int index = 0; index < 0; index++) {
            viewFilesIS[index] = null;
            viewFilesIS2[index] = null;
        }
        for (int index = 0; index < 0; index++) {
            addToViewFilesIS[index] = null;
            addToViewFilesIS2[index] = null;
        }

        // The status is set to running and the views are notified before any thread starts, so a
        // view never shows a stale finished or error state during the run.
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        notifyViews(this);

        // m_stopThread is inherited. Its first slot is cleared so the watcher thread, which
        // receives the array, does not stop at once.
        execThread.start();
        this.m_stopThread[0] = false;

        // The watcher waits on execThread through MAEFileUtils.waitForExecThreadAndUpdateViews and
        // refreshes the views from the shared arrays. It also receives m_thread and tmpDir.
        m_thread[0] = new Thread() {

            public void run() {

                MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);

            }
        };
        m_procArr[0] = null;

        m_thread[0].start();

        try {
            execThread.join();//Wait for the execution thread to finish
        } catch (Throwable e) {//ignore interrupts
        }

        // Once execThread has ended, the slots are cleared. As a result, the no-output branch
        // below finds m_thread[0] null and does not join the watcher.
        m_thread[0] = null;
        m_procArr[0] = null;

        // A final refresh of every view from the shared arrays, made before the cancel check and
        // before building the rows.
        MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);

        // This branch handles a cancel flagged while the execution thread ran. Readers and streams
        // are closed, and temp files are deleted only when the delete.temp preference is on,
        // before the exception ends execute.
        if (m_isCanceled) {
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                MAEFileUtils.clearFiles(allTempFiles);
            }
            beforeCanceledException();
            throw new Exception("Canceled");
        }

        // The flags and tables are sized for exactly one output table, matching the single output
        // port.
        boolean redoDataTableSpec[] = new boolean[1];
        BufferedDataTable outputBT[] = new BufferedDataTable[1];

        Vector<DataColumnSpecCreator> dataColumnSpecCreators[] = new Vector[1];
        for (int index = 0; index < 1; index++) {
            dataColumnSpecCreators[index] = new Vector<DataColumnSpecCreator>();
        }
        DataColumnSpecCreator dcsc = null;

        //Populate data table specs

        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CMS", DesmondCMSCell.TYPE));
        // This index into m_DesmondFiles is advanced once per written row. Reaching the array
        // length ends the loop.
        int desmond_place = 0;

        BufferedDataContainer[] bdc = new BufferedDataContainer[1];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

        // Creates bdc[0] and its column specs from the creators. The single "CMS" column must
        // match the spec that configure returns.
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

        int rowID = 0;
        int colID = 0;
        long prevTime = System.currentTimeMillis();
        logger.info("Preparing output");

        boolean continueToNextRow = true;
        boolean anyOutput = false;
        rowID = 0;
        colID = 0;


        RowIterator rowIterator = null;
        // This set collects the row keys already used, so the key loop below can skip any taken
        // name.
        HashSet<String> allRowKeys = new HashSet<String>();
        if (inData.length > 0) {
            rowIterator = inData[0].iterator();
        }
        // Each pass consumes one path and writes one row, and the pass after the last path writes
        // nothing and stops. With two paths, passes 1 and 2 write Row0 and Row1, and pass 3 ends
        // the loop.
        while (continueToNextRow) {

            {
                hasErrorsForLine[0] = false;

                DataRow keyRow = null;
                if (rowIterator != null && rowIterator.hasNext()) {
                    keyRow = rowIterator.next();
                }

                RowKey rk = null;
                // Starts at "Row"+rowID and advances rowID while that key is taken. Because rowID
                // is also incremented after each written row, keys normally run Row0, Row1 and so
                // on with no gaps.
                for (rk = new RowKey("Row" + rowID); allRowKeys.contains(rk.toString()); rk = new RowKey("Row" + rowID)) {
                    rowID += 1;
                }

                allRowKeys.add(rk.toString());
                Vector allDataCells = new Vector();

                if (desmond_place < m_DesmondFiles.length) {
                    // A path is checked again here, because the file may have gone after configure
                    // accepted it.
                    File desmondFile = new File(m_DesmondFiles[desmond_place]);

                    // A missing input file at execute time stops the whole node with status Error.
                    if (!desmondFile.exists()) {
                        // A missing file stops the whole node, not just that row, and no partial
                        // table is returned.
                        setStatus(Status.ERROR);
                        beforeCanceledException();
                        throw new Exception("File '" + desmondFile.toString() + "' not found");
                    }
                    if (m_moveFiles) {
                        boolean exists = true;
                        // mkdir creates only the last directory level, so the parent of
                        // m_newDirectory must already exist. On failure the original file is used.
                        if (!new File(m_newDirectory).exists()) {
                            exists = false;
                            logger.info("Creating new directory '" + m_newDirectory + "'");
                            boolean success = (new File(m_newDirectory)).mkdir();
                            if (!success) {
                                logger.warn("Could not create new directory '" + m_newDirectory + "', the files will be kept in the current location");
                            } else {
                                exists = true;
                            }
                        }
                        if (exists) {
                            // The target is the directory plus the file name alone. For example,
                            // /a/run1.cms with target /t becomes /t/run1.cms.
                            String new_file = m_newDirectory + System.getProperty("file.separator") + desmondFile.getName();
                            // Canonical paths are compared so that a file already inside the
                            // target is not copied onto itself. Opening the output stream would
                            // otherwise truncate the source before it is read.
                            if (!new File(new_file).getCanonicalFile().equals(desmondFile.getCanonicalFile())) {
                                FileChannel srcChannel = null;
                                FileChannel dstChannel = null;
                                try {
                                    srcChannel = new FileInputStream(desmondFile.toString()).getChannel();

                                    dstChannel = new FileOutputStream(new_file).getChannel();

                                    // Copies srcChannel.size() bytes, starting at position 0 of
                                    // the new file. An IOException here is not caught, so it ends
                                    // execute.
                                    dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
                                } finally {
                                    // The finally blocks are nested so dstChannel is still closed
                                    // when closing srcChannel throws.
                                    try {
                                        if (srcChannel != null) {
                                            srcChannel.close();
                                        }
                                    } finally {
                                        if (dstChannel != null) {
                                            dstChannel.close();
                                        }
                                    }
                                }
                            }
                            // The copy replaces the original only if the target file now exists.
                            // Otherwise the original path is kept and a warning is logged.
                            if (new File(new_file).exists()) {
                                desmondFile = new File(new_file);
                            } else {
                                logger.warn("Could not copy files to directory '" + m_newDirectory + "', the files will be kept in the current location");
                            }
                        }
                    }
                    // Each row gets exactly one cell, built from the file in use, whether that is
                    // the original or the copy.
                    allDataCells.add(MAEFileUtils.createDesmondCMSInstance(desmondFile));
                    desmond_place++;
                } else {
                    continueToNextRow = false;
                }

                // Cancellation is checked once per pass, after that pass's file has been copied
                // and its cell built. A cancel sets the Canceled status, notifies the views and
                // throws before the row is added.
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
                    beforeCanceledException();
                    throw new Exception("Canceled");
                }

                // A row is written only on passes that consumed a path. The stopping pass only
                // ends the loop.
                if (continueToNextRow) {
                    anyOutput = true;
                    // Moves the cells from the untyped Vector into the array that DefaultRow
                    // needs, keeping the order in which they were added.
                    DataCell[] dc = new DataCell[allDataCells.size()];
                    int cellIndex = 0;
                    Enumeration en = allDataCells.elements();
                    while (en.hasMoreElements()) {
                        dc[cellIndex] = (DataCell) en.nextElement();
                        cellIndex++;
                    }
                    DataRow row = new DefaultRow(rk, dc);
                    bdc[0].addRowToTable(row);
                    rowID++;

                    // hasErrorsForLine is reset at the top of each pass, so these updates reflect
                    // only the current row.
                    if (hasErrorsForLine[0]) {
                        hasErrors[0] = true;
                    }
                    if (hasAllErrors[0] && (!hasErrorsForLine[0])) {
                        hasAllErrors[0] = false;
                    }
                }
            }

        }

        // This branch is reached when no row was written, for example with an empty path list. It
        // sets the Error status, waits for a live watcher thread, logs the view text and throws.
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
            throw new Exception("Output files not found.");
        }

        // The elapsed milliseconds are divided by 1000 as a double. For example, 2500 ms is logged
        // as 2.5 seconds.
        logger.info("Finished preparing output: time " + ((double) (System.currentTimeMillis() - prevTime) / 1000) + " seconds");
        // Closes the container and fills outputBT[0]. This is the only place the returned array is
        // filled.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        // Temp files are deleted only when the delete.temp preference is on. The same rule applies
        // on the cancel path.
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            MAEFileUtils.clearFiles(allTempFiles);
        }
        // Final status for a successful run. m_exec is released and the finish time is recorded
        // before the table is returned.
        exec.setProgress(1.0, "Finished");
        m_isRunning = false;
        m_status = "Finished";
        m_isComplete = true;
        notifyViews(this);
        m_exec = null;
        m_endOfExecutionTime = System.currentTimeMillis();
        return outputBT;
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
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // Collects every problem first, so one InvalidSettingsException can report all of them
        // together.
        Vector invalidSettingsStrings = new Vector();
        if (m_DesmondFiles == null || m_DesmondFiles.length <= 0) {
            invalidSettingsStrings.add("No cms files selected");

        }
        for (int fileIndex = 0; fileIndex < m_DesmondFiles.length; fileIndex++) {
            // Blank entries are left out of the existence check. Every other entry must exist on
            // disk when the node is configured.
            if ((m_DesmondFiles[fileIndex].trim()).length() != 0) {
                File f = new File(m_DesmondFiles[fileIndex]);
                if (!f.exists()) {
                    invalidSettingsStrings.add("File '" + f.toString() + "' no longer exists");
                }
            }
        }
        Vector<DataColumnSpecCreator> dataColumnSpecCreators[] = new Vector[1];
        for (int i = 0; i < 1; i++) {
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }
        DataColumnSpecCreator dcsc = null;
        //Populate data table specs
        if (inSpecs.length == 0) {
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CMS", DesmondCMSCell.TYPE));
        } else {
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CMS", DesmondCMSCell.TYPE));
        }

        // Joins the messages with " and ". For example, two gone files give "File 'a.cms' no
        // longer exists and File 'b.cms' no longer exists".
        if (!(invalidSettingsStrings.isEmpty())) {
            String invString = "";
            String invalidSetting;
            for (Enumeration en = invalidSettingsStrings.elements(); en.hasMoreElements();) {
                invalidSetting = ((String) en.nextElement());
                if (en.hasMoreElements()) {
                    invString = invString + invalidSetting + " and ";
                } else {
                    invString = invString + invalidSetting;
                }
            }
            throw new InvalidSettingsException(invString);
        }

        // One spec is built per output table, in creator order. It must match the columns that
        // execute writes.
        DataTableSpec[] dts = new DataTableSpec[1];
        for (int i = 0; i < 1; i++) {
            if (dataColumnSpecCreators[i].size() > 0) {
                DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
                int j = 0;
                for (Enumeration en = dataColumnSpecCreators[i].elements(); en.hasMoreElements(); j++) {
                    dcsc = (DataColumnSpecCreator) en.nextElement();
                    allDataColumnSpecsForTable[j] = dcsc.createSpec();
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

        // The three keys here are the ones the load and validate methods read. The bundle version
        // is also stored so a later load can log whether the node came from another version.
        settings.addStringArray(CFG_DESMOND_FILES, m_DesmondFiles);
        settings.addBoolean(CFG_MOVE_FILES, m_moveFiles);
        settings.addString(CFG_NEW_DIRECTORY, m_newDirectory);
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        // The version is read only for the log message. A missing key or any failure while
        // comparing versions is swallowed, so it never blocks loading.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception e) {
        }
        try {
            {
                String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
                if (loadedVersionString == null
                        || loadedVersionString.toString().trim().length() == 0) {
                    logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
                } else if (!currentVersionString.equals(loadedVersionString)) {
                    logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
                }
            }

        } catch (Exception e) {
        }


        // The path list is the only required key. A missing key throws InvalidSettingsException to
        // the caller.
        m_DesmondFiles = settings.getStringArray(CFG_DESMOND_FILES);

        // Convert file URLs stored in older settings to plain paths
        for (int i = 0; i < m_DesmondFiles.length; i++) {
            // Only entries that are not existing files are tried as URLs. A "file" URL is first
            // reduced with getFile and then decoded with URI.getPath; for example,
            // "file:/d/my%20run.cms" becomes "/d/my run.cms". Strings that are not URLs stay
            // unchanged.
            if (!(new File(m_DesmondFiles[i])).exists()) {
                try {
                    if ((new URL(m_DesmondFiles[i])).getProtocol().equals("file")) {

                        String prevVal = m_DesmondFiles[i];
                        m_DesmondFiles[i] = (new URL(prevVal)).getFile().toString();
                        try {
                            String decodedPath = new URI(prevVal).getPath();
                            if (decodedPath != null) {
                                m_DesmondFiles[i] = decodedPath;
                            }
                        } catch (URISyntaxException use) {
                        }
                        logger.info("converting '" + prevVal + " to " + m_DesmondFiles[i]);
                    }
                } catch (MalformedURLException m) {
                }
            }
        }
        // The copy flag and directory are optional. When a key is missing, the current value is
        // kept.
        try {
            m_moveFiles = settings.getBoolean(CFG_MOVE_FILES);
        } catch (InvalidSettingsException s) {
        }
        try {
            m_newDirectory = settings.getString(CFG_NEW_DIRECTORY);
        } catch (InvalidSettingsException i) {
        }

        // The status keys are read in order. The first missing key skips the rest, and any values
        // already read stay in place.
        try {
            for (int viewNum = 0; viewNum < 0; viewNum++) {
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
        } catch (InvalidSettingsException i) {
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Like loadValidatedSettingsFrom, the version is read only for the log message, and any
        // failure there is ignored.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception e) {
        }
        try {
            {
                String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
                if (loadedVersionString == null
                        || loadedVersionString.toString().trim().length() == 0) {
                    logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
                } else if (!currentVersionString.equals(loadedVersionString)) {
                    logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
                }
            }

        } catch (Exception e) {
        }


        // Validation fails only when the path list key is absent. The other two keys are optional.
        settings.getStringArray(CFG_DESMOND_FILES);

        try {
            settings.getBoolean(CFG_MOVE_FILES);
        } catch (InvalidSettingsException s) {
        }
        try {
            settings.getString(CFG_NEW_DIRECTORY);
        } catch (InvalidSettingsException i) {
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {

        // Reads the file that saveInternals writes. When the file is absent the in-memory status
        // is left as it is, and a missing key is rethrown as an IOException that keeps the cause.
        try {
            File f = new File(internDir, "internalData.xml");
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                NodeSettingsRO config = NodeSettings.loadFromXML(fis);
                // The stream is closed before the values are read, since the whole config is
                // already loaded into memory.
                fis.close();

                m_status = config.getString("status_setting");
                m_isRunning = config.getBoolean("isrunning_setting");
                m_isCanceled = config.getBoolean("iscanceled_setting");
                m_isComplete = config.getBoolean("iscomplete_setting");
                m_isError = config.getBoolean("iserror_setting");
                for (int viewNum = 0; viewNum < 0; viewNum++) {
                    Config subConfig = config.getConfig("view_" + viewNum);
                    viewText[viewNum] = subConfig.getString("view");
                    beforeViewText[viewNum] = subConfig.getString("bview");
                    afterViewText[viewNum] = subConfig.getString("aview");
                    viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
                }

            }
        } catch (InvalidSettingsException e) {
            final IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        Config settings;
        // The status keys written here are the same names that loadInternals reads back.
        Config config = new NodeSettings("DesmondCMSReader_internal");
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);
        for (int viewNum = 0; viewNum < 0; viewNum++) {
            Config subConfig = config.addConfig("view_" + viewNum);
            if (viewText[viewNum] != null) {
                // Form-feed characters are removed from the view text, and the field itself is
                // updated, not just the stored copy.
                viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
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

        settings = config;

        {
            // Writes to internalData.xml, the file name that loadInternals looks for.
            File f = new File(internDir, "internalData.xml");
            final FileOutputStream fos = new FileOutputStream(f);
            config.saveToXML(fos);
        }

    }
}
