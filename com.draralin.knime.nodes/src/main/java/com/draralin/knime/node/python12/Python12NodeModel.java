/*
 * Runs a user-edited Python script as an external process on one input table and builds two output
 * tables from the files the script writes back. execute writes the input table, the script and the
 * flow variables to temporary files and launches a helper script on a worker thread. A second
 * thread feeds the node's single view while it runs. Once both threads are joined, execute parses
 * each output spec file and then reads its table file line by line into its own container. Status
 * flags, view text and the two spec strings are shared between execute, the view helpers and the
 * save and load methods. saveInternals and loadInternals carry that state across workflow saves.
 */
package com.draralin.knime.node.python12;

import com.draralin.knime.node.python.PythonUtils;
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
import java.util.Map;
import java.util.Vector;

import org.knime.core.data.DataCell;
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
import org.knime.core.node.workflow.FlowVariable;

public class Python12NodeModel extends SchroNodeModel {
	
	
	/**
	 * Reference to this model, set at the end of the constructor. It is handed to the view helpers
	 * from inside the anonymous thread, where this would mean the thread and not the model.
	 */
	Python12NodeModel thisObj=null;
	
	/**
	 * Passed to PythonUtils.writeTableToXML along with the input table.
	 */
	static String nodeName="Python12";
	
	/**
	 * Timestamp for log lines, in the pattern hours:minutes:seconds month.day.year. If building
	 * the formatter throws, it falls back to the locale's short date with long time.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			
			return sdf.format(Calendar.getInstance().getTime());
			
		}
		catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}
	
	

	/**
	 * One-element holder for the running process. The launch thread stores it before waiting on
	 * it, so the view helpers can reach the live process.
	 */
	Process procs[] = new Process[1];
	
	// --- Launch modes used on Windows
	boolean useWinRun[] = { false };
	/**
	 * Windows launch-mode flags kept in one-element arrays like the other view state. The launch
	 * code checks winrun, then nothing, then sh; with every flag false it wraps the command in
	 * run.bat.
	 */
	boolean useWinSh[] = { false };
	boolean useWinNothing[] = { false };
	// --- END: Launch modes used on Windows

	boolean executableHasViewThatReadsFromStream[] = { true };
	// --- Stream of the executable sent to each view
	int viewStreamFromExec[] = { 0 };
	
	/**
	 * Zero-length: this node has one view and no 'add to' views. Every addTo array is empty and
	 * the loops over them run zero times.
	 */
	int addToViewStreamFromExec[] = {  };
	
	// --- Streams to append, instead of send, to viewer
	int viewStream[] = { 2 }; // --- to be used for viewer #1
	
	// --- Streams to append, instead of send, to viewer
	int addToViewStream[] = {}; // --- to be used for viewer #2, 3, 4, etc.
	
	// --- internal data array: each number corresponds to an addToViewStream number
	int addToViewStreamViewNumber[] = {};
	
	// --- internal data array: determining if view is a stream or a text view 
	boolean viewIsStream[] = { true };
	
	// --- internal data array: determining if 'add to' view is a stream or a text view
	boolean addToViewIsStream[]  = {};
	
	// --- internal data array: determining if view is a file or a text view 
	File viewFiles[] = { null };
	
	// --- internal data array: determining if 'add to' view is a file or a text view
	File addToViewFiles[] = {  };
	
	/**
	 * Forwards all view state and a caller-supplied location code to MAEFileUtils.clearProc. The
	 * views are re-notified only when that call returns true.
	 */
	public void clearProc(int whereProc) {
		boolean callWebCapture= MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText,
				addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				execISout, execISerr, logger, whereProc);
		if (callWebCapture) {
			notifyViews(this);
		}
	}
	
	
	/**
	 * Hands every view array, the stream flags and the process holder to MAEFileUtils.reloadProc;
	 * nothing here uses a result.
	 */
	public void reloadProc(int whereProc) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream,
				addToViewStream,
				addToViewFilesIS,  addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, 
				viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream,
				execISout, execISerr, procs, whereProc);
	}
	/// --- variables for KNIME settings
	static String CFG_PYTHON_SCRIPT = "python_script";
	
	/**
	 * Script text kept in the node settings and written verbatim to the .py file that the helper
	 * runs. The constructor supplies a default.
	 */
	public String m_pythonScript;
	
	static String CFG_TABLE_SPEC_STRING="table_spec_string";
	
	/**
	 * Raw text of the first output spec file from the last run that got that far. It is persisted
	 * by saveInternals and restored by loadInternals, not by the settings methods.
	 */
	public String m_tableSpecString;

	static String CFG_TABLE2_SPEC_STRING="table2_spec_string";
	
	public String m_table2SpecString;
	
	/// ---- END: variables for KNIME settings

	public static NodeLogger logger = NodeLogger.getLogger(Python12NodeModel.class);
	
	
	/**
	 * Per-view flags passed to logViewsOnError on the error paths; the constructor sets them to
	 * false.
	 */
	public boolean[] viewShouldLogOnError;
	
	// --- internal data array: determining if view is an HTML or text
	public boolean[] viewTextIsHTML;
	
	// --- internal data array: text of the view
	public String[] beforeViewText;

	public String[] viewText;

	public String[] afterViewText;
	
	
	/**
	 * Set to the wall-clock time in milliseconds when execute returns its tables; stays 0 until
	 * then.
	 */
	public long m_endOfExecutionTime=0;
	
	/**
	 * Per-view input streams filled by the view helpers and closed by closeAllViewInputStreams on
	 * every exit path that cleans up.
	 */
	public InputStream viewFilesIS[];
	public InputStream viewFilesIS2[];	

	public InputStream addToViewFilesIS[];
	
	public InputStream addToViewFilesIS2[];		

	/**
	 * One slot each for the process's standard output and error streams, handled by the
	 * MAEFileUtils view helpers.
	 */
	public InputStream execISout[];
	
	public InputStream execISerr[];

    /**
     * Holds the view-updating thread while execute runs. It is set back to null after the join.
     */
    Thread m_thread[];
    
    /**
     * Receives the finished process from the launch thread. It is cleared before the view thread
     * starts and again after it ends.
     */
    public Process m_procArr[];
	
	/**
	 * KNIME port counts: one input table, two output tables.
	 */
	protected Python12NodeModel() {
        super(1, 2);
    	
    useWinSh[0] = false;
    useWinNothing[0] = false;
    executableHasViewThatReadsFromStream[0] = true;
    viewStreamFromExec  = new int[1];
    addToViewStreamFromExec  = new int[0];
    
    viewStream = new int[1];
    addToViewStream = new int[0];
    
    addToViewStreamViewNumber = new int[0];
    
    viewIsStream = new boolean[1];
    addToViewIsStream = new boolean[0];
    
    viewFiles = new File[1];
    addToViewFiles = new File[0];

	// Default script copies every input row unchanged to both outputs. The ## lines document
	// inData and outContainer for the user.
	m_pythonScript= "## Available scripting variables:"+MAEFileUtils.newline+
			"##     inData[0] - input DataTable 0"+MAEFileUtils.newline+
			"##     outContainer[0] - container housing output DataTable 1"+MAEFileUtils.newline+
			"##     outContainer[1] - container housing output DataTable 2"+MAEFileUtils.newline+
			"##"+MAEFileUtils.newline+
			"## Example starter script:"+MAEFileUtils.newline+
			"##"+MAEFileUtils.newline+
			"## dts = inData[0].getDataTableSpec()"+MAEFileUtils.newline+
			"## inputColumnIndex= dts.findColumnIndex(\"input_column_name\")"+MAEFileUtils.newline+
			"##"+MAEFileUtils.newline+
			"## iterator = inData[0].iterator()"+MAEFileUtils.newline+
			"## while iterator.hasNext():"+MAEFileUtils.newline+
			"##     row = next(iterator)"+MAEFileUtils.newline+
			"##     cell = row.getCell(inputColumnIndex)"+MAEFileUtils.newline+
			"##"+MAEFileUtils.newline+
			"##     newStringCell = StringCell(\"some string\")"+MAEFileUtils.newline+
			"##     newIntCell = IntCell(100)"+MAEFileUtils.newline+
			"##     newDoubleCell = DoubleCell(99.9)"+MAEFileUtils.newline+
			"##"+MAEFileUtils.newline+
			"##     newRow = AppendedColumnRow(row, [newStringCell, newIntCell, newDoubleCell])"+MAEFileUtils.newline+
			"##     outContainer[0].addRowToTable(newRow)"+MAEFileUtils.newline+
			"##"+MAEFileUtils.newline+
			"## Default script:"+MAEFileUtils.newline+
			"##"+MAEFileUtils.newline+
			"iterator = inData[0].iterator()"+MAEFileUtils.newline+
			"while iterator.hasNext():"+MAEFileUtils.newline+
			"    row = next(iterator)"+MAEFileUtils.newline+
			"    outContainer[0].addRowToTable(row)"+MAEFileUtils.newline+
			"    outContainer[1].addRowToTable(row)"+MAEFileUtils.newline;
	
	m_tableSpecString="";
	
	m_table2SpecString="";
	viewShouldLogOnError = new boolean[1];
    	viewTextIsHTML = new boolean[1];
    	
    	beforeViewText = new String[1];
    	viewText = new String[1];
    	afterViewText = new String[1];
    	
    	m_endOfExecutionTime=0;

		// Every view starts with empty text and neither HTML nor log-on-error set.
		for (int whichView=0; whichView < 1; whichView++) {
    		beforeViewText[whichView]="";
    		viewText[whichView]= "";
    		afterViewText[whichView]= "";
    		viewTextIsHTML[whichView]= viewShouldLogOnError[whichView]= false;
    	}
    
    viewFilesIS = new InputStream[1];
    viewFilesIS2 = new InputStream[1];
    addToViewFilesIS = new InputStream[0];
    addToViewFilesIS2 = new InputStream[0];
    
    execISout = new InputStream[1];
    execISerr = new InputStream[1];
    
    

    m_thread = new Thread[1];
    m_thread[0]= null;
    
    m_procArr = new Process[1];
    m_procArr[0]= null;

		// Must come last so thisObj refers to a fully built model.
		thisObj=this;
	}
	
	/**
	 * Nothing to reset here, because execute clears view text, flags and stream slots itself at
	 * its start.
	 */
	protected void reset() {
	}

	/**
	 * Cleanup shared by the error and cancel paths. Readers and view streams are closed first so
	 * the files are no longer open when deletion runs. Files are deleted only when the delete.temp
	 * preference is on: those starting with the run's prefix plus every tracked file.
	 */
	private void releaseTempResources(Vector<Reader> readers, String prefix, File tmpDir, Vector<File> files) {
		MAEFileUtils.clearReaders(readers);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, prefix, tmpDir);
			MAEFileUtils.clearFiles(files);
		}
	}
	
	// --- node model interface

	protected BufferedDataTable[] 
	execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {

		@SuppressWarnings("rawtypes")		
		HashMap[] smilesColToMolCol = new HashMap[ 1 ];

		for (int i=0; i < 1; i++) {
			
			smilesColToMolCol[i] = new HashMap<>();
		}
                
		
		String newline= MAEFileUtils.newline;
		// Inherited list emptied so each run starts with no job ids.
		allJobIdsToWaitFor.removeAllElements();

		Vector<File> allTempFiles = new Vector<File>();

		Vector<Reader> allTempReaders= new Vector<Reader>();
		
		// Every temporary file of the run goes in this preference-set directory. It must already
		// exist as a directory or execute fails before anything is written.
		String tmpDirStrF = com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");

		File tmpDirF= new File(tmpDirStrF);
		
		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog"
					+" box under KNIME->Draralin");
		}
		
		// Clears the view text left over from a previous run before anything is launched.
		for (int i=0; i < 1; i++) {
	    		beforeViewText[i]="";
	    		viewText[i]= "";
	    		afterViewText[i]= "";
	    		viewTextIsHTML[i]= false;
	    	}
		
		/**** check and get DRARALIN variable ****/
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		// Without the environment variable the node is put in the error state and the views are
		// notified before the exception is thrown, so the view shows the failure.
		if (draralinVarTMP == null) {
			FileNotFoundException e= new FileNotFoundException("DRARALIN variable not set");
			
			
			m_isComplete  = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			
			throw e;
		}

		String draralinVar = draralinVarTMP+""+ MAEFileUtils.separator;
		
		// The input file keeps its file because writeTableToXML fills it. It is tracked for
		// cleanup like every temp file below.
		File inputFile = File.createTempFile("Python12_", ".table", tmpDirF);
		
		allTempFiles.add(inputFile);

		File outputFile = File.createTempFile("Python12_out_", ".table", tmpDirF);
		
		// Output files get a unique name and are then deleted, so that only the script creates
		// them. The spec-read error handler relies on this, using exists() to tell a missing file
		// from an unreadable one.
		outputFile.delete();
		
		allTempFiles.add(outputFile);
		
		File outputSpecFile = File.createTempFile("Python12_out_", ".spec", tmpDirF);
		
		outputSpecFile.delete();
		
		allTempFiles.add(outputSpecFile);		
		
		File outputFile2 = File.createTempFile("Python12_out_", ".table", tmpDirF);
		
		outputFile2.delete();
		
		allTempFiles.add(outputFile2);
		
		File outputSpecFile2 = File.createTempFile("Python12_out_", ".spec", tmpDirF);
		
		outputSpecFile2.delete();
		
		allTempFiles.add(outputSpecFile2);	
		
		
		
		// Serialises input port 0 into the reserved input file; any extra files this creates are
		// added to allTempFiles.
		PythonUtils.writeTableToXML(inData[0], inputFile.getAbsolutePath(), allTempFiles, tmpDirF, nodeName);
		
		// --- script file
		File inputPyFile = File.createTempFile("Python12_in_", ".py", tmpDirF);
		
		
		// Deleted and then recreated by writeStringToFile with the current script text.
		inputPyFile.delete();
		allTempFiles.add(inputPyFile);

		MAEFileUtils.writeStringToFile(inputPyFile, m_pythonScript);
		
		// Per-run prefix: "Python12_tmp_" plus five random characters and "_". It is passed to the
		// script, and cleanup deletes files in the temp directory that start with it.
		String tempFilePrefix="Python12_tmp_"+MAEFileUtils.randomAsciiString(5)+"_";
		
				
		
        {
			// The flow variables visible to this node are written here so the script can read
			// them; the file is tracked for cleanup.
			File flowVariableFile= File.createTempFile("Python12_flowvariable_", ".flow", tmpDirF);

			allTempFiles.add(flowVariableFile);
			
			Map<String, FlowVariable> flow_variable_map = this.getAvailableFlowVariables();
			
			// --- write the flow variables for the script
			MAEFileUtils.writeFlowVariableFile(flow_variable_map, flowVariableFile, logger);
			
		String tmpDirStr = tmpDirStrF;
		File tmpDir = tmpDirF;
		
		m_exec=exec;
		
		// The command is kept in an array so the anonymous launch thread can read it through an
		// effectively final local.
		String cmdline[]= new String[1];
		
		// Per-output flags, index 0 and 1. hasErrors turns true once any row had its line flag
		// set. hasAllErrors starts true and turns false at the first row without one.
		boolean hasErrors[]= { false, false };
		
		boolean hasAllErrors[]= { true, true };
		
		boolean hasErrorsForLine[]= { false, false };

		// Forgets any process from a previous run before launching.
		for (int i=0; i < 1; i++) {
			procs[i] = null;
		}
		
		// Resets view routing; the real values are set after the launch thread is built and before
		// the view thread starts.
		for (int i=0; i < 1; i++) {
			viewStreamFromExec[i] = 0;
			viewStream[i] = 0;
			viewIsStream[i] = false;
			viewFiles[i] = null;
		}
		
		for (int i=0; i < 0; i++) {
			addToViewStreamFromExec[i] = 0;
			addToViewStream[i] = 0;
			addToViewStreamViewNumber[i] = 0;
			addToViewFiles[i] = null;
			addToViewIsStream[i] = false;
		}
		
		// Single shell-style string with single-quoted paths. It holds the script file, temp
		// directory, prefix and flow-variable file, then the literals 1 and 2. These are followed
		// by the one input table and two output table/spec pairs, in port order.
		cmdline[0] = MAEFileUtils.prepareScriptCmd("pythonNodeScript.py")+
				" '"+inputPyFile.getAbsolutePath()+
				"' '"+tmpDirStrF+
				"' '"+tempFilePrefix+
				"' '"+flowVariableFile.getAbsolutePath()+
				"' "+1+" "+2+
				" '"+inputFile.getAbsolutePath()+
				"' '"+outputFile.getAbsolutePath()+
				"' '"+outputSpecFile.getAbsolutePath()+
				"' '"+outputFile2.getAbsolutePath()+
				"' '"+outputSpecFile2.getAbsolutePath()+
				"'  ";
		
		BufferedDataTable[] finData = inData;
		
		// Runs the external script on a separate thread
		final IOException[] execError = new IOException[1];
		// Launch thread: it runs the command in the temp directory and blocks until it exits. An
		// IOException is stored in execError so execute can rethrow it after the join.
		Thread execThread = (new Thread() {

			public void run() {
				try {											
					
					Process proc= null;
					int m_rowNumber =1;
					
						{
							
							long prevTime = System.currentTimeMillis();
							// The full command is logged before launch.
							logger.info(Python12NodeModel.getDateString()+": "+"Running cmdline[0]='="+cmdline[0]+"'");
								
							// Called before the command runs so the helper script it names is in
							// place.
							MAEFileUtils.loadFileToScriptTempIfNotExists("pythonNodeScript.py", logger);
							
							
							
							String execArr[]= { cmdline[0] };
							
							
							
							// --- On Windows, wrap the command according to the selected launch mode
							if (MAEFileUtils.isWindows) {
								
								// --- This part runs it under 'winrun'
								if (useWinRun[0]) {
									// Keeps only the text after the first "run ". For example, "x
									// run script.py a b" becomes "script.py a b", which is then
									// appended to the quoted winrun.bat path.
									if (execArr[execArr.length-1].indexOf("run ") >= 0) {
										execArr[execArr.length-1]= (execArr[execArr.length-1].substring(execArr[execArr.length-1].indexOf("run ")+ 4));
									}
									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
									execArr= new String[]{ "'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+ MAEFileUtils.separator+"winrun.bat' "+ execArr[execArr.length-1]  };
									
								}
								else if (useWinNothing[0]) {
									execArr[execArr.length-1]= execArr[execArr.length-1];
									
									execArr= new String[]{ execArr[execArr.length-1] };
								}
								else if (useWinSh[0]) {
									// The command goes through convertFileName and is written to a
									// tracked temp .sh file. That file is run with sh, so the
									// command does not pass through the Windows command line.
									File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
									allTempFiles.add(inFile);
									FileWriter fw = new FileWriter(inFile);
									fw.write(MAEFileUtils.convertFileName(execArr[execArr.length-1]));
									fw.close();
									execArr[execArr.length-1]= "sh \""+ inFile.getAbsolutePath()+"\"";
									
								}
								

								else {
									
									// Default mode: converts file names in the command and
									// prefixes the quoted run.bat path from the scripts directory.
									execArr[execArr.length-1]= MAEFileUtils.convertFileName(execArr[execArr.length-1]);
									
									MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
									
									execArr= new String[]{ "'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+ MAEFileUtils.separator+"run.bat' "+ execArr[execArr.length-1]  };
								}
								logger.info("WINDOWS: '"+execArr[execArr.length-1]+"'");
							}


							if (execArr.length == 1) {
								proc = MAEFileUtils.exec(execArr[0], null,tmpDir);
							}
							else {
								proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
							}
							
							// Published before waitFor so the view thread and cancel handling can
							// see the live process.
							procs[0] = proc;
							proc.waitFor();
							
							// On cancel the thread returns without logging the run time or
							// publishing to m_procArr.
							if (m_isCanceled) return;
							
							logger.info("Completed time "+(((double)System.currentTimeMillis()-(double)prevTime)/1000)+" seconds");

							// Set only after a normal exit; the view helper receives this array.
							m_procArr[0] = proc;

						}
					
					}
				catch(IOException ioe) { 
					// Launch or wait failures are printed and kept; execute then fails with them.
					ioe.printStackTrace();
					// Kept for execute, which checks it only after the cancel check, so a cancel
					// takes precedence over a launch failure.
					execError[0] = ioe;
				}
				catch(InterruptedException ie) { 
					// An interruption is only printed: execute then goes on to read whatever
					// output files exist.
					ie.printStackTrace();
				}
			}
		});

		// View routing must be set before the view thread starts, since that thread reads these
		// arrays.
		viewIsStream[0] = true;

		viewStream[0]=  2;

		viewStreamFromExec[0]= 0;
		

		for (int iView=0; iView < 1; iView++) {
			viewText[iView] = "";
		}
		
		for (int iView=0; iView < 1; iView++) {
			viewFilesIS[iView] = viewFilesIS2[iView] = null;
		}
		for (int iView=0; iView < 0; iView++) {
			addToViewFilesIS[iView] = addToViewFilesIS2[iView] = null;
		}
			
		// Running state is published to the views before launch so they show progress from the
		// start.
		m_isComplete  = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);
		
		execThread.start();



		// Cleared so the view helper does not see a stop request left over from an earlier run.
		m_stopThread[0] = false;
		
			
		// View thread: MAEFileUtils.waitForExecThreadAndUpdateViews gets the launch thread, the
		// process holders, every view array and the stop flag. It can therefore follow the run
		// while execute blocks.
		m_thread[0]= new Thread() {
			
		public void run() {
			MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread,
					viewIsStream, viewStream, 
					viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, 
					beforeViewText, afterViewText,
					procs, addToViewFiles, 
					addToViewFilesIS,addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber,
					execISout,execISerr,
					executableHasViewThatReadsFromStream,
					viewFiles,addToViewStreamFromExec,
					viewText,
					logger, thisObj, m_stopThread, m_thread, tmpDir);
		}
		};
			
		{
			
			// Cleared before the view thread starts, so only the launch thread's post-exit store
			// fills it during this run.
			m_procArr[0]= null;
		}
		
			m_thread[0].start();
		
		// Execute waits for the process first, then for the view thread, so the final view pass
		// sees a finished process.
		try { execThread.join(); } 	catch (Throwable t) {}
			
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
			
			m_thread[0]=null;

			{
				m_procArr[0]= null;
			}
			
				// One more synchronous view update after both threads have ended, so the views
				// hold the final output before the outputs are read.
				MAEFileUtils.checkAndUpdateViews(thisObj, logger, 
				viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText,
				addToViewStream,addToViewStreamViewNumber,
				addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,
				viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText,  viewFiles,
				addToViewFiles,
				executableHasViewThatReadsFromStream,
				execISout,
				execISerr,
				procs);

			// Cancel path: it does the same cleanup as releaseTempResources, plus a debug log of
			// the prefix, before throwing.
			if (m_isCanceled) {
				MAEFileUtils.clearReaders(allTempReaders);
				
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

				if (com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
					
					logger.debug("checking to delete temporary files starting with '"+tempFilePrefix+"'");
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, tempFilePrefix, tmpDir);
					MAEFileUtils.clearFiles(allTempFiles);	 
				}
				
					
				
				beforeCanceledException();
				throw new Exception("Canceled");
			}
			// A launch or wait failure ends the run here, before any output file is opened.
			if (execError[0] != null) {
				releaseTempResources(allTempReaders, tempFilePrefix, tmpDir, allTempFiles);
				setStatus(Status.ERROR);
				throw execError[0];
			}
			
			// Everything below runs in one try, so any exception reaches the shared catch at its
			// end.
			BufferedDataTable[] outputBT = null; {
				try {
				
				/**** OUTPUT FILES ****/
				
				Vector[] dataColumnSpecCreators =
					new Vector[2];
				// One column-spec collector per output port, filled by readDataSpecFromXML and
				// then used to build the containers and final tables.
				for (int i=0; i < 2; i++) {
					dataColumnSpecCreators[i]= new Vector();
				}
				DataColumnSpecCreator dcsc = null;

				// Passed as all false to populateOutputDataTables.
				boolean redoDataTableSpec[] = new boolean[2];
				
				outputBT = new BufferedDataTable[2];
				
				Vector<DataType> outDataTypes = null;
				
				
				
				try {
					// Column types for output 1, in column order; readInOneRow uses them to turn
					// each data line into cells.
					outDataTypes = PythonUtils.readDataSpecFromXML(dataColumnSpecCreators[0], outputSpecFile, logger );
				}
				catch(Exception ex) {
					// The error state is set first, so the outer catch sees m_isError and does not
					// log the views a second time.
					m_isComplete=false;
					m_isCanceled=false;
					m_isRunning=false;
					m_isError=true;
					m_status="Error";
					
				JobHostManager.checkScriptsVariable(logger);
				
				// Lets the view thread finish before notifying, so the error view is complete.
				if (m_thread[0] != null && m_thread[0].isAlive()) {
					 m_thread[0].join();
				}
					
					notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					// Spec file present but unreadable: the parse exception is rethrown. Spec file
					// absent: a "not found" message naming the file is thrown instead.
					if (outputSpecFile.exists()) throw ex;
					throw new Exception("Output file '"+outputSpecFile.toString()+"' not found");
				}
				
		
				// An absent table file throws FileNotFoundException here, which the outer catch
				// turns into an error.
				BufferedReader outFileReader = new BufferedReader(new FileReader(outputFile));
				allTempReaders.add(outFileReader);
				
				boolean contData=true;
				
				// --- skip ahead to the start of the data section
				while (contData) {
					// Skips header lines through the one containing <Data>. If the marker never
					// appears the reader is at end of file, and the row loop below adds no rows.
					String inline = outFileReader.readLine();
	
					
					if (inline == null || inline.indexOf("<Data>") >= 0) {
					
						contData= false;
					}
				}
				
				// Raw spec text is kept for saveInternals.
				m_tableSpecString=MAEFileUtils.readFileIntoString(outputSpecFile);
				
				Vector<DataType> outDataTypes2 = null;
				
				
				try {
					// Same spec handling for output 2, with its own spec file and collector.
					outDataTypes2 = PythonUtils.readDataSpecFromXML(dataColumnSpecCreators[(1 - 1)+1], outputSpecFile2 , logger );
				}
				catch(Exception ex) {
					m_isComplete=false;
					m_isCanceled=false;
					m_isRunning=false;
					m_isError=true;
					m_status="Error";
					
				JobHostManager.checkScriptsVariable(logger);
				
				if (m_thread[0] != null && m_thread[0].isAlive()) {
					 m_thread[0].join();
				}
					
					notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					if (outputSpecFile2.exists()) throw ex;
					throw new Exception("Output file '"+outputSpecFile2.toString()+"' not found");
				}
				
		
				// Second table reader, skipped to its <Data> line in the same way.
				BufferedReader outFileReaderSecond = new BufferedReader(new FileReader(outputFile2));
				allTempReaders.add(outFileReaderSecond);
				
				boolean contDataSecond=true;
				
				while (contDataSecond) {
					String inline = outFileReaderSecond.readLine();
	
					
					if (inline == null || inline.indexOf("<Data>") >= 0) {
					
						contDataSecond= false;
					}
				}
				
				m_table2SpecString=MAEFileUtils.readFileIntoString(outputSpecFile2);

				BufferedDataContainer[] bdc  = new BufferedDataContainer[2];
				
				DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[ 2][];
				
				
				// Creates one container and one column-spec array per output from the collected
				// specs.
				MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
				
				/// --- output processing
						{
				
				// Row-key counter for output 1; output 2 restarts it at 0.
				int rowID=0;
				int colID=0;
				
				
				DataRow dataRowForKeyFirst=null;
				
				
			long prevTimeOutputFirst = System.currentTimeMillis();
			logger.info("Preparing output");		
			
			boolean continueToNextRow=true;

			boolean anyOutput=false;

						{
			rowID=0;
			colID=0;
			
			RowIterator rowIteratorForKeyFirst= null;
			
			HashSet<String> allRowKeysFirst = new HashSet<String>();

			// Input rows are stepped through in lockstep with the output lines; when they run out
			// the value is null.
			if (inData.length > 0) rowIteratorForKeyFirst = inData[0].iterator();
			
			while (continueToNextRow) {
				hasErrorsForLine[0]=false;
				
				dataRowForKeyFirst = (rowIteratorForKeyFirst != null && rowIteratorForKeyFirst.hasNext()) ?  rowIteratorForKeyFirst.next() : null;
				
				
				
				RowKey rk=null;
				
				// Key generation: the first line gets "Row0", and rowID becomes 1 after that row
				// is added, so the next gets "Row1". The while loop skips any key already in the
				// set.
				rk =  new RowKey("Row"+rowID);
				
				while (allRowKeysFirst.contains(rk.toString())) {
					rowID++;
					rk =  new RowKey("Row"+rowID);	
				}
				
				
				allRowKeysFirst.add(rk.toString());
				
			Vector allDataCells = new Vector();
			
			// One line per row. A null line or a line containing </Data> ends this output.
			String inline = outFileReader.readLine();
			

			if (inline ==null || inline.indexOf("</Data>") >= 0) {
				
				continueToNextRow=false;
				anyOutput=true;
			}
			else {
				
				RowKey rkARR[]= new RowKey[] { rk };
				
				// The key travels in an array so readInOneRow can hand back a different key. The
				// row then uses the returned key, while the set keeps the generated Row key.
				PythonUtils.readInOneRow(outDataTypes, inline,  rkARR
				, allDataCells, logger);
				
				rk= rkARR[0];
			}
			
			// Cancellation is polled once per output line. It sets the status and does the same
			// cleanup as the m_isCanceled branch above before throwing.
			boolean isCan=false;
			
	// Cancellation is polled once per output line.
	try {
		exec.checkCanceled();
	}
	catch(CanceledExecutionException cee) {
		isCan=true;
	}
			
	if (isCan) {

		m_isRunning = false;
		m_status="Canceled";
		m_isCanceled=true;
		notifyViews(this);
		releaseTempResources(allTempReaders, tempFilePrefix, tmpDir, allTempFiles);
		beforeCanceledException();
		throw new Exception("Canceled");
	}
	
	
	// Cells are copied in the order readInOneRow appended them; the array length is whatever count
	// it produced.
	if (continueToNextRow) {

					anyOutput=true;

				// --- this creates a DataTable for the output

				DataCell[] dc = new DataCell[allDataCells.size()];

				int i=0;

				Enumeration en = allDataCells.elements();

				while (en.hasMoreElements()) {

					dc[i] = (DataCell)en.nextElement();
					i++;					
				}

				DataRow row = new DefaultRow(rk, dc);
				
				
				
				{
					
					bdc[0].addRowToTable(row);
					rowID++;
					// Updates the per-output error summary from this line's flag.
					if (hasErrorsForLine[0]) {
						hasErrors[0]=true;
					}
					
					if (hasAllErrors[0] && !hasErrorsForLine[0]) { hasAllErrors[0]=false;
					}
				}

				}

			}
			
			}
			
			// Error path: it marks the node failed, lets the view thread finish, then notifies,
			// logs the views and throws.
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

			logger.info("Finished preparing output: time "+(((double)System.currentTimeMillis()-(double)prevTimeOutputFirst)/1000)+" seconds");


DataRow dataRowForKeySecond=null;

long prevTimeOutputSecond = System.currentTimeMillis();
logger.info("Preparing output");		

boolean continueToNextRowSecond=true;

boolean anyOutputSecond=false;

{
// Second output gets its own key counter and key set, so both tables start at "Row0".
rowID=0;
colID=0;

RowIterator rowIteratorForKeySecond= null;

HashSet<String> allRowKeysSecond = new HashSet<String>();

if (inData.length > 0) rowIteratorForKeySecond = inData[0].iterator();

while (continueToNextRowSecond) {
	hasErrorsForLine[1]=false;
	
	// Same lockstep walk over input 0 as for the first output.
	dataRowForKeySecond = (rowIteratorForKeySecond != null && rowIteratorForKeySecond.hasNext()) ?  rowIteratorForKeySecond.next() : null;
	
	RowKey rk=null;
	
	rk =  new RowKey("Row"+rowID);
	
	while (allRowKeysSecond.contains(rk.toString())) {
		rowID++;
		rk =  new RowKey("Row"+rowID);	
	}
	
	
	allRowKeysSecond.add(rk.toString());
	  
Vector allDataCells = new Vector();

String inline = outFileReaderSecond.readLine();


// End of output 2 is detected the same way, by a null line or </Data>.
if (inline ==null || inline.indexOf("</Data>") >= 0) {
	
	continueToNextRowSecond=false;
	anyOutputSecond=true;
}
else {
	
	RowKey rkARR[]= new RowKey[] { rk };
	
	PythonUtils.readInOneRow(outDataTypes2, inline,  rkARR
			, allDataCells, logger);
	
	rk= rkARR[0];
}

boolean isCan=false;

try {
	exec.checkCanceled();
}
catch(CanceledExecutionException cee) {
	isCan=true;
}

if (isCan) {

	m_isRunning = false;
	m_status="Canceled";
	m_isCanceled=true;
	notifyViews(this);
	// Same cancel handling as for output 1.
	releaseTempResources(allTempReaders, tempFilePrefix, tmpDir, allTempFiles);
	beforeCanceledException();
	throw new Exception("Canceled");
}

	
	if (continueToNextRowSecond) {
		anyOutputSecond=true;
	
		// --- this creates a DataTable for the output
		
		{
			DataCell[] dc = new DataCell[allDataCells.size()];
			
			int i=0;
			
			
			Enumeration en = allDataCells.elements();
			while (en.hasMoreElements()) {
				dc[i] = (DataCell)en.nextElement();
				i++;
				
			}
			
			DataRow row = new DefaultRow(rk, dc);
			{
				bdc[1].addRowToTable(row);
				rowID++;
				if (hasErrorsForLine[(1 - 1)+1]) {
					hasErrors[(1-1)+1]=true;
				}
				
				if (hasAllErrors[(1-1)+1] && !hasErrorsForLine[(1 - 1)+1]) { hasAllErrors[(1-1)+1]=false;
				}
			}
		}
	}
	
}
}

// Same error path as for output 1, applied to output 2.
if (!anyOutputSecond) {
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

logger.info("Finished preparing output: time "+(((double)System.currentTimeMillis()-(double)prevTimeOutputSecond)/1000)+" seconds");
		}
		////  END of output processing
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

				// Reached after populateOutputDataTables has filled outputBT. The success cleanup
				// matches releaseTempResources, with a debug log of the prefix.
				MAEFileUtils.clearReaders(allTempReaders);
				
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

				if (com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
					
					logger.debug("checking to delete temporary files starting with '"+tempFilePrefix+"'");
					
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, tempFilePrefix, tmpDir);
					
					MAEFileUtils.clearFiles(allTempFiles);	
				}

				// Final status is published before returning the tables; m_exec is dropped so the
				// finished context is not held.
				exec.setProgress(1.0, "Finished");
				m_isRunning = false;
				m_status="Finished";
				m_isComplete = true;
				notifyViews(this);
				
				m_exec=null;
				
				m_endOfExecutionTime = System.currentTimeMillis();

				return outputBT;
				}
				catch(Exception ex) {
					// A missing output, an unreadable table file or a bad row ends as an error, and
					// readers, view streams and temp files are released as on cancel.
					if (!m_isCanceled) {
						// If the node is already in error, a specific handler has already logged
						// the views. On cancel, cleanup has already run. The exception is rethrown
						// in every case.
						if (!m_isError) {
							setStatus(Status.ERROR);
							MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
						}
						releaseTempResources(allTempReaders, tempFilePrefix, tmpDir, allTempFiles);
					}
					throw ex;
				}
		}

		
	}
}
	
	/**
	 * Both output specs are null: the columns are known only from the spec files the script writes
	 * during execute.
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		
		DataTableSpec[] dts	= new DataTableSpec[2];		
		for (int i=0; i < 2; i++) {
			dts[i] = null;
		}
			
		
		return dts;

	}

	// --- KNIME Settings Methods
	@SuppressWarnings("unchecked")
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		// Only the script and the plugin's bundle version are stored; view text and status go
		// through saveInternals.
		settings.addString(CFG_PYTHON_SCRIPT, 
				m_pythonScript);
		
		settings.addString("draralin_plugin_version", com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
		
	}

	@SuppressWarnings("unchecked")
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		
		// --- display the versions
		// --- get the version that is stored
		String loadedVersionString="";
		
		// A missing version key is tolerated and treated as an empty string.
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		}
		catch(Exception e) {}
		
		// --- get the current version
		try {
			String currentVersionString = com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");

			// Version differences are only logged; loading continues with the same keys.
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes v10036, current version='"+
						currentVersionString+"'");
			}
			else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+
							currentVersionString+"'");					
				}
			}
		}
		catch(Exception e) {}
				
		// The script key is required: a missing key throws InvalidSettingsException and loading
		// stops.
		m_pythonScript = settings.getString(CFG_PYTHON_SCRIPT);

		
		// Optional block: the first missing key leaves that field and every field after it in the
		// block unchanged.
		try {
			int i=0;
			while (i < 1) {
				viewText[i] = settings.getString("view_"+i);
				beforeViewText[i] = settings.getString("bview_"+i);
				afterViewText[i] = settings.getString("aview_"+i);
				viewTextIsHTML[i] = settings.getBoolean("hview_"+i);
				i++;
			}

			// --- internal data --- //
			
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");

			// END: internal data

		}
		catch(InvalidSettingsException ex) {}
		
	}

	/**
	 * Version checks only log. The only hard requirement is that the script key can be read.
	 */
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// --- get the version that is stored
		String loadedVersionString="";
		
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		}
		catch(Exception e) {}
		
		// --- get the current version
		try {
			String currentVersionString = com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");

			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+
						currentVersionString+"'");
			}
			else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+
							currentVersionString+"'");					
				}
			}
		}
		catch(Exception e) {}
		
		// Read only so that a missing script key fails validation; the value itself is not used.
		String s= settings.getString(CFG_PYTHON_SCRIPT);
		
	}
	
	@SuppressWarnings("unchecked")
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		try {

			// Restores status flags, view text and spec strings from internalData.xml in the
			// node's internals directory. An absent file leaves the current values as they are.
			final File f = new File(nodeInternDir, "internalData.xml");
			
			if (!f.exists()) {
				return;
			}
			
			final FileInputStream fis = new FileInputStream(f);

			// The stream is closed right after parsing and before any key is read.
			final NodeSettingsRO config = NodeSettings.loadFromXML(fis);
			fis.close();

			// --- internal data --- //
			
			m_status = config.getString("status_setting");
			// These status keys are required. A missing one throws InvalidSettingsException, which
			// is rethrown below as an IOException.
			m_isRunning = config.getBoolean("isrunning_setting");
			m_isCanceled = config.getBoolean("iscanceled_setting");
			m_isComplete = config.getBoolean("iscomplete_setting");
			m_isError = config.getBoolean("iserror_setting");
			
			int i= 0;
			
				while (i < 1) {
				try {
					// Each view's sub-config is optional; a missing or partial one leaves the
					// remaining fields of that view unchanged.
					Config subConfig = config.getConfig("view_"+i);
					viewText[i] = subConfig.getString("view");
					beforeViewText[i] = subConfig.getString("bview");
					afterViewText[i] = subConfig.getString("aview");
					viewTextIsHTML[i] = subConfig.getBoolean("hview");
				}
				catch(Exception ex) {}
				i++;
			}
			
			NodeSettingsRO settings = config;
			
			// Each spec string is optional, so a file without one keeps the current value.
			try {
				m_tableSpecString = settings.getString(CFG_TABLE_SPEC_STRING);
			}
			catch(InvalidSettingsException e) {

			}
			
			try {
				m_table2SpecString = settings.getString(CFG_TABLE2_SPEC_STRING);
			}
			catch(InvalidSettingsException e) {
				
			}
			
			// END: internal data

		} catch (InvalidSettingsException e) {
			// The settings exception is wrapped as the cause, because this method may only throw
			// IOException or a cancel.
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		
		// Writes status flags, each view's text and the two spec strings to internalData.xml,
		// mirroring the keys loadInternals reads.
		final Config config = new NodeSettings("Python12_internal");

		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		{ // --- save the contents of the viewers

		for (int i=0; i < 1; i++) {
		
		Config subConfig = config.addConfig("view_"+i);
		
		if (viewText[i] != null) {
			// Removes form-feed characters (code 12), which XML 1.0 does not allow in text. This
			// also changes viewText in memory; null text is saved as an empty string.
			viewText[i] = viewText[i].replaceAll((char)12+"", "");

			subConfig.addString("view", viewText[i]);
		}
		else {
			subConfig.addString("view", "");
		}
		
		subConfig.addBoolean("hview", viewTextIsHTML[i]);
		
		if (beforeViewText[i] != null) {
			subConfig.addString("bview", beforeViewText[i]);
		}
		else {
			subConfig.addString("bview", "");			
		}
		
		if (afterViewText[i] != null) {
			subConfig.addString("aview", afterViewText[i]);
		}
		else {
			subConfig.addString("aview", "");			
		}
		
		}
		
		}

		{ // --- save the table properties
			// The spec strings sit at the top level of the same config, next to the status keys.
			Config settings = config;
			
			settings.addString(CFG_TABLE_SPEC_STRING, m_tableSpecString);
			
			settings.addString(CFG_TABLE2_SPEC_STRING, m_table2SpecString);
			
		}
		
		// Same file name that loadInternals looks for.
		final File f = new File(nodeInternDir, "internalData.xml");
		final FileOutputStream fos = new FileOutputStream(f);
		
		config.saveToXML(fos);
	}
}
