/*
 * Ungroups a column of Maestro, Sequence or Alignment cells, so that each input row becomes one
 * output row per entry parsed from the chosen cell, with every other column copied unchanged.
 * execute first checks the license, the temp directory preference and the DRARALIN environment
 * variable. It then starts an execution thread and a monitor thread that hands the shared view
 * arrays to MAEFileUtils, waits for the execution thread, and walks the input rows to fill a
 * single output container. The status fields (m_isRunning, m_isComplete, m_isCanceled, m_isError,
 * m_status) are updated at each stage and pushed with notifyViews; saveInternals persists them and
 * loadInternals restores them. configure fixes the column name through validateSpecs and returns
 * an output spec that mirrors the input columns.
 */
package com.draralin.knime.node.maeexpander;

import com.draralin.knime.type.alignment.AlignmentCell;
import com.draralin.knime.type.alignment.AlignmentValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.sequence.SequenceCell;
import com.draralin.knime.type.sequence.SequenceValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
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
 * This is the model implementation of MAEExpander.
 * This node allows the user to expand out the Maestro, Sequence and Alignment types in their data. 
 */
public class MAEExpanderNodeModel extends SchroNodeModel {
    
    /**
     * Reference to this model, set at the end of the constructor. The anonymous monitor thread in
     * execute and the final view update pass it to MAEFileUtils as the model whose views are
     * refreshed.
     */
    MAEExpanderNodeModel thisObj = null;
    
    static String nodeName = "MAEExpander";
    /**
     * Formats the current time with the pattern HH:mm:ss MM.dd.yyyy, so hour, minute and second
     * come before month, day and year. If building or applying that formatter throws, it falls
     * back to the default locale format with a short date style and a long time style.
     */
    static String getDateString() {
        try {
            String format = "HH:mm:ss MM.dd.yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(format);

            return sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ex) {
            return DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
        }
    }
    /** logger object. */
    public static NodeLogger logger =
        NodeLogger.getLogger(MAEExpanderNodeModel.class);
    /**
     * Per-process and per-view state arrays, all created with length zero. execute, clearProc and
     * reloadProc pass them unchanged to MAEFileUtils, which is where they are read and written.
     */
    Process[] procs = new Process[0];
    boolean[] useWinRun = new boolean[0];
    boolean[] useWinSh = new boolean[0];
    boolean[] useWinNothing = new boolean[0];
    boolean[] executableHasViewThatReadsFromStream = new boolean[0];

    int[] viewStreamFromExec = new int[0];
    int[] addToViewStreamFromExec = new int[0];
    int[] viewStream = new int[0];
    int[] addToViewStream = new int[0];
    int[] addToViewStreamViewNumber = new int[0];
    boolean[] viewIsStream = new boolean[0];
    boolean[] addToViewIsStream = new boolean[0];

    /**
     * Files backing each view and each add-to-view slot. Both arrays start empty and are passed to
     * the MAEFileUtils view helpers alongside their stream counterparts.
     */
    File[] viewFiles = new File[0];
    
    File[] addToViewFiles = new File[0];


    /**
     * Delegates clearing of process procNum's view streams and text to MAEFileUtils, passing every
     * view array. Views are redrawn only when the helper returns true.
     */
    public void clearProc(int procNum) {
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, 
                viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream,  
                viewText, addToViewStream,addToViewStreamViewNumber, 
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, 
                execISout, execISerr, logger, procNum);
        if(shouldNotify)
            notifyViews(this);
    }
    /**
     * Asks MAEFileUtils to reopen the view inputs for process procNum, using the view file and
     * stream arrays plus procs. Unlike clearProc, it does not notify views itself.
     */
    public void reloadProc(int procNum) {
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2,
            viewStreamFromExec, addToViewStreamFromExec, viewStream,
            addToViewStream, addToViewFilesIS, addToViewFilesIS2,
            viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, 
            afterViewText, viewFiles, addToViewFiles, 
            executableHasViewThatReadsFromStream,
            execISout, execISerr, procs, procNum);
    }

    /**
     * Type names handed to validateSpecs in configure when choosing or checking the column to
     * ungroup.
     */
    public   static final String[] m_allowedInputTypes = 
        new String[]{"Maestro","Alignment","Sequence"};
    /**
     * Name of the column to ungroup. configure writes it from validateSpecs and
     * loadValidatedSettingsFrom writes it from settings; it is saved under column_name. execute
     * resolves it with findColumnIndex, and an unknown name falls back to column 0.
     */
    String m_columnName = "";
    /**
     * Per-view flags read by MAEFileUtils.logViewsOnError on the no-output error path of execute.
     */
    public boolean[] viewShouldLogOnError = new boolean[0];

    public boolean[] viewTextIsHTML = new boolean[0];
    /**
     * Text placed before and after each view's body; saveInternals stores null entries as empty
     * strings.
     */
    public String[] beforeViewText = new String[0];
    public String[] viewText = new String[0];
    public String[] afterViewText = new String[0];
		
    /**
     * Wall-clock milliseconds, recorded only when execute returns normally; the value stays 0
     * until a run finishes.
     */
    public long m_endOfExecutionTime = 0;
    /**
     * View and process input streams. MAEFileUtils.closeAllViewInputStreams closes them together
     * on both the cancel path and the finish path of execute.
     */
    public InputStream[] viewFilesIS;
    public InputStream[] viewFilesIS2;
    public InputStream[] addToViewFilesIS;
    public InputStream[] addToViewFilesIS2;
    public InputStream[] execISout;
    public InputStream[] execISerr;
    /**
     * One-element holders, so the anonymous threads in execute and the MAEFileUtils helpers can
     * share and replace the monitor thread and current process references.
     */
    Thread[] m_thread;
    public Process[] m_procArr;

    /**
     * Declares one input port and one output port. The thread and process holders get exactly one
     * slot, which execute writes through index 0, while the stream arrays start empty.
     */
    protected MAEExpanderNodeModel() {
        super(1,1);
        
        for(int i=0; i<0; i++){
        		beforeViewText[i]="";
        		viewText[i]="";
        		afterViewText[i]="";
        		viewTextIsHTML[i]=false;
        		viewShouldLogOnError[i]=false;
        	}
        	viewFilesIS =   new InputStream[0];
        	viewFilesIS2 =  new InputStream[0];
        	addToViewFilesIS =   new InputStream[0];
        	addToViewFilesIS2 =   new InputStream[0];
        	execISout =   new InputStream[0];
        	execISerr =   new InputStream[0];
        	m_thread = new Thread[1];
        	m_thread[0]=null;
        	m_procArr = new Process[1];
        	m_procArr[0]=null;
        	thisObj = this;
        }

    /**
     * Runs the expansion. Preconditions are checked in order (license, an existing temp directory,
     * then DRARALIN), and each failure throws before any row is read. After the thread phase and a
     * cancel check, rows are produced lazily: a cell is parsed into an iterator of entries, and
     * each loop pass emits one row for the next entry. Example: input row A whose Maestro cell
     * holds two structures and row B with one give Row0 and Row1 from A and Row2 from B, with A's
     * and B's other cells copied.
     */
    @SuppressWarnings("unchecked")
    protected BufferedDataTable[] execute(
            final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
               
        HashMap[] smilesColToMolCol = new HashMap[1];

        for (int i = 0; i < 1; i++) {
            smilesColToMolCol[i] = new HashMap();
        }
        String newline = MAEFileUtils.newline;
        // Empties the inherited job id list at the start of each run.
        allJobIdsToWaitFor.removeAllElements();       
        // Collected temp files and readers are released at the end or on cancel; files are deleted
        // only when the delete.temp preference is set.
        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();
        
        if(!DraralinUIPlugin.getHasLicense()) {
            throw new Exception("License is not correctly set");
        }

        // The temp directory comes from the temp.dir preference. A missing path, or a path that is
        // a plain file, aborts the run with a message naming the path.
        String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString(
                 "temp.dir");
        File tmpDirF = new File(tmpDirStrF);
        if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
            throw new Exception("Temporary Directory '" + tmpDirStrF
            	    + "' does not exist, please double check this setting in the Properties dialog box under "
            	    + "KNIME->Draralin");
        }
        	for(int i=0; i<0; i++){
        		beforeViewText[i]="";
        		viewText[i]="";
        		afterViewText[i]="";
        		viewTextIsHTML[i]=false;
        	}
            
        
        	
            // The DRARALIN environment variable must be set. Before throwing, the status fields
            // are set to the error state and views are notified, so a view shows Error rather than
            // the previous state.
            String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
            if (draralinVarTMP == null) {
                FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
                m_isComplete = false;
                m_isCanceled = false;
                m_isRunning = false;
                m_isError = true;
                m_status = "Error";
                notifyViews(this);
                throw e;
            }
            String draralinBin =  draralinVarTMP + MAEFileUtils.separator;
            String tmpDirStr=tmpDirStrF;
            File tmpDir=tmpDirF;
            
            // Stores the execution context in the inherited field. It is used for parsing below
            // and is set back to null only on a successful finish.
            m_exec = exec;
            String[] cmdlines=new String[0];
            boolean[] hasErrors = new boolean[1];
            boolean[] hasAllErrors = new boolean[1];
            boolean[] hasErrorsForLine = new boolean[1];
            
            for (int i = 0; i < 1; i++){
                hasErrors[i]=false;
                hasAllErrors[i]=true;
                hasErrorsForLine[i]=false;
            }
            
            for (int i = 0; i < 0; i++)
                procs[i] = null;
            
            for (int i = 0; i < 0; i++) {
                addToViewStreamFromExec[i] = 0;
                addToViewStream[i] = 0;
                addToViewStreamViewNumber[i] = 0;
                addToViewFiles[i] = null;
                addToViewIsStream[i] = false;
            }
            for (int i = 0; i < 0; i++) {
                viewStreamFromExec[i] = 0;
                viewStream[i] = 0;
                viewIsStream[i] = false;
                viewFiles[i] = null;
            }
            
            final BufferedDataTable[] inDataCopy=inData;
            // This thread only stores a null process into m_procArr[0]; the monitor thread below
            // waits on it through MAEFileUtils.
            final Thread execThread = new Thread() {
                public void run() {
                    Process proc=null;
                    int m_rowNumber=1;
                    m_procArr[0] = proc;
                }
            };
            
            for (int i = 0; i < 0; i++)
                viewText[i] = "";
            for (int i = 0; i < 0; i++) {
                viewFilesIS[i] = null;
                viewFilesIS2[i] = null;
            }
            for (int i = 0; i < 0; i++) {
                addToViewFilesIS[i] = null;
                addToViewFilesIS2[i] = null;
            }
            
            // Marks the node as running and pushes that state to the views before either thread
            // starts.
            m_isComplete = false;
            m_isRunning = true;
            m_isCanceled = false;
            m_isError = false;
            m_status = "Running...";
            notifyViews(this);
            execThread.start();
            // The shared stop flag is cleared before the monitor thread is created; MAEFileUtils
            // receives it through m_stopThread.
            m_stopThread[0] = false;
            
            
            
            // Monitor thread: MAEFileUtils waits for execThread and refreshes the views from the
            // shared view, file and stream arrays, the temp directory and this model.
            m_thread[0] = new Thread() {
                public void run() {
                    MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, 
                            execThread, viewIsStream, viewStream, viewFilesIS, 
                            viewFilesIS2, viewTextIsHTML, viewStreamFromExec, 
                            beforeViewText, afterViewText, procs, 
                            addToViewFiles, addToViewFilesIS, addToViewFilesIS2, 
                            addToViewIsStream, addToViewStream, 
                            addToViewStreamViewNumber, execISout, execISerr, 
                            executableHasViewThatReadsFromStream, viewFiles, 
                            addToViewStreamFromExec, viewText, logger, thisObj, 
                            m_stopThread, m_thread, tmpDir);
                }
            };
            
            m_procArr[0] = null;
            m_thread[0].start();
            // Blocks until the exec thread ends. Any Throwable from the wait, such as an
            // interrupt, is swallowed, so execution always continues to the view update.
            try {
                execThread.join();
            } catch(Throwable t) {
            }
                        
            // Clears the shared thread and process slots after the join; the monitor thread itself
            // is not stopped here.
            m_thread[0] = null;
            m_procArr[0] = null;
           
           // Final synchronous view refresh after the exec thread has finished, using the same
           // arrays the monitor thread used.
           MAEFileUtils.checkAndUpdateViews(thisObj, logger, 
                   viewFilesIS, viewFilesIS2, viewStreamFromExec, 
                   addToViewStreamFromExec, 
                   viewStream,
                   viewText, addToViewStream,addToViewStreamViewNumber,
                   addToViewFilesIS, addToViewFilesIS2, 
                   viewTextIsHTML, viewIsStream, addToViewIsStream,
                   beforeViewText, afterViewText, viewFiles, addToViewFiles,
                   executableHasViewThatReadsFromStream ,  execISout, 
                   execISerr, procs);    
           
           
           
            // If m_isCanceled was set while the threads ran, nothing is built. Readers and view
            // streams are closed, temp files are optionally deleted, the inherited hook runs, and
            // then the exception is thrown.
            if (m_isCanceled) {
                MAEFileUtils.clearReaders(allTempReaders);
                MAEFileUtils.closeAllViewInputStreams(viewFilesIS, 
                        viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
                        execISout, execISerr);
                if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean(
                        "delete.temp")) {
                    MAEFileUtils.clearFiles(allTempFiles);
                }
                beforeCanceledException();
                throw new Exception("Canceled");
            }
            boolean[] redoDataTableSpec = new boolean[1];
            BufferedDataTable[] outputBT = new BufferedDataTable[1];
            Vector[] dataColumnSpecCreators = new Vector[1];
            
            for (int i = 0; i < 1; i++) {
                dataColumnSpecCreators[i] = new Vector();
            }
            DataColumnSpecCreator dcsc = null;
            
            
            // Output columns copy the input specs one to one and keep each name, so the output
            // spec matches what configure returns for the same input.
            for(int col=0; col<inData[0].getDataTableSpec().getNumColumns();
                        col++) {
                        String oldColumnName = 
                            inData[0].getDataTableSpec().getColumnSpec(col).getName();                        
                        DataColumnSpecCreator tmpDCSP = 
                            new DataColumnSpecCreator(
                            inData[0].getDataTableSpec().getColumnSpec(col));
                        dataColumnSpecCreators[0].add(tmpDCSP);
                        tmpDCSP.setName(oldColumnName);                    
            }
          
           
            
            //Find column index of the column to ungroup
            int columnIndex = inDataCopy[0].getDataTableSpec().findColumnIndex(
                    m_columnName);
            // Falls back to the first column when m_columnName is not in the input, for example
            // while it is still empty.
            if(columnIndex<0) {
                columnIndex = 0;
            }
            
            //Create row iterator for input table
            RowIterator inRowIterator = inData[0].iterator();
            
            //Create MAE iterator and other variables
            Iterator<String> maeIterator = null;
            DataCell currentCell = null;
            DataRow currentRow = null;
            // Entry-kind flags, chosen from the column's declared type when the first row is
            // parsed. Since every row shares that type, only one of them becomes true.
            boolean isMaestro = false;
            boolean isSeq = false;
            boolean isAlignment = false;
            // Counts the input rows pulled so far, for the progress fraction.
            int numCells = 0;
            
    		//Populate data containers
            BufferedDataContainer[] bdc = new BufferedDataContainer[1];
            DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
            // Builds bdc[0] and allColumnSpecs[0] from the collected column spec creators; rows
            // are added to bdc[0] below.
            MAEFileUtils.populateDataContainers(bdc, 
            allColumnSpecs, dataColumnSpecCreators, exec);
            
            int rowID = 0;
            int colID = 0;
            long prevTime;
            prevTime = System.currentTimeMillis();
            logger.info("Preparing output");
           
            boolean continueToNextRow = true; 
            boolean anyOutput = false;
            
            rowID = 0;
            colID = 0;
            
            RowIterator keyRowIterator = null;
            // Holds every row key handed out, so the key loop below never reuses one.
            HashSet<String> allRowKeys = new HashSet<String>();
            if(inData.length > 0)
                keyRowIterator = inData[0].iterator();
            
            //Iterate throug all rows
            while (true) {
                    //If we have done our output and reached the end, then break
                    if (!continueToNextRow) {
                        //If we have not written any output, then something has gone wrong
                        if(!anyOutput){
                            JobHostManager.checkScriptsVariable(logger);
                             m_isComplete = false;
                            m_isCanceled = false;
                            m_isRunning = false;
                            m_isError = true;
                            m_status = "Error";
                            if (m_thread[0]!=null && m_thread[0].isAlive()) {
                                m_thread[0].join();
                            }
                            notifyViews(this);
                            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                            throw new Exception("Output files not found.");
                        }
                        
                        // Normal finish: builds the output table from bdc, releases readers,
                        // streams and (optionally) temp files, then marks the node complete.
                        logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTime) / 1000.0) + " seconds");
                        MAEFileUtils.populateOutputDataTables(outputBT, bdc, 
                        redoDataTableSpec, allColumnSpecs, 
                        dataColumnSpecCreators, exec);
                        
                        MAEFileUtils.clearReaders(allTempReaders);
                        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, 
                                viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
                                execISout, execISerr);
          
                        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean(
                                "delete.temp")) { 
                            MAEFileUtils.clearFiles(allTempFiles);
                        }
                        exec.setProgress(1, "Finished");
               
                   		m_isRunning = false;
                   		m_status = "Finished";
                   		m_isComplete = true;
                   		notifyViews(this);
                   		// m_exec is cleared only here, so after a thrown exception it still
                   		// references this run's context.
                   		m_exec = null;
                    	m_endOfExecutionTime =  System.currentTimeMillis();
                        return outputBT;
                    }
                    hasErrorsForLine[0]=false;
                    
                    //Advance the row iterator used for keys
                    DataRow keyRow = null;
                    if(keyRowIterator!=null && keyRowIterator.hasNext()) {
                        keyRow = keyRowIterator.next();
                    }
                   
                    //Get a new, unique row key
                    RowKey rowKey = null;
                    // Keys have the form Row followed by rowID. rowID only grows, and the loop
                    // skips any key already in allRowKeys. Example: after Row0 is emitted, rowID
                    // is 1, so the next key is Row1. The terminating pass also reserves a key that
                    // is never emitted.
                    rowKey = new RowKey("Row" + rowID);
                    while(allRowKeys.contains(rowKey.toString())) {
                        rowID++;
                        rowKey = new RowKey("Row" + rowID);
                    }
                    allRowKeys.add(rowKey.toString());
                    //For each output data table, create a vector of the desired cells
                    Vector allDataCells = new Vector();
                    //If we have no more rows to be read, then break
                    if(!inRowIterator.hasNext() && (maeIterator==null || !maeIterator.hasNext())) {
                         continueToNextRow = false;
                    } else {
                        //If we have more rows to be read and if the maeIterator is out of
                        //cells to be read, then we set the current DataRow to null.
                        //This will force us to pull the next DataRow from the RowIterator later.
                        if(maeIterator!=null && !maeIterator.hasNext()) {
                            currentRow = null;
                            maeIterator = null;
                        }

                        if(currentRow==null){
                            // Get the next DataRow set the column of the cell we are ungrouping
                            //to the next cell in the Iterator<String> of Maestro. We increment the
                            //numCells variable and update the progress bar.
                            currentRow = inRowIterator.next();
                            numCells++;
                            exec.setProgress((double)numCells/inData[0].getRowCount());
                            LinkedHashSet<String> cellsInRow = new LinkedHashSet<String>();
                            currentCell = currentRow.getCell(columnIndex);
                            maeIterator = null;
                        } 
                        if(maeIterator==null){    
                            // Dispatch is on the column's declared type, not on the cell. The
                            // cell's text is reparsed into an iterator of entries of that kind.
                            DataType dt = inDataCopy[0].getDataTableSpec().getColumnSpec(columnIndex).getType();
                            if (dt.isCompatible(MaestroValue.class)){
                                maeIterator = 
                                MAEFileUtils.parseBufferReaderForCTsIterator(m_exec, 
                                new BufferedReader(new StringReader(currentCell.toString())),
                                true, true, 1, 10000);    
                                isMaestro = true;
                            } else if (dt.isCompatible(SequenceValue.class)) {
                                maeIterator = 
                                MAEFileUtils.parseBufferReaderForSequenceIterator(m_exec, 
                                new BufferedReader(new StringReader(currentCell.toString())),
                                true, true, 1, 10000);
                                isSeq = true;
                            } else if (dt.isCompatible(AlignmentValue.class)) {
                                maeIterator = 
                                MAEFileUtils.parseBufferReaderForAlignmentIterator(m_exec, 
                                new BufferedReader(new StringReader(currentCell.toString())),
                                true, true, 1, 10000);
                                isAlignment = true;
                            }
                    	}
                        //Build the output cells, replacing the ungrouped column with the next parsed entry
                        if(maeIterator!=null){
							
                            // Copies every cell of the current row except the ungrouped one, which
                            // takes the iterator's next entry wrapped in a new cell of the
                            // matching kind.
                            for(int cellNumber=0; cellNumber<currentRow.getNumCells(); 
                            cellNumber++) {
                                if(cellNumber==columnIndex) {
                                    if(!maeIterator
                                    .hasNext()){
                                    	// A cell that parses to no entries still yields one row,
                                    	// with a missing cell in its place; the iterator is then
                                    	// exhausted, so the next pass moves on to the next input
                                    	// row.
                                    	logger.warn("WARNING: ungrouping cell, but cell in row " + rowKey.toString() + " is empty");
                                    	allDataCells.add(DataType.getMissingCell());
                                    }
                                    else{
                                    		
                                    	if (isMaestro) {
                                    		allDataCells.add(MAEFileUtils.createMaestroInstance(maeIterator.next()));	
                                    	} else if (isSeq) {
                                    		allDataCells.add(MAEFileUtils.createInstanceWithType(SequenceCell.TYPE, maeIterator.next()));
                                    	} else if (isAlignment) {
                                    	allDataCells.add(MAEFileUtils.createInstanceWithType(AlignmentCell.TYPE, maeIterator.next()));
                                    	}
                                    }
                                } else {
                                    allDataCells.add(currentRow.getCell(cellNumber)); 
                                }
                        	}
						}
                    }
                	anyOutput = true;
                    boolean isCan = false;
                    // Cancellation is polled once per pass, after the row's cells are built and
                    // before the row is added. A cancel updates the status and views, runs the
                    // inherited hook and throws.
                    try {
                        exec.checkCanceled();
                    } catch(CanceledExecutionException cee) {
                        isCan = true;
                    }
                    if(isCan) {
                        m_isRunning = false;
                   		m_status = "Canceled";
                   		m_isCanceled = true;
                   		notifyViews(this);
               			beforeCanceledException();
               			throw new Exception("Canceled");
                    }
                   
                    if (continueToNextRow) {
                            anyOutput = true;
                            
                            // Copies the collected cells into an array in order, so cell positions
                            // match the input columns.
                            DataCell[] cells = new DataCell[allDataCells.size()];
                            int cellIndex = 0;

                            for(Enumeration e = allDataCells.elements(); e.hasMoreElements();) {
                                cells[cellIndex] = (DataCell)e.nextElement();
                                cellIndex++;
                            }
                            
                            DataRow row = new DefaultRow(rowKey, cells);
                            
                            bdc[0].addRowToTable(row);
                          
                            rowID++;
                            
                            // Aggregate error flags: hasErrors becomes true if any emitted row had
                            // an error, and hasAllErrors stays true only while every emitted row
                            // had one; hasErrorsForLine is reset at the top of each pass.
                            if (hasErrorsForLine[0]) {
                                hasErrors[0]=true;
                            }
                            if (hasAllErrors[0] && !hasErrorsForLine[0]) {
                                hasAllErrors[0]=false;
                            }
                        }
                    
            }
    }
    
    
    /**
     * Keeps the status fields and view text; execute resets the status fields once its
     * precondition checks pass.
     */
    protected void reset() {
        
    }

    /**
     * Resolves the column to ungroup with validateSpecs and stores the result in m_columnName. It
     * then returns a spec with one unchanged column per input column.
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        Vector[]  dataColumnSpecCreators = new Vector[1];
        m_columnName =  validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes );
        
        for (int i = 0; i < 1; i++) {
            dataColumnSpecCreators[i] = new Vector();
        }
        DataColumnSpecCreator dcsc = null;
        
        if(inSpecs.length==0) {
        	for (int col=0;
            (inSpecs!=null && inSpecs[0]!=null && col < inSpecs[0].getNumColumns());
            col++) {
               	String oldColumnName = inSpecs[0].getColumnSpec(col).getName();                        
               	DataColumnSpecCreator tmpDCSP = 
               	new DataColumnSpecCreator(inSpecs[0].getColumnSpec(col));
               	dataColumnSpecCreators[0].add(tmpDCSP);
               	tmpDCSP.setName(oldColumnName);                    
            }
        } else {
            for (int col=0;
                (inSpecs!=null && inSpecs[0]!=null && col<inSpecs[0].getNumColumns());
                    col++) {
               	String oldColumnName = inSpecs[0].getColumnSpec(col).getName();                        
               	DataColumnSpecCreator tmpDCSP = 
               	new DataColumnSpecCreator(inSpecs[0].getColumnSpec(col));
               	dataColumnSpecCreators[0].add(tmpDCSP);
               	tmpDCSP.setName(oldColumnName);                    
            }
        }
            // A table spec is built only when at least one creator exists; with an input spec of
            // zero columns, dts[0] is left null.
            DataTableSpec[] dts = new DataTableSpec[1];
            for(int i=0; i<1; i++)
                if(dataColumnSpecCreators[i].size()>0) {
                    DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
                    int specIndex = 0;
                    for(Enumeration t = dataColumnSpecCreators[i].elements(); t.hasMoreElements();) {
                        dcsc = (DataColumnSpecCreator)t.nextElement();	
                        allDataColumnSpecsForTable[specIndex] = dcsc.createSpec();
                        specIndex++;
                    }
                    dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
                }
            return dts;

    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // The keys "column_name" and "draralin_plugin_version" must match those read in
        // loadValidatedSettingsFrom and validateSettings. The version is taken from the bundle's
        // Bundle-Version manifest header and is used only for a log message at load time.
        settings.addString("column_name", m_columnName);
        String versionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
        settings.addString("draralin_plugin_version", versionString);
    }

    /**
     * Reads the stored plugin version only to log how it relates to the current Bundle-Version; an
     * empty or missing version is logged as a node from before v10036. Each read is wrapped, so a
     * missing key keeps the current value instead of failing the load.
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch(Exception e) {}
        
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get(
                    "Bundle-Version");
            if(loadedVersionString==null || loadedVersionString.toString().trim()
            		.length()==0) {
                logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            } else if(!currentVersionString.equals(loadedVersionString)) {
                logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
            } 
        } catch(Exception e) {}
        
        // A missing column_name leaves m_columnName as it was.
        try {
        m_columnName = settings.getString("column_name");
        } catch(Exception e) {}
          
        try {
            for(int viewNum=0; viewNum<0; viewNum++) {
                viewText[viewNum] = settings.getString("view_" + viewNum);
            	beforeViewText[viewNum] = settings.getString("bview_" + viewNum);
            	afterViewText[viewNum] = settings.getString("aview_" + viewNum);
                viewTextIsHTML[viewNum] = settings.getBoolean("hview_" + viewNum);
            }
            // The status keys are read in order inside one try. The first missing key ends the
            // block, leaving that field and all later ones unchanged.
            m_status =  settings.getString("status_setting");
            m_isRunning =  settings.getBoolean("isrunning_setting");  
        	m_isCanceled =  settings.getBoolean("iscanceled_setting");
        	m_isComplete =  settings.getBoolean("iscomplete_setting");
        	m_isError =  settings.getBoolean("iserror_setting");
        } catch(InvalidSettingsException e) {
            
        }
    }

    /**
     * Only logs the version comparison and reads column_name. Every failure is caught, so this
     * method never rejects the settings.
     */
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch(Exception e) {}
        
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get(
                    "Bundle-Version");
            if(loadedVersionString==null || loadedVersionString.toString().trim()
            		.length()==0) {
                logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            } else if(!currentVersionString.equals(loadedVersionString)) {
                logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
            } 
        } catch(Exception e) {}
        
        try {
        settings.getString("column_name");
        } catch(Exception e) {}
        
        
    }

    /**
     * Restores the status fields from internalData.xml in the node's internal directory, the file
     * saveInternals writes; when the file is absent, nothing changes. An InvalidSettingsException
     * from a missing key is rethrown as an IOException with the original as its cause.
     */
    @SuppressWarnings("unchecked")
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        File f = new File(nodeInternDir,
     "internalData.xml"
            );
     try {
     	if(f.exists()) {
     		FileInputStream fis = new FileInputStream(f);
     		
     		NodeSettingsRO config = NodeSettings.loadFromXML(fis);
     		fis.close();
     		
     		m_status =  config.getString("status_setting");
                m_isRunning =  config.getBoolean("isrunning_setting");  
        m_isCanceled =  config.getBoolean("iscanceled_setting");
        m_isComplete =  config.getBoolean("iscomplete_setting");
        m_isError =  config.getBoolean("iserror_setting");
        
     	
        for(int viewNum=0; viewNum<0; viewNum++) {
            Config sub = config.getConfig("view_" + viewNum);
            
            viewText[viewNum] = sub.getString("view");
            beforeViewText[viewNum] = sub.getString("bview");
        	afterViewText[viewNum] = sub.getString("aview");
        	viewTextIsHTML[viewNum] = sub.getBoolean("hview");
        	
        }
        NodeSettingsRO ro = config;
     	}
     } catch (InvalidSettingsException ise) {
         IOException ioe = new IOException(ise.getMessage());
    		    ioe.initCause(ise);
                throw ioe;
    }
    }

    /**
     * Writes the five status fields to internalData.xml, under a config named
     * MAEExpander_internal, using the same keys loadInternals reads back. For each view, null
     * texts are saved as empty strings.
     */
    protected void saveInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        Config config = 
    	new  NodeSettings("MAEExpander_internal");
        
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);
        
        for(int viewNum=0; viewNum<0; viewNum++) {
            Config sub = config.addConfig("view_" + viewNum);
            if(viewText[viewNum]!=null){
            	// Form feeds are removed from the view text held in the array itself, not only
            	// from the saved copy.
            	viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
        		sub.addString("view", viewText[viewNum]);	
        	}
				else {
				sub.addString("view", "");
				}
			
			sub.addBoolean("hview", viewTextIsHTML[viewNum]);
			
			if(beforeViewText[viewNum]!=null){
        		sub.addString("bview", beforeViewText[viewNum]);
        	}
			else {
				sub.addString("bview", "");
			}
			if(afterViewText[viewNum]!=null){
        		sub.addString("aview", afterViewText[viewNum]);
        	}
			else {
				sub.addString("aview", "");
			}
        }
        
        Config settings = config; 
        File f = new File(nodeInternDir,
        "internalData.xml"
        );
        FileOutputStream fos = 
        new FileOutputStream(f);
        config.saveToXML(fos);
    }


}
