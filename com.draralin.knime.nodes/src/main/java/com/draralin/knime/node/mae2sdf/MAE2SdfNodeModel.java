/*
 * Converts the structures in one chosen input column. It writes that column to a temporary file,
 * runs a StructureConverter process on it, and reads the resulting file back as one output column,
 * placed by the column structure setting, which defaults to "Output replaces Input". configure
 * resolves m_columnName and m_columnIndex from the input spec and builds the output spec; execute
 * reads both fields, so it depends on configure having run. In execute, the conversion runs on one
 * thread while a second thread watches it and updates the views, and both are joined before the
 * exit value and cancel flag are checked. Settings are stored under fixed keys, including
 * CFG_USE_V3000, which the dialog also writes.
 */
package com.draralin.knime.node.mae2sdf;

import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.StructureConverter;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * This is the model implementation of MAE2Sdf. Draralin Node to convert
 * input
 * Maestro column values to SDF output values.
 *
 */
public class MAE2SdfNodeModel extends SchroNodeModel {
	/**
	 * Lets the anonymous Thread in execute hand the model to ViewData, since "this" inside that
	 * class refers to the thread.
	 */
	MAE2SdfNodeModel thisObj = null;

	static final String nodeName = "MAE2Sdf";
	/**
	 * The dialog also passes these arrays to its base pane, so the dialog and configure's
	 * validateSpecs check against the same type names.
	 */
	static String[] m_allowedInputTypes = { "Maestro" };
	static String[] m_allowedOutputTypes = { "Sdf" };

	static final int m_numInports = 1;
	static final int m_numOutports = 1;
	static final int inPort = 0;
	static final int outPort = 0;

	/**
	 * Both are set by configure. execute looks up the input type by the name, and uses the index
	 * to write the column and to mark which input column the output replaces.
	 */
	String m_columnName = "";
	int m_columnIndex = 0;

	String m_outputColumnStruct = "Output replaces Input";

	String m_outputType = "Sdf" ;
	boolean m_useOutputColumnName = false;
	String m_outputColumnName = "";

	// Additional components go here
	static final String CFG_USE_V3000 = "use_v3000";
	/**
	 * When true, execute appends "-v3" to the converter's arguments.
	 */
	boolean m_useV3000 = false;

	static final String outFileSuffix = "-out";
	static final String filePrefix = "mae2sdf_";

	/**
	 * Constructor for the node model.
	 */
	protected MAE2SdfNodeModel(int numViews) {
		super(m_numInports, m_numOutports, numViews);
		// Instance field initializers have run by this point, so m_thread exists. Its single slot
		// holds the watcher thread started in execute and is also handed to
		// NodeUtils.prepareOutput.
		m_thread[0] = null ;
		thisObj = this;
		logger = NodeLogger.getLogger(MAE2SdfNodeModel.class);
	}

	/**
	 * -1 means no exit code yet. It stays -1 if starting or waiting on the process throws, and the
	 * check after the joins then fails the run unless it was canceled.
	 */
	private int m_exitValue = -1;
	Thread [] m_thread = new Thread [1] ;

	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception { 
		checkDraralin();
		pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("structconvert"));
		final File tmpDirFile = getTempDir();
		clearAllViews();
		// Drops job ids kept from an earlier execution of this model.
		allJobIdsToWaitFor.removeAllElements();

		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		m_exec = exec;
		String jobname = getJobName( filePrefix );

		// The type is looked up by name, not by index. It selects the temporary file's extension
		// and is passed on to the column writer.
		DataType inDataType = inData[inPort].getDataTableSpec().getColumnSpec(m_columnName).getType();

		String inExt = TypeObject.get(inDataType).getExt();

		File inputFile = new File(tmpDirFile,(jobname + inExt));
		allTempFiles.add(inputFile);

		HashMap<String,String> keyToTitle = new HashMap<String, String>();
		// keyToTitle is passed here and again to prepareOutput, so both calls share the same map.
		MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[inPort], m_columnIndex, inDataType, keyToTitle, true, m_exec, null, m_columnName);

		// Creating my temp file
		String outExt = TypeObject.get(m_outputType).getExt(); // ".sdf"
		// For job name J and output extension E, the converter writes J + "-out" + E in the temp
		// directory. Only this bare name later reaches prepareOutput, through outputFileNames.
		File outputFile = new File(tmpDirFile,jobname+outFileSuffix + outExt);

		final StructureConverter stConvert = new StructureConverter(inputFile.getAbsolutePath(),outputFile.getAbsolutePath());
		if(m_useV3000)
			stConvert.appendArg("-v3");

		// The process runs on its own thread and reports back only through m_exitValue and the
		// view list, which execute reads after joining this thread.
		final Thread execThread = new Thread() {
			@Override
			public void run() {
				try {
					m_exitValue = -1;

					long startTime = System.currentTimeMillis();
					logger.infoWithFormat("Running command '%s'",stConvert.command());	
					pushCommandFlowVariable(stConvert.command());
					Process proc = stConvert.convert(tmpDirFile);
					int viewIndex = 0;
					// Registers the process's stdout and stderr as view 0, so the node view can
					// show the converter's output.
					ViewData vData = new ViewData(thisObj, m_viewSource.STDOUTERR, m_viewDest.NODEVIEW, proc, viewIndex);
					m_views.add(vData);
					m_allProcs.add(proc);
					// Blocks until the process ends; a canceled run returns before the completion
					// time is logged.
					m_exitValue  = proc.waitFor();
					// stop here if the node was canceled
					if(m_isCanceled)
						return;

					logger.info("Completed time " + getElapsedTime(startTime));
				} catch (IOException | InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		};

		// State is set and the views are notified before either thread starts, so an open view
		// shows the run as in progress.
		m_isComplete = false;
		m_isRunning  = true;
		m_isCanceled = false;
		m_isError    = false;
		m_status = "Running...";
		notifyViews(this);

		execThread.start();

		// The stop flag is cleared before the watcher starts; the watcher receives the converter
		// thread and the temp directory.
		m_stopThread[0] = false;
		m_thread[0] = new Thread()
		{
			@Override
			public void run()
			{
				waitForExecThreadAndUpdateViews(execThread, tmpDirFile);
			}
		};
		m_thread[0].start();

		try {
			// Joins the converter first, then the watcher, so m_exitValue and the view state are
			// final before the checks below; m_thread[0] is cleared afterwards.
			execThread.join();
		}catch(Throwable t) {}
		if(m_thread[0] != null)
			m_thread[0].join();
		m_thread[0] = null;

		checkAndUpdateViews();
		
		// Skipped on a canceled run, so a nonzero or still -1 exit value throws here only when the
		// node was not canceled.
		if (m_exitValue != 0 && !m_isCanceled) {
			String message = String.format("Conversion failed. Backend returned an exitvalue: %d", m_exitValue);
			logger.error(message);
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if(DraralinUIPlugin.deleteTempFiles())
				MAEFileUtils.clearFiles(allTempFiles);
			setStatus(Status.ERROR);
			throw new Exception (message);
		}

		// A canceled run releases readers and view streams, deletes temp files if that preference
		// is on, and ends with a "Canceled" exception, the same message as the catch further down.
		if(m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if(DraralinUIPlugin.deleteTempFiles())
				MAEFileUtils.clearFiles(allTempFiles);
			beforeCanceledException();
			throw new Exception("Canceled");
		}

		@SuppressWarnings("unchecked")
		Vector<NodeUtils.Column>[] outputColumns = new Vector[1];
		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
		// An empty output name is replaced by the type's default and written back to the field, so
		// saveSettingsTo stores that default from then on.
		if(m_outputColumnName.isEmpty()) m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName,m_outputType);
		// Ties the new column to the input column's index, for the "Output replaces Input"
		// structure.
		col.replace_input_col = m_columnIndex;
		columnVect.add(col);
		
		outputColumns[0] = columnVect;
		String[] outColStruct = { m_outputColumnStruct };
		String[] [] outputFileNames = null;
		String[] [] [] outputFileNamesARR = null;
		
		int numColumns = 1;
		// One column from one converter run gives a single file name at [0][0]; outputFileNamesARR
		// stays null.
		outputFileNames = new String[1][1];
		outputFileNames[0][0] = outputFile.getName();
		
		boolean[] redoDataTableSpec = new boolean[1];
		BufferedDataTable[] outputBT = new BufferedDataTable[1];

		@SuppressWarnings("unchecked")
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[numColumns];
		for (int i = 0; i < numColumns; i++)
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();

		//get the column specs
		NodeUtils.createDataTableSpec(inData[inPort], inPort, outputColumns, outColStruct,
				dataColumnSpecCreators, redoDataTableSpec);

		//construct data containers
		BufferedDataContainer [] bdc = new BufferedDataContainer[1];
		// bdc and allColumnSpecs start empty and are passed here together with the spec creators
		// built above.
		DataColumnSpec[] [] allColumnSpecs = new DataColumnSpec[1][];
		MAEFileUtils.populateDataContainers(bdc,allColumnSpecs, dataColumnSpecCreators,exec);

		String[] viewText = new String[1] ;
		viewText[inPort] = "";
		boolean[] viewShouldLogOnError = new boolean[1];	
		boolean[] hasErrorsForLine = new boolean[1];
		//now go through the output
		try {
			logger.info("Preparing output");
			boolean groupOutput = false;
			boolean forEachRow = false;
			// forEachRow and groupOutput are passed as false, along with the single output file
			// name. The temp reader and file lists given here are the ones each exit path below
			// clears.
			NodeUtils.prepareOutput(inData, inPort, allColumnSpecs,
					dataColumnSpecCreators,redoDataTableSpec, forEachRow, 0, 
					outputColumns, outColStruct, outputFileNames, outputFileNamesARR, tmpDirFile, allTempReaders, allTempFiles,
					m_thread, exec, keyToTitle, groupOutput, nodeName ,logger, viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
		} catch (OutOfMemoryError omex) {
			// Only a cancel ends as "Canceled". Other failures are rethrown as they are.
			logger.error("OutOfMemoryError: Message='"+omex.getMessage()+"'");
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if(DraralinUIPlugin.deleteTempFiles())
				MAEFileUtils.clearFiles(allTempFiles);
			setStatus(Status.ERROR);
			logViews();
			beforeCanceledException();
			throw omex;
		}catch(CanceledExecutionException ceex) {
			// Sets the canceled state and notifies the views itself, because the earlier cancel
			// check did not apply, then throws a plain "Canceled" exception.
			logger.error("CanceledExecutionException: Message='"+ceex.getMessage()+"'");
			m_isRunning  = false;
			m_status = "Canceled";
			m_isCanceled = true;
			notifyViews(this);
			logViews();
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if(DraralinUIPlugin.deleteTempFiles())
				MAEFileUtils.clearFiles(allTempFiles);
			beforeCanceledException();
			throw new Exception("Canceled");
		} catch (Exception ex) {
			logger.error("Exception: Message='"+ex.getMessage()+"'");
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if(DraralinUIPlugin.deleteTempFiles())
				MAEFileUtils.clearFiles(allTempFiles);
			setStatus(Status.ERROR);
			logViews();
			beforeCanceledException();
			throw ex;
		}

		//push the data containers values into the output table
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
		// On success, the same cleanup as on the failure paths runs after the output tables are
		// filled.
		MAEFileUtils.clearReaders(allTempReaders);
		closeAllViewStreams();
		if(DraralinUIPlugin.deleteTempFiles())
			MAEFileUtils.clearFiles(allTempFiles);
		exec.setProgress(1.0,"Finished");
		m_isRunning  = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);
		// Dropped so the model holds no execution context between runs.
		m_exec = null;

		return outputBT;
	}

	@Override
	protected void reset() {

	}

	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// m_columnName is replaced with what validateSpecs returns, and the index is derived from
		// that name; execute uses both without resolving them again.
		m_columnName = validateSpecs(inSpecs[inPort], m_columnName, m_allowedInputTypes);
		m_columnIndex = inSpecs[inPort].findColumnIndex(m_columnName);

		// Builds the single output column by the same steps as execute, so the spec here is
		// derived the same way as the executed table.
		Vector[] output_columns = new Vector[1];
		Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
		if(m_outputColumnName.isEmpty()) m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName,m_outputType);
		col.replace_input_col = m_columnIndex;
		column_Vect.add(col);

		output_columns[inPort] = column_Vect;

		String [] outColStruct = {m_outputColumnStruct};

		boolean[] redoDataTableSpec = new boolean[1];

		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++)
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();

		//create the column spec
		NodeUtils.createDataTableSpec(inSpecs[inPort], inPort, output_columns, outColStruct,
				dataColumnSpecCreators, redoDataTableSpec);

		DataTableSpec [] dts = new DataTableSpec[1];

		//get to all the column specs
		DataColumnSpec [] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[0].size()];
		DataColumnSpecCreator dcsc = null;
		int j=0;
		for(Enumeration<?> en = dataColumnSpecCreators[0].elements(); en.hasMoreElements();) {
			dcsc = (DataColumnSpecCreator) en.nextElement();
			allDataColumnSpecsForTable [j] = dcsc.createSpec();
			j++;
		}
		dts[0] = new DataTableSpec(allDataColumnSpecsForTable);

		return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Each key written here is read back in loadValidatedSettingsFrom.
		settings.addString("column_name", m_columnName);
		settings.addString("output_column_struct",m_outputColumnStruct);
		settings.addString("output_type",m_outputType);
		settings.addBoolean("use_output_column_name",m_useOutputColumnName);
		settings.addString("output_column_name",m_outputColumnName);
		// Additional components go here

		settings.addBoolean(CFG_USE_V3000,m_useV3000);

		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		//nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		printPluginVersion(settings);

		// Each key is read in its own try, so a missing key keeps the field's current value. For
		// example, settings saved without use_v3000 leave m_useV3000 false on a new model.
		try { m_columnName = settings.getString("column_name"); }
		catch (Exception e) {}
		try { m_outputColumnStruct = settings.getString("output_column_struct"); }
		catch(InvalidSettingsException e) {}
		try { m_outputType = settings.getString("output_type"); }
		catch (Exception e) {}
		try { m_useOutputColumnName = settings.getBoolean("use_output_column_name"); }
		catch (Exception e) {}
		try { m_outputColumnName = settings.getString("output_column_name"); }
		catch (Exception e) {}
		// Additional components go here

		try { m_useV3000 = settings.getBoolean(CFG_USE_V3000); }
		catch (Exception e) {}
	}

}
