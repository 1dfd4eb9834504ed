/*
 * Runs an external command-line program once for each row of the single input table and turns the
 * per-site files it writes into rows of the single output table. execute first builds a base
 * command line from the settings. A worker thread then writes each row's structure cell to a
 * temporary file and calls runCommand, which submits the job and waits for it. A second thread
 * copies process output into the views while the worker runs, and the calling thread joins the
 * worker. Afterwards it checks for cancel or error, splits each row's compressed result into one
 * file per site, and hands the file names to NodeUtils to fill the table. configure builds the
 * same six-column layout, so the predicted spec matches what execute produces. One-element arrays
 * such as procs, m_thread, m_procArr and execISout are shared with the MAEFileUtils helpers so
 * they can swap the current process or stream in place.
 */
package com.draralin.knime.node.sitemap;

import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.FFLDUtils;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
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
 * Relies on the base model's status fields (m_isRunning, m_isCanceled, m_isComplete, m_isError,
 * m_status) and on notifyViews to show progress. Every success, cancel and error path below
 * updates these fields before returning or throwing.
 */
public class SiteMapNodeModel extends SchroNodeModel {
    
    /**
     * Assigned to this as the last step of the constructor. execute and configure read
     * m_columnName through it, and it is passed to the view-update helpers as the model whose
     * views they refresh.
     */
    SiteMapNodeModel thisObj = null;
     
    /**
     * Passed as the node name to NodeUtils.parseCmdForFlowVariables when each row's command line
     * is resolved.
     */
    static String nodeName = "SiteMap";
    
    /**
     * Formats the current time with the pattern "HH:mm:ss MM.dd.yyyy". If that formatting throws,
     * it falls back to the locale's short-date, long-time format, so a string is returned either
     * way.
     */
    static String getDateString() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ex) {
            return DateFormat.getDateTimeInstance(
                    DateFormat.SHORT,
                    DateFormat.LONG).format(Calendar.getInstance().getTime());
        }
    }
    
    /**
     * Slot 0 holds the process whose stdout and stderr the views read. runCommand puts the
     * submission process here first, then the process that waits for the job.
     */
    Process procs[] = new Process[1];

    /**
     * One-element flags like these are passed by reference to the shared helpers. All three are
     * false after construction; useWinRun gets that value from Java's default for new boolean
     * arrays.
     */
    boolean useWinRun[] = new boolean[1];
    boolean useWinSh[] = new boolean[1];
    boolean useWinNothing[] = new boolean[1];
    
    /**
     * Set to true in the constructor and handed to reloadProc and checkAndUpdateViews along with
     * the stream arrays.
     */
    boolean executableHasViewThatReadsFromStream[] = new boolean[1];
    
    /**
     * These index arrays, together with the view and add-to-view arrays below, are created with
     * length zero in the constructor and are only passed through to the MAEFileUtils helpers.
     */
    int viewStreamFromExec[];
    int addToViewStreamFromExec[];
    
    int viewStream[];
    int addToViewStream[];

    int addToViewStreamViewNumber[];
    
    boolean viewIsStream[];
    boolean addToViewIsStream[];
    
    File viewFiles[];
    File addToViewFiles[];
    
    /**
     * Lets the helper detach the view streams and texts tied to process slot procNum. Views are
     * notified only when the helper reports a change, so calling this on an already empty slot
     * does not trigger a redraw.
     */
    public void clearProc(int procNum) {
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, 
                addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, 
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, 
                logger, procNum);
        if (shouldNotify) {
            this.notifyViews(this);
        }
    }

    /**
     * Rebinds the view and exec streams to the process currently stored in procs[procNum].
     * runCommand calls it right after storing a new process, so the slot must already hold that
     * process when this runs.
     */
    public void reloadProc(int procNum) {
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, 
                viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, 
                viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, 
                addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
    }
     
    // SET ALLOWED INPUT TYPES
    static String m_allowedInputTypes[] = { "Maestro" };

    // SET ALLOWED output TYPES
    static String m_allowedOutputTypes[] =  { "Maestro" };

    static String CFG_COLUMN_NAME = "column_name";
    /**
     * Name of the input column holding the structures. configure replaces it with the result of
     * validateSpecs, and execute looks up that column's index and type from it.
     */
    String m_columnName;

    /**
     * Default "Output replaces Input". It is passed to NodeUtils as the single outColStruct entry
     * that decides how output columns combine with input columns.
     */
    String m_outputColumnStruct;
    String m_outputType;
    boolean m_useOutputColumnName;
    String m_outputColumnName;
    
    /**
     * Both counts are fixed at 1 and size the per-port arrays in execute and configure. The fixed
     * six-column layout is written only into port slot 0.
     */
    int m_numInports;
    int m_numOutports;

    static final String CFG_REPORT_SIZE = "report_size";
    /**
     * Kept as a string and appended to the command exactly as stored: the default gives "
     * -reportsize 15". The value is not parsed or range-checked here.
     */
    private String m_reportSize;
    static final String CFG_MAX_SITES = "max_sites";
    /**
     * Also stored as text and appended verbatim: the default gives " -maxsites 5".
     */
    private String m_maxSites;

    static final String CFG_MOD_PHOBIC = "mod_phobic";
    static final String MODPHOBIC_MORE_RESTRICTIVE ="more restrictive";
    static final String MODPHOBIC_LESS_RESTRICTIVE ="less restrictive";
    public static final String[] m_modPhobicValues = {MODPHOBIC_MORE_RESTRICTIVE, MODPHOBIC_LESS_RESTRICTIVE};
    /**
     * Maps the dialog label to the number written after -modphobic. With the default "more
     * restrictive" the command contains " -modphobic 3"; "less restrictive" gives " -modphobic 0".
     */
    static final HashMap<String, Integer> modphobicMap = new HashMap<String, Integer>();
    static {
        modphobicMap.put(MODPHOBIC_MORE_RESTRICTIVE, 3);
        modphobicMap.put(MODPHOBIC_LESS_RESTRICTIVE, 0);
    }
    private String m_modPhobic;


    static final String CFG_RESOLUTION = "resolution";
    static final String RESOLUTION_STANDARD = "standard";
    static final String RESOLUTION_FINE = "fine";
    static final String RESOLUTION_COARSE = "coarse";
    public static final String[] m_resolutionValues = {RESOLUTION_STANDARD, RESOLUTION_FINE, RESOLUTION_COARSE};
    /**
     * Maps the dialog label to the number written after -grid. "standard" gives " -grid 0.7",
     * "fine" gives " -grid 0.35" and "coarse" gives " -grid 1.0".
     */
    static final HashMap<String, Double> resolutionMap = new HashMap<String, Double>();
    static {
        resolutionMap.put(RESOLUTION_STANDARD, 0.7);
        resolutionMap.put(RESOLUTION_FINE, 0.35);
        resolutionMap.put(RESOLUTION_COARSE, 1.0);
    }
    private String m_resolution; 
    
    static final String CFG_MAP_DISTANCE = "map_distance";
    /**
     * Appended after -mapdist; the default is "4", which gives " -mapdist 4".
     */
    private String m_mapDistance; 
    
    
    static final String CFG_FORCE_FIELD = "force_field";
    /**
     * List of force-field names this node accepts. loadValidatedSettingsFrom passes a stored name
     * through FFLDUtils.validateFFLD against this list.
     */
    static final List<String> m_allowedFFLDs = FFLDUtils.getFFLDs(FFLDUtils.FFLDNode.SITEMAP);
    /**
     * Turned into the command-line token by FFLDUtils.getFFLDValueForCommandline rather than being
     * written as stored.
     */
    private String m_forceField;
    
    static final String CFG_KEEP_LOGS = "keep_logs";
    /**
     * Written as " -keeplogs yes" when true and " -keeplogs no" when false.
     */
    private boolean m_keepLogs;
    
    /**
     * Regenerated on every execute as "sitemap_" plus a random int, which may be negative (for
     * example "sitemap_-815"). Every input, output and site file name starts with it, and the
     * temp-file cleanup deletes by this prefix.
     */
    private String m_jobname;
    static String CFG_SITEBOX = "sitebox";
    private String m_sitebox;
    
    /**
     * Chooses between one run per row and a single run over an input file listing all rows. It
     * also picks the output naming scheme: "<job>-007" for the single run, "<job>_7" for per-row
     * runs. execute sets it to false each time before the worker starts.
     */
    private boolean m_distributedSitemap;
    
    
    /**
     * Pushed as a flow variable at the very start of execute, before any check can throw.
     */
    public static final String BACKEND = BackendConstants.prefixDollarDraralin("sitemap");

    /**
     * Shared static logger. It is also handed to the MAEFileUtils and NodeUtils helpers so their
     * messages appear under this node.
     */
    public static NodeLogger logger = NodeLogger.getLogger(SiteMapNodeModel.class);

    public boolean viewShouldLogOnError[];
    public boolean viewTextIsHTML[];
    public String beforeViewText[];
    public String viewText[];
    public String afterViewText[];
    /**
     * Set to the wall-clock millisecond time when execute finishes successfully. It stays 0 until
     * then.
     */
    public long m_endOfExecutionTime;

    public InputStream viewFilesIS[];
    public InputStream viewFilesIS2[];
    public InputStream addToViewFilesIS[];
    public InputStream addToViewFilesIS2[];
    /**
     * One entry per process slot. These receive the running process's stdout and stderr for the
     * views and are closed on every exit path of execute.
     */
    public InputStream execISout[];
    public InputStream execISerr[];

    /**
     * Slot 0 holds the view-monitor thread while execute runs and is set back to null after the
     * worker is joined. The array itself is passed to the monitor helper and to prepareOutput.
     */
    Thread m_thread[];
    /**
     * Slot 0 is cleared before the monitor starts and after the join. runCommand sets it to the
     * last process it ran once a command completes without cancellation.
     */
    public Process m_procArr[];

    /**
     * Declares one input and one output port through the base constructor. Process-related arrays
     * get one slot because at most one external process runs at a time, while the view arrays are
     * created empty.
     */
    protected SiteMapNodeModel() {
        super(1, 1);
        useWinSh[0] = false;
        useWinNothing[0] = false;
        executableHasViewThatReadsFromStream[0] = true;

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

        m_outputColumnStruct = "Output replaces Input";
        m_outputType = "Maestro";
        m_useOutputColumnName = false;
        m_outputColumnName = "";
         
        m_numInports = 1;
        m_numOutports = 1;
        
        m_reportSize = "15";
        m_maxSites = "5";
        m_modPhobic = MODPHOBIC_MORE_RESTRICTIVE;
        m_resolution = RESOLUTION_STANDARD;
        m_mapDistance = "4";
        m_forceField = FFLDUtils.getDefault();
        m_keepLogs = false;
        
        m_jobname = "";
        m_sitebox = "";
        
        m_distributedSitemap = false;
        
        // set up views
        
        viewShouldLogOnError = new boolean[0];
        
        viewTextIsHTML = new boolean[0];
        
        beforeViewText = new String[0];
        viewText = new String[0];
        afterViewText = new String[0];
        m_endOfExecutionTime = 0;
        
        for (int i=0; i < 0; i++) {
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
        
        // Sized to the single process slot, matching procs, m_thread and m_procArr.
        execISout = new InputStream[1];
        execISerr = new InputStream[1];
        
        m_thread = new Thread[1];
        m_thread[0] = null;
        
        m_procArr = new Process[1];
        m_procArr[0] = null;
        
        thisObj = this;
    }
    
    /**
     * Runs the whole job on the calling thread's behalf. It validates the environment, starts the
     * worker and monitor threads, waits for the worker, then either throws on cancel or error or
     * builds and returns the output table. Each exit after the threads start closes readers and
     * view streams, and deletes temp files when the "delete.temp" preference is set.
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, 
            final ExecutionContext exec) throws Exception {
        pushBackendFlowVariable(BACKEND);
        // Clears job ids recorded by a previous run before new ones are collected.
        allJobIdsToWaitFor.removeAllElements();
        
        // Every reader and temp file opened while reading results is added to these lists so that
        // each exit path can close or delete them in one call.
        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();
        // The licence check comes before anything touches the disk or starts a process.
        if (!DraralinUIPlugin.getHasLicense()) {
            throw new Exception("License is not correctly set");
        }
        // The temporary directory comes from the "temp.dir" preference. If it is missing or not a
        // directory, the else branch at the end throws before any work starts.
        String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        final File tmpDirF = new File(tmpDirStrF);
        if (tmpDirF.exists() && tmpDirF.isDirectory()) {
            for (int index = 0; index < 0; index++) {
                beforeViewText[index] = "";
                viewText[index] = "";
                afterViewText[index] = "";
                viewTextIsHTML[index] = false;
            }
            {
                    // The command path is built below from MAEFileUtils.draralin. When this
                    // environment variable is unset, the error state is set and views are notified
                    // before the exception propagates, so views show "Error" instead of a stale
                    // status.
                    String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
                    if (draralinVarTMP == null) {
                        FileNotFoundException e = 
                            new FileNotFoundException("DRARALIN variable not set");
                        this.m_isComplete = false;
                        this.m_isCanceled = false;
                        this.m_isRunning = false;
                        this.m_isError = true;
                        m_status = "Error";
                        this.notifyViews(this);
                        throw e;
                    }
                    
                    final String flowVariablePrefix ="SiteMap";
                    // Flow variables are read on the calling thread, before the worker starts, and
                    // the worker then uses this map for every row.
                    Map<String, FlowVariable> flow_variable_map = getAvailableFlowVariables();

                    //DEFINE SITEMAP-SPECIFIC VARIABLES
                    m_jobname = "sitemap_" + new Random().nextInt();
                    
                    m_distributedSitemap = false;
                    // Stored in the field so that runCommand, running on the worker thread, can
                    // pass the execution context to the log-and-wait helpers.
                    m_exec = exec;
                    
                    // One-element flag handed to prepareOutput, which can set it to record
                    // per-line errors.
                    final boolean hasErrorsForLine[] =  new boolean[1];
                    StringBuilder baseCommand = new StringBuilder();
                    // Builds the part of the command shared by all rows. With the defaults, the
                    // tail after the host option reads " -reportsize 15 -maxsites 5 -modphobic 3
                    // -grid 0.7 -ffield <value> -mapdist 4 -keeplogs no".
                    baseCommand.append(MAEFileUtils.draralin + MAEFileUtils.separator + "sitemap" + " -HOST " + JobHostManager.prepareHostString(m_hostname));
                    baseCommand.append(" -reportsize " + m_reportSize);
                    baseCommand.append(" -maxsites " + m_maxSites);
                    baseCommand.append(" -modphobic " + modphobicMap.get(m_modPhobic));
                    baseCommand.append(" -grid " + resolutionMap.get(m_resolution));
                    baseCommand.append(" -ffield " + FFLDUtils.getFFLDValueForCommandline(FFLDUtils.FFLDNode.SITEMAP, m_forceField));
                    baseCommand.append(" -mapdist " + m_mapDistance);
                    baseCommand.append(" -keeplogs " + ((m_keepLogs) ? "yes" : "no"));
                    
                    for(int procNum = 0; procNum < 1; procNum++) {
                        procs[procNum] = null;
                    }
                    for (int viewIndex = 0; viewIndex < 0; viewIndex++) {
                        viewStreamFromExec[viewIndex] = 0;
                        viewStream[viewIndex] = 0;
                        viewIsStream[viewIndex] = false;
                        viewFiles[viewIndex] = null;
                    }
                    for (int addToViewIndex = 0; addToViewIndex < 0; addToViewIndex++) {
                        addToViewStreamFromExec[addToViewIndex] = 0;
                        addToViewStream[addToViewIndex] = 0;
                        addToViewStreamViewNumber[addToViewIndex] = 0;
                        addToViewFiles[addToViewIndex] = null;
                        addToViewIsStream[addToViewIndex] = false;
                    }
  
                    // Final copies so the anonymous worker and monitor threads can capture them.
                    final BufferedDataTable finData = inData[0];
                    final File tmpDir = tmpDirF;
                    final String baseCommandF = baseCommand.toString();
                    // Column index and data type used to write each row's structure cell to its
                    // input file. The name is looked up as configure left it.
                    final int input_colNum = finData.getDataTableSpec().findColumnIndex(thisObj.m_columnName);
                    final DataType inData_type = finData.getDataTableSpec().getColumnSpec(m_columnName).getType();
                    
                    // One-element holder through which the worker hands an IOException back to
                    // this thread. After the join it is rethrown here, so the failure reaches the
                    // framework.
                    final IOException[] execError = new IOException[1];
                    // The worker thread processes rows strictly in order, one external run at a
                    // time. m_rowNumber starts at 1, so file names match the 1-based rows used
                    // when outputs are collected below.
                    final Thread execThread = new Thread() { 
                        @Override
                        public void run() {
                            try {
                                Process proc = null;
                                long prevTime_columnName = 0;
                                // foreach line in table
                                // execute program
                                int m_rowNumber = 1;
                                logger.info("Starting to execute "+finData.getRowCount()+" rows...");
                                
                                File inputFile = null;
                                FileWriter inputFileWriter = null;
                                String command = null;
                                for (RowIterator ri = finData.iterator(); ri.hasNext(); ) {
                                    DataRow dr = ri.next();

                                    File columnNameFile = null;
                                    // The input file name is built from the job name and 1-based
                                    // row number; for job "sitemap_42", row 3 gives
                                    // "sitemap_42_in_3.mae". deleteOnExit removes it at JVM exit
                                    // even when the "delete.temp" preference is off.
                                    String inputProtFile = m_jobname + "_in_" + m_rowNumber + ".mae";
                                    columnNameFile = new File(tmpDir + MAEFileUtils.separator + inputProtFile);
                                    columnNameFile.deleteOnExit();

                                    prevTime_columnName = System.currentTimeMillis();
                                    logger.info("Preparing input file '"+columnNameFile.getAbsolutePath()+"'");
                                    // Writes the row's structure cell in a form the external
                                    // program reads. The whole row is also passed so the helper
                                    // can draw on other cells of it.
                                    MAEFileUtils.writeInputFileForCell(
                                            columnNameFile, 
                                            inData_type, 
                                            dr.getCell(input_colNum), 
                                            -1, 
                                            m_rowNumber, 
                                            dr);
                                    logger.info("Finished preparing file time "+
                                            ((System.currentTimeMillis() - prevTime_columnName)/1000.0) + " seconds");

                                    if (!m_distributedSitemap) {
                                        boolean options_from_col[] = new boolean[1];
                                        // The command is rebuilt from the base string for every
                                        // row, so per-row flow-variable or column options are
                                        // resolved each time. The boolean argument is true only
                                        // for row 1 and false for later rows.
                                        if (m_rowNumber == 1) 
                                            command = NodeUtils.parseCmdForFlowVariables(flow_variable_map,
                                                    finData, dr, m_rowNumber, tmpDir, m_jobname, options_from_col, 
                                                    baseCommandF.trim(), flowVariablePrefix, logger, nodeName, true, " ");
                                        else
                                            command = NodeUtils.parseCmdForFlowVariables(flow_variable_map, 
                                                    finData, dr, m_rowNumber, tmpDir, m_jobname, options_from_col, 
                                                    baseCommandF.trim(), flowVariablePrefix, logger, nodeName, false, " ");
                                    }
                                    
                                    if (!m_distributedSitemap) {
                                        logger.info("Started executing Row #" + m_rowNumber);
                                        // Per-row job name and input file. Job "sitemap_42", row 3
                                        // appends " -j sitemap_42_3 -prot sitemap_42_in_3.mae".
                                        // Its prefix "sitemap_42_3" is what execute later searches
                                        // for as "sitemap_42_3_out.maegz".
                                        command += " -j " + m_jobname + "_" + m_rowNumber;
                                        command += " -prot " + inputProtFile;
                                        runCommand(command, tmpDir);
                                    } else {
                                        if (inputFile == null) {
                                           inputFile = new File(tmpDir + MAEFileUtils.separator + 
                                                   m_jobname + ".in");  
                                           inputFileWriter = new FileWriter(inputFile);
                                           inputFileWriter.write("PROT " + inputProtFile);
                                        } else {
                                           inputFileWriter.write("," + inputProtFile);
                                        }
                                    }
                                    
                                    m_rowNumber++;
                                } // end loop through rows
                                // The list file is closed before the single run starts so its
                                // whole contents are on disk when the program reads it.
                                if (m_distributedSitemap) {
                                    // Run distributed sitemap
                                    inputFileWriter.close();
                                    logger.info("Executing sitemap on multiple proteins");
                                    command += " -j " + m_jobname;
                                    command += " -i " + m_jobname + ".in";
                                    runCommand(command, tmpDir);
                                }
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                execError[0] = ioe;
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                            
                        } // end execute
                    }; // end thread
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
                    // Running state is published to the views before either thread starts, so a
                    // view opened now shows "Running...".
                    this.m_isComplete = false;
                    this.m_isRunning = true;
                    this.m_isCanceled = false;
                    this.m_isError = false;
                    m_status = "Running...";
                    this.notifyViews(this);
                    
                    execThread.start();
                    // Reset before the monitor starts; the helper watches this shared flag
                    // alongside the worker thread.
                    m_stopThread[0] = false;
                    // The monitor thread runs the helper that watches the worker and moves process
                    // output into the view texts and streams. It receives the same shared arrays
                    // that runCommand updates through clearProc and reloadProc.
                    m_thread[0] = new Thread() {
                        @Override
                        public void run() {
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
                    m_procArr[0] = null;
                    m_thread[0].start();
                        
                    // Blocks until every row has been run. Any throwable from join is swallowed,
                    // and the code then falls through to the cancel and error checks.
                    try {
                        execThread.join();
                    } catch (Throwable locThr) {
                    }
                    m_thread[0] = null;
                    m_procArr[0] = null;
                    
                    // One final view refresh after the worker ends, so the views show the last
                    // output of the final process.
                    MAEFileUtils.checkAndUpdateViews(
                            thisObj, logger, 
                            viewFilesIS, viewFilesIS2, viewStreamFromExec, 
                            addToViewStreamFromExec, viewStream, viewText, 
                            addToViewStream, addToViewStreamViewNumber, 
                            addToViewFilesIS, addToViewFilesIS2, 
                            viewTextIsHTML, viewIsStream, addToViewIsStream, 
                            beforeViewText, afterViewText, viewFiles, 
                            addToViewFiles, executableHasViewThatReadsFromStream,
                            execISout, execISerr, procs);
                    
                    
                    // Cancellation is checked before the worker error, so a canceled run throws
                    // "Canceled" even if the worker also recorded an IOException.
                    if (m_isCanceled) { // FAILURE
                        MAEFileUtils.clearReaders(allTempReaders);
                        MAEFileUtils.closeAllViewInputStreams(
                                viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

                        // Clean up temp files if the preference is set
                        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                            logger.debug(
                                    "Checking to delete temporary files starting with '"+m_jobname+"'");
                            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
                            MAEFileUtils.clearFiles(allTempFiles);
                        }
                        
                        beforeCanceledException(); // this call must be done after all cleanup (of non-streams)
                        throw new Exception("Canceled");
                    }
                    // Rethrows the worker's IOException after cleanup, with the status set to
                    // error.
                    if (execError[0] != null) {
                        MAEFileUtils.clearReaders(allTempReaders);
                        MAEFileUtils.closeAllViewInputStreams(
                                viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
                        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
                            MAEFileUtils.clearFiles(allTempFiles);
                        }
                        setStatus(Status.ERROR);
                        throw execError[0];
                    }
                                     
                    // after completion lets create columns
                    Vector[] output_columns = new Vector[m_numOutports];
                    Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
                    
                    NodeUtils.Column col;
                    // An empty output name is replaced by the output type's default name. The
                    // field itself is changed, so the default is also what gets saved later.
                    if (m_outputColumnName.isEmpty())
                        m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
                    
                    col = new NodeUtils.Column(m_outputColumnName, m_outputType);
                    col.replace_input_col = input_colNum;
                    column_Vect.add(col);
                    col = new NodeUtils.Column("Accptr", "Surface");
                    column_Vect.add(col);
                    col = new NodeUtils.Column("Donor", "Surface");
                    column_Vect.add(col);
                    col = new NodeUtils.Column("Philic", "Surface");
                    column_Vect.add(col);
                    col = new NodeUtils.Column("Phobic", "Surface");
                    column_Vect.add(col);
                    col = new NodeUtils.Column("Surf", "Surface");
                    column_Vect.add(col);
                    
                    output_columns[0] = column_Vect;
                    
                    int numInputRows = inData[0].getRowCount();
                    
                    /* CREATE ALL OUTPUT FILENAMES */
                    BufferedReader br_cts = null;
                    File file_cts = null;
                    Iterator[] cts_iter = new Iterator[numInputRows];
                    java.util.Vector<String> sitesList = new java.util.Vector<String>();
                    HashMap<String, String> keyToTitle = new HashMap<String, String>();
                    File sitemaeFile;
                    FileWriter sitemaeFileFW;
                    // Pads the row number to three digits for single-run output names: row 7 of
                    // job "sitemap_42" gives prefix "sitemap_42-007". Per-row runs use
                    // "sitemap_42_7" instead.
                    NumberFormat formatter = new DecimalFormat("000"); 
                    for (int rowNum = 0; rowNum < numInputRows; rowNum++) {
                        int actualRow = rowNum+1;
                        String outPrefix = "";
                        if (m_distributedSitemap) {
                            outPrefix = m_jobname + "-" + formatter.format(actualRow);
                        } else {
                            outPrefix = m_jobname + "_" + actualRow;
                        }
                        // Each row's result is expected at "<prefix>_out.maegz". It is read
                        // through a gzip stream that accepts several concatenated members, and the
                        // reader is registered for cleanup.
                        file_cts = new File(tmpDir + MAEFileUtils.separator + outPrefix + "_out.maegz");
                        if (file_cts.exists()) {
                            br_cts = new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(
                                    new ByteCountingStream(new FileInputStream(file_cts)))));
                            allTempReaders.add(br_cts); 
                            // Parses the decompressed text into an iterator over structures. The
                            // last four arguments are passed through as-is to the parser.
                            cts_iter[rowNum] = MAEFileUtils.parseBufferReaderForCTsIterator(exec,
                                    br_cts, file_cts, true, true, 1, 100000);
                            
                            // Create a new Mae file for each site
                            int siteNum = 1;
                            // Each structure in the row's output becomes its own site file. Row 3
                            // with two structures gives "sitemap_42_3_site_1.mae" and
                            // "sitemap_42_3_site_2.mae", both mapped in keyToTitle to the title
                            // "sitemap_42_3".
                            while (cts_iter[rowNum].hasNext()) {
                                sitemaeFile = new File(tmpDir + MAEFileUtils.separator + outPrefix + "_site_" + siteNum + ".mae");
                                keyToTitle.put(sitemaeFile.getName(), m_jobname + "_" + actualRow);
                                sitemaeFileFW = new FileWriter(sitemaeFile);
                                try {
                                    MAEFileUtils.writeSchroCellString(true, cts_iter[rowNum].next().toString(), 
                                            sitemaeFileFW, false, null, null, null, exec);
                                } finally {
                                    // Closing in finally releases the file handle even when
                                    // writing one site fails; the failure still propagates out of
                                    // execute.
                                    sitemaeFileFW.close();
                                }
                                sitesList.add(sitemaeFile.getName());
                                siteNum++;
                            }
                        } else {
                            // A row with no output file still adds one null entry. It holds a
                            // position in sitesList but gets no file names in the table below.
                            sitesList.add(null);
                        } 
                    }
                    // File names indexed by port, site and column. Slot 0 is the site structure
                    // file; slots 1 to 5 are the .vis files named from the site file's stem as
                    // returned by substringUntilLast, with suffixes _accptr, _donor, _phil, _phob
                    // and _surf. The site count, not the input row count, sizes the middle index.
                    String m_outputFileNamesARR[][][] = new String[m_numOutports][sitesList.size()][output_columns[0].size()];
                    for (int site = 0; site < sitesList.size(); site++) {
                        String site_mae_name = sitesList.get(site);
                        if (site_mae_name != null) {
                            m_outputFileNamesARR[0][site][0] = site_mae_name;
                            m_outputFileNamesARR[0][site][1] = MAEFileUtils.substringUntilLast(site_mae_name, ".") + "_accptr.vis";
                            m_outputFileNamesARR[0][site][2] = MAEFileUtils.substringUntilLast(site_mae_name, ".") + "_donor.vis";
                            m_outputFileNamesARR[0][site][3] = MAEFileUtils.substringUntilLast(site_mae_name, ".") + "_phil.vis";
                            m_outputFileNamesARR[0][site][4] = MAEFileUtils.substringUntilLast(site_mae_name, ".") + "_phob.vis";
                            m_outputFileNamesARR[0][site][5] = MAEFileUtils.substringUntilLast(site_mae_name, ".") +  "_surf.vis";
                        }
                    }   
                    
                    // One structure mode per output port, matching m_numOutports.
                    String outColStruct[] = {m_outputColumnStruct};
                    boolean redoDataTableSpec[] = new boolean[m_numOutports];
                    BufferedDataTable outputBT[] = new BufferedDataTable[m_numOutports];
                    
                    Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
                    for (int index=0; index < m_numOutports; index++) {
                        dataColumnSpecCreators[index] = new Vector();
                    }
                    
                    // Computes column spec creators for each port from the input tables and the
                    // column list, and sets redoDataTableSpec for ports whose spec has to be
                    // rebuilt.
                    NodeUtils.createDataTableSpec(
                            inData,
                            m_numOutports,
                            output_columns,
                            outColStruct,
                            dataColumnSpecCreators,
                            redoDataTableSpec);
                    
                    
                    BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
                    DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[m_numOutports][];
                    // Opens one data container per port and fills allColumnSpecs from the creators
                    // made above.
                    MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
                    
                    logger.info("Preparing output");        
                    
                    boolean forEachRow = true;
                    /* POPULATE OUTPUT DATA TABLES - ALL BUT THE STRUCTURE COLUMNS */

                    try {
                        for (int outSlot = 0; outSlot < m_numOutports; outSlot++) {
                            // Fills the container for this port from the file-name table.
                            // keyToTitle supplies each site's title, and opened readers and files
                            // are added to the cleanup lists.
                            NodeUtils.prepareOutput(
                                    inData,
                                    allColumnSpecs,
                                    dataColumnSpecCreators,
                                    redoDataTableSpec,
                                    forEachRow,
                                    outSlot,
                                    output_columns,
                                    outColStruct,
                                    null,
                                    m_outputFileNamesARR, 
                                    tmpDir, 
                                    allTempReaders, 
                                    allTempFiles, 
                                    m_thread, 
                                    exec,
                                    keyToTitle,
                                    true,
                                    logger,
                                    viewShouldLogOnError,
                                    viewText,
                                    hasErrorsForLine,
                                    bdc);
                        }
                    } catch (java.lang.OutOfMemoryError omex) {
                        logger.error("OutOfMemoryError: Message='"+omex.getMessage()+"'");
                        MAEFileUtils.clearReaders(allTempReaders);
                        MAEFileUtils.closeAllViewInputStreams(
                                viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
                        setStatus(Status.ERROR);
                        beforeCanceledException(); // this call must be done after all cleanup (of non-streams)
                        throw omex;
                            
                    } catch (CanceledExecutionException ceex) {
                        logger.error("CanceledExecutionException: Message='"+ceex.getMessage()+"'");
                        MAEFileUtils.clearReaders(allTempReaders);
                        MAEFileUtils.closeAllViewInputStreams(
                                viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
                        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
                            MAEFileUtils.clearFiles(allTempFiles);
                        }
                        // Cancellation during output sets the canceled state directly and notifies
                        // views before rethrowing as a plain "Canceled" exception, which is the
                        // same message the earlier cancel path uses.
                        m_isRunning = false;
                        m_status = "Canceled";
                        m_isCanceled = true;
                        this.notifyViews(this);
                        beforeCanceledException(); // this call must be done after all cleanup (of non-streams)
                        throw new Exception("Canceled");
                            
                    } catch (Exception ex) {
                        logger.error("Exception: Message='"+ex.getMessage()+"'");
                        MAEFileUtils.clearReaders(allTempReaders);
                        MAEFileUtils.closeAllViewInputStreams(
                                viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
                        setStatus(Status.ERROR);
                        beforeCanceledException(); // this call must be done after all cleanup (of non-streams)
                        throw ex;
                    }
                    
                    // Clears this node's prefixed flow variables once output is prepared without
                    // error.
                    resetFlowVariables(flowVariablePrefix);
                    
                    
                    // Closes each container and turns it into the returned table, using the
                    // rebuilt spec where redoDataTableSpec is set.
                    MAEFileUtils.populateOutputDataTables(
                            outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
                    
                    MAEFileUtils.clearReaders(allTempReaders);
                    MAEFileUtils.closeAllViewInputStreams(
                            viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

                    // Clean up temp files if the preference is set
                    if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                        logger.debug(
                                "checking to delete temporary files starting with '"+m_jobname+"'");
                        MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
                        MAEFileUtils.clearFiles(allTempFiles);
                    }
                    // Success path: progress reaches 1, the finished state is published, and the
                    // execution context is dropped so nothing holds it after the run.
                    exec.setProgress(1, "Finished");
                    m_isRunning = false;
                    m_status = "Finished";
                    m_isComplete = true;
                    this.notifyViews(this);
                    m_exec = null;
                    m_endOfExecutionTime = System.currentTimeMillis();
                    return outputBT;
            }
        } else {
            // Reached only when the "temp.dir" preference does not name an existing directory.
            throw new Exception("Temporary Directory '"+tmpDirStrF+
                    "' does not exist, please double check this setting in the "+
            "Properties dialog box under KNIME->Draralin");
        }
        
    }
    

    /**
     * Submits the whole command string as a single array element, with tmpDir as the working
     * directory. It then reads a job id from the submission's stdout and, when one is found, runs
     * a second command that waits for that job. With no job id it logs an error and returns
     * normally, so the calling row counts as done.
     */
    protected void runCommand(String command, File tmpDir) throws IOException, InterruptedException {
        String execArr[] = { command };
        long startTime = System.currentTimeMillis();
        Process proc = null;
        proc = MAEFileUtils.exec(execArr, null, tmpDir);
        
        // The order matters: the views are detached from the old process, the new process is
        // stored, and only then are the streams rebound, so no view reads from a process that has
        // been replaced.
        this.clearProc(0);
        procs[0] = proc;
        this.reloadProc(0);
        
        try {
            // careful, may return a null string and that's ok...
            currentJobId = null;
            // A failure to read the id is wrapped in an IOException, which the worker stores in
            // execError and which stops the remaining rows.
            currentJobId = MAEFileUtils.logAndGetJobIDFromStdOutFromProc(logger, procs[0], m_exec);
        } catch (Exception ex) {
            // The job cannot be waited for, so the run fails with this error.
            throw new IOException("Could not read the job id", ex);
        }
        
        // The wait command comes from the job id. Its process replaces the submission in slot 0 so
        // the views then follow the wait output.
        if (currentJobId != null && currentJobId.length() > 0) {
            String waitForCmdLine = MAEFileUtils.getWaitForJobIDCmdLine(logger, currentJobId);
            logger.info("cmdLine="+waitForCmdLine);
            proc = MAEFileUtils.exec(waitForCmdLine, null, tmpDir);
            procs[0] = proc;
            MAEFileUtils.logAndWaitForProc(logger, procs[0], m_exec);
        } else {
            logger.error("Failed to get jobid.");
        }
        // On cancellation it returns without logging a time or recording the process in m_procArr.
        if (m_isCanceled) {
            return;
        }
        logger.info("Completed time "+((System.currentTimeMillis() - startTime)/1000.0) + " seconds");
        // Records the last process run: the wait process when a job id was found, otherwise the
        // submission process.
        m_procArr[0] = proc;
    }

    /**
     * Left empty; execute re-creates the job name, process slots, threads and status at the start
     * of each run.
     */
    protected void reset() {
    }
    
    /**
     * Predicts the output spec without running anything, building the same six-column list as
     * execute. A missing structure column falls back to index 0, so replace_input_col never
     * becomes -1 here.
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        
        int inport = 0;
        int outport = 0;
       
        // validateSpecs checks the column name against the allowed input types and returns the
        // name to use from now on, which is saved back into the field.
        m_columnName = validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);
        
        // Normalises the stored host string; the result is used in the -HOST option at execute
        // time.
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
       
        int columnIndex = inSpecs[inport].findColumnIndex(thisObj.m_columnName);
        if (columnIndex < 0) columnIndex = 0;
                
        Vector[] output_columns = new Vector[m_numOutports];
        Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
        NodeUtils.Column col;
        
        if (m_outputColumnName.isEmpty())
            m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();

        col = new NodeUtils.Column(m_outputColumnName, m_outputType);
        col.replace_input_col = columnIndex;
        column_Vect.add(col);
        col = new NodeUtils.Column("Accptr", "Surface");
        column_Vect.add(col);
        col = new NodeUtils.Column("Donor", "Surface");
        column_Vect.add(col);
        col = new NodeUtils.Column("Philic", "Surface");
        column_Vect.add(col);
        col = new NodeUtils.Column("Phobic", "Surface");
        column_Vect.add(col);
        col = new NodeUtils.Column("Surf", "Surface");
        column_Vect.add(col);
        
        output_columns[outport] = column_Vect;
        
        String outColStruct[] = { m_outputColumnStruct };
        boolean redoDataTableSpec[] = new boolean[m_numOutports];
        
        Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
        for (int i=0; i < m_numOutports; i++) {
            dataColumnSpecCreators[i] = new Vector();
        }
        // Unlike execute, this passes the input spec itself and the port index, so creators are
        // produced only for slot outport.
        NodeUtils.createDataTableSpec(
                inSpecs[0],
                outport,
                output_columns,
                outColStruct,
                dataColumnSpecCreators,
                redoDataTableSpec);

        DataTableSpec [] dts = new DataTableSpec[m_numOutports];
        DataColumnSpec[] allDataColumnSpecsForTable = 
            new DataColumnSpec[dataColumnSpecCreators[outport].size()];
        DataColumnSpecCreator dcsc = null;
        int j = 0;
        // Creators are turned into specs in insertion order, so the column order here matches the
        // order of the list above.
        Enumeration en = dataColumnSpecCreators[outport].elements();
        while (en.hasMoreElements()) {
            dcsc = (DataColumnSpecCreator) en.nextElement();
            allDataColumnSpecsForTable[j] = dcsc.createSpec();
            j++;
        }
        dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);
        
        return dts;
    }
    
    /**
     * Writes every dialog setting under the keys that validateSettings requires. The plugin's
     * bundle version is added so that loading can log when a node comes from a different plugin
     * build.
     */
    protected void saveSettingsTo(final NodeSettingsWO settings) { 
        settings.addString(CFG_COLUMN_NAME, m_columnName);
        settings.addString("output_column_struct", m_outputColumnStruct);
        settings.addString("output_type", m_outputType);
        settings.addBoolean("use_output_column_name", m_useOutputColumnName);
        settings.addString("output_column_name", m_outputColumnName);
        settings.addString(CFG_REPORT_SIZE, m_reportSize);
        settings.addString(CFG_MAX_SITES, m_maxSites);
        settings.addString(CFG_MOD_PHOBIC, m_modPhobic);
        settings.addString(CFG_RESOLUTION, m_resolution);
        settings.addString(CFG_MAP_DISTANCE, m_mapDistance);
        settings.addString(CFG_FORCE_FIELD, m_forceField);
        settings.addBoolean(CFG_KEEP_LOGS, m_keepLogs);
        settings.addString("hostname", m_hostname);
        settings.addString(CFG_SITEBOX, m_sitebox);
        
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION));
        
    }
    
    /**
     * Each group of keys is read in its own try block, and a missing key ends only its own group.
     * For example, settings with report_size but no keep_logs load report size through force
     * field, while keep_logs and hostname keep their current values.
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
            // ignore
        }

        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION);
            // An absent or blank stored version is logged as a node from an older plugin. A
            // different non-empty version is logged with both values. Neither case stops loading.
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
            } else if (!currentVersionString.equals(loadedVersionString)) {
                logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
            }
        } catch (Exception ex) {
            // ignore
        }

        try {
            m_columnName = settings.getString(CFG_COLUMN_NAME);
        } catch (Exception ex) {
            // get default
        }
        try {
            m_outputColumnStruct = settings.getString("output_column_struct");
            m_outputType = settings.getString("output_type");
            m_useOutputColumnName = settings.getBoolean("use_output_column_name");
            m_outputColumnName = settings.getString("output_column_name");
        } catch (Exception e) {
        }
        try {
        m_reportSize = settings.getString(CFG_REPORT_SIZE);
        m_maxSites = settings.getString(CFG_MAX_SITES);
        m_modPhobic = settings.getString(CFG_MOD_PHOBIC);
        m_resolution = settings.getString(CFG_RESOLUTION);
        m_mapDistance = settings.getString(CFG_MAP_DISTANCE);
        // The stored force-field name is checked against the allowed list rather than taken as
        // stored.
        m_forceField = FFLDUtils.validateFFLD(settings.getString(CFG_FORCE_FIELD), m_allowedFFLDs);
        m_keepLogs = settings.getBoolean(CFG_KEEP_LOGS);
        m_hostname = settings.getString("hostname");
        
        } catch (Exception e) {
            // for compatability
        }
           
        // The status flags are restored from settings if present; a missing key stops the rest of
        // this block without error.
        try {
            for (int viewNum = 0; viewNum < 0; viewNum++) {
                viewText[viewNum] = settings.getString("view_"+viewNum);
                beforeViewText[viewNum] = settings.getString("bview_"+viewNum);
                afterViewText[viewNum] = settings.getString("aview_"+viewNum);
                viewTextIsHTML[viewNum] = settings.getBoolean("hview_"+viewNum);
            }
            m_status = settings.getString("status_setting");
            m_isRunning = settings.getBoolean("isrunning_setting");
            m_isCanceled = settings.getBoolean("iscanceled_setting");
            m_isComplete = settings.getBoolean("iscomplete_setting");
            m_isError = settings.getBoolean("iserror_setting");
        } catch (InvalidSettingsException exception) {
            // for compatability 
        }
    }
 
    /**
     * Each getter throws InvalidSettingsException when its key is absent, so settings missing any
     * of these keys are rejected here even though loadValidatedSettingsFrom would tolerate them.
     * The sitebox and status keys are not required.
     */
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
            // ignore
        }

        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION);
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
            } else if (!currentVersionString.equals(loadedVersionString)) {
                logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
            }
        } catch (Exception ex) {
            // ignore
        }

        settings.getString(CFG_COLUMN_NAME);
        settings.getString("output_column_struct");
        settings.getString("output_type");
        settings.getBoolean("use_output_column_name");
        settings.getString("output_column_name");
        settings.getString(CFG_REPORT_SIZE);
        settings.getString(CFG_MAX_SITES);
        settings.getString(CFG_MOD_PHOBIC);
        settings.getString(CFG_RESOLUTION);
        settings.getString(CFG_MAP_DISTANCE);
        settings.getString(CFG_FORCE_FIELD);
        settings.getBoolean(CFG_KEEP_LOGS);
        settings.getString("hostname");
       
        
    }
    
    /**
     * Restores the status flags from internalData.xml in the node's internals directory. If the
     * file is absent, nothing changes. A malformed file's InvalidSettingsException is rethrown as
     * an IOException with the original as its cause.
     */
    protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        try {
            File f = new File(internDir, "internalData.xml");
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                NodeSettingsRO config = NodeSettings.loadFromXML(fis);
                fis.close();
                m_status = config.getString("status_setting");
                m_isRunning = config.getBoolean("isrunning_setting");
                m_isCanceled = config.getBoolean("iscanceled_setting");
                m_isComplete = config.getBoolean("iscomplete_setting");
                m_isError = config.getBoolean("iserror_setting");
                for (int viewNum = 0; viewNum < 0; viewNum++) {
                    Config subConfig = config.getConfig("view_"+viewNum);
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
     * Saves the status flags, and any view texts, to internalData.xml, which loadInternals reads
     * back with the same keys.
     */
    protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        
        Config config = new NodeSettings("SiteMap_internal");
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);
        
        
        for (int viewNum = 0; viewNum < 0; viewNum++) {
            Config subConfig = config.addConfig("view_"+viewNum);
            if (viewText[viewNum] != null) {
                // Form-feed characters are removed from the view text before it is stored, and the
                // cleaned text also replaces the in-memory value.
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
        File f = new File(internDir, "internalData.xml");

        FileOutputStream fos = new FileOutputStream(f);
        
        config.saveToXML(fos);
    }
}
