/*
 * Trains a classification model on a KNIME table by running external command-line utilities, then
 * turns their output into three KNIME tables. execute writes the training rows (port 0) and test
 * rows (port 1) to CSV files in a temporary directory. With fingerprints (ports 2 and 3), it first
 * runs five extra commands to merge the CSV data with fingerprint files, and then runs the
 * model-building command. A worker thread runs the commands one after another while a second
 * thread streams their logs into the node views through MAEFileUtils, using the shared procs and
 * view arrays. Afterwards the model file becomes a single-cell table, and the text report becomes
 * a per-class statistics table and a per-row prediction table. The settings and the view/status
 * state are saved and restored through the KNIME settings and internals hooks.
 */
package com.draralin.knime.node.bayesmodelbuilder;

import com.draralin.knime.type.canvasmodelnew.CanvasModelCell;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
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
import java.io.PrintWriter;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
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
 * Status fields such as m_status, m_isRunning, m_isCanceled, m_isError, m_isComplete, m_hostname,
 * m_stopThread and m_exec are not declared in this class and are inherited through SchroNodeModel.
 * notifyViews pushes changes to them into the views.
 */
public class BayesModelBuilderNodeModel extends SchroNodeModel {

	/**
	 * Set to this in the constructor so the anonymous monitor thread in execute can pass the node
	 * model to MAEFileUtils; inside that thread, this would refer to the Thread.
	 */
	BayesModelBuilderNodeModel thisObj = null;
	

	static String nodeName = "BayesModelBuilder";


	
	/**
	 * Formats the current time as "HH:mm:ss MM.dd.yyyy" for prefixing the log lines that announce
	 * each command. If anything goes wrong with the pattern formatter, it falls back to the JVM
	 * default short-date/long-time format.
	 */
	static String getDateString() {
		try {
			
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");

			
			return ( sdf.format(Calendar.getInstance().getTime()) );

		} catch (Exception ex) {}
		
		
		// Reached only when the SimpleDateFormat path threw; the exception is swallowed so logging
		// never fails.
		return ( DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime()) );
	}

	

	/*************************************************************************
	initialization of allowed input types
	 ************************************************************************/
	public static String[] m_allowedInputTypes = new String[] {
		"String"
	};    
    /**
     * Column whose cell text names each row in the CSV files and is matched against the first
     * field of each report line. Empty by default; configure passes it through validateSpecs, and
     * execute falls back to column 0 when the name is not found.
     */
    String m_titleColumnName = "";


	static String CFG_INCLUDE_INPUT = "include_input";
	/**
	 * When true, the prediction table copies every input column and skips the y value in the
	 * report. When false, it emits Name and the y column read back from the report instead.
	 */
	boolean m_includeInput = true;

	static String CFG_MODEL_NAME = "model_name";
	/**
	 * Trimmed and stored inside the model cell in output table 0.
	 */
	String m_modelName = "BayesModel_1";
	
	static String CFG_X_COLUMNS = "x_columns";
	/**
	 * Descriptor column names. Names not found in the port 0 spec are dropped from m_x_cols, so
	 * they are not written to the CSV, but all of them are still passed to -fieldIn.
	 */
	String m_xColumns[];

    static String CFG_Y_COLUMN = "y_column";
    String m_yColumn = "";
    
    static String CFG_FP_COLUMNS = "fp_columns";
    /**
     * Fingerprint column names looked up in the port 2 spec; only the first entry is ever written
     * or reported.
     */
    String m_fpColumns[];

	static String CFG_Y_NUMERIC = "y_numeric";
	/**
	 * Together with m_equalBinWidth, this decides whether execute scans the y column to compute
	 * explicit bin cutoffs.
	 */
	boolean m_yNumeric = true;

	static String CFG_Y_CATEGORICAL = "y_categorical";
	/**
	 * Takes precedence over every binning option: when true, the build command gets -category and
	 * the stats and prediction columns are labelled Category instead of Bin.
	 */
	boolean m_yCategorical = false;

	static String CFG_NUM_BINS = "num_bins";
	/**
	 * Bin count used for both binning modes. With equal population it is passed as -ebin N; with
	 * equal width it gives N-1 evenly spaced cutoffs between the training minimum and maximum.
	 */
	int m_numBins = 2;

	static String CFG_EQUAL_BIN_WIDTH = "equal_bin_width";
	boolean m_equalBinWidth = true;

	static String CFG_EQUAl_BIN_POP = "equal_bin_population";
	/**
	 * When m_yCategorical is false, equal population wins over the equal-width cutoffs in the
	 * build command.
	 */
	boolean m_equalBinPop = false;

	static String CFG_SMOOTHING_COEFF = "smoothing_coefficient";
	/**
	 * Passed as -s only when m_useSmooth is true.
	 */
	double m_smoothingCoeff = 1.0E-7;

	static String CFG_USE_SMOOTH = "use_smooth";
	boolean m_useSmooth = true;

	static String CFG_KEEP_BITS = "keep_bits";
	/**
	 * In fingerprint mode, true passes -F with a kept-bit fraction; false passes the -KLPos/-KLNeg
	 * cutoffs instead. It has no effect without fingerprints.
	 */
	boolean m_keepBits = true;

	static String CFG_FRACTION_BITS = "fraction_bits";
	/**
	 * Treated as a percent: the command receives m_fractionBits/100.0, so the default 1 becomes -F
	 * 0.01.
	 */
	int m_fractionBits = 1;

	static String CFG_APPLY_DISTANCE_CUTOFFS = "apply_distance_cutoffs";
	boolean m_applyDistanceCutoffs = false;

	static String CFG_POSITIVE_CUTOFF = "positive_cutoff";
	/**
	 * Only consulted in fingerprint mode when m_keepBits is false; adds -KLPos with
	 * m_positiveValue.
	 */
	boolean m_positiveCutoff = true;

	static String CFG_POSITIVE_VALUE = "positive_value";
	double m_positiveValue = 0.1;

	static String CFG_NEGATIVE_CUTOFF = "negative_cutoff";
	/**
	 * Same rule as m_positiveCutoff, adding -KLNeg with m_negativeValue.
	 */
	boolean m_negativeCutoff = true;

	static String CFG_NEGATIVE_VALUE = "negative_value";
	double m_negativeValue = 0.1;
	
	/**
	 * Column indices resolved from the configured names at the start of each execute; m_fp_cols
	 * indexes the port 2 table, the others port 0.
	 */
	Vector<Integer> m_x_cols;
	int m_y_col;
	Vector<Integer> m_fp_cols;
	
	/*************************************************************************
	logger
	 ************************************************************************/
	public static NodeLogger logger = NodeLogger.getLogger(BayesModelBuilderNodeModel.class);

	
	/**
	 * Wall-clock milliseconds, set only when execute finishes successfully.
	 */
	public long m_endOfExecutionTime = 0;
	

	
	
	/*************************************************************************
	Private members for running processes
	 ************************************************************************/
	private final int m_numProcs = 6;
	/**
	 * One slot per command line: procs[i] holds the process started for cmdlines[i]. It is cleared
	 * at the start of each execute, filled by the worker thread, and read by the view helpers and
	 * by clearProc/reloadProc.
	 */
	Process procs[] = new Process[m_numProcs];
	private final int m_numViews = 2;
	/**
	 * Two views share these parallel arrays, indexed by view number; execute marks view 0 as plain
	 * text and view 1 as HTML.
	 */
	public boolean viewShouldLogOnError[] = new boolean[m_numViews];
	public boolean viewTextIsHTML[] = new boolean[m_numViews];
	public String beforeViewText[] = new String[m_numViews];
	public String viewText[] = new String[m_numViews];
	public String afterViewText[] = new String[m_numViews]; 
	/**
	 * Allocated with length zero in the constructor, so no executable output streams are routed
	 * directly to a view.
	 */
	boolean executableHasViewThatReadsFromStream[];
	public InputStream execISout[];
	public InputStream execISerr[];
	
	/**
	 * Single stream-fed view whose source is viewFiles[0], the job log file set in execute just
	 * before the threads start.
	 */
	boolean viewIsStream[] = new boolean[1];
	int viewStream[] = new int[1];
	int viewStreamFromExec[] = new int[1];
	File viewFiles[] = new File[1]; 
	public InputStream viewFilesIS[] = new InputStream[1];

	

	public InputStream viewFilesIS2[] = new InputStream[1];
		
	/**
	 * Five extra sources that append to views. execute configures each slot j as stream type 2
	 * from executable j into view 1, while addToViewFiles stays empty.
	 */
	boolean addToViewIsStream[] = new boolean[5];
	int addToViewStream[] = new int[5];
	int addToViewStreamFromExec[] = new int[5];
	int addToViewStreamViewNumber[] = new int[5];
	File addToViewFiles[] = new File[0];
	public InputStream addToViewFilesIS[] = new InputStream[5];


	public InputStream addToViewFilesIS2[] = new InputStream[5];
	
	/**
	 * Held in a one-element array so the monitor helper can clear the slot and execute can test it
	 * after joining.
	 */
	Thread m_thread[] = new Thread[1];
	/**
	 * Set by the worker thread to the last process only after the build command exits with 0;
	 * execute clears it before and after the run.
	 */
	public Process m_procArr[] = new Process[1];

	/***********************************************************************//**
	 * Clear a currently running process (so that it shows up gray)
	 * 
	 * @param procNum - index of the process
	 **************************************************************************/
	public void clearProc(int procNum) {

		boolean shouldNotify = MAEFileUtils.clearProc(
				viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, 
				viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, 
				addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
		

		
		if (shouldNotify) {
			notifyViews(this); //to stop the view output
		}

	}
	
	
	/**
	 * Delegates the reconnection of the view and stream arrays for process procNum to
	 * MAEFileUtils; unlike clearProc, it never notifies the views.
	 */
	public void reloadProc(int procNum) {
		
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, 
				viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, 
				viewIsStream, addToViewIsStream, beforeViewText, afterViewText, 
				viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr,procs,  procNum);
		 		
		
	}

	/**
	 * Builds four input ports and three output ports through SchroNodeModel.createPorts. execute
	 * reads ports 0 and 1 as the training and test tables and ports 2 and 3 as their fingerprint
	 * tables.
	 */
	protected BayesModelBuilderNodeModel() {

			super(SchroNodeModel.createPorts(4, new int[] {3, 4}),
			SchroNodeModel.createPorts(3, new int[] {}));
		
	
		// Starts every view text as empty rather than null so the views and saveInternals can use
		// them before the first run.
		for (int i=0; i<m_numViews; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = viewTextIsHTML[i] = false;
		}
		
		
		//set views for executables (so that they can send formatted text as they receive lines of output)
		executableHasViewThatReadsFromStream = new boolean[0];
		//separate input streams so that all data is saved...
		execISout = new InputStream[0];
		// These reallocations repeat the field initializers' lengths, so the arrays keep their
		// sizes but are fresh for this instance.
		execISerr = new InputStream[0];
		//set views (so that they can send formatted text as they receive lines of output)
		viewIsStream = new boolean[1];
		viewStream = new int[1];
		viewStreamFromExec = new int[1];
		viewFiles = new File[1];
		viewFilesIS = new InputStream[1];
		viewFilesIS2 = new InputStream[1];
		addToViewIsStream = new boolean[5];
		addToViewStream = new int[5];
		addToViewStreamFromExec = new int[5];
		addToViewStreamViewNumber = new int[5];
		addToViewFiles = new File[0];
		addToViewFilesIS = new InputStream[5];
		addToViewFilesIS2 = new InputStream[5];
		m_thread = new Thread[1];
		m_thread[0] = null;
		m_procArr = new Process[1];
		m_procArr[0] = null;
		thisObj = this;

	}

	/**
	 * Runs one build end to end: checks the license, temporary directory and install variable,
	 * resolves columns, writes the input files, and builds cmdlines. It then runs the commands on
	 * a worker thread while a monitor thread updates the views, and waits for both. If the
	 * expected outputs exist, it fills three tables: 0 holds the model cell, 1 holds per-class
	 * statistics with training/test correct counts, and 2 holds per-row predictions. Temporary
	 * files are removed afterwards when the delete.temp preference is set.
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
		
		// One map per fingerprint port: index 0 goes with the port 2 file and index 1 with the
		// port 3 file, both passed to writeTypeToFileFromColumn.
		HashMap[] smilesColToMolCol = new HashMap[2];
		for (int inPort=0; inPort<2; inPort++) {
			smilesColToMolCol[inPort] = new HashMap();
		}

		String newline = MAEFileUtils.newline;
		// Inherited job list, emptied so ids from an earlier run are not waited on again.
		allJobIdsToWaitFor.removeAllElements();

		
		// Everything added to these vectors is closed or deleted in the cancel and success cleanup
		// paths.
		final Vector<File> allTempFiles = new Vector<File>();
		final Vector<Reader> allTempReaders = new Vector<Reader>();
		

		if (!DraralinUIPlugin.getHasLicense()) { throw new Exception("License is not correctly set"); }

		// The directory comes from the plugin preference store key temp.dir. All job files are
		// created there and the commands run with it as their working directory.
		String tmpDirText = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		final File tmpDirFile = new File(tmpDirText);

		
		if (!tmpDirFile.exists() || !tmpDirFile.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirText + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		
		// View 0 carries plain log text and view 1 carries HTML, matching the addToView slots that
		// all target view 1.
		for (int viewNum=0; viewNum<m_numViews; viewNum++) {
			beforeViewText[viewNum] = viewText[viewNum] = afterViewText[viewNum] = "";
			if (viewNum==0) viewTextIsHTML[viewNum] = false;
			else viewTextIsHTML[viewNum] = true;
		}



		
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		// Missing install variable: the error flags are set and views notified before throwing, so
		// the view shows the error state rather than a stale Running status.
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
		
		
		
		
		// Install root with a trailing separator; every utility path is built as this prefix plus
		// utilities/<name>.
		String draralinVar = draralinVarTMP + MAEFileUtils.separator;
		

		// An empty training table relaxes the later checks: missing output files are tolerated,
		// the report is not parsed, and the prediction and statistics passes count as having
		// produced output.
		final boolean m_emptyTable = inData[0].getRowCount() == 0;
		
		// Fingerprint mode needs a connected, non-empty port 2 table and at least one configured
		// fingerprint column. It switches the build command from -in CSV to -infp with a merged
		// fingerprint file.
		final boolean m_useFP  = (inData[2] != null && inData[2].getRowCount() != 0 && m_fpColumns.length>0);
		
		
		/*****************************************************************************************************
		Job parameters
		 ****************************************************************************************************/
		final String tmpDirStr = tmpDirText;

		final File tmpDir = tmpDirFile;

		m_exec = exec;
		

		// Entries 0 to 4 are filled only in fingerprint mode; entry 5 is the model-building
		// command and always runs last.
		final String[] cmdlines = new String[6];
		
		
		
		// Per output table: hasErrors turns true if any row had a problem, and hasAllErrors stays
		// true only while every row so far had one. Both are filled row by row in the output
		// passes.
		final boolean[] hasErrors = new boolean[3];
		final boolean[] hasAllErrors = new boolean[3];
		final boolean[] hasErrorsForLine = new boolean[3];
		
		



		for (int i=0; i<hasErrors.length; i++) hasErrors[i] = false;
		// Starts true so that the first clean row is what clears it.
		for (int i=0; i<hasAllErrors.length; i++) hasAllErrors[i] = true;


		
		// Clearing every slot keeps the view helpers from attaching to processes left over from an
		// earlier execution.
		for (int j=0; j<m_numProcs; j++) {

			procs[j] = null;

		}



		viewIsStream[0] = false;
		for (int i=0; i<viewStream.length; i++) viewStream[i] = 0;
		
		
		for (int j=0; j<viewFilesIS.length; j++) {


			viewFilesIS[j] = null;


			viewFilesIS2[j] = null;
				
		}

		// Each extra view source j is bound to executable j (stream type 2) and appended to view
		// 1. Their input streams start null until the monitor helper opens them.
		for (int j=0; j<addToViewFilesIS.length; j++) {

			addToViewIsStream[j] = true;
			addToViewStream[j] = 2;
			addToViewStreamFromExec[j] = j;
			addToViewStreamViewNumber[j] = 1;

			addToViewFilesIS[j] = null;

			
			addToViewFilesIS2[j] = null;
			
		}
		
		// Random suffix keeps concurrent or repeated runs from sharing file names. For example,
		// BayesModelBuilding_48213 yields BayesModelBuilding_48213-in.csv,
		// BayesModelBuilding_48213_Bayes.log and so on, and the same name is passed as -JOB.
		final String m_jobname = "BayesModelBuilding_" + Math.abs(new Random().nextInt());
		
		//get the row index of the column that will be used for naming molecules in the file
        int m_titleColumnIndex = inData[0].getDataTableSpec().findColumnIndex(m_titleColumnName);
        // An unknown title column silently falls back to the first column instead of failing.
        if (m_titleColumnIndex < 0) m_titleColumnIndex = 0;
        // get actual column indices
        m_x_cols = new Vector<Integer>();
        // Names that are not in the port 0 spec are skipped, so m_x_cols can be shorter than
        // m_xColumns.
        if (m_xColumns != null) {
            for (int x=0; x<m_xColumns.length; x++) {
                int columnIndex = inData[0].getDataTableSpec().findColumnIndex(m_xColumns[x]);
                if (columnIndex >= 0) {
                	m_x_cols.add(columnIndex);
                }
            }
        }  
        // get y column index
        int y_colIndex = inData[0].getDataTableSpec().findColumnIndex(m_yColumn);
        // The y column is the only column name whose absence aborts execution.
        if (y_colIndex < 0) {
            throw new Exception("Cannot find column for dependent variable: '" + m_yColumn + "'");
        }
        m_y_col = y_colIndex;
        
        // get fingerprint column indices
        m_fp_cols = new Vector<Integer>();
        // Resolved against the port 2 spec, because fingerprints come from that table rather than
        // from the training table.
        if (m_fpColumns != null) {
            for (int x=0; x<m_fpColumns.length; x++) {
                int columnIndex = inData[2].getDataTableSpec().findColumnIndex(m_fpColumns[x]);
                if (columnIndex >= 0) {
                	m_fp_cols.add(columnIndex);
                }
            }
        }  
        
        
		// Passed as -lt 1:N, for example 50 training rows gives -lt 1:50. The training rows are
		// written before any test rows in the CSV, so this range covers exactly them.
		int numTrainingSet = inData[0].getRowCount();
        
		// create input file
        final File m_inputFile = new File(""+tmpDirStr+"/"+m_jobname+"-in.csv");
        // Used only in fingerprint mode, to hold the test rows separately from the training rows.
        final File m_inputFile2 = new File(""+tmpDirStr+"/"+m_jobname+"-in2.csv");
       
		// Registered for deletion; the other job files are also caught by the job-name prefix
		// sweep in cleanup.
		allTempFiles.add(m_inputFile);


		
		// The build command writes the model here (-omod) and the text report to m_outFile (-out);
		// both are checked after the run.
		final String m_modelFile = tmpDirStr+"/"+m_jobname+"-out.bayes";
		final String m_outFile = tmpDirStr+"/"+m_jobname+"-out.csv";


		long prevTimeInput = System.currentTimeMillis();
		
		logger.info("Preparing input file '"+m_inputFile.getAbsolutePath()+"'");
		// Header is Name, the resolved x column names, then the y column name. For example, x
		// columns MW and LogP with y Activity give "Name,MW,LogP,Activity".
		PrintWriter pw = new PrintWriter(new FileWriter(m_inputFile));
		String line = "Name";
		for (int xColPos=0; xColPos<m_x_cols.size(); xColPos++) {
			line += ",";
			line += inData[0].getDataTableSpec().getColumnSpec(m_x_cols.get(xColPos)).getName();
		}
		line += "," + inData[0].getDataTableSpec().getColumnSpec(m_y_col).getName();
		pw.println(line);
		RowIterator ri = inData[0].iterator();
        while (ri.hasNext()) {
        	  line = "";
        	  DataRow dr = ri.next();
        	  // Only the title is escaped with escapeCsv, because it may contain commas or quotes;
        	  // the numeric cells are written with toString as they are.
        	  line += StringEscapeUtils.escapeCsv(dr.getCell(m_titleColumnIndex).toString());
        	  for (int c=0; c<m_x_cols.size(); c++) {
        		  line = line + "," + dr.getCell(m_x_cols.get(c)).toString();
        	  }
	          line = line + "," + dr.getCell(y_colIndex).toString();
	          pw.println(line);
	          
	    }
        // Without fingerprints, test rows from port 1 go into the same CSV after the training
        // rows, using port 0 column indices. configure checks that the two tables share names and
        // types column by column.
        if (!m_useFP) {
	        RowIterator ri1 = inData[1].iterator();
	        while (ri1.hasNext()) {
	        	  line = "";
	        	  DataRow dr = ri1.next();
	        	  line += StringEscapeUtils.escapeCsv(dr.getCell(m_titleColumnIndex).toString());
	        	  for (int c=0; c<m_x_cols.size(); c++) {
	        		  line = line + "," + dr.getCell(m_x_cols.get(c)).toString();
	        	  }
		          line = line + "," + dr.getCell(y_colIndex).toString();
		          pw.println(line);
		          
		    }
        }
        pw.close();
        
        
        long tm =  System.currentTimeMillis() - prevTimeInput;
        logger.info("Finished preparing file time " + tm / 1000.0 + " seconds");		
        
        
        // Fingerprint mode keeps test rows in a second CSV with the same header, because each CSV
        // is converted and merged with its own fingerprint file.
        if (m_useFP) {
        	// prepare file 2 for FP input
        	logger.info("Preparing input file '"+m_inputFile2.getAbsolutePath()+"'");
        	pw = new PrintWriter(new FileWriter(m_inputFile2));
        	line = "Name";
    		for (int xCol=0; xCol< m_x_cols.size(); xCol++) {
    			line += ",";
    			line += inData[0].getDataTableSpec().getColumnSpec(m_x_cols.get(xCol)).getName();
    		}
    		line += "," + inData[0].getDataTableSpec().getColumnSpec(m_y_col).getName();
    		pw.println(line);
    		
	        RowIterator ri1 = inData[1].iterator();
	        while (ri1.hasNext()) {
	        	  line = "";
	        	  DataRow dr = ri1.next();
	        	  line += StringEscapeUtils.escapeCsv(dr.getCell(m_titleColumnIndex).toString());
	        	  for (int c=0; c<m_x_cols.size(); c++) {
	        		  line = line + "," + dr.getCell(m_x_cols.get(c)).toString();
	        	  }
		          line = line + "," + dr.getCell(y_colIndex).toString();
		          pw.println(line);
		          
		    }
	        
	        pw.close();        
        }

        
		
		/*****************************************************************************************************
		Create the run commands
		 ****************************************************************************************************/
		File m_FP_file = new File(tmpDir + System.getProperty("file.separator") + m_jobname + "_in.fp");
        if (m_useFP) {
        	// write the fingerprints of the training data (inport 2) to a file
	        int j1 = m_fp_cols.get(0);  // only the first fingerprint column is used
	        if (j1 < 0) j1 = 0; 
	        
			File m_fp1File = null;
			m_fp1File = new File(tmpDir + System.getProperty("file.separator") + m_jobname + "_in1.fp");
			allTempFiles.add(m_fp1File);

			long prevTimeFp1 = System.currentTimeMillis();
			
			final java.util.HashMap<String, String> keyToTitle1 = null;
			
			logger.info("Preparing input file '"+m_fp1File.getAbsolutePath()+"'");

			// Writes the training fingerprints from port 2 to the _in1.fp file, with no
			// key-to-title mapping.
			MAEFileUtils.writeTypeToFileFromColumn(m_fp1File, inData[2], j1, keyToTitle1, false, m_exec, smilesColToMolCol[0], m_fpColumns[0]);
			
			tm =  System.currentTimeMillis() - prevTimeFp1;
            logger.info("Finished preparing file time " + tm / 1000.0 + " seconds");
        	
            
        	// write the fingerprints of the test data (inport 3) to a file
	        j1 = m_fp_cols.get(0);
	        if (j1 < 0) j1 = 0;

			File m_fp2File = null;
			m_fp2File = new File(tmpDir + System.getProperty("file.separator") + m_jobname + "_in2.fp");
			allTempFiles.add(m_fp2File);
			
        	
			long prevTimeFp2 = System.currentTimeMillis();
			
			final java.util.HashMap<String, String> keyToTitle2 = null;
			
			logger.info("Preparing input file '"+m_fp2File.getAbsolutePath()+"'");
			// Same column index and first fingerprint column name, but read from the port 3 test
			// table.
			MAEFileUtils.writeTypeToFileFromColumn(m_fp2File, inData[3], j1, keyToTitle2, false, m_exec, smilesColToMolCol[1], m_fpColumns[0]);
	        tm =  System.currentTimeMillis() - prevTimeFp2;
            logger.info("Finished preparing file time " + tm / 1000.0 + " seconds");

        	
            // Fingerprint chain: 0 and 1 convert the training and test CSVs into _out1.fp and
            // _out2.fp. Steps 2 and 3 combine each with its fingerprint file under -strict into
            // _out3.fp and _out4.fp, and step 4 joins those two with -cat into m_FP_file. Input
            // CSVs are given as full paths, but outputs by bare name, which resolve because each
            // process runs with the temporary directory as its working directory.
            cmdlines[0] = draralinVar+"utilities"+MAEFileUtils.separator+"canvasCSV2FPBinary ";
        	cmdlines[0] += " -icsv " + m_inputFile;
        	
			File m_outFP1 = new File(tmpDir + System.getProperty("file.separator") + m_jobname + "_out1.fp");
			allTempFiles.add(m_outFP1);
			
        	cmdlines[0] += " -o " + m_outFP1.getName();
        	
        	cmdlines[1] = draralinVar+"utilities"+MAEFileUtils.separator+"canvasCSV2FPBinary ";
        	cmdlines[1] += " -icsv " + m_inputFile2;
        	
			File m_outFP2 = new File(tmpDir + System.getProperty("file.separator") + m_jobname + "_out2.fp");
			allTempFiles.add(m_outFP2);
			
        	cmdlines[1] += " -o " + m_outFP2.getName();

        	cmdlines[2] = draralinVar+"utilities"+MAEFileUtils.separator+"canvasFPCombine " + "  -strict ";
        	cmdlines[2] += " -i " + m_outFP1.getName();
        	cmdlines[2] += "  " + m_fp1File.getName();
        	
			File m_outFP3 = new File(tmpDir + System.getProperty("file.separator") + m_jobname + "_out3.fp");
			allTempFiles.add(m_outFP3);
			
        	cmdlines[2] += " -o " + m_outFP3.getName();
        	
        	cmdlines[3] = draralinVar+"utilities"+MAEFileUtils.separator+"canvasFPCombine " + "  -strict ";
        	cmdlines[3] += " -i " + m_outFP2.getName();
        	cmdlines[3] += "  " + m_fp2File.getName();
        	
			File m_outFP4 = new File(tmpDir + System.getProperty("file.separator") + m_jobname + "_out4.fp");
			allTempFiles.add(m_outFP4);
			
        	cmdlines[3] += " -o " + m_outFP4.getName();

        	cmdlines[4] = draralinVar+"utilities"+MAEFileUtils.separator+"canvasFPCombine " + "   ";
        	cmdlines[4] += " -i " + m_outFP3.getName();
        	cmdlines[4] += "  " + m_outFP4.getName();
			
			allTempFiles.add(m_FP_file);
			
        	cmdlines[4] += " -cat " + "-o " + m_FP_file.getName();
        }

        
        
        String m_cutoffs = null;
        // Equal-width cutoffs are computed only for a numeric y with equal bin width; in every
        // other case m_cutoffs stays null.
        if (m_yNumeric && m_equalBinWidth) {
        	
        	//this has the same form for m_useFP=T or F
            double min = 0.0;
            // min and max are both seeded from the first row, so their 0.0 initial values never
            // reach the result.
            double max = 0.0;
        	
            // get column values
            int row = 0;
            // Every training y cell must parse as a double; the error message reports the 0-based
            // row index.
            RowIterator riy = inData[0].iterator();
            while (riy.hasNext()) {
		           DataRow dr = riy.next();
		           double val = 0.0;
		           try {
		               val = Double.parseDouble(dr.getCell(y_colIndex).toString());
		           } catch (NumberFormatException e) {
		               throw new Exception("Cannot parse value in column '" + m_yColumn + "', row " + row);
		           }
		           // Worked example: y values 2, 5, 11 give min 2 and max 11, so with 3 bins the
		           // interval is 3 and the cutoffs are "5.0 8.0". That is numBins-1 values,
		           // separated by spaces.
		           if (row == 0) {
		               min = val;
		               max = val;
		           } else if (val < min) {
		               min = val;
		           } else if (val > max) {
		               max = val;
		           }
		           row++;
            }
			double interval = (max - min)/m_numBins;
			m_cutoffs = Double.toString(min + interval);
			for (int bin=2; bin<m_numBins; bin++) {
				m_cutoffs += " " + Double.toString(min + interval*bin);
			}
        }
        
        
        // Build command. The options are -WAIT, the job name, and the host string from
        // JobHostManager. The input is the CSV or the merged fingerprint file, followed by -build.
        // Binning follows the precedence category, then equal-population bins, then explicit
        // cutoffs.
        cmdlines[5] = draralinVar+"utilities"+MAEFileUtils.separator+"canvasBayes " + " -WAIT ";
        cmdlines[5] += " -JOB " + m_jobname;
        cmdlines[5] += " -HOST " + JobHostManager.prepareHostString(m_hostname,false);
        if (!m_useFP) {
        	cmdlines[5] += " -in " + m_inputFile;
        } else {
        	cmdlines[5] += " -infp " + m_FP_file;
        }
        cmdlines[5] += " -build";
        if (m_yCategorical) cmdlines[5] += " -category ";
        else if (m_equalBinPop) cmdlines[5] += " -ebin " + m_numBins;
        else cmdlines[5] += " -c " + m_cutoffs;
        if (m_useSmooth) {
        	cmdlines[5] += " -s " + m_smoothingCoeff;
        }
        if (m_useFP) {
        	if (m_keepBits) {
        		// For example, m_fractionBits 5 gives -F 0.05.
        		cmdlines[5] += " -F " + (m_fractionBits/100.0);
        	} else {
        		if (m_positiveCutoff) {
        			cmdlines[5] += " -KLPos " + m_positiveValue;
        		}
        		if (m_negativeCutoff) {
        			cmdlines[5] += " -KLNeg " + m_negativeValue;
        		}
        	}
        }
        // All configured x names are double-quoted and space-separated, including any that were
        // not found in the table.
        if (m_xColumns != null && m_xColumns.length != 0) {
        	String x_cols = MAEFileUtils.doubleQuoteString(m_xColumns[0]);
        	for (int xCol=1; xCol < m_xColumns.length; xCol++) {
        		x_cols += " " + MAEFileUtils.doubleQuoteString(m_xColumns[xCol]);
        	}
            cmdlines[5] += " -fieldIn " + x_cols;
        }            
        cmdlines[5] += " -y " + MAEFileUtils.doubleQuoteString(m_yColumn);
        // Marks the training range of the input; see numTrainingSet.
        cmdlines[5] += " -lt 1:" + numTrainingSet;
        cmdlines[5] += " -omod " + m_modelFile;
        cmdlines[5] += " -out " + m_outFile;
        
      
        
        
		// Final aliases so the anonymous threads and later loops can use them. execError is an
		// array so the worker thread can hand back an IOException for rethrowing on this thread.
		final BufferedDataTable[] finData = inData;
		final IOException[] execError = new IOException[1];
        
        /***********************************************************************
		Thread to execute the commands 
	 	**********************************************************************/
        final Thread execThread = new Thread() {
            public void run() {
           	 try {
                        Process proc = null;

                        if (m_useFP) {
            	            long stepStart0 = System.currentTimeMillis();
                 	        //run the command...
            	            logger.info(getDateString()+": Running cmdline[0]='="+ ( cmdlines[0])+"'");

			                // Every execArgs built here has exactly one element, so the command
			                // goes to MAEFileUtils.exec as one string with tmpDir as its working
			                // directory.
			                String[] execArgs = new String[]{cmdlines[0]};
			                if (MAEFileUtils.isWindows) {
			                	execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
			                	MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
			                	// On Windows the command is converted with convertFileName,
			                	// run.bat is ensured in the scripts temp location, and the command
			                	// is run through that batch file. The batch file's path comes from
			                	// the scripts directory environment variable and is wrapped in
			                	// single quotes.
			                	execArgs = new String[]{"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' "+ ( execArgs[execArgs.length-1])};
			                	logger.info("WINDOWS: '"+execArgs[execArgs.length-1]+"'");
			                }

	                        if (execArgs.length == 1) proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
	                        else proc = Runtime.getRuntime().exec(execArgs, null, tmpDir);
                            // Publishing each process into procs lets the monitor thread and
                            // clearProc/reloadProc attach to its output while it runs.
                            procs[0] = proc;
		               	    int cmd0Ret = proc.waitFor();
		               	

		               	    if (cmd0Ret != 0 || m_isCanceled) return;
		               	    
		               	    long tm = System.currentTimeMillis() - stepStart0;
		               	    logger.info("Completed time " + tm / 1000.0 + " seconds");
                
                         	
                        	
                            long stepStart1 = System.currentTimeMillis();
                 	        //run the command...
                            logger.info(getDateString()+": Running cmdline[1]='="+ ( cmdlines[1])+"'");

			                execArgs = new String[]{cmdlines[1]};
			                if (MAEFileUtils.isWindows) {
			                	execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
			                	MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
			                	execArgs = new String[]{"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' "+ ( execArgs[execArgs.length-1])};
			                	logger.info("WINDOWS: '"+execArgs[execArgs.length-1]+"'");
			                }

	                        if (execArgs.length == 1) proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
	                        else proc = Runtime.getRuntime().exec(execArgs, null, tmpDir);
	                	    procs[1] = proc;
	                	    
	                	    
	                	    cmd0Ret = proc.waitFor();
		               	
	
		               	    if (cmd0Ret != 0 || m_isCanceled) return;
		               	    
		               	    tm = System.currentTimeMillis() - stepStart1;
		               	    logger.info("Completed time " + tm / 1000.0 + " seconds");
		               	    
                        	long stepStart2 = System.currentTimeMillis();
                 	        //run the command...
                            logger.info(getDateString()+": Running cmdline[2]='="+ ( cmdlines[2])+"'");
			                execArgs = new String[]{cmdlines[2]};
			                if (MAEFileUtils.isWindows) {
			                	execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
			                	MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
			                	execArgs = new String[]{"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' "+ ( execArgs[execArgs.length-1])};
			                	logger.info("WINDOWS: '"+execArgs[execArgs.length-1]+"'");
			                }

	                        if (execArgs.length == 1) proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
	                        else proc = Runtime.getRuntime().exec(execArgs, null, tmpDir);
	                	    procs[2] = proc;
	                	    
	                	    
	                	    cmd0Ret = proc.waitFor();
		               	
	
		               	    if (cmd0Ret != 0 || m_isCanceled) return;
		               	    
		               	    tm = System.currentTimeMillis() - stepStart2;
		               	    logger.info("Completed time " + tm / 1000.0 + " seconds");
		               	    
                        	long stepStart3 = System.currentTimeMillis();
                 	        //run the command...
                            logger.info(getDateString()+": Running cmdline[3]='="+ ( cmdlines[3])+"'");

			                execArgs = new String[]{cmdlines[3]};
			                if (MAEFileUtils.isWindows) {
			                	execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
			                	MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
			                	execArgs = new String[]{"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' "+ ( execArgs[execArgs.length-1])};
			                	logger.info("WINDOWS: '"+execArgs[execArgs.length-1]+"'");
			                }

	                        if (execArgs.length == 1) proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
	                        else proc = Runtime.getRuntime().exec(execArgs, null, tmpDir);
	                	    procs[3] = proc;
	                	    
	                	    
	                	    cmd0Ret = proc.waitFor();
		               	
	
		               	    if (cmd0Ret != 0 || m_isCanceled) return;
		               	    
		               	    tm = System.currentTimeMillis() - stepStart3;
		               	    logger.info("Completed time " + tm / 1000.0 + " seconds");

                        	long stepStart4 = System.currentTimeMillis();
                 	        //run the command...
                            logger.info(getDateString()+": Running cmdline[4]='="+ ( cmdlines[4])+"'");

			                execArgs = new String[]{cmdlines[4]};
			                if (MAEFileUtils.isWindows) {
			                	execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
			                	MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
			                	execArgs = new String[]{"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' "+ ( execArgs[execArgs.length-1])};
			                	logger.info("WINDOWS: '"+execArgs[execArgs.length-1]+"'");
			                }

	                        if (execArgs.length == 1) proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
	                        else proc = Runtime.getRuntime().exec(execArgs, null, tmpDir);
	                	    procs[4] = proc;
	                	    
	                	    
	                	    cmd0Ret = proc.waitFor();
		               	
	
		               	    if (cmd0Ret != 0 || m_isCanceled) return;
		               	    
		               	    tm = System.currentTimeMillis() - stepStart4;
		               	    logger.info("Completed time " + tm / 1000.0 + " seconds");
                        	


                        }
                        
                        
                        
                        
                        
            	        long stepStart5 = System.currentTimeMillis();
             	        //run the command...
                        logger.info(getDateString()+": Running cmdline[5]='="+ ( cmdlines[5])+"'");

		                String[] execArgs = new String[]{cmdlines[5]};
		                if (MAEFileUtils.isWindows) {
		                	execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
		                	MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
		                	execArgs = new String[]{"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' "+ ( execArgs[execArgs.length-1])};
		                	logger.info("WINDOWS: '"+execArgs[execArgs.length-1]+"'");
		                }

                        if (execArgs.length == 1) proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
                        else proc = Runtime.getRuntime().exec(execArgs, null, tmpDir);
                	    procs[5] = proc;
                	    
                	    
                	    int cmd0Ret = proc.waitFor();
	               	    
	               	    if (cmd0Ret != 0 || m_isCanceled) return;
	               	    
	               	    long tm = System.currentTimeMillis() - stepStart5;
	               	    logger.info("Completed time " + tm / 1000.0 + " seconds");
	               	    
                        
	               	 // Set only after every command succeeded; failed or canceled runs leave it
	               	 // null.
	               	 m_procArr[0] = proc;
                 

                    } catch (IOException ioe) {
                           ioe.printStackTrace();
                           execError[0] = ioe;
                    } catch (InterruptedException ie) {
                           ie.printStackTrace();
                    }
            }
        };
		
	 	/***********************************************************************
		Update the views
	 	**********************************************************************/

        
        viewFiles[0] = new File(tmpDirStr + System.getProperty("file.separator") + m_jobname + "_Bayes.log");

		
		//set the views to the default values
		for (int viewNum=0; viewNum<m_numViews; viewNum++) {
			viewText[viewNum] = "";
		}
		// Status flags are reset and views notified before the threads start, so the views switch
		// to Running.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this); //to notify the views to reflect the fact that the node in now runnning
		
		
		
		// The worker starts before the monitor thread is created, and m_stopThread is lowered so
		// the monitor keeps polling until the worker ends.
		execThread.start();
		//to reflect whether the thread should stop
		m_stopThread[0] = false;



		// The monitor thread waits on the worker while copying the log file and process streams
		// into the view texts; all arrays are shared by reference with the helper.
		m_thread[0] = new Thread() {

			public void run() {

				MAEFileUtils.waitForExecThreadAndUpdateViews(
						m_procArr, execThread, 
						viewIsStream, viewStream, viewFilesIS, viewFilesIS2,
						viewTextIsHTML, viewStreamFromExec, 
						beforeViewText, afterViewText, procs,
						addToViewFiles, addToViewFilesIS, addToViewFilesIS2,
						addToViewIsStream, addToViewStream, addToViewStreamViewNumber,
						execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles,
						addToViewStreamFromExec, viewText, logger, thisObj, 
						m_stopThread, m_thread, tmpDir);

			}
			
		};
		
		m_procArr[0] = null;

		m_thread[0].start();


		
		try {

				// Any Throwable from the join is swallowed, so execution continues to the output
				// checks.
				execThread.join();
					
		} catch (Throwable e) {}

		// The monitor must finish before the final view update; clearing both holders stops stale
		// references leaking into the next run or into clearProc.
		if (m_thread[0] != null) m_thread[0].join();
		m_thread[0] = null;
		m_procArr[0] = null;
		
		
		
		// One last synchronous pass after both threads ended, so the views hold the complete final
		// output.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, 
				viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, 
				viewStream, viewText, addToViewStream, 
				addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, 
				viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
				
		

		
			
		// Cancel path: readers and view streams are closed, job files are deleted when the
		// delete.temp preference is set, and the superclass hook runs before the exception is
		// thrown.
		if (m_isCanceled) {

			
			MAEFileUtils.clearReaders(allTempReaders);

			MAEFileUtils.closeAllViewInputStreams(
					viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			
	        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_jobname, ".")+"'");
				// The sweep removes files in tmpDir whose names start with the job-name prefix
				// computed by substringUntilLast; clearFiles then deletes the explicitly
				// registered files.
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_jobname, "."), tmpDir);
				logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_jobname, ".")+"'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_jobname, "."), tmpDir);
		        MAEFileUtils.clearFiles(allTempFiles);
	        }

			beforeCanceledException();
			throw new Exception("Canceled");
		}
		
		// An IOException raised by the worker thread is surfaced here, after the cancel check.
		if (execError[0] != null) {
			setStatus(Status.ERROR);
			throw execError[0];
		}
		
		
		
		try {
			
			// For a non-empty training table, at least one of the model file or the report must
			// exist. Any exception in this block, including the one thrown inside it, ends in the
			// same error state and message.
			if (!m_emptyTable && !(new File(m_modelFile).exists()) && !(new File(m_outFile).exists())) {
				m_isComplete = false;
				m_isCanceled = false;			
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
	      		JobHostManager.checkScriptsVariable(logger);

				if (m_thread[0] != null && m_thread[0].isAlive()) m_thread[0].join();

				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	      		
				throw new Exception("Output files '" + m_modelFile + "' and '" + m_outFile  + "' not found");
			}
			
		} catch (Exception ex) {
     		JobHostManager.checkScriptsVariable(logger);

			m_isComplete = false;
			m_isCanceled = false;			
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";

			if (m_thread[0] != null && m_thread[0].isAlive()) m_thread[0].join();

			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
      		
			throw new Exception("Output files '" + m_modelFile + "' and '" + m_outFile  + "' not found");
		}


		

	    // Output index 0 is the model table, 1 the per-class statistics, and 2 the per-row
	    // predictions; all three specs are rebuilt on every run.
	    boolean[] redoDataTableSpec = new boolean[3];
	    BufferedDataTable[] outputBT = new BufferedDataTable[3];

	    // An array of generic Vectors cannot be created with a type argument, hence the raw
	    // allocation and the suppressed warning.
	    @SuppressWarnings("unchecked")
		final Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[3];
	    
	    for (int i=0; i<3; i++) {
	    	dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
	    }
	    
		DataColumnSpecCreator dcsc = null;
		
		
		
			int canvasColPlace = -1; //the column of the table where to put the canvas model next
			
			
		
		

		HashSet<String> col_newid_used_names = new HashSet<String>();
		
	
		
		boolean finished = false;
		
		
		
			int binColPlace = -1;
			
			redoDataTableSpec[0] = true;
			
			
			// The model table has a single column whose cells carry the model file's bytes.
			dcsc = new DataColumnSpecCreator("Canvas Model", CanvasModelCell.TYPE);
			DataColumnSpecCreator canvasSpecCreator = dcsc;
			canvasColPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc);

			
		
		
			redoDataTableSpec[1] = true;
			
		    

			// Stats layout: the label column plus four fields taken from the report (class number,
			// probability, mean, variance), then four count columns. Those count columns are
			// filled from correct_table columns 0 to 3 in the same order.
			String cat = "Bin";
			if (m_yCategorical) {
				cat = "Category";
			}

			dataColumnSpecCreators[1].add(new DataColumnSpecCreator(cat, DataType.getType(StringCell.class)));
			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Class #", DataType.getType(IntCell.class)));
			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Probability", DataType.getType(DoubleCell.class)));
			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Mean", DataType.getType(DoubleCell.class)));
			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Variance", DataType.getType(DoubleCell.class)));
			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Training: Correct", DataType.getType(IntCell.class)));
			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Training: Incorrect", DataType.getType(IntCell.class)));
			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Test: Correct", DataType.getType(IntCell.class)));
			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Test: Incorrect", DataType.getType(IntCell.class)));
			
		    
	        
		    int predColPlace = -1;

		    redoDataTableSpec[2] = true;

		    // With m_includeInput the prediction rows start with every port 0 column; otherwise
		    // with a Name column, and a copy of the y column is added after Model Set.
		    if (m_includeInput) {
			    for (int col = 0; col < inData[0].getDataTableSpec().getNumColumns(); col++) {
		    		final DataColumnSpec dcs = inData[0].getDataTableSpec().getColumnSpec(col);
		    		dcsc = new DataColumnSpecCreator(dcs.getName(), dcs.getType());
		    		dataColumnSpecCreators[2].add(dcsc);
			    }
		    } else {
	    		dataColumnSpecCreators[2].add(new DataColumnSpecCreator("Name", DataType.getType(StringCell.class)));
		    }
		    dataColumnSpecCreators[2].add(new DataColumnSpecCreator("Model Set", DataType.getType(StringCell.class)));
		    if (!m_includeInput) {
		        dataColumnSpecCreators[2].add(new DataColumnSpecCreator(m_yColumn, inData[0].getDataTableSpec().getColumnSpec(y_colIndex).getType()));
		    }
            // Index where Actual and Predicted begin; the report parser fills every column from
            // here to the end, so these two must stay the last columns.
            predColPlace = dataColumnSpecCreators[2].size();
            String col_actual = "Actual";
            if (m_yCategorical) {
            	col_actual += " Category";
            } else {
            	col_actual += " Bin";
            }
	        dataColumnSpecCreators[2].add(new DataColumnSpecCreator(col_actual, DataType.getType(IntCell.class)));
		    dataColumnSpecCreators[2].add(new DataColumnSpecCreator("Predicted", DataType.getType(IntCell.class)));

		    
		    
		    final BufferedDataContainer[] bdc = new BufferedDataContainer[3];
		    final DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[3][];
		    

			// Creates one container per output from the column spec creators and records the
			// resulting column specs in allColumnSpecs.
			MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

				
		    int rowID = 0;
		    int colID = 0;

			
			
		   	long prevTimeOutput0 = System.currentTimeMillis();
			logger.info("Preparing output");
		    BufferedReader bufReader = null;
		    

		    
		    logger.info("Preparing output");

	        // The whole model file is buffered in memory, so its length must fit an int.
	        BufferedInputStream modelStream = null;
	    	int modelFileLength = 0;
	    	File modelFileObj = new File(m_modelFile);
	    	modelStream = new BufferedInputStream(new FileInputStream(modelFileObj));
		    modelFileLength = (int) modelFileObj.length();

		    // Narrowing a long length to int can turn it negative. For example, 3,000,000,000
		    // bytes becomes -1,294,967,296, and that case is rejected here with the error state
		    // set.
		    if (modelFileLength < 0) {
	     		JobHostManager.checkScriptsVariable(logger);
				m_isComplete = false;
				m_isCanceled = false;			
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";

				if (m_thread[0] != null && m_thread[0].isAlive()) m_thread[0].join();

				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				modelStream.close();
			    throw new Exception("Output model file '" + m_modelFile + " exceeds size for memory storage: " + modelFileObj.length());

		    }

		    Vector<DataCell[]> stats_cells = new Vector<DataCell[]>();
		    


			int num_categories = 0;
		    BufferedReader outReader = null;
		    // read the stats table file
		    File outFileObj = null;
		    // Report parsing skips lines until one whose trimmed text starts with "Category". Each
		    // following line up to "Over all" is then split on whitespace into label, probability,
		    // mean and variance. For example, "A 0.4 3.1 1.2" becomes ("A", 1, 0.4, 3.1, 1.2),
		    // with classes numbered from 1.
		    if (!m_emptyTable) {
		    	try {
		    		outReader = new BufferedReader(new FileReader(outFileObj = new File(m_outFile)));
				    allTempReaders.add(outReader);
				    String sline = "";
				    while (!(sline = outReader.readLine()).trim().startsWith("Category")) {
				    }
				    int c = 1;
				    while (!(sline = outReader.readLine()).trim().startsWith("Over all")) {
		    		    StringTokenizer st = new StringTokenizer(sline);
				        DataCell[] dc = new DataCell[5];
				        String category = st.nextToken();
				        dc[0] = new StringCell(category);
				        dc[1] = new IntCell(c);
				        double prob = Double.parseDouble(st.nextToken());
				        dc[2] = new DoubleCell(prob);
				        double mean = Double.parseDouble(st.nextToken());
				        dc[3] = new DoubleCell(mean);
				        double variance = Double.parseDouble(st.nextToken());
				        dc[4] = new DoubleCell(variance);
				        stats_cells.add(dc);
				        c++;
				    }
				    // The number of class lines read sets both the size of correct_table and how
				    // many probability fields each prediction line carries.
				    num_categories = c-1;
		    	} catch (Exception ex) {

					// An end of file before the markers ends up here; the monitor is joined first
					// so the logged view text is complete.
					if (m_thread[0] != null && m_thread[0].isAlive()) m_thread[0].join();

			  		exec.setProgress(1, "Error parsing input");
			  		MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					
					
					throw ex;
					

		    	}
		    }
		    
		    // Feature names stored in the model: the first fingerprint column (in fingerprint
		    // mode) followed by every configured x column. If buff is too small, toArray allocates
		    // a larger array.
		    Vector<String> x_vars = new Vector<String>();		    
		    if (m_useFP) {
		    	x_vars.add(m_fpColumns[0]);
		    }
		    for (int xCol=0; xCol<m_xColumns.length; xCol++) {
		    	x_vars.add(m_xColumns[xCol]);
		    }

	        

		    boolean continueModelRows = true;
		    boolean anyModelOutput = false;
		    
		    rowID = 0;
		    colID = 0;

		    
		    RowIterator keyRows = null;
		    HashSet<String> allRowKeys = new HashSet<String>();

		    if (finData.length > 0) {
		    	keyRows = finData[0].iterator();
		    }

            // The first pass reads the entire model file into one cell; on the next pass
            // available() is 0 and the loop stops. A non-empty model file therefore yields exactly
            // one row in output 0.
            while (true) {
				    
				    if (!continueModelRows) break;
				    
				   	hasErrorsForLine[0] = false;
				    
			    	DataRow keyRow = null;
				    if ((keyRows != null) && keyRows.hasNext()) keyRow = keyRows.next();

					RowKey rk = null;
					rk = new RowKey("Row" + rowID);
					// Skips row keys already used, starting from Row0.
					while (allRowKeys.contains(rk.toString())) {
						rowID++;
						rk = new RowKey("Row" + rowID);				    
					}
					allRowKeys.add(rk.toString());
			    	
			    	Vector allDataCells = new Vector();
			    		
		    		if (modelStream.available() > 0) {
					    
	                    int lengthOfData = 0;
		            	int available = 0;
					    
					    
				        // The buffer is sized to the file length, and reading continues in chunks
				        // of available() until nothing remains, which relies on available()
				        // reporting the remaining bytes of a local file.
				        byte b[] = new byte[modelFileLength];
				        while ((available = modelStream.available()) > 0) {
				        	modelStream.read(b, lengthOfData, available);
				        	lengthOfData += available;
				        }
					    
		            	
		              	logger.info("lengthOfData_0_1="+lengthOfData+" fileLength_0_1="+modelFileLength);
					    


					    		String[] buff = new String[m_xColumns.length]; 
					    		allDataCells.add(new CanvasModelCell(b, m_modelName.trim(), "BAYES", x_vars.toArray(buff), num_categories));

					    	
						    
						} else {
							continueModelRows = false;
						}
		    		
				    
	     		
			    	// Cancellation is checked once per output row; on cancel the status is set,
			    	// views notified and the superclass hook runs before throwing.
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
	                
	              		notifyViews(this);
			      				
	              		beforeCanceledException();
					throw new Exception("Canceled");
	              	}
	              	
				    if (continueModelRows) {
				    	anyModelOutput = true;

				    	DataCell[] dc = new DataCell[allDataCells.size()];
				    	int q = 0;
				    	Enumeration en = allDataCells.elements();
				    	while (en.hasMoreElements()) {
			    			dc[q] = (DataCell) en.nextElement();
			    			q++;
				    	}
	
					    DataRow row = new DefaultRow(rk, dc);
					    bdc[0].addRowToTable(row);

					    rowID++;
		    			
		    			
					    if (hasErrorsForLine[0]) {
					    	hasErrors[0] = true;
					   
					    }
					    if (hasAllErrors[0] && hasErrorsForLine[0] == false) hasAllErrors[0] = false;					    
				    }
				    
		       
				    
		    }
			    
		    
			    	
		    
		    modelStream.close();
		    // An empty model file produces no row, which is treated as a failed build.
		    if (!anyModelOutput) {
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete = false;
				m_isCanceled = false;			
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";

				if (m_thread[0] != null && m_thread[0].isAlive()) m_thread[0].join();

				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);	
	      		
				throw new Exception("Output files not found.");
			}


		    

			logger.info("Finished preparing output: time " + (System.currentTimeMillis() - prevTimeOutput0)/1000.0+" seconds");
		    
	     
		    
		    

            // One row per class, indexed by predicted class number minus 1. The columns are
            // training correct, training incorrect, test correct, test incorrect.
            int[][] correct_table = new int[num_categories][4];
            if (outReader != null) {
	            // The reader is positioned just after the "Over all" line: one line is skipped,
	            // then lines up to one starting with "Training", then that section's header line.
	            try {
	            	// skip ahead to the training set results
	            	outReader.readLine();
	            	String dataLine = "";
	            	while (!(dataLine = outReader.readLine()).startsWith("Training")) {
            	    }
	            	outReader.readLine(); // skip the header line
	            } catch (Exception ex) {
			    	exec.setProgress(1.0, "Error parsing input");
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			    	throw ex;
	            }
	            
            }
            
           
            
            
            
    		long prevTimePred = System.currentTimeMillis();
    		logger.info("Preparing output");
	                       
            // Prediction pass: port 0 rows, then port 1 rows, are matched in order against the
            // report lines. A line holds the name, one probability per class, the y value, Actual,
            // Predicted and a correct flag. For example, with two classes, "m1,0.8,0.2,4.5,1,1,1"
            // yields Actual 1, Predicted 1 and adds one to training correct for class 1.
            boolean continuePredRows = (!m_emptyTable);
            boolean anyPredOutput = (m_emptyTable);
            
            rowID = 0;
		    colID = 0;

	    	RowIterator mainRows = null;
	    	RowIterator titleRows = null;
		    if (finData.length > 0) {
		    	mainRows = finData[0].iterator();
		    	titleRows = finData[1].iterator();
		    }

		    
		    
		    String prev_line = null;
		    String model_set = "training";
		    while (true) {
		    	if (!continuePredRows) break;
		    	
	
		    	hasErrorsForLine[2] = false;
		    	
			    RowKey rk = new RowKey("Row"+rowID);
			    
			    DataRow dr;
			    // Training rows are consumed before test rows, matching the report's training
			    // section followed by its test section.
			    if (mainRows.hasNext()) {
			    	dr = mainRows.next();
			    } else if (titleRows.hasNext()) {
			    	dr = titleRows.next();
			    } else {
			    	continuePredRows = false;
		    		continue;
			    }
		    	
		    	Vector allDataCells = new Vector();
		    	String matchName = dr.getCell(m_titleColumnIndex).toString();
		    	if (m_includeInput) {
			        for (int cell = 0; cell < dr.getNumCells(); cell++) {
	                    allDataCells.add(dr.getCell(cell));
			        }
		    	}
		    	
				String dataLine = "";
				// A report line that did not match the previous input row is kept and tried again
				// against this row.
				if (prev_line != null) {
					dataLine = prev_line;
					prev_line = null;
				} else {
	            	Boolean readDataLine = false;
		            try {
		            	dataLine = outReader.readLine();
		            	readDataLine = (dataLine != null);
		            	// The first line without a comma while still in the training section
		            	// switches to test. The reader then skips to the line starting with "Test"
		            	// and past its header, and reads the first test data line. Any comma-less
		            	// line after that ends the parsing.
		            	if (readDataLine && !dataLine.contains(",") && model_set.equals("training")) {
		            		model_set = "test";
		            		while (readDataLine && !dataLine.startsWith("Test")) {
	            	    		dataLine = outReader.readLine();
	            	    		readDataLine = (dataLine != null);				            		
		            		}
		            		outReader.readLine();
		            		dataLine = outReader.readLine();
		            	} else if (!dataLine.contains(",")) readDataLine = false;
		            } catch (Exception e) {
		            	readDataLine = false;
		            }
		            // At end of report or on a read failure the reader is closed and the loop
		            // stops, and the current input row is not emitted.
		            if (!readDataLine) {
		            	if (outReader != null) try { outReader.close(); } catch (Exception ex) {}
		            	continuePredRows = false;
		            }
				}
				if (continuePredRows && !dataLine.equals("")) {
	   	            StringTokenizer st = new StringTokenizer(dataLine, ",");
	   	            String currentName = st.nextToken();
	   	            // Quotes are removed because titles were written through escapeCsv, which may
	   	            // wrap them in double quotes.
	   	            currentName = currentName.replace("\"", "");
	   	            if (currentName.equals(matchName)) {
	   	            	if (!m_includeInput) {
	   	            		allDataCells.add(new StringCell(currentName));
	   	            	}
	   	            	allDataCells.add(new StringCell(model_set));
	   	            	// The per-class probability fields are read and discarded; they only have
	   	            	// to be skipped to reach the y value.
	   	            	for (int catIdx=0; catIdx<num_categories; catIdx++) {
		   	            	String tmpStr = st.nextToken();
		   	            	// skip category probabilities
	   	            	}
	   	            	if (!m_includeInput) {
		   	            	String tmpStr = st.nextToken(); // get the y-var
	   	                    // The y text is converted to the type of the output column at the
	   	                    // current position, which is the y column added when m_includeInput is
	   	                    // false.
	   	                    final DataColumnSpec dcs = allColumnSpecs[2][allDataCells.size()];
	   	                    allDataCells.add(MAEFileUtils.createInstanceWithType(dcs.getType(), tmpStr));	   	            		
	   	            	} else {
	   	   	            	String tmpStr = st.nextToken(); // skip the y-var
	   	            	}
	   	            	int predicted = -1;
	   	            	// Fills Actual and then Predicted; a token that is not an integer gives a
	   	            	// missing cell, and predicted keeps the last value parsed.
	   	            	for (int predCol=predColPlace; continuePredRows && predCol<dataColumnSpecCreators[2].size(); predCol++) {
	   	            		String tmpStr = "";
				            try {
				            	tmpStr = st.nextToken();	
				    	    	int val = Integer.parseInt(tmpStr);
				            	predicted = val;
				            	allDataCells.add(new IntCell(val));
				            } catch (Exception ex) {
				            	allDataCells.add(DataType.getMissingCell());
				            }
	   	            	}
	            
	            		// The correct flag picks the count column: 0 for training, 2 for test,
	            		// plus 1 when the flag is 0. For example, a test row with flag 0 adds to
	            		// column 3. If predicted is still -1 the index fails, which is caught and
	            		// only logged.
	            		try {
   	            			// read the correct flag and add to correct table
   	            			String tmpStr = st.nextToken();
   	            			int correct = Integer.parseInt(tmpStr);
   	            			int column = 0;
   	            			if (model_set.equals("test")) column = 2;
   	            			if (correct == 0) column++;
   	            			correct_table[predicted-1][column] ++;
	   	            	} catch (Exception e) {
	   	            		logger.info("Cannot parse correct/incorrect results for Row "+rowID);
	   	            	}
	                    
	   	            } else {
		            	// No match: the line is held for the next input row, and this row gets
		            	// missing cells for the report fields and is flagged in hasErrorsForLine.
		            	prev_line = dataLine;
		            	if (!m_includeInput) {
		            		allDataCells.add(new StringCell(matchName));
		            	}
		            	allDataCells.add(new StringCell(model_set));
		            	if (!m_includeInput) {
		            		allDataCells.add(DataType.getMissingCell());
		            	}
		            	for (int missPredCol=predColPlace; continuePredRows && missPredCol<dataColumnSpecCreators[2].size(); missPredCol++) {
		            		allDataCells.add(DataType.getMissingCell());
		            	}
		            	hasErrorsForLine[2] = true;
	   	            }
				}

				anyPredOutput = true;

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
	                
	              		notifyViews(this);
			      				
	              		beforeCanceledException();
					throw new Exception("Canceled");
	              	}
	              	
				    if (continuePredRows) {
				    	anyPredOutput = true;
	
				    	DataCell[] dc = new DataCell[allDataCells.size()];
				    	int q = 0;
				    	Enumeration en = allDataCells.elements();
				    	while (en.hasMoreElements()) {
			    			dc[q] = (DataCell) en.nextElement();
			    			q++;
				    	}
	
					    DataRow row = new DefaultRow(rk, dc);
					    bdc[2].addRowToTable(row);
	
					    rowID++;
		    			
		    			
					    if (hasErrorsForLine[2]) {
					    	hasErrors[2] = true;
					   
					    }
					    if (hasAllErrors[2] && hasErrorsForLine[2] == false) hasAllErrors[2] = false;
	
				    }
				    
		       
		    }
		        
				
			    if (!anyPredOutput) {
			    	JobHostManager.checkScriptsVariable(logger);
					m_isComplete = false;
					m_isCanceled = false;			
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";

					if (m_thread[0] != null && m_thread[0].isAlive()) m_thread[0].join();

					notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);	
		      		
					throw new Exception("Output files not found.");
				}
    		    
			    
				logger.info("Finished preparing output: time " + (System.currentTimeMillis() - prevTimePred)/1000.0+" seconds");
	            
    			

	            // Statistics pass: one row per class plus a closing Totals row; it runs only if
	            // the report was opened, which never happens for an empty training table.
	            boolean continueStatRows = outReader != null;
	            boolean anyStatOutput = m_emptyTable;
	            
				long prevTimeStats = System.currentTimeMillis();
				logger.info("Preparing output");
 				
	            int[] totals = new int[4];
			    for (int r = 0; r < num_categories+1 && continueStatRows; r++) {
			    		
					    RowKey rk = new RowKey("Row"+r);
					    
						Vector allDataCells = null;
						if (r < num_categories) {
							List list = Arrays.asList(stats_cells.get(r));
							allDataCells = new Vector(list);

							// Each class row gets its four counts appended and added to the
							// totals. For example, counts (3,1,2,0) and (4,0,1,1) give totals
							// (7,1,3,1).
							for (int j=0; j<4; j++) {
		        				int val = correct_table[r][j];
		        				totals[j] += val;
			        			allDataCells.add(new IntCell(val));

							}
						} else {
	    		    		allDataCells = new Vector();
	    		    		allDataCells.add(new StringCell("Totals:"));
	    		    		// The Totals row fills the four report-field columns with missing
	    		    		// cells so its width matches the nine-column spec.
	    		    		for (int missingCol=1; missingCol<5; missingCol++) {
	    		    			allDataCells.add(DataType.getMissingCell());
	    		    		}
	    		    		for (int totalCol=0; totalCol<4; totalCol++) {
	    		    			allDataCells.add(new IntCell(totals[totalCol]));
	    		    		}
						}
				    	
						
			    		anyStatOutput = true;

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
	                
	              		notifyViews(this);
			      				
	              		beforeCanceledException();
					throw new Exception("Canceled");
	              	}
	              	
				    if (continueStatRows) {
				    	anyStatOutput = true;
	
				    	DataCell[] dc = new DataCell[allDataCells.size()];
				    	int q = 0;
				    	Enumeration en = allDataCells.elements();
				    	while (en.hasMoreElements()) {
			    			dc[q] = (DataCell) en.nextElement();
			    			q++;
				    	}
	
					    DataRow row = new DefaultRow(rk, dc);
					    bdc[1].addRowToTable(row);
	
					    if (hasErrorsForLine[1]) {
					    	hasErrors[1] = true;
					   
					    }
					    if (hasAllErrors[1] && hasErrorsForLine[1] == false) hasAllErrors[1] = false;
	
				    }
				    
		       
			    }
			
			    if (!anyStatOutput) {
			    	JobHostManager.checkScriptsVariable(logger);
					m_isComplete = false;
					m_isCanceled = false;			
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";

					if (m_thread[0] != null && m_thread[0].isAlive()) m_thread[0].join();

					notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);	
		      		
					throw new Exception("Output files not found.");
				}



				logger.info("Finished preparing output: time " + (System.currentTimeMillis() - prevTimeStats)/1000.0+" seconds");
			
			    
		    
		    
			    // Closes the containers and produces the three output tables from them.
			    MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, 
			    		allColumnSpecs, dataColumnSpecCreators, exec);
		


			    
			    
		// Success cleanup mirrors the cancel path: readers and view streams are closed, and job
		// files are deleted only when the delete.temp preference is set.
		MAEFileUtils.clearReaders(allTempReaders);

		MAEFileUtils.closeAllViewInputStreams(
				viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_jobname, ".")+"'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_jobname, "."), tmpDir);
			logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_jobname, ".")+"'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_jobname, "."), tmpDir);
	        MAEFileUtils.clearFiles(allTempFiles);
        }

			    
		// Final status is published and m_exec released before returning the three tables.
		exec.setProgress(1, "Finished");

		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
				
		notifyViews(this);
		

		m_exec = null;
		m_endOfExecutionTime = System.currentTimeMillis();

	    return outputBT;
	    
	    
	}




	/**
	 * Leaves the status flags and view texts as they are, so the last run's views stay visible.
	 */
	protected void reset() {}

	/**
	 * Validates the connected inputs and collects every problem before throwing once. It
	 * normalises the host, checks the title column, and requires a numeric port 0 column when port
	 * 2 is absent. Ports 0 and 1 must match by index in name and type, and port 3 is required when
	 * port 2 is connected. Port 2 needs a fingerprint-compatible column and must match port 3. It
	 * returns null, so no output specs are known before execution.
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

		Vector<String> invalidSettingsStrings = new Vector<String>();

		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		
		
		int inport = 0;
		m_titleColumnName = validateSpecs(inSpecs[inport],m_titleColumnName,m_allowedInputTypes);
		
		// check if training data input table has any numerical columns
		boolean hasNumericalCol = false;
		if (inSpecs[2] == null) {
			
			for( int col = 0; col < inSpecs[0].getNumColumns(); col++ ) {
				DataType dt=inSpecs[0].getColumnSpec(col).getType();
				
				if( dt.isCompatible( IntValue.class) || dt.isCompatible(DoubleValue.class) ) {
					hasNumericalCol = true;
					break;
				}
			}
			if (!hasNumericalCol) invalidSettingsStrings.add("Input table does not contain any numerical columns");
		}
		
		
		if (invalidSettingsStrings.size() == 0) {
			// check if training and test data input tables have the same structure
			for (int col=0; col<inSpecs[0].getNumColumns(); col++) {
				// Only port 0's columns are compared, so port 1 may have extra trailing columns; a
				// shorter port 1 is an error.
				if (col >= inSpecs[1].getNumColumns()) {
					invalidSettingsStrings.add("Input tables at ports 0 and 1 do not have the same column types and names: Column index "+col);
					break;
				}
				DataType dt0 = inSpecs[0].getColumnSpec(col).getType();
				String name0 = inSpecs[0].getColumnSpec(col).getName();
				
				DataType dt1 = inSpecs[1].getColumnSpec(col).getType();
				String name1 = inSpecs[1].getColumnSpec(col).getName();
				
				if (!dt0.toString().equals(dt1.toString()) || !name0.equals(name1)) {
					invalidSettingsStrings.add("Input tables at ports 0 and 1 do not have the same column types and names: Column index "+col);
					break;
				}
			}
			if (inSpecs[2] != null && inSpecs[3] == null) {
				invalidSettingsStrings.add("Fingerprint input required for test data too.");
			} else if (inSpecs[2] != null && inSpecs[3] != null) {
				// check in port 2 has FP column at all            		
        		boolean hasFP = false;
        		for( int col = 0; col < inSpecs[2].getNumColumns(); col++ ) {
    				DataType dt=inSpecs[2].getColumnSpec(col).getType();
    				
    				if( dt.isCompatible( FingerPrintValue.class)) {
    					hasFP = true;
    					break;
    				}
        		}
    			if (!hasFP) {
					invalidSettingsStrings.add("Fingerprint column not found at inport index 2.");
				} else {
					// FP column exists. Check columns for two inputs are matching
					for (int col=0; col<inSpecs[2].getNumColumns(); col++) {
						DataType dt0 = inSpecs[2].getColumnSpec(col).getType();
						String name0 = inSpecs[2].getColumnSpec(col).getName();
						
						DataType dt1 = inSpecs[3].getColumnSpec(col).getType();
						String name1 = inSpecs[3].getColumnSpec(col).getName();
						
						if (!dt0.toString().equals(dt1.toString()) || !name0.equals(name1)) {
							invalidSettingsStrings.add("Input tables at ports 2 and 3 do not have the same column types and names: Column index "+col);
							break;
						}
					}
				}
            		
			}
		}
		
		// At least one descriptor or fingerprint column has to be selected.
		if ((m_xColumns == null || m_xColumns.length==0) && (m_fpColumns == null || m_fpColumns.length==0)) {
			invalidSettingsStrings.add("No X variables have been selected");
		}

		// Messages are joined with " and ", e.g. "No X variables have been selected and
		// Fingerprint input required for test data too.".
		if (!invalidSettingsStrings.isEmpty()) {
			
			String invString = "";
			
			Enumeration en = invalidSettingsStrings.elements();
			while (en.hasMoreElements()) {
			   String invalidSetting = (String) en.nextElement();
			   if (en.hasMoreElements()) { //not the last element
			     invString += invalidSetting+" and ";
			   } else { //last element
			     invString += invalidSetting;
			   }
			}

			throw new InvalidSettingsException(invString);
		}
		
		return null;
		
	}







	/**
	 * Every CFG_ key here must be read back in loadValidatedSettingsFrom and validateSettings. The
	 * title column and host use the literal keys column_name and hostname, and the bundle version
	 * is written for comparison on load.
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		
		
		settings.addString("column_name", m_titleColumnName);

		settings.addString(CFG_MODEL_NAME, m_modelName);
		settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
		settings.addStringArray(CFG_X_COLUMNS, m_xColumns);
		settings.addString(CFG_Y_COLUMN, m_yColumn);

		settings.addStringArray(CFG_FP_COLUMNS, m_fpColumns);

		settings.addBoolean(CFG_Y_NUMERIC, m_yNumeric);
		settings.addBoolean(CFG_Y_CATEGORICAL, m_yCategorical);
		settings.addInt(CFG_NUM_BINS, m_numBins);
		settings.addBoolean(CFG_EQUAL_BIN_WIDTH, m_equalBinWidth);
		settings.addBoolean(CFG_EQUAl_BIN_POP, m_equalBinPop);
		settings.addDouble(CFG_SMOOTHING_COEFF, m_smoothingCoeff);
		settings.addBoolean(CFG_USE_SMOOTH, m_useSmooth);
		settings.addBoolean(CFG_KEEP_BITS, m_keepBits);
		settings.addInt(CFG_FRACTION_BITS, m_fractionBits);
		settings.addBoolean(CFG_APPLY_DISTANCE_CUTOFFS, m_applyDistanceCutoffs);
		settings.addBoolean(CFG_POSITIVE_CUTOFF, m_positiveCutoff);
		settings.addDouble(CFG_POSITIVE_VALUE, m_positiveValue);
		settings.addBoolean(CFG_NEGATIVE_CUTOFF, m_negativeCutoff);
		settings.addDouble(CFG_NEGATIVE_VALUE, m_negativeValue);
		

		
		settings.addString("hostname", m_hostname);

		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

		
	}

	/**
	 * The bundle version is compared only for logging. column_name, model_name and use_smooth are
	 * optional, and every other key is required and throws if missing. Because model_name and
	 * use_smooth share one try, a missing model_name also leaves m_useSmooth at its current value.
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception e) {} 

		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString == null || (loadedVersionString.toString()).trim().length() == 0) {
				
				logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception e) {}
			
		try {
			m_titleColumnName = settings.getString("column_name"); //m_titleColumnName
		} catch (Exception e) {}

		try {
			m_modelName = settings.getString(CFG_MODEL_NAME);
		    m_useSmooth = settings.getBoolean(CFG_USE_SMOOTH);
		} catch (Exception e) {}

	    
		m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
		m_xColumns = settings.getStringArray(CFG_X_COLUMNS);
		m_yColumn = settings.getString(CFG_Y_COLUMN);
		m_fpColumns = settings.getStringArray(CFG_FP_COLUMNS);
		m_yNumeric = settings.getBoolean(CFG_Y_NUMERIC);
		m_yCategorical = settings.getBoolean(CFG_Y_CATEGORICAL);
		m_numBins = settings.getInt(CFG_NUM_BINS);
		m_equalBinWidth = settings.getBoolean(CFG_EQUAL_BIN_WIDTH);
		m_equalBinPop = settings.getBoolean(CFG_EQUAl_BIN_POP);
		m_smoothingCoeff = settings.getDouble(CFG_SMOOTHING_COEFF);
		m_keepBits = settings.getBoolean(CFG_KEEP_BITS);
		m_fractionBits = settings.getInt(CFG_FRACTION_BITS);
		m_applyDistanceCutoffs = settings.getBoolean(CFG_APPLY_DISTANCE_CUTOFFS);
		m_positiveCutoff = settings.getBoolean(CFG_POSITIVE_CUTOFF);
		m_positiveValue = settings.getDouble(CFG_POSITIVE_VALUE);
		m_negativeCutoff = settings.getBoolean(CFG_NEGATIVE_CUTOFF);
		m_negativeValue = settings.getDouble(CFG_NEGATIVE_VALUE);
		

		
		// The stored host is normalised; a failure there is only logged as a warning, keeping the
		// raw stored string.
		m_hostname = settings.getString("hostname");
		try {
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		} catch (Exception hex) {
			logger.warn(hex.getMessage());
		}

		
		// saveSettingsTo writes none of these view or status keys, so for settings it saved the
		// first lookup fails and the current values stay.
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
	 * Reads every required key into locals, mirroring loadValidatedSettingsFrom, so a missing key
	 * throws here before loading; the values themselves are not range-checked.
	 */
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		//if no exception is thrown here, then loadValidated must also work
		
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception e) {} 

		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString == null || (loadedVersionString.toString()).trim().length() == 0) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception e) {}

		String m_titleColumnNameTMP = "";
		try {
			m_titleColumnNameTMP = settings.getString("column_name"); //m_titleColumnName
		} catch (Exception e) {}
		
		try {
			String m_modelNameTMP = settings.getString(CFG_MODEL_NAME);
			boolean useSmoothTMP = settings.getBoolean(CFG_USE_SMOOTH);
		} catch (Exception e) {}
		
		boolean m_includeInputTMP = settings.getBoolean(CFG_INCLUDE_INPUT);
		String m_xColumnsTMP[] = settings.getStringArray(CFG_X_COLUMNS);
		String m_yColumnTMP = settings.getString(CFG_Y_COLUMN);

		String m_fpColumnsTMP[] = settings.getStringArray(CFG_FP_COLUMNS);

		boolean m_yNumericTMP = settings.getBoolean(CFG_Y_NUMERIC);
		boolean m_yCategoricalTMP = settings.getBoolean(CFG_Y_CATEGORICAL);
		int m_numBinsTMP = settings.getInt(CFG_NUM_BINS);
		boolean m_equalBinWidthTMP = settings.getBoolean(CFG_EQUAL_BIN_WIDTH);
		boolean m_equalBinPopTMP = settings.getBoolean(CFG_EQUAl_BIN_POP);
		double m_smoothingCoeffTMP = settings.getDouble(CFG_SMOOTHING_COEFF);
		boolean m_keepBitsTMP = settings.getBoolean(CFG_KEEP_BITS);
		int m_fractionBitsTMP = settings.getInt(CFG_FRACTION_BITS);
		boolean m_applyDistanceCutoffsTMP = settings.getBoolean(CFG_APPLY_DISTANCE_CUTOFFS);
		boolean m_positiveCutoffTMP = settings.getBoolean(CFG_POSITIVE_CUTOFF);
		double m_positiveValueTMP = settings.getDouble(CFG_POSITIVE_VALUE);
		boolean m_negativeCutoffTMP = settings.getBoolean(CFG_NEGATIVE_CUTOFF);
		double m_negativeValueTMP = settings.getDouble(CFG_NEGATIVE_VALUE);
		

		
		String m_hostnameTMP = settings.getString("hostname");			


	}


	/**
	 * Restores the status flags and view 0 texts from internalData.xml when that file exists; a
	 * settings error is rethrown as an IOException carrying the original as its cause.
	 */
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		
		try {
			
			File f = new File(nodeInternDir, "internalData.xml");
			if( f.exists() )
			{
	    			FileInputStream fis = new FileInputStream(f);
	    			NodeSettingsRO config = NodeSettings.loadFromXML(fis);
	    			fis.close();
				
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");
				
				for (int viewNum=0; viewNum<1; viewNum++) {
					Config subConfig = config.getConfig("view_"+viewNum);
				
					viewText[viewNum] = subConfig.getString("view");
					beforeViewText[viewNum] = subConfig.getString("bview");
					afterViewText[viewNum] = subConfig.getString("aview");
					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				
				}
			}

		} catch (InvalidSettingsException e) {

			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
			
		}
		
		return;
		
	}

	/**
	 * Writes the status flags and a view_0 sub-config to internalData.xml, which loadInternals
	 * reads back; null texts are stored as empty strings.
	 */
	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		
		org.knime.core.node.config.Config config = new NodeSettings("BayesModelBuilder_internal");
		
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		
		
		for (int viewNum=0; viewNum<1; viewNum++) {

		    Config subConfig = config.addConfig("view_"+viewNum);


		    if (viewText[viewNum] != null) {

		    	// Removes form-feed characters (char 12), which XML 1.0 does not allow, and stores
		    	// the stripped text back into the field.
		    	viewText[viewNum] = viewText[viewNum].replaceAll("" + ((char) 12), ""); 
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
		
		return;
		
	}

}
