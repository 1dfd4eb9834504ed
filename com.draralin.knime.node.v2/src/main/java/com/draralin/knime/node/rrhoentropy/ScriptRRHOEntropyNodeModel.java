/*
 * Runs an external entropy script as a KNIME node with one input table and one output table.
 * execute writes the chosen structure column to a temporary file in the configured temp directory
 * and builds one command line with output names, force field, radius and host options. It then
 * launches the job on a background thread while a second thread refreshes the single view, and
 * reads the script's CSV result into rows of five new columns, optionally preceded by the input
 * columns renamed with an "_input" suffix. configure builds the same column layout so downstream
 * nodes see it before execution, and the settings and internals methods persist options, status
 * flags and view text. Process, thread, stream and view state live in one-element arrays that are
 * handed to MAEFileUtils helpers together with the threads that share them.
 */
package com.draralin.knime.node.rrhoentropy;

import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.FFLDUtils;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.CloseableRowIterator;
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
 * Keeps run state in fields so that the view thread, cancellation and the persistence callbacks
 * can all reach it; every view array holds one slot and every addToView array holds zero, matching
 * the loop bounds of 1 and 0 used throughout.
 */
public class ScriptRRHOEntropyNodeModel extends SchroNodeModel {
	
	/**
	 * Set to this at the end of the constructor; the anonymous view thread in execute passes it to
	 * the helper, because inside that thread this would name the Thread object.
	 */
	ScriptRRHOEntropyNodeModel thisObj = null;
	
	static String nodeName = "ScriptRRHOEntropy";
	/**
	 * Formats the current time as hours:minutes:seconds followed by month.day.year; if building or
	 * using that pattern throws, it falls back to the locale's short date with long time format.
	 */
	static String getDateString() {
		try {
		String DEFAULT_FORMAT = "HH:mm:ss MM.dd.yyyy";
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(DEFAULT_FORMAT);
		return sdf.format(java.util.Calendar.getInstance().getTime());
		} catch(Exception ex) {

		return (java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT,java.text.DateFormat.LONG).format(java.util.Calendar.getInstance().getTime()));
		}
	}

	/**
	 * Slot for the launched job process; execute resets it to null before each run, and clearProc,
	 * reloadProc and the view helpers receive it.
	 */
	Process[] procs = new Process[1];
	/**
	 * These three flags choose how the command is wrapped on Windows; with all of them false, as
	 * they are after construction, the command goes through run.bat.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	/**
	 * Set true in the constructor and passed to the view helpers, which receive it together with
	 * the process and stream arrays.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	/**
	 * Per-view and per-extra-view bookkeeping for streams and log files; the constructor sizes the
	 * view arrays to 1 and the addToView arrays to 0, and execute clears their contents before
	 * each run.
	 */
	int[] viewStreamFromExec = null;
	int[] addToViewStreamFromExec = null;
	int[] viewStream = null;
	int[] addToViewStream = null;
	int[] addToViewStreamViewNumber = null;
	boolean[] viewIsStream = null;
	boolean[] addToViewIsStream = null;
	File[] viewFiles = null;
	File[] addToViewFiles = null;
	/**
	 * Delegates to MAEFileUtils.clearProc with every view and stream array, and repaints the views
	 * only when the helper reports that this is needed.
	 */
	public void clearProc(int procNum) {
		boolean needToNotify = MAEFileUtils.clearProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,viewText,addToViewStream,addToViewStreamViewNumber,addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,execISout,execISerr,logger,procNum);
		if(needToNotify)  {
			notifyViews(this);
		}
	}
	/**
	 * Hands the view sources of process procNum back to MAEFileUtils for reloading; unlike
	 * clearProc it does not notify the views itself.
	 */
	public void reloadProc(int procNum)  {
		MAEFileUtils.reloadProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,addToViewStream,addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,viewIsStream,addToViewIsStream,beforeViewText,afterViewText,viewFiles,addToViewFiles,executableHasViewThatReadsFromStream,execISout,execISerr,procs,procNum);
	}
   
    /**
     * Passed to validateSpecs in configure to restrict which input column types may be chosen.
     */
    public static final String[] m_allowedInputTypes = { "Maestro" };
    
	/**
	 * Name of the input structure column; configure replaces it with the validated name, and
	 * execute falls back to column 0 when the name is not found in the table.
	 */
	String m_columnName;
	/**
	 * Bare file name of the temporary input file; the part before its last dot is the stem of
	 * every output name (-out.mae, .csv, .log) and of the temp-file cleanup.
	 */
	String m_fn_columnName;
	
	static String CFG_INCLUDE_INPUT = "include_input";
	/**
	 * When true, each output row starts with the cells of an input row, and the input columns are
	 * renamed with an "_input" suffix in both execute and configure.
	 */
	boolean m_includeInput;

	static String CFG_FORCE_FIELD = "forcefield";
	/**
	 * Force fields offered for this node; loadValidatedSettingsFrom checks the stored choice
	 * against this list.
	 */
	static final List<String> m_allowedFFLDs = FFLDUtils.getFFLDs(FFLDUtils.FFLDNode.RRHO_ENTROPY);
	String m_forceField;

	static String CFG_RADIUS = "radius";
	/**
	 * Kept as text; execute trims it and rejects anything Double.parseDouble cannot read before
	 * passing it as -radius.
	 */
	public String m_radius;

	static String CFG_MAX_NUM_PROCS = "max_num_procs";
	/**
	 * Stored and restored with the settings as text, with a default of "1".
	 */
	public String m_maxNumProcs;
	

	public static NodeLogger logger = NodeLogger.getLogger(ScriptRRHOEntropyNodeModel.class);
    /**
     * Script name used to build the base command; the exec thread copies the script into the
     * script temp area if it is not there yet.
     */
    public static final String RRHO_ENTROPY_SCRIPT = "rrho_entropy.py";
	
	
    /**
     * Per-view flags and texts; the single view shows beforeViewText, viewText and afterViewText,
     * and these are saved in the node internals.
     */
    public boolean[] viewShouldLogOnError = null;
    public boolean[] viewTextIsHTML = null;
    public String[] beforeViewText = null;

    public String[] viewText = null;
    public String[] afterViewText = null;
    
    /**
     * Declares one input and one output port, sizes every view array to one view and every
     * addToView array to zero, and sets defaults: include input, the default force field, radius 5
     * and one process.
     */
    protected ScriptRRHOEntropyNodeModel() {
    	super(1,1);
    	useWinSh[0] = false;
		useWinNothing[0] = false;
		executableHasViewThatReadsFromStream[0] = true;
    	viewStreamFromExec = new int[1];
    	addToViewStreamFromExec = new int[0];
    	viewStream = new int[1];
    	addToViewStream = new int[0];
    	addToViewStreamViewNumber = new int[0];
    	viewIsStream = new boolean[1];
    	addToViewIsStream = new boolean[0];
    	viewFiles = new File[1];
    	addToViewFiles = new File[0];

    	m_columnName = "";
	    	m_fn_columnName = "";
		m_includeInput = true;
		m_forceField = FFLDUtils.getDefault(FFLDUtils.FFLDNode.RRHO_ENTROPY);
		m_radius = "5";
		m_maxNumProcs = "1";

    	viewShouldLogOnError = new boolean[1];
    	viewTextIsHTML = new boolean[1];
    	beforeViewText = new String[1];
    	viewText  = new String[1];
    	afterViewText = new String[1];
    	m_endOfExecutionTime = 0;
    	// Starts the single view blank, as plain text, and not logged on error.
    	for(int viewNumber=0; viewNumber<1; ++viewNumber) {
    		beforeViewText[viewNumber] = "";
    		viewText[viewNumber] = "";
    		afterViewText[viewNumber] = "";
    		viewShouldLogOnError[viewNumber] = false;
    		viewTextIsHTML[viewNumber] = false;
    	}

    // Stream slots for the view log file and the job's stdout and stderr; releaseTempResources
    // closes them.
    viewFilesIS = new InputStream[1];
    viewFilesIS2 = new InputStream[1];
    addToViewFilesIS = new InputStream[0];
    addToViewFilesIS2 = new InputStream[0];
    execISout = new InputStream[1];
    execISerr = new InputStream[1];

  // Slots for the view-refresh thread and the finished process; execute fills and clears both
  // during a run.
  m_thread = new Thread[1];
  m_thread[0] = null;
  m_procArr = new Process[1];
  m_procArr[0] = null;

  thisObj = this;

	
    }

/**
 * Zero until a run finishes successfully, then set to the wall-clock time in milliseconds as
 * execute returns.
 */
public long m_endOfExecutionTime;
    public InputStream[] viewFilesIS = null;
    public InputStream[] viewFilesIS2 = null;
    public InputStream[] addToViewFilesIS = null;
    public InputStream[] addToViewFilesIS2 = null;
    public InputStream[] execISout = null;
    public InputStream[] execISerr = null;
Thread[] m_thread = null;
	public Process[] m_procArr = null;
  
    /**
     * Prepares the input file and command, runs the job and the view refresh on two threads, waits
     * for both, then turns the CSV result into the output table; every failure after the temp
     * lists exist releases readers, streams and optionally temp files before throwing.
     */
    @Override
    protected BufferedDataTable[] execute(BufferedDataTable[] inData,
    		ExecutionContext exec) throws Exception {
    	// One map for the single input port, handed to the column writer when the input file is
    	// prepared.
    	HashMap<String,Integer>[] smilesColToMolCol = new HashMap[1];
    	for(int i=0; i<smilesColToMolCol.length; ++i) {
			smilesColToMolCol[i] = new HashMap<String,Integer>();
}
	String newline = MAEFileUtils.newline;
	// Clears job ids left over from an earlier run before this run adds its own.
	allJobIdsToWaitFor.removeAllElements();
	// Everything added to these two lists is released by releaseTempResources on each exit path
	// that reaches it.
	Vector<File> allTempFiles = new Vector();
Vector<Reader> allTempReaders = new Vector();
if(!DraralinUIPlugin.getHasLicense()) {
	String errorText = "License is not correctly set";
	throw new Exception(errorText);
}

// The temp directory preference must name an existing directory, since the input file, the job's
// working directory and the CSV all live there.
String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
File tmpDirF = new File(tmpDirStrF);
	if(!tmpDirF.exists() || !tmpDirF.isDirectory()) {
		throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
	}

    	for(int viewNumber=0; viewNumber<1; ++viewNumber) {
    		beforeViewText[viewNumber]="";
    		viewText[viewNumber]="";
    		afterViewText[viewNumber]="";
    		viewTextIsHTML[viewNumber] = false;
    	}

	// Without this environment variable the node is put into the error state and the views are
	// notified before the exception is thrown, so the view shows the failure.
	String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
	if(draralinVarTMP == null) {
		FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
		// set the state to error
		m_isComplete = false;
		m_isCanceled = false;
		m_isRunning = false;
		m_isError = true;
		m_status = "Error";
		notifyViews(this);
		throw e;
	}
	String draralinVar = draralinVarTMP + MAEFileUtils.separator;
	
	
	String tmpDirStr = tmpDirStrF;
	File tmpDir = tmpDirF;
	// Stored for the helpers that report progress or check cancellation, and cleared to null at
	// the end of a successful run.
	m_exec = exec;
	String[] cmdlines = new String[1];
	boolean[] hasErrors = new boolean[1];
	boolean[] hasAllErrors = new boolean[1];
	boolean[] hasErrorsForLine = new boolean[1];
	// hasAllErrors starts true and is cleared by the first added row that had no errors, while
	// hasErrors becomes true as soon as any added row had one.
	for(int lineIndex=0; lineIndex<1; ++lineIndex) {
		hasErrors[lineIndex]=false;
		hasAllErrors[lineIndex]=true;
		hasErrorsForLine[lineIndex]=false;
	}
for(int cmdlinesnullIndex=0; cmdlinesnullIndex < 1; ++cmdlinesnullIndex) {
	procs[cmdlinesnullIndex] = null;
}
for(int cmdlinesnullIndex=0; cmdlinesnullIndex < 1; ++cmdlinesnullIndex) {
		viewStreamFromExec[cmdlinesnullIndex] = 0;
		viewStream[cmdlinesnullIndex] = 0;
		viewIsStream[cmdlinesnullIndex] = false;
		viewFiles[cmdlinesnullIndex] = null;
}
for(int cmdlinesnullIndex=0; cmdlinesnullIndex < 0; ++cmdlinesnullIndex) {
		addToViewStreamFromExec[cmdlinesnullIndex] = 0;
		addToViewStream[cmdlinesnullIndex] = 0;
		addToViewStreamViewNumber[cmdlinesnullIndex] = 0;
		addToViewFiles[cmdlinesnullIndex] = null;
		addToViewIsStream[cmdlinesnullIndex] = false;
	}
{
	// Base command for the script; the option blocks below append to it in order: input, output,
	// -csv, -ffld, -radius, -HOST.
	cmdlines[0] = MAEFileUtils.prepareScriptCmd(RRHO_ENTROPY_SCRIPT);
}
	// A missing or empty column name gives -1 here, so the first column is used instead.
	int columnIndex = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
	if(columnIndex < 0) {columnIndex = 0;}
	File[] inputFiles = new File[1];


// A random-suffixed .mae file in the temp directory, also scheduled for deletion when the JVM
// exits.
inputFiles[0]=File.createTempFile("ScriptRRHOEntropy_in_",".mae",tmpDir);
inputFiles[0].deleteOnExit();
allTempFiles.add(inputFiles[0]);
	// Only the bare name is kept because the job runs with the temp directory as its working
	// directory.
	if(inputFiles[0]!=null) { m_fn_columnName = inputFiles[0].getName(); } else {m_fn_columnName="";}



long prepFileTime = System.currentTimeMillis();
HashMap<String,String> storedStructs = null;
logger.info("Preparing input file '" + inputFiles[0].getAbsolutePath() + "'");
// Writes the chosen column of every input row into the .mae file; progress and cancellation go
// through m_exec.
MAEFileUtils.writeTypeToFileFromColumn(inputFiles[0],inData[0],columnIndex,storedStructs,false,m_exec,smilesColToMolCol[0],m_columnName);
logger.info("Finished preparing file time " + ((System.currentTimeMillis()-prepFileTime)/1000.0) + " seconds");
	{
		String cmd = cmdlines[0];
		cmd += "  " + m_fn_columnName;
		cmdlines[0] = cmd;
	}
	
	{
		String cmd = cmdlines[0];
		// For an input file named ScriptRRHOEntropy_in_123.mae the stem is
		// ScriptRRHOEntropy_in_123, giving ScriptRRHOEntropy_in_123-out.mae here and
		// ScriptRRHOEntropy_in_123.csv for -csv below.
		cmd += "   " + MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"-out.mae";
		cmdlines[0] = cmd;
	}
	
	{
		String cmd = cmdlines[0];
		cmd += " -csv "+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+".csv";
		cmdlines[0] = cmd;
	}
	
	{
		String cmd = cmdlines[0];
		// Translates the stored force field choice into the value the script expects on its
		// command line.
		cmd += " -ffld "+FFLDUtils.getFFLDValueForCommandline(FFLDUtils.FFLDNode.RRHO_ENTROPY,m_forceField);
		cmdlines[0] = cmd;
	}
	
	{
		String cmd = cmdlines[0];
		// A null radius becomes "", which parseDouble rejects; " 5 " becomes "5" and is accepted,
		// while "abc" raises InvalidSettingsException before the job starts.
		String radius = (m_radius == null) ? "" : m_radius.trim();
		try {
			Double.parseDouble(radius);
		} catch(NumberFormatException nfe) {
			throw new InvalidSettingsException("Radius '" + m_radius + "' is not a valid number");
		}
		cmd += " -radius "+radius;
		cmdlines[0] = cmd;
	}
	
	{
		String cmd = cmdlines[0];
		cmd += " -HOST "+JobHostManager.prepareHostString(m_hostname,false);
		cmdlines[0] = cmd;
	}
				BufferedDataTable[] finData = inData;
	// Lets the background thread pass an IOException back; execute rethrows it after both threads
	// have ended.
	final IOException[] execError = new IOException[1];
	
  // Launches the job and waits until it is finished; running it on its own thread lets execute
  // start the view-refresh thread alongside it.
  Thread execThread = new Thread() {
	public void run() {
  try {

  Process proc = null;
	int rowNumber = 1;


    long scriptStart = System.currentTimeMillis();
  
logger.info(ScriptRRHOEntropyNodeModel.getDateString() + ": Running cmdline[0]='="+cmdlines[0]+"'");
	// Makes sure the script file is present in the script temp area before the command refers to
	// it.
	MAEFileUtils.loadFileToScriptTempIfNotExists("rrho_entropy.py",ScriptRRHOEntropyNodeModel.logger,true);
	
String[] execArgs = new String[1];

{
  String cmdlineTMP = cmdlines[0];
	execArgs[0] = cmdlineTMP;

// On Windows the single command string is rewritten according to the three wrapper flags.
if(MAEFileUtils.isWindows)
{
  if(useWinRun[0])
  {
	// Drops everything up to and including the first "run " so that winrun.bat receives only the
	// command that follows it.
	if(execArgs[execArgs.length-1].indexOf("run ")>=0)
	{
	    execArgs[execArgs.length-1] = execArgs[execArgs.length-1].substring(execArgs[execArgs.length-1].indexOf("run ")+4);
	}
MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat",ScriptRRHOEntropyNodeModel.logger);
MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js",ScriptRRHOEntropyNodeModel.logger);
	
	// The wrapper script's path comes from the DRARALIN_KNIME_SCRIPTS environment variable and is
	// quoted with single quotes.
	execArgs = new String[] {"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat'" + " " +execArgs[execArgs.length-1]};
  }
  else if(useWinNothing[0])
  {
	execArgs[execArgs.length-1] = execArgs[execArgs.length-1];
	execArgs = new String[] {execArgs[execArgs.length-1]};
  }
  else if(useWinSh[0])
  {
// handle windows sh
File inFile = File.createTempFile("ChemExternalTool_in_sh_",".sh",tmpDir);
// The command is written into a temporary .sh file, which is then run with sh; the file is added
// to the temp list for cleanup.
allTempFiles.add(inFile);
FileWriter fw = new FileWriter(inFile);
fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length-1]));
fw.close();
execArgs[execArgs.length-1] = "sh \"" + inFile.getAbsolutePath() + "\"";
  }
  else
  {
	// Default Windows path: the command's file names are converted, and the command is run through
	// run.bat from the scripts directory.
	execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",ScriptRRHOEntropyNodeModel.logger);
	execArgs = new String[] {"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat'" + " " +execArgs[execArgs.length-1]};
  }

logger.info("WINDOWS: '"+execArgs[execArgs.length-1]+"'");
}
}

	// A single string goes through MAEFileUtils.exec, while an argument array goes to
	// Runtime.exec; both use the temp directory as the working directory.
	if(execArgs.length == 1)
	{
		proc = MAEFileUtils.exec(execArgs[0],null,tmpDir);
	}
	else
	{
	    proc  = Runtime.getRuntime().exec(execArgs,null,tmpDir);
	}

// Don't wait for proc to exit, just save it to kill it if needed

procs[0] = proc;

// The process is stored first so that a cancel can still kill it; after a cancel the thread
// returns without reading a job id or waiting.
if(m_isCanceled)
{
	return;
}

// The job id is read from the process's standard output, and the thread then blocks until that job
// finishes.
currentJobId = MAEFileUtils.logAndGetJobIDFromStdOutFromProc(logger,procs[0],m_exec);

MAEFileUtils.waitForJobId(currentJobId, logger, m_exec, tmpDir);
	


long scriptEnd = System.currentTimeMillis();
logger.info("Completed time " + ((scriptEnd-scriptStart) / 1000.0) + " seconds");
	// Published only after the job has completed.
	m_procArr[0] = proc;

} catch(IOException ioe) {
	ioe.printStackTrace();
	execError[0] = ioe;
} catch(InterruptedException ie) {
	ie.printStackTrace();
}
	

}
			};
		

	// The single view shows the job's .log file, named from the input stem; when the input name
	// holds no separator, which is the usual case, it is placed in the temp directory.
	if(inputFiles[0]!=null && inputFiles[0].getName().indexOf(MAEFileUtils.separator)>=0){ viewFiles[0] = new File(MAEFileUtils.substringUntilLast(m_fn_columnName,".") + ".log"); } else { viewFiles[0] = new File(tmpDirStr+MAEFileUtils.separator+MAEFileUtils.substringUntilLast(m_fn_columnName,".") + ".log"); }

	for(int viewIndex=0; viewIndex<1; ++viewIndex) {
		viewText[viewIndex] = "";
	}
	
	for(int viewIndex=0; viewIndex<1; ++viewIndex) {
		viewFilesIS[viewIndex] = null;
			viewFilesIS2[viewIndex] = null;
	}
	for(int viewIndex=0; viewIndex<0; ++viewIndex) {
		addToViewFilesIS[viewIndex] = null;
			addToViewFilesIS2[viewIndex] = null;
	}
	


  
	// Marks the node as running and repaints the views before either thread starts.
	m_isComplete = false;
	m_isRunning = true;
	m_isCanceled = false;
	m_isError = false;
	m_status = "Running...";
	
	

	notifyViews(this);
	execThread.start();
	// Cleared before the view thread starts; the helper receives the flag array together with the
	// thread slot.
	m_stopThread[0] = false;
	m_thread[0] = new Thread() {
		public void run() {
			// Keeps refreshing the views from the log file and the job's streams until execThread
			// ends, or until the shared stop flag says otherwise.
			MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,execThread,viewIsStream,viewStream,viewFilesIS,viewFilesIS2,viewTextIsHTML,viewStreamFromExec,beforeViewText,afterViewText,procs,addToViewFiles,addToViewFilesIS,addToViewFilesIS2,addToViewIsStream,addToViewStream,addToViewStreamViewNumber,execISout,execISerr,executableHasViewThatReadsFromStream,viewFiles,addToViewStreamFromExec,viewText,logger,thisObj,m_stopThread,m_thread,tmpDir);
		}
	};

	m_procArr[0] = null;

	m_thread[0].start();
	
	// The job thread is joined first and any exception from that join is ignored; then the view
	// thread is joined so that no refresh runs while the output is read.
	try {
		execThread.join();
	} catch(Throwable t) {}
	if(m_thread[0] != null) {
			m_thread[0].join();
	}
	m_thread[0] = null;
	m_procArr[0] = null;

		// One last refresh after both threads have ended, so the view holds the complete log text.
		MAEFileUtils.checkAndUpdateViews(thisObj,logger,viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,viewText,addToViewStream,addToViewStreamViewNumber,addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,viewIsStream,addToViewIsStream,beforeViewText,afterViewText,viewFiles,addToViewFiles,executableHasViewThatReadsFromStream,execISout,execISerr,procs);
	// A cancel seen during the run releases the temp resources, runs the hook from the base class,
	// and fails execute.
	if(m_isCanceled) {
	releaseTempResources(allTempReaders,allTempFiles,tmpDir);
	beforeCanceledException();
	throw new Exception("Canceled");
}
	// An I/O failure in the job thread sets the ERROR status and is rethrown as it was.
	if(execError[0] != null) {
		releaseTempResources(allTempReaders,allTempFiles,tmpDir);
		setStatus(Status.ERROR);
		throw execError[0];
	}
	boolean[] redoDataTableSpec = new boolean[1];
	BufferedDataTable[] outputBT = new BufferedDataTable[1];

	// Must give the same columns in the same order as configure, or the output table will not
	// match the spec shown before execution.
	Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
	for(int i=0; i<1; ++i) {
		dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
	}
	DataColumnSpecCreator dcsc = null;
	
	// Each input column is copied with its type and renamed, for example "Title" becomes
	// "Title_input".
	if(m_includeInput) {
		for(int inDataVal=0; inDataVal<inData[0].getDataTableSpec().getNumColumns(); ++inDataVal) {
					String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();
					DataColumnSpecCreator tmpDCSP;
					dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(inDataVal)));
					tmpDCSP.setName(oldColumnName+"_input");
		}
	}
	
			boolean first = true;
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("ligand_title",StringCell.TYPE));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("TdS_trans",DoubleCell.TYPE));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("TdS_rot",DoubleCell.TYPE));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("TdS_vib",DoubleCell.TYPE));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("TdS_total",DoubleCell.TYPE));

	BufferedDataContainer[] bdc = new BufferedDataContainer[1];

	DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
	// Creates the output container and the final column specs from the creators; the specs are
	// later used to parse each CSV field.
	MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,dataColumnSpecCreators,exec);
	int rowID = 0;
	
	int colID = 0;
	long outputStart = System.currentTimeMillis();
	logger.info("Preparing output");
	// This iterator supplies the input cells, while dt below separately supplies the row keys.
	CloseableRowIterator[] iterator = new CloseableRowIterator[1];
	iterator[0] = inData[0].iterator();
			
			// The script writes its CSV into the temp directory under the input stem; if it is
			// absent, the node logs the views and fails with an error naming the file.
			String MAENameTemp = tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName,".") + ".csv";
			File maeFile = new File(MAENameTemp);
			if(!maeFile.exists()) {
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
	
						// Waits for a view thread that is still alive before the final notify, so
						// the logged view text is complete.
						if(m_thread[0] != null && m_thread[0].isAlive()) {
							m_thread[0].join();
						}
						notifyViews(this);
// add all views to the log for debugging

				MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
				releaseTempResources(allTempReaders,allTempFiles,tmpDir);
				iterator[0].close();
				throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName,".") + ".csv" + "' not found");
			}

BufferedReader reader = null;
ByteCountingStream byteCounter = null;
// The CSV reader is registered in allTempReaders so that each later exit path closes it.
byteCounter = new ByteCountingStream(new FileInputStream(maeFile));
reader = new BufferedReader(new InputStreamReader(byteCounter));
// need to clear reader
allTempReaders.add(reader);
	// skip the header line
	String line = reader.readLine();
	// continueToNextRow ends the loop when either the input rows or the CSV lines run out;
	// anyOutput records whether any row was added.
	boolean continueToNextRow = true;
	boolean anyOutput = false;
	rowID = 0;
	colID = 0;
	CloseableRowIterator dt = null;
	if(inData.length > 0) {
		dt = inData[0].iterator();
	}
	// Each output row takes the key of the next input row, or "Row" followed by rowID once input
	// rows run out; for example, after two input rows a third CSV row gets Row2, or Row3 if Row2
	// is already in this set.
	HashSet<String> allRowKeys = new HashSet();
	while(continueToNextRow) {
		hasErrorsForLine[0] = false;
		DataRow keyRow = null;
		if(dt != null && dt.hasNext()) {
			keyRow = dt.next();
		}
		RowKey rk = null;
		if(keyRow != null) {
			rk = keyRow.getKey();
		} else {
			rk = new RowKey("Row" + rowID);
		}
		while(allRowKeys.contains(rk.toString())) {
			rowID++;
			if(keyRow != null) {
				rk = keyRow.getKey();
			} else {
				rk = new RowKey("Row" + rowID);
			}
		}
		allRowKeys.add(rk.toString());
		Vector allDataCells = new Vector<DataCell>();
		if(m_includeInput) {
			if(first) {
				if(iterator[0].hasNext()) {
	iterator[0].next();
	}
		first = false;
	}
	}
	// When the input is included and no input row is left, this is the last pass and no row is
	// added.
	if(m_includeInput) {
	if(iterator[0].hasNext()) {
	DataRow dr = iterator[0].next();
	for(int cellNumber=0; cellNumber< dr.getNumCells(); ++cellNumber) {
		allDataCells.add(dr.getCell(cellNumber));
		}
	} else {
	
		continueToNextRow = false;
	}
}
				
		{
	// A read failure is treated like end of file, and the helper decides how to handle a missing
	// line.
	boolean readln = false;
	try {
	line = reader.readLine();
	readln = (line != null);
	} catch(Exception t) {
	readln = false;
	}
// The one-element array lets the helper clear the loop flag; the helper parses the line on commas
// into typed cells after the input cells and marks hasErrorsForLine when a field fails.
boolean[] continueToNextRowarr = new boolean[1];
continueToNextRowarr[0] = continueToNextRow;
			anyOutput = MAEFileUtils.fillOneCSVRowFromString(readln,line,false,reader,true, allDataCells,dataColumnSpecCreators[0].size(),",",allColumnSpecs[0], hasErrorsForLine,0,continueToNextRowarr,anyOutput,m_thread,logger,viewShouldLogOnError,viewText);
continueToNextRow=continueToNextRowarr[0];
			// Cancellation is checked once per CSV line; a cancel closes both iterators and the
			// temp resources before throwing.
			boolean isCanceled = false;
			try {
				exec.checkCanceled();
			} catch(CanceledExecutionException cee) {
				isCanceled = true;
			}
			if(isCanceled) {
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled = true;
				notifyViews(this);
				releaseTempResources(allTempReaders,allTempFiles,tmpDir);
				iterator[0].close();
				if(dt != null) {
					dt.close();
				}
				beforeCanceledException();
				throw new Exception("Canceled");
			}
			// Cells are copied in the order they were added, input cells first, then parsed CSV
			// cells, to form the row under key rk; rowID advances only for rows that were added.
			if(continueToNextRow) {
				anyOutput = true;
				DataCell[] dc = new DataCell[allDataCells.size()];
				int q = 0;
				for(Enumeration en = allDataCells.elements(); en.hasMoreElements(); ) {
					dc[q] = (DataCell)en.nextElement();
					q++;
				}
				DataRow row = new DefaultRow(rk, dc);
				bdc[0].addRowToTable(row);
			rowID++;
			if(hasErrorsForLine[0]) {
				hasErrors[0] = true;
			}
			if(hasAllErrors[0] == true && hasErrorsForLine[0] == false) {
				hasAllErrors[0] = false;
			}
			}
			}
	}
	iterator[0].close();
	if(dt != null) {
		dt.close();
	}
	

	// If the CSV yielded no rows, the node goes into the error state, waits for the view thread,
	// logs the views and fails.
	if(!anyOutput) {
		JobHostManager.checkScriptsVariable(logger);
		m_isComplete = false;
		m_isCanceled = false;
		m_isRunning = false;
		m_isError = true;
		m_status = "Error";
	
					if(m_thread[0] != null && m_thread[0].isAlive()) {
						m_thread[0].join();
					}
					notifyViews(this);
// add all views to the log for debugging

			MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
			releaseTempResources(allTempReaders,allTempFiles,tmpDir);

		throw new Exception("Output files not found.");
	}
	logger.info("Finished preparing output: time " + ((System.currentTimeMillis()-outputStart) / 1000.0) + " seconds");
	
	// Turns the filled container into the output table; the redo flag is left false here.
	MAEFileUtils.populateOutputDataTables(outputBT,bdc,redoDataTableSpec,allColumnSpecs,dataColumnSpecCreators,exec);
	// Released only after the output table is built, because the CSV reader must stay open until
	// then.
	releaseTempResources(allTempReaders,allTempFiles,tmpDir);

	// Finishing marks: full progress, the Finished status and a view repaint; m_exec is cleared so
	// that no stale context is kept.
	exec.setProgress(1,"Finished");
	m_isRunning = false;
	m_status = "Finished";
	m_isComplete = true;
	notifyViews(this);
	m_exec = null;
	m_endOfExecutionTime = System.currentTimeMillis();
	return outputBT;
    }

    /**
     * Always closes the registered readers and every view and process stream; only when the
     * delete.temp preference is set does it also delete every temp-directory file starting with
     * the input stem, including the script's outputs, and the listed temp files.
     */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
	MAEFileUtils.clearReaders(allTempReaders);
	MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
	if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
		logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName,".") + "'");
		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName,"."),tmpDir);
		MAEFileUtils.clearFiles(allTempFiles);
	}
    }

    protected void reset() {
    }

  /**
   * Validates the column choice and the host string, then returns the same layout that execute
   * builds: the input columns with "_input" appended when included, followed by the five result
   * columns.
   */
  protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
      throws InvalidSettingsException {

    m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
	Vector<String> invalidSettingsStrings = new Vector<String>();
	m_hostname = MAEFileUtils.checkFromHostString(m_hostname,logger);
	Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
	for(int i=0; i<1; ++i) {
		dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
	}
	DataColumnSpecCreator dcsc = null;
if(inSpecs.length == 0) {
		dataColumnSpecCreators[0].add(new DataColumnSpecCreator("ligand_title",StringCell.TYPE));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("TdS_trans",DoubleCell.TYPE));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("TdS_rot",DoubleCell.TYPE));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("TdS_vib",DoubleCell.TYPE));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("TdS_total",DoubleCell.TYPE));
	} else {
		if(m_includeInput) {
			for(int inDataVal=0; inDataVal<inSpecs[0].getNumColumns(); ++inDataVal) {
					String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
					DataColumnSpecCreator tmpDCSP;
					dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));
					tmpDCSP.setName(oldColumnName+"_input");
			}
		}
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("ligand_title",StringCell.TYPE));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("TdS_trans",DoubleCell.TYPE));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("TdS_rot",DoubleCell.TYPE));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("TdS_vib",DoubleCell.TYPE));
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("TdS_total",DoubleCell.TYPE));
	}
		if(!invalidSettingsStrings.isEmpty()) {
			String invString  = "";
			for(Enumeration en = invalidSettingsStrings.elements(); en.hasMoreElements(); ) {
				String invalidSetting = (String)en.nextElement();
				if(en.hasMoreElements()) {
					invString+=invalidSetting+" and ";
				} else {
						invString+=invalidSetting;
				}
			}
			throw new InvalidSettingsException(invString);
	}
    // A port whose creator list is empty would get a null spec; here the five result columns are
    // always added, so there is always a spec.
    DataTableSpec[] dts = new DataTableSpec[1];
    for(int i=0; i<1; ++i) {
    if(dataColumnSpecCreators[i].size() > 0) {
DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
int j = 0;
for(Enumeration en = dataColumnSpecCreators[i].elements(); en.hasMoreElements(); ) {
	dcsc = (DataColumnSpecCreator)en.nextElement();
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
    	settings.addString("column_name",m_columnName);
		settings.addBoolean(CFG_INCLUDE_INPUT,m_includeInput);
		settings.addString(CFG_FORCE_FIELD,m_forceField);
		settings.addString(CFG_RADIUS,m_radius);
		
		settings.addString("hostname",m_hostname);
		settings.addString(CFG_MAX_NUM_PROCS,m_maxNumProcs);
		settings.addString("draralin_plugin_version",DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

    }

    /**
     * {@inheritDoc}
     */
    @Override
protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
    		throws InvalidSettingsException {
    	String loadedVersionString = "";
		try {
	    	loadedVersionString = settings.getString("draralin_plugin_version");
		} catch(Exception exTMP) {
		}
	try {
	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	if(loadedVersionString == null || loadedVersionString.toString().trim().length()==0) {
			logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
	} else {
		if(!currentVersionString.equals(loadedVersionString)) {
			logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
		}
	}
	} catch(Exception exTMP) {
	}
	try {
   	m_columnName = settings.getString("column_name");
		} catch(Exception exTMP) {
		}

			m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
		// The stored force field is checked against the list this node allows.
		m_forceField = FFLDUtils.validateFFLD(settings.getString(CFG_FORCE_FIELD),m_allowedFFLDs);
		m_radius = settings.getString(CFG_RADIUS);
		
		m_hostname = settings.getString("hostname");
		try {
			// A host string that fails its check is logged as a warning and does not stop loading.
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname,logger,false);
		} catch(Exception hex) {
			logger.warn(hex.getMessage());
		}
		m_maxNumProcs = settings.getString(CFG_MAX_NUM_PROCS);
		// View text and status keys are read only if present; the first missing key ends this
		// block silently and keeps the current values for the rest.
		try {
    		for(int viewNum=0; viewNum<1; ++viewNum) {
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
			} catch(InvalidSettingsException ex) {
			}
		
	}

	
	/**
	 * Checks that every option key except the column name exists, since each getString or
	 * getBoolean throws InvalidSettingsException for a missing key; no values are stored.
	 */
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

	String loadedVersionString = "";
		try {
	    	loadedVersionString = settings.getString("draralin_plugin_version");
		} catch(Exception exTMP) {
		}
	try {
	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	if(loadedVersionString == null || loadedVersionString.toString().trim().length()==0) {
			logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
	} else {
		if(!currentVersionString.equals(loadedVersionString)) {
			logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
		}
	}
	} catch(Exception exTMP) {
	}
 	try {
   	settings.getString("column_name");
		} catch(Exception exTMP) {
		}
			settings.getBoolean(CFG_INCLUDE_INPUT);
		
		settings.getString(CFG_FORCE_FIELD);
		settings.getString(CFG_RADIUS);
		
		settings.getString("hostname");
		settings.getString(CFG_MAX_NUM_PROCS);
	}
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	// A missing internalData.xml leaves the current status and view text unchanged; a
    	// malformed one is rethrown as an IOException with the settings error as its cause.
    	try {
    	
	  	File f = new File(internDir, "internalData.xml");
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
    		for(int viewNum=0; viewNum<1; ++viewNum) {

    			Config subConfig = config.getConfig("view_"+viewNum);
    			viewText[viewNum] = subConfig.getString("view");
				beforeViewText[viewNum] = subConfig.getString("bview");
				afterViewText[viewNum] = subConfig.getString("aview");
				viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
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
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
            	Config sub;
	// Writes the status flags plus one view_0 sub-config holding the view, hview, bview and aview
	// entries; null texts are stored as empty strings so that loadInternals can read every key.
	Config config = new NodeSettings("ScriptRRHOEntropy_internal");
	config.addString("status_setting",m_status);
	config.addBoolean("isrunning_setting",m_isRunning);
	config.addBoolean("iscanceled_setting",m_isCanceled);
	config.addBoolean("iscomplete_setting",m_isComplete);
	config.addBoolean("iserror_setting",m_isError);
	
	for(int viewNum=0; viewNum<1; ++viewNum) {	
		sub = config.addConfig("view_"+viewNum);
		if(viewText[viewNum] != null){
			// Form feed characters are removed from the view text before it is written, and the
			// field is updated with the stripped text as well.
			viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf("\f"),"");
			sub.addString("view",viewText[viewNum]);
		} else {
			sub.addString("view","");
		}
		sub.addBoolean("hview",viewTextIsHTML[viewNum]);
		
		if(beforeViewText[viewNum] != null){
			sub.addString("bview",beforeViewText[viewNum]);
		} else {
			sub.addString("bview","");
		}
		
		if(afterViewText[viewNum] != null){
			sub.addString("aview",afterViewText[viewNum]);
		} else {
			sub.addString("aview","");
		}
		
	}
            // Must use the same file name that loadInternals reads.
            File f = new File(internDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
	config.saveToXML(fos);
    }

}
