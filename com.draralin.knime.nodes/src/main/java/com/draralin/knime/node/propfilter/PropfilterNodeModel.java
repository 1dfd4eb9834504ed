/*
 * Runs an external command-line structure filter as a KNIME node and turns its result file into a
 * one-column table. execute writes the filter condition and the chosen input column to temporary
 * files, builds a command line, and runs it on a worker thread while a second thread feeds the
 * node views through MAEFileUtils. It then parses the "-out.mae" result file into rows of a single
 * "CT" column of MaestroCell. The one-element arrays (procs, the view* and execIS* arrays) are
 * state shared with the MAEFileUtils helpers, which fill and read them in place. The inherited
 * status flags (m_isRunning, m_isError and the rest) are set before each notifyViews call so views
 * see the current state. configure chooses the column and predicts the output spec, the settings
 * methods persist column and condition, and saveInternals/loadInternals keep view text and status
 * in internalData.xml.
 */
package com.draralin.knime.node.propfilter;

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
import java.text.Format;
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
 * This is the model implementation of Propfilter. It runs the Draralin propfilter utility
 * with the configured filter condition on a Maestro column and outputs the resulting structures.
 */
public class PropfilterNodeModel extends SchroNodeModel {

	/**
	 * Set to this at the end of the constructor; inside the anonymous Thread subclasses "this" is
	 * the thread, so the threads and the helpers reach the model through this field.
	 */
	PropfilterNodeModel thisObj = null;
	static String nodeName = "Propfilter";

	/**
	 * Formats the current time with the pattern "HH:mm:ss MM.dd.yyyy": 14 h 5 min 9 s gives
	 * "14:05:09" followed by month.day.year. If building or applying the pattern throws, it falls
	 * back to the locale's short-date, long-time format. The result is used only in log lines.
	 */
	static String getDateString() {
	   try {
		Format formatter	 = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
		   return formatter.format(Calendar.getInstance ().getTime ());
	   } catch (Exception ex) {
			Format formatter	 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
		   return formatter.format(Calendar.getInstance ().getTime ());
	   }
	}


	/**
	 * Slot 0 receives the running Process from the exec thread, so the view updater, clearProc and
	 * reloadProc can reach it.
	 */
	Process[] procs = new Process[1];
	/**
	 * No shown code sets useWinRun, useWinSh or useWinNothing to true, so on Windows the exec
	 * thread takes its final run.bat branch.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1]; // don't do any conversions of the command line
	/**
	 * Set to true in the constructor and only passed on to the MAEFileUtils view helpers.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	/**
	 * There is one view, so the per-view arrays have length 1 and the addToView* arrays have
	 * length 0; loops over the latter never run.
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
	 *
	 */
	public void clearProc(int procNum) {
		// Hands the view buffers and process output streams for view procNum to the helper; only
		// index 0 exists. Views are notified only when the helper reports a change.
		boolean shouldNotify = MAEFileUtils.clearProc(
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
															execISout,execISerr,logger,procNum);
		if (shouldNotify) notifyViews(this);
	}

	/**
	 *
	 */
	public void reloadProc(int procNum) {
		// Re-reads the view contents for procNum through the helper with the same shared arrays;
		// unlike clearProc it does not notify views itself.
		MAEFileUtils.reloadProc(
															viewFilesIS,
															viewFilesIS2,
															viewStreamFromExec,
															addToViewStreamFromExec,
															viewStream,
															addToViewStream,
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
															execISout,execISerr,
															procs,procNum);

	}


	// the settings key which is used to retrieve and 
	// store the settings (from the dialog or from a settings file)    
	static String CFG_COLUMN_NAME = "column_name";
	/**
	 * m_columnName is the input column to send. m_fn_columnName holds only the file name, without
	 * directory, of the temporary input file. Its part before the last "." also names the output
	 * file and is the prefix used when deleting temp files.
	 */
	String m_columnName, m_fn_columnName;
	static String CFG_FILTER_CONDITION = "filter_condition";
	/**
	 * Written verbatim to a temporary ".in" file whose path is passed to the utility after -f.
	 */
	public String m_filterCondition;
	public static NodeLogger logger = NodeLogger.getLogger(PropfilterNodeModel.class);
	/**
	 * Per-view arrays, one entry each. viewShouldLogOnError decides whether logViewsOnError writes
	 * a view's text to the log when execution fails.
	 */
	public boolean viewShouldLogOnError[], viewTextIsHTML[];
	public String beforeViewText[],
		viewText[];
		public String afterViewText[];
		/**
		 * Stays 0 until an execute call finishes successfully.
		 */
		public long m_endOfExecutionTime;
		/**
		 * Streams that the view helpers open and read; every exit path of execute closes them
		 * through closeAllViewInputStreams.
		 */
		public InputStream viewFilesIS[], viewFilesIS2[],
		 addToViewFilesIS[], addToViewFilesIS2[],
		  execISout[], execISerr[];


			/**
			 * m_thread[0] holds the view-updater thread while execute runs. m_procArr[0] is the
			 * process handle passed to that updater.
			 */
			Thread m_thread[];
			public Process				m_procArr[];
				
		protected PropfilterNodeModel() {
		    // The two 1s are the input and output port counts, matching the single inData[0] read
		    // and the single table returned.
		    super(1, 1);
		   
			useWinSh[0] = false;
			useWinNothing[0] = false;
			executableHasViewThatReadsFromStream[0] = true;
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
			m_filterCondition = "";
			viewShouldLogOnError = new boolean[1];
			viewTextIsHTML = new boolean[1];
			beforeViewText = new String[1];
			viewText = new String[1];
			afterViewText = new String[1];
			m_endOfExecutionTime = 0;
			// Fills the per-view strings with "" and flags with false so later concatenation and
			// saveInternals don't see nulls.
			for (int i = 0; i < 1; i++) {
				beforeViewText[i] = "";
				viewText[i] = "";
				afterViewText[i] = "";
				viewShouldLogOnError[i] = false;
				viewTextIsHTML[i] = false;
			}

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
			

		thisObj = this;
	}



    /**
     * {@inheritDoc}
     * @throws Exception 
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        // One map per input port; it is passed to writeTypeToFileFromColumn with the column data.
        HashMap[] smilesColToMolCol = new HashMap[1];
        for (int i = 0; i < 1; i++) smilesColToMolCol[i] = new HashMap();

		String newline = MAEFileUtils.newline;

		// Inherited list; it is emptied so job IDs from an earlier run are not carried into this
		// one.
		allJobIdsToWaitFor.removeAllElements();
				
		// Temporary files and readers are gathered here so every exit path can release them. Files
		// are removed only when the "delete.temp" preference is set.
		Vector<File> allTempFiles = new Vector();
		Vector<Reader> allTempReaders = new Vector();

		// Checked before any file is created, so a missing license leaves nothing on disk.
		if (!DraralinUIPlugin.getHasLicense() ) {			
			throw new Exception("License is not correctly set");
		}

		// All temporary files go in this directory, and it is also the working directory of the
		// process. A missing path or a plain file stops execution here.
		String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirF = new File(tmpDirStrF);
		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		// Clears the view text left from a previous run so the views start empty.
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";	
			viewText[i] = "";	
			afterViewText[i] = "";	
			viewTextIsHTML[i] = false;	
		}


	
		


		// The DRARALIN environment variable gives the install root of the utility. If it is unset,
		// the status flags are switched to Error and the views notified before the exception is
		// thrown, so the views show the failure.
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
		// A separator is appended so "utilities" can follow directly, giving
		// "<root><sep>utilities<sep>propfilter".
		String draralinVar = new StringBuilder().append(draralinVarTMP).append(MAEFileUtils.separator).toString();
		// createTempFile adds a unique number to the name, so runs in parallel do not share a
		// filter file. The condition is written exactly as entered, and convertFileName produces
		// the form of the path used on the command line.
		File tmpFilterFile = File.createTempFile("Propfilter_filter_", ".in", tmpDirF);
		
		allTempFiles.add(tmpFilterFile);
		String tmpFilterPath = tmpFilterFile.toString();
		FileWriter filterWriter = new FileWriter(tmpFilterFile);
		filterWriter.write(m_filterCondition);
		filterWriter.close();
		String m_fn_tmpFilterFile = MAEFileUtils.convertFileName(tmpFilterPath);

		String tmpDirStr = tmpDirStrF;
		File tmpDir = tmpDirF;
		
		// Kept in the inherited field for the duration of the run and set back to null at the end.
		m_exec = exec;

		String[] cmdlines = new String[1];
		boolean[] hasErrors = new boolean[1];
		boolean[] hasAllErrors = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];
		// hasAllErrors starts true and is cleared once a row is added without a line error;
		// hasErrors starts false and is set when any line has an error.
		for (int i = 0; i < 1; i++) {
			hasErrors[i] = false;
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;
		}
		for (int i = 0; i < 1; i++) {
			procs[i] = null;
		}

		// Resets the view sources so nothing from a previous run is read again.
		for (int i = 0; i < 1; i++) {
			viewStreamFromExec[i] = 0;
			viewStream[i] = 0;
			viewIsStream[i] = false;
			viewFiles[i] = null;
		}
		for (int i = 0; i < 0; i++) {
			addToViewStreamFromExec[i] = 0;
			addToViewStream[i] = 0;
			addToViewStreamViewNumber[i] = 0;
			addToViewFiles[i] = null;
			addToViewIsStream[i] = false;
		}

		// Base command: "<DRARALIN>/utilities/propfilter" followed by spaces; the options are
		// appended below.
		for (int i = 0; i < 1; i++) {
			cmdlines[i] = new StringBuilder().append(draralinVar).append("utilities").append(MAEFileUtils.separator).append("propfilter ")
			.append(" ").toString();
			
		}

		{

				int columnName_0_3_COLUMN_INDEX;
			
				// findColumnIndex returns -1 for an unknown or empty name, and the index then
				// falls back to 0. For example, a saved name missing from this table makes column
				// 0 the input.
				int resolvedColumnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
				if (resolvedColumnIndex < 0) resolvedColumnIndex = 0;
				columnName_0_3_COLUMN_INDEX = resolvedColumnIndex;



		

				File columnInputFile = null;
				// The file is named "Propfilter_in_<number>.mae". deleteOnExit removes it when the
				// JVM exits even if the "delete.temp" preference is off.
				columnInputFile = File.createTempFile("Propfilter_in_", ".mae", tmpDir);
				columnInputFile.deleteOnExit();
				allTempFiles.add(columnInputFile);
				// Only the name is kept. That is enough because the process runs with tmpDir as
				// its working directory, where this file lives.
				m_fn_columnName = columnInputFile == null ? "" : columnInputFile.getName();
					
				long prepareStartTime = System.currentTimeMillis();

				HashMap<String, String> keyToTitle = null;
				

				logger.info("Preparing input file '" + columnInputFile.getAbsolutePath() + "'");
				
					// Writes the cells of the selected column of the input table into the .mae
					// file. A null keyToTitle is passed.
					MAEFileUtils.writeTypeToFileFromColumn(columnInputFile, inData[0], resolvedColumnIndex, keyToTitle, false, m_exec, smilesColToMolCol[0], m_columnName);
					
				
				logger.info("Finished preparing file time " + 
				((System.currentTimeMillis() - prepareStartTime)/1000.0) + " seconds");
					String cmd0 = "";
					cmd0 = cmdlines[0];
					// The options are appended in order -f, -o, then the input file. If the base
					// name is Propfilter_in_123, the command ends with "-f <filter path> -o
					// Propfilter_in_123-out.mae  Propfilter_in_123.mae".
					cmdlines[0] = new StringBuilder().append(cmd0).append(" -f ").append(m_fn_tmpFilterFile).toString();

							String cmd1 = "";
							cmd1 = cmdlines[0];
							// The output name is relative, so it is created in tmpDir. Execution
							// later looks for exactly this name there.
							cmdlines[0] = new StringBuilder().append(cmd1).append(" -o  ").append(MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"-out.mae").toString();

					String cmd2 = "";
					cmd2 = cmdlines[0];
					cmdlines[0] = new StringBuilder().append(cmd2).append("  ").append(m_fn_columnName).toString();

		
		}
		

		// A final alias of the input array, so it can be used while building the output rows.
		final BufferedDataTable[] finData = inData;
		// Runs the command and blocks until it exits. An IOException, such as a process that fails
		// to start, is kept and rethrown after the run; an InterruptedException is only printed.
		final IOException[] execError = new IOException[1];
		final Thread execThread = new Thread() {
			public void run() {
				try {
					Process proc = null;
					int m_rowNumber = 1;

					long startTime = System.currentTimeMillis();

					// execArr starts as a one-element array holding the full command line. On
					// Windows it is rewritten by one of the four branches below.
					logger.info(new StringBuilder().append(getDateString()).append(": Running cmdline[0]='=").append(cmdlines[0]).append("'").toString());


					String[] execArr = {cmdlines[0]};
					if (MAEFileUtils.isWindows) {
						if (useWinRun[0]) {
							// If the command contains "run ", everything up to and including that
							// text is dropped before wrapping.
							if (execArr[execArr.length - 1].indexOf("run ") >= 0) {
								execArr[execArr.length - 1] = execArr[execArr.length - 1].substring(execArr[execArr.length - 1].indexOf("run ") + 4);
							}
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
							// Wraps the command in winrun.bat, taken from the directory named by
							// DRARALIN_KNIME_SCRIPTS and quoted in single quotes; the script files
							// are copied there first if they are absent.
							execArr = new String[] { new StringBuilder().append("'").append(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")).append(MAEFileUtils.separator).append("winrun.bat' ").append(execArr[execArr.length-1]).toString()};
						} else if (useWinNothing[0]){
							execArr[execArr.length - 1] = execArr[execArr.length - 1];
							execArr = new String[] { execArr[execArr.length-1] };
						} else if (useWinSh[0]){
							// Writes the converted command into a temporary .sh file and runs that
							// file with sh. The file is added to allTempFiles so cleanup removes
							// it.
							File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
							allTempFiles.add(inFile);
							FileWriter fw = new FileWriter(inFile);
							fw.write(MAEFileUtils.convertFileName( execArr[execArr.length-1]));
							fw.close();
							execArr[execArr.length - 1] = new StringBuilder().append("sh \"").append(inFile.getAbsolutePath()).append("\"").toString();
						} else {
							// Converts the file names in the command and runs it through run.bat
							// from the scripts directory.
							execArr[execArr.length - 1] = MAEFileUtils.convertFileName( execArr[execArr.length-1]);
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
							execArr = new String[] { new StringBuilder().append("'").append(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")).append(MAEFileUtils.separator).append("run.bat' ").append(execArr[execArr.length-1]).toString()};
						}
						logger.info(new StringBuilder().append("WINDOWS: '").append(execArr[execArr.length-1]).append("'").toString());
					}
					// Every branch above leaves exactly one element, so the MAEFileUtils.exec path
					// is the one taken; the Runtime.exec branch only applies to multi-element
					// arrays.
					if (execArr.length == 1) {
							proc = MAEFileUtils.exec(execArr[0],null,tmpDir);
					} else {
							proc = Runtime.getRuntime().exec(execArr,null,tmpDir);
					}
					// Published before waitFor so the updater thread and clearProc/reloadProc can
					// reach the live process.
					procs[0] = proc;

					// Blocks until the process ends. The exit value is not read; success is judged
					// later by whether the output file exists and contains structures.
					proc.waitFor();

					// If a cancel arrived while waiting, the thread returns without logging the
					// time or setting m_procArr.
					if (m_isCanceled) {
							return;
					}
					logger.info(new StringBuilder().append("Completed time ").append((System.currentTimeMillis() - startTime)/1000.0).append(" seconds").toString());

					m_procArr[0] = proc;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		};
		// Set before either thread starts, so the updater sees view 0 in stream mode from its
		// first read.
		for (int i = 0; i < 1; i++) {
			viewIsStream[i] = true;
			viewStream[i] = 2;
			viewStreamFromExec[i] = 0;
		}
		

		for (int i = 0; i < 1; i++) {
			viewText[i] = "";
		}
		for (int i = 0; i < 1; i++) {
			viewFilesIS[i] = null;
			viewFilesIS2[i] = null;
		}
		for (int i = 0; i < 0; i++) {
			addToViewFilesIS[i] = null;
			addToViewFilesIS2[i] = null;
		}


		// The status flags become Running and views are notified before any thread starts.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);


		// The exec thread starts before the updater is created, because the updater is handed this
		// thread to wait on.
		execThread.start();

		// The stop flag is cleared before the updater starts; the helper receives it together with
		// m_thread.
		m_stopThread[0] = false;
		// The updater runs waitForExecThreadAndUpdateViews with all shared view arrays, the exec
		// thread and the temp directory, so views fill while the process runs.
		m_thread[0] = new Thread() {
				public void run() {
					MAEFileUtils.waitForExecThreadAndUpdateViews(
						m_procArr,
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

		// Waits first for the process thread, with any Throwable from join ignored, then for the
		// updater. Output is read only after both have ended, so the result file and view streams
		// are complete.
		try {
			execThread.join();
		} catch (Throwable tx) { }
		if (m_thread[0] != null) {
				m_thread[0].join(); 
		}
		// Cleared so the later isAlive checks on error paths skip the finished updater.
		m_thread[0] = null;
		m_procArr[0] = null;
		

		// One final view refresh after both threads have stopped.
		MAEFileUtils.checkAndUpdateViews(thisObj,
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
												execISout,execISerr,procs);
			
		// Cancel path. It closes readers and view streams, deletes the temp files that share the
		// base name plus those listed in allTempFiles when "delete.temp" is set, calls
		// beforeCanceledException, and throws.
		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(
												viewFilesIS,
												viewFilesIS2,
												addToViewFilesIS,
												addToViewFilesIS2,
												execISout,execISerr);
			
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '"+
						MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName,"."), tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		// An IOException caught in the exec thread, such as a command that cannot start, is
		// rethrown here after the same cleanup, with the status set to ERROR.
		if (execError[0] != null) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName,"."), tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			throw execError[0];
		}

		int rowID = 0;
		int colID = 0;

			boolean[] redoDataTableSpec = new boolean[1];
			BufferedDataTable[] outputBT = new BufferedDataTable[1];
			Vector[] dataColumnSpecCreators = new Vector[1];
			for (int i = 0; i < 1; i++) {
				dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
			}


			DataColumnSpecCreator dcsc = null;
			int creatorPlace = -1;

		

	
			HashSet<String> allProps = new HashSet<String>();
			boolean finished = false;


     		try {
     			// The output file is expected at tmpDir + separator + base + "-out.mae". The
     			// exception thrown inside this try is caught by the catch below, which repeats the
     			// error state and throws the same "not found" message, so any failure here reports
     			// a missing output file.
     			if (!(new File(new StringBuilder().append(tmpDir).append(MAEFileUtils.separator).append(MAEFileUtils.substringUntilLast(m_fn_columnName,".")).append("-out.mae").toString()).exists())) {
     				m_isComplete = false;
     				m_isCanceled = false;
     				m_isRunning = false;
     				m_isError = true;
     				m_status = "Error";
     				JobHostManager.checkScriptsVariable(logger);
					if (m_thread[0] != null) {
						if (m_thread[0].isAlive()) {
							m_thread[0].join();
						}
					}
     				notifyViews(this);

     				MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
					
     				throw new Exception("Output file '"+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"-out.mae"+"' not found");
     			}
     		} catch (Exception ex) {

				JobHostManager.checkScriptsVariable(logger);

				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";

					if (m_thread[0] != null) {
						if (m_thread[0].isAlive()) {
							m_thread[0].join();
						}
					}
				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
				throw new Exception("Output file '"+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"-out.mae"+"' not found");
			}

			// Set so that populateOutputDataTables receives a request to rebuild the spec, which
			// picks up the ct_fields property added later.
			redoDataTableSpec[0] = true;

			// The output has one column, "CT", of MaestroCell. creatorPlace records its index (0)
			// so the property list can be attached to it once all structures are read.
			dcsc = new DataColumnSpecCreator("CT", 
								DataType.getType(MaestroCell.class));

			DataColumnSpecCreator columnCreator = dcsc;
			creatorPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc);
		
		


		



		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		// Creates the output container from the column creators; allColumnSpecs receives the specs
		// used.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		long outputStartTime = System.currentTimeMillis();
		logger.info("Preparing output");



		BufferedReader reader2;
		File tmpOutFile = null;

		reader2 = null;
		tmpOutFile = null;
		try {
			// The reader is registered in allTempReaders so every later exit path closes it
			// through clearReaders.
			reader2 = new BufferedReader(new FileReader(tmpOutFile = new File(new StringBuilder().append(tmpDir).append(MAEFileUtils.separator).append(MAEFileUtils.substringUntilLast(m_fn_columnName,".")).append("-out.mae").toString())));
			allTempReaders.add(reader2);
		} catch (Exception ex) {
					if (m_thread[0] != null) {
						if (m_thread[0].isAlive()) {
							m_thread[0].join();
						}
					}
			MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
			exec.setProgress(1,"Error parsing input");
			throw ex;
		}
		// Returns an iterator that yields one structure block of the output file per next() call;
		// each block becomes one output row.
		Iterator ctIterator = MAEFileUtils.parseBufferReaderForCTsIterator(exec,reader2,tmpOutFile,true,true,1,100000);



		// now start creating the actual output table/spreadsheet
	
		boolean continueToNextRow = true;
		// Stays false when the output file holds no structure, which turns into the "Output files
		// not found." error below.
		boolean anyOutput = false;
		DataCell[] dc;
		rowID = 0;
		colID = 0;
		RowIterator rit = null;
		DataRow row = null;
		// Row keys are "Row0", "Row1" and so on. The set plus the inner while loop skips any
		// number already used, so keys stay unique.
		HashSet<String> allRowKeys = new HashSet<String>();

		// Input rows are advanced in step with the output, but each output row holds only the
		// parsed structure. The row count equals the structure count, whatever the input size.
		if (finData.length > 0) {
			rit = finData[0].iterator();
		}
			// Each pass takes one structure. When the iterator is empty, one last pass stores the
			// property list and then ends the loop.
			while (true) {
			if (!continueToNextRow) break;

			hasErrorsForLine[0] = false;

			row = null;
			if (rit != null) {
				if (rit.hasNext()) {
					row = rit.next();
				}
			}
			RowKey rk = null;
			// With rowID 0 the key is "Row0". rowID grows after each added row, so the next pass
			// starts at "Row1".
			rk = new RowKey(new StringBuilder().append("Row").append(rowID).toString());
			while (allRowKeys.contains(rk.toString())) {
				rowID++;
				rk = new RowKey(new StringBuilder().append("Row").append(rowID).toString());
			}
			allRowKeys.add(rk.toString());

			Vector allDataCells = new Vector();


					if (ctIterator.hasNext()) {
						Object cellStr = ctIterator.next();
						// collect the property names of this structure
						MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps, m_exec, logger, tmpDirF, allTempFiles);
						// Builds the cell for the single CT column from the structure's text.
						allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
					} else {
						continueToNextRow = false;
						if (!finished) {
							// ct_fields is a tab-terminated list of every property name seen, in
							// HashSet order, followed by "# atoms" and "# bonds". For properties
							// p1 and p2 it reads "p1\tp2\t# atoms\t# bonds\t", with p1 and p2 in
							// any order. An exception while building it is printed and the value
							// stays "".
							Hashtable<String, String> outProps = new Hashtable<String, String>();

							try {
								String ctFieldsString = "";
								// list all properties seen in all Maestro cells
								Iterator it = allProps.iterator();
								while (it.hasNext()) {
								 ctFieldsString += it.next()+"\t";
								}
								ctFieldsString += "# atoms"+"\t";
								ctFieldsString += "# bonds"+"\t";
							
								outProps.put("ct_fields", ctFieldsString);
							} catch (Exception ex) {ex.printStackTrace();}
																								
							// Fetches the CT creator by its recorded index and replaces only
							// ct_fields via cloneAndOverwrite, keeping any other column
							// properties.
							dcsc = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(creatorPlace);
							DataColumnProperties dcp = dcsc.createSpec().getProperties();
							// ensure we don't throw away any other properties attached to this column if we're overwriting this
							HashMap<String, String> newProperties = new HashMap<String, String>();
					      // now overwrite if need be
							dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
							redoDataTableSpec[0] = true;
							
							// Ensures the property list is written only once.
							finished = true;
						}
					}


			// Cancellation is checked on every pass, including the last. It runs the same cleanup
			// as the earlier cancel path before throwing "Canceled".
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
				notifyViews(this);
				MAEFileUtils.clearReaders(allTempReaders);
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout,execISerr);
				if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName,"."), tmpDir);
					MAEFileUtils.clearFiles(allTempFiles);
				}

				beforeCanceledException();
				throw new Exception("Canceled");
			}

		// Only passes that got a structure add a row. The Vector is copied into the cell array in
		// order; here it holds one cell, matching the single CT column.
		if (continueToNextRow) {
			anyOutput = true;
			// create the cells for the new row
			dc = new DataCell[allDataCells.size()];
			Enumeration en = allDataCells.elements();
			int q = 0;
			while (en.hasMoreElements()) {
				dc[q] = (DataCell)en.nextElement();
				q++;
			}

			if (!hasErrorsForLine[0]) {
				row = new DefaultRow(rk, dc);
				bdc[0].addRowToTable(row);
			} else {
				row = new DefaultRow(rk, dc);
				bdc[0].addRowToTable(row);
			}
			// The key counter moves past the key just used.
			rowID++;
			if (hasErrorsForLine[0]) {
				hasErrors[0] = true;
			}
			// hasAllErrors remains true only while every added row had a line error.
			if (hasAllErrors[0]) {
				if (!hasErrorsForLine[0]) {
					hasAllErrors[0] = false;
				}
			}
		}
		}

		// An output file with no structures counts as a failure: the updater is joined, view text
		// is logged, and resources are released before throwing.
		if (!anyOutput) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";

					if (m_thread[0] != null) {
						if (m_thread[0].isAlive()) {
							m_thread[0].join();
						}
					}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout,execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName,"."), tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			throw new Exception("Output files not found.");
		}

		logger.info("Finished preparing output: time " + 
				((System.currentTimeMillis() - outputStartTime)/1000.0) + " seconds");

		// Builds the final table from the container. It uses redoDataTableSpec and the creators so
		// the spec carries the ct_fields property set above.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);


		// The success path releases readers, streams and, if "delete.temp" is set, temp files the
		// same way the error paths do.
		MAEFileUtils.clearReaders(allTempReaders);

		MAEFileUtils.closeAllViewInputStreams(
											viewFilesIS,
											viewFilesIS2,
											addToViewFilesIS,
											addToViewFilesIS2,
											execISout,execISerr);
		

		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '"+
						MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName,"."), tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}

		// Progress and status become Finished, views are notified, and m_exec is released before
		// the table is returned.
		exec.setProgress(1,"Finished");
		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);
		m_exec = null;
	
		m_endOfExecutionTime = System.currentTimeMillis();

		return outputBT;
	}

    /**
     * {@inheritDoc}
     */
    @Override
	protected void reset() {
		// if we have to reset anything, it would go here
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {


		Vector<String> invalidSettingsStrings = new Vector<String>();

		// Problems are collected rather than thrown at once, so all of them are reported together.
		// A blank or whitespace-only condition counts as unset.
		if (m_filterCondition.trim().length() <= 0) {
	     		invalidSettingsStrings.add("Need to set Filter Condition");
		}

		// A saved column name that is absent from the current input spec is dropped, so the next
		// step picks a compatible column instead.
		if (inSpecs != null) {
			if (inSpecs[0] != null) {
				if (m_columnName != null) {
					if (inSpecs[0].getColumnSpec(m_columnName) == null) {
						m_columnName = null;
					}
				}
			}
		}
		// With no usable name, the first column whose type is compatible with MaestroValue is
		// chosen. If none qualifies, the name stays empty or null.
		if ((m_columnName == null) || (m_columnName.trim().length() == 0)) {
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				if (dt.isCompatible(MaestroValue.class)) {
					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}

		}


		// The final check requires a name that exists in the spec and whose type is compatible
		// with MaestroValue.
		if ((m_columnName == null) || (m_columnName.trim().length() == 0) ||
			(inSpecs == null) ||
			(inSpecs[0] == null) ||
			(inSpecs[0].getColumnSpec(m_columnName) == null) ||
			!inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class)) {

	     		invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
		}

		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		DataColumnSpecCreator dcsc = null;

		// The predicted spec matches execute's output: one "CT" column of MaestroCell. With an
		// input spec, the ct_fields property of the selected column is copied when present, so
		// later nodes see a property list before execution. A null from getProperty adds nothing.
		if (inSpecs.length == 0) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", 
								DataType.getType(MaestroCell.class)));
		} else {
			int oldColumnIndex = inSpecs[0].findColumnIndex(thisObj.m_columnName);
			dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", 
								DataType.getType(MaestroCell.class)));
			Hashtable<String, String> props = new Hashtable<String, String>();

			String oldProps = "";
			if (oldColumnIndex >= 0) {
				oldProps = inSpecs[0].getColumnSpec(oldColumnIndex).getProperties().getProperty("ct_fields");
			}			


			if (oldProps != null) props.put("ct_fields", oldProps);
			DataColumnProperties dcp = new DataColumnProperties(props);
			dcsc.setProperties(dcp);
		}

		// Messages are joined with " and ". Both problems give "Need to set Filter Condition and
		// Input needs to be correct type MaestroValue,".
		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			Enumeration en = invalidSettingsStrings.elements();
			while (en.hasMoreElements()) {
				String iS = (String)en.nextElement();
				if (en.hasMoreElements()) {
					invString += iS+ " and ";
				} else {
				 	invString += iS;
				}
			}
			throw new InvalidSettingsException(invString);
		}

		// Turns each port's creators into a DataTableSpec; a port with no creators would stay
		// null.
		DataTableSpec[] dts = new DataTableSpec[1];
		for (int i = 0; i < 1; i++) {
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
				int j = 0;
				Enumeration en = dataColumnSpecCreators[i].elements();
				while (en.hasMoreElements()) {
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
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

		// Besides column and condition, the plugin's bundle version from the OSGi manifest header
		// is saved so loading can compare it.
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addString(CFG_FILTER_CONDITION, m_filterCondition);

		settings.addString("draralin_plugin_version",
			DraralinUIPlugin.getDefault().getBundle().getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

		// The saved version is read only to log whether the node comes from another version; a
		// missing key or any failure here is ignored.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) { }
		try {
			String currentVersionString = 
				DraralinUIPlugin.getDefault().getBundle().getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION);
			if ((loadedVersionString == null) || (loadedVersionString.toString().trim().length() == 0)) {
				logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception ex) { }


		try {
			// The column name is optional and keeps its current value when the key is missing. The
			// filter condition is required, and a missing key throws InvalidSettingsException.
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception ex) { }
		m_filterCondition = settings.getString(CFG_FILTER_CONDITION);



		// Reads view text, view flags and status keys in order. The first missing key throws and
		// is swallowed, which leaves that value and all later values unchanged.
		try {
			
			for (int i = 0; i < 1; i++) {
				viewText[i] = settings.getString(new StringBuilder().append("view_").append(i).toString());
				
        	    beforeViewText[i] = settings.getString(new StringBuilder().append("bview_").append(i).toString());
	            afterViewText[i] = settings.getString(new StringBuilder().append("aview_").append(i).toString());
				viewTextIsHTML[i] = settings.getBoolean(new StringBuilder().append("hview_").append(i).toString());
			}
	
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");
		} catch (InvalidSettingsException ise) { }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

		// Mirrors the checks in loadValidatedSettingsFrom without storing anything. Only a missing
		// filter condition key makes validation fail.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) { }
		try {
			String currentVersionString = 
				DraralinUIPlugin.getDefault().getBundle().getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION);
			if ((loadedVersionString == null) || (loadedVersionString.toString().trim().length() == 0)) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				 logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception ex) { }

		try {
			String cn = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception ex) { }
		String filterCondition = settings.getString(CFG_FILTER_CONDITION);
    }
    
    /**
     * {@inheritDoc}
     */
	@SuppressWarnings("unchecked")
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

		// A missing internalData.xml leaves the current fields unchanged. A malformed entry is
		// rethrown as an IOException, with the settings error kept as its cause.
		try
		{
		    File f = new File(nodeInternDir, "internalData.xml");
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

				// Each view's text is read from its own sub-config "view_<i>", under the keys
				// written by saveInternals.
				for (int i = 0; i < 1; i++) {
					Config subConfig;
					subConfig = config.getConfig(new StringBuilder().append("view_").append(i).toString());
					viewText[i] = subConfig.getString("view");

					beforeViewText[i] = subConfig.getString("bview");
					afterViewText[i] = subConfig.getString("aview");

					viewTextIsHTML[i] = subConfig.getBoolean("hview");
				}
				NodeSettingsRO settings = config;

		    }
		} catch (InvalidSettingsException e)
		{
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

		// Stores the status flags and, per view, a sub-config "view_<i>" with keys view, hview,
		// bview and aview; null strings are stored as "".
		Config config = new NodeSettings("Propfilter_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (int i = 0; i < 1; i++) {
			Config subConfig;
			subConfig = config.addConfig(new StringBuilder().append("view_").append(i).toString());
			
			if (viewText[i] != null) {
				// Form feed characters are removed because XML 1.0 cannot represent that control
				// character. The cleaned text also replaces the field's value.
				viewText[i] = viewText[i].replaceAll(String.valueOf((char)0xc), "");
				subConfig.addString("view", viewText[i]);
			} else {
				subConfig.addString("view", "");
			}

			subConfig.addBoolean("hview", viewTextIsHTML[i]);

			if (beforeViewText[i] != null) {
				subConfig.addString("bview", beforeViewText[i]);
			} else {
				subConfig.addString("bview", "");
			}
			if (afterViewText[i] != null) {
				subConfig.addString("aview", afterViewText[i]);
			} else {
				subConfig.addString("aview", "");
			}


		}
		Config settings = config;

		// The file name must match the one loadInternals looks for in the same directory.
		File f = new File(nodeInternDir,"internalData.xml");
		{
			FileOutputStream fos = new FileOutputStream(f);
			config.saveToXML(fos);
		}

    }

	
}
