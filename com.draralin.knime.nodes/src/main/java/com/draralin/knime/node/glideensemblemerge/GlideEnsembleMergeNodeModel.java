/*
 * Runs an external merge program on two tables of structures and turns its two result files into
 * two output tables. execute writes the selected structure column of each input table to a
 * temporary .mae file in the preference temp directory. It then builds one command line under the
 * DRARALIN directory, adding the two file names, a fresh random job name, the max-poses setting
 * and a host string, and runs it on a worker thread while a second thread keeps the node's one
 * view updated. Once both threads end, it checks for cancellation and failure and requires
 * <jobname>-poses.maegz and <jobname>_receptors.maegz. It parses each file into an output table
 * whose rows hold one "CT" MaestroCell each. The fixed-size view and stream arrays are shared by
 * reference with MAEFileUtils helpers and the two threads, and the status flags are always set
 * before notifyViews so views show the new state.
 */
package com.draralin.knime.node.glideensemblemerge;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
import com.draralin.knime.util.SchroNodeModel;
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
import java.util.Hashtable;
import java.util.Iterator;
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

/**
 * Node model with two input ports and two output ports, matching inData[0], inData[1] and the two
 * tables execute returns; status fields, m_hostname, m_exec and notifyViews come from
 * SchroNodeModel.
 */
public class GlideEnsembleMergeNodeModel extends SchroNodeModel {

	/**
	 * Set to this in the constructor; inside the anonymous Thread subclasses in execute, "this"
	 * would mean the thread, so the model is reached through this field instead.
	 */
	GlideEnsembleMergeNodeModel thisObj = null;
	
	/**
	 * Prefix of the temporary input file names, so each file is named like
	 * GlideEnsembleMerge_in_<random>.mae.
	 */
	static String nodeName = "GlideEnsembleMerge";
	
	/**
	 * Gives the current time as hour:minute:second followed by month.day.year; if that formatting
	 * throws, it falls back to the locale's short-date, long-time format. Used only in the log
	 * line written when the command starts.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * One slot per external process; the worker thread stores the started process here so the view
	 * helpers and clearProc/reloadProc can reach it.
	 */
	Process[] procs = new Process[1];
	/**
	 * The three Windows launch flags are set false in the constructor and not changed in this
	 * class, so on Windows the command is wrapped in run.bat (the last branch in the worker
	 * thread).
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	/**
	 * Arrays sized 1 describe the single view; arrays sized 0 hold add-to-view entries, so every
	 * loop over them runs zero times.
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

	/**
	 * Settings key for the structure column of the first input; m_columnName1 holds the chosen
	 * column and m_fn_columnName1 the bare name of the temp file written from it.
	 */
	static String CFG_COLUMN_NAME_1 = "column_name_1";
	String m_columnName1 = "";
	String m_fn_columnName1 = "";
	/**
	 * Same pair for the second input table.
	 */
	static String CFG_COLUMN_NAME_2 = "column_name_2";
	String m_columnName2 = "";
	String m_fn_columnName2 = "";
	
	static String CFG_MAX_POSES_PER_LIGAND = "max_poses_per_ligand";
	/**
	 * Kept as text so the dialog can store any entry; it is parsed to an int only in execute,
	 * where non-integer text fails with InvalidSettingsException.
	 */
	public String m_maxPosesPerLigand = "1";

	static String CFG_JOB_NAME = "jobname";
	/**
	 * Replaced with a random name at the start of every execute; output file names and the cleanup
	 * prefix are built from it.
	 */
	public String m_jobname = "";

	public static NodeLogger logger = NodeLogger.getLogger(GlideEnsembleMergeNodeModel.class);
	/**
	 * Per-view flag read by MAEFileUtils.logViewsOnError when deciding whether to log a view's
	 * text on failure; the constructor sets it false.
	 */
	public boolean[] viewShouldLogOnError = new boolean[1];
	public boolean[] viewTextIsHTML = new boolean[1];
	/**
	 * Text shown before, as and after the view's main content; persisted by saveInternals and
	 * restored by loadInternals.
	 */
	public String[] beforeViewText = new String[1];
	public String[] viewText = new String[1];
	public String[] afterViewText = new String[1];
	/**
	 * Time stamp of the last successful execute, set just before the tables are returned.
	 */
	public long m_endOfExecutionTime = 0;
	public InputStream [] viewFilesIS = new InputStream[1];
	public InputStream [] viewFilesIS2 = new InputStream[1];
	public InputStream [] addToViewFilesIS = new InputStream[0];
	public InputStream [] addToViewFilesIS2 = new InputStream[0];
	/**
	 * Output and error streams of the external process, filled and closed through MAEFileUtils
	 * helpers.
	 */
	public InputStream [] execISout = new InputStream[1];
	public InputStream [] execISerr = new InputStream[1];
	/**
	 * Holds the view-updater thread while it runs; cleared after it is joined, so a non-null value
	 * means an updater may still be alive.
	 */
	Thread[] m_thread = new Thread[1];
	/**
	 * Slot through which the finished process is handed to the view updater.
	 */
	public Process[] m_procArr = new Process[1];

	/**
	 * Constructor for the node model.
	 */
	protected GlideEnsembleMergeNodeModel() {
		super(2, 2);

		// Runs once for the single view, so no view text is null before the first save or display.
		int v0 = 0;
		while ( v0 < 1 ) {
			beforeViewText[v0] = "";
			viewText[v0] = "";
			afterViewText[v0] = "";
			viewShouldLogOnError[v0] = false;
			viewTextIsHTML[v0] = false;
			v0++;
		}

		m_thread[0] = null;
		m_procArr[0] = null;
		
		useWinRun[0] = false;
		useWinSh[0] = false;
		useWinNothing[0] = false;
		
		// Must be set before execute starts its threads, which read it.
		thisObj = this;
		// Marks the executable as producing a view that is read from a stream; passed to the view
		// helpers.
		executableHasViewThatReadsFromStream[0] = true;
	}

	/**
	 * Hands every view and stream array to MAEFileUtils.clearProc for process procNum, and
	 * repaints the views only when the helper returns true.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(
				viewFilesIS,viewFilesIS2,
				viewStreamFromExec,addToViewStreamFromExec,viewStream,
				viewText,addToViewStream,addToViewStreamViewNumber,
				addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,execISout,execISerr,
				logger,procNum
		);
		if (shouldNotify) {
			notifyViews(this);
		}
	}
	
	/**
	 * Hands the view arrays and procs to MAEFileUtils.reloadProc for process procNum; with one
	 * process, 0 is the only valid index.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(
				viewFilesIS,viewFilesIS2,
				viewStreamFromExec,addToViewStreamFromExec,viewStream,
				addToViewStream,addToViewFilesIS,addToViewFilesIS2,
				viewTextIsHTML,viewIsStream,addToViewIsStream,beforeViewText,afterViewText,viewFiles,addToViewFiles,
				executableHasViewThatReadsFromStream, execISout,execISerr,procs,procNum
		);
	}

	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		
		// One map per input table, handed to the file writer for that table.
		HashMap[] smilesColToMolCol = new HashMap[2];
		for (int iid=0; iid < 2; iid++) {
			smilesColToMolCol[iid] = new HashMap();
		}
		String newline = MAEFileUtils.newline;
		// Inherited list of job ids; emptied so ids from an earlier run are not waited on again.
		allJobIdsToWaitFor.removeAllElements();
		// Every temp file and reader is recorded here so the cancel and finish paths can delete or
		// close them together.
		final Vector<File> allTempFiles = new Vector();
		final Vector<Reader> allTempReaders = new Vector();

		// The license is checked before any file is written or process started.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}
		// All input files, scripts and job outputs live in this directory, so it must exist and be
		// a directory or nothing can run.
		final String tmpDirStrF = com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir") ;
		final File tmpDirF = new File(tmpDirStrF);
		if ( (!tmpDirF.exists()) || (!tmpDirF.isDirectory()) ) {
			throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}


		// Clears the view text of the previous run for the single view.
		int j0 = 0;
		while ( j0 < 1 ) {
			beforeViewText[j0] = "";
			viewText[j0] = "";
			afterViewText[j0] = "";
			viewTextIsHTML[j0] = false;
			j0++;
		}
		// Without DRARALIN there is no program path; the error state is set and views notified
		// before throwing so the view shows "Error" rather than an old status.
		String draralinDirTmp = MAEFileUtils.getenv("DRARALIN");
		if (draralinDirTmp == null) {
			FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
			this.m_isComplete = false;
			this.m_isCanceled = false;
			this.m_isRunning = false;
			this.m_isError = true;
			this.m_status = "Error";
			this.notifyViews(this);
			throw e;
		}
		// The separator is appended once so sub-paths can be concatenated directly.
		final String draralinDir = draralinDirTmp + MAEFileUtils.separator;
		
		// nextInt can be negative, so the name may look like glide_ensemble_merge_job_-1234; a new
		// name each run keeps this run's output names apart from earlier ones.
		m_jobname = "glide_ensemble_merge_job_"+(new Random().nextInt());
		final String tmpDirName = tmpDirStrF;
		final File tmpDir = tmpDirF;
		m_exec = exec;
		// Arrays give the anonymous thread final references whose contents can still change; the
		// two-element error arrays are indexed by output table.
		final String[] cmdlines = new String[1];
		final boolean[] hasErrors = new boolean[2];
		final boolean[] hasAllErrors = new boolean[2];
		final boolean[] hasErrorsForLine = new boolean[2];
		int ii0 = 0;
		while ( ii0 < 2) {
			hasErrors[ii0] = false;
			// hasAllErrors starts true and is cleared by the first row written without an error.
			hasAllErrors[ii0] = true;
			hasErrorsForLine[ii0] = false;
			ii0++;
		}

		int i1 = 0;
		while ( i1 < 1 ) {
			procs[i1] = null;
			i1++;
		}		

		int i2 = 0;
		while ( i2 < 1 ) {
			viewStreamFromExec[i2] = 0;
			viewStream[i2] = 0;
			viewIsStream[i2] = false;
			viewFiles[i2] = null;
			i2++;
		}

		{
			int i5 = 0;
			while ( i5 < 0 ) {
				addToViewStreamFromExec[i5] = 0;
				addToViewStream[i5] = 0;
				addToViewStreamViewNumber[i5] = 0;
				addToViewFiles[i5] = null;
				addToViewIsStream[i5] = false;
				i5++;
			}
		} 

		// Program path under DRARALIN, e.g. <DRARALIN>/utilities/glide_ensemble_merge; arguments
		// are appended below.
		cmdlines[0] = draralinDir+"utilities"+MAEFileUtils.separator+"glide_ensemble_merge"+"  "+" ";
		
		int colIndex = -1;
		// If the configured column is not in the first table, column 0 is used instead of failing;
		// configure normally makes sure the column exists.
		colIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName1);
		if (colIndex < 0) {
			colIndex = 0;
		}
		final int columnName1ColumnIndex = colIndex;
		File inputFile = null;
		// createTempFile picks a unique name in tmpDir; deleteOnExit and allTempFiles give two
		// ways the file gets removed.
		inputFile = File.createTempFile(nodeName +"_in_", ".mae", tmpDir);
		inputFile.deleteOnExit();
		allTempFiles.add(inputFile);
		// Only the bare file name goes onto the command line; the process is started with tmpDir
		// as its working directory.
		m_fn_columnName1 = inputFile == null ? "" : inputFile.getName();
		long startTime = System.currentTimeMillis();
		// A null title map is passed, so no key-to-title mapping is recorded for this table.
		HashMap<String,String> keyToTitle = null;
		logger.info("Preparing input file '" + inputFile.getAbsolutePath()+"'");
		// Writes the chosen column of the first table into inputFile; smilesColToMolCol[0] is this
		// table's map.
		MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0], colIndex, keyToTitle, false, m_exec, smilesColToMolCol[0], m_columnName1);
		logger.info("Finished preparing file time " + ((System.currentTimeMillis()-startTime)/1000.0) + " seconds");

		int colIndex2 = -1;
		// Same fallback to column 0 when the second table lacks the configured column.
		colIndex2 = inData[1].getDataTableSpec().findColumnIndex(thisObj.m_columnName2);
		if (colIndex2 < 0) {
			colIndex2 = 0;
		}
		final int columnName2ColumnIndex2 = colIndex2;
		File inputFile2 = null;
		// Same prefix as the first file; createTempFile still keeps the two names distinct.
		inputFile2 = File.createTempFile(nodeName +"_in_", ".mae", tmpDir);
		inputFile2.deleteOnExit();
		allTempFiles.add(inputFile2);
		m_fn_columnName2 = inputFile2 == null ? "" : inputFile2.getName();
		long startTime2 = System.currentTimeMillis();
		HashMap<String,String> keyToTitle2 = null;
		logger.info("Preparing input file '" + inputFile2.getAbsolutePath()+"'");
		MAEFileUtils.writeTypeToFileFromColumn(inputFile2, inData[1], colIndex2, keyToTitle2, false, m_exec, smilesColToMolCol[1], m_columnName2);
		logger.info("Finished preparing file time " + ((System.currentTimeMillis()-startTime2)/1000.0) + " seconds");

		// command
		cmdlines[0] += "  "+m_fn_columnName1;
		cmdlines[0] += "  "+m_fn_columnName2;
		// Full command, for example: .../glide_ensemble_merge  GlideEnsembleMerge_in_11.mae
		// GlideEnsembleMerge_in_22.mae --jobname=glide_ensemble_merge_job_42 -m 1 -HOST <host>.
		cmdlines[0] += " " + "--jobname="+thisObj.m_jobname;
		int maxPosesPerLigand;
		try {
			// trim lets " 3 " parse as 3; a null setting becomes the text "null" through
			// String.valueOf and fails the parse. This check runs after both input files have been
			// written.
			maxPosesPerLigand = Integer.parseInt(String.valueOf(thisObj.m_maxPosesPerLigand).trim());
		} catch (NumberFormatException nfe) {
			throw new InvalidSettingsException("Max poses per ligand must be an integer: '"+thisObj.m_maxPosesPerLigand+"'");
		}
		cmdlines[0] += " " + "-m "+maxPosesPerLigand;
		// The host string from the node settings is normalized by JobHostManager before being
		// appended.
		cmdlines[0] += " -HOST " +JobHostManager.prepareHostString(m_hostname);

		final BufferedDataTable[] finData = inData;
		// The worker thread cannot throw checked exceptions to execute, so it stores them here and
		// execute rethrows after the join.
		final Exception[] execFailure = new Exception[1];
		// Starts the external command and blocks until it exits; the main thread waits on it
		// through join.
		final Thread execThread = new Thread() {
			public void run() {
				try {
					Process proc = null;
					final int m_rowNumber = 1;
					long startTime = System.currentTimeMillis();
					logger.info(getDateString() + ": Running cmdline[0]='="+cmdlines[0]+"'");
					String [] execArgs = new String[1];
					execArgs[0] = cmdlines[0];
					// Only the last branch is reached with the flags as set: file names in the
					// command are converted, and the command is run through run.bat from
					// DRARALIN_KNIME_SCRIPTS, quoted with single quotes.
					if (MAEFileUtils.isWindows) {
						if (useWinRun[0]) {
							// Drops everything up to and including the first "run ", so "x/run
							// prog a" becomes "prog a".
							if (execArgs[execArgs.length-1].indexOf("run ") >= 0) {
								execArgs[execArgs.length-1] = execArgs[execArgs.length-1].substring(execArgs[execArgs.length-1].indexOf("run ")+4);
							}
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
							execArgs[0] = "'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat"+"' " +execArgs[execArgs.length-1];
						} else if (useWinNothing[0]) {
							execArgs[execArgs.length-1] = execArgs[execArgs.length-1];
							execArgs[0] = execArgs[execArgs.length-1];
						} else if (useWinSh[0]) {
							// Writes the command into a .sh file in tmpDir and runs that file with
							// sh.
							File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
							allTempFiles.add(inFile);
							FileWriter fw = new FileWriter(inFile);
							fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length-1]));
							fw.close();
							execArgs[execArgs.length-1] = "sh \""+inFile.getAbsolutePath()+"\"";
						} else {
							execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
							execArgs[0] = "'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat"+"' "+execArgs[execArgs.length-1];
						}
						logger.info("WINDOWS: '"+execArgs[execArgs.length-1]+"'");
					} 
					// execArgs is built with one element, so the single command string goes to
					// MAEFileUtils.exec with tmpDir as the working directory.
					if (execArgs.length == 1) {
						proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
					} else {
						proc = Runtime.getRuntime().exec(execArgs, null, tmpDir);
					}
					// Published before waitFor so the view updater can attach to the running
					// process.
					procs[0] = proc;
					// Success is judged afterwards by whether the output files exist, not by the
					// process exit value.
					proc.waitFor();
					// When the run was canceled, the thread leaves without handing the process to
					// m_procArr.
					if (m_isCanceled) {
						return;
					}
					logger.info("Completed time " + ((System.currentTimeMillis()-startTime)/1000.0) + " seconds");
					m_procArr[0] = proc;
				} catch (java.io.IOException ioe) {
					ioe.printStackTrace();
					execFailure[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					execFailure[0] = ie;
				}
			}
		};


		// View 0 is fed from an output stream of process 0 instead of a file.
		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;

		int u0 = 0;
		while ( u0 < 1 ) {
			viewText[u0] = "";
			u0++;
		}

		// Stream slots are reset so the updater does not read streams left over from a previous
		// run.
		u0 = 0;
		while ( u0 < 1 ) {
			viewFilesIS[u0] = null;
			viewFilesIS2[u0] = null;
			u0++;
		}
		u0 = 0;
		while ( u0 < 0 ) {
			addToViewFilesIS[u0] = null;
			addToViewFilesIS2[u0] = null;
			u0++;
		}
		// The view shows "Running..." before the process starts.
		this.m_isComplete = false;
		this.m_isRunning = true;
		this.m_isCanceled = false;
		this.m_isError = false;
		this.m_status = "Running...";
		this.notifyViews(this);

		execThread.start();

		// keeps the views updated while the external process runs
		m_stopThread[0] = false;
		m_thread[0] = new Thread() {
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(
					m_procArr,execThread,
					viewIsStream,viewStream,viewFilesIS,viewFilesIS2,viewTextIsHTML,viewStreamFromExec,beforeViewText,afterViewText,
					procs,addToViewFiles,addToViewFilesIS,addToViewFilesIS2,
					addToViewIsStream,addToViewStream,addToViewStreamViewNumber,execISout,execISerr,
					executableHasViewThatReadsFromStream,viewFiles,addToViewStreamFromExec,viewText,
					logger,thisObj,m_stopThread,m_thread,tmpDir);
			}
		};
		// Reset just before the updater starts; the worker thread sets it once the process is
		// done.
		m_procArr[0] = null;
		m_thread[0].start();
		// Throwables from the join are swallowed so execute still goes on to join the updater
		// thread.
		try {execThread.join();
		} catch (Throwable t0) { }
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		// Both threads have finished by here, so the shared slots are cleared.
		m_thread[0] = null;
		m_procArr[0] = null;

		// One last view refresh after both threads end, so output written just before the process
		// exited is shown.
		MAEFileUtils.checkAndUpdateViews(
			thisObj,logger,
			viewFilesIS,viewFilesIS2,
			viewStreamFromExec,addToViewStreamFromExec,viewStream,
			viewText,addToViewStream,addToViewStreamViewNumber,addToViewFilesIS,addToViewFilesIS2,
			viewTextIsHTML,viewIsStream,addToViewIsStream,beforeViewText,afterViewText,viewFiles,addToViewFiles,
			executableHasViewThatReadsFromStream,execISout,execISerr,procs
		);
		
		// Cancellation during the run: readers and view streams are closed. When the delete.temp
		// preference is on, every file whose name starts with an input file's stem or with the job
		// name is removed, e.g. stem GlideEnsembleMerge_in_11 for GlideEnsembleMerge_in_11.mae.
		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName1,".")+"'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName1,"."), tmpDir);
				logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName2,".")+"'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName2,"."), tmpDir);
				logger.debug("checking to delete temporary files starting with '"+thisObj.m_jobname+"'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,thisObj.m_jobname, tmpDir);

				MAEFileUtils.clearFiles(allTempFiles);
			}
			this.beforeCanceledException();
			throw new Exception("Canceled");
		}

		// Failure to start or wait for the process: status becomes ERROR, view text is logged if
		// enabled, and the stored exception is rethrown.
		if (execFailure[0] != null) {
			setStatus(Status.ERROR);
			MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
			throw execFailure[0];
		}

		// Index 0 is built from the poses file and index 1 from the receptors file; each table
		// gets its own spec flag, container and column creator list.
		boolean [] redoDataTableSpec = new boolean[2];
		BufferedDataTable [] outputBT = new BufferedDataTable[2];
		Vector[] dataColumnSpecCreators = new Vector[2];
		int tableIdx = 0;
		while ( tableIdx < 2) {
			dataColumnSpecCreators[tableIdx] = new Vector();
			tableIdx++;
		}

		DataColumnSpecCreator dcsc = null;
		int dcscPlaceTable0 = -1;
		HashSet<String> allPropsTable0 = new HashSet<String>();
		boolean finishedTable0 = false;
		try {
			// A missing file and any exception during the check both end in the catch below, which
			// sets error state, waits for the updater, notifies views and throws "Output file ...
			// not found".
			if (!new File(tmpDir+MAEFileUtils.separator+thisObj.m_jobname+"-poses.maegz").exists()) {
				this.m_isComplete = false;
				this.m_isCanceled = false;
				this.m_isRunning = false;
				this.m_isError = true;
				this.m_status = "Error";
				JobHostManager.checkScriptsVariable(logger);
				// Waiting for the updater first lets the views hold their final text before it is
				// logged.
				if (this.m_thread[0] != null) {
					if (this.m_thread[0].isAlive()) {
						this.m_thread[0].join();
					}
				}

				this.notifyViews(this);
				MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);

				throw new Exception("Output file '" +thisObj.m_jobname+"-poses.maegz"+"' not found");
			}
		} catch (Exception e) {
			JobHostManager.checkScriptsVariable(logger);
			this.m_isComplete = false;
			this.m_isCanceled = false;
			this.m_isRunning = false;
			this.m_isError = true;
			this.m_status = "Error";

			if (this.m_thread[0] != null) {
				if (this.m_thread[0].isAlive()) {
					this.m_thread[0].join();
				}
			}
			this.notifyViews(this);

			MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);

			throw new Exception("Output file '" +thisObj.m_jobname+"-poses.maegz"+"' not found");
		}

		// The spec must be rebuilt after reading, because property columns are only known once the
		// records are parsed.
		redoDataTableSpec[0] = true;
		// Each output table starts with one "CT" MaestroCell column; its index is passed later to
		// finishPopulatingAllPropertiesMaestro along with the collected property names.
		dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
		final DataColumnSpecCreator dcscTable0 = dcsc;
		dcscPlaceTable0 = dataColumnSpecCreators[0].size();
		dataColumnSpecCreators[0].add(dcsc); 

		int dcscPlaceTable1 = -1;
		HashSet<String> allPropsTable1 = new HashSet<String>();
		boolean finishedTable1 = false;
		try {
			// Same check for the receptors file, with the same error handling.
			if (!new File(tmpDir+MAEFileUtils.separator+thisObj.m_jobname+"_receptors.maegz").exists()) {
				this.m_isComplete = false;
				this.m_isCanceled = false;
				this.m_isRunning = false;
				this.m_isError = true;
				this.m_status = "Error";
				JobHostManager.checkScriptsVariable(logger);
				if (this.m_thread[0] != null) {
					if (this.m_thread[0].isAlive()) {
						this.m_thread[0].join();
					}
				}

				this.notifyViews(this);
				MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);

				throw new Exception("Output file '" +thisObj.m_jobname+"_receptors.maegz"+"' not found");
			}
		} catch (Exception e) {
			JobHostManager.checkScriptsVariable(logger);
			this.m_isComplete = false;
			this.m_isCanceled = false;
			this.m_isRunning = false;
			this.m_isError = true;
			this.m_status = "Error";

			if (this.m_thread[0] != null) {
				if (this.m_thread[0].isAlive()) {
					this.m_thread[0].join();
				}
			}
			this.notifyViews(this);

			MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);

			throw new Exception("Output file '" +thisObj.m_jobname+"_receptors.maegz"+"' not found");
		}

		redoDataTableSpec[1] = true;
		dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
		final DataColumnSpecCreator dcscTable1 = dcsc;
		dcscPlaceTable1 = dataColumnSpecCreators[1].size();
		dataColumnSpecCreators[1].add(dcsc); 

		BufferedDataContainer[] bdc = new BufferedDataContainer[2];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[2][];

		// Containers are created from the creator lists before any row is read.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);



		int rowID = 0;
		int colID = 0;
		long outputStartTime = System.currentTimeMillis();
		logger.info("Preparing output");

		BufferedReader readerTable0 = null;
		File fileTable0 = null;
		try {
			// The poses file is read through MultiMemberGZIPInputStream; the reader is registered
			// so the cancel, empty-output and finish paths close it.
			readerTable0 = new BufferedReader(
			new InputStreamReader(new MultiMemberGZIPInputStream(new FileInputStream(fileTable0 = new File(tmpDir+MAEFileUtils.separator+thisObj.m_jobname+"-poses.maegz")))));
			allTempReaders.add(readerTable0);
		} catch (Exception e0) {
			// On open failure, the updater is allowed to finish and view text is logged before the
			// exception is rethrown.
			if (this.m_thread[0] != null) {
				if (this.m_thread[0].isAlive()) {
					this.m_thread[0].join();
				}
			}
			MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
			exec.setProgress(1.0, "Error parsing input");
			throw e0;
		}

		Iterator allCtsTable0 = MAEFileUtils.parseBufferReaderForCTsIterator(exec,readerTable0,fileTable0,true,true, 1, 100000);
		boolean continueToNextRowTable0 = true;
		boolean anyOutputTable0 = false;
		rowID = 0;
		colID = 0;
		RowIterator rowIteratorTable0 = null;
		// Row keys are Row0, Row1, ...; the set keeps each key unique, and the inner loop moves
		// rowID past any key already used.
		HashSet<String> allRowKeysTable0 = new HashSet<String>();
		if (inData.length > 0) {
			rowIteratorTable0 = inData[0].iterator();
		}
		// One pass per parsed record plus a final pass that finds the iterator empty; that last
		// pass makes no row and closes property collection once.
		while (continueToNextRowTable0) {
			hasErrorsForLine[0] = false;


			DataRow keyRowTable0 = null;
			if (rowIteratorTable0 != null) {
				if (rowIteratorTable0.hasNext()) {
					keyRowTable0 = rowIteratorTable0.next();
				}
			}
			RowKey rk = null;
			rk = new RowKey("Row"+rowID);
			while (allRowKeysTable0.contains(rk.toString())) {
				rowID++;		
				rk = new RowKey("Row"+rowID);
			}
			allRowKeysTable0.add(rk.toString());
			
			Vector allDataCells = new Vector();
			if (allCtsTable0.hasNext()) {
				Object cellStr = allCtsTable0.next();
				// Property names from every record are merged into allPropsTable0 before the
				// record becomes the row's single cell.
				MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(),allPropsTable0,m_exec,logger, tmpDirF, allTempFiles);
				allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),null,logger));
			} else {
				continueToNextRowTable0 = false;
				if (!finishedTable0) {
					// Runs once, after the last record, when every property name of the table is
					// known.
					MAEFileUtils.finishPopulatingAllPropertiesMaestro(allPropsTable0, redoDataTableSpec, 0, dataColumnSpecCreators, dcscPlaceTable0);
					finishedTable0 = true;
				}
			}

			// Cancellation is checked on every pass, the final empty pass included; it closes
			// readers and throws "Canceled".
			boolean isCan = false;
			try {
				exec.checkCanceled();
			} catch (org.knime.core.node.CanceledExecutionException cee) {
				isCan = true;
			}
			if (isCan) {
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled = true;
				this.notifyViews(this);
				MAEFileUtils.clearReaders(allTempReaders);
				this.beforeCanceledException();
				throw new Exception("Canceled");
			}
			
			// A row is added only when a record was read, so the final pass adds nothing.
			if (continueToNextRowTable0) {
				anyOutputTable0 = true;
				DataCell [] dc = new DataCell[allDataCells.size()];
				int q = 0;
				Enumeration en = allDataCells.elements();
				while (en.hasMoreElements()) {
					dc[q] = (DataCell) en.nextElement();
					q++;
				}
				DataRow row = new DefaultRow(rk, dc);
				// add it
				bdc[0].addRowToTable(row);


				rowID++;
				// hasErrors turns true on any row whose error flag is set; hasAllErrors stays true
				// only while every row so far had an error.
				if (hasErrorsForLine[0]) {
					hasErrors[0] = true;
				}
				if (hasAllErrors[0]) {
					if (!(hasErrorsForLine[0])) {
						hasAllErrors[0] = false;
					}
				}
			}
		}

		// A poses file that has no records is treated like a missing output file.
		if (!anyOutputTable0) {
			MAEFileUtils.clearReaders(allTempReaders);

			JobHostManager.checkScriptsVariable(logger);
			this.m_isComplete = false;
			this.m_isCanceled = false;
			this.m_isRunning = false;
			this.m_isError = true;
			this.m_status = "Error";
			if (this.m_thread[0] != null) {
				if (this.m_thread[0].isAlive()) {
					this.m_thread[0].join();
				}
			}

			this.notifyViews(this);

			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);

			throw new Exception("Output files not found.");
		}
		// Elapsed time is logged in seconds, e.g. 2500 ms is logged as 2.5.
		logger.info("Finished preparing output: time "+((System.currentTimeMillis()-outputStartTime)/1000.0)+" seconds");

		outputStartTime = System.currentTimeMillis();
		logger.info("Preparing output");

		BufferedReader readerTable1 = null;
		File fileTable1 = null;
		try {
			readerTable1 = new BufferedReader(
			new InputStreamReader(new MultiMemberGZIPInputStream(new FileInputStream(fileTable1 = new File(tmpDir+MAEFileUtils.separator+thisObj.m_jobname+"_receptors.maegz")))));
			allTempReaders.add(readerTable1);
		} catch (Exception e0) {
			if (this.m_thread[0] != null) {
				if (this.m_thread[0].isAlive()) {
					this.m_thread[0].join();
				}
			}
			MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
			exec.setProgress(1.0, "Error parsing input");
			throw e0;
		}

		Iterator allCtsTable1 = MAEFileUtils.parseBufferReaderForCTsIterator(exec,readerTable1,fileTable1,true,true, 1, 100000);
		boolean continueToNextRowTable1 = true;
		boolean anyOutputTable1 = false;
		rowID = 0;
		colID = 0;
		RowIterator rowIteratorTable1 = null;
		HashSet<String> allRowKeysTable1 = new HashSet<String>();
		if (inData.length > 0) {
			rowIteratorTable1 = inData[0].iterator();
		}
		// Same loop as for the poses file, writing into bdc[1] and using index 1 of the spec and
		// error arrays; row keys start again at Row0.
		while (continueToNextRowTable1) {
			hasErrorsForLine[1] = false;


			DataRow keyRowTable1 = null;
			if (rowIteratorTable1 != null) {
				if (rowIteratorTable1.hasNext()) {
					keyRowTable1 = rowIteratorTable1.next();
				}
			}
			RowKey rk = null;
			rk = new RowKey("Row"+rowID);
			while (allRowKeysTable1.contains(rk.toString())) {
				rowID++;		
				rk = new RowKey("Row"+rowID);
			}
			allRowKeysTable1.add(rk.toString());
			
			Vector allDataCells = new Vector();
			if (allCtsTable1.hasNext()) {
				Object cellStr = allCtsTable1.next();
				MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(),allPropsTable1,m_exec,logger, tmpDirF, allTempFiles);
				allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),null,logger));
			} else {
				continueToNextRowTable1 = false;
				if (!finishedTable1) {
					MAEFileUtils.finishPopulatingAllPropertiesMaestro(allPropsTable1, redoDataTableSpec, 1, dataColumnSpecCreators, dcscPlaceTable1);
					finishedTable1 = true;
				}
			}

			boolean isCan = false;
			try {
				exec.checkCanceled();
			} catch (org.knime.core.node.CanceledExecutionException cee) {
				isCan = true;
			}
			if (isCan) {
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled = true;
				this.notifyViews(this);
				MAEFileUtils.clearReaders(allTempReaders);
				this.beforeCanceledException();
				throw new Exception("Canceled");
			}
			
			if (continueToNextRowTable1) {
				anyOutputTable1 = true;
				DataCell [] dc = new DataCell[allDataCells.size()];
				int q = 0;
				Enumeration en = allDataCells.elements();
				while (en.hasMoreElements()) {
					dc[q] = (DataCell) en.nextElement();
					q++;
				}
				DataRow row = new DefaultRow(rk, dc);
				// add it
				bdc[1].addRowToTable(row);


				rowID++;
				if (hasErrorsForLine[1]) {
					hasErrors[1] = true;
				}
				if (hasAllErrors[1]) {
					if (!(hasErrorsForLine[1])) {
						hasAllErrors[1] = false;
					}
				}
			}
		}

		// A receptors file without records fails the node in the same way.
		if (!anyOutputTable1) {
			MAEFileUtils.clearReaders(allTempReaders);

			JobHostManager.checkScriptsVariable(logger);
			this.m_isComplete = false;
			this.m_isCanceled = false;
			this.m_isRunning = false;
			this.m_isError = true;
			this.m_status = "Error";
			if (this.m_thread[0] != null) {
				if (this.m_thread[0].isAlive()) {
					this.m_thread[0].join();
				}
			}

			this.notifyViews(this);

			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);

			throw new Exception("Output files not found.");
		}
		logger.info("Finished preparing output: time "+((System.currentTimeMillis()-outputStartTime)/1000.0)+" seconds");

		// Both tables are finished here, with their specs rebuilt from the property names
		// collected while reading.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

		// After success the same cleanup as on cancel: readers and streams closed, and with
		// delete.temp on, files matching the input stems and the job name are removed.
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName1,".")+"'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName1,"."), tmpDir);
			logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName2,".")+"'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName2,"."), tmpDir);
			logger.debug("checking to delete temporary files starting with '"+thisObj.m_jobname+"'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,thisObj.m_jobname, tmpDir);

			MAEFileUtils.clearFiles(allTempFiles);
		}
		// Status is set to finished before m_exec is dropped and the end time recorded.
		exec.setProgress(1.0, "Finished");         
		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		this.notifyViews(this);
		m_exec = null;
		this.m_endOfExecutionTime = System.currentTimeMillis();
		return outputBT;
	}

	/**
	 * Nothing is cleared on reset; view text and status stay until the next execute overwrites
	 * them.
	 */
	protected void reset() {
	}

	/**
	 * Picks default structure columns, validates both inputs and predicts one "CT" column per
	 * output table.
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		Enumeration en = null;

		String invString = "";

		Vector<String> invalidSettingsStrings = new Vector();

		// The host string is normalized here too, so a bad host is reported before execution.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

		// check column name1 exists
		if ( (inSpecs != null) && (inSpecs[0] != null) && (m_columnName1 != null) && (inSpecs[0].getColumnSpec(m_columnName1) == null) ) {
			m_columnName1 = null;
		}

		// set value if not set
		if ( (m_columnName1 == null) || m_columnName1.trim().length() == 0) {
			// Takes the first MaestroValue-compatible column, e.g. columns [ID:string, CT:Maestro,
			// Score:double] give "CT"; if none qualifies the name stays empty or null and the
			// check below records an error.
			for (int i=0; i < inSpecs[0].getNumColumns(); i++) {

				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				if (dt.isCompatible(MaestroValue.class)) {
					m_columnName1 = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}
		}

		// check type of to make sure it is correct
		if ( (m_columnName1 == null) || m_columnName1.trim().length() == 0 ||
				(inSpecs == null) || (inSpecs[0] == null) ||
				(inSpecs[0].getColumnSpec(m_columnName1) == null) ||
				(!inSpecs[0].getColumnSpec(m_columnName1).getType().isCompatible(MaestroValue.class)) ) {
			// Messages are collected so problems on both ports are reported in one exception.
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
		}

		
		// check column name2 exists
		if ( (inSpecs != null) && (inSpecs[1] != null) && (m_columnName2 != null) && (inSpecs[1].getColumnSpec(m_columnName2) == null) ) {
			m_columnName2 = null;
		}

		// set value if not set
		if ( (m_columnName2 == null) || m_columnName2.trim().length() == 0) {
			// Same default choice for the second input.
			for (int i=0; i < inSpecs[1].getNumColumns(); i++) {

				DataType dt = inSpecs[1].getColumnSpec(i).getType();
				if (dt.isCompatible(MaestroValue.class)) {
					m_columnName2 = inSpecs[1].getColumnSpec(i).getName();
					break;
				}
			}
		}

		// check type of to make sure it is correct
		if ( (m_columnName2 == null) || m_columnName2.trim().length() == 0 ||
				(inSpecs == null) || (inSpecs[1] == null) ||
				(inSpecs[1].getColumnSpec(m_columnName2) == null) ||
				(!inSpecs[1].getColumnSpec(m_columnName2).getType().isCompatible(MaestroValue.class)) ) {
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
		}

		
		Vector[] dataColumnSpecCreators = new Vector[2];
		int i0 = 0;
		while ( i0 < 2) {
			dataColumnSpecCreators[i0] = new Vector();
			i0++;
		}
		DataColumnSpecCreator dcsc = null;
		// With no input specs, both outputs get a plain "CT" column with no properties.
		if (inSpecs.length == 0) {
			dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
			dataColumnSpecCreators[0].add(dcsc);
			dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
			dataColumnSpecCreators[1].add(dcsc);
		} else {
			// The first output's CT column copies the "ct_fields" property of the selected input
			// column. If the column is not found, an empty "ct_fields" is set; if the column has
			// no such property, none is set.
			int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName1);
			dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
			dataColumnSpecCreators[0].add(dcsc);

			Hashtable<String,String> props = new Hashtable<String,String>();

			String oldProps = "";
			if (oldColIdx >= 0) {
				oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
			}
			if (oldProps != null) {
				props.put("ct_fields", oldProps);
			}
			DataColumnProperties dcp = new DataColumnProperties(props);
			dcsc.setProperties(dcp);

			// The second output's CT column takes its ct_fields from the same column of the first
			// input.
			int oldColIdx2 = inSpecs[0].findColumnIndex(thisObj.m_columnName1);
			dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
			dataColumnSpecCreators[1].add(dcsc);

			Hashtable<String,String> props2 = new Hashtable<String,String>();

			String oldProps2 = "";
			if (oldColIdx2 >= 0) {
				oldProps2 = inSpecs[0].getColumnSpec(oldColIdx2).getProperties().getProperty("ct_fields");
			}
			if (oldProps2 != null) {
				props2.put("ct_fields", oldProps2);
			}
			DataColumnProperties dcp2 = new DataColumnProperties(props2);
			dcsc.setProperties(dcp2);
		}

		
		// Messages are joined with " and "; two failing ports give "Input needs to be correct type
		// MaestroValue, and Input needs to be correct type MaestroValue,".
		if (!invalidSettingsStrings.isEmpty()) {
			invString = "";
			en = invalidSettingsStrings.elements();
			while (en.hasMoreElements()) {
				String iS = (String) en.nextElement();
				if (en.hasMoreElements()) {
					invString += iS + " and ";
				} else {
					invString += iS;
				}
			}
			throw new InvalidSettingsException(invString);
		}

		// Each creator list holds one entry here, so each returned spec has the single "CT"
		// column.
		DataTableSpec [] dts = new DataTableSpec[2];
		int i4 = 0;
		while ( i4 < 2 ) {
			if (dataColumnSpecCreators[i4].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i4].size()];
				int j = 0;
				en = dataColumnSpecCreators[i4].elements();
				while (en.hasMoreElements()) {
					dcsc = (DataColumnSpecCreator) en.nextElement();
					allDataColumnSpecsForTable[j] = dcsc.createSpec();
					j++;
				}
				dts[i4] = new DataTableSpec(allDataColumnSpecsForTable);
			}
			i4++;
		}
		return dts;
	}
	

	/**
	 * The bundle version is saved with the settings so a later load can log when it differs.
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addString(CFG_COLUMN_NAME_1, m_columnName1);
        settings.addString(CFG_COLUMN_NAME_2, m_columnName2);
		
		settings.addString(CFG_MAX_POSES_PER_LIGAND,m_maxPosesPerLigand);
		settings.addString(CFG_JOB_NAME,m_jobname);
		settings.addString("hostname",m_hostname);
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

	}

	/**
	 * A version mismatch is only logged. Missing column keys keep the current names, while max
	 * poses, job name and hostname are required and throw InvalidSettingsException when absent.
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		String currentVersionString;
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception e) {
		}
		try {
			currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception e) {
		}
		
		try {
			m_columnName1 = settings.getString(CFG_COLUMN_NAME_1);
		} catch (Exception e) {
		}
		try {
			m_columnName2 = settings.getString(CFG_COLUMN_NAME_2);
		} catch (Exception e) {
		}
		m_maxPosesPerLigand = settings.getString(CFG_MAX_POSES_PER_LIGAND);
		m_jobname = settings.getString(CFG_JOB_NAME);
		m_hostname = settings.getString("hostname");
		try {
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		// View text and status keys are optional: the first missing key ends the block, and values
		// read before it stay assigned.
		try {
			int viewNum =0;
			while (viewNum < 1 ) {
				viewText[viewNum] = settings.getString("view_"+viewNum);
				beforeViewText[viewNum] = settings.getString("bview_"+viewNum);
				afterViewText[viewNum] = settings.getString("aview_"+viewNum);
				viewTextIsHTML[viewNum] = settings.getBoolean("hview_"+viewNum);					
				viewNum++;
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
	 * Checks the same required keys as loadValidatedSettingsFrom without changing any field; the
	 * column keys are optional.
	 */
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		String currentVersionString;
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception e) {
		}
		try {
			currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception e) {
		}
		
		try {
			settings.getString(CFG_COLUMN_NAME_1);
		} catch (Exception e) {
		}
		try {
			settings.getString(CFG_COLUMN_NAME_2);
		} catch (Exception e) {
		}
		settings.getString(CFG_MAX_POSES_PER_LIGAND);
		settings.getString(CFG_JOB_NAME);
		settings.getString("hostname");
	}
	

	/**
	 * Reads status and view text from internalData.xml when the file exists; if it does not, the
	 * fields keep their values.
	 */
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
        try {
            final File f = new File(nodeInternDir, "internalData.xml");
            if (f.exists()) {
            	final FileInputStream fis = new FileInputStream(f);
            	final NodeSettingsRO config = NodeSettings.loadFromXML(fis);
            	fis.close();

        		m_status = config.getString("status_setting");
        		m_isRunning = config.getBoolean("isrunning_setting");
        		m_isCanceled = config.getBoolean("iscanceled_setting");
        		m_isComplete = config.getBoolean("iscomplete_setting");
        		m_isError = config.getBoolean("iserror_setting");

        		int viewNum =0;
        		while (viewNum < 1) {
         			// A missing or bad view sub-config is skipped, leaving that view's fields as
         			// they were.
         			try {
         				Config subConfig = config.getConfig("view_"+viewNum);
        				viewText[viewNum] = subConfig.getString("view");
        				beforeViewText[viewNum] = subConfig.getString("bview");
        				afterViewText[viewNum] = subConfig.getString("aview");
         				viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");					
         			} catch (Exception e) {
        			}
                	viewNum++;
        		}

        	}
        } catch (final InvalidSettingsException ise) {
        	// InvalidSettingsException is wrapped in an IOException with the original kept as its
        	// cause, matching the declared throws.
        	final IOException ioe = new IOException(ise.getMessage());
        	ioe.initCause(ise);
        	throw ioe;
        }
	}
	

	/**
	 * Writes status flags and one "view_0" sub-config to internalData.xml, the file loadInternals
	 * reads.
	 */
	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
        final Config config = new NodeSettings("GlideEnsembleMerge_internal");
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);

        int viewNum = 0;
		while (viewNum < 1) {
			Config subConfig = config.addConfig("view_"+viewNum);
			if (viewText[viewNum] != null) {
				// Form-feed characters are removed from the stored field itself before it is
				// written.
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'),"");
				subConfig.addString("view", viewText[viewNum]);
			} else {
				// Null texts are stored as "", so loadInternals always finds every key.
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

			viewNum++;
		}
		final Config settings = config;
        final File f = new File(nodeInternDir, "internalData.xml");
        final FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
	}
	

}
