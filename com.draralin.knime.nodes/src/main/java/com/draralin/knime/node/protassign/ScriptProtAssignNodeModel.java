/*
 * Runs an external command once for each structure held in a chosen MaestroValue column, then
 * reads the files the command wrote back into a new CT column of the output table. execute writes
 * each input cell to a temporary file and starts a worker thread that runs the commands, one slot
 * for the local host and one for a remote host. A second thread feeds the process streams to the
 * node's single view while execute joins both threads. execute then opens the output files, named
 * from a random job name and the input row number, and builds rows in the layout that configure
 * also derives from the input spec. The many one- and two-element arrays are shared by reference
 * with the MAEFileUtils helpers and the anonymous threads, so those can update them in place.
 */
package com.draralin.knime.node.protassign;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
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
 * The Model code
 */
public class ScriptProtAssignNodeModel extends SchroNodeModel {
	/**
	 * Set to this model in the constructor, so code inside the anonymous Thread subclasses in
	 * execute, where this means the thread, can pass the model to MAEFileUtils and read its
	 * configured column name.
	 */
	ScriptProtAssignNodeModel thisObj = null;
	static String nodeName = "ScriptProtAssign";
	/**
	 * This function returns the date/time in a string.
	 */
	static String getDateString() {
		// Formats the current time as hours:minutes:seconds followed by month.day.year for the
		// per-row command log lines; if building or applying that pattern throws, the locale's
		// short date with long time format is used instead.
		String returnString;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			returnString = sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			returnString = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
		return returnString;
	}
	
	/**
	 * Two process slots: index 0 holds the process of the local-host branch of execute and index 1
	 * that of the remote branch, matching cmdlines[0] and cmdlines[1]; the same index is passed to
	 * clearProc and reloadProc.
	 */
	Process[] procs = new Process[2];
	/**
	 * Per-slot Windows launch choices; nothing in this class sets useWinRun, so it keeps Java's
	 * default false and on Windows the run.bat wrapper path is taken.
	 */
	boolean[] useWinRun = new boolean[2];
	boolean[] useWinSh = new boolean[2];
	boolean[] useWinNothing = new boolean[2];
	/**
	 * Passed to the view helpers for both process slots; the instance initializer sets both
	 * entries true.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[2];
	{
		useWinSh[0] = false; useWinSh[1] = false;
		useWinNothing[0] = false; useWinNothing[1] = false;
		executableHasViewThatReadsFromStream[0] = true; executableHasViewThatReadsFromStream[1] = true;
	}
	
	/**
	 * Wiring of the single view, kept in one-element arrays so MAEFileUtils can read and change
	 * it: the process slot feeding the view, the slot whose output is appended and to which view,
	 * the stream selectors, and files used in place of streams. execute clears all of these and
	 * then sets the view to read slot 0 with slot 1 appended.
	 */
	int[] viewStreamFromExec = new int[1];
	int[] addToViewStreamFromExec = new int[1];
	int[] viewStream = new int[1];
	int[] addToViewStream = new int[1];
	int[] addToViewStreamViewNumber = new int[1];
	boolean[] viewIsStream = new boolean[1];
	boolean[] addToViewIsStream = new boolean[1];
	File[] viewFiles = new File[1];
	File[] addToViewFiles = new File[1];
	/**
	 * Detaches the view's stream state from a process slot before a new process is stored there;
	 * MAEFileUtils reports whether anything changed, and only then are views notified. execute
	 * calls it just before writing procs[procNum].
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, 
				viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, 
				execISout, execISerr, logger, procNum);
		
		if (shouldNotify) {
			notifyViews(this);
		}
	}
	
	/**
	 * Re-attaches the view streams to the process now held in procs[procNum], so it must come
	 * after that slot is assigned; execute calls clearProc, assigns the slot, then calls this, in
	 * that order.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, 
				addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, 
				beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, 
				execISout, execISerr, procs, procNum);
	}

	/**
	 * Names the single kind of input this node accepts.
	 */
	public static String[] m_allowedInputTypes = {
		"Maestro"
	};
	
	/**
	 * Constructor for the node model.
	 */
	protected ScriptProtAssignNodeModel() {
		// Passes 1 and 1 to the superclass constructor, matching the one input table read and one
		// output table returned by execute. The defaults select update mode and leave both
		// sampling options on, which keeps -noflip and -nowater off the command line.
		super(1, 1);
		thisObj = this;
		
		m_columnName = "";
		m_fn_columnName = "";
		m_outputInclude = false;
		m_outputUpdate = true;
		m_outputJustOutput = false;
		m_sampleChiFlips = true;
		m_sampleWater = true;
		
		// Gives the single view empty texts, not null, before any run or load has filled them.
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}
	}
	
	// input column name and the name of the current input file
    String m_columnName;
    /**
     * Holds the file name, without directory, of the latest input file written by the worker
     * thread; single-structure commands use it directly, and the final cleanup deletes files
     * starting with its base name.
     */
    String m_fn_columnName;
    static String CFG_OUTPUT_INCLUDE = "output_include";
    /**
     * The three output modes: include appends the new CT column after all input columns, update
     * puts it in place of the input column, and just-output keeps only the CT column. If all three
     * are false, execute and configure turn update on before using them.
     */
    boolean m_outputInclude;
    static String CFG_OUTPUT_UPDATE = "output_update";
    boolean m_outputUpdate;
    static String CFG_OUTPUT_NOTHING = "output_nothing";
    boolean m_outputJustOutput;
    static String CFG_SAMPLE_CHI_FLIPS = "sample_chi_flips";
    /**
     * When false, each command line gets -noflip; m_sampleWater likewise adds -nowater when false.
     */
    boolean m_sampleChiFlips;
    static String CFG_SAMPLE_WATER = "sample_water";
    boolean m_sampleWater;
	
	/**
	 * One static logger shared by all instances of this model and by the helper calls that take a
	 * logger argument.
	 */
	public static NodeLogger logger = NodeLogger.getLogger(ScriptProtAssignNodeModel.class);
	
	// view state
	public boolean[] viewShouldLogOnError = new boolean[1];
	/**
	 * Text state of the single view: reset to empty at the start of execute, filled by the view
	 * helpers, and stored and restored by saveInternals, loadInternals and
	 * loadValidatedSettingsFrom.
	 */
	public boolean[] viewTextIsHTML = new boolean[1];
	public String[] beforeViewText = new String[1];
	public String[] viewText = new String[1];
	public String[] afterViewText = new String[1];
	
	// end of execution time
    public long m_endOfExecutionTime = 0L;
    
	/**
	 * Streams handed to the view helpers; execute sets the view-file streams to null before a run
	 * and closes all of them, including the two-slot process output and error streams, on success,
	 * cancel and error exits.
	 */
	public InputStream[] viewFilesIS = new InputStream[1];
	public InputStream[] viewFilesIS2 = new InputStream[1];
	public InputStream[] addToViewFilesIS = new InputStream[1];
	public InputStream[] addToViewFilesIS2 = new InputStream[1];
	public InputStream[] execISout = new InputStream[2];
	public InputStream[] execISerr = new InputStream[2];
	/**
	 * m_thread holds the view-update thread and is handed, together with m_stopThread, to the
	 * helper that thread runs; m_procArr receives the last process started by the worker thread
	 * and is set to null before and after the view thread runs.
	 */
	Thread[] m_thread = new Thread[1];
	public Process[] m_procArr = new Process[1];
	
	{
		m_thread[0] = null;
		m_procArr[0] = null;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, 
			final ExecutionContext exec) throws Exception {
		// create the smilesColToMolCol
		final HashMap[] smilesColToMolCol = new HashMap[1];
		for (int i = 0; i < 1; i++) {
			smilesColToMolCol[i] = new HashMap();
		}
		
		final String newline = MAEFileUtils.newline;
		// Job ids left from an earlier run are dropped, so only jobs submitted by this run are
		// waited for.
		allJobIdsToWaitFor.removeAllElements();
		// Files and readers made while reading the outputs are collected here, so every exit path
		// can close and delete them in one call to releaseTempResources or the helpers it uses.
		final Vector<File> allTempFiles = new Vector<File>();
		// store temp readers (even if they are not used at the end)
		final Vector<Reader> allTempReaders = new Vector<Reader>();
		
        // Execution stops before any state or view changes when the license check fails.
        if (!DraralinUIPlugin.getHasLicense()) {
	       	throw new Exception("License is not correctly set");
        }
        
		// The temporary directory comes from the UI plugin's "temp.dir" preference; all input and
		// output files live there and every command runs with it as working directory, so a
		// missing directory fails the node at once.
		final String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		final File tmpDirF = new File(tmpDirStrF);
		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		} else {
			
			// Clears the view text left from a previous run before anything new is written to it.
			for (int i = 0; i < 1; i++) {
				beforeViewText[i] = "";
				viewText[i] = "";
				afterViewText[i] = "";
				viewTextIsHTML[i] = false;
			}
			
			// If DRARALIN is unset, the status is set to Error and the views are notified
			// before throwing.
			final String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
			if (draralinVarTMP == null) {
				final FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
	            m_isComplete = false;
	            m_isCanceled = false;
	            m_isRunning = false;
	            m_isError = true;
	            m_status = "Error";
				notifyViews(this);
				throw e;
			}

			// The tool path is this directory plus utilities, a separator and protassign, e.g.
			// <dir>/utilities/protassign when the separator is a slash.
			final String draralinVar = draralinVarTMP+MAEFileUtils.separator;
			// A random number suffix gives the run its own job name, e.g. protein_assign_123;
			// every input and output file of the run starts with this name, which is the prefix
			// the cleanup deletes by.
			final String m_jobname = "protein_assign_"+Math.abs((new Random()).nextInt());
	        // Only the exact host name "localhost" selects the local branch; null or any other
	        // name selects the remote branch, and the worker thread runs exactly one of the two.
	        final boolean m_isLocalHost = m_hostname != null && m_hostname.equals("localhost");
	        final boolean m_notIsLocalHost = !m_isLocalHost;
	        
	    	if (!m_outputInclude && !m_outputUpdate&& !m_outputJustOutput) {
	    		// not set properly
	    		m_outputUpdate = true;
	    	}
			
	    	// When include and update are both set, include wins: every column-placement test
	    	// below checks !m_onlyIncludeInput first.
	    	final boolean m_onlyIncludeInput = m_outputInclude;
	    	final boolean m_replaceColumn = m_outputUpdate;
	    	final String tmpDirStr = tmpDirStrF;
			final File tmpDir = tmpDirF;
	    	// Stored in a field so the worker thread can report progress and check for cancel; set
	    	// back to null when execute finishes.
	    	m_exec = exec;
	        // Index 0 holds the local command and index 1 the remote one; the array length of 2
	        // also splits progress into two halves.
	        final String[] cmdlines = new String[2];
	        // hasErrors becomes true once any output row lacked output content, hasAllErrors stays
	        // true only while every added row has lacked it, and hasErrorsForLine is reset for
	        // each output row.
	        final boolean[] hasErrors = new boolean[1];
	        final boolean[] hasAllErrors = new boolean[1];
	        final boolean[] hasErrorsForLine = new boolean[1];
	        for (int l = 0; l < 1; l++) {
	        	hasErrors[l] = false;
	        	hasAllErrors[l] = true;
	        	hasErrorsForLine[l] = false;
	        }
			
			// Clears both process slots and all view sources, so the view helpers read nothing
			// from a previous run.
			for (int i = 0; i < 2; i++) {
				procs[i] = null;
			}
			
			for (int i = 0; i < 1; i++) {
				viewStreamFromExec[i] = 0;
				viewStream[i] = 0;
				viewIsStream[i] = false;
				viewFiles[i] = null;
			}
			
			for (int i = 0; i < 1; i++) {
				addToViewStreamFromExec[i] = 0;
				addToViewStream[i] = 0;
				addToViewStreamViewNumber[i] = 0;
				addToViewFiles[i] = null;
				addToViewIsStream[i] = false;
			}

			// A final reference through which the anonymous worker thread reads the input table.
			final BufferedDataTable[] finData = inData;
			
			// An IOException raised in the worker thread is stored here and rethrown by execute
			// after join, because run() cannot throw it to the caller.
			final IOException[] execError = new IOException[1];
			// The worker thread runs all commands; execute starts it, then starts the view thread,
			// and joins both before reading any output file.
			final Thread execThread = new Thread() {
				public void run() {
					try {
	        			
			        	Process proc = null;
						// The 1-based input row index, also advanced for skipped rows with a
						// missing cell, so file number n always belongs to the n-th input row; the
						// output loop counts fileNumber the same way to find the files.
						int m_rowNumber = 1;
	        			if (m_isLocalHost) {
	        				
	        				// Local branch: each command is started and waited for in turn.
	        				m_exec.setProgress(0.0);
	        				// read all rows from the table
	        				m_rowNumber = 1;
							logger.info("Starting to execute "+finData[0].getRowCount()+" Rows...");
							long prevAllTime = System.currentTimeMillis();
							for (RowIterator ri = finData[0].iterator(); ri.hasNext(); ) {
	
								// get the next row
								DataRow dr = ri.next();
								long prevTime = System.currentTimeMillis();
								
								// create an input file
								final File inputFile = new File(tmpDir+MAEFileUtils.separator+m_jobname+"_in_"+m_rowNumber+".mae");
		                        // delete it when done
		                        inputFile.deleteOnExit();
	
								// Only the name is kept because the command runs with tmpDir as
								// its working directory and is given bare file names.
								m_fn_columnName = inputFile.getName();
								long prevInputTime = System.currentTimeMillis();
								logger.info("Preparing input file '"+inputFile.getAbsolutePath()+"'");
		                		// The column index is looked up again for each row from the
		                		// configured column name.
		                		int colNum = (finData[0]).getDataTableSpec().findColumnIndex(thisObj.m_columnName);
		              	    	// skip rows with a missing input
								if (dr.getCell(colNum).isMissing()) {
									// The row number still advances, so later rows keep file
									// numbers that match their position in the input.
									m_rowNumber++;
									continue;
								}
								// A cell can hold several structures: one is written to
								// <job>_in_<row>.mae, several go through the multi-file writer,
								// and the command loop below then expects <job>_in_<row>_<m>.mae
								// for m from 1 to numCts.
								int numCts = ((MaestroValue)dr.getCell(colNum)).getNumberOfCts();
								if (numCts == 1) {
									MAEFileUtils.writeInputFileForCell(inputFile, ((finData[0]).getDataTableSpec().getColumnSpec(thisObj.m_columnName)).getType(), dr.getCell(colNum), -1, m_rowNumber, dr);
								} else {
									MAEFileUtils.writeMaeMultiInputFilesForCell(inputFile, ((finData[0]).getDataTableSpec().getColumnSpec(thisObj.m_columnName)).getType(), dr.getCell(colNum), dr, null, false);
								}
								logger.info("Finished preparing file time "+((System.currentTimeMillis() - prevInputTime)/1000.0)+" seconds");
									
								// One command per structure; e.g. row 3 holding 2 structures runs
								// on <job>_in_3_1.mae and <job>_in_3_2.mae, and the output loop
								// later reads <job>_in_3_1-out.mae and <job>_in_3_2-out.mae.
								for (int m = 1; m <= numCts; m++) {
									// The local command carries -NOJOBID, unlike the remote one,
									// and this branch waits on the process itself instead of on a
									// job id.
									cmdlines[0] = draralinVar+"utilities"+MAEFileUtils.separator+"protassign -NOJOBID  "+" ";
									if (m_sampleChiFlips) {
										cmdlines[0] += "  ";
									} else {
										cmdlines[0] += " -noflip ";
									}
									
									if (m_sampleWater) {
										cmdlines[0] += "  ";
									} else {
										cmdlines[0] += " -nowater ";
									}
									String filename = m_fn_columnName;
									if (numCts > 1) {
										filename = m_jobname+"_in_"+m_rowNumber+"_"+m+".mae";
									}
									// output last
									cmdlines[0] += "  "+filename;
									// The output name is the input name up to its last dot
									// followed by -out.mae; the output loop opens
									// <job>_in_<n>-out.mae, so the text before .mae must be what
									// is kept here.
									cmdlines[0] += "  "+MAEFileUtils.substringUntilLast(filename, ".")+"-out.mae";
									// add the "-HOST" string at the very end
									cmdlines[0] = cmdlines[0]+" -HOST "+JobHostManager.prepareHostString(m_hostname, false);
									// Logs the full command with the row number and time, so each
									// started command can be traced in the log.
									logger.info("Row #"+m_rowNumber+": "+getDateString()+" cmdline='"+cmdlines[0]+"'");
									
									String[] execArr = {cmdlines[0]};
									// On Windows the whole command becomes one string run through
									// a batch wrapper called from the directory named by the
									// scripts environment variable; the winrun path first cuts
									// everything up to and including the first "run " from the
									// command.
									if (MAEFileUtils.isWindows) {
										if (useWinRun[0]) {
											// run with "winrun.bat" 
											if (execArr[execArr.length-1].indexOf("run ") >= 0) {
											execArr[execArr.length-1] = execArr[execArr.length-1].substring(execArr[execArr.length-1].indexOf("run ")+4);
											}
											MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
											MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
											execArr = new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat' "+execArr[execArr.length-1]};
										} else {
											MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
											execArr[execArr.length-1] = MAEFileUtils.convertFileName(execArr[execArr.length-1]);
											execArr = new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+execArr[execArr.length-1]};
										}
										
										logger.info("WINDOWS: '"+execArr[execArr.length-1]+"'");
									}
									
									// run the command 
									if (execArr.length == 1) {
										// A single command string is started through
										// MAEFileUtils.exec with tmpDir as working directory.
										proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
									} else {
										proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
									}
									
				                	// The view is detached from the old process, the new one is
				                	// stored in slot 0, and the view is attached to it, in this
				                	// order.
				                	clearProc(0);
				                	procs[0] = proc;
								    reloadProc(0);
								    // wait for termination of the program
	
									proc.waitFor();
	
									// The time is measured from when the row was read, so it
									// includes writing the input file as well as running the
									// command.
									logger.info("Row #"+m_rowNumber+" complete in "+((System.currentTimeMillis() - prevTime)/1000.0)+" seconds");
									
									if (m_exec != null) {
										// Local progress fills the first half: 0/2 plus
										// row/(2*rows), e.g. row 2 of 4 gives 2/8 = 0.25.
										m_exec.setProgress(0.0 / cmdlines.length + m_rowNumber / ((double)cmdlines.length * (double)finData[0].getRowCount()));
									}
									
									// Pulls what the finished process wrote into the view before
									// the next command replaces it in slot 0.
									MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
											addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, 
											addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, 
											addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
									// now check to see whether it has been canceled or not
									boolean isCan = false;
									// A cancel is seen either through the execution context or
									// through m_isCanceled being set elsewhere.
									try {
										if (m_exec != null) {
											m_exec.checkCanceled();
										}
										if (m_isCanceled) {
											isCan = true;
										}
									} catch (CanceledExecutionException cee) {
										isCan = true;
									}
									// stop processing the structures of this row if it has been canceled
									if (isCan) {
										// The canceled state is published to the views before the
										// hook runs and the loops are left.
										m_isRunning = false;
										m_status = "Canceled";
										m_isCanceled = true;
										notifyViews(this);
										
										beforeCanceledException();
										
										// This break ends the structures of the current row, and
										// the check after the structure loop ends the row loop.
										break;
									}
								}
								// A cancel found inside the structure loop also ends the row loop
								// here, so no further input files are written.
								if (m_isCanceled) {
									break;
								}
								
								m_rowNumber++;
							}
							// Only the remote branch adds job ids, so here the list holds none and
							// no extra waiting happens.
							MAEFileUtils.waitForAllJobIds(allJobIdsToWaitFor, logger, m_exec, tmpDir);
							logger.info("All Rows Completed Total time: "+((System.currentTimeMillis() - prevAllTime)/1000.0)+" seconds");
						
	        			}

	        			// Remote branch: like the local one but on process slot 1, without
	        			// -NOJOBID, and queuing job ids to wait for after all rows.
	        			if (m_notIsLocalHost) {
	        				
	        				m_exec.setProgress(0.0);
	        				// read all rows from the table
	        				m_rowNumber = 1;
							logger.info("Starting to execute "+finData[0].getRowCount()+" Rows...");
							long prevAllTime = System.currentTimeMillis();
							for (RowIterator ri = finData[0].iterator(); ri.hasNext(); ) {
	
								// get the next row
								DataRow dr = ri.next();
								long prevTime = System.currentTimeMillis();
								
								// create an input file
								final File inputFile = new File(tmpDir+MAEFileUtils.separator+m_jobname+"_in_"+m_rowNumber+".mae");
		                        // delete it when done
		                        inputFile.deleteOnExit();
	
								m_fn_columnName = inputFile.getName();
								long prevInputTime = System.currentTimeMillis();
								logger.info("Preparing input file '"+inputFile.getAbsolutePath()+"'");
		                		int colNum = (finData[0]).getDataTableSpec().findColumnIndex(thisObj.m_columnName);
		              	    	// skip rows with a missing input
								if (dr.getCell(colNum).isMissing()) {
									m_rowNumber++;
									continue;
								}
								int numCts = ((MaestroValue)dr.getCell(colNum)).getNumberOfCts();
								if (numCts == 1) {
									MAEFileUtils.writeInputFileForCell(inputFile, ((finData[0]).getDataTableSpec().getColumnSpec(thisObj.m_columnName)).getType(), dr.getCell(colNum), -1, m_rowNumber, dr);
								} else {
									MAEFileUtils.writeMaeMultiInputFilesForCell(inputFile, ((finData[0]).getDataTableSpec().getColumnSpec(thisObj.m_columnName)).getType(), dr.getCell(colNum), dr, null, false);
								}
								logger.info("Finished preparing file time "+((System.currentTimeMillis() - prevInputTime)/1000.0)+" seconds");
									
								for (int m = 1; m <= numCts; m++) {
									// Remote command for slot 1, built in the same order as the
									// local one: flags, input name, output name, then host.
									cmdlines[1] = draralinVar+"utilities"+MAEFileUtils.separator+"protassign  "+" ";
									if (m_sampleChiFlips) {
										cmdlines[1] += "  ";
									} else {
										cmdlines[1] += " -noflip ";
									}
									
									if (m_sampleWater) {
										cmdlines[1] += "  ";
									} else {
										cmdlines[1] += " -nowater ";
									}
									String filename = m_fn_columnName;
									if (numCts > 1) {
										filename = m_jobname+"_in_"+m_rowNumber+"_"+m+".mae";
									}
									// output last
									cmdlines[1] += "  "+filename;
									cmdlines[1] += "  "+MAEFileUtils.substringUntilLast(filename, ".")+"-out.mae";
									// add the "-HOST" string at the very end
									cmdlines[1] = cmdlines[1]+" -HOST "+JobHostManager.prepareHostString(m_hostname, false);
									logger.info("Row #"+m_rowNumber+": "+getDateString()+" cmdline='"+cmdlines[1]+"'");
									
									String[] execArr = {cmdlines[1]};
									if (MAEFileUtils.isWindows) {
										if (useWinRun[1]) {
											// run with "winrun.bat" 
											if (execArr[execArr.length-1].indexOf("run ") >= 0) {
											execArr[execArr.length-1] = execArr[execArr.length-1].substring(execArr[execArr.length-1].indexOf("run ")+4);
											}
											MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
											MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
											execArr = new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat' "+execArr[execArr.length-1]};
										} else {
											MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
											execArr[execArr.length-1] = MAEFileUtils.convertFileName(execArr[execArr.length-1]);
											execArr = new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+execArr[execArr.length-1]};
										}
										
										logger.info("WINDOWS: '"+execArr[execArr.length-1]+"'");
									}
									
									// run the command 
									if (execArr.length == 1) {
										proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
									} else {
										proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
									}
									
				                	clearProc(1);
				                	procs[1] = proc;
								    reloadProc(1);
								    // The job id is read from the started process's standard
								    // output; each id found is queued so that waitForAllJobIds can
								    // wait for it after the row loop.
								    currentJobId = MAEFileUtils.logAndGetJobIDFromStdOutFromProc(logger, procs[1], m_exec);
								    if (currentJobId != null) {
								    	logger.info("created job currentJobId='"+currentJobId+"'");
								    	allJobIdsToWaitFor.add(currentJobId);
								    }
	
									// Only the launching process is waited for here; the queued
									// jobs are waited for after all rows.
									proc.waitFor();
	
									logger.info("Row #"+m_rowNumber+" complete in "+((System.currentTimeMillis() - prevTime)/1000.0)+" seconds");
									
									if (m_exec != null) {
										// Remote progress fills the second half: 1/2 plus
										// row/(2*rows), e.g. row 2 of 4 gives 0.5 + 2/8 = 0.75.
										m_exec.setProgress(1.0 / cmdlines.length + m_rowNumber / ((double)cmdlines.length * (double)finData[0].getRowCount()));
									}
									
									MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
											addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, 
											addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, 
											addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
									// now check to see whether it has been canceled or not
									boolean isCan = false;
									try {
										if (m_exec != null) {
											m_exec.checkCanceled();
										}
										if (m_isCanceled) {
											isCan = true;
										}
									} catch (CanceledExecutionException cee) {
										isCan = true;
									}
									// stop processing the structures of this row if it has been canceled
									if (isCan) {
										m_isRunning = false;
										m_status = "Canceled";
										m_isCanceled = true;
										notifyViews(this);
										
										beforeCanceledException();
										
										// This break leaves the structure loop of this row, and
										// the check after it ends the row loop, as in the local
										// branch.
										break;
									}
								}
								if (m_isCanceled) {
									// jobs already submitted are not waited for once canceled
									allJobIdsToWaitFor.removeAllElements();
									break;
								}
								
								m_rowNumber++;
							}
							// Waits for every queued job id, so when the worker thread ends, the
							// remote results are meant to be in tmpDir for the output loop.
							MAEFileUtils.waitForAllJobIds(allJobIdsToWaitFor, logger, m_exec, tmpDir);
							logger.info("All Rows Completed Total time: "+((System.currentTimeMillis() - prevAllTime)/1000.0)+" seconds");
						
	        			}

	        			// Hands the last started process to the view thread through the shared
	        			// array.
	        			m_procArr[0] = proc;
					} catch (IOException ioe) {
						// The IOException is kept for execute to rethrow; an InterruptedException
						// is only printed, and execute goes on to read the outputs.
						ioe.printStackTrace();
						execError[0] = ioe;
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
			};
	
			
			// the views read from the process streams
	        for (int i = 0; i < 1; i++) {
	        	// The view is fed from a stream of process slot 0, and a stream of slot 1 is
	        	// appended to view 0; the selector value 2 is passed to the helpers unchanged.
	        	viewIsStream[i] = true;
	        	viewStream[i] = 2;
	        	viewStreamFromExec[i] = 0;
	        }
	        for (int i = 0; i < 1; i++) {
	        	addToViewIsStream[i] = true;
	        	addToViewStream[i] = 2;
	        	addToViewStreamFromExec[i] = 1;
	        	addToViewStreamViewNumber[i] = 0;
	        }

	        for (int i = 0; i < 1; i++) {
	        	viewText[i] = "";
	        }

			// reset the streams to null
			for (int i = 0; i < 1; i++) {
				// The file streams are set to null, so the helpers open new ones for this run.
				viewFilesIS[i] = null;
				viewFilesIS2[i] = null;
			}
			
			for (int i = 0; i < 1; i++) {
				addToViewFilesIS[i] = null;
				addToViewFilesIS2[i] = null;
			}
			
	        // Running state is published to the views before the worker thread starts.
	        m_isComplete = false;
	        m_isRunning = true;
	        m_isCanceled = false;
	        m_isError = false;
	        m_status = "Running...";
	    	notifyViews(this);
	    	
			execThread.start();
			
			// start the thread that updates the views
			m_stopThread[0] = false;
			// The view thread runs the helper that waits for the worker thread and keeps the view
			// updated from the process streams; m_stopThread is set to false just before, and
			// m_thread is passed in as well.
			m_thread[0] = new Thread() {
				public void run() {
					MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, 
							afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, 
							addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText,
							logger, thisObj, m_stopThread, m_thread, tmpDir);
				}
			};

			m_procArr[0] = null;
			m_thread[0].start();

	        try {
	        	// Blocks until all commands, and on a remote host all queued jobs, have finished;
	        	// any Throwable thrown while joining is ignored.
	        	execThread.join();
			} catch (java.lang.Throwable t) {}
			
        	// Then waits for the view thread, so no view updates run while the output is built.
        	if (m_thread[0] != null) {
				m_thread[0].join();
        	}
            m_thread[0] = null;
        	m_procArr[0] = null;
        	
			// update the views one last time
			MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
					addToViewStreamFromExec, viewStream, viewText, addToViewStream, 
					addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, 
					viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, 
					addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
			
			// On cancel, readers and streams are closed and, if the "delete.temp" preference is
			// on, files with the job-name prefix are deleted before the cancel exception is
			// thrown.
			if (m_isCanceled) {
				// canceled: close the readers and streams and clean up
				MAEFileUtils.clearReaders(allTempReaders);
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, 
						addToViewFilesIS2, execISout, execISerr);
				
				if (((DraralinUIPlugin.getDefault()).getPreferenceStore()).getBoolean("delete.temp")) {
					logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir); 
					
					logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir); 

					MAEFileUtils.clearFiles(allTempFiles);
				}
				
				beforeCanceledException();
				throw new Exception("Canceled");
			}
			
			// A stored worker-thread IOException fails the node after cleanup, with the status set
			// to error first.
			if (execError[0] != null) {
				releaseTempResources(allTempReaders, allTempFiles, tmpDir, m_jobname);
				setStatus(Status.ERROR);
				throw execError[0];
			}
	        
	        // build the output table spec
			boolean[] redoDataTableSpec = new boolean[1];
			BufferedDataTable[] outputBT = new BufferedDataTable[1];
			
			Vector[] dataColumnSpecCreators = new Vector[1];
			for (int i = 0; i < 1; i++) {
				dataColumnSpecCreators[i] = new Vector();
			}
			
			DataColumnSpecCreator dcsc = null;
			// Index of the CT column in the output layout; the end-of-input handling writes the
			// ct_fields property onto the creator at this index.
			int ctPlace = -1;
			// Collects the property names found in all output cells; they become the ct_fields
			// property of the CT column.
			HashSet<String> allCtProps = new HashSet<String>();
			// set this flag if CT Fields are finished
			boolean ctFinished = false;
			
				// assume that we have to redo DataTableSpec until we know otherwise
			redoDataTableSpec[0] = true;
				// The new output column is named CT and typed as MaestroCell, the same as in
				// configure.
				DataColumnSpecCreator ctCreator = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
				
				// output with all the new columns at the end
				ctPlace = dataColumnSpecCreators[0].size();
				dataColumnSpecCreators[0].add(ctCreator);
				
				// if either "onlyIncludeInput" or "replaceColumn" is selected
				if (m_onlyIncludeInput || m_replaceColumn) {
					// take the column from the input with the same name and re-add it to the dataColumnSpecCreators
					DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
					
					// E.g. input columns ID, Structure, CT with Structure selected: update gives
					// ID, CT (new), CT_input with ctPlace 1; include gives ID, Structure,
					// CT_input, CT with ctPlace 3. With neither mode set, the layout is only the
					// new CT column at place 0.
					int colPlaceTmp = -1;
					if (m_columnName != null) {
						colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
					}
					
					DataColumnSpecCreator tmpDCSP;
					String oldColumnName;
					for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
						oldColumnName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();
						if (!m_onlyIncludeInput && colPlaceTmp == inDataVal) {
							dataColumnSpecCreators[0].add(dcscTmp);
						} else {
							dataColumnSpecCreators[0].add(tmpDCSP = (new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(inDataVal))));
							// An input column already named CT is renamed CT_input, so the output
							// never holds two columns named CT.
							if (oldColumnName.equals("CT")) {
								tmpDCSP.setName(oldColumnName+"_input");
							}
						}
					}
	
					if (m_onlyIncludeInput) {
						colPlaceTmp = dataColumnSpecCreators[0].size();
						dataColumnSpecCreators[0].add(dcscTmp);
					}
					ctPlace = colPlaceTmp;
				}
			// iterator for mapping rows

			final RowIterator outRowIterator = inData[0].iterator();
			String currentUID = null;
			String currentRowID = null;
			DataRow currentDataRow = null;
	
			final BufferedDataContainer[] bdc = new BufferedDataContainer[1];
			final DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
			// Builds the output container and the column specs from the creators listed so far.
			MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

			int rowID = 0;
			int colID = 0;
			// timing
			long prevOutputTime = System.currentTimeMillis();
			logger.info("Preparing output");
			// Counts input rows from 1, like m_rowNumber in the worker thread, including rows with
			// no structures, so the n-th output row reads the files the n-th row's commands wrote.
			int fileNumber = 1;
			String fileNumberString = String.format("%d", new Integer(fileNumber));
			
			boolean continueToNextRow = true;
			boolean anyOutput = false;
			rowID = 0;
			colID = 0;
			
			// Keys already used in the output table, checked so that no key is added twice.
			HashSet<String> allRowKeys = new HashSet<String>();
			// the input rows whose keys are reused for the output rows
	    	RowIterator keyRowIterator = null;
	    	if (inData.length > 0) {
	    		keyRowIterator = inData[0].iterator();
	    	}
			while(continueToNextRow) {
		        hasErrorsForLine[0] = false;
		    	// Returns null once the input rows run out.
		    	DataRow keyDataRow = (keyRowIterator != null && keyRowIterator.hasNext()) ? keyRowIterator.next() : null;
		    	
		    	// Output rows reuse the key of the input row at the same position; once the input
		    	// runs out, a key Row<rowID> is made and rowID is raised until the key is unused,
		    	// e.g. Row5, then Row6.
		    	RowKey rk = keyDataRow != null ? keyDataRow.getKey() : (new RowKey("Row"+rowID));
				while (allRowKeys.contains(rk.toString())) {
		            rowID++;
		        	rk = keyDataRow != null ? keyDataRow.getKey() : (new RowKey("Row"+rowID));
				}
				// set the new row key
				allRowKeys.add((rk.toString()));
				
		            // output
	            Vector allDataCells = new Vector();
	            try {
		        	String cellStr = null;
            		int index = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
	            	// Stays 0 for a missing input cell, so no file is read and the row gets a
	            	// missing output cell.
	            	int numCT = 0;
	            	if (!keyDataRow.getCell(index).isMissing()) {
		            	numCT = ((MaestroValue)keyDataRow.getCell(index)).getNumberOfCts();
	            	}
	            	
	            	StringBuffer sb = new StringBuffer();
	            	for (int m = 1; m <= numCT; m++) {
		            	// Without a structure suffix for a single structure, and with _<m> for
		            	// several, matching the names the worker thread gave each command.
		            	String filename = tmpDir+MAEFileUtils.separator+m_jobname+"_in_"+fileNumberString+"-out.mae";
		            	if (numCT > 1) {
		            		filename = tmpDir+MAEFileUtils.separator+m_jobname+"_in_"+fileNumberString+"_"+m+"-out.mae";
		            	}
		            	File locOut = new File(filename);
		            	// A missing output file is skipped; if no file of the row exists, the
		            	// buffer stays empty and the row gets a missing cell.
		            	if (locOut.exists()) {
			            	File tempFile = null;
			            	
			            	BufferedReader tempReader = null;
			    	        tempReader = new BufferedReader(new FileReader(tempFile = new File(filename)));
			    	        // The reader is registered before reading, so an exception part way
			    	        // through still lets the cleanup close it.
			    	        allTempReaders.add(tempReader);
		    	            
		    	            // append the file contents
		    	            String line = null;
		    	            while ((line = tempReader.readLine()) != null) {
		    	            	// All of the row's output files are joined into one text, each
		    	            	// line ending with the shared newline.
		    	            	sb.append(line+newline);
		    	            }
		    	      
		    	            tempReader.close();
		            	}
	            	}
	            	
	            	// Any text read makes a new cell; empty text, including a row whose input was
	            	// missing, makes a missing cell and marks the row as having an error.
	            	if ((cellStr = sb.toString()) != null && !cellStr.equals("")) {
	            		int sbPlace = -1;
	            		// When the text contains s_m_m2io_version, everything up to the first
	            		// closing brace after it is dropped and the rest trimmed, e.g. "{
	            		// s_m_m2io_version ... } rest" keeps "rest"; only that first header is
	            		// cut.
	            		if ((sbPlace = cellStr.indexOf("s_m_m2io_version")) >= 0) {
	            			// read everything after the first closed brackets
	            			int sbEndPlace = -1;
	            			sbEndPlace = cellStr.indexOf("}", sbPlace);
	            			cellStr = cellStr.substring(sbEndPlace+1).trim();
		            		// add this entry to the hash map to get the properties for the final table
		            		MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allCtProps, 
		            				m_exec, logger, tmpDirF, allTempFiles);
		            		// The cell's property names are added to allCtProps before the cell
		            		// itself is made from the same text.
		            		allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
	            		} else {
		            		// add this entry to the hash map to get the properties for the final table
		            		MAEFileUtils.addAllPropertiesInAllMaestroToHashSet((cellStr = sb.toString()).toString(), allCtProps, 
		            				m_exec, logger, tmpDirF, allTempFiles);
		                	allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
	            		}
	                	// fileNumber grows by one per output row on both paths, keeping it equal
	                	// to the input row position.
	                	fileNumber++;
    			        fileNumberString = String.format("%d", new Integer(fileNumber));
	            	} else {
	            		allDataCells.add(DataType.getMissingCell());
			        	fileNumber++;
				        fileNumberString = String.format("%d", new Integer(fileNumber));
	            		hasErrorsForLine[0] = true;
	            	}
	            } catch (java.lang.ArrayIndexOutOfBoundsException aibe) {
	            	// end of input, may be shorter than originally thought
	            	continueToNextRow = false;
	            	// An ArrayIndexOutOfBoundsException in the reading block is taken as the end
	            	// of the input: the loop stops and, the first time, the property names are
	            	// joined with tabs and followed by "# atoms" and "# bonds", e.g. names a and b
	            	// give "a\tb\t# atoms\t# bonds\t" in HashSet order.
	            	if (!ctFinished) {
			            Hashtable<String, String> outProps = new Hashtable();
			        	try {
				        	String ctFieldsString = "";
				    		Iterator it = allCtProps.iterator();
				    		while (it.hasNext()) {
				    			ctFieldsString = ctFieldsString+it.next()+"\t";
				    		}
			            	ctFieldsString += "# atoms\t";
			            	ctFieldsString += "# bonds\t";
				    		outProps.put("ct_fields", ctFieldsString);
			        	} catch (Exception ex) {
			        		ex.printStackTrace();
			        	}
		
			        	dcsc = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(ctPlace);
			        	DataColumnProperties dcp = dcsc.createSpec().getProperties();
				        new HashMap();
				        // cloneAndOverwrite keeps the column's other properties and sets only
				        // ct_fields.
				        dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
		            	redoDataTableSpec[0] = true;
	            		ctFinished = true;
	            	}
	            } catch (OutOfMemoryError ex) {
	        		// Out of memory also releases readers, streams and temp files before it is
	        		// rethrown.
	        		logger.error("OutOfMemoryError: message='"+ex.getMessage()+"'");
	            	setStatus(Status.ERROR);
	            	releaseTempResources(allTempReaders, allTempFiles, tmpDir, m_jobname);
	                
	        		beforeCanceledException();
			        
	        		throw ex;
	            } catch (Exception ex) {
	            	// Any other failure while reading the outputs sets the error status, cleans up
	            	// and is rethrown.
	            	logger.error("Exception: message='"+ex.getMessage()+"'");
	            	setStatus(Status.ERROR);
	            	releaseTempResources(allTempReaders, allTempFiles, tmpDir, m_jobname);
	                
	        		beforeCanceledException();
			        
	        		throw ex;
	            }
	            
	            // add all the columns from the input table to the output table
	            if ((m_onlyIncludeInput || m_replaceColumn) && !allDataCells.isEmpty()) {
		            // find the current row that matches this UID
	            	DataCell dataCell = (DataCell)allDataCells.remove(0);    	    	
	            	if (!dataCell.isMissing()) {
			            String dataCellKey = MAEFileUtils.getKeyString(dataCell);
		            	// For a present cell, the input row only advances when the cell's key
		            	// string differs from the last stored row ID; currentRowID is taken from
		            	// the output row key without its title delimiter.
		            	if (currentRowID == null || !currentRowID.equals(dataCellKey)) {
		            		if (outRowIterator.hasNext()) {
			                    currentDataRow = outRowIterator.next();
			                    currentUID = rk.toString();
			                    currentRowID = MAEFileUtils.stripTitleDelimiter(currentUID);
		            		}
		                }
	            	} else {
	            		// A missing cell always moves to the next input row; if none is left, no
	            		// row is built and the loop ends.
	            		if (outRowIterator.hasNext()) {
		            		currentDataRow = outRowIterator.next();
		                    currentUID = rk.toString();
		                    currentRowID = MAEFileUtils.stripTitleDelimiter(currentUID);
	            		} else {
	            			currentDataRow = null;
	            			continueToNextRow = false;
	            		}
	            	}
	            	
		            // With no current input row, allDataCells stays empty.
		            if (currentDataRow != null) {
				        int colPlaceTmp = -1;
		    			if (m_columnName != null) {
		    				colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
		    			}
		    			
		    			// go through and add all of the other columns that are not the input column to the output
		            	for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
		    				// Placement mirrors the spec: in update mode the new cell takes the
		    				// input column's place, otherwise every input cell is copied and, in
		    				// include mode, the new cell goes last.
		    				if (!m_onlyIncludeInput && inDataVal == colPlaceTmp) {
		    					// use the inputted value "dataCell" (in the case of the one that is replaced)
		    					allDataCells.add(dataCell);
		    				} else {
		    					allDataCells.add(currentDataRow.getCell(inDataVal));
		    				}
		    			}
		    			
		            	// add the replaced property cell last if only include the input column
		    			if (m_onlyIncludeInput) {
			            	allDataCells.add(dataCell);
			            }
		            }
	            }
	            
	            // check to see if the job has been canceled
	            boolean isCan = false;
		        // Cancel is checked once per output row; a cancel here cleans up and fails the
		        // node with "Canceled".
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
		            releaseTempResources(allTempReaders, allTempFiles, tmpDir, m_jobname);
		            
		    		beforeCanceledException();
			        
		    		throw new Exception("Canceled");
		        }
		        
	            // A row is added only while the loop continues; rowID counts added rows and drives
	            // both the fallback keys and the end test below.
	            if (continueToNextRow) {
	            	// there is some output, so this is set to true
	            	anyOutput = true;
			        DataCell[] dc = new DataCell[allDataCells.size()];
			        int q = 0;
			        for (Enumeration en = allDataCells.elements(); en.hasMoreElements();) {
			        	dc[q] = (DataCell)en.nextElement();
			        	q++;
			        }
			        final DataRow row = new DefaultRow(rk, dc);
		            bdc[0].addRowToTable(row);
		            rowID++;
		            
		            // One error row sets hasErrors; a row with content clears hasAllErrors.
		            if (hasErrorsForLine[0]) {
			        	hasErrors[0] = true;
			        }
			        
			        if (hasAllErrors[0] && !hasErrorsForLine[0]) {
			        	hasAllErrors[0] = false;
			        }
	            }
	            // The loop stops once as many rows were added as the input has; the collected
	            // property names are then passed on for the CT column at ctPlace, unless the
	            // end-of-input handling already did that.
	            if (rowID >= inData[0].getRowCount()) {
	            	continueToNextRow = false;
	            	if (!ctFinished) {
	            		MAEFileUtils.finishPopulatingAllPropertiesMaestro(allCtProps, redoDataTableSpec, 0, dataColumnSpecCreators, ctPlace);
	            		ctFinished = true;
	            	}
	            }
	        }
	        
	        // No row added at all fails the node after the scripts check, status update and
	        // cleanup.
	        if (!anyOutput) {
	        	// there was no output
		    	JobHostManager.checkScriptsVariable(logger);
		    	
	            m_isComplete = false;
	            m_isCanceled = false;
	            m_isRunning = false;
	            m_isError = true;
	            m_status = "Error";

		        // Waits for a still running view thread so the final notify and the logged view
		        // text are complete.
		        if (m_thread[0] != null && m_thread[0].isAlive()) {
		        	m_thread[0].join();
		        }
		        notifyViews(this);
				// The view text is logged only for views whose viewShouldLogOnError flag is set;
				// the constructor sets it false.
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir, m_jobname);
		        
				throw new Exception("Output files not found.");
	        }
			// The elapsed time covers reading all output files and building the rows, measured
			// from "Preparing output".
			logger.info("Finished preparing output: time "+((System.currentTimeMillis() - prevOutputTime)/1000.0)+" seconds");

			// populate output data
			MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
			
			// clear the temporary readers and close the view streams
			MAEFileUtils.clearReaders(allTempReaders);
			// On success the readers and all view and process streams are closed before returning.
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, 
					addToViewFilesIS2, execISout, execISerr);
			
			// delete temporary files if the preference is set
			if (((DraralinUIPlugin.getDefault()).getPreferenceStore()).getBoolean("delete.temp")) {
				// With "delete.temp" on, files starting with the last input file's base name and
				// with the job name are deleted, then the collected temp files.
				logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName,"."), tmpDir); 

				logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir); 

				MAEFileUtils.clearFiles(allTempFiles);
			}
	
			// Finished state is published, m_exec is cleared, and the end time is kept in
			// m_endOfExecutionTime.
			exec.setProgress(1.0, "Finished");
	        m_isRunning = false;
	        m_status = "Finished";
	        m_isComplete = true;
	        notifyViews(this);
			m_exec = null;
			m_endOfExecutionTime = System.currentTimeMillis();
			return outputBT;
		}
	}
	
	/**
	 * Cleanup shared by the error and cancel exits: closes the collected readers and all view and
	 * process streams and, only when the "delete.temp" preference is on, deletes files starting
	 * with the job name and the collected temp files.
	 */
	private void releaseTempResources(Vector<Reader> readers, Vector<File> files, File tmpDir, String jobname) {
		MAEFileUtils.clearReaders(readers);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS,
				addToViewFilesIS2, execISout, execISerr);
		if (((DraralinUIPlugin.getDefault()).getPreferenceStore()).getBoolean("delete.temp")) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
			MAEFileUtils.clearFiles(files);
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
		// Problems found are collected and thrown together as one InvalidSettingsException near
		// the end.
		final Vector<String> invalidSettingsStrings = new Vector<String>();
		
		// Applies the same default as execute, so configure and execute agree on the layout.
		if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
    		// not set properly
    		m_outputUpdate = true;
    	}
		
    	final boolean m_onlyIncludeInput = m_outputInclude;
    	final boolean m_replaceColumn = m_outputUpdate;
    	final String m_outColName = "CT";
		
		// The host name is checked here each time the node is configured.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
        	
		// remove the old value if it is no longer in the input
		if (inSpecs != null && inSpecs[0] != null && m_columnName != null && 
				inSpecs[0].getColumnSpec(m_columnName) == null) {
			// A stored column name no longer present in the input is dropped, so a valid column
			// can be chosen below.
			m_columnName = null;
		}

		// With no usable column name, the first input column compatible with MaestroValue is
		// chosen; if there is none, the name stays empty.
		if (m_columnName == null || m_columnName.trim().length() == 0) {
		    // set old setting to first column of the right type
		    for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
		        DataType dt = inSpecs[0].getColumnSpec(i).getType();
		        if (dt.isCompatible(MaestroValue.class)) {
		        	m_columnName = inSpecs[0].getColumnSpec(i).getName();
		        	break;
		        }
		    }
		}
		
		// Fails unless the chosen column exists and is compatible with MaestroValue.
		if (m_columnName == null || m_columnName.trim().length() == 0 ||
				inSpecs == null || inSpecs[0] == null || inSpecs[0].getColumnSpec(m_columnName) == null ||
				!(inSpecs[0].getColumnSpec(m_columnName)).getType().isCompatible(MaestroValue.class)) {
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
		}
		
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}
		
		DataColumnSpecCreator dcsc = null;
		// Without input specs the same layout rules apply as in execute, starting from the CT
		// column.
		if (inSpecs.length == 0) {
			
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));

			// if either "onlyIncludeInput" or "replaceColumn" is selected
			if (m_onlyIncludeInput || m_replaceColumn) {
				// take the column from the input with the same name and re-add it to the dataColumnSpecCreators
				DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
				
				int colPlaceTmp = -1;
				if (m_columnName != null) {
					colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
				}
				
				DataColumnSpecCreator tmpDCSP;
				String oldColumnName;
				for (int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++) {
					oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
					if (!m_onlyIncludeInput && inDataVal == colPlaceTmp) {
						dataColumnSpecCreators[0].add(dcscTmp);
					} else {
						dataColumnSpecCreators[0].add(tmpDCSP = (new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal))));
						if (oldColumnName.equals("CT")) {
							tmpDCSP.setName(oldColumnName+"_input");
						}
					}
				}
				
				if (m_onlyIncludeInput) {
					dataColumnSpecCreators[0].add(dcscTmp);
				}
			}
		} else {
			// The input column's ct_fields property is carried over to the new CT column; a column
			// index of -1 leaves the value empty, and a column without the property adds none.
			int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
		    // carry the "ct_fields" property of the input column over to the output column
		    dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", 
		    		DataType.getType(MaestroCell.class)));
		    Hashtable<String, String> ctPropsMap = new Hashtable();
		    String oldCtFields = ""; 
		    if (oldColIdx >= 0) {
		    	oldCtFields = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
		    }
		    if (oldCtFields != null) {
		    	ctPropsMap.put("ct_fields", oldCtFields);
		    }
		    
		    DataColumnProperties ctDataProps = new DataColumnProperties(ctPropsMap);
		    dcsc.setProperties(ctDataProps);

			if (m_onlyIncludeInput || m_replaceColumn) {
				// take the column from the input with the same name and re-add it to the dataColumnSpecCreators
				DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
				
				int colPlaceTmp = -1;
				if (m_columnName != null) {
					colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
				}
				
				DataColumnSpecCreator tmpDCSP;
				String oldColumnName;
				for (int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++) {
					oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
					if (!m_onlyIncludeInput && inDataVal == colPlaceTmp) {
						dataColumnSpecCreators[0].add(dcscTmp);
					} else {
						dataColumnSpecCreators[0].add(tmpDCSP = (new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal))));
						if (oldColumnName.equals("CT")) {
							tmpDCSP.setName(oldColumnName+"_input");
						}
					}
				}
				if (m_onlyIncludeInput) {
					dataColumnSpecCreators[0].add(dcscTmp);
				}
			}
		}
		
		// Messages are joined with " and ", e.g. A and B give "A and B".
		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			for (Enumeration en = invalidSettingsStrings.elements(); en.hasMoreElements();) {
				String iS = (String)en.nextElement();
				if (en.hasMoreElements()) {
					invString += iS+" and ";
				} else  {
					invString += iS;
				}
			}
			throw new InvalidSettingsException(invString);
		}

		// One spec is built from the creators in order; if there are no creators, dts[0] stays
		// null.
		DataTableSpec[] dts = new DataTableSpec[1];
		for (int i = 0; i < 1; i++) {
	        DataColumnSpec[] allDataColumnSpecsForTable;
	        if (dataColumnSpecCreators[i].size() > 0) {

		        allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
		        int j = 0;
		        for (Enumeration en = dataColumnSpecCreators[i].elements(); en.hasMoreElements();) {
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
		// Stores the column, the three output modes, host and both sampling flags, plus the plugin
		// bundle version, under the keys read back by the load methods.
		settings.addString("column_name", this.m_columnName);		
		settings.addBoolean(CFG_OUTPUT_INCLUDE, this.m_outputInclude);
	    settings.addBoolean(CFG_OUTPUT_UPDATE, this.m_outputUpdate);
	    settings.addBoolean(CFG_OUTPUT_NOTHING, this.m_outputJustOutput);
		settings.addString("hostname", m_hostname);
		settings.addBoolean(CFG_SAMPLE_CHI_FLIPS, m_sampleChiFlips);
		settings.addBoolean(CFG_SAMPLE_WATER, m_sampleWater);
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// The stored version is only compared and logged; a missing or different version never
		// stops loading.
		String loadedVersionString = "";
        try {
        	loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
        }

        try {
        	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
        	if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
        		logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
        	} else {
        		if (!currentVersionString.equals(loadedVersionString)) {
        			logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
        		}
        	}
        } catch (Exception ex) {
        }
        
        try {
        	// The column name and the three output modes are optional: a missing key keeps the
        	// current value.
        	m_columnName = settings.getString("column_name");
        } catch (Exception ex) {
        }

       
    	try {
    		m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
    	} catch (InvalidSettingsException ise) {
    	}
        
    	try {
    		m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
    	} catch (InvalidSettingsException ise) {
    	}
        
    	try {
    		m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
    	} catch (InvalidSettingsException ise) {
    	}
		
		// The host name is required, and a missing key fails the load; a failure in the host check
		// only logs a warning and keeps the host name as read.
		m_hostname = settings.getString("hostname");
		try {
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
		} catch (Exception hex) {
			logger.warn(hex.getMessage());
		}
		// Both sampling flags are required keys.
		m_sampleChiFlips = settings.getBoolean(CFG_SAMPLE_CHI_FLIPS);
		m_sampleWater = settings.getBoolean(CFG_SAMPLE_WATER);
		
		// View texts and status share one try block, so the first missing key leaves it and the
		// values after it unchanged.
		try {
			
			int viewNum = 0;
			for (; viewNum < 1; viewNum++) {
				viewText[viewNum] = settings.getString("view_"+viewNum);
				beforeViewText[viewNum] = settings.getString("bview_"+viewNum);
				afterViewText[viewNum] = settings.getString("aview_"+viewNum);
    			viewTextIsHTML[viewNum] = settings.getBoolean("hview_"+viewNum);
			}
			
			// set whether or not the plugin is running
            m_status = settings.getString("status_setting");
            m_isRunning = settings.getBoolean("isrunning_setting");
            m_isCanceled = settings.getBoolean("iscanceled_setting");
            m_isComplete = settings.getBoolean("iscomplete_setting");
            m_isError = settings.getBoolean("iserror_setting");
			
		} catch (InvalidSettingsException ise){
			// the view and status settings may be missing
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// As in loading, the version is only logged.
		String loadedVersionString = "";
        try {
        	loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
        }

        try {
        	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
        	if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
        		logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
        	} else {
        		if (!currentVersionString.equals(loadedVersionString)) {
        			logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
        		}
        	}
        } catch (Exception ex) {
        }
        
		// these settings are optional
		try {
		    // The column name and output mode keys are only probed, and a missing one is ignored.
		    settings.getString("column_name");
		} catch (Exception ex) {
		}
       
    	try {
    		settings.getString(CFG_OUTPUT_UPDATE);
    	} catch (Exception ex) {
    	}
        
    	try {
    		settings.getString(CFG_OUTPUT_NOTHING);
    	} catch (Exception ex) {
    	}
    	
    	try {
    		settings.getBoolean(CFG_OUTPUT_INCLUDE);
    	} catch (InvalidSettingsException ise) {
    	}
		
		// Only the host name and the two sampling flags are required; a missing one fails
		// validation.
		settings.getString("hostname");
		settings.getBoolean(CFG_SAMPLE_CHI_FLIPS);
		settings.getBoolean(CFG_SAMPLE_WATER);
	}
	/**
     * {@inheritDoc}
     */
	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		try{
			// Restores the status flags and view texts from internalData.xml; with no file, the
			// current values stay.
			File f = new File(nodeInternDir, "internalData.xml");
			if(f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();
				
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");

				for (int viewNum = 0; viewNum < 1; viewNum++) {
					Config subConfig = config.getConfig("view_"+viewNum);
					viewText[viewNum] = subConfig.getString("view");
					beforeViewText[viewNum] = subConfig.getString("bview");
					afterViewText[viewNum] = subConfig.getString("aview");
					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				}
			}
		} catch (InvalidSettingsException e) {
			// A missing key inside the file is rethrown as an IOException that keeps the original
			// exception as its cause.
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
    	// Writes the status flags and view texts to internalData.xml, the file loadInternals
    	// reads.
    	Config config = new NodeSettings("ScriptProtAssign_internal");

        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);
        
		for (int viewNum = 0; viewNum < 1; viewNum++) {
			Config subConfig = config.addConfig("view_"+viewNum);
			if (viewText[viewNum] != null) {
    			// strip form feed characters before saving
	    		viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'),"");
	    		subConfig.addString("view", viewText[viewNum]);
	    	} else {
				subConfig.addString("view", "");
			}
			subConfig.addBoolean("hview",viewTextIsHTML[viewNum]);

			// before and after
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
		// Must match the file name used in loadInternals.
		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}

}
