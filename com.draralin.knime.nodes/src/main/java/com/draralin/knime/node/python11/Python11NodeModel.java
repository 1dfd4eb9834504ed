/*
 * Runs a user-edited Python script as an external process on the node's one input table and builds
 * the node's one output table from what the script writes back. execute writes the input table,
 * the script and the flow variables to temp files, builds one quoted command line for a helper
 * script, and starts it on a worker thread. A second thread passes the same view and stream arrays
 * to MAEFileUtils while the process runs. After both threads end, execute reads the output spec
 * file and the row file into a new table. Settings keep the script, and internals keep the view
 * text, the status flags and the last output spec text.
 */
package com.draralin.knime.node.python11;

import com.draralin.knime.node.python.PythonUtils;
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
import java.util.Map;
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
 * A KNIME node model for one process. Its arrays are indexed by process or view number, and nproc
 * is 1, so index 0 is the only live slot.
 */
public class Python11NodeModel extends SchroNodeModel {

	/**
	 * Set to this at the end of the constructor, because inside the anonymous monitor thread this
	 * names the thread and not the model.
	 */
	Python11NodeModel thisObj = null;
	/**
	 * Passed to PythonUtils.writeTableToXML with the input table.
	 */
	static String nodeName = "Python11";

	
	/**
	 * Formats the current time as hours, minutes and seconds, then month, day and year. If
	 * building or applying that pattern throws, it falls back to the default locale's short date
	 * with long time.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime()); 			
		}
	}

	///////// BEGIN VAR SECTION/////////

	static int nproc = 1;
	/**
	 * Slot 0 is set by the exec thread as soon as the process starts, so clearProc, reloadProc and
	 * the view helpers can reach the running process.
	 */
	Process[] procs = new Process[nproc];
	/**
	 * The constructor sets useWinSh and useWinNothing to false and leaves useWinRun at its default
	 * false, so on Windows the run.bat branch in execute is the one taken.
	 */
	boolean[] useWinRun = new boolean[nproc];
	boolean[] useWinSh = new boolean[nproc];
	boolean[] useWinNothing = new boolean[nproc];

	// views

	boolean[] executableHasViewThatReadsFromStream = new boolean[nproc];

	// this is an array that specifies views that take their input from process i
	int[] viewStreamFromExec;
	/**
	 * The constructor gives every addTo array length 0, so the helpers get no additional views to
	 * fill.
	 */
	int[] addToViewStreamFromExec;

	// this is an array that specifies which process the view is for the stream
	// for
	int[] viewStream;

	// this is an array that specifies which process the view is for the
	// additional streams for
	int[] addToViewStream;

	// this is an array that specifies which global view the additional views
	// correspond to
	int[] addToViewStreamViewNumber;

	// indicates if the view is a stream or not
	boolean[] viewIsStream;

	// indicates if the additional view is a stream or not
	boolean[] addToViewIsStream;

	// files for views that are not streams
	File[] viewFiles;

	// files for additional views
	File[] addToViewFiles;

	/**
	 * Hands all the view and stream arrays for one process to MAEFileUtils.clearProc, and repaints
	 * the views only when that call reports a change.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify =
			MAEFileUtils.clearProc(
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
				execISout,
				execISerr,
				logger,
				procNum);
		if (shouldNotify) {
			notifyViews(this);
		}
	}

	/**
	 * Passes the same arrays plus the process handles to MAEFileUtils.reloadProc for the given
	 * process number, and does nothing itself with any result.
	 */
	public void reloadProc(int procNum) {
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
			execISout,
			execISerr,
			procs,
			procNum);
		return;
	}

	// the following code supports saving persistent settings
	// this is the key that is used to retrieve the settings from the
	// configuration object.
	static String CFG_PYTHON_SCRIPT = "python_script";

	// the python script run by the node
	public String m_pythonScript;
	/**
	 * Key for the output spec text. It is written only into internalData.xml by saveInternals and
	 * read back by loadInternals, not into the node settings.
	 */
	static String CFG_TABLE_SPEC_STRING = "table_spec_string";
	public String m_tableSpecString;

	// logger
	public static NodeLogger logger = NodeLogger.getLogger(Python11NodeModel.class);

	/**
	 * The constructor sets every entry to false, and nothing shown here sets one to true.
	 * logViewsOnError gets this array together with viewText.
	 */
	public boolean[] viewShouldLogOnError;

	/**
	 * Reset to false at the start of each run; saved and loaded per view as "hview".
	 */
	public boolean[] viewTextIsHTML;

	// "before" text in views
	public String[] beforeViewText;

	// view text
	public String[] viewText;

	// "after" text in views
	public String[] afterViewText;

	// end of the execution time, if any, so far
	public long m_endOfExecutionTime;
	/**
	 * Stream slots for views and processes. The run clears the view slots before starting, and
	 * every exit path closes all six arrays through closeAllViewInputStreams.
	 */
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;
	public InputStream[] execISout;
	public InputStream[] execISerr;

	/**
	 * Slot 0 holds the monitor thread during a run; execute sets it back to null once the thread
	 * has been joined.
	 */
	Thread[] m_thread;
	/**
	 * Slot 0 is set by the exec thread only after the process has exited and the run was not
	 * canceled, and execute sets it back to null after the joins.
	 */
	public Process[] m_procArr;

	// ///////// END VARSECTION//////////////

	/**
	 * Constructor for the node model.
	 */
	protected Python11NodeModel() {

		// one incoming port and one outgoing port is assumed
		super(nproc, nproc);

		// Default Windows launch mode: neither the sh nor the direct branch is chosen.
		for (int useWinShIdx = 0; useWinShIdx < nproc; useWinShIdx++) {
			useWinSh[useWinShIdx] = false;
		}

		for (int useWinNothingIdx = 0; useWinNothingIdx < nproc; useWinNothingIdx++) {
			useWinNothing[useWinNothingIdx] = false;
		}

		// Every process is marked as having a view fed from its output stream.
		for (int executableHasViewThatStreamsIdx = 0; executableHasViewThatStreamsIdx < nproc; executableHasViewThatStreamsIdx++) {
			executableHasViewThatReadsFromStream[executableHasViewThatStreamsIdx] = true;
		}

		viewStreamFromExec = new int[nproc];
		addToViewStreamFromExec = new int[0];
		viewStream = new int[nproc];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[nproc];
		addToViewIsStream = new boolean[0];
		viewFiles = new File[nproc];
		addToViewFiles = new File[0];

		// Default script. The lines starting with ## only describe the inData[0] and
		// outContainer[0] names. The active part copies each input row to the output unchanged, so
		// a new node passes its table through as is.
		m_pythonScript = 
			"## Available scripting variables:" + MAEFileUtils.newline +
			"##     inData[0] - input DataTable 0" + MAEFileUtils.newline +
			"##     outContainer[0] - container housing output DataTable" + MAEFileUtils.newline +
			"##" + MAEFileUtils.newline +
			"## Example starter script:" + MAEFileUtils.newline +
			"##" + MAEFileUtils.newline +
			"## dts = inData[0].getDataTableSpec()" + MAEFileUtils.newline +
			"## inputColumnIndex= dts.findColumnIndex(\"input_column_name\")" + MAEFileUtils.newline +
			"##" + MAEFileUtils.newline +
			"## iterator = inData[0].iterator()" + MAEFileUtils.newline +
			"## while iterator.hasNext():" + MAEFileUtils.newline +
			"##     row = next(iterator)" + MAEFileUtils.newline +
			"##     cell = row.getCell(inputColumnIndex)" + MAEFileUtils.newline +
			"##" + MAEFileUtils.newline +
			"##     newStringCell = StringCell(\"some string\")" + MAEFileUtils.newline +
			"##     newIntCell = IntCell(100)" + MAEFileUtils.newline +
			"##     newDoubleCell = DoubleCell(99.9)" + MAEFileUtils.newline +
			"##" + MAEFileUtils.newline +
			"##     newRow = AppendedColumnRow(row, [newStringCell, newIntCell, newDoubleCell])" + MAEFileUtils.newline +
			"##     outContainer[0].addRowToTable(newRow)" + MAEFileUtils.newline +
			"##" + MAEFileUtils.newline +
			"## Default script:" + MAEFileUtils.newline +
			"##" + MAEFileUtils.newline +
			"iterator = inData[0].iterator()" + MAEFileUtils.newline +
			"while iterator.hasNext():" + MAEFileUtils.newline +
			"    row = next(iterator)" + MAEFileUtils.newline +
			"    outContainer[0].addRowToTable(row)" + MAEFileUtils.newline;

		// Empty until a run has read an output spec file, or until loadInternals restores one.
		m_tableSpecString = "";

		viewShouldLogOnError = new boolean[nproc];
		viewTextIsHTML = new boolean[nproc];

		// text in views
		beforeViewText = new String[nproc];
		viewText = new String[nproc];
		afterViewText = new String[nproc];

		// Stays 0 until a run completes; it is set to the current time only at the end of a
		// successful execute.
		m_endOfExecutionTime = 0;

		for (int viewNum = 0; viewNum < nproc; viewNum++) {
			beforeViewText[viewNum] = "";
			viewText[viewNum] = "";
			afterViewText[viewNum] = "";
			viewShouldLogOnError[viewNum] = false;
			viewTextIsHTML[viewNum] = false;
		}

		viewFilesIS = new InputStream[nproc];
		viewFilesIS2 = new InputStream[nproc];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];

		execISout = new InputStream[nproc];
		execISerr = new InputStream[nproc];

		//////////////////////////////////////////////
		m_thread = new Thread[nproc];
		// Both slots are null until execute starts the threads.
		m_thread[0] = null;

		m_procArr = new Process[nproc];
		m_procArr[0] = null;
		//////////////////////////////////////////////

		thisObj = this;
	}

	/**
	 * This is the main method that runs the node.
	 */
	protected BufferedDataTable[] execute(
		final BufferedDataTable[] inData,
		final ExecutionContext exec)
		throws Exception {

		HashMap[] smilesColToMolCol = new HashMap[nproc];

		for (int mapIdx = 0; mapIdx < nproc; mapIdx++) {
			smilesColToMolCol[mapIdx] = new HashMap();
		}

		final String newline = MAEFileUtils.newline;

		// reset waiting for jobID array each time the node is run
		this.allJobIdsToWaitFor.removeAllElements();

		// store the name of all temp files we create here so
		// we can delete them when the execution is finished.
		final Vector<File> allTempFiles = new Vector<File>();
		final Vector<Reader> allTempReaders = new Vector<Reader>();

		// The temp directory comes from the plugin preference "temp.dir". It is checked before any
		// temp file is created, so a bad setting fails without leaving files behind.
		String tmpDirPath =
			DraralinUIPlugin.getDefault().getPreferenceStore().getString(
			"temp.dir");

		final File tmpDirFile = new File(tmpDirPath);
		if (!tmpDirFile.exists() || !tmpDirFile.isDirectory()) {
			throw new Exception(
				"Temporary Directory '"
					+ tmpDirPath
					+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		// Clears the text from the previous run so stale output is not shown while the new run
		// starts.
		for (int workingDirIdx = 0; workingDirIdx < nproc; workingDirIdx++) {
			beforeViewText[workingDirIdx] = "";
			viewText[workingDirIdx] = "";
			afterViewText[workingDirIdx] = "";
			viewTextIsHTML[workingDirIdx] = false;
		}

		// the DRARALIN environment variable must be set
		final String scriptsDirSlash =
			MAEFileUtils.getenv("DRARALIN") + MAEFileUtils.separator;

		// The error flags are set and the views notified before the throw, so the node's view
		// shows the error state and not a stale status.
		if (MAEFileUtils.getenv("DRARALIN") == null) {
			final FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");

			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);

			throw e;
		}

		// This file is kept, because the input table is written into it and its path is passed to
		// the script.
		final File tableInFile = File.createTempFile("Python11_", ".table", tmpDirFile);
		allTempFiles.add(tableInFile);
		
		// createTempFile and then delete only reserve a unique name. The script must create the
		// file itself, so its existence after the run shows whether the script wrote it, which the
		// spec-read error handler relies on.
		final File outFile= File.createTempFile("Python11_out_", ".table", tmpDirFile);
		outFile.delete();
		allTempFiles.add(outFile);
		
		final File outSpecFile = File.createTempFile("Python11_out_", ".spec", tmpDirFile);
		outSpecFile.delete();
		allTempFiles.add(outSpecFile);

		// The input table goes into tableInFile, and the temp-file list and directory are passed
		// along with it.
		PythonUtils.writeTableToXML(inData[0], tableInFile.getAbsolutePath(), allTempFiles, tmpDirFile, this.nodeName);
		
		final File inPyFile = File.createTempFile("Python11_in_", ".py", tmpDirFile);
		inPyFile.delete();
		allTempFiles.add(inPyFile);
		
		// The script text is written to a .py file, whose path is the first argument of the
		// command line.
		MAEFileUtils.writeStringToFile(inPyFile, m_pythonScript);
		
		// The five random characters keep names from separate runs apart. The prefix is passed to
		// the script, and files in tmpDir that start with it are removed at the end when
		// "delete.temp" is set.
		final String tempFilePrefix = "Python11_tmp_" + MAEFileUtils.randomAsciiString(5) + "_";
		
		final File flowVariableFile = File.createTempFile("Python11_flowvariable_", ".flow", tmpDirFile);
		allTempFiles.add(flowVariableFile);
		
		// The available flow variables are written to a file whose path is the fourth argument.
		final Map<String, FlowVariable> flow_variable_map = this.getAvailableFlowVariables();
		MAEFileUtils.writeFlowVariableFile(flow_variable_map, flowVariableFile, logger);

		// make the variables final
		final String tmpDirStr = tmpDirPath;
		final File tmpDir = tmpDirFile;

		final int numOutputs = 1;

		m_exec = exec;

		final String[] cmdlines = new String[nproc];

		// Builds the command that runs the named helper script; the exec thread makes sure that
		// script exists in the scripts temp area before launching.
		final String prepScriptCommand = MAEFileUtils.prepareScriptCmd("pythonNodeScript.py");
		
		// hasAllErrors starts true and turns false at the first row added without a line error;
		// hasErrors turns true at the first row that has one.
		final boolean[] hasErrors = new boolean[nproc];
		final boolean[] hasAllErrors = new boolean[nproc];
		final boolean[] hasErrorsForLine = new boolean[nproc];
		for (int hasErrorsIdx = 0; hasErrorsIdx < nproc; hasErrorsIdx++) {
			hasErrors[hasErrorsIdx] = false;
			hasAllErrors[hasErrorsIdx] = true;
			hasErrorsForLine[hasErrorsIdx] = false;
		}

		for (int procNum = 0; procNum < nproc; procNum++) {
			procs[procNum] = null;
		}
		
		for (int streamFromExecNum = 0; streamFromExecNum < nproc; streamFromExecNum++) {
			viewStreamFromExec[streamFromExecNum] = 0;
					viewStream[streamFromExecNum] = 0;
					viewIsStream[streamFromExecNum] = false;
					viewFiles[streamFromExecNum] = null;
				}
		for (int addToViewStreamFromExecNum = 0; addToViewStreamFromExecNum < 0; addToViewStreamFromExecNum++) {
					addToViewStreamFromExec[addToViewStreamFromExecNum] = 0;
					addToViewStream[addToViewStreamFromExecNum] = 0;
					addToViewStreamViewNumber[addToViewStreamFromExecNum] = 0;
					addToViewFiles[addToViewStreamFromExecNum] = null;
					addToViewIsStream[addToViewStreamFromExecNum] = false;
				}

		// Each path argument is wrapped in single quotes, with the literal "1 1" between the flow
		// variable file and the input table. For example, with prefix Python11_tmp_abcde_, the
		// third argument is 'Python11_tmp_abcde_', followed by the flow variable file, 1 1, the
		// input table, the output table and the output spec.
		cmdlines[0] =
		   			prepScriptCommand
							+ " '" + inPyFile.getAbsolutePath() + "'"
				+ " '" + tmpDirPath + "'"
				+ " '" + tempFilePrefix + "'"
				+ " '" + flowVariableFile.getAbsolutePath() + "'"
				+ " " + "1 1"
				+ " '" + tableInFile.getAbsolutePath() + "'"
				+ " '" + outFile.getAbsolutePath() + "'"
				+ " '" + outSpecFile.getAbsolutePath() + "'"
				+ " "
				+ " "
				+ " ";
			
	        final BufferedDataTable[] finData = inData;
			
			// run command
			final IOException[] execError = new IOException[1];
			final Thread execThread = new Thread() {

				public void run() {
					try {
						Process proc = null;

						int rowNumber = 1;
						final long prevTime = System.currentTimeMillis();
						logger.info(getDateString() + ": Running cmdline[0]='=" + cmdlines[0] + "'");

						MAEFileUtils.loadFileToScriptTempIfNotExists("pythonNodeScript.py", logger);
					
						String[] execArr = new String[]{cmdlines[0]};
						// Only on Windows is the command rewritten; elsewhere the command line
						// runs exactly as built.
						if (MAEFileUtils.isWindows) {
							if (useWinRun[0]) {
								// Drops everything up to and including the first "run ". For
								// example, "x run y" becomes "y" before it is handed to
								// winrun.bat.
								if (execArr[execArr.length - 1].indexOf("run ") >= 0) {
									execArr[execArr.length - 1] = execArr[execArr.length - 1].substring(execArr[execArr.length - 1].indexOf("run ") + 4);
								}								
                                MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
                                MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
								execArr = new String[]{"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " + execArr[execArr.length - 1]};
							} else if (useWinNothing[0]) {
								execArr[execArr.length - 1] = execArr[execArr.length - 1];
								execArr = new String[]{execArr[execArr.length - 1]};
							} else if (useWinSh[0]) {
								// Writes the converted command into a temp .sh file, added to the
								// cleanup list, and runs it as sh "path".
								final File inFile =
									File.createTempFile(
										"ChemExternalTool_in_sh_",
										".sh",
										tmpDir);
								allTempFiles.add(inFile);

								final FileWriter fw =
									new FileWriter(inFile);
								fw.write(MAEFileUtils
										.convertFileName(execArr[execArr.length - 1]));
								fw.close();

								execArr[execArr.length - 1] = "sh \""
										+ inFile.getAbsolutePath() + "\"";
							} else {
								// Default Windows path: the command is converted by
								// convertFileName and run through run.bat from the scripts
								// directory.
								execArr[execArr.length - 1] = MAEFileUtils
										.convertFileName(execArr[execArr.length - 1]);
								MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
								execArr = new String[]{"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArr[execArr.length - 1]};							
							}

							logger.info("WINDOWS: '"
									+ execArr[execArr.length - 1] + "'");
						}
						
						// Every branch above leaves one string, which MAEFileUtils.exec runs with
						// tmpDir as the working directory.
						if (execArr.length == 1) {
							proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
						} else {
							proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
						}
						
						// Stored before waitFor, so clear and reload calls made during the run can
						// reach the live process.
						procs[0] = proc;
						proc.waitFor();
						// On cancel, the thread returns without logging the time or setting
						// m_procArr[0].
						if (m_isCanceled) {
							return;
						}
						logger.info("Completed time "
								+ (System.currentTimeMillis() - prevTime)
								/ 1000.0 + " seconds");

						m_procArr[0] = proc;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						execError[0] = ioe;
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
			};


			// this code disables all views to prepare them for new data
			for (int idx = 0; idx < nproc; idx++) {
				// Every view is switched to stream mode with stream number 2 from process 0, and
				// its text and stream slots are cleared before the monitor thread fills them
				// again.
				viewIsStream[idx] = true;
			}
			for (int idx = 0; idx < nproc; idx++) {
				viewStream[idx] = 2;
			}
			for (int idx = 0; idx < nproc; idx++) {
				viewStreamFromExec[idx] = 0;
			}
			for (int idx = 0; idx < nproc; idx++) {
				viewText[idx] = "";
			}
			for (int idx = 0; idx < nproc; idx++) {
				viewFilesIS[idx] = null;
				viewFilesIS2[idx] = null;
			}
			for (int idx = 0; idx < 0; idx++) {
				addToViewFilesIS[idx] = null;
				addToViewFilesIS2[idx] = null;
			}

			// The flags are set to running and the views notified before the threads start, so the
			// view shows the run at once.
			m_isComplete = false;
			m_isRunning = true;
			m_isCanceled = false;
			m_isError = false;
			m_status = "Running...";
			notifyViews(this);

			//////////////////////////////
			///////// RUN PROCESS
			//////////////////////////////
			execThread.start();

			// Cleared before the monitor starts, and passed to it together with the thread array.
			m_stopThread[0] = false;
	        
			// The monitor thread gets the exec thread and every view and stream array, so it can
			// fill the views while the process runs.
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
                            m_thread, tmpDir);
				}
			};
			m_procArr[0] = null;
			m_thread[0].start();

			try {
				// The exec thread is joined first and the monitor second, so both have ended
				// before the views are checked and the output is read. A throwable from the first
				// join is ignored.
				execThread.join();
			} catch (Throwable t) {
			}
			if (m_thread[0] != null) {
				m_thread[0].join();
			}
			m_thread[0] = null;
			m_procArr[0] = null;

			// One last view update after both threads have finished.
			MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2,
                    viewStreamFromExec, 
					addToViewStreamFromExec, viewStream, viewText,
					addToViewStream, addToViewStreamViewNumber,
					addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
					viewIsStream, addToViewIsStream, beforeViewText,
					afterViewText, viewFiles, addToViewFiles,
					executableHasViewThatReadsFromStream,
					execISout, execISerr, procs);

			// Cancel path: readers and view streams are closed, temp files are removed only if the
			// preference says so, and then the node's cancel hook runs before the throw.
			if (m_isCanceled) {
				MAEFileUtils.clearReaders(allTempReaders);

				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, 
						viewFilesIS2,
						addToViewFilesIS, 
						addToViewFilesIS2, 
						execISout, 
						execISerr);

				if (DraralinUIPlugin.getDefault().getPreferenceStore()
						.getBoolean("delete.temp")) {
					logger.debug("checking to delete temporary files starting with '" + tempFilePrefix + "'");
					
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, tempFilePrefix, tmpDir);
					MAEFileUtils.clearFiles(allTempFiles);
				}

				beforeCanceledException();
				throw new Exception("Canceled");
			}
			// A launch failure releases the temp resources, sets the error status and rethrows the
			// original IOException.
			if (execError[0] != null) {
				releaseTempResources(allTempReaders, allTempFiles, tempFilePrefix, tmpDir);
				setStatus(Status.ERROR);
				throw execError[0];
			}

			// Any exception from here on reaches the catch at the end, which releases resources
			// unless the run was canceled.
			try {
			// One entry per output, left false, and passed to populateOutputDataTables.
			final boolean[] redoDataTableSpec = new boolean[numOutputs];
			
			// Create the output data containers
			final BufferedDataTable[] outputBT = new BufferedDataTable[numOutputs];
			
			final Vector[] dataColumnSpecCreators = new Vector[numOutputs];
			for (int valVectIdx = 0; valVectIdx < numOutputs; valVectIdx++) {
				dataColumnSpecCreators[valVectIdx] = new Vector();
			}
			
			Vector<DataType> outDataTypes = null;
			DataColumnSpecCreator dcsc = null;

				// A missing output spec is reported as a missing output file; any other failure to
				// read it is rethrown as it is. The monitor thread is joined first so the views are
				// final when the error is shown.
				try {
					outDataTypes = PythonUtils.readDataSpecFromXML(inData[0].getDataTableSpec(), dataColumnSpecCreators[0], outSpecFile, logger);
				} catch (Exception ex) {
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

					if (outSpecFile.exists()) throw ex;
					throw new Exception("Output file '" + outSpecFile.toString() + "' not found");
				}
				
				// skip past header data and into actual output of rows here
				final BufferedReader outFileBR = new BufferedReader(new FileReader(outFile));
				allTempReaders.add(outFileBR);
				boolean contData = true;
				while (contData) {
					final String inline = outFileBR.readLine();

					if ((inline == null) || (inline.indexOf("<Data>") >= 0)) {
						contData = false;
					}
				}
				// The spec text is kept so saveInternals can store it with the node.
				m_tableSpecString = MAEFileUtils.readFileIntoString(outSpecFile);

				final BufferedDataContainer[] bdc = new BufferedDataContainer[1];
				DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

				// Creates bdc[0] and its column specs from the spec creators filled by
				// readDataSpecFromXML.
				MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

				int rowID = 0;
				int colID = 0;

				final long prevTimeOutput = System.currentTimeMillis();
				logger.info("Preparing output");

				boolean continueToNextRow = true;
				boolean anyOutput = false;

				rowID = 0;
				colID = 0;

				RowIterator rowIterator = null;

				// Holds each generated key. A candidate "Row"+rowID already in the set is skipped
				// by counting rowID up, so the keys generated here never repeat.
				HashSet<String> allRowKeys = new HashSet<String>();
				
				if (inData.length > 0) {
					rowIterator = inData[0].iterator();
				}

				try {
				while (continueToNextRow) {
					hasErrorsForLine[0] = false;

					DataRow dataRowForKey = null;

					// The input iterator is advanced by one row for each output line read.
					if ((rowIterator != null) && rowIterator.hasNext()) {
						dataRowForKey =
								rowIterator.next();
					}

					RowKey rk = null;
					rk = new RowKey("Row" + rowID);
					while (  allRowKeys.contains(rk.toString()  ) ) { 
				    	rowID = rowID + 1;
					    rk = new RowKey("Row" + rowID);
				    
					}

					// The generated key is recorded before readInOneRow, which may replace it
					// through rkArr; a replaced key is not added to the set.
					allRowKeys.add(rk.toString());
					
					final Vector allDataCells = new Vector();

					String rowLine = outFileBR.readLine();
					// A line holding "</Data>", or EOF, ends the loop. That case also sets
					// anyOutput, so a script that writes no rows still yields an empty table and
					// not an error.
					if ((rowLine != null) && (rowLine.indexOf("</Data>") < 0)) {
						RowKey[] rkArr = new RowKey[]{rk};
						PythonUtils.readInOneRow(inData[0].getDataTableSpec(), 
								                 inData[0],
								                 allColumnSpecs[0],
								                 outDataTypes, 
								                 rowLine, 
								                 rkArr, 
								                 allDataCells, 
								                 logger);
						rk = rkArr[0];
					} else {
						continueToNextRow = false;
						anyOutput = true;
					}

					// Cancellation is checked on every line, including the closing one, before a
					// row is added.
					boolean isCan = false;
					try {
						exec.checkCanceled();
					} catch (CanceledExecutionException cee) {
						isCan = true;
					}

					// On cancel the flags are set and the views notified before the reader is
					// closed and resources released. The outer catch then sees m_isCanceled and
					// rethrows without releasing twice.
					if (isCan) {
						m_isRunning = false;
						m_status = "Canceled";
						m_isCanceled = true;
						notifyViews(this);
						outFileBR.close();
						releaseTempResources(allTempReaders, allTempFiles, tempFilePrefix, tmpDir);
						beforeCanceledException();
						throw new Exception("Canceled");
					}

					if (continueToNextRow) {
						anyOutput = true;
						// The parsed cells are copied from the Vector into an array in their
						// parsed order.
						DataCell[] dc = new DataCell[allDataCells.size()];

						int q = 0;
						Enumeration en =
								allDataCells.elements();
						while (en.hasMoreElements()) {
							dc[q] =
									(DataCell) en.nextElement();
							q++;
						}
						
						final DataRow row =
								new DefaultRow(rk, dc);

						(bdc[0]).addRowToTable(row);

						// rowID only counts up for rows actually added. For example, after three
						// rows the next candidate key is "Row3".
						rowID++;
						
						if (hasErrorsForLine[0]) {
							hasErrors[0] = true;
						}
						if (hasAllErrors[0]
								&& !hasErrorsForLine[0]) {
							hasAllErrors[0] = false;
						}
						

					}

				}
				} finally {
					outFileBR.close();
				}
				if (!anyOutput) {
					JobHostManager.checkScriptsVariable(logger);
					m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";

					if (m_thread[0] != null
							&& m_thread[0].isAlive()) {
						m_thread[0].join();
					}

					notifyViews(this);

					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
							viewText);

					throw new Exception(
							"Output files not found.");
				}

				logger.info("Finished preparing output: time "
						+ (System.currentTimeMillis() - prevTimeOutput)
						/ 1000.0 + " seconds");

			// Turns the filled containers into the output tables in outputBT.
			MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

			// Once the row file has been read, the readers and view streams are no longer needed.
			MAEFileUtils.clearReaders(allTempReaders);

			// close all the input streams here
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, 
					viewFilesIS2,
					addToViewFilesIS, 
					addToViewFilesIS2, 
					execISout, 
					execISerr);			
			
			// temporary files are deleted only if the preference asks for it
			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '" + tempFilePrefix + "'");
				
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, tempFilePrefix, tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}

			// The flags are set to finished and the views notified only after the output tables
			// are built and cleanup is done.
			exec.setProgress(1.0, "Finished");

			m_isRunning = false;
			m_status = "Finished";
			m_isComplete = true;
			notifyViews(this);
			m_exec = null;
			// Recorded only here, so the value marks the end of the last successful run.
			m_endOfExecutionTime = System.currentTimeMillis();

		return outputBT;
			} catch (Exception ex) {
				// A missing output, an unreadable table file or a bad row ends as an error, and
				// readers, view streams and temp files are released as on cancel.
				if (!m_isCanceled) {
					// If m_isError is already set, the spec-read handler has already set the
					// status and logged the views, so only the cleanup runs here.
					if (!m_isError) {
						setStatus(Status.ERROR);
						MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					}
					releaseTempResources(allTempReaders, allTempFiles, tempFilePrefix, tmpDir);
				}
				throw ex;
			}
	}

	/**
	 * Closes the run's readers and every view and process stream. Files starting with the run
	 * prefix and the listed temp files are deleted only when the "delete.temp" preference is true.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, String tempFilePrefix, File tmpDir) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, tempFilePrefix, tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void reset() {
	}

	/**
	 * {@inheritDoc}
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
	 throws 
		InvalidSettingsException {
		// the output spec is not known before the script has run
		
		final DataTableSpec[] dts = new DataTableSpec[1];
		// A null spec tells KNIME the output columns are unknown until execute has run.
		dts[0] = null;
		
		return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Only the script is saved as a setting, together with the bundle's version header.
		settings.addString(CFG_PYTHON_SCRIPT, m_pythonScript);

		String currentVersionString = "";

		currentVersionString =
			DraralinUIPlugin
			.getDefault()
						.getBundle().getHeaders().get("Bundle-Version");
		settings.addString("draralin_plugin_version", currentVersionString);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
		// A missing version key is swallowed and leaves the empty string, which is logged as a
		// node from an older version.
		String loadedVersionString = "";

		// The version comparison only logs; any exception while reading the bundle header is
		// ignored and never blocks loading.
		try {
			loadedVersionString =
				settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
		}

		try {
			String currentVersionString = "";

			currentVersionString =
				DraralinUIPlugin
							   .getDefault()
							   .getBundle().getHeaders().get("Bundle-Version");

			if ((loadedVersionString == null)
					|| (loadedVersionString.toString().trim().length() == 0)) {
				logger.info("Loading node created before Draralin nodes v10036, current version='"
								+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='"
							+ loadedVersionString + "' current version='"
						+ currentVersionString + "'");

			}
		} catch (Exception ex) {
		}
		// The script key is required: a missing key throws InvalidSettingsException and stops the
		// load.
		m_pythonScript = settings.getString(CFG_PYTHON_SCRIPT);
		
		// get settings to be able to show any previous views, if applicable
		try {
			// View text and status are optional. A missing key ends the block quietly and keeps
			// what was read so far; for example, if "aview_0" is missing, view_0 and bview_0 are
			// already set and the status fields stay as they were.
			for (int viewNum = 0; viewNum < nproc; viewNum++) {
				viewText[viewNum] =
					settings.getString("view_" + viewNum);
				beforeViewText[viewNum] =
					settings.getString("bview_" + viewNum);
				afterViewText[viewNum] =
					settings.getString("aview_" + viewNum);
				viewTextIsHTML[viewNum] =
					settings.getBoolean("hview_" + viewNum);
			}
			m_status = settings.getString("status_setting");
			m_isRunning =
				settings.getBoolean("isrunning_setting");
			m_isCanceled =
				settings.getBoolean("iscanceled_setting");
			m_isComplete =
				settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");
		} catch (InvalidSettingsException ise) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
		// As in loadValidatedSettingsFrom, the version is only read for logging.
		String loadedVersionString = "";

		try {
			loadedVersionString =
				settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
		}

		try {
			String currentVersionString = "";

			currentVersionString =
				DraralinUIPlugin
				.getDefault()
						.getBundle().getHeaders().get("Bundle-Version");

			if ((loadedVersionString == null)
					|| (loadedVersionString.toString().trim().length() == 0)) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"
								+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='"
							+ loadedVersionString + "' current version='"
						+ currentVersionString + "'");
			}
		} catch (Exception ex) {
		}

		// The value is not kept; the call only makes validation fail when the script key is
		// missing.
		String tmpM_pythonScript = settings.getString(CFG_PYTHON_SCRIPT);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		try {
			final File f = new File(nodeInternDir, "internalData.xml");
			// Without the file, nothing is restored and the current fields stay as they are.
			if (f.exists()) {
				final FileInputStream fis = new FileInputStream(f);
				final NodeSettingsRO config =
						NodeSettings.loadFromXML(fis);
				fis.close();
				// The five status keys are required; a missing one raises
				// InvalidSettingsException, which is wrapped below into an IOException that keeps
				// it as its cause.
				m_status = config.getString("status_setting");
				m_isRunning =
						config.getBoolean("isrunning_setting");
				m_isCanceled =
						config
								.getBoolean("iscanceled_setting");
				m_isComplete =
						config
								.getBoolean("iscomplete_setting");
				m_isError =
						config.getBoolean("iserror_setting");

				for (int viewNum = 0; viewNum < nproc; viewNum++) {
					// A missing or bad view subconfig is skipped for that view only.
					try {
						final Config subConfig =
								config.getConfig(
										"view_" + viewNum);
						viewText[viewNum] =
								subConfig.getString("view");
						beforeViewText[viewNum] =
								subConfig.getString("bview");
						afterViewText[viewNum] =
								subConfig.getString("aview");
						viewTextIsHTML[viewNum] =
								subConfig.getBoolean("hview");
					} catch (Exception ex) {
					}
				}

				NodeSettingsRO settings = config;
				// A missing spec string keeps the current m_tableSpecString.
				try {
					m_tableSpecString = settings.getString(CFG_TABLE_SPEC_STRING);
				} catch (InvalidSettingsException ise) {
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
	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException 
			{

		// Writes the status flags, one subconfig per view and the spec string to internalData.xml,
		// under the same keys that loadInternals reads.
		Config config = new NodeSettings("Python11_internal");

		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (int viewNum = 0; viewNum < nproc; viewNum++) {
			Config subConfig =
					config.addConfig("view_" + viewNum);
			if (viewText[viewNum] != null) {
				// Form-feed characters are removed, and the cleaned text is also written back into
				// viewText.
				viewText[viewNum] =
						viewText[viewNum].replaceAll(
								String.valueOf('\f'), "");
				subConfig.addString("view", viewText[viewNum]);
			} else {
				// Null texts are stored as empty strings, so loadInternals always finds all three
				// view keys.
				subConfig.addString("view", "");
			}
			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

			if (beforeViewText[viewNum] != null) {
				subConfig.addString("bview",
						beforeViewText[viewNum]);
			} else {
				subConfig.addString("bview", "");
			}
			if (afterViewText[viewNum] != null) {
				subConfig.addString("aview",
						afterViewText[viewNum]);
			} else {
				subConfig.addString("aview", "");
			}
		}

		Config settings = config;
		settings.addString(CFG_TABLE_SPEC_STRING, m_tableSpecString);
		
		final File f = new File(nodeInternDir, "internalData.xml");
		final FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}

}
