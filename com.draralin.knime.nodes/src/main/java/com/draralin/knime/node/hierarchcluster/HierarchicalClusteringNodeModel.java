/*
 * Runs hierarchical clustering on one input column. It writes the column to a temporary file, runs
 * an external canvasHC command line on it, and turns the CSV that command writes into a fixed
 * twelve-column output table. execute builds the command from the column type and the linkage and
 * stopping-rule settings. It runs the process on one thread while a second thread, through
 * MAEFileUtils, updates the node views, and then reads the CSV line by line. The status flags and
 * per-view text arrays are shared by execute, both threads and the views, and saveInternals and
 * loadInternals persist them to internalData.xml.
 */
package com.draralin.knime.node.hierarchcluster;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixCell;
import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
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
 * This is the model implementation of HierarchicalClustering.
 * Performs hierarchical clustering
 */
public class HierarchicalClusteringNodeModel extends SchroNodeModel {
    /**
     * Set to this at the end of the constructor so the anonymous Thread subclasses in execute can
     * reach the node's fields and hand the model to MAEFileUtils; inside those classes this names
     * the thread instead.
     */
    HierarchicalClusteringNodeModel thisObj = null;

	static String nodeName = "HierarchicalClustering";

	/**
	 * Formats the current time as hours:minutes:seconds followed by month.day.year for log lines;
	 * if building or using that pattern throws, it falls back to the default locale's short-date,
	 * long-time format.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		}
		catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}
	
    /**
     * One slot per command line, and there is one; the exec thread stores the launched Process
     * here before waiting on it, so reloadProc and the MAEFileUtils view helpers can reach it
     * while it runs.
     */
    Process[] procs = new Process[1];
	/**
	 * Launcher choice on Windows in execute: useWinRun wraps the command in winrun.bat,
	 * useWinNothing runs it unchanged, useWinSh writes it to a .sh file run by sh, and with all
	 * three false, as the constructor leaves them, run.bat is used.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	/**
	 * Per-view selectors handed to the MAEFileUtils view helpers; execute binds view 0 to a stream
	 * of process 0 rather than a file, and the addTo arrays have length zero, so every loop over
	 * them runs no times.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	int[] viewStreamFromExec = new int[1];
	int[] addToViewStreamFromExec = new int[0];
	int[] viewStream = new int[1];
	int[] addToViewStream = new int[0];
	int[] addToViewStreamViewNumber = new int[0];
	boolean[] viewIsStream = new boolean[1];
	boolean[] addToViewIsStream = new boolean[0];
	File[] viewFiles = new File[1];
	File[] addToViewFiles = new File[0];

    /**
     * Delegates to MAEFileUtils.clearProc with all view buffers and the process index, and
     * refreshes the views only when that call returns true.
     */
    public void clearProc(int procNum) {
    	boolean shouldNotify = MAEFileUtils.clearProc(this.viewFilesIS, this.viewFilesIS2, this.viewStreamFromExec, this.addToViewStreamFromExec, this.viewStream, this.viewText, this.addToViewStream, this.addToViewStreamViewNumber, this.addToViewFilesIS, this.addToViewFilesIS2, this.viewTextIsHTML, this.execISout, this.execISerr, logger, procNum);
    	if (shouldNotify) notifyViews(this);
    }

    /**
     * Rebinds the view input streams for process procNum through MAEFileUtils.reloadProc; unlike
     * clearProc it does not notify the views itself.
     */
    public void reloadProc(int procNum) {
    	MAEFileUtils.reloadProc(this.viewFilesIS, this.viewFilesIS2, this.viewStreamFromExec, this.addToViewStreamFromExec, this.viewStream, this.addToViewStream, this.addToViewFilesIS, this.addToViewFilesIS2, this.viewTextIsHTML, this.viewIsStream, this.addToViewIsStream, this.beforeViewText, this.afterViewText, this.viewFiles, this.addToViewFiles, this.executableHasViewThatReadsFromStream, this.execISout, this.execISerr, this.procs, procNum);
    }
	

    /**
     * Type names handed to validateSpecs in configure when it settles m_columnName.
     */
    public static final String[] m_allowedInputTypes = {"CanvasMatrix"};
    
    /**
     * Input column to cluster; when execute cannot find this name in the table spec it uses column
     * 0.
     */
    String m_columnName;
    /**
     * Set by execute to the name of the temporary input file; its stem, the part before the last
     * dot, also names the .tree and .csv outputs and is the prefix releaseTempResources uses when
     * deleting files.
     */
    String m_fn_columnName;

    // what linkage type to use
    static String CFG_LINKAGE_TYPE = "linkage_type";
    /**
     * Passed after -linkage; linkageArgument rejects it unless it is non-blank and made of
     * letters, digits, underscores and hyphens.
     */
    String m_linkageType;

    // use number of clusters
    static String CFG_USE_NUM_CLUSTERS = "use_num_clusers";
    /**
     * Takes priority in execute: when true, -n is passed even if m_useDistance is also true; when
     * both are false, -kelley is passed.
     */
    boolean m_useNumClusters;

    // use kelley rule
    static String CFG_USE_KELLEY = "use_kelley";
    boolean m_useKelley;

    // use distance
    static String CFG_USE_DISTANCE = "use_distance";
    boolean m_useDistance;

    // number of clusters
    static String CFG_NUMBER_OF_CLUSTERS = "number_of_clusters";
    /**
     * Kept as text; numberOfClustersArgument requires it to parse as an int, so " 7 " is passed as
     * "7".
     */
    public String m_numberOfClusters;

    // distance
    static String CFG_DISTANCE = "distance";
    /**
     * Kept as text; distanceArgument requires it to parse as a double, so "1.0" and "1e-1" pass
     * while "abc" fails.
     */
    String m_distance;

    // the logger instance
    public static NodeLogger logger = NodeLogger.getLogger(HierarchicalClusteringNodeModel.class);
    /**
     * One entry per view; execute clears the texts before each run, the view helpers fill viewText
     * while the process runs, and saveInternals and loadInternals persist all four text or flag
     * arrays.
     */
    public boolean[] viewShouldLogOnError;
    public boolean[] viewTextIsHTML;
    public String[] beforeViewText;
    public String[] viewText;
    public String[] afterViewText;

    /**
     * Wall-clock milliseconds at which execute last returned an output table; it stays 0 until
     * then.
     */
    public long m_endOfExecutionTime = 0;

    /**
     * View and process streams; execute nulls viewFilesIS and viewFilesIS2 before each run, and
     * releaseTempResources closes all six arrays whether the run succeeds, fails or is canceled.
     */
    public InputStream[] viewFilesIS = new InputStream[1];
    public InputStream[] viewFilesIS2 = new InputStream[1];
    public InputStream[] addToViewFilesIS = new InputStream[0];
    public InputStream[] addToViewFilesIS2 = new InputStream[0];
    public InputStream[] execISout = new InputStream[1];
    public InputStream[] execISerr = new InputStream[1];

    /**
     * Holds the view-updating thread while it runs; execute sets it back to null after joining it.
     */
    Thread[] m_thread = new Thread[1];
    /**
     * Process slot handed to the view-updating helper; the exec thread fills it only after waitFor
     * returns and the run was not canceled, and execute resets it to null before the view thread
     * starts and again after both threads end.
     */
    public Process[] m_procArr = new Process[1];
    
    /**
     * Constructor for the node model.
     */
    protected HierarchicalClusteringNodeModel() {
        // One input table and one output table.
        super(1, 1);
    	this.useWinRun[0] = false;
    	this.useWinSh[0] = false;
    	this.useWinNothing[0] = false;
    	// The only launcher or view flag set true here; it is passed on to the MAEFileUtils view
    	// helpers.
    	this.executableHasViewThatReadsFromStream[0] = true;
        viewStreamFromExec = new int[1];
    	this.addToViewStreamFromExec = new int[0];
    	this.viewStream = new int[1];
    	this.addToViewStream = new int[0];
    	this.addToViewStreamViewNumber = new int[0];
    	this.viewIsStream = new boolean[1];
    	this.addToViewIsStream = new boolean[0];
    	this.viewFiles = new File[1];
    	this.addToViewFiles = new File[0];

        // here we create the empty settings model
        m_columnName = "";
        m_fn_columnName = "";
        m_linkageType = "average";
        m_useNumClusters = false;
        m_useKelley = true;
        m_useDistance = false;
        m_numberOfClusters = "5";
	m_distance = "1.0";

        viewShouldLogOnError = new boolean[1];
        this.viewTextIsHTML = new boolean[1];
        this.beforeViewText = new String[1];
        this.viewText = new String[1];
        this.afterViewText = new String[1];
        m_endOfExecutionTime = 0;

        // Loop bounds of 1, here and throughout, match the single view and single command line.
        for (int i = 0; i < 1; i++) {
    	    this.beforeViewText[i] = "";
            this.viewText[i] = "";
	        this.afterViewText[i] = "";
            this.viewShouldLogOnError[i] = this.viewTextIsHTML[i] = false;
        }
        this.viewFilesIS = new InputStream[1];
        this.viewFilesIS2 = new InputStream[1];
    	this.addToViewFilesIS = new InputStream[0];
    	this.addToViewFilesIS2 = new InputStream[0];
        this.execISout = new InputStream[1];
        this.execISerr = new InputStream[1];
        this.m_thread[0] = null;
        this.m_procArr[0] = null;
        thisObj = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
		// One map per command line, handed to writeTypeToFileFromColumn together with m_columnName
		// when the column is written out.
		HashMap<String, Integer>[] smilesColToMolCol = new HashMap[1];
		for(int i = 0; i < 1; i++) {
    			smilesColToMolCol[i] = new HashMap<String, Integer>();
		}

        // here the actual function of the node model takes place
        // that is, new output is created based on the input and the
        // settings

        // the local variable newline will contain the newline
        // character of the operating system this KNIME instance is run on.
		String newline = MAEFileUtils.newline;

        // Clears the job ids held by the superclass so a rerun starts from an empty list.
        this.allJobIdsToWaitFor.removeAllElements();
		// list to track all temporary files and delete them at the end
		Vector<File> allTempFiles = new Vector<File>();


		Vector<Reader> allTempReaders = new Vector<Reader>(); // list to track all temporary
									// readers and close them at the end
		
		if (DraralinUIPlugin.getHasLicense() == false) {
		    throw new Exception("License is not correctly set");
		}
		// for storing temporary files
		String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirF = new File(tmpDirStrF);
		if (tmpDirF.exists() && tmpDirF.isDirectory()) {
			for (int iii = 0; iii < 1; iii++) {
				this.beforeViewText[iii] = this.viewText[iii] = this.afterViewText[iii] = "";
				this.viewTextIsHTML[iii] = false;
			}
		} else {
			throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		
		// The installation root comes from an environment variable; when it is missing, the views
		// are switched to the error state before the exception is thrown so they show the failure.
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");

		if (draralinVarTMP == null) {
		    FileNotFoundException e = new FileNotFoundException(
			    "DRARALIN variable not set");
		    this.m_isComplete = false;
		    this.m_isCanceled = false;
		    this.m_isRunning = false;
		    this.m_isError = true;
		    this.m_status = "Error";
		    this.notifyViews(this);
		    throw e;
		}
        long prevTime;
        boolean[] hasErrors = new boolean[1];
        boolean[] hasAllErrors = new boolean[1];
        boolean[] hasErrorsForLine = new boolean[1];
		// Ends with the path separator so the utilities path can be appended directly.
		String draralinVar = draralinVarTMP + MAEFileUtils.separator;
		String tmpDirStr = tmpDirStrF;
		File tmpDir = tmpDirF;
		this.m_exec = exec;
		
		String[] cmdlines = new String[1]; // the command line(s) to run
		int i;
		String tmpFileName = "";
		String postString = "";
		String preString = "";
		int columnIndex;
		int columnIndexValue;
		File inputFile = null;
		DataType columnType;
		for(i = 0; i < 1; i++) {
			hasErrors[i] = false;
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;
		}
		for(i = 0; i < 1; i++) {
			this.procs[i] = null;
		}
		for(i = 0; i < 1; i++) {
			this.viewStreamFromExec[i] = 0;
			this.viewStream[i] = 0;
			this.viewIsStream[i] = false;
			this.viewFiles[i] = null;
		}
		for(i = 0; i < 0; i++) {
			this.addToViewStreamFromExec[i] = 0;
			this.addToViewStream[i] = 0;
			this.addToViewStreamViewNumber[i] = 0;
			this.addToViewFiles[i] = null;
			this.addToViewIsStream[i] = false;
		}
		for(i = 0; i < 1; i++) {
		    // The command starts from $DRARALIN/utilities/canvasHC; the input, output and
		    // clustering options are appended below.
		    cmdlines[i] = draralinVar + "utilities" + MAEFileUtils.separator + "canvasHC " + "  ";
			// findColumnIndex returns -1 for an unknown name, and the first column is then used
			// instead.
			columnIndex = inData[i].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
			if (columnIndex < 0) columnIndex = 0;
			columnIndexValue = columnIndex;
			columnType = inData[i].getDataTableSpec().getColumnSpec(columnIndex).getType();
			postString = "";
			preString = "";
            boolean m_isMatrix = false;
			// The column type picks the input flag and the file extension, and the first
			// compatible type wins; for a type matching none of them both stay empty, so the file
			// has no extension and no input flag precedes its name.
			if (columnType.isCompatible(MaestroValue.class)) {
			    preString = "-imae";
				postString = ".mae";
			} else if (columnType.isCompatible(SmilesValue.class)) {
			    preString = "-ismi";
				postString = ".smi";
			} else if (columnType.isCompatible(SdfValue.class)) {
			    preString = "-isd";
				postString = ".sd";
			} else if (columnType.isCompatible(FingerPrintValue.class)) {
			    preString = "-ifp";
				postString = ".fp";
			} else if (columnType.isCompatible(CanvasMatrixValue.class)) {
			    preString = "-im";
				postString = ".mat";
            m_isMatrix = true;
			} else if (columnType.isCompatible(Mol2Value.class)) {
			    preString = "-imol2";
				postString = ".mol2";
			} else if (columnType.isCompatible(PdbValue.class)) {
			    preString = "-ipdb";
				postString = ".pdb";
			}
			inputFile = null;
			tmpFileName = "";
			HashMap<String, String> keyToTitle = null;
	        // The file goes into tmpDir, which is also the working directory of the process, so
	        // the command line can name it by its bare file name; it is removed at JVM exit and,
	        // through allTempFiles, by releaseTempResources when the delete.temp preference is on.
	        inputFile = File.createTempFile("HierarchicalClustering_in_", postString, tmpDir);
	        inputFile.deleteOnExit();
	        allTempFiles.add(inputFile);
			tmpFileName = inputFile.getName();
			prevTime = System.currentTimeMillis();
			logger.info("Preparing input file '" + inputFile.getAbsolutePath() + "'");
            if (m_isMatrix == true && inData[i].getRowCount() == 0) {
                throw new Exception("Input table has no rows; a matrix column needs at least one row");
            }
            // Only the first row's cell decides whether the matrix is copied from its file; an
            // empty input table is rejected above. When the matrix is stored as a file, its
            // bytes are copied unchanged instead of being written out cell by cell.
            if (m_isMatrix == true && ((CanvasMatrixCell)inData[i].iterator().next().getCell(columnIndex)).isSavedAsFile()) {
                // the matrix is already stored in a file, copy it to the input file
                String filename = ((CanvasMatrixCell)inData[i].iterator().next().getCell(columnIndex)).getFileName();
        			// A missing matrix file sets the error status and runs the cancel hook before
        			// the exception ends the run.
        			if (new File(filename).exists() == false) {
            			logger.error("Matrix file '" + filename + "' does not exist.");
                    setStatus(Status.ERROR);
	                beforeCanceledException();
    				throw new Exception("Matrix file '" + filename + "' does not exist.");
        			}
        			// Copies in 1024-byte chunks until read returns -1 at end of file.
        			InputStream in = new FileInputStream(filename);
        			OutputStream out = new FileOutputStream(inputFile);
        			byte[] buf = new byte[1024];
        			int len;
        			while ((len = in.read(buf)) > 0){
            			out.write(buf, 0, len);
        			}
        			in.close();
        			out.close();
            } else {
			    // Any other column, and a matrix not held in a file, is written cell by cell by
			    // MAEFileUtils; keyToTitle is null here.
			    MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[i], columnIndex, keyToTitle, false, this.m_exec, smilesColToMolCol[i], this.m_columnName);
			}
			logger.info("Finished preparing file time " + ((System.currentTimeMillis()-prevTime)/1000.) + " seconds");
			// Fallback name when the temporary file name is blank: the prefix, five random
			// characters and the extension.
			if (tmpFileName.trim().length() == 0) tmpFileName = "HierarchicalClustering_in_" + MAEFileUtils.randomAsciiString(5) + postString;
			m_fn_columnName = tmpFileName;
			// For an input file HierarchicalClustering_in_123.mat and the defaults, the command
			// ends with "-im HierarchicalClustering_in_123.mat -ot
			// HierarchicalClustering_in_123.tree -og HierarchicalClustering_in_123.csv -linkage
			// average -kelley".
			cmdlines[i] += " " + preString + " " + m_fn_columnName;
			cmdlines[i] += " -ot " + MAEFileUtils.substringUntilLast(m_fn_columnName,".")+".tree";
			cmdlines[i] += " -og " + MAEFileUtils.substringUntilLast(m_fn_columnName,".")+".csv";
			cmdlines[i] += " -linkage " + linkageArgument(this.m_linkageType);
			// Only one stopping rule is passed. The argument helpers throw
			// InvalidSettingsException on malformed values before any process is started.
			if (m_useNumClusters) {
			    cmdlines[i] += " -n " + numberOfClustersArgument(this.m_numberOfClusters);
			}
			else if (m_useDistance) {
			    cmdlines[i] += " -d " + distanceArgument(this.m_distance);
			}
			else {
			    cmdlines[i] += " -kelley ";
			}
		}

        // do the actual work in execute of a thread
        // once finished display the results once all threads are finished
		final BufferedDataTable[] finData = inData;
		// One-slot holder through which the thread hands an IOException or InterruptedException
		// back to execute, which rethrows it wrapped after both threads have ended.
		final Exception[] execError = new Exception[1];
		// Runs the command and blocks in waitFor until the process exits, while the second thread,
		// started below, updates the views.
		final Thread execThread = new Thread() {
		    public void run() {
			try {
			    Process proc = null;
			    int m_rowNumber = 1;
			    for (int iii = 0; iii < 1; iii++) {
    					long startTime = System.currentTimeMillis();
					logger.info(getDateString() + ": Running cmdline[" + iii + "]='=" + cmdlines[iii]+ "'");
					String[] execArr = { cmdlines[iii] };
					if (MAEFileUtils.isWindows) { // on Windows, wrap the command line
								    // in the selected launcher
						if (thisObj.useWinRun[iii]) {
							// For winrun.bat, any text up to and including the first "run " is
							// removed from the command before it is wrapped.
							if (execArr[execArr.length-1].indexOf("run ") >= 0) execArr[execArr.length-1] = execArr[execArr.length-1].substring(execArr[execArr.length-1].indexOf("run ")+4);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
							// The launcher script path is built from the directory held in another
							// environment variable, quoted, followed by the command.
							execArr = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " + execArr[execArr.length-1] };
						} else if (thisObj.useWinNothing[iii]) {
							execArr[execArr.length-1] = execArr[execArr.length-1];
							execArr = new String[] { execArr[execArr.length-1] };
						} else if (thisObj.useWinSh[iii]) {
							// Writes the command, after convertFileName, into a temporary .sh file
							// and replaces it with a call to sh on that file; the file is tracked
							// for deletion like the input file.
							File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
							allTempFiles.add(inFile);
							FileWriter fw = new FileWriter(inFile);
							fw.write(MAEFileUtils.convertFileName(execArr[execArr.length-1]));
							fw.close();
							execArr[execArr.length-1] = "sh \"" + inFile.getAbsolutePath() + "\"";
						} else {
							execArr[execArr.length-1] = MAEFileUtils.convertFileName(execArr[execArr.length-1]);
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
							execArr = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArr[execArr.length-1] };
						}
						logger.info("WINDOWS: '" + execArr[execArr.length-1] + "'");
					}
					// The process runs with tmpDir as its working directory, where the input file
					// lives and where the .tree and .csv files named on the command line are
					// written.
					if (execArr.length == 1) proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
					else proc = Runtime.getRuntime().exec( execArr, null, tmpDir);
                    // Stored before waitFor so the view thread can reach the running process.
                    thisObj.procs[iii] = proc;
                    proc.waitFor();
                    // After a cancel the thread returns without storing the process in m_procArr.
                    if (m_isCanceled) {
                        return;
                    }
					logger.info("Completed time " + ((System.currentTimeMillis()-startTime)/1000.) + " seconds");
                    m_procArr[iii] = proc;			    
			    }
			} catch (IOException ioe) {
        	    ioe.printStackTrace();
        	    execError[0] = ioe;
			} catch (InterruptedException ie) {
		    	ie.printStackTrace();
		    	execError[0] = ie;
			}
		    }
		};
			// View 0 is bound to a stream of process 0, chosen by the value 2 that the
			// MAEFileUtils helpers read, and its earlier text and file streams are cleared.
			this.viewIsStream[0] = true;
            this.viewStream[0] = 2;
			this.viewStreamFromExec[0] = 0;
            for (int iii = 0; iii < 1; iii++) {
	    		this.viewText[iii] = "";
			}
            for (int iii = 0; iii < 1; iii++) {
	    		this.viewFilesIS[iii] = this.viewFilesIS2[iii] = null;
			}
            for (int iii = 0; iii < 0; iii++) {
	    		this.addToViewFilesIS[iii] = this.addToViewFilesIS2[iii] = null;
			}

	    // set the status to running, and notify the views, so they will become active
		this.m_isComplete = false;
		this.m_isRunning  = true;
		this.m_isCanceled = false;
		this.m_isError = false;
		this.m_status = "Running...";
		this.notifyViews(this);

        // start the thread above; the thread below waits for its completion
		// and updates the views meanwhile
		execThread.start();

		// Cleared before the view thread starts; the helper receives this flag along with
		// m_thread.
		m_stopThread[0] = false;
	    	m_thread[0] = new Thread() {
	    		public void run() {
	    			MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);
	    		}
	    	};
        	this.m_procArr[0] = null;
	    	this.m_thread[0].start();
		try {
		    // Waits for the process thread first and then for the view thread, so both are
		    // finished before the final view refresh and before the CSV is read; anything thrown
		    // while waiting for the first join is ignored.
		    execThread.join();
        } catch (Throwable e) {
		} 
		if (this.m_thread[0] != null) this.m_thread[0].join();
		this.m_thread[0] = null;
		this.m_procArr[0] = null;
		// Final refresh of all views after both threads have ended.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, this.viewFilesIS, this.viewFilesIS2, this.viewStreamFromExec, this.addToViewStreamFromExec, this.viewStream, this.viewText, this.addToViewStream, this.addToViewStreamViewNumber, this.addToViewFilesIS, this.addToViewFilesIS2, this.viewTextIsHTML, this.viewIsStream, this.addToViewIsStream, this.beforeViewText, this.afterViewText, this.viewFiles, this.addToViewFiles, this.executableHasViewThatReadsFromStream, this.execISout, this.execISerr, this.procs);
	    // Cancellation is checked only after both threads have ended, and temporary resources are
	    // released before the exception.
	    if (this.m_isCanceled) {
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			beforeCanceledException();
	    	throw new Exception("Canceled");
	    }

	    
	    // A failure to start or wait for the process is rethrown with its original exception as
	    // the cause.
	    if (execError[0] != null) {
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			setStatus(Status.ERROR);
			throw new Exception("Could not run the clustering program: " + execError[0].getMessage(), execError[0]);
	    }
        boolean[] redoDataTableSpec = new boolean[1];
        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
        for (int iii = 0; iii < 1; iii++) {
        	dataColumnSpecCreators[iii] = new Vector<DataColumnSpecCreator>();
        }
        DataColumnSpecCreator dcsc = null;
        // The same twelve columns, in the same order, that configure returns; their count tells
        // the CSV parser below how many cells to build per line.
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("ClusterNumber",IntCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("ClusterItemIndex",IntCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("ClusterItemCount",IntCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("ItemLabel",StringCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("DistanceToPriorItem",DoubleCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("DistanceToNextItem",DoubleCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("DistanceToCentroid",DoubleCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("IsNearestToCentroid",IntCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("IsFarthestFromCentroid",IntCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("MaxDistanceFromCentroid",DoubleCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("AvgDistanceFromCentroid",DoubleCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("ClusterVariance",DoubleCell.TYPE));

        BufferedDataContainer[] bdc = new BufferedDataContainer[1];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		// Creates the output container from the column specs and fills allColumnSpecs, which the
		// parser uses to type each cell.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
		DataRow row;
		DataCell[] dc;

		int rowID = 0;
		int colID = 0;
        prevTime = System.currentTimeMillis();
		logger.info("Preparing output");
        BufferedReader outputReader = null;
        ByteCountingStream outputCounter = null;

		    String dataLine = "";
            // The expected output is the -og file in tmpDir: the input file's stem plus .csv.
            File outputFile = new File(tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName,".") + ".csv");
            // A missing CSV leads to a check of the scripts variable and to the error state; the
            // view thread is joined if it is still alive, the view text may be logged, and
            // resources are released before the exception.
            if (outputFile.exists() == false) {
                JobHostManager.checkScriptsVariable(logger);
                this.m_isComplete = false;
                this.m_isCanceled = false;
                this.m_isRunning  = false;
                this.m_isError = true;
                this.m_status = "Error";
                if (this.m_thread[0] != null && this.m_thread[0].isAlive()) this.m_thread[0].join();
                this.notifyViews(this);
                MAEFileUtils.logViewsOnError(logger, this.viewShouldLogOnError, this.viewText);
                releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName,".") + ".csv" + "' not found");
            }
			
            // The byte-counting stream wraps the file under the reader, which is tracked so
            // releaseTempResources closes it.
            outputCounter =
    			    new ByteCountingStream(new FileInputStream(outputFile));
            outputReader = new BufferedReader(new InputStreamReader(outputCounter));
            allTempReaders.add(outputReader);

		    // skip the header line
		    outputReader.readLine();
    		    
		    boolean continueToNextRow = true;
		    boolean anyOutput = false;
		    rowID = 0;
		    colID = 0;
            RowIterator rowIterator = null;
    	    // Keys already used, so that each output row gets a distinct key.
    	    HashSet<String> allRowKeys = new HashSet<String>();

    	    if (inData.length > 0) {
    		      rowIterator = inData[0].iterator();
    	    }
    	    while (continueToNextRow) {
			    boolean[] continueToNextRowARR;
			    hasErrorsForLine[0] = false;
	            DataRow keyRow = null;
			    if (rowIterator != null && rowIterator.hasNext()) {
				    keyRow = rowIterator.next();
			    }
	
	            RowKey rk = null;
		    // this loop ensures every row has a unique key
				    rk = new RowKey("Row" + rowID);
				    while (allRowKeys.contains(rk.toString())) {
					    rowID++;
						rk = new RowKey("Row" + rowID);
				    }
				    allRowKeys.add(rk.toString());
			    Vector allDataCells = new Vector();

			    dataLine = "";
			    boolean readDataLine = false;
			    try {
				    // A read error is treated like end of file.
				    dataLine = outputReader.readLine();
	            readDataLine = dataLine != null;
			    } catch (Exception readEx) {
				    readDataLine = false;
			    }
			    continueToNextRowARR = new boolean[] { continueToNextRow };
				// continueToNextRow and hasErrorsForLine are passed as one-element arrays so the
				// helper can change them; the loop ends once continueToNextRow comes back false,
				// and only then is no row added.
				anyOutput = MAEFileUtils.fillOneCSVRowFromString(readDataLine, dataLine, false, outputReader, true, allDataCells, dataColumnSpecCreators[0].size(), ",", allColumnSpecs[0], hasErrorsForLine, 0, continueToNextRowARR, anyOutput, m_thread, logger, this.viewShouldLogOnError, this.viewText);
			    continueToNextRow = continueToNextRowARR[0];
		    boolean isCan = false;
		    try {
                // Cancellation is checked once per CSV line; a cancel releases resources, sets the
                // canceled status and notifies the views before the exception.
                exec.checkCanceled();
		    } catch (CanceledExecutionException cee) {
                isCan = true;
		    }
		    if (isCan) {
		    releaseTempResources(allTempReaders, allTempFiles, tmpDir);
	    	    this.m_isRunning = false;
                this.m_status = "Canceled";
                this.m_isCanceled = true;
                this.notifyViews(this);
                beforeCanceledException();
    		    throw new Exception("Canceled");
			    } else if (continueToNextRow) anyOutput = true;
			    if (continueToNextRow) {
					// Copies the parsed cells into an array in parse order, which must match the
					// twelve column specs.
					dc = new DataCell[allDataCells.size()];
					int q = 0;
					Enumeration en = allDataCells.elements();
					while (en.hasMoreElements()) {
						dc[q++] = (DataCell) en.nextElement();
					}
					row = new DefaultRow(rk, dc);
					bdc[0].addRowToTable(row);
					rowID++;
				    // hasErrors turns true once any line has errors, and hasAllErrors stays true
				    // only while every added line had errors; e.g. lines with errors, errors, none
				    // give true and false.
				    if (hasErrorsForLine[0]) hasErrors[0] = true;
				    if (hasAllErrors[0] && hasErrorsForLine[0] ==  false) hasAllErrors[0] = false;
			    }
		    } 
        // anyOutput stays false when the CSV yields no data rows, for instance when it holds only
        // the header, and that is reported as an error.
        if (anyOutput) {
    		logger.info("Finished preparing output: time " + ((double) (System.currentTimeMillis() - prevTime)/1000.0) + " seconds");
			// Turns the filled container into the output table before the temporary files and
			// readers are released.
			MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
    		releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			exec.setProgress(1.0, "Finished");
			m_isRunning = false;
			m_status = "Finished";
			m_isComplete = true;
			notifyViews(this);
		    m_exec = null;
		    m_endOfExecutionTime = System.currentTimeMillis();
			return outputBT;
		    } else {
			this.m_isComplete = false;
			this.m_isCanceled = false;
			this.m_isRunning = false;
			this.m_isError = true;
			this.m_status = "Error";
			// Joins a still-running view thread before the views are told about the error.
			if (this.m_thread[0] != null && this.m_thread[0].isAlive()) this.m_thread[0].join();
			this.notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, this.viewShouldLogOnError, this.viewText);
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
		    throw new Exception("Output files not found.");
		    }
    }

    /**
     * Always closes every tracked reader and view stream. Files are deleted only when the
     * delete.temp preference is on: any file in tmpDir whose name starts with the input file's
     * stem, which covers the .tree and .csv outputs, plus each tracked temporary file.
     */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(this.viewFilesIS, this.viewFilesIS2, this.addToViewFilesIS, this.addToViewFilesIS2, this.execISout, this.execISerr);
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp") == true) {
            logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"'");
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName,"."), tmpDir);
            MAEFileUtils.clearFiles(allTempFiles);
        }
    }

    /**
     * Trims the setting and allows only letters, digits, '_' and '-'; null becomes empty and
     * fails. For example " average " gives "average", while "average -x" fails on its space and
     * hyphen-free check of the blank.
     */
    private static String linkageArgument(final String value) throws InvalidSettingsException {
        String v = (value == null) ? "" : value.trim();
        if (v.length() == 0) {
            throw new InvalidSettingsException("Linkage type is not set");
        }
        for (int k = 0; k < v.length(); k++) {
            char c = v.charAt(k);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-')) {
                throw new InvalidSettingsException("Invalid linkage type '" + value + "'");
            }
        }
        return v;
    }

    /**
     * Returns the trimmed text once it parses as an int; null becomes empty and fails. For example
     * " 12 " gives "12", and "12.5" or "99999999999", which is beyond int range, fails.
     */
    private static String numberOfClustersArgument(final String value) throws InvalidSettingsException {
        String v = (value == null) ? "" : value.trim();
        try {
            Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new InvalidSettingsException("Invalid number of clusters '" + value + "'");
        }
        return v;
    }

    /**
     * Returns the trimmed text once Double.parseDouble accepts it; null becomes empty and fails.
     * For example "0.25" passes and "one" fails.
     */
    private static String distanceArgument(final String value) throws InvalidSettingsException {
        String v = (value == null) ? "" : value.trim();
        try {
            Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new InvalidSettingsException("Invalid distance '" + value + "'");
        }
        return v;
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
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // create the fixed output table spec here
        m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
	    // Builds the same twelve column specs that execute fills, so downstream nodes see the
	    // output layout before the node runs; the layout does not depend on the input columns.
	    Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
        for (int iii = 0; iii < 1; iii++) {
        	dataColumnSpecCreators[iii] = new Vector<DataColumnSpecCreator>();
        }
        DataColumnSpecCreator dcsc = null;
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("ClusterNumber",IntCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("ClusterItemIndex",IntCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("ClusterItemCount",IntCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("ItemLabel",StringCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("DistanceToPriorItem",DoubleCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("DistanceToNextItem",DoubleCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("DistanceToCentroid",DoubleCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("IsNearestToCentroid",IntCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("IsFarthestFromCentroid",IntCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("MaxDistanceFromCentroid",DoubleCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("AvgDistanceFromCentroid",DoubleCell.TYPE));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("ClusterVariance",DoubleCell.TYPE));

        DataTableSpec[] dts = new DataTableSpec[1];
        for (int iii = 0; iii < 1; iii++) {
        	if (dataColumnSpecCreators[iii].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[iii].size()];
			    int j = 0;
			    Enumeration en = dataColumnSpecCreators[iii].elements();
			    while (en.hasMoreElements()) {
				    dcsc = (DataColumnSpecCreator) en.nextElement();
				    allDataColumnSpecsForTable[j++] = dcsc.createSpec();
			    }
				dts[iii] = new DataTableSpec(allDataColumnSpecsForTable);
        	}
        }
        return dts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        // save any settings here
        settings.addString("column_name", m_columnName);
        // Stored under the CFG_ keys that loadValidatedSettingsFrom and validateSettings read; the
        // plugin bundle version is added only for the version comparison logged on load.
        settings.addString(CFG_LINKAGE_TYPE, m_linkageType);
        settings.addString(CFG_NUMBER_OF_CLUSTERS, m_numberOfClusters);
        settings.addBoolean(CFG_USE_DISTANCE, m_useDistance);
        settings.addBoolean(CFG_USE_NUM_CLUSTERS, m_useNumClusters);
        settings.addBoolean(CFG_USE_KELLEY, m_useKelley);
        settings.addString(CFG_DISTANCE, m_distance);

		settings.addString("draralin_plugin_version",
				DraralinUIPlugin.getDefault().getBundle().getHeaders().get(
					"Bundle-Version")); // to keep track of Draralin Plugin
							    // version

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

	    // get the version that this node was saved with
		String loadedVersionString = "";
	    // Stays empty when the version key is missing.
	    try {
			loadedVersionString = settings
					.getString("draralin_plugin_version");
	    } catch (Exception e) {
			// older settings may not contain the version
	    }

	    // get the current version and compare it with the loaded version
		try {
			// Only logs; a version mismatch never blocks loading, and any failure while comparing
			// is ignored.
			String currentVersionString = DraralinUIPlugin
			    .getDefault().getBundle().getHeaders().get("Bundle-Version");
		if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
		else if (currentVersionString.equals(loadedVersionString) == false) logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
		} catch (Exception e) {}

	    // load the settings based on the version it was saved in
	    try {
		// Optional key: when it is missing, the current column name is kept.
		m_columnName = settings.getString("column_name");
	    } catch (Exception e) {
		// older settings may not contain this key
	    }

        // Required keys: a missing one throws InvalidSettingsException and stops the load.
        m_linkageType = settings.getString(CFG_LINKAGE_TYPE);
        m_numberOfClusters = settings.getString(CFG_NUMBER_OF_CLUSTERS);
	    // Optional flags and distance keep their current values when their keys are missing.
	    try {
            m_useDistance = settings.getBoolean(CFG_USE_DISTANCE);
	    } catch (Exception e) {
			// older settings may not contain this key
	    }
	    try {
	      m_useKelley = settings.getBoolean(CFG_USE_KELLEY);
	    } catch (Exception e) {
			// older settings may not contain this key
	    }
	    try {
	      m_useNumClusters = settings.getBoolean(CFG_USE_NUM_CLUSTERS);
	    } catch (Exception e) {
			// older settings may not contain this key
	    }
	    try {
				m_distance = settings.getString(CFG_DISTANCE);
	    } catch (Exception e) {
			// older settings may not contain this key
	    }
	      // View texts and status flags are read as one block; at the first missing key the rest
	      // are skipped, and values read earlier in the block stay loaded.
	      try {
		    for (int i = 0; i < 1; i++) {
		      this.viewText[i] = settings.getString("view_" + i);
		      this.beforeViewText[i] = settings.getString("bview_" + i);
		      this.afterViewText[i] = settings.getString("aview_" + i);
		      this.viewTextIsHTML[i] = settings.getBoolean("hview_" + i);
		    }
		    this.m_status = settings.getString("status_setting");
		    this.m_isRunning = settings.getBoolean("isrunning_setting");
		    this.m_isCanceled = settings.getBoolean("iscanceled_setting");
		    this.m_isComplete = settings.getBoolean("iscomplete_setting");
		    this.m_isError = settings.getBoolean("iserror_setting");
	      } catch (InvalidSettingsException e)  {
            // the view state is optional in the settings
        }
    }

    

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

	    // get the version that this node was saved with
		String loadedVersionString = "";
	    try {
			loadedVersionString = settings.getString("draralin_plugin_version");
	    } catch (Exception e) {
			// older settings may not contain the version
	    }

	    // get the current version and compare it with the loaded version
		try {
			String currentVersionString = DraralinUIPlugin
			    .getDefault().getBundle().getHeaders().get("Bundle-Version");
		if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
		else if (currentVersionString.equals(loadedVersionString) == false) logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
		} catch (Exception e) {}

	    // check the settings based on the version it was saved in
	    try {
            // Only checks that the keys can be read; the values themselves are checked when
            // execute builds the command.
            String val = settings.getString("column_name");
	    } catch (Exception e) {
			// older settings may not contain this key
	    }

        // Required keys, as in loadValidatedSettingsFrom: a missing one throws
        // InvalidSettingsException.
        String val = settings.getString(CFG_LINKAGE_TYPE);
        val = settings.getString(CFG_NUMBER_OF_CLUSTERS);
	    try {
            boolean b = settings.getBoolean(CFG_USE_DISTANCE);
	    } catch (Exception excc) {
			m_useDistance = false;
	    }
	    try {
            boolean b = settings.getBoolean(CFG_USE_KELLEY);
	    } catch (Exception excc) {
			m_useKelley = false;
	    }
	    try {
            boolean b = settings.getBoolean(CFG_USE_NUM_CLUSTERS);
	    } catch (Exception excc) {
			m_useNumClusters = true;
	    }
	    try {
            val = settings.getString(CFG_DISTANCE);
	    } catch (Exception e) {
			// older settings may not contain this key
	    }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
	// Restores the status flags and view texts that saveInternals wrote; when internalData.xml is
	// absent nothing changes.
	try {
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
		    for (int i = 0; i < 1; i++) {
				// Each view has its own sub-config named view_ plus its index, holding the view,
				// before and after texts and the HTML flag.
				Config subConfig = config.getConfig("view_" + i);
				this.viewText[i] = subConfig.getString("view");
				this.beforeViewText[i] = subConfig.getString("bview");
				this.afterViewText[i] = subConfig.getString("aview");
				this.viewTextIsHTML[i] = subConfig.getBoolean("hview");
		    }
		}
		} catch (InvalidSettingsException e)  {
    	    // Settings errors are rethrown as IOException with the original exception as cause.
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
		// Writes the status flags and, for each view, the four view values to internalData.xml in
		// the layout loadInternals reads.
		Config config = new NodeSettings("HierarchicalClustering_internal");
		config.addString("status_setting", this.m_status);
		config.addBoolean("isrunning_setting", this.m_isRunning);
		config.addBoolean("iscanceled_setting", this.m_isCanceled);
		config.addBoolean("iscomplete_setting", this.m_isComplete);
		config.addBoolean("iserror_setting", this.m_isError);
	    for (int i = 0; i < 1; i++) {
		Config subConfig = config.addConfig("view_"+i);
		if (this.viewText[i] != null) {
			// Form-feed characters are removed before storing, and the cleaned text also replaces
			// the field.
			this.viewText[i] = this.viewText[i].replaceAll(String.valueOf('\f'), "");
			subConfig.addString("view", this.viewText[i]);
		}
		else subConfig.addString("view", "");
		subConfig.addBoolean("hview", this.viewTextIsHTML[i]);
		if (this.beforeViewText[i] != null) subConfig.addString("bview", this.beforeViewText[i]);
		else subConfig.addString("bview", "");
		if (this.afterViewText[i] != null) subConfig.addString("aview", this.afterViewText[i]);
		else subConfig.addString("aview", "");
	    }
	    Config settings = config;

        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
    }
    
}
