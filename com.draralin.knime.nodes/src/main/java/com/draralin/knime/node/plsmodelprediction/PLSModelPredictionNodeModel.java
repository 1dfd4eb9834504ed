/*
 * Runs stored PLS models from the first input table against the rows of the second input table,
 * and merges the predictions into one output table. Each distinct model is written to the
 * temporary directory together with a CSV of the second table, and the canvasPLS utility is
 * launched once per model. execute collects the models and their selected factors, writes the
 * files, starts an execution thread and a view-monitoring thread for each model and waits for
 * both. It then reads each model's '-out.csv' from the line after 'Test Set', matching result
 * lines to input rows by title. The process, stream and view arrays are shared with MAEFileUtils
 * helpers, which fill the view text while a job runs and also serve clearProc and reloadProc.
 * configure checks the ports, the settings methods persist the column choices and host, and the
 * internals methods keep status and view text between sessions.
 */
package com.draralin.knime.node.plsmodelprediction;

import com.draralin.knime.type.canvasmodelnew.CanvasModelCell;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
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
import java.io.PrintWriter;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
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

public class PLSModelPredictionNodeModel extends SchroNodeModel {	
	/**
	 * Set to this instance in the constructor and handed to the view-monitoring thread and to
	 * checkAndUpdateViews as the node whose views get notified.
	 */
	PLSModelPredictionNodeModel thisObj = null;
	static String nodeName = "PLSModelPrediction";
	
	/**
	 * Formats the current time as hour:minute:second followed by month.day.year, for example
	 * 14:05:09 03.21.2024; if the pattern formatter throws, the locale's short-date, long-time
	 * format is used instead.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
			return df.format(Calendar.getInstance().getTime());
		}
	}

    /**
     * Bookkeeping arrays passed as a group to MAEFileUtils: the per-process arrays have one slot,
     * the per-view arrays have two (log view and output view), and the addToView arrays are
     * created with length zero.
     */
    Process[] procs;
    boolean[] useWinRun;
    boolean[] useWinSh;
    boolean[] useWinNothing;
    boolean[] executableHasViewThatReadsFromStream;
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
     * Clear specified viewFiles and the related files related to the viewFiles.
     */
public void clearProc(final int procNum) {
    	// The helper decides whether anything visible changed for process procNum; views are only
    	// notified when it reports true.
    	boolean shouldNotify = com.draralin.knime.util.MAEFileUtils.clearProc(viewFilesIS,viewFilesIS2,
			   viewStreamFromExec,addToViewStreamFromExec,
			   viewStream,viewText,addToViewStream,
			   addToViewStreamViewNumber,addToViewFilesIS,addToViewFilesIS2,
			   viewTextIsHTML,execISout,execISerr,logger,procNum);
		if(shouldNotify) {
			notifyViews(this);
		}
    }
    /**
     * Reload specified viewFiles and all linked files  stored in the file system.
     */
    
    public void reloadProc(final int procNum) {
    	// Delegates to MAEFileUtils with the same arrays execute and the monitor thread use, so
    	// procNum must index the one-slot process arrays and the views set up by the last run.
    	com.draralin.knime.util.MAEFileUtils.reloadProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,
										 addToViewStreamFromExec,
										 viewStream,addToViewStream,
										 addToViewFilesIS,addToViewFilesIS2,
										 viewTextIsHTML,viewIsStream,addToViewIsStream,
										 beforeViewText,afterViewText,
										 viewFiles,addToViewFiles,
										 executableHasViewThatReadsFromStream,
										 execISout,execISerr,                       
										 procs,procNum);
    }
    
    /**
     * If more than one input type is accepted,
     * first value should be default input type.
     */
    public static String[] m_allowedInputTypes = {"CanvasPLS"};
    
    /**
     * Name of the input column holding the model cells.
     */
    String m_modelColumnName;
    /**
     * settings key
     */
    static String CFG_TITLE_COLUMN_NAME = "title_column_name";
    
    /**
     * Name of the column holding the molecule titles.
     */
    String m_titleColumnName;
    
    /**
     * settings key
     */
    static String CFG_INCLUDE_INPUT = "include_input";
    
    /**
     * Whether to include input row to output table
     */
    boolean m_includeInput; 
    
    
    /**
     * settings key
     */
    static String CFG_Y_COLUMN = "y_column";
    
    /**
     * Name of the dependent variable column, or "<none selected>".
     */
    String m_yColumn; 
    
    /**
     * m_x_cols are the selected column indices for the independent
     * variables, and m_y_col is the selected column index for the
     * dependent variable.
     *
     */
    Vector<Integer> m_x_cols;
    /**
     * One-based index of the dependent column; execute sets it to m_yColumnIndex+1, so it is 0
     * when no dependent column is selected, and getColumnsToWrite renumbers it.
     */
    int m_y_col;
    
	// m_hostname is in SchroNodeModel
    
	public static NodeLogger logger = NodeLogger.getLogger(PLSModelPredictionNodeModel.class);

    /**
     * Per-view text state for the two views: the view text and the text shown before and after it,
     * whether that text is HTML, and whether it is logged when the run fails.
     */
    public boolean[] viewShouldLogOnError;
    public boolean[] viewTextIsHTML;
    public String[] beforeViewText;
    public String[] viewText;
    public String[] afterViewText;
    public long m_endOfExecutionTime;

	/**
	 * Streams that the MAEFileUtils helpers open on the view files and on the process output; they
	 * are closed through closeAllViewInputStreams at the end of execute or on cancel.
	 */
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;
	public InputStream[] execISout;
	public InputStream[] execISerr;

	/**
	 * Single slots shared between execute and the monitor thread; m_procArr[0] is only set by the
	 * execution thread after the process has finished.
	 */
	Thread[] m_thread;
	public  Process[] m_procArr;
	
    /**
     * Sizes every bookkeeping array for one external process and two views, blanks the view text,
     * and sets the column settings to empty with input columns included by default.
     */
    protected PLSModelPredictionNodeModel() {
    	// 2 in data and 1 out
		super(2, 1);
		
        procs=new Process[1];
        useWinRun=new boolean[1];
        useWinSh=new boolean[1];
        useWinNothing=new boolean[1];
        // Both views are marked as reading from the process stream, which the view helpers consult
        // when they open streams.
        executableHasViewThatReadsFromStream=new boolean[2];
        executableHasViewThatReadsFromStream[0]=true;
        executableHasViewThatReadsFromStream[1]=true;
        viewStreamFromExec=new int[2];
        addToViewStreamFromExec=new int[0];
        viewStream=new int[2];
		addToViewStream=new int[0];
        addToViewStreamViewNumber=new int[0];
        viewIsStream=new boolean[2];
        addToViewIsStream=new boolean[0];
        viewFiles=new File[2];
        addToViewFiles=new File[0];
        m_modelColumnName = "";
        m_titleColumnName = "";
        m_includeInput=true;
        m_yColumn = "";

        viewShouldLogOnError=new boolean[2]; 
        viewTextIsHTML=new boolean[2]; 
        beforeViewText=new String[2];
        viewText=new String[2];
        afterViewText=new String[2];
        m_endOfExecutionTime=0; 
		// Starts each view with empty, non-HTML text that is not logged on error, so that
		// saveInternals never meets unset entries on a fresh node.
		for(int viewNum=0;viewNum<2;viewNum++) {
			beforeViewText[viewNum]="";
			viewText[viewNum]="";
			afterViewText[viewNum]="";
			viewTextIsHTML[viewNum]=viewShouldLogOnError[viewNum]=false;
		}
		viewFilesIS = new InputStream[2];
		viewFilesIS2 = new InputStream[2];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];
		execISout = new InputStream[2]; 
		execISerr = new InputStream[2];
		
		m_thread = new Thread[1]; 
		m_thread[0] = null;
		m_procArr = new Process[1];
		m_procArr[0] = null;
		// Kept so the anonymous thread below can pass this node to the helper.
		thisObj=this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("empty-statement")
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		@SuppressWarnings("unchecked")
		HashMap<String, Integer>[] smilesColToMolCol = new HashMap[2];
		for (int i = 0; i < 2; i++) {
			smilesColToMolCol[i] = new HashMap<String, Integer>();
		}

		String newline = MAEFileUtils.newline;
		
        final String draralinVar; 
        
        // status, errors and warnings for dialog
		allJobIdsToWaitFor.removeAllElements();
        // Every temporary file and results reader created below is collected here, so the cancel
        // path and the final cleanup can close and delete them together.
        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();
		
        // Execution stops before any file is written when the plugin reports no license.
        if(!DraralinUIPlugin.getHasLicense()) {
            throw new Exception("License is not correctly set");
        }
        // The temporary directory comes from the plugin preferences and must already exist as a
        // directory; all job files are written there and the process runs with it as working
        // directory.
        final String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        final File tmpDirF=new File(tmpDirStrF);
        if(!tmpDirF.exists() || !tmpDirF.isDirectory()) {
            throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }
        for(int viewNum=0;viewNum<2;viewNum++) {
            beforeViewText[viewNum] = "";
            viewText[viewNum] = "";
            afterViewText[viewNum] = "";
            viewTextIsHTML[viewNum] = false;
        }
        // Without the DRARALIN variable the utility path cannot be built, so the status is set to
        // error and the views are notified before the exception is thrown.
        String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
        if(draralinVarTMP==null) {
            Exception e=new FileNotFoundException("DRARALIN variable not set");
            m_isComplete=m_isCanceled=m_isRunning=false;
            m_isError=true;
            m_status="Error";
            notifyViews(this);
            throw e;
        }
        // Ends with the separator so that 'utilities' plus the separator plus 'canvasPLS' can be
        // appended directly.
        draralinVar = draralinVarTMP+MAEFileUtils.separator;
        
        // True when the model table on port 0 has no rows; it decides below whether the row loop
        // starts and whether an empty result counts as output.
        final boolean m_emptyTable=!(inData[0].getRowCount()!=0);
        String tmpDirStr = tmpDirStrF;
        m_exec = exec;
        String[] cmdlines = new String[1];

		int i;
		boolean[] hasErrors = new boolean[2];
		boolean[] hasAllErrors = new boolean[2];
		// hasAllErrors starts true and is cleared by the first row whose title matches; hasErrors
		// starts false and is set by any mismatched row.
		for(i=0;i<hasErrors.length;i++) {
			hasErrors[i]=false; // error may happen for a row before any tables added
			hasAllErrors[i]=true; 
		}
		boolean[] hasErrorsForLine = new boolean[2];
		
		// INITIALIZE DATA
		for(i=0;i<procs.length;i++) {
			procs[i]=null;
		}
		// Clears the process and view state from any earlier run, so that the monitor thread
		// starts from empty views.
		for(int viewNum=0;viewNum<2;viewNum++) {
            this.viewStreamFromExec[viewNum] = 0;
            this.viewStream[viewNum] = 0;
			this.viewIsStream[viewNum] = false;
			this.viewFiles[viewNum] = null;
		}
		// The addToView arrays have length zero, so this loop body does not run.
		for(int viewNum=0;viewNum<0;viewNum++) {
            this.addToViewStreamFromExec[viewNum] = 0;
            this.addToViewStream[viewNum] = 0;
            this.addToViewStreamViewNumber[viewNum] = 0;
       		this.addToViewFiles[viewNum] = null;
       		this.addToViewIsStream[viewNum] = false;
		}

		// Random base job name, for example PLSModelPrediction_123456; Math.abs keeps the number
		// non-negative for every value except Integer.MIN_VALUE.
		String m_jobname = "PLSModelPrediction_"+Math.abs(new Random().nextInt());;
		String m_inputFile = "";
		String m_uidFile = "";
		String m_outFile= "";

        boolean isWindows=MAEFileUtils.isWindows;

        // column lookups return -1 if not found; fall back to the first column
		int m_factorCol = inData[0].getDataTableSpec().findColumnIndex("#PLS Factors");
		
		// A model column name that is not found falls back to column 0, which must then hold
		// CanvasModelCell values or the cast below fails.
		int m_modelColumnIndex = inData[0].getDataTableSpec().findColumnIndex(m_modelColumnName);
        if(m_modelColumnIndex<0) {
            m_modelColumnIndex=0;
        }
        
		int m_titleColumnIndex = inData[1].getDataTableSpec().findColumnIndex(m_titleColumnName);
        if(m_titleColumnIndex<0) {
        	m_titleColumnIndex=0;
        }
        
		int m_yColumnIndex = -1;
		if(m_yColumn != null && !m_yColumn.equals("<none selected>")) {
			m_yColumnIndex = inData[1].getDataTableSpec().findColumnIndex(m_yColumn);
	        if(m_yColumnIndex<0) {
	        	m_yColumnIndex=0;
	        }
		}
        
		/**
		 * Iterate through input table and store all predictive models. If
		 * m_factorCol is valid, then only read the factors specified.
		 */
		Vector<CanvasModelCell> model_cell = new Vector<CanvasModelCell>();//cell contains a model
		// model_cell, model_vars and model_factors are parallel: entry k holds a distinct model,
		// the port-1 column indices of its X variables, and the factor numbers to report for it.
		Vector<int[]> model_vars = new Vector<int[]>();
		Vector<ArrayList<Integer>> model_factors = new Vector<ArrayList<Integer>>();
		RowIterator ri = inData[0].iterator();
		int rowNum = 0;
		while(ri.hasNext()){
			DataRow dr = ri.next();
			CanvasModelCell cell = (CanvasModelCell) dr.getCell(m_modelColumnIndex);

			int num_factors = cell.getNumFactors();

			// indexOf compares with equals, so rows holding an equal model cell are merged into
			// one model entry instead of launching the tool again.
			int match_index = model_cell.indexOf(cell);
			if(match_index < 0){
				model_cell.add(cell);

				String[] vars = cell.getXVariables();
				int[] var_indices = new int[vars.length];
				// Each X variable name of the model must name a column in the port-1 table; the
				// first one missing aborts the run with its name in the message.
				for(int k2 = 0; k2 < vars.length; k2++){
					String varName = vars[k2];
					int index = inData[1].getDataTableSpec().findColumnIndex(varName);
					if(index < 0){
						throw new Exception("Input table at port 1 does not contain independent variable '"+varName+"'");
					}
					var_indices[k2] = index;
				}
				model_vars.add(var_indices);

				ArrayList<Integer> factors = new ArrayList<Integer>();
				// Without a factor column the list is 1 through num_factors, for example [1,2,3]
				// for a three-factor model; with one, only this row's factor number is added.
				if(m_factorCol < 0){
					for(int k2 = 1; k2 <= num_factors; k2++){
						factors.add(k2);
					}
				} else {
					// The factor column must hold IntCell values; a number larger than the model's
					// factor count aborts with the zero-based row number.
					int factorNum = ((IntCell) dr.getCell(m_factorCol)).getIntValue();
					if(factorNum > num_factors){
						throw new Exception("Factor number in row "+rowNum+" exceeds factors stored in CanvasModel cell");
					}
					factors.add(factorNum);
				}
				model_factors.add(factors);
				
			} else if(m_factorCol >= 0) {
				int factorNum = ((IntCell) dr.getCell(m_factorCol)).getIntValue();
				if(factorNum > num_factors){
					throw new Exception("Factor number in row "+rowNum+" exceeds factors stored in CanvasModel cell");
				}
				model_factors.get(match_index).add(factorNum);
			}
			rowNum++;
		}
		
		// The number of distinct models, which is the number of canvasPLS runs and of results
		// readers.
		int num_models = model_cell.size();
		/**
		 * Now have a number of models to parse.
		 * 
		 * Call canvasPLS once per model, one after the other.
		 */

		int totalCols = inData[1].getDataTableSpec().getNumColumns();

		/**
		 * Prepare to run canvasPLS. Read each model in and write a line for each associated molecule.
		 */

		for(int k=0; k < num_models; k++){

	    	String jobname;
	    	// With several models each job name gets a one-based suffix, for example
	    	// PLSModelPrediction_123456_2 for the second, so their files do not collide; a single
	    	// model uses the base name.
	    	if(num_models > 1){
		    	jobname = m_jobname+"_"+(k+1);
	    	} else {
	    		jobname = m_jobname;
	    	}
			
			// Sorting puts the factor list in ascending order, which fixes the order of the
			// Factor_ output headers; the result cells follow the file's factor order, so the two
			// agree.
			Collections.sort(model_factors.get(k)); //sort factors

			long prevTimeModel = System.currentTimeMillis();

			HashMap<String,String> keyToTitle = null;

			// The model bytes are written unchanged into '<job>-in.pls', which is passed to the
			// tool with '-imod'.
			String m_modelFile=tmpDirStr+System.getProperty("file.separator")+jobname+"-in.pls";
			File modelInFile=new File(m_modelFile);
			allTempFiles.add(modelInFile);

			// Write .pls model file
			logger.info("Preparing input file '"+modelInFile.getAbsolutePath()+"'");
			FileOutputStream fos = new FileOutputStream(modelInFile);
	    	fos.write(model_cell.get(k).getByteArray());
	    	fos.close();
			logger.info("Finished preparing file time "+(System.currentTimeMillis()-prevTimeModel)/1000.0+" seconds");

			// Rebuilt for each model as one-based column numbers, because getColumnsToWrite reads
			// and rewrites m_x_cols and m_y_col.
			m_x_cols = new Vector<Integer>();
			int[] x_col = model_vars.get(k);
			
			for(int i2 = 0; i2 < x_col.length; i2++){
				m_x_cols.add(x_col[i2]+1);//go from java array indexing to 1 index
			}
			m_y_col = m_yColumnIndex + 1;
			
	        // Returns the zero-based port-1 columns to write, title column first, and renumbers
	        // m_x_cols and m_y_col as a side effect.
	        Vector<Integer> colsToAdd = getColumnsToWrite(totalCols, m_titleColumnIndex);

			// Per-job names: '-in.csv' holds the rows, '-out.csv' is passed with '-useUID' and
			// later parsed for the predictions, and '.out' is passed with '-out' and shown in view
			// 1.
			m_inputFile=tmpDirStr+System.getProperty("file.separator")+jobname+"-in.csv";
			final File m_inputFile2=new File(m_inputFile);
			allTempFiles.add(m_inputFile2);
			m_uidFile=tmpDirStr+System.getProperty("file.separator")+jobname+"-out.csv";
			m_outFile=tmpDirStr+System.getProperty("file.separator")+jobname+".out";			

			// Write .csv input file
			long prevTimeInput = System.currentTimeMillis();
			logger.info("Preparing input file '"+m_inputFile2.getAbsolutePath()+"'");
			// The header row lists the chosen column names joined by commas; each row below writes
			// the same columns in the same order.
			PrintWriter pw = new PrintWriter(new FileWriter(m_inputFile2));
			String line = "";
			
			
			DataTableSpec dts1 = inData[1].getDataTableSpec();
			for(Integer index : colsToAdd) {
				if(!line.isBlank()) {
					line+=",";
				}
				line+=dts1.getColumnSpec(index).getName();
			}
			
        	pw.println(line);
			
			RowIterator inRowIterator = inData[1].iterator();
	
			while(inRowIterator.hasNext()) {
				DataRow dr = inRowIterator.next();
				line = "";
				
		        for (Integer index: colsToAdd) {
			        if (!line.isBlank()) {
			        	line+=",";
			        }
		        	// escapeCsv wraps a value in double quotes when it contains a comma, quote or
		        	// line break, so one cell stays one CSV field.
		        	line+=StringEscapeUtils.escapeCsv(dr.getCell(index).toString());
		        }
				pw.println(line);
			}

			pw.close();
			
	        //
	        // Write the commandline string
	        //
			logger.info("Finished preparing file time "+(System.currentTimeMillis()-prevTimeInput)/1000.0+" seconds");
			// Builds one command string: the canvasPLS path with '-WAIT', the job name, the host
			// string, the input CSV and '-test', then the y column or '-unknown', and the model,
			// output and result files.
			cmdlines[0] = draralinVar+"utilities"+MAEFileUtils.separator+"canvasPLS "+" -WAIT ";
			cmdlines[0] += " -JOB "+jobname;
			cmdlines[0] += " -HOST " + JobHostManager.prepareHostString(m_hostname, false);
			cmdlines[0] += " -in "+m_inputFile2;
			cmdlines[0] += " -test";
			String x_cols = m_x_cols.get(0)+"";
			for(int i2 = 1; i2 < m_x_cols.size(); i2++){
				x_cols += ","+m_x_cols.get(i2);
			}
			// The y column name is double-quoted for the command line; with no y column selected
			// the tool is told that observed values are unknown.
			if(m_yColumnIndex != -1){
				cmdlines[0] += " -y "+MAEFileUtils.doubleQuoteString(m_yColumn);;
			} else {
				cmdlines[0] += " -unknown ";
			}

			cmdlines[0] += " -imod "+m_modelFile;
			cmdlines[0] += " -out "+m_outFile;
			cmdlines[0] += " -useUID "+m_uidFile;
			// Final copies so that the anonymous thread below can use them.
			final String[] cmdlines2=cmdlines;
			final BufferedDataTable[] finData = inData;
			// One-slot holder that carries an IOException out of the execution thread; it is
			// rethrown after both threads have been joined.
			final IOException[] execError = new IOException[1];
			// Launches the command and blocks until the process ends; procs[0] is published before
			// the wait so that the cancel and view helpers can reach the running process.
			Thread execThread = new Thread() {
				@Override
				public void run() {
					try {
						Process proc=null;

						int m_rowNumber=1;

						long prevTimeRun = System.currentTimeMillis();
						logger.info(getDateString()+": Running cmdline[0]='="+cmdlines2[0]+"'");
						String[] execArr=new String[1];
						execArr[0]=cmdlines2[0];
						// On Windows the command is rewritten according to the first set flag: run
						// through winrun.bat, run unchanged, written into a temporary .sh file and
						// run with sh, or by default converted and run through run.bat.
						if(isWindows) {
							if(PLSModelPredictionNodeModel.this.useWinRun[0]) {
								// Everything up to and including 'run ' is dropped, so 'x run
								// canvasPLS -JOB a' becomes 'canvasPLS -JOB a' before it is passed
								// to winrun.bat.
								if(execArr[execArr.length-1].indexOf("run ")>=0) {
									execArr[execArr.length-1]=execArr[execArr.length-1].substring(execArr[execArr.length-1].indexOf("run ")+4);
								}
								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
								execArr=new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat' "+execArr[execArr.length-1]};
							} else if(PLSModelPredictionNodeModel.this.useWinNothing[0]) {
								execArr[execArr.length-1]=execArr[execArr.length-1];
								execArr=new String[]{execArr[execArr.length-1]};
							} else if(PLSModelPredictionNodeModel.this.useWinSh[0]) {
								// The .sh file is added to the temporary files list, so it is
								// deleted with the rest when deletion is enabled.
								File inFile=File.createTempFile("ChemExternalTool_in_sh_",".sh",tmpDirF);
								allTempFiles.add(inFile);
								FileWriter fw=new FileWriter(inFile);
								fw.write(MAEFileUtils.convertFileName(execArr[execArr.length-1]));
								fw.close();
								execArr[execArr.length-1]="sh \""+inFile.getAbsolutePath()+"\"";
							} else {
								execArr[execArr.length-1]=MAEFileUtils.convertFileName(execArr[execArr.length-1]);
								MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
								execArr=new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+execArr[execArr.length-1]};
							}
							logger.info("WINDOWS: '"+execArr[execArr.length-1]+"'");
						}
						// Every branch above leaves a single string, so the MAEFileUtils.exec path
						// is the one taken here.
						if(execArr.length==1) {
							proc = MAEFileUtils.exec(execArr[0],null,tmpDirF);
						} else {
							proc = Runtime.getRuntime().exec(execArr,null,tmpDirF);
						}

						procs[0]=proc;
						proc.waitFor();
						// On cancel the thread returns without setting m_procArr[0]; execute then
						// finds m_isCanceled set and runs the cancel cleanup.
						if(m_isCanceled) {
							return;
						}
						logger.info("Completed time "+(System.currentTimeMillis()-prevTimeRun)/1000.0+" seconds");
						// Setting m_procArr[0] after the process has ended lets the monitor
						// thread, which receives m_procArr, see that the run completed.
						m_procArr[0]=proc;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						execError[0] = ioe;
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
		        }
			};
			
			// View 0 shows '<job>_PLS.log' and view 1 shows the '.out' file; with several models
			// they are reassigned on each pass and end on the last model's files.
			viewFiles[0]=new File(tmpDirStr+System.getProperty("file.separator")+jobname+"_PLS.log");
			viewFiles[1]=new File(m_outFile);
			

			for(int viewNum=0;viewNum<2;viewNum++) {
				viewText[viewNum]="";
			}
			for(int viewNum=0;viewNum<2;viewNum++) {
				this.viewFilesIS[viewNum] = null;
				this.viewFilesIS2[viewNum] = null;
			}
			for(int viewNum=0;viewNum<0;viewNum++)  {
				this.addToViewFilesIS[viewNum] = null;
				this.addToViewFilesIS2[viewNum] = null;
			}
			// Sets the running status and notifies the views before the process starts, so the
			// dialog shows 'Running...' during the job.
			m_isComplete = false;
			m_isRunning = true;
			m_isCanceled = false;
			m_isError = false;
			m_status = "Running...";
			notifyViews(this);
			
			// The execution thread starts first, and only then are the stop flag and monitor
			// thread set up; the monitor receives the thread itself and waits on it.
			execThread.start();
			m_stopThread[0] = false;
			
			// Monitor thread that waits for the execution thread and keeps the view text and
			// streams updated from the view files and process output.
			m_thread[0] = new Thread() {
			    @Override
			    public void run() {
					MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,execThread,viewIsStream,viewStream,
							        viewFilesIS,viewFilesIS2,viewTextIsHTML,
									viewStreamFromExec,beforeViewText,
									afterViewText,procs,addToViewFiles,addToViewFilesIS,addToViewFilesIS2,
									addToViewIsStream,addToViewStream,addToViewStreamViewNumber,
									execISout,execISerr,executableHasViewThatReadsFromStream,	
									viewFiles,addToViewStreamFromExec,
									viewText,logger,thisObj,m_stopThread,m_thread,tmpDirF);
				}
			};
			
			// Cleared before the monitor thread starts so that it only sees a process once the
			// execution thread has recorded a finished one.
			m_procArr[0] = null;

			m_thread[0].start();

			// Wait here until finished or canceled
			try{
				// Waits for the process thread and then the monitor, in that order, so that all
				// files are complete before the views are refreshed and the results are read.
				execThread.join();
			} catch (Throwable t){}
			if(m_thread[0] != null){
				m_thread[0].join();
			}
			m_thread[0] = null;
			m_procArr[0] = null;

            // One last refresh of the views from the finished files, after both threads have
            // stopped.
            MAEFileUtils.checkAndUpdateViews(thisObj,logger,
                    viewFilesIS,viewFilesIS2,
                    viewStreamFromExec,
                    addToViewStreamFromExec,
                    viewStream,viewText,addToViewStream,
                    addToViewStreamViewNumber,addToViewFilesIS,
                    addToViewFilesIS2,viewTextIsHTML,
                    viewIsStream,addToViewIsStream,
                    beforeViewText,afterViewText,viewFiles,
                    addToViewFiles,executableHasViewThatReadsFromStream,
                    execISout,execISerr,procs);
		    // After a cancel, readers and view streams are closed, job files are deleted when the
		    // 'delete.temp' preference is set, and the run stops before any output is parsed.
		    if(m_isCanceled) {
				MAEFileUtils.clearReaders(allTempReaders);
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
	            if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
	                // Deletes files in the temporary directory whose names start with the prefix
	                // taken from the base job name, then the collected temporary files.
	                logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_jobname,".")+"'");
	                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_jobname,"."), tmpDirF);
	                logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_jobname,".")+"'");
	                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_jobname,"."), tmpDirF);
					MAEFileUtils.clearFiles(allTempFiles);
	            }
	    		beforeCanceledException();
		        throw new Exception("Canceled");
		    }
		    // A launch failure is reported as an error status and rethrown, which stops processing
		    // of any later models.
		    if(execError[0] != null) {
		    	setStatus(Status.ERROR);
		    	throw execError[0];
		    }
		}

    	/**
    	 * parse and merge the results
    	 */
        boolean continueToNextRow;
		// Tells populateDataContainers and populateOutputDataTables to build the table spec from
		// the column creators collected below; there is one output port, so these arrays have one
		// slot.
		boolean[] redoDataTableSpec = new boolean[1];
		BufferedDataTable[] outputBT = new BufferedDataTable[1];
        
        //
        // Initialize the data cell creators
        //
		Vector[] dataColumnSpecCreators = new Vector[1];
        for(int loopIndex=0;loopIndex<1;loopIndex++) {
        	dataColumnSpecCreators[loopIndex] = new Vector();
        }
    	DataColumnSpecCreator dcsc = null;
    	int dcscPlace = -1;
    	HashSet allTitles = new HashSet();
        
		boolean finished = false;
		
        redoDataTableSpec[0]=true;
		// One reader per model, all advanced together: line i of every '-out.csv' is expected to
		// describe the same input row.
		BufferedReader[] readers = new BufferedReader[num_models]; //each model has its own reader for the results
        for(int loopIndex=0; loopIndex < num_models;loopIndex++) {

	    	String jobname;
	    	if(num_models > 1){
		    	jobname = m_jobname+"_"+(loopIndex+1);
	    	} else {
	    		jobname = m_jobname;
	    	}
			try{
			// If a results file cannot be opened, execute waits for the monitor thread, logs the
			// views marked for error logging and rethrows.
			readers[loopIndex] = new BufferedReader(new FileReader(tmpDirStr+System.getProperty("file.separator")+jobname+"-out.csv"));
			allTempReaders.add(readers[loopIndex]);
			} catch (Exception ex){
				if(m_thread[0]!=null && m_thread[0].isAlive()) {
		            m_thread[0].join();
		        }
				exec.setProgress(1.0, "Error parsing input");
		        MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
				throw ex;
			}
			
	        if(readers[loopIndex]!=null) {
		        // skip to the line after the "Test Set" header
		    	String line = "";
				try{
				// Lines are skipped up to the 'Test Set' header, and the next line (the section's
				// first line) is skipped as well; reaching end of file throws, because only
				// IOException is swallowed here.
				while(!line.startsWith("Test Set")){
					line = readers[loopIndex].readLine();
					if(line == null) {
						throw new Exception("Results file '"+jobname+"-out.csv' does not contain a 'Test Set' section");
					}
				}
				line = readers[loopIndex].readLine();
				} catch (IOException ex){}
            }
	    }
	    // The spec is built only when the first reader exists, so with no models there is no
	    // column creator at all.
	    if(readers.length > 0 && readers[0]!=null) {
	        // initialize dataColumnSpecCreators[0] for model variables
	        if(m_includeInput){
		        for(int k2=0;k2<inData[1].getDataTableSpec().getNumColumns();k2++) {
		        	DataColumnSpec dcs = inData[1].getDataTableSpec().getColumnSpec(k2);
		            dcsc=new DataColumnSpecCreator(dcs.getName(),dcs.getType());
		            dataColumnSpecCreators[0].add(dcsc);
		        }
	        } else {
		    	dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Name", DataType.getType(StringCell.class)));
		        if(m_yColumnIndex >= 0){
		        	dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Observed", inData[1].getDataTableSpec().getColumnSpec(m_yColumnIndex).getType())); 
		        }
	        }

	        // Position of the first prediction column; the mismatch branch fills missing cells
	        // from here to the end of the spec.
	        dcscPlace = dataColumnSpecCreators[0].size();
	        
			/**
			 * Get a list of model names. If two models have the same name, iterate
			 * over names "name_1", "name_2", etc. until a unique name is found.
			 */
	        Vector<String> mod_names = new Vector<String>();
	        // Model names are made unique by suffix: three models named 'm' become 'm', 'm_1' and
	        // 'm_2'.
	        for(int k2 = 0; k2 < num_models; k2++){

				int suffix = 1;
				String name = model_cell.get(k2).getModelName();
				String buff_name = name;
				while(mod_names.contains(buff_name)){
					buff_name = name+"_"+suffix;
					suffix++;
				}
				mod_names.add(buff_name);
				
	        	// One double column per selected factor, for example 'm_1:Factor_3'.
	        	String col_header = buff_name+":Factor_";
	           	for(int k3 = 0; k3 < model_factors.get(k2).size(); k3++){
	        		String header = col_header + model_factors.get(k2).get(k3);
	           		dataColumnSpecCreators[0].add(new DataColumnSpecCreator(header, DataType.getType(DoubleCell.class))); 
	           	}
	        }
	    }
	        
        BufferedDataContainer[] bdc = new BufferedDataContainer[1];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
        // Creates the single output container and its column specs from the creators collected
        // above.
        MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);
        // now parse and add rows to the bdc's
        
        
        int rowID=0;
        int colID=0;
		long prevTimeOutput = System.currentTimeMillis();
		logger.info("Preparing output");
        // With an empty model table the row loop is skipped, and anyOutput starts true so that the
        // 'Output files not found' error is not raised.
        continueToNextRow=!m_emptyTable;
        boolean anyOutput=m_emptyTable;
        
        rowID = 0;
        colID=0;
        
        RowIterator keyRowIterator = null;
		// Result lines are paired with port-1 rows in order; each input row supplies the row key
		// and the title to match.
		if(inData.length>0) {
			keyRowIterator = inData[1].iterator();
		}

		int k5;
        HashSet<String> allRowKeys=new HashSet<String>();
        String prev_line = null;
		// Each pass consumes one port-1 row and usually one result line per model; a title
		// mismatch keeps the line, so that it is compared with the next input row.
		while(continueToNextRow) {
		    hasErrorsForLine[0]=false;
			DataRow keyDataRow = null;
			if(keyRowIterator != null && keyRowIterator.hasNext()) {
				keyDataRow = keyRowIterator.next();
			}
            RowKey rk = null;
            if(keyDataRow != null) {
                rk = keyDataRow.getKey();
            }
            else {
                rk = new RowKey("Row"+rowID);
            }
            
            //
            // Get Unique Row Key
            //
            while(allRowKeys.contains(rk.toString())) {
                if(keyDataRow != null) {
                    rk = keyDataRow.getKey();
                }
                else {
                    rk = new RowKey("Row"+rowID);
                }
                rowID++;
            }
            
            // Add Unique Row Key
            allRowKeys.add(rk.toString());
            
            //
            // Read the input data
            //
            
	    	Vector allDataCells=new Vector();
	   		// Title of the current input row, as text, compared with the first field of the result
	   		// line.
	   		String matchName = keyDataRow.getCell(m_titleColumnIndex).toString();
	    	
			boolean isMissing = false;
	    	// With include input set, every port-1 cell is copied in column order ahead of the
	    	// predictions.
	    	if(m_includeInput) {
	    		for(k5 = 0; k5 < keyDataRow.getNumCells(); k5++){
		    		allDataCells.add(keyDataRow.getCell(k5));
	    		}
	    	}
    		
	    	// At this point everything should be lined up because canvasPLS should output molecules in
	    	// the order they are in the file
	    	String dataLine = "";

		    // A line held back by an earlier mismatch is used before a new one is read from the
		    // first model's reader.
		    if(prev_line != null){
		    	dataLine = prev_line;
		    	prev_line = null;
		    } else {
		    	Boolean readDataLine = false;
		        try{
					dataLine = readers[0].readLine();
					readDataLine = (dataLine != null);
		        } catch (Exception readEx){
		        	readDataLine = false;
		        }
		    	// End of file or a read failure closes the first reader and ends the loop; the
		    	// current row is then not added.
		    	if(!readDataLine){
		            if(readers[0] != null){
		                try{
		                    readers[0].close();
		                } catch (Exception ex){}
		            }

			    	continueToNextRow=false;
		    	}
		    }
	    	if(dataLine != null && !dataLine.equals("")){//parse the line: the title must match the input row
	    		StringTokenizer st = new StringTokenizer(dataLine,",");
		    	String currentName = st.nextToken();
		    	// Double quotes are removed from the first field before it is compared with the
		    	// title.
		    	currentName = currentName.replace("\"","");
	    		if(currentName.equals(matchName)){
	    			
			    	if(!m_includeInput){
			    		allDataCells.add(new StringCell(currentName));
			    	}
			    	// The observed field is consumed whenever a y column is set, but a cell is
			    	// only added when input columns are not copied; text that does not parse as a
			    	// number becomes 0.0.
			    	if(m_yColumnIndex >= 0){
			    		String obs = st.nextToken();
			    		double ob = 0;
			    		try{
			    			ob = Double.parseDouble(obs);
			    		} catch(NumberFormatException nfe) {}
			    		if(!m_includeInput){
			    			allDataCells.add(new DoubleCell(ob));
			    		}
			    	}
			    	// columns 1-> numFactors represent the factors.
			    	for(int k4 = 1; continueToNextRow && k4 <= model_cell.get(0).getNumFactors();k4++){
			    		String tmpStr = "";
			    		try{
			    			tmpStr=st.nextToken();
			    			if(model_factors.get(0).contains(k4)){
				    			double d = Double.parseDouble(tmpStr);
				    			allDataCells.add(new DoubleCell(d));
			    			}
			    		} catch (Exception ex){ // not enough columns in file apparently. Use missing value
			    			if(!model_factors.get(0).contains(k4)){
			    				// factor not selected: no cell for it
			    			} else if(tmpStr.equals("-")){
				    			allDataCells.add(new DoubleCell(Double.NaN));
			    			} else {
				    			allDataCells.add(DataType.getMissingCell());
			    			}
			    		}
			    	}
			    	// The other models' readers are only advanced when the first model's line
			    	// matched; their lines are assumed to be in the same order, since only the
			    	// first model's title is compared.
			    	for(int k3 = 1; k3 < num_models; k3++){
			    		Boolean readDataLine = false;
			    		try{
							dataLine = readers[k3].readLine();
							readDataLine = (dataLine != null);
				        } catch (Exception readEx){
				        	readDataLine = false;
				        }
				    	if(!readDataLine){
				            if(readers[k3] != null){
				                try{
				                    readers[k3].close();
				                } catch (Exception ex){}
				            }

					    	continueToNextRow=false;
				    	}
				    	
				    	if(dataLine != null && !dataLine.equals("")){
				    		st = new StringTokenizer(dataLine,",");
				    		// The name token, and the observed token when a y column is set, are
				    		// dropped so that the factor columns line up as in the first model.
				    		st.nextToken(); //get rid of name
				    		
				    		if(m_yColumnIndex >= 0){
					    		st.nextToken(); //get rid of observed value
				    		}
					    	for(int k4 = 1; continueToNextRow && k4 <= model_cell.get(k3).getNumFactors();k4++){
					    		String tmpStr = "";
					    		try{
					    			tmpStr = st.nextToken();
					    			if(model_factors.get(k3).contains(k4)){
						    			double d = Double.parseDouble(tmpStr);
						    			allDataCells.add(new DoubleCell(d));
					    			}
					    		} catch (Exception ex){
					    			if(!model_factors.get(k3).contains(k4)){
					    				// factor not selected: no cell for it
					    			} else if(tmpStr.equals("-")){
						    			allDataCells.add(new DoubleCell(Double.NaN));
					    			} else {
						    			allDataCells.add(DataType.getMissingCell());
					    			}
					    		}
					    	}	
				    	}
			    	}
		    	} else { // title mismatch: fill the result columns with missing values
			    	if(!m_includeInput){
			    		allDataCells.add(new StringCell(matchName));
			    		if(m_yColumnIndex >= 0){
				    		allDataCells.add(DataType.getMissingCell());
			    		}
			    	}
	    			for(k5 = dcscPlace; continueToNextRow && (k5) < (dataColumnSpecCreators[0].size()); k5++){
		    			allDataCells.add(DataType.getMissingCell());
			    	}
			    	hasErrorsForLine[0]=true;
			    	prev_line = dataLine; // keep the line for the next input row
		    	}
	    	}
	    	
            anyOutput=true;
            
            
            //
            // Check if user canceled and exit
            //
			boolean isCan=false;
			
			// Checked once per row: a cancel updates the status, closes the readers, notifies the
			// views and throws, leaving no output table.
			try {
                exec.checkCanceled();
		    } catch (CanceledExecutionException cee) {
                isCan=true;
		    }
			if(isCan) {
                m_isRunning=false;
                m_status="Canceled";
                m_isCanceled=true;
                MAEFileUtils.clearReaders(allTempReaders);
                notifyViews(this);
                beforeCanceledException();
                throw new Exception("Canceled");
	    	}
            
            // A row is only added while continueToNextRow holds, so a row whose result line could
            // not be read from any reader is dropped.
            if(continueToNextRow) {
                anyOutput = true;

	            // The collected cells are copied in order into a DataCell array, whose length must
	            // match the spec built above.
	            DataCell[] dc = new DataCell[allDataCells.size()];
            	Enumeration en = allDataCells.elements();
	            int cellIdx = 0;
	            while(en.hasMoreElements()) {
                	dc[cellIdx] = (DataCell) en.nextElement();
                	cellIdx++;
	            }
                DataRow row = new DefaultRow(rk, dc);
                bdc[0].addRowToTable(row);
			
                rowID++;
                
                //
                // Pass along errors
                //
                if(hasErrorsForLine[0]) {
                    hasErrors[0]=true;
                }
                if(hasAllErrors[0] && !hasErrorsForLine[0]) {
                    hasAllErrors[0]=false;
                }
                
            }
        
		    // The loop ends once as many rows have been added as port 1 has, even if result lines
		    // remain.
		    if(rowID == inData[1].getRowCount()){
		    	continueToNextRow = false;
		    }
        } // End while(continueToNextRow)

		// Reached when rows were expected but the loop ended before any line was handled: the
		// status is set to error, the monitor is awaited, the marked views are logged, and the run
		// fails.
		if(!anyOutput) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete=m_isCanceled=m_isRunning=false;
			m_isError=true;
			m_status="Error";
			if(m_thread[0]!=null && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
			throw new Exception("Output files not found.");
		}

	    logger.info("Finished preparing output: time "+(System.currentTimeMillis()-prevTimeOutput)/1000.0+" seconds");
		logger.info("Preparing output");
        // Closes the container into the output table, using the spec built from the creators.
        MAEFileUtils.populateOutputDataTables(outputBT,bdc,redoDataTableSpec,allColumnSpecs,dataColumnSpecCreators,exec);

		// Readers and view streams are closed before the temporary files are deleted.
		MAEFileUtils.clearReaders(allTempReaders);
		
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

        // Job files are removed only when the 'delete.temp' preference is set, the same
        // prefix-based cleanup as on cancel.
        if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_jobname,".")+"'");
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_jobname,"."), tmpDirF);
            logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_jobname,".")+"'");
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_jobname,"."), tmpDirF);
			MAEFileUtils.clearFiles(allTempFiles);
        }
        
        // Marks the run finished and notifies the views; the end time is recorded after m_exec is
        // released.
        exec.setProgress(1.0, "Finished");
    	m_isRunning=false;
    	m_status="Finished";
        m_isComplete=true;
    	notifyViews(this);
        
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

        Vector<String> invalidSettingsStrings = new Vector<String>();
        
		// Checks the host string and stores it back, so a check failure stops configuration as an
		// InvalidSettingsException.
		m_hostname=MAEFileUtils.checkFromHostString(m_hostname,logger);

        int inport=0;
		// Checks that port 0 has a column of an allowed model type and returns the column name to
		// use, which becomes m_modelColumnName.
		m_modelColumnName=validateSpecs(inSpecs[inport],m_modelColumnName,m_allowedInputTypes);

		boolean hasNumericalCol=false;
		// Port 1 needs at least one int- or double-compatible column; the scan stops at the first
		// one found.
		for(int i=0; i < inSpecs[1].getNumColumns();i++){
			DataType dt = inSpecs[1].getColumnSpec(i).getType();
			if(dt.isCompatible(IntValue.class) || dt.isCompatible(DoubleValue.class)){
				hasNumericalCol = true;
				break;
			}
		}
		if(!hasNumericalCol){
			invalidSettingsStrings.add("Input table at inport 1 does not contain any numerical columns");
		}
		// Collected messages are joined with ' and ', for example 'A and B' for two messages.
		if(!invalidSettingsStrings.isEmpty()) {
            String invString = "";
            java.util.Enumeration en=invalidSettingsStrings.elements();
            while(en.hasMoreElements()) {
                String iS = (String)en.nextElement();
                if(en.hasMoreElements()) {
                    invString += iS+" and ";
                }
                else {
                    invString += iS;
                }
            }
			throw new InvalidSettingsException(invString);
		} else {
			// No output spec is returned, because the prediction columns depend on the models,
			// which are only known during execute.
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// 'column_name' holds the model column; the plugin bundle version is also saved so that
		// later loads can log a version difference.
		settings.addString("column_name", m_modelColumnName);
		settings.addString(CFG_TITLE_COLUMN_NAME,m_titleColumnName);
		settings.addBoolean(CFG_INCLUDE_INPUT,m_includeInput);
		settings.addString(CFG_Y_COLUMN, m_yColumn);
		settings.addString("hostname",m_hostname);
        settings.addString("draralin_plugin_version",DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

        String loadedVersionString="";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        }
        catch(Exception ex) {
        }
		try{
            String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            // Version checks only log; an absent saved version is treated as a node from an older
            // release, and any failure here is ignored.
            if(loadedVersionString==null ||loadedVersionString.toString().trim().length()==0) {
                logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
            }
            else {
                if(!currentVersionString.equals(loadedVersionString)) {
                    logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");

                }
            }
        }
        catch(Exception ex) {
        }
        
        //set m_modelColumnName equal to the value passed in for column_name
        try {
        	m_modelColumnName = settings.getString("column_name");
        }
        catch(Exception ex) {
        }
        
        // include_input and hostname are required; a missing key throws InvalidSettingsException.
        m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
        try{
        	m_yColumn = settings.getString(CFG_Y_COLUMN);
        }
        catch(Exception ex) {
        }
        try{
        	m_titleColumnName = settings.getString(CFG_TITLE_COLUMN_NAME);
        }
        catch(Exception ex) {
        }
        m_hostname = settings.getString("hostname");
		// A host string that fails the check is logged as a warning instead of failing the load.
		try{
			m_hostname=MAEFileUtils.checkFromHostString(m_hostname,logger);
		}
		catch(Exception hex) {
			logger.warn(hex.getMessage());
		}
        // Restores view text for view 0 only, then the status flags; the first missing key ends
        // this block silently and leaves the later fields unchanged.
        try{
            for(int viewNum=0;viewNum<1;viewNum++) {
                viewText[viewNum]   = settings.getString("view_"+viewNum);
                beforeViewText[viewNum]   = settings.getString("bview_"+viewNum);
                afterViewText[viewNum]   = settings.getString("aview_"+viewNum);
                viewTextIsHTML[viewNum] = settings.getBoolean("hview_"+viewNum);
            }
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
	        m_isCanceled = settings.getBoolean("iscanceled_setting");
	        m_isComplete = settings.getBoolean("iscomplete_setting");
	        m_isError = settings.getBoolean("iserror_setting");
        }
        catch(InvalidSettingsException ise) {
        }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Mirrors loadValidatedSettingsFrom without storing anything: only include_input and
		// hostname can make validation fail.
		String loadedVersionString="";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        }
        catch(Exception ex) {
        }
		try{
            String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if(loadedVersionString==null ||loadedVersionString.toString().trim().length()==0) {
                logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
            }
            else {
                if(!currentVersionString.equals(loadedVersionString)) {
                    logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
                }
            }
        }
        catch(Exception ex) {
        }
        
		try{
			settings.getString("column_name");
		}
        catch(Exception ex) {
        }
		settings.getBoolean(CFG_INCLUDE_INPUT);
		try{
			settings.getString(CFG_Y_COLUMN);
		}
        catch(Exception ex) {
        }
		try{
			settings.getString(CFG_TITLE_COLUMN_NAME);
		}
        catch(Exception ex) {
        }
		settings.getString("hostname");
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	try{
	        File f = new File(nodeInternDir, "internalData.xml");
			// Nothing is loaded when no internals file was saved, for example for a node that was
			// never executed, and the current fields are kept.
			if (f.exists()) {//need to make sure we only load in if we have already processed data
	            FileInputStream fis = new FileInputStream(f);
	            NodeSettingsRO config = NodeSettings.loadFromXML(fis);
	            fis.close();
	            m_status = config.getString("status_setting");
	            m_isRunning = config.getBoolean("isrunning_setting");
	            m_isCanceled = config.getBoolean("iscanceled_setting");
	            m_isComplete = config.getBoolean("iscomplete_setting");
	            m_isError = config.getBoolean("iserror_setting");

				for(int viewNum=0;viewNum<2;viewNum++) {
					Config subConfig=config.getConfig("view_"+viewNum);
					viewText[viewNum] = subConfig.getString("view");
					beforeViewText[viewNum] = subConfig.getString("bview");
					afterViewText[viewNum] = subConfig.getString("aview");
					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				}
	        }
		} catch(InvalidSettingsException e) {
			// Settings errors are rethrown as IOException with the original as cause, since that
			// is what the method may throw.
			IOException ioe=new IOException(e.getMessage());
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
    // Writes the status flags and, for each of the two views, a sub-config with view text, HTML
    // flag and before/after text to internalData.xml, with null text saved as empty strings.
    Config config = new NodeSettings("PLSModelPrediction_internal");
	config.addString("status_setting", m_status);
	config.addBoolean("isrunning_setting", m_isRunning);
    config.addBoolean("iscanceled_setting", m_isCanceled);
    config.addBoolean("iscomplete_setting", m_isComplete);
    config.addBoolean("iserror_setting", m_isError);
	for(int viewNum=0;viewNum<2;viewNum++) {
        Config subConfig=config.addConfig("view_"+viewNum);
        if(viewText[viewNum]!=null) {
            // Form-feed characters are removed from the stored view text, because XML 1.0 does not
            // allow that control character.
            viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf((char)12),"");
            subConfig.addString("view", viewText[viewNum]);
        }
        else {
            subConfig.addString("view", "");
        }
        subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
        if(beforeViewText[viewNum]!=null) {
            subConfig.addString("bview", beforeViewText[viewNum]);
        }
        else {
            subConfig.addString("bview", "");
        }
        if(afterViewText[viewNum]!=null) {
            subConfig.addString("aview", afterViewText[viewNum]);
        }
        else {
            subConfig.addString("aview", "");
        }
	}

    File f = new File(nodeInternDir, "internalData.xml");
    FileOutputStream fos = new FileOutputStream(f);
    config.saveToXML(fos);
  }

    /**
     * Get a list of the columns from the input table to write: the title column
     * first, followed by the x and y variable columns. m_x_cols and m_y_col are
     * renumbered to the positions in the written file.
     * 
     * @param tot_cols Total number of columns in input table
     * @param titleColInd Index of the title column
     * @return List of columns to write
     */

    private Vector<Integer> getColumnsToWrite(int tot_cols, int titleColInd){
    	
    	// buff_x and buff_y hold working copies, so that the comparisons below always use the
    	// original one-based indices in m_x_cols and m_y_col.
    	Vector<Integer> buff_x = new Vector<Integer>();
    	for(int i = 0; i < m_x_cols.size(); i++){
    		buff_x.add(m_x_cols.get(i));
    	}
    	int buff_y = m_y_col;
    	
    	Vector<Integer> cols = new Vector<Integer>();
    	// The title column is always written first, so every later position is shifted by one.
    	cols.add(titleColInd);
    	for(int i = 0; i < tot_cols; i++){
        	int val = i+1;
    		// A column that is not an X or y column is left out, and every selected index after it
    		// drops by one. With five columns, X at 3 and 5 and y at 4, skipping columns 1 and 2
    		// gives X positions 1 and 3, y position 2 and written columns [title,2,3,4].
    		if(m_x_cols.indexOf(val) < 0 && val != m_y_col){ //column not written: shift the later indices down
    			if(m_y_col > val){
    				buff_y--;
    			}
    			for(int j = 0; j < m_x_cols.size(); j++){
    				int x = m_x_cols.get(j);
    				if(x > val){
    					int x2 = buff_x.get(j);
    					buff_x.remove(j);
    					buff_x.add(j, x2-1);
    				}
    			}
    		} else {
    			cols.add(i);
    		}
    	}
		// Each X position gets 1 added for the leading title column, so the example ends with
		// m_x_cols [2,4].
		m_x_cols.removeAllElements();;
		for(int i = 0; i < buff_x.size(); i++){
			m_x_cols.add(buff_x.get(i)+1);
		}
		
		// m_y_col takes the renumbered value, in the example 2.
		if(m_y_col != -1){
			m_y_col = buff_y;
		}
		
		return cols;
	}
}
