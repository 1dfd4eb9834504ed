/*
 * Filters the structures in one input column through an external ligfilter command and returns two
 * tables, one built from its "-out.mae" output and one from its "-nomat.mae" output. configure
 * picks a MaestroValue or SdfValue column and declares both outputs as a single "CT" column.
 * execute writes the filter conditions and the column into temporary files and builds a remote and
 * a local command line, of which only one runs. It runs that command on one thread while a second
 * thread feeds its output into the views, then parses both output files into rows. View text and
 * the status flags are fields shared with the MAEFileUtils helpers and are persisted by
 * saveInternals and loadInternals.
 */
package com.draralin.knime.node.ligfilter;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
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
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.Mol2Value;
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
 * Holds the node settings, the per-run view wiring arrays and the process handles that execute
 * fills and the view helpers read; index 0 of the two-slot arrays belongs to the remote command
 * line and index 1 to the local one.
 */
public class LigFilterNodeModel extends SchroNodeModel {

    /**
     * Set to this at the end of the constructor so the anonymous threads in execute, and
     * configure, can reach the model's fields through one reference.
     */
    LigFilterNodeModel thisObj = null;
    
    /**
     * Used as the prefix of the error message thrown when the command thread records a failure.
     */
    static String nodeName = "LigFilter";

    /**
     * Builds the timestamp that prefixes the "Running cmdline" log lines: hours, minutes and
     * seconds, then month, day and year.
     */
    static String getDateString() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            Calendar cal = Calendar.getInstance();
            return sdf.format(cal.getTime());
        } catch(Exception ex) {
            // Fallback used only if the pattern formatter throws; it uses the default locale's
            // short date and long time style.
            return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.LONG).format(Calendar.getInstance().getTime());
        }
    }

	/**
	 * Slot 0 receives the remote process and slot 1 the local one; execute fills them from the
	 * command thread, and the view helpers and reloadProc read them to reach the process streams.
	 */
	Process[] procs = new Process[2];
	/**
	 * Windows launch mode per command line, tested before useWinNothing and useWinSh; when none of
	 * the three is set, the command is wrapped in run.bat.
	 */
	boolean[] useWinRun = new boolean[2];
	/**
	 * When set, the Windows command is written to a .sh file and run through "sh" with the file
	 * path quoted.
	 */
	boolean[] useWinSh = new boolean[2];
	/**
	 * When set, the Windows command is passed on unchanged, without a wrapper script.
	 */
	boolean[] useWinNothing = new boolean[2];
	/**
	 * Both entries are set to true in the constructor, so the view helpers treat both commands as
	 * producing streamed output.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[2];
	/**
	 * Per view, which command's stream feeds it; in execute view 0 is given 0, which keeps its
	 * text from being taken from STDOUT or STDERR.
	 */
	int[] viewStreamFromExec = null;
	/**
	 * Uses the codes listed in execute: 0 means not from STDOUT or STDERR, 1 means STDOUT and 2
	 * means STDERR.
	 */
	int[] addToViewStreamFromExec = null;
	int[] viewStream = null;
	int[] addToViewStream = null;
	/**
	 * For each extra view source, the index of the view its text is appended to.
	 */
	int[] addToViewStreamViewNumber;	
	boolean[] viewIsStream = null;
	boolean[] addToViewIsStream = null;
	/**
	 * Files that feed the main view; execute clears them at the start of each run.
	 */
	File[] viewFiles = null;
	/**
	 * Slot 1 is set in execute to the job's .log file, so the log can be appended to a view while
	 * the job runs.
	 */
	File[] addToViewFiles = null;

    /**
     * Asks MAEFileUtils to discard the buffered text and streams for process procNum and repaints
     * the views only when the helper reports that something changed.
     */
    public void clearProc(int procNum) {
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS,
                viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
                viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout,
                execISerr, logger, procNum);
        // update all viewers
        if (shouldNotify) {
            notifyViews(this);
        }
    }

    /**
     * Reattaches the view inputs for process procNum through MAEFileUtils, passing procs so the
     * helper can reach that process's streams again.
     */
    public void reloadProc(int procNum) {
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
                viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
                viewIsStream, addToViewIsStream,
                beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
                execISout, execISerr, procs, procNum);
    }


    /**
     * Lists the input formats the node accepts; configure applies the same restriction by
     * accepting only MaestroValue or SdfValue columns.
     */
    public static String[] m_allowedInputTypes = { "Maestro", "Sdf" };
    /**
     * To get which column of the input to work on
     */
    String m_columnName = "";
    /**
     * Set in execute to the bare name of the temporary input file, not its path. The output file
     * names and the cleanup prefixes are all derived from it, so it has to be set before the
     * command lines are built.
     */
    String m_fn_columnName = "";


    /**
     * configuration strings
     */
    static String CFG_FILTER_CONDITIONS = "filter_conditions";
    /**
     * Written first into the temporary filter file, followed by the lines of the optional filter
     * file.
     */
    public String m_filterConditions = "" ;

    static String CFG_FILTER_FILE_NAME = "filter_file_name";
    /**
     * Appended to the temporary filter file only when the path is non-blank and names an existing
     * regular file; otherwise it is ignored without an error.
     */
    String m_filterFileName = "" ;

    static String CFG_ASL = "asl";
    /**
     * When non-blank, the trimmed text is written to "<jobname>.asl" in the temp directory and
     * passed by name through -asl_file.
     */
    String m_asl = "" ;

    static String CFG_INVERT_OUTPUT = "invert_output";
    /**
     * Adds -invert to the command line when true; otherwise a space is appended in its place.
     */
    boolean m_invertOutput = false;

    static String CFG_MATCH_ANY = "match_any";
    /**
     * Adds -any to the command line when true; otherwise a space is appended in its place.
     */
    boolean m_matchAny = false;

    static String CFG_JOB_NAME = "jobname";
    /**
     * Replaced at each execute by "ligfilter_job_" followed by five random characters, so the
     * saved value is only the name of the last run.
     */
    public String m_jobname = "";

    /**
     * Shared by every instance; passed into the MAEFileUtils helpers so that their messages go to
     * this node's log.
     */
    public static NodeLogger logger = NodeLogger.getLogger(LigFilterNodeModel.class);


    /* These contain the view information that is
     * updated from running the executable(s).
     */
    public boolean viewShouldLogOnError[] = new boolean[1];       // initialized to false, set to true if logging should occur on error
    public boolean viewTextIsHTML[] = new boolean[1];// initialized to false, set to true in HTML
    public String beforeViewText[] = new String[1];  // initialized to ""
    public String viewText[] = new String[1];        // initialized to ""
    public String afterViewText[] = new String[1];   // initialized to ""
    /**
     * Set to the current time only when execute returns normally; it stays 0 until then.
     */
    public long m_endOfExecutionTime = 0;

    /**
     * Opened by the view helpers while the command runs; every exit path of execute closes these
     * arrays through closeAllViewInputStreams.
     */
    public InputStream viewFilesIS[] =      new InputStream[1];
    public InputStream viewFilesIS2[] =     new InputStream[1];
    public InputStream addToViewFilesIS[] =  new InputStream[2];
    public InputStream addToViewFilesIS2[] =  new InputStream[2];
    /**
     * One slot per command line for that process's standard output as read by the view helpers.
     */
    public InputStream execISout[] =   new InputStream[2];
    /**
     * One slot per command line for that process's standard error as read by the view helpers.
     */
    public InputStream execISerr[] =   new InputStream[2];

    // needed for stopping the executable viewers run
    Thread[] m_thread = new Thread[1];

    /**
     * The command thread stores its last process here. execute sets it back to null before
     * starting the view thread and again after both threads finish.
     */
    public Process[] m_procArr = new Process[1];

    /**
     * Constructor
     */
    protected LigFilterNodeModel() {
        // One input table and two output tables, for the -out.mae and the -nomat.mae results.
        super(1,2);
        useWinSh[0]=false;
        useWinSh[1]=false;
        useWinNothing[0]=false;
        useWinNothing[1]=false;
        
        // Both command lines are marked as having a view fed from their output streams.
        executableHasViewThatReadsFromStream[0] = true;
        executableHasViewThatReadsFromStream[1] = true;
		// The view arrays are sized here: one slot per view, two slots per appended source.
		viewStreamFromExec = new int[1];
		addToViewStreamFromExec = new int[2];
		viewStream = new int[1];
		addToViewStream = new int[2];
		addToViewStreamViewNumber = new int[2];	
		viewIsStream = new boolean[1];
		addToViewIsStream = new boolean[2];
		viewFiles = new File[1];
		addToViewFiles = new File[2];

        // Settings start empty; they are replaced by loadValidatedSettingsFrom before configure or
        // execute sees them.
        this.m_columnName = "";
        this.m_fn_columnName = "";
        this.m_filterConditions = "";
        this.m_filterFileName = "";
        this.m_asl = "";
        this.m_invertOutput = false;
        this.m_matchAny = false;
        this.m_jobname = "";

        viewShouldLogOnError = new boolean[1];
        viewTextIsHTML = new boolean[1];
        beforeViewText = new String[1];
        viewText = new String[1];
        afterViewText = new String[1];
        m_endOfExecutionTime = 0;
        // re-initialize all views
        for(int i=0;i<1;i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = viewShouldLogOnError[i] = false;
        }

        viewFilesIS = new InputStream[1];
        viewFilesIS2 = new InputStream[1];  
        addToViewFilesIS = new InputStream[2];
        addToViewFilesIS2 = new InputStream[2];
        execISout =   new InputStream[2];
        execISerr =   new InputStream[2];
        m_thread = new Thread[1];
        // No view thread exists until execute creates one.
        m_thread[0] = null;

        m_procArr = new Process[1];
        m_procArr[0]=null;

        // Assigned last, after every array the threads use has been allocated.
        thisObj = this;

    }

    /**
     * {@inheritDoc}
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        // One map per input column, handed to writeTypeToFileFromColumn while the column is
        // written to the input file.
        @SuppressWarnings("unchecked")
		HashMap[] smilesColToMolCol = new HashMap[1];
        for (int i = 0; i < 1; i++) {
            smilesColToMolCol[i] = new HashMap();
        }

        String newline = MAEFileUtils.newline;
        // Clears the job ids inherited from a previous run so that only this run's job is tracked.
        allJobIdsToWaitFor.removeAllElements();
        // Every temporary file created in this run is added here, so the cleanup can delete it
        // when the "delete.temp" preference is set.
        Vector<File> tmpFiles = new Vector<File>();
        // readers that are closed after everything is done
        Vector<Reader> toDeleteAfterDone = new Vector<Reader>();
        // Checked before any temporary file is created, so a missing license leaves nothing to
        // clean up.
        if (!DraralinUIPlugin.getHasLicense()) {
            throw new Exception("License is not correctly set");
        }

        // CHECK to make sure the temporary directory exists
        String tmpDirStrF = DraralinUIPlugin.getDefault()
                    .getPreferenceStore().getString("temp.dir");
        File tmpDirF = new File(tmpDirStrF);

        // The temp directory from the preference store must already exist and be a directory; it
        // is not created here.
        if (!(tmpDirF.exists() && tmpDirF.isDirectory())) {
            throw new Exception("Temporary Directory '"
                    + tmpDirStrF
                    + "'"
                    + " does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }
        
    	// Clears the text left in the views by a previous run.
    	for (int q=0;q<1;q++) {
    		beforeViewText[q] = "";
    		viewText[q] = "";
    		afterViewText[q] = "";
    		viewTextIsHTML[q] = false;
    	}

        // CHECK to make sure the variable DRARALIN exists

        String draralinVarRaw = MAEFileUtils.getenv("DRARALIN");
        // Without DRARALIN no executable path can be built, so the model is put into its error
        // state and the views are repainted before the exception is thrown.
        if (draralinVarRaw == null) {
        	FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
        	m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            notifyViews(this);

            throw e;
        }

        // Ends in a separator so "utilities" can be appended directly; with DRARALIN=/opt/x and
        // "/" as separator the command starts with "/opt/x/utilities/ligfilter".
        String draralinVar = draralinVarRaw + MAEFileUtils.separator;


    	// write the filter conditions and the filter file contents to one file
        File tmpFilterFile = File.createTempFile("LigFilter_filterFile_", ".in", tmpDirF);
        tmpFiles.add(tmpFilterFile);
        String tmpFilterPath = tmpFilterFile.toString();
        // The conditions come first and each is ended with the newline from MAEFileUtils; the
        // lines of the user's filter file follow.
        FileWriter fwFF  = new FileWriter(tmpFilterFile);
        fwFF.write(this.m_filterConditions + newline);
        // This converted name, not the raw path, follows -f in both command lines.
        String fnTmpFilterFile = MAEFileUtils.convertFileName(tmpFilterPath);
        if (this.m_filterFileName.trim().length() > 0 &&
        		new File(this.m_filterFileName).exists() &&
        		new File(this.m_filterFileName).isFile()) {
        	
        	File ff = new File(this.m_filterFileName);
        	BufferedReader ffReader = new BufferedReader(new FileReader(ff));
        	// Copies the user's file one line at a time, giving each line the same newline as the
        	// conditions.
        	while(ffReader.ready()) {
        		String line = ffReader.readLine();
        		fwFF.write(line + newline);
        	}
        	ffReader.close();
        
        }
        fwFF.close();

        // A fresh job name is made on every run; it names the .asl file, the .log file and the -j
        // argument, and it is used as a cleanup prefix.
        this.m_jobname = "ligfilter_job_" + MAEFileUtils.randomAsciiString(5);

        // determine if localhost or some remote host
        boolean m_local = this.m_hostname != null && this.m_hostname.equals("localhost");

        // m_local is true only when the hostname equals "localhost", so any other value, including
        // null, takes the remote path; exactly one of the two input files is written per run.
        boolean m_remote = !m_local;
        // A null or whitespace-only ASL string leaves out both the .asl file and -asl_file.
        boolean m_hasASL = this.m_asl != null &&
        		!this.m_asl.trim().equals("");
        
        
        String tmpDirStr = tmpDirStrF;
        File tmpDir = tmpDirF;
        // Keeps the context for the helpers that report progress and check for cancellation; it is
        // reset to null only on a normal return.
        m_exec = exec;
        // cmdlines[0] runs on a remote host, cmdlines[1] runs locally
        String[] cmdlines = new String[2];
        boolean[] hasErrors = new boolean[2];
        // hasAllErrors starts true and turns false at the first output row whose line had no
        // error; hasErrors turns true at the first row that had one.
        boolean[] hasAllErrors = new boolean[2];
        boolean[] hasErrorsForLine = new boolean[2];
        for(int whichExec=0;whichExec<2;whichExec++) {
        	hasErrors[whichExec] = false;
        	hasAllErrors[whichExec] = true;
        	hasErrorsForLine[whichExec] = false;
        }
        // Clears the process handles from the last run so the view helpers do not read streams of
        // a finished process.
        for(int i=0;i<2;i++) {
        	procs[i] = null;
        }

		for(int i=0;i<1;i++) {
			viewStreamFromExec[i] = 0;
			viewStream[i] = 0;
			viewIsStream[i] = false;
			viewFiles[i] = null;
		}
		for(int i=0;i<2;i++) {
			// 0 = not from STDOUT/STDERR
			// 1 = from STDOUT
			// 2 = from STDERR
			addToViewStreamFromExec[i] = 0;
		
			addToViewStream[i] = 0;
			addToViewStreamViewNumber[i] = 0; // what viewport is the output attached to
			addToViewFiles[i] = null;
			addToViewIsStream[i] = false;
        }

        /** START EXECUTABLE 0   ******/
        
        cmdlines[0] = draralinVar + "utilities" +
        			MAEFileUtils.separator + "ligfilter " +
        			"  ";
        
        // A column name missing from the input table falls back to column 0.
        int remoteColIdx = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
        if(remoteColIdx<0) {
        	remoteColIdx=0;
        }

        org.knime.core.data.DataType remoteColType = inData[0].getDataTableSpec().getColumnSpec(remoteColIdx).getType();
        //file type variables
        String remotePreType = "";
        String remotePostType = "";
        // The first matching type decides the suffix of the temporary input file, for example
        // ".mae" for a MaestroValue column or ".sd" for an SdfValue column. No input type flag is
        // added to the command line.
        if(remoteColType.isCompatible(MaestroValue.class)) {
        	remotePreType = "-imae";
        	remotePostType = ".mae";
        } else if(remoteColType.isCompatible(SmilesValue.class)) {
        	remotePreType = "-ismi";
        	remotePostType = ".smi";
        } else if(remoteColType.isCompatible(SdfValue.class)) {
        	remotePreType = "-isd";
        	remotePostType = ".sd";
        } else if(remoteColType.isCompatible(FingerPrintValue.class)) {
        	remotePreType = "-ifp";
        	remotePostType = ".fp";
        } else if(remoteColType.isCompatible(CanvasMatrixValue.class)) {
        	remotePreType = "-im";
        	remotePostType = ".mat";
        } else if(remoteColType.isCompatible(Mol2Value.class)) {
        	remotePreType = "-imol2";
        	remotePostType = ".mol2";
        } else if(remoteColType.isCompatible(PdbValue.class)) {
        	remotePreType = "-ipdb";
        	remotePostType = ".pdb";
        } 

        File remoteFileTmp = null;
        String remoteFileName = "";

        // filled while writing the input file, used to restore the titles of the output structures
        HashMap<String, String> keyToTitle = null;
        // keyToTitle is filled while the column is written; the parsing loops later use it to put
        // the input titles back on the output structures.
        if (m_remote) {
        	remoteFileTmp = File.createTempFile("LigFilter_in_",remotePostType,tmpDir);
        	// Registered for deletion when the JVM exits, as well as being added to tmpFiles for
        	// the cleanup at the end of the run.
        	remoteFileTmp.deleteOnExit();
        	tmpFiles.add(remoteFileTmp);
        	remoteFileName = remoteFileTmp.getName();

        	long prevTimeColumn = System.currentTimeMillis();
        	logger.info("Preparing input file '"+remoteFileTmp.getAbsolutePath()+"'");
        	keyToTitle = new HashMap<String,String>();
        	MAEFileUtils.writeTypeToFileFromColumn(remoteFileTmp,  inData[0], 
        			remoteColIdx, keyToTitle, true, m_exec, smilesColToMolCol[0], m_columnName);
        	logger.info("Finished preparing file time "+(System.currentTimeMillis() - prevTimeColumn)/1000.+" seconds");
        	// Falls back to a random name with the same suffix if the temporary file's name comes
        	// back blank.
        	if(remoteFileName.trim().length() == 0) {
        		remoteFileName = "LigFilter_in_"+ MAEFileUtils.randomAsciiString(5) + remotePostType;
        	}
        	// Only the bare name is stored, because the process runs with tmpDir as its working
        	// directory, where the file was created.
        	this.m_fn_columnName = remoteFileName;
        }//remote

        File asl_FILE = null; // to add to asl file
        if (m_hasASL) {
        	// Written into tmpDir as "<jobname>.asl", the directory the process runs in, so the
        	// bare file name passed later is enough.
        	asl_FILE = new File(tmpDirStr + System.getProperty("file.separator") + this.m_jobname +".asl");
        	PrintWriter PW = new PrintWriter(new FileWriter(asl_FILE));
        	PW.println(this.m_asl.trim());
        	PW.close();
        }

        // two outputs, one for matches and one for no-matches,
        // both named after the input file
        cmdlines[0] = cmdlines[0]
        		+ " -o  "+ MAEFileUtils.substringUntilLast(this.m_fn_columnName, ".")+"-out.mae";
        // The -n output takes the same stem as -o; the run later looks for both files in tmpDir
        // under these names.
        cmdlines[0] = cmdlines[0]
        		+ " -n  "+ MAEFileUtils.substringUntilLast(this.m_fn_columnName, ".")+"-nomat.mae";
        cmdlines[0] = cmdlines[0]
        		+ " -f  "+ fnTmpFilterFile;

        // Only the remote line gets -j and -HOST, because the remote job is followed through the
        // job id it prints; the local line instead uses -WAIT -NOJOBID.
        cmdlines[0] = cmdlines[0] 
        		+ " -j " + " "+m_jobname
        		+ " -HOST " + " "+JobHostManager.prepareHostString(this.m_hostname, false);
        if (this.m_invertOutput) {
        	cmdlines[0] = cmdlines[0]
        			+ " -invert ";
        }
        else {
        	cmdlines[0] = cmdlines[0]
        			+ " ";
        }
        if (this.m_matchAny) {
        	cmdlines[0] = cmdlines[0]
        			+ " -any ";
        }
        else {
        	cmdlines[0] = cmdlines[0]
        			+ " ";
        }
        // The ASL option comes after -invert and -any here; in the local line it comes before
        // them.
        if (m_hasASL) {
        	cmdlines[0] = cmdlines[0]
        			+ " -asl_file " + asl_FILE.getName();
        }
        // The input file name is always the last argument.
        cmdlines[0] = cmdlines[0]
        		+ " " + this.m_fn_columnName;

        /** END EXECUTABLE 0   ******/
        /** START EXECUTABLE 1   ******/
        
        cmdlines[1] = draralinVar + "utilities" +
        			MAEFileUtils.separator + "ligfilter -WAIT -NOJOBID " +
        			"  ";
        
        // Same column lookup and fallback to column 0 as for the remote line.
        int localColIdx = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
        if(localColIdx<0) {
        	localColIdx=0;
        }

        org.knime.core.data.DataType localColType = inData[0].getDataTableSpec().getColumnSpec(localColIdx).getType();
        //file type variables
        String localPreType = "";
        String localPostType = "";
        // Same type-to-suffix mapping as the remote branch, applied to the local input file.
        if(localColType.isCompatible(MaestroValue.class)) {
        	localPreType = "-imae";
        	localPostType = ".mae";
        } else if(localColType.isCompatible(SmilesValue.class)) {
        	localPreType = "-ismi";
        	localPostType = ".smi";
        } else if(localColType.isCompatible(SdfValue.class)) {
        	localPreType = "-isd";
        	localPostType = ".sd";
        } else if(localColType.isCompatible(FingerPrintValue.class)) {
        	localPreType = "-ifp";
        	localPostType = ".fp";
        } else if(localColType.isCompatible(CanvasMatrixValue.class)) {
        	localPreType = "-im";
        	localPostType = ".mat";
        } else if(localColType.isCompatible(Mol2Value.class)) {
        	localPreType = "-imol2";
        	localPostType = ".mol2";
        } else if(localColType.isCompatible(PdbValue.class)) {
        	localPreType = "-ipdb";
        	localPostType = ".pdb";
        } 

        File localFileTmp = null;
        String localFileName = "";

        // When this branch runs the remote one did not, so the file name and keyToTitle here are
        // the only ones this run has.
        if (m_local) {
        	localFileTmp = File.createTempFile("LigFilter_in_",localPostType,tmpDir);
        	localFileTmp.deleteOnExit();
        	tmpFiles.add(localFileTmp);
        	localFileName = localFileTmp.getName();

        	long prevTimeColumn = System.currentTimeMillis();
        	logger.info("Preparing input file '"+localFileTmp.getAbsolutePath()+"'");
        	keyToTitle = new HashMap<String,String>();
        	MAEFileUtils.writeTypeToFileFromColumn(localFileTmp,  inData[0], 
        			localColIdx, keyToTitle, true, m_exec, smilesColToMolCol[0], m_columnName);
        	logger.info("Finished preparing file time "+(System.currentTimeMillis() - prevTimeColumn)/1000.+" seconds");
        	if(localFileName.trim().length() == 0) {
        		localFileName = "LigFilter_in_"+ MAEFileUtils.randomAsciiString(5) + localPostType;
        	}
        	this.m_fn_columnName = localFileName;
        }//local

        // The local line uses the same output stems and filter file as the remote one, which is
        // why the output reading below needs no remote or local check.
        cmdlines[1] = cmdlines[1]
        		+ " -o  "+ MAEFileUtils.substringUntilLast(this.m_fn_columnName, ".")+"-out.mae";
        cmdlines[1] = cmdlines[1]
        		+ " -n  "+ MAEFileUtils.substringUntilLast(this.m_fn_columnName, ".")+"-nomat.mae";
        cmdlines[1] = cmdlines[1]
        		+ " -f  "+ fnTmpFilterFile;

        if (m_hasASL) {
        	cmdlines[1] = cmdlines[1]
        			+ " -asl_file " + asl_FILE.getName();
        }
        if (this.m_invertOutput) {
        	cmdlines[1] = cmdlines[1]
        			+ " -invert ";
        }
        else {
        	cmdlines[1] = cmdlines[1]
        			+ " ";
        }
        if (this.m_matchAny) {
        	cmdlines[1] = cmdlines[1]
        			+ " -any ";
        }
        else {
        	cmdlines[1] = cmdlines[1]
        			+ " ";
        }
        cmdlines[1] = cmdlines[1]
        		+ " " + this.m_fn_columnName;

        /** END EXECUTABLE 1   ******/

        final Throwable[] execError = new Throwable[1];
        // Runs the chosen command off the calling thread so execute can start the view updater
        // alongside it. IOException and InterruptedException are stored in execError and rethrown
        // by execute after the join.
        Thread execThread = new Thread() {
        	public void run() {
        	try {
        		Process proc = null;
	            // Remote: launches the job, reads its job id from standard output, then runs a
	            // second command that waits for that id.
	            if (m_remote) {
		            long remoteStart = System.currentTimeMillis();
		            logger.info(getDateString()+": Running cmdline[0]='=" + cmdlines[0]+"'");
		            String[] remoteExecArr = new String[] {cmdlines[0]};
		            if (MAEFileUtils.isWindows) {
		            	if (useWinRun[0]) {
		            		// Drops everything up to and including the first "run ", so "x run y"
		            		// becomes "y" before it is wrapped in winrun.bat.
		            		if (remoteExecArr[remoteExecArr.length - 1].indexOf("run ") >= 0) {
                                remoteExecArr[remoteExecArr.length - 1] = remoteExecArr[remoteExecArr.length - 1].substring(remoteExecArr[remoteExecArr.length - 1].indexOf("run ") + 4);
		            		}
		            		MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
		            		MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
		            		// The quoted path of winrun.bat under DRARALIN_KNIME_SCRIPTS is put in
		            		// front of the remaining command.
		            		remoteExecArr =  new String[] {"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") +
		            		    		MAEFileUtils.separator + "winrun.bat' "+ remoteExecArr[remoteExecArr.length - 1]};
		            	}
		            	else if (useWinNothing[0]) {
		            		remoteExecArr[remoteExecArr.length - 1] = remoteExecArr[remoteExecArr.length - 1];
		            		remoteExecArr =  new String[] {remoteExecArr[remoteExecArr.length - 1]};
		            	}
		            	else if (useWinSh[0]) {
		            		// write to a file and then run in a shell
		            		File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh",tmpDir);
		           		    tmpFiles.add(inFile);
		           		    FileWriter fw = new FileWriter(inFile);
		           		    fw.write(MAEFileUtils.convertFileName(remoteExecArr[remoteExecArr.length - 1]));
		           		    fw.close();
		           		    remoteExecArr[remoteExecArr.length - 1] = "sh \"" + inFile.getAbsolutePath() + "\"";
		            	}
		            	else { // default function
		            		// Default on Windows: the file names in the command are converted and
		            		// the command is prefixed with the quoted path of run.bat from
		            		// DRARALIN_KNIME_SCRIPTS.
		            		remoteExecArr[remoteExecArr.length-1] = MAEFileUtils.convertFileName(remoteExecArr[remoteExecArr.length-1]);
		            		MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
		            		remoteExecArr = new String[] {"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") +
		            		MAEFileUtils.separator + "run.bat' "+remoteExecArr[remoteExecArr.length-1]};
		            	}
		            	logger.info("WINDOWS: '"+ remoteExecArr[remoteExecArr.length - 1] + "'");
		            	
		            }
		            // A one-string command is launched through MAEFileUtils.exec with tmpDir as
		            // the working directory; longer arrays go straight to Runtime.exec.
		            if (remoteExecArr.length == 1) {
		            	proc = MAEFileUtils.exec(remoteExecArr[0], null, tmpDir);
		            }
		            else {
			            proc = Runtime.getRuntime().exec(remoteExecArr, null,tmpDir);
		            }
	            	// Published before the job id is read so the view thread can already follow
	            	// this process's output.
	            	procs[0] = proc;
	            	// A cancel that arrives here stops the thread before it waits on the job.
	            	if (m_isCanceled) return;
	            	// If reading the job id fails, the job cannot be waited for, so the run
	            	// fails with that error.
	            	try {
	            		// Reset first, so a failed read cannot leave the id of an earlier run.
	            		currentJobId = null;
	            		currentJobId = MAEFileUtils.logAndGetJobIDFromStdOutFromProc(logger,procs[0], m_exec);
	            	} catch (Exception jobIdEx) {
	            		throw new IOException("Could not read the job id", jobIdEx);
	            	}
		    		
		    		// Waiting is skipped when no job id was read; the completion time is still
		    		// logged.
		    		if (currentJobId != null && currentJobId.length() > 0) {
		    	            String cmdLine_0;
		    				cmdLine_0 = MAEFileUtils.getWaitForJobIDCmdLine(logger,currentJobId);
		    				// run and wait for it
		                    logger.info( "cmdLine=" + cmdLine_0);
		                    // The wait process replaces the launcher in procs[0], so the views
		                    // then follow the waiting command.
		                    proc = MAEFileUtils.exec(cmdLine_0, null,tmpDir);
		                    procs[0] = proc;
		                    MAEFileUtils.logAndWaitForProc(logger, procs[0], m_exec);

		    		}
	            	logger.info("Completed time "+(System.currentTimeMillis() - remoteStart)/1000.+" seconds");
	            }
	            // Local: the command is started with -WAIT, so waiting for the process itself is
	            // enough.
	            if (m_local) {
		            long localStart = System.currentTimeMillis();
		            logger.info(getDateString()+": Running cmdline[1]='=" + cmdlines[1]+"'");
		            String[] localExecArr = new String[] {cmdlines[1]};
		            if (MAEFileUtils.isWindows) {
		            	if (useWinRun[1]) {
		            		if (localExecArr[localExecArr.length - 1].indexOf("run ") >= 0) {
                                localExecArr[localExecArr.length - 1] = localExecArr[localExecArr.length - 1].substring(localExecArr[localExecArr.length - 1].indexOf("run ") + 4);
		            		}
		            		MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
		            		MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
		            		localExecArr = new String[] {"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") +
		            		MAEFileUtils.separator + "winrun.bat' "+localExecArr[localExecArr.length - 1] };
		            	}
		            	else if (useWinNothing[1]) {
		            		localExecArr[localExecArr.length - 1] = localExecArr[localExecArr.length - 1];
		            		localExecArr = new String[] { localExecArr[localExecArr.length - 1]};
		            	}
		            	else if (useWinSh[1]) {
		            		// write to a file and then run in a shell
		            		File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh",tmpDir);
		           		    tmpFiles.add(inFile);
		           		    FileWriter fw = new FileWriter(inFile);
		           		    fw.write(MAEFileUtils.convertFileName(localExecArr[localExecArr.length - 1]));
		           		    fw.close();
		           		    localExecArr[localExecArr.length - 1] = "sh \"" + inFile.getAbsolutePath() + "\"";
		            	}
		            	else { // default function
		            		localExecArr[localExecArr.length-1] = MAEFileUtils.convertFileName(localExecArr[localExecArr.length-1]);
		            		MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
		            		localExecArr = new String[] {"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") +
		            		MAEFileUtils.separator + "run.bat' "+localExecArr[localExecArr.length-1]};
		            	}
		            	logger.info("WINDOWS: '"+ localExecArr[localExecArr.length - 1] + "'");
		            	
		            }
		            if (localExecArr.length == 1) {
		            	proc = MAEFileUtils.exec(localExecArr[0], null, tmpDir);
		            }
		            else {
			            proc = Runtime.getRuntime().exec(localExecArr, null,tmpDir);
		            }
	            	procs[1] = proc;
	            	// Blocks until the local command exits; an interrupt here ends up in
	            	// execError.
	            	proc.waitFor();
	            	if (m_isCanceled) return;
	            	logger.info("Completed time "+(System.currentTimeMillis() - localStart)/1000.+" seconds");
	            }
	            // Handed to the view helper, which receives m_procArr, as the last process
	            // started.
	            m_procArr[0] = proc;
        	} catch (IOException ioe) {
        		// Kept so that execute can throw it on the calling thread, wrapped with nodeName
        		// and the message.
        		ioe.printStackTrace();
        		execError[0] = ioe;
        	} catch (InterruptedException ie) {
        		ie.printStackTrace();
        		execError[0] = ie;
        	}
    	}
        };
		// View 0 is set up as a streamed view, and appended source 0 takes STDOUT (code 1) and
		// attaches it to view 0.
		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;
		addToViewIsStream[0] = true;
		addToViewStream[0] = 2;
		addToViewStreamFromExec[0] = 1;
		addToViewStreamViewNumber[0] = 0;

		// A job name containing a separator is treated as a path; otherwise the log is looked for
		// in tmpDir, for example "<tmpDir>/ligfilter_job_ab12c.log".
		if(thisObj.m_jobname.indexOf(MAEFileUtils.separator)>=0) {
			addToViewFiles[1] = new File(thisObj.m_jobname+".log");
		} else {
			addToViewFiles[1] = new File(tmpDirStr+MAEFileUtils.separator+thisObj.m_jobname+".log");
		}
		for (int i=0;i<1;i++) {// initially empty view text
			viewText[i] = "";
		}
		for (int i = 0; i < 1; i++) {
			viewFilesIS[i] = null; // must be null before the view streams are read
			viewFilesIS2[i] = null;
		}
		for (int i = 0; i < 2; i++) {
			addToViewFilesIS[i] = null;
			addToViewFilesIS2[i] = null;
		}
		// Switched to running and pushed to the views before either thread starts.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";

		// send the state changes to the views
		notifyViews(this);

        // Started before the view thread, which waits on this thread through the helper.
        execThread.start();
        m_stopThread[0] = false;

        // Updates the views from the process streams and the log file until the command thread
        // ends; it is given m_thread and m_stopThread so it can be stopped from outside.
        m_thread[0] = new Thread() {
        	public void run() {
                MAEFileUtils.waitForExecThreadAndUpdateViews(
                		m_procArr, execThread, viewIsStream,
                	viewStream, viewFilesIS, viewFilesIS2,
                	viewTextIsHTML,viewStreamFromExec,beforeViewText,
                	afterViewText, procs, addToViewFiles, addToViewFilesIS,
                	addToViewFilesIS2,addToViewIsStream,addToViewStream,
                	addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream,
                	viewFiles,addToViewStreamFromExec,viewText,logger, thisObj, m_stopThread, m_thread, tmpDir);
        		
        	}//run
        };//thread

        // Cleared before the updater starts so it does not pick up a process from an earlier run.
        m_procArr[0] = null;

	    m_thread[0].start();

	    // Any Throwable from the join is ignored; failures of the command itself arrive through
	    // execError.
	    try {
	    	execThread.join();
	    } catch (Throwable t) {
	    
	    }
	    // Waiting for the updater as well ensures viewText is complete before it is searched for
	    // "FATAL" further down.
	    if (m_thread[0] != null) {
	    	m_thread[0].join();
	    }
	    //reset proc to null
	    m_thread[0] = null;
	    m_procArr[0] = null;

	    // Pulls any output still left in the streams or the log file into the views once both
	    // threads have ended.
	    MAEFileUtils.checkAndUpdateViews(this,logger,
		    	viewFilesIS, viewFilesIS2, viewStreamFromExec,
		    	addToViewStreamFromExec, viewStream, viewText,
		    	addToViewStream, addToViewStreamViewNumber,
		    	addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
		    	viewIsStream, addToViewIsStream,
		    	beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
		    	execISout, execISerr, procs);
   	// On cancel, readers and streams are closed and, if "delete.temp" is set, files starting with
   	// the input stem or the job name are removed from tmpDir before the exception is thrown.
   	if (m_isCanceled) {
   		MAEFileUtils.clearReaders(toDeleteAfterDone);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
    		logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(this.m_fn_columnName, ".")+"'");
    		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(this.m_fn_columnName, "."), tmpDir);

    		logger.debug("checking to delete temporary files starting with '"+thisObj.m_jobname+"'");

    		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,thisObj.m_jobname, tmpDir);
    		MAEFileUtils.clearFiles(tmpFiles);
    	}
		beforeCanceledException();
   		throw new Exception("Canceled");
   	}

	// Temporary resources are released before the error is thrown, and the view text is logged
	// through logViewsOnError.
	if (execError[0] != null) {
		releaseTempResources(toDeleteAfterDone, tmpFiles, tmpDir);
		setStatus(Status.ERROR);
		MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
		throw new Exception(nodeName + " failed to run: " + execError[0].getMessage(), execError[0]);
	}

	// make sure the -out.mae and -nomat.mae outputs exist
	File fl = new File(tmpDir + MAEFileUtils.separator + m_fn_columnName.substring(0,m_fn_columnName.lastIndexOf(".")) + "-out.mae");
	if (!fl.exists()) {
		fl.createNewFile();
		tmpFiles.add(fl);
	}
	fl = new File(tmpDir + MAEFileUtils.separator + m_fn_columnName.substring(0,m_fn_columnName.lastIndexOf(".")) + "-nomat.mae");
	if (!fl.exists()) {
		fl.createNewFile();
		tmpFiles.add(fl);
	}

    // One flag per output table, passed to populateOutputDataTables.
    boolean[] redoDataTableSpec = new boolean[2];

	BufferedDataTable[] outputBT = new BufferedDataTable[2];
	// One list of column creators per output table; each list ends up with a single "CT"
	// MaestroCell column.
	Vector[] dataColumnSpecCreators = new Vector[2];
	for (int i=0;i<2;i++) {
		dataColumnSpecCreators[i] = new Vector();
	}
	DataColumnSpecCreator dcsc = null;
	/////////////////////
	//
	// output i=0
	//
	/////////////////////
	int index = -1;
	// Gathers the property names found across the -out.mae structures so they can be stored as the
	// "ct_fields" column property.
	HashSet<String> propertiesForAllMAEs = new HashSet<String>();
	boolean finished = false;
	try {
		// If the output is still absent, the model is put into its error state, the updater is
		// joined if it is alive, the views are logged, and the run stops with "not found".
		if (!new File(tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae").exists()) {
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			JobHostManager.checkScriptsVariable(logger);
			if(m_thread[0] != null && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae" + "' not found");
		}
	} catch (Exception ex) {
		JobHostManager.checkScriptsVariable(logger);
		m_isComplete = false;
		m_isCanceled = false;
		m_isRunning = false;
		m_isError = true;
		m_status = "Error";
		if(m_thread[0] != null && m_thread[0].isAlive()) {
			m_thread[0].join();
		}
		notifyViews(this);
		MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
		throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae" + "' not found");
	}

	redoDataTableSpec[0] = true;

	// create dataColumnSpecCreators with one column
	dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
	// index remembers where the "CT" creator sits so its properties can be updated after parsing.
	index = dataColumnSpecCreators[0].size();
	dataColumnSpecCreators[0].add(dcsc);

	/////////////////////
	//
	// output i=1
	//
	/////////////////////
	int indexNoMatch = -1;
	HashSet<String> propertiesForAllMAEsNoMatch = new HashSet<String>();
	boolean finishedNoMatch = false;
	try {
		// Same existence check as for -out.mae, applied to the -nomat.mae output.
		if (!new File(tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-nomat.mae").exists()) {
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			JobHostManager.checkScriptsVariable(logger);
			if(m_thread[0] != null && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-nomat.mae" + "' not found");
		}
	} catch (Exception ex) {
		JobHostManager.checkScriptsVariable(logger);
		m_isComplete = false;
		m_isCanceled = false;
		m_isRunning = false;
		m_isError = true;
		m_status = "Error";
		if(m_thread[0] != null && m_thread[0].isAlive()) {
			m_thread[0].join();
		}
		notifyViews(this);
		MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
		throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-nomat.mae" + "' not found");
	}

	redoDataTableSpec[1] = true;

	// create dataColumnSpecCreators with one column
	dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
	// Position of the "CT" creator for the no-match table, used after parsing to update its
	// properties.
	indexNoMatch = dataColumnSpecCreators[1].size();
	dataColumnSpecCreators[1].add(dcsc);

	// Builds one data container and one array of column specs per output table from the creators.
	BufferedDataContainer[] bdc = new BufferedDataContainer[2];
	DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[2][];
	MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
	int rowID = 0;

	/////////////////////
	//
	// read output i=0 (-out.mae)
	//
	/////////////////////
	long prevTimeOut = System.currentTimeMillis();
	logger.info("Preparing output");
	BufferedReader br = null;  //output file
	File moleculeOutputFile = null;
	try {
		// The reader is added to toDeleteAfterDone so every later exit path closes it.
		br = new BufferedReader(new FileReader(moleculeOutputFile = new File(tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-out.mae")));
		toDeleteAfterDone.add(br);
	} catch (Exception ex) {
		// If opening fails, the updater is joined, the views are logged, the temporary files are
		// released and the original exception is rethrown.
		if(m_thread[0] != null && m_thread[0].isAlive()) {
			m_thread[0].join();
		}
		MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
		releaseTempResources(toDeleteAfterDone, tmpFiles, tmpDir);
		setStatus(Status.ERROR);
		exec.setProgress(1.0, "Error parsing input");
		throw ex;
	}

	// Yields one structure text block per step from the -out.mae file.
	Iterator allInputCTs = MAEFileUtils.parseBufferReaderForCTsIterator(exec, br, moleculeOutputFile, true, true, 1, 100000);
	boolean shouldContinue = true;
	boolean anyOutput = false;
	rowID = 0;
	RowIterator r = null;
	// Keys handed out as "Row0", "Row1" and so on are kept here so that generated keys never
	// repeat within this table.
	HashSet<String> existingRowKeys = new HashSet<String>();
	if (inData.length > 0) {
		r = inData[0].iterator();
	}
	while(shouldContinue) {
		hasErrorsForLine[0] = false;
		DataRow dataRow = r != null && r.hasNext() ? r.next() : null;
		// Probes upward from rowID to the first unused "RowN"; with "Row0" already taken and rowID
		// 0, the key becomes "Row1".
		RowKey rk = new RowKey("Row"+rowID);
		while (existingRowKeys.contains(rk.toString())) {
			rowID++;
			rk = new RowKey("Row"+rowID);
		}
		existingRowKeys.add(rk.toString());

		Vector allDataCells = new Vector();
		if(allInputCTs.hasNext()) {
			String cellStr = (String)allInputCTs.next();
			// The structure's key string is looked up in keyToTitle to recover the title the input
			// row had before it was written out.
			String title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);
			String prevTit = null;
			// restore the title of the input structure
			if((prevTit = keyToTitle.get(title)) != null) {
				// A blank original title is written back as a quoted empty string rather than left
				// blank.
				if (prevTit.trim().length() == 0) {
					cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, "\""+"\"");
				} else {
					cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);
				}
			}
			// Adds every property name of this structure to the set that later becomes the
			// "ct_fields" column property.
			MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), propertiesForAllMAEs, m_exec, logger, tmpDirF, tmpFiles);
			allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
			// A structure with a title uses that title as its row key, with "|||" replaced by "#",
			// so "lig|||3" becomes "lig#3"; otherwise the generated "RowN" stays.
			if(title != null) {
				String new_title = title.replace("|||", "#");
				rk = new RowKey(new_title);
			}
		} else {
			// Once the iterator is exhausted the loop ends; the first time that happens, ct_fields
			// is built as each property followed by a tab, then "# atoms\t# bonds\t". With
			// properties A and B this gives "A\tB\t# atoms\t# bonds\t", where the order of A and B
			// follows the HashSet.
			shouldContinue = false;
			if (!finished) {
				// store all found properties in the column properties
				Hashtable<String, String> outProps = new Hashtable<String, String>();
				try {
					String ctFieldsString = "";
					Iterator it = propertiesForAllMAEs.iterator();
					while (it.hasNext()) {
						ctFieldsString = ctFieldsString + it.next() + "\t";
					}
					ctFieldsString = ctFieldsString + "# atoms\t";
					ctFieldsString = ctFieldsString + "# bonds\t";
					outProps.put("ct_fields", ctFieldsString);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// cloneAndOverwrite keeps the column's other properties and replaces only
				// "ct_fields".
				dcsc = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(index);
				DataColumnProperties dcp = dcsc.createSpec().getProperties();
				dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
				redoDataTableSpec[0] = true;
				finished = true;
			}
		}
		// Cancellation is checked once per structure and once more on the final pass.
		boolean isCan = false;
		try {
			exec.checkCanceled();
		} catch (CanceledExecutionException cee) {
			isCan = true;
		}
		// On cancel the status becomes "Canceled", the views are repainted, and readers and
		// streams are closed before the exception is thrown.
		if (isCan) {
			m_isRunning = false;
			m_status = "Canceled";
			m_isCanceled = true;
			notifyViews(this);
			MAEFileUtils.clearReaders(toDeleteAfterDone);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		// A row is added only while structures remain, and each row holds exactly the one Maestro
		// cell made above.
		if (shouldContinue) {
			anyOutput = true;
			DataCell[] dc = new DataCell[allDataCells.size()];
			int q = 0;
			Enumeration en = allDataCells.elements();
			while(en.hasMoreElements()) {
				dc[q] = (DataCell)en.nextElement();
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
	logger.info("Finished preparing output: time "+(System.currentTimeMillis() - prevTimeOut)/1000.+" seconds");

	/////////////////////
	//
	// read output i=1 (-nomat.mae)
	//
	/////////////////////
	long prevTimeOutNoMatch = System.currentTimeMillis();
	logger.info("Preparing output");
	BufferedReader brNoMatch = null;  //output file
	File moleculeOutputFileNoMatch = null;
	try {
		// Same open-and-fail handling as for -out.mae, here for the -nomat.mae file.
		brNoMatch = new BufferedReader(new FileReader(moleculeOutputFileNoMatch = new File(tmpDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-nomat.mae")));
		toDeleteAfterDone.add(brNoMatch);
	} catch (Exception ex) {
		if(m_thread[0] != null && m_thread[0].isAlive()) {
			m_thread[0].join();
		}
		MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
		releaseTempResources(toDeleteAfterDone, tmpFiles, tmpDir);
		setStatus(Status.ERROR);
		exec.setProgress(1.0, "Error parsing input");
		throw ex;
	}

	Iterator allInputCTsNoMatch = MAEFileUtils.parseBufferReaderForCTsIterator(exec, brNoMatch, moleculeOutputFileNoMatch, true, true, 1, 100000);
	boolean shouldContinueNoMatch = true;
	boolean anyOutputNoMatch = false;
	// rowID restarts at 0 and the key set is new, so "Row0", "Row1" and so on are also used in the
	// no-match table.
	rowID = 0;
	RowIterator rNoMatch = null;
	HashSet<String> existingRowKeysNoMatch = new HashSet<String>();
	if (inData.length > 0) {
		rNoMatch = inData[0].iterator();
	}
	// Mirrors the -out.mae loop, writing to bdc[1] with its own property set and its own flags in
	// slot 1.
	while(shouldContinueNoMatch) {
		hasErrorsForLine[1] = false;
		DataRow dataRowNoMatch = rNoMatch != null && rNoMatch.hasNext() ? rNoMatch.next() : null;
		RowKey rk = new RowKey("Row"+rowID);
		while (existingRowKeysNoMatch.contains(rk.toString())) {
			rowID++;
			rk = new RowKey("Row"+rowID);
		}
		existingRowKeysNoMatch.add(rk.toString());

		Vector allDataCells = new Vector();
		if(allInputCTsNoMatch.hasNext()) {
			String cellStr = (String)allInputCTsNoMatch.next();
			String title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);
			String prevTit = null;
			// restore the title of the input structure
			if((prevTit = keyToTitle.get(title)) != null) {
				if (prevTit.trim().length() == 0) {
					cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, "\""+"\"");
				} else {
					cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);
				}
			}
			MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), propertiesForAllMAEsNoMatch, m_exec, logger, tmpDirF, tmpFiles);
			allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
			if(title != null) {
				String new_title = title.replace("|||", "#");
				rk = new RowKey(new_title);
			}
		} else {
			shouldContinueNoMatch = false;
			// ct_fields for the no-match column is built the same way, from the properties seen in
			// this file only.
			if (!finishedNoMatch) {
				// store all found properties in the column properties
				Hashtable<String, String> outProps = new Hashtable<String, String>();
				try {
					String ctFieldsString = "";
					Iterator it = propertiesForAllMAEsNoMatch.iterator();
					while (it.hasNext()) {
						ctFieldsString = ctFieldsString + it.next() + "\t";
					}
					ctFieldsString = ctFieldsString + "# atoms\t";
					ctFieldsString = ctFieldsString + "# bonds\t";
					outProps.put("ct_fields", ctFieldsString);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				dcsc = (DataColumnSpecCreator)dataColumnSpecCreators[1].get(indexNoMatch);
				DataColumnProperties dcp = dcsc.createSpec().getProperties();
				dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
				redoDataTableSpec[1] = true;
				finishedNoMatch = true;
			}
		}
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
			MAEFileUtils.clearReaders(toDeleteAfterDone);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		if (shouldContinueNoMatch) {
			anyOutputNoMatch = true;
			DataCell[] dc = new DataCell[allDataCells.size()];
			int q = 0;
			Enumeration en = allDataCells.elements();
			while(en.hasMoreElements()) {
				dc[q] = (DataCell)en.nextElement();
				q++;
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
	logger.info("Finished preparing output: time "+(System.currentTimeMillis() - prevTimeOutNoMatch)/1000.+" seconds");

	// "FATAL" in the view text fails the run only when both tables are empty; otherwise the text
	// is logged and the available rows are returned.
	if (viewText[0].indexOf("FATAL") >= 0) {
		if (!anyOutput && !anyOutputNoMatch) {
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if(m_thread[0] != null && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			releaseTempResources(toDeleteAfterDone, tmpFiles, tmpDir);
			throw new Exception("Output not found.");
		}
		MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	}

	// Finishes the containers into the two returned tables, using the creators whose ct_fields
	// properties were just updated.
	MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

    // Closes the output readers and the view streams before the temporary files are deleted.
    MAEFileUtils.clearReaders(toDeleteAfterDone);
    MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
    
    // remove all temporary files of this job
    if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
		logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(this.m_fn_columnName, ".")+"'");
		// Deletes every file in tmpDir whose name starts with the input stem, which also covers
		// -out.mae and -nomat.mae.
		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(this.m_fn_columnName, "."), tmpDir);

		logger.debug("checking to delete temporary files starting with '"+thisObj.m_jobname+"'");

		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,thisObj.m_jobname, tmpDir);
		MAEFileUtils.clearFiles(tmpFiles);
	}
    
    // Only this path sets m_isComplete and the end-of-execution time.
    exec.setProgress(1.0, "Finished");
    m_isRunning = false;
    m_status = "Finished";
    m_isComplete = true;
    this.notifyViews(this);
	m_exec = null;
	m_endOfExecutionTime = System.currentTimeMillis();
	return outputBT;
    }

    /**
     * Error-path cleanup: closes the readers and view streams and, when "delete.temp" is set,
     * removes files starting with the input stem or the job name plus every tracked temporary
     * file.
     */
    private void releaseTempResources(Vector<Reader> readers, Vector<File> files, File tmpDir) {
	MAEFileUtils.clearReaders(readers);
	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
	if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,m_jobname, tmpDir);
		MAEFileUtils.clearFiles(files);
	}
    }



    /**
     * {@inheritDoc}
     */
    protected void reset() {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {

        // Collects every configuration problem so that all of them can be reported in one
        // exception.
        Vector<String> invalidSettingsStrings = new Vector<String>();

        // && binds tighter than ||, so the settings pass when the conditions are non-blank, or
        // when the filter file name is non-blank and names an existing regular file.
        if(this.m_filterConditions != null && this.m_filterConditions.trim().length() > 0 ||
        		this.m_filterFileName.trim().length() > 0 &&
        		new File(this.m_filterFileName).exists() &&
        		new File(this.m_filterFileName).isFile()) {
        	// OK, continue
        }
        else {
            invalidSettingsStrings.add("Inputs not set properly, please set filter conditions and/or file");
        }

        /** CHECK IF HOST VALID */
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
        // A saved column name that the new input spec does not contain is cleared so the automatic
        // choice below runs.
        if (inSpecs != null && inSpecs[0] != null) {
        	if(this.m_columnName != null &&
        			inSpecs[0].getColumnSpec(this.m_columnName) == null) {
        		this.m_columnName = null;
        	} 
        }

        if(this.m_columnName == null || this.m_columnName.trim().length() == 0) {
        	// Picks the first column whose type is compatible with MaestroValue or SdfValue.
        	for (int i=0; i<inSpecs[0].getNumColumns();i++) {
        		org.knime.core.data.DataType dt = inSpecs[0].getColumnSpec(i).getType();
        		if (dt.isCompatible(MaestroValue.class) || dt.isCompatible(SdfValue.class)) {
	        		this.m_columnName = inSpecs[0].getColumnSpec(i).getName();
	        		break;
        		}
        	}
        }
        // Fails when no column was found, when the spec is missing, or when the chosen column is
        // neither MaestroValue nor SdfValue; the last two tests are joined by && and together mean
        // "neither type".
        if (this.m_columnName == null || this.m_columnName.trim().length() == 0
        		|| inSpecs == null || inSpecs[0] == null
        		|| inSpecs[0].getColumnSpec(this.m_columnName) == null
        		|| !inSpecs[0].getColumnSpec(this.m_columnName).getType().isCompatible(MaestroValue.class)
        		&& !inSpecs[0].getColumnSpec(this.m_columnName).getType().isCompatible(SdfValue.class)) {
                invalidSettingsStrings.add("Input needs to be correct type MaestroValue,org.knime.chem.types.SdfValue,");
            }

        Vector[] dataColumnSpecCreators = new Vector[2];
        for (int i=0;i<2;i++) {
        	dataColumnSpecCreators[i] = new Vector();
        }
        DataColumnSpecCreator dcsc=null;

        // With no input specs, both outputs are declared as a bare "CT" column.
        if(inSpecs.length == 0) {
        	dataColumnSpecCreators[0].add (
        			new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
        	dataColumnSpecCreators[1].add (
        			new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
        } else {
        		int index = inSpecs[0].findColumnIndex(thisObj.m_columnName);
        	
                dataColumnSpecCreators[0].add( 
    				dcsc=new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
                DataColumnProperties dcp;
    			final Hashtable<String, String> properties = new Hashtable<String, String>();
    			String oldProps = "";
                // The input column's "ct_fields" property is copied to the output so downstream
                // nodes see a property list before execution; execute later overwrites it with the
                // fields actually found.
                if(index >= 0) {
    			oldProps = inSpecs[0].getColumnSpec(index).getProperties().getProperty("ct_fields");
                }
                if (oldProps != null) {
                	properties.put("ct_fields",oldProps);
                }
                dcp = new DataColumnProperties(properties);
                
    			dcsc.setProperties(dcp);
        		
        		index = inSpecs[0].findColumnIndex(thisObj.m_columnName);
        	
                // The no-match output gets the same "CT" column and the same copied "ct_fields".
                dataColumnSpecCreators[1].add( 
    				dcsc=new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
                DataColumnProperties dcp2;
    			final Hashtable<String, String> properties2 = new Hashtable<String, String>();
    			oldProps = "";
                if(index >= 0) {
    			oldProps = inSpecs[0].getColumnSpec(index).getProperties().getProperty("ct_fields");
                }
                if (oldProps != null) {
                	properties2.put("ct_fields",oldProps);
                }
                dcp2 = new DataColumnProperties(properties2);
    			dcsc.setProperties(dcp2);
            }

        // Joins the messages with " and "; two problems "A" and "B" give "A and B".
        if (!invalidSettingsStrings.isEmpty()) {
        	String invString = "";
        	Enumeration en = invalidSettingsStrings.elements();
    		while(en.hasMoreElements()) {
    			String iS = (String)en.nextElement();
    			if (en.hasMoreElements()) {
    				invString += iS+" and ";
    			} else {
    				invString += iS;
    			}
    		}
    	throw new InvalidSettingsException(invString);
        }
        // A spec is built only for outputs that have creators, and both always have one by this
        // point.
        DataTableSpec[] dts = new DataTableSpec[2];
        for (int i=0;i<2;i++) {
	        if(dataColumnSpecCreators[i].size() > 0) {
		        DataColumnSpec[] allDataColumnSpecsForTable =
		            new DataColumnSpec[dataColumnSpecCreators[i].size()];
		        int j = 0;
		        Enumeration en = dataColumnSpecCreators[i].elements();
		        while(en.hasMoreElements()) {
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
     * {@inheritDoc}
     */
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        // Keys written here must match the ones read by loadValidatedSettingsFrom and checked by
        // validateSettings.
        settings.addString("column_name",this.m_columnName);

        settings.addString("hostname",this.m_hostname);
        settings.addString(CFG_FILTER_CONDITIONS, this.m_filterConditions);
        settings.addString(CFG_FILTER_FILE_NAME, this.m_filterFileName);
        settings.addBoolean(CFG_INVERT_OUTPUT, this.m_invertOutput);
        settings.addBoolean(CFG_MATCH_ANY, this.m_matchAny);
        settings.addString(CFG_JOB_NAME, this.m_jobname);
        settings.addString(CFG_ASL, this.m_asl);
        
        // The plugin's Bundle-Version is stored only so that a later load can log a version
        // change.
        settings.addString("draralin_plugin_version",DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

       	// The version is read and compared only for logging; a missing or unequal version never
       	// stops the load.
       	String loadedVersionString = "";
        try {
        	loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception exx) {
        	
        }
        String currentVersionString = "";
        try {
	        currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	        if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
	        	logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
	        } else {
	        	if (!currentVersionString.equals(loadedVersionString)) {
	        		logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
	        	}
	        }
        } catch (Exception exxx) {
        	
        }
        // column_name may be absent, in which case the current value is kept.
        try{
        	this.m_columnName =
                settings.getString("column_name");
        } catch (Exception ex10036) {}//ignore

        // hostname is required; a missing key makes getString throw InvalidSettingsException and
        // ends the load.
        this.m_hostname =
            settings.getString("hostname");

        /** CHECK IF HOST VALID */
        try {
        	// A host the check rejects is only logged as a warning, and the load goes on.
        	m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
        } catch (Exception hex) {
        	logger.warn(hex.getMessage());
        }

        this.m_filterConditions = settings.getString(CFG_FILTER_CONDITIONS);
        this.m_filterFileName = settings.getString(CFG_FILTER_FILE_NAME);

        // convert a file URL to a plain path
        if (!(new File(this.m_filterFileName)).exists()) {
        	try {
        		if (new URL(this.m_filterFileName).getProtocol().equals("file")) {
        			String prevVal = this.m_filterFileName;
        			this.m_filterFileName = new URL(this.m_filterFileName).getFile().toString();
        			try {
        				String decodedPath = new URI(prevVal).getPath();
        				if (decodedPath != null) {
        					this.m_filterFileName = decodedPath;
        				}
        			} catch (URISyntaxException use) {
        			}
        			logger.info("converting '"+prevVal+" to "+this.m_filterFileName);
        		}
        	} catch (MalformedURLException mue) {
        		
        	}
        }
        this.m_invertOutput = settings.getBoolean(CFG_INVERT_OUTPUT);
        this.m_matchAny = settings.getBoolean(CFG_MATCH_ANY);
        this.m_jobname = settings.getString(CFG_JOB_NAME);
        // asl may be absent, in which case the current value is kept.
        try {
        	this.m_asl= settings.getString(CFG_ASL);
        } catch (Exception ex) {
        	// the asl setting may be missing
        	
        }
        	// View text and status are read only if present; the first missing key silently ends
        	// this block, and the values read before it stay set.
        	try {
        		for (int i=0; i<1;i++) {
        			viewText[i] = settings.getString("view_"+i);
        			beforeViewText[i] = settings.getString("bview_"+i);
        			afterViewText[i] = settings.getString("aview_"+i);
		        	viewTextIsHTML[i] = settings.getBoolean("hview_"+i);
        		}
        		m_status = settings.getString("status_setting");
        		m_isRunning = settings.getBoolean("isrunning_setting");
        		m_isCanceled = settings.getBoolean("iscanceled_setting");
        		m_isComplete = settings.getBoolean("iscomplete_setting");
        		m_isError = settings.getBoolean("iserror_setting");
        	} catch (final InvalidSettingsException e) {
        	}

    }

    /**
     * {@inheritDoc}
     */
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
       	// Same version logging as in loadValidatedSettingsFrom; it never rejects the settings.
       	String loadedVersionString = "";
        try {
        	loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception exx) {
        	
        }
        String currentVersionString = "";
        try {
	        currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	        if (loadedVersionString == null ||loadedVersionString.toString().trim().length() == 0) {
	        	logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
	        } else {
	        	if (!currentVersionString.equals(loadedVersionString)) {
		        	logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
	        	}
	        }
        } catch (Exception exxx) {
        	
        }

		try{
	        settings.getString("column_name");
        } catch (Exception ex10036) {}//ignore

        // These reads throw InvalidSettingsException for missing required keys, which is what
        // rejects the settings; the values themselves are discarded.
        settings.getString("hostname");

        settings.getString(CFG_FILTER_CONDITIONS);
        settings.getString(CFG_FILTER_FILE_NAME);
        settings.getBoolean(CFG_INVERT_OUTPUT);
        settings.getBoolean(CFG_MATCH_ANY);
        settings.getString(CFG_JOB_NAME);
        try {
            settings.getString(CFG_ASL);
        } catch (Exception ex) {
        	// the asl setting may be missing
        	
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void loadInternals(final File dir,
            final ExecutionMonitor exec)
            throws IOException,
            CanceledExecutionException {
            // internalData.xml is optional; without it the current status and view text are kept.
            try {
	            // node internals are contained in a nodesettings file
	            File f = new File(dir, "internalData.xml");
	            if(f.exists()) {
                FileInputStream fis = new FileInputStream(f);
		
	                NodeSettingsRO config = NodeSettings.loadFromXML(fis);
	                fis.close();
		
	                // The status keys match the ones saveInternals writes.
	                m_status = config.getString("status_setting");
	                m_isRunning = config.getBoolean("isrunning_setting");
	                m_isCanceled = config.getBoolean("iscanceled_setting");
	                m_isComplete = config.getBoolean("iscomplete_setting");
	                m_isError = config.getBoolean("iserror_setting");
		      
        		for (int i=0; i<1;i++) {
        			// Each view's text is stored in its own sub-config named "view_" plus the view
        			// index.
        			final Config subConfig = config.getConfig("view_"+i);
		
        			viewText[i] = subConfig.getString("view");
        			beforeViewText[i] = subConfig.getString("bview");
        			afterViewText[i] = subConfig.getString("aview");
		        	viewTextIsHTML[i] = subConfig.getBoolean("hview");
        		}
	            }
            } catch (final InvalidSettingsException e) {
                // A missing key is rethrown as an IOException that keeps the settings exception as
                // its cause.
                final IOException ioe = new IOException(e.getMessage());
                ioe.initCause(e);
                throw ioe;
            }
    }

    /**
     * {@inheritDoc}
     */
    protected void saveInternals(final File dir,
            final ExecutionMonitor exec)
            throws IOException,
            CanceledExecutionException {
        // save the state and the text of the views
	        final Config config = new NodeSettings("LigFilter_internal");
	        // Saves the status flags and each view's text, plus its before and after text, under
	        // the keys loadInternals reads back.
	        config.addString("status_setting", this.m_status);
	        config.addBoolean("isrunning_setting", this.m_isRunning);
	        config.addBoolean("iscanceled_setting", this.m_isCanceled);
	        config.addBoolean("iscomplete_setting", this.m_isComplete);
	        config.addBoolean("iserror_setting", this.m_isError);
	        for (int i=0; i<1;i++) {
	        	final Config subConfig = config.addConfig("view_" + i);
		
	        	if (viewText[i] != null) {
	        		// form feeds are removed before saving
	        		viewText[i] = viewText[i].replaceAll(String.valueOf('\f'),"");
	        		subConfig.addString("view",viewText[i]);
	        	} else {
	        		// A null text is saved as an empty string, so loadInternals always finds the
	        		// key.
	        		subConfig.addString("view","");
	        	}
	        	subConfig.addBoolean("hview",viewTextIsHTML[i]);
	        	if (beforeViewText[i] != null) {
	        		subConfig.addString("bview",beforeViewText[i]);
	        	} else {
	        		subConfig.addString("bview","");
	        	}
	        	if (afterViewText[i] != null) {
	        		subConfig.addString("aview",afterViewText[i]);
	        	} else {
	        		subConfig.addString("aview","");
	        	}
	        }
	        // Written to the same file name that loadInternals looks for in the node directory.
	        File f = new File(dir, "internalData.xml");
	        FileOutputStream fos = new FileOutputStream(f);
	        config.saveToXML(fos);
    }
}
