/*
 * Runs an external fingerprint program on one molecule column of a KNIME table and turns the files
 * it writes into two output tables. configure checks the chosen column and the SMILES name column
 * and predicts both output specs. execute writes the column to a temp input file, builds a command
 * line from the settings fields and runs it on a worker thread while a second thread feeds the
 * output view. It then reads the .fp file into one fingerprint cell on the first port and the
 * rejected-molecule file into rows on the second. Status flags and view text are shared with the
 * views through notifyViews and are saved and restored by the settings and internals methods.
 */
package com.draralin.knime.node.fpgen;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintCell;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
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
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.SdfCell;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesCell;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.IntValue;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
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

/**
 * Node model of the "FingerPrintGen" node, which runs canvasFPGen on a
 * molecule column.
 */
public class FingerPrintGenNodeModel extends SchroNodeModel {

    /**
     * Set to this at the end of the constructor so the anonymous threads in execute and the helper
     * calls can reach the model; until then it is null.
     */
    FingerPrintGenNodeModel thisObj = null;
    /**
     * Passed to NodeUtils.parseCmdForFlowVariables when flow variables are substituted into the
     * command line.
     */
    static String nodeName = "FingerPrintGen";
    
    // falls back to a locale date format if the pattern cannot be used
    static String getDateString() {
    	// The pattern gives time first, then month, day and year separated by dots; if
    	// SimpleDateFormat rejects it, the locale's short date and long time format is used
    	// instead, so the log line in execute always gets a timestamp string.
    	try {
    		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
    	    return sdf.format(Calendar.getInstance().getTime());    		
    	} catch(Exception ex) {
    		return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT,java.text.DateFormat.LONG).format(Calendar.getInstance().getTime());
    	}
    }
    
    /**
     * Every per-executable array here has one slot because one backend command is run; procs[0] is
     * cleared at the start of execute and set by the worker thread as soon as the process starts.
     */
    Process[] procs = new Process[ /* numExecs */1];
    boolean[] useWinRun = new boolean[ /* numExecs */1];
    boolean[] useWinSh = new boolean[ /* numExecs */1];
    boolean[] useWinNothing = new boolean[ /* numExecs */1];
    boolean[] executableHasViewThatReadsFromStream = new boolean[ /* numExecs */1];
    /**
     * These arrays are sized in the constructor: the view arrays get one slot and every
     * add-to-view array gets zero slots, so loops over add-to-views in execute never run.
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
     * Called with the index of a process; all view and stream arrays are handed to MAEFileUtils so
     * that the helper can reset the per-process view state held in these shared fields.
     */
    public void clearProc(int procNum) {
    	// use MAEFileUtils.clearProc which returns true if need updateViews()
    	boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,viewText,addToViewStream,addToViewStreamViewNumber,addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,execISout,execISerr,logger,procNum);
    	if(shouldNotify)
    		notifyViews(this);
    }
    /**
     * Hands the same shared arrays plus procs to MAEFileUtils.reloadProc, so the helper can
     * rebuild the view streams for process procNum from the stored files and flags; it does not
     * notify the views.
     */
    public void reloadProc(int procNum) {
    	MAEFileUtils.reloadProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,addToViewStream,addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,viewIsStream,addToViewIsStream,beforeViewText,afterViewText,viewFiles,addToViewFiles,executableHasViewThatReadsFromStream,execISout,execISerr,procs,procNum);
    }

	/**
	 * Allowed types
	 */
    public static final String [] m_allowedInputTypes = {"Maestro", "Sdf", "Smiles"};

	/**
	 * Input column name
	 */
	String m_columnName;
	/**
	 * Set in execute to the name of the temp input file; the names of the .fp output and of the
	 * -bad.smi or -bad.sdf file are all derived from it, so the command line and the later file
	 * checks agree.
	 */
	String m_fn_columnName;
	
    /**
	 * Cfg for "SMILES Molecule Name Column" 
	 */
	static String CFG_SMILES_MOLECULE_NAME_COLUMN = "smiles_molecule_name_column";
    /**
	 * SMILES Molecule Name Column 
	 */
	String m_smilesMoleculeNameColumn;
	/**
	 * Only ever set to the empty string, in the constructor.
	 */
	String m_fn_smilesMoleculeNameColumn;
	
    /**
	 * Cfg for "Fingerprint Type" 
	 */
	static String CFG_FINGERPRINT_TYPE = "fingerprint_type";
    /**
	 * Fingerprint Type 
	 */
	String m_fingerprintType;
	
    /**
	 * Cfg for "Precision Value" 
	 */
	static String CFG_PRECISION_VALUE = "precision_value";
    /**
	 * Precision Value 
	 */
	int m_precisionValue;
	
    /**
	 * Cfg for "Atom Type" 
	 */
	static String CFG_ATOM_TYPE = "atom_type";
    /**
	 * Atom Type 
	 */
	String m_fpAtomType;
	
    /**
	 * Cfg for "Use Omit Less" 
	 */
	static String CFG_USE_OMIT_LESS = "use_omit_less";
    /**
	 * Use Omit Less 
	 */
	public boolean m_useOmitLess;
	
    /**
	 * Cfg for "Omit Less" 
	 */
	static String CFG_OMIT_LESS = "omit_less";
    /**
	 * Omit Less 
	 */
	public String m_omitLess;
	
    /**
	 * Cfg for "Use Omit More" 
	 */
	static String CFG_USE_OMIT_MORE = "use_omit_more";
    /**
	 * Use Omit More 
	 */
	public boolean m_useOmitMore;
	
    /**
	 * Cfg for "Omit More" 
	 */
	static String CFG_OMIT_MORE = "omit_more";
    /**
	 * Omit More 
	 */
	public String m_omitMore;
	
    /**
	 * Cfg for "Omit In Single" 
	 */
	static String CFG_OMIT_IN_SINGLE = "omit_in_single";
    /**
	 * Omit In Single 
	 */
	boolean m_omitInSingle;
	
    /**
	 * Cfg for "Omit If Set in All" 
	 */
	static String CFG_OMIT_SET_IN_ALL = "omit_set_in_all";
    /**
	 * Omit If Set in All 
	 */
	boolean m_omitSetInAll;
	
    /**
	 * Cfg for "Reduce Precision" 
	 */
	static String CFG_SHOULD_REDUCE_PRECISION = "should_reduce_precision";
    /**
	 * Reduce Precision 
	 */
	boolean m_shouldReducePrecision;
	
    /**
	 * Cfg for "Precision to Reduce" 
	 */
	static String CFG_PRECISION_TO_REDUCE = "precision_to_reduce";
    /**
	 * Precision to Reduce 
	 */
	public String m_precisionToReduce;
	
    /**
	 * Cfg for "Compress" 
	 */
	static String CFG_COMPRESS = "compress";
    /**
	 * Compress 
	 */
	boolean m_compress;
	
    /**
	 * Cfg for "Scaling Option" 
	 */
	static String CFG_SCALING_OPTION = "scaling_option";
    /**
	 * Scaling Option 
	 */
	int m_scalingOption;
	
    /**
	 * Cfg for "Include Data" 
	 */
	static String CFG_INCLUDE_DATA = "include_data";
    /**
	 * Include Data 
	 */
	boolean m_includeData;
	
    /**
	 * Cfg for "Retain Most Significant Bits" 
	 */
	static String CFG_RETAIN_MOSTSIG_BITS = "retain_mostsig_bits";
    /**
	 * Retain Most Significant Bits 
	 */
	boolean m_retainMostSigBits;
	
    /**
	 * Cfg for "Number Of Most Significant Bits" 
	 */
	static String CFG_MOST_SIG = "most_sig";
    /**
	 * Number Of Most Significant Bits 
	 */
	int m_mostSig;
	
    /**
	 * Cfg for "Use Frequency Filter" 
	 */
	static String CFG_FREQUENCY_FILTER = "frequency_filter";
    /**
	 * Use Frequency Filter 
	 */
	boolean m_frequencyFilter;
	
    /**
	 * Cfg for "Use Information Filter" 
	 */
	static String CFG_INFO_FILTER = "info_filter";
    /**
	 * Use Information Filter 
	 */
	boolean m_infoFilter;
	
    /**
	 * Jobname 
	 */
	public String m_jobname;
	
    /**
	 * Number of Jobs 
	 */
	public String m_njobs;

    /**
     * One shared logger for every instance; it is also passed to the MAEFileUtils and NodeUtils
     * helpers so their messages land in the same log.
     */
    public static NodeLogger logger = NodeLogger.getLogger( FingerPrintGenNodeModel.class);
    
    // the values from each view (filled in when output is finished)
    public boolean[] viewShouldLogOnError;
    /**
     * The four view arrays are indexed by view number, and there is one view; saveInternals and
     * loadInternals persist them, and saveInternals replaces a null entry with the empty string.
     */
    public boolean[] viewTextIsHTML;
    public String[] beforeViewText;
    public String[] viewText;
    public String[] afterViewText;
    /**
     * Zero until execute finishes successfully, then the wall-clock time in milliseconds at which
     * it returned.
     */
    public long m_endOfExecutionTime;
    
    // the input streams for the view data
    public InputStream[] viewFilesIS;
    /**
     * Every stream array is set to null or filled by the view helpers and closed through
     * MAEFileUtils.closeAllViewInputStreams on success, on cancel and on each error path that
     * calls releaseTempResources.
     */
    public InputStream[] viewFilesIS2;
    public InputStream[] addToViewFilesIS;
    public InputStream[] addToViewFilesIS2;
    public InputStream[] execISout;
    public InputStream[] execISerr;
    
    /**
     * Kept in a one-element array so that the anonymous thread and
     * MAEFileUtils.waitForExecThreadAndUpdateViews can see and clear the same reference; execute
     * joins it and then sets it back to null.
     */
    Thread[] m_thread; // thread that updates the views while the process runs
    /**
     * The worker thread stores the finished process here only after waitFor returns and only if
     * the run was not canceled; execute resets it to null before and after the run.
     */
    public Process[] m_procArr;
    
    /**
     * Constructor for the node model.
     */
    protected FingerPrintGenNodeModel() {
        // One input port and two output ports, matching the two output slots that configure and
        // execute fill.
        super(1, 2);
        
    	// With all three Windows flags false, execute takes the default branch on Windows that
    	// wraps the command in the run.bat script.
    	useWinRun[0]=false;
    	useWinSh[0]=false;
    	useWinNothing[0]=false;
    	executableHasViewThatReadsFromStream[0] = true;
        // The add-to-view arrays get length zero, so every loop over add-to-views does nothing.
        viewStreamFromExec = new int[/*numExecs*/1];
        addToViewStreamFromExec = new int[/*numAddToViews*/0];
        viewStream = new int[/*numExecs*/1];
        addToViewStream = new int[/*numAddToViews*/0];
        addToViewStreamViewNumber = new int[/*numAddToViews*/0];
        viewIsStream = new boolean[/*numExecs*/1];
        addToViewIsStream = new boolean[/*numAddToViews*/0];
        viewFiles = new File[/*numExecs*/1];
        addToViewFiles = new File[/*numAddToViews*/0];
    	// Column names start empty; configure fills m_columnName through validateSpecs and may
    	// choose the SMILES name column itself.
    	m_columnName = "";
    	m_fn_columnName = "";
    	m_smilesMoleculeNameColumn = "";
    	m_fn_smilesMoleculeNameColumn = "";
    	// Defaults: a precision value of 3 matches none of the cases 0, 1, 2 or 4 in execute, so
    	// the default run uses 32-bit precision and adds no -xp or -reduce flag for it.
    	m_fingerprintType = "linear";
    	m_precisionValue = 3;
    	// Passed as the -atomtype argument whenever the fingerprint type is not "maccs".
    	m_fpAtomType = "10";
    	m_omitLess = "0.05";
    	m_omitMore = "0.95";
    	m_omitInSingle = false;
    	m_omitSetInAll = false;
    	m_shouldReducePrecision = false;
    	m_precisionToReduce = "1";
    	m_compress = false;
    	m_scalingOption = 0;
    	m_includeData = false;
    	m_retainMostSigBits = false;
    	m_mostSig = 1000;
    	// The frequency filter is on by default, and in execute it takes precedence: while it is
    	// true the information filter and its -mostSig option are never added.
    	m_frequencyFilter = true;
    	m_infoFilter = false;
    	m_jobname = "";
    	m_njobs = "";
        // All view texts start empty and non-HTML, so saveInternals can write them before any run.
        viewShouldLogOnError = new boolean[ /* numberOfViews */1];
        viewTextIsHTML = new boolean[ /* numberOfViews */1];
        beforeViewText = new String[ /* numberOfViews */1];
        viewText = new String[ /* numberOfViews */1];
        afterViewText = new String[ /* numberOfViews */1];
        m_endOfExecutionTime = 0;
        for( int i = 0; i < /* numberOfViews */1; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = viewShouldLogOnError[i] = false;

        }
        // Each stream slot starts null; execute clears these slots again before each run.
        viewFilesIS = new InputStream[ /* numberOfViews */1];
        viewFilesIS2 = new InputStream[ /* numberOfViews */1];
        addToViewFilesIS = new InputStream[ /* numAddToViews */0];
        addToViewFilesIS2 = new InputStream[ /* numAddToViews */0];
        execISout = new InputStream[ /* numberOfViews */1];
        execISerr = new InputStream[ /* numberOfViews */1];
        // One view-updater thread slot and one process slot, both empty until execute fills them.
        m_thread = new Thread[1];
        m_thread[0] = null;
        m_procArr = new Process[1];
        m_procArr[0] = null;
        
        thisObj = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
    	// for each column of smiles data: maps the column name to the index of its molecule name column
    	HashMap[] smilesColToMolCol = new HashMap[1];
    	// One map per input column; key is the SMILES column name and value is the index of its
    	// name column, handed to the file writer below.
    	for (int i=0; i<1; i++) {
    		smilesColToMolCol[i] = new HashMap();
    	}

        // Clears the job ids collected by an earlier run so that only this run's jobs are waited
        // for.
        allJobIdsToWaitFor.removeAllElements();
        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();
        // The license check and the temp directory check come first, so a failing setup throws
        // before any state is changed or any file is written.
        if (!DraralinUIPlugin.getHasLicense()) {
            throw new Exception("License is not correctly set");
        }
        // Every temp file, the backend's working directory and the output files live in this
        // directory from the preferences; it must exist and be a directory.
        String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        
        File tmpDirF = new File(tmpDirStrF);
        // Example: a path that names a regular file fails isDirectory and stops the run with a
        // message that points to the preference page.
        if (!(tmpDirF.exists() && tmpDirF.isDirectory())) {
            throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }
        for (int tIdx = 0; tIdx < /*numberOfViews*/1; tIdx++) {
            beforeViewText[tIdx]="";
            viewText[tIdx]="";
            afterViewText[tIdx]="";
            viewTextIsHTML[tIdx]=false;
        }
        // A missing environment variable marks the node as errored and refreshes the views before
        // throwing, so the views show the error state.
        String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
        if (draralinVarTMP==null) {
            FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            notifyViews(this);
            throw e;
        }
        // otherwise proceed to execute the algorithm
        String draralinVar = draralinVarTMP + MAEFileUtils.separator;
        
        // set the jobname (and njob var) if not already set
        m_jobname = "FingerPrintGen_"+Math.abs((new Random()).nextInt());
        // The job count derived from the host string is used only when m_njobs is blank; a value
        // the user entered is kept.
        int numJobs = MyHostChooserPanel.getNumberOfJobsFromHostString(m_hostname);
        if (m_njobs.trim().length()<=0)
        	m_njobs = String.valueOf(numJobs);

        // The three type flags are looked up by column name; they decide which bad-molecule file
        // is requested and how the second table is read.
        boolean m_inputIsMAE = inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType().isCompatible(MaestroValue.class);
        boolean m_inputIsSmiles = inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType().isCompatible(SmilesValue.class);
        boolean m_inputIsSD = inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType().isCompatible(SdfValue.class);
        
        // The name column is recorded only when it exists in the input; otherwise the map stays
        // empty.
        if (m_inputIsSmiles) {
            int colIndx = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_smilesMoleculeNameColumn);
            if (colIndx>=0)
                smilesColToMolCol[0].put(thisObj.m_columnName,new Integer(colIndx));
        }
        
        /*** Setting all variables from the ComboBox and CheckBox inputs ***/
        boolean m_usefpAtomType = (m_fingerprintType!=null && !m_fingerprintType.equals("maccs"));

        // Maps m_precisionValue to one flag: 0 gives 1024 bits, 1 gives 2048, 2 gives 4096, 4
        // gives 64-bit, and any other value, such as the default 3, keeps 32-bit.
        boolean m_32bitprecision = true;
        boolean m_64bitprecision = false;
        boolean m_1024bitprecision = false;
        boolean m_2048bitprecision = false;
        boolean m_4096bitprecision = false;
        if (m_precisionValue==0) {
            m_1024bitprecision = true; m_32bitprecision = false;
        } else if (m_precisionValue==1) {
            m_2048bitprecision = true; m_32bitprecision = false;
        } else if (m_precisionValue==2) {
            m_4096bitprecision = true; m_32bitprecision = false;
        } else if (m_precisionValue==4) {
            m_64bitprecision = true; m_32bitprecision = false;
        }

        // Final copies so the anonymous thread classes can use the directory.
        final String tmpDirStr = tmpDirStrF;
        final File tmpDir = tmpDirF;
        
        // Stored for the job monitor and set back to null only at the end of a successful run.
        m_exec = exec; // for the JobMonitor
        final String[] cmdlines = new String[1];
        // One flag per output slot; hasAllErrors starts true and is cleared as soon as any row in
        // that slot is written without a line error.
        boolean hasErrors[] = new boolean[/*numOutputSlots*/2];
        boolean hasAllErrors[] = new boolean[/*numOutputSlots*/2];
        boolean hasErrorsForLine[] = new boolean[/*numOutputSlots*/2];
        for (int errIdx=0; errIdx</*numOutputSlots*/2; errIdx++) {
        	hasErrors[errIdx] = false;
            hasAllErrors[errIdx] = true;
            hasErrorsForLine[errIdx] = false;
        }
        // Clears state from a previous run so that the view thread does not see the old process or
        // files.
        for (int procIdx = 0; procIdx < /* numExecs */1; procIdx++) {
        	procs[procIdx] = null;
        }
        for (int viewIdx = 0; viewIdx < /* numberOfViews */1; viewIdx++) {
        	viewStreamFromExec[viewIdx] = 0;
            viewStream[viewIdx] = 0;
            viewIsStream[viewIdx] = false;
            viewFiles[viewIdx] = null;
        }
        for (int cmdIdx = 0; cmdIdx < /* numCmdLines+numMiscOptions */0; cmdIdx++) {
        	addToViewStreamFromExec[cmdIdx] = 0;
            addToViewStream[cmdIdx] = 0;
            addToViewStreamViewNumber[cmdIdx] = 0;
            addToViewFiles[cmdIdx] = null;
            addToViewIsStream[cmdIdx] = false;
        }

        // The command line starts with the backend path; options are appended as text with spaces
        // and later trimmed before flow variables are applied.
        String backend = MAEFileUtils.DRARALIN_UTILITIES+"canvasFPGen";
        cmdlines[0] = backend;

        // If the configured column is not found, the first column is used instead.
        int columnIndex_0_1 = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
        if(columnIndex_0_1 < 0)
            columnIndex_0_1 = 0;

        // The first type in the chain that matches decides both the format flag and the temp file
        // suffix; for example a SMILES column gives "-ismi" and ".smi".
        int inputColIndex = columnIndex_0_1;
        DataType inputType = inData[0].getDataTableSpec().getColumnSpec(columnIndex_0_1).getType();
        String fileSuffix = "";
        String formatFlag = "";
        if (inputType.isCompatible(MaestroValue.class)) {
            formatFlag = "-imae"; fileSuffix=".mae";
        } else if (inputType.isCompatible(SmilesValue.class)) {
            formatFlag = "-ismi"; fileSuffix=".smi";
        } else if (inputType.isCompatible(SdfValue.class)) {
            formatFlag = "-isd"; fileSuffix=".sd";
        } else if (inputType.isCompatible(FingerPrintValue.class)) {
            formatFlag = "-ifp";  fileSuffix=".fp";
        } else if (inputType.isCompatible(CanvasMatrixValue.class)) {
            formatFlag = "-im"; fileSuffix=".mat";
        } else if (inputType.isCompatible(Mol2Value.class)) {
            formatFlag = "-imol2"; fileSuffix=".mol2";
        } else if (inputType.isCompatible(PdbValue.class)) {
            formatFlag = "-ipdb"; fileSuffix=".pdb";
        }

        // create the input file from the selected column
        File inputFile = null;
        String inputFileName = ""; 
        HashMap<String,String> keyToTitle = null;

        // The temp file name starts with the job name, which lets the cleanup that deletes files
        // starting with the job name also remove it and the backend's outputs.
        inputFile = File.createTempFile(m_jobname+"_in_", fileSuffix, tmpDir);
        inputFile.deleteOnExit();
        allTempFiles.add(inputFile);
        inputFileName = inputFile.getName();

        long prevTimeInput = System.currentTimeMillis();
        logger.info("Preparing input file '"+inputFile.getAbsolutePath()+"'");
        // Writes the selected column, in the format of its type, to the temp file; for SMILES the
        // name column map supplies the molecule names.
        MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0], columnIndex_0_1, keyToTitle, false, m_exec,smilesColToMolCol[0],m_columnName);
        logger.info("Finished preparing file time "+(System.currentTimeMillis()-prevTimeInput)/1000.0+" seconds");

        // Guards against an empty name by building one from the job name and suffix.
        if (inputFileName.trim().length()==0) {
            inputFileName = m_jobname+"_in"+fileSuffix;
        }

        // From here on the file name, not the column name, is what the command line uses.
        m_fn_columnName = inputFileName;

        // Host, job name and -WAIT come first; the format flag and input file follow, and the
        // input file is given relative to the temp directory, which becomes the working directory.
        cmdlines[0] += " -HOST "+JobHostManager.prepareHostString(m_hostname);
        cmdlines[0] += " -JOB "+m_jobname+" ";
        cmdlines[0] += " -WAIT  ";
        cmdlines[0] += " " + formatFlag + " " + m_fn_columnName;

        // With include-data on and a non-SMILES input the output is written with -odata; otherwise
        // with -o. In both cases the output name ends in .fp, which the later existence check
        // relies on.
        if (m_includeData && !m_inputIsSmiles)
            cmdlines[0] += " " + "-odata " + MAEFileUtils.substringUntilLast(m_fn_columnName,".")+".fp";
        else
            cmdlines[0] += " " + "-o" + " "+ MAEFileUtils.substringUntilLast(m_fn_columnName,".")+".fp";	

        cmdlines[0] += " " + "-fptype" + " ";
        cmdlines[0] += m_fingerprintType;

        // SMILES input asks for a -bad.smi file and SD input for a -bad.sdf file; the second
        // output table is read from that file, and a missing -bad.smi stops the run.
        if (m_inputIsSmiles)
        {
            cmdlines[0] += " " + "-obad" + " "+ MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"-bad.smi ";
        }
        else cmdlines[0] += " ";

        if (m_inputIsSD)
        {
            cmdlines[0] += " " + "-obad" + " "+ MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"-bad.sdf ";
        }
        else cmdlines[0] += " ";

        // MACCS fingerprints get no -atomtype option; every other type passes m_fpAtomType.
        if (m_usefpAtomType) {
            cmdlines[0] += " " + "-atomtype" + " ";
            cmdlines[0] += m_fpAtomType;
        } else cmdlines[0] += " ";

        // Within the frequency filter, "omit in single" replaces -min with -noone and "omit if set
        // in all" replaces -max with -noall; for example use-omit-less with omit-in-single gives
        // only "-noone".
        if(m_frequencyFilter)
        {
            if (m_useOmitLess && !m_omitInSingle) {
                cmdlines[0] += " " + "-min" + " ";
                cmdlines[0] += m_omitLess;
            } else cmdlines[0] += " ";

            if (m_useOmitMore && !m_omitSetInAll) {
                cmdlines[0] += " " + "-max" + " ";
                cmdlines[0] += m_omitMore;
            } else cmdlines[0] += " ";

            if (m_omitInSingle) {
                cmdlines[0] += " " + "-noone" + " ";
            } else cmdlines[0] += " ";

            if (m_omitSetInAll) {
                cmdlines[0] += " " + "-noall" + " ";
            } else cmdlines[0] += " ";
        }
        else if(m_infoFilter) {
            // Reached only when the frequency filter is off; -mostSig is then added with
            // m_mostSig, 1000 by default.
            if (m_retainMostSigBits) {
                cmdlines[0] += " " + "-mostSig" + " ";
                cmdlines[0] += m_mostSig;
                cmdlines[0] += " ";
            } else cmdlines[0] += " ";
        }
        // At most one precision flag is added, chosen by the flags set from m_precisionValue; for
        // example value 1 adds "-reduce 21".
        if (m_64bitprecision) {
            cmdlines[0] += " " + "-xp" + " ";
        } else if (m_1024bitprecision) {
            cmdlines[0] += " " + "-reduce 22" + " ";
        } else if (m_2048bitprecision) {
            cmdlines[0] += " " + "-reduce 21" + " ";
        } else if (m_4096bitprecision) {
            cmdlines[0] += " " + "-reduce 20" + " ";
        } else cmdlines[0] += " ";

        // This -reduce comes from a separate setting and is added after the precision flag, so
        // with precision 0 and reduction on the line carries two -reduce options.
        if (m_shouldReducePrecision) {
            cmdlines[0] += " " + "-reduce" + " ";
            cmdlines[0] += m_precisionToReduce;
            cmdlines[0] += " ";
        } else cmdlines[0] += " ";

        // Only values from 1 to 13 add -scaling; 0, the default, and anything outside that range
        // add nothing.
        if (m_compress) {
            cmdlines[0] += " " + "-compress" + " ";
        } else cmdlines[0] += " ";

        if (m_scalingOption > 0 && m_scalingOption < 14) {
            cmdlines[0] += " " + "-scaling" + " ";
            cmdlines[0] += m_scalingOption;
        } else cmdlines[0] += " ";

        // Unused prefix variable; the same text is passed directly in the next call.
        String flowVariablePrefix = "CanvasFPGen";
        Map<String, FlowVariable> flow_variable_map = getAvailableFlowVariables();
        boolean[] options_from_col = new boolean[1];
        // Flow variables available to the node are substituted into the trimmed command line
        // before it runs.
        cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map,null,null,-1,tmpDir,"",options_from_col,cmdlines[0].trim(),"CanvasFPGen",logger,nodeName,true," ");

        final BufferedDataTable[] finData = inData;
        // The worker thread cannot throw a checked exception to execute, so an IOException is
        // stored here and rethrown by the main thread after the join.
        final IOException[] execFailure = new IOException[1];

        // Runs the backend and waits for it; the process is published in procs[0] at once so the
        // view thread can attach to its output.
        final Thread execThread = new Thread() {
            @Override
            public void run() {
                try 
                {
                    Process proc = null;
                    long prevTimeExec = System.currentTimeMillis();
                    logger.info(getDateString() + ": Running cmdline[0]='=" + cmdlines[0]+"'");

                    // A one-element array; each Windows branch below keeps exactly one element.
                    String[] execArgs = {cmdlines[0]};

                    if (MAEFileUtils.isWindows)
                    {
                        // The run-script branch drops everything up to and including the first
                        // "run " in the command, e.g. "tool run prog -x" becomes "prog -x", and
                        // passes the rest to the winrun.bat script.
                        if (useWinRun[0])
                        {
                            if(execArgs[(execArgs.length-1)].indexOf("run ")>=0)
                                execArgs[(execArgs.length-1)] = execArgs[(execArgs.length-1)].substring(execArgs[(execArgs.length-1)].indexOf("run ")+4);

                            MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat",logger);
                            MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js",logger);
                            execArgs = new String[]{ "'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat' " + execArgs[(execArgs.length-1)] };
                        }
                        else if (useWinNothing[0])
                        {
                            // Passes the command unchanged.
                            execArgs[(execArgs.length-1)] = execArgs[(execArgs.length-1)];
                            execArgs = new String[]{ execArgs[(execArgs.length-1)] };
                        } 
                        else if (useWinSh[0])
                        {
                            // change the command-line string into a file
                            File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
                            // The sh branch writes the converted command into a temp .sh file,
                            // registered for cleanup, and runs that file with sh.
                            allTempFiles.add(inFile);

                            // and write the command-line string as the first line of the file
                            FileWriter fw = new FileWriter(inFile);
                            fw.write(MAEFileUtils.convertFileName(execArgs[(execArgs.length-1)]));
                            fw.close();

                            execArgs[(execArgs.length-1)] = "sh "+"\"" + inFile.getAbsolutePath() + "\"";
                        }
                        else
                        {
                            // Default Windows branch: the command is converted by
                            // MAEFileUtils.convertFileName and run through the run.bat script.
                            execArgs[(execArgs.length-1)] = MAEFileUtils.convertFileName(execArgs[(execArgs.length-1)]);

                            MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",logger);
                            execArgs = new String[]{ "'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' " + execArgs[(execArgs.length-1)] };
                        }

                        logger.info("WINDOWS: '" + execArgs[(execArgs.length-1)] + "'");
                    }

                    // Since execArgs always has one element here, the command string goes to
                    // MAEFileUtils.exec with the temp directory as working directory.
                    if (execArgs.length==1) proc = MAEFileUtils.exec(execArgs[0],null,tmpDir);
                    else proc = Runtime.getRuntime().exec(execArgs,null,tmpDir);

                    // Published before waitFor so the view thread and clearProc/reloadProc can
                    // reach the running process.
                    procs[0] = proc;
                    proc.waitFor();
                    // On cancel the thread returns without storing the process for the monitor
                    // view.
                    if (m_isCanceled) return;
                    logger.info("Completed time "+(System.currentTimeMillis()-prevTimeExec)/1000.0+" seconds");

                    // assign the process for the monitor view
                    m_procArr[0] = proc;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // Only I/O failures are reported back; an interrupt is printed and the run
                    // continues to the output checks.
                    execFailure[0] = ioe;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }  
        };
        // make sure that all of the OutputViews will know that they have a stream
        viewIsStream[0] =  true;
        // Marks view 0 as fed from a stream of executable 0 before the threads start, so the view
        // helper reads the process output.
        viewStream[0] = 2;
        viewStreamFromExec[0] = 0;

        for (int k=0; k</*numberOfViews*/1; k++) {
            viewText[k] = "";
        }	
        for (int k=0; k</*numberOfViews*/1; k++) {
            viewFilesIS[k] = null;
            viewFilesIS2[k] = null;
        }
        for (int k=0; k</*numCmdLines+numMiscOptions*/0; k++) {
            addToViewFilesIS[k] = null;
            addToViewFilesIS2[k] = null;
        }

        // Status is set to running and views are notified before the thread starts, so the view
        // never shows the process without a running state.
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        notifyViews(this);
        // The worker starts before the view-updater thread is created; the updater receives
        // execThread so that it can wait on it.
        execThread.start();

        // this is here so that if we cancel the thread, we can run the cleanup code
        m_stopThread[0] = false;

        // The updater thread follows the worker thread and refreshes the view text while the
        // process runs; m_stopThread lets a cancel stop it.
        m_thread[0] = new Thread() {
            @Override
            public void run() {
                MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,execThread,viewIsStream,viewStream,viewFilesIS,viewFilesIS2,viewTextIsHTML,viewStreamFromExec,beforeViewText,afterViewText,procs,addToViewFiles,addToViewFilesIS,addToViewFilesIS2,addToViewIsStream,addToViewStream,addToViewStreamViewNumber,execISout,execISerr,executableHasViewThatReadsFromStream,viewFiles,addToViewStreamFromExec,viewText,logger,thisObj,m_stopThread,m_thread,tmpDir);
            }
        };

        // Cleared so the monitor does not show a process from a previous run.
        m_procArr[0] = null;
        m_thread[0].start();

        // wait for the process thread first, then for the view-updating thread
        try { execThread.join(); } catch (Throwable r) {}
        // Order matters: the worker is joined first, then the updater, whose reference may already
        // be null.
        if (m_thread[0]!=null)
            m_thread[0].join();
        m_thread[0] = null; 	
        m_procArr[0] = null;

        // call this to make sure at least one update is done after the process is finished
        MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr,
                procs
                );

        // On cancel the readers and view streams are closed, temp files are deleted if the
        // preference asks for it, and the run ends with an exception instead of output tables.
        if (m_isCanceled) {
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_jobname, ".")+"'");
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_jobname, "."), tmpDir);
                MAEFileUtils.clearFiles(allTempFiles);
            }
            beforeCanceledException();
            throw new Exception("Canceled");
        }

        // A failed launch reported by the worker ends the run here, after cleanup, with the
        // original IOException.
        if (execFailure[0] != null) {
            releaseTempResources(allTempReaders, allTempFiles, tmpDir);
            setStatus(Status.ERROR);
            throw execFailure[0];
        }

        // Both output slots start with empty column lists; slot 0 always gets the fingerprint
        // column and slot 1 gets columns only for SMILES or SD input.
        boolean[] redoDataTableSpec = new boolean[/*numOutputSlots*/2];
        BufferedDataTable[] outputBT = new BufferedDataTable[/*numOutputSlots*/2];
        Vector[] dataColumnSpecCreators = new Vector[/*numOutputSlots*/2];
        for (int i = 0; i < /*numOutputSlots*/2; i++)
            dataColumnSpecCreators[i] = new Vector();
        DataColumnSpecCreator dcsc = null;

        // the fingerprint output file of canvasFPGen
        BufferedInputStream fpStream = null;
        int fpFileLength = 0;
        // The .fp output is looked for in the temp directory under the name derived from the temp
        // input file; if it is missing, the view text is logged and the run fails.
        File fpFile = new File(tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".fp");
        if (!fpFile.exists()) {
            JobHostManager.checkScriptsVariable(logger);
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            if (m_thread[0]!=null && m_thread[0].isAlive())
                m_thread[0].join();
            notifyViews(this);
            MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
            releaseTempResources(allTempReaders, allTempFiles, tmpDir);
            throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".fp" + "' not found");
        }
        // The whole file is read into one buffer, so its length is cast to int and used as the
        // buffer size.
        fpStream = new BufferedInputStream(new FileInputStream(fpFile));
        fpFileLength = (int) fpFile.length();

        // The column property fingerprint_precision is "64" only when -xp was passed, otherwise
        // "32", matching the precision given to each FingerPrintCell.
        dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("FingerPrint",FingerPrintCell.TYPE));
        Hashtable<String, String> outProps = new Hashtable<String, String>();
        String precStr = "32";
        if (m_64bitprecision)
            precStr = "64";
        outProps.put("fingerprint_precision",precStr);
        dcsc.setProperties(new DataColumnProperties(outProps));

        // Slot 1 gets Smiles and Title columns for SMILES input, a single Sdf column for SD input,
        // and nothing for Maestro input.
        if (m_inputIsSmiles) {
            dataColumnSpecCreators[/*outputSlot*/1].add(new DataColumnSpecCreator("Smiles",DataType.getType(SmilesCell.class)));
            dataColumnSpecCreators[/*outputSlot*/1].add(new DataColumnSpecCreator("Title",DataType.getType(StringCell.class)));
        }
        int sdfColumnPlace = -1;
        HashSet sdfProps = new HashSet();
        boolean sdfFinished = false;
        if (m_inputIsSD) {
            dataColumnSpecCreators[/*outputSlot*/1].add(new DataColumnSpecCreator("Sdf",DataType.getType(SdfCell.class)));
        }

        // Creates one data container per output slot from the column lists and fills
        // allColumnSpecs for the cell checks below.
        BufferedDataContainer[] bdc = new BufferedDataContainer[/*numOutputSlots*/2];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[/*numOutputSlots*/2][];
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

        int rowID = 0;
        int colID = 0;

        // first output: the whole fingerprint file becomes one cell
        long prevTimeOutput0 = System.currentTimeMillis();
        logger.info("Preparing output");
        // Row keys are "Row0", "Row1" and so on; if a key was already used, the number is raised
        // until a free one is found.
        boolean continueToNextRow0 = true;
        boolean anyOutput0 = false;
        rowID = 0;
        colID = 0;
        RowIterator rowIteratorForKey0 = null;
        HashSet<String> allRowKeys0 = new HashSet<String>();
        // The input rows are iterated alongside, but the row taken here is not used for the output
        // cells.
        if (inData.length > 0) {
            rowIteratorForKey0 = inData[0].iterator();
        }
        while (continueToNextRow0) {
            hasErrorsForLine[0] = false;
            DataRow dataRowForKey0 = (rowIteratorForKey0 != null && rowIteratorForKey0.hasNext()) ? rowIteratorForKey0.next() : null;
            RowKey rk = new RowKey("Row" + rowID);
            while (allRowKeys0.contains(rk.toString())) {
                rowID++;
                rk = new RowKey("Row" + rowID);
            }
            allRowKeys0.add(rk.toString());

            Vector allDataCells = new Vector();
            anyOutput0 = true;
            // The first pass reads all bytes the stream reports as available into the buffer and
            // wraps them in one FingerPrintCell; on the next pass nothing is available and the
            // loop ends, so the first table holds at most one row.
            if (fpStream.available() > 0) {
                int lengthOfData = 0;
                int avail = 0;
                byte[] b = new byte[fpFileLength];
                // Each read starts at the offset already filled; for example a 5000-byte file read
                // in one 5000-byte chunk leaves lengthOfData at 5000.
                while ((avail = fpStream.available()) > 0) {
                    lengthOfData += fpStream.read(b, lengthOfData, avail);
                }
                logger.info("lengthOfData_0_1=" + lengthOfData + " fileLength_0_1=" + fpFileLength);
                DataColumnSpec dcs = null;
                try {
                    // Any failure building the cell stops the run with a format error, after
                    // waiting for the view thread, logging the views and cleaning up.
                    dcs = allColumnSpecs[0][allDataCells.size()];
                    int prec = 32;
                    if (m_64bitprecision)
                        prec = 64;
                    allDataCells.add(new FingerPrintCell(prec, b));
                } catch (Exception ex) {
                    if (m_thread[0]!=null && m_thread[0].isAlive())
                        m_thread[0].join();
                    MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
                    fpStream.close();
                    releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                    setStatus(Status.ERROR);
                    throw new Exception("Error: output has incorrect format: dcs=" + dcs + " is not correct");
                }
            } else {
                // An empty .fp file ends the loop on the first pass and leaves the first table
                // empty.
                continueToNextRow0 = false;
            }

            // cancel the execution if cancel was clicked
            boolean isCan = false;
            // Cancel is checked on every pass, and a cancel cleans up and throws before the row is
            // added.
            try {
                exec.checkCanceled();
            } catch(CanceledExecutionException cee) {
                isCan = true;
            }
            if (isCan) {
                m_isRunning = false;
                m_status = "Canceled";
                m_isCanceled = true;
                notifyViews(this);
                fpStream.close();
                releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                beforeCanceledException();
                throw new Exception("Canceled");
            }

            // create the data cells for each column, then the row 
            if (continueToNextRow0) {
                // Cells are copied from the vector in insertion order, so their order matches the
                // column specs of slot 0.
                anyOutput0 = true;
                DataCell[] dc = new DataCell[allDataCells.size()];
                int q = 0;
                for (Enumeration en=allDataCells.elements(); en.hasMoreElements(); q++) {
                    dc[q] = (DataCell)en.nextElement();
                }
                DataRow row = new DefaultRow(rk, dc); 
                bdc[0].addRowToTable(row);
                rowID++;
                if (hasErrorsForLine[0]) {
                    hasErrors[0] = true;
                }
                if (hasAllErrors[0] && !hasErrorsForLine[0]) {
                    hasAllErrors[0] = false;
                }
            }
        }
        // The stream is closed after the loop; error paths above close it themselves.
        fpStream.close();
        // Fails the run when the loop marked no output.
        if (!anyOutput0) {
            JobHostManager.checkScriptsVariable(logger);
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            if (m_thread[0]!=null && m_thread[0].isAlive())
                m_thread[0].join();
            notifyViews(this);
            MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
            throw new Exception("Output files not found.");
        }
        logger.info("Finished preparing output: time "+(System.currentTimeMillis()-prevTimeOutput0)/1000.0+" seconds");

        // second output: the molecules that could not be processed
        long prevTimeOutput1 = System.currentTimeMillis();
        logger.info("Preparing output");
        // For SMILES input the -bad.smi file must exist; it is read line by line through a
        // byte-counting stream and registered for closing.
        BufferedReader badSmilesReader = null;
        ByteCountingStream badSmilesStream = null;
        if (m_inputIsSmiles) {
            File badSmilesFile = new File(tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-bad.smi");
            if (!badSmilesFile.exists()) {
                JobHostManager.checkScriptsVariable(logger);
                m_isComplete = false;
                m_isCanceled = false;
                m_isRunning = false;
                m_isError = true;
                m_status = "Error";
                if (m_thread[0]!=null && m_thread[0].isAlive())
                    m_thread[0].join();
                notifyViews(this);
                MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
                releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-bad.smi" + "' not found");
            }
            badSmilesStream = new ByteCountingStream(new FileInputStream(badSmilesFile));
            badSmilesReader = new BufferedReader(new InputStreamReader(badSmilesStream));
            allTempReaders.add(badSmilesReader);
        }
        BufferedReader badSdfReader = null;
        File badSdfFile = null;
        // For SD input the -bad.sdf file is opened; if opening fails, progress is set, views are
        // logged, temp resources are released and the exception is rethrown.
        if (m_inputIsSD) {
            try {
                badSdfReader = new BufferedReader(new FileReader(badSdfFile = new File(tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-bad.sdf")));
                allTempReaders.add(badSdfReader);
            } catch (Exception ex) {
                if (m_thread[0]!=null && m_thread[0].isAlive())
                    m_thread[0].join();
                exec.setProgress(1.0, "Error parsing input");
                MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
                releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                setStatus(Status.ERROR);
                throw ex;
            }
        }
        Iterator badSdfIterator = null;
        if (m_inputIsSD) {
            // Splits the SD file into records; each record becomes one Sdf cell below.
            badSdfIterator = MAEFileUtils.parseBufferReaderForSDFIterator(exec, badSdfReader, badSdfFile, true, true, 1, 100000);
        }
        // Same row-key scheme as the first table, restarting at "Row0".
        boolean continueToNextRow1 = true;
        boolean anyOutput1 = false;
        rowID = 0;
        colID = 0;
        RowIterator rowIteratorForKey1 = null;
        HashSet<String> allRowKeys1 = new HashSet<String>();
        if (inData.length > 0) {
            rowIteratorForKey1 = inData[0].iterator();
        }
        while (continueToNextRow1) {
            hasErrorsForLine[1] = false;
            DataRow dataRowForKey1 = (rowIteratorForKey1 != null && rowIteratorForKey1.hasNext()) ? rowIteratorForKey1.next() : null;
            RowKey rk = new RowKey("Row" + rowID);
            while (allRowKeys1.contains(rk.toString())) {
                rowID++;
                rk = new RowKey("Row" + rowID);
            }
            allRowKeys1.add(rk.toString());

            Vector allDataCells = new Vector();
            // Each SMILES line is split on spaces into the slot 1 columns by
            // MAEFileUtils.fillOneCSVRowFromString, which also decides through continueArr whether
            // a row follows; a null line comes from the end of the file.
            if (m_inputIsSmiles) {
                String dataLine = "";
                boolean readDataLine = false;
                try {
                    dataLine = badSmilesReader.readLine();
                    readDataLine = dataLine != null;
                } catch (Exception e) {
                    readDataLine = false;
                }
                boolean[] continueArr = {continueToNextRow1};
                // The flag is passed in an array so the helper can change it.
                anyOutput1 = MAEFileUtils.fillOneCSVRowFromString(readDataLine, dataLine, false, badSmilesReader, true, allDataCells, dataColumnSpecCreators[1].size(), " ", allColumnSpecs[1], hasErrorsForLine, 1, continueArr, anyOutput1, m_thread, logger, viewShouldLogOnError, viewText);
                continueToNextRow1 = continueArr[0];
            }
            anyOutput1 = true;
            // Maestro input ends the loop on the first pass before any row is added, so its second
            // table stays empty.
            if (m_inputIsMAE) {
                continueToNextRow1 = false;
            }
            // SD input adds one row per record and stops when the iterator is exhausted.
            if (m_inputIsSD) {
                if (badSdfIterator.hasNext()) {
                    Object cellStr = badSdfIterator.next();
                    allDataCells.add(MAEFileUtils.createSdfInstance(cellStr.toString()));
                } else {
                    continueToNextRow1 = false;
                }
            }

            // cancel the execution if cancel was clicked
            boolean isCan = false;
            try {
                exec.checkCanceled();
            } catch(CanceledExecutionException cee) {
                isCan = true;
            }
            if (isCan) {
                releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                m_isRunning = false;
                m_status = "Canceled";
                m_isCanceled = true;
                notifyViews(this);
                beforeCanceledException();
                throw new Exception("Canceled");
            }

            // create the data cells for each column, then the row 
            if (continueToNextRow1) {
                anyOutput1 = true;
                DataCell[] dc = new DataCell[allDataCells.size()];
                int q = 0;
                for (Enumeration en=allDataCells.elements(); en.hasMoreElements(); q++) {
                    dc[q] = (DataCell)en.nextElement();
                }
                DataRow row = new DefaultRow(rk, dc); 
                bdc[1].addRowToTable(row);
                rowID++;
                if (hasErrorsForLine[1]) {
                    hasErrors[1] = true;
                }
                if (hasAllErrors[1] && !hasErrorsForLine[1]) {
                    hasAllErrors[1] = false;
                }
            }
        }
        // As with the first table, the run fails when no output was marked.
        if (!anyOutput1) {
            JobHostManager.checkScriptsVariable(logger);
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            if (m_thread[0]!=null && m_thread[0].isAlive())
                m_thread[0].join();
            notifyViews(this);
            MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
            throw new Exception("Output files not found.");
        }
        logger.info("Finished preparing output: time "+(System.currentTimeMillis()-prevTimeOutput1)/1000.0+" seconds");

        // Builds the final tables from the containers; redoDataTableSpec lets a slot's spec be
        // rebuilt if properties were changed during the run.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
        // Temp files are removed only if the delete.temp preference is on; this covers files
        // starting with the job name and those registered in allTempFiles.
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_jobname, ".")+"'");
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_jobname, "."), tmpDir);
            MAEFileUtils.clearFiles(allTempFiles);
        }
        exec.setProgress(1.0, "Finished");
        // Flow variables from earlier runs with the "CanvasFPGen" prefix are reset before the
        // backend path is pushed as "backend".
        resetFlowVariables("CanvasFPGen");
        pushFlowVariableString("backend", backend);
        m_isRunning = false;
        m_status = "Finished";
        m_isComplete = true;
        notifyViews(this);
        // Cleared so the job monitor no longer holds this run's context.
        m_exec = null;
        m_endOfExecutionTime = System.currentTimeMillis();
        return outputBT;
    }

    /**
     * Shared cleanup for error and cancel paths: closes the registered readers and all view
     * streams, then deletes temp files when the delete.temp preference is on.
     */
    private void releaseTempResources(Vector<Reader> readers, Vector<File> files, File tmpDir) {
        MAEFileUtils.clearReaders(readers);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_jobname, ".")+"'");
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_jobname, "."), tmpDir);
            MAEFileUtils.clearFiles(files);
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

        // validateSpecs returns the column to use, which may differ from the stored name; the type
        // checks below use the returned name.
        m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
        
		Vector<String> invalidSettingsStrings = new Vector<String>();

		// verify that entries are integers
		boolean shouldThrow = false;
		
		// When reduction is on, the text must parse as an integer greater than zero; "0", "-2" or
		// "abc" all add an error message.
		if(m_shouldReducePrecision)
		{
			try
			{
				int precisionToReduce = Integer.valueOf(m_precisionToReduce);
				if(precisionToReduce<=0)
					shouldThrow = true;
			}
			catch(Exception ex1)
				{shouldThrow = true;}
		}
			if(shouldThrow)
					invalidSettingsStrings.add("Invalid parameter for reducing the precision: the number of bits needs to be a positive integer");

		// The type flags are derived the same way as in execute, so the predicted columns match
		// the tables execute builds.
		boolean m_inputIsMAE = inSpecs[0].getColumnSpec(thisObj.m_columnName).getType().isCompatible(MaestroValue.class);
		boolean m_inputIsSmiles = inSpecs[0].getColumnSpec(thisObj.m_columnName).getType().isCompatible(SmilesValue.class);
		boolean m_inputIsSD = inSpecs[0].getColumnSpec(thisObj.m_columnName).getType().isCompatible(SdfValue.class);

		// Smiles input needs a string or integer column holding the molecule names
		if (m_inputIsSmiles && inSpecs != null && inSpecs[0] != null) {
			// A stored name column is kept only if it exists and holds strings or integers;
			// otherwise it is cleared and another column is chosen.
			DataColumnSpec dcs = inSpecs[0].getColumnSpec(thisObj.m_smilesMoleculeNameColumn);
			boolean isSet = false;
			if (dcs != null) {
				DataType dt = dcs.getType();
				if (!dt.equals(StringCell.TYPE) && !dt.isCompatible(IntValue.class))
					thisObj.m_smilesMoleculeNameColumn = "";
				else
					isSet = true;
			} else {
				thisObj.m_smilesMoleculeNameColumn = "";
			}
			// Takes the first string or integer column other than the molecule column; if none
			// exists, an error is recorded.
			if (!isSet) {
				// pick the first other string or integer column
				for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
					DataColumnSpec dcs2 = inSpecs[0].getColumnSpec(i);
					if (!dcs2.getName().equals(m_columnName)) {
						DataType dt = dcs2.getType();
						if (dt.equals(StringCell.TYPE) || dt.isCompatible(IntValue.class)) {
							m_smilesMoleculeNameColumn = inSpecs[0].getColumnSpec(i).getName();
							isSet = true;
							break;
						}
					}
				}
			}
			if (!isSet)
				invalidSettingsStrings.add("Smiles input needs a column to specify the molecule names");
		}

		boolean m_usefpAtomType = (m_fingerprintType!=null && !m_fingerprintType.equals("maccs"));
	
        // each vector member is a list of columns to which this column will be appended
        Vector[] dataColumnSpecCreators = new Vector[/*numOutputSlots*/2];
        for(int i = 0; i < /*numOutputSlots*/2; i++)
            dataColumnSpecCreators[i] = new Vector();
        
        DataColumnSpecCreator dcsc = null;
        
        // Both branches build the same columns: a FingerPrint column in slot 0 and, for slot 1,
        // Smiles plus Title or a single Sdf column depending on the input type.
        if (inSpecs.length == 0) {
            // add each column that is always in the table.
            // These are the output columns that include calculations
			
		dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("FingerPrint",FingerPrintCell.TYPE));
		
		Hashtable<String, String> outProps = new Hashtable<String, String>();
		String precStr = "32";
		// Only precision value 4 predicts "64", matching the -xp choice in execute.
		if(m_precisionValue==4)
			precStr = "64";
		outProps.put("fingerprint_precision",precStr);
		dcsc.setProperties(new DataColumnProperties(outProps));
                
		if ((m_inputIsSmiles))
                    // add each column that is always in the table
		{
                dataColumnSpecCreators[/*outputSlot*/1].add(new DataColumnSpecCreator("Smiles",DataType.getType(SmilesCell.class)));
                dataColumnSpecCreators[/*outputSlot*/1].add(new DataColumnSpecCreator("Title",DataType.getType(StringCell.class)));
		}

		if ((m_inputIsSD))
                    // add each column that is always in the table
		{
                dataColumnSpecCreators[/*outputSlot*/1].add(new DataColumnSpecCreator("Sdf",DataType.getType(SdfCell.class)));
		}
            
        }
        else {
            // add each column that is always in the table.
            // These are the output columns that include calculations
		dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("FingerPrint",FingerPrintCell.TYPE));
		
		Hashtable<String, String> outProps = new Hashtable<String, String>();
		String precStr = "32";
		if(m_precisionValue==4)
			precStr = "64";
		outProps.put("fingerprint_precision",precStr);
		dcsc.setProperties(new DataColumnProperties(outProps));
		
		if (m_inputIsSmiles)
                    // add each column that is always in the table
		{
                dataColumnSpecCreators[/*outputSlot*/1].add(new DataColumnSpecCreator("Smiles",DataType.getType(SmilesCell.class)));
                dataColumnSpecCreators[/*outputSlot*/1].add(new DataColumnSpecCreator("Title",DataType.getType(StringCell.class)));
		}

		if (m_inputIsSD)
                    // add each column that is always in the table
		{
                dataColumnSpecCreators[/*outputSlot*/1].add(dcsc = new DataColumnSpecCreator("Sdf",DataType.getType(SdfCell.class)));
		}
		}
		
        // All recorded messages are joined with " and " into one exception; for example two
        // problems give "A and B".
        if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			Enumeration en = invalidSettingsStrings.elements();
			while (en.hasMoreElements()) {
				String iS = (String)en.nextElement();
				if (en.hasMoreElements())
					invString += iS+" and ";
				else
					invString += iS;
            }
            throw new InvalidSettingsException(invString);
        }
        
        DataTableSpec[] dts = new DataTableSpec[
           /*numOutputSlots*/2
          ];
        
        DataColumnSpec[] dcs;
        // A slot with no columns gets a null spec; for Maestro input slot 1 has no columns, so its
        // spec is null.
        for(int i = 0; i < /*numOutputSlots*/2; i++)
        {
            if (dataColumnSpecCreators[i].size()>0) {
                dcs = new DataColumnSpec[dataColumnSpecCreators[i].size()];
                int j = 0;
                for (Enumeration en = dataColumnSpecCreators[i].elements(); en.hasMoreElements() ; j++) {
                    dcsc = (DataColumnSpecCreator)en.nextElement();
                    dcs[j] = dcsc.createSpec();
                }
                dts[i] = new DataTableSpec(dcs);
            }
            // else null is returned for the table at this position
        }
        return dts;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
		
    	// Every value is stored under its CFG key or a fixed name; loadValidatedSettingsFrom and
    	// validateSettings read the same keys.
    	settings.addString("column_name", m_columnName);
	    settings.addString("hostname",m_hostname);
	
    	settings.addString(CFG_SMILES_MOLECULE_NAME_COLUMN, m_smilesMoleculeNameColumn);
	
    	settings.addString(CFG_FINGERPRINT_TYPE, m_fingerprintType);
	
    	settings.addInt(CFG_PRECISION_VALUE, m_precisionValue);
	
    	settings.addString(CFG_ATOM_TYPE, m_fpAtomType);
	
    	settings.addBoolean(CFG_USE_OMIT_LESS, m_useOmitLess);
	
    	settings.addString(CFG_OMIT_LESS, m_omitLess);
	
    	settings.addBoolean(CFG_USE_OMIT_MORE, m_useOmitMore);
	
    	settings.addString(CFG_OMIT_MORE, m_omitMore);
	
    	settings.addBoolean(CFG_OMIT_IN_SINGLE, m_omitInSingle);
	
    	settings.addBoolean(CFG_OMIT_SET_IN_ALL, m_omitSetInAll);
	
    	settings.addBoolean(CFG_SHOULD_REDUCE_PRECISION, m_shouldReducePrecision);
	
    	settings.addString(CFG_PRECISION_TO_REDUCE, m_precisionToReduce);
	
    	settings.addBoolean(CFG_COMPRESS, m_compress);
	
    	settings.addInt(CFG_SCALING_OPTION, m_scalingOption);
	
    	settings.addBoolean(CFG_INCLUDE_DATA, m_includeData);
	
    	settings.addBoolean(CFG_RETAIN_MOSTSIG_BITS, m_retainMostSigBits);
	
    	settings.addInt(CFG_MOST_SIG, m_mostSig);
	
    	settings.addBoolean(CFG_FREQUENCY_FILTER, m_frequencyFilter);
	
    	settings.addBoolean(CFG_INFO_FILTER, m_infoFilter);
	
    	// The plugin bundle version is stored so that loading can log when a node was saved by a
    	// different version.
    	settings.addString("draralin_plugin_version", (DraralinUIPlugin.getDefault().getBundle().getHeaders()).get("Bundle-Version"));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

		// A missing version key is ignored; the empty string then leads to the log message for
		// nodes saved without a version.
		String loadedVersionString = "";
		try { loadedVersionString = settings.getString("draralin_plugin_version"); } catch (Exception ex) {}
       	try {
			    String currentVersionString = (DraralinUIPlugin.getDefault().getBundle().getHeaders()).get("Bundle-Version");
			    
				
				if ((loadedVersionString!=null && loadedVersionString.toString().trim().length()!=0)) {
				    if (!currentVersionString.equals(loadedVersionString)) {
				        logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString+"'");
				    }
				} else {
				    logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
				}
         	} catch (Exception ex) {}
		
	
        // Every key except the fingerprint type is optional: when it is missing, the field keeps
        // its current value.
        try { 
    		m_columnName = settings.getString("column_name");
    	} catch (Exception inse) {}
	
        try { 
    		m_smilesMoleculeNameColumn = settings.getString(CFG_SMILES_MOLECULE_NAME_COLUMN);
    	} catch (Exception inse) {}
	
 		// Not wrapped in a try, so settings without a fingerprint type fail to load.
 		m_fingerprintType = settings.getString(CFG_FINGERPRINT_TYPE);
	
        try { 
    		m_precisionValue = settings.getInt(CFG_PRECISION_VALUE);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_fpAtomType = settings.getString(CFG_ATOM_TYPE);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_useOmitLess = settings.getBoolean(CFG_USE_OMIT_LESS);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_omitLess = settings.getString(CFG_OMIT_LESS);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_useOmitMore = settings.getBoolean(CFG_USE_OMIT_MORE);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_omitMore = settings.getString(CFG_OMIT_MORE);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_omitInSingle = settings.getBoolean(CFG_OMIT_IN_SINGLE);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_omitSetInAll = settings.getBoolean(CFG_OMIT_SET_IN_ALL);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_shouldReducePrecision = settings.getBoolean(CFG_SHOULD_REDUCE_PRECISION);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_precisionToReduce = settings.getString(CFG_PRECISION_TO_REDUCE);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_compress = settings.getBoolean(CFG_COMPRESS);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_scalingOption = settings.getInt(CFG_SCALING_OPTION);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_includeData = settings.getBoolean(CFG_INCLUDE_DATA);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_retainMostSigBits = settings.getBoolean(CFG_RETAIN_MOSTSIG_BITS);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_mostSig = settings.getInt(CFG_MOST_SIG);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_frequencyFilter = settings.getBoolean(CFG_FREQUENCY_FILTER);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_infoFilter = settings.getBoolean(CFG_INFO_FILTER);
    	} catch (InvalidSettingsException inse) {}
	
        try { 
    		m_hostname = settings.getString("hostname");
    	} catch (InvalidSettingsException inse) {}
	
     // View texts and status are read in one try, so the first missing key stops the rest from
     // loading and keeps their current values.
     try { 
    		for (int viewNum = 0; viewNum < /* numberOfViews */1; viewNum++)
    		{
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
		} catch (InvalidSettingsException inse) {}	
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

		// Only the fingerprint type is required for validation; every other key is read and any
		// missing-key exception is ignored, and the values themselves are not checked.
		String loadedVersionString = "";
		try { loadedVersionString = settings.getString("draralin_plugin_version"); } catch (Exception ex) {}
       	try {
   			    String currentVersionString = (DraralinUIPlugin.getDefault().getBundle().getHeaders()).get("Bundle-Version");
   				if ((loadedVersionString!=null && loadedVersionString.toString().trim().length()!=0)) {
   				    if (!currentVersionString.equals(loadedVersionString)) {
   				        logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString+"'");
   				    }
   				} else {
                   logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
   				}
		 	} catch (Exception ex) {}
		
        try {
            settings.getString("column_name");
        } catch (Exception ex) {}

        try {
            settings.getString(CFG_SMILES_MOLECULE_NAME_COLUMN);
        } catch (Exception ex) {}

        // A missing fingerprint type makes validation fail, as in loading.
        settings.getString(CFG_FINGERPRINT_TYPE);

        try {
            settings.getInt(CFG_PRECISION_VALUE);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getString(CFG_ATOM_TYPE);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getString(CFG_USE_OMIT_LESS);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getString(CFG_OMIT_LESS);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getString(CFG_USE_OMIT_MORE);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getString(CFG_OMIT_MORE);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getBoolean(CFG_OMIT_IN_SINGLE);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getBoolean(CFG_OMIT_SET_IN_ALL);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getBoolean(CFG_SHOULD_REDUCE_PRECISION);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getString(CFG_PRECISION_TO_REDUCE);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getBoolean(CFG_COMPRESS);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getInt(CFG_SCALING_OPTION);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getBoolean(CFG_INCLUDE_DATA);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getBoolean(CFG_RETAIN_MOSTSIG_BITS);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getInt(CFG_MOST_SIG);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getBoolean(CFG_FREQUENCY_FILTER);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getBoolean(CFG_INFO_FILTER);
        } catch (InvalidSettingsException inse) {}

        try {
            settings.getBoolean("hostname");
        } catch (InvalidSettingsException inse) {}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

				// Restores the status flags and view text saved by saveInternals; when the file
				// does not exist the current values are kept.
				try {
				    File f = new File(internDir, "internalData.xml");
				    // Must match the file name and keys written by saveInternals.
				    if (f.exists()) {
				        FileInputStream fis = new FileInputStream(f);
				        NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				        fis.close();
				        
				        m_status = config.getString("status_setting");			
				        m_isRunning = config.getBoolean("isrunning_setting");			
				        m_isCanceled = config.getBoolean("iscanceled_setting");			
				        m_isComplete = config.getBoolean("iscomplete_setting");			
				        m_isError = config.getBoolean("iserror_setting");
				        
				        // Each view is read from its own sub-config "view_" plus the view number.
				        for (int viewNum = 0; viewNum < /* numberOfViews */1; viewNum++) {
							Config subConfig =
								config.getConfig("view_"+viewNum);
							viewText[viewNum] = subConfig.getString("view");
							beforeViewText[viewNum] = subConfig.getString("bview");
							afterViewText[viewNum] = subConfig.getString("aview");
							viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				        } // end loop over all views to read
				        NodeSettingsRO ro = config;
				    } // end if the internals file exists
				} catch (InvalidSettingsException ise) {
				    // translate to an IOException
				    IOException ioe = new IOException(ise.getMessage());
				    ioe.initCause(ise);
				    throw ioe;
				}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

				// Writes status and per-view text into internalData.xml under the internals
				// directory for loadInternals to read.
				Config config = new NodeSettings("FingerPrintGen_internal");
        		config.addString("status_setting",m_status);
        	        config.addBoolean("isrunning_setting",m_isRunning);
	         	config.addBoolean("iscanceled_setting",m_isCanceled);
	        	config.addBoolean("iscomplete_setting",m_isComplete);
			config.addBoolean("iserror_setting",m_isError);
			
			for (int viewNum = 0; viewNum < /* numberOfViews */ 1; viewNum++) {
				Config subConfig =
					config.addConfig("view_"+viewNum);
				// Form feeds are removed from the stored view text and also from the field itself;
				// null texts are saved as empty strings.
				if (viewText[viewNum]!=null) {
					viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'),"");  // no formfeeds
					subConfig.addString("view",viewText[viewNum]);
				} else
					subConfig.addString("view","");
				subConfig.addBoolean("hview",viewTextIsHTML[viewNum]);
				if (beforeViewText[viewNum]!=null) {
					subConfig.addString("bview",beforeViewText[viewNum]);
				} else
					subConfig.addString("bview","");
				if (afterViewText[viewNum]!=null) {
					subConfig.addString("aview",afterViewText[viewNum]);
				} else
					subConfig.addString("aview","");
			}
        		
        		Config settings = config; 
        		File f = new File(internDir, "internalData.xml");
        		FileOutputStream fos = new FileOutputStream(f);
        		config.saveToXML(fos);
    }
	
	/**
	 * Puts a ct_fields property on the column at position place of the given output slot and flags
	 * that slot's spec to be rebuilt.
	 */
	public void finishPopulatingAllPropertiesMaestro(HashSet<String> allProps, boolean[] redoDataTableSpec, int outputSlot, Vector<DataColumnSpecCreator>[] dataColumnSpecCreators, int place) 
	{
		Hashtable<String, String> outProps = new Hashtable<String, String>();
		try
		{
		// Each property name is followed by a tab, and "# atoms" and "# bonds" are appended; for
		// example the names a and b give "a\tb\t# atoms\t# bonds\t", with a and b in the set's
		// iteration order.
		String ctFieldsString = "";
		for (Iterator it = allProps.iterator(); it.hasNext();)
			ctFieldsString += it.next()+"\t";
			ctFieldsString += "# atoms\t";
			ctFieldsString += "# bonds\t";
	
			outProps.put("ct_fields",
			 ctFieldsString);
		}
		catch(Exception ex)
		{ex.printStackTrace();}
		
	 // The existing properties of that column are kept, and only ct_fields is overwritten through
	 // cloneAndOverwrite.
	 DataColumnSpecCreator dcsc = dataColumnSpecCreators[outputSlot].get(place);
	 DataColumnProperties dcp = dcsc.createSpec().getProperties();
	
	 Map<String, String> properties = new HashMap<String, String>();
	
	 dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
	 redoDataTableSpec[outputSlot] = true;
	}

}
