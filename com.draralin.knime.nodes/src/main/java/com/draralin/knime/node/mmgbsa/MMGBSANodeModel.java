/*
 * Runs an external backend on one column of structures and returns its results as a KNIME table.
 * execute writes the chosen column to a temp structure file and writes a keyword .inp file built
 * from the settings. It then runs the backend command on a worker thread while a second thread
 * refreshes the node views from the job's .log file, and finally reads the -out.maegz or -out.mae
 * file back into the output table. configure builds the same output spec from the same column
 * description, so both must stay in step. Settings pass through saveSettingsTo, validateSettings
 * and loadValidatedSettingsFrom, while run status and view text are kept by saveInternals and
 * loadInternals. Most run state sits in one-element arrays that are handed to the MAEFileUtils
 * helpers, which read and write the slots in place.
 */
package com.draralin.knime.node.mmgbsa;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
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
import org.knime.core.node.workflow.FlowVariable;

/**
 * Node model with one input port and one output port, as passed to super(1,1); every per-port
 * array below is sized for that single port.
 */
public class MMGBSANodeModel extends SchroNodeModel {
	/**
	 * Set to this in the constructor, so the anonymous thread and the helper calls can pass the
	 * model object and read m_columnName through it.
	 */
	MMGBSANodeModel thisObj = null;
    
	static String nodeName = "MMGBSA";

	/**
	 * Gives an hour:minute:second month.day.year stamp for the command log line; if formatting
	 * throws, it falls back to the locale's short-date, long-time format.
	 */
	static String getDateString()
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return(sdf.format(Calendar.getInstance().getTime()));
		}catch(Exception ex){
			return(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime()));
		}
	}
    
	/**
	 * One slot per process or view, index 0 only. Because arrays are passed, the MAEFileUtils
	 * helpers can write a slot and the change is seen here.
	 */
	Process procs[] = new Process[1];
	boolean useWinRun[] = new boolean[1];
	boolean useWinSh[] = new boolean[1];
	boolean useWinNothing[] = new boolean[1];
	boolean executableHasViewThatReadsFromStream[] = new boolean[1];
	
	int viewStreamFromExec[] = new int[1];	
	/**
	 * These addTo arrays have length zero, so no extra view streams exist and every loop over them
	 * runs zero times.
	 */
	int addToViewStreamFromExec[] = new int[0];	
	int viewStream[] = new int[1];
	int addToViewStream[] = new int[0];
	int addToViewStreamViewNumber[] = new int[0];
		
	boolean viewIsStream[] = new boolean[1];
	boolean addToViewIsStream[] = new boolean[0];

	File viewFiles[] = new File[1];
	File addToViewFiles[] = new File[0];

	/**
	 * Hands every view array to MAEFileUtils.clearProc for slot procNum, and calls notifyViews
	 * only when the helper returns true.
	 */
	public void clearProc(int procNum)
	{
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,viewText,addToViewStream,addToViewStreamViewNumber,addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,execISout,execISerr,logger,procNum);
		if(shouldNotify)
			notifyViews(this);
	}

	/**
	 * Delegates the reload of slot procNum to the helper, passing the process array and view files
	 * so it has what it needs to reattach the views.
	 */
	public void reloadProc(int procNum)
	{
		MAEFileUtils.reloadProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,addToViewStream,addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,viewIsStream,addToViewIsStream,beforeViewText,afterViewText,viewFiles,addToViewFiles,executableHasViewThatReadsFromStream,execISout,execISerr,procs,procNum);
	}

	/**
	 * configure passes this list to validateSpecs to check or choose the input column; the output
	 * list names the type of the produced column.
	 */
	static String m_allowedInputTypes[] = {
		"Maestro"
	};

	static String m_allowedOutputTypes[] = {
		"Maestro"
	};

	/**
	 * Settings keys are stored in saved workflows, so renaming one makes older workflows fall back
	 * to defaults or fail where the key is required.
	 */
	static String CFG_COLUMN_NAME = "column_name";
	/**
	 * m_columnName is the chosen input column. m_fn_columnName is set in execute to the bare file
	 * name of the temp input, and the .inp, .log and -out names are all derived from it.
	 */
	String m_columnName;
	String m_fn_columnName;

	String m_outputColumnStruct;
	String m_outputType;

	boolean m_useOutputColumnName;
	String m_outputColumnName;
	String m_outputExtractProperties;

	/**
	 * m_numOutports sizes every per-port array in execute and configure.
	 */
	int m_numOutports = 1;
	int m_numInports = 1;

	static String CFG_USE_PARTIAL_CHARGES = "use_partial_charges";
	boolean m_usePartialCharges;
	
	static String CFG_CALC_STRAIN_ENERGIES = "calc_strain_energies";
	boolean m_calcStrainEnergies;
	
	static String CFG_FLEXIBLE_DISTANCE = "flexible_distance";
	/**
	 * Values below 0.01 count as off when execute writes the .inp file.
	 */
	double m_flexibleDistance;

	static String CFG_ASL_EXPRESSION = "asl_expression";
	public String m_aslExpression;
	
	/**
	 * execute maps these labels to operators: also add becomes OR, exclude becomes AND NOT,
	 * intersect with becomes AND.
	 */
	static String CFG_COMBINATION = "combination";
	static String COMBINATION_ALSO_ADD = "also add";
	static String COMBINATION_EXCLUDE = "exclude";
	static String COMBINATION_INTERSECT = "intersect with";
	public String m_combination;

	/**
	 * execute compares against these labels; SAMPLE_MINIMIZE, or any other value, adds no
	 * RFLEXGROUP line.
	 */
	static String CFG_SAMPLING_METHOD = "sampling_method";
	static String SAMPLE_MINIMIZE = "Minimize";
	static String SAMPLE_MINIMIZE_SIDE_CHAIN = "Minimize side chains only";
	static String SAMPLE_MINIMIZE_POLAR_HYDROGENS = "Minimize polar hyderogens only";
	public String m_samplingMethod;

	static String CFG_NUM_JOBS = "num_jobs";
	/**
	 * Overwritten at the start of each execute from the host string, so the saved value reflects
	 * the last run.
	 */
	public String m_numJobs;
		
	// older settings keys, still read when loading old settings
	static String CFG_OUTPUT_INCLUDE = "output_include";
	static String CFG_OUTPUT_UPDATE = "output_update";
	static String CFG_OUTPUT_NOTHING = "output_nothing";

	// removed options, only checked to warn the user
	static String CFG_RFLEX_FILE_NAME = "rflex_file_name";
	static String CFG_USE_RFLEX_FILE_NAME = "use_rflex_file_name";

	/**
	 * Backend command path: a base path from MAEFileUtils joined by its separator to the backend
	 * script name.
	 */
	public static final String BACKEND = MAEFileUtils.draralin + MAEFileUtils.separator + "prime_mmgbsa"; 

	public static NodeLogger logger = NodeLogger.getLogger(MMGBSANodeModel.class);
    
    /**
     * Slot 0 is set true in the constructor, so the view text is logged when the output file is
     * missing.
     */
    public boolean viewShouldLogOnError[] = new boolean[1];
	public boolean viewTextIsHTML[] = new boolean[1];
	public String beforeViewText[] = new String[1];
	public String viewText[] = new String[1];
	public String afterViewText[] = new String[1];
	
	/**
	 * Set only when execute finishes successfully.
	 */
	public long m_endOfExecutionTime = 0;
	public InputStream viewFilesIS[] = new InputStream[1];
	public InputStream viewFilesIS2[] = new InputStream[1];
	public InputStream addToViewFilesIS[] = new InputStream[0];
	public InputStream addToViewFilesIS2[] = new InputStream[0];
	
	/**
	 * Output and error streams of the backend process; closeAllViewInputStreams closes them on
	 * every exit path of execute.
	 */
	public InputStream execISout[] = new InputStream[1];
	public InputStream execISerr[] = new InputStream[1];

	/**
	 * Slot for the view-updater thread; execute joins it and then sets it to null.
	 */
	Thread m_thread[] = new Thread[1];
        
	/**
	 * execute sets slot 0 to null before the updater starts, and the exec thread stores the
	 * finished process in it after waitForJob returns.
	 */
	public Process m_procArr[] = new Process[1];
	
	/**
	 * Sets the defaults that loadValidatedSettingsFrom keeps when a key is missing. The output
	 * structure comes from a plugin preference, and the view arrays are allocated again with slot
	 * 0 set to log on error.
	 */
	protected MMGBSANodeModel()
	{
		super(1,1);
		useWinSh[0]=false;
		useWinNothing[0]=false;
		executableHasViewThatReadsFromStream[0]=true;
		m_columnName = "";
		m_fn_columnName = "";
		m_outputColumnStruct = DraralinUIPlugin.getPreference("output.column.structure");
		m_outputType = "Maestro";
		m_useOutputColumnName = false;
		m_outputColumnName = "";
		m_outputExtractProperties = "Primary";	
		m_numOutports = 1;
		m_numInports = 1;
		m_usePartialCharges = false;
		m_calcStrainEnergies = false;
		m_flexibleDistance = 0.0;
		m_aslExpression = "";
		m_combination = COMBINATION_ALSO_ADD;
		m_samplingMethod = SAMPLE_MINIMIZE;
		m_numJobs = "";
		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		for(int i=0; i<1; i++){
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
		    viewShouldLogOnError[i] = false;
		    viewTextIsHTML[i] = false;
		}
		viewShouldLogOnError[0] = true;
		
		
		viewFilesIS2 = new InputStream[1];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];
		
		execISout = new InputStream[1];
		execISerr = new InputStream[1];
		m_thread = new Thread[1];
		m_thread[0] = null;
		m_procArr = new Process[1];
		m_procArr[0] = null;
		thisObj = this;
	}
    
	/**
	 * Runs the job from start to finish: license and environment checks, input size check, temp
	 * structure and .inp files, command assembly, threaded run and view updates, output check,
	 * table building, cleanup. Each failure sets the status fields before it throws.
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception
	{
		// Publishes the backend name as a flow variable before any check can fail.
		pushBackendFlowVariable(BackendConstants.prefixDollarDraralin("prime_mmgbsa"));
		
		// per input port mapping handed to the column writer
        final HashMap smilesColToMolCol[] = new HashMap[1];
        for (int i = 0; i < 1; i++) {
        	smilesColToMolCol[i] = new HashMap<Integer,Integer>();
        }
	
        // Cleared so job ids left over from an earlier run are not waited on.
        allJobIdsToWaitFor.removeAllElements();
 	
        HashMap<String,String> keyToTitle = null;
        final Vector<File> allTempFiles = new Vector<File>();
        final Vector<Reader> allTempReaders = new Vector<Reader>();
        
        // The license check comes before any file is written or the temp directory is fetched.
        if(! DraralinUIPlugin.getHasLicense())
            throw new Exception("License is not correctly set");
 
        // All temp files go here, and the backend is started with this directory as its working
        // directory.
        m_tempDir = getTempDir();
        
		for (int viewNum = 0; viewNum < 1; viewNum++) {
			beforeViewText[viewNum] = "";
			viewText[viewNum] = "";
			afterViewText[viewNum] = "";
			viewTextIsHTML[viewNum] = false; 
		}
        
        // The error state is set and the views are notified before the throw, so the view shows
        // Error and not a stale status.
        String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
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
        draralinVarTMP += MAEFileUtils.separator;
        
        // Transfer the m_hostname to a number of jobs
        this.m_numJobs = String.valueOf(MyHostChooserPanel.getNumberOfJobsFromHostString(m_hostname));
        
        // One row is accepted only if its cell holds several structures. For example, one row
        // whose cell reports 3 cts passes, while one row with 1 ct, an empty table or a
        // non-matching cell all throw; any exception while checking is swallowed and leaves
        // throwExcep true.
        if (inData[0].size() <= 1) {
        	// check if have more than one molecule in a single cell
        	int colNum = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
        	boolean throwExcep = true;
        	if (inData[0].iterator().hasNext()) {
        		try {

	        		DataRow dr = inData[0].iterator().next();
	        		DataCell dc = dr.getCell(colNum);
	        		if(dc instanceof MaestroValue)
	        		{
	        			MaestroValue mc = (MaestroValue) dr.getCell(colNum);
	        			MAEFileUtils.computeMaestroValueInfo(mc);
	        			if (mc.getNumberOfCts() > 1)
	        				throwExcep = false;			
	        		}
        		}catch(Exception ex){
        			// just ignore exceptions
        		}
        	}
        	if (throwExcep)
        		throw new Exception("PoseViewer input must have at least 2 molecules");
        }
        
        // Stored for use while the run is active, and set to null at the end of a successful run.
        m_exec = exec;

        // Per-process arrays of size one, matching the single command line.
        String cmdlines[] = new String[1];

        boolean hasErrors[] = new boolean[1];
        boolean hasAllErrors[] = new boolean[1];
        boolean hasErrorsForLine[] = new boolean[1];

        int addNum = 0;
        // Clears the process and view slots so the updater thread does not pick up a process or
        // file from a previous run.
        for (int procNum = 0; procNum < 1; procNum++) {
        	hasErrors[procNum] = false;
    		hasAllErrors[procNum] = true;
    		hasErrorsForLine[procNum] = false; 
    		procs[procNum] = null;
    		viewStreamFromExec[procNum] = 0;
    		viewStream[procNum] = 0;
    		viewIsStream[procNum] = false;
    		viewFiles[procNum] = null;
    	}
        
        for (addNum = 0; addNum < 0; addNum++) {
    		addToViewStreamFromExec[addNum] = 0;
    		addToViewStream[addNum] = 0;
    		addToViewStreamViewNumber[addNum] = 0;
    		addToViewFiles[addNum] = null;
    		addToViewIsStream[addNum] = false;
    	}
        
        // Builds BACKEND -HOST <prepared host> -NJOBS <n>; for example, with 4 jobs the command
        // ends in -NJOBS 4 and a trailing space that is trimmed before flow-variable parsing.
        cmdlines[0] = BACKEND + " -HOST " + JobHostManager.prepareHostString(m_hostname) + " -NJOBS " + m_numJobs + " ";
            
        int columnIndex;
		columnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
        // fall back to the first column when the column is not found
        if(columnIndex < 0) columnIndex = 0;
        // The column type decides the temp file extension, so the written file matches the format
        // writeTypeToFileFromColumn produces.
        TypeObject inTypeObj = TypeObject.get(inData[0].getDataTableSpec().getColumnSpec(columnIndex).getType());
        String inExt = inTypeObj.getExt();
        File inputFile = null;

		// Creates MMGBSA_in_<random><ext> in m_tempDir. It is registered both for deletion at JVM
		// exit and in allTempFiles for deletion after the run when the preference allows.
		inputFile = File.createTempFile("MMGBSA_in_", inExt, m_tempDir);
		inputFile.deleteOnExit();
		allTempFiles.add(inputFile);
			
        // Only the bare name is kept; the backend runs in m_tempDir and finds the file by this
        // relative name.
        m_fn_columnName = inputFile==null ? "" : inputFile.getName();
        	
        
        long prevTimeColumn = System.currentTimeMillis();
        
        keyToTitle = null;
        
        logger.info("Preparing input file '" + inputFile.getAbsolutePath() + "'");
        
        keyToTitle = null;
        keyToTitle = new HashMap<String,String>();
    	// Writes the column into the temp file and fills keyToTitle, which prepareOutput later
    	// receives to map results back to the input.
    	MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0], columnIndex, keyToTitle, true, m_exec, smilesColToMolCol[0], m_columnName);
    	
        logger.info("Finished preparing file time "+(System.currentTimeMillis()-prevTimeColumn)/1000.0+" seconds");
            
        File inpFile = null;
        // A name that contains a separator is used as a path; otherwise the .inp goes into
        // m_tempDir. For example, MMGBSA_in_123.mae gives MMGBSA_in_123.inp, taking the part
        // before the last dot.
        if (this.m_fn_columnName.indexOf(MAEFileUtils.separator) >= 0)
        	inpFile = new File(MAEFileUtils.substringUntilLast(this.m_fn_columnName, ".") + ".inp");
        else
        	inpFile = new File(m_tempDir, MAEFileUtils.substringUntilLast(this.m_fn_columnName, ".") + ".inp");
        allTempFiles.add(inpFile);
        
        logger.info("Preparing input file '" + inpFile.getAbsolutePath() + "'");
        
        long prevTime = System.currentTimeMillis();
        // Builds the .inp as keyword lines, one per line ending in a newline, starting with
        // STRUCT_FILE and the bare structure file name.
        FileWriter inp_fw = new FileWriter(inpFile);
        String inp_contents = "STRUCT_FILE " + this.m_fn_columnName + "\n";
        if (this.m_usePartialCharges)
        	inp_contents += "USE_LIGAND_CHARGES\n";
        if (this.m_calcStrainEnergies)
        	inp_contents += "LSTRAIN\n";
        // Region rules: distance ≥ 0.01 plus a non-blank ASL gives a RECEPTOR_REGION that joins
        // the ASL and a fillres shell around the ligand atoms; distance alone gives FLEXDIST; ASL
        // alone gives RECEPTOR_REGION of the ASL; neither adds nothing. For example, ASL res.num
        // 10, distance 5.0 and exclude give "(res.num 10) AND NOT (fillres within 5.0 (...))".
        if (this.m_flexibleDistance >= 0.01 && ! m_aslExpression.trim().isEmpty()) {
        	String combination = "";
        	// A label that matches none of the three leaves the operator empty.
        	if (m_combination.equals(COMBINATION_ALSO_ADD)) combination = "OR";
        	else if (m_combination.equals(COMBINATION_EXCLUDE)) combination = "AND NOT";
        	else if (m_combination.equals(COMBINATION_INTERSECT)) combination = "AND";
        	inp_contents += "RECEPTOR_REGION \"(" + m_aslExpression + ") " + combination + " (fillres within " + this.m_flexibleDistance + " (atom.i_psp_Prime_MMGBSA_Ligand 1 ))\"\n";
        } else if (this.m_flexibleDistance >= 0.01)
        	inp_contents += "FLEXDIST " + this.m_flexibleDistance + "\n";
        else if (! m_aslExpression.trim().isEmpty()) {
        	inp_contents += "RECEPTOR_REGION \"" + m_aslExpression + "\"\n";
        }
        // Side chains gives RFLEXGROUP side and polar hydrogens gives RFLEXGROUP polarh; plain
        // minimization writes no line.
        if (this.m_samplingMethod.equals(SAMPLE_MINIMIZE_SIDE_CHAIN))
        	inp_contents += "RFLEXGROUP side\n";
        else if (this.m_samplingMethod.equals(SAMPLE_MINIMIZE_POLAR_HYDROGENS))
        	inp_contents += "RFLEXGROUP polarh\n";
        // The whole text is written in one call and the writer is closed before the backend
        // starts, so the file is complete when the backend reads it.
        inp_fw.write(inp_contents);
        inp_fw.close();
        
        logger.info("Finished preparing file time "+(System.currentTimeMillis()-prevTime)/1000.0+" seconds");
    	        
        // Flow variables under the MMGBSA prefix may change the trimmed command; options_from_col
        // receives a flag from the parser.
        String flowVariablePrefix = "MMGBSA";
        Map<String, FlowVariable> flow_variable_map = getAvailableFlowVariables();
        boolean options_from_col[] = new boolean[1];
              
        cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, null, null, -1, m_tempDir, "", options_from_col, cmdlines[0].trim(), flowVariablePrefix, logger, nodeName, true, " ");
        // Appended after flow-variable parsing, so the .inp name stays the last argument.
        cmdlines[0] += " " + inpFile.getName();
			
        // The job runs on its own thread while this thread waits for it to finish. An IOException
        // is kept and rethrown after the cancel check; an InterruptedException is only printed.
        final IOException[] execError = new IOException[1];
        // Worker body: starts the process in m_tempDir, registers it in m_allProcs, then blocks in
        // waitForJob until the job ends.
        Thread execThread = new Thread() {
            @Override
            public void run() {	        	                	
                try {

                	Process proc = null;
            	    long startTime = System.currentTimeMillis();
            	    logger.info(getDateString()+": Running cmdline[0]='="+cmdlines[0]+"'");
            	    MMGBSANodeModel.this.pushCommandFlowVariable(cmdlines[0]);
            	    // The command line is also pushed as a flow variable just before this launch.
            	    proc = MAEFileUtils.exec(cmdlines[0], null, m_tempDir);
            	    m_allProcs.add(proc);
            	    // A cancel that arrives right after launch returns without waiting, and
            	    // m_procArr[0] stays null.
            	    if(MMGBSANodeModel.this.m_isCanceled) {
            	    	
            	    	return;
                	}
            	    // Blocks this worker thread only; the main thread waits in execThread.join
            	    // below.
            	    waitForJob(proc);
            	    logger.info("Completed time "+getElapsedTime(startTime));
            	    m_procArr[0] = proc;
                } catch(IOException ioe) {
                	ioe.printStackTrace();
                	execError[0] = ioe;
                } catch(InterruptedException ie) {
                	ie.printStackTrace();
                }
            }
        };
            
        // The .log path is derived the same way as the .inp; the updater reads this file as view
        // 0.
        if (m_fn_columnName.indexOf(MAEFileUtils.separator) >= 0)
        	viewFiles[0] = new File(MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".log");
        else
        	viewFiles[0] = new File(m_tempDir, MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".log");
        
       	for (int viewNum = 0; viewNum < 1; viewNum++) {
       		viewText[viewNum] = "";
       	}
        		
        // Streams are set to null so the updater opens fresh ones for this run.
        for (int k=0; k<1; k++) {
            viewFilesIS[k] = null;
            viewFilesIS2[k] = null;
        }
        		
        for (int k=0; k<0; k++) {
            addToViewFilesIS[k] = null;
            addToViewFilesIS2[k] = null;
        }
        // Status is set to running and the views are notified before either thread starts.
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        notifyViews(this);
        
        execThread.start(); // execThread goes until waitFor finishes
        
        // Reset so the updater does not stop at once because of a flag left from an earlier run.
        m_stopThread[0] = false;
	    // The updater receives the exec thread and every view array, and copies the job's output
	    // into the view text while the job runs.
	    m_thread[0] = new Thread() {
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,execThread,viewIsStream,viewStream,viewFilesIS,viewFilesIS2,viewTextIsHTML,viewStreamFromExec,beforeViewText,afterViewText,procs,addToViewFiles,addToViewFilesIS,addToViewFilesIS2,addToViewIsStream,addToViewStream,addToViewStreamViewNumber,execISout,execISerr,executableHasViewThatReadsFromStream,viewFiles,addToViewStreamFromExec,viewText,logger,thisObj,m_stopThread,m_thread,m_tempDir);
			}
	    };
        // Set to null before the updater starts; the exec thread fills it after waitForJob
        // returns.
        m_procArr[0] = null;
        m_thread[0].start(); // updates the views while the job runs
        
        // Any Throwable from joining the exec thread is ignored; the updater is joined next, so
        // the view text is final before the checks below.
        try {
        	execThread.join();
        } catch (Throwable t) {
        }
        
        // m_thread[0] is set to null right after this join, so later code finds no updater thread.
        if (m_thread[0] != null) {
        	m_thread[0].join();
        }
        m_thread[0] = null;
        
        try {
        	m_procArr[0] = null;
        } catch (Throwable t) {}
        
        // One last view refresh after both threads have ended, so the text from the end of the log
        // is shown.
        MAEFileUtils.checkAndUpdateViews(thisObj,logger,viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,viewText,addToViewStream,addToViewStreamViewNumber,addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,viewIsStream,addToViewIsStream,beforeViewText,afterViewText,viewFiles,addToViewFiles,executableHasViewThatReadsFromStream,execISout,execISerr,procs);
             
        // Check whether the run was canceled
        if ( m_isCanceled )
        {
        	// Cancel cleanup: readers and streams are always closed; temp files and every file in
        	// m_tempDir with the run's base name are deleted only when the delete.temp preference
        	// is true.
        	MAEFileUtils.clearReaders(allTempReaders);
        	MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
        	if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
                logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName, "."),m_tempDir);
                MAEFileUtils.clearFiles(allTempFiles);
            }
            beforeCanceledException();
            throw new Exception("Canceled");
        }
        // An IOException from the worker is rethrown only after cleanup and after the status is
        // set to ERROR.
        if (execError[0] != null) {
        	releaseTempResources(allTempReaders, allTempFiles);
            setStatus(Status.ERROR);
            throw execError[0];
        }
        
        // The output column description must match the one in configure, or the runtime spec
        // differs from the configured one; an empty name gets the type's default.
        Vector[] output_columns = new Vector[m_numOutports];
        Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
       	if(m_outputColumnName.isEmpty()) {
       		m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName(); 
       	}
       	// Indexed by port and by column; prepareOutput reads the files named here from m_tempDir.
       	String[][] m_outputFileNames = new String[m_numOutports][1];
       	
       	// A missing output, neither .maegz nor .mae, sets the error state, joins a live updater,
       	// notifies the views, logs the view text because viewShouldLogOnError[0] is true, cleans
       	// up and throws; the message always names the .maegz file.
       	if (! new File(m_tempDir, MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.maegz").exists() &&
       		! new File(m_tempDir, MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae").exists()) {
			// error
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			JobHostManager.checkScriptsVariable(logger);
               	
			if (m_thread[0] != null && m_thread[0].isAlive())
				m_thread[0].join();
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
			releaseTempResources(allTempReaders, allTempFiles);
			throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.maegz" + "' not found");
       	}
       	
       	// The .maegz file is chosen over .mae when it exists; for example, MMGBSA_in_123-out.maegz
       	// is used even if MMGBSA_in_123-out.mae is also present.
       	File output_filename = new File(m_tempDir, MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.maegz");
       	if (output_filename.exists())
       		m_outputFileNames[0][0] = MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.maegz";
       	else
       		m_outputFileNames[0][0] = MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae";
       	
       	NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType, NodeUtils.getPropertiesToExtract(m_outputExtractProperties, nodeName));
       	// Records the same input column index that was used to write the input file.
       	col.replace_input_col = columnIndex;
       	column_Vect.add(col);
    	output_columns[0] = column_Vect;
        
        String outColStruct[] = { m_outputColumnStruct };

        boolean redoDataTableSpec[] = new boolean[m_numOutports];
        BufferedDataTable outputBT[] = new BufferedDataTable[m_numOutports];
        Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
        for (int k=0; k<m_numOutports; k++) {
        	dataColumnSpecCreators[k] = new Vector<DataColumnSpecCreator>();
        }
        
        // Create the DataTableSpecs
        NodeUtils.createDataTableSpec(inData,m_numOutports,output_columns,outColStruct,dataColumnSpecCreators,redoDataTableSpec);
    
        // Containers and column specs are filled from the spec creators built just above.
        BufferedDataContainer bdc[] = new BufferedDataContainer[m_numOutports];
        DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[m_numOutports][];
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

        logger.info("Preparing output");
        
        // Only a cancel while building the output is reported as a cancel. Any other failure,
        // OutOfMemoryError included, sets the error state and is rethrown.
        try { 
            // Reads the backend output files into the containers, one out port at a time.
            for (int outSlot = 0; outSlot < m_numOutports; outSlot++) {	
            	NodeUtils.prepareOutput(inData, allColumnSpecs, dataColumnSpecCreators, redoDataTableSpec, false, outSlot, output_columns, outColStruct, m_outputFileNames, null, m_tempDir, allTempReaders, allTempFiles, m_thread, exec, keyToTitle, logger, viewShouldLogOnError, viewText, hasErrorsForLine,  bdc);
            }
        } catch(OutOfMemoryError omex) {
        	logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
            releaseTempResources(allTempReaders, allTempFiles);
            setStatus(Status.ERROR);
            beforeCanceledException();
            throw omex;
        } catch(CanceledExecutionException ceex) {
        	logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
        	m_isRunning = false;
            m_status = "Canceled";
            m_isCanceled = true;
            notifyViews(this);
            releaseTempResources(allTempReaders, allTempFiles);
            beforeCanceledException();
            throw new Exception("Canceled");
        } catch(Exception ex) {
        	logger.error("Exception: Message='" + ex.getMessage() + "'");
            releaseTempResources(allTempReaders, allTempFiles);
            setStatus(Status.ERROR);
            beforeCanceledException();
            throw ex;
        }
        
        // Called with the same prefix used to parse the command line.
        resetFlowVariables(flowVariablePrefix);
        
        
        // Turns the filled containers into the tables that execute returns.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
        
        
        // Success cleanup, the same steps as releaseTempResources with a debug line added.
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        
               
        if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
            logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName, "."),m_tempDir);
            MAEFileUtils.clearFiles(allTempFiles);
        }
        
        // Final progress and status are set before m_exec is cleared and the end time recorded.
        exec.setProgress(1.0,"Finished");
        
        m_isRunning = false;
        m_status = "Finished";
        m_isComplete = true;
        notifyViews(this);
        
        m_exec = null;
        
        
        m_endOfExecutionTime = System.currentTimeMillis();
        
        return outputBT;
	}
	
	/**
	 * Shared cleanup for the failure paths: readers and view streams are always closed; temp
	 * files, and every file in m_tempDir starting with the run's base name such as the .inp, .log
	 * and -out files, are deleted only when delete.temp is true.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
		if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName, "."),m_tempDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
	}
	
	/**
	 * Status fields and view text are left unchanged on reset.
	 */
	protected void reset()
	{
		// nothing to do
	}

	/**
	 * Normalizes the host string, validates the input column, and builds the output spec from the
	 * same column description that execute uses.
	 */
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException
	{
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
        int inport = 0;
        int outport = 0;
        // validateSpecs may replace the stored column name, and that name is then used for the
        // index lookup.
        m_columnName = validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);
		// fall back to the first column when the column is not found
        int columnIndex = inSpecs[inport].findColumnIndex(thisObj.m_columnName);
        if(columnIndex < 0) columnIndex = 0;
        
        Vector[] output_columns = new Vector[m_numOutports];
        Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
    	if(m_outputColumnName.isEmpty()) {
    		m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName(); 
    	}
    	NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType, NodeUtils.getPropertiesToExtract(m_outputExtractProperties, nodeName));
    	col.replace_input_col = columnIndex;
    	column_Vect.add(col);
     	output_columns[0] = column_Vect;
        
        String outColStruct[] = { m_outputColumnStruct };
        boolean redoDataTableSpec[] = new boolean[m_numOutports];
        Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
        for (int k=0; k<m_numOutports; k++) {
        	dataColumnSpecCreators[k] = new Vector<DataColumnSpecCreator>();
        }
        
        // Only port 0's creators are turned into the spec, which is enough while m_numOutports is
        // 1.
        NodeUtils.createDataTableSpec(inSpecs[inport], 0, output_columns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);
        
        DataTableSpec dts[] = new DataTableSpec[m_numOutports];
        // Specs are created in the order of the creators, so the column order matches the runtime
        // table.
        DataColumnSpec allDataColumnSpecsForTable[] = new DataColumnSpec[dataColumnSpecCreators[0].size()];
        DataColumnSpecCreator dcsc = null;
        int j=0;
        for(Enumeration<DataColumnSpecCreator> en = dataColumnSpecCreators[0].elements(); en.hasMoreElements();) {
        	dcsc = en.nextElement();
            allDataColumnSpecsForTable[j] = dcsc.createSpec();
            j++;
        }
        dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);
        return dts;
	}

	/**
	 * Writes every user option and the host. View text and status are kept in saveInternals, not
	 * here.
	 */
	protected void saveSettingsTo(NodeSettingsWO settings)
	{
		settings.addString(CFG_COLUMN_NAME, m_columnName);
	   	settings.addString("output_column_struct", m_outputColumnStruct);
	   	settings.addString("output_type", m_outputType);
	   	settings.addBoolean("use_output_column_name", m_useOutputColumnName);
	   	settings.addString("output_column_name", m_outputColumnName);
	   	settings.addString("output_extract_properties", m_outputExtractProperties);
	   	settings.addBoolean(CFG_USE_PARTIAL_CHARGES, m_usePartialCharges);
	   	settings.addBoolean(CFG_CALC_STRAIN_ENERGIES, m_calcStrainEnergies);
	   	settings.addDouble(CFG_FLEXIBLE_DISTANCE, m_flexibleDistance);
	   	settings.addString(CFG_ASL_EXPRESSION, m_aslExpression);
	   	settings.addString(CFG_COMBINATION, m_combination);
	   	settings.addString(CFG_SAMPLING_METHOD, m_samplingMethod);
	   	settings.addString(CFG_NUM_JOBS, m_numJobs);
	   	
	   	settings.addString("hostname", m_hostname);

	   	// The plugin bundle version is stored so a later load can log when it differs from the
	   	// current one.
	   	settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * Most keys are optional: a missing key leaves the field at its current value. Only
	 * use_partial_charges, calc_strain_energies and hostname are read outside any try, so a
	 * missing one throws.
	 */
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException
	{
		// Do not report errors
		String loadedVersionString = "";
		// Version differences are only logged and never stop the load.
		try { loadedVersionString = settings.getString("draralin_plugin_version"); } catch (Exception ex) { ; };
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString == null ||
					loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes v10036" +
						", current version='" + currentVersionString + "'");
			} else if (! currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='" + loadedVersionString +
						"' current version='" + currentVersionString + "'");
			}
		} catch(Exception ex) {;}
		
		try { m_columnName = settings.getString(CFG_COLUMN_NAME); } catch(Exception ex) {;}
		
		// Older settings used three booleans: include gives Input plus Output, otherwise update
		// gives Output replaces Input, otherwise Output only; if those keys are missing too, the
		// field keeps its value.
		try {
			m_outputColumnStruct = settings.getString("output_column_struct");
		} catch(InvalidSettingsException ex) {
			try {
				if (settings.getBoolean(CFG_OUTPUT_INCLUDE)) {
					m_outputColumnStruct = "Input plus Output";
				} else if (settings.getBoolean(CFG_OUTPUT_UPDATE)) {
					m_outputColumnStruct = "Output replaces Input";
				} else {
					m_outputColumnStruct = "Output only";	
				}
			}catch(InvalidSettingsException exx) {}
		}		
		
		// These four reads share one try, so the first missing key skips the rest of them.
		try {
			m_outputType = settings.getString("output_type");
			m_useOutputColumnName = settings.getBoolean("use_output_column_name");
		 	m_outputColumnName = settings.getString("output_column_name");
		 	m_outputExtractProperties = settings.getString("output_extract_properties");
		}catch(Exception ex) {}
		
		// Read with no try, so a missing key throws InvalidSettingsException.
		m_usePartialCharges = settings.getBoolean(CFG_USE_PARTIAL_CHARGES);
		m_calcStrainEnergies = settings.getBoolean(CFG_CALC_STRAIN_ENERGIES);
		try {
			m_flexibleDistance = settings.getDouble(CFG_FLEXIBLE_DISTANCE);
		} catch (InvalidSettingsException ex) { }

		try {
		m_combination = settings.getString(CFG_COMBINATION);
		} catch (InvalidSettingsException ex) { }

		try {
			m_aslExpression = settings.getString(CFG_ASL_EXPRESSION);
		} catch (InvalidSettingsException ex) { }

		try {
			m_samplingMethod = settings.getString(CFG_SAMPLING_METHOD);
		} catch (InvalidSettingsException ex) { }
		
	 	// Hostname is required; a failure while normalizing it is only logged as a warning.
	 	m_hostname = settings.getString("hostname");
	 	try {
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		} catch (Exception ex) {
			logger.warn(ex.getMessage());
		}
		
		// saveSettingsTo never writes these keys, so the first missing one ends the block and the
		// view and status fields keep their values.
		try {
			for(int viewNum=0; viewNum < 1; viewNum++) {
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
			} catch(InvalidSettingsException ex) {
		}
	}

	/**
	 * Mirrors the load: among the reads, only use_partial_charges, calc_strain_energies and
	 * hostname can throw; every other read is wrapped in a try.
	 */
	protected void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException
	{
		String loadedVersionString = "";
		try { loadedVersionString = settings.getString("draralin_plugin_version"); } catch (Exception ex) { ; };
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString == null ||
					loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before Draralin nodes v10036" +
						", current version='" + currentVersionString + "'");
			} else if (! currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='" + loadedVersionString +
						"' current version='" + currentVersionString + "'");
			}
		} catch(Exception ex) {;}
		
		// Settings that still hold the removed rflex keys get a warning and are not rejected.
		if(settings.containsKey(CFG_USE_RFLEX_FILE_NAME) || settings.containsKey(CFG_RFLEX_FILE_NAME))
			setWarningMessage("The option to specify the residues file (rflex) has been removed. Please specify an ASL instead.");
		try {	  
			settings.getString(CFG_COLUMN_NAME);
		}catch(Exception ex) {;}

        try {	  
			settings.getString("output_type");
			settings.getBoolean("use_output_column_name");
		 	settings.getString("output_column_name");
		 	settings.getString("output_extract_properties");	
		} catch(Exception ex) {
		}
		try {
			settings.getString("output_column_struct");
		} catch(InvalidSettingsException ex) {
			// stop checking - its OK if doesn't contain a key
			try {settings.getBoolean(CFG_OUTPUT_INCLUDE);}catch (InvalidSettingsException iex) {}
			try {settings.getBoolean(CFG_OUTPUT_UPDATE);}catch (InvalidSettingsException iex) {}
			try {settings.getBoolean(CFG_OUTPUT_NOTHING);}catch (InvalidSettingsException iex) {}
		}
        // Uncaught reads, so settings without these keys fail validation.
        settings.getBoolean(CFG_USE_PARTIAL_CHARGES);
        settings.getBoolean(CFG_CALC_STRAIN_ENERGIES);
        try{
			settings.getDouble(CFG_FLEXIBLE_DISTANCE);
		} catch(InvalidSettingsException ex) { }
        
        try{
        	settings.getString(CFG_COMBINATION);
		} catch(InvalidSettingsException ex) { }

        try{
			settings.getString(CFG_ASL_EXPRESSION);
		} catch(InvalidSettingsException ex) { }

        try{
			settings.getString(CFG_SAMPLING_METHOD);
		} catch(InvalidSettingsException ex) { }
		
		settings.getString("hostname");
	}

	/**
	 * Restores status flags and view text from internalData.xml; if the file is absent the fields
	 * keep their current values.
	 */
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException
	{
		File f;
		String mainFile;
		try {
			mainFile = "internalData.xml";
	        f = new File(nodeInternDir, mainFile);
	        
	        // Each view has its own sub-config named view_<n>, matching the layout that
	        // saveInternals writes.
	        if(f.exists()) {
	            FileInputStream fis = new FileInputStream(f);
	            NodeSettingsRO config = NodeSettings.loadFromXML(fis);	        			
	            fis.close();
					
	    	    m_status = config.getString("status_setting");
	    		m_isRunning = config.getBoolean("isrunning_setting");
	    		m_isCanceled = config.getBoolean("iscanceled_setting");
	    		m_isComplete = config.getBoolean("iscomplete_setting");
	    		m_isError = config.getBoolean("iserror_setting");
	    		for(int viewNum=0; viewNum < 1; viewNum++) {
	    			Config subConfig = config.getConfig("view_" + viewNum);
	    			viewText[viewNum] = subConfig.getString("view");
	    			beforeViewText[viewNum] = subConfig.getString("bview");
	    			afterViewText[viewNum] = subConfig.getString("aview");			
	    			viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");		
	            }
	        }
	        
	    } catch(InvalidSettingsException ise) {
	        // InvalidSettingsException is wrapped as an IOException with the original as its
	        // cause, because the method only declares IOException.
	        IOException ioe = new IOException(ise.getMessage());
	        ioe.initCause(ise);
	        throw ioe;
	    }
	}

	/**
	 * Writes the status flags and one sub-config per view to internalData.xml under the name
	 * MMGBSA_internal; null texts are saved as empty strings so loadInternals can always read
	 * every key.
	 */
	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException
	{
		File f;
		String mainFile;
		{
			mainFile = "internalData.xml";
	        Config config = new NodeSettings("MMGBSA_internal");
	        
	        config.addString("status_setting", m_status);
	        config.addBoolean("isrunning_setting", m_isRunning);
	        config.addBoolean("iscanceled_setting", m_isCanceled);
	        config.addBoolean("iscomplete_setting", m_isComplete);
	        config.addBoolean("iserror_setting", m_isError);
	    	// The view_<n> names and the inner keys must match those read by loadInternals.
	    	for(int viewNum=0; viewNum < 1; viewNum++) {
	    		Config subConfig = config.addConfig("view_" + viewNum);
	    		// strip form feed characters before saving
	    		if (viewText[viewNum] != null) {
	    			// Form feeds are removed from the in-memory view text as well, not only from
	    			// the saved copy.
	    			viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
	    			subConfig.addString("view", viewText[viewNum]);
	    		} else
	    			subConfig.addString("view", "");
	    		subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
	    		if (beforeViewText[viewNum] != null)
	    			subConfig.addString("bview", beforeViewText[viewNum]);
	    		else
	    			subConfig.addString("bview", "");
	    		if (afterViewText[viewNum] != null)
	    			subConfig.addString("aview", afterViewText[viewNum]);
	    		else
	    			subConfig.addString("aview",  "");
	    	}
	            
	        f = new File(nodeInternDir, mainFile);
	        
	        FileOutputStream fos = new FileOutputStream(f);
	        
	        config.saveToXML(fos);
		}
	}
}
