/*
 * Runs the qikprop executable on one structure column of the input table and turns its results
 * into one output table. configure resolves the output-mode flags, picks or checks the structure
 * column and builds the output spec. execute repeats the same flag resolution, writes the column
 * to a temporary file and runs the command in a worker thread while a monitor thread refreshes the
 * log and output views. It then reads the "-out" file back and pairs its structures with input
 * rows. The per-view arrays and the process, stream and thread slots are shared by reference with
 * the MAEFileUtils helpers and both threads, so execute resets them before starting the threads.
 * Options go through the node settings, while status and view text are kept in internalData.xml
 * through saveInternals and loadInternals.
 */
package com.draralin.knime.node.qikprop;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.SdfCell;
import org.knime.chem.types.SdfValue;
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
 * Node model with one input port and one output port, as passed to the superclass constructor.
 * Many fields are one- or three-element arrays rather than plain values, so the anonymous threads
 * in execute and the static MAEFileUtils helpers can read and change the same slots by reference.
 * Inherited fields such as m_hostname, m_tempDir, m_tempFileObj, m_status and the m_is* flags are
 * used throughout without being declared here.
 */
public class QikpropNodeModel extends SchroNodeModel {

	/**
	 * Set to this at the end of the constructor. Inside the anonymous Thread subclasses in
	 * execute, a plain this would mean the thread, so this field is how the monitor thread hands
	 * the node model to MAEFileUtils, and how execute and configure read m_columnName through it.
	 */
	QikpropNodeModel thisObj = null;
	
	static final String nodeName = "QikProp";
	/**
	 * Formats the current time as hours:minutes:seconds followed by month.day.year and is used to
	 * stamp the command line in the run log. If building or applying that pattern throws anything,
	 * the catch falls back to the platform's default date-time format with a short date and a long
	 * time, so a caller always gets some timestamp string.
	 */
	static String getDateString() {
		
		try {
			
			// Convert date into a human readable format in specified format:
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
			
		} catch (Exception e) {
			
			// The fallback uses the default locale, so its layout can differ between machines,
			// unlike the fixed pattern above.
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
			
		}
	}

    // NODE VARIABLES //

    // the executed processes
    Process[] procs = new Process[1];
    // booleans to help set up path for the correct OS
    boolean[] useWinRun = new boolean[1];
    boolean[] useWinSh = new boolean[1];
    boolean[] useWinNothing = new boolean[1];
    // booleans to make sure we don't close the view stream from the executable's stdout/stderr from within.  this must be done in the execution thread
    boolean[] executableHasViewThatReadsFromStream = new boolean[1];
    
    // STREAM REDIRECTION RULES
    // ------------------------
    // the following are indices into the view arrays for the base views or array lists to add more views dynamically
    int[] viewStreamFromExec = new int[3];
    /**
     * All the addTo* arrays are created with length zero, so every loop over them in this class
     * runs zero times. They are still passed, together with the fixed-size arrays, to each
     * MAEFileUtils helper that takes both kinds.
     */
    int[] addToViewStreamFromExec = new int[0];
    
    // * * * * * * * * * //
    
    public void clearProc(int procNum) {
		
		// close the input stream
		// turn off the view flags
		// notify views if something was cleared
		boolean updateViewsFlag = MAEFileUtils.clearProc(
				viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, 
				addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, 
				execISout, execISerr, logger, procNum);
		
		// notify views
		if (updateViewsFlag) {
			
			// MAEFileUtils.clearProc reports whether it changed anything for this process, and
			// views are refreshed only in that case, which avoids a redraw when nothing was
			// cleared.
			notifyViews(this);
			
		}
		
	}
	
	// * * * * * * * * * //
    
    public void reloadProc(int procNum) {
		
		// loop through all the views and for each one stream from file to text
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, 
				viewTextIsHTML, viewIsStream, addToViewIsStream, 
				beforeViewText, afterViewText, viewFiles, 
				addToViewFiles, executableHasViewThatReadsFromStream, 
				execISout, execISerr, procs, procNum);
		
	}
    
	// * * * * * * * * * //
	
    // STREAM REDIRECTION RULES
    // ------------------------
    // indexes into the view arrays to redirect streams from the executable to a view
    int[] viewStream = new int[3];
    // additional indexes into the view array to redirect streams from the executable to a view when we have a list of views
    int[] addToViewStream = new int[0];
    // view numbers for the entries of addToViewStream
    int[] addToViewStreamViewNumber = new int[0];
    
    // * * * * * * * * * //
    
    // whether each view reads from a stream
    boolean[] viewIsStream = new boolean[3];
    // as in viewIsStream but for the dynamic list of views
    boolean[] addToViewIsStream = new boolean[0];

	// * * * * * * * * * //
    
	// store the files to open for viewing
	File[] viewFiles = new File[3];
	/**
	 * Zero-length, like the other addTo* arrays; only the three fixed slots in viewFiles are ever
	 * filled by execute.
	 */
	File[] addToViewFiles = new File[0];
	
	// * * * * * * * * * //
	
	// node variables - set in the configure method
    String m_columnName;
    /**
     * execute overwrites this with the name of the temporary input file written for qikprop. Every
     * derived file name comes from it: the .log, .out and .CSV views and the "-out" result file
     * all use its name up to the last dot.
     */
    String m_fn_columnName;
    
    // * * * * * * * * * //
    
    // allowed input and output file types
    public static String[] m_allowedInputTypes = {"Maestro", "Sdf"};
    public static String[] m_allowedOutputTypes = {"Maestro", "Sdf"};
    
	// * * * * * * * * * //
    
    static String CFG_OUTPUT_INCLUDE = "output_include";
    /**
     * The three output-mode flags. Include keeps every input column and appends the new structure
     * column, update puts the new structure column in place of the input structure column, and
     * just-output emits only the new data. configure and execute turn them into the older
     * includeInput/replaceColumn flags.
     */
    boolean m_outputInclude;
    static String CFG_OUTPUT_UPDATE = "output_update";
    boolean m_outputUpdate;
    static String CFG_OUTPUT_NOTHING = "output_nothing";
    /**
     * Stored under the key held in CFG_OUTPUT_NOTHING, so the field name and the settings key
     * differ.
     */
    boolean m_outputJustOutput;
    
	// * * * * * * * * * //
    
    static String CFG_MATCH_INPUT = "match_input";
    /**
     * True when each output structure is tied to an input row by its key. The row keeps the input
     * row's key, and several structures with the same key are merged into one cell.
     */
    boolean m_matchInput;
    static String CFG_NOT_MATCH_INPUT = "not_match_input";
    /**
     * Starts as the negation of m_matchInput in the constructor. The not-matching paths in execute
     * read it directly, for example when deciding whether input columns are prepended and whether
     * the title conversion runs in just-output mode.
     */
    boolean m_notMatchInput;
    
    static String CFG_INCLUDE_INPUT = "include_input";
    /**
     * One of the older flags. When none of the three output modes is set, it and m_replaceColumn
     * decide which mode is chosen; otherwise the chosen mode overwrites it.
     */
    boolean m_includeInput;
    
	// * * * * * * * * * //
    
    static String CFG_REPLACE_COLUMN = "replace_column";
    /**
     * When true, the new structure column takes the position of the input structure column instead
     * of being appended.
     */
    boolean m_replaceColumn;
    static String CFG_NOT_REPLACE_COLUMN = "not_replace_column";
    boolean m_notReplaceColumn;
    static String CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN = "include_input_not_replace_column";
    /**
     * Derived as includeInput AND NOT replaceColumn every time configure or execute runs, so the
     * stored value is recomputed before use.
     */
    boolean m_includeInputNotReplaceColumn;
    
	// * * * * * * * * * //
    
    static String CFG_FAST_MODE = "fast_mode";
    /**
     * Selects the "-fast" or "-nofast" flag appended to the qikprop command line.
     */
    boolean m_fastMode;
    static String CFG_SHOW_VIEWS = "show_views";
    /**
     * When true, execute also exposes the .out and .CSV files as views 1 and 2. When false, only
     * the .log view in slot 0 is set up, and the stream arrays are sized to one.
     */
    boolean m_showViews;
    static String CFG_EXTRACT_PROPS = "extract_props";
    /**
     * When true, one output column is added for each name in allPropNames, and input columns whose
     * names equal a short property name are renamed with an "_input" suffix so they do not clash
     * with the new columns.
     */
    boolean m_extractProperties;
    
	// * * * * * * * * * //
    
    // settings and data structures for holding on to the view information
    public boolean[] viewShouldLogOnError;
	/**
	 * Index 0 is the log view, index 1 the .out view and index 2 the .CSV view. These arrays are
	 * filled while the job runs and are saved with the node through saveInternals.
	 */
	public boolean[] viewTextIsHTML;
    public String[] beforeViewText;
    public String[] viewText;
    public String[] afterViewText;
    
	// * * * * * * * * * //
    
    // the time in milliseconds at which the execution finished
    public long m_endOfExecutionTime = 0;
    
	// * * * * * * * * * //
    
    // variables to help start and stop the threads, etc.
    public InputStream[] viewFilesIS = new InputStream[3];
    public InputStream[] viewFilesIS2 = new InputStream[3];
    public InputStream[] addToViewFilesIS = new InputStream[0];
    public InputStream[] addToViewFilesIS2 = new InputStream[0];
    public InputStream[] execISout = new InputStream[1];
    public InputStream[] execISerr = new InputStream[1];
    /**
     * Holds the monitor thread that execute starts. The array itself is passed to
     * MAEFileUtils.waitForExecThreadAndUpdateViews, so execute checks the slot for null before
     * joining.
     */
    Thread[] m_thread = new Thread[1];
    /**
     * The worker thread stores the finished process here only after waitForJob returns. execute
     * clears the slot right after starting the monitor thread and again after both threads have
     * been joined.
     */
    public Process[] m_procArr = new Process[1];
    
	// * * * * * * * * * //

    protected QikpropNodeModel() {
        
        // One input table and one output table.
        super(1, 1);
        
        // initialize node stuff
        useWinSh[0] = false;
        // Single-element flags set here; no method in this class reads them again.
        useWinNothing[0] = false;
        
        // start out by flagging that all executables have viewes that read from their stream
        executableHasViewThatReadsFromStream[0] = true;
        
        // initialize the view array values
        viewStreamFromExec = new int[3];
        // Recreates the view-index and view-file arrays that the field initializers already built,
        // which leaves every slot zero or null before any method runs.
        addToViewStreamFromExec = new int[0];
        viewStream = new int[3];
        addToViewStream = new int[0];
    	addToViewStreamViewNumber = new int[0];
    	viewIsStream = new boolean[3];
    	addToViewIsStream = new boolean[0];
        viewFiles = new File[3];
        addToViewFiles = new File[0];
        
        // * * * * * * * * * //
        
        // initialize the settings
    	m_columnName = "";
    	m_fn_columnName = "";	
    	
    	m_outputInclude = false;
        m_outputUpdate = false;
        m_outputJustOutput = false;
        
        m_matchInput = true;
        // Kept as the exact opposite of m_matchInput, so exactly one of the two starts true.
        m_notMatchInput = !m_matchInput;
        
        m_includeInput = true;
        
        // * * * * * * * * * //
        
        m_replaceColumn = true;
        m_notReplaceColumn = false;
        m_includeInputNotReplaceColumn = false;
        
        m_fastMode = false;
        m_showViews = false;
        // Property extraction is on by default, so a new node's output spec includes the full list
        // of property columns.
        m_extractProperties = true;
        
        // * * * * * * * * * //
        
        // set the view settings to their default values until a view is added/removed
        viewShouldLogOnError = new boolean[3];
        viewTextIsHTML = new boolean[3];
        beforeViewText = new String[3];
        viewText = new String[3];
        afterViewText = new String[3];
        m_endOfExecutionTime = 0;
        // Every view slot starts with empty text, no HTML and no error logging, so saveInternals
        // never writes a null string for a fresh node.
        for (int i = 0; i < 3; i++) {
        	
        	beforeViewText[i] = "";
        	viewText[i] = "";
        	afterViewText[i] = "";
        	viewTextIsHTML[i] = false;
        	viewShouldLogOnError[i] = false;
        	
        }
        // the second view logs its text on errors
        viewShouldLogOnError[1] = true;
        
        // steams corresponding to the views
        viewFilesIS = new InputStream[3];
        viewFilesIS2 = new InputStream[3];
        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];
        // streams corresponding to the executables
        execISout = new InputStream[1];
        execISerr = new InputStream[1];
        // start these out at null, they will be replaced by references to stuff that is actually used when the node executes
        m_thread[0] = null;
        // Both slots stay null until execute runs, so code that checks m_thread[0] before joining
        // is a no-op on a node that never executed.
        m_procArr[0] = null;
        
       // initialize the logger
       logger = NodeLogger.getLogger(QikpropNodeModel.class);
       
       // set this object equal to our obj
       thisObj = this;
       
	}
    
	// * * * * * * * * * //

    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
        final ExecutionContext exec) throws Exception {
    	
        // * * * * * * * * * //
        
        // make sure the license is valid
        checkLicense();
        // check that DRARALIN is available
        checkDraralin();
        
        // set the previous views all to null
    	clearAllViews();
        
    	// * * * * * * * * * //

        // set the execution context to the exec variable
        m_exec = exec;
        
        // * * * * * * * * * //
        
        setJobname("QikProp");
        // Called before anything below uses m_tempDir or m_tempFileObj, because the input file,
        // the log and the "-out" file are all placed there.
        setTempFile();
        
        // push the backend path to a flow variable
        pushBackendFlowVariable(BackendConstants.prefixDollarDraralin("qikprop"));
        
        // * * * * * * * * * //
        
        // new views
        for (int viewSlot = 0; viewSlot < 3; viewSlot++) {

        	// create the before and after text pairs
        	beforeViewText[viewSlot] = "";
        	// Empties every view slot before the run, so text from an earlier execution is not
        	// shown with the new job's output.
        	viewText[viewSlot] = "";
        	afterViewText[viewSlot] = "";
    		viewTextIsHTML[viewSlot] = false;

    	}
        
    	// * * * * * * * * * //
    	
    	// what is the index of the match column?
    	int columnIndex_0_e = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
    	// If m_columnName is not in the input spec, the index falls back to column 0, so the type
    	// test below still inspects some column instead of throwing on -1.
    	if (columnIndex_0_e < 0) {
    		
    		columnIndex_0_e = 0;
    		
    	}
    	DataType dt_e = null;
    	boolean matchInputMAE = false;
    	boolean matchInputSD = false;
    	boolean notMatchInputMAE = false;
    	boolean notMatchInputSD = false;
    	String postStringIn = "";
    	try {
    		
    		// The structure type picks the output file extension and which pair of match flags is
    		// active. For a Maestro column with matching on, only matchInputMAE becomes true. A
    		// PDB column sets only the ".pdb" extension and leaves all four flags false. Any
    		// exception leaves every flag false and the extension empty.
    		dt_e = inData[0].getDataTableSpec().getColumnSpec(columnIndex_0_e).getType();
        	
    		if (dt_e.isCompatible(MaestroValue.class)) {
        		
        		postStringIn = ".mae";
        		matchInputMAE = m_matchInput;
        		notMatchInputMAE = m_notMatchInput;
        		
        	} else if (dt_e.isCompatible(SdfValue.class)) {
        		
        		postStringIn = ".sdf";
        		matchInputSD = m_matchInput;
        		notMatchInputSD = m_notMatchInput;
        		
        	} else if (dt_e.isCompatible(PdbValue.class)) {
        		
        		postStringIn = ".pdb";
        		
        	}
    		
    	} catch (Exception ex) {
    		
    		
    		
    	}
    	
    	// * * * * * * * * * //
    	
        // Some settings to make things easier //
        /* Rundown of settings
         * 
         * matchInput - if we want the output molecules to align to the input molecules, whether there is some sort of alignment or the structures are the same
         * notMatchInput - if we want the molecule data to be totally independent of the input
         * 
         * includeInput - if we are going to output the input file
         * replaceColumn - if we are going to replace the input file column with the new data (i.e., output in the same column)
         * notReplaceColumn - if we are not going to replace the column
         * 	so basically the condition is NOT(m_replaceColumn), and we really don't do anything special for this case in this node
         * includeInputNotReplaceColumn - AND(includeInput, NOT(m_replaceColumn))
         */
        
        String m_postStringIn = postStringIn;
        // Local copies named like fields. From here on the code reads these locals, so the later
        // parsing stage sees exactly the type decision made above.
        boolean m_matchInputMAE = matchInputMAE;
        boolean m_matchInputSD = matchInputSD;
        boolean m_notMatchInputMAE = notMatchInputMAE;
        boolean m_notMatchInputSD = notMatchInputSD;
        
        // need to make sure these variables are set correctly
        if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
        	
        	if (m_includeInput) {
        		
        		if (m_replaceColumn) {
        			
        			m_outputUpdate = true;
        			
        		} else {
        			
        			m_outputInclude = true;
        			
        		}
        		
        	} else {
        		
        		m_outputJustOutput = true;
        		
        	}
        	
        }
        
        // The chosen mode then overwrites the older flags. If more than one mode flag is true,
        // update wins over include, and include wins over just-output, because of the else-if
        // order.
        if (m_outputUpdate) {
        	
        	m_includeInput = true;
        	m_replaceColumn = true;
        	
        } else if (m_outputInclude) {
        	
        	m_replaceColumn = false;
        	m_includeInput = true;
        	
        } else if (m_outputJustOutput) {
        	
        	m_includeInput = false;
        	m_replaceColumn = false;
        	
        }
        
        // do the other variables
        m_notReplaceColumn = !m_replaceColumn;
        // Recomputed from the flags just set, so it always agrees with the chosen mode even if the
        // loaded value was stale.
        m_includeInputNotReplaceColumn = (m_includeInput && m_notReplaceColumn);
        // include but do not replace columns in the output
        boolean m_onlyIncludeInput = m_outputInclude;
        
    	// * * * * * * * * * //
        
        // prepend the renamed input columns when the input is included, not replaced and not matched
        boolean m_includeInputNotReplaceColumnNotMatch = (m_includeInputNotReplaceColumn && m_notMatchInput);
        
    	// * * * * * * * * * //
        
        // check for errors on all the lines
    	int startAtLine = 0;
    	// Together these bound one command line, index 0, which matches the one-element error
    	// arrays and the cmdlines array.
    	int finishBeforeLine = 1;
    	// store the command lines for each execution
        String[] cmdlines = new String[1];
        
    	// * * * * * * * * * //
        
        // flag the error state
        boolean[] hasErrors = new boolean[1]; // hasErrors[i] == true when a line has an error, i etc.
        boolean[] hasAllErrors = new boolean[1]; // if hasAllErrors[i] == true then all the lines had errors, i etc.
        boolean[] hasErrorsForLine = new boolean[1]; // if hasErrorsForLine[i] == true then line i had at least one error
        
        // initialize the error flags
        for (int i = startAtLine; i < finishBeforeLine; i++) {
        	
        	// hasAllErrors starts true and is cleared as soon as a row is written without a line
        	// error, so it stays true only if every written row had one.
        	hasErrors[i] = false;
        	hasAllErrors[i] = true;
        	hasErrorsForLine[i] = false;
        	
        }
        
        // * * * * * * * * * //
        
        	for (int procIdx = 0; procIdx < 1; procIdx++) {
            	
        		// Clears the process slot from any earlier run before the worker thread stores the
        		// new process in it.
        		procs[procIdx] = null;
        		
    		}
        	
        	// * * * * * * * * * //
        	
            for (int viewIdx = 0; viewIdx < 3; viewIdx++) {
            	
            	// Resets the stream-redirection indices and view files for all three slots;
            	// execute fills viewFiles again below, before the monitor thread starts.
            	viewStreamFromExec[viewIdx] = 0;
                viewStream[viewIdx] = 0;
                viewIsStream[viewIdx] = false;
            	viewFiles[viewIdx] = null;
            	
            }
            
            // * * * * * * * * * //
            
            for (int addIdx = 0; addIdx < 0; addIdx++) {
            	
            	// The loop bound is zero, so this body never runs with the zero-length addTo*
            	// arrays.
            	addToViewStreamFromExec[addIdx] = 0;
            	addToViewStream[addIdx] = 0;
            	addToViewStreamViewNumber[addIdx] = 0;
            	addToViewFiles[addIdx] = null;
            	addToViewIsStream[addIdx] = false;
            	
            }
            
            // * * * * * * * * * //
            
            // create the cmdline
            cmdlines[0] = MAEFileUtils.draralin + MAEFileUtils.separator + 
					"qikprop" + " -HOST " + JobHostManager.prepareHostString(m_hostname, false);
            
            // * * * * * * * * * //
            
            // what is the index of the match column?
        	int columnIndex_0_1 = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
        	// Looked up again with the same fallback to column 0. The type of this column gives
        	// inTypeObj, which the SDF matching branch later uses to read keys from the input
        	// match cell.
        	if (columnIndex_0_1 < 0) {
        		
        		columnIndex_0_1 = 0;
        		
        	}
        	TypeObject inTypeObj = TypeObject.get(inData[0].getDataTableSpec().getColumnSpec(columnIndex_0_1).getType());
        	// Start time for the "Finished preparing file" log line.
        	long prevTime = System.currentTimeMillis();
        	// keyToTitle maps molecule keys to their titles
            HashMap<String, String> keyToTitle = new HashMap<String, String>();
            // write the input column to a file
            File inputFile = NodeUtils.prepareFileFromColumn(inData[0], m_jobname,
            		m_columnName, m_allowedInputTypes, m_tempDir, logger, false, m_tempFileObj.getFiles(), keyToTitle);
            // From here on the job's files are named after this temporary file. Example: if it is
            // named "qp.mae", the log view reads "qp.log", and with a Maestro input column the
            // results are read from "qp-out.mae" in m_tempDir.
            m_fn_columnName = inputFile.getName();
            logger.info("Finished preparing file time " + getElapsedTime(prevTime));

            // * * * * * * * * * //
            
            if (m_fastMode) {
            	
            	// The fast and non-fast flags are mutually exclusive, so exactly one is always
            	// appended.
            	cmdlines[0] += " -fast";
            	
            } else {
            	
            	// The input file name is appended after this flag, so it is the last argument of
            	// the command.
            	cmdlines[0] += " -nofast";
            	
            }
            
            // * * * * * * * * * //
            
            // append the input file name
            cmdlines[0] += " " + m_fn_columnName;
            
        	// * * * * * * * * * //
            
        	final String[] cmdlinesF = cmdlines;
        	// store the original array here because this can be changed below
        	final BufferedDataTable[] finData = inData;
        	
        	// Runs the process off the calling thread. An IOException is printed and kept, and
        	// execute then fails with it; an InterruptedException is only printed.
        	final IOException[] execError = new IOException[1];
        	// The worker thread launches qikprop in m_tempDir and blocks until the job ends. It
        	// records the process in m_allProcs and procs right after launch, so a cancel can
        	// reach it while it runs.
        	final Thread execThread = new Thread() {
    			
    			public void run() {
    				
    				try {
    					
    					// Local to the thread; the shared slots procs[0] and m_procArr[0] receive
    					// it at different times.
    					Process proc = null;
    					
    					long startTime = System.currentTimeMillis();
    					
        				// The command line is logged with a timestamp from getDateString before it
        				// is pushed as a flow variable.
        				logger.info(getDateString() + ": Running cmdline[0]='=" + cmdlinesF[0] + "'");
    					
	    				// * * * * * * * * * //
	    				
        				pushCommandFlowVariable(cmdlinesF[0]);
        				
	    				// * * * * * * * * * //
	    				
	    				proc = MAEFileUtils.exec(cmdlinesF[0], null, m_tempDir);
	    				// Adding the process to the inherited m_allProcs list happens before the
	    				// cancel check, so a process started just before a cancel is still
	    				// recorded.
	    				m_allProcs.add(proc);
	    				// assign it to the first slot
	    				procs[0] = proc;
	    				
	    				// If a cancel arrived while the process was being started, the thread
	    				// returns without waiting. execute then sees m_isCanceled after the joins
	    				// and throws "Canceled".
	    				if (m_isCanceled) {
	    					
	    					return;
	    					
	    				}
	    				
				    	// Blocks this thread, not the execute thread, until the job finishes.
				    	// Meanwhile the monitor thread keeps updating the views.
				    	waitForJob(proc);
				    	
				    	// Elapsed time is measured from just before the command was logged.
				    	logger.info("Completed time " + QikpropNodeModel.getElapsedTime(startTime));
				    	
				    	// * * * * * * * * * //
				    	
				    	// finished execution so assign this process to the proc array
				    	m_procArr[0] = proc;
    					
    				} catch (IOException e) {
    					
    					// The exception is kept in execError[0] so execute can rethrow the same
    					// IOException after both threads have been joined.
    					e.printStackTrace();
    					execError[0] = e;
    					
    				} catch (InterruptedException e) {
    					
    					// An interrupt is only printed; execError stays null, so execute continues
    					// to the output check and fails there if the result file is missing.
    					e.printStackTrace();
    					
    				}
    				
    			}
    			
    		};
		                	
    		// * * * * * * * * * //
    		
    		// the log file is always shown in the first view
            if (m_fn_columnName.indexOf(MAEFileUtils.separator) >= 0) {
    			
            	// If the file name already contains a path separator it is used as a full path,
            	// and otherwise the log is looked up in m_tempDir. Example: "qp.mae" becomes
            	// m_tempDir/"qp.log".
            	viewFiles[0] = new File(MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".log");
    			
    		} else {
    			
    			viewFiles[0] = new File(m_tempDir, MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".log");
    			
    		}
            
            // Three views when m_showViews is true, otherwise only the log view.
            int num_views = 3;
            
	        // The .out file becomes view 1 and the .CSV file view 2, both built with the same path
	        // rule as the log file.
	        if (m_showViews) {
	        	
	        	if (m_fn_columnName.indexOf(MAEFileUtils.separator) >= 0) {
        			
	        		viewFiles[1] = new File(MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".out");
        			
        		} else {
        			
        			viewFiles[1] = new File(m_tempDir, MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".out");
        			
        		}
	        	
	        	if (m_fn_columnName.indexOf(MAEFileUtils.separator) >= 0) {
        			
	        		viewFiles[2] = new File(MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".CSV");
        			
        		} else {
        			
        			viewFiles[2] = new File(m_tempDir, MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".CSV");
        			
        		}
	        	
	        	// The stream arrays are replaced, not cleared, so their size matches the number of
	        	// views. Since the fields now point to new arrays, the helpers called after this
	        	// point receive the new ones.
	        	viewFilesIS = new InputStream[3];
	            viewFilesIS2 = new InputStream[3];
	            
	        } else {
	        	
	        	// Only the log view is used, so the one-element stream arrays below hold just slot
	        	// 0.
	        	num_views = 1;
	        	
	        	viewFilesIS = new InputStream[1];
	            viewFilesIS2 = new InputStream[1];
	            
	        }
	        
	        // * * * * * * * * * //
	        
	        // clear the view texts here
	        for (int i = 0; i < 3; i++) {
	    		
	    		// All three text slots are cleared even when only one view is active, so no stale
	    		// .out or .CSV text survives a run with views turned off.
	    		viewText[i] = "";
	    		
	    	}
	        
            // null all the execution streams
            for (int i = 0; i < num_views; i++) {
            	
            	// The bound is num_views, because the arrays were just sized to 1 or 3.
            	viewFilesIS[i] = null;
            	viewFilesIS2[i] = null;
            	
            }
            
            // A zero-length loop over the empty addTo* stream arrays.
            for (int i = 0; i < 0; i++) {
            	
            	addToViewFilesIS[i] = null;
            	addToViewFilesIS2[i] = null;
            	
            }
            
            // * * * * * * * * * //
            
            m_isComplete = false;
			// Status flags are set, and views notified, before the worker starts, so a view opened
			// now shows "Running..." rather than the previous run's state.
			m_isRunning = true;
			m_isCanceled = false;
			m_isError = false;
			
			m_status = "Running...";
			
			notifyViews(this);
			
			// * * * * * * * * * //
		
			execThread.start();
	        
	        // * * * * * * * * * //
			
	        // monitor for it to stop running or be canceled
	        m_stopThread[0] = false;
			// The monitor thread waits on the worker thread and keeps copying the log and output
			// files into the view text. It receives m_stopThread and m_thread, so it shares the
			// stop flag and its own slot with execute.
			m_thread[0] = new Thread() {
				
				public void run() {
					
					MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream,
							viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, 
							procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, 
							addToViewStream, addToViewStreamViewNumber, execISout, 
							execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec,
							viewText, logger, thisObj, m_stopThread, m_thread, m_tempDir);
					
				}
				
			};
			
			// Cleared after the worker has started but before the monitor runs; the worker writes
			// the process here only after the job ends.
			m_procArr[0] = null;
			// start this execution thread
			m_thread[0].start();
			
			try {
				
				// Waits for qikprop to finish. Any Throwable from the join is swallowed, and
				// execution goes on to join the monitor thread.
				execThread.join();
				
			} catch (Throwable t) {
				
			}
			
			// The slot array is shared with the monitor helper, so it is checked for null before
			// joining.
			if (m_thread[0] != null) {
				
				m_thread[0].join();
				
			}
			// Cleared so later error paths, which join m_thread[0] only while it is non-null and
			// alive, skip the join after a normal run.
			m_thread[0] = null;
			
			// * * * * * * * * * //
			
			// reset the view arrays
			m_procArr[0] = null;
			// * * * * * * * * * //
			
			// check for errors and update the views - only needs to be called once when the execution finishes
            
            MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
            		viewStream, viewText, addToViewStream, addToViewStreamViewNumber, 
            		addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, 
            		beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
            		execISout, execISerr, procs);

            // * * * * * * * * * //
            
			if (m_isCanceled) {
				// done with reading files
				m_tempFileObj.cleanupReaders();
				// pre-emptive strike
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
				// Temporary files are deleted only when the plugin preference asks for it; the
				// readers and view streams above are closed either way.
				if (DraralinUIPlugin.deleteTempFiles()) {
					m_tempFileObj.cleanup();
				}
				// The inherited hook runs before the "Canceled" exception ends execute.
				beforeCanceledException();
				throw new Exception("Canceled");
			}
			// A launch or wait failure from the worker thread is reported only after both threads
			// have ended, so the views hold all the output produced up to the failure.
			if (execError[0] != null) {
				// Readers and streams are closed and temp files possibly removed before the
				// IOException is rethrown.
				releaseTempResources();
				setStatus(Status.ERROR);
				throw execError[0];
			}
			
			
			// * * * * * * * * * //
			
	        // PARSE THE OUTPUT //
            
        	// * * * * * * * * * //
        	
        	// create a vector of datacolumnspeccreators whose elements correspond to the outputBT elements vector
        	boolean[] redoDataTableSpec = new boolean[1];
        	// One output table, with the column creators collected in a Vector, because property
        	// columns may be added or replaced while rows are read.
        	BufferedDataTable[] outputBT = new BufferedDataTable[1];
        	Vector[] dataColumnSpecCreators = new Vector[1];
        	for (int i = 0; i < 1; i++) {
            	
        		// A raw Vector array is used; elements are cast back to DataColumnSpecCreator
        		// where they are removed.
        		dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        		
        	}
        	
        	// * * * * * * * * * //
            
        	DataColumnSpecCreator dcsc = null;
        	
        	// Used when input is included, not replaced, and not matched: every input column is
        	// copied first with "_input" appended to its name. Example: input columns "Name" and
        	// "CT" become "Name_input" and "CT_input".
        	if (m_includeInputNotReplaceColumnNotMatch) {
        		
        		for(int q = 0; q < inData[0].getDataTableSpec().getNumColumns(); q++) {
                    
        			String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(q).getName();
        			DataColumnSpecCreator tmpDCSP = null;
        			(dataColumnSpecCreators[0]).add(tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(q)));
        			tmpDCSP.setName(oldColumnName + "_input");
        			
                }
            }
        	
        	// * * * * * * * * * //
        	
        	int dcsc_0_2_place = -1;
        	// Collects property names seen in the unmatched Maestro structures; they are turned
        	// into columns once the structures run out.
        	HashSet<String> allProps_0_2 = new HashSet<String>();
        	boolean finished_0_2 = false;
        	
        	// Checks for the result file before any columns are built, so a failed run ends with a
        	// clear message. The exception thrown inside the try is caught by the catch below,
        	// which sets the same error state, waits for the monitor thread, logs the views marked
        	// for error logging and throws a new exception with the same message. A failure in the
        	// existence check itself ends the same way.
        	if (m_notMatchInputMAE) {
        		
        		try {
        			
    				// Example: for "qp.mae" with a Maestro column, the file checked is
    				// m_tempDir/"qp-out.mae". Unlike the log file, this one is always looked up in
    				// m_tempDir.
    				if (!(new File(m_tempDir, MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + 
    										"-out" + m_postStringIn)).exists()) {
    					
    					m_isComplete = false;
    					m_isCanceled = false;
    					m_isRunning = false;
    					m_isError = true;
    					
    					m_status = "Error";
    					
    					if (m_thread[0] != null && m_thread[0].isAlive()) {
    						
        					m_thread[0].join();
        					
        				}
    					
    					// Views are refreshed with the error status before the views marked for
    					// error logging, here the .out view, are written to the log.
    					notifyViews(this);
    					
    					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    					
    					throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + 
										"-out" + m_postStringIn + "' not found");
    					
    				}
    				
    			} catch(Exception ex) {
    				
    				m_isComplete = false;
    				m_isCanceled = false;
    				m_isRunning = false;
    				m_isError = true;
    				
    				m_status = "Error";
    				
    				if (m_thread[0] != null && m_thread[0].isAlive()) {
    					
    					m_thread[0].join();
    					
    				}
    				
    				notifyViews(this);
    				
    				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    				
    				throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + 
									"-out" + m_postStringIn + "' not found");
    				
    			}
        		
    			// Records where the new "CT" column sits among the creators, so the
    			// property-finishing step and the extraction step can find it later.
    			redoDataTableSpec[0] = true;
        		dcsc = (new DataColumnSpecCreator("CT",
                        DataType.getType(MaestroCell.class)));
        		dcsc_0_2_place = dataColumnSpecCreators[0].size();
        		dataColumnSpecCreators[0].add(dcsc);
        		        		
        	}
        	
        	// * * * * * * * * * //
        	
        	int dcsc_0_3_place = -1;
        	HashSet<String> allProps_0_3 = new HashSet<String>();
        	boolean finished_0_3 = false;
        	
        	// Same existence check as the unmatched Maestro case, but this branch feeds the
        	// matching loop. A missing file ends the run with the same error state and message.
        	if (m_matchInputMAE) {
        		
        		try {
        			
    				if (!(new File(m_tempDir, MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + 
    										"-out" + m_postStringIn)).exists()) {
    					
    					m_isComplete = false;
    					m_isCanceled = false;
    					m_isRunning = false;
    					m_isError = true;
    					
    					m_status = "Error";
    					
    					if (m_thread[0] != null && m_thread[0].isAlive()) {
    						
        					m_thread[0].join();
        					
        				}
    					
    					notifyViews(this);
    					
    					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    					
    					throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + 
										"-out" + m_postStringIn + "' not found");
    					
    				}
    				
    			} catch(Exception ex) {
    				
    				m_isComplete = false;
    				m_isCanceled = false;
    				m_isRunning = false;
    				m_isError = true;
    				
    				m_status = "Error";
    				
    				if (m_thread[0] != null && m_thread[0].isAlive()) {
    					
    					m_thread[0].join();
    					
    				}
    				
    				notifyViews(this);
    				
    				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    				
    				throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + 
									"-out" + m_postStringIn + "' not found");
    				
    			}
        		
        		redoDataTableSpec[0] = true;
        		dcsc = (new DataColumnSpecCreator("CT",
                        DataType.getType(MaestroCell.class)));
        		// The index of the matched "CT" column is kept, so the creator can be swapped
        		// later for one carrying the ct_fields property.
        		dcsc_0_3_place = dataColumnSpecCreators[0].size();
        		dataColumnSpecCreators[0].add(dcsc);
        		
        	}
        	        	
        	// * * * * * * * * * //
        	
        	int dcsc_0_4_place = -1;
        	boolean finished_0_4 = false;
        	
        	// The unmatched SDF branch adds its column without checking that the result file
        	// exists; a missing file makes opening the reader below throw.
        	if (m_notMatchInputSD) {
        		
        		dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Sdf",
                        DataType.getType(SdfCell.class)));
        		
        	}
        	
        	// * * * * * * * * * //
        	
        	int dcsc_0_5_place = -1;
        	HashSet<String> allProps_0_5 = new HashSet<String>();
        	boolean finished_0_5 = false;
        	
        	// The matched SDF column is added the same way; its position is set only when the
        	// creators are reordered for include or update mode.
        	if (m_matchInputSD) {
        		
        		dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Sdf",
                        DataType.getType(SdfCell.class)));
        		
        	}
        	
        	// * * * * * * * * * //
        	
        	// create the list of all possible output property names from maestro file
        	String[] allPropNames = {"i_qp_#stars","i_qp_#amine","i_qp_#amidine","i_qp_#acid","i_qp_#amide",
        				  "i_qp_#rotor","i_qp_#rtvFG","i_qp_CNS","r_qp_mol_MW","r_qp_dipole", "r_qp_SASA",
        				  "r_qp_FOSA","r_qp_FISA","r_qp_PISA","r_qp_WPSA","r_qp_volume","r_qp_donorHB",
        				  "r_qp_accptHB","r_qp_dip^2/V","r_qp_ACxDN^.5/SA","r_qp_glob","r_qp_QPpolrz",
        				  "r_qp_QPlogPC16","r_qp_QPlogPoct","r_qp_QPlogPw","r_qp_QPlogPo/w",
        				  "r_qp_QPlogS","r_qp_CIQPlogS","r_qp_QPlogHERG","r_qp_QPPCaco","r_qp_QPlogBB",
        				  "r_qp_QPPMDCK","r_qp_QPlogKp","r_qp_IP(eV)","r_qp_EA(eV)","i_qp_#metab","r_qp_QPlogKhsa",
        				  "i_qp_HumanOralAbsorption","r_qp_PercentHumanOralAbsorption","r_qp_SAfluorine",
        				  "r_qp_SAamideO","r_qp_PSA","i_qp_#NandO","i_qp_RuleOfFive","i_qp_RuleOfThree",
        				  "i_qp_#ringatoms","i_qp_#in34","i_qp_#in56","i_qp_#noncon","i_qp_#nonHatm"};
        	// convert this to an arraylist
        	ArrayList<String> propNames = new ArrayList<String>(Arrays.asList(allPropNames));
        	// useful for knowing the correct column ordering
        	ArrayList<String> prop_short_names = new ArrayList<String>();
        	// prepare prop_short_names
        	String short_name = "";
        	// Builds the display names of the properties by dropping the type prefix and "qp". The
        	// tokenizer takes two tokens on "_", then switches its delimiter to NUL to return the
        	// rest. Example: "r_qp_mol_MW" yields "r", "qp", then "_mol_MW", which becomes " mol
        	// MW" and then "mol MW" after trimming. "i_qp_#stars" gives "#stars".
        	for(int i = 0; i < propNames.size(); i++){
        		StringTokenizer st = new StringTokenizer(propNames.get(i),"_");
        		st.nextToken();
        		st.nextToken();
        		short_name = st.nextToken("\0");
        		short_name = short_name.replace("_"," ").trim();
        		prop_short_names.add(short_name);
        	}
            
            // * * * * * * * * * //
        	
        	if (m_onlyIncludeInput || m_replaceColumn) {
            	
            	// The first creator is taken out as the structure column, so it must still be at
            	// index 0 at this point.
            	DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)(((Vector<Object>)(dataColumnSpecCreators[0]))).remove(0);
                int colPlaceTmp = -1;
                if (m_columnName != null) {
                	
                	colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
                	
                }
                for(int q = 0; q < inData[0].getDataTableSpec().getNumColumns(); q++) {
                    
                	String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(q).getName();
                	// In update mode the input match column is skipped, and the new structure
                	// creator is put in its slot, so the column count stays the same.
                	if (!m_onlyIncludeInput && colPlaceTmp == q) {
                		
                		((Vector<Object>)(dataColumnSpecCreators[0])).add(dcscTmp);
                		
                	} else {
                		
                		DataColumnSpecCreator tmpDCSP = null;
                		(dataColumnSpecCreators[0]).add(tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(q)));
                		// An input column named "CT" is renamed because the new structure column
                		// uses that name and column names in a table spec must be unique.
                		if (oldColumnName.equals("CT")) {
                			tmpDCSP.setName(oldColumnName + "_input");
    					}
                		// Only done when extraction is on, because only then are property columns
                		// with these short names added.
                		if ((m_extractProperties) && (prop_short_names.indexOf(oldColumnName) >= 0)) {
    						tmpDCSP.setName(oldColumnName + "_input");
    					}
                		
                	}
                }
                // In include mode the new column goes last, and its index is the count of creators
                // before it is added.
                if (m_onlyIncludeInput) {
                	
                	colPlaceTmp = dataColumnSpecCreators[0].size();
                	((Vector<Object>)dataColumnSpecCreators[0]).add(dcscTmp);
                	
                }
                // reassign the places
                dcsc_0_2_place = colPlaceTmp;
                dcsc_0_3_place = colPlaceTmp;
                dcsc_0_4_place = colPlaceTmp;
                dcsc_0_5_place = colPlaceTmp;
            	
            }
            
        	if (m_extractProperties) {
        		
        		// Property columns are appended after every other column, in the order of
        		// allPropNames, matching how the row values are added later.
        		MAEFileUtils.addAllPropertiesToColumnSpecCreator(allPropNames, dataColumnSpecCreators[0]);
        		
        	}
        	
        	// * * * * * * * * * //
        	
            RowIterator rowIterator = inData[0].iterator();
            // State for include and update modes: the input row currently paired with output
            // structures, and its key for detecting when the next structure belongs to a different
            // row.
            String currentUID = null;
            String currentRowID = null;
            DataRow currentDataRow = null;
        	
        	// * * * * * * * * * //

            // create the BufferedDataContainer
            BufferedDataContainer[] bdc = new BufferedDataContainer[1];
            DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
            // Creates the data container and column specs from the creators as they stand now.
            // Creators replaced later are applied when the output tables are built, because
            // redoDataTableSpec is then set.
            MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
    		
    		// * * * * * * * * * //
        	
            // helps with matching
    		int rowID = 0;
    		int colID = 0;
            
            // Start time for the "Finished preparing output" log line.
            long prevTime_OUTPUT = System.currentTimeMillis();
            
            logger.info("Preparing output");
            
            // iterate over the input rows for prepending
    		RowIterator rowIterator_0_1 = inData[0].iterator();
    		// parse the output file
    		BufferedReader br_0_2 = null;
        	File f_0_2 = null;
        	// Each branch opens its own reader on the same result file and registers it with
        	// m_tempFileObj, so cleanupReaders closes it on success, cancel or error. If it cannot
        	// be opened, the monitor thread is joined and the views are logged before the
        	// exception is rethrown.
        	if (m_notMatchInputMAE){
				try {
					br_0_2 = new BufferedReader(new FileReader(
							f_0_2 = (new File(m_tempDir, MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + 
											"-out" + m_postStringIn))));
					m_tempFileObj.addReader(br_0_2);
				} catch (Exception ex) {
    				if (m_thread[0] != null && m_thread[0].isAlive()) {
    					
    					m_thread[0].join();
    					
    				}
					exec.setProgress(1.0, "Error parsing input");
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    				throw ex;
				}
			}
        	Iterator allCts_0_2 = null;
        	if (m_notMatchInputMAE) {
        		
        		// The iterator yields one structure's text at a time from the reader. The numeric
        		// arguments are passed through to MAEFileUtils unchanged.
        		allCts_0_2 = MAEFileUtils.parseBufferReaderForCTsIterator(exec, br_0_2, f_0_2, true, true, 1, 100000);
        		
        	}
			// parse the output file
			BufferedReader br_0_3 = null;
        	File f_0_3 = null;
        	if (m_matchInputMAE){
				try {
					br_0_3 = new BufferedReader(new FileReader(
							f_0_3 = (new File(m_tempDir, MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + 
											"-out" + m_postStringIn))));
					m_tempFileObj.addReader(br_0_3);
				} catch (Exception ex) {
    				if (m_thread[0] != null && m_thread[0].isAlive()) {
    					
    					m_thread[0].join();
    					
    				}
					exec.setProgress(1.0, "Error parsing input");
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    				throw ex;
				}
			}
        	Iterator allCts_0_3 = null;
        	if (m_matchInputMAE) {
        		
        		allCts_0_3 = MAEFileUtils.parseBufferReaderForCTsIterator(exec, br_0_3, f_0_3, true, true, 1, 100000);
    			
    		}
        	// Look-ahead slot for a structure read from the iterator whose key did not match the
        	// current row. It is offered to the next row before the iterator is read again.
        	String lastCtID_0_3 = null;
        	// input match column
        	int inputMatchColumn_0_3 = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
        	DataType matchColumnDT_0_3 = inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType();
        	boolean hasNextColumnToMatch_0_3 = (inputMatchColumn_0_3 + 1 < inData[0].getDataTableSpec().getNumColumns());
			// parse the output file
			BufferedReader br_0_4 = null;
        	File f_0_4 = null;
        	if (m_notMatchInputSD){
				try {
					br_0_4 = new BufferedReader(new FileReader(
							f_0_4 = (new File(m_tempDir, MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + 
											"-out" + m_postStringIn))));
					m_tempFileObj.addReader(br_0_4);
				} catch (Exception ex) {
    				if (m_thread[0] != null && m_thread[0].isAlive()) {
    					
    					m_thread[0].join();
    					
    				}
					exec.setProgress(1.0, "Error parsing input");
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    				throw ex;
				}
			}
        	Iterator allCts_0_4 = null;
        	if (m_notMatchInputSD) {
        		
        		// SDF records are read with the SDF iterator in the same way as the Maestro one.
        		allCts_0_4 = MAEFileUtils.parseBufferReaderForSDFIterator(exec, br_0_4, f_0_4, true, true, 1, 100000);
        		
        	}
			// parse the output file
			BufferedReader br_0_5 = null;
        	File f_0_5 = null;
        	if (m_matchInputSD){
				try {
					br_0_5 = new BufferedReader(new FileReader(
							f_0_5 = (new File(m_tempDir, MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + 
											"-out" + m_postStringIn))));
					m_tempFileObj.addReader(br_0_5);
				} catch (Exception ex) {
    				if (m_thread[0] != null && m_thread[0].isAlive()) {
    					
    					m_thread[0].join();
    					
    				}
					exec.setProgress(1.0, "Error parsing input");
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    				throw ex;
				}
			}
        	Iterator allCts_0_5 = null;
        	if (m_matchInputSD) {
        		
        		// Same iterator as the unmatched SDF branch, on a separate reader of the same
        		// file.
        		allCts_0_5 = MAEFileUtils.parseBufferReaderForSDFIterator(exec, br_0_5, f_0_5, true, true, 1, 100000);
    			
    		}
        	// SDF counterpart of lastCtID_0_3, holding one unmatched record for the next row.
        	String lastCtID_0_5 = null;
        	// input match column
        	int inputMatchColumn_0_5 = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
        	DataType matchColumnDT_0_5 = inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType();
        	boolean hasNextColumnToMatch_0_5 = (inputMatchColumn_0_5 + 1 < inData[0].getDataTableSpec().getNumColumns());
	        
        	// * * * * * * * * * //
        	
        	// loop through all cts and attach them to the fields
    		boolean continueToNextRow_0 = true;
    		// anyOutput_0 == true when the input produces any output
    	    boolean anyOutput_0 = false;
    	    // Row counting restarts here; rowID numbers generated keys and is advanced both by
    	    // each written row and by key collisions.
    	    rowID = 0;
    	    colID = 0;
    	    RowIterator rowIterator_for_key_0 = null;
    	    // Holds every key already used, because an output table needs unique row keys, and
    	    // generated keys could collide with input keys.
    	    HashSet<String> allRowKeys_0 = new HashSet<String>();
    	    if (inData.length > 0) {
    	    	
        		rowIterator_for_key_0 = inData[0].iterator();
    	    	
        	}
    	    // One pass per output row. Every active branch may clear continueToNextRow_0, and the
    	    // row is written only if the flag is still true after all branches. So the first
    	    // branch to run out ends the table without a partial row.
    	    while (continueToNextRow_0) {
        	
	    	    // Reset per row, so the error flags below reflect only the row being written.
	    	    hasErrorsForLine[0] = false;
				// The key iterator advances once per pass whatever the branches do. It becomes
				// null once the input rows are used up, which the matching branches treat as no
				// row left to match.
				DataRow dataRow_for_key_0 = ((rowIterator_for_key_0 != null) && rowIterator_for_key_0.hasNext() ? rowIterator_for_key_0.next() : null);
				// keeps track of the RowKeys to ensure no duplication
				RowKey rk = null;
				// Matching keeps the input row's key so results line up with input rows. Not
				// matching, or having no input row left, gives a generated key "Row" + rowID.
				if (m_matchInput) {
		        	
					rk = ((dataRow_for_key_0 != null) ? dataRow_for_key_0.getKey() : new RowKey("Row" + rowID));
		        	
		        } else {
		        	
		        	rk = new RowKey("Row" + rowID);
		        	
		        }
				// continue until we get a key that does not exist yet
				while (allRowKeys_0.contains(rk.toString())) {
					
					rowID++;
					if (m_matchInput) {
			        	
						rk = ((dataRow_for_key_0 != null) ? dataRow_for_key_0.getKey() : new RowKey("Row" + rowID));
			        	
			        } else {
			        	
			        	rk = new RowKey("Row" + rowID);
			        	
			        }
					
				}
				// add the RowKey to the list to make sure the entire tables are unique
				allRowKeys_0.add(rk.toString());
	    	    
		    	// the DataCells for this row
	    	    Vector<DataCell> allDataCells = new Vector<DataCell>();
	    	    
	    	    // prepend the cells of the input row
    	    	if (m_includeInputNotReplaceColumnNotMatch) {
    	    		
    	    		// Prepends the next input row's cells; when the input rows run out, the loop
    	    		// stops, so output rows never outnumber input rows in this mode.
    	    		if (rowIterator_0_1.hasNext()) {
        	    		
        	    		DataRow dr = rowIterator_0_1.next();
        	    		for(int cellNumber = 0; cellNumber < dr.getNumCells(); cellNumber++) {
        	                
        	                allDataCells.add(dr.getCell(cellNumber));
        	                
        	            }
        	    		
        	    	} else {
        	    		
        	    		continueToNextRow_0 = false;
        	    		
        	    	}
    	    		
    	    	}
    	    	
    	    	// if we are not matching then just keep looping until we run out of records
    	    	if (m_notMatchInputMAE) {
    	    		
    	    		// Each pass takes the next unmatched structure and adds its property names to
    	    		// allProps_0_2 before wrapping it in a Maestro cell.
    	    		if (allCts_0_2.hasNext()) {
    	    			
    	    			Object cellStr = allCts_0_2.next();
    	    			
    	    			MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps_0_2, m_exec, logger, m_tempDir, m_tempFileObj.getFiles());
    	    			
    	    			allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
        	    		
        	    	} else {
        	    		
        	    		// When the structures run out, the collected property names are written
        	    		// into the column spec once; finished_0_2 guards against a second call.
        	    		continueToNextRow_0 = false;
        	    		if (!finished_0_2) {
        	    			
        	    			// finish populating fields
        	    			MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_0_2, redoDataTableSpec, 0, dataColumnSpecCreators, dcsc_0_2_place);
        	    			finished_0_2 = true;
        	    			
        	    		}
        	    		
        	    	}
    	    		
    	    	}
    	    	
    	    	// if we are matching the input then keep looping through and passing multiple CT files until we run out of files
    	    	if (m_matchInputMAE) {
    	    		
    	    		// The loop stops when the iterator is exhausted and no look-ahead is pending,
    	    		// or when a structure does not match and no input row is left. A structure left
    	    		// in lastCtID_0_3 still gets one more row to match against.
    	    		if (!allCts_0_3.hasNext() && (lastCtID_0_3 == null)) {
        	    		
        	    		// Stops only when nothing is left in the iterator and no look-ahead
        	    		// structure is pending, so a buffered structure still gets a chance to
        	    		// match.
        	    		continueToNextRow_0 = false;
        	    		
        	    	} else {
        	    		
        	    		String cellStr = "";
        	    		String cellStrORIG = "";
        				DataCell matchCell = null;
        				// matchCell stays null once input rows are used up; the SMILES branch
        				// below then takes its "mol_" fallback.
        				if (dataRow_for_key_0 != null) {
        					
        					matchCell = dataRow_for_key_0.getCell(inputMatchColumn_0_3);
        					
        				}
        				
        				String matchInputTitle = "";
        				String matchTitle = "";
    					
        				// for SMILES input assume the next column has the title
        				if (matchColumnDT_0_3.isCompatible(SmilesValue.class)) {
        					
        					// For SMILES input the cell after the match column is read as the
        					// title. If there is none, or reading it throws (for example with no
        					// input row), the title is "mol_" + (rowID + 1), so rowID 0 gives
        					// "mol_1".
        					if (hasNextColumnToMatch_0_3) {
        						
        						try{
        							matchInputTitle = dataRow_for_key_0.getCell(inputMatchColumn_0_3 + 1).toString();
        						}
        						catch (Exception ex){
        							matchInputTitle = "mol_" + (rowID + 1);
        						}
        						
        					} else {
        						
        						matchInputTitle = "mol_" + (rowID + 1);
        						
        					}
        					
        				} else {
        					
        					// For other types the key string comes straight from the match cell,
        					// or is empty when there is no input row.
        					matchInputTitle = (matchCell != null) ? MAEFileUtils.getKeyString(matchCell) : "";
        					
        				}
        				
        				// the title of the molecule we are working with from the data structure
        				String title = "";
        				String inputTitle = "";
        				
        				// first get the current molecule
        				if (lastCtID_0_3 != null) {
        					
        					// The buffered structure is used first. inputTitle keeps the key read
        					// from the output file for matching, while cellStr may have its key
        					// rewritten through keyToTitle.
        					cellStr = lastCtID_0_3;
        					cellStrORIG = lastCtID_0_3;
        					title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);
        		            inputTitle = title;
        		            // check in mapping of key to title and if it exists then use it
        		            String prevTit = null;
        		            // keyToTitle was filled while the input file was written. A mapped
        		            // title replaces the key inside the structure text, and a blank mapped
        		            // title removes the key.
        		            if ((prevTit = keyToTitle.get(title)) != null) {
        		            	// an empty title clears the key
        		            	if (prevTit.trim().length() == 0) {
        		            		
        		            		cellStr = MAEFileUtils.setKeyStringToNothingWithType(DataType.getType(MaestroCell.class), cellStr);
        		            		
        		            	} else {
        		            		
        		            		cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);
        		            		
        		            	}
        		            }
        					
        		            // Emptied so the next pass reads from the iterator unless this pass
        		            // buffers a new structure.
        		            lastCtID_0_3 = null;
        		            
        				} else {
        					
        					// we have to get it from the iterator
        					cellStrORIG = cellStr = (String)allCts_0_3.next();
        					// With no look-ahead pending, the next structure is read directly; the
        					// same key-to-title rewrite is applied.
        					title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);
        		            inputTitle = title;
        		            // check in mapping of key to title and if it exists then use it
        		            String prevTit = null;
        		            if ((prevTit = keyToTitle.get(title)) != null) {
        		            	// an empty title clears the key
        		            	if (prevTit.trim().length() == 0) {
        		            		
        		            		cellStr = MAEFileUtils.setKeyStringToNothingWithType(DataType.getType(MaestroCell.class), cellStr);
        		            		
        		            	} else {
        		            		
        		            		cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);
        		            		
        		            	}
        		            }
        					
        				}
        				
        				// loop through to see if there are others which match
				        if ((rk != null) && (MAEFileUtils.stripTitleDelimiter(inputTitle).equals(rk.toString()))) {
				        	
				        	// On a key match, later structures with the same key are merged into
				        	// this cell. Example: output keys A, A, B with row key A: both A
				        	// structures form one cell, and B is buffered for the next row.
				        	boolean titleIsSame = (title != null);
				        	// keep looping through until we find the next input
				        	while (titleIsSame && allCts_0_3.hasNext()) {
				        		
				        		// nextCellStrORIG keeps the text before any key rewrite, because a
				        		// buffered structure is rewritten again when the next pass takes
				        		// it.
				        		String nextCellStr = (String)allCts_0_3.next();
				        		String nextCellStrORIG = nextCellStr;
				        		String prevTit = null;
				        		String nextTitle = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr);
				        		// check in mapping of key to title and if it exists then use it
				        		if ((prevTit = keyToTitle.get(nextTitle)) != null) {
			        		            	// an empty title clears the key
			        		            	if (prevTit.trim().length() == 0) {
			        		            		
			        		            		nextCellStr = MAEFileUtils.setKeyStringToNothingWithType(DataType.getType(MaestroCell.class), nextCellStr);
			        		            		
			        		            	} else {
			        		            		
			        		            		nextCellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr, prevTit);
			        		            		
			        		            	}
			        		            }
			        		            
				        		// A structure without a key ends the merge. The look-ahead is
				        		// cleared, so that structure is not carried to the next row.
				        		if (nextTitle != null) {
				        			
				        			if (rk.toString().equals(MAEFileUtils.stripTitleDelimiter(nextTitle))) {
					        			
					        			// Structure texts are concatenated, so the resulting
					        			// Maestro cell holds several structures.
					        			cellStr = cellStr + nextCellStr;
					        			lastCtID_0_3 = null;
					        			
					        		} else {
					        			
					        			lastCtID_0_3 = nextCellStrORIG;
					        			titleIsSame = false;
					        			
				        			}
				        			
				        		} else {
				        			
				        			lastCtID_0_3 = null;
					        		titleIsSame = false;
					        		
				        		}
				        		
				        	}
				        	
	    	    			// Property names from every merged structure are collected for the
	    	    			// column's ct_fields property.
	    	    			MAEFileUtils.addAllPropertiesInAllToHashSet(NodeUtils.TypeEnum.MAESTRO, cellStr.toString(), allProps_0_3, m_exec, 
	    	    					logger, m_tempDir, m_tempFileObj.getFiles());
	    	    			
				        	allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
		        			
		        		} else {
		        			
		        			// The original text is buffered so a later row with the matching key
		        			// can take it, and this row gets a missing cell in the structure
		        			// position.
		        			lastCtID_0_3 = cellStrORIG;
		        			allDataCells.add(DataType.getMissingCell());
		        			// with no input row left, no later row key can match it
		        			if (dataRow_for_key_0 == null) {
		        				continueToNextRow_0 = false;
		        			}
		        			
		        		}
        	    		
        	    	}
    	    		
        	    	// * * * * * * * * * //
        	    	
        	    	// store the collected property names in the column properties
        	    	if (!continueToNextRow_0 && dcsc_0_3_place >= 0) {
        	    		
        	    		// Once the loop is ending, the collected names are joined with tabs and
        	    		// followed by "# atoms" and "# bonds". Example: names a and b give
        	    		// "a\tb\t# atoms\t# bonds"; the order of the names follows the HashSet and
        	    		// is not fixed.
        	    		Iterator<String> it = allProps_0_3.iterator();
        	    		String ctFieldsString = "";
        	    		while (it.hasNext()) {
        	    			
        	    			ctFieldsString += it.next() + "\t";
        	    			
        	    		}
        	    		ctFieldsString += "# atoms\t";
        	    		ctFieldsString += "# bonds";
        				Hashtable<String, String> props_0_3 = new Hashtable<String, String>();
        				props_0_3.put("ct_fields", ctFieldsString);
        				dcsc = new DataColumnSpecCreator("CT",
        						DataType.getType(MaestroCell.class));
        				dcsc.setProperties(new DataColumnProperties(props_0_3));
        				DataColumnSpecCreator dcsc_0_3 = dcsc;
        	    		// Removing and inserting at the same index swaps in the creator with
        	    		// properties without changing column order; redoDataTableSpec makes the
        	    		// final table use it.
        	    		dataColumnSpecCreators[0].remove(dcsc_0_3_place);
    			        dataColumnSpecCreators[0].insertElementAt(dcsc, dcsc_0_3_place);
        			    
        			    redoDataTableSpec[0] = true;
        	    		
        	    	}
    	    		
    	    	}
    	    	
    	    	// if we are not matching then just keep looping through and passing multiple CT files until we run out of files
    	    	if (m_notMatchInputSD) {
    	    		
    	    		// Each pass wraps the next SDF record in its own cell; the loop stops when
    	    		// records run out.
    	    		if (allCts_0_4.hasNext()) {
    	    			
    	    			Object cellStr = allCts_0_4.next();
    	    			allDataCells.add(MAEFileUtils.createSdfInstance(cellStr.toString()));
        	    		
        	    	} else {
        	    		
        	    		continueToNextRow_0 = false;
        	    		
        	    	}
    	    		
    	    	}
    	    	
    	    	// if we are matching the input then keep looping through and passing multiple CT files until we run out of files
    	    	if (m_matchInputSD) {
    	    		
    	    		// Same look-ahead and merging rules as the Maestro matching branch, but keys
    	    		// are read and rewritten with the SDF type.
    	    		if (!allCts_0_5.hasNext() && (lastCtID_0_5 == null)) {
        	    		
        	    		continueToNextRow_0 = false;
        	    		
        	    	} else {
        	    		
        	    		String cellStr = "";
        	    		String cellStrORIG = "";
        				DataCell matchCell = null;
        				if (dataRow_for_key_0 != null) {
        					
        					matchCell = dataRow_for_key_0.getCell(inputMatchColumn_0_5);
        					
        				}
        				
        				String matchInputTitle = "";
        				String matchTitle = "";
    					
        				// for SMILES input assume the next column has the title
        				if (matchColumnDT_0_5.isCompatible(SmilesValue.class)) {
        					
        					if (hasNextColumnToMatch_0_5) {
        						
        						try{
        							matchInputTitle = dataRow_for_key_0.getCell(inputMatchColumn_0_5 + 1).toString();
        						}
        						catch (Exception ex){
        							matchInputTitle = "mol_" + (rowID + 1);
        						}
        						
        					} else {
        						
        						matchInputTitle = "mol_" + (rowID + 1);
        						
        					}
        					
        				} else {
        					
        					// Unlike the Maestro branch, the key is read from the cell's string
        					// form using the input column's type enum from inTypeObj.
        					matchInputTitle = (matchCell != null) ? MAEFileUtils.getKeyStringWithType(inTypeObj.getTypeEnum(), matchCell.toString()) : "";
        					
        				}
        				
        				// the title of the molecule we are working with from the data structure
        				String title = "";
        				String inputTitle = "";
        				
        				// first get the current molecule
        				if (lastCtID_0_5 != null) {
        					
        					cellStr = lastCtID_0_5;
        					cellStrORIG = lastCtID_0_5;
        					// The look-ahead path reads the key through the NodeUtils SD type,
        					// while the iterator path below uses the SdfCell DataType; both refer
        					// to SDF text.
        					title = MAEFileUtils.getKeyStringWithType(NodeUtils.TypeEnum.SD, cellStr);
        		            inputTitle = title;
        		            // check in mapping of key to title and if it exists then use it
        		            String prevTit = null;
        		            if ((prevTit = keyToTitle.get(title)) != null) {
        		            	// an empty title clears the key
        		            	if (prevTit.trim().length() == 0) {
        		            		
        		            		// An empty mapped title clears the key, as in the Maestro
        		            		// branch.
        		            		cellStr = MAEFileUtils.setKeyStringToNothingWithType(SdfCell.TYPE, cellStr);
        		            		
        		            	} else {
        		            		
        		            		cellStr = MAEFileUtils.setKeyStringWithType(NodeUtils.TypeEnum.SD, cellStr, prevTit);
        		            		
        		            	}
        		            }
        					
        		            lastCtID_0_5 = null;
        		            
        				} else {
        					
        					// we have to get it from the iterator
        					cellStrORIG = cellStr = (String)allCts_0_5.next();
        					title = MAEFileUtils.getKeyStringWithType(DataType.getType(SdfCell.class), cellStr);
        		            inputTitle = title;
        		            // check in mapping of key to title and if it exists then use it
        		            String prevTit = null;
        		            if ((prevTit = keyToTitle.get(title)) != null) {
        		            	// an empty title clears the key
        		            	if (prevTit.trim().length() == 0) {
        		            		
        		            		cellStr = MAEFileUtils.setKeyStringToNothingWithType(DataType.getType(SdfCell.class), cellStr);
        		            		
        		            	} else {
        		            		
        		            		cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class), cellStr, prevTit);
        		            		
        		            	}
        		            }
        					
        				}
        				
        				// loop through to see if there are others which match
				        if ((rk != null) && (MAEFileUtils.stripTitleDelimiter(inputTitle).equals(rk.toString()))) {
				        	
				        	boolean titleIsSame = (title != null);
				        	// keep looping through until we find the next input
				        	while (titleIsSame && allCts_0_5.hasNext()) {
				        		
				        		// Records keep their unrewritten text in nextCellStrORIG for
				        		// buffering, as in the Maestro branch.
				        		String nextCellStr = (String)allCts_0_5.next();
				        		String nextCellStrORIG = nextCellStr;
				        		String prevTit = null;
				        		String nextTitle = MAEFileUtils.getKeyStringWithType(DataType.getType(SdfCell.class), nextCellStr);
				        		// check in mapping of key to title and if it exists then use it
				        		if ((prevTit = keyToTitle.get(nextTitle)) != null) {
			        		            	// an empty title clears the key
			        		            	if (prevTit.trim().length() == 0) {
			        		            		
			        		            		nextCellStr = MAEFileUtils.setKeyStringToNothingWithType(DataType.getType(SdfCell.class), nextCellStr);
			        		            		
			        		            	} else {
			        		            		
			        		            		nextCellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class), nextCellStr, prevTit);
			        		            		
			        		            	}
			        		            }
			        		            
				        		if (nextTitle != null) {
				        			
				        			if (rk.toString().equals(MAEFileUtils.stripTitleDelimiter(nextTitle))) {
					        			
					        			// Concatenated SDF records form one cell holding several
					        			// molecules for this row.
					        			cellStr = cellStr + nextCellStr;
					        			lastCtID_0_5 = null;
					        			
					        		} else {
					        			
					        			lastCtID_0_5 = nextCellStrORIG;
					        			titleIsSame = false;
					        			
				        			}
				        			
				        		} else {
				        			
				        			lastCtID_0_5 = null;
					        		titleIsSame = false;
					        		
				        		}
				        		
				        	}
				        	
	    	    			// Property names are collected from the merged text with the SD type,
	    	    			// for the Sdf column's ct_fields property.
	    	    			MAEFileUtils.addAllPropertiesInAllToHashSet(NodeUtils.TypeEnum.SD, cellStr.toString(), allProps_0_5, m_exec, 
	    	    					logger, m_tempDir, m_tempFileObj.getFiles());
	    	    			
				        	allDataCells.add(MAEFileUtils.createSdfInstance(cellStr.toString()));
		        			
		        		} else {
		        			
		        			// The unmatched record waits for a later row while this row gets a
		        			// missing cell.
		        			lastCtID_0_5 = cellStrORIG;
		        			allDataCells.add(DataType.getMissingCell());
		        			// with no input row left, no later row key can match it
		        			if (dataRow_for_key_0 == null) {
		        				continueToNextRow_0 = false;
		        			}
		        			
		        		}
        	    		
        	    	}
    	    		
        	    	// * * * * * * * * * //
        	    	
        	    	// store the collected property names in the column properties
        	    	if (!continueToNextRow_0 && dcsc_0_5_place >= 0) {
        	    		
        	    		// Same ct_fields construction as for the "CT" column, applied to the "Sdf"
        	    		// column creator at dcsc_0_5_place.
        	    		Iterator<String> it = allProps_0_5.iterator();
        	    		String ctFieldsString = "";
        	    		while (it.hasNext()) {
        	    			
        	    			ctFieldsString += it.next() + "\t";
        	    			
        	    		}
        	    		ctFieldsString += "# atoms\t";
        	    		ctFieldsString += "# bonds";
        				Hashtable<String, String> props_0_5 = new Hashtable<String, String>();
        				props_0_5.put("ct_fields", ctFieldsString);
        				dcsc = new DataColumnSpecCreator("Sdf",
    								DataType.getType(SdfCell.class));
        				dcsc.setProperties(new DataColumnProperties(props_0_5));
        				DataColumnSpecCreator dcsc_0_5 = dcsc;
        				
        				// The creator at the same index is swapped, so column positions stay as
        				// already laid out.
        				dataColumnSpecCreators[0].remove(dcsc_0_5_place);
    			        dataColumnSpecCreators[0].insertElementAt(dcsc, dcsc_0_5_place);
        			    
        			    redoDataTableSpec[0] = true;
        	    		
        	    	}
    	    		
    	    	}
    	    	
    	    	// * * * * * * * * * //
    	    	
    	    	// important to check matching so multiple molecules can go to the same row
    	    	if ((!m_onlyIncludeInput && !m_replaceColumn) || allDataCells.isEmpty()) {
	    	    	
	    	    	// In just-output mode without matching, the single structure cell is replaced
	    	    	// by a copy whose titles are converted through keyToTitle. With one cell the
	    	    	// remove and add leave the order unchanged.
	    	    	if (!allDataCells.isEmpty() && m_notMatchInput) {
	    	    			
	    	    		DataCell dataCell = allDataCells.remove(0);
	    	    			
	    	    		// checks parse errors and updates the title using the key-title mapping if applicable
	    	    		allDataCells.add(MAEFileUtils.convertAllTitlesOfMoleculesInCell(dataCell, m_exec, keyToTitle, logger));
	    	    		
	    	    	}
	    	    	
	    	    } else {
	    	    		
	    			// In include or update mode the structure cell is taken out so the input cells
	    			// can be laid around it.
	    			DataCell dataCell = allDataCells.remove(0);
	    	    			
	    	    	// The next input row is fetched when the cell is missing, when matching, on
	    	    	// the first row, or when the structure's key differs from the current row's.
	    	    	// Otherwise, when not matching, several consecutive structures with the same
	    	    	// key each get a row repeating that input row's cells. Example: keys R1, R1,
	    	    	// R2 use input rows R1, R1, R2.
	    	    	if (dataCell.isMissing() || m_matchInput || (currentRowID == null) || 
	    		    		(!currentRowID.equals(MAEFileUtils.stripTitleDelimiter(MAEFileUtils.getKeyString(dataCell))))) {
		    	    			
		    	    	// If no input row is left, the loop ends, so structures beyond the last
		    	    	// input row are not written in these modes.
		    	    	if (rowIterator.hasNext()) {
		    	    	    		
		    	    		currentDataRow = rowIterator.next();
		    	    		// save the original key, etc.
		    	    		currentUID = keyToTitle.get(currentDataRow.getKey().toString());
		    	    		// The key is remembered to compare against the key of the next
		    	    		// structure.
		    	    		currentRowID = currentDataRow.getKey().toString();
		    	    	    	
		    	    	} else {
		    	    				
		    	    		currentDataRow = null;
		    	    		continueToNextRow_0 = false;
		    	    				
		    	    	}
	    	    			
	    	    	}
	    	    		
	    	    	// will be null at the end of the iteration
	    	    	if (currentDataRow != null) {
		    	    		
		    	    	// Rebuilds the row in the same column order as the spec: input cells with
		    	    	// the structure in place of the match column in update mode, or appended
		    	    	// last in include mode.
		    	    	int colPlaceTmp = -1;
		    	    	if (m_columnName != null) {
		    	    			
		                   	colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
		                    	
		                }
		    	    		
		                for(int q = 0; q < inData[0].getDataTableSpec().getNumColumns(); q++) {
		                    	
		                   	// Titles in the structure cell are converted through keyToTitle before
		                   	// it is placed, in both update and include modes.
		                   	if (!m_onlyIncludeInput && (q == colPlaceTmp)) {
		                    		
		                   		allDataCells.add(MAEFileUtils.convertAllTitlesOfMoleculesInCell(dataCell, m_exec, keyToTitle, logger));
		                    		
		                   	} else {
		                    		
		                   		allDataCells.add(currentDataRow.getCell(q));
		                    		
		                   	}
		                        
		                }
		                    
		                // place the output cell at the end of the row
		                if (m_onlyIncludeInput) {
		                    	
		                   	allDataCells.add(MAEFileUtils.convertAllTitlesOfMoleculesInCell(dataCell, m_exec, keyToTitle, logger));
		                    	
		                }
	    	    		
	    	    	}
    	    		
    	    	}
    	    	
    	    	// Values for allPropNames are read from the structure cell and appended after all
    	    	// other cells, matching the property columns appended to the spec. With no
    	    	// recorded position, index 0 is used, which in just-output mode is the only
    	    	// structure cell.
    	    	if ((m_extractProperties) && (!allDataCells.isEmpty())) {
    	    		
    	    		if (dcsc_0_2_place < 0) {
    	    			
    	    			dcsc_0_2_place = 0;
    	    			
    	    		}
    	    		DataCell dataCell = allDataCells.get(dcsc_0_2_place);
    	    		MAEFileUtils.addAllPropertiesToDataCells(allPropNames, allDataCells, dataCell);
    	    		
    	    	}
    	    	
	    	    // * * * * * * * * * //
	    	    
	    	    boolean isCan = false;
		        try {

		        	// Cancellation is checked once per row, so a cancel during parsing takes
		        	// effect before the next row is added.
		        	exec.checkCanceled();
		        	
		        } catch (final CanceledExecutionException cee) {

		        	// it was canceled normally
		        	isCan = true;
		        	
		        }
		        
		        // * * * * * * * * * //
		        
		        if (isCan) {
		        	
		            // The cancelled state is shown in the views before temporary resources are
		            // released and the "Canceled" exception ends execute.
		            m_isRunning = false;
					m_status = "Canceled";
					m_isCanceled = true;
					notifyViews(this);
					releaseTempResources();
					beforeCanceledException();
					throw new Exception("Canceled");
		        	
		        }

	    	    // process all the DataCells into one DataRow
	    	    if (continueToNextRow_0) {
	    	    	
	    	    	// Set only when a row is actually written; if it stays false the run is
	    	    	// reported as an error below.
	    	    	anyOutput_0 = true;
    	    	    
    	    	    // The Vector is copied into an array in element order, which is the column
    	    	    // order built above.
    	    	    DataCell[] dc = new DataCell[allDataCells.size()];
    	    	    int q = 0;
    	    	    
    	    	    for(Enumeration en = allDataCells.elements();en.hasMoreElements();) {
    	                
    	                dc[q] = (DataCell) en.nextElement();
    	                q++;
    	                
    	            }
    	    	    
    	    	    // create a row object
    	    	    final DataRow row = new DefaultRow(rk, dc);
    	    	    // output rows
            	    bdc[0].addRowToTable(row); // adds a row to the table
            	    // rowID advances with each written row, so generated keys continue from the
            	    // current count.
            	    rowID++;
            	    
            	    // Per-row error state folds into the run-wide flags: any row with an error
            	    // sets hasErrors, and one clean row clears hasAllErrors.
            	    if (hasErrorsForLine[0]) {
            	    	
            	    	hasErrors[0] = true;
            	    	
            	    }
            	    
            	    if (hasAllErrors[0] && !(hasErrorsForLine[0])) {
            	    	
            	    	hasAllErrors[0] = false;
            	    	
            	    }
    	    	    
    	    	}
        	
    	    }
    	    
    	    // * * * * * * * * * //
            
		    // if there was no output what to do
    	    if (!anyOutput_0) {
    	    	
    	    	// No row means the result file gave nothing usable, so the run ends in the error
    	    	// state after the views marked for error logging are logged.
    	    	m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				
				m_status = "Error";
				
				if (m_thread[0] != null && m_thread[0].isAlive()) {
					
					m_thread[0].join();
					
				}
				
				notifyViews(this);
				
				// log the views
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				// and let the user know nothing is available
				releaseTempResources();
				// Thrown after temporary resources are released, so readers and streams are closed
				// on this path too.
				throw new Exception("Output files not found.");
    	    	
    	    }
    	    
    	    // * * * * * * * * * //
    	    
    	    logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTime_OUTPUT) / 1000.0) + " seconds");
	    	    
        	// * * * * * * * * * //
        	
        	// create the output tables
        	MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, 
        			allColumnSpecs, dataColumnSpecCreators, exec);
			
			// * * * * * * * * * //
			
			m_tempFileObj.cleanupReaders();
			// close all opened input streams
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			// As on the other paths, temp files are deleted only when the plugin preference asks
			// for it.
			if (DraralinUIPlugin.deleteTempFiles()) {
				m_tempFileObj.cleanup();
			}
			
			// * * * * * * * * * //
			
			// flag the execution as complete
			exec.setProgress(1.0, "Finished");
			// Completion is flagged after the tables are built and resources released, and views
			// are notified so they show "Finished".
			m_isRunning = false;
			m_status = "Finished";
			m_isComplete = true;
			notifyViews(this);
			
			// reassign the execution variable to a null value
			m_exec = null;
			
			// Recorded when the output is ready; the field is public so other code can read when
			// the last run ended.
			m_endOfExecutionTime = System.currentTimeMillis();
			
			// The single output table built by populateOutputDataTables, with any replaced
			// creators applied.
			return outputBT;
        
    }
    
	// * * * * * * * * * //

    @Override
    protected void reset() {
        
    	// DO NOTHING
    	
    }
    
    /**
     * Shared cleanup for the error and cancel paths: closes the registered readers and every view
     * and process stream, then deletes temp files if the plugin preference says so.
     */
    private void releaseTempResources() {
    	m_tempFileObj.cleanupReaders();
    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
    	if (DraralinUIPlugin.deleteTempFiles()) {
    		m_tempFileObj.cleanup();
    	}
    }
    
	// * * * * * * * * * //

    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        
    	// CONFIGURE THE NODE
    	Vector<String> invalidSettingsStrings = new Vector<String>();
    	
        // Must list the same names, in the same order, as the list in execute, or the configured
        // spec would not match the columns execute produces.
        String[] allPropNames = {"i_qp_#stars","i_qp_#amine","i_qp_#amidine","i_qp_#acid","i_qp_#amide",
      				  "i_qp_#rotor","i_qp_#rtvFG","i_qp_CNS","r_qp_mol_MW","r_qp_dipole", "r_qp_SASA",
      				  "r_qp_FOSA","r_qp_FISA","r_qp_PISA","r_qp_WPSA","r_qp_volume","r_qp_donorHB",
      				  "r_qp_accptHB","r_qp_dip^2/V","r_qp_ACxDN^.5/SA","r_qp_glob","r_qp_QPpolrz",
      				  "r_qp_QPlogPC16","r_qp_QPlogPoct","r_qp_QPlogPw","r_qp_QPlogPo/w",
      				  "r_qp_QPlogS","r_qp_CIQPlogS","r_qp_QPlogHERG","r_qp_QPPCaco","r_qp_QPlogBB",
      				  "r_qp_QPPMDCK","r_qp_QPlogKp","r_qp_IP(eV)","r_qp_EA(eV)","i_qp_#metab","r_qp_QPlogKhsa",
      				  "i_qp_HumanOralAbsorption","r_qp_PercentHumanOralAbsorption","r_qp_SAfluorine",
      				  "r_qp_SAamideO","r_qp_PSA","i_qp_#NandO","i_qp_RuleOfFive","i_qp_RuleOfThree",
      				  "i_qp_#ringatoms","i_qp_#in34","i_qp_#in56","i_qp_#noncon","i_qp_#nonHatm"};
        	// convert this to an arraylist
        	ArrayList<String> propNames = new ArrayList<String>(Arrays.asList(allPropNames));
        	// useful for knowing the correct column ordering
        	ArrayList<String> prop_short_names = new ArrayList<String>();
        	// prepare prop_short_names
        	String short_name = "";
        	// Same short-name derivation as in execute, used only for the "_input" renaming of
        	// clashing input columns.
        	for(int i = 0; i < propNames.size(); i++){
        		StringTokenizer st = new StringTokenizer(propNames.get(i),"_");
        		st.nextToken();
        		st.nextToken();
        		short_name = st.nextToken("\0");
        		short_name = short_name.replace("_"," ").trim();
        		prop_short_names.add(short_name);
        	}
        
    	// * * * * * * * * * //
    	
        // need to make sure these variables are set correctly
        if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
        	
        	// Same mode resolution as in execute. Because configure changes the fields, execute
        	// normally finds them already resolved.
        	if (m_includeInput) {
        		
        		if (m_replaceColumn) {
        			
        			m_outputUpdate = true;
        			
        		} else {
        			
        			m_outputInclude = true;
        			
        		}
        		
        	} else {
        		
        		m_outputJustOutput = true;
        		
        	}
        	
        }
        
        // Mode precedence is update, then include, then just-output, as in execute.
        if (m_outputUpdate) {
        	
        	m_includeInput = true;
        	m_replaceColumn = true;
        	
        } else if (m_outputInclude) {
        	
        	m_replaceColumn = false;
        	m_includeInput = true;
        	
        } else if (m_outputJustOutput) {
        	
        	m_includeInput = false;
        	m_replaceColumn = false;
        	
        }
        
        // do the other variables
        m_notReplaceColumn = !m_replaceColumn;
        // Recomputed here so the saved value agrees with the resolved mode.
        m_includeInputNotReplaceColumn = (m_includeInput && m_notReplaceColumn);
        // include but do not replace columns in the output
        boolean m_onlyIncludeInput = m_outputInclude;
        
    	// * * * * * * * * * //
    	
    	String m_outColName = "CT";
    	
    	// The input column's type; it stays null if the lookup below throws.
    	DataType dt_e = null;
    	
    	// Defaults to Maestro, so if the type lookup fails the spec gets a "CT" column.
    	boolean m_inputIsMAE = true;
    	
    	// * * * * * * * * * //

        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
        
        // check to make sure that the column name is okay
        if (inSpecs != null && (inSpecs[0] != null) && (m_columnName != null) && (inSpecs[0].getColumnSpec(m_columnName) == null)) {
                	
        	// A configured column that is no longer in the input is forgotten, so the automatic
        	// choice below picks a new one.
        	m_columnName = null;
        	
        }
        
        // With no usable column name, the first column that is Maestro- or SDF-compatible is
        // chosen; if none exists the name stays null and the check below reports it.
        if (m_columnName == null || m_columnName.trim().length() == 0) {
        	
        	for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
        		
        		DataType dt = inSpecs[0].getColumnSpec(i).getType();
            	
            	if (dt.isCompatible(MaestroValue.class) || dt.isCompatible(SdfValue.class)) {
            		
            		m_columnName = inSpecs[0].getColumnSpec(i).getName();
            		
            		break;
            		
            	}
            	
        	}
        	
        }
        
        // Because && binds tighter than ||, the two type tests combine: the error is added when
        // the name is missing, the spec is missing or lacks the column, or the column is neither
        // Maestro nor SDF. Example: a SMILES column fails both type tests and gives the message.
        if (m_columnName == null || (m_columnName.trim().length() == 0) || inSpecs == null || inSpecs[0] == null || inSpecs[0].getColumnSpec(m_columnName) == null || 
        		!(inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class)) &&
        		!(inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(org.knime.chem.types.SdfValue.class))) { 
        	
        	// The message is collected rather than thrown, so the spec is still built first and
        	// all messages are reported together at the end.
        	invalidSettingsStrings.add("Input needs to be correct type " + "MaestroValue" + "," + "org.knime.chem.types.SdfValue" + ",");
        
        }
        
    	// * * * * * * * * * //
        
        // get the type of the input column
        try {
    		
    		// Only a Maestro-compatible column produces a "CT" output column; SDF and PDB columns
    		// produce an "Sdf" column, and an exception leaves the Maestro default.
    		dt_e = inSpecs[0].getColumnSpec(m_columnName).getType();
        	
    		if (dt_e.isCompatible(MaestroValue.class)) {
        		
        		m_inputIsMAE = true;
        		
        	} else if (dt_e.isCompatible(SdfValue.class)) {
        		
        		m_inputIsMAE = false;
        		
        	} else if (dt_e.isCompatible(PdbValue.class)) {
        		
        		m_inputIsMAE = false;
        		
        	}
    		
    	} catch (Exception ex) {
    		
    		
    		
    	}
        
    	// * * * * * * * * * //
    	
    	// create an object for creating tables
    	Vector[] dataColumnSpecCreators = new Vector[1];
    	// One creator list for the single output table.
    	for (int i = 0; i < 1; i++) {
        	
    		dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
    		
    	}
    	
    	DataColumnSpecCreator dcsc = null;
    	
    	// * * * * * * * * * //
    	
    	if (inSpecs.length == 0) {
    		
            // This branch builds the spec for zero input specs using the same layout rules as
            // below, but without copying any column properties.
            if (m_inputIsMAE) {
        		
            	(dataColumnSpecCreators[0]).add(new DataColumnSpecCreator(m_outColName,
                        DataType.getType(MaestroCell.class)));
        		
        		
        	} else {
        		
        		(dataColumnSpecCreators[0]).add(new DataColumnSpecCreator("Sdf",
                        DataType.getType(SdfCell.class)));
        		
        	}
            
            // * * * * * * * * * //
            
            if (m_onlyIncludeInput || m_replaceColumn) {
            	
            	// Same reordering as in execute: the structure creator goes into the match
            	// column's slot in update mode or is appended in include mode.
            	DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)(((Vector<Object>)(dataColumnSpecCreators[0]))).remove(0);
                int colPlaceTmp = -1;
                if (m_columnName != null) {
                	
                	colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
                	
                }
                for(int q = 0; q < inSpecs[0].getNumColumns(); q++) {
                    
                	String oldColumnName = inSpecs[0].getColumnSpec(q).getName();
                	if (!m_onlyIncludeInput && colPlaceTmp == q) {
                		
                		((Vector<Object>)(dataColumnSpecCreators[0])).add(dcscTmp);
                		
                	} else {
                		
                		DataColumnSpecCreator tmpDCSP = null;
                		(dataColumnSpecCreators[0]).add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(q)));
                		// Renaming uses m_outColName, which is "CT", the same name execute checks
                		// for.
                		if (oldColumnName.equals(m_outColName)) {
                			tmpDCSP.setName(oldColumnName + "_input");
    					}
                		if ((m_extractProperties) && (prop_short_names.indexOf(oldColumnName) >= 0)) {
    						tmpDCSP.setName(oldColumnName + "_input");
    					}
                		
                	}
                }
                // In include mode the structure column is appended last.
                if (m_onlyIncludeInput) {
                	
                	colPlaceTmp = dataColumnSpecCreators[0].size();
                	((Vector<Object>)dataColumnSpecCreators[0]).add(dcscTmp);
                	
                }
            	
            }
            
            // * * * * * * * * * //
            
            if (m_extractProperties) {
        		
        		// Property columns go after everything else, in the order of allPropNames.
        		MAEFileUtils.addAllPropertiesToColumnSpecCreator(allPropNames, dataColumnSpecCreators[0]);
        		
        	}
            
            // * * * * * * * * * //
    		
    	} else {
    		
    		// Add the Maestro column to pass the structure into the table. //
    		if (m_inputIsMAE) {
        		
        		// * * * * * * * * * //

                // copy the ct_fields property of the input column
            	int oldColIdx_0_3 = inSpecs[0].findColumnIndex(thisObj.m_columnName);
                (dataColumnSpecCreators[0]).add(dcsc = new DataColumnSpecCreator("CT",
                        DataType.getType(MaestroCell.class)));
                // The input column's ct_fields property is copied onto the new "CT" column, so
                // downstream nodes see property names at configure time. If the column is missing,
                // ct_fields is stored as an empty string; if the property is absent, it is left
                // out.
                Hashtable<String, String> props_0_3 = new Hashtable<String, String>();
                String oldProps_0_3 = "";
                if (oldColIdx_0_3 >= 0) {
                	oldProps_0_3 = inSpecs[0].getColumnSpec(oldColIdx_0_3).getProperties().getProperty("ct_fields");
                }
    			if (oldProps_0_3 != null) {
    				props_0_3.put("ct_fields", oldProps_0_3);
    			}
    			// The properties are attached to the creator before reordering, so they survive
    			// being moved.
    			DataColumnProperties dcp_0_3 = new DataColumnProperties(props_0_3);
    			dcsc.setProperties(dcp_0_3);
                
        	} else {
        		
        		(dataColumnSpecCreators[0]).add(dcsc = new DataColumnSpecCreator("Sdf",
                        DataType.getType(SdfCell.class)));
        		
        	}
    		
            // * * * * * * * * * //
            
            if (m_onlyIncludeInput || m_replaceColumn) {
            	
            	// Same reordering as the branch above and as execute, so configured and executed
            	// specs agree.
            	DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)(((Vector<Object>)(dataColumnSpecCreators[0]))).remove(0);
                int colPlaceTmp = -1;
                if (m_columnName != null) {
                	
                	colPlaceTmp = inSpecs[0].findColumnIndex(m_columnName);
                	
                }
                for(int q = 0; q < inSpecs[0].getNumColumns(); q++) {
                    
                	String oldColumnName = inSpecs[0].getColumnSpec(q).getName();
                	if (!m_onlyIncludeInput && colPlaceTmp == q) {
                		
                		((Vector<Object>)(dataColumnSpecCreators[0])).add(dcscTmp);
                		
                	} else {
                		
                		DataColumnSpecCreator tmpDCSP = null;
                		(dataColumnSpecCreators[0]).add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(q)));
                		if (oldColumnName.equals(m_outColName)) {
                			tmpDCSP.setName(oldColumnName + "_input");
    					}
                		if ((m_extractProperties) && (prop_short_names.indexOf(oldColumnName) >= 0)) {
    						// Input columns whose names equal a property short name get "_input",
    						// because extraction adds columns with those names.
    						tmpDCSP.setName(oldColumnName + "_input");
    					}
                		
                	}
                }
                if (m_onlyIncludeInput) {
                	
                	colPlaceTmp = dataColumnSpecCreators[0].size();
                	((Vector<Object>)dataColumnSpecCreators[0]).add(dcscTmp);
                	
                }
            	
            }
            
            // * * * * * * * * * //
            
            if (m_extractProperties) {
        		
        		// Appended after the reordering, as in execute.
        		MAEFileUtils.addAllPropertiesToColumnSpecCreator(allPropNames, dataColumnSpecCreators[0]);
        		
        	}
    		
    	}
        
        // All collected messages are joined with " and " into one InvalidSettingsException.
        // Example: two messages a and b give "a and b".
        if (!invalidSettingsStrings.isEmpty()) {
        	
        	String invString = "";
        	for (Enumeration en = invalidSettingsStrings.elements(); en.hasMoreElements();) {
            	
            	String iS = (String)en.nextElement();
            	if (en.hasMoreElements()) {
            		
            		invString += (iS + " and ");
            		
            	} else {
            		
            		invString += iS;
            		
            	}
            	
            }
        	throw new InvalidSettingsException(invString);
        	
        }

    	// * * * * * * * * * //
        
        // create the output table specs
    	DataTableSpec[] dts = new DataTableSpec[1];
        // A list with no creators leaves dts[0] null; otherwise one column spec is created per
        // creator, in list order.
        for (int i = 0; i < 1; i++) {
            	
        	if (dataColumnSpecCreators[i].size() > 0) {
        			
        		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
                // go through and create all DataColumnSpec objects
        		int j = 0;
        		for (Enumeration en = dataColumnSpecCreators[i].elements(); en.hasMoreElements(); ) {
        			
        			dcsc = (DataColumnSpecCreator)(en.nextElement());
        			allDataColumnSpecsForTable[j] = dcsc.createSpec();
        			j++;
        			
        		}
        		// create the DataTableSpec but don't populate it with data yet
        		dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
                    
        	}
            
        }
        
        // return the array so it can be passed back to the execution
        return dts;
        
    }

    /**
     * Writes every option, including the derived flags, under fixed keys, plus the plugin's bundle
     * version so a later load can log a version change.
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // The column name uses a literal key, "column_name", not one of the CFG_ constants;
        // loadValidatedSettingsFrom and validateSettings use the same literal.
        settings.addString("column_name", m_columnName);
        settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
        settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
        settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
        settings.addBoolean(CFG_MATCH_INPUT, m_matchInput);
        settings.addBoolean(CFG_NOT_MATCH_INPUT, m_notMatchInput);
        settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
        settings.addBoolean(CFG_REPLACE_COLUMN, m_replaceColumn);
        settings.addBoolean(CFG_NOT_REPLACE_COLUMN, m_notReplaceColumn);
        settings.addBoolean(CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN, m_includeInputNotReplaceColumn);
        settings.addBoolean(CFG_FAST_MODE, m_fastMode);
        // The hostname is stored as set; it is checked again on load.
        settings.addString("hostname", m_hostname);
        settings.addBoolean(CFG_EXTRACT_PROPS, m_extractProperties);
        settings.addBoolean(CFG_SHOW_VIEWS, m_showViews);
        
        // add a version number to the settings (compared with the current version when reloading)
    	settings.addString("draralin_plugin_version", 
  				DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
        
    }

    /**
     * The version check only logs. Each optional option is read in its own try, so settings
     * without a key keep the current field value. The fast-mode flag and hostname are read without
     * a try, so a missing key for either throws InvalidSettingsException.
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	
    	// check the version
        String loadedVersionString = "";
        try {
        	
        	// Any failure to read the version leaves it empty, which is then logged as a node from
        	// before versioned settings.
        	loadedVersionString = settings.getString("draralin_plugin_version");
        	
        } catch (Exception ex) {
        	
        	
        	
        }
        
        try {
        	
	        // A missing version and a differing version each get an info line; neither stops
	        // loading.
	        String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	        // there weren't any settings from before
	        if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
	        	
	        	logger.info("Loading node created before Draralin nodes v10036, current version='" + 
	        			currentVersionString + "'");
	        	
	        } else if (!(currentVersionString.equals(loadedVersionString))) {
	        	
	        	logger.info("Loading node created in previous version='" +
	        			loadedVersionString + "' current version='" + currentVersionString + "'");
	        	
	        }
	        
	    } catch (Exception ex) {
	    	
	    	
	    	
	    }
    	
        try {
        	
        	// Any exception, not only InvalidSettingsException, is ignored for the column name.
        	m_columnName = settings.getString("column_name");
            
        } catch (Exception ex) {
        	// do nothing
        }
        
        try {
        	
            m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
            
        } catch (InvalidSettingsException ex) {
        	// do nothing
        }
        
        try {
        	
            m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
            
        } catch (InvalidSettingsException ex) {
        	// do nothing
        }
        
        try {
        	
            m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
            
        } catch (InvalidSettingsException ex) {
        	// do nothing
        }
        
        try {
        	
            m_matchInput = settings.getBoolean(CFG_MATCH_INPUT);
            
        } catch (InvalidSettingsException ex) {
        	// do nothing
        }
        
        try {
        	
            m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
            
        } catch (InvalidSettingsException ex) {
        	// do nothing
        }
        
        try {
        	
            m_replaceColumn = settings.getBoolean(CFG_REPLACE_COLUMN);
            
        } catch (InvalidSettingsException ex) {
        	// do nothing
        }
        
        // Required key: a missing value throws out of this method.
        m_fastMode = settings.getBoolean(CFG_FAST_MODE);

        // Required key, read without a try like the fast-mode flag.
        m_hostname = settings.getString("hostname");
        // if this throws an error then report it
    	try{
    		
    		// The hostname is normalised by MAEFileUtils; a failure is only logged as a warning,
    		// and m_hostname keeps the value just read.
    		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
    		
    	}catch(Exception hex){
    			
			logger.warn(hex.getMessage());
		
    	}
        
        try {
        	
        	// Optional key; extraction stays on when it is missing, its constructor default.
        	m_extractProperties = settings.getBoolean(CFG_EXTRACT_PROPS);
            
        } catch (InvalidSettingsException ex) {
        	// do nothing
        }
        
        try {
        	
        	m_showViews = settings.getBoolean(CFG_SHOW_VIEWS);
            
        } catch (InvalidSettingsException ex) {
        	// do nothing
        }
    	
        // saveSettingsTo writes none of these view and status keys, so for settings written by it
        // the first read throws. The catch then leaves view text and status as they were;
        // loadInternals restores them from internalData.xml.
        try {
	    	// load the view texts and the status
        	for (int viewNum = 0; viewNum < 3; viewNum++) {
        		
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
	    	
        } catch (InvalidSettingsException ex) {
        	// ignore missing view settings
        }
        
    }

    /**
     * Reads each key to see whether it is present. Only the fast-mode flag and hostname are
     * required; every other read swallows its exception, so settings from older nodes still
     * validate.
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	
    	// check the version
        String loadedVersionString = "";
        try {
        	
        	// The version is read only to choose which info message is logged.
        	loadedVersionString = settings.getString("draralin_plugin_version");
        	
        } catch (Exception ex) {
        	
        	
        	
        }
        
        try {
        
	        String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	        // there weren't any settings from before
	        if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
	        	
	        	logger.info("Validating node that was created before Draralin nodes v10036, current version='" + 
	        			currentVersionString + "'");
	        	
	        } else if (!(currentVersionString.equals(loadedVersionString))) {
	        	
	        	logger.info("Validating node that was created in previous version='" +
	        			loadedVersionString + "' current version='" + currentVersionString + "'");
	        	
	        }
	        
	    } catch (Exception ex) {
	    	
	    	
	    	
	    }
    	
    	try {
    	
    		settings.getString("column_name");
    		
    	} catch (Exception ex) {
    		// do nothing
    	}
    	
    	try {
    	
    		settings.getBoolean(CFG_OUTPUT_INCLUDE);
            
        } catch (InvalidSettingsException ex) {
        	// do nothing
        }
    	
    	try {
    	
    		settings.getBoolean(CFG_OUTPUT_UPDATE);
            
        } catch (InvalidSettingsException ex) {
        	// do nothing
        }
    	
    	try {
    	
    		settings.getBoolean(CFG_OUTPUT_NOTHING);
            
        } catch (InvalidSettingsException ex) {
        	// do nothing
        }
    	
    	try {
    	
    		settings.getBoolean(CFG_MATCH_INPUT);
            
        } catch (InvalidSettingsException ex) {
        	// do nothing
        }
        
    	try {
    	
    		settings.getBoolean(CFG_INCLUDE_INPUT);
            
        } catch (InvalidSettingsException ex) {
        	// do nothing
        }
    	
    	try {
    	
    		settings.getBoolean(CFG_REPLACE_COLUMN);
    	
        } catch (InvalidSettingsException ex) {
        	// do nothing
        }
    	
    	// * * * * * * * * * //
    	
        settings.getBoolean(CFG_FAST_MODE);
    	
        // * * * * * * * * * //
        
    	settings.getString("hostname");
    	
        // * * * * * * * * * //
        
    	try {
    	
    		settings.getBoolean(CFG_EXTRACT_PROPS);
    		
    	} catch (InvalidSettingsException ex) {
        	// do nothing
        }
    	
        // * * * * * * * * * //
    	
    	try {
    	
    		// Unlike the other reads in this method, this one also stores the value, in
    		// m_showViews.
    		m_showViews = settings.getBoolean(CFG_SHOW_VIEWS);
    		
    	} catch (InvalidSettingsException ex) {
        	// do nothing
        }
    	
    }

    /**
     * Restores status flags and view text from internalData.xml if it exists; with no file nothing
     * changes. Missing status keys raise an IOException, while each view's sub-config is optional.
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	
    	try {
    		
    		File f = new File(nodeInternDir, "internalData.xml");
    		// A node saved without internals has no file, so its status and views keep their
    		// current values.
    		if (f.exists()) {
    			
    			FileInputStream fis = new FileInputStream(f);
    			// The file is parsed as node settings, and the stream is closed right after the
    			// parse.
    			NodeSettingsRO config = NodeSettings.loadFromXML(fis);
    			fis.close();
    			
    	    	// These keys are required; a missing one throws InvalidSettingsException, which
    	    	// the outer catch turns into an IOException.
    	    	m_status = config.getString("status_setting");
    	    	m_isRunning = config.getBoolean("isrunning_setting");
    	        m_isCanceled = config.getBoolean("iscanceled_setting");
    	        m_isComplete = config.getBoolean("iscomplete_setting");
    	        m_isError = config.getBoolean("iserror_setting");
    	        
    	        // Views are read one by one, and a failure in one view is swallowed, so the other
    	        // views still load.
    	        for (int viewNum = 0; viewNum < 3; viewNum++) {
    	    		
    	        	// missing view data is skipped
    	        	try {
    	        		
	    	        	// load in the data from the configuration file
	    	        	Config subConfig = config.getConfig("view_" + viewNum);
	    	        	
	    	    		viewText[viewNum] = subConfig.getString("view");
	    	    		beforeViewText[viewNum] = subConfig.getString("bview");
	    	    		afterViewText[viewNum] = subConfig.getString("aview");
	    	    		viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
	    	    		
    	        	} catch (Exception ex) {
    	        		
    	        		
    	        		
    	        	}
	    	    	
	    	    }
    			
    		}
    		
    	} catch (InvalidSettingsException e) {
    		
			// InvalidSettingsException is wrapped in an IOException with the original as cause,
			// because the method may only throw IOException or CanceledExecutionException.
			throw (IOException)new IOException(e.getMessage()).initCause(e);
			
		}
    	
    }
    
    /**
     * Writes the status flags and all three views' text into a config named "Qikprop_internal",
     * using the same keys that loadInternals reads, and stores it as internalData.xml in the
     * node's internal directory.
     */
    @Override
    protected void saveInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	
    	// The config name is the root of the XML file; loadInternals reads the keys under it.
    	Config config = new NodeSettings("Qikprop_internal");
    	
    	// The five status values are stored first, matching the required reads in loadInternals.
    	config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);
           	
    	// save the views
    	for (int viewNum = 0; viewNum < 3; viewNum++) {
    		
    		// store the view data in the configuration
    		Config subConfig = config.addConfig("view_" + viewNum);
    		
    		// Form-feed characters (char 12) are removed from the view text itself, not just from
    		// the saved copy, before it is stored; null text is saved as an empty string.
    		if (viewText[viewNum] != null) {
    			
    			// strip form feed characters
    			viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf((char)12), "");
        		// Stored under "view" in the sub-config "view_" plus the index, for example
        		// "view_0" for the log view.
        		subConfig.addString("view", viewText[viewNum]);
        		
        	} else {
        		
        		subConfig.addString("view", "");
        		
        	}
    		
    		// The HTML flag is saved for every view, so loadInternals can read "hview" whenever
    		// the sub-config exists.
    		subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
        	
        	// Null before and after texts are saved as empty strings, so loading never meets a
        	// missing key for a saved view.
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
    	
    	// Same file name as loadInternals reads.
    	File f = new File(nodeInternDir, "internalData.xml");
    	FileOutputStream fos = new FileOutputStream(f);
    	// The whole config, status and views together, is written to the stream as XML.
    	config.saveToXML(fos);
    	
    }
    	
}
