/*
 * Joins two KNIME tables row by row. Each row of the first input keeps its cells and gets extra
 * cells from the first row of the second input whose lookup-column key string, from
 * MAEFileUtils.getKeyString, equals the key string of the row's key column; where no row matches,
 * missing cells are added instead. The extra cells are the second table's columns (its lookup
 * column dropped unless it holds molecules), one chosen include column, or both, and configure and
 * execute build the same output spec, adding a suffix to clashing names. Matching uses either a
 * map built once from the second table or a fresh scan of it for each row. Before joining, execute
 * runs a worker thread and a monitor thread that polls once a second, copying process or file
 * output into per-view text arrays and stopping on cancel. Status flags and view text are pushed
 * to views through notifyViews and stored in the node settings.
 */
package com.draralin.knime.node.lookupandadd;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixCell;
import com.draralin.knime.type.fingerprint.FingerPrintCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesCell;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * This is the model implementation of Lookup and Add.
 */
public class LookupAndAddNodeModel extends NodeModel {

    /**
     * Maps a cell class to the single argument type of the constructor that builds that cell; the
     * static block below reads it to find those constructors.
     */
    static HashMap dataTypeToPrimArgClass = new HashMap();
    /**
     * Maps a cell class to the boxed or String type whose String constructor can parse text for
     * that cell type; it covers fewer cell classes than the map above.
     */
    static HashMap dataTypeToArgClass = new HashMap();
    /**
     * Filled by the static block with DataType of a cell class mapped to the String-taking
     * constructor of its argument class, e.g. the IntCell type maps to the Integer(String)
     * constructor.
     */
    static HashMap dataTypeToArgClassConstructor = new HashMap();
    /**
     * Filled by the static block with DataType of a cell class mapped to that cell class's own
     * constructor taking the primitive, String or byte array argument, e.g. the IntCell type maps
     * to IntCell(int).
     */
    static HashMap dataTypeToCellConstructor = new HashMap();
    
    static {
        dataTypeToPrimArgClass.put(IntCell.class, int.class);
        dataTypeToPrimArgClass.put(StringCell.class, String.class);
        dataTypeToPrimArgClass.put(DoubleCell.class, double.class);
        dataTypeToPrimArgClass.put(SmilesCell.class, String.class);
        dataTypeToPrimArgClass.put(FingerPrintCell.class, byte[].class);
        dataTypeToPrimArgClass.put(CanvasMatrixCell.class, byte[].class);
        dataTypeToArgClass.put(IntCell.class, Integer.class);
        dataTypeToArgClass.put(StringCell.class, String.class);
        dataTypeToArgClass.put(DoubleCell.class, Double.class);
        dataTypeToArgClass.put(SmilesCell.class, String.class);
        
        // Looks up, for each cell class, a public constructor taking the mapped argument type;
        // when none exists getConstructor throws, the trace is printed and that type gets no
        // entry, so a later get on dataTypeToCellConstructor returns null for it.
        for (Iterator it = dataTypeToPrimArgClass.keySet().iterator();it.hasNext();) {
            Class cellClass = (Class) it.next();
            Class primClass = (Class) dataTypeToPrimArgClass.get(cellClass);
            try {
                Constructor constructor = cellClass.getConstructor(primClass);
                // Keyed by DataType rather than by class, so a caller can look up a constructor
                // from a column's type directly.
                dataTypeToCellConstructor.put(DataType.getType(cellClass), constructor);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        // Same pattern for the parsing constructors: each argument class needs a public
        // constructor with one String parameter, otherwise its type is skipped after printing the
        // trace.
        for (Iterator it = dataTypeToArgClass.keySet().iterator();it.hasNext();) {
            Class cellClass = (Class) it.next();
            Class argClass = (Class) dataTypeToArgClass.get(cellClass);
            try {
                Constructor constructor = argClass.getConstructor(new Class[] {String.class});
                dataTypeToArgClassConstructor.put(DataType.getType(cellClass), constructor);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Formats the current time as hours:minutes:seconds followed by month.day.year; if building or
     * using that pattern throws, the method falls back to the default locale's short date with
     * long time.
     */
    static String getDateString() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        }
        catch (Exception ex) {
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
    }

    /**
     * Each CFG_ key names the settings entry that saveSettingsTo, validateSettings and
     * loadValidatedSettingsFrom use for the field just below it; the field initialisers are the
     * values a new node starts with.
     */
    static String CFG_KEY_COLUMN_NAME = "key_column_name";
    /**
     * Column of the first input whose key string is matched; execute throws
     * InvalidSettingsException when this name is not found in the first table.
     */
    String m_keyColumnName = "";
    static String CFG_LOOKUP_COLUMN_NAME = "lookup_column_name";
    /**
     * Column of the second input searched for the key; unless its type is SMILES, SDF, PDB or
     * MaestroValue compatible, it is left out of the appended columns, both in configure and in
     * execute.
     */
    String m_lookupColumnName = "";
    static String CFG_INCLUDE_COLUMN_NAME = "include_column_name";
    /**
     * Second-input column appended as one extra cell per row when m_includeOneColumn is set;
     * configure and execute both throw when it cannot be found.
     */
    String m_includeColumnName = "";
    static String CFG_INCLUDE_ONE_COLUMN = "include_one_column";
    /**
     * Independent of m_includeAllColumns: with both set, the second table's columns are appended
     * and then the include column once more at the end of the row.
     */
    boolean m_includeOneColumn = false;
    static String CFG_INCLUDE_ALL_COLUMNS = "include_all_columns";
    boolean m_includeAllColumns = true;
    static String CFG_ADD_STRING_1 = "add_string_1";
    /**
     * Suffix added to a first-input column name that is already taken in the output; loading
     * treats it as optional, so older settings keep this default.
     */
    public String m_addString1 = "_input1";
    static String CFG_ADD_STRING_2 = "add_string_2";
    /**
     * Suffix added to a second-input column name that clashes with a name already placed, e.g. a
     * second-table column B becomes B_input2 when the first table also has B.
     */
    public String m_addString2 = "_input2";
    static String CFG_USE_HASH = "use_hash";
    /**
     * When true the second table is read once into a map keyed by lookup string; when false it is
     * rescanned from its start for each first-table row, which costs up to rows1 × rows2 row
     * reads, e.g. 1000 × 1000 gives a million.
     */
    boolean m_useHash = true;
    private static NodeLogger logger = NodeLogger.getLogger(LookupAndAddNodeModel.class);

    /**
     * Constructor for the node model.
     */
    protected LookupAndAddNodeModel() {
        // Two input ports, where index 0 is the table that is extended and index 1 the lookup
        // table, and one output port.
        super(2, 1);
    }

    /**
     * Per-view arrays sharing one index: whether the text is HTML, text shown before it, the text
     * gathered so far, and text shown after it; execute and the settings methods index them
     * together with viewFilesIS and viewFilesIS2, so their lengths have to agree.
     */
    public boolean[] viewTextIsHTML = {};
    public String[] beforeViewText = {};
    public String[] viewText = {};
    public String[] afterViewText = {};
    /**
     * Status text and flags read by the views; execute changes them at each stage and calls
     * notifyViews, and the settings methods save and restore them.
     */
    public String m_status = "Not Running";
    public boolean m_isRunning = false;
    public boolean m_isCanceled = false;
    public boolean m_isComplete = false;
    public boolean m_isError = false;

    /**
     * Three arrays aligned by index: at each index the cell class, its boxed value type and its
     * primitive or String type, e.g. index 1 gives IntCell, Integer and int.
     */
    static private Object[] typeIDToCell = new Object[] { DoubleCell.class,
            IntCell.class, StringCell.class };
    static private Object[] typeIDToTypeObj = new Object[] { Double.class,
            Integer.class, String.class };
    static private Object[] typeIDToPrimType = new Object[] { double.class,
            int.class, String.class };
    /**
     * Streams feeding each view; viewFilesIS2 is set and read just in the HTML mode, where it
     * carries stderr while viewFilesIS carries stdout.
     */
    public InputStream[] viewFilesIS = {};
    public InputStream[] viewFilesIS2 = {};
    /**
     * Monitor thread started by execute; the thread sets this field back to null when its loop
     * ends.
     */
    Thread m_thread = null;
    Thread m_cmdRunnerStopThread = null;
    BufferedReader m_cmdRunnerStdOut = null;
    long cmdRunnerStatusLastModified = 0;
    String joblist_filename = "";
    /**
     * Set to ask the monitor thread to leave its loop after the one-second sleep of its current
     * pass.
     */
    boolean m_stopThread = false;

    /**
     * Context of the running execute, shared with the monitor thread for its cancel checks; set
     * back to null when execute finishes, fails its column check, or the monitor ends.
     */
    ExecutionContext m_exec = null;
    /**
     * Process watched by the monitor thread; while it is null the monitor treats the end of the
     * worker thread as completion instead.
     */
    public Process m_proc = null;

    /**
     * Runs a monitored worker phase first, then builds the joined table in three steps: the output
     * spec, the optional lookup map, and one output row per first-table row in input order.
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        // Get newline character
        String nl = System.getProperty("line.separator");
        // Temporary files removed at the end of the run, or on cancel, when the delete.temp
        // preference is on.
        Vector<File> allTempFiles = new Vector<File>();

        // check license
        if (!DraralinUIPlugin.getHasLicense()) {
            // Logs and stops before any work when the UI plugin reports that no license is set.
            logger.error("License is not correctly set");
            throw new Exception("License is not correctly set");
        }

        String tempDirKey = "temp.dir";
        String tmp_dir = DraralinUIPlugin.getDefault()
                .getPreferenceStore().getString(tempDirKey);

        // The test on attemptNum holds from zero upward, so the body runs on the first pass and
        // leaves the method by returning the table or throwing.
        for (int attemptNum = 0;; attemptNum++) {
            if (attemptNum >= 0) {
                m_exec = exec;
                // The environment variable read through MAEFileUtils.getenv has to be set;
                // otherwise the error status is shown in the views before FileNotFoundException is
                // thrown.
                String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
                if (draralinVarTMP == null) {
                    FileNotFoundException e = new FileNotFoundException(
                            "DRARALIN variable not set");
                    m_isComplete = false;
                    m_isCanceled = false;
                    m_isRunning = false;
                    m_isError = true;
                    m_status = "Error";
                    notifyViews(LookupAndAddNodeModel.this);
                    throw e;
                }
                String draralinVar = draralinVarTMP;
                draralinVar += System.getProperty("file.separator");
                // Command lines, view files, stream modes (0 stdout, 1 stderr, 2 both as HTML, 3
                // stdout then stderr) and processes are indexed together by the monitor code
                // below; viewStreamFromExec gives, per view, the index of the process that feeds
                // it.
                String[] cmdlines = new String[] {};
                File[] viewFiles = new File[] {};
                boolean[] viewIsStream = new boolean[] {};
                int[] viewStream = new int[] {}; // 0=stdout 1=stderr
                int[] viewStreamFromExec = new int[] {};
                Process[] procs = new Process[] {};

                final BufferedDataTable[] finData = inData;

                // Worker thread that execute waits for with join; it sets m_proc to null, and its
                // end is what lets the monitor stop when no process is set.
                final Thread execThread = new Thread() {
                    public void run() {
                        m_proc = null;
                    }
                };
                // Clears view text and streams left from an earlier run so the views start empty
                // for this one.
                for (int viewIdx = 0; viewIdx < viewText.length; viewIdx++) {
                    viewText[viewIdx] = "";
                }
                for (int viewIdx = 0; viewIdx < viewFilesIS.length; viewIdx++) {
                    viewFilesIS[viewIdx] = null;
                    viewFilesIS2[viewIdx] = null;
                }

                // Marks the node running and notifies the views before the threads start, so they
                // show the new state at once.
                m_isComplete = false;
                m_isRunning = true;
                m_isCanceled = false;
                m_isError = false;
                m_status = "Running...";
                notifyViews(LookupAndAddNodeModel.this);

                // The worker is started before the monitor exists, so the monitor may already find
                // it finished on its first check.
                execThread.start();

                //
                // see if the process has completed every second and if not,
                // read from the view input streams, notify the views and
                // flush any text coming out of the input streams
                //
                m_stopThread = false;
                // Monitor loop: each pass checks whether the process or worker has ended; if not,
                // it reads new output into the views, notifies them, sleeps a second, and then
                // checks for cancel.
                m_thread = new Thread() {
                    public void run() {
                        boolean cont = true;

                        while (cont) {
                            // check to see if executed process has finished
                            boolean cantGetExitValue = true;
                            // Process.exitValue throws IllegalThreadStateException while the
                            // process is alive, so reaching the next line means it has exited and
                            // the loop can stop.
                            try {
                                if (m_proc != null) {
                                    m_proc.exitValue();
                                    cantGetExitValue = false;
                                    cont = false;
                                } else if (execThread != null
                                        && !execThread.isAlive()) {
                                    // With no process set, a worker that is no longer alive counts
                                    // as completion.
                                    cantGetExitValue = false;
                                    cont = false;
                                }
                            } catch (IllegalThreadStateException itse) {
                            }

                            // Runs only while the work is still going; output left over after
                            // completion is read by execute itself after join.
                            if (cantGetExitValue) { // process has not finished
                                // update view input streams if needed
                                for (int i = 0; i < viewFiles.length; i++) {
                                    // A view's stream is opened lazily on the first pass where
                                    // that works: from the process for stream views, or from the
                                    // view file, which may not exist yet; failures are swallowed
                                    // and the open is retried on the next pass.
                                    if (viewFilesIS[i] == null) {
                                        if (viewIsStream[i]) {
                                            try {
                                                if (viewStream[i] == 0) {
                                                    viewFilesIS[i] = new BufferedInputStream(
                                                            procs[viewStreamFromExec[i]]
                                                                    .getInputStream());
                                                } else if (viewStream[i] == 1) {
                                                    viewFilesIS[i] = new BufferedInputStream(
                                                            procs[viewStreamFromExec[i]]
                                                                    .getErrorStream());
                                                } else if (viewStream[i] == 2) {
                                                    // output stdout and stderr
                                                    // as html
                                                    viewTextIsHTML[i] = true;
                                                    viewFilesIS[i] = new BufferedInputStream(
                                                            procs[viewStreamFromExec[i]]
                                                                    .getInputStream());
                                                    viewFilesIS2[i] = new BufferedInputStream(
                                                            procs[viewStreamFromExec[i]]
                                                                    .getErrorStream());
                                                    // HTML mode wraps the text in a body with a
                                                    // monospace font; stdout chunks are added below in
                                                    // blue and stderr chunks in red.
                                                    beforeViewText[i] = "<html><BODY STYLE=\"font-family: courier\">";
                                                    afterViewText[i] = "</BODY></html>";
                                                } else if (viewStream[i] == 3) {
                                                    // Mode 3 shows all of stdout before any of stderr,
                                                    // since SequenceInputStream moves on to the second
                                                    // stream only after the first one ends.
                                                    viewFilesIS[i] = new BufferedInputStream(
                                                            new SequenceInputStream(
                                                                    procs[viewStreamFromExec[i]]
                                                                            .getInputStream(),
                                                                    procs[viewStreamFromExec[i]]
                                                                            .getErrorStream()));
                                                }
                                            } catch (Exception ex) {
                                            }
                                        } else {
                                            try {
                                                viewFilesIS[i] = new FileInputStream(
                                                        viewFiles[i]);
                                            } catch (IOException ioe) {
                                            }
                                        }
                                    }
                                }

                                // Each read takes the count from available(), so it copies what is
                                // already buffered without waiting for the process to write more;
                                // notifyViews is called once per pass only if some view read text.
                                boolean shouldNotify = false;
                                for (int viewIdx = 0; viewIdx < viewText.length; viewIdx++) {
                                    if (viewFilesIS[viewIdx] != null) {
                                        if (viewStream[viewIdx] == 2) {
                                            try {
                                                byte[] b = new byte[viewFilesIS[viewIdx]
                                                        .available()];
                                                viewFilesIS[viewIdx].read(b);
                                                // Line separators become <br> so the text keeps its
                                                // line breaks when shown as HTML.
                                                viewText[viewIdx] = viewText[viewIdx]
                                                        + "<font color=blue>"
                                                        + new String(b)
                                                                .replace(
                                                                        System.getProperty("line.separator"),
                                                                        "<br>")
                                                        + "</font>";
                                                shouldNotify = true;
                                            } catch (IOException ioe) {
                                                ioe.printStackTrace();
                                            }
                                            try { // stderr
                                                byte[] b = new byte[viewFilesIS2[viewIdx]
                                                        .available()];
                                                viewFilesIS2[viewIdx].read(b);
                                                viewText[viewIdx] = viewText[viewIdx]
                                                        + "<font color=red>"
                                                        + new String(b)
                                                                .replace(
                                                                        System.getProperty("line.separator"),
                                                                        "<br>")
                                                        + "</font>";

                                                // write output to log
                                                StringTokenizer st = new StringTokenizer(
                                                        new String(b), System
                                                                .getProperty("line.separator"));
                                                // Each stderr line is also logged as a warning;
                                                // StringTokenizer treats each separator character as
                                                // a delimiter and skips empty tokens, so blank lines
                                                // are not logged.
                                                while (st.hasMoreElements()) {
                                                    logger
                                                            .warn("STDERR: "
                                                                    + st.nextToken());
                                                }

                                                shouldNotify = true;
                                            } catch (IOException ioe) {
                                                ioe.printStackTrace();
                                            }
                                        } else {
                                            try {
                                                byte[] b = new byte[viewFilesIS[viewIdx]
                                                        .available()];
                                                viewFilesIS[viewIdx].read(b);
                                                viewText[viewIdx] = viewText[viewIdx]
                                                        + new String(b);
                                                // Mode 1 is stderr, so its lines are logged as
                                                // warnings too; other plain modes are only shown in
                                                // the view.
                                                if (viewStream[viewIdx] == 1) {
                                                    // write output to log
                                                    StringTokenizer st = new StringTokenizer(
                                                            new String(b),
                                                            System
                                                                    .getProperty("line.separator"));
                                                    while (st.hasMoreElements()) {
                                                        logger
                                                                .warn("STDERR: "
                                                                        + st
                                                                                .nextToken());
                                                    }
                                                }
                                                shouldNotify = true;
                                            } catch (IOException ioe) {
                                                ioe.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                if (shouldNotify)
                                    notifyViews(this);

                                // sleep 1 cycle
                                try {
                                    // One-second pause between passes; a set m_stopThread ends the
                                    // loop once this sleep is over.
                                    Thread.sleep(1000);
                                    if (m_stopThread) {
                                        cont = false;
                                        m_stopThread = true;
                                    }
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                }
                            }

                            // check to see that user has not canceled this run
                            // and if so, stop immediately (without finishing
                            // extra tasks below)
                            boolean isCan = false;
                            // checkCanceled throws CanceledExecutionException when the user
                            // cancelled the node; a set m_isCanceled counts as well, so a cancel
                            // raised elsewhere also stops the loop.
                            try {
                                if (m_exec != null)
                                    m_exec.checkCanceled();
                                if (m_isCanceled)
                                    isCan = true;
                            } catch (CanceledExecutionException cee) {
                                // node was canceled by user
                                isCan = true;
                            }
                            // On cancel the view text is cleared, each started process is
                            // destroyed and the status becomes Canceled; execute then sees
                            // m_isCanceled after join and throws.
                            if (isCan) {
                                cont = false;
                                for (int i = 0; i < viewText.length; i++)
                                    viewText[i] = "";
                                for (int i = 0; i < procs.length; i++)
                                    if (procs[i] != null)
                                        procs[i].destroy();

                                m_isRunning = false;
                                m_status = "Canceled";
                                m_isCanceled = true;
                                notifyViews(this);
                            }
                        }

                        // Clears the shared fields when the loop ends, whether by completion, a
                        // stop request or a cancel.
                        m_thread = null;
                        m_exec = null;
                        m_proc = null;
                    }
                };

                // m_proc is reset before the monitor starts, so its first check cannot find a
                // process from an earlier run.
                m_proc = null;
                m_thread.start();

                // Blocks until the worker ends; the monitor may still be inside a pass at this
                // point, which is why the final drain below follows.
                execThread.join();
                m_thread = null;
                m_proc = null;

                // Final drain: opens any view stream not yet opened and reads what remains, so
                // output written after the monitor's last pass still reaches the views.
                boolean shouldNotify = false;
                for (int viewIdx = 0; viewIdx < viewText.length; viewIdx++) {
                    if (viewFilesIS[viewIdx] == null) {
                        if (viewIsStream[viewIdx]) {
                            try {
                                if (viewStream[viewIdx] == 0) {
                                    viewFilesIS[viewIdx] = new BufferedInputStream(
                                            procs[viewStreamFromExec[viewIdx]]
                                                    .getInputStream());
                                } else if (viewStream[viewIdx] == 1) {
                                    viewFilesIS[viewIdx] = new BufferedInputStream(
                                            procs[viewStreamFromExec[viewIdx]]
                                                    .getErrorStream());
                                } else if (viewStream[viewIdx] == 2) {
                                    // output stdout and stderr as html
                                    viewTextIsHTML[viewIdx] = true;
                                    viewFilesIS[viewIdx] = new BufferedInputStream(
                                            procs[viewStreamFromExec[viewIdx]]
                                                    .getInputStream());
                                    viewFilesIS2[viewIdx] = new BufferedInputStream(
                                            procs[viewStreamFromExec[viewIdx]]
                                                    .getErrorStream());
                                    beforeViewText[viewIdx] = "<html><BODY STYLE=\"font-family: courier\">";
                                    afterViewText[viewIdx] = "</BODY></html>";
                                }
                            } catch (Exception ex) {
                            }
                        } else {
                            try {
                                viewFilesIS[viewIdx] = new FileInputStream(
                                        viewFiles[viewIdx]);
                            } catch (IOException ioe) {
                            }
                        }
                    }
                }
                for (int viewIdx = 0; viewIdx < viewText.length; viewIdx++) {
                    if (viewStream[viewIdx] == 2) {
                        // available() is checked first so an empty stream adds no empty font tags
                        // to the HTML text.
                        if (viewFilesIS[viewIdx] != null
                                && viewFilesIS[viewIdx].available() > 0) {
                            byte[] b = new byte[viewFilesIS[viewIdx]
                                    .available()];
                            viewFilesIS[viewIdx].read(b);
                            viewText[viewIdx] = viewText[viewIdx]
                                    + "<font color=blue>"
                                    + new String(b).replace(System.getProperty("line.separator"), "<br>")
                                    + "</font>";
                            shouldNotify = true;
                        }
                        if (viewFilesIS2[viewIdx] != null
                                && viewFilesIS2[viewIdx].available() > 0) {
                            byte[] b = new byte[viewFilesIS2[viewIdx]
                                    .available()];
                            viewFilesIS2[viewIdx].read(b);
                            viewText[viewIdx] = viewText[viewIdx]
                                    + "<font color=red>"
                                    + new String(b).replace(System.getProperty("line.separator"), "<br>")
                                    + "</font>";

                            // write output to log
                            StringTokenizer st = new StringTokenizer(new String(
                                    b), System.getProperty("line.separator"));
                            while (st.hasMoreElements()) {
                                logger.warn("STDERR: " + st.nextToken());
                            }

                            shouldNotify = true;
                        }
                    } else {
                        if (viewFilesIS[viewIdx] != null
                                && viewFilesIS[viewIdx].available() > 0) {
                            byte[] b = new byte[viewFilesIS[viewIdx]
                                    .available()];
                            viewFilesIS[viewIdx].read(b);
                            viewText[viewIdx] = viewText[viewIdx]
                                    + new String(b);
                            if (viewStream[viewIdx] == 1) {
                                // write output to log
                                StringTokenizer st = new StringTokenizer(
                                        new String(b), System
                                                .getProperty("line.separator"));
                                while (st.hasMoreElements()) {
                                    logger.warn("STDERR: " + st.nextToken());
                                }
                            }
                            shouldNotify = true;
                        }
                    }
                }
                if (shouldNotify)
                    notifyViews(LookupAndAddNodeModel.this);

                // check to see that user has not canceled this run and if so,
                // stop immediately (without finishing
                // extra tasks below)
                if (m_isCanceled) {
                    // delete all temporary files
                    if (DraralinUIPlugin.getDefault().getPreferenceStore()
                            .getBoolean("delete.temp")) {
                        // Cancel path: removes the temporary files when delete.temp is on, then
                        // throws so no output table is produced.
                        for (Iterator<File> itf = allTempFiles.iterator(); itf
                                .hasNext();) {
                            File f = itf.next();
                            f.delete();
                        }
                        allTempFiles.clear();
                    }
                    throw new Exception("Canceled");
                }

                // The output is built for a single port; the length-one arrays and the loops up to
                // 1 all index that port.
                BufferedDataTable[] outputBT = new BufferedDataTable[1];
                Vector[] dataColumnSpecCreators = new Vector[1];
                HashSet[] colNames = new HashSet[1];
                for (int colIdx = 0; colIdx < 1; colIdx++) {
                    dataColumnSpecCreators[colIdx] = new Vector();
                    colNames[colIdx] = new HashSet();
                }

                // getColumnSpec returns null for an unknown name, in which case
                // lookupColumnIsMolecule stays false.
                DataColumnSpec lookupDCS = inData[1].getDataTableSpec()
                        .getColumnSpec(m_lookupColumnName);
                boolean lookupColumnIsMolecule = false;
                if (lookupDCS != null) {
                    // A lookup column whose type is compatible with SMILES, SDF, PDB or
                    // MaestroValue is kept among the appended columns; other types are left out.
                    if (lookupDCS.getType().isCompatible(SmilesValue.class)
                            || lookupDCS.getType()
                                    .isCompatible(SdfValue.class)
                            || lookupDCS.getType().isCompatible(PdbValue.class)
                            || lookupDCS.getType().isCompatible(
                                    MaestroValue.class)) {
                        lookupColumnIsMolecule = true;
                    }
                }

                DataColumnSpecCreator dcsc = null;
                // First-table columns come first with their own specs; a name already taken in the
                // output gets m_addString1 appended.
                for (int colIdx = 0; colIdx < 1; colIdx++) { // only append
                    // input to
                    // first outport

                    for (int inDataVal = 0; inDataVal < inData[0]
                            .getDataTableSpec().getNumColumns(); inDataVal++) {
                        String oldColumnName = inData[0].getDataTableSpec()
                                .getColumnSpec(inDataVal).getName();
                        DataColumnSpecCreator tmpDCSP;
                        dataColumnSpecCreators[colIdx].add(tmpDCSP = new DataColumnSpecCreator(
                                inData[0].getDataTableSpec().getColumnSpec(
                                        inDataVal)));
                        String newColName = "";
                        if (colNames[colIdx].contains(oldColumnName)) {
                            newColName = oldColumnName + m_addString1;
                        } else {
                            newColName = oldColumnName;
                        }
                        tmpDCSP.setName(newColName);
                        colNames[colIdx].add(newColName);
                    }
                }

                // Second-table columns follow. Example: first input A, B and second input ID
                // (lookup, string), B, C gives A, B, B_input2, C, because ID is left out and B is
                // already taken.
                if (m_includeAllColumns) {
                    for (int colIdx = 0; colIdx < 1; colIdx++) { // only append
                        // input to
                        // first
                        // outport

                        for (int inDataVal = 0; inDataVal < inData[1]
                                .getDataTableSpec().getNumColumns(); inDataVal++) {
                            String oldColumnName = inData[1]
                                    .getDataTableSpec().getColumnSpec(
                                            inDataVal).getName();
                            if (lookupColumnIsMolecule
                                    || !oldColumnName
                                            .equals(m_lookupColumnName)) {
                                DataColumnSpecCreator tmpDCSP;
                                dataColumnSpecCreators[colIdx]
                                        .add(tmpDCSP = new DataColumnSpecCreator(
                                                inData[1].getDataTableSpec()
                                                        .getColumnSpec(
                                                                inDataVal)));
                                String newColName = "";
                                if (colNames[colIdx].contains(oldColumnName)) {
                                    newColName = oldColumnName + m_addString2;
                                } else {
                                    newColName = oldColumnName;
                                }
                                tmpDCSP.setName(newColName);
                                colNames[colIdx].add(newColName);
                            }
                        }
                    }
                }

                // The include column goes last and takes m_addString2 if its name is taken, e.g. C
                // becomes C_input2 when the include-all step already placed C.
                if (m_includeOneColumn) {
                    DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(
                            inData[1].getDataTableSpec().getColumnSpec(
                                    m_includeColumnName));
                    String newColName = "";
                    if (colNames[0].contains(m_includeColumnName))
                        newColName = m_includeColumnName + m_addString2;
                    else
                        newColName = m_includeColumnName;
                    tmpDCSP.setName(newColName);
                    colNames[0].add(newColName);
                    dataColumnSpecCreators[0].add(tmpDCSP);
                }

                BufferedDataContainer[] bdc = new BufferedDataContainer[1];
                DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
                for (int colIdx = 0; colIdx < 1; colIdx++) {
                    allColumnSpecs[colIdx] = new DataColumnSpec[dataColumnSpecCreators[colIdx]
                            .size()];
                    int j = 0;
                    for (Enumeration en = dataColumnSpecCreators[colIdx]
                            .elements(); en.hasMoreElements();) {
                        dcsc = (DataColumnSpecCreator) en.nextElement();
                        allColumnSpecs[colIdx][j] = dcsc.createSpec();
                        j++;
                    }

                    // The container uses the spec built above, which follows the same steps as
                    // configure, so the executed table has the columns announced before execution.
                    bdc[colIdx] = exec
                            .createDataContainer(new DataTableSpec(
                                    allColumnSpecs[colIdx]));
                    // Zero turns off collecting possible nominal values for the output columns'
                    // domains.
                    bdc[colIdx].setMaxPossibleValues(0);
                }

                /* add the results */
                int rowID = 0;
                int colID = 0;

                long prevTime = System.currentTimeMillis();

                // add output to table and save table
                logger.info("Preparing output");

                // The first table is iterated once in order; each of its rows yields exactly one
                // output row.
                RowIterator rowIterator = inData[0].iterator();
                RowIterator rowIterator2 = inData[1].iterator();
                RowIterator rowIterator3 = inData[1].iterator();

                // findColumnIndex gives -1 for an unknown name; if either the key or lookup column
                // is missing, the error status is shown and InvalidSettingsException is thrown.
                int keyColumnNumber = inData[0].getDataTableSpec()
                        .findColumnIndex(m_keyColumnName);
                int lookupColumnNumber = inData[1].getDataTableSpec()
                        .findColumnIndex(m_lookupColumnName);
                if (keyColumnNumber < 0 || lookupColumnNumber < 0) {
                    m_isComplete = false;
                    m_isCanceled = false;
                    m_isRunning = false;
                    m_isError = true;
                    m_status = "Error";
                    m_exec = null;
                    notifyViews(LookupAndAddNodeModel.this);
                    throw new InvalidSettingsException(
                            "Columns are not set properly");
                }
                int includeColumnNumber = -1;
                // The include column index is resolved once here and reused for each row, both for
                // map building and for lookups.
                if (m_includeOneColumn) {
                    includeColumnNumber = inData[1].getDataTableSpec()
                            .findColumnIndex(m_includeColumnName);
                    if (includeColumnNumber < 0) {
                        throw new InvalidSettingsException(
                                "Include Column is not set properly");
                    }
                }
                boolean continueToNextRow = true;
                boolean anyOutput = false;

                HashMap hash = new HashMap();

                // Progress counts first-table rows, plus second-table rows when the map is built.
                // Example: 100 and 50 rows with 40 distinct keys: the map phase ends at 40/150,
                // the output phase climbs to 140/150, and the final setProgress(1.0) completes it.
                int numTotalRows = inData[0].getRowCount();
                int numStartRows = 0;
                if (m_useHash) {
                    numTotalRows += inData[1].getRowCount();

                    // Builds the lookup map: the first row seen for a key string wins, and later
                    // rows with the same key are logged and skipped.
                    RowIterator rowIterator_for_hash = inData[1].iterator();
                    int numR = 0;
                    while (rowIterator_for_hash.hasNext()) {
                        DataRow dr_for_hash = rowIterator_for_hash
                                .next();

                        DataCell lookupCell = dr_for_hash
                                .getCell(lookupColumnNumber);
                        String lookupString = MAEFileUtils.getKeyString(lookupCell);
                        if (hash.get(lookupString) == null) {
                            // The map holds whole rows when all columns are wanted, otherwise just
                            // the include cell; with neither option set nothing is put.
                            if (m_includeAllColumns) {
                                hash.put(lookupString, dr_for_hash);
                            } else if (m_includeOneColumn) {
                                hash.put(lookupString, dr_for_hash
                                        .getCell(includeColumnNumber));
                            }
                        } else {
                            // Duplicate keys are neither stored nor counted in numR, which is why
                            // progress can stay below 1.0 until the final call.
                            logger.info("WARNING: Lookup Column '"
                                    + m_lookupColumnName
                                    + "' is not unique, duplicate value lookupString="
                                    + lookupString);
                            // duplicates are not counted
                            continue;
                        }
                        numR++;
                        exec.setProgress((double) (numR) / numTotalRows);

                    }

                    // Offset added to the output phase's count so its progress continues from
                    // where the map phase stopped.
                    numStartRows = numR;

                }
                rowID = 0;
                colID = 0;
                int numR = 0;
                // One pass per first-table row; the pass that finds no next row clears
                // continueToNextRow and writes nothing.
                while (continueToNextRow) {

                    String currentKey = "";

                    // Output row keys are Row0, Row1 and so on in first-table order; the input row
                    // keys are not carried over.
                    RowKey rk = new RowKey("Row" + rowID);
                    Vector allDataCells = new Vector();
                    if (rowIterator.hasNext()) {
                        DataRow dr = rowIterator.next();
                        {
                            // Key string of this row's key column, compared with the lookup
                            // strings of the second table.
                            DataCell dc = dr.getCell(keyColumnNumber);
                            currentKey = MAEFileUtils.getKeyString(dc);
                        }
                        // Every first-table cell is copied in order, matching the first block of
                        // the output spec.
                        for (int cellNumber = 0; cellNumber < dr.getNumCells(); cellNumber++) {
                            allDataCells.add(dr.getCell(cellNumber));
                        }
                    } else {
                        continueToNextRow = false;
                    }

                    if (continueToNextRow) {
                        // Appends the second-table block for include-all; the single include cell
                        // is handled in the next block.
                        if (m_includeAllColumns) {
                            DataTableSpec dts = inData[1].getDataTableSpec();
                            if (m_useHash) {
                                DataRow dr = null;
                                if (currentKey != null) {
                                    dr = (DataRow) hash.get(currentKey);
                                }

                                // A map miss adds one missing cell per kept second-table column,
                                // so the row width still matches the spec.
                                if (dr == null) {
                                    for (int cellNumber = 0; cellNumber < dts
                                            .getNumColumns(); cellNumber++) {
                                        DataColumnSpec dcs = dts
                                                .getColumnSpec(cellNumber);
                                        if (lookupColumnIsMolecule
                                                || !dcs.getName().equals(
                                                        m_lookupColumnName)) {
                                            allDataCells.add(DataType
                                                    .getMissingCell());
                                        }
                                    }
                                } else {
                                    // A hit copies the stored row's cells, dropping the lookup
                                    // column under the same rule as the spec; column names come
                                    // from the second table's spec by index.
                                    for (int cellNumber = 0; cellNumber < dr
                                            .getNumCells(); cellNumber++) {
                                        DataColumnSpec dcs = dts
                                                .getColumnSpec(cellNumber);
                                        if (lookupColumnIsMolecule
                                                || !dcs.getName().equals(
                                                        m_lookupColumnName)) {
                                            allDataCells.add(dr
                                                    .getCell(cellNumber));
                                        }
                                    }
                                }
                            } else {
                                // Without the map the second table is scanned from its first row
                                // and the scan breaks at the first match, giving the same
                                // first-match result as the map.
                                RowIterator rowIterator_for_no_hash = inData[1]
                                        .iterator();
                                boolean addedVals = false;
                                while (rowIterator_for_no_hash.hasNext()) {
                                    DataRow dr = rowIterator_for_no_hash
                                            .next();

                                    DataCell rowKey = dr
                                            .getCell(lookupColumnNumber);
                                    String keyString = MAEFileUtils.getKeyString(rowKey);
                                    if (currentKey != null
                                            && keyString.equals(currentKey)) {
                                        for (int cellNumber = 0; cellNumber < dr
                                                .getNumCells(); cellNumber++) {
                                            DataColumnSpec dcs = dts
                                                    .getColumnSpec(cellNumber);
                                            if (lookupColumnIsMolecule
                                                    || !dcs
                                                            .getName()
                                                            .equals(
                                                                    m_lookupColumnName)) {
                                                allDataCells.add(dr
                                                        .getCell(cellNumber));
                                            }
                                        }
                                        // break loop after getting values from
                                        // second input table
                                        addedVals = true;
                                        break;
                                    }
                                }

                                // No match in the scan: missing cells keep the row width equal to
                                // the spec.
                                if (!addedVals) {
                                    for (int cellNumber = 0; cellNumber < dts
                                            .getNumColumns(); cellNumber++) {
                                        DataColumnSpec dcs = dts
                                                .getColumnSpec(cellNumber);
                                        if (lookupColumnIsMolecule
                                                || !dcs.getName().equals(
                                                        m_lookupColumnName)) {
                                            allDataCells.add(DataType
                                                    .getMissingCell());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (continueToNextRow) {
                        if (m_includeOneColumn) {
                            // Same first-match scan for the single include cell; a miss adds one
                            // missing cell.
                            if (!m_useHash) {
                                RowIterator rowIterator_for_no_hash = inData[1]
                                        .iterator();
                                boolean addedVals = false;
                                while (rowIterator_for_no_hash.hasNext()) {
                                    DataRow dr = rowIterator_for_no_hash
                                            .next();

                                    DataCell rowKey = dr
                                            .getCell(lookupColumnNumber);
                                    String keyString = MAEFileUtils.getKeyString(rowKey);
                                    if (currentKey != null
                                            && keyString.equals(currentKey)) {
                                        allDataCells.add(dr
                                                .getCell(includeColumnNumber));
                                        addedVals = true;
                                        break;
                                    }
                                }
                                if (!addedVals) {
                                    DataTableSpec dts = inData[1]
                                            .getDataTableSpec();
                                    DataColumnSpec dcs = dts
                                            .getColumnSpec(includeColumnNumber);
                                    allDataCells.add(DataType.getMissingCell());
                                }
                            } else {
                                // use hash
                                DataCell dc = null;
                                // With include-all also set the map holds rows, so the cell is
                                // taken by index; otherwise the map value is the include cell
                                // itself.
                                if (currentKey != null && m_includeAllColumns) {
                                    DataRow hr = (DataRow) hash.get(currentKey);
                                    if (hr != null)
                                        dc = hr.getCell(includeColumnNumber);
                                } else if (currentKey != null)
                                    dc = (DataCell) hash.get(currentKey);
                                if (dc == null) {
                                    DataTableSpec dts = inData[1]
                                            .getDataTableSpec();
                                    DataColumnSpec dcs = dts
                                            .getColumnSpec(includeColumnNumber);
                                    allDataCells.add(DataType.getMissingCell());
                                } else
                                    allDataCells.add(dc);
                            }
                        }
                    }

                    if (continueToNextRow) {
                        if (!anyOutput) {
                            anyOutput = true;
                        }
                        // Copies the collected cells into an array in the order added: first-table
                        // cells, then second-table cells, then the include cell.
                        DataCell[] dc = new DataCell[allDataCells.size()];
                        int q = 0;
                        for (Enumeration en = allDataCells.elements(); en
                                .hasMoreElements();) {
                            dc[q] = (DataCell) en.nextElement();
                            q++;
                        }

                        DataRow row = new DefaultRow(rk, dc);

                        // Rows go to the single container; rowID grows only for written rows, so
                        // the keys run without gaps.
                        bdc[0].addRowToTable(row);
                        rowID++;

                        numR++;
                        exec.setProgress((double) (numStartRows + numR)
                                / numTotalRows);
                    }

                }

                // Elapsed milliseconds divided by 1000.0 give the time in seconds with a fraction.
                logger.info("Finished preparing output: time "
                        + (System.currentTimeMillis() - prevTime) / 1000.0
                        + " seconds");

                // close has to come before getTable; the returned table becomes the single output
                // port's result.
                for (int colIdx = 0; colIdx < 1; colIdx++) {
                    bdc[colIdx].close();
                    outputBT[colIdx] = bdc[colIdx].getTable();
                }

                // delete all temporary files
                if (DraralinUIPlugin.getDefault().getPreferenceStore()
                        .getBoolean("delete.temp")) {
                    for (Iterator<File> itf = allTempFiles.iterator(); itf
                            .hasNext();) {
                        File f = itf.next();
                        f.delete();
                    }
                    allTempFiles.clear();
                }

                // Sets progress to complete and marks the node finished for the views before
                // returning the table.
                exec.setProgress(1.0, "Finished");

                m_isRunning = false;
                m_status = "Finished";
                m_isComplete = true;
                notifyViews(LookupAndAddNodeModel.this);

                m_exec = null;

                return outputBT;
            }

            beforeViewText[attemptNum] = "";
            viewText[attemptNum] = "";
            afterViewText[attemptNum] = "";
            viewTextIsHTML[attemptNum] = false;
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

        // Repeats execute's spec building from the specs alone, so the output columns are known
        // before execution; the two have to change together.
        Vector[] dataColumnSpecCreators = new Vector[1];
        HashSet[] colNames = new HashSet[1];
        for (int i = 0; i < 1; i++) {
            dataColumnSpecCreators[i] = new Vector();
            colNames[i] = new HashSet();
        }

        DataColumnSpecCreator dcsc = null;
        // With no input specs no column is collected, and the returned array keeps its single
        // entry null.
        if (inSpecs.length != 0) {
            boolean lookupColumnIsMolecule = false;
            // Null for an unknown lookup name, in which case the lookup column is treated as not
            // holding molecules.
            DataColumnSpec lookupDCS = inSpecs[1]
                    .getColumnSpec(m_lookupColumnName);
            if (lookupDCS != null) {
                if (lookupDCS.getType().isCompatible(SmilesValue.class)
                        || lookupDCS.getType().isCompatible(SdfValue.class)
                        || lookupDCS.getType().isCompatible(PdbValue.class)
                        || lookupDCS.getType().isCompatible(MaestroValue.class)) {
                    lookupColumnIsMolecule = true;
                }
            }
            for (int colIdx = 0; colIdx < 1; colIdx++) { // only append input to
                // first outport

                for (int inDataVal = 0; inDataVal < inSpecs[0]
                        .getNumColumns(); inDataVal++) {
                    String oldColumnName = inSpecs[0].getColumnSpec(inDataVal)
                            .getName();
                    DataColumnSpecCreator tmpDCSP;
                    dataColumnSpecCreators[colIdx].add(tmpDCSP = new DataColumnSpecCreator(
                            inSpecs[0].getColumnSpec(inDataVal)));
                    String newColName = "";
                    if (colNames[colIdx].contains(oldColumnName)) {
                        newColName = oldColumnName + m_addString1;
                    } else {
                        newColName = oldColumnName;
                    }
                    tmpDCSP.setName(newColName);
                    colNames[colIdx].add(newColName);
                }
            }
            // Same rule as execute: the lookup column is left out unless molecule-typed, and
            // clashing names get m_addString2.
            if (m_includeAllColumns) {
                for (int colIdx = 0; colIdx < 1; colIdx++) { // only append
                    // input to
                    // first
                    // outport

                    for (int inDataVal = 0; inDataVal < inSpecs[1]
                            .getNumColumns(); inDataVal++) {
                        String oldColumnName = inSpecs[1].getColumnSpec(
                                inDataVal).getName();
                        if (lookupColumnIsMolecule
                                || !oldColumnName.equals(m_lookupColumnName)) {
                            DataColumnSpecCreator tmpDCSP;
                            dataColumnSpecCreators[colIdx]
                                    .add(tmpDCSP = new DataColumnSpecCreator(
                                            inSpecs[1]
                                                    .getColumnSpec(inDataVal)));
                            String newColName = "";
                            if (colNames[colIdx].contains(oldColumnName)) {
                                newColName = oldColumnName + m_addString2;
                            } else {
                                newColName = oldColumnName;
                            }
                            tmpDCSP.setName(newColName);
                            colNames[colIdx].add(newColName);
                        }
                    }
                }
            }
            // Only the include column is checked here; missing key or lookup columns are reported
            // by execute.
            if (m_includeOneColumn) {
                int includeColumnNumber = inSpecs[1]
                        .findColumnIndex(m_includeColumnName);
                if (includeColumnNumber < 0) {
                    throw new InvalidSettingsException(
                            "Include Column not set properly");
                }
                String newColName = "";
                if (colNames[0].contains(m_includeColumnName))
                    newColName = m_includeColumnName + m_addString2;
                else
                    newColName = m_includeColumnName;
                DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(
                        inSpecs[1].getColumnSpec(includeColumnNumber));
                tmpDCSP.setName(newColName);
                colNames[0].add(newColName);
                dataColumnSpecCreators[0].add(tmpDCSP);
            }
        }

        DataTableSpec[] dts = new DataTableSpec[1];

        // The entry stays null when no column was collected.
        for (int i = 0; i < 1; i++) {
            if (dataColumnSpecCreators[i].size() > 0) {
                DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i]
                        .size()];
                int j = 0;
                for (Enumeration en = dataColumnSpecCreators[i].elements(); en
                        .hasMoreElements();) {
                    dcsc = (DataColumnSpecCreator) en.nextElement();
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

        // Writes the options under their CFG_ keys; loadValidatedSettingsFrom reads back the same
        // keys.
        settings.addString(CFG_KEY_COLUMN_NAME, m_keyColumnName);
        settings.addString(CFG_LOOKUP_COLUMN_NAME, m_lookupColumnName);
        settings.addString(CFG_INCLUDE_COLUMN_NAME, m_includeColumnName);
        settings.addBoolean(CFG_INCLUDE_ONE_COLUMN, m_includeOneColumn);
        settings.addBoolean(CFG_INCLUDE_ALL_COLUMNS, m_includeAllColumns);
        settings.addString(CFG_ADD_STRING_1, m_addString1);
        settings.addString(CFG_ADD_STRING_2, m_addString2);
        settings.addBoolean(CFG_USE_HASH, m_useHash);

        // Stores each view's text, HTML flag and surrounding text so a saved workflow keeps the
        // last output; null text is saved as empty.
        for (int viewNum = 0; viewNum < viewText.length; viewNum++) {
            if (viewText[viewNum] != null) {
                // strip form feed characters
                viewText[viewNum] = viewText[viewNum].replaceAll("\014", "");
                settings.addString("view_" + viewNum, viewText[viewNum]);
            } else
                settings.addString("view_" + viewNum, "");
            settings.addBoolean("hview_" + viewNum, viewTextIsHTML[viewNum]);
            if (beforeViewText[viewNum] != null)
                settings.addString("bview_" + viewNum, beforeViewText[viewNum]);
            else
                settings.addString("bview_" + viewNum, "");
            if (afterViewText[viewNum] != null)
                settings.addString("aview_" + viewNum, afterViewText[viewNum]);
            else
                settings.addString("aview_" + viewNum, "");
        }

        // Status flags are saved so a reloaded node shows the state it was left in.
        settings.addString("status_setting", m_status);
        settings.addBoolean("isrunning_setting", m_isRunning);
        settings.addBoolean("iscanceled_setting", m_isCanceled);
        settings.addBoolean("iscomplete_setting", m_isComplete);
        settings.addBoolean("iserror_setting", m_isError);

        // Records the plugin's OSGi Bundle-Version header so loading and validation can log when
        // settings come from a different version.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
        throws InvalidSettingsException {

        // The version check only logs; any exception while reading or comparing is swallowed, so
        // settings without the version key still load.
        String loadedVersionString = ""; 
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        }
        catch (Exception ex) {
            //
        }
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
            }
            else {
                if (!currentVersionString.equals(loadedVersionString)) {
                    logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
                }
            }
        }
        catch (Exception ex) {
            //
        }
        
        // Required options: a missing key makes getString or getBoolean throw
        // InvalidSettingsException, which ends the load.
        m_keyColumnName = settings.getString(CFG_KEY_COLUMN_NAME);
        m_lookupColumnName = settings.getString(CFG_LOOKUP_COLUMN_NAME);
        m_includeColumnName = settings.getString(CFG_INCLUDE_COLUMN_NAME);
        m_includeOneColumn = settings.getBoolean(CFG_INCLUDE_ONE_COLUMN);
        m_includeAllColumns = settings.getBoolean(CFG_INCLUDE_ALL_COLUMNS);
        try {
            // The suffixes are optional, so settings without them keep the current field values.
            m_addString1 = settings.getString(CFG_ADD_STRING_1);
        } catch (InvalidSettingsException e) {
            // nothing to do
        }
        try {
            m_addString2 = settings.getString(CFG_ADD_STRING_2);
        } catch (InvalidSettingsException e) {
            // nothing to do
        }
        m_useHash = settings.getBoolean(CFG_USE_HASH);

        // View text and status share one try: the first missing key stops the reads after it,
        // leaving those fields as they were.
        try {
            for (int viewNum = 0; viewNum < viewText.length; viewNum++) {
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
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

        // Same version logging as loading; every exception here is caught, so it cannot fail
        // validation.
        String loadedVersionString = ""; 
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        }
        catch (Exception ex) {
            //
        }
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
            }
            else {
                if (!currentVersionString.equals(loadedVersionString)) {
                    logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
                }
            }
        }
        catch (Exception ex) {
            //
        }
        
        // Reads each required key and discards the value, so a missing one fails validation before
        // loadValidatedSettingsFrom runs.
        settings.getString(CFG_KEY_COLUMN_NAME);
        settings.getString(CFG_LOOKUP_COLUMN_NAME);
        settings.getString(CFG_INCLUDE_COLUMN_NAME);
        settings.getBoolean(CFG_INCLUDE_ONE_COLUMN);
        settings.getBoolean(CFG_INCLUDE_ALL_COLUMNS);
        // The suffix keys are read inside catches, so their absence passes validation.
        try {
            settings.getString(CFG_ADD_STRING_1);
        } catch (InvalidSettingsException e) {
            // nothing to do
        }
        try {
            settings.getString(CFG_ADD_STRING_2);
        } catch (InvalidSettingsException e) {
            // nothing to do
        }
        settings.getBoolean(CFG_USE_HASH);

        // View and status keys are also read inside a catch, so their absence does not fail
        // validation.
        try {
            for (int viewNum = 0; viewNum < viewText.length; viewNum++) {
                settings.getString("view_" + viewNum);
            }

            settings.getString("status_setting");
            settings.getBoolean("isrunning_setting");
            settings.getBoolean("iscanceled_setting");
            settings.getBoolean("iscomplete_setting");
        } catch (InvalidSettingsException e) {
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // nothing to do
    }
}
