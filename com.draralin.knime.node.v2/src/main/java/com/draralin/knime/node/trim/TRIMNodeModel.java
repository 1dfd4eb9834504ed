/*
 * Runs an external side-chain trimming script on the structures in one input column and returns
 * its results as a single CT column of MaestroCell type. configure builds the output spec and
 * copies the ct_fields property of the chosen input column. execute writes that column to a temp
 * file, builds one command line, and starts a thread for the process and a second thread that
 * feeds the job log into the node view. When both threads end, it reads the job's output file and
 * matches each result structure to an input row by key. The single-element arrays and status flags
 * hold state shared by those threads, the MAEFileUtils helpers and the views that notifyViews
 * refreshes. Settings round-trip through saveSettingsTo and loadValidatedSettingsFrom, and status
 * and view text persist in internalData.xml.
 */
package com.draralin.knime.node.trim;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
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
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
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
import org.knime.core.data.RowKey;
import org.knime.core.data.container.CloseableRowIterator;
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

public class TRIMNodeModel  extends SchroNodeModel 
{
	/**
	 * Holds this model once the constructor ends; it is passed to the MAEFileUtils helpers as the
	 * model whose views they refresh, and used in place of this inside configure and execute.
	 */
	TRIMNodeModel thisObj=null;
	static String nodeName = "TRIM";
	/**
	 * Formats the current time with the pattern HH:mm:ss MM.dd.yyyy for the exec thread's log
	 * line; if that throws, it falls back to the locale's short date with long time.
	 */
	static String getDateString(){
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			Calendar calendar = Calendar.getInstance();
			Date date = calendar.getTime();
		    return sdf.format(date);
		}
		catch(Exception ex){
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
			Calendar calendar = Calendar.getInstance();
			Date date = calendar.getTime();
		    return df.format(date);
		}
	}

	/**
	 * One slot per view, holding the launched Process; execute resets it to null, the exec thread
	 * stores the new process, and the view helpers read it to reach the process's streams.
	 */
	Process[] procs = new Process[1];
	/**
	 * Windows launch-mode flags, in one-element arrays so the anonymous exec thread can read them;
	 * the exec thread tests them in the order useWinRun, useWinNothing, useWinSh, and falls back
	 * to run.bat when none is set.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	/**
	 * Set false in the constructor, so the view reads the log file rather than the process's own
	 * output stream.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	/**
	 * Per-view arrays are sized 1 and the addToView arrays are sized 0 in the constructor, so the
	 * helper loops over extra view sources do nothing.
	 */
	int[] viewStreamFromExec;
	int[] addToViewStreamFromExec;
	int[] viewStream;
	int[] addToViewStream;
	int[] addToViewStreamViewNumber;
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;
	File[] viewFiles;
	File[] addToViewFiles;	
	/**
	 * Delegates to MAEFileUtils.clearProc with all view streams and text for the given process
	 * number, and refreshes the views only when the helper reports a change.
	 */
	public void clearProc(int procNum){
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, 
				viewStreamFromExec, addToViewStreamFromExec, viewStream, 
				viewText, addToViewStream, addToViewStreamViewNumber, 
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, 
				execISout, execISerr, logger, procNum);

		if (shouldNotify){
			notifyViews(this);
		}

	}
	/**
	 * Hands every view array, including procs, to MAEFileUtils.reloadProc so it can reopen that
	 * process's view sources; unlike clearProc it does not notify the views itself.
	 */
	public void reloadProc(int procNum){
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, 
				viewStreamFromExec, addToViewStreamFromExec, viewStream,
				addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, 
				viewIsStream, addToViewIsStream, beforeViewText, afterViewText, 
				viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, 
				execISout, execISerr, procs, procNum);
		
	}
	/**
	 * Wraps the value in single quotes and turns each embedded quote into quote, backslash-quote,
	 * quote, so a shell reads it as one word; for example a'b becomes 'a'\''b'.
	 */
	private static String quoteShellArgument(String value){
		return "'" + value.replace("'", "'\\''") + "'";
	}
	/**
	 * Keys and values of the node settings; m_columnName picks the input column, and
	 * m_fn_columnName holds the base name of the temp input file, which becomes the last command
	 * argument.
	 */
	static String CFG_COLUMN_NAME = "column_name";
	String m_columnName;
	String m_fn_columnName;
	static String CFG_TRIM_SIDECHAINS = "trim_sidechains";
	/**
	 * Passed unchanged as the --trim_sidechains option; the constructor sets its default.
	 */
	public String m_trimSideChains;
	static String CFG_JOB_NAME = "jobname";
	/**
	 * Overwritten with a random name at the start of every execute, so the saved value is the name
	 * of the most recent run.
	 */
	public String m_jobname;
	
	
	public static NodeLogger logger = NodeLogger.getLogger(TRIMNodeModel.class);
	/**
	 * Every entry is false from the constructor; MAEFileUtils.logViewsOnError is passed this array
	 * with the view text on each error path.
	 */
	public boolean[] viewShouldLogOnError;	
	/**
	 * View state shown by the node view: text before, during and after the log, and whether it is
	 * HTML; execute clears it, and saveInternals and loadInternals persist it.
	 */
	public boolean[] viewTextIsHTML; 
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;
	/**
	 * Zero until the end of the first successful execute, which sets it to the finish time in
	 * milliseconds.
	 */
	public long m_endOfExecutionTime; 
	// input
	public InputStream[] viewFilesIS;
	/**
	 * Streams the helpers open on view files and on the process's stdout and stderr;
	 * closeAllViewInputStreams closes them on the success, cancel and error paths.
	 */
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;
	public InputStream[] execISout;
	public InputStream[] execISerr;	
	/**
	 * Holds the view-update thread while execute runs; execute sets it to null once the thread is
	 * joined.
	 */
	Thread[] m_thread;
	/**
	 * The exec thread stores its process here only after a normal, uncanceled finish; execute
	 * clears the slot before starting the view thread and again after both joins.
	 */
	public Process[] m_procArr;

	protected TRIMNodeModel() 
	{
		// One input port and one output port.
		super(1,1);
		useWinSh[0] = false;
		useWinNothing[0] = false;
		executableHasViewThatReadsFromStream[0] = false;
		viewStreamFromExec = new int[1];
		addToViewStreamFromExec  = new int[0];
		viewStream = new int[1];
		addToViewStream  = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[1];
		addToViewIsStream  = new boolean[0];
		viewFiles = new File[1];
		addToViewFiles  = new File[0];	
		
		m_columnName = "";
		m_fn_columnName="";
		// Default for the trim option, used until settings are loaded.
		m_trimSideChains = "A:10B";
		m_jobname = "";
		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1]; 
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		m_endOfExecutionTime = 0;
		for (int viewIdx=0;viewIdx<1; viewIdx++ ){
			beforeViewText[viewIdx] = "";
			viewText[viewIdx] = "";
			afterViewText[viewIdx] = "";
			viewShouldLogOnError[viewIdx] = false;
			viewTextIsHTML[viewIdx] = false;
		}
		// input
		viewFilesIS = new InputStream[1];
		viewFilesIS2 = new InputStream[1];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];
		execISout = new InputStream[1];
		execISerr = new InputStream [1];
		m_thread = new Thread[1];
		m_thread[0] = null;
		m_procArr = new Process[1];
		m_procArr[0] = null;
		thisObj=this;
	}

	/**
	 * The output is a single CT column; when an input spec is present, the ct_fields property of
	 * the column named by m_columnName is copied onto it.
	 */
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
	throws InvalidSettingsException 
	{
		Vector<String> invalidSettingsStrings = new Vector<String>();
		// Normalizes the host setting before the spec is built.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int idx=0; idx < 1;idx++){
			dataColumnSpecCreators[idx] = new Vector<DataColumnSpecCreator>();	
		}
		DataColumnSpecCreator ctSpecCreator=null;
		if (inSpecs.length == 0){
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
		}
		else {
			// carry the ct_fields property of the selected input column over to the output
			int oldColIndex = inSpecs[0].findColumnIndex(thisObj.m_columnName);
			dataColumnSpecCreators[0].add(ctSpecCreator = new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
			Hashtable<String,String> props= new Hashtable<String,String>();
			String oldProps = "";
			// When the named column is not found, oldProps keeps its initial empty text and is
			// stored as ct_fields; when it is found without that property, getProperty returns
			// null and nothing is stored.
			if (oldColIndex >= 0){
				oldProps = inSpecs[0].getColumnSpec(oldColIndex).getProperties().getProperty("ct_fields");
			}
			if (oldProps!=null){
				props.put("ct_fields",oldProps);
			}
			DataColumnProperties dataColProps = new DataColumnProperties(props);
			ctSpecCreator.setProperties(dataColProps);
		}
		if (!invalidSettingsStrings.isEmpty()){
			String invString = "";
			for ( Enumeration enumeration = invalidSettingsStrings.elements(); enumeration.hasMoreElements(); ) {
				String invSetting = (String)enumeration.nextElement();
				if (enumeration.hasMoreElements()){
					invString+=invSetting+" and ";
				}
				else {
					invString+=invSetting;
				}
			}
			throw new InvalidSettingsException(invString);
		}
		// Builds the table spec from the collected creators in insertion order, which here is the
		// single CT column.
		DataTableSpec[] dts = new DataTableSpec[1];
		for (int idx=0; idx < 1;idx++){
			if (dataColumnSpecCreators[idx].size() > 0){
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[idx].size()];
				int j=0;
				for ( Enumeration enumeration = dataColumnSpecCreators[idx].elements(); enumeration.hasMoreElements(); ) {
					ctSpecCreator = (DataColumnSpecCreator)enumeration.nextElement();
					allDataColumnSpecsForTable[j] = ctSpecCreator.createSpec();
					j++;
				}
				dts[idx] = new DataTableSpec(allDataColumnSpecsForTable);
			}
		}
		return dts;
	}

	/*
	 *    (non-Javadoc)
	 * @see org.knime.core.node.NodeModel#execute(org.knime.core.node.BufferedDataTable[], org.knime.core.node.ExecutionContext)
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception 
	{
		// Passed to writeTypeToFileFromColumn while it writes the input file.
		final HashMap<String,Integer>[] smilesColToMolCol = new HashMap[1];
		for (int index=0;index < 1; index++){
			smilesColToMolCol[index] = new HashMap<String,Integer>();
		}
		final String newline = MAEFileUtils.newline;
		// Clears job ids left by an earlier run before this run adds any.
		allJobIdsToWaitFor.removeAllElements();
		// Every temp file and reader is added to these lists so each exit path can release them in
		// one call.
		final Vector<File> allTempFiles  = new Vector<File>();
		final Vector<Reader> allTempReaders  = new Vector<Reader>();

		if (!DraralinUIPlugin.getHasLicense()){
			throw new Exception("License is not correctly set");
		}
		// All job files are written to and read from this directory, including the input, the log
		// and the output; the process also runs with it as working directory, so it must exist as
		// a directory.
		String tmpDirPath = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		final File tmpDirFile = new File(tmpDirPath);
		if(!tmpDirFile.exists() || !tmpDirFile.isDirectory()){
			throw new Exception("Temporary Directory '"+tmpDirPath+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		// Clears view text from a previous run so the view shows only this job's log.
		for (int viewNum=0;viewNum < 1; viewNum++){
			beforeViewText[viewNum] = "";
			viewText[viewNum] = "";
			afterViewText[viewNum] = "";
			viewTextIsHTML[viewNum] = false;
		}

		String v = MAEFileUtils.getenv("DRARALIN");
		// Without this variable neither the command nor the script path can be built; status
		// becomes Error and views are refreshed before the throw so the view shows the failure.
		if (v == null){
			FileNotFoundException e= new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			
			throw e;
		}
		String schrodObjectDir = v+MAEFileUtils.separator;
		// Zero input rows skips the output-file checks and the row loop, and ends with a warning
		// instead of an error.
		boolean m_emptyTable = inData[0].getRowCount()==0;
		// For example trim_job_12345; the name prefixes the log and output files and selects which
		// files in the temp directory are deleted afterwards.
		m_jobname = "trim_job_"+Math.abs(new Random().nextInt());
		
		final String tmpDirStr = tmpDirPath;
		final File tmpDir = tmpDirFile;
		// Kept so helpers called with m_exec can report progress; cleared at the end of a
		// successful run.
		m_exec = exec;

		final String[] cmdlines = new String[1];
		final boolean[] hasErrors = new boolean[1];
		final boolean[] hasAllErrors = new boolean[1];
		final boolean[] hasErrorsForLine = new boolean[1];
		for (int viewNum=0; viewNum <  1;viewNum++){
			hasErrors[viewNum] = false;
			// hasAllErrors starts true and is cleared by the first row that gets a result.
			hasAllErrors[viewNum] = true;
			hasErrorsForLine[viewNum] = false ;
		}
		for (int viewNum=0; viewNum <  1;viewNum++){
			procs[viewNum] = null;
		} 
		for (int viewNum=0; viewNum <  1;viewNum++){
			viewStreamFromExec[viewNum] = 0;
			viewStream[viewNum] = 0;
			viewIsStream[viewNum] = false;
			viewFiles[viewNum] = null;
		} 
		// Base command: the run launcher under the install root calling trimCLI.py in the ifd
		// folder of the scripts directory; options are appended below.
		cmdlines[0] = MAEFileUtils.getenv("DRARALIN") + MAEFileUtils.separator+"run "+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") +MAEFileUtils.separator+"ifd"+MAEFileUtils.separator+"trimCLI.py   ";
		
		int inColIndex = 0;
		int columnIndex = 0;
		// Falls back to column 0 when m_columnName does not name a column.
		columnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
		if (columnIndex < 0){
			// fall back to the first column
			columnIndex = 0;
		}
		inColIndex = columnIndex;
		File inputFile = null;
		
		
		// Created in the temp directory, marked for deletion at JVM exit and recorded in
		// allTempFiles so cleanup paths also remove it.
		inputFile = File.createTempFile("TRIM_in_", ".mae", tmpDir);
		inputFile.deleteOnExit();
		allTempFiles.add(inputFile);
		
		// Only the base name is passed, which resolves because the process runs in the temp
		// directory.
		m_fn_columnName=m_fn_columnName=(inputFile==null ? "" : (new File(inputFile.getAbsolutePath())).getName());
		long prevTimeInput = System.currentTimeMillis();
		HashMap<String,String> keyToTitle = null;
		logger.info("Preparing input file '"+inputFile.getAbsolutePath()+"'");
	    keyToTitle = new HashMap<String,String>();
		// Writes the chosen column's cells to the input file and fills keyToTitle, which the row
		// loop consults to replace the key string in each result structure.
		MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0], columnIndex, keyToTitle, true, m_exec, smilesColToMolCol[0], m_columnName);
		logger.info("Finished preparing file time "+(System.currentTimeMillis()-prevTimeInput)/1000.0+" seconds");
		// Appends host, job name, output name, quoted trim option, log name and input file, e.g.
		// --jobname=trim_job_42 --output=trim_job_42-out.mae '--trim_sidechains=A:10B'
		// --logfile=trim_job_42.log TRIM_in_x.mae.
		cmdlines[0]=cmdlines[0]+(" -HOST "+JobHostManager.prepareHostString(m_hostname));
		cmdlines[0]=cmdlines[0]+(" --jobname="+m_jobname);
		cmdlines[0]=cmdlines[0]+(" --output="+m_jobname+"-out.mae");
		cmdlines[0]=cmdlines[0]+(" "+quoteShellArgument("--trim_sidechains="+m_trimSideChains));
		cmdlines[0]=cmdlines[0]+(" --logfile="+m_jobname+".log");
		cmdlines[0]=cmdlines[0]+ "   "+(m_fn_columnName);
		final BufferedDataTable[] finData = inData;
		final IOException[] execError = new IOException[1];
		// Runs the job off the node thread: it copies the script into the script temp area if
		// needed, adapts the command on Windows, starts the process in the temp directory and
		// waits for it; an IOException is stored in execError for execute to rethrow, while an
		// interrupt is only printed.
		final Thread execThread = new Thread()
		{
			public void run() 
			{
				try{
					Process proc = null;
					int m_rowNumber=1;
					long prevTimeExec = System.currentTimeMillis();
					logger.info(getDateString()+": Running cmdline[0]='="+cmdlines[0]+"'");
					MAEFileUtils.loadFileToScriptTempIfNotExists("ifd"+MAEFileUtils.separator+"trimCLI.py", logger);
					String execArr[] = null;
					execArr = new String[1];
					execArr[0] = cmdlines[0];
					if(MAEFileUtils.isWindows){
						if (useWinRun[0]) {
							// winrun.bat gets the command without its leading launcher, so
							// everything up to and including the first "run " is cut, e.g. "/x/run
							// /s/ifd/trimCLI.py -HOST ..." becomes "/s/ifd/trimCLI.py -HOST ...".
							if (execArr[execArr.length-1].indexOf("run ")>=0){
								execArr[execArr.length-1] = execArr[execArr.length-1].substring(execArr[execArr.length-1].indexOf("run ")+4);
							}
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
							execArr = new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+ MAEFileUtils.separator +"winrun.bat' "+execArr[execArr.length-1]};
						}
						else if (useWinNothing[0]) {
							String tmpString=execArr[execArr.length-1];
							execArr[execArr.length-1]=tmpString;
							tmpString=execArr[execArr.length-1];
							execArr = new String[1];
							execArr[0]=tmpString;
						}
						else {
							if (useWinSh[0]) {
								// Writes the converted command into a .sh temp file and runs it
								// with sh, quoting the file path; the file is recorded for
								// cleanup.
								File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
								allTempFiles.add(inFile);
								FileWriter fw = new FileWriter(inFile);
								fw.write(MAEFileUtils.convertFileName(execArr[execArr.length-1]));
								fw.close();
								execArr[execArr.length-1] = "sh \""+inFile.getAbsolutePath()+"\"";
							}
							else {
								// Default Windows mode: paths are converted and the command is
								// prefixed with the quoted run.bat path from the scripts
								// directory.
								execArr[execArr.length-1] = MAEFileUtils.convertFileName(execArr[execArr.length-1]);
								MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
								execArr = new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+ MAEFileUtils.separator +"run.bat' "+execArr[execArr.length-1]};
							}
						}
						logger.info("WINDOWS: '"+execArr[execArr.length-1]+"'");
					}
					if(execArr.length == 1) {
						// Starts the single command string with the temp directory as working
						// directory.
						proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
					}
					else {
						proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
					}
					// Published before waiting so the view thread and cancel handling can reach
					// the running process.
					procs[0] = proc;
					proc.waitFor();
					// After a cancel, the thread returns before m_procArr is set.
					if (m_isCanceled){
						return;
					}
					logger.info("Completed time "+(System.currentTimeMillis()-prevTimeExec)/1000.0+" seconds");
					m_procArr[0] = proc;
				} catch(IOException ioe){
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch(InterruptedException ie){
					ie.printStackTrace();
				}
			}
		};	
		if (m_jobname.indexOf(MAEFileUtils.separator)>=0) {
			// A job name containing the path separator is used as a path as is; otherwise the log
			// sits in the temp directory, e.g. tmp/trim_job_42.log, and the view thread follows
			// this file.
			viewFiles[0] = new File(m_jobname + ".log");
		}
		else {
			// jobname is just base name of job
			viewFiles[0] = new File(tmpDirStr + MAEFileUtils.separator + m_jobname + ".log");
		}
		for (int viewNum=0; viewNum <  1;viewNum++){
			viewText[viewNum] = "";
		}

		for (int viewNum=0; viewNum <  1;viewNum++){
			viewFilesIS[viewNum] = null;
			viewFilesIS2[viewNum] = null;
		} 
		for (int viewNum=0; viewNum <  0;viewNum++){
			addToViewFilesIS[viewNum] = null;
			addToViewFilesIS2[viewNum] = null;
		} 
		// Status is set to Running and the views refreshed before either thread starts.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		
		notifyViews(this);
		execThread.start();
		// Reset so the view thread, started next, keeps updating until the exec thread ends.
		m_stopThread[0] = false;
		m_thread[0] = new Thread()
		{
			public void run() 
			{
				// Follows the log file and process output into viewText while execThread is alive,
				// using the shared arrays above.
				MAEFileUtils.waitForExecThreadAndUpdateViews(
						m_procArr,  execThread, viewIsStream, viewStream, viewFilesIS, 
						viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, 
						afterViewText, procs, addToViewFiles, addToViewFilesIS, 
						addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber,
						execISout, execISerr, executableHasViewThatReadsFromStream, 
						viewFiles, addToViewStreamFromExec, viewText,
						logger, thisObj, m_stopThread, m_thread, tmpDir);
			}
		};
		m_procArr[0] = null;
		m_thread[0].start();

		try{
			// Any failure while waiting is ignored. An I/O error in the thread fails the node after
			// the cancel check below; otherwise output checks decide the result.
			execThread.join();
		}
		catch(Throwable t){

		}
		// Waits for the view thread too, so the final view refresh below does not race it.
		if (m_thread[0]!=null){
			m_thread[0].join();
		}
		m_thread[0] = null;
		m_procArr[0] = null;

		// One last refresh reads whatever log text arrived after the view thread stopped.
		MAEFileUtils.checkAndUpdateViews(thisObj,logger,
				viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream,
				addToViewIsStream, beforeViewText, afterViewText, viewFiles, 
				addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);

		// Cancel path: readers and streams are closed, temp files are deleted when the delete.temp
		// preference is set, and beforeCanceledException runs before the throw.
		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
				 logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
				 MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,m_jobname, tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		// An I/O failure from the exec thread ends the node with status ERROR after temp resources
		// are released.
		if (execError[0] != null) {
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			setStatus(Status.ERROR);
			throw execError[0];
		}
		boolean[] redoDataTableSpec = new boolean[1];
		redoDataTableSpec[0] = true;
		BufferedDataTable[] outputBT = new BufferedDataTable[1];
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int viewNum=0; viewNum <  1;viewNum++){
			dataColumnSpecCreators[viewNum] = new Vector<DataColumnSpecCreator>();
		} 
		DataColumnSpecCreator ctSpecCreator=null;
		int ctColumnPlace = -1;
		HashSet<String> allProps = new HashSet<String>();
		boolean allPropsFinished =false;

		try{
			if (!m_emptyTable) {
				// With input rows, the job must have left either trim_job_N-out.maegz or
				// trim_job_N-out.mae in the temp directory; the exception thrown here is caught
				// just below, which also releases temp resources.
				if (!((new File (tmpDir + MAEFileUtils.separator + m_jobname + "-out.maegz")).exists()) && !((new File (tmpDir + MAEFileUtils.separator + m_jobname + "-out.mae")).exists())) {
					m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";
					JobHostManager.checkScriptsVariable(logger);
					if (m_thread[0]!= null && m_thread[0].isAlive()){
						m_thread[0].join();
					}
					notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,viewText);
					throw new Exception("Output file '"+m_jobname + "-out.maegz' not found");
				}
			}
		}
		catch(Exception ex){
			JobHostManager.checkScriptsVariable(logger);
			// updating all views
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if (m_thread[0]!= null && m_thread[0].isAlive()){
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,viewText);
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			throw new Exception("Output file '"+m_jobname + "-out.maegz' not found");
		}
		{
			// The output starts as one CT column; ctColumnPlace records its index, 0, for later
			// property updates to the spec.
			ctSpecCreator = new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class));
			DataColumnSpecCreator ctSpecCreatorRef=ctSpecCreator;
			ctColumnPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(ctSpecCreator);
		}
		final BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		final DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		// Creates the output container from the column creators built just above.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
		int rowID = 0;
		int colID = 0;
		long prevTimeOutput = System.currentTimeMillis();
		logger.info("Preparing output");
		BufferedReader outReader = null;
		File outFile = null;
		try{
			if (!m_emptyTable) {
				// The gzipped file is preferred and read as a multi-member gzip stream; otherwise
				// the plain .mae file is read; with an empty input table outReader stays null.
				if ((new File (tmpDir + MAEFileUtils.separator + m_jobname + "-out.maegz")).exists()) {
					outReader = new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(new FileInputStream(outFile = new File(tmpDir + MAEFileUtils.separator + m_jobname + "-out.maegz")))));
				}
				else {
					outReader = new BufferedReader(new FileReader(outFile = new File(tmpDir + MAEFileUtils.separator + m_jobname + "-out.mae")));
				}
			}
			allTempReaders.add(outReader);
		}
		catch(Exception ex){
			if (m_thread[0]!= null && m_thread[0].isAlive()){
				m_thread[0].join();
			}
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,viewText);
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			exec.setProgress(1,"Error parsing input");
			throw ex;
		}
		Iterator allCts = null;
		if(outReader!=null){
			// Lazily yields each CT record in the output file as a string.
			allCts = MAEFileUtils.parseBufferReaderForCTsIterator(exec,outReader,outFile,true,true,1,100000);
		}
		String prev_CT = null;
		String prev_title = null;
		String prev_rowID = null;
		// With an empty input the loop is skipped and anyOutput starts true, so no output error is
		// raised.
		boolean continueToNextRow = !m_emptyTable;
		boolean anyOutput = m_emptyTable;
		rowID = 0;
		colID = 0;
		CloseableRowIterator iterator = null;
		HashSet<String> allRowKeys = new HashSet<String>();
		if (inData.length > 0){			
			iterator = inData[0].iterator();
		}
		// Builds one output row per input row, reusing the input row keys; a generated Row<n> key
		// is advanced until unused, and the loop stops after the input row count.
		while(continueToNextRow){
			hasErrorsForLine[0] = false;
			DataRow dataRowForKey = ((iterator != null) && (iterator.hasNext())  ? iterator.next() : null);
			RowKey rk = null;
			rk = (dataRowForKey != null ? dataRowForKey.getKey() : new RowKey("Row"+rowID));
			while (allRowKeys.contains(rk.toString())){
				rowID++;
				rk = (dataRowForKey != null ? dataRowForKey.getKey() : new RowKey("Row"+rowID));
			}
			allRowKeys.add(rk.toString());
			Vector allDataCells = new Vector<DataCell>();
			// A single pending result is held in prev_CT across rows: if its key equals the
			// current row key it fills the row, otherwise the row gets a missing cell and the
			// result waits. Example: inputs A, B, C with results for A and C give A→CT, B→missing,
			// C→CT.
			if (allCts.hasNext() || prev_CT!=null){
				if (prev_CT==null){					
					prev_CT = (String)allCts.next();
					String title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class),prev_CT);
					String prevTit = null;
					// When keyToTitle maps the result's key, that mapped value replaces the key
					// string inside the CT; prev_rowID keeps the original key for matching.
					if ((prevTit = keyToTitle.get(title)) != null  ){
						prev_CT = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),prev_CT, prevTit);
					}
					prev_rowID = title;
				}
				if (prev_rowID.equals(rk.toString())){
					// Each emitted structure adds its property names to allProps, which later
					// extends the output spec.
					MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(prev_CT.toString(),allProps, m_exec, logger, tmpDirFile, allTempFiles);
					allDataCells.add(MAEFileUtils.createMaestroInstance(prev_CT, null, logger));
					prev_CT = null;
					prev_rowID = null;
				}
				else {
					allDataCells.add(DataType.getMissingCell());
					hasErrorsForLine[0] = true;
				}
			}
			else {
				allDataCells.add(DataType.getMissingCell());
				hasErrorsForLine[0] = true;
			}
			// Once no result is pending and the file is exhausted, the collected properties are
			// applied to the spec, only once per run.
			if (prev_CT == null && (!allCts.hasNext()) && !allPropsFinished){
				MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps, redoDataTableSpec, 0, dataColumnSpecCreators, ctColumnPlace);
				allPropsFinished = true;
			}

			boolean isCan = false;
			try {
				// Checked once per row, so a cancel stops the matching within one row and cleans
				// up before throwing.
				exec.checkCanceled();
			} catch (CanceledExecutionException e3) {
				isCan = true;
			}
			if (isCan){
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled = true;
				notifyViews(this);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				beforeCanceledException();
				throw new Exception("Canceled");
			}
			if(continueToNextRow) {
				anyOutput = true;
				DataCell[] dc = new DataCell[allDataCells.size()];
				int q=0;
				for (Enumeration cellEnum=allDataCells.elements(); cellEnum.hasMoreElements();q++){
					dc[q] = (DataCell)cellEnum.nextElement();
				}
				DataRow row = new DefaultRow(rk, dc);
				bdc[0].addRowToTable(row);
				rowID++;
				// hasErrors notes any row with a missing cell; hasAllErrors stays true only while
				// every row so far lacked a result.
				if (hasErrorsForLine[0]){
					hasErrors[0]=true;
				}
				if (hasAllErrors[0]){
					if (!hasErrorsForLine[0]){
						hasAllErrors[0]=false;
					}
				}
			}
			// Results left over when the input rows run out are not added to the table.
			if (rowID >= inData[0].getRowCount()) {
				continueToNextRow = false;
			}
		}
		if (!anyOutput){
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if (m_thread[0]!=null && m_thread[0].isAlive()){
				m_thread[0].join();
			}
			
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			throw new Exception("Output files not found.");
		}
		logger.info("Finished preparing output: time "+(System.currentTimeMillis()-prevTimeOutput)/1000.0+" seconds");
		// Builds the final table; redoDataTableSpec lets the helper use a spec extended with the
		// collected properties.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
			 logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
			 MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,m_jobname, tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
		// An empty input table still succeeds but shows this warning.
		if (m_emptyTable ) {
			setWarningMessage("No output found");
		}
		exec.setProgress(1,"Finished");
		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);
		// The context is dropped, and the finish time recorded, only after the views show
		// Finished.
		m_exec = null;
		m_endOfExecutionTime = System.currentTimeMillis();
		return outputBT;
	}
	/*
	 *    (non-Javadoc)
	 * @see org.knime.core.node.NodeModel#loadValidatedSettingsFrom(org.knime.core.node.NodeSettingsRO)
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
	throws InvalidSettingsException 
	{
		String loadedVersionString = "";
		try{
			// Missing in settings saved without a version entry; the comparison below only logs.
			loadedVersionString = settings.getString("draralin_plugin_version");
		}
		catch(Exception ex){
		}
		try{
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString==null || loadedVersionString.toString().trim().length()==0){
				logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			}
			else {
				if (!currentVersionString.equals(loadedVersionString)){
					logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
				}
			}
		}
		catch(Exception ex){
			//fail silently
		}
		try{
			// Optional for older settings; the other three keys are required and throw when
			// absent.
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		}
		catch(Exception ex){
			// backwards compatibility
			//fail silently
		}
		m_trimSideChains = settings.getString(CFG_TRIM_SIDECHAINS);
		m_jobname = settings.getString(CFG_JOB_NAME);
		m_hostname = settings.getString("hostname");
		try{
			// A host string that fails normalization is kept as loaded, with only a warning
			// logged.
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname,logger);
		}
		catch(Exception hex){
			// fail Silently
			logger.warn(hex.getMessage());
		}
		// View text and status are read when present; the first missing key ends the block,
		// leaving the remaining fields as they were.
		try{
			for (int viewNum=0;viewNum < 1; viewNum++){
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
		}catch(InvalidSettingsException e){
		}
	}
	/*
	 *    (non-Javadoc)
	 * @see org.knime.core.node.NodeModel#saveSettingsTo(org.knime.core.node.NodeSettingsWO)
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) 
	{
		// The bundle version written last is what load and validate compare against the running
		// version.
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addString(CFG_TRIM_SIDECHAINS, m_trimSideChains);
		settings.addString(CFG_JOB_NAME, m_jobname);
		settings.addString("hostname",m_hostname);
		settings.addString("draralin_plugin_version",DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
		
	}
	/*
	 *    (non-Javadoc)
	 * @see org.knime.core.node.NodeModel#validateSettings(org.knime.core.node.NodeSettingsRO)
	 */
	protected void validateSettings(NodeSettingsRO settings)
	throws InvalidSettingsException 
	{
		String loadedVersionString = "";
		try{
			// Same version logging as loadValidatedSettingsFrom, with nothing stored.
			loadedVersionString = settings.getString("draralin_plugin_version");
		}
		catch(Exception ex){
		}
		try{
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString==null || loadedVersionString.toString().trim().length()==0){
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			}
			else {
				if (!currentVersionString.equals(loadedVersionString)){
					logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
				}
			}
		}
		catch(Exception ex){
			//fail silently
		}
			try{
				String m_columnName = settings.getString(CFG_COLUMN_NAME);
		}
		catch(Exception ex){
			//fail silently
		}
		// Required keys: a missing one throws InvalidSettingsException, rejecting the settings
		// before load.
		settings.getString(CFG_TRIM_SIDECHAINS);
		settings.getString(CFG_JOB_NAME);

		settings.getString("hostname");
	}
	/** Closes the readers and view streams and, with the delete.temp preference, removes the temp files. */
	private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,m_jobname, tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
	}

	/*
	 *    (non-Javadoc)
	 * @see org.knime.core.node.NodeModel#reset()
	 */
	protected void reset()
	{
	}
	/*
	 *    (non-Javadoc)
	 * @see org.knime.core.node.NodeModel#loadInternals(java.io.File, org.knime.core.node.ExecutionMonitor)
	 */
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec)
	throws IOException, CanceledExecutionException 
	{
		try {
			// A node without this file keeps its current status and view text.
			File f = new File(nodeInternDir,"internalData.xml");
			if (f.exists()){
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");
				for (int viewNum=0;viewNum < 1; viewNum++){
					// Each view is read in its own try, so an older file lacking a key keeps the
					// values read before it.
					try{
						Config subConfig = config.getConfig("view_"+viewNum);
						viewText[viewNum] = subConfig.getString("view");
						beforeViewText[viewNum] = subConfig.getString("bview");
						afterViewText[viewNum] = subConfig.getString("aview");
						viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
					}
					catch(Exception ex){
						// for backwards compatibility (before before and after texts)
					}
				}
			}
		} catch (InvalidSettingsException e) {
			// Missing status keys surface as an IOException that carries the settings error as its
			// cause.
			final IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}
	/*
	 *    (non-Javadoc)
	 * @see org.knime.core.node.NodeModel#saveInternals(java.io.File, org.knime.core.node.ExecutionMonitor)
	 */
	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec)
	throws IOException, CanceledExecutionException 
	{
		// Written under the config name TRIM_internal; loadInternals reads the same keys back.
		final Config config = new NodeSettings("TRIM" + "_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting",m_isRunning);
		config.addBoolean("iscanceled_setting",m_isCanceled);
		config.addBoolean("iscomplete_setting",m_isComplete);
		config.addBoolean("iserror_setting",m_isError);
		for (int viewNum=0; viewNum < 1;viewNum++){
			Config subConfig = config.addConfig("view_"+viewNum);
			if (viewText[viewNum]!= null){
				// Form-feed characters (char 12) are removed from the view text before storing,
				// and the cleaned text also replaces the field.
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf((char)12),"");
				subConfig.addString("view", viewText[viewNum]);
			}
			else {
				// Null view strings are stored as empty text so loadInternals always finds the
				// keys.
				subConfig.addString("view", "");
			}
			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

			if (beforeViewText[viewNum]!= null){
				subConfig.addString("bview", beforeViewText[viewNum]);
			}
			else {
				subConfig.addString("bview", "");
			}
			if (afterViewText[viewNum]!= null){
				subConfig.addString("aview", afterViewText[viewNum]);
			}
			else {
				subConfig.addString("aview", "");
			}
		}
		final Config settings = config;
		File f = new File(nodeInternDir,"internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
		return;
	}
}
