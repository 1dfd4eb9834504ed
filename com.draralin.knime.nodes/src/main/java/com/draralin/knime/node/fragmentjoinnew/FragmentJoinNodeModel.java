/*
 * Runs an external Python script, combine_fragments.py, as a KNIME node with one input table and
 * one output table. execute writes the chosen structure column to a temporary .mae file and builds
 * one command line from the five numeric settings and the input and output file names. It runs
 * that command on a background thread while a second thread feeds the matching .log file into the
 * node's view, then parses the -out.mae file into one CT cell per output row. configure picks the
 * structure column and predicts the output column's ct_fields property. The settings and internals
 * methods persist the parameters, status flags and view text. The per-view arrays are passed by
 * reference to MAEFileUtils helpers and threads, so every party reads and writes the same slots.
 */
package com.draralin.knime.node.fragmentjoinnew;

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
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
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

/**
 * This is the model implementation of FragmentJoin.
 */
public class FragmentJoinNodeModel extends SchroNodeModel {
    
	/**
	 * Set to this in the constructor so the anonymous Thread subclasses in execute can pass the
	 * model itself, since inside them this is the thread.
	 */
	FragmentJoinNodeModel thisObj=null;
	static String nodeName="FragmentJoin";

		/**
		 * Returns the current time as "HH:mm:ss MM.dd.yyyy" for log lines, falling back to the
		 * locale's short-date, long-time format if building the pattern throws.
		 */
		static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm:ss MM.dd.yyyy" );
			return sdf.format(Calendar.getInstance().getTime());
		} catch ( Exception ex  ) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * One-element arrays serve as mutable holders that anonymous threads and MAEFileUtils helpers
	 * can write to, and the model later reads back.
	 */
	Process[] procs=new Process[1];
    boolean[] useWinRun=new boolean[1];
    boolean[] useWinSh=new boolean[1];
    boolean[] useWinNothing=new boolean[1];
    boolean[] executableHasViewThatReadsFromStream=new boolean[1];
    /**
     * Sized in the constructor: the view arrays hold one slot for the single view, and the
     * addToView arrays are empty, so loops over them do nothing.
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
	 * Hands every view buffer and stream for procNum to MAEFileUtils.clearProc, and refreshes the
	 * views only when the helper reports that something changed.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify=MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
		if (shouldNotify) notifyViews(this);
	}
	/**
	 * Passes the same view state, plus the view files and the running process holder, to
	 * MAEFileUtils.reloadProc so it can reopen the view sources for procNum.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, 
				viewFilesIS2,
				viewStreamFromExec, 
				addToViewStreamFromExec,
				viewStream,
				addToViewStream,
				addToViewFilesIS,
				addToViewFilesIS2,
				viewTextIsHTML,
				viewIsStream,
				addToViewIsStream,
				beforeViewText,
				afterViewText,
				viewFiles, 
				addToViewFiles,
				executableHasViewThatReadsFromStream, 
				execISout,
				execISerr,
				procs, 
				procNum);
	}

	
	/**
	 * The CFG_* keys are shared by saveSettingsTo, loadValidatedSettingsFrom and validateSettings,
	 * so renaming one breaks loading of saved workflows.
	 */
	static String CFG_COLUMN_NAME="column_name";
	String m_columnName;
	/**
	 * Holds the bare name of the temporary input file, not a column name; the output, log and
	 * cleanup file names are all derived from it.
	 */
	String m_fn_columnName;
	
	static String CFG_SAVE_NUM="save_num";
    /**
     * Numeric parameters are kept as strings and pasted verbatim into the command line; the
     * settings loaders only accept values that parse as a double.
     */
    public String m_saveNum;
	static String CFG_ANGLE_THRESHOLD="angle_threshold";
    public String m_angleThreshold;
	static String CFG_DISTANCE_TRHESHOLD="distance_threshold";
	public String m_distanceThreshold;
	static String CFG_CENTER_THRESHOLD="center_threshold";
	public String m_centerThreshold;
	static String CFG_NUM_ITERATIONS="num_iterations";
    public String m_numIterations;
		
	
    /** the logger instance. */
    public static NodeLogger logger =
        NodeLogger.getLogger(FragmentJoinNodeModel.class);
    
    /**
     * Per view, decides whether MAEFileUtils.logViewsOnError writes that view's text to the log
     * when execution fails.
     */
    public boolean[] viewShouldLogOnError;
    public boolean[] viewTextIsHTML;

    /**
     * Text shown in each view: an optional header, the body filled from the log file, and an
     * optional footer.
     */
    public String[] beforeViewText, viewText, afterViewText;

    /**
     * Zero until an execute call finishes successfully, then the wall-clock time of that finish.
     */
    public long m_endOfExecutionTime;
    
    public InputStream[] viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2;
    public InputStream[] execISout, execISerr;
    
    /**
     * Constructor for the node model.
     */
    protected FragmentJoinNodeModel() {
        // One input port and one output port.
        super(1,1);
        
        
        {
	        // useWinRun is not set here and keeps its default false, so with these flags the
	        // Windows branch in execute falls through to the run.bat case.
	        useWinSh[0]=false;
	        useWinNothing[0]=false;
	        executableHasViewThatReadsFromStream[0]=true;
	        viewStreamFromExec=new int[1];
	        addToViewStreamFromExec=new int[0];
	        viewStream=new int[1];
	        addToViewStream=new int[0];
	        addToViewStreamViewNumber=new int[0];
	        viewIsStream=new boolean[1];
	        addToViewIsStream=new boolean[0];
	        viewFiles=new File[1];
	        addToViewFiles=new File[0];
	     }
        
        // Defaults are 10 reported results, angle 15, distance 0.5, center 4.0 and 1 iteration. An
        // empty column name lets configure choose the first compatible column.
        m_columnName="";
        m_fn_columnName="";
        m_saveNum="10";
        m_angleThreshold="15";
        m_distanceThreshold="0.5";
        m_centerThreshold="4.0";
        m_numIterations="1";
        
        
        viewShouldLogOnError=new boolean[1];
        this.viewTextIsHTML=new boolean[1];
        
        this.beforeViewText=new String[1];
        this.viewText=new String[1];
        this.afterViewText=new String[1];
        m_endOfExecutionTime=0;
        for (int i=0; i<1; i++) {
        	beforeViewText[i]="";
        	viewText[i]="";
        	afterViewText[i]="";
        	viewShouldLogOnError[i]=false;
        	viewTextIsHTML[i]=false;
        }

        viewFilesIS=new InputStream[1];
        viewFilesIS2=new InputStream[1];
        addToViewFilesIS=new InputStream[0];
        addToViewFilesIS2=new InputStream[0];
        
        execISout=new InputStream[1];
        execISerr=new InputStream[1];
        // m_thread[0] holds the view-updating thread while execute runs; m_procArr[0] holds the
        // finished script process for that thread.
        m_thread=new Thread[1];
        m_thread[0]=null;

        m_procArr=new Process[1];
        m_procArr[0]=null;

        thisObj=this;
    }

    
    /**
     * Copied into the scripts temp area by loadFileToScriptTempIfNotExists before each run, and
     * turned into a command by prepareScriptCmd.
     */
    public static final String COMBINE_FRAGMENTS_SCRIPT= "combine_fragments.py";
    Thread[] m_thread;
    public Process[] m_procArr;
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
    	{
    		// One map for the single input, handed to writeTypeToFileFromColumn when the input
    		// file is written.
    		HashMap[] smilesColToMolCol=new HashMap[1];
    		for (int i=0; i<1; i++) {
    			smilesColToMolCol[i]=new HashMap();
    		}
    		
    		String newline=MAEFileUtils.newline;
    		// Clears the inherited job-id list so ids from an earlier run are not waited on again.
    		allJobIdsToWaitFor.removeAllElements();
    		// Every temporary file created during the run is recorded here so the cleanup paths
    		// can delete it when the delete.temp preference is on.
    		final Vector<File> allTempFiles=new Vector<File>();
    		Vector<Reader> allTempReaders=new Vector<Reader>();
    		// Fails before any file is touched when the license check fails.
    		if (!DraralinUIPlugin.getHasLicense()) throw new Exception("License is not correctly set");
    		// The working directory comes from the temp.dir preference; the script runs inside it,
    		// so it must exist and be a directory.
    		String tmpDirStrF=DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
    		File tmpDirF=new File(tmpDirStrF);
    		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
    		for (int viewNum=0; viewNum<1; viewNum++){
        		beforeViewText[viewNum]="";
        		viewText[viewNum]="";
        		afterViewText[viewNum]="";
        		viewTextIsHTML[viewNum]=false;
        	        
        	}
    		// If the required environment variable is missing, the status flags are set to Error
    		// and the views are refreshed before throwing, so the view shows the failure.
    		String draralinVarTMP=MAEFileUtils.getenv("DRARALIN");
    		if (draralinVarTMP == null) {
    			FileNotFoundException e=new FileNotFoundException("DRARALIN variable not set");
    			m_isComplete=false;
    			m_isCanceled=false;
    			m_isRunning=false;
    			m_isError=true;
    			m_status="Error";
    	        notifyViews(this);
    			throw e;
    		}
    		final String DRARALIN=draralinVarTMP+MAEFileUtils.separator;
    		final String tmpDirStr=tmpDirStrF;  		
    		final File tmpDir=tmpDirF;
    		
    		// Kept in a field so helpers that receive this model can report progress and check
    		// cancellation during the run.
    		m_exec=exec;
    		final String[] cmdlines=new String[1];
    		// Three slots each; hasAllErrors starts true and is cleared by the first output row
    		// that has no error.
    		final boolean[] hasErrors=new boolean[3], hasAllErrors=new boolean[3], hasErrorsForLine=new boolean[3];
    		for (int i=0; i<3; i++) {
    			hasErrors[i]=false;
    			hasAllErrors[i]=true;
    			hasErrorsForLine[i]=false;
    		}
    		
    		//clear processes:
    		for (int i=0; i<1; i++) {
    			// Reset the process holder and per-view state so nothing from a previous execution
    			// leaks into this one.
    			procs[i]=null;
    		}
    		for (int i=0; i<1; i++) {
    			viewStreamFromExec[i]=0;
    			viewStream[i]=0;
    			viewIsStream[i]=false;
     			viewFiles[i]=null;
    		}
    		for (int i=0; i<0; i++) {
    			addToViewStreamFromExec[i]=0;
    			addToViewStream[i]=0;
    			addToViewStreamViewNumber[i]=0;
    			addToViewFiles[i]=null;
     			addToViewIsStream[i]=false;
    		}
    		
    		// make the commands to run
    		cmdlines[0]=MAEFileUtils.prepareScriptCmd(COMBINE_FRAGMENTS_SCRIPT)+" -WAIT";
    		
    		
    		// findColumnIndex returns a negative value when the name is absent, and column 0 is
    		// then used instead.
    		int columnIndex=inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
    		// fall back to the first column if the configured one is missing
    		if (columnIndex<0) columnIndex=0;
			final int columnIndexCopy=columnIndex;
			{
					String cmdStep;
    				File inputFile=null;
    				// createTempFile adds a unique part between the FragmentJoin_in_ prefix and
    				// the .mae suffix, so concurrent runs in the same tmpDir get different files.
    				inputFile=File.createTempFile(nodeName+"_in_", ".mae", tmpDir);
    	    		inputFile.deleteOnExit();
    	    		allTempFiles.add(inputFile);
    	    		// Only the name is kept, not the path, because the process is started with
    	    		// tmpDir as its working directory and resolves these names there.
    	    		m_fn_columnName=(inputFile==null?"":inputFile.getName());
    	    		long prevTimeInput=System.currentTimeMillis();
    	    		HashMap<String, String> keyToTitle=null;
    	    		
					logger.info("Preparing input file '"+inputFile.getAbsolutePath()+"'");
    	    		// Writes the chosen column of the input table as .mae records; keyToTitle is
    	    		// passed as null.
    	    		MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0], columnIndex, keyToTitle, false, m_exec, smilesColToMolCol[0], m_columnName);
    				logger.info("Finished preparing file time "+((System.currentTimeMillis()-prevTimeInput)/1000.0)+" seconds");
    	        	// Appends the options in the order -nreport, -a, -b, -c, -r. With defaults the
    	        	// command reads "… -WAIT -nreport 10 -a 15 -b 0.5 -c 4.0 -r 1", followed by
    	        	// the input name and the output name.
    	        	cmdStep=cmdlines[0];
    				cmdlines[0]=cmdStep+" -nreport "+m_saveNum+" ";
    				cmdStep=cmdlines[0];
    				cmdlines[0]=cmdStep+" -a "+m_angleThreshold+" ";
    				cmdStep=cmdlines[0];
    				cmdlines[0]=cmdStep+" -b "+m_distanceThreshold+" ";
    				cmdStep=cmdlines[0];
    				cmdlines[0]=cmdStep+" -c "+m_centerThreshold+" ";
    				cmdStep=cmdlines[0];
    				cmdlines[0]=cmdStep+" -r "+m_numIterations+" ";
    				cmdStep=cmdlines[0];
    				cmdlines[0]=cmdStep+" "+m_fn_columnName; // inputFile
    				
    				cmdStep=cmdlines[0];
    				// The output name is built with substringUntilLast(m_fn_columnName, ".") plus
    				// "-out.mae". The existence check and the reader further down use the same
    				// expression, so all three must stay in step.
    				cmdlines[0]=cmdStep+" "+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"-out.mae ";
			}
                
				final BufferedDataTable[] finData=inData;
    			final IOException[] execError=new IOException[1];
    			// Runs the script and waits for it. run cannot throw checked exceptions, so an
    			// IOException is stored in execError and rethrown by execute after the join. An
    			// InterruptedException is only printed.
    			final Thread execThread=new Thread() {
    		        public void run() {
    		            try {
    		            Process proc=null;
    		            int m_rowNumber=1;
    		            long prevTimeRun=System.currentTimeMillis();
		            	logger.info(getDateString()+": Running cmdline[0]='="+cmdlines[0]+"'");
    		            	String[] execArgs;
    		            	// Makes sure the script file is present in the scripts temp area
    		            	// before the command that refers to it runs.
    		            	MAEFileUtils.loadFileToScriptTempIfNotExists(COMBINE_FRAGMENTS_SCRIPT, logger);
    		            	execArgs=new String[]{cmdlines[0]};
					    	// On Windows the single command string is wrapped by one of four
					    	// launchers chosen by the flags set in the constructor.
					    	if (MAEFileUtils.isWindows) {
					    		if (useWinRun[0]) {
					    			// Drops everything up to and including "run " before handing
					    			// the rest to winrun.bat.
					    			if (execArgs[execArgs.length-1].indexOf("run ")>=0) execArgs[execArgs.length-1]=execArgs[execArgs.length-1].substring(execArgs[execArgs.length-1].indexOf("run ")+4);
					    			MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
					    			MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
					    			execArgs=new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat' "+execArgs[execArgs.length-1]};
					    		}
					    		else if (useWinNothing[0]) {
					    			execArgs[execArgs.length-1]=execArgs[execArgs.length-1];
					    			execArgs=new String[]{execArgs[execArgs.length-1]};
					    		}
					    		
					    		else if (useWinSh[0]) {
									// Writes the converted command into a temporary .sh file,
									// which is registered for cleanup, and runs that file with sh.
									File inFile=File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
					    			allTempFiles.add(inFile);
					    			FileWriter fw=new FileWriter(inFile);
					    			fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length-1]));
					    			fw.close();
					    			execArgs[execArgs.length-1]="sh \""+inFile.getAbsolutePath()+"\"";
					    		}
					    		else {
					    			execArgs[execArgs.length-1]=MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
					    			MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
					    			execArgs=new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+execArgs[execArgs.length-1]};
					    		}
					    		logger.info("WINDOWS: '"+execArgs[execArgs.length-1]+"'");
					    	}

    		            // A one-element array is started through MAEFileUtils.exec as one command
    		            // string; a longer array would go to Runtime.exec as separate arguments.
    		            // Both start in tmpDir.
    		            if (execArgs.length==1) {
	            			// execute entire string
	    		            proc=MAEFileUtils.exec(execArgs[0], null, tmpDir);
    		            }
    		            else {
	            			// execute broken up string array
    		            	proc=Runtime.getRuntime().exec(execArgs, null, tmpDir);
    		            }
    		            // Published before waitFor so the view thread, clearProc and reloadProc
    		            // can reach the live process.
    		            procs[0]=proc;
    	            proc.waitFor();
    				// When the run was canceled while waiting, the thread exits without recording
    				// the process or logging the run time.
    				if (m_isCanceled) return;
    				logger.info("Completed time "+((System.currentTimeMillis()-prevTimeRun)/1000.0)+" seconds");
    					m_procArr[0]=proc;
    		            } catch (java.io.IOException ioe) {
    		            	ioe.printStackTrace();
    		            	execError[0]=ioe;
    		            } catch (java.lang.InterruptedException ie) {
    		            	ie.printStackTrace();
    		            }
    		        }
    			};
    			
    			
    			
	            // The view follows tmpDir/<input base name>.log, using the same base-name rule as
	            // the output file.
	            viewFiles[0]=new File(tmpDirStr+MAEFileUtils.separator+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+".log");
	            for (int i=0; i<1; i++) {
	            	viewText[i]="";
	            }
	            for (int i=0; i<1; i++) {
	            	viewFilesIS[i]=null;
	            	viewFilesIS2[i]=null;
	            }
	            for (int i=0; i<0; i++) {
	            	addToViewFilesIS[i]=null;
	            	addToViewFilesIS2[i]=null;
	            }
	            // Status flags are set to running and the views notified before either thread
	            // starts, so the view shows "Running..." at once.
	            m_isComplete=false;
	            m_isRunning=true;
	            m_isCanceled=false;
	            m_isError=false;
	            m_status="Running...";
	    		notifyViews(this);
	    		    			execThread.start();
	    		    			// Cleared before the view thread starts; the helper receives
	    		    			// m_stopThread and can be told to stop through it.
	    		    			m_stopThread[0]=false;
	    		    			// The view thread gets execThread and every view array, so it can
	    		    			// keep refreshing the view text while the script runs.
	    		    			m_thread[0]=new Thread() {
	        		    			public void run() {
	        		    				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread,
	        		    					viewIsStream,
	        		    					viewStream,
	        		    					viewFilesIS,
	        		    					viewFilesIS2,
	        		    					viewTextIsHTML,
	        		    					viewStreamFromExec,
	        		    					beforeViewText,
	        		    					afterViewText,
	        		    					procs, 
	        		    					addToViewFiles,
	        		    					addToViewFilesIS,
	        		    					addToViewFilesIS2,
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
	        		    			}
	    		    			};
	    		    			m_procArr[0]=null;
	    		    			m_thread[0].start();
	    		    			try {
	    		    				// Joins execThread first and then the view thread, so by the
	    		    				// final view check both the process and the view updates have
	    		    				// finished.
	    		    				execThread.join(); // just in case, see if thread (which should have already completed) is finished
	    		    			} catch (Throwable t) {} // do nothing
	    		    			if (m_thread[0]!=null) m_thread[0].join(); // wait for all views to finish
	    		    			m_thread[0]=null;
	    		    			m_procArr[0]=null;
	    		    			
	    		    			// One last pass that refreshes the view buffers from the finished
	    		    			// process and files before the results are examined.
	    		    			MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
    			{
		    		// Cancellation during the run closes readers and streams, deletes temp files
		    		// if the preference asks for it, runs beforeCanceledException, then aborts.
		    		if (m_isCanceled) {
		    	        MAEFileUtils.clearReaders(allTempReaders);
		    			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, 
		    					viewFilesIS2,
		    					addToViewFilesIS,
		    					addToViewFilesIS2,
		    					execISout, 
		    					execISerr);
		    			if (DraralinUIPlugin.getDefault().
		    			   getPreferenceStore().getBoolean("delete.temp")) {
		    				logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"'");
		    				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
		    	        	MAEFileUtils.clearFiles(allTempFiles);
		    			}
		    			beforeCanceledException();
		    			
						throw new Exception("Canceled");
		    		}
		    		// An IOException captured by execThread is rethrown here, after the same
		    		// cleanup and with the status set to ERROR.
		    		if (execError[0]!=null) {
		    			MAEFileUtils.clearReaders(allTempReaders);
		    			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		    			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
		    				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
		    				MAEFileUtils.clearFiles(allTempFiles);
		    			}
		    			setStatus(Status.ERROR);
		    			throw execError[0];
		    		}
    			}
    	        {
    	        	// One list of column-spec creators for the single output table;
    	        	// redoDataTableSpec tells populateOutputDataTables whether to rebuild the
    	        	// spec.
    	        	boolean[] redoDataTableSpec=new boolean[1];
    	        	BufferedDataTable[] outputBT=new BufferedDataTable[1];
    	        	Vector[] dataColumnSpecCreators=new Vector[1];
    	        	for (int i=0; i<1; i++) {
    	        		dataColumnSpecCreators[i]=new Vector();
    	        	}
    	           
    	            DataColumnSpecCreator dcsc=null;
    	            int dcscPlace=-1;
    	            
    				HashSet<String> allProps=new HashSet();
    				boolean finishedProps=false;
    				try {
    					// The Exception thrown inside this try is caught by the handler below, so
    					// both a missing output file and any other failure here end in the full
    					// cleanup and the same "not found" message.
    					if (!new File(tmpDir+MAEFileUtils.separator+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"-out.mae").exists()) {
    						m_isComplete=false;
    						m_isCanceled=false;
    						m_isRunning=false;
    						m_isError=true;
    						m_status="Error";
    						JobHostManager.checkScriptsVariable(logger);
    						if (m_thread[0]!=null && m_thread[0].isAlive()) m_thread[0].join();
    						notifyViews(this);
    						MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    						throw new Exception("Output file '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"-out.mae"+"' not found");
    					}
    				} catch (Exception ex) {
    					JobHostManager.checkScriptsVariable(logger);
    					m_isComplete=false;
    					m_isCanceled=false;
    					m_isRunning=false;
    					m_isError=true;
    					m_status="Error";
    					if (m_thread[0]!=null && m_thread[0].isAlive()) m_thread[0].join();
    					notifyViews(this);
    					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
    					MAEFileUtils.clearReaders(allTempReaders);
    					MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
    					if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
    						MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
    						MAEFileUtils.clearFiles(allTempFiles);
    					}
    					throw new Exception("Output file '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"-out.mae"+"' not found");
    				}
    				{
    	                redoDataTableSpec[0]=true;
    					// The single output column is "CT" of MaestroCell type. dcscPlace records
    					// its position so the creator can be fetched again to attach ct_fields
    					// once every CT has been read.
    					dcsc=new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
    		           	DataColumnSpecCreator dcscForPlace=dcsc;
    		           	dcscPlace=dataColumnSpecCreators[0].size();
    		           	dataColumnSpecCreators[0].add(dcsc);
    				}
    	    		
    		        // prepare the data container for the (single) output data table
    	    		BufferedDataContainer[] bdc=new BufferedDataContainer[1];
    			    DataColumnSpec[][] allColumnSpecs=new DataColumnSpec[1][];
    			    // Creates the data container and column-spec array from the creators collected
    			    // so far.
    			    MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

    	            int rowID=0;
    	            int colID=0;
    	        	long prevTimeOutput=System.currentTimeMillis();
					logger.info("Preparing output");
					BufferedReader reader=null;
					File outFile=null;
	    		try {
					// The reader is registered in allTempReaders so every later exit path closes
					// it.
					reader=new BufferedReader(new FileReader(outFile=new File(tmpDir+MAEFileUtils.separator+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"-out.mae")));
	    			allTempReaders.add(reader);
	    		} catch (Exception ex) {
	    			// If the file cannot be opened, the view thread is allowed to finish and the
	    			// views are logged before the exception propagates.
	    			if (m_thread[0]!=null && m_thread[0].isAlive()) {
	    				m_thread[0].join();
	    			}
	    			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	    			exec.setProgress(1.0, "Error parsing input");
	    			throw ex;
	    		}

	    		// Supplies the parsed CT records of the output file one at a time; each one
	    		// becomes a row below.
	    		Iterator allCts=MAEFileUtils.parseBufferReaderForCTsIterator(exec, reader, outFile, true, true, 1, 100000);
	    		boolean continueToNextRow=true;
				boolean anyOutput=false;
	    		rowID=0;
	            colID=0;
	            // Output row keys are generated as Row0, Row1 and so on, not copied from the input
	            // rows.
	            RowIterator rowIterator=null;
	            HashSet<String> allRowKeys=new HashSet();
	    		if (inData.length>0){
	    			rowIterator=inData[0].iterator();
	    		}
	    		
	    		while (continueToNextRow) {
					hasErrorsForLine[0]=false;
					DataRow keyDataRow=null;

    				if (rowIterator!=null && rowIterator.hasNext()) keyDataRow=rowIterator.next();
					
    				RowKey rk=null;
					// If "Row"+rowID is already taken, rowID is raised until a free key is found;
					// for example, with Row3 taken and rowID 3, the key becomes Row4.
					if (allRowKeys.contains((rk=new RowKey("Row"+rowID)).toString())) while (allRowKeys.contains((rk=new RowKey("Row"+rowID)).toString())) rowID++;
					allRowKeys.add(rk.toString());
					Vector allDataCells=new Vector();
					// Each CT adds its property names to allProps and becomes a single cell. When
					// the iterator is empty, the loop ends after this pass.
					if (allCts.hasNext()) {
						Object cellStr=allCts.next();
						MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps, m_exec, logger, tmpDirF, allTempFiles);
						allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
					}
					else {
						continueToNextRow=false;
						// Runs once, after the last CT. The tab-joined property names plus "#
						// atoms" and "# bonds" are stored as ct_fields on the CT column;
						// properties {a, b} give "a\tb\t# atoms\t# bonds\t", with a and b in
						// HashSet order.
						if (!finishedProps) {
							// store all collected CT properties on the output column
							Hashtable<String, String> outProps=new Hashtable<String, String>();
							try {
								String ctFieldsString="";
								for (Iterator it=allProps.iterator(); it.hasNext();) {
									ctFieldsString+=it.next()+"\t";
								}
								ctFieldsString+="# atoms\t";
								ctFieldsString+="# bonds\t";
								outProps.put("ct_fields", ctFieldsString);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							dcsc=(DataColumnSpecCreator)dataColumnSpecCreators[0].get(dcscPlace);
							DataColumnProperties dcp=dcsc.createSpec().getProperties();
							// cloneAndOverwrite keeps the column's existing properties and
							// replaces only ct_fields; redoDataTableSpec makes the final table use
							// the updated spec.
							dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
							redoDataTableSpec[0]=true;
							finishedProps=true;
						}
					}
					// Checked once per output row so a cancel during parsing stops promptly and
					// still cleans up.
					boolean isCan=false;
	    			try {
	    				// check if the execution monitor was canceled
	                	exec.checkCanceled();
	                 } catch (CanceledExecutionException cee) {
	    				isCan=true;
	    			}
	    	        if (isCan) {
	    					MAEFileUtils.clearReaders(allTempReaders);
	    					MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
	    					if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
	    						MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
	    						MAEFileUtils.clearFiles(allTempFiles);
	    					}
	    					m_isRunning=false;
	    					m_status="Canceled";
	    					m_isCanceled=true;
	    		            notifyViews(this);

	    					beforeCanceledException();
	    	    			throw new Exception("Canceled");
	    	        }
	
					// A row is added only when a CT was read in this pass; the last pass, which
					// only finalizes properties, adds nothing.
					if (continueToNextRow) {
						anyOutput=true;
			            DataCell[] dc=new DataCell[allDataCells.size()];
			            int q=0;
			            for (Enumeration en=allDataCells.elements(); en.hasMoreElements(); q++) {
			            	dc[q]=(DataCell)en.nextElement();
			            }
						DataRow row=new DefaultRow(rk, dc);
						// add row to output
						bdc[0].addRowToTable(row);
						rowID++;
						if (hasErrorsForLine[0]) hasErrors[0]=true;
						if (hasAllErrors[0]&&!hasErrorsForLine[0]) hasAllErrors[0]=false;
					}
				}
				
				// A script that produced an output file with no CT records is treated as a
				// failure.
				if (!anyOutput) {
					JobHostManager.checkScriptsVariable(logger);
					m_isComplete=false;
					m_isCanceled=false;
					m_isRunning=false;
					m_isError=true;
					m_status="Error";
					if (m_thread[0]!=null && m_thread[0].isAlive()) m_thread[0].join();
		    		notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
		    		MAEFileUtils.clearReaders(allTempReaders);
		    		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		    		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
		    			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
		    			MAEFileUtils.clearFiles(allTempFiles);
		    		}
		    		throw new Exception("Output files not found.");
				}

				logger.info("Finished preparing output: time "+((System.currentTimeMillis()-prevTimeOutput)/1000.0)+" seconds");
				// Closes the container into the output table, rebuilding the spec because
				// ct_fields was changed.
				MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
	    		
		    		// The success path runs the same cleanup as the error paths: readers, view
		    		// streams, and temp files when delete.temp is set.
		    		MAEFileUtils.clearReaders(allTempReaders);
					MAEFileUtils.closeAllViewInputStreams(viewFilesIS, 
							viewFilesIS2,
							addToViewFilesIS,
							addToViewFilesIS2,
							execISout, 
							execISerr);
                 if (DraralinUIPlugin.getDefault().
		    			   getPreferenceStore().getBoolean("delete.temp")) {
		    				logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"'");
		    				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
		    	        	MAEFileUtils.clearFiles(allTempFiles);
		    			}
            
            // Final status; m_exec is cleared so no reference to this run's context outlives it.
            exec.setProgress(1.0, "Finished");
    		m_isRunning=false;
    		m_status="Finished";
    		m_isComplete=true;
            notifyViews(this);
            m_exec=null;
            m_endOfExecutionTime=System.currentTimeMillis();
            
    		return outputBT;
    	        }
    	}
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

    	Vector<String> invalidSettingsStrings=new Vector<String>();
    	//AUTOMATICALLY FIXING BUG THAT WHEN A COLUMN IS DELETED THE AUTOMAPPING STILL REMEMBERS IT
    	if (inSpecs !=null && inSpecs[0] !=null && this.m_columnName!=null && inSpecs[0].getColumnSpec(this.m_columnName)==null) this.m_columnName=null;
    	
    	// With no usable column name, the first column whose type is compatible with MaestroValue
    	// is chosen.
    	if (this.m_columnName==null || this.m_columnName.trim().length()==0) {
    		for (int i=0; i<inSpecs[0].getNumColumns(); i++) {
    			DataType dt=inSpecs[0].getColumnSpec(i).getType();
    			if (dt.isCompatible(MaestroValue.class)) {
    				this.m_columnName=inSpecs[0].getColumnSpec(i).getName();
    				break; //automatically fixes columnName to the right thing, if left blank
    			}
    		}
    	}
		// The final column must exist and be MaestroValue-compatible; otherwise a message is
		// collected, and it is thrown after the output spec is built.
		if (this.m_columnName==null || this.m_columnName.trim().length()==0 ||
			inSpecs == null || inSpecs[0] == null || inSpecs[0].getColumnSpec(this.m_columnName)==null || !inSpecs[0].getColumnSpec(this.m_columnName).getType().isCompatible(MaestroValue.class)){
	         invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
		}
		

		Vector[] dataColumnSpecCreators=new Vector[1];
    	for (int i=0; i<1; i++) {
    		dataColumnSpecCreators[i]=new Vector();
    	}
        DataColumnSpecCreator dcsc=null;
		if(inSpecs.length !=0 ) {
			// The output ct_fields is predicted from the chosen input column's ct_fields, split on
			// tabs, merged with the fields the script adds.
			int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
			dataColumnSpecCreators[0].add(dcsc=new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
			Hashtable<String, String> props = new Hashtable<String, String>();

			// CT fields
			String oldProps="";
			if (oldColIdx >= 0) {
				oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties()
						.getProperty("ct_fields");
			}
			// A HashSet removes duplicate names, so a field already on the input appears once; the
			// resulting order is not fixed.
			HashSet<String> propSet = new HashSet<String>();
			
			if (oldProps!=null){
				StringTokenizer tokenizer = new StringTokenizer(
						oldProps, "\t");
				while (tokenizer.hasMoreTokens()) {
					propSet.add(tokenizer.nextToken());
				}
			}
			// add the new properties
			propSet.add("# atoms");
			propSet.add("# bonds");
			propSet.add("i_fragjoin_Join_Linkers");
			propSet.add("r_fragjoin_Join_Gscore");
			propSet.add("r_fragjoin_Join_Bond_Deviation");
			propSet.add("r_fragjoin_Join_Angle_Deviation");
			propSet.add("r_fragjoin_Join_Total_Score");
			

			
			// reset oldProps to contain all of the properties
			oldProps="";
			// Each field name is followed by a tab, matching the tab-separated format that execute
			// writes.
			for (Iterator it = propSet.iterator(); it.hasNext();) {
				if(it.hasNext()) {oldProps+=it.next()+"\t";}
				else {oldProps+=it.next();}
			}

			if (oldProps != null) {
				props.put("ct_fields", oldProps);
			}

			DataColumnProperties dcp = new DataColumnProperties(props);
			dcsc.setProperties(dcp);
		}
		else {
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
		}

		// Several messages are joined with " and " into one InvalidSettingsException.
		if (!invalidSettingsStrings.isEmpty()) {
	        String iS="";
			for (Enumeration en=invalidSettingsStrings.elements(); en.hasMoreElements();) {
				String invS=(String)en.nextElement();
	        	if (en.hasMoreElements()) iS+=invS+" and ";
	        	else iS+=invS;
			}
    		throw new InvalidSettingsException(iS);
    	}
    	
        // Builds the output spec from the single CT column creator.
        DataTableSpec[] dts=new DataTableSpec[1];
    	for (int i=0; i<1; i++) {
    		if (dataColumnSpecCreators[i].size()>0) {
		    	DataColumnSpec[] allDataColumnSpecsForTable=new DataColumnSpec[dataColumnSpecCreators[i].size()];
		    	int specIndex=0;
		    	for (Enumeration en=dataColumnSpecCreators[i].elements(); en.hasMoreElements(); specIndex++) {
		    		dcsc=(DataColumnSpecCreator)en.nextElement();
		    		allDataColumnSpecsForTable[specIndex]=dcsc.createSpec();
		    	}
		    	dts[i]=new DataTableSpec(allDataColumnSpecsForTable);
    		}
    	}
        return dts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Numeric settings are saved as the strings the user entered; loading checks them again
        // through numericSetting.
        settings.addString(CFG_COLUMN_NAME, m_columnName);
        settings.addString(CFG_SAVE_NUM, m_saveNum);
        settings.addString(CFG_ANGLE_THRESHOLD, m_angleThreshold);
        settings.addString(CFG_DISTANCE_TRHESHOLD, m_distanceThreshold);
        settings.addString(CFG_CENTER_THRESHOLD, m_centerThreshold);
        settings.addString(CFG_NUM_ITERATIONS, m_numIterations);
		// The bundle version is stored so loading can log when a node was saved by another
		// version.
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
		
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// A missing version key is ignored and only changes which message is logged.
    	String loadedVersionString="";
    	try {
    		loadedVersionString=settings.getString("draralin_plugin_version");
    	} catch (Exception ex) {
    		
    	}
    	try {
        	String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
    		if (loadedVersionString==null || loadedVersionString.toString().trim().length()==0) {
    	    		logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
    		}
    		else {
    			if (!currentVersionString.equals(loadedVersionString)) logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
    		}
    	} catch (Exception ex) {
    		
    	}
        try {
        	// A missing column name leaves the current value unchanged.
        	this.m_columnName = settings.getString(CFG_COLUMN_NAME);
        } catch (Exception ex) {
        	
        }
        // Each numeric setting must be present and parse as a double, or loading fails; the stored
        // value is the trimmed text.
        this.m_saveNum = numericSetting(settings, CFG_SAVE_NUM);
        this.m_angleThreshold = numericSetting(settings, CFG_ANGLE_THRESHOLD);
        this.m_distanceThreshold = numericSetting(settings, CFG_DISTANCE_TRHESHOLD);
        this.m_centerThreshold = numericSetting(settings, CFG_CENTER_THRESHOLD);
        this.m_numIterations = numericSetting(settings, CFG_NUM_ITERATIONS);
        try {
	        // View text and status flags are restored in order; if a key is missing, the values
	        // already read stay and the rest keep their current values.
	        for (int i=0; i<1; i++) {
	        	viewText[i]=settings.getString("view_"+i);
	        	beforeViewText[i]=settings.getString("bview_"+i);
	        	afterViewText[i]=settings.getString("aview_"+i);
	        	viewTextIsHTML[i]=settings.getBoolean("hview_"+i);
	        }
	        m_status=settings.getString("status_setting");
	    	m_isRunning=settings.getBoolean("isrunning_setting");
	    	m_isCanceled=settings.getBoolean("iscanceled_setting");
	    	m_isComplete=settings.getBoolean("iscomplete_setting");
	    	m_isError=settings.getBoolean("iserror_setting");
        } catch (InvalidSettingsException ise) {
        	
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// Only the numeric settings can reject the settings here; the version and column name are
    	// read but never cause an error.
    	String loadedVersionString="";
    	try {
    		loadedVersionString=settings.getString("draralin_plugin_version");
    	} catch (Exception ex) {
    		
    	}
    	try {
        	String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
    		if (loadedVersionString==null || loadedVersionString.toString().trim().length()==0) {
    	    		logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
    		}
    		else {
    			if (!currentVersionString.equals(loadedVersionString)) logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
    		}
    	} catch (Exception ex) {
    		
    	}
        try {
        	settings.getString(CFG_COLUMN_NAME);
        } catch (Exception ex) {
        	
        }
        
        numericSetting(settings, CFG_SAVE_NUM);
        numericSetting(settings, CFG_ANGLE_THRESHOLD);
        numericSetting(settings, CFG_DISTANCE_TRHESHOLD);
        numericSetting(settings, CFG_CENTER_THRESHOLD);
        numericSetting(settings, CFG_NUM_ITERATIONS);
    }

    /**
     * getString throws InvalidSettingsException for a missing key. A stored null is rejected with
     * a clearer message.
     */
    private static String numericSetting(final NodeSettingsRO settings, final String key)
            throws InvalidSettingsException {
        String value = settings.getString(key);
        if (value == null) {
            throw new InvalidSettingsException("Setting '" + key + "' is missing");
        }
        String trimmed = value.trim();
        try {
            // The parse is only a check: " 0.5 " returns "0.5", "1e2" passes and is returned as
            // "1e2", and "abc" is rejected.
            Double.parseDouble(trimmed);
        } catch (NumberFormatException nfe) {
            throw new InvalidSettingsException("Setting '" + key + "' must be a number, got '" + value + "'");
        }
        return trimmed;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // Reads internalData.xml only if it exists, so a node with no saved internals keeps its
        // current state.
        try {
        	File f=new File(nodeInternDir, "internalData.xml");
    		if (f.exists()) {
	        	FileInputStream fis=new FileInputStream(f);
	        	NodeSettingsRO config=NodeSettings.loadFromXML(fis);
	        	fis.close();
	        	m_status=config.getString("status_setting");
	        	m_isRunning=config.getBoolean("isrunning_setting");
	        	m_isCanceled=config.getBoolean("iscanceled_setting");
	        	m_isComplete=config.getBoolean("iscomplete_setting");
	        	m_isError=config.getBoolean("iserror_setting");
	        	for (int viewNum=0; viewNum<1; viewNum++) {
	        		Config subConfig=config.getConfig("view_"+viewNum);
	        		viewText[viewNum]=subConfig.getString("view");
			        beforeViewText[viewNum]=subConfig.getString("bview");
			        afterViewText[viewNum]=subConfig.getString("aview");
	        		viewTextIsHTML[viewNum]=subConfig.getBoolean("hview");
	        	}
        	}
        } catch (InvalidSettingsException ise) {
            // The settings error is wrapped in an IOException, with the original kept as its
            // cause, to fit this method's signature.
            IOException ioe = new IOException(ise.getMessage());
            ioe.initCause(ise);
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
        // Writes the same keys that loadInternals reads, with one sub-config per view.
        Config config=new NodeSettings("FragmentJoin_internal");
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);
        for (int viewNum=0; viewNum<1; viewNum++) {
        	Config subConfig=config.addConfig("view_"+viewNum);
        	if (this.viewText[viewNum]!=null) {
				// Form-feed characters are stripped from the view text, and the stripped text is
				// also stored back into the field.
				viewText[viewNum]=this.viewText[viewNum].replaceAll(""+'\f', "");
	        	subConfig.addString("view", viewText[viewNum]);
        	}
        	else {
        		subConfig.addString("view", "");
        	}
        	subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
        	if (this.beforeViewText[viewNum]!=null) {
	        	subConfig.addString("bview", beforeViewText[viewNum]);
        	}
        	else {
        		// Null texts are saved as empty strings so loadInternals always finds every key.
        		subConfig.addString("bview","");
        	}
        	if (this.afterViewText[viewNum]!=null) {
	        	subConfig.addString("aview", afterViewText[viewNum]);
        	}
        	else {
        		subConfig.addString("aview","");
        	}
        }
        Config settings=config;
        File f=new File(nodeInternDir, "internalData.xml");
        // Saved under the same file name that loadInternals looks for.
        FileOutputStream fos=new FileOutputStream(f);
        config.saveToXML(fos);
    }
}
