/*
 * Runs an external multidimensional scaling utility over the rows of one input table and returns
 * one output table with a name column and one coordinate column per dimension. The execute method
 * first writes the input for the utility into the configured temp directory. That input is either
 * a headerless CSV built from each row's cells, or a matrix file taken from a CanvasMatrix column.
 * It then starts one worker thread that launches the utility and a second thread that streams the
 * process output into the node's single view. Once both threads are joined, it reads the utility's
 * CSV output back line by line, pairing each line with the next input row. The configure method
 * predicts the same column layout from the settings alone. The settings methods persist the
 * options, and the internals methods persist the run status and view text between sessions.
 */
package com.draralin.knime.node.canvasmds;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixCell;
import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.ByteCountingStream;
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
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.StringValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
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
 * Node model with one input port and one output port. Per-run state lives in the fields and is
 * reset at the start of each execute. The one-element thread and process arrays are shared with
 * the background threads and with the view helpers in MAEFileUtils.
 */
public class CanvasMDSNodeModel extends SchroNodeModel {

    /**
     * Holds this instance, set as the constructor's last step. Inside the anonymous Thread classes
     * "this" means the thread, so this field is how execute reaches the model's column name and
     * passes the model to the view-update helper.
     */
    CanvasMDSNodeModel thisObj = null;

    static String nodeName = "CanvasMDS";

    /**
     * returns current date and time
     * 
     * @return String is the format: HH:mm:ss MM.dd.yyyy
     */
    static String getDateString() {
        String timeStamp = null;
        // If building or applying the fixed pattern throws, the locale's default short-date,
        // long-time format is used instead, so a string is still returned. The fixed pattern gives
        // hours, minutes and seconds, then month, day and four-digit year.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            timeStamp = sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ex) {
            timeStamp = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.LONG).format(Calendar.getInstance().getTime());
        }
        return timeStamp;
    }

    // Any procedure that is launched by the node
    Process[] procs = new Process[2];
    /**
     * Each two-slot launcher array is indexed like procs and cmdlines: slot 0 belongs to the CSV
     * run and slot 1 to the matrix run. On Windows only, the worker thread checks these flags in
     * the order winrun, unchanged, sh. If none is set, it wraps the command in run.bat.
     */
    boolean[] useWinRun = new boolean[2]; // if true, will launch with winrun instead of run.bat
    boolean[] useWinSh = new boolean[2]; // default if false, if true, will launch with sh instead of run.bat
    boolean[] useWinNothing = new boolean[2]; // default if false, if true, will launch the command line unchanged

    /**
     * Set true for both process slots in the constructor and handed unchanged to the view-update
     * helpers.
     */
    boolean[] executableHasViewThatReadsFromStream = new boolean[2];

    /**
     * These view-wiring arrays are sized for one view in the constructor and filled just before
     * the threads start. View 0 reads stream selector 2 of process 0, and the same selector of
     * process 1 is appended to view 0. Either run therefore shows its output in the same view.
     */
    int[] viewStreamFromExec;
    int[] addToViewStreamFromExec;
    int[] viewStream;
    int[] addToViewStream;
    int[] addToViewStreamViewNumber; // Which view # to append to
    boolean[] viewIsStream; // true if output should be updated as a stream
    boolean[] addToViewIsStream; // true if output should be updated as a stream

    File[] viewFiles;
    File[] addToViewFiles;

    /**
     * Constructor for the node model.
     */
    protected CanvasMDSNodeModel() {
        // One input table and one output table.
        super(1, 1);

        useWinSh[0] = false;
        useWinSh[1] = false;
        useWinNothing[0] = false;
        useWinNothing[1] = false;

        executableHasViewThatReadsFromStream[0] = true;
        executableHasViewThatReadsFromStream[1] = true;

        // All per-view arrays get length 1, because the node has exactly one view. Only the
        // launcher and process-stream arrays have two slots, one per command line.
        viewStreamFromExec = new int[1];
        addToViewStreamFromExec = new int[1];
        viewStream = new int[1];

        addToViewStream = new int[1];
        addToViewStreamViewNumber = new int[1];

        viewIsStream = new boolean[1];
        addToViewIsStream = new boolean[1];

        viewFiles = new File[1];
        addToViewFiles = new File[1];

        // By default no matrix column is named, so execution takes the CSV path. Input columns are
        // copied to the output, and two dimensions are requested.
        m_columnName = "";
        m_fn_columnName = "";

        m_useMatrixColumn = false;
        m_includeMolecule = false;
        m_includeInput = true;

        m_scalingMethod = "distanceMatrix";
        // Kept as a string because it is pasted verbatim into the command line. The configure
        // method parses it separately and falls back to 2.
        m_numberOfDimensions = "2";
        viewShouldLogOnError = new boolean[1];

        viewTextIsHTML = new boolean[1];
        beforeViewText = new String[1];
        viewText = new String[1];
        afterViewText = new String[1];

        // Stays 0 until execute finishes successfully, and then holds the completion time in
        // milliseconds.
        m_endOfExecutionTime = 0;

        // Initially all views are blank
        for (int i = 0; i < viewText.length; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewShouldLogOnError[i] = false;
            viewTextIsHTML[i] = false;
        }

        // View streams are per view (one slot each). The process stdout and stderr arrays have two
        // slots, matching procs.
        viewFilesIS = new InputStream[1];
        viewFilesIS2 = new InputStream[1];
        addToViewFilesIS = new InputStream[1];
        addToViewFilesIS2 = new InputStream[1];
        execISout = new InputStream[2];
        execISerr = new InputStream[2];

        // The null slots mean no view-updater thread and no finished process are registered yet.
        // The helpers and execute test and reset these slots.
        m_thread = new Thread[1];
        m_thread[0] = null;
        m_procArr = new Process[1];
        m_procArr[0] = null;

        thisObj = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        // One map per output table. It is only used as the SMILES-to-molecule column lookup passed
        // to writeTypeToFileFromColumn when an in-memory matrix is written.
        HashMap<String, Integer>[] smilesColToMolCol = new HashMap[1];
        for (int i = 0; i < smilesColToMolCol.length; i++) {
            smilesColToMolCol[i] = new HashMap();
        }
        String newline = MAEFileUtils.newline;

        // Inherited list of job ids. It is cleared so ids from an earlier execution are not waited
        // on again.
        allJobIdsToWaitFor.removeAllElements();

        // Vector of all temporary files that have been created
        Vector<File> allTempFiles = new Vector<File>();
        // Every reader opened on a temp file is collected here so it can be closed before the temp
        // files are deleted on any exit path.
        Vector<Reader> allTempReaders = new Vector<Reader>();

        String tmpDirStrF;
        File tmpDirF;

        // The licence check comes before any file is created, so a failure here leaves nothing to
        // clean up.
        if (!DraralinUIPlugin.getHasLicense()) {
            throw new Exception("License is not correctly set");
        }
        // The temp directory from the preferences holds every generated file and is also the
        // working directory of the launched process. The relative file names in the command lines
        // resolve against it.
        tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore()
                .getString("temp.dir");
        tmpDirF = new File(tmpDirStrF);
        if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
            throw new Exception("Temporary Directory '" + tmpDirStrF
                    + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }

        // Clears view text left from a previous execution before this run writes new output into
        // it.
        for (int viewIndex = 0; viewIndex < viewText.length; viewIndex++) {
            beforeViewText[viewIndex] = "";
            viewText[viewIndex] = "";
            afterViewText[viewIndex] = "";
            viewTextIsHTML[viewIndex] = false;
        }

        // One-element arrays, so the row-parsing helper and the loop below can update them by
        // reference. The index matches the single output table.
        boolean[] hasErrors = new boolean[1];
        // If all rows have errors from a cmdline, then we'll say that the whole
        // cmdline was in error.
        boolean[] hasAllErrors = new boolean[1];

        // Reset at the start of every output row. The CSV row helper sets it when that line had a
        // problem.
        boolean[] hasErrorsForLine = new boolean[1];

        // DRARALIN must be set to locate the executable. Error status is published to the views
        // before throwing.
        String draralinEnv = MAEFileUtils.getenv("DRARALIN");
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
        // The trailing separator lets the utilities path be appended directly. For example, a
        // DRARALIN of /opt/d gives /opt/d/utilities/canvasMDS.
        String draralinVar = draralinEnv + MAEFileUtils.separator;

        // The check runs only when a table exists and a name is stored. A stale name becomes null
        // so the automatic search below can replace it.
        if (inData != null && inData[0] != null && m_columnName != null
                && inData[0].getDataTableSpec().getColumnSpec(m_columnName) == null) {
            m_columnName = null; // column name is specified, but column doesn't exist
            // Therefore, let plug-in try to fix it by finding a column that
            // matches CanvasMatrix type
        }
        // Applies only when matrix mode is on but no name is usable. The flag is cleared first and
        // set again only if a CanvasMatrix-compatible column is found, so a table without one
        // silently falls back to CSV mode. Because the fields are changed, the chosen column or
        // cleared flag is what saveSettingsTo later stores.
        if (this.m_useMatrixColumn && (m_columnName == null || m_columnName.trim().length() == 0)) {
            this.m_useMatrixColumn = false;
            // just find any column of the input table that is CanvasMatrix
            // type that we can use since it wasn't specified.
            for (int colIndex = 0; colIndex < inData[0].getDataTableSpec().getNumColumns(); colIndex++) {
                DataType dt = inData[0].getDataTableSpec().getColumnSpec(colIndex).getType();
                if (dt.isCompatible(CanvasMatrixValue.class)) {
                    m_columnName = inData[0].getDataTableSpec().getColumnSpec(colIndex).getName();
                    m_useMatrixColumn = true;
                    break;
                }
            }
        }
        boolean m_columnNameIsSet = true;
        // Reached only while matrix mode is still on. A name that is missing, absent from the
        // table, or of a non-matrix type is rejected here, before any file is written.
        if (m_useMatrixColumn && (m_columnName == null || m_columnName.trim().length() == 0 || inData == null
                || inData[0] == null || inData[0].getDataTableSpec().getColumnSpec(m_columnName) == null
                || !inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType().isCompatible(CanvasMatrixValue.class))) {
            throw new InvalidSettingsException("Input needs to be correct type :CanvasMatrix");
        }
        // Past the previous check, this is true exactly when matrix mode is on. The rest of
        // execute uses it to choose between the matrix run and the CSV run.
        m_columnNameIsSet = m_columnNameIsSet && m_useMatrixColumn; // also check that the canvas matrix is turned on
        
        boolean m_columnNameIsNotSet = !m_columnNameIsSet;
        // The two inclusion options are exclusive, so input column 0 is never copied twice. With
        // the CSV path: includeInput copies every input column; includeMolecule alone copies only
        // column 0. In matrix mode neither option applies.
        boolean m_includeMoleculeR = m_columnNameIsNotSet && m_includeMolecule && !m_includeInput; // don't set it to be included from the input if it wasn't applied to anything
        boolean m_includeInputR = m_columnNameIsNotSet && m_includeInput; // don't set it to be included from the input if it wasn't applied to anything

        File tmpInFile = null;
        // CSV input file with one name column and the numeric columns of each row
        FileWriter tmpInWriter = null;
        // The file names use a random int, which can be negative. For example, a draw of -42 gives
        // CanvasMDS_-42_in.csv.
        Random r = new Random();
        String m_tmpInFile = "CanvasMDS_" + r.nextInt() + "_in.csv";

        // CSV mode writes one line per input row with no header, which matches the -noHeader flag.
        // Only the first string-like cell in a row (Maestro, SDF or plain string) is written;
        // later ones are skipped, and every other cell is written through toString. For example,
        // cells "A", 1.5, "B", 2.0 give the line A,1.5,2.0.
        if (!m_columnNameIsSet) {
            tmpInFile = new File(tmpDirStrF + MAEFileUtils.separator + m_tmpInFile);
            allTempFiles.add(tmpInFile);
            tmpInWriter = new FileWriter(tmpInFile);

            RowIterator rowIter = inData[0].iterator();
            int rowNum = 1;
            while (rowIter.hasNext()) {
                DataRow row = rowIter.next();
                boolean molAdded = false;
                boolean cellWritten = false;

                for (int cell = 0; cell < row.getNumCells(); cell++) {
                    DataCell dc = row.getCell(cell);

                    String str;
                    boolean cellIsString = false;
                    if (dc.getType().isCompatible(MaestroValue.class)) {
                        // For Maestro cells only the title property is written, not the whole
                        // structure text.
                        str = MAEFileUtils.getPropertyFromMAEString("s_m_title", dc.toString());
                        cellIsString = true;
                    } else if (dc.getType().isCompatible(SdfValue.class)) {
                        str = dc.toString();
                        // An SDF record contributes its first line, trimmed. If that line is
                        // empty, a name such as mol_3 is made from the one-based row number.
                        str = str.substring(0, str.indexOf(newline)).trim();
                        if (str.length() <= 0) {
                            str = "mol_" + rowNum;
                        }
                        cellIsString = true;
                    } else if (dc.getType().isCompatible(StringValue.class)) {
                        str = dc.toString();
                        cellIsString = true;
                    } else {
                        str = dc.toString();
                    }
                    // The molAdded flag is what limits each row to a single identifier cell. It is
                    // reset for every row.
                    if (cellIsString) {
                        if (molAdded) {
                            continue;
                        } else {
                            molAdded = true;
                        }
                    }
                    // A comma is written before every cell except the first one written.
                    if (cellWritten) {
                        tmpInWriter.write("," + str);
                    } else {
                        tmpInWriter.write(str);
                    }
                    cellWritten = true;
                }
                // Every row ends with a newline, even one whose cells were all skipped. This keeps
                // line n of the file matched to input row n.
                tmpInWriter.write(newline);
                rowNum++;
            }
            // Closed here, before the utility starts, so all buffered text is on disk when the
            // process reads the file.
            tmpInWriter.close();
        }

        // The output file is created by the utility, not here. Its name is registered now so
        // cleanup removes it even when a later step fails.
        String m_tmpOutFile = "CanvasMDS_" + r.nextInt() + "_out.csv";
        allTempFiles.add(new File(tmpDirStrF + MAEFileUtils.separator
                + m_tmpOutFile));

        String tmpDirStr = tmpDirStrF;
        File tmpDir = tmpDirF;

        // Kept in a field for use while the run is in progress, and cleared again after a
        // successful run.
        m_exec = exec;

        String[] cmdlines = new String[2];

        // Resets all per-run flags and slots. The error summary starts true and is cleared by the
        // first row that parses without errors.
        for (int i = 0; i < hasErrors.length; i++) {
            hasErrors[i] = false;
            hasAllErrors[i] = true;
            hasErrorsForLine[i] = false;
        }
        for (int i = 0; i < procs.length; i++) {
            procs[i] = null;
        }
        for (int i = 0; i < viewStreamFromExec.length; i++) {
            viewStreamFromExec[i] = 0;
            viewStream[i] = 0;
            viewIsStream[i] = false;
            viewFiles[i] = null;
        }
        for (int i = 0; i < addToViewStreamFromExec.length; i++) {
            addToViewStreamFromExec[i] = 0;
            addToViewStream[i] = 0;
            addToViewStreamViewNumber[i] = 0;
            addToViewFiles[i] = null;
            addToViewIsStream[i] = false;
        }

        // The CSV-mode command. Both file names are relative to tmpDir. A typical result is
        // <DRARALIN>/utilities/canvasMDS   -noHeader  -icsv CanvasMDS_5_in.csv -o
        // CanvasMDS_9_out.csv -n 2.
        cmdlines[0] = draralinVar + "utilities" + MAEFileUtils.separator + "canvasMDS ";

        cmdlines[0] += "  -noHeader ";
        cmdlines[0] += " -icsv " + m_tmpInFile;
        cmdlines[0] += " -o " + m_tmpOutFile;
        // The dimension setting is inserted as stored, without parsing.
        cmdlines[0] += " -n " + m_numberOfDimensions;

        // The matrix-mode command. Its -i argument is appended only after the matrix file has been
        // prepared below.
        cmdlines[1] = draralinVar + "utilities" + MAEFileUtils.separator + "canvasMDS ";

        cmdlines[1] += "  -noHeader ";
        // The lookup goes through thisObj so it sees the name possibly chosen above. A name that
        // is not found falls back to column 0.
        int columnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
        if (columnIndex < 0) { // not found, so just use first column
            columnIndex = 0;
        }
        final int columnIndexCopy = columnIndex;
        File matrixFile = null;
        // The matrix file gets a unique name in tmpDir. It is scheduled for deletion at JVM exit
        // and also registered for the normal cleanup.
        if (m_columnNameIsSet) {
            matrixFile = File.createTempFile("CanvasMDS_in_", ".mat", tmpDir);
            matrixFile.deleteOnExit();
            allTempFiles.add(matrixFile);
            // Only the bare file name is kept, because the utility runs with tmpDir as its working
            // directory.
            m_fn_columnName = matrixFile == null ? "" : matrixFile.getName();
        }

        long prevMatrixTime = System.currentTimeMillis();
        HashMap<String, String> keyToTitle = null;
        if (m_columnNameIsSet) {
            logger.info("Preparing input file '" + matrixFile.getAbsolutePath()
                    + "'");
            // At least one row is required because the first row's matrix cell decides how the
            // file is produced.
            if (inData[0].getRowCount() == 0) {
                throw new Exception("Input table has no rows; a matrix column needs at least one row");
            }
            // Only the first row's cell is examined. If it refers to a matrix already saved on
            // disk, that file is copied byte for byte into the temp file. Otherwise the in-memory
            // matrix is serialised with writeTypeToFileFromColumn.
            if (((CanvasMatrixCell) inData[0].iterator().next().getCell(columnIndex)).isSavedAsFile()) {
                // just copy it to temp directory
                String filename = ((CanvasMatrixCell) inData[0].iterator().next().getCell(columnIndex)).getFileName();
                // A missing source file sets the error status and runs the cancel hook before
                // throwing, so the views reflect the failure.
                if (!(new File(filename).exists())) {
                    logger.error("Matrix file '" + filename + "' does not exist.");
                    setStatus(Status.ERROR);
                    beforeCanceledException();
                    throw new Exception("Matrix file '" + filename + "' does not exist.");
                }

                InputStream in = new FileInputStream(filename);
                OutputStream out = null;
                // The finally block closes the input stream in all cases, and the output stream
                // only if it was opened. A failed FileOutputStream constructor leaves out null.
                try {
                out = new FileOutputStream(matrixFile);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // The read call returns -1 at end of file. The loop writes only the bytes actually
                // read in each pass, at most 1024 at a time.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
                }

            } else {
                // write the in-memory matrix value to temporary file
                MAEFileUtils.writeTypeToFileFromColumn(matrixFile, inData[0],
                        columnIndex, (HashMap)keyToTitle, false, m_exec, smilesColToMolCol[0], this.m_columnName);
            }
            // Logs the preparation time in seconds. For example, 2500 ms is logged as 2.5.
            logger.info("Finished preparing file time "
                    + ((System.currentTimeMillis() - prevMatrixTime) / 1000.0)
                    + " seconds");
        }

        // In CSV mode this may still hold a name from an earlier run, but cmdlines[1] is only
        // launched in matrix mode.
        cmdlines[1] += " -i " + m_fn_columnName;

        cmdlines[1] += " -o " + m_tmpOutFile;
        cmdlines[1] += " -n " + m_numberOfDimensions;

        // These values are copied into final locals because the anonymous thread classes below can
        // only read local variables that do not change.
        final BufferedDataTable[] finData = inData;

        final boolean m_columnNameIsSet_f = m_columnNameIsSet;
        final boolean m_columnNameIsNotSet_f = m_columnNameIsNotSet;
        final boolean m_includeMolecule_f = m_includeMoleculeR;
        final boolean m_includeInput_f = m_includeInputR;

        // The exec thread runs exactly one of the two command lines, since the two flags are
        // complements. An IOException is kept and rethrown by execute; an InterruptedException is
        // only printed, and a failed run shows up later as a missing or empty output file.
        final IOException[] execError = new IOException[1];
        // The worker thread launches and waits for the utility. The main thread joins it below, so
        // the launch runs in parallel with the view updates.
        final Thread execThread = new Thread() {

            @Override
            public void run() {
                // Holds whichever process was launched, so the shared slot can be set once after
                // either branch.
                Process proc = null;
                try {

                    int rowNumber = 1;

                    if (m_columnNameIsNotSet_f) {
                        long prevTime0 = System.currentTimeMillis();
                        logger.info(getDateString() + ": Running cmdline[0]='="
                                + cmdlines[0] + "'");
                        String[] execArr0 = { cmdlines[0] };
                        if (MAEFileUtils.isWindows) {
                            if (useWinRun[0]) {
                                // With the winrun launcher, everything up to and including the
                                // first "run " is dropped. For example, "x run canvasMDS -n 2"
                                // becomes "canvasMDS -n 2".
                                if (execArr0[execArr0.length - 1].indexOf("run ") >= 0) {
                                    execArr0[execArr0.length - 1] = execArr0[execArr0.length - 1].substring(execArr0[execArr0.length - 1].indexOf("run ") + 4);
                                }
                                // The launcher scripts are unpacked into the scripts directory
                                // only if they are not already there. The quoted path to
                                // winrun.bat is then placed in front of the command.
                                MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
                                MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
                                execArr0 = new String[] {
                                        "'"
                                                + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
                                                + MAEFileUtils.separator
                                                + "winrun.bat' "
                                                + execArr0[execArr0.length - 1] };
                            } else if (useWinNothing[0]) {
                                execArr0[execArr0.length - 1] = execArr0[execArr0.length - 1];
                                execArr0 = new String[] { execArr0[execArr0.length - 1] };
                            } else if (useWinSh[0]) {
                                // write the command line to a shell script and run it with sh
                                File inFile = File.createTempFile(
                                        "ChemExternalTool_in_sh_",
                                        ".sh", tmpDir);
                                allTempFiles.add(inFile);
                                FileWriter fw = new FileWriter(inFile);
                                fw.write(MAEFileUtils.convertFileName(execArr0[execArr0.length - 1]));
                                fw.close();
                                execArr0[execArr0.length - 1] = "sh \""
                                        + inFile.getAbsolutePath() + "\"";
        
                            } else {
                                // The default Windows launch converts the file names in the
                                // command, then prefixes it with the quoted run.bat from the
                                // scripts directory.
                                execArr0[execArr0.length - 1] = MAEFileUtils.convertFileName(execArr0[execArr0.length - 1]);
                                MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                                execArr0 = new String[] {
                                        "'"
                                                + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
                                                + MAEFileUtils.separator
                                                + "run.bat' "
                                                + execArr0[execArr0.length - 1] };
                            }
                            logger.info("WINDOWS: '"
                                    + execArr0[execArr0.length - 1] + "'");
                        }
                        // A single command string goes through MAEFileUtils.exec, while an array
                        // goes to Runtime.exec. Both use tmpDir as the working directory, so the
                        // relative input and output names resolve there.
                        if (execArr0.length == 1) {
                            proc = MAEFileUtils.exec(execArr0[0], null,
                                    tmpDir);
                        } else {
                            proc = Runtime.getRuntime().exec(execArr0, null,
                                    tmpDir);
                        }
                        // The process is stored before waiting so the view-updater thread can read
                        // its streams while it runs.
                        procs[0] = proc;
                  
                        // The thread blocks until the utility exits. A cancel observed afterwards
                        // returns at once, skipping the timing log and leaving the shared process
                        // slot unset.
                        proc.waitFor();
                        if (m_isCanceled) {
                            return;
                        }

                        logger.info("Completed time "
                                + ((System.currentTimeMillis() - prevTime0) / 1000.0)
                                + " seconds");
                    }
                    // This is the matrix-mode counterpart of the block above. It follows the same
                    // launcher rules using slot 1 of each launcher array and of procs.
                    if (m_columnNameIsSet_f) {
                        long prevTime1 = System.currentTimeMillis();
                        logger.info(getDateString() + ": Running cmdline[1]='="
                                + cmdlines[1] + "'");
                        String[] execArr1 = { cmdlines[1] };
                        if (MAEFileUtils.isWindows) {
                            if (useWinRun[1]) {
                                // Same "run " stripping as for slot 0. For example, "a run
                                // canvasMDS -i m.mat" becomes "canvasMDS -i m.mat".
                                if (execArr1[execArr1.length - 1].indexOf("run ") >= 0) {
                                    execArr1[execArr1.length - 1] = execArr1[execArr1.length - 1].substring(execArr1[execArr1.length - 1].indexOf("run ") + 4);
                                }
                                MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
                                MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
                                execArr1 = new String[] {
                                        "'"
                                                + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
                                                + MAEFileUtils.separator
                                                + "winrun.bat' "
                                                + execArr1[execArr1.length - 1] };
                            } else if (useWinNothing[1]) {
                                execArr1[execArr1.length - 1] = execArr1[execArr1.length - 1];
                                execArr1 = new String[] { execArr1[execArr1.length - 1] };
                            } else if (useWinSh[1]) {
                                // write the command line to a shell script and run it with sh
                                File inFile = File.createTempFile(
                                        "ChemExternalTool_in_sh_",
                                        ".sh", tmpDir);
                                allTempFiles.add(inFile);
                                FileWriter fw = new FileWriter(inFile);
                                fw.write(MAEFileUtils.convertFileName(execArr1[execArr1.length - 1]));
                                fw.close();
                                execArr1[execArr1.length - 1] = "sh \""
                                        + inFile.getAbsolutePath() + "\"";
        
                            } else {
                                execArr1[execArr1.length - 1] = MAEFileUtils.convertFileName(execArr1[execArr1.length - 1]);
                                MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                                execArr1 = new String[] {
                                        "'"
                                                + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
                                                + MAEFileUtils.separator
                                                + "run.bat' "
                                                + execArr1[execArr1.length - 1] };
                            }
                            logger.info("WINDOWS: '"
                                    + execArr1[execArr1.length - 1] + "'");
                        }
                        if (execArr1.length == 1) {
                            proc = MAEFileUtils.exec(execArr1[0], null,
                                    tmpDir);
                        } else {
                            proc = Runtime.getRuntime().exec(execArr1, null,
                                    tmpDir);
                        }
                        procs[1] = proc;
                  
                        // As with slot 0, a cancel seen after the process exits ends the thread
                        // without further logging.
                        proc.waitFor();
                        if (m_isCanceled) {
                            return;
                        }

                        logger.info("Completed time "
                                + ((System.currentTimeMillis() - prevTime1) / 1000.0)
                                + " seconds");
                    }
                    // Records the finished process in the slot shared with the view-update helper.
                    m_procArr[0] = proc;

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    execError[0] = ioe;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        };

        // Wires the single view. Process 0's stream selector 2 feeds view 0, and process 1's
        // stream selector 2 is appended to view 0. The view shows output from whichever command
        // ran.
        this.viewIsStream[0] = true;
        this.viewStream[0] = 2;
        this.viewStreamFromExec[0] = 0;
        this.addToViewIsStream[0] = true;
        this.addToViewStream[0] = 2;
        this.addToViewStreamFromExec[0] = 1;
        this.addToViewStreamViewNumber[0] = 0;

        // Initially set all views to be blank
        for (int viewIdx = 0; viewIdx < viewText.length; viewIdx++) {
            viewText[viewIdx] = "";
        }

        // Clears stream handles left from an earlier run so the helpers open fresh ones.
        for (int viewIdx = 0; viewIdx < viewFilesIS.length; viewIdx++) {
            viewFilesIS[viewIdx] = null;
            viewFilesIS2[viewIdx] = null;
        }
        for (int viewIdx = 0; viewIdx < addToViewFilesIS.length; viewIdx++) {
            addToViewFilesIS[viewIdx] = null;
            addToViewFilesIS2[viewIdx] = null;
        }

        // Marks the node as running and tells listeners before any process starts, so the view
        // shows the running status right away.
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;

        m_status = "Running...";

        notifyViews(this);

        // The worker is started before the updater exists. The updater receives the worker thread
        // and polls it, so it can tell when the run ends.
        execThread.start();
        // Cleared so the new updater thread is not stopped at once by a flag left from a previous
        // run.
        m_stopThread[0] = false;
        m_thread[0] = new Thread() {
            @Override
            public void run() {
                // Updates the views while the executable thread runs
                MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,
                        execThread, viewIsStream, viewStream, viewFilesIS,
                        viewFilesIS2, viewTextIsHTML, viewStreamFromExec,
                        beforeViewText, afterViewText, procs,
                        addToViewFiles, addToViewFilesIS, addToViewFilesIS2,
                        addToViewIsStream, addToViewStream,
                        addToViewStreamViewNumber, execISout, execISerr,
                        executableHasViewThatReadsFromStream, viewFiles,
                        addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);
            }
        };
        // The slot is cleared only after the worker starts; the worker fills it once its process
        // exits.
        m_procArr[0] = null;
        m_thread[0].start();

        // Wait for the executable thread to stop on it's own
        try {

            // Any Throwable from joining the worker is ignored, so execution still goes on to join
            // the view thread and clean up.
            execThread.join();
        } catch (Throwable t) {
            // Do nothing
        }
        if (m_thread[0] != null) {
            // The view updater is joined after the worker. Both shared slots are then cleared, so
            // no thread references remain once execute continues.
            m_thread[0].join();
        }
        m_thread[0] = null;
        m_procArr[0] = null;
        // Final view update after the executable has finished
        MAEFileUtils.checkAndUpdateViews(this, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
                viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
                viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles,
                executableHasViewThatReadsFromStream, execISout, execISerr, procs);

        // A cancel during the run closes readers and view streams. It deletes temp files only if
        // the delete.temp preference is set, then runs the cancel hook and throws.
        if (m_isCanceled) {
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                MAEFileUtils.clearFiles(allTempFiles);
            }

            beforeCanceledException();
            throw new Exception("Canceled");
        }

        // An IO failure from the worker follows the same cleanup, sets the error status, and
        // rethrows the original exception.
        if (execError[0] != null) {
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                MAEFileUtils.clearFiles(allTempFiles);
            }
            setStatus(Status.ERROR);
            throw execError[0];
        }

        boolean redoDataTableSpec[] = new boolean[1];
        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        // Column creators are added in exactly the order the cells are added per row. That order
        // is: input column 0 or all input columns, then name, then one Double column per output
        // header field.
        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];

        for (int i = 0; i < dataColumnSpecCreators.length; i++) {
            dataColumnSpecCreators[i] = new Vector();
        }

        DataColumnSpecCreator dcsc = null;

        // The molecule option copies input column 0's spec, type included, under a name with the
        // suffix _input.
        if (m_includeMolecule_f) {
            DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(
                    inData[0].getDataTableSpec().getColumnSpec(0));

            tmpDCSP.setName(inData[0].getDataTableSpec().getColumnSpec(0).getName()
                    + "_input");
            dataColumnSpecCreators[0].add(tmpDCSP);
        }
        // Every input column keeps its type and gets the suffix _input. For example, ID becomes
        // ID_input, so the copies do not clash with the name column.
        if (m_includeInput_f) {
            for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
                String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();
                DataColumnSpecCreator tmpDCSP;
                dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(
                        inData[0].getDataTableSpec().getColumnSpec(inDataVal)));
                tmpDCSP.setName(oldColumnName + "_input");
            }
        }

        try {

            // Only the header of the utility's output is read here. A missing file, or an empty
            // one whose header is null, fails inside this try and is reported as missing output.
            BufferedReader csv_reader = new BufferedReader(
                    new FileReader(new File(tmpDir
                            + MAEFileUtils.separator + m_tmpOutFile)));
            allTempReaders.add(csv_reader);
            String csv_header = csv_reader.readLine();
            StringTokenizer csvST = new StringTokenizer(csv_header, ",");
            // The first header field is replaced by a String column called name. Each remaining
            // field becomes a Double column named after that field.
            csvST.nextToken(); // skip the first header column, output as "name"

            dataColumnSpecCreators[0].add(new DataColumnSpecCreator(
                    "name", DataType.getType(StringCell.class)));
            while (csvST.hasMoreTokens()) {
                String csvToken = csvST.nextToken();
                // Quoted header fields are unquoted. A field split by a comma inside quotes is
                // joined again by reading up to the closing quote. For example, "a,b" arrives as
                // the token "a, gains ,b to become "a,b, and ends up as a,b. The final
                // nextToken(",") restores the comma delimiter and consumes the leftover closing
                // quote.
                if (csvToken.startsWith("\"")) {
                    if (csvToken.endsWith("\"")) {
                        csvToken = csvToken.substring(1, csvToken.length() - 1);
                    } else {
                        csvToken += csvST.nextToken("\"");
                        csvToken = csvToken.substring(1, csvToken.length());
                        csvST.nextToken(",");
                    }
                }
                dataColumnSpecCreators[0].add(new DataColumnSpecCreator(
                        csvToken, DataType.getType(DoubleCell.class)));
            }
        } catch (Exception ex) {
            // Header failure path. It sets the error status and waits for any live view thread so
            // the view text is final. It then notifies listeners, logs the view text, and cleans
            // up before throwing.
            JobHostManager.checkScriptsVariable(logger);
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            if (m_thread[0] != null) {
                if (m_thread[0].isAlive()) {
                    m_thread[0].join();
                }
            }
         
            notifyViews(this);

            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                MAEFileUtils.clearFiles(allTempFiles);
            }
            throw new Exception("Output files not found.");
        }

        BufferedDataContainer[] bdc = new BufferedDataContainer[outputBT.length];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[outputBT.length][];

        {
            // The helper turns the creators into column specs and one open container per output
            // table. Both arrays are filled in place.
            MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
        }

        int rowID = 0;
        int colID = 0;

        long prevOutputTime = System.currentTimeMillis();
        logger.info("Preparing output");

        // Separate iterators over the same input are used for molecule cells, input cells and row
        // keys, so each advances exactly once per output row.
        RowIterator moleculeRows = inData[0].iterator();

        RowIterator inputRows = inData[0].iterator();

        BufferedReader outputReader = null;
        ByteCountingStream outputCounter = null;

        // output reader is the file reader for the CSV output
        {
            // Checks separately for the output file before opening a second reader on it for the
            // data rows.
            File outputFile = new File(tmpDir + MAEFileUtils.separator
                    + m_tmpOutFile);
            if (!outputFile.exists()) {
                // must have crashed or had some other error
                JobHostManager.checkScriptsVariable(logger);

                m_isComplete = false;
                m_isCanceled = false;
                m_isRunning = false;
                m_isError = true;
                m_status = "Error";
                if (m_thread[0] != null) {
                    if (m_thread[0].isAlive()) {
                        m_thread[0].join();
                    }
                }

                notifyViews(this);
                MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                throw new Exception("Output file '" + m_tmpOutFile
                        + "' not found");
            }

            outputCounter = new ByteCountingStream(new FileInputStream(
                    outputFile));
            outputReader = new BufferedReader(new InputStreamReader(
                    outputCounter));
            allTempReaders.add(outputReader);

            // Skip the header line
            outputReader.readLine();
        }

        boolean continueToNextRow = true;
        boolean anyOutput = false;
        rowID = 0;
        colID = 0;

        // Output rows reuse the input row keys. Generated keys of the form Row<n> are used only
        // once the input rows run out.
        RowIterator keyRows = null;
        HashSet<String> allRowKeys = new HashSet<String>();
        if (inData.length > 0) {
            keyRows = inData[0].iterator();
        }

        // Each pass pairs one output CSV line with the next input row. The loop ends when the
        // input rows or the output lines run out, whichever comes first.
        while (continueToNextRow) {
            hasErrorsForLine[0] = false;
            DataRow keyRow = keyRows != null ? (keyRows.hasNext() ? keyRows.next() : null) : null;

            RowKey rk = null;
            rk = keyRow != null ? keyRow.getKey() : new RowKey("Row" + rowID);

            // if it's already there, add until we get a key.
            while (allRowKeys.contains(rk.toString())) {
                rowID++;
                rk = keyRow != null ? keyRow.getKey() : new RowKey("Row" + rowID);
            }

            allRowKeys.add(rk.toString());

            Vector allDataCells = new Vector();

            // With molecule inclusion, running out of input rows ends the loop, so extra output
            // lines without a matching input row are dropped.
            if (m_includeMolecule_f) {
                if (moleculeRows.hasNext()) {
                    DataRow dr = moleculeRows.next();
                    allDataCells.add(dr.getCell(0));
                } else {
                    continueToNextRow = false;
                }
            }

            if (m_includeInput_f) {
                if (inputRows.hasNext()) {
                    DataRow dr = inputRows.next();
                    for (int cellNumber = 0; cellNumber < dr.getNumCells(); cellNumber++) {
                        allDataCells.add(dr.getCell(cellNumber));
                    }
                } else {
                    continueToNextRow = false;
                }
            }

            // A read failure is treated the same as end of file and passed to the helper as no
            // line.
            String dataLine = "";
            boolean readDataLine = false;
            try {
                dataLine = outputReader.readLine();
                readDataLine = dataLine != null;
            } catch (Exception readEx) {
                readDataLine = false;
            }
            // The flag is wrapped in an array so the helper can change it. The helper appends the
            // parsed cells after the copied input cells, sets the per-line error flag, and returns
            // the updated anyOutput value.
            boolean[] continueToNextRowARR = { continueToNextRow };
            anyOutput = MAEFileUtils.fillOneCSVRowFromString(readDataLine, dataLine, false, outputReader, true, allDataCells, dataColumnSpecCreators[0].size(), ",", allColumnSpecs[0], hasErrorsForLine, 0, continueToNextRowARR, anyOutput, m_thread, logger, viewShouldLogOnError, viewText);
            continueToNextRow = continueToNextRowARR[0];

            boolean isCan = false;
            try {
                // Cancellation is checked once per output row. A cancel here gets the same cleanup
                // as a cancel during the run, plus a status update before throwing.
                exec.checkCanceled();
            } catch (CanceledExecutionException cee) {
                isCan = true;
            }

            if (isCan) {
                MAEFileUtils.clearReaders(allTempReaders);
                MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
                if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                    MAEFileUtils.clearFiles(allTempFiles);
                }
                m_isRunning = false;
                m_status = "Canceled";
                m_isCanceled = true;
             
                notifyViews(this);
                beforeCanceledException();
                throw new Exception("Canceled");
            }

            if (continueToNextRow) {
                anyOutput = true;
                // Create the DataCell array that will be translated to a DataRow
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

                // A row with errors marks the run as having errors. The all-errors summary stays
                // true only until the first row that parses cleanly.
                if (hasErrorsForLine[0]) {
                    hasErrors[0] = true;
                }
                if (hasAllErrors[0] && !hasErrorsForLine[0]) {
                    hasAllErrors[0] = false;
                }
            } else {
                break;
            }
        }

        // No emitted row counts as a failed run and gets the same error handling and message as an
        // unreadable header.
        if (!anyOutput) {
            JobHostManager.checkScriptsVariable(logger);

            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            if (m_thread[0] != null) {
                if (m_thread[0].isAlive()) {
                    m_thread[0].join();
                }
            }

            notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                MAEFileUtils.clearFiles(allTempFiles);
            }
            throw new Exception("Output files not found.");
        }

        logger.info("Finished preparing output: time "
                + ((System.currentTimeMillis() - prevOutputTime) / 1000.0)
                + " seconds");

        // The helper closes the containers into the output tables. The redo flag is passed through
        // for it to use.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

        // Clear all readers here before files are deleted below.
        MAEFileUtils.clearReaders(allTempReaders);

        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

        // Delete all temporary files from the system
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            MAEFileUtils.clearFiles(allTempFiles);
        }

        // Success path. It reports full progress, marks the node finished and notifies the views,
        // then clears the stored context and records the end time.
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
     * Static, so the worker and view threads log through the same logger as the model.
     */
    public static NodeLogger logger = NodeLogger.getLogger(CanvasMDSNodeModel.class);

    /**
     * Set by the dialog or loaded settings, but execute and configure may replace it with an
     * automatically found matrix column, or clear it when the column no longer exists.
     */
    String m_columnName;
    String m_fn_columnName;

    boolean m_useMatrixColumn;
    boolean m_includeMolecule;
    boolean m_includeInput;

    String m_scalingMethod;

    /**
     * Public and kept as text. It is used unchanged in both command lines and parsed to an int
     * only by configure.
     */
    public String m_numberOfDimensions;

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        Vector<String> invalidSettingsStrings = new Vector<String>();

        // Same stale-name clearing as in execute, so a renamed or removed column does not stay
        // selected.
        if (inSpecs != null && inSpecs[0] != null && m_columnName != null
                && inSpecs[0].getColumnSpec(m_columnName) == null) {
            m_columnName = null; // column name is specified, but column doesn't exist
            // Therefore, let plug-in try to fix it by finding a column that
            // matches CanvasMatrixValue type
        }
        // This differs from execute: when the name is blank, the first CanvasMatrix column is
        // picked and matrix mode is switched on, whatever the previous flag was. Connecting a
        // table that has a matrix column therefore enables matrix mode.
        if (m_columnName == null || m_columnName.trim().length() == 0) {
            // just find any column that is CanvasMatrix type that we can use
            // since it wasn't specified.
            for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
                DataType dt = inSpecs[0].getColumnSpec(i).getType();
                if (dt.isCompatible(CanvasMatrixValue.class)) {
                    m_columnName = inSpecs[0].getColumnSpec(i).getName();
                    m_useMatrixColumn = true;
                    break;
                }
            }
        }

        boolean m_columnNameIsSet = true;
        // Unlike execute, an unusable column does not throw here. It only means the predicted
        // layout is the CSV one.
        if (m_columnName == null || m_columnName.trim().length() == 0
                || inSpecs == null || inSpecs[0] == null
                || inSpecs[0].getColumnSpec(m_columnName) == null
                || !inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(CanvasMatrixValue.class)) {
            m_columnNameIsSet = false;
        }

        
        m_columnNameIsSet = m_columnNameIsSet && m_useMatrixColumn; // also check that the canvas matrix is turned on
        
        boolean m_columnNameIsNotSet = !m_columnNameIsSet;
        // Same inclusion rules as execute, so the predicted columns match the ones execute builds.
        boolean m_includeMolecule_f = m_columnNameIsNotSet && m_includeMolecule && !m_includeInput; // don't set it to be included from the input if it wasn't applied to anything
        boolean m_includeInput_f = m_columnNameIsNotSet && m_includeInput; // don't set it to be included from the input if it wasn't applied to anything

        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];

        for (int i = 0; i < dataColumnSpecCreators.length; i++) {
            dataColumnSpecCreators[i] = new Vector();
        }

        DataColumnSpecCreator dcsc = null;

        // Without an input spec, only the name and dimension columns can be predicted.
        if (inSpecs.length == 0) {
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator(
                    "name", DataType.getType(StringCell.class)));

            // An unparsable dimension setting keeps the default. For example, "3" gives DIM1 to
            // DIM3, while "abc" gives DIM1 and DIM2. A negative number gives no dimension columns.
            int numDims = 2;
            try {
                numDims = Integer.valueOf(m_numberOfDimensions);
            } catch (Exception ex) {
                // It is ok if the integer is invalid or not present, it'll just default to 2.
            }
            for (int i = 0; i < numDims; i++) {
                dataColumnSpecCreators[0].add(new DataColumnSpecCreator(
                        "DIM" + (i + 1), DataType.getType(DoubleCell.class)));
            }

        } else {
            if (m_includeMolecule_f) {
                DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(
                        inSpecs[0].getColumnSpec(0));

                tmpDCSP.setName(inSpecs[0].getColumnSpec(0).getName() + "_input");
                dataColumnSpecCreators[0].add(tmpDCSP);
            }
            if (m_includeInput_f) {
                for (int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++) {
                    String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
                    DataColumnSpecCreator tmpDCSP;
                    dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(
                            inSpecs[0].getColumnSpec(inDataVal)));
                    tmpDCSP.setName(oldColumnName + "_input");
                }
            }

            // Dimension columns are predicted as DIM1, DIM2 and so on. The execute method instead
            // names them from the utility's output header, so this layout is a prediction based on
            // the settings alone.
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator(
                    "name", DataType.getType(StringCell.class)));

            int numDims = 2;
            try {
                numDims = Integer.valueOf(m_numberOfDimensions);
            } catch (Exception ex) {
                // It is ok if the integer is invalid or not present, it'll just default to 2.
            }
            for (int i = 0; i < numDims; i++) {
                dataColumnSpecCreators[0].add(new DataColumnSpecCreator(
                        "DIM" + (i + 1), DataType.getType(DoubleCell.class)));
            }
        }

        // Joins collected messages with " and ". For example, two messages a and b produce "a and
        // b" in a single InvalidSettingsException.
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

        // Builds one table spec per output table from its creators, in order. A table with no
        // creators keeps a null spec.
        DataTableSpec[] dts = new DataTableSpec[1];
        for (int i = 0; i < dts.length; i++) { // i iterates through data tables
            if (dataColumnSpecCreators[i].size() > 0) {
                DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
                int j = 0;
                Enumeration en = dataColumnSpecCreators[i].elements();
                while (en.hasMoreElements()) {
                    dcsc = (DataColumnSpecCreator) en.nextElement();
                    allDataColumnSpecsForTable[j] = dcsc.createSpec();
                    j++;
                }
                dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
            }
        }

        return dts;
    }

    /// Save and Load Settings code ///////////////////////////////////////
    static String CFG_COLUMN_NAME = "column_name";
    static String CFG_USE_COLUMN_AS_MATRIX = "use_column_as_matrix";
    static String CFG_INCLUDE_MOLECULE = "include_molecule";
    static String CFG_INCLUDE_INPUT = "include_input";
    static String CFG_SCALING_METHOD = "scaling_method";
    static String CFG_NUMBER_OF_DIMENSIONS = "number_of_dimensions";
    
    /**
     * One entry per view. The constructor sizes these arrays, and they are persisted through the
     * internals file.
     */
    public boolean[] viewShouldLogOnError;

    public boolean[] viewTextIsHTML;
    public String[] beforeViewText;
    public String[] viewText;
    public String[] afterViewText;
    public long m_endOfExecutionTime;
    public InputStream[] viewFilesIS;
    public InputStream[] viewFilesIS2;
    public InputStream[] addToViewFilesIS;
    public InputStream[] addToViewFilesIS2;
    public InputStream[] execISout;
    public InputStream[] execISerr;

    /**
     * The view-updater thread slot. Execute and the error paths join it if it is still alive
     * before notifying the views.
     */
    Thread[] m_thread;
    public Process[] m_procArr;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Stores the current field values, so a column picked automatically by configure or
        // execute is saved as if chosen by hand.
        settings.addString(this.CFG_COLUMN_NAME, this.m_columnName);
        settings.addBoolean(this.CFG_USE_COLUMN_AS_MATRIX, this.m_useMatrixColumn);
        settings.addBoolean(this.CFG_INCLUDE_MOLECULE, this.m_includeMolecule);
        settings.addBoolean(this.CFG_INCLUDE_INPUT, this.m_includeInput);
        settings.addString(this.CFG_SCALING_METHOD, this.m_scalingMethod);
        settings.addString(this.CFG_NUMBER_OF_DIMENSIONS, this.m_numberOfDimensions);
        
     
        // Also records the plug-in's bundle version header, which the load and validate methods
        // compare only for logging.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
     

        // Log the plug-in version the node was saved with, for debugging.
        String loadedVersionString = "";
        // The saved version is read only for an information log line. Any failure, including a
        // missing key, is ignored.
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
            // This is ok for old nodes.
        }
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            } else {
                if (!currentVersionString.equals(loadedVersionString)) {
                    logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
                }
            }
        } catch (Exception ex) {
            // this is just for information purposes anyway
        }
        
        // Column name, matrix flag and scaling method are optional, and a missing key keeps the
        // current value. The two inclusion flags and the dimension count are required and throw
        // when absent.
        try {
            this.m_columnName = settings.getString(this.CFG_COLUMN_NAME);
        } catch (Exception ex) {
            // This can be missing for old nodes.
        }
        try {
            this.m_useMatrixColumn = settings.getBoolean(this.CFG_USE_COLUMN_AS_MATRIX);
        } catch (InvalidSettingsException ex) {
            // This can be missing for old nodes.
        }
        this.m_includeMolecule = settings.getBoolean(this.CFG_INCLUDE_MOLECULE);
        this.m_includeInput = settings.getBoolean(this.CFG_INCLUDE_INPUT);
        try {
            this.m_scalingMethod = settings.getString(this.CFG_SCALING_METHOD);
        } catch (InvalidSettingsException ex) {
            // it's ok if this is not there for old nodes.
        }
        this.m_numberOfDimensions = settings.getString(this.CFG_NUMBER_OF_DIMENSIONS);

        // Restore the view texts and the status, if they were saved
        try {
            // Everything is read inside one try block. The first missing key stops restoring,
            // leaving the entries read before it in place and later ones unchanged.
            for (int i = 0; i < viewText.length; i++) {
                viewText[i] = settings.getString("view_" + i);
                beforeViewText[i] = settings.getString("bview_" + i);
                afterViewText[i] = settings.getString("aview_" + i);
                viewTextIsHTML[i] = settings.getBoolean("hview_" + i);
            }
            m_status = settings.getString("status_setting");
            m_isRunning = settings.getBoolean("isrunning_setting");
            m_isCanceled = settings.getBoolean("iscanceled_setting");
            m_isComplete = settings.getBoolean("iscomplete_setting");
            m_isError = settings.getBoolean("iserror_setting");
        } catch (InvalidSettingsException ex) {
            // Missing view settings are ignored.
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Log the plug-in version the node was saved with, for debugging.
        String loadedVersionString = "";
        // Mirrors loadValidatedSettingsFrom without assigning anything. The getters are called
        // only so required keys throw when missing.
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
            // This is ok for old nodes.
        }
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            } else {
                if (!currentVersionString.equals(loadedVersionString)) {
                    logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
                }
            }
        } catch (Exception ex) {
            // this is just for information purposes anyway
        }
     
        try {
            settings.getString(this.CFG_COLUMN_NAME);
        } catch (Exception ex) {
            // This can be missing for old nodes.
        }
        try {
            settings.getBoolean(this.CFG_USE_COLUMN_AS_MATRIX);
        } catch (InvalidSettingsException ex) {
            // This can be missing for old nodes.
        }
        // These three keys are the required ones. The getters are called only so a missing key
        // throws InvalidSettingsException before loading starts.
        settings.getBoolean(this.CFG_INCLUDE_MOLECULE);
        settings.getBoolean(this.CFG_INCLUDE_INPUT);
        try {
            settings.getString(this.CFG_SCALING_METHOD);
        } catch (InvalidSettingsException ex) {
            // it's ok if this is not there for old nodes.
        }
        settings.getString(this.CFG_NUMBER_OF_DIMENSIONS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

        try {
            // The internals file is optional, and if it is absent the status and view fields are
            // left as they are. Each view's text is read from a nested config named view_<index>.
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
                for (int i = 0; i < viewText.length; i++) {
                    Config subConfig = config.getConfig("view_" + i);
                    viewText[i] = subConfig.getString("view");
                    beforeViewText[i] = subConfig.getString("bview");
                    afterViewText[i] = subConfig.getString("aview");
                    viewTextIsHTML[i] = subConfig.getBoolean("hview");
                }
            }
        } catch (InvalidSettingsException e) {
            // The framework signature allows only IO or cancel exceptions, so settings errors are
            // wrapped in an IOException that keeps the original as its cause.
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

        // Saves the status flags and, per view, a nested config with the text, before text, after
        // text and HTML flag. This is the layout loadInternals reads.
        NodeSettings config = new NodeSettings("CanvasMDS_internal");
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);
        for (int i = 0; i < viewText.length; i++) {
            Config subConfig = config.addConfig("view_" + i);
            if (viewText[i] != null) {
                // Form-feed characters are removed before saving, and the field itself is updated
                // as well. Null texts are saved as empty strings so loading always finds every
                // key.
                viewText[i] = viewText[i].replaceAll(String.valueOf('\f'),
                        "");
                subConfig.addString("view", viewText[i]);
            } else {
                subConfig.addString("view", "");
            }
            subConfig.addBoolean("hview", viewTextIsHTML[i]);
            if (beforeViewText[i] != null) {
                subConfig.addString("bview",
                        beforeViewText[i]);
            } else {
                subConfig.addString("bview", "");
            }
            if (afterViewText[i] != null) {
                subConfig.addString("aview",
                        afterViewText[i]);
            } else {
                subConfig.addString("aview", "");
            }
        }

        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);

    }

    /**
     * Clears the streams associated with the process procNum.
     * 
     * @param procNum
     *            the process number that should be cleared
     */
    public void clearProc(int procNum) {

        // The helper closes and resets the streams tied to the given process slot. It returns
        // whether view content changed, and listeners are notified only in that case.
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
        if (shouldNotify) {
            notifyViews(this);
         
        }
    }

    /**
     * Reloads the views associated with the process procNum.
     * 
     * @param procNum
     *            the process number that should be reloaded
     */
    public void reloadProc(int procNum) {

        // Delegates to the helper, passing all view-wiring arrays so the views tied to the given
        // process slot can reopen their files and streams.
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
    }
}
