/*
 * Runs the external script gen_smarts.py on one structure column of a KNIME input table and turns
 * the file it writes into a column of the single output table. execute writes the chosen column to
 * a temp file, builds a command line from the input path and an output file name, and starts the
 * process on one thread. A second thread hands the process and the per-view arrays to MAEFileUtils
 * to follow the run. When both threads have been joined, NodeUtils.prepareOutput reads the output
 * file into the result. configure builds the same one-column layout for the output spec, and the
 * settings and internals methods persist the column choices and the status flags (m_status,
 * m_isRunning and the others) that views read after notifyViews.
 */
package com.draralin.knime.node.gensmarts;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.ScriptLoader;
import com.draralin.knime.util.TypeObject;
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
import java.util.Vector;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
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
 * Node model with one input and one output port. The status fields and view arrays are public or
 * package-visible so views and the MAEFileUtils helpers can read and update them while a run is in
 * progress.
 */
public class ScriptGenSmartsNodeModel extends SchroNodeModel 
{
    /**
     * Assigned as the last step of the constructor, so it is null only during construction. Both
     * execute and configure read m_columnName through it, and the watcher thread passes it to
     * MAEFileUtils as the model to notify.
     */
    ScriptGenSmartsNodeModel thisObj = null;
    
    /**
     * getJobName(nodeName + "_") builds each run's job name. Cleanup then deletes every file in
     * the temp directory whose name starts with that job name.
     */
    static String nodeName = "GenSmarts"; //used for creating temp files that start with this name so that we can delete the temp files later... 

    /**
     * Formats the current time with the pattern "HH:mm:ss MM.dd.yyyy" for log lines. If that
     * throws, it falls back to the locale's default format with a short date and a long time.
     */
    static String getDateString()
    {
        try {
            SimpleDateFormat    sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return(sdf.format(Calendar.getInstance().getTime()));
        } catch(Exception ex) {
            return(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime()));
        }
    }

    //------------------------------------------------------------------------------------------------
    Process []procs = new Process[1];
    /**
     * Single-element array, so the anonymous threads and the MAEFileUtils helpers can read and
     * write the flag by reference.
     */
    boolean[] executableHasViewThatReadsFromStream = new boolean[1];
    /**
     * This and the following per-view arrays are indexed by view number. The constructor sizes
     * them to length zero, so every loop over view numbers in this class has no iterations.
     */
    int []viewStreamFromExec = null;
    int []addToViewStreamFromExec = null;
    int []viewStream = null;
    int []addToViewStream = null;
    int []addToViewStreamViewNumber = null;
    boolean []viewIsStream = null;
    boolean []addToViewIsStream = null;
    File []viewFiles = null;
    File []addToViewFiles = null;
    /**
     * Delegates to MAEFileUtils.clearProc for process slot procNum and notifies views only when
     * the helper reports that it actually cleared a slot. A call that clears nothing causes no
     * view refresh.
     */
    public void clearProc(int procNum)
    {
        boolean clearedASlot = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, 
                addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
        if (clearedASlot == true)
            notifyViews(this);
    }

    /**
     * Passes every view and process array to MAEFileUtils.reloadProc for slot procNum. procs[0] is
     * the only slot, and the exec thread in execute fills it.
     */
    public void reloadProc(int procNum)
    {
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
                viewStream, addToViewStream, 
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, 
                viewIsStream, addToViewIsStream, 
                beforeViewText, afterViewText, 
                viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
                execISout, execISerr, procs, procNum);
    }

    //------------------------------------------------------------------------------------------------
    static String[] m_allowedInputTypes =   { "Maestro", "Sdf", "Mol2" };
    /**
     * m_outputType must be one of these names. TypeObject.get(m_outputType) supplies both the
     * output file extension and the default output column name.
     */
    static String[] m_allowedOutputTypes =  { "Smarts", "String" };
    /**
     * Name of the input structure column. configure overwrites it with the name that validateSpecs
     * returns for the current input spec.
     */
    String m_columnName; 
    /**
     * Passed to NodeUtils as outColStruct. The values used here are "Output replaces Input" (the
     * default) and "Input plus Output", which loading sets from the legacy include_input flag.
     */
    String m_outputColumnStruct; 
    String m_outputType; //name of the output type
    boolean m_useOutputColumnName;
    /**
     * When empty, execute and configure fill it from the output type's default column name. Once
     * it is non-empty it stays as set.
     */
    String m_outputColumnName; //new name for the output column
    
    /**
     * Both port counts stay at 1. Every per-port array in execute and configure is sized from
     * them.
     */
    int m_numInports = 1;
    int m_numOutports = 1;
    
    //------------------------------------------------------------------------------------------------
    static String CFG_INCLUDE_INPUT = "include_input";
    /**
     * Only the constructor writes this field. The legacy include_input key is read in
     * loadValidatedSettingsFrom and mapped onto m_outputColumnStruct instead.
     */
    boolean m_includeInput;
    
    public static NodeLogger logger = NodeLogger.getLogger(ScriptGenSmartsNodeModel.class);
    /**
     * Name passed both to MAEFileUtils.prepareScriptCmd, which builds the start of the command
     * line, and to ScriptLoader.load inside the exec thread.
     */
    public final static String GEN_SMARTS_SCRIPT = "gen_smarts.py";
    
    /**
     * Declares one input and one output port. Per-view arrays get length zero and per-process
     * arrays get length one, matching the single script process that execute starts.
     */
    protected ScriptGenSmartsNodeModel() 
    {
        super(1, 1);
        
        executableHasViewThatReadsFromStream[0] = false;
        
        viewStreamFromExec = new int[0];
        addToViewStreamFromExec = new int[0];
        viewStream = new int[0];
        addToViewStream = new int[0];
        addToViewStreamViewNumber = new int[0];
        viewIsStream = new boolean[0];  
        addToViewIsStream = new boolean[0];  
        viewFiles = new File[0];
        addToViewFiles = new File[0];

        m_columnName = "";
        m_outputColumnStruct = "Output replaces Input";
        m_outputType = "Smarts";
        m_useOutputColumnName = false;
        m_outputColumnName = "";

        m_numInports = 1;
        m_numOutports = 1;
        m_includeInput = true;
        
        viewShouldLogOnError = new boolean[0];
        viewTextIsHTML = new boolean[0];
        beforeViewText = new String[0];  
        viewText = new String[0];  
        afterViewText = new String[0];  
        m_endOfExecutionTime = 0;
        
        for(int i=0;i<0;i++)
        {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = viewShouldLogOnError[i] = false;
        }

        //---------------------------------------------------------    
        viewFilesIS = new InputStream[0];
        viewFilesIS2 = new InputStream[0];
        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];
        // One slot each, matching the single process slot in procs.
        execISout = new InputStream[1];
        execISerr = new InputStream[1];
        
        //---------------------------------------------------------    
        m_thread = new Thread[1];
        m_thread[0] = null;
        
        // Filled by the exec thread only after the process ends without cancellation. Both execute
        // and the watcher thread read this slot.
        m_procArr = new Process[1];
        m_procArr[0] = null;

        //---------------------------------------------------------    
        thisObj = this;
    }    

    public boolean[]                    viewShouldLogOnError;
    
    public boolean[]                    viewTextIsHTML;
    public String[]                     beforeViewText; 
    public String[]                     viewText; //<-- this is a String with every line appended... 
    public String[]                     afterViewText;
    /**
     * Stays 0 until a run succeeds, which then sets it to System.currentTimeMillis().
     */
    public long                         m_endOfExecutionTime;
        
    public InputStream[]                viewFilesIS;
    public InputStream[]                viewFilesIS2;
    public InputStream[]                addToViewFilesIS;
    public InputStream[]                addToViewFilesIS2;
    public InputStream[]                execISout;
    public InputStream[]                execISerr;
	/**
	 * Slot 0 holds the watcher thread during execute. The same array is passed to MAEFileUtils and
	 * to prepareOutput, and execute nulls the slot after joining it.
	 */
	Thread[]							m_thread;
    public Process[]                    m_procArr;
	/**
	 * Steps run in order: license check, temp directory check, environment check, writing the
	 * input file, starting the process and watcher threads, joining both, handling cancellation or
	 * a process IOException, building the output tables, and deleting temp files. A check that
	 * fails throws before any process starts.
	 */
	@Override
    protected BufferedDataTable[] execute(BufferedDataTable[] inData, ExecutionContext exec) throws Exception 
	{        
		//Note: the variable "thisObj" is used in threads where the variable "this" will not work, since in a thread, "this" will refer to the Thread object.
        HashMap[] smilesColToMolCol = new HashMap[1];
        
        for(int i=0;i<1;i++)
            smilesColToMolCol[i] = new HashMap();

        //There is a need to return an array of BufferedDataTable objects, one for each output port...
        BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];
        
        // allJobIdsToWaitFor is inherited. Clearing it drops any job ids left over from an earlier
        // run.
        allJobIdsToWaitFor.removeAllElements();
        //-------------------------------------------------------
        Vector<File> allTempFiles = new Vector<File>();
        // Readers opened while building output are collected here so that every exit path can
        // close them with clearReaders.
        Vector<Reader> allTempReaders = new Vector<Reader>();
        //-------------------------------------------------------
        
        if(DraralinUIPlugin.getHasLicense() == false)
            throw new Exception("License is not correctly set");
        
		// The temp.dir preference must name an existing directory. Input, output and any run.bat
		// copy all live there, and the process is started with it as its directory.
		String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirF = new File(tmpDirStrF);
		if( tmpDirF.exists() == false || tmpDirF.isDirectory() == false )
			throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");

		// If the environment variable is missing, the node is put into the Error state and views
		// are notified before the throw. The license and temp directory checks above throw without
		// changing status.
		String draralinVar = MAEFileUtils.getenv("DRARALIN");
		if(draralinVar == null) 
		{
			FileNotFoundException execept = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = m_isCanceled = m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			
			throw execept;
		}
		
		String scriptsDirPath = draralinVar + MAEFileUtils.separator;

        // Kept for the duration of the run and reset to null only on the success path at the end.
        m_exec = exec;
        //--------------------------------------------------
        String[] cmdlines = new String[1];
        boolean[] hasErrors = new boolean[1];
        boolean[] hasAllErrors = new boolean[1];
        boolean[] hasErrorsForLine = new boolean[1];
        
        for(int i=0;i<1;i++)
        {
            cmdlines[i] = null;
            hasErrors[i] = false;
            hasAllErrors[i] = true;
            hasErrorsForLine[i] = false;
        }
        
        for(int i=0;i<1;i++)
            procs[i] = null;
        
        for(int viewNum=0;viewNum<0;viewNum++)
        {
            viewStreamFromExec[viewNum] = 0;
            viewStream[viewNum] = 0;
            viewIsStream[viewNum] = false;
            viewFiles[viewNum] = null;
        }
        for(int viewNum=0;viewNum<0;viewNum++)
        {
            addToViewStreamFromExec[viewNum] = 0;
            addToViewStream[viewNum] = 0;
            addToViewStreamViewNumber[viewNum] = 0;
            addToViewFiles[viewNum] = null;
            addToViewIsStream[viewNum] = false;
        }
        for(int viewNum=0;viewNum<0;viewNum++)
        {
            beforeViewText[viewNum] = "";
            viewText[viewNum] = "";
            afterViewText[viewNum] = "";
            viewTextIsHTML[viewNum] = false;
        }

        //--------------------------------------------------
       
        cmdlines[0] = MAEFileUtils.prepareScriptCmd(GEN_SMARTS_SCRIPT);

        //we allow for the output to replace the input column... 
        int columnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
        // findColumnIndex returns -1 when the name is absent. The fallback then uses column 0; for
        // example, a deleted column name makes the output replace or follow the first column.
        if (columnIndex < 0)
            columnIndex = 0; //just return column 0?

        // Every temp file this run creates starts with this name, which is how cleanup finds them.
        String jobname = getJobName(nodeName + "_");
        HashMap<String, String> keyToTitle = null;

        //This function prepare exactly one file for this set of data...
        
        File[] objectFiles = new File[1];
        // Writes the selected column into one temp file of an allowed input type under tmpDirF and
        // records it in allTempFiles. Its absolute path becomes the script's first argument.
        objectFiles[0] = NodeUtils.prepareFileFromColumn(inData[0], jobname, 
                m_columnName, m_allowedInputTypes, tmpDirF, logger, false, allTempFiles, keyToTitle);
        cmdlines[0] += " " + objectFiles[0].getAbsolutePath();
        
        String []threadArgvs = new String[1];
        
        // File name with no directory part, built as jobname + "-out" + the extension of the
        // output type. It becomes the second script argument and is later handed to prepareOutput
        // together with tmpDir.
        String outFilename = jobname + "-out" + TypeObject.get(m_outputType).getExt();
        cmdlines[0] += "  " + outFilename;
        threadArgvs[0] = outFilename;
        
        //----------------------------------------------
        final File tmpDir = tmpDirF; 
        // Single-slot holder that lets the exec thread pass an IOException back to execute, which
        // rethrows it after both threads have been joined.
        final IOException[] execError = new IOException[1];
        final Thread execThread = new Thread()
        {
            public void run() 
            {
                try 
                {
                    Process proc = null;
                    // Start time for the "Completed time" log line.
                    long prevTime = System.currentTimeMillis();
                    logger.info(getDateString() + ": Running cmdline[0]='=" + cmdlines[0] + "'");
                    
                    ScriptLoader.load(GEN_SMARTS_SCRIPT, true, null);
                    
                    String[] execArr = new String[] { cmdlines[0] };

                    if (MAEFileUtils.isWindows) 
                    {
                        // On Windows the single command string is converted and then wrapped in
                        // run.bat from DRARALIN_KNIME_SCRIPTS. The batch path is in single
                        // quotes so spaces in it stay together.
                        execArr[execArr.length - 1] = MAEFileUtils.convertFileName(execArr[execArr.length - 1]);
                        MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                        execArr = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+ MAEFileUtils.separator + "run.bat' " + execArr[execArr.length - 1] };
                        logger.info("WINDOWS: '" + execArr[execArr.length - 1] + "'");
                    }
                    
                    // A single string goes to MAEFileUtils.exec with tmpDir. An array goes to
                    // Runtime.exec, which uses tmpDir as the working directory and inherits the
                    // environment because envp is null.
                    if (execArr.length == 1)
                        proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
                    else
                        proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
                    
                    // Published before waitFor so that code holding procs, such as clearProc and
                    // reloadProc, can reach the process while it runs.
                    procs[0] = proc;
                    proc.waitFor();
                    
                    //if we're canceled, we need to exit normally
                    if (m_isCanceled) 
                        return;

                    // Elapsed milliseconds divided by 1000.0; for example, 2500 ms is logged as
                    // 2.5 seconds.
                    logger.info("Completed time " + ((System.currentTimeMillis() - prevTime) / 1000.0) + " seconds");
                    // m_procArr[0] is set only after the process ends without cancellation. An
                    // IOException (printed and recorded) or InterruptedException (printed) leaves
                    // it null.
                    m_procArr[0] = proc;
                }
                catch(IOException ioe) {
                    ioe.printStackTrace();
                    // Recorded so that execute throws it after the joins instead of building
                    // output from a missing file.
                    execError[0] = ioe;
                }
                catch(InterruptedException ie)
                {
                    // Only printed. execError stays null, so execute goes on to the output stage.
                    ie.printStackTrace();            
                }
            }
        };

        //----------------------------------------------
        //----------------------------------------------
        
        for(int viewNum=0;viewNum<0;viewNum++)
            viewText[viewNum] = "";
        
        for(int viewNum=0;viewNum<0;viewNum++)
        {
            viewFilesIS[viewNum] = null;
            viewFilesIS2[viewNum] = null;
        }
        
        for(int viewNum=0;viewNum<0;viewNum++)
        {
            addToViewFilesIS[viewNum] = null;
            addToViewFilesIS2[viewNum] = null;
        }

        // Status is set to Running and views are notified before either thread starts.
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        notifyViews(this);

        // The exec thread starts first. The stop flag is reset and the watcher created only
        // afterwards, and the watcher receives execThread so it can wait on it.
        execThread.start();
        // m_stopThread is inherited and shared with the watcher through MAEFileUtils. It is reset
        // to false for this run.
        m_stopThread[0] = false;

        // The watcher thread only forwards all shared arrays, the exec thread, this model and the
        // stop flag to MAEFileUtils.waitForExecThreadAndUpdateViews.
        m_thread[0] = new Thread()
        {
            public void run() 
            {
            	MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, 
                        viewStreamFromExec, beforeViewText, afterViewText,
                        procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber,
                        execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec,
                        viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);
            }
        };
        
        // The slot is cleared before the watcher starts. The exec thread writes it when the
        // process ends normally.
        m_procArr[0] = null;
        m_thread[0].start();
        
        // Any Throwable from the join is swallowed, including an interruption of the calling
        // thread, and execution continues with the watcher join.
        try {
            execThread.join();
        } catch (Throwable t) {
            ;
        }

        // The watcher is joined only if the slot still holds a thread. Both slots are then nulled
        // so the next run starts from empty slots.
        if (m_thread[0] != null)
            m_thread[0].join();
        m_thread[0] = null;
        m_procArr[0] = null;

        // One last view refresh after both threads have finished, so the views see the final
        // process output.
        MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2,
                viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream,
                beforeViewText, afterViewText, viewFiles, addToViewFiles, 
                executableHasViewThatReadsFromStream, execISout, execISerr, procs);
        
        // Cancellation is checked before execError, so a canceled run is always reported as
        // "Canceled" even when an IOException was also recorded. Cleanup matches
        // releaseTempResources and adds a debug log line.
        if(m_isCanceled)
        {
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        
            if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
            {
                logger.debug("checking to delete temporary files starting with '" + 
                        jobname + "'");
                
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
                MAEFileUtils.clearFiles(allTempFiles);
            }

            // Inherited hook. It runs before each exception thrown after the process stage.
            beforeCanceledException();
            throw new Exception("Canceled");
        }
        
        // Temp resources are released and the status set to ERROR before the exec thread's
        // IOException is rethrown.
        if(execError[0] != null)
        {
            releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
            setStatus(Status.ERROR);
            throw execError[0];
        }
        
        // Describes the single new column, named m_outputColumnName and typed m_outputType.
        // replace_input_col tells NodeUtils which input column it replaces or follows.
        Vector[] output_columns = new Vector[m_numOutports];
        {
                Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
                if(m_outputColumnName.isEmpty())
                    m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
                NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
                col.replace_input_col = columnIndex;
                column_Vect.add(col);
                output_columns[0] = column_Vect;
        }
        
        //----------------------------------------------
        String outputFileNames[][] = new String[m_numOutports][1];
        // The relative output file name chosen before the process started.
        outputFileNames[0][0] = threadArgvs[0];        
        
        String[] outColStruct = new String[1];
        outColStruct[0] = m_outputColumnStruct;
        //----------------------------------------------
        
        boolean[] redoDataTableSpec = new boolean[m_numOutports];
        
        //----------------------------------------------
        BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
        
        Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
        
        for(int i=0;i<m_numOutports;i++)
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];

        // Fills one list of column spec creators per port and sets redoDataTableSpec for each
        // port.
        NodeUtils.createDataTableSpec(inData, m_numOutports, output_columns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);
        
        // Creates the containers in bdc from the column spec creators built just before.
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
        //----------------------------------------------

        //----------------------------------------------
        logger.info("Preparing output");
        // Only a cancel while building the output is reported as "Canceled". Any other failure,
        // OutOfMemoryError included, sets the Error state and is rethrown as it is.
        try {
            // Runs once because m_numOutports is 1. prepareOutput reads the output file, resolved
            // under tmpDir, into bdc[outSlot].
            for(int outSlot=0;outSlot<m_numOutports;outSlot++)
            {
                //----------------------------------------------
                // Prepare the output...
                //----------------------------------------------
                NodeUtils.prepareOutput(inData, allColumnSpecs, dataColumnSpecCreators,
                        redoDataTableSpec, 
                        false, outSlot, output_columns, outColStruct, outputFileNames, null, tmpDir, allTempReaders, 
                        allTempFiles, m_thread, exec, keyToTitle, false, logger,
                        viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
                //----------------------------------------------
            }
            
        } catch (OutOfMemoryError omex) {
            // The OutOfMemoryError is rethrown unchanged after cleanup, so KNIME sees the original
            // error type.
            logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
            releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
            setStatus(Status.ERROR);

            beforeCanceledException();
            throw omex;
        } catch (CanceledExecutionException ceex) {
            // This is the only branch that sets the Canceled state. The original exception is
            // replaced with Exception("Canceled").
            logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
            releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
            m_isRunning = false;
            m_status = "Canceled";
            m_isCanceled = true;
            notifyViews(this);

            beforeCanceledException();
            throw new Exception("Canceled");
        } catch (Exception ex) {
            // Any other failure is rethrown as it is, after cleanup and the ERROR status.
            logger.error("Exception: Message='" + ex.getMessage() + "'");
            releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
            setStatus(Status.ERROR);

            beforeCanceledException();
            throw ex;
        }

        // Turns the filled containers into the returned tables, applying the recomputed spec for
        // any port flagged in redoDataTableSpec.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
        //----------------------------------------------
        
        //-------------------------------------
        MAEFileUtils.clearReaders(allTempReaders);
        // Success-path cleanup, the same as releaseTempResources but without a status change.
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

        // When the delete.temp preference is off, the input, output and job-prefixed files stay in
        // the temp directory.
        if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
        {
            logger.debug("checking to delete temporary files starting with '" + 
                    jobname + "'");
            
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
            MAEFileUtils.clearFiles(allTempFiles);
        }
        //-------------------------------------
        
        
        // Finished
        exec.setProgress(1.0, "Finished");
        // Finished state set for views. m_exec is released and the end time recorded for this
        // successful run.
        m_isRunning = false;
        m_status = "Finished";
        m_isComplete = true;
        notifyViews(this);
        m_exec = null;
        m_endOfExecutionTime = System.currentTimeMillis();
        return outputBT;
    }

    /**
     * Cleanup shared by the failure paths: it closes readers and view streams, and deletes the
     * job-prefixed files and recorded temp files only when delete.temp is set.
     */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, String jobname, File tmpDir)
    {
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
        {
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
            MAEFileUtils.clearFiles(allTempFiles);
        }
    }

    /**
     * Does nothing, so status flags and view text survive a reset until the next execute or load.
     */
    @Override
    protected void reset() 
    {
    }


    /**
     * Computes the output spec the same way execute does, from the input spec alone. It validates
     * the column, builds one output column with the same column-0 fallback, and converts the
     * creators into a DataTableSpec.
     */
    @Override
    protected DataTableSpec[] configure(DataTableSpec[] inSpecs)             throws InvalidSettingsException 
    {           
        int inport = 0;
        int outport = 0;
        
        // The name returned by validateSpecs replaces m_columnName, so the findColumnIndex lookup
        // below searches for that name.
        m_columnName = validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);
        
        Vector[] output_columns = new Vector[m_numOutports];
        {
            Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
            if(m_outputColumnName.isEmpty())
                m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
            NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
            int replace_input_col = inSpecs[0].findColumnIndex(thisObj.m_columnName);
            if (replace_input_col < 0)
                replace_input_col = 0; //just return column 0?
            col.replace_input_col = replace_input_col;
            column_Vect.add(col);
            output_columns[0] = column_Vect;
        }

        String[] outColStruct = new String[1];
        outColStruct[0] = m_outputColumnStruct;

        boolean[] redoDataTableSpec = new boolean[m_numOutports];
        
        Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
        
        for(int i=0;i<m_numOutports;i++)
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        
        // Uses the overload that takes a single input spec and the port index, whereas execute
        // passes the full table array and the port count.
        NodeUtils.createDataTableSpec(inSpecs[inport], outport, output_columns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);
        
        DataTableSpec[] dts = new DataTableSpec[m_numOutports];
        
        {
            // Sized to the number of creators and filled in enumeration order, so the column order
            // matches the order in which createDataTableSpec added them.
            DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport].size()];
            
            DataColumnSpecCreator dcsc = null;
            int specIndex = 0;
            
            for(Enumeration en = dataColumnSpecCreators[outport].elements(); en.hasMoreElements();)        
            {
                dcsc = (DataColumnSpecCreator) en.nextElement();
                allDataColumnSpecsForTable[specIndex++] = dcsc.createSpec();
            }
            
            dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);
        }
        return dts;

    }

    /**
     * Writes the column and output choices plus the plugin's Bundle-Version header.
     * loadValidatedSettingsFrom and validateSettings compare that header only to choose a log
     * message.
     */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) 
    {
        settings.addString("column_name", m_columnName);
        settings.addString("output_column_struct", m_outputColumnStruct);
        settings.addString("output_type", m_outputType);
        settings.addBoolean("use_output_column_name", m_useOutputColumnName);
        settings.addString("output_column_name", m_outputColumnName);

        //add current version of plugin into the node settings... 
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * Each key is read in its own try block, so a missing key leaves the current field value in
     * place. A missing or empty stored version is logged as an old node, and a different version
     * is logged as a previous version.
     */
    @Override
    protected void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException 
    {
        String loadedVersionString = "";
        
        try {
            //look for it in the node settings... 
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch(Exception e) {
            ;
        }
        
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");

            if (loadedVersionString == null  || loadedVersionString.toString().trim().length() == 0)
                logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            else
                if (currentVersionString.equals(loadedVersionString) == false)
                    logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");

        } catch(Exception e) {
            ;
        }
        //-------------------------------------------
        try {
            m_columnName = settings.getString("column_name");
        } catch(Exception e) {
            ;
        }

        try {
            // If output_column_struct is missing, a true legacy include_input selects "Input plus
            // Output" and false keeps the current value. If both keys are missing, the
            // InvalidSettingsException from getBoolean leaves this method.
            m_outputColumnStruct = settings.getString("output_column_struct");
        } catch(InvalidSettingsException ex) {
            
            // older settings use boolean "include_input" ... if true, then the output is "input plus output"
            if (settings.getBoolean(CFG_INCLUDE_INPUT) == true)
                m_outputColumnStruct = "Input plus Output";
        }

        try {
            // These three reads share one try block, so a missing output_type also skips
            // use_output_column_name and output_column_name.
            m_outputType = settings.getString("output_type");

            // Change the legacy type name "Sd" to "Sdf"
            if ( m_outputType.equals("Sd") ) 
                m_outputType = "Sdf";
            
            m_useOutputColumnName = settings.getBoolean("use_output_column_name");
            m_outputColumnName = settings.getString("output_column_name");
        } catch(Exception e) {
            ;
        }
        
        try{
            for(int viewNum=0;viewNum<0;viewNum++)
            {
                viewText[viewNum] = settings.getString("view_" + viewNum);
                beforeViewText[viewNum] = settings.getString("bview_" + viewNum);
                afterViewText[viewNum] = settings.getString("aview_" + viewNum);
                viewTextIsHTML[viewNum] = settings.getBoolean("hview_" + viewNum);
            }                

            // These status keys have the same names that saveInternals writes into
            // internalData.xml. The first missing key stops the remaining reads, and fields
            // already read keep their new values.
            m_status = settings.getString("status_setting");
            m_isRunning = settings.getBoolean("isrunning_setting");
            m_isCanceled = settings.getBoolean("iscanceled_setting");
            m_isComplete = settings.getBoolean("iscomplete_setting");
            m_isError = settings.getBoolean("iserror_setting");
        } catch(InvalidSettingsException e) {
            //ignore: for backwards compatability - some old variables may not exist
        }
    }

    /**
     * Reads keys only to test that they exist. Every failure is swallowed except the case where
     * both output_column_struct and the legacy include_input are missing.
     */
    @Override
    protected void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException 
    {
        String loadedVersionString = "";
        
        try {
            //look for it in the node settings... 
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch(Exception e) {
            ;
        }
        
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");

            if (loadedVersionString == null  || loadedVersionString.toString().trim().length() == 0)
                logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            else
                if (currentVersionString.equals(loadedVersionString) == false)
                    logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");

        } catch(Exception e) {
            ;
        }
        //-----------------------------------
        
        try {
            String columnName = settings.getString("column_name");
        } catch(Exception e) {
            ;
        }

        try {
            String newColumnName = settings.getString("output_type");

            boolean replaceInput = settings.getBoolean("use_output_column_name");
            
            newColumnName = settings.getString("output_column_name"); 
        } catch(Exception e) {
            ;
        }
        
        try {
            settings.getString("output_column_struct");
        } catch(InvalidSettingsException ex) {
            
            // older settings use boolean "include_input" instead of "output_column_struct"
            settings.getBoolean(CFG_INCLUDE_INPUT);
        }
    }

 
    /**
     * Restores the status flags from internalData.xml when that file exists, and leaves them
     * unchanged when it does not. A missing key becomes an IOException carrying the
     * InvalidSettingsException as its cause.
     */
    @Override
    protected void loadInternals(File nodeInternDir, ExecutionMonitor exec) throws IOException,CanceledExecutionException 
    {
        try {
            File f = new File(nodeInternDir, "internalData.xml");
            if(f.exists()) 
            {
                // The stream is closed right after parsing, before any key is read.
                FileInputStream  fis = new FileInputStream(f);
                NodeSettingsRO config = NodeSettings.loadFromXML(fis);
                fis.close();

                m_status = config.getString("status_setting");
                m_isRunning = config.getBoolean("isrunning_setting");
                m_isCanceled = config.getBoolean("iscanceled_setting");
                m_isComplete = config.getBoolean("iscomplete_setting");
                m_isError = config.getBoolean("iserror_setting");
                
                for(int viewNum=0;viewNum<0;viewNum++)
                {
                    Config subConfig = config.getConfig("view_" + viewNum);
                    viewText[viewNum] = subConfig.getString("view");
                    beforeViewText[viewNum] = subConfig.getString("bview");
                    afterViewText[viewNum] = subConfig.getString("aview");
                    viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
                }
            }
            
        } catch(InvalidSettingsException e) {
            IOException ioe=new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Stores the status flags under the keys that loadInternals reads back from internalData.xml
     * in the node's internal directory.
     */
    @Override
    protected void saveInternals(File nodeInternDir, ExecutionMonitor exec) throws IOException,CanceledExecutionException 
    {
        Config config =         new NodeSettings("ScriptGenSmarts_internal");

        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);
        
        for(int viewNum=0;viewNum<0;viewNum++)
        {
            Config subConfig = config.addConfig("view_" + viewNum);
            
            if (viewText[viewNum] != null)
            {
                // Form-feed characters are removed from the stored view text, and the field itself
                // is updated with the cleaned text.
                viewText[viewNum] = viewText[viewNum].replaceAll(java.lang.String.valueOf('\f'), "");
                subConfig.addString("view", viewText[viewNum]);
            }
            else
                subConfig.addString("view", "");
            
            subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
                
            if(beforeViewText[viewNum] != null)
               subConfig.addString("bview", beforeViewText[viewNum]);
            else
                subConfig.addString("bview", "");

            if(afterViewText[viewNum] != null)
                subConfig.addString("aview", afterViewText[viewNum]);
            else
                subConfig.addString("aview", "");
        }
        
        // Uses the same file name that loadInternals looks for.
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
    }
    
}
