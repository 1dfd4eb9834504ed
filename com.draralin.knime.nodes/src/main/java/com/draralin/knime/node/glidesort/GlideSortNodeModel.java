/*
 * Runs the external glide_sort utility over one Maestro column of a KNIME table and turns its
 * result back into a table. execute writes each non-missing structure to a temporary .mae file,
 * tagging it with its input row index, and builds the command line from the settings. It then
 * starts the command on one thread while a second thread, through MAEFileUtils, follows the
 * process and refreshes the node's views. Once both threads end, the output file is parsed one
 * structure at a time, and each structure is paired with its input row through the tag. configure
 * predicts the same output spec ahead of time, the settings methods persist the options, and the
 * internals methods persist the status flags and view texts.
 */
package com.draralin.knime.node.glidesort;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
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
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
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

/**
 * Node model whose per-view arrays are sized for one process and one view. They are shared by
 * execute, the two threads it starts and the MAEFileUtils helpers, which receive the arrays
 * themselves and so see each other's element updates.
 */
public class GlideSortNodeModel extends SchroNodeModel {

	/**
	 * Reference to this instance, used by the anonymous threads in execute and by configure to
	 * reach the current settings; it is set during construction.
	 */
	GlideSortNodeModel thisObj = null;
		
	// Node name
	static String nodeName = "GlideSort";
		
	/**
	 * Timestamp for log lines, in the pattern hour:minute:second then month.day.year; if building
	 * or applying that pattern throws, the locale's short-date, long-time format is used instead.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}
	
    /**
     * Sets up one view and one process slot: the view arrays have length 1 and every addToView
     * array has length 0, so loops over the latter in execute do nothing. All three Windows
     * wrapper flags start false, so on Windows execute takes its run.bat branch unless they are
     * changed. The setting defaults here are what a new node saves before its dialog is used.
     */
    protected GlideSortNodeModel() {            
    	super(1,1);
    	useWinRun[0] = false;
    	useWinSh[0] = false;
    	useWinNothing[0] = false;
    	executableHasViewThatReadsFromStream[0] = true;
    	// Default values for output
    	viewStreamFromExec = new int[1];
		addToViewStreamFromExec = new int[0];
		viewStream = new int[1];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[1];
		addToViewIsStream = new boolean[0];
        viewFiles = new File[1];
        addToViewFiles = new File[0];
    	thisObj = this;
    	
    	 // Initialize default values
    	m_columnName = "";
    	// Holds the temporary input file's name once execute runs, not a column name; the output
    	// file name and the temp-file cleanup prefix are both derived from it.
    	m_fn_columnName = "";
    	m_includeInput = true;
    	m_sortingOptions = "Docking Score";
    	m_retainLowScorePoses = false;
    	m_numRetainLowScorePoses = "1";
    	m_dontIncludeReceptor = false;
    	m_keepOnlyBestPose = false;
    	m_bestBy = "Ligand title";
    	m_bestByProperty = "s_m_title";
    	m_keepBestByLigNum = false;
    	m_keepBestByTitle = false;
    	// Filtering is on by default, so a new node's command carries the three energy cutoffs,
    	// each starting at 0.0.
    	m_filterPoses = true;
    	m_hBondEnergy = "0.0";
    	m_coulombEnergy = "0.0";
    	m_metalEnergy = "0.0";
    	m_emodel = false;
    	m_emodelVal = "";
    	m_ignoreDockingScore = true;
    	
    	// Per-view text buffers start empty and not HTML, which is what the views show before any
    	// run.
    	viewShouldLogOnError = new boolean[1];
    	viewTextIsHTML = new boolean[1]; // By default, the text is not in HTML
    	beforeViewText = new String[1];
    	viewText = new String[1];
    	afterViewText = new String[1];
		m_endOfExecutionTime = 0;
    	for(int i = 0; i < viewText.length; i++) {
    		beforeViewText[i] = "";
    		viewText[i] = "";
    		afterViewText[i] = "";
    		viewTextIsHTML[i] = false;
    		viewShouldLogOnError[i] = false;
    	}
    	// Stream holders filled and drained by the view helpers; the thread and process slots
    	// below start null so a node that never ran has nothing to join or stop.
    	viewFilesIS = new InputStream[1];
    	viewFilesIS2 = new InputStream[1];
        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];
        execISout = new InputStream[1];
    	execISerr = new InputStream[1];
    	m_thread = new Thread[1];
    	m_thread[0] = null;
    	m_procArr = new Process[1];
    	m_procArr[0] = null;
    }
	
	/**
	 * procs[0] receives the running process from the exec thread as soon as it starts and is
	 * passed to the view helpers; execute clears it before each run.
	 */
	Process procs[] = new Process[1];
	/**
	 * These choose how the command is wrapped on Windows; execute checks them in the order run,
	 * nothing, sh, and uses run.bat when none is set.
	 */
	boolean useWinRun[] = new boolean[1];
	boolean useWinSh[] = new boolean[1];
	boolean useWinNothing[] = new boolean[1];
	/**
	 * Set true in the constructor and handed to the MAEFileUtils view helpers; execute does not
	 * read it itself.
	 */
	boolean executableHasViewThatReadsFromStream[] = new boolean[1];
	
	/**
	 * Delegates the stream and view reset for process slot procNum to MAEFileUtils and repaints
	 * the views only when the helper reports that something changed.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger,
				procNum);
		if (shouldNotify) notifyViews(this);
	}
	
	/**
	 * Rebuilds the view streams of slot procNum from the same shared arrays plus the process table
	 * procs; unlike clearProc it sends no view notification.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}
	
	// Viewing streams of stdout/stderr from the executable
	int viewStreamFromExec[];
	/**
	 * Counterpart of viewStreamFromExec for views appended to another view; it has length 0 in
	 * this node.
	 */
	int addToViewStreamFromExec[];

	// Viewing file output
	int  viewStream[];
	int addToViewStream[]; // The additional views to tack on to each view
	int addToViewStreamViewNumber[]; // The view number of each additional view that is added
	/**
	 * viewIsStream[0] is set true by execute just before the process starts, so the single view
	 * shows a stream.
	 */
	boolean viewIsStream[];
	boolean addToViewIsStream[];
	File viewFiles[];
	File addToViewFiles[]; // The additional views to tack on to each view
	
	////////////////////////////////////////////////////////////////////////
	// Settings Names
	////////////////////////////////////////////////////////////////////////
		
	static String CFG_COLUMN_NAME = "column_name";
	/**
	 * Name of the input column holding the structures; configure replaces it with the first
	 * Maestro-compatible column when it is empty or absent from the input.
	 */
	String m_columnName;
	String m_fn_columnName;
	
	static String CFG_INCLUDE_INPUT = "include_input";
	/**
	 * When true, every input column is copied into the output with the suffix _input, placed
	 * before the CT column.
	 */
	boolean m_includeInput;
	
	static String CFG_SORTING_OPTIONS = "sorting_options";
	/**
	 * One of five fixed labels, each mapped to its own flag in execute; any other text is passed
	 * as the property name after -use_prop.
	 */
	String m_sortingOptions;
	
	static String CFG_RETAIN_LOW_SCORE_POSES = "retain_low_score_poses";
	boolean m_retainLowScorePoses;

	static String CFG_NUM_RETAIN_LOW_SCORE_POSES = "num_retain_low_score_poses";
	/**
	 * Passed verbatim after -n, and only when m_retainLowScorePoses is set; it is kept as text, so
	 * nothing here checks that it is a number.
	 */
	public String m_numRetainLowScorePoses;

	static String CFG_DONT_INCLUDE_RECEPTOR = "dont_include_receptor";
	boolean m_dontIncludeReceptor;
	
	static String CFG_KEEP_ONLY_BEST_POSE = "keep_only_best_pose";
	/**
	 * Adds -best to the command when set.
	 */
	boolean m_keepOnlyBestPose;
	
	static String CFG_BEST_BY = "keep_best_by";
	String m_bestBy;
	
	static String CFG_BEST_BY_PROPERTY = "best_by_property";
	/**
	 * Added after -best_by_prop on every run, whether or not m_keepOnlyBestPose is set.
	 */
	public String m_bestByProperty;
	
	static String CFG_KEEP_BEST_BY_LIGNUM = "keep_best_by_lignum";
	boolean m_keepBestByLigNum;
	
	static String CFG_KEEP_BEST_BY_TITLE = "keep_best_by_title";
	boolean m_keepBestByTitle;
	
	static String CFG_FILTER_POSES = "filter_poses";
	/**
	 * When false, -nofilter is added and the three energy cutoffs below are left out of the
	 * command.
	 */
	boolean m_filterPoses;
	
	static String CFG_H_BOND_ENERGY = "h_bond_energy";
	/**
	 * The three energy cutoffs are passed as text after -hbond_cut, -cvdw_cut and -metal_cut.
	 */
	public String m_hBondEnergy;
	
	static String CFG_COULOMB_ENERGY = "coulomb_energy";
	public String m_coulombEnergy;
	
	static String CFG_METAL_ENERGY = "metal_energy";
	public String m_metalEnergy;
	
	static String CFG_EMODEL = "emodel";
	/**
	 * -emodel_cut with m_emodelVal is added only when this is set, independently of m_filterPoses.
	 */
	boolean m_emodel;
	
	static String CFG_EMODEL_VAL = "emodel_val";
	public String m_emodelVal;
	
	static String CFG_IGNORE_DOCKING_SCORE = "ignore_docking_score";
	boolean m_ignoreDockingScore;

	// Written into each input structure: the index of its input row, which pairs each sorted
	// output pose with the row it came from
	static String ROW_INDEX_PROPERTY = "i_knime_glidesort_row";

	public static NodeLogger logger = NodeLogger.getLogger(GlideSortNodeModel.class); 
	
	public boolean viewShouldLogOnError[];
	public boolean viewTextIsHTML[];
	public String beforeViewText[];
	public String viewText[]; // "" is the default value.  Anything else and this is text that should be displayed.
	public String afterViewText[];
	/**
	 * Wall-clock milliseconds at the end of a successful execute; zero until then.
	 */
	public long m_endOfExecutionTime;
	public InputStream viewFilesIS[];
	public InputStream viewFilesIS2[];
    public InputStream addToViewFilesIS[];
    public InputStream addToViewFilesIS2[];
	public InputStream execISout[]; // stdout of executable
	public InputStream execISerr[]; // stderr of executable

	// keep track of the current running job in case user closes node...
	Thread m_thread[]; // waits for the command and updates the views
	public Process m_procArr[]; // executes the command

	/**
	 * Runs the tool and builds the single output table. The order of steps matters: the input file
	 * must be written before the command, which names it; both the exec thread and the view thread
	 * must have ended before the output file is read; and structures are read until the parser has
	 * none left. Failures set the error flags, notify the views and throw; a cancel, either after
	 * the process or during parsing, cleans up and throws Canceled.
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec)
            throws Exception {
		
		final String newline = MAEFileUtils.newline;
		// allJobIdsToWaitFor belongs to the base class; clearing it drops any ids left from an
		// earlier run.
		allJobIdsToWaitFor.removeAllElements();
		// Temp files and readers collected here are closed or deleted at the end of the run, or on
		// cancel.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();
		
		// Without a valid license the node stops before touching any file.
		if (!DraralinUIPlugin.getHasLicense()) throw new Exception("License is not correctly set");
		
		// get the temp directory
		String tmpDirName = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirFile = new File(tmpDirName);
		
		// The directory holds every temporary file and is also the process's working directory, so
		// it must exist before anything is written.
		if (!tmpDirFile.exists() || !tmpDirFile.isDirectory()) {
			throw new Exception("Temporary Directory '"+tmpDirName+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		
		// Clears the previous run's view texts so the views start empty.
		for(int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
		}
		
		// get the draralin variable
		String draralinStr = MAEFileUtils.getenv("DRARALIN");				
    	// Without DRARALIN the tool path can't be built, so the node enters its error state and
    	// tells the views before the exception leaves.
    	if (draralinStr == null) {
    		FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
    		m_isComplete = false;
    		m_isCanceled = false;
    		m_isRunning = false;
    		m_isError = true;
    		m_status = "Error";  		
    		notifyViews(this); 
        	throw e;
        }
		// The trailing separator lets the utilities path be appended directly.
		draralinStr += MAEFileUtils.separator;
		
		String m_sortingOptionsArg = "";
		// Example: the label GlideScore gives -use_gscore, while a label such as r_my_score that
		// matches none of the five gives -use_prop r_my_score.
		if (m_sortingOptions.equals("Docking Score")) {
			m_sortingOptionsArg = "-use_dscore";
		} else if (m_sortingOptions.equals("GlideScore")) {
			m_sortingOptionsArg = "-use_gscore";
		} else if (m_sortingOptions.equals("Coulomb-vdW Energy")) {
			m_sortingOptionsArg = "-use_cvdw";
		} else if (m_sortingOptions.equals("Emodel")) {
			m_sortingOptionsArg = "-use_emodel";
		} else if (m_sortingOptions.equals("Do not sort")) {
			m_sortingOptionsArg = "-nosort";
		} else {
			m_sortingOptionsArg = "-use_prop "+m_sortingOptions;
		}
		
		// Final copies, so the anonymous threads below can capture them.
		final String tmpDirStr = tmpDirName;
		final File tmpDir = tmpDirFile;
		
	    // create a string to run for the exec
		m_exec = exec;
		
		// For now, only do one command at a time...
		final String cmdlines[] = new String[1];
		// Per-row error bookkeeping: hasAllErrors starts true and drops to false at the first row
		// added without errors.
		final boolean hasErrors[] = new boolean[1];
		final boolean hasAllErrors[] = new boolean[1];
		final boolean hasErrorsForLine[] = new boolean[1];
		for(int i = 0; i < 1; i++) {
			hasErrors[i] = false;
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;
		}
		// Keep track of processes and waiting for them, and canceling them
		for(int i = 0; i < procs.length; i++) {
			// Forgets any process of a previous run, so the helpers never see a stale one.
			procs[i] = null;
		}
		// Resets the single view slot to its pre-run state before the stream view is configured
		// below.
		for(int i = 0; i < 1; i++) {
			viewStreamFromExec[i] = 0;
			viewStream[i] = 0;
			viewIsStream[i] = false;
			viewFiles[i] = null;
		}
		for(int i = 0; i < addToViewStreamFromExec.length; i++) {
			addToViewStreamFromExec[i] = 0;
			addToViewStream[i] = 0;
			addToViewStreamViewNumber[i] = 0;
			addToViewFiles[i] = null;
			addToViewIsStream[i] = false;
		}
		
		// Start of the command, DRARALIN's utilities/glide_sort; the options and file names are
		// appended below, each piece led by spaces.
		cmdlines[0] = draralinStr+"utilities"+MAEFileUtils.separator+"glide_sort "+"  ";
		
		// Write the selected column to a temporary Maestro input file, each structure with the
		// index of its input row (ROW_INDEX_PROPERTY), as the tool reorders and filters them
		int columnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
		// When the configured column isn't in the input table, the first column is used.
		if (columnIndex < 0) {
			columnIndex = 0;
		}
		// deleteOnExit removes the input file when the JVM exits normally, even if the delete.temp
		// preference is off.
		File inFile = File.createTempFile("GlideSort_in_", ".mae", tmpDir);
		inFile.deleteOnExit();
		allTempFiles.add(inFile);
		// The output name is derived from this name, so changing the temp-file prefix or suffix
		// also changes where execute looks for the result.
		m_fn_columnName = (inFile == null ? "" : inFile.getName());
		long prevTimeInput = System.currentTimeMillis();
		
		logger.info("Preparing input file '"+inFile.getAbsolutePath()+"'");
		
		FileWriter inWriter = new FileWriter(inFile);
		inWriter.write(MAEFileUtils.maestroHeader);
		int inRowNum = 0;
		RowIterator inFileIterator = inData[0].iterator();
		// inRowNum counts every row, missing cells included, so a tag is the row's position in the
		// table; with rows 0, 1 (missing) and 2, the file holds structures tagged 0 and 2, and tag
		// 2 later finds the third row.
		while (inFileIterator.hasNext()) {
			DataCell inCell = inFileIterator.next().getCell(columnIndex);
			if (!inCell.isMissing()) {
				// Sets the row number on every CT of the structure, then a newline ends the entry.
				inWriter.write(MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString(ROW_INDEX_PROPERTY, ""+inRowNum, inCell.toString())+newline);
			}
			inRowNum++;
		}
		inWriter.close();

		logger.info("Finished preparing file time "+
				((System.currentTimeMillis()-prevTimeInput)/1000.0)+" seconds");
		
		// Options follow in a fixed order: sort flag, -n, -norecep, -best, -best_by_prop, filter
		// flag and cutoffs, -emodel_cut, then -o and the input name last.
		cmdlines[0] += "  "+m_sortingOptionsArg;
		if (m_retainLowScorePoses) {
			cmdlines[0] += " -n "+m_numRetainLowScorePoses+" ";
		} else {
			cmdlines[0] += " ";
		}
		if (m_dontIncludeReceptor) {
			cmdlines[0] += " -norecep";
		} else {
			cmdlines[0] += " ";
		}
		if (m_keepOnlyBestPose) {
			cmdlines[0] += " -best";
		} else {
			cmdlines[0] += " ";
		}
		cmdlines[0] += " -best_by_prop "+m_bestByProperty;
		// The filter switch controls four pieces: -nofilter when off, the three cutoffs when on.
		if (m_filterPoses) {
			cmdlines[0] += "  ";
		} else {
			cmdlines[0] += " -nofilter";
		}
		if (m_filterPoses) {
			cmdlines[0] += " -hbond_cut "+m_hBondEnergy;
		} else {
			cmdlines[0] += " ";
		}
		if (m_filterPoses) {
			cmdlines[0] += " -cvdw_cut "+m_coulombEnergy;
		} else {
			cmdlines[0] += " ";
		}
		if (m_filterPoses) {
			cmdlines[0] += " -metal_cut "+m_metalEnergy;
		} else {
			cmdlines[0] += " ";
		}
		if (m_emodel) {
			cmdlines[0] += " -emodel_cut "+m_emodelVal;
		} else {
			cmdlines[0] += " ";
		}
		// Only bare file names are passed, because the process runs with tmpDir as its working
		// directory; the same output name is derived again when the result is read, so both places
		// must stay in step.
		cmdlines[0] += " -o "+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"-out.mae";
		cmdlines[0] += "  "+m_fn_columnName;
		// Carries an IOException or InterruptedException out of the exec thread; execute rethrows
		// it after both threads have ended.
		final Exception execFailure[] = new Exception[1];
		
		// Runs the single command and waits for it. The process goes into procs[0] right after it
		// starts, so the view helpers can reach it, and into m_procArr[0] only after a normal
		// finish.
		final Thread execThread = new Thread() { 
			public void run() {
				try {
	                	Process proc = null;
						int m_rowNumber = 1;
	                	long prevTime = System.currentTimeMillis();
	                	logger.info(getDateString()+": Running cmdline[0]='="+cmdlines[0]+"'");
	                	
						String execArgs[] = new String[1];
						execArgs[0] = new String(cmdlines[0]);
						
						// On Windows the command is rewritten into a wrapper: winrun.bat after
						// stripping everything up to "run ", the bare command, a temporary sh
						// script, or by default run.bat from DRARALIN_KNIME_SCRIPTS, with the file
						// names converted first.
						if (MAEFileUtils.isWindows) {
							if (useWinRun[0]) {
								if (execArgs[execArgs.length-1].indexOf("run ") >= 0) {
									execArgs[execArgs.length-1] = execArgs[execArgs.length-1].substring(	
											execArgs[execArgs.length-1].indexOf("run ")+4);
								}
								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat",logger);
								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js",logger);
								String lastArg = execArgs[execArgs.length-1];
								execArgs = new String[1];
								execArgs[0] = "'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+
									MAEFileUtils.separator+"winrun.bat' "+lastArg;
							} else if (useWinNothing[0]) {
								execArgs[execArgs.length-1] = execArgs[execArgs.length-1];
								String tempArr2[] = new String[1];
								tempArr2[0] = execArgs[execArgs.length-1];
								execArgs = tempArr2;
							} else if (useWinSh[0]) {
								// Write the command to a temporary .sh file and run it with sh
								File tmpShFile = File.createTempFile("ChemExternalTool_in_sh_",".sh",tmpDir);
								// The script is tracked so the temp-file cleanup removes it.
								allTempFiles.add(tmpShFile);
								FileWriter writer = new FileWriter(tmpShFile);
								writer.write(MAEFileUtils.convertFileName(execArgs[execArgs.length-1]));
								writer.close();
								execArgs[execArgs.length-1] = "sh \""+tmpShFile.getAbsolutePath()+"\"";
							} else {
								execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
								// wrap the command in run.bat
								MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
								String lastArg = execArgs[execArgs.length-1];
								execArgs = new String[1];
								execArgs[0] = "'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+
									MAEFileUtils.separator+"run.bat' "+lastArg;
							}
							logger.info("WINDOWS: '"+execArgs[execArgs.length-1]+"'");
						}
						// A single command string goes through MAEFileUtils.exec, with tmpDir as
						// the working directory.
						if (execArgs.length == 1) {
							proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
						} else {
							proc = Runtime.getRuntime().exec(
									execArgs,
									null,
									tmpDir);
						}
						procs[0] = proc;
						proc.waitFor();
						// After a cancel the thread ends without recording the process, leaving
						// m_procArr[0] null.
						if (m_isCanceled) {
							return;
						}
						logger.info("Completed time "+
								((System.currentTimeMillis()-prevTime)/1000.0)+" seconds");
						
						m_procArr[0] = proc;
					
				} catch (IOException ioe) {
					execFailure[0] = ioe;
				} catch (InterruptedException ie) {
					execFailure[0] = ie;
				}
			}
		};

		// Display the STDOUT of the executable as a stream view
		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;
		for(int i = 0; i < 1; i++) {
			viewText[i] = "";
		}
		for(int i = 0; i < 1; i++) {
			viewFilesIS[i] = null;
			viewFilesIS2[i] = null;
		}
		for(int i = 0; i < addToViewFilesIS.length; i++) {
			addToViewFilesIS[i] = null;
			addToViewFilesIS2[i] = null;
		}
		
		// The flags go to running before the exec thread starts, so the views show Running... from
		// the first output.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);		// Tells all the views that something has changed.
		// The view thread starts after the exec thread; its helper is given the exec thread, both
		// process tables and all view arrays so it can update the views while the command runs.
		execThread.start();
		m_stopThread[0] = false;
		m_thread[0] = new Thread() {
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,
						execThread,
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
						tmpDir);
			}
		};
		m_procArr[0] = null;
		m_thread[0].start();
		// Any exception from the join is swallowed, so a failure of the tool itself surfaces only
		// through execFailure or a missing output file.
		try {
			execThread.join();
		} catch (Throwable e) {
		}
		// The view thread is joined next so the views are final before they are checked; the null
		// test is there because the helper receives m_thread and shares the array.
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;
		m_procArr[0] = null;
		// Final pass over the views once both threads are done.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger,
				viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, viewText,
				addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream, beforeViewText,
				afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout,
				execISerr, procs);
		
		// On cancel the readers and streams are closed, temp files are removed if the delete.temp
		// preference is on, and beforeCanceledException runs before Canceled is thrown.
		if (m_isCanceled) {
			// Clean up the readers, input streams, and temporary files that were created.
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		
	// Errors from starting or waiting for the process surface here, after the view texts have been
	// logged.
	if (execFailure[0] != null) {
		setStatus(Status.ERROR);
		MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
		throw execFailure[0];
	}
	final boolean[] redoDataTableSpec = new boolean[1];
	final BufferedDataTable []outputBT = new BufferedDataTable[1];
	final Vector[] dataColumnSpecCreators = new Vector[1];
	for(int i = 0; i < dataColumnSpecCreators.length; i++) {
		dataColumnSpecCreators[i] = new Vector();
	}
	
	DataColumnSpecCreator dcsc = null;
	// Input columns come first, renamed with _input, matching the layout configure announces.
	if (m_includeInput) {
		for(int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
			String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();
			DataColumnSpecCreator inputDcsc;
			dataColumnSpecCreators[0].add(inputDcsc = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(inDataVal)));
			inputDcsc.setName(oldColumnName+"_input");
		}
	}
	// Becomes the index of the CT column among the creators; with three input columns included it
	// is 3, and with includeInput off it is 0.
	int dcscPlace = -1;

	// Union of the property names found in all output structures, handed to
	// finishPopulatingAllPropertiesMaestro once the last structure is read.
	final HashSet<String> allProps = new HashSet<String>();
	boolean finished = false;
	
	{
		// Same derivation as the -o option of the command.
		String outFileName = MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"-out.mae";
		// The catch also receives the exception thrown inside this try, so both paths set the
		// error state, join the view thread and throw the same not-found message.
		try {
			File outFile1 = new File(tmpDir+MAEFileUtils.separator+outFileName);
			if (!outFile1.exists()) {
				m_isComplete = false;
	    		m_isCanceled = false;
	    		m_isRunning = false;
	    		m_isError = true;
	    		m_status = "Error";
	    		JobHostManager.checkScriptsVariable(logger);
	        	if (m_thread[0] != null && m_thread[0].isAlive()) {
	        		m_thread[0].join();
	        	}
	        	notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
        	    throw new Exception("Output file '"+outFileName+"' not found");
			}
		} catch (Exception ex) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
    		m_isCanceled = false;
    		m_isRunning = false;
    		m_isError = true;
    		m_status = "Error";
    		if (m_thread[0] != null && m_thread[0].isAlive()) {
    			m_thread[0].join();
    		}
    		notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
        	throw new Exception("Output file '"+outFileName+"' not found");
		}
		
		// Add the Maestro output column
		redoDataTableSpec[0] = true;
		// The CT column is added after any input columns.
		dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
		dcscPlace = dataColumnSpecCreators[0].size();
		dataColumnSpecCreators[0].add(dcsc);
		
		BufferedDataContainer bdc[] = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		
		// Creates the output container from the creators as they stand now; redoDataTableSpec, set
		// above, is passed on to the helpers that complete the spec after parsing.
		MAEFileUtils.populateDataContainers(
				bdc,
				allColumnSpecs,
				dataColumnSpecCreators,
				exec);

		int rowID = 0;
		int colID = 0;
		long prevTimeOutput = System.currentTimeMillis();

		logger.info("Preparing output");
		
		RowIterator rowIteratorForKey = null;
		
		// Open up the reader for the output file and iterate over all its "ct" fields
		BufferedReader outputReader = null;
		File outputFile = null;
		try {
			// The reader is registered so every later exit path can close it through clearReaders.
			outputReader = new BufferedReader(new FileReader(
					outputFile = new File(tmpDir+MAEFileUtils.separator+outFileName)));
    		allTempReaders.add(outputReader);
		}
		catch(Exception ex) {
			if (m_thread[0] != null && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    		exec.setProgress(1.0, "Error parsing input");
    		throw ex;
		}
		// Yields the output file's structures one at a time through the returned Iterator.
		Iterator allCts = MAEFileUtils.parseBufferReaderForCTsIterator(
				exec, 
				outputReader, 
				outputFile,
				true, 
				true, 
				1,
				100000);
		
		// continueToNextRow turns false once the iterator is exhausted; anyOutput records whether
		// at least one row was added.
		boolean continueToNextRow = true;
		Vector allDataCells = null;
		boolean anyOutput = false;
		rowID = 0;
		colID = 0;
		RowKey rk = null;
		// Keys already used, so that several poses of one input row still get distinct row keys.
		HashSet<String> allRowKeys = new HashSet<String>();

		if (inData.length > 0)
			rowIteratorForKey = inData[0].iterator();
		// All input rows are held in memory, so that a structure's tag can index them by position.
		Vector<DataRow> inRows = new Vector<DataRow>();
		while (rowIteratorForKey != null && rowIteratorForKey.hasNext())
			inRows.add(rowIteratorForKey.next());
		// Single-element set used to strip the tag from each structure.
		HashSet<String> rowIndexProps = new HashSet<String>();
		rowIndexProps.add(ROW_INDEX_PROPERTY);
		// Each pass reads one structure. The pass that finds none finishes the property list, and
		// the next pass leaves the loop, throwing instead if the file held no structures at all.
		while(true) {
			if (!continueToNextRow) {
				if (!anyOutput) {
					JobHostManager.checkScriptsVariable(logger);
					m_isComplete = false;
		    		m_isCanceled = false;
		    		m_isRunning = false;
		    		m_isError = true;
		    		m_status = "Error";
		    		if (m_thread[0] != null && m_thread[0].isAlive()) {
		    			m_thread[0].join();
		    		}
		    		notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
		    		MAEFileUtils.clearReaders(allTempReaders);
		    		throw new Exception("Output files not found.");
				}
				break;
			}
			hasErrorsForLine[0] = false;
			
			// Get the next structure from the output file and the input row it was written from
			Object cellStr = (allCts.hasNext() ? allCts.next() : null);
			// A structure without the tag gets null here and is treated as unpaired.
			String rowIndexStr = (cellStr != null ? MAEFileUtils.getPropertyFromMAEString(ROW_INDEX_PROPERTY, cellStr.toString()) : null);
			// The tag is the input position written before the run; trim allows whitespace around
			// the stored value.
			DataRow keyDataRow = (rowIndexStr != null ? inRows.get(Integer.parseInt(rowIndexStr.trim())) : null);
			
			// A paired pose keeps its input row's key; an unpaired one gets Row plus the running
			// counter.
			rk = (keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row"+rowID));
			
			// Go through and make sure the rowkey is unique...
			while (allRowKeys.contains(rk.toString())) {
				// Add one until the rowKey is unique (more poses of one input row get "<key>#<n>")...
				rowID++;
				// rowID is also the row counter, so suffixes aren't consecutive per input row: for
				// two poses of input row Row0, the first takes Row0 and rowID becomes 1; the
				// second finds Row0 taken, bumps rowID to 2 and becomes Row0#2.
				rk = (keyDataRow != null ? new RowKey(keyDataRow.getKey()+"#"+rowID) : new RowKey("Row"+rowID));
			}
			allRowKeys.add(rk.toString());
			
			allDataCells = new Vector(); // Create the cells that we want to have appended
			
			// If we want to include the input, then get all the input columns of the pose's row as data cells
			if (m_includeInput) {
				// An unpaired pose gets a missing cell for every input column, so its row has as
				// many cells as the spec has columns.
				DataRow dr = keyDataRow;
				for(int cellNumber = 0; cellNumber < inData[0].getDataTableSpec().getNumColumns(); cellNumber++) {
					allDataCells.add(dr != null ? dr.getCell(cellNumber) : DataType.getMissingCell());
				}
			}
			// A null structure marks the end of the output file.
			if (cellStr != null) {
				// The row index was only for the pairing
				cellStr = MAEFileUtils.removePropertiesInMAEString(rowIndexProps, cellStr.toString());
				// Adds the structure's property names to allProps; the helper also receives the
				// temp directory and allTempFiles.
				MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(
						cellStr.toString(), 
						allProps, 
						m_exec, 
						logger, 
						tmpDirFile,
						allTempFiles);
				// The CT cell goes last, at position dcscPlace.
				allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
			} else {
				continueToNextRow = false;
				// We want to finish allProps up at the right moment...
				if (!finished) {
					// Runs once, after the last structure, with dcscPlace giving the helper the CT
					// column's index among the creators.
					MAEFileUtils.finishPopulatingAllPropertiesMaestro(
							allProps, 
							redoDataTableSpec, 
							0, 
							dataColumnSpecCreators, 
							dcscPlace);
					finished = true;
				}
			}
			// Check to see if we canceled in execution.  If so then stop here-- don't do any other processing of the data.
			boolean isCan = false;
			// Cancellation is checked once per structure, so a long output stops at the next
			// structure.
			try {
				exec.checkCanceled();
			} catch(CanceledExecutionException cee) {
				isCan = true;
			}
			if (isCan) {
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled = true;
				notifyViews(this);		// Tells all the views that something has changed.
				MAEFileUtils.clearReaders(allTempReaders);
				beforeCanceledException();
				throw new Exception("Canceled");
			}
			// Rows are added only for real structures; the terminating pass adds nothing.
			if (continueToNextRow) {
				anyOutput = true;
				DataCell[] dc = new DataCell[allDataCells.size()];
				int q = 0;
				Enumeration en = allDataCells.elements();
				while(en.hasMoreElements()) {
					dc[q] = (DataCell)(en.nextElement());
					q++;
				}
				// Cells are in column order: input columns first, then the CT cell.
				DataRow row = new DefaultRow(rk, dc);
				bdc[0].addRowToTable(row);
				// rowID advances once per added row and is used both for fallback keys and for
				// suffixes.
				rowID++;
				if (hasErrorsForLine[0]) {
					hasErrors[0] = true;
				}
				if (hasAllErrors[0]) {
					if (!hasErrorsForLine[0]) {
						hasAllErrors[0] = false; // One had no errors so it is not all errors
					}
				}
			}
		}
	
		//////////////////////
		// Close the BufferedDataTable and set as the outputBT table
		/////////////////////
		logger.info("Finished preparing output: time "+
				((System.currentTimeMillis()-prevTimeOutput)/1000.0)+" seconds");
		
		// Now retrieve the outputTables from the bdcs that were created
		MAEFileUtils.populateOutputDataTables(
				outputBT, 
				bdc,
				redoDataTableSpec,
				allColumnSpecs,
				dataColumnSpecCreators,
				exec);
		
		// Clean up the readers, input streams, and temporary files that were created.
		MAEFileUtils.clearReaders(allTempReaders);
		// The view input streams are closed only after the output table is built.
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		
		// With delete.temp on, every file in tmpDir whose name starts with the input file's base
		// name is removed, the output file included, along with all tracked temp files.
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
        
        // Final status for the views; m_exec is cleared because no run is active anymore.
        exec.setProgress(1.0,"Finished");
        m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);		// Tells all the views that something has changed.
		m_exec = null; // No longer running, so there is no exec....
		
		// Recorded only on a successful finish.
		m_endOfExecutionTime = System.currentTimeMillis();
		return outputBT;
	}
	}
	
	/**
	 * Nothing is cleared on reset; the view texts and status stay until the next execute.
	 */
	protected void reset() {
		
 	}
 	
 	/**
 	 * Checks the column choice and predicts the output spec without running: input columns with
 	 * _input when included, then a CT column that inherits the ct_fields property of the chosen
 	 * input column. All problems are collected and thrown together as one
 	 * InvalidSettingsException.
 	 */
 	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
 		throws InvalidSettingsException {
 		
 		Vector<String> invalidSettingsStrings = new Vector<String>();
 		
 		// Choose a valid setting if the one that is chosen is invalid
 		if (inSpecs != null && inSpecs[0] != null) {
 			// A saved column name that is absent from the new input is dropped, so that the first
 			// compatible column can be chosen instead.
 			if (m_columnName != null && inSpecs[0].getColumnSpec(m_columnName) == null) {
 				
 				m_columnName = null;
 			}
 		}
 		
 		// If no column is set, use the first Maestro-compatible column
 		if (m_columnName == null || 
 				m_columnName.trim().length() == 0) {
 			// Picks the first column whose type is compatible with MaestroValue; if there is none,
 			// m_columnName stays empty or null and the check below fails.
 			for(int i = 0; i < inSpecs[0].getNumColumns(); i++) {
 				DataType dt = inSpecs[0].getColumnSpec(i).getType();
 				if (dt.isCompatible(MaestroValue.class)) {
 					m_columnName = inSpecs[0].getColumnSpec(i).getName();
 					break;
 				}
 			}
 		} 
 		
 		// Fails when no usable column was found, when there is no input spec, or when the chosen
 		// column is not Maestro-compatible.
 		if (m_columnName == null || 
 				m_columnName.trim().length() == 0 ||
 				inSpecs == null ||
 				inSpecs[0] == null || 
 				inSpecs[0].getColumnSpec(m_columnName) == null || 
 				!inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class)) {
 			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
 		}
 		
 		// Clone the columns from the input data table
 		final Vector[] dataColumnSpecCreators = new Vector[1];
 		for(int i = 0; i < dataColumnSpecCreators.length; i++) {
 			dataColumnSpecCreators[i] = new Vector();
 		}
 		DataColumnSpecCreator dcsc = null;
 		// With no input ports, the spec holds only the CT column.
 		if (inSpecs.length == 0) {
 			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
		} else {
			if (m_includeInput) {
				for(int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++) {
					String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
					dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));
					dcsc.setName(oldColumnName+"_input");
				}
			}
			
			// Index of the chosen column, or negative when it is missing, in which case no
			// ct_fields property is carried over.
			int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);

			dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
			Hashtable<String, String> props = new Hashtable<String, String>();
			// Carry over the "ct_fields" property of the input column, if any
			String oldProps = "";
			// getProperty returns null when the input column has no ct_fields entry; only a
			// non-null value is copied.
			if (oldColIdx >= 0) 
				oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
			if (oldProps != null) {
				props.put("ct_fields", oldProps);
			}
			
			DataColumnProperties dcp = new DataColumnProperties(props);
			dcsc.setProperties(dcp);
		}
		
		// Messages are joined with " and "; two problems A and B give "A and B".
		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			Enumeration en = invalidSettingsStrings.elements();
			while(en.hasMoreElements()) {
				String iS = (String)en.nextElement();
				if (en.hasMoreElements()) {
					invString += iS + " and ";
				} else {
					invString += iS;
				}
			}
			
			throw new InvalidSettingsException(invString);
		}
 		
 		// A table spec is built only when there is at least one column; otherwise its entry stays
 		// null.
 		DataTableSpec[] dts = new DataTableSpec[1];
 		for(int i = 0; i < dts.length; i++) {
 			if (dataColumnSpecCreators[i].size() > 0) {
 				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
 				int j = 0;
 				Enumeration en = dataColumnSpecCreators[i].elements();
 				while(en.hasMoreElements()) {
 					dcsc = (DataColumnSpecCreator)en.nextElement();
 					allDataColumnSpecsForTable[j] = dcsc.createSpec();
 					j++;
 				}
 				dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
 			}
 		}
 		
 		
 		return dts;
 	}
 	
    /**
     * Writes every option under its CFG_ key plus the plugin's Bundle-Version, which the load and
     * validate methods compare with the running version to log where a node came from.
     */
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	settings.addString(CFG_COLUMN_NAME, m_columnName); // This is the MaestroValue to extract
    	settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
    	settings.addString(CFG_SORTING_OPTIONS, m_sortingOptions);
    	settings.addBoolean(CFG_RETAIN_LOW_SCORE_POSES, m_retainLowScorePoses);
    	settings.addString(CFG_NUM_RETAIN_LOW_SCORE_POSES, m_numRetainLowScorePoses);
    	settings.addBoolean(CFG_DONT_INCLUDE_RECEPTOR, m_dontIncludeReceptor);
    	settings.addBoolean(CFG_KEEP_ONLY_BEST_POSE, m_keepOnlyBestPose);
    	settings.addString(CFG_BEST_BY, m_bestBy);
    	settings.addString(CFG_BEST_BY_PROPERTY, m_bestByProperty);
    	settings.addBoolean(CFG_KEEP_BEST_BY_LIGNUM, m_keepBestByLigNum);
    	settings.addBoolean(CFG_KEEP_BEST_BY_TITLE, m_keepBestByTitle);
    	settings.addBoolean(CFG_FILTER_POSES, m_filterPoses);
    	settings.addString(CFG_H_BOND_ENERGY, m_hBondEnergy);
    	settings.addString(CFG_COULOMB_ENERGY, m_coulombEnergy);
    	settings.addString(CFG_METAL_ENERGY, m_metalEnergy);
    	settings.addBoolean(CFG_EMODEL, m_emodel);
    	settings.addString(CFG_EMODEL_VAL, m_emodelVal);
    	settings.addBoolean(CFG_IGNORE_DOCKING_SCORE, m_ignoreDockingScore);
    	settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
 	}
 	
 	// Loads the dialog settings and, if present, the saved view texts and status
 	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
 	        throws InvalidSettingsException
 	{
 		// A missing version key leaves the empty string, which is logged as a node from before
 		// versioned settings. Keys read inside a try may be absent and then keep their current
 		// values; the others must be present, or an InvalidSettingsException aborts the load
 		// partway.
 		String loadedVersionString = "";
 		try {
 			loadedVersionString = settings.getString("draralin_plugin_version");
 		} catch(Exception ex) {
 			// ignore
 		}
 		try {
 			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
 			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
 				logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
 			} else {
 				if (currentVersionString.equals(loadedVersionString)) {
 					// do nothing
 				} else {
 					logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
 				}
 			}
 		} catch(Exception ex) {
 			// do nothing
 		}
 		// The column name is optional; when it is absent, configure later picks a column.
 		try {
 			m_columnName = settings.getString(CFG_COLUMN_NAME);
 		} catch(Exception ex) {
 			// ignore
 		}
 		m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
    	m_sortingOptions = settings.getString(CFG_SORTING_OPTIONS);
    	m_retainLowScorePoses = settings.getBoolean(CFG_RETAIN_LOW_SCORE_POSES);
    	m_numRetainLowScorePoses = settings.getString(CFG_NUM_RETAIN_LOW_SCORE_POSES);
    	m_dontIncludeReceptor = settings.getBoolean(CFG_DONT_INCLUDE_RECEPTOR);
    	m_keepOnlyBestPose = settings.getBoolean(CFG_KEEP_ONLY_BEST_POSE);
    	try {
    		m_bestBy = settings.getString(CFG_BEST_BY);
    	} catch(InvalidSettingsException ise) {
    	}
    	try {
    		m_bestByProperty = settings.getString(CFG_BEST_BY_PROPERTY);
    	} catch(InvalidSettingsException ise) {
    	}
    	try {
    		m_keepBestByLigNum = settings.getBoolean(CFG_KEEP_BEST_BY_LIGNUM);
    	} catch(InvalidSettingsException ise) {
    	}
    	try {
    		m_keepBestByTitle = settings.getBoolean(CFG_KEEP_BEST_BY_TITLE);
    	} catch(InvalidSettingsException ise) {
    	}
    	
    	m_filterPoses = settings.getBoolean(CFG_FILTER_POSES);
    	m_hBondEnergy = settings.getString(CFG_H_BOND_ENERGY);
    	m_coulombEnergy = settings.getString(CFG_COULOMB_ENERGY);
    	m_metalEnergy = settings.getString(CFG_METAL_ENERGY);
    	m_emodel = settings.getBoolean(CFG_EMODEL);
    	m_emodelVal = settings.getString(CFG_EMODEL_VAL);
    	try {
    		m_ignoreDockingScore = settings.getBoolean(CFG_IGNORE_DOCKING_SCORE);
    	} catch(InvalidSettingsException ise) {
    	}
    		
 	    // Retrieve the saved view texts and status, if present
 		try {
 			// These keys are optional: the first missing one ends the block, keeping the values
 			// read before it.
 			for(int viewNum = 0; viewNum < viewText.length; viewNum++) {
 				viewText[viewNum] = settings.getString("view_"+viewNum);
 				beforeViewText[viewNum] = settings.getString("bview_"+viewNum);
 				afterViewText[viewNum] = settings.getString("aview_"+viewNum);
 				viewTextIsHTML[viewNum] = settings.getBoolean("hview_"+viewNum);
 			}
 			
 			m_status = settings.getString("status_setting");
 			m_isRunning = settings.getBoolean("isrunning_setting");
 			m_isCanceled = settings.getBoolean("iscanceled_setting");
 			m_isComplete = settings.getBoolean("iscomplete_setting");
 			m_isError = settings.getBoolean("iserror_setting");
 		}
 		catch(InvalidSettingsException ise) {
 			// ignore
 		}
 	}
	
 	/**
 	 * Reads the same keys in the same way as loadValidatedSettingsFrom but stores nothing, so a
 	 * load is rejected here before any field changes when a required key is missing or has the
 	 * wrong type.
 	 */
 	protected void validateSettings(final NodeSettingsRO settings)
 	        throws InvalidSettingsException
 	{
 		String loadedVersionString = "";
 		try {
 			loadedVersionString = settings.getString("draralin_plugin_version");
 		} catch(Exception ex) {
 			// ignore
 		}
 		try {
 			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
 			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
 				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
 			} else {
 				if (currentVersionString.equals(loadedVersionString)) {
 					// do nothing
 				} else {
 					logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
 				}
 			}
 		} catch(Exception ex) {
 			// do nothing
 		}
 		// Keys wrapped in try blocks are optional, matching the ones loadValidatedSettingsFrom
 		// tolerates.
 		try {
 			settings.getString(CFG_COLUMN_NAME);
 		} catch(Exception ex) {
 			// ignore
 		}
 		settings.getBoolean(CFG_INCLUDE_INPUT);
    	settings.getString(CFG_SORTING_OPTIONS);
    	settings.getBoolean(CFG_RETAIN_LOW_SCORE_POSES);
    	settings.getString(CFG_NUM_RETAIN_LOW_SCORE_POSES);
    	settings.getBoolean(CFG_DONT_INCLUDE_RECEPTOR);
    	settings.getBoolean(CFG_KEEP_ONLY_BEST_POSE);
    	try {
    		settings.getString(CFG_BEST_BY);
    	} catch(InvalidSettingsException ise) {
    	}
    	try {
    		settings.getString(CFG_BEST_BY_PROPERTY);
    	} catch(InvalidSettingsException ise) {
    	}
    	try {
    		settings.getBoolean(CFG_KEEP_BEST_BY_LIGNUM);
    	} catch(InvalidSettingsException ise) {
    	}
    	try {
    		settings.getBoolean(CFG_KEEP_BEST_BY_TITLE);
    	} catch(InvalidSettingsException ise) {
    	}
    	
    	settings.getBoolean(CFG_FILTER_POSES);
    	settings.getString(CFG_H_BOND_ENERGY);
    	settings.getString(CFG_COULOMB_ENERGY);
    	settings.getString(CFG_METAL_ENERGY);
    	settings.getBoolean(CFG_EMODEL);
    	settings.getString(CFG_EMODEL_VAL);
    	try {
    		settings.getBoolean(CFG_IGNORE_DOCKING_SCORE);
    	} catch(InvalidSettingsException ise) {
    	}
 		    	
 	}
 	
 	 /**
 	  * Restores the status flags and view texts from internalData.xml in the node's internals
 	  * directory, when that file exists. A missing status key becomes an IOException carrying the
 	  * settings error as its cause; a missing or broken view entry is skipped and leaves that
 	  * view's text unchanged.
 	  */
 	 protected void loadInternals(final File nodeInternDir,
             final ExecutionMonitor exec) throws IOException,
             CanceledExecutionException
 	 {
		try {
			File f = new File(nodeInternDir, "internalData.xml");
			if (f.exists()) {
				final FileInputStream fis = new FileInputStream(f);
				// The stream is closed once the settings are loaded; the values are read from the
				// in-memory config.
				final NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();

				
			    m_status = config.getString("status_setting");
			    m_isRunning = config.getBoolean("isrunning_setting");
			    m_isCanceled = config.getBoolean("iscanceled_setting");
			    m_isComplete = config.getBoolean("iscomplete_setting");
			    m_isError = config.getBoolean("iserror_setting");
			 	
		 		// Retrieve the values it was saved to
		 		for(int viewNum = 0; viewNum < viewText.length; viewNum++) {
		 	 		try {
		 	 			final Config subConfig = config.getConfig("view_"+viewNum);
		 		 		viewText[viewNum] = subConfig.getString("view");
		 		 		beforeViewText[viewNum] = subConfig.getString("bview");
		 		 		afterViewText[viewNum] = subConfig.getString("aview");
		 				viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
		 	 		}
		 	 		catch(Exception ise) {
		 	 			// ignore
		 	 		}
		 		}
			}
			
		} catch (InvalidSettingsException e) {
			final IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
 	}
	
 	/**
 	 * Writes the status flags and, for each view, a view_<n> sub-config with the keys view, hview,
 	 * bview and aview, matching what loadInternals reads; null texts are stored as empty strings.
 	 */
 	protected void saveInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
                    CanceledExecutionException
    {
        final Config config = new NodeSettings("GlideSort_internal");
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);

        // Register the view
        for(int viewNum = 0; viewNum < viewText.length; viewNum++) {
	        final Config subConfig = config.addConfig("view_"+viewNum);
	        
	        if (viewText[viewNum] != null) {
	        	// The replacement is stored back into the field, so the in-memory view text
	        	// changes as well as the saved one.
	        	char specialUnicode = 12; // remove form feed characters from the view text
	        	viewText[viewNum] = viewText[viewNum].replaceAll(""+specialUnicode, "");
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

        final Config settings = config;
        // Same file name that loadInternals looks for.
        final File f = new File(nodeInternDir, "internalData.xml");
        final FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
    }
}
