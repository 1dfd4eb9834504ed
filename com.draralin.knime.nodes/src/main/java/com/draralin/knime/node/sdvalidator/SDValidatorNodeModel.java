/*
 * Validates SD-format text held in one chosen input column and splits the rows over two outputs.
 * configure and prepareExecute each build the same pair of output specs: output 0 has a single Sdf
 * column for rows that pass, and output 1 adds a Problem string column for rows that fail. Before
 * execution, prepareExecute also checks the license, the temp directory preference and the
 * DRARALIN environment variable, then counts the input rows. The threaded builder base class then
 * calls processRow for each row. Each call runs SDValidate.validate_SD on the cell text and routes
 * the row by the result, while a counter shared across threads and guarded by the model's lock
 * triggers a timing log once every counted row is done. Status flags and per-view text persist
 * through the settings and the internalData.xml internals, and clearProc and reloadProc pass the
 * per-view and per-process arrays to MAEFileUtils.
 */
package com.draralin.knime.node.sdvalidator;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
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
import java.util.Vector;

import org.knime.base.node.parallel.builder.ThreadedTableBuilderNodeModel;
import org.knime.chem.types.SdfCell;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.container.RowAppender;
import org.knime.core.data.def.DefaultRow;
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

/**
 * Validates SD file cells, sending valid rows to the first output and rows with problems to the second.
 */
public class SDValidatorNodeModel extends ThreadedTableBuilderNodeModel {
	
	/**
	 * Formats the current time as hour:minute:second followed by month.day.year. If building or
	 * applying that pattern throws, it falls back to the platform's short-date, long-time format,
	 * so a string is returned either way.
	 */
	static String getDateString() {
		String format = "HH:mm:ss MM.dd.yyyy";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}
	
	static String nodeName = "SDValidator";

	/**
	 * Per-process and per-view state handed to the MAEFileUtils helpers through clearProc and
	 * reloadProc. Every one of these arrays starts with length zero.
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
	File[] viewFiles = new File[0];
	File[] addToViewFiles = new File[0];
	
    
    // /////////////////////////////////
    // ///////////////////////////////// MAE FILE UTILS CODE
    // /////////////////////////////////
    // /////////////////////////////////
    
	public boolean[] viewShouldLogOnError = new boolean[0];
	/**
	 * Per-view text and flags. saveInternals writes them under view_N sub-configs and
	 * loadInternals reads them back; loadValidatedSettingsFrom reads the same values from the flat
	 * view_N, bview_N, aview_N and hview_N keys.
	 */
	public boolean[] viewTextIsHTML = new boolean[0];
	public String[]  beforeViewText = new String[0];
	public String[]  viewText = new String[0];
	public String[]  afterViewText = new String[0];

	public long m_endOfExecutionTime = 0;

	/**
	 * Stream arrays sized to zero in the constructor. The cancel path in processRow closes all six
	 * together through closeAllViewInputStreams.
	 */
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;
	public InputStream[] execISout;
	public InputStream[] execISerr;
	
	
	// ////////////////////////////////////////
	// ////////////////////////////////////////  Threading Related Methods
	// ////////////////////////////////////////
	
	Thread[] m_thread;  //multiple threads 
	public Process[] m_procArr;
	/**
	 * Status flags shown to views: prepareExecute sets them to the error state when DRARALIN is
	 * missing, processRow sets them to running for each row, and both settings and internals save
	 * and restore them.
	 */
	public String m_status; 
	public boolean m_isRunning;  
	public boolean m_isCanceled; 
	public boolean m_isComplete; //completed successfully
	public boolean m_isError; 
	public ExecutionContext m_exec;
	/**
	 * Emptied at the start of every processRow call.
	 */
	public Vector<String> allJobIdsToWaitFor;
	public String currentJobId;
	
	public Process[] cmdRunnerProc;
	/**
	 * Slot 0 is joined and cleared by beforeCanceledException when it is non-null.
	 */
	public Thread[] m_cmdRunnerStopThread;  // stop 
	public BufferedReader m_cmdRunnerStdOut;
	public long cmdRunnerStatusLastModified;
	public String joblist_filename;
	public String jobfiles_filename;
	
	/**
	 * One slot, reset to false at the start of each processRow call.
	 */
	public boolean[] m_stopThread;
	

	
	protected SDValidatorNodeModel() {
		
		// One input port and two output ports: valid rows go to port 0 and problem rows to port 1.
		super(1, 1 + 1);

		for (int i = 0; i < 0; ++i) {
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
		
		// Single-slot thread and process holders, null until assigned; processRow clears slot 0
		// again for every row.
		m_thread = new Thread[1];
		m_thread[0] = null;
		m_procArr = new Process[1];  // just one
		m_procArr[0] = null;
		// Initial status before any execution; loadInternals or loadValidatedSettingsFrom can
		// replace it with a saved value.
		m_status = "Not Running";
		m_isRunning = false;
		m_isCanceled = false;
		m_isComplete = false;
		m_isError = false;
		m_exec = null;
		allJobIdsToWaitFor = new Vector<String>();
		currentJobId = null;
		
		
		cmdRunnerProc = new Process[1];
		m_cmdRunnerStopThread = new Thread[1];
		m_cmdRunnerStopThread[0] = null;
		cmdRunnerProc[0] = null;
		m_cmdRunnerStdOut = null;
		cmdRunnerStatusLastModified = 0;
		joblist_filename = "";
		jobfiles_filename = "";
		
		
		
		m_stopThread = new boolean[1];
		
		thisObj = this;
		

	}
	

	SDValidatorNodeModel thisObj = null;




    /**
     * Delegates to MAEFileUtils.clearProc with the per-view and per-process arrays and the logger.
     * Views are notified only when the helper returns true.
     */
    public void clearProc(int procNum) {
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
                addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
        if (shouldNotify) {
            notifyViews(this);
        }
    }

    /**
     * Passes the same arrays, plus the view file and stream flags and procs, to
     * MAEFileUtils.reloadProc for the given process number.
     */
    public void reloadProc(int procNum) {
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream,
                addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream,
                beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
                execISout, execISerr, procs, procNum);
    }



    
	// ////////////////////////////////////////
	// ////////////////////////////////////////   Constants and instance variables
	// ////////////////////////////////////////

	public static final String[] m_allowedInputTypes = { "Sdf" };
    /**
     * Key under which the selected column name is saved, loaded and checked in validateSettings.
     */
    static String CFG_COLUMN_NAME = "column_name";	
    /**
     * configure also replaces this with the value returned by NodeUtils.checkInputValidity, which
     * is given m_allowedInputTypes.
     */
    String m_columnName = ""; // will always be set in loadValidatedSettingsFrom(..)
    /**
     * Set once per execution in prepareExecute; every processRow call reads the cell at this
     * index.
     */
    private int m_columnIndex;

	/**
	 * num_processed counts rows handled so far, including rows with a missing cell. total_rows is
	 * set in prepareExecute.
	 */
	private int num_processed = 0;
	private int total_rows = 0;
	/**
	 * Wall-clock milliseconds taken at the end of prepareExecute; processRow subtracts it when the
	 * last counted row finishes.
	 */
	long start_time = 0;
    
    public static NodeLogger logger = NodeLogger.getLogger(SDValidatorNodeModel.class);



	
	// ////////////////////////////////////////
	// ////////////////////////////////////////   Execution related methods
	// ////////////////////////////////////////
	

	@SuppressWarnings("unchecked")
	protected DataTableSpec[] prepareExecute(DataTable[] data) throws Exception {
		
		// The license is checked before anything else, so an unlicensed run fails without touching
		// preferences or the input.
		if (!DraralinUIPlugin.getHasLicense()) {
		        throw new Exception("License is not correctly set");
		}
		
		
		// check if temp dir exists here:
		String tmpDirStrF = "";
		File tmpDirF = null;
		
		// check if the temp directiory exists and is a directory
		tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		// The path comes from the plugin preference temp.dir. A path that is missing, or that
		// names something other than a directory, fails the check below with a message naming the
		// configured value.
		tmpDirF = new File(tmpDirStrF);
		
		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			// temp directory is not valid, throw exception
			String message = "Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin";
			throw new Exception(message);
		}
		
		
		// ////////////////////////////////////////
		// ////////////////////////////////////////   Group 1: setup shared variables per node (per node view) ---------------------------
		// ////////////////////////////////////////

		for (int i = 0; i < 0; ++i) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
		}

		// shared variable for MAEFiles: determine DRARALIN environment variable
		// fail if this variable is not found
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		// When DRARALIN is absent, the status flags are set to the error state and views are
		// notified before the exception propagates, so a view shows "Error" instead of the
		// previous status.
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
		String draralinVar = draralinVarTMP + MAEFileUtils.separator;
		
		
		// ////////////////////////////
		// ///////////////////////////   Group 2: get columnIndex ----------------------------
     // /////////////////////////

		// -1 if that wasn't found
		m_columnIndex = data[0].getDataTableSpec().findColumnIndex(m_columnName);

		// ////////////////////////////////////////////////////
		// ////////////////////////////////////////////////////   Group 3: create data tables here
		// ////////////////////////////////////////////////////
		
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[2];
		
		// Index 0 collects the valid-output columns and index 1 the problem-output columns; the
		// specs are built from these vectors in order below.
		for (int i = 0; i < 2; ++i) dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		
		DataColumnSpecCreator dcsc = null;
		
		// row 1, output
		dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class)));
		
		// row 2, error table
		dataColumnSpecCreators[1].add(dcsc = new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class)));
		// Holds the message string that SDValidate.validate_SD returns for a failing cell.
		dataColumnSpecCreators[1].add(dcsc = new DataColumnSpecCreator("Problem", DataType.getType(StringCell.class)));
		

		DataColumnSpec[] d = null;
		DataTableSpec[] dts = new DataTableSpec[2];
		// Builds one DataTableSpec per vector, with columns in insertion order. A vector with no
		// creators would leave its entry null; both vectors here have entries, so both specs are
		// built.
		for (int i = 0; i < 2; ++i) {
			
			if (dataColumnSpecCreators[i].size() > 0) {	
			
				d = new DataColumnSpec[dataColumnSpecCreators[i].size()];
				int j = 0;
				for (Enumeration<DataColumnSpecCreator> en = dataColumnSpecCreators[i].elements(); en.hasMoreElements();) {
					dcsc = en.nextElement();
					d[j] = dcsc.createSpec();
					j++;
				}
				
				dts[i] = new DataTableSpec(d);
			
			}
		}
		
		
		
		// /////////////////////////////////
		// ///////////////////    count rows and start the timer for the timing log
		// /////////////////////////////////
		
		int count = 0;
		// Walks the whole input once only to count it. For example, with 250 rows total_rows
		// becomes 250, and the timing log fires on the processRow call that raises the counter to
		// 250.
		RowIterator ri = data[0].iterator();
		
		while (ri.hasNext()) {
			ri.next();
			count++;
		}
		
		this.total_rows = count;		
		
		
		// Both the counter and the timer restart on every execution, so a rerun does not carry
		// over counts from an earlier one.
		this.num_processed = 0;
		this.start_time = System.currentTimeMillis();
		

		return dts;

	}

	// /////////////////////////////////////////
	// /////////////////////////////////////////    Process Row    //////////////////////
	// /////////////////////////////////////////
	
	protected void processRow(DataRow inRow, BufferedDataTable[] additionalData, RowAppender[] outputTables) throws Exception {


		// /////////////////////////////////////////
		// /////////////////////////////////////////    Group 1: update run status -----------------------------------------------
		// /////////////////////////////////////////
		
	    allJobIdsToWaitFor.removeAllElements();

	    // These collect temporary files and readers. The cancel path below clears the readers and
	    // deletes the files only when the delete.temp preference is true.
	    Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();
		
		

		// /////////////////////////
		// /////////////////////////   Group 2: create variables --------------------------------------------------------------------------
		// /////////////////////////   each array element below corresponds to a different runline / executable
				
		// /////////////////////
		// ////////////////////    varaibles --------------------------
		// /////////////////////
		
		// to run
		String[] cmdlines = new String[0];

		// One slot each, matching the single executable slot; hasAllErrors starts true while the
		// other two start false.
		boolean[] hasErrors = new boolean[1];   // indicates if starting a particular process results in an error
		boolean[] hasAllErrors = new boolean[1];  // indicates if executing a particular exectuable resulted in literally no output from that process (all errors) - this indicates that the exec filename is *likely* to be not correct. 
		boolean[] hasErrorsForLine = new boolean[1];  // has at least one error for a given runline
		for (int i = 0; i < 1; ++i) {
			hasErrors[i] = false;
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;
		}


		// ////////////////
		// ////////////////    initialize local vars from node settings
		// ////////////////

		for (int i = 0; i < 0; ++i) procs[i] = null;
		
		// /////////////////////
		// ///////////////////// 

		for (int i = 0; i < 0; ++i) {
			viewStreamFromExec[i] = 0;
			viewStream[i] = 0;
			viewIsStream[i] = false;
			viewFiles[i] = null;
		}

		for (int i = 0; i < 0; ++i) {
			addToViewStreamFromExec[i] = 0;
			addToViewStream[i] = 0;
			addToViewStreamViewNumber[i] = 0;
			addToViewFiles[i] = null;
			addToViewIsStream[i] = false;
		}
		
		// ///////////////////
		// /////////////////// 
		
		for (int i = 0; i < 0; ++i) {
			viewText[i] = "";
		}
		
		// ///////////////////
		// /////////////////// 
		
		for (int i = 0; i < 0; ++i) {
			viewFilesIS[i] = null;
			viewFilesIS2[i] = null;
		}
		for (int i = 0; i < 0; ++i) {
			addToViewFilesIS[i] = null;
			addToViewFilesIS2[i] = null;
		}

		
		
		
		
		// ///////////////////////////
		// ///////////////////////////    Group 3: node-specific node code below ----------------------------------------------------------
		// ///////////////////////////
		
		m_isComplete = false;
		// The status moves to running and views are notified on every row, because processRow runs
		// once per input row.
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);
		
		// Per-row reset of the stop flag and the thread and process slots.
		m_stopThread[0] = false;
		m_thread[0] = null;
		m_procArr[0] = null;

		// ///////////////////////////
		// ///////////////////////////
		// /////////////////////////// return canceled result if canceled ----------------------------------------------------------
		// ///////////////////////////
		// ///////////////////////////
		
		if (m_isCanceled) {
			
			// Cancel cleanup runs in order: release readers, close view and exec streams,
			// optionally delete temp files, wait for the stop thread through
			// beforeCanceledException, then throw "Canceled".
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) MAEFileUtils.clearFiles(allTempFiles);
			
			beforeCanceledException();
			
			throw new Exception("Canceled");
		}
		

		// Holds the counter value this call produced, read inside the lock. Because of that,
		// exactly one call among all threads sees a value equal to total_rows, even when rows
		// finish concurrently.
		int processedNow;
		// missing cells go straight to the problem table
		if (inRow.getCell(m_columnIndex).isMissing()) {
			// A missing cell skips validation, and the input row is added to the problem table
			// unchanged.
			outputTables[1].addRowToTable(inRow);
			synchronized (this) {
				processedNow = ++this.num_processed;
			}
		}
		else {
			
            boolean pass = true;

            DataCell cell = inRow.getCell(m_columnIndex);
            
            // The cell's string form is the SD text given to the validator.
            String sdf_string = cell.toString();
            
            // A null result means the record passed; any other value is the problem message that
            // goes into the Problem column.
            String result = SDValidate.validate_SD(sdf_string);
            
            // write out
            if (result == null) {
                // A passing row keeps its input row key and carries only the Sdf cell, matching
                // the single column of output 0.
                DataRow outRow = new DefaultRow(inRow.getKey(), cell);
                outputTables[0].addRowToTable(outRow);
            } 
            else {
                StringCell st_cell = new StringCell(result);
                // A failing row carries the Sdf cell first and the message second, in the column
                // order of the problem spec.
                DataCell[] out_cells = {cell, st_cell};
                DataRow outRow = new DefaultRow(inRow.getKey(), out_cells);
                outputTables[1].addRowToTable(outRow);
            }
            
            // The increment is done under the model's lock because the threaded base class can run
            // processRow on several threads at once.
            synchronized (this) {
                processedNow = ++this.num_processed;
            }
            
		}
		
    
		// The timing line is logged only when the processed count reaches the row count taken in
		// prepareExecute. Rows with a missing cell are counted in num_processed as well.
		if (processedNow == this.total_rows) {
			long end = System.currentTimeMillis();
		    long elapsedMillis = end - this.start_time;
			// Converts milliseconds to seconds; for example, an elapsed time of 4250 ms is logged
			// as 4.25 seconds at debug level.
			double diff = elapsedMillis/1000.0d;
			this.logger.debug("Time taken to process " + this.num_processed + " molecules is " + diff + " seconds.");
		}



		
	}


	// /////////////////////////////////////////
	// /////////////////////////////////////////    Other node events  //////////////////////
	// /////////////////////////////////////////
	
	
	protected void reset() {
		
		// nothing to reset; execution is self-contained

	}
	
	/**
	 * Runs before execution to check the column choice and announce the same two output layouts
	 * that prepareExecute returns.
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// Receives the input spec, the current name and the allowed types; its return value
		// becomes the column to validate.
		m_columnName = NodeUtils.checkInputValidity(inSpecs[0], m_columnName, m_allowedInputTypes);
		
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[2];
		for (int i = 0; i < 2; ++i)
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();

		DataColumnSpecCreator dcsc = null;
		
		// Same column names as in prepareExecute, with the type taken from SdfCell.TYPE.
		dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("Sdf", SdfCell.TYPE));
		dataColumnSpecCreators[1].add(dcsc = new DataColumnSpecCreator("Sdf", SdfCell.TYPE));
		dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Problem", StringCell.TYPE));
		
		DataColumnSpec[] d = null;
		DataTableSpec[] dts = new DataTableSpec[2];
		for (int i = 0; i < 2; ++i) {
			if (dataColumnSpecCreators[i].size() > 0) {
				d = new DataColumnSpec[dataColumnSpecCreators[i].size()];
				int j = 0;
				for (Enumeration<DataColumnSpecCreator> en = dataColumnSpecCreators[i].elements(); en.hasMoreElements();) {
					dcsc = en.nextElement();
					d[j] = dcsc.createSpec();
					j++;
				}
				dts[i] = new DataTableSpec(d);
			}
		}
		return dts;

	}
	
	
	// /////////////////////////////////////////
	// /////////////////////////////////////////   Settings  //////////////////////
	// /////////////////////////////////////////
	
	
	protected void saveSettingsTo(final NodeSettingsWO settings) {
				
		// The column name is stored together with the running bundle's Bundle-Version header,
		// which load and validate compare against.
		settings.addString(CFG_COLUMN_NAME, m_columnName);
        
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

	}

	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
	    
	    // get the version
	    String loadedVersionString = "";
	    try {
	        // Older settings without the version key leave loadedVersionString empty, which the
	        // block below logs as an earlier node.
	        loadedVersionString = settings.getString("draralin_plugin_version");
	    }
	    catch (Exception e) {
	        // Do nothing
	    }
        // The version comparison only logs, and any exception here is swallowed, so a version
        // difference never stops the load.
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"); 
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
            }
            else {
                if (!currentVersionString.equals(loadedVersionString)) {
                    logger.info("Loading node created in previous version='"+loadedVersionString+
                            "' current version='"+currentVersionString+"'");
                }
            }
        }
        catch (Exception e) {
            // Do nothing
        }
        
		// The column name is required: if the key is absent, getString throws
		// InvalidSettingsException and the load stops here.
		m_columnName = settings.getString(CFG_COLUMN_NAME);
			
		int viewNum = 0;
		try {
			
			for (viewNum = 0; viewNum < 0; ++viewNum) {
				viewText[viewNum] = settings.getString("view_" + viewNum);
				beforeViewText[viewNum] = settings.getString("bview_" + viewNum);
				afterViewText[viewNum] = settings.getString("aview_" + viewNum);
				viewTextIsHTML[viewNum] = settings.getBoolean("hview_" + viewNum);
			}
			
			// The status keys are optional. If one is missing, the catch below swallows the
			// exception, so fields read before that key take new values and the later ones keep
			// their current values.
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");

		} catch (InvalidSettingsException ise) {
		
		}

	}

	/**
	 * Repeats the version logging of loadValidatedSettingsFrom, then only checks that the column
	 * name key can be read, without storing it.
	 */
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        
	    // get the version
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        }
        catch (Exception e) {
            // Do nothing
        }
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"); 
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
            }
            else {
                if (!currentVersionString.equals(loadedVersionString)) {
                    logger.info("Validating node that was created in previous version='"+loadedVersionString+
                            "' current version='"+currentVersionString+"'");
                }
            }
        }
        catch (Exception e) {
            // Do nothing
        }
        
		settings.getString(CFG_COLUMN_NAME);
	}
	

	// /////////////////////////////////////////
	// /////////////////////////////////////////   Node saved internals  //////////////////////
	// /////////////////////////////////////////
	
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		NodeSettingsRO settings = null;

		try {
			File f = new File(nodeInternDir, "internalData.xml");
			// When no internals file exists, the status fields keep their current values.
			if (!f.exists()) {
				
				return;
			} else {
				FileInputStream fis = new FileInputStream(f);
				// The stream is closed right after parsing, before any values are read from the
				// parsed config.
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();

				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");

				for (int viewNum = 0; viewNum < 0; ++viewNum) {
					Config subConfig = config.getConfig("view_" + (viewNum));

					viewText[viewNum] = subConfig.getString("view");

					beforeViewText[viewNum] = subConfig.getString("bview");
					
					afterViewText[viewNum] = subConfig.getString("aview");
					
					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
					
				}
				settings = config;
			}
		} catch (InvalidSettingsException e) {
			// Wraps the settings error in an IOException, keeping the original as its cause, to
			// fit this method's throws clause.
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}

	}

	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {

			// Uses the same keys and file name that loadInternals reads, so a saved state
			// round-trips through internalData.xml.
			Config settings = new NodeSettings("StringToType_internal");
			settings.addString("status_setting", m_status);
			settings.addBoolean("isrunning_setting", m_isRunning);
 			settings.addBoolean("iscanceled_setting", m_isCanceled);
			settings.addBoolean("iscomplete_setting", m_isComplete);
			settings.addBoolean("iserror_setting", m_isError);

			for (int viewNum = 0; viewNum < 0; ++viewNum) {
				Config subConfig = settings.addConfig("view_" + (viewNum));

				if (viewText[viewNum] != null) {
					// strip form feed characters before saving
					viewText[viewNum] = viewText[viewNum].replaceAll("" + (char) 12, "");  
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

			// Same file name that loadInternals looks for in the node's internals directory.
			File f = new File(nodeInternDir, "internalData.xml");
			FileOutputStream fos = new FileOutputStream(f);

			settings.saveToXML(fos);


	}

	
	
	// /////////////////////////////////////////
	// /////////////////////////////////////////
	// /////////////////////////////////////////   Threading
	// /////////////////////////////////////////
	// /////////////////////////////////////////
	
	public void setIsRunning(boolean isRunning) {
		m_isRunning = isRunning;
	}

	public void setStatus(String status) {
		m_status = status;
	}

	public void setIsCanceled(boolean isCanceled) {
		m_isCanceled = isCanceled;
	}

	/**
	 * Returns the flag that processRow tests before validating a row.
	 */
	public boolean isCanceled() {
		return m_isCanceled;
	}

	public void setExecutionContext(ExecutionContext ec) {
		m_exec = ec;
	}

	public ExecutionContext getExecutionContext() {
		return m_exec;
	}


	/**
	 * Waits for the stop thread in slot 0 to finish, ignoring any exception from the join, then
	 * clears the slot so a later cancel does not join it again. processRow calls this just before
	 * throwing "Canceled".
	 */
	public void beforeCanceledException() {
		if (m_cmdRunnerStopThread[0] != null) {
			try { m_cmdRunnerStopThread[0].join();;  } catch (Exception f) {  }
			m_cmdRunnerStopThread[0] = null;
		}
	}
	
}
