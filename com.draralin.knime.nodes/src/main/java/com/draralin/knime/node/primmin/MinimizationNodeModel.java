/*
 * Runs a KNIME node that minimizes each structure in a chosen Maestro column as one batch job and
 * returns the results as a "CT" column. execute() checks the license, the temp directory and the
 * DRARALIN variable, then starts a worker thread. That thread writes one MAE input file per
 * non-missing row, plus a job list and a files list, and runs cmdRunner.py through $DRARALIN/run
 * on m_hostname. A second thread refreshes the node views while the first runs. After joining the
 * worker, execute() reads the numbered output and log files back in row order. configure() builds
 * the same column layout from the input spec, and the settings and internals methods persist the
 * options and the status flags.
 */
package com.draralin.knime.node.primmin;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
import com.draralin.knime.util.NodeUtils;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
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
 * This is the model implementation of the PrimeMini node.
 */
public class MinimizationNodeModel extends SchroNodeModel {

	/**
	 * Refers to this model from inside the anonymous Thread subclasses below, where "this" means
	 * the thread; the constructor sets it.
	 */
	MinimizationNodeModel thisObj = null;

	 /**
	  * Passed as the node name to NodeUtils.parseCmdForFlowVariables when each row's command line
	  * is built.
	  */
	 static String nodeName = "Minimization";



    /**
     * Formats the current time with the pattern "HH:mm:ss MM.dd.yyyy"; if that throws, it falls
     * back to the locale's short date and long time format.
     */
    static String getDateString() {
   	 try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        }
       catch (Exception ex) {
           return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
        }
    }
	
	/**
	 * Holds one slot; its length sizes the per-process arrays (execISout, execISerr, m_thread,
	 * m_procArr and the error flags in execute), so index 0 is the only process used.
	 */
	Process[] procs  = new Process[1];
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	 /**
	  * Sized from procs.length, so it must stay declared after procs.
	  */
	 boolean[] executableHasViewThatReadsFromStream = new boolean[procs.length];
	 /**
	  * These view stream and view file arrays start empty in the constructor and are passed as a
	  * group to the MAEFileUtils view helpers.
	  */
	 int[] viewStreamFromExec;
	 int[] addToViewStreamFromExec;
	 int[] viewStream;
	 int[] addToViewStream;
	 int[] addToViewStreamViewNumber;
	 boolean[] viewIsStream;
	 boolean[] addToViewIsStream;
	 File[] viewFiles;
	 File[] addToViewFiles;

	 /**
	  * Hands every view and stream array to MAEFileUtils.clearProc for process procNum, and
	  * refreshes the views only when that call returns true.
	  */
	 public void clearProc(int procNum) {
	  final boolean shouldNotify =
	  MAEFileUtils.clearProc(
	  viewFilesIS, viewFilesIS2,
	  viewStreamFromExec, addToViewStreamFromExec,
	  viewStream,viewText,addToViewStream,
	  addToViewStreamViewNumber,addToViewFilesIS,
	  addToViewFilesIS2,viewTextIsHTML,execISout,execISerr,logger, procNum);

	  if (shouldNotify) {
	  notifyViews(MinimizationNodeModel.this);
	  }

	 }

	 /**
	  * Delegates to MAEFileUtils.reloadProc with the full set of view arrays and the procs array,
	  * so the same array instances must be kept in the fields.
	  */
	 public void reloadProc(int procNum) {
	  MAEFileUtils.reloadProc(
	  viewFilesIS, viewFilesIS2, viewStreamFromExec,
	  addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS,
	  addToViewFilesIS2, viewTextIsHTML, viewIsStream,
	  addToViewIsStream, beforeViewText, afterViewText,
	  viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
	  execISout, execISerr,
	  procs, procNum);
	 }


    /*
	 * For saving and loading the node's configuration settings.
	 */

    static String CFG_HAS_ERRORS = "has_errors";
    /**
     * Copied from the per-run error flag at the end of execute() and saved, so a reloaded node can
     * show the error warning again.
     */
    boolean m_hasErrors; // did the last execution have errors

    static String CFG_COLUMN_NAME = "column_name";
    /**
     * Name of the input column with the structures; configure() clears it when the input spec
     * lacks it and then picks the first MaestroValue-compatible column.
     */
    String m_columnName;
    /**
     * Overwritten during execute() with the name of the latest row input file.
     */
    String m_fn_columnName;

    static String CFG_OUTPUT_INCLUDE = "output_include";
	/**
	 * With this mode the input columns are kept and the new CT column is appended at the end.
	 */
	boolean m_outputInclude;

	static String CFG_OUTPUT_UPDATE = "output_update";
	/**
	 * With this mode the chosen input column is replaced in place by the CT column; execute() and
	 * configure() switch it on when all three modes are false.
	 */
	boolean m_outputUpdate;

	 static String CFG_OUTPUT_NOTHING = "output_nothing";
	 /**
	  * When this is the only mode set, the output holds only the CT column (plus Log if asked
	  * for).
	  */
	 boolean m_outputJustOutput;

	static String CFG_INCLUDE_LOG = "include_log";
	/**
	 * Adds a "Log" text-file column filled from each row's <jobname>_<n>.log file.
	 */
	boolean m_includeLog;

	static String CFG_ASL_PART = "asl_part";
	 /**
	  * Free ASL text; when it is not blank it is written to a temp .asl file and passed to every
	  * row command with --ASLfromFile.
	  */
	 public String m_aslPart;

	 static String CFG_JOB_NAME = "jobname";
	 /**
	  * Replaced on each execute(); it prefixes every temp, input, output and log file of the run,
	  * and releaseTempResources deletes by this prefix.
	  */
	 public String m_jobname;

	 public static NodeLogger logger = NodeLogger.getLogger(MinimizationNodeModel.class);
	 public boolean[] viewShouldLogOnError;
	 public boolean[] viewTextIsHTML;
	 public String[] beforeViewText;
	 public String[] viewText;
	 public String[] afterViewText;
	 /**
	  * Set to the wall-clock time in milliseconds only when execute() finishes without throwing.
	  */
	 public long m_endOfExecutionTime;
	 public InputStream[] viewFilesIS;
	 public InputStream[] viewFilesIS2;
	 public InputStream[] addToViewFilesIS;
	 public InputStream[] addToViewFilesIS2;
	 /**
	  * Sized by procs.length and closed by releaseTempResources with the other view streams.
	  */
	 public InputStream[] execISout;
	 public InputStream[] execISerr;
	 /**
	  * Slot 0 holds the view-refresh thread only while execute() is between starting it and
	  * joining the worker.
	  */
	 Thread[] m_thread;
	 public Process[] m_procArr;


    /**
     * Constructor for the node model.
     */
    protected MinimizationNodeModel() {

        // One input port and one output port.
        super(1, 1);
        useWinSh[0] = false;
        useWinNothing [0]=false;
        executableHasViewThatReadsFromStream[0] = false;
        viewStreamFromExec = new int [0];
        addToViewStreamFromExec = new int [0];
        viewStream = new int [0];
        addToViewStream = new int [0];
        addToViewStreamViewNumber = new int [0];
        viewIsStream = new boolean [0];
        addToViewIsStream = new boolean [0];
        viewFiles = new File [0];
        addToViewFiles = new File [0];
        m_hasErrors = false;
        this.m_columnName = "";
        this.m_fn_columnName = "";
        m_outputInclude = false;
        // Replacing the structure column is the default output mode.
        m_outputUpdate = true;
        m_outputJustOutput = false;
        m_includeLog = false;
        m_aslPart = "";
    	this.m_jobname = "";
    	viewShouldLogOnError = new boolean[0];
    	viewTextIsHTML = new boolean[0];
		beforeViewText = new String[0];
		viewText = new String[0];
		afterViewText = new String[0];
		m_endOfExecutionTime = 0L;
		for (int i=0;i<0;i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
			viewShouldLogOnError[i] = false;
		}
		viewFilesIS = new InputStream[0];
		viewFilesIS2 = new InputStream[0];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];
		// These arrays get one slot per process; the view-refresh helper and releaseTempResources
		// read them.
		execISout = new InputStream[procs.length];
		execISerr = new InputStream[procs.length];
		m_thread = new Thread[procs.length];
		m_thread[0]= null;
		m_procArr = new Process[procs.length];
		m_procArr[0]= null;
		// Must be set before execute() builds its threads, since they reach the model through this
		// field.
		this.thisObj = this;
    }

    /**
     * {@inheritDoc}
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	@Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

    	String newline = MAEFileUtils.newline;

    	// One key-to-title map per process, created fresh on each run.
    	HashMap<String,String>[] keyToTitleMap = new HashMap[procs.length];
    	for (int j=0;j<keyToTitleMap.length;j++) {
    		keyToTitleMap[j] = new HashMap<String, String>();
    	}
    	// Cleared at the start of each run so job ids from an earlier run are not waited for
    	// again.
    	allJobIdsToWaitFor.removeAllElements();

    	// Every temp file and reader of the run is collected here so releaseTempResources can
    	// close and delete them on any exit path.
    	Vector<File> allTempFiles = new Vector<File>();

    	Vector<Reader> allTempReaders = new Vector<Reader>();

    	// Execution stops before any file is written when the plugin reports no license.
    	if (DraralinUIPlugin.getHasLicense() == false) {
    		throw new Exception("License is not correctly set");
    	}

    	// The temp directory comes from the "temp.dir" preference; all inputs, lists and outputs
    	// live in it, so it must exist as a directory.
    	String tmpDirPref = DraralinUIPlugin.getDefault().getPreferenceStore().getString(
    			"temp.dir");

    	final File tmpDirF = new File(tmpDirPref);

    	// test temp directory here
    		if (!tmpDirF.exists()||!tmpDirF.isDirectory()) {
    			throw new Exception("Temporary Directory '"+tmpDirPref+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
    		}

    	for (int viewNum=0;viewNum<0;viewNum++) {
    		viewText[viewNum] = "";
    		beforeViewText[viewNum] = "";
    		afterViewText[viewNum] = "";
    		viewTextIsHTML[viewNum] = false;
    	}
    	// Without DRARALIN the run command cannot be found; the error status is pushed to the
    	// views before the exception so they show "Error".
    	final String draralinEnv = MAEFileUtils.getenv("DRARALIN");
    	if (draralinEnv==null) {
    		FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
    		m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            this.notifyViews(this);
            throw e;
    	}
    	// Ends with the separator so "run" can be appended directly.
    	final String draralinDir = draralinEnv
    			+ MAEFileUtils.separator;
    	// For example a random value of 12345 gives the job name "primemin_job_12345", and row 3
    	// then uses "primemin_job_12345_in_3.mae".
    	this.m_jobname = "primemin_job_"+Math.abs(new Random().nextInt());
    	String aslFileName = "";
    	boolean useASL = false;
    	// Blank or whitespace-only ASL text means no ASL file and no --ASLfromFile option.
    	if (m_aslPart!=null&&m_aslPart.trim().length()>0) {
    		File tmpAslFile = File.createTempFile("PrimeMin_asl_", ".asl",tmpDirF);
    		FileWriter tmpAslWriter = new FileWriter(tmpAslFile);
    		tmpAslWriter.write(m_aslPart);
    		tmpAslWriter.close();
    		allTempFiles.add(tmpAslFile);
    		useASL = true;
    		aslFileName = tmpAslFile.getAbsolutePath();
    	}
    	final boolean useASLFlag = useASL;

    	// Converted on Windows even when no ASL file was made, in which case the name stays empty
    	// and unused.
    	if (MAEFileUtils.isWindows) {
    		aslFileName = MAEFileUtils.convertFileName(aslFileName);
    	}
    	final String aslFileNameFinal = aslFileName;

    	// Initialize variables with those from the dialog box in the node
		boolean m_onlyIncludeInput = false;
		boolean m_replaceColumn = false;
		int dcscFinalPlace = -1;
		String m_outColName = "CT";
		// Guards against a settings state with no mode chosen by falling back to update mode.
		if (this.m_outputInclude==false&&this.m_outputUpdate==false&&this.m_outputJustOutput==false) {
			this.m_outputUpdate = true;
		}

		// Neither flag set means just-output mode; the layout code below only tests these two.
		m_onlyIncludeInput = this.m_outputInclude;
		m_replaceColumn = this.m_outputUpdate;

		// Kept in a field so the worker thread and the MAEFileUtils helpers can check for
		// cancellation.
		m_exec = exec;

    	String cmdlines[] = new String[procs.length]; // the commands used to run the executable
    	boolean hasErrors[] = new boolean[procs.length]; // if previous run had errors
    	boolean hasAllErrors[] = new boolean[procs.length]; // if every row of the previous run had errors
    	boolean hasErrorsForLine[] = new boolean[procs.length]; // if previous run had errors on a specific row

    	for (int i=0;i<procs.length;i++) {

    		hasErrors[i] = false;
    		// Starts true and is cleared by the first row that comes back without an error.
    		hasAllErrors[i] = true;
    		hasErrorsForLine[i] = false;

    	}

    	// remove previous processes
    	for (int procNum=0;procNum<procs.length;procNum++) {
    		// Drops process references left from an earlier run.
    		procs[procNum]=null;
    	}

    	// clear view streams
    	for (int sNumber=0;sNumber<0;sNumber++) {
    		viewStreamFromExec[sNumber] = 0;
    		viewStream[sNumber] = 0;
    		viewIsStream[sNumber] = false;
    		viewFiles[sNumber] = null;
    	}
    	for (int sNumber=0;sNumber<0;sNumber++) {
    		addToViewStreamFromExec[sNumber] = 0;
    		addToViewStream[sNumber] = 0;
    		addToViewStreamViewNumber[sNumber] = 0;
    		addToViewFiles[sNumber] = null;
    		addToViewIsStream[sNumber] = false;
    	}

    	// The prefix passed to resetFlowVariables before the "backend" flow variable is pushed.
    	final String flowVariablePrefix = "PrimeMini";

    	Map<String,FlowVariable> flow_variable_map = super.getAvailableFlowVariables();

    	// The prepared refinestructCLI.py command; every row command starts with it and it is also
    	// pushed as the "backend" flow variable.
    	final String backend = MAEFileUtils.prepareScriptCmd("refinestructCLI.py");

    	// A final alias so the anonymous worker thread can read the input table.
    	final BufferedDataTable[] finData = inData;

    	// One-slot holder through which the worker thread hands an IOException back to execute().
    	final IOException[] execError = new IOException[1];

    	// Runs the whole batch. It writes one MAE input per row plus the job list and files list,
    	// then runs cmdRunner.py through $DRARALIN/run on m_hostname and blocks until it exits.
    	// IOException and InterruptedException end the thread here and are printed; an IOException
    	// is also kept in execError, and execute() then fails with it. execute() learns of a cancel
    	// through m_isCanceled, and of other failures only through missing output files.
    	final Thread execThread = new Thread() {
    		public void run() {
    			try {
    				Process proc = null;
    				// A 1-based count of input rows that includes skipped rows, so input file
    				// <jobname>_in_<n>.mae, job <jobname>_<n> and output file
    				// <jobname>_<n>-out.mae(gz) all refer to the n-th input row.
    				int m_rowNumber = 1; // the row number currently used

    				MAEFileUtils.loadFileToScriptTempIfNotExists("refinestructCLI.py", logger);
    				m_rowNumber = 1; // the row number currently used


    				logger.info("Starting to execute "+finData[0].getRowCount()+" Rows...");

    				long prevAllTime = System.currentTimeMillis();

    				// The files list (one "<input> <job>" pair per line) and the job list (command
    				// lines for cmdRunner.py) are both temp files in the temp directory; their
    				// paths go to inherited fields read later.
    				final File jobFilesFile = File.createTempFile(m_jobname,"_jobfiles.dat",tmpDirF);
    				jobFilesFile.deleteOnExit();
    				allTempFiles.add(jobFilesFile);
    				jobfiles_filename = jobFilesFile.getAbsolutePath();
    				final File jobListFile = File.createTempFile(m_jobname,"_joblist.cmd",tmpDirF);
    				jobListFile.deleteOnExit();
    				allTempFiles.add(jobListFile);
    				joblist_filename = jobListFile.getAbsolutePath();
    				final FileWriter jobListWriter = new FileWriter(jobListFile);
    				final FileWriter jobFilesWriter = new FileWriter(jobFilesFile);
    				// The finally block closes both writers even if the row loop throws, and they
    				// must be closed before cmdRunner.py reads them.
    				try {

    				if (MAEFileUtils.isWindows) {
    					MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
    				}

    				/*
    				 * Main loop that writes the MAE input file and job list entry for each row
    				 */

         		 int colNum = finData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
         		 RowIterator ri = finData[0].iterator();
         		 boolean jobListLineWritten = false;


         	     while (ri.hasNext()) {
         	          DataRow dr = ri.next();

          		long prevTime = System.currentTimeMillis();

    				// Rebuilt from the backend for every row, so options added for one row do not
    				// leak into the next.
    				cmdlines[0] = backend+" --generate-cmdline --protocol=minimize ";

    					// Built from the row number rather than the row key, for example
    					// tmpDir/primemin_job_12345_in_3.mae for the third input row.
    					final File rowInputFile = new File(tmpDirF+ MAEFileUtils.separator+ m_jobname+"_in_"+m_rowNumber+".mae");
							rowInputFile.deleteOnExit();
							m_fn_columnName = rowInputFile.getName();
							// A missing cell still advances the row number but writes nothing, so
							// no output exists for that number and the output pass later fills the
							// row with a missing cell. The continue also skips this row's cancel
							// check.
							if (dr.getCell(colNum).isMissing()) {
								m_rowNumber++;
								logger.info("Skipping row '"+m_rowNumber+"' - empty cell found");
								continue;
							} else {
								long prevInputTime = System.currentTimeMillis();
								// make the input file
								logger.info("Preparing input file '"+rowInputFile.getAbsolutePath()+"'");
								// Writes the cell as an MAE file, passing the column type, the row
								// number and the whole row to the helper.
								MAEFileUtils.writeInputFileForCell(rowInputFile, finData[0].getDataTableSpec().getColumnSpec(
										thisObj.m_columnName).getType(), dr.getCell(colNum), -1, m_rowNumber, dr);
								logger.info("Finished preparing file time "+(((double)(System.currentTimeMillis()-prevInputTime))/1000)+" seconds");
							}


    	    					// Gives each row its own job name, for example
    	    					// "primemin_job_12345_3" for row 3.
    	    					cmdlines[0]+=" --jobname="+m_jobname+"_"+m_rowNumber;
    	    					if (useASLFlag) {
        	    					cmdlines[0]+="  --ASLfromFile="+aslFileNameFinal+" ";
    	    					} else {
        	    					cmdlines[0]+=" ";
    	    					}

    	    					// One-slot out-parameter that parseCmdForFlowVariables fills.
    	    					final boolean[] options_from_col = new boolean[1];
    	    					// The final argument is true only when the row number is 1; every
    	    					// later row passes false.
    	    					if (m_rowNumber==1){
    	    						cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, finData[0], dr, m_rowNumber, tmpDirF, m_jobname,options_from_col,
    	    								cmdlines[0].trim(),"PrimeMini",logger,nodeName,true);
    	    					} else {
    	    						cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, finData[0], dr, m_rowNumber,
    	    								tmpDirF, m_jobname,
    	    							options_from_col,
    	    							cmdlines[0].trim(),
    	    							"PrimeMini",logger,nodeName,false);
    	    					}


        					// options_from_col is filled in by parseCmdForFlowVariables. While it
        					// stays false, only the first row with a structure writes a job list line, which uses
        					// --files-from, and every row adds "<input>.mae <jobname>_<row>" to
        					// the files list. When it is true, each row writes its own job list
        					// line with --input-file.
        					if (!options_from_col[0]) {
        						if (!jobListLineWritten) {
        							jobListLineWritten = true;


        							// On Windows the command is wrapped in run.bat from
        							// DRARALIN_KNIME_SCRIPTS.
        							if (MAEFileUtils.isWindows) {
        								// The newline ends the job-list entry; on Windows the
        								// files-list path is converted before it is written.
        								cmdlines[0]+=" --debug --files-from="+MAEFileUtils.convertFileName(jobfiles_filename)+newline;
        								jobListWriter.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat "+cmdlines[0]);
        							} else {
        								cmdlines[0]+=" --debug --files-from="+jobfiles_filename+newline;
        								jobListWriter.write(cmdlines[0]);
        							}

        							logger.info("cmdlines[0]='"+cmdlines[0]+"'");
        						}

        						// For row 3 of job primemin_job_12345 this writes
        						// "primemin_job_12345_in_3.mae primemin_job_12345_3".
        						jobFilesWriter.write(m_jobname+"_in_"+m_rowNumber+".mae "+m_jobname+"_"+m_rowNumber+newline);
        					} else  {
        						if (MAEFileUtils.isWindows) {
        							// The input file is given by bare name, without the temp
        							// directory path.
        							cmdlines[0]+=" --debug --input-file="+m_jobname+"_in_"+m_rowNumber+".mae"+MAEFileUtils.newline;
        							jobListWriter.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat "+cmdlines[0]);
    							} else {
        							cmdlines[0]+=" --debug --input-file="+m_jobname+"_in_"+m_rowNumber+".mae"+MAEFileUtils.newline;
        							jobListWriter.write(cmdlines[0]);
    							}
    							logger.info("cmdlines[0]='"+cmdlines[0]+"'");
        					}

    	    				logger.info("Row #"+(m_rowNumber)+" complete in "+(((double)(System.currentTimeMillis()-prevTime))/1000)+" seconds");
    	    				// Check whether the execution in the node has been canceled
    	    				boolean isCan = false;
    	    				// Cancellation is checked once per written row. On cancel the status
    	    				// is set and the views notified, and then an InterruptedException ends
    	    				// the thread before cmdRunner.py is launched; execute() sees
    	    				// m_isCanceled after the join.
    	    				try {
    		    				thisObj.m_exec.checkCanceled();
    						} catch (CanceledExecutionException cee) {
    							isCan = true;
    						}
    	    				if (isCan) {
    	    					thisObj.m_isRunning = false;
    	    			    	thisObj.m_status = "Canceled";
    	    				 	m_isCanceled = true;
    	    				 	thisObj.notifyViews(this);
    	    				 	beforeCanceledException();
    	    				 	throw new InterruptedException("Canceled");
    	    				}

    	    				// Only reached for rows that wrote an input file; skipped rows
    	    				// advanced the counter themselves.
    	    				m_rowNumber++; // increment the row number

    					} // end of row processing loop

						} finally {
						jobListWriter.close();
						jobFilesWriter.close();
						}


						// Started before cmdRunner.py is launched; it is given the cmdRunnerProc
						// array, which is filled only after the launch below.
						m_cmdRunnerStopThread[0] = new Thread() {
				    			public void run() {
				    				MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(thisObj, logger, m_cmdRunnerStdOut, m_exec, tmpDirF, m_jobname, cmdRunnerProc, true);
				    			}
				    	};
				    	m_cmdRunnerStopThread[0].start();

						// Example shape: "$DRARALIN/run -HOST <host> <scripts>/cmdRunner.py
						// --debug --expand-cmd --status-file=<jobname>.status <joblist>".
						String cmdline = "";
						// On Windows the whole run command is wrapped in run.bat from
						// DRARALIN_KNIME_SCRIPTS, and the job list path is converted.
						if (MAEFileUtils.isWindows) {
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
	    					cmdline="'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+MAEFileUtils.getenv("DRARALIN")+MAEFileUtils.separator+
	    					"run -HOST "+JobHostManager.prepareHostString(m_hostname)+
	    					" "+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"cmdRunner.py --debug --expand-cmd --status-file="+m_jobname+".status "+MAEFileUtils.convertFileName(joblist_filename);
						} else {
							MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
							cmdline=draralinDir+"run -HOST "+
	    					JobHostManager.prepareHostString(m_hostname)+
	    					" "+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"cmdRunner.py --debug --expand-cmd --status-file="+m_jobname+".status "+joblist_filename;
						}

						logger.info("cmdline='"+cmdline+"'");

						// Launched with the temp directory passed in, the same directory that
						// holds the job list and the input files.
						proc = MAEFileUtils.exec(cmdline, null, tmpDirF);
						cmdRunnerProc[0] = proc;
						// logAndWaitForProc runs first and waitFor follows; any exception from
						// waitFor is ignored.
						MAEFileUtils.logAndWaitForProc(logger,proc, m_exec, true);
    					try {
    						cmdRunnerProc[0].waitFor();
    					} catch (Exception waite){

    					}
						// Clears the shared cmdRunner references once the process has ended, so
						// the stop-watcher and later code do not see a finished process.
						m_cmdRunnerStdOut = null;

						m_cmdRunnerStopThread[0] = null;

    					// Cleared after the batch has finished.
    					joblist_filename = "";
				    	logger.info("All Rows Completed Total time: "+(((double)(System.currentTimeMillis()-prevAllTime))/1000)+" seconds");
	    				m_procArr[0] = proc;

    				} catch (IOException ioe) {
    					ioe.printStackTrace();
    					execError[0] = ioe;
    				} catch (InterruptedException ie) {
    					ie.printStackTrace();
    				}

    			}
    	};




    	for (int tmpViewNum=0;tmpViewNum<0;tmpViewNum++) {
    		viewText[tmpViewNum] = "";
    	}
    	for (int tmpViewNum=0;tmpViewNum<0;tmpViewNum++) {
	        viewFilesIS[tmpViewNum] = null;
	        viewFilesIS2[tmpViewNum] = null;
    	}

    	for (int tmpViewNum=0;tmpViewNum<0;tmpViewNum++) {
    		addToViewFilesIS[tmpViewNum] = null;
    		addToViewFilesIS2[tmpViewNum] = null;
    	}


        // Status is set to running and views notified before the worker starts, so the views show
        // "Running..." for the whole batch.
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        this.notifyViews(this);
        execThread.start();


        // Cleared so the view-refresh helper, which receives this array, does not stop at once.
        m_stopThread[0] = false;
	    // Waits on the worker thread through the helper and keeps the views updated from the view
	    // streams and files while it runs.
	    m_thread[0] = new Thread() {
	    	public void run() {
	    		MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS,
	    				viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS,
	    				addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDirF);
	    	}
	     };

	    m_procArr[0] = null;

        m_thread[0].start();

        // Blocks until the batch ends; anything thrown while waiting is ignored and the flags set
        // by the worker decide what follows.
        try {
         execThread.join();
        } catch (Throwable thrown) {};
        // Kept so the error path can join it before the final view refresh.
        final Thread viewThread = m_thread[0];
        m_thread[0] = null;
         m_procArr[0] = null;

        // One final view refresh after the batch has ended.
        MAEFileUtils.checkAndUpdateViews(
        thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
        addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
        addToViewFilesIS, addToViewFilesIS2,
        viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText,
        afterViewText, viewFiles, addToViewFiles,
        executableHasViewThatReadsFromStream,
        execISout, execISerr, procs);


        /* If canceled, clean up and throw an exception */
        if (m_isCanceled) {

        	releaseTempResources(allTempReaders, allTempFiles, tmpDirF);

			beforeCanceledException();
        	throw new Exception("Canceled");
        }
        // An IOException from the worker fails the node with ERROR status after cleanup.
        if (execError[0]!=null) {
        	releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
        	setStatus(Status.ERROR);
        	throw execError[0];
        }
		// An empty input table is allowed: it yields a warning instead of the "Output files not
		// found." error.
		boolean m_emptyTable = inData[0].getRowCount() == 0;

		// Stays true and is passed to populateOutputDataTables with the column creators.
		boolean[] redoDataTableSpec = new boolean[1];
		BufferedDataTable[] outputBT = new BufferedDataTable[1];
		Vector[] dataColumnSpecCreators = new Vector[1];

		for (int loopIdx=0;loopIdx<dataColumnSpecCreators.length;loopIdx++) {
			dataColumnSpecCreators[loopIdx] = new Vector<DataColumnSpecCreator>();
		}


		DataColumnSpecCreator dcsc = null;
		int dcscPlace = -1;
		HashSet<String> allProps = new HashSet<String>();
		boolean finished = false;

		redoDataTableSpec[0] = true;

		// Output layout traced for input columns [Name, Struct, CT] with Struct chosen: update
		// mode gives [Name, CT, CT_input] with the new column at index 1; include mode gives
		// [Name, Struct, CT_input, CT] with it at index 3; just-output mode gives [CT] at index 0.
		// A Log column is always added last.
		dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
		dcscPlace = dataColumnSpecCreators[0].size();
		dataColumnSpecCreators[0].add(dcsc);
			if (m_onlyIncludeInput||m_replaceColumn) {

				// First remove the empty CT column
				DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
				int colPlaceTmp = -1;
				if (this.m_columnName!=null) {
					colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
				}
				for (int inDataVal=0;inDataVal<inData[0].getDataTableSpec().getNumColumns();inDataVal++) {
						String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();

					// Include mode copies every input column; update mode copies all but the
					// chosen one, which is replaced by the new CT column at the same index.
					if (m_onlyIncludeInput||colPlaceTmp!=inDataVal) {
						DataColumnSpecCreator tmpDCSP;
						dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(inDataVal)));
							// Renames an input column already called "CT" so it does not clash
							// with the new one.
							if (oldColumnName.equals("CT")) {
								tmpDCSP.setName(oldColumnName+"_input");
							}
					} else {
						// Otherwise, put the output column in place of the input column
						dataColumnSpecCreators[0].add(dcscTmp);
					}
				}
				// In include mode the new column's index is the list size before it is appended.
				if (m_onlyIncludeInput) {
					// Add the colum back at the end if we are only including the input.
					colPlaceTmp = dataColumnSpecCreators[0].size();
					dataColumnSpecCreators[0].add(dcscTmp);
				}
				// dcscPlace marks where the CT column is, so its ct_fields property can be set
				// later.
				dcscPlace = colPlaceTmp;
				dcscFinalPlace = colPlaceTmp;
			}

		if (m_includeLog) {
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", TextFileCell.TYPE));
		}



		// In include and update modes this walks the input rows in step with the outputs to supply
		// the other columns' cells.
		RowIterator outRowIterator = inData[0].iterator();

		// get current row id
		String currentUid = null;
		String currentRowId = null;
		DataRow currentDataRow = null;

		BufferedDataContainer[] bdc = new BufferedDataContainer[dataColumnSpecCreators.length];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[dataColumnSpecCreators.length][];

		// Creates the output container(s) and column specs from the creators.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		int rowID = 0;
		int colID = 0;

        long prevOutputTime = System.currentTimeMillis();
        logger.info("Preparing output");

		// Output counter matching the input row numbering: row n is read from
		// tmpDir/<jobname>_n-out.maegz, or from the .mae name if no .maegz exists.
		int fileNumber = 1;
		String fileNumberString = String.format("%d",new Integer(fileNumber));
		// Separate counter for <jobname>_n.log; it advances only when the Log column is enabled.
		int logFileNumber = 1;
			String logFileNumberString = String.format("%d",new Integer(logFileNumber));

			boolean continueToNextRow = true;
			boolean anyOutput = false;
			rowID = 0;
			colID = 0;
			RowIterator keyRowIterator = null;

			// Row keys already used, so no output row gets a duplicate key.
			HashSet<String> allRowKeys = new HashSet<String>();
			if (finData.length>0) {
				keyRowIterator = finData[0].iterator();
			}
			DataRow keyDataRow = null;
			// One pass per output row. It ends when rowID reaches the input row count, when an
			// ArrayIndexOutOfBoundsException is caught, or when a missing result finds no input
			// row left.
			while (continueToNextRow) {
				hasErrorsForLine[0] = false;
				// Input keys are taken in order; once the input is used up the value is null and a
				// generated key is used.
				keyDataRow = keyRowIterator!=null&&keyRowIterator.hasNext()?
						keyRowIterator.next():null;
						RowKey rk = null;
						// use a row key that has not been used yet
						rk = keyDataRow!=null?keyDataRow.getKey():new RowKey("Row"+rowID);
						while (allRowKeys.contains(rk.toString())) {
							rowID++;
							rk = keyDataRow!=null?keyDataRow.getKey():new RowKey("Row"+rowID);
						}

						allRowKeys.add(rk.toString());
						Vector allDataCells = new Vector();

				try {
					// The gzip file is preferred; the plain .mae file is read only when no .maegz
					// exists.
					if ((new File(tmpDirF+ MAEFileUtils.separator+ m_jobname+"_"+fileNumberString+"-out.maegz")).exists()||(new File(tmpDirF+ MAEFileUtils.separator+ m_jobname+"_"+fileNumberString+"-out.mae")).exists()) {

						StringBuffer sb = new StringBuffer();
						File f = null;
						BufferedReader br = null;
						if ((new File(tmpDirF+ MAEFileUtils.separator+ m_jobname+"_"+fileNumberString+"-out.maegz")).exists()) {
							// The gzip file is read through MultiMemberGZIPInputStream into a
							// character reader.
							br=new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(new FileInputStream((f = new File(tmpDirF+MAEFileUtils.separator+ m_jobname+"_"+fileNumberString+"-out.maegz"))))));
						} else {
							br=new BufferedReader(new FileReader((f = new File(tmpDirF+MAEFileUtils.separator+ m_jobname+"_"+fileNumberString+"-out.mae"))));
						}
						// Registered so releaseTempResources can close the reader if a later step
						// throws before the close below.
						allTempReaders.add(br);

						String line = null;
						
						// The whole file is read into memory, and each line is ended with
						// MAEFileUtils.newline.
						while ((line=br.readLine())!=null) {
							sb.append(line+MAEFileUtils.newline);
						}
						br.close();

						String sbString = sb.toString();
						// A file without Maestro content counts as a failed row: missing cell and
						// error flag.
						if (!MAEFileUtils.hasAnyMaestro(sbString)) {
							allDataCells.add(DataType.getMissingCell());
							hasErrorsForLine[0] = true;

						} else {
							String cellStr = "";

							int sbPlace = -1;

							// skip the leading version block
							if ((sbPlace=sbString.indexOf("s_m_m2io_version"))>=0) {
								int sbEndPlace = -1;
								sbEndPlace=sbString.indexOf("}",sbPlace);
								cellStr = sbString.substring(sbEndPlace+1).trim();
								// Property names of every structure are gathered for the column's
								// ct_fields property.
								MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr, allProps, m_exec, logger, tmpDirF, allTempFiles);
								allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr,null,logger));
							} else {
								cellStr = sb.toString();
								MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr, allProps, m_exec, logger, tmpDirF, allTempFiles);
								allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr,null,logger));

							}
						}
						// Advanced in both branches so output number n always stays aligned with
						// input row n.
						fileNumber++;
						fileNumberString = String.format("%d",new Integer(fileNumber));
					} else {
						allDataCells.add(DataType.getMissingCell());
						fileNumber++;
						fileNumberString = String.format("%d",new Integer(fileNumber));
						hasErrorsForLine[0] = true;
						if (!finished) {
							Hashtable<String,String> outProps = new Hashtable<String,String>();
							try {
								String ctFieldsString = "";
								Iterator it = allProps.iterator();
								while (it.hasNext()) {
									ctFieldsString+=it.next()+"\t";
								}
								// ct_fields is a tab-separated list of the property names followed
								// by "# atoms" and "# bonds", each ending with a tab; for
								// properties {a, b} it reads "a\tb\t# atoms\t# bonds\t", with
								// HashSet order.
								ctFieldsString += "# atoms"+"\t";
								ctFieldsString += "# bonds"+"\t";
								outProps.put("ct_fields",ctFieldsString);

							} catch (Exception ex) {
								ex.printStackTrace();
							}
							dcsc  = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(dcscPlace);
							DataColumnProperties dcp = dcsc.createSpec().getProperties();
							HashMap<String,String> tmpHashMap = new HashMap<String,String>();

							dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
							redoDataTableSpec[0] = true;
							finished = true;
						}
					} 


				} catch (ArrayIndexOutOfBoundsException aibe) {
					continueToNextRow = false;
					if (!finished) {
						Hashtable<String,String> outProps = new Hashtable<String,String>();
						try {
							String ctFieldsString = "";
							Iterator it = allProps.iterator();
							while (it.hasNext()) {
								ctFieldsString+=it.next()+"\t";
							}
							ctFieldsString += "# atoms"+"\t";
							ctFieldsString += "# bonds"+"\t";

							outProps.put("ct_fields",ctFieldsString);

						} catch (Exception ex) {
							ex.printStackTrace();
						}
						dcsc  = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(dcscPlace);
						DataColumnProperties dcp = dcsc.createSpec().getProperties();
						HashMap<String,String> tmpHashMap = new HashMap<String,String>();

						dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
						redoDataTableSpec[0] = true;
						finished = true;
					}
				} catch (OutOfMemoryError ex) {
					logger.error("OutOfMemoryError: message='"+ex.getMessage()+"'");
					releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
					setStatus(Status.ERROR);
				 	beforeCanceledException();
				 	throw ex;
				}
				catch (Exception ex) {
					logger.error("Exception: message='"+ex.getMessage()+"'");
					releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
					setStatus(Status.ERROR);
				 	beforeCanceledException();
				 	throw ex;
				}

				// In include and update modes the result cell is taken off the list and put back
				// at its column position among the input cells.
				if (m_onlyIncludeInput||m_replaceColumn) {
					if (!allDataCells.isEmpty()) {
						DataCell dataCell = (DataCell)allDataCells.remove(0);
						if (!dataCell.isMissing()) {
							String dataCellKey = MAEFileUtils.getKeyString(dataCell);
							MAEFileUtils.stripTitleDelimiter(dataCellKey);
							// A new input row is taken unless the result's key string equals the
							// stripped key of the row used last; on a match the previous input
							// row's cells are reused.
							if ((currentRowId==null||!currentRowId.equals(dataCellKey))&&outRowIterator.hasNext()) {
								currentDataRow = outRowIterator.next();

								currentUid = rk.getString();
								currentRowId = MAEFileUtils.stripTitleDelimiter(currentUid);
							}
						} else {
							// A missing result always advances to the next input row; with no
							// input row left, the pass stops.
							if (outRowIterator.hasNext()) {
								currentDataRow = outRowIterator.next();
								currentUid = rk.getString();
								currentRowId = MAEFileUtils.stripTitleDelimiter(currentUid);
							} else {
								currentDataRow = null;
								continueToNextRow = false;
							}
						}
						// Mirrors the spec layout built earlier, so cell order here must match the
						// creator order.
						if (currentDataRow!=null) {
							int colPlaceTmp = -1;
							if (this.m_columnName!=null) {
								colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
							}
							for (int inDataVal=0;inDataVal<inData[0].getDataTableSpec().getNumColumns();inDataVal++) {
								if (m_onlyIncludeInput||colPlaceTmp!=inDataVal) {
									allDataCells.add(currentDataRow.getCell(inDataVal));
								} else {
									allDataCells.add(dataCell);
								}
							}
							if (m_onlyIncludeInput) {
								// Add the colum back at the end if we are only including the input.
								allDataCells.add(dataCell);
							}


						}
					}
				}
				// Looks for tmpDir/<jobname>_n.log, for example primemin_job_12345_3.log; if it is
				// absent the cell is missing and the row counts as an error.
				if (m_includeLog) {
					try {
						File logFile = new File(tmpDirF,
								String.format("%s_%s%s",
										m_jobname,
										logFileNumberString,
										".log"));
						if (logFile.exists()) {
							allDataCells.add(MAEFileUtils.createTextFileInstance(logFile));

						} else {
							allDataCells.add(DataType.getMissingCell());
							hasErrorsForLine[0] = true;
						}

						logFileNumber++;
						logFileNumberString = String.format("%d",new Integer(logFileNumber));

					} catch (ArrayIndexOutOfBoundsException aibe) {
						continueToNextRow = false;
					} catch (OutOfMemoryError ex) {
						logger.error("OutOfMemoryError: message='"+ex.getMessage()+"'");
						releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
						setStatus(Status.ERROR);
					 	beforeCanceledException();
					 	throw ex;
					}
					catch (Exception ex) {
						logger.error("Exception: message='"+ex.getMessage()+"'");
						releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
						setStatus(Status.ERROR);
					 	beforeCanceledException();
					 	throw ex;
				    }

				}

				// Caps the output at the input row count. With 3 input rows, passes with rowID 0,
				// 1 and 2 add rows, and the fourth pass sees rowID 3 and adds nothing.
				if (rowID>=inData[0].size()) {
					continueToNextRow = false;
				}
				// Cancellation is checked once per output row; on cancel temp resources are
				// released before the exception.
				boolean isCan = false;
				try {
					exec.checkCanceled();
				} catch (CanceledExecutionException cee) {
					isCan = true;
				}
				if (isCan) {
					m_isRunning = false;
			    	m_status = "Canceled";
				    m_isCanceled = true;
			    	this.notifyViews(this);
					releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
				 	beforeCanceledException();
				 	throw new Exception("Canceled");
				}
				// Builds the row from the collected cells in list order under the chosen key.
				if (continueToNextRow) {
					anyOutput = true;
					DataCell[] dc = new DataCell[allDataCells.size()];
					int q = 0;
					for (Enumeration en = allDataCells.elements();en.hasMoreElements();) {
						dc[q] = (DataCell)en.nextElement();
						q++;
					}
					DataRow row = new DefaultRow(rk,dc);
					bdc[0].addRowToTable(row);
					rowID++;
					// hasErrors records any failed row, while hasAllErrors stays true only if
					// every added row failed.
					if (hasErrorsForLine[0]) {
						hasErrors[0] = true;
					}
					if (hasAllErrors[0]) {
						if (!hasErrorsForLine[0]) {
							hasAllErrors[0] = false;
						}
					}
				}
			}

			// Rewrites ct_fields with every property collected, including those read after the
			// first missing file.
			if (finished) {
				String ctFieldsString = "";
				for (String prop : allProps) {
					ctFieldsString+=prop+"\t";
				}
				ctFieldsString += "# atoms"+"\t";
				ctFieldsString += "# bonds"+"\t";
				Hashtable<String,String> outProps = new Hashtable<String,String>();
				outProps.put("ct_fields",ctFieldsString);
				dcsc  = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(dcscPlace);
				dcsc.setProperties(dcsc.createSpec().getProperties().cloneAndOverwrite(outProps));
			}

        	// No rows were added although the input had rows. The node reports an error, waits for
        	// the view thread so the views are final, logs view text marked for error logging, and
        	// fails.
        	if(!anyOutput&&!m_emptyTable) {
    			JobHostManager.checkScriptsVariable(logger);
    	    	m_isComplete = false;
    	        m_isCanceled = false;
    	        m_isRunning = false;
    	        m_isError = true;
    	        m_status = "Error";
    	    	if (viewThread!=null&&viewThread.isAlive()) {
    	    		viewThread.join();
    	    	}
    	        this.notifyViews(this);

        		MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
        		releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
        		throw new Exception("Output files not found.");
        	}
        	logger.info("Finished preparing output: time "+(((double)(System.currentTimeMillis()-prevOutputTime))/1000)+" seconds");
        	// An empty input gives a warning and an empty table instead of an error.
        	if (m_emptyTable) {
	        	this.setWarningMessage("No output found");
        	}
        	// Clears this node's earlier "PrimeMini" flow variables before pushing "backend".
        	resetFlowVariables(flowVariablePrefix);
        	pushFlowVariableString("backend",backend);

        	// Fills outputBT from the containers, passing the spec flag and the creators so the
        	// ct_fields property reaches the output spec.
        	MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
        	releaseTempResources(allTempReaders, allTempFiles, tmpDirF);
		 	// Kept in the saved settings so the warning can be shown again after reload.
		 	m_hasErrors = hasErrors[0];
		 	if (m_hasErrors) {
	        	this.setWarningMessage("Results of last execution has error(s)");
		 	}
         exec.setProgress(1,"Finished");
    	m_isRunning = false;
    	m_status = "Finished";
        m_isComplete = true;
        this.notifyViews(this);
        // Cleared so helpers no longer reach a finished execution context.
        m_exec = null;
        m_endOfExecutionTime = System.currentTimeMillis();
        return outputBT;
    }

    /**
     * Closes all tracked readers and view streams. Files are deleted only when the "delete.temp"
     * preference is on; then every file in the temp directory whose name starts with the current
     * job name goes, plus every tracked temp file, so m_jobname must still hold this run's name.
     */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDirF) {
    	MAEFileUtils.clearReaders(allTempReaders);
    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,
    			addToViewFilesIS, addToViewFilesIS2,execISout,execISerr);
    	if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
    		logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
    		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDirF);
    		MAEFileUtils.clearFiles(allTempFiles);
    	}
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
        DataColumnSpecCreator dcsc = null;
        DataTableSpec[] dts = null;
    	Vector<String> invalidSettingsStrings = new Vector<String>();
    	// Same mode fallback as in execute(), so spec and data agree.
    	if (this.m_outputInclude==false&&this.m_outputUpdate==false&&this.m_outputJustOutput==false) {
    		this.m_outputUpdate = true;
    	}

    	boolean m_onlyIncludeInput = this.m_outputInclude;
    	boolean m_replaceColumn = this.m_outputUpdate;
    	String m_outColName = "CT";
		// Normalizes the stored host string before validation.
		this.m_hostname = MAEFileUtils.checkFromHostString(this.m_hostname,logger);
		// Drops a column name that the current input spec does not contain, so the fallback below
		// can pick one.
		if (inSpecs!=null&&inSpecs[0]!=null&&this.m_columnName!=null&&inSpecs[0].getColumnSpec(this.m_columnName)==null) {
			this.m_columnName = null;
		}
			// If no column is set, use the first Maestro column
			if (this.m_columnName==null||this.m_columnName.trim().length()==0) {
				for (int idx=0;idx<inSpecs[0].getNumColumns();idx++) {
					DataType dt=inSpecs[0].getColumnSpec(idx).getType();
					if (dt.isCompatible(MaestroValue.class)) {
						m_columnName = inSpecs[0].getColumnSpec(idx).getName();
						break;
					}
				}
			}
			// Collected instead of thrown at once; the exception is raised after the spec has been
			// built.
			if (this.m_columnName==null||
					this.m_columnName.trim().length()==0||
					inSpecs==null||inSpecs[0]==null||inSpecs[0].getColumnSpec(this.m_columnName)==null||
					!inSpecs[0].getColumnSpec(this.m_columnName).getType().isCompatible(MaestroValue.class)) {
				invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
			}

		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int idx = 0;idx<dataColumnSpecCreators.length;idx++) {
			dataColumnSpecCreators[idx] = new Vector();
		}

		if (inSpecs.length == 0) {
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
			if (m_onlyIncludeInput||m_replaceColumn) {
				// First remove the empty CT column
				DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
				int colPlaceTmp = -1;
				if (this.m_columnName!=null) {
					colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
				}
				for (int inDataVal=0;inDataVal<inSpecs[0].getNumColumns();inDataVal++) {
						String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();

					if (m_onlyIncludeInput||colPlaceTmp!=inDataVal) {
						DataColumnSpecCreator tmpDCSP;
						dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));
							if (oldColumnName.equals("CT")) {
								tmpDCSP.setName(oldColumnName+"_input");
							}
					} else {
						dataColumnSpecCreators[0].add(dcscTmp);
					}
				}

				if (m_onlyIncludeInput) {
					// Add the colum back at the end if we are only including the input.
					dataColumnSpecCreators[0].add(dcscTmp);
				}
			}
			if (m_includeLog) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", TextFileCell.TYPE));
			}
		} else {
			// The CT column copies the ct_fields property of the chosen input column when that
			// column has one.
			int oldColIdx = inSpecs[0].findColumnIndex(this.m_columnName);
			dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
			Hashtable<String,String> props = new Hashtable<String,String>();
			String oldProps = "";
			if (oldColIdx>=0) {
				oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");

			}
			if (oldProps != null) {
				props.put("ct_fields", oldProps);
			}
			DataColumnProperties dcp = new DataColumnProperties(props);
			dcsc.setProperties(dcp);


			// Same layout rules as in execute(): replace in place for update mode, append at the
			// end for include mode.
			if (m_onlyIncludeInput||m_replaceColumn) {
				// First remove the empty CT column
				DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
				int colPlaceTmp = -1;
				if (this.m_columnName!=null) {
					colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
				}
				for (int inDataVal=0;inDataVal<inSpecs[0].getNumColumns();inDataVal++) {
						String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();

					if (m_onlyIncludeInput||colPlaceTmp!=inDataVal) {
						DataColumnSpecCreator tmpDCSP;
						dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));
							if (oldColumnName.equals("CT")) {
								tmpDCSP.setName(oldColumnName+"_input");
							}
					} else {
						dataColumnSpecCreators[0].add(dcscTmp);
					}
				}

				if (m_onlyIncludeInput) {
					// Add the colum back at the end if we are only including the input.
					dataColumnSpecCreators[0].add(dcscTmp);
				}
			}

			if (m_includeLog) {
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("Log", TextFileCell.TYPE));
			}
		}

			// Joins the messages with " and ", so "A" and "B" give "A and B".
			if (!invalidSettingsStrings.isEmpty()) {
				String invString = "";
				for (Enumeration en = invalidSettingsStrings.elements();en.hasMoreElements();) {
					String iS = (String)en.nextElement();
					if (en.hasMoreElements()) {
						invString+=iS+" and ";
					} else {
						invString+=iS;
					}
				}
				throw new InvalidSettingsException(invString);
			}
			 // Builds one table spec from the creators in their list order; a spec is made only
			 // when there is at least one creator.
			 dts = new DataTableSpec[1];
			 for (int idx = 0;idx<dataColumnSpecCreators.length;idx++) {
				 if (dataColumnSpecCreators[idx].size()>0) {
					 DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[idx].size()];
					 int j=0;
					 for (Enumeration en = dataColumnSpecCreators[idx].elements();en.hasMoreElements();) {
						dcsc = (DataColumnSpecCreator)en.nextElement();
						 allDataColumnSpecsForTable[j] = dcsc.createSpec();
						 j++;
					 }
					 dts[idx] = new DataTableSpec(allDataColumnSpecsForTable);
				 }
			 }


		return dts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	// Every option plus the host and the plugin's Bundle-Version header is stored; the version
    	// is only compared and logged when loading.
    	settings.addBoolean(CFG_HAS_ERRORS,m_hasErrors);
    	settings.addString(CFG_COLUMN_NAME,m_columnName);
    	settings.addBoolean(CFG_OUTPUT_INCLUDE,m_outputInclude);
    	settings.addBoolean(CFG_OUTPUT_UPDATE,m_outputUpdate);
    	settings.addBoolean(CFG_OUTPUT_NOTHING,m_outputJustOutput);
    	settings.addBoolean(CFG_INCLUDE_LOG,m_includeLog);
    	settings.addString(CFG_ASL_PART,m_aslPart);
    	settings.addString(CFG_JOB_NAME,m_jobname);
    	settings.addString("hostname",m_hostname);
    	settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// An absent version key leaves the string empty, which is logged as a node from an older
    	// version.
    	String loadedVersionString = "";
    	try {
    		loadedVersionString = settings.getString("draralin_plugin_version");
    	} catch (Exception ex) {}
    	try {
        	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
    		if (loadedVersionString==null||loadedVersionString.toString().trim().length()==0) {
				logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
    		} else {
    			if (!currentVersionString.equals(loadedVersionString)) {
    				logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
    			}
    		}

    	} catch (Exception ex) {}
    	// Most keys are optional: a missing key keeps the current value. include_log, jobname and
    	// hostname are required and their absence fails the load.
    	try {
    		this.m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
    	} catch (InvalidSettingsException isee) {}
    	try {
        	this.m_columnName = settings.getString(CFG_COLUMN_NAME);
    	} catch (Exception ex) {
	    }
    	try {
    		this.m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
    	} catch (InvalidSettingsException isee) {}
    	try {
    		this.m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
    	} catch (InvalidSettingsException isee) {}
    	try {
    		this.m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
    	} catch (InvalidSettingsException isee) {}
    	this.m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
    	try {
        	this.m_aslPart = settings.getString(CFG_ASL_PART);
    	} catch (InvalidSettingsException isee) {}
    	this.m_jobname = settings.getString(CFG_JOB_NAME);
    	this.m_hostname = settings.getString("hostname");
    	// A host string that fails normalization is only logged as a warning.
    	try {
			this.m_hostname = MAEFileUtils.checkFromHostString(this.m_hostname,logger);
    	} catch (Exception hex) {
    		logger.warn(hex.getMessage());
    	}

    	try {
			for (int viewNum=0;viewNum<0;viewNum++) {
				viewText[viewNum] = settings.getString("view_"+viewNum);
				beforeViewText[viewNum] = settings.getString("bview_"+viewNum);
				afterViewText[viewNum] = settings.getString("aview_"+viewNum);
				viewTextIsHTML[viewNum] = settings.getBoolean("hview_"+viewNum);
			}

	        // Status flags are read in order; the first missing key silently skips the rest.
	        m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");

    	} catch (InvalidSettingsException e) {}
	 	// Restores the warning from the saved error flag.
	 	if (m_hasErrors) {
        	this.setWarningMessage("Results of last execution has error(s)");

	 	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// Mirrors loadValidatedSettingsFrom: only include_log, jobname and hostname must exist,
    	// the rest may be absent.
    	String loadedVersionString = "";
    	try {
    		loadedVersionString = settings.getString("draralin_plugin_version");
    	} catch (Exception ex) {}
    	try {
        	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
    		if (loadedVersionString==null||loadedVersionString.toString().trim().length()==0) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
    		} else {
    			if (!currentVersionString.equals(loadedVersionString)) {
    				logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
    			}
    		}

    	} catch (Exception ex) {}
    	try {
    		settings.getBoolean(CFG_HAS_ERRORS);
    	} catch (InvalidSettingsException isee) {}
    	try {
        	settings.getString(CFG_COLUMN_NAME);
    	} catch (Exception ex) {}
    	try {
    		settings.getBoolean(CFG_OUTPUT_INCLUDE);
    	} catch (InvalidSettingsException isee) {}
    	try {
    		settings.getBoolean(CFG_OUTPUT_UPDATE);
    	} catch (InvalidSettingsException isee) {}
    	try {
    		settings.getBoolean(CFG_OUTPUT_NOTHING);
    	} catch (InvalidSettingsException isee) {}
    	settings.getBoolean(CFG_INCLUDE_LOG);
    	settings.getString(CFG_JOB_NAME);
    	settings.getString("hostname");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

    	// Restores the status flags from internalData.xml when it exists; otherwise the current
    	// values stay. A missing key is rethrown as an IOException that keeps the settings
    	// exception as its cause.
    	try {
    		File f = new File(nodeInternDir, "internalData.xml");
    		if (f.exists()) {
    			// load settings into member variables
    			FileInputStream fis = new FileInputStream(f);
    			NodeSettingsRO config = NodeSettings.loadFromXML(fis);
    			fis.close();


		        m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");

    			for (int viewNum=0;viewNum<0;viewNum++) {
        			Config subConfig = config.getConfig("view_"+viewNum);
        			this.viewText[viewNum] = subConfig.getString("view");
        			this.beforeViewText[viewNum] = subConfig.getString("bview");
        			this.afterViewText[viewNum] = subConfig.getString("aview");
        			this.viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
    			}
	    	}
    	} catch (InvalidSettingsException ise) {

    		final IOException ioe = new IOException(ise.getMessage());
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

    	// Writes the status text and the four status flags under the root "Minimization_internal";
    	// loadInternals reads them back by the same keys.
    	Config config = new NodeSettings("Minimization_internal");
    	config.addString("status_setting",m_status);
        config.addBoolean("isrunning_setting",m_isRunning);
        config.addBoolean("iscanceled_setting",m_isCanceled);
        config.addBoolean("iscomplete_setting",m_isComplete);
        config.addBoolean("iserror_setting",m_isError);
    	for (int viewNum=0;viewNum<0;viewNum++) {
        	// view text
        	Config subConfig = config.addConfig("view_"+viewNum);
        	if (viewText[viewNum]!=null) {
        		viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf((char)12),"");
        		subConfig.addString("view", viewText[viewNum]);
        	} else {
        		subConfig.addString("view", "");
        	}
        	subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
        	if (beforeViewText[viewNum]!=null) {
        		subConfig.addString("bview", beforeViewText[viewNum]);
        	} else {
        		subConfig.addString("bview", "");
        	}
        	if (afterViewText[viewNum]!=null) {
        		subConfig.addString("aview", afterViewText[viewNum]);
        	} else {
        		subConfig.addString("aview", "");
        	}
    	}
    	Config settingsConfig = config;
    	// The same file name that loadInternals looks for.
    	File f = new File(nodeInternDir, "internalData.xml");
     	FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);

    }

}
