/*
 * Runs the impref program once for each input row on the Maestro structure in one chosen column,
 * and returns a one-column table of the resulting structures. execute writes each row's cell to a
 * job-named .mae file in the preferred temp directory, builds the command line and starts the
 * process on a worker thread, while a second thread keeps the node view fed from the process
 * output. Once both threads are joined, it reads each row's _ref.mae result back into a CT cell;
 * absent or empty results become missing cells. configure picks the input column and predicts the
 * output spec. The settings and internals methods persist the column, force field, RMSD, fix flag,
 * view text and status flags. The many per-view arrays are passed to MAEFileUtils, which reads and
 * fills them.
 */
package com.draralin.knime.node.impref;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.FFLDUtils;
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
import java.util.List;
import java.util.Random;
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
import org.knime.core.node.config.ConfigRO;

public class ImprefNodeModel extends SchroNodeModel{

	/**
	 * Points at this model so the anonymous Thread subclasses in execute can reach the model;
	 * inside them a bare this refers to the thread.
	 */
	ImprefNodeModel thisObj = null;

    static String nodeName = "Impref";


	/**
	 * Produces hour:minute:second followed by month.day.year for the per-row log line; if building
	 * or using the pattern formatter throws, it falls back to the default locale's short date with
	 * long time.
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
	 * One-element holders; passing the array to MAEFileUtils lets the helper see the slot that the
	 * worker thread fills. Of the Windows flags beside it, execute reads only useWinRun, to choose
	 * a wrapper script.
	 */
	Process [] procs = new Process[1];
	boolean [] useWinRun = new boolean[1];
	boolean [] useWinSh = new boolean[1];
	boolean [] useWinNothing = new boolean[1];
	boolean [] executableHasViewThatReadsFromStream =  new boolean[1];
	/**
	 * Per-view and per-extra-stream settings, indexed by view number; the constructor sizes them
	 * for one view and sizes the add-to-view arrays to zero.
	 */
	int [] viewStreamFromExec = null;
	int [] addToViewStreamFromExec = null;
	int [] viewStream = null;
	int [] addToViewStream = null;
	int [] addToViewStreamViewNumber = null;
	boolean [] viewIsStream = null;
	boolean [] addToViewIsStream = null;
	File[] viewFiles = null;
	File[] addToViewFiles = null;


	/**
	 * Delegates to MAEFileUtils.clearProc with the view buffers for process slot procNum, and
	 * repaints the views only when that helper returns true.
	 */
	public void clearProc(int procNum){
	    boolean shouldNotify =  MAEFileUtils.clearProc(
	    		viewFilesIS, viewFilesIS2, viewStreamFromExec,
	    		addToViewStreamFromExec, viewStream, viewText,addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
		if (shouldNotify) {
			notifyViews(this);
		}
	}

	/**
	 * Delegates to MAEFileUtils.reloadProc, handing it every view array together with the procs
	 * holder for slot procNum.
	 */
	public void reloadProc(int procNum){
		MAEFileUtils.reloadProc(
				viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}

    static String CFG_COLUMN_NAME = "column_name";
    /**
     * Input column holding the Maestro structures; configure replaces an empty or unknown name
     * with the first compatible column.
     */
    String m_columnName;

    /**
     * Holds the file name, without directory, of the current row's input file, which becomes the
     * last command-line argument.
     */
    String m_fn_columnName;

    static String CFG_OPLS_VERSION = "opls_version";
    /**
     * Force-field choices accepted for this node; loaded settings are mapped onto this list by
     * FFLDUtils.validateFFLD.
     */
    static final List<String> m_allowedFFLDs = FFLDUtils.getFFLDs(FFLDUtils.FFLDNode.IMPREF);
	String m_oplsVersion;

    static String CFG_RMSD = "rmsd";
    /**
     * Kept as the trimmed text that checkRMSD accepted and pasted verbatim after -r on the command
     * line; the default is 0.35.
     */
    public String m_RMSD;
    
    static String CFG_FIX = "fix";
    /**
     * When true, -fix is added to the command line.
     */
    boolean m_fix;
    
    public static NodeLogger logger = NodeLogger.getLogger(ImprefNodeModel.class);

	public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;

	/**
	 * Wall-clock milliseconds when execute last finished successfully; 0 before that.
	 */
	public long m_endOfExecutionTime = 0;

	/**
	 * Streams used to fill view 0; execute sets them to null before a run and closes them when it
	 * ends or fails.
	 */
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;


	public InputStream[] execISout;
	public InputStream[] execISerr;

	/**
	 * Holds the view-updating thread so execute can join it; the array itself is also passed to
	 * that thread's helper.
	 */
	Thread[] m_thread;
	public Process[] m_procArr;

    /**
     * One input port and one output port. Every per-view array is sized for a single view with
     * blank text, and add-to-view arrays are empty; defaults are the FFLDUtils default force
     * field, RMSD 0.35 and fix off.
     */
    protected ImprefNodeModel() {
        super(1,1);
        useWinSh[0] = false;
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
        m_columnName = "";
        m_fn_columnName = "";
        m_oplsVersion = FFLDUtils.getDefault();
        m_RMSD = "0.35";
        m_fix = false;

		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		m_endOfExecutionTime = 0;
		for (int i=0; i<viewText.length; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
			viewShouldLogOnError[i] = false;
		}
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
     * Flow: check license, temp dir and DRARALIN; run impref row by row on a worker thread
     * while a second thread feeds the views; join both; then turn the per-row result files into
     * the output table.
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {


		HashMap[] smilesColToMolCol = new HashMap[1];

		for (int i=0; i<smilesColToMolCol.length; i++) {
			smilesColToMolCol[i] = new HashMap<String, String>();
		}
		String newline = MAEFileUtils.newline;

		// Cleared at the start so the waitForAllJobIds call at the end does not see job ids left
		// over from an earlier run.
		allJobIdsToWaitFor.removeAllElements();

		final Vector<File> allTempFiles = new Vector<File>();
		final Vector<Reader> allTempReaders = new Vector<Reader>();
		// Fails before any temp file is written when the license flag is off or when the temp.dir
		// preference is not an existing directory.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}
		String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		final File tmpDirF = new File(tmpDirStrF);
		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		// Blanks the view text from the previous run so the view starts empty.
		for (int i=0; i<viewText.length; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
		}
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		// Without DRARALIN the impref path cannot be built. The status flags are set to error and
		// the views notified before the throw, so the view shows Error instead of the previous
		// state.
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
		final String draralinVar = draralinVarTMP + MAEFileUtils.separator;
		// Random prefix shared by every temp file of this run, e.g. impref_-81234, since nextInt
		// can be negative; cleanup deletes the files in tmpDir that start with it.
		final String m_jobname = "impref_" + new Random().nextInt();

		final String[] cmdlines = new String[1];

		final File tmpDir = tmpDirF;
		m_exec = exec;
		// One slot per command line. hasAllErrors starts true and is cleared by the first output
		// row that has a result.
		final boolean[] hasErrors = new boolean[1];
		final boolean[] hasAllErrors = new boolean[1];
		final boolean[] hasErrorsForLine = new boolean[1];
		for (int cmdIdx = 0; cmdIdx < cmdlines.length; cmdIdx++) {
			hasErrors[cmdIdx] = false;
			hasAllErrors[cmdIdx] = true;
			hasErrorsForLine[cmdIdx] = false;
		}
		// Resets the process and stream slots so nothing from a prior run reaches the views.
		for (int procIdx = 0; procIdx < procs.length; procIdx++) {
			procs[procIdx] = null;
		}
                for (int streamIdx = 0; streamIdx < viewStream.length; streamIdx++) {
                    viewStreamFromExec[streamIdx] = 0;
                    viewStream[streamIdx] = 0;
                    viewIsStream[streamIdx] = false;
                    viewFiles[streamIdx] = null;
                }
                for (int addIdx = 0; addIdx < addToViewStream.length; addIdx++) {
                    addToViewStreamFromExec[addIdx] = 0;
                    addToViewStream[addIdx] = 0;
                    addToViewStreamViewNumber[addIdx] = 0;
                    addToViewFiles[addIdx] = null;
                    addToViewIsStream[addIdx] = false;
                }

        // Final alias so that the anonymous worker thread can read the input table.
        final BufferedDataTable[] finData = inData;
        // The worker thread stores its failure here; execute rethrows it on the calling thread
        // after joining.
        final Exception[] execError = new Exception[1];


        // For each input row in table order, the worker writes the cell to a .mae file, runs
        // impref on it and waits for it to exit, so only one process runs at a time.
        Thread execThread = new Thread() {
        	public void run(){
				try {
					// Row numbers start at 1 and match fileNumber in the output loop, so row n's
					// input <job>_in_n.mae pairs with the result <job>_in_n_ref.mae.
					int m_rowNumber = 1;

					Process proc = null;

					m_exec.setProgress(0.0);
					m_rowNumber = 1;
					logger.info("Starting to execute " + finData[0].getRowCount() + " Rows..." );

					long prevAllTime = System.currentTimeMillis();


					RowIterator ri = finData[0].iterator();
					while (ri.hasNext()) {

						DataRow dr = ri.next();

					long prevTime = System.currentTimeMillis();

						// Rebuilt from scratch for every row because the options below are
						// appended to it.
						cmdlines[0] = draralinVar + "utilities" + MAEFileUtils.separator + "impref -NOJOBID";

						final File inputFile = new File(tmpDir + MAEFileUtils.separator + m_jobname + "_in_"+m_rowNumber+".mae");
						// deleteOnExit removes the input when the JVM exits, even if the
						// delete.temp preference leaves it in place.
						inputFile.deleteOnExit();
						m_fn_columnName = inputFile.getName();
					long prevFileTime = System.currentTimeMillis();

						logger.info("Preparing input file '" + inputFile.getAbsolutePath()  + "'");
						// The column is looked up by name for each row; writeInputFileForCell
						// receives the column type, the cell, the row number and the whole row.
						int colNum = finData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
						MAEFileUtils.writeInputFileForCell(inputFile, finData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType(), dr.getCell(colNum), -1, m_rowNumber, dr);

					logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevFileTime)/1000.0)  + " seconds");

							// Example with fix on and RMSD 0.35: <DRARALIN>/utilities/impref
							// -NOJOBID -fix  -f <ffld value> -r 0.35   impref_42_in_1.mae. The
							// input is named without a directory, which works because the process
							// is started in tmpDir.
							if (m_fix == true) {
								cmdlines[0] = cmdlines[0] + " -fix ";
							} else {
								cmdlines[0] = cmdlines[0] + " ";
							}
							cmdlines[0] = cmdlines[0] + " -f ";
							cmdlines[0] +=  FFLDUtils.getFFLDValueForCommandline(     FFLDUtils.FFLDNode.IMPREF, m_oplsVersion);
							cmdlines[0] = cmdlines[0] + " -r " + m_RMSD + " ";
							cmdlines[0] = cmdlines[0] + "  " + m_fn_columnName;


							logger.info("Row #" + m_rowNumber + ": " + getDateString() + " cmdline='" + cmdlines[0] +  "'");
							// On Windows the command is wrapped in a batch script under
							// DRARALIN_KNIME_SCRIPTS, which is copied there first if absent. With
							// useWinRun, winrun.bat is used and only the text after any 'run ' is
							// kept; otherwise run.bat gets the file-name-converted command.
							String [] execArr = {cmdlines[0]};
							if (MAEFileUtils.isWindows) {
								if (useWinRun[0]) {
									if (execArr[execArr.length-1].indexOf("run ") >= 0) {
										execArr[execArr.length-1] = execArr[execArr.length-1].substring(execArr[execArr.length-1].indexOf("run ") + 4);
									}
									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
									execArr = new String[] {"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " + execArr[execArr.length-1]};

								} else {
									MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
									execArr[execArr.length-1] = MAEFileUtils.convertFileName(execArr[execArr.length-1]);
									execArr = new String[] {"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArr[execArr.length-1]};
								}
								logger.info("WINDOWS: '" + execArr[execArr.length-1] + "'");


							}

					if (execArr.length == 1) {


							// The process is started with tmpDir as its working directory.
							proc = MAEFileUtils.exec(execArr[0], null, tmpDir);

					} else {

							proc = Runtime.getRuntime().exec(execArr, null, tmpDir);

					}

					// Order matters: slot 0's view state is cleared before the new process is
					// stored, then reloadProc is given procs holding it. waitFor blocks this
					// thread until impref exits.
					clearProc(0);
					procs[0] = proc;
					reloadProc(0);
					proc.waitFor();

					logger.info("Row #" + m_rowNumber + " complete in " + ((System.currentTimeMillis() - prevTime)/1000.0)  + " seconds");
						if (m_exec != null) {
							// cmdlines.length is 1, so this reduces to rowNumber / rowCount, e.g.
							// row 3 of 10 gives 0.3.
							m_exec.setProgress(0*1.0/cmdlines.length + m_rowNumber*1.0/(1.0*cmdlines.length*finData[0].getRowCount()));
						}


						// Pulls any pending output into the views after each row.
						MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
						// A cancel is seen either through the KNIME context or through the
						// m_isCanceled flag. Breaking skips the remaining rows but still reaches
						// the job-id wait below.
						boolean isCan = false;
						try {
							if (m_exec != null) {
								m_exec.checkCanceled();
							}
							if (m_isCanceled) {
								isCan = true;
							}
						} catch (CanceledExecutionException cee) {
							isCan = true;
						}
						if (isCan) {
							m_isRunning = false;
							m_status = "Canceled";
							m_isCanceled = true;
							notifyViews(this);
							thisObj.beforeCanceledException();
							break;
						}


						m_rowNumber++;
					}


					// Hands the collected job ids to MAEFileUtils to wait on before the total time
					// is logged.
					MAEFileUtils.waitForAllJobIds(allJobIdsToWaitFor, logger, m_exec, tmpDir);
					logger.info("All Rows Completed Total time: " + ((System.currentTimeMillis() - prevAllTime)/1000.0)  + " seconds");
					// Stores the last process in m_procArr, the array that is also passed to the
					// view thread's helper.
					m_procArr[0] = proc;
				} catch (IOException ioe) {
					// Only IOException and InterruptedException are recorded in execError; an
					// unchecked exception ends the thread without setting it.
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					execError[0] = ie;
				}
        	}
        };
        // For this run, view 0 is switched to read from a stream of process 0 instead of a file,
        // and every view input stream is set to null before the threads start.
        viewIsStream[0] = true;
        viewStream[0] = 2;
        viewStreamFromExec[0] = 0;
        for (int loopIdx = 0; loopIdx < viewText.length; loopIdx++) {
        	viewText[loopIdx] = "";
        }
        for (int loopIdx = 0; loopIdx < viewFilesIS.length; loopIdx++) {
        	viewFilesIS[loopIdx] = null;
        	viewFilesIS2[loopIdx] = null;
        }
        for (int loopIdx = 0; loopIdx < addToViewFilesIS.length; loopIdx++) {
        	addToViewFilesIS[loopIdx] = null;
        	addToViewFilesIS2[loopIdx] = null;
        }
        // The status flags are set to running and the views notified before the worker starts, so
        // the view shows the run from its first row.
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        notifyViews(this);
        execThread.start();

        // The second thread runs MAEFileUtils.waitForExecThreadAndUpdateViews with execThread, the
        // stop flag, m_thread and every view array, keeping the views updated while rows run.
        m_stopThread[0] = false;
        m_thread[0] = new Thread() {
           	public void run(){

	           		MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);

           	}
        };
        m_procArr[0] = null;
        m_thread[0].start();
		try {
			// Waits for all rows to finish, ignoring any Throwable from join, then joins the view
			// thread too, so both threads are done before any output is read.
			execThread.join();
		} catch (Throwable t) {
		}
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;
		m_procArr[0] = null;

		// One last view update after both threads have ended, so output from the final row is
		// shown.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
	    // On cancel the readers and view streams are closed, and, if delete.temp is on, every file
	    // with this job prefix is removed before the throw.
	    if (m_isCanceled) {

	    	MAEFileUtils.clearReaders(allTempReaders);
	    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
	    	if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
	    		logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
	    		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
	    	}
			beforeCanceledException();
            throw new Exception("Canceled");
        }
		// A failure from the worker thread is rethrown here after cleanup, with the status set to
		// error.
		if (execError[0] != null) {
			releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDir);
			setStatus(Status.ERROR);
			throw execError[0];
		}
        // The output spec is a single CT column of MaestroCell at index dcscPlace, which is 0; its
        // ct_fields property is filled in while the result files are read.
        final boolean[] redoDataTableSpec = new boolean[1];
        final BufferedDataTable[] outputBT = new BufferedDataTable[1];
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int loopIdx = 0; loopIdx < dataColumnSpecCreators.length; loopIdx++) {
			dataColumnSpecCreators[loopIdx] = new Vector<DataColumnSpecCreator>();
		}
        DataColumnSpecCreator dcsc = null;
		int dcscPlace = -1;
		// Collects every property name found in the result structures, for the ct_fields list.
		HashSet<String> allProps = new HashSet<String>();
		boolean finished = false;
		redoDataTableSpec[0] = true;

		DataColumnSpecCreator ctCreator;
		ctCreator = new DataColumnSpecCreator("CT", DataType.<MaestroCell>getType(MaestroCell.class));
		dcscPlace = dataColumnSpecCreators[0].size();
		dataColumnSpecCreators[0].add(ctCreator);
		final BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		final DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
			MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);


        int rowID = 0;
        int colID = 0;
        long prevOutputTime = System.currentTimeMillis();


                logger.info("Preparing output");

		// fileNumber walks the result files in step with rowID, so file n belongs to output row
		// n-1.
		int fileNumber = 1;
		String fileNumberString = String.format("%d", new Integer(fileNumber));
		boolean continueToNextRow = true;
		boolean anyOutput = false;


		rowID = 0;
		colID = 0;

		RowIterator rowIteratorForKey = null;
		HashSet<String> allRowKeys = new HashSet<String>();
		if (inData.length > 0) {
			rowIteratorForKey = inData[0].iterator();
		}
	    while (continueToNextRow) {
	    	hasErrorsForLine[0] = false;
	    	final DataRow dataRowForKey = rowIteratorForKey != null && rowIteratorForKey.hasNext() ? rowIteratorForKey.next() : null;
			RowKey rk = null;
			// Keys are Row0, Row1 and so on; the loop advances rowID past any key that is already
			// used.
			for (rk = new RowKey("Row" + rowID); allRowKeys.contains(rk.toString()); rk = new RowKey("Row" + rowID)) {
				rowID++;
			}
			allRowKeys.add(rk.toString());

	    	Vector allDataCells = new Vector();

		    try {
				// The result file for this row; if present, its text decides the CT cell.
				if (new File(tmpDir + MAEFileUtils.separator + m_jobname + "_in_"+fileNumberString+"_ref.mae").exists()) {


					StringBuffer sb = new StringBuffer();
					BufferedReader br = null;

					File f = null;


					// The whole file is read into memory one line at a time, joined with
					// MAEFileUtils.newline. The reader is also tracked so cleanup can close it if
					// reading fails.
					br = new BufferedReader(new FileReader(f = new File(tmpDir + MAEFileUtils.separator + m_jobname + "_in_"+fileNumberString+"_ref.mae")));
					allTempReaders.add(br);

					String line = null;

				    while ((line = br.readLine())!= null) {
						sb.append(line + MAEFileUtils.newline);
					}
					br.close();

					String sbString = sb.toString();
					// Text without any Maestro block gives a missing cell and marks this row as
					// having an error.
					if (!MAEFileUtils.hasAnyMaestro(sbString)) {
                    	allDataCells.add(DataType.<MaestroCell>getMissingCell());
                    	hasErrorsForLine[0] = true;
					} else {
						int sbPlace = -1;
						// Drop the leading s_m_m2io_version header block
						if ((sbPlace = sbString.indexOf("s_m_m2io_version")) >= 0) {
							int sbEndPlace = -1;
							// Everything up to the first } after the version key is cut, e.g. the
							// text 'A s_m_m2io_version B } C' keeps only 'C'.
							sbEndPlace = sbString.indexOf("}", sbPlace);
							final Object cellStr = sbString.substring(sbEndPlace+1).trim();

							// Property names are gathered before the cell is built, so ct_fields
							// covers every row read so far.
							MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps, m_exec, logger, tmpDirF, allTempFiles);
							allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));


						} else {
							final Object cellStr = sb.toString();

							MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps, m_exec, logger, tmpDirF, allTempFiles);
							allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));

						}
					}
					fileNumber++;
					fileNumberString = String.format("%d", new Integer(fileNumber));
			    } else {
                	// With no result file, a missing cell is added. The first time this happens,
                	// ct_fields is written from the properties gathered so far plus '# atoms' and
                	// '# bonds', each followed by a tab, e.g. A and B give 'A\tB\t# atoms\t#
                	// bonds\t', with the order of the set not fixed. The loop reads one file past
                	// the last row, so this branch also runs on that extra pass.
                	allDataCells.add(DataType.<MaestroCell>getMissingCell());
					fileNumber++;
					fileNumberString = String.format("%d", new Integer(fileNumber));
					hasErrorsForLine[0] = true;

					if (!finished) {
						Hashtable<String, String> outProps = new Hashtable<String, String>();
						try {
							String ctFieldsString = "";

							for (Iterator it = allProps.iterator(); it.hasNext(); ) {
								ctFieldsString += (it.next() + "\t");
							}
							ctFieldsString += ("# atoms\t");
							ctFieldsString += ("# bonds\t");


							outProps.put("ct_fields", ctFieldsString);

						} catch (Exception ex) {
							ex.printStackTrace();
						}
						dcsc = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(dcscPlace);
						DataColumnProperties dcp = dcsc.createSpec().getProperties();
						new HashMap<>();
						// cloneAndOverwrite keeps the column's other properties and replaces only
						// ct_fields.
						dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
			        	redoDataTableSpec[0] = true;
			        	finished = true;
					}


			    }
		    } catch (ArrayIndexOutOfBoundsException aibe) {
				// Treated as the end of the results: the loop stops, and ct_fields is set if that
				// has not happened yet.
				continueToNextRow = false;

				if (!finished) {
					Hashtable<String, String> outProps = new Hashtable<String, String>();
					try {
						String ctFieldsString = "";

						for (Iterator it = allProps.iterator(); it.hasNext(); ) {
							ctFieldsString += (it.next() + "\t");
						}
						ctFieldsString += ("# atoms\t");
						ctFieldsString += ("# bonds\t");

						outProps.put("ct_fields", ctFieldsString);

					} catch (Exception ex) {
						ex.printStackTrace();
					}
					dcsc = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(dcscPlace);
					DataColumnProperties dcp = dcsc.createSpec().getProperties();
					new HashMap<>();
					dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
		        	redoDataTableSpec[0] = true;
		        	finished = true;
				}


		    } catch (OutOfMemoryError ex) {
            	// Out-of-memory and any other exception release the temp files and streams, mark
            	// the node as error and rethrow.
            	logger.error("OutOfMemoryError: message='" + ex.getMessage() +  "'");
		    	releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDir);
				setStatus(Status.ERROR);
				beforeCanceledException();
				throw ex;


            } catch (Exception ex) {
            	logger.error("Exception: message='" + ex.getMessage() +  "'");
		    	releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDir);
				setStatus(Status.ERROR);
				beforeCanceledException();
				throw ex;

            }

		    // Example with 2 input rows: the passes with rowID 0 and 1 add rows. The third pass
		    // reads file 3, finds it absent, sets ct_fields, sees rowID 2 >= 2 and leaves without
		    // adding a row.
		    if (rowID >= inData[0].getRowCount()) {
		    	continueToNextRow = false;
		    }

			// Cancel is checked once per output row, and a cancel releases the temp resources
			// before the throw.
			boolean isCan = false;
			try {
				exec.checkCanceled();
			} catch (CanceledExecutionException cee) {
				isCan = true;
			}
			if (isCan) {
				releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDir);
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled = true;
				notifyViews(this);
				thisObj.beforeCanceledException();
				throw new Exception("Canceled");
			}

		    if (!continueToNextRow) {
		    	break;
		    }

			// Copies the cells collected for this row, just the CT cell, into a row and folds its
			// error flag into hasErrors and hasAllErrors.
			if (continueToNextRow) {
				anyOutput = true;
				DataCell[] dc = new DataCell[allDataCells.size()];
				int q = 0;
				Enumeration cellEnum = allDataCells.elements();
				while (cellEnum.hasMoreElements()) {
					dc[q] = (DataCell)(cellEnum.nextElement());
					q++;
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
		// No row was added, e.g. for an empty input table, where the first pass stops at once. The
		// node ends in Error after the view thread finishes, view text is logged where requested,
		// and temp resources are released.
		if (!anyOutput) {

			com.draralin.knime.util.JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if (m_thread[0] != null) {
				if (m_thread[0].isAlive()) {
					m_thread[0].join();
				}
			}
			notifyViews(this);

			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDir);

			throw new Exception("Output files not found.");
		}


				logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevOutputTime)/1000.0)  + " seconds");
		// Builds the final table from the container, applying the updated CT column spec because
		// redoDataTableSpec is set.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);


	    MAEFileUtils.clearReaders(allTempReaders);
    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
    	if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
    		logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
    		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
    	}

		// Final status: views are notified, m_exec is cleared and the end time is recorded.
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
     * Cleanup shared by the error and cancel paths. It closes the tracked readers and all view
     * input streams. Only when the delete.temp preference is on does it delete the files in tmpDir
     * starting with jobname and the tracked temp files.
     */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, String jobname, File tmpDir) {
    	MAEFileUtils.clearReaders(allTempReaders);
    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
    	if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
    		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
    		MAEFileUtils.clearFiles(allTempFiles);
    	}
    }

    /**
     * Nothing is kept between runs here; execute itself resets the view text and status flags on
     * the next run.
     */
    protected void reset() {
    }




    /**
     * If the saved column is missing from the input, this falls back to the first column
     * compatible with MaestroValue; if none fits, it throws InvalidSettingsException. The output
     * is one CT column of MaestroCell.
     */
    protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
    	Vector<String> invalidSettingsStrings = new Vector<String>();
 		// A name that no longer exists in the input is dropped so that the search below can
 		// replace it.
 		if (inSpecs != null && inSpecs[0] != null && m_columnName != null) {
			if (inSpecs[0].getColumnSpec(m_columnName) == null) {
				m_columnName = null;

			}
		}
		if (m_columnName == null || m_columnName.trim().length() == 0) {
			for (int i=0; i<inSpecs[0].getNumColumns(); i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				if (dt.isCompatible(MaestroValue.class)) {
					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;

				}
			}
		}

		// Checked again after the fallback, so a table with no Maestro-compatible column is
		// rejected.
		if (m_columnName == null || m_columnName.trim().length() == 0 || inSpecs == null || inSpecs[0] == null || inSpecs[0].getColumnSpec(m_columnName) == null || !inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class)) {
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
		}
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < dataColumnSpecCreators.length; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}



		DataColumnSpecCreator dcsc = null;
		if (inSpecs.length == 0) {
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType.<MaestroCell>getType(MaestroCell.class)));
		} else {

			// The chosen input column's ct_fields is copied onto the CT column so later nodes see
			// the property list before execution; if the column has none, the property set stays
			// empty.
			int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);

			dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", DataType.<MaestroCell>getType(MaestroCell.class)));
			Hashtable<String, String> props = new Hashtable<String, String>();
			String oldProps = "";
			if (oldColIdx >= 0) {
				oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
			}
			if (oldProps != null) {
				props.put("ct_fields", oldProps);
			}
			DataColumnProperties dcp = new DataColumnProperties(props);
			dcsc.setProperties(dcp);
		}


		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			// Messages are joined with ' and ', e.g. two messages a and b give 'a and b'.
			for (Enumeration en = invalidSettingsStrings.elements(); en.hasMoreElements(); ) {
				String iS = (String)(en.nextElement());
				if (en.hasMoreElements()) {
					invString += (iS + " and ");
				} else {
					invString += iS;
				}
			}
            throw new InvalidSettingsException(invString);
		}

        // One output table, whose spec is built from the collected creators in order.
        DataTableSpec[] dts = new DataTableSpec[1];
        for (int i=0; i<dts.length; i++) {
        	if (dataColumnSpecCreators[i].size() > 0) {
        		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
        		int j = 0;
				for (Enumeration en = dataColumnSpecCreators[i].elements(); en.hasMoreElements(); ) {
					dcsc = (DataColumnSpecCreator)en.nextElement();
					allDataColumnSpecsForTable[j] = dcsc.createSpec();
					j++;
				}
				dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
        	}
        }
		return dts;
    }

    /**
     * Stores the four node settings plus the running plugin's bundle version, which the load and
     * validate methods compare against in order to log.
     */
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	settings.addString(CFG_COLUMN_NAME, m_columnName);
    	settings.addString(CFG_OPLS_VERSION, m_oplsVersion);
    	settings.addString(CFG_RMSD, m_RMSD);
    	settings.addBoolean(CFG_FIX, m_fix);
	        String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");   	
		settings.addString(	"draralin_plugin_version", currentVersionString);

    }

    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

	// The version is only logged. A missing key leaves '' and is reported as pre-v10036, and a
	// differing one as an older version; any exception here is ignored.
	String loadedVersionString = "";
	try {
		loadedVersionString =  settings.getString("draralin_plugin_version");
	}
	catch(Exception e){};
	try {
        	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");   	
		if(loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
			logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
		}
		else if ( !currentVersionString.equals( loadedVersionString ) ) {
			logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
		}
	}
	catch(Exception e){};



		// The column name is optional, and when it is absent the current value stays so configure
		// can pick a column. The force field is mapped onto an allowed one, the RMSD must parse as
		// a number, and fix must be present; otherwise InvalidSettingsException propagates.
		try {

			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception ex) {
		}
		m_oplsVersion = FFLDUtils.validateFFLD(settings.getString(CFG_OPLS_VERSION),m_allowedFFLDs); //get the opls_version to a good specific one
		m_RMSD = checkRMSD(settings.getString(CFG_RMSD));
		m_fix = settings.getBoolean(CFG_FIX);

		// View text and status are loaded if present; the first missing key silently stops this
		// block, leaving the remaining fields unchanged.
		try {
			for (int viewNum=0; viewNum < viewText.length; viewNum++) {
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
		} catch (InvalidSettingsException ise) {

		}

    }

    /**
     * Makes the same checks as loadValidatedSettingsFrom without changing any field: the force
     * field and fix must exist and the RMSD must parse.
     */
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

	String loadedVersionString = "";
	try {
		loadedVersionString =  settings.getString("draralin_plugin_version");
	}
	catch(Exception e){};
	try {
        	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");   	
		if(loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
			logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
		}
		else if ( !currentVersionString.equals( loadedVersionString ) ) {
			logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
		}
	}
	catch(Exception e){};


		try {

			settings.getString(CFG_COLUMN_NAME);
		} catch (Exception ex) {}

		settings.getString(	CFG_OPLS_VERSION);
		checkRMSD(settings.getString(CFG_RMSD));
		settings.getBoolean(CFG_FIX);
    }

    /**
     * Null or non-numeric text is rejected; otherwise the trimmed text is returned, e.g. ' 0.35 '
     * gives '0.35' and 'abc' throws. Double.parseDouble also accepts forms such as '1e-1'.
     */
    private static String checkRMSD(String rmsd) throws InvalidSettingsException {
		if (rmsd == null) {
			throw new InvalidSettingsException("RMSD must be a number");
		}
		String trimmed = rmsd.trim();
		try {
			Double.parseDouble(trimmed);
		} catch (NumberFormatException nfe) {
			throw new InvalidSettingsException("RMSD must be a number: '" + rmsd + "'");
		}
		return trimmed;
    }


    /**
     * Restores the status flags and per-view text from internalData.xml; when the file is absent
     * nothing changes. A missing key is rethrown as an IOException with the settings error as its
     * cause.
     */
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

        try {
            File f = new File(nodeInternDir, "internalData.xml");
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                ConfigRO config = NodeSettings.loadFromXML(fis);
                fis.close();
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");
				for (int viewNum=0; viewNum < viewText.length; viewNum++) {
					ConfigRO subConfig = config.getConfig("view_" + viewNum);
					viewText[viewNum] = subConfig.getString("view");
					beforeViewText[viewNum] = subConfig.getString("bview");
					afterViewText[viewNum] = subConfig.getString("aview");
					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				}
            } else {
            	return;
            }
        } catch (InvalidSettingsException e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }

    }

    /**
     * Writes the status flags and, for each view, a subconfig view_<n> holding view, bview, aview
     * and hview, with null text stored as ''. Form-feed characters (code 12) are stripped from the
     * view text in place before saving.
     */
    protected void saveInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
		Config config = new NodeSettings("Impref_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		for (int viewNum=0; viewNum < viewText.length; viewNum++) {
			Config subConfig = config.addConfig("view_" + viewNum);
			if (viewText[viewNum] != null) {
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf((char)12), "");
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

}
