package com.draralin.knime.node.entropycalc;

import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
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

// this is the model implementation of EntropyCalc.
public class EntropyCalcNodeModel extends SchroNodeModel {
    EntropyCalcNodeModel thisObj = null;
    
    static String nodeName="EntropyCalc";

    static String getDateString() {
    	String result = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
        DateFormat.LONG).format(Calendar.getInstance().getTime());

	// prefer the fixed pattern, keeping the locale format if it fails
	try{
    		SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
    		result = sdf1.format(Calendar.getInstance().getTime());
	}
	catch (Exception ex) {}

	return result;
    }
    
    Process[] procs = new Process[2];
	
	boolean useWinRun[] = new boolean[2];
	boolean useWinSh[] = new boolean[2];
	boolean useWinNothing[] = new boolean[2];

    public void clearProc(int procNum) {
    	boolean shouldNotify = MAEFileUtils.clearProc(
    			viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
    			viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
    			viewTextIsHTML, execISout, execISerr, logger, procNum);
    	
    	if (shouldNotify)
    		notifyViews(this);
    }

    public void reloadProc(int procNum) {
    	MAEFileUtils.reloadProc(
    			viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
    			viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2,
    			viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles,
    			executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
    }

    
    boolean executableHasViewThatReadsFromStream[] = {true, false};
    
    int viewStreamFromExec[] = new int[1];
    int addToViewStreamFromExec[] = new int[0];

    int viewStream[] = new int[1];
    int addToViewStream[] = new int[0];
    int addToViewStreamViewNumber[] = new int[0];
    
    boolean viewIsStream[] = new boolean[1];
    boolean addToViewIsStream[] = new boolean[0];

    File viewFiles[] = new File[1];
    File addToViewFiles[] = new File[0];

	// input column types accepted by this node
    public static final String[] m_allowedInputTypes = new String[] {"Maestro"};
    String m_columnName = "";
    String m_fn_columnName = "";
    
    static String CFG_FOR_EACH_ROW="for_each_row";
    boolean m_forEachRow = true;

    static String CFG_TEMPERATURE = "temperature";
    public String m_temperature="300.0";
    static String CFG_PROPERTY = "property";
    String m_property="^r_mmod_Relative.*Energy.*";
    
    static String CFG_ALL_PROPERTIES = "all_properties";
    public String m_allProperties="";
    
    static String CFG_JOB_NAME="jobname";
    public String m_jobname="";

	static final String ENTROPY_CALC_SCRIPT = "entropy_calc.py";
	static final String ENTROPY_CALC_SCRIPT_CMD = MAEFileUtils.prepareScriptCmd(ENTROPY_CALC_SCRIPT);

	
    // the logger instance
    public static NodeLogger logger = NodeLogger.getLogger(EntropyCalcNodeModel.class);

	public boolean viewShouldLogOnError[] = new boolean[1];

    public boolean viewTextIsHTML[] = new boolean[1];
    public String beforeViewText[] = new String[1];
    public String viewText[] = new String[1];
    public String afterViewText[] = new String[1];

	public long m_endOfExecutionTime = 0L;

    public InputStream viewFilesIS[] = new InputStream[1];
    public InputStream viewFilesIS2[] = new InputStream[1];

    public InputStream addToViewFilesIS[] = new InputStream[0];
    public InputStream addToViewFilesIS2[] = new InputStream[0];

    public InputStream execISout[] = new InputStream[2];
    public InputStream execISerr[] = new InputStream[2];
    
    Thread m_thread[] = new Thread[1];
    public Process m_procArr[] = new Process[1];
        
    /**
     * Constructor for the node model.
     */
    protected EntropyCalcNodeModel() {
    
        // DataTable input, DataTable output
        super(1, 1);
        
       	
       	useWinSh[0] = false;
       	useWinSh[1] = false;
       	useWinNothing[0] = false;
       	useWinNothing[1] = false;
        executableHasViewThatReadsFromStream[0] = true;
        executableHasViewThatReadsFromStream[1] = false;
        viewStreamFromExec = new int[1];
        addToViewStreamFromExec = new int[0];
        viewStream = new int[1];
        addToViewStream = new int[0];
        addToViewStreamViewNumber = new int[0];
        viewIsStream = new boolean[1];
        addToViewIsStream = new boolean[0];
        viewFiles = new File[1];
        addToViewFiles = new File[0];
        m_columnName = "";
        m_fn_columnName = "";
        m_forEachRow = true;
        m_temperature = "300.0";
        m_property = "^r_mmod_Relative.*Energy.*";
       	m_allProperties = "";
        m_jobname = "";
        viewShouldLogOnError = new boolean[1];
        this.viewTextIsHTML = new boolean[1];
        beforeViewText = new String[1];
        viewText = new String[1];
        afterViewText = new String[1];
        
        m_endOfExecutionTime = 0L;

        for (int viewNum = 0; viewNum < 1; viewNum++) {
            beforeViewText[viewNum] = "";
            viewText[viewNum] = "";
            afterViewText[viewNum] = "";
            viewShouldLogOnError[viewNum] = false;
            this.viewTextIsHTML[viewNum] = false;
        }

        viewFilesIS = new InputStream[1];
        viewFilesIS2 = new InputStream[1];

        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];
        execISout = new InputStream[2];
        execISerr = new InputStream[2];
        
        m_thread = new Thread[1];
        m_thread[0]=null;
        
        m_procArr = new Process[1];
        m_procArr[0]=null;
        
        thisObj = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

    	// map handed to the input file writer
        HashMap smilesColToMolCol[] = new HashMap[1];
        
		for (int i=0; i<smilesColToMolCol.length; i++) {
			smilesColToMolCol[i] = new HashMap();
		}

    	final String newline = MAEFileUtils.newline;
    	
		allJobIdsToWaitFor.removeAllElements();

    	Vector<File> allTempFiles = new Vector<File>();
    	Vector<Reader> allTempReaders = new Vector<Reader>();
    	
		if (!DraralinUIPlugin.getHasLicense())
			throw new Exception("License is not correctly set");

    	// check temp directory
		String tmpDirPath = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		final File tmpDirF = new File(tmpDirPath);

		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirPath + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		// clear the view texts
		for (int viewNum = 0; viewNum < 1; viewNum++) {
			beforeViewText[viewNum] = "";
			viewText[viewNum] = "";
			afterViewText[viewNum] = "";
			viewTextIsHTML[viewNum] = false;
		}
		
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		if (draralinVarTMP == null) {
			String schrodErrorMessage = "DRARALIN variable not set";
			FileNotFoundException fnfe = new FileNotFoundException(schrodErrorMessage);
			m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
			notifyViews(this);
    		throw fnfe;
		}

		String draralinVar = draralinVarTMP + MAEFileUtils.separator;

    	final boolean shouldSetProperty = !m_property.equals("^r_mmod_Relative.*Energy.*");
    	final boolean notForEachRow = !m_forEachRow;

        m_jobname = "entropycalc_" + Math.abs(new Random().nextInt());

        m_exec = exec;
        
     	final String[] cmdlines = new String[2];

     	final boolean[] hasErrors = new boolean[1];
     	final boolean[] hasAllErrors = new boolean[1];
     	final boolean[] hasErrorsForLine = new boolean[1];
     	
     	for (int i=0; i<hasErrors.length; i++) {
            hasErrors[i] = false;
            hasAllErrors[i] = true;
            hasErrorsForLine[i] = false;
     	}

		// clear the procs
    	for (int procNum=0; procNum<2; procNum++)
    		procs[procNum] = null;

		// clear the view streams
        for (int execViewNum=0; execViewNum < 1; execViewNum++) {
    		viewStream[execViewNum] = 0;
        	viewStreamFromExec[execViewNum] = 0;
        	viewIsStream[execViewNum] = false;
        	viewFiles[execViewNum] = null;
        }
        
        // and for the add to views...
        for (int execViewNum=0; execViewNum < executableHasViewThatReadsFromStream.length; execViewNum++) {
        	for (int addToViewNum=0; addToViewNum < 0; addToViewNum++) {
        		addToViewStreamFromExec[addToViewNum] = 0;
        		addToViewStream[addToViewNum]= 0;
        		addToViewStreamViewNumber[addToViewNum] = 0;
        		addToViewFiles[addToViewNum] = null;
        		addToViewIsStream[addToViewNum] = false;
        	}
        }

    	cmdlines[0] = ENTROPY_CALC_SCRIPT_CMD;
		int columnIndex = -1;
		columnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
		if (columnIndex < 0) {
		    columnIndex = 0;
		}
		final int columnIndexValue = columnIndex;
		
		File inputFile = null;
        
		// create the single input file when not running per row
		if (notForEachRow) {
	    	inputFile = File.createTempFile("EntropyCalc_in_", ".mae", tmpDirF);
    	    inputFile.deleteOnExit();
		    allTempFiles.add(inputFile);
	    	m_fn_columnName = (inputFile == null) ? "" : inputFile.getName();
		}
		
		
		long perFileStartTime = System.currentTimeMillis();
		
		HashMap<String, String> loggingProperties = null;

		if (notForEachRow) {
			logger.info("Preparing input file '" + inputFile.getAbsolutePath() + "'");

			MAEFileUtils.writeTypeToFileFromColumn(
				inputFile,
				inData[0],
				columnIndex, // cell number of actual data
				loggingProperties,
				false,              
				m_exec,
				smilesColToMolCol[0],
				m_columnName
			);
			
			logger.info("Finished preparing file time " + ((System.currentTimeMillis() - perFileStartTime) / 1000.0) + " seconds");
		}
        
		cmdlines[0] += " -t " + m_temperature;
		if (shouldSetProperty)
			cmdlines[0] += " -p " + m_property + " ";
		else
			cmdlines[0] += " ";
    	
		cmdlines[0] += " -i " + m_fn_columnName;
    	cmdlines[0] += " -ocsv " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.csv";
        
		final BufferedDataTable[] finData = inData;
		final IOException[] execFailure = new IOException[1];
		final Thread execThread = new Thread() {
			public void run() {
				try {
					Process proc = null;
						
					int rowNumber = 1;

					boolean fromDist = true;
						
					MAEFileUtils.loadFileToScriptTempIfNotExists(ENTROPY_CALC_SCRIPT, logger, true);
						
					if (notForEachRow) {
						final long startTime = System.currentTimeMillis();
						
						// put a logger command that is easy to copy/paste into a command line.
						logger.info(getDateString() + ": Running cmdline[" + 0 + "]='" + "=" + cmdlines[0] + "'");
							
						String[] execArr = new String[]{cmdlines[0]};
						if ((MAEFileUtils.isWindows)) {
							if (useWinRun[0]) {
								if (execArr[execArr.length - 1].indexOf("run ") >= 0)
									execArr[execArr.length - 1] = execArr[execArr.length - 1].substring(execArr[execArr.length - 1].indexOf("run ") + 4);
								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
								execArr = new String[]{"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " + execArr[execArr.length - 1]};
							}
							else if (useWinNothing[0]) {
								execArr[execArr.length - 1] = execArr[execArr.length - 1];
								execArr = new String[]{execArr[execArr.length - 1]};
							}
							else if (useWinSh[0]) {
								File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDirF);
								allTempFiles.add(inFile);
								FileWriter fw = new FileWriter(inFile);
								fw.write(MAEFileUtils.convertFileName(execArr[execArr.length - 1]));
								fw.close();
														
								execArr[execArr.length - 1] = "sh \"" + inFile.getAbsolutePath() + "\"";
							}
							else {
								execArr[execArr.length - 1] = MAEFileUtils.convertFileName(execArr[execArr.length - 1]);
								// now put in the call for "run.bat"
								MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
								execArr = new String[]{"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArr[execArr.length - 1]};
							}
							logger.info("WINDOWS: '" + execArr[execArr.length - 1] + "'");
						}
							
						if (execArr.length == 1)
							proc = MAEFileUtils.exec(execArr[0], null, tmpDirF);
						else
							proc = Runtime.getRuntime().exec(execArr, null, tmpDirF);
							
                    	procs[0] = proc;
						proc.waitFor();
						if (m_isCanceled)
							return;
						
						logger.info("Completed time " + ((System.currentTimeMillis() - startTime) / 1000.0) + " seconds");
					    // end run non row specific commandline
					}
			    		    
					// run the processing for each row of input file
					if (m_forEachRow) {
						m_exec.setProgress(0.0);

						rowNumber = 1;
							
						logger.info("Starting to execute " + finData[0].getRowCount() + " Rows...");
	
						final long rowNumberStartTime = System.currentTimeMillis();
	
						// for each row
						for (RowIterator ri = finData[0].iterator(); ri.hasNext(); rowNumber++) {
							DataRow dr = ri.next();

							final long perRowStartTime = System.currentTimeMillis();
							
							cmdlines[1] = ENTROPY_CALC_SCRIPT_CMD;
						    
							File rowInputFile = new File(tmpDirF + MAEFileUtils.separator + m_jobname +
								"_in_" + rowNumber + ".mae");

							rowInputFile.deleteOnExit();
							m_fn_columnName = rowInputFile.getName();   	
						    
						    long perRowFileStartTime = System.currentTimeMillis();
						    
						    logger.info("Preparing input file '" + rowInputFile.getAbsolutePath() + "'");

							// write the file for this row
							int colNum = finData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);	
							MAEFileUtils.writeInputFileForCell( 
							        rowInputFile,
							        finData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType(),
							        dr.getCell(colNum),
							        -1,
							        rowNumber,
							        dr);
							    
							logger.info("Finished preparing file time " + ((System.currentTimeMillis() - perRowFileStartTime) / 1000.0) + " seconds");

							cmdlines[1] += " -t " + m_temperature;
							if (shouldSetProperty)
								cmdlines[1] += " -p " + m_property + " ";
							else
								cmdlines[1] += " ";
	
							cmdlines[1] += " -i " + m_fn_columnName;
							cmdlines[1] += " -ocsv " + m_jobname + "_" + rowNumber + "-out.csv";

							logger.info("Row #" + rowNumber + ": " + getDateString() + " cmdline='" + cmdlines[1] + "'");

							String[] execArr = new String[]{cmdlines[1]};
							if ((MAEFileUtils.isWindows)) {
								if (useWinRun[1]) {
									if (execArr[execArr.length - 1].indexOf("run ") >= 0)
										execArr[execArr.length - 1] = execArr[execArr.length - 1].substring(execArr[execArr.length - 1].indexOf("run ") + 4);
									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
									execArr = new String[]{"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " + execArr[execArr.length - 1]};
								}
								else {
									// now put in the call for "run.bat"
									MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
									execArr[execArr.length - 1] = MAEFileUtils.convertFileName(execArr[execArr.length - 1]);
									execArr = new String[]{"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArr[execArr.length - 1]};
								}
								logger.info("WINDOWS: '" + execArr[execArr.length - 1] + "'");
							}
								
							if (execArr.length == 1)
								proc = MAEFileUtils.exec(execArr[0], null, tmpDirF);
							else
								proc = Runtime.getRuntime().exec(execArr, null, tmpDirF);
								
							
				        	clearProc(1);
		
				        	procs[1] = proc;
				        	reloadProc(1);
							
							
							proc.waitFor();

							logger.info("Row #" + rowNumber + " complete in " + ((System.currentTimeMillis() - perRowStartTime) / 1000.0) + " seconds");
	
							if (m_exec != null)
								m_exec.setProgress((1.0/cmdlines.length) + (rowNumber / ((double)cmdlines.length * finData[0].getRowCount())));
							
							MAEFileUtils.checkAndUpdateViews(thisObj, logger,
			            			viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText,
									addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
									viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles,
									executableHasViewThatReadsFromStream, execISout, execISerr, procs);
							
							
							// now check to see if canceled
							boolean isCan = false;
					    	try {
					    		if (m_exec != null)
					    			m_exec.checkCanceled();
					    		if( m_isCanceled ) {
					    			isCan = true;
					    		}
					    	} catch(CanceledExecutionException cee) {
					    		isCan = true;
					    	}
					    	if (isCan) {
					    		m_isRunning = false;
					    		m_status = "Canceled";
					    		m_isCanceled = true;
								notifyViews(this);

								beforeCanceledException();
					    		break; // stop processing further rows
					    	}
						}
						
						MAEFileUtils.waitForAllJobIds(allJobIdsToWaitFor, logger, m_exec, tmpDirF);
						logger.info("All Rows Completed" + " Total time: " + ((System.currentTimeMillis() - rowNumberStartTime) / 1000.0) + " seconds");
					}
					// end row specific commandlines
					m_procArr[0] = proc;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					execFailure[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}; // end of execution thread
        	
		// view 0 shows stream 2 of the first executable
		for (int i=0; i<1; i++) { 
    		viewIsStream[i] = true;
    		viewStream[i] = 2;
			viewStreamFromExec[i] = 0;
			viewText[i] = "";
		}
		
		// clear out the input streams
    	for (int i=0; i<1; i++) {
	       	viewFilesIS[i] = null;
	       	viewFilesIS2[i] = null;
    	}
		
    	for (int i=0; i<addToViewFilesIS.length; i++) {
	       	addToViewFilesIS[i] = null;
	       	addToViewFilesIS2[i] = null;
    	}
    	
		m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
		notifyViews(this);
				        
		execThread.start();

		// make sure that m_stopThread is false to init correctly
        m_stopThread[0] = false;

		// update thread that keeps the views in sync with the running process
		m_thread[0] = new Thread() {
    		public void run() {
		    	MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream,
		    			viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText,
		    			procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber,
		    			execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDirF);
		    	}
    		}
		;
		
    	m_procArr[0] = null;
		
		// finally start the update thread...
    	m_thread[0].start();
    	
		// wait for execThread to finish
    	try {
    	    execThread.join();
    	}
    	catch (Throwable thr) {}
    	
    	// wait for the update thread to finish
    	if (m_thread[0] != null)
		    m_thread[0].join();
		
		
		// clean up
		m_thread[0] = null;
		m_procArr[0] = null;
        
		// make sure that all of the views have been updated before doing anything else...
    	MAEFileUtils.checkAndUpdateViews(thisObj, logger,
            	viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText,
				addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr, procs);

    
        if (m_isCanceled) { 
    		// close reader streams and all opened ones
    		MAEFileUtils.clearReaders(allTempReaders);

    		MAEFileUtils.closeAllViewInputStreams(
    				viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
    		
    	    if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
	    		// delete temporary files
	    		{
	    			logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");
	    			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDirF);
	    		}
	
	    		{
	    			logger.debug("checking to delete temporary files starting with '" + m_jobname + "'");
	    			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDirF);
	    		}
	    			
	    		MAEFileUtils.clearFiles(allTempFiles);
	    	}
	    		
    		beforeCanceledException();
    		
    		throw new Exception("Canceled");
    	}


        if (execFailure[0] != null) {
            setStatus(Status.ERROR);
            throw execFailure[0];
        }

        // Variable to store the columns that need to be redone in the output data table
        boolean[] redoDataTableSpec = new boolean[1];

        // used to store output tables and create them below...
        BufferedDataTable[] outputBT = new BufferedDataTable[1];

		// pointers to all of the datacolumnspecs...
        Vector[] dataColumnSpecCreators = new Vector[1];
                
        // initialize the data column lists
        for (int i=0; i<dataColumnSpecCreators.length; i++) {
	        dataColumnSpecCreators[i] = new Vector();
        }
                                            		
        DataColumnSpecCreator dcsc = null;

    	if (notForEachRow) {
    		// for each new column, add column spec and destination mapping
    		dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class)));
    		dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Entropy (kJ/mol)", DataType.getType(DoubleCell.class)));
    		dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Boltzmann_Energy (kJ/mol)", DataType.getType(DoubleCell.class)));
    		dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Partition_Function", DataType.getType(DoubleCell.class)));
    	}
    	
    	if (m_forEachRow) {
    		for (int colIndex = 0; colIndex < inData[0].getDataTableSpec().getNumColumns(); colIndex++) {
  	    		String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(colIndex).getName();
  	    		DataColumnSpecCreator tmpDCSP;
  	    		dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(colIndex)));
        		
        		tmpDCSP.setName(oldColumnName + "_input");
    		}
	    	
	    	dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class)));

    		// for each new column, add column spec and destination mapping
    		dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Entropy (kJ/mol)", DataType.getType(DoubleCell.class)));
    		dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Boltzmann_Energy (kJ/mol)", DataType.getType(DoubleCell.class)));
    		dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Partition_Function", DataType.getType(DoubleCell.class)));
    	}
    	
        BufferedDataTable[] tempBT = outputBT;
        BufferedDataContainer[] bdc = new BufferedDataContainer[1];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
		int rowID = 0;
		int colID = 0;
		
		DataRow row = null;

        boolean anyOutput = false;
        
		long perRowPopulateOutputTableAllStartTime = System.currentTimeMillis();
		
		logger.info("Preparing output");
        // now open the output 
	    BufferedReader csvReader = null;
	    
	    ByteCountingStream csvStream = null;
    
    		
	    if (notForEachRow) {
	    	File outputCsvFile = new File(tmpDirF + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.csv");
	    	if (!outputCsvFile.exists()) {
	    		// ok, now we are going to terminate...
				m_isComplete = false;
	            m_isCanceled = false;
	            m_isRunning = false;
	            m_isError = true;
	            m_status = "Error";
	            if (m_thread[0] != null && m_thread[0].isAlive()) {
	            	m_thread[0].join();
	            }
	        	notifyViews(thisObj);

	            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);

	    		throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.csv" + "' not found");
	    	}
	    
		    csvStream = new ByteCountingStream(new FileInputStream(outputCsvFile));
	        csvReader = new BufferedReader(new InputStreamReader(csvStream));

			allTempReaders.add(csvReader);
			csvReader.readLine(); // skip the header
	    }
	    
	    RowIterator dataRowIterator = inData[0].iterator();
        int fileNumber = 0;
    	String fileNumberString = String.format("%d", new Integer(fileNumber));
    	File fileForReading = null;
	    BufferedReader readerForFile = null;
	    
        RowIterator keyRowIterator = null;
    
        {
        	// read the keys from the first data table
        	boolean continueToNextRow = true;
        	rowID = 0;
        	colID = 0;
        	keyRowIterator = null;
        	
        	HashSet allRowKeys = new HashSet();

        	if (inData.length > 0) {
	            keyRowIterator = inData[0].iterator();
        	}

            while (continueToNextRow) {
        		hasErrorsForLine[0] = false;
                // get the next rowkey before loading data...
                RowKey oldRowKey = (keyRowIterator != null && keyRowIterator.hasNext()) ?
                    (keyRowIterator.next()).getKey() :
                    null;

                // create new row keys starting with a new name...                
            	RowKey rk = new RowKey("Row" + (rowID));
            	while (allRowKeys.contains(rk.toString())) {
            		rowID++;
                	rk = new RowKey("Row" + (rowID));
            	}

            	allRowKeys.add(rk.toString());
            	
            	Vector allDataCells = new Vector();

            	if (notForEachRow) {
		            String dataLine = "";
		            boolean readDataLine = false;
		            
		            try {
			            dataLine = csvReader.readLine();
			            readDataLine = (dataLine != null);
		            }
		            catch (Exception cee) {
		            	readDataLine = false;
		            }

		            boolean continueToNextRowARR[] = new boolean[]{continueToNextRow};
		            
					anyOutput = MAEFileUtils.fillOneCSVRowFromString(
				            readDataLine,
				            dataLine,
				            false, // not csv stream from exec
					        csvReader, // not csv stream from exec
					        true,  // notHadColumnsAddedAlready,
					        allDataCells,
					        dataColumnSpecCreators[0].size() - 0,
					        ",",
					        allColumnSpecs[0],
							hasErrorsForLine,
							0,
							continueToNextRowARR,
							anyOutput,
							m_thread,
							logger, viewShouldLogOnError, viewText);
			            
					continueToNextRow = continueToNextRowARR[0];   
            	}

				int cellNumber = 0;
				if (m_forEachRow) {
					if (dataRowIterator.hasNext()) {
						DataRow dr = dataRowIterator.next();
						
						for (cellNumber = 0; cellNumber < dr.getNumCells(); cellNumber++) {
							allDataCells.add(dr.getCell(cellNumber));
						}
					}
					else
						continueToNextRow = false;
				}
            	
	    		if (m_forEachRow) {
		            while (continueToNextRow && (fileForReading == null || (readerForFile != null && !readerForFile.ready()))) { // if it's not ready, just wait
			            fileNumber++;
			        	fileNumberString = String.format("%d", new Integer(fileNumber));
			        	
			        	readerForFile = null;
				        
			        	try {
				        	fileForReading = new File(tmpDirF + MAEFileUtils.separator + m_jobname + "_" + fileNumberString + "-out.csv");
			        	}
			        	catch (Exception ex) {
			        		continueToNextRow = false;
			        		continue;
			        	}
			        	
						if (!fileForReading.exists()) {
							continueToNextRow = false;
							continue;
						}
						
						readerForFile = new BufferedReader(new FileReader(fileForReading));
						allTempReaders.add(readerForFile);
						readerForFile.readLine(); // skip the header
						if (!fileForReading.exists() || (fileForReading.length() == 0))
							fileForReading = null;
		            }

	
		            String dataLine = "";
		            boolean readDataLine = false;
		            
		            try {
			            dataLine = readerForFile.readLine();
			            readDataLine = (dataLine != null);
		            }
		            catch (Exception cee) {
		            	readDataLine = false;
		            }

		            
		    
					boolean continueToNextRowARR[] = new boolean[]{continueToNextRow};
					
					anyOutput = MAEFileUtils.fillOneCSVRowFromString(
				            readDataLine,
				            dataLine,
				            false, // not csv stream from exec
					    readerForFile, // not csv stream from exec
					    true,  // notHadColumnsAddedAlready,
					    allDataCells,
					    dataColumnSpecCreators[0].size() - 0,
					    ",",
					    allColumnSpecs[0],
					    hasErrorsForLine,
							0,
					    continueToNextRowARR,
					    anyOutput,
					    m_thread,
					    logger, viewShouldLogOnError, viewText);

		            
					continueToNextRow = continueToNextRowARR[0];   
	    		}
	    		
		        boolean isCan = false;
		    	try {
		    		exec.checkCanceled();
		    	} catch(CanceledExecutionException cee) {
		    		isCan = true;
		    	}
		    	if (isCan) {
		    		m_isRunning = false;
		    		m_status = "Canceled";
		    		m_isCanceled = true;
					notifyViews(thisObj);

					beforeCanceledException();
					MAEFileUtils.clearReaders(allTempReaders);

		    		throw new Exception("Canceled");
		    	}

		        if (continueToNextRow) {
		        	anyOutput = true;
		        	DataCell[] dc = new DataCell[allDataCells.size()];
		        	
		        	int q = 0;
		        	for (Enumeration en = allDataCells.elements(); en.hasMoreElements();) {
		        		dc[q++] = (DataCell)en.nextElement();
		        	}
		        	
		        	row = new DefaultRow(rk, dc);

		            /* push row into table  */
		            bdc[0].addRowToTable(row);
		            rowID++;
		            if (hasErrorsForLine[0])
		            	hasErrors[0] = true;
		            
		            if (hasAllErrors[0] && !hasErrorsForLine[0])
		            	hasAllErrors[0] = false;
		            
		        }
            }

            if (!anyOutput) {
                // ok, now we are going to terminate...
				
				JobHostManager.checkScriptsVariable(logger);

				m_isComplete = false;
	            m_isCanceled = false;
	            m_isRunning = false;
	            m_isError = true;
	            m_status = "Error";
	            if (m_thread[0] != null && m_thread[0].isAlive())
	            	m_thread[0].join();

	        	notifyViews(thisObj);

	            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);

				MAEFileUtils.clearReaders(allTempReaders);
				throw new Exception("Output files not found.");
            }
        }
        
        logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - perRowPopulateOutputTableAllStartTime) / 1000.0) + " seconds");

        
    	// populate the data tables
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
		
        // close reader streams and all opened ones
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(
				viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        
		
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
    		// delete temporary files
    	    {    	    
    			logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");
    			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDirF);
    	    }

    	    {    	    
    			logger.debug("checking to delete temporary files starting with '" + m_jobname + "'");
    			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDirF);
    	    }

    		MAEFileUtils.clearFiles(allTempFiles);
    	}
        
		exec.setProgress(1.0, "Finished");


		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		
		notifyViews(thisObj);

		m_exec = null;
		
		m_endOfExecutionTime = System.currentTimeMillis();

		// return the outgoing tables
        return tempBT;
    }
    
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        // nothing to reset
    }
  
    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {

        // make sure that the input column is set correctly
		m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
		
		int colNum = inSpecs[0].findColumnIndex(m_columnName);
		
		String olProps = inSpecs[0].getColumnSpec(colNum).getProperties().getProperty("ct_fields");

		if (olProps != null)
			m_allProperties = olProps;
		else
			m_allProperties = "";
		
    	final boolean shouldSetProperty = !m_property.equals("^r_mmod_Relative.*Energy.*");
    	final boolean notForEachRow = !m_forEachRow;

        // column spec creators of the output table
         Vector[] dataColumnSpecCreators = new Vector[1];

        // initialize the data column lists
        for (int i=0; i<dataColumnSpecCreators.length; i++) {
	        dataColumnSpecCreators[i] = new Vector();
        }
                                    		
        DataColumnSpecCreator dcsc = null;
        

    	if (inSpecs.length == 0) {
    		if (notForEachRow) {
    			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class)));

    			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Entropy (kJ/mol)", DataType.getType(DoubleCell.class)));
    			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Boltzmann_Energy (kJ/mol)", DataType.getType(DoubleCell.class)));
    			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Partition_Function", DataType.getType(DoubleCell.class)));
    		}
    		if (m_forEachRow) {
    			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class)));

    			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Entropy (kJ/mol)", DataType.getType(DoubleCell.class)));
    			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Boltzmann_Energy (kJ/mol)", DataType.getType(DoubleCell.class)));
    			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Partition_Function", DataType.getType(DoubleCell.class)));
    		}
    	}
    	else {
    		if (notForEachRow) {
    	    	dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class)));

    			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Entropy (kJ/mol)", DataType.getType(DoubleCell.class)));
    			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Boltzmann_Energy (kJ/mol)", DataType.getType(DoubleCell.class)));
    			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Partition_Function", DataType.getType(DoubleCell.class)));
    		}
    		
    		if (m_forEachRow) {
	    		for (int colIndex = 0; colIndex < inSpecs[0].getNumColumns(); colIndex++) {
	  	    		String oldColumnName = inSpecs[0].getColumnSpec(colIndex).getName();
	  	    		DataColumnSpecCreator tmpDCSP;
	  	    		dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(colIndex)));
	        		
	        		tmpDCSP.setName(oldColumnName + "_input");
	    		}
    		}
    		if (m_forEachRow) {
    			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class)));

    			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Entropy (kJ/mol)", DataType.getType(DoubleCell.class)));
    			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Boltzmann_Energy (kJ/mol)", DataType.getType(DoubleCell.class)));
    			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Partition_Function", DataType.getType(DoubleCell.class)));
    		}
    	}
    	
    	// now set up DataSpecs for each table
    	DataTableSpec[] dts = new DataTableSpec[1];
    	
		for (int i=0; i<dts.length; i++) {
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
				
				int j = 0;
				for (Enumeration en = dataColumnSpecCreators[i].elements(); en.hasMoreElements();) {
	        		dcsc = (DataColumnSpecCreator)en.nextElement();
	        		allDataColumnSpecsForTable[j++] = dcsc.createSpec();
	        	}
			
	        	// now create the DataTableSpec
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
    	settings.addString("column_name", m_columnName);

		settings.addBoolean(CFG_FOR_EACH_ROW, m_forEachRow);
		settings.addString(CFG_TEMPERATURE, m_temperature);
        settings.addString(CFG_PROPERTY, m_property);
        
        settings.addString(CFG_ALL_PROPERTIES, m_allProperties);
        settings.addString(CFG_JOB_NAME, m_jobname);
        
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	
    	String loadedVersionString = "";
		try {
    		loadedVersionString = settings.getString("draralin_plugin_version");
        }
        catch (Exception ex) {	}

        
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
        	
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0)
            	logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            else if (!currentVersionString.equals(loadedVersionString))
            	logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
        }
        catch (Exception ex) {	}
		
        try {
    		m_columnName = settings.getString("column_name");
        }
        catch (Exception ex) {	}

		m_forEachRow = settings.getBoolean(CFG_FOR_EACH_ROW);
        
        m_temperature = settings.getString(CFG_TEMPERATURE);        
        m_property = settings.getString(CFG_PROPERTY);
        
        m_allProperties = settings.getString(CFG_ALL_PROPERTIES);
        m_jobname = settings.getString(CFG_JOB_NAME);
        
        // view texts and status are optional in the settings
        try {
	        for (int viewNum = 0; viewNum < 1; viewNum++) {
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
		} catch (InvalidSettingsException ise) {
		}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	String loadedVersionString = "";
		try {
    		loadedVersionString = settings.getString("draralin_plugin_version");
        }
        catch (Exception ex) {	}

        
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
        	
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0)
            	logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            else if (!currentVersionString.equals(loadedVersionString))
            	logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
        }
        catch (Exception ex) {	}
		
        try {
    		settings.getString("column_name");
        }
        catch (Exception ex) {	}

    	settings.getBoolean(CFG_FOR_EACH_ROW);
        
    	settings.getString(CFG_TEMPERATURE);        
    	settings.getString(CFG_PROPERTY);

    	settings.getString(CFG_ALL_PROPERTIES);
    	settings.getString(CFG_JOB_NAME);        
     }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	try{
        	File f = new File(nodeInternDir, "internalData.xml");
        	if (!f.exists())
        		return;
        	
        	FileInputStream fis = new FileInputStream(f);
    		NodeSettingsRO config = NodeSettings.loadFromXML(fis);
    		fis.close();
    		
	 		m_status = config.getString("status_setting");
	        m_isRunning = config.getBoolean("isrunning_setting");
	        m_isCanceled = config.getBoolean("iscanceled_setting");
	        m_isComplete = config.getBoolean("iscomplete_setting");
	        m_isError = config.getBoolean("iserror_setting");
	        
	        for (int viewNum = 0; viewNum < 1; viewNum++) {
	        	Config subConfig = config.getConfig("view_" + viewNum);
	        	
	        	viewText[viewNum] = subConfig.getString("view");
	        	beforeViewText[viewNum] = subConfig.getString("bview");
	        	afterViewText[viewNum] = subConfig.getString("aview");
	        	viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
	        }        

    	} catch(InvalidSettingsException e) {
    		IOException ioe = new IOException(e.getMessage());
    		ioe.initCause(e);
    		throw ioe;
		}

	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

    	NodeSettings config = new NodeSettings("EntropyCalc_internal");

		// write the data out 
		config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);

        
        for (int viewNum = 0; viewNum < 1; viewNum++) {
        	Config subConfig = config.addConfig("view_" + viewNum);
        	
            if (viewText[viewNum] != null) {
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\u000C'), "");
				subConfig.addString("view", viewText[viewNum]);
            }
            else
				subConfig.addString("view", "");

			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
			        
            if (beforeViewText[viewNum] != null)
				subConfig.addString("bview", beforeViewText[viewNum]);
            else
				subConfig.addString("bview", "");
            
            if (afterViewText[viewNum] != null)
				subConfig.addString("aview", afterViewText[viewNum]);
            else
				subConfig.addString("aview", "");
		}

        NodeSettingsWO settings = config;

        File f = new File(nodeInternDir, "internalData.xml");
        
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
    }

}
