package com.draralin.knime.node.sortfilter;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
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
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.CloseableRowIterator;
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
 * Node with one input and one output. It writes the structures to a temporary .mae file, runs
 * sort-filterCLI.py through $DRARALIN/run, and returns the CTs from the script's output as a
 * single CT column. The per-executable and per-view arrays are sized 1, and the addToView arrays
 * are sized 0.
 */
public class SortFilterNodeModel extends SchroNodeModel {
	/** reference to the node model itself, so it can be passed into the views' constructors */
	SortFilterNodeModel thisObj = null;
	/** name of the node */
	static String nodeName = "SortFilter";

	/**
	 * @return DateString which is used for sending a simple timestamp to the logger for debugging
	 */
	static String getDateString() {
		// If the pattern formatter throws, the locale's short-date, long-time format is used
		// instead.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	/** array of processes for this execute(); index 0 is the single executable */
	Process[] procs = new Process[1];

	/** keeps track if each executable has a view that reads from its stream */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1]; 

	/** keeps track if what stream to get for each hasViewThatReadsFromStream executable */
	int[] viewStreamFromExec;
	/** keeps track if what stream to get for each addToexecutable */
	int[] addToViewStreamFromExec;
	/** keeps track if what stream to get for each hasViewThatReadsFromStream executable */
	int[] viewStream;
	/** keeps track if what stream to get for each addToexecutable */
	int[] addToViewStream;
	/** keeps track if what exec and view to add to for each addToexecutable */
	int[] addToViewStreamViewNumber; 
	/** keeps track which hasViewThatReadsFromStream is text only or requires file */
	boolean[] viewIsStream; 
	/** keeps track which addToViewStream is text only or requires file */
	boolean[] addToViewIsStream;
	/** keeps track of all the files for view content requested -- set before the execution; null if no file */ 
	File[] viewFiles; 
	/** keeps track of all the files for addToView content requested -- set before the execution; null if no file */ 
	File[] addToViewFiles; 

	/** 
	 * clears the proc and all data associated with
	 * @param procNum the proc index to clear
	 */
	public void clearProc(int procNum) {
		// Views are notified only when MAEFileUtils reports that something was cleared.
		boolean shouldNotify = 
			MAEFileUtils.clearProc(this.viewFilesIS, this.viewFilesIS2, this.viewStreamFromExec, 
					this.addToViewStreamFromExec, this.viewStream, this.viewText, this.addToViewStream, 
					this.addToViewStreamViewNumber, this.addToViewFilesIS, this.addToViewFilesIS2, this.viewTextIsHTML, 
					this.execISout, this.execISerr, logger, procNum);

		// notify the views if anything was cleared
		if (shouldNotify) notifyViews(this);
	}

	/** 
	 * reload proc and all data associated with
	 * @param procNum the proc index to reload
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(this.viewFilesIS, this.viewFilesIS2, this.viewStreamFromExec, this.addToViewStreamFromExec, 
				this.viewStream, this.addToViewStream, this.addToViewFilesIS, this.addToViewFilesIS2, this.viewTextIsHTML, 
				this.viewIsStream, this.addToViewIsStream, this.beforeViewText, this.afterViewText, 
				this.viewFiles, this.addToViewFiles, executableHasViewThatReadsFromStream, 
				this.execISout, this.execISerr, this.procs, procNum);
	}

	/** use winrun to run the process on Windows rather than use the sh fix */
	boolean[] useWinRun = new boolean[1] ;
	/** use sh when running the process on Windows */ 
	boolean[] useWinSh = new boolean[1]; 
	/** pass the command unchanged when running the process on Windows */ 
	boolean[] useWinNothing = new boolean[1];

	/** set the keys in a config when saving files */
	static String CFG_COLUMN_NAME = "column_name";
	/** set the column name */
	String m_columnName;
	/** set the input file name */
	String m_fn_columnName;
	/** set the keys in a config when saving files */
	static String CFG_POSE_KEEP = "pose_keep";
	/** set the pose to keep */
	public String m_poseKeep;
	/** set the keys in a config when saving files */
	static String CFG_JOB_NAME = "jobname";
	/** set the job name */
	public String m_jobname;
	/** the logger instance*/
	public static NodeLogger logger = NodeLogger.getLogger(SortFilterNodeModel.class);
	/** whether the view should write its error to the logger upon failure */
	public boolean[] viewShouldLogOnError;
	/** keeps track of which hasViewThatReadsFromStream is text only or requires file; for text only, the content in viewText is used */ 
	public boolean[] viewTextIsHTML;
	/** the text displayed before each hasViewThatReadsFromStream */
	public String[] beforeViewText;
	/** the text displayed for each hasViewThatReadsFromStream */
	public String[] viewText;
	/** the text displayed after each hasViewThatReadsFromStream */
	public String[] afterViewText;
	/** the time when execution completed */
	public long m_endOfExecutionTime;
	/** keeps track of all the InputStreams for view content requested */ 
	public InputStream[] viewFilesIS;
	/** keeps track of all the InputStreams for view content requested */ 
	public InputStream[] viewFilesIS2;
	/** keeps track of all the InputStreams for view content requested */ 
	public InputStream[] addToViewFilesIS;
	/** keeps track of all the InputStreams for view content requested */ 
	public InputStream[] addToViewFilesIS2;
	/** keeps track stdout for execution  */
	public InputStream[] execISout;
	/** keeps track stderr for execution  */
	public InputStream[] execISerr; 
	/** the thread that is run for each executable */
	Thread[] m_thread;
	/** the process that is run for each executable */
	public Process[] m_procArr;

	/**
	 * Constructor for the node model.
	 * Creates a node model with one data input and one data output.
	 */
	protected SortFilterNodeModel() {
		// One data input, one data output.
		super(1, 1);
		m_columnName = ""; 
		/** do not use sh when running the process on Windows */
		useWinSh[0] = false; 
		/** do not pass the command unchanged on Windows */
		useWinNothing[0] = false;
		/** each of the executables has a type of checking for errors */
		executableHasViewThatReadsFromStream[0] = false;
		m_fn_columnName = "";
		// The default pose keep must parse as a number, as execute requires.
		m_poseKeep = "30.0";
		m_jobname = "";
		viewShouldLogOnError=new boolean[1];
		viewTextIsHTML=new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];//number of views to number of execs
		afterViewText = new String[1];
		viewStreamFromExec = new int[1]; // default is to use viewIS from exec 0
		addToViewStreamFromExec = new int[0]; 
		viewStream = new int[1]; // default is to use viewIS
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0]; 
		viewIsStream = new boolean[1];
		addToViewIsStream = new boolean[0]; 
		viewFiles = new File[1]; // default is null
		addToViewFiles = new File[0]; 
		m_endOfExecutionTime=0;
		for (int i=0; i<1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}
		viewFilesIS = new InputStream[1]; // these be null
		viewFilesIS2 = new InputStream[1]; // these be null
		addToViewFilesIS = new InputStream[0]; // these be null
		addToViewFilesIS2 = new InputStream[0]; // these be null
		execISout = new InputStream[1]; // keeps track stdout
		execISerr = new InputStream[1]; // keeps track stderr
		m_thread = new Thread[1];
		m_thread[0]=null;
		m_procArr = new Process[1];
		m_procArr[0] = null;
		// The anonymous watcher thread passes this reference on to MAEFileUtils.
		thisObj = this;
	}

	/**
	 * Writes the input structures to a temporary file, runs the sort-filter script and reads its output.
	 * @see org.knime.core.node.NodeModel#execute(BufferedDataTable[],ExecutionContext)
	 */
	@SuppressWarnings("unchecked")
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
		HashMap[] smilesColToMolCol = new HashMap[1];
		for (int s=0; s<1; s++) smilesColToMolCol[s] = new HashMap();
		String newline = MAEFileUtils.newline;

		allJobIdsToWaitFor.removeAllElements();
		int i=0;
		final Vector<File> allTempFiles=new Vector<File>();
		final Vector<Reader> allTempReaders=new Vector<Reader>();

		// The license is checked before any file or process is touched.
		if (!DraralinUIPlugin.getHasLicense()) throw new Exception("License is not correctly set");
		final String tmpDirPref = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		final File tmpDir = new File(tmpDirPref);

		// The preferred temporary directory must already exist as a directory. It is never created
		// here.
		if (!(tmpDir.exists() && tmpDir.isDirectory())) {
			throw new Exception("Temporary Directory '" + tmpDirPref + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		// init the views to clear anything from a previous execution
		for (i=0; i<1; i++) {
			beforeViewText[i]="";
			viewText[i]="";
			afterViewText[i]="";
			viewTextIsHTML[i]=false;
		}

		// Check if DRARALIN variable is set 
		String draralinDir = MAEFileUtils.getenv("DRARALIN");
		// A missing DRARALIN variable sets the error status and notifies the views before
		// throwing, so the view shows "Error".
		if (draralinDir == null) {
			FileNotFoundException e= new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled=false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw e;
		}
		String scriptsDir = draralinDir + MAEFileUtils.separator;
		// This name prefixes every output file (<jobname>-out.mae, .log), and cleanup deletes
		// every file in tmpDir that starts with it. It replaces any saved job name on each run.
		// Math.abs(Integer.MIN_VALUE) stays negative, so the number can carry a minus sign.
		m_jobname = "sort_filter_job_" + "" + Math.abs((new Random().nextInt()));

		// start of thread creation stuff 
		final String outputDir = tmpDirPref;
		
		m_exec=exec;
		final String[] cmdlines = new String[1];//array of job name command lines to launch
		final boolean[] hasErrors = new boolean[1];//if anything from a row has an error
		final boolean[] hasAllErrors = new boolean[1];//if anything has no error
		final boolean[] hasErrorsForLine = new boolean[1];//if anything from a row has an error
		for (i=0; i<1; i++) {
			hasErrors[i] = false;
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;
		}
		// default values
		for (i=0; i<1; i++) procs[i] = null;
		for (i=0; i<1; i++) viewStreamFromExec[i] = 0;
		for (i=0; i<0; i++) addToViewStreamFromExec[i] = 0;
		for (i=0; i<1; i++) viewStream[i] = 0;
		for (i=0; i<0; i++) addToViewStream[i] = 0;
		for (i=0; i<0; i++) addToViewStreamViewNumber[i] = 0;
		for (i=0; i<1; i++) viewIsStream[i] = false;
		for (i=0; i<1; i++) viewFiles[i] = null;
		for (i=0; i<0; i++) addToViewIsStream[i] = false;
		for (i=0; i<0; i++) addToViewFiles[i] = null;
		i=0;// reset for use below

		// build up the command line
		cmdlines[0] = MAEFileUtils.getenv("DRARALIN") + MAEFileUtils.separator + "run " +
		MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "ifd" + MAEFileUtils.separator + 
		"sort-filterCLI.py " + "  ";

		// find the column holding the structures, falling back to the first column
		int colIndex = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
		// If the configured column is missing, the first column is used. configure does not fall
		// back this way.
		if (colIndex < 0) colIndex = 0;
		int colIndexCopy=colIndex;
		File inFile = null;

		// write out the following temporary files
		for (i=0; i<1; i++) {
			inFile=null;
			// The file is created in the preferred temporary directory. It is removed on JVM exit,
			// or earlier by clearFiles when "delete.temp" is set.
			inFile = File.createTempFile("SortFilter_in_", ".mae" ,tmpDir);
			inFile.deleteOnExit();//let Java delete this file
			allTempFiles.add( inFile );
			// set the filenames of the files used for clearing the process' options
			m_fn_columnName=(inFile==null?"":inFile.getName());
			// write out the input structures
			long prepStart = System.currentTimeMillis();
			HashMap<String,String> propertiesDirMap = null; 
			logger.info("Preparing input file '" + inFile.getAbsolutePath() + "'");
			// Only input table 0 is written.
			if (i==0) MAEFileUtils.writeTypeToFileFromColumn(inFile, inData[i], colIndex,
					propertiesDirMap, false, m_exec, smilesColToMolCol[i], m_columnName);
			logger.info("Finished preparing file time "+ (((System.currentTimeMillis() - prepStart)/1000.0) +" seconds"));
		}

		cmdlines[0] += " -HOST " + JobHostManager.prepareHostString(m_hostname);
		cmdlines[0] += " --jobname=" + m_jobname;
		cmdlines[0] += " --output=" + m_jobname + "-out.mae";
		// A null pose keep becomes "", which fails the parse. Whitespace is trimmed, so " 5 " is
		// passed as "5". Any non-numeric value stops execution before the process starts.
		String poseKeep = (m_poseKeep == null ? "" : m_poseKeep.trim());
		try {
			Double.parseDouble(poseKeep);
		} catch (NumberFormatException nfe) {
			throw new InvalidSettingsException("Pose keep value '" + m_poseKeep + "' is not a number");
		}
		cmdlines[0] += " --pose_keep=" + poseKeep;
		cmdlines[0] += " --logfile=" + m_jobname + ".log";
		// The input file name must come last, after all options.
		cmdlines[0] += "   " + m_fn_columnName;

		// execute process
		final BufferedDataTable[] inTables = inData;
		final IOException[] execError = new IOException[1];
		final Thread execThread = new Thread() {
			public void run() {
				try {
					Process proc = null;
					int rowNumber=1;

					// Monitor performance for running the process
					long startTime = System.currentTimeMillis();

					logger.info(SortFilterNodeModel.getDateString() + ": Running cmdline[0]='=" + cmdlines[0] + "'");
					MAEFileUtils.loadFileToScriptTempIfNotExists("ifd"+MAEFileUtils.separator+"sort-filterCLI.py",logger);

					String[] execArgs=new String[]{cmdlines[0]};
					// The Windows launch options are tried in a fixed order: winrun first, then
					// the unchanged command, then an sh script file, and otherwise the run.bat
					// wrapper.
					if (MAEFileUtils.isWindows) {
						if (useWinRun[0]) {
							// The first "run " and everything before it is cut off (4 characters
							// past the match), so winrun.bat receives only the script and its
							// arguments. For example, ".../run .../ifd/sort-filterCLI.py -HOST x"
							// becomes ".../ifd/sort-filterCLI.py -HOST x".
							if (execArgs[execArgs.length-1].indexOf("run ")>=0)
								execArgs[execArgs.length-1]=execArgs[execArgs.length-1].substring(execArgs[execArgs.length-1].indexOf("run ")+4);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat",logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js",logger);
							execArgs=new String[]{"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat' "+execArgs[execArgs.length-1]};
						} else if (useWinNothing[0]) {
							execArgs[execArgs.length-1] = execArgs[execArgs.length-1];
							execArgs=new String[]{execArgs[execArgs.length-1]};
						} else if (useWinSh[0]) {
							File shFile=File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
							allTempFiles.add(shFile);
							FileWriter fw=new FileWriter(shFile);
							fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length-1]));
							fw.close();
							execArgs[execArgs.length-1]="sh \""+shFile.getAbsolutePath()+"\"";
						}
						else{
							execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",logger);
							execArgs=new String[]{"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+execArgs[execArgs.length-1]};
						}
						logger.info("WINDOWS: '"+execArgs[execArgs.length-1] +"'");
					}

					// If one of the exec cmds has length 1 then you can't call exec with a String[] array -- so handle length-1 and length > 1 differently
					if (execArgs.length == 1) proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
					else proc = Runtime.getRuntime().exec(execArgs, null, tmpDir);

					// procs[0] is set before waitFor so the view thread and clearProc/reloadProc
					// can reach the process while it is still running. m_procArr[0] is set only
					// after it finishes and was not canceled.
					procs[0] = proc;
					proc.waitFor();

					// if this was canceled meanwhile, stop here
					if (m_isCanceled) { return; }

					logger.info("Completed time "+ (((System.currentTimeMillis() - startTime)/1000.0) +" seconds"));
					//remember this new proc
					m_procArr[0] = proc;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		};

		// the log file shown in the view
		if (m_jobname.indexOf(MAEFileUtils.separator)>=0) viewFiles[0] = new File( m_jobname + ".log");
		else viewFiles[0] = new File( outputDir + MAEFileUtils.separator + m_jobname + ".log");

		// clear the current view
		for (int k=0; k<1; k++) viewText[k]="";
		// The view streams and text are reset before status goes to "Running...", so the views
		// never show the previous run's content.
		for (int k=0; k<1; k++) { viewFilesIS[k]=null; viewFilesIS2[k]=null; }
		for (int k=0; k<0; k++) { addToViewFilesIS[k]=null; addToViewFilesIS2[k]=null; }
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled=false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);

		//start execution thread
		execThread.start();
		// This must be false before the watcher thread starts, or the watcher could stop at once.
		m_stopThread[0]=false;
		m_thread[0] = new Thread () {
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(SortFilterNodeModel.this.m_procArr, execThread, SortFilterNodeModel.this.viewIsStream, SortFilterNodeModel.this.viewStream, SortFilterNodeModel.this.viewFilesIS, SortFilterNodeModel.this.viewFilesIS2, SortFilterNodeModel.this.viewTextIsHTML, SortFilterNodeModel.this.viewStreamFromExec, SortFilterNodeModel.this.beforeViewText, SortFilterNodeModel.this.afterViewText, SortFilterNodeModel.this.procs, SortFilterNodeModel.this.addToViewFiles, SortFilterNodeModel.this.addToViewFilesIS, SortFilterNodeModel.this.addToViewFilesIS2, SortFilterNodeModel.this.addToViewIsStream, SortFilterNodeModel.this.addToViewStream, SortFilterNodeModel.this.addToViewStreamViewNumber, 
				SortFilterNodeModel.this.execISout, SortFilterNodeModel.this.execISerr, SortFilterNodeModel.this.executableHasViewThatReadsFromStream, 
				SortFilterNodeModel.this.viewFiles, SortFilterNodeModel.this.addToViewStreamFromExec, 
				SortFilterNodeModel.this.viewText, logger, SortFilterNodeModel.this.thisObj, 
				SortFilterNodeModel.this.m_stopThread, SortFilterNodeModel.this.m_thread, tmpDir);
			}
		};

		// This is cleared before the watcher starts. The exec thread sets it again only after the
		// process has completed without cancel.
		m_procArr[0] = null;
		m_thread[0].start();
		// Exceptions while joining the exec thread are ignored. An IO failure inside it fails the
		// node after the cancel check below; an interrupt inside it is only printed.
		try { execThread.join(); } catch (Throwable t) {}
		if (m_thread[0] != null) m_thread[0].join();
		// set the proc and thread to null 
		m_thread[0] = null;m_procArr[0] = null;
		// end of execution and views are completed // now do the general checks for all nodes with views
		MAEFileUtils.checkAndUpdateViews(thisObj,logger,viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,
				viewStream,viewText,addToViewStream,addToViewStreamViewNumber,addToViewFilesIS,addToViewFilesIS2,
				viewTextIsHTML,viewIsStream,addToViewIsStream,beforeViewText,afterViewText,viewFiles,addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr,procs);
		// The cancel path closes readers and streams, deletes the temp files only if the
		// "delete.temp" preference is set, and then throws.
		if (m_isCanceled) {
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			// functionality for any node to do something just like at the end of the execute() before return
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		if (execError[0] != null) {
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			setStatus(Status.ERROR);
			throw execError[0];
		}

		// names of the columns to create
		boolean[] redoDataTableSpec=new boolean[1];
		BufferedDataTable[] outputBT=new BufferedDataTable[1];
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators=new Vector[1];
		for (int k=0; k<1; k++) dataColumnSpecCreators[k]=new Vector<DataColumnSpecCreator>();
		DataColumnSpecCreator dcsc=null;

		// these have the objects needed to map the ctProperties to output node's DataColumnProperties
		int ctSpecPlace=-1;

		// this is populated in the Iterator and used in dcsc in the preparation of the table
		HashSet<String> allProps=new HashSet<String>();
		boolean propsDone = false;

		// The output spec is always rebuilt from the creators, because its CT column gets new
		// properties at the end.
		redoDataTableSpec[0]=true;
		
		// add the CT output column
		dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
		DataColumnSpecCreator ctSpecCreator = dcsc;
		// The CT column is the first creator, so ctSpecPlace is 0.
		ctSpecPlace = dataColumnSpecCreators[0].size();
		dataColumnSpecCreators[0].add(dcsc);

		BufferedDataContainer bdc[] = new BufferedDataContainer[1];
		DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[1][];

		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		// if there is no output file, return the empty output tables
		try {
			// If neither output file exists, the node finishes with an empty table and a warning,
			// not an error. Only an exception while checking leads to the error branch below.
			if (!new File(tmpDir+MAEFileUtils.separator+m_jobname+"-out.maegz").exists() &&
					!new File(tmpDir+MAEFileUtils.separator+m_jobname+"-out.mae").exists() ) {
				MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
				// cleanup what we can
				MAEFileUtils.clearReaders(allTempReaders);
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
				// delete the temp files
				if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
					MAEFileUtils.clearFiles(allTempFiles);
				// say finished
				exec.setProgress(1,"Finished");
				setWarningMessage("No output found");
				m_isRunning = false;
				m_status = "Finished";
				m_isComplete = true;
				notifyViews(this);
				m_exec=null;
				m_endOfExecutionTime=System.currentTimeMillis();
				return outputBT;
			}
		} catch (Exception ex) {
			JobHostManager.checkScriptsVariable( logger);
			m_isComplete = false;
			m_isCanceled=false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if (m_thread[0] != null && m_thread[0].isAlive()) m_thread[0].join();
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,viewText);
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			throw new Exception("Output file '" + m_jobname+"-out.maegz" + "' not found");
		}

		int rowID=0;
		int colID=0;

		long outputStart = System.currentTimeMillis();
		logger.info("Preparing output");
		BufferedReader reader=null;
		File outFile = null;
		// get the CTs from the outFile
		try{ 
			// The .maegz output is preferred over .mae. MultiMemberGZIPInputStream reads gzip
			// files made of several concatenated members.
			if (new File(tmpDir+MAEFileUtils.separator+m_jobname+"-out.maegz").exists())
			{
				reader = new BufferedReader( new InputStreamReader(new MultiMemberGZIPInputStream(new FileInputStream(outFile = new File(tmpDir+MAEFileUtils.separator+m_jobname+"-out.maegz")))) );
			} else {
				reader = new BufferedReader( new FileReader(outFile = new File(tmpDir+MAEFileUtils.separator+m_jobname+"-out.mae")) );
			}
			allTempReaders.add(reader);
		}catch (Exception ex){
			if (m_thread[0] != null && m_thread[0].isAlive()) m_thread[0].join();
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,viewText);
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			setStatus(Status.ERROR);
			exec.setProgress(1,"Error parsing input");
			throw ex;
		}

		@SuppressWarnings("rawtypes")
		Iterator allCts = MAEFileUtils.parseBufferReaderForCTsIterator(exec, reader, outFile,
				true, true, 1, 100000);

		boolean continueToNextRow=true;
		boolean anyOutput=false;
		rowID=0;
		colID=0;

		CloseableRowIterator iterator =null;
		HashSet<String> allRowKeys=new HashSet<String>();

		if (inData.length>0){iterator = inData[0].iterator();}

		while(continueToNextRow) {
			//clear error status
			hasErrorsForLine[0] = false;

			DataRow inRow=null;
			if (iterator != null) if (iterator.hasNext()) inRow=iterator.next();

			// create a unique RowKey
			RowKey rk=null;
			// Row keys are "Row0", "Row1", … and are not taken from the input rows. rowID advances
			// only when a row is written, and the set skips any key already used.
			rk=new RowKey("Row" + rowID);
			while(allRowKeys.contains(rk.toString())){
				rowID++;
				rk=new RowKey("Row" + rowID);
			}
			allRowKeys.add(rk.toString());

			// cells of the output row
			Vector<DataCell> allDataCells=new Vector<DataCell>();

			if (allCts.hasNext()) {
				// the CT has not been parsed at this point
				Object cellStr = allCts.next();

				// adds the properties to the allProps HashSet for output
				MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps, 
						m_exec, logger, tmpDir, allTempFiles);

				// add the CT
				allDataCells.add(MAEFileUtils.createMaestroInstance(
						cellStr.toString(),
						null, logger));
			} else {
				continueToNextRow=false;
				if (!propsDone) {
					// output is of CT type, populate the DataColumnProperties
					Hashtable<String,String> outProps = new Hashtable<String,String>();
					try {
						String ctFieldsString="";
						Iterator it=allProps.iterator();
						while (it.hasNext()) ctFieldsString+=it.next()+"\t";
						ctFieldsString+="# atoms\t";
						ctFieldsString+="# bonds\t";

						outProps.put("ct_fields", ctFieldsString);
					} catch (Exception ex) {ex.printStackTrace();}

					dcsc = dataColumnSpecCreators[0].get(ctSpecPlace);
					DataColumnProperties dcp = dcsc.createSpec().getProperties();
					HashMap<String,String> allProperties=new HashMap<String,String>();
					dcsc.setProperties(dcp.cloneAndOverwrite(outProps));

					//cause the reset of the DataTableSpec to happen in execution
					redoDataTableSpec[0]=true;
					propsDone = true;
				}
			} 

			// check the exec's isCanceled and if true, close everything and throw the canceled Exception
			boolean isCan=false;
			// Cancellation is checked once per pass, including the final pass that writes no row.
			try { exec.checkCanceled(); } catch(CanceledExecutionException cee) { isCan=true; }
			if ( isCan) {
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled=true;
				notifyViews(this);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);

				// functionality for any node to do something just like at the end of the execute() before return
				beforeCanceledException();
				throw new Exception("Canceled");
			}

			// Now check if we have anything to write and increment the row number
			if (continueToNextRow) {
				anyOutput=true;
				DataCell[] cells = new DataCell[allDataCells.size()];
				int dcIndex=0;
				Enumeration<DataCell> en = allDataCells.elements();
				while (en.hasMoreElements()) {cells[dcIndex]=en.nextElement();dcIndex++;}
				DataRow row = new DefaultRow(rk, cells);
				bdc[0].addRowToTable(row);
				rowID++;
				if (hasErrorsForLine[0]) hasErrors[0]=true;
				if (hasAllErrors[0] && !hasErrorsForLine[0]) hasAllErrors[0]=false;
			}
		}

		// This differs from the missing-file case above. An output file that yields no CT at all
		// is treated as an error, and the node does not return an empty table.
		if (!anyOutput) {
			JobHostManager.checkScriptsVariable( logger);
			m_isComplete = false;
			m_isCanceled=false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if (m_thread[0] != null && m_thread[0].isAlive()) m_thread[0].join();
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,viewText);
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			throw new Exception("Output files not found.");
		}
		logger.info("Finished preparing output: time "+ (((System.currentTimeMillis() - outputStart)/1000.0) +" seconds"));
		// at the end, populate the output tables 
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

		// cleanup what we can
		releaseTempResources(allTempReaders, allTempFiles, tmpDir);

		exec.setProgress(1,"Finished");
		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);
		m_exec=null;
		m_endOfExecutionTime=System.currentTimeMillis();

		return outputBT;
	}

	private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
		if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
			logger.debug("checking to delete temporary files starting with '"  + m_jobname + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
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
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// add all invalid settings to a string and throw an InvalidSettings
		Vector<String> invalidSettingsStrings = new Vector<String>();

		// The host string is normalised here, and any failure is raised as the configure error.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators= new Vector[1]; //main table is [0]
		for (int i=0; i<1; i++) dataColumnSpecCreators[i]=new Vector<DataColumnSpecCreator>();

		// add the column names
		DataColumnSpecCreator dcsc=null;

		// without an input spec only the CT column is created
		if (inSpecs.length==0) dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
		else {
			int oldColIdx = inSpecs[0].findColumnIndex(m_columnName);
			dataColumnSpecCreators[0].add(dcsc= new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));

			// transfer properties if previous column's CT properties can be found
			Hashtable<String, String> props = new Hashtable<String, String>();
			String oldProps = "";
			// If the column is not found, oldProps stays "" and an empty ct_fields is set. If the
			// column lacks the property, getProperty gives null and none is set.
			if (oldColIdx >= 0 ) {
				// then use what's there instead
				oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
			} 
			if (oldProps !=null ) {
				props.put("ct_fields", oldProps);
			}
			DataColumnProperties dcp = new DataColumnProperties(props);
			dcsc.setProperties(dcp);
		}

		// throw an Exception if there any invalidSettings
		if (!invalidSettingsStrings.isEmpty()) { 
			// Messages are joined with " and ", so ["a", "b", "c"] gives "a and b and c".
			String invString = "";
			Enumeration<String> en = invalidSettingsStrings.elements();
			while (en.hasMoreElements()) {
				String iS=en.nextElement();
				if (en.hasMoreElements()) invString += iS + " and ";
				else invString += iS;
			}
			throw new InvalidSettingsException(invString);
		}

		/* as above, set values for each output table */
		DataTableSpec[] dts = new DataTableSpec[1];
		for (int i=0; i<1; i++) {
			// for each iterator
			if (dataColumnSpecCreators[i].size() > 0 ) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[ dataColumnSpecCreators[i].size() ];
				int j=0;
				Enumeration<DataColumnSpecCreator> en = dataColumnSpecCreators[i].elements();
				while (en.hasMoreElements()) {
					dcsc = en.nextElement();
					allDataColumnSpecsForTable[j] = dcsc.createSpec();
					j++;
				}
				// create DataTableSpec for this data Row
				dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
			}//if there is any data to output for this table
		}//for multiple outputs

		return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addString(CFG_POSE_KEEP, m_poseKeep);
		settings.addString(CFG_JOB_NAME, m_jobname);
		settings.addString("hostname", m_hostname);
		// save the version number
		settings.addString("draralin_plugin_version",DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// check the loaded vs. running plugin versions
		String loadedVersionString = "";
		// to handle older versions and allow the save to work right
		try{
			loadedVersionString = settings.getString("draralin_plugin_version");
		}catch(Exception ex){};
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"); 
			// An empty or absent version only logs a message, and any exception here is ignored,
			// so a version mismatch never blocks loading.
			if (  loadedVersionString==null || loadedVersionString.toString().trim().length()==0) {
				// then no version came with the node
				logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				// then the node was saved with a different plugin version
				logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
			}
		} catch (Exception ex) {
			// means no version or old version, if set by loaded
		}

		// to handle older versions and allow the load to work right
		try{m_columnName=settings.getString(CFG_COLUMN_NAME);}catch(Exception ex){}
		// Pose keep, job name and hostname are required. A missing key throws, while column name
		// is optional for older settings.
		m_poseKeep=settings.getString(CFG_POSE_KEEP);
		m_jobname=settings.getString(CFG_JOB_NAME);
		m_hostname = settings.getString("hostname");
		try {
			// A host that cannot be normalised is only logged as a warning. The loaded string is
			// kept.
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		} catch (Exception hex) { logger.warn(hex.getMessage()); } 

		// handle the views
		try{
			// All view and status keys are in one try, so the first missing key silently leaves
			// the rest unchanged.
			for (int viewNum=0; viewNum<1; viewNum++) {
				viewText[viewNum] = settings.getString("view_"+viewNum);
				beforeViewText[viewNum] = settings.getString("bview_"+viewNum);
				afterViewText[viewNum] = settings.getString("aview_"+viewNum);
				viewTextIsHTML[viewNum] = settings.getBoolean("hview_"+viewNum);
			}

			// restore the execution status
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");

		}catch(InvalidSettingsException ex){}
	}

	/**
	 * {@inheritDoc}
	 */  
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// check the loaded vs. running plugin versions
		String loadedVersionString = "";
		// to handle older versions and allow the save to work right
		try{
			loadedVersionString = settings.getString("draralin_plugin_version");
		}catch(Exception ex){};
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"); 
			if (  loadedVersionString==null || loadedVersionString.toString().trim().length()==0 ) {
				// then no version came with the node
				logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				// then the node was saved with a different plugin version
				logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
			}
		} catch (Exception ex) {
			// means no version or old version, if set by loaded
		}

		// check that the required settings are present
		try{settings.getString(CFG_COLUMN_NAME);}catch(Exception ex){}
		// These checks mirror loadValidatedSettingsFrom, so both accept and reject the same
		// settings.
		settings.getString(CFG_POSE_KEEP);
		settings.getString(CFG_JOB_NAME);
		settings.getString("hostname");
	}

	/**
	 * {@inheritDoc}
	 */	
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException   {
		try {
			File f = new File(nodeInternDir, "internalData.xml");
			// Without internalData.xml nothing is restored. The keys must match those written by
			// saveInternals.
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
		} catch (InvalidSettingsException ise) {
			// The settings error is wrapped as an IOException, with the original kept as its
			// cause.
			IOException ioe = new IOException(ise.getMessage());
			ioe.initCause(ise);
			throw ioe;
		}
	}


	/**
	 * {@inheritDoc}
	 */
	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException  {
		Config config = new NodeSettings("SortFilter_internal");

		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		for (int viewNum=0; viewNum<1; viewNum++) {
			Config subConfig = config.addConfig("view_"+viewNum);
			// strip form feeds from the view text before saving
			if (viewText[viewNum] != null) {
				// Form feeds are removed from the stored viewText itself, not only from the saved
				// copy.
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
				subConfig.addString("view",viewText[viewNum]);
			} else {
				// Null texts are saved as "" so loadInternals always finds every key.
				subConfig.addString("view", "");
			}
			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
			if (beforeViewText[viewNum] != null)
				subConfig.addString("bview",beforeViewText[viewNum]);
			else subConfig.addString("bview", "");
			if (afterViewText[viewNum] != null)
				subConfig.addString("aview",afterViewText[viewNum]);
			else subConfig.addString("aview", "");
		}
		// save the config into a file in the internals dir
		Config settings = config;
		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}
}
