/*
 * Turns a square numeric KNIME table into a single matrix cell. It writes the rows to a temporary
 * CSV file, runs an external converter on that file and wraps the converter's output in a
 * CanvasMatrixCell. execute drives the whole path: it checks the environment and the table shape,
 * writes the CSV, starts the converter on one thread and a view-updating monitor on another, joins
 * both, then reads the result either into memory or as a file reference. Process handles, streams
 * and view text live in small arrays shared with MAEFileUtils helpers and both threads, so
 * clearProc, reloadProc and the views see the same state. Settings keep the title source, save
 * mode and target directory, and internals keep the status flags and view text.
 */
package com.draralin.knime.node.tabletomatrix;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Vector;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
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
import org.knime.core.data.StringValue;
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
 *
 * This class converts a KNIME table into a Canvas matrix cell
 *
 */
public class TableToMatrixNodeModel extends SchroNodeModel {
	/**
	 * Holds this model so the anonymous Thread subclasses in execute can pass the model itself,
	 * since inside them this refers to the thread. It is set at the end of the constructor.
	 */
	TableToMatrixNodeModel thisObj = null;
	static String nodeName="TableToMatrix";
	/**
	 * Formats the current time for log lines with an explicit pattern. If building or applying the
	 * pattern throws, it falls back to the locale's short-date, long-time format.
	 */
	static String getDateString() {
		try {
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(java.util.Calendar.getInstance().getTime());
		} catch (Exception ex) {
		}
		return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.LONG).format(java.util.Calendar.getInstance().getTime());
	}
	/**
	 * Process slot for the single external command. The exec thread stores the started process
	 * here so clearProc, reloadProc and the view monitor can reach it while it runs.
	 */
	Process[] procs = new Process[1];
	/**
	 * One-element arrays act as mutable flags shared with helpers and anonymous threads. On
	 * Windows they choose how the command is wrapped. All three start false, so the default
	 * run.bat branch is taken.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	/**
	 * Per-view configuration arrays, sized in the constructor for one view and zero add-to-view
	 * entries. execute resets and fills them before each run.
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
	 * Delegates to MAEFileUtils with the view and process stream arrays and the given process
	 * index. Views are notified only when the helper reports that something changed.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText,
				addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, execISout, execISerr, logger, procNum); 
		if (shouldNotify)
			notifyViews(this);
	}
	/**
	 * Reloads the view streams of the given process.
	 * @param procNum
	 */
	public void reloadProc(int procNum) {
		// Hands every view array plus procs to the helper so it can reopen the streams for process
		// procNum. No view notification is sent here.
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream,
				addToViewStream, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
				execISout, execISerr, 
				procs, procNum);
	}

	/**
	 * Settings key for the title source, which is either the literal RowID or the name of the
	 * column whose values label each CSV row.
	 */
	static String CFG_TITLE_SOURCE="title_source";
	String m_titleSource;
	
	/**
	 * Settings key for whether the matrix cell references a file instead of holding the bytes.
	 * execute can still force file storage for very large output.
	 */
	static String CFG_SAVE_TO_FILE="save_to_file";
	boolean m_saveToFile;
	
	/**
	 * Settings key for the directory that receives copied matrix files in file mode.
	 */
	static String CFG_NEW_DIRECTORY="new_directory";
	String m_newDirectory;
	
    public static NodeLogger logger =
        NodeLogger.getLogger(TableToMatrixNodeModel.class);	
    /**
     * State for the single view: whether its text is logged on error, whether it is HTML, and the
     * text placed before, in and after it.
     */
    public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;
	
	/**
	 * Wall-clock milliseconds at which execute last finished successfully. It stays zero until
	 * then.
	 */
	public long m_endOfExecutionTime;
	/**
	 * Streams for view files and process output, opened and closed through MAEFileUtils helpers.
	 * execute nulls the view-file slots before each run.
	 */
	public java.io.InputStream[] viewFilesIS;
	public java.io.InputStream[] viewFilesIS2;
	public java.io.InputStream[] addToViewFilesIS;
	public java.io.InputStream[] addToViewFilesIS2;
    public java.io.InputStream[] execISout;
    public java.io.InputStream[] execISerr;
    
	/**
	 * Slot for the view monitor thread. The array itself is also handed to the monitor helper,
	 * which is why execute checks the slot for null before joining it.
	 */
	Thread[] m_thread;
    
	/**
	 * Process slot handed to the monitor helper. The exec thread sets it once the process
	 * finishes, and execute clears it before starting the monitor and again after both threads
	 * join.
	 */
	public Process[] m_procArr;
	
	/**
	 * Constructor for the node model.
	 */
	protected TableToMatrixNodeModel() {
		// The counts match the one input table execute reads and the one output table it returns.
		super(1, 1);
		// initialize any vars for the popup viewer
		useWinSh[0] = false;
		useWinNothing[0] = false;
		executableHasViewThatReadsFromStream[0] = true;
		// One view and zero add-to-view entries, so every loop over the add-to-view arrays in
		// execute runs zero times.
		viewStreamFromExec = new int[1];
		addToViewStreamFromExec = new int[0];
		viewStream = new int[1];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[1];
		addToViewIsStream = new boolean[0];
		viewFiles = new File[1];
		addToViewFiles = new File[0];		
		
		// A single space is not RowID, so unless a column has exactly that name, execute falls
		// back to picking the first plain string column.
		m_titleSource = " ";
		m_saveToFile = false;
		// get the temp dir
		m_newDirectory = "";
		// The default target directory is a Canvas_Matrices subfolder of the preference temp dir.
		// If that temp dir does not exist, the default stays empty.
		String temp = "";
		if (new File(temp = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir")).exists()) {
			m_newDirectory = temp + System.getProperty("file.separator") + "Canvas_Matrices";
		}
		
		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		m_endOfExecutionTime = 0;
		for (int viewIdx=0; viewIdx<1; viewIdx++) {
			beforeViewText[viewIdx] = "";
			viewText[viewIdx] = "";
			afterViewText[viewIdx] = "";
			viewShouldLogOnError[viewIdx] = false;
			viewTextIsHTML[viewIdx] = false;
		}
		// The stream arrays mirror the view counts: one view slot, one slot each for exec stdout
		// and stderr, and zero add-to-view slots.
		viewFilesIS = new java.io.InputStream[1];
		viewFilesIS2 = new java.io.InputStream[1];
		addToViewFilesIS = new java.io.InputStream[0];
		addToViewFilesIS2 = new java.io.InputStream[0];
		execISout = new java.io.InputStream[1];
		execISerr = new java.io.InputStream[1];
		m_thread = new Thread[1];
		m_thread[0] = null;
		m_procArr = new Process[1];
		m_procArr[0] = null;
		
		thisObj = this;
		
	}
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		HashMap[] smilesColToMolCol = new HashMap[1];
		for (int mapIdx=0; mapIdx<1; mapIdx++) {
			smilesColToMolCol[mapIdx] = new HashMap();
		}
		String newline = MAEFileUtils.newline;
		// remove all pending jobs
		allJobIdsToWaitFor.removeAllElements();
		// Every temporary file is registered here so the cleanup paths can delete them together
		// when the delete.temp preference is set. Readers are collected the same way.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();
		// Fails before any file is written if the plugin reports no license.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}
		String draralinEnv = "";
		// The temp dir must already exist as a directory. The CSV input, the converter output and
		// any shell script all go there, and it is passed as the process directory.
		String tmpDirPath = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirFile = new File(tmpDirPath);
		if ((!tmpDirFile.exists()) || (!tmpDirFile.isDirectory())) {
			throw new Exception("Temporary Directory '"+tmpDirPath+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		// Clears the view text left over from a previous run.
		for (int viewIdx=0; viewIdx<1; viewIdx++) {
			beforeViewText[viewIdx] = "";
			viewText[viewIdx] = "";
			afterViewText[viewIdx] = "";
			viewTextIsHTML[viewIdx] = false;
		}
		// The DRARALIN environment variable gives the root that holds the converter. When it is
		// unset, the node switches to error status and notifies the views before throwing.
		if ((draralinEnv = MAEFileUtils.getenv("DRARALIN"))==null) {
			FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw e;
		}
		final String draralinDir = draralinEnv + MAEFileUtils.separator;
			// A random int in each temp name keeps separate runs apart. Both names are relative
			// because the command is started with the temp dir as its directory.
			String tmpOutFileName="TableToMatrix_"+(new Random().nextInt())+"_out.mat";
		allTempFiles.add(new File(tmpDirFile + MAEFileUtils.separator + tmpOutFileName));
			String tmpInFileName="TableToMatrix_"+(new Random().nextInt())+"_in.csv";
		File tmpInFile = new File(tmpDirFile + MAEFileUtils.separator + tmpInFileName);
		// The writer is closed in the finally below, whether the CSV pass succeeds or throws.
		final FileWriter tmpInWriter;
		allTempFiles.add(tmpInFile);
		tmpInWriter = new FileWriter(tmpInFile);
		try {
			// find the title column and write the input CSV
		boolean hasName = false;
		boolean first;
		first = true;

			// for rowname
			DataColumnSpec columnToUseForTitle = null;
			// Title choice goes in this order: RowID uses the row keys, then an exact column-name
			// match is tried. Failing that, the first string-compatible column that is not
			// SmilesValue, SdfValue, PdbValue or MaestroValue is used. If none qualifies, the row
			// keys are used.
			boolean useRowID = false;
			int numberOfValColumns = 0;
			if (m_titleSource!=null && m_titleSource.equals("RowID")) {
				useRowID = true;
			} else if ((columnToUseForTitle = inData[0].getDataTableSpec().getColumnSpec(m_titleSource))==null) {
				java.util.Iterator<DataColumnSpec> colIt = inData[0].getDataTableSpec().iterator();
				while (colIt.hasNext()) {
					DataColumnSpec dcs = colIt.next();
					if (dcs.getType().isCompatible(DoubleValue.class) || dcs.getType().isCompatible(IntValue.class)) {
						numberOfValColumns++;
					} else if (columnToUseForTitle==null && dcs.getType().isCompatible(StringValue.class) && (!dcs.getType().isCompatible(SmilesValue.class)) && (!dcs.getType().isCompatible(SdfValue.class)) && (!dcs.getType().isCompatible(PdbValue.class)) && (!dcs.getType().isCompatible(MaestroValue.class))) {
						columnToUseForTitle = dcs;
					}
				} // while colIt.hasNext()
				if (columnToUseForTitle == null) {
					useRowID = true;
				}
			}
			// do another search to find columnNumToUseForTitle if title column was defined in the dialog
			int columnNumToUseForTitle = -1;
			if (columnToUseForTitle != null) {
				for (int colIdx=0; colIdx<inData[0].getDataTableSpec().getNumColumns(); colIdx++) {
					DataColumnSpec dcs = inData[0].getDataTableSpec().getColumnSpec(colIdx);
					if (dcs.equals(columnToUseForTitle)) {
						columnNumToUseForTitle = colIdx;
						break;
					} // compare colSpecs
				}
			} // if colToUseFortitle is not null
			// if numberOfValColumns==0, then search for colCount
			if (numberOfValColumns==0) {
				java.util.Iterator<DataColumnSpec> colIt = inData[0].getDataTableSpec().iterator();
				while (colIt.hasNext()) {
					DataColumnSpec dcs = colIt.next();
					if (dcs.getType().isCompatible(DoubleValue.class) || dcs.getType().isCompatible(IntValue.class)) {
						numberOfValColumns++; 
					}
				}
			}
			// The matrix must be square. For example, 3 rows with 3 numeric columns passes, while
			// 3 rows with 4 numeric columns fails with this text as both a warning and an
			// exception.
			if (numberOfValColumns!=inData[0].getRowCount()) {
    			setWarningMessage("Number of rows="+inData[0].getRowCount()+" should equal the number of numerical columns="+ numberOfValColumns+" in the input");
				throw new Exception("Number of rows="+inData[0].getRowCount()+" should equal the number of numerical columns="+ numberOfValColumns+" in the input");
			}
			// Writes one CSV line per row: the title, quoted with any inner quotes doubled, then
			// the numeric values in column order. A row key Row0 with values 1.0 and 2.5 becomes
			// "Row0",1.0,2.5. Numeric compatibility is tested per cell, not per column.
			java.util.Iterator<DataRow> rowIterator = inData[0].iterator();
			int rowNum = 0;
			while (rowIterator.hasNext()) {
				DataRow row = rowIterator.next();
				DataCell dc;
				if (useRowID) {
					tmpInWriter.write("\"" + row.getKey().toString().replace("\"", "\"\"") + "\",");
					rowNum++;
				} else {
					dc = row.getCell(columnNumToUseForTitle);
					tmpInWriter.write("\"" + dc.toString().replace("\"", "\"\"") + "\",");
				} // title source
				// first is reset for each row so that the first value on every line is written
				// without a leading comma.
				first = true;
				for (int cell=0; cell<row.getNumCells(); cell++) {
					dc = row.getCell(cell);
					if (dc.getType().isCompatible(DoubleValue.class) || dc.getType().isCompatible(IntValue.class)) {
						String valueStr = dc.toString();
						if (first) {
							tmpInWriter.write(valueStr);
							first = false;
						} else {
							tmpInWriter.write("," + valueStr);
						}
					} // double or int
				}	// for cell in row
				tmpInWriter.write(newline);
			} // for rowIterator.hasNext()
		} finally {
			tmpInWriter.close();
		}
		final File tmpDir = tmpDirFile;
		// Error-tracking flags for the single command line. hasAllErrors starts true and is
		// cleared once a row is added without a line error.
		String[] cmdlines = new String[1];
		boolean[] hasErrors = new boolean[1];
		boolean[] hasAllErrors = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];
		for (int lineIdx = 0; lineIdx < 1; lineIdx++) {
			hasErrors[lineIdx] = false;
			hasAllErrors[lineIdx] = true;
			hasErrorsForLine[lineIdx] = false;
		}
		// save the execution context in case of cancellation
		m_exec = exec;

		// Drops process handles from a previous run before the new one starts.
		for (int procIdx=0; procIdx<procs.length; procIdx++) {
			procs[procIdx] = null;
			
		}
		for (int viewIdx=0; viewIdx<1; viewIdx++) {
			viewStreamFromExec[viewIdx] = 0;
			viewStream[viewIdx] = 0;
			viewIsStream[viewIdx] = false;
			viewFiles[viewIdx] = null;
		}
		for (int addToViewIdx=0; addToViewIdx<0; addToViewIdx++) {
			addToViewStreamFromExec[addToViewIdx] = 0;
			addToViewStream[addToViewIdx] = 0;
			addToViewStreamViewNumber[addToViewIdx] = 0;
			addToViewFiles[addToViewIdx] = null;
			addToViewIsStream[addToViewIdx] = false;			
		}
		// The converter receives relative input and output names, which work because the temp dir
		// is passed as the process directory.
		cmdlines[0] = draralinDir + "utilities" + MAEFileUtils.separator + "canvasCSV2PW -rowNames    ";
		cmdlines[0] += " -i "+tmpInFileName;
		cmdlines[0] += " -o "+tmpOutFileName;
		
		
		
		
		final BufferedDataTable[] finalInData = inData;
		// IOExceptions from the worker thread are parked here and rethrown on the calling thread
		// after the join.
		final IOException[] execError = new IOException[1];
		// Runs the converter and blocks until it exits. It stores the process in procs as soon as
		// it starts, so the views and cancellation can reach it.
		final Thread execThread = new Thread() {
			public void run() {
				try {
					int m_rowNumber=1;
					Process proc = null; // reset the job number
					long prevTime = System.currentTimeMillis();
					logger.info(getDateString()+": "+"Running cmdline[0]='="+cmdlines[0]+"'"); 
					String[] execArr = new String[] {cmdlines[0]};
					// On Windows the command is rewrapped according to the flags. The options are
					// winrun.bat after stripping everything up to run, the command unchanged, a
					// temporary sh script holding the converted command, or by default run.bat
					// around the converted command.
					if (MAEFileUtils.isWindows) {
						if (useWinRun[0]) {
							// Keeps only the text after the first occurrence of run plus a space.
							// For example, foo run bar becomes bar.
							if (execArr[execArr.length-1].indexOf("run ")>=0) {
								execArr[execArr.length-1] = execArr[execArr.length-1].substring(execArr[execArr.length-1].indexOf("run ") + 4);
							}
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
							execArr = new String[] { "'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat'"+" "+execArr[execArr.length-1] };
						} else if (useWinNothing[0]) {
							execArr[execArr.length-1] = execArr[execArr.length-1];
							execArr = new String[] { execArr[execArr.length-1] };
						} else if (useWinSh[0]) {
							// The script is registered as a temp file so that the delete.temp
							// cleanup removes it too.
							File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
							allTempFiles.add(inFile);
							FileWriter fw = new FileWriter(inFile);
							fw.write(MAEFileUtils.convertFileName(execArr[execArr.length-1]));
							fw.close();
							execArr[execArr.length-1] = "sh \""+ inFile.getAbsolutePath() + "\"";
						} else {
							execArr[execArr.length-1] = MAEFileUtils.convertFileName(execArr[execArr.length-1]);
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
							execArr = new String[] { "'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat'"+" "+execArr[execArr.length-1] };
						}
						logger.info("WINDOWS: '"+execArr[execArr.length-1]+"'");
					}
					// Every branch above leaves a one-element array, which goes to the
					// single-string MAEFileUtils exec.
					if (execArr.length==1) {
						proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
					} else {
						proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
					}
					procs[0] = proc;
					proc.waitFor();
					// A canceled run returns without publishing the process to m_procArr.
					if (m_isCanceled){
						return;
					}
					logger.info("Completed time "+((System.currentTimeMillis() - prevTime) / 1000.0)+" seconds");
					// The finished process is published in m_procArr, the array the monitor helper
					// receives.
					m_procArr[0] = proc;	
				}  catch (java.io.IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					// An interrupt is only printed, so execute goes on to its output checks.
					ie.printStackTrace();
				}
			}
		};
		// SET THE PUBLIC PROCS AND MANAGE THE VIEW
		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;
		
		for (int idx=0; idx<1; idx++) {
			viewText[idx] = "";
		}	

		for (int idx=0; idx<1; idx++) {
			viewFilesIS[idx] = null;
			viewFilesIS2[idx] = null;
		}
		for (int idx=0; idx<0; idx++) {
			addToViewFilesIS[idx] = null;
			addToViewFilesIS2[idx] = null;
		}
		// Status is set to running and the views are notified before either thread starts.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);
			
		execThread.start();
		// m_stopThread is cleared before the monitor starts, and the same array is handed to the
		// monitor helper.
		m_stopThread[0] = false;
		// The monitor waits on execThread and feeds process output into the view arrays. It
		// receives thisObj because this inside the anonymous thread would be the thread itself.
		m_thread[0] = new Thread() {
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread,
						viewIsStream, viewStream, viewFilesIS, viewFilesIS2,
						viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs,
						addToViewFiles, addToViewFilesIS, addToViewFilesIS2,
						addToViewIsStream, addToViewStream, addToViewStreamViewNumber,
						execISout, execISerr,
						executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText,
						logger, thisObj, m_stopThread, m_thread, tmpDir);
			}
		};
		m_procArr[0] = null;
		m_thread[0].start();

		// join the thread
		try {
			// Any throwable from this join is ignored. Failures inside the thread reach this
			// method only through execError.
			execThread.join();
		} catch (Throwable t) {
			
		}
		// Checked for null because the slot array is shared with the monitor helper.
		if (m_thread[0]!=null)
			m_thread[0].join();
		m_thread[0] = null;
	    // check and update views if necessary
		m_procArr[0] = null;
		// A final view update, made after both threads have finished.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream,
				viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML,
				viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr, procs);
		// throw cancelled exception
	    if (m_isCanceled) {
	    	// try to clean up
	    	MAEFileUtils.clearReaders(allTempReaders);
	    	// Cancel path: streams are closed, temp files are removed only if delete.temp is set,
	    	// and beforeCanceledException runs before the throw.
	    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
	    	if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
	    		MAEFileUtils.clearFiles(allTempFiles);
	    	}
			beforeCanceledException();
	    	throw new Exception("Canceled");
	    }
		// A launch or I/O failure in the worker is raised here, after cleanup and after the status
		// is set to error.
		if (execError[0] != null) {
			releaseTempResources(allTempReaders, allTempFiles);
			setStatus(Status.ERROR);
			throw execError[0];
		}
		boolean readyForData = true;
		// create data columns 
		final boolean[] redoDataTableSpec = new boolean[1];
		final BufferedDataTable[] outputBT = new BufferedDataTable[1];
		// One output table with exactly one column, CanvasMatrix, typed for CanvasMatrixCell.
		// configure declares the same spec.
		final Vector[] dataColumnSpecCreators = new Vector[1];
		for (int idx=0; idx<1; idx++) {
			dataColumnSpecCreators[idx] = new Vector<DataColumnSpecCreator>();
		}
	    DataColumnSpecCreator dcsc = null;
	    // single output column holding the matrix
	    dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CanvasMatrix", DataType.getType(CanvasMatrixCell.class)));
		final BufferedDataContainer[] dataContainers = new BufferedDataContainer[1];
	    final DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		// The helper receives the creators and exec to set up dataContainers and allColumnSpecs.
		// The row loop and populateOutputDataTables both use them.
		MAEFileUtils.populateDataContainers(dataContainers, allColumnSpecs, dataColumnSpecCreators, exec);
		int rowID = 0;
		int colID = 0;
		long prevTimeOutput = System.currentTimeMillis();
		logger.info("Preparing output");
		BufferedInputStream bis = null;
		int fileLength = 0;
		File outFile;
			outFile = new File(tmpDir + MAEFileUtils.separator + tmpOutFileName);
		// A missing output file means the converter produced nothing. The status switches to
		// error, the monitor is allowed to finish, and the view text is logged before the throw.
		if (!outFile.exists()) {
			com.draralin.knime.util.JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if ((m_thread[0] != null) && m_thread[0].isAlive())
				m_thread[0].join();
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Output file '"+tmpOutFileName+"' not found");
		}
		// This stream is read only in memory mode. In file mode it is simply closed.
		bis = new BufferedInputStream(new FileInputStream(outFile));
		// The file size is narrowed from long to int; it is used only when the file fits in an int.
		fileLength = (int)outFile.length();

		// a size that does not fit in an int forces storage as a file
		boolean saveToFile = m_saveToFile;
		// Output longer than Integer.MAX_VALUE bytes cannot fit in a Java byte array, so file mode
		// is forced for this run only. The saved setting is left unchanged.
		if (outFile.length() > Integer.MAX_VALUE && (!m_saveToFile)) {
			logger.warn("Generated binary file exceeds size for memory storage and will be stored as a file.");
			saveToFile = true;
		}
		
		// Fallback target directory, used when the configured directory cannot be created.
		String newDirectory = tmpDirPath + System.getProperty("file.separator") + "Canvas_Matrices";
		boolean m_inTemp = false;
		String matrixFile = "";
		if (saveToFile) {		
			// A missing configured directory is created with mkdir, which makes only the last path
			// level. If that fails, the fallback is created with mkdirs and used instead.
			if (!(new File(m_newDirectory).exists())) {
				logger.info("Creating new directory '"+m_newDirectory +"'");
				boolean success = (new File(m_newDirectory)).mkdir();
				if (!success) {
					logger.warn("Could not create new directory '"+m_newDirectory+"', the files will be stored in the default directory '"+newDirectory+"'");
					(new File(newDirectory)).mkdirs();
				} else {
					newDirectory = m_newDirectory;
				}
			} else {
				newDirectory = m_newDirectory;
			}
			// Stripping one trailing separator keeps the joined path to a single separator. For
			// example, /data/mats/ plus out.mat gives /data/mats/out.mat.
			if (newDirectory.endsWith(System.getProperty("file.separator"))) {
				newDirectory = newDirectory.substring(0, newDirectory.length() - 1);
			}
			matrixFile = newDirectory + System.getProperty("file.separator") + outFile.getName();
			// When the target is the temp dir itself, no copy is made, and m_inTemp records that
			// the cell points at the temp output file.
			if (!(new File(newDirectory).getAbsolutePath().equals(tmpDir.getAbsolutePath()))) {
				InputStream in = new FileInputStream(outFile);
				OutputStream out = null;
				try {
				out = new FileOutputStream(matrixFile);
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// Copies in 1024-byte chunks. read returns -1 at end of file, which ends the loop.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				} finally {
				in.close();
				if (out != null)
					out.close();
				}
				// Copy success is judged only by the target file existing afterwards.
				if (!(new File(matrixFile).exists())) {		
					// Before throwing, the reader stream is closed, temp resources are released
					// and the status is set to error.
					logger.error("Cannot copy output file to directory '"+newDirectory + "'");
					bis.close();
					releaseTempResources(allTempReaders, allTempFiles);
					setStatus(Status.ERROR);
					beforeCanceledException();
					throw new Exception("Cannot copy output file to directory '"+newDirectory + "'");
				} 
			} else {
				m_inTemp = true;
			}
		}
		// In memory mode the buffer is sized from fileLength, which is exact there because larger
		// files already forced file mode.
		byte[] matrixBytes = null;
		int lengthOfData = 0;
		int avail;
		boolean continueToNextRow = readyForData;
		boolean anyOutput = false;
		rowID = 0;
		colID = 0;
		RowIterator keyRowIterator = null;
		// Row keys are Row plus a counter, skipping any key already used in this run. With a fresh
		// set, the single row gets Row0.
		HashSet<String> allRowKeys=new HashSet<String>();
		if (finalInData.length>0) {
			keyRowIterator = finalInData[0].iterator();
		}
		// The body runs once, because continueToNextRow is set false at its end. At most one
		// matrix row is produced.
		while (continueToNextRow) {
			hasErrorsForLine[0] = false;
			DataRow keyDataRow = null;
			if (keyRowIterator!=null && keyRowIterator.hasNext()) {
				keyDataRow = keyRowIterator.next();
			}
			RowKey rk = null;
			// resolve non-unique keys
			for (rk = new RowKey("Row"+rowID); allRowKeys.contains(rk.toString()); rk = new RowKey("Row"+rowID)) {
				rowID++;
			}
			allRowKeys.add(rk.toString());
			Vector allDataCells = new Vector();
			DataCell dc;
			// Memory mode reads the whole output file into one array, looping until available()
			// reports zero. A 4096-byte file gives a 4096-byte array and lengthOfData 4096. An
			// empty file clears continueToNextRow, so no row is added.
			if (!saveToFile) {
				if (bis.available() > 0) {
					lengthOfData = 0;
					avail = 0;
					matrixBytes = new byte[fileLength];
					while ((avail = bis.available()) > 0) {
						lengthOfData += bis.read(matrixBytes, lengthOfData, avail);
					}
					logger.info("lengthOfData_0_"+1+"="+lengthOfData+" fileLength_0_"+1+"="+fileLength);
				} else {
					continueToNextRow = false;
				}
			}
			// File mode stores matrixFile, which is the copied path or, when the target is the
			// temp dir, the temp output path itself.
			dc = null;
			DataColumnSpec dcs = null;
			if (!saveToFile) {
				dc = new CanvasMatrixCell(matrixBytes);
			} else {
				dc = new CanvasMatrixCell(matrixFile);
			}
			allDataCells.add(dc);
			
			// test for cancellation
			boolean cancelRequested = false;
			// Cancellation is checked once the cell is built. A cancel closes the stream, marks
			// the model canceled, releases temp resources and throws.
			try {
				exec.checkCanceled();
			} catch (CanceledExecutionException cee) {
				cancelRequested = true;
			}
			if (cancelRequested) {
			  bis.close();
			  m_isRunning = false;
			  m_status = "Canceled";
			  m_isCanceled = true;
			  notifyViews(this);
			  releaseTempResources(allTempReaders, allTempFiles);
			  beforeCanceledException();
			  throw new Exception("Canceled");
			}
			
			// add initialized data cell to container
			if (continueToNextRow){
				// A row is added only when data was read or in file mode, and anyOutput records
				// that it happened.
				anyOutput = true;
				DataCell[] rowCells = new DataCell[allDataCells.size()];
				int dcIdx = 0;
				Enumeration en = allDataCells.elements();
				while (en.hasMoreElements()) {
					rowCells[dcIdx] = (DataCell)en.nextElement();
					dcIdx++;
				}
				DataRow row = new DefaultRow(rk, rowCells);
				dataContainers[0].addRowToTable(row);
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
			continueToNextRow = false;
		}
		bis.close();
		// Reached only in memory mode with an empty output file, since file mode always adds the
		// row.
		if (!anyOutput) {
			com.draralin.knime.util.JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if ((m_thread[0]!=null) && m_thread[0].isAlive())
				m_thread[0].join();
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			releaseTempResources(allTempReaders, allTempFiles);
			throw new Exception("Output files not found."); 
		}
		logger.info("Finished preparing output: time "+((System.currentTimeMillis() - prevTimeOutput) / 1000.0)+" seconds");
		
		// add the data-cell container to the output table
		MAEFileUtils.populateOutputDataTables(outputBT, dataContainers, redoDataTableSpec,
				allColumnSpecs, dataColumnSpecCreators, exec);
		
		// try to clean up
		MAEFileUtils.clearReaders(allTempReaders);
	    MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
	    // When the matrix lives in the temp dir, only the CSV is deleted, because the cell refers
	    // to the output file there. Otherwise every registered temp file goes: memory mode holds
	    // the bytes and file mode holds a copy.
	    if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
	    	if (!m_inTemp) {
	    		MAEFileUtils.clearFiles(allTempFiles);
	    	} else {
	    		if (tmpInFile.exists()) {
	    			tmpInFile.delete();
	    		}
	    	}
	    }		
		
		
		// Final status and end time are set only on this success path.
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
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
	}

	/**
	 * Shared cleanup for the error and cancel paths. It closes readers and all view and process
	 * streams, and deletes temp files only when the delete.temp preference is set.
	 */
	private void releaseTempResources(Vector<Reader> readers, Vector<File> files) {
		MAEFileUtils.clearReaders(readers);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			MAEFileUtils.clearFiles(files);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
	    // Problems are collected and joined with and into one InvalidSettingsException. The only
	    // check is for at least one double- or int-compatible column.
	    Vector<String> invalidSettingsStrings = new Vector<String>();
		// check for a numeric column
		boolean hasAnyNumberColumns = false;
		for (int i=0; i<inSpecs[0].getNumColumns(); i++) {
			DataType dt = inSpecs[0].getColumnSpec(i).getType();
			if (dt.isCompatible(DoubleValue.class) || dt.isCompatible(IntValue.class)) {
				hasAnyNumberColumns = true;
				break;
			}
		}
		if (!hasAnyNumberColumns) invalidSettingsStrings.add("Input needs a Matrix, which consists of a molecule or molecule name and numerical columns");
	
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i=0; i<1; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
	    DataColumnSpecCreator dcsc = null;
	    // single output column holding the matrix
	    if (inSpecs.length==0) {
	    	dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CanvasMatrix", DataType.getType(CanvasMatrixCell.class)));
	    	
	    } else {
	    	dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CanvasMatrix", DataType.getType(CanvasMatrixCell.class)));
	    }
	    		
		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			Enumeration en = invalidSettingsStrings.elements();
			while (en.hasMoreElements()) {
				String invalidSetting = (String)en.nextElement();
				if (en.hasMoreElements()) {
					invString += (invalidSetting+" and ");
				} else {
					invString += invalidSetting;
				}
			}
			throw new InvalidSettingsException(invString);
		} else {
			// Returns one spec for the single output table, built from the creators in order.
			DataTableSpec[] dts = new DataTableSpec[1];
			for (int i=0; i<1; i++) {
				if (dataColumnSpecCreators[i].size()>0) {
					DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
					int specIdx = 0;
					Enumeration en = dataColumnSpecCreators[i].elements();
					while (en.hasMoreElements()) {
						dcsc = (DataColumnSpecCreator)en.nextElement();
						allDataColumnSpecsForTable[specIdx] = dcsc.createSpec();  
						specIdx++;
					}
					dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
				}
			}
			return dts;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Also records the plugin bundle version, so that loading can log when a workflow was
		// saved under another version.
		settings.addString(CFG_TITLE_SOURCE, m_titleSource);
		settings.addBoolean(CFG_SAVE_TO_FILE, m_saveToFile);
		settings.addString(CFG_NEW_DIRECTORY, m_newDirectory);
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// A failed version read is swallowed. An empty or differing version is only logged, never
		// rejected.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception e) {
		}
		try {
			// log if a different plugin version
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString==null || loadedVersionString.toString().trim().length()==0) {
				logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception e) {
			
		}
		// Each setting is read in its own try, so a missing key keeps the current field value
		// instead of aborting the load.
		try {
			m_titleSource = settings.getString(CFG_TITLE_SOURCE);
		} catch (InvalidSettingsException e) {
			
		} try {
			m_saveToFile = settings.getBoolean(CFG_SAVE_TO_FILE);
		} catch (InvalidSettingsException e) {
			
		} try {
			m_newDirectory = settings.getString(CFG_NEW_DIRECTORY);
		} catch (InvalidSettingsException e) {
			
		}
		// View text and status flags share one try block. The first missing key stops the
		// remaining reads and leaves those fields as they were.
		try {
			// load the views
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
		} catch (InvalidSettingsException e) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Every read here is caught, so this method never rejects settings. It only logs version
		// differences.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception e) {
		}
		try {
			// log if a different plugin version
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString==null || loadedVersionString.toString().trim().length()==0) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception e) {
			
		}
		try {
			String m_titleSource = settings.getString(CFG_TITLE_SOURCE);
		} catch (InvalidSettingsException e) {
			
		} try {
			boolean m_saveToFile = settings.getBoolean(CFG_SAVE_TO_FILE);
		} catch (InvalidSettingsException e) {
			
		} try {
			String m_newDirectory = settings.getString(CFG_NEW_DIRECTORY);
		} catch (InvalidSettingsException e) {
			
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		try {
			// A missing internalData.xml leaves status and view text untouched. The keys mirror
			// those written by saveInternals.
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
				for (int viewNum=0; viewNum<1; viewNum++) {
					Config subConfig = config.getConfig("view_"+viewNum);
					viewText[viewNum] = subConfig.getString("view");
					beforeViewText[viewNum] = subConfig.getString("bview");
					afterViewText[viewNum] = subConfig.getString("aview");
					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				}
			}
		} catch (InvalidSettingsException e) {
			// Wraps a settings error as an IOException with the original kept as its cause,
			// matching the declared exceptions.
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
			final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		// Writes the status flags, then a view_N sub-config for each view holding its text, HTML
		// flag and before and after text. Null text is saved as empty.
		Config config = new NodeSettings("TableToMatrix_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		for (int viewNum=0; viewNum<1; viewNum++) {
			Config subConfig = config.addConfig("view_"+viewNum);
			if (viewText[viewNum]!=null) {
				// Removes char 12 from the view text. The stripped text also replaces the
				// in-memory viewText.
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf((char)12), "");
				subConfig.addString("view", viewText[viewNum]);
			} else {
				subConfig.addString("view", "");
			}
			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
			if (beforeViewText[viewNum]!=null) {
				subConfig.addString("bview", beforeViewText[viewNum]);
			} else {
				subConfig.addString("bview", "");
			}
			if (afterViewText[viewNum]!=null) {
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


}
