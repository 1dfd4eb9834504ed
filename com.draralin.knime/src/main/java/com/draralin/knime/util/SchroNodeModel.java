package com.draralin.knime.util;

import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.Config;
import org.knime.core.node.port.PortType;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.util.ThreadUtils;

@SuppressWarnings("unchecked")
public abstract class SchroNodeModel extends NodeModel {
    
    /**
     * Node Logger to submit messages to the console
     */
    protected NodeLogger logger; 

    public static final String  CFG_COLUMN_NAME            = "column_name";
    public static final String  CFG_OUTPUT_COLUMN_STRUCT   = "output_column_struct";
    public static final String m_outputInclude = "Input plus Output";
    public static final String m_outputUpdate = "Output replaces Input";
    public static final String m_outputJustOutput = "Output only";
    public static final String[] m_outputColumnStructOptions = new String[] {m_outputInclude, m_outputUpdate, m_outputJustOutput};
    // end column struct stuff
    public static final String  CFG_OUTPUT_TYPE            = "output_type";
    // column name stuff
    public static final String  CFG_USE_OUTPUT_COLUMN_NAME = "use_output_column_name";
    public static final String  CFG_OUTPUT_COLUMN_NAME     = "output_column_name";
    // extract MAE properties stuff
    public static final String  CFG_OUTPUT_EXTRACT_PROPERTIES   = "output_extract_properties";
    public static final String m_extractPrimary = "Primary";
    public static final String m_extractAll  = "All";
    public static final String m_extractNone = "None";
    private boolean isFreeNode = false;

    public boolean isFreeNode() {
        return isFreeNode;
    }
    public void setAsFreeNode(boolean isFreeNode) {
        this.isFreeNode = isFreeNode;
    }
    private boolean m_requireDraralin = true;
    public boolean requireDraralin() {
        return m_requireDraralin;
    }
    public void requireDraralin(boolean requireDraralin) {
        this.m_requireDraralin = requireDraralin;
    }
    // extract MAE properties stuff
    // Allows to associate the original/origin input files with Job Output
    public static final String CFG_OUTPUT_ADD_ORIGIN_COLUMNS = "add_origin_columns";

    public static final String  CFG_HOSTNAME                 = "hostname";
    // Draralin Plugin version stuff
    public static final String CFG_SCHROD_PLUGIN_VERSION = "draralin_plugin_version";

    // FlowVariable stuff
    public static final String BACKEND_FLOWVARIABLE = "backend";
    public static final String JOBNAME_FLOWVARIABLE = "jobname";
    public static final String JOBID_FLOWVARIABLE = "jobid";
    public static final String COMMAND_FLOWVARIABLE = "command";
 
    /**
     * Name of the node, to be assigned in the node constructor
     */
    protected String          m_nodeName                  = null;
    /**
     * generated in setJobname as nodeName_{random integer}
     */
    protected String          m_jobname                   = null;
    // TODO: correctly check if the flow variable pushing methods can be used in KNIME 3. See eg FlowVariableDecoratorFactory and FlowVariableDecorator.
    /**
     * Prefix of the flow variables that are reset before new ones are pushed
     */
    protected String m_flowVariablePrefix = null;
    /**
     * Used for flow variable, 
     */
    protected String m_backendForFlowVariable = null;
    /**
     * Used for flow variable, 
     */
    protected String m_jobIdForFlowVariable = null;
    /**
     * Used for flow variable, it is set to the command which is executed
     */
    protected String m_commandForFlowVariable = null;
    /**
     * Both are set by setTempFile; m_tempDir is the directory of m_tempFileObj.
     */
    protected SchrodTempFile  m_tempFileObj               = null;
    protected File            m_tempDir                   = null;

    // View related member variables:
    private int               m_numViews                  = 0;

    // A thread used to update the views during execution of exec thread
    private Thread            m_viewUpdateThread          = null;
    // A pointer to the m_execThread which is used in viewUpdateThread.
    // The exec thread executes the command that creates output that needs
    // to be saved to views.
    protected Thread          m_execThread                = null;

    // Make some modifications to the default html formatting options.
    private String            htmlPrefix                  = "<html><BODY STYLE=\"font-family: courier\">";
    private String            htmlSuffix                  = "</BODY></html>";

    // Multiple view has the advantage of separating glide-report.out (or
    // prot_simcomp_mcss.out) from Glide log, prot_simcomp_mcss.log which are
    // usually written out simultaneously. A single actively written view (or HTML)
    // often leads to these two streams getting in each other's way. There
    // seems to be a 20000 character (hard coded) limit for these results.
    protected ArrayList<ViewData> m_views = new ArrayList<ViewData>();

    // Each view has an associated StringBuilder which holds to actual content
    // of the view. This is the content which gets saved and restored with
    // reset, save and load for a node. At the same time, even though the
    // view has a fixed size, its here where you can actually have a much
    // larger String than 20000 characters (or could that also be in bytes?)

    protected StringBuilder[] m_viewText                  = new StringBuilder[0];

    // At the end of a command, we tell the update views thread to stop.
    private boolean           m_stopViewsUpdate           = false;

    // TODO: add a method that optionally takes a hostname (allows to use localhost
    // for jobs like structure prep) and adds -HOST hostname
    // TODO: also add a copy file cmd method and maybe other methods from
    // LimitedTimeRankingNodeModel and Glide Node

    // Used for keeping track of all processes. TODO: Could make this a
    // private member variable and change the methods to add and remove the
    // last process from the list.
    protected ArrayList<Process> m_allProcs               = new ArrayList<Process>();
    public static final String statusRunning    = "Running...";
    public static final String statusNotRunning = "Not Running";
    public static final String statusCancelled  = "Cancelled";
    public static final String statusError      = "Error";
    public static final String statusFinished   = "Finished";
    
    /**
     * setStatus keeps these in step; saveInternals and loadInternals persist them.
     */
    public String m_status           = statusNotRunning;    
    public boolean m_isRunning        = false;
    public boolean m_isCanceled       = false;
    public boolean m_isComplete       = false;
    public boolean m_isError          = false;

    /**
     * Set by execute(inData, exec) before preProcess.
     */
    public ExecutionContext m_exec   = null;

    // Jobs to wait for
    public Vector<String> allJobIdsToWaitFor = new Vector<String>();
    /**
     * Set by waitForJob. The cancel path in the view thread kills this job.
     */
    public String currentJobId = null;   
    
    
    protected String m_hostname = "";

    public Process[] cmdRunnerProc;
    // thread we use to stop the cmdRunnerProc in its own thread so its
    // behavior is not tied to the canceled execution and the stopping
    // remains non-blocking
    public Thread[] m_cmdRunnerStopThread;
    public BufferedReader m_cmdRunnerStdOut;
    public long cmdRunnerStatusLastModified;
    public String joblist_filename;
    public String jobfiles_filename;
    public boolean[] m_stopThread;
    public static enum Status { NOT_RUNNING, RUNNING, CANCELLED, ERROR, FINISHED }

    /**
     * Constructor for the node model.
     * 
     * @param nrInDataPorts
     *            the number of input ports for the NodeModel
     * @param nrOutDataPorts
     *            the number of output ports for the NodeModel
     */
    public SchroNodeModel(final int nrInDataPorts, final int nrOutDataPorts) {
        super(nrInDataPorts, nrOutDataPorts);
        m_hostname = DraralinUIPlugin.prefStore.getString("default.host");
        // remove any text in parenthesis/brackets from the hostname and do not trim
        // the resulting string
        if (m_hostname.contains(" ")) {
            // Keeps only the text before the first space, e.g. "host1 (8 cpus)" becomes "host1". A
            // value without a space is used unchanged.
            m_hostname = m_hostname.substring(0, m_hostname.indexOf(" "));
        }
        // These are single-slot arrays: code that holds the array sees a process or stop thread
        // stored later in slot 0. Only index 0 is used.
        cmdRunnerProc = new Process[1];
        m_cmdRunnerStopThread = new Thread[1];
        m_cmdRunnerStopThread[0] = null;
        cmdRunnerProc[0] = null;
        m_cmdRunnerStdOut = null;
        cmdRunnerStatusLastModified = 0L;
        joblist_filename = "";
        jobfiles_filename = "";
        m_stopThread = new boolean[1];
        // The numViews constructors set logger through init() instead.
        logger = getLogger();
    }

    /*
     * Constructor for the node model. Allows advanced port configuration,
     * such as mandatory/optional ports.
     */
    public SchroNodeModel(PortType[] inPortTypes, PortType[] outPortTypes) {
        super(inPortTypes, outPortTypes);
        m_hostname = DraralinUIPlugin.prefStore.getString("default.host");
        // remove any text in parenthesis/brackets from the hostname and do not trim
        // the resulting string
        if (m_hostname.contains(" ")) {
            m_hostname = m_hostname.substring(0, m_hostname.indexOf(" "));
        }

        cmdRunnerProc = new Process[1];
        m_cmdRunnerStopThread = new Thread[1];
        m_cmdRunnerStopThread[0] = null;
        cmdRunnerProc[0] = null;
        m_cmdRunnerStdOut = null;
        cmdRunnerStatusLastModified = 0L;
        joblist_filename = "";
        jobfiles_filename = "";
        m_stopThread = new boolean[1];
        logger = getLogger();
    }
    
    /**
     * Constructor for the node model.
     * 
     * @param nrInDataPorts
     *            the number of input ports for the NodeModel
     * @param nrOutDataPorts
     *            the number of output ports for the NodeModel
     */
    public SchroNodeModel(final int nrInDataPorts, final int nrOutDataPorts, final int numViews) {
        super(nrInDataPorts, nrOutDataPorts);
        m_hostname = DraralinUIPlugin.prefStore.getString("default.host");
        // remove any text in parenthesis/brackets from the hostname and do not trim
        // the resulting string
        if (m_hostname.contains(" ")) {
            m_hostname = m_hostname.substring(0, m_hostname.indexOf(" "));
        }

        cmdRunnerProc = new Process[1];
        m_cmdRunnerStopThread = new Thread[1];
        m_cmdRunnerStopThread[0] = null;
        cmdRunnerProc[0] = null;
        m_cmdRunnerStdOut = null;
        cmdRunnerStatusLastModified = 0L;
        joblist_filename = "";
        jobfiles_filename = "";
        m_stopThread = new boolean[1];
        // m_numViews must be set before init(), because initViews sizes m_viewText from it. The
        // constructors without numViews leave it at zero, so m_viewText stays empty.
        m_numViews = numViews;
        this.init();
    }

    /*
     * Constructor for the node model. Allows advanced port configuration,
     * such as mandatory/optional ports.
     */
    public SchroNodeModel(PortType[] inPortTypes, PortType[] outPortTypes, final int numViews) {
        super(inPortTypes, outPortTypes);
        m_hostname = DraralinUIPlugin.prefStore.getString("default.host");
        // remove any text in parenthesis/brackets from the hostname and do not trim
        // the resulting string
        if (m_hostname.contains(" ")) {
            m_hostname = m_hostname.substring(0, m_hostname.indexOf(" "));
        }

        cmdRunnerProc = new Process[1];
        m_cmdRunnerStopThread = new Thread[1];
        m_cmdRunnerStopThread[0] = null;
        cmdRunnerProc[0] = null;
        m_cmdRunnerStdOut = null;
        cmdRunnerStatusLastModified = 0L;
        joblist_filename = "";
        jobfiles_filename = "";
        m_stopThread = new boolean[1];
        m_numViews = numViews;
        this.init();
        
    }
    
    /**
     * Creates an array of port types for a node. All port types are set to
     * <code>BufferedDataTable.TYPE</code>, but the ports with indices
     * listed in optionalPortIDs are marked as optional port types. This
     * information then can be passed into the super class constructor
     * <code>NodeModel(PortType[] inPortTypes, PortType[] outPortTypes)</code>.
     *
     * @param nrDataPorts the number of input/output ports
     * @param optionalPortIDs an array of input ports to be marked as optional.
     * @return an array of port types
     */
    public static PortType[] createPorts(int nrDataPorts, int...optionalPortIDs){
        
        // Port IDs are 1-based: createPorts(3, 2) marks index 1 optional and leaves 0 and 2
        // mandatory. IDs above nrDataPorts are ignored; an ID of 0 or less throws
        // ArrayIndexOutOfBoundsException.
        PortType[] portTypes = new PortType[nrDataPorts];
        Arrays.fill( portTypes, BufferedDataTable.TYPE );
        
        if ( optionalPortIDs.length > 0) {
            for ( int portId : optionalPortIDs) {
                if (portId-1 < nrDataPorts) {
                    portTypes[portId-1] = BufferedDataTable.TYPE_OPTIONAL ;
                }
            }
        }
        
        return portTypes;
    }
    
    protected void init() {
        logger = getLogger(); 
        initViews();
        initUpdateViewsThread();
    }

    // TODO: combine this with the other custom message code
    protected void logCustomMessageFromFlowVariable() {
        // The helper returns the name of the flow variable that held the message.
        // resetFlowVariables then blanks every string variable whose name starts with it, and does
        // nothing for null or blank.
        String fvFound = SchrodLogUtils.logCustomMessageFromFlowVariable(logger, getFlowVariables());
        // Reset the flow variable(s) that held the message
        resetFlowVariables(fvFound);
    }
    
    /**
     * E.g. "MyNode" gives "MyNode_" plus a random int, such as "MyNode_1804289383". Names are
     * random and not checked for uniqueness.
     */
    protected void setJobname(String nodeName) {
        m_jobname = getJobName(nodeName + "_");
    }

    /**
     * Private method to populate m_tempDir and m_tempFileObj using the
     * m_jobname. Set this after m_jobname has been set.
     * 
     */
    // TODO: accept nodeSettings instead and get directory from there? not sure this works as I
    // would like to remove flowvariables when they are reset...
    protected void setTempFile() {
        // Needs m_jobname set first. On FileNotFoundException the error is logged and an
        // IllegalStateException is thrown, since postProcess and waitForJob use both fields
        // later.
        try {
            m_tempFileObj = new SchrodTempFile(m_jobname, logger);
            m_tempDir = m_tempFileObj.getTempDir();
        } catch (FileNotFoundException ex) {
            logger.error(ex.getMessage());
            ex.printStackTrace();
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }
    
    /**
     * @return the logger
     */
    public NodeLogger logger() {
        return logger;
    }

    /**
     * Method to do initialization of the thread used to update the views.
     * Separated from init() so that it can be called here but hooked up to the
     * thread that tracks the m_exec thread via an override in the respective
     * sub class.
     */
    protected void initUpdateViewsThread() {
        // ThreadWithContext carries the creating thread's NodeContext into the new thread.
        // checkAndUpdateViews only notifies views when a context is present.
        m_viewUpdateThread = new ThreadUtils.ThreadWithContext() {

            @Override
            public void runWithContext() {
                // The field m_execThread is read when this thread runs, not when it is built, so
                // it follows whichever exec thread is assigned at start time.
                waitForExecThreadAndUpdateViews(m_execThread, m_tempDir);
            }
        };
    }

    /**
     * Method that makes sure that m_viewUpdateThread and m_executionThread
     * are both done.
     */
    protected void executeAndUpdateViews() throws InterruptedException {

        // Make sure we are using a new viewUpdateThread that specifically
        // hooks in onto the latest executionThread:
        initUpdateViewsThread();
        
        // erase old content of the views
        clearAllViews();
        
        // Make sure that everything is setup as we need.
        if (m_execThread == null) {
            // This check runs after a fresh view thread is built and the views are cleared. A
            // Thread can be started only once, so subclasses must assign a new, unstarted
            // m_execThread before each call.
            throw new InterruptedException("Could not start m_execThread."
                    + "Create the m_execThread before starting it.");
        }

        // start the thread that does the command execution itself
        m_execThread.start();

        // start a thread that waits for it to finish
        // (using execThread.join() in waitForExecThreadAndUpdateViews
        // and updates views accordingly
        m_viewUpdateThread.start();

        // Failures while joining are printed and not rethrown, so the method goes on once both
        // joins end either way.
        try {
            m_execThread.join();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        
        try {
            m_viewUpdateThread.join();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        
        // The update thread cannot be restarted, so the reference is dropped. Output written after
        // its last poll is picked up by the final checkAndUpdateViews.
        m_viewUpdateThread = null;

        // In case anything happened after the last time viewUpdateThread
        // has written content, make sure it gets into the views as well.
        checkAndUpdateViews();
    }
    
    /**
     * Perform tasks - before execution() -
     * Like check the license, check Draralin variable, setJobname, setTempFile etc.
     * 
     * @throws Exception
     *             if anything went wrong this is thrown
     */
    public void preProcess() throws Exception {
    	if ( ! isFreeNode() ) {
    	    checkLicense();
    	}
    	if ( requireDraralin() ) {
    	    checkDraralin();
    	}
    	// Order: the licence and DRARALIN checks can throw before any job name or temp dir is
    	// made. setTempFile needs the job name, and the views are cleared last. m_nodeName must be
    	// set by the subclass constructor, or the job name starts with "null_".
    	setJobname(m_nodeName);
    	setTempFile();
    	clearAllViews();
      // should never happen otherwise we should reset, also upper logic is bad kind of way
    	m_jobIdForFlowVariable = null; 
    	m_commandForFlowVariable = null; 
    }
    
    protected void pushBackendFlowVariable(String backend) {
        pushFlowVariableString( BACKEND_FLOWVARIABLE , backend );
    }
    
    protected void pushJobnameFlowVariable(String jobname) {
        pushFlowVariableString( JOBNAME_FLOWVARIABLE,  jobname );
    }
    
    protected void pushCommandFlowVariable(String command) {
        pushFlowVariableString( COMMAND_FLOWVARIABLE, command );
    }
    
    protected void pushCommandFlowVariable(String command, String prefix) {
        // E.g. prefix "dock" pushes "dock_command".
        pushFlowVariableString( String.format("%s_%s", prefix, COMMAND_FLOWVARIABLE), command );
    }
    
    protected void pushJobidFlowVariable(String jobid) {
        pushFlowVariableString( JOBID_FLOWVARIABLE ,jobid );
    }

    protected void pushJobidFlowVariable(String jobid, String prefix) {
        pushFlowVariableString( String.format("%s_%s", prefix, JOBID_FLOWVARIABLE ),jobid );
    }
    
    /**
     * Variables under m_flowVariablePrefix are blanked first, then only non-null values are
     * pushed. The job id prefers m_jobIdForFlowVariable and falls back to currentJobId.
     */
    protected void populateFlowvariables() {

        // TODO: should we set these to empty strings?
        // for knime3 we get a warning
        resetFlowVariables(m_flowVariablePrefix);

        if ( m_backendForFlowVariable != null ) {
            pushBackendFlowVariable(m_backendForFlowVariable);
        }

        if ( m_jobIdForFlowVariable != null || currentJobId != null ) {
            pushJobidFlowVariable(m_jobIdForFlowVariable != null ? m_jobIdForFlowVariable : currentJobId );
        }

        if ( m_commandForFlowVariable != null) {
            pushCommandFlowVariable(m_commandForFlowVariable);
        }
        
        //  TODO: push more flow variables throughout node; per node/non-generic flow variables?
    }

    /**
     * Will be executed after the execution(). 
     *      - Perform post reading/writing etc. tasks
     *      - Clean up temp files and directories if user has selected as such clean up
     *      - Set progress to 0.01 with message Finished, status to Finished.
     */
    protected void postProcess() {
        
        // Flow variables are pushed before cleanup. Needs m_tempFileObj and m_exec to be non-null,
        // that is, setTempFile succeeded and execute(inData, exec) stored the context.
        populateFlowvariables(); 
        
        //close all streams
        m_tempFileObj.cleanupReaders();
        // Close all BufferedReaders that hold the view data
        closeAllViewStreams();

        // Delete any temporary data and if needed in a log file,
        // Only if the preference "delete temp files" is selected.
        if(DraralinUIPlugin.deleteTempFiles()==true){
            // Readers and view streams are closed in every case first. Temp files are deleted only
            // when the plugin preference asks for it.
            m_tempFileObj.cleanup();
        }

        // Write finished message to log.
        m_exec.setProgress(0.01, statusFinished);
        setStatus(Status.FINISHED);
    }      

    /**
     * The node's own implementation, called from
     * <code>execute(final BufferedDataTable[] inData,final ExecutionContext exec)</code>
     * between <code>preProcess()</code> and <code>postProcess()</code>
     */       
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData) throws Exception {
        // Subclasses must override either this or the two-argument execute; reaching this default
        // fails execution.
        throw new IOException("SchroNodeModel.execute() implementation missing!");
    }
    
    /**
     * Override <code>execute(final BufferedDataTable[] inData,final ExecutionContext exec)</code> 
     * using <code>preProcess</code>, <code>execute(final BufferedDataTable[] inData)</code>
     * and <code>postProcess()</code>
     */       
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, ExecutionContext exec) throws Exception {
        
        // The context is stored before preProcess so that preProcess, the subclass and the view
        // thread can reach it through m_exec. An exception from preProcess or the subclass
        // propagates without postProcess, so flow variables are not pushed for that run; after a
        // subclass exception the view streams are closed first.
        setExecutionContext(exec);
        
        // Preprocess
        preProcess();

        // User's node implementation
        BufferedDataTable[] outputBDT;
        try {
            outputBDT = this.execute(inData);
        } catch (Exception e) {
            closeAllViewStreams();
            throw e;
        }
        
        //TODO: should catch some exceptions here and do some neat logging and then rethrow the exception
        
        // Post process
        postProcess();
        
        return outputBDT;
    }
      

    private void initViews() {
        // One builder per view. Builders are later cleared in place, not replaced, except when
        // loadInternals restores saved text.
        m_viewText = new StringBuilder[m_numViews];
        for (int i = 0; i < m_numViews; i++) {
            m_viewText[i] = new StringBuilder();
        }
    }

    /**
     * Return the formatted (HTML append the strings) view text for a view nr.
     * 
     * @param viewIndex
     * @return
     */
    public String getFormattedViewText(int viewIndex) {

        // Indices at or past the end yield an empty string rather than an exception.
        if (m_viewText.length > viewIndex)
            return htmlPrefix + m_viewText[viewIndex].toString() + htmlSuffix;
        return "";
    }

    /**
     * Return the viewText for a view nr
     * 
     * @param viewIndex
     * @return
     */
    public StringBuilder getViewText(int viewIndex) {

        if (m_viewText.length > viewIndex)
            return m_viewText[viewIndex];
        // An out-of-range index returns a fresh builder that is not stored, so appends to it are
        // lost.
        return new StringBuilder();
    }
    
    /**
     * Append unread lines to the respective views.
     * 
     */
    public void checkAndUpdateViews() {

        boolean shouldNotify = false;
        
        // Each pass calls initStreams, which only opens slots that are still null. A FILE source
        // whose file did not exist on earlier passes is opened once it appears.
        for (int i = 0; i < m_views.size(); i++) {
            // Get the current viewData with its stream and destination type
            ViewData view = m_views.get(i);

            //// We have to always initialize it here because with a new Estimate command,
            //// a new process is created and the old one becomes irrelevant.
            view.initStreams();
            
            //// Then went through all existing streams and see if they have data to read
            try {
                // A failure in one view is printed and the loop goes on to the next view.
                shouldNotify = view.updateContent();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            // notifyViews is only called when this thread has a NodeContext. Views are notified
            // once for each view that got new content.
            if (shouldNotify && NodeContext.getContext() != null) {
                notifyViews(this);
            }
        }        
    }
    

    /**
     * Wait for the process and update the view regularly.
     * 
     * @param execThread
     *            - the executionThread which executes the command
     * @param tmpDir
     *            - scratch directory used for this subjob.
     */
    public void waitForExecThreadAndUpdateViews(Thread execThread, File tmpDir) {

        // Polls once a second. When the exec thread is found dead, cont is cleared but the views
        // are still read once more, so the last output is not lost. With a null execThread the
        // loop ends only through m_stopViewsUpdate or cancellation.
        boolean cont = true;
        while (cont) {
            //// First stop execution thread if it just ended anyway:
            if (execThread != null)
                if (!execThread.isAlive()) {
                    cont = false;
                }

            // Then went through all existing streams and see if they have data to read
            checkAndUpdateViews();

            // Allow the other threads finish up before checking again
            try {
                // An interrupt during the sleep is printed and the loop carries on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (m_stopViewsUpdate) {
                cont = false;
            }

            //// Check if we need to cancel the execution.
            boolean isCan = false;
            try {
                // Cancellation is noticed either from the KNIME execution context or from the
                // node's own canceled flag.
                if (getExecutionContext() != null)
                    getExecutionContext().checkCanceled();

                if (isCanceled()) {
                    isCan = true;
                }
            } catch (CanceledExecutionException cee) {
                isCan = true;
            }

            if (isCan) {
                cont = false;
                //// First kill the current job and all jobs waited for
                SJob.kill(currentJobId);
                
                // The current job is killed first, then every job in allJobIdsToWaitFor, then each
                // tracked local process is destroyed. Only then is the status set to CANCELLED and
                // the views told.
                SJob.kill(allJobIdsToWaitFor);

                //// Then also destroy all existing processes
                for (int index = 0; index < m_allProcs.size(); index++) {
                    Process proc = m_allProcs.get(index);
                    if (proc != null) {
                        proc.destroy();
                        proc = null;
                    }
                }

                setStatus(Status.CANCELLED);
                // TODO: When canceled or when the job fails, we should also close the streams!!
                notifyViewsFromOutside();
            }
        }
    }

    /*
     * Read the views and log its contents .
     */
    public void logViews() {
        // Keeps only the last number.loglines lines of each view and logs them as warnings. E.g.
        // with 3 and a 5-line view, lines 3 to 5 are logged; with 0 nothing is. StringTokenizer
        // treats each delimiter character as a separator and returns no empty tokens, so blank
        // lines are dropped.
        int numLines = DraralinUIPlugin.getDefault().getPreferenceStore().getInt("number.loglines");

        for (StringBuilder viewText : m_viewText) {
            Vector<String> logLines = new Vector<String>();
            @SuppressWarnings("deprecation")
            StringTokenizer st = new StringTokenizer(viewText.toString(), MAEFileUtils.newline);
            while (st.hasMoreTokens()) {
                logLines.add(st.nextToken());

                // means that we have more (max_lines) in the vector
                // remove first line
                while (logLines.size() > 0 && logLines.size() > numLines){
                    logLines.remove(0);
                }
            }

            for (String line : logLines){
                logger.warn("LOGFILE: " + line);
            }
        }
    }

    /**
     * Close all streams. Used when the subject thread has ended and/or the
     * node needs to stop the updates To be called at the end of the method
     * using it.
     */
    public void closeAllViewStreams() {
        // Closing also empties m_views, so later checkAndUpdateViews calls read nothing. The
        // collected view text is kept.
        for (ViewData view : m_views) {
            view.closeStreams();
        }
        m_views.clear();
    }
    /**
     * Clears the text of all views and removes all view data.
     */
    public void clearAllViews() {
        // Text is deleted in place, so the same builder objects stay in m_viewText.
        for (StringBuilder viewText : m_viewText) {
            if (viewText != null)
                viewText.delete(0, viewText.length());
        }
        m_views.clear();
    }

    /**
     * If called from outside the execute method notify the views.
     */
    public void notifyViewsFromOutside() {
        // Unlike setStatus, this skips notifyViews when the calling thread has no NodeContext.
        if (NodeContext.getContext() != null)
            notifyViews(this);
    }

    // TODO: save and not save properties files

    /*
     * Load internal settings.
     */
    protected void loadInternalSettings(NodeSettingsRO settings) {
    }

//  Currently used to load the views that contain the log file content.
//  TODO: Store status and isRunning as well? That would prevent node from starting
//  up in isRunning state if it is just restored.
    
    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        try {
            // A missing internalData.xml leaves status and views as they are. A missing status key
            // throws InvalidSettingsException, which is rethrown as an IOException with the cause
            // kept.
            File f = new File(nodeInternDir, "internalData.xml");
            //TODO: document: Somehow when we restore these buffered readers, they get reset
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                NodeSettingsRO config = NodeSettings.loadFromXML(fis);
                fis.close();
                
                m_status = config.getString("status_setting");
                m_isRunning = config.getBoolean("isrunning_setting");
                m_isCanceled = config.getBoolean("iscanceled_setting");
                m_isComplete = config.getBoolean("iscomplete_setting");
                m_isError = config.getBoolean("iserror_setting");

                //// Load the individual views:
                int numViews = m_viewText.length;
                // Only as many views as m_viewText holds are restored. A missing or unreadable
                // view_N entry is skipped and that view keeps its current text.
                for (int viewNum = 0; viewNum < numViews; viewNum++) {
                    try {
                        Config subConfig = config.getConfig("view_" + viewNum);
                        m_viewText[viewNum] = new StringBuilder(subConfig.getString("view"));
                    } catch (Exception e) {
                    }
                }

                // Subclass hook, called only when the file exists, after the base values are read.
                loadInternalSettings(config);
            }
        } catch (InvalidSettingsException e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }

    };

    /*
     * Save internal settings.
     */
    protected void saveInternalSettings(NodeSettingsWO settings) {
    }


    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
       
        // Keys and the view_N names must match loadInternals. Every view gets an entry; a null
        // builder is saved as an empty string.
        Config config = new NodeSettings("NodeInternals");

        //Store status info of node 
        config.addString("status_setting", m_status);        
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);

        int numViews = m_viewText.length;
        for (int viewNum = 0; viewNum < numViews; viewNum++) {
            //// Save the subconfig associated with this viewNum:
            Config subConfig = config.addConfig("view_" + viewNum);

            //// Finally add the view text to it.
            if (m_viewText[viewNum] != null) {
                // Don't save the form feed character
                String viewText = m_viewText[viewNum].toString();
                // Form feed characters are removed from the saved text only; the in-memory view
                // keeps them.
                viewText = viewText.replaceAll(String.valueOf('\f'), "");
                subConfig.addString("view", viewText);
            } else
                subConfig.addString("view", "");;
        }

        // The subclass hook writes into the same config before it is written to internalData.xml.
        saveInternalSettings((NodeSettingsWO) config);
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        
        config.saveToXML(fos);
    };

    /**
     * Reset method; does nothing here.
     */
    protected void reset() {
    }

    /**
     * Set the status. Set status as on of the Status enum
     * 
     * @param status
     */
    public void setStatus(Status status) {
        // All four flags are cleared first, so afterwards exactly one is true (none for
        // NOT_RUNNING), matching m_status.
        m_isRunning = false;
        m_isCanceled = false;
        m_isComplete = false;
        m_isError = false;
        
        switch (status) {
        case NOT_RUNNING:         
            m_status = statusNotRunning;
            break;
        case RUNNING:
            m_status = statusRunning;
            m_isRunning = true;
            break;
        case CANCELLED:
            m_status = statusCancelled;
            m_isCanceled = true;
            break;
        case ERROR:
            m_status = statusError;
            m_isError = true;
            break;
        case FINISHED:
            m_status = statusFinished;
            m_isComplete = true;
            break;
        default:
            m_status=statusNotRunning;
            logger.info("Unknown status set:" + status);
            break;        
            
        }
        
        // Called unconditionally, unlike notifyViewsFromOutside, which checks for a NodeContext.
        notifyViews(this); // Force to update status text
    }
 
    /**
     * Get the status text label
     * @return
     */
    public String getStatusText() {
    	return m_status;
    }
    
    /**
     * 
     * @return isRunning
     */
    public boolean isRunning() {
        return m_isRunning;
    }
    
    /**
     * 
     * @return isCanceled
     */
    public boolean isCanceled() {
        return m_isCanceled;
    }
    
    /**
     * 
     * @return isError
     */
    public boolean isError() {
        return m_isError;
    }

    /**
     * 
     * @param isRunning
     */
    @Deprecated
    public void setIsRunning(boolean isRunning) {
        m_isRunning = isRunning;
    }
    
    /**
     * 
     * @param status
     */
    // TODO: remove this method
    @Deprecated
    public void setStatus(String status) {
        m_status = status;
    }
    
    /**
     * 
     * @param isCanceled
     */
    // TODO: remove this method
    @Deprecated
    public void setIsCanceled(boolean isCanceled) {
        this.m_isCanceled = isCanceled;
    }


    public void setExecutionContext(ExecutionContext ec) {
        m_exec = ec;
    }

    public ExecutionContext getExecutionContext() {
        return m_exec;
    }

    // any method that calls exec.checkCanceled needs to call beforeCanceledException();
    // so that we can finish proper cleanup tasks before the canceledexecution is thrown
    public void beforeCanceledException() {
        // Waits for the stop thread so the process stop finishes before the
        // CanceledExecutionException leaves the node. Join errors are ignored and the slot is
        // cleared.
        if (m_cmdRunnerStopThread[0] != null) {
            try {
                m_cmdRunnerStopThread[0].join();
            } catch (Exception e) { }
            m_cmdRunnerStopThread[0] = null;
        }
    }
    
    protected void printPluginVersion(NodeSettingsRO settings) {
        
        String loadedVersionString = "";
        
        try {
            // A missing key leaves the string empty, which is reported as a node from before
            // v10036. Any failure here is swallowed, since this only logs.
            loadedVersionString = settings.getString(CFG_SCHROD_PLUGIN_VERSION);
        } catch (Exception e) {
        }
        
        try {
            String currentVersionString = DraralinUIPlugin.draralinPluginVersion;
            if (loadedVersionString != null && loadedVersionString.toString().trim().length() != 0) {
                if (!(currentVersionString.equals(loadedVersionString))) {
                    logger.info("Loading node created in version='"
                            + loadedVersionString + "' current version='"
                            + currentVersionString + "'");
                }
            } else {
                logger.info("Loading node created before Draralin nodes v10036, current version='"
                        + currentVersionString + "'");
            }
        } catch (Exception e) {
        }
        
    }


    /**
     * @param jobPrefix
     * @return
     */
    public final static String getJobName(String jobPrefix) {
        // Math.abs leaves Integer.MIN_VALUE negative, so that one draw yields a suffix with a
        // minus sign.
        return jobPrefix + Math.abs(new Random().nextInt());
    }

    /**
     * @param startTime
     * @return
     */    
    public final static String getElapsedTime(long startTime) {
        return MAEFileUtils.getElapsedTime(startTime);        
    }


    /**
     * @return the current date and time as a string
     */
    @SuppressWarnings("unused")
    protected static String getDate() {
        try {
            // The format is hour:minute:second, then month.day.year. The fallback uses the
            // locale's short date and long time form.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ex) {
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(
                    Calendar.getInstance().getTime());
        }

    }

    protected void checkDraralin() throws Exception {
        // Sets the same flags as setStatus(Status.ERROR) and notifies views before throwing. The
        // custom message flow variable is only logged when this check passes, so nodes with
        // requireDraralin false never log it.
        if (MAEFileUtils.draralin == null) {

            m_isComplete=false;
            m_isCanceled=false;
            m_isRunning=false;
            m_isError=true;
            m_status=statusError;
            notifyViews(this);
            throw new Exception("DRARALIN variable not set");
        }
        
        logCustomMessageFromFlowVariable();
        
    }
    
    /**
     * @throws Exception if the license is not correctly set
     */
    protected static void checkLicense() throws Exception {
        //         TODO: update comments
        if (!DraralinUIPlugin.getHasLicense()) {
            throw new Exception("License is not correctly set");
        }
    }

    /**
     * Get the temporary directory from preferences
     * 
     * @return
     * @throws FileNotFoundException
     */
    public static File getTempDir() throws FileNotFoundException {
        // Fails when the preference does not name an existing directory. The result is absolute.
        String tmpDirStr = DraralinUIPlugin.getPreference("temp.dir");
        File tmpDirF = new File(tmpDirStr);
        if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
            throw new FileNotFoundException("Temporary Directory '" + tmpDirStr + "' does not exist. "
                    + "Please double check this setting" + " under Preferences -> KNIME -> Draralin");
        }
        return tmpDirF.getAbsoluteFile();
    }
    /**
     * Get the node directory path (for current node)
     * @return
     */
    public static File getNodeDir() {
        
        File nodeDir = null;
        // Returns null without a NodeContext, without a container, or when the container directory
        // is not a directory.
        NodeContext nodeContext = NodeContext.getContext();
        if (nodeContext != null) {
            NodeContainer nodeCont = nodeContext.getNodeContainer();
            if (nodeCont != null) {                
                nodeDir = nodeCont.getNodeContainerDirectory().getFile();
                if (nodeDir != null && nodeDir.isDirectory())
                    return nodeDir;
            }
        }
        return null;
    }
    
    protected Map<String,FlowVariable> getFlowVariables(){
        return getAvailableFlowVariables(NodeUtils.ALL_FLOWVAR_TYPES);
    }
    
    protected void resetFlowVariables(String prefix) {
        if (prefix != null && !prefix.trim().isEmpty()) {
            Map<String, FlowVariable> flowVariableMap = getFlowVariables();
            for (FlowVariable fv : flowVariableMap.values()) {
                String flowVarName = fv.getName();
                // This is a plain prefix match: prefix "job" also matches "jobname" and "jobid".
                // Only STRING variables are blanked; others are left as they are.
                if (flowVarName.startsWith(prefix)) {
                    // TODO: get correct type
                    switch (fv.getType()) {
                    case STRING:
                        pushFlowVariableString(flowVarName, "");
                        break;
                    default:
                        // TODO: other types, not sure which method we need in KNIME 3, or if there is a common way
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Get a cell from a datarow by column name
     * @param row - datarow
     * @param colName - column name
     * @return
     */
    public DataCell getCell(DataRow row, String colName) {
        // Always a missing cell, whatever the column name.
        return DataType.getMissingCell();
    }
    
    /**
     * Get a list of cell from a datarow by list of column names
     * @param row - datarow
     * @param colNames - list of column names
     * @return
     */
    public DataCell[] getCells(DataRow row, List<String> colNames) {

        // The result length equals colNames.size(), with every entry a missing cell. An empty list
        // gives an empty array.
        DataCell[] cells = new DataCell[colNames.size()];
        
        for (int i = 0; i <colNames.size(); i++){
        	cells[i] = DataType.getMissingCell();
        }
        
        return cells;
    }
	
    protected void waitForJob(Process proc) throws IOException, InterruptedException{
        // If reading the job id throws, the job cannot be waited for, so the error is rethrown as
        // an IOException, which the callers keep for execute to rethrow.
        currentJobId = null;
        try {
            // TODO: in this way, we read from the stdout but we have the actual output in the
            // stderr. Needs to be fixed. Go and get the jobid. Instead of
            // calling logAndGetJobIDFromStdOutFromProc(), we should call 
            // logAndGetJobIDFromProc()
            // Does it even work for canceling, since the Process at this point
            // is the one that does not really write anything...I am not sure
            // using proc2 instead of proc makes a difference.
            // TODO: there was a jobname command that we used to get the jobname, and then we could use that
            // to get the jBaseName and cancel it later on.
            currentJobId = MAEFileUtils.logAndGetJobIDFromStdOutFromProc(logger, proc, m_exec);
        } catch (Exception ex) {
            throw new IOException("Could not read the job id", ex);
        }
        Optional<String> optionalJobid = Optional.ofNullable(currentJobId);
        // A null or empty id skips waiting and only logs a warning.
        if (optionalJobid.isPresent() && !optionalJobid.get().isEmpty()){
    		pushJobidFlowVariable(currentJobId);
        	String waitForCmdLine = MAEFileUtils.getWaitForJobIDCmdLine(logger, currentJobId);
    		Process waitProc = MAEFileUtils.exec(waitForCmdLine, null, m_tempDir);
    		// The wait process is tracked so that cancellation in the view thread destroys it too.
    		m_allProcs.add(waitProc);
    		MAEFileUtils.logAndWaitForProc(logger, waitProc, m_exec);
    	}else{
    		logger.warn("Could not get the JobId");
    	}
    }

    protected void validateSettings( NodeSettingsRO settings ) throws InvalidSettingsException{
      // TODO: also put validation on the format settings
      // TODO: right after looping through structure, validate chosen value
      //
      // TODO: also check to see if the license is in place, if its an installation
      // test for that raven tests before the node even shows up in kni
      // or not but shouldnt matter because if ran with raven it already worked one
      // when loading and if ran normally it wont call this twice (more
      // researching needed)
      // TODO: maybe have a 'license type' provided needed when calling
      // check for license and if empty string just check for any of them
    }
    
    /**
     * @param spec
     * @param columnName
     * @param allowedTypes
     * @param strict
     * @return
     * @throws InvalidSettingsException
     */
    public String validateSpecs(final DataTableSpec spec, String columnName, final String[] allowedTypes, final boolean strict)
            throws InvalidSettingsException {
        
        if (spec == null) {
            throw new InvalidSettingsException("Received null specs");
        }

        String allowedTypesStr = String.join(",", allowedTypes);
        
        // Validate the presence of valid input parameters
        // 1. There must be at least one column of an allowed type
        List<DataColumnSpec> allowedColumns = NodeUtils.getCompatibleColumns(spec, allowedTypes);
        // Rules in order: no compatible column always fails, and a null or blank name picks the
        // first compatible column. An unknown name fails when strict; otherwise it falls back to
        // the first compatible column with a warning. A known column of a disallowed type always
        // fails. The resolved name is returned, so callers should use the return value.
        if (allowedColumns.isEmpty()) {
            throw new InvalidSettingsException(NodeUtils.allowedInputsMessage(allowedTypes));
        }

        // 2. If column name is null or empty use the first compatible column.
        if (columnName == null || columnName.trim().isEmpty()) {
            columnName = allowedColumns.get(0).getName();
        } else {            
            // 3. The selected column name property cannot be valid
            DataColumnSpec dcs = spec.getColumnSpec(columnName);
            if (dcs == null) {
                if (strict) {
                    throw new InvalidSettingsException(String.format("The column '%s' does not exist in input specs.", columnName));
                } else {
                    String origColumnName = columnName;
                    // Let's choose the first column from the list as fallback
                    columnName = allowedColumns.get(0).getName();
                    setWarningMessage(String.format("The column '%s' does not exist in input specs. Choosing the first allowed column '%s' as fallback.", origColumnName, columnName));
                }                
            } else {
                // 4. If valid, it should be instance of allowedTypes
                DataType colType = dcs.getType();
                boolean isAllowedType = NodeUtils.isColumnTypeAllowed(colType, allowedTypes);             
                if (!isAllowedType) {
                    throw new InvalidSettingsException(String.format("Column '%s' is not in allowed types:%s", columnName, allowedTypesStr));
                }
            }
        }

        return columnName;
    }
    
    /**
     * @param spec
     * @param columnName
     * @param allowedTypes
     * @return
     * @throws InvalidSettingsException
     */
    public String validateSpecs(final DataTableSpec spec, String columnName, final String[] allowedTypes) throws InvalidSettingsException {
        // This overload is always strict.
        boolean strict = true;
        return validateSpecs(spec, columnName, allowedTypes, strict);         
    }

    /** Generates an empty table with 1 port
     * @param inData 
     * @param exec 
     * @return
     * @throws InvalidSettingsException 
     */    
    protected BufferedDataTable[] singlePortEmptyTable(final BufferedDataTable[] inData, ExecutionContext exec) throws InvalidSettingsException {
        BufferedDataContainer[] bdc = new BufferedDataContainer[1];
        // Only port 0 is built, from the spec configure returns for inData[0]'s spec, so inData[0]
        // must be non-null. Closing the container at once yields an empty table.
        DataTableSpec[] dts = { inData[0].getDataTableSpec() };
        MAEFileUtils.populateDataContainers(bdc, configure(dts), exec);
        bdc[0].close();
        return new BufferedDataTable[] { bdc[0].getTable() };
    }
    
    /** Generates an empty table with 1 port
     * @param inData 
     * @return
     * @throws InvalidSettingsException 
     */
    protected BufferedDataTable[] singlePortEmptyTable(final BufferedDataTable[] inData) throws InvalidSettingsException {
        // Uses the stored m_exec, so this must run after execute(inData, exec) has set it.
        return singlePortEmptyTable(inData, m_exec);
    }
    
    /**
     * Contains information on the source of view data.
     * Possible values:
     * <UL>
     * <LI>STDOUT - "full" standard output from process
     * <LI>STDERR - "full" error output from process
     * <LI>STDOUTERR - content from STDOUT and STDERR but distinguished by different color (STDOUT - blue and STDERR - red)
     * <LI>STDOUTERR_SEQ - content from STDOUT and STDERR in sequential order
     * <LI>Any type of file
     * @TODO: replace private member variable with a type of this that is then used as parameter of the constructor
     */
    public static enum m_viewSource {STDOUT, STDERR, STDOUTERR, STDOUTERR_SEQ, FILE};

    
    /**
     * Contains information on the desctination of view data.
     * Possible values:
     * <UL>
     * <LI>NODEVIEW - the node view
     * <LI>CONSOLE - Will see the associated data in the console view of eclipse at java process level.
     * @TODO: replace private member variable with a type of this that is then used as parameter of the constructor
     * 
     */
    public static enum m_viewDest {NODEVIEW, CONSOLE}

    /**
     * Source, destination and stream(s) of a single view.
     */
    public class ViewData {

        /**
         * Both constructors overwrite these defaults. viewIndex must index m_viewText, or the text
         * goes to a throwaway builder.
         */
        private m_viewSource source    = m_viewSource.STDOUTERR;
        private m_viewDest dest      = m_viewDest.NODEVIEW;
        private Process process   = null;
        private int viewIndex  = -1;
        private boolean isHTML           = false;
        private File file = null;

        // first index - stdout, second index - stderr
        private BufferedInputStream[] viewStream;

        /**
         * procId must be non-null for process sources. Streams are opened at once.
         */
        public ViewData(m_viewSource viewSource, m_viewDest viewDest, Process procId, int vIndex) {
            this.source = viewSource;
            this.dest = viewDest;
            this.process = procId;
            this.viewIndex = vIndex;

            // Slot 0 is the main stream; slot 1 is the stderr stream, used only by STDOUTERR.
            this.viewStream = new BufferedInputStream[2];
            this.viewStream[0] = null;
            this.viewStream[1] = null;
            initStreams();
        }
        
        /**
         * There is no process here, so only the FILE branch of initStreams is used, and the file
         * may not exist yet.
         */
        public ViewData(File sourceFile, m_viewDest viewDest, int vIndex){
            this.source = m_viewSource.FILE;
            this.dest = viewDest;
            this.file = sourceFile;
            this.viewIndex = vIndex;
            
            viewStream = new BufferedInputStream[2];
            viewStream[0] = null;
            viewStream[1] = null;
            initStreams();
        }

        /**
         * Forms that name the model whose views get the text; callers pass the enclosing model.
         */
        public ViewData(SchroNodeModel model, m_viewSource viewSource, m_viewDest viewDest, Process procId, int vIndex) {
            this(viewSource, viewDest, procId, vIndex);
        }

        public ViewData(SchroNodeModel model, File sourceFile, m_viewDest viewDest, int vIndex) {
            this(sourceFile, viewDest, vIndex);
        }

        private void initStreams() {
            switch (source) {
            case STDOUT:
                if (viewStream[0] == null) {
                    viewStream[0] = new BufferedInputStream(process.getInputStream());
                }
                break;
            case STDERR:
                if (viewStream[0] == null) {
                    viewStream[0] = new BufferedInputStream(process.getErrorStream());
                }
                break;
            case STDOUTERR:
                if (viewStream[0] == null) {
                    viewStream[0] = new BufferedInputStream(process.getInputStream());
                }
                if (viewStream[1] == null) {
                    viewStream[1] = new BufferedInputStream(process.getErrorStream());
                }
                break;
            case STDOUTERR_SEQ:
                if (viewStream[0] == null) {
                    // SequenceInputStream yields stderr only after stdout reaches end of stream,
                    // so stderr text appears once the process has closed stdout.
                    viewStream[0] = new BufferedInputStream(new SequenceInputStream(process.getInputStream(),
                            process.getErrorStream()));
                }
                break;
            case FILE:
                // The file is opened only once it exists. Until then the slot stays null and the
                // view gets no text.
                if (viewStream[0] == null && file.exists()){ 
                    try{
                        FileInputStream fis = new FileInputStream(file);
                        viewStream[0]= new BufferedInputStream(fis);
                    }catch(FileNotFoundException ex){
                        ex.printStackTrace();
                    }
                }
                break;
            default:
                logger.warn("Unknown View source type:" + source);
                break;
            }
        }

        /**
         * Returns true if the text is formatted by HTML.
         * 
         * @return
         */
        public boolean isHTML() {
            return isHTML;
        }

        /**
         * If we set the text as HTML then there is no need to format it. In
         * this case everything should already be prepared (with BR and
         * converting characters to their HTML counter parts).
         * 
         * @param ishtml
         */
        public void setHTML(boolean ishtml) {
            this.isHTML = ishtml;
        }

        private boolean updateContent() throws Exception {
            boolean contentUpdated = false;
            StringBuilder viewText = getViewText(viewIndex);
            //// Prepare the byte buffer
            try {
                String dataStr = "";
                // available() keeps the poll from blocking; only bytes already buffered are read.
                if (viewStream[0] != null && viewStream[0].available() > 0) {
                    byte[] data = new byte[viewStream[0].available()];
                    viewStream[0].read(data);

                    // Bytes are decoded with the platform default charset.
                    dataStr = new String(data);
                    contentUpdated = !dataStr.isEmpty();
                }
                switch (source) {
                case STDOUT:
                case STDOUTERR_SEQ:
                case FILE:
                    if (!dataStr.isEmpty())
                        if (dest == m_viewDest.NODEVIEW) {
                            String preparedData = dataStr;
                            // With setHTML(true) the text is appended unescaped and must already
                            // be HTML.
                            if (!isHTML()) {
                                preparedData = MAEFileUtils.prepareStringForHTML(dataStr);
                            }
                            viewText.append(preparedData);
                        } else if (dest == m_viewDest.CONSOLE) {
                            @SuppressWarnings("deprecation")
                            StringTokenizer dataTokens = new StringTokenizer(dataStr, MAEFileUtils.newline);
                            while (dataTokens.hasMoreTokens()) {
                                logger.info("STDOUT: " + dataTokens.nextToken());
                            }
                        }
                    break;
                // Stderr lines are always logged at info level, and are also appended to the node
                // view when dest is NODEVIEW.
                case STDERR:
                    if (!dataStr.isEmpty()) {
                        if (dest == m_viewDest.NODEVIEW) {
                            String preparedData = MAEFileUtils.prepareStringForHTML(dataStr);
                            viewText.append(preparedData);
                        }
                        @SuppressWarnings("deprecation")
                        StringTokenizer dataTokens = new StringTokenizer(dataStr, MAEFileUtils.newline);
                        while (dataTokens.hasMoreTokens()) {
                            logger.info("STDERR: " + dataTokens.nextToken());
                        }
                    }
                    break;
                case STDOUTERR:
                    if (!dataStr.isEmpty()) {
                        if (dest == m_viewDest.NODEVIEW) {
                            // Stdout is wrapped in blue and stderr in red.
                            viewText.append("<font color=blue>");
                            String preparedData = MAEFileUtils.prepareStringForHTML(dataStr);
                            viewText.append(preparedData);
                            viewText.append("</font>");
                        } else if (dest == m_viewDest.CONSOLE) {
                            // For CONSOLE the raw stdout is also appended to the view text,
                            // besides being logged.
                            viewText.append(dataStr);
                            @SuppressWarnings("deprecation")
                            StringTokenizer dataTokens = new StringTokenizer(dataStr, MAEFileUtils.newline);
                            while (dataTokens.hasMoreTokens()) {
                                logger.info("STDOUT: " + dataTokens.nextToken());
                            }
                        }
                    }

                    String errDataStr = "";
                    if (viewStream[1] != null && viewStream[1].available() > 0) {
                        byte[] errData = new byte[viewStream[1].available()];
                        viewStream[1].read(errData);

                        errDataStr = new String(errData);
                        // Only a non-empty stderr read overwrites contentUpdated; stdout data
                        // alone still counts as an update.
                        contentUpdated = !errDataStr.isEmpty();
                    }

                    if (!errDataStr.isEmpty()) {
                        if (dest == m_viewDest.NODEVIEW) {
                            viewText.append("<font color=red>");
                            String preparedErrData = MAEFileUtils.prepareStringForHTML(errDataStr);
                            viewText.append(preparedErrData);
                            viewText.append("</font>");
                        } 

                        @SuppressWarnings("deprecation")
                        StringTokenizer dataTokens = new StringTokenizer(errDataStr, MAEFileUtils.newline);
                        while (dataTokens.hasMoreTokens()) {
                            logger.info("STDERR: " + dataTokens.nextToken());
                        }
                    }

                    break;
                default:
                    // TODO: log?
                    logger.warn("Unknown View source type:" + source);
                    break;
                }
            } catch (IOException ioex) {
                // This exception is never thrown actually. No need to
                // bother setting the logging level before and after
                // just in case.
                logger.debug(ioex.getMessage());
            }

            return contentUpdated;
        }

        private void closeStreams() {
            if (viewStream[0] != null) {

                try {
                    // Slots are set to null after closing, so initStreams would open new streams
                    // if this ViewData were polled again.
                    viewStream[0].close();
                    // TODO: does close do this... on the outermost stream?
                    // TODO: when we close a bufferedinputstream does it also close its child?
                    viewStream[0] = null;
                } catch (IOException ioex) {
                    // This exception is never thrown actually. No need to
                    // bother setting the logging level before and after
                    // just in case.
                    logger.debug(ioex.getMessage());
                }
            }
            if (viewStream[1] != null) {
                try {
                    viewStream[1].close();
                    viewStream[1] = null;
                } catch (IOException ioex) {
                    // This exception is never thrown actually. No need to
                    // bother setting the logging level before and after
                    // just in case.
                    logger.debug(ioex.getMessage());;
                }
            }
        }
    }

}
