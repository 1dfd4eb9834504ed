/*
 * Runs an external fix_bond_orders.py script on the molecules in one input column and returns the
 * results as a KNIME table, with the output column replacing the input column, added to it, or
 * alone. execute checks the license, the temp directory and the DRARALIN variable, then writes the
 * input files: one per row when the input or output type is PDB, otherwise one file for the whole
 * table. It then starts a worker thread that launches the script and waits for it, and a second
 * thread that passes process output to the node's single view through
 * MAEFileUtils.waitForExecThreadAndUpdateViews. After both threads are joined, the output files
 * are read back through NodeUtils.prepareOutput, and temp files are deleted when the delete.temp
 * preference is set. The per-view arrays hold state shared with the MAEFileUtils helpers; settings
 * and run status are kept by the save and load methods.
 */
package com.draralin.knime.node.fixbondorders;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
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
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.Config;

/**
 * Node model of the Fix Bond Orders node.
 *
 */
public class FixBondOrdersNodeModel extends SchroNodeModel {

	/**
	 * Set to this in the constructor, so the anonymous Thread subclasses in execute can pass the
	 * model to helpers; inside those classes, this would be the thread.
	 */
	FixBondOrdersNodeModel thisObj = null;
    /**
     * Prefix passed to getJobName; the resulting job name starts every temp input and output file
     * name, and later selects which files in the temp directory are deleted.
     */
    static String nodeName="FixBondOrders";
    
    /**
     * Used only for log lines; if the fixed pattern HH:mm:ss MM.dd.yyyy throws, it falls back to
     * the locale date-time format with a short date and a long time.
     */
    static String getDateString() {
    	try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * One slot for the process currently being run; the exec thread writes it before each waitFor
	 * so the view helpers and clearProc can reach the live process.
	 */
	Process[] procs = new Process[1];
	/**
	 * Hands all view arrays to MAEFileUtils.clearProc for process procNum and redraws the views
	 * only when the helper returns true.
	 */
	public void clearProc(int procNum) {
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream,
				viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
        if (shouldNotify){
        	notifyViews(this);
        }
	}

	/**
	 * Rebuilds the view streams for process procNum through MAEFileUtils.reloadProc, using the
	 * same shared arrays; unlike clearProc it never calls notifyViews itself.
	 */
	public void reloadProc(int procNum) {
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, 
				addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream,
        		beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}
	
	/**
	 * One flag per view; the initializer below sets it to true, so the helpers treat the single
	 * view as reading from the process stream.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	
	{ // INIT
		executableHasViewThatReadsFromStream[0] = true;
	}

	/**
	 * The view arrays are indexed by view number and sized for one view; the addToView arrays have
	 * length zero, so every loop over them in this class runs no iterations.
	 */
	int[] viewStreamFromExec = new int[1];
	int[] addToViewStreamFromExec = new int[0];

	int[] viewStream = new int[1];
	int[] addToViewStream = new int[0];
	int[] addToViewStreamViewNumber = new int[0];
	
	boolean[] viewIsStream = new boolean[1];
	boolean[] addToViewIsStream = new boolean[0];
	
	File[] viewFiles = new File[1];
	File[] addToViewFiles = new File[0];
   
	/** Allowed input types of this node. */
    static String[] m_allowedInputTypes = new String[]{"Maestro", "Sdf", "Mol2", "Pdb"};
    
    static String[] m_allowedOutputTypes = new String[]{"Maestro", "Sdf", "Mol2", "Pdb", "Smiles"};

    /** Column Name Property - should be in the KNIME inputType - maps to m_allowedInputTypes. */
    String m_columnName = "";
    /**
     * Overwritten with each row's temp input file name during per-row preparation, so after the
     * loop it holds the file name of the last row.
     */
    String m_fn_columnName = "";

	/**
	 * Passed as outColStruct to NodeUtils.createDataTableSpec and prepareOutput; legacy settings
	 * are converted to "Output replaces Input", "Input plus Output" or "Output only".
	 */
	String m_outputColumnStruct = "Output replaces Input";
    /** Output type Property - should be in the KNIME outputType - maps to m_allowedOutputTypes. */
    String m_outputType = "Maestro";
    
    boolean m_useOutputColumnName = false;
    /**
     * When empty, configure and execute replace it with the output type's default column name, and
     * the field keeps that value, so saveSettingsTo stores the default.
     */
    String m_outputColumnName = "";
	/**
	 * m_numOutports sizes every per-port array in execute and configure.
	 */
	int m_numOutports = 1;
	int m_numInports = 1;
    
    /**
     * These keys are read only when output_column_struct is missing from the settings, so that
     * older settings can be turned into a column structure string.
     */
    static String CFG_INCLUDE_INPUT = "include_input";
    boolean m_includeInput = true;
    
    static String CFG_REPLACE_COLUMN = "replace_column";
    boolean m_replaceColumn = true;
    
    static String CFG_NOT_REPLACE_COLUMN = "not_replace_column";
    boolean m_notReplaceColumn = false;
    
    static String CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN = "include_input_not_replace_column";
    boolean m_includeInputNotReplaceColumn = false;
    
    
	public static NodeLogger logger =  NodeLogger.getLogger(FixBondOrdersNodeModel.class);

    /**
     * One flag per view, handed to NodeUtils.prepareOutput together with viewText.
     */
    public boolean[] viewShouldLogOnError = new boolean[1];
	public boolean[] viewTextIsHTML = new boolean[1];
    // bview is html content that shows before showing streamed input
    public String[] beforeViewText = new String[1];
    // view text
    public String[] viewText = new String[1];
    // aview is html content that shows after showing streamed input
    public String[] afterViewText = new String[1];
	
    /**
     * Stays 0 until an execution finishes without error or cancel, and is then set to the finish
     * time in milliseconds.
     */
    public long m_endOfExecutionTime = 0;

    {
    	// Starts every view string as empty rather than null and turns HTML and error logging off.
    	for(int viewIndex=0; viewIndex<1; viewIndex++)
    	{
    	beforeViewText[viewIndex]="";
    	viewText[viewIndex]="";
    	afterViewText[viewIndex]="";
		viewTextIsHTML[viewIndex] = false;
		viewShouldLogOnError[viewIndex] = false;
    	}
    }


	/**
     * Store where the output of each view points to.
     */
    public InputStream[] viewFilesIS = new InputStream[1];
    public InputStream[] viewFilesIS2 = new InputStream[1];
    public InputStream[] addToViewFilesIS = new InputStream[0];
    public InputStream[] addToViewFilesIS2 = new InputStream[0];
    
    /**
     * Streams held for the process; closeAllViewInputStreams closes them on every exit path of
     * execute that is reached after the threads end.
     */
    public InputStream[] execISout = new InputStream[1];
    public InputStream[] execISerr = new InputStream[1];
    
    /**
     * Holds the view-update thread while execute runs; it is also handed to the helpers and
     * prepareOutput, and is set back to null after it has been joined.
     */
    Thread[] m_thread = new Thread[1];

    /**
     * Receives the last process once the exec thread finishes normally; execute sets it to null
     * before starting the update thread and again after both joins.
     */
    public Process[] m_procArr = new Process[1];
    
    {
    	m_thread[0]=null;
    	m_procArr[0]=null;
    }
    
    /**
     * Constructor for the node model.
     */
    protected FixBondOrdersNodeModel() {
        // One input port and one output port, matching m_numInports and m_numOutports.
        super(1, 1);
        thisObj = this;
    }

    
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception 
	{
		
		HashMap<DataRow,DataRow>[] smilesColToMolCol = new HashMap[1];
    	for(int index=0; index<1; index++) smilesColToMolCol[index] = new HashMap<DataRow,DataRow>();
    	
        // Cleared at the start so that job ids collected in an earlier run are not waited for in
        // this run.
        allJobIdsToWaitFor.removeAllElements();
		
        // Collects the temp input files so they can be deleted on success, cancel or error; the
        // readers vector is filled by prepareOutput and cleared on the same paths.
        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();

        // The license and temp directory are checked before any file is written or any process is
        // started.
        if (!DraralinUIPlugin.getHasLicense())
        {
        	throw new Exception("License is not correctly set");
        }		
		
		String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        File tmpDirF = new File(tmpDirStrF);
        if (!tmpDirF.exists() || !tmpDirF.isDirectory())
        {
			throw new Exception ("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }
		
		
				
		// Clears view text left over from a previous run before the new run starts.
		for(int viewNum=0;viewNum<1;viewNum++)
		{
			beforeViewText[viewNum] = "";
			viewText[viewNum] = "";
			afterViewText[viewNum] = "";
			viewTextIsHTML[viewNum] = false;
		}
		
		
        // The DRARALIN variable is required; on null, the error state is set and the views are
        // notified before the throw, so the view shows "Error" instead of a stale status.
        String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		String draralinSlash;
		if (draralinVarTMP == null)
		{
			FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
	    	m_isCanceled = false;
	    	m_isRunning = false;
	    	m_isError = true;
	    	m_status = "Error";
			notifyViews(this);
			throw e;
		}
		else
		{
			draralinSlash = draralinVarTMP+MAEFileUtils.separator;
		}
		
		File tmpDir = tmpDirF;
        // Stored for the base class during the run and set back to null only at the end of a
        // successful run.
        m_exec = exec;

		int row_count;
		String[] cmdlines = new String[1];
		boolean[] hasErrors = new boolean[1];
		boolean[] hasAllErrors = new boolean[hasErrors.length];
		boolean[] hasErrorsForLine = new boolean[hasErrors.length];
		// hasErrors starts false, hasAllErrors starts true and hasErrorsForLine starts false for
		// the one port; only hasErrorsForLine is passed on to prepareOutput.
		for(int index=0; index<hasErrors.length; index++) {hasErrors[index]=false; hasAllErrors[index]=true; hasErrorsForLine[index]=false;}
		
		// Clears the process slot, so the helpers cannot see a process left over from a previous
		// run.
		for(int procNum=0;procNum<1; procNum++)
		{
			procs[procNum] = null;
		}
		
		for(int viewNum=0;viewNum<1;viewNum++)
		{
			viewStreamFromExec[viewNum]=0;
			viewStream[viewNum]=0;
			viewIsStream[viewNum]=false;
			viewFiles[viewNum]=null;
		}
		
		for(int viewNum=0;viewNum<0;viewNum++)
		{
			addToViewStreamFromExec[viewNum]=0;
			addToViewStream[viewNum]=0;
			addToViewStreamViewNumber[viewNum]=0;
			addToViewFiles[viewNum] = null;
			addToViewIsStream[viewNum]=false;
		}
		
			// The base command holds DRARALIN_RUN and the script; the input and output paths are
			// appended later, each preceded by two spaces.
			cmdlines[0]=MAEFileUtils.DRARALIN_RUN+" fix_bond_orders.py ";
			// If the configured column is not found, for example because its name is empty, column
			// 0 is used; configure applies the same fallback.
			int columnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
			if (columnIndex < 0) columnIndex = 0;
			DataColumnSpec cs = inData[0].getDataTableSpec().getColumnSpec(columnIndex);
			// The cell type of the chosen column gives both the type enum that decides per-row
			// mode and the file extension of the input files.
			TypeObject inTypeObj = TypeObject.get(cs.getType());
			NodeUtils.TypeEnum inTypeEnum = inTypeObj.getTypeEnum();
			/** Input Extension - only used by the nodes that automatically create input files.*/
    		String inExt = inTypeObj.getExt();
    		String jobname=getJobName(nodeName+"_");
    		String[][] outputFileNames = null;
    		String[][][] outputFileNamesARR = null;
    		TypeObject outTypeObj = TypeObject.get(m_outputType);
    		String outExt = outTypeObj.getExt();
    		row_count = (int)inData[0].size();
    		// Per-row mode is chosen when either side is PDB: PDB input with Maestro output runs
    		// per row, and Sdf input with Pdb output runs per row, but Sdf input with Maestro
    		// output writes one file and runs once.
    		boolean foreachrow = inTypeEnum.equals(NodeUtils.TypeEnum.PDB) || m_outputType.equals("Pdb");
    		
    		if (foreachrow) {
    			//create multiple files
    			outputFileNamesARR = new String[m_numOutports][][];
    			outputFileNamesARR[0] = new String[row_count][];
    			for(int r=0; r<row_count; r++) {
    				outputFileNamesARR[0][r] = new String[1];
    			}
        	} else {
				outputFileNames = new String[m_numOutports][1];
	    	}
			
			HashMap<String, String>keyToTitle = null;
			if ( foreachrow ) {
				// Row numbers start at 1, so the first row writes tmpDir/jobname1 plus inExt and
				// its output name is stored at index rowNumber-1 = 0.
				int rowNumber = 1;
				RowIterator ri = inData[0].iterator();
				while(ri.hasNext()) {
					DataRow dr = ri.next();
	        		//populate temp file with data from columnName column
	        		File columnName_FILE = new File(tmpDir + MAEFileUtils.separator + jobname + rowNumber + inExt);
			        // Backup removal when the JVM exits, for the case where the delete.temp
			        // preference is off.
			        columnName_FILE.deleteOnExit();
			        m_fn_columnName = columnName_FILE.getName();
	        		long prevTime = System.currentTimeMillis();
	        		logger.info("Preparing input file for Row#" + rowNumber + " : '" + columnName_FILE.getAbsolutePath() + "'");
					MAEFileUtils.writeInputFileForCell(columnName_FILE, inTypeEnum, dr.getCell(columnIndex), -1, rowNumber, dr);
					allTempFiles.add(columnName_FILE);
					logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevTime) / 1000.0) + " seconds");
					// This must match the name the exec thread builds: input path
					// tmpDir/jobname3.in becomes tmpDir/jobname3-out plus outExt, which differs
					// from this name only by the directory.
					String output_filename = jobname + rowNumber + "-out" + outExt;
					outputFileNamesARR[0][rowNumber-1][0] = output_filename;
					rowNumber++;
				}
			} else {
				// create one file for this node
	        	long prevTime = System.currentTimeMillis();
	        	// Filled by prepareFileFromColumn and later handed to prepareOutput; in per-row
	        	// mode it stays null.
	        	keyToTitle = new HashMap<String,String>();
	        	File inputFile = NodeUtils.prepareFileFromColumn(inData[0], jobname, m_columnName, m_allowedInputTypes, tmpDirF, logger, false, allTempFiles, keyToTitle);
	        	logger.info("Finished preparing file time " + getElapsedTime(prevTime));
	        	// The whole table goes in one run, so the command becomes the base command, then
	        	// the input file name, then jobname-out plus outExt, each preceded by two spaces
	        	// and resolved against tmpDir as the working directory.
	        	cmdlines[0] = cmdlines[0] + 
						"  " + inputFile.getName();
	        	String output_filename = jobname+ "-out" + outExt;
	        	cmdlines[0] = cmdlines[0] + 
						"  " + output_filename;
	        	outputFileNames[0][0]=output_filename;
        	}
				
			
			// Runs the script, once per row or once for the whole input file
			final Throwable[] execFailure = new Throwable[1];
			Thread execThread = null;
			execThread = new Thread()
			{
				@Override
				public void run()
				{
							try
							{
								Process proc=null;
								// On Windows, run.bat is put in the script temp location before
								// any command runs, because every command is routed through it.
								if (MAEFileUtils.isWindows)
								{
									MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
								}
									if (foreachrow) {
										// Rebuilds the path of each input file from the same
										// jobname, rowNumber and inExt used during preparation;
										// cmdlines[0] is not changed here, so each row starts from
										// the base command.
										for(int rowNumber=1; rowNumber<=row_count; rowNumber++) {
											logger.info("Executing Row#" + rowNumber);
											String input_file = tmpDir + MAEFileUtils.separator +jobname + rowNumber + inExt;
											String cmdline = cmdlines[0] + 
													"  " + input_file;
											String output_filename = MAEFileUtils.substringUntilLast(input_file, ".")+ "-out" + outExt;
											cmdline = cmdline + 
													"  " + output_filename;
											long prevTime = System.currentTimeMillis();
											String[] execArgs = new String[]{cmdline};

											if (MAEFileUtils.isWindows)
											{
												// On Windows, the command line is converted and
												// passed to run.bat from DRARALIN_KNIME_SCRIPTS.
												execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
												// On Windows, the converted command is passed as a
												// single string to run.bat, whose quoted path comes
												// from DRARALIN_KNIME_SCRIPTS.
												execArgs = new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' "+execArgs[execArgs.length-1]};
											}
									        
									        logger.info(getDateString() + ": Running cmdline='"+execArgs[execArgs.length-1]+"'");
									        
									        // A one-element array goes to MAEFileUtils.exec as a
									        // single command string with tmpDir as the working
									        // directory; a longer array would go to Runtime.exec.
									        if (execArgs.length==1)
								        	{
								        		proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
								        	}
								        	else
								        	{
								        		proc = Runtime.getRuntime().exec(execArgs, null, tmpDir);
								        	}
												
											procs[0] = proc;
											
											// waitFor blocks, so rows run strictly one after
											// another, and the view thread streams one process at
											// a time through procs[0].
											proc.waitFor();
											
											// Cancel is checked only after a process ends;
											// returning skips the remaining rows and leaves
											// m_procArr unset.
											if (m_isCanceled) {
												return;
											}
											
											logger.info("Completed time " + ((System.currentTimeMillis() - prevTime) / 1000.0) + " seconds");
										}
									}
									else
									{
										long prevTime = System.currentTimeMillis();
								        logger.info(getDateString() + ": Running cmdline[0]='"+cmdlines[0]+"'");
										String[] execArgs = new String[]{cmdlines[0]};
										if (MAEFileUtils.isWindows)
										{
											execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
											execArgs = new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' "+execArgs[execArgs.length-1]};
									    	logger.info("WINDOWS: '"+execArgs[execArgs.length-1]+"'");
										}
									    if (execArgs.length==1)
									    {
									    	proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
									    }
									    else
									    {
									    	proc = Runtime.getRuntime().exec(execArgs, null, tmpDir);
									    }
										
										procs[0] = proc;
										
				
										proc.waitFor();
										
										if (m_isCanceled)
										{
											return;
										}
			
										logger.info("Completed time " + ((System.currentTimeMillis() - prevTime) / 1000.0) + " seconds");
									}
									// In per-row mode this is the process of the last row.
									m_procArr[0] = proc;
							}
				      		catch(IOException ioe)
							{
				      			// IO and interrupt failures are printed and recorded, so execute
				      			// stops before reading outputs.
				      			ioe.printStackTrace();
				      			execFailure[0] = ioe;
							}
				      		catch(InterruptedException ie)
							{
				      			ie.printStackTrace();
				      			execFailure[0] = ie;
							}
		            	
				}// END execThread run
				
			};
	    	
        // View 0 is set up as a stream view fed by process 0; the stream selector value is passed
        // as is to the helpers.
        viewIsStream[0] = true;
        viewStream[0] = 2;

		viewStreamFromExec[0] = 0;

        for(int viewNum=0;viewNum<1;viewNum++)
        {
        	viewText[viewNum]="";
        }

    	for(int inStreamNum=0; inStreamNum<1; inStreamNum++)
    	{
			viewFilesIS[inStreamNum]=null; // if exec is running the files can't be deleted
			viewFilesIS2[inStreamNum]=null; // if exec is running the files can't be deleted
    	}

    	for(int inStreamNum=0; inStreamNum<0; inStreamNum++)
    	{
    		addToViewFilesIS[inStreamNum]=null; // if exec is running the files can't be deleted
    		addToViewFilesIS2[inStreamNum]=null; // if exec is running the files can't be deleted
    	}
    	
		// The running state is set and the views are notified before the exec thread starts, so
		// the view shows "Running..." while the script works.
		m_isComplete = false;
    	m_isRunning = true;
    	m_isCanceled = false;
    	m_isError = false;
    	m_status = "Running...";

    	notifyViews(this);

		execThread.start();
		
		final Thread execThreadF = execThread;
		
		// Cleared so that a stop request from a previous run does not end the new update thread at
		// once.
		m_stopThread[0] = false;
		// The update thread watches execThreadF and copies process output into the view arrays
		// until the exec thread is done or m_stopThread is set.
		m_thread[0] = new Thread(){public @Override void run(){
			
			MAEFileUtils.waitForExecThreadAndUpdateViews
			(
					m_procArr,
					execThreadF,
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
					tmpDir
			);
			
		}};
		
		m_procArr[0] = null;
		
		m_thread[0].start();
		
		// Waits for the script thread first; any Throwable from this join is ignored, and failures
		// are reported through execFailure instead.
		try {execThread.join();} catch(Throwable t) {}

		// The helper is given m_thread, so the slot is checked for null before joining the update
		// thread.
		if (m_thread[0]!=null) { m_thread[0].join(); }
		
		m_thread[0] = null;
		m_procArr[0] = null;
		
		// A last view refresh after both threads have ended, so output written at the very end is
		// shown.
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
         
        // Cancel is checked before execFailure, so a canceled run always ends with "Canceled"
        // after the readers, streams and (when the preference is set) temp files are released.
        if (m_isCanceled)
        {
    		MAEFileUtils.clearReaders(allTempReaders);

			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

        	if (DraralinUIPlugin.getDefault().getPreferenceStore().
            		getBoolean("delete.temp"))
        	{
                logger.debug("Checking to delete temporary files starting with '" + jobname + "'");

                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
                MAEFileUtils.clearFiles(allTempFiles);
    		}
			beforeCanceledException();
            throw new Exception("Canceled");
        }
        
        // A failure recorded by the exec thread becomes the thrown exception's cause, and the
        // status is set to error before any output file is read.
        if (execFailure[0] != null)
        {
    		MAEFileUtils.clearReaders(allTempReaders);

			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        	setStatus(Status.ERROR);
			throw new Exception("Execution failed: " + execFailure[0].getMessage(), execFailure[0]);
        }
        
        //define the output column
        Vector[] output_columns =  new Vector[m_numOutports] ;
        Vector<NodeUtils.Column> column_Vect;
        column_Vect = new Vector<NodeUtils.Column>();
        if (m_outputColumnName.isEmpty()) m_outputColumnName=outTypeObj.getDefaultColumnName();
        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
        // Links the output column to the source column, so "Output replaces Input" puts the result
        // in place of the input column.
        col.replace_input_col = columnIndex;
        column_Vect.add(col);
        
        output_columns[0] = column_Vect;

        String[] outColStruct = new String[1];
        outColStruct[0]=m_outputColumnStruct;
        
        //add column specs
        boolean[] redoDataTableSpec = new boolean[m_numOutports];
        BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];
        Vector[] dataColumnSpecCreators = new Vector[m_numOutports] ;
        for(int slot=0; slot< m_numOutports; slot++)
        {
        	dataColumnSpecCreators[slot] = new Vector<DataColumnSpecCreator>();
        }
        
        // Fills the column spec creators of each port and sets that port's redoDataTableSpec flag,
        // which populateDataContainers and populateOutputDataTables later read.
        NodeUtils.createDataTableSpec(inData, m_numOutports, output_columns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);
        
        BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		
		logger.info("Preparing output");
		try
		{
			for(int outSlot=0; outSlot<m_numOutports; outSlot++)
			{
				// Reads outputFileNamesARR in per-row mode or outputFileNames otherwise, from
				// tmpDir, and adds the rows to the matching container in bdc.
				NodeUtils.prepareOutput(inData, allColumnSpecs, dataColumnSpecCreators, redoDataTableSpec, foreachrow, outSlot, output_columns, outColStruct, outputFileNames,
						outputFileNamesARR, tmpDir, allTempReaders, allTempFiles, m_thread, exec, keyToTitle, false, logger, viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
			}
		}
		catch(OutOfMemoryError omex)
		{
			// Each failure while reading outputs releases the temp resources first;
			// OutOfMemoryError and other exceptions set the error status and are rethrown, while a
			// KNIME cancel becomes a plain "Canceled" exception.
			logger.error("OutOfMemoryError: Message='"+omex.getMessage()+"'");
			releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
        	setStatus(Status.ERROR);
			beforeCanceledException();
	        throw omex;
		}
		catch(CanceledExecutionException ceex)
		{
			logger.error("CanceledExecutionException: Message='"+ceex.getMessage()+"'");
			releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
        	m_isRunning = false;
        	m_status = "Canceled";
	    	m_isCanceled = true;
			notifyViews(this);
			beforeCanceledException();
	        throw new Exception("Canceled");
		}
		catch(Exception ex)
		{
			logger.error("Exception: Message='"+ex.getMessage()+"'");
			releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
        	setStatus(Status.ERROR);
			beforeCanceledException();
	        throw ex;
		}
		
        // Closes the containers into the returned tables, using the redo flags to decide which
        // column specs to rebuild.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

        MAEFileUtils.clearReaders(allTempReaders);
		
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

        // On success, the files in tmpDir whose names start with the job name are deleted,
        // together with the collected input files, only when the delete.temp preference is true.
        if (DraralinUIPlugin.getDefault().getPreferenceStore().
        		getBoolean("delete.temp"))
    	{
            logger.debug("Checking to delete temporary files starting with '" + jobname + "'");

            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
            MAEFileUtils.clearFiles(allTempFiles);
        }

		// Final state: progress full, status "Finished", and views notified before returning the
		// tables.
		exec.setProgress(1.0, "Finished");
    	m_isRunning = false;
    	m_status = "Finished";
    	m_isComplete = true;
		notifyViews(this);
		m_exec = null;

    	m_endOfExecutionTime = System.currentTimeMillis();
    	
        return outputBT;
	}
    

	/**
	 * Releases the temp readers and view streams and, if the delete.temp preference is set,
	 * deletes the files starting with the job name and the collected temp files.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, String jobname, File tmpDir)
	{
		// Shared by the three catch paths for output reading; it does the same cleanup that the
		// success and cancel paths do inline.
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
		{
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(
            final DataTableSpec[] inSpecs) throws InvalidSettingsException 
    {

    	int inport = 0;
    	int outport = 0;
    	
    	// validateSpecs may return a different column name, and the result is stored, so the
    	// chosen column is also the one saved in the settings.
    	m_columnName = validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);
		int columnIndex = inSpecs[0].findColumnIndex(thisObj.m_columnName);
		if (columnIndex < 0) columnIndex = 0;

		Vector[] output_columns =  new Vector[m_numOutports] ;
    	Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
        // Same defaulting as execute, so the spec built here matches the table that execute
        // produces.
        if (m_outputColumnName.isEmpty()) m_outputColumnName=TypeObject.get(m_outputType).getDefaultColumnName();
        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
        col.replace_input_col = columnIndex;
        column_Vect.add(col);
        
        output_columns[0] = column_Vect;
        String[] outColStruct = new String[1];
        outColStruct[0]=m_outputColumnStruct;

        
        boolean[] redoDataTableSpec = new boolean[m_numOutports];
        Vector[] dataColumnSpecCreators = new Vector[m_numOutports] ;
        for(int slot=0; slot< m_numOutports; slot++)
        {
        	dataColumnSpecCreators[slot] = new Vector<DataColumnSpecCreator>();
        }

		// Builds the creators from the single input spec for port 0, using the same column list
		// and structure as execute.
		NodeUtils.createDataTableSpec(inSpecs[inport], outport, output_columns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);

		DataTableSpec[] dts = new DataTableSpec[m_numOutports];
		
		// The array is sized to the number of creators, and each creator becomes one column spec
		// in the same order.
		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport].size()];
		DataColumnSpecCreator dcsc = null;
		int specIndex = 0;
		Enumeration elements = dataColumnSpecCreators[outport].elements();
		while(elements.hasMoreElements())
		{
			dcsc = (DataColumnSpecCreator)elements.nextElement();
			allDataColumnSpecsForTable[specIndex] = dcsc.createSpec();
			specIndex++;
		}
		// Only port 0 is filled, which covers every port because m_numOutports is 1.
		dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);
		return dts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	
    	// These keys must match those read in loadValidatedSettingsFrom and validateSettings.
    	settings.addString("column_name", m_columnName);
		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
        
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);

		// The bundle version is saved so that loading can log whether the node came from another
		// version.
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

		// The version comparison only produces log lines and does not change how the other keys
		// are read.
		String loadedVersionString = "";
		try
		{
			loadedVersionString = settings.getString("draralin_plugin_version");
		}catch(Exception ignore){}
		
		try
		{
			String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if ((loadedVersionString==null) || (loadedVersionString.toString().trim().length()==0))
			{
				logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			}
			else if(!(currentVersionString).equals(loadedVersionString))
			{
				logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		}catch(Exception ignore)
		{
			
		}
		
		// Each group is read in its own try, so a missing key leaves the current field value in
		// place.
		try {
    	m_columnName = settings.getString("column_name");} catch(Exception ignore) {}

    	try {
		m_outputColumnStruct = settings.getString("output_column_struct");
		} catch(InvalidSettingsException ex) { // for legacy
            boolean includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
            boolean replaceColumn = settings.getBoolean(CFG_REPLACE_COLUMN);
            if (includeInput && replaceColumn) m_outputColumnStruct = "Output replaces Input";
            else if (includeInput) m_outputColumnStruct = "Input plus Output";
            else m_outputColumnStruct = "Output only";
		}

    	try {
        m_outputType = settings.getString("output_type");
        // "Sd" is renamed to "Sdf" to match the names in the allowed type lists.
        if (m_outputType.equals("Sd")) m_outputType="Sdf";
        // If output_type is read but a later key is missing, the new output type is kept and the
        // remaining fields keep their old values.
        m_useOutputColumnName = settings.getBoolean("use_output_column_name");
        m_outputColumnName = settings.getString("output_column_name");
        } catch(Exception ignore) {}

			// View texts and run status are read when present; the first missing key silently
			// skips the rest of this block.
			try
	        {
	    		for(int viewNum=0;viewNum<1;viewNum++)
	    		{
	        		viewText[viewNum]=settings.getString("view_"+viewNum);
	        		beforeViewText[viewNum]=settings.getString("bview_"+viewNum);
	        		afterViewText[viewNum]=settings.getString("aview_"+viewNum);
	        		viewTextIsHTML[viewNum] = settings.getBoolean("hview_"+viewNum);
	    		}

				m_status = settings.getString("status_setting");
		        m_isRunning = settings.getBoolean("isrunning_setting");
		        m_isCanceled = settings.getBoolean("iscanceled_setting");
		        m_isComplete = settings.getBoolean("iscomplete_setting");
		        m_isError = settings.getBoolean("iserror_setting");
			}
	        catch(InvalidSettingsException ignore2)
	        {
			}

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
		String loadedVersionString = "";
		try
		{
			loadedVersionString = settings.getString("draralin_plugin_version");
		}catch(Exception ignore){}
		
		try
		{
			String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if ((loadedVersionString==null) || (loadedVersionString.toString().trim().length()==0))
			{
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			}
			else if(!(currentVersionString).equals(loadedVersionString))
			{
				logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		}catch(Exception ignore)
		{
			
		}
		
		// Only the legacy branch can reject settings: settings that lack output_column_struct and
		// also lack include_input or replace_column throw here.
		try {
    	String trashVariable = settings.getString("column_name");} catch(Exception ignore) {}
    	
    	try {
    		String test = settings.getString("output_column_struct");
		} catch(InvalidSettingsException ex) { // for legacy
            boolean includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
            boolean replaceColumn = settings.getBoolean(CFG_REPLACE_COLUMN);
		}

    	try {
        String trashVariable2 = settings.getString("output_type");
        boolean dummyBoolean = settings.getBoolean("use_output_column_name");
        trashVariable2 = settings.getString("output_column_name");
        } catch(Exception ignore) {}

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException 
    {

      try
      {
    	  // The state file is read only if it exists; without it, status and view text stay as
    	  // they are.
    	  File f = new File(internDir, "internalData.xml");
    	  if (f.exists())
    	  {
    		  FileInputStream fis = new FileInputStream(f);
    	  
    	  
    		  NodeSettingsRO config = NodeSettings.loadFromXML(fis);
    		  fis.close();
    		  m_status = config.getString("status_setting");
    		  m_isRunning = config.getBoolean("isrunning_setting");
    		  m_isCanceled = config.getBoolean("iscanceled_setting");
    		  m_isComplete = config.getBoolean("iscomplete_setting");
    		  m_isError = config.getBoolean("iserror_setting");

    		  // Each view's sub-config is read in its own try, so a missing view entry does not
    		  // undo the status that was already loaded.
    		  for(int viewNum=0;viewNum<1;viewNum++)
    		  {
    			  try
    			  {
    				  Config subConfig = config.getConfig("view_"+viewNum);
    				  viewText[viewNum] = subConfig.getString("view");
    				  beforeViewText[viewNum] = subConfig.getString("bview");
    				  afterViewText[viewNum] = subConfig.getString("aview");
    				  viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
    			  }
    			  catch(Exception ignore){}

    		  }
    	  }
      }
      catch (InvalidSettingsException ise)
      {
         // The settings error is wrapped in an IOException with the original as its cause, to fit
         // the declared exceptions.
         IOException ioe =
             new IOException(ise.getMessage());
         ioe.initCause(ise);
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
        // Writes the same keys that loadInternals reads; null view strings are stored as empty
        // strings.
        Config config = new NodeSettings("FixBondOrders_internal");
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);
		for(int viewNum=0;viewNum<1;viewNum++)
		{
		  Config subConfig = config.addConfig("view_"+viewNum);
		  if (viewText[viewNum]!=null)
		  {
			  // Character code 12 is removed from the view text before storing, and the cleaned
			  // text also replaces the field.
			  viewText[viewNum]=viewText[viewNum].replaceAll(String.valueOf((char)12),"");
			  subConfig.addString("view", viewText[viewNum]);
		  }else
		  {
			  subConfig.addString("view", "");
		  }
		  subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
		  if (beforeViewText[viewNum]!=null)
		  {
			  subConfig.addString("bview",beforeViewText[viewNum]);
		  }else
		  {	  
			  subConfig.addString("bview","");
		  }           
		  if (afterViewText[viewNum]!=null)
		  {
			  subConfig.addString("aview",afterViewText[viewNum]);
		  }else
		  {	  
			  subConfig.addString("aview","");
		  }
		}

        
        // The file name must match the one that loadInternals looks for in the internals
        // directory.
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
    }
		    
}
