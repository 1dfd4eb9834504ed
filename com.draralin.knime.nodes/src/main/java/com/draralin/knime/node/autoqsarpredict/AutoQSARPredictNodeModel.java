/*
 * Runs a QSAR prediction as an external autoqsar job: the model cell from the first row of port 0
 * and the ligand column of port 1 are written to files in a per-job temp directory, a command line
 * is built around them, and the process runs on a background thread. A second thread refreshes the
 * views until the job ends. Then the prediction file is read into one output column that replaces
 * the ligand column. configure must run before execute because it resolves the ligand column index
 * that execute uses, and the settings methods persist the fields that both read.
 */
package com.draralin.knime.node.autoqsarpredict;

import com.draralin.knime.type.qsarmodel.QSARModelValue;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodTempFile;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

/**
 * This is the model implementation for the AutoQSARPredict node.
 *   
 */
public class AutoQSARPredictNodeModel extends SchroNodeModel {
	
	/**
	 * Holds this model so the anonymous exec thread in execute can hand it to ViewData, because
	 * inside that thread `this` refers to the Thread.
	 */
	AutoQSARPredictNodeModel thisObj=null;
	
	static String nodeName="AutoQSARPredict";
	/**
	 * Passed to validateSpecs in configure to choose the model column.
	 */
	static String []m_allowedModelInputTypes={"QSARModel"};
	/**
	 * Used both in configure to choose the ligand column and in execute when writing that column
	 * to a file.
	 */
	static String []m_allowedLigandInputTypes={"Maestro", "Sdf"};
	static String []m_allowedOutputTypes={"Maestro", "Sdf"};

	String m_modelColumnName="";
	/**
	 * Set in configure, falling back to 0 when the name is not found; execute locates the model
	 * column by name instead.
	 */
	int m_modelColumnIndex=0;
	
	static String CFG_LIGAND_COLUMN_NAME = "ligand_column_name";

	String m_ligandColumnName="";
	/**
	 * Resolved in configure, with 0 as the fallback, and used in execute and configure as the
	 * input column the output replaces.
	 */
	int m_ligandColumnIndex=0;
	
	/**
	 * loadValidatedSettingsFrom always overwrites this with "Output only".
	 */
	String m_outputColumnStruct = "Output only";
	String m_outputType = "Maestro";
	boolean m_useOutputColumnName=false;
	String m_outputColumnName="";
		
	/**
	 * Used to substitute flow variables into the command and to reset this node's flow variables
	 * after a run.
	 */
	final static String flowVariablePrefix="AutoQSARPredict";
	
	final static String CFG_COMMAND_ARGS = "command_args";
	String m_commandArgs="";
	
	static final int m_numInports = 2;   //one model + one ligand
	static final int m_numOutports = 1;
	/**
	 * Port indices into inData and inSpecs; order matters, model first and ligands second.
	 */
	static final int MODEL_PORT = 0;
	static final int LIGAND_PORT = 1;

	final static String CFG_INP_DATA="inp_data";
	String m_inpData="";
	final static String CFG_NPROCS = "nprocs";
	/**
	 * A blank value means the process count is taken from the host string in execute.
	 */
	public String m_nprocs="1";
	
	final static String BACKEND = MAEFileUtils.DRARALIN_UTILITIES + "autoqsar";
	final static String INP_FILE_SUFFIX = ".inp";
	
	/**
	 * Used only when no command arguments are set. prepareCommand replaces the model path, -i,
	 * -pred, job name and -HOST values, so of these options only the remaining flags take effect
	 * as written.
	 */
	final static String DEFAULT_COMMAND_OPTIONS = "autoqsar_model.qzip -test -i prediction_ligands.mae.gz -pred predjob-out.mae.gz -all -pzip -unknown -prop Y -JOBNAME predjob -HOST localhost:1";
	
	/**
	 * A one-element array so the same holder can be handed to NodeUtils.prepareOutput and reset to
	 * null once the updater thread has been joined.
	 */
	Thread []m_thread=new Thread[1];//thread that waits for the exec thread and updates the views
	/**
	 * Constructor for the node model.
	 */
	protected AutoQSARPredictNodeModel(int numViews) {
		super(m_numInports, m_numOutports, numViews);
		m_thread[0]=null;
		thisObj=this;
	}
	
	/**
	 * Writes the inputs to temp files, builds and runs the command, waits for both the process
	 * thread and the view thread, then turns the prediction file into the output table.
	 * Cancellation, an IOException from the process, a missing output file and failures while
	 * reading it each release temp resources and throw.
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
		 checkLicense();
		 checkDraralin();
		 clearAllViews();
		 // Kept for the duration of the run and cleared at the end of a successful execute.
		 m_exec = exec;
		 pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("autoqsar"));
		 String jobname = getJobName(nodeName + "_");
		 try {
			 // A new temp directory is made per job name; if that fails, the error is logged and
			 // rethrown before any file is written.
			 m_tempFileObj = new SchrodTempFile(jobname, logger);
			 m_tempDir = m_tempFileObj.getTempDir();
		 } catch(FileNotFoundException ex) {
			logger.error(ex.getMessage());
			ex.printStackTrace();
			throw ex;
		}
		
		// Only the first row's model is used; an empty model table yields an empty Optional, so
		// the next line throws.
		Optional<File> modelFileOpt = AutoQSARPredictNodeModel.writeQSARModelCell(inData[MODEL_PORT], m_modelColumnName, jobname, m_tempDir);
		File modelFile = modelFileOpt.orElseThrow(() -> new Exception("Error in writing the QSAR Model cell to file"));
		 
		// Filled by prepareFileFromColumn and later passed to prepareOutput, so both see the same
		// key-to-title mapping.
		HashMap<String,String> keyToTitle=new HashMap<>();

		 //get ligand input
		File ligandFile = null;
		ligandFile= NodeUtils.prepareFileFromColumn(inData[LIGAND_PORT], jobname, m_ligandColumnName, m_allowedLigandInputTypes, m_tempDir, logger, false, m_tempFileObj.getFiles(), keyToTitle);
		
		// A one-element array so the anonymous thread can read the command after it has been
		// reassigned below.
		final String [] cmdline=new String[1];
		// For example, job "AutoQSARPredict_x" with output type Maestro gives
		// "AutoQSARPredict_x-out" plus that type's extension, inside the temp directory.
		File outputFile = new File(m_tempDir, jobname + "-out" + TypeObject.get(m_outputType).getExt());
		
		String nprocs = m_nprocs;
		// If nprocs is blank, the count comes from the host string; otherwise, for example "4",
		// hostStr becomes the prepared host followed by ":4".
		if(nprocs.trim().isEmpty()) {
			nprocs = String.valueOf(MyHostChooserPanel.getNumberOfJobsFromHostString(m_hostname));
		}
		String hostStr = String.format("%s:%s", JobHostManager.prepareHostString(m_hostname, false), nprocs);
		cmdline[0] = prepareCommand(m_commandArgs, modelFile, ligandFile, outputFile, jobname, hostStr);
	
		final Map<String,FlowVariable> flowVariableMap= getAvailableFlowVariables(NodeUtils.ALL_FLOWVAR_TYPES);
		
		boolean []optionsFromCol={false};
		// Flow variables are substituted after prepareCommand, so references inside the user's
		// arguments are resolved in the final command.
		cmdline[0]=NodeUtils.parseCmdForFlowVariables(flowVariableMap, null, null, -1, m_tempDir, "", optionsFromCol, cmdline[0].trim(), flowVariablePrefix, logger, nodeName, true, " ");
		
		// Lets the exec thread report an IOException, which is rethrown on this thread after the
		// join.
		final IOException[] execError=new IOException[1];
		final Thread execThread=new Thread() {
			public void run() {
				try{
					Process proc = null;
					ViewData vData=null;
					long startTime=System.currentTimeMillis();
					logger.info("Running command '" + cmdline[0]+ "'");
					pushCommandFlowVariable(cmdline[0]);
					proc = MAEFileUtils.exec(cmdline[0], null, m_tempDir);
					File logFile=new File(m_tempDir, jobname + ".log");
            		// The job log, named after the job in the temp directory, is attached to the
            		// node view.
            		vData = new ViewData(thisObj, logFile, m_viewDest.NODEVIEW, 0);
					m_views.add(vData);
					// The process is registered before the cancel check, so cancellation can still
					// reach it.
					m_allProcs.add(proc);
					// If cancellation was flagged while starting, the thread ends without waiting
					// for the job.
					if (m_isCanceled){
						return;
					}
					waitForJob(proc);
					logger.info("Completed time " + getElapsedTime(startTime));
				}catch(IOException ioe){
					ioe.printStackTrace();
					execError[0]=ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		};

		setStatus(Status.RUNNING);
		execThread.start();
		// Cleared before the view updater starts, so it does not stop immediately on a flag left
		// from an earlier run.
		m_stopThread[0]=false;
		m_thread[0] = new Thread(){
			public void run(){
				waitForExecThreadAndUpdateViews(execThread, m_tempDir);
			}
		};
		m_thread[0].start();
		try{
			// Any Throwable from the join is ignored; the checks below decide the outcome.
			execThread.join();
		}catch (Throwable t){}

		// Waits for the view updater to finish before the final view refresh and the output
		// reading.
		if (m_thread[0]!=null){
			m_thread[0].join();
		}
		m_thread[0]=null;
		checkAndUpdateViews();
		
		// Cancel is checked before the error and output checks, so a canceled run never reports a
		// missing output file.
		if (m_isCanceled) {
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if(DraralinUIPlugin.deleteTempFiles()){
				m_tempFileObj.cleanup();
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}		
		if(execError[0]!=null) {
			releaseTempResources();
			setStatus(Status.ERROR);
			throw execError[0];
		}
		
		// Covers a process that exits without an IOException but writes no prediction file.
		if(!outputFile.exists()) {
			releaseTempResources();
			setStatus(Status.ERROR);
			throw new Exception("Output file '" + outputFile.getAbsolutePath() + "' does not exist.");
		}
		int outSlot = 0;
		
		// populate the output table
		@SuppressWarnings("unchecked")
		Vector<NodeUtils.Column> []outputColumns=new Vector[m_numOutports];
		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
		if(m_outputColumnName.isEmpty())
		{
			// The default name is stored in the field, so it is also saved with the settings.
			m_outputColumnName=TypeObject.get(m_outputType).getDefaultColumnName();
		}
		NodeUtils.Column col=new NodeUtils.Column(m_outputColumnName, m_outputType);
		// The single output column takes the place of the ligand input column.
		col.setReplaceInputColumn(m_ligandColumnIndex);
		columnVect.add(col);

		outputColumns[outSlot]=columnVect;

		// Only the file name is stored; prepareOutput receives m_tempDir alongside it.
		String [][]outputFileNames=new String[m_numOutports][1];
		outputFileNames[outSlot][0]=outputFile.getName();
		String []outColStruct={m_outputColumnStruct};
		boolean []redoDataTableSpec=new boolean[m_numOutports];
	
		BufferedDataTable[] outputBT=new BufferedDataTable[m_numOutports];
		
		@SuppressWarnings("unchecked")
		Vector<DataColumnSpecCreator> []dataColumnSpecCreators=new Vector[m_numOutports];
		for(int i=0; i < m_numOutports; i++) {
			dataColumnSpecCreators[i]=new Vector<DataColumnSpecCreator>();
		}
		// The output spec is derived from the ligand table spec, which is also why configure uses
		// the ligand port.
		NodeUtils.createDataTableSpec(inData[LIGAND_PORT], 0, outputColumns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);

		BufferedDataContainer[] bdc=new BufferedDataContainer[m_numOutports];
		DataColumnSpec [][]allColumnSpecs=new DataColumnSpec[m_numOutports][];
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		logger.info("Preparing output");
		String []viewText={""};

		boolean []viewShouldLogOnError=new boolean[outputFileNames.length];
		boolean []hasErrorsForLine=new boolean[outputFileNames.length];
		// false means one output file for the whole table rather than one per row.
		boolean forEachRow=false;
		boolean groupOutput=false;

		try {
			NodeUtils.prepareOutput(inData, m_numOutports, allColumnSpecs, dataColumnSpecCreators, redoDataTableSpec,
					forEachRow, 0, outputColumns, outColStruct, outputFileNames, null,
					m_tempDir, m_tempFileObj.getReaders(), m_tempFileObj.getFiles(), m_thread, exec, keyToTitle, groupOutput, nodeName, logger,
					viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
		} catch(OutOfMemoryError omex) {
			logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
			releaseTempResources();
			setStatus(Status.ERROR);
			throw omex;
		} catch(CanceledExecutionException ceex) {
			logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
			releaseTempResources();
			m_isRunning = false;
			m_status = "Canceled";
			m_isCanceled = true;
			notifyViews(this);
			beforeCanceledException();
			throw new Exception("Canceled");
		} catch(Exception ex) {
			logger.error("Exception: Message='" + ex.getMessage() + "'");
			releaseTempResources();
			setStatus(Status.ERROR);
			throw ex;
		}		

		// Previous values under this prefix are cleared before the backend path is published.
		resetFlowVariables(flowVariablePrefix);
		pushFlowVariableString ("backend", BACKEND);

		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
	
		m_tempFileObj.cleanupReaders();
		closeAllViewStreams();
		if(DraralinUIPlugin.deleteTempFiles()){
			m_tempFileObj.cleanup();
		}
		// Temp files are removed only when the plugin preference allows it, as on the error paths.
		exec.setProgress(1.0, "Finished");
		setStatus(Status.FINISHED);
		m_exec = null;
		return outputBT;
	}

	private void releaseTempResources() {
		// Shared cleanup for the error paths: readers and view streams are always closed, and
		// files are deleted only if the preference allows.
		m_tempFileObj.cleanupReaders();
		closeAllViewStreams();
		if(DraralinUIPlugin.deleteTempFiles()){
			m_tempFileObj.cleanup();
		}
	}
	
	/***
	 * writes the QSAR model cell of the first row into a subdirectory of the temp directory
	 */
	public static Optional<File> writeQSARModelCell(BufferedDataTable table, String columnName, String jobname, File tempDir) {
		// Reads only the first row; with no rows, the empty Optional is returned and the caller
		// throws. The model is written into a subdirectory named after the job.
		int columnIndex = table.getDataTableSpec().findColumnIndex(columnName);
		File destLocation = new File(tempDir, jobname);
		destLocation.mkdir();
		Optional<File> destFile = Optional.empty();
		RowIterator ri = table.iterator();
		if(ri.hasNext()) {
			DataRow dr = ri.next();
			QSARModelValue cell = (QSARModelValue) dr.getCell(columnIndex);
			destFile = cell.write(destLocation);
		}
		return destFile;
	}
	
	/**
	 * 
	 * @param commandStr
	 * @param modelFile
	 * @param inputLigFile
	 * @param predictionFile
	 * @param jobname
	 * @param hoststr
	 * @return command line
	 */
	protected String prepareCommand(String commandStr, File modelFile, File inputLigFile, 
			File predictionFile, String jobname, String hoststr) {
		/***
		 * 4 parts in the command
		 * first: executable (autoqsar ...)
		 * second: model file (first arg after executable), set to modelFile
		 * third:  ligand file (the value after "-i" command), set to inputLigFile
		 * fourth: output file (the value after "-pred" command), set to predictionFile
		 */
		if(commandStr.isEmpty()) {
			// With no user arguments, BACKEND plus the default options forms the command.
			commandStr = String.format("%s %s", BACKEND, DEFAULT_COMMAND_OPTIONS);
		} 
		SCommand command = new SCommand(commandStr);
		// A qsar_runner.py command has BACKEND put at token 0 and token 1 removed, so the model
		// argument sits at position 1 as the later steps expect.
		if(commandStr.contains("qsar_runner.py")) {
			// convert a qsar_runner.py command into an autoqsar command
			logger.debug("Command uses qsar_runner.py. Converting to use autoqsar");
			command.set(0, BACKEND);
			command.remove(1);
		}
		
		//step1: autoqsar
		command.set(0, NodeUtils.replaceDraralin(command.get(0)));
		
		//step2: values after autoqsar, model file
		command.set(1, modelFile.getAbsolutePath());
		
		// The ligand path is absolute, while -pred gets only a name because the process runs with
		// m_tempDir as its working directory, where outputFile lives.
		command.updateOption("-i", inputLigFile.getAbsolutePath());
		
		//set the output file
		command.updateOption("-pred", predictionFile.getName());
		
		//set the JOBNAME
		String jobOption = command.hasOption("-JOBNAME") ? "-JOBNAME" : "-JOB";
		command.updateOption(jobOption, jobname);
		
		command.updateOption("-HOST", hoststr);
		
		return command.join();
	}
	
	/**
	 * This is a very important function. The returned 'DataTableSpec' serves as the
	 * the data 'type' for the data table ports. These 'Type's are then checked against
	 * connection requests. 
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		
		// Resolves the column names and indices that execute later relies on, then builds the
		// single output spec from the ligand port spec.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		m_modelColumnName=validateSpecs(inSpecs[MODEL_PORT], m_modelColumnName, m_allowedModelInputTypes);
		// A name not found in the spec gives a negative index, which is clamped to 0.
		m_modelColumnIndex = inSpecs[MODEL_PORT].findColumnIndex(m_modelColumnName);
		if(m_modelColumnIndex < 0) {
			m_modelColumnIndex = 0;
		}
		
		m_ligandColumnName=validateSpecs(inSpecs[LIGAND_PORT], m_ligandColumnName, m_allowedLigandInputTypes);
		m_ligandColumnIndex = inSpecs[LIGAND_PORT].findColumnIndex(m_ligandColumnName);
		if(m_ligandColumnIndex<0){
			m_ligandColumnIndex = 0;
		}

		//only support "replace" mode
		@SuppressWarnings("unchecked")
		
		//the outport spec
		Vector<NodeUtils.Column> []outputColumns=new Vector[m_numOutports];
		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
		if(m_outputColumnName.isEmpty())
		{
			m_outputColumnName=TypeObject.get(m_outputType).getDefaultColumnName();
		}
		NodeUtils.Column col=new NodeUtils.Column(m_outputColumnName, m_outputType);
		// Sets the same replace-column index that execute sets through setReplaceInputColumn, so
		// the configured and executed specs agree.
		col.replace_input_col=m_ligandColumnIndex;
		columnVect.add(col);
		final int outport = 0;
		outputColumns[outport] = columnVect;
		final String []outColStruct={m_outputColumnStruct}; //only allow "output only"
		
		boolean []redoDataTableSpec=new boolean[m_numOutports];

		@SuppressWarnings("unchecked")
		Vector<DataColumnSpecCreator> []dataColumnSpecCreators=new Vector[m_numOutports];
		for(int i=0; i < m_numOutports; i++) {
			dataColumnSpecCreators[i]=new Vector<DataColumnSpecCreator>();
		}
		NodeUtils.createDataTableSpec(inSpecs[LIGAND_PORT], 0, outputColumns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);
		
		DataTableSpec[] dts=new DataTableSpec[m_numOutports];
		DataColumnSpec []allDataColumnSpecsForTable;
		DataColumnSpecCreator dcsc=null;
		int j;

		// Turns each collected column spec creator into a spec, in order, for the single output
		// table.
		allDataColumnSpecsForTable=new DataColumnSpec[dataColumnSpecCreators[outport].size()];
		dcsc=null;
		j=0;
		for (Enumeration dcscElements=dataColumnSpecCreators[outport].elements();dcscElements.hasMoreElements();){
			dcsc=(DataColumnSpecCreator)dcscElements.nextElement();
			allDataColumnSpecsForTable[j]=dcsc.createSpec();
			j++;
		}
		dts[outport]=new DataTableSpec(allDataColumnSpecsForTable);
		return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
	throws InvalidSettingsException {
		
		printPluginVersion(settings);
		
		// Each setting is read in its own try, so a missing key keeps the current field value
		// instead of aborting the load.
		try { m_modelColumnName=settings.getString("column_name"); } catch(InvalidSettingsException isex) {logger.debug(isex.getMessage());}
		try { m_ligandColumnName=settings.getString(CFG_LIGAND_COLUMN_NAME); } catch(InvalidSettingsException isex) {logger.debug(isex.getMessage());}
		
		try { 
			m_outputColumnStruct=settings.getString("output_column_struct"); 
			// The stored value is read but replaced, so only "Output only" mode is ever used.
			m_outputColumnStruct = "Output only";
		} catch(InvalidSettingsException isex) {isex.printStackTrace();} 
		try { 
			// These three keys share one try; if output_type is missing, the column-name settings
			// are not read either.
			m_outputType=settings.getString("output_type"); 
			m_useOutputColumnName=settings.getBoolean("use_output_column_name");
			m_outputColumnName=settings.getString("output_column_name");
		} catch(InvalidSettingsException isex) {logger.debug(isex.getMessage()); } 
		try { m_inpData=settings.getString(CFG_INP_DATA); } catch(InvalidSettingsException isex) {}

		try { m_commandArgs = settings.getString(CFG_COMMAND_ARGS);} catch(InvalidSettingsException isex) {logger.debug(isex.getMessage()); }
		
		try{
			m_hostname=settings.getString("hostname");
			// An invalid host string is logged as a warning rather than failing the load.
			m_hostname=MAEFileUtils.checkFromHostString(m_hostname, logger, false);
		} catch(Exception hex) {
			logger.warn(hex.getMessage());
		}
		// Older settings without nprocs keep the current value, "1" by default.
		try { m_nprocs = settings.getString(CFG_NPROCS); } catch(Exception ex) {}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Keys mirror those read in loadValidatedSettingsFrom; "column_name" stores the model
		// column.
		settings.addString("column_name", m_modelColumnName);
		settings.addString(CFG_LIGAND_COLUMN_NAME, m_ligandColumnName);
		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);
		settings.addString(CFG_COMMAND_ARGS, m_commandArgs);
		settings.addString(CFG_INP_DATA, m_inpData);
		settings.addString("hostname", m_hostname);
		settings.addString(CFG_NPROCS, m_nprocs);
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	}
}
