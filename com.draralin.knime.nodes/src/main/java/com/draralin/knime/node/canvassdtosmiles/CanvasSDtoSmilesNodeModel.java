package com.draralin.knime.node.canvassdtosmiles;

import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.ByteCountingStream;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesCell;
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

/*
 * CanvasSDtoSmiles Node 
 * This node converts an SD input to a Smiles output

 */
public class CanvasSDtoSmilesNodeModel extends
		SchroNodeModel
{
	// thisObj is an instance of NodeModel itself-- so any methods defined in NodeModel
	// directly can be called using thisObj
	CanvasSDtoSmilesNodeModel thisObj = null;
	static String nodeName = "CanvasSDtoSmiles";

	/**
	 * Falls back to the locale's date-time format if the fixed pattern fails.
	 */
	static String getDateString()
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		}
		catch (Exception ex)
		{
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(
					Calendar.getInstance().getTime());
		}
	}

	/**
	 * One-slot arrays let the static MAEFileUtils helpers write results back into this object.
	 * Additional-view arrays have length 0, so loops over them never run.
	 */
	Process procs[] = new Process[1];
	boolean useWinRun[] = new boolean[1];
	boolean useWinSh[] = new boolean[1];
	boolean useWinNothing[] = new boolean[1];
	boolean executableHasViewThatReadsFromStream[] = new boolean[1];
	int[] viewStreamFromExec = null;
	int[] addToViewStreamFromExec  = null;
	int[] viewStream = null;
	int[] addToViewStream = null;
	int[] addToViewStreamViewNumber = null;
	boolean viewIsStream[] = null;
	boolean addToViewIsStream[] = null;
	File[] viewFiles = null;
	File[] addToViewFiles = null;
	
	public void clearProc(int procNum) {
		
		// Views are refreshed only when the helper reports that something was cleared.
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, 
				 execISout,  execISerr, logger, procNum);
		if (shouldNotify) {
			notifyViews(this);
		}
		
	}

	public void reloadProc(int procNum)
	{
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,  viewIsStream,  addToViewIsStream,  beforeViewText,  afterViewText, viewFiles, 
		addToViewFiles , executableHasViewThatReadsFromStream,  execISout,  execISerr, procs, procNum);
	}

  
	/** Settings key for the name of the input column. */
	static String CFG_COLUMN_NAME = "column_name";

	String m_columnName = "";
	String m_fn_columnName = "";
	static String CFG_INCLUDE_INPUT = "include_input";
	boolean m_includeInput = true;
	static String CFG_PRODUCE_UNIQUE = "produce_unique";
	boolean m_produceUnique = false;
	static String CFG_PRODUCE_KEKULIZED = "produce_kekulized";
	boolean m_produceKekulized = false;
	/** The name of the output field that, if set, is used for the Title column. */
	static String CFG_FIELD_AS_NAME = "field_as_name";
	public String m_fieldAsName = "";
	/** set the use_v3000 boolean to true if the V3000 file format option is enabled. */
	static final String CFG_USE_V3000 = "use_v3000";
	boolean m_useV3000 = false;
	 
	/** Initialize the logger object for the whole node. */
	public static NodeLogger logger = NodeLogger.getLogger(CanvasSDtoSmilesNodeModel.class);

	/** viewShouldLogOnError is an array of booleans of length nrOfViews and the same order
	 * as the viewText array, used to determine whether the viewText associated with an
	 * error STDOUT should be printed to the log if there is an error. */
	public boolean viewShouldLogOnError[] = null;
	/** viewTextIsHTML is an array of booleans of length nrOfViews and the same order
	 * as the viewText array, will hold the value true if the corresponding view in the viewText
	 * array will hold HTML text. */
	public boolean viewTextIsHTML[] = null;
	/** The pieces of text before the reads in the viewText STRINGBUFFERs. */
	public String beforeViewText[] = null;
	/** text that forms part of the message displayed in the HTML viewer. */
	public String viewText[] = null;
	/** View text that is written after the reads in the viewText STRINGBUFFERs.
	 */
	public String afterViewText[] = null;
	/** This is used for the time when the program finished-- initially set to 0, then
	 * set to the System.currentTimeMillis() when the program was completed.
	 */
	public long m_endOfExecutionTime = 0;

	/** stores starting input streams if and appropriate for the primary views. */
	public InputStream viewFilesIS[] = null;
	public InputStream viewFilesIS2[] = null;
	/** stores starting input streams if and appropriate for the additional views. */  
	public InputStream addToViewFilesIS[] = null;
	public InputStream addToViewFilesIS2[] = null;

	/**
	 * The instance for the STDOUT from executable to run for the executable if
	 * needed.
	 */
	public InputStream execISout[] = null;
	/**
	 * The instance for the STDERR from executable to run for the executable if
	 * needed.
	 */
	public InputStream execISerr[] = null;
	/** The exit value... the integer associated with the finished process */
	private int m_exitValue = -1;

	Thread m_thread[] = null;
	public Process m_procArr[] = null;

	/**
	 * One input port and one output port.
	 */
	protected CanvasSDtoSmilesNodeModel()
	{
		super(1, 1);
		// Initialize variables from the Constructor
		useWinSh[0] = false;
		useWinNothing[0] = false;
		executableHasViewThatReadsFromStream[0] = true; viewStreamFromExec = new int[1];
		addToViewStreamFromExec = new int[0];
		viewStream = new int[1];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[1];
		addToViewIsStream = new boolean[0];
		viewFiles = new File[1];
		addToViewFiles = new File[0];
		// initialize variables from the Constructor

		m_columnName = "";
		m_fn_columnName = "";
		m_includeInput = true;
		m_produceUnique = false;
		m_produceKekulized = false;
		m_fieldAsName = "";
		m_useV3000 = false;
		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1]; beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		m_endOfExecutionTime = 0;
		for (int i =0; i < 1; i++)
		{
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}
        viewFilesIS = new InputStream[1];
        viewFilesIS2 = new InputStream[1];
        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];
        execISout = new InputStream[1];
        execISerr = new InputStream[1];
        m_exitValue = -1;
        m_thread = new Thread[1];
        m_thread[0] = null;
        m_procArr = new Process[1];
        m_procArr[0] = null;
		// Kept so the anonymous Thread classes below can pass the node model, where "this" would
		// refer to the thread.
		thisObj = this;
	}
	/**
	 * <p>
	 * execute the conversion
	 * 
	 * <p>
	 * 
	 * @param inData
	 *            The InPort input Data tables-- in this case a single data
	 *            table.
	 * @param exec
	 *            The execution context for this node
	 * @return the output BufferedDataTables-- in this case a single data table
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "null" })
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception
	{
		HashMap smilesColToMolCol[] = new HashMap[1];
		for (int smilesColIndex = 0; smilesColIndex < 1; smilesColIndex++) {
			 smilesColToMolCol[smilesColIndex] = new HashMap();
	
		} 
		
		/* declare variables for methods */
		String newline = MAEFileUtils.newline;
		/* clear the job ids to wait for */
		allJobIdsToWaitFor.removeAllElements();
		int columnIndex; 
		String inputIdentifier;

		/** A vector holding all of the temporary files that will be later deleted. */
		File inpFile = null;
		Vector allTempFiles = new Vector();
		/** A vector holding all of the temporary readers that will be later closed. */
		Vector allTempReaders = new Vector();
		/** A tmpdir string. */
		String tmpDirStr = null;
		// The temp directory comes from the plugin preferences. It must already exist, because
		// temp files are created directly in it.
		tmpDirStr = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDir = new File(tmpDirStr);

		if (!tmpDir.exists() || !tmpDir.isDirectory())
		{
			throw new Exception("Temporary Directory '" + tmpDirStr
					+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		// reset the view texts
		for (int viewIndex =0; viewIndex < 1; viewIndex++) {
			beforeViewText[viewIndex] = "";
			viewText[viewIndex] = "";
			afterViewText[viewIndex] = "";
			viewTextIsHTML[viewIndex] = false;
		}
		
		String draralinDir;
		draralinDir = MAEFileUtils.getenv("DRARALIN");
		if (draralinDir == null)
		{
			// Status flags are set before throwing so the views show the error.
			Exception e = new FileNotFoundException(
					"DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw e;
		}
		draralinDir += MAEFileUtils.separator;
		// Records the structconvert backend path as a flow variable.
		pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("structconvert"));

		/* boolean to determine if Field as Name is empty */
		boolean m_fieldAsNameIsSet = m_fieldAsName.trim().length() > 0;

		/* execution context determines if canceled by parent */
		m_exec = exec;

		/* error boolean for the file reader */
		boolean hasErrors[] = new boolean[1];
		/* error Boolean array for all of the lines */
		boolean hasAllErrors[] = new boolean[1];
		/* errorboolean for a single molecule */
		boolean hasErrorsForLine[] = new boolean[1];
		for (int errorIndex = 0; errorIndex < 1; errorIndex++)
		{
			hasErrors[errorIndex] = false;
			hasAllErrors[errorIndex] = true;
			hasErrorsForLine[errorIndex] = false;
		}
		for (int procIndex = 0; procIndex < 1; procIndex++)
		{
			procs[procIndex] = null;
		}
		for (int viewStreamIndex = 0 ; viewStreamIndex < 1; viewStreamIndex++) {
			viewStreamFromExec[viewStreamIndex] = 0;
			viewStream[viewStreamIndex] = 0;
			viewIsStream[viewStreamIndex] = false;
			viewFiles[viewStreamIndex] = null;
		}
		for (int addViewIndex = 0; addViewIndex < 0; addViewIndex++) {
			addToViewStreamFromExec[addViewIndex] = 0;
			addToViewStream[addViewIndex] = 0;
			addToViewStreamViewNumber[addViewIndex] = 0;
			addToViewFiles[addViewIndex] = null;
			addToViewIsStream[addViewIndex] = false;
		}
		columnIndex = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
		/* fall back to the first column if the column name is not found */
		if (columnIndex <0) {
			// A column name not found in the table falls back to column 0.
			columnIndex = 0;
		}
		int columnValueParam = columnIndex;

		int outputStreamIndex = 0;
		
		// create temp file #1...
		inputIdentifier = "in";
		
		// deleteOnExit is a fallback; the file is also listed in allTempFiles for removal when
		// "delete.temp" is on.
		inpFile = File.createTempFile("CanvasSDtoSmiles_" + inputIdentifier + "_", ".sd", tmpDir);
		inpFile.deleteOnExit();
		allTempFiles.add(inpFile);
		m_fn_columnName = inpFile == null ? "" : inpFile.getName();
		
		long prevTimeInput = System.currentTimeMillis();
		HashMap keyToTitle = null;
		logger.info("Preparing input file '" + inpFile.getAbsolutePath()  + "'"); 
		keyToTitle =  new HashMap();
		// Writes the chosen column to the temp SD file and fills keyToTitle, which is consulted
		// when titles are assigned below.
		MAEFileUtils.writeTypeToFileFromColumn(inpFile, inData[0], columnValueParam, keyToTitle, true, m_exec, smilesColToMolCol[0], m_columnName);

		logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevTimeInput) / (1000.0)) + " seconds");
		
		// The output name is the input temp file's base name plus "-out.csv", written in tmpDir.
		// outputFile below derives the same name, so the two must stay in step. For example,
		// CanvasSDtoSmiles_in_42.sd gives CanvasSDtoSmiles_in_42-out.csv.
		final StructureConverter stConvert = new StructureConverter(m_fn_columnName, MAEFileUtils.getBasename(m_fn_columnName)+ "-out.csv");
		if (m_produceUnique)
			stConvert.appendArg("-u");
		final BufferedDataTable[] finData = inData;
		final IOException[] convertError = new IOException[1];
		// thread that runs the conversion
		final Thread finExecThread;	
		finExecThread = new Thread()
		{
			public void run()
			{
				long startTime;
				try 
				{
					startTime = System.currentTimeMillis();
					logger.infoWithFormat("Running command '%s'", stConvert.command());
					pushCommandFlowVariable(stConvert.command());
					Process proc = stConvert.convert(tmpDir);
					m_procArr[0] = proc;
					m_exitValue = proc.waitFor();
					// On cancel the thread returns quietly; execute() notices m_isCanceled after
					// the joins.
					if (m_isCanceled)
						return;
					logger.info("Completed time " + getElapsedTime(startTime));
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					convertError[0] = e;
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		};
		
		viewIsStream[outputStreamIndex] = true;
		viewStream[outputStreamIndex] = 2;
		viewStreamFromExec[0] = 0;

		// initialize the text viewer
		for (int viewIndex = 0; viewIndex < 1; viewIndex++)
			viewText[viewIndex] = "";	
		// Initially set all the input streams to null
		for (int viewIndex = 0; viewIndex < 1; viewIndex++)
		{
			viewFilesIS[viewIndex] = null;
			viewFilesIS2[viewIndex] = null;
		}
		for (int viewIndex = 0; viewIndex < 0; viewIndex++)
		{
			addToViewFilesIS[viewIndex] = null;
			addToViewFilesIS2[viewIndex] = null;
		} // for
		// Status is set to running and views notified before the process starts, so the view shows
		// progress from the start.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);
		m_procArr[0] = null;
		finExecThread.start();
		
		// Reset before the view thread starts; the helper watches this flag.
		m_stopThread[0] = false;
		
		m_thread[0] = new Thread()
			{
				public void run()
				{
					MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, finExecThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles,
				   addToViewFilesIS,  addToViewFilesIS2,  addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir); 
				}
			};
		m_thread[0].start();
		// wait for the conversion to finish...
		try 
		{
			// join makes the exec thread's write of m_exitValue visible here. The view thread is
			// joined next so the view text is complete before checkAndUpdateViews runs.
			finExecThread.join();
		}
		catch (Throwable e)
		{ } // catch
        if (m_thread[0] != null)
            m_thread[0].join();
        m_thread[0] = null;
        m_procArr[0] = null;
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,  viewIsStream,  addToViewIsStream,  beforeViewText,  afterViewText, viewFiles, addToViewFiles , executableHasViewThatReadsFromStream,  execISout,  execISerr, procs);
		// Skipped on a canceled run, so the cancel branch below does the cleanup. Any other
		// non-zero value raises, including the -1 set in the constructor, after the readers, view
		// streams and temp files are released.
		if ((convertError[0] != null || m_exitValue != 0) && !m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
				MAEFileUtils.clearFiles(allTempFiles);
			if (convertError[0] != null)
				throw convertError[0];
			String message = String.format("Conversion failed. Backend returned an exitvalue: %d", m_exitValue);
			logger.error(message);
			throw new Exception(message);
		}
		
		// Cleans up readers, view streams and temp files before raising "Canceled".
		if (m_isCanceled) 
		{
			// close all of the private and shared input streams if needed 
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");
				// Removes every file in tmpDir starting with the input base name, which includes
				// the "-out.csv" output.
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}

			beforeCanceledException();
			throw new Exception("Canceled");
		} // if canceled

		
		/** Boolean array-- true if any changes were made to structures in column. */
		boolean redoDataTableSpec[] = new boolean[1];
		
		/** The output tables-- only the first one will have any rows.*/ 
		BufferedDataTable outputBT[] = new BufferedDataTable[1];
		{
			
			/** Column spec creators for all of the outputs.*/ 
			Vector dataColumnSpecCreators[] = new Vector[1];
			/** Temporary dataColumnSpecCreator used to rename the input columns.*/
			DataColumnSpecCreator dcsc = null;
			/* initialize the first dataColumnSpecVector */
			for (int dt =0; dt < 1; dt++) {
				dataColumnSpecCreators[dt] = new Vector();
			}

			// add all of the possible input columns
			if (m_includeInput)
			{
				for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns();inDataVal++)
				{
					 String oldColumnName =  inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName(); 
					dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(inDataVal)));
					dcsc.setName( new StringBuilder(oldColumnName).append("_input").toString());
				}
			} // if not only new columns

	        // add the smiles and title columns
	       dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Smiles", DataType.getType(SmilesCell.class)));
	       dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class)));
		
			BufferedDataContainer[] bdc = new BufferedDataContainer[1];
			DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
			// create a data container for all of the different possible outputs...
			MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
			int rowID = 0;
			int colID = 0;
			long prevTimeOutput = System.currentTimeMillis();
			logger.info("Preparing output");
			
			RowIterator inRowIterator = inData[0].iterator();
			// variables used for the output reader
			String currentRowId = null;
			DataRow currentDataRow = null;
			BufferedReader reader = null;
			ByteCountingStream byteCounter = null;
			// Must resolve to the same file the converter was told to write.
			File outputFile = new File(tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.csv");
			 
			// Joins the view thread first so the logged view text is complete.
			if (!outputFile.exists()) {
				
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
	            if (m_thread[0] != null && m_thread[0].isAlive())
	                m_thread[0].join();
				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw new Exception("Output file '" +  MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.csv" + "' not found");			
			}
		    // The reader is registered in allTempReaders so clearReaders closes it on every later
		    // exit.
		    byteCounter = new ByteCountingStream(new FileInputStream(outputFile));
		    reader = new BufferedReader (new InputStreamReader(byteCounter));
		    allTempReaders.add(reader);
		    
			// read the CSV header line

			String headerLine = reader.readLine();
			int smilesFieldIndex = -1;
			int nameFieldIndex = -1;
			int selectedFieldIndex = -1;
			String dataFields[] = null;
			// Header columns are found by exact name, "SMILES" and "NAME". The user's field is
			// matched only when field-as-name is non-blank.
			String[] headerFields = headerLine.split(",");
			for (int k=0; k < headerFields.length; k++) {
				if (headerFields[k].equals("SMILES")) {
					smilesFieldIndex  = k;
				}
				if (headerFields[k].equals("NAME")) {
					nameFieldIndex = k; 
				}
				if (m_fieldAsNameIsSet && headerFields[k].equals(m_fieldAsName)) {
					selectedFieldIndex = k;

				}
					
			}
			boolean continueToNextRow = true; 
			String dataLine;
			boolean anyOutput = false;
			rowID = 0; 
			colID = 0; 
			RowIterator keyRowIterator = null;
			HashSet allRowKeys = new HashSet();
			if (inData.length > 0) {
				keyRowIterator = inData[0].iterator();
			}

			/* related to missing structures from output SMILES file */
			  
			boolean hasMissingCell = false;
			String prevSmilesStr = null;
			String prevmolTitle = null;
			String prevselectedField = null;
			
			while (continueToNextRow)
			{
				hasErrorsForLine[0] = false;

				// keyRowIterator and inRowIterator walk the same table. Each loop pass advances
				// both by one, so the key and the cells come from the same input row.
				DataRow keyDataRow = keyRowIterator != null && keyRowIterator.hasNext() ? keyRowIterator.next() : null;
				RowKey rk = null;
				// Picks a row key not yet used in this output. While input rows remain, the input
				// row's own key is tried. After that, "Row" + rowID is tried, and rowID advances
				// until the name is free; for example, if "Row3" is taken, "Row4" is tried next.
				for (rk = keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row" + rowID); allRowKeys.contains(rk.toString()); rk = keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row" + rowID))
				{
					rowID = rowID + 1;
				}
				allRowKeys.add(rk.toString());
				
				Vector allDataCells = new Vector();

				if (inRowIterator.hasNext()) {
					currentDataRow = inRowIterator.next();
					currentRowId = currentDataRow.getKey().toString();
				} // 
				else
				{
					continueToNextRow = false;
				}
				if (m_includeInput && currentDataRow != null) {
					// When input has run out, currentDataRow still holds the previous row; its
					// cells are discarded because no row is added on that pass.
					for (int cellNumber  = 0; cellNumber < currentDataRow.getNumCells(); cellNumber++) {
						allDataCells.add(currentDataRow.getCell(cellNumber));
					}
				} // if include the column
				boolean readDataLine =false;
				dataLine = "";
				// read the next line unless the previous one is still pending after a missing cell
				if (!hasMissingCell) {
					// A read error is treated like end of file.
					try {
						dataLine = reader.readLine();
						readDataLine = dataLine != null;
					} catch (Exception e) {
						readDataLine = false;
					}
				}

				// The table ends when the CSV runs out, unless a held-over line is still pending.
				// Input rows left after that produce no output rows.
				if ((!readDataLine) & !hasMissingCell  ) {
					if (reader != null)
					{
					     try
						 {
							 reader.close();
								 
						} catch (Exception e) {
							// ignore since reader shouldn't be used anymore
						}
						
					} // if reader is not null close it
					continueToNextRow = false;
				} // else if not readDataline
				else
				{
					
					
					String smilesStr = null;
					String molTitle = null;
					String selectedField = null;

			        
					if (!hasMissingCell) {
						dataFields = dataLine.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
						
						smilesStr = dataFields[smilesFieldIndex];
						molTitle = dataFields[nameFieldIndex];
						if (selectedFieldIndex !=-1 && selectedFieldIndex < dataFields.length) {
							selectedField = dataFields[selectedFieldIndex];
						}
						// Only one pair of surrounding double quotes is removed; the line was
						// split on every comma outside quotes beforehand.
						if (smilesStr != null && smilesStr.startsWith("\"")
								&& smilesStr.endsWith("\"")) {
							smilesStr = smilesStr.substring(1,
									smilesStr.length() - 1);
						}

						if (molTitle != null && molTitle.startsWith("\"")
								&& molTitle.endsWith("\"")) {
							molTitle = molTitle
									.substring(1, molTitle.length() - 1);
						}

						if (selectedField != null && selectedField.startsWith("\"")
								&& selectedField.endsWith("\"")) {
							selectedField = selectedField.substring(1, selectedField.length() - 1);
						}
					
					} else {
						// Uses the held-over values once, then clears them so the next pass reads
						// a fresh line.
						smilesStr = prevSmilesStr;
						molTitle = prevmolTitle;
						selectedField = prevselectedField;
						prevselectedField = null;
						prevSmilesStr = null;
						prevmolTitle = null;
						hasMissingCell = false;
					}
					
					// the molecule title must match the current row, otherwise the row gets missing cells
					if (!MAEFileUtils.stripTitleDelimiter(molTitle).equals(currentRowId)	) {
						
						
						allDataCells.add(DataType.getMissingCell());
						allDataCells.add(DataType.getMissingCell() );
						hasMissingCell = true;
						prevSmilesStr = smilesStr;
						prevmolTitle = molTitle;
						prevselectedField = selectedField;
						logger.warn("Missing cell generated for sd molecule found in row '" + currentRowId + "', column '" + this.m_columnName + "'.");
						
						
							
					} // if missing molecule
					else {
						// not missing molecule
						if (smilesStr != null && smilesStr.trim().length() >= 0) {
							allDataCells.add(MAEFileUtils.createSmilesInstance(smilesStr));
						} else
							allDataCells.add(DataType.getMissingCell());
					
						String prevTit = null;
						// A set field-as-name column always wins over NAME. If this line is too
						// short to hold it, selectedField is null and the Title cell becomes
						// missing.
						if (selectedFieldIndex != -1) {
							molTitle = selectedField;
						} else if ((prevTit = (String) keyToTitle.get(molTitle)) != null) {
							molTitle = prevTit;
						}

						// Same rule as for Smiles: only a null title yields a missing cell.
						if (molTitle != null && molTitle.trim().length() >= 0) {
								allDataCells.add(new StringCell(molTitle));
								
							}
							else {
								allDataCells.add(DataType.getMissingCell());
							}
						
					} //else
					
				} // else file not done

				boolean isCan = false;
				try
				{
					// Cancellation is checked once per row, so a cancel takes effect between rows.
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
					MAEFileUtils.clearReaders(allTempReaders);
					MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
					if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
						MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
						MAEFileUtils.clearFiles(allTempFiles);
					}
					beforeCanceledException();
					throw new Exception("Canceled");
				}

				// A row is added only while both the input and the CSV (or a held-over line)
				// remain. On the pass where either runs out, the collected cells are dropped.
				if (continueToNextRow)
				{
					anyOutput = true;
					DataCell[] dc = new DataCell[allDataCells.size()];

					int q = 0;

					for (Enumeration en = allDataCells.elements(); en
							.hasMoreElements(); q++)
					{
						dc[q] = (DataCell) en.nextElement();
					}
					DataRow row = new DefaultRow(rk, dc);
					bdc[0].addRowToTable(row);

					// Keeps the counter used for generated "RowN" keys moving past rows already
					// written.
					rowID++;
					if (hasErrorsForLine[0])
						hasErrors[0] = true;
					// hasAllErrors starts true and becomes false at the first row without an
					// error.
					if (hasAllErrors[0] && !hasErrorsForLine[0])
						hasAllErrors[0] = false;
				}
			} // for row
    
            // A CSV with only a header line gives no rows and ends here as an error.
            if (anyOutput) {
            	
            	// log how long the output took to prepare...
            	logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTimeOutput) / (1000.0)) + " seconds");
            	// try to get the data tables for the other outputs for the nodes if possible...
            	MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
           } else
           {
                JobHostManager.checkScriptsVariable(logger);
                m_isComplete = false;
                m_isCanceled = false;
                m_isRunning = false;
                m_isError = true;
                m_status = "Error";
                if (m_thread[0] != null && m_thread[0].isAlive())
                    m_thread[0].join();
                notifyViews(this);
                MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                throw new Exception("Output files not found.");
            } // if output exists
            // close all of the input readers of this node
            MAEFileUtils.clearReaders(allTempReaders);

			// close the inputstreams for the view outputs
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
           // check to see if the temporary files should be deleted
			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".")
						+ "'");
				MAEFileUtils
						.clearAllFilesInDirectoryStartingWith(
								logger,
								MAEFileUtils.substringUntilLast(m_fn_columnName,
										"."), tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			} // if delete temp

            // Final status is set after cleanup; m_exec is cleared so later code does not use a
            // finished context.
            exec.setProgress(1.0, "Finished");
            m_isRunning = false;
            m_status = "Finished";
            m_isComplete = true;
            notifyViews(this);
            // set exec to null
            m_exec = null;
            // compute the time that execution finished
            m_endOfExecutionTime = System.currentTimeMillis();
		    return outputBT;
		}
	}
	// not used
	protected void reset()
	{
	}
	/**
	 * <p> 
     * This method must be implemented to perform check initial check if
     * it can be run at all given the input spec and possibly returning specs 
     * of the output tables-- in this case, Smiles and Title columns added to the input table
	 * </p>
	 * 
	 * @return array of DataTableSpecs of length 1 (the new out table)
	 * @exception InvalidSettingsException if the check fails due to
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException
	{
		Vector[] dataColumnSpecCreators;
		Vector invalidSettingsStrings = new Vector();
		DataColumnSpecCreator dcsc = null;
		/* adjust the column value param if invalid... */
        if (inSpecs != null && inSpecs[0] != null && this.m_columnName != null) {
            // A saved column name absent from the new input is dropped. The first SdfValue column
            // is then chosen instead.
            if (inSpecs[0].getColumnSpec(this.m_columnName) == null) {
                this.m_columnName = null;
            }
        }
        
        /* automatically set the column value param to the first SdfValue column */
        if (m_columnName == null || m_columnName.trim().length() == 0) {
            for (int i =0; i < inSpecs[0].getNumColumns(); i++) {
                DataType dt = inSpecs[0].getColumnSpec(i).getType();
                if (dt.isCompatible(SdfValue.class)) {
                    this.m_columnName = inSpecs[0].getColumnSpec(i).getName();
                    break;
                }
            }
        }
		
		
		
		// check if they provide a column name...
		if (m_columnName == null || m_columnName.trim().length() == 0 ||
		  (inSpecs == null || inSpecs[0] == null || inSpecs[0].getColumnSpec(m_columnName) == null
		  || !inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(SdfValue.class)))
		{
			// Raised when no SdfValue column exists or the chosen column has another type.
			invalidSettingsStrings.add("Input needs to be correct type org.knime.chem.types.SdfValue,");
		}
		
		/* Smiles and Title columns for output */
		dataColumnSpecCreators = new Vector[1];
		/* initialize the first dataColumnSpecVector for the configure node model */
		for (int dt =0; dt < 1; dt++) {
			dataColumnSpecCreators[dt] = new Vector();
		}
		if (inSpecs.length == 0)
		{
		    dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Smiles", DataType.getType(SmilesCell.class)));
	        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class)));
							
		}
		else {
			// add all of the possible input columns
			if (m_includeInput)
			{
				// Mirrors the column layout built in execute(), so the spec given at configure
				// time matches the executed table.
				for (int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns();inDataVal++)
				{
					 String oldColumnName =  inSpecs[0].getColumnSpec(inDataVal).getName(); 
					dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));
					dcsc.setName( new StringBuilder(oldColumnName).append("_input").toString());
				}
			} // if not only new columns

	        // add the smiles and title columns
	       dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Smiles", DataType.getType(SmilesCell.class)));
	       dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class)));
		} // if inspecs.length > 0 
		
		if (!invalidSettingsStrings.isEmpty())
		{
			String invString = "";
			
			for (Enumeration en = invalidSettingsStrings.elements(); en
					.hasMoreElements();)
			{
				final String iS = (String) en.nextElement();
				// Several messages are joined with " and " into one exception text.
				if (en.hasMoreElements())
					invString += iS + " and ";
				else
					invString += iS;
				
			} // for enumerate aboutInvalidity
			throw new InvalidSettingsException(invString);
		} // if there's a problem...
	    DataTableSpec[] dts = new DataTableSpec[1]; 
	    DataColumnSpec[] allDataColumnSpecsForTable = null;
	    for (int i = 0; i < 1; i++) {
	    	if (dataColumnSpecCreators[i].size() > 0) {
	    		allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
	    		// enter all of the dataColumnSpecs into each table definition
	            int j = 0;
	            for (Enumeration en = dataColumnSpecCreators[i].elements();en.hasMoreElements();j++) {
	            	dcsc = (DataColumnSpecCreator)en.nextElement();
	            	allDataColumnSpecsForTable[j] = dcsc.createSpec();
	            }// for enumeration
	        	dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
	        } // if number of data column greater than 0
	    } // for i = 1 to number of output tables
		return dts; 
	}
	

	/**
	 * <p>
	 * Complete protected (abstract) class from superclass to allow saveSettingsTo,
	 * load
	 * 
	 * <p>
	 * 
	 * @param settings
	 *            The settings to write to
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings)
	{
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
		settings.addBoolean(CFG_PRODUCE_UNIQUE, m_produceUnique);
		settings.addBoolean(CFG_PRODUCE_KEKULIZED, m_produceKekulized);
		settings.addString(CFG_FIELD_AS_NAME, m_fieldAsName);
		settings.addBoolean(CFG_USE_V3000, m_useV3000);

		// The plugin bundle version is stored only so later loads can log a version mismatch.
		String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
		settings.addString("draralin_plugin_version", currentVersionString);

		
	}
	

	/**
	 * <p>
	 * Complete protected (abstract) class from superclass to allow saveSettingsTo,
	 * load
	 * 
	 * <p>
	 * 
	 * @param settings
	 *            The settings from which to pull settings
	 */
	protected void
		 loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException
	{
	    String loadedVersionString = "";
        // A missing version key leaves the string empty, which logs the "created before" message.
        try {loadedVersionString = settings.getString("draralin_plugin_version");} catch (Exception e) {}

        try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes v10036"
						+ ", current version='"
						+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='"
						+ loadedVersionString + "' current version='"
						+ currentVersionString + "'");
			}
		} catch (Exception e) {
		}
        
		// Column name, include-input and V3000 are optional, so older settings load. Unique,
		// kekulized and field-as-name throw if absent.
		try { m_columnName = settings.getString(CFG_COLUMN_NAME);} catch (Exception e) {}
		try { m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT); } catch (InvalidSettingsException e) {}
		m_produceUnique = settings.getBoolean(CFG_PRODUCE_UNIQUE);
		m_produceKekulized = settings.getBoolean(CFG_PRODUCE_KEKULIZED);
		m_fieldAsName = settings.getString(CFG_FIELD_AS_NAME);
		try { this.m_useV3000 = settings.getBoolean(CFG_USE_V3000); } catch (Exception e) {
					
		} // the V3000 option may be missing from older settings
		
	
		try
		{
			// The first missing view or status key ends this block silently. Values already read
			// are kept, and later ones keep their current values.
			for (int viewNum = 0; viewNum < 1; viewNum++)
			{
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
		catch (InvalidSettingsException e)
		{
		}

	}

	/**
	 * <p>
	 * Complete protected (abstract) class from superclass to allow saveSettingsTo,
	 * load
	 * 
	 * <p>
	 */
	protected void
		validateSettings(NodeSettingsRO settings)
			throws InvalidSettingsException
	{
	    String loadedVersionString = ""; 
        try {loadedVersionString = settings.getString("draralin_plugin_version");} catch (Exception e) {}
        try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before Draralin nodes v10036"
						+ ", current version='"
						+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='"
						+ loadedVersionString + "' current version='"
						+ currentVersionString + "'");
			}
		} catch (Exception e) {
		}
		
		// Same required and optional keys as loadValidatedSettingsFrom.
		try { settings.getString(this.CFG_COLUMN_NAME);} catch (Exception e) {}
		try { settings.getBoolean(this.CFG_INCLUDE_INPUT); } catch (InvalidSettingsException e) {}
		settings.getBoolean(this.CFG_PRODUCE_UNIQUE);
		settings.getBoolean(this.CFG_PRODUCE_KEKULIZED);
		settings.getString(this.CFG_FIELD_AS_NAME);
		
	}
	/**
	 * <p>
	 * Load the internal state and the viewer texts.
	 * </p>
	 */
	protected void loadInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException
	{
		try
		{
			// file to read data from
			File f = new File(nodeInternDir, "internalData.xml");
			// With no saved internals, the current status and view texts stay as they are.
			if (!f.exists())
			{
				return;
			}
			FileInputStream fis = new FileInputStream(f);
			NodeSettingsRO config;
			try {
				config = NodeSettings.loadFromXML(fis);
			} finally {
				fis.close();
			}
			// restore html viewer texts and layout
			m_status = config.getString("status_setting");
			m_isRunning = config.getBoolean("isrunning_setting");
			m_isCanceled = config.getBoolean("iscanceled_setting");
			m_isComplete = config.getBoolean("iscomplete_setting");

			m_isError = config.getBoolean("iserror_setting");
			for (int viewNum = 0; viewNum < 1; viewNum++)
			{
				Config subConfig = config.getConfig("view_" + viewNum);
				viewText[viewNum] = subConfig.getString("view");
				beforeViewText[viewNum] = subConfig.getString("bview");
				afterViewText[viewNum] = subConfig.getString("aview");
				
				viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
			}			
			
		}
		catch (InvalidSettingsException e)
		{
			// Wrapped because this method may only throw IOException; the original stays as the
			// cause.
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}
	
	/**
	 * <p>
	 * Save the internal state and the viewer texts.
	 * </p>
	 */
	protected void saveInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException
	{
		// All status flags and the one view's texts are saved under this root and read back by
		// loadInternals.
		Config config = new NodeSettings("CanvasSDtoSmiles_internal");
		// save html viewer texts and layout
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		
		for (int viewNum = 0; viewNum < 1; viewNum++)
		{
			Config subConfig = config.addConfig("view_" + viewNum);
			if (viewText[viewNum] != null)
			{			
				// remove form feed characters
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
				subConfig.addString("view", viewText[viewNum]);
			}
			else
				subConfig.addString("view", "");	
			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
			if (beforeViewText[viewNum] != null)
			{
				subConfig.addString("bview", beforeViewText[viewNum]);
			}
			else
				subConfig.addString("bview", "");
			if (afterViewText[viewNum] != null)
				subConfig.addString("aview", afterViewText[viewNum]);
			else
				subConfig.addString("aview", "");		
		}
		
		Config settings = config;
		// file to write to
		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}
}
