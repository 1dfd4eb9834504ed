/*
 * Runs a KNIME node that drives the Maestro program over a line-based TCP socket on the local
 * machine. configure works out whether the optional input is connected and builds the output table
 * spec; execute needs those arrays. Unless an existing session is chosen, execute starts Maestro
 * with a startup command file. It then waits for a port file, connects, writes the input files and
 * runs a HELO/EXEC/CMDS exchange, once or once per row. It then sends BYE, joins the helper
 * threads and reads the output files into the result table. The process thread and the waiting
 * loops share m_isMaestroExited, and every request goes through m_clientSocket.
 */
package com.draralin.knime.node.knimemaestroconnector;

import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.GlobalConstants;
import com.draralin.knime.util.GlobalUtils;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.Socket;
import java.util.HashMap;
import java.util.Vector;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * The node has one input port, which can be left unconnected, and one output port; configure
 * treats a null inSpecs[0] as a disconnected input.
 */
public class KnimeMaestroNodeModel extends SchroNodeModel {

	/**
	 * Holds this model so the anonymous process thread in execute can pass it to ViewData.
	 */
	KnimeMaestroNodeModel thisObj = null;
	final static String nodeName = "KnimeMaestroConnector";
	/**
	 * Static, so it is shared by every instance in the JVM: loadValidatedSettingsFrom overwrites
	 * it with any non-empty loaded port, and later instances start m_maestroPort from that value.
	 */
	static String defaultPort = "8001";
	final static String localhost  = "127.0.0.1";
	static int nodeCount = 1;

	/**
	 * Passed to validateSpecs in configure and to NodeUtils.prepareFileFromColumn to limit which
	 * column types are accepted as input.
	 */
	static String[] m_allowedInputTypes = { "Maestro", "Sdf", "Mol2", "CMS" };
	static String[] m_allowedOutputTypes = { "Maestro", "Sdf", "Mol2", "Smarts", "String", "Hypothesis .phypo" };

	String m_columnName = "";
	int m_columnIndex = 0;

	static final String CFG_IS_INPUT_AVAILABLE = "is_input_available";
	boolean m_isInputAvailable = true;

	/**
	 * Copied into m_outputColumnStructsArr[0] by calculateOutputDTS, which replaces it with
	 * "Output only" for hypothesis output or a disconnected input.
	 */
	String m_outputColumnStruct = "Output replaces Input"; // this column save (would) replace the m_columnName of the structure column.

	String m_outputType = "Maestro";
	boolean m_useOutputColumnName = false; 
	String m_outputColumnName = "";

	/**
	 * These per-port arrays stay null until calculateOutputDTS sizes them to one entry; execute
	 * reads them, so configure must run first.
	 */
	Vector<NodeUtils.Column>[] m_outputColumnsArr = null;
	String[] m_outputColumnStructsArr = null;

	boolean[] 					m_redoDataTableSpecArr = null;
	Vector<DataColumnSpecCreator>[] m_dataColumnSpecCreatorsArr = null;
	DataColumnSpec[][] 			m_dataColumnSpecsArr = null;
	DataTableSpec[] 			m_outputDataTableSpecsArr = null;

	/**
	 * The first four modes are handled as a single job on the whole column; any other mode makes
	 * execute talk to Maestro once per input row.
	 */
	static final String MODE_EXISTING = "Existing Maestro session";
	static final String MODE_ALL_ENTRIES = "All entries";
	static final String MODE_SELECTED_ENTRIES = "Selected entries";
	static final String MODE_PHASE_HYPOTHESIS = "Phase Hypothesis";

	static final String MODE_ATOM_SELECTION_LIST =  "Atom selection (as List)";
	static final String MODE_ATOM_SELECTION_NAMES = "Atom selection (as Names)";
	static final String MODE_ATOM_SELECTION_ASL =   "Atom selection (as ASL)";
	static final String MODE_ATOM_SELECTION_SMARTS = "Atom selection (as SMARTS)";

	static final String MODE_RESIDUE_SELECTION_LIST = "Residue selection (as List)";
	static final String MODE_RESIDUE_SELECTION_ASL =  "Residue selection (as ASL)";

	static final String[] m_modes = new String[] { MODE_EXISTING, MODE_ALL_ENTRIES, MODE_SELECTED_ENTRIES, MODE_PHASE_HYPOTHESIS,
														  MODE_ATOM_SELECTION_LIST, MODE_ATOM_SELECTION_NAMES, MODE_ATOM_SELECTION_ASL, MODE_ATOM_SELECTION_SMARTS,
														  MODE_RESIDUE_SELECTION_LIST, MODE_RESIDUE_SELECTION_ASL };

	static final String CFG_MODE = "mode";
	/**
	 * Sent inside single quotes in every HELO request, so the server sees the exact display
	 * string.
	 */
	public String m_mode = MODE_ALL_ENTRIES;

	static final String CFG_CMD_LINE = "cmd_line";
	public String m_cmdLine = "";

	static final String CFG_MAESTRO_PORT = "maestro_port";
	/**
	 * Used as the connection port only in existing-session mode, or when a launched Maestro never
	 * writes its port file.
	 */
	public String m_maestroPort = defaultPort;

	static final String CFG_NODE_ID = "node_id";
	/**
	 * In per-row mode the row number is appended, e.g. row index 2 gives the id followed by "_3";
	 * the server may also answer HELO with a replacement id.
	 */
	public String m_nodeId = "KNIME_Maestro_Connector";
	
	static final String CFG_RUN_INTERACTIVELY = "run_interactively";
	/**
	 * When false, AUTO_SEND_COMMAND is appended to the command script, and the node may run where
	 * AWT is headless.
	 */
	public boolean m_runInteractively = true;
	
	/**
	 * Set by the process thread when Maestro ends or fails to start; both the port-file wait and
	 * the reply wait in communicateWithServer stop on it.
	 */
	boolean m_isMaestroExited = false;

    public Socket m_clientSocket = null;
    
    /**
     * Wrapped in line separators so the builtin call lands on its own line after whatever the user
     * typed in m_cmdLine.
     */
    public static final String AUTO_SEND_COMMAND = GlobalConstants.LINE_SEPARATOR + "pythonrunbuiltin KNIME_maestro_connector.send" + GlobalConstants.LINE_SEPARATOR;

	static final int m_numInports = 1;
	static final int m_numOutports = 1;
	static final int OPTIONAL_PORT = 1;

	/**
	 * With the pre-decrement loop in execute, 120 attempts give at most 119 one-second sleeps.
	 */
	static final int PORT_FILE_READ_ATTEMPTS = 120; // say, 2 mins!
	static final int PORT_FILE_READ_DELAY = 1; // 1 sec

	/**
	 * Single slot holding the view-updating thread, handed to NodeUtils.prepareOutput; it is reset
	 * to null once joined.
	 */
	Thread[] m_thread = new Thread[1];
	
	/**
	 * Constructor for the node model.
	 */
	protected KnimeMaestroNodeModel(int numViews) {
		// Builds one input port, with OPTIONAL_PORT passed in the optional-port list, and one
		// output port.
		super(SchroNodeModel.createPorts(m_numInports, new int[] { OPTIONAL_PORT }), SchroNodeModel.createPorts(m_numOutports, new int[0]), numViews);
		m_thread[0] = null;
		thisObj = this;
		logger = NodeLogger.getLogger(KnimeMaestroNodeModel.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {

		// check to see if the node is allowed to run in headless mode
		if( GlobalUtils.hasDisplay() && 
		  ( !GraphicsEnvironment.isHeadless() || !m_runInteractively ) 
		)
		{
		
			// This branch runs only with a display and when AWT is not headless or the node is not
			// interactive; otherwise the else branch returns an empty table with a warning.
			checkDraralin();
	
			final File tempDir = getTempDir();
			String jobname;
	
			clearAllViews();
	
			Vector<File> allTempFiles = new Vector<File>();
			Vector<Reader> allTempReaders = new Vector<Reader>();
			BufferedDataTable[] outputBT;
	
			// Every temporary name derives from this prefix (.cmd, _script.cmd, .port, _N inputs,
			// -out outputs), which lets cleanup delete all files starting with it.
			jobname = getJobName("KnimeMaestroConnector_");
	
			m_exec = exec;
			// The "-c" option and the startup file are appended further down, before
			// execThread.start(), so the process sees the full command line.
			final SCommand command = BackendConstants.defaultMaestroCommand(GlobalUtils.isBatchMode());

			// execute Maestro jobserver
				m_isMaestroExited = false;
				// Starts Maestro in the temp directory and registers the process and a
				// stdout/stderr view. It blocks until the process ends, then sets
				// m_isMaestroExited; an InterruptedException leaves the flag unset.
				final Thread execThread = new Thread() {
					public void run() {
						try {
							Process proc = null;
							ViewData vData = null;
							proc = command.exec(tempDir);
							m_allProcs.add(proc);
							vData = new ViewData(thisObj, m_viewSource.STDOUTERR, m_viewDest.NODEVIEW, proc, 0);
							m_views.add(vData);
							proc.waitFor();
							m_isMaestroExited = true;
						} catch (IOException ioe) {
							ioe.printStackTrace();
							m_isMaestroExited = true;
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
	
					}
				};
	

	    		
				// Starts as the configured port; a launched Maestro replaces it through the first
				// line of its port file.
				String port = m_maestroPort;
				// In existing-session mode no process is started and no startup file is written;
				// the socket goes straight to m_maestroPort.
				if (!m_mode.equals(MODE_EXISTING)) {
					
					// keep Maestro from saving preferences or the scratch project, and quit without confirmation
					StringBuilder defaultCommands = new StringBuilder();
					defaultCommands.append("prefer writepreferencesonexit=false" + GlobalConstants.LINE_SEPARATOR);
					defaultCommands.append("prefer savescratchproject=false" + GlobalConstants.LINE_SEPARATOR);
					defaultCommands.append("quit confirm=false" + GlobalConstants.LINE_SEPARATOR);
		    		
					// Makes the temp directory Maestro's working directory for the launched
					// session.
					defaultCommands.append(String.format("changedirectory \"%s\" \n", tempDir.getAbsolutePath()));
	
		    		// prepare other commands
		    		File tmpCmdFile = new File(tempDir, jobname + ".cmd");
		    		allTempFiles.add(tmpCmdFile);
		    		
		    		FileWriter fwCmd = new FileWriter(tmpCmdFile);
		    		fwCmd.write(defaultCommands.toString());
					
		    		// Passes jobname to the connector panel; the wait loop below looks for jobname
		    		// + ".port" in the temp directory.
		    		fwCmd.write("pythonrunbuiltin KNIME_maestro_connector.panel " + jobname + GlobalConstants.LINE_SEPARATOR); // port_file_id
		    		fwCmd.close();
		    		
					// Must be added before execThread.start(), because command.exec runs inside
					// that thread.
					command.add("-c"); command.add(tmpCmdFile.getAbsolutePath());
					
					setStatus(Status.RUNNING);
					execThread.start();
		
					// Clears the stop flag so the view thread keeps updating until the process
					// thread finishes.
					m_stopThread[0] = false;
					m_thread[0] = new Thread() {
						public void run() {
							waitForExecThreadAndUpdateViews(execThread, tempDir);
						}
					};
		
					m_thread[0].start();
					
					File portFile = new File(tempDir, jobname + ".port");

					BufferedReader portReader = null;
		
					// Deleting any stale file first means exists() below only reflects the file
					// written by this run.
					portFile.delete();
					int numAttempts = PORT_FILE_READ_ATTEMPTS; // 120 x 1 sec
					// Stops at whichever comes first: the attempt limit, the port file appearing
					// or Maestro exiting.
					while (--numAttempts > 0 && !portFile.exists() && !m_isMaestroExited) {
						Thread.sleep(1000 * PORT_FILE_READ_DELAY);
						logger.debug("Waiting 1 sec for the port file");
					}
		
					// If the file never appears, port keeps m_maestroPort and the connection is
					// tried anyway, failing with the logged error if nothing listens.
					if (portFile.exists()) {
						portReader = new BufferedReader(new FileReader(portFile));
						// Only the first line is used; an empty file gives null, and
						// Integer.parseInt then throws NumberFormatException, which the
						// IOException handler below does not catch.
						port = portReader.readLine(); // just read the first line
						portReader.close();
					}
				}

				try {
					m_clientSocket = new Socket(localhost, Integer.parseInt(port));
				} catch (IOException ioex) {
		            logger.error("Could not connect to server at port: " + port +
		            		". Please check if the Maestro is running at the " +
		            		"specified port. " + ioex);
		            throw ioex;
		        }
	
				// The protocol is one println per request, flushed automatically, and one line per
				// reply.
				BufferedReader maestroReader = new BufferedReader(new InputStreamReader(m_clientSocket.getInputStream()));
				PrintWriter sendCmd = new PrintWriter(m_clientSocket.getOutputStream(), true);
				
		        boolean forEachRow = true;
				if (m_mode.equals(MODE_ALL_ENTRIES) ||
					m_mode.equals(MODE_SELECTED_ENTRIES) ||
					m_mode.equals(MODE_EXISTING) ||
					m_mode.equals(MODE_PHASE_HYPOTHESIS)
				){
					forEachRow = false;
				}
	
				File inputFile = null;
	
				HashMap<String, String> keyToTitle = null;
	
				// populate output columns
				String outExt = TypeObject.get(m_outputType).getExt();
				// Hypothesis output is exchanged as a .mae file, not with the type's own
				// extension.
				if (m_outputType.equals("Hypothesis .phypo")) outExt = ".mae";
	
				String inExt = "";
				if (m_isInputAvailable) {
					// m_columnIndex comes from configure, so the input column's type decides the
					// extension of the files written.
					DataType inDataType = inData[0].getDataTableSpec().getColumnSpec(m_columnIndex).getType();
					TypeObject tObj = TypeObject.get(inDataType);
					inExt = tObj.getExt();
		
					// Only single-file mode gets a map; prepareFileFromColumn fills it and
					// prepareOutput reads it, while per-row mode passes null.
					if (!forEachRow) keyToTitle = new HashMap<String, String>();
		
					prepareInputFiles(tempDir, jobname, forEachRow, inExt, tObj.getTypeEnum(), allTempFiles, inData[0], keyToTitle);
				}
	
				File cmdScriptFile = null;
				// In non-interactive mode the appended send command makes the script non-empty, so
				// CMDS is always issued there.
				String cmdScript = ( m_runInteractively ) ? m_cmdLine : m_cmdLine + AUTO_SEND_COMMAND;
				// A blank interactive command line leaves cmdScriptFile null, and
				// communicateWithServer then skips CMDS.
				if (!cmdScript.trim().isEmpty()) {
					// prepare other commands
		    		cmdScriptFile = new File(tempDir, jobname + "_script.cmd");
		    		allTempFiles.add(cmdScriptFile);
		    		
		    		FileWriter fwCmdScript = new FileWriter(cmdScriptFile);
		    		fwCmdScript.write(cmdScript + GlobalConstants.LINE_SEPARATOR);
		    		fwCmdScript.close();
				}
				
				// sample protocol for processed output: putting restrictions on node id format: the node will fail
				// if there are spaces or other separators in the node ID.
				File outputFile = null;
				String currentNodeId = "";
				if (forEachRow && m_isInputAvailable) {
					// Names must match prepareInputFiles, which numbers rows from 1: row index 0
					// uses jobname_1 + inExt as input and jobname-out_1 + outExt as output.
					for (long row = 0; row < inData[0].size(); row++) {
						inputFile  = new File(tempDir, jobname + "_" + (row+1) + inExt);
						outputFile = new File(tempDir, String.format("%s-out_%d%s", jobname, row+1, outExt) );
						currentNodeId = m_nodeId + "_" + (row+1);
		
						communicateWithServer(maestroReader, sendCmd, currentNodeId, inputFile, outputFile, cmdScriptFile, exec);
					}
				}
				else { // use node id as is.
					// Without an input, inputFile stays null and communicateWithServer sends the
					// one-path form of EXEC.
					if (m_isInputAvailable) {
						inputFile  = new File(tempDir, jobname + inExt);
					}
					outputFile = new File(tempDir, jobname + "-out" + outExt);
					currentNodeId = m_nodeId;
	
					communicateWithServer(maestroReader, sendCmd, currentNodeId, inputFile, outputFile, cmdScriptFile, exec);
				}
		
				// BYE is sent only to a Maestro this node started; an existing session is left
				// running.
				if (!m_mode.equals(MODE_EXISTING)) {
					// BYE Command
					String request = "BYE";
					logger.debug(String.format("%s:Request::%s", currentNodeId, request));
					sendCmd.println( request );
		
					String response = maestroReader.readLine().trim();
					logger.debug(String.format("%s:Response::%s", currentNodeId, response));
					if (!response.equals("OK")) {
						logger.warn("Error from Maestro:" + response);
						m_clientSocket.close();
						throw new Exception("Error from Maestro:" + response);
					}
				}
		
				m_clientSocket.close();
				
				// The process thread ends once Maestro quits after BYE, and the view thread ends
				// after it; the views are refreshed after both joins.
				if (!m_mode.equals(MODE_EXISTING)) {
					try { execThread.join(); } catch (Throwable t) {}
					try { if (m_thread[0] != null) m_thread[0].join(); } catch (Throwable t) {}
					m_thread[0] = null;
	
					// update the views once more after the threads have finished
					checkAndUpdateViews();
	
				// Checked only inside the launched-session branch, after the threads have been
				// joined.
				if (m_isCanceled) {
					MAEFileUtils.clearReaders(allTempReaders);
					closeAllViewStreams();
					if (DraralinUIPlugin.deleteTempFiles()) MAEFileUtils.clearFiles(allTempFiles);
					beforeCanceledException();
					throw new Exception("Canceled");
				}
			}
	
			// The names must repeat those sent in EXEC: a per-row array of one name per row for
			// the single output port, otherwise one name in total.
			String[][] outputFileNames = null;
			String[][][] outputFileNamesARR = null;
			if (forEachRow && m_isInputAvailable) {
				int rowCount = (int)inData[0].size();
				outputFileNamesARR = new String[1][][];
	
				outputFileNamesARR[0] = new String[rowCount][];
	
				for (int row=0; row < rowCount; row++) {
					int len = 1;
					outputFileNamesARR[0][row] = new String[len];
					outputFileNamesARR[0][row][0] = String.format("%s-out_%d%s", jobname, (row+1), outExt);
				}
	
			}
			else {
				outputFileNames = new String[1][1];
				outputFileNames[0][0] = jobname + "-out" + outExt;
			}
	
			// One container for the single output port, built from the specs made in configure.
			BufferedDataContainer[] bdc = new BufferedDataContainer[1];
			MAEFileUtils.populateDataContainers(bdc, m_outputDataTableSpecsArr, exec);
	
			logger.info("Preparing output");
			String[] viewText = new String[] {""};
			boolean[] viewShouldLogOnError = new boolean[1];
			boolean[] hasErrorsForLine = new boolean[1];
	
			boolean groupOutput = false;
	
		    try {
	
				// Reads the Maestro output files into the containers, replacing or adding the
				// structure column as m_outputColumnStructsArr says.
				for (int outSlot=0; outSlot < m_numOutports; outSlot++)
		        	NodeUtils.prepareOutput(inData,
		        			m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr,
		        			m_redoDataTableSpecArr, forEachRow, outSlot, m_outputColumnsArr,
		        			m_outputColumnStructsArr, outputFileNames,
		        			outputFileNamesARR,
		                    tempDir,
		        			allTempReaders, allTempFiles,
		        			m_thread, exec,
		        			keyToTitle,
		                    groupOutput,
		                    logger, viewShouldLogOnError, viewText, hasErrorsForLine,
		                    bdc );
	
	        } catch(OutOfMemoryError omex) {
		            logger.error("OutOfMemoryError: Message='" +omex.getMessage()+"'");
		            // Each failure path frees readers, views and temp files and sets the status
		            // before rethrowing; cancellation is rethrown as a plain
		            // Exception("Canceled").
		            releaseTempResources(allTempReaders, allTempFiles);
		            setStatus( Status.ERROR );
		            throw omex;
		    } catch(CanceledExecutionException ceex) {
		            logger.error("CanceledExecutionException: Message='" +ceex.getMessage()+"'");
		            releaseTempResources(allTempReaders, allTempFiles);
		            setStatus( Status.CANCELLED );
		            throw new Exception( "Canceled" );
		    } catch(Exception ex) {
		            logger.error("Exception: Message='" +ex.getMessage()+"'");
		            releaseTempResources(allTempReaders, allTempFiles);
		            setStatus( Status.ERROR );
		            throw ex;
		    }
	
		    outputBT = new BufferedDataTable[1];
		    MAEFileUtils.populateOutputDataTables(outputBT, bdc, m_redoDataTableSpecArr,
		    		m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr, exec);
	
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
	
			// Prefix deletion also removes files Maestro wrote that were never added to
			// allTempFiles.
			if (DraralinUIPlugin.deleteTempFiles()) {
				logger.debug("checking to delete temporary files starting with '" + jobname +"'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,  jobname, tempDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
	
			exec.setProgress(1.0d, "Finished");
			setStatus(Status.FINISHED);
	
			return outputBT;
		}
		else { // return an empty output
			// The skip branch gives distinct warnings for a missing display and for interactive
			// mode under a headless AWT.
			if( !GlobalUtils.hasDisplay() )
			{
				String message = "Node execution skipped, as DISPLAY is not available";
				logger.info(message);
				setWarningMessage(message);
			}
			else
			{
				logger.infoWithFormat("Node is not allowed to run in headless mode when 'Run interactively' is ON.");
				setWarningMessage("Node execution skipped, as the node is executed in batch mode.");
			}
			
			// The table is empty but uses the configured spec; close() is required before
			// getTable().
			BufferedDataContainer bdc = exec.createDataContainer(m_outputDataTableSpecsArr[0]);
			bdc.close(); // still needs a close()
			return new BufferedDataTable[] { bdc.getTable() };
		}
	}

	/**
	 * Shared cleanup for the error paths in execute; temp files are deleted only when the plugin
	 * preference allows it.
	 */
	private void releaseTempResources(Vector<Reader> readers, Vector<File> files) {
		MAEFileUtils.clearReaders(readers);
		closeAllViewStreams();
		if (DraralinUIPlugin.deleteTempFiles()) MAEFileUtils.clearFiles(files);
	}

	/**
	 * Per-row mode writes one file per row, named jobname_N + inExt with N counted from 1 to match
	 * execute. The other mode hands the whole column to NodeUtils.prepareFileFromColumn. Each file
	 * is added to allTempFiles for cleanup.
	 */
	protected void prepareInputFiles(File tmpDirFile,
		String jobname,
		boolean forEachRow,
		String inExt,
		NodeUtils.TypeEnum typeEnum,
		Vector<File> allTempFiles,
		final BufferedDataTable inData,
		HashMap<String,String> keyToTitle) throws Exception
	{
		File inputFile = null;
		if (forEachRow) {// prepare files in exec() for all rows
			int rowNumber = 1;
			RowIterator ri = inData.iterator();
			while (ri.hasNext()) {
				long startTime = System.currentTimeMillis();
		
				DataRow dataRow= ri.next();
				inputFile = new File(tmpDirFile, jobname + "_" + rowNumber + inExt);
				allTempFiles.add(inputFile);
		
				logger.info(String.format("Preparing input file for Row#%d: '%s'", rowNumber, inputFile.getAbsolutePath()));
		
				// The cell is read at m_columnIndex, and the whole row is also passed along with
				// its 1-based number.
				MAEFileUtils.writeInputFileForCell(inputFile, typeEnum, dataRow.getCell(m_columnIndex), -1, rowNumber, dataRow);
				logger.info("Finished preparing file: " + getElapsedTime(startTime));
		
				rowNumber++;
			}
		}
		else {
			long startTime = System.currentTimeMillis();
			inputFile = new File(tmpDirFile, jobname + inExt);
		
			logger.info("Preparing input file: '" + inputFile.getAbsolutePath() + "'");
		 
			allTempFiles.add(inputFile);
			NodeUtils.prepareFileFromColumn(inData, jobname, m_columnName, m_allowedInputTypes, tmpDirFile, logger, false, allTempFiles, keyToTitle);
			logger.info("Finished preparing file: " + getElapsedTime(startTime));
		}
	}

	/**
	 * Performs HELO-EXEC-CMDS-BYE handshakes, except the final BYE. Throws exceptions if any.
	 *
	 * @param maestroReader the reader for Maestro server
	 * @param sendCmd the writer for communicating with the Maestro server
	 * @param nodeId available nodeId
	 * @param inputFile the input file name (optional)
	 * @param outputFile the expected output file name
	 * @param cmdScriptFile the requested command script file name (optional)
	 * @param exec the execution context
	 * @throws Exception throws a general exception that needs to be caught and handled
	 *
	 */
	protected void communicateWithServer(BufferedReader maestroReader, PrintWriter sendCmd,
			String nodeId, File inputFile, File outputFile, File cmdScriptFile, ExecutionContext exec) throws Exception {
		// Starts each exchange; the mode string is quoted so spaces in it stay part of one
		// argument.
		String request = String.format("HELO %s '%s'", nodeId, m_mode);
		logger.debug(String.format("%s:Request::%s", nodeId, request));
		sendCmd.println( request );

		String response = maestroReader.readLine().trim();
		logger.debug(String.format("%s:Response::%s", nodeId, response));

		// use it if provided or default to nodeId
		String[] respArr = response.split(" ");
		// Only a first token of "OK" is accepted; any other reply closes the shared socket and
		// throws.
		if (!respArr[0].equals("OK")) {
			logger.warn("Error from Maestro:" + response);
			m_clientSocket.close();
			throw new Exception("Error from Maestro:" + response);
		}
		// A reply such as "OK other_id" changes nodeId for the rest of this call only, i.e. for
		// the log lines; three or more tokens keep the original id.
		if (respArr.length == 2) nodeId = respArr[1];
		
		
		// Send the input file, if provided
		if (m_isInputAvailable) {
			// Paths are absolute and single-quoted; the output path tells Maestro where to write,
			// and existence is checked after the final reply.
			request = String.format("EXEC '%s' '%s'", inputFile.getAbsolutePath(), outputFile.getAbsolutePath());
		}
		else {
			request = String.format("EXEC '%s'", outputFile.getAbsolutePath());
		}
		logger.debug(String.format("%s:Request::%s", nodeId, request));
		sendCmd.println( request );

		response = maestroReader.readLine().trim();
		logger.debug(String.format("%s:Response::%s", nodeId, response));
		if (!response.equals("OK")) {
			logger.warn("Error from Maestro:" + response);
			m_clientSocket.close();
			throw new Exception("Error from Maestro:" + response);
		}
		
		// Run the CMDS command
		if (cmdScriptFile != null) {
			request = String.format("CMDS '%s'", cmdScriptFile.getAbsolutePath());
			logger.debug(String.format("%s:Request::%s", nodeId, request));
			sendCmd.println( request );

			response = maestroReader.readLine().trim();
			logger.debug(String.format("%s:Response::%s", nodeId, response));
			if (!response.equals("OK")) {
				logger.warn("Error from Maestro:" + response);
				m_clientSocket.close();
				throw new Exception("Error from Maestro:" + response);
			}
		}
		
		// Polls every 100 ms until a reply line is ready. User cancellation or Maestro exiting
		// closes the socket and throws "Canceled"; other exceptions, such as an interrupted sleep,
		// are swallowed and polling goes on.
		while (!maestroReader.ready()) {
			try {
				exec.checkCanceled();
				if (m_isMaestroExited) throw new CanceledExecutionException();
				Thread.sleep(100);
			} catch(CanceledExecutionException cee) {
				m_clientSocket.close();
				throw new Exception( "Canceled" );
			} catch(Exception e) {
				// ignore everything but the cancellation
			}			
		}
		
		
		// This last reply is only logged; success is judged by whether the output file exists.
		response = maestroReader.readLine();
		logger.debug(String.format("%s:Response::%s", nodeId, response));
		
		logger.info(response);

		if (!outputFile.exists()) {
			// In a launched session BYE is sent first so Maestro can quit before the socket
			// closes.
			if (!m_mode.equals(MODE_EXISTING)) sendCmd.println("BYE");
			m_clientSocket.close();
			setStatus(Status.ERROR);
			throw new Exception("Output file '" + outputFile.getAbsolutePath() + "' not found");
		}
	}


	protected void calculateOutputDTS (DataTableSpec[] inSpecs)
	{
		// Each call replaces every per-port array with a fresh one-entry array, so specs from
		// earlier configure calls are dropped.
		m_outputColumnsArr = new Vector[1];
		m_outputColumnStructsArr = new String[1];

		m_redoDataTableSpecArr = new boolean[1];
		m_dataColumnSpecCreatorsArr = new Vector[1];
		m_dataColumnSpecsArr = new DataColumnSpec[1][];
		m_outputDataTableSpecsArr = new DataTableSpec[1];

		int outport = 0;
		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
		
		// Need to set some column name

		if (m_outputColumnName.isEmpty())
		{
			// The default column name is stored back into the field, so saveSettingsTo later
			// persists it.
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}

		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
		// Names the input column the output may replace.
		col.replace_input_col = m_columnIndex; // use this column
		columnVect.add(col);

		m_outputColumnsArr[0] = columnVect;

		//---- populate output string ----
		m_outputColumnStructsArr[0] = m_outputColumnStruct;
		// Hypothesis output, or no input table, forces a new output column instead of replacing
		// the input column.
		if (m_outputType.equals("Hypothesis .phypo") ||
			!m_isInputAvailable // Input is disconnected, then output replaces Input option to false
		) {
			m_outputColumnStructsArr[0] = "Output only";
		}

		for (int i=0; i < m_numOutports; i++) {
			m_dataColumnSpecCreatorsArr[i] = new Vector<DataColumnSpecCreator>();
		}

		// Fills the spec arrays in place; inSpecs[0] is null when the input is disconnected.
		NodeUtils.createDataTableSpec(inSpecs[0],  0 /*inport*/,
				m_outputColumnsArr, m_outputColumnStructsArr, m_dataColumnSpecCreatorsArr,
				m_dataColumnSpecsArr, m_redoDataTableSpecArr, m_outputDataTableSpecsArr);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException 
	{
		// Blank or whitespace-only values are rejected; the port is not checked to be numeric
		// here, only parsed in execute.
		if (m_maestroPort.trim().length() <= 0 ||
			m_nodeId.trim().length() <= 0) {
			throw new InvalidSettingsException("Maestro port or Node Id is empty.");
		}
		
        // Recomputed on every configure from whether the port is connected, overriding the value
        // loaded from settings.
        m_isInputAvailable = false;
        if (inSpecs[0] != null ) {
        	m_isInputAvailable = true;
        }

        int inport = 0;
	    if (m_isInputAvailable) {
		    // validateSpecs may return a different column name, which replaces the stored one.
		    m_columnName = validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);
			m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
			// A name not found in the spec falls back to the first column.
			if (m_columnIndex < 0) {
				m_columnIndex = 0; // TODO: Handle unspecified columns later.
			}
	    }
    
		calculateOutputDTS(inSpecs);
	
		return m_outputDataTableSpecsArr;
	}
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		
		printPluginVersion(settings);

		// Each key is read in its own try block, so a missing key keeps the current value and
		// older settings still load.
		try {
			m_columnName = settings.getString("column_name");
		} catch (Exception e) {
		}

		try {
			m_isInputAvailable = settings.getBoolean(CFG_IS_INPUT_AVAILABLE);
		} catch (Exception e) {
		}

		try {
			m_outputColumnStruct = settings.getString("output_column_struct");
		} catch (InvalidSettingsException e) {
			// do nothing
    	}

		try {
			// These three keys share one try block: if output_type is missing, the two column-name
			// keys are not read either.
			m_outputType = settings.getString( "output_type" );
			m_useOutputColumnName = settings.getBoolean( "use_output_column_name" );
			m_outputColumnName = settings.getString( "output_column_name" );
		} catch (Exception e) {
		}

		try {
			m_cmdLine = settings.getString(CFG_CMD_LINE);
		} catch (InvalidSettingsException e) {
			// do nothing for now
		}


		try {
			m_mode = settings.getString( CFG_MODE );
		} catch (Exception e){}

		try {
			m_maestroPort = settings.getString( CFG_MAESTRO_PORT );
			// A non-empty loaded port also becomes the static default for instances created later.
			if (!m_maestroPort.equals("")) defaultPort = m_maestroPort;
		} catch (Exception e) { }

		try {
			m_nodeId = settings.getString( CFG_NODE_ID );
		} catch (Exception e) { }
		
		try {
			m_runInteractively = settings.getBoolean( CFG_RUN_INTERACTIVELY );
		} catch (Exception e) { }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(NodeSettingsRO settings)
			throws InvalidSettingsException {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) {

		// Keys match those read in loadValidatedSettingsFrom; the plugin version key is written
		// last.
		settings.addString("column_name", m_columnName);
		settings.addBoolean(CFG_IS_INPUT_AVAILABLE, m_isInputAvailable);

		settings.addString("output_column_struct", m_outputColumnStruct);

		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);

		settings.addString(CFG_CMD_LINE, m_cmdLine);

		settings.addString(CFG_MAESTRO_PORT, m_maestroPort);
		settings.addString(CFG_NODE_ID, m_nodeId);
		settings.addString(CFG_MODE, m_mode);

		settings.addBoolean(CFG_RUN_INTERACTIVELY, m_runInteractively);

        //version
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	}
}
