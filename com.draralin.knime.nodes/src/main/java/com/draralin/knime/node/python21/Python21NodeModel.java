/*
 * Runs a user-supplied Python script as an external process over two input tables and turns what
 * the script writes back into one output table for a KNIME node. execute writes both inputs, the
 * script and the flow variables into temp files and builds one command line for a helper script. A
 * worker thread runs that command while a second thread feeds the node's single view from the
 * process output. The calling thread joins both threads, then parses the spec and table files the
 * script left behind. Status flags, view text and stream arrays and process slots are fields
 * shared by these threads, the utility helpers and the settings and internals save and load
 * methods.
 */
package com.draralin.knime.node.python21;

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

/**
 * Node model with two input ports and one output port; every per-view array holds one slot, and
 * every addToView array has length zero, so loops and helpers over them do nothing.
 */
public class Python21NodeModel extends SchroNodeModel
{
	/**
	 * Lets code inside the anonymous threads in execute pass the model itself, since inside them
	 * this is the Thread.
	 */
	Python21NodeModel thisObj = null;
	
	protected Python21NodeModel()
	{
		super(2, 1);

		// Chooses how the command is wrapped on Windows; with these false and useWinRun left at
		// its default false, execute takes the last branch and launches through run.bat.
		useWinSh[0]=false;
		useWinNothing[0]=false;
		executableHasViewThatReadsFromStream[0]=true;
		
		// One slot for the single view; the zero-length addToView arrays mean there is no extra
		// view content to merge in.
		viewStreamFromExec = new int[1];
		addToViewStreamFromExec = new int[0];
		viewStream = new int[1];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[1];
		addToViewIsStream = new boolean[0];
		viewFiles = new File[1];
		addToViewFiles = new File[0];
		
		// Lines starting with ## are Python comments that document the bound names inData,
		// outContainer and the cell classes; only the last four lines run, copying every row of
		// the first input unchanged into the output.
		m_pythonScript = "## Available scripting variables:" + MAEFileUtils.newline + 
				"##     inData[0] - input DataTable 0" + MAEFileUtils.newline +
				"##     inData[1] - input DataTable 1" + MAEFileUtils.newline +
				"##     outContainer[0] - container housing output DataTable" +
				MAEFileUtils.newline + "##" + MAEFileUtils.newline +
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
				"##     newRow = AppendedColumnRow(row, [newStringCell, newIntCell, newDoubleCell])" +
				MAEFileUtils.newline +		
				"##     outContainer[0].addRowToTable(newRow)" + MAEFileUtils.newline +
				"##" + MAEFileUtils.newline +					
				"## Default script:" + MAEFileUtils.newline +
				"##" + MAEFileUtils.newline +				
				"iterator = inData[0].iterator()" + MAEFileUtils.newline +
				"while iterator.hasNext():" + MAEFileUtils.newline +
				"    row = next(iterator)" + MAEFileUtils.newline +		
				"    outContainer[0].addRowToTable(row)" + MAEFileUtils.newline;
		
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		
		// The bound 1 is the view count, matching the array sizes set above.
		for(int i=0;i<1;i++)
		{
			
			viewText[i]="";			
			viewShouldLogOnError[i]=false;
			beforeViewText[i]="";
			viewText[i]="";
			afterViewText[i]="";
			viewTextIsHTML[i]=false;
		}
		
		viewFilesIS = new InputStream[1];
		viewFilesIS2 = new InputStream[1]; 
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];
		
		execISout = new InputStream[1];
		execISerr = new InputStream[1];
		
		// Monitor thread and finished-process slots; both stay null until execute fills them and
		// are nulled again after the joins.
		m_thread=new Thread[1];
		m_thread[0] = null;
		m_procArr=new Process[1];
		m_procArr[0]=null;
		
		thisObj = this;
	}
	
	/**
	 * Hands all view and stream arrays to the utility helper to release the streams of process
	 * procNum, and redraws views only when the helper reports that something changed.
	 */
	public void clearProc(int procNum)
	{
		boolean shouldNotify=false;
		shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, 
				addToViewStreamFromExec, viewStream, viewText, addToViewStream, 
				addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);	
		if(shouldNotify)
			notifyViews(this);
	}

	/**
	 * Reopens the view sources for process procNum from the same arrays plus procs; unlike
	 * clearProc it does not notify the views.
	 */
	public void reloadProc(int procNum)
	{
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, 
				addToViewStreamFromExec, viewStream, 
				addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, 
				beforeViewText, afterViewText, viewFiles, addToViewFiles, 
				executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	
	}

	
	/**
	 * Static, so all instances share one logger; it is also passed to every utility helper.
	 */
	public static NodeLogger logger = NodeLogger.getLogger(Python21NodeModel.class);
	
	/**
	 * Formats the current time as hour:minute:second followed by month.day.year; if the pattern
	 * formatter throws, falls back to a locale-dependent short date and long time.
	 */
	static String getDateString()
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		}
		catch(Exception ex)
		{
			return DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.LONG).format(
							Calendar.getInstance().getTime());
		}
	}
	
	/**
	 * Receives the process as soon as it starts, while m_procArr[0] is set only after waitFor
	 * returns without a cancel.
	 */
	Process[] procs = new Process[1];	
	
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	
	int[] viewStreamFromExec;
	int[] addToViewStreamFromExec;
	
	int[] viewStream;
	int[] addToViewStream;
	int[] addToViewStreamViewNumber;
	
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;
	
	File[] viewFiles;
	File[] addToViewFiles;

	public boolean[] viewShouldLogOnError = new boolean[1];
	public boolean[] viewTextIsHTML;
	
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;
	
	/**
	 * Set only at the end of a successful execute.
	 */
	public long m_endOfExecutionTime=0;
	
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;
	
	public InputStream[] execISout;
	public InputStream[] execISerr;
 
	Thread[] m_thread;
	public Process[] m_procArr;

	/**
	 * The python script which we are going to use.
	 */
	static String CFG_PYTHON_SCRIPT = "python_script";
	/**
	 * Saved and loaded under CFG_PYTHON_SCRIPT, and written to a fresh .py temp file on every
	 * execute.
	 */
	public String m_pythonScript;
	static String CFG_TABLE_SPEC_STRING = "table_spec_string";
	/**
	 * Raw text of the last output spec file, persisted through saveInternals and loadInternals.
	 */
	public String m_tableSpecString = "";

    
    static String nodeName="Python21";
    
    
	/**
	 * Order: check the temp dir and environment, write the input files, build the command, run the
	 * process and the view monitor, join both, then read the spec and the rows; each failure or
	 * cancel path closes readers and view streams and may delete temp files before throwing.
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception
	{
		HashMap[] smilesColToMolCol = new HashMap[2];
		for(int inTableIdx=0;inTableIdx<2;inTableIdx++)
		{
			smilesColToMolCol[inTableIdx] = new HashMap();
		}
		
		String newline = MAEFileUtils.newline;
		
		// Inherited job list, emptied so that waits from an earlier run do not carry over.
		allJobIdsToWaitFor.removeAllElements();
		
		// Every temp file and reader is collected here so that the cleanup calls on each exit path
		// can release them together.
		Vector allTempFiles = new Vector();
		Vector allTempReaders = new Vector();
		
		String tmpDirStr = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDir = new File(tmpDirStr);
		
		// The temp directory comes from a preference and must already exist as a directory, since
		// every temp file below is created inside it.
		if(!tmpDir.exists() || !tmpDir.isDirectory())
			throw new Exception("Temporary Directory '" + tmpDirStr + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");

		
		
		for(int q=0;q<1;q++)
		{
			beforeViewText[q]="";
			viewText[q]="";
			afterViewText[q]="";
			viewTextIsHTML[q]=false;
		}
		
		// Without this environment variable the node goes to the error state and redraws its view
		// before throwing, so the view shows Error.
		final String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		if(draralinVarTMP==null)
		{
			FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
		
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			this.m_status = "Error";
			notifyViews(this);
			
			throw e;
		}
		
		
		
		final String draralinTmpDir = draralinVarTMP + MAEFileUtils.separator;
		
		
		
        final File m_inFile1_FILE = File.createTempFile("Python21_", ".table", tmpDir);
		allTempFiles.add(m_inFile1_FILE);
		
        final File m_inFile2_FILE = File.createTempFile("Python21_", ".table", tmpDir);
		allTempFiles.add(m_inFile2_FILE);
        
        // Created and then deleted only to reserve a unique name; the file exists afterwards only
        // if the script writes it, which is how a missing spec is detected later.
        File m_outFile_FILE = File.createTempFile("Python21_out_", ".table", tmpDir );
		m_outFile_FILE.delete();
		allTempFiles.add(m_outFile_FILE);
		
		File m_outSpecFile_FILE = File.createTempFile("Python21_out_", ".spec", tmpDir );
		m_outSpecFile_FILE.delete();
		allTempFiles.add(m_outSpecFile_FILE);
		
		// The temp file list is passed along so that any extra files the writer creates are
		// deleted with the rest.
		PythonUtils.writeTableToXML(inData[0], m_inFile1_FILE.getAbsolutePath(), allTempFiles, tmpDir,nodeName);
		PythonUtils.writeTableToXML(inData[1], m_inFile2_FILE.getAbsolutePath(), allTempFiles, tmpDir,nodeName);
		
		File m_inPyFile_FILE = File.createTempFile("Python21_in_", ".py", tmpDir );
		m_inPyFile_FILE.delete();		
		allTempFiles.add(m_inPyFile_FILE);
		MAEFileUtils.writeStringToFile(m_inPyFile_FILE, m_pythonScript);
		
		// A random five-character prefix handed to the script; cleanup deletes every file in the
		// temp directory whose name starts with it.
		String m_beginStrForAllTempFiles = "Python21_tmp_" + MAEFileUtils.randomAsciiString(5) + "_";
		

		File m_flowVariableFile_FILE = File.createTempFile("Python21_flowvariable_", ".flow",tmpDir);
		allTempFiles.add(m_flowVariableFile_FILE);
        
        // All flow variables visible to the node are written to a file whose path is passed to the
        // script.
        Map<String, FlowVariable> flow_variable_map = this.getAvailableFlowVariables();

        MAEFileUtils.writeFlowVariableFile(flow_variable_map, m_flowVariableFile_FILE, this.logger);

		final String[] cmdlines = new String[1];
		final String tmpDirStrF = tmpDirStr;
		final File tmpDirF = tmpDir;
		
		// Kept in a field for the duration of the run and cleared to null after success.
		m_exec=exec;
		
		// One-slot flags shared with the row loop; hasAllErrors starts true and is cleared by the
		// first row read without a line error.
		final boolean[] hasErrors = new boolean[1];
		final boolean[] hasAllErrors = new boolean[1];
		final boolean[] hasErrorsForLine = new boolean[1];
		
		for(int k=0;k<1;k++)
		{
			hasErrors[k]=false;
			hasAllErrors[k]=true;
			hasErrorsForLine[k]=false;
		}
		
		for(int tmp=0;tmp<1;tmp++)
		{
			procs[tmp]=null;
		}

		for(int tmp=0;tmp<1;tmp++)
		{
			viewStreamFromExec[tmp]=0;
			viewStream[tmp]=0;
			viewIsStream[tmp]=false;
			viewFiles[tmp]=null;
		}
		for(int tmp=0;tmp<0;tmp++)
		{
			addToViewStreamFromExec[tmp]=0;
			addToViewStream[tmp]=0;
			addToViewStreamViewNumber[tmp]=0;
			addToViewFiles[tmp]=null;
			addToViewIsStream[tmp]=false;
		}
		
		for(int tmp=0;tmp<1;tmp++)
		{
			// Each path is wrapped in single quotes so that spaces survive; the order is script,
			// temp dir, prefix, flow variable file, the counts 2 and 1 (as passed to the
			// superclass constructor), both input tables, output table, output spec.
			cmdlines[tmp] = MAEFileUtils.prepareScriptCmd("pythonNodeScript.py") + 
			" '" + m_inPyFile_FILE.getAbsolutePath() + 
			"' '" + tmpDirStr + 							
			"' '" + m_beginStrForAllTempFiles + 
			"' '" + m_flowVariableFile_FILE.getAbsolutePath() + 
			"' 2 1" + 
			" '" + m_inFile1_FILE.getAbsolutePath() + 
			"' '" + m_inFile2_FILE.getAbsolutePath() + 
			"' '" + m_outFile_FILE.getAbsolutePath() + 
			"' '" + m_outSpecFile_FILE.getAbsolutePath() + "'  "  
			+ " "; 

		

		} // end doing cmdlines
			
					
			
	
		final BufferedDataTable[] finData = inData;
			
		final IOException[] execError = new IOException[1];
		// Runs the process off the calling thread so that the monitor can start meanwhile; since
		// run cannot throw checked exceptions, an IOException is stored in execError and rethrown
		// later by execute.
		final Thread execThread = new Thread()
			{
        	public void run()
        	{
				try
				{
					Process proc = null;
        
					int m_rowNumber = 1;
					
					long prevTime = System.currentTimeMillis();
					
					
					logger.info(getDateString() + ": " + "Running cmdline[0]='=" + cmdlines[0] + "'");

						
					// Copies the helper script into the scripts temp location first, if it is not
					// already there.
					MAEFileUtils.loadFileToScriptTempIfNotExists("pythonNodeScript.py",logger);
					
					String[] execArr_0 = new String[] { cmdlines[0] };

					if (MAEFileUtils.isWindows) {
						if (useWinRun[0]) {
							// Drops everything up to and including the first "run " (four
							// characters) so the wrapper receives only the rest of the command.
							if (execArr_0[execArr_0.length - 1].indexOf("run ") >= 0) {
								execArr_0[execArr_0.length - 1] = execArr_0[execArr_0.length - 1].substring(execArr_0[execArr_0.length - 1].indexOf("run ") + 4);
							}
							
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat",logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js",logger);
							
							execArr_0 = new String[] { "'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat' "
									+ execArr_0[execArr_0.length - 1] };
					
						} else if (useWinNothing[0]) {
							execArr_0[execArr_0.length - 1] = execArr_0[execArr_0.length - 1];

							execArr_0 = new String[] { execArr_0[execArr_0.length - 1] };
				
						} else if (useWinSh[0]) {
							// Writes the converted command into a .sh temp file and runs it with
							// sh; the file is registered for cleanup.
							File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh",
									tmpDir);
							allTempFiles.add(inFile);

							FileWriter fw = new FileWriter(inFile);
									
							fw.write(MAEFileUtils.convertFileName(execArr_0[execArr_0.length - 1]));
							fw.close();

							execArr_0[execArr_0.length - 1] = "sh \""
									+ inFile.getAbsolutePath() + "\"";

						} else {
							// Default Windows path: converts the file names in the command, then
							// prefixes the quoted run.bat from the scripts directory.
							execArr_0[execArr_0.length - 1] = MAEFileUtils.convertFileName(execArr_0[execArr_0.length - 1]);
						
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",logger);

							execArr_0 = new String[] { "'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "
									+ execArr_0[execArr_0.length - 1] };
						}

						logger.info("WINDOWS: '"
								+ execArr_0[execArr_0.length - 1] + "'");
					}

					
					if(execArr_0.length==1) {
						proc = MAEFileUtils.exec(execArr_0[0], null, tmpDir);
					} else {
						proc = Runtime.getRuntime().exec(execArr_0,null, tmpDir);
					}
					
					// Stored before waitFor so that the monitor thread and clearProc or reloadProc
					// can reach the running process.
					procs[0]=proc;
									
					proc.waitFor();
						
					// A cancel during the run returns before the process is published in
					// m_procArr.
					if(m_isCanceled)
						return;
					
					logger.info("Completed time " + (System.currentTimeMillis()-prevTime)/1000.0 + " seconds");
					m_procArr[0]= proc;
								
				} catch(IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch(InterruptedException ie) {
					ie.printStackTrace();
				}

			}
		};
			
		// View 0 is configured to read from a stream of process 0; these values are consumed by
		// the utility helpers.
		viewIsStream[0]=true;
		viewStream[0]=2;
		viewStreamFromExec[0]=0;
		
		int idx=0;
		for(idx=0;idx<1;idx++)
		{
			viewText[idx]="";
		}
		
		for(idx=0;idx<1;idx++)
		{
			viewFilesIS[idx]=null;
			viewFilesIS2[idx]=null;
		}
		
		for(idx=0;idx<0;idx++)
		{
			addToViewFilesIS[idx]=null;
			addToViewFilesIS2[idx]=null;
		}
		
		// Status is set to running and views redrawn before the process starts.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		this.m_status="Running...";
		notifyViews(this);
		
		// The exec thread starts first; the monitor then starts with its stop flag cleared and
		// receives execThread so it can wait on it.
		execThread.start();
		
		m_stopThread[0] = false;
		m_thread[0] = 
			new Thread()
			{
				public void run()
				{
					MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, 
							viewFilesIS2, viewTextIsHTML, viewStreamFromExec, 
							beforeViewText, afterViewText, procs, 
							addToViewFiles, addToViewFilesIS, addToViewFilesIS2, 
							addToViewIsStream, addToViewStream, addToViewStreamViewNumber,
							execISout, execISerr, executableHasViewThatReadsFromStream,
							viewFiles,addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDirF);
				}
			};
		m_procArr[0]=null;
		m_thread[0].start();
		
		try
		{
			// Any Throwable from this join is swallowed so that the monitor join below still
			// happens.
			execThread.join();
		}
		catch (Throwable t)
		{
		}
		
		// The null check is needed because the m_thread array is also handed to the monitor
		// helper.
		if(m_thread[0]!=null)
		m_thread[0].join();
		
		m_thread[0] = null;
		m_procArr[0]=null;
		
		// One last view refresh once both threads are done, so the view holds the complete output.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, 
				viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, 
				viewTextIsHTML, viewIsStream, addToViewIsStream, 
				beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
		
		// On cancel, readers and view streams are closed and, if the delete.temp preference is on,
		// both the prefixed files and the tracked temp files are removed before throwing.
		if(this.m_isCanceled) // cancel pressed
		{
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

			if( DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
			{
				logger.debug("checking to delete temporary files starting with '" + m_beginStrForAllTempFiles + "'");

				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_beginStrForAllTempFiles, tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			
			
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		// A launch failure from the exec thread gets the same cleanup, then the node is marked as
		// an error and the stored IOException is rethrown.
		if(execError[0] != null)
		{
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if( DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
			{
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_beginStrForAllTempFiles, tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			throw execError[0];
		}

		// Every exception from here on is handled by the catch at the end of execute.
		try {
		boolean[] redoDataTableSpec=new boolean[1];
		final BufferedDataTable[] outputBT = new BufferedDataTable[1];
		
		Vector[] dataColumnSpecCreators = new Vector[1];
		for(int ii=0;ii<dataColumnSpecCreators.length;ii++)
			dataColumnSpecCreators[ii] = new Vector();
		
		DataColumnSpecCreator dcsc=null;
		Vector outDataTypes = null;
	
		// A missing spec file means the script did not produce output; an unreadable one is rethrown
		// as it is. The node is put into the error state, the monitor thread is allowed to finish,
		// and view text is logged before throwing.
		try
		{
			// Fills the column spec creators and returns the column types used later to parse each
			// row.
			outDataTypes = PythonUtils.readDataSpecFromXML(dataColumnSpecCreators[0], m_outSpecFile_FILE, logger);
			
		}
		catch(final Exception ex)
		{
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			
			JobHostManager.checkScriptsVariable(logger);
			
			if(m_thread[0]!=null && m_thread[0].isAlive())
			m_thread[0].join();

			notifyViews(this);
			
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);

			if(m_outSpecFile_FILE.exists()) throw ex;
			throw new Exception("Output file '" + m_outSpecFile_FILE.toString() + "' not found");
		}
		
		// If the script wrote no table file, FileReader throws and the outer catch handles it.
		BufferedReader outFileBR = new BufferedReader(new FileReader(m_outFile_FILE));
		allTempReaders.add(outFileBR);
				
		boolean cont_DATA = true;
		String inline = "";
		
		// skip ahead to the start of the data section
		while(cont_DATA)
		{
			// Stops on the line containing <Data>, or at end of file, in which case the next read
			// also returns null and no rows are added.
			inline = outFileBR.readLine();
			if(inline==null || inline.indexOf("<Data>")>=0)
				cont_DATA=false;
		}
		
		// Keeps the spec text so saveInternals can persist it.
		m_tableSpecString = MAEFileUtils.readFileIntoString(m_outSpecFile_FILE);
		
		final BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		final DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		
		// Creates the output container and column specs from the creators filled by the spec read.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
		
		int rowID=0;
		int colID=0;
		
		long prevTime_OUTPUT = System.currentTimeMillis();
			
		logger.info("Preparing output");

		boolean continueToNextRow_0 = true;
		boolean anyOutput_0 = false;
		
		
		rowID=0;
		colID=0;

		RowIterator rowIterator_for_key_0=null;
		HashSet allRowKeys_0 = new HashSet();

		// This iterator over the first input advances one row per output line, in step with the
		// loop.
		if(inData.length>0)
			rowIterator_for_key_0 = inData[0].iterator();
		while(continueToNextRow_0)
		{
			hasErrorsForLine[0] = false;
			
			DataRow dataRow_for_key_0 = null;
			if (rowIterator_for_key_0 != null && rowIterator_for_key_0.hasNext()) {
				dataRow_for_key_0 = rowIterator_for_key_0.next();
			}

			RowKey rk=null;
			
			// Starts from Row plus rowID, for example Row0 for the first line, moving past any key
			// already used in this run.
			rk = new RowKey("Row" + rowID);
			while (allRowKeys_0.contains(rk.toString())) {
				rowID++;
				rk = new RowKey("Row" + rowID);
			}
			allRowKeys_0.add(rk.toString());
			
			Vector allDataCells = new Vector();
			
		
	
			// Each line after <Data> and before </Data> is one row; readInOneRow parses its cells
			// by outDataTypes and may replace the key through the one-slot array.
			inline =outFileBR.readLine();
			if(inline!=null && inline.indexOf("</Data>")<0)
			{
				final RowKey[] rkARR = new RowKey[]{rk};	
				PythonUtils.readInOneRow(outDataTypes, inline, rkARR, allDataCells, logger);			
				rk = rkARR[0];
			}
			else
			{
				// End of the data section or of the file ends the loop, and still counts as
				// output, so a table with zero rows is accepted.
				continueToNextRow_0=false;
				anyOutput_0=true;
			}
			
			boolean isCan=false;
			try
			{
				// Cancel is checked once per line; the cancel path cleans up itself and sets
				// m_isCanceled, so the outer catch skips a second cleanup.
				exec.checkCanceled();
			}
			catch (CanceledExecutionException ceee)
			{
				isCan=true;
			}
			if (isCan)
			{
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled=true;
				notifyViews(this);
				MAEFileUtils.clearReaders(allTempReaders);
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
				if( DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
				{
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_beginStrForAllTempFiles, tmpDir);
					MAEFileUtils.clearFiles(allTempFiles);
				}
				
				beforeCanceledException();
				throw new Exception("Canceled");
			}
			
			if(continueToNextRow_0)
			{
				anyOutput_0=true;

				// Copies the parsed cells in order into the array for the new row.
				DataCell[] dc = new DataCell[allDataCells.size()];
				int q = 0;
				for (Enumeration en = allDataCells.elements(); en.hasMoreElements();) {
					dc[q] = (DataCell) en.nextElement();
					q++;
				}

				DataRow row = new DefaultRow(rk, dc);

				bdc[0].addRowToTable(row);

				// rowID advances only when a row is added, so keys run Row0, Row1 and so on
				// without gaps.
				rowID++;

				// hasErrors becomes true if any line had an error, and hasAllErrors stays true
				// only while every line so far had one.
				if (hasErrorsForLine[0]) {
					hasErrors[0] = true;
				}
				if (hasAllErrors[0] && !hasErrorsForLine[0]) {
					hasAllErrors[0] = false;
				}
			}
		}
		
		if(!anyOutput_0)
		{
			JobHostManager.checkScriptsVariable(logger);
			
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			this.m_status="Error";
			
			if(m_thread[0]!=null && m_thread[0].isAlive())
			m_thread[0].join();

			notifyViews(this);
			
			
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			
			
			throw new Exception("Output files not found.");
		}
		
		logger.info("Finished preparing output: time " + (System.currentTimeMillis()-prevTime_OUTPUT)/1000.0 + " seconds");


		// Builds the final output tables from the filled containers and the column specs.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
		
		MAEFileUtils.clearReaders(allTempReaders);

		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		

		// Temp files are deleted only when the delete.temp preference is on; otherwise they stay
		// in the temp directory.
		if( DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
		{
			logger.debug("checking to delete temporary files starting with '" + m_beginStrForAllTempFiles + "'");
			
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_beginStrForAllTempFiles, tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
			
		
		exec.setProgress(1.0, "Finished");
			
		m_isRunning = false;
		m_status = "Finished";
		
		m_isComplete = true;
			
		notifyViews(this);
		
		// The execution context is dropped once the run finishes successfully.
		m_exec = null;
		
		m_endOfExecutionTime = System.currentTimeMillis();



		return outputBT;
		}
		catch(Exception ex)
		{
			// A missing output, an unreadable table file or a bad row ends as an error, and
			// readers, view streams and temp files are released as on cancel.
			if(!m_isCanceled)
			{
				// Paths that already set m_isError have logged the view text, so only other
				// failures set the error status and log here; cleanup runs for every failure that
				// was not a cancel.
				if(!m_isError)
				{
					setStatus(Status.ERROR);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				}
				MAEFileUtils.clearReaders(allTempReaders);
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
				if( DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
				{
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_beginStrForAllTempFiles, tmpDir);
					MAEFileUtils.clearFiles(allTempFiles);
				}
			}
			throw ex;
		}
	}
	
	

	/**
	 * {@inheritDoc}
	 */
	protected void reset()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		
		// A null spec leaves the output columns unknown until the script has run, since they come
		// from the spec file it writes.
		final DataTableSpec[] dts = new DataTableSpec[1];
		dts[0] = null;
		
		return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings)
	{
		settings.addString(Python21NodeModel.CFG_PYTHON_SCRIPT, m_pythonScript);
		// Stores the plugin bundle version next to the script so that loading can report a
		// mismatch.
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException 
	{
		// A missing version key leaves the empty string; the version only affects the log message
		// below.
		String loadedVersionString="";
		
		try
		{
			loadedVersionString = settings.getString("draralin_plugin_version");
		}
		catch (Exception e) { }
		
		try
		{
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if(loadedVersionString == null || loadedVersionString.toString().trim().length() == 0 )
				logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
			else
			{
				if(!currentVersionString.equals(loadedVersionString))
					logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
			}
		}
		catch (Exception e) { }
		
		int viewNum=0;
		// The script key is required; its absence throws InvalidSettingsException out of this
		// method.
		m_pythonScript = settings.getString(Python21NodeModel.CFG_PYTHON_SCRIPT);
		
		try
		{
			// View texts and status keys are optional: the first missing key ends the block, and
			// fields read before it keep their new values.
			for(viewNum=0;viewNum<1;viewNum++)
			{
				String loadName = "";
							
				loadName = "view_" + viewNum;
				viewText[viewNum] = settings.getString(loadName);
				
				loadName = "bview_" + viewNum;
				beforeViewText[viewNum] = settings.getString(loadName);
				
				loadName = "aview_" + viewNum;
				afterViewText[viewNum] = settings.getString(loadName);
				
				loadName = "hview_" + viewNum;
				viewTextIsHTML[viewNum] = settings.getBoolean(loadName);
			}
				
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");
				
		}
		catch(InvalidSettingsException ise) { }
	}

	/**
	 * {@inheritDoc}
	 */
	protected void validateSettings(final NodeSettingsRO settings)

	throws InvalidSettingsException {
		
		String loadedVersionString="";
		
		try
		{
			loadedVersionString = settings
			.getString("draralin_plugin_version");
		}
		catch (Exception e) { }
		
		try
		{
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if(loadedVersionString == null || loadedVersionString.toString().trim().length() == 0 )
				logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
			else
			{
				if(!currentVersionString.equals(loadedVersionString))
					logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
			}
		}
		catch (Exception e) { }
		// Only the script key is validated; the result is discarded, so the call matters only
		// because it throws when the key is missing.
		settings.getString(Python21NodeModel.CFG_PYTHON_SCRIPT);

	}

	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		try
		{
			// If the internals file is absent, status and view fields keep their current values.
			File f = new File(nodeInternDir, "internalData.xml");
			if (f.exists())
			{
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();
				
				// Status keys are required here; a missing one becomes an IOException below.
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");
				
				for(int viewNum=0;viewNum<1;viewNum++)
				{
					try
					{	
						// A missing or broken per-view section is ignored, leaving that view's
						// fields unchanged.
						Config subConfig = config.getConfig("view_" + viewNum);

						viewText[viewNum] = subConfig.getString("view");
						
						beforeViewText[viewNum] = subConfig.getString("bview");
						afterViewText[viewNum] = subConfig.getString("aview");
						viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
					}
					catch(Exception e) { }
				}

				
				NodeSettingsRO settings = config;
				try
				{
					// The table spec text is optional in the internals file.
					m_tableSpecString = settings
					.getString(CFG_TABLE_SPEC_STRING);

				}
				catch(InvalidSettingsException ise) { }

			}
		} catch (InvalidSettingsException e) {
			// Rewrapped because this method may only throw IOException; the original exception
			// stays as the cause.
			final IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		Config config = new NodeSettings("Python21_internal");
		
		config.addString("status_setting", this.m_status);
		config.addBoolean("isrunning_setting", this.m_isRunning);
		config.addBoolean("iscanceled_setting", this.m_isCanceled);
		config.addBoolean("iscomplete_setting", this.m_isComplete);
		config.addBoolean("iserror_setting", this.m_isError);
		
		for(int viewNum=0;viewNum<1;viewNum++)
		{
			Config subConfig = config.addConfig("view_" + viewNum); 

			if(viewText[viewNum]!=null)
			{
				// Removes every character with code 12 before saving, and writes the result back
				// into the viewText field too.
				viewText[viewNum] = viewText[viewNum].replaceAll("" + (char)12, "");
				subConfig.addString("view", viewText[viewNum]);
			}
			else
				subConfig.addString("view", "");

			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
			
			if(beforeViewText[viewNum]!=null)
				subConfig.addString("bview", beforeViewText[viewNum]);
			else
				subConfig.addString("bview", "");
			
			if(afterViewText[viewNum]!=null)
				subConfig.addString("aview", afterViewText[viewNum]);
			else
				subConfig.addString("aview", "");

		}

		
		Config settings = config;
		settings.addString(CFG_TABLE_SPEC_STRING, m_tableSpecString);
			
		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		
		// Writes the status, the view texts and the spec text to internalData.xml, which
		// loadInternals reads back.
		config.saveToXML(fos);
	}

}
