/*
 * Runs an external batch job on the structures in one column of a KNIME input table and turns the
 * job's gzip-compressed structure file back into a table column. execute writes the chosen column
 * to a temporary input file and writes a command file whose body comes from getRunData for the
 * selected search mode. It then starts the job on one thread while a second thread, driven by
 * MAEFileUtils, keeps the node view updated, and after both end it regroups the returned
 * structures by row key. configure must predict the same column layout that execute builds. The
 * settings and internals methods persist the options and the status flags the view shows, and much
 * of the mutable state sits in one-slot arrays shared with MAEFileUtils helpers and the anonymous
 * threads.
 */
package com.draralin.knime.node.confgenstandard;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
import com.draralin.knime.util.MyHostChooserPanel;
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
import org.knime.core.util.ThreadUtils;

/**
 * Node model with one input and one output port; the view arrays hold one view slot and zero
 * add-to-view slots, and the loops over them use literal bounds of 1 and 0 rather than the array
 * lengths, so resizing an array also means editing those loops.
 */
public class ConfgenStandardNodeModel extends SchroNodeModel {
	
	/**
	 * Self reference set in the constructor; inside the anonymous thread classes in execute, this
	 * names the thread object, so the model is handed to notifyViews and the view helpers through
	 * this field instead.
	 */
	ConfgenStandardNodeModel thisObj=null;
	
	static String nodeName = "MMConfgen";

	/**
	 * Returns the current local time as a timestamp for log lines, using the pattern
	 * hours:minutes:seconds followed by month.day.year.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
	    	return sdf.format(Calendar.getInstance().getTime());
		}
		catch (Exception ex) {
			
		}
    	// Reached only when building or applying the fixed pattern throws; the platform's locale
    	// formatter is then used with a short date and a long time.
    	return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
	}

	/**
	 * One-slot arrays let the launcher thread, the MAEFileUtils helpers and this class read and
	 * change the same value in place; slot 0 of procs holds the launched process once exec
	 * returns.
	 */
	Process[] procs=new Process[1];
	/**
	 * Windows launch choices read by the launcher thread; the constructor sets useWinSh and
	 * useWinNothing to false, and useWinRun keeps the default false.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	/**
	 * Set true in the constructor and handed to the view helpers together with the stream arrays
	 * below.
	 */
	boolean[] executableHasViewThatReadsFromStream	= new boolean[1];
	int[] viewStreamFromExec;
	int[] addToViewStreamFromExec;
	
	/**
	 * Per-view bookkeeping handed to MAEFileUtils: stream positions, whether a view reads a stream
	 * or a file, and the file each view shows; execute resets slot 0 before each run and points
	 * viewFiles[0] at the job log.
	 */
	int[] viewStream;
	int[] addToViewStream;
	int[] addToViewStreamViewNumber;
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;
	File[] viewFiles;
	File[] addToViewFiles;
	
	/**
	 * Lets a caller clear what view procNum shows; the helper receives every view array and stream
	 * plus the process output and error streams, and its boolean result decides whether the views
	 * are refreshed.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec,
				addToViewStreamFromExec, 
				viewStream, viewText,
				addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML,
				execISout, execISerr, logger, procNum);
		// Views are notified only when the helper reports a change, with the model passed through
		// thisObj.
		if (shouldNotify) {
			notifyViews(thisObj);
		}
	}
	
	/**
	 * Counterpart of clearProc that asks MAEFileUtils to reload view procNum, also giving it the
	 * process array, the view files and the before and after text; it notifies no views itself.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, 
				viewStreamFromExec, addToViewStreamFromExec, 
				viewStream,
				addToViewStream, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML,viewIsStream,addToViewIsStream,
				beforeViewText,afterViewText,
				viewFiles,addToViewFiles,executableHasViewThatReadsFromStream, 
				execISout, execISerr,procs,procNum);
	}
	
    /**
     * Settings keys; has_errors carries the warning flag so loadValidatedSettingsFrom can show the
     * warning again after a reload.
     */
    static String CFG_HAS_ERRORS = "has_errors";
    boolean m_hasErrors;
    
	static String CFG_COLUMN_NAME = "column_name";
	String m_columnName; // new input column name
	String m_fn_columnName; // old input column name (filename)

	/**
	 * Three output modes: include keeps every input column and appends the new CT column, update
	 * puts CT where the chosen input column was, and the just-output flag (key output_nothing)
	 * leaves CT alone. Include wins when include and update are both set, and execute and
	 * configure switch update on when all three are false.
	 */
	static String CFG_OUTPUT_INCLUDE = "output_include";
    boolean m_outputInclude;

	static String CFG_OUTPUT_UPDATE = "output_update";
    boolean m_outputUpdate;

	static String CFG_OUTPUT_NOTHING = "output_nothing";
    boolean m_outputJustOutput;
    
	static String CFG_SEARCH_MODE = "search_mode";
    /**
     * Selects which command body getRunData returns; values 1 to 13 have a body and any other
     * value yields null.
     */
    int m_searchMode;
    
    /**
     * Set at the start of each execute to a fresh random name that prefixes the input, command,
     * log and output files in the temporary directory.
     */
    public String m_jobname;
    /**
     * Job count derived from the host string by MyHostChooserPanel at the start of execute and
     * passed to the launcher after -NJOBS.
     */
    int m_njobs;

	public static NodeLogger logger =
        NodeLogger.getLogger(ConfgenStandardNodeModel.class);
    
	/**
	 * Slot 0 is set true in the constructor, so the log view's text is handed to
	 * MAEFileUtils.logViewsOnError for logging whenever execute fails after the job.
	 */
	public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;
	
	/**
	 * Time in milliseconds at which the last successful execute finished; it stays 0 until then.
	 */
	public long m_endOfExecutionTime;
	
	/**
	 * View input streams and the process output and error streams, used by MAEFileUtils during a
	 * run and closed through closeAllViewInputStreams at the normal end, on cancel and in
	 * releaseTempResources.
	 */
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;
	public InputStream[] execISout;
	public InputStream[] execISerr;
	/**
	 * Holds the view monitor thread while execute runs; execute sets it back to null once the
	 * thread is joined.
	 */
	Thread[] m_thread;
	/**
	 * Holds the finished process; execute clears it before the monitor thread starts and again
	 * after both threads are joined.
	 */
	public Process[] m_procArr;
	
    /**
     * Constructor for the node model.
     */
    protected ConfgenStandardNodeModel() {
    
        // One input table and one output table.
        super(1, 1);
		useWinSh[0] = false;
		useWinNothing[0] = false;
        executableHasViewThatReadsFromStream[0] = true;
    	viewStreamFromExec = new int[1];
    	// There are no extra add-to-view slots, so these arrays are created empty.
    	addToViewStreamFromExec = new int[0];
    	viewStream = new int[1];
    	addToViewStream = new int[0];
    	addToViewStreamViewNumber = new int[0];
    	viewIsStream = new boolean[1];
    	addToViewIsStream = new boolean[0];
    	viewFiles=new File[1];
    	addToViewFiles = new File[0];
        m_hasErrors = false;
    	m_columnName="";
    	m_fn_columnName="";
    	m_outputInclude=false;
    	// Default output mode is update, which puts the new column in place of the input column.
    	m_outputUpdate=true;
    	m_outputJustOutput=false;
    	// Search mode 2 selects the second command body in getRunData until settings load another
    	// value.
    	m_searchMode=2;
    	m_jobname="";
    	m_njobs=1;
		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		m_endOfExecutionTime=0;
		
    	for (int i=0;i<1;i++) {
    		beforeViewText[i]="";
    		viewText[i]="";
    		afterViewText[i]="";
			viewShouldLogOnError[i]=false;
			viewTextIsHTML[i]=false;
    	}
		// Overrides the loop above for the single view so its text is logged on failure.
		viewShouldLogOnError[0]=true;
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
    	
    	// Gives the anonymous classes in execute and the view helpers a handle on this model.
    	thisObj=this;
	}
    // -- general node methods --

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
	@Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
 		// One map per output table, handed to writeTypeToFileFromColumn together with the input
 		// column.
 		HashMap[] smilesColToMolCol=new HashMap[1];
 		for (int i=0;i<1;i++) smilesColToMolCol[i]=new HashMap();
    		String newline=MAEFileUtils.newline;
 			// Inherited list of job ids, emptied so ids from an earlier run are not carried into
 			// this one.
 			allJobIdsToWaitFor.removeAllElements();

    	// Each temporary file created below is added here so clearFiles can delete them together
    	// when the delete.temp preference is set; readers go in allTempReaders so clearReaders
    	// closes them on the exit paths.
    	final Vector<File> allTempFiles=new Vector<File>();
    	Vector<Reader> allTempReaders=new Vector<Reader>();
	   // Execution stops before any file is written when the plugin reports no valid license.
	   if (!DraralinUIPlugin.getHasLicense()) {
		   throw new Exception("License is not correctly set");
	   }
 			
    	// The temp.dir preference must name an existing directory; every job file is created there
    	// and it is given as the working directory when the job process starts.
    	String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore()
    	.getString("temp.dir");
    	File tmpDirF = new File(tmpDirStrF);
    	if (!tmpDirF.exists() || !tmpDirF.isDirectory()) { throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");}
    	
    	// Clears the view text left from a previous run.
    	for (int fileIdx=0;fileIdx<1;fileIdx++) {
    		beforeViewText[fileIdx]="";
    		viewText[fileIdx]="";
    		afterViewText[fileIdx]="";
    		viewTextIsHTML[fileIdx]=false;
    	}


    	String bldeSch;
    	// The environment variable names the install directory; the launcher command is built from
    	// it plus the path separator, so a missing value marks the node as errored, refreshes the
    	// views and throws before any file is created.
    	bldeSch=MAEFileUtils.getenv("DRARALIN");
		if (bldeSch==null) { FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set"); m_isComplete=false;m_isCanceled=false;m_isRunning=false;m_isError=true;m_status="Error";notifyViews(thisObj);throw e; }
		String draralinDirPlus=bldeSch+MAEFileUtils.separator;

    	// Guarantees an output mode: with all three flags false, update is switched on, and the
    	// two locals below carry the include and update flags for the rest of the run.
    	if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) m_outputUpdate=true;
        boolean m_onlyIncludeInput = m_outputInclude;
        boolean m_replaceColumn = m_outputUpdate;
    	// Fresh job name per run; a random value of 48213 gives confgenstandard_job_48213, so the
    	// files become confgenstandard_job_48213_in.mae, confgenstandard_job_48213.com,
    	// confgenstandard_job_48213.log and confgenstandard_job_48213-out.maegz.
    	m_jobname="confgenstandard_job_"+Math.abs((new Random()).nextInt());
    	// m_hostname comes from the inherited settings and is read by MyHostChooserPanel to get
    	// the job count.
    	m_njobs=MyHostChooserPanel.getNumberOfJobsFromHostString(m_hostname);
    	
    	String tmpDirStr = tmpDirStrF;
    	final File tmpDir = tmpDirF;
		// Inherited execution context field, cleared again at the end of a successful run.
		m_exec=exec;

    	final String[] cmdlines=new String[2];
        // One-slot flags: hasErrors becomes true when any written row got a missing structure
        // cell, hasErrorsForLine is reset for each row, and hasAllErrors starts true and turns
        // false at the first row written without a missing cell.
        final boolean[] hasErrors = new boolean[1];
		final boolean[] hasAllErrors = new boolean[1];
        final boolean[] hasErrorsForLine = new boolean[1];
		for (int lineIdx=0;lineIdx<1;lineIdx++) {
			hasErrors[lineIdx]=false;
			hasAllErrors[lineIdx]=true;
			hasErrorsForLine[lineIdx]=false;
		}
		for (int procIdx=0;procIdx<1;procIdx++) {
			procs[procIdx]=null;
		}
		for (int viewIdx=0;viewIdx<1;viewIdx++) {
			viewStreamFromExec[viewIdx]=0;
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

		// The launcher path starts the command; host, job count, -WAIT and the job name are
		// appended once the command file exists, giving a line of the form <install dir>bmin -HOST
		// <host> -NJOBS <n> -WAIT <job name> with extra spaces between the parts.
		cmdlines[0]=draralinDirPlus+"bmin "+" ";
	    
	    // Falls back to column 0 when the configured name is not in the input spec, so an unknown
	    // name reads the first column rather than failing here.
	    int columnIndex=inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
	     if (columnIndex<0) columnIndex=0;
	    int inputColumnIndex=columnIndex;
		HashMap<String,String> keyToTitle=null;
	    
	    File inputFile=null;
	    
			// The input file carries the job name as prefix, so the prefix delete at the end
			// removes it too; it is also scheduled for deletion when the JVM exits.
			inputFile=new File(tmpDirStrF+MAEFileUtils.separator+m_jobname+"_in.mae");
			inputFile.deleteOnExit();
			allTempFiles.add(inputFile);
            // Records the bare name of the input file.
            this.m_fn_columnName=inputFile==null ? "":inputFile.getName();
		    long prevTimeInput=System.currentTimeMillis();
			logger.info("Preparing input file '"+inputFile.getAbsolutePath()+"'");
	      // Handed to the write step together with the table and column; afterwards each output
	      // structure's key is looked up in it to put a title back onto that structure.
	      keyToTitle=new HashMap<String,String>();
		  // Writes the chosen column of the input table to the input file, reporting progress
		  // through m_exec.
		  MAEFileUtils.writeTypeToFileFromColumn(inputFile,inData[0],columnIndex,keyToTitle,true,m_exec,smilesColToMolCol[0],m_columnName);
		logger.info("Finished preparing file time "+(((double)(System.currentTimeMillis()-prevTimeInput))/1000.0)+" seconds");
	    
		// The command file sits beside the input file in the temporary directory and carries the
		// job name, which is the name the launcher receives at the end of the command line.
		File comFile=new File(tmpDirStrF+MAEFileUtils.separator+m_jobname+".com");
		comFile.deleteOnExit();
		allTempFiles.add(comFile);
		long prevTimeCom=System.currentTimeMillis();
		logger.info("Preparing input file '"+comFile.getAbsolutePath()+"'");
		FileWriter comFileWriter=new FileWriter(comFile);
		// Names are written without a directory because the process is started with the temporary
		// directory as its working directory, so relative names resolve there.
		comFileWriter.write(m_jobname+"_in.mae"+"\n");
		comFileWriter.write(m_jobname+"-out.maegz"+"\n");
		// Appends the command body for m_searchMode after the two file names.
		comFileWriter.write(getRunData());
		comFileWriter.close();
		logger.info("Finished preparing file time "+(((double)(System.currentTimeMillis()-prevTimeCom))/1000.0)+" seconds");
		
		// prepareHostString turns the stored host setting into the value given after -HOST.
		cmdlines[0]+=" -HOST "+JobHostManager.prepareHostString(m_hostname);
		cmdlines[0]+=" -NJOBS "+m_njobs;
		// The launcher thread's waitFor call blocks until the process exits, and only after that
		// thread is joined is the output file looked for.
		cmdlines[0]+=" -WAIT ";
		cmdlines[0]+="   "+m_jobname;
		cmdlines[0]+="   ";
		
	    // Captured before the threads start; with an empty input the missing output file is
	    // tolerated, no reader is opened, the row loop is skipped and a warning replaces the
	    // error.
	    final boolean m_emptyTable=inData[0].getRowCount()==0;
	   // Final alias so the anonymous classes and the row loop can reach the input tables.
	   final BufferedDataTable[] finData=inData;
	   
	   // Runs the launcher and waits for it. An IOException is printed and kept for execute to
	   // rethrow; an InterruptedException is only printed.
	   final IOException[] execError=new IOException[1];
	   final Thread execThread=new ThreadUtils.ThreadWithContext() {
	        @Override
	    public void runWithContext() {
	            
	            try {
		    		Process proc;
					if (true) {
	  					proc = null;
	  					int m_rowNumber=1;
		    		  long prevTime=System.currentTimeMillis();
	  	    		// Logs the start time and the full command before launch.
	  	    		logger.info(getDateString()+": Running cmdline["+0+"]='="+cmdlines[0]+"'");
	  	    		String[] execArr=new String[]{cmdlines[0]};
	  	    		// With the values left by the constructor, useWinRun, useWinSh and
	  	    		// useWinNothing are all false, so on Windows the command goes through run.bat
	  	    		// from DRARALIN_KNIME_SCRIPTS.
	  	    		if (MAEFileUtils.isWindows) {
	  	    			if (useWinRun[0]) {
	  	    				if (execArr[execArr.length-1].indexOf("run ")>=0) execArr[execArr.length-1]=execArr[execArr.length-1].substring(execArr[execArr.length-1].indexOf("run ")+4);
	  	    				MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat",logger);
	  	    				MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js",logger);
	  	    				execArr=new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat' "+execArr[execArr.length-1]};
	  	    			}
	  	    			else if (useWinNothing[0]) {
	  	    				execArr[execArr.length-1]=execArr[execArr.length-1];
	  	    				execArr=new String[]{execArr[execArr.length-1]};
	  	    			}
	  	    			else if (useWinSh[0]) {
	  		    			File inFile=File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
	  		    			allTempFiles.add(inFile);
	  		    			FileWriter fw=new FileWriter(inFile);
	  		    			fw.write(MAEFileUtils.convertFileName(execArr[execArr.length-1]));
	  		    			fw.close();
	  	    				execArr[execArr.length-1]="sh \""+inFile.getAbsolutePath()+"\"";
	  	    			}
	  	    			else {
		    				execArr[execArr.length-1]=MAEFileUtils.convertFileName(execArr[execArr.length-1]);
		    				MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",logger);
	  	    				execArr=new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+execArr[execArr.length-1]};
	  	    			}
	  	    			logger.info("WINDOWS: '"+execArr[execArr.length-1]+"'");
	  	    		}
  	    		
	  	    		// execArr has one element on every path above, so the single-string
	  	    		// MAEFileUtils.exec call is the one used, with tmpDir as working directory.
	  	    		if (execArr.length==1)
	  	                proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
	  	    		else
	  	    		proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
	  	    		// Stored in procs before waiting so the monitor thread and clearProc or
	  	    		// reloadProc can reach the running process.
	  	    		procs[0]=proc;
	  				proc.waitFor();
					// If the node was canceled while the process ran, the thread returns without
					// logging the time or storing the process in m_procArr.
					if (thisObj.m_isCanceled) return;
		    		logger.info("Completed time "+(((double)(System.currentTimeMillis()-prevTime))/1000.0)+" seconds");
				    // m_procArr[0] is set only after the process has exited.
				    m_procArr[0]=proc;
					}

	            } catch (IOException ioe) {
	              ioe.printStackTrace();
	              execError[0]=ioe;
	            } catch (InterruptedException ie) {
	              ie.printStackTrace();
	            }
	          }
	        };
	        
	        // the job log file is shown in the view
	        viewFiles[0]=new File(tmpDirStr+MAEFileUtils.separator+m_jobname+".log");
	        
	  		// Clears the view text and the view file streams before the monitor thread starts, so
	  		// nothing from an earlier run is shown or read.
	  		for (int idx=0;idx<1;idx++) {
				this.viewText[idx]="";
			}
	  		for (int idx=0;idx<1;idx++) {
				viewFilesIS[idx]=null;
				viewFilesIS2[idx]=null;
			}

	  		for (int idx=0;idx<0;idx++) {
				addToViewFilesIS[idx]=null;
				addToViewFilesIS2[idx]=null;
			}

	            // Status flags and text the views show while the job runs; they are published
	            // before the launcher thread starts.
	            m_isComplete=false;
	            m_isRunning=true;
	            m_isCanceled=false;
	            m_isError=false;
	    		m_status="Running...";
	    		notifyViews(thisObj);
	    		// The launcher thread starts before the monitor thread is created, and the monitor
	    		// thread is given it so it can wait on it.
	    		execThread.start();

	    		// Stop flag shared with the monitor helper; it is cleared here for this run.
	    		m_stopThread[0]=false;
	    		
	    		// Monitor thread: waitForExecThreadAndUpdateViews receives the launcher thread,
	    		// the process arrays, every view array, the stop flag, the thread slot and tmpDir,
	    		// and updates the views from them while it waits for the launcher thread.
	    		m_thread[0]=new ThreadUtils.ThreadWithContext() {
		        @Override
			    public void runWithContext() {
		          MAEFileUtils.waitForExecThreadAndUpdateViews(
		        		  m_procArr, 
		        		  execThread, 
		        		  viewIsStream, 
		        		  viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, 
		        		  viewStreamFromExec, beforeViewText, 
		        		  afterViewText, procs, 
		        		  addToViewFiles, addToViewFilesIS, addToViewFilesIS2, 
		        		  addToViewIsStream, addToViewStream, addToViewStreamViewNumber, 
		        		  execISout, execISerr, executableHasViewThatReadsFromStream, 
		        		  viewFiles, addToViewStreamFromExec, viewText, 
		        		  logger,thisObj,m_stopThread,m_thread,tmpDir);
	        }
	        };
	        
	        // Cleared before the monitor starts; the launcher thread fills it once the process
	        // exits.
	        this.m_procArr[0] = null;
			m_thread[0].start();
			
			
			// Waits for the launcher thread; anything thrown while joining is ignored, and errors
			// from the launch itself arrive through execError.
			try { execThread.join(); } catch (Throwable t) { }
			// Then waits for the monitor thread before clearing both slots, so no view update runs
			// while the output is read.
			if (m_thread[0] != null) m_thread[0].join();
			m_thread[0] = null;
			m_procArr[0] = null;

			// One more view update pass with the same arrays after both threads have ended, so the
			// view text is brought up to date after the job.
			MAEFileUtils.checkAndUpdateViews(
	    			this, 
	    			logger, 
	    			viewFilesIS, 
	    			viewFilesIS2, 
	    			viewStreamFromExec, 
	    			addToViewStreamFromExec, 
	    			viewStream, 
	    			viewText,
	    			addToViewStream, 
	    			addToViewStreamViewNumber, 
	    			addToViewFilesIS, 
	    			addToViewFilesIS2, 
	    			viewTextIsHTML, 
	    			viewIsStream,
	    			addToViewIsStream,
	    			beforeViewText,
	    			afterViewText,
	    			viewFiles,
	    			addToViewFiles,
	    			executableHasViewThatReadsFromStream,
	    			execISout,
	    			execISerr,
	    			procs
	    			
	    			);
			
    		// Cancel detected after the job: readers and view streams are closed, job-prefixed
    		// files and the tracked temp files are deleted if delete.temp is set, and the run ends
    		// with an exception whose message is Canceled.
    		if (m_isCanceled) {
    			MAEFileUtils.clearReaders(allTempReaders);
    			// close all
		  		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, 
			  				addToViewFilesIS, addToViewFilesIS2, 
			  				execISout, execISerr);
    			if (DraralinUIPlugin.getDefault().getPreferenceStore()
    			.getBoolean("delete.temp")) {
    				logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_jobname,".")+"'");
    				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_jobname,"."),tmpDir);
    		    	MAEFileUtils.clearFiles(allTempFiles);
    			}
    			// Inherited hook run just before the cancel exception is thrown.
    			beforeCanceledException();
    			throw new Exception("Canceled");
    		}
    		// A launch failure caught by the launcher thread is rethrown here after temp resources
    		// are released and the status is set to error.
    		if (execError[0]!=null) {
    			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
    			setStatus(Status.ERROR);
    			throw execError[0];
    		}
    		// Output table


		  		boolean[] redoDataTableSpec =new boolean[1];
		  		
		  		// Filled by populateOutputDataTables at the end and returned as the node's output.
		  		BufferedDataTable[] outputBT = new BufferedDataTable[1];

		  		// One list of column spec creators per output table; its order is the output
		  		// column order.
		  		Vector[] dataColumnSpecCreators = new Vector[1];
		  		for (int idx=0;idx<1;idx++) dataColumnSpecCreators[idx]=new Vector();
		      	
		        DataColumnSpecCreator dcsc=null;	        
		        int dcscPlace=-1;

		      	// Collects property names from each output structure read;
		      	// finishPopulatingAllPropertiesMaestro receives them once the last structure has
		      	// been consumed.
		      	HashSet<String> allProps = new HashSet<String>();
		      	// Makes sure the property step inside the row loop runs at most once.
		      	boolean finished=false;
		    
    		try {
		        // A non-empty input must yield the -out.maegz file in the temporary directory; if
		        // it is absent the views are set to error, the monitor thread is joined if still
		        // alive, the log view text is logged and an exception is thrown.
		        if (!m_emptyTable && !new File(""+tmpDir+MAEFileUtils.separator+MAEFileUtils.substringUntilLast(m_jobname, ".")+"-out.maegz").exists()) {
	                m_isComplete=false;
	                m_isCanceled=false;
	                m_isRunning=false;
	                m_isError=true;
	        		m_status="Error";
	        		JobHostManager.checkScriptsVariable(logger);
	        		if (m_thread[0]!= null && m_thread[0].isAlive()) m_thread[0].join();
	        		notifyViews(thisObj);
	    			MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
	                throw new Exception("Output file '"+MAEFileUtils.substringUntilLast(m_jobname, ".")+"-out.maegz"+"' not found");
		        }
    		} catch (Exception ex) { JobHostManager.checkScriptsVariable(logger);
		         // Any exception from the check above, including the one it throws itself, lands
		         // here, which sets the same error state, checks the scripts variable and throws
		         // with the same message.
		         m_isComplete=false;
		         m_isCanceled=false;
		         m_isRunning=false;
		         m_isError=true;
		 		 m_status="Error";
		 		 if (m_thread[0]!= null && m_thread[0].isAlive()) m_thread[0].join();
		 		 notifyViews(thisObj);
		 		MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
		         throw new Exception("Output file '"+MAEFileUtils.substringUntilLast(m_jobname, ".")+"-out.maegz"+"' not found");
			}
     	       // Set true before the containers are made and passed, with the creators that
     	       // finishPopulatingAllPropertiesMaestro may change during the row loop, to
     	       // populateOutputDataTables.
     	       redoDataTableSpec[0]=true;
     	       // The new structure column is always named CT and typed as MaestroCell.
     	       dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
     	       DataColumnSpecCreator dcscForPlace = dcsc;
     	       dcscPlace = dataColumnSpecCreators[0].size();
     	       dataColumnSpecCreators[0].add(dcsc);
		  		// Rebuilds the layout from the input spec when input columns are kept. With input
		  		// columns ID, mol and CT and m_columnName mol, update gives ID, CT (new) and
		  		// CT_input, while include gives ID, mol, CT_input and the new CT appended at index
		  		// 3. With neither mode the layout is the single CT column at index 0.
		  		if (m_onlyIncludeInput || m_replaceColumn) {
				  	DataColumnSpecCreator dcscTmp=(DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);

				  	int colPlaceTmp=-1;
				  	if (m_columnName!=null)
				  	colPlaceTmp=inData[0].getDataTableSpec().findColumnIndex(m_columnName);
				  	for (int inCol=0;inCol<inData[0].getDataTableSpec().getNumColumns();inCol++) {
				  		String oldColumnName=inData[0].getDataTableSpec().getColumnSpec(inCol).getName();
				  		// In update mode the new CT creator takes the slot of the chosen input
				  		// column.
				  		if (!m_onlyIncludeInput && colPlaceTmp==inCol)
				  		dataColumnSpecCreators[0].add(dcscTmp);
				  		else {
				  			DataColumnSpecCreator tmpDCSP=new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(inCol));
				  			dataColumnSpecCreators[0].add(tmpDCSP);
				  			// An input column already named CT is renamed CT_input so it does not
				  			// clash with the new column.
				  			if (oldColumnName.equals("CT")) tmpDCSP.setName(oldColumnName+"_input");
				  		}
				  	}
				  	if (m_onlyIncludeInput) {
				  		colPlaceTmp=dataColumnSpecCreators[0].size();
				  		dataColumnSpecCreators[0].add(dcscTmp);
				  	}
				  	// dcscPlace now holds the output index of the new CT column: the appended
				  	// position with include, the replaced column's index with update, or -1 when
				  	// m_columnName is not in the spec.
				  	dcscPlace=colPlaceTmp;
	  		}

	  		// Walks the input in step with the output rows in include and update modes to supply
	  		// each row's input cells.
	  		final CloseableRowIterator iterator=inData[0].iterator();
	  		String currentUID=null;
	  		String currentRowID=null;
		  	DataRow currentDataRow=null;

      		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
      		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
 			// Creates the output container and column specs from the creator list before any row
 			// is added.
 			MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);
			
	  		int rowID=0;
			int colID=0;

			long prevTimeOutput=System.currentTimeMillis();
			logger.info("Preparing output");
		  	  CloseableRowIterator iterator2=inData[0].iterator();
		  	  iterator2.close();
		  	  BufferedReader reader=null;
		  	  File outFile=null;
	  		  try {
	  	  			if (!m_emptyTable) {
	  	  				// The output file is gzip-compressed and read through
	  	  				// MultiMemberGZIPInputStream; the reader is tracked so clearReaders closes
	  	  				// it on the exit paths.
	  	  				reader=new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(new FileInputStream(outFile=new File(""+tmpDir+MAEFileUtils.separator+MAEFileUtils.substringUntilLast(m_jobname, ".")+"-out.maegz")))));
	  	  				allTempReaders.add(reader);
	  	  			}
	  	  		} catch (Exception ex) {
	  	  			  // Opening failed: the monitor thread is joined if alive, the log view text
	  	  			  // is logged, progress is set to done with an error note, and the exception
	  	  			  // is rethrown.
	  	  			  if (m_thread[0]!=null && m_thread[0].isAlive()) m_thread[0].join();
	  	  			  MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
	  	                 exec.setProgress(1,"Error parsing input");
	  	                 throw ex;
	  	  		}
	  			Iterator allCts=null;
	  			if (!m_emptyTable) {
	  		   	  // Iterator over the structures in the output file, whose entries are turned to
	  		   	  // text below; with an empty input it stays null and the row loop never starts.
	  		   	  allCts=MAEFileUtils.parseBufferReaderForCTsIterator(exec,reader,outFile,true,true,2,10000);}
	  			// One structure of look-ahead: prevCT holds a structure read but not yet placed,
	  			// with its key in prevRowID and its title in prevTitle.
	  			String prevCT=null;
	  			String prevRowID=null;
	  			String prevTitle=null;
		  	  		  	  		
		  	    // The loop runs only for a non-empty input, and anyOutput starts true for an empty
		  	    // one so the no-output error is not raised.
		  	    boolean continueToNextRow=!m_emptyTable;
		  	    boolean anyOutput=m_emptyTable;

		  		rowID=0;
				colID=0;
				
				CloseableRowIterator iterator3=null;
				HashSet<String> allRowKeys=new HashSet<String>();
				// Supplies the row key for each output row; iterator and iterator3 both walk the
				// same input table.
				if (finData.length>0) iterator3=finData[0].iterator();
				while (continueToNextRow) {
					hasErrorsForLine[0]=false;
					// Once the input rows are used up, the key falls back to Row plus the current
					// rowID.
					DataRow dataRowForKey=iterator3!=null && iterator3.hasNext() ? iterator3.next():null;
					RowKey rowKey=null;
		  				rowKey=dataRowForKey!=null ? dataRowForKey.getKey():new RowKey("Row"+rowID);
		  				// A fallback key already used moves rowID on; if Row3 was already written,
		  				// rowID 3 becomes 4 and the key becomes Row4.
		  				while (allRowKeys.contains(rowKey.toString())) {
		  					rowID++;
		  					rowKey=dataRowForKey!=null ? dataRowForKey.getKey():new RowKey("Row"+rowID);
		  				}
		  				allRowKeys.add(rowKey.toString());
		  				Vector allDataCells=new Vector();
						// No structure left and none held back: the row gets a missing cell and
						// counts as an error row.
						if (!allCts.hasNext() && prevCT==null) {
							allDataCells.add(DataType.getMissingCell());
							hasErrorsForLine[0]=true;
						} else {
		  				// Loads the next structure into the look-ahead, reads its key, and
		  				// restores its title from keyToTitle when the key is mapped.
		  				if (prevCT==null) {
		  					prevCT=allCts.next().toString();
		  					prevRowID=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), prevCT);
		  					 prevTitle=null;
		  					  if ((prevTitle=keyToTitle.get(prevRowID))!=null) {
		  						  										 prevCT=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), prevCT, prevTitle);
		  					  }
		  					// Records the structure's property names in allProps; the helper also
		  					// receives tmpDirF and the temp file list.
		  					MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(prevCT.toString(),allProps, m_exec, logger,tmpDirF,allTempFiles);
		  				}
		  				// Output structures are matched to input rows by key after
		  				// stripTitleDelimiter. With input rows Row0, Row1, Row2 and output keys
		  				// Row0, Row0, Row0, Row2, Row2, Row0 takes the first three structures and
		  				// holds the fourth back, Row1 finds Row2 waiting and gets a missing cell,
		  				// and Row2 takes the last two.
		  				if (MAEFileUtils.stripTitleDelimiter(prevRowID).equals(rowKey.toString())) {
		  					boolean matches=true;
		  					String cellStr=prevCT;
		  					prevCT=null;
		  					// Appends each following structure with the same stripped key to the
		  					// same cell text, so several result structures for one input row end
		  					// up in one cell.
		  					while (matches && allCts.hasNext()) {
		  						String newCT=allCts.next().toString();
		  						String newRowID=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), newCT);
		  						String newTitle=null;
		  						  if ((newTitle=keyToTitle.get(newRowID))!=null) {
		  							  										 newCT=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), newCT, newTitle);
		  						  }
		  						MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(newCT.toString(),allProps, m_exec, logger,tmpDirF,allTempFiles);
		  						if (MAEFileUtils.stripTitleDelimiter(prevRowID).equals(MAEFileUtils.stripTitleDelimiter(newRowID))) cellStr+=newCT;
		  						else {
		  							// pop back a bit
		  							matches=false;
		  							// The first structure with another key is held back as the
		  							// look-ahead for the next row.
		  							prevCT=newCT;
		  							prevRowID=newRowID;
		  							prevTitle=newTitle;
		  						}
		  					}
			  				// The joined text becomes one MaestroCell.
			  				allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr, null,logger));
		  				}
		  				else {
							// The held structure belongs to a later row, so this row gets a
							// missing cell and is flagged.
							allDataCells.add(DataType.getMissingCell());
							hasErrorsForLine[0]=true;
		  				}
						}
		  				// Once the iterator is empty and nothing is held back, the collected
		  				// property names are applied through the creator list at dcscPlace, at
		  				// most once per run.
		  				if (!allCts.hasNext() && prevCT==null && !finished) { MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps,redoDataTableSpec,0,dataColumnSpecCreators,dcscPlace); finished=true; }
		  				// In include and update modes the structure cell is combined with the
		  				// cells of the matching input row; with the just-output flag the row holds
		  				// the structure cell alone.
		  				if (m_onlyIncludeInput || m_replaceColumn) {
		  					if (!allDataCells.isEmpty()) {
		  						DataCell dataCell=(DataCell)allDataCells.remove(0);
		  						if (!dataCell.isMissing()) {
			  						// For a present cell, the input iterator advances only when
			  						// the cell's key differs from the key last taken; currentUID
			  						// and currentRowID keep the current row key.
			  						String dataCellKey=MAEFileUtils.getKeyString(dataCell);
			  						if (currentRowID==null || !currentRowID.equals(dataCellKey)) {
			  							if (iterator.hasNext()) {
			  							  currentDataRow=iterator.next();
			  							  currentUID=rowKey.toString();
			  							  currentRowID=MAEFileUtils.stripTitleDelimiter(currentUID);
			  							}
			  						}
		  						} else {
		  							// A missing cell still consumes one input row; when the input
		  							// is exhausted the row is dropped and the loop stops.
		  							if (iterator.hasNext()) {
		  							  currentDataRow=iterator.next();
		  							  currentUID=rowKey.toString();
		  							  currentRowID=MAEFileUtils.stripTitleDelimiter(currentUID);
		  							}
		  							else {
		  								currentDataRow=null;
		  								continueToNextRow=false;
		  							}
		  						}
		  						// Builds the row as the input cells with the structure cell in
		  						// place of the chosen column (update) or appended after all input
		  						// columns (include), matching the layout built above and in
		  						// configure.
		  						if (currentDataRow!=null) {
			  		  			  	int colPlaceTmp=-1;
			  		  			  	if (m_columnName!=null) 
			  		  			  	colPlaceTmp=inData[0].getDataTableSpec().findColumnIndex(m_columnName);
			  			  		   	for (int inCol=0;inCol<inData[0].getDataTableSpec().getNumColumns();inCol++) {
			  			  		   		if (m_onlyIncludeInput || inCol!=colPlaceTmp)
			  			  		   		allDataCells.add(currentDataRow.getCell(inCol));
			  			  		   		else {
			  			  		   			allDataCells.add(dataCell);
			  			  		   		}
			  			  		   	}
			  			  		   	if (m_onlyIncludeInput) {
			  			  		   		allDataCells.add(dataCell);
			  			  		   	}
		  						}
		  					}
	
		  				}
						// Cancel is checked once per row.
						boolean isCan=false;
						try {
							exec.checkCanceled();
						} catch (CanceledExecutionException cee) { isCan=true; }
						// On cancel the status is published, temp resources are released, the
						// inherited hook runs and the run ends with a Canceled exception.
						if (isCan) {
			                m_isRunning=false;
			        		m_status="Canceled";
			                m_isCanceled=true;
			        		notifyViews(thisObj);
			        		releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			        		beforeCanceledException();
			                throw new Exception("Canceled");
						}
		  				// A row is written only while the loop is still running; it takes every
		  				// cell gathered above, in order, under rowKey.
		  				if (continueToNextRow) {
		  			  		anyOutput=true;
		                 
			                 DataCell[] dc=new DataCell[allDataCells.size()];
			                 int q=0;
			                 Enumeration en=allDataCells.elements();
			                 while (en.hasMoreElements()) { dc[q++]=(DataCell)en.nextElement();}
			                 DataRow row=new DefaultRow(rowKey, dc);
					  		 bdc[0].addRowToTable(row);
					  		 rowID++;
					  		 // One flagged row is enough to raise the warning set after the loop.
					  		 if (hasErrorsForLine[0]) { hasErrors[0]=true; }
					  		 if (hasAllErrors[0] && !hasErrorsForLine[0]) { hasAllErrors[0]=false; }
		  				}
		  				// Stops once rowID reaches the input row count; with 3 input rows and no
		  				// key collisions, that happens after the third write.
		  				if (rowID>=finData[0].getRowCount()) continueToNextRow=false;
				}
   	  				// A non-empty input that produced no written row is an error: status and views
   	  				// are updated, the log view text is logged and temp resources are released
   	  				// before throwing.
   	  				if (!anyOutput) { JobHostManager.checkScriptsVariable(logger);
	                     m_isComplete=false;
	                     m_isCanceled=false;
	                     m_isRunning=false;
	                     m_isError=true;
	             		 m_status="Error";
	             		 if (m_thread[0]!= null && m_thread[0].isAlive()) m_thread[0].join();
	            		 notifyViews(thisObj);
	            		 MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
	            		 releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				  	     throw new Exception("Output files not found."); }



			logger.info("Finished preparing output: time "+(((double)(System.currentTimeMillis()-prevTimeOutput))/1000.0)+" seconds");
			// With an empty input the node succeeds with a warning and no rows added.
			if (m_emptyTable)  setWarningMessage("No output found");

	  		// Turns the containers into the output tables, given the creator list and the rebuild
	  		// flag.
	  		MAEFileUtils.populateOutputDataTables(
	  				outputBT,bdc,redoDataTableSpec,allColumnSpecs,dataColumnSpecCreators, exec);

	        
	        // clean up
			MAEFileUtils.clearReaders(allTempReaders);
			
    		// Normal finish: view streams are closed and, with delete.temp, files in tmpDir whose
    		// names begin with the job name and each tracked temp file are deleted.
    		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, 
	  				addToViewFilesIS, addToViewFilesIS2, 
	  				execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore()
			.getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,m_jobname,tmpDir);
		    	MAEFileUtils.clearFiles(allTempFiles);
			}
			
	  		// The error flag is kept in a field so saveSettingsTo stores it and a reload shows the
	  		// warning again.
	  		m_hasErrors=hasErrors[0];
  			if (m_hasErrors) setWarningMessage("Results of last execution has error(s)");

            exec.setProgress(1,"Finished");
	        m_isRunning=false;
    		m_status="Finished";
    		m_isComplete=true;
    		
    		notifyViews(thisObj);
    		// Cleared so the inherited field no longer holds this run's context; the end time is
    		// recorded last.
    		m_exec=null;
    		m_endOfExecutionTime=System.currentTimeMillis();
            return outputBT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

    /**
     * Shared cleanup for the error and cancel paths: closes tracked readers and every view and
     * process stream, and with delete.temp removes job-prefixed files in tmpDir and each tracked
     * file.
     */
    private void releaseTempResources(Vector<Reader> readers, Vector<File> files, File tmpDir) {
    	MAEFileUtils.clearReaders(readers);
    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, 
    			addToViewFilesIS, addToViewFilesIS2, 
    			execISout, execISerr);
    	if (DraralinUIPlugin.getDefault().getPreferenceStore()
    	.getBoolean("delete.temp")) {
    		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_jobname,"."),tmpDir);
    		MAEFileUtils.clearFiles(files);
    	}
    }
    
    
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
	@Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
    	Vector<String> invalidSettingsStrings=new Vector<String>();
    	 // Same output-mode fallback as execute, so configure and execute work from the same mode.
    	 if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) m_outputUpdate=true;
        boolean m_onlyIncludeInput = m_outputInclude;
        boolean m_replaceColumn = m_outputUpdate;
        String m_outColName="CT";

        // The host setting is run through checkFromHostString before the spec is built.
        m_hostname=MAEFileUtils.checkFromHostString(m_hostname ,logger);
    	// A column name missing from the current spec is dropped so a compatible column can be
    	// picked.
    	if (inSpecs!=null && inSpecs[0]!=null && m_columnName!=null && inSpecs[0].getColumnSpec(m_columnName)==null) m_columnName=null;
        // With no usable name, the first column whose type is compatible with MaestroValue is
        // chosen; for columns ID (string), A and B (both compatible) the choice is A.
        if (m_columnName==null || m_columnName.trim().length()==0)
        for (int col=0;col<inSpecs[0].getNumColumns();col++) {
            DataType dt=inSpecs[0].getColumnSpec(col).getType();
            if (dt.isCompatible(MaestroValue.class)) { m_columnName=inSpecs[0].getColumnSpec(col).getName(); break; }
        }
        // The chosen column must exist and be MaestroValue compatible, otherwise its message is
        // collected for the InvalidSettingsException thrown below.
        if (m_columnName==null || m_columnName.trim().length()==0 ||  inSpecs==null || inSpecs[0]==null || inSpecs[0].getColumnSpec(m_columnName)==null ||
        !inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class)) invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
        Vector[] dataColumnSpecCreators = new Vector[1];
		for (int idx=0;idx<1;idx++) dataColumnSpecCreators[idx]=new Vector();
      	
        DataColumnSpecCreator dcsc=null;	        

        if (inSpecs.length==0) {
    	       dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
    	       dataColumnSpecCreators[0].add(dcsc);
			if (m_outputInclude || m_outputUpdate) {
			  	DataColumnSpecCreator dcscTmp=(DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);

			  	int colPlaceTmp=-1;
			  	if (m_columnName!=null)
			  	colPlaceTmp=inSpecs[0].findColumnIndex(m_columnName);
			  	for (int inCol=0;inCol<inSpecs[0].getNumColumns();inCol++) {
			  		String oldColumnName=inSpecs[0].getColumnSpec(inCol).getName();
			  		if (!m_outputInclude && colPlaceTmp==inCol)
			  		dataColumnSpecCreators[0].add(dcscTmp);
			  		else {
			  			DataColumnSpecCreator tmpDCSP=new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inCol));
			  			dataColumnSpecCreators[0].add(tmpDCSP);
			  			if (oldColumnName.equals("CT")) tmpDCSP.setName(oldColumnName+"_input");
			  		}
			  	}
			  	if (m_outputInclude) {
			  		dataColumnSpecCreators[0].add(dcscTmp);
			  	}
			  	
		}
        }
        else
        {

				// Copies the ct_fields property from the column named by m_columnName, if the
				// spec has one.
				int oldColIdx=inSpecs[0].findColumnIndex(this.m_columnName);
			       // Spec-present branch: same layout as execute, plus the copied ct_fields
			       // property on the new CT creator.
			       dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
			       dataColumnSpecCreators[0].add(dcsc);

				  Hashtable<String,String> props = new Hashtable<String,String>();
				  String oldProps="";
		    	  // getProperty gives null when the input column has no ct_fields entry, and the
		    	  // new column then gets empty properties.
		    	  if (oldColIdx>=0) oldProps=inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
						if (oldProps!=null) {
							props.put("ct_fields", oldProps);
						}
			  DataColumnProperties dcp=new DataColumnProperties(props);
			  dcsc.setProperties(dcp);
			  // Same ordering rules as execute: replace in update mode, append in include mode,
			  // rename an input CT column to CT_input; a change here needs the same change in
			  // execute's layout and in its row assembly.
			  if (m_outputInclude || m_outputUpdate) {
				  	DataColumnSpecCreator dcscTmp=(DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);

				  	int colPlaceTmp=-1;
				  	if (m_columnName!=null)
				  	colPlaceTmp=inSpecs[0].findColumnIndex(m_columnName);
				  	for (int inCol=0;inCol<inSpecs[0].getNumColumns();inCol++) {
				  		String oldColumnName=inSpecs[0].getColumnSpec(inCol).getName();
				  		if (!m_outputInclude && colPlaceTmp==inCol)
				  		dataColumnSpecCreators[0].add(dcscTmp);
				  		else {
				  			DataColumnSpecCreator tmpDCSP=new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inCol));
				  			dataColumnSpecCreators[0].add(tmpDCSP);
				  			if (oldColumnName.equals("CT")) tmpDCSP.setName(oldColumnName+"_input");
				  		}
				  	}
				  	if (m_outputInclude) {
				  		dataColumnSpecCreators[0].add(dcscTmp);
				  	}
				  	
			}
	  } 
        // Joins the collected messages with and; two messages a and b become "a and b".
        if (!invalidSettingsStrings.isEmpty()) {
        	String invString="";
        	Enumeration en=invalidSettingsStrings.elements(); 
        	while (en.hasMoreElements()) {
        		String invalidString=(String)en.nextElement();
        		if (en.hasMoreElements()) invString+=(invalidString+" "+"and ");
        		else invString+=(invalidString);
        	}
        	throw new InvalidSettingsException(invString);
        }
		// One spec per output port, built in creator order.
		DataTableSpec[] dts = new DataTableSpec[1];
		for (int idx=0;idx<1;idx++) {
			if (dataColumnSpecCreators[idx].size()>0) {
        DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[idx].size()];
        int specIdx=0;
        Enumeration en = dataColumnSpecCreators[idx].elements();
    	while (en.hasMoreElements()) { 
    		dcsc=(DataColumnSpecCreator)en.nextElement();
    		allDataColumnSpecsForTable[specIdx]=dcsc.createSpec();
    		specIdx++;
    	}
    	dts[idx] = new DataTableSpec(allDataColumnSpecsForTable);
			}
        }

        return dts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        
        // Writes every option plus the error flag; the stored plugin version is read back only for
        // logging.
        settings.addBoolean(CFG_HAS_ERRORS,m_hasErrors);
        settings.addString(CFG_COLUMN_NAME,m_columnName);
        settings.addInt(CFG_SEARCH_MODE,m_searchMode);
    	settings.addString("hostname",m_hostname);

        settings.addBoolean(CFG_OUTPUT_INCLUDE,m_outputInclude);
        settings.addBoolean(CFG_OUTPUT_UPDATE,m_outputUpdate);
        settings.addBoolean(CFG_OUTPUT_NOTHING,m_outputJustOutput);
        // The value comes from the Bundle-Version header of the plugin's OSGi bundle.
        settings.addString("draralin_plugin_version",DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	
    	// Reads the options leniently: the saved version, has_errors, column_name and the three
    	// output flags are each optional and keep their current value when missing, while
    	// search_mode and hostname must be present or the load fails.
    	String loadedVersionString="";
    	try {
    	loadedVersionString=settings.getString("draralin_plugin_version");
    	} catch (Exception ex) {
    		
    	}
    	try {
    		String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
    		// Only logs; an empty or missing version and a mismatch each get their own message,
    		// and nothing is rejected.
    		if (loadedVersionString==null || loadedVersionString.toString().trim().length()==0) logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
    		else {
    		if (!currentVersionString.equals(loadedVersionString))
    		logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
    		}
    	} catch (Exception ex) { }
        try {
        m_hasErrors=settings.getBoolean(CFG_HAS_ERRORS);
        } catch (InvalidSettingsException ex) {  }
        try {
        m_columnName=settings.getString(CFG_COLUMN_NAME);
        } catch (Exception ex) {  }
        m_searchMode=settings.getInt(CFG_SEARCH_MODE);
        m_hostname=settings.getString("hostname");
        // A host string that fails the check is logged as a warning and kept as loaded.
        try {
        	m_hostname=MAEFileUtils.checkFromHostString(m_hostname,logger);
        } catch (Exception hex) {
        	logger.warn(hex.getMessage());
        }

        try {
        m_outputInclude=settings.getBoolean(CFG_OUTPUT_INCLUDE);
        } catch (InvalidSettingsException ex) {  }
        try {
        m_outputUpdate=settings.getBoolean(CFG_OUTPUT_UPDATE);
        } catch (InvalidSettingsException ex) {  }
        try {
        m_outputJustOutput=settings.getBoolean(CFG_OUTPUT_NOTHING);
        } catch (InvalidSettingsException ex) {  }

        try {
        	for (int viewNum=0;viewNum<0;viewNum++) {
        		viewText[viewNum]=settings.getString("view_"+viewNum);
        		beforeViewText[viewNum]=settings.getString("bview_"+viewNum);
        		afterViewText[viewNum]=settings.getString("aview_"+viewNum);
        		viewTextIsHTML[viewNum]=settings.getBoolean("hview_"+viewNum); 
        	}
        // Status flags are read if present; the first missing key ends the block and leaves that
        // flag and the later ones unchanged.
        m_status=settings.getString("status_setting");
        m_isRunning=settings.getBoolean("isrunning_setting");
        m_isCanceled=settings.getBoolean("iscanceled_setting");
        m_isComplete=settings.getBoolean("iscomplete_setting");
    	m_isError=settings.getBoolean("iserror_setting");
        } catch (InvalidSettingsException ex) { }
        // Restores the warning shown after a run that wrote error rows.
        if (m_hasErrors) setWarningMessage("Results of last execution has error(s)");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	
    	// Mirrors the load rules without changing any field: only search_mode and hostname must
    	// exist, the other keys are optional.
    	String loadedVersionString="";
    	try {
    	loadedVersionString=settings.getString("draralin_plugin_version");
    	} catch (Exception ex) {
    		
    	}
    	try {
    		String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
    		if (loadedVersionString==null || loadedVersionString.toString().trim().length()==0) logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
    		else {
    		if (!currentVersionString.equals(loadedVersionString))
    		logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
    		}
    	} 
    	catch (Exception ex) { }

        try {
        settings.getBoolean(CFG_HAS_ERRORS);
        } catch (InvalidSettingsException ex) {  }
        try {
        settings.getString(CFG_COLUMN_NAME);
        } catch (Exception ex) {  }
        // These two reads throw when their key is missing, which rejects the settings.
        settings.getInt(CFG_SEARCH_MODE);
        settings.getString("hostname");

        try {
            settings.getBoolean(CFG_OUTPUT_INCLUDE);
            } catch (InvalidSettingsException ex) {  }
            try {
            settings.getBoolean(CFG_OUTPUT_UPDATE);
            } catch (InvalidSettingsException ex) {  }
            try {
            settings.getBoolean(CFG_OUTPUT_NOTHING);
            } catch (InvalidSettingsException ex) {  }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    		
		// Restores the view status from internalData.xml in the node's internal directory; with no
		// file the current state stays.
		try {
			File f=new File(nodeInternDir,"internalData.xml");
			if (f.exists()) {
			FileInputStream fis=new FileInputStream(f);
			NodeSettingsRO config=NodeSettings.loadFromXML(fis);
			fis.close();
	        m_status=config.getString("status_setting");
	        m_isRunning=config.getBoolean("isrunning_setting");
	        m_isCanceled=config.getBoolean("iscanceled_setting");
	        m_isComplete=config.getBoolean("iscomplete_setting");
	    	m_isError=config.getBoolean("iserror_setting");
			for (int viewNum=0;viewNum<0;viewNum++) {
				try {
					Config subConfig=config.getConfig("view_"+viewNum);
				viewText[viewNum]=subConfig.getString("view");
				beforeViewText[viewNum]=subConfig.getString("bview");
				afterViewText[viewNum]=subConfig.getString("aview");
				viewTextIsHTML[viewNum]=subConfig.getBoolean("hview");
				} catch (Exception ex) {}
			}
			}
		} catch (InvalidSettingsException e) {
            // Settings errors surface as an IOException with the original as cause, as the
            // method's throws clause requires.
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
		{
	  		// Writes the status text and four flags, under the same keys loadInternals reads.
	  		Config config = new NodeSettings("MMConfgen_internal");
	  		config.addString("status_setting",m_status);
	  		config.addBoolean("isrunning_setting",m_isRunning);
	  		config.addBoolean("iscanceled_setting",m_isCanceled);
	  		config.addBoolean("iscomplete_setting",m_isComplete);
	  		config.addBoolean("iserror_setting",m_isError);
	  		for (int viewNum=0;viewNum<0;viewNum++) {
	  			Config subConfig=config.addConfig("view_"+viewNum);
	  			if (viewText[viewNum]!=null) {
	  				viewText[viewNum]=viewText[viewNum].replaceAll(String.valueOf('\f'), "");
	  				subConfig.addString("view", viewText[viewNum]);
	  			}
	  			else
	  				subConfig.addString("view", "");
	  			subConfig.addBoolean("hview",viewTextIsHTML[viewNum]);
	  			if (beforeViewText[viewNum]!=null)
	  			subConfig.addString("bview", beforeViewText[viewNum]);
	  			else
		  			subConfig.addString("bview", "");
	  			if (afterViewText[viewNum]!=null)
	  			subConfig.addString("aview", afterViewText[viewNum]);
	  			else
		  			subConfig.addString("aview", "");
	  		}
	  		Config settings=config;
	  		// Saved in the node's internal directory under the name loadInternals looks for.
	  		File f=new File(nodeInternDir,"internalData.xml");
	    	FileOutputStream fos=new FileOutputStream(f);
	    	config.saveToXML(fos);
		}

    }
    
/**
 * Returns the bmin command file body for the selected search mode, or null for an unknown mode.
 */
private String getRunData()
{
  // Each case returns a fixed multi-line body that execute writes after the two file names in the
  // command file.
  switch(m_searchMode)
   {
    // Mode 1 is the only body without the two leading lines the other modes share, and it places
    // the CGEN line before the NANT line.
    case 1:
	 return
		" READ       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
		" CRMS       0      0      0      0     0.0000     1.2500    60.0000     2.0000\n"+
		" CGEN    1000      0      0      1     0.0000     0.2500     0.0000     0.0000\n"+
		" NANT       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
		" CGOP       0      2     -3      1    10.0000    16.0000     8.0000   104.6000\n"+
		" CGO2       0      0      1      0     0.6000     1.0000     0.0000     0.0000\n"+
		" CGO3       6      0      0      0    12.0000     0.0000  1000.0000    10.0000\n"+
		" CGO4       0      0      0      0     5.0000     2.5000     0.7500     0.0000\n"+
		" CGO5       0      0      0      0     5.0000     1.0000     0.2500     0.0000\n"+
		" CGO6       0      0      0      0     2.5000     0.1000     1.0000     0.0000\n"+
		" CHYD       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
		" DEMX       0      0      0      0   104.6700     0.0000     0.0000     0.0000\n"+
		" MSYM       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
		" AUOP       0      0      2      0     5.0000     0.0000     0.0000     0.0000\n"+
		" AUTO       0      4      1      2     1.0000     1.0000     5.0000     0.0000\n"+
		" CONV       2      0      0      0     0.0500     0.0000     0.0000     0.0000\n"+
		" MINI       9      0      0      0     0.0000     0.5000     0.0000     0.0000";
    // Modes 2 to 5 share one body and differ only in the third field of CGOP (-1 or 50) and of
    // MINI (0 or 100): mode 2 has -1 and 0, mode 3 has -1 and 100, mode 4 has 50 and 0, and mode 5
    // has 50 and 100.
    case 2:
     	 return
         " BDCO       0      0      0      0    41.5692 99999.0000     0.0000     0.0000\n"+
         " FFLD      14      2      0      0     4.0000     0.0000     0.0000     0.0000\n"+
 		" READ       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
 		" CRMS       0      0      0      0    -1.0000     1.0000    60.0000     2.0000\n"+
 		" NANT       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
 		" CGEN    1000      0      0      1     0.0000     0.2500     0.0000     0.0000\n"+
 		" CGOP       0      2     -1      1    10.0000    16.0000     8.0000   104.6000\n"+
 		" CGO2       0      0      1      0     0.6000     1.0000     0.0000     0.0000\n"+
 		" CGO3       6      0      0      0    12.0000     0.0000  1000.0000    10.0000\n"+
 		" CGO4       0      0      0      0     5.0000     2.5000     0.7500     0.0000\n"+
 		" CGO5       0      0      0      0     5.0000     1.0000     0.2500     0.0000\n"+
 		" CGO6       0      0      0      0     2.5000     0.1000     1.0000     0.0000\n"+
 		" CHYD       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
 		" DEMX       0      0      0      0   104.6700     0.0000     0.0000     0.0000\n"+
 		" MSYM       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
 		" AUOP       0      0      2      0     5.0000     0.0000     0.0000     0.0000\n"+
 		" AUTO       0      4      1      2     1.0000     1.0000     5.0000     0.0000\n"+
 		" CONV       2      0      0      0     0.0500     0.0000     0.0000     0.0000\n"+
 		" MINI       9      0      0      0     0.0000     0.5000     0.0000     0.0000";
	    case 3:
	     	 return
	         " BDCO       0      0      0      0    41.5692 99999.0000     0.0000     0.0000\n"+
	         " FFLD      14      2      0      0     4.0000     0.0000     0.0000     0.0000\n"+
	 		" READ       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CRMS       0      0      0      0    -1.0000     1.0000    60.0000     2.0000\n"+
	 		" NANT       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CGEN    1000      0      0      1     0.0000     0.2500     0.0000     0.0000\n"+
	 		" CGOP       0      2     -1      1    10.0000    16.0000     8.0000   104.6000\n"+
	 		" CGO2       0      0      1      0     0.6000     1.0000     0.0000     0.0000\n"+
	 		" CGO3       6      0      0      0    12.0000     0.0000  1000.0000    10.0000\n"+
	 		" CGO4       0      0      0      0     5.0000     2.5000     0.7500     0.0000\n"+
	 		" CGO5       0      0      0      0     5.0000     1.0000     0.2500     0.0000\n"+
	 		" CGO6       0      0      0      0     2.5000     0.1000     1.0000     0.0000\n"+
	 		" CHYD       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" DEMX       0      0      0      0   104.6700     0.0000     0.0000     0.0000\n"+
	 		" MSYM       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" AUOP       0      0      2      0     5.0000     0.0000     0.0000     0.0000\n"+
	 		" AUTO       0      4      1      2     1.0000     1.0000     5.0000     0.0000\n"+
	 		" CONV       2      0      0      0     0.0500     0.0000     0.0000     0.0000\n"+
	 		" MINI       9      0    100      0     0.0000     0.5000     0.0000     0.0000";
		    case 4:
	     	 return
	         " BDCO       0      0      0      0    41.5692 99999.0000     0.0000     0.0000\n"+
	         " FFLD      14      2      0      0     4.0000     0.0000     0.0000     0.0000\n"+
	 		" READ       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CRMS       0      0      0      0    -1.0000     1.0000    60.0000     2.0000\n"+
	 		" NANT       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CGEN    1000      0      0      1     0.0000     0.2500     0.0000     0.0000\n"+
	 		" CGOP       0      2     50      1    10.0000    16.0000     8.0000   104.6000\n"+
	 		" CGO2       0      0      1      0     0.6000     1.0000     0.0000     0.0000\n"+
	 		" CGO3       6      0      0      0    12.0000     0.0000  1000.0000    10.0000\n"+
	 		" CGO4       0      0      0      0     5.0000     2.5000     0.7500     0.0000\n"+
	 		" CGO5       0      0      0      0     5.0000     1.0000     0.2500     0.0000\n"+
	 		" CGO6       0      0      0      0     2.5000     0.1000     1.0000     0.0000\n"+
	 		" CHYD       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" DEMX       0      0      0      0   104.6700     0.0000     0.0000     0.0000\n"+
	 		" MSYM       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" AUOP       0      0      2      0     5.0000     0.0000     0.0000     0.0000\n"+
	 		" AUTO       0      4      1      2     1.0000     1.0000     5.0000     0.0000\n"+
	 		" CONV       2      0      0      0     0.0500     0.0000     0.0000     0.0000\n"+
	 		" MINI       9      0      0      0     0.0000     0.5000     0.0000     0.0000";
		    case 5:
	     	 return
	         " BDCO       0      0      0      0    41.5692 99999.0000     0.0000     0.0000\n"+
	         " FFLD      14      2      0      0     4.0000     0.0000     0.0000     0.0000\n"+
	 		" READ       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CRMS       0      0      0      0    -1.0000     1.0000    60.0000     2.0000\n"+
	 		" NANT       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CGEN    1000      0      0      1     0.0000     0.2500     0.0000     0.0000\n"+
	 		" CGOP       0      2     50      1    10.0000    16.0000     8.0000   104.6000\n"+
	 		" CGO2       0      0      1      0     0.6000     1.0000     0.0000     0.0000\n"+
	 		" CGO3       6      0      0      0    12.0000     0.0000  1000.0000    10.0000\n"+
	 		" CGO4       0      0      0      0     5.0000     2.5000     0.7500     0.0000\n"+
	 		" CGO5       0      0      0      0     5.0000     1.0000     0.2500     0.0000\n"+
	 		" CGO6       0      0      0      0     2.5000     0.1000     1.0000     0.0000\n"+
	 		" CHYD       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" DEMX       0      0      0      0   104.6700     0.0000     0.0000     0.0000\n"+
	 		" MSYM       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" AUOP       0      0      2      0     5.0000     0.0000     0.0000     0.0000\n"+
	 		" AUTO       0      4      1      2     1.0000     1.0000     5.0000     0.0000\n"+
	 		" CONV       2      0      0      0     0.0500     0.0000     0.0000     0.0000\n"+
	 		" MINI       9      0    100      0     0.0000     0.5000     0.0000     0.0000";
		    // Modes 6 to 9 repeat that pattern on a body that differs from mode 2 in CGO3, CGO5
		    // and AUOP: mode 6 has -1 and 0, mode 7 has -1 and 100, mode 8 has 50 and 0, and mode
		    // 9 has 50 and 100.
		    case 6:
	     	 return
	         " BDCO       0      0      0      0    41.5692 99999.0000     0.0000     0.0000\n"+
	         " FFLD      14      2      0      0     4.0000     0.0000     0.0000     0.0000\n"+
	 		" READ       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CRMS       0      0      0      0    -1.0000     1.0000    60.0000     2.0000\n"+
	 		" NANT       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CGEN    1000      0      0      1     0.0000     0.2500     0.0000     0.0000\n"+
	 		" CGOP       0      2     -1      1    10.0000    16.0000     8.0000   104.6000\n"+
	 		" CGO2       0      0      1      0     0.6000     1.0000     0.0000     0.0000\n"+
	 		" CGO3       6      0      0      0    24.0000     0.0000  1000.0000    10.0000\n"+
	 		" CGO4       0      0      0      0     5.0000     2.5000     0.7500     0.0000\n"+
	 		" CGO5       0      0      0      0     5.0000     1.5000     0.2500     0.0000\n"+
	 		" CGO6       0      0      0      0     2.5000     0.1000     1.0000     0.0000\n"+
	 		" CHYD       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" DEMX       0      0      0      0   104.6700     0.0000     0.0000     0.0000\n"+
	 		" MSYM       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" AUOP       0      0      2      0    75.0000     0.0000     0.0000     0.0000\n"+
	 		" AUTO       0      4      1      2     1.0000     1.0000     5.0000     0.0000\n"+
	 		" CONV       2      0      0      0     0.0500     0.0000     0.0000     0.0000\n"+
	 		" MINI       9      0      0      0     0.0000     0.5000     0.0000     0.0000";
		    case 7:
	     	 return
	         " BDCO       0      0      0      0    41.5692 99999.0000     0.0000     0.0000\n"+
	         " FFLD      14      2      0      0     4.0000     0.0000     0.0000     0.0000\n"+
	 		" READ       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CRMS       0      0      0      0    -1.0000     1.0000    60.0000     2.0000\n"+
	 		" NANT       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CGEN    1000      0      0      1     0.0000     0.2500     0.0000     0.0000\n"+
	 		" CGOP       0      2     -1      1    10.0000    16.0000     8.0000   104.6000\n"+
	 		" CGO2       0      0      1      0     0.6000     1.0000     0.0000     0.0000\n"+
	 		" CGO3       6      0      0      0    24.0000     0.0000  1000.0000    10.0000\n"+
	 		" CGO4       0      0      0      0     5.0000     2.5000     0.7500     0.0000\n"+
	 		" CGO5       0      0      0      0     5.0000     1.5000     0.2500     0.0000\n"+
	 		" CGO6       0      0      0      0     2.5000     0.1000     1.0000     0.0000\n"+
	 		" CHYD       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" DEMX       0      0      0      0   104.6700     0.0000     0.0000     0.0000\n"+
	 		" MSYM       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" AUOP       0      0      2      0    75.0000     0.0000     0.0000     0.0000\n"+
	 		" AUTO       0      4      1      2     1.0000     1.0000     5.0000     0.0000\n"+
	 		" CONV       2      0      0      0     0.0500     0.0000     0.0000     0.0000\n"+
	 		" MINI       9      0    100      0     0.0000     0.5000     0.0000     0.0000";
		    case 8:
	     	 return
	         " BDCO       0      0      0      0    41.5692 99999.0000     0.0000     0.0000\n"+
	         " FFLD      14      2      0      0     4.0000     0.0000     0.0000     0.0000\n"+
	 		" READ       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CRMS       0      0      0      0    -1.0000     1.0000    60.0000     2.0000\n"+
	 		" NANT       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CGEN    1000      0      0      1     0.0000     0.2500     0.0000     0.0000\n"+
	 		" CGOP       0      2     50      1    10.0000    16.0000     8.0000   104.6000\n"+
	 		" CGO2       0      0      1      0     0.6000     1.0000     0.0000     0.0000\n"+
	 		" CGO3       6      0      0      0    24.0000     0.0000  1000.0000    10.0000\n"+
	 		" CGO4       0      0      0      0     5.0000     2.5000     0.7500     0.0000\n"+
	 		" CGO5       0      0      0      0     5.0000     1.5000     0.2500     0.0000\n"+
	 		" CGO6       0      0      0      0     2.5000     0.1000     1.0000     0.0000\n"+
	 		" CHYD       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" DEMX       0      0      0      0   104.6700     0.0000     0.0000     0.0000\n"+
	 		" MSYM       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" AUOP       0      0      2      0    75.0000     0.0000     0.0000     0.0000\n"+
	 		" AUTO       0      4      1      2     1.0000     1.0000     5.0000     0.0000\n"+
	 		" CONV       2      0      0      0     0.0500     0.0000     0.0000     0.0000\n"+
	 		" MINI       9      0      0      0     0.0000     0.5000     0.0000     0.0000";
		    case 9:
	     	 return
	         " BDCO       0      0      0      0    41.5692 99999.0000     0.0000     0.0000\n"+
	         " FFLD      14      2      0      0     4.0000     0.0000     0.0000     0.0000\n"+
	 		" READ       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CRMS       0      0      0      0    -1.0000     1.0000    60.0000     2.0000\n"+
	 		" NANT       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CGEN    1000      0      0      1     0.0000     0.2500     0.0000     0.0000\n"+
	 		" CGOP       0      2     50      1    10.0000    16.0000     8.0000   104.6000\n"+
	 		" CGO2       0      0      1      0     0.6000     1.0000     0.0000     0.0000\n"+
	 		" CGO3       6      0      0      0    24.0000     0.0000  1000.0000    10.0000\n"+
	 		" CGO4       0      0      0      0     5.0000     2.5000     0.7500     0.0000\n"+
	 		" CGO5       0      0      0      0     5.0000     1.5000     0.2500     0.0000\n"+
	 		" CGO6       0      0      0      0     2.5000     0.1000     1.0000     0.0000\n"+
	 		" CHYD       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" DEMX       0      0      0      0   104.6700     0.0000     0.0000     0.0000\n"+
	 		" MSYM       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" AUOP       0      0      2      0    75.0000     0.0000     0.0000     0.0000\n"+
	 		" AUTO       0      4      1      2     1.0000     1.0000     5.0000     0.0000\n"+
	 		" CONV       2      0      0      0     0.0500     0.0000     0.0000     0.0000\n"+
	 		" MINI       9      0    100      0     0.0000     0.5000     0.0000     0.0000";
		    // Modes 10 to 13 repeat the same pattern on the mode 6 body with different CRMS, CGOP
		    // and DEMX values: mode 10 has -1 and 0, mode 11 has -1 and 100, mode 12 has 50 and 0,
		    // and mode 13 has 50 and 100.
		    case 10:
	     	 return
	         " BDCO       0      0      0      0    41.5692 99999.0000     0.0000     0.0000\n"+
	         " FFLD      14      2      0      0     4.0000     0.0000     0.0000     0.0000\n"+
	 		" READ       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CRMS       0      0      0      0    -1.0000     0.5000    60.0000     2.0000\n"+
	 		" NANT       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CGEN    1000      0      0      1     0.0000     0.2500     0.0000     0.0000\n"+
	 		" CGOP       0      2     -1      1   100.0000   128.0000    64.0000   500.0000\n"+
	 		" CGO2       0      0      1      0     0.6000     1.0000     0.0000     0.0000\n"+
	 		" CGO3       6      0      0      0    24.0000     0.0000  1000.0000    10.0000\n"+
	 		" CGO4       0      0      0      0     5.0000     2.5000     0.7500     0.0000\n"+
	 		" CGO5       0      0      0      0     5.0000     1.5000     0.2500     0.0000\n"+
	 		" CGO6       0      0      0      0     2.5000     0.1000     1.0000     0.0000\n"+
	 		" CHYD       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" DEMX       0      0      0      0   500.0000     0.0000     0.0000     0.0000\n"+
	 		" MSYM       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" AUOP       0      0      2      0    75.0000     0.0000     0.0000     0.0000\n"+
	 		" AUTO       0      4      1      2     1.0000     1.0000     5.0000     0.0000\n"+
	 		" CONV       2      0      0      0     0.0500     0.0000     0.0000     0.0000\n"+
	 		" MINI       9      0      0      0     0.0000     0.5000     0.0000     0.0000";
		    case 11:
	     	 return
	         " BDCO       0      0      0      0    41.5692 99999.0000     0.0000     0.0000\n"+
	         " FFLD      14      2      0      0     4.0000     0.0000     0.0000     0.0000\n"+
	 		" READ       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CRMS       0      0      0      0    -1.0000     0.5000    60.0000     2.0000\n"+
	 		" NANT       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CGEN    1000      0      0      1     0.0000     0.2500     0.0000     0.0000\n"+
	 		" CGOP       0      2     -1      1   100.0000   128.0000    64.0000   500.0000\n"+
	 		" CGO2       0      0      1      0     0.6000     1.0000     0.0000     0.0000\n"+
	 		" CGO3       6      0      0      0    24.0000     0.0000  1000.0000    10.0000\n"+
	 		" CGO4       0      0      0      0     5.0000     2.5000     0.7500     0.0000\n"+
	 		" CGO5       0      0      0      0     5.0000     1.5000     0.2500     0.0000\n"+
	 		" CGO6       0      0      0      0     2.5000     0.1000     1.0000     0.0000\n"+
	 		" CHYD       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" DEMX       0      0      0      0   500.0000     0.0000     0.0000     0.0000\n"+
	 		" MSYM       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" AUOP       0      0      2      0    75.0000     0.0000     0.0000     0.0000\n"+
	 		" AUTO       0      4      1      2     1.0000     1.0000     5.0000     0.0000\n"+
	 		" CONV       2      0      0      0     0.0500     0.0000     0.0000     0.0000\n"+
	 		" MINI       9      0    100      0     0.0000     0.5000     0.0000     0.0000";
		    case 12:
	     	 return
	         " BDCO       0      0      0      0    41.5692 99999.0000     0.0000     0.0000\n"+
	         " FFLD      14      2      0      0     4.0000     0.0000     0.0000     0.0000\n"+
	 		" READ       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CRMS       0      0      0      0    -1.0000     0.5000    60.0000     2.0000\n"+
	 		" NANT       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CGEN    1000      0      0      1     0.0000     0.2500     0.0000     0.0000\n"+
	 		" CGOP       0      2     50      1   100.0000   128.0000    64.0000   500.0000\n"+
	 		" CGO2       0      0      1      0     0.6000     1.0000     0.0000     0.0000\n"+
	 		" CGO3       6      0      0      0    24.0000     0.0000  1000.0000    10.0000\n"+
	 		" CGO4       0      0      0      0     5.0000     2.5000     0.7500     0.0000\n"+
	 		" CGO5       0      0      0      0     5.0000     1.5000     0.2500     0.0000\n"+
	 		" CGO6       0      0      0      0     2.5000     0.1000     1.0000     0.0000\n"+
	 		" CHYD       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" DEMX       0      0      0      0   500.0000     0.0000     0.0000     0.0000\n"+
	 		" MSYM       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" AUOP       0      0      2      0    75.0000     0.0000     0.0000     0.0000\n"+
	 		" AUTO       0      4      1      2     1.0000     1.0000     5.0000     0.0000\n"+
	 		" CONV       2      0      0      0     0.0500     0.0000     0.0000     0.0000\n"+
	 		" MINI       9      0      0      0     0.0000     0.5000     0.0000     0.0000";
		    case 13:
	     	 return
	         " BDCO       0      0      0      0    41.5692 99999.0000     0.0000     0.0000\n"+
	         " FFLD      14      2      0      0     4.0000     0.0000     0.0000     0.0000\n"+
	 		" READ       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CRMS       0      0      0      0    -1.0000     0.5000    60.0000     2.0000\n"+
	 		" NANT       0      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" CGEN    1000      0      0      1     0.0000     0.2500     0.0000     0.0000\n"+
	 		" CGOP       0      2     50      1   100.0000   128.0000    64.0000   500.0000\n"+
	 		" CGO2       0      0      1      0     0.6000     1.0000     0.0000     0.0000\n"+
	 		" CGO3       6      0      0      0    24.0000     0.0000  1000.0000    10.0000\n"+
	 		" CGO4       0      0      0      0     5.0000     2.5000     0.7500     0.0000\n"+
	 		" CGO5       0      0      0      0     5.0000     1.5000     0.2500     0.0000\n"+
	 		" CGO6       0      0      0      0     2.5000     0.1000     1.0000     0.0000\n"+
	 		" CHYD       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" DEMX       0      0      0      0   500.0000     0.0000     0.0000     0.0000\n"+
	 		" MSYM       1      0      0      0     0.0000     0.0000     0.0000     0.0000\n"+
	 		" AUOP       0      0      2      0    75.0000     0.0000     0.0000     0.0000\n"+
	 		" AUTO       0      4      1      2     1.0000     1.0000     5.0000     0.0000\n"+
	 		" CONV       2      0      0      0     0.0500     0.0000     0.0000     0.0000\n"+
	 		" MINI       9      0    100      0     0.0000     0.5000     0.0000     0.0000";
    }
    // Any mode outside 1 to 13 returns null.
    return null;
}
}
