/*
 * Runs an external build script (bldstructCLI.py) once for every row of the input table and
 * returns a table with one structure cell per input row, plus an optional log cell. execute writes
 * each row's input file, a shared job list and a file list into the configured temp directory on a
 * background thread. It then launches a single cmdRunner.py command and waits for it, while a
 * second thread refreshes the node views. After both finish, it scans the temp directory for
 * numbered "-out.mae" and ".log" files in row order and turns them into output cells. Settings
 * persist under the CFG_* keys, and status flags plus view texts persist through
 * saveInternals/loadInternals; the one-element and per-view arrays are shared by reference with
 * MAEFileUtils helpers so those helpers can update them in place.
 */
package com.draralin.knime.node.buildhomomod;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.textfile.TextFileCell;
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
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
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
 * Node model with one input port and one output port. All execution state lives in fields so that
 * the MAEFileUtils helpers and the views can read it while execute is still running.
 */
public class BuildHomoModelNodeModel extends SchroNodeModel {
	/**
	 * Set to this at the end of the constructor; the anonymous Thread subclasses in execute use it
	 * because inside them `this` is the thread, not the node.
	 */
	BuildHomoModelNodeModel thisObj = null; 
	/**
	 * Passed to NodeUtils.parseCmdForFlowVariables as the node's name.
	 */
	static String nodeName = "BuildHomoModel";

	/**
	 * Formats the current time as "HH:mm:ss MM.dd.yyyy", for example "14:05:09 03.07.2020"; if
	 * building that formatter throws, it falls back to the default short-date/long-time format for
	 * the locale.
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
	 * One slot per external process; execute resets it to null and hands it to the MAEFileUtils
	 * view helpers, which read and replace its element in place.
	 */
	Process[] procs = new Process[1];
	/**
	 * One-element boolean arrays act as mutable flags that the helpers can change through the
	 * shared reference.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	/**
	 * The per-view arrays start with length zero in the constructor, and execute only resets their
	 * elements, so their lengths decide how many views the reset loops and helpers touch.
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
	 * Delegates to MAEFileUtils.clearProc with all view and stream state for process procNum;
	 * views are notified only when the helper reports that something changed.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
		if (shouldNotify) {
			notifyViews(this);
		}
	}

	/**
	 * Hands the same state, plus the stream flags, view files and before/after texts, to
	 * MAEFileUtils.reloadProc; unlike clearProc it does not notify views itself.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream,
				addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
				execISout, execISerr, procs, procNum);
	}

	/**
	 * Sets every default a fresh node starts with; loadValidatedSettingsFrom later overwrites the
	 * persisted ones.
	 */
	protected BuildHomoModelNodeModel() {
		// One input table and one output table.
		super(1, 1);
		useWinSh[0] = false;
		useWinNothing[0] = false;
		executableHasViewThatReadsFromStream[0] = false;
		viewStreamFromExec = new int[0];
		addToViewStreamFromExec = new int[0];
		viewStream = new int[0];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[0];
		addToViewIsStream = new boolean[0];
		viewFiles = new File[0];
		addToViewFiles = new File[0];
		m_hasErrors = false;
		m_columnName = "";
		m_fn_columnName = "";
		m_includeLog = false;
		m_jobname = "";
		// Kept as a string because it is copied verbatim after --max-insertion-size on each row's
		// command line.
		m_maxInsertionSize = "8";
		m_ligandCofactors = "";
		m_useLigcofColumn = false;
		m_columnNameLigCof = "";
		m_alignedTail = true;
		m_omitTail = false;
		m_completeTail = false;
		viewShouldLogOnError = new boolean[0];
		viewTextIsHTML = new boolean[0];
		beforeViewText = new String[0];
		viewText = new String[0];
		afterViewText = new String[0];
		m_endOfExecutionTime = 0;
		// The view arrays were just created with length zero, so this loop body runs only if that
		// length is changed.
		for (int i=0; i<viewText.length; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}
		viewFilesIS = new InputStream[0];
		viewFilesIS2 = new InputStream[0];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];
		// The executable's stdout and stderr streams get one slot each; releaseTempResources
		// closes them through MAEFileUtils.closeAllViewInputStreams.
		execISout = new InputStream[1];
		execISerr = new InputStream[1];
		// m_thread holds the view-updating thread and m_procArr the launched process, both in
		// one-element arrays so the helper threads can clear them.
		m_thread = new Thread[1];
		m_thread[0] = null;
		m_procArr = new Process[1];
		m_procArr[0] = null;
        // Must be assigned before execute or configure dereference thisObj.
        thisObj = this; 
 	}

	/**
	 * Passed to validateSpecs in configure, which picks or checks the input column by these type
	 * names.
	 */
	public static final String[] m_allowedInputTypes = {"Alignment"};

	static String CFG_HAS_ERRORS = "has_errors";
	/**
	 * Saved with the settings so that loadValidatedSettingsFrom can show the error warning again
	 * after a reload.
	 */
	boolean m_hasErrors;

	/**
	 * Name of the input column whose cells are written out as per-row input files; configure fills
	 * it in if it is empty.
	 */
	String m_columnName;

	/**
	 * Overwritten on every row with the bare name of that row's input file.
	 */
	String m_fn_columnName;

	static String CFG_INCLUDE_LOG = "include_log";
	boolean m_includeLog;

	static String CFG_JOB_NAME = "jobname";
	/**
	 * Replaced with a fresh random name at the start of every execute. It prefixes every temp,
	 * output and log file, and releaseTempResources deletes files by this prefix.
	 */
	public String m_jobname;
	static String CFG_MAX_INSERTION_SIZE = "max_insertion_size";
	public String m_maxInsertionSize;
	
	static String CFG_LIGAND_COFACTORS = "ligand_cofactors";
	/**
	 * Comma-separated cofactor names; execute uses them only when m_useLigcofColumn is false.
	 */
	public String m_ligandCofactors;

	static String CFG_USE_LIGCOF_COLUMN = "use_ligcof_column";
	/**
	 * When true, cofactors come from the m_columnNameLigCof column of each row, and the typed list
	 * is ignored even if it is filled in.
	 */
	boolean m_useLigcofColumn;

	static String CFG_COLUMN_NAME_LIGCOF = "column_name_ligcof";
	String m_columnNameLigCof;
	
	static String CFG_ALIGNED_TAIL = "aligned_tail";
	boolean m_alignedTail;

	static String CFG_OMIT_TAIL = "omit_tail";
	boolean m_omitTail;

	static String CFG_COMPLETE_TAIL = "complete_tail";
	boolean m_completeTail;

	// The logger is used to print info messages
    public static NodeLogger logger = NodeLogger.getLogger(BuildHomoModelNodeModel.class);

	/**
	 * Arrays indexed by view number; the before/after texts wrap the streamed view text, and
	 * viewTextIsHTML marks how the view should render it.
	 */
	public boolean viewShouldLogOnError[];
	public boolean viewTextIsHTML[];
	public String beforeViewText[];
	public String viewText[];
	public String afterViewText[];
	// contains the time that execution finished
	public long m_endOfExecutionTime = 0;

	// InputStreams used for viewing, need one for each View
	public InputStream viewFilesIS[];
	/**
	 * Second stream per view, passed alongside viewFilesIS to every helper.
	 */
	public InputStream viewFilesIS2[];
	// InputStreams used for adding to views, need one for each instance
	public InputStream addToViewFilesIS[];
	/**
	 * Same pairing as the view streams, but for streams that append to an existing view.
	 */
	public InputStream addToViewFilesIS2[];
	
	// Allow canceling
	// InputStreams are the standard out and error streams of executables
	//   so canceling also needs to close these streams
	public InputStream execISout[];
	/**
	 * Both slots are set to null (here and on view refresh) or closed during cleanup, so a
	 * canceled run does not leave the process pipes open.
	 */
	public InputStream execISerr[];
	
	/**
	 * The view-updating thread is kept so that the no-output path can join it before reporting the
	 * error.
	 */
	Thread m_thread[];
	public Process m_procArr[];
	
	/**
	 * Runs in this order: check preconditions, build files and run the job on execThread while
	 * m_thread updates views, join, then read the output files back row by row. Canceling, an
	 * IOException from the thread, or a missing output file each release temp resources before
	 * throwing.
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, 
			final ExecutionContext exec) throws Exception {
		// One empty map for the single output table.
		HashMap<String,String> smilesColToMolCol[] = new HashMap[1];
		for (int i=0; i<smilesColToMolCol.length; i++) {
			smilesColToMolCol[i] = new HashMap<String,String>();
		}
		String newline = MAEFileUtils.newline;
	
		// Reset any initial values
		allJobIdsToWaitFor.removeAllElements();

		// Every temp file and reader opened during the run is registered here so
		// releaseTempResources can close or delete them on each exit path.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		// Checked before any file is written, so an unlicensed run leaves nothing in the temp
		// directory.
		Boolean hasLicense = com.draralin.workbench.ui.DraralinUIPlugin.getHasLicense();
		if (!hasLicense) {
			throw new Exception("License is not correctly set");
		}
		// Get the preference store that contains preferences set by user
		String tmpDirFileStr = com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		
		// Check if temp directory exists
		File tmpDirFile = new File(tmpDirFileStr);
		// The path must exist and be a directory, because every input, list, output and log file
		// is created inside it.
		if (!tmpDirFile.exists() || !tmpDirFile.isDirectory()) {
			throw new Exception("Temporary Directory '"+tmpDirFileStr+"' "+
		"does not exist, please double check this setting in the Properties dialog box under "+
		"KNIME->Draralin");
		}

		// Clears view texts left over from the previous run.
		for (int i=0; i<beforeViewText.length; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;	
		}
		
		// Get the DRARALIN VARIABLE
		String draralinVarTMP = com.draralin.knime.util.MAEFileUtils.getenv("DRARALIN"); 
		// When the variable is missing, the status fields are set to Error and views are notified
		// before throwing, so the view shows the failure and not a stale Running state.
		if (draralinVarTMP==null) {
			FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
			// Reset values to default if error occurs
			m_isComplete = false;
			m_isCanceled = false; 
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			// Update the view
			notifyViews(this);
			throw e;
		}
		// The trailing separator lets "run" be appended directly when building the non-Windows
		// command line.
		final String draralinVar = draralinVarTMP + com.draralin.knime.util.MAEFileUtils.separator;

		
	    // A new random suffix is drawn on every execution, for example "build_homology_job_42".
	    // Math.abs of Integer.MIN_VALUE stays negative, so in that single case the name holds a
	    // minus sign.
	    m_jobname = "build_homology_job_" +  Math.abs((new Random()).nextInt());

		 // if m_useLigcofColumn is false, but m_ligandCofactors is not empty, use m_ligandCofactors instead 
        Vector<String> ligcof=new Vector<String>();
        // The typed list is split only when column mode is off and the list is not blank. For
        // example, " ATP, MG " gives the tokens "ATP" and " MG", and each token is trimmed later
        // when the row's command is built.
        if (! (m_useLigcofColumn || m_ligandCofactors.trim().equals("") ) ) {
        	StringTokenizer st = new StringTokenizer(m_ligandCofactors.trim(),",");
            while (st.hasMoreTokens())
            	ligcof.add(st.nextToken());
        }
        // Frozen into a final array so the anonymous execThread can read it.
        final String m_ligCofactors[] = ligcof.toArray(new String[ligcof.size()]);
        
		// True only when the typed list yielded at least one token; it takes priority over the
		// column in the row loop.
		final boolean m_useLigCofactors = (m_ligCofactors.length>0);
		int ligCof_col=-1;
		if (m_useLigcofColumn) {
			// findColumnIndex returns -1 for an unknown column name, which makes
			// m_useColLigCofactors false, so such a row gets no --HET options at all.
			ligCof_col = inData[0].getDataTableSpec().findColumnIndex(m_columnNameLigCof);
		} 
		final boolean m_useColLigCofactors = (m_useLigcofColumn && (ligCof_col>=0) );
		final int m_ligCof_col = ligCof_col;
		
		final String tmpDirStr = tmpDirFileStr;
		final File tmpDir = tmpDirFile;

		// Stored in a field so the threads and MAEFileUtils helpers can poll it for cancellation.
		m_exec = exec;
			
			// command strings for each process
			final String[] cmdlines = new String[1];
			// hasErrors turns true when any output row lacks a file. hasAllErrors starts true and
			// turns false as soon as one row is complete.
			boolean hasErrors[] = new boolean[1];
			boolean hasAllErrors[] = new boolean[1];
			boolean[] hasErrorsForLine = new boolean[1];
			for (int i=0; i<1; i++) {
				hasErrors[i] = false;
				hasAllErrors[i] = true;
				hasErrorsForLine[i] = false;
			}

			// Clears process handles from a previous run so the view helpers do not read a
			// finished process.
			for (int i=0; i<procs.length; i++) {
				procs[i] = null;
			}
			for (int i=0; i<viewStreamFromExec.length; i++) {
				viewStreamFromExec[i] = 0;
				viewStream[i] = 0;
				viewIsStream[i] = false;
				viewFiles[i] = null;
			}
			for (int i=0; i<addToViewStreamFromExec.length; i++) {
				addToViewStreamFromExec[i] = 0;
				addToViewStream[i] = 0;
				addToViewStreamViewNumber[i] = 0;
				addToViewFiles[i] = null;
				addToViewIsStream[i] = false;
			}
		// Prefix used both when flow variables are substituted into the command and when they are
		// reset after a successful run.
		String flowVariablePrefix = "PrimeBuild";
		Map<String, FlowVariable> flow_variable_map = getAvailableFlowVariables();
		final BufferedDataTable[] inputTables = inData;
		// Command prefix for the build script, prepared once and reused as the start of every
		// row's command line.
		final String backend = MAEFileUtils.prepareScriptCmd("bldstructCLI.py");
		// run() cannot throw checked exceptions, so an IOException is parked here and rethrown by
		// execute after the join.
		final IOException[] execError = new IOException[1];
				
		// Background job: writes every row's input file, fills the job list and file list, then
		// starts cmdRunner.py through the host runner and blocks until it ends.
		Thread execThread = new Thread()
			{
				@Override
				public void run()
				{
					FileWriter joblistWriter = null;
					FileWriter jobfilesWriter = null;
					try {
						Process proc = null;
						// Row numbers start at 1 so that the "_in_N.mae", "_N-out.mae" and
						// "_N.log" names match the ctFileNumber and logFileNumber counters used
						// when the output is read back.
						int m_rowNumber = 1;
						MAEFileUtils.loadFileToScriptTempIfNotExists("bldstructCLI.py",logger);
						m_rowNumber = 1;
						// Write all the inputs to Maestro file
						logger.info("Starting to execute "+inputTables[0].getRowCount()+
								" Rows...");
						long prevAllTime = System.currentTimeMillis();
						// Both list files are deleted on JVM exit and registered in allTempFiles
						// for cleanup; their absolute paths go into fields read by the stop thread
						// and helpers.
						File jobfilesFile = File.createTempFile(m_jobname,"_jobfiles.dat",tmpDir);
						jobfilesFile.deleteOnExit();
						allTempFiles.add(jobfilesFile);
						jobfiles_filename = jobfilesFile.getAbsolutePath();
						File joblistFile = File.createTempFile(m_jobname,"_joblist.cmd",tmpDir);
						joblistFile.deleteOnExit();
						allTempFiles.add(joblistFile);
						joblist_filename = joblistFile.getAbsolutePath();
						joblistWriter = new FileWriter(joblistFile);
						jobfilesWriter = new FileWriter(jobfilesFile);
						// Load run.bat if windows
						if (MAEFileUtils.isWindows) {
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);  
						}

						RowIterator ri = inputTables[0].iterator();
						// Each input row produces one input file and either one job-list line or
						// one file-list line.
						while (ri.hasNext()) {
							DataRow dr = ri.next();
							long prevTime = System.currentTimeMillis();
							// Each row's command is rebuilt from the backend prefix, so options
							// from one row never carry over to the next.
							cmdlines[0] = backend + " --generate-cmdline";
							
							// write the input file for this row
							File inputFile = new File(tmpDir + MAEFileUtils.separator + m_jobname+"_in_"+m_rowNumber+".mae");
							// The file name is job name + "_in_" + row number, for example
							// "build_homology_job_42_in_3.mae" for row 3.
							inputFile.deleteOnExit();
							m_fn_columnName=inputFile.getName();
							
							long prevInputTime = System.currentTimeMillis();
							logger.info("Preparing input file '"+
									inputFile.getAbsolutePath()+"'");

							// The column is looked up by name on every row; thisObj is used
							// because `this` here is the thread.
							int colNum = inputTables[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
							// Writes the row's cell as the structure input file, using the
							// column's declared type to choose the conversion.
							MAEFileUtils.writeInputFileForCell(inputFile, inputTables[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType(), dr.getCell(colNum), -1, m_rowNumber, dr);
							logger.info("Finished preparing file time "+((System.currentTimeMillis()-prevInputTime)/1000.0)+
									" seconds");

							// Per-row job names get the row number appended, for example
							// "build_homology_job_42_3".
							cmdlines[0] += 	" --jobname=" + m_jobname+"_"+m_rowNumber+" --max-insertion-size="+m_maxInsertionSize;

							// cofactors
							if (m_useLigCofactors) {
								// Builds one --HET option per typed cofactor. Spaces inside a name
								// become underscores, so "ATP 1" gives " --HET=ATP_1", which keeps
								// each name a single command-line argument.
								String st = "";
								for (int i=0; i<m_ligCofactors.length; i++) {
									String ligCof = m_ligCofactors[i].trim().replace(" ", "_");
									st = st +" --HET="+ ligCof ;
								}
								cmdlines[0] += (" ") + st;
							} else {
								if (m_useColLigCofactors) {
									// The cell's string form is split on commas and, like the
									// typed list, each piece is trimmed and has its spaces
									// replaced by underscores.
									String ligCofCell = dr.getCell(m_ligCof_col).toString();
									// use a comma to delimit the fields
									StringTokenizer st = new StringTokenizer(ligCofCell,",");
									String ligCofLine = "";
									while (st.hasMoreTokens()) {
										String ligCof = st.nextToken();
										// trim the ligand name and replace " " by "_"
										ligCof = ligCof.trim().replace(" ", "_");
										ligCofLine  += " --HET="+ ligCof ;
									}
									cmdlines[0] += (" ") + ligCofLine;
								}
							}

							// The output name follows the pattern that the output loop probes for,
							// for example "build_homology_job_42_3-out.mae".
							cmdlines[0] += " --output=" + m_jobname+"_"+m_rowNumber+"-out.mae";
							// Check if any string options have flow variables
							boolean[] options_from_col = {false};
							// Substitutes flow-variable references into the command. The final
							// argument is true only for the first row, and options_from_col comes
							// back true when an option took its value from a column.
							if (m_rowNumber==1) {
								cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, 
										inputTables[0], dr, m_rowNumber, tmpDir, m_jobname, 
										options_from_col, 
										cmdlines[0].trim(),flowVariablePrefix, logger, nodeName, true);							
							} else {
								cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, 
										inputTables[0], dr, m_rowNumber, tmpDir, m_jobname, 
										options_from_col, 
										cmdlines[0].trim(),flowVariablePrefix, logger, nodeName, false);
							}
							
							// When no option varies by row, one shared command is written to the
							// job list only on the first row, with --files-from pointing at the
							// file list, and every row just adds a line to that file list.
							if (options_from_col[0]==false) {
								if (m_rowNumber==1 ) {
									if (MAEFileUtils.isWindows) {
										// On Windows the command is prefixed with the run.bat
										// wrapper, and the file-list path goes through
										// MAEFileUtils.convertFileName.
										cmdlines[0]+= " --debug --files-from="+MAEFileUtils.convertFileName(jobfiles_filename)+newline; 
										joblistWriter.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat" + " " + cmdlines[0]);
									}
									else {
										cmdlines[0]+= " --debug --files-from="+jobfiles_filename+newline; 
										joblistWriter.write(cmdlines[0]);
									}
									logger.info("cmdlines[0]='"+cmdlines[0]+"'");
								}
								// Each line names a row's input file and job name, for example
								// "build_homology_job_42_in_3.mae build_homology_job_42_3".
								jobfilesWriter.write(m_jobname+"_in_"+m_rowNumber+".mae "+m_jobname+"_"+m_rowNumber+newline);
							}
							else {
								// When options vary by row, every row gets its own full command in
								// the job list, naming its input file with --input-file.
								cmdlines[0]+= " --debug --input-file="+m_jobname+"_in_"+m_rowNumber+".mae"+MAEFileUtils.newline; 
								if (MAEFileUtils.isWindows) {
									joblistWriter.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat" + " " + cmdlines[0]);
								} else {
									joblistWriter.write(cmdlines[0]);
								}
								logger.info("cmdlines[0]='"+cmdlines[0]+"'");
							}

							logger.info("Row #"+m_rowNumber+" complete in "+((System.currentTimeMillis()-prevTime))/1000.0+" seconds");
							// Cancellation is checked after each row is written; if canceled, the
							// status is set and an InterruptedException is thrown, which the catch
							// below only prints, and execute then sees m_isCanceled after the
							// join.
							boolean isCan = false;
							try {
								m_exec.checkCanceled();
							} catch (CanceledExecutionException cee) {
								isCan = true;
							}
							if (isCan) {
								m_isRunning = false;
								m_status = "Canceled";
								m_isCanceled = true;
								notifyViews(this);
								beforeCanceledException();

								throw new InterruptedException("Canceled");
							} 
						
							m_rowNumber++;
						}

						
						// The writers must be flushed and closed before cmdRunner.py reads the
						// lists; closing them again in the finally block has no further effect.
						joblistWriter.close();
						jobfilesWriter.close();

	                
						// Started before the process so it can watch for a cancel request and
						// create the runner's stop signal for this job name while the job runs.
						m_cmdRunnerStopThread[0] = new Thread() {
							public void run() {
								MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(thisObj,  logger, m_cmdRunnerStdOut,  m_exec, tmpDir, m_jobname, cmdRunnerProc,true	);
							}
						};
						m_cmdRunnerStopThread[0].start();						
						
						// run the job list through cmdRunner
						String cmdline="";
						
						// The job list runs through cmdRunner.py under the host runner with
						// --expand-cmd and a status file named after the job, for example
						// "build_homology_job_42.status".
						if (MAEFileUtils.isWindows) {
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);  
							MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
							cmdline = "'" + 
							MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat" + 
									"' "  + 
									MAEFileUtils.getenv("DRARALIN") +
									MAEFileUtils.separator + 
									"run -HOST " +JobHostManager.prepareHostString(m_hostname) +" "+
									MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + 
									"cmdRunner.py --expand-cmd --status-file=" + m_jobname + ".status "+ MAEFileUtils.convertFileName(joblist_filename);
						} else {
							MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger); 
							// The non-Windows form starts with the environment-variable directory
							// plus "run", followed by the host string from JobHostManager.
							cmdline = draralinVar+"run -HOST " + JobHostManager.prepareHostString(m_hostname)+" "+
									MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + 
							"cmdRunner.py --expand-cmd --status-file=" + m_jobname + ".status "+joblist_filename; 
						}
											    
						logger.info("cmdline='"+cmdline+"'");
					
						// The job and file lists name their inputs and outputs without a
						// directory, and all those files live in tmpDir, which is passed here as
						// the third argument.
						proc = com.draralin.knime.util.MAEFileUtils.exec(cmdline, null, tmpDir);
						// Published in cmdRunnerProc so the stop thread can reach the process.
						cmdRunnerProc[0]=proc;
						// Logs the process output and waits, while watching m_exec for
						// cancellation.
						MAEFileUtils.logAndWaitForProc(logger, proc, m_exec, true);
						
						// Wait for the cmdRunner process to end
						try {
							// A second wait guarantees the process has ended before the shared
							// runner fields are cleared; any exception from it is ignored.
							cmdRunnerProc[0].waitFor(); 
						} catch (Exception e) {}
							// Clearing these fields lets the stop thread and helpers see that no
							// runner is active any more.
							m_cmdRunnerStdOut=null;
							m_cmdRunnerStopThread[0] = null;
							joblist_filename="";

						logger.info("All Rows Completed Total time: "+((System.currentTimeMillis()-prevAllTime))/1000.0+" seconds");
						// Exposes the finished process to the view helpers.
						m_procArr[0] = proc;
					}
					catch (IOException ioe) {
						ioe.printStackTrace();
						execError[0] = ioe;
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					} finally {
						try {
							if (joblistWriter != null) joblistWriter.close();
						} catch (IOException e) {}
						try {
							if (jobfilesWriter != null) jobfilesWriter.close();
						} catch (IOException e) {}
					}
				}
			};
			
			// Set the View properties
			for (int i=0; i<beforeViewText.length; i++) {
				// The view text is cleared again right before the threads start, so output from
				// the previous run never shows.
				viewText[i] = "";
			}
			// close any InputStream for the Views
			for (int i=0; i<viewFilesIS.length; i++) {
				// Existing view streams are dropped, not closed, here; the helpers open new ones
				// as output appears.
				viewFilesIS[i] = null;
				viewFilesIS2[i] = null;
			}
			for (int i=0; i<addToViewFilesIS.length; i++) {
				addToViewFilesIS[i] = null;
				addToViewFilesIS2[i] = null;
			}
			// Reset any initial values
			m_isComplete = false;
			// The running state is published and views are notified before execThread starts, so
			// the view shows "Running..." straight away.
			m_isRunning = true;
			m_isCanceled = false;
			m_isError = false;
			m_status = "Running...";
			notifyViews(this);
			
			// Started before the view thread, which waits on execThread.
			execThread.start();
			
			// Update the views while the execution thread runs
			m_stopThread[0] = false;
			// Runs MAEFileUtils.waitForExecThreadAndUpdateViews, which keeps refreshing the views
			// from files and streams until execThread ends or m_stopThread is set.
			m_thread[0] = new Thread() {
				public void run() {
					MAEFileUtils.waitForExecThreadAndUpdateViews(
							m_procArr,  execThread, viewIsStream, viewStream, 
							 viewFilesIS, viewFilesIS2, viewTextIsHTML, 
							viewStreamFromExec, beforeViewText, afterViewText, 
							procs, 
							addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, 
							addToViewStream, addToViewStreamViewNumber, 
							execISout, execISerr, executableHasViewThatReadsFromStream, 
							viewFiles, addToViewStreamFromExec, viewText, logger, 
							thisObj, m_stopThread, m_thread, tmpDir);
				}
			};
			// Cleared so the view thread does not pick up a process from the previous run before
			// execThread publishes the new one.
			m_procArr[0] = null;
			m_thread[0].start();
			
			// wait for execThread to finish
			try {
				// execute blocks here until all rows have been written and the external job has
				// finished.
				execThread.join();
			} catch (Throwable t) {}
			// Clears the thread and process handles once execThread is done, before the final view
			// refresh.
			m_thread[0] = null;
			m_procArr[0] = null;
				
			// One last refresh after the join, so output written after the view thread's last pass
			// still reaches the views.
			MAEFileUtils.checkAndUpdateViews(
				thisObj, logger,
				viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, 
				viewStream, viewText, addToViewStream, addToViewStreamViewNumber, 
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, 
				addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, 
				executableHasViewThatReadsFromStream, execISout, execISerr, procs
				);

			/*
			 * Check to see if Canceled execution
			 */
			if (m_isCanceled) {
				// Close all input streams
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				// Resources are released first, then the shared cancel hook runs before the
				// exception ends execution.
				beforeCanceledException();

				throw new Exception("Canceled");
			}

			// Cleanup happens before the IOException from the job thread is rethrown with the
			// ERROR status set.
			if (execError[0] != null) {
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				setStatus(Status.ERROR);
				throw execError[0];
			}

			// The output layout is built the same way as in configure: the structure column "CT"
			// always comes first, followed by "Log" if m_includeLog is set.
			BufferedDataTable[] outputBT = new BufferedDataTable[1];
			// Create the proper DataTableSpec[]
			Vector[] dataColumnSpecCreators = new Vector[1];
			for (int i=0; i<dataColumnSpecCreators.length; i++) {
				dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
			}
			DataColumnSpecCreator dcsc = null;
			int ctSpecPlace=-1;
			HashSet<String> allProps = new HashSet<String>();
			boolean finished = false;
					
			boolean redoDataTableSpec[] = new boolean[1];
			redoDataTableSpec[0] = true;


			// ctSpecPlace records the position of this creator (0 here) so its properties can be
			// rewritten once all property names are known.
			DataColumnSpecCreator ctSpecCreator = new DataColumnSpecCreator("CT", 
					DataType.getType(MaestroCell.class));
			ctSpecPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(ctSpecCreator);
			if (m_includeLog ) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", 
						TextFileCell.TYPE));
			}

			BufferedDataContainer[] bdc = new BufferedDataContainer[1];
			DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
			// Populate all the BufferedDataContainers based on the 
			//   dataColumnSpecCreators[i]
			MAEFileUtils.populateDataContainers(bdc,allColumnSpecs, dataColumnSpecCreators, exec);

			int rowID = 0;
			int colID = 0;
			long prevOutputTime = System.currentTimeMillis();
			logger.info("Preparing output");
			
			// Both counters start at 1 to match the row numbers used when the input files were
			// named, so pass N reads row N's files.
			int ctFileNumber = 1;
			String ctFileNumberString = String.format("%d", new Integer(ctFileNumber));	
			int logFileNumber = 1;
			String logFileNumberString = String.format("%d", new Integer(logFileNumber));
			boolean continueToNextRow = true;
			boolean anyOutput = false;
			rowID=0;
			colID=0;
			RowIterator keyRowIterator = null;
			// Guarantees unique row keys; rowID only grows, so the inner search usually runs once.
			HashSet<String> allRowKeys = new HashSet<String>();
			// This iterator advances in step with the output rows, but the row it returns is not
			// used for the key.
			if (inData.length>0) {
				keyRowIterator = inData[0].iterator();
			}
			// Each pass handles one file number; the loop stops through continueToNextRow.
			while (true) {
				if (!continueToNextRow) {
					break;
				}
				hasErrorsForLine[0] = false;

				// Find a RowKey that is not in allRowKeys
				DataRow keyDataRow = null;
				if (keyRowIterator != null) {
					if (keyRowIterator.hasNext()) {
						keyDataRow = keyRowIterator.next();
					} 
				}
				RowKey rk = null;
				// Row keys are "Row" + rowID, for example "Row0" for the first output row.
				rk = new RowKey("Row"+rowID);
				while (allRowKeys.contains(rk.toString())) {
					rowID++;
					rk = new RowKey("Row"+rowID);
				}
				allRowKeys.add(rk.toString());
			
				//"CT", "Log"
				Vector allDataCells = new Vector();

				// Check to see if the next file exists
				try {
					// A missing output file is not fatal; the row gets a missing cell and counts
					// as an error.
					if (new File(tmpDir+MAEFileUtils.separator+m_jobname+
							"_"+ctFileNumberString+"-out.mae").exists()) {
						StringBuffer sb = new StringBuffer();
						File outFile = null;
						// There is an output file, now check to see if it has any maestro structures
						BufferedReader outReader = null;
	        			outReader =
	        					new BufferedReader(new FileReader(outFile=new File(tmpDir+MAEFileUtils.separator+m_jobname+
								"_"+ctFileNumberString+"-out.mae")));
						allTempReaders.add(outReader);
						String line = null;
						while ( ( line = outReader.readLine() ) != null) {
							sb.append(line+newline);
						}
						outReader.close();

						String sbString = sb.toString();
						// A file with no structure content yields a missing cell and marks the row
						// as erroneous.
						if (!MAEFileUtils.hasAnyMaestro(sbString)) {
							allDataCells.add(DataType.getMissingCell());
							hasErrorsForLine[0] = true;
						} else {
							// Search for "s_m_m2io_version" and the "}" after it;
							//    everything after that is kept as the cell content
							int sbPlace = -1;
							// Drops the file header: the first "}" after the marker is found and
							// everything after it, trimmed, becomes the cell. If there is no "}"
							// after the marker, indexOf gives -1 and substring(0) keeps the whole
							// text.
							if ( (sbPlace=sbString.indexOf("s_m_m2io_version"))>=0 ) {
								int sbEndPlace = -1;
								sbEndPlace=sbString.indexOf("}",sbPlace);
								Object cellStr = (sbString.substring(sbEndPlace+1)).trim();
								// Collects the property names of every structure into allProps;
								// they later fill the ct_fields column property.
								MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(
										cellStr.toString(), allProps, m_exec, logger, tmpDirFile, allTempFiles);
								allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),null,logger));
							} else {
								Object cellStr = sb.toString();
								MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(
										cellStr.toString(), allProps, m_exec, logger, tmpDirFile, allTempFiles);
								allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),null,logger));
							}
						}
						// File numbers advance whether or not the file had content, so they stay
						// aligned with row numbers.
						ctFileNumber++;
						ctFileNumberString = String.format("%d", new Integer(ctFileNumber));
					} else {
						allDataCells.add(DataType.getMissingCell());
						ctFileNumber++;
						ctFileNumberString = String.format("%d", new Integer(ctFileNumber));
						hasErrorsForLine[0] = true;
						if (!finished) {

							// change OutSpecCreator column Properties
							Hashtable<String,String> outProps = new Hashtable<String,String>();
							try {
								String ctFieldsString = "";
								Iterator it = allProps.iterator();
								while (it.hasNext()) {
									// Names are joined with tabs in HashSet order, followed by two
									// fixed counters; for example {a, b} gives "a\tb\t# atoms\t#
									// bonds\t".
									ctFieldsString += it.next()+"\t";
								}
								ctFieldsString += ("# atoms\t");
								ctFieldsString += ("# bonds\t");
								outProps.put("ct_fields", ctFieldsString);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
			 			
							dcsc = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(ctSpecPlace);
							DataColumnProperties dcp = dcsc.createSpec().getProperties();
						
							HashMap<String,DataColumnProperties> cPropsMap = new HashMap<String,DataColumnProperties>();

			 				// cloneAndOverwrite keeps the existing properties and sets ct_fields,
			 				// and redoDataTableSpec tells populateOutputDataTables to rebuild the
			 				// spec.
			 				dcsc.setProperties(dcp.cloneAndOverwrite(outProps));

							redoDataTableSpec[0] = true;
							finished=true;
						}
					}
				} catch (ArrayIndexOutOfBoundsException aibe) {
					continueToNextRow = false;
					if (!finished) {

						// change OutSpecCreator column Properties
						Hashtable<String,String> outProps = new Hashtable<String,String>();
						try {
							String ctFieldsString = "";
							Iterator it = allProps.iterator();
							while (it.hasNext()) {
								ctFieldsString += it.next()+"\t";
							}
							ctFieldsString += ("# atoms\t");
							ctFieldsString += ("# bonds\t");
							outProps.put("ct_fields", ctFieldsString);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
		 			
						dcsc = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(ctSpecPlace);
						DataColumnProperties dcp = dcsc.createSpec().getProperties();
					
						HashMap<String,DataColumnProperties> cPropsMap = new HashMap<String,DataColumnProperties>();

		 				dcsc.setProperties(dcp.cloneAndOverwrite(outProps));

						redoDataTableSpec[0] = true;
						finished=true;
					}
				} catch (OutOfMemoryError ex) {
					logger.error("OutOfMemoryError: message='"+ex.getMessage()+"'");
					releaseTempResources(allTempReaders, allTempFiles, tmpDir);
					setStatus(Status.ERROR);
					throw ex;
    			} catch (Exception ex) {
					logger.error("Exception: message='"+ex.getMessage()+"'");
					releaseTempResources(allTempReaders, allTempFiles, tmpDir);
					setStatus(Status.ERROR);
					throw ex;
    			}
				
				// Log files are read only when m_includeLog is set, with their own counter kept in
				// step with ctFileNumber.
				if (m_includeLog) {
					try {
						// Check to see if the next file exists
						File logFile = new File(tmpDir, String.format("%s_%s%s", m_jobname, logFileNumberString, ".log"));
						if (logFile.exists()) {
							allDataCells.add(MAEFileUtils.createTextFileInstance(logFile));
						} else {
							allDataCells.add(DataType.getMissingCell());
							hasErrorsForLine[0] = true;
						}
						logFileNumber++;
						logFileNumberString = String.format("%d", new Integer(logFileNumber));
					} catch (ArrayIndexOutOfBoundsException aibe) {
						continueToNextRow = false;
					} catch (OutOfMemoryError ex) {
						logger.error("OutOfMemoryError: message='"+ex.getMessage()+"'");
						releaseTempResources(allTempReaders, allTempFiles, tmpDir);
						setStatus(Status.ERROR);
						throw ex;
	    			} catch (Exception ex) {
						logger.error("Exception: message='"+ex.getMessage()+"'");
						releaseTempResources(allTempReaders, allTempFiles, tmpDir);
						setStatus(Status.ERROR);
						throw ex;
	    			}
				}

				// stop once all input rows have been handled
				if (rowID>=inData[0].size()){
					continueToNextRow = false;
				}
				
				// Check to see if Canceled execution
				boolean isCan = false;
				// Cancellation is checked once per output row, after that row's files are read.
				try {
					exec.checkCanceled();
				} catch (CanceledExecutionException cee) {
					isCan = true;
				}
				if (isCan) {
					m_isRunning = false;
					m_status = "Canceled";
					m_isCanceled = true;
					notifyViews(thisObj);
					releaseTempResources(allTempReaders, allTempFiles, tmpDir);
					beforeCanceledException();
					throw new Exception("Canceled");
				}
				

				// Reached only for real rows; the extra pass past the end is never added.
				if (continueToNextRow) {
					anyOutput = true;
					
					// Got here successfully, so add new row to each of the Output
					//   DataTables

					DataCell[] dc = new DataCell[allDataCells.size()];
					// Copies the cells in insertion order, CT first and then Log, matching the
					// column order of the container.
					int q = 0;
					Enumeration en = allDataCells.elements();
					while (en.hasMoreElements()) {
						dc[q] = (DataCell)en.nextElement();
						q++;
					}
					// The row is added under the unique key picked above.
					DataRow row = new DefaultRow(rk, dc);
					bdc[0].addRowToTable(row);
					rowID++;
					
					// A single erroneous row sets hasErrors, and a single complete row clears
					// hasAllErrors.
					if (hasErrorsForLine[0]) {
						hasErrors[0] = true;
					} 
					if (hasAllErrors[0] && (!hasErrorsForLine[0]) ) {
						hasAllErrors[0]=false;
					}
				}
			}

			// With no rows written (empty input or immediate stop), the node reports Error, waits
			// for the view thread, logs the views that request it and cleans up before throwing.
			if (!anyOutput) {
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete = false;
				m_isCanceled = false; 
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				// Joining first lets the view thread finish its last update before the views are
				// logged.
				if (m_thread[0]!=null) {
					if (m_thread[0].isAlive()) {
						m_thread[0].join();
					}
				}
			
				// Update the view
				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				throw new Exception("Output files not found.");
			} else {
				logger.info("Finished preparing output: time "+((System.currentTimeMillis()-prevOutputTime)/1000.0)+
						" seconds");
				// Builds the final tables from the containers, using the updated column properties
				// when redoDataTableSpec is set.
				MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec,
						allColumnSpecs, dataColumnSpecCreators, exec);


				// Close all input streams
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				
				// If there are ANY errors, set this to true
				m_hasErrors = hasErrors[0];
				// Missing output for some rows produces only a warning; the node still succeeds.
				if (m_hasErrors) {
					setWarningMessage("Results of last execution has error(s)");
				} 
				exec.setProgress(1.0, "Finished");
				// reset all FlowVariables
		        resetFlowVariables(flowVariablePrefix);
		        // Exposes the backend command prefix to downstream nodes as a flow variable.
		        pushFlowVariableString("backend", backend);
		        
				// The Finished state is set and views notified only after the output tables exist.
				m_isRunning = false;
		        m_status = "Finished";
				m_isComplete = true;
				
				// Update the view
				notifyViews(this);
				// Cleared so nothing polls the old execution context after this run returns.
				m_exec = null;
				m_endOfExecutionTime = System.currentTimeMillis();
			
				return outputBT;
			}
	}

	/**
	 * Always closes every registered reader and every view and exec stream. Files are deleted only
	 * when the "delete.temp" preference is set, and then both those starting with the job name in
	 * tmpDir and all registered temp files go.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(
				viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,m_jobname, tmpDir);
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
		// Sets m_columnName to first column of required type if nothing is set
		//   Otherwise, will check if column name is of the correct type
		m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);

		// Keep track of strings that may have problems
		Vector<String> invalidSettingsStrings = new Vector<String>();

		// Normalizes the host setting through MAEFileUtils.checkFromHostString; configure runs
		// this again every time it is called.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		// One creator list per output table; here there is only one table.
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i=0; i<dataColumnSpecCreators.length; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		DataColumnSpecCreator dcsc = null;

		//Create the DataColumnSpecCreators that are used by configure(...)
		if (inSpecs.length==0) {
			// With no input spec, only the bare column types are declared.
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", 
					DataType.getType(MaestroCell.class)));
			if (m_includeLog) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", 
						TextFileCell.TYPE));
			}
		} else {
			// The input column's ct_fields property is copied onto CT so downstream nodes see
			// property names before execution; execute later replaces it with names from the
			// actual results.
			int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
			// Go through the strings in this order and map to output columns
			dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", 
					DataType.getType(MaestroCell.class)));
			Hashtable<String,String> props = new Hashtable<String,String>();
			String oldProps = "";
			// An unknown column keeps oldProps as the empty string; a column without the property
			// returns null, which skips the put.
			if (oldColIdx>=0) {
				oldProps = inSpecs[0].getColumnSpec(oldColIdx).
				getProperties().getProperty("ct_fields");
			}
			if (oldProps!=null) {
				props.put("ct_fields", oldProps);
			}
			DataColumnProperties dcp = new DataColumnProperties(props);
        	dcsc.setProperties(dcp);
			if (m_includeLog) {
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("Log", 
						TextFileCell.TYPE));
			}
		}

		// Collected messages are joined with " and ", for example "A", "B" gives "A and B", and
		// thrown as one InvalidSettingsException.
		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			Enumeration en = invalidSettingsStrings.elements();
			while (en.hasMoreElements()) {
				String invalidString = (String)en.nextElement();
				if (en.hasMoreElements()) {
					invString += invalidString+" and ";
				} else {
					invString += invalidString;
				}
			}
			throw new InvalidSettingsException(invString);
		}
			
		// Construct all the appropriate DataTableSpecs
		DataTableSpec[] dts = new DataTableSpec[1];
		// A table whose creator list is empty keeps a null spec.
		for (int i=0; i<dts.length; i++) {
			if (dataColumnSpecCreators[i].size()>0) {
				DataColumnSpec[] allDataColumnSpecsForTable =
					new DataColumnSpec[dataColumnSpecCreators[i].size()];
				int j = 0;
				Enumeration en = dataColumnSpecCreators[i].elements();
				while (en.hasMoreElements()) {
					dcsc = (DataColumnSpecCreator)en.nextElement();

					allDataColumnSpecsForTable[j] = dcsc.createSpec();
					j++;
				}
				// create the new DataTableSpec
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
 		// Keys written here must match what validateSettings and loadValidatedSettingsFrom read.
 		settings.addBoolean(CFG_HAS_ERRORS, m_hasErrors);
 		settings.addString("column_name",m_columnName);
 		settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);
 		settings.addString(CFG_JOB_NAME, m_jobname);
 		settings.addString(CFG_MAX_INSERTION_SIZE,m_maxInsertionSize);
 		settings.addString("hostname",m_hostname);
 		settings.addBoolean(CFG_ALIGNED_TAIL, m_alignedTail);
 		settings.addBoolean(CFG_OMIT_TAIL, m_omitTail);
 		settings.addBoolean(CFG_COMPLETE_TAIL, m_completeTail);
 		
 		settings.addString(CFG_LIGAND_COFACTORS, m_ligandCofactors);
 		settings.addBoolean(CFG_USE_LIGCOF_COLUMN, m_useLigcofColumn);
 		settings.addString(CFG_COLUMN_NAME_LIGCOF, m_columnNameLigCof);
 		// The plugin bundle version is stored so loading can log when a node came from a different
 		// version.
 		settings.addString("draralin_plugin_version", com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// The version is only logged; a mismatch never blocks loading.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
			// remains an empty string, so this will be checked below
		}
		try {
			String currentVersionString = com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			// Both a null and a blank stored version count as a node saved before the version key
			// existed.
			if (loadedVersionString==null) {
				logger.info("Loading node created before Draralin nodes v10036, current version='"+
						currentVersionString+"'");
			} else {
				if (loadedVersionString.toString().trim().length()==0) {
					logger.info("Loading node created before Draralin nodes v10036, current version='"+
							currentVersionString+"'");
				} else {
					if (!currentVersionString.equals(loadedVersionString)) {
						logger.info("Loading node created in previous version='"+loadedVersionString+"' "+
								"current version='"+currentVersionString+"'");
					}
				}
			}
		} catch (Exception ex) {
		}

		// has_errors and column_name are optional and keep their current values when absent.
		try {
			m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
 		} catch (InvalidSettingsException iex) {
 			//m_hasErrors keeps its current value
 		}
		try {
	 		m_columnName = settings.getString("column_name");
 		} catch (Exception ex) {
 			//m_columnName keeps its current value
 		}
 		// These keys are required; a missing one throws InvalidSettingsException out of the load.
 		m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
	 	m_jobname =  settings.getString(CFG_JOB_NAME);
	 	m_maxInsertionSize = settings.getString(CFG_MAX_INSERTION_SIZE);
	 	m_hostname = settings.getString("hostname");
	 	try {
 			// Host normalization problems only produce a warning, so the stored host is still
 			// loaded.
 			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
	 	} catch (Exception hex) {
	 		logger.warn(hex.getMessage());
	 	} 
	 	m_alignedTail = settings.getBoolean(CFG_ALIGNED_TAIL);
	 	m_omitTail = settings.getBoolean(CFG_OMIT_TAIL);
	 	m_completeTail = settings.getBoolean(CFG_COMPLETE_TAIL);
	 	// The cofactor keys are optional; when one is absent, a warning is logged and the current
	 	// value is kept.
	 	try {
	 	 	m_ligandCofactors = settings.getString(CFG_LIGAND_COFACTORS);
		} catch (Exception hex) {
		 	logger.warn(hex.getMessage());
		} 	
	 	try {
	 		m_useLigcofColumn = settings.getBoolean(CFG_USE_LIGCOF_COLUMN);
		} catch (Exception hex) {
		 	logger.warn(hex.getMessage());
		} 	
	 	try {
	 	 	m_columnNameLigCof = settings.getString(CFG_COLUMN_NAME_LIGCOF);
		} catch (Exception hex) {
		 	logger.warn(hex.getMessage());
		} 	
		// Restores view texts and status flags if present; the first missing key silently ends
		// this block, and the values already assigned are kept.
		try {
 	 		for (int viewNum=0; viewNum<viewText.length; viewNum++) {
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

		// Shows the error warning again for a node whose last run had failed rows.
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
		// Checks the same keys as loadValidatedSettingsFrom without assigning them: the required
		// keys throw, and the optional ones are skipped or only warned about.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
			// remains an empty string, so this will be checked below
		}
		try {
			String currentVersionString = com.draralin.workbench.ui.DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString==null) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+
						currentVersionString+"'");
			} else {
				if (loadedVersionString.toString().trim().length()==0) {
					logger.info("Validating node that was created before Draralin nodes v10036, current version='"+
							currentVersionString+"'");
				} else {
					if (!currentVersionString.equals(loadedVersionString)) {
						logger.info("Validating node that was created in previous version='"+loadedVersionString+"' "+
								"current version='"+currentVersionString+"'");
					}
				}
			}
		} catch (Exception ex) {
		}

		try {
			settings.getBoolean(CFG_HAS_ERRORS);
 		} catch (InvalidSettingsException iex) {
 		}
		try {
	 		settings.getString("column_name");
 		} catch (Exception ex) {
 		}
 		settings.getBoolean(CFG_INCLUDE_LOG);
 		settings.getString(CFG_JOB_NAME);
 		settings.getString(CFG_MAX_INSERTION_SIZE);
 		settings.getString("hostname");
 		settings.getBoolean(CFG_ALIGNED_TAIL);
 		settings.getBoolean(CFG_OMIT_TAIL);
 		settings.getBoolean(CFG_COMPLETE_TAIL);
 		try {
 	 		settings.getString(CFG_LIGAND_COFACTORS);
	 	} catch (Exception hex) {
	 		logger.warn(hex.getMessage());
	 	} 	
 		try {
 			settings.getBoolean(CFG_USE_LIGCOF_COLUMN);
	 	} catch (Exception hex) {
	 		logger.warn(hex.getMessage());
	 	} 
 		try {
 			settings.getString(CFG_COLUMN_NAME_LIGCOF);
		 } catch (Exception hex) {
		 	logger.warn(hex.getMessage());
		 } 	
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// When internalData.xml does not exist, the node keeps its current status and view texts.
		try {
			File f = new File(nodeInternDir, "internalData.xml");
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				// The stream is closed right after parsing, before the values are read.
				fis.close();
				
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");
				
				// Each view's texts come from their own sub-config named "view_" + index,
				// mirroring saveInternals.
				for (int viewNum=0; viewNum<viewText.length; viewNum++) {
					// The sub configuration is created from the configuration "config"
					Config subConfig = config.getConfig("view_"+viewNum);
					viewText[viewNum] = subConfig.getString("view");
					beforeViewText[viewNum] = subConfig.getString("bview");
					afterViewText[viewNum] = subConfig.getString("aview");
					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				}
			}
		} catch (InvalidSettingsException e) {
			// A malformed internal file is reported as an IOException with the settings exception
			// as its cause.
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
		// Writes the status flags and each view's texts to internalData.xml, so the views come
		// back after the workflow reopens.
		Config config = new NodeSettings("BuildHomoModel_internal");
 		
		// Spaces not allowed in internal configs
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (int viewNum=0; viewNum<viewText.length; viewNum++) {
		// The sub configuration is created from the configuration "config"
		Config subConfig = config.addConfig("view_"+viewNum);
		if(viewText[viewNum] != null){
			// remove form feed characters before saving
			viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'),"");
			subConfig.addString("view", viewText[viewNum]);
		} else {
			subConfig.addString("view", "");
		}
		// Null before/after texts are saved as empty strings, so loadInternals always finds every
		// key.
		subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
 		if(beforeViewText[viewNum] != null){
   			subConfig.addString("bview", beforeViewText[viewNum]);
   		} else {
			subConfig.addString("bview", "");
   		}
 		if(afterViewText[viewNum] != null){
   			subConfig.addString("aview", afterViewText[viewNum]);
   		} else {
			subConfig.addString("aview", "");
   		}
		}
		// Same file name that loadInternals looks for in the internals directory.
		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}

}
