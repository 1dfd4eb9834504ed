/*
 * Runs a KNIME node that turns each structure in the input table into a backend NMR shielding job
 * and then reads the results back into an output table. execute first writes one numbered .mae
 * input file per row to the temporary directory. It also writes a command list and a job file
 * list, both named after a random job name, and starts a command-runner script through the
 * install's run launcher on a worker thread. While that thread runs, a second thread updates the
 * views. Once the worker finishes, execute reads the numbered result files in order and builds one
 * output row per input row: a CT column, plus optional Log and JaguarOutput text columns.
 * configure derives the same column layout ahead of time, and the settings and internals methods
 * persist the job parameters and the status flags that the views read.
 */
package com.draralin.knime.node.jagnmrshielding;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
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
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnDomain;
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
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.util.ThreadUtils;

public class JaguarNMRShieldingNodeModel extends SchroNodeModel {

	/**
	 * Reference to the model itself, set at the end of the constructor, so the anonymous thread
	 * classes in execute can reach the model's fields and pass the model to helpers; inside those
	 * classes "this" means the thread object.
	 */
	JaguarNMRShieldingNodeModel thisObj=null;
	
	/**
	 * Node name handed to NodeUtils.parseCmdForFlowVariables when flow variables are expanded into
	 * a row's command line.
	 */
	static String nodeName="JaguarNMRShielding";
	
	/**
	 * Formats the current time as hours:minutes:seconds followed by month.day.year; if that
	 * formatter throws, it falls back to the locale's short date with long time.
	 */
	static String getDateString() {
		try 
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		}
		catch (Exception ex)
		{
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, 
			        DateFormat.LONG).format(Calendar.getInstance().getTime());		
		}
	}


	/**
	 * One slot per external process; execute resets the slot to null before each run and passes
	 * the array to the view helpers.
	 */
	Process[] procs=new Process[1];
	/**
	 * Single-element arrays let the helpers and the anonymous threads read and change these flags
	 * through a final reference.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh =  new boolean[1];
	boolean[] useWinNothing=new boolean[1];
	boolean[] executableHasViewThatReadsFromStream=new boolean[1];
	
	/**
	 * All per-view index arrays are created with length zero in the constructor, so every loop
	 * over views in this class runs zero times.
	 */
	int[] viewStreamFromExec;
	int[] addToViewStreamFromExec;
	
//	internal variables used by the views
	int [] viewStream;
	int [] addToViewStream;
	/**
	 * Entry k names the view that the k-th additional file or stream is appended to.
	 */
	int [] addToViewStreamViewNumber;  //contains the view number the file should be added to.
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;
	File[] viewFiles;
	File[] addToViewFiles;
	/*
	 *  Clears the info in all the views related to the given process
	 */
	
	public void clearProc(int procNum)
	{
		// Delegates the clearing to the helper, which reports whether any view content changed;
		// views are only notified when it did.
		boolean shouldNotify=MAEFileUtils.clearProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,
				viewText,addToViewStream,addToViewStreamViewNumber,addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,execISout,
				execISerr,logger,procNum);
		
		if(shouldNotify)
		{
			notifyViews(this);
		}		
}
	
	
	public void reloadProc(int procNum)
	{
		// Reopens the view sources for one process through the helper; unlike clearProc it does
		// not notify the views itself.
		MAEFileUtils.reloadProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,
				addToViewStream,addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,viewIsStream,addToViewIsStream,
				beforeViewText,afterViewText,viewFiles,addToViewFiles,executableHasViewThatReadsFromStream,execISout,
			       execISerr,procs, procNum);
		
		
	}


	
	/**
	 * Settings key names; saveSettingsTo, validateSettings and loadValidatedSettingsFrom must use
	 * the same strings or stored workflows stop loading.
	 */
	static String CFG_HAS_ERRORS = "has_errors";

	/**
	 * Whether the last execution produced errors.
	 */
	boolean m_hasErrors;
	/**
	 * Name of the input column holding the structures; configure replaces an empty or vanished
	 * name with the first column whose type is compatible with MaestroValue.
	 */
	String m_columnName;
	/**
	 * Set during execute to the name of the most recently written input file, so after a run it
	 * holds the last row's file name.
	 */
	String m_fn_columnName;

	static String CFG_INCLUDE_LOG="include_log";
	
	/**
	 * When true, a Log text column is added after CT, both in configure and in execute's output.
	 */
	boolean m_includeLog;
	
	static String CFG_INCLUDE_JAG_OUT="include_jag_out";
	
	/**
	 * When true, a JaguarOutput text column is added after CT and after Log if that column is
	 * present.
	 */
	boolean m_includeJagOut;
	
	static String CFG_THEORY = "theory";

	/**
	 * Passed verbatim as --theory on every row's command line; defaults to DFT.
	 */
	String m_theory;
	
	static String CFG_BASISSET = "setbasis";

	/**
	 * Passed verbatim as --basis; defaults to 6-31G**.
	 */
	String m_setbasis;

	static String CFG_MOL_CHARGE = "mol_charge";

	/**
	 * Passed verbatim as --molchg; the default "auto" is handed to the script unchanged.
	 */
	public String m_molCharge;
	
	static String CFG_SPIN_MULT = "spin_multiplicity";

	/**
	 * Passed verbatim as --multip; defaults to 1.
	 */
	public String m_spinMult;
	
	static String CFG_JOB_NAME = "jobname";

	/**
	 * execute replaces this with a new random name on every run, which may contain a minus sign
	 * since nextInt can be negative. Every temporary file name starts with it, which lets cleanup
	 * delete files by prefix.
	 */
	public String m_jobname;
	
    /* These variables are used for storing settings */

    /** settings key for the number of processors */
    static final String CFG_NUM_PROCS = "num_procs";

        /* These variables are used for controlling parallelism */
    
    /** the number of processors to use */
    private int m_numProcs;

	/**
	 * Shared logger; it is also passed into the helper utilities so their messages appear under
	 * this node.
	 */
	public static NodeLogger logger = NodeLogger.getLogger(JaguarNMRShieldingNodeModel.class);

	public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;

	
	/**
	 * Wall-clock time in milliseconds at which the last successful execute returned; 0 until then.
	 */
	public long m_endOfExecutionTime;
	
	
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;

	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;

	public InputStream[] execISout;
	public InputStream[] execISerr;


	/**
	 * Holds the view-update thread while execute runs; execute sets it back to null after the
	 * worker thread has been joined.
	 */
	Thread[] m_thread;

	/**
	 * Holds the cmdRunner process that the worker thread launched; the view-update helper receives
	 * this array.
	 */
	public Process[] m_procArr;
	
	/**
	 * Constructor.
	 */
	@SuppressWarnings("deprecation")
	protected JaguarNMRShieldingNodeModel()
	{		
		// The helper-backed view machinery in this class works with one process and zero views,
		// which is why the arrays below are sized 1 or 0.
		super(1,1);
		
		useWinSh[0] = false;
		
		useWinNothing[0] = false;
			
		executableHasViewThatReadsFromStream[0]=false;
		
		viewStreamFromExec = new int[0];
		addToViewStreamFromExec=new int[0];
	
		viewStream= new int[0];
		addToViewStream= new int[0];
		addToViewStreamViewNumber= new int[0];
		viewIsStream= new boolean[0];
		addToViewIsStream= new boolean[0];
		viewFiles=new File[0];
		addToViewFiles= new File[0];
		
		m_hasErrors = false;
		m_columnName = "";
		m_fn_columnName = "";
	
		m_includeLog = false;
		m_includeJagOut = false;

		m_theory = "DFT";

		m_setbasis = "6-31G**";

		m_molCharge = "auto";
		
		m_spinMult = "1";
		
		m_jobname="";
		
        m_numProcs = 1;
        
//      Create the per-view arrays

        viewShouldLogOnError=new boolean[0];
    	viewTextIsHTML=new boolean[0];
    	beforeViewText=new String[0];
    	viewText=new String[0];
    	afterViewText=new String[0];

    	m_endOfExecutionTime=0;
        
//    	Initialize all the view text variables to be the empty string

    	for(int i=0; i<0; i++)
    	{
    		beforeViewText[i]="";
    		viewText[i]="";
    		afterViewText[i]="";
    		viewTextIsHTML[i]=false;
    		viewShouldLogOnError[i]=false;
        }
    	
     	viewFilesIS=new InputStream[0];
    	viewFilesIS2=new InputStream[0];
    	
    	addToViewFilesIS=new InputStream[0];
    	addToViewFilesIS2=new InputStream[0];

    	// Output and error streams of the single external process, one slot each.
    	execISout=new InputStream[1];
    	execISerr=new InputStream[1];

		m_thread=new Thread[1];
		m_thread[0]=null;
		
		m_procArr=new Process[1];
		m_procArr[0]=null;
		// Must be set before execute runs, since the anonymous threads and configure dereference
		// thisObj.
		thisObj=this;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		
	    final HashMap[] smilesColToMolCol=new HashMap[1];
	    
	    for(int i=0; i<1; i++)
	    {
	    	smilesColToMolCol[i]=new HashMap();
	    }
         
	    String newline=MAEFileUtils.newline;
		// Clears the inherited list of job ids to wait for, so it only holds entries from the
		// current run.
		allJobIdsToWaitFor.removeAllElements();
		
		// Every temporary file and reader created during the run is collected here. They are
		// released on cancel, on error and after success, either by releaseTempResources or by the
		// equivalent inline cleanup.
		final Vector<File> allTempFiles=new Vector<File>();
		final Vector<Reader> allTempReaders=new Vector<Reader>();

		// The license check comes before any file or process work, so an unlicensed run creates
		// nothing on disk.
		if(!DraralinUIPlugin.getHasLicense())
		{
			throw new Exception("License is not correctly set");
		}
		
		// The temp.dir preference must name an existing directory; all input, job list and result
		// files are created there.
		String tmpDirStrF=DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		final File tmpDirF=new File(tmpDirStrF);
		/*
		 * Check that the temporary directory exists
		 */
		if(!tmpDirF.exists() || !tmpDirF.isDirectory())
        {
            throw new Exception("Temporary Directory '" + tmpDirStrF + 
            		"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin"); 	
        }
		
		for(int i=0; i<0; i++)
		{
			beforeViewText[i]="";
			viewText[i]="";
			afterViewText[i]="";
			viewTextIsHTML[i]=false;
		}
		
		// The install-root environment variable is required to locate the run launcher. If it is
		// missing, the status flags are set to error and the views are notified before the
		// exception is thrown, so the views show the failure.
		String draralinVarTMP=MAEFileUtils.getenv("DRARALIN");

		if(draralinVarTMP==null)
		{
			FileNotFoundException e=new FileNotFoundException("DRARALIN variable not set");
		    m_isRunning=false;
		    m_isCanceled = false;
		    m_isComplete=false;
		    m_isError=true;
		    m_status = new String("Error");
		    notifyViews(this);
			throw (e);
		}
		
		// The separator is appended here so that "run" can be concatenated directly when the
		// launcher command is built.
		final String draralinVar=draralinVarTMP+MAEFileUtils.separator;		
        
        
		// Example: nextInt returning 42 gives jaguar_nmr_shielding_42. Row 3's input is then
		// jaguar_nmr_shielding_42_in_3.mae and its result is jaguar_nmr_shielding_42_3.01.mae.
		m_jobname="jaguar_nmr_shielding_"+new Random().nextInt();
        final File tmpDir=tmpDirF;
        
        // Stored in the inherited field so that the worker thread and the stop-watcher thread can
        // check for cancellation.
        m_exec=exec;
        
        final String[] cmdlines=new String[1];
        final IOException[] execError=new IOException[1];
        // Shared with the output loop. hasErrors becomes true if any row lacks a file.
        // hasAllErrors starts true and is cleared by the first complete row.
        final boolean[] hasErrors=new boolean[1];
        final boolean[] hasAllErrors=new boolean[1];
        final boolean[] hasErrorsForLine=new boolean[1];
        
        for(int i=0; i<1; i++)
        {
        	hasErrors[i]=false;
        	hasAllErrors[i]=true;
        	hasErrorsForLine[i]=false;
        }
        
        for(int i=0; i<1; i++)
        {
        	procs[i]=null;
        }
        
        for(int i=0; i<0; i++)
        {
        	viewStreamFromExec[i]=0;
        	viewStream[i]=0;
        	viewIsStream[i]=false;
        	viewFiles[i]=null;
        }
        
        for(int i=0; i<0; i++)
        {
        	addToViewStreamFromExec[i]=0;
        	addToViewStream[i]=0;
        	addToViewStreamViewNumber[i]=0;
        	addToViewFiles[i]=null;
        	addToViewIsStream[i]=false;
        }
        
        // The same prefix is used when flow variables are parsed into the command and when they
        // are reset at the end of execute.
        final String FLOW_VARIABLE_PREFIX = "JaguarNMR";
        
        final Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables();
        
        // Backend script command prefix; it is also pushed as the "backend" flow variable after a
        // successful run.
        final String backend=MAEFileUtils.prepareScriptCmd("jaguarCLI.py");
        final BufferedDataTable[] finData=inData;
	   
		// Worker thread: writes the per-row input files and the two job lists, then starts the
		// command runner and waits for it. An IOException is stored in execError for execute to
		// rethrow. A cancel surfaces as InterruptedException, which only ends the thread; execute
		// then sees m_isCanceled.
		final Thread execThread = new ThreadUtils.ThreadWithContext()
		{
			
			@Override
			public void runWithContext()
			{
				Process proc=null;
				
			
				try
				{
					
					// Row numbers are 1-based and appear in every per-row file name. The index i
					// stays 0 because there is only one input table.
					int rowNumber=1;

				 int i=0;
				 // Copies the backend script into the scripts temp area if it is not already
				 // there, so the command written below can run it.
				 MAEFileUtils.loadFileToScriptTempIfNotExists("jaguarCLI.py", logger);

					rowNumber=1;

				    logger.info("Starting to execute "+finData[i].size()+" Rows...");

					long prevAllTime=System.currentTimeMillis();

					// The job file list gets one line per row in the form "<input file> <job
					// name>" (see the write further down). deleteOnExit plus allTempFiles ensure
					// removal either at JVM exit or by the explicit cleanup.
					File jobfilesFile=File.createTempFile(m_jobname, "_jobfiles.dat", tmpDir);
					jobfilesFile.deleteOnExit();
					allTempFiles.add(jobfilesFile);
					
					jobfiles_filename=jobfilesFile.getAbsolutePath();
					
					// The command list holds the command lines that cmdRunner.py expands and runs.
					File joblistFile=File.createTempFile(m_jobname, "_joblist.cmd", tmpDir);
					joblistFile.deleteOnExit();
					allTempFiles.add(joblistFile);
					
					joblist_filename=joblistFile.getAbsolutePath();

					FileWriter joblistWriter=new FileWriter(joblistFile);
					FileWriter jobfilesWriter=new FileWriter(jobfilesFile);
					
						if(MAEFileUtils.isWindows)
						{
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
						}

    					String hostname=JobHostManager.prepareHostString(m_hostname, false);
						// A processor count of 0 means "ask the host manager how many CPUs to
						// use"; any other value is used as given.
						int cpus = (m_numProcs==0)?JobHostManager.getCalculatedCpus(m_hostname):m_numProcs;
					try
					{
						
						int colNum=inData[i].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
						
				    	RowIterator ri = inData[i].iterator();
				    	
				    	while (ri.hasNext())
				    	{
				    		DataRow dr = ri.next();
				    		long prevTime=System.currentTimeMillis();
			        
				    		// The command is rebuilt from scratch for each row, so options from an
				    		// earlier row never carry over.
				    		cmdlines[i]=backend+"  --generate-cmdline --protocol=nmr ";
				        	
				        	// --parallel is only added for more than one CPU; a count of 1 leaves
				        	// the backend at its default.
				        	if (cpus > 1)
				        	{

				        	  cmdlines[i]+=" --parallel="+cpus;
				        	  
				        	}


				         		File inputFile=new File(tmpDir+MAEFileUtils.separator+m_jobname+"_in_"+(rowNumber)+".mae");
				    			inputFile.deleteOnExit();
				    			
				    			m_fn_columnName=inputFile.getName();

				    			long prevInputTime=System.currentTimeMillis();
				        		logger.info("Preparing input file '"+inputFile.getAbsolutePath()+"'");

				    			// Converts the row's cell to .mae text using the column's declared
				    			// type; rowNumber ties the file to its later result file.
				    			MAEFileUtils.writeInputFileForCell(inputFile, finData[i].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType(), dr.getCell(colNum), -1, rowNumber,dr);
				        		
				    			logger.info("Finished preparing file time "+((double)(System.currentTimeMillis()-prevInputTime)/(double)1000)+" seconds");

				         		cmdlines[i]+=" --theory="+m_theory ; 	
				         		
				         		cmdlines[i]+=" --basis="+m_setbasis ; 	

				         		cmdlines[i]+=" --jobname="+m_jobname+"_"+(rowNumber) ; 	

				         		cmdlines[i]+=" --molchg="+m_molCharge ; 	

				         		cmdlines[i]+=" --multip="+m_spinMult ; 	

				        		boolean[] optionsFromCol=new boolean[1];

				        		// The only difference between the two calls is the final boolean,
				        		// which is true for the first row only.
				        		if(rowNumber==1)
				         		{
				         			cmdlines[i]=NodeUtils.parseCmdForFlowVariables(flowVariableMap, finData[i], dr, rowNumber, tmpDir, m_jobname, optionsFromCol, cmdlines[i].trim(), FLOW_VARIABLE_PREFIX,logger,thisObj.nodeName,true);
				         		}
				         		else
				         		{
				         			cmdlines[i]=NodeUtils.parseCmdForFlowVariables(flowVariableMap, finData[i], dr, rowNumber, tmpDir, m_jobname, optionsFromCol, cmdlines[i].trim(), FLOW_VARIABLE_PREFIX,logger,thisObj.nodeName,false);					
				         		}
	
				         		
				        		// If the flag stays false after parsing, all rows share one
				        		// command: it is written once, for row 1, with --files-from
				        		// pointing at the job file list, and each row only appends a line
				        		// to that list. Otherwise every row gets its own command line with
				        		// --input-file.
				        		if(!optionsFromCol[0])
				        		{

				        			if(rowNumber==1)
				        			{
				        				
				        				// On Windows the command is prefixed with run.bat from
				        				// DRARALIN_KNIME_SCRIPTS, and the job files path goes
				        				// through convertFileName.
				        				if(MAEFileUtils.isWindows) {
				        					// On Windows the job file path is converted with
				        					// MAEFileUtils.convertFileName before it goes into the
				        					// command.
				        					cmdlines[i]+=" --debug --files-from="+MAEFileUtils.convertFileName(jobfiles_filename)+newline;
				        					joblistWriter.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat "+cmdlines[i]);
				        				}
				        				else
				        				{
				        					cmdlines[i]+=" --debug --files-from="+jobfiles_filename+newline;
				        					joblistWriter.write(cmdlines[i]);
				        				}
				        				logger.info("cmdlines["+i+"]='"+cmdlines[i]+"'");
				        				
				        			}
				        			// Example: job name X at row 2 appends "X_in_2.mae X_2". The
				        			// names have no directory because the runner is started with
				        			// tmpDir as its working directory.
				        			jobfilesWriter.write(m_jobname+"_in_"+(rowNumber)+".mae "+m_jobname+"_"+(rowNumber)+newline);
				        		}
				        		else
				        		{
				        			cmdlines[i]+=" --debug --input-file="+m_jobname+"_in_"+(rowNumber)+".mae"+MAEFileUtils.newline;
				        								        			
				         			if(MAEFileUtils.isWindows) {
				         				joblistWriter.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat "+cmdlines[i]);
				         			}
				         			else
				         			{
				         				joblistWriter.write(cmdlines[i]);
				         			}
			        				logger.info("cmdlines["+i+"]='"+cmdlines[i]+"'");

				        		}
				         		
				        		logger.info("Row #"+(rowNumber)+" complete in "+((double)(System.currentTimeMillis()-prevTime)/(double)1000)+" seconds");
		    	         		
				        		// Cancellation is checked once per prepared row. On cancel the
				        		// status is set and views are notified, then InterruptedException
				        		// leaves the thread; it is caught below without setting execError.
				        		boolean isCan=false;
				        		
				        		{
				        			try
				        			{
				        				m_exec.checkCanceled();
				        			}
				        			catch(CanceledExecutionException cee)
				        			{
				        				isCan=true;
				        			}
				        			
				        		}
				        		
				        		if(isCan)
				        		{
				        			
				        		    m_isRunning=false;
				        		    m_status = new String("Canceled");
				        		    m_isCanceled = true;
				        		    notifyViews(this);

				        			beforeCanceledException();
				        			throw new InterruptedException("Canceled");
				        		}
							
				        		rowNumber++;
				        	}
				    	
					}
					finally
					{
				    	// Closing in finally flushes both job lists even when row preparation
				    	// throws, before the runner could read them.
				    	joblistWriter.close();
						jobfilesWriter.close();
					}

						// The watcher thread is started before the runner so it is already
						// watching when the process appears in cmdRunnerProc. It creates a stop
						// request if the node is cancelled.
						m_cmdRunnerStopThread[0]=new ThreadUtils.ThreadWithContext()
						{
							@Override
							public void runWithContext()
							{
								MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(thisObj,logger,m_cmdRunnerStdOut,m_exec,tmpDir,m_jobname,cmdRunnerProc,true);
							}
						};
						
						m_cmdRunnerStopThread[0].start();
					
						
						String cmdline="";

						
				    	//Run the script here, and then call logAndWait on the resulting process.
					
						if(MAEFileUtils.isWindows) {
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);

							MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
							
				    		// Windows form: the quoted run.bat wraps the launcher call "run -HOST
				    		// <host> cmdRunner.py --expand-cmd --status-file=<job>.status <command
				    		// list>", with the command list path converted.
				    		cmdline="'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+MAEFileUtils.getenv("DRARALIN")+MAEFileUtils.separator+"run -HOST "+hostname+" "+
				    				MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"cmdRunner.py --expand-cmd --status-file="+m_jobname+".status "+
				    				MAEFileUtils.convertFileName(joblist_filename);
						}
						else
						{
							
							MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);

				    		
							// Same launcher call without the run.bat wrapper; the install-root
							// path is taken from draralinVar.
							cmdline = draralinVar+"run -HOST "+hostname+" "+
									MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"cmdRunner.py --expand-cmd --status-file="+m_jobname+".status "+
									joblist_filename;
						}

			    				logger.info("cmdlines["+i+"]='"+cmdlines[i]+"'");
		        				logger.info("cmdline='"+cmdline+"'");

							// The runner starts with tmpDir as its working directory, where the
							// input files and the bare names listed in the job files are found.
							proc = MAEFileUtils.exec(cmdline, null, tmpDir);
							// Published through the shared array so the stop-watcher thread can
							// act on this process.
							cmdRunnerProc[0]=proc;
							
							MAEFileUtils.logAndWaitForProc(logger, proc,m_exec,true);
							
//							wait for the cmdRunner to finish and for cmdRunnerStopThread to update the cmdRunner stdout stream

							try {
								// Waits a second time so the process has fully ended before the
								// shared stdout field and watcher reference are cleared; an
								// exception from this wait is ignored.
								cmdRunnerProc[0].waitFor();
								
							} catch (Exception e) {
								

							}
							
							m_cmdRunnerStdOut=null;
							m_cmdRunnerStopThread[0]=null;
							joblist_filename="";

						logger.info("All Rows Completed Total time: "+(((double)(System.currentTimeMillis()-prevAllTime)/(double)1000))+" seconds");

						m_procArr[i]=proc;

			}
				catch (IOException ioe)
				{
					// Recorded in execError and rethrown by execute after the view update, so the
					// node fails with the original I/O error.
					ioe.printStackTrace();
					execError[0]=ioe;

				}
				catch (InterruptedException ie)
				{
					ie.printStackTrace();
				}

			}
		};
		
		
    	for(int i=0; i<0; i++)
    	{
    		viewText[i]="";
    	}

    	for(int i=0; i<0; i++)
		{
			viewFilesIS[i]=null;
			viewFilesIS2[i]=null;
		}
    	
    	for(int i=0; i<0; i++)
		{
			addToViewFilesIS[i]=null;
			addToViewFilesIS2[i]=null;
		}

    	
	    // Status flags are reset before the threads start so the views show a fresh run.
	    m_isError=false;
		m_isComplete=false;
		m_isRunning=true;
		m_isCanceled = false;
		m_status = new String("Running...");
		
		notifyViews(this);

		// The worker must start before the view thread, which waits for it.
		execThread.start();
		
		m_stopThread[0]=false;
		// Runs the view-update helper, which waits for execThread and refreshes the view text from
		// files and process streams; m_stopThread lets it be told to stop.
		m_thread[0]=new ThreadUtils.ThreadWithContext()
		{	

			@Override
			public void runWithContext()
			{

				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,execThread,viewIsStream,viewStream,
						viewFilesIS,viewFilesIS2,viewTextIsHTML,viewStreamFromExec,beforeViewText,afterViewText,
						procs,addToViewFiles,addToViewFilesIS,addToViewFilesIS2,addToViewIsStream,addToViewStream,
						addToViewStreamViewNumber,execISout,execISerr,executableHasViewThatReadsFromStream,viewFiles,
						addToViewStreamFromExec,viewText,logger,thisObj,m_stopThread,m_thread,tmpDir);
			}
		};

		m_procArr[0]=null;
		
		m_thread[0].start();		
		
		try
		{
			// Blocks until the worker has finished writing and running the jobs; any throwable
			// from join is ignored.
			execThread.join();
		}
		catch (Throwable t)
		{
		}
		
		
		m_thread[0]=null;
		m_procArr[0]=null;
		
		// One final view refresh after the worker ends, so content written at the very end of the
		// run reaches the views.
		MAEFileUtils.checkAndUpdateViews(thisObj,logger,viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,
				viewText,addToViewStream,addToViewStreamViewNumber,addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,viewIsStream,
				addToViewIsStream,beforeViewText,afterViewText,viewFiles,addToViewFiles,executableHasViewThatReadsFromStream,execISout,execISerr,procs) ;
	
		
		// Cancellation found by the worker: readers and streams are closed, temporary files are
		// deleted only if the delete.temp preference is set, and execute ends with an exception.
		if(m_isCanceled)
		{

			MAEFileUtils.clearReaders(allTempReaders);

			MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);

			if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
	        {
	        	logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");

	        	MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,m_jobname,tmpDir);
		        MAEFileUtils.clearFiles(allTempFiles);
	        
	        }
	        
	        beforeCanceledException();
	        
			throw new Exception("Canceled");

		}

		
		// The stored I/O error from the worker is rethrown after temporary resources are released.
		if(execError[0]!=null)
		{
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			setStatus(Status.ERROR);
			throw execError[0];
		}

//		construct the columnSpecs, etc. and construct the resulting BufferedDataTable and check for Canceled status
		
		final boolean[] redoDataTableSpec=new boolean[1];    
    
	    final BufferedDataTable[] outputBT=new BufferedDataTable[1];

	    final Vector[] dataColumnSpecCreators=new Vector[1];
	    
	    for(int i=0; i<1; i++)
		{
			dataColumnSpecCreators[i]=new Vector();
		}

		DataColumnSpecCreator dcsc=null;
		int dcscPlace=-1;

		HashSet allProps=new HashSet();

		{
			// ct, log and jaguar out
			boolean finished=false;

			// Tells populateOutputDataTables to build the output table spec again from the column
			// creators, because the CT column's properties may change during the loop.
			redoDataTableSpec[0]=true;

			{
				// CT is always the first column; dcscPlace records its index (0) so the ct_fields
				// property can be set on it later.
				DataColumnSpecCreator ctDcsc=new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));

				{
					dcscPlace=dataColumnSpecCreators[0].size();
					dataColumnSpecCreators[0].add(ctDcsc);
				}
				// The column order CT, Log, JaguarOutput must match configure and the order in
				// which cells are added to each row below.
				if(m_includeLog)
				{
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", TextFileCell.TYPE));
				}
				if(m_includeJagOut)
				{
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator("JaguarOutput", TextFileCell.TYPE));
				}
			}

			final BufferedDataContainer[] bdc=new BufferedDataContainer[1];

			final DataColumnSpec[][] allColumnSpecs=new DataColumnSpec[1][];

			MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);

			int rowID=0;

			int colID=0;


			long prevOutputTime=System.currentTimeMillis();
			logger.info("Preparing output");


			// Three independent counters, all starting at 1, pick the result, log and output file
			// for the current row; each advances once per pass whether or not its file exists.
			int ctFileNumber=1;
			String ctFileNumberString=String.format("%d",new Integer(ctFileNumber));

			int logFileNumber=1;
			String logFileNumberString=String.format("%d",new Integer(logFileNumber));

			int outFileNumber=1;
			String outFileNumberString=String.format("%d",new Integer(outFileNumber));

			boolean continueToNextRow=true;

			boolean anyOutput=false;

			rowID=0;
			colID=0;
			
			RowIterator keyRowIterator=null;
			
			HashSet<String> allRowKeys=new HashSet<String>();
			if(inData.length>0)
			{
				keyRowIterator=inData[0].iterator();
			}

			// Result files normally end in ".01.mae", for example X_2.01.mae. If the first command
			// line contains " --pka-atom" the suffix is "-out" instead, for example X_2-out.mae.
			String outFileSuffix=".01";
			
			if(cmdlines[0]!=null && cmdlines[0].contains(" --pka-atom"))
			{
				outFileSuffix="-out";
			}
			
			// One pass per input row plus one extra pass. For 3 input rows, rowID goes 0, 1, 2,
			// and on the fourth pass rowID 3 reaches the size, so that pass adds no row. That
			// extra pass still looks for result file 4; when it is absent, that is where the
			// collected property names are recorded.
			while(continueToNextRow)
			{

				hasErrorsForLine[0]=false;

				DataRow keyDataRow=null;

				if(keyRowIterator != null && keyRowIterator.hasNext())
				{
					keyDataRow=keyRowIterator.next();


				}

				RowKey rk=null;
				// Row keys are "Row0", "Row1" and so on. The while loop skips any key that was
				// already used, so every key is unique.
				rk=new RowKey("Row"+rowID);

				while(allRowKeys.contains(rk.toString()))
				{
					rowID++;
					rk=new RowKey("Row"+rowID);
				}

				allRowKeys.add(rk.toString());


				Vector allDataCells=new Vector();
				// With an empty input table the first pass already stops, no row is added, and
				// execution fails with "Output files not found."
				if(rowID>=inData[0].size())
				{
					continueToNextRow=false;
				}

				try
				{
						{
								File outfile = new File(tmpDir, m_jobname+"_"+ctFileNumberString+outFileSuffix+".mae");

								if (outfile.exists())
								{
									StringBuffer sb = new StringBuffer();

									File f = null;

									BufferedReader br = null;

									br = new BufferedReader(new FileReader(outfile));

									allTempReaders.add(br);

									String line = null;
									
									
									while ((line = br.readLine()) != null)
									{
										sb.append(line + MAEFileUtils.newline);
									}
									br.close();
									
									String sbString=sb.toString();
									
									// A file with no structure content gives a missing cell and
									// marks the row as having errors.
									if(!MAEFileUtils.hasAnyMaestro(sbString))
									{
										allDataCells.add(DataType.getMissingCell());
								        hasErrorsForLine[0]=true;
									}
									else
									{
										int sbPlace=-1;
										
										// When the version header marker is present, everything up
										// to the first closing brace after it is dropped, so the
										// cell text starts with the structure blocks.
										if( (sbPlace=sbString.indexOf("s_m_m2io_version"))>=0)
										{
											int sbEndPlace=-1;
											
											sbEndPlace=sbString.indexOf("}", sbPlace);
											
											Object cellStr=sbString.substring(sbEndPlace+1).trim();

											// Every property name found in the result text is
											// added to allProps, which later becomes the ct_fields
											// list of the CT column.
											MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps,m_exec,logger,tmpDirF,allTempFiles);

											allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),null,logger));
										}
										else
										{
											Object cellStr = sb.toString();

											MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps,m_exec,logger,tmpDirF,allTempFiles);

											allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),null,logger));
										}
									}

									// The counter moves on even for unusable files, so row N
									// always reads result file N.
									ctFileNumber++;
									ctFileNumberString=String.format("%d",new Integer(ctFileNumber));
						
								}
								else
								{
									allDataCells.add(DataType.getMissingCell());
									ctFileNumber++;
									ctFileNumberString=String.format("%d",new Integer(ctFileNumber));
							        hasErrorsForLine[0]=true;

							        // Only the first missing result file does this. It stores
							        // ct_fields as the tab-separated property names in set order,
							        // followed by "# atoms" and "# bonds", each with a trailing
							        // tab. For example {a, b} gives "a\tb\t# atoms\t# bonds\t".
							        // Names seen after this point are not added.
							        if(!finished)
									{

										Hashtable<String,String> outProps=new Hashtable<String,String>();

										try
										{

											String ctFieldsString="";

											Iterator it=allProps.iterator();
											while(it.hasNext())
											{
												ctFieldsString+=it.next()+"\t";
											}
											ctFieldsString+="# atoms"+"\t";
											ctFieldsString+="# bonds"+"\t";

											outProps.put("ct_fields",ctFieldsString);

										}
										catch(Exception ex)
										{
											ex.printStackTrace();
										}


										// The CT creator is looked up at its recorded index so the
										// properties are set on the right column.
										dcsc=(DataColumnSpecCreator)dataColumnSpecCreators[0].get(dcscPlace);
										DataColumnProperties dcp=dcsc.createSpec().getProperties();


										HashMap<String,DataColumnDomain> m_all_domains=new HashMap<String,DataColumnDomain>();



										dcsc.setProperties(dcp.cloneAndOverwrite(outProps));


										redoDataTableSpec[0]=true;

										finished=true;

									}
								}

							
						} 

				}

				catch(ArrayIndexOutOfBoundsException aibe)
				{

					continueToNextRow=false;

					if(!finished)
					{
						Hashtable<String,String> outProps=new Hashtable<String,String>();

						try
						{
							
							
							String ctFieldsString="";

							Iterator it=allProps.iterator();
							while(it.hasNext())
							{
								ctFieldsString+=it.next()+"\t";
							}
							ctFieldsString+="# atoms"+"\t";
							ctFieldsString+="# bonds"+"\t";

							outProps.put("ct_fields",ctFieldsString);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
						
						
						dcsc=(DataColumnSpecCreator)dataColumnSpecCreators[0].get(dcscPlace);

						DataColumnProperties dcp=dcsc.createSpec().getProperties();

						
						HashMap<String,DataColumnDomain> m_all_domains=new HashMap<String,DataColumnDomain>();
						
						
						dcsc.setProperties(dcp.cloneAndOverwrite(outProps));


						redoDataTableSpec[0]=true;

						finished=true;




					}
				}
				catch(OutOfMemoryError ex)
				{
					// On memory exhaustion or any other error, temporary resources are released
					// and the status is set to error before rethrowing.
					logger.error("OutOfMemoryError: message='"+ex.getMessage()+"'");

					releaseTempResources(allTempReaders, allTempFiles, tmpDir);
					setStatus(Status.ERROR);
					beforeCanceledException();
					throw ex;
				}
				catch(Exception ex)
				{
					logger.error("Exception: message='"+ex.getMessage()+"'");

					releaseTempResources(allTempReaders, allTempFiles, tmpDir);
					setStatus(Status.ERROR);
					beforeCanceledException();
					throw ex;
				}


				if(m_includeLog)
				{
					try
					{
						// Log file of the current row, for example X_2.log; a missing file gives a
						// missing cell and marks the row as having errors.
						File logFile=new File(tmpDir, String.format("%s_%s%s",m_jobname,logFileNumberString,".log"));

						if(logFile.exists())
						{
							allDataCells.add(MAEFileUtils.createTextFileInstance(logFile));
						}
						else
						{
							allDataCells.add(DataType.getMissingCell());
					        hasErrorsForLine[0]=true;
						}
						logFileNumber++;
						logFileNumberString=String.format("%d",new Integer(logFileNumber));

					}
					catch(ArrayIndexOutOfBoundsException aibe)
					{

						continueToNextRow=false;
					}

					catch(OutOfMemoryError ex)
					{
						logger.error("OutOfMemoryError: message='"+ex.getMessage()+"'");

						releaseTempResources(allTempReaders, allTempFiles, tmpDir);
						setStatus(Status.ERROR);
						beforeCanceledException();
						throw ex;
					}
					catch(Exception ex)
					{
						logger.error("Exception: message='"+ex.getMessage()+"'");

						releaseTempResources(allTempReaders, allTempFiles, tmpDir);
						setStatus(Status.ERROR);
						beforeCanceledException();
						throw ex;
					}


				}

				if(m_includeJagOut)
				{
					try
					{

						// Backend output file of the current row, for example X_2.out; handled
						// like the log file.
						File outFile=new File(tmpDir, String.format("%s_%s%s",m_jobname,outFileNumberString,".out"));

						if(outFile.exists())
						{
							allDataCells.add(MAEFileUtils.createTextFileInstance(outFile));
						}
						else
						{
							allDataCells.add(DataType.getMissingCell());
					        hasErrorsForLine[0]=true;
						}
						outFileNumber++;
						outFileNumberString=String.format("%d",new Integer(outFileNumber));

					}
					catch(ArrayIndexOutOfBoundsException aibe)
					{

						continueToNextRow=false;
					}
					catch(OutOfMemoryError ex)
					{
						logger.error("OutOfMemoryError: message='"+ex.getMessage()+"'");

						releaseTempResources(allTempReaders, allTempFiles, tmpDir);
						setStatus(Status.ERROR);
						beforeCanceledException();
						throw ex;
					}
					catch(Exception ex)
					{
						logger.error("Exception: message='"+ex.getMessage()+"'");

						releaseTempResources(allTempReaders, allTempFiles, tmpDir);
						setStatus(Status.ERROR);
						beforeCanceledException();
						throw ex;
					}
				}

				// Cancellation is checked once per output row; on cancel, temporary resources are
				// released before the exception is thrown.
				boolean isCan=false;
				
				
				{
					try
					{
						exec.checkCanceled();
					}
					catch(CanceledExecutionException cee)
					{
						isCan=true;
					}
				
				}

				if(isCan)
				{
					
				    m_isRunning=false;
				    m_status = new String("Canceled");
				    m_isCanceled = true;

				    notifyViews(this);

					releaseTempResources(allTempReaders, allTempFiles, tmpDir);
					beforeCanceledException();
					throw new Exception("Canceled");
				}

			
				
				// A row is only added while the loop continues, so the extra final pass never
				// produces a row. Cells are copied in the order they were added, which matches the
				// column order.
				if(continueToNextRow)
				{

					anyOutput=true;
					DataCell[] dc=new DataCell[allDataCells.size()];
					int q=0;
					Enumeration en=allDataCells.elements();
					while(en.hasMoreElements())
					{
						dc[q]=(DataCell)en.nextElement();
						q++;
					}

					DataRow row=new DefaultRow(rk,dc);

					bdc[0].addRowToTable(row);

					rowID++;

					// One incomplete row is enough for the warning. hasAllErrors stays true only
					// if every row was incomplete.
					if(hasErrorsForLine[0])
					{
						hasErrors[0]=true;
					}
					if(hasAllErrors[0]&&!hasErrorsForLine[0])
					{
						hasAllErrors[0]=false;
					}

				}
			}

			
			// If no row was added, the status becomes error. The view thread is joined, if it is
			// still alive, before the views are notified and their text is logged, and the node
			// then fails.
			if(!anyOutput)
			{
			
				JobHostManager.checkScriptsVariable(logger);
				
				m_isRunning=false;
				m_isComplete=false;
			    m_isCanceled = false;
			    m_isError=true;
			    m_status = new String("Error");
			    
			    if(m_thread[0]!=null && m_thread[0].isAlive())
			    {
			    	m_thread[0].join();
			    }
			    
			    notifyViews(this);
				MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);

				throw new Exception("Output files not found.");
			}
			logger.info("Finished preparing output: time "+((double)(System.currentTimeMillis()-prevOutputTime)/(double)1000)+" seconds");

			// Builds the output table from the container, rebuilding the spec so the ct_fields set
			// above reaches the output.
			MAEFileUtils.populateOutputDataTables(outputBT,bdc,redoDataTableSpec,allColumnSpecs,dataColumnSpecCreators,exec);
		}
		
		// Success path cleanup; deleting files by job-name prefix also removes the result files
		// already read into cells.
		MAEFileUtils.clearReaders(allTempReaders);
		
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);

		if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
        {
        	logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");

        	MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,m_jobname,tmpDir);
	        MAEFileUtils.clearFiles(allTempFiles);
        
        }
		
//        Setting flags after the resulting data table has been created.	
		
		m_hasErrors=hasErrors[0];
		
		// A completed run with incomplete rows still returns its table but shows a warning;
		// loadValidatedSettingsFrom restores the same warning from the saved flag.
		if(m_hasErrors)
		{
			this.setWarningMessage("Results of last execution has error(s)");
		}

		exec.setProgress(1.0, "Finished");
		
		
		//  Reset the flow variables that have been created:
		resetFlowVariables(FLOW_VARIABLE_PREFIX);
		
		pushFlowVariableString("backend",backend);
		
	    m_isRunning = false;
	    m_status = new String("Finished");;	    
	    m_isComplete=true;	    
	    
	    notifyViews(this);

	    // Cleared so no cancellation check refers to this run's context after execute returns.
	    m_exec=null;

	    m_endOfExecutionTime=System.currentTimeMillis();
		
		return outputBT;
	}

	/**
	 * Shared error and cancel cleanup: closes readers and view streams, and deletes temporary
	 * files only when the delete.temp preference is set.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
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
		
		// Problems are collected here and reported together in one InvalidSettingsException.
		Vector<String> invalidSettingsStrings=new Vector<String>();
		
		// Normalises the stored host string before it is used.
		m_hostname=MAEFileUtils.checkFromHostString(m_hostname, logger);
		
		// A saved column name that no longer exists in the input is dropped so that the
		// auto-selection below can pick a new one.
		if(inSpecs!=null && inSpecs[0]!=null)
		{
			if(m_columnName!=null && inSpecs[0].getColumnSpec(m_columnName)==null)
			{
				m_columnName=null;
			}
		}
		if(m_columnName==null || m_columnName.trim().length()==0)
		{

			// Picks the first input column whose type is compatible with MaestroValue; if there is
			// none, the check below reports the error.
			for(int i=0; i<inSpecs[0].getNumColumns(); i++)
			{
				DataType dt=inSpecs[0].getColumnSpec(i).getType();
				
				if(dt.isCompatible(MaestroValue.class))
				{
					m_columnName=inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}
		}

		
		if(m_columnName==null || m_columnName.trim().length()==0 || inSpecs==null || inSpecs[0]==null || inSpecs[0].getColumnSpec(m_columnName)==null ||
		   !inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class))
		{
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
		}

		final Vector[] dataColumnSpecCreators=new Vector[1];
	    
	    for(int i=0; i<1; i++)
		{
			dataColumnSpecCreators[i]=new Vector();
		}


		DataColumnSpecCreator dcsc=null;
		
		// With no input specs, the columns are declared without copying any properties.
		if(inSpecs.length==0)
		{
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
			
			if(m_includeLog)
			{
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", TextFileCell.TYPE));
			}
			if(m_includeJagOut)
			{
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("JaguarOutput", TextFileCell.TYPE));
			}
			
		}
		else
		{
			

				// The input column's ct_fields property is copied to the CT column, so downstream
				// nodes see the input's property list before execute runs.
				int oldColIdx=inSpecs[0].findColumnIndex(thisObj.m_columnName);

				dataColumnSpecCreators[0].add(dcsc=new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));

				Hashtable<String,String> props=new Hashtable<String,String>();
				String oldProps="";
				if(oldColIdx>=0)
				{
					oldProps=inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
				}

				if(oldProps!=null)
				{
					props.put("ct_fields",oldProps);
				}
				
				DataColumnProperties dcp=new DataColumnProperties(props);

				dcsc.setProperties(dcp);
				
				if(m_includeLog)
				{
					dataColumnSpecCreators[0].add(dcsc=new DataColumnSpecCreator("Log", TextFileCell.TYPE));
				}
				if(m_includeJagOut)
				{
					dataColumnSpecCreators[0].add(dcsc=new DataColumnSpecCreator("JaguarOutput", TextFileCell.TYPE));
				}

		}
		
		// Messages are joined with " and "; for example "A" and "B" become "A and B".
		if(!invalidSettingsStrings.isEmpty())
		{
			String invString="";
			
			Enumeration en=invalidSettingsStrings.elements();
			
			while(en.hasMoreElements())
			{
				String iS=(String)en.nextElement();
				if(en.hasMoreElements())
				{
					invString+=iS+" and ";
				}
				else
				{
					invString+=iS;
				}
			}
			
			throw new InvalidSettingsException(invString);
		}

		final DataTableSpec[] dts=new DataTableSpec[1];
			
		// One output spec is built, with columns in creator order; CT is always present, so the
		// spec is never empty here.
		for(int i=0; i<1; i++)
		{
			if(dataColumnSpecCreators[i].size()>0)
			{
				DataColumnSpec[] allDataColumnSpecsForTable=new DataColumnSpec[dataColumnSpecCreators[i].size()];
			
				int j=0;
			
				Enumeration en=dataColumnSpecCreators[i].elements();
			
				while(en.hasMoreElements())
				{
					dcsc=(DataColumnSpecCreator)en.nextElement();
					allDataColumnSpecsForTable[j]=dcsc.createSpec();
					j++;
				}
			
				dts[i]=new DataTableSpec(allDataColumnSpecsForTable);
			}
		}
		return dts;
	}
	


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		
		// These keys must match the ones read in loadValidatedSettingsFrom and checked in
		// validateSettings.
		settings.addBoolean(CFG_HAS_ERRORS, m_hasErrors);
		settings.addString("column_name", m_columnName);
		
		settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);
		settings.addBoolean(CFG_INCLUDE_JAG_OUT, m_includeJagOut);

		settings.addString(CFG_THEORY, m_theory);
		
		settings.addString(CFG_BASISSET, m_setbasis);

		settings.addString(CFG_MOL_CHARGE, m_molCharge);
		
		settings.addString(CFG_SPIN_MULT, m_spinMult);

		settings.addString(CFG_JOB_NAME, m_jobname);

		settings.addString("hostname", m_hostname);
		
		/* These settings are used for storing the number of cores */
        settings.addInt(CFG_NUM_PROCS, m_numProcs);

		// The plugin bundle version is saved so that loading can log whether the node came from a
		// different version.
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		
		
		// The version is only used for log messages; a missing key leaves it empty and loading
		// continues.
		String loadedVersionString="";
		
		try
		{
			loadedVersionString=settings.getString("draralin_plugin_version");

		}
		catch(Exception e)
		{
			
		}

		try {
			
			String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			
			if(loadedVersionString==null || loadedVersionString.toString().trim().length()==0)
			{
				logger.info("Loading node created before Draralin nodes v10036, current version='"+
						currentVersionString+"'");
			}
			else if(!currentVersionString.equals(loadedVersionString))
			{
				logger.info("Loading node created in previous version='"+
						loadedVersionString+"' current version='"+
						currentVersionString+"'");
			}
			
		}
		catch(Exception e)
		{
			
		}

			// has_errors, column_name and num_procs are optional and keep their current values if
			// absent. The include flags, theory, basis, charge, multiplicity, job name and host
			// are required and throw if missing.
			try
			{
				m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
			}
			catch(InvalidSettingsException ise)
			{
				
			}

			try
			{
				m_columnName = settings.getString("column_name");
			}
			catch(Exception e)
			{
				
			}

			m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
			
			m_includeJagOut = settings.getBoolean(CFG_INCLUDE_JAG_OUT);

			m_theory = settings.getString(CFG_THEORY);
			
			m_setbasis = settings.getString(CFG_BASISSET);
			
			m_molCharge = settings.getString(CFG_MOL_CHARGE);

			m_spinMult = settings.getString(CFG_SPIN_MULT);
			
			m_jobname = settings.getString(CFG_JOB_NAME);
			
			m_hostname = settings.getString("hostname");
			
			// Older settings may not contain num_procs; keep the current value then
			
			try
			{
			m_numProcs = settings.getInt(CFG_NUM_PROCS);
			}
			catch(InvalidSettingsException ise)
			{
				
			}
			
			
			try
			{
				for(int i=0; i<0; i++)
				{
					viewText[i]=settings.getString("view_"+i);
					beforeViewText[i]=settings.getString("bview_"+i);
					afterViewText[i]=settings.getString("aview_"+i);
					viewTextIsHTML[i]=settings.getBoolean("hview_"+i);
	
				}
	
				// The status keys are read from the node settings; if any key is missing, the
				// catch keeps the current status.
				m_status=settings.getString("status_setting");
				m_isRunning=settings.getBoolean("isrunning_setting");
				m_isCanceled=settings.getBoolean("iscanceled_setting");
				m_isComplete=settings.getBoolean("iscomplete_setting");
				m_isError=settings.getBoolean("iserror_setting");
			}
			catch(InvalidSettingsException ise)
			{
				
			}
	    	
		// Restores the warning for a node whose last run had incomplete rows.
		if(m_hasErrors)
		{
			this.setWarningMessage("Results of last execution has error(s)");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		
		
		// Mirrors the reads in loadValidatedSettingsFrom. Only the keys that are required there
		// throw here, so the two methods accept the same settings.
		String loadedVersionString="";
		
		try
		{
			loadedVersionString=settings.getString("draralin_plugin_version");

		}
		catch(Exception e)
		{
			
		}

		try {
			
			String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			
			if(loadedVersionString==null || loadedVersionString.toString().trim().length()==0)
			{
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+
						currentVersionString+"'");
			}
			else if(!currentVersionString.equals(loadedVersionString))
			{
				logger.info("Validating node that was created in previous version='"+
						loadedVersionString+"' current version='"+
						currentVersionString+"'");
			}
			
		}
		catch(Exception e)
		{
			
		}

			
			try
			{
				settings.getBoolean(CFG_HAS_ERRORS);
			}
			catch(InvalidSettingsException ise)
			{
				
			}

			try
			{
				settings.getString("column_name");
			}
			catch(Exception e)
			{
				
			}

			settings.getBoolean(CFG_INCLUDE_LOG);
			
			settings.getBoolean(CFG_INCLUDE_JAG_OUT);
			
			settings.getString(CFG_THEORY);
			
			settings.getString(CFG_BASISSET);

			settings.getString(CFG_MOL_CHARGE);

			settings.getString(CFG_SPIN_MULT);

			settings.getString(CFG_JOB_NAME);

			settings.getString("hostname");
		
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		
		
		try
		{
			// Restores the status flags that saveInternals wrote; if the file does not exist, the
			// current values stay.
			File f=new File(nodeInternDir, "internalData.xml");

			if(f.exists())
			{
				FileInputStream fis=new FileInputStream(f);

				NodeSettingsRO config=NodeSettings.loadFromXML(fis);
				fis.close();

				m_status=config.getString("status_setting");
				m_isRunning=config.getBoolean("isrunning_setting");
				m_isCanceled=config.getBoolean("iscanceled_setting");
				m_isComplete=config.getBoolean("iscomplete_setting");
				m_isError=config.getBoolean("iserror_setting");

				for(int i=0; i<0; i++)
				{
					Config subConfig=config.getConfig("view_"+i);

					viewText[i]=subConfig.getString("view");
					beforeViewText[i]=subConfig.getString("bview");
					afterViewText[i]=subConfig.getString("aview");
					viewTextIsHTML[i]=subConfig.getBoolean("hview");

				}
			}

		}
		catch(InvalidSettingsException ise)
		{
    	    // InvalidSettingsException is wrapped into the declared IOException, with the original
    	    // kept as its cause.
    	    IOException ioe=new IOException(ise.getMessage());
    	    
    	    ioe.initCause(ise);
    	    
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
		
		// Writes the status flags and the per-view text to internalData.xml, where loadInternals
		// reads them back.
		Config config=new NodeSettings("JaguarNMRShielding_internal");

	    config.addString("status_setting",m_status);
	    config.addBoolean("isrunning_setting",m_isRunning);
	    config.addBoolean("iscanceled_setting",m_isCanceled);
	    config.addBoolean("iscomplete_setting",m_isComplete);
	    config.addBoolean("iserror_setting",m_isError);
	    
	    for(int viewNum=0; viewNum<0; viewNum++)
	    {
	    	Config subConfig=config.addConfig("view_"+viewNum);

	    	if(viewText[viewNum]!=null)
	    	{
	    	    // Form-feed characters are removed from the view text before it is stored in the
	    	    // settings.
	    	    viewText[viewNum]=viewText[viewNum].replaceAll(String.valueOf('\f'), "");
  
	    		subConfig.addString("view",viewText[viewNum]);
	    	}
	    	else
	    	{
	    		subConfig.addString("view","");
	    	}
	    	
	    	subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

	    	
	    	if(beforeViewText[viewNum]!=null)
	    	{
	    		subConfig.addString("bview",beforeViewText[viewNum]);
	    	}
	    	else
	    	{
	    		subConfig.addString("bview","");
	    	}

	    	if(afterViewText[viewNum]!=null)
	    	{
	    		subConfig.addString("aview",afterViewText[viewNum]);
	    	}
	    	else
	    	{
	    		subConfig.addString("aview","");
	    	}
	    }
	    
	    
		Config settings=config;

			// Overwrites any earlier internalData.xml in the node's internals directory.
			File f=new File(nodeInternDir, "internalData.xml");
			FileOutputStream fos=new FileOutputStream(f);
			
			config.saveToXML(fos);

	}

}
