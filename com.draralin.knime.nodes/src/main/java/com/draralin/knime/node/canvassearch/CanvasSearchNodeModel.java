/*
 * Runs the canvasSearch executable on two input tables and turns its two output files into the
 * node's two output tables. execute writes the structure column of the second table (molecules, -i
 * flag) and of the first table (queries, -q flag) to temporary files, builds one command line,
 * starts the process on one thread and a view-updating loop on another, and joins both. It then
 * checks the output files, lays out each table's columns and reads each file, optionally merging a
 * record with the input row carrying its key. configure repeats the layout from specs, and the
 * settings and internals methods persist options, status and the single view's text.
 */
package com.draralin.knime.node.canvassearch;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.ByteCountingStream;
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
import java.util.Map;
import java.util.Vector;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.SdfCell;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesCell;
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
import org.knime.core.data.container.CloseableRowIterator;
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
import org.knime.core.node.workflow.FlowVariable;

/*
 * Node model that runs canvasSearch with the queries of the first input table
 * against the molecules of the second input table and returns the matches and
 * the non-matches as two tables.
 */
public class CanvasSearchNodeModel extends SchroNodeModel {
	
	/**
	 * Set to this in the constructor; the anonymous Thread subclasses in execute use it because
	 * this inside them names the thread, not the model.
	 */
	CanvasSearchNodeModel thisObj = null;
	/**
	 * Passed to NodeUtils.parseCmdForFlowVariables as the node name when the command line is
	 * finished.
	 */
	static String nodeName = "CanvasSearch";
	
	
	/**
	 * Formats the current time with the pattern HH:mm:ss MM.dd.yyyy for the log line that
	 * announces the command; if that formatting throws, it falls back to the platform's
	 * short-date, long-time format.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			/* RIGHT NOW */
			Calendar cal = Calendar.getInstance();
			return sdf.format(cal.getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(
					Calendar.getInstance().getTime());
		}
	}
	
	
	/**
	 * Holds the running process once the exec thread has started it; the cleanup at the end of
	 * execute and on cancel closes procs[0]'s output stream, and the view helpers receive the
	 * array too.
	 */
	Process procs[] = new Process[1];	
	/**
	 * These flags choose how the command is wrapped on Windows: useWinRun, then useWinNothing,
	 * then useWinSh are tested in that order and the first true one wins. With the values set here
	 * all three are false, so the command goes through run.bat.
	 */
	boolean useWinRun[] = new boolean[1];
	boolean useWinSh[] = new boolean[1];
	boolean useWinNothing[] = new boolean[1];
	{
		useWinSh[0]=false;
		useWinNothing[0]=false;
	}
	/**
	 * Passed to every MAEFileUtils view helper; set true in the initializer below and never
	 * changed in this class.
	 */
	boolean executableHasViewThatReadsFromStream[] = new boolean[1];
	{
		executableHasViewThatReadsFromStream[0] = true;
	}
	
	/**
	 * Per-view stream settings with one slot for the single view; execute sets slot 0 before the
	 * threads start. The add-to-view arrays have length zero, so every loop over them does
	 * nothing.
	 */
	int viewStreamFromExec[] = new int[1]; // for views
	int addToViewStreamFromExec[] = new int[0]; // for add to views
	int viewStream[] = new int[1]; // for views
	int addToViewStream[] = new int[0]; // for add to views
	int addToViewStreamViewNumber[] = new int[0]; // for add to views
	boolean viewIsStream[] = new boolean[1]; // for views
	boolean addToViewIsStream[] = new boolean[0]; // for add to views
	
	/**
	 * Reset to null at the start of execute and handed to the view helpers, which own what is
	 * stored in them.
	 */
	File viewFiles[] = new File[1]; // for views
	File addToViewFiles[] = new File[0]; // for add to views
	
	/** clearProc
	 *  
	 * Clears the specified process and its input files/streams, and notifies
	 * the views if needed.
	 * 
	 * @param procNum       The 0-indexed process index to clean up
	 */
	public void clearProc(int procNum) {
		
		// Delegates to MAEFileUtils.clearProc with all view and stream arrays of this model; only
		// when it reports true are the views told to refresh.
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, 
				addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, 
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
		
		if(shouldNotify) {
			notifyViews(thisObj);
		}
		
	}
	
	
	/** reloadProc
	 *  
	 * Attempts to reload the saved text for the specified process.
	 * 
	 * @param procNum       The 0-indexed process index to reload
	 */
	public void reloadProc(int procNum) {
		
		// Hands all view, stream and process arrays to MAEFileUtils.reloadProc for the given
		// index; unlike clearProc, no view is notified here.
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, 
				viewStream, addToViewStream, addToViewFilesIS, 
				addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles, 
				executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
		
	}
	

	/**
	 * Closes the open output readers and view streams and, when "delete.temp" is set, removes
	 * the temporary files of this execution.
	 */
	private void clearOnCancel(Vector<Reader> readers, Vector<File> files, File tmpDir) {
		// Readers and view streams are closed first so that the files they read can then be
		// deleted.
		MAEFileUtils.clearReaders(readers);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		// Deletion depends on the delete.temp preference; with it off, every temporary file stays
		// in tmpDir. Files are removed both by the name prefix of the two input files and from the
		// list collected during execute.
		if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName1, "."), tmpDir);
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName2, "."), tmpDir);
			MAEFileUtils.clearFiles(files);
		}
	}

	/**
	 * Each CFG_ key names a setting written by saveSettingsTo and read by
	 * loadValidatedSettingsFrom, and the m_ field next to it holds the value. The m_fn_ fields are
	 * not settings; they hold the temporary file names made in execute.
	 */
	static String CFG_COLUMN_NAME_1 = "column_name_1";
	/**
	 * Name of the structure column in the second input table, written to the file passed with an
	 * -i flag.
	 */
	String m_columnName1;
	String m_fn_columnName1;
	
	/**
	 * Column of the second input table holding titles; execute uses it only when that table's
	 * structure column holds SMILES, and configure requires it then.
	 */
	static String CFG_TITLE_COLUMN_NAME = "title_column_name";
	String m_titleColumnName;
	String m_fn_titleColumnName;
	
	/**
	 * Name of the structure column in the first input table, written to the query file passed with
	 * a -q flag.
	 */
	static String CFG_COLUMN_NAME_2 = "column_name_2";
	String m_columnName2;
	String m_fn_columnName2;
	
	
	/**
	 * Include mode: input columns of the second table are copied next to the output columns,
	 * clashing names get the suffix _input.
	 */
	static String CFG_OUTPUT_INCLUDE = "output_include";
	boolean m_outputInclude;

	
	/**
	 * Update mode: like include, but an input column whose name equals an output column is
	 * replaced in place. When none of the three modes is true, execute and configure both switch
	 * this one on.
	 */
	static String CFG_OUTPUT_UPDATE = "output_update";
	boolean m_outputUpdate;



	static String CFG_OUTPUT_NOTHING = "output_nothing";
	boolean m_outputJustOutput;
	
	/**
	 * Text of the minimum-match count; blank means no -require option, otherwise it must parse as
	 * a non-negative int or execute throws.
	 */
	static String CFG_REQUIRE_MATCHES = "require_matches";
	public String m_requireMatches;

	/**
	 * "Maestro", "Sd" or "Smiles", choosing the first output's format flag, file extension and
	 * result columns; any other text selects none of them.
	 */
	static String CFG_MATCH_OUTPUT_TYPE = "match_output_type";
	String m_matchOutputType;

	/**
	 * Same choice for the second output file, which the executable receives with the flags
	 * suffixed by 2.
	 */
	static String CFG_NON_MATCH_OUTPUT_TYPE = "non_match_output_type";
	String m_nonMatchOutputType;
	
	/**
     * The logger instance.
     */
    public static NodeLogger logger = NodeLogger.getLogger(CanvasSearchNodeModel.class);
    
    /**
     * Passed with viewText to MAEFileUtils.logViewsOnError whenever an execution fails; the
     * constructor sets every slot false.
     */
    public boolean viewShouldLogOnError[];
    
    /**
     * viewText is the text of view i, shown between beforeViewText and afterViewText; all four
     * arrays are written by saveInternals and read back by loadInternals.
     */
    public boolean viewTextIsHTML[];
	public String beforeViewText[];
		
	public String viewText[];
	public String afterViewText[];
	/**
	 * Set at the end of a successful execute only.
	 */
	public long m_endOfExecutionTime; // milliseconds since January 1, 1970, 00:00:00 GMT
	
	/**
	 * Streams opened for the views and for the process output; closeAllViewInputStreams closes
	 * them at the end of execute, on cancel and on error.
	 */
	public InputStream viewFilesIS[];
	public InputStream viewFilesIS2[];
	public InputStream addToViewFilesIS[];
	public InputStream addToViewFilesIS2[];
	public InputStream execISout[];
	public InputStream execISerr[];
	
	/**
	 * The view-updating thread of the current run, or null when none runs; execute joins it before
	 * reading the results.
	 */
	Thread m_thread[]; 
	/**
	 * Cleared before the view thread starts and again after both threads are joined.
	 */
	public Process m_procArr[]; // the process of the executable once it has finished
	
	/**
     * Constructor for the node model.
     */
    protected CanvasSearchNodeModel() {
    
        super(2, 2);
        
        m_columnName1 = "";
        m_fn_columnName1 = "";
        m_titleColumnName = "";
        m_fn_titleColumnName = "";
        m_columnName2 = "";
        m_fn_columnName2 = "";
        m_outputInclude = false;
        m_outputUpdate = true;
        m_outputJustOutput = false;
        m_requireMatches = "";
        m_matchOutputType = "Smiles";
        m_nonMatchOutputType = "Smiles";

        // All per-view arrays have length one, matching the single view; every loop over them in
        // this class runs for i < 1.
        viewShouldLogOnError = new boolean[1];
        viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		m_endOfExecutionTime = 0;

		for(int i=0;i<1;i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}
		
		// The add-to-view stream arrays are empty, matching the empty add-to-view arrays declared
		// above.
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
     */
   
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
    	
        // Maps a structure column name to the index of its title column, one map per file: [0] for
        // the molecule file and [1] for the query file. Each map is passed to
        // writeTypeToFileFromColumn when its file is written.
        HashMap smilesColToMolCol[] = new HashMap[2];
		for(int i=0;i<2;i++)
        	smilesColToMolCol[i] = new HashMap();
        
        String newline = MAEFileUtils.newline;
		
		// Empties the job id list left by an earlier execute.
		allJobIdsToWaitFor.removeAllElements();
		
		// Every temporary file and reader opened during the run is recorded here so the cancel,
		// error and final cleanup can close and delete them together.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();
		
		// Execution stops before any file is written when DraralinUIPlugin reports no license.
		if(!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}
		
		
		// temporary directory from the Draralin preferences, all files for the executable are written there
		String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirF = new File(tmpDirStrF);
		// Fails before anything is written if the temp.dir preference does not name an existing
		// directory.
		if(!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		
		// View texts from the last run are cleared so the views start empty.
		for(int i=0;i<1;i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
		}
		
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		// Without the DRARALIN environment variable the node marks itself as errored and refreshes
		// the views before throwing, so the views show the error state.
		if(draralinVarTMP==null) {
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
		
		
		// True when either table has zero rows; the output checks are then skipped, no output file
		// is opened, and both read loops end at once with empty tables.
		boolean m_emptyTable=false;
		if(inData[0].getRowCount() == 0 || inData[1].getRowCount() == 0)
			m_emptyTable = true;
		
		// Same default as in configure: with no output mode chosen, update mode is switched on and
		// stays on in the stored setting.
		if(!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
			m_outputUpdate = true;
		}
		
		final boolean m_onlyIncludeInput = m_outputInclude;
		final boolean m_replaceColumn = m_outputUpdate;
		
		// True only when m_columnName1 exists in the second table and holds SMILES; then the title
		// column's index is stored so the writer can pair each SMILES with its title. A missing
		// title column leaves the map empty.
		boolean m_input1IsSmiles = inData == null || inData[1] == null ? false : (inData[1].getDataTableSpec().getColumnSpec(thisObj.m_columnName1)==null ? false : (inData[1].getDataTableSpec().getColumnSpec(thisObj.m_columnName1).getType().isCompatible(SmilesValue.class)));
		if(m_input1IsSmiles) {
			int colIndx = inData[1].getDataTableSpec().findColumnIndex(thisObj.m_titleColumnName);
			if(colIndx >= 0) {
				smilesColToMolCol[0].put(thisObj.m_columnName1, new Integer( colIndx ));
			}
		}
		// The query column gets -1 as its title index.
		smilesColToMolCol[1].put(m_columnName2, new Integer(-1));
		
		
		// The query column's type selects the -q flag and file extension; m_columnName2 must name
		// a column of the first table, since its type is read without a null check. With no
		// matching type both stay empty.
		DataType input2Type = inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName2).getType();
		String qprefix = "";
		String ext2 = "";
		if(input2Type.isCompatible(SmilesValue.class)) {
			qprefix = "-qsmi";
			ext2 = ".smi";
		} else if(input2Type.isCompatible(SdfValue.class)) {
			qprefix = "-qsd";
			ext2 = ".sdf";
		} else if(input2Type.isCompatible(MaestroValue.class)) {
			qprefix = "-qmae";
			ext2 = ".mae";
		}
		final String m_qprefix = qprefix;
		final String m_ext2 = ext2;		
		
		
		// Any non-blank text asks for -require; a null or blank value omits the option.
		final boolean m_shouldRequireMatches = m_requireMatches == null ? false : ( m_requireMatches.trim().length() > 0 ? true : false );
		final boolean m_true = true;
		
		
		String output1Prefix = "";
		String output1Ext = "";
		String output2Prefix = "";
		String output2Ext = "";
		boolean output1MAE = false;
		boolean output1SD = false;
		boolean output1SMI = false;
		boolean output2MAE = false;
		boolean output2SD = false;
		boolean output2SMI = false;
		
		// Each output type picks the executable's flag, the file extension and one of three
		// booleans, and the second output uses the same flags with a 2 suffix. For example "Sd"
		// for the first output and "Smiles" for the second give -osd with .sdf and -osmi2 with
		// .smi.
		if(m_matchOutputType.equals("Maestro")) {
			output1Prefix = "-omae";
			output1Ext = ".mae";
			output1MAE = true;
		} else if(m_matchOutputType.equals("Sd")) {
			output1Prefix = "-osd";
			output1Ext = ".sdf";
			output1SD = true;
		} else if(m_matchOutputType.equals("Smiles")) {
			output1Prefix = "-osmi";
			output1Ext = ".smi";
			output1SMI = true;
		} 
		
		if(m_nonMatchOutputType.equals("Maestro")) {
			output2Prefix = "-omae2";
			output2Ext = ".mae";
			output2MAE = true;
		} else if(m_nonMatchOutputType.equals("Sd")) {
			output2Prefix = "-osd2";
			output2Ext = ".sdf";
			output2SD = true;
		} else if(m_nonMatchOutputType.equals("Smiles")) {
			output2Prefix = "-osmi2";
			output2Ext = ".smi";
			output2SMI = true;
		} 
		
		final String m_output1Prefix = output1Prefix;
		final String m_output1Ext = output1Ext;
		final String m_output2Prefix = output2Prefix;
		final String m_output2Ext = output2Ext;
		final boolean m_output1MAE = output1MAE;
		final boolean m_output1SD = output1SD;
		final boolean m_output1SMI = output1SMI;
		final boolean m_output2MAE = output2MAE;
		final boolean m_output2SD = output2SD;
		final boolean m_output2SMI = output2SMI;
		
		
		// createTempFile reserves a unique name in tmpDir, and the file is deleted at once so that
		// its existence after the run shows whether the executable wrote it. Only the bare names
		// go on the command line, and tmpDir is given as the process's directory.
		final File m_output1FileName_FILE = File.createTempFile("CanvasSearch_out_" , output1Ext , tmpDirF);
		final File m_output2FileName_FILE = File.createTempFile("CanvasSearch_out_" , output2Ext , tmpDirF);
		m_output1FileName_FILE.delete();
		m_output2FileName_FILE.delete();
		allTempFiles.add(m_output1FileName_FILE);
		allTempFiles.add(m_output2FileName_FILE);
		
		final String m_output1FileName = m_output1FileName_FILE.getName();
		final String m_output2FileName = m_output2FileName_FILE.getName();
		
		final String tmpDirStr = tmpDirStrF;
		final File tmpDir = tmpDirF;
		this.m_exec = exec;
		
		
		// One-element final arrays let the anonymous threads read and write values of this method;
		// cmdlines[0] holds the whole command as one string.
		final String cmdlines[] = new String[1];

		// Index 0 tracks the first output and index 1 the second. hasAllErrors starts true and
		// turns false at the first row added without a line error.
		final boolean hasErrors[] = new boolean[2];
		final boolean hasAllErrors[] = new boolean[2];
		final boolean hasErrorsForLine[] = new boolean[2];

		for(int i=0;i<2;i++)
		{
			hasErrors[i]=false;
			hasAllErrors[i]=true;
			hasErrorsForLine[i]=false;
		}
        
		
		// Clears the process and view bookkeeping left from a previous run before new values are
		// set.
		for(int p=0;p<procs.length;p++)
			procs[p] = null;
    	for(int v=0;v<viewFiles.length;v++) {
    		viewStreamFromExec[v]=0;
        	viewStream[v]=0;
        	viewIsStream[v]=false;
        	viewFiles[v]=null;
    	}
    	for(int v=0;v<addToViewFiles.length;v++) {
    		addToViewStreamFromExec[v]=0;
    		addToViewStream[v]=0;
    		addToViewStreamViewNumber[v] = 0;
    		addToViewFiles[v]=null;
    		addToViewIsStream[v]=false;
    	}
		
		
		String backend = MAEFileUtils.DRARALIN_UTILITIES + "canvasSearch";
		
		// -no2DCoord is passed on every run; input, query, require and output options are appended
		// below.
		cmdlines[0] = backend + " -no2DCoord ";
		int columnIndex1;
		String columnName1Tmp = "";
		String columnName1Prefix = "";
		String columnName1Postfix = "";
		HashMap<String, String> keyToTitle1 = null;
		{
			// If m_columnName1 is not found in the second table, its column 0 is written instead.
			columnIndex1 = inData[1].getDataTableSpec().findColumnIndex(thisObj.m_columnName1);
			if(columnIndex1 < 0) columnIndex1 = 0;
			final int columnName1Index = columnIndex1;
			DataType inputDataType = inData[1].getDataTableSpec().getColumnSpec(columnIndex1).getType();
			// The input type picks the -i flag and extension: Maestro, SMILES, SD, fingerprint,
			// matrix, Mol2 or PDB, tested in that order so the first compatible type wins. With
			// none, flag and extension stay empty.
			if(inputDataType.isCompatible(MaestroValue.class)) {
				columnName1Prefix = "-imae";
				columnName1Postfix = ".mae";
			} else if(inputDataType.isCompatible(SmilesValue.class)) {
				columnName1Prefix = "-ismi";
				columnName1Postfix = ".smi";
			} else if(inputDataType.isCompatible(SdfValue.class)) {
				columnName1Prefix = "-isd";
				columnName1Postfix = ".sd";
			} else if(inputDataType.isCompatible(FingerPrintValue.class)) {
				columnName1Prefix = "-ifp";
				columnName1Postfix = ".fp";
			} else if(inputDataType.isCompatible(CanvasMatrixValue.class)) {
				columnName1Prefix = "-im";
				columnName1Postfix = ".mat";
			} else if(inputDataType.isCompatible(Mol2Value.class)) {
				columnName1Prefix = "-imol2";
				columnName1Postfix = ".mol2";
			} else if(inputDataType.isCompatible(PdbValue.class)) {
				columnName1Prefix = "-ipdb";
				columnName1Postfix = ".pdb";
			}
			

			File columnName1File = null;
			
			// The input file is marked for deletion when the JVM exits, besides being listed for
			// the node's own cleanup.
			columnName1File = File.createTempFile("CanvasSearch_in_" , columnName1Postfix , tmpDir);
			columnName1File.deleteOnExit();
			allTempFiles.add(columnName1File);
			columnName1Tmp = columnName1File.getName();
			
			
			long prevTime_columnName1 = System.currentTimeMillis();
			logger.info("Preparing input file '" + (columnName1File.getAbsolutePath()) + "'");
			// keyToTitle1 is handed to the writer with the flag true and is read later to turn
			// keys found in the output back into titles; the query file gets a null map and false.
			keyToTitle1 = new HashMap<String, String>();
			MAEFileUtils.writeTypeToFileFromColumn(columnName1File, inData[1], columnIndex1, keyToTitle1, true, m_exec, smilesColToMolCol[0], m_columnName1);
			logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevTime_columnName1)/1000.0) + " seconds");
			
			
			// fall back to a random name if the temporary file has no name
			if(columnName1Tmp.trim().length()==0) {
				columnName1Tmp = "CanvasSearch_in_" + (MAEFileUtils.randomAsciiString(5)) + columnName1Postfix;
			}
			
			
			// Also used after the run as the prefix source for deleting files that belong to this
			// input.
			m_fn_columnName1 = columnName1Tmp;

			
		}
		
		int columnIndex2;
		File columnName2File = null;
		
		{
			// As for the molecule column, an unknown query column name falls back to column 0 for
			// writing, though the query type above was read by name.
			columnIndex2 = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName2);
			if(columnIndex2 < 0) columnIndex2 = 0;
			final int columnName2Index = columnIndex2;
			
			// The extension comes from the query type chosen above, so the file ends in .smi, .sdf
			// or .mae, or has none.
			columnName2File = File.createTempFile("CanvasSearch_in_" , "" + m_ext2 , tmpDir);
			columnName2File.deleteOnExit();
			allTempFiles.add(columnName2File);
			
			m_fn_columnName2 = columnName2File == null ? "" : columnName2File.getName();
			
			long prevTimeColumnName2 = System.currentTimeMillis();
			
			HashMap<String, String> keyToTitle2 = null;
			
			logger.info("Preparing input file '" + (columnName2File.getAbsolutePath()) + "'");
			MAEFileUtils.writeTypeToFileFromColumn(columnName2File, inData[0], columnIndex2, keyToTitle2, false, m_exec, smilesColToMolCol[1], m_columnName2);
			logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevTimeColumnName2)/1000.0) + " seconds");
			
		}
		
		
		// Appends the input and query options. For SMILES molecules, SD queries, -require 2, and
		// SMILES and SD outputs the command reads: backend -no2DCoord -ismi in1.smi -qsd in2.sdf
		// -require 2 -osmi out1.smi -osd2 out2.sdf, with extra spaces between options that the
		// trim below removes only at the ends.
		cmdlines[0] += " " + columnName1Prefix + " " + m_fn_columnName1;
		cmdlines[0] += " " + m_qprefix  + " " + m_fn_columnName2;
		
		
		if(m_shouldRequireMatches) {
			int requireMatches;
			try {
				// A value such as " 3 " parses as 3 after trim and adds -require 3; text that is
				// not an int, or a negative number, stops execute with InvalidSettingsException.
				requireMatches = Integer.parseInt(m_requireMatches.trim());
			} catch (NumberFormatException ex) {
				throw new InvalidSettingsException("Minimum number of matches that must be satisfied parameter not set properly, string='" + m_requireMatches + "'");
			}
			if(requireMatches < 0) {
				throw new InvalidSettingsException("Minimum number of matches that must be satisfied parameter not set properly, string='" + m_requireMatches + "'");
			}
			cmdlines[0] += " -require " + requireMatches + " ";
		} else {
			cmdlines[0] += " ";
		}
		
		
		cmdlines[0] += " " + m_output1Prefix + " " + m_output1FileName;
		cmdlines[0] += " " + m_output2Prefix + " " + m_output2FileName;
		

		final String flowVariablePrefix = "CanvasSearch";
		Map<String, FlowVariable> flow_variable_map = getAvailableFlowVariables();
		boolean options_from_col[] = new boolean[1];
		// The trimmed command is passed with the node's available flow variables and the prefix
		// CanvasSearch to NodeUtils.parseCmdForFlowVariables, and its result replaces the command;
		// only this final string is run.
		cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, null, null, -1, tmpDir, "", options_from_col, cmdlines[0].trim(), flowVariablePrefix, logger, nodeName, true, " ");

		
		final BufferedDataTable[] finData = inData;
		
							
		// An IOException is kept and rethrown by execute after the threads end; an interrupt is
		// only printed. m_procArr[0] is set only after a normal, uncancelled finish.
		final IOException[] execError = new IOException[1];
		// Runs the process and blocks in waitFor; execute joins this thread, so every later step
		// sees the process finished or failed.
		Thread execThread = new Thread() {
			
        	public void run() {
		         try {
		            Process proc = null;
				   
		            int m_rowNumber=1;
					long prevTime = System.currentTimeMillis();
					logger.info(thisObj.getDateString() + ": Running cmdline[0]='=" + cmdlines[0] + "'");
					
					// The command stays one string and is wrapped only on Windows; each of the
					// four cases below leaves a one-element array.
					String execArr[] = new String[]{ cmdlines[0] };
					
					if(MAEFileUtils.isWindows) {
						
						if(thisObj.useWinRun[0]) {
							
							// Drops everything up to and including the first "run " so winrun.bat
							// receives only the rest; for example "x run canvasSearch -ismi a.smi"
							// becomes "canvasSearch -ismi a.smi".
							if(execArr[execArr.length - 1].indexOf("run ") >= 0) {
								execArr[execArr.length - 1] = execArr[execArr.length - 1].substring(execArr[execArr.length - 1].indexOf("run ") + 4);
							}
							
							// The helper scripts are loaded into the script temp location if
							// absent, and the wrapper path, built from DRARALIN_KNIME_SCRIPTS,
							// goes in single quotes ahead of the command.
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
							
							execArr = new String[]{ "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " + execArr[execArr.length - 1]};
						} else if(thisObj.useWinNothing[0]) {
							
							execArr[execArr.length - 1] = execArr[execArr.length - 1];
							
							execArr = new String[]{ execArr[execArr.length - 1] };
						} else if(thisObj.useWinSh[0]) {
							
							// The converted command is written to a temporary .sh file, recorded
							// for cleanup, and run as sh "<path>".
							File inFile = File.createTempFile("ChemExternalTool_in_sh_" , ".sh" , tmpDir);
							allTempFiles.add(inFile);
							
							FileWriter fw = new FileWriter(inFile);
							fw.write(MAEFileUtils.convertFileName(execArr[execArr.length - 1]));
							fw.close();
							
							execArr[execArr.length - 1] = "sh \"" + inFile.getAbsolutePath() + "\"";
						} else {
							// Default Windows case: file names in the command are converted by
							// MAEFileUtils.convertFileName and the result is passed to run.bat.
							execArr[execArr.length - 1] = MAEFileUtils.convertFileName(execArr[execArr.length - 1]);

							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
														

							execArr = new String[]{ "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArr[execArr.length - 1]};
						}
						
						logger.info("WINDOWS: '" + execArr[execArr.length - 1] + "'");
						
					}
					
					
					// A one-element array goes to MAEFileUtils.exec with tmpDir; a longer array
					// would go to Runtime.exec with tmpDir as working directory.
					if(execArr.length == 1) {
						proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
					} else {
						proc = Runtime.getRuntime().exec(execArr ,null, tmpDir);
						
					}
				    
					// Published in procs before waiting so the view thread and the cleanup can
					// reach the running process.
					procs[0] = proc;
					
					proc.waitFor();
					
					// After a cancel the thread returns before m_procArr[0] is set, so it stays
					// null.
					if(m_isCanceled) {
						return;
					}
					
					logger.info("Completed time " + ((System.currentTimeMillis() - prevTime)/1000.0) + " seconds");
					
					m_procArr[0]=proc;
					
				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
		         
		 	}
		};
		
		
		// the first view shows the error stream of the executable
		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;
		for(int i=0;i<1;i++) {
			viewText[i] = "";
		}
		for(int i=0;i<1;i++) {
			viewFilesIS[i] = null;
			viewFilesIS2[i] = null;
		}
		for(int i=0;i<0;i++) {
			addToViewFilesIS[i] = null;
			addToViewFilesIS2[i] = null;
		}
		
		// Marks the node as running and refreshes the views before the threads start.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(thisObj);
		
		execThread.start();
    	// The view thread gets the stop flag, its own slot in m_thread and execThread, so it can
    	// follow the process until execThread ends.
    	m_stopThread[0] = false;
    	m_thread[0] = new Thread() {
    		
			public void run() {
				
   				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);

			}
		};
		
		m_procArr[0] = null;
		m_thread[0].start();
		
		
		// wait for execThread to finish
		try { execThread.join(); } catch (Throwable e) { }
		
		// Joins the view thread after the exec thread so view updates are done before results are
		// checked; both slots are then cleared.
		if( m_thread[0] != null ) { 
			m_thread[0].join();
		}
		m_thread[0] = null;
		m_procArr[0] = null;
		
		
		// check to see if all views are successful before continuing
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
		
		
		// if thread has been canceled, clear the system
	    if( m_isCanceled ) {
	    	// On cancel: close readers and view streams, close the process's output stream, delete
	    	// temporary files if delete.temp is set, then let beforeCanceledException run before
	    	// the Canceled exception ends execute.
	    	MAEFileUtils.clearReaders(allTempReaders); // this should clear all readers
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
	    	
	    	procs[0].getOutputStream().close();
			// this node is done, do cleanup
			if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				
				logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName1, "."), tmpDir);
				
				logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName2, ".") + "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName2, ".") , tmpDir);
			
				MAEFileUtils.clearFiles(allTempFiles);
				
			}
								
			thisObj.beforeCanceledException();  
			throw new Exception("Canceled");
	    }
	    // An IOException from starting or running the process is rethrown here after cleanup and
	    // an ERROR status.
	    if( execError[0] != null ) {
	    	clearOnCancel(allTempReaders, allTempFiles, tmpDir);
	    	setStatus(Status.ERROR);
	    	throw execError[0];
	    }
	    
	    
	    // Skipped for empty input, where no output is expected.
	    if(!m_emptyTable) {
		    
    		try {
    			
    			// Fails only when both output files are missing. The exception thrown inside this
    			// try is caught below, which sets the same error state and throws the same
    			// message, so any other failure in this check ends the same way.
    			if(!new File(tmpDir + MAEFileUtils.separator + m_output1FileName).exists() &&
    			   !new File(tmpDir + MAEFileUtils.separator + m_output2FileName).exists()) {
    				m_isComplete = false;
    				m_isCanceled = false;
    				m_isRunning = false;
    				m_isError = true;
    				m_status = "Error";

    				JobHostManager.checkScriptsVariable(logger);
					
    				if( m_thread[0] != null && m_thread[0].isAlive()) {
    					m_thread[0].join();
    				}
    				notifyViews(thisObj);
    				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    				
    				throw new Exception("Output files '" + m_output1FileName + "' and '" + m_output2FileName + "' not found");
    			}
	    		
	    	} catch (Exception ex) {
				
	    		JobHostManager.checkScriptsVariable(logger);
				
	    		m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
										

				if( m_thread[0] != null && m_thread[0].isAlive()) {
    				m_thread[0].join();
    			}
				notifyViews(thisObj);
    			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    			
    			throw new Exception("Output files '" + m_output1FileName + "' and '" + m_output2FileName + "' not found");
				
			}
	    }
	    {
			  
			  // any output?  If one output file exists, just create the other output file as empty
			  if(!new File(tmpDir + MAEFileUtils.separator + m_output1FileName).exists()) {
				  // When the first file is missing it is created empty; otherwise, when the second
				  // is missing, that one is created, so at most one file is created here.
				  File out_file1 = new File(tmpDir + MAEFileUtils.separator + m_output1FileName);
				  
				  out_file1.createNewFile();
			  } else if(!new File(tmpDir + MAEFileUtils.separator + m_output2FileName).exists()) {
				  File out_file1 = new File(tmpDir + MAEFileUtils.separator + m_output2FileName);
				  out_file1.createNewFile();
					        
			  }
				  
		}
	    
	    
		boolean redoDataTableSpec[] = new boolean[2]; // set this to true if another column is added during reading of MAE file
			
		// outputBT receives the finished tables; dataColumnSpecCreators holds each output's column
		// layout, index 0 for the first output and 1 for the second.
		BufferedDataTable outputBT[] = new BufferedDataTable[2];
		
		Vector dataColumnSpecCreators[] = new Vector[2];
		for(int i=0;i<2;i++) dataColumnSpecCreators[i]= new Vector();
		
		DataColumnSpecCreator dcsc = null;
		
		// Index of the first output's structure column in the final row layout; -1 until a type is
		// chosen.
		int output1MainPlace = -1;
		boolean finished1 = false;
		// The Maestro case checks the file again inside the same try/catch pattern as above, then
		// adds a CT column and marks the spec for rebuilding, since property columns found in the
		// file are added while reading.
		if(m_output1MAE) {
			{
    			  try {
    				  
    				  if(!m_emptyTable && !new File(tmpDir + MAEFileUtils.separator + m_output1FileName).exists()) {
    					 
    					 m_isComplete = false;
    					 m_isCanceled = false;
    					 m_isRunning = false;
    					 m_isError = true;
    					 m_status = "Error";
    					 
    					 JobHostManager.checkScriptsVariable(logger);
	    				
    					 if( m_thread[0] != null && m_thread[0].isAlive()) {
    		    				m_thread[0].join();
    		    			}
    		    			notifyViews(thisObj);
    		    			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    		    			
    					 throw new Exception("Output file '" + m_output1FileName + "' not found");
    				  }
	    			  
		    	} catch (Exception ex) {
		    		 
		    		 JobHostManager.checkScriptsVariable(logger);
		    		
		    		m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";

					if( m_thread[0] != null && m_thread[0].isAlive()) {
	    				m_thread[0].join();
	    			}
	    			notifyViews(thisObj);
	    			
	    			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	    			throw new Exception("Output file '" + m_output1FileName + "' not found");
					
				}
		    	redoDataTableSpec[0]=true;
		    	

		    	dcsc = new DataColumnSpecCreator("CT" ,  DataType.getType(MaestroCell.class));
		    	DataColumnSpecCreator output1Spec = dcsc;
		    	output1MainPlace = dataColumnSpecCreators[0].size();
				dataColumnSpecCreators[0].add(dcsc);
					
			}
			
		}
		
		int output1TitlePlace = -1;
		boolean finishedTitle1 = false;
		// SD output gives one Sdf column; SMILES output gives a Smiles column then a Title column,
		// so their places are 0 and 1 before any input columns are merged.
		if(m_output1SD) {
			output1MainPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Sdf" , DataType.getType(SdfCell.class)));
		}
		
		if(m_output1SMI) {
			output1MainPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Smiles" , DataType.getType(SmilesCell.class)));
			output1TitlePlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title" , DataType.getType(StringCell.class)));
		}
		
		// With include or update mode, the output creators are taken out and laid out with the
		// second table's columns. Example: input [ID, Smiles, Title], m_columnName1 Smiles, title
		// column Title, SMILES output: update gives [ID, Smiles, Title] with places 1 and 2;
		// include gives [ID, Smiles_input, Title_input, Smiles, Title] with places 3 and 4.
		if(m_onlyIncludeInput || m_replaceColumn) {
			DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
			DataColumnSpecCreator dcscTmp2 = null;
			
    		String name1 = dcscTmp.createSpec().getName();
    		
    		String name2 = "";
    		
    		if(m_output1SMI) {
    			dcscTmp2 = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
    			name2 = (dcscTmp2.createSpec().getName());
    		}
    		
    		int colPlaceTmp1 = -1;
    		int colPlaceTmp2 = -1; // for smiles title
    		
    		boolean replace_col1 = false;
    		boolean replace_col2 = false;
    		
    		
    		// Replacing needs update mode and an input column whose name equals the output
    		// column's name (CT, Sdf or Smiles); colPlaceTmp1 is then that column's index in the
    		// second table.
    		if(m_replaceColumn && m_columnName1.equals(name1)) {
    			replace_col1 = true;
    			colPlaceTmp1 = inData[1].getDataTableSpec().findColumnIndex(m_columnName1);
    		}
    		
    		// The Title output replaces the input title column only when the chosen title column
    		// is named Title and exists.
    		if(m_replaceColumn && m_output1SMI && m_titleColumnName.equals(name2)) {
    			colPlaceTmp2 = inData[1].getDataTableSpec().findColumnIndex(m_titleColumnName);
    			if(colPlaceTmp2 >= 0) {
	    			replace_col2 = true;
    			}
    		}
    		
    		
    		// Walks the second table's columns in order, putting an output creator at a replaced
    		// position and copying every other column; a copied column whose name clashes with an
    		// output column gets the suffix _input, so names stay unique.
    		for(int inDataVal=0;inDataVal<inData[1].getDataTableSpec().getNumColumns();inDataVal++) {
    			String oldColumnName = inData[1].getDataTableSpec().getColumnSpec(inDataVal).getName();
    			if(replace_col1 && colPlaceTmp1 == inDataVal) {
	    			dataColumnSpecCreators[0].add(dcscTmp);
    			} else if(replace_col2 && colPlaceTmp2 == inDataVal) {
    				dataColumnSpecCreators[0].add(dcscTmp2);
    			} else {
		    		DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(inData[1].getDataTableSpec().getColumnSpec(inDataVal));
    				dataColumnSpecCreators[0].add(tmpDCSP);
    				if( (oldColumnName.equals(name1) && !replace_col1 ) || (oldColumnName.equals(name2) && !replace_col2 ) ) {
    					tmpDCSP.setName(oldColumnName + "_input");
    				}
    			}
    		}
    		// Output columns not placed in the loop are appended after all input columns, and
    		// their places are taken from the list size at that moment.
    		if(!replace_col1) {
    			colPlaceTmp1 = dataColumnSpecCreators[0].size();
    			dataColumnSpecCreators[0].add(dcscTmp);
    		}
    		if(!replace_col2 && m_output1SMI) {
    			colPlaceTmp2 = dataColumnSpecCreators[0].size();
    			dataColumnSpecCreators[0].add(dcscTmp2);
    		}
    		output1MainPlace = colPlaceTmp1;
    		output1TitlePlace = colPlaceTmp2;
		}
		
		
		// The second output's columns are built from the second output type by the same steps, and
		// in include or update mode they are also merged with the second input table's columns.
		int output2MainPlace = -1;
		boolean finished2 = false;
		if(m_output2MAE) {
			{
    			  try {
    				  
    				  if(!m_emptyTable && !new File(tmpDir + MAEFileUtils.separator + m_output2FileName).exists()) {
    					 
    					 m_isComplete = false;
    					 m_isCanceled = false;
    					 m_isRunning = false;
    					 m_isError = true;
    					 m_status = "Error";
    					 
    					 JobHostManager.checkScriptsVariable(logger);
	    				
    					 if( m_thread[0] != null && m_thread[0].isAlive()) {
    		    				m_thread[0].join();
    		    			}
    		    			notifyViews(thisObj);
    		    			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    		    			
    					 throw new Exception("Output file '" + m_output2FileName + "' not found");
    				  }
				    	
	    			  
		    	} catch (Exception ex) {
		    		 
		    		 JobHostManager.checkScriptsVariable(logger);
		    		
		    		m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";

					if( m_thread[0] != null && m_thread[0].isAlive()) {
	    				m_thread[0].join();
	    			}
	    			notifyViews(thisObj);
	    			
	    			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	    			throw new Exception("Output file '" + m_output2FileName + "' not found");
					
				}
		    	redoDataTableSpec[1]=true;
		    	

		    	dcsc = new DataColumnSpecCreator("CT" ,  DataType.getType(MaestroCell.class));
		    	DataColumnSpecCreator output2Spec = dcsc;
		    	output2MainPlace = dataColumnSpecCreators[1].size();
				dataColumnSpecCreators[1].add(dcsc);
					
			}
			
		}
		
		
		int output2TitlePlace = -1;
		boolean finishedTitle2 = false;
		if(m_output2SD) {
			output2MainPlace = dataColumnSpecCreators[1].size();
			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Sdf" , DataType.getType(SdfCell.class)));
		}
		
		if(m_output2SMI) {
			output2MainPlace = dataColumnSpecCreators[1].size();
			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Smiles" , DataType.getType(SmilesCell.class)));
			output2TitlePlace = dataColumnSpecCreators[1].size();
			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Title" , DataType.getType(StringCell.class)));
		}
		
		if(m_onlyIncludeInput || m_replaceColumn) {
			DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[1].remove(0);
			DataColumnSpecCreator dcscTmp2 = null;
			
    		String name1 = dcscTmp.createSpec().getName();
    		
    		String name2 = "";
    		
    		if(m_output2SMI) {
    			dcscTmp2 = (DataColumnSpecCreator)dataColumnSpecCreators[1].remove(0);
    			name2 = (dcscTmp2.createSpec().getName());
    		}
    		
    		int colPlaceTmp1 = -1;
    		int colPlaceTmp2 = -1; // for smiles title
    		
    		boolean replace_col1 = false;
    		boolean replace_col2 = false;
    		
    		
    		if(m_replaceColumn && m_columnName1.equals(dcscTmp.createSpec().getName())) {
    			replace_col1 = true;
    			colPlaceTmp1 = inData[1].getDataTableSpec().findColumnIndex(m_columnName1);
    		}
    		
    		if(m_replaceColumn && m_output2SMI && m_titleColumnName.equals(dcscTmp2.createSpec().getName())) {
    			colPlaceTmp2 = inData[1].getDataTableSpec().findColumnIndex(m_titleColumnName);
    			if(colPlaceTmp2 >= 0) {
	    			replace_col2 = true;
    			}
    		}
    		
    		
    		for(int inDataVal=0;inDataVal<inData[1].getDataTableSpec().getNumColumns();inDataVal++) {
    			String oldColumnName = inData[1].getDataTableSpec().getColumnSpec(inDataVal).getName();
    			if(replace_col1 && colPlaceTmp1 == inDataVal) {
	    			dataColumnSpecCreators[1].add(dcscTmp);
    			} else if(replace_col2 && colPlaceTmp2 == inDataVal) {
    				dataColumnSpecCreators[1].add(dcscTmp2);
    			} else {
		    		DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(inData[1].getDataTableSpec().getColumnSpec(inDataVal));
    				dataColumnSpecCreators[1].add(tmpDCSP);
    				if( (oldColumnName.equals(name1) && !replace_col1 ) || (oldColumnName.equals(name2) && !replace_col2 ) ) {
    					tmpDCSP.setName(oldColumnName + "_input");
    				}
    			}
    		}
    		if(!replace_col1) {
    			colPlaceTmp1 = dataColumnSpecCreators[1].size();
    			dataColumnSpecCreators[1].add(dcscTmp);
    		}
    		if(!replace_col2 && m_output2SMI) {
    			colPlaceTmp2 = dataColumnSpecCreators[1].size();
    			dataColumnSpecCreators[1].add(dcscTmp2);
    		}
    		output2MainPlace = colPlaceTmp1;
    		output2TitlePlace = colPlaceTmp2;
		}
		
		
    	BufferedDataContainer bdc[] = new BufferedDataContainer[2];
    	
    	DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[2][];
    	
    	// populateDataContainers fills bdc and allColumnSpecs from the creators; both are read in
    	// the loops below, allColumnSpecs to type the SMILES tokens.
    	MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
    	
    		
    	// rowID is reset before each read loop and serves only for generated row keys.
    	int rowID=0;
    	int colID=0;
    	
    	long prevTimeOutput1 = System.currentTimeMillis();
		logger.info("Preparing output");
		
		
		BufferedReader maeReader1 = null;
		
		File maeFile1 = null;
		// Opened only for non-empty input; a failure waits for the view thread, logs the views and
		// rethrows the original exception. The reader is listed so the cleanup closes it.
		if(!m_emptyTable && m_output1MAE) {
			try {
				maeReader1=new BufferedReader(new FileReader(maeFile1 = new File(tmpDir + MAEFileUtils.separator + m_output1FileName)));
				allTempReaders.add(maeReader1);
				
			} catch (Exception ex) {
				if( m_thread[0] != null && m_thread[0].isAlive()) {
    				m_thread[0].join();
    			}
				exec.setProgress(1.0, "Error parsing input");
				
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw ex;
			}
		}
	  	Iterator maeCts1 = null;
		// The Maestro file is read through an iterator from MAEFileUtils, one structure string per
		// element; the SD file below is read the same way.
		if(m_output1MAE && maeReader1!=null)
			maeCts1 = MAEFileUtils.parseBufferReaderForCTsIterator(exec, maeReader1, maeFile1, true, true, 1, 100000);
		
		RowIterator rowIteratorForKey1 = null;
		DataRow dataRowForKey1;
		
		BufferedReader sdReader1 = null;
		
		File sdFile1 = null;
		if(!m_emptyTable && m_output1SD) {
			try {
				sdReader1=new BufferedReader(new FileReader(sdFile1 = new File(tmpDir + MAEFileUtils.separator + m_output1FileName)));
				allTempReaders.add(sdReader1);
				
			} catch (Exception ex) {
				if( m_thread[0] != null && m_thread[0].isAlive()) {
    				m_thread[0].join();
    			}
				exec.setProgress(1.0, "Error parsing input");
				
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw ex;
			}
		}
		Iterator sdCts1 = null;
		if(m_output1SD && sdReader1!=null)
			sdCts1 = MAEFileUtils.parseBufferReaderForSDFIterator(exec, sdReader1, sdFile1, true, true, 1, 100000);
		
		BufferedReader smiReader1 = null;
    	ByteCountingStream smiStream1 = null;
    	// The SMILES file is read line by line through a ByteCountingStream; a missing file fails
    	// only for non-empty input.
    	if(m_output1SMI) {
    		// Open smiles file
	        {
	        	File smiFile1 = new File(tmpDir + MAEFileUtils.separator + m_output1FileName);
	        	if(!m_emptyTable && !smiFile1.exists()) {
	        		JobHostManager.checkScriptsVariable(logger);
					
					m_isComplete = false;
	    			m_isCanceled = false;
	    			m_isRunning = false;
	    			m_isError = true;
	    			m_status = "Error";
	    			
	    			if( m_thread[0] != null && m_thread[0].isAlive()) {
	    				m_thread[0].join();
	    			}
	    			notifyViews(thisObj);
	    			
	    			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	    			throw new Exception("Output file '" + m_output1FileName + "' not found");
					
	        	}
		    	if(!m_emptyTable) {
		    		smiStream1 = new ByteCountingStream(new FileInputStream(smiFile1));
		    		smiReader1 = new BufferedReader(new InputStreamReader(smiStream1));
		    		allTempReaders.add(smiReader1);
		    	}
	        }
    	}
	    
	    // For empty input both flags start so that the first pass of the loop breaks at once,
	    // leaving the table empty.
	    boolean fileHasNext=true;
	    
	    if(m_emptyTable)
	    	fileHasNext=false;
	    
	    boolean isCan;
		
		String lastCtId1 = null;
		String lastMatchRowKey1 = null;
		
		boolean continueToNextRow1 = fileHasNext;
		boolean anyOutput1 = m_emptyTable;
		
		
		rowID=0;
		colID=0;
		
		
		String title;
		String prevTit;
		String cellStr="";
		String cellStrORIG="";
		int inDataVal;
		
		
		rowIteratorForKey1 = null;
		
		
		// Generated row keys already used in this output; a generated key is used only when a
		// record brings no key of its own.
		HashSet<String> allRowKeys1 = new HashSet<String>();
		
		if ( inData.length > 0 )
		{
			rowIteratorForKey1 = inData[1].iterator();					
		}
    	
		String matchRowKey1 = null;
		
		HashSet<String> allProps1 = new HashSet<String>();
		
		
		// Reads one record of the first output per pass and stops once the reader for the chosen
		// type reports its end.
		while (true) {
			
			if(!continueToNextRow1) { 
				if(anyOutput1) {
					
					break;
					
				} else {
    				JobHostManager.checkScriptsVariable(logger);
					
					m_isComplete = false;
    				m_isCanceled = false;
    				m_isRunning = false;
    				m_isError = true;
    				m_status = "Error";

    				if( m_thread[0] != null && m_thread[0].isAlive()) {
    					m_thread[0].join();
    				}
    				notifyViews(thisObj);
    				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    				String errorStr = "Output files not found.";
    				
					throw new Exception(errorStr);
							
				}
			}
			
			hasErrorsForLine[0] = false;
			Vector allDataCells;
			

    		 dataRowForKey1 = (rowIteratorForKey1 != null && rowIteratorForKey1.hasNext()) ? rowIteratorForKey1.next() : null;
    		
    		// next row read
    		RowKey rk = null;
    		
			// Finds an unused generated key by trying Row plus rowID. With rowID 0 and Row0 taken:
			// Row0 is tried again with rowID then 1, then Row1 with rowID then 2, and Row1 is
			// free.
			rk = new RowKey("Row" + rowID);
			while(allRowKeys1.contains(rk.toString())) {
				rk = new RowKey("Row" + rowID);
				rowID++;
			}
			
			allRowKeys1.add(rk.toString());
			
			allDataCells = new Vector();
			
			matchRowKey1 = null;
			
			
			// Maestro: one row per run of consecutive structures with the same key. lastCtId1
			// holds the structure read ahead by the previous row, so a row starts with it when set
			// and with the next iterator element otherwise; the file is done when both are used
			// up.
			if(m_output1MAE) {
				
				if(!maeCts1.hasNext() && lastCtId1 == null) {
					continueToNextRow1 = false;
	    		} else {
	    			
    		    		cellStr = "";
    		    		cellStrORIG = "";
    		    		
    		    			boolean titleIsSame=true;
    		    			
    		    			
    		    			title = "";
    		    			if(lastCtId1 != null) {
    		    				// continue with the structure read ahead in the previous row
    		    				cellStr = lastCtId1;
    		    				cellStrORIG = lastCtId1;
    		    				title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);
    		    				matchRowKey1 = lastMatchRowKey1;
    		    				
    		    				prevTit=null;
    		    				// When the key maps to a title in keyToTitle1, that title is
    		    				// written back into the structure, and a blank title becomes two
    		    				// quote marks; keys not in the map are left as they are.
    		    				if((prevTit = keyToTitle1.get(title)) != null) {
    		    					if(prevTit.trim().length()==0) {
    		    						cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, "\"\"");
    		    					} else {
    		    						cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);
    		    					}
    		    				}
    		    				lastCtId1 = null;
    		    				lastMatchRowKey1 = null;
    		    				
    		    			} else {
    		    				cellStrORIG = cellStr = (String)maeCts1.next();
    		    				title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);
    		    				matchRowKey1 = title;
    		    				
    		    				prevTit=null;
    		    				if((prevTit = keyToTitle1.get(title)) != null) {
    		    					if(prevTit.trim().length()==0) {
    		    						cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, "\"\"");
    		    					} else {
    		    						cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);
    		    					}
    		    				}
    		    			}
    		    			
    		    			// structures with the same key are joined into one cell
    		    			titleIsSame = title != null;
    		    			// Appends following structures while their key, without title
    		    			// delimiters, equals the row's key. With keys A, A, B the row joins
    		    			// both A structures, then stores B and its key as the read-ahead for
    		    			// the next row. A structure with no key ends the row and clears the
    		    			// read-ahead.
    		    			while(titleIsSame && maeCts1.hasNext()) {
    		    				String nextCellStr = (String)maeCts1.next();
    		    				String nextCellStrORIG = nextCellStr;
    		    				String nextTitle;
    		    				
    		    				prevTit=null;
    		    				nextTitle = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr);
    		    				if((prevTit = keyToTitle1.get(nextTitle)) != null) {
    		    					if(prevTit.trim().length()==0) {
    		    						nextCellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr, "\"\"");
    		    					} else {
    		    						nextCellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr, prevTit);
    		    					}
    		    				}
    		    				
    		    				if(nextTitle != null) {
    		    					if(MAEFileUtils.stripTitleDelimiter(matchRowKey1).equals(MAEFileUtils.stripTitleDelimiter(nextTitle))) {
    		    						cellStr+=nextCellStr;
    		    						lastCtId1 = null;
    		    						lastMatchRowKey1 = null;
    		    					} else {
    		    						lastCtId1 = nextCellStrORIG;
    		    						lastMatchRowKey1 = nextTitle;
    		    						titleIsSame=false;
    		    					}
    		    				} else {
    		    					lastCtId1 = null;
    		    					titleIsSame=false;
    		    					lastMatchRowKey1 = null;
    		    				}
    		    				
    		    			}
    		    			
    		    			
    		    			// the properties must be collected before the cell is added
    		                MAEFileUtils.addAllPropertiesInAllToHashSet(NodeUtils.TypeEnum.MAESTRO, cellStr.toString(), allProps1, 
    	 		                    m_exec, logger, tmpDirF, allTempFiles);
    		    					
    		    			
    		    			allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
    		    						    		    			
	    			}
				
	    			// When the Maestro records run out, the properties gathered in allProps1 are
	    			// passed once to finishPopulatingAllPropertiesMaestro for the first table's
	    			// columns at output1MainPlace.
	    			if(true && !continueToNextRow1) {
	    				
	    				if(!finished1) {
	    					MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps1, redoDataTableSpec, 0, dataColumnSpecCreators, output1MainPlace);
	    					finished1 = true;
	    				}
	    				
	    			}
			}
			

			// SD: one record per row; its key becomes the row key, and its title is restored from
			// keyToTitle1 the same way as for Maestro.
			if(m_output1SD) {
		    	if(sdCts1.hasNext()) {
		    		
    		    		cellStr = (String)sdCts1.next();
    		    		
			    			title = MAEFileUtils.getKeyStringWithType(DataType.getType(SdfCell.class), cellStr);
    		    			matchRowKey1 = title;
    		    			
    		    			
    		    			prevTit=null;
    		    			
    		    			if((prevTit = keyToTitle1.get(title)) != null) {
    		    				if(prevTit.trim().length()==0) {
    		    					cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class), cellStr, "\"\"");
    		    				} else {
    		    					cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class), cellStr, prevTit);
    		    				}
    		    			}
		    			
    		    			
    		    			allDataCells.add(MAEFileUtils.createSdfInstance(cellStr));
			    			
    		    	} else {
    		    		continueToNextRow1 = false;
    		    	}
			}
				
			
			// SMILES: one line per row, split on tabs and spaces; the first token fills the
			// structure column and the second the Title column, each typed by allColumnSpecs.
			if(m_output1SMI) {
		    	// smiles file
    			String dataLine1 = "";
    			boolean readDataLine1=false;
				try {
					dataLine1 = smiReader1.readLine();
					readDataLine1 = (dataLine1 != null);
				} catch (Exception e1) {
					readDataLine1=false;
				}
				if (!readDataLine1) {
	    			if( smiReader1!=null )
	    				try { smiReader1.close(); } catch (Exception e) { }
	    			
					continueToNextRow1=false;
					
				} else {
					ArrayList<String> tokens = NodeUtils.splitLine(dataLine1, "\t ");
                
					int numTokens = tokens.size();
    		    	int cellIndex = allDataCells.size();
    		    	int tokenIndex = 0;
                
    		    	// cellIndex starts at the number of cells already added, zero for SMILES
    		    	// output, and stops at 2, so at most two tokens are used per line; a line with
    		    	// one token gets a missing Title cell.
    		    	while( continueToNextRow1 && (cellIndex < 2)) {
    	    	    	{
    	    	    		DataColumnSpec dcs = null;
    	    	    		if(cellIndex==0) {
    	                           dcs = allColumnSpecs[0][output1MainPlace];
    	    	    		} else {
    	    	    			dcs = allColumnSpecs[0][output1TitlePlace];
    	    	    		}
    	    	            
    	    	            DataType dType = dcs.getType();
    	    	            String colName = dcs.getName();
    	                    
    			    	    if(tokenIndex<numTokens) {
    			            	String token = tokens.get(tokenIndex);
    			                        
    	                        try {
    	                        	if(token.isEmpty()) {
    	                        		allDataCells.add(DataType.getMissingCell());
    	                        	} else {
    	                                // Surrounding double quotes are stripped. If a line splits
    	                                // into CCO and "k7", the title token becomes k7, which is
    	                                // the row key, and if keyToTitle1 maps k7 to ethanol the
    	                                // Title cell holds ethanol.
    	                                token = token.replaceAll("^\"|\"$", "");
    	                                
    	                                if(colName.equals("Title")) {
    	                                	matchRowKey1 = token;
	    		        	        		
	    		        	        		// map the written key back to the original title
	    		        	        		String actualTitle = keyToTitle1.get(token);
	    		        	        		if(actualTitle != null) {
	    		        	        			token = actualTitle;
	    		        	        		}
    	                                }

    	                               	allDataCells.add(MAEFileUtils.createInstanceWithType(dType, token));
    	                           }
    	                           anyOutput1=true;
    	                        }catch (Exception ex) {
    	                        	// a '-' in a double column becomes NaN
    	                            if ((dType.isCompatible(DoubleValue.class)) && (token != null) && (token.equals("-")) )
                            		{
    	                            	allDataCells.add(new DoubleCell(Double.NaN));
                            		}
    	                            else
    	                            {
    	                        		// Any other conversion failure waits for the view thread,
    	                        		// logs the views and stops execute with the column spec in
    	                        		// the message.
    	                        		if( m_thread[0] != null && m_thread[0].isAlive()) {
    	                    				m_thread[0].join();
    	                    			}
    	                        		
	    			    	            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    	                        			throw new Exception("Error: output has incorrect format: dcs=" + dcs + " is not correct from output");
    	                            }
    	                        }
    			                    
    			     	    } else {
    			     	    	// if too few columns, adds missing data cell
    			     	    	allDataCells.add(DataType.getMissingCell());
    			     	    	
    			     	    }
    	                    
    		    	    }
    		    	    cellIndex++;
    		    	    tokenIndex++;
    		    	}
                
				}
			}
				
			
			anyOutput1=true;
			
			// merge the output cells with the matching input row
			if((m_onlyIncludeInput || m_replaceColumn) && !allDataCells.isEmpty() && matchRowKey1 != null) {
            	CloseableRowIterator ri_input = inData[1].iterator();
	            DataRow dr = null;
	            DataRow drT = null;
	            
	            while (ri_input.hasNext()) {
	                   dr = ri_input.next();
		        	   if(dr.getKey().toString().equals(matchRowKey1)) {
		        		   drT = dr;
		        		   break;
		        	   }
	            }
	            dr = drT;
	            ri_input.close();
	            
	            if(dr != null) {
	            	
			    	   DataCell dataCell = (DataCell)allDataCells.remove(0);
			    	   DataCell dataCell2 = null;
			    	   
			    	   
			    	   if(m_output1SMI)
			    		   dataCell2 = (DataCell)allDataCells.remove(0);
			    	   
			    	   
			    	   boolean addedCell1 = false;
			    	   boolean addedCell2 = false;
					   // Builds the merged row over the input columns: the output cell goes to
					   // output1MainPlace, the title to output1TitlePlace, and every other
					   // position takes the input cell; places past the last input column are
					   // appended after. With places 1 and 2, input [id7, C, t] becomes [id7,
					   // structure, title]; with places 3 and 4, [id7, C, t, structure, title].
					   for(inDataVal=0;inDataVal<inData[1].getDataTableSpec().getNumColumns();inDataVal++) {
			        	   if(inDataVal == output1MainPlace ) { 
			        		   allDataCells.add(dataCell);
			        		   addedCell1 = true;
			        	   } else if(inDataVal == output1TitlePlace) {
			        		   allDataCells.add(dataCell2);
			        		   addedCell2 = true;
			        	   }else {
			        		   allDataCells.add(dr.getCell(inDataVal));
			        	   }
			           }
					   if(!addedCell1) allDataCells.add(dataCell);
					   if(!addedCell2 && m_output1SMI) allDataCells.add(dataCell2);  
	            }
	           
			}
		
			
			isCan=false;
			// Cancellation is checked once per record; on cancel the readers and temp files are
			// cleaned up, the views show Canceled and execute throws.
			try { 
				exec.checkCanceled(); 
			}catch( CanceledExecutionException cee ) {
				isCan=true; 
			}
			if( isCan ) {
				
				clearOnCancel(allTempReaders, allTempFiles, tmpDir);
				m_isRunning = false;
    	    	m_status = "Canceled";
    			m_isCanceled = true;
    	    	notifyViews(thisObj);
    			thisObj.beforeCanceledException(); 
				throw new Exception("Canceled");
			}
		
			
			// Only records that were read are written; the pass that reaches the end of the file
			// adds no row.
			if(continueToNextRow1) {
				anyOutput1=true;
				
				
				DataCell[] dc = new DataCell[allDataCells.size()];
    			int q=0;
    			for (final Enumeration en=allDataCells.elements(); en.hasMoreElements();) {
    				dc[q] = ((DataCell)en.nextElement());
    				q++;
    			}
				// The key from the output file becomes the row key, so a merged row carries the
				// same key as the input row it was matched to; records without a key get the
				// generated Row key.
				String row_key = matchRowKey1;
				if(matchRowKey1==null) row_key = rk.toString();
    			final DataRow row = new DefaultRow(row_key , dc);
				bdc[0].addRowToTable(row);
				rowID++;
	            
	            
	            // hasErrorsForLine[0] is reset at the top of each pass; here it is folded into
	            // hasErrors and hasAllErrors for the first output.
	            if(hasErrorsForLine[0]) {
	            	hasErrors[0] = true;
	            }
				
    			
	            if(hasAllErrors[0]) {
    	            if(!hasErrorsForLine[0]) {
    	            	hasAllErrors[0] = false;
    	            }
	            }
            
			}
		}
		
		logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTimeOutput1)/1000.0) + " seconds");
		
		
		// The second output is read exactly like the first, into bdc[1] with its own readers, row
		// key set and property set; key lookups still use keyToTitle1 and merging uses the second
		// input table.
		long prevTimeOutput2 = System.currentTimeMillis();
		logger.info("Preparing output");
		
		BufferedReader maeReader2 = null;
		File maeFile2 = null;
		if(!m_emptyTable && m_output2MAE) {
			try {
				maeReader2=new BufferedReader(new FileReader(maeFile2 = new File(tmpDir + MAEFileUtils.separator + m_output2FileName)));
				allTempReaders.add(maeReader2);
				
			} catch (Exception ex) {
				if( m_thread[0] != null && m_thread[0].isAlive()) {
    				m_thread[0].join();
    			}
				exec.setProgress(1.0, "Error parsing input");
				
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw ex;
			}
		}
	  	Iterator maeCts2 = null;
		if( maeReader2!=null && m_output2MAE)
			maeCts2 = MAEFileUtils.parseBufferReaderForCTsIterator(exec, maeReader2, maeFile2, true, true, 1, 100000);
		
		RowIterator rowIteratorForKey2 = null;
		DataRow dataRowForKey2;
		
    	BufferedReader sdReader2 = null;
    	File sdFile2 = null;
    	if(!m_emptyTable && m_output2SD) {
			try {
				sdReader2=new BufferedReader(new FileReader(sdFile2 = new File(tmpDir + MAEFileUtils.separator + m_output2FileName)));
				allTempReaders.add(sdReader2);
				
			} catch (Exception ex) {
				if( m_thread[0] != null && m_thread[0].isAlive()) {
    				m_thread[0].join();
    			}
				exec.setProgress(1.0, "Error parsing input");
				
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw ex;
			}
		}
		Iterator sdCts2 = null;
		if(m_output2SD && sdReader2!=null)
			sdCts2 = MAEFileUtils.parseBufferReaderForSDFIterator(exec, sdReader2, sdFile2, true, true, 1, 100000);
		
		BufferedReader smiReader2 = null;
    	ByteCountingStream smiStream2 = null;
    	if(m_output2SMI) {
    		// Open smiles file
	        {
	        	File smiFile2 = new File(tmpDir + MAEFileUtils.separator + m_output2FileName);
	        	if(!m_emptyTable && !smiFile2.exists()) {
	        		JobHostManager.checkScriptsVariable(logger);
					
					m_isComplete = false;
	    			m_isCanceled = false;
	    			m_isRunning = false;
	    			m_isError = true;
	    			m_status = "Error";


	    			if( m_thread[0] != null && m_thread[0].isAlive()) {
	    				m_thread[0].join();
	    			}
	    			notifyViews(thisObj);
	    			
	    			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	    			throw new Exception("Output file '" + m_output2FileName + "' not found");
					
	        	}
		    	if(!m_emptyTable) {
		    		smiStream2 = new ByteCountingStream(new FileInputStream(smiFile2));
		    		smiReader2 = new BufferedReader(new InputStreamReader(smiStream2));
		    		allTempReaders.add(smiReader2);
		    	}
	        }
    	}
	    
	    fileHasNext=true;
	    
	    if(m_emptyTable)
	    	fileHasNext=false;
		
		String lastCtId2 = null;
		String lastMatchRowKey2 = null;
		
		boolean continueToNextRow2 = fileHasNext;
		boolean anyOutput2 = m_emptyTable;
		
		
		rowID=0;
		colID=0;
		
		
		cellStr="";
		cellStrORIG="";
			
		
		rowIteratorForKey2 = null;
		
		
		HashSet<String> allRowKeys2 = new HashSet<String>();
		
		if ( inData.length > 0 )
		{
			rowIteratorForKey2 = inData[1].iterator();					
		}
    	
		String matchRowKey2 = null;
		
		HashSet<String> allProps2 = new HashSet<String>();
		
		
		// Same per-record loop as for the first output, ending when the second file's reader
		// reports its end.
		while (true) {
			
			if(!continueToNextRow2) { 
				if(anyOutput2) {
					
					break;
					
				} else {
    				JobHostManager.checkScriptsVariable(logger);
					
					m_isComplete = false;
    				m_isCanceled = false;
    				m_isRunning = false;
    				m_isError = true;
    				m_status = "Error";

    				if( m_thread[0] != null && m_thread[0].isAlive()) {
    					m_thread[0].join();
    				}
    				notifyViews(thisObj);
    				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    				String errorStr = "Output files not found.";
						
					throw new Exception(errorStr);
				
				}
			}
			
			hasErrorsForLine[1] = false;
			Vector allDataCells;
			

    		 dataRowForKey2 = (rowIteratorForKey2 != null && rowIteratorForKey2.hasNext()) ? rowIteratorForKey2.next() : null;
    		
    		// next row read
    		RowKey rk = null;
    		
			rk = new RowKey("Row" + rowID);
			while(allRowKeys2.contains(rk.toString())) {
				rk = new RowKey("Row" + rowID);
				rowID++;
			}
			
			allRowKeys2.add(rk.toString());
			
			allDataCells = new Vector();
			
			matchRowKey2 = null;
			
			
			if(m_output2MAE) {
				
				if(!maeCts2.hasNext() && lastCtId2 == null) {
					continueToNextRow2 = false;
	    		} else {
	    			
    		    		cellStr = "";
    		    		cellStrORIG = "";
    		    		
    		    			boolean titleIsSame=true;
    		    			
    		    			
    		    			title = "";
    		    			if(lastCtId2 != null) {
    		    				// continue with the structure read ahead in the previous row
    		    				cellStr = lastCtId2;
    		    				cellStrORIG = lastCtId2;
    		    				title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);
    		    				matchRowKey2 = lastMatchRowKey2;
    		    				
    		    				prevTit=null;
    		    				if((prevTit = keyToTitle1.get(title)) != null) {
    		    					if(prevTit.trim().length()==0) {
    		    						cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, "\"\"");
    		    					} else {
    		    						cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);
    		    					}
    		    				}
    		    				lastCtId2 = null;
    		    				lastMatchRowKey2 = null;
    		    				
    		    			} else {
    		    				cellStrORIG = cellStr = (String)maeCts2.next();
    		    				title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);
    		    				matchRowKey2 = title;
    		    				
    		    				prevTit=null;
    		    				if((prevTit = keyToTitle1.get(title)) != null) {
    		    					if(prevTit.trim().length()==0) {
    		    						cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, "\"\"");
    		    					} else {
    		    						cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);
    		    					}
    		    				}
    		    			}
    		    			
    		    			// structures with the same key are joined into one cell
    		    			titleIsSame = title != null;
    		    			while(titleIsSame && maeCts2.hasNext()) {
    		    				String nextCellStr = (String)maeCts2.next();
    		    				String nextCellStrORIG = nextCellStr;
    		    				String nextTitle;
    		    				
    		    				prevTit=null;
    		    				nextTitle = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr);
    		    				if((prevTit = keyToTitle1.get(nextTitle)) != null) {
    		    					if(prevTit.trim().length()==0) {
    		    						nextCellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr, "\"\"");
    		    					} else {
    		    						nextCellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr, prevTit);
    		    					}
    		    				}
    		    				
    		    				if(nextTitle != null) {
    		    					if(MAEFileUtils.stripTitleDelimiter(matchRowKey2).equals(MAEFileUtils.stripTitleDelimiter(nextTitle))) {
    		    						cellStr+=nextCellStr;
    		    						lastCtId2 = null;
    		    						lastMatchRowKey2 = null;
    		    					} else {
    		    						lastCtId2 = nextCellStrORIG;
    		    						lastMatchRowKey2 = nextTitle;
    		    						titleIsSame=false;
    		    					}
    		    				} else {
    		    					lastCtId2 = null;
    		    					titleIsSame=false;
    		    					lastMatchRowKey2 = null;
    		    				}
    		    				
    		    			}
    		    			
    		    			
    		    			// the properties must be collected before the cell is added
    		                MAEFileUtils.addAllPropertiesInAllToHashSet(NodeUtils.TypeEnum.MAESTRO, cellStr.toString(), allProps2, 
    	 		                    m_exec, logger, tmpDirF, allTempFiles);
    		    				
    		    			
    		    			allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
			    			
	    			}
				
	    			// Properties gathered from the second file's Maestro records are passed once
	    			// into the second table's creators at output2MainPlace.
	    			if(true && !continueToNextRow2) {
	    				
	    				if(!finished2) {
	    					MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps2, redoDataTableSpec, 1, dataColumnSpecCreators, output2MainPlace);
	    					finished2 = true;
	    				}
	    				
	    			}
			}
			

			if(m_output2SD) {
		    	if(sdCts2.hasNext()) {
		    		
    		    		cellStr = (String)sdCts2.next();
    		    		
			    			title = MAEFileUtils.getKeyStringWithType(DataType.getType(SdfCell.class), cellStr);
    		    			matchRowKey2 = title;
    		    			
    		    			
    		    			prevTit=null;
    		    			
    		    			if((prevTit = keyToTitle1.get(title)) != null) {
    		    				if(prevTit.trim().length()==0) {
    		    					cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class), cellStr, "\"\"");
    		    				} else {
    		    					cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class), cellStr, prevTit);
    		    				}
    		    			}
		    			
    		    			
    		    			allDataCells.add(MAEFileUtils.createSdfInstance(cellStr));
			    			
    		    	} else {
    		    		continueToNextRow2 = false;
    		    	}
			}
				
			
			if(m_output2SMI) {
		    	// smiles file
    			String dataLine2 = "";
    			boolean readDataLine2=false;
				try {
					dataLine2 =  smiReader2.readLine();
					readDataLine2 = (dataLine2 != null);
				} catch (Exception e2) {
					readDataLine2=false;
				}
				if (!readDataLine2) {
					
	    			if( smiReader2!=null )
	    				try { smiReader2.close(); } catch (Exception e) { }
	    			
					continueToNextRow2=false;
					
				} else {
					ArrayList<String> tokens = NodeUtils.splitLine(dataLine2, "\t ");
                
					int numTokens = tokens.size();
    		    	int cellIndex = allDataCells.size();
    		    	int tokenIndex = 0;
                
    		    	while( continueToNextRow2 && cellIndex < 2) {
    	    	    	{
    	    	    		DataColumnSpec dcs = null;
    	    	    		if(cellIndex==0) {
    	                           dcs = allColumnSpecs[1][output2MainPlace];
    	    	    		} else {
    	    	    			dcs = allColumnSpecs[1][output2TitlePlace];
    	    	    		}
    	    	            
    	    	            DataType dType = dcs.getType();
    	    	            String colName = dcs.getName();
    	                    
    			    	    if(tokenIndex<numTokens) {
    			            	String token = tokens.get(tokenIndex);
    			                        
    	                        try {
    	                        	if(token.isEmpty()) {
    	                        		allDataCells.add(DataType.getMissingCell());
    	                        	} else {
    	                                token = token.replaceAll("^\"|\"$", "");
    	                                
    	                                if(colName.equals("Title")) {
    	                                	matchRowKey2 = token;
	    		        	        		
	    		        	        		// map the written key back to the original title
	    		        	        		String actualTitle = keyToTitle1.get(token);
	    		        	        		if(actualTitle != null) {
	    		        	        			token = actualTitle;
	    		        	        		}
    	                                }

    	                               	allDataCells.add(MAEFileUtils.createInstanceWithType(dType, token));
    	                           }
    	                           anyOutput2=true;
    	                        }catch (Exception ex) {
    	                        	// a '-' in a double column becomes NaN
    	                            if ((dType.isCompatible(DoubleValue.class)) && (token != null) && (token.equals("-")) )
                            		{
    	                            	allDataCells.add(new DoubleCell(Double.NaN));
                            		}
    	                            else
    	                            {
    	                        		if( m_thread[0] != null && m_thread[0].isAlive()) {
    	                    				m_thread[0].join();
    	                    			}
	    			    	            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    	                        			throw new Exception("Error: output has incorrect format: dcs=" + dcs + " is not correct from output");
    	                            }
    	                        }
    			                    
    			     	    } else {
    			     	    	// if too few columns, adds missing data cell
    			     	    	allDataCells.add(DataType.getMissingCell());
    			     	    	
    			     	    }
    	                    
    		    	    }
    		    	    cellIndex++;
    		    	    tokenIndex++;
    		    	}
                
				}
			}
				
			
			anyOutput2=true;
			
			// merge the output cells with the matching input row
			if((m_onlyIncludeInput || m_replaceColumn) && !allDataCells.isEmpty() && matchRowKey2 != null) {
				CloseableRowIterator ri_input = inData[1].iterator();
            
	            DataRow dr = null;
	            DataRow drT = null;
	            
	            while (ri_input.hasNext()) {
	                   dr = ri_input.next();
		        	   if(dr.getKey().toString().equals(matchRowKey2)) {
		        		   drT = dr;
		        		   break;
		        	   }
	            }
	            dr = drT;
	            ri_input.close();
	            
	            if(dr != null) {
	            	
			    	   DataCell dataCell = (DataCell)allDataCells.remove(0);
			    	   DataCell dataCell2 = null;
			    	   
			    	   
			    	   if(m_output2SMI)
			    		   dataCell2 = (DataCell)allDataCells.remove(0);
			    	   
			    	   
			    	   boolean addedCell1 = false;
			    	   boolean addedCell2 = false;
			    	   
					   // output2MainPlace and output2TitlePlace decide where the output cells go,
					   // by the same rules as the first output's merge.
					   for(inDataVal=0;inDataVal<inData[1].getDataTableSpec().getNumColumns();inDataVal++) {
			        	   if(inDataVal == output2MainPlace ) { 
			        		   allDataCells.add(dataCell);
			        		   addedCell1 = true;
			        	   } else if(inDataVal == output2TitlePlace) {
			        		   allDataCells.add(dataCell2);
			        		   addedCell2 = true;
			        	   }else {
			        		   allDataCells.add(dr.getCell(inDataVal));
			        	   }
			           }
					   if(!addedCell1) allDataCells.add(dataCell);
					   if(!addedCell2 && m_output2SMI) allDataCells.add(dataCell2);  
	            }
	           
			}
		
			
			// Cancellation is checked per record here too, with the same cleanup and Canceled
			// exception.
			isCan=false;
			try { 
				exec.checkCanceled(); 
			}catch( CanceledExecutionException cee ) {
				isCan=true; 
			}
			if( isCan ) {
				
    	    	clearOnCancel(allTempReaders, allTempFiles, tmpDir);
    	    	m_isRunning=false;
    	    	m_status = "Canceled";
    			m_isCanceled = true;
    	    	notifyViews(thisObj);
    			
    			thisObj.beforeCanceledException(); 
				
				throw new Exception("Canceled");
			}
		
			
			if(continueToNextRow2) {
				anyOutput2=true;
				
				
				DataCell[] dc = new DataCell[allDataCells.size()];
    			int q=0;
    			for (final Enumeration en=allDataCells.elements(); en.hasMoreElements();) {
    				dc[q] = ((DataCell)en.nextElement());
    				q++;
    			}
				String row_key = matchRowKey2;
				if(matchRowKey2==null) row_key = rk.toString();
    			final DataRow row = new DefaultRow(row_key , dc);
				bdc[1].addRowToTable(row);
				rowID++;
	            
	            
	            if(hasErrorsForLine[1]) {
	            	hasErrors[1] = true;
	            }
				
    			
	            if(hasAllErrors[1]) {
    	            if(!hasErrorsForLine[1]) {
    	            	hasAllErrors[1] = false;
    	            }
	            }
            
			}
		}
		
		logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTimeOutput2)/1000.0) + " seconds");
		
		
		// build the output tables
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
		
		
		/* close temp readers */
		MAEFileUtils.clearReaders(allTempReaders); // this should clear all readers
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		// The process's output stream is closed after all readers; procs[0] is the process started
		// by the exec thread.
		procs[0].getOutputStream().close();
		
		// this node is done, do cleanup
		if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			
			// Same cleanup as on the cancel path, done only when the delete.temp preference is
			// set.
			logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName1, ".") + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName1, "."), tmpDir);
			
			logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName2, ".") + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName2, ".") , tmpDir);
		
			MAEFileUtils.clearFiles(allTempFiles);
			
		}
		
		
		exec.setProgress(1.0, "Finished");
		
        //Generate flow variables.
        String m_scriptPrefix = flowVariablePrefix;
        // Flow variables with the CanvasSearch prefix are reset, then the backend path is
        // published as the flow variable backend.
        this.resetFlowVariables(m_scriptPrefix);
        pushFlowVariableString("backend", backend);

	    // Final status; m_exec is released and the end time stored before the tables are returned.
	    m_isRunning = false;
	    m_status = "Finished";
		m_isComplete = true;
	    notifyViews(thisObj);
		
	    m_exec=null;
	    m_endOfExecutionTime=System.currentTimeMillis();
	    
	    return outputBT;
        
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
    	
    	// Problems are collected rather than thrown one at a time, so all of them are reported
    	// together at the end.
    	Vector<String> invalidSettingsStrings = new Vector<String>();
    	
		// Same default as in execute: with no output mode chosen, update mode is switched on.
		if(!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
			m_outputUpdate = true;
		}
		
		
        final boolean m_onlyIncludeInput = m_outputInclude;
		final boolean m_replaceColumn = m_outputUpdate;
		
		
		// Checks the match count the same way execute does: blank is fine, otherwise it must parse
		// as a non-negative int.
		if(m_requireMatches.trim().length() > 0) {
			try {
				int reqMatch = Integer.valueOf(m_requireMatches.trim());
				if(reqMatch < 0) invalidSettingsStrings.add("Minimum number of matches that must be satisfied parameter not set properly, string='" + m_requireMatches + "'");
			} catch (Exception ex) {
				invalidSettingsStrings.add("Minimum number of matches that must be satisfied parameter not set properly, string='" + m_requireMatches + "'");
			}
		}
		
		// SMILES molecules need a title column; configure reports an error without one, whereas
		// execute only skips the title mapping.
		boolean m_inputIsSmiles = inSpecs == null || inSpecs[1] == null ? false : (inSpecs[1].getColumnSpec(thisObj.m_columnName1)==null ? false : (inSpecs[1].getColumnSpec(thisObj.m_columnName1).getType().isCompatible(SmilesValue.class)));
		if(m_inputIsSmiles) {
			int colIndx = inSpecs[1].findColumnIndex(thisObj.m_titleColumnName);
			
			if(colIndx < 0) {
				invalidSettingsStrings.add("Input is smiles, but column containing titles for the molecules is not selected");
			}
		}
		
		
		boolean output1MAE = false;
		boolean output1SD = false;
		boolean output1SMI = false;
		boolean output2MAE = false;
		boolean output2SD = false;
		boolean output2SMI = false;
		
		if(m_matchOutputType.equals("Maestro")) {
			output1MAE = true;
		} else if(m_matchOutputType.equals("Sd")) {
			output1SD = true;
		} else if(m_matchOutputType.equals("Smiles")) {
			output1SMI = true;
		} 
		
		if(m_nonMatchOutputType.equals("Maestro")) {
			output2MAE = true;
		} else if(m_nonMatchOutputType.equals("Sd")) {
			output2SD = true;
		} else if(m_nonMatchOutputType.equals("Smiles")) {
			output2SMI = true;
		} 
		
		final boolean m_output1MAE = output1MAE;
		final boolean m_output1SD = output1SD;
		final boolean m_output1SMI = output1SMI;
		final boolean m_output2MAE = output2MAE;
		final boolean m_output2SD = output2SD;
		final boolean m_output2SMI = output2SMI;
		
		
		// A stored column name missing from the new spec is dropped, and the first Maestro, SMILES
		// or SD column of the second table is chosen instead. The chosen name is kept in the field
		// and so becomes the saved setting; if none is found the check below reports it.
		if(inSpecs!=null && inSpecs[1]!=null && m_columnName1!=null && inSpecs[1].getColumnSpec(m_columnName1)==null) {
			m_columnName1=null;
		}
		if(m_columnName1==null || m_columnName1.trim().length()==0) {
    		for(int i=0;i<inSpecs[1].getNumColumns();i++) {
    			DataType dt = inSpecs[1].getColumnSpec(i).getType();
    			if(dt.isCompatible(MaestroValue.class) || dt.isCompatible(SmilesValue.class) || dt.isCompatible(SdfValue.class)) {
    				m_columnName1 = inSpecs[1].getColumnSpec(i).getName();
    				break;
    			}
    		}
    	}
		// Only Maestro, SMILES or SD structure columns pass this check.
		if( m_columnName1==null || m_columnName1.trim().length()==0 || inSpecs == null ||  inSpecs[1] == null || inSpecs[1].getColumnSpec(m_columnName1) == null ||
	    		(!inSpecs[1].getColumnSpec(m_columnName1).getType().isCompatible(MaestroValue.class) &&
	    		 !inSpecs[1].getColumnSpec(m_columnName1).getType().isCompatible(SmilesValue.class) &&
	    		 !inSpecs[1].getColumnSpec(m_columnName1).getType().isCompatible(SdfValue.class) ) ) {
			
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,org.knime.chem.types.SmilesValue,org.knime.chem.types.SdfValue,");
			
		}

		
		// Same choice and check for the query column, taken from the first table.
		if(inSpecs!=null && inSpecs[0]!=null && m_columnName2!=null && inSpecs[0].getColumnSpec(m_columnName2)==null) {
			m_columnName2=null;
		}
		if(m_columnName2==null || m_columnName2.trim().length()==0) {
    		for(int i=0;i<inSpecs[0].getNumColumns();i++) {
    			DataType dt = inSpecs[0].getColumnSpec(i).getType();
    			if(dt.isCompatible(MaestroValue.class) || dt.isCompatible(SmilesValue.class) || dt.isCompatible(SdfValue.class)) {
    				m_columnName2 = inSpecs[0].getColumnSpec(i).getName();
    				break;
    			}
    		}
    	}
		if( m_columnName2==null || m_columnName2.trim().length()==0 || inSpecs == null ||  inSpecs[0] == null || inSpecs[0].getColumnSpec(m_columnName2) == null ||
	    		(!inSpecs[0].getColumnSpec(m_columnName2).getType().isCompatible(MaestroValue.class) &&
	    		 !inSpecs[0].getColumnSpec(m_columnName2).getType().isCompatible(SmilesValue.class) &&
	    		 !inSpecs[0].getColumnSpec(m_columnName2).getType().isCompatible(SdfValue.class) ) ) {
			
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,org.knime.chem.types.SmilesValue,org.knime.chem.types.SdfValue,");
			
		}
		

		Vector dataColumnSpecCreators[] = new Vector[2];
		for(int i=0;i<2;i++) dataColumnSpecCreators[i]= new Vector();
		
		DataColumnSpecCreator dcsc = null;
		
		
		// Both branches add the output columns for the chosen types and, in include or update
		// mode, merge them with the second input spec's columns.
		if(inSpecs.length==0) {
			
			if(m_output1MAE) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT" ,  DataType.getType(MaestroCell.class)));
			}
			
			
			if(m_output1SD) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Sdf" , DataType.getType(SdfCell.class)));
			}
			
			
			if(m_output1SMI) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Smiles" , DataType.getType(SmilesCell.class)));
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title" , DataType.getType(StringCell.class)));
			}
			
			
			if(m_onlyIncludeInput || m_replaceColumn) {
				DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
				DataColumnSpecCreator dcscTmp2 = null;
				
	    		String name1 = dcscTmp.createSpec().getName();
	    		
	    		String name2 = "";
	    		
	    		if(m_output1SMI) {
	    			dcscTmp2 = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
	    			name2 = (dcscTmp2.createSpec().getName());
	    		}
	    		
	    		int colPlaceTmp1 = -1;
	    		int colPlaceTmp2 = -1; // for smiles title
	    		
	    		boolean replace_col1 = false;
	    		boolean replace_col2 = false;
	    		
	    		
	    		if(m_replaceColumn && m_columnName2.equals(dcscTmp.createSpec().getName())) {
	    			replace_col1 = true;
	    		}
	    		
	    		if(m_replaceColumn && m_output1SMI && m_titleColumnName.equals(dcscTmp2.createSpec().getName())) {
	    			colPlaceTmp2 = inSpecs[1].findColumnIndex(m_titleColumnName);
	    			if(colPlaceTmp2 >= 0) {
		    			replace_col2 = true;
	    			}
	    		}
	    		
	    		
	    		for(int inDataVal=0;inDataVal<inSpecs[1].getNumColumns();inDataVal++) {
	    			String oldColumnName = inSpecs[1].getColumnSpec(inDataVal).getName();
	    			if(replace_col1 && colPlaceTmp1 == inDataVal) {
		    			dataColumnSpecCreators[0].add(dcscTmp);
	    			} else if(replace_col2 && colPlaceTmp2 == inDataVal) {
	    				dataColumnSpecCreators[0].add(dcscTmp2);
	    			} else {
			    		DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(inSpecs[1].getColumnSpec(inDataVal));
	    				dataColumnSpecCreators[0].add(tmpDCSP);
	    				if( (oldColumnName.equals(name1) && !replace_col1 ) || (oldColumnName.equals(name2) && !replace_col2 ) ) {
	    					tmpDCSP.setName(oldColumnName + "_input");
	    				}
	    			}
	    		}
	    		if(!replace_col1) {
	    			dataColumnSpecCreators[0].add(dcscTmp);
	    		}
	    		if(!replace_col2 && m_output1SMI) {
	    			dataColumnSpecCreators[0].add(dcscTmp2);
	    		}
			}
			
			
			if(m_output2MAE) {
				dataColumnSpecCreators[1].add(new DataColumnSpecCreator("CT" ,  DataType.getType(MaestroCell.class)));
			}
			
			
			if(m_output2SD) {
				dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Sdf" , DataType.getType(SdfCell.class)));
			}
			
			 
			if(m_output2SMI) {
				dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Smiles" , DataType.getType(SmilesCell.class)));
				dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Title" , DataType.getType(StringCell.class)));
			}
			
			
			if(m_onlyIncludeInput || m_replaceColumn) {
				DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[1].remove(0);
				DataColumnSpecCreator dcscTmp2 = null;
				
	    		String name1 = dcscTmp.createSpec().getName();
	    		
	    		String name2 = "";
	    		
	    		if(m_output2SMI) {
	    			dcscTmp2 = (DataColumnSpecCreator)dataColumnSpecCreators[1].remove(0);
	    			name2 = (dcscTmp2.createSpec().getName());
	    		}
	    		
	    		int colPlaceTmp1 = -1;
	    		int colPlaceTmp2 = -1; // for smiles title
	    		
	    		boolean replace_col1 = false;
	    		boolean replace_col2 = false;
	    		
	    		
	    		if(m_replaceColumn && m_columnName2.equals(dcscTmp.createSpec().getName())) {
	    			replace_col1 = true;
	    		}
	    		
	    		if(m_replaceColumn && m_output2SMI && m_titleColumnName.equals(dcscTmp2.createSpec().getName())) {
	    			colPlaceTmp2 = inSpecs[1].findColumnIndex(m_titleColumnName);
	    			if(colPlaceTmp2 >= 0) {
		    			replace_col2 = true;
	    			}
	    		}
	    		
	    		
	    		for(int inDataVal=0;inDataVal<inSpecs[1].getNumColumns();inDataVal++) {
	    			String oldColumnName = inSpecs[1].getColumnSpec(inDataVal).getName();
	    			if(replace_col1 && colPlaceTmp1 == inDataVal) {
		    			dataColumnSpecCreators[1].add(dcscTmp);
	    			} else if(replace_col2 && colPlaceTmp2 == inDataVal) {
	    				dataColumnSpecCreators[1].add(dcscTmp2);
	    			} else {
			    		DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(inSpecs[1].getColumnSpec(inDataVal));
	    				dataColumnSpecCreators[1].add(tmpDCSP);
	    				if( (oldColumnName.equals(name1) && !replace_col1 ) || (oldColumnName.equals(name2) && !replace_col2 ) ) {
	    					tmpDCSP.setName(oldColumnName + "_input");
	    				}
	    			}
	    		}
	    		if(!replace_col1) {
	    			dataColumnSpecCreators[1].add(dcscTmp);
	    		}
	    		if(!replace_col2 && m_output2SMI) {
	    			dataColumnSpecCreators[1].add(dcscTmp2);
	    		}
			}
			
		} else {
			
			// Same layout steps as execute, built from specs instead of tables; Maestro property
			// columns are found only while reading and so are not part of this spec.
			if(m_output1MAE) {
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT" ,  DataType.getType(MaestroCell.class)));
			}
			
			if(m_output1SD) {
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("Sdf" , DataType.getType(SdfCell.class)));
			}
			
			
			if(m_output1SMI) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Smiles" , DataType.getType(SmilesCell.class)));
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title" , DataType.getType(StringCell.class)));
			}
			
			
			if(m_onlyIncludeInput || m_replaceColumn) {
				DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
				DataColumnSpecCreator dcscTmp2 = null;
				
	    		String name1 = dcscTmp.createSpec().getName();
	    		
	    		String name2 = "";
	    		
	    		if(m_output1SMI) {
	    			dcscTmp2 = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
	    			name2 = (dcscTmp2.createSpec().getName());
	    		}
	    		
	    		int colPlaceTmp1 = -1;
	    		int colPlaceTmp2 = -1; // for smiles title
	    		
	    		boolean replace_col1 = false;
	    		boolean replace_col2 = false;
	    		
	    		
	    		if(m_replaceColumn && m_columnName1.equals(dcscTmp.createSpec().getName())) {
	    			replace_col1 = true;
	    			colPlaceTmp1 = inSpecs[1].findColumnIndex(m_columnName1);
	    		}
	    		
	    		if(m_replaceColumn && m_output1SMI && m_titleColumnName.equals(dcscTmp2.createSpec().getName())) {
	    			colPlaceTmp2 = inSpecs[1].findColumnIndex(m_titleColumnName);
	    			if(colPlaceTmp2 >= 0) {
		    			replace_col2 = true;
	    			}
	    		}
	    		
	    		
	    		for(int inDataVal=0;inDataVal<inSpecs[1].getNumColumns();inDataVal++) {
	    			String oldColumnName = inSpecs[1].getColumnSpec(inDataVal).getName();
	    			if(replace_col1 && colPlaceTmp1 == inDataVal) {
		    			dataColumnSpecCreators[0].add(dcscTmp);
	    			} else if(replace_col2 && colPlaceTmp2 == inDataVal) {
	    				dataColumnSpecCreators[0].add(dcscTmp2);
	    			} else {
			    		DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(inSpecs[1].getColumnSpec(inDataVal));
	    				dataColumnSpecCreators[0].add(tmpDCSP);
	    				if( (oldColumnName.equals(name1) && !replace_col1 ) || (oldColumnName.equals(name2) && !replace_col2 ) ) {
	    					tmpDCSP.setName(oldColumnName + "_input");
	    				}
	    			}
	    		}
	    		if(!replace_col1) {
	    			dataColumnSpecCreators[0].add(dcscTmp);
	    		}
	    		if(!replace_col2 && m_output1SMI) {
	    			dataColumnSpecCreators[0].add(dcscTmp2);
	    		}
			}
			
			
			if(m_output2MAE) {
				dataColumnSpecCreators[1].add(dcsc = new DataColumnSpecCreator("CT" ,  DataType.getType(MaestroCell.class)));
			}
			
			
			if(m_output2SD) {
				dataColumnSpecCreators[1].add(dcsc = new DataColumnSpecCreator("Sdf" , DataType.getType(SdfCell.class)));
			}
			
			 
			if(m_output2SMI) {
				dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Smiles" , DataType.getType(SmilesCell.class)));
				dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Title" , DataType.getType(StringCell.class)));
			}
			
			
			if(m_onlyIncludeInput || m_replaceColumn) {
				DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[1].remove(0);
				DataColumnSpecCreator dcscTmp2 = null;
				
	    		String name1 = dcscTmp.createSpec().getName();
	    		
	    		String name2 = "";
	    		
	    		if(m_output2SMI) {
	    			dcscTmp2 = (DataColumnSpecCreator)dataColumnSpecCreators[1].remove(0);
	    			name2 = (dcscTmp2.createSpec().getName());
	    		}
	    		
	    		int colPlaceTmp1 = -1;
	    		int colPlaceTmp2 = -1; // for smiles title
	    		
	    		boolean replace_col1 = false;
	    		boolean replace_col2 = false;
	    		
	    		
	    		if(m_replaceColumn && m_columnName1.equals(dcscTmp.createSpec().getName())) {
	    			replace_col1 = true;
	    			colPlaceTmp1 = inSpecs[1].findColumnIndex(m_columnName1);
	    		}
	    		
	    		if(m_replaceColumn && m_output2SMI && m_titleColumnName.equals(dcscTmp2.createSpec().getName())) {
	    			colPlaceTmp2 = inSpecs[1].findColumnIndex(m_titleColumnName);
	    			if(colPlaceTmp2 >= 0) {
		    			replace_col2 = true;
	    			}
	    		}
	    		
	    		
	    		for(int inDataVal=0;inDataVal<inSpecs[1].getNumColumns();inDataVal++) {
	    			String oldColumnName = inSpecs[1].getColumnSpec(inDataVal).getName();
	    			if(replace_col1 && colPlaceTmp1 == inDataVal) {
		    			dataColumnSpecCreators[1].add(dcscTmp);
	    			} else if(replace_col2 && colPlaceTmp2 == inDataVal) {
	    				dataColumnSpecCreators[1].add(dcscTmp2);
	    			} else {
			    		DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(inSpecs[1].getColumnSpec(inDataVal));
	    				dataColumnSpecCreators[1].add(tmpDCSP);
	    				if( (oldColumnName.equals(name1) && !replace_col1 ) || (oldColumnName.equals(name2) && !replace_col2 ) ) {
	    					tmpDCSP.setName(oldColumnName + "_input");
	    				}
	    			}
	    		}
	    		if(!replace_col1) {
	    			dataColumnSpecCreators[1].add(dcscTmp);
	    		}
	    		if(!replace_col2 && m_output2SMI) {
	    			dataColumnSpecCreators[1].add(dcscTmp2);
	    		}
			}
			
		}
			
			// Joins the messages with " and ", so two problems A and B give "A and B", and throws
			// them as one InvalidSettingsException.
			if(!invalidSettingsStrings.isEmpty()) {
		    	String invString = "";
		    	for(final Enumeration en=invalidSettingsStrings.elements();en.hasMoreElements();)
		    	{
		    		String iS = (String)en.nextElement();
		    		if(en.hasMoreElements()) {
		    			invString+=iS+" and ";
		    		} else {
		    			invString+=iS;
		    		}
		    	}
		    	throw new InvalidSettingsException(invString);
		    }

	    	
	    	DataTableSpec[] dts = new DataTableSpec[2];
	    	
	    	// A table whose creator list is empty stays null in the returned array.
	    	for(int i=0;i<2;i++) {
		    	if(dataColumnSpecCreators[i].size()>0) {
	    			DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
	    			int j=0;
	    			for(final Enumeration en=dataColumnSpecCreators[i].elements();en.hasMoreElements();j++) {
	    				dcsc = ((DataColumnSpecCreator)en.nextElement());
	    				
	    				allDataColumnSpecsForTable[j] = dcsc.createSpec();
	    				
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
        
    	// Writes every option under its CFG_ key; loadValidatedSettingsFrom and validateSettings
    	// read the same keys.
    	settings.addString(CFG_COLUMN_NAME_1, m_columnName1);
        settings.addString(CFG_TITLE_COLUMN_NAME, m_titleColumnName);
        settings.addString(CFG_COLUMN_NAME_2, m_columnName2);
        settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
        settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
        settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
        settings.addString(CFG_REQUIRE_MATCHES, m_requireMatches);
        settings.addString(CFG_MATCH_OUTPUT_TYPE, m_matchOutputType);
        settings.addString(CFG_NON_MATCH_OUTPUT_TYPE, m_nonMatchOutputType);
        
        // add Draralin plugin version
	  	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	    // The plugin's Bundle-Version header is stored so a later load can log when the node was
	    // saved by another plugin version.
	    settings.addString("draralin_plugin_version", currentVersionString);
        
	}
    

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	
    	// read Draralin plugin version
    	String loadedVersionString = "";
    	// The stored version is optional and only logged; any failure while reading or comparing
    	// it is ignored.
    	try {
    		loadedVersionString = settings.getString("draralin_plugin_version");
    	} catch (Exception ex) {
    	}
    	try {
    		String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
    		if(loadedVersionString==null || loadedVersionString.toString().trim().length()==0) {
    			logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
        	}  else {
    			if(!currentVersionString.equals(loadedVersionString)) {
    				logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
    			}
    		}
    	} catch (Exception ex) {
    	}
    	
    	// The first six options keep their current values when their keys are missing, since each
    	// read swallows its exception.
    	try {
    		m_columnName1 = settings.getString(CFG_COLUMN_NAME_1);
    	} catch (Exception ex) {
    	}
    	try { 
    		m_titleColumnName = settings.getString(CFG_TITLE_COLUMN_NAME);
    	} catch (Exception ex) {
    	}
    	try {
    		m_columnName2 = settings.getString(CFG_COLUMN_NAME_2);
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
    	// These three keys are required; a missing one makes the load throw
    	// InvalidSettingsException.
    	m_requireMatches = settings.getString(CFG_REQUIRE_MATCHES);
    	m_matchOutputType = settings.getString(CFG_MATCH_OUTPUT_TYPE);
    	m_nonMatchOutputType = settings.getString(CFG_NON_MATCH_OUTPUT_TYPE);
    	
    	// view texts and status, if they were stored in the settings
    	{
    		
    		// The view texts and status are read in one try, so the first missing key stops the
    		// rest while values already read stay set.
    		try {
    			for(int i=0;i<1;i++) {
    				viewText[i] = settings.getString("view_" + i);
    				beforeViewText[i] = settings.getString("bview_" + i);
    				afterViewText[i] = settings.getString("aview_" + i);
    				viewTextIsHTML[i] = settings.getBoolean("hview_" + i);
    			}
    			
    			m_status = settings.getString("status_setting");
    			m_isRunning = settings.getBoolean("isrunning_setting");
    			m_isCanceled = settings.getBoolean("iscanceled_setting");
    			m_isComplete = settings.getBoolean("iscomplete_setting");
    			m_isError = settings.getBoolean("iserror_setting");

    		} catch (InvalidSettingsException ex) {
    		}
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

    	// Version handling here only logs, as in loadValidatedSettingsFrom.
    	String loadedVersionString = "";
    	try {
    		loadedVersionString = settings.getString("draralin_plugin_version");
    	} catch (Exception ex) {
    	}
    	try {
    		String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
    		if(loadedVersionString==null || loadedVersionString.toString().trim().length()==0) {
    			logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
        	}  else {
    			if(!currentVersionString.equals(loadedVersionString)) {
    				logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
    			}
    		}
    	} catch (Exception ex) {
    	}
    	
    	// Only the last three reads can fail validation; the others swallow missing keys, matching
    	// loadValidatedSettingsFrom.
    	try {
    		settings.getString(CFG_COLUMN_NAME_1);
    	} catch (Exception ex) {
    	}
    	try {
    		settings.getString(CFG_TITLE_COLUMN_NAME);
    	} catch (Exception ex) {
    	}
    	try {
    		settings.getString(CFG_COLUMN_NAME_2);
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
    	settings.getString(CFG_REQUIRE_MATCHES);
    	settings.getString(CFG_MATCH_OUTPUT_TYPE);
    	settings.getString(CFG_NON_MATCH_OUTPUT_TYPE);
        
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	try {

            // Read internals.
            final File f = new File(nodeInternDir, "internalData.xml");
            // With no internalData.xml, status and view texts keep their current values.
            if(f.exists()) {
	            final FileInputStream fis = new FileInputStream(f);
	            final NodeSettingsRO config = NodeSettings.loadFromXML(fis);
	            fis.close();
	            {
            		m_status = config.getString("status_setting"); 
            		m_isRunning = config.getBoolean("isrunning_setting"); 
            		m_isCanceled = config.getBoolean("iscanceled_setting"); 
            		m_isComplete = config.getBoolean("iscomplete_setting"); 
            		m_isError = config.getBoolean("iserror_setting"); 
    			
            		// view texts
    				for(int i=0;i<1;i++) {
    					final Config rtsubConfig = config.getConfig("view_" + i);
    					viewText[i] = rtsubConfig.getString("view");
    					beforeViewText[i] = rtsubConfig.getString("bview");
    					afterViewText[i] = rtsubConfig.getString("aview");
    					viewTextIsHTML[i] = rtsubConfig.getBoolean("hview");
    				}
	            }
            }


        } catch (final InvalidSettingsException e) {
            // A missing key is rethrown as IOException with the original exception as cause, since
            // this method may throw only IOException or CanceledExecutionException.
            final IOException ioe = new IOException(e.getMessage());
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

        // Writes the status flags and one sub-config per view named view_ plus the index, with
        // keys view, bview, aview and hview, the layout loadInternals reads; null texts are stored
        // as empty strings.
        final Config config = new NodeSettings("CanvasSearch_internal");
        
    	config.addString("status_setting", m_status); 
    	config.addBoolean("isrunning_setting", m_isRunning); 
    	config.addBoolean("iscanceled_setting", m_isCanceled); 
    	config.addBoolean("iscomplete_setting", m_isComplete); 
    	config.addBoolean("iserror_setting", m_isError); 
    	
    	
		for(int i=0;i<1;i++) {
			final Config rtsubConfig = config.addConfig("view_" + i);
			if(viewText[i]!=null) {
				// form feeds are removed from the stored view text
				viewText[i] = viewText[i].replaceAll(String.valueOf((char)12), "");
				rtsubConfig.addString("view", viewText[i]);
			}
			else rtsubConfig.addString("view", "");
			
			rtsubConfig.addBoolean("hview", viewTextIsHTML[i]);
			
			if(beforeViewText[i]!=null) rtsubConfig.addString("bview", beforeViewText[i]);
			else rtsubConfig.addString("bview", "");
			
			if(afterViewText[i]!=null) rtsubConfig.addString("aview", afterViewText[i]);
			else rtsubConfig.addString("aview", "");
			
		}
        

        // Written as internalData.xml in the node's internal directory, the file loadInternals
        // looks for.
        final File f = new File(nodeInternDir, "internalData.xml");
        final FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
        
    }

}
