/*
 * Runs a loop-refinement script once per row of a single input table and collects each run's
 * results into the output table, as a KNIME node model. execute writes every usable row's
 * structure cell to a temp input file and writes a joblist of command lines, with a shared file
 * list when no option comes from a column. A background thread then hands the joblist to one
 * command-runner process, while a second thread waits on it to update the views. The node thread
 * joins both threads, builds the output table from the expected per-row output and log file names,
 * and cleans up. configure must have set m_columnName and m_columnIndex, and validated the chain
 * and loop range, before execute uses them.
 */
package com.draralin.knime.node.primerefineloop;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodTempFile;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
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
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

/**
 * This is the model implementation of PrimeRefineLoops.
 */
public class PrimeRefineLoopsNodeModel extends SchroNodeModel {

	/**
	 * Points at this model so the anonymous thread classes in execute can call setStatus and read
	 * m_columnName through it; the constructor sets it.
	 */
	PrimeRefineLoopsNodeModel thisObj = null;
	static String nodeName = "PrimeRefineLoops";
	
	/**
	 * Passed to validateSpecs in configure to limit which input column types can be chosen.
	 */
	static String[] m_allowedInputTypes  = new String[]{"Maestro"};
	
	static String[] m_allowedOutputTypes = new String[]{"Maestro"};
	
	// the number of inports this node has
	static final int m_numInports = 1;
	
    // the number of outports this node has
    static final int m_numOutports = 1;
    
	/**
	 * The name of the column in the input data table to use
	 */
	String m_columnName = "";
	
	/**
	 * The index of the column in the input data table to use
	 */
	int m_columnIndex = 0;

		/**
	 * The structure to use for the output column
	 */
  	String m_outputColumnStruct = "Output only";
  	
	/**
	 * The type of the output column
	 */
	String m_outputType = "Maestro";
	
	/**
	 * Whether or not to use a specific column name rather than the default for the output column
	 */
	boolean m_useOutputColumnName = false;
	
	/**
	 * Specific column name to use for the output column
	 */
	String m_outputColumnName = "";

	/**
	 * Settings key for m_includeLog. When true, a second "Log" text column is added in configure
	 * and execute, and a .log file name is recorded for each row.
	 */
	static String CFG_INCLUDE_LOG = "include_log";
	
	/**
	 * Whether or not to include a column for the log
	 */
	boolean m_includeLog = true;
	
	/**
	 * the chain name for this node
	 */
	static String CFG_CHAIN_NAME = "chain_name";
    /**
     * Combined with m_loopStart and m_loopEnd into --loop=chain:start-end; configure rejects an
     * empty value.
     */
    public String m_chainName = "";   
    
	/**
	 * the loopStart  for this node
	 */
	static String CFG_LOOP_START = "loop_start";
    /**
     * Kept as text as read from settings. configure requires it to parse as a positive int no
     * greater than m_loopEnd; chain "A", start "10", end "15" gives --loop=A:10-15.
     */
    public String m_loopStart = "";          
    
	/**
	 * the loopEnd  for this node
	 */
	static String CFG_LOOP_END = "loop_end";
    /**
     * Same rules as m_loopStart; it is the upper bound of the range.
     */
    public String m_loopEnd = "";           
   
	/**
	 * Passed to parseCmdForFlowVariables for each row and to resetFlowVariables after the output
	 * is built.
	 */
	static final String flowVariablePrefix = "RefineLoops";
	
    // will hold the thread object that waits for the exec thread and updates the views
	Thread[] m_thread = new Thread[1];  // for outview-thread
	
	/**
	 * Constructor for the node model.
	 */
	protected PrimeRefineLoopsNodeModel(int numViews) {
	
		// Fixes the node at one inport and one outport; numViews goes straight to the superclass.
		super(m_numInports, m_numOutports, numViews);
		m_thread[0] = null;
	
		thisObj = this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// License and installation checks run before any temp file or thread is created.
		checkLicense();

		checkDraralin();
		
		// Clears output left in the views by a previous run before this run writes to them.
		clearAllViews();

		// Stored in a field so the worker thread, the runner watcher and the cancel checks can
		// reach it; it is reset to null only on the normal finish path.
		m_exec = exec;
		
		// Prefix for every file of this run: row N becomes jobname_N.mae, jobname_N-out.maegz and
		// jobname_N.log.
		final String jobname = getJobName(nodeName + "_");

		try {
			// All job files live in this temp dir. A FileNotFoundException is logged and rethrown,
			// so the node fails before any job starts.
			m_tempFileObj = new SchrodTempFile(jobname, logger);

			m_tempDir = m_tempFileObj.getTempDir();
		} catch (java.io.FileNotFoundException ex) {
			logger.error(ex.getMessage());
			ex.printStackTrace();
			throw ex;
		}
		
		// Table size is narrowed to int to size the per-row file name arrays.
		final int numRows = (int) inData[0].size();
		
        // Indexed [outport][row][column]: column 0 holds the output structure file name and column
        // 1 the log name. With jobname "J", row 3 gets J_3-out.maegz and J_3.log.
        final String[][][] outputFileNamesARR = new String[m_numOutports][][];
        outputFileNamesARR[0] = new String[numRows][];

        int numColumns = m_includeLog ? 2 : 1;
        
        for (int row=0;row<numRows;row++) {
        	outputFileNamesARR[0][row] = new String[numColumns];
        }
        
        // A one-element array so the anonymous thread can rebuild the command text held in this
        // local.
        String[] cmdlines = new String[1];
		// Flow variables are read on the node thread before the worker thread starts.
		Map<String,FlowVariable> flow_variable_map = getAvailableFlowVariables();

		// Script command prefix for each row's command line; it is also pushed as the "backend"
		// flow variable after the output is built.
		String backend = MAEFileUtils.prepareScriptCmd("refinestructCLI.py");
		
        BufferedDataTable[] finData = inData;
        
		// there is just one outport
		int column = 0;
		
		// Carries an IOException out of the worker thread so it can be rethrown on the node
		// thread. An InterruptedException is only printed and never stored here.
		final IOException[] execError = new IOException[1];
		// Worker body: writes the input files and the joblist, starts the command runner on the
		// joblist, and waits for it to end.
		final Thread execThread = new Thread() {
		    public void run() {
		    	FileWriter joblistFW = null;
		    	FileWriter jobfilesFW = null;
		    	try {
		    		Process proc = null;
		    		    		
		    		// 1-based counter over every row, skipped ones included. rowCount indexes
		    		// outputFileNamesARR.
		    		int m_rowNumber = 1;
		    		
		    		// make sure the file 'refinestructCLI.py' exists in the temp dir
		    		MAEFileUtils.loadFileToScriptTempIfNotExists("refinestructCLI.py", logger);
		    		
					File jobfiles = null;

					// row numbers start with 1 so that they match up with the rows
					m_rowNumber = 1;
					
					logger.info("Starting to execute " + numRows + " Rows...");

					long startTime = System.currentTimeMillis();
					
					// Lists "inputfile jobname" pairs, one line per row, for the shared command
					// line's --files-from.
					jobfiles = new File(m_tempDir, jobname + "_jobfiles.dat");
							
					// Registering the file with the temp object lets cleanup remove it with the
					// rest of the run's files.
					m_tempFileObj.addFile(jobfiles);
					
					jobfiles_filename = jobfiles.getAbsolutePath();
					// when doing cygwin we actually need to put the filename without /cygdrive/
					jobfiles_filename = MAEFileUtils.convertFileName(jobfiles_filename);
					
					// Holds the command lines that the single command-runner process executes.
					File joblist = new File(m_tempDir, jobname + "_joblist.cmd");
							
					m_tempFileObj.addFile(joblist);
					
					// The converted path goes into the runner's command line and is cleared once
					// the runner ends.
					joblist_filename = joblist.getAbsolutePath();
					// when doing cygwin we actually need to put the filename without /cygdrive/
					joblist_filename = MAEFileUtils.convertFileName(joblist_filename);
					
					joblistFW = new FileWriter(joblist);

					jobfilesFW = new FileWriter(jobfiles);
					
					int rowCount = 0;
					// Makes sure the shared command line is written to the joblist at most once
					// per run.
					boolean sharedCmdWritten = false;
                    
                    for(RowIterator ri = finData[column].iterator();ri.hasNext();) {
						String rowJobName = jobname + "_" + m_rowNumber;
						
						DataRow dr = ri.next();				
										
					    long rowPrepTime = System.currentTimeMillis();
					
						// The command is rebuilt from the backend prefix for every row, so options
						// from one row never carry into the next.
						cmdlines[0] = backend +  " --generate-cmdline --protocol=looprefine ";						
													
						File inpFile = new File(m_tempDir, rowJobName+".mae");

						// Names are recorded before the missing-cell check, so a skipped row keeps
						// expected file names even though no job line refers to it.
						outputFileNamesARR[0][rowCount][0] = rowJobName+"-out.maegz";
                        if (m_includeLog) {
                            outputFileNamesARR[0][rowCount][1] = rowJobName+".log";
                        }
						
						rowCount++;

						DataCell inputCell = dr.getCell(m_columnIndex);
						
						// A missing cell writes no input file and no job line, but the row number
						// still advances, so later rows keep their table positions.
						if (inputCell.isMissing()) {
							logger.info("Skipping row '"+m_rowNumber+"' - empty cell found");
							m_rowNumber++;
							continue;
						}
								
						long prepareFileTime = System.currentTimeMillis();

						logger.info("Preparing input file '"+inpFile.getAbsolutePath()+"'");
						
						// Writes the cell to inpFile using the type of the column named
						// m_columnName, passing the 1-based row number and the row itself.
						MAEFileUtils.writeInputFileForCell(inpFile, finData[column].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType(), 
								inputCell, -1, m_rowNumber, dr); 
				
						logger.info("Finished preparing file time "+getElapsedTime(prepareFileTime));
						
						cmdlines[0] += " --jobname="+jobname+"_"+m_rowNumber;							 															
										
						cmdlines[0] += " --loop="+String.format("%s:%s-%s",m_chainName,m_loopStart,m_loopEnd);							 															
										

						// Set by parseCmdForFlowVariables; it decides below between the shared
						// --files-from line and a per-row --input-file line.
						boolean[] options_from_col = new boolean[1];
						
						// At this point we need to check if any flow variable lines with the correct prefix were entered by the user
						// if so we need to remove them
						if (m_rowNumber == 1) {
							cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, finData[column], dr, m_rowNumber, m_tempDir,
									     					jobname, options_from_col, cmdlines[0].trim(), flowVariablePrefix, logger, nodeName, true);
						}
						else {
							// just remove the lines from the text
							cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, finData[column], dr, m_rowNumber, m_tempDir,
									     					jobname, options_from_col, cmdlines[0].trim(), flowVariablePrefix, logger, nodeName, false);
						}
						
						// When no option comes from a column, one shared command line is written
						// to the joblist on the first row that is not skipped, and its --files-from points at
						// jobfiles.dat, which gets one line per row. Otherwise every row writes
						// its own command line with --input-file.
						if (!options_from_col[0]) {
							if (!sharedCmdWritten) {
								sharedCmdWritten = true;
								// The newline ends the joblist entry. It is written on the first
								// row taking this branch, and later rows only add lines to
								// jobfiles.dat.
								cmdlines[0] += " --debug --files-from="+jobfiles_filename + MAEFileUtils.newline;
								
								joblistFW.write(cmdlines[0]);
								
								logger.info("cmdlines[0]='"+cmdlines[0]+"'");
							}
							
							//jobfiles.dat has the following format: filename vmjobname  (e.g. test_mae1.mae test_job1)
							jobfilesFW.write(inpFile.getName()+" "+rowJobName+ MAEFileUtils.newline);																					
						}
						else {						
							// Each row gets its own full joblist line, naming the input file by
							// its bare name, so the line depends on the runner's working directory
							// being the temp dir.
							cmdlines[0] += " --debug --input-file="+inpFile.getName()+ MAEFileUtils.newline;							
							joblistFW.write(cmdlines[0]);
							
							logger.info("cmdlines[0]='"+cmdlines[0]+"'");
						}
											
						logger.info("Row #"+m_rowNumber+" completed in "+getElapsedTime(rowPrepTime));

						// Cancellation is checked after each row's lines are written. A cancel
						// sets CANCELLED, runs beforeCanceledException, and throws
						// InterruptedException, which the catch below only prints, so the runner
						// never starts.
						boolean isCan = false;
						try {
							m_exec.checkCanceled();
						} catch (CanceledExecutionException cee) {
							isCan = true;
						}
					
						if (isCan) {							
							thisObj.setStatus(Status.CANCELLED);
							beforeCanceledException();
							throw new InterruptedException("Canceled");
						}
							
						m_rowNumber++;
                    }
					
					// Both files are closed before the runner reads them. The finally block closes
					// them again, which a Writer allows without effect.
					joblistFW.close();
					jobfilesFW.close();
					
		    		// kill cmdRunner on interrupt
		    		m_cmdRunnerStopThread[0] = new Thread() {
		    			public void run() {
							// Receives the cmdRunnerProc array itself, which is filled only after
							// this thread has started, and the run's cancel state, so it can stop
							// the runner when the node is canceled.
							MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(thisObj, logger, m_cmdRunnerStdOut, m_exec, m_tempDir, jobname, cmdRunnerProc, true);
		    			}
		    		};
		    		m_cmdRunnerStopThread[0].start();    
					
		    		String cmdline = "";
		    		
		    		// The runner gets the host, --expand-cmd and a jobname.status status file, and
		    		// runs every entry of the joblist as one command.
		    		MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);

		    		// one command runs all the entries of the joblist file
		    		cmdline = MAEFileUtils.prepareScriptCmd("cmdRunner.py") + " -HOST "+JobHostManager.prepareHostString(m_hostname)+" --debug --expand-cmd --status-file="+jobname+".status "+
								joblist_filename;     		
					
		    		logger.info("cmdline='"+cmdline+"'");
		    		
		    		// Runs in the temp dir, so the bare input file names in the joblist resolve
		    		// there.
		    		proc = MAEFileUtils.exec(cmdline, null,	m_tempDir);
					
		    		cmdRunnerProc[0] = proc;
					
					// Logs the runner's output until it ends. The extra waitFor below ignores
					// every exception.
					MAEFileUtils.logAndWaitForProc(logger, proc, m_exec, true);
				
		    		try {
						cmdRunnerProc[0].waitFor();
					} catch (Exception e) {
					}
					
					// get rid of cmdRunner stop process
					m_cmdRunnerStdOut = null;
					// With the runner finished, the stop watcher is no longer needed.
					m_cmdRunnerStopThread[0] = null;  
					
                    joblist_filename = "";					
			    	
					logger.info("All Rows Completed Total time: "+getElapsedTime(startTime));
		    		
		    		// Kept in m_allProcs with the model's other processes.
		    		m_allProcs.add(proc);
		    	} 
			    catch(IOException ioe) {
			    	ioe.printStackTrace();
			    	// Stored for the node thread, which rethrows it after joining.
			    	execError[0] = ioe;
			    } 
			    catch(InterruptedException ie) {
			    	ie.printStackTrace();
			    } finally {
			    	closeWriter(joblistFW);
			    	closeWriter(jobfilesFW);
			    }
		        
		    }

		};
		// Status is RUNNING before the worker starts so the views see the change.
		setStatus(Status.RUNNING);
		execThread.start();

		m_stopThread[0] = false;
		
		// The view thread waits for the worker and refreshes the views from the temp dir while it
		// runs.
		m_thread[0] = new Thread() {
			public void run() {
				waitForExecThreadAndUpdateViews(execThread, m_tempDir);
			}
		};
		
		m_thread[0].start();

		try {
			// Any Throwable from join is swallowed, so an interrupted wait goes on to the error
			// and cancel checks.
			execThread.join();
		}
		catch(Throwable th) {
			
		}
		
        // The view thread is joined next, so the views are done before output is built; the slot
        // is then nulled.
        if(m_thread[0] != null)
            m_thread[0].join();
        
            // no longer needed
		m_thread[0] = null;

		// A worker IOException closes readers and view streams, sets ERROR and is rethrown, so no
		// output table is built.
		if (execError[0] != null) {
			logger.error("Preparing or running the jobs failed: Message='" + execError[0].getMessage() + "'");
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			setStatus(Status.ERROR);
			throw execError[0];
		}

		// The view update is done before the cancel check, so a canceled run still shows its last
		// output.
		checkAndUpdateViews();

		// clean up if the user cancelled
		if (m_isCanceled) {
			
	    	m_tempFileObj.cleanupReaders();
	    	
	    	closeAllViewStreams();
	    	
			// only delete if we aren't debugging
			if (DraralinUIPlugin.deleteTempFiles()) {
				m_tempFileObj.cleanup();
			}
			
			beforeCanceledException();
			
			throw new Exception("Canceled");
		} 
		
		Vector[] outputColumns = new Vector[m_numOutports];

		// Builds the same column layout as configure so the data matches the spec given earlier.
		// With the log on there are two columns, and the structure column is tied by
		// setReplaceInputColumn to input column m_columnIndex.
		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();

		// An empty name is replaced by the type's default and kept in the field, so the default is
		// what gets saved with the settings.
		if (m_outputColumnName.isEmpty()) {				
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}

		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName,m_outputType);

		col.setReplaceInputColumn(m_columnIndex);

		columnVect.add(col);

		if (m_includeLog) {
			NodeUtils.Column logCol = new NodeUtils.Column("Log","Text");

			columnVect.add(logCol);
		}
		
		outputColumns[0] = columnVect;

		String[] outColStruct = new String[m_numOutports];
		outColStruct[0] = m_outputColumnStruct;
		
		boolean[] redoDataTableSpec = new boolean[m_numOutports];
		
		BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];
		
		Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
		
		for (int i=0;i<m_numOutports;i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		
		NodeUtils.createDataTableSpec(inData,m_numOutports,outputColumns,outColStruct,dataColumnSpecCreators,redoDataTableSpec);	
	
		BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];
        
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
            
		logger.info("Preparing output");
		
    	String[] viewText = new String[]{""};
    	
		boolean[] viewShouldLogOnError = new boolean[m_numOutports];
		
		boolean[] hasErrorsForLine = new boolean[m_numOutports];
		// One output entry per input row, not grouped.
		final boolean forEachRow = true;
		final boolean groupOutput = false;
    	
    	// output slot to fill
    	int outSlot = 0;				
    	
		// Only a cancel while building the output is reported as a cancellation. Any other failure,
		// OutOfMemoryError included, sets the error state and is rethrown.
		try {
			// Reads the results through the file names collected in outputFileNamesARR and the
			// temp object's readers and files, filling the data containers in bdc.
			NodeUtils.prepareOutput(inData,0,allColumnSpecs,dataColumnSpecCreators,redoDataTableSpec,forEachRow,outSlot,outputColumns, 
									outColStruct, null,outputFileNamesARR,
									m_tempDir, m_tempFileObj.getReaders(), m_tempFileObj.getFiles(),
									m_thread,exec,null,false,nodeName,logger,
		 						    viewShouldLogOnError,viewText,hasErrorsForLine,bdc);
			
    	} catch (OutOfMemoryError omex) {
			logger.error("OutOfMemoryError: Message='"+omex.getMessage()+"'");
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				m_tempFileObj.cleanup();
			}
			setStatus(Status.ERROR);
		    
			beforeCanceledException();
			
		    throw omex;
		} catch (org.knime.core.node.CanceledExecutionException ceex) {
			logger.error("CanceledExecutionException: Message='"+ceex.getMessage()+"'");
			m_isRunning = false;
		    m_status = "Canceled";
		    m_isCanceled = true;
		    notifyViews(this);
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				m_tempFileObj.cleanup();
			}

		    beforeCanceledException();
		    
		    throw new Exception("Canceled");	    
		} catch (Exception ex) {
			logger.error("Exception: Message='"+ex.getMessage()+"'");
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				m_tempFileObj.cleanup();
			}
			setStatus(Status.ERROR);
			
			beforeCanceledException();
			
			throw ex;
		}
    	
        // Old flow variables with this prefix are cleared before the backend command is pushed as
        // the one new variable.
        resetFlowVariables(flowVariablePrefix);

        pushFlowVariableString("backend", backend);
        
        // Turns the filled containers into the tables that execute returns.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
        
        m_tempFileObj.cleanupReaders();
        
        closeAllViewStreams();
        
    	// only delete if we aren't debugging
    	if (DraralinUIPlugin.deleteTempFiles()) {
    		m_tempFileObj.cleanup();
    	}
       
        exec.setProgress(1.0,"Finished");
    	
        setStatus(Status.FINISHED);
	
        // The stored context is released only on this normal path.
        m_exec = null;
		
		return outputBT;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
	}

	/**
	 * Tolerates a null writer, for one that was never opened, and logs a close failure at debug
	 * level instead of throwing.
	 */
	private void closeWriter(FileWriter fw) {
		if (fw != null) {
			try {
				fw.close();
			} catch (IOException e) {
				logger.debug(e.getMessage());
			}
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
				
		// Host string is normalized before column selection.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname,logger);		

		// validateSpecs returns the column to use among the allowed types; if the name is not
		// found in the spec, index 0 is used.
		m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
		
		m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
		
		if (m_columnIndex < 0) {
			m_columnIndex = 0;
		}
		
		// An empty chain name stops configure, so execute never runs without one.
		if (m_chainName.isEmpty()) {
			throw new InvalidSettingsException("Chain name cannot be empty. Please enter a valid chain name");
		}
		
		try {
			// "0", "-2" or "abc" all give the same error; a NumberFormatException is turned into
			// InvalidSettingsException.
			if (Integer.parseInt(m_loopStart) <= 0) {
				throw new InvalidSettingsException("Please enter a valid loop start.");		
			}
		} catch (NumberFormatException nfEx) {
			throw new InvalidSettingsException("Please enter a valid loop start.");		
		}

		try {
			if (Integer.parseInt(m_loopEnd) <= 0) {
				throw new InvalidSettingsException("Please enter a valid loop end.");		
			}
		} catch (NumberFormatException nfEx) {
			throw new InvalidSettingsException("Please enter a valid loop end.");		
		}

		// Both values already parsed above, so this parse cannot throw. Start "5" with end "3" is
		// rejected.
		if (Integer.parseInt(m_loopStart) > Integer.parseInt(m_loopEnd)) {
			throw new InvalidSettingsException("Loop start cannot be greater than loop end");		
		}
		
		Vector[] outputColumns = new Vector[m_numOutports];

		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();

		// Same default rule as execute, so both paths give the output column the same name.
		if (m_outputColumnName.isEmpty()) {				
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}

		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName,m_outputType);

		col.setReplaceInputColumn(m_columnIndex);

		columnVect.add(col);

		if (m_includeLog) {
			NodeUtils.Column logCol = new NodeUtils.Column("Log","Text");

			columnVect.add(logCol);
		}
		
		int outport = 0;
		
		outputColumns[outport] = columnVect;

		String[] outColStruct = new String[m_numOutports];
		outColStruct[outport] = m_outputColumnStruct;
		
		boolean[] redoDataTableSpec = new boolean[m_numOutports];
		
		Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
		
		for (int i=0;i<m_numOutports;i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		
		// Builds the column spec creators for outport 0 from the input spec, in the same order as
		// execute's columns.
		NodeUtils.createDataTableSpec(inSpecs[0],0,outputColumns,outColStruct,
						   dataColumnSpecCreators,redoDataTableSpec);	
	
		DataTableSpec[] dts = new DataTableSpec[m_numOutports];
		
        DataColumnSpec[] allDataColumnSpecsForTable;
        DataColumnSpecCreator dcsc;
        
        // Each creator becomes a column spec in order; the result is the single outport's table
        // spec.
        allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport].size()];
        dcsc        = null;
        
        int j = 0;
        for(Enumeration dcscElements=dataColumnSpecCreators[outport].elements();
            dcscElements.hasMoreElements();) {
            dcsc = (DataColumnSpecCreator)dcscElements.nextElement();
            allDataColumnSpecsForTable[j] = dcsc.createSpec();
            j++;
        }
        
        dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);
        
		return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Every key here is read back in loadValidatedSettingsFrom except the plugin version,
		// which is only written.
		settings.addString("column_name",m_columnName);
		settings.addString("output_column_struct",m_outputColumnStruct);
		settings.addString("output_type",m_outputType);
		settings.addBoolean("use_output_column_name",m_useOutputColumnName);
		settings.addString("output_column_name",m_outputColumnName);
		settings.addBoolean(CFG_INCLUDE_LOG,m_includeLog);
		settings.addString(CFG_CHAIN_NAME,m_chainName);
		settings.addString(CFG_LOOP_START,m_loopStart);
		settings.addString(CFG_LOOP_END,m_loopEnd);
		settings.addString("hostname",m_hostname);
		settings.addString("draralin_plugin_version",DraralinUIPlugin.draralinPluginVersion);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		
		try {
			// Each key is read in its own try, so a missing key keeps the field's current value
			// and only logs.
			m_columnName = settings.getString("column_name");
		} 		
		catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			// The stored value is read and then replaced with "Output only".
			m_outputColumnStruct = settings.getString("output_column_struct");
			// always use "Output only"
			m_outputColumnStruct = "Output only";
		} 		
		catch (InvalidSettingsException isex) {
			isex.printStackTrace();;
		}
				
		try {
			// These three share one try: if output_type is missing, the column name flag and name
			// keep their current values.
			m_outputType = settings.getString("output_type");
			m_useOutputColumnName = settings.getBoolean("use_output_column_name");
			m_outputColumnName = settings.getString("output_column_name");
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			// Missing key keeps the default true, so the log column stays on.
			m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}
 
		try {
			// Loaded without checks; configure rejects an empty value later.
			m_chainName = settings.getString(CFG_CHAIN_NAME);
		}
		catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}   
		
		try {
			m_loopStart = settings.getString(CFG_LOOP_START);
		}
		catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}   

		try {
			m_loopEnd = settings.getString(CFG_LOOP_END);
		}
		catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}   

		try {
			// Normalized with the extra false argument. Any exception, not only a missing key, is
			// logged as a warning and the current host is kept.
			m_hostname = settings.getString("hostname");
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname,logger,false);			
		} 		
		catch (Exception hex) {
			logger.warn(hex.getMessage());
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		
		// nothing to validate - all settings have defaults
		logger.debug("Nothing to validate for this node, as we have defaults for all settings");
	}

}
