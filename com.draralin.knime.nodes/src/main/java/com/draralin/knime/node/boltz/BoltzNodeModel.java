/*
 * Runs an external Boltzmann-weighting script on the structures in one input column and returns
 * the results as a one-table KNIME node. In single-file mode every row is written to one temporary
 * input file and the script runs once. In per-row mode it runs once per row on numbered files.
 * execute starts the script on a worker thread while a second thread streams its output into the
 * node's one view. It then joins both threads and reads the output files back. Each result
 * structure is matched to its input row by title, and the output table's layout follows the chosen
 * output mode. configure predicts the same layout. The settings methods and the internals methods
 * persist options, status and view text.
 */
package com.draralin.knime.node.boltz;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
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

import org.knime.chem.types.SmilesValue;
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
 * Node model that runs the Boltz script on Maestro structures.
 */
public class BoltzNodeModel extends SchroNodeModel { 
    
	/**
	 * Set to this at the end of the constructor, so the anonymous threads in execute can hand the
	 * model to the MAEFileUtils view helpers and call its methods.
	 */
	BoltzNodeModel thisObj = null;

	static String nodeName = "Boltz";
	
	/**
	 * Gives a timestamp for log lines using the pattern hour:minute:second month.day.year. If
	 * building or applying that pattern throws, it falls back to the default locale's short date
	 * with long time format.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	// wraps a value in single quotes so that it is passed as one literal argument
	private static String quoteArg(String value) {
		// Closes the quote, adds an escaped quote and reopens it, so a'b becomes 'a'\''b'. The
		// default temperature 300 becomes '300'. A null value becomes 'null', because
		// String.valueOf turns null into the text null.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Slot 0 holds the single-file process and slot 1 holds the current per-row process;
	 * clearProc, reloadProc and the view helpers read the running process from here.
	 */
	Process[] procs = new Process[2];
	
	// indicates whether to use windows run.bat or not
	boolean[] useWinRun = new boolean[2];
	/**
	 * With useWinRun (declared above), these flags choose how execute launches the command on
	 * Windows, indexed by executable. useWinSh wraps the command in a temporary .sh file and
	 * useWinNothing runs it unchanged. The per-row run only consults useWinRun[1].
	 */
	boolean[] useWinSh = new boolean[2];
	boolean[] useWinNothing = new boolean[2];
	
	/**
	 * Per executable: the constructor marks only executable 0 (the single-file run) as able to
	 * feed a streaming view.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[2];
	
	// the view to send the stream from a view for each executable
	// executables are ordered in the order in which they execute
	int[] viewStreamFromExec;
	/**
	 * These add-to-view arrays, and the matching stream, flag and file arrays below, are created
	 * with length zero in the constructor. The loops over them in execute therefore do nothing,
	 * but the arrays are still passed to every MAEFileUtils helper.
	 */
	int[] addToViewStreamFromExec;
	// the view that gets the stream for each executable
	// executables are ordered in the order that they execute
	int[] viewStream;
	int[] addToViewStream;
	int[] addToViewStreamViewNumber;

	// indicate whether the view is still streaming or not
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;

	// indicate a file to save the stream to
	File[] viewFiles;
	File[] addToViewFiles;
	
	/**
	 * Delegates to MAEFileUtils.clearProc with all view routing arrays for executable procNum, and
	 * repaints the views only when that call reports a change. execute calls it before replacing
	 * procs[1] with the next row's process.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(
				viewFilesIS, viewFilesIS2, viewStreamFromExec, 
				addToViewStreamFromExec, viewStream, viewText, addToViewStream,
				addToViewStreamViewNumber, addToViewFilesIS,
				addToViewFilesIS2, viewTextIsHTML,
				execISout, execISerr, logger, procNum);
		
		if (shouldNotify) {
			this.notifyViews(this);
		}
	}
	
	/**
	 * Reattaches the view and stream arrays to the process now in procs[procNum]. execute
	 * therefore assigns the new process between clearProc and this call, so the helper sees the
	 * new process rather than the previous row's.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(
				viewFilesIS, viewFilesIS2, viewStreamFromExec, 
				addToViewStreamFromExec, viewStream, addToViewStream,
				addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}
	
	// ****** properties to store the attributes ******
	
	static String CFG_COLUMN_NAME = "column_name";    
	/**
	 * Name of the input column whose structures are sent to the script. configure clears it when
	 * the input lacks it and then picks the first MaestroValue-compatible column.
	 */
	String m_columnName;
	/**
	 * Holds the name of the current input file in the temp directory: the combined file in
	 * single-file mode, or the latest row's file in per-row mode. Output file names and the
	 * cleanup prefix are derived from it.
	 */
	String m_fn_columnName;
	
	static String CFG_OUTPUT_INCLUDE = "output_include";    
	/**
	 * Output modes: include keeps every input column and appends the result column, and update
	 * puts the result in place of the input structure column. With none set, execute and configure
	 * both switch on update.
	 */
	boolean m_outputInclude;
	static String CFG_OUTPUT_UPDATE = "output_update";    
	boolean m_outputUpdate;

	static String CFG_OUTPUT_NOTHING = "output_nothing";    
	/**
	 * When set alone, the output table holds just the result column, because both layout-building
	 * blocks only run for include or update.
	 */
	boolean m_outputJustOutput;
	
	static String CFG_TEMPERATURE = "temperature";    
	/**
	 * Kept as text and passed quoted and unparsed as the script's temperature argument; nothing
	 * here checks that it is numeric.
	 */
	public String m_temperature;
	
	static String CFG_CUTOFF = "cutoff";    
	/**
	 * Passed quoted and unparsed as the script's cutoff argument, default "0.0".
	 */
	public String m_cutoff;
	
	static String CFG_PROPERTY = "property";
	/**
	 * Passed quoted as the script's energy property argument. The default pattern text matches
	 * property names that start with r_mmod_Relative and contain Energy.
	 */
	String m_energyProperty;
	
	static String CFG_FOR_EACH_ROW = "for_each_row";
	/**
	 * True runs the script once per row with -n on numbered files; false runs it once with -d over
	 * a single combined file. execute treats the two as exclusive through m_notForEachRow.
	 */
	boolean m_forEachRow;
	
	public static NodeLogger logger = NodeLogger.getLogger(BoltzNodeModel.class);

	// the script that is run
	public static final String BOLTZ_SCRIPT = "boltz_commandline.py";
	
	// boolean indicates whether to log output on error for each view
	public boolean[] viewShouldLogOnError;
	
	// boolean indicates whether the view text is html or text
	public boolean[] viewTextIsHTML;

	// the text that goes before the text shown in the view. (often blank)
	public String[] beforeViewText;

	// the text shown in the views
	public String[] viewText;

	// the text that goes after the text shown in the view (often blank)
	public String[] afterViewText;
	
	// the time that the execute function completed
	public long m_endOfExecutionTime;

	/**
	 * Stream slots handed to the MAEFileUtils view helpers: one per view for the view arrays, and
	 * one per executable (two) for the process stdout and stderr arrays. All are closed through
	 * closeAllViewInputStreams at the end of execute.
	 */
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;
	public InputStream[] execISout;
	public InputStream[] execISerr;

	/**
	 * Holds the view-monitor thread while execute runs; it is joined on error paths and reset to
	 * null once both threads finish.
	 */
	Thread[] m_thread;
	/**
	 * The worker thread stores its last process in slot 0 when it finishes. This array is passed
	 * to the monitor helper together with the thread itself.
	 */
	public Process[] m_procArr;
	
	/**
	 * Sizes all per-view arrays for one view, the per-executable arrays for two executables and
	 * the add-to-view arrays for none, then sets the option defaults. Every index used later in
	 * execute relies on these sizes.
	 */
	protected BoltzNodeModel() {
		super(1, 1);

		useWinSh[0] = false;
		useWinSh[1] = false;

		useWinNothing[0] = false;
		useWinNothing[1] = false;

		// for each executable, indicate whether it can send its output to any view
		// that reads a stream or not
		executableHasViewThatReadsFromStream[0] = true;
		executableHasViewThatReadsFromStream[1] = false;
		
		// the view to send the stream from for each executable
		viewStreamFromExec = new int[1];
		addToViewStreamFromExec = new int[0];

		// the view that gets the stream for each executable
		viewStream = new int[1];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];

		// indicate whether the view is still streaming or not
		viewIsStream = new boolean[1];
		addToViewIsStream = new boolean[0];

		// indicate a file to save the stream to
		viewFiles = new File[1];
		addToViewFiles = new File[0];

		// ****** set the attributes to default values ******
		m_columnName = "";
		m_fn_columnName = "";

		m_outputInclude = false;
		m_outputUpdate = false;
		m_outputJustOutput = false;

		// Defaults are strings, so a saved setting round-trips exactly as typed.
		m_temperature = "300";
		
		m_cutoff = "0.0";
		
		m_energyProperty = "^r_mmod_Relative.*Energy.*";
		
		// Per-row mode is the default, so a new node runs the script once per input row.
		m_forEachRow = true;
		
		viewShouldLogOnError = new boolean[1];

		viewTextIsHTML = new boolean[1];

		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		
		m_endOfExecutionTime = 0;
		
		// ****** need to set the text for each view ******
		for (int i=0; i<1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
			viewShouldLogOnError[i] = false;
		}
		
		viewFilesIS = new InputStream[1];
		viewFilesIS2 = new InputStream[1];
		
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];
		
		execISout = new InputStream[2];
		execISerr = new InputStream[2];
		
		// No monitor thread exists until execute creates one.
		m_thread = new Thread[1];
		m_thread[0] = null;
		
		m_procArr = new Process[1];
		m_procArr[0] = null;
		
		// Must follow all field setup, because the threads in execute reach the model's arrays
		// through this reference.
		thisObj = this;
	}
	
	// ****** Non-UI related functions ******
	
	/**
	 * {@inheritDoc}
	 */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
	    final ExecutionContext exec) throws Exception {
    	// execute works in three phases: it prepares input files, runs the script on a worker
    	// thread while a monitor thread updates the view, and then parses output files into rows.
    	// Each failure path sets the error or canceled status and notifies the views before
    	// throwing.
    	String m_jobname;
    	HashMap[] keyToTitle = new HashMap[1];
    	
    	for (int smilesCol = 0; smilesCol < 1; smilesCol++) {
    		keyToTitle[smilesCol] = new HashMap<String, String>();
    	}
 
    	String newline = MAEFileUtils.newline;
    	// Cleared so that waitForAllJobIds at the end of the per-row phase waits only for jobs
    	// registered during this execution.
    	allJobIdsToWaitFor.removeAllElements();
    	
    	// Every temp file and reader opened in this run is recorded here so the cancel, error and
    	// success paths can close and delete them through the same helpers.
    	final Vector<File> allTempFiles = new Vector<File>();
    	final Vector<Reader> allTempReaders = new Vector<Reader>();

    	// Checked before any file is written, so an unlicensed run leaves nothing in the temp
    	// directory.
    	if (!DraralinUIPlugin.getHasLicense()) {
    		throw new Exception("License is not correctly set");
    	}
    	
    	// Directory taken from the plugin preference temp.dir. All input, output and wrapper files
    	// are created here, and the script runs with it as its working directory.
    	String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
    	File tmpDirF = new File(tmpDirStrF);
    	if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
    		throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
    	}
    	
    	// Clears view text left from an earlier run before new output is streamed in.
    	for (int viewIdx = 0; viewIdx < 1; viewIdx++) {
    		beforeViewText[viewIdx] = "";
    		viewText[viewIdx] = "";
    		afterViewText[viewIdx] = "";
    		viewTextIsHTML[viewIdx] = false;
    	}
    	
    	// A missing environment variable stops the run before any process starts. The status
    	// fields are set and the views notified first, so the view shows Error rather than a stale
    	// Running state.
    	String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
    	if (draralinVarTMP == null) {
    		FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
    		m_isComplete=false;
    		m_isCanceled=false;
    		m_isRunning = false;
    		m_isError = true;
    		m_status = "Error";
    		notifyViews(this);
    		throw e;
    	}

    	draralinVarTMP += MAEFileUtils.separator;

    	
    	// Same default as configure: with no output mode chosen, update mode is used.
    	if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
    		m_outputUpdate = true;
    	}
    	boolean m_notForEachRow = !m_forEachRow;
    	// Random job name shared by all per-row files. For example, 123456 gives
    	// boltz_123456_in_1.mae for row 1's input and boltz_123456_1-out.mae for its output. It
    	// also gives the cleanup prefix boltz_123456_.
    	m_jobname = "boltz_" + Math.abs(new Random().nextInt());
    	File inputFile = null;
    	HashMap<String, String> keyToTitleForEachRowTmp = null;
    	if (m_forEachRow) {
    		keyToTitleForEachRowTmp = new HashMap<String, String>();
    	}
    	// Effectively final copy so the worker thread can fill the per-row title map that the
    	// output phase reads.
    	final HashMap<String, String> keyToTitleForEachRow = keyToTitleForEachRowTmp;
    	// Falls back to column 0 if the chosen column is not found.
    	int columnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
		if (columnIndex < 0) {  // escape out of this situation even though it should never happen
			columnIndex = 0;
		}
		final int inputColumnIndex = columnIndex;
		HashMap<String, String> keyToTitleForFile = null;
    	// Single-file mode writes every row's structure into one file named Boltz_in_ plus a
    	// random part plus .mae. The file is registered for deletion at JVM exit and tracked for
    	// cleanup.
    	if (m_notForEachRow) {
    		inputFile = File.createTempFile("Boltz_in_",".mae", tmpDirF);
    		inputFile.deleteOnExit();
    		allTempFiles.add(inputFile);
    		m_fn_columnName = (inputFile == null) ? "" : inputFile.getName();
		
	    	long prevInputTime = System.currentTimeMillis();
	    	
    		// write every input structure to a single input file
    		logger.info("Preparing input file '" + inputFile.getAbsolutePath() + "'");
    		keyToTitleForFile = new HashMap<String, String>();
    		FileWriter fw = new FileWriter(inputFile);
    		try {
    		// Writes the format version header block first; the output parser later skips a block
    		// like this when reading structures back.
    		fw.write("{" + newline + "  " +"s_m_m2io_version" + newline + "  :::" + newline + "  2.0.0" + newline + "}" + newline + newline);
    		for (RowIterator ri = inData[0].iterator(); ri.hasNext(); ) {
    			DataRow dr = ri.next();
    			DataCell cell = dr.getCell(columnIndex);

    			String cellStr = cell.toString();
    			String titleStr = MAEFileUtils.getPropertyFromMAEString("s_m_title", cellStr);
    			// Normalises the title to a double-quoted string: a bare title abc becomes "abc",
    			// and a missing title becomes "null" with quotes, because concatenating a null
    			// string gives the text null.
    			if ((titleStr == null) || (titleStr.trim().length() == 0) || (!titleStr.startsWith("\"")) || (!titleStr.endsWith("\""))) {
    				titleStr = "\"" + titleStr + "\"";
    			}
    			// keep the original title in a temporary property
    			cellStr = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_user_tmp_boltz_title", titleStr, cellStr);

	    		// Appends the cell's structure text to the combined file and records key-to-title
	    		// entries in keyToTitleForFile. The output phase uses those entries to restore
	    		// each structure's original title.
	    		MAEFileUtils.writeSchroCellString(false, 
	    				cellStr,
	    				fw, 
	    				true, 
	    				keyToTitleForFile,
	    				dr.getKey(), 
	    				NodeUtils.TypeEnum.MAESTRO, m_exec);
    		}
    		} finally {
    			// Closed in finally so the file is complete and flushed before the script reads
    			// it, even when writing a row fails.
    			fw.close();
    		}
    		
			logger.info("Finished preparing file time " + (double)(System.currentTimeMillis() - prevInputTime)/1000.0 + " seconds");
    		
    	}
    	
    	// Shared with the worker thread for progress updates and cancel checks; reset to null once
    	// execute finishes.
    	m_exec = exec;

		// Slot 0 holds the single-file command and slot 1 the per-row command, rebuilt for each
		// row. The per-row progress formula divides by this array's length, 2.
		final String[] cmdlines = new String[2];
		boolean[] hasErrors = new boolean[1];
		boolean[] hasAllErrors = new boolean[1];
		// One entry per output table; the per-line flag is reset for each output row and set when
		// a row's result is missing.
		boolean[] hasErrorsForLine = new boolean[1];

		for (int i=0; i<1; i++) {
    		hasErrors[i] = false;
    		hasAllErrors[i] = true;
    		hasErrorsForLine[i] = false;
		}
		// Clears process slots and view routing from any earlier execution, so the monitor does
		// not attach to old processes.
		for (int i=0; i<2; i++) {
			procs[i] = null;
		}
		for (int i=0; i<1; i++) {
			viewStreamFromExec[i] = 0;
			viewStream[i] = 0;
			viewIsStream[i] = false;
			viewFiles[i] = null;
		}
		for (int i=0; i<0; i++) {
			addToViewStreamFromExec[i] = 0;
			addToViewStream[i] = 0;
			addToViewStreamViewNumber[i] = 0;
			addToViewFiles[i] = null;
			addToViewIsStream[i] = false;
		}

		// Base command for the script, shared by the single-file and per-row command lines.
		final String baseCommand = MAEFileUtils.prepareScriptCmd(BOLTZ_SCRIPT);
		
		// Produces, for example: base -d -f 's_user_tmp_boltz_title'  Boltz_in_42.mae
		// Boltz_in_42-out.mae  '300'  '0.0'  and the quoted property pattern. It is built in both
		// modes but only run in single-file mode.
		cmdlines[0] = baseCommand + " -d -f 's_user_tmp_boltz_title'";
		cmdlines[0] += "  " + m_fn_columnName;  // the input file name
		// The output name is derived from the input name with the same substringUntilLast call
		// that the existence check and the reader use later, so all three stay in step.
		cmdlines[0] += "  " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae";  // the output file
		
		// temperature, cutoff and energy property
		cmdlines[0] += "  " + quoteArg(m_temperature) + " ";
		cmdlines[0] += "  " + quoteArg(m_cutoff) + " ";
		cmdlines[0] += "  " + quoteArg(m_energyProperty) + " ";
		
	    // The worker thread reads the input table through this reference for per-row file writing
	    // and row counts.
	    BufferedDataTable[] finData = inData;
		// The external script runs on its own thread while the monitor thread streams its output
		// to the view. An IO error is kept in execError and thrown by execute; an interrupt is
		// only printed.
		final IOException[] execError = new IOException[1];
		Thread execThread = new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				try {
					Process proc = null;
					// Row numbers start at 1, matching the fileNumber counter that the output
					// phase uses to find each row's result file.
					int m_rowNumber = 1;
			    	if (m_notForEachRow) {
    					long prevTime = System.currentTimeMillis();
    					logger.info(getDateString() + ": Running cmdline[0]='=" + cmdlines[0] + "'");
						// Ensures the script is present in the script temp location before it is
						// launched.
						MAEFileUtils.loadFileToScriptTempIfNotExists(BOLTZ_SCRIPT, logger);
    					String[] args = new String[]{cmdlines[0]};
						if (MAEFileUtils.isWindows) {
							if (useWinRun[0]) { // use winrun.bat
								// For the winrun.bat path, everything up to and including the
								// first "run " is dropped. For example, "x/run script.py a"
								// becomes "script.py a", which is then passed after the quoted
								// winrun.bat path.
								if (args[args.length-1].indexOf("run ") >= 0) {
									args[args.length-1] = args[args.length-1].substring(args[args.length-1].indexOf("run ") + 4);
								}
								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
								args = new String[]{
										"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") +
										MAEFileUtils.separator + "winrun.bat' " + args[args.length-1]
								};
							} else if (useWinNothing[0]) {
								args[args.length-1] = args[args.length-1];
								// Runs the command text unchanged as the only argument.
								args = new String[]{
										args[args.length-1]
								};
							} else if (useWinSh[0]) {
								// Writes the converted command into a temporary .sh file and runs
								// it through sh; the file is tracked for cleanup.
								File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDirF);
								allTempFiles.add(inFile);
		
								FileWriter fw = new FileWriter(inFile);
								fw.write(MAEFileUtils.convertFileName(args[args.length-1]));
								fw.close();
								args[args.length-1] = "sh \"" + inFile.getAbsolutePath() + "\"";
							} else { // use run.bat
								// Default Windows path: the command is converted with
								// MAEFileUtils.convertFileName and passed after the quoted run.bat
								// path from the scripts directory.
								args[args.length-1] = MAEFileUtils.convertFileName(args[args.length-1]);
				   	    		MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
								args = new String[]{
										"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") +
										MAEFileUtils.separator + "run.bat' " + args[args.length-1]
								};
							}
							logger.info("WINDOWS: '" + args[args.length-1] + "'");
						}
	    	
    					// A single command string goes to MAEFileUtils.exec with the temp
    					// directory as working directory. The process is published in procs[0]
    					// before waitFor, so the monitor thread can read its streams while this
    					// thread blocks.
    					if (args.length == 1) {
    						proc = MAEFileUtils.exec(
    							args[0],  
    							null, 
    							tmpDirF);
    		    			procs[0] = proc;
    					    proc.waitFor();
    					} else {
    						proc = Runtime.getRuntime().exec(args, null, tmpDirF);
    		    			procs[0] = proc;
    					    proc.waitFor();
    					}
    					
    					// A cancel during the run skips the rest; execute itself detects
    					// m_isCanceled after joining and performs the cleanup.
    					if (m_isCanceled) {
    						return;
    					}
    					
		            	logger.info("Completed time " + (double)(System.currentTimeMillis() - prevTime)/1000.0 + " seconds");
					}

        			// Per-row phase: for each input row it writes one input file, runs the script,
        			// waits for it and refreshes the views, so rows are processed strictly one
        			// after another.
        			if (m_forEachRow) {
	        			MAEFileUtils.loadFileToScriptTempIfNotExists(BOLTZ_SCRIPT, logger);
	        	    	m_exec.setProgress(0);
	    	        	m_rowNumber = 1;
	    	        	logger.info("Starting to execute " + finData[0].getRowCount() + " Rows...");
	    	        	long prevAllTime = System.currentTimeMillis();
	    			    DataRow dr;
	    			    RowIterator ri = finData[0].iterator();
	    			    while (ri.hasNext()) {
		        		    dr = ri.next();
		        			long prevTime = System.currentTimeMillis();
    						// Reset for every row, so each row's command starts from the base
    						// command with -n.
    						cmdlines[1] = baseCommand + " -n";
		        			
							// Row N's input file is named jobname_in_N.mae. It is not added to
							// allTempFiles; the end-of-run cleanup removes it through the jobname_
							// prefix.
							File rowInputFile = new File(tmpDirF + MAEFileUtils.separator + m_jobname + "_in_" + m_rowNumber + ".mae");
							rowInputFile.deleteOnExit();
							
							// Overwritten for every row, so after the loop it names the last row's
							// input file.
							m_fn_columnName = rowInputFile.getName();
			
					    	long prevRowInputTime = System.currentTimeMillis();
					    	
							// need to start new file for each molecule
							logger.info("Preparing input file '" + rowInputFile.getAbsolutePath() + "'");
							// Get the cell based on the user selected column
							int colNum = finData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
		
							// Writes this row's cell into its own file and records title entries
							// in keyToTitleForEachRow, which the output phase uses to restore
							// titles.
							MAEFileUtils.writeInputFileForCell(rowInputFile, 
		                			finData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType(),
		                			dr.getCell(colNum), 
		                			-1,
		                			m_rowNumber,
		                			dr,
		                			keyToTitleForEachRow,
		                			true);
							
				        	logger.info("Finished preparing file time " + (double)(System.currentTimeMillis() - prevRowInputTime)/1000.0 + " seconds");
				        	  
				        	cmdlines[1] += "  " + m_fn_columnName;  // the input file name
							// Row N's output is jobname_N-out.mae; the output phase finds it
							// through fileNumber, which also starts at 1 and advances once per
							// row.
							cmdlines[1] += "  " + m_jobname + "_" + m_rowNumber + "-out.mae";  // the output file
		        			
		        			cmdlines[1] += "  " + quoteArg(m_temperature) + " ";
		        			cmdlines[1] += "  " + quoteArg(m_cutoff) + " ";
		        			cmdlines[1] += "  " + quoteArg(m_energyProperty) + " ";
				        	
	    					logger.info("Row #" + m_rowNumber + ": " + getDateString() + " cmdline='" + cmdlines[1] + "'");
	    					String[] args = new String[]{cmdlines[1]};
	    					if (MAEFileUtils.isWindows) {
								if (useWinRun[1]) { // use winrun.bat
									if (args[args.length-1].indexOf("run ") >= 0) {
										args[args.length-1] = args[args.length-1].substring(args[args.length-1].indexOf("run ") + 4);
									}
									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
									args = new String[]{
											"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") +
											MAEFileUtils.separator + "winrun.bat' " + args[args.length-1]
									};
								} else { // use run.bat
					   	    		MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
									args[args.length-1] = MAEFileUtils.convertFileName(args[args.length-1]);
									args = new String[]{
											"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") +
											MAEFileUtils.separator + "run.bat' " + args[args.length-1]
									};
								}
								logger.info("WINDOWS: '" + args[args.length-1] + "'");
							}

	    					// Launches the row's process, then detaches the previous row's
	    					// streams, publishes the new process and reattaches, in that order,
	    					// before blocking on waitFor.
	    					if (args.length == 1) {
	    						proc = MAEFileUtils.exec(
	    							args[0],  
	    							null, 
	    							tmpDirF);
	    					} else {
	    						proc = Runtime.getRuntime().exec(args, null, tmpDirF);
	    					}
	    					// update views automatically
	    					clearProc(1);
	    					procs[1] = proc;
	    					reloadProc(1);
	    					proc.waitFor();
	    							            	
	    					logger.info("Row #" + m_rowNumber + " complete in " + (double)(System.currentTimeMillis() - prevTime)/1000.0 + " seconds");
	    					if (m_exec != null) {
	    						// Progress is 1/2 + N/(2·rows): with 4 rows, row 2 gives 0.5 + 2/8
	    						// = 0.75 and row 4 gives 1.0.
	    						m_exec.setProgress(1.0/cmdlines.length + m_rowNumber/(cmdlines.length*(double)finData[0].getRowCount()));
	    					}

	    					// Pulls this row's finished output into the view before the next row
	    					// replaces procs[1].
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
	    					// A cancel counts if KNIME's checkCanceled throws or if m_isCanceled
	    					// was set elsewhere. The loop then records the canceled status,
	    					// notifies the views and stops; execute throws once the threads are
	    					// joined.
	    					boolean isCan = false;
	    					try {
	    						if (m_exec != null) {
	    							m_exec.checkCanceled();
	    						}
	    						if (m_isCanceled) {
	    							isCan=true;
	    						}
							} catch (CanceledExecutionException cee) {
								isCan=true;
							}
			
	    	    			if (isCan) {
	    	    				m_isRunning = false;
	    						m_status = "Canceled";
	    						m_isCanceled = true;
	    						
	    						BoltzNodeModel.this.notifyViews(this);
	    						thisObj.beforeCanceledException();
	    						break;
	    	    			}

		        			// Advanced only after a completed, uncanceled row, keeping file
		        			// numbers and row numbers aligned.
		        			m_rowNumber++;
	    			    }
	    			    // Blocks until every job registered in allJobIdsToWaitFor during this run
	    			    // has finished, before total time is logged.
	    			    MAEFileUtils.waitForAllJobIds(allJobIdsToWaitFor, logger, m_exec, tmpDirF);
		            	
		            	logger.info("All Rows Completed Total time: " + (double)(System.currentTimeMillis() - prevAllTime)/1000.0 + " seconds");
					}
			    	// Exposes the last process to the monitor helper through m_procArr.
			    	m_procArr[0] = proc;
    			} catch (IOException ioe) {
    				ioe.printStackTrace();
    				execError[0] = ioe;
    			} catch (InterruptedException ie) {
    				ie.printStackTrace();
    			}
			}
		};
		
		// Routes executable 0's output into view 0 as a stream; the values are interpreted by the
		// MAEFileUtils view helpers.
		viewIsStream[0] = true; // output to stream
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;

		for (int i2=0; i2<1; i2++) {
			viewText[i2] = "";
		}
		// Clears view streams left from an earlier run so the monitor starts from fresh ones.
		for (int i2=0; i2<1; i2++) {
			viewFilesIS[i2] = null;
			viewFilesIS2[i2] = null;
		}
		for (int i2=0; i2<0; i2++) {
			addToViewFilesIS[i2] = null;
			addToViewFilesIS2[i2] = null;
		}

		// Status is set to running and the views are notified before any thread starts, so the
		// view reflects the new run at once.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		

		this.notifyViews(this);
		
		execThread.start();
		// Cleared before the monitor starts, so the shared stop flag from an earlier run does not
		// end the new monitor immediately.
		m_stopThread[0] = false;
		m_thread[0] = new Thread() {
			public void run() {
				// Follows the worker thread and the published processes and updates the view text
				// until the worker ends, receiving every routing array so it can move stream
				// output into the view.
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
	    			tmpDirF);
				
    		}
		};

		m_procArr[0] = null;
		// Starts the monitor, then waits for the worker first and the monitor second. Anything
		// thrown while joining the worker is ignored, and IO errors arrive through execError
		// instead.
		m_thread[0].start();
		try {
			execThread.join();
		} catch (Throwable t) {
		}
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;
		m_procArr[0] = null;

		// One final view refresh after both threads finish, so output written after the monitor's
		// last pass still reaches the view.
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

		// Cancel path: closes readers and streams, optionally deletes temp files, then signals
		// cancellation by throwing.
		if (m_isCanceled) {
    		MAEFileUtils.clearReaders(allTempReaders);
    		MAEFileUtils.closeAllViewInputStreams(
				viewFilesIS, 
				viewFilesIS2, 
				addToViewFilesIS, 
				addToViewFilesIS2, 
				execISout, 
				execISerr);
			// The "delete.temp" preference controls removal of files starting with the input
			// file's base name, or the job name per row, plus every tracked temp file.
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				String tempPrefix = m_forEachRow ? m_jobname + "_" : MAEFileUtils.substringUntilLast(m_fn_columnName, ".");
				logger.debug("checking to delete temporary files starting with '" + tempPrefix + "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, tempPrefix, tmpDirF);
				MAEFileUtils.clearFiles(allTempFiles);
			}
    		this.beforeCanceledException();
			throw new Exception("Canceled");
		}
		// An IO error captured by the worker thread is rethrown here after temp resources are
		// released.
		if (execError[0] != null) {
			releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDirF);
			setStatus(Status.ERROR);
			throw execError[0];
		}
		
		// Set whenever the column creators change, telling populateOutputDataTables to rebuild the
		// table spec from them.
		boolean[] redoDataTableSpec = new boolean[1];
	    
		BufferedDataTable[] outputBT = new BufferedDataTable[1];
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i=0; i<dataColumnSpecCreators.length; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		DataColumnSpecCreator dcsc = null;

		// ctPlace is the position of the result column among the creators. The property set
		// collects every property name found in single-file results for the column's ct_fields
		// property.
		int ctPlace = -1;
		HashSet<String> allPropsForFile = new HashSet<String>();
		boolean finishedForFile = false;
		if (m_notForEachRow) {
			try {
	        	// Whether the output file is missing or the check itself throws, control ends in
	        	// the outer catch. That catch repeats the error status, joins the monitor, logs
	        	// the view text, releases temp files and throws the same message.
	        	if (!new File(tmpDirF + 
	    	    		MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae").exists()) {			        		
	        		m_isComplete=false;
	        		m_isCanceled=false;
	        		m_isRunning=false;
	        		m_isError=true;
	        		m_status = "Error";
	    			JobHostManager.checkScriptsVariable(logger);
	    			if ((m_thread[0] != null) && (m_thread[0].isAlive())) {
	    				m_thread[0].join();
	    			}
	    			notifyViews(this);
	    			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	        		throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae' not found");
	        	}
			} catch (Exception ex) {
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete=false;
				m_isCanceled=false;
				m_isRunning=false;
				m_isError=true;
				m_status = "Error";
				if ((m_thread[0] != null) && (m_thread[0].isAlive())) {
					m_thread[0].join();
				}
				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDirF);
				throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae' not found");
			}
			// Single-file mode starts the layout with one result column named CT at index 0.
			redoDataTableSpec[0] = true;
			dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
			ctPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc);
		}

		int ctPlaceForRow = -1;
		HashSet<String> allPropsForRow = new HashSet<String>();
		boolean finishedForRow = false;
		// Per-row mode adds its own CT creator. Because the two modes exclude each other, exactly
		// one CT creator is present at this point.
		if (m_forEachRow) {
			redoDataTableSpec[0] = true;
			DataColumnSpecCreator rowSpecCreator = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
			ctPlaceForRow = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(rowSpecCreator);
		}

		// Builds the final column order. For input [Name, Mol, Energy] with structure column Mol,
		// update gives [Name, CT, Energy] with ctPlace 1, and include gives [Name, Mol, Energy,
		// CT] with ctPlace 3. An input column already named CT is copied as CT_input.
		if ((m_outputInclude) || (m_outputUpdate)) {
			String m_outColName = "CT";
			DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
			int colPlaceTmp = -1;
			if (m_columnName != null) {
				colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
			}
			for (int inDataVal=0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
				String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();
				if (m_outputInclude || (colPlaceTmp != inDataVal)) {
					DataColumnSpecCreator tmpDCSP;

					dataColumnSpecCreators[0].add(
							 tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(inDataVal)));
                	if (oldColumnName.equals(m_outColName)) {
                		tmpDCSP.setName(oldColumnName + "_input");
                	}
				} else {
					dataColumnSpecCreators[0].add(dcscTmp);
				}
			}
			if (m_outputInclude) {
				// the new column goes after all input columns
				colPlaceTmp = dataColumnSpecCreators[0].size();
        		dataColumnSpecCreators[0].add(dcscTmp);
			}
			ctPlaceForRow = colPlaceTmp;
			ctPlace = colPlaceTmp;
		}
	
		// Walks input rows to copy their cells into the output. It runs separately from
		// rowIteratorForKey, which only supplies row keys.
		RowIterator outRowIterator = inData[0].iterator();
		String currentUID = null;
		String currentRowID = null;
		DataRow currentDataRow = null;

		BufferedDataContainer bdc[] = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[bdc.length][];
		// create data containers
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
		
	    int rowID = 0;
	    int colID = 0;
	    
	    long prevOutputTime = System.currentTimeMillis();
		logger.info("Preparing output");
		BufferedReader fileReader = null;
		File outFile = null;
		// Opens the combined result file and tracks the reader. On failure it joins the monitor
		// and logs the view text before rethrowing.
		if (m_notForEachRow) {
			try {
			    fileReader = new BufferedReader(new FileReader(outFile = new File(tmpDirF + 
			    		MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae")));
			    allTempReaders.add(fileReader);
			} catch (Exception ex) {
				if ((m_thread[0] != null) && (m_thread[0].isAlive())) {
					m_thread[0].join();
				}
				exec.setProgress(1.0, "Error parsing input");
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw ex;
			}
		}

		Iterator allCts = null;
		if (m_notForEachRow) {
			// Yields the result file's structures one at a time as strings; the numeric arguments
			// are passed through to the parser unchanged.
			allCts = MAEFileUtils.parseBufferReaderForCTsIterator(exec, fileReader, 
				outFile, true, true, 1, 100000);
		}
		
	    // One-structure look-ahead buffer: a structure that belongs to a later row is held here
	    // and consumed first on the next pass.
	    String lastCtID = null;
		int inputMatchColumn = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
		DataType matchColumnDT = inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType();
		boolean hasNextColumnToMatch = (inputMatchColumn+1 < inData[0].getDataTableSpec().getNumColumns());
	    // Number of the next per-row result file to read, advanced once per loop pass whether or
	    // not the file exists.
	    int fileNumber = 1;
	    String fileNumberString = String.format("%d", new Integer(fileNumber));
	    boolean continueToNextRow = true;
	    boolean anyOutput = false;
	    rowID = 0;
	    colID = 0;
	    RowIterator rowIteratorForKey = null;
		DataRow dataRowForKey;
		// Keeps output row keys unique. When input rows run out, keys are generated as Row plus
		// rowID, and rowID is bumped past any key already used; for example, Row3 taken gives
		// Row4.
		HashSet<String> allRowKeys = new HashSet<String>();
		if (inData.length > 0) {
    		rowIteratorForKey = inData[0].iterator();
    	}
	    // One pass per output row; each pass first takes the key from the next input row if any.
	    while (continueToNextRow) {
	    	hasErrorsForLine[0] = false;
	    	dataRowForKey = (rowIteratorForKey != null) && (rowIteratorForKey.hasNext()) ? rowIteratorForKey.next() : null;
    		RowKey rk = null;
    		rk = (dataRowForKey != null) ? dataRowForKey.getKey() : new RowKey("Row" + rowID);
    		while (allRowKeys.contains(rk.toString())) {
    		    rowID++;
        		rk = (dataRowForKey != null) ? dataRowForKey.getKey() : new RowKey("Row" + rowID);
    		}
    		allRowKeys.add(rk.toString());
    		Vector allDataCells = new Vector();
    		if (m_notForEachRow) {
				// Single-file mode ends only when the parser has nothing left and no structure is
				// buffered.
				if (!allCts.hasNext() && lastCtID == null) {
					continueToNextRow = false;
				} else {
					String cellStr = "";
					String cellStrORIG = "";
					DataCell matchCell = null;
					if (dataRowForKey != null) {
						matchCell = dataRowForKey.getCell(inputMatchColumn);
					}
					String matchInputTitle = "";
					String matchTitle = "";
					if (matchColumnDT.isCompatible(SmilesValue.class)) {
						if (hasNextColumnToMatch) {
							try {
								matchInputTitle = dataRowForKey.getCell(inputMatchColumn+1).toString();
							} catch (Exception ex) {
								matchInputTitle = "mol_" + (rowID+1);
							}
						} else {
							matchInputTitle = "mol_" + (rowID+1);
						}
					} else {
						matchInputTitle = (matchCell != null) ? MAEFileUtils.getKeyString(matchCell) : "";
					}
					String title = "";
					String inputTitle = "";
					// Uses the buffered structure first, otherwise reads the next one. Both paths
					// restore the original title through keyToTitleForFile, or clear it when the
					// original was blank. inputTitle keeps the title as read, for matching.
					if (lastCtID != null) {
						cellStr = lastCtID;
						cellStrORIG = lastCtID;
						title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);
	    				inputTitle = title;
	    				String prevTit = null;
	    				if ((prevTit = keyToTitleForFile.get(title)) != null) { // restore the original key
	    					if (prevTit.trim().length() == 0) {
	    						cellStr = MAEFileUtils.setKeyStringToNothingWithType(DataType.getType(MaestroCell.class), cellStr);
	    					} else {
	    						cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);
	    					}
	    				}
						lastCtID = null;
					} else {
						cellStrORIG = cellStr = (String)allCts.next();
						title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);
	    				inputTitle = title;
	    				String prevTit = null;
	    				if ((prevTit = keyToTitleForFile.get(title)) != null) { // restore the original key
	    					if (prevTit.trim().length() == 0) {
	    						cellStr = MAEFileUtils.setKeyStringToNothingWithType(DataType.getType(MaestroCell.class), cellStr);
	    					} else {
	    						cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);
	    					}
	    				}
					}
					// A structure belongs to this row when its title as read, with delimiters
					// stripped, equals the row key string; restoring the original title changes
					// only the stored text.
					if ((rk != null) && (MAEFileUtils.stripTitleDelimiter(inputTitle).equals(rk.toString()))) {
						// collect all following CTs that belong to the same row
						boolean titleIsSame = title != null;
						// Joins consecutive structures with the same key into one cell. For titles
						// r1, r1, r2 and row r1, the cell holds the first two and the third is
						// buffered. A structure without a title ends the group and is not kept.
						while (titleIsSame && allCts.hasNext()) {
							String nextCellStr = (String)allCts.next();
							String nextCellStrORIG = nextCellStr;
			    			String prevTit = null;
			    			String nextTitle = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr);
			    			if ((prevTit = keyToTitleForFile.get(nextTitle)) != null) { // restore the original key
			    				if (prevTit.trim().length() == 0) {
			    					nextCellStr = MAEFileUtils.setKeyStringToNothingWithType(DataType.getType(MaestroCell.class), nextCellStr);
			    				} else {
			    					nextCellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr, prevTit);
			    				}
			    			}
				    		if (nextTitle != null) {
				    			if (rk.toString().equals(MAEFileUtils.stripTitleDelimiter(nextTitle))) {
				    				cellStr += nextCellStr;
				    				lastCtID = null;								    				
				    			} else {
				    				lastCtID = nextCellStrORIG;
				    				titleIsSame = false;
				    			}
				    		} else {
				    			lastCtID = null;
								titleIsSame = false;
				    		}
						}
						// Gathers property names from the joined cell into the set that becomes
						// the column's ct_fields.
						MAEFileUtils.addAllPropertiesInAllToHashSet(
								NodeUtils.TypeEnum.MAESTRO,
								cellStr.toString(), allPropsForFile, m_exec, logger, tmpDirF, allTempFiles);
						allDataCells.add(MAEFileUtils.createMaestroInstance(
								cellStr.toString(), null, logger));
		    		} else { // title differs: keep this CT for the next row
		    			lastCtID = cellStrORIG;
		    			allDataCells.add(DataType.getMissingCell());
		    			// with no input row left, no later row key can match it
		    			if (dataRowForKey == null) {
		    				continueToNextRow = false;
		    			}
					}
				}
				// On the final pass the property names are written as tab-separated text followed
				// by # atoms and # bonds, for example a, b, # atoms, # bonds. The CT creator at
				// ctPlace is replaced with one carrying this property; set order is not fixed.
				if ((!continueToNextRow) && (ctPlace >= 0)) {
					Iterator<String> it = allPropsForFile.iterator();
					String ctFieldsString = "";
					for (; it.hasNext(); ) {
						ctFieldsString += it.next() + "\t";
					}
					ctFieldsString += "# atoms\t";
					ctFieldsString += "# bonds";
					Hashtable<String, String> props = new Hashtable<String, String>();
					props.put("ct_fields", ctFieldsString);
					dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
					dcsc.setProperties(new DataColumnProperties(props));
					dataColumnSpecCreators[0].remove(ctPlace);
					dataColumnSpecCreators[0].insertElementAt(dcsc, ctPlace);
					redoDataTableSpec[0] = true;
				}
    		}
    		
			if (m_forEachRow) {
				
				try {
					// Reads row N's whole result file. A file with no structure gives a missing
					// cell and marks the line as an error.
					if (new File(tmpDirF + 
						    		MAEFileUtils.separator + m_jobname + "_" + fileNumberString + "-out.mae").exists()) {
					    StringBuffer sbRow = new StringBuffer();
					    File rowOutFile = null;
					    BufferedReader rowFileReader = null;
					    rowFileReader = new BufferedReader(new FileReader(rowOutFile = new File(tmpDirF + 
					    		MAEFileUtils.separator + m_jobname + "_" + fileNumberString + "-out.mae")));
					    allTempReaders.add(rowFileReader);
					    String line = null;
					    while ((line = rowFileReader.readLine()) != null) {
					    	sbRow.append(line + MAEFileUtils.newline);
					    }
					    rowFileReader.close();
			        	
					    String sbString = sbRow.toString();
					    if (!MAEFileUtils.hasAnyMaestro(sbString)) {
							allDataCells.add(DataType.getMissingCell());
							hasErrorsForLine[0] = true;
					    } else {
			    			int sbPlace = -1;
			    			Object cellStr = null;
    						// When a version header is present, everything up to the first closing
    						// brace after it is dropped, leaving just the structure blocks.
    						if ((sbPlace = sbString.indexOf("s_m_m2io_version")) >= 0) {
    							// skip the header block
    							int sbEndPlace = -1;
    							sbEndPlace = sbString.indexOf("}", sbPlace);
    							cellStr =  sbString.substring(sbEndPlace+1).trim();
    						} else {
    							cellStr =  sbRow.toString();
    						}
							String title = MAEFileUtils.getKeyStringWithType(MaestroCell.TYPE, cellStr.toString());
    						String prevTit = null;
    						// Both branches record properties and build the cell; they differ only
    						// in restoring the original title when the per-row map knows the title
    						// the script wrote.
    						if ((prevTit = keyToTitleForEachRow.get(title)) != null) {
    							cellStr = MAEFileUtils.setKeyStringWithType(MaestroCell.TYPE, cellStr.toString(), prevTit);
    							MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allPropsForRow, m_exec, logger, tmpDirF, allTempFiles);
    							allDataCells.add(MAEFileUtils.createMaestroInstance(
    									cellStr.toString(), null, logger));
    						} else {
    							MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allPropsForRow, m_exec, logger, tmpDirF, allTempFiles);
    							allDataCells.add(MAEFileUtils.createMaestroInstance(
    									cellStr.toString(), null, logger));
    						}
					    }
						// The counter advances after every read, so file N always pairs with the
						// Nth pass.
						fileNumber++;
						fileNumberString = String.format("%d", new Integer(fileNumber));
					} else {
						// A missing result file yields a missing cell, and the counter still
						// advances so later rows stay aligned.
						allDataCells.add(DataType.getMissingCell());

						fileNumber++;
						fileNumberString = String.format("%d", new Integer(fileNumber));
						hasErrorsForLine[0] = true; 
					    // The per-row property set is turned into column properties at most once,
					    // on the final pass after all input rows.
					    if (!finishedForRow && dataRowForKey == null) {
							MAEFileUtils.finishPopulatingAllPropertiesMaestro(allPropsForRow, 
									redoDataTableSpec, 0, dataColumnSpecCreators, ctPlaceForRow);
					    	finishedForRow = true;
						}
					}
				} catch (ArrayIndexOutOfBoundsException aibe) {
					continueToNextRow = false;
					if (!finishedForRow) {
						MAEFileUtils.finishPopulatingAllPropertiesMaestro(allPropsForRow, 
                        		redoDataTableSpec, 0, dataColumnSpecCreators, ctPlaceForRow);
					    finishedForRow = true;
					}
				} catch (OutOfMemoryError ex) {
					logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
					releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDirF);
					setStatus(Status.ERROR);
					throw ex;
				} catch (Exception ex) {
					logger.error("Exception: message='" + ex.getMessage() + "'");
					releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDirF);
					setStatus(Status.ERROR);
					throw ex;
				}
            }

			// In just-output mode, or with no result cell, only the input iterator advances, and
			// the loop ends once it is exhausted; in just-output mode the row holds the result
			// cell alone.
			if (!(m_outputInclude || m_outputUpdate) || (allDataCells.isEmpty())) {
				if ((outRowIterator != null) && (outRowIterator.hasNext())) {
			    	outRowIterator.next();
			    } else {
			    	continueToNextRow = false;
			    }
			} else {

				// Chooses the title map that matches the mode the script ran in.
				HashMap<String, String> keyToTitleTMP = null;
				if (m_forEachRow) {  // look up keyToTitleForEachRow
					keyToTitleTMP = keyToTitleForEachRow;
				} else {
					keyToTitleTMP = keyToTitleForFile;
				}
				// The first collected cell is this row's result, or a missing cell. Either way the
				// next input row is paired with it, and a missing cell with no input left ends the
				// loop.
				DataCell dataCell1 = (DataCell)allDataCells.remove(0); // could be a dummy cell too
				if (!dataCell1.isMissing()) {
					String dataCellKey = MAEFileUtils.getKeyString(dataCell1);
					dataCellKey = MAEFileUtils.stripTitleDelimiter(dataCellKey);
			    	if (outRowIterator.hasNext()) {
			    		currentDataRow = outRowIterator.next();
			    		currentUID = keyToTitleTMP.get(currentDataRow.getKey().toString());
			    		currentRowID = currentDataRow.getKey().toString();
			    	}
				} else {
					// if DataCell and missing then move to NEXT row in table
					if (outRowIterator.hasNext()) {
			    		currentDataRow = outRowIterator.next();
			    		currentUID = keyToTitleTMP.get(currentDataRow.getKey().toString());
			    		currentRowID = currentDataRow.getKey().toString();
			    	} else {
			    		currentDataRow = null;
			    		continueToNextRow = false;
			    	}
				}
	    	    // Rebuilds the row in the layout chosen above: in update mode the result replaces
	    	    // the structure column's cell, and in include mode every input cell is kept and
	    	    // the result appended.
	    	    if (currentDataRow != null) {
	    	    	int colPlaceTmp = -1;
	    			if (m_columnName != null) {
	    				colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
	    			}
	    			for (int inDataVal=0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
	    				if (m_outputInclude || (inDataVal != colPlaceTmp)) {
	    					allDataCells.add(currentDataRow.getCell(inDataVal));
	    				} else {
	    					allDataCells.add(dataCell1);
	    				}
	    			}
                	if (m_outputInclude) {
                		allDataCells.add(dataCell1);
                	} // else already handled
	    	    }
			}

			// Checked once per output row, so a cancel during output parsing also cleans up and
			// throws.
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
				releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDirF);
				this.beforeCanceledException();
				throw new Exception("Canceled");
	    	}

			
			// Rows are written only while the loop continues, so the pass that discovers the end
			// adds nothing.
			if (continueToNextRow) {
		    	anyOutput = true;

	    		DataCell dc[] = new DataCell[allDataCells.size()];
				int q=0;
				for (Enumeration en = allDataCells.elements(); en.hasMoreElements(); ) {
					dc[q] = (DataCell)en.nextElement();
					q++;
				}
			    DataRow row = new DefaultRow(rk, dc);
	
				bdc[0].addRowToTable(row);
			    rowID++;
				if (hasErrorsForLine[0]) { // error
					hasErrors[0] = true;
				}
				if (hasAllErrors[0] && !hasErrorsForLine[0]) {
					hasAllErrors[0] = false;
				}
			}
		}

		// A run that produced no output row is an error: status is set, the monitor joined, view
		// text logged and temp files released.
		if (!anyOutput) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if ((m_thread[0] != null) && (m_thread[0].isAlive())) {
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDirF);

			throw new Exception("Output files not found.");
		}
		logger.info("Finished preparing output: time " + (double)(System.currentTimeMillis() - prevOutputTime)/1000.0 + " seconds");

		// Turns the containers into the output table, rebuilding the spec from the creators when
		// redoDataTableSpec is set, so ct_fields reflects the parsed properties.
		MAEFileUtils.populateOutputDataTables(
    			outputBT,
				bdc,
	    		redoDataTableSpec,
	    		allColumnSpecs,
	    		dataColumnSpecCreators,
	    		exec);
		
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(
				viewFilesIS, 
				viewFilesIS2, 
				addToViewFilesIS, 
				addToViewFilesIS2, 
				execISout, 
				execISerr);
		// With the delete.temp preference on, removes files that start with the job prefix
		// (per-row) or the input base name (single-file), plus every tracked temp file.
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			String tempPrefix = m_forEachRow ? m_jobname + "_" : MAEFileUtils.substringUntilLast(m_fn_columnName, ".");
			logger.debug("checking to delete temporary files starting with '" + tempPrefix + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, tempPrefix, tmpDirF);
			MAEFileUtils.clearFiles(allTempFiles);
		}
    	exec.setProgress(1.0,"Finished");

		m_isRunning = false;
		m_status = "Finished";
		m_isComplete=true;
		
		this.notifyViews(this);
    	// Cleared so the worker-facing progress updates no longer touch this run's context.
    	m_exec = null;
    	m_endOfExecutionTime = System.currentTimeMillis();
		
    	return outputBT;
    }
    
    
    /**
     * Shared cleanup for the error and cancel-in-output paths: closes readers and streams, then
     * applies the same delete.temp prefix rule as the end of execute, using the given job name for
     * per-row mode.
     */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, String jobname, File tmpDirF) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			String tempPrefix = m_forEachRow ? jobname + "_" : MAEFileUtils.substringUntilLast(m_fn_columnName, ".");
			logger.debug("checking to delete temporary files starting with '" + tempPrefix + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, tempPrefix, tmpDirF);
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
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

    	// configure predicts the output spec with the same column layout rules that execute
    	// applies, and collects validation messages that are thrown only after the layout is
    	// built.
    	Vector<String> invalidSettingsStrings = new Vector<String>();

    	if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
    		m_outputUpdate = true;
    	}

    	boolean m_notForEachRow = !m_forEachRow;
    	
    	// A saved column name that is absent from the current input is dropped, so a new one can
    	// be chosen.
    	if (inSpecs != null) {
    		if (inSpecs[0] != null) {
    	    	if (!(m_columnName == null)) {
    	    		if (inSpecs[0].getColumnSpec(m_columnName) == null) {
    	    			m_columnName = null;
    	    		}
    	    	}
    		}
    	}
    	// With no usable column name, the first MaestroValue-compatible column is chosen; for
    	// [Name, Mol] with Mol compatible, Mol is used.
    	if ((m_columnName == null) || (m_columnName.trim().length() == 0)){
    		for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
    			DataType dt = inSpecs[0].getColumnSpec(i).getType();
    			if(dt.isCompatible(MaestroValue.class)) {
    				m_columnName = inSpecs[0].getColumnSpec(i).getName();
    				break;
            	}
    		}
    	}
    	// Validation fails when no compatible structure column could be found or the chosen one is
    	// not MaestroValue-compatible.
    	if ((m_columnName == null) || (m_columnName.trim().length() == 0) 
    		|| (inSpecs == null)
    		|| (inSpecs[0] == null)
    		|| (inSpecs[0].getColumnSpec(m_columnName) == null)
    		|| (!inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class))
    		) {// no columns
    		invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
    	}

		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i=0; i<dataColumnSpecCreators.length; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		DataColumnSpecCreator dcsc = null;
		DataColumnSpecCreator dcscTmp;
		String m_outColName = "CT";

		if (inSpecs.length == 0) {
			if (m_notForEachRow) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
			}
			if (m_forEachRow) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
			}
			if ((m_outputInclude) || (m_outputUpdate)) {
				dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
				int colPlaceTmp = -1;
				if (m_columnName != null) {
					colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
				}
				for (int inDataVal=0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++) {
					String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
					if (m_outputInclude || (colPlaceTmp != inDataVal)) {
						DataColumnSpecCreator tmpDCSP;

						dataColumnSpecCreators[0].add(
								 tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));
	                	if (oldColumnName.equals(m_outColName)) {
	                		tmpDCSP.setName(oldColumnName + "_input");
	                	}
					} else {
						dataColumnSpecCreators[0].add(dcscTmp);
					}
				}
				if (m_outputInclude) {
            		dataColumnSpecCreators[0].add(dcscTmp);
				}				
			}
		} else {
			// Copies the input column's ct_fields property onto the predicted CT column.
			// Downstream nodes see the input's property list before execution, and execute later
			// replaces it with the properties actually found.
			if (m_notForEachRow) {
				int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
				Hashtable props = new Hashtable();
				String oldProps = "";
				if (oldColIdx >= 0) {
					oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
				}
				if (oldProps != null) {
					props.put("ct_fields", oldProps);
				}
				DataColumnProperties dcp = new DataColumnProperties(props);
				dcsc.setProperties(dcp);
			}									
			if (m_forEachRow) {
				int oldColIdxRow = inSpecs[0].findColumnIndex(thisObj.m_columnName);
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
				Hashtable propsRow = new Hashtable();
				String oldPropsRow = "";
				if (oldColIdxRow >= 0) {
					oldPropsRow = inSpecs[0].getColumnSpec(oldColIdxRow).getProperties().getProperty("ct_fields");
				}
				if (oldPropsRow != null) {
					propsRow.put("ct_fields", oldPropsRow);
				}
				DataColumnProperties dcpRow = new DataColumnProperties(propsRow);
				dcsc.setProperties(dcpRow);
			}
			// Same rearrangement as in execute: update replaces the structure column in place,
			// include appends CT after all input columns, and an input column named CT is renamed
			// CT_input.
			if ((m_outputInclude) || (m_outputUpdate)) {
				dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
				int colPlaceTmp = -1;
				if (m_columnName != null) {
					colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
				}
				for (int inDataVal=0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++) {
					String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
						if (m_outputInclude || (colPlaceTmp != inDataVal)) {
							DataColumnSpecCreator tmpDCSP;

							dataColumnSpecCreators[0].add(
									tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));
		                	if (oldColumnName.equals(m_outColName)) {
		                		tmpDCSP.setName(oldColumnName + "_input");
		                	}
						} else {
							dataColumnSpecCreators[0].add(dcscTmp);
						}
				}
				if (m_outputInclude) {
            		dataColumnSpecCreators[0].add(dcscTmp);
				}				
			}
		}

		// Joins the collected messages with " and " into a single InvalidSettingsException
		// message.
		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			for (Enumeration en = invalidSettingsStrings.elements(); en.hasMoreElements(); ) {
				String invalidString = (String)en.nextElement();
				if (en.hasMoreElements()) {
					invString += invalidString + " and ";
				} else {
					invString += invalidString;
				}
			}
			throw new InvalidSettingsException(invString);
		}


		// Builds one table spec from the creators in order; if the creator list were empty, the
		// entry would stay null.
		DataTableSpec[] dts = new DataTableSpec[1];
		for (int i=0; i<1; i++) {
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
	            int j = 0;
		        for (Enumeration en = dataColumnSpecCreators[i].elements(); en.hasMoreElements(); ) {
		    		dcsc = (DataColumnSpecCreator)en.nextElement();
		    		allDataColumnSpecsForTable[j] =  dcsc.createSpec();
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
    protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Stores every option under its CFG key; temperature and cutoff are the keys
		// validateSettings treats as required.
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		
	    settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
	    settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
	    
	    settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
	    
	    settings.addString(CFG_TEMPERATURE, m_temperature);
	    settings.addString(CFG_CUTOFF, m_cutoff);
	    settings.addString(CFG_PROPERTY, this.m_energyProperty);

	    settings.addBoolean(CFG_FOR_EACH_ROW, m_forEachRow);

	    DraralinUIPlugin plugin = DraralinUIPlugin.getDefault();
	    // Records the plugin bundle's version header so loading can log when a node came from a
	    // different version.
	    String currentVersionString = plugin.getBundle().getHeaders().get("Bundle-Version");
	    settings.addString("draralin_plugin_version", currentVersionString);  
     }
    

    
    /**
     * {@inheritDoc}
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
	   	// The version comparison only logs and changes no setting.
	   	String loadedVersionString = "";
	   	try {
	   		loadedVersionString = settings.getString("draralin_plugin_version");
	   	} catch (Exception e) {
	   	}
	   	
    	try {
    		DraralinUIPlugin plugin = DraralinUIPlugin.getDefault();
    		String currentVersionString = plugin.getBundle().getHeaders().get("Bundle-Version");
    		if ((loadedVersionString == null) || (loadedVersionString.toString().trim().length() == 0)) {
    			logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
    		} else if (!currentVersionString.equals(loadedVersionString)) {
    			logger.info("Loading node created in previous version='" + loadedVersionString +  "' current version='" + currentVersionString + "'");
        	}
    	} catch (Exception ex) {
    	}
	   	
	   	
	    // Each optional key is read in its own try, so a key missing from older settings keeps the
	    // field's current value.
	    try {
	    	this.m_columnName = settings.getString(CFG_COLUMN_NAME);
	    } catch (Exception ex) {
	    }
	    
	    try {
	    	m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
	    } catch (InvalidSettingsException ex) {
	    }
	    try {
	    	m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
	    } catch (InvalidSettingsException ex) {
	    }
	    try {
	    	m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
	    } catch (InvalidSettingsException ex) {
	    }

	    // Temperature and cutoff are read without a guard; a missing key throws and aborts the
	    // load after the earlier fields were already assigned.
	    this.m_temperature =settings.getString(CFG_TEMPERATURE);
	    this.m_cutoff =settings.getString(CFG_CUTOFF);
	    try {
	    	m_energyProperty = settings.getString(CFG_PROPERTY);
	    } catch (InvalidSettingsException ex) {
	    }

	    try {
	    	m_forEachRow = settings.getBoolean(CFG_FOR_EACH_ROW);
	    } catch (InvalidSettingsException ex) {
	    }

	    // View text and status are read as one block, so the first missing key leaves that field
	    // and all later ones at their current values.
	    try {
		    for (int viewNum=0; viewNum<1; viewNum++) {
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
	    } catch (InvalidSettingsException ex) {
	    }
     }
    
    /**
     * {@inheritDoc}
     */
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
	   	// Mirrors loadValidatedSettingsFrom without assigning anything. Only temperature and
	   	// cutoff can make validation fail, which rejects the settings before they are loaded.
	   	String loadedVersionString = "";
	   	try {
	   		loadedVersionString = settings.getString("draralin_plugin_version");
	   	} catch (Exception e) {
	   	}
	   	
    	try {
    		DraralinUIPlugin plugin = DraralinUIPlugin.getDefault();
    		String currentVersionString = plugin.getBundle().getHeaders().get("Bundle-Version");
    		if ((loadedVersionString == null) || (loadedVersionString.toString().trim().length() == 0)) {
    			logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
    		} else if (!currentVersionString.equals(loadedVersionString)) {
    			logger.info("Validating node that was created in previous version='" + loadedVersionString +  "' current version='" + currentVersionString + "'");
        	}
    	} catch (Exception ex) {
    	}
    	
	    try {
	    	settings.getString(CFG_COLUMN_NAME);
	    } catch (Exception ex) {
	    }
	    
	    try {
	    	settings.getBoolean(CFG_OUTPUT_INCLUDE);
	    } catch (InvalidSettingsException ex) {
	    }
	    try {
	    	settings.getBoolean(CFG_OUTPUT_UPDATE);
	    } catch (InvalidSettingsException ex) {
	    }
	    try {
	    	settings.getBoolean(CFG_OUTPUT_NOTHING);
	    } catch (InvalidSettingsException ex) {
	    }

	    settings.getString(CFG_TEMPERATURE);
	    settings.getString(CFG_CUTOFF);
	    try {
	    	settings.getString(CFG_PROPERTY);
	    } catch (InvalidSettingsException ex) {
	    }
	    try {
	    	settings.getBoolean(CFG_FOR_EACH_ROW);
	    } catch (InvalidSettingsException ex) {
	    }
    }

    /**
     * {@inheritDoc}
     */
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException { 
    	// Restores status flags and view text from internalData.xml when the file exists. A
    	// failing view entry is skipped, while a missing status key is wrapped in an IOException
    	// that keeps the original as its cause.
    	try { 
	    	File f = new File(nodeInternDir, "internalData.xml"); 
	    	if (f.exists()) { 
	    		FileInputStream fis = new FileInputStream( f ); 
	    		NodeSettingsRO config = NodeSettings.loadFromXML( fis ); 
	    		fis.close();
		    	m_status = config.getString("status_setting");
		    	m_isRunning = config.getBoolean("isrunning_setting");
		    	m_isCanceled = config.getBoolean("iscanceled_setting");
		    	m_isComplete = config.getBoolean("iscomplete_setting");
		    	m_isError = config.getBoolean("iserror_setting");
		    	for (int viewNum=0; viewNum<1; viewNum++) {
		    		try {
				    	Config subConfig = config.getConfig("view_"+viewNum);
				    	viewText[viewNum] = subConfig.getString("view");
				    	beforeViewText[viewNum] = subConfig.getString("bview");
				    	afterViewText[viewNum] = subConfig.getString("aview");
				    	viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
			    	} catch (Exception e) {}
		    	}
		    } 
		} catch( InvalidSettingsException e ) { 
		    IOException ioe = new IOException( e.getMessage() ); 
		    ioe.initCause( e ); 
		    throw ioe; 
		} 

    } 
 
    /**
     * {@inheritDoc}
     */
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException { 
    	// Writes the same keys loadInternals reads: status flags at top level and each view's
    	// text, before-text, after-text and HTML flag in a view_N sub-config, with null text
    	// stored as an empty string.
    	NodeSettings config = new NodeSettings("Boltz_internal");
    	config.addString("status_setting", m_status);
    	config.addBoolean("isrunning_setting", m_isRunning);
    	config.addBoolean("iscanceled_setting", m_isCanceled);
    	config.addBoolean("iscomplete_setting", m_isComplete);
    	config.addBoolean("iserror_setting", m_isError);
		
    	for (int viewNum=0; viewNum<1; viewNum++) {
    		Config subConfig = config.addConfig("view_"+viewNum);
	    	if (viewText[viewNum] != null) {
	    		// strip form feeds before saving
	    		viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf((char)12), "");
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

		NodeSettingsWO settings = config;
    	File f = new File(nodeInternDir, "internalData.xml"); 
    	FileOutputStream fos = new FileOutputStream(f);
    	config.saveToXML(fos); 
    } 

}
