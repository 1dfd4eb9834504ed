/*
 * Makes the structure titles in a KNIME table unique by renaming repeated ones, and passes every
 * other column through unchanged. configure checks the chosen columns and the suffix setting and
 * returns a copy of the input table spec. execute checks the license, the temp directory and the
 * DRARALIN variable, marks the node as running, and starts and joins the two threads that run the
 * MAEFileUtils view updates. It then makes one pass over the rows. A repeated title gets either
 * the user suffix or a counter in parentheses, and for SMILES input the title column is changed
 * instead of the structure. The status fields and the per-view arrays are shared by execute, the
 * view-update thread, the view notifications and the internals persisted in internalData.xml.
 */
package com.draralin.knime.node.uniquetitlecheck;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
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
import java.util.Map;
import java.util.Vector;

import org.knime.chem.types.Mol2CellFactory;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.SdfCellFactory;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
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
import org.knime.core.util.MutableInteger;

/**
 * Holds the node settings, the per-process and per-view arrays passed as a group to the
 * MAEFileUtils helpers, and the one-element thread and process holders that execute shares with
 * the view-update thread.
 */
public class UniqueTitleCheckNodeModel extends SchroNodeModel{
    /**
     * Set to this in the constructor, so the anonymous Thread subclass in execute and the helper
     * calls can pass the model instance as one plain reference.
     */
    UniqueTitleCheckNodeModel thisObj = null;
    static String nodeName = "UniqueTitleCheck";
    
    /**
     * Get the current date and time using a SimpleDateFormat that shows the time before the date
     * @return The string for the current date and time
     */
    static String getDateString() {
    	try {
	    	// A new SimpleDateFormat is built on each call rather than kept in a field, so
	    	// concurrent callers never share one formatter, since SimpleDateFormat is not
	    	// thread-safe.
	    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");    	
	    	return sdf.format(Calendar.getInstance().getTime());
    	}catch (Exception ex) {
    		// If there are problems with the "HH:mm:ss MM.dd.yyyy" simple date format, use a short date long time format
    		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
    	}
    }
   	/**
   	 * Per-process flags, created with length zero here, that are handed by reference to
   	 * MAEFileUtils.clearProc, reloadProc, waitForExecThreadAndUpdateViews and checkAndUpdateViews.
   	 */
   	Process procs[] = new Process[0];
   	boolean useWinRun[] = new boolean[0];
   	boolean useWinSh[] = new boolean[0];
   	boolean useWinNothing[] = new boolean[0];
   	boolean executableHasViewThatReadsFromStream[] = new boolean[0];

	/**
	 * View and add-to-view bookkeeping (stream selectors, stream flags and file names), passed
	 * together with the process arrays above to the same helpers.
	 */
	int viewStreamFromExec[] = new int[0];
	int addToViewStreamFromExec[] = new int[0];
	int viewStream[] = new int[0];
	int addToViewStream[] = new int[0];
	int addToViewStreamViewNumber[] = new int[0];
	boolean viewIsStream[] = new boolean[0];
	boolean addToViewIsStream[] = new boolean[0];
	File viewFiles[] = new File[0];
    File addToViewFiles[] = new File[0];
	
	/**
	 * Clear the values for the ViewFiles or AddToViewFiles for this procNum just before starting a new process on this process number, as well as the previous view text and InputStreams if appropriate
	 */
	public void clearProc( int procNum ){
		// Hands every view array to MAEFileUtils.clearProc for slot procNum, and refreshes the
		// views only when the helper returns true to report a change.
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
	 	if( shouldNotify ) {
	 		notifyViews(this);
	 	}
	 }
	 
	/**
	 * Restore the InputStreams and appropriate view text/is stream/filenames for the view just after finishing running a process on this process number
	 */
	public void reloadProc( int procNum ){
		// Counterpart of clearProc: it passes the same slot number plus the text, flag and file
		// arrays so MAEFileUtils.reloadProc can restore them after that slot's process has run,
		// and it does not notify the views itself.
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}

    // Names of the structure types accepted as input
    public final static String[] m_allowedInputTypes =  new String[] { "Maestro", "Sdf", "Mol2", "Smiles"};
    /**
     * Type names allowed for the title column when the input is SMILES; configure checks
     * m_titleColumnName against this list.
     */
    public final static String[] m_allowedTitleTypes =  new String[] { "String"};
    
    // Name of the column holding the structures
	String m_columnName = "";
    // The column index
    int m_columnIndex = -1;
    
    // Column to get the title from the input table when it is smiles
    static String CFG_TITLE_COLUMN_NAME = "title_column_name";
    /**
     * Used only when the structure column holds SMILES; then the cells of this column are renamed
     * in place of the structures.
     */
    String m_titleColumnName = "";
    
    static String CFG_USE_SPECIFIED_SUFFIX = "use_specified_suffix";
    /**
     * When true, each duplicate gets m_userSuffix appended again until the title is unused; when
     * false, a numbered counter in parentheses is used instead.
     */
    boolean m_useSpecifiedSuffix = false;
    
    static String CFG_USER_SUFFIX = "user_suffix";
    /**
     * Default suffix; configure rejects an empty or all-blank value whenever m_useSpecifiedSuffix
     * is on.
     */
    String m_userSuffix = "Dup";
    
    // the logger instance
    public static NodeLogger logger = NodeLogger.getLogger(UniqueTitleCheckNodeModel.class);
    /**
     * Per-view flags that MAEFileUtils.logViewsOnError reads when execute fails.
     */
    public boolean viewShouldLogOnError[] = new boolean[0];
        
    /**
     * Per-view text pieces; saveInternals and loadInternals store each view's text, before text,
     * after text and HTML flag under a view_<i> sub-config.
     */
    public boolean viewTextIsHTML[] = new boolean[0];
    public String beforeViewText[] = new String[0];
    public String viewText[] = new String[0];
    public String afterViewText[] = new String[0];
    
    /**
     * Wall-clock milliseconds at which execute last returned its output; stays 0 until a run
     * succeeds.
     */
    public long m_endOfExecutionTime = 0;

    /**
     * Start as null and are replaced with zero-length arrays in the constructor before any helper
     * receives them.
     */
    public InputStream viewFilesIS[] = null;
    public InputStream viewFilesIS2[] = null;
	 public InputStream addToViewFilesIS[] = null;
	 public InputStream addToViewFilesIS2[] = null;
	 public InputStream execISout[] = null;
	 public InputStream execISerr[] = null;

    /**
     * One-element holders, so MAEFileUtils.waitForExecThreadAndUpdateViews can read and replace
     * the current view thread and process through the array references it is given.
     */
    Thread m_thread[] = new Thread[1];      
    public Process  m_procArr[] = new Process[1];

    /** Constructor for the node model.
     */
    protected UniqueTitleCheckNodeModel() {
        // One input port and one output port.
        super(1, 1);
        
        for( int i = 0; i<0; i++ ){
	        beforeViewText[i] = "";
	        viewText[i] = "";
	        afterViewText[i] = "";
	        viewShouldLogOnError[i] = false;
	        viewTextIsHTML[i] = false;
        }
        
        viewFilesIS = new InputStream[ 0 ];
        viewFilesIS2 = new InputStream[ 0 ];
        addToViewFilesIS = new InputStream[ 0 ];
        addToViewFilesIS2 = new InputStream[ 0 ];
        execISout = new InputStream[ 0 ];
        execISerr = new InputStream[ 0 ];
        
        thisObj = this;

    }

    /**
     * Order of steps: environment checks, status set to running, process and view threads started
     * and joined, cancel check, output spec copied from the input, structure column resolved, then
     * one pass that renames titles row by row. The DRARALIN, column-type and no-output failures
     * set the error flags and notify the views before throwing.
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,final ExecutionContext exec) throws Exception {
    	// Get input table -> indices of smiles columns in the input table
    	final HashMap<String,Integer> smilesColToMolCol[] = new HashMap[1];
    // first create the HashMap for each table
	for( int n = 0; n<1; n++ ){
			smilesColToMolCol[n] = new HashMap<String,Integer>();
		}

		String newline = MAEFileUtils.newline;
    	// Empties the superclass's allJobIdsToWaitFor list, so ids from an earlier execution are
    	// not carried into this one.
    	allJobIdsToWaitFor.removeAllElements();

		Vector<File> allTempFiles = new Vector<File>(); 
	     Vector<Reader> allTempReaders = new Vector<Reader>(); 
            // Execution stops before any work if the Draralin license is not set.
            if(!DraralinUIPlugin.getHasLicense()) {
            	throw new Exception("License is not correctly set");
            }

            // The temp.dir preference must name an existing directory; the same File is later
            // given to the view-update thread.
            String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
            File tmpDirF = new File(tmpDirStrF);
            if( !(tmpDirF.exists() && tmpDirF.isDirectory()) ){
    			throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
    		}       

            for( int viewIndex = 0; viewIndex<0; viewIndex++ ){
            	beforeViewText[viewIndex] = "";
            	viewText[viewIndex] = "";
            	afterViewText[viewIndex] = "";
            	viewTextIsHTML[viewIndex] = false;
            }

			     	// Get $DRARALIN environment variable
			     	String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
			     	String draralinPath = "";
			     	// Without DRARALIN the node enters the error state and the views are told
			     	// before the FileNotFoundException is thrown.
			     	if( draralinVarTMP == null ){
			     		FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
	                		m_isComplete = false;
	                		m_isCanceled = false;
	                		m_isRunning = false;
	                		m_isError = true;
	                		m_status = "Error";
	     					
	     					notifyViews(this);
		    				throw e;
					}else{
		     			draralinPath = draralinVarTMP + MAEFileUtils.separator;
					}
		 int smiles_title_index = 0;
		 // SMILES mode is decided from m_columnName as it stands now, before the fallback column
		 // search further down; if that column is absent, non-SMILES mode is used.
		 boolean m_input1IsSmiles = inData != null && inData[0] != null
           && inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName) != null   
           && inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType().isCompatible(SmilesValue.class);
		 // Is -1 when the title column is absent, and then no cell index in the row loop can match
		 // it.
		 smiles_title_index = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_titleColumnName);
	     if( m_input1IsSmiles ){
	    	 int colIndx = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_titleColumnName);
	    	if( colIndx >= 0 ){
	    		smilesColToMolCol[0].put(thisObj.m_columnName, new Integer(colIndx));
	    	}
	     }

		 // Generate the output table(s) to return 
		 BufferedDataTable outputBT[] = new BufferedDataTable[1];
		 
		 // Kept in the superclass field while the run lasts, and set back to null after a
		 // successful finish.
		 m_exec = exec;
		
				// One-slot flags: hasErrorsForLine is reset for each row and folded into hasErrors
				// and hasAllErrors after each written row.
				boolean[] hasErrors = new boolean[1];
				boolean[] hasAllErrors = new boolean[1];
				boolean[] hasErrorsForLine = new boolean[1];
				String cmdlines[] = new String[0];
				
				for( int cmdIndex = 0; cmdIndex<1; cmdIndex++ ){
					hasErrors[cmdIndex] = false;
					hasAllErrors[cmdIndex] = true;
					hasErrorsForLine[cmdIndex] = false;
				}
				
				for( int procIndex = 0; procIndex<0; procIndex++ ){
					procs[procIndex] = null;
				}

				for( int viewStreamIndex = 0; viewStreamIndex<0; viewStreamIndex++ ){
					viewStream[viewStreamIndex] = 0;
					viewStreamFromExec[viewStreamIndex] = 0;
					viewIsStream[viewStreamIndex] = false;
					
					viewFiles[viewStreamIndex] = null;
				}
				
				for( int addViewIndex = 0; addViewIndex<0; addViewIndex++ ){
					addToViewStream[addViewIndex] = 0;
					addToViewStreamViewNumber[addViewIndex] = 0;
					addToViewFiles[addViewIndex] = null;
					addToViewIsStream[addViewIndex] = false;

					addToViewStreamFromExec[addViewIndex] = 0;
				}
				
         		
         		BufferedDataTable[] finData = inData;
             	
				// Will start a new thread to run the process, then start a second thread which checks for the view.
				final Thread execThread = new Thread(){
		        	public void run(){
							Process proc = null;
		           			m_procArr[0] = proc;
					}
				};

				// Reset the view text and view input streams
				for( int viewIndex = 0; viewIndex<0; viewIndex++ ){
					viewText[viewIndex] = "";
				}
				
				for( int fileIndex = 0; fileIndex<0; fileIndex++ ){
					viewFilesIS[fileIndex] = null;
					viewFilesIS2[fileIndex] = null;
				}
				
				for( int addFileIndex = 0; addFileIndex<0; addFileIndex++ ){
					addToViewFilesIS[addFileIndex] = null;
					addToViewFilesIS2[addFileIndex] = null;
				}
				
		 		// The status changes and the views are notified before either thread starts, so a
		 		// view opened now shows the run as in progress.
		 		m_isComplete = false;
		 		m_isRunning = true;
		 		m_isCanceled = false;
                m_isError = false;
     	        m_status = "Running...";
				// Notify the views that the status has been updated
				notifyViews(this);

				// Must be started before the view thread, which receives execThread and waits for
				// it inside MAEFileUtils.
				execThread.start();					   
				
				// Reset before the view thread starts, because the same array is passed to it and
				// a value left over from a previous run would otherwise be seen.
				m_stopThread[0] = false;
				m_thread[0] = new Thread(){
		        	public void run(){
		        		MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDirF );
					}
				};

				// Set the m_procArr for this thread before starting the thread
				m_procArr[0] = null;

				m_thread[0].start();					   

				try{
					// Blocks until the process thread ends; an interrupt is swallowed and
					// execution goes on with the steps below.
					execThread.join();
				}catch(Throwable t){
					// thrown if the thread gets interrupted.
				}
		
				// Drops the thread and process references once the process thread has ended.
				m_thread[0] = null;
				m_procArr[0] = null;
		
				// A last pass that picks up what the views' streams and files still hold after the
				// process thread is done.
				MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);				

				// If canceled, then clean-up and throw an exception
				if( m_isCanceled ){
					// Clear the tmpFile array and readers
					MAEFileUtils.clearReaders(allTempReaders);
					// Close InputStreams
					MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
					
					// Temporary files are deleted only when the delete.temp preference is set;
					// readers and view streams are closed in either case.
					if( DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
						MAEFileUtils.clearFiles(allTempFiles);
					}
					
					beforeCanceledException();
    			    throw new Exception("Canceled");
				}
						
			 // for each processed structure there needs to be an output row
			 boolean[] redoDataTableSpec = new boolean[1];
			 // Each output column is a copy of the matching input column spec under its own name,
			 // so the output table has exactly the input's layout.
			 Vector<DataColumnSpecCreator> dataColumnSpecCreators[] = new Vector[1];
			 for( int specSlot = 0; specSlot<1; specSlot++ ){
				 dataColumnSpecCreators[specSlot] = new Vector<DataColumnSpecCreator>();
			 }				
			 			 
			 for (int columnIdx = 0;columnIdx<inData[0].getDataTableSpec().getNumColumns();columnIdx++) {
				String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(columnIdx).getName();
				DataColumnSpecCreator tmpDCSP;
				dataColumnSpecCreators[0].add( tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(columnIdx)));
				tmpDCSP.setName(oldColumnName);
			 }

			 int columnIndexFinData = finData[0].getDataTableSpec().findColumnIndex(m_columnName);
			 if( columnIndexFinData >= 0 ){
			 }else{
				 columnIndexFinData = 0;
			 }

			 // The column of the input(s) that contains the structure
			 RowIterator inRowIterator = inData[0].iterator();

             // If the configured structure column is missing, the first Maestro, SDF or Mol2
             // column is used and m_columnName is overwritten; SMILES columns are never picked by
             // this search.
             int inColumnIndex = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
			 if( inColumnIndex < 0 ){
				for (int columnScan = 0;columnScan<inData[0].getDataTableSpec().getNumColumns();columnScan++) {
					DataType dt = inData[0].getDataTableSpec().getColumnSpec(columnScan).getType();
					if( dt.isCompatible(MaestroValue.class) || dt.isCompatible(SdfValue.class) || dt.isCompatible(Mol2Value.class)){
				        m_columnName = inData[0].getDataTableSpec().getColumnSpec(columnScan).getName();
						inColumnIndex = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
				        break;
					}
				 }
		     }

			 
             // The resolved column must hold one of the four accepted types; otherwise the node
             // enters the error state and throws with the allowed-types message.
             if( !( inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class) ||
            		 inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType().isCompatible(SdfValue.class) ||
            		 inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType().isCompatible(Mol2Value.class) || 
            		 inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType().isCompatible(SmilesValue.class) ) ){				
				m_isComplete = false;
				m_isCanceled = false;
                m_isRunning  = false;
                m_isError = true;
		        m_status = "Error";
		        // Wait for the view thread if it is still running
		        if( m_thread[0] != null && m_thread[0].isAlive() ){
					m_thread[0].join();	
		        }
		        
		        notifyViews(this);
		        MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			    throw new InvalidSettingsException(NodeUtils.allowedInputsMessage(m_allowedInputTypes));
			}
	        
	            // Index of the structure cell that gets rewritten in non-SMILES mode.
	            int tmpInFile_COLUMN_INDEX = inColumnIndex;

				//  DataColumnsSpecCreators holds the columnspecreators for the output files
		        BufferedDataContainer bdc[] = new BufferedDataContainer[1];
		        DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[1][];
		        // Fills bdc and allColumnSpecs from the spec creators built above; bdc[0] receives
		        // every output row.
		        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		        int rowID = 0;
		        int colID = 0;
		        // Log the elapsed time for writing the output
				long prevTimeOutput = System.currentTimeMillis();
		        logger.info("Preparing output");
				boolean continueToNextRow = true;
				boolean anyOutput = false;
				rowID = 0;
				colID = 0;
				
				RowIterator keyRowIterator = null;
				// get rowkeys, if present to reuse them in the merged table
				HashSet<String> allRowKeys = new HashSet<String>();
		        // A second iterator over the same table supplies row keys in step with
		        // inRowIterator, so each output row keeps the key of the input row it came from.
		        if( inData.length > 0 ){
		        	keyRowIterator = inData[0].iterator();
		        }
				int totalNoOfRows = inData[0].getRowCount();
				// Titles seen so far, with the last numeric suffix used for each
        		Map<String, MutableInteger> vals = new HashMap<String, MutableInteger>(totalNoOfRows);

              // Progress fraction per row, plus how often progress is reported. With 5000 rows
              // each row is 0.0002 and checkPoint is 5000/1000 = 5, so progress is reported every
              // fifth row; any table under 2000 rows gets checkPoint 1 and reports every row.
              double progressPerRow = 1./(double)totalNoOfRows;
              int checkPoint = Math.max(totalNoOfRows / 1000,1);
				int rowCounter = 0;
 			  // Loop over all of the rows
				 
               exec.setProgress(0., "Processing data...");

					// One pass per input row plus a final pass that finds no row, sets
					// continueToNextRow to false and writes nothing; the cancel check still runs
					// on that last pass.
					while (true) {
						if (!continueToNextRow) {
							break;
						}
						// Current row being processed
						rowCounter++;
						// start of a new line
						hasErrorsForLine[0] = false;

						
						// The input key is reused when a key row is available. Otherwise a RowN
						// key is made, with rowID moved past any key already taken; this happens
						// on the final, empty pass.
						DataRow keyDataRow = (keyRowIterator != null && keyRowIterator.hasNext()) ? keyRowIterator.next() : null;
						RowKey rk = null;
						rk = keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row" + rowID);
						// With an input key the same key is computed again, so this loop depends
						// on input keys being distinct, which KNIME requires of every table.
						while( allRowKeys.contains(rk.toString()) ){
							rowID++;
							rk = keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row" + rowID);
						}
						allRowKeys.add( rk.toString() );
						
						Vector<DataCell> allDataCells = new Vector<DataCell>();


						if( inRowIterator.hasNext() ){
							DataRow dr = inRowIterator.next();
							for( int cellNumber = 0; cellNumber<dr.getNumCells(); cellNumber++ ){
								// && binds tighter than ||. For non-SMILES input only the
								// structure column is rewritten; a missing structure cell is copied
								// unchanged. For SMILES input only the title column is rewritten and
								// the SMILES cells are copied unchanged.
								if( ( cellNumber == tmpInFile_COLUMN_INDEX ) && !m_input1IsSmiles && !dr.getCell(cellNumber).isMissing() ||
										( cellNumber == smiles_title_index ) &&
										m_input1IsSmiles){
									// dt picks the rewrite below: Maestro, SDF and Mol2 cells get
									// new structure text with the title set, and the SMILES title
									// cell becomes a StringCell.
									DataType dt = dr.getCell(cellNumber).getType();
									String mol_title = "";
									if( cellNumber == smiles_title_index ){
										// In SMILES mode the title is the text of the title cell;
										// otherwise MAEFileUtils.getKeyString takes it from the
										// structure cell.
										mol_title = dr.getCell(cellNumber).toString();
									}else{
										mol_title = MAEFileUtils.getKeyString(dr.getCell(cellNumber));
									}
									// Make the title unique, either by appending the user suffix or a counter in parentheses
									if( vals.containsKey(mol_title)){
										// Counter mode with titles A, A, A: the first A is stored
										// with counter 0. The second A finds A, raises its counter
										// to 1 and becomes A(1); the third raises it to 2 and
										// becomes A(2). If A(2) already existed as an input title,
										// the loop raises the counter again and yields A(3).
										StringBuilder uniqueKey = new StringBuilder(mol_title);
										// index is the counter stored under the original title, so
										// later duplicates of that title carry on counting from
										// where the last one stopped.
										MutableInteger index = vals.get(uniqueKey.toString());
										while( vals.containsKey(uniqueKey.toString()) ){
											// Suffix mode with suffix Dup: the second A becomes
											// ADup, and the third, finding ADup taken, becomes
											// ADupDup; the counter is not touched in this mode.
											if( m_useSpecifiedSuffix ){
												uniqueKey = new StringBuilder(uniqueKey);
												uniqueKey.append(m_userSuffix);												
											}else{
												index.inc();
												uniqueKey = new StringBuilder(mol_title);
												uniqueKey.append("(");
												uniqueKey.append(index.toString());
												uniqueKey.append(")");
											}
										}
										mol_title = uniqueKey.toString();
									}

									// Every title that is written, changed or not, is stored with
									// a fresh counter of 0. This blocks later rows from taking it
									// and gives it its own count if it repeats.
									MutableInteger index = new MutableInteger(0);
									vals.put(mol_title, index);
						          // The Maestro text, with the unique title set by
						          // MAEFileUtils.setKeyStringWithType, is turned into a new
						          // MaestroCell by createMaestroInstance.
						          if( dt.isCompatible(MaestroValue.class) ){
										MaestroCell mc = (MaestroCell)MAEFileUtils.createMaestroInstance( MAEFileUtils.setKeyStringWithType( MaestroCell.TYPE, dr.getCell(cellNumber).toString(), mol_title ), null, logger);
										allDataCells.add(mc);
						          }else if( dt.isCompatible(SdfValue.class) ){
						        	     // for .sdf files, the title is only the first line
						        	     if( mol_title.indexOf(MAEFileUtils.newline) >= 0 ){
						        	    	 mol_title = mol_title.substring(0,mol_title.indexOf(MAEFileUtils.newline));
						        	     }
						        	     String sdfMol = dr.getCell(cellNumber).toString();
										// MAEFileUtils.setTitleForSdf puts the cut title into the
										// SDF text, and SdfCellFactory builds the replacement cell
										// from it.
										DataCell sdfcell = SdfCellFactory.create(MAEFileUtils.setTitleForSdf(sdfMol, mol_title));
										allDataCells.add(sdfcell);
						          }else if( dt.isCompatible(Mol2Value.class) ){
						             // Mol2 titles are cut at the first newline as well, the same
						             // way as SDF titles.
						             if( mol_title.indexOf(MAEFileUtils.newline) >= 0 ){
							        	    	 mol_title = mol_title.substring(0,mol_title.indexOf(MAEFileUtils.newline));
							        	     }
						        	     String mol2Mol = dr.getCell(cellNumber).toString();
										DataCell mol2cell = Mol2CellFactory.create(MAEFileUtils.setTitleForMol2(mol2Mol, mol_title));
										allDataCells.add(mol2cell);
						          }else if( cellNumber == smiles_title_index ){
						        		StringCell title_cell = new StringCell(mol_title);
						        		allDataCells.add(title_cell);
						          }
								}else{
									// Every other cell, including a missing structure cell, is
									// copied as it is.
									allDataCells.add(dr.getCell(cellNumber));
								}
							}
						}else{
							continueToNextRow = false;
						}


						// Check if the user canceled
						boolean isCan = false;
				  	// Cancellation is checked once per pass. The status fields are set to Canceled
				  	// and the views notified before the exception, so the views show the cancel.
				  	try{
	            	 exec.checkCanceled();
				  	}catch(CanceledExecutionException cee){
				  		isCan = true;
				  	}
				  	
				  	
	            if( isCan ){
					m_isRunning = false;
		            m_status = "Canceled";
					m_isCanceled = true;
			        notifyViews(this);
			        beforeCanceledException();
	     		    throw new Exception("Canceled");
				}


	            // Write the current row to the output table
				if( continueToNextRow ){
	        		anyOutput = true;
					// Cells are copied in column order, keeping the input layout for the output
					// row.
					DataCell dc[] = new DataCell[allDataCells.size()];
					Enumeration<DataCell> en = allDataCells.elements();
					int cellPos = 0;
					while( en.hasMoreElements() ){
						dc[cellPos] = en.nextElement();
						cellPos++;
					}
		            // The row takes the key rk chosen at the top of this pass.
		            final DataRow row = new DefaultRow(rk, dc);
		            bdc[0].addRowToTable(row);
	
					// rowID moves on only for written rows, so a generated key starts from the
					// next number not yet used.
					rowID++;
 				   // Per-row error flag folded into the run flags; hasAllErrors becomes false as
 				   // soon as any row is written without an error.
 				   if( hasErrorsForLine[0] ){
				  	 hasErrors[0] = true;
				   }
				   if( hasAllErrors[0] && !hasErrorsForLine[0] ){
					  hasAllErrors[0] = false;
				   }
				}
 				   if( rowCounter%checkPoint == 0 ){
					   exec.setProgress(progressPerRow*(double)rowCounter, rowCounter + " rows of " + totalNoOfRows + " rows processed.");
				   }
					}//for all rows

					 // Every existing input row is written, so this branch is reached only for an
					 // input table with no rows; JobHostManager.checkScriptsVariable runs before
					 // the error state is set.
					 if( !anyOutput ){
					   JobHostManager.checkScriptsVariable(logger);
		        		m_isComplete = false;
		        		m_isCanceled = false;
		                m_isRunning  = false;
		                m_isError = true;
				        m_status = "Error";
						// Wait for the view thread if it is still running
				        if( m_thread[0] != null && m_thread[0].isAlive() ){
							m_thread[0].join();	
				        }
				        
				        notifyViews(this);
				        MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				        // Throw the exception

			            Exception e = new Exception("Output files not found.");
						 throw e;

	         		}

			 		// Tell the logger to log the time it took to finish writing the output
					logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTimeOutput)/(1000.0)) + " seconds");
						
			 		// Turns the filled container bdc into outputBT, using the same spec arrays
			 		// that created it.
			 		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

		    		// Process has finished successfully - clean up all temporary files
					// Clear the tmpFile array and readers
					 MAEFileUtils.clearReaders(allTempReaders);
					 
					 // Close InputStreams
	  	    		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

	  	    		// The same cleanup as on the cancel path, now after a successful pass.
	  	    		if( DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
		 				MAEFileUtils.clearFiles( allTempFiles );
		 			}
			 		
					// The success state is set and the views notified before m_exec is released
					// and the finish time recorded.
					exec.setProgress(1.0, "Finished");
					m_isRunning = false;
		            m_status = "Finished";
					m_isComplete = true;
			              notifyViews(this);
					m_exec = null;
				   
					m_endOfExecutionTime = System.currentTimeMillis();
		               
					return outputBT;
		}

    /**
     * The body is empty, so a reset keeps the settings, the status fields and the view text as
     * they are.
     */
    @Override
    protected void reset() {
    }
    
    /** {@inheritDoc} */
    @Override
    protected DataTableSpec[] configure(
            final DataTableSpec[] inSpecs) throws InvalidSettingsException {
    	// validateSpecs, from the superclass, returns the structure column to use, which replaces
    	// m_columnName; m_columnIndex is then looked up from that name.
    	m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
    	m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
        Vector<String> invalidSettingsStrings = new Vector<String>();
        
        
        // check if input is smiles	
		boolean m_inputIsSmiles = inSpecs[0] != null && inSpecs[0].getColumnSpec(thisObj.m_columnName) != null &&
		inSpecs[0].getColumnSpec(thisObj.m_columnName).getType().isCompatible(SmilesValue.class);
		
		// In SMILES mode a String title column is required; the InvalidSettingsException from
		// validateSpecs is replaced by one saying that the title column is not selected.
		if( m_inputIsSmiles ){
			try{
				m_titleColumnName = validateSpecs(inSpecs[0], m_titleColumnName, m_allowedTitleTypes);
			}catch(InvalidSettingsException ex){
				throw new InvalidSettingsException(
						"Input is smiles, but column containing titles for the molecules is not selected");
			}
			
		}


		// Add an error if the user practices bad configuration
		if( m_useSpecifiedSuffix ){
			// Appending an empty suffix could never make a repeated title unique, so a blank
			// suffix is reported whenever suffix mode is on.
			if( m_userSuffix.trim() == null || m_userSuffix.trim().equals("") ){
				invalidSettingsStrings.add("'Use specified suffix is checked' but no suffix specified.");
			}
		}
        
        // Configure the DataTableSpec, or throw a bad configuration error
        Vector<DataColumnSpecCreator> dataColumnSpecCreators[] = new Vector[1];
		for( int specSlot = 0; specSlot<1; specSlot++ ){
			dataColumnSpecCreators[specSlot] = new Vector<DataColumnSpecCreator>();
		}
		DataColumnSpecCreator dcsc = null;

		// Either branch copies every input column spec under its own name, matching the layout
		// that execute writes.
		if( inSpecs.length == 0 ){
			// Add all table spec columns
			for (int columnIdx = 0;(inSpecs != null) && (inSpecs[0] != null) && columnIdx<inSpecs[0].getNumColumns();columnIdx++) {
				String oldColumnName = inSpecs[0].getColumnSpec(columnIdx).getName();
 				DataColumnSpecCreator tmpDCSP;
 				dataColumnSpecCreators[0].add( tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(columnIdx)));
 				tmpDCSP.setName(oldColumnName);
 			}
		}else{
			// Add all table spec columns
			for (int columnIdx = 0;(inSpecs != null) && (inSpecs[0] != null) && columnIdx<inSpecs[0].getNumColumns();columnIdx++) {
				String oldColumnName = inSpecs[0].getColumnSpec(columnIdx).getName();
 				DataColumnSpecCreator tmpDCSP;
 				dataColumnSpecCreators[0].add( tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(columnIdx)));
 				tmpDCSP.setName(oldColumnName);
 			}
 		}

        // All collected messages are joined into one exception with " and "; two problems give the
        // text "first and second".
        if( !invalidSettingsStrings.isEmpty() ){
			String invString = "";
			Enumeration<String> en = invalidSettingsStrings.elements();
			while( en.hasMoreElements() ){
				String iS = en.nextElement();
				if( en.hasMoreElements() ){
					invString += (iS + " and ");
				}else{
					invString += iS;
				}
			}
			throw new InvalidSettingsException(invString);
		} 
		
 		// return the DataTableSpecs of the output file
 				DataTableSpec[] dts = new DataTableSpec[1];
 				for( int specSlot = 0; specSlot<1; specSlot++ ){
 					// An input with no columns leaves dts[0] null.
 					if( dataColumnSpecCreators[specSlot].size() > 0 ){
 						DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[specSlot].size()];
 						int specPos = 0;
 						Enumeration<DataColumnSpecCreator> en = dataColumnSpecCreators[specSlot].elements();
 						while( en.hasMoreElements() ){
 							dcsc = en.nextElement();
 							allDataColumnSpecsForTable[specPos] = dcsc.createSpec();
 							specPos++;
 						}
 						dts[specSlot] = new DataTableSpec(allDataColumnSpecsForTable);
 					}
 				}
 				return dts;
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	// Four settings are stored under these keys; loadValidatedSettingsFrom and
    	// validateSettings read the same keys.
    	settings.addString("column_name", m_columnName);
		settings.addString(CFG_TITLE_COLUMN_NAME, m_titleColumnName);
		settings.addBoolean(CFG_USE_SPECIFIED_SUFFIX, m_useSpecifiedSuffix);
		settings.addString(CFG_USER_SUFFIX, m_userSuffix);
    	// Save the draralin plugin version used to save this node
		settings.addString("draralin_plugin_version",
				DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
  }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// The stored version is only compared and logged; an absent or blank value is logged as a
    	// node made by an older release.
    	String loadedVersionString = "";
		try{
			loadedVersionString = settings.getString("draralin_plugin_version");
		}catch(Exception ex){
		}
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");

			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='" + loadedVersionString + "' "
							+ "current version='" + currentVersionString + "'");
				}
			}
		} catch (Exception ex) {
		}

    	// Each setting is read in its own try, so a key missing from older saved settings leaves
    	// that field's current value in place.
    	try{
        	this.m_columnName = settings.getString("column_name");
		}catch(Exception ex ){}  
		
		try{
			m_titleColumnName = settings.getString(CFG_TITLE_COLUMN_NAME);
		}catch(Exception ex ){} 
		
		try{
			m_useSpecifiedSuffix = settings.getBoolean(CFG_USE_SPECIFIED_SUFFIX);
		}catch(Exception ex ){}
		try{
			m_userSuffix = settings.getString(CFG_USER_SUFFIX);
		}catch(Exception ex ){}

   	 
		// The view entries and status keys share one try block; the first key that is missing ends
		// the block and leaves it and every later field unchanged.
		try{
			for(int i = 0; i<0; i++ ){
				viewText[i] = settings.getString("view_" + i);
				beforeViewText[i] = settings.getString("bview_" + i);
				afterViewText[i] = settings.getString("aview_" + i);
				viewTextIsHTML[i] = settings.getBoolean("hview_" + i);
			}
        	
        	m_status = settings.getString("status_setting");
    		m_isRunning = settings.getBoolean("isrunning_setting");
	   		m_isCanceled = settings.getBoolean("iscanceled_setting");
	   		m_isComplete = settings.getBoolean("iscomplete_setting");
	     	m_isError = settings.getBoolean("iserror_setting");
		}catch(InvalidSettingsException ise) { }  
    }


    /**
     * Every read here is wrapped in its own catch, so validation only logs the version comparison
     * and never rejects settings for a missing or mistyped key.
     */
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	String loadedVersionString = "";
		try{
			loadedVersionString = settings.getString("draralin_plugin_version");
		}catch(Exception ex){
		}
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Validating node that was created in previous version='" + loadedVersionString + "' "
							+ "current version='" + currentVersionString + "'");
				}
			}
		} catch (Exception ex) {
		}
    	
    	
    	// If some settings need validation, check it here:
    	try{
        	settings.getString("column_name");
		}catch(Exception ex ){}  

		try{
			settings.getString(CFG_TITLE_COLUMN_NAME);
		}catch(Exception ex ){} 
		
		try{
			settings.getBoolean(CFG_USE_SPECIFIED_SUFFIX);
		}catch(Exception ex ){}
		try{
			settings.getString(CFG_USER_SUFFIX);
		}catch(Exception ex ){}
   	 
    }

    /**
     * If internalData.xml is absent, the status fields and view text stay as they are.
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	// Restore the node status and view text from the internal data file
    	  try {
    		  File f = new File(internDir, "internalData.xml");
    		  if( f.exists() ){
    			  FileInputStream fis = new FileInputStream(f);
    			  NodeSettingsRO config;
    			  // The stream is closed in the finally block before any value is read, even when
    			  // parsing fails.
    			  try {
    				  config = NodeSettings.loadFromXML(fis);
    			  } finally {
    				  fis.close();
    			  }
    			  // The keys match the ones saveInternals writes.
    			  m_status = config.getString("status_setting");
    			  m_isRunning = config.getBoolean("isrunning_setting");
    			  m_isCanceled = config.getBoolean("iscanceled_setting");
    			  m_isComplete = config.getBoolean("iscomplete_setting");
    			  m_isError = config.getBoolean("iserror_setting");
    			  // these view settings are for loading internals, but not for loading settings
          	for(int i = 0; i<0; i++ ){
          		try {
          			Config subConfig = config.getConfig("view_" + i);
          			viewText[i] = subConfig.getString("view");
          			beforeViewText[i] = subConfig.getString("bview");
          			afterViewText[i] = subConfig.getString("aview");
          			viewTextIsHTML[i] = subConfig.getBoolean("hview");
        	    }catch( Exception e ){
        		  	 ;
        	    }
          	}
           }
    	  }
    	  catch (InvalidSettingsException e) {
    		  // A missing or mistyped key is rethrown as an IOException with the original as its
    		  // cause, because this method may only throw IOException or
    		  // CanceledExecutionException.
    		  IOException ioe = new IOException(e.getMessage());
    		  ioe.initCause(e);
    		  throw ioe;
          }
    }

    
    /** {@inheritDoc} */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	  /* Save the node status and view text to the internal data file */
    	  Config config = new NodeSettings( "UniqueTitleCheck" + "_internal");
    	  // The status text and the four flags are stored so that loadInternals can restore the
    	  // last run's state.
    	  config.addString("status_setting", m_status );
    	  config.addBoolean( "isrunning_setting",m_isRunning);
    	  config.addBoolean("iscanceled_setting",m_isCanceled);
    	  config.addBoolean("iscomplete_setting",m_isComplete);
    	  config.addBoolean("iserror_setting",m_isError);

    	 
        	for(int i = 0; i<0; i++ ){
        		Config subConfig = config.addConfig("view_" + i);
        		if( viewText[i] != null ){
	        		viewText[i] = viewText[i].replaceAll( "\f", "");
	        		subConfig.addString("view", viewText[i]);
        		}else{
	        		subConfig.addString("view", "");
        		}
        		subConfig.addBoolean("hview", viewTextIsHTML[i]);
        		if( beforeViewText[i] != null ){
	        		subConfig.addString("bview", beforeViewText[i]);
        		}else{
	        		subConfig.addString("bview", "");
        		}
        		if( afterViewText[i] != null ){
	        		subConfig.addString("aview", afterViewText[i]);
        		}else{
	        		subConfig.addString("aview", "");
        		}
        	}
	    
    	  // Write output to an internal XML file inside the node's directory
    	  Config settings = config;
    	  
    	  // The same file name that loadInternals looks for in the node's internal directory.
    	  File f = new File(internDir, "internalData.xml");
          /* After updating the settings, write to stream */
          FileOutputStream fos = new FileOutputStream(f);
          config.saveToXML(fos);
    }
    
    
}
