package com.draralin.knime.node.maesetproperties;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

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
 * This is the model implementation of MAESetProperties. This node sets properties of the Maestro structures in the selected column to the values
 * of other columns of the same row.
 * 
 * 
 */
public class MAESetPropertiesNodeModel extends
		SchroNodeModel {

	/**
	 * Lets anonymous Thread subclasses reach the model, since this inside them refers to the
	 * thread.
	 */
	MAESetPropertiesNodeModel thisObj = null;

	static String nodeName = "MAESetProperties";

	/**
	 * @return string with the current time and date
	 */
	static String getDateString() {
		SimpleDateFormat sdf;
		try {
			sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			// This fallback uses the default locale format in case the fixed pattern cannot be
			// used.
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	// processes that will be created from the execution
	Process procs[] = {};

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

	// BEGIN HELPER FUNCTIONS FOR ExecARGPanel VIEWS
	/**
	 * clear the view content that belongs to the given process
	 * 
	 * @param procNum
	 */
	public void clearProc(final int procNum) {
		// The views are refreshed only when the helper reports a change.
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream,
				viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				execISout, execISerr, logger, procNum);
		if (shouldNotify) notifyViews(this);
	}

	/**
	 * reload content from file into viewText
	 * 
	 * @param procNum
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream,
				addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout,
				execISerr, procs, procNum);
	}

	// These are the keys in the settings
	static String CFG_COLUMN_NAME = "column_name";

	String m_columnName = "";

	String m_fn_columnName = "";

	static String CFG_OUTPUT_INCLUDE = "output_include";

	boolean m_outputInclude = false;

	static String CFG_OUTPUT_UPDATE = "output_update";

	boolean m_outputUpdate = false;

	static String CFG_OUTPUT_NOTHING = "output_nothing";

	boolean m_outputJustOutput = false;

	static String CFG_INCLUDE_INPUT = "include_input";

	boolean m_includeInput = true;

	static String CFG_REPLACE_COLUMN = "replace_column";

	boolean m_replaceColumn = true;

	static String CFG_NOT_REPLACE_COLUMN = "not_replace_column";

	boolean m_notReplaceColumn = false;

	// special case when both m_includeInput is true and m_notReplaceColumn is
	// true
	// this is because dialog only has two radio buttons, so make a variable
	// that identifies
	// this special case
	static String CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN = "include_input_not_replace_column";
	boolean m_includeInputNotReplaceColumn = false; // true only if m_includeInput
	                                                // is true and m_replaceColumn
	                                                // is false

	static String CFG_PROPERTY_LIST = "property_list";

	String m_propList = "";

	static String CFG_SET_ALL_PROPERTY = "set_all_property";

	boolean m_setAllProperties = false;

	// This is a comma delimited list of properties to set; a comma or percent sign in a column or
	// property name is written as %2C or %25 (encodePropListItem), so it is no delimiter
	static final String PROPLIST_DELIMITER = ",";

	/** Encodes a column or property name as one token of the property list. */
	static String encodePropListItem(String item) {
		return item.replace("%", "%25").replace(",", "%2C");
	}

	/** Decodes a token of the property list back to the column or property name. */
	static String decodePropListItem(String token) {
		return token.replace("%2C", ",").replace("%25", "%");
	}

	// BEGIN FIELDS NEEDED FOR ExecARGPanel VIEWS
	// some parts of the MAEInteractPanel depend on these
	public boolean[] viewShouldLogOnError = new boolean[0]; // when the execution
															// fails, all views
															// with this
															// parameter set to
															// true will have
															// its content
															// logged
	public boolean[] viewTextIsHTML = new boolean[0]; // whether or not the view
														// will be HTML

	public String[] beforeViewText = new String[0]; // the text that will
													// appear before the view

	public String[] viewText = new String[0]; // this defines the text that will
												// be presented
												// in the view.

	public String[] afterViewText = new String[0]; // this defines the text that
													// will be present after the
													// view

	public long m_endOfExecutionTime = 0; // date of last execution
	// END FIELDS NEEDED FOR ExecARGPanel VIEWS
	// BEGIN FIELDS NEEDED FOR ExecARGPanel VIEWS
	public InputStream viewFilesIS[] = new InputStream[0]; // pointer to the
															// input stream

	public InputStream viewFilesIS2[] = new InputStream[0]; // pointer to input
															// stream of a file
															// with a different
															// name

	public InputStream addToViewFilesIS[] = new InputStream[0]; // pointer to the
																// input stream
																// created when
																// you want to
																// add to a view

	public InputStream addToViewFilesIS2[] = new InputStream[0]; // pointer to
																	// input
																	// stream of
																	// a file
																	// with a
																	// different
																	// name

	public InputStream execISout[] = new InputStream[0]; // stands for
															// executableInputStreamOutput
															// pointer to the
															// input stream
															// created when the
															// executable
															// writes to
															// standard out

	public InputStream execISerr[] = new InputStream[0]; // stands for
															// executableInputStreamError
															// pointer to the
															// input stream
															// created when the
															// executable
															// writes to
															// standard error

	Thread[] m_thread = new Thread[1]; // Used in stopThread and runThread

	public Process[] m_procArr = new Process[1]; // This can store the
													// currently executing
													// process to that it can be
													// killed

	/**
	 * Constructor for the node model.
	 */
	protected MAESetPropertiesNodeModel() {

		// Specify the number of data in and data out ports.
		super(1, 1);
		logger = NodeLogger.getLogger(MAESetPropertiesNodeModel.class);
		// Initialize the members listed below

		// BEGIN VARIABLES NEEDED FOR ExecARGPanel
		// viewShouldLogOnError needs to be set prior to the execution
		viewShouldLogOnError = new boolean[0];

		// viewTextIsHTML needs to be set prior to the execution
		viewTextIsHTML = new boolean[0];

		// beforeViewText needs to be set prior to the execution
		// it defines the text that will appear before the view
		beforeViewText = new String[0];

		// viewText needs to be set prior to the execution
		// it defines the content of the view
		viewText = new String[0];

		// afterViewText needs to be set prior to the execution
		// it defines the text that will appear after the view
		afterViewText = new String[0];
		m_endOfExecutionTime = 0;

		for (int i = 0; i < 0; i++) {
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
		// Thread can be created and destroyed as needed, but if its declared
		// here,
		// then its much easier/standard to kill/create
		m_thread[0] = null;

		// Similarly, this process does not need to be created until it trys to
		// run, but its
		// much easier to go through if everything is defined here ahead of time
		m_procArr[0] = null;
		// END VARIABLES NEEDED FOR ExecARGPanel
		thisObj = this;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(
			final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// a row id, keep track of this to provide unique row ids
		int rowID = 0;

		// the output columns are collected as DataColumnSpecCreators first,
		// they are turned into DataColumnSpecs once the output table is built
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}

		HashMap[] smilesColToMolCol = new HashMap[1];
		for (int i = 0; i < 1; i++) {
			smilesColToMolCol[i] = new HashMap();
		}

		String newline = MAEFileUtils.newline;

		// Remove any old jobs that may exist
		allJobIdsToWaitFor.removeAllElements();

		// keep track of the input files, output files, and readers
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		// Nothing is done and no state changes without a license.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}

		// get the name of the temporary directory, it has to exist already
		String tmpDirName = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirFile = new File(tmpDirName);
		// The temp directory must already exist. It is not created here.
		if (!tmpDirFile.exists() || !tmpDirFile.isDirectory()) {
			throw new Exception(
					"Temporary Directory '"
							+ tmpDirName
							+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		// the DRARALIN environment variable has to be set
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		// The views are put into the error state before throwing, so they show the failure.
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

		// derive the output mode from the older settings if none is selected
		if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
			// Older settings hold only includeInput and replaceColumn. They map as follows:
			// include and replace gives update, include without replace gives include, and no
			// include gives output only.
			if (m_includeInput) {
				if (m_replaceColumn) {
					m_outputUpdate = true;
				}
				else {
					m_outputInclude = true;
				}
			}
			else {
				m_outputJustOutput = true;
			}
		}
		// The output mode chosen wins over the older flags. The flags are rewritten to match it,
		// and the rest of execute only reads these flags.
		if (m_outputUpdate) {
			m_includeInput = true;
			m_replaceColumn = true;
		}
		else if (m_outputInclude) {
			m_replaceColumn = false;
			m_includeInput = true;
		}
		else if (m_outputJustOutput) {
			m_includeInput = false;
			m_replaceColumn = false;
		}
		// Derived flags are recomputed, so the values that get saved stay consistent with the
		// mode.
		m_notReplaceColumn = !m_replaceColumn;
		m_includeInputNotReplaceColumn = m_includeInput && m_notReplaceColumn;

		m_exec = exec;

		// build up the arguments
		String[] cmdlines = new String[0];

		// when the process produces an error that is worth killing the node,
		// set this value to true
		// This will report an error message to the user, but the node will
		// still have status Executing...
		boolean[] hasErrors = new boolean[1];
		boolean[] hasAllErrors = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];
		for (int i = 0; i < 1; i++) {
			hasErrors[i] = false;// hasErrors: clear out all of the previous
									// errors, start fresh
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;
		}

		// clear the processes of a previous execution
		for (int i = 0; i < 0; i++) {
			procs[i] = null;
		}
		// clear the streams and files of the views
		for (int i = 0; i < 0; i++) {
			viewStreamFromExec[i] = 0;
			viewStream[i] = 0;
			viewIsStream[i] = false;
			viewFiles[i] = null;// Initialize all of the files to null, because
								// there are no temporary files at this point
		}
		// remove all of the additional content that was added to the additional
		// views
		// this uses the value of addToViewFiles
		for (int i = 0; i < 0; i++) {
			addToViewStreamFromExec[i] = 0;
			addToViewStream[i] = 0;
			addToViewStreamViewNumber[i] = 0;
			addToViewFiles[i] = null;
			addToViewIsStream[i] = false;
		}

		// execution thread, the views are updated while it runs
		final String tmpDirStr = tmpDirName;
		final File tmpDir = tmpDirFile;
		final BufferedDataTable[] finData = inData;
		// The execution thread is started and joined before the rows are processed. The table work
		// below runs on the calling thread.
		Thread execThread = new Thread() {
			@Override
			public void run() {

				try {
					Process proc = null;
					int m_rowNumber = 1;

					m_procArr[0] = proc;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// initialize viewText to empty (otherwise it may show null)
		for (int i = 0; i < 0; i++) {
			viewText[i] = "";
		}

		// Empty out the old streams
		for (int i = 0; i < 0; i++) {
			viewFilesIS[i] = null;
			// drop the old stream if it exists
			if (viewFilesIS2[i] != null) {
				try {
					viewFilesIS2[i] = null;
				} catch (Throwable e) {
				}

			}
		}
		for (int i = 0; i < 0; i++) {
			addToViewFilesIS[i] = null;
			// drop the old stream if it exists
			if (addToViewFilesIS2[i] != null) {
				try {
					addToViewFilesIS2[i] = null;
				} catch (Throwable e) {
				}

			}
		}

		// change the status of all of the views to Running
		m_isComplete = false;
		// The views show Running before any work starts.
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";

		// Notify the Node that the notification has been executed
		notifyViews(this);

		// Start the execution
		execThread.start();

		// thread to find out if the execThread was killed or if the execThread
		// is reading everything in from the file
		// Make it a member function because we'll need to check if it is alive
		// or not while we are running cleanup code from the stopThread function
		m_stopThread[0] = false;

		// The monitor thread keeps updating the views until execThread ends. It gets thisObj
		// because, inside an anonymous Thread, this is the thread itself.
		m_thread[0] = new Thread() {
			@Override
			public void run() {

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
		// we just started the execution, so no process exists yet!
		m_procArr[0] = null;
		m_thread[0].start();
		try {
			execThread.join();
		} catch (Throwable e) {
		}
		// Cleared after the join, so the shared arrays no longer point at a running thread or
		// process.
		m_thread[0] = null;
		m_procArr[0] = null;
		// there is either canceled, or terminated, because the execution
		// thread exited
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

		// only set the status to cancel if the exception was the result of
		// canceled
		if (m_isCanceled) {
			// clean up the readers, streams and temporary files before
			// throwing the exception
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(
					viewFilesIS,
					viewFilesIS2,
					addToViewFilesIS,
					addToViewFilesIS2,
					execISout,
					execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
				MAEFileUtils.clearFiles(allTempFiles);
			// Temporary readers, streams and files are released before the cancel is reported,
			// because the throw skips the cleanup at the end.
			beforeCanceledException();

			throw new Exception("Canceled");
		}

		boolean[] redoDataTableSpec = new boolean[1];
		BufferedDataTable[] outputBT = new BufferedDataTable[1];
		DataColumnSpecCreator dcsc = null;

		// copy the input columns, renamed if the structure column is not
		// replaced
		if (m_includeInput) {
			DataColumnSpecCreator tmpDCSP;
			for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
				String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();

				dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec()
						.getColumnSpec(inDataVal)));
				// When the structure column is also appended, the copied input columns get
				// "_input" added to their names, so the names do not clash.
				tmpDCSP.setName(oldColumnName + (m_replaceColumn ? "" : "_input"));
			}
		}

		// maps the column numbers to the property names that will be set
		TreeMap<Integer, String> colToProp = new TreeMap<Integer, String>();
		HashSet<String> allProps = new HashSet<String>();
		RowIterator propRowIterator = inData[0].iterator();
		// Progress is numRowsProcessed / numRows. An empty table never reaches the division,
		// because the loop ends on its first pass.
		int numRows = inData[0].getRowCount();
		int numRowsProcessed = 0;
		boolean finishedCt = false;
		// position of the structure column in the output row
		int colPlace = -1;
		// colPlace is where the structure cell goes in the output row. In replace mode it is the
		// input index of the structure column. Otherwise it goes after the copied input columns,
		// which means index 0 when the input is not included.
		if (m_replaceColumn) {
			colPlace = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
		}
		else {
			colPlace = dataColumnSpecCreators[0].size();
		}
		redoDataTableSpec[0] = true;

		// the property list is in the format "ColumnName,propertyName,...",
		// meaning that the tokens go in pairs of size 2
		StringTokenizer st_pl = new StringTokenizer(m_propList, PROPLIST_DELIMITER);
		// The property list holds column name and property name pairs, for example
		// "logP,r_user_logP,ID,i_user_ID".
		Hashtable<String, String> newProps = new Hashtable<String, String>();
		DataColumnProperties dcp = inData[0].getDataTableSpec().getColumnSpec(inData[0].getDataTableSpec()
				.findColumnIndex(m_columnName)).getProperties();
		// ct_fields is in plain text, tab separated
		String oldProps = dcp.getProperty("ct_fields");
		HashSet<String> propSet = new HashSet<String>();
		// With no ct_fields on the input column, only the listed properties are declared.
		if (oldProps != null) {
			StringTokenizer oldPropsTokens = new StringTokenizer(oldProps, "\t");
			while (oldPropsTokens.hasMoreTokens()) {
				propSet.add(oldPropsTokens.nextToken());
			}
		}
		// A trailing column name without a property name is ignored. Columns not found in the
		// input are skipped silently.
		while (st_pl.hasMoreTokens()) {
			String colName = decodePropListItem(st_pl.nextToken());
			if (st_pl.hasMoreTokens()) {
				String propName = decodePropListItem(st_pl.nextToken());
				int colNum = -1;
				for (int i = 0; i < inData[0].getDataTableSpec().getNumColumns(); i++) {
					if (inData[0].getDataTableSpec().getColumnSpec(i).getName().equals(colName)) {
						colNum = i;
						break;
					}
				}
				if (colNum >= 0) {
					DataType colType = inData[0].getDataTableSpec().getColumnSpec(colNum).getType();
					// Spaces in property names become underscores, because the Maestro property
					// names written here contain none.
					propName = propName.replaceAll(" ", "_");
					propSet.add(propName);
					// The map is keyed by column index, so a second pair for the same column
					// replaces the first one. Properties are applied in column order, not in list
					// order.
					colToProp.put(colNum, propName);
				}
			}
		}
		oldProps = "";
		// ct_fields is a tab-separated list. Its order follows HashSet iteration and is not the
		// list order.
		for (Iterator propIt = propSet.iterator(); propIt.hasNext();)
			if (propIt.hasNext()) {
				oldProps += propIt.next() + "\t";
			}
			else {
				oldProps += propIt.next();
			}
		newProps.put("ct_fields", oldProps);

		DataColumnSpecCreator propDcsc = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(
				inData[0].getDataTableSpec().findColumnIndex(m_columnName)));
		propDcsc.setProperties(dcp.cloneAndOverwrite(newProps));
		// This mirrors the row layout built later. In replace mode the spec sits at the structure
		// column's own index, and otherwise it is appended last.
		if (m_replaceColumn) {
			dataColumnSpecCreators[0].set(inData[0].getDataTableSpec().findColumnIndex(m_columnName), propDcsc);
		}
		else {
			dataColumnSpecCreators[0].add(propDcsc);
		}

		// Populate each of the data containers
		BufferedDataContainer bdc[] = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		// a row id, keep track of this to provide unique row ids
		rowID = 0;

		// column id, if there is an input port then need to uniquely identify
		// inside of the row
		int colID = 0;

		{
			long prevTime = System.currentTimeMillis();
			logger.info("Preparing output");

			RowIterator outputRows = inData[0].iterator();

			// set to false once the input rows are used up
			boolean continueToNextRow = true;

			// flag that identifies if there has been at least 1 valid row
			boolean anyOutput = false;

			rowID = 0;
			colID = 0;

			// the row keys of the input table are reused, generated keys must
			// not collide with them
			RowIterator keyRowIterator = null;
			// Input row keys are reused in order. "Row<n>" keys are generated only when the input
			// table has fewer rows than the loop passes.
			if (inData.length > 0) {
				keyRowIterator = inData[0].iterator();
			}
			HashSet<String> allRowKeys = new HashSet<String>();

			while (true) {

				if (!continueToNextRow) {
					// did not have any output from the process
					if (!anyOutput) {
						// check if the problem is really with DRARALIN
						JobHostManager.checkScriptsVariable(logger);
						// the node will report an ERROR message to the user
						m_isComplete = false;
						m_isCanceled = false;
						m_isRunning = false;
						m_isError = true;
						m_status = "Error";
						if (m_thread[0] != null) {
							if (m_thread[0].isAlive()) {
								m_thread[0].join();
							}
						}

						// Notify the Node that the notification has been
						// executed
						notifyViews(this);

						// Check if we want to show this view and tell the user
						MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
						throw new Exception("Output files not found.");
					}
					logger.info("Finished preparing output: time " +
							(System.currentTimeMillis() - prevTime) / 1000.0 + " seconds");
					MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs,
							dataColumnSpecCreators, exec);
					break;
				}
				hasErrorsForLine[0] = false;

				DataRow keyDataRow = null;
				if (keyRowIterator != null) {
					if (keyRowIterator.hasNext()) {
						keyDataRow = keyRowIterator.next();
					}
				}
				RowKey rk = null;
				if (keyDataRow != null) {
					rk = keyDataRow.getKey();
				}
				else {
					// If a generated key is already used, rowID is bumped until the key is unique.
					// allRowKeys holds every key handed out so far.
					rk = new RowKey("Row" + rowID);
				}
				// make sure that we don't have an overlapping rowID
				while (allRowKeys.contains(rk.toString())) {
					rowID++;
					if (keyDataRow != null) {
						rk = keyDataRow.getKey();
					}
					else {
						rk = new RowKey("Row" + rowID);
					}
				}
				allRowKeys.add(rk.toString());

				Vector allDataCells = new Vector();

				// Populate new row with information from input Table
				if (m_includeInput) {
					DataRow dr = null;
					// When the input copy runs out, the pass is marked as the last one, even in
					// modes that do not include the input.
					if (outputRows.hasNext()) {
						dr = outputRows.next();
						for (int cellNumber = 0; cellNumber < dr.getNumCells(); cellNumber++) {
							allDataCells.add(dr.getCell(cellNumber));

						}
					}
					else {
						continueToNextRow = false;
					}

				}
				anyOutput = true;

				// The second iterator over the same table drives the loop. When it runs out, the
				// pass ends, and the last pass writes no row.
				if (propRowIterator.hasNext()) {
					DataRow dr = propRowIterator.next();
					DataCell dc = dr.getCell(inData[0].getDataTableSpec().findColumnIndex(m_columnName));
					// Missing or non-Maestro structure cells are passed through unchanged, and no
					// properties are set on them.
					if (!dc.isMissing() && dc instanceof MaestroValue) {
						MaestroValue mc = (MaestroValue) dc;

						Iterator colIT = colToProp.keySet().iterator();
						while (colIT.hasNext()) {
							Integer colNum = (Integer) colIT.next();
							DataCell adc = dr.getCell(colNum);
							// A missing cell leaves that property unset on this structure. It is
							// not written as empty.
							if (adc.isMissing()) continue;
							String propVal = adc.toString();
							String propName = colToProp.get(colNum);
							// string values are quoted, backslashes and
							// quotation marks inside are escaped
							if (propVal == null || propVal.equals("")) {
								// An empty value is written as the two characters "" so that the
								// property still gets a token.
								propVal = "\"\"";
							}
							else if (adc.getType().isCompatible(StringValue.class)) {
								// String cells are quoted and escaped. A backslash gets a second
								// backslash unless a backslash precedes it or a quote follows it.
								// Scanning starts at index 1, so the first character is never
								// examined. Example: a\b becomes a\\b.
								String propValTmp = propVal;
								int pos = 1;
								while (pos < propValTmp.length()) {
									pos = propValTmp.indexOf("\\", pos);
									if (pos <= 0) break;
									if (!Character.toString(propValTmp.charAt(pos - 1)).equals("\\") &&
											(pos + 1 >= propValTmp.length() ||
											!Character.toString(propValTmp.charAt(pos + 1)).equals("\""))) {
										propValTmp = new StringBuffer(
												propValTmp).insert(pos, "\\").toString();
									}
									pos++;
								}

								// Every quote that has no backslash before it gets one. Example:
								// a"b becomes a\"b, and after the wrapping below the value is
								// "a\"b".
								pos = 1;
								while (pos < propValTmp.length()) {
									pos = propValTmp.indexOf("\"", pos);
									if (pos <= 0) break;
									if (!Character.toString(propValTmp.charAt(pos - 1)).equals("\\")) {
										propValTmp = new StringBuffer(
												propValTmp).insert(pos, "\\").toString();
									}
									pos++;
								}
								// Quotes are added only when missing, so a value that already
								// starts or ends with a quote is not quoted twice at that end.
								if (!propValTmp.startsWith("\"")) {
									propValTmp = "\"" + propValTmp;
								}
								if (!propValTmp.endsWith("\"") || propValTmp.endsWith("\\\"")) {
									propValTmp = propValTmp + "\"";
								}

								propVal = propValTmp;
							}
							String defaultMAE = mc.getStringValue();

							// Each property is applied to the text of the previous result. The
							// cell is rebuilt after every property, so later properties see the
							// earlier ones.
							defaultMAE = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString(
									propName.replaceAll(" ", "_"),
									propVal,
									defaultMAE);
							mc = (MaestroValue) MAEFileUtils.createMaestroInstance(defaultMAE);
						}
						if (m_replaceColumn) {
							// In replace mode the structure cell overwrites the input cell at
							// colPlace. Otherwise it is appended after all the copied input cells.
							allDataCells.set(colPlace, mc);
						}
						else {
							allDataCells.add(mc);

						}
						// Collects the property names of every written structure. These names
						// build the final ct_fields of the output column.
						MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(mc.toString(), allProps);
					}
					else {
						if (m_replaceColumn) {
							allDataCells.set(colPlace, dc);
						}
						else {
							allDataCells.add(dc);

						}
					}
					numRowsProcessed++;
					exec.setProgress((double) (numRowsProcessed) / numRows);
				}
				else {
					// The last pass only rebuilds the structure column spec. Its ct_fields must
					// cover properties found in all rows, so it can only be built after every row
					// is done.
					continueToNextRow = false;
					// Add in the ct_field here
					if (!finishedCt) {
						Hashtable<String, String> outProps = new Hashtable<String, String>();
						try {
							String ctFieldsString = "";
							for (Iterator it = allProps.iterator(); it.hasNext();) {
								ctFieldsString += it.next() + "\t";
							}
							// tell KNIME that there is a # atoms field
							// as well
							ctFieldsString += "# atoms\t";
							ctFieldsString += "# bonds\t";

							outProps.put("ct_fields", ctFieldsString);

						}
						catch (Exception ex) {
							ex.printStackTrace();
						}

						dcsc = new DataColumnSpecCreator(
								inData[0].getDataTableSpec().getColumnSpec(m_columnName).getName(),
								DataType.getType(MaestroCell.class));

						dcsc.setProperties(new DataColumnProperties(outProps));
						// The creator at colPlace is swapped in place, so the column keeps its
						// position and its input name. It gets the MaestroCell type and the new
						// ct_fields.
						dataColumnSpecCreators[0].remove(colPlace);
						dataColumnSpecCreators[0].insertElementAt(dcsc, colPlace);
						finishedCt = true;
					}

				}

				// allows users to cancel the execution, the execution will need
				// to terminate when this happens
				boolean isCan = false;
				// Cancellation is checked once per row, after the row is built and before it is
				// added. A cancel discards the row being built.
				try {
					exec.checkCanceled();
				}
				catch (CanceledExecutionException cee) {
					isCan = true;
				}
				if (isCan) {
					m_isRunning = false;
					m_status = "Canceled";
					m_isCanceled = true;
					// Notify the Node that the notification has been executed
					notifyViews(this);
					beforeCanceledException();
					throw new Exception("Canceled");
				}
				// A row is added only while input rows remain. rowID advances only for written
				// rows, so generated keys follow the written rows.
				if (continueToNextRow) {
					anyOutput = true;// we have written at least one line
					DataCell[] rowCells = new DataCell[allDataCells.size()];
					int cellIndex = 0;
					for (Enumeration cellEnum = allDataCells.elements(); cellEnum.hasMoreElements();) {
						rowCells[cellIndex] = (DataCell) cellEnum.nextElement();
						cellIndex++;
					}
					DataRow row = new DefaultRow(rk, rowCells);

					// add the row containing everything to the output
					bdc[0].addRowToTable(row);
					rowID++;
					if (hasErrorsForLine[0]) {
						hasErrors[0] = true;
					}
					// hasAllErrors stays true only if every line failed
					if (hasAllErrors[0] && !hasErrorsForLine[0]) {
						// hasAllErrors turns false as soon as one line succeeds, and it never
						// turns back.
						hasAllErrors[0] = false;
					}
				}
			}
		}

		// Close the stream
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(
				viewFilesIS,
				viewFilesIS2,
				addToViewFilesIS,
				addToViewFilesIS2,
				execISout,
				execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
			MAEFileUtils.clearFiles(allTempFiles);
		exec.setProgress(1.0, "Finished");// must set progress to 100% when done,
										// otherwise KNIME will say that this
										// node is running in the future
		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);
		m_exec = null;
		m_endOfExecutionTime = System.currentTimeMillis();
		return outputBT;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
	}

	/**
	 * whenever the configure function is called, the node assumes that the input will be a structure before issuing the node that does the real
	 * work!
	 *
	 * {@inheritDoc}
	 *
	 * @throws InvalidSettingsException
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

		// we may have more than one input / error
		Vector<String> invalidSettingsStrings = new Vector<String>();

		// With set-all, the property list is rebuilt from every non-Maestro column on each
		// configure, and any edited list is replaced.
		if (m_setAllProperties) {
			m_propList = "";
			String propName;
			String prefix;
			String typePrefix = "";
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {

				String colName = inSpecs[0].getColumnSpec(i).getName();
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				if (!dt.isCompatible(MaestroValue.class)) {
					// The type prefix follows the column type. An int column gives i_, a string
					// column gives s_, and a double column gives r_. IntValue is tested first, so
					// a column compatible with both int and double gets i_.
					typePrefix = "";
					if (dt.isCompatible(IntValue.class)) typePrefix = "i_";
					else	if (dt.isCompatible(StringValue.class)) typePrefix = "s_";
					  else	if (dt.isCompatible(DoubleValue.class)) typePrefix = "r_";
					prefix = MAEFileUtils.getPrefix(colName);
					propName = "";
					// Columns without a recognized prefix become user properties. Example: an int
					// column "ID" gives the pair "ID,i_user_ID".
					if (prefix == null) {
						prefix = "user";
						propName = colName;
					}
					else {
						propName = MAEFileUtils.getProperty(colName);
					}
					// If column 0 is the Maestro column, the list starts with a comma. That is
					// harmless, because StringTokenizer drops empty tokens.
					if (i > 0) m_propList += ",";
					// Ex) [ID_user,ID]
					m_propList = m_propList + encodePropListItem(colName) + PROPLIST_DELIMITER
							+ encodePropListItem(typePrefix + prefix + "_" + propName);
				}
			}
		}
		else if ((m_propList == null) || (m_propList.trim().length() == 0)) {
			// Without set-all, an empty or blank list is rejected.
			throw new InvalidSettingsException("At lease one property needs to be set");
		}

		m_notReplaceColumn = !m_replaceColumn;
		m_includeInputNotReplaceColumn = m_includeInput && m_notReplaceColumn;
		if (inSpecs != null) {
			if (inSpecs[0] != null) {
				if (m_columnName != null) {
					// A stored column name that is absent from the new input is dropped, so the
					// first Maestro column is picked instead.
					if (inSpecs[0].getColumnSpec(m_columnName) == null) {
						m_columnName = null;
					}
				}
			}
		}
		if ((m_columnName == null) || (m_columnName.trim().length() == 0)) {
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				if (dt.isCompatible(MaestroValue.class)) {
					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}

		}
		// Every problem is collected first, so one exception reports all of them.
		if ((m_columnName == null) || (m_columnName.trim().length() == 0) ||
				(inSpecs == null) || (inSpecs[0] == null) ||
				(inSpecs[0].getColumnSpec(m_columnName) == null) ||
				(!inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class))) {
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
		}
		if (!invalidSettingsStrings.isEmpty()) {
			throw new InvalidSettingsException(invalidSettingsStrings.firstElement());
		}

		// the output columns are collected as DataColumnSpecCreators first,
		// they are turned into DataColumnSpecs at the end
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}
		DataColumnSpecCreator dcsc = null;

		// set what the columns will be called
		// If we are keeping the previous input table, then it's as simple as
		// copying over the name.
		if (inSpecs.length == 0) {

			dcsc = new DataColumnSpecCreator(
					inSpecs[0].getColumnSpec(inSpecs[0].findColumnIndex(m_columnName)));

			{
				// the property list is in the format "ColumnName,propertyName",
				// meaning that properties tokens go in pairs of size 2
				DataColumnProperties dcp = inSpecs[0].getColumnSpec(inSpecs[0].findColumnIndex(
						m_columnName)).getProperties();

				Hashtable<String, String> newProps = new Hashtable<String, String>();
				// ct_fields is in plain text, needs to be added in this way
				String oldProps = dcp.getProperty("ct_fields");
				HashSet<String> propSet = new HashSet<String>();
				StringTokenizer oldPropsTokens = null;
				if (oldProps != null) {
					oldPropsTokens = new StringTokenizer(oldProps, "\t");
				}
				while (oldPropsTokens != null && oldPropsTokens.hasMoreTokens()) {
					propSet.add(oldPropsTokens.nextToken());
				}

				StringTokenizer st_pl = new StringTokenizer(m_propList, PROPLIST_DELIMITER);
				TreeMap<Integer, String> colToProp = new TreeMap<Integer, String>();

				while (st_pl.hasMoreTokens()) {
					// We should have sets of two tokens
					// e.g. ColumnName,propertyName
					String colName = decodePropListItem(st_pl.nextToken());
					if (st_pl.hasMoreTokens()) {
						String propName = decodePropListItem(st_pl.nextToken());
						int colNum = -1;
						for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
							if (inSpecs[0].getColumnSpec(i).getName().equals(colName)) {
								colNum = i;
								break;
							}
						}
						if (colNum >= 0) {

							DataType colType = inSpecs[0].getColumnSpec(colNum).getType();
							propName = propName.replaceAll(" ", "_");

							if (propName.trim().length() > 0) {
								propSet.add(propName);
							}

						}
					}
				}
				oldProps = "";
				for (Iterator propIt = propSet.iterator(); propIt.hasNext();)
					if (propIt.hasNext()) {
						oldProps += propIt.next() + "\t";
					}
					else {
						oldProps += propIt.next();
					}
				newProps.put("ct_fields", oldProps);

				dcsc.setProperties(dcp.cloneAndOverwrite(newProps));

				if (m_replaceColumn) {
					dataColumnSpecCreators[0].set(inSpecs[0].findColumnIndex(m_columnName), dcsc);
				}
				else {
					dataColumnSpecCreators[0].add(dcsc);
				}
			}
		}
		else {
			if (m_includeInput) {
				DataColumnSpecCreator tmpDCSP;
				for (int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++) {
					String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();

					dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(
							inDataVal)));
					tmpDCSP.setName(oldColumnName + (m_replaceColumn ? "" : "_input"));
				}
			}

			dcsc = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inSpecs[0].findColumnIndex(
					m_columnName)));

			{
				// the property list is in the format "ColumnName,propertyName",
				// meaning that properties tokens go in pairs of size 2
				DataColumnProperties dcp = inSpecs[0].getColumnSpec(inSpecs[0].findColumnIndex(
						m_columnName)).getProperties();

				Hashtable<String, String> newProps = new Hashtable<String, String>();
				// ct_fields is in plain text, needs to be added in this way
				String oldProps = dcp.getProperty("ct_fields");
				HashSet<String> propSet = new HashSet<String>();
				StringTokenizer oldPropsTokens = null;
				if (oldProps != null) {
					oldPropsTokens = new StringTokenizer(oldProps, "\t");
				}
				while (oldPropsTokens != null && oldPropsTokens.hasMoreTokens()) {
					propSet.add(oldPropsTokens.nextToken());
				}

				StringTokenizer st_pl = new StringTokenizer(m_propList, PROPLIST_DELIMITER);
				TreeMap<Integer, String> colToProp = new TreeMap<Integer, String>();

				while (st_pl.hasMoreTokens()) {
					// We should have sets of two tokens
					// e.g. ColumnName,propertyName
					String colName = decodePropListItem(st_pl.nextToken());
					if (st_pl.hasMoreTokens()) {
						String propName = decodePropListItem(st_pl.nextToken());
						int colNum = -1;
						for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
							if (inSpecs[0].getColumnSpec(i).getName().equals(colName)) {
								colNum = i;
								break;
							}
						}
						if (colNum >= 0) {

							DataType colType = inSpecs[0].getColumnSpec(colNum).getType();
							propName = propName.replaceAll(" ", "_");

							// Blank property names are not added to ct_fields.
							if (propName.trim().length() > 0) {
								propSet.add(propName);
							}

						}
					}
				}
				oldProps = "";
				for (Iterator propIt = propSet.iterator(); propIt.hasNext();)
					if (propIt.hasNext()) {
						oldProps += propIt.next() + "\t";
					}
					else {
						oldProps += propIt.next();
					}
				newProps.put("ct_fields", oldProps);

				dcsc.setProperties(dcp.cloneAndOverwrite(newProps));

				if (m_replaceColumn) {
					dataColumnSpecCreators[0].set(inSpecs[0].findColumnIndex(m_columnName), dcsc);
				}
				else {
					dataColumnSpecCreators[0].add(dcsc);
				}
			}

		}
		// put all of the error strings together, or issue the node
		if (!invalidSettingsStrings.isEmpty()) {
			// Messages are joined with " and " into a single exception text.
			String invString = "";
			for (Enumeration en = invalidSettingsStrings.elements(); en.hasMoreElements();) {
				String iS = (String) en.nextElement();
				if (en.hasMoreElements()) {
					invString += iS + " and ";
				}
				else {
					invString += iS;
				}
			}
			throw new InvalidSettingsException(invString);
		}

		// set up the expected output table
		DataTableSpec[] dts = new DataTableSpec[1];

		for (int i = 0; i < 1; i++) {
			// If no output columns are built, the returned spec stays null.
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
				int j = 0;
				for (Enumeration en = dataColumnSpecCreators[i].elements(); en.hasMoreElements(); j++) {
					dcsc = (DataColumnSpecCreator) en.nextElement();
					allDataColumnSpecsForTable[j] = dcsc.createSpec();
				}
				dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
			}
		}
		return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		settings.addString(CFG_COLUMN_NAME, m_columnName);

		// output settings:
		settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
		settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
		settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);

		// these are the settings which explicitely describe what the user
		// selects.
		// There are only two possibilities but these variables are created
		// for convenience
		settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
		settings.addBoolean(CFG_REPLACE_COLUMN, m_replaceColumn);
		settings.addBoolean(CFG_NOT_REPLACE_COLUMN, m_notReplaceColumn);

		// if includeInput=true and replaceColumn = false
		// then this will be true.
		// Since the KNIME window only provides the ability for the user to
		// choose between
		// includeImput = true with replaceColumn true, or includeImput=true
		// with replaceColumn false
		settings.addBoolean(CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN, m_includeInputNotReplaceColumn);
		settings.addString(CFG_PROPERTY_LIST, m_propList);
		settings.addBoolean(CFG_SET_ALL_PROPERTY, m_setAllProperties);
		// The plugin version is saved only so that loading can log a mismatch.
		settings.addString(
				"draralin_plugin_version",
				DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

		// The version only affects logging. A missing or different version never stops loading.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		}
		catch (Exception ex) {
		}
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get(
					"Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				// no version was stored with the node
				logger.info("Loading node created before Draralin nodes v10036, current version='" +
						currentVersionString + "'");

			}
			else if (!currentVersionString.equals(loadedVersionString)) {
				// let the user know that the node has been created with a
				// previous version
				logger.info("Loading node created in previous version='" +
						loadedVersionString + "' current version='" + currentVersionString + "'");
			}
		}
		catch (Exception ex) {
		}

		try {
			// Optional keys keep the field's current value when they are absent.
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		}
		catch (Exception ex) {

		}

		// output settings
		try {
			m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
		}
		catch (InvalidSettingsException ex) {
		}
		try {
			m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
		}
		catch (InvalidSettingsException ex) {
		}
		try {
			m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
		}
		catch (InvalidSettingsException ex) {
		}

		// include_input and property_list are required. If either is missing, loading fails.
		m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
		try {
			m_replaceColumn = settings.getBoolean(CFG_REPLACE_COLUMN);
		}
		catch (InvalidSettingsException ex) {
		}
		m_propList = settings.getString(CFG_PROPERTY_LIST);

		// MIGHT NOT EXIST
		try {
			m_setAllProperties = settings.getBoolean(CFG_SET_ALL_PROPERTY);
		}
		catch (InvalidSettingsException ex) {
		}

		// BEGIN COMMON ExecARGPanel
		try {
			for (int viewNum = 0; viewNum < 0; viewNum++) {
				viewText[viewNum] = settings.getString("view_" + viewNum);
				beforeViewText[viewNum] = settings.getString("bview_" + viewNum);
				afterViewText[viewNum] = settings.getString("aview_" + viewNum);
				viewTextIsHTML[viewNum] = settings.getBoolean("hview_" + viewNum);
			}
			// The view status keys are optional as a group. The first missing key leaves the
			// remaining status fields unchanged.
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");
		}
		catch (InvalidSettingsException ex) {
		}
		// END COMMON ExecARGPanel
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

		// This mirrors loadValidatedSettingsFrom. Only include_input and property_list can make
		// validation fail.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		}
		catch (Exception ex) {
		}
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get(
					"Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='" +
						currentVersionString + "'");
			}
			else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='" +
						loadedVersionString + "' current version='" + currentVersionString + "'");
			}
		}
		catch (Exception ex) {
		}

		try {
			String columnName = settings.getString(CFG_COLUMN_NAME);
		}
		catch (Exception ex) {
		}

		try {
			boolean does = settings.getBoolean(CFG_OUTPUT_INCLUDE);
		}
		catch (InvalidSettingsException ex) {
		}
		try {
			boolean does = settings.getBoolean(CFG_OUTPUT_UPDATE);
		}
		catch (InvalidSettingsException ex) {
		}
		try {
			boolean does = settings.getBoolean(CFG_OUTPUT_NOTHING);
		}
		catch (InvalidSettingsException ex) {
		}

		// required setting, the node is invalid without it
		boolean does = settings.getBoolean(CFG_INCLUDE_INPUT);

		try {
			does = settings.getBoolean(CFG_REPLACE_COLUMN);
		}
		catch (InvalidSettingsException ex) {
		}

		String propList = settings.getString(CFG_PROPERTY_LIST);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		// BEGIN COMMON TO ExecARGPanel
		try {
			// If no internals file exists, the status fields keep their current values.
			File f = new File(nodeInternDir, "internalData.xml");
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();

				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");

				for (int viewNum = 0; viewNum < 0; viewNum++) {
					Config subConfig = config.getConfig("view_" + viewNum);
					viewText[viewNum] = subConfig.getString("view");
					beforeViewText[viewNum] = subConfig.getString("bview");
					afterViewText[viewNum] = subConfig.getString("aview");
					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				}

			}

		}
		catch (InvalidSettingsException e) {
			// The settings error is rethrown as an IOException with the original as its cause, to
			// fit this method's signature.
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}

		// END COMMON TO ExecARGPanel
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		// BEGIN COMMON TO ExecARGPanel
		Config config = new NodeSettings("MAESetProperties_internal");

		// These keys must match the ones read in loadInternals.
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (int viewNum = 0; viewNum < 0; viewNum++) {
			Config subConfig = config.addConfig("view_" + viewNum);
			if (viewText[viewNum] != null) {
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
				subConfig.addString("view", viewText[viewNum]);
			}
			else {
				subConfig.addString("view", "");
			}
			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

			if (beforeViewText[viewNum] != null) {
				subConfig.addString("bview", beforeViewText[viewNum]);
			}
			else {
				subConfig.addString("bview", "");
			}

			if (afterViewText[viewNum] != null) {
				subConfig.addString("aview", afterViewText[viewNum]);
			}

			else {
				subConfig.addString("aview", "");
			}

		}

		Config settings = config;
		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);

		// END COMMON TO ExecARGPanel

	}
}
