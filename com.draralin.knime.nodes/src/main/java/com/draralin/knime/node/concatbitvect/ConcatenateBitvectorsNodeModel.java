/*
 * Concatenates two bit-vector columns of one input table into a single dense bit-vector column,
 * giving one output row per input row, inside a node model that also keeps status flags and view
 * text for its views. configure resolves the two column names against the input spec, choosing
 * bit-vector columns when the names are unset or unknown, and declares the single "bitvector"
 * output column. execute checks the license, the temp directory and the DRARALIN variable, runs a
 * worker thread and a monitoring thread through MAEFileUtils, and then builds the output rows. The
 * column names are persisted through saveSettingsTo and loadValidatedSettingsFrom, while the
 * status flags and view text are written and read back as internalData.xml by saveInternals and
 * loadInternals.
 */
package com.draralin.knime.node.concatbitvect;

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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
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

/**
 * The status fields used throughout (m_status, m_isRunning, m_isCanceled, m_isComplete, m_isError)
 * and m_exec, m_stopThread and allJobIdsToWaitFor are not declared here, so they come from
 * SchroNodeModel.
 */
public class ConcatenateBitvectorsNodeModel extends 
SchroNodeModel
 {	
	// In constructor SchroNodeModel(1,1) //1 input, 1 output
	
	ConcatenateBitvectorsNodeModel thisObj = null;
	
	static String nodeName = "ConcatenateBitvectors";

	
	/**
	 * Returns the current local time in the pattern "HH:mm:ss MM.dd.yyyy". If building or applying
	 * that pattern throws, it falls back to the default locale's date-time format with a short
	 * date and a long time.
	 */
	static String getDateString()
	{
		try
		{
		SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm:ss MM.dd.yyyy");  
		String dateStr =	sdf.format(Calendar.getInstance().getTime());  
			
		return dateStr;
		}
		catch (Exception ex)
		{
			
		}
		  
		  DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
		      DateFormat.LONG);
		  
		  Calendar cal = Calendar.getInstance(); 

		  String dateStr =	df.format(cal.getTime());  
		  
		  return dateStr;
	}
	
	
	
	/**
	 * These process and view arrays all start empty. execute, clearProc and reloadProc hand them
	 * as a group to MAEFileUtils, so the helper sees the same array objects the model holds.
	 */
	Process procs[] = new Process[]{};
	
	boolean useWinRun[] = new boolean[]{};
	boolean useWinSh[] = new boolean[]{};
	boolean useWinNothing[] = new boolean[]{};
	
	boolean executableHasViewThatReadsFromStream[] = new boolean[]{};
	
	int viewStreamFromExec[] = new int[]{};
	int addToViewStreamFromExec[] = new int[]{};
	
	int viewStream[] = new int[]{};	
	int addToViewStream[] = new int[]{};
	
	int addToViewStreamViewNumber[] = new int[]{};
	
	boolean viewIsStream[] = new boolean[]{}; /// if a view is showing data sent to stdout by the exec of this node model
	boolean addToViewIsStream[] = new boolean[]{};
	
	File viewFiles[] = new File[]{};
	File addToViewFiles[] = new File[]{};
	
	
	/**
	 * Passes the view streams and texts for process procNum to MAEFileUtils.clearProc. It calls
	 * notifyViews only when that call returns true, so views redraw only after a change.
	 */
	public void clearProc(int procNum)
	{
		boolean updateViews = MAEFileUtils.clearProc(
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
		
		if (updateViews)
		notifyViews(this);
		
		
	}
		
	/**
	 * Delegates to MAEFileUtils.reloadProc with the full set of view arrays and procs. Unlike
	 * clearProc, it never notifies the views itself.
	 */
	public void reloadProc(int procNum)
	{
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

	
	//	the settings key which is used to retrieve and 
	// 	store the settings (from the dialog or from a settings file)	
	static String CFG_COLUMN_NAME_1 = "column_name_1";

	/**
	 * Name of the first bit-vector column. configure replaces an empty or unknown name with the
	 * first bit-vector column in the input spec.
	 */
	String m_columnName1  = "";
	String m_fn_columnName1  = "";

	static String CFG_COLUMN_NAME_2 = "column_name_2";
	
	/**
	 * Name of the second bit-vector column. configure prefers a bit-vector column other than the
	 * first, and falls back to the same one.
	 */
	String m_columnName2  = "";
	String m_fn_columnName2  = "";

	
	public static NodeLogger logger = NodeLogger.getLogger(ConcatenateBitvectorsNodeModel.class);

	public boolean viewShouldLogOnError[] = new boolean[]{};

	public boolean viewTextIsHTML[] = new boolean[]{};
	
	
	public String beforeViewText[] = new String[]{};
	public String viewText[] = new String[]{};
	public String afterViewText[] = new String[]{};

	/**
	 * Set to System.currentTimeMillis() only at the end of a successful execute, so it stays 0
	 * until a run completes.
	 */
	public long m_endOfExecutionTime = 0;
	

	/**
	 * Constructor for the node model.
	 */
	protected ConcatenateBitvectorsNodeModel() {
    
        super(1, 1);
        
        
    	for (int z=0; z < 0; z++)
    	{
    		this.beforeViewText[z] = "";
    		this.viewText[z] = "";
    		this.afterViewText[z] = "";
    		this.viewTextIsHTML[z] = false;
    		this.viewShouldLogOnError[z] = false;
    	}    	

    	this.viewFilesIS = new InputStream[]{};
    	this.viewFilesIS2 = new InputStream[]{};
    	this.addToViewFilesIS = new InputStream[]{};
    	this.addToViewFilesIS2 = new InputStream[]{};
    	this.execISout = new InputStream[]{};
    	this.execISerr = new InputStream[]{};
    	
    	
    	// One slot each for the monitoring thread and the current process. execute writes and
    	// clears slot 0, and passes the same arrays to MAEFileUtils so the helper reads the live
    	// values.
    	this.m_thread = new Thread[1];
    	this.m_thread[0] = null;

    	this.m_procArr = new Process[1];
    	this.m_procArr[0] = null;
    	
    	// Captured here so the anonymous threads created in execute can hand the model to
    	// MAEFileUtils.
    	thisObj = this;
    	  	
    }
	
	public InputStream viewFilesIS[];
	public InputStream viewFilesIS2[];
	public InputStream addToViewFilesIS[];
	public InputStream addToViewFilesIS2[];
	
	public InputStream execISout[];
	public InputStream execISerr[];
	
	
	Thread m_thread[];
	public Process m_procArr[];
	
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
		final ExecutionContext exec) throws Exception {
		 		
        HashMap smilesColToMolCol[] = new HashMap[1];
        
        for (int z=0; z < 1; z++)
        	smilesColToMolCol[z] = new HashMap();
        
        String newline = MAEFileUtils.newline;
		
		// Job ids left over from an earlier run are cleared before any check can fail.
		allJobIdsToWaitFor.removeAllElements();
		
		final Vector<File> allTempFiles = new Vector(); // Vector containing mae files for deletion
		final Vector<Reader> allTempReaders = new Vector(); // Vector containing readers for files
				
		
		 // An unlicensed plugin stops execute with an exception before any status field or view is
		 // touched.
		 if (DraralinUIPlugin.getHasLicense() == false)
			 throw new Exception("License is not correctly set");


		// The temp.dir preference must name an existing directory. The File is final because the
		// monitoring thread later receives it.
		String tmpDirStrF = com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");

		final File tmpDir = new File(tmpDirStrF);
		
		if (tmpDir.exists() == false || tmpDir.isDirectory()==false)
			throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");

		
		
		// Blanks every view's text, header and footer so a rerun does not show output from the
		// previous run.
		for (int z=0; z < this.viewText.length; z++)
    	{
    		this.beforeViewText[z] = "";
    		this.viewText[z] = "";
    		this.afterViewText[z] = "";
    		this.viewTextIsHTML[z] = false;
    	}
		
		// The DRARALIN environment variable is required. If it is unset, the status becomes Error,
		// the views are told, and FileNotFoundException ends execute.
		String DRARALIN = MAEFileUtils.getenv("DRARALIN");
		
		if (DRARALIN == null)
		{
			FileNotFoundException fnfe = new FileNotFoundException("DRARALIN variable not set");
			
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			
			m_isError = true;
			
			
			m_status = "Error";
						
			notifyViews(this);

			throw fnfe;
		}
		
		final String scriptsDir = DRARALIN + MAEFileUtils.separator;
						


		// Kept in m_exec for the duration of the run and set back to null just before execute
		// returns.
		m_exec = exec;
		
		

		final String[] cmdlines = new String[]{
		};
		
		// The per-column error flags are indexed by colID, which stays 0. hasAllErrors starts true
		// and drops to false as soon as a row has no error.
		final boolean hasErrors[] = new boolean[]{  
				false
		}; 
		
		final boolean hasAllErrors[] = new boolean[]{  
				true
		}; 
		
		final boolean hasErrorsForLine[] = new boolean[]{
				
				false
		};
		
		
		// Worker thread: it only stores a null process in m_procArr[0], so no external process is
		// launched for this node.
		final Thread execThread = new Thread() {
            public void run()

            {
            	Process proc = null;
            			
            	int m_rowNumber  = 1;

            	m_procArr[0] = proc;
            }
        };
        
        for (int ii=0; ii < (viewText.length); ii++)
    	{
    		this.viewText[ii] = "";
    	}
    
    	
    	for (int zx=0; zx < 0; zx++)
    	{
    		this.viewFilesIS[zx] = null;
    		this.viewFilesIS2[zx] = null;
        	
    	}
    	
    	for (int zx=0; zx < 0; zx++)
    	{
    		this.addToViewFilesIS[zx] = null;
    		this.addToViewFilesIS2[zx] = null;
    	}

    	// Set status to running    	

    	
    	m_isComplete = false;
		// The status is set to running and the views are notified before either thread starts, so
		// a view opened now shows "Running...".
		m_isRunning = true;
		
		m_isCanceled = false;
		m_isError = false;

		
		m_status = "Running...";
		
    	
    	notifyViews(this);
				
		execThread.start();

		// Cleared before the monitoring thread is created, because that thread receives this same
		// array.
		m_stopThread[0] = false;

		// Monitoring thread: MAEFileUtils.waitForExecThreadAndUpdateViews watches execThread and
		// feeds the view arrays. It also receives m_stopThread, m_thread and tmpDir.
		this.m_thread[0] = new Thread() {
        	
        	public void run()
        	{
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

		
		this.m_thread[0].start();
			
	    try
	    {
	    	// Waits for the worker. Any throwable from join, including interruption, is swallowed,
	    	// so execution always goes on to the final view update.
	    	execThread.join();
	    }
	    catch (Throwable thr)
	    {
	    	
	    }
	    
	    // Both slots are cleared once the worker ends. The monitoring thread is not joined here;
	    // only the no-output error path below joins it.
	    this.m_thread[0] = null;    
    	this.m_procArr[0] = null;
			
		// Final view refresh, done after the worker has finished so it sees the complete stream
		// state.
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
	    	
	    	
	    // If a cancel was recorded by this point, readers and view streams are closed. Temp files
	    // are deleted only when the delete.temp preference is true, and an exception then ends
	    // execute.
	    if (m_isCanceled)
	    {
	    	// Try to close the files which might be open as InputStreams
	    	
	    	MAEFileUtils.clearReaders(allTempReaders);
	    	

	        MAEFileUtils.closeAllViewInputStreams(
	        		viewFilesIS, 
	        		viewFilesIS2, 
	    			addToViewFilesIS, 
	    			addToViewFilesIS2, 
	    			execISout, 
	    			execISerr);
	    	
	    	if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp") != false)
	    	MAEFileUtils.clearFiles(allTempFiles);
	    	
	    	
	    	
	    	this.beforeCanceledException();
	    	
	    	
	    	throw new Exception("Canceled");
	    }	    		    	
		 		
			// The output holds exactly one DenseBitVectorCell column named bitvector, the same
			// column configure declares.
			boolean[] redoDataTableSpec = new boolean[1];
			
			BufferedDataTable[] outputBT = new BufferedDataTable[1];
			
			Vector[] dataColumnSpecCreators = new Vector[1];
			
			for (int zx=0; zx < 1; zx++)
        	{
				dataColumnSpecCreators[zx] = new Vector();
        	}
			
			DataColumnSpecCreator dcsc = null;
			
			

			dataColumnSpecCreators[0].add(
					new org.knime.core.data.DataColumnSpecCreator("bitvector", org.knime.core.data.DataType.getType(org.knime.core.data.vector.bitvector.DenseBitVectorCell.class)));
			
			
		    // Two iterators run over the same input: inputRows supplies the cells and keyRows
		    // supplies the row keys, so each output row carries its input row's key.
		    RowIterator inputRows = inData[0].iterator();

		    
		    // Indices are looked up from the names settled in configure. findColumnIndex returns
		    // -1 for a name that is not in the spec.
		    int column1Index = inData[0].getDataTableSpec().findColumnIndex(m_columnName1);
		    int column2Index = inData[0].getDataTableSpec().findColumnIndex(m_columnName2);
		    
			BufferedDataContainer bdc[] = new BufferedDataContainer[1];
			
			DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[1][];
			
			// Creates the single BufferedDataContainer from the creators and fills allColumnSpecs
			// with its column specs.
			MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

			int rowID = 0;
			int colID = 0;
			
			long prevTimeOutput = System.currentTimeMillis();
						
			logger.info("Preparing output");
			
			boolean continueToNextRow = true;
			

			boolean anyOutput = false;
			
			boolean isCan;
			
			// used for getting next key row
			RowIterator keyRows = null;
			DataRow keyRow =null;
			// Keys already used, stored as strings. When keyRows has no row left, a key
			// "Row"+rowID is built instead, and rowID is bumped until that key is unused.
			HashSet allRowKeys = new HashSet();
			if (inData.length > 0) {
				keyRows = inData[0].iterator();
			}
			// Each pass handles one input row. The pass that finds the input exhausted clears
			// continueToNextRow and adds nothing, and the next pass breaks. With 3 input rows
			// there are 4 passes and 3 output rows.
			while(true) {
				
				
				if (!continueToNextRow)
					break;

				hasErrorsForLine[colID] = false;
				
				if(keyRows != null && keyRows.hasNext()){
					keyRow = keyRows.next();
				} else {
					keyRow = null;
				}
				RowKey rk = null;
				if(keyRow != null) {
					rk = keyRow.getKey();
				} else {
					rk = new RowKey("Row"+rowID);
				}
				while(allRowKeys.contains(rk.toString())) {
					rowID++;
					if(keyRow != null) {
						rk = keyRow.getKey();
					} else {
						rk = new RowKey("Row"+rowID);
					}
				}	
				
				allRowKeys.add(rk.toString());				
				
				
				Vector allDataCells = new Vector();
				
				DataRow dr = null;
				
				if (inputRows.hasNext())
				{
					dr = inputRows.next();
				

	    			// Missing-value rules: if both cells are missing, the result is a missing
	    			// cell. If only the first is missing, the second cell passes through; if only
	    			// the second is missing, the first passes through. If both are present, they
	    			// are concatenated.
	    			if (dr.getCell(column1Index).isMissing() == true && dr.getCell(column2Index).isMissing() == true) {
	    				allDataCells.add(org.knime.core.data.DataType.getMissingCell());
	    			} else if (dr.getCell(column1Index).isMissing() == true) {
	    				allDataCells.add(dr.getCell(column2Index));
	    			} else if (dr.getCell(column2Index).isMissing() == false) {

    				// The first vector's set bits keep their positions, and the second's are
    				// shifted up by the first's length. Example: first length 4 with bits {1,3}
    				// and second length 3 with bits {0,2} give a result of length 7 with bits
    				// {1,3,4,6}.
    				org.knime.core.data.vector.bitvector.BitVectorValue bvc1 = (org.knime.core.data.vector.bitvector.BitVectorValue) dr.getCell(column1Index);
	    			org.knime.core.data.vector.bitvector.BitVectorValue bvc2 = (org.knime.core.data.vector.bitvector.BitVectorValue) dr.getCell(column2Index);
	    			org.knime.core.data.vector.bitvector.DenseBitVector result = 
	    				new org.knime.core.data.vector.bitvector.DenseBitVector(bvc1.length() + bvc2.length());
	    			// nextSetBit returns -1 once no set bit remains at or after the index, which
	    			// ends the loop. A vector with no set bits adds nothing but still counts
	    			// toward the length.
	    			for (long bv1Idx = bvc1.nextSetBit(0); bv1Idx >= 0; bv1Idx = bvc1.nextSetBit(bv1Idx + 1)){
	    				result.set(bv1Idx);
	    			}
	    			for (long bv1Idx = bvc2.nextSetBit(0); bv1Idx >= 0; bv1Idx = bvc2.nextSetBit(bv1Idx + 1)){
	    				result.set(bv1Idx + bvc1.length());
	    			}
	    			
					// The factory receives a copy of result, made with DenseBitVector's copy
					// constructor.
					org.knime.core.data.vector.bitvector.DenseBitVectorCellFactory bit_factory = new org.knime.core.data.vector.bitvector.DenseBitVectorCellFactory(
						new org.knime.core.data.vector.bitvector.DenseBitVector(result));
					
					allDataCells.add(bit_factory.createDataCell());
					
					} else {
						allDataCells.add(dr.getCell(column1Index));
					}
					

				} else {
					continueToNextRow = false;
				}
				
				
				// Cancellation is checked once per pass, after the cell is built and before the
				// row is added. On cancel, the status becomes Canceled, the views are told, and an
				// exception ends execute.
				isCan = false;
	    		// check whether the user canceled the execution
	    		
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
	    			
	    			m_isCanceled = true;
	    			
	    			notifyViews(this);
	    			
	    			this.beforeCanceledException();
	    			
	    			throw new Exception("Canceled");
	    		}
								    					    		    		
	    		// Cells are copied from the Vector into an array in insertion order (a single cell
	    		// here), and the row goes to the only container under key rk.
	    		if (continueToNextRow)
	    		{
	    			anyOutput = true;
	    			
	    			DataCell[] dc = new DataCell[allDataCells.size()];
	    			
	    			int tmpIndex = 0;
	    			
	    			Enumeration en = allDataCells.elements();
	    			
	    			while (en.hasMoreElements() == true)
	    			{
	    				dc[tmpIndex] = (DataCell)en.nextElement();
	    				tmpIndex++;
	    			}
	    			
	    			// this is the key line, it adds the row to the output
	    			
	    			DataRow row = null;
	    			
	    			row = new DefaultRow(rk, dc);
	    			
	    			bdc[0].addRowToTable(row);
	    			
	    			// Advanced once per output row, so generated keys follow the number of rows
	    			// written.
	    			rowID++;
	    			
	    			if (hasErrorsForLine[colID] == true)
	    				hasErrors[colID] = true;
	    			
	    			if (hasAllErrors[colID] == true && hasErrorsForLine[colID] == false)
	    				hasAllErrors[colID] = false;	    					
	    		}
				

			    			
			}
		
	    // No row was added, which happens for an empty input table. The status becomes Error, a
	    // monitoring thread that is still alive is joined, the views marked for logging are
	    // written to the log, and execute throws.
	    if (anyOutput == false)
	    {
	    	JobHostManager.checkScriptsVariable(logger);
	
	    	
	    	m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			
			m_isError = true;
			
			
			m_status = "Error";
			
			if (m_thread[0] != null)
			if (m_thread[0].isAlive())
			{
				m_thread[0].join();
			}
	    	
			notifyViews(this);

			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					    	    						
			throw new Exception("Output files not found.");	    
	    }
	    else if (anyOutput == true)
	    {
	    	logger.info("Finished preparing output: time " + ((System.currentTimeMillis()-prevTimeOutput)/1000.0) + " seconds");
	    	
	    	
	    	// Closes the container and places the finished table in outputBT, which execute
	    	// returns.
	    	MAEFileUtils.populateOutputDataTables(
	    			outputBT, 
	    			bdc, 
	    			redoDataTableSpec,
	    			allColumnSpecs,
	    			dataColumnSpecCreators,
	    			exec);
	    
	    // On success the same cleanup as the cancel path runs: readers and view streams are
	    // closed, and temp files are deleted only if delete.temp is true.
	    MAEFileUtils.clearReaders(allTempReaders);
	 
	    MAEFileUtils.closeAllViewInputStreams(
	    		viewFilesIS, 
	    		viewFilesIS2, 
	    		addToViewFilesIS, 
	    		addToViewFilesIS2, 
	    		execISout, 
	    		execISerr);

	    if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp") != false)
	    	MAEFileUtils.clearFiles(allTempFiles);

		}
	    
	// The final status is published to the views only after the output table is complete.
	exec.setProgress(1.0, "Finished");	
	
	m_isRunning = false;
	m_status = "Finished";
	m_isComplete = true;
	
	notifyViews(this);
	
	m_exec = null;
	
	m_endOfExecutionTime = System.currentTimeMillis();
	
	return outputBT;


	}

	
	 @SuppressWarnings("unchecked")
	protected void reset() {
    }
	


    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
	@Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException 
        {
    		{
	    		// Messages for every invalid column are collected and thrown together as one
	    		// InvalidSettingsException, joined with " and ".
	    		Vector invalidSettingsStrings = new Vector();
	    		
    			// A stored name that is absent from the spec is dropped, so the automatic choice
    			// below runs instead.
    			if (inSpecs != null && inSpecs[0] != null && m_columnName1 != null && inSpecs[0].getColumnSpec(m_columnName1) == null) m_columnName1 = null;
    			
        		// With no usable name, the first column whose type is compatible with
        		// BitVectorValue is taken.
        		if (m_columnName1 == null || m_columnName1.trim().length() == 0)
    	        {
            		for (int z=0; z < inSpecs[0].getNumColumns(); z++)
	        		{
		        		DataType dt = inSpecs[0].getColumnSpec(z).getType();
		        		
		        		if (dt.isCompatible(org.knime.core.data.vector.bitvector.BitVectorValue.class) == true)
	        		{
			        		m_columnName1 = inSpecs[0].getColumnSpec(z).getName();
		        				
			        		break;
	        		}
	        		}
    	        }

        		
        		
        		
        		// Fails when no name could be found or when the chosen column is not a bit-vector
        		// type.
        		if (m_columnName1 == null || m_columnName1 .trim().length() == 0 || inSpecs == null || inSpecs[0] == null || inSpecs[0].getColumnSpec(m_columnName1) == null || inSpecs[0].getColumnSpec(m_columnName1).getType().isCompatible(org.knime.core.data.vector.bitvector.BitVectorValue.class) == false)
        		{        			
        			invalidSettingsStrings.add("Input needs to be correct type org.knime.core.data.vector.bitvector.BitVectorValue");
        		}
        		
        		
        		
        		if (inSpecs != null && inSpecs[0] != null && m_columnName2 != null && inSpecs[0].getColumnSpec(m_columnName2) == null) m_columnName2 = null;
            	
        		
        		// The first choice for the second column is the first bit-vector column whose name
        		// differs from the first column.
        		if (m_columnName2 == null || m_columnName2.trim().length() == 0)
        		{
            		for (int z=0; z < inSpecs[0].getNumColumns(); z++)
	        		{
		        		DataType dt = inSpecs[0].getColumnSpec(z).getType();
		        		
		        		if (dt.isCompatible(org.knime.core.data.vector.bitvector.BitVectorValue.class) == true && inSpecs[0].getColumnSpec(z).getName().equals(m_columnName1) == false)
	        		{
			        		m_columnName2 = inSpecs[0].getColumnSpec(z).getName();
		        				
			        		break;
	        		}
	        		}
        		}
        		
        		
        		    		if (inSpecs  != null && inSpecs[0] != null && m_columnName2  != null && inSpecs[0].getColumnSpec(m_columnName2) == null) m_columnName2 = null;

        		// If there is no such column, the first bit-vector column is taken even when it
        		// equals the first column. Example: with columns [id:String, fp:bit vector], the
        		// first column becomes fp, the pass above finds nothing, and this pass also picks
        		// fp, so fp is joined with itself.
        		if (m_columnName2 == null || m_columnName2.trim().length() == 0)
        		{
            		for (int z=0; z < inSpecs[0].getNumColumns(); z++)
	        		{
		        		DataType dt = inSpecs[0].getColumnSpec(z).getType();
		        		
		        		if (dt.isCompatible(org.knime.core.data.vector.bitvector.BitVectorValue.class) == true)
	        		{
			        		m_columnName2  = inSpecs[0].getColumnSpec(z).getName();
		        				
			        		break;
	        		}
	        		}
        		}
        		        		
        		
        		if (m_columnName2  == null || m_columnName2 .trim().length() == 0 || inSpecs == null || inSpecs[0] == null || inSpecs[0].getColumnSpec(m_columnName2 ) == null || inSpecs[0].getColumnSpec(m_columnName2).getType().isCompatible(org.knime.core.data.vector.bitvector.BitVectorValue.class) == false)
        		{        			
        			invalidSettingsStrings.add("Input needs to be correct type org.knime.core.data.vector.bitvector.BitVectorValue,");
        		}
        		
        		    		
    		
    		
    		Vector[] dataColumnSpecCreators = new Vector[1];
			
			for (int zx=0; zx < 1; zx++)
        	{
				dataColumnSpecCreators[zx] = new Vector();
        	}
			
			DataColumnSpecCreator dcsc = null;
			
    	// Both branches declare the same single output column, so an input with no spec still gets
    	// an output spec.
    	if (inSpecs.length == 0)
    	{
			dataColumnSpecCreators[0].add(
					new org.knime.core.data.DataColumnSpecCreator("bitvector", org.knime.core.data.DataType.getType(org.knime.core.data.vector.bitvector.DenseBitVectorCell.class)));
    	}
    	else
    	{
			dataColumnSpecCreators[0].add(
					new org.knime.core.data.DataColumnSpecCreator("bitvector", org.knime.core.data.DataType.getType(org.knime.core.data.vector.bitvector.DenseBitVectorCell.class)));
    	}
   
	        		if (invalidSettingsStrings.isEmpty() == false)
        		{
            		
            		String invString = "";
            		
            		Enumeration en = invalidSettingsStrings.elements();
            		
            		while (en.hasMoreElements() == true)
            		{            		
	        		
	            		String invalidSetting = (String)en.nextElement();
	            		
	            		if (en.hasMoreElements() == true)
	            			invString += invalidSetting + " and ";
	            		else
	            			invString += invalidSetting;	            	
            		}
            		
        			throw new InvalidSettingsException(invString);
        		}
        		
			// Each collected creator becomes one column spec, in insertion order, in the single
			// output table spec.
			DataTableSpec[] dts = new DataTableSpec[1];
			
			for (int z=0; z < 1; z++)
				if (dataColumnSpecCreators[z].size() > 0)
				{
					DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[z].size()];

		        	int specIndex = 0;
		        	
	                Enumeration en = dataColumnSpecCreators[z].elements();
	                
	                while (en.hasMoreElements() == true)
	                {
	                	dcsc = (DataColumnSpecCreator)en.nextElement();
	                
	                	allDataColumnSpecsForTable[specIndex] = dcsc.createSpec();
	                
	                	specIndex++;
	                	}
		        		
					dts[z] = new DataTableSpec(allDataColumnSpecsForTable);
				}
				
			return dts;
    	
    		}
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        // Stores both column names plus the bundle's Bundle-Version header. The load and validate
        // methods compare that header with the running version.
        settings.addString(CFG_COLUMN_NAME_1 , m_columnName1 );
        settings.addString(CFG_COLUMN_NAME_2 , m_columnName2 );
                
        // version info is stored alongside the settings
        settings.addString("draralin_plugin_version", 
        		DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
       
       String loadedVersionString = "";
   	
   	try
   	{
    // A missing version key leaves the string empty, and that case is logged as a node from an
    // older release.
    loadedVersionString = settings.getString("draralin_plugin_version");
   	}
   	catch (Exception ex1)
   	{
   		
   	}
   	
    	try
    	{
        String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
 
        if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0)
        {
        	logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
        }
        else if (currentVersionString.equals(loadedVersionString) == false)
        {
        	logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
        }
    	}
    	catch (Exception ex)
    	{
    		// ignore any errors in this part of the code
    	}
   
    	
        try {
            // Each name is read on its own. A missing key keeps the field's current value instead
            // of failing the load.
            m_columnName1  = settings.getString(CFG_COLUMN_NAME_1);
        } catch (Exception ex1){};
        
        try {
            m_columnName2  = settings.getString(CFG_COLUMN_NAME_2);
        } catch (Exception ex1){};
        
        
        
        try {
            
        	
        	int z = 0;
        	
        for (z=0; z < 0; z++)
        	this.viewText[z] = settings.getString("view_" + z);

        for (z=0; z < 0; z++)
        	this.beforeViewText[z] = settings.getString("bview_" + z);

        for (z=0; z < 0; z++)
        	this.afterViewText[z] = settings.getString("aview_" + z);
        
        for (z=0; z < 0; z++)
    		this.viewTextIsHTML[z] = settings.getBoolean("hview_" + z);
        

        // If a status key is absent, the InvalidSettingsException ends this block, and the fields
        // after it keep their current values.
        this.m_status = settings.getString("status_setting");

        this.m_isRunning = settings.getBoolean("isrunning_setting");

        this.m_isCanceled = settings.getBoolean("iscanceled_setting");

        this.m_isComplete = settings.getBoolean("iscomplete_setting");
        
        this.m_isError = settings.getBoolean("iserror_setting");

        
        
        } catch (InvalidSettingsException ise){};
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	
    	
    	
        // Every read in this method sits in a try that swallows its exception, so validation only
        // logs version differences and never rejects the settings.
        String loadedVersionString = "";
    	
    	try
    	{
         loadedVersionString = settings.getString("draralin_plugin_version");
    	}
    	catch (Exception ex1)
    	{
    		
    	}
    	
    	
     	try
     	{
         String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
  
         if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0)
         {
         	logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
         }
         else if (currentVersionString.equals(loadedVersionString) == false)
         {
         	logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
         }
     	}
     	catch (Exception ex)
     	{
     		// ignore any errors in this part of the code
     	}
    	
        // the settings are only read here, nothing is stored
        try
        {
            settings.getString(CFG_COLUMN_NAME_1);
        }
        catch (Exception ex1)
        {
        	
        }

        try
        {
            settings.getString(CFG_COLUMN_NAME_2);
        }
        catch (Exception ex1)
        {
        	
        }
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	
        try
        {
            // Restores the status fields from the internalData.xml file written by saveInternals.
            // When the file is absent, nothing changes.
            File f = new File(internDir, "internalData.xml");
            

            if (f.exists())
            {
	            FileInputStream fis = new FileInputStream(f);
	            
	            NodeSettingsRO config = NodeSettings.loadFromXML(fis);
	            // The stream is closed right after parsing; the values below are read from the
	            // settings already in memory.
	            fis.close();
	            
	        	
	
	            this.m_status = config.getString("status_setting");

	            this.m_isRunning = config.getBoolean("isrunning_setting");

	            this.m_isCanceled = config.getBoolean("iscanceled_setting");

	            this.m_isComplete = config.getBoolean("iscomplete_setting");
	            
	            this.m_isError = config.getBoolean("iserror_setting");

	            
	
	            int z = 0;
	            
	        	Config c = null;
	        	
	                
	        for (z=0; z < 0; z++)
	        {
	        	c = config.getConfig("view_" + z);
	        	         	
	        	this.viewText[z] = c.getString("view");
	        }
	        
	        for (z=0; z < 0; z++)
	        {
	        	c = config.getConfig("view_" + z);
	        	
	        	this.beforeViewText[z] = c.getString("bview");
	        }
	        
	        for (z=0; z < 0; z++)
	        {
	        	c = config.getConfig("view_" + z);
	        	
	        	this.afterViewText[z] = c.getString("aview"); 
	        }
	        
	        for (z=0; z < 0; z++)
	        {
	        	c = config.getConfig("view_" + z);
	        	
	    		this.viewTextIsHTML[z] = c.getBoolean("hview");
	        }

            }
        }
        catch (InvalidSettingsException ise)
        {
            // A missing key arrives as InvalidSettingsException and is rethrown as an IOException
            // that keeps the original as its cause.
            IOException ioe = new IOException(ise.getMessage());
            
            ioe.initCause(ise);
            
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
    	
    	int z = 0;
        
       	Config config = null;
    	
    	// The settings root is named after the node with an _internal suffix, and it holds the
    	// same status keys that loadInternals reads back.
    	config = new NodeSettings("ConcatenateBitvectors" + "_internal");
    	
    	
    	config.addString("status_setting", this.m_status);
        config.addBoolean("isrunning_setting", this.m_isRunning);
        config.addBoolean("iscanceled_setting", this.m_isCanceled);
        config.addBoolean("iscomplete_setting", this.m_isComplete);
        config.addBoolean("iserror_setting", this.m_isError);
        
        Config subConfig = null;
        
        // Form feed characters are stripped from each view text before it is saved. A null text is
        // saved as an empty string.
        char chMacroUpperCase = '\f';

        for (z=0; z < 0; z++)
        {
        	subConfig = config.addConfig("view_" + z);
        	
        	if (this.viewText[z] != null)
        	{
        		this.viewText[z] = this.viewText[z].replaceAll(String.valueOf(chMacroUpperCase), "");
        		
            	subConfig.addString("view", this.viewText[z]); 
        	}
        	else
        		subConfig.addString("view", "");
        	
        	
        	subConfig.addBoolean("hview", this.viewTextIsHTML[z]); 
        	
        	
        	
        	if (this.beforeViewText[z] != null)        	
        		subConfig.addString("bview", this.beforeViewText[z]);
        	else
        		subConfig.addString("bview", "");

        	if (this.afterViewText[z] != null)      		
        		subConfig.addString("aview", this.afterViewText[z]);        	
        	else
        		subConfig.addString("aview", "");
        	

        	
        }
    	
    	Config settings = config;

        // Written to the same internalData.xml name that loadInternals looks for in the node's
        // internal directory.
        File f = new File(internDir, "internalData.xml");
        
        FileOutputStream fos = new FileOutputStream(f);
        
        config.saveToXML(fos);

    }

    
}
