/*
 * Converts a bit-vector column of the single input table into fingerprint data by running an
 * external converter program, and returns the converter's output as one cell in a one-column
 * table. execute writes each non-missing bit vector as a CSV line (a quoted title, then 0/1
 * values) into a temp file. It starts the converter in a worker thread, while a second monitor
 * thread passes the process output to the views through MAEFileUtils. After both threads finish,
 * the whole output file is read into a single FingerPrint cell. configure picks and checks the
 * bit-vector column and builds the same output spec as execute. The settings and internals methods
 * persist the column name, title source, status flags and view text. The per-view array fields are
 * shared with the MAEFileUtils helpers and both threads.
 */
package com.draralin.knime.node.bvtofp;

import com.draralin.knime.type.fingerprint.FingerPrintCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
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
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.StringValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.vector.bitvector.BitVectorValue;
import org.knime.core.data.vector.bitvector.DenseBitVector;
import org.knime.core.data.vector.bitvector.DenseBitVectorCell;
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
 * This is the node model of the node
 * "This node converts KNIME native Bitvector to Draralin Fingerprint datatype"
 *
 */
public class BitVectorsToFingerPrintNodeModel extends SchroNodeModel {
    
    /**
     * Holds this model so the anonymous Thread subclasses in execute can hand it to MAEFileUtils;
     * inside those classes a bare this would be the Thread.
     */
    BitVectorsToFingerPrintNodeModel thisObj = null;

	static String nodeName="BitVectorsToFingerPrint";
	/**
	 * Formats the current time as hour:minute:second then month.day.year, for example 14:05:09
	 * 03.27.2024. If SimpleDateFormat throws, it falls back to the default locale's short-date,
	 * long-time format. Used to prefix the command-line log entry.
	 */
	static String getDateString()
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(
			"HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		}
		catch(Exception ex)
		{
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * Single slot for the running converter Process. The worker thread fills it, and it is passed
	 * to the MAEFileUtils helpers and the monitor thread. execute resets it to null before each
	 * run.
	 */
	Process[] procs=new Process[1];
	/**
	 * Windows launch modes, tested in the order run, nothing, sh, then default. The constructor
	 * sets sh and nothing to false and leaves useWinRun at false, so on Windows the default
	 * run.bat branch is taken.
	 */
	boolean[] useWinRun=new boolean[1];
		  boolean[] useWinSh=new boolean[1];
		  boolean[] useWinNothing=new boolean[1];
		  boolean[] executableHasViewThatReadsFromStream=new boolean[1];
		  /**
		   * Null until the constructor sizes them: one slot for the single view, zero slots for
		   * the add-to-view entries. Every loop over them uses the fixed bounds 1 and 0 to match.
		   */
		  int[] viewStreamFromExec=null;
		  int[] addToViewStreamFromExec=null;
		  int[] viewStream=null;
		  int[] addToViewStream=null;
		  int[] addToViewStreamViewNumber=null;
		  boolean[] viewIsStream=null;
		  boolean[] addToViewIsStream=null;
		  File[] viewFiles=null;
		  File[] addToViewFiles=null;

	    /**
	     * Hands every view and stream array to MAEFileUtils.clearProc for the given process slot,
	     * and refreshes the views only when that helper reports that something changed.
	     */
	    public void clearProc(int procNum)
	    {
	    	boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, 
	    			viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, 
	    			viewStream, viewText, addToViewStream, 
	    			addToViewStreamViewNumber, addToViewFilesIS, 
	    			addToViewFilesIS2, viewTextIsHTML, execISout, 
	    			execISerr, logger, procNum);
	    	
	    	if (shouldNotify){
		        this.notifyViews(this);
	    	}
	    }
	    
	    /**
	     * Lets MAEFileUtils rebuild the view streams for the given slot from the same shared
	     * arrays, including procs and the exec output and error streams.
	     */
	    public void reloadProc(int procNum){
	    	MAEFileUtils.reloadProc(viewFilesIS, 
	    			viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, 
	    			viewStream, addToViewStream, addToViewFilesIS, 
	    			addToViewFilesIS2, viewTextIsHTML, viewIsStream, 
					addToViewIsStream, beforeViewText, afterViewText, 
					viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, 
					execISout, execISerr, procs, procNum);
	    }
	    
	    /**
	     * Settings key for m_columnName, the bit-vector input column that execute converts and
	     * configure validates.
	     */
	    static String CFG_COLUMN_NAME = "column_name";
	    String m_columnName;
	    String m_fn_columnName;
	    /**
	     * The value "RowID" makes execute use row keys as CSV titles. Any other value is looked up
	     * as a column name, with a fallback when no such column exists.
	     */
	    static String CFG_TITLE_SOURCE = "title_source";
	    String m_titleSource;
	   
	    public static NodeLogger logger = NodeLogger.getLogger(BitVectorsToFingerPrintNodeModel.class);

	    /**
	     * Per-view text pieces and flags. saveInternals writes them, and both
	     * loadValidatedSettingsFrom and loadInternals read them back.
	     */
	    public boolean[] viewShouldLogOnError;
	    public boolean[] viewTextIsHTML;
	    public String[] beforeViewText;
	    public String[] viewText;
	    public String[] afterViewText;
	    
	    /**
	     * Set to the wall-clock time in milliseconds when execute returns successfully; 0 until
	     * then.
	     */
	    public long m_endOfExecutionTime = 0;
	    /**
	     * Streams shared with the MAEFileUtils view helpers. execute sets the view file streams to
	     * null before launching and closes all of them through closeAllViewInputStreams on success
	     * or cancel.
	     */
	    public InputStream[] viewFilesIS;
	    public InputStream[] viewFilesIS2;
	    public InputStream[] addToViewFilesIS;
	    public InputStream[] addToViewFilesIS2;
	    public InputStream[] execISout;
	    public InputStream[] execISerr;
	    /**
	     * Slot for the monitor thread. execute joins it and sets it back to null, and the error
	     * paths join it while it is still alive so the views are complete before logging.
	     */
	    Thread[] m_thread;
	    /**
	     * The worker thread stores the finished Process here. execute clears it before starting
	     * the monitor thread and again after both threads are joined.
	     */
	    public Process[] m_procArr;
	    
	    
	    /**
	     * Constructor for the node model.
	     */
		protected BitVectorsToFingerPrintNodeModel() {
	    
			// One input port, for the bit-vector table, and one output port, for the fingerprint
			// table.
			super(1, 1);

	    	useWinSh[0] = false;
	    	useWinNothing[0] = false;

	    	executableHasViewThatReadsFromStream[0] = true;

	    	viewStreamFromExec=new int[1];
	    	addToViewStreamFromExec=new int[0];
	    	viewStream=new int[1];
	    	addToViewStream=new int[0];
	    	addToViewStreamViewNumber=new int[0];
	    	viewIsStream=new boolean[1];
	    	addToViewIsStream=new boolean[0];
	    	viewFiles=new File[1];
	    	addToViewFiles=new File[0];
	    	m_columnName = "";
	    	m_fn_columnName = "";
	    	// A single space, which matches no column unless one is named by a single space. So by
	    	// default execute falls back to the first plain string column or to row keys for
	    	// titles.
	    	m_titleSource = " ";

	    	viewShouldLogOnError=new boolean[1];
	    	viewTextIsHTML=new boolean[1];
	    	beforeViewText=new String[1];
	    	viewText=new String[1];
	    	afterViewText=new String[1];
	    
	    	m_endOfExecutionTime = 0;
	    	// Bound of 1 matches the one-slot view arrays allocated just above.
	    	for(int i=0; i<1; i++)
	    	{
	    		beforeViewText[i]="";
	    		viewText[i]="";
	    		afterViewText[i]="";
	    		viewShouldLogOnError[i] = false;
	    		viewTextIsHTML[i]=false;
	    	}
	    	viewFilesIS=new InputStream[1];
	    	viewFilesIS2=new InputStream[1];
	    	addToViewFilesIS=new InputStream[0];
	    	addToViewFilesIS2=new InputStream[0];
	    	execISout=new InputStream[1];
	    	execISerr=new InputStream[1];
	    	m_thread=new Thread[1];
	    	m_thread[0]=null;
	    	m_procArr=new Process[1];
	    	m_procArr[0]=null;
	    	
	    	// Must be set before execute runs, because the monitor thread passes thisObj to
	    	// MAEFileUtils.
	    	thisObj=this;
	    }

	    /**
	     * {@inheritDoc}
	     */
	    @SuppressWarnings("unchecked")
		@Override
	    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
	            final ExecutionContext exec) throws Exception {

  		HashMap[] smilesColToMolCol = new HashMap[1];
    	for(int ii=0; ii < 1; ii++)
    	{
      		smilesColToMolCol[ii] = new HashMap();
    	}
	    	        	
		String newline = MAEFileUtils.newline;
	        
		// Inherited list of job ids; it is emptied so ids from a previous run do not carry over.
		allJobIdsToWaitFor.removeAllElements();
		// temporary files and readers, cleaned up when execution ends
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		  // Checked before any temp file is written, so an unlicensed run leaves nothing behind.
		  if(!DraralinUIPlugin.getHasLicense())
		  {
	          throw new Exception("License is not correctly set");
		  }
		  // The temp directory comes from the UI plugin preference store. The temp files are
		  // written there, and it also serves as the converter's working directory.
		  String tmpDirStr = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		  File tmpDirF = new File(tmpDirStr);
		  if (!(tmpDirF.exists() && tmpDirF.isDirectory())){
			  throw new Exception("Temporary Directory '"+tmpDirStr+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		  }
		  // Clears the previous run's view text so stale output is not shown during this run.
		  for(int idx=0; idx< 1; idx++)
		  {
			  beforeViewText[idx]="";
			  viewText[idx]="";
			  afterViewText[idx]="";
			  viewTextIsHTML[idx]=false;
	    	}
		  // When the environment variable is missing, the status flags are set to Error and the
		  // views are notified before throwing, so the node view shows the failure.
		  String draralinEnv = MAEFileUtils.getenv("DRARALIN");
		  if (draralinEnv == null){
			  FileNotFoundException e=new FileNotFoundException("DRARALIN variable not set");
			  m_isComplete=false;
			  m_isCanceled=false;
			  m_isRunning=false;
			  m_isError = true;
			  m_status="Error";
			  this.notifyViews(this);
			  throw e;
		  }
		  // Installation directory plus separator; the converter path is built on this prefix.
		  String draralinDir = draralinEnv + MAEFileUtils.separator;
		  // Each temp name gets its own random int, which can be negative, for example
		  // BitVectorsToFingerPrint_-91520_out.fp. Both files are added to allTempFiles so the
		  // delete.temp preference can remove them later.
		  String tmpOutFileName = "BitVectorsToFingerPrint_"+((new Random()).nextInt())+"_out"+".fp";
		  allTempFiles.add(new File(tmpDirF+MAEFileUtils.separator+tmpOutFileName));

		  String tmpInFileName = "BitVectorsToFingerPrint_"+((new Random()).nextInt())+"_in"+".csv";
		  File tmpInFile = new File(tmpDirF+MAEFileUtils.separator+tmpInFileName);
		  allTempFiles.add(tmpInFile);
		  // The writer is opened before the try block and closed in the finally block, so the CSV
		  // file is flushed before the converter reads it, even if writing fails.
		  FileWriter fileWriter = new FileWriter(tmpInFile);
		  try {

		  boolean hasName=false;
		  boolean first=true;

		  DataColumnSpec columnToUseForTitle = null;
		  boolean useRowID = false;
		  // Title source order: "RowID" selects row keys. Otherwise the named column is used if
		  // present. Failing that, the first column that is string-compatible but neither numeric
		  // nor one of the structure types. If none qualifies, row keys are used.
		  if ( m_titleSource!=null && m_titleSource.equals("RowID") ) {
			  useRowID = true;
		  }
		  else if ((columnToUseForTitle = (inData[0].getDataTableSpec()).getColumnSpec(m_titleSource))==null){
			  // fall back to the first plain string column
			  Iterator<DataColumnSpec> iter = (inData[0].getDataTableSpec()).iterator();
			  while (iter.hasNext()){
				  DataColumnSpec dcs = iter.next();
				  if ((!dcs.getType().isCompatible(DoubleValue.class)) && (!dcs.getType().isCompatible(IntValue.class))){
					  if (dcs.getType().isCompatible(StringValue.class) &&
							  !dcs.getType().isCompatible(SmilesValue.class) &&
							  !dcs.getType().isCompatible(SdfValue.class) &&
							  !dcs.getType().isCompatible(PdbValue.class) &&
							  !dcs.getType().isCompatible(MaestroValue.class)){
						  columnToUseForTitle = dcs;
						  break;
					  }
				  }
			  }
			  if (columnToUseForTitle==null){
				  useRowID=true;
			  }
		  }
		  // Stays -1 only when no title column was chosen, and in that case useRowID is true, so
		  // the -1 index is never used to read a cell.
		  int columnNumToUseForTitle = -1;
		  if (columnToUseForTitle!=null){
			  for (int colIndex = 0; colIndex < (inData[0].getDataTableSpec()).getNumColumns(); colIndex++){
				  DataColumnSpec dcs = (inData[0].getDataTableSpec()).getColumnSpec(colIndex);
				  if (dcs.equals(columnToUseForTitle)){
					  columnNumToUseForTitle=colIndex;
					  break;
				  }
			  }
		  }
		  // write one CSV line per row: quoted title followed by the bits
		  RowIterator inputRows = inData[0].iterator();
		  int rowNum = 0;
		  // Relies on configure having resolved m_columnName to an existing bit-vector column of
		  // this table.
		  int inColNumber = (inData[0].getDataTableSpec()).findColumnIndex(m_columnName);
		  while(inputRows.hasNext()){
			  DataRow row = inputRows.next();
			  // A row with a missing bit vector writes no CSV line at all, so the converter never
			  // sees it.
			  if (row.getCell(inColNumber).isMissing()){continue;}
			  if (useRowID){
					// The title is written between double quotes, any quote in it doubled. With
					// useRowID the row key is used, otherwise the title column's cell text.
					fileWriter.write("\""+row.getKey().toString().replace("\"", "\"\"")+"\",");
					rowNum++;
			  }
			  else {
				  DataCell dc = row.getCell(columnNumToUseForTitle);
					fileWriter.write("\""+dc.toString().replace("\"", "\"\"")+"\",");
			  }
			  BitVectorValue bv = (BitVectorValue)row.getCell(inColNumber);
			  // Reset for each row so commas go only between bits. For example, title ab"c with
			  // bits true,false,true writes the line "ab""c",1,0,1.
			  first=true;
			  for (int c=0; c < bv.length(); c++){
				  String bit = "0";
				  if (bv.get(c)){
					  bit="1";
				  }
				  if (first){
					  fileWriter.write(bit);
					  first=false;
				  }
				  else {
					  fileWriter.write(","+bit);
				  }
			  }
			  fileWriter.write(newline);
		  }
		  } finally {
		  fileWriter.close();
		  }
		  // Final copies, so the anonymous Thread subclasses below can capture them.
		  final String tmpDirStr2 = tmpDirStr;
		  final File tmpDir = tmpDirF;
		  m_exec = exec;

		  final String[] cmdlines=new String[1];

	      // hasAllErrors starts true and is cleared by the first output row that has no error;
	      // hasErrors becomes true once any row has errors.
	      boolean[] hasErrors=new boolean[1];
	      boolean[] hasAllErrors=new boolean[1];
	      boolean[] hasErrorsForLine=new boolean[1];
	      
	      for(int ic=0; ic < 1; ic++)
	      {
	    	hasErrors[ic]=false;
	    	hasAllErrors[ic]=true;
	    	hasErrorsForLine[ic]=false;
	      }
	      
	    
	      for(int ii=0; ii < 1; ii++)
	      {
	    	procs[ii]=null;
	      }

	      for(int ii=0; ii < 1; ii++)
	      {
	    	viewStreamFromExec[ii]=0;
	    	viewStream[ii]=0;
	    	viewIsStream[ii]=false;
	    	viewFiles[ii]=null;
	      }

	      for(int ii=0; ii < 0; ii++)
	      {
	    	addToViewStreamFromExec[ii]=0;
	    	addToViewStream[ii]=0;
	    	addToViewStreamViewNumber[ii]=0;
	    	addToViewFiles[ii]=null;
	    	addToViewIsStream[ii]=false;
	      }
	      
	      { // set command line
		      // Runs the converter from the utilities directory of the installation. -noheader
		      // fits the CSV written above, which has no header line. The input and output are
		      // given as bare file names, resolved against tmpDir because tmpDir is passed as the
		      // working directory.
		      cmdlines[0]=draralinDir+"utilities"+MAEFileUtils.separator+"canvasCSV2FPBinary"+
				  " -noheader  "+
				  "  ";
		      cmdlines[0]+=" -icsv "+tmpInFileName;
		      cmdlines[0]+=" -o "+tmpOutFileName;

			  // Marks view 0 as fed from a process stream. These values are read by the
			  // MAEFileUtils helpers and the monitor thread.
			  viewIsStream[0]=true;
			  viewStream[0]=2;
			  viewStreamFromExec[0]=0;

			  for(int idx=0; idx< 1; idx++)
			  {
				  viewText[idx]="";
			  }
			  
			  for(int idx=0; idx< 1; idx++)
			  {
				  viewFilesIS[idx]=null;
				  viewFilesIS2[idx]=null;
			  }
			  for(int idx=0; idx< 0; idx++)
			  {
				  addToViewFilesIS[idx]=null;
				  addToViewFilesIS2[idx]=null;
			  }

			  // Running state is published to the views before the process starts, so the view can
			  // show progress from the first output.
			  m_isComplete=false;
			  m_isRunning = true;
			  m_isCanceled = false;
			  m_isError = false;
			  m_status="Running...";
			  this.notifyViews(this);
		
			// An IOException raised in the worker thread is stored here, because it cannot
			// propagate out of run. The main thread rethrows it after joining.
			final IOException[] execFailure = new IOException[1];
			final Thread execThread=new Thread()
			{
				public void run()
				{
					try
					{
						Process proc = null;
						int m_rowNumber=1;
						long prevTime=System.currentTimeMillis();
					
						logger.info(getDateString()+": Running cmdline[0]='="+cmdlines[0]+"'");
						{
							String[] execArr={cmdlines[0]};
							if (MAEFileUtils.isWindows){
								if (useWinRun[0]){
										
									// If the command contains "run ", only the text after it is
									// kept. For example, "x run tool -o f" becomes "tool -o f".
									if(execArr[execArr.length - 1].indexOf("run ") >= 0){
										execArr[execArr.length - 1] = execArr[execArr.length - 1].substring(execArr[execArr.length-1].indexOf("run ") + 4);
									}
									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat",logger);
									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js",logger);
									execArr= new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat' "+execArr[execArr.length - 1]};
								}
								else if(useWinNothing[0]){
									execArr[execArr.length - 1] = execArr[execArr.length - 1];
									execArr=new String[]{execArr[execArr.length - 1]};
								}
								else if (useWinSh[0]){
									// write the command into a shell script and run it with sh
									File inFile = File.createTempFile("ChemExternalTool_in_sh_",".sh",tmpDir);
									allTempFiles.add(inFile);
									FileWriter fw = new FileWriter(inFile);
									
									fw.write(MAEFileUtils.convertFileName(execArr[execArr.length - 1]));
									fw.close();
									execArr[execArr.length - 1] = "sh \""+inFile.getAbsolutePath()+"\"";
								}
								else {
									execArr[execArr.length - 1] = MAEFileUtils.convertFileName(execArr[execArr.length - 1]);
									MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",logger);
									execArr=new String[] {"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+execArr[execArr.length - 1]};
								}
								logger.info("WINDOWS: '"+execArr[execArr.length - 1]+"'");
							}	
							
							// Each branch above leaves a single element, so the whole command
							// string is passed to MAEFileUtils.exec with tmpDir as the working
							// directory.
							if (execArr.length==1)
				    	    {
				    	      	proc=MAEFileUtils.exec(execArr[0], null, tmpDir);
				    	    }
				    	    else
				    	    {
				    	    	proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
				    	    }
							// Published before waitFor, so the monitor thread and clearProc can
							// reach the live process while it runs.
							procs[0]=proc;
							// Blocks until the converter exits. The exit code is not inspected;
							// success is judged later by whether the output file exists and has
							// content.
							proc.waitFor();
						}
				    	
				    	// On cancel the thread returns without storing the process in m_procArr.
				    	if (m_isCanceled)
				    	{
				    		return;
				    	}
					
				    	logger.info("Completed time "+((System.currentTimeMillis()-prevTime)/1000.0)+" seconds");
					
				    	m_procArr[0]=proc;
					
					}catch (IOException ioe) {
					        ioe.printStackTrace();
					        execFailure[0] = ioe;
					} catch (InterruptedException ie) {
					        ie.printStackTrace();
					}
				}
			};
			execThread.start();
		      
			// monitor thread that updates the views while the process runs
			m_stopThread[0]=false;
			m_thread[0]=new Thread()
			{
				public void run()
				{
					// The monitor helper waits on execThread and updates the views from the
					// process and view streams through the shared arrays and thisObj.
					MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,execThread,viewIsStream,viewStream,viewFilesIS,viewFilesIS2,viewTextIsHTML,viewStreamFromExec,beforeViewText,afterViewText,procs,addToViewFiles,addToViewFilesIS,addToViewFilesIS2,addToViewIsStream,addToViewStream,addToViewStreamViewNumber,execISout,execISerr,executableHasViewThatReadsFromStream,viewFiles,addToViewStreamFromExec,viewText,logger,thisObj,m_stopThread,m_thread,tmpDir);
				}
			};
	      
			m_procArr[0]=null;
		
			m_thread[0].start();
		
	        	try{
	        		// Any throwable while joining the worker is ignored, and the monitor thread is
	        		// still joined, so both threads have ended before the views are updated for
	        		// the last time.
	        		execThread.join();
	        	}catch(Throwable t){
	        	}
				if(m_thread[0]!=null){
					m_thread[0].join();
				}
				m_thread[0]=null;

				m_procArr[0]=null;

				// Final view refresh after both threads have ended. Only then is a stored launch
				// IOException rethrown with the status set to ERROR.
				MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
				if (execFailure[0] != null)
				{
					setStatus(Status.ERROR);
					throw execFailure[0];
				}
	    }

    		// Cancellation observed during the run: the readers and view streams are closed, temp
    		// files are deleted if the preference asks for it, and then execution aborts.
    		if (m_isCanceled)
    		{
	    		MAEFileUtils.clearReaders(allTempReaders);
	    		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,execISout,execISerr);

	    		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
		    	{	    			
		    		MAEFileUtils.clearFiles(allTempFiles);
	    		}	    			
	    		beforeCanceledException();
    			throw new Exception("Canceled");
    		}

	    	boolean[] redoDataTableSpec = new boolean[1];
	        BufferedDataTable[] outputTables=new BufferedDataTable[1];
	        Vector[] dataColumnSpecCreators=new Vector[1];
	    	
		for(int idx=0; idx< 1; idx++)
		{
	    	dataColumnSpecCreators[idx] = new Vector<DataColumnSpecCreator>();
	    }
		DataColumnSpecCreator dcsc = null;
		{	            
		    // The single FingerPrint column and its fingerprint_precision property must match what
		    // configure builds, or the output table's spec would differ from the configured one.
		    dataColumnSpecCreators[0].add(new DataColumnSpecCreator("FingerPrint",
		            FingerPrintCell.TYPE));
		    dcsc = (DataColumnSpecCreator) dataColumnSpecCreators[0].lastElement();
			
		        Hashtable<String, String> outProps = new Hashtable<String, String>();
		        String precStr = "32";
		        outProps.put("fingerprint_precision",precStr);
		        dcsc.setProperties(new DataColumnProperties(outProps));
			}

		BufferedDataContainer[] containers = new BufferedDataContainer[1];

		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

		// Creates the output container and fills allColumnSpecs; the output loop reads
		// allColumnSpecs to find the type of the cell it builds.
		MAEFileUtils.populateDataContainers(containers, allColumnSpecs, dataColumnSpecCreators, exec);

		Enumeration enu;

		int rowID=0;
	    int colID=0;

	    long outputStartTime=System.currentTimeMillis();
	    	    
	    logger.info("Preparing output");

		BufferedInputStream outputStream=null;
	    int outputLength=0;
	    File outputFile=null;

	    	outputFile = new File(tmpDir+MAEFileUtils.separator+tmpOutFileName);
	    	// No output file: the status is set to Error, a live monitor thread is joined so the
	    	// view text is complete, that text is logged, and an exception naming the file is
	    	// thrown.
	    	if(!outputFile.exists())
	    	{
	    	   JobHostManager.checkScriptsVariable(logger);
	    	  	  m_isComplete=false;
	    	  	  m_isCanceled=false;
	    	  	  m_isRunning=false;
	    	    	  m_isError = true;
	    	    	  m_status="Error";
	    	    	  if (m_thread[0]!=null && m_thread[0].isAlive())
	    	          {
	    	    		  m_thread[0].join();
	    	    	  }
	    	  	  this.notifyViews(this);		  
	    	  	  MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	    	  	  throw new Exception("Output file '"+tmpOutFileName+"' not found");
	    	}
	    			outputStream = new BufferedInputStream(new FileInputStream(outputFile));
	    			// The byte buffer below is sized from this int cast of the file length, and
	    			// the whole file must fit in it.
	    			outputLength=((int)outputFile.length());
	    	
		        boolean continueToNextRow=true;
		    		boolean anyOutput=false;
		        rowID=0;
		        
		        colID=0;
		        RowIterator keyRowIterator = null;
		        // Output row keys are "Row0", "Row1" and so on. Any key already used is skipped by
		        // advancing rowID until a free one is found.
		        HashSet<String> allRowKeys=new HashSet<String>();
		          
		        
		        if(inData.length>0)
		        {
		    		keyRowIterator = inData[0].iterator();
		        }
		        try {
		        // The first pass reads the entire file into one cell and adds row "Row0". On the
		        // second pass available() is 0, so continueToNextRow becomes false and the loop
		        // ends after the cancel check. The result is one output row.
		        while (true)
		        {
		        hasErrorsForLine[0] = false;
				DataRow keyRow = null;
				if (keyRowIterator != null && keyRowIterator.hasNext()) {
					keyRow = keyRowIterator.next();
				}
				RowKey rk = null;
				rk = new RowKey("Row" + rowID);
				// if the rowID already exists, go to the next rowID until you find one that does not exist
				while (allRowKeys.contains(rk.toString()))
				{
					rowID++;
					rk = new RowKey("Row" + rowID);
				}
				allRowKeys.add(rk.toString());
		        
				Vector allDataCells = new Vector();

		    	if (outputStream.available()>0)
		    	{
		    		// the whole output file becomes a single cell
		    		int lengthOfData=0;
		    		int available=0;
		      	byte[] outputBytes=new byte[outputLength];
		      	// Repeatedly reads however many bytes are available, at the running offset
		      	// lengthOfData, until none remain.
		      	while((available =outputStream.available())>0)
		      	{  
		        		lengthOfData+=outputStream.read(outputBytes,lengthOfData,available);
		      	}
		      	logger.info("lengthOfData_0_1="+lengthOfData+" fileLength_0_1="+outputLength);
                	  	DataColumnSpec dcs = null;
                	  	try{
	            			// allDataCells is empty here, so this takes column 0's spec.
	            			// MAEFileUtils builds a cell of that column's type from the raw bytes.
	            			// Any failure joins the monitor thread, logs the views and reports a
	            			// format error.
	            			dcs = allColumnSpecs[0][allDataCells.size()];
	            			allDataCells.add(MAEFileUtils.createInstanceWithType(dcs.getType(),outputBytes));
                	  	}
		            	catch(Exception ex){
		            		if (m_thread[0]!=null && m_thread[0].isAlive())
		            		{
		            			m_thread[0].join();
		            		}
		            		MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
		            		throw new Exception("Error: output has incorrect format: dcs="+dcs+" is not correct");
		            	}
    	}
    	else
    	{
					  continueToNextRow=false;
	    	}
    	
		          {
			        // Cancellation is checked on every pass, including the final empty one, before
			        // the loop can break. A cancel sets the Canceled state, notifies the views and
			        // aborts.
			        boolean isCan = false;
			        try
			        {
			        	exec.checkCanceled();
			        }
			        catch (CanceledExecutionException cee)
			        {
			        	isCan = true;
			        }
			        if (isCan)
			        {
			        	m_isRunning = false;
			        	m_status = "Canceled";
			    		m_isCanceled=true;
			        	this.notifyViews(this);
			        	beforeCanceledException();
			        	throw new Exception("Canceled");
			        }
		          }

		          if (!continueToNextRow)
		          {
		        	  break;
		          }
		          anyOutput = true;
	
		          // Copies the collected cells in order into the array that DefaultRow needs.
		          DataCell[] dc = new DataCell[allDataCells.size()];
		          int q = 0;
		          enu = allDataCells.elements();
		          while (enu.hasMoreElements())
		          {
		        	  dc[q] = (DataCell) enu.nextElement();
		        	  q++;
		          }
	
		          DataRow row = new DefaultRow(rk, dc);
		
		          containers[0].addRowToTable(row);
		            
		          rowID++;
		
		          if (hasErrorsForLine[0])
		          {
		        	  hasErrors[0] = true;
		          }
		          if (hasAllErrors[0] && !hasErrorsForLine[0])
		          {
		        	  hasAllErrors[0] = false;
		          }
		          
	 		}
	    	} finally {
	    	// The output stream is closed in the finally block even when cell creation or
	    	// cancellation throws.
	    	outputStream.close();
	    	}
	    	// An empty output file yields no rows and is treated as an error, like a missing file.
	    	if (!anyOutput)
	    	{
		   	   JobHostManager.checkScriptsVariable(logger);
	    	   	  m_isComplete=false;
		    	  m_isCanceled=false;
		    	  m_isRunning=false;
 	     	    	  m_isError = true;
		    	  m_status="Error";
	    	    	  if (m_thread[0]!=null && m_thread[0].isAlive())
	    	          {
	    	    		  m_thread[0].join();
	    	    	  }
		    	  this.notifyViews(this);
	    	  	  MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	    	  	  throw new Exception("Output files not found.");
	    	}
	    	else
	    	{
	    		logger.info("Finished preparing output: time "+((System.currentTimeMillis()-outputStartTime)/1000.0)+" seconds");

		        // Turns the filled container into outputTables, using the same column specs and
		        // creators built above.
		        MAEFileUtils.populateOutputDataTables(outputTables,containers,redoDataTableSpec,allColumnSpecs,dataColumnSpecCreators,exec);
	    		MAEFileUtils.clearReaders(allTempReaders);
	    		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,execISout,execISerr);
	    		
	    		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
	    		{	    			
	    			MAEFileUtils.clearFiles(allTempFiles);
	    		}
	    		
	    		// Progress, status and completion flags are set only after cleanup, so the views
	    		// show Finished once everything is done.
	    		exec.setProgress(1.0, "Finished");

	    		m_isRunning = false;
	    		m_status = "Finished";
	    		m_isComplete=true;
	        this.notifyViews(this);

	        m_exec = null;
			m_endOfExecutionTime = System.currentTimeMillis();
	        
	        return outputTables;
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
	     * @throws InvalidSettingsException 
	     */
	    @Override
		protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
	            throws InvalidSettingsException {

			  Vector<String> invalidSettingsStrings = new Vector<String>();
			  // A saved column name that is absent from the current input spec is set to null, so
			  // the search below picks a default.
			  if (inSpecs != null)
			  {
				  if (inSpecs[0] != null)
				  {
					  if (m_columnName != null)
					  {
						  if (inSpecs[0].getColumnSpec(m_columnName)==null)
						  {
							  m_columnName=null;
						  }
					  }
				  }
			  }
			  // default to the first bit vector column
			  if (m_columnName == null || m_columnName.trim().length() == 0)
			  {
				  // Default choice: the first column whose type is compatible with BitVectorValue.
				  // If none is found, m_columnName stays empty and the check below reports it.
				  for(int i=0; i < inSpecs[0].getNumColumns(); i++)
				  {
					  DataType dt = inSpecs[0].getColumnSpec(i).getType();
					  if (dt.isCompatible(BitVectorValue.class))
					  {
						  m_columnName = inSpecs[0].getColumnSpec(i).getName();
						  break;
					  }
				  }
			  }
			  // Every invalid case adds one message. The messages are collected, and the exception
			  // is thrown only after the output spec has been built.
			  if (m_columnName == null || m_columnName.trim().length() == 0
					  || inSpecs==null
					  || inSpecs[0]==null
					  || inSpecs[0].getColumnSpec(m_columnName)==null
					  || (!inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(BitVectorValue.class)))
			  {
				  invalidSettingsStrings.add("Input needs to be correct type " + BitVectorValue.class.getName() + ",");
			  }
			  
		       // create all column specs

				Vector[] dataColumnSpecCreators=new Vector[1];

				for(int idx=0; idx< 1; idx++)
				{
			    	dataColumnSpecCreators[idx] = new Vector<DataColumnSpecCreator>();
			    }
				DataColumnSpecCreator dcsc = null;
			    // Both branches build the same FingerPrint column with precision "32", matching
			    // execute.
			    if(inSpecs.length==0)
			    {
			    	
		    		dataColumnSpecCreators[0].add(new DataColumnSpecCreator("FingerPrint",
				            FingerPrintCell.TYPE));
				    dcsc = (DataColumnSpecCreator) dataColumnSpecCreators[0].lastElement();
			        String precStr = "32";
			        Hashtable<String, String> outProps = new Hashtable<String, String>();
			        outProps.put("fingerprint_precision",precStr);
			        dcsc.setProperties(new DataColumnProperties(outProps));
			    }
			    else
			    {
			    	dataColumnSpecCreators[0].add(new DataColumnSpecCreator("FingerPrint",
			    			FingerPrintCell.TYPE));
			    			dcsc = (DataColumnSpecCreator) dataColumnSpecCreators[0].lastElement();
			    	        String precStr = "32";
			    	        Hashtable<String, String> outProps = new Hashtable<String, String>();
			    	        outProps.put("fingerprint_precision",precStr);
			    	        dcsc.setProperties(new DataColumnProperties(outProps));
			    }

			    // Messages are joined with " and ". For example, messages A and B give "A and B",
			    // and a single message is used as it is.
			    if(!invalidSettingsStrings.isEmpty())
			    {
			    	// throw an exception with all of the invalid settings strings combined
			    	String invString="";
			    	Enumeration en = invalidSettingsStrings.elements();
			    	while(en.hasMoreElements())
			    	{
			    		String invalidString = (String) en.nextElement();
			    		if(en.hasMoreElements())
			    		{
			    			invString+=invalidString+" and ";			    					    									
			    		}
			    		else{
			    			invString+=invalidString;
			    		}
			    	}
			    	throw new InvalidSettingsException(invString);
			    }

			    // One output spec, built from the creators in insertion order; here it has the
			    // single FingerPrint column.
			    DataTableSpec[] dts = new DataTableSpec[1];
			    for(int i=0; i< 1; i++){
			    	if (dataColumnSpecCreators[i].size()>0){
					    DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
					    int j=0;
					    Enumeration en=dataColumnSpecCreators[i].elements();
					    while(en.hasMoreElements()){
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
		 *
		 * {@inheritDoc}
		 */
		protected void saveSettingsTo(NodeSettingsWO settings ) {
				// Stores the bundle version alongside the settings, so loading can log when a node
				// was saved by another version.
				settings.addString(CFG_COLUMN_NAME, m_columnName);
				settings.addString(CFG_TITLE_SOURCE, m_titleSource);
				settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
		}

	    /**
	 	 *
	 	 * {@inheritDoc}
	 	 * @throws InvalidSettingsException
	 	 */
		protected void loadValidatedSettingsFrom(NodeSettingsRO settings)
				throws InvalidSettingsException {
		  	
			// An absent version key leaves the string empty, which is logged as a node from an
			// older release. A different version is logged with both values. Any failure here is
			// ignored.
			String loadedVersionString = "";
			
			try{
				loadedVersionString = settings.getString("draralin_plugin_version");	      
			}
			catch (Exception e){
				// settings saved before the version was stored
			}
		      	
			try{
			  	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	      	
			  	if (loadedVersionString==null || loadedVersionString.toString().trim().length()==0){
			  		logger.info("Loading node created before Draralin nodes v10036, "+"current version='"+currentVersionString+"'");
	        	}
	        	else if (!currentVersionString.equals(loadedVersionString)){
	        		logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
	        	}
	    	}
			catch(Exception eee){
			}
		  
	      	try{
	        	// A missing key keeps the current value instead of failing the load.
	        	m_columnName = settings.getString(CFG_COLUMN_NAME);
	        }
		    catch(Exception eee){
		    }
		    
			try
			{
			  m_titleSource = settings.getString(CFG_TITLE_SOURCE);
			}
			catch (InvalidSettingsException e)
			{
				// not a problem
			}
	    
		// View text and status are read in order inside one try block. The first missing key stops
		// the remaining reads, and values already assigned stay in place.
		try
		{
	
		for(int viewNum=0; viewNum< 1; viewNum++)
		{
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
		}catch(InvalidSettingsException e)
		{
		}
	    }

		  /**
		   * Reads the same keys as loadValidatedSettingsFrom, but only to log version differences.
		   * A missing column or title key does not make it throw.
		   */
		  protected void validateSettings(NodeSettingsRO settings)
				throws InvalidSettingsException
		    {
			String loadedVersionString = "";
			try{
			loadedVersionString = settings.getString("draralin_plugin_version");	      
			}
			catch (Exception e){
				// settings saved before the version was stored
			}
			try{
			  String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			  if (loadedVersionString==null || loadedVersionString.toString().trim().length()==0){
				  logger.info("Validating node that was created before Draralin nodes v10036, "+"current version='"+currentVersionString+"'");
			  }
			  else if (!currentVersionString.equals(loadedVersionString)){
				  logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			  }
			}
			catch(Exception eee){
			}
		      	try{
		        	settings.getString(CFG_COLUMN_NAME);
		      	}
		      	catch(Exception eee){
		      	}
		      	try{
		      		settings.getString(CFG_TITLE_SOURCE);
		        }
			    catch(InvalidSettingsException e)
		      	{
		      		// not a problem
		      	}
		    }
	    
	    /**
	     * {@inheritDoc}
	     * @throws CanceledExecutionException 
	     * @throws IOException 
	     */
	    @Override
	    protected void loadInternals(final File nodeInternDir,
	            final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	    	// If internalData.xml is absent, the current state is kept. A missing status key is
	    	// rethrown as an IOException with the original as its cause, and a faulty view
	    	// sub-config is skipped.
	    	try{
		    	File f = new File(nodeInternDir, "internalData.xml");
		    	if(f.exists()){
			    	FileInputStream fis = new FileInputStream(f);
			    	NodeSettingsRO config = NodeSettings.loadFromXML(fis);
			    	fis.close();
			    	m_status = config.getString("status_setting");
			    	m_isRunning = config.getBoolean("isrunning_setting");
			    	m_isCanceled = config.getBoolean("iscanceled_setting");
			    	m_isComplete = config.getBoolean("iscomplete_setting");
			    	m_isError = config.getBoolean("iserror_setting");
					for(int viewNum=0; viewNum< 1; viewNum++)
					{
						try{
							org.knime.core.node.config.Config subConfig = config.getConfig("view_"+viewNum);
				    		viewText[viewNum]=subConfig.getString("view");
				    		beforeViewText[viewNum]=subConfig.getString("bview");
				    		afterViewText[viewNum]=subConfig.getString("aview");
				    		viewTextIsHTML[viewNum]=subConfig.getBoolean("hview");
						}catch(Exception e)
						{
							
						}
					}
				}
			}
			catch(InvalidSettingsException e){
				IOException ioe = new IOException(e.getMessage());
			    ioe.initCause(e);
			    throw ioe;
			}
	    }

	    /**
	     * {@inheritDoc}
	     * @throws CanceledExecutionException 
	     * @throws IOException 
	     */
	    @Override
	    protected void saveInternals(final File nodeInternDir,
	            final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	    	// Writes the status flags and one view_0 sub-config holding the keys view, hview,
	    	// bview and aview, which are the keys loadInternals reads back.
	    	org.knime.core.node.config.Config config = new NodeSettings("BitVectorsToFingerPrint_internal");
	    	config.addString("status_setting", m_status);
	    	config.addBoolean("isrunning_setting", m_isRunning);
	    	config.addBoolean("iscanceled_setting", m_isCanceled);
	    	config.addBoolean("iscomplete_setting", m_isComplete);
	    	config.addBoolean("iserror_setting", m_isError);
	    	for(int viewNum=0; viewNum< 1; viewNum++)
	    	{
	    		org.knime.core.node.config.Config subConfig=config.addConfig("view_"+viewNum);
	    		if (viewText[viewNum]!=null)
	    		{
	    			// strip form-feed characters from the view text
	    			viewText[viewNum] = viewText[viewNum].replaceAll(""+(char)12,"");
		    		// The stripped text is also written back into viewText itself, not only into
		    		// the saved copy.
		    		subConfig.addString("view", viewText[viewNum]);
	    		}
	    		else
	    		{
	    			// Null texts are saved as empty strings, so loadInternals always finds a
	    			// string under each key.
	    			subConfig.addString("view", "");
	    		}
	    		subConfig.addBoolean("hview",viewTextIsHTML[viewNum]);
	    		if (beforeViewText[viewNum]!=null)
	    		{
		    		subConfig.addString("bview", beforeViewText[viewNum]);
	    		}
	    		else
	    		{
	    			subConfig.addString("bview","");
	    		}
	    		if (afterViewText[viewNum]!=null)
	    		{
		    		subConfig.addString("aview", afterViewText[viewNum]);
	    		}
	    		else
	    		{
	    			subConfig.addString("aview","");
	    		}
	    	}
	    	Config settings = config;
	    	File f = new File(nodeInternDir, "internalData.xml");
	    	FileOutputStream fos = new FileOutputStream(f);
	    	config.saveToXML(fos);
	    }

	}
