/*
 * Runs an external active-site alignment utility on a table of molecular structures inside a KNIME
 * node and returns two tables: the structures read back from the tool's output file on port 0, and
 * one row per CSV line with Reference, Mobile, RMSD_before and RMSD_after on port 1. execute
 * writes the chosen input column to temp files, builds one command-line string, and starts two
 * threads: one runs and waits for the process, and one copies its stderr into view 0. It joins
 * both before reading any output. Per-view and per-process state lives in one-element arrays
 * shared with the MAEFileUtils helpers and those threads. configure builds the same two table
 * specs without running anything, and the settings and internals methods persist the options, the
 * status flags and the view text.
 */
package com.draralin.knime.node.alignactivesites;

import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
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
import org.knime.core.util.ThreadUtils;

public class AlignActiveSitesNodeModel extends SchroNodeModel {

	/**
	 * Set to this in the constructor; inside the anonymous thread classes plain this would be the
	 * thread, so the node model is handed to the helpers through this field.
	 */
	AlignActiveSitesNodeModel thisObj = null;
	static String nodeName = "AlignActiveSites";
	
    /**
     * Formats the current time as hour:minute:second month.day.year for the log line written
     * before the process starts; if building or using that pattern throws, it falls back to the
     * locale's short-date, long-time format.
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
	 * One slot per executable, and there is only executable 0; execute resets it to null, and the
	 * exec thread fills it right after launch so the view helpers and clearProc/reloadProc can
	 * reach the running process.
	 */
	Process[] procs = new Process[1];
	/**
	 * The three Windows launch-mode flags are all set false below, so on Windows the final branch
	 * in the exec thread (wrapping the command in run.bat) is the one taken.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	{
		useWinRun[0] = false;
		useWinSh[0] = false;
		useWinNothing[0] = false;
	}
	/**
	 * Set true and passed to every MAEFileUtils view helper along with the other per-view arrays.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	
	{
		executableHasViewThatReadsFromStream[0] = true;
	}
	
	/**
	 * The index of the executable whose stream view 0 shows; execute sets it to 0. The add-to-view
	 * arrays have length zero, so every loop over them runs zero times.
	 */
	int[] viewStreamFromExec = new int[1];
	int[] addToViewStreamFromExec = new int[0];
	
	//                                     0 is not a stream
	//                                     1 is stdout
	//                                     2 is stderr
	//                                     3 is stdout or stderr
	int[] viewStream = new int[1];
	
	/**
	 * Zero-length because this node has no add-to views; they are still passed to the helpers,
	 * which take them as parameters.
	 */
	int[] addToViewStream = new int[0];
	int[] addToViewStreamViewNumber = new int[0];
	boolean[] viewIsStream = new boolean[1];
	boolean[] addToViewIsStream = new boolean[0];

	/**
	 * Reset to null for each view at the start of execute, since view 0 shows a process stream
	 * rather than a file.
	 */
	File[] viewFiles = new File[1];
	File[] addToViewFiles = new File[0];
	
	/**
	 * Delegates clearing process procNum's view data to MAEFileUtils.clearProc with all the
	 * per-view arrays, and refreshes the views only when the helper reports that something
	 * changed.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(
			viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText,
			addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
			execISout, execISerr, logger, procNum);

		if (shouldNotify) {
	    	    notifyViews(this);
		}
	}

	/**
	 * Delegates to MAEFileUtils.reloadProc with the same per-view arrays plus the before/after
	 * texts and procs; unlike clearProc it does not notify the views itself.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(
			viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream,
			addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream,
			addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles,
			executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}	




   	/**
   	 * Passed to validateSpecs in configure to decide which input column types are accepted.
   	 */
   	static String[] m_allowedInputTypes = new String[]{"Maestro", "Pdb"};
	static String[] m_allowedOutputTypes = new String[]{"Maestro", "Pdb"};
    static String CFG_COLUMN_NAME = "column_name";

	/**
	 * The chosen structure column; when the table has no column of this name, both execute and
	 * configure fall back to column 0.
	 */
	String m_columnName = "";
	/**
	 * Despite its name this holds the temp input file's name, for example
	 * AlignActiveSites_in_123.pdb; the part before the last dot is the prefix for the per-row pdb
	 * files, the output file, the CSV and the temp-file cleanup.
	 */
	String m_fn_columnName = "";
	/**
	 * Wrapped in a one-element array and passed as the output column structure for port 0 to
	 * createDataTableSpec and prepareOutput.
	 */
	String m_outputColumnStruct = "Output replaces Input";
	String m_outputType = "Maestro";
	boolean m_useOutputColumnName = false;
	String m_outputColumnName = "";
	/**
	 * With one structure output port, arrays sized m_numOutports+1 hold two entries: index 0 for
	 * the structure table and index 1 for the CSV table.
	 */
	int m_numInports=1;
	int m_numOutports=1;
    static String CFG_CUTOFF = "cutoff";
	/**
	 * Cutoff and distance are kept as strings and appended unchanged to the command line as
	 * -cutoff and -dist, so "5" becomes " -cutoff 5 ".
	 */
	public String m_cutoff = "5";
    static String CFG_DISTANCE = "distance";
	public String m_distance = "5";
    static String CFG_RESIDUES = "residues";
	/**
	 * Appended as -res only when it is not blank after trimming.
	 */
	public String m_residues = "";
    static String CFG_PREALIGNED = "prealigned";
	/**
	 * When true, adds the -p flag to the command line; it is read from settings only when present.
	 */
	boolean m_prealigned = false;

	public static NodeLogger logger = NodeLogger.getLogger(AlignActiveSitesNodeModel.class);
	
	/**
	 * False for view 0; passed to logViewsOnError on the error paths together with the view text.
	 */
	public boolean[] viewShouldLogOnError = new boolean[1];
	
	public boolean[] viewTextIsHTML = new boolean[1];
	
	public String[] beforeViewText = new String[1];
	public String[] viewText = new String[1];
	public String[] afterViewText = new String[1];

	/**
	 * Set only when execute reaches its successful end.
	 */
	public long m_endOfExecutionTime = 0;

	{
		// Runs over the single view; the arrays hold one entry because the node has one view.
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}
	}
	
	
	/**
	 * Streams the view helpers read for view 0; execute sets them to null before the run and
	 * closes them after the output is built or on cancel.
	 */
	public InputStream[] viewFilesIS = new InputStream[1];
	public InputStream[] viewFilesIS2 = new InputStream[1];
	
	public InputStream[] addToViewFilesIS = new InputStream[0];
	public InputStream[] addToViewFilesIS2 = new InputStream[0];
	
	/**
	 * The process's stdout and stderr streams as held by the view helpers; they are closed
	 * together with the view file streams.
	 */
	public InputStream[] execISout = new InputStream[1];
	public InputStream[] execISerr = new InputStream[1];
	
	/**
	 * Holds the view-update thread while it exists; the error paths join it if it is still alive,
	 * and execute clears it after the normal join.
	 */
	Thread[] m_thread = new Thread[1];
	{
		m_thread[0] = null;
	}
	/**
	 * The exec thread stores the finished process here only after waitFor returns and the run was
	 * not canceled; execute clears it again after both threads have been joined.
	 */
	public Process[] m_procArr = new Process[1];
	{
		m_procArr[0] = null;
	}
	
    protected AlignActiveSitesNodeModel() {
        // One input port and two output ports, matching the two specs that configure returns.
        super(1, 2);
		thisObj = this;
    }
    
    @SuppressWarnings("unchecked")
	protected BufferedDataTable[] execute(BufferedDataTable[] inData, ExecutionContext exec) throws Exception {
	
		// One map per input port; the one for port 0 is passed to writeTypeToFileFromColumn when
		// the input is not pdb.
		HashMap[] smilesColToMolCol = new HashMap[1];
		for (int inport = 0; inport < 1; inport++) {
		    smilesColToMolCol[inport] = new HashMap();
		}
		// Clears the inherited job-id list so that no ids from an earlier run remain.
		allJobIdsToWaitFor.removeAllElements();
	
		// Files collected here are deleted by clearFiles when the delete.temp preference is on;
		// readers collected below are closed by clearReaders on each exit path that reaches it.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();
		
		// the license must be set to run the node
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}
		
		
		// setup the temporary directory
		// check that the user has assigned a temporary directory
		String tmpDirPath = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		// The temp directory must exist and be a directory, because input files are written there,
		// the process runs with it as its working directory, and the output and CSV are read from
		// it.
		File tmpDirFile = new File(tmpDirPath);
		if ((!tmpDirFile.exists()) || (!tmpDirFile.isDirectory())) {
			throw new Exception("Temporary Directory '" + tmpDirPath + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		
		// Clears the previous run's view text so the view shows only this run's output.
		for (int viewNum = 0; viewNum < 1; viewNum++) {
			beforeViewText[viewNum] = "";
			viewText[viewNum] = "";
			afterViewText[viewNum] = "";
			viewTextIsHTML[viewNum] = false;
		}
		
		///////////////////////////////////////////////////////////////////////
		// setup the variables
		String draralinVar = MAEFileUtils.getenv("DRARALIN");
		// Without DRARALIN the utility path cannot be built; the status is set to Error and the
		// views are notified before throwing, so the view shows the failure.
		if (draralinVar  == null) {
			FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";

			notifyViews(this);
			throw(e);
		}
		// The separator is appended once so the utility path below can be concatenated directly.
		draralinVar += MAEFileUtils.separator;

		// Counts rows, not non-missing cells, so a table with one row fails here, while two rows
		// with one missing cell pass this check. Before throwing, any view thread still alive from
		// an earlier run is joined.
		if (inData[0].getRowCount() <= 1)
		{
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			// check for DRARALIN_KNIME_SCRIPTS
			JobHostManager.checkScriptsVariable(logger);
			
			// wait for the execThread to return
			if ((m_thread[0] != null) && (m_thread[0].isAlive())) {
		    	    m_thread[0].join();
			}
			notifyViews(this);
	    	    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	    	    
			String errorMsg = "Align Active Sites node needs more than 1 molecule as input";
			throw new Exception(errorMsg);
		}
		
		// Kept for helpers that report progress and check for cancellation; reset to null at the
		// successful end.
		m_exec = exec;


		// Each array has one entry per output table; hasAllErrors starts true and is set to false
		// on the first CSV row that had no error.
		String cmdlines[] = new String[1];
		boolean[] hasErrors = new boolean[2];
		boolean[] hasAllErrors = new boolean[2];
		boolean[] hasErrorsForLine = new boolean[2];
		
		for (int outport = 0; outport < 2; outport++) {
			hasErrors[outport] = false;
			hasAllErrors[outport] = true;
			hasErrorsForLine[outport] = false;
		}

		for (int procnum = 0; procnum < 1; procnum++) {
			procs[procnum] = null;
		}
		// end initialization variables
		
		
		for (int viewnum = 0; viewnum < 1; viewnum++) {
			viewStreamFromExec[viewnum] = 0;
			viewStream[viewnum] = 0;
			viewIsStream[viewnum] = false;
			viewFiles[viewnum] = null;
		}

		// there are no add-to views
		for (int viewnum = 0; viewnum < 0; viewnum++) {
			addToViewStreamFromExec[viewnum] = 0;
			addToViewStream[viewnum] = 0;
			addToViewStreamViewNumber[viewnum] = 0;
			addToViewFiles[viewnum] = null;
			addToViewIsStream[viewnum] = false;
		}

		// build the command line for executable 0
    	cmdlines[0] = "";
    	// The command starts with the utility under DRARALIN/utilities and the fixed -NOJOBID
    	// -WAIT flags; the whole command stays a single string that later steps append to.
    	cmdlines[0] += draralinVar + "utilities" + MAEFileUtils.separator + "align_binding_sites -NOJOBID -WAIT ";
    		
	
		// determine the input type from the selected column
		int columnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
		if (columnIndex < 0) {
			columnIndex = 0;
		}

		// The column's data type decides the file extension and the type enum used to write cells,
		// and the extension decides between the per-row pdb branch and the single-file branch.
		TypeObject inTypeObj = TypeObject.get(inData[0].getDataTableSpec().getColumnSpec(columnIndex).getType());
		String inExt = inTypeObj.getExt();
		NodeUtils.TypeEnum inTypeEnum = inTypeObj.getTypeEnum();

		File inputFile = null;

		// Created in the temp directory with the AlignActiveSites_in_ prefix and the input
		// extension; its name becomes m_fn_columnName.
		inputFile = File.createTempFile("AlignActiveSites_in_", inExt, tmpDirFile);
		inputFile.deleteOnExit();
		allTempFiles.add(inputFile);
		
		// createTempFile either returns a file or throws, so the name branch is the one that runs
		// here.
		m_fn_columnName = (inputFile == null) ? "" : inputFile.getName();

		long inputStartTime = System.currentTimeMillis();
		
	    HashMap<String, String> keyToTitle = null;

		logger.info("Preparing input file '" + inputFile.getAbsolutePath() + "'");
		
		Vector<String> input_files = new Vector<String>();
		// For pdb input each non-missing cell gets its own file: the first goes into the temp file
		// just created (P.pdb), and later ones go to P_1.pdb, P_2.pdb and so on in the temp
		// directory. Only names are kept because the process runs in that directory, and
		// keyToTitle stays null on this branch.
		if (inExt.equals(".pdb")){
			// in this case we are going to break the pdbs into individual files for the script to run.
			String file_prefix = MAEFileUtils.substringUntilLast(m_fn_columnName, ".");
			
			int count = 0;
			RowIterator ri = inData[0].iterator();
			while (ri.hasNext()) {
	            DataRow dr = ri.next();
				
	            DataCell cell = dr.getCell(columnIndex);
	            
	            // A missing cell is skipped before count is incremented, so the file numbers stay
	            // contiguous over the cells that were written.
	            if (cell.isMissing()) {
	            	continue;
	            }
	            
	            if (count == 0){
	            	MAEFileUtils.writeInputFileForCell(inputFile, inTypeEnum, cell, -1, -1, null);
	            	input_files.add(m_fn_columnName);
	            	count ++;
	            }
	            else {
	            	// Built with new File rather than createTempFile, so these files are not
	            	// marked deleteOnExit; they are removed through allTempFiles or the prefix
	            	// cleanup.
	            	File in_file = new File(tmpDirPath + MAEFileUtils.separator + file_prefix + "_" + count + inExt);
	            	allTempFiles.add(in_file);
					
					MAEFileUtils.writeInputFileForCell(in_file, inTypeEnum, cell, -1, -1, null);
					input_files.add(in_file.getName());
					count ++;
	            }
		    

			}
		} else {
			// default run mode which treats everything as a single file.
			keyToTitle = new HashMap<String, String>();
	
				// All rows go into the one temp file; keyToTitle is filled by this call and later
				// passed to prepareOutput when the structures are read back.
				MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0], columnIndex,
					keyToTitle, true, m_exec, smilesColToMolCol[0], m_columnName);
	
			}

	    logger.info("Finished preparing file time " + ((System.currentTimeMillis() - inputStartTime) / 1000.0) + " seconds");
	
	    	// For pdb input every file name is appended, for example " P.pdb  P_1.pdb  P_2.pdb ";
	    	// otherwise the single input file name is appended.
	    	if (inExt.equals(".pdb")){

	    		for (int i=0; i < input_files.size(); i++){
	    			cmdlines[0] += " " + input_files.get(i) + " ";
	    		}
	    	} else {

	    cmdlines[0] = cmdlines[0] + "  " + m_fn_columnName;
	    	}

		    cmdlines[0] += " -cutoff " + m_cutoff + " ";
		    cmdlines[0] += " -dist " + m_distance + " ";

		    if(! m_residues.trim().isEmpty()) {
		    	cmdlines[0] += " -res " + m_residues + " ";
		    }

		    if (m_prealigned){
		    	cmdlines[0] += " -p ";
		    }

			// The output name is the input prefix plus "-out" plus the extension of the chosen
			// output type; it is relative, so the tool writes it into the working temp directory,
			// and prepareOutput reads it from there.
			String output_filename = MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + 
							 "-out" + TypeObject.get(m_outputType).getExt();

	
			cmdlines[0] = cmdlines[0] + " -o " + output_filename;

	
		// Carries an IOException or InterruptedException from the exec thread to the main thread,
		// which rethrows it after both threads have been joined.
		Exception[] execError = new Exception[1];
		// Runs the process and blocks until it exits, so execute itself waits only through join.
		Thread execThread = new ThreadUtils.ThreadWithContext() {
			public void runWithContext() {
				try {
					Process proc = null;
					long execStartTime = System.currentTimeMillis();
					logger.info(AlignActiveSitesNodeModel.getDateString() + ": Running cmdline[0]='=" + cmdlines[0] + "'");
					
					// Starts as a one-element array holding the whole command; the Windows
					// branches rewrite that element or replace the array.
					String[] execArgs = new String[1];
	
					execArgs[0] = cmdlines[0];
					
					if (MAEFileUtils.isWindows) {

						if (useWinRun[0]) {

							// Drops everything up to and including the first "run ", so "x run y"
							// becomes "y", before the command is wrapped in winrun.bat.
							if (execArgs[execArgs.length-1].indexOf("run ") >= 0) {
								execArgs[execArgs.length-1] = execArgs[execArgs.length-1].substring(execArgs[execArgs.length-1].indexOf("run ") + 4);
							}
							
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
							
							
							// The single remaining element is the quoted winrun.bat path under
							// DRARALIN_KNIME_SCRIPTS followed by the command; the batch and script
							// files are first copied there if they are absent.
							execArgs = new String[] {"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " + execArgs[execArgs.length-1]};

						} else if (useWinNothing[0]) {
							execArgs[execArgs.length-1] = execArgs[execArgs.length-1];
							
							execArgs = new String[] {execArgs[execArgs.length-1]};
							
						} else if (useWinSh[0]) {

						// The converted command is written into a temp .sh file in the temp
						// directory, which is then run as sh "<path>".
						File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDirFile);
						allTempFiles.add(inFile);
	
							FileWriter fw = new FileWriter(inFile);
							
							fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length-1]));
							
							fw.close();
							
							execArgs[execArgs.length-1] = "sh \"" + inFile.getAbsolutePath() + "\"";

						} else {
							// Converts the file names in the command and wraps it with run.bat
							// from DRARALIN_KNIME_SCRIPTS, which is copied there if it is absent.
							execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
							
							execArgs = new String[] {"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArgs[execArgs.length-1]};
						}
						
						logger.info("WINDOWS: '" + execArgs[execArgs.length-1] + "'");
					}
					
					
					// A single element goes through MAEFileUtils.exec as one string, while a
					// longer array would go through Runtime.exec; both use the temp directory as
					// the working directory so the relative file names resolve.
					if (execArgs.length == 1) {
						proc = MAEFileUtils.exec(execArgs[0], null, tmpDirFile);
					} else {
						proc = Runtime.getRuntime().exec(execArgs, null, tmpDirFile);
					}
					// Published before waiting so the view thread and clearProc/reloadProc can see
					// the running process.
					procs[0] = proc;
	
					// The exit value is not read here; failure shows up later as a missing CSV or
					// as no output rows.
					proc.waitFor();
	
					// if canceled exit
					if (m_isCanceled) {
						return;
					}


						logger.info("Completed time " + ((System.currentTimeMillis() - execStartTime) / 1000.0) + " seconds");

														
					// The finished process is stored for waitForExecThreadAndUpdateViews, which
					// receives m_procArr together with this thread.
					m_procArr[0] = proc;
					
				} catch (IOException ioe) {
					execError[0] = ioe;
					ioe.printStackTrace();
				}
				catch (InterruptedException ie) {
					execError[0] = ie;
					ie.printStackTrace();
				}
			}
		};


		/////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////
		
		viewIsStream[0] = true;
	//                                     0 is not a stream
	//                                     1 is stdout
	//                                     2 is stderr
	//                                     3 is stdout or stderr
	//                                     for view 0 the default is stderr
	viewStream[0] = 2;
		// Together with viewStream[0] = 2 above, view 0 shows the stderr of executable 0.
		viewStreamFromExec[0] = 0;

		// setup output text
		for (int i = 0; i < 1; i++) {
			viewText[i] = "";
		}
		
		// setup the input files for the view panels
	
		for (int i = 0; i < 1; i++) {
			viewFilesIS[i] = null;
			viewFilesIS2[i] = null;
		}
	
		for (int i = 0; i < 0; i++) {
			addToViewFilesIS[i] = null;
			addToViewFilesIS2[i] = null;
		}
	
		// The Running status is set and the views are notified before either thread starts, so the
		// view shows the node as running while the process runs.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);
		
		// The exec thread starts first, because the view thread waits on it.
		execThread.start();
		
		// The inherited stop flag is set false before the view thread starts, since that thread
		// receives this array.
		m_stopThread[0] = false;
		
		// Copies the selected process stream into view 0 until the exec thread ends; it is given
		// this node through thisObj so it can refresh the views.
		m_thread[0] = new ThreadUtils.ThreadWithContext() {
			public void runWithContext() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread,
					viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML,
					viewStreamFromExec, beforeViewText, afterViewText, procs,
	    	    			addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream,
	   	 			addToViewStreamViewNumber, execISout, execISerr,
					executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec,
					viewText, logger, thisObj, m_stopThread, m_thread, tmpDirFile);
			}
		};
	
		m_procArr[0] = null;
		
		m_thread[0].start();
		
		try {
			// Anything thrown while joining is ignored; errors from the process itself come
			// through execError.
			execThread.join();
		} catch (Throwable e) {
			
		}
		
		// wait for the view update thread to return
		if (m_thread[0] != null) {
	    	    // The view thread is joined after the exec thread so the view text is complete
	    	    // before the final refresh and the output checks.
	    	    m_thread[0].join();
		}
	
		m_thread[0] = null;
		m_procArr[0] = null;

	
		// A final view refresh with all the per-view arrays, run after both threads have finished.
		MAEFileUtils.checkAndUpdateViews(
			thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
			viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS,
			addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText,
			afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
			execISout, execISerr, procs);
		
		// if canceled exit
		if (m_isCanceled) {

			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
				execISout, execISerr);
	
			
			if (DraralinUIPlugin
					.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDirFile);
	
				// clear the files that were created in writing the input
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
		
			throw(new Exception("Canceled"));
		}
	
		// Rethrows the exec thread's IOException or InterruptedException after setting the error
		// status and logging the view text.
		if (execError[0] != null) {
			setStatus(Status.ERROR);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw execError[0];
		}
	
		Vector[] output_columns = new Vector[m_numOutports];
		
		Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();

		// An empty output column name is replaced by the output type's default name; the field
		// keeps it, so saveSettingsTo stores it afterwards.
		if (m_outputColumnName.isEmpty()){
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}	
				
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);

		// Records the selected input column's index on the output column description that is
		// passed to createDataTableSpec and prepareOutput.
		col.replace_input_col = columnIndex;
			column_Vect.add(col);
			
		output_columns[0] = column_Vect;

		String[][] m_outputFileNames = new String[m_numOutports][1];

		// Port 0 reads back the single file the tool wrote under -o.
		m_outputFileNames[0][0] = output_filename;
		
		
		/////////////////////////////////////////////////////////////////////////
		// the output portion of the execute 
		
		String[] outColStruct = new String[]{m_outputColumnStruct};

		// create the dataTableSpec
		boolean[] redoDataTableSpec = new boolean[m_numOutports+1];
		// Index 0 holds the structure table built by createDataTableSpec and prepareOutput; index
		// 1 holds the CSV table whose columns are added just below.
		BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports+1];
		Vector[] dataColumnSpecCreators = new Vector[m_numOutports+1];
		for (int i = 0; i < m_numOutports+1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}
	
		NodeUtils.createDataTableSpec(inData, m_numOutports, output_columns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);
	
	       	       	// These four columns match the ones configure adds, so the executed table fits
	       	       	// the configured spec; each CSV line is parsed into them in this order.
	       	       	dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Reference", StringCell.TYPE));
	       	       	dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Mobile", StringCell.TYPE));
	       	       	dataColumnSpecCreators[1].add(new DataColumnSpecCreator("RMSD_before", DoubleCell.TYPE));
	       	       	dataColumnSpecCreators[1].add(new DataColumnSpecCreator("RMSD_after", DoubleCell.TYPE));
	

		BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports+1];

		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports+1][];
	

		
		// Builds one container and column-spec array for each of the two tables.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		
		logger.info("Preparing output");
	
		String[][][] fil = null;

		try {
			int outport = 0;
	
				// Reads the tool's output structure file into container 0; hasErrorsForLine is
				// shared with this call.
				NodeUtils.prepareOutput(
					inData, allColumnSpecs, dataColumnSpecCreators, redoDataTableSpec, false,
					outport, output_columns, outColStruct, m_outputFileNames, fil, tmpDirFile, allTempReaders,
					allTempFiles, m_thread, exec, keyToTitle, false, logger, viewShouldLogOnError,
					viewText, hasErrorsForLine, bdc);
		} catch (OutOfMemoryError omex) {
		   	    	// An OutOfMemoryError sets the error status, runs the cancel hook and is
		   	    	// rethrown as is.
		   	    	logger.error("OutOfMemoryError: Message='" + 
	    			omex.getMessage() + "'");

			setStatus(Status.ERROR);
			beforeCanceledException();
		
			throw omex;
		} catch (CanceledExecutionException ceex) {
		   	    	// A cancel during output preparation is turned into a plain
		   	    	// Exception("Canceled") after the status and views are updated.
		   	    	logger.error("CanceledExecutionException: Message='" + 
	    			ceex.getMessage() + "'");
	
	
			m_isRunning = false;
			m_status = "Canceled";
			m_isCanceled = true;

			notifyViews(this);

			beforeCanceledException();

			throw(new Exception("Canceled"));
		} catch (Exception ex) {
		   	    	// Any other exception sets the error status, runs the cancel hook and is
		   	    	// rethrown unchanged.
		   	    	logger.error("Exception: Message='" + 
	    			ex.getMessage() + "'");
	
	
			setStatus(Status.ERROR);

			beforeCanceledException();

			throw ex;
		}
	
	
		logger.info("Preparing output for outPort: 1");
		long outputStartTime = System.currentTimeMillis();
		
		BufferedReader br = null;
		ByteCountingStream bcs = null;
		// The tool's table is expected at <temp dir>/<prefix>.csv, for example P.csv for input
		// P.pdb.
		File csvfile = new File(tmpDirFile + MAEFileUtils.separator + 
                                MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".csv");

		
		// A missing CSV is an error; any view thread still alive is joined so the view text is
		// complete before it is logged and the exception is thrown.
		if (! csvfile.exists()) {
			// check for DRARALIN_KNIME_SCRIPTS
			JobHostManager.checkScriptsVariable(logger);
			
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			
			// wait for the view update thread to return
			if ((m_thread[0] != null) && (m_thread[0].isAlive())) {
		    	    m_thread[0].join();
			}
			
			notifyViews(this);
			
	    	    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	    	    
			throw(new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".csv" + "' not found"));
		} 
			// The reader is registered in allTempReaders so that clearReaders closes it on the
			// cancel, no-output and success paths.
			bcs = new ByteCountingStream(new FileInputStream(csvfile));
		br = new BufferedReader(new InputStreamReader(bcs));
	
		allTempReaders.add(br);

		// read the header
		br.readLine();

		////////////////////////////////
		// create the rows
		////////////////////////////////
		boolean continueToNextRow = true;
		boolean anyOutput = false;
		int colID = 0;
		int rowID = 0;
		RowIterator keyRowIterator = null;
		// Row keys are Row0, Row1, and so on; this set keeps them unique within the CSV table.
		HashSet<String> allRowKeys = new HashSet<String>();
		if (inData.length > 0) {
			keyRowIterator = inData[0].iterator();
		}
		
		
		while (continueToNextRow) {
		
			DataRow keyDataRow = null;
			
			hasErrorsForLine[1] = false;
			
			if ((keyRowIterator != null) && (keyRowIterator.hasNext())) {
				keyDataRow = keyRowIterator.next();
			}
			
			// If the key is already used, rowID is stepped forward until a free key is found. For
			// example, after Row0 and Row1 have been added with rowID now 2, Row2 is free and is
			// used.
			RowKey rk = new RowKey("Row" + rowID);
		
			while (allRowKeys.contains(rk.toString())) {
				rowID++;
		
		    	    rk = new RowKey("Row" + rowID);
			}
			allRowKeys.add(rk.toString());
		
			
			
			Vector allDataCells = new Vector();
		
			boolean readDataLine = false;
			String dataLine = "";
		
			try {
			    // A blank line skips the rest of this pass after its key was already reserved, so
			    // the next line's key moves on. For example, a blank line after Row1 reserves
			    // Row2, and the next data line becomes Row3.
			    dataLine = br.readLine();
				if (dataLine != null && dataLine.trim().isEmpty())
				{
					continue;
				}
			    readDataLine = (dataLine != null);
			} catch (Exception readEx) {
			    readDataLine = false;
			}
			
			boolean[] continueToNextRowFlag = new boolean[] {continueToNextRow};
			// Parses the line at the comma into as many cells as port 1 has columns, using their
			// specs; it returns the updated anyOutput and reports through the one-element array
			// whether to keep reading.
			anyOutput = MAEFileUtils.fillOneCSVRowFromString(
				readDataLine, dataLine, false, br, true, allDataCells, 
				dataColumnSpecCreators[1].size(),
				"," , allColumnSpecs[1], hasErrorsForLine,
				1, continueToNextRowFlag, anyOutput,
				m_thread, logger, viewShouldLogOnError,
				viewText);

			continueToNextRow = continueToNextRowFlag[0];
			
			// check for cancellation
			boolean isCan = false;	
			// Cancellation is checked once per CSV line; a cancel updates the status, closes the
			// readers and throws "Canceled".
			try {
				exec.checkCanceled();
			} catch (CanceledExecutionException cee) {
				isCan = true;
			}
	
		    	if (isCan) {
	    				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled = true;

			    	notifyViews(this);

				beforeCanceledException();
		 	
				MAEFileUtils.clearReaders(allTempReaders);
	    	    	throw(new Exception("Canceled"));
		    	}
			
			// A row is added only while parsing says to continue; the cells are copied from the
			// Vector in insertion order, matching the four column specs.
			if (continueToNextRow) {
				anyOutput = true;
				DataCell[] dc = new DataCell[allDataCells.size()];
				Enumeration en;
				int q = 0;
				for (en = allDataCells.elements(); en.hasMoreElements(); ) {
		    	dc[q] = (DataCell) en.nextElement();
					q++;
		}
	
		
	
				DataRow row = (DataRow) new DefaultRow(rk, dc);
	
				bdc[1].addRowToTable(row);
			   	rowID++;
	
				// hasErrors becomes true if any row had an error, and hasAllErrors stays true only
				// while every row so far had one.
				if (hasErrorsForLine[1]) {
					hasErrors[1] = true;
				}
				
			    	if (hasAllErrors[1]) {
				    	if (! hasErrorsForLine[1]) {
				    		hasAllErrors[1] = false;
				   	}
				}
				
			
			}
		}



	   	// No parsed row at all counts as failure even if the CSV exists; the view thread is
	   	// joined, the view text is logged and the readers are closed before throwing.
	   	if (! anyOutput) {

	    		// check for DRARALIN_KNIME_SCRIPTS
					JobHostManager.checkScriptsVariable(logger);
			
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			// wait for the view update thread to return
			if ((m_thread[0] != null) && (m_thread[0].isAlive())) {
		    	    m_thread[0].join();
			}
			notifyViews(this);

	    	    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	    	    
			MAEFileUtils.clearReaders(allTempReaders);
			throw(new Exception("Output files not found."));
		}	   	
		
		
		
			logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - outputStartTime) / 1000.0) + " seconds");

		// Turns the two filled containers into the returned tables, using redoDataTableSpec and
		// the spec creators.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec,
			allColumnSpecs, dataColumnSpecCreators, exec);
		
		
		// Same cleanup as the cancel path: readers and view streams are closed first, then the
		// prefix-matched and tracked temp files are deleted when delete.temp is on.
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
			execISout, execISerr);
		if (DraralinUIPlugin
				.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDirFile);
	
			// clear the files that were created in writing the input
			MAEFileUtils.clearFiles(allTempFiles);
		}
		
	   	
	   		exec.setProgress(1.0, "Finished");
	
		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);

		// Cleared so the stored execution context does not outlive this run.
		m_exec = null;

		m_endOfExecutionTime = System.currentTimeMillis();
		
		return outputBT;
    }
    
    /**
     * Empty, so reset leaves the view text and status flags in place.
     */
    protected void reset() {
    }
    
    /**
     * Validates or picks the input column against the allowed input types, then builds the same
     * two specs as execute: the structure spec for port 0 and the four fixed CSV columns for port
     * 1.
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        int inport = 0;
        m_columnName = validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);

	int columnIndex = inSpecs[inport].findColumnIndex(thisObj.m_columnName);
		if (columnIndex < 0) {
			columnIndex = 0;
		}

		Vector[] output_columns = new Vector[m_numOutports];
		
		Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();

		if (m_outputColumnName.isEmpty()){
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}	
				
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);

		col.replace_input_col = columnIndex;
		column_Vect.add(col);
			
		output_columns[0] = column_Vect;

	
		String[] outColStruct = new String[]{m_outputColumnStruct};
		
		// create the dataTableSpec
		boolean[] redoDataTableSpec = new boolean[m_numOutports+1];
		Vector[] dataColumnSpecCreators = new Vector[m_numOutports+1];
		for (int i = 0; i < m_numOutports+1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}

		NodeUtils.createDataTableSpec(inSpecs[inport], 0, output_columns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);

       	       	dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Reference", StringCell.TYPE));
       	       	dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Mobile", StringCell.TYPE));
       	       	dataColumnSpecCreators[1].add(new DataColumnSpecCreator("RMSD_before", DoubleCell.TYPE));
       	       	dataColumnSpecCreators[1].add(new DataColumnSpecCreator("RMSD_after", DoubleCell.TYPE));

	
		
		
		
		DataTableSpec[] dts = new DataTableSpec[m_numOutports+1];

		DataColumnSpecCreator dcsc = null;
	
		// Each port's spec creators are turned into column specs in insertion order and wrapped in
		// a DataTableSpec.
		for (int outport = 0; outport < m_numOutports+1; outport++) {

			DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport].size()];
			int j = 0;
			for (Enumeration en = dataColumnSpecCreators[outport].elements(); en.hasMoreElements(); ) {
		    		dcsc = (DataColumnSpecCreator) en.nextElement();
		    		allDataColumnSpecsForTable[j] = dcsc.createSpec();
					j++;
			}
			dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);
		    	
		}
	
        return dts;
    }
    
    /**
     * Stores the options and the bundle version; the view text and status flags are not written
     * here but in saveInternals.
     */
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);
        settings.addString(CFG_CUTOFF, m_cutoff);
        settings.addString(CFG_DISTANCE, m_distance);
        settings.addString(CFG_RESIDUES, m_residues);
        settings.addBoolean(CFG_PREALIGNED, m_prealigned);
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }
    
    /**
     * The stored version is only compared with the current one and logged. The column name, output
     * settings and prealigned flag are optional, and a failure inside the output block leaves the
     * later keys in that block unread. Cutoff, distance and residues are required and throw when
     * absent.
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

   		String loadedVersionString = "";
   		try {
  			loadedVersionString = settings.getString("draralin_plugin_version");
  		} catch (Exception e) {}
  		
  		try {

   			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
   	   		
   	   		if ((loadedVersionString == null) || (loadedVersionString.toString().trim().length() == 0)) {
   	   	   		logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
   	   		} else {
   	   	   		if (! currentVersionString.equals(loadedVersionString)) {
   	   	   	   		logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
   	   	   		}
   	   		}
  		} catch (Exception e) {}
  		
  		
		
		try {
	        m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception e) {}
		
		// the output settings are optional
		try {
	        m_outputColumnStruct = settings.getString("output_column_struct");
	        m_outputType = settings.getString("output_type");
	        m_useOutputColumnName = settings.getBoolean("use_output_column_name");
        		m_outputColumnName = settings.getString("output_column_name");
		} catch (Exception e) {}
        m_cutoff = settings.getString(CFG_CUTOFF);
        m_distance = settings.getString(CFG_DISTANCE);
        m_residues = settings.getString(CFG_RESIDUES);

	// the prealigned setting is optional
        try {
	        m_prealigned = settings.getBoolean(CFG_PREALIGNED);
		} catch (Exception e) {}
        
   		// saveSettingsTo writes none of these keys, so for settings it produced the first lookup
   		// throws, the catch swallows it, and the view text and flags keep their current values.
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
		} catch (InvalidSettingsException e) {
		}
    }
	
    /**
     * Mirrors loadValidatedSettingsFrom without assigning anything: only cutoff, distance and
     * residues are checked outside a try, so only they can make validation fail.
     */
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
   		String loadedVersionString = "";
   		try {
  			loadedVersionString = settings.getString("draralin_plugin_version");
  		} catch (Exception e) {}
  		
  		try {

   			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
   	   		
   	   		if ((loadedVersionString == null) || (loadedVersionString.toString().trim().length() == 0)) {
   	   	   		logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
   	   		} else {
   	   	   		if (! currentVersionString.equals(loadedVersionString)) {
   	   	   	   		logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
   	   	   		}
   	   		}
  			
  		} catch (Exception e) {}
  		
		
        try {
	     		settings.getString(CFG_COLUMN_NAME);
		} catch (Exception e) {}
		
		
		// the output settings are optional
		try {
	         settings.getString("output_column_struct");
	         settings.getString("output_type");
	         settings.getBoolean("use_output_column_name");
        	 settings.getString("output_column_name");
		} catch (Exception e) {}
        settings.getString(CFG_CUTOFF);
        settings.getString(CFG_DISTANCE);
        settings.getString(CFG_RESIDUES);
        
		// the prealigned setting is optional
		try {
	         settings.getBoolean(CFG_PREALIGNED);
		} catch (Exception e) {}
    }
	
	/**
	 * Restores the status flags and view 0's text from internalData.xml when that file exists; a
	 * missing key becomes an IOException whose cause is the original InvalidSettingsException.
	 */
	protected void loadInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		try {
			File f = new File(nodeInternDir, "internalData.xml");
    			if (f.exists()) {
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
			}
		 } catch (InvalidSettingsException e) {
				IOException ioe = new IOException(e.getMessage());
		 		ioe.initCause(e);
		 		throw ioe;
		 }
	}


    /**
     * Writes the status flags and a view_0 sub-config with the view, hview, bview and aview keys
     * that loadInternals reads; null texts are stored as empty strings.
     */
    protected void saveInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {

    			Config config = new NodeSettings("AlignActiveSites_internal");

    			config.addString("status_setting", m_status);
    			config.addBoolean("isrunning_setting", m_isRunning);
    			config.addBoolean("iscanceled_setting", m_isCanceled);
    			config.addBoolean("iscomplete_setting", m_isComplete);
    			config.addBoolean("iserror_setting", m_isError);

 			for (int viewNum = 0; viewNum < 1; viewNum++) {
 				Config subConfig = config.addConfig("view_" + viewNum);
 				
				if (viewText[viewNum] != null) {
					// Form-feed characters are removed from the view text, and the field itself is
					// updated as well as the saved copy.
					viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf((char) 12), "");
					subConfig.addString("view", viewText[viewNum]);
				} else {
					subConfig.addString("view", "");
				}

				subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

				if (beforeViewText[viewNum] != null) {
					subConfig.addString("bview", beforeViewText[viewNum]);
				} else {
					subConfig.addString("bview", "");
				}

				if (afterViewText[viewNum] != null) {
					subConfig.addString("aview", afterViewText[viewNum]);
				} else {
					subConfig.addString("aview", "");
				}
			}

			File f = new File(nodeInternDir, "internalData.xml");
			// The config is written as XML to internalData.xml in the node's internals directory,
			// the same file loadInternals reads.
			FileOutputStream fos = new FileOutputStream(f);
			config.saveToXML(fos);
	}
}
