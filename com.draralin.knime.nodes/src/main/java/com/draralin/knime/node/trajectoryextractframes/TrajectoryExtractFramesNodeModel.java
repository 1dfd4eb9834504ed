/*
 * Runs an external script once for each non-missing trajectory cell, writing frame files into the
 * node's temp directory, then turns those files into output rows sorted by the number in their
 * names. configure must run first, because calculateOutputDTS fills the per-outport spec arrays
 * that execute consumes. prepareBaseCommand chooses the script and shared options, and
 * prepareCommand appends each row's file paths and job name. createExecThread stores the row's
 * thread in m_execThread before executeAndUpdateViews is called. Failures inside that thread reach
 * execute only through m_execError.
 */
package com.draralin.knime.node.trajectoryextractframes;

import com.draralin.knime.type.desmondtrajectory.DesmondValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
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

public class TrajectoryExtractFramesNodeModel extends SchroNodeModel {

	static String nodeName = "TrajectoryExtractFrames";
	/**
	 * The dialog passes these same arrays to its superclass, so the input and output type lists
	 * stay identical in both places.
	 */
	static String[] m_allowedInputTypes = new String[]{"Trajectory"};
    static String[] m_allowedOutputTypes = new String[] {"Maestro", "Pdb", "CMS"};
	
	
	static final int m_numInports = 1;
    static final int m_numOutports = 1;
	
	String m_columnName = "";
	int m_columnIndex = 0;
	String m_outputColumnStruct = "Output only";
	String m_outputType = "Maestro";
	boolean m_useOutputColumnName = false;
	String m_outputColumnName = "";
	
	/**
	 * Each array has one slot per outport and is rebuilt by calculateOutputDTS; execute hands them
	 * to NodeUtils.prepareOutput and MAEFileUtils.populateOutputDataTables.
	 */
	Vector<NodeUtils.Column>[] m_outputColumnsArr = null;
	String[] m_outputColumnStructsArr = null;
	boolean[] m_redoDataTableSpecArr = null;
	Vector<DataColumnSpecCreator>[] m_dataColumnSpecCreatorsArr = null;
	DataColumnSpec[][] m_dataColumnSpecsArr = null;
	DataTableSpec[] m_outputDataTableSpecsArr = null;
	
	/**
	 * Used both to substitute flow variables into the command and to reset this node's flow
	 * variables before "backend" is pushed.
	 */
	static final String FLOW_VARIABLE_PREFIX = "TrajExtractFrame";

	// Set by an exec thread when starting its process or waiting for it fails.
	private Exception m_execError = null;

	static final String CFG_FRAMES_RANGE = "frames_range";
	String m_framesRange = "";
	static final String CFG_ASL = "asl";
	/**
	 * Stays "all" when saved settings have no CFG_ASL key.
	 */
	String m_asl = "all";
	@Deprecated
	static String CFG_NEW_DIRECTORY = "new_directory";
	/**
	 * Still read in loadValidatedSettingsFrom to convert older settings into the START:END:STEP
	 * range form.
	 */
	@Deprecated
	static String CFG_FRAME_FREQUENCY = "frame_frequency";

	static final String TRJ2MAE = "trj2mae.py";
	static final String TRJ2CMS = "frame2cms.py";
	
	/**
	 * The default script command. prepareBaseCommand sets each instance's own m_backend on every
	 * execute.
	 */
	static String DEFAULT_BACKEND = String.format("%s %s", MAEFileUtils.DRARALIN_RUN, TRJ2MAE);
	String m_backend = DEFAULT_BACKEND;

	protected TrajectoryExtractFramesNodeModel(int numViews) {
		super(m_numInports, m_numOutports, numViews);
	}
	
	
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		checkLicense();
		checkDraralin();
		clearAllViews();

		m_exec = exec; 

		setJobname(nodeName);
		setTempFile();

		String baseCommand = prepareBaseCommand();
		Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables();
		boolean[] optionsFromCol = new boolean[1];
		// The base command is trimmed because the CMS branch of prepareBaseCommand leaves trailing
		// spaces from its empty option strings.
		baseCommand = NodeUtils.parseCmdForFlowVariables(flowVariableMap, null, null, -1, m_tempDir, "", 
				optionsFromCol, baseCommand.trim(), FLOW_VARIABLE_PREFIX, logger, nodeName, true, " ");

		// rowNum advances even for missing cells, so job names keep input positions; for rows 0, 1
		// (missing) and 2, the names are jobname_0 and jobname_2.
		int rowNum = 0;
		// Cleared before the loop so an error from an earlier run does not fail this one; only the
		// exec threads set it afterwards.
		m_execError = null;
		RowIterator rowIter = inData[0].iterator();
		while (rowIter.hasNext()) {
			DataCell dcell = rowIter.next().getCell(m_columnIndex);
			if (dcell.isMissing()) {
				rowNum++;
				continue;
			}
			String rowJobname = String.format("%s_%d", m_jobname, rowNum);

			String cmdline = prepareCommand(baseCommand, (DesmondValue)dcell, rowJobname);
			createExecThread(cmdline);	        

			setStatus(Status.RUNNING);
			executeAndUpdateViews();

			rowNum++;
		}

		if (m_isCanceled) {
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if ( DraralinUIPlugin.deleteTempFiles() ) 
				m_tempFileObj.cleanup();
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		// This is checked only after the loop, so a failing row does not stop the remaining rows
		// from being prepared. If several rows fail, the last stored error is the one thrown.
		if (m_execError != null) {
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if ( DraralinUIPlugin.deleteTempFiles() ) 
				m_tempFileObj.cleanup();
			setStatus(Status.ERROR);
			throw m_execError;
		}
		BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];

		MAEFileUtils.populateDataContainers(bdc, m_outputDataTableSpecsArr, exec);

		String[][][] outputFileNamesARR = new String[m_numOutports][][];
		// Scans the temp directory for files from every row at once, because each row's job name
		// starts with m_jobname followed by "_".
		populateOutputFiles(outputFileNamesARR, m_jobname);

		logger.info("Preparing output");

		// One-element arrays act as out-parameters that prepareOutput can write back into.
		String[] viewText = new String[] {""};
		boolean[] viewShouldLogOnError = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];

		int firstUpdatedOutport = 0;
		boolean forEachRow = true;
		boolean groupOutput = false;
		int outSlot = 0;

		// Only a cancel while building the output is reported as a cancellation. Other failures
		// set the error state and are rethrown as they are.
		try {
			NodeUtils.prepareOutput(inData, firstUpdatedOutport, m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr,
					m_redoDataTableSpecArr, forEachRow, outSlot, m_outputColumnsArr, 
					m_outputColumnStructsArr, null, outputFileNamesARR, 
					m_tempDir, m_tempFileObj.getReaders(), m_tempFileObj.getFiles(), null, 
					exec, null, groupOutput, nodeName, logger, viewShouldLogOnError, 
					viewText, hasErrorsForLine, bdc);
		} catch (OutOfMemoryError omex) {
			logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if ( DraralinUIPlugin.deleteTempFiles() ) 
				m_tempFileObj.cleanup();
			setStatus(Status.ERROR);
			beforeCanceledException();
			throw omex;
		} catch (CanceledExecutionException ceex) {
			logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
			setStatus(Status.CANCELLED);
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if ( DraralinUIPlugin.deleteTempFiles() ) 
				m_tempFileObj.cleanup();
			beforeCanceledException();
			throw new Exception("Canceled");
		} catch (Exception ex) {
			logger.error("Exception: Message='" + ex.getMessage() + "'");
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if ( DraralinUIPlugin.deleteTempFiles() ) 
				m_tempFileObj.cleanup();
			setStatus(Status.ERROR);
			beforeCanceledException();
			throw ex;
		}	

		resetFlowVariables(FLOW_VARIABLE_PREFIX);

		// Exposes which script actually ran, since prepareBaseCommand recomputes m_backend on
		// every execute.
		pushFlowVariableString("backend", m_backend);

		BufferedDataTable[] outputBT = new BufferedDataTable[1];
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, m_redoDataTableSpecArr, m_dataColumnSpecsArr, 
				m_dataColumnSpecCreatorsArr, exec);

		m_tempFileObj.cleanupReaders();
		closeAllViewStreams();

		if ( DraralinUIPlugin.deleteTempFiles() ) {
			m_tempFileObj.cleanup();
		}
		exec.setProgress(1.0, "Finished");
		setStatus(Status.FINISHED);
		m_exec = null; 

		return outputBT;
	
	}
	
	/**
	 * Example: output type "Pdb", range "0:100:10" and ASL "all" give the run prefix,
	 * "trj2mae.py", "-s" with the quoted range, "-separate -extract-asl" with the quoted ASL,
	 * "-align-asl \"\"" and "-out-format PDB". For "CMS" the ASL and format options are left out,
	 * and an empty range leaves out -s.
	 */
	private String prepareBaseCommand() {
		
		String script = m_outputType.equals("CMS") ? TRJ2CMS : TRJ2MAE;
		m_backend = String.format("%s %s", MAEFileUtils.DRARALIN_RUN, script);
		
		String frameRangeOption = "";
		if (!m_framesRange.isEmpty()) {
			frameRangeOption = String.format("-s %s", MAEFileUtils.doubleQuoteString(m_framesRange));
		}
		
		String otherOptions = "";
		if (!m_outputType.equals("CMS")) {
			String outputFormat = m_outputType.equals("Maestro") ? "MAE" : "PDB";
			otherOptions = String.format("-separate -extract-asl %s "
					+ "-align-asl \"\" -out-format %s", MAEFileUtils.doubleQuoteString(m_asl),
					outputFormat);
		}
			
		return String.format("%s %s %s", m_backend, frameRangeOption, otherOptions);
	}
	
	/**
	 * Paths are resolved against the cell's directory. A gzipped CMS file is first copied into the
	 * temp directory as <jobname>-out.cms.gz. The command ends with the quoted CMS path, the
	 * quoted trajectory path and the row's job name.
	 */
	private String prepareCommand(String baseCommand,  DesmondValue cell, String jobname) throws IOException {
		
		String dirLoc = cell.getDirectoryName();
		String cmsFileName = cell.getCMSFile();
		File cmsFile = new File(dirLoc, cmsFileName);

		if (SchrodFileUtils.isGZipped(cmsFile)) {
			File cmsgzFile = new File(m_tempDir, jobname + "-out.cms" + ".gz");
			SchrodFileUtils.copyFile(cmsFile, cmsgzFile);
			cmsFile = cmsgzFile;
		}

		String cmsFilePath = cmsFile.getAbsolutePath();

		String trajDir = cell.getTrajectory();
		String trajDirPath = new File(dirLoc, trajDir).getAbsolutePath();
		
		return String.format("%s %s %s %s", baseCommand, MAEFileUtils.doubleQuoteString(cmsFilePath), 
							MAEFileUtils.doubleQuoteString(trajDirPath), jobname);
		
		
	}
	
	/**
	 * The thread is only created here, not started. The process is added to m_views and m_allProcs
	 * before the cancel check, so a process launched just before a cancel is still listed. Only
	 * IOException and InterruptedException are caught; they are stored in m_execError for execute
	 * to rethrow after the row loop.
	 */
	protected void createExecThread(final String command) {
		m_execThread = new Thread() {
			public void run() {
				try {
					Process proc = null;
					ViewData vData = null;
					long startTime = System.currentTimeMillis();

					logger.info("Running command '" + command + "'");
					proc = MAEFileUtils.exec(command, null, m_tempDir);
					vData = new ViewData(TrajectoryExtractFramesNodeModel.this, m_viewSource.STDOUTERR, m_viewDest.NODEVIEW, proc, 0);
					m_views.add(vData);
					m_allProcs.add(proc);
					if (m_isCanceled)
						return;
					proc.waitFor();

					logger.info("Completed time " + getElapsedTime(startTime));

				} catch (IOException ioe) {
					ioe.printStackTrace();
					m_execError = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					m_execError = ie;
				}
			}
		};
	}
	
	@Override
	protected void reset() {
		// nothing to do
	}
	
	/**
	 * The pattern must match and capture a numeric string, or find/group fails or parseDouble
	 * throws NumberFormatException.
	 */
	private double getNumericValueFromFilename(File filepath,
			Pattern numericValuePattern) {
		Matcher m = numericValuePattern.matcher(filepath.getName());
		m.find();
		return Double.parseDouble(m.group(1));
	}
	
	protected void populateOutputFiles(String outputFileNamesARR[][][], String jobname) {
		
		String fileExt = TypeObject.get(m_outputType).getExt();
		// CMS frames carry "ps" in front of the type's extension, so the filename patterns below
		// must include it.
		String fileSuffix = m_outputType.equals("CMS") ? "ps" : "";
		String frameExt = fileSuffix + fileExt;
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				Pattern framesPattern = Pattern.compile(String.format("%s_(.+?)%s",
						jobname, frameExt));
				Matcher matcher = framesPattern.matcher(name);
				return matcher.find();
			}
		};
		
		File[] frameFiles = m_tempDir.listFiles(filter);
		// The captured text skips the row number. With job name J and frame extension E, "J_2_5E"
		// sorts by 5, so it comes before "J_0_10E". Frames from different rows interleave by frame
		// value, and numeric comparison puts 10 after 9.
		Pattern numericValuePattern = Pattern.compile(String.format("%s_\\d+_(.+?)%s",
				jobname, frameExt));
		
		//sort frames numerically
		File[] sortedFiles = Arrays.stream(frameFiles).sorted(
			    (file1, file2) -> Double.compare(getNumericValueFromFilename(file1, numericValuePattern),
			        getNumericValueFromFilename(file2, numericValuePattern))).toArray(File[]::new);
		
		int rowCount = frameFiles.length;
		int outPort = 0;
		int colNum = 0;
		// Each frame file becomes one output row with a single cell holding its bare file name.
		outputFileNamesARR[outPort] = new String[rowCount][];
		for (int row = 0; row < rowCount; row++) {
			outputFileNamesARR[outPort][row] = new String[1];
			outputFileNamesARR[outPort][row][colNum] = sortedFiles[row].getName();
			
		}
		

		
	}
	
	protected void calculateOutputDTS(DataTableSpec[] inSpecs) {
		//setup for TrajectoryExtractFramesNodeModel only one outport
		m_outputColumnsArr = new Vector[m_numOutports];
		m_outputColumnStructsArr = new String[m_numOutports];
		m_redoDataTableSpecArr = new boolean[m_numOutports];
		m_dataColumnSpecCreatorsArr = new Vector[m_numOutports];
		m_dataColumnSpecsArr = new DataColumnSpec[m_numOutports][];
		m_outputDataTableSpecsArr = new DataTableSpec[m_numOutports];

		int outport = 0;

		Vector<NodeUtils.Column> columnVect = new Vector<>();
		// An empty output column name is replaced by the type's default name, which is written
		// back to the field and therefore also saved.
		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
		// Records the input column position for prepareOutput.
		col.replace_input_col = m_columnIndex;
		columnVect.add(col);
		m_outputColumnsArr[0] = columnVect;
		m_outputColumnStructsArr[0] = m_outputColumnStruct;
		for(int i=0; i< m_numOutports; i++) {
			m_dataColumnSpecCreatorsArr[i] = new Vector<>();
		}
		NodeUtils.createDataTableSpec(inSpecs[0], outport, m_outputColumnsArr, m_outputColumnStructsArr, 
				m_dataColumnSpecCreatorsArr, m_dataColumnSpecsArr, m_redoDataTableSpecArr, m_outputDataTableSpecsArr);
		
	}
	
	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
		m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
		// Falls back to column 0 when the validated name is not in the spec.
		if (m_columnIndex < 0)
			m_columnIndex = 0;

		calculateOutputDTS(inSpecs);

		return m_outputDataTableSpecsArr;
	}
	
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) {
        
		// These keys match those read in loadValidatedSettingsFrom. The plugin version is stored
		// so that printPluginVersion can report it on load.
		settings.addString ("column_name", m_columnName);
		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);
		settings.addString(CFG_FRAMES_RANGE, m_framesRange);
		settings.addString(CFG_ASL, m_asl);


		settings.addString("output_type", m_outputType);
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	}
	
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		printPluginVersion(settings);

		// Each group has its own try, so a missing key keeps the field's current value. In the
		// four-key group, one missing key skips every key after it in that group.
		try {
			m_columnName = settings.getString ("column_name");
		} catch( InvalidSettingsException isex ){
			logger.debug(isex.getMessage());
		}
		try {
			m_outputColumnStruct = settings.getString("output_column_struct");
			m_outputType = settings.getString("output_type");
			m_useOutputColumnName = settings.getBoolean("use_output_column_name");
			m_outputColumnName = settings.getString("output_column_name");
		} catch( InvalidSettingsException isex ){
			logger.debug(isex.getMessage());
		}		
		try {
			m_framesRange = settings.getString(CFG_FRAMES_RANGE);
		} catch( InvalidSettingsException isex ){
			logger.debug(isex.getMessage());
		}
		// Only settings that still have frame_frequency are converted, after m_framesRange is
		// read. With frequency 2, "5" becomes "5:2" and "3,7,9" becomes "3".
		try {
			//For previous version of plugin
			int frameFreq = settings.getInt(CFG_FRAME_FREQUENCY);
			if (m_framesRange.contains(",")) {
				//more than one frame
				m_framesRange = m_framesRange.split(",")[0];
			} else {
				m_framesRange = String.format("%s:%s", m_framesRange, frameFreq);
			}
		} catch( InvalidSettingsException isex ){
			logger.debug(isex.getMessage());
		}
		try {
			m_asl = settings.getString(CFG_ASL);
		} catch( InvalidSettingsException isex ){
			logger.debug(isex.getMessage());
		}
	}
	
	/**
	 * Accepts every settings object, because loadValidatedSettingsFrom already tolerates missing
	 * keys.
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		//do nothing
	}
}
