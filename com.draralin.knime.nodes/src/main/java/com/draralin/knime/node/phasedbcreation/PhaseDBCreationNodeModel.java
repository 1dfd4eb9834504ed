/*
 * Builds a database from the molecules in one input column: the column is written to a temporary
 * .mae file in the configured temp directory, then two phase_database commands (import, then
 * revise plus a job wait) run in sequence on a background thread. A second thread keeps the node's
 * two views updated from process output and the job's .log file. execute checks the license, temp
 * directory and environment variable first, joins both threads, and then settles the outcome:
 * cancel, a recorded I/O error or a missing .okay file each throw, and otherwise a zero-length
 * table array is returned. Settings methods persist the column, prefix, conformer flag, host and
 * job name, while saveInternals and loadInternals keep status flags and view text in
 * internalData.xml. The view arrays are shared by index with MAEFileUtils helpers, which read and
 * update them.
 */
package com.draralin.knime.node.phasedbcreation;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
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

/**
 * Node model that creates a Phase database from the molecules of an input
 * column by running phase_database import followed by phase_database revise.
 */
public class PhaseDBCreationNodeModel extends SchroNodeModel
{
    /**
     * Set to this in the constructor and passed to the view-updating helpers in execute as the
     * model to notify.
     */
    PhaseDBCreationNodeModel thisObj=null;
 
    static String nodeName="PhaseDBCreation";


    /**
     * Formats the current time as hours:minutes:seconds followed by month.day.year separated by
     * dots.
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
           
            // Fallback if the pattern formatter throws: a locale-dependent short date with a long
            // time.
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(
                    Calendar.getInstance().getTime());
        }
    }
//Variables for View
    Process procs[]=new Process[2];
    /**
     * Two-slot arrays are indexed by view or process number; procs[0] holds the import process and
     * procs[1] holds revise, later replaced by the job-wait process.
     */
    boolean executableHasViewThatReadsFromStream[]=new boolean[2];
    int viewStreamFromExec[]=new int[2];
    /**
     * The add-to-view arrays have length zero, so every loop over them in this class does nothing
     * and the helpers receive no extra view sources.
     */
    int addToViewStreamFromExec[]=new int[0];
    int viewStream[]=new int[2];
    int addToViewStream[]=new int[0];
    int addToViewStreamViewNumber[]=new int[0];
    boolean viewIsStream[]=new boolean[2];
    boolean addToViewIsStream[]=new boolean[0];
    File viewFiles[]=new File[2];
    File addToViewFiles[]=new File[0];
    
//Variables for View
	public void clearProc(int procNum) 
	{
		// The helper reports whether it cleared anything, and views are notified only in that
		// case.
		boolean change=MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, 
				viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, 
				viewTextIsHTML, execISout, execISerr, logger, procNum);
		if(change) notifyViews(this);
	}
	public void reloadProc(int procNum) 
	{
		// Passes the full view state for one process number to the helper; unlike clearProc, views
		// are not notified here.
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, 
				addToViewStream,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}

	
    /**
     * Settings keys; each value is written in saveSettingsTo and read back in
     * loadValidatedSettingsFrom.
     */
    static String CFG_COLUMN_NAME="column_name";
    String m_columnName="";
    /**
     * Holds the bare file name of the temporary input file, not a column name; execute uses it as
     * the -i argument and as a prefix for deleting temp files.
     */
    String m_fn_columnName="";
  
    static String CFG_PHASE_DB_PREFIX="phase_db_prefix";
    /**
     * execute appends ".phdb" when missing, and configure rejects values with inner spaces.
     */
    String m_phaseDBPrefix="";
    
  
    static String CFG_ADD_CONFORMERS="add_conformers";
    boolean m_addConformers=false;
    static String CFG_JOB_NAME="jobname";
    /**
     * Replaced with a new random name on every execute, so a loaded value only lasts until the
     * next run.
     */
    public String m_jobname="";
	public static NodeLogger logger= NodeLogger.getLogger(PhaseDBCreationNodeModel.class);
  
	/**
	 * Passed to logViewsOnError when the .okay file is missing; the constructor sets only index 1
	 * to true.
	 */
	public boolean viewShouldLogOnError[]=new boolean[2];
	public boolean viewTextIsHTML[]=new boolean[2] ;
    public String beforeViewText[]=new String[2];
	public String viewText[]=new String[2];
	public String afterViewText[]=new String[2];
	/**
	 * Stamped only at the end of a successful execute.
	 */
	public long m_endOfExecutionTime=0;
	 public InputStream viewFilesIS[]=new InputStream[2];	
	 public InputStream viewFilesIS2[]=new InputStream[2];
	 public InputStream addToViewFilesIS[]=new InputStream[0];	
	 public InputStream addToViewFilesIS2[]=new InputStream[0];	
	 public InputStream execISout[]=new InputStream[2];
	 public InputStream execISerr[]=new InputStream[2];
	 /**
	  * One-slot holders shared with the updater helper: m_thread keeps the view-updater thread,
	  * and m_procArr receives the last process the exec thread started.
	  */
	 Thread m_thread[]=new Thread[1];
	 public Process m_procArr[]=new Process[1];
	
    /**
     * Constructor for the node model.
     */
    protected PhaseDBCreationNodeModel()
    {
        // The base receives 1 and 0, matching execute, which reads only inData[0] and returns a
        // zero-length array.
        super(1, 0);
	
        // Both processes are marked as feeding a view that reads from their streams.
        executableHasViewThatReadsFromStream[0]=true;
		executableHasViewThatReadsFromStream[1]=true;
		viewStreamFromExec=new int[2] ;
		addToViewStreamFromExec=new int[0];
		viewStream=new int[2] ;
		addToViewStream=new int[0];
		addToViewStreamViewNumber=new int[0];
		viewIsStream=new boolean[2];
		addToViewIsStream=new boolean[0];
		viewFiles=new File[2];
		addToViewFiles=new File[0];
		
		m_columnName="";
		m_fn_columnName="";
		m_phaseDBPrefix="";
		m_addConformers=false;
		m_jobname="";
		
		viewShouldLogOnError=new boolean[2];
		viewTextIsHTML=new boolean[2];
		beforeViewText=new String[2];
		viewText=new String[2];
		afterViewText=new String[2];
		m_endOfExecutionTime=0;	
		// Fills every view string with "" so that saveInternals and the views never start from
		// null text.
		for(int vc=0;vc<2;vc++)
		{
			beforeViewText[vc]="";
			viewText[vc]="";
			afterViewText[vc]="";
			viewTextIsHTML[vc]=false;
			viewShouldLogOnError[vc]=false;
		}
	//for phase DB 2nd view -> exec
	viewShouldLogOnError[1]=true;
		
		viewFilesIS=new InputStream[2];	
		viewFilesIS2=new InputStream[2];
		addToViewFilesIS=new InputStream[0];	
		addToViewFilesIS2=new InputStream[0];	
		execISout=new InputStream[2];
		execISerr=new InputStream[2];	
		m_thread=new Thread[1];
		m_thread[0]=null;
		m_procArr=new Process[1];
		m_procArr[0]=null;
		// Anonymous threads and helpers later reach the model through this reference.
		thisObj=this;
	
    }
    
  
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        
      
        // A single map, handed to writeTypeToFileFromColumn as smilesColToMolCol[0].
        @SuppressWarnings("unchecked")
		HashMap<String, Integer> smilesColToMolCol[]=new HashMap[1];
        
		for(int i=0;i<smilesColToMolCol.length;i++)
		{
			smilesColToMolCol[i]=new HashMap<String, Integer>();
		}

		// Clears job ids held in the base class so ids from a previous run are not waited for
		// again.
		allJobIdsToWaitFor.removeAllElements();
		Vector<File> allTempFiles=new Vector<File>();
    	Vector<Reader> allTempReaders=new Vector<Reader>();

        // Runs before any file or process is touched, so an unlicensed run leaves nothing behind.
        if(DraralinUIPlugin.getHasLicense()==false)
        {
        	throw(new Exception("License is not correctly set"));
        }
        
    	// Reads the "temp.dir" preference; the path must exist and be a directory, otherwise
    	// execution stops here.
    	String tmpDirPath=DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirFile=new File(tmpDirPath);
		if(!(tmpDirFile.exists() && tmpDirFile.isDirectory())) throw(new Exception("Temporary Directory '"+tmpDirPath+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin"));
		// Clears text left from a previous run so the views start empty.
		for(int vc=0;vc<2;vc++)
		{
		    beforeViewText[vc]="";
		    viewText[vc]="";
		    afterViewText[vc]="";
		    viewTextIsHTML[vc]=false;
		}
		// The DRARALIN environment variable locates the executable; the error flags and views are
		// updated before throwing so the views show "Error".
		String DRARALIN_var = MAEFileUtils.getenv("DRARALIN");
		if(DRARALIN_var==null)
		{
			FileNotFoundException ex=new FileNotFoundException("DRARALIN variable not set"); 
			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning=false;
			m_isError=true;
			m_status="Error";
			notifyViews(this);
			throw(ex);
		}
		// Trailing separator lets the command be appended directly, e.g. "/opt/s" becomes
		// "/opt/s/phase_database".
		String DRARALINPath=DRARALIN_var+MAEFileUtils.separator;

	
		// nextInt can be negative, giving names such as "phasedb_creation_job_-42"; the same name
		// prefixes the .log and .okay files and the temp files deleted later.
		m_jobname="phasedb_creation_job_"+(new Random().nextInt());
	
    	String tmpDirPathCopy=tmpDirPath;
    	File tmpDirFinal=tmpDirFile;

		m_phaseDBPrefix.replace(" ", "\\ ");
		
        // Final alias so the anonymous thread classes below can reach the model's fields.
        final PhaseDBCreationNodeModel obj=this;
       
        // Kept on the model for the writer and the process helpers; cleared at the end of a
        // successful run.
        m_exec=exec;

        final String cmdlines[]=new String[2];
        boolean hasErrors[]=new boolean[0];
		boolean hasAllErrors[]=new boolean[0];
		boolean hasErrorsForLine[]=new boolean[0];	
        for(int c=0;c<hasErrors.length;c++)
        {
        	hasErrors[c]=false;
        	hasAllErrors[c]=true;
        	hasErrorsForLine[c]=false;
        }
        // Resets both process slots and their view selectors to null, zero or false before the new
        // run fills them.
        for(int cc=0;cc<procs.length;cc++)
        {
        	procs[cc]=null;
        	viewStreamFromExec[cc]=0;
        	viewStream[cc]=0;
        	viewIsStream[cc]=false;
        	viewFiles[cc]=null;
        }
        for(int cc=0;cc<addToViewStream.length;cc++)
	    {
        	addToViewStreamFromExec[cc]=0;
	    	addToViewStream[cc]=0;
	    	addToViewStreamViewNumber[cc]=0;
	    	addToViewFiles[cc]=null;
	    	addToViewIsStream[cc]=false;
	    }
       
		
		//check if it ends with .phdb and append if it isn't already
		if(!m_phaseDBPrefix.endsWith(".phdb"))
		{
		        // E.g. "mydb" becomes "mydb.phdb", while "mydb.phdb" is left as is; because this
		        // is a field, saveSettingsTo then stores the suffixed value.
		        String phaseDBPrefix=m_phaseDBPrefix;
		        m_phaseDBPrefix=phaseDBPrefix+".phdb";
		}
		
	    // Both commands share this base, e.g. DRARALIN=/opt/s gives "/opt/s/phase_database
	    // db.phdb".
	    final String phaseDBCmdLineBase=String.format("%sphase_database %s", DRARALINPath , m_phaseDBPrefix);
	    // The import command creates the database from the input file.
	    cmdlines[0]=phaseDBCmdLineBase+" import ";
	    
	    // findColumnIndex returns -1 for an unknown name, and the next line then falls back to
	    // column 0.
	    final int colSel=inData[0].getDataTableSpec().findColumnIndex(obj.m_columnName);
	    final int intFinalColSel=((colSel < 0) ? 0 : colSel);
	    File inputFile=null;
	
	        // Name starts with "PhaseDBCreation_in_" and ends with ".mae" inside the temp dir; it
	        // is tracked in allTempFiles for explicit deletion and also marked for deletion at JVM
	        // exit.
	        inputFile=File.createTempFile("PhaseDBCreation_in_", ".mae",tmpDirFinal);
	        inputFile.deleteOnExit();
	        allTempFiles.add(inputFile);
	        // Only the bare name is kept, so the commands below get a relative path and are
	        // started with tmpDirFinal as the directory argument.
	        m_fn_columnName=(inputFile==null) ? "" : inputFile.getName();
		    final long prepStartTime=System.currentTimeMillis();
	
	
	// No per-molecule constraints are written into the input file.
	final HashMap<String,String> molIDToConstraints=null;
	logger.info("Preparing input file '"+inputFile.getAbsolutePath()+"'");
	// Writes the selected column's molecules to inputFile, using the column name for lookup as
	// well as the index.
	MAEFileUtils.writeTypeToFileFromColumn(inputFile,inData[0],intFinalColSel,molIDToConstraints,false,obj.m_exec,smilesColToMolCol[0],obj.m_columnName);
	logger.info("Finished preparing file time "+((System.currentTimeMillis()-prepStartTime)/1000.0)+" seconds");
	
       
        // The containers and output arrays have length zero, so the node produces no rows.
        BufferedDataContainer bdc[]=new BufferedDataContainer[0];
        DataColumnSpec allColumnSpecs[][]=new DataColumnSpec[0][];
       
        Vector<DataColumnSpecCreator> dataColumnSpecCreators[]=new Vector[0];
        for(int i=0;i<dataColumnSpecCreators.length;i++) dataColumnSpecCreators[i]=new Vector<DataColumnSpecCreator>();
        BufferedDataTable outputBT[]=new BufferedDataTable[0];
        DataColumnSpecCreator specCreator=null;
        
        //set -new flag as default
        cmdlines[0]+=" -i "+m_fn_columnName;
        cmdlines[0]+=" -new ";
        
        // Conformer addition adds the -multi flag to import and switches revise from "-confs auto"
        // to "-sites".
        if(m_addConformers)
            cmdlines[0]+=" -multi ";
 
        cmdlines[0]+=" -HOST "+JobHostManager.prepareHostString(m_hostname)+" -WAIT ";
        
        // revise gets the job name as its argument, and the .okay check after the threads end
        // looks for "<jobname>.okay" in the temp dir.
        cmdlines[1]=phaseDBCmdLineBase+" revise "+ m_jobname ;
        
        if(m_addConformers)
        {
            cmdlines[1]+=" -sites";
        }
        else
        {
            cmdlines[1]+=" -confs auto";
        } 
        cmdlines[1]+=" -HOST "+JobHostManager.prepareHostString(m_hostname)+" -WAIT ";
 

        // Lets the thread hand an I/O failure back to execute, which rethrows it after the join.
        final IOException[] execError=new IOException[1];
        // Runs import to completion, then revise; the revise output gives a job id, and a wait
        // command for that id is then run before the thread ends.
        final Thread execThread= new Thread()
        {
     		@Override
        	public void run()
        	{
        		 try
     	            {
		        	
     	        	Process proc=null;
		            long startTime=System.currentTimeMillis();
		            logger.info(getDateString()+": Running cmdline[0]='"+ cmdlines[0]+"'");
		            String cmdArray0[]={cmdlines[0]};
		            // The whole command line goes in as a single array element, with tmpDirFinal
		            // as the directory argument.
		            proc = MAEFileUtils.exec(cmdArray0, null, tmpDirFinal);
		            // Published so the view-updater thread can read this process's streams.
		            procs[0]=proc;
		            // Blocks until import ends; the cancel check that follows keeps revise from
		            // starting after a cancel.
		            proc.waitFor();
		            // Returns without recording an error; execute then takes the cancel branch.
		            if(m_isCanceled) return;
		            logger.info("Completed time "+((System.currentTimeMillis()-startTime)/1000.0)+" seconds");
		            startTime=System.currentTimeMillis();
		
				    logger.info(getDateString()+": Running cmdline[1]='"+ cmdlines[1]+"'");
				    String cmdArray1[]={cmdlines[1]};
		            proc = MAEFileUtils.exec(cmdArray1, null, tmpDirFinal);
		            // procs[1] first holds revise, so its stdout is where the job id is read from.
		            procs[1]=proc;
		            if(m_isCanceled) return;
		           
		            try
		            {
		            	 // read the job id from the output of the revise command
			            currentJobId=null;
			            // A failure to read the id means the job cannot be waited for, so the run
			            // fails with that error.
			            currentJobId=MAEFileUtils.logAndGetJobIDFromStdOutFromProc(logger, procs[1], m_exec);
		            }
		            catch(Exception ex)
		            {
		            	// Wrapped as IOException so the outer catch records it in execError and
		            	// execute rethrows it.
		            	throw new IOException("Could not read the job id", ex);
		            }
		            // With a null or empty id the wait step is skipped, and success is judged only
		            // by the .okay file.
		            if(currentJobId!=null && currentJobId.length()>0)
				    {
		                //Have the node model wait for the job to finish
		                String phaseDBWaitCmd=MAEFileUtils.getWaitForJobIDCmdLine(logger, currentJobId);
		                logger.info("cmdLine=" + phaseDBWaitCmd);
		                // The wait process replaces revise in procs[1], so view 1 now follows the
		                // wait.
		                proc = MAEFileUtils.exec(phaseDBWaitCmd, null, tmpDirFinal);
		                procs[1]=proc;		                
		                MAEFileUtils.logAndWaitForProc(logger, procs[1], obj.m_exec);
				    }
				    
		            logger.info("Completed time "+((System.currentTimeMillis()-startTime)/1000.0)+" seconds");
		            
		            // Hands the last process to the updater helper through the shared slot.
		            obj.m_procArr[0]=proc;
	
		           return;
     	        }
     	        catch(IOException ioe)
     	        {
     	            // Only IOException reaches execError; an interrupt is just printed, and
     	            // execute goes on to the .okay check.
     	            ioe.printStackTrace();
     	            execError[0]=ioe;
     	        }
     	        catch(InterruptedException ie)
     	        {
     	            ie.printStackTrace();
     	        }
     	      return;
        	}
                
       	};
       	


		// View 1 shows the job log, e.g. "<tmp>/phasedb_creation_job_7.log"; a job name containing
		// a separator is used as a path as it is.
		if(m_jobname.indexOf(MAEFileUtils.separator)>=0)
			viewFiles[1]=new File(m_jobname+".log");
		else
			viewFiles[1]=new File(tmpDirPathCopy+MAEFileUtils.separator +m_jobname+".log");

		// View 0 is fed from a process stream instead of a file; the selector values are read by
		// the updater helper.
		viewIsStream[0]=true;
		viewStream[0]=2;
		viewStreamFromExec[0]=0;

		for(int cc=0;cc<viewText.length;cc++)
		{
			viewText[cc]="";
		}
		
		// Drops stream references from any previous run before the helper opens new ones.
		for(int cc=0;cc<viewFilesIS.length;cc++)
		{
			viewFilesIS[cc]=null;
			viewFilesIS2[cc]=null;
		}
		for(int cc=0;cc<addToViewFilesIS.length;cc++)
		{
			addToViewFilesIS[cc]=null;
			addToViewFilesIS2[cc]=null;
		}
		// Running status is published before the threads start, so the views show progress at
		// once.
		m_isComplete=false;
		m_isRunning=true;
		m_isCanceled=false;
		m_isError=false;
		m_status="Running...";
	    notifyViews(this);
	    
		// m_stopThread is a base-class flag passed to the updater, cleared here so the new updater
		// is not stopped at once.
		execThread.start();
		m_stopThread[0]=false;
		
		// Receives execThread together with every view array and refreshes the views while
		// execThread runs.
		m_thread[0]=new Thread()
		{
			@Override
		    public void run()
		    {
                MAEFileUtils.waitForExecThreadAndUpdateViews(obj.m_procArr, execThread, obj.viewIsStream, obj.viewStream, obj.viewFilesIS, obj.viewFilesIS2, obj.viewTextIsHTML, 
        				obj.viewStreamFromExec, obj.beforeViewText, obj.afterViewText, obj.procs,
        				obj.addToViewFiles, obj.addToViewFilesIS, obj.addToViewFilesIS2, obj.addToViewIsStream, obj.addToViewStream, obj.addToViewStreamViewNumber, obj.execISout, obj.execISerr, obj.executableHasViewThatReadsFromStream, obj.viewFiles,obj.addToViewStreamFromExec, obj.viewText, logger, thisObj, obj.m_stopThread,obj.m_thread, tmpDirFinal );
		    }
		};

		// Cleared before the updater starts, so a process from an earlier run cannot be picked up.
		m_procArr[0]=null;
		m_thread[0].start();
	
		try
		{
			// Anything thrown while waiting is ignored, and execute goes on to wait for the
			// updater.
			execThread.join();
		}
		catch(Throwable t)
		{

		}
		// Null-checked because the m_thread array is handed to the updater helper, which may
		// change the slot.
		if(m_thread[0]!=null)
			m_thread[0].join();
	
		m_thread[0]=null;
		m_procArr[0]=null;
	
	   	// One last refresh after both threads have ended, so output written at the very end still
	   	// reaches the views.
	   	MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream,
				viewText,addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr, procs);


    	// Cancel takes priority over errors: readers and streams are closed, temp files removed if
    	// the "delete.temp" preference is set, and then "Canceled" is thrown.
    	if(m_isCanceled==true)
		{
			MAEFileUtils.clearReaders(allTempReaders);
	    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
			{
				logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"'");
				// Deletes files starting with the input name minus its extension, e.g.
				// "PhaseDBCreation_in_123" from "PhaseDBCreation_in_123.mae", then files starting
				// with the job name.
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDirFinal);
				logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,m_jobname, tmpDirFinal);
				//Provide deletion of temporary files
			    MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw(new Exception("Canceled"));
		}
    	// Same cleanup as for cancel, but the status is set to ERROR and the original IOException
    	// is rethrown.
    	if(execError[0]!=null)
		{
			MAEFileUtils.clearReaders(allTempReaders);
	    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
			{
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDirFinal);
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,m_jobname, tmpDirFinal);
			    MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			throw execError[0];
		}
		
		//a missing .okay file means the job failed
		java.io.File checkFileIfExists=new java.io.File(tmpDirPathCopy+MAEFileUtils.separator+m_jobname+".okay");
		
		// A missing .okay file marks the run as failed; here views are notified and flagged views
		// logged, while temp files are not deleted in this branch.
		if(checkFileIfExists.exists()==false)
		{
			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning=false;
			m_isError=true;
			
			m_status="Error";
			JobHostManager.checkScriptsVariable(logger);
			// Waits for an updater that is still running so the logged view text is complete.
			if(m_thread[0]!=null && m_thread[0].isAlive()) m_thread[0].join();
		    notifyViews(this);
		    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
		    MAEFileUtils.clearReaders(allTempReaders);
		    MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			throw(new Exception("Error: Phase DB Creation failed. Please check logs"));
		}

	    
        // Zero-length arrays, so both populate helpers get nothing to fill and outputBT stays
        // empty.
        boolean redoDataTableSpec[]=new boolean[0];

		
        
        outputBT=new BufferedDataTable[0];
        
        dataColumnSpecCreators=new Vector[0];
        for(int i=0;i<dataColumnSpecCreators.length;i++) dataColumnSpecCreators[i]=new Vector<DataColumnSpecCreator>();
        
        specCreator=null;
	
        bdc=new BufferedDataContainer[0];
        allColumnSpecs=new DataColumnSpec[0][];

		
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
	
	    int rowID=0;
	    int colID=0;
	    
		MAEFileUtils.populateOutputDataTables(outputBT, bdc,  redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
	    MAEFileUtils.clearReaders(allTempReaders);
	    MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		// On success temp files are removed only when the "delete.temp" preference is true, with
		// the same prefixes as the cancel branch.
		if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
		{
			logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDirFinal);
			logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,m_jobname, tmpDirFinal);
			//Provide deletion of temporary files
	    	MAEFileUtils.clearFiles(allTempFiles);
		}
		
        // Progress is set to 1.0 and the status to Finished; m_exec is dropped so no stale context
        // stays on the model.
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
     * {@inheritDoc}
     */
    @Override
    protected void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
            throws InvalidSettingsException
    {
    	// Only inner spaces are rejected because of trim(): "my db" fails, but " db " passes.
    	if(m_phaseDBPrefix.trim().contains(" "))throw(new InvalidSettingsException("Phase DB creation cannot be performed on a path with spaces. Please enter a path without spaces"));
        //No data columns built here
        return null;     
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
    {
        settings.addString(CFG_COLUMN_NAME, m_columnName);
        settings.addString(CFG_PHASE_DB_PREFIX, m_phaseDBPrefix);
        settings.addBoolean(CFG_ADD_CONFORMERS, m_addConformers);
        settings.addString("hostname", m_hostname);
        settings.addString(CFG_JOB_NAME, m_jobname);
  	  	// The bundle version is stored so that loading can log whether the settings came from
  	  	// another version.
  	  	settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    	
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException
    {
        // The version key is optional; when it is missing the string stays "" and the older-node
        // message is logged.
        String loadedVersionString="";
        try
	      {loadedVersionString=settings.getString("draralin_plugin_version");}catch(Exception ex){}
  	  	try
  	  	{
	  	  	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	  	  	if(loadedVersionString==null || loadedVersionString.toString().trim().length()==0)
        		logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
  	  		else if(currentVersionString.equals(loadedVersionString)==false)
  	  		{
  	  			logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");

  	  		}
  	  	}catch(Exception ex){}

       	try
       	{
       		// Optional key; when it is missing the current column name is kept.
       		m_columnName=settings.getString(CFG_COLUMN_NAME);
       	}catch(Exception ex){}
  	
    	
    	// Required key; when it is missing InvalidSettingsException leaves this method.
    	m_phaseDBPrefix=settings.getString(CFG_PHASE_DB_PREFIX);
        // A value that is not an existing path but parses as a file URL becomes its path, e.g.
        // "file:/data/db.phdb" becomes "/data/db.phdb"; strings that are not URLs are kept.
        java.io.File f=new java.io.File(m_phaseDBPrefix);
        if(!f.exists())
        {
        	try{
                if(new URL(m_phaseDBPrefix).getProtocol().equals("file"))
                {
                    String prevVal=m_phaseDBPrefix;
                    m_phaseDBPrefix=new URL(m_phaseDBPrefix).getFile().toString();
                    logger.info("converting '"+prevVal+" to "+m_phaseDBPrefix);
                }
        		
        	}catch(MalformedURLException ex){} 
        }
       
    	m_addConformers=settings.getBoolean(CFG_ADD_CONFORMERS);
    	
    	m_hostname=settings.getString("hostname");
    	try
        {
    		// Normalizes the host string; on failure the warning is logged and the raw value is
    		// kept.
    		m_hostname=MAEFileUtils.checkFromHostString(m_hostname,logger);
        }
        catch(Exception hex)
        {
        	logger.warn(hex.getMessage());
        }
    	m_jobname=settings.getString(CFG_JOB_NAME);

   
	     //Load in the view after meta data has been loaded in

	    try
		{
			     // saveSettingsTo writes none of these keys, and the first missing one throws,
			     // ending the block and leaving the remaining fields at their current values.
			     for(int vc=0;vc<2;vc++)
		              {
			                viewText[vc] = settings.getString("view_"+vc);
			                beforeViewText[vc] = settings.getString("bview_"+vc);
			                afterViewText[vc] = settings.getString("aview_"+vc);
			                viewTextIsHTML[vc] = settings.getBoolean("hview_"+vc);
		             }
		

		            m_status = settings.getString("status_setting");
		            m_isRunning = settings.getBoolean("isrunning_setting");
		            m_isCanceled = settings.getBoolean("iscanceled_setting");
		           
		            	m_isComplete = settings.getBoolean("iscomplete_setting");
				
		                m_isError = settings.getBoolean("iserror_setting");
		            
	        }catch(InvalidSettingsException iex){}
	    
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException
    {
    	  // Version logging mirrors loadValidatedSettingsFrom, and any failure in it is ignored.
    	  String loadedVersionString="";
          try
	         {loadedVersionString=settings.getString("draralin_plugin_version");}catch(Exception ex){}
    	  try
    	  {
	    	  String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	          if(loadedVersionString==null || loadedVersionString.toString().trim().length()==0)
	        	 logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
	    	  else if(currentVersionString.equals(loadedVersionString)==false)
	    		  logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");

    	  }catch(Exception ex){}
	    try
	    {
	    	// Column name is optional here as well, so its absence does not fail validation.
	    	settings.getString(CFG_COLUMN_NAME);
	    }catch(Exception ex){}
    	// These reads only check presence: any missing key throws and rejects the settings before
    	// they are loaded.
    	settings.getString(CFG_PHASE_DB_PREFIX);
    	 settings.getBoolean(CFG_ADD_CONFORMERS);
    	 settings.getString("hostname");
    	 settings.getString(CFG_JOB_NAME);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException
    {
	  	 try
        {
     		 // A missing internalData.xml leaves the current status and view text unchanged.
     		 File f = new File(nodeInternDir, "internalData.xml");
     	     if(f.exists())
	         {
	    	
	     		 NodeSettingsRO config=null;
	    	
	     		 FileInputStream fis=new FileInputStream(f);
	     		 config=NodeSettings.loadFromXML(fis);
	     		 fis.close();
	    		
	    	    	 // Status keys are required; a missing one becomes an IOException carrying the
	    	    	 // original cause.
	    	    	 m_status=config.getString("status_setting");
	                 m_isRunning=config.getBoolean("isrunning_setting");
	                 m_isCanceled=config.getBoolean("iscanceled_setting");
	                 m_isComplete=config.getBoolean("iscomplete_setting");
	                 m_isError=config.getBoolean("iserror_setting");
	                 for(int viewNum=0; viewNum<2; viewNum++)
	                 {
	                	 // Each view is read on its own, so a missing or broken sub-config skips
	                	 // only that view.
	                	 try
	                      {
	                          final Config subConfig=config.getConfig("view_"+viewNum);
	                          viewText[viewNum]=subConfig.getString("view");
	                          beforeViewText[viewNum]=subConfig.getString("bview");
	                          afterViewText[viewNum]=subConfig.getString("aview");
	                          viewTextIsHTML[viewNum]=subConfig.getBoolean("hview");
	                      }
	                      catch(Exception ex)
	                      {
	                     
	                      }
	                 }
	    	    	
	         }
        }
	     catch(InvalidSettingsException ise)
	     {
	    	IOException ioe=new IOException(ise.getMessage());
	    	ioe.initCause(ise);
	    	throw(ioe);
	     }
    }
    
  /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException
    {
    	// Written under the file name that loadInternals reads, with one sub-config per view.
    	Config config=new NodeSettings ("PhaseDBCreation_internal");
    	config.addString("status_setting",this.m_status);
        config.addBoolean("isrunning_setting",this.m_isRunning);
        config.addBoolean("iscanceled_setting",this.m_isCanceled);
        config.addBoolean("iscomplete_setting",this.m_isComplete);
        config.addBoolean("iserror_setting",this.m_isError);
        
       

         for(int viewNum=0; viewNum<2; viewNum++)
           {
        	  Config subConfig=config.addConfig("view_"+viewNum);
             	if(viewText[viewNum]!=null)
               {
                   // Removes form-feed characters (code 12) from the stored text as well as from
                   // the saved copy.
                   viewText[viewNum]=viewText[viewNum].replaceAll(String.valueOf((char)12), "");
                   subConfig.addString("view",viewText[viewNum]);

               }
               else
                   subConfig.addString("view","");

             subConfig.addBoolean("hview",viewTextIsHTML[viewNum] );
             if(beforeViewText[viewNum]!=null)
                subConfig.addString("bview",beforeViewText[viewNum]);
             else
            	         subConfig.addString("bview","");
             if(afterViewText[viewNum]!=null)
            	 subConfig.addString("aview",afterViewText[viewNum]);
             else
            	 subConfig.addString("aview","");
           }

    	Config settings=config;

    	File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos=new FileOutputStream(f);
        config.saveToXML(fos);
        
    }

}
