/*
 * Converts the structures in one column of the input table to SMILES by running an external
 * conversion process, then merges its output back into the input rows. execute writes the chosen
 * column to a temporary .mae file, starts one thread that runs the StructureConverter process and
 * waits for it, and a second thread that keeps the view arrays updated from it. It then reads the
 * "-out.smi" file line by line and pairs each line with an input row by comparing the line's title
 * with the row key. The output layout comes from one of three modes (update, include, just
 * output); configure builds the same column layout from the specs alone. The status flags and view
 * arrays are shared with the MAEFileUtils helpers and the views through notifyViews, and
 * saveInternals/loadInternals keep the status flags in internalData.xml.
 */
package com.draralin.knime.node.maetosmiles;

import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.StructureConverter;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.chem.types.SmilesCell;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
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
 * This is the model implementation of MAEtoSmiles.
 */
public class MAEtoSmilesNodeModel extends SchroNodeModel {

    // a reference to ourself (so we can pass it to the helper threads)
    MAEtoSmilesNodeModel thisObj = null;
    static String nodeName = "MAEtoSmiles";

    /**
     * Formats the current time with the pattern "HH:mm:ss MM.dd.yyyy"; if building or applying
     * that formatter throws, the exception is swallowed and the locale's short-date, long-time
     * format is used instead.
     */
    static String getDateString() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ex) {
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG)
                .format(Calendar.getInstance().getTime());
    }

    // executables, process, buffer, etc.
    Process procs[] = new Process[1];

    /**
     * One-element arrays, one slot per entry of procs, handed to the MAEFileUtils calls in
     * clearProc, reloadProc and execute. useWinRun is the only one the constructor does not set,
     * so it keeps Java's default of false.
     */
    boolean[] useWinRun = new boolean[1];
    boolean[] useWinSh = new boolean[1];
    boolean[] useWinNothing = new boolean[1];
    boolean[] executableHasViewThatReadsFromStream = new boolean[1];

    /**
     * Per-view stream indices. The constructor creates these with length zero, so the per-view
     * loops in this class have no slots to visit.
     */
    int[] viewStreamFromExec;
    int[] addToViewStreamFromExec;
    int[] viewStream;
    int[] addToViewStream;
    // index of the view that this addToViewStream should go to
    int[] addToViewStreamViewNumber;

    // is true if viewFilesIS[i] is a stream; false if it is a file
    boolean[] viewIsStream;
    // is true if addToViewFilesIS[i] is a stream; false if it is a file
    boolean[] addToViewIsStream;

    /**
     * Streams feeding the views. Every exit path of execute (cancel, process I/O error, success)
     * passes all of them to closeAllViewInputStreams.
     */
    public InputStream[] viewFilesIS;
    public InputStream[] viewFilesIS2;
    public InputStream[] addToViewFilesIS;
    public InputStream[] addToViewFilesIS2;
    /**
     * Created with one slot each in the constructor, matching the single process slot in procs.
     */
    public InputStream[] execISout;
    public InputStream[] execISerr;

    /**
     * Files backing the views; execute's reset loops clear these before a run.
     */
    File[] viewFiles;
    File[] addToViewFiles;

    /**
     * clear the process for the given viewtab number
     */
    public void clearProc(int procNum) {
        // The helper does the clearing and reports whether anything changed, and the views are
        // only notified when it returns true.
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
                viewStreamFromExec, addToViewStreamFromExec, viewStream,
                viewText, addToViewStream, addToViewStreamViewNumber,
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
                execISout, execISerr, logger, procNum);
        if (shouldNotify) {
            notifyViews(this);
        }
    }

    /**
     * reload the process for the given viewtab number
     */
    public void reloadProc(int procNum) {
        // Delegates to the helper with every view array plus procs, so the given view can be
        // rebuilt from its stream or file.
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
                addToViewStreamFromExec, viewStream, addToViewStream,
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
                viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
                viewFiles, addToViewFiles,
                executableHasViewThatReadsFromStream, execISout, execISerr,
                procs, procNum);
    }

    // allowed types for input ports
    public static final String[] m_allowedInputTypes = new String[] {
            "Maestro"
    };

    // our inputs.
    String m_columnName;
    /**
     * Holds the name of the temporary input file that execute creates, not a column name. Its part
     * before the last "." is the stem of the output file name and the prefix used when deleting
     * temp files.
     */
    String m_fn_columnName;

    // settings to allow to control what we output
    static String CFG_OUTPUT_INCLUDE = "output_include";
    /**
     * The three output modes. configure turns on m_outputUpdate when none is set, and execute
     * checks them in the order update, include, just output.
     */
    boolean m_outputInclude;
    static String CFG_OUTPUT_UPDATE = "output_update";
    boolean m_outputUpdate;
    static String CFG_OUTPUT_NOTHING = "output_nothing";
    boolean m_outputJustOutput;
    static String CFG_INCLUDE_INPUT = "include_input";
    boolean m_includeInput;// true if include entire input table in
                           // the output
    static String CFG_REPLACE_COLUMN = "replace_column";
    boolean m_replaceColumn;// true if replace input column from which the
                            // structures came
    static String CFG_OMIT_TITLE = "omit_title";
    boolean m_omitTitle;// true if a title should not be created and outputted
    static String CFG_NOT_REPLACE_COLUMN = "not_replace_column";
    /**
     * Kept equal to !m_replaceColumn; execute and configure both recompute it from the stored
     * field.
     */
    boolean m_notReplaceColumn;// ==!m_replaceColumn
    static String CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN = "include_input_not_replace_column";
    boolean m_includeInputNotReplaceColumn;// ==m_includeInput&&m_notReplaceColumn;
    static String CFG_PRODUCE_UNIQUE = "produce_unique";
    boolean m_produceUnique;// true if produce Unique Smiles
    static String CFG_PRODUCE_KEKULIZED = "produce_kekulized";
    boolean m_produceKekulized;// true if produce Kekulized Smiles

    // the logger instance
    public static NodeLogger logger = NodeLogger
            .getLogger(MAEtoSmilesNodeModel.class);
    /**
     * Consulted by logViewsOnError on the two error paths of execute that find no output.
     */
    public boolean[] viewShouldLogOnError;

    public boolean[] viewTextIsHTML; // view can be plain text or HTML
    public String[] beforeViewText; // string to be put before the text or HTML
    public String[] viewText;
    public String[] afterViewText; // string to be put after the text or HTML

    /**
     * Stays 0 until a run reaches the end of execute successfully.
     */
    public long m_endOfExecutionTime = 0;

    /**
     * m_thread[0] holds the view-update thread while execute runs and is cleared once the
     * conversion thread has been joined. m_procArr[0] holds the running process, which the
     * conversion thread stores and the view thread reads.
     */
    Thread[] m_thread;
    public Process[] m_procArr;

    /**
     * Starts with no output mode selected (configure then picks update), m_includeInput and
     * m_replaceColumn true, and every per-view array of length zero.
     */
    protected MAEtoSmilesNodeModel() {
        super(1, 1);

        useWinSh[0] = false;
        useWinNothing[0] = false;
        executableHasViewThatReadsFromStream[0] = false;

        viewStreamFromExec = new int[0];
        addToViewStreamFromExec = new int[0];
        viewStream = new int[0];
        addToViewStream = new int[0];
        addToViewStreamViewNumber = new int[0];
        viewIsStream = new boolean[0];
        addToViewIsStream = new boolean[0];

        viewFiles = new File[0];
        addToViewFiles = new File[0];

        m_columnName = "";
        m_fn_columnName = "";
        m_outputInclude = false;
        m_outputUpdate = false;
        m_outputJustOutput = false;
        m_includeInput = true;
        m_replaceColumn = true;
        m_omitTitle = false;
        m_notReplaceColumn = false;
        m_includeInputNotReplaceColumn = false;
        m_produceUnique = false;
        m_produceKekulized = false;

        viewShouldLogOnError = new boolean[0];

        viewTextIsHTML = new boolean[0];
        beforeViewText = new String[0];
        viewText = new String[0];
        afterViewText = new String[0];

        m_endOfExecutionTime = 0;
        for (int i = 0; i < 0; ++i) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = viewShouldLogOnError[i] = false;
        }

        viewFilesIS = new InputStream[0];
        viewFilesIS2 = new InputStream[0];
        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];
        execISout = new InputStream[1];
        execISerr = new InputStream[1];

        m_thread = new Thread[1];
        m_thread[0] = null;

        m_procArr = new Process[1];
        m_procArr[0] = null;

        // Kept so the anonymous thread in execute can hand this model to
        // waitForExecThreadAndUpdateViews.
        thisObj = this;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        // Publishes a flow variable built from the utility prefix for "structconvert" before any
        // work starts.
        pushBackendFlowVariable(BackendConstants
                .prefixDollarDraralinUtilities("structconvert"));

        // One map per input table, passed to writeTypeToFileFromColumn; execute does not read it
        // again.
        HashMap<String, Integer>[] smilesColToMolCol = new HashMap[1];
        for (int dtNum = 0; dtNum < 1; ++dtNum) {
            smilesColToMolCol[dtNum] = new HashMap<String, Integer>();
        }

        String newline = MAEFileUtils.newline;

        // Clears job ids inherited from an earlier run so they are not waited on again.
        allJobIdsToWaitFor.removeAllElements();// clear out any previous job ids

        // Every temp file and reader is recorded here, so each exit path (cancel, process error,
        // success) can close and delete them as a group.
        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();

        // check what the temp dir the user wants us to write to
        // if it is not a valid directory, then alert them
        String tmpDirStrF = DraralinUIPlugin.getDefault()
                .getPreferenceStore().getString("temp.dir");
        // The preference is checked before anything is written, so a bad setting stops the run
        // with a message that points at the preference dialog.
        final File tmpDirF = new File(tmpDirStrF);
        if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
            throw new Exception("Temporary Directory '" + tmpDirStrF
                    + "' does not exist, please double check"
                    + " this setting in the Properties dialog box under"
                    + " KNIME->Draralin");
        }

        for (int i = 0; i < 0; ++i) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = false;
        }

        // check for the "DRARALIN" environment variable
        String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
        // An unset environment variable stops the run before any file is written. The status flags
        // are set to the error state and the views are notified before the throw, so the graph
        // shows Error.
        if (draralinVarTMP == null) {
            // this is really a fatal error; extension won't work!
            FileNotFoundException err = new FileNotFoundException(
                    "DRARALIN variable not set");
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            // update the graph
            notifyViews(this);
            throw err;
        }
        // An empty input table still runs the process, but later a missing output file is not
        // treated as an error, and anyOutput starts true, so the run ends with an empty table and
        // a warning.
        boolean m_emptyTable = (inData[0].size() == 0);

        boolean includeInput = false;
        boolean replaceColumn = false;

        if (m_outputUpdate) {
            includeInput = true; // keep output
            replaceColumn = true; // update the output column
        } else if (m_outputInclude) {
            replaceColumn = false; // don't update the output column
            includeInput = true; // keep input
        } else if (m_outputJustOutput) {
            includeInput = false; // don't keep input
            replaceColumn = false; // don't update the columns
        }

        // Derived from the stored fields, so they match what saveSettingsTo writes.
        m_notReplaceColumn = !m_replaceColumn;
        m_includeInputNotReplaceColumn = (m_includeInput && m_notReplaceColumn);

        File inputFile = null;

        File tmpDir = tmpDirF;
        m_exec = exec;
        // One slot per output table. hasAllErrors starts true and is cleared by the first row
        // added without an error, and hasErrors is set by any row that has one.
        boolean[] hasErrors = new boolean[1];
        boolean[] hasAllErrors = new boolean[1];
        boolean[] hasErrorsForLine = new boolean[1];
        for (int dtNum = 0; dtNum < 1; ++dtNum) {
            hasErrors[dtNum] = false;
            hasAllErrors[dtNum] = true;
            hasErrorsForLine[dtNum] = false;
        }
        // reset all the processes and all view streams (so
        // they won't overlap with the new ones)
        for (int i = 0; i < 1; ++i) {
            procs[i] = null;
        }
        for (int i = 0; i < 0; ++i) {
            viewStreamFromExec[i] = 0;
            viewStream[i] = 0;
            viewIsStream[i] = false;
            viewFiles[i] = null;
        }
        for (int i = 0; i < 0; ++i) {
            // get rid of the addToViews
            addToViewStreamFromExec[i] = 0;
            addToViewStream[i] = 0;
            addToViewStreamViewNumber[i] = 0;
            addToViewFiles[i] = null;
            addToViewIsStream[i] = false;
        }

        // Falls back to the first column when the configured name is not in the table, for example
        // while m_columnName is still the empty default.
        int columnIndex = inData[0].getDataTableSpec().findColumnIndex(
                (thisObj).m_columnName);
        if (columnIndex < 0) { // find a column to use for the run
            columnIndex = 0;
        }

        long prevTimeColumn;

        // write m_columnName to tmp file
        inputFile = null;
        // createTempFile inserts a unique part between prefix and suffix, e.g.
        // "MAEtoSmiles_in_123.mae". That name gives the stem "MAEtoSmiles_in_123" used for the
        // output file and for prefix-based cleanup.
        inputFile = File.createTempFile("MAEtoSmiles_in_", ".mae",
                tmpDir);

        // always just delete tempfile at exit
        inputFile.deleteOnExit();

        allTempFiles.add(inputFile);
        // createTempFile returns a file or throws, so the name is set here in every case that
        // reaches this line.
        m_fn_columnName = inputFile == null ? "" : inputFile.getName();

        prevTimeColumn = System.currentTimeMillis();
        HashMap<String, String> keyToTitle = null;
        logger.info("Preparing input file '"
                + inputFile.getAbsolutePath() + "'");

        // Filled while writing the input file; the output loop uses it to swap a title read back
        // from the converter for the stored one.
        keyToTitle = new HashMap<String, String>();

        MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0],
                columnIndex, keyToTitle, true, m_exec,
                smilesColToMolCol[0], m_columnName);
        logger.info("Finished preparing file time "
                + ((System.currentTimeMillis() - prevTimeColumn) / 1000.0)
                + " seconds");

        // With the example above this gives "MAEtoSmiles_in_123-out.smi". It is a bare name and is
        // resolved against tmpDir when the result is read.
        String outputFile = MAEFileUtils
                .substringUntilLast(m_fn_columnName, ".") + "-out.smi";

        // The converter gets only file names; the directory is supplied later through
        // convert(tmpDir).
        final StructureConverter stConvert = new StructureConverter(
                m_fn_columnName, outputFile);

        // Runs the conversion and blocks until the process exits, storing the process in
        // m_procArr[0] for the view thread. An I/O error is kept and rethrown after the run;
        // an interrupt is only printed, and a failed run shows up later as a missing output file
        // or as no output rows.
        final IOException[] execError = new IOException[1];
        final Thread execThread = new Thread() {
            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    logger.infoWithFormat("Running command '%s'",
                            stConvert.command());
                    // Records the exact command as a flow variable before the process is started.
                    pushCommandFlowVariable(stConvert.command());
                    Process proc = stConvert.convert(tmpDir);
                    m_procArr[0] = proc;
                    proc.waitFor();
                    logger.info("Completed time "
                            + MAEtoSmilesNodeModel
                                    .getElapsedTime(startTime));
                    if (!m_isCanceled) {
                        return;
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    execError[0] = ioe;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        };

        for (int i = 0; i < 0; ++i) {
            viewText[i] = "";
        }
        for (int i = 0; i < 0; ++i) {
            viewFilesIS[i] = null;
            viewFilesIS2[i] = null;
        }
        for (int i = 0; i < 0; ++i) {
            addToViewFilesIS[i] = null;
            addToViewFilesIS2[i] = null;
        }

        // update the graph to reflect that it is running
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";

        // update the graph
        notifyViews(this);
        // Cleared before the conversion thread starts so the view thread cannot pick up a process
        // left over from an earlier run.
        m_procArr[0] = null;
        execThread.start();
        // Reset before the new view thread starts; the flag array and m_thread are both passed to
        // the helper below.
        m_stopThread[0] = false; // new threads are started
        // Waits on the conversion thread and, meanwhile, refreshes the view texts from the process
        // and view files through the shared arrays.
        m_thread[0] = new Thread() {
            @Override
            public void run() {
                MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,
                        execThread, viewIsStream, viewStream,
                        viewFilesIS, viewFilesIS2, viewTextIsHTML,
                        viewStreamFromExec, beforeViewText,
                        afterViewText, procs, addToViewFiles,
                        addToViewFilesIS, addToViewFilesIS2,
                        addToViewIsStream, addToViewStream,
                        addToViewStreamViewNumber, execISout, execISerr,
                        executableHasViewThatReadsFromStream,
                        viewFiles, addToViewStreamFromExec, viewText,
                        logger, thisObj, m_stopThread, m_thread,
                        tmpDir);
            }
        };
        m_thread[0].start();

        // Blocks until the conversion process has exited. Any throwable from the join is ignored,
        // so execution continues to the checks below either way.
        try {
            execThread.join();
        } catch (Throwable err) {

        }
        // A local reference is kept so the error paths can still join the view thread after the
        // shared slot is cleared.
        Thread viewThread = m_thread[0];
        m_thread[0] = null;
        m_procArr[0] = null;
        // A final view update after the process is done, so the views show the complete output.
        MAEFileUtils.checkAndUpdateViews((thisObj), logger, viewFilesIS,
                viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
                viewStream, viewText, addToViewStream,
                addToViewStreamViewNumber, addToViewFilesIS,
                addToViewFilesIS2, viewTextIsHTML, viewIsStream,
                addToViewIsStream, beforeViewText, afterViewText,
                viewFiles, addToViewFiles,
                executableHasViewThatReadsFromStream, execISout,
                execISerr, procs);

        // Cancel path: readers are closed first, then the view streams, then, if the "delete.temp"
        // preference is on, every file in tmpDir starting with the input stem is removed. This
        // covers both the .mae input and the "-out.smi" output, since they share that stem.
        if (m_isCanceled) {
            // clear out all the streams, etc. and readers
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS,
                    viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
                    execISout, execISerr);

            if (DraralinUIPlugin.getDefault().getPreferenceStore()
                    .getBoolean("delete.temp")) {
                logger.debug("checking to delete temporary files starting with '"
                        + MAEFileUtils.substringUntilLast(m_fn_columnName,
                                ".") + "'");
                MAEFileUtils
                        .clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils
                                .substringUntilLast(m_fn_columnName,
                                        "."), tmpDir);
                // remove the temp files
                MAEFileUtils.clearFiles(allTempFiles);
            }
            beforeCanceledException();
            throw new Exception("Canceled");
        }
        // An I/O error from starting or running the process is rethrown only after the same
        // cleanup as cancelling, with the status set to ERROR.
        if (execError[0] != null) {
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS,
                    viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
                    execISout, execISerr);
            if (DraralinUIPlugin.getDefault().getPreferenceStore()
                    .getBoolean("delete.temp")) {
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
                        MAEFileUtils.substringUntilLast(m_fn_columnName,
                                "."), tmpDir);
                MAEFileUtils.clearFiles(allTempFiles);
            }
            setStatus(Status.ERROR);
            throw execError[0];
        }
        boolean[] redoDataTableSpec = new boolean[1];

        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
        for (int i = 0; i < 1; ++i) {
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }

        DataColumnSpecCreator dcsc = null;
        int colPlaceTmp;
        colPlaceTmp = -1;
        // Unlike columnIndex, this stays -1 when the name is absent, and then no input column
        // matches the replace and skip tests below.
        if (m_columnName != null) {
            colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(
                    m_columnName);
        }

        boolean skipTitleInput = false;
        // Example: input columns [ID, Mol, Title] with Mol chosen. Update mode gives [ID, Smiles,
        // Title], with the input Title dropped. Include mode gives [ID, Mol, Title_input, Smiles,
        // Title].
        if (m_outputUpdate || m_outputInclude) {
            // we have to create dataColumnSpecCreators[0] ...
            // for that table...
            for (int inDataVal = 0; inDataVal < inData[0]
                    .getDataTableSpec().getNumColumns(); ++inDataVal) {
                String oldColumnName = inData[0].getDataTableSpec()
                        .getColumnSpec(inDataVal).getName();
                // In update mode the chosen column is replaced in place by the two new columns.
                if (m_outputUpdate && inDataVal == colPlaceTmp) {
                    dataColumnSpecCreators[0]
                            .add(new DataColumnSpecCreator("Smiles",
                                    DataType
                                            .getType(SmilesCell.class)));
                    dataColumnSpecCreators[0]
                            .add(new DataColumnSpecCreator("Title",
                                    DataType
                                            .getType(StringCell.class)));
                } else {
                    String colName = inData[0].getDataTableSpec()
                            .getColumnSpec(inDataVal).getName();
                    // A "Title" column directly after the replaced column is skipped. Feeding an
                    // update-mode result back in therefore replaces both columns instead of adding
                    // a Title_input.
                    if (m_outputUpdate
                            && (inDataVal - 1) == colPlaceTmp
                            && colName.equals("Title")) {
                        skipTitleInput = true;
                    } else {
                        DataColumnSpecCreator tmpDCSP;
                        dataColumnSpecCreators[0]
                                .add((tmpDCSP = new DataColumnSpecCreator(
                                        inData[0].getDataTableSpec()
                                                .getColumnSpec(
                                                        inDataVal))));
                        // otherwise just add the current one, and rename
                        // it with "_input" attached to it, if needed
                        if (colName.equals("Smiles")
                                || colName.equals("Title")) {
                            // rename it!
                            tmpDCSP.setName(oldColumnName + "_input");
                        }
                    }
                }
            }
        }

        // Final copy so the row-building test below reads one fixed value.
        final boolean m_skipTitleInput = skipTitleInput;

        // Include and just-output modes append the two new columns at the end; in just-output mode
        // they are the whole table.
        if (m_outputInclude || m_outputJustOutput) {
            // add the Smiles and Title output columns
            dataColumnSpecCreators[0]
                    .add(new DataColumnSpecCreator("Smiles",
                            DataType.getType(SmilesCell.class)));
            dataColumnSpecCreators[0]
                    .add(new DataColumnSpecCreator("Title",
                            DataType.getType(StringCell.class)));
        }

        File outputFileHandle = new File(tmpDir, outputFile);
        // With a non-empty input, a missing output file is an error. The view thread is joined
        // first, so the views are complete before they are notified and logged.
        if (!m_emptyTable && !outputFileHandle.exists()) {
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            if (viewThread != null && viewThread.isAlive()) {
                viewThread.join();
            }

            // update the graph
            notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            throw new FileNotFoundException("Output file '"
                    + outputFile + "' not found");
        }
        BufferedReader outputReader =null;
        ByteCountingStream outputCounter = null;
        // create the outputReader
        if(outputFileHandle.exists()){
            outputCounter = new ByteCountingStream(new FileInputStream(
                                outputFileHandle));
            outputReader = new BufferedReader(
                    new InputStreamReader(outputCounter));
            allTempReaders.add(outputReader);
        }

        // read from the input
        RowIterator inputRowIterator = inData[0].iterator();
        // vars to keep track of the input
        String currentRowId = null;
        DataRow currentDataRow = null;
        boolean currentDataRowHasOutput = false;

        BufferedDataContainer bdc[] = new BufferedDataContainer[1];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
        // Builds the output container from the column creators collected above.
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
                dataColumnSpecCreators, exec);

        // add a row index that we can increment for each output row
        int rowID = 0;
        int colID = 0;

        long outputStartTime;
        outputStartTime = System.currentTimeMillis();
        logger.info("Preparing output");

        // An empty table skips the merge loop entirely and still counts as having output.
        boolean continueToNextRow = !m_emptyTable;
        boolean anyOutput = m_emptyTable;

        rowID = 0;
        colID = 0;

        // in case we don't necessarily have the same number of
        // input rows and output rows, get the rowkey
        // directly from the input table
        RowIterator keyRowIterator = null;
        HashSet<String> allRowKeys = new HashSet<String>();
        if (inData.length > 0) {
            keyRowIterator = inData[0].iterator();
        }

        // Holdback state: when an output line does not belong to the current input row, that row
        // gets two missing cells, and the line is kept here and reused in the next pass without
        // reading a new one.
        boolean hasMissingCell = false;
        String prevSmilesStr = null;
        String prevmolTitle = null;
        boolean needNextInputRow = true;
        while (continueToNextRow) {
            hasErrorsForLine[0] = false;
            DataRow keyDataRow = null;
            if (keyRowIterator != null) {
                if (keyRowIterator.hasNext()) {
                    keyDataRow = keyRowIterator.next();
                }
            }
            RowKey rk;
            rk = (keyDataRow != null ? keyDataRow.getKey()
                    : new RowKey("Row" + rowID));
            while (allRowKeys.contains(rk.toString())) {
                ++rowID;
                rk = (keyDataRow != null ? keyDataRow.getKey()
                        : new RowKey("Row" + rowID));
            }
            allRowKeys.add(rk.toString());
            Vector<DataCell> allDataCells = new Vector<DataCell>();

            // The next input row is fetched only after the previous one has received missing
            // cells. When the input is exhausted the loop ends.
            if (needNextInputRow) {
                if (inputRowIterator.hasNext()) {
                    currentDataRow = inputRowIterator.next();
                    currentRowId = currentDataRow.getKey().toString();
                    currentDataRowHasOutput = false;
                    needNextInputRow = false;
                } else {
                    continueToNextRow = false;
                }
            }
            Vector<DataCell> dataCellsToAdd = new Vector<DataCell>();
            String dataLine = "";
            boolean readDataLine = false;
            // No new line is read while a held-back line is pending. A read exception counts as
            // end of output.
            if (!hasMissingCell) {
                try {
                    dataLine = outputReader.readLine();
                    readDataLine = (dataLine != null);
                } catch (Exception readException) {
                    readDataLine = false;
                }
            }
            // The end of the output file ends the loop, so input rows that come after the last
            // output line produce no output rows.
            if (!readDataLine && !hasMissingCell) {
                if (outputReader != null) {
                    try {
                        outputReader.close();
                    } catch (Exception closeException) {
                    }
                }
                continueToNextRow = false;
            } else {
                String smilesStr = null;
                String molTitle = null;
                if (!hasMissingCell) {
                    // Delimiters are returned as tokens: the first token is the SMILES, the next
                    // is the separating space, and all the rest, spaces included, are joined into
                    // the title. For example `CCO my mol` gives "CCO" and "my mol".
                    StringTokenizer st = new StringTokenizer(dataLine,
                            " ", true);
                    if (st.hasMoreTokens()) {
                        smilesStr = st.nextToken();
                    }
                    st.nextToken(); //this should just be the space
                    if (st.hasMoreTokens()) {
                        molTitle = st.nextToken();
                        while (st.hasMoreTokens()) {
                            molTitle += st.nextToken();
                        }
                    }
                    // A value wrapped in double quotes loses just the outer pair, e.g. `"CCO"`
                    // becomes CCO.
                    if (smilesStr != null && smilesStr.startsWith("\"")
                            && smilesStr.endsWith("\"")) {
                        smilesStr = smilesStr.substring(1,
                                smilesStr.length() - 1);
                    }
                    if (molTitle != null && molTitle.startsWith("\"")
                            && molTitle.endsWith("\"")) {
                        molTitle = molTitle.substring(1,
                                molTitle.length() - 1);
                    }
                } else{
                    // use the output line kept back for the missing cell
                    smilesStr = prevSmilesStr;
                    molTitle = prevmolTitle;
                    // switch corresponding field to null
                    prevSmilesStr = null;
                    prevmolTitle = null;
                    // Update indicator that currently no missing cell is
                    // handled
                    hasMissingCell = false;
                }
                // Matching relies on the stripped title equalling the current input row's key
                // string.
                String titDel = MAEFileUtils.stripTitleDelimiter(molTitle);

                // Check what is the current DataCell to be added to the
                // output table
                boolean addCell = false;
                // On a mismatch, a row that already has output is left behind: the next input row
                // is taken and matched against this same line. A row with no output yet gets
                // missing cells instead. Example: keys R1, R2, R3 and output titles R1, R3. R1
                // matches; the R3 line moves on to R2, which gets missing cells, and the line is
                // held back; the next pass fetches R3 and matches it. A line whose title equals
                // the current key adds another output row for that same input row.
                if (!titDel.equals(currentRowId)) {
                    boolean addMissingCells = false;
                    if (currentDataRowHasOutput) {
                        if (inputRowIterator.hasNext()) {
                            currentDataRow = inputRowIterator.next();
                            currentRowId = currentDataRow.getKey()
                                    .toString();
                            currentDataRowHasOutput = false;
                            addCell = titDel.equals(currentRowId);
                            addMissingCells = (!addCell);
                        } else {
                            // The input has run out while an output line is still unmatched, so
                            // the line is dropped and the loop ends.
                            continueToNextRow = false;
                        }
                    } else {
                        addMissingCells = true;
                    }
                    if (addMissingCells) {
                        // add missing cells to the output table for
                        // m_columnName
                        dataCellsToAdd.add(DataType.getMissingCell());
                        dataCellsToAdd.add(DataType.getMissingCell());
                        // the current output line is kept for the next row
                        hasMissingCell = true;
                        prevSmilesStr = smilesStr;
                        prevmolTitle = molTitle;
                        needNextInputRow = true;
                        logger.warn("Missing cell generated for maestro molecule found in row '"
                                + currentRowId
                                + "', column '"
                                + m_columnName
                                + "'.");

                    }
                } else {
                    addCell = true;
                }
                if (addCell) {
                    // create the Smiles column
                    if (smilesStr != null && smilesStr.trim().length() >= 0) {
                        dataCellsToAdd
                                .add(MAEFileUtils.createSmilesInstance(smilesStr)); 
                    } else {
                        dataCellsToAdd.add(DataType.getMissingCell()); 
                    }

                    String prevTit = null;
                    // The lookup uses the raw title, before delimiter stripping, and replaces it
                    // with the title stored while writing the input.
                    if ((prevTit = keyToTitle.get(molTitle)) != null) {
                        molTitle = prevTit;
                    }
                    if ((molTitle != null && molTitle.trim().length() >= 0)) {
                        dataCellsToAdd.add(new StringCell(molTitle)); 
                    } else {
                        dataCellsToAdd.add(DataType.getMissingCell());
                    }

                    currentDataRowHasOutput = true;

                }
            }
            // check what we should include in the output table
            if (continueToNextRow && !m_outputJustOutput) {
                for (int inDataVal = 0; inDataVal < inData[0]
                        .getDataTableSpec().getNumColumns(); ++inDataVal) {
                    if (m_outputUpdate && inDataVal == colPlaceTmp) {
                        allDataCells.addAll(dataCellsToAdd);
                    } else if ((!m_outputUpdate)
                            || (!m_skipTitleInput)
                            || !((inDataVal - 1) == colPlaceTmp)) {
                        allDataCells.add(currentDataRow
                                .getCell(inDataVal));
                    }
                }
            }
            if (m_outputInclude || m_outputJustOutput) {
                allDataCells.addAll(dataCellsToAdd);
            }
            // Cancellation is checked once per output line. On cancel the status is set and the
            // views notified before the same cleanup as the earlier cancel path.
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
                MAEFileUtils.clearReaders(allTempReaders);
                MAEFileUtils.closeAllViewInputStreams(viewFilesIS,
                        viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
                        execISout, execISerr);
                if (DraralinUIPlugin.getDefault().getPreferenceStore()
                        .getBoolean("delete.temp")) {
                    MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
                            MAEFileUtils.substringUntilLast(m_fn_columnName,
                                    "."), tmpDir);
                    MAEFileUtils.clearFiles(allTempFiles);
                }
                beforeCanceledException();
                throw new Exception("Canceled");
            }

            // A row is added only if this pass did not end the loop, so the pass that reaches the
            // end of either input adds nothing.
            if (continueToNextRow) {
                anyOutput = true;
                DataCell[] dc = new DataCell[allDataCells.size()];
                int q = 0;
                for (Enumeration<DataCell> en = allDataCells.elements(); en
                        .hasMoreElements(); q++) {
                    dc[q] = en.nextElement();
                }
                DataRow row = new DefaultRow(rk, dc);
                bdc[0].addRowToTable(row);
                ++rowID;
                if (hasErrorsForLine[0]) {
                    hasErrors[0] = true;
                }
                if (hasAllErrors[0] && !hasErrorsForLine[0]) {
                    hasAllErrors[0] = false;
                }
            }
        } // end of the loop that combines the input table
          // and the rows read from the output file

        if (anyOutput) {
            logger.info("Finished preparing output: time "
                    + ((System.currentTimeMillis() - outputStartTime) / 1000.0)
                    + " seconds");
            // Turns the filled containers into the returned tables.
            MAEFileUtils.populateOutputDataTables(outputBT, bdc,
                    redoDataTableSpec, allColumnSpecs,
                    dataColumnSpecCreators, exec);

            // clear out all the readers created for the temp files (and
            // inputstreams) and
            // delete the temp files
            MAEFileUtils.clearReaders(allTempReaders);

            MAEFileUtils.closeAllViewInputStreams(viewFilesIS,
                    viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
                    execISout, execISerr);

            if (DraralinUIPlugin.getDefault().getPreferenceStore()
                    .getBoolean("delete.temp")) {
                logger.debug("checking to delete temporary files starting with '"
                        + MAEFileUtils.substringUntilLast(m_fn_columnName,
                                ".") + "'");
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
                        MAEFileUtils.substringUntilLast(m_fn_columnName,
                                "."), tmpDir);
                MAEFileUtils.clearFiles(allTempFiles);
            }
        } else {
            JobHostManager.checkScriptsVariable(logger);
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            if (viewThread != null && viewThread.isAlive()) {
                viewThread.join();
            }

            // update the graph
            notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            throw new Exception("Output files not found.");
        }

        // An empty input finishes successfully but is flagged with a warning.
        if (m_emptyTable) {
            setWarningMessage("No output found");
        }
        exec.setProgress(1, "Finished");
        m_isRunning = false;
        // update the graph
        m_status = "Finished";
        m_isComplete = true; // executed successfuly!
        notifyViews(this); // to update the graph
        // The execution context is released and the end time recorded only on this successful
        // path.
        m_exec = null;
        this.m_endOfExecutionTime = System.currentTimeMillis();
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
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {

        // The selected column name is checked against the input spec and the allowed input types,
        // and the returned name is stored.
        m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);

        Vector<String> invalidSettingsStrings = new Vector<String>();

        // With no mode chosen, update mode is written into the field, so saveSettingsTo later
        // stores it as selected.
        if ((!m_outputInclude) && (!m_outputUpdate) && (!m_outputJustOutput)) {
            m_outputUpdate = true;
        }
        boolean includeInput = false;
        boolean replaceColumn = false;
        if (m_outputUpdate) {
            includeInput = true; // keep table
            replaceColumn = true; // update the output column
        } else if (m_outputInclude) {
            includeInput = true; // keep table
            replaceColumn = false; // don't update the output column
        } else if (m_outputJustOutput) {
            includeInput = false; // don't keep table
            replaceColumn = false; // don't update the columns
        }

        // Computed from the stored fields before the locals declared below take over those names
        // for the rest of the method.
        m_notReplaceColumn = !m_replaceColumn;
        m_includeInputNotReplaceColumn = (m_includeInput && m_notReplaceColumn);

        boolean m_replaceColumn = replaceColumn;
        boolean m_includeInput = includeInput;
        boolean m_notReplaceColumnAndOmit = (m_notReplaceColumn && m_omitTitle);
        boolean m_replaceColumnAndOmit = (m_replaceColumn && m_omitTitle);
        boolean m_notReplaceColumnAndNotOmit = (m_notReplaceColumn && (!m_omitTitle));
        boolean m_replaceColumnAndNotOmit = (m_replaceColumn && (!m_omitTitle));

        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
        for (int i = 0; i < 1; ++i) {
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }
        DataColumnSpecCreator dcsc = null;
        int colPlaceTmp = -1;
        if (m_columnName != null) {
            colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
        }

        // Same layout rules as execute. The condition here is the negation of execute's skip test,
        // so the predicted spec matches the table execute builds.
        if (m_outputUpdate || m_outputInclude) {
            // we have to create dataColumnSpecCreators[0] ...
            // for that table...
            for (int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); ++inDataVal) {
                String oldColumnName = inSpecs[0].getColumnSpec(inDataVal)
                        .getName();
                if (m_outputUpdate && inDataVal == colPlaceTmp) {
                    dataColumnSpecCreators[0]
                            .add(new DataColumnSpecCreator("Smiles", DataType
                                    .getType(SmilesCell.class)));
                    dataColumnSpecCreators[0].add(new DataColumnSpecCreator(
                            "Title", DataType.getType(StringCell.class)));
                } else {
                    String colName = inSpecs[0].getColumnSpec(inDataVal)
                            .getName();
                    if (!m_outputUpdate || (inDataVal - 1) != colPlaceTmp
                            || !colName.equals("Title")) {
                        DataColumnSpecCreator tmpDCSP;
                        dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(
                                inSpecs[0].getColumnSpec(inDataVal)));
                        //otherwise just add the current one, and rename it with
                        // "_input" attached to it, if needed
                        if (colName.equals("Smiles") || colName.equals("Title")) {
                            // rename it!
                            tmpDCSP.setName(oldColumnName + "_input");
                        }
                    }
                }
            }
        }
        if (m_outputInclude || m_outputJustOutput) {
            // add the Smiles and Title output columns
            dataColumnSpecCreators[0]
                    .add(new DataColumnSpecCreator("Smiles", DataType
                            .getType(SmilesCell.class)));
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title",
                    DataType.getType(StringCell.class)));
        }

        // Messages would be joined with " and ", e.g. ["a", "b"] becomes "a and b", and thrown as
        // one InvalidSettingsException.
        if (!invalidSettingsStrings.isEmpty()) {
            String invString = "";
            for (Enumeration<String> en = invalidSettingsStrings.elements(); en
                    .hasMoreElements();) {
                String iS;
                invString += ((iS = en.nextElement()) + (en.hasMoreElements() ? " and "
                        : ""));
            }
            throw new InvalidSettingsException(invString);
        }

        // When no column creator was collected, dts[0] stays null.
        DataTableSpec[] dts = new DataTableSpec[1];
        for (int i = 0; i < 1; ++i) {
            if (dataColumnSpecCreators[i].size() > 0) {
                DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i]
                        .size()];
                int j = 0;
                for (Enumeration<DataColumnSpecCreator> en = dataColumnSpecCreators[i]
                        .elements(); en.hasMoreElements(); j++) {
                    dcsc = en.nextElement();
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
        // The key "column_name" and the CFG_* keys are the ones read back in
        // loadValidatedSettingsFrom and validateSettings.
        settings.addString("column_name", m_columnName);
        settings.addBoolean(CFG_OUTPUT_INCLUDE, this.m_outputInclude);
        settings.addBoolean(CFG_OUTPUT_UPDATE, this.m_outputUpdate);
        settings.addBoolean(CFG_OUTPUT_NOTHING, this.m_outputJustOutput);
        settings.addBoolean(CFG_INCLUDE_INPUT, this.m_includeInput);
        settings.addBoolean(CFG_REPLACE_COLUMN, this.m_replaceColumn);
        settings.addBoolean(CFG_OMIT_TITLE, this.m_omitTitle);
        settings.addBoolean(CFG_NOT_REPLACE_COLUMN, this.m_notReplaceColumn);
        settings.addBoolean(CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN,
                this.m_includeInputNotReplaceColumn);
        settings.addBoolean(CFG_PRODUCE_UNIQUE, this.m_produceUnique);
        settings.addBoolean(CFG_PRODUCE_KEKULIZED, this.m_produceKekulized);
        // The bundle version is stored so a later load can log whether the settings came from a
        // different plugin version.
        settings.addString("draralin_plugin_version",
                DraralinUIPlugin.getDefault().getBundle()
                        .getHeaders().get("Bundle-Version"));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // log which plugin version the settings were saved with
        String loadedVersionString = "";
        // The labelled do/while(false) is a breakable block; a missing version key leaves the
        // string empty.
        loadVers: do {
            try {
                loadedVersionString = settings
                        .getString("draralin_plugin_version");
            } catch (Exception err) {
                break loadVers;
            }
        } while (false);

        // Runs exactly once, because both branches end in break. Any exception while reading the
        // current version only skips the log message.
        do {
            String currentVersionString = null;
            try {
                currentVersionString = DraralinUIPlugin.getDefault()
                        .getBundle().getHeaders().get("Bundle-Version");
                if (loadedVersionString == null
                        || loadedVersionString.toString().trim().length() == 0) {
                    // this was actually a very old version, before v10036
                    logger.info("Loading node created"
                            + " before Draralin nodes v10036, current version="
                            + "'" + currentVersionString + "'");
                } else if (!currentVersionString.equals(loadedVersionString)) {
                    // for now, do nothing in this case
                    logger.info("Loading node created in previous version="
                            + "'" + loadedVersionString + "' "
                            + "current version='" + currentVersionString + "'");
                }
            } catch (Exception err) {
                break;
            }

            break;
        } while (true);

        // try to read the values, but if we fail, then just reuse the default
        // values
        do {
            // Each setting is read in its own block, so a missing key keeps the field's current
            // value and the keys after it still load.
            try {
                m_columnName = settings.getString("column_name");
            } catch (Exception err) {
                break;
            }
        } while (false);

        do {
            try {
                m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);

        do {
            try {
                m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);

        do {
            try {
                m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);

        do {
            try {
                m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);

        do {
            try {
                m_replaceColumn = settings.getBoolean(CFG_REPLACE_COLUMN);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);
        do {
            try {
                m_omitTitle = settings.getBoolean(CFG_OMIT_TITLE);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);

        do {
            try {
                m_produceUnique = settings.getBoolean(CFG_PRODUCE_UNIQUE);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);

        do {
            try {
                m_produceKekulized = settings.getBoolean(CFG_PRODUCE_KEKULIZED);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);
        
        // These status keys are read if present. The first missing key throws
        // InvalidSettingsException and ends the block, so the flags after it keep their values.
        readmore: do {
            try {
                for (int viewNum = 0; viewNum < 0; ++viewNum) {
                    viewText[viewNum] = settings.getString("view_" + viewNum);
                    // load the before and after
                    beforeViewText[viewNum] = settings.getString("bview_"
                            + viewNum);
                    afterViewText[viewNum] = settings.getString("aview_"
                            + viewNum);
                    viewTextIsHTML[viewNum] = settings.getBoolean("hview_"
                            + viewNum);
                }
                m_status = settings.getString("status_setting");
                m_isRunning = settings.getBoolean("isrunning_setting");
                m_isCanceled = settings.getBoolean("iscanceled_setting");
                m_isComplete = settings.getBoolean("iscomplete_setting");
                m_isError = settings.getBoolean("iserror_setting");
            } catch (InvalidSettingsException err) {
                break readmore;
            }
        } while (false);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

        // log which plugin version the settings were saved with
        String loadedVersionString = "";
        // Same version handling as in loadValidatedSettingsFrom, logging "Validating" instead of
        // "Loading".
        loadVers: do {
            try {
                loadedVersionString = settings
                        .getString("draralin_plugin_version");
            } catch (Exception err) {
                break loadVers;
            }
        } while (false);

        do {
            String currentVersionString = null;
            try {
                currentVersionString = DraralinUIPlugin.getDefault()
                        .getBundle().getHeaders().get("Bundle-Version");
                if (loadedVersionString == null
                        || loadedVersionString.toString().trim().length() == 0) {
                    // this was actually a very old version, before v10036
                    logger.info("Validating node that was created"
                            + " before Draralin nodes v10036, current version="
                            + "'" + currentVersionString + "'");
                } else if (!currentVersionString.equals(loadedVersionString)) {
                    // for now, do nothing in this case
                    logger.info("Validating node that was created in previous version="
                            + "'"
                            + loadedVersionString
                            + "' "
                            + "current version='" + currentVersionString + "'");
                }
            } catch (Exception err) {
                break;
            }

            break;
        } while (true);

        // we don't really care if they're there or not; we'll
        // replace them when we do the execution
        do {
            try {
                settings.getString("column_name");
            } catch (Exception err) {
                break;
            }
        } while (false);
        do {
            try {
                settings.getBoolean(CFG_OUTPUT_INCLUDE);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);
        do {
            try {
                settings.getBoolean(CFG_OUTPUT_UPDATE);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);

        do {
            try {
                settings.getBoolean(CFG_OUTPUT_NOTHING);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);
        do {
            try {
                settings.getBoolean(CFG_INCLUDE_INPUT);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);
        do {
            try {
                settings.getBoolean(CFG_REPLACE_COLUMN);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);
        do {
            try {
                settings.getBoolean(CFG_OMIT_TITLE);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);
        do {
            try {
                settings.getBoolean(CFG_PRODUCE_UNIQUE);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);
        do {
            try {
                settings.getBoolean(CFG_PRODUCE_KEKULIZED);
            } catch (InvalidSettingsException err) {
                break;
            }
        } while (false);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        try {
            // the node status and view texts are kept in
            // "internalData.xml" in nodeInternDir
            File f = new File(nodeInternDir, "internalData.xml");
            // Without the file the status fields are left as they are. The five status keys are
            // required, and their InvalidSettingsException is rethrown as an IOException that
            // keeps it as the cause.
            if (f.exists()) {
                FileInputStream fis;
                fis = new FileInputStream(f);
                NodeSettingsRO config = NodeSettings.loadFromXML(fis);
                fis.close();

                m_status = config.getString("status_setting");
                m_isRunning = config.getBoolean("isrunning_setting");
                m_isCanceled = config.getBoolean("iscanceled_setting");
                m_isComplete = config.getBoolean("iscomplete_setting");
                m_isError = config.getBoolean("iserror_setting");
                for (int viewNum = 0; viewNum < 0; ++viewNum) {
                    // Each view's subconfig is read on its own, and a failure for one view is
                    // ignored.
                    try {
                        Config subConfig = config.getConfig("view_"
                                + viewNum);
                        viewText[viewNum] = subConfig.getString("view");
                        // load the before and after
                        beforeViewText[viewNum] = subConfig
                                .getString("bview");
                        afterViewText[viewNum] = subConfig.getString("aview");
                        viewTextIsHTML[viewNum] = subConfig
                                .getBoolean("hview");
                    } catch (Exception err) {
                    }
                }

                config = null;
            }
            f = null;
        } catch (InvalidSettingsException err) {
            IOException ioe = new IOException(err.getMessage());
            ioe.initCause(err);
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
        // the node status and view texts are kept in
        // "internalData.xml" in nodeInternDir
        Config config = new NodeSettings("MAEtoSmiles_internal");

        // Directly save the node settings statuses
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);

        for (int viewNum = 0; viewNum < 0; ++viewNum) {
            Config subConfig = config.addConfig("view_" + viewNum);
            // Form feeds are removed from the stored view text before saving, and a null text is
            // saved as an empty string.
            if (viewText[viewNum] != null) {
                // remove \f (form feed, ASCII 12) characters
                viewText[viewNum] = viewText[viewNum].replaceAll(
                        String.valueOf((char) 12), "");
                subConfig.addString("view", viewText[viewNum]);
            } else {
                subConfig.addString("view", "");
            }
            subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
            // save the before and after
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
            subConfig = null;
        }

        Config settings = config;
        // The file name must match the one loadInternals opens.
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos;
        fos = new FileOutputStream(f);
        config.saveToXML(fos);
        settings = null;
        f = null;
        config = null;
        fos = null;
    }
}
