/*
 * Merges runs of input rows that share a value in the group column into one output row per run,
 * rebuilding the collapse column's structure, sequence or alignment cells from their concatenated
 * text. configure and execute build the same output column layout from the settings. That layout
 * is either the group and collapsed columns alone, or the input columns with the collapsed cell
 * substituted in place or appended at the end. execute first starts a worker thread and a monitor
 * thread that pass the per-view arrays to MAEFileUtils, then reads the rows, optionally sorted by
 * group, and writes each finished group as a row. Settings and the status flags the views display
 * are kept in the settings and internals methods, and every status change is followed by
 * notifyViews.
 */
package com.draralin.knime.node.maecollapser;

import com.draralin.knime.type.alignment.AlignmentCell;
import com.draralin.knime.type.alignment.AlignmentValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.sequence.SequenceCell;
import com.draralin.knime.type.sequence.SequenceValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.RowSorterIterator;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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

/**
 * This is the model implementation of MAECollapser. Collapses rows in the
 * selected Group By column based on the value in another column
 */
public class MAECollapserNodeModel
    extends SchroNodeModel
{
    /**
     * Reference to this model, set at the end of the constructor; the monitor thread in execute
     * and checkAndUpdateViews receive it as the model whose views they refresh.
     */
    MAECollapserNodeModel thisObj = null;
    
    
    static String nodeName = "MAECollapser";
    
    
    /**
     * Formats the current time as hours:minutes:seconds followed by month.day.year; if building or
     * applying that pattern throws, it falls back to the locale's default date-time format with a
     * short date and a long time.
     */
    static String getDateString() {
    	try {
    		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
    		return sdf.format(Calendar.getInstance().getTime());
    	} catch(Exception ex) {
    		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).
    			format(Calendar.getInstance().getTime());
    	}
    }
    
            /*
             * Variables related to viewing output and thread management*
             */
    Process[] procs = new Process[0];
    /**
     * These flags, stream indices and files are parallel arrays indexed by process or view number
     * and are handed as a set to the MAEFileUtils helpers; for this node each one starts with
     * length zero.
     */
    boolean[] useWinRun = new boolean[0];
    boolean[] useWinSh = new boolean[0];
    boolean[] useWinNothing = new boolean[0];
    boolean[] executableHasViewThatReadsFromStream = new boolean[0];
    int[] viewStreamFromExec = new int[0];
    int[] addToViewStreamFromExec = new int[0];
    int[] viewStream = new int[0];
    int[] addToViewStream = new int[0];
    int[] addToViewStreamViewNumber = new int[0];
    boolean[] viewIsStream = new boolean[0];
    boolean[] addToViewIsStream = new boolean[0];
    File[] viewFiles = new File[0];
    File[] addToViewFiles = new File[0];
    
    /*
     * Clear the process
     */
    public void clearProc(int procNum) {
    	// The helper resets the streams and text of the given process's views and returns whether
    	// anything changed, so a call that changes nothing does not notify the views.
    	boolean shouldNotify = MAEFileUtils.clearProc(this.viewFilesIS, this.viewFilesIS2, this.viewStreamFromExec, 
    			this.addToViewStreamFromExec, this.viewStream, this.viewText, this.addToViewStream, 
    			this.addToViewStreamViewNumber, this.addToViewFilesIS, this.addToViewFilesIS2, this.viewTextIsHTML, 
    			this.execISout, this.execISerr, MAECollapserNodeModel.logger, procNum);
    	if(shouldNotify) {
    		this.notifyViews(this);
    	}
    	return;
    }
    
	/**
	 * Passes every per-view and per-process array to the helper for procNum; several arguments
	 * share a type, so their order has to match the helper's parameter list exactly.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(this.viewFilesIS, this.viewFilesIS2, this.viewStreamFromExec, this.addToViewStreamFromExec, 
				this.viewStream, this.addToViewStream, this.addToViewFilesIS, this.addToViewFilesIS2, this.viewTextIsHTML, this.viewIsStream,
				this.addToViewIsStream, this.beforeViewText, this.afterViewText, this.viewFiles, this.addToViewFiles,
				this.executableHasViewThatReadsFromStream, this.execISout, this.execISerr, this.procs, procNum);
	}
    
    // Allowed Group by types
    public static final String[] m_allowedGroupByTypes = 
    	new String[] {"Integer", "String"};
    
    //Group By Column
    static String CFG_COLUMN_NAME_1 = "column_name_1";
    /**
     * Group-by column name; empty until loaded from settings, and configure overwrites it with the
     * name returned by validateSpecs.
     */
    String m_columnName1 = "";
    
    // column types that can be collapsed
    public static final String[] m_allowedInputTypes = 
    	new String[] { "Maestro", "Alignment", "Sequence"};
    
    //Collapse column
    static String CFG_COLUMN_NAME_2 = "column_name_2";
    /**
     * Name of the column whose cells are merged; like the group column it is replaced by the name
     * validateSpecs returns in configure.
     */
    String m_columnName2 = "";
    
    // Sort by group
    static String CFG_SORT_BY_GROUP = "sort_by_group";
    /**
     * When true, execute reads rows through RowSorterIterator on the group column; otherwise rows
     * are read in table order and only adjacent rows with equal keys merge, so keys A, B, A give
     * three output rows instead of two.
     */
    boolean m_sortByGroup = false;

    // add index
    static String CFG_ADD_INDEX = "add_index";
    /**
     * When true, each collapsed cell gets per-entry index properties plus an i_knime_group_size
     * property, and the collapsed column spec lists these names in its ct_fields property.
     */
    boolean m_addIndex = false;
    
    // Output cell args
    String outputColumnStruct = DraralinUIPlugin.getPreference("output.column.structure");
    static String CFG_OUTPUT_INCLUDE = "output_include";
    /**
     * The three output modes start from the output.column.structure preference, which can equal
     * only one of the three labels, so at most one starts true; loaded settings then overwrite
     * them. execute and configure test only the include and update flags, and with both false the
     * output holds just the group and collapsed columns.
     */
    boolean m_outputInclude = "Input plus Output".equals(outputColumnStruct);

    static String CFG_OUTPUT_UPDATE = "output_update";
    /**
     * Update mode: the collapsed cell takes the place of the collapse column inside a copy of the
     * first input row of its group.
     */
    boolean m_outputUpdate = "Output replaces Input".equals(outputColumnStruct);

    static String CFG_OUTPUT_NOTHING = "output_nothing";
    /**
     * Saved and loaded with the other modes, but the layout code decides by the two flags above
     * alone.
     */
    boolean m_outputJustOutput = "Output only".equals(outputColumnStruct);
    
    
    
    /** The logger instance. */
    public static NodeLogger logger = NodeLogger
            .getLogger(MAECollapserNodeModel.class);

    /**
     * Per-view text and flags; viewShouldLogOnError and viewText go to logViewsOnError when
     * execute ends without output, and the text arrays are what saveInternals and loadInternals
     * persist per view.
     */
    public boolean[] viewShouldLogOnError = new boolean[0];
    public boolean[] viewTextIsHTML = new boolean[0];
    public String[] beforeViewText = new String[0];
    public String[] viewText = new String[0];
    public String[] afterViewText = new String[0];

    /**
     * Wall-clock milliseconds recorded as the last step of a successful execute; it stays 0 until
     * a run completes.
     */
    public long m_endOfExecutionTime = 0;
    
    /**
     * Streams read by the views; execute closes them through closeAllViewInputStreams both on
     * cancel and after the output table is built.
     */
    public InputStream[] viewFilesIS;
    public InputStream[] viewFilesIS2;
    public InputStream[] addToViewFilesIS;
    public InputStream[] addToViewFilesIS2;
    public InputStream[] execISout;
    public InputStream[] execISerr;
    
    /**
     * Single-slot holders shared with the anonymous threads and MAEFileUtils, so the monitor
     * thread and current process can be reached and cleared from outside execute.
     */
    Thread[] m_thread;
    public Process[] m_procArr;
    
    /**
     * Constructor for the node model.
     */
    protected MAECollapserNodeModel()
    {
        // One input port and one output port; execute and configure read only index 0 of their
        // arrays.
        super(1, 1);
        
        
        for (int viewNum = 0; viewNum < 0; viewNum++) {
            this.beforeViewText[viewNum] = "";
            this.viewText[viewNum] = "";
            this.afterViewText[viewNum] = "";
            this.viewShouldLogOnError[viewNum] = false;
            this.viewTextIsHTML[viewNum] = false;
        }
        
        
        // Allocated as empty arrays so the helpers that receive them get arrays rather than null
        // fields.
        this.viewFilesIS = new InputStream[0]; 
        this.viewFilesIS2 = new InputStream[0];
        this.addToViewFilesIS = new InputStream[0];
        this.addToViewFilesIS2 = new InputStream[0];
        this.execISout = new InputStream[0];
        this.execISerr = new InputStream[0];
        
        
        // Slot 0 is the only entry: execute stores the monitor thread here and sets it back to
        // null after the worker thread ends.
        this.m_thread = new Thread[1];
        this.m_thread[0] = null;
        this.m_procArr = new Process[1];
        this.m_procArr[0] = null;
        
        // Stored so the anonymous monitor thread can pass the model through the outer-instance
        // reference.
        this.thisObj = this;
    }
	
    /**
     * {@inheritDoc}
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception
    {
    	
    	HashMap<String, String>[] smilesColToMolCol = new HashMap[1];
        
        /*
         * ******* Create the HashMap to be populated
         */
        for (int i = 0; i < 1; i++) {
        	smilesColToMolCol[i] = new HashMap<String, String>();
        }
        //*******************************************
        
    	String newline = MAEFileUtils.newline;

        // The job-id vector is inherited from SchroNodeModel; it is emptied so ids from an earlier
        // run are not waited for again.
        this.allJobIdsToWaitFor.removeAllElements();
        
        // Temporary files and readers released on cancel and after the output is built; the files
        // are deleted only when the delete.temp preference is set.
        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();
        
        // The license check comes before any setup, so an unlicensed run changes no view or status
        // state.
        if(!DraralinUIPlugin.getHasLicense()) {
        	throw new Exception("License is not correctly set");
        }
        
        String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        // The temp directory has to exist and be a directory; it is handed to the monitor thread,
        // so the run stops here rather than failing inside that thread.
        File tmpDirF = new File(tmpDirStrF);
        if((!tmpDirF.exists()) || (!tmpDirF.isDirectory())) {
        	throw new Exception("Temporary Directory '" + tmpDirStrF + 
            		"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }
        
        for (int viewNum = 0; viewNum < 0; viewNum++) {
        	this.beforeViewText[viewNum] = "";
        	this.viewText[viewNum] = "";
        	this.afterViewText[viewNum] = "";
        	this.viewTextIsHTML[viewNum] = false;
        }
        
		// The DRARALIN variable is required. The error status is published to the views before
		// throwing so the failure is visible there as well as in the log.
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		if (draralinVarTMP == null) {
			FileNotFoundException e = 
				new FileNotFoundException("DRARALIN variable not set");
			this.m_isComplete = false;
			this.m_isCanceled = false;
			this.m_isRunning = false;
			this.m_isError = true;
			this.m_status = "Error";
			this.notifyViews(this);
			throw e;
		}
		String schoBinDir = draralinVarTMP + MAEFileUtils.separator;
        
        // Keeps the execution context in the inherited field for the length of the run; it is set
        // back to null only on the successful path at the end.
        m_exec = exec;
	    
	    String[] cmdlines = new String[] {};
	    
        // used to track errors on each output row
	    boolean[] hasErrors = new boolean[] { false };
        // Starts true and is cleared by the first row written without a line error, while
        // hasErrors becomes true once any line reports one; one-element arrays keep these values
        // mutable in one place.
        boolean[] hasAllErrors = new boolean[] { true };
        boolean[] hasErrorsForLine = new boolean[] { false };
        
        for (int procNum = 0; procNum < 0; procNum++) {
        	this.procs[procNum] = null;
        }
        
    	for (int viewNum = 0; viewNum < 0; viewNum++) {
    		this.viewStreamFromExec[viewNum] = 0;
    		this.viewStream[viewNum] = 0;
    		this.viewIsStream[viewNum] = false;
    		this.viewFiles[viewNum] = null;
    	}
        
        for (int viewNum = 0; viewNum < 0; viewNum++) {
	        this.addToViewStreamFromExec[viewNum] = 0;
	        this.addToViewStream[viewNum] = 0;
	        this.addToViewStreamViewNumber[viewNum] = 0;
	        this.addToViewFiles[viewNum] = null;
	        this.addToViewIsStream[viewNum] = false;
        }
	    
	    // Final alias of the input tables; the collapse code below reads the column types through
	    // it.
	    final BufferedDataTable[] finData = inData;
        // Worker thread that execute waits on with join; its body records its local process
        // reference in slot 0 of m_procArr, the array the monitor thread is given.
        final Thread execThread = new Thread() {
        	@Override
        	public void run() {
                Process proc = null;

                int rowNumberIndex = 1;

                MAECollapserNodeModel.this.m_procArr[0] = proc;
            }
        };
        
        for (int viewNum = 0; viewNum < 0; viewNum++) {
    		this.viewText[viewNum] = "";
    	}
        for (int viewNum = 0; viewNum < 0; viewNum++) {
            this.viewFilesIS[viewNum] = null;
            this.viewFilesIS2[viewNum] = null;
        }
	        for (int viewNum = 0; viewNum < 0; viewNum++) {
	            this.addToViewFilesIS[viewNum] = null;
	            this.addToViewFilesIS2[viewNum] = null;
	        }
        // start the thread
        this.m_isComplete = false;
        // Status is switched to Running and the views are notified before either thread starts, so
        // views show the run as active from the beginning.
        this.m_isRunning = true;
        this.m_isCanceled = false;
        this.m_isError = false;
        this.m_status = "Running...";
        notifyViews(this);
        
        execThread.start();

        // create a monitor to stop the thread if cancel is requested
        this.m_stopThread[0] = false;
        // The monitor passes every view array, the stop flag and the thread holder to
        // waitForExecThreadAndUpdateViews along with execThread and the temp directory;
        // m_stopThread[0] is reset just above so a stop value left from an earlier run is not
        // seen.
        this.m_thread[0] = new Thread() {
        	@Override
        	public void run() {
        		MAEFileUtils.waitForExecThreadAndUpdateViews(MAECollapserNodeModel.this.m_procArr, execThread, 
	        			MAECollapserNodeModel.this.viewIsStream, 
	        			MAECollapserNodeModel.this.viewStream, 
	        			MAECollapserNodeModel.this.viewFilesIS,
	        			MAECollapserNodeModel.this.viewFilesIS2,
	        			MAECollapserNodeModel.this.viewTextIsHTML,
	        			MAECollapserNodeModel.this.viewStreamFromExec,
	        			MAECollapserNodeModel.this.beforeViewText, 
	        			MAECollapserNodeModel.this.afterViewText,
	        			MAECollapserNodeModel.this.procs,
	        			MAECollapserNodeModel.this.addToViewFiles,
	        			MAECollapserNodeModel.this.addToViewFilesIS,
	        			MAECollapserNodeModel.this.addToViewFilesIS2,
	        			MAECollapserNodeModel.this.addToViewIsStream,
	        			MAECollapserNodeModel.this.addToViewStream,
	        			MAECollapserNodeModel.this.addToViewStreamViewNumber,
	        			MAECollapserNodeModel.this.execISout,
	        			MAECollapserNodeModel.this.execISerr,
	        			MAECollapserNodeModel.this.executableHasViewThatReadsFromStream,
	        			MAECollapserNodeModel.this.viewFiles, 
	        			MAECollapserNodeModel.this.addToViewStreamFromExec, 
	        			MAECollapserNodeModel.this.viewText, MAECollapserNodeModel.logger, 
	        			MAECollapserNodeModel.this.thisObj, MAECollapserNodeModel.this.m_stopThread, 
	        			MAECollapserNodeModel.this.m_thread, tmpDirF);
        	}
        };
        // The process slot is cleared before the monitor starts.
        this.m_procArr[0] = null;


        this.m_thread[0].start();
        
        try
        {
            // Any exception from the wait is swallowed, so an interrupted join still falls through
            // to the view update and the cancel check below.
            execThread.join(); // This blocks until the thread finishes
        }
        catch (Throwable e)
        {
            // do nothing
        }
        // Both holders are cleared once the worker is done, so nothing outside execute still sees
        // this run's thread or process.
        this.m_thread[0] = null;
        this.m_procArr[0] = null;
        
        // A final pass over every view source after the worker ends, so text produced near the end
        // of the run also reaches the views.
        MAEFileUtils.checkAndUpdateViews(this.thisObj, MAECollapserNodeModel.logger, 
    			this.viewFilesIS,
    			this.viewFilesIS2,
    			this.viewStreamFromExec,
    			this.addToViewStreamFromExec,
    			this.viewStream,
    			this.viewText,
    			this.addToViewStream,
    			this.addToViewStreamViewNumber,
    			this.addToViewFilesIS,
    			this.addToViewFilesIS2,
    			this.viewTextIsHTML,
    			this.viewIsStream,
    			this.addToViewIsStream,
    			this.beforeViewText, 
    			this.afterViewText,
    			this.viewFiles, 
    			this.addToViewFiles,
    			this.executableHasViewThatReadsFromStream,
    			this.execISout,
    			this.execISerr,
    			this.procs);
         
        // If the run was flagged as canceled during the wait, readers, streams and (per
        // delete.temp) temp files are released and the inherited beforeCanceledException hook runs
        // before aborting, so no output table is built.
        if(this.m_isCanceled) {
            MAEFileUtils.clearReaders(allTempReaders);
            
            MAEFileUtils.closeAllViewInputStreams(this.viewFilesIS, this.viewFilesIS2, 
        			this.addToViewFilesIS, this.addToViewFilesIS2, this.execISout, this.execISerr); 
            
            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            	MAEFileUtils.clearFiles(allTempFiles);
            }

        	this.beforeCanceledException();
        	
        	
            throw new Exception("Canceled");
        }
        
        // Creates DataColumnSpecCreators for each output BufferedDataTable using the inputted column name
      
        boolean[] redoDataTableSpec = new boolean[] {false};
        
        // used for returning results
        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        
        // One creator list per output port. It starts as [group column, collapse column], which is
        // exactly the layout when neither include nor update is set.
        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = 
        	new Vector[1];
        for (int i = 0; i < 1; i++) {
        	dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }
        DataColumnSpecCreator dcsc = null;
        
        // Column positions are looked up by name in the input spec; findColumnIndex returns -1 for
        // a name that is not present.
        int columnIndex_1 = finData[0].getDataTableSpec().
    		findColumnIndex(m_columnName1);
        int columnIndex_2 = finData[0].getDataTableSpec().
		findColumnIndex(m_columnName2);

        //If the column is set incorrectly, default to the first column
        if (columnIndex_1<0) {
        	// A group column name that is not found falls back to the first column instead of
        	// failing the lookup below.
        	columnIndex_1 = 0;
        }
        
        String oldColumnName_1 = inData[0].getDataTableSpec().getColumnSpec(columnIndex_1).
        	getName();
        
        String oldColumnName_2 = inData[0].getDataTableSpec().getColumnSpec(columnIndex_2).
    	getName();

        // grabs the column name from the input table spec
        DataColumnSpecCreator dcsc_1;
        // Both creators copy the full input column specs, and the names set just below are the
        // names they already carry.
        dataColumnSpecCreators[0].add(
        		dcsc_1 = new DataColumnSpecCreator(
        				inData[0].getDataTableSpec().
        					getColumnSpec(columnIndex_1)));  
        DataColumnSpecCreator dcsc_2;
        dataColumnSpecCreators[0].add(
				dcsc_2 = new DataColumnSpecCreator(
						inData[0].getDataTableSpec().
							getColumnSpec(columnIndex_2)));
        
        dcsc_1.setName(oldColumnName_1);
        
        dcsc_2.setName(oldColumnName_2);
        
        //Prepare the iterator for either sorted by group or just left as is in table
        RowIterator rowSource = null;
        // Sorting makes equal keys adjacent, which the collapse loop needs, because it only
        // compares each row's key with the key of the group being built.
        if(m_sortByGroup)
        	rowSource = new RowSorterIterator(inData[0], columnIndex_1);
        else {
        	rowSource = inData[0].iterator();
        }
        Iterator<String> maeIterator = null;
        
        DataCell cell_key = null;
        DataCell cell_collapsed = null;
        DataCell prev_cell_key = null;

        DataRow dataRow = null;
    	// Counts every input row read, including a carried row, and drives the progress fraction.
    	int numCells = 0;
    	
    	// Holds the row whose new key ended the previous group; the next outer iteration takes it
    	// first so it starts the next group instead of being skipped.
    	DataRow pendingRow = null;

        //Used to generate a new column for the group index
        if(m_addIndex) {
        	
        	// Index of the last creator, which is 1, the collapse column, since the list holds
        	// exactly the two creators added above.
        	int dcscPlace = dataColumnSpecCreators[0].size()-1;
        	
        	DataColumnProperties dcp = inData[0].getDataTableSpec().
        		getColumnSpec(columnIndex_2).getProperties();
        	// ct_fields is read as a tab-separated list of property names; with the default empty
        	// string the set starts empty.
        	String ctFields = dcp.getProperty("ct_fields", "");
	    	
	    	
        	// collect the existing ct fields
	    	HashSet<String> allProps = new HashSet<String>();
	    	StringTokenizer st = new StringTokenizer(ctFields, "\t");
	    	while(st.hasMoreTokens()) {
	    		allProps.add(st.nextToken());
	    	}
	    	
    		// Find out whether it is a Maestro or a Sequence or an 
        	// alignment or nothing of those types
        	DataType dt_group = inData[0].getDataTableSpec().
        		getColumnSpec(columnIndex_2).getType();
        	
	    	// The index property added depends on which value type the collapse column is
	    	// compatible with; MaestroValue columns also list the atom and bond counts.
	    	if(dt_group.isCompatible(MaestroValue.class)) {
    			allProps.add("i_knime_cell_molecule_index");
	    		allProps.add("# atoms");
	    		allProps.add("# bonds");
        	} else if(dt_group.isCompatible(SequenceValue.class)) {
        		allProps.add("i_knime_cell_sequence_index");
        	} else if(dt_group.isCompatible(AlignmentValue.class)) {
        		allProps.add("i_knime_cell_alignment_index");
        	}
        	// The group-size name is added for every column type, matching the i_knime_group_size
        	// property written into each collapsed cell.
        	allProps.add("i_knime_group_size");
        	
        	
        	// Joins the names with a tab after each one, so the string ends with a tab; the order
        	// follows HashSet iteration, not the input list, so {a, b} may come out as b, tab, a,
        	// tab.
        	String ctFieldsString = "";
        	for(Iterator it = allProps.iterator(); it.hasNext(); ) {
        		ctFieldsString += it.next() + "\t";
        	}
        	Hashtable<String, String> props = new Hashtable<String, String>();
        	props.put("ct_fields", ctFieldsString);
	    	
        	// define new column
	        dcsc = new DataColumnSpecCreator(this.m_columnName2, inData[0].getDataTableSpec().getColumnSpec(
        		columnIndex_2).getType());
	        // The replacement creator keeps the collapse column's name and type, and its only
	        // property is the merged ct_fields list.
	        DataColumnProperties dcp2 = new DataColumnProperties(props);
	        dcsc.setProperties(dcp2);
	        DataColumnSpecCreator dcscCopy = dcsc;
	        // Swapping at dcscPlace keeps the collapse column in second place, which matches the
	        // [key, collapsed] order that allDataCells is filled in.
	        dataColumnSpecCreators[0].remove(dcscPlace);
	        dataColumnSpecCreators[0].insertElementAt(dcsc, dcscPlace);
    		// Tells populateOutputDataTables that the column spec was rebuilt here.
    		redoDataTableSpec[0] = true; // it was redone
        }
        
        
        
        // Both cases require removing the original columns from the output table specs
        // Add the columns
        if (m_outputInclude || m_outputUpdate) {
        	// Removes the group creator and then takes out the collapse creator, leaving the list
        	// empty; it is refilled below in input column order.
        	dataColumnSpecCreators[0].remove(0);
        	
        	DataColumnSpecCreator dcscTmp = dataColumnSpecCreators[0].remove(0);
        	int colPlaceTmp = -1;
	        if(m_columnName2!=null) {    
	            colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(this.m_columnName2);
	         }
        	// Example with input columns ID, Mol, Name, grouped by ID and collapsing Mol: update
        	// gives ID_input, Mol (collapsed), Name, while include gives ID_input, Mol_input,
        	// Name, then Mol appended.
        	for (int column = 0; column < inData[0].getDataTableSpec().getNumColumns(); column++) {
	            String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(column).getName();;
	
	            if(m_outputUpdate && colPlaceTmp==column) {
	            	dataColumnSpecCreators[0].add(dcscTmp);
	            } else {
			        dcsc = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(column));
			        dataColumnSpecCreators[0].add(dcsc);
			        // change name of duplicate columns
			        if (oldColumnName.equals(m_columnName1) || 
			        		oldColumnName.equals(m_columnName2)) {
			        	// The renaming keeps column names unique: in include mode the collapsed
			        	// column is appended under the original name, so both input copies get the
			        	// _input suffix.
			        	dcsc.setName(oldColumnName + "_input");
			        }
	            }
            }
        	//Adds the new column if used
        	if(m_outputInclude) {
        		colPlaceTmp = dataColumnSpecCreators[0].size();
        		// In include mode the collapsed column is always last, which matches the row built
        		// later, where the collapsed cell is added after all the copied input cells.
        		dataColumnSpecCreators[0].add(dcscTmp);
        	}
        }
        
    	// This iterator is only asked hasNext when a carried row starts a group; it is never
    	// advanced, so the answer is true whenever the input has rows.
    	RowIterator copyRowIterator = inData[0].iterator();
    	
    	
    	
    	String currentUid = null;
    	String currentRowId = null;
    	DataRow currentDataRow = null;
    	boolean firstRow = true;

        
        // An empty table skips the collapse loop entirely and produces an empty output with a
        // warning rather than an error.
        boolean m_emptyTable = inData[0].getRowCount() == 0;
        
        
        BufferedDataContainer[] bdc = new BufferedDataContainer[1];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

        // Builds the output container and column specs from the creator lists, so both have to be
        // final before this call.
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
        
        int rowID = 0;
        int colID = 0;
        
        long prevTime = System.currentTimeMillis();
        
        logger.info("Preparing output");
        
        // With an empty table the loop never runs, and anyOutput starts true so the no-output
        // error below is not raised.
        boolean continueToNextRow = m_emptyTable ? false : true;
    	boolean anyOutput = m_emptyTable ? true : false;
        
    	
    	
    	rowID = 0;
    	colID = 0;
    	
    	RowIterator keyRowIterator = null;
    	// Row keys already used; each output row gets the first free key of the form RowN.
    	HashSet<String> allRowKeys = new HashSet<String>();
        
    	if(inData.length > 0)
    	{
    		keyRowIterator = inData[0].iterator();
    	}
    	
    	// Each pass builds at most one output row: the inner loop reads rows until a key change or
    	// the end of input, and the pass that finds nothing left to flush ends the loop.
    	while (continueToNextRow) {
    		hasErrorsForLine[0] = false;
    		
    		
    		// If there is a row in the table, get the next one, otherwise just
    		// pretend there is a null one
    		DataRow keyDataRow = keyRowIterator != null && keyRowIterator.hasNext() ?
    				keyRowIterator.next() : null;
    		
    		
    		RowKey rk = null;
    		
    		// find a row key that has not been used yet
    		rk = new RowKey("Row" + rowID);
    		// Starting from the current rowID, the number is raised until the key is unused; rowID
    		// is also raised after each written row, so keys run Row0, Row1 and so on.
    		while (allRowKeys.contains(rk.toString())) {
    			rowID++;
    			rk = new RowKey("Row" + rowID);
    		}
    		allRowKeys.add(rk.toString());
    		
    		
    		// Filled as [group key cell, collapsed cell]; in include or update mode those two are
    		// taken out again and the row is rebuilt from the first input row of the group.
    		Vector allDataCells = new Vector();

    		
    		String currentKey = null;
    		String currentCollapsedCell = "";
    		DataType dt_groups = finData[0].getDataTableSpec().
    		getColumnSpec(columnIndex_1).getType();
    		DataType dt_collapsed = finData[0].getDataTableSpec().
    				getColumnSpec(columnIndex_2).getType();
    		boolean alreadySetCell = false;
    		boolean firstInGroup = true;
    		// Continues while input rows remain or a carried row is waiting; without the
    		// pendingRow test, a carried row at the very end of the input would never be read.
    		while(rowSource.hasNext() || pendingRow != null) {
    			
    			//If there is a pending row to be collapsed grab that, otherwise get the next row and set it as the current one
	    		if(pendingRow != null)
	    		{
	    			dataRow = pendingRow;
	    			pendingRow = null;
	    			// When a carried row begins a group, it becomes the row whose other cells are
	    			// copied into the output.
	    			if(firstInGroup)
	        		{
	        			if(copyRowIterator.hasNext())
	    	    		{
	        				currentDataRow = dataRow;
	        				currentUid = currentDataRow.getKey().toString();
		    	    		currentRowId = MAEFileUtils.stripTitleDelimiter(currentUid);
	    	    		}
	        			firstInGroup = false;
	        		}
	    		}
	    		else {
		    		dataRow = rowSource.next();
		    		if(firstInGroup)
		    		{
		    			// In the normal path the first row read after a group boundary is the row
		    			// whose cells are copied in include and update modes.
		    			currentDataRow = dataRow;
		    			if(currentDataRow != null) {
		    				currentUid = currentDataRow.getKey().toString();
		    				currentRowId = MAEFileUtils.stripTitleDelimiter(currentUid);
		    			}
		    			
		    			firstInGroup = false;
		    		}
	    		
	    		}
	    		
	    		//Increment how many cells you have looked at (used for the progress bar)
	    		numCells++;
    			// Fraction of input rows read so far; for example, 25 of 100 rows gives 0.25.
    			exec.setProgress((double)numCells / inData[0].getRowCount());
    			
    			//Keep track of the previous key to know when to finish collapsing as keys change
    			prev_cell_key = cell_key;
    			
    			//Get the contents of the key and collapsed cells
    			cell_key = dataRow.getCell(columnIndex_1);
    			
    			//Handles obscure case in which the table only has one row
    			if(!rowSource.hasNext() && numCells ==1)
    			{
    				// In a one-row table, prev_cell_key would still be null when the flush below
    				// uses it, so it is set to that row's key.
    				prev_cell_key = cell_key;
    			}
    			
    			
    			
        		cell_collapsed = dataRow.getCell(columnIndex_2);
        		
        		
        		//If no key is set yet or we have the same key, just keep collapsing
        		if(currentKey == null || cell_key.toString().equals(currentKey)) {
        			// Keys are compared by their toString text. Each cell's text is appended
        			// together with the newline string, so two rows with key A give one string
        			// holding both entries.
        			currentCollapsedCell += cell_collapsed.toString() + newline;
        			//Store the current key in case the next one is different (fences)
        			currentKey = cell_key.toString();
        			//Since there is no pending row, set it to null
        			pendingRow = null;
        		}
        		//If the keys are different then you have hit the edge of a space to be collapsed
        		//Write out the collapsed text to the relevant cell and reset fence posts and text
        		else {
        			// The row with the new key is carried to the next pass instead of being
        			// appended, and this pass emits the finished group.
        			pendingRow = dataRow;

        			
        			currentKey = cell_key.toString();
        			int groupSize = 1;

        			// prev_cell_key is the key of the last row of the finished group; for keys A,
        			// A, B, reaching B emits key A with two entries.
        			allDataCells.add(prev_cell_key);
        			//have to check whether the collapsed type is Maestro, Alignment, or Sequence.
        			if(dt_collapsed.isCompatible(MaestroValue.class)) {
        				// With indexing on, index properties are written into every entry first;
        				// the number of entries is then counted from the rebuilt value and stored
        				// as the group size.
        				if(m_addIndex) {
        					currentCollapsedCell = MAEFileUtils.addOrUpdateMoleculeIndexInAllCTsInMAEString(currentCollapsedCell);
        					// The group size is the entry count of the concatenated text; three
        					// merged rows holding one structure each give 3.
        					groupSize = ((MaestroValue)MAEFileUtils.createMaestroInstance(currentCollapsedCell)).getNumberOfCts();        					
        					currentCollapsedCell = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString(
        							"i_knime_group_size", Integer.valueOf(groupSize).toString(), currentCollapsedCell);
        					
        				}
        				// The merged text is parsed back into a single cell of the collapse
        				// column's type.
        				allDataCells.add(MAEFileUtils.createMaestroInstance(currentCollapsedCell));
        			} else if(dt_collapsed.isCompatible(SequenceValue.class)) {
        				if(m_addIndex) {
        					currentCollapsedCell = MAEFileUtils.addOrUpdateSequenceIndexInAllSequencesInMAEString(
        							currentCollapsedCell);
        					groupSize = ((SequenceValue)MAEFileUtils.createInstanceWithType(
        							SequenceCell.TYPE, currentCollapsedCell)).getNumberOfSeq();
        					currentCollapsedCell = MAEFileUtils.addOrUpdatePropertyInAllSequencesInMAEString(
        							"i_knime_group_size", Integer.valueOf(groupSize).toString(), currentCollapsedCell);
        				}
            			
        				//grab the data from SequenceCells
        				allDataCells.add(MAEFileUtils.createInstanceWithType(
                				SequenceCell.TYPE, currentCollapsedCell));
        			} else if(dt_collapsed.isCompatible(AlignmentValue.class)) {
        				if(m_addIndex) {
        					currentCollapsedCell = MAEFileUtils.addOrUpdateAlignmentIndexInAllAlignmentsInMAEString(
        							currentCollapsedCell);
        					groupSize = ((AlignmentValue)MAEFileUtils.createInstanceWithType(
        							AlignmentCell.TYPE, currentCollapsedCell)).getNumberOfAlignments();
        					currentCollapsedCell = MAEFileUtils.addOrUpdatePropertyInAllSequencesInMAEString(
        							"i_knime_group_size", Integer.valueOf(groupSize).toString(), currentCollapsedCell);
        				}
        				//grab the data from AlignmentCells
        				allDataCells.add(MAEFileUtils.createInstanceWithType(
                				AlignmentCell.TYPE, currentCollapsedCell));
        			} 

    				
    				// The group text is cleared and alreadySetCell is set, so the flush step below
    				// does not emit the same group again.
    				currentCollapsedCell = "";
    				
    				alreadySetCell = true;
    				break;
        		}
    		}
    		
    		
    		//If no group was completed above, flush the last group or stop
    		if (!alreadySetCell) {
    			// Reached when the inner loop ended without a key change: either the last group
    			// still has text to flush, or the input is exhausted and the loop stops.
    			int groupSize = 1;
    			//The input is exhausted but a group is still being collapsed
    			if(!rowSource.hasNext() && currentCollapsedCell.length() >0) {
    				// Flushes the final group in the same way as a key change; for keys A, A, B,
    				// this pass emits B, whose key cell prev_cell_key holds because B arrived as
    				// the carried row.
    				allDataCells.add(prev_cell_key);
    				if(dt_collapsed.isCompatible(MaestroValue.class)) {
        				if(m_addIndex) {
        					currentCollapsedCell = MAEFileUtils.addOrUpdateMoleculeIndexInAllCTsInMAEString(currentCollapsedCell);
        					groupSize = ((MaestroValue)MAEFileUtils.createMaestroInstance(currentCollapsedCell)).getNumberOfCts();        					
        					currentCollapsedCell = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString(
        							"i_knime_group_size", Integer.valueOf(groupSize).toString(), currentCollapsedCell);
        					
        				}
        				allDataCells.add(MAEFileUtils.createMaestroInstance(currentCollapsedCell));
        			} else if(dt_collapsed.isCompatible(SequenceValue.class)) {
        				if(m_addIndex) {
        					currentCollapsedCell = MAEFileUtils.addOrUpdateSequenceIndexInAllSequencesInMAEString(
        							currentCollapsedCell);
        					groupSize = ((SequenceValue)MAEFileUtils.createInstanceWithType(
        							SequenceCell.TYPE, currentCollapsedCell)).getNumberOfSeq();
        					currentCollapsedCell = MAEFileUtils.addOrUpdatePropertyInAllSequencesInMAEString(
        							"i_knime_group_size", Integer.valueOf(groupSize).toString(), currentCollapsedCell);
        				}
            			
        				//grab the data from SequenceCells
        				allDataCells.add(MAEFileUtils.createInstanceWithType(
                				SequenceCell.TYPE, currentCollapsedCell));
        			} else if(dt_collapsed.isCompatible(AlignmentValue.class)) {
        				if(m_addIndex) {
        					currentCollapsedCell = MAEFileUtils.addOrUpdateAlignmentIndexInAllAlignmentsInMAEString(
        							currentCollapsedCell);
        					groupSize = ((AlignmentValue)MAEFileUtils.createInstanceWithType(
        							AlignmentCell.TYPE, currentCollapsedCell)).getNumberOfAlignments();
        					currentCollapsedCell = MAEFileUtils.addOrUpdatePropertyInAllSequencesInMAEString(
        							"i_knime_group_size", Integer.valueOf(groupSize).toString(), currentCollapsedCell);
        				}
        				//grab the data from AlignmentCells
        				allDataCells.add(MAEFileUtils.createInstanceWithType(
                				AlignmentCell.TYPE, currentCollapsedCell));
        			} 

    				
    				currentCollapsedCell = "";
    				
    			}
    			else{
    				// Nothing is left to flush, so this pass writes no row and the outer loop
    				// ends.
    				continueToNextRow = false;
    			}
    		}
    		
    		// In include or update mode the key cell and collapsed cell are taken out of the list,
    		// and the row is rebuilt from the first input row of the group so it matches the
    		// column layout configure produced.
    		if ((this.m_outputInclude || this.m_outputUpdate) && (!allDataCells.isEmpty())) {
	            // have to remove the first couple of entries from allDataCells
	    		DataCell dataCell1 = (DataCell)allDataCells.remove(0);
	    		DataCell dataCell2 = (DataCell)allDataCells.remove(0);
	    		
	    		String dataCellKey;
	    		
	    		
	    		if (!dataCell1.isMissing()) {
	    			// strip the title delimiter out
	    			dataCellKey = MAEFileUtils.getKeyString(dataCell1);
	    			dataCellKey = MAEFileUtils.stripTitleDelimiter(dataCellKey);
	    		}
        		
	        	if (currentDataRow != null) {
		        	int colPlaceTmp = -1;
			        if(m_columnName2!=null) {    
			            colPlaceTmp = inData[0].getDataTableSpec().findColumnIndex(this.m_columnName2);
			         }
		        	
			        // copy the input row, replacing the collapsed column when updating
		            for (int column = 0; column < inData[0].getDataTableSpec().getNumColumns(); column++) {
			            // In update mode the collapsed cell goes into the collapse column's
			            // position; every other cell is copied from the first row of the group.
			            if(this.m_outputUpdate && column==colPlaceTmp) {
				        	allDataCells.add(dataCell2);
			            } else {
			            	allDataCells.add(currentDataRow.getCell(column));
			            }
		            }
	        	

		        	//Add the new output column if used
		        	if(this.m_outputInclude) {
		        		allDataCells.add(dataCell2);
		        	}
	        	}
    		}
    		
    		// check if the user canceled and if so stop
    		boolean isCan = false;
	        try {
				// Checked once per output row; a cancel sets the status flags, notifies the views
				// and runs the beforeCanceledException hook before aborting.
				exec.checkCanceled();
			} catch (CanceledExecutionException cee) {
				isCan = true;
			}
	        if (isCan) {
	            this.m_isRunning = false;
	            this.m_status = "Canceled";
	            this.m_isCanceled = true;
	            this.notifyViews(this);
	        	
	        	this.beforeCanceledException();
	            throw new Exception("Canceled");
	        }
    		
    		// A row is written only when this pass produced a group; the final pass that sets
    		// continueToNextRow to false writes nothing.
    		if (continueToNextRow) {
    			
    			// add the row to the output table
    			
    			anyOutput = true;
    				// Copies the cells in list order, so the cell order matches the creator order
    				// built above.
    				DataCell[] dc = new DataCell[allDataCells.size()];
    				int q = 0;
    				for(Enumeration en = allDataCells.elements(); en.hasMoreElements(); q++) {
    					dc[q] = (DataCell)en.nextElement();
    				}
    				DataRow row = new DefaultRow(rk, dc);
    				bdc[0].addRowToTable(row);
    			
    			
    			// Moves to the next key number so the next probe starts after the key just used.
    			rowID++;
    			
    			
    			// Per-line error state is merged into the run-wide flags after each written row.
    			if(hasErrorsForLine[0]) {
                    hasErrors[0] = true;
                }
                //flag to indicate error
                if (hasAllErrors[0] && !hasErrorsForLine[0]) {
                    hasAllErrors[0] = false;
                }
                
    		}
    	}
        
        //Check to see if there actually were outputs, if the table was not empty and nothing came out, throw error
    	if (!anyOutput && !m_emptyTable) {
    		// Runs the JobHostManager check with the logger before the no-output error is raised.
    		JobHostManager.checkScriptsVariable(MAECollapserNodeModel.logger);
    		
            this.m_isComplete = false;
            this.m_isCanceled = false;
            this.m_isRunning = false;
            this.m_isError = true;
            this.m_status = "Error";
            // Waits for the monitor thread if it is still alive, so its last view update happens
            // before the error status is sent to the views.
            if (this.m_thread[0] != null && this.m_thread[0].isAlive())
            {
                this.m_thread[0].join();
            }
            this.notifyViews(this);

            // Logs the text of the views marked for logging on error before the exception is
            // thrown.
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            
        	throw new Exception("Output files not found.");
    	}
    	
    	// Output information for the user   
    	logger.info("Finished preparing output: time " + 
    			(System.currentTimeMillis() - prevTime)/1000.0 + 
    			" seconds");
    	
    	
    	//Build the output table
    	MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, 
    			allColumnSpecs, dataColumnSpecCreators, exec);
	    
        // Releases readers and view streams, and deletes temp files only when the delete.temp
        // preference is set, before the run is reported as finished.
        MAEFileUtils.clearReaders(allTempReaders);
	    
	    MAEFileUtils.closeAllViewInputStreams(this.viewFilesIS, this.viewFilesIS2, 
    			this.addToViewFilesIS, this.addToViewFilesIS2, this.execISout, this.execISerr); 
        
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
        	MAEFileUtils.clearFiles(allTempFiles);
        }
        
        // warn if the input table was empty
        if(m_emptyTable) 
        {
        	// An empty input leads to a warning and an empty table rather than a failed node.
        	this.setWarningMessage("No output found");
        }
        exec.setProgress(1.0, "Finished");
        
        
        // Status moves to Finished and the views are notified; the execution context is released
        // and the end time recorded only on this path.
        this.m_isRunning = false;
        this.m_status = "Finished";
        this.m_isComplete = true;
        this.notifyViews(this);
        this.m_exec = null;
        m_endOfExecutionTime = System.currentTimeMillis();
        return outputBT;
        
    }

    

    /**
     * {@inheritDoc}
     */
    protected void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException
            {
    	try {
    		// Each validateSpecs failure is rethrown with a prefix saying which setting failed,
    		// and the returned name replaces the stored one.
    		m_columnName1 = validateSpecs(inSpecs[0], m_columnName1, m_allowedGroupByTypes);
    	} catch (InvalidSettingsException invEx) {
    		throw new InvalidSettingsException(
    				String.format("Invalid column type for group input: %s", 
    						invEx.getMessage()));
    	}
    	try {
    		m_columnName2 = validateSpecs(inSpecs[0], m_columnName2, m_allowedInputTypes);
    	} catch (InvalidSettingsException invEx) {
    		throw new InvalidSettingsException(
    				String.format("Invalid type for column to be collapsed: %s", 
    						invEx.getMessage()));
    	}
    	
            //Same setup as in execute
            Vector[] dataColumnSpecCreators = new Vector[1];
            for (int i = 0; i < 1; i++) {
            	dataColumnSpecCreators[i] = new Vector();
            }
            DataColumnSpecCreator dcsc = null;

         // finds the correct column info for the column specified by m_columnName1 and m_columnName2
            int columnIndex_1 = inSpecs[0].findColumnIndex(m_columnName1);
            // Column layout is rebuilt here in the same steps as in execute, so the spec announced
            // to downstream nodes matches the rows execute writes.
            int columnIndex_2 = inSpecs[0].findColumnIndex(m_columnName2);
            
            String oldColumnName_1 = inSpecs[0].getColumnSpec(columnIndex_1).
            	getName();
            
            String oldColumnName_2 = inSpecs[0].getColumnSpec(columnIndex_2).
        	getName();

            // grabs the column name from the input table spec
            DataColumnSpecCreator dcsc_1;
            dataColumnSpecCreators[0].add(
            		dcsc_1 = new DataColumnSpecCreator(
            				inSpecs[0].getColumnSpec(columnIndex_1)));
            DataColumnSpecCreator dcsc_2;
            dataColumnSpecCreators[0].add(
            		dcsc_2 = new DataColumnSpecCreator(
            				inSpecs[0].getColumnSpec(columnIndex_2)));
            
            dcsc_1.setName(oldColumnName_1);
            
            dcsc_2.setName(oldColumnName_2);
            
            
            //Used to generate a new column for the group index
            if(m_addIndex) {
	        	// Index 1 is the collapse column's creator; its ct_fields list is merged with the
	        	// index and group-size names as in execute.
	        	int dcscPlace = dataColumnSpecCreators[0].size()-1;
	        	
	        	DataColumnProperties dcp = inSpecs[0].getColumnSpec(columnIndex_2).getProperties();
	        	String ctFields = dcp.getProperty("ct_fields", "");
		    	
		    	
	        	// collect the existing ct fields
		    	HashSet<String> allProps = new HashSet<String>();
		    	StringTokenizer st = new StringTokenizer(ctFields, "\t");
		    	while(st.hasMoreTokens()) {
		    		allProps.add(st.nextToken());
		    	}
		    	
	    		// Find out whether it is a Maestro or a Sequence or an 
	        	// alignment or nothing of those types
	        	DataType dt_group = inSpecs[0].getColumnSpec(columnIndex_2).getType();
	    		
	    		
		    	if(dt_group.isCompatible(MaestroValue.class)) {
	    			allProps.add("i_knime_cell_molecule_index");
		    		allProps.add("# atoms");
		    		allProps.add("# bonds");
	        	} else if(dt_group.isCompatible(SequenceValue.class)) {
	        		allProps.add("i_knime_cell_sequence_index");
	        	} else if(dt_group.isCompatible(AlignmentValue.class)) {
	        		allProps.add("i_knime_cell_alignment_index");
	        	}
		    	allProps.add("i_knime_group_size");
		    	
		    	
		    	String ctFieldsString = "";
		    	for(Iterator it = allProps.iterator(); it.hasNext(); ) {
		    		ctFieldsString += it.next() + "\t";
		    	}
		    	Hashtable<String, String> props = new Hashtable<String, String>();
		    	props.put("ct_fields", ctFieldsString);
		        
		        dcsc = new DataColumnSpecCreator(this.m_columnName2, inSpecs[0].getColumnSpec(
	        		columnIndex_2).getType());
		        DataColumnProperties dcp2 = new DataColumnProperties(props);
		        dcsc.setProperties(dcp2);
		        DataColumnSpecCreator dcscCopy = dcsc;
		        dataColumnSpecCreators[0].remove(dcscPlace);
		        dataColumnSpecCreators[0].insertElementAt(dcsc, dcscPlace);
            }
            // Both cases require removing the original columns from the output table specs
            // Add the columns
            if (m_outputInclude || m_outputUpdate) {
            	// Group creator dropped and collapse creator taken out, exactly as in execute.
            	dataColumnSpecCreators[0].remove(0);

            	DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
            	int colPlaceTmp = -1;
    	        if(m_columnName1!=null) {    
    	            // Position of the collapse column in the input, where update mode places the
    	            // collapsed column.
    	            colPlaceTmp = inSpecs[0].findColumnIndex(this.m_columnName2);
    	         }
            	for (int column = 0; column < inSpecs[0].getNumColumns(); column++) {
	            
	            String oldColumnName = inSpecs[0].getColumnSpec(column).getName();;
	
	            if(m_outputUpdate && column==colPlaceTmp) {
	            	dataColumnSpecCreators[0].add(dcscTmp);
	            } else {
				        dcsc = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(column));
				        dataColumnSpecCreators[0].add(dcsc);
				        // change name of duplicate columns
				        if (oldColumnName.equals(m_columnName1) || 
				        		oldColumnName.equals(m_columnName2)) {
				        	dcsc.setName(oldColumnName + "_input");
				        }
	            }
                }
	        //Adds the new column if used
            if(m_outputInclude) {
	        	dataColumnSpecCreators[0].add(dcscTmp);
	        }
            }

            // The spec is built only when a port has creators; otherwise that slot of the returned
            // array stays null.
            DataTableSpec[] dts = new DataTableSpec[1];
            for (int i = 0; i < 1; i++) {
	            if (dataColumnSpecCreators[i].size() > 0) {
		            // create array of output column specs
		            DataColumnSpec[] allDataColumnSpecsForTable = 
		                new DataColumnSpec[dataColumnSpecCreators[i].size()];
		            int j = 0;
		            for(Enumeration en = dataColumnSpecCreators[i].elements(); 
		        			en.hasMoreElements();) {
		        		dcsc = (DataColumnSpecCreator)en.nextElement();
		        		allDataColumnSpecsForTable[j] = dcsc.createSpec();
		        		j++;
		        	}
		            // create the spec for the output table
			        dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
	            }
            }

        return dts;
        
    }

    /**
     * {@inheritDoc}
     */
    protected void saveSettingsTo(final NodeSettingsWO settings)
    {
    	// Every setting is written under its CFG_ key, and loadValidatedSettingsFrom reads the
    	// same keys.
    	settings.addString(CFG_COLUMN_NAME_1, this.m_columnName1);

    	settings.addBoolean(CFG_OUTPUT_INCLUDE, this.m_outputInclude);
    	settings.addBoolean(CFG_OUTPUT_UPDATE, this.m_outputUpdate);
    	settings.addBoolean(CFG_OUTPUT_NOTHING, this.m_outputJustOutput);
    	
    	settings.addBoolean(CFG_SORT_BY_GROUP, this.m_sortByGroup);
    	
    	
    	settings.addString(CFG_COLUMN_NAME_2, this.m_columnName2);
    	
    	settings.addBoolean(CFG_ADD_INDEX, this.m_addIndex);

    	
    	// The plugin bundle version is stored with the settings so a later load can log a version
    	// difference.
    	settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault()
                .getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException
    {
        // A missing version key leaves the empty string, which is logged as a node from an older
        // release; a different version is only logged and does not stop the load.
        String loadedVersionString = "";
        try {
        	loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception e) {}
        try {
        	String currentVersionString = DraralinUIPlugin.getDefault()
        	.getBundle().getHeaders().get("Bundle-Version");
        	if(loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
        		logger.info("Loading node created before Draralin nodes v10036, current version='" + 
        				currentVersionString + "'");
        	} else {
        		if(!currentVersionString.equals(loadedVersionString)) {
        			logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + 
        					currentVersionString + "'");
        		}
        	}
        } catch (Exception e) {}
        
    	// Each key is read in its own try, so a missing key keeps the field's current value and
    	// the other keys still load.
    	try {
    		m_columnName1 = settings.getString(CFG_COLUMN_NAME_1);
    	} catch(Exception e) {}
    	
    	
    	try {
			m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
		} catch (InvalidSettingsException e1) {}
		try {
			m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
		} catch (InvalidSettingsException e1) {}
		try {
			m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
		} catch (InvalidSettingsException e1) {}
    	
		try {
			m_sortByGroup = settings.getBoolean(CFG_SORT_BY_GROUP);
		} catch (InvalidSettingsException e1) {}
		
		try {
    		m_columnName2 = settings.getString(CFG_COLUMN_NAME_2);
    	} catch(Exception e) {}

		try {
			m_addIndex = settings.getBoolean(CFG_ADD_INDEX);
		} catch (InvalidSettingsException e1) {}

        try
        {
        	for (int viewNum = 0; viewNum < 0; viewNum++) {
                this.viewText[viewNum] = settings.getString("view_"
                        + viewNum);
                this.beforeViewText[viewNum] = settings.getString("bview_"
                        + viewNum);
                this.afterViewText[viewNum] = settings.getString("aview_"
                        + viewNum);
                this.viewTextIsHTML[viewNum] = settings.getBoolean("hview_"
                        + viewNum);
            }
            // The status flags share one try block, so the first missing key stops the remaining
            // flags from loading and they keep their current values.
            this.m_status = settings.getString("status_setting");
            this.m_isRunning = settings.getBoolean("isrunning_setting");
            this.m_isCanceled = settings.getBoolean("iscanceled_setting");
            this.m_isComplete = settings.getBoolean("iscomplete_setting");
            this.m_isError = settings.getBoolean("iserror_setting");
        }
        catch (InvalidSettingsException e)
        {
        }

    }

    /**
     * {@inheritDoc}
     */
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException
    {
    	// Version handling only logs, as in loadValidatedSettingsFrom.
    	String loadedVersionString = "";
        try {
        	loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception e) {}
        try {
        	String currentVersionString = DraralinUIPlugin.getDefault()
        	.getBundle().getHeaders().get("Bundle-Version");
        	if(loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
        		logger.info("Validating node that was created before Draralin nodes v10036, current version='" + 
        				currentVersionString + "'");
        	} else {
        		if(!currentVersionString.equals(loadedVersionString)) {
        			logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + 
        					currentVersionString + "'");
        		}
        	}
        } catch (Exception e) {}
        
		// Each key read is wrapped in its own catch, so a missing key does not make validation
		// fail.
		try {
			settings.getString(CFG_COLUMN_NAME_1);
    	} catch(Exception e) {}
		
		try {
			settings.getBoolean(CFG_OUTPUT_INCLUDE);
		} catch (InvalidSettingsException e1) {}
		try {
			settings.getBoolean(CFG_OUTPUT_UPDATE);
		} catch (InvalidSettingsException e1) {}
		try {
			settings.getBoolean(CFG_OUTPUT_NOTHING);
		} catch (InvalidSettingsException e1) {}
    	
		try {
			settings.getBoolean(CFG_SORT_BY_GROUP);
		} catch (InvalidSettingsException e1) {}
		
		try {
			settings.getString(CFG_COLUMN_NAME_2);
    	} catch(Exception e) {}
		
		try {
			settings.getBoolean(CFG_ADD_INDEX);
		} catch (InvalidSettingsException e1) {}

    }

    /**
     * {@inheritDoc}
     */
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException
    {
        // Internal state lives in internalData.xml in the node's internal directory; when the file
        // is absent, loading returns and the status fields stay unchanged.
        try {
        	File f = new File(nodeInternDir, "internalData.xml");
        	// An absent file is treated as nothing saved rather than as an error.
        	if (!f.exists()) return;
        	FileInputStream fis = new FileInputStream(f);
        	NodeSettingsRO config = NodeSettings.loadFromXML(fis);
        	fis.close();
        
            this.m_status = config.getString("status_setting");
            this.m_isRunning = config.getBoolean("isrunning_setting");
            this.m_isCanceled = config.getBoolean("iscanceled_setting");
            this.m_isComplete = config.getBoolean("iscomplete_setting");
            this.m_isError = config.getBoolean("iserror_setting");
            
            
        	for (int viewNum = 0; viewNum < 0; viewNum++) {
        		try {
	        		Config subConfig = config.getConfig("view_" + viewNum);
	                this.viewText[viewNum] = subConfig.getString("view");
	                this.beforeViewText[viewNum] = subConfig.getString("bview");
	                this.afterViewText[viewNum] = subConfig.getString("aview");
	                this.viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
        		} catch (Exception e1) {}
            }
        	
        	config = null;
        } catch (InvalidSettingsException e) {
            // A missing or invalid key is reported as an IOException with the settings exception
            // kept as its cause.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void saveInternals(final File nodeInternDir,
            final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException
    {
    	// Writes the five status values that loadInternals reads back, under the same keys.
    	Config config = new NodeSettings("MAECollapser_internal");
        
        config.addString("status_setting", this.m_status);
        config.addBoolean("isrunning_setting", this.m_isRunning);
        config.addBoolean("iscanceled_setting", this.m_isCanceled);
        config.addBoolean("iscomplete_setting", this.m_isComplete);
        config.addBoolean("iserror_setting", this.m_isError);
        for (int viewNum = 0; viewNum < 0; viewNum++) {
        	Config subConfig = config.addConfig("view_" + viewNum);
        	
        	// Get rid of the form feed character possibly embedded so we can write it as an XML element
        	if(this.viewText[viewNum] != null) {
        		this.viewText[viewNum] = this.viewText[viewNum].replaceAll(String.valueOf('\f'), "");
            	subConfig.addString("view", this.viewText[viewNum]);
        	} else {
        		subConfig.addString("view", "");
        	}
        	
        	subConfig.addBoolean("hview", this.viewTextIsHTML[viewNum]);
        	if(this.beforeViewText[viewNum] != null) {
        		subConfig.addString("bview", this.beforeViewText[viewNum]);
        	} else {
        		subConfig.addString("bview", "");
        	}
        	if(this.afterViewText[viewNum] != null) {
        		subConfig.addString("aview", this.afterViewText[viewNum]);
        	} else {
        		subConfig.addString("aview", "");
        	}
        }

        // The config is saved as XML to the same file name that loadInternals reads.
        FileOutputStream fos = null;
        File f = new File(nodeInternDir, "internalData.xml");
        fos = new FileOutputStream(f);
    	config.saveToXML(fos);
    	config = null;
        
    }
    
}
