/*
 * Compares two tables of structures by running an external Python script on them and turning the
 * script's output file back into a table. execute writes the chosen structure column of each input
 * to a temporary .mae file and builds a command line from the criteria, mode and unique settings.
 * It runs the script on a worker thread while a second thread keeps the views updated, then reads
 * the "-out.mae" result and joins each result structure to the input rows that share its key.
 * configure builds the same output layout ahead of time: input-1 columns, then input-2 columns in
 * "both"/"either" mode, then a CT column. Most fields are one-element arrays so the anonymous
 * threads and MAEFileUtils helpers can update them in place, and status flags and view text are
 * saved and restored through the settings and internals methods.
 */
package com.draralin.knime.node.compareligands;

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
import java.io.Reader;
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
 * This is the model implementation of CompareLigandFiles.
 */
public class CompareLigandFilesNodeModel extends SchroNodeModel {

	
	/**
	 * Set to this in the constructor so the anonymous Thread classes in execute can hand the model
	 * itself to MAEFileUtils; inside those classes this refers to the thread instead.
	 */
	CompareLigandFilesNodeModel thisObj=null;
	static String nodeName="CompareLigandFiles";

	/**
	 * Returns the current time as text for log lines, using the "HH:mm:ss MM.dd.yyyy" pattern.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			// Fallback if the pattern formatter throws: the locale default, with a short date and
			// a long time.
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * One slot for the script process; the worker thread stores it here before waiting, so the
	 * view helpers and clearProc can reach the running process.
	 */
	Process procs[]=new Process[1];
	/**
	 * Windows launch choices read by the worker thread in execute. useWinRun is never assigned
	 * here, so it keeps the array default of false; with all three false the command is wrapped in
	 * run.bat.
	 */
	boolean useWinRun[] = new boolean[1];
	boolean useWinSh[] = new boolean[1];
	boolean useWinNothing[] = new boolean[1];
	/**
	 * Set to true in the constructor and passed to the view helpers together with the stream and
	 * file arrays below.
	 */
	boolean executableHasViewThatReadsFromStream[]=new boolean[1];
	/**
	 * The arrays sized 1 describe the node's single view; the "addToView" arrays have length zero,
	 * so every loop over them has nothing to do.
	 */
	int viewStreamFromExec[]=new int[1];
	int addToViewStreamFromExec[]=new int[0];
	int viewStream[]=new int[1];
	int addToViewStream[]=new int[0];
	int addToViewStreamViewNumber[]=new int[0];
	boolean viewIsStream[]=new boolean[1];
	boolean addToViewIsStream[]=new boolean[0];
    File viewFiles[]=new File[1];
	File addToViewFiles[]=new File[0];
	
	/**
	 * Delegates to MAEFileUtils.clearProc with all the view and stream arrays, and notifies the
	 * views only when the helper reports that something changed.
	 */
	public void clearProc(int procNum) {
		boolean needToNotify = MAEFileUtils.clearProc(viewFilesIS,viewFilesIS2,
				viewStreamFromExec,addToViewStreamFromExec,
				viewStream,viewText,addToViewStream,addToViewStreamViewNumber,
				addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,execISout,execISerr,
				logger,procNum);
		if (needToNotify) { notifyViews(this); }
	}

	/**
	 * Delegates to MAEFileUtils.reloadProc for view procNum, passing the same shared arrays used
	 * during execution.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, 
			viewStreamFromExec, addToViewStreamFromExec, 
			viewStream, addToViewStream, 
			addToViewFilesIS, addToViewFilesIS2, 
			viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles,
			executableHasViewThatReadsFromStream, execISout, execISerr, 
			procs, procNum);
	}

    /**
     * Name of the structure column in the first input; configure replaces it with the first
     * MaestroValue-compatible column when it is empty or missing from the spec.
     */
    static String CFG_COLUMN_NAME_1 = "column_name_1";
    String m_columnName1;
    
    /**
     * Bare file name (no directory) of the temporary file written for input 1; it is reused in the
     * command line and as a prefix for temp-file cleanup.
     */
    String m_fn_columnName1;
    
    static String CFG_COLUMN_NAME_2 = "column_name_2";
    String m_columnName2;
    
    String m_fn_columnName2;
    
    /**
     * When true, the input-1 columns are copied into the output; the input-2 columns are copied
     * only if the mode is also "both" or "either".
     */
    static String CFG_INCLUDE_INPUT = "include_input";
    boolean m_includeInput = true;
    
    /**
     * Passed to the script as --criteria, except that the value "field name" is replaced by
     * m_fieldName.
     */
    static String CFG_CRITERIA = "criteria";
    String m_criteria = "titles";
    
    static String CFG_FIELD_NAME = "field_name";
    String m_fieldName = "";
    
    /**
     * Passed to the script unchanged as --mode; "both" and "either" also decide whether input-2
     * columns appear in the output.
     */
    static String CFG_MODE = "mode";
    String m_mode = "firstonly";
    
    /**
     * Adds --unique to the command line when true.
     */
    static String CFG_UNIQUE = "unique";
    boolean m_unique = false;
	
    public static NodeLogger logger =  NodeLogger.getLogger(CompareLigandFilesNodeModel.class);
    /**
     * Script name resolved by MAEFileUtils.prepareScriptCmd and copied into place by
     * loadFileToScriptTempIfNotExists before each run.
     */
    public static final String COMPARE_LIGAND_SCRIPT = "compare_ligand_files.py";

	/**
	 * Handed to MAEFileUtils.logViewsOnError on each error path; it stays false here.
	 */
	public boolean viewShouldLogOnError[]=new boolean[1];
	public boolean viewTextIsHTML[] = new boolean[1];
	/**
	 * Text the views show around, and as, the script output; saved and restored with the node
	 * internals.
	 */
	public String beforeViewText[] = new String[1];
	public String viewText[]=new String[1];
	public String afterViewText[] = new String[1];
	
	/**
	 * Set to the current time in milliseconds only at the end of a successful execute.
	 */
	public long m_endOfExecutionTime= 0;

	public InputStream viewFilesIS[] = new InputStream[1], 
			viewFilesIS2[] = new InputStream[1];
	public InputStream addToViewFilesIS[] = new InputStream[0], 
			addToViewFilesIS2[] = new InputStream[0];
	public InputStream execISout[] = new InputStream[1];
	public InputStream execISerr[] = new InputStream[1];
	
    /**
     * Holds the view-update thread while it runs; execute clears it after joining.
     */
    Thread m_thread[] = new Thread[1];
    /**
     * Process slot shared with the view-update helper: the worker thread sets it after the script
     * ends, and execute clears it before and after the run.
     */
    public Process m_procArr[] = new Process[1];
    

    /**
     * Constructor for the node model.
     */
    protected CompareLigandFilesNodeModel() {
        // Two input tables, each with a structure column, and one output table.
        super(2, 1);
        

	    // useWinRun is not set here, so all three Windows launch flags end up false.
	    useWinSh[0] = false;		
	    useWinNothing[0] = false;
	    
	    executableHasViewThatReadsFromStream[0] = true;
        
		// These arrays are recreated with the same sizes as the field initializers, so every view
		// slot starts with fresh defaults.
		viewStreamFromExec=new int[1];
		addToViewStreamFromExec=new int[0];
		viewStream=new int[1];
		addToViewStream=new int[0];
		addToViewStreamViewNumber=new int[0];
		viewIsStream = new boolean [1];
		addToViewIsStream = new boolean[0];
	    viewFiles=new File[1];
		addToViewFiles=new File[0];

		m_columnName1 = "";

		m_fn_columnName1 = "";

		m_columnName2 = "";

		m_fn_columnName2 = "";

		m_includeInput = true;

		m_criteria = "titles";

		m_fieldName = "";

		m_mode = "firstonly";

		m_unique = false;

		viewShouldLogOnError = new boolean[1];
		
		viewTextIsHTML = new boolean[1];

		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		
		m_endOfExecutionTime = 0;
		
		// Runs once, for the single view; the strings start empty rather than null.
		for (int i=0;i<1;i++) { 
			beforeViewText[i]=""; viewText[i]=""; afterViewText[i]=""; 
			viewTextIsHTML[i] = false;
			viewShouldLogOnError[i] = false;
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

		// Must be assigned before execute starts its threads, because they read thisObj rather
		// than this.
		thisObj = this;
		
    }

	
    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unused")
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

    	// One map per input, handed to writeTypeToFileFromColumn together with the matching column
    	// name.
    	HashMap<String,Integer> smilesColToMolCol[] = new HashMap[2];
    	for (int i = 0; i < 2; i++) {
    		smilesColToMolCol[i] = new HashMap<String,Integer>();
    	}

		String newline = MAEFileUtils.newline;
		
		// Cleared at the start so job ids from an earlier run are not waited on again.
		allJobIdsToWaitFor.removeAllElements();

		// Temp files are collected for deletion when "delete.temp" is set; readers are collected
		// so they can be closed on every exit path.
		final Vector<File> allTempFiles = new Vector<File>();
		final Vector<Reader> allTempReaders = new Vector<Reader>();
		
		// Execution stops at once without a license, before any files are written.
		if (DraralinUIPlugin.getHasLicense() == false) {
			throw (new Exception("License is not correctly set"));
		}

		// The temporary directory comes from the "temp.dir" preference; it must already exist and
		// be a directory, since every temp file and the script's working directory live there.
		String tmpDirPref = DraralinUIPlugin.getDefault().getPreferenceStore()
				.getString("temp.dir");
		File tmpDirF = new File(tmpDirPref);
		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw (new Exception("Temporary Directory '" + tmpDirPref
					+ "' does not exist, please double check this setting "
					+ "in the Properties dialog box under KNIME->Draralin"));
		}
		// Resets the view text so output from a previous run is not shown.
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
		}

		
		// find the draralin directory
		String draralinDir = MAEFileUtils.getenv("DRARALIN");
		// The script location depends on the DRARALIN environment variable; without it the node
		// fails before writing any files.
		if (draralinDir == null) {
			FileNotFoundException fileException = new FileNotFoundException(
					"DRARALIN variable not set");
			// report the error state to the views
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw (fileException);
		}
		String scriptFullPath = draralinDir + MAEFileUtils.separator;

		// If either input has no rows, the script's output file is not required and the output
		// loop is skipped; the node then returns an empty table with a warning.
		boolean emptyTableFound = false;
		if (inData[0].getRowCount() == 0 || inData[1].getRowCount() == 0) {
			emptyTableFound = true;
		}
		// With m_criteria "field name" and m_fieldName "myprop", the script gets
		// --criteria=myprop; any other value, such as "titles", is passed as it is.
		final String criteria = (m_criteria.equals("field name"))?m_fieldName:m_criteria;
		final boolean includeInput1 = m_includeInput;
		// includeInput2 implies includeInput1; every later block that copies input-2 cells relies
		// on this.
		final boolean includeInput2 = m_includeInput && (m_mode.equals("both") || m_mode.equals("either"));
		final boolean emptyTable = emptyTableFound;

		final File tmpDirFinal = tmpDirF;

		m_exec = exec;

    	// Final one-element arrays so the anonymous worker thread can read the command line and
    	// the flags assigned later in this method.
    	final String cmdlines[]=new String[1];
    	final boolean hasErrors[] = new boolean[1];
    	final boolean hasAllErrors[] = new boolean[1];
    	final boolean hasErrorsForLine[] = new boolean[1];

		int from, to;
		
		// Each loop runs over the single process slot; the from/to form keeps the bounds explicit.
		for (from=0,to=1;from<to;from++) {
			hasErrors[from] = false;
			hasAllErrors[from] = true;
			hasErrorsForLine[from] = false;
		}
		for (from=0,to=1;from<to;from++) {
			procs[from] = null;
		}
		for (from=0,to=1;from<to;from++) {
			viewStreamFromExec[from]=0;
			viewStream[from] = 0;
			viewIsStream[from] = false;
			viewFiles[from] = null;
		}
		for (from=0,to=0;from<to;from++) {
			addToViewStreamFromExec[from]=0;
			addToViewStream[from]=0;
			addToViewStreamViewNumber[from]=0;
			addToViewFiles[from]=null;
			addToViewIsStream[from]=false;
		}

		// Base command for the script; the options and file names are appended below.
		cmdlines[0] = MAEFileUtils.prepareScriptCmd(COMPARE_LIGAND_SCRIPT);
		
		// create the input files
		{
			// Falls back to column 0 when the configured column is not in the spec, so the write
			// always has a column index.
			int iii = inData[0].getDataTableSpec().findColumnIndex(m_columnName1);
			if (iii<0) { iii = 0; }
			final int columnName1Index = iii; 
			
			File cmd;
			cmd = null;
			// The file is created in the temp directory, marked for deletion on JVM exit, and
			// listed in allTempFiles.
			cmd = File.createTempFile("CompareLigandFiles_in_", ".mae", tmpDirFinal);
			cmd.deleteOnExit();
			allTempFiles.add(cmd);
			
			String newFileName = cmd==null?"":cmd.getName();
			// Only the name is kept, because the process runs with the temp directory as its
			// working directory, so bare names resolve there.
			m_fn_columnName1 = newFileName;

			long prevTime1 = System.currentTimeMillis();

			HashMap<String,String> keyToTitle = null;
			logger.info("Preparing input file '"+cmd.getAbsolutePath()+"'");
			// Writes the structures of the chosen column of input 1 into the temp file, reporting
			// progress through m_exec.
			MAEFileUtils.writeTypeToFileFromColumn(cmd,inData[0],columnName1Index,
					keyToTitle,
					false,
					m_exec,smilesColToMolCol[0],m_columnName1);

			logger.info("Finished preparing file time "+
						((System.currentTimeMillis()-prevTime1)/1000.0)+
						" seconds");
		}
		{
			// Same preparation for input 2, using its own column, map and temp file.
			int iii = inData[1].getDataTableSpec().findColumnIndex(m_columnName2);
			if (iii<0) { iii = 0; }
			final int columnName2Index = iii; 
			
			File cmd;
			cmd = null;
			cmd = File.createTempFile("CompareLigandFiles_in_", ".mae", tmpDirFinal);
			cmd.deleteOnExit();
			allTempFiles.add(cmd);
			
			String newFileName = cmd==null?"":cmd.getName();
			m_fn_columnName2 = newFileName;

			long prevTime1 = System.currentTimeMillis();

			HashMap<String,String> keyToTitle = null;
			logger.info("Preparing input file '"+cmd.getAbsolutePath()+"'");
			MAEFileUtils.writeTypeToFileFromColumn(cmd,inData[1],columnName2Index,
					keyToTitle,
					false,
					m_exec,smilesColToMolCol[1],m_columnName2);

			logger.info("Finished preparing file time "+
						((System.currentTimeMillis()-prevTime1)/1000.0)+
						" seconds");
		}
		
		// Example: criteria "titles", mode "firstonly", unique off, and temp files A.mae and B.mae
		// give a command ending in "--criteria=titles --mode=firstonly   A.mae  B.mae  B-out.mae".
		cmdlines[0] +=  " --criteria="+criteria;
		
		cmdlines[0] += " --mode="+m_mode;
						
		if (m_unique) {
			cmdlines[0] += " --unique " ;
		} else {
			cmdlines[0] += " " ;
		}
		
		cmdlines[0] += "  "+m_fn_columnName1;
		cmdlines[0] += "  "+m_fn_columnName2;
		
		// The output name is the second temp file's name up to its last dot plus "-out.mae"; the
		// existence check and the reader below look for exactly this file in the temp directory.
		cmdlines[0] += "  "+MAEFileUtils.substringUntilLast(m_fn_columnName2,".")+"-out.mae";

		final BufferedDataTable[] forFinalData = inData;
		// The worker thread cannot throw to execute, so it stores an IOException or
		// InterruptedException here, and execute rethrows it after the join.
		final Exception execFailure[] = new Exception[1];
		
		// Runs the script and waits for it to finish; the view-update thread started later reads
		// its output while it runs.
		final Thread execThread = new Thread() {
			public void run() {
				try {
					Process proc = null;
					
					int rowNumber = 1;
					long prevTime = System.currentTimeMillis();
					
					logger.info(getDateString()+": Running cmdline[0]='="+ cmdlines[0]+"'");
					
		            // Makes sure the script file has been copied out before the command runs.
		            MAEFileUtils.loadFileToScriptTempIfNotExists(
		    		        		COMPARE_LIGAND_SCRIPT, logger);
		            String execArgs[] = new String[] { cmdlines[0] };
		        	
		            // On Windows the single command string is rewritten according to the launch
		            // flags; on other systems it is executed as built.
		            if (MAEFileUtils.isWindows) { 
		            	if (useWinRun[0]) {
		            		// Drops everything up to and including the first "run ", so "x run
		            		// script.py a" becomes "script.py a".
		            		if (execArgs[execArgs.length-1].indexOf("run ")>=0) {
		            			execArgs[execArgs.length-1] = 
		            				execArgs[execArgs.length-1].substring(
		            					execArgs[execArgs.length-1].indexOf("run ")+4);
		            		}
		            		MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
		            		MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
		            		// Wraps the command in winrun.bat, taken from the directory named by
		            		// the DRARALIN_KNIME_SCRIPTS environment variable.
		            		execArgs = new String[] { 
		            			"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+
		            				MAEFileUtils.separator+
		            				"winrun.bat' "+execArgs[execArgs.length-1] };
		            	} else if (useWinNothing[0]) {
		            		execArgs[execArgs.length-1] = execArgs[execArgs.length-1];
		            		execArgs = new String[] { execArgs[execArgs.length-1] };
		            	} else if (useWinSh[0]) {
							// Writes the converted command into a temporary .sh file and runs that
							// file with sh.
							File inFile = null;
							inFile = File.createTempFile(
									"ChemExternalTool_in_sh_",".sh", tmpDirFinal);
							allTempFiles.add(inFile);
							FileWriter fw = new FileWriter(inFile);
							fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length-1]));
							fw.close();
							execArgs[execArgs.length-1] = "sh \""+inFile.getAbsolutePath()+"\"";
		            	} else {
		            		// Default when no flag is set: the file names in the command are
		            		// converted and the command is wrapped in run.bat.
		            		execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
		                	MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
		            		execArgs = new String[] { 
		            			"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+
		            				MAEFileUtils.separator+
		            				"run.bat' "+execArgs[execArgs.length-1] };
		            	}
	            		logger.info("WINDOWS: '"+execArgs[execArgs.length-1]+"'");
		            }
					
					// Each branch above leaves a single-string command, so it is launched through
					// MAEFileUtils.exec in the temp directory.
					if (execArgs.length == 1) {
					    proc = MAEFileUtils.exec(execArgs[0],null,tmpDirFinal);
					} else {
						proc = Runtime.getRuntime().exec(execArgs,
								null,  tmpDirFinal);
					}

					// Stored before waitFor so that the views and clearProc can reach the process
					// while it is still running.
					procs[0] = proc;
					int exitVal=proc.waitFor();	
					// After a cancel the thread returns without logging completion; execute
					// handles the canceled state after the join.
					if (m_isCanceled) { return; }
					// A nonzero exit code is only logged; the failure shows up later as a missing
					// output file or an empty result.
					if (exitVal != 0) {
						logger.warn("Script exited with code "+exitVal);
					}
					
					logger.info("Completed time "+
							((System.currentTimeMillis()-prevTime)/1000.0)+
							" seconds");

					m_procArr[0] = proc;
				
				} catch (IOException e) {
					e.printStackTrace();
					execFailure[0] = e;
				} catch (InterruptedException e) {
					e.printStackTrace();
					execFailure[0] = e;
				} 
		   }
		};

		// Marks the single view as reading a stream: viewStream is set to 2 and viewStreamFromExec
		// to 0 for the process's streams, and the text starts empty.
		for (int i = 0; i < viewIsStream.length; i++) {
			viewIsStream[i] = true;
			viewStream[i] = 2; 
			viewStreamFromExec[i] = 0;
			viewText[i] = "";
		}
        // release all memory to input streams
        for (int i = 0; i < viewFilesIS.length; i++) {
            viewFilesIS[i] = null; viewFilesIS2[i]=null;
        }
        for (int i = 0; i < addToViewFilesIS.length; i++) {
            addToViewFilesIS[i] = null; addToViewFilesIS2[i]=null;
        }

		// Sets the running state and notifies the views before the threads start, so they can show
		// progress at once.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);

		// start the process and a thread that keeps the views updated while it runs
		execThread.start();
        // Resets the shared stop flag so the view thread does not exit as soon as it starts.
        m_stopThread[0] = false;

        // Waits for the worker thread and keeps streaming process output into the view arrays; it
        // receives the m_thread array itself, so the helper can see or change that slot.
        m_thread[0] = new Thread() {
	        public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread,
						viewIsStream,viewStream,
						viewFilesIS,viewFilesIS2,viewTextIsHTML,
						viewStreamFromExec,beforeViewText,afterViewText,
						procs,
        		        addToViewFiles,addToViewFilesIS,addToViewFilesIS2,
        		        addToViewIsStream,addToViewStream,addToViewStreamViewNumber,
        		        execISout,execISerr,
						executableHasViewThatReadsFromStream,
						viewFiles,addToViewStreamFromExec,viewText,logger,
						thisObj,m_stopThread,m_thread,tmpDirFinal);
	        }
        };
        m_procArr[0] = null;
        m_thread[0].start();

		try {
			// The worker thread is joined first, and any Throwable from the join is ignored; the
			// view thread is joined only if its slot is still set.
			execThread.join();
		} catch (Throwable threadEx) {}
        if (m_thread[0] != null) { 
        	m_thread[0].join(); 
        }
        m_thread[0] = null;
        m_procArr[0] = null;

		// One last read of the streams and files into the view text after both threads are done.
		MAEFileUtils.checkAndUpdateViews(thisObj,logger,
							viewFilesIS,viewFilesIS2,
							viewStreamFromExec,addToViewStreamFromExec,
							viewStream,viewText,
							addToViewStream,addToViewStreamViewNumber,
							addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,
							viewIsStream,addToViewIsStream,
							beforeViewText,afterViewText,
							viewFiles,addToViewFiles,
							executableHasViewThatReadsFromStream,
							execISout,execISerr,
							procs
							);

		// Cancel path: readers and view streams are closed, and temp files are removed only if the
		// "delete.temp" preference is on, before the Canceled exception is thrown.
		if (m_isCanceled) { 
			MAEFileUtils.clearReaders(allTempReaders);
		    MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,
		    		addToViewFilesIS,addToViewFilesIS2,
		    		execISout,execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore()
			.getBoolean("delete.temp")) { 

				logger.debug(
						"checking to delete temporary files starting with '"+
								MAEFileUtils.substringUntilLast(m_fn_columnName1,".")+"'" ); 
				// Deletes every file in the temp directory whose name starts with the temp file's
				// base name, which also covers the script's "-out.mae" result.
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						MAEFileUtils.substringUntilLast(m_fn_columnName1,"."), tmpDirFinal );
				logger.debug(
						"checking to delete temporary files starting with '"+
								MAEFileUtils.substringUntilLast(m_fn_columnName2,".")+"'" ); 
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						MAEFileUtils.substringUntilLast(m_fn_columnName2,"."), tmpDirFinal );
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw(new Exception("Canceled"));
		}

		// A launch or wait failure from the worker thread becomes the node's error, with the
		// original exception kept as its cause.
		if (execFailure[0] != null) {
			setStatus(Status.ERROR);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Script process failed: "+execFailure[0].getMessage(), execFailure[0]);
		}

		// Tells populateOutputDataTables to rebuild the spec, because the CT column's properties
		// are rewritten once all output structures have been read.
		boolean redoDataTableSpec[] = new boolean[1];
		final BufferedDataTable[] outputBT = new BufferedDataTable[1];
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i=0;i<1;i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		DataColumnSpecCreator specCreator = null;

		// Copies the input-1 column specs. A name is given "_input1" if it is "CT" or, when
		// input-2 columns are also copied, if input 2 has the same name; for example "ID" in both
		// inputs becomes "ID_input1" and "ID_input2".
		if (includeInput1) {
		    HashSet<String> allOtherColNames = new HashSet<String>();
		    allOtherColNames.add("CT");
		    if (includeInput2) { // use if multiple columns have the same name
			    for (int i = 0; i<inData[1].getDataTableSpec().getNumColumns(); i++) {
				    String oldColumnName = inData[1].getDataTableSpec().getColumnSpec(i).getName();
				    allOtherColNames.add(oldColumnName);
			    }
		    }
			for (int i = 0; i<inData[0].getDataTableSpec().getNumColumns(); i++) {
				String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(i).getName();
				dataColumnSpecCreators[0].add(
						specCreator = new 
						DataColumnSpecCreator(
								inData[0].getDataTableSpec().getColumnSpec(i)));
				if (allOtherColNames.contains(oldColumnName)) {
					specCreator.setName(oldColumnName+"_input1");
				} else {
					specCreator.setName(oldColumnName);
				}
			}
		}

		// Maps each input-1 key string to its row; rows with a missing structure cell are skipped,
		// and a later row with the same key replaces an earlier one.
		HashMap<String,DataRow> smilesToCt1 = null;
		RowIterator ri1 = inData[0].iterator();
		if (includeInput1) {                                   
			int colIndex = inData[0].getDataTableSpec().findColumnIndex(m_columnName1);
			smilesToCt1 = new HashMap<String,DataRow>();
			while(ri1.hasNext()) {
				DataRow dr = ri1.next();
				if (dr.getCell(colIndex).isMissing()) { continue; }
				String key = MAEFileUtils.getKeyString(dr.getCell(colIndex));
				smilesToCt1.put(key, dr);
			}        
		}
		// Input-2 columns follow the input-1 columns and are renamed with "_input2" by the same
		// collision rule.
		if (includeInput2) {
			HashSet<String> allOtherColNames = new HashSet<String>();
			allOtherColNames.add("CT");
		    if (includeInput1) { // use if multiple columns have the same name
			    for (int i = 0; i<inData[0].getDataTableSpec().getNumColumns(); i++) {
				    String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(i).getName();
				    allOtherColNames.add(oldColumnName);
			    }
		    } 
			for (int i = 0; i<inData[1].getDataTableSpec().getNumColumns(); i++) {
				String oldColumnName = inData[1].getDataTableSpec().getColumnSpec(i).getName();
				dataColumnSpecCreators[0].add(
						specCreator = new 
						DataColumnSpecCreator(
								inData[1].getDataTableSpec().getColumnSpec(i)));
				if (allOtherColNames.contains(oldColumnName)) {
					specCreator.setName(oldColumnName+"_input2");
				} else {
					specCreator.setName(oldColumnName);
				}
			}
		}
		// Lookup for input 2, keyed the same way; because includeInput2 implies includeInput1, the
		// map exists whenever the input-2 block in the row loop reads it.
		HashMap<String,DataRow> smilesToCt2 = null;
		RowIterator ri2 = inData[1].iterator();
		if (includeInput1) {                                   
			int colIndex = inData[1].getDataTableSpec().findColumnIndex(m_columnName2);
			smilesToCt2 = new HashMap<String,DataRow>();
			while(ri2.hasNext()) {
				DataRow dr = ri2.next();
				if (dr.getCell(colIndex).isMissing()) { continue; }
				String key = MAEFileUtils.getKeyString(dr.getCell(colIndex));
				smilesToCt2.put(key, dr);
			}        
		}

		// ctPlace will hold the index of the CT column in the spec list, and ctFieldNames gathers
		// property names from every output structure.
		int ctPlace = -1;
		HashSet<String> ctFieldNames = new HashSet<String>();
		boolean ctFinished = false;

		try {
			// Non-empty inputs must produce the output file; if it is missing, the error state is
			// set, the view thread is allowed to finish, and the node fails.
			if (!emptyTable && !new File(tmpDirFinal+MAEFileUtils.separator+
					 MAEFileUtils.substringUntilLast(m_fn_columnName2,".")
                     +"-out.mae").exists()) {
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				JobHostManager.checkScriptsVariable(logger);
	            if (m_thread[0] != null && m_thread[0].isAlive()) { 
	            	m_thread[0].join(); 
	            }
				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw(new Exception("Output file '"+
							MAEFileUtils.substringUntilLast(m_fn_columnName2,".")+"-out.mae"+"' not found")); 
			}
		} catch (Exception ex) {
			// Any exception from the check above, including the one thrown there, ends up as the
			// same "not found" error after the state is reset and the view thread is joined.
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
			throw(new Exception("Output file '"+
						MAEFileUtils.substringUntilLast(m_fn_columnName2,".")+"-out.mae"+"' not found")); 
		}
		redoDataTableSpec[0] = true;
		// The CT column is always added last, after any copied input columns; ctPlace records its
		// index so its properties can be updated at the end.
		specCreator = new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class));
		ctPlace = dataColumnSpecCreators[0].size();
		dataColumnSpecCreators[0].add(specCreator);
		BufferedReader		br = null;
		File outFile = null;
		try {
			// With an empty input no reader is opened; br stays null and the row loop never runs
			// because continueRows starts false.
			if (!emptyTable) {
				outFile = new File(tmpDirFinal+MAEFileUtils.separator+
						MAEFileUtils.substringUntilLast(m_fn_columnName2,".")
                        +"-out.mae");
				br = new BufferedReader(new FileReader(outFile));
				allTempReaders.add(br);
        	}
		} catch (Exception ex) {
		    if (m_thread[0] != null && m_thread[0].isAlive()) { 
		    	m_thread[0].join();
		    }
		    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			exec.setProgress(1, "Error parsing input");
			throw(ex);
		}
		Iterator<?> ctIterator = null;
		if (br != null) {
			// Iterates over the structure records in the script's output file; each item's
			// toString gives one record's text.
			ctIterator = MAEFileUtils.parseBufferReaderForCTsIterator(
                        exec,  br, outFile, 
                        true, true, 1, 100000);
		}
		BufferedDataContainer bdc[] = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		// Creates the output container from the spec creators collected so far.
		MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,
				dataColumnSpecCreators,exec);

		int rowID = 0;
		int colID = 0;

		long prevTimeOutput = System.currentTimeMillis();
		logger.info("Preparing output");        

		// An empty input counts as output, so the "no output" error below is not raised; a warning
		// is set instead.
		boolean continueRows = !emptyTable;
		boolean anyOutput = emptyTable;

		rowID = 0;
		colID = 0;
		RowIterator inputKeyIterator = null;
		// Row keys run Row0, Row1 and so on; the loop advances rowID past any key already used, so
		// every key is unique.
		HashSet<String> allRowKeys = new HashSet<String>();
		
		if (inData.length > 0) {
			inputKeyIterator = inData[0].iterator();
		}
		
		while (continueRows) {

			hasErrorsForLine[0] = false;
			DataRow nextRow = null;
			if (inputKeyIterator != null && inputKeyIterator.hasNext()) { 
				nextRow = inputKeyIterator.next(); 
			}
			RowKey rk = null;
			for (rk = new RowKey("Row" + rowID); 
					allRowKeys.contains(rk.toString());
					rk = new RowKey("Row" + rowID)) {
				rowID++;
			}
			allRowKeys.add(rk.toString());
			Vector<DataCell> allDataCells = new Vector<DataCell>();

			// Each pass takes one output structure; when none are left, the CT column properties
			// are finished and the loop ends.
			boolean ctHasNext = ctIterator.hasNext();
			Object ctString = null;
			if (ctHasNext) {
				ctString = ctIterator.next();
			}
			
			// The structure's key is looked up in the input-1 map; a match copies that row's
			// cells, otherwise one missing cell per input-1 column keeps the row width equal to
			// the spec, so 3 columns give 3 missing cells.
			if (includeInput1) {                                    
				boolean addDataRow = false;
				if (ctString != null) {																
					String name = MAEFileUtils.getKeyStringMAEFromString(ctString.toString());
					DataRow nextRowCT = smilesToCt1.get(name);
					if (nextRowCT != null) {
						for (int j = 0; j<nextRowCT.getNumCells(); j++) {
							allDataCells.add(nextRowCT.getCell(j));
						}
					} else {
						addDataRow = true;
					}
				} else {
					addDataRow = true;
				}
				if (addDataRow) {
					for (int j = 0; j<inData[0].getDataTableSpec().getNumColumns(); j++) {
						allDataCells.add(DataType.getMissingCell());
					}
				}
			}		        
					
			// Same matching for input 2, with its cells placed after the input-1 cells.
			if (includeInput2) {                                    
				boolean addDataRow = false;
				if (ctString != null) {																
					String name = MAEFileUtils.getKeyStringMAEFromString(ctString.toString());
					DataRow nextRowCT = smilesToCt2.get(name);
					if (nextRowCT != null) {
						for (int j = 0; j<nextRowCT.getNumCells(); j++) {
							allDataCells.add(nextRowCT.getCell(j));
						}
					} else {
						addDataRow = true;
					}
				} else {
				    addDataRow = true;
				}
				if (addDataRow) {
					for (int j = 0; j<inData[1].getDataTableSpec().getNumColumns(); j++) {
						allDataCells.add(DataType.getMissingCell());
					}
				}
			}		

			// Collects the structure's property names for the CT column properties and adds the
			// structure itself as the last cell.
			if (ctHasNext) {
				Object newValue = ctString;
		        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(newValue.toString(),
				        ctFieldNames, m_exec, logger, tmpDirF, allTempFiles);
				allDataCells.add(MAEFileUtils.createMaestroInstance(newValue.toString()));	
			} else {
				// Builds "ct_fields" as the tab-separated names followed by "# atoms" and "#
				// bonds"; fields {a, b} give "a\tb\t# atoms\t# bonds\t", with the order of a and b
				// set by the HashSet.
				continueRows = false;
				if (!ctFinished) {
					Hashtable<String,String> outProps = 
						new Hashtable<String,String>();

					try {
						String ctFieldsString = "";
						Iterator<String> it = ctFieldNames.iterator();
						while (it.hasNext()) {
							ctFieldsString += it.next()+"\t";
						}
						
						 ctFieldsString += "# atoms\t";
						 ctFieldsString += "# bonds\t";

						outProps.put("ct_fields",ctFieldsString);
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Writes the property onto the CT spec creator at ctPlace; ctFinished makes
					// sure this happens only once.
					specCreator = (DataColumnSpecCreator) dataColumnSpecCreators[0].get(ctPlace);
					DataColumnProperties dcp = specCreator.createSpec().getProperties();
					new HashMap<String,String>();
					specCreator.setProperties(dcp.cloneAndOverwrite(outProps));
					redoDataTableSpec[0] = true;
					ctFinished = true;
				}
			}

			// Cancellation is checked once per output record, and on cancel the readers are closed
			// and the views notified before the exception is thrown.
			boolean isCan = false;
			try {
				exec.checkCanceled();
            } catch (CanceledExecutionException e1) {
			    isCan = true;
            }

			if (isCan) {
				MAEFileUtils.clearReaders(allTempReaders);
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled = true;
				notifyViews(this);
				beforeCanceledException();
				throw(new Exception("Canceled"));
			}

			// add the row to the output table
			if (continueRows) {
				// Cells keep the order they were added: input-1 cells, then input-2 cells, then
				// CT.
				anyOutput = true;
				DataCell[] cells = new DataCell[allDataCells.size()];
				int cellIndex = 0;
				for (Enumeration<DataCell> en = allDataCells.elements(); 
						en.hasMoreElements(); ) {
					cells[cellIndex++] = en.nextElement();
				}
				
				DataRow row =
					new DefaultRow(rk, cells);
				bdc[0].addRowToTable(row);                    
				rowID++;
				if (hasErrorsForLine[0]) {
					hasErrors[0] = true;
				}
				if (hasAllErrors[0] && !hasErrorsForLine[0]) {
					hasAllErrors[0] = false;
				}
			}
		}
		// Reached when the inputs were not empty but the output file held no structures.
		if (!anyOutput) { 
			// there is no output, raise an error
			MAEFileUtils.clearReaders(allTempReaders);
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
		logger.info("Finished preparing output: time "+
				((System.currentTimeMillis()-prevTimeOutput)/1000.0)+
				" seconds");

		// Turns the container into the output table, rebuilding the spec because redoDataTableSpec
		// is set.
		MAEFileUtils.populateOutputDataTables(
						outputBT,bdc,
						redoDataTableSpec,
						allColumnSpecs,
						dataColumnSpecCreators,
						exec);

		// Readers and streams are closed before the temp files are deleted.
		MAEFileUtils.clearReaders(allTempReaders);
	    // clear all the streams back to draralin
	    MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,
	    		addToViewFilesIS,addToViewFilesIS2,
	    		execISout,execISerr);
		// Temp files, including the script output, are deleted only when the "delete.temp"
		// preference is on.
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) { 

			logger.debug(
					"checking to delete temporary files starting with '"+
							MAEFileUtils.substringUntilLast(m_fn_columnName1,".")+"'" ); 
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
							MAEFileUtils.substringUntilLast(m_fn_columnName1,"."), tmpDirFinal );
			logger.debug(
					"checking to delete temporary files starting with '"+
							MAEFileUtils.substringUntilLast(m_fn_columnName2,".")+"'" ); 
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
							MAEFileUtils.substringUntilLast(m_fn_columnName2,"."), tmpDirFinal );
			MAEFileUtils.clearFiles(allTempFiles);
		}
        
		// The empty-input case returns the empty table built above with a warning instead of an
		// error.
		if (emptyTable) {
			setWarningMessage("No output found");
		}
		
		exec.setProgress(1,"Finished");

		// Marks the run finished for the views and releases the execution context.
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
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
    	
        // Problems are collected so that both inputs are checked before one combined exception is
        // thrown.
        Vector<String> invalidSettingsStrings = 
        	new Vector<String>();

        // Uses the same include rule as execute, so the spec predicted here matches the executed
        // table.
        final boolean includeInputArg1 = m_includeInput; 
        final boolean includeInputArg2 = m_includeInput &&  
        		(
        			m_mode.equals("both") || 
        		    m_mode.equals("either")
        		);
        // A saved column name that no longer exists in input 1 is cleared, so the first
        // MaestroValue-compatible column can be chosen below.
        if (inSpecs != null &&
        	inSpecs[0] != null &&
        	m_columnName1 != null &&
        	inSpecs[0].getColumnSpec(m_columnName1) == null) {
        	m_columnName1 = null;
        }
        if (m_columnName1 == null ||
        	m_columnName1.trim().length() == 0) {
			int i = 0;
			while (i < inSpecs[0].getNumColumns()) {
                DataType dt = inSpecs[0].getColumnSpec(i).getType();
                if (dt.isCompatible(MaestroValue.class)) {                    
                	m_columnName1 = inSpecs[0].getColumnSpec(i).getName();
                    break;
                }
				i++;
			}
		}
        
        // Fails the check if no compatible column was found or the chosen one is not
        // MaestroValue-compatible.
        if (m_columnName1 == null || m_columnName1.trim().length() == 0 ||
                               inSpecs==null||
                               inSpecs[0] == null ||
                               inSpecs[0].getColumnSpec(m_columnName1) == null ||
                               !inSpecs[0].getColumnSpec(m_columnName1).getType().
                                        isCompatible(MaestroValue.class)) {
                           invalidSettingsStrings.add(
                               "Input needs to be correct type MaestroValue,"); 
        }
        // Same selection and check for input 2.
        if (inSpecs != null &&
            	inSpecs[1] != null &&
            	m_columnName2 != null &&
            	inSpecs[1].getColumnSpec(m_columnName2) == null) {
            	m_columnName2 = null;
            }
            if (m_columnName2 == null ||
            	m_columnName2.trim().length() == 0) {
    			int i = 0;
    			while (i < inSpecs[1].getNumColumns()) {
                    DataType dt = inSpecs[1].getColumnSpec(i).getType();
                    if (dt.isCompatible(MaestroValue.class)) {                    
                    	m_columnName2 = inSpecs[1].getColumnSpec(i).getName();
                        break;
                    }
    				i++;
    			}
    		}
            
            if (m_columnName2 == null || m_columnName2.trim().length() == 0 ||
                                   inSpecs==null||
                                   inSpecs[1] == null ||
                                   inSpecs[1].getColumnSpec(m_columnName2) == null ||
                                   !inSpecs[1].getColumnSpec(m_columnName2).getType().
                                            isCompatible(MaestroValue.class)) {
                               invalidSettingsStrings.add(
                                   "Input needs to be correct type MaestroValue,"); 
            }

		
		// Builds the column list the same way execute does: input-1 columns, input-2 columns, then
		// CT.
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i=0;i<1;i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		DataColumnSpecCreator specCreator = null;
		if (inSpecs.length == 0) {	
			if (includeInputArg1) {
			    HashSet<String> allOtherColNames = new HashSet<String>();
			    allOtherColNames.add("CT");
			    if (includeInputArg2) { // use if multiple columns have the same name
				    for (int i = 0; i<inSpecs[1].getNumColumns(); i++) {
					    String oldColumnName = inSpecs[1].getColumnSpec(i).getName();
					    allOtherColNames.add(oldColumnName);
				    }
			    }
				for (int j = 0; j<inSpecs[0].getNumColumns(); j++) {
					String oldColumnName = inSpecs[0].getColumnSpec(j).getName();
					dataColumnSpecCreators[0].add(
							specCreator = new 
							DataColumnSpecCreator(
									inSpecs[0].getColumnSpec(j)));
					if (allOtherColNames.contains(oldColumnName)) {
						specCreator.setName(oldColumnName+"_input1");
					} else {
						specCreator.setName(oldColumnName);
					}
				}
			}
			if (includeInputArg2) {
				HashSet<String> allOtherColNames = new HashSet<String>();
				allOtherColNames.add("CT");
			    if (includeInputArg1) { // use if multiple columns have the same name
				    for (int j = 0; j<inSpecs[0].getNumColumns(); j++) {
					    String oldColumnName = inSpecs[0].getColumnSpec(j).getName();
					    allOtherColNames.add(oldColumnName);
				    }
			    }
				for (int j = 0; j<inSpecs[1].getNumColumns(); j++) {						
					String oldColumnName = inSpecs[1].getColumnSpec(j).getName();
					dataColumnSpecCreators[0].add(
							specCreator = new 
							DataColumnSpecCreator(
									inSpecs[1].getColumnSpec(j)));
					if (allOtherColNames.contains(oldColumnName)) {
						specCreator.setName(oldColumnName+"_input2");
					} else {
						specCreator.setName(oldColumnName);
					}
				}
			}

			int oldColIndex = inSpecs[0].findColumnIndex(this.m_fn_columnName1);
			dataColumnSpecCreators[0].add(specCreator = 
				new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
	        Hashtable<String,String> ctProperties = new Hashtable<String,String>();
	        String oldCtProperties = "";
            if (oldColIndex>=0) {
            	oldCtProperties = inSpecs[0].getColumnSpec(oldColIndex).getProperties().getProperty("ct_fields");
            }
            if (oldCtProperties!=null) { ctProperties.put("ct_fields", oldCtProperties); }
	        DataColumnProperties ctColumnProps = new DataColumnProperties(ctProperties);
			specCreator.setProperties(ctColumnProps);

		} else {	
			if (includeInputArg1) {
				HashSet<String> allOtherColNames = new HashSet<String>();
				allOtherColNames.add("CT");
			    if (includeInputArg2) { // use if multiple columns have the same name
				    for (int j = 0; j<inSpecs[1].getNumColumns(); j++) {
					    String oldColumnName = inSpecs[1].getColumnSpec(j).getName();
					    allOtherColNames.add(oldColumnName);
				    }
			    }
				for (int j = 0; j<inSpecs[0].getNumColumns(); j++) {						
					String oldColumnName = inSpecs[0].getColumnSpec(j).getName();
					dataColumnSpecCreators[0].add(
							specCreator = new 
							DataColumnSpecCreator(
									inSpecs[0].getColumnSpec(j)));
					if (allOtherColNames.contains(oldColumnName)) {
						specCreator.setName(oldColumnName+"_input1");
					} else {
						specCreator.setName(oldColumnName);
					}
				}
			}
			if (includeInputArg2) {	
				HashSet<String> allOtherColNames = new HashSet<String>();
				allOtherColNames.add("CT");
			    if (includeInputArg1) { // use if multiple columns have the same name
				    for (int j = 0; j<inSpecs[0].getNumColumns(); j++) {
					    String oldColumnName = inSpecs[0].getColumnSpec(j).getName();
					    allOtherColNames.add(oldColumnName);
				    }
			    }
				for (int j = 0; j<inSpecs[1].getNumColumns(); j++) {						
					String oldColumnName = inSpecs[1].getColumnSpec(j).getName();
					dataColumnSpecCreators[0].add(
							specCreator = new 
							DataColumnSpecCreator(
									inSpecs[1].getColumnSpec(j)));
					if (allOtherColNames.contains(oldColumnName)) {
						specCreator.setName(oldColumnName+"_input2");
					} else {
						specCreator.setName(oldColumnName);
					}
				}
			}
			// Copies the "ct_fields" property of the selected input-1 column onto the CT spec, so
			// downstream nodes see property names before execution; if the column lacks it,
			// getProperty gives null and no entry is added.
			int oldColIndex = inSpecs[0].findColumnIndex(this.m_columnName1);
			dataColumnSpecCreators[0].add(specCreator = 
				new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
	        Hashtable<String,String> ctProperties = new Hashtable<String,String>();
	        String oldCtProperties = "";
            if (oldColIndex>=0) {
            	oldCtProperties = inSpecs[0].getColumnSpec(oldColIndex).getProperties().getProperty("ct_fields");
            }
            if (oldCtProperties!=null) { ctProperties.put("ct_fields", oldCtProperties); }
	        DataColumnProperties ctColumnProps = new DataColumnProperties(ctProperties);
			specCreator.setProperties(ctColumnProps);
		}
		
		// Joins the messages with " and "; with both inputs wrong the result is "Input needs to be
		// correct type MaestroValue, and Input needs to be correct type MaestroValue,".
		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			for (Enumeration<String> en = invalidSettingsStrings.elements(); en.hasMoreElements(); ) {
				String invalidSetting = en.nextElement();
				if (en.hasMoreElements()) {
					invString += invalidSetting+" and ";
				} else {
					invString += invalidSetting;
				}
			}
			throw(new InvalidSettingsException(invString));
		}
		// A table spec is built only from a non-empty creator list; otherwise that entry stays
		// null.
		DataTableSpec[] dts = new DataTableSpec[1];
		for (int i=0; i<1; i++) {
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
				int index = 0;
				for (Enumeration<DataColumnSpecCreator> en = dataColumnSpecCreators[i].elements(); en.hasMoreElements(); ) {
					specCreator = en.nextElement();
					allDataColumnSpecsForTable[index] = specCreator.createSpec();
					index += 1;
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
    	
        // Stores every option under its CFG_ key; loadValidatedSettingsFrom and validateSettings
        // read the same keys.
        settings.addString(CompareLigandFilesNodeModel.CFG_COLUMN_NAME_1, m_columnName1);
        
        settings.addString(CompareLigandFilesNodeModel.CFG_COLUMN_NAME_2, m_columnName2);
        
        settings.addBoolean(CompareLigandFilesNodeModel.CFG_INCLUDE_INPUT, m_includeInput);
        
        settings.addString(CompareLigandFilesNodeModel.CFG_CRITERIA, m_criteria);
        
        settings.addString(CompareLigandFilesNodeModel.CFG_FIELD_NAME, m_fieldName);
        
        settings.addString(CompareLigandFilesNodeModel.CFG_MODE, m_mode);
        
        settings.addBoolean(CompareLigandFilesNodeModel.CFG_UNIQUE, m_unique);
        
    	// The plugin bundle version is saved so that loading can log when a node comes from
    	// another version.
    	settings.addString("draralin_plugin_version",
				DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // A missing version key leaves the string empty, which is logged as a node from an older
        // version; problems while logging are ignored.
        String loadedVersionString = "";
        try {
     	   loadedVersionString = settings.getString("draralin_plugin_version");
    	} catch (Exception ex) {}
    	try {
     	   String currentVersionString = 
     		   DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
     		if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
     		   logger.info("Loading node created before Draralin nodes v10036, current version='"+
 					  currentVersionString+"'");
  				} else 
    		if (!currentVersionString.equals(loadedVersionString)) {
       			logger.info("Loading node created in previous version='"+
       					  loadedVersionString+"' current version='"+currentVersionString+"'");
       		}
    	} catch (Exception ex) { 
    	}
        
        
        // Column names, include flag and field name are optional and keep their current values if
        // absent; criteria, mode and unique are required and their InvalidSettingsException
        // propagates.
        try {
            m_columnName1 = settings.getString(CompareLigandFilesNodeModel.CFG_COLUMN_NAME_1);
        } catch (Exception ex) {}
        
        try {
            m_columnName2 = settings.getString(CompareLigandFilesNodeModel.CFG_COLUMN_NAME_2);
        } catch (Exception ex) {}
        
        try {
            m_includeInput = settings.getBoolean(CompareLigandFilesNodeModel.CFG_INCLUDE_INPUT);

		} catch (InvalidSettingsException ex) {}

        m_criteria = settings.getString(CompareLigandFilesNodeModel.CFG_CRITERIA);

        try {
            m_fieldName = settings.getString(CompareLigandFilesNodeModel.CFG_FIELD_NAME);

		} catch (InvalidSettingsException ex) {}

        m_mode = settings.getString(CompareLigandFilesNodeModel.CFG_MODE);

        m_unique = settings.getBoolean(CompareLigandFilesNodeModel.CFG_UNIQUE);

        // Restores view text and status if present; the first missing key ends the block, and
        // values read before it stay assigned.
        try {
    	   for (int i=0;i<1;i++) {
           viewText[i] = settings.getString("view_"+i);
           beforeViewText[i] = settings.getString("bview_"+i);
           afterViewText[i] = settings.getString("aview_"+i);
    	   viewTextIsHTML[i] = settings.getBoolean("hview_"+i);
    	   }
    	   
           m_status = settings.getString("status_setting");
           m_isRunning = settings.getBoolean("isrunning_setting");
           m_isCanceled = settings.getBoolean("iscanceled_setting");
           m_isComplete = settings.getBoolean("iscomplete_setting");
           m_isError = settings.getBoolean("iserror_setting");
		} catch (InvalidSettingsException ex) {}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        
        // Mirrors loadValidatedSettingsFrom without assigning anything; only a missing criteria,
        // mode or unique key makes validation fail.
        String loadedVersionString = "";
        try {
     	   loadedVersionString = settings.getString("draralin_plugin_version");
    	} catch (Exception ex) {}
    	try {
     	   String currentVersionString = 
     		   DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
     		if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
     		   logger.info("Validating node that was created before Draralin nodes v10036, current version='"+
 					  currentVersionString+"'");
  				} else 
    		if (!currentVersionString.equals(loadedVersionString)) {
       			logger.info("Validating node that was created in previous version='"+
       					  loadedVersionString+"' current version='"+currentVersionString+"'");
       		}
    	} catch (Exception ex) { 
    	}
        
        try {
            settings.getString(CompareLigandFilesNodeModel.CFG_COLUMN_NAME_1);
        } catch (Exception ex) {}
        
        try {
            settings.getString(CompareLigandFilesNodeModel.CFG_COLUMN_NAME_2);
        } catch (Exception ex) {}
        
        try {
            settings.getBoolean(CompareLigandFilesNodeModel.CFG_INCLUDE_INPUT);

		} catch (InvalidSettingsException ex) {}

        settings.getString(CompareLigandFilesNodeModel.CFG_CRITERIA);

        try {
            settings.getString(CompareLigandFilesNodeModel.CFG_FIELD_NAME);

		} catch (InvalidSettingsException ex) {}

        settings.getString(CompareLigandFilesNodeModel.CFG_MODE);

        settings.getBoolean(CompareLigandFilesNodeModel.CFG_UNIQUE);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	// Restores status flags and view text from internalData.xml; if the file is absent nothing
    	// changes, and a bad entry is rethrown as an IOException keeping the cause.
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
            	for (int i=0;i<1;i++) {
            		Config c2 = config.getConfig("view_"+i);
					viewText[i] = c2.getString("view");

					beforeViewText[i] = c2.getString("bview");
					afterViewText[i] = c2.getString("aview");
            		viewTextIsHTML[i] = c2.getBoolean("hview");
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
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

		// Saves status flags and the view's text under "view_0", in the layout loadInternals
		// expects.
		Config config = new 
					NodeSettings("CompareLigandFiles_internal");
		

		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		for (int i=0;i<1;i++) {
			Config c2 = config.addConfig("view_"+i);
			if (viewText[i] != null) {
				// always remove the form Feed characters
				viewText[i] = 
					viewText[i].replaceAll(String.valueOf((char)12), "");
				// Null texts are saved as empty strings, so loadInternals always finds all three
				// keys.
				c2.addString("view", viewText[i]);
			} else {
				c2.addString("view", "");
			}
			// save if the view is html or not
			c2.addBoolean("hview", viewTextIsHTML[i]);
			if (beforeViewText[i] != null) {
				c2.addString("bview", beforeViewText[i]);
			} else {
				c2.addString("bview", "");
			}
			if (afterViewText[i] != null) {
				c2.addString("aview", afterViewText[i]);
			} else {
				c2.addString("aview", "");
			}
		}
		
        
        Config settings = config;
        File f = new File(internDir, "internalData.xml");
        // Writes the settings as XML into internalData.xml in the node's internals directory.
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
    }

}
