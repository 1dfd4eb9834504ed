/*
 * Builds a partial least squares regression model from the training table at input 0 and the test
 * table at input 1. It writes both tables to one CSV file, runs an external PLS command-line
 * utility on that file, and turns the files the utility writes into three output tables. execute
 * drives the run: one thread starts the process and waits for it, while a second thread passes the
 * process and its log files to the view helpers. After both threads end, execute parses the model
 * file and the comma-separated result file through a single reader in a fixed order: header,
 * X-variable loadings, per-factor statistics up to a line starting with "Training", a column-name
 * line, then one line per input row. The status flags, view text arrays and one-element process
 * and thread arrays are shared state handed to the helper utilities during a run. configure checks
 * the column layout that the CSV writer relies on.
 */
package com.draralin.knime.node.plsmodelbuilder;

import com.draralin.knime.type.canvasmodelnew.CanvasModelCell;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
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

public class PLSModelBuilderNodeModel extends SchroNodeModel {
	/**
	 * Set to this instance in the constructor, so the anonymous view thread and the helper calls
	 * can pass the node model itself.
	 */
	PLSModelBuilderNodeModel thisObj = null;
	static String nodeName = "PLSModelBuilder";
	//Utility function to get date string with format HH:mm:ss MM.dd.yyyy
	static String getDateString() {
   	 // When the fixed pattern throws, the method falls back to the locale's short date with long
   	 // time style, so a date string is still returned.
   	 try {
	         SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
	         return sdf.format( Calendar.getInstance().getTime() );
	 }
	 catch ( Exception ex ) {
	         return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
	 }
	}
	  
	  /**
	   * Single slot for the process that execute starts. The execution thread fills it before
	   * waiting on the process, and it is passed to the view helpers so they can reach the running
	   * process.
	   */
	  Process[] procs=new Process[1];
	  /**
	   * Windows launch mode flags. execute checks useWinRun first, then useWinNothing, then
	   * useWinSh, and otherwise wraps the command in run.bat. The constructor sets the last two to
	   * false and useWinRun keeps its default false, so the run.bat branch is the one taken on
	   * Windows.
	   */
	  boolean useWinRun[]=new boolean[1];
	  boolean useWinSh[]=new boolean[1];
	  boolean useWinNothing[]=new boolean[1];
	  /**
	   * Set to true in the constructor and passed unchanged to the view helpers on every reload,
	   * refresh and final update.
	   */
	  boolean executableHasViewThatReadsFromStream[]=new boolean[1];
	  /**
	   * Per-view bookkeeping, one entry per view file; the constructor reallocates these arrays
	   * from viewFiles.length. The addToView variants have length zero, so no extra files are
	   * appended to either view.
	   */
	  int viewStreamFromExec[]=new int[2];
	  int addToViewStreamFromExec[]=new int[0];
	  int viewStream[]=new int[2];
	  int addToViewStream[]=new int[0];
	  int addToViewStreamViewNumber[]=new int[0];
	  boolean viewIsStream[]=new boolean[2],addToViewIsStream[]=new boolean[0];
	  /**
	   * Index 0 holds the jobname_PLS.log path and index 1 the .log file passed to the utility
	   * with -out. Both are set just before each run starts.
	   */
	  File viewFiles[]=new File[2];
	  File addToViewFiles[]=new File[0];

	  
	  /**
	   * Hands the view state for process procNum to the helper and repaints the views only when
	   * the helper reports true.
	   */
	  public void clearProc(int procNum){boolean shouldNotify;
		  shouldNotify=MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
		  if (shouldNotify) {notifyViews(this);}
	  }
	  /**
	   * Reopens the view sources for process procNum from the current view files and streams.
	   * Unlike clearProc it does not notify the views itself.
	   */
	  public void reloadProc(int procNum){
		  MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	  }
	/**
	 * Column types that validateSpecs accepts for the title column in configure.
	 */
	public static String[] m_allowedInputTypes       =new String[] {"String"};
	/**
	 * The title column's cell text is written as the first CSV field and later compared with the
	 * first field of each result line. It is saved under the literal key "column_name" rather than
	 * a CFG_ constant.
	 */
	String m_titleColumnName="";
	static String CFG_INCLUDE_INPUT="include_input";  
	/**
	 * When true the third output table starts with a copy of every input column; when false it
	 * starts with a single "Name" column.
	 */
	boolean m_includeInput=true;
	static String CFG_MODEL_NAME="model_name";  
	/**
	 * Stored, trimmed, inside every Canvas Model cell of the first output table.
	 */
	String m_modelName          ="PLSModel_1";
	static String CFG_X_COLUMNS="x_columns";
    /**
     * X column names in the order they are written to the CSV after the title column; that order
     * fixes the positions passed with -lx.
     */
    String[] m_xColumns;
	static String CFG_Y_COLUMN="y_column";
	String m_yColumn= "";
	static String CFG_MAX_PLS_FACTOR="max_pls_factor";
    /**
     * Passed to the utility as -maxf. The first output table still gets one row per factor count
     * that the result file reports, not per this value.
     */
    int m_maxPLSFactor = 1;
	static String CFG_SD_LIMIT="sd_limit";
    /**
     * -sd and its value are added to the command only when m_sdLimit is true; otherwise
     * m_sdLimitValue is not sent.
     */
    boolean m_sdLimit = false;
	static String CFG_SD_LIMIT_VALUE="sd_limit_value";
    double m_sdLimitValue = -1.0;
	static String CFG_AUTO_SCALE="auto_scale";
    /**
     * When false, execute adds -autoScaleOff to the command; -tmin with m_tMinValue is added only
     * when m_tMin is true.
     */
    boolean m_autoScale = true;
	static String CFG_T_MIN="t_min";
    boolean m_tMin = false;
	static String CFG_T_MIN_VALUE="t_min_value";
    double m_tMinValue = 2.0;
	    
    /**
     * Statistic columns per factor row in the first output table: SD, R^2, R^2-CV, Stability, F
     * and P. It is also the row count of the second dimension of stats_values.
     */
    final int NUM_STATS = 6;
    
    public static NodeLogger logger = NodeLogger.getLogger(PLSModelBuilderNodeModel.class);
  
			    
	   /**
	    * Passed to logViewsOnError on every error path; the constructor sets both entries to
	    * false.
	    */
	   public boolean[] viewShouldLogOnError=new boolean[2];
	   public boolean[] viewTextIsHTML=new boolean[2];
	   public String[] beforeViewText=new String[2];
	   /**
	    * Text shown in view 0 and view 1, framed by beforeViewText and afterViewText. execute
	    * resets all three to empty at the start of each run, and saveInternals and loadInternals
	    * persist them.
	    */
	   public String[] viewText=new String[2];
	   public String[] afterViewText=new String[2];
	   /**
	    * Input streams for each view, each appended file, and the process's standard output and
	    * error. The constructor sizes them from viewFiles and addToViewFiles, and
	    * closeAllViewInputStreams closes them at the end of a run or on cancel and error.
	    */
	   public InputStream viewFilesIS[];
	   public InputStream viewFilesIS2[];
	   public InputStream addToViewFilesIS[];
	   public InputStream addToViewFilesIS2[];
	   public InputStream execISout[];
	   public InputStream execISerr[];
	   /**
	    * One-element holders for the view-updating thread and the finished process it is handed.
	    * execute joins the thread before reading any result and clears both slots afterwards.
	    */
	   Thread m_thread[];
	   public Process m_procArr[];

    /**
     * Constructor for the node model.
     */
    protected PLSModelBuilderNodeModel() {
    	
        // Two inputs (training table at index 0, test table at index 1) and three outputs: the
        // model rows with statistics, the X-variable loadings, and one result row per input row.
        super(2, 3);
        useWinSh[0]=false;useWinNothing[0]=false;
        
        	executableHasViewThatReadsFromStream[0]=true;	  
        	
        	
        	// Reallocates every per-view array from viewFiles.length, so all view arrays stay the
        	// same length as viewFiles. Changing the number of views means changing the size set
        	// here.
        	viewFiles=new File[2];
	  	addToViewFiles=new File[0];
	  	viewStreamFromExec=new int[viewFiles.length];
	  	addToViewStreamFromExec=new int[addToViewFiles.length];
	  	viewStream=new int[viewFiles.length];
	  	addToViewStream=new int[addToViewFiles.length];
	  	addToViewStreamViewNumber=new int[addToViewFiles.length];
	  	viewIsStream=new boolean[viewFiles.length];
	  	addToViewIsStream=new boolean[addToViewFiles.length];
	    for(int i=0;i<viewFiles.length;i++){
	    	viewShouldLogOnError[i]=false;
	    }  	
	    viewText[0]="";beforeViewText[0]="";afterViewText[0]="";viewTextIsHTML[0]=false;
	    viewText[1]="";beforeViewText[1]="";afterViewText[1]="";viewTextIsHTML[1]=false;
	    

	  	viewFilesIS=new InputStream[viewFiles.length];
	  	viewFilesIS2=new InputStream[viewFiles.length];
	  	addToViewFilesIS=new InputStream[addToViewFiles.length];
	  	addToViewFilesIS2=new InputStream[addToViewFiles.length];
	  	execISout=new InputStream[viewFiles.length];
	  	execISerr=new InputStream[viewFiles.length];
        	
    	m_thread=new Thread[1];//only 1 proc could be running the thread here as it is linear
	m_thread[0]=null;
  	m_procArr=new Process[1];//only 1 proc could be running the thread here as it is linear
	m_procArr[0]=null;
	thisObj = this;
        
    }
    
    /**
     * Wall-clock time at which the last successful execute returned; it stays 0 until a run
     * completes.
     */
    public long m_endOfExecutionTime=0;
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
    	
		HashMap<String,String>[] smilesColToMolCol=(HashMap<String,String>[])new HashMap[2];
	    	for(int i=0;i<smilesColToMolCol.length;i++){
	    		smilesColToMolCol[i]=new HashMap<String,String>();
	    	}
		final String newline=MAEFileUtils.newline;	
		  	    
	    	
//get top level vars for run					
		allJobIdsToWaitFor.removeAllElements();
	    // Every temporary file and reader opened during the run is added to these lists, so each
	    // exit path can release them through releaseTempResources or clearReaders.
	    final Vector<File> allTempFiles=new Vector<File>();
	    final Vector<Reader> allTempReaders=new Vector<Reader>();
		
	    if(!DraralinUIPlugin.getHasLicense()){
	    	throw new Exception("License is not correctly set");
	    }
	    // The temporary directory comes from the plugin preference "temp.dir" and must already
	    // exist. The input CSV, model, result and log files of the job are all created in it.
	    final String tmpDirStrF=DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");	

	    final File tmpDirF=new File(tmpDirStrF);
		if (!(tmpDirF.exists()&&tmpDirF.isDirectory())){throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");}
			
		for(int i=0;i<viewText.length;i++){beforeViewText[i]="";viewText[i]="";afterViewText[i]="";viewTextIsHTML[i]=false;}
//end top level vars for run
		
		
			String draralinVarTMP=MAEFileUtils.getenv("DRARALIN");
			// DRARALIN must be set. The error state is set and the views are notified before
			// throwing, so the status reaches the views.
			if(draralinVarTMP==null){
				java.io.FileNotFoundException e=new java.io.FileNotFoundException("DRARALIN variable not set");
				m_isComplete=false;
				m_isCanceled=false;
				m_isRunning=false;
				m_isError=true;
				m_status="Error";	  		
	            notifyViews(this);
				throw(e);
			}
			// Install root with the path separator appended; the utility is started from its
			// utilities subdirectory.
			final String draralinVar=(draralinVarTMP+MAEFileUtils.separator);
			// An empty training table is tolerated. The output-file check is skipped, no reader is
			// opened for the result file, and the three tables are built with their columns but
			// without rows from the utility.
			final boolean m_emptyTable=(inData[0].getRowCount()==0);
			


//begin local vars for current run
					final String tmpDirStr =tmpDirStrF;
					final  File tmpDir=tmpDirF;
		    m_exec = exec;
		    
		    // One-element array so the command built here can be read inside the anonymous
		    // execution thread, which may only capture final locals.
		    final String cmdlines[]=new String[1];
		    // Error flags per output table. hasErrors becomes true once any row of that table is
		    // flagged, and hasAllErrors stays true only while every added row is flagged.
		    boolean hasErrors[]=new boolean[3],hasAllErrors[]=new boolean[3],hasErrorsForLine[]=new boolean[3];
		    
				
					for(int i=0;i<3;i++){hasErrors[i]=false;hasAllErrors[i]=true;hasErrorsForLine[i]=false;}
					// Clears process and view slots so a view refresh cannot pick up files or
					// processes from a previous run.
					for(int i=0;i<procs.length;i++){procs[i]=null;}
					for(int i=0;i<viewFiles.length;i++){viewStreamFromExec[i]=0;viewStream[i]=0;viewIsStream[i]=false;viewFiles[i]=null;}
					for(int i=0;i<addToViewFiles.length;i++){addToViewStreamFromExec[i]=0;addToViewStream[i]=0;addToViewStreamViewNumber[i]=0;addToViewFiles[i]=null;addToViewIsStream[i]=false;}
		    	
//begin single exec part	    	
		     	String jobname="PLSModelBuilding_"+Math.abs(new java.util.Random().nextInt());
		    	// A title column name that is not found falls back to column 0 for the name
		    	// comparison. writeInputCSVFile still looks the column up by name.
		    	final int m_titleColumnIndex0=inData[0].getDataTableSpec().findColumnIndex(m_titleColumnName);
		    	final int m_titleColumnIndex = m_titleColumnIndex0 >= 0 ? m_titleColumnIndex0 : 0;
		    	
		    	// The dependent column must exist in the training table; a missing one stops the
		    	// run before any file is written.
		    	final int y_colIndex0 = inData[0].getDataTableSpec().findColumnIndex(m_yColumn);
		    	if(y_colIndex0 < 0) {
		    		throw new Exception("Cannot find column for dependent variable: '" + m_yColumn + "'");
		    	}
		    	final int y_colIndex = y_colIndex0;
		    	
		    	final int numTrainingSet = inData[0].getRowCount();
		    	
	    		// The random job name makes the file names of concurrent runs in the shared
	    		// directory distinct. Every file name starts with it, and it is also the prefix
	    		// used when deleting files. Only the input file is tracked in allTempFiles; the
	    		// output files are covered by the prefix deletion.
	    		final File m_inputFile = new File(tmpDirStr+"/"+jobname+"-in.csv");
	 		allTempFiles.add(m_inputFile);
	 		final String m_modelFile = tmpDirStr+"/"+jobname+"-out.pls";
	 		final String m_uidFile = tmpDirStr+"/"+jobname+"-out.csv";
	 		final String m_outFile = tmpDirStr+"/"+jobname+".log";
	 		
	            	long prevTimeWrite=System.currentTimeMillis();
	            	logger.info("Preparing input file '"+m_inputFile.getAbsolutePath()+"'");
	            	writeInputCSVFile(m_inputFile, inData);
	            	logger.info("Finished preparing file time "+(System.currentTimeMillis()-prevTimeWrite)/1000.0+" seconds");
		 		
		        // -WAIT is part of the base command, and the thread below also calls waitFor, so
		        // the run blocks until the utility ends.
		        cmdlines[0]=draralinVar+"utilities"+MAEFileUtils.separator+"canvasPLS  -WAIT ";
		        cmdlines[0] = cmdlines[0] + " -JOB " + jobname;
		        cmdlines[0] = cmdlines[0] + " -HOST " + JobHostManager.prepareHostString(m_hostname, false);
		        cmdlines[0] = cmdlines[0] + " -in " + m_inputFile;
		        cmdlines[0] = cmdlines[0] + " -build";
		        cmdlines[0] = cmdlines[0] + " -maxf " + m_maxPLSFactor;
        	        // CSV column 1 holds the title, so the X columns occupy 2 to numXCols+1 and Y
        	        // follows at numXCols+2. With three X columns this gives -lx 2:4 and -y 5.
        	        // With one X column the range collapses to the single index 2 and -y is 3.
        	        int numXCols = m_xColumns.length;
        	        String xColList = "";
        	        if(numXCols == 1) {
        	        	xColList = "" + (numXCols+1);
        	        } else {
        	        	xColList = "2:" + (numXCols+1);
        	        }
		        cmdlines[0] = cmdlines[0] + " -lx " + xColList;
		        cmdlines[0] = cmdlines[0] + " -y " + (numXCols + 2);
		        cmdlines[0] = cmdlines[0] + " -lt 1:" + numTrainingSet;
		        if(!m_autoScale) {
		        	cmdlines[0] = cmdlines[0] + " -autoScaleOff";
		        }
		        if(m_sdLimit) {
		        	cmdlines[0] = cmdlines[0] + " -sd " + m_sdLimitValue;
		        }
		        if(m_tMin) {
		        	cmdlines[0] = cmdlines[0] + " -tmin " + m_tMinValue;
		        }		    
		        // The model goes to the .pls file, the run log to the .log file, and the tabular
		        // results to the -out.csv file given with -useUID; execute reads all three back.
		        cmdlines[0] = cmdlines[0] + " -omod " + m_modelFile;
		        cmdlines[0] = cmdlines[0] + " -out " + m_outFile;
		        cmdlines[0] = cmdlines[0] + " -useUID " + m_uidFile;
		      
		        final BufferedDataTable[] finData = inData;
		        // Exceptions raised on the execution thread are stored here and rethrown by
		        // execute after the thread is joined, because run() cannot throw checked
		        // exceptions.
		        final Exception[] execFailure=new Exception[1];
		        
		        // Starts the utility and waits for it to end. The view thread started below is
		        // handed both this thread and the process slots.
		        final Thread execThread=new Thread(){
			    public void run(){
	          		//exec extool
			      try{  
		    		  Process proc=null;
					
		              int m_rowNumber=1;
				        long prevTimeRun=System.currentTimeMillis();
				        String cmdline=""+cmdlines[0];
				        logger.info(getDateString()+": Running cmdline[0]='="+cmdline+"'");
		    		  	String execArgs[]={cmdline};
		    		  	

	    		  	    
	    		  	    // On Windows the single command string is rewritten according to the
	    		  	    // launch flags. Each branch leaves execArgs with one element holding the
	    		  	    // whole command line.
	    		  	    if (MAEFileUtils.isWindows) {	    		  	    	

	    		  	    	if(useWinRun[0]) {
	    		  	    		//run: remove "run "
	    		  	    		if(execArgs[execArgs.length-1].indexOf("run ") >= 0) {
	    		  	    			// Strips everything up to and including the first "run " so
	    		  	    			// winrun.bat receives the bare command.
	    		  	    			execArgs[execArgs.length-1] = execArgs[execArgs.length-1].substring(execArgs[execArgs.length-1].indexOf("run ") + 4);
	    		  	    		}
	    		  	    		MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat",logger);
	    		  	    		MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js",logger);
	    					// The scripts directory comes from an environment variable. The batch
	    					// helper files are copied there first if they are not already present.
	    					execArgs=new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat' "+execArgs[execArgs.length-1]}; 		
	    		  	    	}else if(
		  	    				useWinNothing[0]
		  	    			){
			  	    			execArgs[execArgs.length-1]=execArgs[execArgs.length-1]; 		  	    				
			  	    			execArgs=new String[]{execArgs[execArgs.length-1]}; 		
	    		  	    	}else if(useWinSh[0]){	    			
	    		  	    		// The sh branch writes the converted command to a temporary .sh
	    		  	    		// file, tracked for deletion, and runs that file with sh.
	    		  	    		File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh",tmpDir);	    		  	    		
	    		  	    		allTempFiles.add(inFile);	    		  	    		
	    		  	    		// input uses a file as standard in
	    		  	    		FileWriter fw=new FileWriter(inFile);
	    		  	    		fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length-1]));
	    		  	    		fw.close();
	    			    		
	    		  	    		//run standard in file with sh command
	    		  	    		execArgs[execArgs.length-1]="sh \""+inFile.getAbsolutePath()+"\"";
	    		  	    	} else {	    		  	    		
	    		  	    		//use standard out but use file names instead of /tmp/ ones for input vs output
	    		  	    		execArgs[execArgs.length-1]=MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
	    		  	    		MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",logger);
	    		  	    		execArgs=new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+execArgs[execArgs.length-1]}; 		    		  	    				
	    		  	    	}	
	    		  	    	logger.info("WINDOWS: '"+execArgs[execArgs.length-1]+"'");		  			
	    		  	    }

		    		  	

	    		  	    	        
		    		  	// A single element is a whole command line and goes through the helper's
		    		  	// string overload. A longer array goes straight to Runtime.exec. Both use
		    		  	// tmpDir as the working directory and pass null for the environment.
		    		  	if(execArgs.length==1){
		    		  		proc= MAEFileUtils.exec(execArgs[0],null,tmpDir);		    		  			
		    		  	}else{
		    		  		proc= Runtime.getRuntime().exec(execArgs,null,tmpDir);
		    		  	}


		        // The process is published before waiting, so clearProc and the view thread can
		        // reach it while it runs.
		        procs[0]=proc;
		        proc.waitFor();
		        // On cancel the thread returns without recording the process in m_procArr or
		        // logging a completion time.
		        if(m_isCanceled){return;}
			           	
		        logger.info("Completed time "+(System.currentTimeMillis()-prevTimeRun)/1000.0+" seconds");
		        	
			    // m_procArr receives the process only after it has ended.
			    m_procArr[0]=proc;

		     }catch(IOException ioe){
				execFailure[0]=ioe;
				ioe.printStackTrace();	    	
		     }catch(InterruptedException ie){
					execFailure[0]=ie;
					ie.printStackTrace();
		     }	    	
				}      // end of run() ;
		   }; //end of new thread()

		     // Path of the view 0 log file: the temporary directory, the job name and a _PLS.log
		     // suffix. View 1 reads the .log file passed with -out.
		     final String logOutStr = tmpDirStr
		     	+ System.getProperty("file.separator")
		     	+ jobname
		     	+ "_PLS.log";
		      	viewFiles[0] = new File(logOutStr);
		      	viewFiles[1] = new File(m_outFile);

	            
	            for(int i=0;i<viewText.length;i++){viewText[i]="";}
				for(int i=0;i<viewFilesIS.length;i++){viewFilesIS[i]=null;viewFilesIS2[i]=null;}
				for(int i=0;i<addToViewFilesIS.length;i++){addToViewFilesIS[i]=null;addToViewFilesIS2[i]=null;}
	            // The status is set to running and the views are told before the process starts,
	            // so they show "Running..." from the start of the run.
	            m_isComplete=false;
	            m_isRunning=true;
	            m_isCanceled=false;
	            m_isError=false;
	            m_status="Running...";	  		
	            notifyViews(this);
        	
	        execThread.start();	        


			
	  			// Reset before the view thread starts; the stop flag and the thread holder are
	  			// both handed to it.
	  			m_stopThread[0]=false;
	  			m_thread[0]=new Thread (){public void run(){
	  
	  			MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber,execISout,execISerr,executableHasViewThatReadsFromStream,viewFiles,addToViewStreamFromExec,viewText,logger,thisObj,m_stopThread,m_thread,tmpDir);}};
	  			// The process slot is cleared before the view thread starts; the execution thread
	  			// fills it only once the process has ended.
	  			m_procArr[0]=null;
	  			m_thread[0].start();
	  			
	  			//end of single exec part
	  			try{execThread.join();}catch(Throwable e ){}
	  		// The execution thread is joined first, with any throwable from that join ignored, and
	  		// the view thread after it. Both have ended before the final view update and the
	  		// parsing below.
	  		if(m_thread[0]!=null){m_thread[0].join();}
	  		m_thread[0]=null;m_procArr[0]=null;
	  			// One last update of every view, made after both threads have ended.
	  			MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,addToViewFilesIS, addToViewFilesIS2,viewTextIsHTML, viewIsStream, addToViewIsStream,beforeViewText,afterViewText,viewFiles,addToViewFiles,executableHasViewThatReadsFromStream,execISout,execISerr,procs);

	  			// A cancel seen here means the run was stopped while the utility ran. Readers and
	  			// view streams are closed, the job's files are deleted when the "delete.temp"
	  			// preference is set, and "Canceled" is thrown.
	  			if(m_isCanceled) {
	  			    MAEFileUtils.clearReaders(allTempReaders);
	  			    
	  		        MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);

	  			    
	  			    if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
	  			    	logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(jobname, ".")+"'");
		    		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(jobname, "."),tmpDir);	    		
			    	logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(jobname, ".")+"'");
		    		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(jobname, "."),tmpDir);	    		
		    		MAEFileUtils.clearFiles(allTempFiles);
	  			    }
	  			    

  			    beforeCanceledException();
	            throw new Exception("Canceled");
	        }
	  		
			// An IOException or InterruptedException from the execution thread ends the run here,
			// after temporary resources are released and the status is set to error.
			if(execFailure[0]!=null){
				releaseTempResources(allTempReaders,allTempFiles,jobname,tmpDir);
				setStatus(Status.ERROR);
				throw execFailure[0];
			}
			// Output is required only for a non-empty training table. The run fails here only when
			// both the model file and the result file are missing, so either one alone lets
			// parsing go on.
			try{if(!m_emptyTable){
				if((!(new File(m_modelFile).exists())) && (!(new File(m_uidFile).exists()))){
					m_isComplete=false;
			        m_isCanceled=false;
			        m_isRunning=false;
			        m_isError=true;
		            m_status="Error";	  		
		 			JobHostManager.checkScriptsVariable(logger);
		            if(m_thread[0]!=null && m_thread[0].isAlive()==true){
		            	m_thread[0].join();
		            }
					notifyViews(this);
					MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
		        	// This exception is caught by the catch below. That catch repeats the status
		        	// update, also releases temporary resources, and throws the same message.
		        	throw new java.lang.Exception("Output files '"+m_modelFile+"' and '"+m_uidFile+"' not found");
				}
			}}catch(Exception ex){
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete=false;
		        m_isCanceled=false;
		        m_isRunning=false;
		        m_isError=true;
	            m_status="Error";	  		
	            if(m_thread[0]!=null && m_thread[0].isAlive()==true){
	            	m_thread[0].join();
	            }
	            notifyViews(this);
	            MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
	            releaseTempResources(allTempReaders,allTempFiles,jobname,tmpDir);
	        	throw new java.lang.Exception("Output files '"+m_modelFile+"' and '"+m_uidFile+"' not found");				
			}
	        
	        // Defaults kept when the training table is empty and the result file is not read.
	        // numFactors 1 still sizes stats_values to one row.
	        int numFactors = 1;
	        int numXVariables = 1;
	        Vector<String> x_vars = new Vector<String>();
	        int x_varsEndRow = -1;
	        //get data from uid output
	        BufferedReader uid_br = null;
	        File uidFile = null;
	        if(!m_emptyTable) {
	        	try {
			        // The reader stays open after these header lines. The X-variable, statistics,
			        // column-name and per-row sections below keep reading from it in sequence, so
			        // their order must not change.
			        uid_br = new BufferedReader(new FileReader(uidFile = new File(m_uidFile)));
			        allTempReaders.add(uid_br);
			        String tmpsLine = uid_br.readLine(); //skip first line
			        // Second line: the third whitespace-separated token is the factor count. A
			        // line whose third token is 3 gives numFactors 3, which yields three Factor
			        // columns and four Value_ columns.
			        String factor_line=uid_br.readLine();
			        StringTokenizer st=new StringTokenizer(factor_line);
			        String tmpStr=st.nextToken();
			        tmpStr=st.nextToken();
			        numFactors=Integer.parseInt(st.nextToken());
		        
			        // Third line: its first token is the number of X-variable lines that follow.
			        String var_line=uid_br.readLine();
			        st=new StringTokenizer(var_line);
			        numXVariables=Integer.parseInt(st.nextToken());
		        } catch (Exception ex){
					// A missing header line, too few tokens or a non-numeric count ends the run
					// with an error status. Before that, the view thread is waited for and
					// temporary resources are released.
					if (m_thread[0] != null && m_thread[0].isAlive() == true) {m_thread[0].join();}
					releaseTempResources(allTempReaders,allTempFiles,jobname,tmpDir);
					setStatus(Status.ERROR);
	                exec.setProgress(1.0, "Error parsing input");
	                MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);	
			throw(ex);
		        }
	        }
	        
	        BufferedDataTable outputBT[]=new BufferedDataTable[3];
      
	        // One list of column spec creators per output table. The order of each list is the
	        // cell order that the rows of that table must follow.
	        Vector dataColumnSpecCreators[] = new Vector[3];
		for(int i = 0; i < dataColumnSpecCreators.length; i++){
			dataColumnSpecCreators[i] = new Vector();
		}
	        DataColumnSpecCreator dcsc = null;
	        
	        //Creator indices
	        int canvasSpecPlace = -1;
	        
	        
	        HashSet<String> DIGIT_CONTAINERS=new HashSet<String>();
	        
	        //DOES THE DATA TABLE SPEC ACTUALLY HAVE CHANGE?
	        boolean redoDataTableSpec[]=new boolean[3];
	        
	        /////////////////////////////////////////////////////////////////////////////////
	        int tableNum=0;
	        int rowID=0,colID=0;
			    redoDataTableSpec[tableNum]=true;
		        // First table: one row per factor count, holding the model cell, the count and the
		        // NUM_STATS statistics, eight columns in all.
		        dcsc = new DataColumnSpecCreator(
		        		"Canvas Model",CanvasModelCell.TYPE);
		        DataColumnSpecCreator canvasSpecCreator = dcsc;
		        canvasSpecPlace = dataColumnSpecCreators[tableNum].size();
		        dataColumnSpecCreators[tableNum].add(dcsc);
			    dataColumnSpecCreators[tableNum].add(
			    		new DataColumnSpecCreator("#PLS Factors", DataType.getType(IntCell.class)));
		        dataColumnSpecCreators[tableNum].add(
		     		new DataColumnSpecCreator("SD", DataType.getType(DoubleCell.class)));
		        dataColumnSpecCreators[tableNum].add(
			     	new DataColumnSpecCreator("R^2", DataType.getType(DoubleCell.class)));
		        dataColumnSpecCreators[tableNum].add(
				    new DataColumnSpecCreator("R^2-CV", DataType.getType(DoubleCell.class)));
		        dataColumnSpecCreators[tableNum].add(
						new DataColumnSpecCreator("Stability", DataType.getType(DoubleCell.class)));
		        dataColumnSpecCreators[tableNum].add(
		        		new DataColumnSpecCreator("F", DataType.getType(DoubleCell.class)));
		        dataColumnSpecCreators[tableNum].add(
		        		new DataColumnSpecCreator("P", DataType.getType(DoubleCell.class)));
	        /////////////////////////////////////////////////////////////////////////////////
	        tableNum=1;
			    redoDataTableSpec[tableNum]=true;
			    
		        // Second table: the X-variable name, then one loading column per factor.
		        // numFactors 3 gives X Variable, Factor1, Factor2 and Factor3.
		        dataColumnSpecCreators[tableNum].add(
		        		new DataColumnSpecCreator("X Variable", DataType.getType(StringCell.class)));
		        for(int i = 1; i <= numFactors; i++) {
		        	String colName = "Factor" + i;
		        	dataColumnSpecCreators[tableNum].add(
		        		new DataColumnSpecCreator(colName, DataType.getType(DoubleCell.class)));
		        }
	        /////////////////////////////////////////////////////////////////////////////////
	        tableNum=2;
	        int modelSpecPlace = -1;
		    redoDataTableSpec[tableNum]=true;
			    // Third table: copied input columns or a Name column, then Model Set, then the
			    // value columns.
			    if (m_includeInput) {
			    	for(int i = 0; i < inData[0].getDataTableSpec().getNumColumns(); i++) {
			    		DataColumnSpec dcs = inData[0].getDataTableSpec().getColumnSpec(i);
					dcsc=new DataColumnSpecCreator(dcs.getName(), dcs.getType());
			        	dataColumnSpecCreators[tableNum].add(dcsc);
			    	}
			    }else {
			        dataColumnSpecCreators[tableNum].add(
				    		new DataColumnSpecCreator("Name", DataType.getType(StringCell.class)));			    	
			    }
		        dataColumnSpecCreators[tableNum].add(
		        		new DataColumnSpecCreator("Model Set", DataType.getType(StringCell.class)));
		        // modelSpecPlace is the index of the first Value_ column. With five input columns
		        // included it is 6 (input at 0 to 4, Model Set at 5); without the input it is 2
		        // (Name, Model Set).
		        modelSpecPlace = dataColumnSpecCreators[tableNum].size();
		        // numFactors+1 placeholder value columns, renamed later from the result file's
		        // column-name line.
		        for(int i = 0; i < numFactors + 1; i++) {
		        	String colName = "Value_" + (i+1);
		        	dataColumnSpecCreators[tableNum].add(
		        		new DataColumnSpecCreator(colName, DataType.getType(DoubleCell.class)));
		        }
	        /////////////////////////////////////////////////////////////////////////////////
	        
	        
	        
			
			BufferedDataContainer bdc[]=new BufferedDataContainer[3];
			
			// The containers are created from the creators as they stand now. The creators,
			// including the Value_ names changed later, are passed again to
			// populateOutputDataTables together with redoDataTableSpec set for every table.
			DataColumnSpec allColumnSpecs[][]=new DataColumnSpec[3][];
			
			
			
			
			//create containers
	        MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);
	        
			        
	        //make the data rows for the X variable table
	        		       
			        boolean hasMoreXRows=(uid_br!=null);
			        // With no reader there are no X rows. For an empty training table anyXOutput
			        // starts true, so the absence of output is not reported as an error.
			        boolean anyXOutput=m_emptyTable;
					tableNum = 1;
					long prevTimeXOutput=System.currentTimeMillis();

					logger.info("Preparing output");

			        // Reads at most numXVariables lines, each holding a variable name followed by
			        // one comma-separated value per factor. "-" becomes NaN, and any other
			        // unparsable or absent value becomes a missing cell. With two factors,
			        // "logP,0.12,-" gives logP, 0.12 and NaN.
			        for(int row = 0; row < numXVariables && hasMoreXRows; row++) {
			            RowKey rk = new RowKey("Row"+row);
			            Vector allDataCells = new Vector();
			            String xDataLine = "";
			            Boolean readXLine = false;
			            // A failed or exhausted read closes the reader and stops the loop; the
			            // iteration that hits it adds no row.
			            try {
			            	xDataLine = uid_br.readLine();
			            	readXLine = xDataLine != null;
			            }catch(Exception readEx) {
			            	readXLine = false;
			            }
			            if(readXLine) {
			            	 StringTokenizer st = new StringTokenizer(xDataLine, ",");
			            	 String x_var = st.nextToken();
			            	 // Names are collected in file order and stored later in every model
			            	 // cell of the first table.
			            	 x_vars.add(x_var);
			            	 allDataCells.add(new StringCell(x_var));
				            for (int i=1;i<dataColumnSpecCreators[tableNum].size();i++) {
				            	String tmpStr="";
				            	try{
				            		tmpStr=st.nextToken();
				            		double d=Double.parseDouble(tmpStr);
				            		allDataCells.add(new DoubleCell(d));
				            	}catch(Exception ex){
				            	        if(tmpStr.equals("-")) {
				            	        	allDataCells.add(new DoubleCell(Double.NaN));
				            	        } else {
				            	        	allDataCells.add(DataType.getMissingCell());
				            	        }
				            	}//end catch
				            }//end for
			            } else {
			            	if(uid_br != null) {
			            		try {
								uid_br.close();
			            		} catch(Exception e) {}
				     	}
			            	hasMoreXRows = false;
			            }
			            // Set as soon as any line has been attempted, including one that ends the
			            // loop.
			            anyXOutput=true;
			 		boolean isCan=false;
			 		// Cancellation is checked once per line. A cancel sets the status to canceled,
			 		// releases temporary resources and throws.
			 		try{
			 			exec.checkCanceled();
			 		}catch(CanceledExecutionException cee){isCan=true;}
			 		if(isCan){//user cancelled
						m_isRunning=false;
						m_status="Canceled";
			            m_isCanceled=true;
			            notifyViews(this);
			            releaseTempResources(allTempReaders,allTempFiles,jobname,tmpDir);

	    			    beforeCanceledException();
			            throw new Exception("Canceled");		  				
			 		}								
			            if (hasMoreXRows) {
			                anyXOutput=true;
			                DataCell dataCells[] = 
			                	new DataCell[allDataCells.size()];
			                int i = 0;
			                for (Enumeration en = allDataCells.elements(); en.hasMoreElements();) {
			                    dataCells[i] = (DataCell)en.nextElement();
			                    i++;
			                }
			                DataRow dr = new DefaultRow(rk, dataCells);
			                bdc[tableNum].addRowToTable(dr);
			    				if(hasErrorsForLine[tableNum]){hasErrors[tableNum]=true;}
			    				if((hasAllErrors[tableNum]) && (!hasErrorsForLine[tableNum])){hasAllErrors[tableNum]=false;}
			            }
			        }
			        if (!anyXOutput){
						JobHostManager.checkScriptsVariable(logger);
			            m_isComplete=false;
			            m_isCanceled=false;
		            	m_isRunning=false;
			            m_isError=true;
			            m_status="Error";	  		
			            if(m_thread[0]!=null && m_thread[0].isAlive()==true){
			            	m_thread[0].join();
			            }
			            notifyViews(this);
			            MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);	
			            releaseTempResources(allTempReaders,allTempFiles,jobname,tmpDir);
		            	throw new Exception("Output files not found.");
			        }
			        logger.info("Finished preparing output: time "+(System.currentTimeMillis()-prevTimeXOutput)/1000.0+" seconds");
			        
			        
	        // Indexed [factor][statistic]. The file lists one statistic per line with one column
	        // per factor, and this array transposes that into one row per factor for the first
	        // table.
	        double[][] stats_values = new double[numFactors][NUM_STATS];
				
				if(uid_br != null) {
				try{
				        // Skips the line after the X-variable section, then reads statistics lines
				        // until one starts with "Training". That line is consumed and opens the
				        // per-row section. If the third statistics line is ",0.81,0.88" after its
				        // label, with two factors, 0.81 goes to [0][2] and 0.88 to [1][2].
				        String tmpsLine = uid_br.readLine();			
				        String statLine = "";
				        int statRow = 0;
				        while(!(statLine = uid_br.readLine()).startsWith("Training")) {
					     StringTokenizer st = new StringTokenizer(statLine, ",");
					     st.nextToken(); //Label
					     for(int statCol = 0; statCol < numFactors; statCol++) {
					     		double val = Double.parseDouble(st.nextToken());
					     		stats_values[statCol][statRow] = val;
					        }
				        statRow++;
				        }
				}catch(Exception ex){
			                // More than NUM_STATS statistics lines, a line with too few values, or
			                // the end of the file before a "Training" line raises an exception
			                // here. It is rethrown after cleanup and an error status.
			                releaseTempResources(allTempReaders,allTempFiles,jobname,tmpDir);
			                setStatus(Status.ERROR);
			                exec.setProgress(1.0, "Error parsing input");
			                MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);	
		            	throw(ex);
				}
				}
			    rowID = 0;
				colID = 0;		        

	           
				long prevTimeModelOutput=System.currentTimeMillis();
				logger.info("Preparing output");
		        BufferedReader modelReader = null;
				logger.info("Preparing output");
		        BufferedInputStream modelStream = null;
		        int fileLength=0;
			        // For an empty training table the model file is opened only if it exists;
			        // otherwise modelStream stays null and no model bytes are read.
			        File modelFileObj=(new File(m_modelFile));		
			        if(!m_emptyTable || modelFileObj.exists()){
			        	modelStream=new BufferedInputStream(new FileInputStream(modelFileObj));
			        }
			        // The long file length is cast to int to size the byte buffer. A length too
			        // large for an int can wrap to a negative value, and that stops the run here.
			        fileLength=(int)modelFileObj.length();
					if(fileLength<0){
						JobHostManager.checkScriptsVariable(logger);
				            m_isComplete=false;
				            m_isCanceled=false;
				            m_isRunning=false;
				            m_isError=true;
				            m_status="Error";	  		
				            if(m_thread[0]!=null && m_thread[0].isAlive()==true){
				            	m_thread[0].join();
				            }
				            notifyViews(this);
				            MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);		        	
					        throw new Exception("Output model file '"+m_modelFile+" exceeds size for memory storage: "+modelFileObj.length());
					}
			        

		        
		        
		        
		        
		        tableNum = 0;
		        
		        boolean hasMoreModelRows = !m_emptyTable;
		        boolean anyModelOutput = m_emptyTable;
			rowID = 0;
				colID = 0;		        
	            RowIterator keyRowIterator=null;
			HashSet<String> allRowKeys=new HashSet<String>();
			        
 			if(finData.length>0){
			    keyRowIterator=finData[1].iterator();
 			}
 			
 			
 			byte[] modelBytes = null;
 			{
	 			// Copies the model file into modelBytes by reading whatever available() reports
	 			// and advancing the offset by that amount until available() reports zero.
	 			if(modelStream != null && modelStream.available() > 0) {
	 			    int lengthOfData_0_1=0;
					{
						modelBytes=new byte[fileLength];
						 
						int avail=0;
						while(((avail=modelStream.available())>0)) {
							modelStream.read(modelBytes, lengthOfData_0_1, avail);
							lengthOfData_0_1+=avail;
						}//end while 
						logger.info("lengthOfData_0_1="+lengthOfData_0_1+" fileLength_0_1="+fileLength);
					}
				}
 			}
			if(modelStream != null){modelStream.close();}
			// Builds one row per factor count from 1 to numFactors. Every row carries the same
			// model bytes, model name, "PLS" tag, X-variable names and numFactors; only the count
			// and its statistics differ. With numFactors 3 the rows are Row0 to Row2 with counts
			// 1, 2 and 3.
			while(hasMoreModelRows) {					
				boolean[] hasErrorsForLogLine=new boolean[] {false};
				DataRow nextKeyRow=((keyRowIterator!=null)&&(keyRowIterator.hasNext()))?keyRowIterator.next():null;		
				
				RowKey rk=null;
			{
				// Row keys must be unique within a table, so rowID advances until "Row"+rowID has
				// not been used.
				rk=new RowKey("Row"+rowID);while(allRowKeys.contains(rk.toString())){rk=new RowKey("Row"+rowID);rowID++;}
				allRowKeys.add(rk.toString());
			}
				Vector allDataCells = new Vector();
	            
	            // Without model bytes the loop ends and this iteration adds no row.
	            if(modelBytes==null) {
	            	hasMoreModelRows = false;
	            }else {
					String[] buff = new String[numXVariables];
		            allDataCells.add(new CanvasModelCell(modelBytes,m_modelName.trim(),"PLS",x_vars.toArray(buff),numFactors));
	            }
	            
	            allDataCells.add(new IntCell(rowID+1));//this integer is number starting at 1 so add 1
	            for(int i = 0; i < NUM_STATS; i++) {
			        allDataCells.add(new DoubleCell(stats_values[rowID][i]));//add stats together
		    	    }

			 		    boolean isCan=false;
			 		    try{
			 		    	exec.checkCanceled();
			 		    }catch(CanceledExecutionException cee){isCan=true;}
			 		    if(isCan){//user cancelled
			 		    	m_isRunning=false;
			 		    	m_status="Canceled";
			 		    	m_isCanceled=true;
			 		    	notifyViews(this);
			 		    	releaseTempResources(allTempReaders,allTempFiles,jobname,tmpDir);

			 		    	beforeCanceledException();
			 		    	throw new Exception("Canceled");		  				
			 		    }								
			    
	            if (hasMoreModelRows) {
	                anyModelOutput=true;
	                DataCell dataCells[] = 
	                    new DataCell[allDataCells.size()];
	                int i = 0;
	                for (Enumeration en = allDataCells.elements(); en.hasMoreElements();) {
	                    dataCells[i] = (DataCell)en.nextElement();
	                    i++;
	                }
	                DataRow dr = new DefaultRow(rk, dataCells);
	                bdc[tableNum].addRowToTable(dr);rowID++;
	    		if(hasErrorsForLogLine[0]){hasErrors[tableNum]=true;}
	    		if((hasAllErrors[tableNum]) && (!hasErrorsForLogLine[0])){hasAllErrors[tableNum]=false;}
	            }
	            
	            // Stops after numFactors rows; rowID grows only when a row is added.
	            if(rowID == numFactors) {
	            	hasMoreModelRows = false;
	            }
	        }
	        
	        if (!anyModelOutput){
				JobHostManager.checkScriptsVariable(logger);
		        m_isComplete=false;
		        m_isCanceled=false;
	            m_isRunning=false;
		        m_isError=true;
	            m_status="Error";	  		
	            if(m_thread[0]!=null && m_thread[0].isAlive()==true){
	            	m_thread[0].join();
	            }
	            notifyViews(this);
		        MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);	
		        releaseTempResources(allTempReaders,allTempFiles,jobname,tmpDir);
	        	throw new Exception("Output files not found.");
	        	
	        }
	        
			logger.info("Finished preparing output: time "+(System.currentTimeMillis()-prevTimeModelOutput)/1000.0+" seconds");
			long prevTimeMatchOutput=System.currentTimeMillis();
			logger.info("Preparing output");
	        //get data from uid output
			        if(uid_br != null) {
			    try{


	        	// After the "Training" line comes a column-name line. Its tokens after the first
	        	// rename the Value_ columns from modelSpecPlace onward, stopping when either the
	        	// tokens or the columns run out.
	        	String colID_line = uid_br.readLine();
	        	StringTokenizer st = new StringTokenizer(colID_line, ",");
	        	st.nextToken(); //skip first token
	        	//Replace the default model column names with more informative ones.
				for(int col = modelSpecPlace; st.hasMoreTokens() && col < dataColumnSpecCreators[2].size(); col++) {
					DataColumnSpecCreator colCreator = 
						(DataColumnSpecCreator)dataColumnSpecCreators[2].get(col);
					colCreator.setName(st.nextToken());
					// The creator goes back in at the same index, so the column order does not
					// change.
					dataColumnSpecCreators[2].remove(col);
					dataColumnSpecCreators[2].add(col, colCreator);
				}
	             }catch(Exception ex){
			            releaseTempResources(allTempReaders,allTempFiles,jobname,tmpDir);
			            setStatus(Status.ERROR);
			            exec.setProgress(1.0, "Error parsing input");
			            MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);	
		            	throw(ex);
			 }
	        }
				

		        tableNum = 2;
		        
		        boolean hasMoreMatchRows = !m_emptyTable;
		        boolean anyMatchOutput = m_emptyTable;
						rowID = 0;
				colID = 0;		        
	            RowIterator rowIterator_0 = null, rowIterator_1 = null;
  			
			        if(finData.length>0){
				            rowIterator_0 = finData[0].iterator();
				            rowIterator_1 = finData[1].iterator();
				    }
				        String prev_line = null;
				        // The set label starts as "training" and switches to "test" at the first
				        // line beginning with "Test"; it never switches back.
				        String model_set = "training";
		        // Pairs each input row, training table first and test table after, with the next
		        // result line in order. There is no lookup by name: the Nth input row is compared
		        // with the Nth result line.
		        while(hasMoreMatchRows) {
				boolean[] hasErrorsForLogLine=new boolean[1];hasErrorsForLogLine[0]=false;
	            Vector allDataCells = new Vector();
	            //Process Row
	            DataRow dr = null;
	            
					RowKey rk=null;
						rk=new RowKey("Row"+rowID);
	            
	            // The training iterator is used up before the test iterator is touched, matching
	            // the order in which the CSV was written.
	            if (rowIterator_0.hasNext()) {
	                dr = rowIterator_0.next();
	            } else if(rowIterator_1.hasNext()){
	            	dr = rowIterator_1.next();
	            }
	            
	            if (dr == null) {
	                hasMoreMatchRows = false;
	                continue;
	            }
		    // The title cell's text is what the CSV held for this row, so it is compared with the
		    // first field of the result line.
		    String matchName = dr.getCell(m_titleColumnIndex).toString();

	            if (m_includeInput) {
	                for(int i = 0; i < dr.getNumCells(); i++) {
	                    allDataCells.add(dr.getCell(i));
	                }
	            }
	            
	            String matchLine = "";
	            if(prev_line != null) {
	            	matchLine = prev_line;
	            	prev_line = null;
	            } else {                        
		            Boolean readMatchLine = false;
		            try {
		            	matchLine = uid_br.readLine();
		            	readMatchLine = matchLine != null;
		            	if(readMatchLine) {
		            		// A line starting with "Test" opens the test section. That line and
		            		// the one after it are skipped, and the next line is used for this
		            		// row.
		            		if(matchLine.startsWith("Test")) {
		            			String tmpsLine = uid_br.readLine();
		            			matchLine = uid_br.readLine();
		            			readMatchLine = matchLine != null;
		            			model_set = "test";
		            		}
		            	}
		            }catch(Exception readEx) {
		            	readMatchLine = false;
		            }
		            // When the result file runs out, the reader is closed and the loop ends. The
		            // input row taken in this iteration is not added, so input rows beyond the end
		            // of the result file get no output row.
		            if(!readMatchLine) {
		            	if(uid_br != null) {
		            		try {
								uid_br.close();
		            		} catch(Exception e) {}
				}
		            	hasMoreMatchRows = false;
		            }
	            }
		        if(matchLine != null && !matchLine.equals("")) {
			        StringTokenizer st = new StringTokenizer(matchLine, ",");
			        String currentName = st.nextToken();
			        // Double quotes are removed from the name before it is compared with the title
			        // text.
			        currentName = currentName.replace("\"", "");
					// A name mismatch still adds the row, with the set label and a missing cell in
					// every value column, and flags the row in hasErrors for this table.
					if(!currentName.equals(matchName)) {
			                    if (!m_includeInput) {
			                        allDataCells.add(new StringCell(matchName));
			                    }
			                    allDataCells.add(new StringCell(model_set));
					    for(int col = modelSpecPlace; hasMoreMatchRows && col < dataColumnSpecCreators[tableNum].size(); col++) {
						allDataCells.add(DataType.getMissingCell());
					    }
					    hasErrorsForLogLine[0] = true;
                    			 } else {
					    if (!m_includeInput) {
					  		allDataCells.add(new StringCell(currentName));
					    }
					    allDataCells.add(new StringCell(model_set));
					    // Values are parsed as in the X-variable rows: "-" gives NaN, and anything
					    // else unparsable or absent gives a missing cell.
					    for(int col = modelSpecPlace; hasMoreMatchRows && col < dataColumnSpecCreators[tableNum].size(); col++) {
			                    		String tmpStr = "";
			                    		try{
			                        		tmpStr=st.nextToken();
			                        		double d=Double.parseDouble(tmpStr);
			                        		allDataCells.add(new DoubleCell(d));
			                    		}catch(Exception ex){
			                        		if(tmpStr.equals("-")) {
			                            			allDataCells.add(new DoubleCell(Double.NaN));
			                        		} else {
			                            			allDataCells.add(DataType.getMissingCell());
			                        		}
			                    		}//end catch
					    }//end for
		            		 }//end else (names match)
		        }//end if(!matchLine.equals(""))
	            
			 		            
						anyMatchOutput=true;
			 		    boolean isCan=false;
			 		    try{
			 		    	exec.checkCanceled();
			 		    }catch(CanceledExecutionException cee){isCan=true;}
			 		    if(isCan){//user cancelled
			 		    	m_isRunning=false;
			 		    	m_status="Canceled";
			 		    	m_isCanceled=true;
			 		    	notifyViews(this);
			 		    	releaseTempResources(allTempReaders,allTempFiles,jobname,tmpDir);

			 		    	beforeCanceledException();
			 		    	throw new Exception("Canceled");		  				
			 		    }								
			    
	            if (hasMoreMatchRows) {
	                anyMatchOutput=true;
	                DataCell dataCells[] = 
	                    new DataCell[allDataCells.size()];
	                int i = 0;
	                for (Enumeration en = allDataCells.elements(); en.hasMoreElements();) {
	                    dataCells[i] = (DataCell)en.nextElement();
	                    i++;
	                }
	                DataRow dr_tmp = new DefaultRow(rk, dataCells);
	                bdc[tableNum].addRowToTable(dr_tmp);
	                rowID++;	                
	    		if(hasErrorsForLogLine[0]){hasErrors[tableNum]=true;}
	    		if((hasAllErrors[tableNum]) && (!hasErrorsForLogLine[0])){hasAllErrors[tableNum]=false;}
	            }
	            
	        }
	        
	        
	        // Reached only when the loop ran no iteration for a non-empty training table; the
	        // status is set to error and temporary resources are released.
	        if (!anyMatchOutput){
	        	JobHostManager.checkScriptsVariable(logger);
		        m_isComplete=false;
		        m_isCanceled=false;
		        m_isRunning=false;
		        m_isError=true;
	            m_status="Error";	  		
		            if(m_thread[0]!=null && m_thread[0].isAlive()==true){
		            	m_thread[0].join();
			}
		            notifyViews(this);
			            MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);	
			            releaseTempResources(allTempReaders,allTempFiles,jobname,tmpDir);
	        	throw new java.lang.Exception("Output files not found.");
			}
	        
			logger.info("Finished preparing output: time "+(System.currentTimeMillis()-prevTimeMatchOutput)/1000.0+" seconds");
			
	        
	        
			
				// Builds the final tables from the containers using the creators, which now carry
				// the renamed Value_ columns.
				MAEFileUtils.populateOutputDataTables(outputBT,bdc,redoDataTableSpec,allColumnSpecs,dataColumnSpecCreators,exec);
			
			MAEFileUtils.clearReaders(allTempReaders);		    


					    		MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
							    // Temporary files are deleted only when the "delete.temp"
							    // preference is set; readers and view streams are closed either
							    // way.
							    if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
							    	logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(jobname, ".")+"'");
					    		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(jobname, "."),tmpDir);	    		
						    	logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(jobname, ".")+"'");
					    		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(jobname, "."),tmpDir);	    		
					    		MAEFileUtils.clearFiles(allTempFiles);
							    }
				
			
	        // The status becomes finished only after all tables are built and the temporary files
	        // are handled. m_exec is cleared so the node holds no execution context after the run.
	        exec.setProgress(1.0,"Finished");
            m_isRunning=false;
	        m_status="Finished";
	        m_isComplete=true;               
          notifyViews(this);
		m_exec = null;
	        
	        
	    	m_endOfExecutionTime=System.currentTimeMillis();
			return outputBT;
    }
    
    /**
     * Shared cleanup for the error and cancel paths. It closes the tracked readers and all view
     * streams, and deletes the job's files only when the "delete.temp" preference is set.
     */
    private void releaseTempResources(Vector<Reader> readers,Vector<File> files,String jobname,File tmpDir){
	MAEFileUtils.clearReaders(readers);
	MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
	if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(jobname, "."),tmpDir);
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
        Vector<String> invalidSettingsStrings = new Vector<String>(); 
        // Normalizes the stored host string before any column check, so a bad host string fails
        // configure first.
        m_hostname=MAEFileUtils.checkFromHostString(m_hostname,logger);
/////////////////////////////////////////////////////////////////////////////
        	{int inport=0;
        	
        	// Checks the title column against the training spec and the allowed String type; the
        	// returned name replaces the stored one.
        	m_titleColumnName=validateSpecs(inSpecs[inport],m_titleColumnName,m_allowedInputTypes);
        	}
/////////////////////////////////////////////////////////////////////////////
        
        boolean hasNumericalCol = false;
        
        // At least one integer- or double-compatible column must exist in the training table.
        for(int i = 0; i < inSpecs[0].getNumColumns(); i++) {
        	DataType dt = inSpecs[0].getColumnSpec(i).getType();
        	if(dt.isCompatible(IntValue.class) || dt.isCompatible(DoubleValue.class)) {
        		hasNumericalCol = true;
        		break;
        	}
        }
        
        if(hasNumericalCol) {
		        // The test table must repeat the training table's columns by index, with the same
		        // type and name. This matters because writeCSVLines applies training-table indices
		        // to both tables. Extra trailing columns in the test table are allowed, and only
		        // the first mismatch is reported.
		        for(int i = 0; i < inSpecs[0].getNumColumns(); i++) {
		        	if(i >= inSpecs[1].getNumColumns()) {
		        		invalidSettingsStrings.add("Input tables do not have the same column types and names: " + "Column index " + i);
		        		break;
		        	}
		        	DataType dt0 = inSpecs[0].getColumnSpec(i).getType();
		        	String name0 = inSpecs[0].getColumnSpec(i).getName();
		        	DataType dt1 = inSpecs[1].getColumnSpec(i).getType();
		        	String name1 = inSpecs[1].getColumnSpec(i).getName();
		        	if(!dt0.toString().equals(dt1.toString()) || !name0.equals(name1)) {
		        		invalidSettingsStrings.add("Input tables do not have the same column types and names: " + "Column index " + i);
		        		break;
		        	}
		        }
        	
        } else {
        	invalidSettingsStrings.add("Input table does not contain any numerical columns");
        }
        // An empty or never-loaded X column list is reported here rather than failing later in
        // execute.
        if(m_xColumns == null || m_xColumns.length == 0) {
        	invalidSettingsStrings.add("No X variables have been selected");
        }
        
        // All problems are joined into one message with " and ". For example, no numeric columns
        // and no X columns give "Input table does not contain any numerical columns and No X
        // variables have been selected".
        if(!invalidSettingsStrings.isEmpty()) {
	        String invString = "";
	        for(Enumeration en = invalidSettingsStrings.elements(); en.hasMoreElements();){
	        	String iS = (String)en.nextElement();
	        	if(en.hasMoreElements()) {
		        	invString += iS +" and ";	        		
	        	}else {
		        	invString += iS;	        		        		
	        	}
	        }
	        throw new InvalidSettingsException(invString);
        }
        	
        // output specs are only known after execution
        return null;
    }
    

    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
	       settings.addString("column_name", m_titleColumnName);      
	        settings.addString(CFG_MODEL_NAME, m_modelName);
	        settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
	        settings.addStringArray(CFG_X_COLUMNS, m_xColumns);
	        settings.addString(CFG_Y_COLUMN, m_yColumn);
	        settings.addInt(CFG_MAX_PLS_FACTOR, m_maxPLSFactor);
	        settings.addBoolean(CFG_SD_LIMIT, m_sdLimit);
	        settings.addDouble(CFG_SD_LIMIT_VALUE, m_sdLimitValue);
	        settings.addBoolean(CFG_AUTO_SCALE, m_autoScale);
	        settings.addBoolean(CFG_T_MIN, m_tMin);
	        settings.addDouble(CFG_T_MIN_VALUE, m_tMinValue);
		settings.addString("hostname", m_hostname);
        // Records the bundle version, so that a later load or validation can log a version
        // difference.
        settings.addString(
            "draralin_plugin_version",
            DraralinUIPlugin.getDefault().getBundle()
                .getHeaders().get("Bundle-Version"));
       
       
    }
        
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // The version key is optional; settings without it, or with a different version, only
        // produce a log line.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch(Exception e) {}
        try{
	        String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	        if((loadedVersionString==null)||(loadedVersionString.toString().trim().length()==0)) {
	        	logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
	        } else if(!currentVersionString.equals(loadedVersionString)){
	            logger.info("Loading node created in previous version='" +loadedVersionString+ "' current version='" +currentVersionString+ "'");
	        }
        }catch(Exception e){}
        // Title and model name are optional and keep their current values when absent. The keys
        // after them are required, and a missing one aborts the load with
        // InvalidSettingsException.
        try{ m_titleColumnName=settings.getString("column_name"); }catch(Exception e){}

        
        try{ m_modelName=settings.getString(CFG_MODEL_NAME);	 }catch(Exception e){}
        
        m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
        
        m_xColumns = settings.getStringArray(CFG_X_COLUMNS);
        m_yColumn = settings.getString(CFG_Y_COLUMN);
        m_maxPLSFactor = settings.getInt(CFG_MAX_PLS_FACTOR);
        m_sdLimit = settings.getBoolean(CFG_SD_LIMIT);
        m_sdLimitValue = settings.getDouble(CFG_SD_LIMIT_VALUE);
        m_autoScale = settings.getBoolean(CFG_AUTO_SCALE);
        m_tMin = settings.getBoolean(CFG_T_MIN);
        m_tMinValue = settings.getDouble(CFG_T_MIN_VALUE);
        
		m_hostname=settings.getString("hostname");
		// A host string that fails normalization is kept as loaded and only logged as a warning.
		try{m_hostname=MAEFileUtils.checkFromHostString(m_hostname,logger);}catch(Exception hex){logger.warn(hex.getMessage());}
        try{
			    	// Reads only view 0 and the status flags. saveSettingsTo writes none of these
			    	// keys, and the first missing key silently skips the rest of this block.
			    	for(int viewNum=0;viewNum<1;viewNum++) {
			    	    viewText[viewNum]=settings.getString("view_"+viewNum);
			    	    beforeViewText[viewNum]=settings.getString("bview_"+viewNum);
			    	    afterViewText[viewNum]=settings.getString("aview_"+viewNum);
		                viewTextIsHTML[viewNum]=settings.getBoolean("hview_"+viewNum);
			    	}      	    
			m_status=settings.getString("status_setting");
	            m_isRunning=settings.getBoolean("isrunning_setting");
	            m_isCanceled=settings.getBoolean("iscanceled_setting");
	            m_isComplete=settings.getBoolean("iscomplete_setting");
	            m_isError=settings.getBoolean("iserror_setting");
        }catch(InvalidSettingsException e){}
       
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Mirrors loadValidatedSettingsFrom without assigning anything: optional keys are tried
        // and ignored, while required keys throw when absent.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch(Exception e) {}
        try{
	        String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	        if((loadedVersionString==null)||(loadedVersionString.toString().trim().length()==0)) {
	        	logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
	        } else if(!currentVersionString.equals(loadedVersionString)){
	            logger.info("Validating node that was created in previous version='" +loadedVersionString+ "' current version='" +currentVersionString+ "'");
	        }
        }catch(Exception e){}

        try{settings.getString("column_name");}catch(Exception e){}
        
        try{settings.getString(CFG_MODEL_NAME);	}catch(Exception e){}
        
        settings.getBoolean(CFG_INCLUDE_INPUT);
                
        settings.getStringArray(CFG_X_COLUMNS);
        settings.getString(CFG_Y_COLUMN);
        settings.getInt(CFG_MAX_PLS_FACTOR);
        settings.getBoolean(CFG_SD_LIMIT);
        settings.getDouble(CFG_SD_LIMIT_VALUE);
        settings.getBoolean(CFG_AUTO_SCALE);
        settings.getBoolean(CFG_T_MIN);
        settings.getDouble(CFG_T_MIN_VALUE);
		settings.getString("hostname");

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	// Restores the status flags and both views' text from internalData.xml. Without that file
    	// the current values stay as they are.
    	try {
			    // load internal view content
			    File internalFile=new File(internDir, "internalData.xml");
			    if(internalFile.exists()){
				    FileInputStream fis = new FileInputStream(internalFile);
				    NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				    fis.close();
				    
				m_status=config.getString("status_setting");
		            m_isRunning=config.getBoolean("isrunning_setting");
		            m_isCanceled=config.getBoolean("iscanceled_setting");
		            m_isComplete=config.getBoolean("iscomplete_setting");
		            m_isError=config.getBoolean("iserror_setting");
			    	for(int viewNum=0;viewNum<2;viewNum++) {
				    	Config subConfig=config.getConfig("view_"+viewNum);
				    	viewText[viewNum]=subConfig.getString("view");
				    	beforeViewText[viewNum]=subConfig.getString("bview");
				    	afterViewText[viewNum]=subConfig.getString("aview");
				    	viewTextIsHTML[viewNum]=subConfig.getBoolean("hview");
			    	}   
				}
		} catch (InvalidSettingsException e) {
		    // InvalidSettingsException from a missing key is rethrown as IOException with the
		    // original as its cause, matching the declared exceptions.
		    IOException ioe = new IOException(e.getMessage());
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
	    // save internal content for all views
	Config config=new NodeSettings("PLSModelBuilder_internal");
	
		// Writes the layout that loadInternals reads: status flags at the top level and one
		// sub-config per view.
		config.addString("status_setting",m_status);
	        config.addBoolean("isrunning_setting",m_isRunning);
	        config.addBoolean("iscanceled_setting",m_isCanceled);
	        config.addBoolean("iscomplete_setting",m_isComplete);
	        config.addBoolean("iserror_setting",m_isError);	  
      	for(int viewNum=0;viewNum<2;viewNum++) {
       	    Config subConfig=config.addConfig("view_"+viewNum);
       	    // Form-feed characters are stripped from the view text, and the field itself is
       	    // updated. Null texts are stored as empty strings, so loadInternals finds every key it
       	    // asks for.
       	    if(viewText[viewNum]!=null) {viewText[viewNum]=viewText[viewNum].replaceAll(String.valueOf('\f'),"");subConfig.addString("view",viewText[viewNum]);}else{subConfig.addString("view","");}
       	    subConfig.addBoolean("hview",viewTextIsHTML[viewNum]);
       	    if(beforeViewText[viewNum]!=null){subConfig.addString("bview",beforeViewText[viewNum]);}else{subConfig.addString("bview","");}
       	    if(afterViewText[viewNum]!=null){subConfig.addString("aview",afterViewText[viewNum]);}else{subConfig.addString("aview","");}
     	}      

   
       Config settings=config;
    		File internalFile=new File(internDir, "internalData.xml");
        	FileOutputStream fos=new FileOutputStream(internalFile);
        	config.saveToXML(fos);

    }

    /**
     * The CSV column order is title, then the X columns in configured order, then Y; the -lx and
     * -y arguments in execute assume these positions. Column indices come from the training table
     * and are reused for the test table.
     */
    private void writeInputCSVFile(File inputFile, BufferedDataTable[] inData) throws IOException {
    	PrintWriter pw = new PrintWriter(new FileWriter(inputFile));

	    ArrayList<Integer> columnIndices = new ArrayList<Integer>();
	    ArrayList<String> columnsToWrite = new ArrayList<String>();
	    columnsToWrite.add(m_titleColumnName);
	    columnsToWrite.addAll(Arrays.asList(m_xColumns));
	    columnsToWrite.add(m_yColumn);
	    String header = "";
	    for(String colName : columnsToWrite) {
		columnIndices.add(inData[0].getDataTableSpec().findColumnIndex(colName));
		// The header is the column names joined by commas: title ID, X columns a and b, and Y act
		// give "ID,a,b,act".
		header += colName + ",";
	    }
	    if(header.endsWith(",")) {
		header = header.substring(0, header.length()-1);
	    }
	    pw.println(header);
		
	    // Training rows come first, then test rows, with no marker between them; -lt
	    // 1:numTrainingSet is what tells the two apart.
	    writeCSVLines(pw, inData[0], columnIndices);
	    writeCSVLines(pw, inData[1], columnIndices);

	    pw.close();
    }

    /**
     * Writes one line per row, taking the cells at columnIndices in list order.
     */
    private void writeCSVLines(PrintWriter pw, BufferedDataTable inData, ArrayList<Integer> columnIndices) {
	    String line = "";
	    RowIterator ri = inData.iterator();
	    while(ri.hasNext()) {
		DataRow dr = ri.next();
		line = "";
		for(Integer columnIndex : columnIndices) {
			int index = (int)columnIndex;
			// Values are the cells' string forms, joined with commas and quoted where they hold a
			// comma or a quote, so a title such as "Aspirin, USP" stays one field.
			line += "" + StringEscapeUtils.escapeCsv(dr.getCell(index).toString()) + ",";
		}
		// Drops the trailing comma, so "mol1,0.5,2.1," becomes "mol1,0.5,2.1".
		if(line.endsWith(",")) {
			line = line.substring(0, line.length() - 1);
		}
		pw.println(line);
	    }
    }

}
