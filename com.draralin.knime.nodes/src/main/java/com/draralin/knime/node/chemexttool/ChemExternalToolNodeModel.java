/*
 * Wraps a user-written shell script as a KNIME node with up to three input and three output ports.
 * execute writes each connected input column to temporary files and fills their names into the
 * script template, along with environment values, output file names and flow variables. It then
 * runs the script once, or once per row, on a worker thread while a second thread keeps the node's
 * view fed from the process streams. Afterwards it reads the output files back into tables through
 * NodeUtils. configure must run before execute because it sets the number of connected inputs, and
 * the many parallel arrays are shared by reference with MAEFileUtils helpers that read and write
 * them in place.
 */
package com.draralin.knime.node.chemexttool;

import com.draralin.knime.type.desmondtrajectory.DesmondValue;
import com.draralin.knime.type.glidegrid.GlideGridValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.IntValue;
import org.knime.core.data.RowIterator;
import org.knime.core.data.StringValue;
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
 * Both port sets come from createPorts with three slots; configure later decides how many inputs
 * are really connected. The array fields below are passed whole to MAEFileUtils, so their lengths
 * (three process slots, one view, two add-to-view entries) must match the fixed loop bounds used
 * in execute, saveInternals and loadInternals.
 */
public class ChemExternalToolNodeModel extends SchroNodeModel {
    /**
     * Assigned to this at the end of the constructor. The anonymous thread classes in execute pass
     * it to MAEFileUtils because, inside those classes, this refers to the thread rather than to
     * the model.
     */
    ChemExternalToolNodeModel thisObj = null;

    static String nodeName = "ChemExternalTool";

    /**
     * Process slots read by the MAEFileUtils view helpers. execute stores the single-script
     * process in slot 0 and each per-row process in slot 2, and only slot 0 is checked for a
     * non-zero exit value.
     */
    Process procs[] = new Process[3];

    boolean useWinRun[] = new boolean[3];

    boolean useWinSh[] = new boolean[3];

    boolean useWinNothing[] = new boolean[3];

    /**
     * The constructor sets this to true for all three slots. reloadProc, checkAndUpdateViews and
     * the monitor helper all receive it.
     */
    boolean executableHasViewThatReadsFromStream[] = new boolean[3];

    /**
     * This group of routing arrays for the view and the add-to-view streams is zeroed at the start
     * of every run and then given fixed values just before the threads start. Only MAEFileUtils
     * gives meaning to the numbers stored here.
     */
    int viewStreamFromExec[] = new int[1];

    int addToViewStreamFromExec[] = new int[2];

    int viewStream[] = new int[1];

    int addToViewStream[] = new int[2];

    int addToViewStreamViewNumber[] = new int[2];

    boolean viewIsStream[] = new boolean[1];

    boolean addToViewIsStream[] = new boolean[2];

    /**
     * File sources for the view and the add-to-view entries. execute resets them to null on each
     * run before the helpers bind any stream.
     */
    File viewFiles[] = new File[1];

    File addToViewFiles[] = new File[2];

    /**
     * Number of output ports. Every per-output loop in execute, and every array sized for outputs,
     * uses this value.
     */
    int m_maxOutports = 3;

    /**
     * The list against which configure checks each connected input column, through validateSpecs.
     */
    static String[] m_allowedInputTypes = {"Maestro","Sequence","Alignment","Smiles","Mol","Mol2","Sdf","Pdb","String","Integer","Double","Text","FingerPrint","CanvasMatrix","CanvasPLS","CanvasBayes","GlideGrid","Hypothesis .phypo","QSARModel","CMS","Trajectory"};

    static String[] m_allowedOutputTypes = {"Maestro","Sequence","Alignment","Smiles","Mol","Mol2","Sdf","Pdb","String","Integer","Double","Text","FingerPrint","CanvasMatrix","CanvasPLS","CanvasBayes","GlideGrid","Hypothesis .phypo","Surface","CMS","Trajectory","QSARModel"};

    static String CFG_NUM_INPORTS = "num_inports";

    /**
     * Set only by configure, from which input ports are connected (0 to 3). It is not written to
     * the settings, so execute depends on configure having run for the current inputs.
     */
    public int m_numInports;

    static String CFG_INPUT_COLUMN_NAMES = "input_column_names";

    /**
     * One column name per input port. configure validates it and may replace it. execute then
     * looks it up by name and fails if the column is no longer in the table.
     */
    String m_inputColumnNames[];

    static String CFG_FOR_EACH_ROW = "for_each_row";

    /**
     * The user's per-row choice. execute copies it into a local variable that it may override, so
     * this setting is never changed by a run.
     */
    boolean m_forEachRow;

    static String CFG_CMD_LINE = "cmd_line";

    /**
     * Script template. execute expands, in this order, $NAME environment references, then
     * %input_N% and %basename_N%, then %output_N% and %output_N|type|name%, and last
     * %flowvariable% placeholders. configure rejects the template when it is blank.
     */
    public String m_cmdLine;

    static String CFG_OUTPUT_TYPES = "output_types";

    /**
     * Type name of the first output column of each port. When m_useOutputColumnNames is off for a
     * port, the column's name is the default name TypeObject gives for this type.
     */
    String m_outputTypes[];

    static String CFG_USE_OUTPUT_COLUMN_NAMES = "use_output_column_names";

    /**
     * When false for a port, execute overwrites that port's entry in m_outputColumnNames with the
     * type's default name. That overwritten value is what later saves store.
     */
    boolean m_useOutputColumnNames[];

    static String CFG_OUTPUT_COLUMN_NAMES = "output_column_names";

    String m_outputColumnNames[];

    /**
     * Per-port layout string handed to NodeUtils.createDataTableSpec and prepareOutput. execute
     * works on a copy and forces "Output only" for ports that have no matching input.
     */
    String m_outputColumnStruct[];

    /**
     * Collects the basename of every input temp file made by processCmdLine and processCmdLines.
     * When the delete.temp preference is on, cleanup deletes each file in the temp directory whose
     * name starts with one of these basenames.
     */
    Vector<String> m_basenames;

    public static NodeLogger logger = NodeLogger
            .getLogger(ChemExternalToolNodeModel.class);

    /**
     * Passed together with viewText to logViewsOnError when the script exits non-zero, and to
     * prepareOutput while the output tables are built.
     */
    public boolean[] viewShouldLogOnError;

    /**
     * HTML flag for the single view. It is reset to false at each run and stored as "hview" by
     * saveInternals.
     */
    public boolean[] viewTextIsHTML;

    /**
     * Text shown before the view's stream content. It is reset to empty at each run and stored as
     * "bview".
     */
    public String[] beforeViewText;

    /**
     * The view's text. It is cleared at each run, filled by the MAEFileUtils helpers from the
     * process streams, and stored as "view" by saveInternals.
     */
    public String[] viewText;

    /**
     * Text shown after the view's stream content. It is reset to empty at each run and stored as
     * "aview".
     */
    public String[] afterViewText;

    /**
     * Time in milliseconds at which the last successful execute finished. It stays 0 until a run
     * succeeds and is not changed by failed or canceled runs.
     */
    public long m_endOfExecutionTime = 0;

    /**
     * The view and process stream arrays are bound by reloadProc and the helpers. execute closes
     * them through closeAllViewInputStreams on the success, cancel and error paths that follow the
     * run.
     */
    public InputStream[] viewFilesIS;

    public InputStream[] viewFilesIS2;

    public InputStream[] addToViewFilesIS;

    public InputStream[] addToViewFilesIS2;

    public InputStream[] execISout;

    public InputStream[] execISerr;

    /**
     * One-element holder for the monitor thread, so the anonymous classes and MAEFileUtils can
     * read and clear it by reference. execute sets it back to null once it has joined the thread.
     */
    Thread[] m_thread = new Thread[1];

    /**
     * One-element holder for the finished process. The worker thread writes it after its last
     * process has ended, and the monitor helper receives the same array.
     */
    public Process[] m_procArr = new Process[1];

    /**
     * Formats the current time as hour:minute:second followed by month.day.year. If that
     * formatting throws, it falls back to the locale's short-date, long-time format.
     */
    static String getDateString() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            // get the current date
            return sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ex) {
            return DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.LONG).format(Calendar.getInstance().getTime());

        }

    }

    /**
     * Has MAEFileUtils detach the view and stream arrays from the process slot procNum. Views are
     * notified only when the helper returns true.
     */
    public void clearProc(int procNum) {
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS,
                viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
                viewStream, viewText, addToViewStream,
                addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
                viewTextIsHTML, execISout, execISerr, logger, procNum);
        if (shouldNotify)
            notifyViews(this);
    }

    /**
     * Binds the view and stream arrays to the process now held in procs[procNum]. The per-row loop
     * calls clearProc, then stores the new process in the slot, then calls this, so the helper
     * always sees the new process.
     */
    public void reloadProc(int procNum) {
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
                addToViewStreamFromExec, viewStream, addToViewStream,
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
                viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
                viewFiles, addToViewFiles,
                executableHasViewThatReadsFromStream, execISout, execISerr,
                procs, procNum);
    }

    /**
     * Sets the defaults a new node starts with. There are no inputs until configure counts the
     * connected ports, every output type defaults to "Maestro", and every port starts in "Output
     * replaces Input" layout.
     */
    protected ChemExternalToolNodeModel() {
        super(SchroNodeModel.createPorts(3, new int[] { 1, 2, 3 }),
                SchroNodeModel.createPorts(3, new int[] { 1, 2, 3 }));

        // Defaults for the three per-slot flags: Windows run off, Windows shell on, nothing-mode
        // off.
        for (int i = 0; i < 3; i++)
            useWinRun[i] = false;

        for (int i = 0; i < 3; i++)
            useWinSh[i] = true;

        for (int i = 0; i < 3; i++)
            useWinNothing[i] = false;

        for (int i = 0; i < 3; i++)
            executableHasViewThatReadsFromStream[i] = true;

        // The routing arrays are created again here, with the same lengths as their field
        // initializers.
        viewStreamFromExec = new int[1];

        addToViewStreamFromExec = new int[2];

        viewStream = new int[1];

        addToViewStream = new int[2];

        addToViewStreamViewNumber = new int[2];

        viewIsStream = new boolean[1];

        addToViewIsStream = new boolean[2];

        viewFiles = new File[1];

        addToViewFiles = new File[2];

        m_maxOutports = 3;

        m_numInports = 0;
        // One empty input column name per possible port. configure replaces the entries for
        // connected ports through validateSpecs.
        m_inputColumnNames = new String[] { "", "", "" };
        m_forEachRow = false;
        m_cmdLine = "";
        m_outputTypes = new String[] { "Maestro", "Maestro", "Maestro" };
        // Java initializes this to all false, so each output port uses its type's default column
        // name until the user chooses otherwise.
        m_useOutputColumnNames = new boolean[3];
        m_outputColumnNames = new String[] { "", "", "" };
        m_outputColumnStruct = new String[] { "Output replaces Input",
                "Output replaces Input", "Output replaces Input" };

        m_basenames = new Vector<String>();

        viewShouldLogOnError = new boolean[1];

        viewTextIsHTML = new boolean[1];

        beforeViewText = new String[1];

        viewText = new String[1];

        afterViewText = new String[1];

        m_endOfExecutionTime = 0;

        // The view texts start empty rather than null, so the view and saveInternals see strings
        // from the start.
        for (int i = 0; i < 1; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = viewShouldLogOnError[i] = false;

        }
        viewFilesIS = new InputStream[1];
        viewFilesIS2 = new InputStream[1];
        addToViewFilesIS = new InputStream[2];
        addToViewFilesIS2 = new InputStream[2];
        execISout = new InputStream[3];

        execISerr = new InputStream[3];

        // The holders get their single element as null, so execute's join and clear logic sees a
        // defined state before the first run.
        m_thread = new Thread[1];

        m_thread[0] = null;

        m_procArr = new Process[1];

        m_procArr[0] = null;

        thisObj = this;
    }

    /**
     * Returns one grid file path per row when the column holds GlideGrid cells, and an empty array
     * otherwise. execute calls this for every connected input whatever its type, and
     * processCmdLine and processCmdLines use the result only for GLIDEGRID columns.
     */
    protected String[] prepareGlideGrids(BufferedDataTable inData,
            int columnIndex, Vector<File> allTempFiles, String tmpDirPath)
            throws Exception {
        // A negative index is clamped to 0, so the first column is inspected. execute has already
        // rejected negative indexes before it calls this.
        if (columnIndex < 0)
            columnIndex = 0;

        Vector<String> gridFileVect = new Vector<String>();
        DataType dt = inData.getDataTableSpec().getColumnSpec(columnIndex)
                .getType();

        // A column of any other type gives an empty array, not an error.
        if (!dt.isCompatible(GlideGridValue.class))
            return gridFileVect.toArray(new String[] {});

        RowIterator it = inData.iterator();
        while (it.hasNext()) {
            DataRow row = it.next();
            // The cast relies on the compatibility check above.
            GlideGridValue cell = (GlideGridValue) row.getCell(columnIndex);
            // A saved grid is written into a fresh subdirectory, chemexttool_ plus five random
            // characters, under the temp directory. Two rows whose grid files share a name
            // therefore do not overwrite each other.
            if (cell.isSaved()) {
                File gridDir = new File(tmpDirPath
                        + File.separator
                        + "chemexttool_"
                        + MAEFileUtils.randomAsciiString(5));
                gridDir.mkdirs();

                // The recorded path joins the new directory with the grid file's own name.
                gridFileVect.add(gridDir.toString() + File.separator
                        + cell.getGridFile().getName());
                cell.writeTo(gridDir);
            } else {
                // An unsaved grid is used from its current absolute path, and nothing is copied.
                gridFileVect.add(cell.getGridFile().getAbsolutePath());
            }
        }

        // Entries are in row order. processCmdLines relies on this when it reads entry rowNum - 1
        // for each row.
        return gridFileVect.toArray(new String[] {});
    }

    /**
     * Returns one path per row, the directory name plus separator plus name, for a DesmondValue
     * column, and an empty array for any other column type.
     */
    protected String[] prepareTrajectories(BufferedDataTable inData,
            int columnIndex, Vector<File> allTempFiles, String tmpDirPath)
            throws Exception {
        if (columnIndex < 0)
            columnIndex = 0;

        ArrayList<String> trjDirs = new ArrayList<String>();
        DataType dType = inData.getDataTableSpec().getColumnSpec(columnIndex)
                .getType();
        if (dType.isCompatible(DesmondValue.class)) {
            RowIterator it = inData.iterator();
            while (it.hasNext()) {
                DataRow row = it.next();
                DesmondValue cell = (DesmondValue) row.getCell(columnIndex);
                trjDirs.add(cell.getDirectoryName() + MAEFileUtils.separator
                        + cell.getName());
            }
        }

        return trjDirs.toArray(new String[] {});
    }

    /**
     * Writes every row of one input column into a single temp file and puts that file's name into
     * the command line. It returns the updated line and records the file's basename for cleanup.
     */
    protected String processCmdLine(String cmdline, String colPattern,
            String basenamePattern, int columnIndex,
            BufferedDataTable inData, NodeUtils.TypeEnum typeEnum, String ext,
            String[] gridFileNames, String trjBasenames[],
            Vector<File> allTempFiles, File tmpDirFile,
            HashMap<String, String> keyToTitle) throws Exception {
        // Java's createTempFile gives a name of the form ChemExternalTool_ plus random digits plus
        // ext in tmpDirFile. If ext is null the suffix becomes ".tmp".
        File tmpFile = File.createTempFile("ChemExternalTool_", ext,
                tmpDirFile);
        // Registered so the cleanup paths in execute delete it through clearFiles.
        allTempFiles.add(tmpFile);
        FileWriter fw = null;
        switch (typeEnum) {
        // Grid input becomes a list file with one grid path per line, in row order.
        case GLIDEGRID: {
            fw = new FileWriter(tmpFile);
            for (int i = 0; i < gridFileNames.length; i++) {
                fw.write(gridFileNames[i] + MAEFileUtils.newline);
            }
            fw.close();
            break;
        }
        case TRAJECTORY: {
            // for Trajectory we write one trajectory path per line
            fw = new FileWriter(tmpFile);
            for (String trjDir : trjBasenames) {
                fw.write(trjDir + MAEFileUtils.newline);
            }
            fw.close();
            break;
        }
        default: {
            // Passed to the writer empty and not read again here.
            HashMap<String, Integer> smilesColToMolCol = new HashMap<String, Integer>();
            // Titles are rewritten to row IDs whenever a map is supplied. execute always passes a
            // fresh map on this path, and later gives that same map to prepareOutput for the
            // output port with the same index.
            boolean changeInputTitleToRowID = (keyToTitle != null);
            MAEFileUtils.writeTypeToFileFromColumn(tmpFile, inData,
                    columnIndex, typeEnum, keyToTitle, changeInputTitleToRowID,
                    null, smilesColToMolCol, "", false);
            break;
        }
        }
        // replaceAll changes every occurrence, so the placeholder may appear several times in the
        // script. Only the bare file name goes in, and the script is launched with tmpDirFile, the
        // directory this file was created in, as the third argument of MAEFileUtils.exec.
        cmdline = cmdline.replaceAll(colPattern, tmpFile.getName());
        // The basename is the name up to its last dot. For example, ChemExternalTool_123.sdf gives
        // ChemExternalTool_123, which then replaces every %basename_N%.
        String basename = tmpFile.getName().substring(0,
                tmpFile.getName().lastIndexOf("."));
        m_basenames.add(basename);
        cmdline = cmdline.replaceAll(basenamePattern, basename);
        return cmdline;
    }

    /**
     * Per-row variant: writes each row's cell to its own temp file and substitutes into the
     * command line at the same row index. cmdlines must hold at least one entry per input row.
     */
    protected String[] processCmdLines(String[] cmdlines, String colPattern,
            String basenamePattern, int columnIndex,
            BufferedDataTable inData, NodeUtils.TypeEnum typeEnum, String ext,
            String[] gridFileNames, String trjBasenames[],
            Vector<File> allTempFiles, File tmpDirFile) throws Exception {
        int rowNum = 1;
        int moleculeNameIndex = -1;

        // For SMILES input, a following String or Int column is used as the molecule name. For
        // example, SMILES in column 2 and a String column 3 give moleculeNameIndex 3. Any other
        // next column leaves the index at -1.
        if (typeEnum.equals(NodeUtils.TypeEnum.SMILES)
                && inData.getDataTableSpec().getNumColumns() > columnIndex + 1) {
            DataType molDt = inData.getDataTableSpec()
                    .getColumnSpec(columnIndex + 1).getType();
            if (molDt.isCompatible(StringValue.class)
                    || molDt.isCompatible(IntValue.class)) {
                moleculeNameIndex = columnIndex + 1;
            }
        }

        RowIterator it = inData.iterator();
        while (it.hasNext()) {
            DataRow row = it.next();
            DataCell cell = row.getCell(columnIndex);

            File tmpFile = null;
            // The 1-based row number is part of the prefix, so the third row's file starts with
            // ChemExternalTool_3_ followed by random digits.
            tmpFile = File.createTempFile("ChemExternalTool_" + rowNum + "_",
                    ext, tmpDirFile);

            allTempFiles.add(tmpFile);
            FileWriter fw = null;

            switch (typeEnum) {
            case GLIDEGRID: {
                fw = new FileWriter(tmpFile);
                // This is reached only for grid columns, where prepareGlideGrids returned one path
                // per row in the same order.
                fw.write(gridFileNames[rowNum - 1] + MAEFileUtils.newline);
                fw.close();
                break;
            }
            case TRAJECTORY: {
                // for Trajectory we write the trajectory path of this row
                fw = new FileWriter(tmpFile);
                // Trajectory rows use the row-aligned path from prepareTrajectories in the same
                // way.
                fw.write(trjBasenames[rowNum - 1] + MAEFileUtils.newline);
                fw.close();
                break;
            }
            default: {
                // Any other type is written cell by cell. The row, its number and the optional
                // name column are passed for titles.
                MAEFileUtils.writeInputFileForCell(tmpFile, typeEnum, cell,
                        moleculeNameIndex, rowNum, row);
            }
            }

            // Each row's command line gets its own input file name, so the per-row scripts read
            // different files.
            cmdlines[rowNum - 1] = cmdlines[rowNum - 1].replaceAll(colPattern,
                    tmpFile.getName());
            String basename = tmpFile.getName().substring(0,
                    tmpFile.getName().lastIndexOf("."));
            m_basenames.add(basename);

            cmdlines[rowNum - 1] = cmdlines[rowNum - 1].replaceAll(
                    basenamePattern, basename);

            // rowNum starts at 1 and indexes every per-row array as rowNum - 1.
            rowNum++;
        }

        return cmdlines;
    }

    /**
     * Runs the whole node in order: validate the temp directory and inputs, choose per-row or
     * single mode, write the inputs and fill the placeholders, start the worker and monitor
     * threads, handle cancel or failure, then build up to three output tables from the files the
     * script wrote and delete the temp files if configured.
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        logCustomMessageFromFlowVariable();

        String newline = MAEFileUtils.newline;

        // Job IDs left over from an earlier run are dropped before this run starts.
        allJobIdsToWaitFor.removeAllElements();
        // Collects every temp file and reader made during the run, so the success, cancel and
        // error paths can release them.
        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();

        // All input, script and output files go in the directory named by the "temp.dir"
        // preference of the plugin's preference store.
        String tmpDirPath = DraralinUIPlugin.getDefault()
                .getPreferenceStore().getString("temp.dir");
        File tmpDirFile = new File(tmpDirPath);

        // A missing or non-directory path fails the run before any file is written.
        if (!tmpDirFile.exists() || !tmpDirFile.isDirectory()) {
            throw new Exception(
                    "Temporary Directory '"
                            + tmpDirPath
                            + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");

        }

        // View text from the previous run is cleared before new output arrives.
        for (int i = 0; i < 1; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = false;
        }

        int inSlot, outSlot;

        int[] columnIndexes = new int[m_numInports];
        NodeUtils.TypeEnum[] inTypeEnum = new NodeUtils.TypeEnum[m_numInports];
        String[] inExt = new String[m_numInports];

        String[][] gridFileArrs = new String[m_numInports][];
        String[][] trjDirBaseArrs = new String[m_numInports][];

        for (inSlot = 0; inSlot < m_numInports; inSlot++) {
            // findColumnIndex returns -1 for a name that is no longer in the table, and the error
            // below then names the 1-based input port.
            columnIndexes[inSlot] = inData[inSlot].getDataTableSpec()
                    .findColumnIndex(m_inputColumnNames[inSlot]);

            if (columnIndexes[inSlot] < 0)
                throw new InvalidSettingsException("Need to set input-"
                        + (inSlot + 1) + " column");

            DataType inType = inData[inSlot].getDataTableSpec()
                    .getColumnSpec(columnIndexes[inSlot]).getType();
            // TypeObject maps the column's data type to the enum that chooses how it is written
            // and to the extension of its temp file.
            TypeObject tObj = TypeObject.get(inType);
            inTypeEnum[inSlot] = tObj.getTypeEnum();
            inExt[inSlot] = tObj.getExt();

            // Grid and trajectory lists are built for each input up front; other types give empty
            // arrays here.
            gridFileArrs[inSlot] = prepareGlideGrids(inData[inSlot],
                    columnIndexes[inSlot], allTempFiles, tmpDirPath);

            trjDirBaseArrs[inSlot] = prepareTrajectories(inData[inSlot],
                    columnIndexes[inSlot], allTempFiles, tmpDirPath);
        }

        // Figure out number of rows.
        long rowCount0 = (inData[0] == null) ? 0 : inData[0].size();
        // Unconnected ports count as 0 rows. With one input the counts for ports 2 and 3 are never
        // compared, so they do not matter.
        long rowCount1 = (inData[1] == null) ? 0 : inData[1].size();
        long rowCount2 = (inData[2] == null) ? 0 : inData[2].size();

        // Local copy, so overriding per-row mode for this run leaves the saved setting alone.
        boolean forEachRow = m_forEachRow;
        // With no inputs there are no rows to iterate, so the script runs once.
        if (m_numInports == 0)
            forEachRow = false;
        else if (m_numInports == 2) {
            // Per-row mode needs equal row counts because one command line index is shared by
            // every input. With 10 and 12 rows of Sdf and Smiles the run falls back to a single
            // script, but if either input is Pdb, CMS or Hypothesis the node fails instead.
            if (rowCount0 != rowCount1) {
                if (inTypeEnum[0].equals(NodeUtils.TypeEnum.PDB)
                        || inTypeEnum[1].equals(NodeUtils.TypeEnum.PDB))
                    throw new InvalidSettingsException(
                            "One of the inputs is Pdb but the number of rows in all inputs are not same.");
                else if (inTypeEnum[0].equals(NodeUtils.TypeEnum.CMS)
                        || inTypeEnum[1].equals(NodeUtils.TypeEnum.CMS))
                    throw new InvalidSettingsException(
                            "One of the inputs is CMS but the number of rows in all inputs are not same.");
                else if (inTypeEnum[0].equals(NodeUtils.TypeEnum.HYPOTHESIS_PH)
                        || inTypeEnum[1].equals(NodeUtils.TypeEnum.HYPOTHESIS_PH))
                    throw new InvalidSettingsException(
                            "One of the inputs is Hypothesis but the number of rows in all inputs are not same.");
                forEachRow = false;
            }
        } else if (m_numInports == 3) {
            // The same rule for three inputs: all three counts must match the first, or the run
            // uses a single script, or fails for Pdb, CMS and Hypothesis inputs.
            if (rowCount0 != rowCount1 || rowCount0 != rowCount2) {
                if (inTypeEnum[0].equals(NodeUtils.TypeEnum.PDB)
                        || inTypeEnum[1].equals(NodeUtils.TypeEnum.PDB)
                        || inTypeEnum[2].equals(NodeUtils.TypeEnum.PDB))
                    throw new InvalidSettingsException(
                            "One of the inputs is Pdb but the number of rows in all inputs are not same.");
                else if (inTypeEnum[0].equals(NodeUtils.TypeEnum.CMS)
                        || inTypeEnum[1].equals(NodeUtils.TypeEnum.CMS)
                        || inTypeEnum[2].equals(NodeUtils.TypeEnum.CMS))
                    throw new InvalidSettingsException(
                            "One of the inputs is CMS but the number of rows in all inputs are not same.");
                else if (inTypeEnum[0].equals(NodeUtils.TypeEnum.HYPOTHESIS_PH)
                        || inTypeEnum[1].equals(NodeUtils.TypeEnum.HYPOTHESIS_PH)
                        || inTypeEnum[2].equals(NodeUtils.TypeEnum.HYPOTHESIS_PH))
                    throw new InvalidSettingsException(
                            "One of the inputs is Hypothesis but the number of rows in all inputs are not same.");

                forEachRow = false;
            }
        }

        // Pdb, CMS and Hypothesis inputs are always processed one row at a time.
        for (inSlot = 0; inSlot < m_numInports; inSlot++) {
            if (inTypeEnum[inSlot].equals(NodeUtils.TypeEnum.PDB)
                    || inTypeEnum[inSlot].equals(NodeUtils.TypeEnum.CMS)
                    || inTypeEnum[inSlot].equals(NodeUtils.TypeEnum.HYPOTHESIS_PH))
                forEachRow = true;
        }

        // Check command line settings
        String newCmdLine = m_cmdLine;

        // expand $VARIABLE references with their environment values
        {
            // Expands $NAME references before any %...% placeholder is replaced, so an environment
            // value that itself contains %input_1% or %output_1% gets substituted later too.
            // Example: "$DRARALIN/utilities/x" tokenizes to "$", "DRARALIN", "/",
            // "utilities", "/", "x", and the name token becomes that variable's value. Underscores
            // are not delimiters, so "$MY_DIR" is read as one name.
            String tmpNewCmdLine = "";

            // split on '$', slashes, spaces, quotes and newlines, keeping the delimiters
            StringTokenizer tokenizer = new StringTokenizer(newCmdLine, "$/\\ \""
                    + newline, true);

            // A "$" token consumes the token after it as the variable name. A trailing "$" with
            // nothing after it falls through to the else branch and is kept as is, and "$$" looks
            // up a variable named "$".
            while (tokenizer.hasMoreElements()) {
                String tok = tokenizer.nextElement().toString();

                if (tok.equals("$") && tokenizer.hasMoreElements()) {
                    String env = tokenizer.nextElement().toString();
                    String envVal = MAEFileUtils.getenv(env);
                    // A value that is empty or only blanks counts as not found.
                    if ((envVal != null) && (envVal.trim().length() > 0)) {
                        tmpNewCmdLine += envVal;
                    } else {
                        logger.warnWithFormat("Environment variable $%s not found", env);
                        // An unknown variable is kept verbatim as "$" plus its name, with a
                        // warning in the log.
                        tmpNewCmdLine += tok + env;
                    }
                } else {
                    tmpNewCmdLine += tok;
                }

            }

            newCmdLine = tmpNewCmdLine;
        }

        // Exists only in per-row mode. Its length, the first input's row count, sets how many
        // scripts are run.
        String[] newCmdLines = null;
        if (forEachRow)
            newCmdLines = new String[(int) rowCount0];

        if (forEachRow) {
            // Every row starts from the same expanded template before its own file names are
            // filled in.
            for (int i = 0; i < rowCount0; i++)
                newCmdLines[i] = newCmdLine;
        }

        String inputPatterns[] = new String[] { "%input_1%", "%input_2%",
                "%input_3%" };
        String basenamePatterns[] = new String[] { "%basename_1%",
                "%basename_2%", "%basename_3%" };
        // Three null slots. Only an input written in all-rows mode gets a map, which is later
        // handed to prepareOutput for the output port with the same index.
        List<HashMap<String, String>> keyToTitle = Arrays
                .<HashMap<String, String>>asList(null, null, null);

        for (inSlot = 0; inSlot < m_numInports; inSlot++) {
            // In per-row mode newCmdLine stays the unsubstituted template, so this check applies
            // the same way to every row.
            if (newCmdLine.indexOf(inputPatterns[inSlot]) < 0) {
                // A missing placeholder is only a warning; that input is simply not written to any
                // file.
                setWarningMessage(inputPatterns[inSlot]
                        + " is not specified in Command line(s), node does not process input.");
                continue;
            }

            // Pdb, Cms, Hypothesis need each row to be separate
            if (!forEachRow
                    && !(inTypeEnum[inSlot].equals(NodeUtils.TypeEnum.PDB)
                            || inTypeEnum[inSlot].equals(NodeUtils.TypeEnum.CMS) || inTypeEnum[inSlot]
                                .equals(NodeUtils.TypeEnum.HYPOTHESIS_PH))) {
                // All-rows mode: the whole column goes into one file, with a fresh title map for
                // this input slot.
                keyToTitle.set(inSlot, new HashMap<String, String>());
                newCmdLine = processCmdLine(newCmdLine, inputPatterns[inSlot],
                        basenamePatterns[inSlot], columnIndexes[inSlot],
                        inData[inSlot], inTypeEnum[inSlot], inExt[inSlot],
                        gridFileArrs[inSlot], trjDirBaseArrs[inSlot],
                        allTempFiles, tmpDirFile, keyToTitle.get(inSlot));
            } else {
                // Per-row mode: each row's cell goes into its own file and into that row's command
                // line.
                newCmdLines = processCmdLines(newCmdLines,
                        inputPatterns[inSlot], basenamePatterns[inSlot],
                        columnIndexes[inSlot], inData[inSlot],
                        inTypeEnum[inSlot], inExt[inSlot], gridFileArrs[inSlot],
                        trjDirBaseArrs[inSlot], allTempFiles, tmpDirFile);
            }
        }

        // Filled in by NodeUtils.createDataTableSpec and later read by prepareOutput and
        // populateOutputDataTables.
        boolean redoDataTableSpec[] = new boolean[m_maxOutports];

        // first column per port plus additional %output_N|type|name% columns
        @SuppressWarnings("unchecked")
        Vector<NodeUtils.Column>[] outputColumns = new Vector[m_maxOutports];
        for (int outPort = 0; outPort < m_maxOutports; outPort++) {
            // Column 0 of each port is the configured main output. Any further columns come from
            // typed placeholders in the script.
            Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
            NodeUtils.Column column = new NodeUtils.Column(m_outputColumnNames[outPort],
                    m_outputTypes[outPort]);
            // Ports that have a matching input record that input's column index, so an "Output
            // replaces Input" layout knows which column to replace.
            if (outPort < m_numInports)
                column.replace_input_col = columnIndexes[outPort];

            columnVect.add(column);

            // Matches typed placeholders such as "%output_2|Double|logP%", where group 1 is the
            // type "Double" and group 2 the column name "logP". Both lazy groups stop at the first
            // following delimiter.
            Pattern pattern = Pattern.compile("%output_" + (outPort + 1)
                    + "\\|(.+?)\\|(.+?)%");
            // In per-row mode this is still the template, which carries every output placeholder
            // because outputs have not been substituted yet.
            Matcher matcher = pattern.matcher(newCmdLine);
            Vector<String> colStrVect = new Vector<String>();
            while (matcher.find()) {
                String addColStr = matcher.group();
                // The same placeholder text written twice gives one column and one file, and the
                // later replaceAll fills both occurrences with that one file name.
                if (colStrVect.contains(addColStr)) {
                    continue;
                }
                colStrVect.add(addColStr);
                String type = matcher.group(1);
                String name = matcher.group(2);
                NodeUtils.Column addlCol = new NodeUtils.Column(name, type);
                columnVect.add(addlCol);
            }
            outputColumns[outPort] = columnVect;
        }

        for (outSlot = 0; outSlot < m_maxOutports; outSlot++) {
            // Without a user-chosen name, the port's first column takes the default name
            // TypeObject gives its output type.
            if (!m_useOutputColumnNames[outSlot]) {
                m_outputColumnNames[outSlot] = TypeObject
                        .get(m_outputTypes[outSlot]).getDefaultColumnName();
                outputColumns[outSlot].get(0).name = m_outputColumnNames[outSlot];
            }
        }

        // pass names to the cmd Line so it can be used
        String outputPatterns[] = new String[] { "%output_1%", "%output_2%",
                "%output_3%" };

        // Only one of these shapes is filled: one name per column in single mode, or one name per
        // row and column in per-row mode.
        String[][] outputFileNames = new String[m_maxOutports][];
        String[][][] outputFileNamesARR = new String[m_maxOutports][][];

        for (outSlot = 0; outSlot < m_maxOutports; outSlot++) {

            if (forEachRow) {
                outputFileNamesARR[outSlot] = new String[(int) rowCount0][];
                for (int row = 0; row < rowCount0; row++)
                    outputFileNamesARR[outSlot][row] = new String[outputColumns[outSlot]
                            .size()];
            } else {
                outputFileNames[outSlot] = new String[outputColumns[outSlot]
                        .size()];
            }
        }

        for (outSlot = 0; outSlot < m_maxOutports; outSlot++) {
            // Handle single or multiple rows case
            if (!forEachRow) {
                for (int colIdx = 0; colIdx < outputColumns[outSlot].size(); colIdx++) {
                    String ext = outputColumns[outSlot].get(colIdx).ext;
                    // Names encode the port and column. Port 2, column 1 gives
                    // ChemExternalTool_out_2_1_ plus random digits plus the column's extension.
                    File outFile = File.createTempFile("ChemExternalTool_out_"
                            + (outSlot + 1) + "_" + colIdx + "_", ext,
                            tmpDirFile);
                    // Outputs with the ".cms" extension are not added to allTempFiles, so
                    // clearFiles does not delete them after the run.
                    if (!ext.equals(".cms"))
                        allTempFiles.add(outFile);

                    // The main column fills the plain %output_N% placeholder. Extra columns need
                    // their full typed placeholder rebuilt.
                    if (colIdx == 0) {
                        newCmdLine = newCmdLine.replaceAll(
                                outputPatterns[outSlot], outFile.getName());
                    } else {
                        // Pattern.quote makes a type or name that contains regex characters match
                        // literally.
                        String pattern = "%output_" + (outSlot + 1) + "\\|"
                                + Pattern.quote(outputColumns[outSlot].get(colIdx).type)
                                + "\\|"
                                + Pattern.quote(outputColumns[outSlot].get(colIdx).name) + "%";
                        newCmdLine = newCmdLine.replaceAll(pattern,
                                outFile.getName());
                    }

                    // Only the bare names are stored; prepareOutput receives tmpDirFile alongside
                    // them to find the files.
                    outputFileNames[outSlot][colIdx] = outFile.getName();
                }
            } else {
                // Each row gets its own set of output files, so the row runs do not overwrite each
                // other's results.
                for (int row = 0; row < rowCount0; row++) {
                    for (int colIdx = 0; colIdx < outputColumns[outSlot].size(); colIdx++) {
                        String ext = outputColumns[outSlot].get(colIdx).ext;
                        File outFile = File.createTempFile(
                                "ChemExternalTool_out_" + (outSlot + 1) + "_"
                                        + row + "_" + colIdx + "_", ext,
                                tmpDirFile);

                        if (!ext.equals(".cms"))
                            allTempFiles.add(outFile);
                        if (colIdx == 0) {
                            newCmdLines[row] = newCmdLines[row].replaceAll(
                                    outputPatterns[outSlot], outFile.getName());
                        } else {
                            String pattern = "%output_" + (outSlot + 1) + "\\|"
                                    + Pattern.quote(outputColumns[outSlot].get(colIdx).type)
                                    + "\\|"
                                    + Pattern.quote(outputColumns[outSlot].get(colIdx).name)
                                    + "%";
                            newCmdLines[row] = newCmdLines[row].replaceAll(
                                    pattern, outFile.getName());
                        }
                        outputFileNamesARR[outSlot][row][colIdx] = outFile
                                .getName();
                    }
                }
            }
        } // for outSlot

        // Process flowVariables for substitution into command line (or newCmdLines)
        String flowVariablePrefix = "CET";
        // Every available flow variable may fill a %name% placeholder. Doubles and integers are
        // converted to text, strings are trimmed, and any other type gives an empty value after a
        // warning.
        for (FlowVariable fv : getAvailableFlowVariables().values()) {
            String optionValue = "";
            String flowVarName = fv.getName();
            switch (fv.getType()) {
                case DOUBLE:
                    optionValue = Double.toString(fv.getDoubleValue());
                    break;
                case INTEGER:
                    optionValue = Integer.toString(fv.getIntValue());
                    break;
                case STRING:
                    optionValue = fv.getStringValue().trim();
                    break;
                default:
                    logger.warn("Unknown variable type: " + fv.getType());
                    break;
            }
            // A leading "CET|" is stripped, so a variable named "CET|threshold" fills %threshold%.
            // A variable without the prefix fills %itsname% directly.
            String tmpVarName = flowVarName.replaceFirst("^" + flowVariablePrefix + "\\|", "");
            if (! forEachRow) {
                // The pattern is quoted and the value passed through quoteReplacement, so a value
                // containing "$" or "\" is inserted literally.
                newCmdLine = newCmdLine.replaceAll(Pattern.quote("%" + tmpVarName + "%"), Matcher.quoteReplacement(optionValue));
            }
            else {
                for (int i = 0; i < rowCount0; i++)
                    newCmdLines[i] = newCmdLines[i].replaceAll(Pattern.quote("%" + tmpVarName + "%"), Matcher.quoteReplacement(optionValue));
            }
        }

        // Final copies, because the anonymous worker thread below can only capture effectively
        // final locals.
        final String newCmdLineF = newCmdLine;
        final String[] newCmdLinesF = newCmdLines;
        final boolean forEachRowF = forEachRow;

        // Stored in the field so the worker thread can report progress and check for cancellation.
        // It is cleared again only after a successful run.
        m_exec = exec;

        // Run external tool(s)
        final boolean hasErrorsForLine[] = new boolean[3];
        // One-element carrier that lets the worker thread hand an IOException back to this thread,
        // which rethrows it after the joins.
        final IOException[] execIOError = new IOException[1];

        {
            // Clears the process slots so the helpers cannot read a process left over from an
            // earlier run.
            for (int procIdx = 0; procIdx < 3; procIdx++) {
                procs[procIdx] = null;
            }

            for (int idx = 0; idx < 1; idx++) {
                viewStreamFromExec[idx] = 0;
                viewStream[idx] = 0;
                viewIsStream[idx] = false;
                viewFiles[idx] = null;
            }

            for (int addIdx = 0; addIdx < 2; addIdx++) {
                addToViewStreamFromExec[addIdx] = 0;
                addToViewStream[addIdx] = 0;
                addToViewStreamViewNumber[addIdx] = 0;
                addToViewFiles[addIdx] = null;
                addToViewIsStream[addIdx] = false;
            }

            // Worker thread: writes each final command text to a ".sh" file in the temp directory,
            // launches it and waits for it. It either walks every row or runs a single script.
            final Thread execThread = new ThreadUtils.ThreadWithContext() {
                public void runWithContext() {
                    try {
                        Process proc = null;
                        String cmdline = "";
                        if (forEachRowF) {
                            m_exec.setProgress(0.);

                            int rowNumber = 1;
                            logger.info("Starting to execute list with "
                                    + newCmdLinesF.length + " Entries...");
                            long startAllTime = System.currentTimeMillis();

                            for (int i = 0; i < newCmdLinesF.length; i++) {

                                String rowCmdLine = newCmdLinesF[i];
                                long startTime = System.currentTimeMillis();
                                logger.debug("Command script-Row #"
                                        + rowNumber + ":\n" + rowCmdLine + "\n");

                                // One script file per row, named with the 1-based row number, for
                                // example ChemExternalTool_in_3_ plus digits plus ".sh" for the
                                // third row.
                                File inFile = File.createTempFile(
                                        "ChemExternalTool_in_"
                                                + Integer.toString(rowNumber)
                                                + "_", ".sh", tmpDirFile);
                                allTempFiles.add(inFile);

                                FileWriter fw = new FileWriter(inFile);
                                fw.write(rowCmdLine);
                                fw.close();

                                boolean isCan = false;

                                // Each script is run through DRARALIN_RUN when a Draralin
                                // install is known. Otherwise run.bat is used on Windows (copied
                                // to the scripts dir if absent), or commandLineExec elsewhere.
                                if (MAEFileUtils.draralin != null) {
                                    cmdline = MAEFileUtils.DRARALIN_RUN + " "
                                            + inFile.getAbsolutePath();
                                    proc = MAEFileUtils.exec(cmdline, null, tmpDirFile);
                                } else {
                                    if (MAEFileUtils.isWindows) {
                                        MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",
                                                ChemExternalToolNodeModel.logger);
                                        cmdline = String.format("%s%srun.bat %s",
                                                MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS"),
                                                MAEFileUtils.separator,
                                                inFile.getAbsolutePath());
                                    }
                                    else {
                                        cmdline = MAEFileUtils.commandLineExec + " " + inFile.getAbsolutePath();
                                    }
                                    proc = MAEFileUtils.exec(cmdline, null, tmpDirFile);
                                }
                                {
                                    // The order matters: the previous row's streams are detached,
                                    // then the new process is stored in slot 2, then the helpers
                                    // are bound to it. Binding before storing would attach the
                                    // views to the old process.
                                    clearProc(2);
                                    procs[2] = proc;
                                    reloadProc(2);

                                    // Blocks until the row's script exits, so rows run strictly
                                    // one after another.
                                    proc.waitFor();

                                    // Progress is completed rows over all rows; finishing row 3 of
                                    // 4 reports 0.75.
                                    if (m_exec != null)
                                        m_exec.setProgress(rowNumber
                                                / (double) newCmdLinesF.length);

                                    logger.info("Row #"
                                            + rowNumber
                                            + " completed in "
                                            + ChemExternalToolNodeModel
                                                    .getElapsedTime(startTime));

                                    // Views are refreshed after each row, so output shows row by
                                    // row rather than only at the end.
                                    MAEFileUtils.checkAndUpdateViews(thisObj,
                                            logger, viewFilesIS, viewFilesIS2,
                                            viewStreamFromExec, addToViewStreamFromExec,
                                            viewStream, viewText,
                                            addToViewStream,
                                            addToViewStreamViewNumber,
                                            addToViewFilesIS, addToViewFilesIS2,
                                            viewTextIsHTML, viewIsStream,
                                            addToViewIsStream, beforeViewText,
                                            afterViewText, viewFiles,
                                            addToViewFiles,
                                            executableHasViewThatReadsFromStream,
                                            execISout, execISerr, procs);

                                    // Cancellation is checked only between rows. A row that is
                                    // already running finishes before the loop stops.
                                    try {
                                        if (m_exec != null)
                                            m_exec.checkCanceled();
                                        if (m_isCanceled)
                                            isCan = true;
                                    } catch (CanceledExecutionException cee) {
                                        isCan = true;
                                    }

                                    // On cancel the loop stops and the flags are set for the
                                    // views. The total-time message below is still logged.
                                    if (isCan) {
                                        m_isRunning = false;
                                        m_status = "Canceled";
                                        m_isCanceled = true;
                                        notifyViews(this);
                                        beforeCanceledException();
                                        break;
                                    }

                                    rowNumber++;
                                }
                            }

                            logger.info("All Rows Completed Total time: "
                                    + ChemExternalToolNodeModel
                                            .getElapsedTime(startAllTime));
                        } else {
                            // Single mode: the fully substituted script runs once.
                            long startTime = System.currentTimeMillis();

                            logger.debug("Command script:\n" + newCmdLineF
                                    + "\n");
                            File inFile = File.createTempFile(
                                    "ChemExternalTool_in_sh_", ".sh", tmpDirFile);
                            allTempFiles.add(inFile);

                            FileWriter fw = new FileWriter(inFile);
                            fw.write(newCmdLineF);
                            fw.close();

                            if (MAEFileUtils.draralin != null) {
                                cmdline = MAEFileUtils.DRARALIN_RUN + " "
                                        + inFile.getAbsolutePath();
                                proc = MAEFileUtils.exec(cmdline, null, tmpDirFile);
                            } else {
                                if (MAEFileUtils.isWindows) {
                                    MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",
                                            ChemExternalToolNodeModel.logger);
                                    cmdline = String.format("%s%srun.bat %s",
                                            MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS"),
                                            MAEFileUtils.separator,
                                            inFile.getAbsolutePath());
                                }
                                else {
                                    cmdline = MAEFileUtils.commandLineExec + " " + inFile.getAbsolutePath();
                                }
                                proc = MAEFileUtils.exec(cmdline, null, tmpDirFile);
                            }
                            // Slot 0 is the only slot execute checks for a non-zero exit value
                            // once both threads are done.
                            procs[0] = proc;
                            proc.waitFor();

                            // A cancel raised while the script ran returns without recording the
                            // process in m_procArr.
                            if (m_isCanceled)
                                return;

                            logger.info("Completed time "
                                    + ChemExternalToolNodeModel
                                            .getElapsedTime(startTime));
                        }

                        // Written once the last process has ended. The monitor helper holds this
                        // same array.
                        m_procArr[0] = proc;

                    } catch (IOException ioe) {
                        // The IOException is also stored for the calling thread. An
                        // InterruptedException below is only printed, so the run then goes on to
                        // the output stage.
                        ioe.printStackTrace();
                        execIOError[0] = ioe;
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            };

            // The routing values are set after the worker is created but before it starts, so the
            // helpers find them in place for the first process.
            viewIsStream[0] = true;

            viewStream[0] = 2;

            viewStreamFromExec[0] = 0;

            addToViewIsStream[0] = true;

            addToViewStream[0] = 2;

            addToViewStreamFromExec[0] = 1;

            addToViewStreamViewNumber[0] = 0;

            addToViewIsStream[1] = true;

            addToViewStream[1] = 2;

            addToViewStreamFromExec[1] = 2;

            addToViewStreamViewNumber[1] = 0;

            for (int idx = 0; idx < 1; idx++) {
                viewText[idx] = "";
            }

            // Stream holders are emptied so the monitor never reads a stream from the previous
            // run.
            for (int execISIdx = 0; execISIdx < 1; execISIdx++) {
                viewFilesIS[execISIdx] = null;
                viewFilesIS2[execISIdx] = null;
            }

            for (int execISAddIdx = 0; execISAddIdx < 2; execISAddIdx++) {
                addToViewFilesIS[execISAddIdx] = null;
                addToViewFilesIS2[execISAddIdx] = null;
            }

            // Status as shown in the views. m_isCanceled is reset here, so only a cancel during
            // this run counts.
            m_isComplete = false;
            m_isRunning = true;
            m_isCanceled = false;
            m_isError = false;
            m_status = "Running...";
            notifyViews(this);

            // The worker starts first, then the monitor thread, which waits on the worker through
            // MAEFileUtils.waitForExecThreadAndUpdateViews.
            execThread.start();

            // The stop flag is cleared before the monitor starts; the helper receives it together
            // with m_thread.
            m_stopThread[0] = false;
            m_thread[0] = new ThreadUtils.ThreadWithContext() {
                public void runWithContext() {
                    MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,
                            execThread, viewIsStream, viewStream, viewFilesIS,
                            viewFilesIS2, viewTextIsHTML, viewStreamFromExec,
                            beforeViewText, afterViewText, procs,
                            addToViewFiles, addToViewFilesIS, addToViewFilesIS2,
                            addToViewIsStream, addToViewStream,
                            addToViewStreamViewNumber, execISout, execISerr,
                            executableHasViewThatReadsFromStream, viewFiles,
                            addToViewStreamFromExec, viewText, logger,
                            thisObj, m_stopThread, m_thread, tmpDirFile);
                }
            };

            m_procArr[0] = null;
            m_thread[0].start();

            // Wait for the thread to finish.
            try {
                // Anything thrown while joining the worker is ignored, and the monitor is still
                // joined next.
                execThread.join();
            } catch (Throwable t) {
                // ignored
            }
            // Joining the monitor too means view updates are finished before the output files are
            // read.
            if (m_thread[0] != null)
                m_thread[0].join();

            m_thread[0] = null;
            m_procArr[0] = null;

            // The worker's I/O failure is rethrown here, with the node status set to error.
            if (execIOError[0] != null) {
                setStatus(Status.ERROR);
                throw execIOError[0];
            }

            // One final view refresh after both threads are done, so the last process output is
            // shown.
            MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS,
                    viewFilesIS2, viewStreamFromExec,
                    addToViewStreamFromExec, viewStream, viewText,
                    addToViewStream, addToViewStreamViewNumber,
                    addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
                    viewIsStream, addToViewIsStream, beforeViewText,
                    afterViewText, viewFiles, addToViewFiles,
                    executableHasViewThatReadsFromStream, execISout, execISerr,
                    procs);

            // Cancel path: the same resource release as releaseTempResources, with each basename
            // logged, then the node is marked canceled.
            if (m_isCanceled) {
                MAEFileUtils.clearReaders(allTempReaders);

                // make sure all the input streams are closed
                MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
                        addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

                if (DraralinUIPlugin.getDefault().getPreferenceStore()
                        .getBoolean("delete.temp")) {
                    for (int idx = 0; idx < m_basenames.size(); idx++) {
                        logger.debug("checking to delete temporary files "
                                + "starting with '" + m_basenames.get(idx)
                                + "'");
                        MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
                                m_basenames.get(idx), tmpDirFile);
                    }
                    MAEFileUtils.clearFiles(allTempFiles);
                }

                beforeCanceledException();
                throw new Exception("Canceled");
            }

            // Per-row runs store their processes in slot 2, so in per-row mode slot 0 stays null
            // and this exit check is skipped.
            if (procs[0] != null) {
                boolean throwError = false;
                try {
                    // exitValue throws IllegalThreadStateException if the process has not ended;
                    // that is caught and treated as no error.
                    if (procs[0].exitValue() != 0) {
                        throwError = true;
                    }
                } catch (Exception e) {
                    // ignored if the exit value is not available
                }

                if (throwError) {
                    m_isComplete = false;
                    m_isCanceled = false;
                    m_isRunning = false;
                    m_isError = true;
                    m_status = "Error";

                    JobHostManager.checkScriptsVariable(logger);

                    notifyViews(this);

                    // Passes the view text to logViewsOnError together with viewShouldLogOnError
                    // before resources are released.
                    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,viewText);

                    releaseTempResources(allTempReaders, allTempFiles, tmpDirFile);

                    // The exit code is repeated in the message, for example "exitValue=1".
                    throw new Exception(
                            "External process returned non-zero value: exitValue="
                                    + procs[0].exitValue());
                }
            }
        }

        BufferedDataTable outputBT[] = new BufferedDataTable[m_maxOutports];

        // Raw Vector array, one per output port. createDataTableSpec fills them with column spec
        // creators for the new tables.
        Vector[] dataColumnSpecCreators = new Vector[m_maxOutports];
        for (int i = 0; i < m_maxOutports; i++)
            dataColumnSpecCreators[i] = new Vector<>();

        String[] outColStruct = new String[m_outputColumnStruct.length];

        // need to make a copy, otherwise will change the actual settings
        System.arraycopy(m_outputColumnStruct, 0, outColStruct, 0,
                m_outputColumnStruct.length);

        // Ports with no matching input have nothing to replace, so they are forced to "Output
        // only". With one input, ports 2 and 3 get it.
        for (int i = m_numInports; i < m_maxOutports; i++)
            outColStruct[i] = "Output only";

        // Builds each port's column layout from the inputs, the output column lists and the layout
        // strings, and marks in redoDataTableSpec which specs must be rebuilt.
        NodeUtils.createDataTableSpec(inData, m_maxOutports, outputColumns,
                outColStruct, dataColumnSpecCreators,
                redoDataTableSpec);

        BufferedDataContainer[] bdc = new BufferedDataContainer[m_maxOutports];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_maxOutports][];

        // Creates one container and one column spec array per port from the creators above.
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
                dataColumnSpecCreators, exec);

        logger.info("Preparing output");

        // Only cancellation while building outputs is reported as "Canceled". Out-of-memory errors
        // and any other failure are rethrown as they are, with the node in error.
        try {
            for (int outSlotPrep = 0; outSlotPrep < m_maxOutports; outSlotPrep++) {
                // Reads each port's output files, using the per-row or single name arrays
                // according to forEachRow, into that port's container. The title map of the input
                // with the same index goes along so titles can be mapped back to rows.
                NodeUtils.prepareOutput(inData,
                        allColumnSpecs, dataColumnSpecCreators,
                        redoDataTableSpec, forEachRow, outSlotPrep,
                        outputColumns, outColStruct,
                        outputFileNames, outputFileNamesARR, tmpDirFile,
                        allTempReaders, allTempFiles, m_thread, exec,
                        keyToTitle.get(outSlotPrep), true,
                        logger, viewShouldLogOnError,
                        viewText, hasErrorsForLine, bdc);
            }
        } catch (java.lang.OutOfMemoryError omex) {
            logger.error("OutOfMemoryError: Message='"
                    + omex.getMessage() + "'");

            releaseTempResources(allTempReaders, allTempFiles, tmpDirFile);
            setStatus(Status.ERROR);
            throw omex;
        } catch (CanceledExecutionException ceex) {
            logger.error("CanceledExecutionException: Message='"
                    + ceex.getMessage() + "'");

            releaseTempResources(allTempReaders, allTempFiles, tmpDirFile);
            m_isRunning = false;
            m_status = "Canceled";
            m_isCanceled = true;

            notifyViews(this);

            beforeCanceledException();
            throw new Exception("Canceled");
        } catch (Exception ex) {
            logger.error("Exception: Message='"
                    + ex.getMessage() + "'");

            releaseTempResources(allTempReaders, allTempFiles, tmpDirFile);
            setStatus(Status.ERROR);
            throw ex;
        }

        // Flow variables carrying the "CET" prefix are reset once the outputs have been built.
        resetFlowVariables(flowVariablePrefix);

        // Turns the filled containers into the returned tables, rebuilding the specs flagged in
        // redoDataTableSpec.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc,
                redoDataTableSpec, allColumnSpecs,
                dataColumnSpecCreators, exec);

        // Clean up readers, input streams and temporary files
        MAEFileUtils.clearReaders(allTempReaders);

        // When all processes finish, make sure the input streams are closed
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS,
                addToViewFilesIS2, execISout, execISerr);

        // Temp cleanup runs only when the "delete.temp" preference is on. Otherwise the scripts
        // and files stay in the temp directory.
        if (DraralinUIPlugin.getDefault().getPreferenceStore()
                .getBoolean("delete.temp")) {
            for (int idx = 0; idx < m_basenames.size(); idx++) {
                logger.debug("checking to delete temporary files "
                        + "starting with '" + m_basenames.get(idx) + "'");
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
                        m_basenames.get(idx), tmpDirFile);
            }
            MAEFileUtils.clearFiles(allTempFiles);
        }

        // Final status for the views. m_exec is cleared so nothing reports progress after execute
        // returns.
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
     * Shared cleanup for the error paths: closes readers and view streams, then, if "delete.temp"
     * is on, deletes files by basename prefix and the listed temp files.
     */
    private void releaseTempResources(Vector<Reader> readers, Vector<File> files, File tmpDir) {
        MAEFileUtils.clearReaders(readers);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
                addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        if (DraralinUIPlugin.getDefault().getPreferenceStore()
                .getBoolean("delete.temp")) {
            for (int idx = 0; idx < m_basenames.size(); idx++)
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
                        m_basenames.get(idx), tmpDir);
            MAEFileUtils.clearFiles(files);
        }
    }

    /**
     * Nothing is reset: status flags and view text stay until the next execute overwrites them.
     */
    protected void reset() {
    }

    /**
     * Counts the connected inputs, validates their columns and the command line, and returns null
     * specs for all three outputs.
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        if (inSpecs == null)
            throw new InvalidSettingsException("Configure received null specs.");

        // Ports must be connected in order. Port 3 needs ports 1 and 2, and port 2 needs port 1,
        // so connecting ports 1 and 2 gives m_numInports 2.
        if (inSpecs[2] != null) {
            if (inSpecs[1] == null || inSpecs[0] == null)
                throw new InvalidSettingsException(
                        "Input Ports 0 and 1 has to be connected if Input Port 3 is connected.");
            m_numInports = 3;
        } else if (inSpecs[1] != null) {
            if (inSpecs[0] == null)
                throw new InvalidSettingsException(
                        "Input Port 0 has to be connected if Input Port 2 is connected.");
            m_numInports = 2;
        } else if (inSpecs[0] != null) {
            m_numInports = 1;
        } else {
            m_numInports = 0;
        }

        for (int inSlot = 0; inSlot < m_numInports; inSlot++) {
            // validateSpecs returns a column name that is stored back, so the selection may change
            // here against the new spec.
            m_inputColumnNames[inSlot] = validateSpecs(
                    inSpecs[inSlot], m_inputColumnNames[inSlot],
                    m_allowedInputTypes);
        }

        // Check command line settings
        if (m_cmdLine == null || m_cmdLine.trim().length() == 0)
            throw new InvalidSettingsException("Need to set command line");

        String inputPatterns[] = new String[] { "%input_1%", "%input_2%",
                "%input_3%" };

        // A placeholder for an unconnected port gives only a warning. At run time it stays
        // unreplaced in the script.
        for (int i = m_numInports; i < 3; i++) {
            if (m_cmdLine.indexOf(inputPatterns[i]) >= 0)
                setWarningMessage("Inport " + i + " is not connected, so "
                        + inputPatterns[i]
                        + " should not be specified in Command line(s).");
        }

        DataTableSpec[] dts = new DataTableSpec[3];
        // Output table specs are not known before execution.
        for (int i = 0; i < 3; i++) {
            dts[i] = null;
        }

        return dts;
    }

    /**
     * Stores the user settings; m_numInports is not stored because configure recomputes it.
     */
    protected void saveSettingsTo(NodeSettingsWO settings) {
        settings.addStringArray(CFG_INPUT_COLUMN_NAMES,
                m_inputColumnNames);
        settings.addBoolean(CFG_FOR_EACH_ROW, m_forEachRow);
        settings.addString(CFG_CMD_LINE, m_cmdLine);
        settings.addStringArray("output_column_struct", m_outputColumnStruct);
        settings.addStringArray(CFG_OUTPUT_TYPES, m_outputTypes);
        settings.addStringArray(CFG_OUTPUT_COLUMN_NAMES,
                m_outputColumnNames);
        settings.addBooleanArray(CFG_USE_OUTPUT_COLUMN_NAMES,
                m_useOutputColumnNames);

        // The plugin's Bundle-Version header is stored so loading can log when a node was saved
        // under a different version.
        settings.addString("draralin_plugin_version", DraralinUIPlugin
                .getDefault().getBundle().getHeaders()
                .get("Bundle-Version"));
    }

    /**
     * Logs any version difference, then loads the settings. A missing key is not an error.
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        String loadedVersionString = "";

        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception e) {
        }

        try {
            String currentVersionString = DraralinUIPlugin
                    .getDefault().getBundle().getHeaders()
                    .get("Bundle-Version");

            // An empty stored version is logged as an older node, and a different one as a
            // previous version. Neither changes what is loaded.
            if (loadedVersionString == null
                    || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Loading node created before Draralin nodes v10036, current version='"
                        + currentVersionString + "'");
            } else if (!currentVersionString.equals(loadedVersionString)) {
                logger.info("Loading node created in previous version='"
                        + loadedVersionString + "' current version='"
                        + currentVersionString + "'");
            }
        } catch (Exception e) {
        }

        try {
            // Read in order. The first missing key ends the block, leaving that field and every
            // later one at its current value.
            m_inputColumnNames = settings
                    .getStringArray(CFG_INPUT_COLUMN_NAMES);
            m_forEachRow = settings.getBoolean(CFG_FOR_EACH_ROW);
            m_cmdLine = settings.getString(CFG_CMD_LINE);
            m_outputColumnStruct = settings
                    .getStringArray("output_column_struct");
            m_outputTypes = settings.getStringArray(CFG_OUTPUT_TYPES);
            m_outputColumnNames = settings
                    .getStringArray(CFG_OUTPUT_COLUMN_NAMES);
            m_useOutputColumnNames = settings
                    .getBooleanArray(CFG_USE_OUTPUT_COLUMN_NAMES);

        } catch (Exception e) {
        }
        try {
            // The view keys and status flags are read in the same way. The first missing one
            // leaves the rest untouched.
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
        } catch (InvalidSettingsException e) {
        }
    }

    /**
     * Logs the version the same way loading does, then tries to read each settings key.
     */
    protected void validateSettings(NodeSettingsRO settings)
            throws InvalidSettingsException {

        String loadedVersionString = "";

        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception e) {
        }

        try {
            String currentVersionString = DraralinUIPlugin
                    .getDefault().getBundle().getHeaders()
                    .get("Bundle-Version");

            if (loadedVersionString == null
                    || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Validating node that was created before Draralin nodes v10036, current version='"
                        + currentVersionString + "'");
            } else if (!currentVersionString.equals(loadedVersionString)) {
                logger.info("Validating node that was created in previous version='"
                        + loadedVersionString + "' current version='"
                        + currentVersionString + "'");
            }
        } catch (Exception e) {
        }

        try {
            // Each read throws InvalidSettingsException on a missing or mistyped entry, and the
            // handler below catches it.
            settings.getString(CFG_INPUT_COLUMN_NAMES);
            settings.getBoolean(CFG_FOR_EACH_ROW);
            settings.getString(CFG_CMD_LINE);
            settings.getStringArray("output_column_struct");
            settings.getStringArray(CFG_OUTPUT_TYPES);
            settings.getStringArray(CFG_OUTPUT_COLUMN_NAMES);
            settings.getBooleanArray(CFG_USE_OUTPUT_COLUMN_NAMES);

        } catch (InvalidSettingsException e) {
        }

    }

    /**
     * Restores status flags and view text from internalData.xml. If the file does not exist, the
     * current state is kept.
     */
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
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

            // A view whose sub-config cannot be read keeps its current text, and the others still
            // load.
            for (int viewNum = 0; viewNum < 1; viewNum++) {
                try {
                    Config subConfig = config.getConfig("view_" + viewNum);
                    viewText[viewNum] = subConfig.getString("view");
                    beforeViewText[viewNum] = subConfig.getString("bview");
                    afterViewText[viewNum] = subConfig.getString("aview");
                    viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");

                } catch (Exception e) {
                    // missing view settings are ignored
                }
            }

        } catch (InvalidSettingsException e) {
            // Settings errors are wrapped in an IOException with the original exception as its
            // cause, to fit this method's signature.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Writes status flags and view text to internalData.xml, the file loadInternals reads back.
     */
    protected void saveInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        Config config = new NodeSettings("ChemExternalTool11_internal");
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning == true);
        config.addBoolean("iscanceled_setting", m_isCanceled == true);
        config.addBoolean("iscomplete_setting", m_isComplete == true);
        config.addBoolean("iserror_setting", m_isError == true);

        for (int viewNum = 0; viewNum < 1; viewNum++) {
            Config subConfig = config.addConfig("view_" + viewNum);
            if (viewText[viewNum] != null) {
                // Form-feed characters are removed before saving. The removal also changes the
                // field itself, not only the stored copy.
                viewText[viewNum] = viewText[viewNum].replaceAll(
                        String.valueOf('\f'), "");
                subConfig.addString("view", viewText[viewNum]);

            } else
                subConfig.addString("view", "");

            subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

            if (beforeViewText[viewNum] != null)
                subConfig.addString("bview", beforeViewText[viewNum]);
            else
                subConfig.addString("bview", "");

            if (afterViewText[viewNum] != null)
                subConfig.addString("aview", afterViewText[viewNum]);
            else
                subConfig.addString("aview", "");

        }

        // Same file name that loadInternals looks for in nodeInternDir.
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
    }

}
