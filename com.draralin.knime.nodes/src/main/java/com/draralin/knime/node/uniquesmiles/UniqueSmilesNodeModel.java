/*
 * Runs an external unique-SMILES utility over one structure column of the input table and returns
 * two tables. The first holds the structures the utility writes to its main output file, matched
 * back to their input rows; the second holds the structures it writes to a duplicates file.
 * configure derives both column layouts from the settings, and execute rebuilds the same layouts
 * at run time. execute writes the chosen column to a temporary file, runs the utility on one
 * thread while a second thread feeds the views, then parses both result files row by row and adds
 * a SMILES cell read from a structure property. The per-view and per-process arrays and the
 * inherited status flags are shared by execute, its threads, the helper calls and the views.
 */
package com.draralin.knime.node.uniquesmiles;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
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
import java.util.Vector;

import org.knime.chem.types.SmilesCell;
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

/**
 * The constructor sets up one input port and two output ports. The per-view and per-process state
 * is kept in arrays indexed by view or executable number, because the shared helper methods in
 * MAEFileUtils take these arrays as parameters. Here only index 0 exists, and the add-to-view
 * arrays are empty.
 */
public class UniqueSmilesNodeModel extends SchroNodeModel {

	/**
	 * Set to this instance at the end of the constructor; execute and configure read m_columnName
	 * through it, and the view-updating thread passes it to the helper so that helper can reach
	 * the node model.
	 */
	UniqueSmilesNodeModel thisObj=null;
	
	/**
	 * Formats the current time with the pattern HH:mm:ss MM.dd.yyyy. If building or applying that
	 * formatter throws, it falls back to the locale's short-date, long-time format. It is only
	 * used to stamp the log line written when the command starts.
	 */
	static String getDateString()
	{
		try	
		{
	        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
	        return sdf.format(Calendar.getInstance().getTime());
		}
		catch (Exception ex)
		{
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}
	

	
	 /**
	  * execThread stores the started process at index 0, so clearProc, reloadProc and the view
	  * helpers can reach it while it is still running.
	  */
	 Process[] procs;

	
	 /**
	  * This flag and the next two choose how the command is wrapped on Windows. All three are
	  * false after construction, so the final branch in execThread, which wraps the command in
	  * run.bat, is the one taken.
	  */
	 boolean[] useWinRun;
	 boolean[] useWinSh;
	 boolean[] useWinNothing;
	 /**
	  * True for executable 0 in the constructor, so the helpers treat its single view as one that
	  * reads from the process stream.
	  */
	 boolean[] executableHasViewThatReadsFromStream;

	 /**
	  * These index arrays tell the view helpers which executable and which stream feed each view.
	  * execute sets them for view 0 just before the threads start.
	  */
	 int[] viewStreamFromExec;
	 int[] addToViewStreamFromExec;
	 int[] viewStream;
	 int[] addToViewStream;
	 int[] addToViewStreamViewNumber;

	 /**
	  * viewIsStream[0] is set true in execute before the threads start, so view 0 is fed from a
	  * stream rather than from viewFiles.
	  */
	 boolean[] viewIsStream;
	 boolean[] addToViewIsStream;

	 File[] viewFiles;
	 File[] addToViewFiles;

	/**
	 * Hands every view and stream array to the shared helper for process procNum. The views are
	 * refreshed only when the helper returns true, so a call that changes nothing causes no
	 * redraw.
	 */
	public void clearProc(int procNum)
	{
		boolean needToUpdate=MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
		if (needToUpdate)
			notifyViews(this);
	}
	/**
	 * Passes the same arrays plus procs and the before/after texts to the shared reload helper;
	 * unlike clearProc, this method does not notify the views itself.
	 */
	public void reloadProc(int procNum)
	{
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}
	
	

	static String nodeName="UniqueSmiles";

	//start parameters
	
	static String CFG_COLUMN_NAME="column_name";
	/**
	 * The structure column the utility runs on. configure replaces an empty name, or one missing
	 * from the input spec, with the first MaestroValue-compatible column.
	 */
	String m_columnName;
	
	/**
	 * Holds only the file name of the temporary input file, not its path. The part before its last
	 * dot is the base for both result file names and for the delete.temp cleanup.
	 */
	String m_fn_columnName;

	
	static String CFG_OUTPUT_INCLUDE="output_include";
	/**
	 * The three output modes. Include appends the new structure column after all input columns,
	 * update puts it in place of the selected column, and the third keeps only the structure and
	 * SMILES columns. When all three are false, execute and configure both switch update on.
	 */
	boolean m_outputInclude;
	static String CFG_OUTPUT_UPDATE="output_update";
	boolean m_outputUpdate;
	static String CFG_OUTPUT_NOTHING="output_nothing";
	boolean m_outputJustOutput;
	
	static String CFG_MATCH_INPUT="match_input";
	/**
	 * Saved and loaded with the settings; m_notMatchInput starts as its negation in the
	 * constructor.
	 */
	boolean m_matchInput;

	static String CFG_NOT_MATCH_INPUT="not_match_input";
	boolean m_notMatchInput;
	
	static String CFG_INCLUDE_INPUT="include_input";
	boolean m_includeInput;
	static String CFG_REPLACE_COLUMN="replace_column";
	boolean m_replaceColumn;
	static String CFG_NOT_REPLACE_COLUMN="not_replace_column";
	boolean m_notReplaceColumn;
	
	static String CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN="include_input_not_replace_column";
	boolean m_includeInputNotReplaceColumn;

	static String CFG_RETAIN_DUPLICATES="retain_duplicates";
	/**
	 * Chooses the dupes flag on the command line: true sends -dupes=ignore and false sends
	 * -dupes=save.
	 */
	boolean m_retainDuplicates;
	
	static String CFG_STEREO="stereo";
	/**
	 * Passed unchanged as -stereo=<value>. The value "none" also switches the SMILES property read
	 * from the results to s_canvas_Unique_SMILES instead of s_canvas_Unique_SMILES_Stereo.
	 */
	String m_stereo;
	
	//logger for node
	public static NodeLogger logger = NodeLogger.getLogger(UniqueSmilesNodeModel.class);
//end parameter     

	//start state of the executables/views/etc

	public boolean[] viewShouldLogOnError;
	/**
	 * These view arrays hold the text shown in each view, plus text placed before and after it.
	 * They are cleared at the start of execute, stored by saveInternals and restored by
	 * loadInternals.
	 */
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;
 
	/**
	 * Stamped with the current time in milliseconds only when execute reaches its successful end.
	 */
	public long m_endOfExecutionTime=0;

	/**
	 * Streams opened by the view helpers; execute and releaseTempResources close them all through
	 * closeAllViewInputStreams.
	 */
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;

	public InputStream[] execISout;
	public InputStream[] execISerr;

 
	/**
	 * Holds the view-updating thread while execute runs. It is reset to null after it has been
	 * joined, and the error paths join it only while it is still alive.
	 */
	Thread[] m_thread;
	
	/**
	 * execThread stores the finished process here. execute sets it to null just before the view
	 * thread starts and again after both threads have been joined.
	 */
	public Process[] m_procArr;
	
	//end state of the executables/views/etc

    /**
     * Constructor for the node model.
     */
    protected UniqueSmilesNodeModel() {
        // One input table comes in. Two tables go out: output 0 holds the structures from the main
        // result file, and output 1 holds those from the duplicates file.
        super(1, 2);
        
		procs=new Process[1];
		useWinRun=new boolean[1];
		useWinRun[0]=false;
		useWinSh=new boolean[1];
		useWinSh[0]=false;
		useWinNothing=new boolean[1];
		useWinNothing[0]=false;
		executableHasViewThatReadsFromStream=new boolean[1];
		// Makes the single view read from executable 0's stream, which matches the stream setup
		// that execute applies before starting the threads.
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
		
		

		// An empty column name makes configure fall back to the first compatible structure column.
		m_columnName="";
		m_fn_columnName="";
		
		m_outputInclude=false;
		m_outputUpdate=true;
		m_outputJustOutput=false;
		
		m_matchInput=true;
		m_notMatchInput=!m_matchInput;
		
		m_includeInput=true;

		m_replaceColumn=true;
		m_notReplaceColumn=false;
		
		m_includeInputNotReplaceColumn=false;
		// With this default the command line carries -dupes=ignore.
		m_retainDuplicates=true;
		
		// Default stereo mode; any value other than "none" reads the Stereo variant of the SMILES
		// property.
		m_stereo="3d";

		
		viewShouldLogOnError = new boolean[1];

		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
	 
		m_endOfExecutionTime=0; 
		
		// Fills every view slot with empty text so that saveInternals never starts from null view
		// strings.
		for (int i=0; i<1; i++)
		{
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
		
		m_thread=new Thread[1];
		m_thread[0]=null;
		
		m_procArr=new Process[1];
		m_procArr[0]=null;
		
		thisObj=this;
    }

    @Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
    	
    	// One map per input table; it is handed to the input-file writer together with the column
    	// name.
    	HashMap[] smilesColToMolCol=new HashMap[1];
    	for (int hmi=0; hmi<1; hmi++)
    		smilesColToMolCol[hmi]=new HashMap();
    	
		String newline=MAEFileUtils.newline;
		// allJobIdsToWaitFor is inherited; emptying it at the start leaves only this run's entries
		// in it.
		allJobIdsToWaitFor.removeAllElements();
		// Every temp file and reader opened during the run is added to one of these vectors, so
		// cleanup can remove them together on cancel, on error or at the end.
		Vector<File> allTempFiles=new Vector<File>();
		Vector<Reader> allTempReaders=new Vector<Reader>();

		// This check runs before anything is written, so a failed licence check leaves no temp
		// files behind.
		if (!DraralinUIPlugin.getHasLicense())
		{
			throw new Exception ("License is not correctly set");
		}
		
		// The temp directory comes from the plugin preference "temp.dir". It must already exist
		// and be a directory, because the input, output and script files are all created in it.
		String tmpDirPath=DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirFile=new File(tmpDirPath);
		if ((!tmpDirFile.exists())||(!tmpDirFile.isDirectory()))
		{
			throw new Exception ("Temporary Directory '"+tmpDirPath+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		
		// Clears the view text from the previous run before anything can be appended to it.
		for (int i=0; i<1; i++)
		{
			beforeViewText[i]="";
			viewText[i]="";
			afterViewText[i]="";
			viewTextIsHTML[i]=false;
		}
		
		// DRARALIN locates the utility. The error status is set and views are notified before
		// the exception is thrown.
		String draralinVarRaw=MAEFileUtils.getenv("DRARALIN");
		if (draralinVarRaw==null)
		{
			FileNotFoundException e=new FileNotFoundException("DRARALIN variable not set");
			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning=false;
			m_isError=true;
			m_status="Error";
			notifyViews(this);
			throw e;
		}

		// The utility path is this root plus "utilities" plus the separator plus "uniquesmiles ",
		// so the environment variable must point at the installation root.
		String draralinVar=draralinVarRaw+MAEFileUtils.separator;
		
		// With zero input rows, neither result file needs to exist and neither parsing loop runs.
		// Both output tables stay empty, and the node finishes with the warning "No output found".
		boolean m_emptyTable=false;
		if (inData[0].getRowCount()==0)
			m_emptyTable=true;
		
		// fall back to replacing the input column when no output option is set
		if ((!m_outputInclude)&&(!m_outputUpdate)&&(!m_outputJustOutput))
			m_outputUpdate=true;

		// From here on, these locals decide the first table's layout. This local m_replaceColumn,
		// not the field of the same name, carries the update setting.
		boolean m_onlyIncludeInput=m_outputInclude;
		boolean m_replaceColumn=m_outputUpdate;
		int firstInputPlace=-1;
		int secondInputPlace=-1;
		// Name given to the new structure column in the first table; an input column already named
		// CT is renamed CT_input so the names do not clash.
		String m_outColName="CT";
		String tmpDirStr=tmpDirPath;
		File tmpDir=tmpDirFile;

		// m_exec is inherited; it stays set for the run so helpers can report progress, and it is
		// cleared to null just before a successful return.
		m_exec=exec;

		final String[] cmdlines=new String[1];
		// Index 0 tracks the first output and index 1 the duplicates output. hasAllErrors starts
		// true and turns false at the first row added without an error.
		boolean[] hasErrors=new boolean[2];
		boolean[] hasAllErrors=new boolean[2];
		boolean[] hasErrorsForLine=new boolean[2];
		for (int i=0; i<2; i++)
		{
			hasErrors[i]=false;
			hasAllErrors[i]=true;
			hasErrorsForLine[i]=false;
		}
		for (int i=0; i<1; i++)
		{
			procs[i]=null;
		}
		for (int i=0; i<1; i++)
		{
			viewStreamFromExec[i]=0;
			viewStream[i]=0;
			viewIsStream[i]=false;
			viewFiles[i]=null;
		}
		for (int i=0; i<0; i++)
		{
			addToViewStreamFromExec[i]=0;
			addToViewStream[i]=0;
			addToViewStreamViewNumber[i]=0;
			addToViewFiles[i]=null;
			addToViewIsStream[i]=false;
		}

		String cmdExecNode="uniquesmiles ";
		cmdlines[0]=draralinVar+"utilities"+MAEFileUtils.separator+cmdExecNode;
		
		// If the selected column is not found, column 0 is written to the input file instead.
		int inputColumnIndex=inData[0].getDataTableSpec().findColumnIndex( thisObj.m_columnName );
		if (inputColumnIndex<0)
			inputColumnIndex=0;
		int inputColumnIndexCopy=inputColumnIndex;

		// write the selected column to a Maestro input file
		File inputFile=null;
		// createTempFile gives a unique name with the prefix UniqueSmiles_in_ and the extension
		// .mae. deleteOnExit removes the file when the JVM exits, and the vector entry lets
		// cleanup remove it earlier when delete.temp is on.
		inputFile=File.createTempFile("UniqueSmiles_in_", ".mae", tmpDir);
		inputFile.deleteOnExit();
		allTempFiles.add(inputFile);
		// The command line refers to the input and output files by bare name. The process is
		// started with tmpDir passed as its directory, so those names resolve inside the temp
		// directory.
		m_fn_columnName=(inputFile==null)?"":inputFile.getName();
		long prevTimePrepare=System.currentTimeMillis();
		HashMap<String, String> keyToTitle=null;
		logger.info("Preparing input file '"+inputFile.getAbsolutePath()+"'");
		// The writer fills this map. Later lookups use the titles read back from the result files
		// and the input row keys as keys, and the stored value replaces the title in the output.
		keyToTitle=new HashMap<String, String>();
		MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0], inputColumnIndex, keyToTitle, true, m_exec, smilesColToMolCol[0], m_columnName);
		logger.info("Finished preparing file time "+((System.currentTimeMillis()-prevTimePrepare)/1000.0)+" seconds");

		cmdlines[0]=cmdlines[0]+" -stereo="+m_stereo;
		// m_retainDuplicates true becomes -dupes=ignore, and false becomes -dupes=save.
		if (m_retainDuplicates)
			cmdlines[0]=cmdlines[0]+" -dupes=ignore ";
		else
			cmdlines[0]=cmdlines[0]+" -dupes=save ";
		cmdlines[0]=cmdlines[0]+"  "+m_fn_columnName;
		// Complete command for the defaults: <DRARALIN>/utilities/uniquesmiles  -stereo=3d
		// -dupes=ignore   UniqueSmiles_in_1.mae  UniqueSmiles_in_1-out.mae
		cmdlines[0]=cmdlines[0]+"  "+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"-out.mae";
		BufferedDataTable[] finData=inData;

		// runs the utility; a second thread updates the views while it runs
		final Exception[] execError=new Exception[1];
		Thread execThread=new Thread(){

			// An IO failure or an interrupt is printed and kept for execute to rethrow.
			public void run()
			{
				
				String[] execArgs=null;
            	
				try
				{
	    			Process proc=null;
	            	
	            	int m_rowNumber=1;
	            	
	            	// Start time used for the "Completed time" log line, which reports seconds as
	            	// a double.
	            	long prevTimeRun=System.currentTimeMillis();

		        	logger.info(getDateString()+": Running cmdline[0]='="+cmdlines[0]+"'");
		        	
	        		execArgs=new String[1];
	        		execArgs[0]=cmdlines[0];
	        		
	        		// On Windows the command is rewritten according to the three flags. Outside
	        		// Windows it is run exactly as built.
	        		if (MAEFileUtils.isWindows)
	        		{
		            	if (useWinRun[0])
		            	{
		            		// Keeps only the text after the first "run ", so for example "x run
		            		// tool a b" becomes "tool a b" before it is wrapped in winrun.bat.
		            		if (execArgs[execArgs.length-1].indexOf("run ")>=0)
		            		{
	            				execArgs[execArgs.length-1]=execArgs[execArgs.length-1].substring(execArgs[execArgs.length-1].indexOf("run ")+4);
		            		}
		            		MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
		            		MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
	            			// The command is replaced by a single string. It names winrun.bat,
	            			// quoted in single quotes, inside the directory given by
	            			// DRARALIN_KNIME_SCRIPTS, followed by the command.
	            			execArgs=new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat"+"' "+execArgs[execArgs.length-1]};
		            	}
		            	else if (useWinNothing[0])
		            	{
							execArgs[execArgs.length-1]=execArgs[execArgs.length-1];
							execArgs=new String[]{execArgs[execArgs.length-1]};
		            	}
		            	else if (useWinSh[0])
		            	{
    						// Writes the converted command into a temporary .sh file. The process
    						// then becomes sh with that file's quoted absolute path.
    						File inFile=File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
    						allTempFiles.add(inFile);
    						FileWriter fw=new FileWriter(inFile);
    						fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length-1]));
    						fw.close();
    						execArgs[execArgs.length-1]="sh \""+inFile.getAbsolutePath()+"\"";
		            	}
		            	else
		            	{
		            		// This is the branch taken with the constructor's flags. The command
		            		// text is passed through convertFileName and then wrapped in run.bat
		            		// from the DRARALIN_KNIME_SCRIPTS directory.
		            		execArgs[execArgs.length-1]=MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
		            		MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
			            	execArgs=new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat"+"' "+execArgs[execArgs.length-1]};
		            	}
		            	logger.info("WINDOWS: '"+execArgs[execArgs.length-1]+"'");
	        		}
	            	
	            	// A single string goes through the MAEFileUtils.exec helper. An array with
	            	// more than one element goes to Runtime.exec. Both are given tmpDir as the
	            	// directory.
	            	if (execArgs.length==1)
	            	{
	            		String cmdline=execArgs[0];
	            		proc=MAEFileUtils.exec(cmdline, null, tmpDir);
						procs[0]=proc;
	            		// Blocks this thread until the process ends, while the view thread keeps
	            		// reading its output.
	            		proc.waitFor();

						// When the run was cancelled, the thread returns without recording the
						// process or an error. execute then takes its cancel path because
						// m_isCanceled is set.
						if (m_isCanceled)
						{
							return;
						}
						logger.info("Completed time "+(((double)System.currentTimeMillis()-prevTimeRun)/1000)+" seconds");
						
						// The process is recorded only after it has finished, so the view helper
						// sees a non-null entry only once the utility is done.
						m_procArr[0]=proc;
	            	}
	            	else
	            	{
	            		proc=Runtime.getRuntime().exec(execArgs, null, tmpDir);
						procs[0]=proc;
	            		proc.waitFor();
	                	
						if (m_isCanceled)
							return;

						logger.info("Completed time "+(((double)System.currentTimeMillis()-prevTimeRun)/1000)+" seconds");
	                	
						m_procArr[0]=proc;
	            	}
				}
				catch (IOException ioe)
				{
					// The exception is stored instead of rethrown because a thread's run method
					// cannot throw checked exceptions; execute rethrows it after both threads have
					// been joined.
					ioe.printStackTrace();
					execError[0]=ioe;
				}
				catch (InterruptedException ie)
				{
					ie.printStackTrace();
					execError[0]=ie;
				}
			}
		};
		
		// Marks view 0 as fed from a stream of executable 0 before the view thread reads these
		// arrays.
		viewIsStream[0]=true;
		viewStream[0]=2;
		viewStreamFromExec[0]=0;

		for (int i=0; i<1; i++)
		{
			viewText[i]="";
		}
			// Clears every view file stream, so the view thread opens them afresh for this run.
			for (int i=0; i<1; i++)
			{
				viewFilesIS[i]=null;
				viewFilesIS2[i]=null;
			}

			for (int i=0; i<0; i++)
			{
				addToViewFilesIS[i]=null;
				addToViewFilesIS2[i]=null;
			}
		
				// The status is set and the views are notified before the process starts, so the
				// views already show Running while it works.
				m_isComplete=false;
				m_isRunning=true;
				m_isCanceled=false;
				m_isError=false;
				
				m_status="Running...";
				notifyViews(this);
				
				execThread.start();

			// m_stopThread is inherited. It is reset before the view thread starts and is passed
			// to the helper together with m_thread.
			m_stopThread[0]=false;
			m_thread[0]=new Thread() {
				public void run()
				{
					// The helper is given execThread and the process arrays. It fills viewText and
					// the other view arrays while the utility runs.
					MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);
				}
			};
			
			m_procArr[0]=null;
			m_thread[0].start();
			
			// wait for the executable and for the view updates
			try
			{
				// Any Throwable from this join is ignored. Failures inside execThread reach
				// execute only through execError.
				execThread.join();
			}
			catch (Throwable tAll)
			{
				
			}
			
			// The view thread is joined after execThread, so no view text is still being written
			// when the result files are read.
			if (m_thread[0]!=null)
				m_thread[0].join();
			
			m_thread[0]=null;
			m_procArr[0]=null;
			
            // One last refresh after both threads have ended, so the views show everything the
            // process produced.
            MAEFileUtils.checkAndUpdateViews(thisObj, logger,
        			viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream,addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
			// Cancel path: readers and view streams are closed, and temp files are deleted when
			// delete.temp is set. beforeCanceledException runs last, just before the Canceled
			// exception is thrown.
			if (m_isCanceled)
			{
		    	MAEFileUtils.clearReaders(allTempReaders);

				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			
				if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
				{
					logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"'");
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);

					MAEFileUtils.clearFiles(allTempFiles);
				}
				beforeCanceledException();
				throw new Exception ("Canceled");
			}
			// A failure to start the process or an interrupted wait is rethrown as is, after
			// cleanup and after the status is set to ERROR.
			if (execError[0]!=null)
			{
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				setStatus(Status.ERROR);
				throw execError[0];
			}

			// the duplicates file is not always written, so make sure it exists
			new File(tmpDir+MAEFileUtils.separator+m_fn_columnName.substring(0, m_fn_columnName.lastIndexOf("."))+"-out-dupes.mae").createNewFile();

			// One flag per output table. A flag is set true once that table's column list is built
			// and is handed to the helper that creates the final tables.
			boolean[] redoDataTableSpec=new boolean[2];

		
		BufferedDataTable[] outputBT=new BufferedDataTable[2];

		// Column spec creators in column order: index 0 for the first table and index 1 for the
		// duplicates table.
		Vector[] dataColumnSpecCreators=new Vector[2];
		for (int idx=0; idx<2; idx++)
		{
			dataColumnSpecCreators[idx]=new Vector();
		}

		DataColumnSpecCreator dcsc=null;
		
		int dcscFirstPlace=-1;
		HashSet<String> allPropsFirst=new HashSet<String>();
		boolean finishedFirst=false;

		// Fails when the input had rows but -out.mae is missing. The exception thrown inside is
		// caught by the catch below, which repeats the status updates and throws the same message.
		// Any other exception from the check ends the same way.
		try
		{
		if (!(
				m_emptyTable
				||(new File(tmpDir+MAEFileUtils.separator+
						MAEFileUtils.substringUntilLast(
								m_fn_columnName, ".")+
						"-out.mae"
						)
				).exists()
			)
			)
		{
			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning=false;
			m_isError=true;
			m_status="Error";
			JobHostManager.checkScriptsVariable(logger);
			if ((m_thread[0]!=null)&&(m_thread[0].isAlive()))
			{
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception ("Output file '"+MAEFileUtils.substringUntilLast(
					m_fn_columnName, ".")+
					"-out.mae'"+" not found");
		}
		}
		catch (Exception ex)
		{
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning=false;
			m_isError=true;
			m_status="Error";
			if ((m_thread[0]!=null)&&(m_thread[0].isAlive()))
			{
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception ("Output file '"+MAEFileUtils.substringUntilLast(
					m_fn_columnName, ".")+
					"-out.mae'"+" not found");
		}
		
		// Before any rearranging, the first table holds only the new structure column at index 0,
		// which is what m_outputJustOutput keeps.
		redoDataTableSpec[0]=true;

		dcsc=new DataColumnSpecCreator(m_outColName, DataType.getType(MaestroCell.class));

		DataColumnSpecCreator dcscFirst=dcsc;
		dcscFirstPlace=dataColumnSpecCreators[0].size();
		dataColumnSpecCreators[0].add(dcsc);
		// Example with input columns ID, Mol, CT and Mol selected. Update mode gives ID, CT (new),
		// CT_input, SMILES, with dcscFirstPlace = 1. Include mode gives ID, Mol, CT_input, CT
		// (new), SMILES, with dcscFirstPlace = 3.
		if (m_onlyIncludeInput||m_replaceColumn)
		{
			DataColumnSpecCreator dcscTmp=(DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
			
			int colPlaceTmp=-1;
			if(m_columnName != null){
				colPlaceTmp= inData[0].getDataTableSpec().findColumnIndex( m_columnName );
			}
			
			String oldColumnName="";
			DataColumnSpecCreator tmpDCSP=null;
			for (int inDataVal=0; inDataVal<inData[0].getDataTableSpec().getNumColumns(); inDataVal++)
			{
				oldColumnName=inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();
				if ((!m_onlyIncludeInput)&&(colPlaceTmp==inDataVal))
				{
					dataColumnSpecCreators[0].add(dcscTmp);
				}
				else
				{
					dataColumnSpecCreators[0].add(tmpDCSP=new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(inDataVal)));
					if (oldColumnName.equals("CT"))
					{
						tmpDCSP.setName(oldColumnName+"_input");
					}
				}
			}
			
			if ((m_onlyIncludeInput))
			{
				colPlaceTmp=dataColumnSpecCreators[0].size();
				dataColumnSpecCreators[0].add(dcscTmp);
			}
			dcscFirstPlace=colPlaceTmp;
			firstInputPlace=colPlaceTmp;
			secondInputPlace=colPlaceTmp;
		}
		
		// The property read from each result structure to fill the SMILES column; stereo "none"
		// switches to the name without the Stereo suffix.
		String extractedPropertyName="s_canvas_Unique_SMILES_Stereo";
		
		if (m_stereo.equals("none"))
		{
			extractedPropertyName="s_canvas_Unique_SMILES";
		}
		
		String m_extractedPropertyName=extractedPropertyName;
		
		dataColumnSpecCreators[0].add(new DataColumnSpecCreator(m_extractedPropertyName, DataType.getType(SmilesCell.class)));

		// Walks the input rows forward to find the row matching each result structure. Because it
		// never rewinds, structures must appear in input row order to be matched.
		RowIterator rowIteratorInput=inData[0].iterator();
		String currentUIDInput=null;
		String currentRowIDInput=null;
		DataRow currentDataRowInput=null;

		int dcscSecondPlace=-1;
		HashSet<String> allPropsSecond=new HashSet<String>();
		boolean finishedSecond=false;

		try
		{
		if (!(
				m_emptyTable
				||(new File(tmpDir+MAEFileUtils.separator+
						MAEFileUtils.substringUntilLast(
								m_fn_columnName, ".")+
						"-out-dupes.mae"
						)
				).exists()
			)
			)
		{
			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning=false;
			m_isError=true;
			m_status="Error";
			JobHostManager.checkScriptsVariable(logger);
			if ((m_thread[0]!=null)&&(m_thread[0].isAlive()))
			{
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception ("Output file '"+MAEFileUtils.substringUntilLast(
					m_fn_columnName, ".")+
					"-out-dupes.mae'"+" not found");
		}
		}
		catch (Exception ex)
		{
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning=false;
			m_isError=true;
			m_status="Error";
			if ((m_thread[0]!=null)&&(m_thread[0].isAlive()))
			{
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception ("Output file '"+MAEFileUtils.substringUntilLast(
					m_fn_columnName, ".")+
					"-out-dupes.mae'"+" not found");
		}

		redoDataTableSpec[1]=true;
		// The duplicates table always has just two columns: the structure and its SMILES, with no
		// input columns.
		dcsc=new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
		DataColumnSpecCreator dcscSecond=dcsc;
		dcscSecondPlace=dataColumnSpecCreators[1].size();
		dataColumnSpecCreators[1].add(dcsc);
		dataColumnSpecCreators[1].add(new DataColumnSpecCreator(m_extractedPropertyName, DataType.getType(SmilesCell.class)));

		BufferedDataContainer[] bdc=new BufferedDataContainer[2];
		DataColumnSpec[][] allColumnSpecs=new DataColumnSpec[2][];
		// Creates one container per table from the column specs built so far; allColumnSpecs is
		// filled alongside.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		int rowID=0;
		int colID=0;

		// first output: unique structures, matched back to the input rows
		long prevTimeOutputFirst=System.currentTimeMillis();
		logger.info("Preparing output");
		inData[0].iterator();
		BufferedReader brFirst=null;
		File fFirst=null;
		try
		{
			if (!m_emptyTable)
			{
				// The reader is opened only for a non-empty input. The null reader of an empty run
				// is still added to the vector that cleanup goes through.
				brFirst=new BufferedReader(new FileReader(fFirst=new File(tmpDir+MAEFileUtils.separator+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"-out.mae")));
			}
			allTempReaders.add(brFirst);
		}
		catch (Exception ex)
		{
			if ((m_thread[0]!=null)&&(m_thread[0].isAlive()))
			{
				m_thread[0].join();
			}
			exec.setProgress(1.0, "Error parsing input");
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw ex;
		}
		Iterator allCtsFirst=null;
		if (brFirst!=null)
		{
			// Each next() on this iterator is cast to a String that holds one structure block. The
			// iterator stays null for an empty input, where the loop below never runs.
			allCtsFirst=MAEFileUtils.parseBufferReaderForCTsIterator(exec, brFirst, fFirst, true, true, 1, 100000);
		}
		String lastCtIDFirst=null;
		String lastMatchRowKeyFirst=null;
		int inputMatchColumnFirst=inData[0].getDataTableSpec().findColumnIndex(m_columnName);
		inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType();
		boolean hasNextColumnToMatchFirst=inputMatchColumnFirst+1<inData[0].getDataTableSpec().getNumColumns();
		// An empty input skips the loop and counts as having output, so the check after the loop
		// does not fail.
		boolean continueToNextRowFirst=!m_emptyTable;
		boolean anyOutputFirst=m_emptyTable;
		rowID=0;
		colID=0;
		RowIterator rowIteratorForKeyFirst=null;
		HashSet<String> allRowKeysFirst=new HashSet<String>();
		if (inData.length>0)
		{
			rowIteratorForKeyFirst=inData[0].iterator();
		}
		while (continueToNextRowFirst)
		{
			hasErrorsForLine[0]=false;
			// The key comes from the input row at the same position. Past the input's end it is
			// Row<n>, with n raised until it is unused, so if Row3 is taken Row4 is tried.
			DataRow dataRowForKeyFirst=((rowIteratorForKeyFirst!=null)&&(rowIteratorForKeyFirst.hasNext()))?rowIteratorForKeyFirst.next():null;
			RowKey rk=(dataRowForKeyFirst!=null)?dataRowForKeyFirst.getKey():new RowKey("Row"+rowID);
			while (allRowKeysFirst.contains(rk.toString()))
			{
				rowID++;
				rk=(dataRowForKeyFirst!=null)?dataRowForKeyFirst.getKey():new RowKey("Row"+rowID);
			}
			allRowKeysFirst.add(rk.toString());
			Vector<DataCell> allDataCells=new Vector<DataCell>();
			String matchRowKeyFirst=null;
			// Ends the loop once the file is exhausted and no structure is held over from the
			// previous pass.
			if ((!allCtsFirst.hasNext())&&(lastCtIDFirst==null))
			{
				continueToNextRowFirst=false;
			}
			else
			{
				String cellStr="";
				String cellStrORIG="";
				String title="";
				// A structure read ahead in the previous pass with a different title starts this
				// row. Its title becomes the key used to match an input row.
				if (lastCtIDFirst!=null)
				{
					cellStr=lastCtIDFirst;
					cellStrORIG=lastCtIDFirst;
					title=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);
					matchRowKeyFirst=lastMatchRowKeyFirst;
					String prevTit=null;
					// When the title has a stored entry, that entry replaces it; a blank entry is
					// written as two double quotes instead.
					if ((prevTit=keyToTitle.get(title))!=null)
					{
						if (prevTit.trim().length()==0)
							cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, "\"\"");
						else
							cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);
					}
					lastCtIDFirst=null;
					lastMatchRowKeyFirst=null;
				}
				else
				{
					// No structure is held over, so a fresh one is read. Its raw title is both the
					// lookup key and the row key to match.
					cellStrORIG=cellStr=(String)allCtsFirst.next();
					title=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);
					matchRowKeyFirst=title;
					String prevTit=null;
					if ((prevTit=keyToTitle.get(title))!=null)
					{
						if (prevTit.trim().length()==0)
							cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, "\"\"");
						else
							cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);
					}
				}
				// append the following structures that belong to the same row into this cell
				boolean titleIsSame=(title!=null);
				// Following structures whose delimiter-stripped title equals the stripped
				// matchRowKeyFirst are concatenated into this cell. For titles Row1, Row1, Row2
				// (or Row1|||1, Row1|||2, Row2|||1), the first row gets
				// both Row1 structures and Row2 is held back for the next pass.
				while (titleIsSame&&allCtsFirst.hasNext())
				{
					String nextCellStr=(String)allCtsFirst.next();
					String nextCellStrORIG=nextCellStr;
					String prevTit=null;
					String nextTitle=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr);
					if ((prevTit=keyToTitle.get(nextTitle))!=null)
					{
						if (prevTit.trim().length()==0)
							nextCellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr, "\"\"");
						else
							nextCellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr, prevTit);
					}
					if (nextTitle!=null)
					{
						if (MAEFileUtils.stripTitleDelimiter(matchRowKeyFirst).equals(MAEFileUtils.stripTitleDelimiter(nextTitle)))
						{
							cellStr=cellStr+nextCellStr;
							lastCtIDFirst=null;
							lastMatchRowKeyFirst=null;
							continue;
						}
						lastCtIDFirst=nextCellStrORIG;
						lastMatchRowKeyFirst=nextTitle;
						titleIsSame=false;
						continue;
					}
					lastCtIDFirst=null;
					titleIsSame=false;
					lastMatchRowKeyFirst=null;
				}
				// Property names are gathered from every row's structures. They become the
				// ct_fields list on the structure column once the file is exhausted.
				MAEFileUtils.addAllPropertiesInAllToHashSet(NodeUtils.TypeEnum.MAESTRO, cellStr.toString(), allPropsFirst, m_exec, logger, tmpDirFile, allTempFiles);
				allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
			}
			// after the last structure, store the collected property names on the structure column
			if ((!continueToNextRowFirst)&&(dcscFirstPlace>=0))
			{
				Iterator<String> it=allPropsFirst.iterator();
				String ctFieldsString="";
				while (it.hasNext())
				{
					ctFieldsString=ctFieldsString+it.next()+"\t";
				}
				ctFieldsString=ctFieldsString+"# atoms\t";
				ctFieldsString=ctFieldsString+"# bonds";
				Hashtable<String, String> propsFirst=new Hashtable<String, String>();
				propsFirst.put("ct_fields", ctFieldsString);
				dcsc=new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
				dcsc.setProperties(new DataColumnProperties(propsFirst));
				// The creator is replaced in place so the column keeps its position, now carrying
				// the ct_fields property.
				dataColumnSpecCreators[0].remove(dcscFirstPlace);
				dataColumnSpecCreators[0].insertElementAt(dcsc, dcscFirstPlace);
				redoDataTableSpec[0]=true;
			}
			DataCell dataCell=null;
			// finPlace is the index of the structure cell whose SMILES property is read. It is 0
			// when only the new columns are output; otherwise the input-row rebuild below sets it.
			int finPlace=0;
			if (!m_outputJustOutput)
			{
				finPlace=dcscFirstPlace;
			}
			HashMap<String, String> keyToTitleTMP=keyToTitle;
			if ((m_onlyIncludeInput||m_replaceColumn)&&(!allDataCells.isEmpty()))
			{
				dataCell=allDataCells.remove(0);
				// The current input row is reused when its key equals the cell's title with the
				// delimiter stripped. Otherwise input rows are skipped until a key equals
				// matchRowKeyFirst. If none is found, the whole first-table loop ends after this
				// pass.
				if (dataCell.isMissing()||(currentRowIDInput==null)||(!currentRowIDInput.equals(MAEFileUtils.stripTitleDelimiter(MAEFileUtils.getKeyString(dataCell)))))
				{
					boolean found_key=false;
					while (rowIteratorInput.hasNext()&&(!found_key))
					{
						currentDataRowInput=rowIteratorInput.next();
						currentUIDInput=keyToTitleTMP.get(currentDataRowInput.getKey().toString());
						currentRowIDInput=currentDataRowInput.getKey().toString();
						if (currentRowIDInput.equals(matchRowKeyFirst))
						{
							found_key=true;
						}
					}
					if (!found_key)
					{
						currentDataRowInput=null;
						continueToNextRowFirst=false;
					}
				}
				if (currentDataRowInput!=null)
				{
					int colPlaceTmp=-1;
					if(m_columnName != null){
						colPlaceTmp= inData[0].getDataTableSpec().findColumnIndex( m_columnName );
					}
					// Rebuilds the row in the same column order as the spec above. In update mode
					// the structure cell takes the selected column's slot; every other input cell
					// is copied.
					for (int inDataVal=0; inDataVal<inData[0].getDataTableSpec().getNumColumns(); inDataVal++)
					{
						if ((!m_onlyIncludeInput)&&(inDataVal==colPlaceTmp))
						{
							finPlace=allDataCells.size();
							// The structure cell gets its titles converted through the same map
							// before it is placed in the row.
							allDataCells.add(MAEFileUtils.convertAllTitlesOfMoleculesInCell(dataCell, m_exec, keyToTitleTMP, logger));
						}
						else
						{
							allDataCells.add(currentDataRowInput.getCell(inDataVal));
						}
					}
					// In include mode the structure cell goes after all input cells, matching the
					// spec built above.
					if (m_onlyIncludeInput)
					{
						finPlace=allDataCells.size();
						allDataCells.add(MAEFileUtils.convertAllTitlesOfMoleculesInCell(dataCell, m_exec, keyToTitleTMP, logger));
					}
				}
			}
			// The SMILES cell is always last. A value wrapped in double quotes loses them, so
			// "CCO" becomes CCO. A missing property or a non-structure cell gives a missing cell.
			if (!allDataCells.isEmpty())
			{
				dataCell=null;
				try
				{
					// An index outside the row leaves dataCell null, which leads to a missing
					// SMILES cell rather than an exception.
					dataCell=allDataCells.get(finPlace);
				}
				catch (Exception e)
				{
				}
				if ((dataCell!=null)&&(dataCell instanceof MaestroValue))
				{
					String smilesStr=MAEFileUtils.getPropertyFromMAECell(m_extractedPropertyName, (MaestroValue)dataCell);
					if (smilesStr!=null)
					{
						if (smilesStr.startsWith("\"")&&smilesStr.endsWith("\""))
						{
							smilesStr=smilesStr.substring(1, smilesStr.length()-1);
						}
						allDataCells.add(MAEFileUtils.createSmilesInstance(smilesStr));
					}
					else
					{
						allDataCells.add(DataType.getMissingCell());
					}
				}
				else
				{
					allDataCells.add(DataType.getMissingCell());
				}
			}
			// Cancellation is checked once per output row. On cancel, temp resources are released
			// before the Canceled exception is thrown.
			boolean isCan=false;
			try
			{
				exec.checkCanceled();
			}
			catch (CanceledExecutionException cee)
			{
				isCan=true;
			}
			if (isCan)
			{
				m_isRunning=false;
				m_status="Canceled";
				m_isCanceled=true;
				notifyViews(this);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				beforeCanceledException();
				throw new Exception ("Canceled");
			}
			if (continueToNextRowFirst)
			{
				anyOutputFirst=true;
				DataCell[] dc=new DataCell[allDataCells.size()];
				int q=0;
				Enumeration en=allDataCells.elements();
				while (en.hasMoreElements())
				{
					dc[q]=(DataCell)en.nextElement();
					q++;
				}
				// The row key is the structure title that was matched, so rows are keyed by title
				// and the generated key is used only when there is none.
				String row_key=matchRowKeyFirst;
				if (matchRowKeyFirst==null)
				{
					row_key=rk.toString();
				}
				DataRow row=new DefaultRow(row_key, dc);
				bdc[0].addRowToTable(row);
				rowID++;
				if (hasErrorsForLine[0])
					hasErrors[0]=true;
				if (hasAllErrors[0]&&(!hasErrorsForLine[0]))
					hasAllErrors[0]=false;
			}
		}
		// A non-empty input that yields no first-table row is an error, and it is handled like a
		// missing output file.
		if (!anyOutputFirst)
		{
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning=false;
			m_isError=true;
			m_status="Error";
			if ((m_thread[0]!=null)&&(m_thread[0].isAlive()))
			{
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			throw new Exception ("Output files not found.");
		}
		logger.info("Finished preparing output: time "+((System.currentTimeMillis()-prevTimeOutputFirst)/1000.0)+" seconds");

		// second output: the duplicate structures
		long prevTimeOutputSecond=System.currentTimeMillis();
		logger.info("Preparing output");
		BufferedReader brSecond=null;
		File fSecond=null;
		try
		{
			if (!m_emptyTable)
			{
				brSecond=new BufferedReader(new FileReader(fSecond=new File(tmpDir+MAEFileUtils.separator+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"-out-dupes.mae")));
			}
			allTempReaders.add(brSecond);
		}
		catch (Exception ex)
		{
			if ((m_thread[0]!=null)&&(m_thread[0].isAlive()))
			{
				m_thread[0].join();
			}
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			exec.setProgress(1.0, "Error parsing input");
			throw ex;
		}
		Iterator allCtsSecond=null;
		if (brSecond!=null)
		{
			allCtsSecond=MAEFileUtils.parseBufferReaderForCTsIterator(exec, brSecond, fSecond, true, true, 1, 100000);
		}
		// The duplicates pass mirrors the first one but reads -out-dupes.mae, which was created
		// empty if the utility did not write it.
		boolean continueToNextRowSecond=!m_emptyTable;
		boolean anyOutputSecond=m_emptyTable;
		rowID=0;
		colID=0;
		RowIterator rowIteratorForKeySecond=null;
		HashSet<String> allRowKeysSecond=new HashSet<String>();
		if (inData.length>0)
		{
			rowIteratorForKeySecond=inData[0].iterator();
		}
		while (continueToNextRowSecond)
		{
			hasErrorsForLine[1]=false;
			DataRow dataRowForKeySecond=((rowIteratorForKeySecond!=null)&&(rowIteratorForKeySecond.hasNext()))?rowIteratorForKeySecond.next():null;
			// Duplicate rows are keyed Row0, Row1 and so on, independent of the input row keys.
			RowKey rk=new RowKey("Row"+rowID);
			while (allRowKeysSecond.contains(rk.toString()))
			{
				rowID++;
				rk=new RowKey("Row"+rowID);
			}
			allRowKeysSecond.add(rk.toString());
			Vector<DataCell> allDataCells=new Vector<DataCell>();
			anyOutputSecond=true;
			// Each duplicate structure becomes its own row. There is no grouping by title and no
			// matching to input rows.
			if (allCtsSecond.hasNext())
			{
				Object cellStr=allCtsSecond.next();
				String title=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), (String)cellStr);
				String prevTit=null;
				if ((prevTit=keyToTitle.get(title))!=null)
				{
					// Restores the stored title. Unlike the first table, a blank stored title is
					// used as is and is not turned into two double quotes.
					cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), (String)cellStr, prevTit);
				}
				MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allPropsSecond, m_exec, logger, tmpDirFile, allTempFiles);
				allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
			}
			else
			{
				continueToNextRowSecond=false;
				if (!finishedSecond)
				{
					// Runs only once, when the duplicates file is exhausted; it hands the
					// collected property names to the spec for the second table's structure
					// column.
					MAEFileUtils.finishPopulatingAllPropertiesMaestro(allPropsSecond, redoDataTableSpec, 1, dataColumnSpecCreators, dcscSecondPlace);
					finishedSecond=true;
				}
			}
			if (!allDataCells.isEmpty())
			{
				DataCell dataCell=null;
				try
				{
					dataCell=allDataCells.get(0);
				}
				catch (Exception e)
				{
				}
				if ((dataCell!=null)&&(dataCell instanceof MaestroValue))
				{
					String smilesStr=MAEFileUtils.getPropertyFromMAECell(m_extractedPropertyName, (MaestroValue)dataCell);
					if (smilesStr!=null)
					{
						if (smilesStr.startsWith("\"")&&smilesStr.endsWith("\""))
						{
							smilesStr=smilesStr.substring(1, smilesStr.length()-1);
						}
						allDataCells.add(new SmilesCell(smilesStr));
					}
					else
					{
						allDataCells.add(DataType.getMissingCell());
					}
				}
				else
				{
					allDataCells.add(DataType.getMissingCell());
				}
			}
			boolean isCan=false;
			try
			{
				exec.checkCanceled();
			}
			catch (CanceledExecutionException cee)
			{
				isCan=true;
			}
			if (isCan)
			{
				m_isRunning=false;
				m_status="Canceled";
				m_isCanceled=true;
				notifyViews(this);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				beforeCanceledException();
				throw new Exception ("Canceled");
			}
			if (continueToNextRowSecond)
			{
				anyOutputSecond=true;
				DataCell[] dc=new DataCell[allDataCells.size()];
				int q=0;
				Enumeration en=allDataCells.elements();
				while (en.hasMoreElements())
				{
					dc[q]=(DataCell)en.nextElement();
					q++;
				}
				DataRow row=new DefaultRow(rk, dc);
				bdc[1].addRowToTable(row);
				rowID++;
				if (hasErrorsForLine[1])
					hasErrors[1]=true;
				if (hasAllErrors[1]&&(!hasErrorsForLine[1]))
					hasAllErrors[1]=false;
			}
		}
		if (!anyOutputSecond)
		{
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning=false;
			m_isError=true;
			m_status="Error";
			if ((m_thread[0]!=null)&&(m_thread[0].isAlive()))
			{
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			throw new Exception ("Output files not found.");
		}
		logger.info("Finished preparing output: time "+((System.currentTimeMillis()-prevTimeOutputSecond)/1000.0)+" seconds");

		// Closes both containers into the returned tables; the redo flags and the spec creators
		// are passed along to the helper.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		// Temp files are removed only when the delete.temp preference is on; otherwise they stay
		// in the temp directory.
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
		{
			logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
		// An empty input still succeeds, with two empty tables and a warning.
		if (m_emptyTable)
		{
			setWarningMessage("No output found");
		}
		exec.setProgress(1.0, "Finished");
		m_isRunning=false;
		m_status="Finished";
		m_isComplete=true;
		notifyViews(this);
		// m_exec is cleared so that no later call reaches this run's execution context.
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
     * Closes the readers and all view and process streams. When delete.temp is on, it also deletes
     * every file in tmpDir that starts with the input file's base name, plus the collected temp
     * files.
     */
    private void releaseTempResources(Vector<Reader> readers, Vector<File> files, File tmpDir)
    {
		MAEFileUtils.clearReaders(readers);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
		{
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
			MAEFileUtils.clearFiles(files);
		}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
    	
        Vector invalidSettingsStrings=new Vector();
		
		// fall back to replacing the input column when no output option is set
		if ((!m_outputInclude)&&(!m_outputUpdate)&&(!m_outputJustOutput))
		{
			m_outputUpdate=true;
		}

		boolean m_onlyIncludeInput=m_outputInclude;
		boolean m_replaceColumn=m_outputUpdate;
		String m_outColName="CT";
		
		// A saved column name missing from the new input is dropped, so the search below can pick
		// a compatible column instead.
		if ((inSpecs!=null) && (inSpecs[0] != null) && m_columnName!=null && (inSpecs[0].getColumnSpec(m_columnName)==null))
			m_columnName=null;
		// default to the first Maestro column
		if (m_columnName==null||m_columnName.trim().length()==0)
		{
			for (int i=0; i<inSpecs[0].getNumColumns(); i++) {
				DataType dt=inSpecs[0].getColumnSpec(i).getType();
				if ( dt.isCompatible( MaestroValue.class )) {
					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}
		}

		// An unusable column adds a message. It is thrown only after the specs are built, so all
		// collected messages are reported together.
		if (
				(m_columnName==null)
				||
				(m_columnName.trim().length()==0)
				||
				(inSpecs==null)
				||
				(inSpecs[0]==null)
				||
				(inSpecs[0].getColumnSpec(m_columnName)==null)
				||
				(!inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class))
			)
		{
    		invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
		}

		Vector[] dataColumnSpecCreators=new Vector[2];
		for (int i=0; i<2; i++)
		{
			dataColumnSpecCreators[i]=new Vector();
		}

		
		DataColumnSpecCreator dcsc=null;
		

		int oldColIdx;
		if (inSpecs.length==0)
		{
			dataColumnSpecCreators[0].add(dcsc=new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));

			if (m_onlyIncludeInput||m_replaceColumn)
			{
				DataColumnSpecCreator dcscTmp=(DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
				
				int colPlaceTmp=-1;
				if(m_columnName != null){
					colPlaceTmp= inSpecs[0].findColumnIndex( m_columnName );
				}
				
				String oldColumnName="";
				DataColumnSpecCreator tmpDCSP=null;
				for (int inDataVal=0; inDataVal<inSpecs[0].getNumColumns(); inDataVal++)
				{
					oldColumnName=inSpecs[0].getColumnSpec(inDataVal).getName();
					if ((!m_onlyIncludeInput)&&(inDataVal==colPlaceTmp))
					{
						dataColumnSpecCreators[0].add(dcscTmp);
					}
					else
					{
						dataColumnSpecCreators[0].add(tmpDCSP=new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));
						if (oldColumnName.equals("CT"))
						{
							tmpDCSP.setName(oldColumnName+"_input");
						}
					}
				}
				
				if ((m_onlyIncludeInput))
				{
					dataColumnSpecCreators[0].add(dcscTmp);
				}
			}
			
			String extractedPropertyName="s_canvas_Unique_SMILES_Stereo";
			
			if (m_stereo.equals("none"))
			{
				extractedPropertyName="s_canvas_Unique_SMILES";
			}
			
			String m_extractedPropertyName=extractedPropertyName;
			
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator(m_extractedPropertyName, DataType.getType(SmilesCell.class)));

			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
			dataColumnSpecCreators[1].add(new DataColumnSpecCreator(m_extractedPropertyName, DataType.getType(SmilesCell.class)));
		}
		else
		{
			// The new structure column copies the ct_fields property of the selected input column,
			// so downstream nodes see the same property list before execute runs.
			oldColIdx=inSpecs[0].findColumnIndex( thisObj.m_columnName );
			dataColumnSpecCreators[0].add(dcsc=new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
			
			Hashtable<String, String> propsFirst = new Hashtable<String, String>();
			String oldPropsFirst = "";
			if(oldColIdx >= 0 ){
				oldPropsFirst = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields"); 
			}
			//keep the property list of the input column, if there was one
			if(oldPropsFirst != null){
				propsFirst.put("ct_fields", oldPropsFirst);
			}
			DataColumnProperties dcpFirst = new DataColumnProperties(propsFirst);
			dcsc.setProperties(dcpFirst);
			if (m_onlyIncludeInput||m_replaceColumn)
			{
				DataColumnSpecCreator dcscTmp=(DataColumnSpecCreator)dataColumnSpecCreators[0].remove(0);
				
				int colPlaceTmp=-1;
				if(m_columnName != null){
					colPlaceTmp= inSpecs[0].findColumnIndex( m_columnName );
				}
				
				String oldColumnName="";
				DataColumnSpecCreator tmpDCSP=null;
				for (int inDataVal=0; inDataVal<inSpecs[0].getNumColumns(); inDataVal++)
				{
					oldColumnName=inSpecs[0].getColumnSpec(inDataVal).getName();
					if ((!m_onlyIncludeInput)&&(inDataVal==colPlaceTmp))
					{
						dataColumnSpecCreators[0].add(dcscTmp);
					}
					else
					{
						dataColumnSpecCreators[0].add(tmpDCSP=new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));
						if (oldColumnName.equals("CT"))
						{
							tmpDCSP.setName(oldColumnName+"_input");
						}
					}
				}
				
				if ((m_onlyIncludeInput))
				{
					dataColumnSpecCreators[0].add(dcscTmp);
				}
			}
			
			String extractedPropertyName="s_canvas_Unique_SMILES_Stereo";
			
			if (m_stereo.equals("none"))
			{
				extractedPropertyName="s_canvas_Unique_SMILES";
			}
			
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator(extractedPropertyName, DataType.getType(SmilesCell.class)));

			oldColIdx=inSpecs[0].findColumnIndex( thisObj.m_columnName );
			// The duplicates table gets its own CT column with the same copied ct_fields, followed
			// by the SMILES column.
			dataColumnSpecCreators[1].add(dcsc=new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
			
			Hashtable<String, String> propsSecond = new Hashtable<String, String>();
			String oldPropsSecond = "";
			if(oldColIdx >= 0 ){
				oldPropsSecond = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields"); 
			}
			//keep the property list of the input column, if there was one
			if(oldPropsSecond != null){
				propsSecond.put("ct_fields", oldPropsSecond);
			}
			DataColumnProperties dcpSecond = new DataColumnProperties(propsSecond);
			dcsc.setProperties(dcpSecond);

				dataColumnSpecCreators[1].add(new DataColumnSpecCreator(extractedPropertyName, DataType.getType(SmilesCell.class)));
		}
		
		// Messages are joined with " and ", so two messages "A," and "B," give "A, and B,".
		if(!invalidSettingsStrings.isEmpty()){
			String invString="";
			Enumeration en = invalidSettingsStrings.elements();
			while(en.hasMoreElements()){
				String iS = (String)en.nextElement();
				if(en.hasMoreElements()){
					invString = invString+iS + " and ";
				}else{
					invString = invString+iS;
				}
			}
			throw new InvalidSettingsException(invString);
		}
		
		{
			// One spec per output table, built from the creators in order; a table with no
			// creators leaves its slot null.
			DataTableSpec[] dts=new DataTableSpec[2];
			for (int datafilei=0; datafilei<2; datafilei++)
			{
				if (dataColumnSpecCreators[datafilei].size()>0)
				{
					DataColumnSpec[] allDataColumnSpecsForTable=new DataColumnSpec[dataColumnSpecCreators[datafilei].size()];
					int j=0;
					Enumeration en=dataColumnSpecCreators[datafilei].elements();
					while (en.hasMoreElements())
					{
						dcsc=(DataColumnSpecCreator)en.nextElement();
						{
							allDataColumnSpecsForTable[j]=dcsc.createSpec();
						}
						j++;
					}
					
					dts[datafilei]=new DataTableSpec(allDataColumnSpecsForTable);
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

	  	// Every setting is written, including the plugin version; the load and validate methods
	  	// compare that version against the running one.
	  	settings.addString(CFG_COLUMN_NAME, m_columnName);
	    
	  	settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
	  	settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
	    settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
	    
	    
	    settings.addBoolean(CFG_MATCH_INPUT, m_matchInput);
	    settings.addBoolean(CFG_NOT_MATCH_INPUT, m_notMatchInput);
	    
	    settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
	    settings.addBoolean(CFG_REPLACE_COLUMN, m_replaceColumn);
	    settings.addBoolean(CFG_NOT_REPLACE_COLUMN, m_notReplaceColumn);
	  	settings.addBoolean(CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN, m_includeInputNotReplaceColumn);
	  	settings.addBoolean(CFG_RETAIN_DUPLICATES, m_retainDuplicates);
	  	
	    
	  	settings.addString(CFG_STEREO, m_stereo);
		
	    // The version comes from the bundle's Bundle-Version header. It is used only for the
	    // informational log lines on load and validate.
	    settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

      	// A missing version key leaves the empty string, which is logged as a node created before
      	// versioning was saved.
      	String loadedVersionString="";
      	try
      	{
      		loadedVersionString=settings.getString("draralin_plugin_version");
      	}
      	catch (Exception ex)
      	{
      	}
      	
   // only report the version when the node was saved by another version
   try
   {
      			String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	      		if (loadedVersionString==null||loadedVersionString.toString().trim().length()==0)
	  	      	{
	  	      		logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
	  	      	}
	      		else if (!(currentVersionString.equals(loadedVersionString)))
	  	      	{
	  	      		logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
	  	      	}
   }
   catch (Exception ex)
   {
   }

	  	// optional settings keep their current values when missing
	  	try
	  	{
	  		m_columnName=settings.getString(CFG_COLUMN_NAME);
	  	}
	  	catch (Exception ex)
	  	{
	  	}
	  
	  	try
	  	{
	  		m_outputInclude=settings.getBoolean(CFG_OUTPUT_INCLUDE);
	  	}
	  	catch (InvalidSettingsException ex)
	  	{}
	  	
	  	try
	  	{
	  		m_outputUpdate=settings.getBoolean(CFG_OUTPUT_UPDATE);
	  	}
	  	catch (InvalidSettingsException ex)
	  	{}
	  	
	  	try
	  	{

	        m_outputJustOutput=settings.getBoolean(CFG_OUTPUT_NOTHING);
	  	}
	  	catch (InvalidSettingsException ex)
	  	{}
	    
	  	// Not wrapped in a try, so a missing match_input key throws InvalidSettingsException and
	  	// aborts loading; the same holds for the stereo key below.
	  	m_matchInput=settings.getBoolean(CFG_MATCH_INPUT);
	    
	  	try
	  	{
	  		m_includeInput=settings.getBoolean(CFG_INCLUDE_INPUT);
	  	}
	  	catch (InvalidSettingsException ex)
	  	{}
	  	try
	  	{
	  		m_replaceColumn=settings.getBoolean(CFG_REPLACE_COLUMN);
	  	}
	  	catch (InvalidSettingsException ex)
	  	{}
	  	try
	  	{
	  		m_retainDuplicates=settings.getBoolean(CFG_RETAIN_DUPLICATES);
	  	}
	  	catch (InvalidSettingsException ex)
	  	{}

	  	
		{
		  	m_stereo=settings.getString(CFG_STEREO);
		}
		  
// These keys are not written by saveSettingsTo. The first missing key ends this block silently,
// and values already read stay set. loadInternals restores the same fields from internalData.xml.
try
{
 
 			for (int i=0; i<1; i++)
 			{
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
}
catch(InvalidSettingsException e){
}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

      	String loadedVersionString="";
      	try
      	{
      		loadedVersionString=settings.getString("draralin_plugin_version");
      	}
      	catch (Exception ex)
      	{
      	}
      	
try
{
   String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
	      		if (loadedVersionString==null||loadedVersionString.toString().trim().length()==0)
	  	      	{
	  	      		logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
	  	      	}
	      		else if (!(currentVersionString.equals(loadedVersionString)))
	  	      	{
	  	      		logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
	  	      	}
}
catch (Exception ex)
{
}
	  
	  	try
	  	{

	        settings.getString(CFG_COLUMN_NAME);
	  	}
	  	catch (Exception ex)
	  	{
	  	}
	  
	  	try
	  	{

	        settings.getBoolean(CFG_OUTPUT_INCLUDE);
	  	}
	  	catch (InvalidSettingsException ex)
	  	{}
	  	
	  	try
	  	{

	        settings.getBoolean(CFG_OUTPUT_UPDATE);
	  	}
	  	catch (InvalidSettingsException ex)
	  	{}
	  	
	  	try
	  	{

	        settings.getBoolean(CFG_OUTPUT_NOTHING);
	  	}
	  	catch (InvalidSettingsException ex)
	  	{}
	    
	  	settings.getBoolean(CFG_MATCH_INPUT);
	    
	  	try
	  	{

	        settings.getBoolean(CFG_INCLUDE_INPUT);
	  	}
	  	catch (InvalidSettingsException ex)
	  	{}
	  	try
	  	{

	        settings.getBoolean(CFG_REPLACE_COLUMN);
	  	}
	  	catch (InvalidSettingsException ex)
	  	{}
	  	try
	  	{

	        settings.getBoolean(CFG_RETAIN_DUPLICATES);
	  	}
	  	catch (InvalidSettingsException ex)
	  	{}
	  	
	  	settings.getString(CFG_STEREO);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	// Restores the status flags and view text from internalData.xml when it exists, and leaves
    	// everything unchanged when it does not. A view whose sub-config cannot be read keeps its
    	// old text, while a missing status key is rethrown as an IOException with the settings
    	// error as its cause.
    	try {
		    	File f = new File(internDir, "internalData.xml");
		    	if(f.exists()){
			    	FileInputStream fis = new FileInputStream(f);
			  		NodeSettingsRO config = NodeSettings.loadFromXML(fis);
			  		fis.close();
			  		m_status=config.getString("status_setting");
			  		m_isRunning=config.getBoolean("isrunning_setting");
			  		m_isCanceled=config.getBoolean("iscanceled_setting");
			  		m_isComplete=config.getBoolean("iscomplete_setting");
			  		m_isError=config.getBoolean("iserror_setting");
			  		for (int i=0; i<1; i++)
			  		{
			  			try
			  			{
			  				ConfigRO subConfig=config.getConfig("view_"+i);
			  				viewText[i]=subConfig.getString("view");
			  				beforeViewText[i]=subConfig.getString("bview");
			  				afterViewText[i]=subConfig.getString("aview");
			  				viewTextIsHTML[i]=subConfig.getBoolean("hview");
			  			}
			  			catch (Exception ex)
			  			{
			  			}
			  		}
			  		return;
		    	}
		    	return;
    	}
    	catch (InvalidSettingsException e)
    	{
    		IOException ioe=new IOException(e.getMessage());
    		ioe.initCause(e);
    		throw ioe;
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

		// Stores the status flags and, per view, a sub-config named view_<i>. These names are
		// exactly what loadInternals reads back.
		Config config = new NodeSettings("UniqueSmiles_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);


		for (int i=0; i<1; i++)
		{
	    	Config subConfig=config.addConfig("view_"+i);
	    	// Null view strings are stored as empty strings so the sub-config always has all three
	    	// text keys.
	    	if (viewText[i]==null)
	    	{
	    		subConfig.addString("view", "");
	    	}
	    	else
	    	{
	    		// Form-feed characters are removed from the view text, and the field itself is
	    		// updated, before the text is stored.
	    		viewText[i]=viewText[i].replaceAll(String.valueOf('\f'), ""); 
	    		subConfig.addString("view", viewText[i]);
	    	}
    		subConfig.addBoolean("hview", viewTextIsHTML[i]);
    		if (beforeViewText[i]==null)
	    	{
	    		subConfig.addString("bview", "");
	    	}
	    	else
	    	{
	    		subConfig.addString("bview", beforeViewText[i]);
	    	}
    		if (afterViewText[i]==null)
	    	{
	    		subConfig.addString("aview", "");
	    	}
	    	else
	    	{
	    		subConfig.addString("aview", afterViewText[i]);
	    	}
		}
		
	    File f = new File(internDir, "internalData.xml");
	    FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
    }

}
