/*
 * Runs a property-calculation script on the molecules in one input column and builds a single
 * output table from what the script writes back. execute writes the chosen Maestro or SDF column
 * to a temp file and starts the script as an external process on a worker thread, while a second
 * thread feeds the process output into the node view. It then pairs each output structure with an
 * input row and appends one column per header of the script's CSV, typed by the header prefix. The
 * node settings, the status flags and a set of one-element view and stream arrays are shared by
 * execute, the MAEFileUtils helpers and the views. Settings go through saveSettingsTo,
 * validateSettings and loadValidatedSettingsFrom, and view text and status go through
 * saveInternals and loadInternals.
 */
package com.draralin.knime.node.calculateproperties;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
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
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.chem.types.SdfCell;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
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

/**
 * Node model with one input port and one output port, as set by super(1,1). Most per-view state
 * lives in arrays of length one, with add-to-view arrays of length zero, so the shared
 * MAEFileUtils routines can be called with it unchanged.
 */
public class CalculatePropertiesNodeModel extends SchroNodeModel 
{

	/**
	 * Points to this model, so the anonymous view-update thread can pass the model to MAEFileUtils
	 * as the object whose views get notified.
	 */
	CalculatePropertiesNodeModel thisObj;
	static String nodeName = "CalculateProperties";
	/**
	 * Timestamp used in the log line for each run, formatted as hour:minute:second month.day.year.
	 * If the pattern formatter throws, it falls back to the locale's short date with long time.
	 */
	static String getDateString() {
       try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        } catch(Exception ex) {
            return DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.LONG).format(
                    Calendar.getInstance().getTime());
        }
    }
	/**
	 * Running processes, indexed by process number. The exec thread stores its process at index 0,
	 * and clearProc, reloadProc and the view helpers read it from here.
	 */
	Process[] procs = new Process[1];
	/**
	 * Windows launch-mode flags, all false by default. execThread checks them in this order:
	 * useWinRun, then useWinNothing, then useWinSh, and uses the run.bat wrapper when none is set.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh;
	boolean[] useWinNothing;
	/**
	 * Set to true in the constructor, telling the view helpers that view 0 reads from the
	 * executable's stream rather than from a file.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	/**
	 * Index of the process whose stream each view reads. Index 0 is set in execute.
	 */
	int[] viewStreamFromExec;
	int[] addToViewStreamFromExec;
	/**
	 * Stream selector per view, set for view 0 in execute and passed unchanged to the MAEFileUtils
	 * view routines.
	 */
	int[] viewStream;
	int[] addToViewStream;
	int[] addToViewStreamViewNumber;
	/**
	 * Per-view flag choosing stream input over file input. Only view 0 exists, and execute sets it
	 * to true.
	 */
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;
	File[] viewFiles;
	File[] addToViewFiles;

	/**
	 * Hands every view stream and text array to MAEFileUtils.clearProc for the given process
	 * number. The views are refreshed only when that call reports a change by returning true.
	 */
	public void clearProc(int procNum) {
		if (MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum)) {
			notifyViews(this);
		}
	}
	
	/**
	 * Reopens the view streams or files for one process through MAEFileUtils.reloadProc. Unlike
	 * clearProc, it does not notify the views itself.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}
	
	//this part keeps track of allowed input types
	static String[] m_allowedInputTypes = new String[] { "Maestro","Sdf" };
	//this part keeps track of the column and helper variables
	static String CFG_COLUMN_NAME = "column_name";
	/**
	 * Name of the input column holding the molecules. configure may replace it with the value
	 * returned by validateSpecs.
	 */
	String m_columnName;
	/**
	 * Despite its name, this field holds the name of the temp input file after execute has
	 * started. Every output file name and the temp-file deletion prefix are derived from it.
	 */
	String m_fn_columnName;
	//output choices
	static String CFG_OUTPUT_INCLUDE = "output_include";
	/**
	 * Include mode keeps every input column and appends the output structure column after them.
	 */
	boolean m_outputInclude;
	static String CFG_OUTPUT_UPDATE = "output_update";
	/**
	 * Update mode replaces the selected input column with the output structure column. execute
	 * forces it on when none of the three modes is set.
	 */
	boolean m_outputUpdate;
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	/**
	 * Output-only mode: each row holds just the output structure column followed by the CSV
	 * property columns.
	 */
	boolean m_outputJustOutput;
	//properties
	static String CFG_NUM_MOLECULE = "num_molecules";
    /**
     * Property switches are read only by getPropString, and only when m_allProps is false.
     */
    boolean m_numMolecules;
    static String CFG_NUM_ROTABLE_BONDS = "num_rotable_bonds";
    boolean m_numRotableBonds;
    static String CFG_MOLECULAR_FORMULA = "molecular_forumla";
    boolean m_MolecularForumula;
    static String CFG_PERCENT_STRAND = "percent_strand";
    boolean m_percentStrand;
    static String CFG_PERCENT_LOOP = "percent_loop";
    boolean m_percentLoop;
    static String CFG_NUM_RINGS = "num_rings";
    boolean m_numRings;
    static String CFG_NUM_ATOMS = "num_atoms";
    boolean m_numAtoms;
    static String CFG_MOLECULAR_WEIGHT = "molecular_weight";
    boolean m_molecularWeight;
    static String CFG_NUM_POSITIVE_ATOMS = "num_positive_atoms";
    boolean m_numPositiveAtoms;
    static String CFG_NUM_ALIPHATIC_RINGS = "num_aliphatic_rings";
    boolean m_numAliphaticRings;
    static String CFG_NUM_HEAVY_ATOMS = "num_heavy_atoms";
    boolean m_numHeavyAtoms;
    static String CFG_NUM_CHIRAL_CENTERS = "num_chiral_centers";
    boolean m_numChiralCenters;
    static String CFG_PERCENT_HELIX = "percent_helix";
    boolean m_percentHelix;
    static String CFG_NUM_HETERO_AROMATIC_RINGS = "num_hetero_aromatic_rings";
    boolean m_numHeteroAromaticRings;
    static String CFG_TOTAL_CHARGE = "total_charge";
    boolean m_totalCharge;
    static String CFG_NUM_AROMATIC_RINGS = "num_aromatic_rings";
    boolean m_numAromaticRings;
    static String CFG_NUM_RESIDUES = "num_residues";
    boolean m_numResidues;
    static String CFG_NUM_NEGATIVE_ATOMS = "num_negative_atoms";
    boolean m_numNegativeAtoms;
    static String CFG_ALL_PROPS = "all_props";
    /**
     * When true, execute adds no -p option and leaves the choice of properties to the script.
     */
    boolean m_allProps;
	//set the logger
	public static NodeLogger logger = NodeLogger.getLogger(CalculatePropertiesNodeModel.class);
	/**
	 * Script resource that is copied to the script temp directory if absent and then run with the
	 * input file as an argument.
	 */
	private final String CALCULATE_PROPS_SCRIPT = "calculate_properties.py";
	
	/**
	 * Marks which views have their text written to the log when execute fails. Only view 0 is set,
	 * in the constructor.
	 */
	public boolean[] viewShouldLogOnError;
    public boolean[] viewTextIsHTML;
    public String[] beforeViewText;
    public String[] viewText;
    public String[] afterViewText;
    /**
     * Wall-clock time in milliseconds at which the last successful execute finished. It stays 0
     * until then.
     */
    public long m_endOfExecutionTime;
    public InputStream[] viewFilesIS;
    public InputStream[] viewFilesIS2;
    public InputStream[] addToViewFilesIS;
    public InputStream[] addToViewFilesIS2;
    public InputStream[] execISout;
    public InputStream[] execISerr;
    /**
     * Holds the view-update thread while it runs. execute joins it and sets the slot back to null.
     */
    Thread[] m_thread;
    /**
     * Finished-process slot. It is cleared before the view thread starts, and execThread fills it
     * only after the process has exited.
     */
    public Process[] m_procArr;
	/**
	 * Sets the defaults: Update output mode, every property switch on, empty view text, and null
	 * thread and process slots.
	 */
	protected CalculatePropertiesNodeModel()
	{
		super(1,1);
	  	useWinSh = new boolean[1];
	  	useWinSh[0] = false;
	  	useWinNothing = new boolean[1];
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
	  	//local variables set defaults
	  	m_columnName = "";
		m_fn_columnName = "";
		//default to just replace
		m_outputInclude = false; 
		m_outputUpdate = true;
		m_outputJustOutput = false;
		//properties
	    m_numMolecules = true;
	    m_numRotableBonds = true;
	    m_MolecularForumula = true;
	    m_percentStrand = true;
	    m_percentLoop = true;
	    m_numRings = true;
	    m_numAtoms = true;
	    m_molecularWeight = true;
	    m_numPositiveAtoms = true;
	    m_numAliphaticRings = true;
	    m_numHeavyAtoms = true;
	    m_numChiralCenters = true;
	    m_percentHelix = true;
	    m_numHeteroAromaticRings = true;
	    m_totalCharge = true;
	    m_numAromaticRings = true;
	    m_numResidues = true;
	    m_numNegativeAtoms = true;
	    m_allProps = true;	
	    viewShouldLogOnError = new boolean[1];
        viewTextIsHTML= new boolean[1];
        beforeViewText= new String[1];
        viewText= new String[1];
        afterViewText= new String[1];
        m_endOfExecutionTime = 0;
	    // Runs once, because exactly one view exists. The loop also clears viewShouldLogOnError
	    // before index 0 is set again below.
	    for (int i = 0; i < 1; i++) {
	    	beforeViewText[i] = "";
	    	viewText[i] = "";
	    	afterViewText[i] = "";
	    	viewTextIsHTML[i] = viewShouldLogOnError[i] = false;
	    }
	    //only the first view logs its text on error
	    viewShouldLogOnError[0] = true;
	    
        // Input streams for view files and for the process's stdout and stderr.
        // releaseTempResources closes them through closeAllViewInputStreams.
        viewFilesIS = new InputStream[1];
        viewFilesIS2 = new InputStream[1];
        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];
        
	    execISout = new InputStream[1];
	    execISerr = new InputStream[1];
        m_thread = new Thread[1];
        m_thread[0] = null;
        m_procArr= new Process[1];
        m_procArr[0] = null;
        
        thisObj = this;
	}

	/**
	 * Maps a two-character CSV header prefix to the KNIME cell class for that column. For example,
	 * a header starting with "r_" becomes a DoubleCell column, one starting with "i_" an IntCell
	 * column, and any other header a StringCell column.
	 */
	static HashMap<String, Class> dataTypeLookup = new HashMap<String, Class>();

	static {
		dataTypeLookup.put("r_", DoubleCell.class);
		dataTypeLookup.put("s_", StringCell.class);
		dataTypeLookup.put("i_", IntCell.class);
	}

	/**
	 * runs the property calculation script and builds the output table.
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		// One title-mapping table per output port, filled while the input file is written.
		@SuppressWarnings("unchecked")
		HashMap<String,Integer>[] smilesColToMolCol = new HashMap[1];
        for (int i = 0; i < 1; i++) {
        	smilesColToMolCol[i] = new HashMap<String,Integer>();
        }
        String newline = MAEFileUtils.newline;
        // Clears job ids left from any earlier run of this node.
        allJobIdsToWaitFor.removeAllElements(); 
        // Temp files and readers are collected here so releaseTempResources can close and delete
        // them on the normal path and on most error paths.
        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();
        // The license check runs before any file is written.
        if (!DraralinUIPlugin.getHasLicense()) {
        	throw new Exception("License is not correctly set");
        }
        //check for temp directory and get it
        String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        File tmpDirF = new File(tmpDirStrF);
        if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
        	throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }
        //clear the stored view texts
        for (int viewNum = 0; viewNum < 1; viewNum++) {
            beforeViewText[viewNum] = "";
            viewText[viewNum] = "";
            afterViewText[viewNum] = "";
            viewTextIsHTML[viewNum] = false;
        }
        //check that the DRARALIN variable is set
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
        String draralinVar = draralinVarTMP + MAEFileUtils.separator;
        
        
        //default to updating the column when no output choice is set
		if (m_outputInclude || m_outputUpdate || m_outputJustOutput) {
			//do nothing
		} else {
			m_outputUpdate = true;
		}


	    boolean onlyIncludeInput = m_outputInclude;
		boolean replaceColumn = m_outputUpdate;		
	    
	    //is the input mae or sdf
		boolean m_inputMAE = inData == null || inData[0] == null ? false : inData[0].getDataTableSpec().getColumnSpec(m_columnName) == null ? false : inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class);
		boolean m_inputSDF = !m_inputMAE;
		
		String m_ext = ".mae";
		if (m_inputSDF) {
			m_ext = ".sdf";
		}
		
		File inputFile = null;
		String tmpDirStr = tmpDirStrF;
		File tmpDir = tmpDirF;
		
		m_exec = exec;
		
		
		// One entry per command, and there is only one. hasAllErrors starts true and is cleared by
		// the first row written without an error.
		String[] cmdlines = new String[1];
		boolean[] hasErrors = new boolean[1];
		boolean[] hasAllErrors = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];
		
		//clean up the stream and the executables
		for (int cmdIndex = 0; cmdIndex < 1; cmdIndex++) {
			hasErrors[cmdIndex] = false;
			hasAllErrors[cmdIndex] = true;
			hasErrorsForLine[cmdIndex] = false;
			
			for (int procIndex = 0; procIndex < 1; procIndex++) {
				procs[procIndex] = null;
				
			for (int viewIndex = 0; viewIndex < 1; viewIndex++) {
				viewStreamFromExec[viewIndex] = 0;
				viewStream[viewIndex] = 0;
				viewIsStream[viewIndex] = false;
				viewFiles[viewIndex] = null;
			}
			for (int addToViewIndex = 0; addToViewIndex < 0; addToViewIndex++) {
				addToViewStreamFromExec[addToViewIndex] = 0;
				addToViewStream[addToViewIndex] = 0;
				addToViewStreamViewNumber[addToViewIndex] = 0;
				addToViewFiles[addToViewIndex] = null;
				addToViewIsStream[addToViewIndex] = false;
			}
				
			}
			
		}
	
		//prepare commands
		MAEFileUtils.loadFileToScriptTempIfNotExists(CALCULATE_PROPS_SCRIPT, logger, true);
		// Falls back to the first column when the configured name is not in the input spec. This
		// index only chooses which column is written to the input file.
		int columnNameColumnIndex = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
			if (columnNameColumnIndex < 0) {
				columnNameColumnIndex = 0;//fall back to the first column
			}
		
		inputFile = null;
		//prepare an input file
		inputFile = File.createTempFile("CalculateProperties_in_", m_ext, tmpDir);
		inputFile.deleteOnExit();
		allTempFiles.add(inputFile);
			m_fn_columnName = inputFile == null ? "" : inputFile.getName();
		String basename = MAEFileUtils.substringUntilLast(m_fn_columnName, ".");
		
	  	//preprocess the input
		long inputPrevTime = System.currentTimeMillis();
	  	// Filled while the input file is written. After the run it is used to restore structure
	  	// titles and Molecule_title values, and it is looked up by row key when input rows are
	  	// copied.
	  	HashMap<String,String> keyToTitle = null;
	  	
		logger.info("Preparing input file '" + inputFile.getAbsolutePath() + "'");
		keyToTitle = new HashMap<String,String>();
		// Resolves the column's data type against the allowed input types. The resulting type
		// tells writeTypeToFileFromColumn how to write each cell.
		TypeObject typeObj = NodeUtils.getTypeObject(inData[0].getDataTableSpec().getColumnSpec(columnNameColumnIndex).getType(), m_allowedInputTypes);
		MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0], columnNameColumnIndex, typeObj.getTypeEnum(), keyToTitle, true, m_exec, smilesColToMolCol[0], m_columnName, false);
		logger.info("Finished preparing file time " + (System.currentTimeMillis() - inputPrevTime)/1000.0 + " seconds");
	  	
		cmdlines[0] = MAEFileUtils.prepareScriptCmd(CALCULATE_PROPS_SCRIPT);
		//if we are computing all properties or specified
		if (!m_allProps) {
			String m_props = getPropString();
			if (!m_props.trim().isEmpty()) {
				cmdlines[0] = cmdlines[0] + "  -p " + m_props;
			}
		}
		// The argument order is -ocsv with the CSV name, then the input file name, then the output
		// structure file name. All are relative names that resolve inside tmpDir.
		cmdlines[0] = cmdlines[0] + " -ocsv " + basename + "-out.csv";
	  	cmdlines[0] = cmdlines[0] + " " + m_fn_columnName;
	  	cmdlines[0] = cmdlines[0] + " " + basename + "-out" + m_ext;
	  	
		// Runs the script in tmpDir, so the relative file names in the command line resolve there.
		// An IO failure is kept in execError and thrown by execute; an interrupt is only printed.
		final IOException[] execError = new IOException[1];
		// Builds the platform-specific command, starts the process in tmpDir and blocks until it
		// exits. A cancel seen afterwards returns without filling m_procArr.
		final Thread execThread = new Thread() { 
			public void run() 
			{ 
				try { 
		
				Process proc = null;
				// Fixed at 1, so the process is always stored at procs[0].
				int m_rowNumber = 1;
				
				
				long prevTime = System.currentTimeMillis();
				//compute now
				logger.info(getDateString() + ": Running cmdline[0]='" + "=" + cmdlines[0] + "'");
				
	    		String[] execArgs = new String[] { cmdlines[0] };
	    		
	    		// On Windows the command is wrapped according to the launch flags. The log line
	    		// below records the final command.
	    		if (MAEFileUtils.isWindows) {
	    			if (useWinRun[0]) {
	    				// Drops everything up to and including the first "run " in the command,
	    				// because winrun.bat is then given the rest.
	    				if (execArgs[execArgs.length - 1].indexOf("run ") >= 0) {
	    					execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1].substring(execArgs[execArgs.length - 1].indexOf("run ") + "run ".length());
	    				}
	    				MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
	    				MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
	    				// Runs the command through winrun.bat in the DRARALIN_KNIME_SCRIPTS
	    				// directory. The companion winrun.js is copied there first.
	    				execArgs = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " + execArgs[execArgs.length - 1] };
	    			} else if (useWinNothing[0]) {
	    				// useWinNothing passes the command through unchanged.
	    				execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1];
	    				execArgs = new String[] { execArgs[execArgs.length - 1] };
	    			} else if (useWinSh[0]) {
						// Writes the converted command into a temp shell script and runs it with
						// sh. That script is tracked with the other temp files for deletion.
						File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
						allTempFiles.add(inFile);
						FileWriter fw = new FileWriter(inFile); 
						fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length - 1]));
						fw.close();
						execArgs[execArgs.length - 1] = "sh \"" + inFile.getAbsolutePath() + "\"";
	    			} else {
	    				// Default Windows path: converts the file names in the command and runs it
	    				// through run.bat in the DRARALIN_KNIME_SCRIPTS directory.
	    				execArgs[execArgs.length - 1] = MAEFileUtils.convertFileName(execArgs[execArgs.length - 1]);
	    				MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
	    				execArgs = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArgs[execArgs.length - 1] }; 
	    			}
					logger.info("WINDOWS: '" + execArgs[execArgs.length - 1] + "'");
	    		}
				String[] envVar = null;
				// Every branch above leaves a single command string, so MAEFileUtils.exec is the
				// path taken here.
				if (execArgs.length == 1) {
					proc = MAEFileUtils.exec(execArgs[0], envVar, tmpDir);
				} else {
					proc = Runtime.getRuntime().exec(execArgs, envVar, tmpDir);
				}
				procs[m_rowNumber - 1] = proc;
				// The exit code is not checked. Whether the run succeeded is judged later from the
				// presence and content of the output files.
				proc.waitFor();
				
				// A cancel during the run leaves m_procArr empty and lets execute handle the
				// cancel.
				if (m_isCanceled) {
					return;
				}
				logger.info("Completed time " + (System.currentTimeMillis() - prevTime)/1000.0 + " seconds");
				// Publishing the finished process here lets the view thread see that execution is
				// over.
				m_procArr[0] = proc;
				
				
			} catch (IOException e) {
				// The IOException is kept so execute can rethrow it after both threads have been
				// joined and resources released.
				e.printStackTrace();
				execError[0] = e;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			} 
			}; 
			
		//the first view reads the output stream of the executable
		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;
		for (int viewNum = 0; viewNum < 1; viewNum++) {
			viewText[viewNum] = "";
		}
		for (int viewNum = 0; viewNum < 1; viewNum++) {
			viewFilesIS[viewNum] = null;
			viewFilesIS2[viewNum] = null;
		}
		for (int addToViewIndex = 0; addToViewIndex < 0; addToViewIndex++) {
			addToViewFilesIS[addToViewIndex] = null;
			addToViewFilesIS2[addToViewIndex] = null;
		}
		// Marks the node as running and notifies the views before the threads start, so the view
		// shows "Running..." at once.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);
		// The exec thread starts first. The stop flag is then reset, so the view thread begins
		// with a clear flag.
		execThread.start();
		m_stopThread[0] = false;
		// Waits for execThread while copying process output into viewText and the other view
		// arrays, and notifies thisObj as it goes.
		m_thread[0] = new Thread() {
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);
			}
		};
		//MUST BE BEFORE starting THIS
		m_procArr[0] = null;
		m_thread[0].start();

		// Anything thrown while joining the exec thread is ignored. The view thread is joined
		// next, so its last view update is finished before any output is read.
		try {
			execThread.join();
		} catch (Throwable tex) {
		}
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;			
		m_procArr[0] = null;

			//perform the checkAndUpdateViews (which allows for stopping the program)
			MAEFileUtils.checkAndUpdateViews( thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
			
		// A cancel seen after the run releases resources before beforeCanceledException and the
		// "Canceled" exception.
		if (m_isCanceled) {
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		// Rethrows the IOException from process start-up with the status set to ERROR.
		if (execError[0] != null) {
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			setStatus(Status.ERROR);
			throw execError[0];
		}
		
		//create new data table spec with new data
	    BufferedDataTable[] outputBT = new BufferedDataTable[1];
	    boolean[] redoDataTableSpec = new boolean[1];
	    Vector[] dataColumnSpecCreators = new Vector[1];
	    for (int index = 0; index < 1; index++) {
	    	dataColumnSpecCreators[index] = new Vector<DataColumnSpecCreator>();
	    }
	    
		//this part figures out what to do
	    DataColumnSpecCreator dcsc = null;
    	// Position of the output structure column among the column creators.
    	int dcscPlace = -1;
    	//initialize allProps so we can add them later if necessary
    	HashSet<String> allProps = new HashSet<String>();
    	boolean finished = false;		
			
			//if the output file does not exist
			try {
				if (!(new File(tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out" + m_ext)).exists()) {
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
					// log stored views on error
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out" + m_ext + "' not found");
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
				// log stored views on error
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out" + m_ext + "' not found");
			}
			// The output spec is always rebuilt, because CSV columns and, for Maestro, structure
			// property columns are added to it.
			redoDataTableSpec[0] = true;
			// The output structure column is named "CT" for Maestro input and "Sdf" for SDF input.
			if (m_inputMAE) {
				dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
			} else {
				dcsc = new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class));
			}
			DataColumnSpecCreator dcscCopy = dcsc;
			dcscPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc);
			String m_outColName = "";
			// Example with input columns [ID, mol], column "mol" and SDF input: Update gives [ID,
			// Sdf], Include gives [ID, mol, Sdf], and output-only gives [Sdf], each followed by
			// the CSV columns. An input column already named like the output column is renamed
			// with the suffix "_input".
			if (m_outputInclude || m_outputUpdate) {
				// add in all input columns
				m_outColName = "CT";
				if (m_inputSDF) {
					m_outColName = "Sdf";
				}
				DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
				int colPlaceTmp = -1;
				if (m_columnName != null) {
					colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
				}
				for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec()
						.getNumColumns(); inDataVal++) {
					//is this at the matching column
					String oldColumnName = inData[0].getDataTableSpec()
							.getColumnSpec(inDataVal).getName();
					if ((!m_outputInclude && colPlaceTmp == inDataVal)) {
						//put in the output version (CT or Sdf)
						dataColumnSpecCreators[0].add(dcscTmp);
					} else {
						DataColumnSpecCreator tmpDCSP = null;
						dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec()
							.getColumnSpec(inDataVal)));
						if (oldColumnName.equals(m_outColName)) {
							tmpDCSP.setName(oldColumnName + "_input");							
						}
					}
				}
				if (m_outputInclude) {
					colPlaceTmp = dataColumnSpecCreators[0].size();
					dataColumnSpecCreators[0].add(dcscTmp);
				}
				// In Update mode this is the input column's index. In Include mode it is the last
				// position. In output-only mode it stays 0.
				dcscPlace = colPlaceTmp;
			}
			//get the iterator to look for rowIDs
			RowIterator rowIterator = inData[0].iterator();
			String currentUID = null;
			String currentRowID = null;
			DataRow currentDataRow = null;
				
			//the columns read from the csv start here
			int dataStartPlace = dataColumnSpecCreators[0].size();
			
			
			//parse the output, that is a csv file
			BufferedReader outputReader = null;
			// The CSV must exist as well. Without it the node fails the same way as for a missing
			// structure file.
			File outputCsv = new File (tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.csv");
			if (outputCsv.exists()) {
				// proceed
			} else {
				// error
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
				// log stored views on error
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				throw new Exception("Output file '" + outputCsv.toString() + "' not found");
			}
			// Reader over the property CSV. It stays open for the whole row loop, reading one line
			// per matched structure.
			ByteCountingStream byteCounter = new ByteCountingStream(new FileInputStream(
					outputCsv));
			outputReader = new BufferedReader(new InputStreamReader(byteCounter));
			//add this to the list of all readers, in case you want to cancel this
			allTempReaders.add(outputReader);
			
			
			//try to read in the header line
            String dataLine = "";
            boolean readDataLine = false;
            try {
                dataLine = outputReader.readLine();
                readDataLine = dataLine != null ? true : false;
            } catch (Exception e) {
            	readDataLine = false;
            }
			Vector<String> tmpHeader = new Vector<String>();
            if (readDataLine) {
            	
                // create a column for each header, typed by its prefix
                StringTokenizer st = new StringTokenizer(dataLine, ",");
	            while (st.hasMoreTokens()) {
	            	String header = st.nextToken();
	            	Class cellClass = StringCell.class;
	            	Class tmpC = null;
	            	// The first two characters of the header choose the column type.
	            	if ((tmpC = dataTypeLookup.get(header.substring(0, 2))) != null) {
	            		cellClass = tmpC;
	            	} else if ((tmpC = dataTypeLookup.get(header)) != null) {
	            		cellClass = tmpC;
	            	}
	                dcsc = new DataColumnSpecCreator(header, DataType.getType(cellClass));
		            dataColumnSpecCreators[0].add(dcsc);
	            }
	            
            }
	    
			
			
			//create the data container table
			BufferedDataContainer[] bdc = new BufferedDataContainer[1];
			DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
			// Builds the data container and column specs from the creators gathered so far. Cells
			// for each row are matched to allColumnSpecs by position.
			MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
			
			
			// Counter for generated row keys. It is incremented after each written row and when a
			// generated key collides.
			int rowID = 0;
			int colID = 0;
			
			
		    long outputPrevTime = System.currentTimeMillis();
			logger.info("Preparing output");
			
			BufferedReader maeReader = null;
			
			File maeFile = null;
			// For Maestro input, opens the script's output structure file. A failure logs the
			// stored view text and rethrows.
			if (m_inputMAE) {
					try {
						maeFile = new File (tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae");
						maeReader = new BufferedReader(new FileReader(maeFile));
						//add this to the list of all readers, in case you want to cancel this
						allTempReaders.add(maeReader);
					} catch (Exception ex) {
						if (m_thread[0] != null && m_thread[0].isAlive()) {
							m_thread[0].join();
						}
						
						exec.setProgress(1.0, "Error parsing input");
						// log stored views on error
						MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
						throw ex;
					}
			}
			//read molecules
			Iterator maeCts = null;
			if (m_inputMAE && maeReader != null) {
				// Iterator over the output structure records. Each record is returned as a String
				// and cast where it is used.
				maeCts = MAEFileUtils.parseBufferReaderForCTsIterator(exec, maeReader, maeFile, true, true, 1, 100000);				
			}
			BufferedReader sdfReader = null;
			File sdfFile = null;
			// For SDF input, opens the script's output SDF file, with the same failure handling as
			// the Maestro branch.
			if (m_inputSDF) {
				try {
					sdfFile = new File (tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.sdf");
					sdfReader = new BufferedReader(new FileReader(sdfFile));
					//add this to the list of all readers, in case you want to cancel this
					allTempReaders.add(sdfReader);
				} catch (Exception ex) {
					if (m_thread[0] != null && m_thread[0].isAlive()) {
						m_thread[0].join();
					}
					exec.setProgress(1.0, "Error parsing input");
					// log stored views on error
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					throw ex;
				}
			}
			Iterator sdfCts = null;
			if (m_inputSDF && sdfReader != null) {
				sdfCts = MAEFileUtils.parseBufferReaderForSDFIterator(exec, sdfReader, sdfFile, true, true, 1, 100000);
			}
			//CT read ahead that belongs to a later row
			String lastCtID = null;

			Vector<DataCell> allDataCells;
			// Column used to look up each input row's key cell for title matching.
			int inputMatchColumn = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
			DataType matchColumnDT = inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType();
	        boolean hasNextColumnToMatch = inputMatchColumn + 1 < inData[0].getDataTableSpec().getNumColumns();
			boolean continueToNextRow = true;
			boolean anyOutput = false;
			
            rowID = 0;
            colID = 0;
    		
    		RowIterator keyRowIterator = null;
    		// Keys already used in the output. When no input row is left, generated keys "Row<n>"
    		// are advanced past any that are taken: for example, if Row3 exists, the next
    		// generated key becomes Row4.
    		HashSet<String> allRowKeys = new HashSet<String>();
    		if (inData.length > 0) {
    			keyRowIterator = inData[0].iterator();
    		}
    		
			// One pass per input row key. The loop ends when input rows, output structures or CSV
			// lines run out, which clears continueToNextRow.
			while (continueToNextRow) {
				hasErrorsForLine[0] = false;
				DataRow keyDataRow = null;
				//MUST get the datarow and its key... or else there will be error when you lack output with non-unique rownames
				if (keyRowIterator != null && keyRowIterator.hasNext()) {
					keyDataRow = keyRowIterator.next();
				}
				RowKey rowKey = null;
				// Uses the input row's own key when available, otherwise a generated key.
				rowKey = (keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row" + rowID));
				while (allRowKeys.contains(rowKey.toString())) {
					rowID++;
					rowKey = (keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row" + rowID));
				}
				allRowKeys.add(rowKey.toString());

				allDataCells = new Vector<DataCell>();
				boolean isMissing = false;
				// Maestro branch: with no structure left and none read ahead, the row gets a
				// missing cell and is flagged as an error.
				if (m_inputMAE) {
					//check that there is a hasNext or if this is just the last CT to add
					if (!maeCts.hasNext() &&
						lastCtID == null) {
						allDataCells.add(DataType.getMissingCell());
						isMissing = true;
				        hasErrorsForLine[0] = true;
					} else {
						String cellStr = "";
						String cellStrORIG = "";
						DataCell matchCell = null;
						if (keyDataRow != null) {
							matchCell = keyDataRow.getCell(inputMatchColumn);
						}
						String matchInputTitle = "";
						String matchTitle = "";
						if (matchColumnDT.isCompatible(SmilesValue.class)) {
							if (hasNextColumnToMatch) {
								try {
							matchInputTitle = keyDataRow.getCell(inputMatchColumn + 1).toString();
								} catch (Exception ex) {
									matchInputTitle = "mol_" + (rowID + 1);
								}
							} else {
								matchInputTitle = "mol_" + (rowID + 1);
							}
						} else { 
							matchInputTitle = (matchCell != null) ? MAEFileUtils.getKeyString(matchCell) : "";
						}
						//if lastCtID is not null then set cellStr to lastCtID
						String title = "";
						String inputTitle = "";
						// cellStrORIG keeps the unmodified structure text, so the same record can
						// be put back into lastCtID if this row does not claim it. cellStr gets
						// the restored title: a blank stored title clears it, and any other stored
						// title replaces it.
						if (lastCtID != null) {
							cellStr = lastCtID;
							cellStrORIG = lastCtID;	
							title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);
							inputTitle = title;
							String prevTit = null;
							if ((prevTit = keyToTitle.get(title)) != null) {
								// redo the title
								if (prevTit.trim().length() == 0) {
									cellStr = MAEFileUtils.setKeyStringToNothingWithType(DataType.getType(MaestroCell.class), cellStr);
								} else {
									cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);
								}
							}	
							lastCtID = null;
						} else {
							cellStrORIG = cellStr = (String) maeCts.next();
							title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);
							inputTitle = title;
							String prevTit = null;
							if ((prevTit = keyToTitle.get(title)) != null) {
								// redo the title
								if (prevTit.trim().length() == 0) {
									cellStr = MAEFileUtils.setKeyStringToNothingWithType(DataType.getType(MaestroCell.class), cellStr);
								} else {
									cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);
								}
							}
						}


						// A structure belongs to this row only when its title, with delimiters
						// stripped, equals the row key. Example: for key "Row0", following
						// structures titled "Row0" are joined into one cell, and the first
						// structure titled "Row1" is kept in lastCtID for the next row.
						if (rowKey != null && MAEFileUtils.stripTitleDelimiter(inputTitle).equals(rowKey.toString())) {
							// concatenate all following CTs with the same title
							boolean titleIsSame = (title != null);
							// Joins consecutive structures that share this row's title, restoring
							// each one's title through keyToTitle the same way.
							while(titleIsSame && maeCts.hasNext()) {
								String nextCellStr = (String) maeCts.next();
								String nextCellStrORIG = nextCellStr;
								//redo the title
								String prevTit = null;
								String nextTitle = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr);
								if ((prevTit = keyToTitle.get(nextTitle)) != null) {
									// redo the title
									if (prevTit.trim().length() == 0) {
										nextCellStr = MAEFileUtils.setKeyStringToNothingWithType(DataType.getType(MaestroCell.class), nextCellStr);
									} else {
										nextCellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr, prevTit);
									}
								}
								
								// A structure without a title ends the group and is not kept for a
								// later row.
								if (nextTitle != null) {
									if (rowKey.toString().equals(MAEFileUtils.stripTitleDelimiter(nextTitle))) {
										// cat to existing string
										cellStr = cellStr + nextCellStr;
										lastCtID = null;
									} else {
										//keep the CT for the next row since the title no longer matches
										lastCtID = nextCellStrORIG;
										titleIsSame = false;
									}
								} else {
									lastCtID = null;
									titleIsSame = false;
								}
							}
							//MAE instance properties
							MAEFileUtils.addAllPropertiesInAllToHashSet(NodeUtils.TypeEnum.MAESTRO, cellStr.toString(), allProps, m_exec, logger, tmpDirF, allTempFiles);
							
							allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
							anyOutput = true;
						} else {
							//do not output anything, keep the CT for a later row
lastCtID = cellStrORIG;

							// No structure for this row. It gets a missing cell but is not counted
							// as an error, and isMissing stops a CSV line from being consumed.
							allDataCells.add(DataType.getMissingCell());
							isMissing = true;
						}
					}
				} else {
					// SDF branch: records are taken one per row, in order, with no title matching.
					// A blank stored title is set to a pair of double quotes.
					if (sdfCts.hasNext()) {
						Object cellStr = sdfCts.next();
						String title = MAEFileUtils.getKeyStringWithType(DataType.getType(SdfCell.class), (String)cellStr);
						String prevTit = null;
						if ((prevTit = keyToTitle.get(title)) != null) {
							// redo the title
							if (prevTit.trim().length() == 0) {
								cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class), (String)cellStr, "\"\"");
							} else {
								cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class), (String)cellStr, prevTit);
							}
						}
						allDataCells.add(MAEFileUtils.createSdfInstance(cellStr.toString()));
						anyOutput = true;
					} else {
						allDataCells.add(DataType.getMissingCell());
						isMissing = true;
				        hasErrorsForLine[0] = true;
					}
				}
				//copy the input
				HashMap<String,String> keyToTitleTMP = keyToTitle;
				// In output-only mode the input iterator is only advanced, so the loop stops once
				// the input rows run out.
				if (!(m_outputInclude || m_outputUpdate) || allDataCells.isEmpty() ) {
					if (rowIterator != null && rowIterator.hasNext()) {
						rowIterator.next();
					} else {
						continueToNextRow = false;
					}					
				} else {
					//get the Cell
					DataCell dataCell = allDataCells.remove(0);
					// A new input row is fetched for a missing cell, for the first row, or when
					// the cell's key differs from the current row. Otherwise the same input row is
					// reused. Running out of input rows stops the loop, and the current row is not
					// written.
					if (dataCell.isMissing() || currentRowID == null || !currentRowID.equals(MAEFileUtils.stripTitleDelimiter(MAEFileUtils.getKeyString(dataCell)))) {
						if (rowIterator.hasNext()) {
							currentDataRow = rowIterator.next();
							currentUID = keyToTitleTMP.get(currentDataRow.getKey().toString());
							currentRowID = currentDataRow.getKey().toString();
						} else {
							currentDataRow = null;
							continueToNextRow = false;
						}
					}
					
					
					// Update mode puts the output cell at the configured column. Include mode
					// copies every input cell and appends the output cell. In output-only mode
					// only the output cell is present.
					if (currentDataRow != null) {
						int colPlaceTmp = -1;
						if (m_columnName != null) {
							colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
						}
						for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec()
								.getNumColumns(); inDataVal++) {
								if (m_outputInclude || inDataVal != colPlaceTmp) {
									allDataCells.add(currentDataRow.getCell(inDataVal));
								} else {
									allDataCells.add(dataCell);
								}
							}
						if (m_outputInclude) {
							allDataCells.add(dataCell);
						}
					}
				}
				
				// A CSV line is read only for a row that has a structure, which keeps CSV lines in
				// step with output structures. At the end of the CSV the reader is closed and the
				// loop stops without writing the current row.
				if (!isMissing) {
					// try to read in the data line
					 dataLine = "";
					 readDataLine = false;
		            try {
		                dataLine = outputReader.readLine();
		                readDataLine = dataLine != null ? true : false;
		            } catch (Exception e) {
		            	readDataLine = false;
		            }					
	                if (readDataLine) {	                	
	                	// Splits the data line on commas. Fields are matched to columns by
	                	// position from dataStartPlace.
	                	ArrayList<String> tokens = NodeUtils.splitLine(dataLine, ",");
	                	
	                	int numTokens = tokens.size();
	     	            // Fills one cell per CSV column. The continueToNextRow guard ends the loop
	     	            // early once the loop has been told to stop.
	     	            for (int colIndex = dataStartPlace; (continueToNextRow && colIndex < dataColumnSpecCreators[0].size()); colIndex++) {
	     	            	DataColumnSpec dcs = allColumnSpecs[0][colIndex];
	     	            	DataType dType = dcs.getType();
	     	            	String colName = dcs.getName();
	     	            	//use the same index
	     	            	if ((colIndex-dataStartPlace) >= numTokens) {
	     	            		// fewer tokens than columns, fill the rest of this line with missing cells
	     	            		allDataCells.add(DataType.getMissingCell());
	     	            		continue;
	     	            	}
	     	            	String token = tokens.get(colIndex-dataStartPlace);
	     	            	try {
								// An empty field becomes a missing cell rather than a parse error.
								if (token.isEmpty()) {
									allDataCells.add(DataType.getMissingCell());
								} else {
									// strip the surrounding quotes
									token = token.replaceAll("^\"|\"$", "");
									//if the column is "Molecule_title" then use keyToTitle to assign the correct name
									if (colName.equals("Molecule_title")) {
										// The CSV carries the written title. keyToTitle maps it
										// back to the original title when one is stored.
										String actualTitle = keyToTitle.get(token);
										if (actualTitle != null) {
											token = actualTitle;
										}
									}
									// Parses the field into the column's type. A parse failure
									// lands in the catch below.
									allDataCells.add(MAEFileUtils.createInstanceWithType(dType, token));
								}
								anyOutput = true;
							} catch (Exception ex) {
								//if it fails and the cell is a double cell with "-" then use NaN, otherwise fail
								if (dType.isCompatible(DoubleValue.class) && token != null && token.equals("-")) {
									// Any other unparsable value stops the whole execute with a
									// format error, after logging the stored view text.
									allDataCells.add(new DoubleCell(Double.NaN));
								} else {
									if (m_thread[0] != null && m_thread[0].isAlive()) {
										m_thread[0].join();
									}
									MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
									throw new Exception("Error: output has incorrect format: dcs=" + dcs + " is not correct from output"); 
								}
							}
	     	            }
	     	            
	                } else {
	                	if (outputReader != null) {
	                		try{ outputReader.close(); } catch(Exception ex) {}
	                	}
	                	continueToNextRow = false;
	                }
				} else {
					//if it is missing then just put the same number of missing values for the remaining list
     	            for (int colIndex = dataStartPlace; (continueToNextRow && colIndex < dataColumnSpecCreators[0].size()); colIndex++) {
						// A missing structure gets a missing cell for every CSV column, so the row
						// still has the full width.
						allDataCells.add(DataType.getMissingCell());
					}
				}
				// check for cancel
				boolean isCan = false;
				// Cancellation is checked after every row. On cancel, status is set to Canceled,
				// resources are released and execute throws.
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
					releaseTempResources(allTempReaders, allTempFiles, tmpDir);
					beforeCanceledException();
					throw new Exception("Canceled");
				}
				// A row is written only while the loop continues. Its cells go into the container
				// in the order they were added, under rowKey.
				if (continueToNextRow) {
					anyOutput = true;
					DataCell[] dc = new DataCell[allDataCells.size()];
					int q = 0;
					Enumeration en = allDataCells.elements();
					while(en.hasMoreElements()) {
						dc[q] = (DataCell)en.nextElement();
						q++;
					}
					DataRow row = new DefaultRow(rowKey, dc);
					bdc[0].addRowToTable(row);
					rowID++;
					// A row with a missing structure marks hasErrors. Any row without an error
					// clears hasAllErrors.
					if (hasErrorsForLine[0]) {
						hasErrors[0] = true;
					}
					if (hasAllErrors[0] && !hasErrorsForLine[0]) {
						hasAllErrors[0] = false;
					}	
				}
				
				// Runs once, after the loop has been told to stop, and adds the collected Maestro
				// property columns next to the structure column.
				if (!finished && !continueToNextRow && m_inputMAE) {
					//include all MAE properties
					MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps, redoDataTableSpec, 0, dataColumnSpecCreators, dcscPlace);
					finished = true;
				}
			}
			// Fails when the loop never produced a structure or CSV value and never wrote a row.
			if (!anyOutput) {
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				//wait until the exec is done
				if (m_thread[0] != null && m_thread[0].isAlive()) {
					m_thread[0].join();
				}
				notifyViews(this);
				// log stored views on error
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				throw new Exception("Output files not found.");
			}
		logger.info("Finished preparing output: time " + (System.currentTimeMillis() - outputPrevTime)/1000.0 + " seconds");

		// Closes the containers and builds the final tables. Because redoDataTableSpec is set, the
		// spec is rebuilt from the creators.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
		
		releaseTempResources(allTempReaders, allTempFiles, tmpDir);
		
		// Marks the run as finished, notifies the views, drops the execution context and records
		// the finish time.
		exec.setProgress(1.0, "Finished");
		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);
        m_exec = null;
		m_endOfExecutionTime = System.currentTimeMillis();
		return outputBT;
	}
	

	/**
	 * Closes the readers and the view and process streams on every call. Files are deleted only
	 * when the "delete.temp" preference is on: every file in tmpDir whose name starts with the
	 * run's base name, which covers the script outputs, plus the tracked temp files.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			//delete temporary files generated during this run
			logger.debug("checking to delete temporary files starting with '" +  MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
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
			throws InvalidSettingsException {
		// validateSpecs checks the input spec against the allowed types and returns the column
		// name to keep. Returning null leaves the output spec unknown until execute.
		int inport = 0;
		// ensure the input column is a molecule type
		m_columnName = validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);
    	return null;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		// Saves the column name, the three output modes and every property switch. The plugin
		// version is stored so loading can log when a workflow came from another version.
		settings.addString(CFG_COLUMN_NAME, m_columnName); 

		settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
		settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
		settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
		settings.addBoolean(CFG_NUM_MOLECULE, m_numMolecules);
		settings.addBoolean(CFG_NUM_ROTABLE_BONDS, m_numRotableBonds);
		settings.addBoolean(CFG_MOLECULAR_FORMULA, m_MolecularForumula);
		settings.addBoolean(CFG_PERCENT_STRAND, m_percentStrand);
		settings.addBoolean(CFG_PERCENT_LOOP, m_percentLoop);
		settings.addBoolean(CFG_NUM_RINGS, m_numRings);
		settings.addBoolean(CFG_NUM_ATOMS, m_numAtoms);
		settings.addBoolean(CFG_MOLECULAR_WEIGHT, m_molecularWeight);
		settings.addBoolean(CFG_NUM_POSITIVE_ATOMS, m_numPositiveAtoms);
		settings.addBoolean(CFG_NUM_ALIPHATIC_RINGS, m_numAliphaticRings);
		settings.addBoolean(CFG_NUM_HEAVY_ATOMS, m_numHeavyAtoms);
		settings.addBoolean(CFG_NUM_CHIRAL_CENTERS, m_numChiralCenters);
		settings.addBoolean(CFG_PERCENT_HELIX, m_percentHelix);
		settings.addBoolean(CFG_NUM_HETERO_AROMATIC_RINGS, m_numHeteroAromaticRings);
		settings.addBoolean(CFG_TOTAL_CHARGE, m_totalCharge);
		settings.addBoolean(CFG_NUM_AROMATIC_RINGS, m_numAromaticRings);
		settings.addBoolean(CFG_NUM_RESIDUES, m_numResidues);
		settings.addBoolean(CFG_NUM_NEGATIVE_ATOMS, m_numNegativeAtoms);
		settings.addBoolean(CFG_ALL_PROPS, m_allProps);
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));	 
	}

	/**
	 * {@inheritDoc}
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// The version key may be absent. Its value is used only to choose which log message is
		// written.
		String loadedVersionString = "";
        try {
        	loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
        }
        // log when the loaded version is missing or differs
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            // An empty or missing stored version is logged as a node saved before the version key
            // existed.
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0)  {
            	logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            } else {
            	if (!currentVersionString.equals(loadedVersionString)) {
            		logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
            	}
            }
        } catch (Exception ex) {
        	//ignore
        }
		
		try {
			// The column name and the three output modes are optional and keep their current
			// values when absent. The property switches below are required and throw
			// InvalidSettingsException when missing.
			m_columnName = settings.getString(CFG_COLUMN_NAME);
				} catch (Exception ex) {
			}
		try {
			m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
		} catch(InvalidSettingsException ise) {
			//do nothing
		}
		try {
			m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
		} catch(InvalidSettingsException ise) {
			//do nothing
		}
		try {
			m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
		} catch(InvalidSettingsException ise) {
			//do nothing
		}
		m_numMolecules = settings.getBoolean(CFG_NUM_MOLECULE);
	    m_numRotableBonds = settings.getBoolean(CFG_NUM_ROTABLE_BONDS);
	    m_MolecularForumula = settings.getBoolean(CFG_MOLECULAR_FORMULA);
	    m_percentStrand = settings.getBoolean(CFG_PERCENT_STRAND);
	    m_percentLoop = settings.getBoolean(CFG_PERCENT_LOOP);
	    m_numRings = settings.getBoolean(CFG_NUM_RINGS);
	    m_numAtoms = settings.getBoolean(CFG_NUM_ATOMS);
	    m_molecularWeight = settings.getBoolean(CFG_MOLECULAR_WEIGHT);
	    m_numPositiveAtoms = settings.getBoolean(CFG_NUM_POSITIVE_ATOMS);
	    m_numAliphaticRings = settings.getBoolean(CFG_NUM_ALIPHATIC_RINGS);
	    m_numHeavyAtoms = settings.getBoolean(CFG_NUM_HEAVY_ATOMS);
	    m_numChiralCenters = settings.getBoolean(CFG_NUM_CHIRAL_CENTERS);
	    m_percentHelix = settings.getBoolean(CFG_PERCENT_HELIX);
	    m_numHeteroAromaticRings = settings.getBoolean(CFG_NUM_HETERO_AROMATIC_RINGS);
	    m_totalCharge = settings.getBoolean(CFG_TOTAL_CHARGE);
	    m_numAromaticRings = settings.getBoolean(CFG_NUM_AROMATIC_RINGS);
	    m_numResidues = settings.getBoolean(CFG_NUM_RESIDUES);
	    m_numNegativeAtoms = settings.getBoolean(CFG_NUM_NEGATIVE_ATOMS);
	    m_allProps = settings.getBoolean(CFG_ALL_PROPS);
			
		try {
	        // These keys are not written by saveSettingsTo. When the first one is missing, the
	        // rest of this block is skipped, and the view text and status stay as they are.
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
		} catch(InvalidSettingsException ise) {
			
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		

		// Mirrors the load: the version only drives logging, and the column and output-mode keys
		// may be absent.
		String loadedVersionString = "";
        try {
        	loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
        }
        // log when the loaded version is missing or differs
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0)  {
            	logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            } else {
            	if (!currentVersionString.equals(loadedVersionString)) {
            		logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
            	}
            }
        } catch (Exception ex) {
        	//ignore
        }
		 

		try {
			settings.getString(CFG_COLUMN_NAME);
				} catch (Exception ex) {
			}
		try {
			settings.getBoolean(CFG_OUTPUT_INCLUDE);
		} catch(InvalidSettingsException ise) {
			//do nothing
		}
		try {
			settings.getBoolean(CFG_OUTPUT_UPDATE);
		} catch(InvalidSettingsException ise) {
			//do nothing
		}
		try {
			settings.getBoolean(CFG_OUTPUT_NOTHING);
		} catch(InvalidSettingsException ise) {
			//do nothing
		}
		// Only the property switches and all_props are required. Any missing key fails validation
		// here.
		settings.getBoolean(CFG_NUM_MOLECULE);
		settings.getBoolean(CFG_NUM_ROTABLE_BONDS);
		settings.getBoolean(CFG_MOLECULAR_FORMULA);
		settings.getBoolean(CFG_PERCENT_STRAND);
		settings.getBoolean(CFG_PERCENT_LOOP);
		settings.getBoolean(CFG_NUM_RINGS);
		settings.getBoolean(CFG_NUM_ATOMS);
		settings.getBoolean(CFG_MOLECULAR_WEIGHT);
		settings.getBoolean(CFG_NUM_POSITIVE_ATOMS);
		settings.getBoolean(CFG_NUM_ALIPHATIC_RINGS);
		settings.getBoolean(CFG_NUM_HEAVY_ATOMS);
		settings.getBoolean(CFG_NUM_CHIRAL_CENTERS);
		settings.getBoolean(CFG_PERCENT_HELIX);
		settings.getBoolean(CFG_NUM_HETERO_AROMATIC_RINGS);
		settings.getBoolean(CFG_TOTAL_CHARGE);
		settings.getBoolean(CFG_NUM_AROMATIC_RINGS);
		settings.getBoolean(CFG_NUM_RESIDUES);
		settings.getBoolean(CFG_NUM_NEGATIVE_ATOMS);
		settings.getBoolean(CFG_ALL_PROPS);
		
				
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		 // Restores status and view text saved by saveInternals. Without the internal file nothing
		 // is restored.
		 try {
	            File f = new File(nodeInternDir, "internalData.xml");
	            if (!f.exists()) {
	                return;
	            }
	            FileInputStream fis = new FileInputStream(f);
	            NodeSettingsRO config = NodeSettings.loadFromXML(fis);
	            fis.close();
        	    // A missing status key is turned into an IOException whose cause is the original
        	    // exception.
        	    m_status = config.getString("status_setting");
        	    m_isRunning = config.getBoolean("isrunning_setting");
		        m_isCanceled = config.getBoolean("iscanceled_setting");
		        m_isComplete = config.getBoolean("iscomplete_setting");
		        m_isError = config.getBoolean("iserror_setting");
	            for (int viewNum = 0; viewNum < 1; viewNum++) {
	            	// A damaged or missing view entry is skipped, and the remaining views are
	            	// still read.
	            	try {
		                Config subConfig = config.getConfig("view_" + viewNum);
	                    viewText[viewNum] = subConfig.getString("view");
	                    beforeViewText[viewNum] = subConfig.getString("bview");
	                    afterViewText[viewNum] = subConfig.getString("aview");
	                    viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
	            	} catch (Exception ex) {
	                }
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
		// Saves the status flags and, for each view, its text, its before and after text and the
		// HTML flag. Null strings are stored as empty, so loadInternals always finds the keys.
		Config config = new NodeSettings("CalculateProperties_internal");
        config.addString("status_setting", m_status);
	    config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);        
        for (int viewNum = 0; viewNum < 1; viewNum++) {            
            Config subConfig = config.addConfig("view_" + viewNum);
            if (viewText[viewNum] != null) {
            	// Form-feed characters are stripped from the view text before it is written, and
            	// the stripped text is also kept in the field.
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
	}
	
	/**
	 * Builds the comma-separated value for -p in a fixed order, putting a comma before every name
	 * after the first. For example, with only m_numAtoms and m_molecularWeight on, the result is
	 * "Num_atoms,Molecular_weight". With every switch off, the result is empty and execute adds no
	 * -p option.
	 */
	private String getPropString() 
	{
		String m_props = "";
		if (m_numMolecules) m_props += "Num_molecules";
		if (m_numRotableBonds) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Num_rotatable_bonds";
		}
		if (m_MolecularForumula) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Molecular_formula";
		}
		if (m_percentStrand) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Percent_strand";
		}
		if (m_percentLoop) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Percent_loop";
		}
		if (m_numRings) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Num_rings";
		}
		if (m_numAtoms) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Num_atoms";
		}
		if (m_molecularWeight) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Molecular_weight";
		}
		if (m_numPositiveAtoms) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Num_positive_atoms";
		}
		if (m_numAliphaticRings) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Num_aliphatic_rings";
		}
		if (m_numHeavyAtoms) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Num_heavy_atoms";
		}
		if (m_numChiralCenters) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Num_chiral_centers";
		}
		if (m_percentHelix) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Percent_helix";
		}
		if (m_numHeteroAromaticRings) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Num_heteroaromatic_rings";
		}
		if (m_totalCharge) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Total_charge";
		}
		if (m_numAromaticRings) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Num_aromatic_rings";
		}
		if (m_numResidues) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Num_residues";
		}
		if (m_numNegativeAtoms) {
			if(!m_props.equals("")) {
				m_props += ",";
			}
			m_props += "Num_negative_atoms";
		}
		
		return m_props;
	}
	
}
