/*
 * Runs a user-written Python script as an external process and turns what the script writes into a
 * single output table. execute writes the script, the flow variables and a command line naming
 * temporary output files, then runs that command on one thread while a second thread feeds the
 * process output into the node's views through MAEFileUtils. After both threads finish, it reads
 * column types from the spec file with PythonUtils and makes one row from each line between the
 * "<Data>" and "</Data>" markers of the table file. The one-element view arrays and the inherited
 * status flags are shared between the model, its worker threads and the views, which notifyViews
 * refreshes. The script is stored in node settings, while status, view text and the last spec text
 * go to internalData.xml.
 */
package com.draralin.knime.node.python01;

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

/**
 * This is the model implementation of Python01. Runs a python script
 */
public class Python01NodeModel extends SchroNodeModel {
        
	/**
	 * Holds this model so the anonymous Thread subclasses in execute can pass it to MAEFileUtils,
	 * because inside those classes "this" means the thread; the constructor sets it as its last
	 * step.
	 */
	Python01NodeModel thisObj=null;
	
	static String nodeName="Python01";

    // get a date string which corresponds to the current time 
	// used for logging to know when things happen
    static String getDateString() {
    	// Formats the current time as hours:minutes:seconds followed by month.day.year; if
    	// building or applying that pattern throws, it falls back to the platform's short-date,
    	// long-time format.
    	try {
        	SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
        	return sdf.format(Calendar.getInstance().getTime());
    	} catch (Exception ex) {
    		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
    	}
    }
	
	/**
	 * Slot 0 gets the launched process as soon as the execute thread starts it, so the view
	 * helpers and reloadProc can reach its output streams while it is still running.
	 */
	Process[] procs=new Process[1];
	
	// used to enable different windows run settings for different pieces of software
	boolean[] useWinRun=new boolean[1];
	/**
	 * The Windows launch mode is chosen in execute from useWinRun, useWinNothing and useWinSh in
	 * that order; the constructor sets the last two to false and useWinRun keeps Java's default of
	 * false, so the run.bat branch is used.
	 */
	boolean[] useWinSh=new boolean[1];
	boolean[] useWinNothing=new boolean[1];
	
	// used to read from stream for the nth executables view
	// these arrays correspond to the arrays below in the View section.
	boolean[] executableHasViewThatReadsFromStream=new boolean[1];
	/**
	 * Maps each view to the executable whose stream it reads; with one executable, entry 0 is set
	 * to 0 in execute, and the array for additional views has length zero.
	 */
	int[] viewStreamFromExec;
	int[] addToViewStreamFromExec;

	
	/**
	 * Hands every view array to MAEFileUtils.clearProc for the given executable index, and
	 * refreshes the views only when that helper returns true.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify=MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
        if (shouldNotify){
	    	notifyViews(this);
	    }
	}
	
	
	/**
	 * Unlike clearProc, this never calls notifyViews itself; it also passes procs so the helper
	 * can reach the live process for the given index.
	 */
	public void reloadProc(int procNum) {
		// this method will re-load the text into the console output
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}
	

	//new text area
	static String CFG_PYTHON_SCRIPT="python_script";
	/**
	 * User script text; execute writes it verbatim to a temporary .py file, and it is the only
	 * value saveSettingsTo stores apart from the plugin version.
	 */
	public String m_pythonScript;	

	/**
	 * Key under which saveInternals and loadInternals keep m_tableSpecString.
	 */
	static String CFG_TABLE_SPEC_STRING="table_spec_string";
	/**
	 * Raw text of the spec file from the most recent run, read after the spec has been parsed; it
	 * is kept in internals, not in node settings.
	 */
	public String m_tableSpecString;

	// the logger instance
	public static NodeLogger logger=NodeLogger.getLogger(Python01NodeModel.class);
	
	// for messages
    public boolean[] viewShouldLogOnError;
	/**
	 * Per-view flag telling the view helpers whether viewText holds HTML; it is reset to false at
	 * the start of each execute.
	 */
	public boolean[] viewTextIsHTML;
	/**
	 * beforeViewText, viewText and afterViewText form a triple per view, and saveInternals writes
	 * nulls in any of them as empty strings.
	 */
	public String[] beforeViewText;   // before text
	public String[] viewText;
	public String[] afterViewText; // after text
	/**
	 * Stays 0 until an execute completes normally, then holds System.currentTimeMillis() from that
	 * moment.
	 */
	public long m_endOfExecutionTime;
	
	/**
	 * viewFilesIS, viewFilesIS2, their addToView counterparts and execISout/execISerr are all
	 * closed together by closeAllViewInputStreams on every exit path of execute shown here.
	 */
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;
	public InputStream[] execISout;
	public InputStream[] execISerr;

	/**
	 * Slot 0 holds the view-update thread while execute runs; it is passed into the helper
	 * together with m_stopThread and set back to null once joined.
	 */
	Thread[] m_thread;
	/**
	 * Slot 0 is cleared before and after a run and receives the process only when it ends without
	 * cancellation; this array is shared with the view-update thread.
	 */
	public Process[] m_procArr;

	
	// flags for different views (created from executables or turned on or off )
	boolean[] viewIsStream; 	boolean[] addToViewIsStream; 
    int[] viewStream; 	int[] addToViewStream; 	int[] addToViewStreamViewNumber;
    File[]viewFiles; 	File[] addToViewFiles;
    
	
	/**
	 * Sizes every per-executable array to one entry and every additional-view array to zero, so
	 * the addToView loops in execute do nothing, and fills in the default script.
	 */
	protected Python01NodeModel() {
		super(0, 1);
		
	// re-create view initialization for standard executables
		
	useWinSh[0]=false;	useWinNothing[0]=false;
		
		
	// this turns reading from stream off and on for the nth executable
	// (see view section above)
	 	executableHasViewThatReadsFromStream[0]=true;
		// One entry per view that reads from an executable stream, zero entries for additional
		// views.
		viewStreamFromExec=new int[1];
		addToViewStreamFromExec=new int[0];
		
		    
// re-create additional view initialization
	    
	// used by views that can be turned on and off 
	// (primarily standard executables but can be used 
	// for additional views that read in stream text)
	    
		viewStream=new int[1];
		addToViewStream=new int[0];
		addToViewStreamViewNumber=new int[0];

		viewIsStream=new boolean[1];
		
		addToViewIsStream=new boolean[0];
		
	//initialize files corresponding to the views 
		
		viewFiles=new File[1];
		addToViewFiles=new File[0];		

//initialize text fields
		//new text area
		m_pythonScript=
	   		"## Available scripting variables:" + MAEFileUtils.newline +
			"##     outContainer[0] - container housing output DataTable" + MAEFileUtils.newline +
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
			"newStringCell = StringCell(\"some string\")" + MAEFileUtils.newline +
			"newIntCell = IntCell(100)" + MAEFileUtils.newline +
			"newDoubleCell = DoubleCell(99.9)" + MAEFileUtils.newline +
			"row = DefaultRow(\"row1\", [newStringCell, newIntCell, newDoubleCell])" + MAEFileUtils.newline +
			"outContainer[0].addRowToTable(row)" + MAEFileUtils.newline;
			
		// Empty until a run has read a spec file, so saveInternals has a value to write even
		// before the first run.
		m_tableSpecString="";
		
		viewShouldLogOnError=new boolean[1];
		
		    	    
	// re-create initialization of view-based text for individual views
		
		viewTextIsHTML=new boolean[1];
		beforeViewText=new String[1];
		viewText=new String[1];
		afterViewText=new String[1];
		m_endOfExecutionTime=0;

	    // Starts every view with empty text rather than null and with logging on error turned off.
	    for (int q=0;q<1;q++) {
	    	beforeViewText[q]="";
	    	viewText[q]="";
	    	afterViewText[q]="";
	    	viewTextIsHTML[q]=false;
	   	    viewShouldLogOnError[q]=false;
	    }

	// re-create view-based INPUT STREAM objects and execution threads
	    
	viewFilesIS=new InputStream[1];
	viewFilesIS2=new InputStream[1];
	    

	addToViewFilesIS=new InputStream[0];
	addToViewFilesIS2=new InputStream[0];
	    
	execISout=new InputStream[1];
	execISerr=new InputStream[1];
	    
    // No view-update thread exists until execute creates one.
    m_thread=new Thread[1];
	m_thread[0]=null;
	    
	m_procArr=new Process[1];
	m_procArr[0]=null;
	
	thisObj=this;
	}
	

    /**
     * Runs the script, waits for it, and then builds the single output table from the files it
     * wrote; every failure, cancellation or success path first closes the tracked readers and view
     * streams.
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {         

// initialize variables for this node
		HashMap[] smilesColToMolCol= new HashMap[0]; // input mol cols for smiles
		
		// The array has length zero, so this loop body never runs.
		for (int i=0;i<smilesColToMolCol.length;i++)  		smilesColToMolCol[i]=new HashMap();
		
        String newline=MAEFileUtils.newline;	// put in final var

	    // Clears the inherited job-id list so that ids from an earlier run are not waited for
	    // again.
	    allJobIdsToWaitFor.removeAllElements();
 		
		
		// Every temporary file and reader made during this run is collected here so each exit path
		// can remove or close them in one call.
		Vector<File> allTempFiles=new Vector<File>();
		Vector<Reader> allTempReaders=new Vector<Reader>();

		//double check we have the temp directory
		String tmpDirStrF=DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirF=new File(tmpDirStrF);
		// The run stops early with a message pointing to the preferences when the configured temp
		// directory is missing or is not a directory.
		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		// Clears the text left by the previous run before any view can show it.
		for (int tmpDirIdx=0;tmpDirIdx<1;tmpDirIdx++) {
			beforeViewText[tmpDirIdx]="";
			viewText[tmpDirIdx]="";
			afterViewText[tmpDirIdx]="";
			viewTextIsHTML[tmpDirIdx]=false;
		}					
		String draralinVarTMP=MAEFileUtils.getenv("DRARALIN");
		// A missing DRARALIN variable marks the node as errored and refreshes the views before the
		// exception leaves execute.
		if (draralinVarTMP==null) {
			FileNotFoundException e=new FileNotFoundException("DRARALIN variable not set");
			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning=false;
			m_isError=true;
			m_status="Error";
			notifyViews(this);
        	throw e;
        }
		String DRARALIN=draralinVarTMP+MAEFileUtils.separator;
		
		// createTempFile reserves a unique name and the file is deleted at once, so no output file
		// exists unless the script writes one; the spec-file existence check after a failed parse
		// depends on this.
		File m_outFile_FILE=File.createTempFile("Python01_out_",".table",tmpDirF);
		m_outFile_FILE.delete();
		allTempFiles.add(m_outFile_FILE);
		File m_outSpecFile_FILE=File.createTempFile("Python01_out_",".spec",tmpDirF);
		m_outSpecFile_FILE.delete();
		allTempFiles.add(m_outSpecFile_FILE);
		File m_inPyFile_FILE=File.createTempFile("Python01_in_",".py",tmpDirF);
		m_inPyFile_FILE.delete();
		allTempFiles.add(m_inPyFile_FILE);
		// The .py file is reserved and deleted like the output files, then created again here with
		// the script text.
		MAEFileUtils.writeStringToFile(m_inPyFile_FILE,m_pythonScript);
		// Five random characters make a per-run prefix that is passed to the script; cleanup later
		// deletes every file in the temp directory that starts with it.
		String m_beginStrForAllTempFiles = "Python01_tmp_"+MAEFileUtils.randomAsciiString(5)+"_";

		// Unlike the other temp files this one is not deleted first, because the flow variables
		// are written into it right away.
		File m_flowVariableFile_FILE = File.createTempFile("Python01_flowvariable_", ".flow", tmpDirF);
		allTempFiles.add(m_flowVariableFile_FILE);
		
		Map<String, FlowVariable> flow_variable_map = getAvailableFlowVariables();
		MAEFileUtils.writeFlowVariableFile(flow_variable_map, m_flowVariableFile_FILE, logger);
		

        
		// Final copies so the anonymous thread classes below can capture them.
		final String tmpDirStr=tmpDirStrF; // final
		final File tmpDir=tmpDirF; //final
		m_exec=exec;
		String[] cmdlines=new String[1];
		boolean[] hasErrors=new boolean[1];
		// used to determine if an input failed for ALL incoming parents
		// do not do this with a short circuit
		boolean[] hasAllErrors=new boolean[1];
		// keeps track of "hasErrorsForLine" versus "hasErrors"
		boolean[] hasErrorsForLine=new boolean[1];
		for (int cmdlineIdx=0;cmdlineIdx<1;cmdlineIdx++) {
			hasErrors[cmdlineIdx]=false;
			hasAllErrors[cmdlineIdx]=true;
			hasErrorsForLine[cmdlineIdx]=false;
		}					
		for (int procIdx=0;procIdx<1;procIdx++)   {
			procs[procIdx]=null;
		}	
									
			for (int viewIdx=0;viewIdx<1;viewIdx++) {
					viewStreamFromExec[viewIdx]=0; // unused, corresponds to executable view 0
					viewStream[viewIdx]=0;
					viewIsStream[viewIdx]=false;
					viewFiles[viewIdx]=null;
			}					
			for (int addViewIdx=0;addViewIdx<0;addViewIdx++) {
				addToViewStreamFromExec[addViewIdx]=0;
				addToViewStream[addViewIdx]=0;
				addToViewStreamViewNumber[addViewIdx]=0;
				addToViewFiles[addViewIdx]=null;
				addToViewIsStream[addViewIdx]=false;
			}		

			// The helper script receives, each in single quotes, the script path, temp directory,
			// temp-file prefix and flow-variable file, then 0 and 1, then the output table path
			// and output spec path.
			cmdlines[0] = MAEFileUtils.prepareScriptCmd("pythonNodeScript.py")+" '"+m_inPyFile_FILE.getAbsolutePath()+"' '"+tmpDirStrF+"' '"+m_beginStrForAllTempFiles+"' '"+m_flowVariableFile_FILE.getAbsolutePath()+"' 0 1 '"+m_outFile_FILE.getAbsolutePath()+"' '"+m_outSpecFile_FILE.getAbsolutePath()+"'  "+" ";

					final BufferedDataTable[] finData=inData; // the input data
					// A one-element array lets the thread hand a launch IOException back to
					// execute, since a captured local must be effectively final.
					final IOException[] execError=new IOException[1];
					final Thread execThread=new Thread()
					{
					public void run()
					{
						try {
							Process proc=null;
							int m_rowNumber=1;
							long prevTime_0=System.currentTimeMillis();

							logger.info(getDateString()+": Running cmdline[0]='="+cmdlines[0]+"'");	

							// Copies the helper script into the scripts location if it is not
							// there yet, before the command that names it is run.
							MAEFileUtils.loadFileToScriptTempIfNotExists("pythonNodeScript.py", logger);

							// Each Windows branch below rewrites or replaces the last element,
							// leaving a single command string.
							String[] execArr_0=new String[] {cmdlines[0]}; 
							
							// decide the scripts to use when running on Windows
							if (MAEFileUtils.isWindows) {
								if (useWinRun[0]) {
									// Drops everything up to and including the first "run ", so "x
									// run y" gives indexOf 2, plus 4 is 6, and substring(6) is
									// "y".
									if (execArr_0[execArr_0.length-1].indexOf("run ")>=0) execArr_0[execArr_0.length-1]=execArr_0[execArr_0.length-1].substring(execArr_0[execArr_0.length-1].indexOf("run ")+4);
									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
									execArr_0=new String[] {"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat' "+execArr_0[execArr_0.length-1]};
								} else if (useWinNothing[0]) {	
									execArr_0[execArr_0.length-1]=execArr_0[execArr_0.length-1];
									execArr_0=new String[] {execArr_0[execArr_0.length-1]};
								} else if (useWinSh[0]) {
									// The command is written into a .sh file and then run as sh
									// with that file's path in double quotes.
									File inFile=File.createTempFile("ChemExternalTool_in_sh_",".sh",tmpDir);
									allTempFiles.add(inFile);
									
									FileWriter fw=new FileWriter(inFile);
									fw.write(MAEFileUtils.convertFileName(execArr_0[execArr_0.length-1]));
									fw.close();

									execArr_0[execArr_0.length-1]="sh \""+inFile.getAbsolutePath()+"\"";
								} else {
									// File names in the command are converted first, then the
									// whole command is wrapped in a call to run.bat in the scripts
									// directory.
									execArr_0[execArr_0.length-1]=MAEFileUtils.convertFileName(execArr_0[execArr_0.length-1]);
									MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
									execArr_0=new String[] {"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+execArr_0[execArr_0.length-1]};
								}
								logger.info("WINDOWS: '"+execArr_0[execArr_0.length-1]+"'");
							}
							// The temp directory is the working directory of the process in both
							// branches.
							if (execArr_0.length==1) proc=MAEFileUtils.exec(execArr_0[0],null,tmpDir);
							else proc=Runtime.getRuntime().exec(execArr_0, null, tmpDir);

							procs[0]=proc;
							// Blocks until the process exits; a cancel seen afterwards returns
							// without publishing the process.
							proc.waitFor();							
							if (m_isCanceled) return;						
							else {
								// THIS LOG STATEMENT COMES FROM THE EXECUTE THREAD
								logger.info("Completed time "+((System.currentTimeMillis()-prevTime_0)/1000.0)+" seconds");								
								m_procArr[0]=proc;
							}
					} catch(IOException ioe) {
		                // A failed launch is printed and kept; execute then fails with it.
		                ioe.printStackTrace();
		                execError[0]=ioe;
					} catch(InterruptedException ie) {
		                // An interrupt is only printed, so execError stays null and execute goes
		                // on to read whatever output exists.
		                ie.printStackTrace();
					}
					}
					};
					// initialize all view stuff
					// these spots potentially may need to be changed if executables have their own views
					
						viewIsStream[0]=true;
						// View 0 is switched to stream mode and tied to executable 0 before either
						// thread starts.
						viewStream[0]=2;
						viewStreamFromExec[0]=0;  // corresponds to view 0
						
						for (int idx=0;idx<1;idx++) viewText[idx]="";
						for (int idx=0;idx<1;idx++) {
							viewFilesIS[idx]=null;
							viewFilesIS2[idx]=null;
						}
						for (int idx=0;idx<0;idx++) {
							addToViewFilesIS[idx]=null;
							addToViewFilesIS2[idx]=null;
						}
						
						// The views are told the node is running before the process is launched.
						m_isComplete=false;
						m_isRunning=true;
						m_isCanceled=false;
				        m_isError=false;
						m_status="Running...";
						notifyViews(this);
						
						//execute the thread here
						execThread.start(); // calls execution

	
						// Reset before the view thread starts, and handed to the helper as
						// m_stopThread.
						m_stopThread[0]=false; // a boolean array
				        
				        // THIS THREAD DOES VIEW UPDATE
				        m_thread[0]=new Thread()
						{
						public void run()
						{
							/*
							 * waits for the proc to be done, periodically updates the views but does so fast when
							 * done
							 */
							MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, 
									execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, 
									viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, 
									procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, 
									addToViewIsStream, addToViewStream, addToViewStreamViewNumber, 
									execISout, execISerr, executableHasViewThatReadsFromStream,
									viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, 
									m_stopThread, m_thread, tmpDir);
						}
						};
						

						m_procArr[0]=null;
						m_thread[0].start(); // starts view update thread
						
					// wait for the execution thread to finish
						try {
							// Anything thrown while joining is ignored, and execute then waits for
							// the view thread.
							execThread.join();
						} catch (Throwable e) {}

						if (m_thread[0]!=null) m_thread[0].join();
						
						m_thread[0]=null;
						m_procArr[0]=null;
						
						// One last view refresh after both threads end, so output written after
						// the view thread's final pass is still shown.
						MAEFileUtils.checkAndUpdateViews(thisObj,logger,viewFilesIS, viewFilesIS2, viewStreamFromExec,addToViewStreamFromExec,viewStream,viewText,addToViewStream,addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
				        
				        // Cancel path: readers and streams are closed, temp files are removed only
				        // when the delete.temp preference is set, and beforeCanceledException runs
				        // before the exception.
				        if (m_isCanceled) {
							MAEFileUtils.clearReaders(allTempReaders);

							MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
                        	if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                        		logger.debug("checking to delete temporary files starting with '"+m_beginStrForAllTempFiles+"'");
                        		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_beginStrForAllTempFiles, tmpDir);
                    			MAEFileUtils.clearFiles(allTempFiles);
                        	}
                    	    beforeCanceledException();
		                	throw new Exception("Canceled");
		            }
				        // A failed launch uses the same cleanup, sets the ERROR status and
				        // rethrows the IOException from the thread.
				        if (execError[0]!=null) {
							MAEFileUtils.clearReaders(allTempReaders);
							MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
                        	if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                        		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_beginStrForAllTempFiles, tmpDir);
                    			MAEFileUtils.clearFiles(allTempFiles);
                        	}
							setStatus(Status.ERROR);
		                	throw execError[0];
		            }

							boolean[] redoDataTableSpec=new boolean[1];
							BufferedDataTable outputBT[]=new BufferedDataTable[1];
							
						Vector[] dataColumnSpecCreators=new Vector[1];
						for (int idx=0;idx<1;idx++) dataColumnSpecCreators[idx]=new Vector();
						DataColumnSpecCreator dcsc=null;
								
								Vector<DataType> outDataTypes=null;
								
					    	try {
					    		// Fills the first creator vector with column specs and returns the
					    		// matching cell types, which readInOneRow later uses to parse each
					    		// line.
					    		outDataTypes=PythonUtils.readDataSpecFromXML(dataColumnSpecCreators[0],m_outSpecFile_FILE, logger);
							} catch (Exception ex) {
								
					    		m_isComplete=false;
								m_isCanceled=false;
								m_isRunning=false;
						        m_isError=true;
								m_status="Error";
								JobHostManager.checkScriptsVariable(logger);
					    		
								// After a spec failure the view thread is joined before the views
								// are refreshed and their text is logged.
								if (m_thread[0]!=null && m_thread[0].isAlive()) m_thread[0].join();
								notifyViews(this);
								
						    	MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
						    	MAEFileUtils.clearReaders(allTempReaders);
						    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
						    	
								// An existing spec file means it could not be parsed, so the
								// original exception is kept; otherwise the script produced no
								// spec at all.
								if (m_outSpecFile_FILE.exists()) throw ex;
								throw new Exception("Output file '"+m_outSpecFile_FILE.toString()+"' not found");
					    	}

					    	
					    	// skip ahead to the start of the data section
		
		                	BufferedReader outFileBR=new BufferedReader(new FileReader(m_outFile_FILE));
		                	allTempReaders.add(outFileBR);
		                	
		                	{boolean cont_DATA=true;
		                	// Reads until the line containing "<Data>" or end of file; rows are
		                	// then read from the next line on.
		                	while (cont_DATA) {
		                	  String inline=outFileBR.readLine();
		                	  if (inline==null || inline.indexOf("<Data>")>=0) {
		                	    cont_DATA=false;
		                	  }
		                	}}
					    	
					    	// The raw spec text is read only after parsing succeeded and is kept
					    	// for saveInternals.
					    	m_tableSpecString=MAEFileUtils.readFileIntoString(m_outSpecFile_FILE);

					    	
							BufferedDataContainer[] bdc=new BufferedDataContainer[1];
							DataColumnSpec[][] allColumnSpecs=new DataColumnSpec[1][];
							// Creates the data container and column spec arrays from the creators,
							// using exec.
							MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);
							
							int rowID=0;int colID=0;
							
							long prevTime_OUTPUT_0=System.currentTimeMillis();

							logger.info("Preparing output");

							boolean continueToNextRow_0=true;
							boolean anyOutput_0=false;

					rowID=0;
					colID=0;
					RowIterator rowIterator_for_key_0=null;
					// Holds every key name generated so far; rowID is raised until the name is
					// unused, so if "Row0" is taken the next try is "Row1".
					HashSet<String> allRowKeys_0=new HashSet<String>();
					if (inData.length>0) {
						rowIterator_for_key_0=(inData[0].iterator());
					}

					// continueToNextRow_0 remains true until its been determined that we are not continuing any further rows
					// anyOutput_0 determines if there were any rows output
				while (continueToNextRow_0) {				                
					String rowLine;

					hasErrorsForLine[0]=false;
					
					DataRow dataRow_for_key_0=(rowIterator_for_key_0!=null && rowIterator_for_key_0.hasNext())?(rowIterator_for_key_0.next()):(null);

			    	RowKey rk=null;
			    	rk=new RowKey("Row"+rowID);
					
					while (allRowKeys_0.contains(rk.toString())) {
						rowID++;
						rk=new RowKey("Row"+rowID);
					}
					allRowKeys_0.add(rk.toString());

					
				Vector allDataCells=new Vector(); // vector of data cells

                    rowLine=outFileBR.readLine();
                    {
	            		// Each line before "</Data>" is parsed into cells appended to
	            		// allDataCells; the helper can replace the key through the one-element
	            		// array.
	            		if (rowLine!=null && rowLine.indexOf("</Data>")<0) {
	            			RowKey[] rkARR=new RowKey[] {rk};                			
	            			PythonUtils.readInOneRow(outDataTypes, rowLine, rkARR, allDataCells, logger);
	            			rk=rkARR[0];
	            		} else {

							// The end marker, or end of file, stops the loop and also counts as
							// output, so an empty data section yields an empty table rather than
							// an error.
							continueToNextRow_0 = false;
							anyOutput_0 = true;
	            		}
                    }

					// check whether the user canceled
				    boolean isCan=false;
				    try {
			    		exec.checkCanceled();
				    } catch (CanceledExecutionException cee) {isCan=true;}
					if (isCan) {
		    			m_isRunning=false;
		    			m_status = "Canceled";
		    			m_isCanceled = true;
		    			//explicitly force to update views now
		    			notifyViews(this);
		    			MAEFileUtils.clearReaders(allTempReaders);
		    			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		    			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
		    				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_beginStrForAllTempFiles, tmpDir);
		    				MAEFileUtils.clearFiles(allTempFiles);
		    			}

	            	    beforeCanceledException();
                		throw new Exception("Canceled");
	            }
					

					{
						// Only parsed lines reach this block; the cells are copied in the order
						// the parser added them, and rowID advances so the next default key is
						// new.
						if (continueToNextRow_0) {
							anyOutput_0=true;
				DataCell[] dc=new DataCell[allDataCells.size()];
	                                   		int q=0;
	                                 		Enumeration en=allDataCells.elements();

	                                 		 for (;en.hasMoreElements();) {
	                                 			dc[q]=( (DataCell)en.nextElement() );
	                                            q++;
	                                          }

	        							DataRow outputRow=new DefaultRow(rk,dc);

	                                    	bdc[0].addRowToTable(outputRow);
	                                    	rowID++;
	                                    	
	                                    	if (hasErrorsForLine[0]) hasErrors[0]=true;
	                                    	if (hasAllErrors[0] && !hasErrorsForLine[0] ) {
	                                            hasAllErrors[0] = false;
	                                        }
							}
						}
					
				}

			// With no output at all, the node is marked errored, the view thread is joined and the
			// view text logged before failing.
			if (!anyOutput_0) {
				JobHostManager.checkScriptsVariable(logger);
									
				m_isComplete=false;
				m_isCanceled=false;
				m_isRunning=false;
				m_isError=true;
				m_status="Error";
    		
				
				if (m_thread[0]!=null && m_thread[0].isAlive()) m_thread[0].join();
				
				notifyViews(this);
				
		    	MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				
				MAEFileUtils.clearReaders(allTempReaders);
				throw new Exception("Output files not found.");
			}
			
				logger.info("Finished preparing output: time "+((System.currentTimeMillis()-prevTime_OUTPUT_0)/1000.0)+" seconds");

				// Turns the filled containers into the returned tables, using the column specs and
				// creators prepared earlier.
				MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

    		MAEFileUtils.clearReaders(allTempReaders);
				     
        	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
           	// Success path: temp files are deleted only when the delete.temp preference is set,
           	// after readers and streams are closed.
           	if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
        		logger.debug("checking to delete temporary files starting with '"+m_beginStrForAllTempFiles+"'");
        		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_beginStrForAllTempFiles, tmpDir);
    			MAEFileUtils.clearFiles(allTempFiles);
        	}
							
				// Status flags and the end time are set only once the output table exists.
				exec.setProgress(1.0, "Finished");
				    
				m_isRunning=false;
				m_status="Finished";
				m_isComplete=true;
	        	notifyViews(this);

	    		m_exec=null;
	    		m_endOfExecutionTime=System.currentTimeMillis();

	        	return outputBT;
	}
	
        	
	/**
	 * Nothing is cleared here, so view text and status from the last run stay until execute or
	 * loadInternals replaces them.
	 */
	protected void reset() {
	    // reset all the variables for your node model here      	
	}

	/**
	 * Returns one null spec, which KNIME takes as an output spec that is unknown until the node
	 * has run.
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {	   
		DataTableSpec dts[]=new DataTableSpec[1];
		dts[0]=null;
		return dts;
	}

	/**
     * Save the settings of the node model to the given object.
     * @param settings The <code>NodeSettings</code> instance to write into.
     *
     * @see org.knime.core.node.NodeModel#saveSettingsTo(NodeSettingsWO)
     */
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        // Only the script and the plugin's Bundle-Version header are saved; view text and status
        // go to internals.
        settings.addString(CFG_PYTHON_SCRIPT, m_pythonScript);
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
      }

    /**
     * Load the validated settings into this model. 
     * @see org.knime.core.node.NodeModel#loadValidatedSettingsFrom(NodeSettingsRO)
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {	
	String loadedVersionString="";
	// A missing version key is ignored and leaves the empty string, which triggers the "created
	// before" log line below.
	try {loadedVersionString=settings.getString("draralin_plugin_version");} catch (Exception ex) {/* */}
	String currentVersionString=null;

	// Version differences are only logged, never rejected, and any exception while comparing is
	// swallowed.
	try {
		  currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
		  if (loadedVersionString==null || loadedVersionString.toString().trim().length()==0) {
			  logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
		  } else if (!currentVersionString.equals(loadedVersionString)) logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");

	  } catch (Exception ex) {/* */}
	  

	// The script key is required; KNIME throws InvalidSettingsException when it is absent.
	m_pythonScript=settings.getString(CFG_PYTHON_SCRIPT);
	
    		// The first missing key ends this block silently, and the fields after it keep their
    		// current values; view keys come first, so a missing view key also skips the status
    		// flags.
    		try {
			for (int viewNum=0;viewNum<1;viewNum++) {
		        viewText[viewNum]=settings.getString("view_"+viewNum);
		        beforeViewText[viewNum]=settings.getString("bview_"+viewNum);
		        afterViewText[viewNum]=settings.getString("aview_"+viewNum);
	    		viewTextIsHTML[viewNum]=settings.getBoolean("hview_"+viewNum);    			    		
			}                     	
                	m_status=settings.getString("status_setting");
                	m_isRunning = settings.getBoolean("isrunning_setting");
                	m_isCanceled = settings.getBoolean("iscanceled_setting");
                	m_isComplete = settings.getBoolean("iscomplete_setting");
                	m_isError = settings.getBoolean("iserror_setting");

            	} catch (InvalidSettingsException ise) {             		
                	
            	}
	}

	/**
     * Validate the settings that were entered by the user in the dialog or by an ini file, 
     * e.g. provided by command line.
     * @see org.knime.core.node.NodeModel#validateSettings(NodeSettingsRO)
     */
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Only the presence of the script key is checked, since reading a missing key throws
		// InvalidSettingsException.
		String in=null;
        // ignore different versions, only log them
        // (allow interoperability between versions)
 		String loadedVersionString="";
		try {loadedVersionString=settings.getString("draralin_plugin_version");} catch (Exception ex) {/* */}
		String currentVersionString=null;

		try {
			  currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			  if (loadedVersionString==null || loadedVersionString.toString().trim().length()==0) {
				  logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			  } else if (!currentVersionString.equals(loadedVersionString)) logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");

		  } catch (Exception ex) {/* */}
 			
	  	in=settings.getString(CFG_PYTHON_SCRIPT);
	}
	
	/**
     * {@inheritDoc}
     */
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
        try {
            File f = new File(nodeInternDir, "internalData.xml");
            // Without a saved internals file the current status and view text are left as they
            // are.
            if (!f.exists()) {
                return;
            }
            FileInputStream fis = new FileInputStream(f);
            NodeSettingsRO config = NodeSettings.loadFromXML(fis);
            fis.close();
            
	        // The five status keys are required; a missing one surfaces below as an IOException
	        // that carries the settings exception as its cause.
	        m_status=config.getString("status_setting");
	        m_isRunning = config.getBoolean("isrunning_setting");
	        m_isCanceled = config.getBoolean("iscanceled_setting");
	        m_isComplete = config.getBoolean("iscomplete_setting");
	        m_isError = config.getBoolean("iserror_setting");


//re-initialize the view text
	        for (int viewNum=0;viewNum<1;viewNum++) {
        	// Each view's sub-config is optional; a missing or incomplete one leaves that view's
        	// fields as they were, possibly with only some of them updated.
        	try {
	        	Config subConfig=config.getConfig("view_"+viewNum);

	        	viewText[viewNum]=subConfig.getString("view");
	    		beforeViewText[viewNum]=subConfig.getString("bview");
	    		afterViewText[viewNum]=subConfig.getString("aview");
	    		viewTextIsHTML[viewNum]=subConfig.getBoolean("hview");

        	} catch (Exception e){}
				
	        }
	        

            NodeSettingsRO settings = config;

            // The spec text is optional, so internals saved without it still load.
            try {m_tableSpecString=settings.getString(CFG_TABLE_SPEC_STRING);} catch (InvalidSettingsException e){}

        } catch (InvalidSettingsException ise) {
            IOException ioe = new IOException(ise.getMessage());
            ioe.initCause(ise);
            throw ioe;
        } 
	}

	/**
     * {@inheritDoc}
     */
	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
        CanceledExecutionException {
		
		// Writes the status flags, one sub-config per view and the spec text into
		// internalData.xml, the file loadInternals reads back.
		Config config=new NodeSettings("Python01_internal");       
	        config.addString("status_setting", m_status);
	        config.addBoolean("isrunning_setting", m_isRunning);
	        config.addBoolean("iscanceled_setting", m_isCanceled);
	        config.addBoolean("iscomplete_setting", m_isComplete);
	        config.addBoolean("iserror_setting", m_isError);

		for (int viewNum=0;viewNum<1;viewNum++) {

	        Config subConfig=config.addConfig("view_"+viewNum);

	        if (viewText[viewNum]!=null) {
	        	// strip form feed characters
	        	viewText[viewNum]=viewText[viewNum].replaceAll(String.valueOf('\f'),"");
	        	subConfig.addString("view", viewText[viewNum]);
	        } else subConfig.addString("view", "");
	        subConfig.addBoolean("hview",viewTextIsHTML[viewNum]);

	        if (beforeViewText[viewNum]!=null) subConfig.addString("bview", beforeViewText[viewNum]);
	        else  subConfig.addString("bview", "");

	        if (afterViewText[viewNum]!=null) subConfig.addString("aview", afterViewText[viewNum]);
	        else  subConfig.addString("aview", "");
		}

        Config settings = config;
        // m_tableSpecString starts as an empty string and is replaced only by file text, so a
        // value is present here.
        settings.addString(CFG_TABLE_SPEC_STRING, m_tableSpecString);
        
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);    
	}
}
