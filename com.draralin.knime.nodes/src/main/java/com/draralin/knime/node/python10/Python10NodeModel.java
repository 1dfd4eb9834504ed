/*
 * Runs a user-written Python script on the node's single input table by writing the table, the
 * script and the current flow variables to temp files, then launching a helper script as a
 * separate process. execute starts one thread that builds the command and waits on the process,
 * and a second thread that waits on the first while feeding output into the node's one view. The
 * per-view arrays (text, stream flags, input streams) are shared by execute, clearProc, reloadProc
 * and the view helpers. Settings carry the script, and internals carry the view text and
 * run-status flags, so a reopened workflow shows its last output.
 */
package com.draralin.knime.node.python10;

import com.draralin.knime.node.python.PythonUtils;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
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

public class Python10NodeModel extends SchroNodeModel {

	/**
	 * Set to this at the end of the constructor, because inside the anonymous Thread classes in
	 * execute the keyword this refers to the thread, not the model.
	 */
	Python10NodeModel thisObj = null;

	/**
	 * Passed to PythonUtils.writeTableToXML when the input table is serialized.
	 */
	static String nodeName = "Python10";

	/**
	 * Formats the current time as hour:minute:second followed by month.day.year; if the pattern
	 * formatter throws, it falls back to the locale's short-date, long-time format. Used only to
	 * stamp the launch log line.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime()); 
		} catch (Exception ex) { 
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	// the process running the application
	Process[] procs = new Process[1];
	// use the winrun wrapper for windows
	boolean[] useWinRun = new boolean[1];  
	// use the sh for windows
	boolean[] useWinSh = new boolean[1];  
	// use no run wrapper for windows
	boolean[] useWinNothing = new boolean[1];
	/**
	 * Starts true and the constructor sets it true again; it is handed to every view helper in
	 * MAEFileUtils.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[] { true };
		
	/**
	 * Each of these is a one-element array, or zero-length for the addTo ones, because this node
	 * has exactly one view. Arrays let the same objects be handed to MAEFileUtils helpers and
	 * threads, so a change to element 0 made there is seen by the model.
	 */
	int[] viewStreamFromExec = new int[1];  
	int[] addToViewStreamFromExec = new int[0];
	/**
	 * execute sets element 0 to 2 before launching; the helpers that receive it interpret the
	 * value.
	 */
	int[] viewStream = new int[1];         
	int[] addToViewStream = new int[0];
	int[] addToViewStreamViewNumber = new int[0];
	/**
	 * execute sets element 0 to true before launching, marking the single view as stream-backed.
	 */
	boolean[] viewIsStream = new boolean[1];
	boolean[] addToViewIsStream = new boolean[0];
	/**
	 * Reset to null at the start of each execute.
	 */
	File[] viewFiles = new File[1];
	File[] addToViewFiles = new File[0];

	/**
	 * The super call declares one input port and zero output ports, which is why execute returns
	 * an empty table array.
	 */
	protected Python10NodeModel() {
		super(1, 0);    // number of input ports required by this node
						// and number of output ports required
		useWinSh[0] = false;
		useWinNothing[0] = false;
		executableHasViewThatReadsFromStream[0] = true;

		// default script shown in the dialog
		m_pythonScript = "## Available scripting variables:" + MAEFileUtils.newline +
			"##     inData[0] - input DataTable 0" + MAEFileUtils.newline +
			"##" + MAEFileUtils.newline +
			"## Example starter script:" + MAEFileUtils.newline +
			"##" + MAEFileUtils.newline +
			"## dts = inData[0].getDataTableSpec()" + MAEFileUtils.newline +
			"## inputColumnIndex= dts.findColumnIndex(\"input_column_name\")" + MAEFileUtils.newline +
			"##" + MAEFileUtils.newline +
			"## iterator = inData[0].iterator()" + MAEFileUtils.newline +
			"## while iterator.hasNext():" + MAEFileUtils.newline +
			"##     row = next(iterator)" + MAEFileUtils.newline +
			"##     cell = row.getCell(inputColumnIndex)" + MAEFileUtils.newline +
			"##" + MAEFileUtils.newline +
			"##     newStringCell = StringCell(\"some string\")" + MAEFileUtils.newline +
			"##     newIntCell = IntCell(100)" + MAEFileUtils.newline +
			"##     newDoubleCell = DoubleCell(99.9)" + MAEFileUtils.newline +
			"##" + MAEFileUtils.newline +
			"##     newRow = AppendedColumnRow(row, [newStringCell, newIntCell, newDoubleCell])" + MAEFileUtils.newline +
			"##     outContainer[0].addRowToTable(newRow)" + MAEFileUtils.newline +
			"##" + MAEFileUtils.newline +
			"## Default script:" + MAEFileUtils.newline +
			"##" + MAEFileUtils.newline +
			"cols = len(inData[0].getDataTableSpec().allColumns)" + MAEFileUtils.newline +
			"iterator = inData[0].iterator()" + MAEFileUtils.newline +
			"while iterator.hasNext():" + MAEFileUtils.newline +
			"    row = next(iterator)" + MAEFileUtils.newline +
			"    for i in range(0, cols):" + MAEFileUtils.newline +
			"        print('%s\t' % row.getCell(i), end='')" + MAEFileUtils.newline +
			"    print()" + MAEFileUtils.newline;

		// Every per-view text starts as an empty string and every flag as false, so the view and
		// saveInternals start from empty text rather than null.
		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}

		// The addTo stream arrays are zero-length; the others have one null slot that execute
		// clears again before each run.
		viewFilesIS = new InputStream[1];
		viewFilesIS2 = new InputStream[1];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];
		execISout = new InputStream[1];
		execISerr = new InputStream[1];

		// m_thread[0] holds the view-updater thread while execute runs and is null otherwise;
		// m_procArr[0] receives the finished process from the execution thread.
		m_thread = new Thread[1];
		m_thread[0] = null;
		m_procArr = new Process[1];
		m_procArr[0] = null;

		// Must come after the arrays above are built, since threads and helpers reach them through
		// this reference.
		thisObj = this;
	}
	
	/**
	 * Delegates to MAEFileUtils.clearProc with every view array; only when that call returns true
	 * are the views notified.
	 */
	public void clearProc(int procNum) {
		boolean sendNotification = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
		if (sendNotification) {
			notifyViews(thisObj);
		}
	}
		
	/**
	 * Delegates to MAEFileUtils.reloadProc with the view arrays plus the file arrays, stream flags
	 * and procs, so the helper can rebuild the view from the process and files.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}
	////////////////////////
	// Special Variables //
	///////////////////////
	static String CFG_PYTHON_SCRIPT = "python_script";
	/**
	 * Written verbatim to the temp .py file on each run and saved under CFG_PYTHON_SCRIPT; the
	 * constructor's default prints every cell of every row, tab-separated, one row per line.
	 */
	public String m_pythonScript;
	/**
	 * Static, so every instance of this node logs through the same logger.
	 */
	public static NodeLogger logger = NodeLogger.getLogger(Python10NodeModel.class);

	/**
	 * One flag per view, set false in the constructor.
	 */
	public boolean[] viewShouldLogOnError;

	/**
	 * Cleared at the start of each run and stored as "hview" in settings and internals.
	 */
	public boolean[] viewTextIsHTML;

	/**
	 * Stored as "bview"; null is saved as an empty string.
	 */
	public String[] beforeViewText;
      // text to appear before the view contents
	public String[] viewText;
      // text to appear for the view
	public String[] afterViewText;
      // text to appear after the view contents

	public long m_endOfExecutionTime = 0;

	// multiple connections to viewable objects
	public InputStream[] viewFilesIS;
	/**
	 * Both stream arrays are set to null before a run and closed by closeAllViewInputStreams on
	 * every exit path after the threads finish.
	 */
	public InputStream[] viewFilesIS2;
	
	/**
	 * Zero-length for this node, so loops over them do nothing.
	 */
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;
	// multiple connections to viewable objects
	
	// standard streams
    public InputStream[] execISout;
    /**
     * Closed on the cancel, error and success paths of execute.
     */
    public InputStream[] execISerr;

	/**
	 * Joined by execute after the execution thread ends, then set back to null.
	 */
	Thread[] m_thread;
	/**
	 * Passed to the view updater, which gets the process through element 0 once the execution
	 * thread has stored it.
	 */
	public Process[] m_procArr;

    /**
     * {@inheritDoc}
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        int port;
        // Matches the single input port declared in the constructor.
        final int inPorts = 1;

        // variables for parsing smiles
		final HashMap[] smilesColToMolCol = new HashMap[inPorts];

        for (port = 0; port < inPorts; port++) {
            smilesColToMolCol[port] = new HashMap();
        }
        // end of variables for parsing smiles
         
        String newline = MAEFileUtils.newline;

		// Emptied so job ids gathered by an earlier run are not waited on again.
		allJobIdsToWaitFor.removeAllElements();  // reset Jobs

        // Collects every temp file created for this run so each exit path can delete them when the
        // "delete.temp" preference is true.
        final Vector<File> allTempFiles = new Vector<File>();
		final Vector<Reader> allTempReaders = new Vector<Reader>();
        // The temp directory comes from the "temp.dir" preference; if it is missing or not a
        // directory, execute throws before writing anything.
        String tmpDirPath = DraralinUIPlugin.getDefault().getPreferenceStore().
        getString("temp.dir");
          
        final File tmpDirFile = new File(tmpDirPath);
        if(!(tmpDirFile.exists() && tmpDirFile.isDirectory())) {
            throw new Exception("Temporary Directory '" + tmpDirPath + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }

        // clear the view texts
        for (int i = 0; i < 1; i++) {
            // Clears the previous run's output so the view does not show stale text while the new
            // process starts.
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = false;
        }

        // Draralin dir
        String draralinVar = MAEFileUtils.getenv("DRARALIN");
        // When the environment variable is unset, the node is marked as errored and the views are
        // notified before throwing, so the view shows the error state and not "Running".
        if(draralinVar == null) {
        	FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
            notifyViews(this);
    		throw(e);
        }
        // Draralin dir
        draralinVar += MAEFileUtils.separator;
        
        final String tempFilePrefix;

        File inTableFile=null, inPyFile=null;

        // The input table is serialized by PythonUtils into a ".table" temp file; the helper also
        // receives allTempFiles and the temp directory.
        inTableFile = File.createTempFile("Python10_", ".table", tmpDirFile); 
        allTempFiles.add(inTableFile);
        PythonUtils.writeTableToXML(inData[0], inTableFile.getAbsolutePath(), allTempFiles, tmpDirFile, nodeName);
        
        // createTempFile reserves a unique name, the empty file is deleted, and writeStringToFile
        // then writes the script under that name.
        inPyFile = File.createTempFile("Python10_in_", ".py", tmpDirFile);
        inPyFile.delete();
        allTempFiles.add(inPyFile);
        MAEFileUtils.writeStringToFile(inPyFile, m_pythonScript);

        // Five random ASCII characters make the prefix unique per run, for example
        // "Python10_tmp_aB3xQ_". It is passed to the script, and cleanup deletes every file in the
        // temp directory whose name starts with it.
        tempFilePrefix = "Python10_tmp_" + MAEFileUtils.randomAsciiString(5) + "_";
        
        // All flow variables visible to the node are written to a ".flow" file whose path is
        // passed to the script.
        File flowVariableFile = File.createTempFile("Python10_flowvariable_", ".flow", tmpDirFile); 
        allTempFiles.add(flowVariableFile);
        Map<String, FlowVariable> flow_variable_map = getAvailableFlowVariables();
        MAEFileUtils.writeFlowVariableFile(flow_variable_map, flowVariableFile, logger);

        
        // Final copies, because the anonymous thread classes below can only capture final locals.
        @SuppressWarnings("hiding")
		final String tmpDirPath_finExec = tmpDirPath;
        @SuppressWarnings("hiding")
		final File tmpDir = tmpDirFile;
        // Kept while the run is in progress and cleared on the success path.
        this.m_exec = exec;


        final String cmdlines[] = new String[1];
        
        final boolean[] hasErrors = new boolean[0];
        final boolean[] hasAllErrors = new boolean[0];
        final boolean[] hasErrorsForLine = new boolean[0];

        final boolean[] redoDataTableSpec = new boolean[0]; 

        for (int errorIndex = 0; errorIndex < hasErrors.length; errorIndex++) {
        	hasErrors[errorIndex] = false;
        	hasAllErrors[errorIndex] = true;
        	hasErrorsForLine[errorIndex] = false;
        }         

        // Clears any process left from a previous run before the new one is stored.
        for (int i = 0; i < 1; i++) {
			procs[i] = null;
        }

        // Resets the single view's stream state before execute configures it again below.
        for (int i = 0; i < 1; i++) {
			viewStreamFromExec[i] = 0;
			viewStream[i] = 0;
	        viewIsStream[i] = false;
	        viewFiles[i] = null;
        }

        // The addTo arrays are zero-length, so this loop iterates zero times for this node.
        for (int i = 0; i < addToViewStreamFromExec.length; i++) {
			addToViewStreamFromExec[i] = 0;
			addToViewStream[i] = 0;
			addToViewStreamViewNumber[i] = 0;
	        addToViewFiles[i] = null;
	        addToViewIsStream[i] = false;
        }

		// Arguments in order are the helper-script command, then the quoted script path, temp
		// directory, file prefix and flow-variable file, then unquoted 1 and 0, then the quoted
		// table path. The trailing empty and space pieces only add spaces at the end.
		cmdlines[0] =  
			MAEFileUtils.prepareScriptCmd("pythonNodeScript.py") + " '" + inPyFile.getAbsolutePath() + "' '" + 
			tmpDirPath
		 + "' '" + 
			tempFilePrefix
		 + "' '" + 
			flowVariableFile.getAbsolutePath()
		 + "' " + 
			"1"
		 + " " + 
	     "0"
		 + " '" + 
        	inTableFile.getAbsolutePath()
		 + "' " + 
		    ""
		 + " " + 
		     " "
			 + " " +  ""; 

        final BufferedDataTable[] finData = inData;

		// One-slot holder that lets the thread pass an IOException back to execute, which rethrows
		// it after the joins.
		final IOException[] execError = new IOException[1];
		// Builds the final argument array, launches the process in the temp directory and blocks
		// until it exits; an InterruptedException is only printed, so execute then continues as if
		// the run had ended.
		Thread execThread = new Thread() {
			public void run() {  // execution thread body
				try {
    	        Process proc = null; 

				int rowNumber = 1;
				long startTime = System.currentTimeMillis();
		       
				logger.info(getDateString() + ": Running cmdline[0]='=" + cmdlines[0] + "'");

				// Makes sure the helper script exists in the script temp location before the
				// command that names it is run.
				MAEFileUtils.loadFileToScriptTempIfNotExists("pythonNodeScript.py", logger);

				String[] execArgs = { cmdlines[0] };
				// On Windows one wrapper is chosen by the flags in this order: useWinRun,
				// useWinNothing, useWinSh, and otherwise run.bat.
				if(MAEFileUtils.isWindows) {
					if(useWinRun[0]) {
						// Drops everything up to and including the first "run ", for example "x
						// run y" becomes "y", before prefixing the winrun.bat path.
						if(execArgs[execArgs.length-1].indexOf("run ") >= 0) {
							execArgs[execArgs.length-1] = 
								execArgs[execArgs.length-1].substring(execArgs[execArgs.length-1].indexOf("run ")+4);
						}
						MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
						MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
						execArgs = new String[] { 
								"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " +
								execArgs[execArgs.length-1]};
					} else if (useWinNothing[0]) {
						execArgs[execArgs.length-1] = execArgs[execArgs.length-1];
						execArgs = new String[] { execArgs[execArgs.length-1] };
					} else if (useWinSh[0]) {								
						// Writes the converted command into a temp .sh file, which is added to the
						// cleanup list, and runs it as "sh" with the file path in double quotes.
						File shFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
						allTempFiles.add(shFile);
						FileWriter fw = new FileWriter(shFile);
						fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length-1]));
						fw.close();
						execArgs[execArgs.length-1] = "sh \"" + shFile.getAbsolutePath() + "\"";
					} else {
						// Converts the file names in the command, then prefixes the quoted run.bat
						// path built from the DRARALIN_KNIME_SCRIPTS variable.
						execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);                        
						MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
						execArgs = new String[] {
								"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " +
								execArgs[execArgs.length-1]};
					}
					logger.info("WINDOWS: '" + execArgs[execArgs.length-1] + "'");
				}
				// A single-element argument array goes through MAEFileUtils.exec as one string; a
				// longer one goes to Runtime.exec as separate arguments.
				if(execArgs.length == 1) {
					proc = MAEFileUtils.exec(execArgs[0], /* envp */ null, /* workingDir */ tmpDir);        
				} else {
					proc = Runtime.getRuntime().exec(execArgs, /* envp */ null, /* workingDir */ tmpDir); 
				}	
				// Stored before waitFor so helpers holding procs can reach the live process while
				// this thread blocks.
				procs[0] = proc;

				proc.waitFor();
						
				// On cancel the thread returns without logging the elapsed time and without
				// publishing the process to m_procArr.
				if(m_isCanceled) {
					return;
				}
				logger.info("Completed time " + ((System.currentTimeMillis() - startTime)/1000.0) + " seconds");
				// Publishes the finished process to the view updater through the shared array.
				m_procArr[0] = proc;
								
				} catch(IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch(InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		};
    
        // set up the component arrays
        for (int i = 0; i < 1; i++) {
            // The single view is set up to read from a stream, with stream code 2 and exec index
            // 0.
            viewIsStream[i] = true;
        }
        for (int i = 0; i < 1; i++) {
            viewStream[i] = 2;
        }
        for (int i = 0; i < 1; i++) {
            viewStreamFromExec[i] = 0;
        }
        for (int i = 0; i < 1; i++) {
            viewText[i] = "";
        }
        // done setting up the component arrays
        
        for (int i = 0; i < viewFilesIS.length; i++) {
            viewFilesIS[i] = null;
            viewFilesIS2[i] = null;
        }
        
        for (int i = 0; i < addToViewFilesIS.length; i++) {
            addToViewFilesIS[i] = null;
            addToViewFilesIS2[i] = null;
        }
	
	// Status is set to running and views are notified before the thread starts, so the view shows
	// "Running..." from the first update.
	m_isComplete = false;
	m_isRunning = true;
	m_isCanceled = false;
	m_isError = false;
	m_status = "Running...";
	notifyViews(this);
	
	execThread.start();

	// Cleared before the updater starts, so a stop request left from an earlier run does not end
	// it at once.
	m_stopThread[0] = false;
	// waits for the execution thread and keeps the views updated
	m_thread[0] = new Thread() {
		public void run() {
		MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);

		}
	};

	m_procArr[0] = null;
        
	m_thread[0].start();
		
		// Any Throwable from the join is swallowed, so execute still waits for the updater and
		// then reaches the cancel and error checks.
		try {
			execThread.join();
			
		} catch (Throwable t) {
		}

		if (m_thread[0] != null) {  
			m_thread[0].join();
		}

		m_thread[0] = null;
		m_procArr[0] = null;
        
    	// One last view refresh after both threads have ended, so output written after the
    	// updater's last pass is still shown.
    	MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
    
        // Cancel path: closes readers and view streams, deletes temp files if the preference says
        // so, then throws.
        if(m_isCanceled) {
	    	MAEFileUtils.clearReaders(allTempReaders);

            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
 
            
			if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '" + tempFilePrefix + "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, tempFilePrefix, tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
            	
            beforeCanceledException();
            throw new Exception("Canceled");
		}
        // Launch failure path: same cleanup as cancel, then sets ERROR status and rethrows the
        // original IOException.
        if(execError[0] != null) {
	    	MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, tempFilePrefix, tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
            setStatus(Status.ERROR);
            throw execError[0];
		}
        
        DataColumnSpecCreator dcsc = null;

        // With no output ports, these arrays are empty, so the populate helpers get empty arrays
        // and execute returns a zero-length table array.
        BufferedDataTable[] outputBT = { };

        // start dataTableSpec
        Vector[] dataColumnSpecCreators = new Vector[outputBT.length];

        for (int i = 0; i < dataColumnSpecCreators.length; i++) {
            dataColumnSpecCreators[i] = new Vector();
        }
        // stop dataTableSpec

        BufferedDataContainer[] bdc = { };
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[0][];
        
    		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
		
        int rowID=0;
        int colID=0;
    		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

    	// Success path cleanup mirrors the cancel and error paths, so each exit closes streams and
    	// honours "delete.temp".
    	MAEFileUtils.clearReaders(allTempReaders);

        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
 
        
		if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '" + tempFilePrefix + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, tempFilePrefix, tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
    	
    	// Progress, flags and views are updated before m_exec is cleared and the end time is
    	// recorded.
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
    protected void reset() {
    	// node needs no action here
    }

    /**
     * {@inheritDoc}
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) 
            throws InvalidSettingsException {

		// Collected messages would be joined with " and ", for example a, b and c give "a and b
		// and c"; the method then returns null as its spec array.
		Vector<String> invalidSettingsStrings = new Vector<String>();
		if(!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			Enumeration invalidEnum = invalidSettingsStrings.elements();
			while(invalidEnum.hasMoreElements()) {
				String invalidSetting = (String)invalidEnum.nextElement();
				if(invalidEnum.hasMoreElements()) {
					invString += invalidSetting + " and ";
				} else {
					invString += invalidSetting;
				}
			}
			throw new InvalidSettingsException(invString);
		}
        return null;
    }

    /**
     * {@inheritDoc}
     */
    protected void saveSettingsTo(final NodeSettingsWO settings) {

    	// Only the script and the plugin bundle version go into settings; view text and status are
    	// saved by saveInternals.
    	settings.addString(CFG_PYTHON_SCRIPT, m_pythonScript);
        
        // The Bundle-Version header of the plugin bundle, stored so a later load can log a version
        // mismatch.
        String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
   	 	settings.addString("draralin_plugin_version", currentVersionString);
        
    }

    /**
     * {@inheritDoc}
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

        // A missing version key leaves the empty string, and the block below then logs the
        // older-node message. Any exception in either block is swallowed, so version checks only
        // log and never stop the load.
        String loadedVersionString = "";
        try {
        	loadedVersionString = settings.getString("draralin_plugin_version");
        } catch(Exception e) { // do nothing
        }
        try {
        	String currentVersionString = 
        		DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if(loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
            	logger.info("Loading node created before Draralin nodes v10036, current version='" + 
            			currentVersionString + "'");
            } else if(!currentVersionString.equals(loadedVersionString)) {
            	logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" +
            			currentVersionString + "'");
            }
        } catch(Exception e) {
        }

        // The only required key: if it is missing, getString throws InvalidSettingsException and
        // the load fails.
        m_pythonScript = settings.getString(CFG_PYTHON_SCRIPT);

		// View and status keys are optional here: the first missing key throws, and the catch
		// keeps every value assigned before that key.
		try {

			// load the HTML and text storage for the views
		    for (int i = 0; i < 1; i++) {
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

		} catch(InvalidSettingsException ise) {
		}

    }

    /**
     * {@inheritDoc}
     */
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

        // Same version logging as loadValidatedSettingsFrom; it never fails validation.
        String loadedVersionString = "";
        try {
        	loadedVersionString = settings.getString("draralin_plugin_version");
        } catch(Exception e) { // do nothing
        }
        try {
        	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if(loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
            	logger.info("Validating node that was created before Draralin nodes v10036, current version='" + 
            			currentVersionString + "'");
            } else if(!currentVersionString.equals(loadedVersionString)) {
            	logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" +
            			currentVersionString + "'");
            }
        } catch(Exception e) {
        }

        // Validation requires only that the script key is present; the value is discarded.
        settings.getString(CFG_PYTHON_SCRIPT);

    }
    
    /**
     * {@inheritDoc}
     */
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

	// A missing internalData.xml returns early and keeps the current state. A missing status key
	// is rethrown as an IOException with the settings error as its cause, while a failure in a
	// view sub-config is swallowed for that view alone.
	try {
	    File f = new File(nodeInternDir, "internalData.xml");
	    Config config ;
	    if (f.exists()) {

		FileInputStream fis = new FileInputStream(f);
		config = (Config) NodeSettings.loadFromXML(fis);
		fis.close();
	    } else {
		return;
	    }

    	m_status = config.getString("status_setting");
    	m_isRunning = config.getBoolean("isrunning_setting");
    	m_isCanceled = config.getBoolean("iscanceled_setting");
    	m_isComplete = config.getBoolean("iscomplete_setting");
    	m_isError = config.getBoolean("iserror_setting");

		for (int i = 0; i < 1; i++) {
		    try {
				Config subConfig = config.getConfig("view_" + i);
				viewText[i] = subConfig.getString("view");
				beforeViewText[i] = subConfig.getString("bview");
				afterViewText[i] = subConfig.getString("aview");
	            	viewTextIsHTML[i] = subConfig.getBoolean("hview");
			} catch(Exception e) { 
			}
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
    protected void saveInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

	// Writes status flags plus a "view_0" sub-config holding view, hview, bview and aview, with
	// null texts saved as empty strings.
	Config config = new NodeSettings("Python10_internal");
	config.addString("status_setting", m_status);
	config.addBoolean("isrunning_setting", m_isRunning);
	config.addBoolean("iscanceled_setting", m_isCanceled);
	config.addBoolean("iscomplete_setting", m_isComplete);
	config.addBoolean("iserror_setting", m_isError);

		for (int i = 0; i < 1; i++) {
		    Config subConfig = config.addConfig("view_" + i);

		    if(viewText[i] != null) {
		    	// Form feed is not a legal XML 1.0 character, so it is removed before the text
		    	// goes into the XML file; the field itself is also updated.
		    	viewText[i] = viewText[i].replaceAll(String.valueOf('\f'), "");
				subConfig.addString("view", viewText[i]);
		    } else {
				subConfig.addString("view", "");
		    }
		    subConfig.addBoolean("hview", viewTextIsHTML[i]);
		    if(beforeViewText[i] != null) {
				subConfig.addString("bview", beforeViewText[i]);
		    } else {
				subConfig.addString("bview", "");
		    }
		    if(afterViewText[i] != null) {
				subConfig.addString("aview", afterViewText[i]);
		    } else {
				subConfig.addString("aview", "");
		    }
		}

	Config settings = config;

	// Same file name that loadInternals reads back.
	File f = new File(nodeInternDir, "internalData.xml");

	FileOutputStream fos = new FileOutputStream(f);
	config.saveToXML(fos);

    }

}
