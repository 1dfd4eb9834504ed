/*
 * Runs a residue scanning job for each row of one structure column through an external backend,
 * then returns the per-row result files as a table. configure checks the chosen column and builds
 * the output spec. execute starts a worker thread that writes one input file, an optional
 * mutations file and one command line per row into a job list, then runs cmdRunner.py over that
 * list while a second thread updates the views. After the worker finishes, execute reads the files
 * named <jobname>_<row>-out.maegz (and .log) into the output table. Settings are kept in fields
 * that the load and save methods persist and the worker threads read.
 */
package com.draralin.knime.node.residuescanning;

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
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.knime.core.data.DataCell;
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
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

/**
 * <code>NodeModel</code> for the "Residue Scanning" node.
 */
public class ResidueScanningNodeModel extends SchroNodeModel {

    /**
     * Set in the constructor so the anonymous threads, where this is the Thread, can still reach
     * the node model.
     */
    ResidueScanningNodeModel thisObj=null;
	static String nodeName = "ResidueScanning";
	
	/**
	 * One input and one output port; every per-slot array in execute and configure is sized by
	 * these two constants.
	 */
	private static final int m_numInports = 1;
	private static final int m_numOutports = 1;

	static String[] m_allowedInputTypes = { "Maestro" };
	static String[] m_allowedOutputTypes = { "Maestro" };

	/**
	 * The chosen input column; configure resolves it to m_columnIndex and falls back to index 0
	 * when the name is not found.
	 */
	String m_columnName="";
	int m_columnIndex=0;

	/**
	 * Passed as outColStruct[0] to createDataTableSpec and prepareOutput to decide how the output
	 * column relates to the input column.
	 */
	String m_outputColumnStruct = "Output replaces Input";
	String m_outputType="Maestro";
	boolean m_useOutputColumnName = false;
	/**
	 * When empty, configure and execute fill in the default column name of m_outputType.
	 */
	String m_outputColumnName="";

	static final String CFG_INCLUDE_LOG = "include_log";
	/**
	 * When true, a second Text column named Log is added, filled from the per-row files
	 * <jobname>_<row>.log.
	 */
	boolean m_includeLog=false;
	static final String LOG_COLUMN_NAME = "Log";

    static final String CFG_MUTATIONS = "mutations";
	/**
	 * Base64 text that is written to <jobname>_<row>-mutations.txt for every row when it is not
	 * empty.
	 */
	String m_mutations = ""; 
	static final String MUT_FILE_SUFIX = "-mutations.txt";

	static final String CFG_COMMAND_ARGS = "command_args";
	/**
	 * Backend arguments from the settings panel; execute refuses to run while this is empty, and
	 * its job name option is the placeholder that is rewritten for each row.
	 */
	String m_commandArgs="";
	static String CFG_NJOBS = "njobs";
    // We only use -HOST for njobs.
	public int m_njobs = MyHostChooserPanel.getNumberOfJobsFromHostString(m_hostname);
    static String CFG_NJOBS_HAS_BEEN_SET = "njobs_has_been_set";
    boolean m_hasNjobsSet = false;
	/**
	 * Program placed before the arguments, unless those already start with a quoted ${DRARALIN}
	 * path.
	 */
	public static final String BACKEND = BackendConstants.prefixDollarDraralinRun("residue_scanning_backend.py");
	static final String FLOWVAR_PREFIX = "ResidueScanning";
	/**
	 * Preferred job name option; getCmdJobname falls back to the lowercase -jobname.
	 */
	private static final String JOB_OPTION = "-JOBNAME";

	/**
	 * One-element array so the watcher thread can be held and cleared from inner classes and
	 * handed to prepareOutput; null when no watcher is running.
	 */
	Thread[] m_thread = new Thread[1];


	/**
	 * Constructor for the node model.
	 */
	protected ResidueScanningNodeModel(int num_views) {
		// one incoming port and one outgoing port is assumed
		super(m_numInports, m_numOutports, num_views);

		m_thread[0] = null;
    thisObj=this;
		logger = NodeLogger.getLogger(ResidueScanningNodeModel.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		// Order: check prerequisites, build the job list and run it on a worker thread, wait, then
		// turn the result files into the output table.
		checkLicense();
		checkDraralin();
		clearAllViews();
		
		// Without saved arguments there is no job name placeholder to rewrite, so no per-row
		// command could be built.
		if (m_commandArgs.isEmpty()) {
			String message = "Command is empty." +
					" Node must be configured at least once, through the Residue"+
					" Scanning python panel, by clicking Settings button.";
			throw new Exception( message ); 
		}
		pushFlowVariableString("backend", BACKEND );

		// store the reference to the current execution context in a member
		// variable to send progress updates to the progress monitor in the UI
		m_exec = exec;

		// Set up Jobname and job structure
        String jobname = getJobName(nodeName + "_");
    
        // Every file registered with this object is removed by cleanup() when the plugin is set to
        // delete temp files.
        m_tempFileObj = new SchrodTempFile(jobname, logger);
		m_tempDir = m_tempFileObj.getTempDir();
		final Map<String, FlowVariable> flowVariableMap = getFlowVariables();

		final Thread execThread = createExecThread(inData,
													  m_columnIndex,
													  m_tempDir,
													  jobname,
													  m_tempFileObj.getFiles(),
													  FLOWVAR_PREFIX,
													  flowVariableMap);
		setStatus(Status.RUNNING);


		// executing process thread
		{
			execThread.start();
			m_stopThread[0] = false;

			// Watcher runs alongside the worker and follows its progress for the views.
			m_thread[0] = new Thread() {
				@Override
				public void run() {
					waitForExecThreadAndUpdateViews(execThread, m_tempDir);
				}
			};
			m_thread[0].start();

			try {
				// Blocks until the whole external run ends; any throwable from join is ignored so
				// the view update and the cancel check below still run.
				execThread.join();
			} catch (Throwable t) {
			}

			m_thread[0] = null;
			checkAndUpdateViews();
			// The worker cannot throw into this thread, so a cancel is seen only through this
			// flag, which it sets before stopping.
			if (m_isCanceled) {
				m_tempFileObj.cleanupReaders();
				closeAllViewStreams();
				if (DraralinUIPlugin.deleteTempFiles()) {
					m_tempFileObj.cleanup();
				}
				beforeCanceledException();
				throw new Exception("Canceled");
			}
		}

		// get processing plant and output cell for each output slot
		Vector<NodeUtils.Column> columnVect;
		@SuppressWarnings("unchecked")
		Vector<NodeUtils.Column>[] outputColumns = new Vector[m_numOutports];
		{
			// Output Column 0
			columnVect = new Vector<NodeUtils.Column>();
            if (m_outputColumnName.isEmpty()) m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
			NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
			// The result column takes the place of the input column at m_columnIndex.
			col.setReplaceInputColumn(m_columnIndex);
			columnVect.add(col);

			if (m_includeLog) {
				col = new NodeUtils.Column(LOG_COLUMN_NAME, "Text");
				columnVect.add(col);
			}

			outputColumns[0] = columnVect;
		}

		// Setup variables array needed by prepareOutput
		boolean forEachRow = true;
		// Row count is narrowed to int; the file name arrays below use it as their length.
		int rowCount=(int) inData[0].size();
		String[][][] outputFileNamesARR = new String[m_numOutports][][];
		for (int outSlot = 0; outSlot < m_numOutports; outSlot++) {
			outputFileNamesARR[outSlot] = new String[rowCount][];
			// Names are built for every row, including rows the worker skips for a missing cell.
			// For row index 0 and job name J: J_1-out.maegz and J_1.log, matching the 1-based
			// names the worker gives each row's job.
			for (int row = 0; row < rowCount; row++) {
			    int rowNum=row+1;
			    int numColumns = outputColumns[outSlot].size();
				outputFileNamesARR[outSlot][row] = new String[numColumns];
			    for (int column = 0; column < numColumns; column++) {
	    			if (column == 0) {
		    			// outputText column
	    				File outFile = new File(m_tempDir, jobname + "_" + rowNum + "-out.maegz");
		    			// Registered so the result file is deleted with the other temp files.
		    			m_tempFileObj.addFile( outFile );
	    				outputFileNamesARR[outSlot][row][column] = outFile.getName();
	    			}
	    			else if (column == 1) {
	    				// LOG column
	    				outputFileNamesARR[outSlot][row][column] = jobname + "_" + rowNum + ".log";
	    			} 
	       		}
			}
		}

		// update our DataTableSpecs
		String[] outColStruct = new String[m_numOutports];
		outColStruct[0] = m_outputColumnStruct;
	
		boolean[] redoDataTableSpec = new boolean[m_numOutports];
		BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];
		@SuppressWarnings("unchecked")
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[m_numOutports];
		for (int i = 0; i < m_numOutports; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		// Fills one column spec creator per output column and sets redoDataTableSpec for each
		// slot.
		NodeUtils.createDataTableSpec(inData, m_numOutports,
				outputColumns, outColStruct, dataColumnSpecCreators,
				redoDataTableSpec);

		BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
				dataColumnSpecCreators, exec);

		logger.info("Preparing output");
		String[] viewText = new String[1];
		viewText[0] = "";
		boolean[] viewShouldLogOnError = new boolean[m_numOutports];
		boolean[] hasErrorsForLine = new boolean[m_numOutports];
		boolean groupOutput = true;
		
		// A cancel is reported as "Canceled"; any other failure sets ERROR and is rethrown. Readers,
		// view streams and temp files are released on both paths.
		try {
			// prepareOutput reads each row's listed files from m_tempDir and adds one row per
			// input row to bdc.
			for (int outSlot = 0; outSlot < m_numOutports; outSlot++) {
				NodeUtils.prepareOutput(inData, allColumnSpecs,
						dataColumnSpecCreators, redoDataTableSpec,
						forEachRow,
						outSlot, outputColumns, outColStruct, null,
						outputFileNamesARR, m_tempDir, m_tempFileObj.getReaders(),
						m_tempFileObj.getFiles(), m_thread, exec,
						null, true,
						logger, viewShouldLogOnError, viewText,
						hasErrorsForLine, bdc);
			}
		} catch (OutOfMemoryError omex) {
			logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
			releaseRunResources();
			setStatus(Status.ERROR);
			beforeCanceledException();
			throw omex;
		} catch (CanceledExecutionException ceex) {
			logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
			releaseRunResources();
			setStatus(Status.CANCELLED);
			beforeCanceledException();
			throw new Exception("Canceled");
		} catch (Exception ex) {
			logger.error("Exception: Message='" + ex.getMessage() + "'");
			releaseRunResources();
			setStatus(Status.ERROR);
			beforeCanceledException();
			throw ex;
		}

		// Drops the flow variables with this node's prefix that were used while running.
		resetFlowVariables(FLOWVAR_PREFIX);

		// Builds the final BufferedDataTables from the filled containers.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec,
				allColumnSpecs, dataColumnSpecCreators, exec);

		m_tempFileObj.cleanupReaders();
		closeAllViewStreams();
		// Same cleanup as releaseRunResources, done on the success path after the tables are
		// complete.
		if (DraralinUIPlugin.deleteTempFiles()) {
			m_tempFileObj.cleanup();
		}
		exec.setProgress(1.0, "Finished");
		setStatus(Status.FINISHED);
		m_exec = null;
		return outputBT;
	}

	
	/**
	 * Closes open readers and view streams, then deletes the temp files when the plugin setting
	 * asks for it; used by every failure path of output preparation.
	 */
	private void releaseRunResources() {
		m_tempFileObj.cleanupReaders();
		closeAllViewStreams();
		if (DraralinUIPlugin.deleteTempFiles()) {
			m_tempFileObj.cleanup();
		}
	}

	/**
	 * Builds, but does not start, the worker thread. All exceptions inside it are logged and not
	 * rethrown, so execute learns of a cancel only through m_isCanceled and of a failure only
	 * through missing output files.
	 */
	private final Thread createExecThread(final BufferedDataTable[] inData,
            final int columnIndex,
            final File tmpDirFile, final String jobname,
            final List<File> allTempFiles, final String flowVariablePrefix, final Map<String,FlowVariable> flowVariableMap) {

		Thread execThread = new Thread () {
			public void run() {
				try {

					Process proc = null;

					logger.info("Starting to execute " + inData[0].size() + " Rows...");
    				long startTime1 = System.currentTimeMillis();
			
					File jobListFile = new File (tmpDirFile, jobname + "_joblist.cmd");
					// The absolute job list path is published on the node model.
					thisObj.joblist_filename=jobListFile.getAbsolutePath();
					allTempFiles.add( jobListFile );
					// Closed in the finally block before cmdRunner.py is started, so every command
					// line is flushed to disk first.
					FileWriter jobListFW = new FileWriter(jobListFile);
					try {

					// The type of the input column decides the file extension and how each cell is
					// written.
					TypeObject inTypeObj = TypeObject.get(inData[0].getDataTableSpec().getColumnSpec(columnIndex).getType());
					String inExt = inTypeObj.getExt();
					NodeUtils.TypeEnum inTypeEnum = inTypeObj.getTypeEnum();

					// The job name is taken once from the saved arguments; it is the placeholder
					// replaced in every row's command.
					String cmdJobname = getCmdJobname(m_commandArgs);
					// Without an explicit job count, it follows the current host string.
					if (m_hasNjobsSet==false) m_njobs = MyHostChooserPanel.getNumberOfJobsFromHostString(m_hostname);

					// When the arguments already start with a quoted ${DRARALIN} path, the
					// backend prefix is left out so the program is not named twice.
					String backend = m_commandArgs.trim().startsWith("\"${DRARALIN}")? "" : BACKEND;
					// For example, with 4 jobs the template reads "<backend> <args> -HOST <host>
					// -NJOBS 4".
					String origCommand = String.format("%s %s -HOST %s -NJOBS %s",
                                    backend,
                                    m_commandArgs,
                                    JobHostManager.prepareHostString(m_hostname),
                                    m_njobs);

					int rowNumber=1;
					RowIterator rowIter = inData[0].iterator();
					// rowNumber advances on skipped rows too, so row N always maps to the names
					// <jobname>_N that execute expects.
					while (rowIter.hasNext()) {
						DataRow currentRow = rowIter.next();
						DataCell currentCell = currentRow.getCell(columnIndex);	
						if (currentCell.isMissing()) {
						  logger.info("Skipping row '" + rowNumber + "' - empty cell found");
						  rowNumber++;
						  continue;
						}

						String jobnameForRow = jobname + "_" + rowNumber;
						long startTime2 = System.currentTimeMillis();

						File inputFile = new File (tmpDirFile, jobnameForRow + inExt);		
						allTempFiles.add(inputFile);
						logger.info("Preparing input file '" + inputFile.getAbsolutePath() + "'");
						long startTime3 = System.currentTimeMillis();
						// Writes the cell to this row's input file; cmdRunner later runs in
						// tmpDirFile, where this file lives.
						MAEFileUtils.writeInputFileForCell(inputFile,
								inTypeEnum, currentCell, -1, rowNumber, currentRow);
						logger.info("Finished preparing file time "
								+ getElapsedTime(startTime3));
                                 
                        // Create Mutations File, if necessary
                        File mutFile = new File(tmpDirFile, jobnameForRow+MUT_FILE_SUFIX);
                        // The File object always exists, but it is written only when mutations
                        // were configured.
                        if (!m_mutations.isEmpty()) {
                                MAEFileUtils.writeBase64StringToFile(mutFile, m_mutations);
                        }

                                String command = origCommand;
						// With arguments "-JOBNAME rs rs.maegz" and row 3 of job J, rs.maegz
						// becomes J_3.maegz and every other rs becomes J_3, so a reference to
						// rs-mutations.txt points at this row's mutation file.
						command=processCommandForJobname(command, inputFile.getName(), cmdJobname, jobnameForRow);
						// Process flowvar in commands
						boolean optionsFromColumn[] = new boolean[1];
						boolean logFlowVars = false;
						// Flow variable substitution is logged only for the first row to keep the
						// log short.
						if (rowNumber == 1) logFlowVars = true;
						command = NodeUtils.parseCmdForFlowVariables(flowVariableMap, inData[0], currentRow, rowNumber, tmpDirFile, jobnameForRow, optionsFromColumn, command.trim(), flowVariablePrefix, logger, nodeName, logFlowVars, " ");

						// One command line per non-missing row; cmdRunner.py runs the lines of
						// this file.
						jobListFW.write(command);
						jobListFW.write(MAEFileUtils.newline);
						logger.info("command='" + command + "'");
						logger.info("Row #" + rowNumber + " completed in " + getElapsedTime(startTime2));

						// Stop preparing rows as soon as the user cancels
						boolean isCancelled = false;
						try {
							// Checked after each row is written, so a cancel stops input
							// preparation between rows.
							m_exec.checkCanceled();
						} catch (CanceledExecutionException cee) {
							isCancelled = true;
						}
						if (isCancelled) {
							m_isRunning = false;
							m_status = "Canceled";
							m_isCanceled = true;
							notifyViews(this);
							beforeCanceledException();
							// Caught by the handler below and only logged; the flags set above
							// tell execute to stop.
							throw new InterruptedException("Canceled");
						}
						rowNumber++;
					} //row
					} finally {
						jobListFW.close();
					}

					// Started before the process exists; it gets the cmdRunnerProc array, which is
					// filled once exec returns.
					m_cmdRunnerStopThread[0] = new Thread() {
						public void run() {
							MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(thisObj, logger, m_cmdRunnerStdOut, m_exec, tmpDirFile, jobname, cmdRunnerProc, true);
						}
		                        };	
                    m_cmdRunnerStopThread[0].start();


					String[] cmdline = new String[1];

					// Runs cmdRunner.py on the same host string, with a status file named
					// <jobname>.status relative to the working directory.
					cmdline[0] = MAEFileUtils.DRARALIN_RUN + " -HOST " + 
							JobHostManager.prepareHostString(m_hostname) + 
							" " + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") +
							MAEFileUtils.separator + "cmdRunner.py --debug --status-file=" + jobname + ".status " +
							jobListFile.getAbsolutePath();
					// Makes sure cmdRunner.py exists in the script temp location before it is
					// launched.
					MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);

					logger.info("cmdline[0]='" + cmdline[0] + "'");

					// tmpDirFile is the working directory, so the relative file names in the job
					// list and status file resolve there.
					proc = MAEFileUtils.exec(cmdline[0], null, tmpDirFile);
                    cmdRunnerProc[0] = proc;
					MAEFileUtils.logAndWaitForProc(logger, proc, m_exec, true);
					try { 
                        cmdRunnerProc[0].waitFor();
                    } catch(Exception e) {
                    }
                    // Clears the shared cmdRunner state once the process has ended.
                    m_cmdRunnerStdOut = null;
                    m_cmdRunnerStopThread[0] = null;

					logger.info("All Rows Completed Total time: "
							+ getElapsedTime(startTime1));

					m_allProcs.add(proc);

				} catch (IOException ioe) {
					ioe.printStackTrace();
					logger.warn(ioe.getMessage());
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					logger.warn(ie.getMessage());
				} catch (Exception ex) {
					ex.printStackTrace();
					logger.warn(ex.getMessage());
				}

			}
		};

		return execThread;
	}


    /**
     * Reads the value of -JOBNAME, else of -jobname; returns null when neither option appears.
     */
    private static String getCmdJobname(String command) {
        SCommand sCmd = new SCommand(command);
        if (sCmd.hasOption(JOB_OPTION)) {
            return sCmd.getOption(JOB_OPTION);
        }
        String oldJobOption = "-jobname";
        if (sCmd.hasOption(oldJobOption)) {
            return sCmd.getOption(oldJobOption);
        }
        return null;
    }

	/**
	 * Passing an empty old job name makes the four-argument form read the job name from the
	 * command itself.
	 */
	protected static String processCommandForJobname(String command,
			String inputFile, String newJobname) throws Exception {
        String oldJobname = "";
        return processCommandForJobname(command, inputFile, oldJobname, newJobname);
    }
	protected static String processCommandForJobname(String command,
			String inputFile, String oldJobname, String newJobname) throws Exception {
		String modifiedCommand = command;
		String cmdJobname = oldJobname;
		// With no job name given and none in the command there is nothing to replace, so this
		// throws.
		if (cmdJobname == null || cmdJobname.isEmpty()) {
		    cmdJobname = getCmdJobname(command);
            if (cmdJobname == null) {
                throw new Exception("Could not get jobname from command");
            }
        }

		// replace the first instance of jobname.maegz with inputFile
		String placeholderString = cmdJobname + ".maegz";
		// replaceFirst treats the placeholder as a regular expression, and only the first match
		// becomes the input file name.
		modifiedCommand = modifiedCommand.replaceFirst(placeholderString, inputFile);

		// replace all remaining instances of the jobname
		placeholderString = cmdJobname;
		// A plain substring replace; it also changes the job name where it appears inside longer
		// tokens.
		modifiedCommand = modifiedCommand.replace(placeholderString, newJobname);

		return modifiedCommand;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		// Check for enabled Hosts List and get a valid one from it
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		// Checks the column against the allowed types and resolves its index, with 0 when the name
		// is missing.
		int inport = 0;
		m_columnName = validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);
		m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
		if (m_columnIndex < 0) {
			m_columnIndex = 0;
		}

		// get processing plant and output cell for each output slot
		Vector<NodeUtils.Column> columnVect;
		@SuppressWarnings("unchecked")
		Vector<NodeUtils.Column>[] outputColumns = new Vector[m_numOutports];
		int outport = 0;
		{
			// Output Column 0
			columnVect = new Vector<NodeUtils.Column>();
			if (m_outputColumnName.isEmpty()) m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
			NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
			// Same replacement rule as in execute, set here through the field.
			col.replace_input_col = m_columnIndex;
			columnVect.add(col);

			if (m_includeLog) {
				NodeUtils.Column col1 = new NodeUtils.Column(LOG_COLUMN_NAME, "Text");
				columnVect.add(col1);
			}

			outputColumns[outport] = columnVect;
		}
		// update our DataTableSpecs
		String[] outColStruct = new String[m_numOutports];
		outColStruct[0] = m_outputColumnStruct;

		boolean[] redoDataTableSpec = new boolean[m_numOutports];
		@SuppressWarnings("unchecked")
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[m_numOutports];
		for (int i = 0; i < m_numOutports; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		// This overload takes one input spec and an output slot index and fills the creators for
		// that slot.
		NodeUtils.createDataTableSpec(inSpecs[inport], outport, outputColumns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);

		DataTableSpec dts[] = new DataTableSpec[m_numOutports];
		DataColumnSpec dataColumnSpecs[] = new DataColumnSpec[dataColumnSpecCreators[outport].size()];
		int index=0;
		// The spec is assembled here rather than in a container, since configure only returns
		// specs.
		for (DataColumnSpecCreator dcsc : dataColumnSpecCreators[outport]) {
			dataColumnSpecs[index++] = dcsc.createSpec();
		}
		dts[outport] = new DataTableSpec(dataColumnSpecs);

		return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		printPluginVersion(settings);

		// Each setting is read in its own try, so a missing key keeps that field's current value
		// and the other settings still load.
		try {
			m_columnName = settings.getString("column_name");
		} catch(InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_outputColumnStruct = settings.getString("output_column_struct");
		} catch(InvalidSettingsException isex) {
			isex.printStackTrace();
		}

		try {
			m_outputType = settings.getString("output_type");
			m_useOutputColumnName = settings.getBoolean("use_output_column_name");
			m_outputColumnName = settings.getString("output_column_name");
		} catch(InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
		} catch(InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_commandArgs = settings.getString(CFG_COMMAND_ARGS);
		} catch(InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		// Mutations may be saved as a string or as a byte array; the byte array is converted to
		// the base64 string that the worker expects.
		try {
			m_mutations = settings.getString(CFG_MUTATIONS);
		} catch(InvalidSettingsException isex) {
			try {
				byte[] mutations = settings.getByteArray(CFG_MUTATIONS);
				m_mutations = MAEFileUtils.stringTobase64String(new String(mutations));
			} catch (InvalidSettingsException isex1) {
				logger.debug(isex.getMessage());
			}
		}

        try {
            m_hostname = settings.getString("hostname");
            // The loaded host string is checked against the enabled hosts.
            m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
        } catch (Exception hex) {
            logger.warn(hex.getMessage());
        }

        // If CFG_NJOBS is present but the flag key is missing, m_njobs is already updated while
        // m_hasNjobsSet keeps its previous value.
        try {
            m_njobs = settings.getInt(CFG_NJOBS);
            m_hasNjobsSet = settings.getBoolean(CFG_NJOBS_HAS_BEEN_SET);
        } catch (Exception ex) {
            // Ignore - CFG_NJOBS may not have been set.
            // Leave the default, which is derived from the host string.
        }

	}

	/**
	 * {@inheritDoc}
	 */
	@Override	 
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Save user settings to the config object.

		// Settings set dialog
		settings.addString("column_name", m_columnName);
		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);	
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);
		
		settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);

		// Always saved as a string, so the byte array branch of loading applies only to settings
		// stored in that older form.
		settings.addString(CFG_MUTATIONS, m_mutations);
		settings.addString(CFG_COMMAND_ARGS, m_commandArgs);
        
        settings.addString("hostname", m_hostname);
		settings.addInt(CFG_NJOBS, m_njobs);
        settings.addBoolean(CFG_NJOBS_HAS_BEEN_SET, m_hasNjobsSet);
        
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
	throws InvalidSettingsException {
	    // Every setting has a default and loading tolerates missing keys, so no check is done
	    // here.
	    logger.debug("Nothing to validate for this node, as we have defaults for all settings");
	}
}
