/*
 * Writes each non-missing grid cell of the chosen input column to its own zip file. The target is
 * either one configured file name (with a row-number suffix when the table has more than one row)
 * or a per-row string column, optionally moved into a destination directory. When a target
 * directory cannot be used, the grids go to the temporary directory from the plugin preferences.
 * execute runs the writing in a worker thread and starts a second thread that hands that worker
 * and the view state to a shared helper. It then joins the worker, cleans up, and either rethrows
 * the worker's recorded error or reports completion. Settings are stored under the CFG_ keys,
 * while the run status flags go to a separate internal XML file.
 */
package com.draralin.knime.node.glidegridwriter;

import com.draralin.knime.type.glidegrid.GlideGridValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.def.StringCell;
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
 * This is the model implementation of GlideGridWriter.
 * This node writes the Glide grids of an input column to zip files.
 *
 */
public class GlideGridWriterNodeModel extends SchroNodeModel {
    
	/**
	 * Set to this model at the end of the constructor, so the anonymous thread classes in execute
	 * can reach the node and its settings; inside those classes a plain this names the thread
	 * object.
	 */
	GlideGridWriterNodeModel thisObj = null;
	static String nodeName = "GlideGridWriter";


	//-----------------------------
	static String getDateString()
	{
		// Formats the current time as hours:minutes:seconds followed by month.day.year.
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
		    return sdf.format(Calendar.getInstance().getTime());
		}
		catch(Exception ex)
		{
		}
		// Used only if building or applying the pattern above throws; it falls back to the default
		// locale format with a short date and a long time.
		return DateFormat.getDateTimeInstance(
				DateFormat.SHORT,
			    DateFormat.LONG).format(Calendar.getInstance().getTime());
	}
	//---------------------------
    Process[]procs=new Process[0];

    /**
     * Per-process flags sized to zero entries; the worker thread in execute starts no process, and
     * these arrays are only handed to the shared helper routines.
     */
    boolean[]useWinRun=new boolean[0];
    boolean[]useWinSh=new boolean[0];
    boolean[]useWinNothing=new boolean[0];

    boolean[]executableHasViewThatReadsFromStream=new boolean[0];

    /**
     * Stream and view index tables, also sized to zero and passed as they are to the helper calls
     * in clearProc, reloadProc and execute.
     */
    int[]viewStreamFromExec=new int[0];
    int[]addToViewStreamFromExec=new int[0];
    int[]viewStream=new int[0];
    int[]addToViewStream=new int[0];
    int[]addToViewStreamViewNumber=new int[0];
    boolean[]viewIsStream=new boolean[0];
    boolean[]addToViewIsStream=new boolean[0];

    File[]viewFiles=new File[0];
    File[]addToViewFiles=new File[0];
    
    //--------------------------------------------------------
    
    public void clearProc(
      int procNum)
    {
        // Hands all view and stream arrays to the shared helper for process procNum; the helper
        // returns whether anything shown in the views changed.
        boolean notifyNeeded =
          MAEFileUtils.clearProc(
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
            execISout,
            execISerr,
            logger,
            procNum);
        
        // Views are refreshed only when the helper reports a change, so clearing an already empty
        // process causes no repaint.
        if (notifyNeeded == true)
        {
          notifyViews(this);
        }
    }   
    

    //------------------------------------------------------------------------
    
    public void reloadProc(
      int procNum)
    {
        // Delegates to the shared helper with the same view arrays, plus the process array procs,
        // so the helper can rebuild the view contents for procNum.
        MAEFileUtils.reloadProc(
          viewFilesIS,
          viewFilesIS2,
          viewStreamFromExec,
          addToViewStreamFromExec,
          viewStream,
          addToViewStream,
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
          procs,
          procNum);
    }   
    
    //-----------------------------------------------------------------
    
    //Initiations for writer settings:
	static String[]m_allowedInputTypes =
		{"GlideGrid"};
	
	/**
	 * Each CFG_ constant is the settings key under which the field right after it is saved by
	 * saveSettingsTo and read back by loadValidatedSettingsFrom.
	 */
	static String CFG_INPUT_COLUMN_NAME = "column_name";
	/**
	 * Name of the input column holding the grids; configure replaces it with the column that
	 * validateSpecs accepts.
	 */
	String m_columnName = "";
	
	static String CFG_OUTPUT_FROM_COLUMN = "output_from_column";
	/**
	 * When true and file mode is off, each row's target name is read from column
	 * m_outputFileColumn.
	 */
	boolean m_outputFromColumn = false;
	
	static String CFG_OUTPUT_FILE_COLUMN = "output_file_column_name";
	/**
	 * configure resets this to the first string column when it is blank or missing from the input
	 * spec.
	 */
	String m_outputFileColumn = "";

	static String CFG_USE_DEST_PATH = "use_dest_path";
	/**
	 * Only applies in column mode: each row's file name is reduced to its last path part and
	 * placed under m_destPath.
	 */
	boolean m_useDestPath = false;
	
	static String CFG_DEST_PATH = "dest_path";
	String m_destPath = "";
	
	static String CFG_OUTPUT_FROM_FILE = "output_from_file";
	/**
	 * Defaults to true; execute tests file mode before column mode, so file mode wins if both
	 * flags are set.
	 */
	boolean m_outputFromFile = true;
	
	static String CFG_OUTPUT_FILE_NAME = "output_file_name";
	/**
	 * With a single input row this is the exact target, forced to end in .zip; with several rows a
	 * _rowNumber suffix is added.
	 */
	String m_outputFileName = "";
	
	static String CFG_OVERWRITE_OK = "overwrite_ok";
	/**
	 * When false, an existing target file cancels the whole run; when true, the file is deleted
	 * before writing.
	 */
	boolean m_overwriteOK = false;
	

    // the logger instance
    public static NodeLogger logger =
      NodeLogger.getLogger(GlideGridWriterNodeModel.class);
    
	  /**
	   * Per-view text and flag arrays, all of length zero; saveInternals and loadInternals would
	   * store one entry for each view.
	   */
	  public boolean[] viewShouldLogOnError = new boolean[0];
	  public boolean[] viewTextIsHTML = new boolean[0];
	  public String[] beforeViewText = new String[0];
	  public String[] viewText = new String[0];
	  public String[] afterViewText = new String[0];
	  /**
	   * Wall-clock time in milliseconds, set only when execute finishes without cancel or error.
	   */
	  public long m_endOfExecutionTime = 0;

    /**
     * Input streams for views and process output; the constructor sets them all to empty arrays,
     * and execute closes them through the helper after each run.
     */
    public InputStream[] viewFilesIS;  
    public InputStream[] viewFilesIS2;
    public InputStream[] addToViewFilesIS; 
    public InputStream[] addToViewFilesIS2;
    public InputStream[] execISout; 
    public InputStream[] execISerr;

    /**
     * One slot holding the view-update thread while execute runs; execute sets it back to null
     * after the worker has been joined.
     */
    Thread[] m_thread;
    /**
     * One slot shared with the view helper; execute keeps it null around the run, and the worker
     * also stores its process there, which is always null here.
     */
    public Process[] m_procArr;    
    
  protected GlideGridWriterNodeModel() {
    // One input port (the grid table) and zero output ports.
    super(1, 0);
    for (int i=0; i < 0; i++)
    {
      beforeViewText[i] = "";
      viewText[i] = "";
      afterViewText[i] = "";
      viewShouldLogOnError[i] = false;
      viewTextIsHTML[i] = false;
    }
    
    viewFilesIS = new InputStream[0];  
    viewFilesIS2 = new InputStream[0];
    addToViewFilesIS = new InputStream[0]; 
    addToViewFilesIS2 = new InputStream[0];
    execISout = new InputStream[0]; 
    execISerr = new InputStream[0];
    
    // Single-slot arrays, not plain fields, so the helper receiving them can read and clear the
    // same reference that execute uses.
    m_thread = new Thread[1];
    m_thread[0] = null;

    m_procArr = new Process[1];
    m_procArr[0] = null;
    
    // Must come last so the threads see a fully built model through thisObj.
    thisObj = this;
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("boxing") 
  @Override
  protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
		                         final ExecutionContext exec) throws Exception {
	  
	// Clears the inherited job id list so a rerun does not wait on ids left from a previous run.
	allJobIdsToWaitFor.removeAllElements();   

	Vector<File> allTempFiles = new Vector<File>();
    Vector<Reader> allTempReaders = new Vector<Reader>();
    
    // The temporary directory is read from the plugin preferences; it serves both as a fallback
    // target and as the parent of the job directory.
    final String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
    final File tmpDirF = new File(tmpDirStrF);
    // Fails before any thread starts, so no flags are changed when the setting is wrong.
    if(!tmpDirF.exists() || !tmpDirF.isDirectory())
    {
    	throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
    }
    
    
    for (int viewIter = 0; viewIter < 0; viewIter++)
    {
      beforeViewText[viewIter] = "";
      viewText[viewIter] = "";
      afterViewText[viewIter] = "";
      viewTextIsHTML[viewIter] = false;
    } 
	
	// configure has already checked this column, so the index is expected to be valid here.
	final int inpColumnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
	
    int outputColumnNameIndex = -1;
    
    int rows = 0;
	 
	 // The file-name column is only looked up in column mode; otherwise the index stays -1 and is
	 // never read.
	 if(m_outputFromColumn){
	 //get index of output column name
	     outputColumnNameIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_outputFileColumn);
	 }

	final int outputColumnNameIndexF = outputColumnNameIndex;
	
	// The row count picks the naming rule: one row uses the file name as given, more rows add a
	// suffix per row.
	rows = inData[0].getRowCount();
	final int numInputRows = rows;
		
  	//set the temporary directory where this executable run
  	final File tmpDir = tmpDirF;
	
	m_exec = exec;
	//reset the error flags and the process/view state
	boolean[] hasErrors = new boolean[0];
	boolean[] hasAllErrors = new boolean[0];
	boolean[] hasErrorsForLine = new boolean[0];
	for (int procNum = 0; procNum < 0; procNum++)
	{
        hasErrors[procNum] = false;
        hasAllErrors[procNum] = true;
        hasErrorsForLine[procNum] = false;
	}
	for (int procNum = 0; procNum < 0; procNum++)
	{
	  procs[procNum] = null;
	}
	for (int i=0; i<0; i++)
	{
	  viewStreamFromExec[i] = 0;
	  viewStream[i] = 0;
	  viewIsStream[i] = false;
	  viewFiles[i] = null;
	}
	for (int i=0; i<0; i++)
	{
	  addToViewStreamFromExec[i] = 0;
	  addToViewStream[i] = 0;
	  addToViewStreamViewNumber[i] = 0;
	  addToViewFiles[i] = null;
	  addToViewIsStream[i] = false;
	}
	// Saved cells are unpacked into this job-specific subdirectory of the temporary directory,
	// which is removed at the end when the delete.temp preference is set.
	final String jobname = getJobName("GridWriter_");
	final File tmpGridDir = new File(tmpDir, jobname);
	// The last I/O error of the worker thread, read by execute after join.
	final Exception[] workerError = new Exception[1];
	//--------------------------------------------------------------------
	//Create Execution Thread
	//--------------------------------------------------------------------
	final ThreadUtils.ThreadWithContext execThread = new ThreadUtils.ThreadWithContext()
	{
		// Does all file writing off the caller's thread; errors are passed back through
		// workerError, or through the cancel flags for an existing target.
		public void runWithContext()
		{
			try
	    	{	
				Process proc = null;				
				
		    	// Counts every input row from 1, including missing and skipped ones, so suffixes
		    	// follow row position: the third row of a table written as out.zip becomes
		    	// out_3.zip.
		    	int rowNumber = 1;
	    		//for some I/O cases we may not be able to write in the directories wanted, so need to test
	    		boolean write_in_tmpdir = false;
	    		// Directory checks run once before the loop; their single result, write_in_tmpdir,
	    		// redirects every row.
	    		if(m_outputFromFile){
		        	//Determine if can write to output directory
	    			File parent_dir = (new File(m_outputFileName)).getParentFile();
	    			// A null parent means a bare file name with no directory; such targets are
	    			// moved into the temporary directory later, in the loop.
	    			if (parent_dir != null){
	    				// Falls back when the parent path exists but is a regular file, or does
	    				// not exist and cannot be created.
	    				if((parent_dir.exists() && !parent_dir.isDirectory()) || (!parent_dir.exists() && !parent_dir.mkdirs()))
	    				{
	    					write_in_tmpdir = true;
	    					logger.warnWithFormat("Could not create the parent directories for path: '%s'. Writing grids in temporary directory: '%s'",m_outputFileName, tmpDirF);
	    				}
	    				// Skipped if the fallback was already chosen, so only one warning is
	    				// logged.
	    				if(!write_in_tmpdir && !parent_dir.canWrite()) {
	    					write_in_tmpdir = true;
	    					logger.warn("Could not write in the specified output directory: '"+parent_dir.getAbsolutePath()+"'. Writing grids in temporary directory: "+tmpDirF);
	    				}
	    			}else{
	    				logger.info("No path specified in Output File. Writing the grids in temporary directory: "+tmpDirF);
	    			}
	    			
	    		}else if(m_outputFromColumn && m_useDestPath){
	    			// A relative destination path is rejected outright; later checks run only
	    			// while the fallback has not been chosen yet.
	    			File destPath_FILE = new File(m_destPath);
	    			
	    			if(!destPath_FILE.isAbsolute()){
	    				write_in_tmpdir = true;
	    				logger.warn("The specified destination path '"+m_destPath+"' is not absolute. Writing grids in temporary directory: "+tmpDirF);
	    			}
	    			
	    			if(!write_in_tmpdir && !destPath_FILE.exists() && !destPath_FILE.mkdirs()) {
	    				write_in_tmpdir = true;
	    				logger.warn("Could not create the destination path: '"+m_destPath+"'. Writing grids in temporary directory: "+tmpDirF);
	    			}
	    			
	    			if(!write_in_tmpdir && !destPath_FILE.canWrite()) {
	    				write_in_tmpdir = true;
	    				logger.warn("Could not write in the specified destination directory: '"+destPath_FILE.getAbsolutePath()+"'. Writing grids in temporary directory: "+tmpDirF);
	    			}
	    		}
	        
	    	RowIterator ri = inData[0].iterator();
	    	while(ri.hasNext()) {
	    		DataRow dr = ri.next();
	    		DataCell dcell = dr.getCell(inpColumnIndex);
				// Missing cells are logged and skipped, but rowNumber still advances at the end of
				// the loop.
				if(dcell.isMissing()) {
					logger.info("Grid cell is missing at row: "+dr.getKey().toString());
				}else {
					// The cast relies on configure having limited the column to the allowed grid
					// type.
					GlideGridValue cell = (GlideGridValue) dcell;
					
					File output_gridfile = null;
					
					
					if(m_outputFromFile){
						// With a single row the .zip extension is added to the field itself, so
						// the extended name stays in m_outputFileName after the run.
						if(numInputRows == 1){
							//If writing from a single grid line, the extension will ALWAYS be .zip
							if (!m_outputFileName.endsWith(".zip")) {
	    						m_outputFileName += ".zip";
	    					}
							output_gridfile = new File(m_outputFileName);
							
						} else if(m_outputFileName.endsWith(".zip")){
    						//remove .zip extension from name
    						output_gridfile = new File(m_outputFileName.substring(0,m_outputFileName.lastIndexOf("."))+"_"+rowNumber+".zip");
						} else {
							// Any other extension is kept, e.g. out.sdf at row 2 gives
							// out.sdf_2.zip.
							output_gridfile = new File(m_outputFileName+"_"+rowNumber+".zip");
						}
						
						// Keeps only the file name, so a fallback target lands directly in the
						// temporary directory.
						if((output_gridfile != null) && ((output_gridfile.getParent() == null) || write_in_tmpdir)) {
							output_gridfile = new File(tmpDirF, output_gridfile.getName());
						}
					}
					else if(m_outputFromColumn){
						DataCell dcell_filename = dr.getCell(outputColumnNameIndexF);
						String filename = "";
						if (!dcell_filename.isMissing()) {
							// The string cell's text is used directly as the file name.
							filename = dcell_filename.toString();
							if (!filename.isEmpty()) {
								if (!filename.endsWith(".zip")) {
									filename += ".zip";
								}
								// Keeps only the last path part of the column value, e.g. value
								// a/b/g1 with destination /data gives /data/g1.zip on a '/'
								// separator system.
								if(m_useDestPath && !write_in_tmpdir){
									File tmpgridFILE = new File(filename);
									filename = m_destPath + File.separator + tmpgridFILE.getName();
								}
	    					}
	    				}
						// Covers both a missing cell and an empty string; rowNumber is advanced
						// here because continue skips the increment at the bottom of the loop.
						if(filename.trim().isEmpty()){
	    					logger.warn("Output file name for Row "+rowNumber+" is missing/empty. Could not write file for this row.");
	    					//skip this row
	    					rowNumber++;
	    					continue;
	    				}else{
	    					output_gridfile = new File(filename);
	    					// Unlike file mode, the whole column value is joined under the
	    					// temporary directory, not just its last part.
	    					if((output_gridfile.getParent() == null) || write_in_tmpdir) {
	    						output_gridfile = new File(tmpDirF, filename);
	    					}
	    				}
					}
					
					// The existence check runs per row, so targets written earlier in the same run
					// can collide with later rows.
					if(output_gridfile.exists()){
						if(!m_overwriteOK){
							logger.error("The specified output file '"+output_gridfile.getAbsolutePath()+"' already exists.");
							// Marks the node as canceled before throwing; the InterruptedException
							// is caught below, and execute then sees m_isCanceled and throws its
							// own cancel exception.
							m_isRunning = false;
							m_status = "Canceled";
							m_isCanceled = true;
							notifyViews(this);
							beforeCanceledException();
							throw new InterruptedException("Canceled");
						}else{
							//we delete existing file
							output_gridfile.delete();
						}
					}
					
				    logger.info("Writing Grid to file: '" + output_gridfile.toString() + "'");			
				    
				    // Saved cells must first be written out to disk, while unsaved cells already
				    // point at a grid zip file that is copied as a stream.
				    if(cell.isSaved())
				    {
				    	
				    	// A saved cell is first written into the job directory, then copied from
				    	// the file named like getGridFile. Errors are recorded, the loop goes on
				    	// with the next row, and the run fails at the end.
				    	try{
				    		tmpGridDir.mkdirs();
				    		cell.writeTo(tmpGridDir);
				    		File gridSrcFile = new File(tmpGridDir,cell.getGridFile().getName());
				    		MAEFileUtils.copyFile(gridSrcFile, output_gridfile);
				    	}catch(Exception e){e.printStackTrace(); workerError[0] = e;}
				    }
				    else
				    {
				    	//we need the input stream of the grid zip file
					    File source_grid_file = cell.getGridFile();

					    // A null grid file only logs a warning here; the next check then reports
					    // the same row as missing.
					    if(source_grid_file == null){
					    	logger.warn("Grid file '"+cell.getGridFileUrl()+"' is null");
					    }
					    if(source_grid_file != null && source_grid_file.exists()){
						    // The stream is closed in the finally block even when saving fails;
						    // such an IOException leaves the loop and skips the remaining rows,
						    // unlike failures in the saved-cell branch.
						    InputStream is = new FileInputStream(source_grid_file);

						    try {
						    	MAEFileUtils.saveInputStreamToFile(is, output_gridfile);
						    } finally {
						    	is.close();
						    }
					    }else{
							logger.warn("The Grid file '"+cell.getGridFileUrl()+"' does not exist.");
							// The node gets a warning, but the run continues and can still finish
							// normally.
							thisObj.setWarningMessage("Writer failed to write all the grids as some of the grid files are missing.");
					    }
					} 
				}  		
	    		rowNumber++;
	    	}
	    	m_procArr[0] = proc;
	  }catch(java.io.IOException ioe){
		  ioe.printStackTrace();
		  workerError[0] = ioe;
	  }catch(java.lang.InterruptedException ie){
	  		ie.printStackTrace();
	  }
	}
	}; //end execThread
	
    //-------------------------------------------------------------
    //Start execution Thread
    //-------------------------------------------------------------
    //clear text fields
    for (int i = 0; i < 0; i++)
    {
      viewText[i] = "";
    }
    // prepare for and flag running
    for (int i = 0; i < 0; i++)
    {
      viewFilesIS[i] = null;
      viewFilesIS2[i] = null;
    }
    for (int i = 0; i < 0; i++)
    {
      addToViewFilesIS[i] = null;
      addToViewFilesIS2[i] = null;
    }

    // Flags are reset and the views notified before the worker starts, so views never show the
    // state of a previous run.
    m_isComplete = false;
    m_isRunning = true;
    m_isCanceled = false;
    m_isError = false;
		
    m_status = "Running...";
    notifyViews(this);
        
    // The worker starts first; the view thread created below is given this thread to wait on.
    execThread.start();
	 
    // Cleared before the view thread is created; that thread receives this array from the
    // superclass.
    m_stopThread[0] = false;
    
    m_thread[0] = 
      new Thread() {
        @Override
        public void run()
        {
          // The helper receives the worker thread together with all process and view arrays, and
          // keeps the views updated while the worker runs.
          MAEFileUtils.waitForExecThreadAndUpdateViews(
            m_procArr,
            execThread,
            viewIsStream,
            viewStream,
            viewFilesIS,
            viewFilesIS2,
            viewTextIsHTML,
            viewStreamFromExec,
            beforeViewText,
            afterViewText,
            procs,
            addToViewFiles,
            addToViewFilesIS,
            addToViewFilesIS2,
            addToViewIsStream,
            addToViewStream,
            addToViewStreamViewNumber,
            execISout,
            execISerr,
            executableHasViewThatReadsFromStream,
            viewFiles,
            addToViewStreamFromExec,
            viewText,
            logger,
            thisObj,
            m_stopThread,
            m_thread,
            tmpDir);
        }
      };
    
    m_procArr[0] = null; 
    m_thread[0].start();
    
    //wait for the thread to complete or canceled
    try {
    	// execute blocks here until all rows are handled or the worker stops early; anything
    	// thrown while joining is ignored.
    	execThread.join();	
    }
    catch (Throwable t)
    {      
    }
    
    m_thread[0] = null;
    m_procArr[0] = null;
    
    // One last synchronous view update after the worker ends, so the final state is shown even if
    // the view thread is still running.
    MAEFileUtils.checkAndUpdateViews(
      thisObj,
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
      procs);

    //keep the views
    if (m_isCanceled)
    {
        // On cancel, streams are closed and temporary files removed before throwing, so nothing
        // stays open after the failure.
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(
          viewFilesIS,
          viewFilesIS2,
          addToViewFilesIS,
          addToViewFilesIS2,
          execISout,
          execISerr);
		// The job directory is deleted only when the delete.temp preference is set; otherwise
		// unpacked grids are left for inspection.
		if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
		{
			MAEFileUtils.clearFiles(allTempFiles);
			SchrodFileUtils.deleteDirectory(tmpGridDir, true);
		}
		beforeCanceledException();
        // Turns the worker's cancel flag into the exception that stops the node.
        throw new Exception("Canceled");
    } 
    else 
    {	
		// Empty because the node has no output ports.
		BufferedDataTable[] outputBT = new BufferedDataTable[0];
        MAEFileUtils.clearReaders(allTempReaders);        
        MAEFileUtils.closeAllViewInputStreams(
          viewFilesIS,
          viewFilesIS2,
          addToViewFilesIS,
          addToViewFilesIS2,
          execISout,
          execISerr);
        
		// Cleanup runs before the error check below, so the job directory is removed even when the
		// run fails.
		if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			MAEFileUtils.clearFiles(allTempFiles);
			SchrodFileUtils.deleteDirectory(tmpGridDir, true);
		}
		// A recorded worker error is rethrown here after the node status is set to ERROR.
		if(workerError[0] != null) {
			setStatus(Status.ERROR);
			m_exec = null;
			throw workerError[0];
		}
	    exec.setProgress(1.0, "Finished");
		m_isRunning = false;
	    m_status = "Finished";
	    m_isComplete = true;
	    
	    notifyViews(this);
	    m_exec = null;
	    
	    // Recorded only on this success path.
	    m_endOfExecutionTime = System.currentTimeMillis();
	    
	    return outputBT;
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
    throws InvalidSettingsException 
  {	  
	//Get the column selected by the user
	m_columnName =
		validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
    
    // Column mode needs a valid string column for the file names; file mode only needs a file
    // name.
    if (m_outputFromColumn) {
    	// A stored name that is no longer in the input spec is dropped, so the search below can
    	// choose a new column.
    	if ((m_outputFileColumn != null) && (inSpecs[0].getColumnSpec(m_outputFileColumn) == null)) {
    		m_outputFileColumn = null;
    	}
    	if (m_outputFileColumn == null || m_outputFileColumn.trim().length() == 0) {
    		// Set the output file column to be the first String column
    		for (int col = 0; col < inSpecs[0].getNumColumns(); col++) {
    			DataType dt = inSpecs[0].getColumnSpec(col).getType();
    			if (dt.equals( DataType.getType(StringCell.class))) {
    				m_outputFileColumn =
    					inSpecs[0].getColumnSpec(col).getName();
    				break;
    			}
    		}
    	}
    	
    	// check column type e.g STRING type
    	if((m_outputFileColumn == null) || 
				(m_outputFileColumn.trim().length() == 0) ||
				inSpecs[0].getColumnSpec(m_outputFileColumn) == null || 
				!inSpecs[0].getColumnSpec(m_outputFileColumn).getType().equals(DataType.getType(StringCell.class))){ 
    		throw new InvalidSettingsException("Coulmn containing output file needs to be correct type: String Cell");
    	}
    	
    	//check destination path
    	if(m_useDestPath && 
    			(m_destPath == null || 
					m_destPath.trim().isEmpty())){
    		throw new InvalidSettingsException("Destination path needs to be set");
    	}
    }
    else if((m_outputFromFile) && (m_outputFileName == null || m_outputFileName.trim().isEmpty()))
    {
    	throw new InvalidSettingsException("Parameter \"Output File\" needs to be set");
    }
    
    
    // No output table specs, matching the zero output ports.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void saveSettingsTo(final NodeSettingsWO settings) {

	  settings.addString(CFG_INPUT_COLUMN_NAME, m_columnName);
	  
	  settings.addBoolean(CFG_OUTPUT_FROM_COLUMN, m_outputFromColumn);
	  
	  settings.addString(CFG_OUTPUT_FILE_COLUMN, m_outputFileColumn);

	  settings.addBoolean(CFG_USE_DEST_PATH, m_useDestPath);
	  
	  settings.addString(CFG_DEST_PATH, m_destPath);
	  
	  settings.addBoolean(CFG_OUTPUT_FROM_FILE, m_outputFromFile);
	  
	  settings.addString(CFG_OUTPUT_FILE_NAME, m_outputFileName);
	  
	  settings.addBoolean(CFG_OVERWRITE_OK, m_overwriteOK);
	  
	  // The plugin bundle version is saved with the settings so that loading and validating can
	  // log when a node came from another version.
	  settings.addString("draralin_plugin_version", 
		      DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	  
  }

  /**
   * {@inheritDoc}
   * @throws InvalidSettingsException 
   */
  @Override
  protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
		  throws InvalidSettingsException {

	  //---------------------------------------------------------------------------------------------------------------------------------------
      //log the version of this node
	  //---------------------------------------------------------------------------------------------------------------------------------------
	  String loadedVersionString = "";
	  // Older settings lack the version key; the lookup then throws and the string stays empty.
	  try
	  {
		  loadedVersionString = settings.getString("draralin_plugin_version");		  
	  }catch(Exception e){}// do nothing
	  try
	  {
		  String currentVersionString = 
			      DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
		  // An empty version is logged as a node from an older release, and a different one is
		  // logged with both versions; neither case stops loading.
		  if((loadedVersionString == null) || (loadedVersionString.toString().trim().length() == 0))
		  {
			  logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
		  }
		  else if(!currentVersionString.equals(loadedVersionString))
		  {
			  logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
		  }
	  }catch(Exception e){}// do nothing
	 //---------------------------------------------------------------------------------------------------------------------------------------
	  
    try {
        // Each key is read in its own try block, so a missing key keeps the current field value
        // instead of failing the load.
        m_columnName = settings.getString(CFG_INPUT_COLUMN_NAME);
    } catch (Exception e) {
    	// keep the current value
    }
    
    try {
        m_outputFileColumn = settings.getString(CFG_OUTPUT_FILE_COLUMN);
    } catch (Exception e) {
    	// keep the current value
    }
    
    try {
    	m_useDestPath = settings.getBoolean(CFG_USE_DEST_PATH);
    } catch (Exception e) {
    	// keep the current value
    }
    
    try {
    	m_destPath = settings.getString(CFG_DEST_PATH);
    } catch (Exception e) {
    	// keep the current value
    }
    
    try {
    	m_outputFileName = settings.getString(CFG_OUTPUT_FILE_NAME);
    } catch (Exception e) {
    	// keep the current value
    }
    
    try {
    	// Both mode flags share one try block: if output_from_column is missing, output_from_file
    	// is not read either and keeps its value.
    	m_outputFromColumn = settings.getBoolean(CFG_OUTPUT_FROM_COLUMN);
    	m_outputFromFile = settings.getBoolean(CFG_OUTPUT_FROM_FILE);
    } catch (Exception e) {
    	// keep the current value
    }
    
    try {
    	m_overwriteOK = settings.getBoolean(CFG_OVERWRITE_OK);
    } catch (Exception e) {
    	// keep the current value
    }
    
    try {

      for (int j = 0; j < 0; j++)
      {
        viewText[j] = settings.getString("view_" + j);
        beforeViewText[j] = settings.getString("bview_" + j);
        afterViewText[j] = settings.getString("aview_" + j);
        viewTextIsHTML[j] = settings.getBoolean("hview_" + j);
      }
    
      // saveSettingsTo writes none of these status keys, so with settings it produced the first
      // read throws, and the flags keep their current values.
      m_status = settings.getString("status_setting");
      m_isRunning = settings.getBoolean("isrunning_setting");
      m_isCanceled = settings.getBoolean("iscanceled_setting");
      m_isComplete = settings.getBoolean("iscomplete_setting");
      m_isError = settings.getBoolean("iserror_setting");
      
    } catch (InvalidSettingsException e) {
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void validateSettings(final NodeSettingsRO settings)
      throws InvalidSettingsException {

	  //---------------------------------------------------------------------------------------------------------------------------------------
      //log the version of this node
	  //---------------------------------------------------------------------------------------------------------------------------------------
	  String loadedVersionString = "";
	  // Only logs version differences; validation never rejects settings.
	  try
	  {
		  loadedVersionString = settings.getString("draralin_plugin_version");		  
	  }catch(Exception e){}// do nothing
	  try
	  {
		  String currentVersionString = 
			      DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
		  if((loadedVersionString == null) || (loadedVersionString.toString().trim().length() == 0))
		  {
			  logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
		  }
		  else if(!currentVersionString.equals(loadedVersionString))
		  {
			  logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
		  }
	  }catch(Exception e){}// do nothing
	  //---------------------------------------------------------------------------------------------------------------------------------------
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void loadInternals(final File nodeInternDir,
          final ExecutionMonitor exec) throws IOException,
          CanceledExecutionException {
	  try{
		  File f = new File(nodeInternDir, "internalData.xml");
		  // If no internal file exists, the status fields are left unchanged.
		  if(f.exists())
		  {		  
			  FileInputStream fis = new FileInputStream(f);
			  NodeSettingsRO config = NodeSettings.loadFromXML(fis);
			  // The stream is closed before the values are read, because all values are already
			  // held in the loaded settings object.
			  fis.close();

			  m_status = config.getString("status_setting");
			  m_isRunning = config.getBoolean("isrunning_setting");
			  m_isCanceled = config.getBoolean("iscanceled_setting");
			  m_isComplete = config.getBoolean("iscomplete_setting");
			  m_isError = config.getBoolean("iserror_setting");

			  //restore the texts of the views
			  for (int j = 0; j < 0; j++)
			  {
				  Config subConfig = config.getConfig("view_" + j);
				  viewText[j] = subConfig.getString("view");
				  beforeViewText[j] = subConfig.getString("bview");
				  afterViewText[j] = subConfig.getString("aview");
				  viewTextIsHTML[j] = subConfig.getBoolean("hview");
			  }
		  }
	  
	  }catch(InvalidSettingsException e){
		  // Wraps the settings error in an IOException with the original as cause, since this
		  // method may only throw IOException.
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
	  
	  // Holds only the run status flags; the user settings are written by saveSettingsTo.
	  Config config = new NodeSettings("GlideGridWriter_internal");
	  
	  //save the status of this node
	  config.addString("status_setting", m_status);
	  config.addBoolean("isrunning_setting", m_isRunning);
	  config.addBoolean("iscanceled_setting", m_isCanceled);
	  config.addBoolean("iscomplete_setting", m_isComplete);
	  config.addBoolean("iserror_setting", m_isError);
	  
      for (int j = 0; j < 0; j++)
      {
        Config subConfig = config.addConfig("view_" + j);
        if (viewText[j] != null)
        {
          viewText[j] = viewText[j].replaceAll(String.valueOf('\f'), "");
          subConfig.addString("view", viewText[j]);
        } else {
            subConfig.addString("view", "");
        }
        subConfig.addBoolean("hview", viewTextIsHTML[j]);
        if (beforeViewText[j] != null)
        {
            subConfig.addString("bview", beforeViewText[j]);
        } else {
            subConfig.addString("bview", "");
        }
        if (afterViewText[j] != null)
        {
            subConfig.addString("aview", afterViewText[j]);
        } else {
            subConfig.addString("aview", "");
        }
      }
      
      // Written to the same file name that loadInternals looks for.
      File f = new File(nodeInternDir,"internalData.xml");
      FileOutputStream fos = new FileOutputStream(f);
      config.saveToXML(fos);
      
  }
}
