/*
 * Runs an external delete-atoms Python script on the molecules of one input column, removing the
 * atoms that match a configured ASL expression, and turns the script's result files back into a
 * KNIME table. execute writes the expression to a temp file and prepares either one combined input
 * file or, when the column holds PDB cells, one file per row. A worker thread then launches the
 * script while a second thread follows the process and fills the view text. After both threads
 * join, prepareOutput reads the result files into a table built from the same column description
 * that configure uses. The many one-slot arrays are shared by reference with the MAEFileUtils
 * helpers and both threads, so the constructor must allocate them before execute, clearProc or
 * reloadProc run; settings and view state persist through the settings and internals methods.
 */
package com.draralin.knime.node.deleteatoms;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileInputStream;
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
 * Node model that deletes the atoms matching an ASL expression.
 */

public class ScriptDeleteAtomsNodeModel extends SchroNodeModel {
	/**
	 * Self reference set at the end of the constructor; configure and the threads in execute read
	 * the model's fields through it, so it is null only before construction finishes.
	 */
	ScriptDeleteAtomsNodeModel thisObj = null;
	/**
	 * Passed with a trailing underscore to getJobName; the resulting job name begins the per-row
	 * input file names and every output file name, and is the prefix used when temp files are
	 * cleared.
	 */
	static String nodeName = "ScriptDeleteAtoms";
	/**
	 * Timestamp for the command-line log messages, in hour:minute:second month.day.year form; if
	 * the pattern formatter throws, it falls back to the default locale's short date with long
	 * time.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return (DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.LONG).format(
							Calendar.getInstance().getTime()));
	    }
	}
	/* the processes which are spawned */
	Process[] procs = new Process[1]; 
	/* whether the executable has a view that reads from its output stream */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	/**
	 * Per-view settings handed by reference to the MAEFileUtils helpers; the constructor gives
	 * every view array one slot for the single view and every add-to-view array length zero, so
	 * the loops over the add-to-view arrays in execute never run.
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
	 * Hands all view buffers and process streams for slot procNum to MAEFileUtils.clearProc and
	 * repaints the views only when that call returns true; the arrays here have a single slot,
	 * index 0.
	 */
	public void clearProc(int procNum) {
	    if (MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, 
	    		viewStreamFromExec, addToViewStreamFromExec, viewStream, 
	    		viewText, 
	    		addToViewStream, addToViewStreamViewNumber, 
	    		addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, 
	    		execISout, execISerr, logger, procNum))
	    	notifyViews(this);

	}
	/**
	 * Passes the same shared view state, plus the stored process and file references, to
	 * MAEFileUtils.reloadProc for slot procNum; unlike clearProc it does not notify the views
	 * itself.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, 
				viewStreamFromExec, addToViewStreamFromExec, viewStream, 
				addToViewStream, 
				addToViewFilesIS,addToViewFilesIS2,
				viewTextIsHTML,
				viewIsStream, addToViewIsStream, 
				beforeViewText, afterViewText, 
				viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
				execISout, execISerr, procs, procNum);
	}
	/**
	 * Cell types accepted for the input column, checked by validateSpecs in configure and by
	 * prepareFileFromColumn in execute.
	 */
	static String[] m_allowedInputTypes   = new String[] { "Maestro", "Sdf" , "Mol2", "Pdb"};
	static String[] m_allowedOutputTypes  = new String[] { "Maestro", "Sdf" , "Mol2", "Pdb", "Smiles"};

	/**
	 * An empty or unknown name makes execute and configure fall back to column index 0, because
	 * findColumnIndex returns -1 for it.
	 */
	String m_columnName = "";
	/**
	 * Holds one of "Output replaces Input", "Input plus Output" or "Output only", the three values
	 * loadValidatedSettingsFrom can set; it is passed as the only outColStruct entry to
	 * createDataTableSpec and prepareOutput.
	 */
	String m_outputColumnStruct = "Output replaces Input";
	String m_outputType = "Maestro";
	boolean m_useOutputColumnName = false;
	/**
	 * When empty, execute and configure replace it with the output type's default column name, so
	 * the filled-in name is what saveSettingsTo stores afterwards.
	 */
	String m_outputColumnName = "";

	static String  CFG_ASL_EXPRESSION = "asl_expression";
	/**
	 * Required: configure rejects null or empty, and both loadValidatedSettingsFrom and
	 * validateSettings read it without a fallback, so a missing key fails the load.
	 */
	public String m_aslExpression = "";

	/**
	 * Sizes every per-port array in execute and configure; configure fills only port 0.
	 */
	int m_numOutports = 1;
	int m_numInports = 1;
	
	/**
	 * Boolean keys read only when output_column_struct is missing: include maps to "Input plus
	 * Output", update to "Output replaces Input", and neither to "Output only".
	 */
	static String CFG_OUTPUT_INCLUDE = "output_include"; 
	static String CFG_OUTPUT_UPDATE = "output_update"; 
	static String CFG_OUTPUT_NOTHING = "output_nothing"; 
	
	// legacy keys, still read in loadValidatedSettingsFrom as a fallback
	// and converted into m_outputColumnStruct
	static String CFG_INCLUDE_INPUT = "include_input"; 
	static String CFG_REPLACE_COLUMN = "replace_column"; 
	static String CFG_NOT_REPLACE_COLUMN = "not_replace_column";
	static String CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN = "include_input_not_replace_column";
	
	/**
	 * Script file name used both to build the command line and by the worker thread, which loads
	 * it into the script temp location if it is not there before any run starts.
	 */
	final static String DELETE_ATOMS_SCRIPT = "delete_atoms.py";

	public static NodeLogger logger = NodeLogger.getLogger(ScriptDeleteAtomsNodeModel.class); 

	/**
	 * Only entry 0 exists; the constructor sets it to log errors, and it is passed to
	 * prepareOutput with viewText.
	 */
	public boolean[] viewShouldLogOnError, viewTextIsHTML;

	/**
	 * Text shown before, as, and after the process output for the single view; execute resets all
	 * three to empty, and saveInternals persists them under view_0.
	 */
	public String[] beforeViewText, viewText, afterViewText;
	
	/**
	 * Stays 0 until an execute finishes successfully; the error and cancel paths never set it.
	 */
	public long m_endOfExecutionTime = 0;

	/**
	 * View input streams, closed by closeTempReadersAndViewStreams on the error, cancel and
	 * success exits of execute.
	 */
	public InputStream [] viewFilesIS,  viewFilesIS2,
	addToViewFilesIS, addToViewFilesIS2;

	/**
	 * One slot each, passed to the view helpers and closed together with the other view streams.
	 */
	public InputStream[] execISout, execISerr;


	// thread that waits for the exec thread and updates the views
	Thread[] m_thread;
	/**
	 * Holds the last process: the worker thread stores it after its final waitFor, and execute
	 * clears it before the monitor thread starts and again after both joins.
	 */
	public Process[] m_procArr;

	/**
	 * Constructor for the node model. One input and one output is created.
	 */
	protected ScriptDeleteAtomsNodeModel() {		
		super(1, 1);
		
		// Tells the view helpers that the executable has a view reading from its stream; nothing
		// else in this class changes it.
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
		viewShouldLogOnError = new boolean[1];
		

		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];

		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}
		// Only the single view logs on error; the loop above sets the default false first.
		viewShouldLogOnError[0] = true;

		m_endOfExecutionTime = 0;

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

		// Assigned last so that configure and the anonymous threads in execute, which read
		// thisObj, see a fully constructed model.
		thisObj = this;
	
	}
	
	/**
	 * Order matters here: inputs and the command line are prepared first, the status flags are
	 * reset and the views notified, the worker thread starts, the monitor thread follows it, and
	 * only after both joins are errors, cancellation and the result files examined. A worker
	 * IOException is rethrown as is; a cancel during the run or while reading results ends in an
	 * Exception with the message "Canceled".
	 */
	@Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData, ExecutionContext exec)
	throws Exception {
		//variable declaration
		@SuppressWarnings("unchecked")
		HashMap<String,String>[] smilesColToMolCol = new HashMap[1];
		for (int i = 0; i < 1; i++) {
			smilesColToMolCol[i] = new HashMap<String,String>();
		}
		// Empties the inherited job-id list so ids from an earlier run do not carry over.
		allJobIdsToWaitFor.removeAllElements();
		// Every temp file is registered here so the delete.temp preference can remove them on
		// success or cancel; the reader list is passed to prepareOutput and emptied by
		// closeTempReadersAndViewStreams.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		checkLicense();
		checkDraralin();
		
		File tmpDir = getTempDir();
		
		//---------- init parts which need to be reset when node is run again
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
		}
		//----------- end init parts which need to be reset when node is run again

		m_exec = exec;
		
		String[] cmdlines = new String[1];
		boolean[] hasErrors = new boolean[1];
		boolean[] hasAllErrors = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];
		for (int i = 0; i < 1; i++) {
			hasErrors[i] = false;
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;
		}
		for (int i = 0; i < 1; i++) {
			procs[i] = null;
		}
		for (int j = 0; j < 1; j++) {
			viewStreamFromExec[j] = 0;
			viewStream[j] = 0;
			viewIsStream[j] = false;
			viewFiles[j] = null;
		}
		for (int j = 0; j < 0; j++) {
			addToViewStreamFromExec[j] = 0;
			addToViewStream[j] = 0;
			addToViewStreamViewNumber[j] = 0;
			addToViewFiles[j] = null;
			addToViewIsStream[j] = false;
		}

		// Arguments follow in this order: -asl_file with its path, then the input file, then the
		// output file; in per-row mode the last two are appended inside the worker thread.
		cmdlines[0] = MAEFileUtils.prepareScriptCmd(DELETE_ATOMS_SCRIPT);

		// the ASL expression is handed to the script through a file
	    File tmpAslFile = File.createTempFile("ScriptDeleteAtoms_in_", ".asl", tmpDir);
	    // Registered so the ASL file is removed along with the other temp files.
	    allTempFiles.add(tmpAslFile);

	    FileWriter fw = new FileWriter(tmpAslFile);
	    fw.write(m_aslExpression);
	    fw.close();
	    
	    // E.g. a temp file ScriptDeleteAtoms_in_42.asl in /tmp adds " -asl_file
	    // '/tmp/ScriptDeleteAtoms_in_42.asl'" to the command string.
	    cmdlines[0] += " -asl_file " + '\'' + tmpAslFile + '\'';

		// findColumnIndex returns -1 for a missing or empty name, so the first column is used
		// instead, the same fallback configure applies.
		int columnIndex = inData[0].getDataTableSpec().findColumnIndex(
				thisObj.m_columnName);

		if (columnIndex <  0)
			columnIndex = 0;

		NodeUtils.TypeEnum inTypeEnum;
		String inExt;

		// The column's cell type decides the input file extension and whether rows are processed
		// one at a time.
		TypeObject typeObj = TypeObject.get(inData[0].getDataTableSpec()
				.getColumnSpec(columnIndex).getType());

		inExt = typeObj.getExt();
		inTypeEnum = typeObj.getTypeEnum();

		final String jobname = getJobName(nodeName + "_");

		// this is for anything but pdb files
		String[][] outputFileNames = null;
		
		// this list is for the pdb list
		String[][][] outputFileNamesARR = null;

		// size() is a long; the int value sizes the per-row file name arrays and bounds the
		// worker's row loop.
		final int row_count = (int) inData[0].size();
		// PDB input is handled one row at a time, each row getting its own input file and its own
		// script run; every other type is merged into one file and run once.
		final boolean foreachrow = (inTypeEnum.equals(NodeUtils.TypeEnum.PDB));

		TypeObject outTypeObj = TypeObject.get(m_outputType);
		String outExt = outTypeObj.getExt();
		
		// Filled only in the combined mode by prepareFileFromColumn; for PDB input it stays null
		// and is passed to prepareOutput as null.
		HashMap<String,String> keyToTitle = null;
		if (foreachrow) {
			// Indexed [port][row][file]; with job name J and three rows the names are J1-out,
			// J2-out and J3-out, each followed by the output extension.
			outputFileNamesARR = new String[m_numOutports][][];
			outputFileNamesARR[0] = new String[row_count][];
			for (int row = 0; row < row_count; row++) {
				outputFileNamesARR[0][row] = new String[1];
			}
			
			int rowNumber = 1;

			// Prepare one input file per row
			RowIterator ri = inData[0].iterator();
			while (ri.hasNext()) {
				DataRow dr = ri.next();

				// Named job name, then the 1-based row number, then the input extension; the
				// worker thread rebuilds exactly this path from its own row counter, so the two
				// must stay in step.
				File rowInputFile = new File(tmpDir + MAEFileUtils.separator + jobname
						+ rowNumber + inExt);

				long prevTime = System.currentTimeMillis();
				logger.info("Preparing input file for Row#" + rowNumber
						+ " : '" + rowInputFile.getAbsolutePath() + "'");
				MAEFileUtils.writeInputFileForCell(rowInputFile, inTypeEnum,
						dr.getCell(columnIndex), -1, rowNumber, dr);

				allTempFiles.add(rowInputFile);
			
				logger.info("Finished preparing file time "
						+ ((System.currentTimeMillis() - prevTime) / 1000.)
						+ " seconds");

				// Stored without a directory; the worker derives its output path from the input
				// path with substringUntilLast, and both must name the same file in tmpDir for
				// prepareOutput to find the results.
				String output_filename = jobname + rowNumber
				+ "-out" + outExt;
				outputFileNamesARR[0][rowNumber - 1][0] = output_filename;
				rowNumber++;

			
			}

		} else {
			outputFileNames = new String[m_numOutports][1];

			long prevTime = System.currentTimeMillis();
			keyToTitle = new HashMap<String,String>();
			// All rows go into one input file; allTempFiles and keyToTitle are handed in for the
			// helper to fill.
			File inputFile = NodeUtils.prepareFileFromColumn(inData[0], jobname,
					m_columnName, m_allowedInputTypes, tmpDir, logger, false, allTempFiles, keyToTitle);

			logger.info("Finished preparing file time " + getElapsedTime(prevTime));
			

			// Only bare file names are appended, which resolve because both exec branches pass
			// tmpDir as the process directory.
			cmdlines[0] += "  " + inputFile.getName();

			// With job name J this is J-out followed by the output extension, the only name
			// prepareOutput gets in the combined mode.
			String output_filename = jobname + "-out" + outExt;

			cmdlines[0] += "  " + output_filename;
			outputFileNames[0][0] = output_filename;
		}

		// One-slot holder through which the worker thread hands an IOException back; execute
		// rethrows it after the joins.
		final IOException[] execError = new IOException[1];
		// Loads the script (and run.bat on Windows), then runs the command once, or once per row
		// in sequence, storing each process in procs[0] and waiting for it. Because the whole loop
		// sits in one try, an IOException on any row stops the remaining rows; an
		// InterruptedException is only printed, leaving execError null.
		Thread execThread = new Thread() {
			public void run() {
				try {
					Process proc = null; 
					
					boolean fromDist = true;
					
					MAEFileUtils.loadFileToScriptTempIfNotExists(DELETE_ATOMS_SCRIPT, logger, true);
					if (MAEFileUtils.isWindows)
						MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
					

					if (foreachrow) {

						// Loop over all the rows running them.
						for (int rowNumber = 1; rowNumber <= row_count; rowNumber++) {
							logger.info("Executing Row#" + rowNumber);
							
							String input_file = tmpDir + MAEFileUtils.separator + jobname + rowNumber + inExt;

							// Base command followed by this row's full input path and the derived
							// output path, so each run reads and writes only its own row's files.
							String cmdline = cmdlines[0] + " " + input_file;

							String output_filename = MAEFileUtils
							.substringUntilLast(input_file, ".")
							+ "-out" + outExt;

							cmdline += " " + output_filename;


							long prevTime = System.currentTimeMillis();
							String[] execArgs = new String[] { cmdline };
							// On Windows the whole converted command line is handed to run.bat
							// from DRARALIN_KNIME_SCRIPTS. That batch file is copied there at
							// the start of this thread.
							if (MAEFileUtils.isWindows) {
								execArgs[execArgs.length - 1] = MAEFileUtils.convertFileName(execArgs[execArgs.length - 1]);
								execArgs = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
										+ MAEFileUtils.separator + "run.bat' " + execArgs[execArgs.length - 1] };
							}
							logger.info(getDateString() + ": Running cmdline='"
									+ execArgs[execArgs.length - 1] + "'");
							if (execArgs.length == 1) {
								proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);	
							} else {
								proc = Runtime.getRuntime().exec(execArgs, null,
										tmpDir);
							}
							// Published before waitFor so the view helpers, which receive procs,
							// can reach the process while it runs.
							procs[0] = proc;
							proc.waitFor();

							// Checked only after waitFor returns, so in per-row mode a cancel
							// skips the remaining rows once the current run has finished.
							if (m_isCanceled == true) {
								return;
							}

							logger.info("Completed time "
									+ ((System.currentTimeMillis() - prevTime) / 1000.)
									+ " seconds");

						} // Finished running the Rows

					} else {

						long prevTime = System.currentTimeMillis();
						logger.info(getDateString() + ": Running cmdline[0]='"
								+ cmdlines[0] + "'");

						String[] execArgs = new String[] { cmdlines[0] };

						if (MAEFileUtils.isWindows) {
							execArgs[execArgs.length - 1] = MAEFileUtils.convertFileName(execArgs[execArgs.length - 1]);
							execArgs = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
									+ MAEFileUtils.separator + "run.bat' " + execArgs[execArgs.length - 1] };
							logger.info("WINDOWS: '" + execArgs[execArgs.length - 1] + "'");
						}
						if (execArgs.length == 1) {
							proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);	
						} else {
							proc = Runtime.getRuntime().exec(execArgs, null,
									tmpDir);
						}
						procs[0] = proc;
						proc.waitFor();


						if (m_isCanceled == true) {
							return;
						}

						logger.info("Completed time "
								+ ((System.currentTimeMillis() - prevTime) / 1000.)
								+ " seconds");

					}
					// Reached only when every run finished without a cancel or exception.
					m_procArr[0] = proc;
				} catch (IOException ioe) {
					execError[0] = ioe;
					ioe.printStackTrace();
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		};
		
		// end thread definitions

		// the view reads the output stream of the process
		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;
		for (int j = 0; j < 1; j++)
			this.viewText[j] = "";

		for (int j = 0; j < 1; j++) {
			this.viewFilesIS[j] = null;
			this.viewFilesIS2[j] = null;
		}
		for (int j = 0; j < 0; j++) {
			this.addToViewFilesIS[j] = null;
			this.addToViewFilesIS2[j] = null;
		}
		// Reset before either thread starts so the views notified next show a fresh running state
		// and the worker does not see a stale cancel flag.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;

		m_status = "Running...";
		notifyViews(this);

		// start the thread executing the command line
		
		execThread.start();

		// the m_stopThread is used to check to see if we should stop
		// the following thread "m_thread"
		m_stopThread[0] = false;

		// "m_thread" waits for the exec thread and updates the viewText
		m_thread[0] = new Thread() {
			public void run() {
				// All shared view state goes to the helper by reference, so whatever it writes
				// into viewText and the stream slots is what checkAndUpdateViews, prepareOutput
				// and saveInternals later read.
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, 
						viewIsStream, 
						viewStream, 
						viewFilesIS,
						viewFilesIS2, 
						viewTextIsHTML,
						viewStreamFromExec, beforeViewText, 
						afterViewText, 
						procs, addToViewFiles,
						addToViewFilesIS, addToViewFilesIS2, 
						addToViewIsStream, 
						addToViewStream, 
						addToViewStreamViewNumber, 
						execISout, execISerr, 
						executableHasViewThatReadsFromStream, 
						viewFiles,
						addToViewStreamFromExec, viewText, logger, thisObj,
						m_stopThread, m_thread, tmpDir); 
			}
		};

		// Cleared before the monitor starts; the worker stores the process only once its runs
		// complete.
		m_procArr[0] = null;

		m_thread[0].start();
		// The worker is joined first, then the monitor; the null check is there because the
		// m_thread array is also handed to the monitor helper.
		try {
			execThread.join();
		} catch (Throwable th) {
		}
		if (m_thread[0] != null)
			m_thread[0].join();
		// prepareOutput later receives m_thread with this slot already null.
		m_thread[0] = null;
		m_procArr[0] = null;

		// Launch failures are reported only after both threads have ended, so no monitor is left
		// reading the streams being closed.
		if (execError[0] != null) {
			logger.error("Script execution failed: Message='" + execError[0].getMessage() + "'");
			closeTempReadersAndViewStreams(allTempReaders);
			setStatus(Status.ERROR);
			throw execError[0];
		}

		// update the viewText and status from any errors that were found
		MAEFileUtils.checkAndUpdateViews(thisObj,logger,
				viewFilesIS, 
				viewFilesIS2, 
				viewStreamFromExec, 
					addToViewStreamFromExec, 
					viewStream,viewText,
					addToViewStream,
					addToViewStreamViewNumber,
					addToViewFilesIS,addToViewFilesIS2,
					viewTextIsHTML,
					viewIsStream,addToViewIsStream,
					beforeViewText,
					afterViewText,
					viewFiles,addToViewFiles,
					executableHasViewThatReadsFromStream,
					execISout, execISerr,
					procs);




		// Cancel during the run: streams are closed and, if the delete.temp preference is on,
		// files beginning with the job name and all registered temp files are removed before the
		// Canceled exception.
		if (m_isCanceled == true) {
			closeTempReadersAndViewStreams(allTempReaders);
			
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {
				logger.debug("Checking to delete temporary files starting with '"
						+ jobname + "'");

				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();

			throw new Exception("Canceled");
		}





		// One output column typed by m_outputType and tied to the input column through
		// replace_input_col; this mirrors configure so the spec it returned matches the table
		// built here.
		Vector[] output_columns = new Vector[m_numOutports];

		Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = outTypeObj.getDefaultColumnName();
		}
		
		NodeUtils.Column col = new NodeUtils.Column(
				m_outputColumnName, m_outputType);
		col.replace_input_col =(columnIndex);
		column_Vect.add(col);
		output_columns[0] = column_Vect;

		int outSlot;
		String[] outColStruct = new String[] {m_outputColumnStruct };
		// Starts all false and is shared by createDataTableSpec, prepareOutput and
		// populateOutputDataTables.
		boolean[] redoDataTableSpec = new boolean[m_numOutports];



		BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];

		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[m_numOutports];
		for (int k = 0; k < m_numOutports; k++)
			dataColumnSpecCreators[k] = new Vector<DataColumnSpecCreator>();



		NodeUtils.createDataTableSpec(inData, m_numOutports,
				output_columns, outColStruct, dataColumnSpecCreators,
				redoDataTableSpec);

		BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];

		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];

		MAEFileUtils.populateDataContainers(
				bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		logger.info("Preparing output");

		try {
			// Only a cancel while reading the results ends as "Canceled". Any other failure is
			// rethrown as it is, with ERROR status.
			for (outSlot = 0; outSlot < m_numOutports; outSlot++) {

				// Reads the result files for each port: outputFileNames in the combined mode,
				// outputFileNamesARR per row for PDB input; the other array is null.
				NodeUtils.prepareOutput(inData,
						allColumnSpecs, dataColumnSpecCreators, 
						redoDataTableSpec,
						foreachrow,
						outSlot, output_columns, outColStruct,
						outputFileNames, outputFileNamesARR, tmpDir,
						allTempReaders, allTempFiles,
						m_thread,							
						exec, keyToTitle, false,

						logger, viewShouldLogOnError, viewText,
						hasErrorsForLine, bdc);
			}
		} catch (OutOfMemoryError omex) {
			// The error is logged and rethrown after closing the readers and streams, leaving the
			// node in ERROR status.
			logger.error("OutOfMemoryError: Message='" + omex.getMessage()
					+ "'");
			closeTempReadersAndViewStreams(allTempReaders);
			setStatus(Status.ERROR);
			throw omex;
		} catch (CanceledExecutionException ceex) {
			logger.error("CanceledExecutionException: Message='"
					+ ceex.getMessage() + "'");
			// Unlike the cancel after the run, this path leaves the temp files in place.
			closeTempReadersAndViewStreams(allTempReaders);
			m_isRunning = false;
			m_status = "Canceled";
			m_isCanceled = true;
			notifyViews(this);
			beforeCanceledException();

			throw new Exception("Canceled");
		} catch (Exception ex) {
			logger.error("Exception: Message='" + ex.getMessage() + "'");
			closeTempReadersAndViewStreams(allTempReaders);
			setStatus(Status.ERROR);
			throw ex;
		}

		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec,
				allColumnSpecs, dataColumnSpecCreators, 
				exec);
		
		closeTempReadersAndViewStreams(allTempReaders);

		// Success cleanup uses the same preference as the cancel path; when it is off, every file
		// stays in tmpDir.
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {
			logger.debug("Checking to delete temporary files starting with '"
					+ jobname + "'");

			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}

		exec.setProgress(1.0, "Finished");

		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);

		m_exec = null;

		// Recorded only when execute returns normally.
		m_endOfExecutionTime = System.currentTimeMillis();

		return outputBT;
	}

	/**
	 * Empties the reader list and closes every view and process stream slot; execute calls it on
	 * the error, cancel and success exits after the run.
	 */
	private void closeTempReadersAndViewStreams(Vector<Reader> readers) {
		MAEFileUtils.clearReaders(readers);
		MAEFileUtils.closeAllViewInputStreams(
				viewFilesIS, viewFilesIS2, 
				addToViewFilesIS, addToViewFilesIS2,
				execISout, execISerr
		);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
	}

	/**
	 * Checks the column and the ASL expression, then builds the output spec from the same column
	 * description execute uses. validateSpecs returns the column name to keep, which replaces
	 * m_columnName; a missing expression fails with an InvalidSettingsException before any spec is
	 * built.
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
	throws InvalidSettingsException {
		int inport;
		int outport;

		inport = 0;
		outport = 0;

		m_columnName = validateSpecs(inSpecs[inport], m_columnName,
				m_allowedInputTypes);

		if (m_aslExpression != null && m_aslExpression.length() > 0) {
			//do nothing - the correct input value has been specified
		}
		else
		{
			throw new InvalidSettingsException("Parameter \"ASL Expression\" needs to be set");
		}
		
		int columnIndex = inSpecs[0].findColumnIndex(
				thisObj.m_columnName);

		if (columnIndex <  0)
			columnIndex = 0;
		
				
		Vector[] output_columns = new Vector[m_numOutports];

		
		Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
		if (m_outputColumnName.isEmpty())
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		
		NodeUtils.Column col = new NodeUtils.Column(
				m_outputColumnName, m_outputType);
		col.replace_input_col =(columnIndex);
		column_Vect.add(col);
		output_columns[0] = column_Vect;

	
		String[] outColStruct = new String[] {m_outputColumnStruct };
	
		boolean[] redoDataTableSpec = new boolean[m_numOutports];
		
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[m_numOutports];

		for (int k = 0; k < m_numOutports; k++)
			dataColumnSpecCreators[k] = new Vector<DataColumnSpecCreator>();

		
		NodeUtils.createDataTableSpec(inSpecs[inport], outport,
				output_columns, outColStruct, dataColumnSpecCreators,
				redoDataTableSpec);

		DataTableSpec[] dts = new DataTableSpec[m_numOutports];
		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport]
		                                                                                         .size()];

		DataColumnSpecCreator dcsc = null;
		int specIdx = 0;
		// Specs are created in the order their creators were added, which fixes the output column
		// order.
		Enumeration en = dataColumnSpecCreators[outport].elements();
		while (en.hasMoreElements()) {

			dcsc = (DataColumnSpecCreator) en.nextElement();
			allDataColumnSpecsForTable[specIdx] = dcsc.createSpec();
			specIdx++;

		}

		// Only port 0 is filled, although dts has m_numOutports entries.
		dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);
		
		return (dts);
	}
	

	/**
	 * Writes every setting the dialog can change plus the running plugin's Bundle-Version header,
	 * which the load and validate methods compare only to log differences; view text and status
	 * are kept by saveInternals instead.
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addString("column_name", m_columnName);

		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);

		settings.addString(CFG_ASL_EXPRESSION, m_aslExpression);

		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault()
				.getBundle().getHeaders().get("Bundle-Version"));
	}
	
	/**
	 * Optional keys keep their current values when missing, and only the ASL expression is
	 * required. The view and status keys are read in one final try whose failure is ignored, so a
	 * missing view_0 key also skips every status key after it.
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
	throws InvalidSettingsException {
		
		String loadedVersionString = "";
		// A missing version key leaves the string empty, which the branch below logs as a node
		// from an older release.
		try {
			loadedVersionString = settings
					.getString("draralin_plugin_version");
		} catch (Exception e) {
		}
		try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0)
				logger
						.info("Loading node created before Draralin nodes v10036, current version='"
								+ currentVersionString + "'");
			else if (!currentVersionString.equals(loadedVersionString))
				logger.info("Loading node created in previous version='"
						+ loadedVersionString + "' current version='"
						+ currentVersionString + "'");
		} catch (Exception e) {
		}
		
		
		try {
				m_columnName = settings.getString(
				"column_name");
		} catch (Exception ex) {
			// keep the current value
		}


		// Three generations of keys are tried: output_column_struct, then output_include and
		// output_update, then include_input and replace_column; if even those are missing, the
		// InvalidSettingsException from the last getBoolean aborts the load.
		try {
			m_outputColumnStruct = settings.getString("output_column_struct"); 
		} catch (InvalidSettingsException ex) {
			try {
				if (settings.getBoolean(CFG_OUTPUT_INCLUDE)) {
					m_outputColumnStruct = "Input plus Output";
				} else if (settings.getBoolean(CFG_OUTPUT_UPDATE)) {
					m_outputColumnStruct = "Output replaces Input";
				} else {
					m_outputColumnStruct = "Output only";
				}	
			} catch (InvalidSettingsException iex) {
				boolean include_input = settings.getBoolean(CFG_INCLUDE_INPUT);
				boolean replace_column = settings.getBoolean(CFG_REPLACE_COLUMN);
				// E.g. include_input true with replace_column true gives "Output replaces Input",
				// true with false gives "Input plus Output", and include_input false gives "Output
				// only" whatever replace_column holds.
				if (include_input && replace_column) {
					m_outputColumnStruct = "Output replaces Input";
				} else if (include_input) {
					m_outputColumnStruct = "Input plus Output";
				} else {
					m_outputColumnStruct = "Output only";
				}
			}
		}




		// One try covers all three keys, so a missing output_type also skips the two column-name
		// keys and all keep their current values.
		try {
			m_outputType = settings.getString(
			"output_type");
			// "Sd" is mapped to "Sdf"
			if (m_outputType.equals("Sd"))
				m_outputType = "Sdf";
			m_useOutputColumnName = settings.getBoolean(
			"use_output_column_name");
			m_outputColumnName = settings.getString(
			"output_column_name");
		} catch (Exception ex) {
			// keep the current values
		}


		// No fallback here: a missing key throws and ends the load.
		m_aslExpression = settings.getString(CFG_ASL_EXPRESSION);
		
		try {
			for (int i = 0; i < 1; i++) {

				viewText[i] = settings.getString("view_" + i);

				beforeViewText[i] = settings.getString("bview_"
						+ i);
				afterViewText[i] = settings.getString("aview_"
						+ i);
				viewTextIsHTML[i] = settings.getBoolean("hview_" + i);
			}

			
			
			String status_setting = settings.getString("status_setting");
			m_status = status_setting;

			boolean isrunning_setting = settings.getBoolean("isrunning_setting");
			m_isRunning = isrunning_setting;
			
			boolean isCanceled_setting = settings.getBoolean("iscanceled_setting");
			m_isCanceled = isCanceled_setting;
			
			boolean isComplete_setting = settings.getBoolean("iscomplete_setting");
			m_isComplete = isComplete_setting;
			
			boolean isError_setting = settings.getBoolean("iserror_setting");
			m_isError = isError_setting;
		} catch (InvalidSettingsException e) {
		}
	}

	/**
	 * Only requires the ASL expression key, whose getString throws InvalidSettingsException when
	 * absent; the version comparison just logs.
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
	throws InvalidSettingsException {
		
		String loadedVersionString = "";
		try {
			loadedVersionString = settings
					.getString("draralin_plugin_version");
		} catch (Exception e) {
		}
		try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0)
				logger
						.info("Validating node that was created before Draralin nodes v10036, current version='"
								+ currentVersionString + "'");
			else if (!currentVersionString.equals(loadedVersionString))
				logger.info("Validating node that was created in previous version='"
						+ loadedVersionString + "' current version='"
						+ currentVersionString + "'");
		} catch (Exception e) {
		}
		
		settings.getString(CFG_ASL_EXPRESSION);
	}
	
	/**
	 * Restores the status flags and view text that saveInternals wrote to internalData.xml; a
	 * missing file leaves everything unchanged. A missing status key ends the load with an
	 * IOException, while a bad view subconfig is skipped for that view only.
	 */
	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		try {
			File f = new File(nodeInternDir, "internalData.xml");
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();

				String status_setting = config.getString("status_setting");
				m_status = status_setting;
				boolean isrunning_setting = config.getBoolean("isrunning_setting");
				m_isRunning = isrunning_setting;
				
				boolean isCanceled_setting = config.getBoolean("iscanceled_setting");
				m_isCanceled = isCanceled_setting;
				
				boolean isComplete_setting = config.getBoolean("iscomplete_setting");
				m_isComplete = isComplete_setting;
				
				boolean isError_setting = config.getBoolean("iserror_setting");
				m_isError = isError_setting;

				
				for (int j = 0; j < 1; j++) {
					Config subConfig = null;
					try {
						subConfig = config.getConfig("view_" + j);

						viewText[j] = subConfig.getString("view");

						beforeViewText[j] = subConfig.getString("bview");
						afterViewText[j] = subConfig.getString("aview");
						viewTextIsHTML[j] = subConfig.getBoolean("hview");

					} catch (Exception e) {
					}

				}

			}
			
		} catch (InvalidSettingsException e) {
			// wrap the exception here, because only IOExceptions are allowed
			// here.
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	@Override
	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		// Layout matches what loadInternals reads back: five status flags at top level and a
		// view_0 subconfig holding view, hview, bview and aview.
		Config config = new NodeSettings("ScriptDeleteAtoms_internal");



		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);





		for (int i = 0; i < 1; i++) {
			Config barConfig = config.addConfig("view_" + i);
			// The stripped text is written back into viewText too, so the in-memory view loses
			// those characters as well; null texts are stored as empty strings.
			if (viewText[i] != null) {
				// strip form feed characters
				viewText[i] = viewText[i].replaceAll(
						String.valueOf((char) 12), "");
				barConfig.addString("view", viewText[i]);

			} else
				barConfig.addString("view", "");

			barConfig.addBoolean("hview", viewTextIsHTML[i]);

			if (beforeViewText[i] != null)
				barConfig.addString("bview", beforeViewText[i]);
			else
				barConfig.addString("bview", "");

			if (afterViewText[i] != null)
				barConfig.addString("aview", afterViewText[i]);
			else
				barConfig.addString("aview", "");
		}

		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}
}
