/*
 * Runs an external docking script on the structures of two input tables as a KNIME node and
 * returns the docked structures as a one-column table. execute writes the chosen column of each
 * input table to a temporary .mae file and builds one command line from the settings. A worker
 * thread runs it with the temporary directory as its working directory, while a second thread
 * follows the job's log file and refreshes the view. Afterwards execute parses the job's output
 * file into rows. The status flags, view text arrays and process slots are shared by these
 * threads, the inherited view code and the save/load methods; saveInternals and loadInternals
 * persist the status and view text between sessions.
 */
package com.draralin.knime.node.glidedocking;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
import com.draralin.knime.util.MyHostChooserPanel;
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
 * This is the model implementation of GlideDocking and takes care of the data processing
 * in KNIME.
 * 
 * @see org.knime.core.node.NodeModel
 */
public class GlideDockingNodeModel extends SchroNodeModel {
    /**
     * Set to this at the end of the constructor. The thread bodies and configure reach the model
     * through it, and it is the model handed to the view helpers.
     */
    GlideDockingNodeModel thisObj = null;
    static String nodeName = "GlideDocking";

    /**
     * Formats the current time with the pattern "HH:mm:ss MM.dd.yyyy" for log lines. If building
     * or using that formatter throws, it falls back to the locale's date/time format with a short
     * date and a long time.
     */
    static String getDateString() {
	try {
	    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
	    return sdf.format(Calendar.getInstance().getTime());
	} catch (Exception ex) {

	}
	return DateFormat
		.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG)
		.format(Calendar.getInstance().getTime());
    }

    /**
     * One slot per command line. The exec thread stores the launched Process here before waiting
     * on it, so the view helpers can reach its streams while it runs.
     */
    Process procs[] = new Process[1];

    // calling code for Windows executables
    boolean useWinRun[] = new boolean[1]; // use the preprepared winrun.bat
    /**
     * These flags and useWinRun pick how the command is wrapped on Windows. While all three stay
     * false, as the constructor sets them, the run.bat branch is taken.
     */
    boolean useWinSh[] = new boolean[1];
    boolean useWinNothing[] = new boolean[1];

    // for executable performing console writes
    boolean executableHasViewThatReadsFromStream[] = new boolean[1];
    /**
     * Each per-view array has one element because this node has one view; the addTo arrays have
     * length zero, so every loop over them runs no times. They are arrays so the helper methods
     * can write into them in place.
     */
    int viewStreamFromExec[] = new int[1];
    int addToViewStreamFromExec[] = new int[0];

    int viewStream[] = new int[1];
    int addToViewStream[] = new int[0];
    int addToViewStreamViewNumber[] = new int[0];
    boolean viewIsStream[] = new boolean[1];
    boolean addToViewIsStream[] = new boolean[0];
    File viewFiles[] = new File[1];
    File addToViewFiles[] = new File[0];

    /**
     * Clears the view streams of the given process and notifies the views
     * when needed.
     */
    public void clearProc(int procNum) {
	// Hands every view and stream array to the helper for the given process index. The views are
	// notified only when the helper reports that something changed.
	boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS,
		viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
		viewStream, viewText, addToViewStream,
		addToViewStreamViewNumber, addToViewFilesIS,
		addToViewFilesIS2, viewTextIsHTML, execISout, execISerr,
		logger, procNum);
	if (shouldNotify) {
	    notifyViews(this);
	}
    }

    /**
     * Hands the same shared arrays, plus the view files and the procs slots, to the helper so the
     * view content for procNum can be read again.
     */
    public void reloadProc(int procNum) {
	MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
		addToViewStreamFromExec, viewStream, addToViewStream,
		addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
		viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
		viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
		execISout, execISerr, procs, procNum);
    }

    /**
     * column_name
     * 
     */
    static String CFG_COLUMN_NAME_1 = "column_name_1";
    /**
     * Name of the column in the first input table that is written to the first input file. If no
     * column has this name, execute uses column 0.
     */
    String m_columnName1;
    // File name of the Maestro file generated from the input data table.
    String m_fn_columnName1;
    /**
     * Settings key and column name for the second input table, handled like the first one.
     */
    static String CFG_COLUMN_NAME_2 = "column_name_2";
    String m_columnName2;
    // File name of the Maestro file generated from the input data table.
    String m_fn_columnName2;
    
    
    /*
     * Binding_site
     * 
     */
    static String CFG_BINDING_SITE = "binding_site";
    /**
     * Passed single-quoted as --binding_site. Its default "ligand Z:UNK999" is handed to the
     * script unchanged.
     */
    public String m_bindingSite;
    
    /*
     * outer_box
     * 
     */
    static String CFG_OUTER_BOX = "outer_box";
    /**
     * Passed single-quoted as --outer_box; defaults to "auto".
     */
    public String m_outerBox;
    
    
    /*
     * ligands_to_dock
     * 
     */
    static String CFG_LIGANDS_TO_DOCK = "ligands_to_dock";
    /**
     * Passed single-quoted as --ligands_to_dock; defaults to "all".
     */
    public String m_ligandsToDock;
  
    
    /*
     * receptor_scaling
     * 
     */
    static String CFG_RECEPTOR_SCALING = "receptor_scaling";
    /**
     * The scaling values and the pose count are kept as strings and placed on the command line
     * single-quoted, without being parsed here.
     */
    public String m_receptorScaling;
    
    
    /*
     * ligand_scaling
     * 
     */
    static String CFG_LIGAND_SCALING = "ligand_scaling";
    public String m_ligandScaling;
    
    
    /*
     * max_posesperlig
     * 
     */
    static String CFG_MAX_POSES_PER_LIGAND = "max_posesperlig";
    public String m_maxPosesPerLigand;
    
    
    /*
     * Glide precision
     * 
     */
    static String CFG_GLIDE_DOCKING_TYPE = "glide_docking_type";
    /**
     * Passed single-quoted as --precision; defaults to "SP".
     */
    String m_glideType;
    
    
    /*
     * min_posesforredock
     * 
     */
    static String CFG_MIN_POSES = "min_poses";
    /**
     * Appended unquoted as --min_posesforredock; defaults to 1.
     */
    public int m_minPoses;
    
    
    /*
     * cv_cutoff
     * 
     */
    static String CFG_CV_CUTOFF = "cv_cutoff";
    /**
     * The double fields are appended through Java's number-to-string conversion, so the default
     * 100 is written as "--cv_cutoff=100.0" and -0.05 as "--hbond_cutoff=-0.05".
     */
    public double m_cvCutoff;
    
    
    /*
     * hbond_cutoff
     * 
     */
    static String CFG_HBOND_CUTOFF = "hbond_cutoff";
    public double m_hbondCutoff;
    
    
    /*
     * multi_lig_conf
     * 
     */
    static String CFG_MULTI_LIG_CONF = "multi_lig_conf";
    /**
     * Written to the command line as --multi_lig_conf=yes when true and no when false.
     */
    public boolean m_multiLigConfig;
    
    
    /*
     * jobname
     * 
     */
    static String CFG_JOB_NAME = "jobname";
    /**
     * Every execute replaces this with a new random name. That name becomes the --jobname, the
     * base of the output and log file names, and the prefix of the files removed during cleanup.
     */
    public String m_jobname;
    
    
    
    
    /**
     * 
     * The logger instance.
     */
    public static NodeLogger logger = NodeLogger
	    .getLogger(GlideDockingNodeModel.class);

    /**
     * One entry per view. The error paths of execute pass it to logViewsOnError together with the
     * view text.
     */
    public boolean viewShouldLogOnError[];
    public boolean viewTextIsHTML[];
    public String beforeViewText[], viewText[], afterViewText[];
    public long m_endOfExecutionTime = 0;
    /**
     * Streams read by the view helpers: the view file streams, the zero-length addTo streams, and
     * the process's stdout and stderr.
     */
    public InputStream viewFilesIS[], viewFilesIS2[], addToViewFilesIS[],
	    addToViewFilesIS2[], execISout[], execISerr[];
    /**
     * The thread that keeps the view updated while the job runs; execute resets the slot to null
     * once it has joined it.
     */
    Thread m_thread[] = new Thread[1];
    /**
     * The exec thread fills this slot only after the process has finished and the run was not
     * canceled.
     */
    public Process m_procArr[] = new Process[1];

    /**
     * Constructor for the node model.
     */
    protected GlideDockingNodeModel() {

	// two input ports, one output port
	super(2, 1);

	// On Windows the command goes through run.bat while these three flags stay false.
	useWinRun[0] = false;
	useWinSh[0] = false;
	useWinNothing[0] = false;
	executableHasViewThatReadsFromStream[0] = false;
	viewStreamFromExec = new int[1];
	addToViewStreamFromExec = new int[0];

	viewStream = new int[1];
	addToViewStream = new int[0];
	addToViewStreamViewNumber = new int[0];
	viewIsStream = new boolean[1];
	addToViewIsStream = new boolean[0];
	viewFiles = new File[1];
	addToViewFiles = new File[0];
	/**
	 * column_name
	 */
	m_columnName1 = "";
	// Stays empty until execute creates the temporary input file; afterwards it holds only that
	// file's bare name.
	m_fn_columnName1 = "";

	m_columnName2 = "";
	m_fn_columnName2 = "";
	
	/*
	 *Binding_site
	 **/
	m_bindingSite = "ligand Z:UNK999";
	
	/*
	 *Outer_Box
	 **/
	m_outerBox = "auto";
        
        
	/*
	 *ligands_to_dock
	 **/
	m_ligandsToDock = "all";
        
        
	/*
	 *receptor_scaling:
	 **/
	m_receptorScaling = "0.5";
	
	/*
	 *ligand_scaling
	 **/
	m_ligandScaling = "0.5";
        
        
	/*
	 *max_posesperlig
	 **/
	m_maxPosesPerLigand = "20";
        
        
	/*
        * Glide precision
        **/
	m_glideType = "SP";
        
        
	/*
        * min_posesforredock
        **/
	m_minPoses = 1;
        
        
	/*
        * cv_cutoff
        **/
	m_cvCutoff = 100;
        
	
	/*
        * hbond_cutoff
        **/
	m_hbondCutoff = -0.05;
        
        
	/*
        * multi_lig_conf
        **/
	m_multiLigConfig = false;
        
        
	/*
         * jobname
         **/
	m_jobname = "";
        

	// set views to their defaults
	this.viewShouldLogOnError = new boolean[1];
	// Every view starts with empty text, as plain text, and with logging on error turned off.
	this.viewTextIsHTML = new boolean[1];

	this.beforeViewText = new String[1];
	this.viewText = new String[1];
	this.afterViewText = new String[1];
	m_endOfExecutionTime = 0;

	for (int viewNum = 0; viewNum < 1; viewNum++) {
	    beforeViewText[viewNum] = "";
	    viewText[viewNum] = "";
	    afterViewText[viewNum] = "";
	    viewTextIsHTML[viewNum] = false;
	    this.viewShouldLogOnError[viewNum] = false;
	}

	// All stream slots start out null; execute sets them to null again before each run.
	this.viewFilesIS = new InputStream[1];
	this.viewFilesIS2 = new InputStream[1];
	this.addToViewFilesIS = new InputStream[0];
	this.addToViewFilesIS2 = new InputStream[0];

	this.execISout = new InputStream[1];
	this.execISerr = new InputStream[1];

	this.m_thread = new Thread[1];
	this.m_thread[0] = null;

	this.m_procArr = new Process[1];
	this.m_procArr[0] = null;

	// Must be assigned before execute or configure run, since both reach the model through this
	// field.
	this.thisObj = this;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
	    final ExecutionContext exec) throws Exception {

	// One map per input port, each handed to the file writer for that port's column.
	HashMap<String, Integer> smilesColToMolCol[] = new HashMap[2];
	for (int i = 0; i < 2; i++) {
	    smilesColToMolCol[i] = new HashMap<String, Integer>();
	}

	String newline = MAEFileUtils.newline;
	// Clears the inherited job id list so ids from an earlier execution are not carried into this
	// one.
	allJobIdsToWaitFor.removeAllElements();

	// Every temporary file and reader is collected here so that the cancel, error and success
	// paths can release them.
	final Vector<File> allTempFiles = new Vector<File>();
	final Vector<Reader> allTempReaders = new Vector<Reader>();

	// The license is checked before any file is written or any process is started.
	if (!DraralinUIPlugin.getHasLicense()) {
	    throw new Exception("License is not correctly set");
	}
	// The "temp.dir" preference names the directory that holds the input files, the job's output
	// and log, and that serves as the process working directory. Execution stops if it is missing
	// or is not a directory.
	final String tmpDirPath = DraralinUIPlugin.getDefault()
		.getPreferenceStore().getString("temp.dir");
	final File tmpDirFile = new File(tmpDirPath);
	if (!tmpDirFile.exists() || !tmpDirFile.isDirectory()) {
	    throw new Exception("Temporary Directory '" + tmpDirPath
		    + "' does not exist, please double check this setting "
		    + "in the Properties dialog box under KNIME->Draralin");
	}

	// Clears view text left over from a previous run.
	for (int viewNum = 0; viewNum < 1; viewNum++) {
	    beforeViewText[viewNum] = "";
	    viewText[viewNum] = "";
	    afterViewText[viewNum] = "";
	    viewTextIsHTML[viewNum] = false;
	}

	// DRARALIN must be set. The error state is published to the views before throwing, so they
	// show "Error" rather than a stale status.
	final String draralinVar = MAEFileUtils.getenv("DRARALIN");
	// If the root variable is missing, the status is set to Error and the views are notified
	// before the exception is thrown.
	if (draralinVar == null) {
	    FileNotFoundException e = new FileNotFoundException(
		    "DRARALIN variable not set");
	    m_isComplete = false;
	    m_isCanceled = false;
	    m_isRunning = false;
	    m_isError = true;
	    m_status = "Error";
	    notifyViews(GlideDockingNodeModel.this);
	    throw e;
	}
	// The DRARALIN root with a trailing separator. "run" is appended to it to form the launcher
	// path.
	final String eliminated_renamed_scripts = draralinVar
		+ MAEFileUtils.separator;

	// For example, a draw of -42 gives "glide_docking_job_42". The random suffix keeps output and
	// log names apart between runs in the shared temporary directory.
	this.m_jobname = "glide_docking_job_"
		+ Math.abs(new Random().nextInt());

	// The processor count is taken from the host string and later appended as "-g".
	final String m_numGlideCPUs = String
		.valueOf(MyHostChooserPanel
			.getNumberOfProcessorsFromHostString(m_hostname));

	// One command line. hasAllErrors starts true and is cleared once a row without a line error is
	// added; hasErrors becomes true once any row has one.
	final String[] cmdlines = new String[1];
	final boolean hasErrors[] = new boolean[cmdlines.length];
	final boolean hasAllErrors[] = new boolean[cmdlines.length];
	final boolean hasErrorsForLine[] = new boolean[cmdlines.length];

	for (int i = 0; i < cmdlines.length; i++) {
	    hasErrors[i] = false;
	    hasAllErrors[i] = true;
	    hasErrorsForLine[i] = false;
	}
	// Clears the process, view and addTo slots so nothing from an earlier run reaches the helpers.
	for (int i = 0; i < procs.length; i++) {
	    procs[i] = null;
	}
	for (int viewNum = 0; viewNum < 1; viewNum++) {
	    viewStreamFromExec[viewNum] = 0;
	    viewStream[viewNum] = 0;
	    viewIsStream[viewNum] = false;
	    viewFiles[viewNum] = null;
	}
	for (int addViewNum = 0; addViewNum < 0; addViewNum++) {
	    addToViewStreamFromExec[addViewNum] = 0;
	    addToViewStream[addViewNum] = 0;
	    addToViewStreamViewNumber[addViewNum] = 0;
	    addToViewFiles[addViewNum] = null;
	    addToViewIsStream[addViewNum] = false;
	}

	/*
	 * START THE LINE FOR THE EXECUTABLE EXCEPT FOR THE PART AT THE END
	 */
	m_exec = exec;

	String cmdline = "";

	// With the root "/r/" and a scripts directory "/s", the line starts "/r/run
	// /s/ifd/glide-dockingCLI.py"; the options and file names are appended below.
	cmdline = eliminated_renamed_scripts + "run " +
		MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + 
		MAEFileUtils.separator + "ifd" +
		MAEFileUtils.separator + "glide-dockingCLI.py "
		+ "  ";
	/**
	 * m_columnName
	 */
	int columnIndex1 = inData[0].getDataTableSpec().findColumnIndex(
		this.m_columnName1);
	
	// If the configured column is not found, the first column of the table is written instead.
	if (columnIndex1 < 0) {
	    columnIndex1 = 0;
	}
	final int columnName1ColumnIndex = columnIndex1;

	File inFile_columnName1 = null;

	// deleteOnExit is a fallback; the file is also added to allTempFiles so cleanup can remove it
	// at once when "delete.temp" is set.
	inFile_columnName1 = File.createTempFile("GlideDocking_in_", ".mae",
		tmpDirFile);
	inFile_columnName1.deleteOnExit();

	allTempFiles.add(inFile_columnName1);
	// Only the bare file name goes on the command line. It resolves because the process is started
	// with tmpDirFile as its working directory.
	m_fn_columnName1 = (inFile_columnName1 == null) ? ""
		: inFile_columnName1.getName();

	long prevTime = System.currentTimeMillis();
	HashMap<String, String> keyToTitle = null;

	logger.info("Preparing input file '"
		+ inFile_columnName1.getAbsolutePath() + "'");

	// Writes the chosen column of the first input table into the temporary file, with a null title
	// map.
	MAEFileUtils.writeTypeToFileFromColumn(inFile_columnName1,
		inData[0], columnIndex1, keyToTitle, false, m_exec,
		smilesColToMolCol[0], m_columnName1);
	logger.info("Finished preparing file time "
		+ (((double) (System.currentTimeMillis() - prevTime)) / 1000)
		+ " seconds");
	// The second input table is handled the same way, with its own index fallback and temporary
	// file.
	int columnIndex2 = inData[1].getDataTableSpec().findColumnIndex(this.m_columnName2);

	if (columnIndex2 < 0) {
	    columnIndex2 = 0;
	}
	final int columnName2ColumnIndex = columnIndex2;

	File inFile_columnName2 = null;

	inFile_columnName2 = File.createTempFile("GlideDocking_in_", ".mae",
		tmpDirFile);
	inFile_columnName2.deleteOnExit();

	allTempFiles.add(inFile_columnName2);
	m_fn_columnName2 = (inFile_columnName2 == null) ? ""
		: inFile_columnName2.getName();

	prevTime = System.currentTimeMillis();

	logger.info("Preparing input file '"
		+ inFile_columnName2.getAbsolutePath() + "'");

	MAEFileUtils.writeTypeToFileFromColumn(inFile_columnName2, inData[1],
		columnIndex2, keyToTitle, false, m_exec,
		smilesColToMolCol[1], m_columnName2);
	logger.info("Finished preparing file time "
		+ (((double) (System.currentTimeMillis() - prevTime)) / 1000)
		+ " seconds");

	// Free-text values are wrapped by shellQuote so spaces stay within one argument; for example
	// "SP" gives "'--precision=SP'". The job name and the numbers are appended unquoted.
	cmdline += " " + shellQuote("--precision=" + m_glideType);
	cmdline += " -HOST " +
		JobHostManager.prepareHostString(m_hostname);
	cmdline += " --jobname=" + m_jobname;
	cmdline += " " + shellQuote("--ligands_to_dock=" + m_ligandsToDock);
	// The output name set here is what execute later looks for, as jobname + "-out.maegz" or
	// jobname + "-out.mae", in the temporary directory.
	cmdline += " --output=" + m_jobname + "-out.mae";
	cmdline += " " + shellQuote("--binding_site=" + m_bindingSite);
	cmdline += " " + shellQuote("--outer_box=" + m_outerBox);
	cmdline += " --cv_cutoff=" + m_cvCutoff;
	cmdline += " --hbond_cutoff=" + m_hbondCutoff;
	String multi_lig_conf = "no";
	if(m_multiLigConfig == true){
		multi_lig_conf = "yes";
	}
	cmdline += " --multi_lig_conf=" + multi_lig_conf;
	cmdline += " " + shellQuote("--receptor_scale=" + m_receptorScaling);
	cmdline += " " + shellQuote("--ligand_scale=" + m_ligandScaling);
	cmdline += " " + shellQuote("--max_posesperlig=" + m_maxPosesPerLigand);
	cmdline += " --min_posesforredock=" + m_minPoses;
	// The same log name is used below as the file that the view follows.
	cmdline += " --logfile=" + m_jobname + ".log";
	cmdline += " -g " + m_numGlideCPUs;
	// The two input file names come last, in input port order.
	cmdline += "   " + m_fn_columnName1;
	cmdline += "   " + m_fn_columnName2;

	// start the exec

	cmdlines[0] = cmdline;

	final BufferedDataTable finData[] = inData;

	// Holds an IOException raised inside the exec thread. Exceptions cannot leave run(), so
	// execute checks this slot after the join.
	final IOException[] execError = new IOException[1];
	// Runs the command and waits for the process. Only the launch and the wait happen here;
	// reading the output stays on the calling thread.
	final Thread execThread = new Thread() {
	    @Override
	    public void run() {
		try {
		    Process proc = null;

		    int m_rowNumber = 1; // Initial row number is 1

		    long execStartTime = System.currentTimeMillis();
		    logger.info(getDateString() + ": Running cmdline[0]='="
			    + cmdlines[0] + "'");
		    // Copies the script into the scripts temporary location if it is not already there,
		    // before the command that names it runs.
		    MAEFileUtils.loadFileToScriptTempIfNotExists("ifd" +
			    MAEFileUtils.separator + "glide-dockingCLI.py", logger);
		    String[] execArr = new String[] { cmdlines[0] };

		    if (MAEFileUtils.isWindows) {
			if (useWinRun[0]) {
			    // The winrun.bat wrapper supplies the launcher itself, so everything up to and
			    // including the first "run " (4 characters) is cut off. For example, "S/run x.py
			    // -g 1" becomes "x.py -g 1". If the DRARALIN path itself contains "run ", the
			    // cut happens there instead.
			    if (execArr[execArr.length - 1].indexOf("run ") >= 0)
				execArr[execArr.length - 1] = execArr[execArr.length - 1]
					.substring(execArr[execArr.length - 1]
						.indexOf("run ") + 4);
			    MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
			    MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
			    execArr = new String[] {"'"+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+
				    MAEFileUtils.separator + "winrun.bat' "+
				    execArr[execArr.length - 1] };
			} else if (useWinNothing[0]) {
			    execArr[execArr.length - 1] = execArr[execArr.length - 1];
			    execArr = new String[] { execArr[execArr.length - 1] };
			} else if (useWinSh[0]) {
			    // Writes the converted command into a temporary .sh file and runs it with sh. The
			    // file is added to allTempFiles so it is deleted with the others.
			    File inFile = File.createTempFile("ChemExternalTool_in_sh_",
				    ".sh", tmpDirFile);
			    allTempFiles.add(inFile);
			    FileWriter fw = new FileWriter(inFile);
			    fw.write(MAEFileUtils.convertFileName(execArr[execArr.length-1]));
			    fw.close();
			    execArr[execArr.length - 1] = "sh \""
				    + inFile.getAbsolutePath() + "\"";
			} else {
		    	// Default Windows path: the file names in the command are converted, then the
		    	// command is prefixed with the single-quoted path of run.bat, which is copied into
		    	// the scripts location first if missing.
		    	execArr[execArr.length - 1] = MAEFileUtils.convertFileName(execArr[execArr.length-1]);
			    
			    MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",logger);
			    execArr = new String[] {"'"+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+
			    MAEFileUtils.separator + "run.bat' "+ execArr[execArr.length - 1] };
			}
			logger.info("WINDOWS: '" + execArr[execArr.length - 1] + "'");
		    }
		    // Every branch leaves a single-element array, so the MAEFileUtils.exec call is the one
		    // taken. The process always runs in tmpDirFile.
		    if (execArr.length == 1)
			proc = MAEFileUtils
				.exec(execArr[0], null, tmpDirFile);
		    else
			proc = Runtime.getRuntime().exec(execArr, null,
				tmpDirFile);

		    // Stored before waitFor so the process can be reached while it is still running.
		    procs[0] = proc;
		    proc.waitFor();

		    // A canceled run returns without filling m_procArr; execute handles the cancellation
		    // after the join.
		    if (m_isCanceled) {
			return;
		    }

		    logger.info("Completed time "
			    + (((double) (System.currentTimeMillis() - execStartTime)) / 1000)
			    + " seconds");
		    m_procArr[0] = proc;
		} catch (IOException ioe) {
		    // A launch or I/O failure is kept for execute, which fails the node with it after the
		    // join.
		    ioe.printStackTrace();
		    execError[0] = ioe;
		} catch (InterruptedException ie) {
		    ie.printStackTrace();
		}
	    }
	};

	// VIEWS
	if (m_jobname.indexOf(MAEFileUtils.separator) >= 0) {
	    viewFiles[0] = new File(
		    m_jobname + ".log");
	} else {
	    viewFiles[0] = new File(
		    tmpDirPath
			    + MAEFileUtils.separator
			    + m_jobname + ".log");
	}

	for (int idx = 0; idx < 1; idx++) {
	    viewText[idx] = "";
	}

	for (int idx = 0; idx < 1; idx++) {
	    viewFilesIS[idx] = null;
	    viewFilesIS2[idx] = null;
	}
	for (int idx = 0; idx < 0; idx++) {
	    addToViewFilesIS[idx] = null;
	    addToViewFilesIS2[idx] = null;
	}

	// The Running status is published before the exec thread starts, so the view never shows the
	// previous state during the run.
	m_isComplete = false;
	m_isRunning = true;
	m_isCanceled = false;
	m_isError = false;
	m_status = "Running...";
	notifyViews(GlideDockingNodeModel.this);
	execThread.start();

	// Resets the stop flag, then builds the thread that waits on the exec thread and keeps
	// updating the view from the log file and process streams until the process ends.
	m_stopThread[0] = false;
	m_thread[0] = new Thread() {
	    @Override
	    public void run() {

		MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, 
			viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream,
			addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles,
			addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDirFile);
	    }
	};

	// Cleared before the view thread starts, so it becomes non-null only once the exec thread
	// stores the finished process.
	m_procArr[0] = null;
	m_thread[0].start();

	try {
	    // Both threads are joined, exec thread first, so every view update ends before the final
	    // refresh and the cleanup below.
	    execThread.join();
	} catch (Throwable tt) {
	}

	if (m_thread[0] != null) {
	    m_thread[0].join();
	}
	m_thread[0] = null;
	m_procArr[0] = null;

	// One last refresh after both threads have stopped, so the view shows the complete log.
	MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2,
		viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, 
		addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
		viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
		viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);


	// Cancel path: readers and streams are closed, temporary files are removed when "delete.temp"
	// is set, then the inherited hook runs before "Canceled" is thrown.
	if (m_isCanceled) {
	    MAEFileUtils.clearReaders(allTempReaders);
	    MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS,
		    addToViewFilesIS2, execISout, execISerr);
	    if (DraralinUIPlugin.getDefault().getPreferenceStore()
		    .getBoolean("delete.temp")) {
		logger.debug("checking to delete temporary files starting with '"
			+ this.m_jobname + "'");
		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
			this.m_jobname, tmpDirFile);
		MAEFileUtils.clearFiles(allTempFiles);
	    }
	    beforeCanceledException();
	    throw new Exception("Canceled");
	}
	// A launch or I/O failure from the exec thread is rethrown here, after cleanup and after the
	// status is set to error.
	if (execError[0] != null) {
	    releaseTempResources(allTempReaders, allTempFiles, tmpDirFile);
	    setStatus(Status.ERROR);
	    throw execError[0];
	}

	// rows

	final boolean[] redoDataTableSpec = new boolean[1];
	final BufferedDataTable[] outputBT = new BufferedDataTable[1];
	final Vector<DataColumnSpecCreator> dataColumnSpecCreators[] = new Vector[1];
	for (int idx = 0; idx < 1; idx++) {
	    dataColumnSpecCreators[idx] = new Vector<DataColumnSpecCreator>();
	}
	DataColumnSpecCreator dcsc = null;

	int dcscPlace = -1;
	HashSet<String> allProps = new HashSet<String>();

	boolean finished = false;

	redoDataTableSpec[0] = true;

	dcsc = new DataColumnSpecCreator("CT",
		DataType.getType(MaestroCell.class));

	dcscPlace = dataColumnSpecCreators[0].size();
	dataColumnSpecCreators[0].add(dcsc);

	final BufferedDataContainer[] bdc = new BufferedDataContainer[1];

	final DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

	// Creates the output container from the column spec creators, so rows can be added while
	// parsing.
	MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

	try {
	    // If neither output file exists, the node still succeeds. It returns an empty table with
	    // the warning "No output found" after the same cleanup as a normal finish.
	    if (new File(
		    tmpDirFile + MAEFileUtils.separator + 
		    m_jobname + "-out.maegz").exists()
		    || new File(tmpDirFile + MAEFileUtils.separator
			    + m_jobname + "-out.mae").exists()) {
		// normal
	    } else {
		MAEFileUtils
			.populateOutputDataTables(outputBT, bdc,
				redoDataTableSpec, allColumnSpecs,
				dataColumnSpecCreators, exec);
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS,
			addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
			.getBoolean("delete.temp")) {
		    MAEFileUtils.clearFiles(allTempFiles);
		}
		exec.setProgress(1.0, "Finished");
		this.setWarningMessage("No output found");
		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(GlideDockingNodeModel.this);
		this.m_exec = null;

		m_endOfExecutionTime = System.currentTimeMillis();
		return outputBT;
	    }
	} catch (Exception ex) {
		// Any exception in the check above is reported as Error, after waiting for a still-running
		// view thread, and the error names the .maegz output file.
		JobHostManager.checkScriptsVariable(logger);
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
	    notifyViews(GlideDockingNodeModel.this);
	    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	    throw new Exception("Output file '" + m_jobname + "-out.maegz"
		    + "' not found");
	}
	int rowID = 0;
	int colID = 0;

	long rowStartTime = System.currentTimeMillis();
	logger.info("Preparing output");

	BufferedReader reader = null;
	File outFile = null;

	// The gzip output is preferred. MultiMemberGZIPInputStream reads it even when it is made of
	// several gzip members one after another; without it the plain .mae file is read.
	try {
	    if (new File(tmpDirFile + MAEFileUtils.separator + m_jobname
		    + "-out.maegz").exists()) {

		reader = new BufferedReader(new InputStreamReader(
			new MultiMemberGZIPInputStream(new FileInputStream(
				outFile = new File(tmpDirFile
					+ MAEFileUtils.separator + m_jobname
					+ "-out.maegz")))));
	    } else {

		reader = new BufferedReader(new FileReader(outFile = new File(
			tmpDirFile + MAEFileUtils.separator + m_jobname
				+ "-out.mae")));
	    }

	    // Registered so every later exit path closes the reader.
	    allTempReaders.add(reader);
	} catch (Exception ex) {
	    if (m_thread[0] != null) {
        if (m_thread[0].isAlive()) {
          m_thread[0].join();
        }
      }
	    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	    exec.setProgress(1.0, "Error parsing input");
	    throw ex;
	}

	// Yields the output structures one at a time, so only the current one is held in memory.
	Iterator allCts = MAEFileUtils.parseBufferReaderForCTsIterator(exec,
		reader, outFile, true, true, 1, 100000);

	boolean continueToNextRow = true;
	boolean anyOutput = false;

	rowID = 0;
	colID = 0;

	CloseableRowIterator iterator = null;

	HashSet<String> allRowKeys = new HashSet<String>();

	// The first input table's iterator is advanced once per loop pass and closed after the loop;
	// the row keys do not come from it.
	if (inData.length > 0) {
	    iterator = inData[0].iterator();
	}
	while (continueToNextRow) {
	    for (int a = 0; a < hasErrorsForLine.length; a++) {
		hasErrorsForLine[a] = false;
	    }
	    DataRow keyRow = null;
	    if ((iterator != null) && iterator.hasNext()) {
		keyRow = iterator.next();
	    }
	    RowKey rowKey = null;
	    // Keys are numbered from Row0. If a key is already used, the number goes up until a free
	    // one is found; for example, with Row3 taken, Row4 is tried.
	    rowKey = new RowKey("Row" + rowID);
	    while (allRowKeys.contains(rowKey.toString())) {
		rowID++;
		rowKey = new RowKey("Row" + rowID);
	    }

	    allRowKeys.add(rowKey.toString());

	    Vector<DataCell> allDataCells = new Vector<DataCell>();
	    // Each structure adds its property names to allProps and becomes the row's single cell.
	    // When the structures run out, those properties are added once to the spec at dcscPlace
	    // and the loop ends.
	    if (allCts.hasNext()) {
		Object cellStr = allCts.next();
		MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(
			cellStr.toString(), allProps, m_exec, logger,
			tmpDirFile, allTempFiles);
		allDataCells.add(MAEFileUtils.createMaestroInstance(
			cellStr.toString(), null, logger));
	    } else {
		continueToNextRow = false;
		if (!finished) {
		    MAEFileUtils.finishPopulatingAllPropertiesMaestro(
			    allProps, redoDataTableSpec, 0,
			    dataColumnSpecCreators, dcscPlace);
		    finished = true;
		}
	    }

	    // Cancellation is checked once per structure. It sets the Canceled status, releases the
	    // temporary resources and throws.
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
		notifyViews(GlideDockingNodeModel.this);
		releaseTempResources(allTempReaders, allTempFiles, tmpDirFile);
		beforeCanceledException();
		throw new Exception("Canceled");
	    }

	    // A row is added only while structures remain, so the final pass, which only finishes the
	    // properties, adds nothing.
	    if (continueToNextRow) {
		anyOutput = true;
		DataCell[] dc = new DataCell[allDataCells.size()];
		int q = 0;
		Enumeration en = allDataCells.elements();
		while (en.hasMoreElements()) {
		    Object p = en.nextElement();
		    dc[q] = (DataCell) p;
		    q++;
		}
		DataRow row = new DefaultRow(rowKey, dc);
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

	if (iterator != null) {
	    iterator.close();
	}

	// An output file that holds no structures is an error, unlike a missing file, which gives an
	// empty table.
	if (!anyOutput) {
		JobHostManager.checkScriptsVariable(logger);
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
	    notifyViews(GlideDockingNodeModel.this);

	    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	    releaseTempResources(allTempReaders, allTempFiles, tmpDirFile);

	    throw new Exception("Output files not found.");
	}

	logger.info("Finished preparing output: time "
		+ (((double) (System.currentTimeMillis() - rowStartTime)) / 1000)
		+ " seconds");

	// Builds the final table. Because redoDataTableSpec is true, its spec includes the property
	// columns gathered during parsing.
	MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs,
		dataColumnSpecCreators, exec);

	MAEFileUtils.clearReaders(allTempReaders);
	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS,
		addToViewFilesIS2, execISout, execISerr);
	// When "delete.temp" is set, the files in the temporary directory whose names start with the
	// job name and the collected temporary files are deleted.
	if (DraralinUIPlugin.getDefault().getPreferenceStore()
		.getBoolean("delete.temp")) {
	    logger.debug("checking to delete temporary files starting with '"
		    + this.m_jobname + "'");
	    MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
		    this.m_jobname, tmpDirFile);
	    MAEFileUtils.clearFiles(allTempFiles);
	}

	// The Finished status is published before returning, and the end time is recorded.
	exec.setProgress(1.0, "Finished");
	m_isRunning = false;
	m_status = "Finished";
	m_isComplete = true;
	notifyViews(GlideDockingNodeModel.this);
	this.m_exec = null;

	m_endOfExecutionTime = System.currentTimeMillis();
	return outputBT;
    }

    /**
     * Closes the readers and view streams and, when the "delete.temp" preference is set, deletes
     * the temporary files and the files in tmpDirFile that start with the job name.
     */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles,
	    File tmpDirFile) {
	MAEFileUtils.clearReaders(allTempReaders);
	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS,
		addToViewFilesIS2, execISout, execISerr);
	// The readers and streams are always closed; files are deleted only when the preference is on.
	if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
	    MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, this.m_jobname, tmpDirFile);
	    MAEFileUtils.clearFiles(allTempFiles);
	}
    }

    /**
     * Wraps an argument in single quotes for the command line, so that it
     * is passed on as one word.
     */
    private static String shellQuote(String arg) {
	String value = (arg == null) ? "" : arg;
	// Each embedded quote becomes '\'' so it survives inside the quotes: a'b becomes 'a'\''b'. A
	// null argument gives ''.
	return "'" + value.replace("'", "'\\''") + "'";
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
	// Runs the host string through the helper before the output spec is built.
	this.m_hostname = MAEFileUtils.checkFromHostString(this.m_hostname, logger);

	DataColumnSpec[] allDataColumnSpecs = null;

	final Vector<DataColumnSpecCreator>dataColumnSpecCreators[] = new Vector[1];
	for (int tableIndex = 0; tableIndex < 1; tableIndex++) {
	    dataColumnSpecCreators[tableIndex] = new Vector<DataColumnSpecCreator>();
	}

	DataColumnSpecCreator dcsc = null;

	// okay even if this is -1
	if (inSpecs.length == 0) {
	    dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT",
		    DataType.getType(MaestroCell.class)));
	} else {
	    // The ct_fields property of the input column named by m_columnName1 is copied to the
	    // output "CT" column. If no such column exists, the property is set to an empty string. If
	    // the column lacks the property, none is set.
	    int oldColIdx = (inSpecs[0]).findColumnIndex(
		    thisObj.m_columnName1);
	    dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(
		    "CT", DataType.getType(MaestroCell.class)));

	    Hashtable<String, String> props = new Hashtable<String, String>();
	    String oldProps = "";
	    // The ct_fields property of the first input's chosen column is copied onto the output "CT"
	    // column. A missing column gives an empty value, and a column without the property gives
	    // none.
	    if (oldColIdx >= 0) {
		oldProps = (inSpecs[0]).getColumnSpec(oldColIdx).getProperties()
			.getProperty("ct_fields");
	    }
	    if (oldProps != null) {
		props.put("ct_fields", oldProps);
	    }
	    DataColumnProperties dcp = new DataColumnProperties(props);

	    dcsc.setProperties(dcp);
	}

	// Collected messages are joined with " and ", so "a" and "b" give "a and b", and thrown as one
	// InvalidSettingsException.
	if (!invalidSettingsStrings.isEmpty()) {
	    String invString = "";
	    Enumeration en = invalidSettingsStrings.elements();
	    while (en.hasMoreElements()) {
		String invalidSetting = (String) en.nextElement();
		if (en.hasMoreElements()) {
		    invString += invalidSetting + " and ";
		} else {
		    invString += invalidSetting;
		}
	    }
	    InvalidSettingsException tInv = new InvalidSettingsException(
		    invString);
	    throw tInv;
	}

	final DataTableSpec[] dts = new DataTableSpec[1];

	// Turns the creators into the spec of the single output port.
	for (int tableIndex = 0; tableIndex < 1; tableIndex++) {
	    if (dataColumnSpecCreators[tableIndex].size() > 0) {
		allDataColumnSpecs = new DataColumnSpec[dataColumnSpecCreators[tableIndex]
			.size()];

		int j = 0;
		Enumeration en = dataColumnSpecCreators[tableIndex].elements();
		while (en.hasMoreElements()) {
		    dcsc = (DataColumnSpecCreator) en.nextElement();
		    allDataColumnSpecs[j] = dcsc.createSpec();
		    j++;
		}
		dts[tableIndex] = new DataTableSpec(allDataColumnSpecs);
	    }

	}

	return dts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

	// Both column names and every docking option are saved under their CFG keys, with the hostname
	// and the plugin's Bundle-Version header.
	settings.addString(CFG_COLUMN_NAME_1, this.m_columnName1);


	settings.addString(CFG_COLUMN_NAME_2, this.m_columnName2);
	settings.addString(CFG_BINDING_SITE, this.m_bindingSite);
	settings.addString(CFG_OUTER_BOX, this.m_outerBox);
	settings.addString(CFG_RECEPTOR_SCALING, this.m_receptorScaling);
	settings.addString(CFG_LIGAND_SCALING, this.m_ligandScaling);
	settings.addString(CFG_MAX_POSES_PER_LIGAND, this.m_maxPosesPerLigand);
	settings.addString(CFG_GLIDE_DOCKING_TYPE, this.m_glideType);
	settings.addInt(CFG_MIN_POSES, this.m_minPoses);
	settings.addBoolean(CFG_MULTI_LIG_CONF, this.m_multiLigConfig);
	settings.addDouble(CFG_CV_CUTOFF, this.m_cvCutoff);
	settings.addDouble(CFG_HBOND_CUTOFF, this.m_hbondCutoff);
	settings.addString(CFG_LIGANDS_TO_DOCK, this.m_ligandsToDock);
	settings.addString(CFG_JOB_NAME, this.m_jobname);
	settings.addString("hostname", this.m_hostname);
	settings.addString("draralin_plugin_version",
		DraralinUIPlugin.getDefault().getBundle()
			.getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
	    throws InvalidSettingsException {

	// The saved plugin version is compared with the current one only to write a log line; it never
	// stops loading.
	String loadedVersionString = "";
	try {
	    loadedVersionString = settings.getString("draralin_plugin_version");
	} catch (Exception ex) {
	}

	try {
	    String currentVersionString = DraralinUIPlugin
		    .getDefault().getBundle().getHeaders().get("Bundle-Version");
	    if ((loadedVersionString == null)
		    || (loadedVersionString.toString().trim().length() == 0)) {
		logger.info("Loading node created before "
			+ "Draralin nodes v10036, current version='"
			+ currentVersionString + "'");
	    } else if (!currentVersionString.equals(loadedVersionString)) {
		logger.info("Loading node created in previous version='"
			+ loadedVersionString + "' current version='"
			+ currentVersionString + "'");
	    }
	} catch (Exception ex) {
	}

	// Column names, min poses, ligands to dock, multi-conformation, and both cutoffs are optional:
	// a missing key leaves the current value.
	try {
	    m_columnName1 = settings.getString(CFG_COLUMN_NAME_1);
	} catch (Exception ex) {
	}

	try {
	    m_columnName2 = settings.getString(CFG_COLUMN_NAME_2);
	} catch (Exception ex) {
	}
	
	// These keys are required; a missing one makes getString throw InvalidSettingsException and
	// ends loading.
	m_bindingSite = settings.getString(CFG_BINDING_SITE);
	m_outerBox = settings.getString(CFG_OUTER_BOX);
	m_receptorScaling = settings.getString(CFG_RECEPTOR_SCALING);
	m_ligandScaling = settings.getString(CFG_LIGAND_SCALING);
	m_maxPosesPerLigand = settings.getString(CFG_MAX_POSES_PER_LIGAND);
	m_glideType = settings.getString(CFG_GLIDE_DOCKING_TYPE);
	try {
	    m_minPoses = settings.getInt(CFG_MIN_POSES);
	} catch (Exception ex) {
	}
	try {
	    m_ligandsToDock = settings.getString(CFG_LIGANDS_TO_DOCK);
	} catch (Exception ex) {
	}
	try {
	    m_multiLigConfig = settings.getBoolean(CFG_MULTI_LIG_CONF);
	} catch (Exception ex) {
	}

	try {
	    m_cvCutoff = settings.getDouble(CFG_CV_CUTOFF);
	} catch (Exception ex) {
	}
	try {
	    m_hbondCutoff = settings.getDouble(CFG_HBOND_CUTOFF);
	} catch (Exception ex) {
	}

	// The job name and hostname are required as well. A hostname the helper rejects is only logged
	// as a warning.
	m_jobname = settings.getString(CFG_JOB_NAME);
	this.m_hostname = settings.getString("hostname");
	try {
	    this.m_hostname = MAEFileUtils.checkFromHostString(this.m_hostname,
		    logger);
	} catch (Exception hex) {
	    logger.warn(hex.getMessage());
	}

	// View text and status flags are read here as well. The first missing key ends this block, and
	// values read before it are kept.
	try {
	    for (int viewNum = 0; viewNum < 1; viewNum++) {
		viewText[viewNum] = settings
			.getString("view_" + viewNum);
		beforeViewText[viewNum] = settings
			.getString("bview_" + viewNum);
		afterViewText[viewNum] = settings
			.getString("aview_" + viewNum);
		viewTextIsHTML[viewNum] = settings
			.getBoolean("hview_" + viewNum);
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
	// Follows loadValidatedSettingsFrom: the version is only logged, optional keys are read inside
	// try blocks, and a missing required key throws.
	String loadedVersionString = "";
	try {
	    loadedVersionString = settings.getString("draralin_plugin_version");
	} catch (Exception ex) {
	}
	try {
	    String currentVersionString = DraralinUIPlugin
		    .getDefault().getBundle().getHeaders().get("Bundle-Version");
	    if ((loadedVersionString == null)
		    || (loadedVersionString.toString().trim().length() == 0)) {
		logger.info("Validating node that was created before "
			+ "Draralin nodes v10036, current version='"
			+ currentVersionString + "'");
	    } else if (!currentVersionString.equals(loadedVersionString)) {
		logger.info("Validating node that was created in previous version='"
			+ loadedVersionString
			+ "' current version='"
			+ currentVersionString + "'");
	    }
	} catch (Exception ex) {
	}

	// These reads only test that each key is present; the values are discarded.
	try {
	    settings.getString(CFG_COLUMN_NAME_1);
	} catch (Exception e) {
	}
	

	try {
	    settings.getString(CFG_COLUMN_NAME_2);
	} catch (Exception e) {
	}
	
	
	settings.getString(CFG_BINDING_SITE);
	settings.getString(CFG_OUTER_BOX);
	settings.getString(CFG_RECEPTOR_SCALING);
	settings.getString(CFG_LIGAND_SCALING);
	settings.getString(CFG_MAX_POSES_PER_LIGAND);
	settings.getString(CFG_GLIDE_DOCKING_TYPE);
	try {
	    settings.getInt(CFG_MIN_POSES);
	} catch (Exception ex) {
	}
	try {
	    settings.getString(CFG_LIGANDS_TO_DOCK);
	} catch (Exception ex) {
	}
	try {
	    settings.getBoolean(CFG_MULTI_LIG_CONF);
	} catch (Exception ex) {
	}

	try {
	    settings.getDouble(CFG_CV_CUTOFF);
	} catch (Exception ex) {
	}
	try {
	    settings.getDouble(CFG_HBOND_CUTOFF);
	} catch (Exception ex) {
	}
	settings.getString(CFG_JOB_NAME);
	settings.getString("hostname");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
	    final ExecutionMonitor exec) throws IOException,
	    CanceledExecutionException {
	// If no internalData.xml exists, the current state stays as it is.
	try {
	    File f = new File(nodeInternDir, "internalData.xml");
	    if (f.exists()) {

		FileInputStream fis = new FileInputStream(f);
		NodeSettingsRO config = NodeSettings.loadFromXML(fis);
		fis.close();
		// The status keys are required. A missing one is thrown as an IOException that carries the
		// InvalidSettingsException as its cause.
		m_status = config.getString("status_setting");
		m_isRunning = config.getBoolean("isrunning_setting");
		m_isCanceled = config.getBoolean("iscanceled_setting");
		m_isComplete = config.getBoolean("iscomplete_setting");
		m_isError = config.getBoolean("iserror_setting");

		// For each view, a missing or broken sub-config is skipped and that view keeps its current
		// text.
		for (int viewNum = 0; viewNum < 1; viewNum++) {
		    try {
			Config subConfig = config
				.getConfig("view_" + viewNum);
			viewText[viewNum] = subConfig
				.getString("view");
			beforeViewText[viewNum] = subConfig
				.getString("bview");
			afterViewText[viewNum] = subConfig
				.getString("aview");
			viewTextIsHTML[viewNum] = subConfig
				.getBoolean("hview");
		    } catch (Exception ex2) {
		    }
		}
	    }
	} catch (InvalidSettingsException e) {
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

	Config config = null;

	// The status flags and one sub-config per view are written to internalData.xml in
	// nodeInternDir, the same file and keys that loadInternals reads.
	config = new NodeSettings("GlideDocking_internal");

	config.addString("status_setting", m_status);
	config.addBoolean("isrunning_setting", m_isRunning);
	config.addBoolean("iscanceled_setting", m_isCanceled);
	config.addBoolean("iscomplete_setting", m_isComplete);
	config.addBoolean("iserror_setting", m_isError);

	for (int viewNum = 0; viewNum < 1; viewNum++) {
	    Config subConfig = config
		    .addConfig("view_" + viewNum);
	    // Form feeds are removed from the view text, and the cleaned text is also kept in the
	    // field.
	    if (viewText[viewNum] != null) {
		// strip form feeds before saving
		viewText[viewNum] = viewText[viewNum].replaceAll(
			String.valueOf('\f'), "");
		subConfig.addString("view", viewText[viewNum]);
	    } else {
		// A null text is saved as an empty string, so loadInternals always finds the "view",
		// "bview" and "aview" keys.
		subConfig.addString("view", "");
	    }
	    subConfig.addBoolean("hview",
		    viewTextIsHTML[viewNum]);
	    if (beforeViewText[viewNum] != null) {
		subConfig.addString("bview",
			beforeViewText[viewNum]);
	    } else {
		subConfig.addString("bview", "");
	    }
	    if (afterViewText[viewNum] != null) {
		subConfig.addString("aview",
			afterViewText[viewNum]);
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
