/*
 * Runs the prepwizard backend on the structures in one input column and turns its output files
 * into a KNIME output table. configure checks the chosen column and builds the output spec.
 * execute first writes temporary input files. It then turns the settings into a command-line
 * option string and starts a worker thread that runs the backend, either once for the whole table
 * or once per row. A second thread watches the worker and refreshes the views, and the output
 * files are then read back into the table. The worker and the node thread share the cancel and
 * status flags, m_allProcs, m_views and m_exec. Settings are saved under current keys plus legacy
 * output flags, and those legacy flags are converted back on load when the current key is absent.
 */
package com.draralin.knime.node.prepwizard;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.util.ThreadUtils;

/**
 * This is the model implementation of PrepWizard.
 *
 */
public  class PrepWizardNodeModel extends SchroNodeModel {

    /**
     * Set to this model in the constructor so that the anonymous thread classes in execute can
     * pass the model itself to ViewData.
     */
    PrepWizardNodeModel thisObj = null;
	
	static String nodeName = "PrepWizard";
	
	/**
	 * Column types accepted by validateSpecs in configure and by NodeUtils.prepareFileFromColumn
	 * in execute.
	 */
	static String [] m_allowedInputTypes = new String[] { "Maestro", "Pdb" };
	static String [] m_allowedOutputTypes = new String[] { "Maestro" };
	
	/**
	 * These counts only size the per-port arrays; execute and configure fill port 0 alone.
	 */
	int m_numInports = 1;
	int m_numOutports = 1;
	String m_columnName = "";
	int m_columnIndex = 0;
	/**
	 * saveSettingsTo and loadValidatedSettingsFrom map this value to and from the legacy flags
	 * through the strings "Input plus Output", "Output replaces Input" and "Output only".
	 */
	String m_outputColumnStruct = DraralinUIPlugin.getPreference("output.column.structure");
	String m_outputType = "Maestro";
	boolean m_useOutputColumnName = false;
	String m_outputColumnName = "";
	
    static String CFG_HAS_ERRORS             = "has_errors";
	boolean m_hasErrors = false;
	
	static String CFG_NJOBS                       = "njobs";
	/**
	 * Computed from the host string when the model is built; execute recomputes it unless
	 * m_hasNjobsSet is true, and loaded settings can set both.
	 */
	public int m_njobs = MyHostChooserPanel.getNumberOfJobsFromHostString(m_hostname);
	
	static String CFG_NJOBS_HAS_BEEN_SET          = "njobs_has_been_set";
	boolean m_hasNjobsSet = false;
	
	// Controls
    static String CFG_BOND_ORDERS = "bond_orders";
	boolean m_bondOrders = true;
	
	static String CFG_H_TREAT = "h_treat";
	boolean m_HTreat = true;
	
	static String CFG_CAP_TERMINI = "cap_termini";
	boolean m_capTermini = false;
	
	static String CFG_DELETE_FAR_WATER = "delete_far_water";
	boolean m_deleteFarWater = true;
	
	static String CFG_WATER_DISTANCE = "water_distance";
	/**
	 * Kept as text and compared as a string in execute, so " -watdist" is added for "5.0" even
	 * though it has the same number as "5".
	 */
	String m_waterDistance = "5";
	
	static String CFG_METAL_TREAT = "metal_treat";
	boolean m_metalTreat = true;
	
	static String CFG_TREAT_DISULFIDES = "treat_disulfides";
	boolean m_treatDisulfides = false;
	
	static String CFG_MSE = "mse";
	boolean m_mse = true;
	
	static String CFG_FILL_LOOPS = "fill_loops";
	boolean m_fillLoops = false;
	
	static String CFG_PROT_ASSIGN = "prot_assign";
	boolean m_protAssign = true;
	
	static String CFG_SAMPLE_WATER = "sample_water";
	boolean m_sampleWater = true;
	
	static String CFG_USE_SIMPLIFIED_RULES = "use_simplified_rules";
	boolean m_useSimplifiedRules = false;
	
	static String CFG_USE_IMPREF = "use_impref";
	boolean m_useImpref = true;
	
	static String CFG_RMSD = "rmsd";
	/**
	 * Compared as a string in execute, so "0.3" still adds " -rmsd 0.3" while "0.30" adds nothing.
	 */
	String m_rmsd = "0.30";
	
	static String CFG_FIX_IMPREF = "fix_impref";
	boolean m_fixImpref = false;

	// Obsolete settings...
	static String CFG_RUN_EPIK = "run_epik";
	
	// Legacy output options
	static String CFG_OUTPUT_INCLUDE = "output_include";
	/**
	 * Both this flag and the one below are written beside output_column_struct by saveSettingsTo,
	 * and they are read only when that key is missing.
	 */
	static String CFG_OUTPUT_UPDATE = "output_update";
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	
	// Canonical location for backend, used for both execution and version detection.
	public static final String BACKEND = MAEFileUtils.DRARALIN_UTILITIES + "prepwizard";

	/**
	 * Constructor for the node model.
	 */
    protected PrepWizardNodeModel(int numViews) {
    	// One input port and one output port.
    	super(1, 1, numViews);
    	// m_thread is already non-null here, because field initializers run after super() and
    	// before the rest of the constructor body.
    	m_thread[0] = null;
	   	 this.thisObj = this;
		 this.logger = NodeLogger.getLogger(PrepWizardNodeModel.class);
		 
    }
    /**
     * Holds the watcher thread started in execute. execute sets the slot to null after joining it,
     * and passes the array to NodeUtils.prepareOutput.
     */
    Thread [] m_thread = new Thread[1];
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData, ExecutionContext exec) throws Exception {

    	int inport = 0;
    	int outport = 0;

    	// An empty input returns early, before the Draralin, license and temp dir checks.
    	if (inData[inport].size() == 0) {
	     	  // A zero-row table yields the empty result from singlePortEmptyTable, and no backend
	     	  // process is started.
	     	  return singlePortEmptyTable(inData, exec);
	     }
	     
		// Check for Draralin again...
    	checkDraralin();
	     
	   	 // Check for a valid license...
	   	checkLicense();
	   	 
	   	// Now that we know where draralin is located, look for the tempdir...
   	 	m_tempDir = getTempDir();
	     
   	 	// Clears the views left over from a previous run before any new ViewData is registered.
   	 	clearAllViews();
   	 	
   	 	 // Get the version and push it into the stack as a flow variable...
    	pushBackendFlowVariable(BACKEND);
   	 	
    	// The worker thread appends each backend process it starts to this new list.
    	m_allProcs = new ArrayList<Process>();
    	// Every temp file and reader collected here is cleared on the cancel, error and success
    	// exits, but temp files are removed only when DraralinUIPlugin.deleteTempFiles() allows
    	// it.
    	Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();
        m_exec = exec;
        
       	// All temp names derive from this prefix. With prefix J and row 3 in per-row mode, the
       	// input is J_3 plus inExt and the output is J_3-out plus outExt.
       	String jobname = getJobName("prepwizard_");
       	
       	// Flow Variable prefix...
        String flowVariablePrefix = "PrepWizard";

        // Get the available flow variables.
        Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables();

        boolean hasOptFromCol = NodeUtils.isFlowVarHasOptionFromColumn(flowVariableMap, flowVariablePrefix);
        
   	 	// The type of the selected column decides the extension of the temp input files and,
   	 	// through its TypeEnum, whether the run is per row.
   	 	TypeObject inTypeObj = TypeObject.get(inData[ inport ].getDataTableSpec().getColumnSpec(m_columnName).getType());
	     String inExt = inTypeObj.getExt();
    	 String outExt = TypeObject.get(m_outputType).getExt();
    	 NodeUtils.TypeEnum inTypeEnum = inTypeObj.getTypeEnum();
         // Per-row mode applies to PDB input or when NodeUtils reports column-sourced options
         // among the PrepWizard flow variables.
         boolean forEachRow = ( ( inTypeEnum.equals(NodeUtils.TypeEnum.PDB) ) || hasOptFromCol );
         
         
     	// Each output will have one file per "row", so...
    	String[][] outputFileNames = null;
    	String[][][] outputFileNamesARR = null;
        // The row count is cast to int to size the per-row arrays.
        int rowCount =  (int) inData[inport].size();
    	// With 3 rows, outputFileNamesARR[0] holds three one-element arrays. In whole-table mode,
    	// outputFileNames[0] holds a single name instead.
    	if (forEachRow) {
    		// When running per row, there are rowCount outputFiles per outport...
    		outputFileNamesARR = new String[m_numOutports][][];
    		outputFileNamesARR[outport] = new String[rowCount][];
    		for( int row = 0; row < rowCount; row++) {
    			outputFileNamesARR[outport][row] = new String[1];
    		}
    	} else{
    		// Otherwise, there is a single output file per outport...
    		outputFileNames = new String[m_numOutports][1];
    	}
    	 
    	
    	// Only whole-table mode fills this map; prepareOutput receives null for it in per-row
    	// mode.
    	HashMap<String, String> keyToTitle = null;
	   	if (forEachRow) {
		     // Row numbers start at 1, so row k's output name goes to index k-1 below.
		     int rowNum = 1;
		     int moleculeNameIndex = -1;
		     for (CloseableRowIterator iterator = inData[ inport ].iterator() ; iterator.hasNext() ; ) {
		        DataRow dr = iterator.next();
		        DataCell cell = dr.getCell(m_columnIndex);
		        String newJobName = jobname + "_" + rowNum;
		        File mobileFile = new File(m_tempDir, newJobName + inExt);
		        allTempFiles.add(mobileFile);
		        // One input file per row, named with the same job name the worker thread uses to
		        // build that row's command.
		        MAEFileUtils.writeInputFileForCell(mobileFile, inTypeEnum, cell, moleculeNameIndex,  rowNum, dr);
		    	
		        File outputFile = new File(m_tempDir, newJobName + "-out" + outExt);
		        allTempFiles.add(outputFile);
		        
		    	// Only the file name is stored; prepareOutput receives m_tempDir separately.
		    	outputFileNamesARR[outport][rowNum-1][0] = outputFile.getName();
		        rowNum++;
	    	}
    	} else {
    		keyToTitle = new HashMap<String, String>();
    		
    		// The worker's whole-table command reads m_tempDir/jobname plus inExt, which is the
    		// prefix passed here.
    		NodeUtils.prepareFileFromColumn(inData[inport], jobname, m_columnName, m_allowedInputTypes, 
    			m_tempDir, logger, false, allTempFiles, keyToTitle);
    		
	        File outputFile = new File(m_tempDir, jobname + "-out" + outExt);
	        allTempFiles.add(outputFile);
	        
	    	outputFileNames[outport][0] = outputFile.getName();
    	}

	     // Build the prepwizard command line options...
	     String prepwizardOptions = "";
	     // Each flag is appended with a leading space and only when it differs from the default.
	     // Default settings give " -mse -propka_pH 7.0 -samplewater" before the host part.
	     if( ! m_bondOrders ) {
	    	 prepwizardOptions += " -nobondorders";
	     }
	     if( ! m_HTreat ) {
	    	 prepwizardOptions += " -nohtreat";
	     }
	     if( m_capTermini ) {
	    	 prepwizardOptions += " -captermini";
	     }
	     if( ! m_deleteFarWater ) {
	    	 prepwizardOptions += " -keepfarwat";
	     }
	     if( m_deleteFarWater && !m_waterDistance.equals("5") ) {
	    	 prepwizardOptions += " -watdist"+" "+  m_waterDistance;
	     }	     
	     if( ! m_metalTreat ) {
	    	 prepwizardOptions += " -nometaltreat";
	     }	     
	     if( m_treatDisulfides ) {
	    	 prepwizardOptions += " -disulfides";
	     }	     
	     if( m_mse ) {
	    	 prepwizardOptions += " -mse";
	     }
	     if( m_fillLoops ) {
	    	 prepwizardOptions += " -fillloops";
	     }
	     // Protonation is a three-way choice. m_protAssign wins over m_useSimplifiedRules, and
	     // with both false the command gets " -noprotassign -noepik".
	     if( m_protAssign ) {
				 prepwizardOptions += " -propka_pH 7.0";
	    	 
	     } else if( m_useSimplifiedRules ) {
				 // skip propka and use simplified rules at neutral pH...
				 prepwizardOptions += " -nopropka -pH neutral";
				 
	    	 
			}	else {
				// do not run epik or propka...
				prepwizardOptions += " -noprotassign -noepik";
	     }
	     if( m_sampleWater ) {
	    	 prepwizardOptions += " -samplewater";
	     }
	     if( ! m_useImpref ) {
	    	 prepwizardOptions += " -noimpref";
	     }
	     // The rmsd and fix options are only emitted while impref is in use.
	     if( m_useImpref && ! m_rmsd.equals("0.30") ) {
	    	 prepwizardOptions += " -rmsd "+ m_rmsd;
	     }
	     if( m_useImpref && m_fixImpref ) {
	    	 prepwizardOptions += " -fix";
	     }
	     
         // add host
         prepwizardOptions += " -HOST " + JobHostManager.prepareHostString(m_hostname);
		   	// Derive the number of jobs from the host unless it was set explicitly...
		if( ! m_hasNjobsSet ) {
			// This value is not used in building the command here, but it is saved in
			// saveSettingsTo.
			m_njobs = MyHostChooserPanel.getNumberOfJobsFromHostString(m_hostname);
		}
	    
	     // start thread to execute jobs...

		final boolean [] hasErrorsForLine = new boolean[1]; 
		// One-element arrays and final copies let the anonymous thread share results, since
		// captured locals must be effectively final. execError carries an IOException back to this
		// thread, and hasErrorsForLine is later passed to prepareOutput.
		hasErrorsForLine[0] = false;
		final String prepwizardOptionsF = prepwizardOptions;
		final BufferedDataTable [] inDataF = inData;
		final IOException [] execError = new IOException[1];
		
	     // The worker thread runs the backend so that the node thread can join it while the
	     // watcher thread updates the views.
	     Thread execThread = new ThreadUtils.ThreadWithContext() {
	    	 public void runWithContext() {
	    		
	    		 try {

	    		 Process proc = null;
	    		 ViewData vData = null;

	    		 
	    		 // Whole-table mode starts a single backend process over the combined input file.
	    		 if( ! forEachRow ) {
	    			 String command = String.format("%s %s ", BACKEND, prepwizardOptionsF);

	        		 File inputFile = new File(m_tempDir, jobname + inExt);
	        		 File outputFile = new File(m_tempDir, jobname + "-out" + outExt);
	        		 
	        		 // The input is passed by absolute path and the output by name only, with
	        		 // m_tempDir given to MAEFileUtils.exec as well.
	        		 command += " " + inputFile.getAbsolutePath() + " " + outputFile.getName();
	        		 
	        		 // Keep the structure titles...
	        		 command += " -preserve_st_titles";			 

	        		 
		        		boolean [] optionsFromCol = new boolean[1];
		        		// Null table and row with row -1 give whole-table flow-variable
		        		// substitution on the trimmed command.
		        		command = NodeUtils.parseCmdForFlowVariables(flowVariableMap, null, null, -1, m_tempDir, "",
		        				optionsFromCol, command.trim(), "PrepWizard", logger, nodeName, true, " ");
		        		long startTime = System.currentTimeMillis();
		        		logger.info("Running cmdline:'" + command+ "'");

		        		proc = MAEFileUtils.exec(command, null, m_tempDir);
				    	// In this branch the command flow variable is pushed after the process
				    	// starts; the per-row branch pushes it before.
				    	pushCommandFlowVariable(command);
		
						m_allProcs.add(proc);
						// This branch registers two views: the job log file shown in the node
						// view, and the process stderr sent to the console.
						vData = new ViewData(thisObj, new File(m_tempDir, jobname + ".log"),  m_viewDest.NODEVIEW,  0);
						m_views.add(vData);
						
						vData = new ViewData(thisObj, m_viewSource.STDERR, m_viewDest.CONSOLE, proc, 0);
						m_views.add(vData);

						// Cancel is checked after the process is registered and before waiting;
						// returning here skips waitForJob.
						if( m_isCanceled ) {
    		                return;
    		            }

						waitForJob(proc);
						
						logger.info( "Completed time " + getElapsedTime(startTime) );
						
					 } else {
						// Per-row mode runs the rows one after another, each with its own job
						// name, command and log view.
						m_exec.setProgress(0);
						int rowNumber = 1;
						logger.info("Starting to execute " + rowCount + " rows...");
						long startTimeAll = System.currentTimeMillis();
				         for (CloseableRowIterator iterator = inDataF[ inport ].iterator() ; iterator.hasNext() ; ) {
				 	        DataRow dr = iterator.next();
				 	     	String command = BACKEND + " " + prepwizardOptionsF;
				 	     	 
				    		String newJobName = jobname + "_" + rowNumber;
				    		
			        		 File inputFile = new File(m_tempDir, newJobName + inExt);
			        		 File outputFile = new File(m_tempDir, newJobName + "-out" + outExt);

			        		 command += " " + inputFile.getAbsolutePath() + " " + outputFile.getName();
			        		 
			        		 // Keep the structure titles...
			        		 command += " -preserve_st_titles";			 

			        		 
			        		boolean [] optionsFromCol = new boolean[1];
			        		// Only row 1 passes true as the logging flag to
			        		// parseCmdForFlowVariables.
			        		boolean enableLog = (rowNumber == 1);
			        		
			        		// Passing the table, the current row and its 1-based number lets flow
			        		// variables draw values from that row.
			        		command = NodeUtils.parseCmdForFlowVariables(flowVariableMap, inDataF[inport], dr, rowNumber, m_tempDir, newJobName,
			        				optionsFromCol, command.trim(), "PrepWizard", logger, nodeName, enableLog, " ");
			        		
			        		long startTime = System.currentTimeMillis();
			        		logger.info("Running cmdline:'" + command+ "'");
			        		
			        		pushCommandFlowVariable(command);

			        		proc = MAEFileUtils.exec(command, null, m_tempDir);
							m_allProcs.add(proc);
						    vData = new ViewData(thisObj, new File(m_tempDir, newJobName  + ".log"),   m_viewDest.NODEVIEW,  0);
							m_views.add(vData);

				    		if( m_isCanceled ) {
				    			// The row iterator is closed before returning so that it is not
				    			// left open.
				    			iterator.close();
        		        		return;
        		            }

							waitForJob(proc);
							logger.info( "Row #" + rowNumber + " completed in " + getElapsedTime(startTime) );

				    		// After each row, cancellation comes either from the ExecutionContext
				    		// or from m_isCanceled. rowNumber only advances when the run
				    		// continues.
				    		boolean isCan = false;
				            try { 	
				                if( m_exec != null ) {
				                	m_exec.checkCanceled();
				                 }
				                if( m_isCanceled ) {
				                	isCan = true;
				                }
				            }catch( CanceledExecutionException cee ) {
				                isCan = true;
				            }
				    			    		
				    		if( ! isCan ) {
				    			rowNumber++;
				    		} else {
				                // This mirrors the status fields that execute later reads, so the
				                // node thread sees m_isCanceled after the join and throws
				                // "Canceled".
				                m_isRunning = false;
				                m_status = "Canceled";
				                m_isCanceled = true;
				                notifyViews(this);

				                beforeCanceledException();
				                iterator.close();
				                break;
				    		}
				     }
 					 // Also logged after a cancel break, so the total covers only the rows that
 					 // ran.
 					 logger.info("All Rows Completed Total time: " + getElapsedTime(startTimeAll) );
				}
				 
	    		 } catch (IOException ioe) {
	    				 ioe.printStackTrace(); 
	    				 // Stored for the node thread, which rethrows it after both threads
	    				 // finish. An InterruptedException is only printed and leaves no error
	    				 // behind.
	    				 execError[0] = ioe;
	    		 } catch (InterruptedException ie) {
	    				ie.printStackTrace(); }

			}
		};
		// The status is set and the views are notified before the worker starts, so the views show
		// the run as Running from the start.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
	    notifyViews(this);

		execThread.start();
 		// WAIT FOR THE JOBS AND UPDATE THE VIEWS
 		// start a thread to wait for jobs and then end this one.
 		m_stopThread[0] = false;
 		// The watcher waits on the worker through waitForExecThreadAndUpdateViews and updates the
 		// views while it runs.
 		m_thread[0] = new ThreadUtils.ThreadWithContext() {
 			public void runWithContext() {
 				waitForExecThreadAndUpdateViews(execThread, m_tempDir);
 			}};
 		m_thread[0].start();

		// Ok, this is where the main thread will wait for the execution thread to finish...
        try { execThread.join();} catch (Throwable e) { }
        if (m_thread[0] != null) {m_thread[0].join();}
        m_thread[0]  = null;
		  
        // A final view refresh runs after both threads have ended.
        checkAndUpdateViews();

        // The cancel path releases readers, view streams and temp files before throwing
        // "Canceled".
        if( m_isCanceled ) {
        	MAEFileUtils.clearReaders(allTempReaders);
    	    closeAllViewStreams();
           	if( DraralinUIPlugin.deleteTempFiles() ){
           		MAEFileUtils.clearFiles(allTempFiles);
        	}
            beforeCanceledException();
           	throw(new Exception("Canceled")); 
       	}
        // An IOException from the worker is rethrown here after the same cleanup, with the status
        // set to ERROR.
        if( execError[0] != null ) {
        	MAEFileUtils.clearReaders(allTempReaders);
    	    closeAllViewStreams();
           	if( DraralinUIPlugin.deleteTempFiles() ){
           		MAEFileUtils.clearFiles(allTempFiles);
        	}
            setStatus(Status.ERROR);
           	throw execError[0];
       	}
  		
       	Vector[] outputColumns = new Vector[m_numOutports];
        Vector<NodeUtils.Column> column_Vect =new Vector<NodeUtils.Column>();
        // If the output column name is blank, give it a default name...
        if( m_outputColumnName.isEmpty() ) {
        	m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName(); 
        }
        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName,m_outputType);
        // Passes the input column index as replace_input_col.
        col.replace_input_col=m_columnIndex;
        column_Vect.add(col);
        outputColumns[outport] = column_Vect;
        String[] outColStruct = new String[] {m_outputColumnStruct};
        
        boolean [] redoDataTableSpec = new boolean[m_numOutports];
        BufferedDataTable [] outputBT = new BufferedDataTable[m_numOutports];
        
        Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
        for( int i = 0; i < m_numOutports; i++ ) {
        	dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }
        // Unlike configure, this call receives the whole inData array and the port count.
        NodeUtils.createDataTableSpec(inData, m_numOutports, outputColumns, outColStruct,
				dataColumnSpecCreators, redoDataTableSpec);
		
		BufferedDataContainer [] bdc = new BufferedDataContainer[m_numOutports];
        DataColumnSpec [][] allColumnSpecs = new DataColumnSpec[m_numOutports][];
	     
        // Creates one data container per output port from the spec creators built above.
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
				
		// One-element arrays act as out-parameters for prepareOutput.
		String [] viewText = new String[] { "" };
		boolean [] viewShouldLogOnError = new boolean[1];
		logger.info("Preparing output");
		try {
		    int outSlot = 0;
			// Reads the backend output files named in outputFileNames or outputFileNamesARR from
			// m_tempDir into the containers.
			NodeUtils.prepareOutput(inData, allColumnSpecs, dataColumnSpecCreators, redoDataTableSpec, forEachRow, outSlot,
					outputColumns,outColStruct, outputFileNames, outputFileNamesARR, 
					m_tempDir, allTempReaders, allTempFiles, m_thread, exec, keyToTitle, logger, 
				    viewShouldLogOnError, viewText,  hasErrorsForLine, bdc);
		} catch (java.lang.OutOfMemoryError omex) {
			// Each catch releases readers, view streams and temp files in the same order as the
			// other exit paths before rethrowing.
			logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
            setStatus(Status.ERROR);
			logViews();
        	MAEFileUtils.clearReaders(allTempReaders);
    	    closeAllViewStreams();
           	if( DraralinUIPlugin.deleteTempFiles() ){
           		MAEFileUtils.clearFiles(allTempFiles);
        	}
            beforeCanceledException();
           	throw omex;
		} catch (CanceledExecutionException ceex) {
			// Cancellation while reading output sets the same status fields as the worker's cancel
			// path and throws a plain "Canceled" Exception.
			logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
            m_isRunning = false;
            m_status = "Canceled";
            m_isCanceled = true;
            notifyViews(this);
			logViews();
        	MAEFileUtils.clearReaders(allTempReaders);
    	    closeAllViewStreams();
           	if( DraralinUIPlugin.deleteTempFiles() ){
           		MAEFileUtils.clearFiles(allTempFiles);
        	}
            beforeCanceledException();
           	throw(new Exception("Canceled")); 
		} catch (Exception ex) {
			logger.error("Exception: Message='" + ex.getMessage() + "'");
            setStatus(Status.ERROR);
			logViews();
        	MAEFileUtils.clearReaders(allTempReaders);
    	    closeAllViewStreams();
           	if( DraralinUIPlugin.deleteTempFiles() ){
           		MAEFileUtils.clearFiles(allTempFiles);
        	}
            beforeCanceledException();
           	throw ex;
		}
		// End Up: Reset the flow variables...
		resetFlowVariables("PrepWizard");

        // Turns the filled containers into the returned tables, one per output port.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators,   exec);
   
        // On success, readers, view streams and temp files are released just as on the failure
        // paths.
        MAEFileUtils.clearReaders(allTempReaders);
	    closeAllViewStreams();
       	if( DraralinUIPlugin.deleteTempFiles() ){
       		MAEFileUtils.clearFiles(allTempFiles);
    	}
        
	     exec.setProgress(1, "Finished");
         m_isRunning = false;
         m_status = "Finished";
         m_isComplete = true;
         notifyViews(this);

         // m_exec is only set for the duration of one execute call.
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
	 * {@inheritDoc} 
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {

		// The host string is checked and normalized before the output spec is built.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);   
		
     	int inport = 0;
    	int outport = 0;

		
        // validateSpecs can return a different column name, so the index is looked up from the
        // returned name.
        m_columnName = validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);
	   	m_columnIndex = inSpecs[inport].findColumnIndex(m_columnName);

        Vector[] output_columns =new Vector[m_numOutports];
     
        Vector<NodeUtils.Column> column_Vect =new Vector<NodeUtils.Column>();
        // If the output column name is blank, give it a default name...
        if( m_outputColumnName.isEmpty() ) {
        	m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName(); 
        }
        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName,m_outputType);
        col.replace_input_col=m_columnIndex;
        column_Vect.add(col);
        output_columns[outport]=column_Vect;
        
        String [] outColStruct = new String[] {m_outputColumnStruct};
    
        boolean [] redoDataTableSpec = new boolean[m_numOutports];

        Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
        for( int i = 0; i < m_numOutports; i++ ) {
        	dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }

        // Builds the spec creators from the input spec only, so the spec is known before
        // execution.
        NodeUtils.createDataTableSpec(inSpecs[inport], outport, output_columns, outColStruct,
			dataColumnSpecCreators, redoDataTableSpec);
		DataTableSpec [] dts = new DataTableSpec[m_numOutports];
		DataColumnSpec [] allDataColumnSpecsForTable = new  DataColumnSpec[dataColumnSpecCreators[outport].size()];
		DataColumnSpecCreator dcsc = null;
		int j = 0;
		// Specs are created in the creators' order, which gives the column order of the output
		// table.
		for (Enumeration en = dataColumnSpecCreators[outport].elements(); en.hasMoreElements();) {
			dcsc = (DataColumnSpecCreator)en.nextElement();
			allDataColumnSpecsForTable[j] = dcsc.createSpec();
			j++;
		}
		dts [outport]= new DataTableSpec(allDataColumnSpecsForTable);
        return dts;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		// The first five keys and hostname are plain strings instead of CFG constants;
		// loadValidatedSettingsFrom reads the same literals.
		settings.addString("column_name", m_columnName );
		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName );
		settings.addString("output_column_name", m_outputColumnName );
	    settings.addBoolean(CFG_HAS_ERRORS, m_hasErrors );
		settings.addString("hostname", m_hostname);
	    settings.addBoolean(CFG_BOND_ORDERS, m_bondOrders );
	    settings.addBoolean(CFG_H_TREAT, m_HTreat );
	    settings.addBoolean(CFG_CAP_TERMINI, m_capTermini );
	    settings.addBoolean(CFG_DELETE_FAR_WATER, m_deleteFarWater );
	    settings.addString(CFG_WATER_DISTANCE, m_waterDistance );
	    settings.addBoolean(CFG_METAL_TREAT, m_metalTreat );
	    settings.addBoolean(CFG_TREAT_DISULFIDES, m_treatDisulfides );
	    settings.addBoolean(CFG_MSE, m_mse );
	    settings.addBoolean(CFG_FILL_LOOPS, m_fillLoops );
	    settings.addBoolean(CFG_PROT_ASSIGN, m_protAssign );
	    settings.addBoolean(CFG_SAMPLE_WATER, m_sampleWater );
	    settings.addBoolean(CFG_USE_SIMPLIFIED_RULES, m_useSimplifiedRules );
	    settings.addBoolean(CFG_USE_IMPREF, m_useImpref );
	    settings.addString(CFG_RMSD, m_rmsd );
	    settings.addBoolean(CFG_FIX_IMPREF, m_fixImpref );
	    settings.addInt(CFG_NJOBS, m_njobs );

	    settings.addBoolean(CFG_NJOBS_HAS_BEEN_SET, m_hasNjobsSet );
	    
	    // The plugin version is saved alongside the settings; loadValidatedSettingsFrom hands the
	    // settings to printPluginVersion.
	    settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
		 
	    // At most one legacy flag can be true, derived from m_outputColumnStruct, for settings
	    // readers that expect the old flags.
	    settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputColumnStruct.equals("Input plus Output") );   
	    settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputColumnStruct.equals("Output replaces Input") );   
	    settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputColumnStruct.equals("Output only") );   
	}

	/**
	 * Keys read inside a try keep their current value when absent. The unguarded keys (hostname,
	 * bond_orders through sample_water, and use_impref through fix_impref) throw
	 * InvalidSettingsException when missing.
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		this.printPluginVersion(settings);
		
		try {
			m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
		} catch (InvalidSettingsException excep) { }
		try {
			m_columnName = settings.getString("column_name");
		} catch (Exception excep) { 
		}

		// hostname is required; only the normalization below tolerates failure, logging a warning.
		m_hostname = settings.getString("hostname");   

		try {
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
		} catch (Exception hex) {
			logger.warn(hex.getMessage());
		}

		// Both keys share one try. A missing njobs skips the flag too, while a present njobs with
		// no flag updates m_njobs only.
		try {
			m_njobs = settings.getInt(CFG_NJOBS);
			m_hasNjobsSet = settings.getBoolean(CFG_NJOBS_HAS_BEEN_SET);
		} catch (Exception excep) { }	
		
		m_bondOrders = settings.getBoolean(CFG_BOND_ORDERS);
		m_HTreat = settings.getBoolean(CFG_H_TREAT);
		m_capTermini = settings.getBoolean(CFG_CAP_TERMINI);
		m_deleteFarWater = settings.getBoolean(CFG_DELETE_FAR_WATER);
		m_waterDistance = settings.getString(CFG_WATER_DISTANCE);
		m_metalTreat = settings.getBoolean(CFG_METAL_TREAT);
		m_treatDisulfides = settings.getBoolean(CFG_TREAT_DISULFIDES);
		m_mse = settings.getBoolean(CFG_MSE);
		m_fillLoops = settings.getBoolean(CFG_FILL_LOOPS);
		m_protAssign = settings.getBoolean(CFG_PROT_ASSIGN);
		m_sampleWater = settings.getBoolean(CFG_SAMPLE_WATER);
		try {
			m_useSimplifiedRules = settings.getBoolean(CFG_USE_SIMPLIFIED_RULES);
		} catch (Exception excep) { }	
		m_useImpref = settings.getBoolean(CFG_USE_IMPREF);
		m_rmsd = settings.getString(CFG_RMSD);
		m_fixImpref = settings.getBoolean(CFG_FIX_IMPREF);

		
		// If the column structure is missing, convert the legacy output flags to m_outputColumnStruct...
		try {
			m_outputColumnStruct = settings.getString("output_column_struct");
		} catch (InvalidSettingsException invex1) { 
			try {
				if( settings.getBoolean(CFG_OUTPUT_INCLUDE) ) {   
					m_outputColumnStruct = "Input plus Output";
				} else {
					if( settings.getBoolean(CFG_OUTPUT_UPDATE) ) {   
						m_outputColumnStruct = "Output replaces Input";
					} else {
						if( settings.getBoolean(CFG_OUTPUT_NOTHING) ) {   
							m_outputColumnStruct = "Output only";
						}
					}
				}
			} catch (InvalidSettingsException invex2) { 
			}
		}
		
		try {
			m_outputType = settings.getString("output_type");
		} catch (Exception excep) { }	
		
		try {
			m_useOutputColumnName = settings.getBoolean("use_output_column_name"); 
		} catch (Exception excep) { }
		
		try {
			m_outputColumnName = settings.getString("output_column_name");
		} catch (Exception excep) { }	
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

        // checking for old settings...
        	 
        if( settings.containsKey(CFG_RUN_EPIK) ) {
        	// run_epik is only read to warn when it is false; it never rejects the settings and is
        	// not loaded.
        	boolean run_epik = settings.getBoolean(CFG_RUN_EPIK);
        	if( ! run_epik ) {
        		setWarningMessage("The option 'Generate Het Groups' has been removed.'"); 
        	}
        }
		
	}

}
