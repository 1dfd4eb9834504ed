/*
 * Runs an external command-line job on two input tables of structures and turns the job's output
 * file into a one-column table of MaestroCell structures. execute writes the chosen column of each
 * input port to a temp .mae file and builds one command string from the settings. It runs that
 * command on a worker thread while a second thread keeps the node's two views up to date, then
 * reads jobname-out.maegz or jobname-out.mae back, one output row per structure. The view state
 * lives in parallel arrays that execute, clearProc, reloadProc and the MAEFileUtils helpers all
 * read and replace in place. The status flags m_isRunning, m_isComplete, m_isCanceled and
 * m_isError are set at each stage and pushed out with notifyViews, and saveInternals/loadInternals
 * carry the view texts and status across sessions.
 */
package com.draralin.knime.node.ifd;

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
 * This is the model implementation of IFD.
 */
public class IFDNodeModel extends SchroNodeModel {
	/**
	 * Set to this at the end of the constructor; the column lookups in execute and the
	 * view-monitor thread use it to reach this model, and it is handed to MAEFileUtils as the
	 * model whose views get refreshed.
	 */
	IFDNodeModel thisObj=null;

    static String nodeName="IFD";
     
    /**
     * @return the current time and date as a string
     */
    static String getDateString() {
    	// Formats the current time as hours:minutes:seconds followed by month.day.year; if that
    	// throws, control falls through to the locale default with a short date and a long time,
    	// so a string is always returned.
    	try {
    		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
    		return sdf.format(Calendar.getInstance().getTime());
    	} catch (Exception ex) {
    		// fall back to the default date/time format
    	}
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
    }

    /**
     * Single-slot holder for the running process: execute empties slot 0, the exec thread fills it
     * as soon as the process starts, and the array itself is passed to the MAEFileUtils view
     * helpers so they see the current process.
     */
    Process[] procs=new Process[1];

    // Windows: run the command through winrun.bat
    boolean[] useWinRun=new boolean[1];
    // Windows: write the command to a temporary .sh file and run it with sh
    boolean[] useWinSh=new boolean[1];
    // Windows: run the command as is
    boolean[] useWinNothing=new boolean[1];

    // Boolean, which says this exec command can support a display view
    boolean[] executableHasViewThatReadsFromStream=new boolean[1] ;



    // Which views gets the streaming data from the exec output anding everything else gets updated from files
    // 0 means no
    // 1 means yes
    int[] viewStreamFromExec=new int[2];
    // Which views get streaming data from the exec output and which view should be updated
    int[] addToViewStreamFromExec=new int[0];

    // special views that don't get updated from files, but rather get streaming data from the exec output stream
    int[] viewStream=new int[2];
    // the new addviews, which get streaming data from the exec output stream
    int[] addToViewStream=new int[0];

    // Which views get displayed into add to views
    int[] addToViewStreamViewNumber =new int[0];

    // whether a view, should be constantly updated with a stream
    boolean[] viewIsStream=new boolean[2];
    /**
     * Every addToView array has length 0 in this node, so each loop over them runs zero times and
     * the helpers always receive empty arrays for the extra views.
     */
    boolean[] addToViewIsStream=new boolean[0];

    // Where the html views grabs files
    File[] viewFiles=new File[2];
    File[] addToViewFiles=new File[0];



    /**
     * clearProc gets all the views ready if they are to be reloaded
     */
    public void clearProc(int procNum) {
        // Hands every view array and stream holder to MAEFileUtils.clearProc for process slot
        // procNum, and redraws the views only when the helper reports that something changed.
        boolean shouldNotify=MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
                viewStreamFromExec, addToViewStreamFromExec, viewStream,
                viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS,
                addToViewFilesIS2, viewTextIsHTML, execISout,
                execISerr, logger, procNum);
        if( shouldNotify ) notifyViews(this);
    }

    /**
     * reloadProc reloads the command
     */
    public void reloadProc(int procNum) {
        // Passes the view arrays, the view files chosen by execute and the process and stream
        // holders to MAEFileUtils.reloadProc, which works on them in place; unlike clearProc this
        // method never calls notifyViews itself.
        MAEFileUtils.reloadProc( viewFilesIS, viewFilesIS2,
                viewStreamFromExec, addToViewStreamFromExec, viewStream,
                addToViewStream, addToViewFilesIS, addToViewFilesIS2,
                viewTextIsHTML, viewIsStream,
                addToViewIsStream,
                beforeViewText, afterViewText, 
                viewFiles, addToViewFiles,
                this.executableHasViewThatReadsFromStream,
                this.execISout, this.execISerr, this.procs, procNum);
    }

    /**
     * Allowed input types for this node.
     */
    static String[] m_allowedInputTypes = { "Maestro"};
        

    /**
     * Each CFG_ constant is the key under which the matching field is saved and loaded; the m_fn_
     * fields are not settings but hold the temp file names that execute writes and puts on the
     * command line.
     */
    static String CFG_COLUMN_NAME_1 = "column_name_1";
    String m_columnName1;
    String m_fn_columnName1;
    
        
    static String CFG_COLUMN_NAME_2 = "column_name_2";
    String m_columnName2;
    String m_fn_columnName2;
    
        
    /**
     * Goes into the command line in single quotes as --binding_site; its key is one of those whose
     * absence makes loading and validating settings fail.
     */
    static String CFG_BINDING_SITE = "binding_site";
    public String m_bindingSite;
    
    /**
     * CPU counts are kept as strings and pasted unchanged into --num-prime-cpus and
     * --num-glide-cpus; both keys are required when settings are loaded.
     */
    static String CFG_NUM_PRIME_CPUS = "number_prime_cpus";
    public String m_numPrimeCPUs;
    
    static String CFG_NUM_GLIDE_CPUS = "number_glide_cpus";
    public String m_numGlideCPUs;
    
    static String CFG_OUTER_BOX = "outer_box";
    public String m_outerBox;
    
    /**
     * In execute m_outerBoxAuto wins over m_outerBoxSpecify; with neither set, or with only
     * whitespace in m_outerBoxValue, no --outer_box option is added.
     */
    static String CFG_OUTER_BOX_AUTO = "outer_box_auto";
    boolean m_outerBoxAuto;
    
    static String CFG_OUTER_BOX_SPECIFY = "outer_box_specify";
    boolean m_outerBoxSpecify;
    
    static String CFG_OUTER_BOX_VALUE = "outer_box_value";
    public String m_outerBoxValue;
    
    /**
     * When true, execute adds the -r flag to the command line.
     */
    static String CFG_PPREP_RMSD = "pprep_rmsd";
    boolean m_pprepRMSD;
    
    /**
     * Decides whether --trim_sidechains is added; m_setShouldTrimSideChains records that this flag
     * has been decided, see the end of loadValidatedSettingsFrom.
     */
    static String CFG_SHOULD_TRIM_SIDECHAINS = "should_trim_sidechains";
    boolean m_shouldTrimSideChains;
    
    static String CFG_SET_SHOULD_TRIM_SIDECHAINS = "set_should_trim_sidechains";
    boolean m_setShouldTrimSideChains;
    
    static String CFG_TRIM_SIDECHAINS = "trim_sidechains";
    public String m_trimSideChains;
    
    /**
     * Receptor and ligand values go into --receptor_scale and --ligand_scale verbatim.
     */
    static String CFG_RECEPTOR_VDW = "receptor_vdw";
    public String m_receptorVDW;
    
    static String CFG_LIGAND_VDW = "ligand_vdw";
    public String m_ligandVDW;
    
    /**
     * Passed as --max_posesperlig; m_distCutoff below is passed as --distance_cutoff.
     */
    static String CFG_NUM_POSES = "num_poses";
    public String m_numPoses;
    
    static String CFG_DIST_CUTOFF = "dist_cutoff";
    public String m_distCutoff;
    
    /**
     * execute chooses the --precision value from m_glideSP alone: true gives SP and false gives
     * XP.
     */
    static String CFG_GLIDE_SP = "glide_sp";
    boolean m_glideSP;
    
    static String CFG_GLIDE_XP = "glide_xp";
    boolean m_glideXP;
    
    /**
     * execute replaces this with ifd_job_ plus a random number at every run, and that name
     * prefixes the log file, the output file and the temp files removed on cleanup.
     */
    static String CFG_JOB_NAME = "jobname";
    public String m_jobname;
    

    public static NodeLogger logger = NodeLogger.getLogger(IFDNodeModel.class);

    // whether the text of a view is logged on error
    public boolean[] viewShouldLogOnError;
    
    /**
     * Two entries each, one per view: index 0 is fed from the job's log file and index 1 is marked
     * as a stream in execute.
     */
    public boolean[] viewTextIsHTML;
    
    // the views before it actually runs a command: like '...info... running command... wait...info'
    public String[] beforeViewText;
    
    // The view 	
    public String[] viewText;

    // The end part of the view
    public String[] afterViewText;

    // time when the last execution finished
    public long m_endOfExecutionTime = 0;

    // InputStream to the views
    public InputStream[] viewFilesIS;
    /**
     * Two streams per view, opened and read by the MAEFileUtils view helpers; every exit of
     * execute closes them through closeAllViewInputStreams.
     */
    public InputStream[] viewFilesIS2;

    // InputStreams to view that add to old views
    public InputStream[] addToViewFilesIS;
    public InputStream[] addToViewFilesIS2;

    /**
     * One-slot holders handed to MAEFileUtils together with the process; execute only resets
     * nothing here and closes them at the end of a run.
     */
    public InputStream[] execISout;
    public InputStream[] execISerr;

    /**
     * m_thread holds the view-monitor thread and is null while no run is active; m_procArr
     * receives the process from the exec thread only after it has ended.
     */
    Thread[] m_thread;
    public Process[] m_procArr;


    /**
     * Constructor for the node model.
     */
    protected IFDNodeModel() {
        // Two input tables and one output table, matching the reads of inData[0] and inData[1] in
        // execute and the single spec built in configure.
        super(2, 1);

        // Set bunch of variables that are hardcoded
        useWinRun[0]=false;
        useWinSh[0]=false;
        useWinNothing[0]=false;
        // With this true the MAEFileUtils helpers treat the command as having a view that reads
        // from its stream.
        executableHasViewThatReadsFromStream[0]=true;

        // Re-creates the routing arrays with the same sizes as their field initializers: two
        // entries for the views and zero for the extra views.
        viewStreamFromExec=new int[2]; 
        addToViewStreamFromExec=new int[0];
        viewStream=new int[2];
        addToViewStream=new int[0];
        addToViewStreamViewNumber =new int[0];
        viewIsStream=new boolean[2];
        addToViewIsStream=new boolean[0];
        viewFiles=new File[2];
        addToViewFiles=new File[0];


        // Hardcoded variables
        m_columnName1="";
        m_fn_columnName1="";
                
        m_columnName2="";
        m_fn_columnName2="";
        

        // Variables that get redefined
        m_bindingSite = "ligand Z:UNK999";
        // Defaults for a new node; loadValidatedSettingsFrom overwrites them, but optional keys
        // missing from saved settings keep these values.
        m_numPrimeCPUs = "1";
        m_numGlideCPUs = "1";
        m_outerBox = "";
        m_outerBoxAuto = true;
        m_outerBoxSpecify = false;
        m_outerBoxValue = "";
        m_pprepRMSD = true;
        m_shouldTrimSideChains = false;
        m_setShouldTrimSideChains = false;
        m_trimSideChains = "";
        m_receptorVDW = "0.50";
        m_ligandVDW = "0.50";
        m_numPoses = "20";
        m_distCutoff = "5.0";
        m_glideSP = true;
        m_glideXP = false;
        m_jobname = "";
        

    // All per-view arrays have length 2, one entry for each view, and every text starts as an
    // empty string so later concatenation and saving never meet null.
    viewShouldLogOnError = new boolean[2];
        viewTextIsHTML = new boolean[2];
        beforeViewText=new String[2];
        viewText=new String[2];
        afterViewText=new String[2];

        m_endOfExecutionTime=0;

        for( int i=0; i < 2; i++) {
            beforeViewText[i]="";
            viewText[i]="";
            afterViewText[i]="";

            viewTextIsHTML[i] = false;
            viewShouldLogOnError[i] = false;
        }

        // Initialize 
        viewFilesIS=new InputStream[2];
        viewFilesIS2=new InputStream[2];
        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];
        // Single slots because the node runs exactly one command per execution.
        execISout=new InputStream[1];
        execISerr=new InputStream[1];

        m_thread=new Thread[1];
        m_thread[0]=null;
        m_procArr=new Process[1];
        m_procArr[0]=null;

        // Stored last so the reference is set once every field is initialized.
        thisObj=this;
    }


    /**
     * Code executed on launch of the node.
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
        final ExecutionContext exec) throws Exception { // KNIME SDK function
        // One map per input port, given to writeTypeToFileFromColumn when that port's column is
        // written, so the two ports never share entries.
        HashMap<String,Integer>[] smilesColToMolCol=new HashMap[inData.length];
        for(int i =0 ; i<inData.length; i++) {
        	smilesColToMolCol[i]=new HashMap<String,Integer>();
        }

        String newline=MAEFileUtils.newline;

        // Emptied at the start so job ids collected in an earlier run are not carried into this
        // one.
        allJobIdsToWaitFor.removeAllElements();


        // Every temp file and reader created in this run is collected here so that each exit path,
        // whether normal, canceled or failed, can close and delete them together.
        Vector<File> allTempFiles=new Vector<File>();
        Vector<Reader> allTempReaders=new Vector<Reader>();

        // The license check comes before anything is written to disk or started.
        if(!DraralinUIPlugin.getHasLicense()) {
            throw new Exception("License is not correctly set");
        }

        String tmpDirStrF=DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        File tmpDirF=new File(tmpDirStrF);

        // The temp directory must already exist: the input files, the job's output, the log file
        // and the process working directory all live in it.
        if( !tmpDirF.exists() || !tmpDirF.isDirectory()) {
            throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }

    	// Reset the view texts
    	for(int i=0; i<2; i++) {
    		// Clears the texts left from the last run so the views start empty.
    		beforeViewText[i]="";
    		viewText[i]="";
    		afterViewText[i]="";
    		viewTextIsHTML[i]=false;
    	}

        // And the DRARALIN variable
        String draralinVarTMP=MAEFileUtils.getenv("DRARALIN"); 
        // Without the DRARALIN variable the command cannot be built, so the node marks itself as
        // errored, tells the views and throws before any file is written.
        if(draralinVarTMP==null) {
            FileNotFoundException e=new FileNotFoundException("DRARALIN variable not set");

            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            notifyViews( this );

            throw e;
        }
        String draralinVar=draralinVarTMP+MAEFileUtils.separator;

        // For example, nextInt returning -42 gives the job name ifd_job_42; the output file is
        // then ifd_job_42-out.mae and the log file ifd_job_42.log.
        m_jobname="ifd_job_"+Math.abs((new Random()).nextInt());
        String m_glideType=(m_glideSP? "SP" : "XP");
        
        // Trace: auto set gives '--outer_box=auto'; specify with value 12 gives '--outer_box=12';
        // specify with a blank value, or neither flag set, leaves m_shouldOuterBox false so the
        // option is left out.
        String m_outerBoxStr="";
        boolean m_shouldOuterBox=false;
        if(this.m_outerBoxAuto) {
        	m_outerBoxStr="auto";
        	m_shouldOuterBox=true;
        } else if(this.m_outerBoxSpecify) {
        	m_outerBoxStr=m_outerBoxValue;
        	if(m_outerBoxStr==null || m_outerBoxStr.trim().length()<=0) {
        		
        	} else {
        		m_shouldOuterBox=true;
        	}
        }

        String tmpDirStr=tmpDirStrF;
        File tmpDir=tmpDirF;
        m_exec=exec;


        // script in bash
        String cmdlines[]=new String[1];

        // Single-element arrays so they can be updated from any scope; hasAllErrors starts true
        // and turns false at the first row added without an error.
        final boolean[] hasErrors=new boolean[1];
        final boolean[] hasAllErrors=new boolean[1];
        final boolean[] hasErrorsForLine=new boolean[1];
        for( int i=0; i<hasErrors.length; i++) {
            hasErrors[i]=false;
            hasAllErrors[i]=true;
            hasErrorsForLine[i]=false;
        }

        // Make sure to clear the old excess proc's from last time
        for( int i=0; i < 1; i++) procs[i]=null;
        // Resets the view routing so values from a previous run, such as the stream setting of
        // view 1 or the log file of view 0, do not leak into this run before they are set again
        // below.
        for( int i=0; i < 2; i++) { viewStreamFromExec[i]=0; viewStream[i]=0; viewIsStream[i]=false; viewFiles[i]=null; }
        for( int i=0; i < 0; i++) { addToViewStreamFromExec[i]=0; addToViewStream[i]=0; addToViewStreamViewNumber[i]=0; 
        addToViewFiles[i]=null; addToViewIsStream[i]=false; }


// The command is built as one string, starting with the run launcher under DRARALIN and the
// ifdCLI.py script under DRARALIN_KNIME_SCRIPTS with --debug.
cmdlines[0]="";

            cmdlines[0]+=MAEFileUtils.getenv("DRARALIN")+MAEFileUtils.separator+"run "+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+
            "ifd"+MAEFileUtils.separator+"ifdCLI.py "+" --debug ";

            // findColumnIndex returns -1 for a name that is not in the spec, such as the empty
            // default, and the node then falls back to the first column.
            int columnIndex1=inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName1);
            if( columnIndex1 < 0) columnIndex1=0;
            int columnName1ColumnIndex=columnIndex1;
            File columnName1File=null;
            
            {
                // deleteOnExit removes the file when the JVM exits even if the delete.temp
                // preference keeps it after the run.
                columnName1File=File.createTempFile("IFD_in_", ".mae", tmpDir);
                columnName1File.deleteOnExit();
                allTempFiles.add(columnName1File);
                // Only the bare file name goes on the command line; it resolves because the
                // process is started with tmpDir as its working directory.
                m_fn_columnName1=columnName1File==null? "" : columnName1File.getName();


                
                {
                        long prevTimeColumnName1=System.currentTimeMillis();
                        
                        // function for converting DataRow to temp file
                        HashMap<String,String> keyToTitle1=null;
                        
                        logger.info("Preparing input file '"+columnName1File.getAbsolutePath()+"'");
                        
                        // Writes every row's cell from the chosen column of port 0 into the temp
                        // file, with no key-to-title map and false for that flag, reporting
                        // progress through m_exec.
                        MAEFileUtils.writeTypeToFileFromColumn(
                        		columnName1File, 
                        		inData[0], 
                        		columnIndex1, 
                        		keyToTitle1, 
                        		false, 
                        		m_exec, 
                        		smilesColToMolCol[0], 
                        		m_columnName1);
                        
                        logger.info("Finished preparing file time "+((System.currentTimeMillis()-prevTimeColumnName1)/1000.0)+" seconds");
                }
            }
            

            // Same steps for the second input port: column lookup with fallback to column 0, a
            // temp file in tmpDir, and the rows of inData[1] written into it.
            int columnIndex2=inData[1].getDataTableSpec().findColumnIndex(thisObj.m_columnName2);
            if( columnIndex2 < 0) columnIndex2=0;
            int columnName2ColumnIndex=columnIndex2;
            File columnName2File=null;
            
            {
                columnName2File=File.createTempFile("IFD_in_", ".mae", tmpDir);
                columnName2File.deleteOnExit();
                allTempFiles.add(columnName2File);
                m_fn_columnName2=columnName2File==null? "" : columnName2File.getName();


                
                {
                        long prevTimeColumnName2=System.currentTimeMillis();
                        
                        // function for converting DataRow to temp file
                        HashMap<String,String> keyToTitle2=null;
                        
                        logger.info("Preparing input file '"+columnName2File.getAbsolutePath()+"'");
                        
                        MAEFileUtils.writeTypeToFileFromColumn(
                        		columnName2File, 
                        		inData[1], 
                        		columnIndex2, 
                        		keyToTitle2, 
                        		false, 
                        		m_exec, 
                        		smilesColToMolCol[1], 
                        		m_columnName2);
                        
                        logger.info("Finished preparing file time "+((System.currentTimeMillis()-prevTimeColumnName2)/1000.0)+" seconds");
                }
            }
            


            // With the defaults and job name ifd_job_42 the options read: --jobname=ifd_job_42
            // --output=ifd_job_42-out.mae '--binding_site=ligand Z:UNK999' --num-prime-cpus=1
            // --num-glide-cpus=1 '--outer_box=auto' -HOST host -r --receptor_scale=0.50
            // --ligand_scale=0.50 --max_posesperlig=20 --distance_cutoff=5.0 --precision=SP.
            cmdlines[0]+=" --jobname="+m_jobname; 
            cmdlines[0]+=" --output="+m_jobname+"-out.mae"; 
            cmdlines[0]+=" \'--binding_site="+m_bindingSite+"\'"; 
            
            // The single quotes keep a value containing spaces, such as the default binding site,
            // together as one argument when a shell splits the line.
            if(m_shouldTrimSideChains) {
            cmdlines[0]+=" \'--trim_sidechains="+m_trimSideChains+"\' "; 
            } else {
                cmdlines[0]+=" "; 
            }
            
            cmdlines[0]+=" --num-prime-cpus="+m_numPrimeCPUs; 
            cmdlines[0]+=" --num-glide-cpus="+m_numGlideCPUs; 

            if(m_shouldOuterBox) {
            cmdlines[0]+=" \'--outer_box="+m_outerBoxStr+"\' "; 
            } else {
                cmdlines[0]+=" "; 
            }
            
            // The host string comes from m_hostname as reformatted by
            // JobHostManager.prepareHostString.
            cmdlines[0]+=" -HOST "+JobHostManager.prepareHostString(m_hostname); 

            if(m_pprepRMSD) { 
            cmdlines[0]+="  -r "; 
            } else {
                cmdlines[0]+=" "; 
            }
                        
            cmdlines[0]+=" --receptor_scale="+m_receptorVDW; 
            cmdlines[0]+=" --ligand_scale="+m_ligandVDW; 
            cmdlines[0]+=" --max_posesperlig="+m_numPoses; 
            cmdlines[0]+=" --distance_cutoff="+m_distCutoff; 
            cmdlines[0]+=" --precision="+m_glideType; 

            
            // The two input files come last, port 0 before port 1, both as names relative to
            // tmpDir.
            cmdlines[0]+="   "+m_fn_columnName1; 
            cmdlines[0]+="   "+m_fn_columnName2; 

        final BufferedDataTable[] finData=inData;
        // The exec thread cannot throw checked exceptions to execute, so it parks an IOException
        // here and execute rethrows it after joining.
        final IOException[] execError=new IOException[1];
        // Starts the process, waits for it to end and records the result; it does not touch the
        // output table, which execute builds only after this thread has finished.
        final Thread execThread=new Thread() {

            public void run() {

                try {
                    Process proc=null;
                    int rowNumber=1;
                    long prevTimeExec=System.currentTimeMillis();

                    logger.info(getDateString()+": Running cmdline[0]='="+cmdlines[0]+"'");

                    // First load the ifdCLI.py file
                    
                    MAEFileUtils.loadFileToScriptTempIfNotExists("ifd"+MAEFileUtils.separator+"ifdCLI.py", logger);

                    String execArgs[]={cmdlines[0]};

                    // On Windows the command is wrapped according to the three flags; with the
                    // flags as the constructor leaves them, the last branch runs and the command
                    // goes through run.bat with its file names converted.
                    if(MAEFileUtils.isWindows) { 
                        if(useWinRun[0]) {
                            // strip everything up to and including "run "
                            if(execArgs[execArgs.length-1].indexOf("run ")>=0)
                                execArgs[execArgs.length-1]=execArgs[execArgs.length-1].substring(
                                        execArgs[execArgs.length-1].indexOf("run ")+4);

                            // The winrun branch drops everything up to and including "run "
                            // because winrun.bat takes the place of the run launcher.
                            MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
                            MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
                            execArgs= new String[] { "'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+
                                    MAEFileUtils.separator+"winrun.bat' "+execArgs[execArgs.length-1] };

                        } else if (useWinNothing[0]) {
                            execArgs[execArgs.length-1]=execArgs[execArgs.length-1];
                            execArgs=new String[] {execArgs[execArgs.length-1]};

                        } else if (useWinSh[0]) {

                            // The sh branch writes the converted command into a temp .sh file,
                            // recorded for cleanup, and runs that file with sh instead of passing
                            // the long line directly.
                            File inFile=File.createTempFile("ChemExternalTool_in_sh_",".sh",tmpDir);
                            allTempFiles.add(inFile);
                            FileWriter fw=new FileWriter(inFile);
                            fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length-1]));
                            fw.close();
                            execArgs[execArgs.length-1]="sh \""+inFile.getAbsolutePath()+"\"";
                        } else {
                            execArgs[execArgs.length-1]=MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
                            MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                            execArgs= new String[] { "'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+
                                    MAEFileUtils.separator+"run.bat' "+execArgs[execArgs.length-1] };
                        }
                        logger.info("WINDOWS: '"+execArgs[execArgs.length-1]+"'");
                    }



                    // Every branch above leaves exactly one string, so the whole line goes to
                    // MAEFileUtils.exec with tmpDir as working directory and no extra environment.
                    if(execArgs.length==1) { 
                        proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
                    } else {
                        proc=Runtime.getRuntime().exec(execArgs, null,tmpDir );
                    }

                    // Published before waitFor so the view helpers and cancel handling can reach
                    // the running process while it works.
                    procs[0]=proc;

                    // Blocks until the job ends; the exit code is not read, and success is judged
                    // later by whether the output file exists and holds structures.
                    proc.waitFor();

                    // A cancel seen after the process ends skips the timing log and leaves
                    // m_procArr unset; execute then takes its canceled path.
                    if(m_isCanceled) {
                        return;
                    }

                    logger.info("Completed time "+((System.currentTimeMillis()-prevTimeExec)/1000.0)+" seconds");


                    m_procArr[0]=proc;

                } catch( IOException ioe ) {
                    // The stack trace is printed and the exception stored so execute can clean up
                    // and rethrow it once the thread has been joined.
                    ioe.printStackTrace();
                    execError[0]=ioe;
                } catch( InterruptedException ie) {
                    // An interrupt only prints its trace; execute continues to the output check as
                    // if the process had ended.
                    ie.printStackTrace();
                }

            }
        };

        // View 0 reads the job's log file; a job name without a separator is placed in tmpDir,
        // where the process runs, giving for example tmpDir/ifd_job_42.log.
        if( this.m_jobname.indexOf( MAEFileUtils.separator ) >= 0) {
            viewFiles[ 0 ] = new File( this.m_jobname+".log");
        } else {
            viewFiles[ 0 ] = new File( tmpDirStr + MAEFileUtils.separator + this.m_jobname+".log");
        }

        // View 1 is marked as a stream with routing code 2, which MAEFileUtils interprets;
        // viewStreamFromExec stays 0 for it.
        viewIsStream[ 1 ] = true;
        viewStream[ 1 ] = 2;

        viewStreamFromExec[ 1 ] = 0;
            // Texts and view streams are cleared again just before the run so the monitor thread
            // begins from empty views.
            for( int i=0; i < 2; i++) viewText[i]="";
            
            for( int i=0; i < 2; i++) { viewFilesIS[i]=null; viewFilesIS2[i]=null; }
            for( int i=0; i < 0; i++) { addToViewFilesIS[i]=null; addToViewFilesIS2[i]=null; }


            // Status goes to running and the views are told before the process starts, so the user
            // sees the change at once.
            m_isComplete = false;
            m_isRunning = true;
            m_isCanceled = false;
            m_isError = false;
            m_status = "Running...";
            notifyViews( this );


            // The exec thread starts before the monitor thread, because the monitor is given this
            // thread and waits on it.
            execThread.start();

        // Cleared before the monitor starts so a stop request left from an earlier run does not
        // end the new monitor immediately.
        m_stopThread[0]=false;
        
        // Monitor thread: MAEFileUtils.waitForExecThreadAndUpdateViews watches the exec thread and
        // the process holders and fills the view texts from the log file and streams until the job
        // is done.
        m_thread[0]=new Thread() {
            
            public void run() {
                MAEFileUtils.waitForExecThreadAndUpdateViews( m_procArr, 
                        execThread, 
                        viewIsStream, viewStream,  
                        viewFilesIS, viewFilesIS2, viewTextIsHTML, 
                        viewStreamFromExec, beforeViewText, afterViewText, 
                        procs, 
                        addToViewFiles, addToViewFilesIS, addToViewFilesIS2, 
                        addToViewIsStream, 
                        addToViewStream, 
                        addToViewStreamViewNumber,
                        execISout,
                        execISerr,
                        executableHasViewThatReadsFromStream,
                        viewFiles, 
                        addToViewStreamFromExec,
                        viewText,
                        logger, 
                        thisObj, 
                        m_stopThread, 
                        m_thread,
                        tmpDir);
                return;
            }
        };

        // Cleared just before the monitor starts; the exec thread writes the process here only
        // after it has ended.
        m_procArr[0] = null;
        m_thread[0].start();

        try{
            // Any throwable from the join is ignored, so execute always goes on to wait for the
            // monitor.
            execThread.join();
        } catch( Throwable tt ) {
            
        }
        
        // Waiting for the monitor too means all view updates are done before the output is read
        // and the status is finalized.
        if( m_thread[0] != null ) m_thread[0].join( );

        m_thread[0] = null;
        m_procArr[0] = null;

       

        // One last update of the views from the files and streams, after both threads have
        // stopped.
        MAEFileUtils.checkAndUpdateViews(
                this,
                logger, viewFilesIS, viewFilesIS2,
                viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream,
                addToViewStreamViewNumber,
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream,
                addToViewIsStream, beforeViewText, afterViewText, viewFiles,
                addToViewFiles, executableHasViewThatReadsFromStream,
                execISout, execISerr, procs );

        // Canceled: closes readers and streams, deletes the job's files and the temp inputs if
        // delete.temp is set, runs beforeCanceledException, then throws so no table is produced.
        if(this.m_isCanceled ) {
            MAEFileUtils.clearReaders( allTempReaders );
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
                        if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                            logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
                            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
                            MAEFileUtils.clearFiles(allTempFiles);
                        }

            beforeCanceledException();

            throw new Exception("Canceled");
        }
        // A failure to start or run the process cleans up, sets the error status and rethrows the
        // stored IOException.
        if( execError[0] != null ) {
            releaseTempResources(allTempReaders, allTempFiles, tmpDir);
            setStatus(Status.ERROR);
            throw execError[0];
        }

        // Single-element holders for the one output port; the spec is marked for rebuilding
        // because columns can only be known after all structures are read.
        boolean[] redoDataTableSpec=new boolean[1];
        BufferedDataTable[] outputBT=new BufferedDataTable[1];

        // Captures all columns over all data, b/c we have to wait until all the data is parsed
        final Vector[] dataColumnSpecCreators=new Vector[1];

        for(int tableIndex=0; tableIndex< 1; tableIndex++) {
            dataColumnSpecCreators[tableIndex] = new Vector<DataColumnSpecCreator>();
        }

        DataColumnSpecCreator dcsc=null;

        int dcscPlace=-1;
        HashSet<String> allProps=new HashSet<String>();

        boolean finished=false;

        redoDataTableSpec[0]=true;
        // The output starts with one CT column of MaestroCell type; dcscPlace records its
        // position, 0, for the property pass that runs once all structures have been read.
        dcsc=new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
        dcscPlace=dataColumnSpecCreators[0].size();
        dataColumnSpecCreators[0].add(dcsc);

        BufferedDataContainer[] bdc=new BufferedDataContainer[1];
        DataColumnSpec[][] allColumnSpecs=new DataColumnSpec[1][];
        // Creates the data container for the output port from the column creators collected so
        // far.
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

        // without any output file, finish with an empty table
        try {
            // With neither the .maegz nor the .mae output present the node still succeeds,
            // returning an empty table with the warning "No output found" after the usual cleanup.
            if( !new File(tmpDir+MAEFileUtils.separator+m_jobname+"-out.maegz").exists()
                    && !new File(tmpDir+MAEFileUtils.separator+m_jobname+"-out.mae").exists() ) {
                MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, 
                        allColumnSpecs, dataColumnSpecCreators, exec);
                MAEFileUtils.clearReaders( allTempReaders );
                MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
                if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                    MAEFileUtils.clearFiles(allTempFiles);
                }
                exec.setProgress(1.0, "Finished");
                setWarningMessage("No output found");
                m_isRunning = false;
                m_status = "Finished";
                m_isComplete = true;
                notifyViews( this );
                m_exec=null;
                m_endOfExecutionTime=System.currentTimeMillis();
                return outputBT;
            }
        } catch( Exception ex ) {
            // Any exception while checking for output marks the node as errored, waits for the
            // monitor, logs the view texts and throws an output-not-found error.
            JobHostManager.checkScriptsVariable(logger);

            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";

            if( m_thread[0] != null && m_thread[0].isAlive() ){
                m_thread[0].join();
            }

            notifyViews( this );

            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);

            throw new Exception("Output file '"+m_jobname+"-out.maegz"+"' not found");
        }

        int rowID=0;
        int colID=0;


        BufferedReader outReader=null;
        File outFile=null;
        long prevTimeOutput=System.currentTimeMillis();
        logger.info("Preparing output");
        
        try {
            // The compressed .maegz output is preferred and read through
            // MultiMemberGZIPInputStream; otherwise the plain .mae file is read, and outFile
            // records whichever was opened.
            if( new File(tmpDir+MAEFileUtils.separator+m_jobname+"-out.maegz").exists())  {
                outReader=new BufferedReader( new InputStreamReader( new MultiMemberGZIPInputStream(new 
                    FileInputStream( outFile = new File(tmpDir+MAEFileUtils.separator+m_jobname+"-out.maegz") ) )));
            } else {
                outReader=new BufferedReader(new FileReader( outFile = new File(tmpDir+MAEFileUtils.separator+m_jobname+"-out.mae") ));
            }
            // Registered so every later exit closes this reader through clearReaders.
            allTempReaders.add(outReader);
            
        } catch( Exception ex ) {
            // If opening the file fails, the monitor is allowed to finish first so the views are
            // complete before they are logged and the resources released.
            if( m_thread[0] != null && m_thread[0].isAlive() ){
                m_thread[0].join();
            }
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            releaseTempResources(allTempReaders, allTempFiles, tmpDir);

            exec.setProgress(1.0, "Error parsing input");
            throw ex;
        }

        // Iterates over the structures parsed from the output reader, reporting progress through
        // exec.
        Iterator allCts=MAEFileUtils.parseBufferReaderForCTsIterator(exec, outReader, outFile, true, true, 1, 100000);



        boolean continueToNextRow=true;
        boolean anyOutput=false;
        


        rowID=0;
        colID=0;


        CloseableRowIterator iterator=null;


        // Keys already used, so each new row key is unique even if rowID lands on a taken value.
        HashSet<String> allRowKeys=new HashSet<String>();
        // An iterator over port 0 is advanced once per output row and closed after the loop.
        if (inData.length > 0)  iterator = inData[0].iterator();


        // one output row per structure in the output file
        while(continueToNextRow) {
            // Each pass takes one structure from the output, builds one row for it, and ends the
            // loop once the structures run out.
            hasErrorsForLine[0]=false;

            DataRow dataRowForKey=null;
            if (iterator != null && iterator.hasNext())
                dataRowForKey = iterator.next();

            RowKey rowKey=null;
            // Tries Row plus rowID and steps rowID up while that key is taken; for example, with
            // Row0 and Row1 used and rowID 1, it settles on Row2.
            while( true ) {

                rowKey=new RowKey("Row"+rowID);
                if(allRowKeys.contains(rowKey.toString())) {
                    rowID++;
                    continue; 
                }
                break;
            }

            allRowKeys.add(rowKey.toString());

            Vector allDataCells=new Vector();
            // Each structure adds its property names to allProps and becomes the single
            // MaestroCell of this row.
            if (allCts.hasNext()) {
                    Object cellStr=allCts.next();
                    MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps, m_exec, logger, tmpDirF, allTempFiles);


                    allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
            }
     else {
                // When no structure is left, the loop ends, and the collected property names
                // together with the CT column position are passed on once to define the final
                // columns.
                continueToNextRow=false;
                if( !finished ) {
                    MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps, redoDataTableSpec, 0, dataColumnSpecCreators, dcscPlace);
                    finished=true;
                }
            }

              // Check if the user cancel'd the exec
            boolean canceled=false;
            
                 // Cancel is checked on every pass, including the last; it sets the canceled
                 // status, releases resources and throws.
                 try { exec.checkCanceled(); } catch( CanceledExecutionException cee ) { canceled=true; }
                 if( canceled ) {
                     m_isRunning = false;
                     m_status = "Canceled";
                     m_isCanceled = true;
                     notifyViews( this );
                     releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                     
                     beforeCanceledException();
         
                     throw new Exception("Canceled");
                 }

           

            // Only a pass that found a structure adds a row; the final empty pass just ends the
            // loop.
            if(continueToNextRow) { 
            anyOutput=true;


            // Copies the cells collected for this row into an array for DefaultRow; here that is
            // always one cell.
            DataCell[] cells=new DataCell[allDataCells.size()];
            int cellIndex=0;
            {
                Enumeration en=allDataCells.elements();
                while(en.hasMoreElements())
                    cells[cellIndex++]=(DataCell)en.nextElement();
            }

            final DataRow row = new DefaultRow(rowKey, cells);

            bdc[0].addRowToTable(row);

            // Advancing rowID after each added row gives keys Row0, Row1, Row2 and so on for three
            // structures.
            rowID++;

            // hasErrors turns true if any row had an error, and hasAllErrors stays true only while
            // every row so far has had one.
            if( hasErrorsForLine[0] ) {
                hasErrors[0]=true;
            }
            if( hasAllErrors[0] && !hasErrorsForLine[0] ) {
                hasAllErrors[0]=false;
            }
            }

        } // end while   

        if (iterator != null) iterator.close();


        // An output file that exists but yields no structure is treated as an error: status set,
        // views logged, resources released, exception thrown.
        if(!anyOutput) {
            JobHostManager.checkScriptsVariable(logger);

            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";

            if( m_thread[0] != null && m_thread[0].isAlive() ){
                m_thread[0].join();
            }

            notifyViews( this );

            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            releaseTempResources(allTempReaders, allTempFiles, tmpDir);



            throw new Exception("Output files not found.");
            
        }

        logger.info("Finished preparing output: time "+((System.currentTimeMillis() - prevTimeOutput)/1000.0)+" seconds");
    
        
        // Closes the container and builds the final table, rebuilding its spec from the column
        // creators because the property columns were added during the loop.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, 
                allColumnSpecs, dataColumnSpecCreators, exec);



        // Output reader and view streams are closed before the temp files are deleted.
        MAEFileUtils.clearReaders( allTempReaders );


        MAEFileUtils.closeAllViewInputStreams(this.viewFilesIS, this.viewFilesIS2, 
                addToViewFilesIS, this.addToViewFilesIS2, 
                this.execISout, this.execISerr);



        // With delete.temp set, every file in tmpDir whose name starts with the job name is
        // removed, along with the temp input files.
        if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                logger.debug("checking to delete temporary files starting with '"+m_jobname+"'");
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
                MAEFileUtils.clearFiles(allTempFiles);
            }

        exec.setProgress(1, "Finished");

        m_isRunning = false;
        m_status = "Finished";
        m_isComplete = true;
        notifyViews( this );


        // Drops the execution context for this run and records when the run finished.
        m_exec=null;
        m_endOfExecutionTime=System.currentTimeMillis();
        return outputBT;
    } // end execute

    /** Closes the readers and view streams and, with the delete.temp preference, removes the temp files. */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
        // Shared cleanup for the cancel and error exits: readers and view streams are closed
        // first, and files are deleted only when the delete.temp preference is set.
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,m_jobname, tmpDir);
            MAEFileUtils.clearFiles(allTempFiles);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void reset() { // KNIME SDK function
    }

    /**
     * {@inheritDoc}
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) //
            throws InvalidSettingsException { // KNIME SDK function
    	Vector<String> invalidSettingsStrings=new Vector<String>();
    

    	// Host and both column names are normalized here, so execute works with the names
    	// validateSpecs returns for each input spec.
    	m_hostname=MAEFileUtils.checkFromHostString(m_hostname, logger);
        m_columnName1 = validateSpecs(inSpecs[0], m_columnName1, m_allowedInputTypes);
    	m_columnName2 = validateSpecs(inSpecs[1], m_columnName2, m_allowedInputTypes);
        
    	// Builds the same preliminary output spec that execute starts from: a single CT column of
    	// MaestroCell type.
    	Vector[] dataColumnSpecCreators=new Vector[1];
   	
   	for(int tableIndex=0; tableIndex< 1; tableIndex++) {
   		dataColumnSpecCreators[tableIndex] = new Vector<DataColumnSpecCreator>();
   	}

    	DataColumnSpecCreator dcsc;


        // Setup a preliminary output spec
        if( inSpecs.length==0 ) {

            // With no input specs there is nothing to copy, so the CT column gets no properties.
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));

        } else {
            // With inputs, the ct_fields property of the selected column of port 0 is copied onto
            // the output CT column so downstream nodes can see the fields before running.
            int oldColIdx=inSpecs[0].findColumnIndex(thisObj.m_columnName1);
            
            dataColumnSpecCreators[0].add(dcsc=new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));

            Hashtable<String, String> props=new Hashtable<String,String>();
            
            String oldProps="";
            // Trace: a selected column with ct_fields set passes its value on; a missing column
            // leaves the empty string, which is still stored; a column without the property gives
            // null, which is not stored.
            if( oldColIdx >= 0 ) oldProps=inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
            if( oldProps !=null ) props.put("ct_fields", oldProps);

            DataColumnProperties dcp=new DataColumnProperties(props);
            
            dcsc.setProperties(dcp);

        }


    	
    	
    	if(!invalidSettingsStrings.isEmpty()) {
    		String invString="";
    		Enumeration en=invalidSettingsStrings.elements();
    		while(en.hasMoreElements()) {
    			String invalidSetting=(String)en.nextElement();
    			if(en.hasMoreElements()) {
    				invString+=invalidSetting+" and ";
    			} else {
    				invString+=invalidSetting;
    			}
    		}
    		throw new InvalidSettingsException(invString);
    		
    	}
    	
        // One spec per output port, built from the creators in order; with the one CT creator the
        // result is a single-column table spec.
        DataTableSpec[] dataTableSpecs=new DataTableSpec[1];
        
        for(int tableIndex=0; tableIndex< 1; tableIndex++) {
        	if(dataColumnSpecCreators[tableIndex].size()>0) {
        		DataColumnSpec[] allDataColumnSpecsForTable =new DataColumnSpec[dataColumnSpecCreators[tableIndex].size()];
        		int specIndex=0;
        		Enumeration en=dataColumnSpecCreators[tableIndex].elements();
        		while(en.hasMoreElements()) {
        			dcsc=(DataColumnSpecCreator)en.nextElement();
        			allDataColumnSpecsForTable[specIndex]=dcsc.createSpec();
        			specIndex++;
        		}
        	
        		dataTableSpecs[tableIndex]=new DataTableSpec(allDataColumnSpecsForTable);
            	
        	}
        }

        return dataTableSpecs;
    }



    /**
     * {@inheritDoc}
     */
    protected void saveSettingsTo(final NodeSettingsWO settings) { // KNIME SDK function
    
        // Every CFG_ option is written under its key; the host and the plugin version are added
        // under fixed keys.
        settings.addString(CFG_COLUMN_NAME_1,m_columnName1);
        settings.addString(CFG_COLUMN_NAME_2,m_columnName2);
        settings.addString(CFG_BINDING_SITE,m_bindingSite);
        settings.addString(CFG_NUM_PRIME_CPUS, m_numPrimeCPUs);
        settings.addString(CFG_NUM_GLIDE_CPUS, m_numGlideCPUs);
        settings.addString(CFG_OUTER_BOX, m_outerBox);
        settings.addBoolean(CFG_OUTER_BOX_AUTO, m_outerBoxAuto);
        settings.addBoolean(CFG_OUTER_BOX_SPECIFY, m_outerBoxSpecify);
        settings.addString(CFG_OUTER_BOX_VALUE, m_outerBoxValue);
        settings.addBoolean(CFG_PPREP_RMSD, m_pprepRMSD);
        settings.addBoolean(CFG_SHOULD_TRIM_SIDECHAINS, m_shouldTrimSideChains);
        settings.addBoolean(CFG_SET_SHOULD_TRIM_SIDECHAINS, m_setShouldTrimSideChains);
        settings.addString(CFG_TRIM_SIDECHAINS, m_trimSideChains);
        settings.addString(CFG_RECEPTOR_VDW, m_receptorVDW);
        settings.addString(CFG_LIGAND_VDW, m_ligandVDW);
        settings.addString(CFG_NUM_POSES, m_numPoses);

        settings.addString(CFG_DIST_CUTOFF, m_distCutoff);
        settings.addBoolean(CFG_GLIDE_SP, m_glideSP);
        settings.addBoolean(CFG_GLIDE_XP, m_glideXP);
        settings.addString(CFG_JOB_NAME, m_jobname);
        
        settings.addString("hostname", m_hostname); 
        // The bundle version is saved so a later load can log whether the node came from a
        // different version.
        settings.addString("draralin_plugin_version",DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }


    /**
     * {@inheritDoc}
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException { // KNIME SDK function

        // A missing version key leaves the empty string, which is reported as a node from an older
        // version; a different version is only logged, never rejected.
        String loadedVersionString="";
        try{
            loadedVersionString=settings.getString("draralin_plugin_version");
        } catch(Exception ex){}
 
        try{
            String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if( loadedVersionString==null || loadedVersionString.toString().trim().length()==0 ) {
                logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
                
            } else {
                if( !currentVersionString.equals( loadedVersionString ) ) {
                    logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
                }
            }
        } catch(Exception ex){}

        // Column names are optional: a missing key keeps the current value.
        try{
        	m_columnName1 = settings.getString(CFG_COLUMN_NAME_1);
        } catch( Exception ex ) {
        }
        try{
        	m_columnName2 = settings.getString(CFG_COLUMN_NAME_2);
        } catch( Exception ex ) {
        }
         // Keys read without a try block are required: binding site, both CPU counts, trim side
         // chains, job name and hostname; a missing one throws InvalidSettingsException and the
         // load stops.
         m_bindingSite = settings.getString(CFG_BINDING_SITE);
         m_numPrimeCPUs = settings.getString(CFG_NUM_PRIME_CPUS);
         m_numGlideCPUs = settings.getString(CFG_NUM_GLIDE_CPUS);
        // Keys wrapped in their own try block are optional: when one is missing the field keeps
        // its current value, which for a new node is the constructor default.
        try{
         m_outerBox = settings.getString(CFG_OUTER_BOX);
        } catch(InvalidSettingsException ise) {}
        try{
         m_outerBoxAuto = settings.getBoolean(CFG_OUTER_BOX_AUTO);
        } catch(InvalidSettingsException ise) {}
        try{
         m_outerBoxSpecify = settings.getBoolean(CFG_OUTER_BOX_SPECIFY);
        } catch(InvalidSettingsException ise) {}
        try{
        m_outerBoxValue = settings.getString(CFG_OUTER_BOX_VALUE);
        } catch(InvalidSettingsException ise) {}
        try{
        m_pprepRMSD = settings.getBoolean(CFG_PPREP_RMSD);
        } catch(InvalidSettingsException ise) {}
        try{
        m_shouldTrimSideChains = settings.getBoolean(CFG_SHOULD_TRIM_SIDECHAINS);
        } catch(InvalidSettingsException ise) {}
        try{
        m_setShouldTrimSideChains = settings.getBoolean(CFG_SET_SHOULD_TRIM_SIDECHAINS);
        } catch(InvalidSettingsException ise) {}
        m_trimSideChains = settings.getString(CFG_TRIM_SIDECHAINS);
        
        try{
         m_receptorVDW = settings.getString(CFG_RECEPTOR_VDW);
        } catch(InvalidSettingsException ise) {}
        try{
         m_ligandVDW = settings.getString(CFG_LIGAND_VDW);
        } catch(InvalidSettingsException ise) {}
        try{
        m_numPoses = settings.getString(CFG_NUM_POSES);
        } catch(InvalidSettingsException ise) {}
        try{
        m_distCutoff = settings.getString(CFG_DIST_CUTOFF);
        } catch(InvalidSettingsException ise) {}
        try{
        m_glideSP = settings.getBoolean(CFG_GLIDE_SP);
        } catch(InvalidSettingsException ise) {}
        try{
        m_glideXP = settings.getBoolean(CFG_GLIDE_XP);
        } catch(InvalidSettingsException ise) {}
        m_jobname = settings.getString(CFG_JOB_NAME);
        
        m_hostname = settings.getString("hostname");
        // A host string that cannot be checked only logs a warning, so loading still succeeds.
        try {
            m_hostname=MAEFileUtils.checkFromHostString(m_hostname, logger);
        } catch ( Exception hex ){
            logger.warn(hex.getMessage());
        }


    	// restore the saved view texts and status, if present
    	try{
    		// All saved view texts and status values are read in one try block, so the first
    		// missing key stops the rest; for example, with no view_0 key neither view nor the
    		// status is restored.
    		for(int viewNum=0; viewNum<2; viewNum++) {
    			viewText[viewNum]=settings.getString("view_"+viewNum);
    			beforeViewText[viewNum]=settings.getString("bview_"+viewNum);
    			afterViewText[viewNum]=settings.getString("aview_"+viewNum);
    			viewTextIsHTML[viewNum]=settings.getBoolean("hview_"+viewNum);
    		}
    		
    		m_status=settings.getString("status_setting");
    		m_isRunning=settings.getBoolean("isrunning_setting");
    		m_isCanceled=settings.getBoolean("iscanceled_setting");
    		m_isComplete=settings.getBoolean("iscomplete_setting");
    		m_isError=settings.getBoolean("iserror_setting");
    		
    	} catch(InvalidSettingsException ise) {
    	}
    	
    	// Runs once for settings where the flag has not been decided: a non-empty trim value turns
    	// side-chain trimming on, and the flag is then marked set so later loads keep the user's
    	// choice.
    	if( !this.m_setShouldTrimSideChains ) {
    		if( m_trimSideChains!=null && m_trimSideChains.trim().length() > 0 ) {
    			m_shouldTrimSideChains=true;
    		}
    		m_setShouldTrimSideChains=true;
    	}

    }

    /**
     * {@inheritDoc}
     */
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException { // KNIME SDK function

        // Mirrors loadValidatedSettingsFrom without storing anything: the version is only logged,
        // and the same keys are required or optional.
        String loadedVersionString="";
        try{
            loadedVersionString=settings.getString("draralin_plugin_version");
        } catch(Exception ex){}
 
        try{
            String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if( loadedVersionString==null || loadedVersionString.toString().trim().length()==0 ) {
                logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
                
            } else {
                if( !currentVersionString.equals( loadedVersionString ) ) {
                    logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
                }
            }
        } catch(Exception ex){}

        // Optional keys are read inside try blocks that swallow their absence.
        try{
        	settings.getString(CFG_COLUMN_NAME_1);
        } catch( Exception ex ) {
        }
        try{
        	settings.getString(CFG_COLUMN_NAME_2);
        } catch( Exception ex ) {
        }
        // These reads throw when the key is missing and so make the settings invalid.
        settings.getString(CFG_BINDING_SITE);
        settings.getString(CFG_NUM_PRIME_CPUS);
        settings.getString(CFG_NUM_GLIDE_CPUS);
        try{
        settings.getString(CFG_OUTER_BOX);
        } catch(InvalidSettingsException ise) {}
        try{
        settings.getBoolean(CFG_OUTER_BOX_AUTO);
        } catch(InvalidSettingsException ise) {}
        try{
        settings.getBoolean(CFG_OUTER_BOX_SPECIFY);
        } catch(InvalidSettingsException ise) {}
        try{
        settings.getString(CFG_OUTER_BOX_VALUE);
        } catch(InvalidSettingsException ise) {}
        try{
        settings.getBoolean(CFG_PPREP_RMSD);
        } catch(InvalidSettingsException ise) {}
        try{
        settings.getBoolean(CFG_SHOULD_TRIM_SIDECHAINS);
        } catch(InvalidSettingsException ise) {}
        try{
        settings.getBoolean(CFG_SET_SHOULD_TRIM_SIDECHAINS);
        } catch(InvalidSettingsException ise) {}
        settings.getString(CFG_TRIM_SIDECHAINS);
        
        try{
        settings.getString(CFG_RECEPTOR_VDW);
        } catch(InvalidSettingsException ise) {}
        try{
        settings.getString(CFG_LIGAND_VDW);
        } catch(InvalidSettingsException ise) {}
        try{
        settings.getString(CFG_NUM_POSES);
        } catch(InvalidSettingsException ise) {}
        try{
        settings.getString(CFG_DIST_CUTOFF);
        } catch(InvalidSettingsException ise) {}
        try{
        settings.getBoolean(CFG_GLIDE_SP);
        } catch(InvalidSettingsException ise) {}
        try{
        settings.getBoolean(CFG_GLIDE_XP);
        } catch(InvalidSettingsException ise) {}
        // Job name and hostname are also required, matching what loadValidatedSettingsFrom reads.
        settings.getString(CFG_JOB_NAME);

        settings.getString("hostname");
    }

    /**
     * {@inheritDoc}
     */
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException { // KNIME SDK function
        try {
            // Nodes saved without internal data simply keep their current view texts and status.
            File internalFile=new File(nodeInternDir,"internalData.xml");
            if(!internalFile.exists()) {
                return;
            }
            FileInputStream fis=new FileInputStream(internalFile);

            NodeSettingsRO config =NodeSettings.loadFromXML(fis);
            fis.close();
            
        	// The status keys are required here: a missing one throws InvalidSettingsException,
        	// which is turned into an IOException below.
        	m_status=config.getString("status_setting");
    		m_isRunning=config.getBoolean("isrunning_setting");
    		m_isCanceled=config.getBoolean("iscanceled_setting");
    		m_isComplete=config.getBoolean("iscomplete_setting");
    		m_isError=config.getBoolean("iserror_setting");

            // Each view's text is optional; a missing or broken sub-config leaves that view
            // unchanged and goes on to the next.
            for( int viewNum=0; viewNum<2; viewNum++) {
            	try{
            		Config subConfig=config.getConfig("view_"+viewNum);
            		viewText[viewNum]=subConfig.getString("view");
            		beforeViewText[viewNum]=subConfig.getString("bview");
            		afterViewText[viewNum]=subConfig.getString("aview");
            		viewTextIsHTML[viewNum]=subConfig.getBoolean("hview");
            	} catch(Exception ex) {
            	}
            }

        } catch (InvalidSettingsException e) {
            // Wraps the settings error in an IOException with the original as its cause, since
            // this method may only throw IOException.
            final IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
        
        
    }

    /**
     * {@inheritDoc}
     */
    protected void saveInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException { // KNIME SDK function
        // Written under the root name IFD_internal; loadInternals reads the same keys back from
        // internalData.xml.
        Config config = new NodeSettings("IFD_internal");
        

        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);
        
        for( int viewNum=0; viewNum<2; viewNum++) {
    Config subConfig=config.addConfig("view_"+viewNum);
            // A null text is stored as an empty string so loading always finds the view key.
            if( viewText[viewNum]!=null) {
                // Strips every character with code 12 and writes the stripped text back, so the
                // view in memory loses it as well as the saved copy.
                viewText[viewNum]=viewText[viewNum].replaceAll(String.valueOf((char)12),"");            
                subConfig.addString("view",viewText[viewNum]);
            } else {
                subConfig.addString("view","");            
            }
            subConfig.addBoolean("hview",viewTextIsHTML[viewNum]);
            if( beforeViewText[viewNum]!=null) {
                subConfig.addString("bview",beforeViewText[viewNum]);            
            } else {
                subConfig.addString("bview","");            
            }
            if( afterViewText[viewNum]!=null) {
                subConfig.addString("aview",afterViewText[viewNum]);            
            } else {
                subConfig.addString("aview","");            
            }
        }
        
      

        final Config settings = config;
        
        
        // write the internal settings to file
        File internalFile=new File(nodeInternDir,"internalData.xml");
        // Overwrites any earlier internalData.xml in the node's internal directory.
        FileOutputStream fos=new FileOutputStream(internalFile);
        config.saveToXML(fos);

    }

}
