/*
 * Node model that turns a configured list of grid file URLs into a table with one row per grid: a
 * GlideGridCell column, plus three string origin columns when m_addOriginColumns is set. execute
 * first checks the temp-directory preference and an environment variable, then starts a worker
 * thread and a monitor thread that refreshes views through MAEFileUtils. After the worker joins,
 * it reads each grid and merges each grid's constraint names into properties on the GlideGrid
 * column spec. configure builds the same columns without reading grids. Settings load from either
 * the current format or legacy location/prefix arrays, and save writes both; m_frSettings must be
 * set by the context constructor or by loading settings before configure or execute.
 */
package com.draralin.knime.node.glidegridmultireader;

import com.draralin.knime.readers.FileTableSettings;
import com.draralin.knime.type.glidegrid.GlideGridCell;
import com.draralin.knime.util.GlideConstraint;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.FileUtil;

/**
 * This is the model implementation of GlideGridMultiReader.
 */
public class GlideGridMultiReaderNodeModel extends SchroNodeModel {
	/**
	 * Reference to this node, set in the constructor and passed to MAEFileUtils from inside the
	 * anonymous threads in execute, where "this" would mean the thread object.
	 */
	GlideGridMultiReaderNodeModel thisObj = null;

	/**
	 * Key and default value of whether or not to write the following columns, which tell the origin/location of each Grid cell
	 * columns: Original location [URL], Original grid prefix, etc.
	 */
	public static final String CFG_ADD_ORIGIN_COLUMNS = "add_origin_columns";
	/** init with default value */
	boolean m_addOriginColumns = false;

	/** FlowVariable name */
	public static final String CFG_FLOWVAR_NAME = "variable_name";
	/** init with default value */
	String m_flowvariableName = "";

	/**
	 * Legacy key for the parent directory of each grid file, paired index by index with
	 * CFGKEY_GRID_PREFIX; written by saveOldSettings and read back when the "DataURL" key is
	 * absent.
	 */
	public static final String CFGKEY_GRID_LOCATION = "gridLocation";
	public static final String CFGKEY_GRID_PREFIX = "gridPrefix";

	/** Actual object caching of input file attributes. */
	private GlideGridTableSettings m_frSettings;

	/**
	 * Create an empty table reader node.
	 */
	public GlideGridMultiReaderNodeModel() {
		// No input ports and one output table.
		super(0, 1);
		for (int viewCount = 0; viewCount < 0; viewCount++) {
			beforeViewText[viewCount] = "";
			viewText[viewCount] = "";
			afterViewText[viewCount] = "";
			boolean[] viewTextIsHTML = this.viewTextIsHTML;
			viewShouldLogOnError[viewCount] = false;
			viewTextIsHTML[viewCount] = false;
		}
		thisObj = this;
		// Sets the inherited logger so every node instance logs under this class name.
		logger = NodeLogger.getLogger(GlideGridMultiReaderNodeModel.class);
	}

	/* This code is called when the user selects a "New Reader" node and 
	 * updates the Settings to specify the name of a new file. We can base 
	 * the Settings on the given URL.
	 */
	public GlideGridMultiReaderNodeModel(
			final NodeCreationContext context) {
		// Calling this() first sets the logger and thisObj; the settings are then seeded with the
		// single dropped URL so configure passes its null check.
		this();
		m_frSettings = new GlideGridTableSettings();
		m_frSettings.setDataFileLocations(Collections.singletonList(context.getUrl()));
		logger = NodeLogger.getLogger(GlideGridMultiReaderNodeModel.class);
	}

	/**
	 * Run-state fields; execute resets m_isCanceled to false before starting its threads and reads
	 * it once the worker thread has joined.
	 */
	boolean m_cancelCheckThreadStop = false;
	boolean m_isCanceled = false;
	Thread m_cancelCheckThread = null;
	Process m_convertProc = null;
	BufferedInputStream stderr = null;
	BufferedInputStream stdout = null;

     // Status variables for views, etc
	public boolean[] viewShouldLogOnError = new boolean[0];
	public boolean[] viewTextIsHTML = new boolean[0];
	public String[] beforeViewText = new String[0];
	public String[] viewText = new String[0];
	public String[] afterViewText = new String[0];
	/**
	 * Wall-clock milliseconds recorded only when execute completes successfully.
	 */
	public long m_endOfExecutionTime = 0;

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
	  public InputStream[] viewFilesIS = new InputStream[0];
	  public InputStream[] viewFilesIS2 = new InputStream[0];
	  public InputStream[] addToViewFilesIS = new InputStream[0];
	  public InputStream[] addToViewFilesIS2 = new InputStream[0];
	  public InputStream[] execISout = new InputStream[0];
	  public InputStream[] execISerr = new InputStream[0];

	  /**
	   * One-element holder so the monitor thread's reference can be handed to
	   * waitForExecThreadAndUpdateViews and cleared after the worker joins.
	   */
	  Thread[] m_thread = new Thread[1];

	  /**
	   * Single slot shared by the worker thread, which writes its process here, and the monitor
	   * thread, which reads it through procArrLocal.
	   */
	  public Process[] m_procArr = new Process[1];

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		
		  // HTML formatting of the view text is turned off
          final boolean DRARALIN_KNIME_USE_HTML_FORMATING = false;

		HashMap[] smilesColToMolCol = new HashMap[0];
		for (int nit = 0; nit < 0; nit++) {
			smilesColToMolCol[nit] = new HashMap();
		}
		
		String newline = MAEFileUtils.newline;
		// Clears job ids collected by an earlier run before this execution starts.
		allJobIdsToWaitFor.removeAllElements();
		// get the temporary directory setting from the Preferences dialog box;
		// this must work or else we quit and show an error to the user
		Vector<File> allTempFiles = new Vector<File>();
		// Temp files created by getGlideConstraintsFromGrid are collected here and deleted on
		// cancel, when no grid could be read, and on success, each time only if the delete-temp
		// preference is on.
		Vector<Reader> allTempReaders = new Vector<Reader>();
		
		// The temp directory must exist as a directory; otherwise execution stops before any
		// status or view is changed.
		String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirF = new File(tmpDirStrF);

		if ( !tmpDirF.exists() || !tmpDirF.isDirectory())
		{
			String msg = "Temporary Directory '" + tmpDirStrF
					+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin";
			throw new Exception(msg);
		}
		
		// reset the view texts
		for (int viewCount = 0; viewCount < 0; viewCount++) {
			beforeViewText[viewCount] = "";
			viewText[viewCount] = "";
			afterViewText[viewCount] = "";
			viewTextIsHTML[viewCount] = DRARALIN_KNIME_USE_HTML_FORMATING;
		}

		// A missing environment variable marks the node as errored and notifies views before
		// throwing, so views show the error state rather than a stale one.
		final String DRARALIN_str = MAEFileUtils.getenv("DRARALIN");
		if (DRARALIN_str == null) {
			FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw e;
		}
		String DRARALIN_str_plus_separator = DRARALIN_str
				+ MAEFileUtils.separator;

		// Kept for helper calls during execution and reset to null at the end of a successful run.
		m_exec = exec;

		String[] cmdlines = new String[0];
		boolean[] hasErrors = new boolean[1];
		boolean[] hasAllErrors = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];

		for (int i = 0; i < 1; i++) {
			hasErrors[i] = false;
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;
		}

		for (int k = 0; k < 0; k++) {
			procs[k] = null;
		}

		// keep these initialized
		for (int x = 0; x < 0; x++) {
			viewStreamFromExec[x] = 0;
			viewStream[x] = 0;
			viewIsStream[x] = false;
			viewFiles[x] = null;
		}

		// If we added files
		for (int x = 0; x < 0; x++) {
			addToViewStreamFromExec[x] = 0;
			addToViewStream[x] = 0;
			addToViewStreamViewNumber[x] = 0;
			addToViewFiles[x] = null;
			addToViewIsStream[x] = false;
		}

		final BufferedDataTable[] finData = inData;
		// The worker starts no external process: it only stores a null process in m_procArr[0], so
		// the join below returns as soon as it has run.
		final Thread execThread = new Thread() {
			@Override
			public void run() {
				Process proc = null;
				int m_rowNumber = 1;
				m_procArr[0] = proc;
			}
		}; 

		/** free up all view Text */
		for (int x = 0; x < 0; x++) {
			viewText[x] = "";
		}
		/** if the view should be a stream */
		for (int x = 0; x < 0; x++) {
			viewFilesIS[x] = null;
			viewFilesIS2[x] = null;
		}
		/** These values should be null */
		for (int x = 0; x < 0; x++) { 
			addToViewFilesIS[x] = null;
			addToViewFilesIS2[x] = null;
		}

		// Status flags are set and views notified before either thread starts.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);

		execThread.start();

		// The stop flag is cleared before the monitor starts; the array itself is handed to the
		// helper together with m_thread.
		m_stopThread[0] = false;
		m_thread[0] = new Thread() {
			@Override
			public void run() {
				Process[] procArrLocal = m_procArr;
				// All view arrays are passed by reference, so whatever the helper writes into them
				// is visible to execute after the worker joins.
				MAEFileUtils
						.waitForExecThreadAndUpdateViews(
								procArrLocal,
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
								viewText, logger, thisObj,
								m_stopThread, m_thread, tmpDirF);
			}
		};
		m_procArr[0] = null; // clear
		m_thread[0].start();

		// wait for the execution to complete, then we'll check
		// canceled
		try {
			// Any Throwable from join, including an interrupt, is ignored so execution always
			// reaches the final view update.
			execThread.join();
		} catch (Throwable t) {
		}

		m_thread[0] = null;
		m_procArr[0] = null;

		// Final refresh of the view texts from the collected streams and files after the worker
		// has finished.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger,
				viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, viewText,
				addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream, beforeViewText,
				afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout,
				execISerr, procs);

		// On cancel, readers and view streams are closed and temp files deleted if the preference
		// allows, then the beforeCanceledException hook runs before throwing.
		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS,
					viewFilesIS2, addToViewFilesIS,
					addToViewFilesIS2, execISout, execISerr);
			if (DraralinUIPlugin.getDefault()
					.getPreferenceStore()
					.getBoolean("delete.temp")) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}

		/**
		 * turn from files & readers into FIRST TABLE
		 */

		boolean[] redoDataTableSpec = new boolean[1];
		BufferedDataTable[] outputBT = new BufferedDataTable[1];
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}

		DataColumnSpecCreator dcsc = null;

		int dcscPlace = -1;
			// Records the index of the GlideGrid column creator (0, since the vector is empty
			// here) so it can be swapped later for one carrying constraint properties.
			dcscPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0]
				.add(new DataColumnSpecCreator("GlideGrid",
						GlideGridCell.TYPE));
		
			// Column order here must match the cell order added per row and the order built in
			// configure.
			if (m_addOriginColumns)
			{
				
				dataColumnSpecCreators[0]
					.add( new DataColumnSpecCreator("Origin_Location",StringCell.TYPE)); 
				dataColumnSpecCreators[0]
					.add( new DataColumnSpecCreator("Origin_Prefix",StringCell.TYPE)); 
				dataColumnSpecCreators[0]
					.add( new DataColumnSpecCreator("Origin_Hostname",StringCell.TYPE)); 
			}

		// get the origin hostname, in case we need it
		String originHostName = "";
		// The local hostname is stamped on every grid cell; if the lookup fails it stays empty and
		// only a warning is logged.
		try {
			InetAddress addr = InetAddress.getLocalHost();

			// Get hostname
			originHostName = addr.getHostName();

		} catch (UnknownHostException e) {
			logger.warn("Problem with getting HostName: " + e.getMessage()
					+ " for grid");

		}

		// init multi-GlideConstraints information
	  String consStr = "";
	  // Accumulators across all grids: consStr and consTypeStr are tab-terminated, and
	  // constraintGrids is indexed like constraintsHash. Example: grid A with c1,c2 and grid B
	  // with c2,c3 gives consStr "c1\tc2\tc3\t", constraintGrids [A, "A,B", B], consGrids
	  // "A;A,B;B;".
	  String consTypeStr = "";
	  String consGrids = "";
	  ArrayList<String> constraintsHash = new ArrayList<String>();
	  ArrayList<String> constraintGrids = new ArrayList<String>();

		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		// Builds the output container and initial column specs from the creators above.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		int rowID = 0;
		int colID = 0;
		long prevTime_OUTPUT_0 = System.currentTimeMillis();

		logger.info("Preparing output");

		// Indexed by gridCounter alongside the URL list, so it must hold at least one entry per
		// configured URL.
		boolean[] saveGrid = m_frSettings.getSaveGridArray();
		int gridCounter = 0;
		
		boolean hasAnyGoodGrids = false;
		boolean anyOutput = false;
   	    List<URL> fileLocList = m_frSettings.getDataFileLocations();
		for (URL tableLoc : fileLocList) {
			// Keys run Row0, Row1, and so on; gridCounter advances for failed grids too, keeping
			// keys and saveGrid indices aligned with the URL list.
			RowKey rowKey = new RowKey("Row" + gridCounter);
			List<DataCell> allDataCells = new ArrayList<DataCell>();
			// one row per grid; a grid that cannot be read gives missing cells
			try {
				// Any exception from reading the grid or its constraints falls to the catch below
				// and yields a row of missing cells.
				GlideGridCell ggc = (GlideGridCell) MAEFileUtils.createGlideGridInstance(tableLoc,
						saveGrid[gridCounter], logger);
				ggc.setOriginalHostName(originHostName);
				allDataCells.add(ggc);
				hasAnyGoodGrids = true;

				
				String gridPrefix = ggc.getGridPrefix();
				if (m_addOriginColumns)
				{
					allDataCells.add(new StringCell(ggc.getOriginalLocation()));
					allDataCells.add(new StringCell(gridPrefix));
					allDataCells.add(new StringCell(ggc.getOriginalHostName()));
					
				}
				  // big step here:
				  //   for each grid, get the constraints.  if any are new, add them
				  //   to our list to report.
				  GlideConstraint[] allCons =  MAEFileUtils.getGlideConstraintsFromGrid(ggc, m_exec, logger, tmpDirF, allTempFiles);
				 
				  for (int c=0;c < allCons.length;c++) {
					  // check if our constraint is already named
					  int index = constraintsHash.indexOf(allCons[c].name);
					  if (index < 0) {
						  // DNE, add to our list
						  consStr += allCons[c].name + "\t";
						  consTypeStr += allCons[c].type + "\t";
						  constraintsHash.add(allCons[c].name);
						  constraintGrids.add(gridPrefix);
					  } else {
						  // add this grid
						  String grids  = constraintGrids.get(index);
						  grids += "," + gridPrefix;
						  constraintGrids.set(index, grids);
					  }
				  }
					
				// The properties are rebuilt after every readable grid from the cumulative lists,
				// so the creator left after the last good grid carries all constraints seen.
				Hashtable<String, String> outProps = new Hashtable<String, String>();
				outProps.put("glide_constraints", consStr);
				outProps.put("glide_constraint_types", consTypeStr);
				// and add to our grid list
				consGrids = "";
				for (int z=0; z < constraintGrids.size(); z++) {
					consGrids += constraintGrids.get(z) + ";";
				}
				outProps.put("glide_constraint_grids", consGrids);
				
				dcsc = new DataColumnSpecCreator("GlideGrid",
						GlideGridCell.TYPE);
				dcsc.setProperties(new DataColumnProperties(outProps));
				// Replaces the GlideGrid creator in place at dcscPlace and flags the spec for
				// rebuilding in populateOutputDataTables.
				dataColumnSpecCreators[0].remove(dcscPlace);
				dataColumnSpecCreators[0].insertElementAt(dcsc, dcscPlace);
				redoDataTableSpec[0] = true;
			} catch (Exception ex) {
				logger.warn(ex.getMessage());
				// Partial cells are discarded and replaced by one missing cell per column (1, or 4
				// with origin columns), so every row has the table's width.
				allDataCells.clear();
				allDataCells.add(DataType.getMissingCell());
				if (m_addOriginColumns)
				{
					allDataCells.add(DataType.getMissingCell());
					allDataCells.add(DataType.getMissingCell());
					allDataCells.add(DataType.getMissingCell());
				}
			}

			// check to see if the workflow was canceled in the meantime
			try {
				// Cancellation is checked once per grid; cleanup mirrors the earlier cancel path
				// before throwing.
				exec.checkCanceled();
			} catch (CanceledExecutionException e) {
				setStatus(Status.CANCELLED);
				MAEFileUtils.clearReaders(allTempReaders);
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
						addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
				if ( DraralinUIPlugin.deleteTempFiles() )
					MAEFileUtils.clearFiles(allTempFiles);
				throw new Exception("Cancelled");
			}


			anyOutput = true;
			DataRow row = new DefaultRow(rowKey, allDataCells
					.toArray(new DataCell[0]));
			bdc[0].addRowToTable(row);
			++gridCounter;
		}
		
		// True when every grid failed or the URL list is empty; cleanup runs, then execution stops
		// with an error.
		if ( !hasAnyGoodGrids)
		{
			  
			setStatus(Status.ERROR);
			if ((m_thread[0] != null) && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);	
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if ( DraralinUIPlugin.deleteTempFiles() )
				MAEFileUtils.clearFiles(allTempFiles);
			throw new Exception("Could not read any grid. Not continuing.");
		}
		if ( !anyOutput)
		{
			setStatus(Status.ERROR);
			if ((m_thread[0] != null) && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);	
			throw new Exception("Output files not found.");
		}

		// Elapsed time in seconds, e.g. 2500 ms since prevTime_OUTPUT_0 is logged as 2.5.
		logger.info("Finished preparing output: time "
				+ (System.currentTimeMillis() - prevTime_OUTPUT_0) / 1000.0
				+ " seconds");

		// Closes the container into outputBT and, because redoDataTableSpec[0] is set after any
		// good grid, rebuilds the spec so the constraint properties appear on the output.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		// delete temp files
		if ( DraralinUIPlugin.deleteTempFiles() )
			MAEFileUtils.clearFiles(allTempFiles);


		// Progress, status, m_exec and the end time are updated only after all cleanup has run.
		exec.setProgress(1.0,"Finished");
		setStatus(Status.FINISHED);
		
		m_exec = null;
		m_endOfExecutionTime = System.currentTimeMillis();
			
		return outputBT;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		// Null settings mean the node was neither created from a URL nor loaded from settings.
		if (m_frSettings == null) {
			throw new InvalidSettingsException(
					"GlideGridMultiReader needs to be setup");
		}

		// A null URL list skips the checks; an empty list is rejected.
		if (m_frSettings.getDataFileLocations() != null) { // not blank
			List<URL> urls = m_frSettings.getDataFileLocations();
			if (urls.isEmpty()) {
				throw new InvalidSettingsException(
						"GlideGridMultiReader needs to be setup");
			}
			// only warn about grids that cannot be opened
			for (URL url : urls) {
				// Each URL is opened with a timeout and closed at once; an unreachable grid only
				// raises a warning, since execute turns it into a row of missing cells.
				try {
					FileUtil.openStreamWithTimeout(url).close();
				} catch (IOException ex) {
					setWarningMessage("Cannot access Grid file at '" + url
							+ "': " + ex.getMessage());
					
				}
			}
		}

		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}

		DataColumnSpecCreator dcsc = null;

		// Same columns in the same order as execute, but without constraint properties, which only
		// exist after grids are read.
		dataColumnSpecCreators[0]
		.add(new DataColumnSpecCreator("GlideGrid",
				GlideGridCell.TYPE));
	
		if (m_addOriginColumns)
		{
			
			dataColumnSpecCreators[0]
				.add( new DataColumnSpecCreator("Origin_Location",StringCell.TYPE)); 
			dataColumnSpecCreators[0]
				.add( new DataColumnSpecCreator("Origin_Prefix",StringCell.TYPE)); 
			dataColumnSpecCreators[0]
				.add( new DataColumnSpecCreator("Origin_Hostname",StringCell.TYPE)); 
		}


		Enumeration en;
		DataTableSpec[] dts = new DataTableSpec[1];

		if (dataColumnSpecCreators[0].size() > 0) {
			DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[0].size()];
			int j = 0;
			// Turns each creator into a spec, keeping the vector's order.
			for (en = dataColumnSpecCreators[0].elements(); en.hasMoreElements();) {
				dcsc = (DataColumnSpecCreator) en.nextElement();
				allDataColumnSpecsForTable[j] = dcsc.createSpec();
				j++;
			}// foreach dataColumnSpec
			dts[0] = new DataTableSpec(allDataColumnSpecsForTable);
			return dts;
		} else {

			return dts;
		}
	}

	private void readSettingsFromConfiguration(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// A null config is a programming error, not a settings error, hence the
		// NullPointerException.
		if (settings == null) {
			throw new NullPointerException(
					"Can't read filereader node settings from null config object");
		}

		// The presence of "DataURL" selects the format; without it the legacy location, prefix and
		// saveGrid arrays are read, indexed in parallel.
		if(!settings.containsKey("DataURL")) { // no new settings => grid loc etc.
			String[] gridLocs = settings.getStringArray(CFGKEY_GRID_LOCATION);
			String[] prefix = settings.getStringArray(CFGKEY_GRID_PREFIX);
			boolean[] saveGrid = settings.getBooleanArray("saveGrid");
			final int numGrids = gridLocs.length;
			List<String> gridPaths = new ArrayList<String>();
			for (int gridCt = 0; gridCt < 	numGrids; ++gridCt) {
				// Picks the .zip file if it exists, else the .grd file, else falls back to the
				// .zip path. Example: location "/data", prefix "g1" gives /data/g1.zip,
				// /data/g1.grd, or /data/g1.zip.
				File zipFile = new File(gridLocs[gridCt], prefix[gridCt]+".zip");
				File grdFile = new File(gridLocs[gridCt], prefix[gridCt]+".grd");
				final File tempFile;
				if(zipFile.exists()) {
					tempFile = zipFile;
				} else if(grdFile.exists()){
					tempFile = grdFile;
				} else {
					tempFile = zipFile;
				}
				gridPaths.add(tempFile.getAbsolutePath());
			
				// update settings object
				m_frSettings = new GlideGridTableSettings();
				m_frSettings.setDataFileLocations(gridPaths.toArray(new String[0]));
				m_frSettings.setSaveGridArray(saveGrid);
			}
		} else { // new settings can be read back from 'normal' xml
			// The current format is parsed entirely by the GlideGridTableSettings constructor.
			m_frSettings = new GlideGridTableSettings(settings); 
		}
	}

	/**
	 * {@inheritDoc}
	 * @throws InvalidSettingsException 
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Grid settings are read first, so an invalid grid configuration throws before the
		// optional keys below are read.
		readSettingsFromConfiguration(settings);
		
		// A missing key throws, the exception is swallowed, and the field keeps its current value.
		try{
			m_addOriginColumns = settings.getBoolean(CFG_ADD_ORIGIN_COLUMNS);
		} catch (Exception ex) {} // default is false 
		
		try{
			m_flowvariableName = settings.getString(CFG_FLOWVAR_NAME);
		} catch (Exception ex) {} // default is "" 
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		if (settings == null) {
			throw new NullPointerException(
					"Can't write filereader node settings into null "
							+ "config object.");
		}
		// Both option keys are always written, so the optional reads in loadValidatedSettingsFrom
		// find them next time.
		settings.addBoolean(CFG_ADD_ORIGIN_COLUMNS, m_addOriginColumns);
		settings.addString(CFG_FLOWVAR_NAME, m_flowvariableName);

		GlideGridTableSettings ggtSettings = m_frSettings;
		// Without settings an empty GlideGridTableSettings is saved, so the grid keys are still
		// present.
		if (ggtSettings == null) {
			ggtSettings = new GlideGridTableSettings();
		}
		ggtSettings.saveToConfiguration(settings);
		// The legacy arrays are written alongside, under the same keys
		// readSettingsFromConfiguration falls back to when "DataURL" is absent.
		saveOldSettings(ggtSettings, settings);
	}
	
	/**
	 * For each URL, uses the local file from FileUtil.getFileFromURL or else the URL's path,
	 * storing its parent directory as the location and MAEFileUtils.getBasename of the file as the
	 * prefix. An empty list writes empty arrays so both keys still exist; no saveGrid array is
	 * written here.
	 */
	protected static void saveOldSettings(final FileTableSettings tableSettings, final NodeSettingsWO settings){
		final List<URL> gridUrls = tableSettings.getDataFileLocations();
		final int numUrls = gridUrls.size();
		if(numUrls > 0) {
			final String[] gridLocs = new String[numUrls];
			final String[] prefix = new String[numUrls];
			int index = 0;
			for(URL url : gridUrls){
				final File localFile = FileUtil.getFileFromURL(url);
				final File gridFile = (localFile != null) ? localFile : new File(url.getPath());
				gridLocs[index] = gridFile.getParent();
				prefix[index] = MAEFileUtils.getBasename(gridFile);
				++index;
			}
			settings.addStringArray(CFGKEY_GRID_LOCATION, gridLocs);
			settings.addStringArray(CFGKEY_GRID_PREFIX, prefix);
			
		} else {
			settings.addStringArray(CFGKEY_GRID_LOCATION, new String[0]);
			settings.addStringArray(CFGKEY_GRID_PREFIX, new String[0]);
		}
		
	}
	
}
