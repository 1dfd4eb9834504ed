/*
 * Runs a combinatorial enumeration job from two input tables and returns the enumerated structures
 * as one table. execute writes the structures of the chosen column of port 0 to a core file. For
 * each row of port 1 it writes a building-block file and a fragment-rule file, and it links all of
 * them in an .in file and an .ini list. It then starts combgen in the temp directory on one thread
 * while a second thread copies the job log into the view text. When both threads end, it parses
 * the job's -out.mae file into a single "CT" column. The status flags and per-view arrays are
 * shared with the views through notifyViews, and saveInternals and loadInternals persist them.
 * configure runs first: it fixes the output mode, normalises the host string and picks default
 * columns.
 */
package com.draralin.knime.node.combiglidelibraryenumeration;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;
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
import java.util.Random;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.CloseableRowIterator;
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
 * This is the model implementation of CombiGlideLibraryEnumeration.
 */
public class CombiGlideLibraryEnumerationNodeModel extends SchroNodeModel {

	/**
	 * Set to this in the constructor so the anonymous thread classes in execute can pass the model
	 * to the view helpers and read its column names.
	 */
	CombiGlideLibraryEnumerationNodeModel thisObj = null;
	
	static String nodeName = "CombiGlideLibraryEnumeration"; 
		
	/**
	 * <br>Returns the current time.
	 * 
	 * @return the current time as a String
	 */
	static String getDateString() {
		// Formats the current time with the pattern "HH:mm:ss MM.dd.yyyy". If building or applying
		// that pattern throws, it falls back to the locale's short-date, long-time format.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(
					Calendar.getInstance().getTime());
		}
	}
	
	/**
	 * Holds the one process currently running. The exec thread replaces it with the wait-for
	 * process once a job id is read, so clearProc, reloadProc and the view thread always see the
	 * live process.
	 */
	Process[] procs = new Process[1];
	
	/**
	 * One-element arrays are used so the anonymous threads in execute and the MAEFileUtils helpers
	 * can read the flags through final references; the constructor and execute set the values.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	/**
	 * Per-view wiring handed to the MAEFileUtils helpers. The add-to-view arrays are created with
	 * length zero in the constructor, so every loop over them runs no iterations.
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
	 * Delegates the reset of view streams and text for the given process slot to MAEFileUtils.
	 * Views are refreshed only when the helper reports that something changed.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout,
				execISerr, logger, procNum);
		if (shouldNotify) {
			notifyViews(this);
		}
	} // end clearProc(int procNum)

	/**
	 * Passes every view and stream array to MAEFileUtils so it can reopen the inputs of the given
	 * process slot; no view notification follows here.
	 */
	public void reloadProc(int procNum) {				
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, addToViewStream,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream,
				execISout, execISerr, procs, procNum);
	} // end reloadProc(int procNum)

	/**
	 * Restored on load; when true, loadValidatedSettingsFrom sets the warning about the last
	 * execution again.
	 */
	static String CFG_HAS_ERRORS = "has_errors";
	boolean m_hasErrors;
	
	/**
	 * Output-mode flags. If all three are false, configure and execute force m_outputUpdate to
	 * true, so at least one mode is always set.
	 */
	static String CFG_OUTPUT_INCLUDE = "output_include";
	boolean m_outputInclude;
	static String CFG_OUTPUT_UPDATE = "output_update";
	boolean m_outputUpdate;
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	boolean m_outputJustOutput;

	/**
	 * Name of the structure column in input port 0. m_fn_columnName1 is set in execute to the bare
	 * name of the core .mae file, which is then written on the "Core:" line of the .in file.
	 */
	static String CFG_COLUMN_NAME1 = "column_name1";
	String m_columnName1;
	String m_fn_columnName1;
	static String CFG_COLUMN_NAME2 = "column_name2";
	String m_columnName2;
	/**
	 * When true, execute appends " -unt " to the command line.
	 */
	static String CFG_UNTANGLE = "untangle";
	boolean m_untangle;
	/**
	 * Replaced on every execute by a random name; that name is the prefix of every temp file, of
	 * the log and of the output file of the run.
	 */
	static String CFG_JOB_NAME = "jobname";
	public String m_jobname;
	
	/**
	 * Number of jobs as text. When blank, configure and execute fill it from the job count encoded
	 * in the host string.
	 */
	static String CFG_NJOBS = "njobs";
	public String m_njobs;

	/**
	 * <br> The logger instance.
	 */
	public static NodeLogger logger = 
		NodeLogger.getLogger(CombiGlideLibraryEnumerationNodeModel.class);

	/**
	 * One entry per view, and this node has a single view. Only view 0 is logged when an error
	 * occurs.
	 */
	public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;
	/**
	 * Set to the wall-clock time in milliseconds when execute returns successfully; it stays 0
	 * until then.
	 */
	public long m_endOfExecutionTime;
	/**
	 * Stream slots opened and closed by the MAEFileUtils view helpers; execute nulls them before a
	 * run and closes them in every cleanup path.
	 */
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;
	public InputStream[] execISout;
	public InputStream[] execISerr;
	
	/**
	 * m_thread holds the view-update thread while a run is active. m_procArr holds the last
	 * process of the exec thread, which that helper watches.
	 */
	Thread[] m_thread;
	public Process[] m_procArr;

	/**
	 * Constructor for the node model.
	 */
	protected CombiGlideLibraryEnumerationNodeModel() {
		// the number of input and output ports
		super(2, 1);
		// The node has two input ports (core table, library table) and one output port. The single
		// view reads from a stream rather than only from files.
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
		m_hasErrors = false;
		m_outputInclude = false;
		m_outputUpdate = true;
		m_outputJustOutput = false;
		m_columnName1 = "";
		m_fn_columnName1 = "";
		m_columnName2 = "";
		m_untangle = true;
		m_jobname = "";
		m_njobs = "";
		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		m_endOfExecutionTime = 0L;
		// Every view starts with empty texts and without HTML rendering; afterwards, only view 0
		// is marked to be logged when a run fails.
		for (int i = 0; i<1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
			viewShouldLogOnError[i] = false;
		}
		viewShouldLogOnError[0] = true;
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
		// Must be set before execute starts its threads, which use thisObj as the model passed to
		// notifyViews.
		thisObj = this;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		
			// One map per input port; only the core port's map is passed to the writer.
			final HashMap[] smilesColToMolCol = new HashMap[2];
			for (int i = 0; i < 2; i++) {
				smilesColToMolCol[i] = new HashMap();
			}
			final String newline = MAEFileUtils.newline;
			// allJobIdsToWaitFor is cleared so job ids from an earlier run are not tracked again.
			allJobIdsToWaitFor.removeAllElements();
			// Every temp file and reader is registered here so the cancel, error and success paths
			// can close and delete them together.
			final Vector<File> allTempFiles   = new Vector();
			final Vector<Reader> allTempReaders = new Vector();
			if (!DraralinUIPlugin.getHasLicense()) {
				throw new Exception("License is not correctly set");
			}
			// The temp directory comes from the plugin preference "temp.dir". All job files are
			// written there, and combgen is started with that directory as its working directory.
			final String tmpDirStrF = DraralinUIPlugin.getDefault()
					.getPreferenceStore().getString("temp.dir");
			final File tmpDirF = new File(tmpDirStrF);
			if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
				throw new Exception("Temporary Directory '" + tmpDirStrF
						+ "' does not exist, please double check "
						+ "this setting in the Properties dialog "
						+ "box under KNIME->Draralin");
			}
			
			// Clears the view text of the previous run before anything is shown for this one.
			for (int viewNum = 0; viewNum < 1; viewNum++) {
				beforeViewText[viewNum] = "";
				viewText[viewNum] = "";
				afterViewText[viewNum] = "";
				viewTextIsHTML[viewNum] = false;
			}
			// combgen is started from $DRARALIN. Without it, the error state is published to
			// the views before the exception, so the views do not stay on their previous status.
			String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
			if (draralinVarTMP == null) {
				FileNotFoundException e = new FileNotFoundException(
						"DRARALIN variable not set");
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				notifyViews(this);
				throw e;
			}
			
			final String draralinVar = draralinVarTMP+MAEFileUtils.separator;
			
			// The job count is read from the host string, for example a host entry that encodes 4
			// jobs; it is used only when the user left the njobs field blank.
			int njobs = MyHostChooserPanel.getNumberOfJobsFromHostString(m_hostname);		
			if (m_njobs.trim().length()<=0) {
				m_njobs = String.valueOf(njobs);
			}
			// Example: if nextInt returns 4821, the job is "CombiGlideLibraryEnumeration_job_4821"
			// and its files include ..._4821_core.mae, .ini, .in, _in_1.bld, .log and -out.mae.
			m_jobname = "CombiGlideLibraryEnumeration_job_"
					+ Math.abs(new Random().nextInt());
			// Same fallback as in configure: with no output mode selected, the update mode is
			// chosen.
			if (!m_outputInclude) {
				if (!m_outputUpdate) {
					if (!m_outputJustOutput) {
						m_outputUpdate = true;
					}
				}
			}
			final boolean m_onlyIncludeInput = m_outputInclude;
			final boolean m_replaceColumn = m_outputUpdate;
			
			final String coordinates_1 = "";
			final String coordinates_2 = "";
			final String tmpDirStr = tmpDirStrF;
			final File tmpDir = tmpDirF;
			m_exec = exec;
			// The command is built in cmdlines[0] over several steps below and read by the exec
			// thread; array slots let the anonymous class see later changes.
			final String[] cmdlines = new String[1];
			// Per-line error flags are folded into hasErrors after each output row, and hasErrors
			// becomes m_hasErrors and the warning message at the end.
			final boolean[] hasErrors = new boolean[1];
			final boolean[] hasAllErrors = new boolean[1];
			final boolean[] hasErrorsForLine = new boolean[1];
			for (int lineIndex = 0; lineIndex < 1; lineIndex++) {
				hasErrors[lineIndex] = false;
				hasAllErrors[lineIndex] = true;
				hasErrorsForLine[lineIndex] = false;
			}
			// Process and view slots are cleared so the helpers do not attach to the previous
			// run's process or files.
			for (int procIndex = 0; procIndex < 1; procIndex++) {
				procs[procIndex] = null;
			}
			for (int x = 0; x < 1; x++) {
				viewStreamFromExec[x] = 0;
				viewStream[x] = 0;
				viewIsStream[x] = false;
				viewFiles[x] = null;
			}
			for (int x = 0; x < 0; x++) {
				addToViewStreamFromExec[x] = 0;
				addToViewStream[x] = 0;
				addToViewStreamViewNumber[x] = 0;
				addToViewFiles[x] = null;
				addToViewIsStream[x] = false;
			}
			
			// write the core structure file
			int coreColumnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName1);
			// The core column index is resolved from the spec of port 0 by the name that configure
			// validated.
			final int coreColumnIndexCopy = coreColumnIndex;
			File coreFile = null;
			String coreTmpName = "";
			HashMap<String, String> coreKeyToTitle = null;
			{
					// Only the file name is stored in m_fn_columnName1. The .in file refers to it
					// relatively, which works because combgen runs with tmpDir as its working
					// directory.
					coreFile = new File(tmpDirStrF
							+ MAEFileUtils.separator + m_jobname + "_core.mae");
					coreFile.deleteOnExit();
					allTempFiles.add(coreFile);
					m_fn_columnName1 = coreFile==null?"":coreFile.getName();
					long stepStartTime = System.currentTimeMillis();
					logger.info("Preparing input file '"
							+ coreFile.getAbsolutePath() + "'");
					// Writes every row of the core column of port 0 into the single core .mae
					// file.
					MAEFileUtils.writeTypeToFileFromColumn(coreFile, inData[0],
							coreColumnIndex, coreKeyToTitle, false,
							m_exec, smilesColToMolCol[0], m_columnName1);
					logger.info("Finished preparing file time "
							+ ((double) (System.currentTimeMillis() - stepStartTime))
							/ 1000.0 + " seconds");
					
			}
			long stepStartTime = System.currentTimeMillis();
				
				// 1. base command line
				String cmdLine = "";
					// Example start of the command: "<DRARALIN>/combgen
					// CombiGlideLibraryEnumeration_job_4821 -WAIT -r 5". The options are appended
					// after the per-row files exist.
					cmdLine = MAEFileUtils.getenv("DRARALIN") + MAEFileUtils.separator +
							"combgen " +m_jobname + " -WAIT -r 5";	
					cmdlines[0] = cmdLine;


					
					// The .ini file lists the building-block base names, one per line. The .in
					// file holds the core reference and the attachment and fragment lines.
					File libIniFile = new File(tmpDir + MAEFileUtils.separator + 
							m_jobname + ".ini");
					FileWriter libWriter = new FileWriter(libIniFile);
					
					File coreInFile = new File(tmpDir + MAEFileUtils.separator + 
							m_jobname + ".in");
					FileWriter coreWriter = new FileWriter(coreInFile);
					// The finally block closes both writers even when writing a library row or its
					// fragment file throws.
					try {
					
					coreWriter.write("#CombGen input file\n\n");
					coreWriter.write("#Core molecule\n");
					coreWriter.write("Core:" + m_fn_columnName1 +"\n\n");
					
					HashMap<String, String> libKeyToTitle = null;
					// Numbers are 1-based. Each row's number names its files and is reused as the
					// attachment, chain and fragment number in the .in file.
					int rowNumber = 1;
					
					// one building block, attachment and fragment file per library row
					CloseableRowIterator libRows = inData[1].iterator();
					while(libRows.hasNext()) {
						DataRow libRow = libRows.next();
						// One building-block file per library row, named <job>_in_<n>.bld in the
						// temp directory and marked for deletion at JVM exit.
						File libInputFile = new File(tmpDir +
								MAEFileUtils.separator + m_jobname +
								"_in_" + rowNumber + ".bld");
						libInputFile.deleteOnExit();
						String libFileName = libInputFile.getName();
						
						stepStartTime = System.currentTimeMillis();
						logger.info("Preparing input file '"
								+ libInputFile.getAbsolutePath() + "'");
						int libColumnIndex = inData[1].getDataTableSpec().findColumnIndex(thisObj.m_columnName2);
						// Writes just the library cell of this row, using the column's declared
						// type to choose the output form.
						MAEFileUtils.writeInputFileForCell(libInputFile,
							inData[1].getDataTableSpec().getColumnSpec(thisObj.m_columnName2).getType(),
							libRow.getCell(libColumnIndex), -1, rowNumber, libRow, libKeyToTitle, false);
						logger.info("Finished preparing file time "
								+ ((double) (System.currentTimeMillis() - stepStartTime))
								/ 1000.0 + " seconds");
						
						// For row 2 of job J this writes "#Attachment 2", "Chain: 2 1 1 2f 2t" and
						// "Frag: 2 1 J_in_2", the last line being the block file name without its
						// extension.
						coreWriter.write("#Attachment " + rowNumber + "\n");
						coreWriter.write("Chain: " + rowNumber +" 1 1 "+ rowNumber +"f "+ rowNumber + "t\n");
						coreWriter.write("Frag: " + rowNumber + " 1 "+ 
							MAEFileUtils.substringUntilLast(libFileName, ".") + "\n");
						
						logger.info("Finished preparing file time "
								+ ((double) (System.currentTimeMillis() - stepStartTime))
								/ 1000.0 + " seconds");
						
						libWriter.write(MAEFileUtils.substringUntilLast(libFileName, ".") + "\n");
						
						// The fragment-rule file shares the block's base name with a .frg
						// extension, and its content points back to the .bld file.
						File fragFile = new File(tmpDir + 
							MAEFileUtils.separator + MAEFileUtils.substringUntilLast(libFileName, ".")
							+ ".frg");
						stepStartTime = System.currentTimeMillis();
						logger.info("Preparing fragment file '"
								+ fragFile.getAbsolutePath() + "'");
						FileWriter fragWriter = new FileWriter(fragFile);
						String fragString = getFragmentString(libFileName);
						
						// The fragment writer is closed in finally, so an exception during the
						// write does not leave the file open.
						try {
							fragWriter.write(fragString);
						} finally {
							fragWriter.close();
						}
						
						logger.info("Finished preparing file time "
								+ ((double) (System.currentTimeMillis() - stepStartTime))
								/ 1000.0 + " seconds");
						
						rowNumber++;
					}
					} finally {
					libWriter.close();
					coreWriter.close();
					}
					
					// 2. Untangle option
					if (m_untangle) {
						cmdlines[0] += " -unt ";
					}
					else {
						cmdlines[0] += "  ";
					}
					
					// 3. path to .ini file
					cmdlines[0] += " -m " + m_jobname + ".ini";
					
					// 4. log file
					cmdlines[0] += " -logfile " + m_jobname + ".log";
					
					// 5. in file
					cmdlines[0] += " -infile " + m_jobname + ".in";
					
					// 6. out file					
					cmdlines[0] += " -outfile " + m_jobname + "-out.mae";
					
					// 7. host
					cmdlines[0] += " -HOST "
							+ JobHostManager
							.prepareHostString(m_hostname);
					
					// 8. number of jobs
					cmdlines[0] += " -NJOBS " + m_njobs + " ";

					final BufferedDataTable[] finData = inData;
					// Starts combgen and, when it prints a job id, blocks until that job ends.
					// Only IO and interrupt failures are caught; they are printed and end the
					// thread. An IO failure is kept for execute to rethrow.
					final IOException[] execError = new IOException[1];
					final Thread execThread = new Thread() {
						public void run() {
							try {
								Process proc = null;
								int rowNumber = 1;
								long threadStartTime = System.currentTimeMillis();
								logger.info(getDateString() + ": Running cmdline[0]='="
										+ cmdlines[0] + "'");
								// The command starts as one string; on Windows it is rewritten
								// according to the wrapping flags before it is started.
								String[] execArr = new String[] { cmdlines[0] };
								// On Windows the command is wrapped. With the flags set in the
								// constructor, this always goes through run.bat from
								// DRARALIN_KNIME_SCRIPTS.
								if (MAEFileUtils.isWindows) {
									if (useWinRun[0]) {
										// In the winrun branch everything up to and including the
										// first "run " is dropped, so "x run y" becomes "y" before
										// the batch wrapper is prepended.
										if (execArr[execArr.length - 1].indexOf("run ") >= 0) {
											execArr[execArr.length - 1] = execArr[execArr.length - 1]
													.substring(execArr[execArr.length - 1]
															.indexOf("run ") + 4);
										}
										MAEFileUtils.loadFileToScriptTempIfNotExists(
												"winrun.bat", logger);
										MAEFileUtils.loadFileToScriptTempIfNotExists(
												"winrun.js", logger);
										execArr = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator+ 
												"winrun.bat' "
												+ execArr[execArr.length - 1] };
									} else {
										if (useWinNothing[0]) {
											execArr[execArr.length - 1] = execArr[execArr.length - 1];
											execArr = new String[] { execArr[execArr.length - 1] };
										} else {
											if (useWinSh[0]) {
												// In the sh branch the converted command is written
												// to a temp script, tracked for cleanup, and run as
												// sh "<script path>".
												File inFile = File.createTempFile(
														"ChemExternalTool_in_sh_",
														".sh", tmpDir);
												allTempFiles.add(inFile);
												FileWriter fw = new FileWriter(
														inFile);
												fw.write(MAEFileUtils.convertFileName(execArr[execArr.length - 1]));
												fw.close();
												execArr[execArr.length - 1] = "sh \"" + inFile.getAbsolutePath() + "\"";
											} else {
												execArr[execArr.length - 1] = MAEFileUtils.convertFileName(execArr[execArr.length - 1]);
												MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
												execArr = new String[] { 
														"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator+ 
														"run.bat' "
														+ execArr[execArr.length - 1] };
											}
										}
									}
									logger.info("WINDOWS: '"
											+ execArr[execArr.length - 1] + "'");
								}
								// A single string goes through MAEFileUtils.exec; a multi-element
								// array would go straight to Runtime.exec. In both cases tmpDir is
								// the working directory.
								if (execArr.length == 1) {
									proc = MAEFileUtils.exec(execArr[0],null, tmpDir);
								} else {
									proc = Runtime.getRuntime().exec(execArr,null, tmpDir);								
								}

								// The process is published before the cancel check, so the view
								// thread can attach to its output.
								procs[0] = proc;
								// On cancel the thread returns without setting execError, and
								// execute then takes its m_isCanceled path after the join.
								if (m_isCanceled) {
									return;
								}
								// If reading the job id fails, the job cannot be waited for, so
								// the run fails with that error.
								try {
									// The id is reset first so that a failed read cannot leave the
									// previous run's job id to be waited on.
									currentJobId = null;
									currentJobId = MAEFileUtils.logAndGetJobIDFromStdOutFromProc(logger, procs[0], m_exec);
								} catch (Exception viewEx) {
									throw new IOException("Could not read the job id", viewEx);
								}
								// Without a job id nothing is waited for and the thread ends after
								// logging its run time. With an id, a second process waits for
								// that job and replaces procs[0].
								if (currentJobId != null && currentJobId.length() > 0) {
									String waitForCmdLine = MAEFileUtils.getWaitForJobIDCmdLine(logger, currentJobId);
									logger.info("cmdLine=" + waitForCmdLine);
									proc = MAEFileUtils.exec(waitForCmdLine,null, tmpDir);								
									procs[0] = proc;
									MAEFileUtils.logAndWaitForProc(logger, procs[0], m_exec);
								}
								logger.info("Completed time "
										+ ((double) (System.currentTimeMillis() - threadStartTime))
										/ 1000.0 + " seconds");
								// Publishes the last process so the view-update helper can see
								// that the job has finished.
								m_procArr[0] = proc;
							} catch (IOException ioe) {
								ioe.printStackTrace();
								execError[0] = ioe;
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
						}
					};
					// The log is read from the temp directory, where combgen writes it.
					viewFiles[0] = new File(tmpDirStr +
							MAEFileUtils.separator +
							m_jobname + ".log");
					for (int viewNum = 0; viewNum < 1; viewNum++) {
						viewText[viewNum] = "";
					}
					// Stream slots are nulled so the view helper opens fresh streams for this
					// run's log.
					for (int viewNum = 0; viewNum < 1; viewNum++) {
						viewFilesIS[viewNum] = null;
						viewFilesIS2[viewNum] = null;
					}
					for (int viewNum = 0; viewNum < 0; viewNum++) {
						addToViewFilesIS[viewNum] = null;
						addToViewFilesIS2[viewNum] = null;
					}
					// Views are switched to "Running..." before the exec thread starts, so the
					// first log update lands on a running status.
					m_isComplete = false;
					m_isRunning = true;
					m_isCanceled = false;
					m_isError = false;
					m_status = "Running...";
					notifyViews(this);
					execThread.start();
					// m_stopThread is cleared before the view thread starts; otherwise the helper
					// could stop at once because of a stop request from an earlier run.
					m_stopThread[0] = false;
					// The view thread gets execThread so it can keep updating views until the job
					// thread has finished.
					m_thread[0] = new Thread() {
						public void run() {
							MAEFileUtils
									.waitForExecThreadAndUpdateViews(
											m_procArr,
											execThread, viewIsStream,
											viewStream, viewFilesIS,
											viewFilesIS2,
											viewTextIsHTML,
											viewStreamFromExec,
											beforeViewText,
											afterViewText, procs,
											addToViewFiles,
											addToViewFilesIS,
											addToViewFilesIS2,
											addToViewIsStream, 
											addToViewStream,
											addToViewStreamViewNumber,
											execISout, execISerr,
											executableHasViewThatReadsFromStream,
											viewFiles,
											addToViewStreamFromExec,
											viewText,
											logger, thisObj,
											m_stopThread,
											m_thread, tmpDir);
						}
					};
					// Cleared before the view thread starts so it does not see a process from a
					// previous run as the finished job.
					m_procArr[0] = null;
					m_thread[0].start();

					// The job thread is joined first, with any throwable ignored, and then the
					// view thread. This way the final log contents are read only after both have
					// ended.
					try {
						execThread.join();
					} catch (Throwable t) {
						// nothing
					}
					if (m_thread[0] != null) {
						m_thread[0].join();
					}
					m_thread[0] = null;
					m_procArr[0] = null;
					// One last synchronous refresh after both threads are done, so the views show
					// the full log and stream output.
					MAEFileUtils.checkAndUpdateViews(
							thisObj, logger, viewFilesIS,
							viewFilesIS2, viewStreamFromExec,
							addToViewStreamFromExec, viewStream,
							viewText, addToViewStream,
							addToViewStreamViewNumber,
							addToViewFilesIS,
							addToViewFilesIS2, viewTextIsHTML,
							viewIsStream, addToViewIsStream,
							beforeViewText, afterViewText,
							viewFiles, addToViewFiles,
							executableHasViewThatReadsFromStream,
							execISout, execISerr, procs);
				// On cancel, readers and streams are closed, and temp files with the job prefix
				// are deleted only when the "delete.temp" preference is on.
				if (m_isCanceled) {
					MAEFileUtils.clearReaders(allTempReaders);
					MAEFileUtils.closeAllViewInputStreams(viewFilesIS,
							viewFilesIS2, addToViewFilesIS,
							addToViewFilesIS2, execISout, execISerr);
					if (DraralinUIPlugin.getDefault().getPreferenceStore()
							.getBoolean("delete.temp")) {
						logger.debug("checking to delete temporary files starting with '"
								+ m_jobname + "'");
						MAEFileUtils.clearAllFilesInDirectoryStartingWith(
								logger, m_jobname, tmpDir);
						MAEFileUtils.clearFiles(allTempFiles);
					}
					beforeCanceledException();
					throw new Exception("Canceled");
				}
				// An IO failure captured by the job thread is rethrown only after temp resources
				// are released and the status is set to ERROR.
				if (execError[0] != null) {
					releaseTempResources(allTempReaders, allTempFiles, tmpDir);
					setStatus(Status.ERROR);
					throw execError[0];
				}

				boolean[] redoDataTableSpec = new boolean[1];
				final BufferedDataTable[] outputBT = new BufferedDataTable[1];

				// create a vector of DataColumnSpecCreators
				// for the output table
				Vector[] dataColumnSpecCreators = new Vector[1];
				for (int i = 0; i < 1; i++) {
					dataColumnSpecCreators[i] = new Vector();
				}
				DataColumnSpecCreator dcsc = null;
				int ctSpecPlace = -1;
				HashSet<String> allProps = new HashSet<String>();
				boolean ctPropsFinished = false;

				// A missing output file sets the error state, waits for the view thread so its
				// last log update is in, logs the view text and throws. Any exception in this
				// block leads to the same "not found" message.
				try {
					File testFile = new File(tmpDir + MAEFileUtils.separator + m_jobname + "-out.mae");
					if (!testFile.exists()) {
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
						MAEFileUtils.logViewsOnError(
								logger,
								viewShouldLogOnError,
								viewText);
						throw new Exception("Output file '" + m_jobname + "-out.mae" + "' not found");						
					}

				} catch (Exception testFileEx) {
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
					MAEFileUtils.logViewsOnError(
							logger,
							viewShouldLogOnError,
							viewText);
					throw new Exception("Output file '" + m_jobname + "-out.mae" + "' not found");					
				}

				redoDataTableSpec[0] = true;
				// the only output column holds the enumerated structures
				DataColumnSpecCreator ctSpecCreator = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
				ctSpecPlace = dataColumnSpecCreators[0].size();
				dataColumnSpecCreators[0].add(ctSpecCreator);

				// bdc is an array of BufferedDataContainer
				// there is one object in the array for each
				// of the outputtables
				final BufferedDataContainer[] bdc = new BufferedDataContainer[1];
				// allColumnSpecs is an array of DataColumnSpec objects
				// there is one object in the array for each
				// of the outputtables
				final DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

				// Builds one container per output table from the creators; the final spec may
				// still be replaced by populateOutputDataTables.
				MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
						dataColumnSpecCreators, exec);
				int rowID = 0;
				int colID = 0;
				long outputStartTime = System.currentTimeMillis();
				logger.info("Preparing output");
				
				inData[1].iterator().close();
				BufferedReader br = null;
				File outFile=null;

				try {
					// The reader is registered in allTempReaders so every later exit path closes
					// it.
					br = new BufferedReader(new FileReader(outFile = new File(tmpDir + MAEFileUtils.separator + m_jobname + "-out.mae")));
					allTempReaders.add(br);
				} catch (Exception ex) {
					if (m_thread[0] != null && m_thread[0].isAlive()) {
						m_thread[0].join();
					}
					exec.setProgress(1, "Error parsing input");
					MAEFileUtils.logViewsOnError(
							logger,
							viewShouldLogOnError,
							viewText);
					throw ex;
				}
				
				Iterator allCts = MAEFileUtils.parseBufferReaderForCTsIterator(exec,br,outFile,true,true,1,100000);
				
				boolean continueToNextRow = true;
				boolean anyOutput = false;
				rowID = 0;
				colID = 0;
				CloseableRowIterator keyRows = null;
				// Row keys are "Row0", "Row1" and so on. The inner loop skips any key already
				// used, and rowID advances after each added row.
				HashSet allRowKeys = new HashSet();
				if (inData.length > 0) {
					keyRows = inData[1].iterator();
				}
				while (continueToNextRow) {
					hasErrorsForLine[0] = false;

					DataRow keyRow = keyRows != null && keyRows.hasNext() ? keyRows.next() : null;
					RowKey rowKey = null;
					{
						rowKey = new RowKey("Row" + rowID);
						while (allRowKeys.contains(rowKey.toString())) {
							rowID++;
							rowKey = new RowKey("Row" + rowID);
						}
					}
					
					allRowKeys.add(rowKey.toString());

						Vector allDataCells = new Vector();
						// Each parsed structure adds its property names to allProps and becomes
						// one cell; running out of structures ends the loop.
						if (allCts.hasNext()) {
							Object cellStr = allCts.next();
							MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps, m_exec, logger, tmpDirF, allTempFiles);
							allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
							anyOutput = true;
						} else {
							continueToNextRow = false;
							// After the last structure, the property names are joined with tabs,
							// followed by "# atoms" and "# bonds". For example, {a, b} gives
							// "a\tb\t# atoms\t# bonds\t", with the name order taken from the
							// HashSet.
							if (!ctPropsFinished) {
								Hashtable outProps = new Hashtable();
								try {
									String ctFieldsString = "";
									java.util.Iterator it = allProps.iterator();
									while (it.hasNext()) {
										ctFieldsString += it.next() + "\t";
									}
									ctFieldsString += "# atoms"
											+ "\t";
									ctFieldsString += "# bonds"
											+ "\t";
									outProps.put(
											"ct_fields",
											ctFieldsString);
									
									
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								// all the properties have now been
								// gathered so we
								// can replace the place holder with
								// the correct
								// properties.
								dcsc = (DataColumnSpecCreator) dataColumnSpecCreators[0].get(ctSpecPlace);
								// The property is written over the properties already on the CT
								// creator, and the spec is marked to be rebuilt.
								DataColumnProperties dcp = dcsc.createSpec().getProperties();
								HashMap origProps = new HashMap();
								dcsc.setProperties(dcp
											.cloneAndOverwrite(outProps));
								redoDataTableSpec[0] = true;
								ctPropsFinished = true;
							}
						}
						// check for cancellation once per output row
						boolean isCan = false;
						try {
							exec.checkCanceled();
						} catch (CanceledExecutionException cee) {
							isCan = true;
						}
						// On cancel during parsing, the views are marked Canceled before temp
						// resources are released and the exception is thrown.
						if (isCan) {
							m_isRunning = false;
							m_status = "Canceled";
							m_isCanceled = true;
							notifyViews(this);
							releaseTempResources(allTempReaders, allTempFiles, tmpDir);
							beforeCanceledException();
							throw new Exception("Canceled");
						}
						// A row is added only for an iteration that produced a structure; the
						// closing iteration adds none.
						if (continueToNextRow) {
							anyOutput = true;
							DataCell[] dc = new DataCell[allDataCells.size()];
							int q = 0;
							Enumeration en = allDataCells.elements();
							while (en.hasMoreElements()) {
								dc[q] = (DataCell)en.nextElement();
								q++;
							}
							DataRow row = new DefaultRow(rowKey, dc);
							bdc[0].addRowToTable(row);
							rowID++;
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
				// If the output file held no structures, it is treated the same way as a missing
				// output file.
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
					MAEFileUtils.logViewsOnError(
							logger,
							viewShouldLogOnError,
							viewText);
					releaseTempResources(allTempReaders, allTempFiles, tmpDir);
					throw new Exception("Output files not found.");
				} else {
					logger.info("Finished preparing output: time "
						+ ((double) (System.currentTimeMillis() - outputStartTime))
						/ 1000.0 + " seconds");
				}

				// Builds the final tables and rebuilds the spec when redoDataTableSpec is set, so
				// the "ct_fields" property reaches the output.
				MAEFileUtils.populateOutputDataTables(outputBT, bdc,
						redoDataTableSpec, allColumnSpecs,
						dataColumnSpecCreators, exec);

				// Success path cleanup: the same steps as releaseTempResources, plus a debug log
				// of the prefix being deleted.
				MAEFileUtils.clearReaders(allTempReaders);
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS,
						viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
						execISout, execISerr);
				if (DraralinUIPlugin.getDefault().getPreferenceStore()
						.getBoolean("delete.temp")) {
					logger.debug("checking to delete temporary files starting with '"
							+ m_jobname + "'");
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
							m_jobname, tmpDir);
					MAEFileUtils.clearFiles(allTempFiles);
				}
				// m_hasErrors is saved in the settings, so the warning also comes back after a
				// reload.
				m_hasErrors = hasErrors[0];
				if (m_hasErrors) {
					setWarningMessage("Results of last execution has error(s)");
				}
				exec.setProgress(1, "Finished");
				m_isRunning = false;
				m_status = "Finished";
				m_isComplete = true;
				notifyViews(this);
				m_exec = null;
				
				this.m_endOfExecutionTime = System.currentTimeMillis();
				
				return outputBT;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
	}

	/**
	 * Shared cleanup for the error and cancel paths. It always closes readers and view streams,
	 * and it deletes job-prefixed files and tracked files only when "delete.temp" is on.
	 */
	private void releaseTempResources(Vector<Reader> readers, Vector<File> files, File tmpDir) {
		MAEFileUtils.clearReaders(readers);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS,
				viewFilesIS2, addToViewFilesIS,
				addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(
					logger, m_jobname, tmpDir);
			MAEFileUtils.clearFiles(files);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
			// All validation messages are collected so they can be reported together in one
			// InvalidSettingsException.
			Vector<String> invalidSettingsStrings = new Vector<String>();
			if (!m_outputInclude) {
				if (!m_outputUpdate) {
					if (!m_outputJustOutput) {
						m_outputUpdate = true;
					}
				}
			}
			final boolean m_onlyIncludeInput = m_outputInclude;
			final boolean m_replaceColumn = m_outputUpdate;
			final String m_outColName = "CT";
			// A blank njobs is filled from the host string here too, so the dialog sees the
			// derived value before execution.
			int numJobs = MyHostChooserPanel.getNumberOfJobsFromHostString(m_hostname);
			if (m_njobs.trim().length()<=0) {
				m_njobs = String.valueOf(numJobs);
			}
			// More than one job on a non-Windows system selects the parallel prep mode. Otherwise
			// the host name before the first ":" is extracted, for example "hostA:4" gives
			// "hostA".
			final boolean m_runParaligprep = !MAEFileUtils.isWindows && numJobs > 1;
			final boolean m_runCombiGlideReagentPrep = !m_runParaligprep;
			String m_jh = "";
			if (m_runCombiGlideReagentPrep && m_hostname.indexOf(":") > 0) {
				m_jh = m_hostname.substring(0, m_hostname.indexOf(":"));
			}			
			final String m_just_hostname = m_jh;
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

			// A saved core column name that no longer exists in port 0 is dropped, so the first
			// MaestroValue-compatible column is chosen instead.
			if (inSpecs != null) {
				if (inSpecs[0] != null) {
					if (m_columnName1 != null) {
						if (inSpecs[0]
								.getColumnSpec(m_columnName1) == null) {
							m_columnName1 = null;
						}
					}
				}
			}
			if (m_columnName1 == null || m_columnName1.trim().length() == 0) {
				for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
					DataType dt = inSpecs[0].getColumnSpec(i).getType();
					if (dt.isCompatible(MaestroValue.class)) {
						m_columnName1 = inSpecs[0].getColumnSpec(i).getName();
						break;
					}
				}
			}
			// The check fails when no compatible column was found or the chosen one is not a
			// MaestroValue.
			if (m_columnName1 == null
					|| m_columnName1.trim().length() == 0
					|| inSpecs == null
					|| inSpecs[0] == null
					|| inSpecs[0].getColumnSpec(m_columnName1) == null
					|| !inSpecs[0].getColumnSpec(m_columnName1).getType()
							.isCompatible(MaestroValue.class)) {
				invalidSettingsStrings
						.add("Input one needs to be correct type MaestroValue");
			}
			// The library column of port 1 is handled the same way: a missing name is dropped and
			// the first MaestroValue-compatible column is chosen.
			if (inSpecs != null) {
				if (inSpecs[1] != null) {
					if (m_columnName2 != null) {
						if (inSpecs[1]
								.getColumnSpec(m_columnName2) == null) {
							m_columnName2 = null;
						}
					}
				}
			}
			if (m_columnName2 == null
					|| m_columnName2.trim().length() == 0) {
				for (int i = 0; i < inSpecs[1].getNumColumns(); i++) {
					DataType dt = inSpecs[1].getColumnSpec(i).getType();
					if (dt.isCompatible(MaestroValue.class)) {
						m_columnName2 = inSpecs[1].getColumnSpec(i).getName();
						break;
					}
				}
			}
			if (m_columnName2 == null
					|| m_columnName2.trim().length() == 0
					|| inSpecs == null
					|| inSpecs[1] == null
					|| inSpecs[1].getColumnSpec(m_columnName2) == null
					|| !inSpecs[1].getColumnSpec(m_columnName2).getType()
							.isCompatible(MaestroValue.class)) {
				invalidSettingsStrings
						.add("Input two needs to be correct type MaestroValue");
			}
			

				// create an array of allColumnSpecs Vectors
				// for the output table
				Vector[] dataColumnSpecCreators = new Vector[2];
				int outDataTableNumF = 1;
				for (int i = 0; i < outDataTableNumF; i++) {
					dataColumnSpecCreators[i] = new Vector();
				}
				DataColumnSpecCreator dcsc = null;
				
	
				// Otherwise the CT column copies the "ct_fields" property of the chosen library
				// column when that column has one; if not, the property set stays empty.
				if (inSpecs.length==0) {
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator(
							"CT", DataType.getType(MaestroCell.class)));
				} else {
					int oldColIdx = inSpecs[1]
							.findColumnIndex(thisObj.m_columnName2);
					
					dataColumnSpecCreators[0]
							.add(dcsc = new DataColumnSpecCreator("CT",
									DataType.getType(MaestroCell.class)));
					Hashtable props = new Hashtable();
					String oldProps = "";					
					if (oldColIdx >=0) {			
						oldProps = inSpecs[1].getColumnSpec(
							oldColIdx).getProperties()
							.getProperty("ct_fields");
					}
					if (oldProps != null) {
						props.put("ct_fields", oldProps);
					}
					DataColumnProperties dcp = new DataColumnProperties(props);
					dcsc.setProperties(dcp);
				}
			

			// Messages are joined with " and ". If both inputs fail, the text is "Input one needs
			// to be correct type MaestroValue and Input two needs to be correct type
			// MaestroValue".
			if (!invalidSettingsStrings.isEmpty()) {
				String invString = "";
				Enumeration en = invalidSettingsStrings.elements();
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

			DataTableSpec[] dts = new DataTableSpec[outDataTableNumF];

			// create the DataTableSpec for each output table
			for (int i = 0; i < outDataTableNumF; i++) {
				// A spec is created only for tables that have column creators; other slots stay
				// null.
				if (dataColumnSpecCreators[i].size() > 0) {
					DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i]
							.size()];
					int j = 0;
					Enumeration en = dataColumnSpecCreators[i].elements();
					while (en.hasMoreElements()) {
						dcsc = (DataColumnSpecCreator) en.nextElement();
						allDataColumnSpecsForTable[j] = dcsc.createSpec();
						j++;
					}
					DataTableSpec dts2 = new DataTableSpec(
							allDataColumnSpecsForTable);
					dts[i] = dts2;
				}
			}

			return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// The plugin version is saved with the settings so that loading can log when a node came
		// from a different version.
		settings.addBoolean(CFG_HAS_ERRORS, m_hasErrors);
		settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
		settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
		settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
		settings.addString(CFG_COLUMN_NAME1, m_columnName1);
		settings.addString(CFG_COLUMN_NAME2, m_columnName2);
		settings.addBoolean(CFG_UNTANGLE, m_untangle);
		settings.addString(CFG_JOB_NAME, m_jobname);
		settings.addString("hostname", m_hostname);
		settings.addString("draralin_plugin_version",DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// The version is only compared and logged. A missing or unreadable value never stops the
		// load.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
			loadedVersionString = "";
		}
		try {
		String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
		if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
			loadedVersionString = "";
			logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
		} else {
			if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		}
		} catch (Exception ex) {
			
		}
		// Optional keys: if a key is missing, the field keeps its current value.
		try {
			m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
		} catch (InvalidSettingsException iex) {
			// keep the current value
		}
		try {
			m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
		} catch (InvalidSettingsException iex) {
			// keep the current value
		}
		try {
			m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
		} catch (InvalidSettingsException iex) {
			// keep the current value
		}
		try {
			m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
		} catch (InvalidSettingsException iex) {
			// keep the current value
		}
		try {
			m_columnName1 = settings.getString(CFG_COLUMN_NAME1);
		} catch (Exception ex) {

		}
		try {
			m_columnName2 = settings.getString(CFG_COLUMN_NAME2);
		} catch (Exception ex) {

		}
		try {
			m_untangle = settings.getBoolean(CFG_UNTANGLE);
		} catch (Exception ex) {
			
		}
		// Job name and host name are required; a missing key makes the load throw
		// InvalidSettingsException.
		m_jobname = settings.getString(CFG_JOB_NAME);
		m_hostname = settings.getString("hostname");
		try {
			// The host string is normalised after loading; a failure only logs a warning and keeps
			// the raw value.
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);	
		} catch (Exception hex) {
			logger.warn(hex.getMessage());
		}

		// View and status keys are read in order. The first missing key ends the block, and the
		// values read before it stay.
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
		} catch (InvalidSettingsException isex) {
		}

		if (m_hasErrors) {
			setWarningMessage("Results of last execution has error(s)");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Version handling matches loadValidatedSettingsFrom but only logs. Optional keys are
		// probed, and their absence is ignored.
		String loadedVersionString = "";
		try {
		loadedVersionString = settings.getString("draralin_plugin_version");
				} catch (Exception ex) {
					loadedVersionString = "";
				}
				try {
				String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
				if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
					loadedVersionString = "";
					logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
				} else {
					if (!currentVersionString.equals(loadedVersionString)) {
						logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
					}
				}
				} catch (Exception ex) {
					
				}
		try {
			settings.getBoolean(CFG_HAS_ERRORS);
		} catch (InvalidSettingsException iex) {
			// optional setting
		}
		try {
			settings.getString(CFG_OUTPUT_UPDATE);
		} catch (Exception iex) {
		}
		try {
			settings.getString(CFG_OUTPUT_NOTHING);
		} catch (Exception iex) {
		}
		try {
			settings.getBoolean(CFG_OUTPUT_INCLUDE);
		} catch (InvalidSettingsException iex) {
			// optional setting
		}
		try {
			settings.getString(CFG_COLUMN_NAME1);
		} catch (Exception ex) {
		}
		try {
			settings.getString(CFG_COLUMN_NAME2);
		} catch (Exception ex) {
		}
		try {
			settings.getBoolean(CFG_UNTANGLE);			
		} catch (Exception ex) {
		}
		// Only these two keys are required; a missing one fails validation.
		String jn = settings.getString(CFG_JOB_NAME);
		String hn = settings.getString("hostname");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// A missing internalData.xml leaves status and views unchanged. A missing top-level key is
		// rethrown as IOException, and a broken per-view subconfig is skipped.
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
					try {
						Config subConfig = config.getConfig("view_" + viewNum);
						viewText[viewNum] = subConfig.getString("view");
						beforeViewText[viewNum] = subConfig.getString("bview");
						afterViewText[viewNum] = subConfig.getString("aview");
						viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
					} catch (Exception ex) {
						
					}
				}
				config = null;
				fis = null;
			}
		} catch (InvalidSettingsException e) {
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
		// Status flags and, for each view, the text, the before and after text and the HTML flag
		// are stored in internalData.xml. null texts are stored as "".
		Config config = new NodeSettings("CombiGlideLibraryEnumeration_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		for (int viewNum = 0; viewNum < 1; viewNum++) {
			Config subConfig = config.addConfig("view_" + viewNum);
			if (viewText[viewNum] != null) {
				// Form-feed characters are stripped, and the cleaned text is also kept in
				// viewText.
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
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
		Config settings = config;
		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
		settings = null;
		fos = null;
	}
	
	/**
	 * Builds the fragment-rule text for one building block. For "J_in_1.bld" the name is "J_in_1"
	 * and fragment-file is "J_in_1.bld"; the grow direction connects and bonds "rpc1" to "rpc2",
	 * and the torsion atoms and values are left empty.
	 */
	protected String getFragmentString(String file_name) {
		
		String frag_file = "";
		
		frag_file = frag_file + "Fragment-rules ::= \n";
		frag_file = frag_file + "{ \n";
		frag_file = frag_file + "   name \"" + MAEFileUtils.substringUntilLast(file_name, ".") + "\", \n";
		frag_file = frag_file + "   grow-directions { \n";
		frag_file = frag_file + "      { \n";
		frag_file = frag_file + "         name \"forward\", \n";
		frag_file = frag_file + "                res-num-treatment increment,\n";
		frag_file = frag_file + "         connectivities {\n";
		frag_file = frag_file + "            {\n";
		frag_file = frag_file + "               connect {from {\"rpc1\"}, to {\"rpc2\"}},\n";
		frag_file = frag_file + "               new-bond {from {\"rpc1\"}, to {\"rpc2\"}},\n";
		frag_file = frag_file + "            }\n";
		frag_file = frag_file + "         },\n";
		frag_file = frag_file + "         torsion-groups {\n";
		frag_file = frag_file + "            {\n";
		frag_file = frag_file + "               name \"Joining_Geometry:\",\n";
		frag_file = frag_file + "               torsion-names {\n";
		frag_file = frag_file + "                  {\n";
		frag_file = frag_file + "                     name \"omega\",\n";
		frag_file = frag_file + "                     torsion-atoms {\n";
		frag_file = frag_file + "                        atom1 {which-fragment old, atom {\"\"}},\n";
		frag_file = frag_file + "                        atom2 {which-fragment old, atom {\"\"}},\n";
		frag_file = frag_file + "                        atom3 {which-fragment new, atom {\"\"}},\n";
		frag_file = frag_file + "                        atom4 {which-fragment new, atom {\"\"}}\n";
		frag_file = frag_file + "                     }\n";
		frag_file = frag_file + "                  },\n";
		frag_file = frag_file + "               },\n";
		frag_file = frag_file + "               conformations {\n";
		frag_file = frag_file + "                  {\n";
		frag_file = frag_file + "                     name \"anti\",\n";
		frag_file = frag_file + "                     torsion-values {\n";
		frag_file = frag_file + "                     }\n";
		frag_file = frag_file + "                  }\n";
		frag_file = frag_file + "               }\n";
		frag_file = frag_file + "            }\n";
		frag_file = frag_file + "         }\n";
		frag_file = frag_file + "      }\n";
		frag_file = frag_file + "   },\n";
		frag_file = frag_file + "   fragment-file \"" + file_name + "\"\n";
		frag_file = frag_file + "}\n"; 
		
		return frag_file;
		
	}
}
