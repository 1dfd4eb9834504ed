/*
 * Converts each row's single-structure cell in the selected column of a KNIME table into a PDB
 * cell. It writes that column to one temporary input file, runs an external structure converter on
 * it, and reads back the numbered PDB files found in the temporary directory, one per non-missing
 * row. execute drives the run: it checks settings and input, starts the converter on one thread
 * and a second thread that streams its output into the node view, then builds an output table
 * whose column layout configure must predict the same way. Per-view text, HTML flags and stream
 * indices sit in parallel one-slot arrays shared by execute, clearProc, reloadProc and the
 * MAEFileUtils helpers. Settings and view/status state are stored and restored through the
 * settings and internals methods.
 */
package com.draralin.knime.node.mae2pdb;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.StructureConverter;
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
import java.util.Vector;

import org.knime.bio.types.PdbCell;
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
 * This is the model implementation of MAE2Pdb.
 * convert a maestro column to pdb format
 */
public class MAE2PdbNodeModel extends SchroNodeModel {
	
	/**
	 * Self-reference set as the last step of the constructor, so the anonymous threads in execute
	 * can pass the model to MAEFileUtils and read its column name through it.
	 */
	MAE2PdbNodeModel thisObj = null;
	static String nodeName = "MAE2Pdb";
	
	
	/**
	 * Formats the current time as hour:minute:second followed by month.day.four-digit-year; if
	 * building or using that pattern throws, it falls back to the locale's short date with long
	 * time.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}
	
	
	/**
	 * One slot per converter process: execute nulls it, the converter thread stores the started
	 * process in slot 0, and clearProc/reloadProc hand it to the helpers by index.
	 */
	Process procs[] = new Process[1];
	/**
	 * Flags are wrapped in one-element arrays so the helpers that receive the array read and
	 * change the same value the model sees.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	/**
	 * Per-view stream indices and files; the addTo* variants are created with zero length in the
	 * constructor, so every loop over them does nothing.
	 */
	int[] viewStreamFromExec;
	int[] addToViewStreamFromExec;
	int[] viewStream;
	int[] addToViewStream;
	int[] addToViewStreamViewNumber;
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;
	File[] viewFiles;
	File[] addToViewFiles;
	
	/**
	 * Delegates clearing of process procNum's view streams and text to MAEFileUtils, and repaints
	 * the views only when the helper reports that something changed.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
		if (shouldNotify) {
 			notifyViews(this);
 		}
	}
	
	/**
	 * Reopens the view and process streams for procNum from the stored files and flags; it
	 * repaints nothing itself.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}

	
	/**
	 * Type names passed to validateSpecs in configure to restrict which input column may be
	 * chosen.
	 */
	final public static String[] m_allowedInputTypes = {"Maestro"};
    /**
     * Selected structure column; stored as column_name, and configure overwrites it with the
     * column validateSpecs picks.
     */
    String m_columnName;
    /**
     * Bare name of the current run's temporary input file; its part before the last dot is the
     * prefix of every output file read back and of the files deleted at cleanup.
     */
    String m_fn_columnName;
    /**
     * Output layout flags: update puts the PDB column in place of the selected column, include
     * appends it after all input columns, and with both false the table holds only the PDB column.
     */
    static String CFG_OUTPUT_INCLUDE = "output_include";
    boolean m_outputInclude;
    static String CFG_OUTPUT_UPDATE = "output_update";
    boolean m_outputUpdate;
    static String CFG_OUTPUT_NOTHING = "output_nothing";
    boolean m_outputJustOutput;
    static String CFG_MATCH_INPUT = "match_input";
    boolean m_matchInput;
    static String CFG_NOT_MATCH_INPUT = "not_match_input";
    boolean m_notMatchInput;
    static String CFG_INCLUDE_INPUT = "include_input";
    boolean m_includeInput;
    static String CFG_REPLACE_COLUMN = "replace_column";
    boolean m_replaceColumn;
    static String CFG_NOT_REPLACE_COLUMN = "not_replace_column";
    boolean m_notReplaceColumn;
    static String CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN = "include_input_not_replace_column";
    boolean m_includeInputNotReplaceColumn;
	

	public static NodeLogger logger = NodeLogger
        .getLogger(MAE2PdbNodeModel.class);
	
	
	/**
	 * Converter exit code; it stays -1 until waitFor returns, so a converter that failed to start
	 * or was interrupted counts as a failed conversion.
	 */
	private int m_exitValue = -1;

	/**
	 * View state, one slot per view; saveInternals persists viewText, beforeViewText,
	 * afterViewText and viewTextIsHTML, and loadInternals restores them.
	 */
	public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;
	/**
	 * Set only at the end of a successful execute; it stays 0 until then.
	 */
	public long m_endOfExecutionTime;
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;
	public InputStream[] execISout;
	public InputStream[] execISerr;
	/**
	 * Thread that updates the views; it is non-null only while execute waits on it, and error
	 * paths join it before they report.
	 */
	Thread[] m_thread;
	/**
	 * Process handle shared with the view-updating thread, which watches the converter through it.
	 */
	public Process[] m_procArr;

	
	/**
     * Constructor for the node model.
     */
    protected MAE2PdbNodeModel() {
        // One input and one output table, matching inData[0] in execute and the single spec
        // configure returns.
        super(1, 1);
        useWinSh[0] = false;
        useWinNothing[0] = false;
        executableHasViewThatReadsFromStream[0] = true;
        viewStreamFromExec = new int[1];
        // The addTo* arrays are zero-length, so the helpers and execute loops have no extra views
        // to fill.
        addToViewStreamFromExec = new int[0];
        viewStream = new int[1];
        addToViewStream = new int[0];
        addToViewStreamViewNumber = new int[0];
        
        viewIsStream = new boolean[1];
        addToViewIsStream = new boolean[0];
        viewFiles = new File[1];
        addToViewFiles = new File[0];
    	m_columnName = "";
    	m_fn_columnName = "";
    	m_outputInclude = false;
        m_outputUpdate = true;
        m_outputJustOutput = false;
        m_matchInput = true;
        // Derived flags follow the two defaults: with match and replace both true, the "not"
        // variants and includeInputNotReplaceColumn start false.
        m_notMatchInput = !m_matchInput;
        m_includeInput = true;
        m_replaceColumn = true;
        m_notReplaceColumn = !m_replaceColumn;
        m_includeInputNotReplaceColumn = !m_replaceColumn && !m_matchInput;
    	m_exitValue = -1;
    	viewShouldLogOnError = new boolean[1];
    	viewTextIsHTML = new boolean[1];
    	beforeViewText = new String[1];
    	viewText = new String[1];
    	afterViewText = new String[1];
    	m_endOfExecutionTime = 0;
    	// Every view starts with empty text, not HTML, and not logged on error.
    	for (int viewNum = 0; viewNum < 1; viewNum++) {
    		beforeViewText[viewNum] = "";
    		viewText[viewNum] = "";
    		afterViewText[viewNum] = "";
    		viewTextIsHTML[viewNum] = viewShouldLogOnError[viewNum] = false;
    	}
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
    	thisObj = this;
    }

    
	/**
	 * Keeps view text and status as they are; execute clears them at the start of each run.
	 */
	protected void reset() {
    }

    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
    	
    	pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("structconvert"));
    	
    	// One map per input table, filled by writeTypeToFileFromColumn while it writes the
    	// structure file.
    	HashMap[] smilesColToMolCol = new HashMap[1];
    	
    	for (int inputNum = 0; inputNum < smilesColToMolCol.length; inputNum++) {
            smilesColToMolCol[inputNum] = new HashMap();
    	}
    	
    	
		// Clears job ids left over from a previous run before any are added again.
		allJobIdsToWaitFor.removeAllElements();
		
		// Temp files and readers are collected here so that every exit path can release them
		// through releaseTempResources.
		Vector<File> allTempFiles = new Vector<>();
        Vector<Reader> allTempReaders = new Vector<>();
        
        
        String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");

    	File tmpDirF = new File(tmpDirStrF);
        // The temp directory preference must name an existing directory; the check runs before any
        // file is written, so a bad setting fails without leaving files behind.
        if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
        	throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }
        
        
        // Clears the previous run's view text so the view shows only this run's converter output.
        for (int viewNum = 0; viewNum < 1; viewNum++) {
            beforeViewText[viewNum] = "";
            viewText[viewNum] = "";
            afterViewText[viewNum] = "";
            viewTextIsHTML[viewNum] = false;
        }
        
        
        // The converter needs this environment variable; without it the status is set to Error and
        // the views are notified before throwing, so the view shows the failure.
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
        
        // a single input row gives a single numbered output file
    	String m_outputExt = "-out.pdb";
    	// The read loop below always looks for -out-<n>.pdb names, so with zero or one rows the
    	// numbered name is requested directly, e.g. MAE2Pdb_in_42-out-1.pdb; with more rows the
    	// base -out.pdb name is passed.
    	if (inData[0].size() <= 1) {
    		m_outputExt = "-out-1.pdb";
    	}
    	
        // Each structure cell must hold at most one CT, because each row is paired with exactly
        // one output file; a cell with 2 CTs stops the run before the input file is written, and
        // cells that are not structure values go unchecked.
        for (RowIterator checkRowIterator = inData[0].iterator(); checkRowIterator.hasNext(); ) {
        	DataRow checkRow = checkRowIterator.next();
        	DataCell cell = checkRow.getCell(inData[0].getDataTableSpec().findColumnIndex(m_columnName));
        	if (cell instanceof MaestroValue) {
        		MaestroValue mcell = (MaestroValue)cell;
        		int numCts = mcell.getNumberOfCts();
        		if (numCts > 1) {
        			m_isComplete = false;
        			m_isCanceled = false;
        			m_isRunning = false;
        			m_isError = true;
        			m_status = "Error";
        			// Waits for any view thread still running before the error is reported, so the
        			// logged view text is complete.
        			if (m_thread[0] != null && m_thread[0].isAlive()) {
        				m_thread[0].join();
        			}
        			notifyViews(this);
        			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    				throw new Exception("Input should not have more than one CT in each input cell");
        		}
        	}
        }
        
        File tmpDir = tmpDirF;
        
        m_exec = exec;
        
        // One-slot error flags: hasAllErrors starts true and is cleared by the first row without
        // error, while hasErrors turns true on the first row with one.
        boolean[] hasErrors = new boolean[1];
		boolean[] hasAllErrors = new boolean[1];
        boolean[] hasErrorsForLine = new boolean[1];
        for (int errorNum = 0; errorNum < hasErrors.length; errorNum++) {
        	hasErrors[errorNum] = false;
			hasAllErrors[errorNum] = true;
			hasErrorsForLine[errorNum] = false;
        }

        
        // Per-run reset of process slots and view stream state, so nothing from a previous
        // execution is read by the helpers.
        for (int procNum = 0; procNum < procs.length; procNum++) {
        	procs[procNum] = null;
        }
        
        for (int viewNumStream = 0; viewNumStream < viewStreamFromExec.length; viewNumStream++) {
        	viewStreamFromExec[viewNumStream] = viewStream[viewNumStream] = 0;
        	viewIsStream[viewNumStream] = false;
        	viewFiles[viewNumStream] = null;
        }
        
        for (int viewNumStream = 0; viewNumStream < addToViewStreamFromExec.length; viewNumStream++) {
        	addToViewStreamFromExec[viewNumStream] = addToViewStream[viewNumStream] = addToViewStreamViewNumber[viewNumStream] = 0;
        	addToViewFiles[viewNumStream] = null;
        	addToViewIsStream[viewNumStream] = false;
        }
        
        // If the selected column is not found, the first column is written instead.
        int columnIndex_0_1 = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
    	if (columnIndex_0_1 < 0) columnIndex_0_1 = 0;
    	File tempInputFile = null;
		// Creates MAE2Pdb_in_<random>.mae in the temp directory; deleteOnExit removes it when the
		// JVM exits, even if the delete.temp preference is off.
		tempInputFile = File.createTempFile("MAE2Pdb" + "_in_", ".mae", tmpDir);
        tempInputFile.deleteOnExit();
		allTempFiles.add(tempInputFile);


		// Only the bare file name is kept, because the converter arguments and the output lookups
		// join it with the temp directory themselves.
		m_fn_columnName = (tempInputFile == null ? "" : tempInputFile.getName());
		
		long prepStartTime = System.currentTimeMillis();
		HashMap inputKeyToTitle = null;
		logger.info("Preparing input file '" + tempInputFile.getAbsolutePath() + "'");
		inputKeyToTitle = new HashMap();
		// Writes the chosen column of every row into the temp file and fills inputKeyToTitle and
		// the per-input map as it goes.
		MAEFileUtils.writeTypeToFileFromColumn(tempInputFile, inData[0], columnIndex_0_1, inputKeyToTitle, false, exec, smilesColToMolCol[0], m_columnName);
		logger.info("Finished preparing file time " + (System.currentTimeMillis()-prepStartTime)/1000.0 + " seconds");
		
		// The output name is the input base plus the chosen suffix, e.g. MAE2Pdb_in_42.mae with
		// many rows gives MAE2Pdb_in_42-out.pdb.
		StructureConverter stConvert = new StructureConverter(m_fn_columnName, MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + m_outputExt);
		
		stConvert.appendArg("-all_occ");
		
		// The temp directory is handed to convert, and the output lookups below search that same
		// directory for the converter's files.
		final File execDir = tmpDir;
		
		final StructureConverter stConvertF = stConvert;
		
		// The converter runs on its own thread. An IO error is kept and rethrown after the run; an
		// interrupt is only printed and leaves m_exitValue at -1, so it surfaces as a failed conversion.
		final IOException[] execError = new IOException[1];
		Thread execThread = new Thread() {
			public void run() {
		        try {
					m_exitValue = -1;
					long startTime = System.currentTimeMillis();
					logger.infoWithFormat("Running command '%s'",stConvertF.command());
					pushCommandFlowVariable(stConvertF.command());
					Process proc = stConvertF.convert(execDir);
					
					// The process is published to both arrays so the view thread and
					// clearProc/reloadProc can reach its streams while it runs.
					procs[0] = proc;
					m_procArr[0] = proc;
					// Blocks this thread until the converter exits; the cancel check that follows
					// skips the completion log when the run was canceled.
					m_exitValue = proc.waitFor();
					
					if (m_isCanceled) {
						return;
					}
					
					logger.infoWithFormat("Completed time %s", getElapsedTime(startTime));
		        } catch (IOException ioe) {
		        	ioe.printStackTrace();
		        	execError[0] = ioe;
		        } catch (InterruptedException ie) {
		        	ie.printStackTrace();
		        }
			}
		};
		
		// View 0 is switched to stream mode before the threads start, so the view thread reads the
		// converter's output rather than a file.
		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;
		for (int index = 0; index < 1; index++) {
			viewText[index] = "";
		}
		for (int index = 0; index < 1; index++) {
			viewFilesIS[index] = null;
			viewFilesIS2[index] = null;
		}
		for (int index = 0; index < addToViewFilesIS.length; index++) {
			addToViewFilesIS[index] = null;
			addToViewFilesIS2[index] = null;
		}
		
		
		// The status moves to Running and the views repaint before either thread starts.
		m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        notifyViews(this);
        
        execThread.start();
    
        // Clears the stop flag so the view thread does not stop as soon as it starts.
        m_stopThread[0] = false;
		// Waits on the converter thread while copying its output into the views, using the same
		// shared arrays as the rest of the model.
		m_thread[0] = new Thread() {
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);
			}
		};
		
		m_procArr[0] = null;

		m_thread[0].start();
		
		// Any throwable from the join is swallowed, so control always reaches the view-thread join
		// and the error checks below.
		try {
			execThread.join();
		} catch (Throwable t) {
			
		}
		
		// Joining the view thread ensures all converter output is in viewText before
		// checkAndUpdateViews and the error checks read it.
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;
		m_procArr[0] = null;
                	
    	// One last pass over the view streams after both threads have ended, so the final output
    	// reaches the views.
    	MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
		
    	// A converter that could not be started fails the node with its own error, as m_exitValue
    	// stays -1 and the exit-value check below would hide it.
    	if (execError[0] != null && !m_isCanceled) {
    		releaseTempResources(allTempReaders, allTempFiles, tmpDir);
    		setStatus(Status.ERROR);
    		throw execError[0];
    	}

    	// A canceled run (its killed converter exits non-zero) is left to the cancel check below, so
    	// it is reported as "Canceled", not as a conversion failure.
    	if (m_exitValue != 0 && !m_isCanceled) {
    		String message = String.format("Conversion failed. Backend returned an exitvalue: %d", m_exitValue);
			logger.error(message);
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			setStatus(Status.ERROR);
			throw new Exception(message);
    	}
    	
		// Cancellation cleans up readers, streams and, if preferred, temp files, then calls
		// beforeCanceledException before throwing.
		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			
            // delete temp files
           if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
        	   logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");
               MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, 
               		MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
               MAEFileUtils.clearFiles(allTempFiles);
           }
           
			beforeCanceledException();
			throw new Exception("Canceled");
		}
        
        
        // Passed to populateOutputDataTables together with the containers and column creators.
        boolean[] redoDataTableSpec = new boolean[1];
        
        // setup output
        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        
        Vector[] dataColumnSpecCreators = new Vector[1];
        
        for (int outputNum = 0; outputNum < dataColumnSpecCreators.length; outputNum++) {
        	dataColumnSpecCreators[outputNum] = new Vector();
        }
        
    	String outColName = "Pdb";
        
        
        // Output layout built here must match configure; e.g. input [Name, Structure] with
        // Structure selected gives [Name, Pdb] for update, [Name, Structure, Pdb] for include and
        // [Pdb] with neither.
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Pdb", DataType.getType(PdbCell.class)));
	    	
    	
		int colPlaceTmp_0_1 = -1;
		if (m_columnName != null) {
			colPlaceTmp_0_1 = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
		}
		
		if (m_outputInclude || m_outputUpdate) {
			
			// The PDB creator is taken out so it can be put back either in place of the selected
			// column or at the end.
			DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
			
			for (int colIndex = 0; colIndex < inData[0].getDataTableSpec().getNumColumns(); colIndex++) {
				String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(colIndex).getName();
				if (m_outputUpdate && colPlaceTmp_0_1 == colIndex) {
					dataColumnSpecCreators[0].add(dcscTmp);
                } else {
                	DataColumnSpecCreator dcscTmpTMP = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(colIndex));
                	dataColumnSpecCreators[0].add(dcscTmpTMP);
                	// An input column already named Pdb is renamed Pdb_input so it does not share
                	// a name with the new PDB column.
                	if (oldColumnName.equals(outColName)) {
                		dcscTmpTMP.setName(oldColumnName + "_input");
                	}
                }	
            }
			
			
			if (m_outputInclude) {
				dataColumnSpecCreators[0].add(dcscTmp);
            }
		}
    	

        int rowID = 0;
        
        BufferedDataContainer[] bdc = new BufferedDataContainer[1];
        
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

        
        // Creates one data container from the column creators; the rows below are added to bdc[0].
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
        
    	
    	long outputStartTime = System.currentTimeMillis();
		logger.info("Preparing output");
		
		// output files are numbered in row order, rows with missing input get no file
		int fileNumber = 1;
		String fileNumberString = String.format("%d", fileNumber);
        boolean continueToNextRow = true;
        
    	boolean anyOutput = false;
		
    	rowID = 0;
    	
		boolean inputIsMissingValue = false;
		RowIterator keyRowIterator = null;
        // Row keys already used; a repeated key is replaced by "Row<n>", with n increased until
        // the key is unused, e.g. if Row3 is taken and rowID is 3, the row becomes Row4 when that
        // is free.
        HashSet<String> allRowKeys = new HashSet<>();
        if (inData.length > 0) {
        	keyRowIterator = inData[0].iterator();
        }
        while (true) {
        	if (!keyRowIterator.hasNext()) {
        		break;
        	}

        	inputIsMissingValue = false;
        	hasErrorsForLine[0] = false;
            DataRow keyDataRow = keyRowIterator.next();
            
            RowKey rk = null;
            if (keyDataRow != null) {
            	rk = keyDataRow.getKey();
            } else {
            	rk = new RowKey("Row"+rowID);
            }
        	while (allRowKeys.contains(rk.toString())) {
        		rowID++;
            	rk = new RowKey("Row"+rowID);
        	}
        	allRowKeys.add(rk.toString());

            Vector allDataCells = new Vector();
            
            // A missing input cell gets a missing PDB cell and does not use up a file number, e.g.
            // rows A, missing B, C read -out-1.pdb, nothing, then -out-2.pdb.
            if (colPlaceTmp_0_1 != -1 && keyDataRow != null && keyDataRow.getCell(colPlaceTmp_0_1).isMissing()) {
				inputIsMissingValue = true;
			}

            try {
            	// Looks for tmpDir/<base>-out-<n>.pdb; if it is absent, the row gets a missing
            	// cell and is flagged as an error without advancing n.
            	if (!inputIsMissingValue && new File(tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out-" + fileNumberString + ".pdb").exists()) {
        			StringBuffer sb = new StringBuffer();
        			BufferedReader reader = null;
		            File pdbFile = null;
		        	
	                reader = new BufferedReader(new FileReader(pdbFile = new File(tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out-" + fileNumberString + ".pdb")));
	                // The reader is registered first so that releaseTempResources can close it if
	                // reading throws.
	                allTempReaders.add(reader);
	                String line = null;
	                while ((line = reader.readLine()) != null) {
	                    sb.append(line + MAEFileUtils.newline);
	                }
	                // close reader
	                reader.close();
	                String sbString = sb.toString();
	                // A file with no PDB content gives a missing cell and an error flag, yet the
	                // file number still advances because that file has been used.
	                if (!MAEFileUtils.hasAnyPdb(sbString)) {
    					allDataCells.add(DataType.getMissingCell());
    					hasErrorsForLine[0] = true;
    				} else {
    					int versionPlace = -1;
    					// When the version marker is present, only the text after the first
    					// closing brace that follows it, trimmed, becomes the PDB cell.
    					if ((versionPlace = sbString.indexOf("s_m_m2io_version")) >= 0) {
    						int endPlace = -1;
    						endPlace = sbString.indexOf("}", versionPlace);
    						Object cellStr = sbString.substring(endPlace + 1);
        					
        					cellStr = cellStr.toString().trim();
        					
        					allDataCells.add(MAEFileUtils.createPdbInstance(cellStr.toString()));
    					} else {
    						Object cellStr = sb.toString();
        					
        					allDataCells.add(MAEFileUtils.createPdbInstance(cellStr.toString()));
    					}
    					
    				}
            		fileNumber++;
        			fileNumberString = String.format("%d", fileNumber);
            	} else {
            		allDataCells.add(DataType.getMissingCell());
    	    		hasErrorsForLine[0] = true;
            	}
            } catch (ArrayIndexOutOfBoundsException aibe) {
            	continueToNextRow = false;
            } catch (OutOfMemoryError ex) {
            	logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
            	releaseTempResources(allTempReaders, allTempFiles, tmpDir);
	     		setStatus(Status.ERROR);
	     		beforeCanceledException();
				throw ex;
            } catch (Exception ex) {
            	logger.error("Exception: message='" + ex.getMessage() + "'");
            	releaseTempResources(allTempReaders, allTempFiles, tmpDir);
	     		setStatus(Status.ERROR);
	     		beforeCanceledException();
				throw ex;
            }

            // The row cells are assembled in the same order as the column layout above, taking the
            // new cell in place of the selected column or after the input cells.
            if (!allDataCells.isEmpty()) {
            	DataCell dataCell = (DataCell)allDataCells.remove(0);

            	if (m_outputInclude || m_outputUpdate) {
            		for (int colIndex = 0; colIndex < inData[0].getDataTableSpec().getNumColumns(); colIndex++) {
            			if (m_outputUpdate && colIndex == colPlaceTmp_0_1) {
                        	allDataCells.add(dataCell);
                        } else {
                        	allDataCells.add(keyDataRow.getCell(colIndex));
                        }
                    }
            	}


            	if (!m_outputUpdate) {
        			allDataCells.add(dataCell);
        		}
            	
            }


            // Cancellation is checked once per row; a canceled run cleans up, shows Canceled in
            // the view and throws.
            boolean isCan = false;
            try {
				exec.checkCanceled();
			} catch (CanceledExecutionException cee) {
				isCan = true;
			}
			

            if (isCan) {
            	releaseTempResources(allTempReaders, allTempFiles, tmpDir);
    			m_isRunning = false;
	     		m_status = "Canceled";
	     		m_isCanceled = true;
	     		notifyViews(this);
	     		beforeCanceledException();
				throw new Exception("Canceled");
    		}

    		// Set for every row that reaches this point, so anyOutput stays false only when the
    		// input table has no rows.
    		anyOutput = true;

			DataCell[] dc = new DataCell[allDataCells.size()];
			int q = 0;
			Enumeration en = allDataCells.elements();
			while (en.hasMoreElements()) {
				dc[q] = (DataCell)en.nextElement();
				q++;
			}

			DataRow row = new DefaultRow(rk, dc);
            bdc[0].addRowToTable(row);
            rowID++;

            // A row that had an error sets hasErrors, and a row without one clears hasAllErrors.
            if (hasErrorsForLine[0]) {
            	hasErrors[0] = true;
            }
			if (hasAllErrors[0] && !hasErrorsForLine[0]) {
				hasAllErrors[0] = false;
			}
    	}
    	
    	// With no rows written, the run is reported as failed: the status is set to Error, the
    	// view thread is joined, the view text is logged, and temp resources are released before
    	// throwing.
    	if (!anyOutput) {
    		JobHostManager.checkScriptsVariable(logger);
    		m_isComplete = false;
 		    m_isCanceled = false;
 		    m_isRunning = false;
 		    m_isError = true;
 		    m_status = "Error";
 		    if (m_thread[0] != null && m_thread[0].isAlive()) {
 				m_thread[0].join();
 			}
 		    notifyViews(this);
 		    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
 		    releaseTempResources(allTempReaders, allTempFiles, tmpDir);
    		throw new Exception("Output files not found.");
    	}
    	
    	logger.info("Finished preparing output: time " + (System.currentTimeMillis()-outputStartTime)/1000.0 + " seconds");
		
    	// Turns the filled containers into the returned output tables.
    	MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

        // Successful runs release readers and view streams, and delete temp files only when the
        // delete.temp preference is set.
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

        
        // delete temp files
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
        	logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");
        	MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, 
        	MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
        	MAEFileUtils.clearFiles(allTempFiles);
        }


		// The node is marked Finished and complete, and the views are notified before the tables
		// are returned.
		exec.setProgress(1.0, "Finished");
		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);


		// m_exec is cleared so nothing keeps the finished execution context, and the end time is
		// recorded.
		m_exec = null;
        m_endOfExecutionTime = System.currentTimeMillis();
    
        return outputBT;
    }

    /**
     * Shared cleanup for error and cancel paths: it closes readers and view streams and, if
     * preferred, deletes every temp-directory file starting with the input base name plus the
     * tracked temp files.
     */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
    	MAEFileUtils.clearReaders(allTempReaders);
    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
    	if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
    		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, 
    				MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
    		MAEFileUtils.clearFiles(allTempFiles);
    	}
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
    	// validateSpecs may replace the stored column name, so execute later uses the column that
    	// was validated here.
    	m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
        
    	String outColName = "Pdb";
    	
        Vector[] dataColumnSpecCreators = new Vector[1];
        
        for (int tableNum = 0; tableNum < dataColumnSpecCreators.length; tableNum++) {
        	dataColumnSpecCreators[tableNum] = new Vector();
        }
        
        DataColumnSpecCreator dcsc = null;
        // The spec is built with the same rules as in execute; changing one without the other
        // makes the announced spec differ from the produced table.
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Pdb", DataType.getType(PdbCell.class)));
        
        
        if (m_outputInclude || m_outputUpdate) {
			
			DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
			
			int colPlaceTmp = -1;
    		if (m_columnName != null) {
    			colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
    		}
			
			for (int colIndex = 0; colIndex < inSpecs[0].getNumColumns(); colIndex++) {
				String oldColumnName = inSpecs[0].getColumnSpec(colIndex).getName();
				if (m_outputUpdate && colIndex == colPlaceTmp) {
					dataColumnSpecCreators[0].add(dcscTmp);
                } else {
                	DataColumnSpecCreator dcscTmpTMP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(colIndex));
                	dataColumnSpecCreators[0].add(dcscTmpTMP);
                	if (oldColumnName.equals(outColName)) {
                		dcscTmpTMP.setName(oldColumnName + "_input");
                	}
                }
            }
			
			
			if (m_outputInclude) {
				dataColumnSpecCreators[0].add(dcscTmp);
            }
		}
        

        DataTableSpec[] dts = new DataTableSpec[1];
        
        for (int tableNum = 0; tableNum < dts.length; tableNum++) {
            if (dataColumnSpecCreators[tableNum].size() > 0) {
                DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[tableNum].size()];
                int specNum = 0;
                for (Enumeration en = dataColumnSpecCreators[tableNum].elements(); en.hasMoreElements(); ) {
                    dcsc = (DataColumnSpecCreator)en.nextElement();
                    allDataColumnSpecsForTable[specNum] = dcsc.createSpec();
                    specNum++;
                }

                dts[tableNum] = new DataTableSpec(allDataColumnSpecsForTable);
            }
        }
        return dts;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Stores the column name, the three output flags and the bundle version; view text and
		// status are kept by saveInternals instead.
		settings.addString("column_name", m_columnName);
		settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
        settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
        settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	
    	// The stored bundle version is only compared and logged; a missing or different version
    	// changes no setting.
    	String currentVersionString = null;
    	String loadedVersionString = "";
    	
    	try {
    		 loadedVersionString = settings.getString("draralin_plugin_version");
    	} catch (Exception ex) {
    		//don't care if we could not load this
    	}
    	
    	try {
	    	currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	    	
	    	if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
	    		if (m_isRunning) {
	    			logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
	    		} else {
	    			logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
	    		}
	    	} else if (!currentVersionString.equals(loadedVersionString)){
	    		logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
	    	}
	    } catch (Exception ex) {
	    	//don't care if we could not load this
	    }
    	
    	// Each key is read in its own try, so a missing key keeps the current value, e.g. the
    	// constructor default update=true.
    	try {
			m_columnName = settings.getString("column_name");
		} catch (Exception ex) {
			//don't care if we could not load this
	    }
    	try {
            m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
    	} catch (InvalidSettingsException e) {}
        try {
            m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
    	} catch (InvalidSettingsException e) {}
        try {
            m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
    	} catch (InvalidSettingsException e) {}
    	
    	// These reads share one try, so the first missing key skips the rest and leaves the values
    	// read before it in place.
    	try {
    		for (int viewNum = 0; viewNum < 1; viewNum++) {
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
    	} catch (InvalidSettingsException e) {}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// Every read here catches its exception, so missing or mistyped keys reject nothing; only
    	// the version difference is logged.
    	String currentVersionString = null;
    	String loadedVersionString = "";
    	
    	try {
    		 loadedVersionString = settings.getString("draralin_plugin_version");
    	} catch (Exception ex) {
    		//don't care if we could not load this
    	}
    	
    	try {
	    	currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	    	
	    	if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
	    		if (m_isRunning) {
	    			logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
	    		} else {
	    			logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
	    		}
	    	} else if (!currentVersionString.equals(loadedVersionString)){
	    		logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
	    	}
	    } catch (Exception ex) {
	    	//don't care if we could not load this
	    }
    	
    	try {
    		settings.getString("column_name");
		} catch (Exception ex) {
			//don't care if we could not load this
	    }
        try {
            settings.getBoolean(CFG_OUTPUT_INCLUDE);
        } catch (InvalidSettingsException e) {}
        try {
            settings.getBoolean(CFG_OUTPUT_UPDATE);
        } catch (InvalidSettingsException e) {}
        try {
            settings.getBoolean(CFG_OUTPUT_NOTHING);
        } catch (InvalidSettingsException e) {}
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
    	
    	// No internalData.xml leaves the current status and view text unchanged; a view sub-config
    	// that fails to read is skipped on its own.
    	try {
            File f = new File(nodeInternDir, "internalData.xml");
            if (!f.exists()) {
                return;
            }
            FileInputStream fis = new FileInputStream(f);
            NodeSettingsRO config = NodeSettings.loadFromXML(fis);
            fis.close();
            m_status = config.getString("status_setting");
            m_isRunning = config.getBoolean("isrunning_setting");
            m_isCanceled = config.getBoolean("iscanceled_setting");
            m_isComplete = config.getBoolean("iscomplete_setting");
            m_isError = config.getBoolean("iserror_setting");
            
            for (int viewNum = 0; viewNum < 1; viewNum++) {
            	try {
	            	Config subConfig = config.getConfig("view_" + viewNum);
	            	viewText[viewNum] = subConfig.getString("view");
	            	beforeViewText[viewNum] = subConfig.getString("bview");
	            	afterViewText[viewNum] = subConfig.getString("aview");
	            	viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
            	} catch (Exception e) {
            		//do nothing
            	}
            }
        } catch (InvalidSettingsException e) {
            // Settings errors are rethrown as IOException with the original exception kept as the
            // cause.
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
            final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
    	
        // Writes status flags and each view's text to internalData.xml under the keys
        // loadInternals reads back.
        NodeSettings config = new NodeSettings("MAE2Pdb_internal");
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);
        
        for (int viewNum = 0; viewNum < 1; viewNum++) {
        	Config subConfig = config.addConfig("view_" + viewNum);
        	if (viewText[viewNum] != null) {
        		// Form-feed characters are stripped from viewText before saving, and the stripped
        		// text also replaces the field; null text is saved as an empty string.
        		viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
        		subConfig.addString("view", viewText[viewNum]);
        	} else {
        		subConfig.addString("view", "");
        	}
        	subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
        	if (beforeViewText[viewNum] != null) {
        		subConfig.addString("bview", beforeViewText[viewNum]);
        	} else {
        		subConfig.addString("bview", "");
        	}
        	if (afterViewText[viewNum] != null) {
        		subConfig.addString("aview", afterViewText[viewNum]);
        	} else {
        		subConfig.addString("aview", "");
        	}
        }
        
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
    }

}
