/*
 * Runs an external preparation script on the structures in one input column and returns its
 * results as a one-column table. execute writes the column to a temporary file and starts the
 * script on a worker thread. A second thread streams the job's log into the node view through
 * single-element arrays shared with MAEFileUtils, and both threads are joined before the output
 * file is read. Output records are then paired with input rows, in order, by key. Settings hold
 * the column, job name, host and RMSD, while status flags and view text go to internalData.xml.
 */
package com.draralin.knime.node.pprep;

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
import org.knime.core.data.RowIterator;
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
 * This is the model implementation of PPREPNode. It runs the pprep command line script.
 */
public class PPREPNodeModel extends SchroNodeModel {

	/**
	 * Self-reference so the anonymous threads in execute, and configure, can reach this model's
	 * fields; it is set at the end of the constructor.
	 */
	PPREPNodeModel thisObj=null;

	static String nodeName = "PPREP"; 

	/**
	 * Returns the current time for log lines. If building or applying the pattern throws, it falls
	 * back to the default locale's short-date, long-time format.
	 */
	static String getDateString(){

		try{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());

		}catch(Exception ex){
			DateFormat dateInst = 
					DateFormat.getDateTimeInstance(
							DateFormat.SHORT, 
							DateFormat.LONG
					); 
			return dateInst.format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * One slot per command line, of which there is one. The worker thread stores its Process at
	 * index 0 so the monitor thread and the MAEFileUtils helpers share the live process.
	 */
	Process[] procs = new Process[1];
	/**
	 * Windows launch choices for command 0, checked by the worker in this order: run wrapper,
	 * command as is, sh script, otherwise run.bat. All start false.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];

	/**
	 * Flags and index tables that MAEFileUtils uses to tie views to files or process streams. They
	 * are arrays so helpers and threads share and update the same storage. The addToView arrays
	 * are created with length zero, so the loops over them in this class run no iterations.
	 */
	boolean[] executableHasViewThatReadsFromStream=new boolean[1];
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
	 * Asks MAEFileUtils to drop the view data for process procNum, and repaints the views only
	 * when it reports a change.
	 */
	public void clearProc(int procNum){
		boolean notifyViews = MAEFileUtils.clearProc(
				viewFilesIS,
				viewFilesIS2,
				viewStreamFromExec,
				addToViewStreamFromExec,
				viewStream,
				viewText,
				addToViewStream,
				addToViewStreamViewNumber,
				addToViewFilesIS,
				addToViewFilesIS2,
				viewTextIsHTML,
				execISout,
				execISerr,
				logger,
				procNum);

		if(notifyViews)
			notifyViews(this);
	}

	/**
	 * Re-attaches the view streams for process procNum through MAEFileUtils, using the same shared
	 * arrays that the monitor thread fills during execute.
	 */
	public void reloadProc(int procNum){

		MAEFileUtils.reloadProc(
				viewFilesIS,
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
	 * the config keys
	 */
	static String CFG_COLUMN_NAME = "column_name";

	/**
	 * m_columnName selects the input column. m_fn_columnName is overwritten in execute with the
	 * bare name of the temporary input file, which ends the command line.
	 */
	String m_columnName;
	String m_fn_columnName;

	static String CFG_JOB_NAME = "jobname";

	/**
	 * Saved with the settings, but execute replaces it with a new random name on each run. The
	 * temp files, the log and the output file are all named from it.
	 */
	public String m_jobname;

	static String CFG_PPREP_RMSD = "pprep_rmsd";

	/**
	 * RMSD passed to the script with -r. It is kept as text and checked by checkRMSD on load, on
	 * validate and in execute.
	 */
	public String m_pprepRMSD;

	public static NodeLogger logger = NodeLogger.getLogger(PPREPNodeModel.class);

	/**
	 * State for the single view: the text shown before, as and after the streamed content, whether
	 * it is HTML, and whether it is written to the log when the job fails.
	 */
	public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;

	/**
	 * Set to the wall-clock time when execute returns successfully; it stays 0 until then.
	 */
	public long m_endOfExecutionTime;

	/**
	 * Trims the value and returns it if Double.parseDouble accepts it; otherwise it throws
	 * InvalidSettingsException quoting the raw input. Null becomes the empty string, which fails
	 * parsing, so a missing value is rejected too. Example: ' 0.18 ' returns '0.18', while 'abc'
	 * throws.
	 */
	private static String checkRMSD(String rmsd) throws InvalidSettingsException {
		String value = rmsd == null ? "" : rmsd.trim();
		try{
			Double.parseDouble(value);
		}catch(NumberFormatException nfe){
			throw new InvalidSettingsException("Invalid RMSD value '"+rmsd+"'");
		}
		return value;
	}

	/** Constructor for the node model. */
	protected PPREPNodeModel() {

		// one incoming port and one outgoing port
		super(1, 1);

		// useWinRun is not assigned here and keeps Java's default of false.
		useWinSh[0]=false;
		useWinNothing[0]=false;

		executableHasViewThatReadsFromStream[0]=false;
		// Sized for one view and zero extra view sources; execute and the helpers index these with
		// view 0 only.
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

		m_jobname = "";

		// Default RMSD, used until settings are loaded.
		m_pprepRMSD = "0.18";

		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];

		m_endOfExecutionTime = 0l;
		// Start with empty view text so the views have something to show before the first run.
		for(int viewNum=0;viewNum<1;viewNum++){
			beforeViewText[viewNum] = "";
			viewText[viewNum] = "";
			afterViewText[viewNum] = "";
			viewShouldLogOnError[viewNum] = false;
			viewTextIsHTML[viewNum] = false;
		}

		// Stream holders that MAEFileUtils fills while the job runs and that
		// closeAllViewInputStreams closes afterwards.
		viewFilesIS = new InputStream[1];
		viewFilesIS2 = new InputStream[1];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];

		execISout = new InputStream[1];
		execISerr = new InputStream[1];

		// m_thread[0] holds the view-monitor thread during execute, and m_procArr[0] is set only
		// after the process finishes. execute clears both after its joins.
		m_thread = new Thread[1];
		m_thread[0]=null;

		m_procArr = new Process[1];
		m_procArr[0]=null;

		thisObj=this;
	}

	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;

	public InputStream[] execISout;
	public InputStream[] execISerr;

	Thread[] m_thread;
	public Process[] m_procArr;

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

        // One map per input table, read while writing the input file: the title column of a SMILES column.
        HashMap<String,Integer>[] smilesColToMolCol = new HashMap[1];
        for (int i = 0; i < smilesColToMolCol.length; ++i) {
            smilesColToMolCol[i] = new HashMap<String, Integer>();
        }

		final String newline = MAEFileUtils.newline;

		// Start the run with no job ids to wait for.
		allJobIdsToWaitFor.removeAllElements();

		// Temporary files and readers collected here are removed or closed on the cancel,
		// process-error and success paths below.
		final Vector<File> allTempFiles = new Vector<File>();
		final Vector<Reader> allTempReaders = new Vector<Reader>();

		// Fails before any file is touched when the plugin reports no license.
		if(!DraralinUIPlugin.getHasLicense())
			throw new Exception("License is not correctly set");

		// The temp directory from the preferences is both where the input file is written and the
		// script's working directory, so the bare file names on the command line resolve there.
		String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		final String tmpDirStr = tmpDirStrF+"";
		final File tmpDirF = new File(tmpDirStr);

		if( !( (tmpDirF.exists()) && (tmpDirF.isDirectory()) ) )
			throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");

		final File tmpDir = tmpDirF;

		// Clear the view text left from a previous run so the view starts empty.
		for(int viewNum=0;viewNum<1;viewNum++){
			beforeViewText[viewNum] = "";
			viewText[viewNum] = "";
			afterViewText[viewNum] = "";
			viewTextIsHTML[viewNum] = false;
		}

		// The install-root environment variable is required. Without it, the node switches to the
		// error state and notifies the views before throwing, so the view shows Error rather than
		// a stale status.
		final String draralinVar = MAEFileUtils.getenv("DRARALIN");

		if(draralinVar==null){
			FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw e;
		}

		final String draralinVarSlash = draralinVar+MAEFileUtils.separator;

		// A fresh random job name per run keeps apart the files of different runs; for example,
		// nextInt returning -42 gives 'pprep_job_42'. Everything the script writes starts with
		// this prefix, which is what the temp cleanup matches.
		this.m_jobname = "pprep_job_"+Math.abs((new Random()).nextInt());		
		final String jobname = this.m_jobname;

		m_exec = exec;

		final String[] cmdlines = new String[1];

		// Per-command error tallies. hasAllErrors starts true and is cleared by the first row that
		// receives a real structure.
		boolean[] hasErrors = new boolean[1];
		boolean[] hasAllErrors = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];
		int cmdsize = 1;
		for(int ii=0;ii<cmdsize;ii++){
			hasErrors[ii]=false;
			hasAllErrors[ii]=true;
			hasErrorsForLine[ii]=false;
		}

		// Forget processes from a previous run before the view helpers look at procs.
		for(int ii=0;ii<cmdsize;ii++){
			procs[ii]=null;
		}

		// Reset view 0 to read from a file rather than a stream; its file is assigned once the log
		// path is known.
		for(int viewNum=0;viewNum<1;viewNum++){
			viewStreamFromExec[viewNum] = 0;
			viewStream[viewNum] = 0;
			viewIsStream[viewNum] = false;
			viewFiles[viewNum] = null;
		}
		for(int viewNum=0;viewNum<0;viewNum++){
			addToViewStreamFromExec[viewNum] = 0;
			addToViewStream[viewNum] = 0;
			addToViewStreamViewNumber[viewNum] = 0;
			addToViewFiles[viewNum] = null;
			addToViewIsStream[viewNum] = false;
		}

		/* define all command lines */

		HashMap<String, String> keyToTitle = null;

		// Builds '<root>/run <scripts>/ifd/pprepCLI.py -HOST <host> -r <rmsd> --jobname=<job>
		// --output=<job>-out.mae --logfile=<job>.log <input file>'.
		for(int ii=0;ii<cmdsize;ii++){

			cmdlines[ii] = MAEFileUtils.getenv("DRARALIN")+MAEFileUtils.separator;
			cmdlines[ii] += "run "+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"ifd"+MAEFileUtils.separator+"pprepCLI.py ";

			cmdlines[ii] += "  ";

			String fileStr = "";
			File dataTableIn = null;

			int dataTableCol;

			// A missing or unset column name gives -1, which falls back to column 0.
			dataTableCol = inData[ii].getDataTableSpec().findColumnIndex(thisObj.m_columnName);

			if(dataTableCol<0){
				dataTableCol=0;
			}

			final int dataTableColCopy = dataTableCol;

			// The input file lives in tmpDir and is passed by bare name, which works because the
			// process runs in tmpDir.
			dataTableIn = File.createTempFile("PPREP_in_", ".mae", tmpDir);
			dataTableIn.deleteOnExit();
			allTempFiles.add(dataTableIn);
			fileStr = dataTableIn==null ? "" : dataTableIn.getName();

			m_fn_columnName = fileStr; 
			long startTime = System.currentTimeMillis();

			PPREPNodeModel.logger.info("Preparing input file '"+dataTableIn.getAbsolutePath()+"'");

			// keyToTitle is filled while the input is written. During pairing, it supplies the
			// value written back into each output record's key field.
			keyToTitle = new HashMap<String, String>();
			MAEFileUtils.writeTypeToFileFromColumn(dataTableIn, inData[ii], dataTableCol, keyToTitle, true, m_exec, smilesColToMolCol[ii], m_columnName);

			PPREPNodeModel.logger.info("Finished preparing file time "+((System.currentTimeMillis()-startTime)/1000.0)+" seconds");

			// The RMSD is checked again here, so a bad value stops the run before any process
			// starts.
			cmdlines[ii] += " -HOST "+JobHostManager.prepareHostString(m_hostname);
			cmdlines[ii] += " -r "+checkRMSD(m_pprepRMSD);
			cmdlines[ii] += " --jobname="+m_jobname;
			cmdlines[ii] += " --output="+m_jobname+"-out.mae";
			cmdlines[ii] += " --logfile="+m_jobname+".log";
			cmdlines[ii] += "   "+m_fn_columnName;
		}

		final BufferedDataTable[] finData = inData; 

		// run() cannot throw checked exceptions, so an IOException is parked here and rethrown by
		// execute after the join. An InterruptedException is only printed.
		final IOException[] execError = new IOException[1];
		final Thread execThread = new Thread(){
			public void run(){

				try{

					/* run all command lines */
					for(int ii=0;ii<1;ii++){

						Process proc = null;

						int m_rowNumber=1;

						long startTime = System.currentTimeMillis();

						PPREPNodeModel.logger.info(getDateString()+": Running cmdline["+ii+"]='"+"="+cmdlines[ii]+"'");

						// Makes sure the script exists in the scripts temp area before launching.
						MAEFileUtils.loadFileToScriptTempIfNotExists("ifd"+MAEFileUtils.separator+"pprepCLI.py", logger);

						String[] execArgs = new String[]{cmdlines[ii]};

						// On Windows the command is reshaped. With useWinRun, everything up to and
						// including the first 'run ' is dropped and the rest is handed to
						// winrun.bat; for example, 'R\run S\ifd\pprepCLI.py -r 0.18 …' becomes
						// 'S\ifd\pprepCLI.py -r 0.18 …'.
						if(MAEFileUtils.isWindows){

							if(useWinRun[ii]){
								if(execArgs[execArgs.length - 1].indexOf("run ")>=0)
									execArgs[execArgs.length - 1]=execArgs[execArgs.length - 1].substring(execArgs[execArgs.length - 1].indexOf("run ")+4);

								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);

								execArgs = new String[]{
										"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat' "+execArgs[execArgs.length - 1]
								};
							}else{
								// useWinNothing passes the command unchanged as a one-element
								// array.
								if(useWinNothing[ii]){
									execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1];
									execArgs = new String[]{
											execArgs[execArgs.length - 1]
									};
								}else{
									// useWinSh writes the converted command into a temp .sh file
									// and runs it with sh, so the shell splits the arguments.
									if(useWinSh[ii]){

										/* write to temp file */
										final File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh",tmpDir);
										allTempFiles.add(inFile);
										FileWriter fw = new FileWriter(inFile);

										fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length - 1]));
										fw.close();

										execArgs[execArgs.length - 1] = "sh \""+inFile.getAbsolutePath()+"\"";
									}else{
										// Branch taken when all three flags are false: the command
										// goes through convertFileName and is run by the run.bat
										// wrapper.
										execArgs[execArgs.length - 1] = MAEFileUtils.convertFileName(execArgs[execArgs.length - 1]);

										MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);

										execArgs = new String[]{
												"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+execArgs[execArgs.length - 1]
										};
									}
								}
							}

							PPREPNodeModel.logger.info("WINDOWS: '" + execArgs[execArgs.length - 1] + "'");
						}

						// A single string goes through MAEFileUtils.exec, and an array goes
						// straight to Runtime.exec. Either way, tmpDir is the working directory.
						if(execArgs.length==1)
							proc = MAEFileUtils.exec(execArgs[0],null,tmpDir);
						else
							proc = Runtime.getRuntime().exec(execArgs,null,tmpDir);

						// Published before waitFor so that the monitor thread, which receives
						// procs, can reach the live process.
						procs[ii] = proc;

						// Blocks until the script exits. The exit code is not checked; success is
						// judged later by whether the output file exists.
						proc.waitFor();

						// A cancel during the run ends the worker without recording the process in
						// m_procArr.
						if(m_isCanceled)
							return;

						PPREPNodeModel.logger.info("Completed time "+((System.currentTimeMillis()-startTime)/1000.0)+" seconds");

						// m_procArr is filled only once the process has ended.
						m_procArr[ii]=proc;

					}
				}catch(IOException ioe){
					ioe.printStackTrace();
					execError[0] = ioe;
				}catch(InterruptedException ie){
					ie.printStackTrace();
				}

			}

		};


		/* now set up streaming of all output to any view(s) */
		if(this.m_jobname.indexOf(MAEFileUtils.separator)>=0){
			// The generated job name contains no separator, so the else branch applies and the log
			// is read from tmpDir, the script's working directory, where --logfile writes it.
			viewFiles[0] = new File(this.m_jobname+".log");
		}else{
			viewFiles[0] = new File(tmpDirStr+MAEFileUtils.separator+this.m_jobname+".log");
		}

		for(int viewNum=0;viewNum<1;viewNum++){
			viewText[viewNum] = "";
		}

		for(int viewNum=0;viewNum<1;viewNum++){
			viewFilesIS[viewNum] = null;
			viewFilesIS2[viewNum] = null;
		}
		for(int viewNum=0;viewNum<0;viewNum++){
			addToViewFilesIS[viewNum] = null;
			addToViewFilesIS2[viewNum] = null;
		}

		// Mark the node running and repaint the views before the threads start.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);

		// Start the worker first; the monitor started below receives execThread and can wait on
		// it.
		execThread.start();

		// Reset the shared stop flag handed to the monitor.
		m_stopThread[0]=false;

		// The monitor hands the shared view arrays, the worker thread and the stop flag to
		// MAEFileUtils.waitForExecThreadAndUpdateViews. Because the arrays are shared, whatever it
		// writes is visible here after the join.
		m_thread[0] = new Thread(){
			public void run(){
				MAEFileUtils.waitForExecThreadAndUpdateViews(
						m_procArr,
						execThread,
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
						tmpDir
						);
			}
		};

		// Cleared before the monitor starts; the worker sets it again only after the process has
		// finished.
		m_procArr[0]=null;
		m_thread[0].start();
		// Wait for the worker and then for the monitor, so that no thread is still writing the
		// view arrays when the output is read. Errors from this join are ignored; failures surface
		// through execError or through the missing output file.
		try{
			execThread.join();
		}catch(Throwable t){
		}

		if(m_thread[0] != null)
			m_thread[0].join();
		m_thread[0] = null;
		m_procArr[0]=null;

		// One last refresh of the views after both threads have ended.
		MAEFileUtils.checkAndUpdateViews(
				thisObj,
				logger,
				viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,viewText,addToViewStream,addToViewStreamViewNumber,
				addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,viewIsStream,addToViewIsStream,beforeViewText,
				afterViewText,viewFiles,addToViewFiles,executableHasViewThatReadsFromStream,execISout,
				execISerr,procs);

		// Cancellation closes readers and view streams and, if the preference is on, deletes every
		// tmpDir file starting with the job name plus the tracked files, then throws.
		if(m_isCanceled){
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);

			if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
				logger.debug("checking to delete temporary files starting with '"+jobname+"'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,jobname,tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			this.beforeCanceledException();
			throw new Exception("Canceled");
		}

		// A launch failure in the worker is rethrown after the same cleanup, with the status set
		// to error.
		if(execError[0] != null){
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
			if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,jobname,tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			throw execError[0];
		}

		// Single-element holders passed to MAEFileUtils, which fills or updates them while
		// building the output table.
		final boolean[] redoDataTableSpec = new boolean[1];
		final BufferedDataTable[] outputBT = new BufferedDataTable[1];
		final Vector[] dataColumnSpecCreators = new Vector[1];
		for(int viewNum=0;viewNum<1;viewNum++)
			dataColumnSpecCreators[viewNum] = new Vector();

		DataColumnSpecCreator dcsc = null;
		int dcscPlace = -1;
		HashSet allProps = new HashSet();

		boolean finished = false;

		// Success is judged by the output file alone: '<job>-out.maegz' or '<job>-out.mae' in
		// tmpDir. If neither exists, the node enters the error state, waits for the monitor, logs
		// the views flagged for it and throws. That throw lands in the catch below, which repeats
		// the steps and throws the same message, so any exception here ends the same way.
		try{
			if(!(new File(tmpDir+MAEFileUtils.separator+this.m_jobname+"-out.maegz")).exists()
					&& !(new File(tmpDir+MAEFileUtils.separator+this.m_jobname+"-out.mae")).exists()){
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				JobHostManager.checkScriptsVariable(logger);
				if(m_thread[0] != null){
					if(m_thread[0].isAlive())
						m_thread[0].join();
				}
				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger,this.viewShouldLogOnError,this.viewText);

				throw new Exception("Output file '"+this.m_jobname+"-out.maegz"+"' not found");
			}
		}catch(Exception ex){
			JobHostManager.checkScriptsVariable(logger);

			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if(m_thread[0] != null){
				if(m_thread[0].isAlive())
					m_thread[0].join();
			}

			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger,this.viewShouldLogOnError,this.viewText);

			throw new Exception("Output file '"+this.m_jobname+"-out.maegz"+"' not found");
		}

		// The output has one 'CT' column. dcscPlace records its index, 0, so its properties can be
		// filled in once every record has been seen.
		for(int viewNum=0;viewNum<1;viewNum++){
			redoDataTableSpec[viewNum] = true;

			dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));

			dcscPlace = dataColumnSpecCreators[viewNum].size();
			dataColumnSpecCreators[viewNum].add(dcsc);
		}


		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

		// Creates the container for the output rows from the spec creators.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		int rowID = 0;
		int colID = 0;

		long startTime = System.currentTimeMillis();

		PPREPNodeModel.logger.info("Preparing output");

		BufferedReader reader = null;
		File outputFile = null;
		// The gzip file is preferred over the plain one when both exist. The reader is tracked so
		// the cleanup calls below can close it.
		try{
			if((new File(tmpDir+MAEFileUtils.separator+this.m_jobname+"-out.maegz")).exists()){
				reader = new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(new FileInputStream(outputFile=new File(tmpDir+MAEFileUtils.separator+this.m_jobname+"-out.maegz")))));
			}else
			{
				reader = new BufferedReader(new FileReader(outputFile=new File(tmpDir+MAEFileUtils.separator+this.m_jobname+"-out.mae")));
			}
			allTempReaders.add(reader);
		}catch(Exception ex){
			if(m_thread[0] != null){
				if(m_thread[0].isAlive())
					m_thread[0].join();
			}
			MAEFileUtils.logViewsOnError(logger,this.viewShouldLogOnError,this.viewText);

			exec.setProgress(1.0, "Error parsing input");
			throw ex;
		}

		// Iterator over the structure records of the output file, each returned as a String.
		Iterator allCts = MAEFileUtils.parseBufferReaderForCTsIterator(
				exec,
				reader,
				outputFile,
				true,
				true,
				1,
				100000);

		// prevCT holds an output record that has been read but not yet matched to a row, and
		// prevRowID holds its key before any rewrite.
		String prevCT = null;
		String prevTitle = null;
		String prevRowID = null;

		boolean continueToNextRow = true;

		boolean anyOutput = false;

		rowID=0;
		colID=0;

		DataRow keyDataRow;

		CloseableRowIterator iterator = null;
		HashSet allRowKeys = new HashSet();

		if(inData.length>0)
			iterator = inData[0].iterator();

		// Pairs output records with input rows by key, in order. A record whose key is not the
		// current row's stays pending, and the row gets a missing cell. Example: with input rows
		// Row0, Row1, Row2 and output records keyed Row0, Row2, Row0 gets its structure, Row1 gets
		// a missing cell while Row2's record waits, and Row2 gets its structure. A pending record
		// that matches no later row leaves every remaining row missing.
		while(continueToNextRow){

			hasErrorsForLine[0]=false;

			keyDataRow = null;

			if(iterator != null){
				if(iterator.hasNext()){
					keyDataRow = iterator.next();
				}
			}

			RowKey rk = null;
			// Without an input row, the key is built as 'Row'+rowID, and the loop below moves
			// rowID past any key already used.
			rk = keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row"+rowID);	

			while(allRowKeys.contains((rk.toString())))	{
				rowID++;

				rk = keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row"+rowID);
			}

			allRowKeys.add((rk.toString()));

			Vector allDataCells = new Vector();

			// With nothing pending and nothing left to read, the row gets a missing cell and
			// counts as failed.
			if( (!allCts.hasNext()) && (prevCT==null) ){		  
				allDataCells.add(DataType.getMissingCell());
				hasErrorsForLine[0]=true;
			}else{

				if(prevCT==null){
					// Read the next record. If its key is in keyToTitle, the mapped value is
					// written into the record's key field before the record is kept.
					String cellStr = (String)allCts.next();

					String title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);
					String prevTit = null;

					if((prevTit = keyToTitle.get(title)) != null){
						cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);				
					}

					prevCT = cellStr;
					prevRowID = title;
				}

				// On a match, collect the record's property names for the column spec, wrap the
				// record as a cell and clear the pending slot.
				if(prevRowID.equals(rk.toString())){
					MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(prevCT.toString(), allProps, this.m_exec, logger, tmpDirF, allTempFiles);
					allDataCells.add(MAEFileUtils.createMaestroInstance(prevCT, null, logger));
					prevCT = null;
					prevRowID = null;
				}else{
					allDataCells.add(DataType.getMissingCell());
					hasErrorsForLine[0] = true;
				}
			}

			// Once the last record has been used, the gathered property names go into the CT
			// column spec, and only once.
			if( (prevCT==null) && (!allCts.hasNext()) ){				
				if(!finished){
					MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps,redoDataTableSpec,0,dataColumnSpecCreators,dcscPlace);
					finished = true;
				}
			}

			// Cancellation is checked once per row. It sets the canceled status and performs the
			// same cleanup as the cancel path above before throwing.
			boolean isCan = false;
			try{
				exec.checkCanceled();
			}catch(CanceledExecutionException cee){
				isCan = true;
			}

			if(isCan){
				m_isRunning = false;
				m_status = "Canceled"; 
				m_isCanceled = true;
				notifyViews(this);
				MAEFileUtils.clearReaders(allTempReaders);
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
				if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,jobname,tmpDir);
					MAEFileUtils.clearFiles(allTempFiles);
				}
				this.beforeCanceledException();
				throw new Exception("Canceled");
			}

			// continueToNextRow is still true here, so each pass adds one row, and rowID moves
			// past the key just used.
			if(continueToNextRow){
				anyOutput = true;
				DataCell[] dc = new DataCell[allDataCells.size()];
				int q=0;
				for(Enumeration en = allDataCells.elements();en.hasMoreElements();){
					dc[q] = (DataCell)en.nextElement();
					q++;
				}
				DataRow row = new DefaultRow(rk, dc );				
				bdc[0].addRowToTable(row);

				rowID++;

				if(hasErrorsForLine[0])
					hasErrors[0]=true;
				if(hasAllErrors[0])
					if(!hasErrorsForLine[0])
						hasAllErrors[0]=false;
			}

			// The test sits at the bottom, so at least one row is always added. With an empty
			// input, Row0 is added and rowID 1 >= 0 ends the loop; otherwise there is one row per
			// input row.
			if(rowID>=inData[0].getRowCount())
				continueToNextRow=false;
		}
		// Reached only when no row was added; the node then fails the same way as with a missing
		// output file.
		if(!anyOutput){

			JobHostManager.checkScriptsVariable(logger);

			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if(m_thread[0] != null){
				if(m_thread[0].isAlive())
					m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger,this.viewShouldLogOnError,this.viewText);

			throw new Exception("Output files not found.");
		}

		PPREPNodeModel.logger.info("Finished preparing output: time "+((System.currentTimeMillis()-startTime)/1000.0)+" seconds");
		// Builds the final table from the container, applying the spec with the collected
		// properties where redoDataTableSpec is set.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

		// Success path: close readers and streams, optionally delete the job's temp files, then
		// report completion.
		MAEFileUtils.clearReaders(allTempReaders);

		MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);

		if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
			logger.debug("checking to delete temporary files starting with '"+jobname+"'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,jobname,tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}

		exec.setProgress(1.0, "Finished");
		m_isRunning = false;
		m_status = "Finished"; 
		m_isComplete = true;
		notifyViews(this);
		// Release the execution context so it is not held after the run.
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
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {

		Vector<String> invalidSettingsStrings = new Vector<String>();

		// Normalizes the host string before the output spec is built; loading settings runs the
		// same call.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname ,logger);

		Vector[] dataColumnSpecCreators = new Vector[1];

		for(int viewNum=0;viewNum<1;viewNum++)
			dataColumnSpecCreators[viewNum] = new Vector();

		DataColumnSpecCreator dcsc = null;

		// With no input spec, the output is a bare 'CT' column. Otherwise the selected column's
		// 'ct_fields' property is copied to the output column, so downstream nodes see the
		// property names before execution. An unknown column name stores an empty 'ct_fields', and
		// a column without the property stores none.
		if(inSpecs.length==0){
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
		}else{

		 	int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
			dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));

			Hashtable<String, String> props = new Hashtable<String, String>();

			String oldProps = "";

			if(oldColIdx>=0)
				oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");

			if(oldProps != null)
				props.put("ct_fields", oldProps);

			DataColumnProperties dcp = new DataColumnProperties( props );
			dcsc.setProperties(dcp);
		}

		// Joins the messages with ' and '; for example, ['a','b'] gives 'a and b'.
		if(!invalidSettingsStrings.isEmpty()){
			String invString="";
			for(Enumeration en = invalidSettingsStrings.elements(); en.hasMoreElements();){
				String iS = (String)en.nextElement();

				if(en.hasMoreElements())
					invString += iS+" and ";
				else
					invString += iS;
			}

			throw new InvalidSettingsException(invString);
		}

		DataTableSpec[] dts = new DataTableSpec[1];

		// Turns the spec creators for the single output port into a DataTableSpec.
		for(int viewNum=0;viewNum<1;viewNum++){
			if(dataColumnSpecCreators[viewNum].size()>0){
				DataColumnSpec[] allDataColumnSpecsForTable = null;

				allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[viewNum].size()];
				int j=0;
				for(Enumeration en = dataColumnSpecCreators[viewNum].elements();en.hasMoreElements();){
					dcsc = (DataColumnSpecCreator)en.nextElement();
					allDataColumnSpecsForTable[j] = dcsc.createSpec();
					j++;
				}
				dts[viewNum]= new DataTableSpec(allDataColumnSpecsForTable);
			}
		}

		return dts;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addString(CFG_JOB_NAME, m_jobname);
		settings.addString("hostname", m_hostname);
		settings.addString(CFG_PPREP_RMSD, m_pprepRMSD);
		// The bundle version is stored so that loading and validation can log when a node came
		// from another plugin version.
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// A missing version key leaves the empty string and only changes which message is logged.
		// Any failure while comparing versions is ignored.
		String loadedVersionString = "";
		try{
			loadedVersionString = settings.getString("draralin_plugin_version");
		}catch(Exception ex){
		}

		try{
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");

			if(loadedVersionString==null || (loadedVersionString.toString().trim().length()==0)){
				PPREPNodeModel.logger.info("Loading node created before Draralin nodes v10036"+", current version='"+currentVersionString+"'");
			}else{
				if(!currentVersionString.equals(loadedVersionString)){
					PPREPNodeModel.logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
				}
			}
		}catch(Exception ex){
		}

		// The column name is optional, so settings without it keep the current value. Job name,
		// host and RMSD are required and throw InvalidSettingsException when absent.
		try{
			this.m_columnName = settings.getString(CFG_COLUMN_NAME);
		}catch(Exception ex){

		}

		this.m_jobname = settings.getString(CFG_JOB_NAME);
		this.m_hostname = settings.getString("hostname");
		try{
			// A host string that cannot be normalized only logs a warning and keeps the raw value.
			this.m_hostname = MAEFileUtils.checkFromHostString(this.m_hostname ,PPREPNodeModel.logger);
		}catch(Exception hex){
			PPREPNodeModel.logger.warn(hex.getMessage());
		}
		// Rejects a non-numeric RMSD and stores the trimmed value.
		this.m_pprepRMSD = checkRMSD(settings.getString(CFG_PPREP_RMSD));

		// View text and status keys are optional: the first missing key throws and ends the reads,
		// keeping whatever was already assigned. saveSettingsTo writes none of these keys.
		int viewNum=0;
		try{
			for(;viewNum<1;viewNum++){
				this.viewText[viewNum] = settings.getString("view_"+viewNum);		
				this.beforeViewText[viewNum] = settings.getString("bview_"+viewNum);		
				this.afterViewText[viewNum] = settings.getString("aview_"+viewNum);					
				this.viewTextIsHTML[viewNum] = settings.getBoolean("hview_"+viewNum);					
			}
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");
		}catch(InvalidSettingsException e){
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// Performs the same reads as loadValidatedSettingsFrom without storing anything, so a
		// missing required key or a bad RMSD rejects the settings before they are applied.
		String loadedVersionString = "";
		try{
			loadedVersionString = settings.getString("draralin_plugin_version");
		}catch(Exception ex){
		}

		try{
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");

			if(loadedVersionString==null || (loadedVersionString.toString().trim().length()==0)){
				PPREPNodeModel.logger.info("Validating node that was created before Draralin nodes v10036"+", current version='"+currentVersionString+"'");
			}else{
				if(!currentVersionString.equals(loadedVersionString)){
					PPREPNodeModel.logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
				}
			}
		}catch(Exception ex){
		}

		try{
			String m_columnName = settings.getString(CFG_COLUMN_NAME);
		}catch(Exception ex){

		}

		String jobname = settings.getString(CFG_JOB_NAME);
		String hostname = settings.getString("hostname");
		String pprepRMSD = checkRMSD(settings.getString(CFG_PPREP_RMSD));
	}

	/**
	 * Data order is:
	 *  status_setting,  isrunning_setting,   iscanceled_setting,  iscomplete_setting,   iserror_setting,   beforeView, View, AfterView (times # views)
	 * {@inheritDoc}
	 */    
	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		// A missing internalData.xml leaves the current status and view text unchanged.
		try{
			File f = new File(nodeInternDir, "internalData.xml");

			if(f.exists()){
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis); 
				fis.close();

				this.m_status = config.getString("status_setting");
				this.m_isRunning = config.getBoolean("isrunning_setting");
				this.m_isCanceled = config.getBoolean("iscanceled_setting");
				this.m_isComplete = config.getBoolean("iscomplete_setting");
				this.m_isError = config.getBoolean("iserror_setting");

				for(int viewNum=0;viewNum<1;viewNum++)	{
					Config subConfig = config.getConfig("view_"+viewNum);

					this.viewText[viewNum] = subConfig.getString("view");

					this.beforeViewText[viewNum] = subConfig.getString("bview");
					this.afterViewText[viewNum] = subConfig.getString("aview");
					this.viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				}
			}
		}catch(InvalidSettingsException e){
			// Settings errors are rethrown as IOException, the type this method may throw, with
			// the original kept as the cause.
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

		// Writes the status flags and, per view, a sub-config 'view_<n>' with keys view, hview,
		// bview and aview, the layout loadInternals reads back.
		Config config = new NodeSettings("PPREP"+"_internal");
		config.addString("status_setting", this.m_status);
		config.addBoolean("isrunning_setting", this.m_isRunning);
		config.addBoolean("iscanceled_setting", this.m_isCanceled);
		config.addBoolean("iscomplete_setting", this.m_isComplete);
		config.addBoolean("iserror_setting", this.m_isError);

		for(int viewNum=0;viewNum<1;viewNum++)	{
			Config subConfig = config.addConfig("view_"+viewNum);

			if(this.viewText[viewNum] != null){

				// Form feed characters (char 12) are removed, including from the field itself,
				// because XML 1.0 cannot hold that control character.
				this.viewText[viewNum]=this.viewText[viewNum].replaceAll( (char)12+"", "");
				subConfig.addString("view", this.viewText[viewNum]);
			}else{
				subConfig.addString("view", "");
			}

			subConfig.addBoolean("hview", this.viewTextIsHTML[viewNum]);

			// Null texts are written as empty strings, so loadInternals always finds the keys.
			if(this.beforeViewText[viewNum] != null)
				subConfig.addString("bview", this.beforeViewText[viewNum]);
			else
				subConfig.addString("bview", "");

			if(this.afterViewText[viewNum] != null)
				subConfig.addString("aview", this.afterViewText[viewNum]);
			else
				subConfig.addString("aview", "");
		}

		Config settings = config;

		// Uses the same file name that loadInternals reads.
		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);

		config.saveToXML(fos);
	}
}
