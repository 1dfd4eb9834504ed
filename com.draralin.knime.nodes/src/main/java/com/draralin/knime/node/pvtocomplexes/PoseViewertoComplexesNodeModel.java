/*
 * Runs the Python script pv_to_complexes.py on the Maestro structures of one input column and
 * turns the .mae files it writes into a one-port output table of MaestroCell values. execute first
 * checks the license, the "temp.dir" preference and the DRARALIN variable, then writes either one
 * input file for all rows or one file per row. A worker thread runs the script while a second
 * thread watches it and refreshes the views; both share the procs, stream and view arrays that are
 * handed to MAEFileUtils helpers. After the worker is joined, execute reads the output CTs and
 * places the CT column the same way configure does. Settings go through saveSettingsTo and
 * loadValidatedSettingsFrom, and the run status goes through saveInternals and loadInternals.
 */
package com.draralin.knime.node.pvtocomplexes;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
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
import java.util.Vector;

import org.knime.core.data.DataCell;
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

/**
 * This is the model implementation of PoseViewertoComplexes.
 */
public class PoseViewertoComplexesNodeModel extends SchroNodeModel {
	
  /**
   * Set to this in the constructor so that the anonymous Thread subclasses in execute, where this
   * means the thread, can still pass the model itself to thisObj.m_columnName and to
   * MAEFileUtils.checkAndUpdateViews.
   */
  PoseViewertoComplexesNodeModel thisObj=null;
	static String nodeName = "PoseViewertoComplexes";
	/**
	 * Returns the current time for log lines, using the pattern hours:minutes:seconds followed by
	 * month.day.year; if building or using that pattern throws, it falls back to the default
	 * locale format with a short date and a long time.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		}
		catch( Exception ex ) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}
  /**
   * Two process slots: slot 0 holds the single run over all rows and slot 1 holds the current
   * per-row run; procs and the per-slot flag arrays below are indexed by these slot numbers.
   */
  static int NUM_PROCS = 2;
	Process[] procs = new Process[NUM_PROCS];
  boolean[] useWinRun = new boolean[NUM_PROCS];
  boolean[] useWinSh = new boolean[NUM_PROCS];
  boolean[] useWinNothing = new boolean[NUM_PROCS];
  {
    useWinSh[0]= false;
    useWinNothing[0]= false;
    useWinSh[1]= false;
    useWinNothing[1]= false;
  }
  /**
   * Per process slot, whether the executable has a view that reads from its stream; handed to
   * reloadProc and the view-update helpers, and false for both slots here.
   */
  boolean[] executableHasViewThatReadsFromStream = new boolean[NUM_PROCS];
  {
    executableHasViewThatReadsFromStream[0] = false;
    executableHasViewThatReadsFromStream[1] = false;
  }
  
  /**
   * Per-view index arrays that are handed to the MAEFileUtils view helpers; they have length zero,
   * so the reset loops in execute never write into them.
   */
  int[] viewStreamFromExec=new int[0];
  int[] addToViewStreamFromExec=new int[0];
  
  int[] viewStream=new int[0];
  int[] addToViewStream=new int[0];
  int[] addToViewStreamViewNumber=new int[0]; /* 0 indicates view for primary out, greater than 0 indicates additional out */
  
  boolean[] viewIsStream=new boolean[0];
  boolean[] addToViewIsStream=new boolean[0];
  
  File[] viewFiles=new File[0];
  File[] addToViewFiles=new File[0];
  
  /* This routine clears the process with procNum from Open Views */
  public void clearProc( int procNum ){
    boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
    if( shouldNotify ) {
      notifyViews(this);
    }
  }
  /* This routine reloads the process with procNum to the Open Views */
  public void reloadProc( int procNum ){
    MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
  }
	
  
	/**
	 * Name of the input column whose structures are sent to the script; configure clears it when
	 * the input spec lacks that column and then picks the first column compatible with
	 * MaestroValue.
	 */
	static String CFG_COLUMN_NAME = "column_name";
	String m_columnName = "";
  
  /**
   * File name (without directory) of the current input file; the part before its last "." is the
   * base name of the script's output file and the prefix for temp-file deletion, e.g. "x_in_7.mae"
   * gives output "x_in_7-out.mae".
   */
  String m_fn_columnName = "";
  
	/**
	 * When true the script runs once per input row on its own file; when false it runs once on a
	 * single file that holds every row.
	 */
	static String CFG_FOR_EACH_ROW = "for_each_row";
	boolean m_forEachRow = false;
	/**
	 * Saved and loaded with the settings, but execute overwrites it with a fresh random name at
	 * the start of each run, and the per-row file names are built from that name.
	 */
	static String CFG_JOB_NAME = "jobname";
	public String m_jobname = "";
  
	/**
	 * The three output modes: include keeps all input columns and appends the CT column, update
	 * puts the CT column in place of the selected column, and nothing else set means the table
	 * holds only the CT column; execute and configure switch update on when all three are false.
	 */
	static String CFG_OUTPUT_INCLUDE = "output_include";
	boolean m_outputInclude = false;
	static String CFG_OUTPUT_UPDATE = "output_update";
	boolean m_outputUpdate = true;
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	boolean m_outputJustOutput = false;
	

	public static NodeLogger logger = NodeLogger
			.getLogger(PoseViewertoComplexesNodeModel.class);

  /**
   * Script name; execute passes the same literal string to prepareScriptCmd and
   * loadFileToScriptTempIfNotExists.
   */
  public static final String PV_TO_COMPLEXES_SCRIPT = "pv_to_complexes.py";

  /**
   * With zero views and zero additional views, every view array below has length zero and every
   * loop over NUM_VIEWS or NUM_ADD_VIEWS runs no times; the two executable stream slots match the
   * two process slots.
   */
  private static final int NUM_VIEWS = 0;
  private static final int NUM_ADD_VIEWS = 0;
  private static final int NUM_EXE_IN_STREAM = 2;
  /**
   * Per view, whether its text is written to the log by MAEFileUtils.logViewsOnError when a run
   * fails.
   */
  public boolean[] viewShouldLogOnError = new boolean[NUM_VIEWS];
  
  /** When using a dataViewer, this boolean indicates if the output is html or java AWT */
  public boolean[] viewTextIsHTML = new boolean[NUM_VIEWS];
  /** The view text before any newer view for display in view in panel */
  public String[] beforeViewText = new String[NUM_VIEWS];
  /** The current view text for display in view in panel */
  public String[] viewText = new String[NUM_VIEWS];
  /** The view text that comes after any newer view for display in view in panel */
  public String[] afterViewText = new String[NUM_VIEWS];
  /** When a node finishes running, this is set to the end time of the execution */
  public long m_endOfExecutionTime = 0;
  /** the First InputStream from the JFrame Thread to populate the view */
  public InputStream[] viewFilesIS = new InputStream[NUM_VIEWS]; /* one for each executable that has a view */
  /** the Second InputStream from the JFrame Thread to populate the view */
  public InputStream[] viewFilesIS2 = new InputStream[NUM_VIEWS]; /* one for each executable that has a view */
  /** the Additional First InputStream from the JFrame Thread to populate the Additional view */
  public InputStream[] addToViewFilesIS = new InputStream[NUM_ADD_VIEWS]; /* one for each executable that has a view */
  /** the Additional Second InputStream from the JFrame Thread to populate the Additional view */
  public InputStream[] addToViewFilesIS2 = new InputStream[NUM_ADD_VIEWS]; /* one for each executable that has a view */
  /** the process's input stream for out of the main command */
  public InputStream[] execISout = new InputStream[NUM_EXE_IN_STREAM];
  /** the process's input stream for err of the main command */
  public InputStream[] execISerr = new InputStream[NUM_EXE_IN_STREAM];
	/**
	 * One-element arrays so that the anonymous threads in execute and the monitor helper can read
	 * and replace the current monitor thread and the last process; execute sets both back to null
	 * around the worker run.
	 */
	Thread[] m_thread = new Thread[1];
	public Process[] m_procArr = new Process[1];
	/**
	 * Constructor for the node model.
	 */
	protected PoseViewertoComplexesNodeModel() {

		// One input port and one output port; the loop below runs no times because NUM_VIEWS is
		// zero.
		super(1, 1);
    for( int i = 0; i < NUM_VIEWS; i++ ) {
      beforeViewText[i] = "";
      viewText[i] = "";
      afterViewText[i] = "";
      viewShouldLogOnError[i] = false;
      viewTextIsHTML[i] = false;
    }
    m_thread[0] = null;
    m_procArr[0] = null;
    thisObj=this;
	}


	/**
	 * Runs the script and builds the output table in this order: precondition checks, input file
	 * writing, worker and monitor threads, join, cancel or error exits, column layout, reading the
	 * output, and row assembly. All temp readers and files collected on the way are released on
	 * cancel, on error and on success, with files deleted only when the "delete.temp" preference
	 * is set.
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		
    // One map for the single input table, filled by writeTypeToFileFromColumn while it writes the
    // single-run input file.
    HashMap[] smilesColToMolCol = new HashMap[1];
    for( int a = 0; a < 1; a++ ) {
      smilesColToMolCol[a]=new HashMap();
    }
    
    String newline = MAEFileUtils.newline;
    
    // Clears the base-class job list so that waitForAllJobIds after the per-row loop waits only on
    // jobs from this run.
    allJobIdsToWaitFor.removeAllElements();
    
    // Every temp file and reader opened during the run is added here so the cleanup paths can
    // close and delete them in one call.
    Vector<File> allTempFiles = new Vector<File>();
    Vector<Reader> allTempReaders = new Vector<Reader>();
    
    /** first, make sure license is set correctly */
    if( !com.draralin.workbench.ui.DraralinUIPlugin.getHasLicense() ) {
      throw new Exception("License is not correctly set");
    }
    
    String tmpDirStrF = null;
    File tmpDirF = null;
    
    /** second, make sure temporary directory exists */
    {
      com.draralin.workbench.ui.DraralinUIPlugin draralinUIPlugin =
      com.draralin.workbench.ui.DraralinUIPlugin.getDefault();
      // Every input and output file lives in this directory and the script is started with it, so
      // a missing or non-directory path stops the run before anything is written.
      tmpDirStrF = draralinUIPlugin.getPreferenceStore().getString("temp.dir");
      tmpDirF = new File(tmpDirStrF);
      if( !(tmpDirF.exists() && tmpDirF.isDirectory()) ) {
        throw new Exception( "Temporary Directory '" + tmpDirStrF + 
        "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
      }
    }
    
    // Clears the view text of the previous run; no iterations, since NUM_VIEWS is zero.
    for( int a = 0; a < NUM_VIEWS; a++ ) {
      beforeViewText[a] = "";
      viewText[a] = "";
      afterViewText[a] = "";
      viewTextIsHTML[a] = false;
    }
    
    /* First, get the location of draralin: to find executables */
    String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
    // Without DRARALIN, the status is set to Error and the views are notified before throwing,
    // so the panel shows the failure.
    if( draralinVarTMP == null ) {
      FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
      m_isComplete = false;
      m_isCanceled = false;
      m_isRunning = false;
      m_isError = true;
      m_status = "Error";
      notifyViews(this);
      throw e;
    }
    String draralinVar = draralinVarTMP+MAEFileUtils.separator;
    
    boolean m_emptyTable = false;
    
    // With an empty input the script output is not required: the output-file check is skipped,
    // anyOutput starts true and the run ends with the warning "No output found".
    if( inData[0].getRowCount() == 0 ) {
      m_emptyTable = true;
    }
    
    // The same default as in configure, so that both methods build the same column layout when no
    // output mode was chosen.
    if( !m_outputInclude && !m_outputUpdate && ! m_outputJustOutput ) {
      m_outputUpdate = true;
    }
    
    boolean m_onlyIncludeInput = m_outputInclude;
    boolean m_replaceColumn = m_outputUpdate;
    
    // A new random five-character suffix per run keeps the per-row file names of one run apart
    // from those left by another run in the same temp directory.
    m_jobname = "pv_to_complexes_"+MAEFileUtils.randomAsciiString(5);
    boolean m_notForEachRow = !m_forEachRow;
    String tmpDirStr = tmpDirStrF;
    File tmpDir = tmpDirF;
    m_exec = exec;
    
    // cmdlines[0] is the single-run command and cmdlines[1] is rebuilt for each row; hasAllErrors
    // starts true and becomes false once any written row has no error.
    String[] cmdlines = new String[2];
    boolean[] hasErrors = new boolean[1];
    boolean[] hasAllErrors = new boolean[1];
    boolean[] hasErrorsForLine = new boolean[1];
    
    for( int i = 0; i < 1; i++ ) {
      hasErrors[i] = false;
      hasAllErrors[i] = true;
      hasErrorsForLine[i] = false;
    }
    for( int p = 0; p < NUM_PROCS; p++ ) {
      procs[p] = null;
    }
    for( int a = 0; a < NUM_VIEWS; a++ ) {
      viewStreamFromExec[a] = 0;
      viewStream[a] = 0;
      viewIsStream[a] = false;
      viewFiles[a] = null;
    }
    for( int a = 0; a < NUM_ADD_VIEWS; a++ ) {
      addToViewStreamFromExec[a] = 0;
      addToViewStream[a] = 0;
      addToViewStreamViewNumber[a] = 0;
      addToViewFiles[a] = null;
      addToViewIsStream[a] = false;
    }
    
    // Base command for the script; only bare file names are appended below, and MAEFileUtils.exec
    // is called with tmpDir, where the input files are written and the output files are looked
    // for.
    String baseCommand = MAEFileUtils.prepareScriptCmd("pv_to_complexes.py");
    cmdlines[0] = baseCommand;
    
    // If the selected column is not found, the single-run file is written from column 0 instead.
    int columnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
    if( columnIndex < 0 ) {
      columnIndex = 0;
    }
    
    final int columnIndexCopy = columnIndex;
    
    File inputFile = null;
    
    /* When NOT running for each row, all rows are written to a single input file */
    if( m_notForEachRow ) {
      // A uniquely named temp .mae file in tmpDir, also registered for deletion when the JVM exits
      // and for cleanup through allTempFiles.
      inputFile=File.createTempFile("PoseViewertoComplexes_in_", ".mae", tmpDir);
      inputFile.deleteOnExit();
      allTempFiles.add(inputFile);
      
      if( inputFile == null ) {
        m_fn_columnName = "";
      }
      else {
        m_fn_columnName = inputFile.getName();
      }
    }
    
    long prevWriteTime = System.currentTimeMillis();
    HashMap<String,String> keyToTitle=null;
    
    if( m_notForEachRow ) {
      logger.info("Preparing input file '"+inputFile.getAbsolutePath()+"'");
      // Writes the selected column of every input row into the one input file; the worker thread
      // later runs the script on it.
      MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0], 
      columnIndex, keyToTitle, false, 
      m_exec, 
      smilesColToMolCol[0],m_columnName);
      logger.info("Finished preparing file time "+((System.currentTimeMillis()-prevWriteTime)/1000.0)+" seconds");
    }
    
    // Appends the input name and the output name, two spaces each; e.g. input
    // "PoseViewertoComplexes_in_42.mae" gives output "PoseViewertoComplexes_in_42-out.mae", the
    // exact name checked and read after the run. In per-row mode m_fn_columnName is still empty
    // here, and cmdlines[0] is never run.
    cmdlines[0] = cmdlines[0]+"  "+m_fn_columnName;
    cmdlines[0] = cmdlines[0]+"  "+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"-out.mae";
    
    // Makes sure the script is in the script temp location before any process starts.
    MAEFileUtils.loadFileToScriptTempIfNotExists("pv_to_complexes.py", logger);
    
    final BufferedDataTable[] finData = inData;
    
    // The worker thread cannot throw checked exceptions out of run, so it stores an IOException
    // here and execute rethrows it after the join.
    final IOException[] execError = new IOException[1];
    /** This is the main action of the script, it runs in its own thread */
    final Thread execThread = new Thread() {
      public void run() {
        
        try {
          Process proc = null;
          int m_rowNumber = 1;
          if( m_notForEachRow ) {
            
            long startTime = System.currentTimeMillis();
            
            logger.info(getDateString()+": Running cmdline[0]='="+cmdlines[0]+"'");
            
            // The process is kept in procs[0] so the views and the monitor can reach it while it
            // runs; a cancel seen after waitFor returns from run before m_procArr[0] is set.
            proc = MAEFileUtils.exec(cmdlines[0], null, tmpDir);
            
            procs[0] = proc;

            proc.waitFor();

            if( m_isCanceled ) {
              return;
            }

            logger.info("Completed time "+getElapsedTime(startTime));
            
          }
          
          // For row N (counting from 1) this writes <jobname>_in_N.mae and asks for
          // <jobname>_N-out.mae, e.g. row 3 of job "pv_to_complexes_abcde" gives
          // "pv_to_complexes_abcde_in_3.mae" and "pv_to_complexes_abcde_3-out.mae"; the reading
          // loop later expects those numbers to run on from 1 without gaps.
          if( m_forEachRow ) {
            
            m_exec.setProgress(0.0);
            
            m_rowNumber = 1;
            {
              logger.info("Starting to execute "+finData[0].getRowCount()+" Rows...");
              long prevAllTime = System.currentTimeMillis();
              
              RowIterator ri = finData[0].iterator();
              while( ri.hasNext() ) {
                DataRow dr = ri.next();
                
                long prevTime = System.currentTimeMillis();
                
                cmdlines[1] = baseCommand;
                
                File rowInputFile = 
                new File(tmpDir+MAEFileUtils.separator+m_jobname+"_in_"+m_rowNumber+".mae");
                rowInputFile.deleteOnExit();
                
                m_fn_columnName = rowInputFile.getName();
                
                long prevRowWriteTime = System.currentTimeMillis();
                
                logger.info("Preparing input file '"+rowInputFile.getAbsolutePath()+"'");
                
                HashMap<String,String> rowKeyToTitle=null;
                
                {
                  
                  // Looks the column up by name for every row, unlike the single-run path, which
                  // falls back to column 0 when the name is not found.
                  int colNum = finData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
                  
                  MAEFileUtils.writeInputFileForCell(rowInputFile, finData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType(), dr.getCell(colNum), -1, m_rowNumber, dr, rowKeyToTitle, false);

                }
                
                logger.info("Finished preparing file time "+((System.currentTimeMillis()-prevRowWriteTime)/1000.0)+" seconds");
                
                cmdlines[1] = cmdlines[1]+"  "+m_fn_columnName;
                cmdlines[1] = cmdlines[1]+"  "+m_jobname+"_"+m_rowNumber+"-out.mae";
                
                logger.info("Row #"+m_rowNumber+": "+getDateString()+" cmdline='"+cmdlines[1]+"'");
                proc = MAEFileUtils.exec(cmdlines[1], null, tmpDir);
                // Order matters: the previous row's process is detached from the views, the new
                // one is stored in slot 1, and only then is reloadProc called, because it reads
                // procs[1].
                clearProc(1);
                
                procs[1] = proc;
                
                reloadProc(1);
                
                proc.waitFor();
                
                logger.info("Row #"+m_rowNumber+" complete in "+((System.currentTimeMillis()-prevTime)/1000.0)+" seconds");
                
                if( m_exec != null ) {
                  // Progress is rows done over total rows, e.g. row 3 of 12 gives 0.25.
                  m_exec.setProgress(((double)m_rowNumber)/((double)finData[0].getRowCount()));
                }
                
                MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
                
                // A cancel from either the execution context or the m_isCanceled flag marks the
                // run canceled and leaves the loop, so later rows are not run; execute then sees
                // m_isCanceled and throws "Canceled".
                boolean isCan = false;
                try {
                  if( m_exec != null ) {
                    m_exec.checkCanceled();
                  }
                  if( m_isCanceled ) {
                    isCan = true;
                  }
                }
                catch( CanceledExecutionException cee ) {
                  isCan = true;
                }
                if( isCan ) {
                  m_isRunning = false;
                  m_status = "Canceled";
                  m_isCanceled = true;
                  notifyViews(this);
                  beforeCanceledException();
                  break;
                }
                
                m_rowNumber++;
              }
              
              {
                // Waits for any jobs registered in allJobIdsToWaitFor before the total time is
                // logged and the thread ends.
                MAEFileUtils.waitForAllJobIds(allJobIdsToWaitFor, logger, m_exec, tmpDir);
              }
              
              logger.info("All Rows Completed Total time: "+(((double)(System.currentTimeMillis()-prevAllTime)/1000.0))+" seconds");
              
            }
          }
          
          /* m_procArr at the end will have the most recently run exec */
          m_procArr[0] = proc;
          
        }
        catch( IOException ioe ) {
          ioe.printStackTrace();
          execError[0] = ioe;
        }
        catch( InterruptedException ie ) {
          ie.printStackTrace();
        }
        
      }
    };
    
    // Drops view text and view streams of any earlier run before the worker starts; with zero
    // views these loops run no times.
    for( int i = 0; i < NUM_VIEWS; i++ ) {
      viewText[i] = "";
    }
    for( int i = 0; i < NUM_VIEWS; i++ ) {
      viewFilesIS[i] = null;
      viewFilesIS2[i] = null;
    }
    
    for( int i = 0; i < NUM_ADD_VIEWS; i++ ) {
      addToViewFilesIS[i] = null;
      addToViewFilesIS2[i] = null;
    }
    
    // The running status is set and published before the worker starts, so the views already show
    // "Running..." while the script runs.
    m_isComplete = false;
    m_isRunning = true;
    m_isCanceled = false;
    m_isError = false;
    m_status = "Running...";
    notifyViews(this);
    
    execThread.start();
    
    /* watches the running process and keeps the views updated */
    m_stopThread[0] = false;
    // The monitor gets m_stopThread and m_thread so that
    // MAEFileUtils.waitForExecThreadAndUpdateViews can be told to stop and can see its own slot.
    m_thread[0] = new Thread() {
      public void run() {
        
        MAEFileUtils.waitForExecThreadAndUpdateViews( //
          m_procArr, //
          execThread, //
          viewIsStream, viewStream, //
          viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, //
          beforeViewText, afterViewText, //
          procs, //
          addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, //
          addToViewStream, addToViewStreamViewNumber, //
          execISout, execISerr, //
          executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, //
          viewText, //
          logger, thisObj, m_stopThread, m_thread, tmpDir
          );
      }
    };
    {
      // m_procArr[0] is cleared before the monitor starts; the worker stores its last process
      // there only when it finishes.
      m_procArr[0] = null;
    }
    m_thread[0].start();
    try {
      // Blocks until the worker ends; any Throwable from join is dropped and execution continues
      // to the status checks below.
      execThread.join();
    }
    catch( Throwable t ) {
      
    }
    m_thread[0] = null;

    {
      m_procArr[0] = null;
    }

    
    // One last view refresh after the worker has ended, so output written at the end of the last
    // process is not missed.
    MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
    
    // Cancel path: readers and view streams are closed and, when "delete.temp" is set, files with
    // the input file's base name and the registered temp files are deleted before "Canceled" is
    // thrown.
    if( m_isCanceled ) {
      MAEFileUtils.clearReaders(allTempReaders);

      MAEFileUtils.closeAllViewInputStreams( 
      viewFilesIS, viewFilesIS2, 
      addToViewFilesIS, addToViewFilesIS2, 
      execISout, execISerr);
      {
        if( com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean( "delete.temp" ) ) {
          
          logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"'");
          
          MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName,"."), tmpDir);
          MAEFileUtils.clearFiles(allTempFiles);
        }
      }
      beforeCanceledException();
      throw new Exception("Canceled");
    }
    // An IOException from the worker ends the run as an error only after the temp resources are
    // released.
    if( execError[0] != null ) {
      releaseTempResources(allTempReaders, tmpDir, allTempFiles);
      setStatus(Status.ERROR);
      throw execError[0];
    }
    
    /* from here on */
    boolean[] redoDataTableSpec = new boolean[1];
    // Set to true in both modes so that populateOutputDataTables rebuilds the table spec from the
    // creators after finishPopulatingAllPropertiesMaestro has added the property columns.
    BufferedDataTable[] outputBT = new BufferedDataTable[1];
    
    /* the i-th vector of dataColumnSpecCreators is used to make the dataTable[i] */
    Vector[] dataColumnSpecCreators = new Vector[1];
    for( int a = 0; a < 1; a++ ) {
      dataColumnSpecCreators[a] = new Vector();
    }
    DataColumnSpecCreator dcsc = null;
    
    /** Used for the CTs from the script */
    BufferedReader outReader = null;
    File outFile = null;
    
    int dcscPlaceNotForEach = -1;
    
    HashSet<String> allPropsNotForEach = new HashSet<String>();
    boolean finishedNotForEach = false;
    // In single-run mode a non-empty input must have produced the -out.mae file; the throw inside
    // the try is caught by the catch below, so any exception in this block ends with the same "not
    // found" message.
    if( m_notForEachRow ) {
      try {
        if( !m_emptyTable && 
        !(new File(tmpDir+MAEFileUtils.separator+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"-out.mae").exists()) ) {
          m_isComplete = false;
          m_isCanceled = false;
          m_isRunning = false;
          m_isError = true;
          m_status = "Error";
          
          JobHostManager.checkScriptsVariable( logger );
          if( m_thread[0] != null && m_thread[0].isAlive() ) {
            m_thread[0].join();
          }
          
          notifyViews(thisObj);
          
          MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
          throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName,".") + "-out.mae" + "' not found");
        }
      }
      catch( Exception ex ) {
        JobHostManager.checkScriptsVariable( logger );
        m_isComplete = false;
        m_isCanceled = false;
        m_isRunning = false;
        m_isError = true;
        m_status = "Error";
        if( m_thread[0] != null && m_thread[0].isAlive() ) {
          m_thread[0].join();
        }
        
        notifyViews(thisObj);
        
        MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
        
        throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName,".") + "-out.mae" + "' not found");
      }
      
      // Builds the layout: the CT creator starts at index 0, and with include or update it is
      // taken out and put back, for update at the selected column's index and for include at the
      // end. E.g. input [A, S, B] with S selected gives [A, CT, B] at place 1 for update and [A,
      // S, B, CT] at place 3 for include; an input column already named "CT" that is kept is
      // renamed "CT_input".
      redoDataTableSpec[0] = true;
      {
        dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
        
        DataColumnSpecCreator notForEachDcsc = dcsc;
        
        {
          dcscPlaceNotForEach = dataColumnSpecCreators[0].size();
          
          dataColumnSpecCreators[0].add(notForEachDcsc);
          
          if( m_onlyIncludeInput || m_replaceColumn ) {
            DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
            int colPlaceTmp = -1;
            if( m_columnName != null ) {
              colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
            }
            for( int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++ ) {
              String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();
              if( !m_onlyIncludeInput && colPlaceTmp == inDataVal ) {
                
                dataColumnSpecCreators[0].add(dcscTmp);
              }
              else {
                /* add the previous column right there */
                {
                  DataColumnSpecCreator tmpDCSP;
                  dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(inDataVal)));
                  if( oldColumnName.equals("CT") ) {
                    tmpDCSP.setName(oldColumnName+"_input");
                  }
                }
                
              }
            }
            if( m_onlyIncludeInput ) {
              /* the output column goes at the end of the row */
              colPlaceTmp = dataColumnSpecCreators[0].size();
              
              dataColumnSpecCreators[0].add(dcscTmp);
            }
            
            dcscPlaceNotForEach = colPlaceTmp;
            
          }
        }
      }
      
    }
    
    int dcscPlaceForEach = -1;
    HashSet<String> allPropsForEach = new HashSet<String>();
    boolean finishedForEach = false;
    // Per-row mode builds the same layout as the single-run block above and records the CT
    // column's place in dcscPlaceForEach.
    if( m_forEachRow ) {
      redoDataTableSpec[0] = true;
      {
        DataColumnSpecCreator forEachDcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
        {
          dcscPlaceForEach = dataColumnSpecCreators[0].size();
          
          dataColumnSpecCreators[0].add(forEachDcsc);
          
          if( m_onlyIncludeInput || m_replaceColumn ) {
            DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
            int colPlaceTmp = -1;
            if( m_columnName != null ) {
              colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
            }
            for( int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++ ) {
              String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();
              if( !m_onlyIncludeInput && colPlaceTmp == inDataVal ) {
                
                dataColumnSpecCreators[0].add(dcscTmp);
              }
              else {
                /* add the previous column right there */
                {
                  DataColumnSpecCreator tmpDCSP;
                  dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(inDataVal)));
                  if( oldColumnName.equals("CT") ) {
                    tmpDCSP.setName(oldColumnName+"_input");
                  }
                }
                
              }
            }
            if( m_onlyIncludeInput ) {
              /* the output column goes at the end of the row */
              colPlaceTmp = dataColumnSpecCreators[0].size();
              
              dataColumnSpecCreators[0].add(dcscTmp);
            }
            
            dcscPlaceForEach = colPlaceTmp;
            
          }
        }
      }
      
    }

    // In single-run mode the first input row is skipped both here and for the row keys below, so
    // the first output CT is paired with the second input row.
    RowIterator ri = inData[0].iterator();
    if( m_notForEachRow && ri.hasNext() ) {
      /* skip the first input row */
      ri.next();
    }

    String currentUid = null;
    String currentRowId = null;
    /** The current input row, used when m_onlyIncludeInput || m_replaceColumn is selected */
    DataRow currentDataRow = null;

    BufferedDataContainer[] bdc = new BufferedDataContainer[1];
    DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
    // Creates the output container(s) from the creators built above, before any row is added.
    MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
    int rowID = 0;
    int colID = 0;
    
    long prevOutputTime = System.currentTimeMillis();
    logger.info("Preparing output");
    
    if( !m_emptyTable && m_notForEachRow ) {
      try {
        outFile = new File(tmpDir+MAEFileUtils.separator+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"-out.mae");
        outReader =
        new BufferedReader(new 
        FileReader(outFile));

        allTempReaders.add(outReader);

      }
      catch( Exception ex ) {
        
        if( m_thread[0] != null && m_thread[0].isAlive() ) {
          m_thread[0].join();
        }
        
        exec.setProgress(1.0, "Error parsing input");
        
        MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
        
        throw ex;
      }
      
    }
    // Iterator over the CTs in the single-run output file, created only when the file was opened.
    Iterator allCts = null;
    if( m_notForEachRow && outReader != null ) {
      allCts = MAEFileUtils.parseBufferReaderForCTsIterator( //
      exec, outReader, outFile, //
      true, true, //
      1, 100000 //
      );
    }
    
    // Per-row output files are read as 1, 2, 3, ...; reading stops at the first number with no
    // file, so if file 2 is missing, files 3 and later are not read even if they exist.
    int fileNumber = 1;
    String fileNumberString = String.format("%d", new Integer(fileNumber));
    
    // An empty input skips the loop entirely; anyOutput then already holds true, so the "Output
    // files not found" error is not raised.
    boolean continueToNextRow = !m_emptyTable;
    
    boolean anyOutput = m_emptyTable;
    rowID = 0;
    colID = 0;
    
    /** Output row keys follow the input row keys; generated keys are made unique */
    RowIterator keyRowIterator = null;
    // Row keys already written; input keys are unique within a KNIME table, so only generated keys
    // can hit this set.
    HashSet<String> allRowKeys = new HashSet<String>();
    if( inData.length > 0 ) {
      
      keyRowIterator = inData[0].iterator();
      
      if( m_notForEachRow && keyRowIterator != null && keyRowIterator.hasNext() ) {
        keyRowIterator.next();
      }
    }
    
    
    while( continueToNextRow ) {

      hasErrorsForLine[0] = false;

      DataRow keyDataRow = null;
      
      if( keyRowIterator != null ) {
        
        if( keyRowIterator.hasNext() ) {
          keyDataRow = keyRowIterator.next();
        }
        
      }
      
      
      RowKey rk = null;
      {
        // Uses the matching input row's key while input rows remain, otherwise "Row" plus rowID,
        // moving rowID up until the key is unused; e.g. with rowID 2 and "Row2" already used,
        // "Row3" is tried next.
        rk = keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row" + rowID);
        while( allRowKeys.contains(rk.toString()) ) {
          
          rowID++;
          rk = keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row" + rowID);
          
        }
        allRowKeys.add(rk.toString());
      }
      
      Vector allDataCells = new Vector();
      
      // Each parsed CT becomes one MaestroCell and adds its property names to allPropsNotForEach;
      // when the CTs run out the loop ends, and the collected properties are added to the layout
      // once, at the CT column's place, guarded by finishedNotForEach.
      if( m_notForEachRow ) {
        try {

        if( allCts.hasNext() ) {

          Object cellStr = allCts.next();
          
          MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allPropsNotForEach, m_exec, logger, tmpDirF, allTempFiles);
          
          allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),null,logger));

        }
        else {
          /** write out property stuff */
          continueToNextRow = false;
          
          if( !finishedNotForEach ) {
            MAEFileUtils.finishPopulatingAllPropertiesMaestro( 
            allPropsNotForEach, 
            redoDataTableSpec, 0, 
            dataColumnSpecCreators, 
            dcscPlaceNotForEach);
            finishedNotForEach = true;
          }
          
        }
        }
        catch( Exception ex ) {
          logger.error("Exception: message='"+ex.getMessage()+"'");
          
          releaseTempResources(allTempReaders, tmpDir, allTempFiles);
          setStatus(Status.ERROR);
          throw ex;
        }
      }

      if( m_forEachRow ) {
        try {
          {
            // Reads the whole per-row output file into one string, line by line with the platform
            // newline, and closes the reader right away; it is also registered in allTempReaders
            // for the cleanup paths.
            if( new File(tmpDir+MAEFileUtils.separator+m_jobname+"_"+fileNumberString+"-out.mae").exists() ) {
              StringBuffer sb = new StringBuffer();
              File perRowFile = null;
              BufferedReader perRowReader = null;
              perRowReader =
              new BufferedReader(new 
              FileReader(perRowFile = new File(tmpDir+MAEFileUtils.separator+m_jobname+"_"+fileNumberString+"-out.mae")));

              allTempReaders.add(perRowReader);

              String line = null;
              while( (line = perRowReader.readLine()) != null ) {
                sb.append(line+newline);
              }
              perRowReader.close();
              
              String sbString = sb.toString();
              {
                int sbPlace = -1;
                if( (sbPlace=sbString.indexOf("s_m_m2io_version")) >= 0 ) {
                  /* skip the m2io version header block */
                  int sbEndPlace = -1;
                  sbEndPlace = sbString.indexOf("}",sbPlace);
                  Object cellStr = sbString.substring(sbEndPlace+1).trim();
                  
                  MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allPropsForEach, m_exec, logger, tmpDirF, allTempFiles);
                  
                  allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),null,logger));
                }
                else {
                  Object cellStr = sb.toString();
                  MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allPropsForEach, m_exec, logger, tmpDirF, allTempFiles);
                  
                  allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),null,logger));
                }
                
              }
              
              // Moves on to the next file number only after a file was read, so the loop ends at
              // the first gap.
              fileNumber++;
              fileNumberString = String.format("%d", new Integer(fileNumber));
              
            }
            else {
              continueToNextRow = false;
              if( !finishedForEach ) {
                /** write out property stuff */
                MAEFileUtils.finishPopulatingAllPropertiesMaestro( 
                allPropsForEach, 
                redoDataTableSpec, 0, 
                dataColumnSpecCreators, 
                dcscPlaceForEach);
                finishedForEach = true;
              }
              
            }
          }
        }
        catch( java.lang.ArrayIndexOutOfBoundsException aibe ) {
          
          continueToNextRow = false;
          
          if( !finishedForEach ) {
            /** write out property stuff */
            MAEFileUtils.finishPopulatingAllPropertiesMaestro( 
            allPropsForEach, 
            redoDataTableSpec, 0, 
            dataColumnSpecCreators, 
            dcscPlaceForEach);
            finishedForEach = true;
          }
        }
        catch( java.lang.OutOfMemoryError ex ) {
          logger.error("OutOfMemoryError: message='"+ex.getMessage()+"'");
          
          releaseTempResources(allTempReaders, tmpDir, allTempFiles);
          setStatus(Status.ERROR);
          throw ex;
        }
        catch( Exception ex ) {
          logger.error("Exception: message='"+ex.getMessage()+"'");
          
          releaseTempResources(allTempReaders, tmpDir, allTempFiles);
          setStatus(Status.ERROR);
          throw ex;
        }
        
      }
      // The first cell is the new CT; its key picks the input row: a key that differs from
      // currentRowId moves to the next input row, while CTs with the same key share one input
      // row's cells. A missing cell always moves on, and if no input row is left the loop stops
      // and this CT is not written.
      if( (m_onlyIncludeInput || m_replaceColumn) && !allDataCells.isEmpty() ) {
        /* 1st one is the replace column */
        
        DataCell dataCell = (DataCell)(allDataCells.remove(0));
        
        if( !dataCell.isMissing() ) {
          
          String dataCellKey = MAEFileUtils.getKeyString(dataCell);
          if( currentRowId == null || !currentRowId.equals(dataCellKey) ) {
            /** assumes the row IDs match to check which column we need to go to */
            if( ri.hasNext() ) {
              currentDataRow = ri.next();
              // currentRowId comes from the output row key after stripping the title delimiter,
              // and that is the value compared with the next CT's key.
              currentUid = rk.toString();
              currentRowId = MAEFileUtils.stripTitleDelimiter(currentUid);
            }
          }
          
        }
        else {
          if( ri.hasNext() ) {
            currentDataRow = ri.next();
            currentUid = rk.toString();
            currentRowId = MAEFileUtils.stripTitleDelimiter(currentUid);
          }
          else {
            currentDataRow = null;
            continueToNextRow = false;
          }
        }
        
        
        if( currentDataRow != null ) {
          
          // Fills the row in the same order as the layout: update puts the CT where the selected
          // column was, and include copies every input cell and then appends the CT.
          int colPlace = -1;
          if( m_columnName != null ) {
            colPlace = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
          }
          
          for( int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++ ) {
            
            if( !m_onlyIncludeInput && inDataVal == colPlace ) {
              
              allDataCells.add(dataCell);
            }
            else {
              
              allDataCells.add(currentDataRow.getCell(inDataVal));
              
            }
          }
          
          if( m_onlyIncludeInput ) {
            
            allDataCells.add(dataCell);
            
          }
          
        }
        
        
      }
      
      // Cancellation is checked once per output row; a cancel releases the temp resources and
      // throws "Canceled" before this row is added.
      boolean isCan = false;
      try {
        exec.checkCanceled();
      }
      catch( CanceledExecutionException cee ) {
        isCan = true;
      }
      
      
      if( isCan ) {
        m_isRunning = false;
        m_status = "Canceled";
        m_isCanceled = true;
        notifyViews(thisObj);
        releaseTempResources(allTempReaders, tmpDir, allTempFiles);
        beforeCanceledException();
        throw new Exception("Canceled");
      }
      
      // The pass that finds no more output has already set continueToNextRow to false, so it adds
      // no row.
      if( continueToNextRow ) {
        
        anyOutput = true;
        
        // Copies the cells into an array in Vector order, which has to match the column order of
        // the container.
        DataCell[] dc = new DataCell[allDataCells.size()];
        int q = 0;
        
        {
          Enumeration en = allDataCells.elements();
          while( en.hasMoreElements() ) {
            
            dc[q] = (DataCell)en.nextElement();
            
            q++;
          }
        }
        
        DataRow row = null;
        {
          row = new DefaultRow(rk,dc);
        }
        bdc[0].addRowToTable(row);
        
        rowID++;
        
        if( hasErrorsForLine[0] ) {
          hasErrors[0] = true;
          
        }
        if( hasAllErrors[0] ) {
          if( !hasErrorsForLine[0] ) {
            hasAllErrors[0] = false;
          }
        }
      }
    }

    
    // Without any written row from a non-empty input, the run is marked as an error, the views are
    // notified and logged, and the resources are released before the throw.
    if( !anyOutput ) {
      
      JobHostManager.checkScriptsVariable( logger );
      m_isComplete = false;
      m_isCanceled = false;
      m_isRunning = false;
      m_isError = true;
      m_status = "Error";
      if( m_thread[0] != null && m_thread[0].isAlive() ) {
        m_thread[0].join();
      }
      
      notifyViews(thisObj);
      
      MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
      
      releaseTempResources(allTempReaders, tmpDir, allTempFiles);
      throw new Exception("Output files not found.");
    }
    
    logger.info("Finished preparing output"+": time "+(((double)(System.currentTimeMillis()-prevOutputTime)/1000.0))+
    " seconds");
    
    // Closes the container(s) and builds the final output table, rebuilding its spec because
    // redoDataTableSpec[0] was set to true.
    MAEFileUtils.populateOutputDataTables(
    outputBT, bdc, redoDataTableSpec, 
    allColumnSpecs, dataColumnSpecCreators, exec);
    
    MAEFileUtils.clearReaders(allTempReaders);

    MAEFileUtils.closeAllViewInputStreams( 
    viewFilesIS, viewFilesIS2, 
    addToViewFilesIS, addToViewFilesIS2, 
    execISout, execISerr);
    {
      if( com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean( "delete.temp" ) ) {
        
        logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"'");
        
        MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName,"."), tmpDir);
        MAEFileUtils.clearFiles(allTempFiles);
      }
    }
    // An empty input is not an error; the node only gets a warning.
    if( m_emptyTable ) {
      this.setWarningMessage("No output found");
    }
    exec.setProgress(1.0, "Finished");
    m_isRunning = false;
    m_status = "Finished";
    m_isComplete = true;
    notifyViews(this);
    
    // The context is dropped so no later call uses this run's progress monitor.
    m_exec = null;
    m_endOfExecutionTime = System.currentTimeMillis();
    
    return outputBT;
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void reset() {
	}

	/**
	 * Shared cleanup for the error and cancel exits: closes readers and view streams, and deletes
	 * files only when the "delete.temp" preference is on; the name prefix is m_fn_columnName up to
	 * its last ".", which in per-row mode is the last row's input file.
	 */
	private void releaseTempResources(Vector<Reader> readers, File tmpDir, Vector<File> files) {
    MAEFileUtils.clearReaders(readers);
    MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
    if( com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean( "delete.temp" ) ) {
      MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName,"."), tmpDir);
      MAEFileUtils.clearFiles(files);
    }
	}

	/**
	 * {@inheritDoc}
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		
		Vector<String> invalidSettingsStrings = new Vector<String>();
		
    // The same default as in execute, so the spec made here matches the table made at execution
    // time.
    if( !m_outputInclude && !m_outputUpdate && !m_outputJustOutput ) {
      
      m_outputUpdate = true;
    }
    
		boolean m_onlyIncludeInput = m_outputInclude;

		boolean m_replaceColumn = m_outputUpdate;
    
    String m_outColName = "CT";
		
	
		boolean m_notForEachRow = !m_forEachRow;
		
		// Clears a saved name that the current input spec does not have, so that the search below
		// can choose a column instead.
		if( inSpecs != null && inSpecs[0] != null && m_columnName != null ) {
			if( inSpecs[0].getColumnSpec(m_columnName) == null ) {
				m_columnName = null;
			}
		}
		
		if( m_columnName == null || m_columnName.trim().length() == 0 ) {
			
			for( int i = 0; i < inSpecs[0].getNumColumns(); i++ ) {

				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				
				if( dt.isCompatible(com.draralin.knime.type.maestro.MaestroValue.class) ) {
					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
				
			}
			
		}
		
		if( m_columnName == null || m_columnName.trim().length() == 0 ) {
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,"
			);
		}
		else if( inSpecs == null || inSpecs[0] == null || inSpecs[0].getColumnSpec(m_columnName) == null || !inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(com.draralin.knime.type.maestro.MaestroValue.class) ) {
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,"
			);
		}
		
		Vector[] dataColumnSpecCreators = new Vector[1];
		for( int i = 0; i < 1; i++ ) {
			dataColumnSpecCreators[i] = new Vector();
		}
		
		DataColumnSpecCreator dcsc = null;		
    
    
		if( inSpecs.length == 0 ) {

      DataColumnSpecCreator notForEachDcsc = null;

			if( m_notForEachRow ) {
				notForEachDcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
        dataColumnSpecCreators[0].add(notForEachDcsc);
			}

      DataColumnSpecCreator forEachDcsc = null;
			
      if( m_forEachRow ) {
        
				forEachDcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
        dataColumnSpecCreators[0].add(forEachDcsc);
							
      }

      if( m_onlyIncludeInput || m_replaceColumn ) {
        DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
        int colPlaceTmp = -1;
        if( m_columnName != null ) {
          colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
        }
        for( int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++ ) {
          String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
          if( !m_onlyIncludeInput && colPlaceTmp == inDataVal ) {
            
            dataColumnSpecCreators[0].add(dcscTmp);
          }
          else {
            /* add the previous column right there */
            {
              DataColumnSpecCreator tmpDCSP;
              dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));
              if( oldColumnName.equals("CT") ) {
                tmpDCSP.setName(oldColumnName+"_input");
              }
            }
          }
        }
        if( m_onlyIncludeInput ) {
          dataColumnSpecCreators[0].add(dcscTmp);
        }
        
      }

		}
		else {
			if( m_notForEachRow ) {
        
        
				// Exactly one of the two blocks below runs, since m_notForEachRow is the negation
				// of m_forEachRow.
				int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
        
				{
					/* carry over the ct_fields property of the input column */
					Hashtable<String,String> props = new Hashtable<String,String>();
					String oldProps = "";
					// oldProps stays "" when the column is not found, so the property is then set
					// to an empty string; when the input column has no ct_fields property, none is
					// set.
					if( oldColIdx >= 0 ) {
						oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
					}
					if( oldProps != null ) {
						props.put("ct_fields",oldProps);
					}
					DataColumnProperties dcp = new DataColumnProperties(props);
					dcsc.setProperties(dcp);
				}
				
			}
      
      if( m_forEachRow ) {
        
        int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
        dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
        
        {
          /* carry over the ct_fields property of the input column */
          Hashtable<String,String> props = new Hashtable<String,String>();
          String oldProps = "";
          if( oldColIdx >= 0 ) {
            oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
          }
          if( oldProps != null ) {
            props.put("ct_fields",oldProps);
          }
          DataColumnProperties dcp = new DataColumnProperties(props);
          dcsc.setProperties(dcp);
        }
        
      }

			// The same removal and re-insertion of the CT creator as in execute, so configure and
			// execute agree on the column order.
			if( m_onlyIncludeInput || m_replaceColumn ) {
				DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
				int colPlaceTmp = -1;
        if( m_columnName != null ) {
					colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
        }
				for( int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++ ) {
					String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
					if( !m_onlyIncludeInput && colPlaceTmp == inDataVal ) {
						
						dataColumnSpecCreators[0].add(dcscTmp);
					}
					else {
						/* add the previous column right there */
						{
							DataColumnSpecCreator tmpDCSP;
							dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));
							if( oldColumnName.equals("CT") ) {
								tmpDCSP.setName(oldColumnName+"_input");
							}
						}
						
					}
				}
				if( m_onlyIncludeInput ) {
					dataColumnSpecCreators[0].add(dcscTmp);
				}
				
			}

		}
    
		// Joins the messages with " and ", e.g. two messages X and Y give "X and Y".
		if( !invalidSettingsStrings.isEmpty() ) {
			String invString = "";
			Enumeration en = invalidSettingsStrings.elements();
			while( en.hasMoreElements() ) {
				String iS = (String)en.nextElement();
				if( en.hasMoreElements() ) {
					invString += iS+" and ";
				}
				else {
					invString += iS;
				}
			}
			
			throw new InvalidSettingsException(invString);
		}
		
		
		// One spec per output port; when no creators remain, dts[0] stays null.
		DataTableSpec[] dts = new DataTableSpec[1];
		
		for( int i = 0; i < 1; i++ ) {
			
			if( dataColumnSpecCreators[i].size() > 0 ) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
				
				{
					int j = 0;
					
					Enumeration en = dataColumnSpecCreators[i].elements();
					while( en.hasMoreElements() ) {
						/* dcsc is reused here */
						dcsc = (DataColumnSpecCreator)en.nextElement();
						
						allDataColumnSpecsForTable[j] = dcsc.createSpec();
						
						j++;
					}
				}
				
				dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
			}
		}
		
		/* from inSpecs to dts */
		return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addBoolean(CFG_FOR_EACH_ROW, m_forEachRow);
		settings.addString(CFG_JOB_NAME, m_jobname);
    
		settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
		settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
		settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
    
    settings.addString("draralin_plugin_version", 
    com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    
	}

	/**
	 * {@inheritDoc}
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		
    // Stays "" when the key is missing, and the node is then logged as created by an older plugin;
    // the version check only writes to the log and never rejects the settings.
    String loadedVersionString = "";
    
    try {
      loadedVersionString = settings.getString("draralin_plugin_version");
    }
    catch( Exception ex ) {
      
    }
    
    try {
      String currentVersionString = com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getBundle().getHeaders().get( "Bundle-Version" );
      
      if( loadedVersionString == null || loadedVersionString.
      toString().trim().length() == 0 ) {
        
        
        logger.info("Loading node created before Draralin nodes v10036, "+
        "current version='"+currentVersionString+"'");
      }
      /* if they are different, send an informational message */
      else {
        
        
        if( !currentVersionString.equals(loadedVersionString) ) {
          
        logger.info("Loading node created in previous version='"+
        loadedVersionString+"' current version='"+
        currentVersionString+"'");
        }
      }
    }
    catch( Exception ex ) {
      
    }
    
		// Each key is read in its own try, so a missing key keeps the field's current value
		// instead of failing the load.
		try {
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		}
		catch( Exception e ) {
		}
    
		try {
			m_forEachRow = settings.getBoolean(CFG_FOR_EACH_ROW);
		}
		catch( InvalidSettingsException ise ) {
		}
    
		try {
			m_jobname = settings.getString(CFG_JOB_NAME);
		}
		catch( InvalidSettingsException ise ) {
		}
    try {
      m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
    }
    catch( InvalidSettingsException ise ) {
    }
    
    try {
      m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
    }
    catch( InvalidSettingsException ise ) {
    }
    
    try {
      m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
    }
    catch( InvalidSettingsException ise ) {
    }
    
		// View text and run status are read in one try, so a missing key stops the reads that
		// follow it; with zero views only the status keys are read.
		try {
			for( int viewNum = 0; viewNum < NUM_VIEWS; viewNum++ ) {
				viewText[viewNum] = settings.getString("view_" + viewNum);
				beforeViewText[viewNum] = settings.getString("bview_" + viewNum);
				afterViewText[viewNum] = settings.getString("aview_" + viewNum);
				viewTextIsHTML[viewNum] = settings.getBoolean("hview_" + viewNum);
			}
      
      m_status = settings.getString("status_setting");
      m_isRunning = settings.getBoolean("isrunning_setting");
      m_isCanceled = settings.getBoolean("iscanceled_setting");
      m_isComplete = settings.getBoolean("iscomplete_setting");
      m_isError = settings.getBoolean("iserror_setting");
		}
		catch( InvalidSettingsException e ) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		
    String loadedVersionString = "";
    
    try {
      loadedVersionString = settings.getString("draralin_plugin_version");
    }
    catch( Exception ex ) {
      
    }
    
    try {
      String currentVersionString = com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getBundle().getHeaders().get( "Bundle-Version" );
      
      if( loadedVersionString == null || loadedVersionString.
      toString().trim().length() == 0 ) {
        
        
        logger.info("Validating node that was created before Draralin nodes v10036, "+
        "current version='"+currentVersionString+"'");
      }
      /* if they are different, send an informational message */
      else {
        
        
        if( !currentVersionString.equals(loadedVersionString) ) {
          
        logger.info("Validating node that was created in previous version='"+
        loadedVersionString+"' current version='"+
        currentVersionString+"'");
        }
      }
    }
    catch( Exception ex ) {
      
    }
    
		try {
			settings.getString(CFG_COLUMN_NAME);
		}
		catch( Exception e ) {
		}
    
		try {
			settings.getBoolean(CFG_FOR_EACH_ROW);
		}
		catch( InvalidSettingsException ise ) {
		}
    
		try {
			settings.getString(CFG_JOB_NAME);
		}
		catch( InvalidSettingsException ise ) {
		}
    
    try {
      settings.getString(CFG_OUTPUT_UPDATE);
    }
    catch( Exception ise ) {
    }
    
    try {
      settings.getString(CFG_OUTPUT_NOTHING);
    }
    catch( Exception ise ) {
    }
    
    try {
      settings.getBoolean(CFG_OUTPUT_INCLUDE);
    }
    catch( InvalidSettingsException ise ) {
    }
	}

	/**
	 * {@inheritDoc}
	 */
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		
		// Restores the run status, and per view its texts, from internalData.xml in the node's
		// internal directory; when the file is absent every field keeps its value. A bad per-view
		// entry is skipped, while a missing status key is thrown again as an IOException with the
		// original exception as its cause.
		try {
      File f = new File(internDir, "internalData.xml");
      if( f.exists() ) {
      
        FileInputStream fis = new FileInputStream(f );
        NodeSettingsRO config = NodeSettings.loadFromXML(fis );
        fis.close();
        m_status = config.getString("status_setting");
        m_isRunning = config.getBoolean("isrunning_setting");
        m_isCanceled = config.getBoolean("iscanceled_setting");
        m_isComplete = config.getBoolean("iscomplete_setting");
        m_isError = config.getBoolean("iserror_setting");
        
        for( int viewNum = 0; viewNum < NUM_VIEWS; viewNum++ ) {
          NodeSettingsRO ro = config;
          
          try {
            Config subConfig = ro.getConfig("view_" + viewNum);
            
            viewText[viewNum] = subConfig.getString("view");
            beforeViewText[viewNum] = subConfig.getString("bview");
            afterViewText[viewNum] = subConfig.getString("aview");
            viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
            
          }
          catch( Exception ex ) {
            
          }
        }
      }
		}
		catch( InvalidSettingsException e ) {
			final IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}

	}

	/**
	 * {@inheritDoc}
	 */
	protected void saveInternals(final File internDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		
		// Writes the same keys that loadInternals reads: the five status values and one sub-config
		// per view, with null texts saved as "" and form feeds removed from the view text.
		Config config = new NodeSettings("PoseViewertoComplexes_internal");
		
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		
		for( int viewNum = 0; viewNum < NUM_VIEWS; viewNum++ ) {
			
			Config subConfig = config.addConfig("view_" + viewNum);
			if( viewText[viewNum] != null ) {
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), ""); /* remove formfeeds */
				subConfig.addString("view", viewText[viewNum]);
			}
			else {
				subConfig.addString("view", "");
			}
			
			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
			
			if( beforeViewText[viewNum] != null ) {
				subConfig.addString("bview", beforeViewText[viewNum]);
			}
			else {
				subConfig.addString("bview", "");
			}
			
			if( afterViewText[viewNum] != null ) {
				subConfig.addString("aview", afterViewText[viewNum]);
			}
			else {
				subConfig.addString("aview", "");
			}
			
			
		}
		
		Config settings = config;
		File f = new File(internDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
		
		
	}
  
}
