/*
 * Runs an external fingerprint converter over one input column and turns its tab-separated output
 * into a KNIME table. execute writes the chosen column to a temporary file and builds one command
 * line from the omit, dense, force and include-data settings. It then starts the process on one
 * thread and a view-updating helper on a second thread, and joins both. Finally it analyzes the
 * produced CSV to get a table spec and reads it line by line into a data container. Single-slot
 * arrays for views, streams, threads and processes are shared between the two threads and the
 * MAEFileUtils helpers, and clearProc and reloadProc hand the same arrays over. Status flags are
 * pushed to views through notifyViews at each stage and persisted by saveInternals and
 * loadInternals.
 */
package com.draralin.knime.node.fpshow;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.FileAnalyzer;
import com.draralin.knime.util.FileReaderNodeSettings;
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
 * Reads in a column of fingerprints and outputs the fingerprints keys and other details.
 *
 */
public class FingerPrintShowNodeModel extends SchroNodeModel {
	
	/**
	 * Holds this model for the anonymous helper thread in execute; inside that thread's run
	 * method, this would refer to the thread and not to the model. The constructor sets it as its
	 * last step.
	 */
	FingerPrintShowNodeModel thisObj = null;
	static String nodeName = "FingerPrintShow";
	/**
	 * Formats the current time with an hours:minutes:seconds month.day.year pattern for log lines.
	 * If that formatting throws, it falls back to the locale's short-date, long-time format, so a
	 * timestamp is still returned.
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
	 * The single slot for the running external process. The exec thread in execute writes it
	 * before waiting on the process, so the stream helpers can reach its output while it runs.
	 */
	Process[] procs = new Process[1];
	/**
	 * Choose how the command is wrapped on Windows. All three start false (useWinRun by array
	 * default, the other two in the constructor), so the final run-script branch in the exec
	 * thread is taken.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	/**
	 * Set true in the constructor and passed to every helper that opens or reloads view streams.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	/**
	 * View configuration arrays: index 0 describes the one view, and the add-to-view arrays are
	 * sized 0 by the constructor, so loops over them never run.
	 */
	int [] viewStreamFromExec;
	int [] addToViewStreamFromExec;
	int [] viewStream;
	int [] addToViewStream;
	int [] addToViewStreamViewNumber;
	boolean [] viewIsStream;
	boolean [] addToViewIsStream;
	File [] viewFiles;
	File [] addToViewFiles;
	
	/**
	 * Lets MAEFileUtils close and drop the readers, streams and view state for process procNum.
	 * Views are notified only when the helper reports that it was waiting on readers.
	 */
	public void clearProc(int procNum) {
		// clear the proc readers and writers and other references and info
    	
        boolean waitingForReaders = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, 
            		addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, 
            		execISout, execISerr, logger, procNum);
    	
        if (waitingForReaders) {
            // notify the views
            notifyViews(this);

        }
    }
    /**
     * Reopens the view streams for process procNum through MAEFileUtils, passing the same shared
     * arrays that execute fills, including procs.
     */
    public void reloadProc(int procNum) {
    	
    	MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, 
    			viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, 
    			beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, 
    			execISout, execISerr, procs, procNum);
    	
    }
	/**
	 * Settings keys; the same constants are used by saveSettingsTo, validateSettings and
	 * loadValidatedSettingsFrom, so they must stay in step.
	 */
	static String CFG_COLUMN_NAME = "column_name";
    String m_columnName;
    String m_fn_columnName;

    /**
     * Stored as strings and checked by numericArgument both in validateSettings and just before
     * being put on the command line.
     */
    static String CFG_OMIT_LESS = "omit_less";
    public String m_omitLess;
    static String CFG_OMIT_MORE = "omit_more";
    public String m_omitMore;
    static String CFG_OMIT_IN_SINGLE = "omit_in_single";
    boolean m_omitInSingle;
    static String CFG_OMIT_SET_IN_ALL = "omit_set_in_all";
    boolean m_omitSetInAll;
    static String CFG_FORCE_BINARY = "force_binary";
    boolean m_forceBinary;
    /**
     * When true, execute turns off all four filters (min, max, omit-in-single and omit-set-in-all)
     * and adds the dense flag instead.
     */
    static String DENSE_FP = "dense_fp";
    boolean m_denseFP;
    static String CFG_INCLUDE_DATA = "include_data";
    boolean m_includeData;
    
    /**
     * One input port and one output port. Defaults: thresholds 0.01 and 0.99, all flags off, empty
     * column name, so configure later picks the first fingerprint column.
     */
    protected FingerPrintShowNodeModel() {
    	
        super(1, 1);
        useWinSh[0] = false;
        useWinNothing[0] = false;
        executableHasViewThatReadsFromStream[0] = true;
        
        // initialize the variables that hold the different settings
        viewStreamFromExec = new int[1];
        // Zero-length arrays, so every loop and helper pass over add-to-view entries does nothing.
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
		m_omitLess = "0.01";
		m_omitMore = "0.99";
		m_omitInSingle = false;
		m_omitSetInAll = false;
		m_forceBinary = false;
		m_denseFP = false;
		m_includeData = false;
        
        // All per-view arrays are sized 1 to match the single view; the loop below fills each with
        // an empty or false value so that none is null when saveInternals or a helper reads it.
        viewShouldLogOnError = new boolean[1];

        // initialize the variables that handle the different settings
        viewTextIsHTML = new boolean[1];
        beforeViewText = new String[1];
        viewText = new String[1];
        afterViewText = new String[1];
        m_endOfExecutionTime = 0;
        for (int i=0; i<1; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewShouldLogOnError[i] = false;
            viewTextIsHTML[i] = false;
        }
        
        viewFilesIS = new InputStream[1];
        viewFilesIS2 = new InputStream[1];
        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];
        execISout = new InputStream[1];
        execISerr = new InputStream[1];
        
        // m_thread[0] stays null until execute starts the helper thread; later null checks depend
        // on this.
        m_thread = new Thread[1];
        m_thread[0] = null;
        m_procArr = new Process[1];
        m_procArr[0] = null;
        // Must be set before execute runs, since the helper thread passes thisObj on to
        // MAEFileUtils.
        thisObj = this;
        
    }


    public static NodeLogger logger = NodeLogger.getLogger(FingerPrintShowNodeModel.class);
    public boolean[] viewShouldLogOnError;
    public boolean[] viewTextIsHTML;
    public String[] beforeViewText;
    public String[] viewText;
    public String[] afterViewText;
    public long m_endOfExecutionTime;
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
    @Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext execOrig) throws Exception {
        
		// One map per input table, handed to writeTypeToFileFromColumn when the input file is
		// written.
		HashMap[] smilesColToMolCol = new HashMap[1];
		for (int i = 0; i < 1; i++) {
			smilesColToMolCol[i] = new HashMap();
		}
		
		String nl = MAEFileUtils.newline;

    	// Clears job ids kept from an earlier run so that nothing stale is waited on.
    	allJobIdsToWaitFor.removeAllElements();
    	
    	// Everything added here is removed or closed on the cancel, no-output and success paths
    	// below.
    	Vector<File> allTempFiles = new Vector<File>();
    	Vector<Reader> allTempReaders = new Vector<Reader>();
		// The license check comes before any file or process work, so an unlicensed run creates no
		// temporary files.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}
		// The temp directory comes from the plugin preference store. It must already exist and be
		// a directory, otherwise the run stops before any file is written.
		String tempDir = DraralinUIPlugin.getDefault().getPreferenceStore()
				.getString("temp.dir");
		final File tempDirFile = new File(tempDir);
		if (!(tempDirFile.exists() && tempDirFile.isDirectory())) {
			throw new Exception("Temporary Directory '"
					+ tempDir
					+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

        // View texts are reset each run so that output from a previous run is not shown.
        for (int i=0; i<1; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = false;
        }
        // The install root is read from the environment. If it is unset, the error state is
        // published to the views before the exception is thrown, so they show "Error" rather than
        // a stale status.
        final String draralinEnv = MAEFileUtils.getenv("DRARALIN");
        if (draralinEnv == null) {
    		FileNotFoundException ex = new FileNotFoundException("DRARALIN variable not set");
    		m_isComplete = false;
    		this.m_isCanceled = false;
    		this.m_isRunning = false;
    		this.m_isError = true;
    		this.m_status = "Error";
    		notifyViews(this);
    		throw ex;
        }
        final String draralinDir = draralinEnv + MAEFileUtils.separator;
		// Dense mode disables every filter. Otherwise omit-in-single replaces the -min threshold
		// and omit-set-in-all replaces -max. Example: m_omitInSingle true, m_denseFP false gives
		// addOmitLess false and omitInSingle true, so -noone is added and -min is not.
		final boolean addOmitLess = !m_omitInSingle && !m_denseFP;
		final boolean addOmitMore = !m_omitSetInAll && !m_denseFP;
		final boolean omitInSingle = m_omitInSingle && !m_denseFP;
		final boolean omitSetInAll = m_omitSetInAll && !m_denseFP;

		// Final copies so the anonymous threads below can use these values.
		final String tempDirFinal = new String(tempDir);
		final File tempDirFileFinal = tempDirFile;
        m_exec = execOrig;

       // Per-run single-slot arrays. hasAllErrors starts true and is cleared by the first output
       // line parsed without error.
       final String[] cmdlines = new String[1];
       final boolean[] hasErrors = new boolean[1];
       final boolean[] hasAllErrors = new boolean[1];
       final boolean[] hasErrorsForLine = new boolean[1];
       for (int i=0; i<1;i++) {
       	hasErrors[i] = false;
       	hasAllErrors[i] = true;
       	hasErrorsForLine[i] = false;
       }
       for (int i=0; i<1; i++) {
	       	procs[i] = null;
	     }
       for (int i=0; i<1; i++) {
	    	  viewIsStream[i] = false;
	    	  viewStream[i] = 0;
	    	  viewStreamFromExec[i] = 0;
	    	  viewFiles[i] = null;
	      }
       for (int i=0; i<0; i++) {
	    	  addToViewIsStream[i] = false;
	    	  addToViewStream[i] = 0;
	    	  addToViewStreamViewNumber[i] = 0;
	    	  addToViewStreamFromExec[i] = 0;
	    	  addToViewFiles[i] = null;
	      }
            
      // fall back to canvasFPShow when canvasFPBinary2CSV is not installed
      String cmd_name = new String("canvasFPBinary2CSV");
      	// Looks for the primary converter under utilities, with .exe on Windows; if that file is
      	// missing, cmd_name switches to the fallback tool. cmd_name is also used in the failure
      	// message after the process runs.
      	File location = null;
    		if (MAEFileUtils.isWindows) {
    			location = new File(draralinDir+"utilities"+MAEFileUtils.separator+cmd_name+".exe");
    		}
    		else {
    			location = new File(draralinDir+"utilities"+MAEFileUtils.separator+cmd_name);
    		}
    		if (!location.exists()) {
    			cmd_name = "canvasFPShow";
    		}
      // The command starts with the tool path and a space; each later flag is added with its own
      // surrounding spaces.
      cmdlines[0] = draralinDir+"utilities"+MAEFileUtils.separator+cmd_name+" ";
      cmdlines[0] += "  ";
      // -dtab makes the column separator a tab character instead of space characters
      cmdlines[0] += "-dtab";
      
      // These two flags are always passed, whatever the settings.
      cmdlines[0] += " -notot";
      cmdlines[0] += " -off 0 ";
      
      // findColumnIndex gives -1 for an unknown name, and the code then falls back to the first
      // column. Example: m_columnName "" gives index 0.
      int columnIndex = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
      if (columnIndex < 0) {
    	  columnIndex = 0;
      }
      final int selectedColumnIndex = columnIndex;
      // The column type decides prefix and file extension. The first compatible type in this chain
      // wins; if none matches, both stay empty and the temp file gets no extension.
      DataType columnType = inData[0].getDataTableSpec().getColumnSpec(columnIndex).getType();
      
      String prefix = "";
      String ext = "";
      if (columnType.isCompatible(MaestroValue.class)) {
    	  prefix = "-imae";
    	  ext = ".mae";
      }
      else if (columnType.isCompatible(SmilesValue.class)) {
    	  prefix = "-ismi";
    	  ext = ".smi";
      }
      else if (columnType.isCompatible(SdfValue.class)) {
      	  prefix = "-isd";
      	  ext = ".sd";
      }
      else if (columnType.isCompatible(FingerPrintValue.class)) {
      	  prefix = "-ifp";
      	  ext = ".fp";
      }
      else if (columnType.isCompatible(CanvasMatrixValue.class)) {
        	  prefix = "-im";
        	  ext = ".mat";
      }	    	  
      else if (columnType.isCompatible(Mol2Value.class)) {
    	  prefix = "-imol2";
    	  ext = ".mol2";
      }	    	  
      else if (columnType.isCompatible(PdbValue.class)) {
    	  prefix = "-ipdb";
    	  ext = ".pdb";
      }

      // The extension becomes the suffix of the temporary input file.
      String suffix = ext;

		File inFile = null;
		String inFN = "";
		HashMap<String, String> titleMap = null;

		// Created inside the temp directory and registered both for delete-on-exit and in
		// allTempFiles, so it is removed on JVM exit even when the cleanup preference is off.
		inFile = File.createTempFile("FingerPrintShow_in_", suffix,
				tempDirFileFinal);
                inFile.deleteOnExit();
		allTempFiles.add(inFile);
		inFN = inFile.getName();
		
		// now write the data to the file
		long tmpSTime = System.currentTimeMillis();
		logger.info("Preparing input file '" + inFile.getAbsolutePath()+"'");
        // Writes each value of the chosen column to inFile, reporting progress through m_exec,
        // which was set just above.
        MAEFileUtils.writeTypeToFileFromColumn(inFile, inData[0], columnIndex, titleMap, 
        		false, m_exec, smilesColToMolCol[0], m_columnName);
			logger.info("Finished preparing file time "+(System.currentTimeMillis()-tmpSTime)/1000.0+" seconds");

      // Guards against an empty name, because the base name is reused for every derived file and
      // for cleanup.
      if (inFN.trim().length() == 0) {
    	  inFN = "FingerPrintShow_in_" + MAEFileUtils.randomAsciiString(5) + suffix;
      }
      // The text before the last dot of this name is reused as the -i input, the CSV output and
      // the cleanup prefix. Example: FingerPrintShow_in_123.fp gives -i FingerPrintShow_in_123.fp
      // and -o FingerPrintShow_in_123.csv.
      m_fn_columnName = inFN;

	   if (m_denseFP) {
		   cmdlines[0] += " -dense ";
	   }
	   else {
		   cmdlines[0] += " ";
	   }
      
    	  // Only bare file names go on the command line; they resolve because the process is
    	  // started with the temp directory as its working directory.
    	  cmdlines[0] = cmdlines[0] + " -i "+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+".fp";
    	  	  // Include-data selects -odata instead of -o; both write to the same CSV name, so the
    	  	  // reading code below does not change.
    	  	  if (m_includeData) {
    	 		  cmdlines[0] = cmdlines[0]+" -odata "+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+".csv";
    		  }
    		  else {
				cmdlines[0] = cmdlines[0] + " -o "
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".csv";
    		  }
    	  // numericArgument runs here too, so a bad threshold throws InvalidSettingsException
    	  // before the process starts, and only its trimmed numeric text reaches the command line.
    	  if (addOmitLess) {
    		  cmdlines[0] = cmdlines[0]+" -min "+numericArgument(m_omitLess, CFG_OMIT_LESS);
    	  }
    	  else {
    		  cmdlines[0] = cmdlines[0]+" ";
    	  }
    	  if (addOmitMore) {
    		  cmdlines[0] = cmdlines[0]+" -max "+numericArgument(m_omitMore, CFG_OMIT_MORE);
    	  }
    	  else {
    		  cmdlines[0] = cmdlines[0]+" ";
    	  }
    	  // Each flag is either added or replaced by a space, so the command line is built the
    	  // same way whichever options are on.
    	  if (omitInSingle) {
    		  cmdlines[0] = cmdlines[0]+" -noone ";
    	  }
    	  else {
    		  cmdlines[0] = cmdlines[0]+" ";
    	  }
    	  if (omitSetInAll) {
    		  cmdlines[0] = cmdlines[0]+" -noall ";
    	  }
    	  else {
    		  cmdlines[0] = cmdlines[0]+" ";
    	  }
    	  if (m_forceBinary) {
    		  cmdlines[0] = cmdlines[0]+" -force ";
    	  }
    	  else {
    		  cmdlines[0] = cmdlines[0]+" ";
    	  }
        
        final BufferedDataTable[] finData = inData;
        // Lets the exec thread pass an exception back, since run cannot throw checked exceptions.
        // The main thread checks it after the join.
        final Exception[] execFailure = new Exception[1];
      
        // Wraps the command for the platform, starts it in the temp directory, waits for it, and
        // records IOException or InterruptedException in execFailure.
        final Thread execThread = new Thread() {
        	public void run() {
  					try {

  						Process proc = null;
  						
  						int rowNumber = 1;

  						long tt = System.currentTimeMillis();

  						logger.info(getDateString()+": Running cmdline[0]='=" + cmdlines[0]+"'");
  						String[] allCmds = new String[]{cmdlines[0]};

  						// Windows only: one of four wrappings is chosen from the useWin flags,
  						// checked in this order; with the constructor defaults the last branch
  						// runs.
  						if (MAEFileUtils.isWindows) {
  							if (useWinRun[0]) {
  								// Keeps only the text after the first "run " before handing the
  								// command to the winrun script.
  								if (allCmds[allCmds.length-1].indexOf("run ") >= 0) {
  									allCmds[allCmds.length-1] = allCmds[allCmds.length-1].substring(allCmds[allCmds.length-1].indexOf("run ")+4);
  								}
  								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
  								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
  								allCmds = new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator +"winrun.bat' "+allCmds[allCmds.length-1]};
  							}
  							else if (useWinNothing[0]) {
  								allCmds[allCmds.length-1] = allCmds[allCmds.length-1];
  								allCmds = new String[]{allCmds[allCmds.length-1]};
  							}
  							else if (useWinSh[0]) {
  								// Writes the command, after file-name conversion, into a temporary
  								// shell script registered in allTempFiles, and runs it with sh.
  								File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tempDirFileFinal);
  								allTempFiles.add(inFile);
  								FileWriter fw = new FileWriter(inFile);
  								fw.write(MAEFileUtils.convertFileName(allCmds[allCmds.length-1]));
  								fw.close();
  								allCmds[allCmds.length-1] = "sh \""+inFile.getAbsolutePath()+"\"";
  							}
  							else {
  								// File names are converted first; the result is then passed to the
  								// run script found in the scripts directory named by the
  								// environment.
  								allCmds[allCmds.length-1] = MAEFileUtils.convertFileName(allCmds[allCmds.length-1]);
  								MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
  								allCmds = new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+allCmds[allCmds.length-1]};
  							}
  							logger.info("WINDOWS: '"+allCmds[allCmds.length-1]+"'");
  						}
  						// Each branch above leaves a single command string, which
  						// MAEFileUtils.exec starts with the temp directory as its working
  						// directory.
  						if (allCmds.length == 1) {
  							proc = MAEFileUtils.exec(allCmds[0], null, tempDirFileFinal);
  						}
                         else {
                                 proc = Runtime.getRuntime().exec(allCmds , null, tempDirFileFinal);
                         }
  						// Stored before waitFor so the view helper and clearProc or reloadProc can
  						// reach the running process.
  						procs[0] = proc;
  						proc.waitFor();
                         // A cancel during the wait returns at once, so m_procArr[0] is never set
                         // for that run.
                         if (m_isCanceled) {
                        	 return;
                         }
                         logger.info("Completed time "+(System.currentTimeMillis()-tt)/1000.0+" seconds");
  						// Set only after the process has finished, so this slot is non-null only
  						// for a completed run.
  						m_procArr[0] = proc;

  						} catch (IOException ioe) {
  			    			ioe.printStackTrace();
  			    			execFailure[0] = ioe;
  			            }
  						catch (InterruptedException ie) {
  							ie.printStackTrace();
  							execFailure[0] = ie;
  						}
        	}
        };

		// Makes view 0 a stream view; the helper thread reads these values to decide which process
		// stream feeds the view.
		for (int k = 0; k < 1; k++) {
			viewIsStream[k] = true;
			viewStream[k] = 2;
			viewStreamFromExec[k] = 0;
		}

		for (int k = 0; k < 1; k++) {
			viewText[k] = "";
		}
		for (int k = 0; k < 1; k++) {
			viewFilesIS[k] = null;
			viewFilesIS2[k] = null;
		}

		for (int k = 0; k < 0; k++) {
			addToViewFilesIS[k] = null;
			addToViewFilesIS2[k] = null;
		}

		// Running state is published before either thread starts, so views show "Running..." at
		// once.
		m_isComplete = false;
		m_isRunning = true;
		this.m_isCanceled = false;
		this.m_isError = false;
		this.m_status = "Running...";
		notifyViews(this);

		// The stop flag is reset after the exec thread starts but before the helper thread is
		// created.
		execThread.start();
		m_stopThread[0] = false;
		m_thread[0] = new Thread() {
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream,
						viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec,
						beforeViewText, afterViewText, procs, addToViewFiles,
						addToViewFilesIS, addToViewFilesIS2, addToViewIsStream,
						addToViewStream, addToViewStreamViewNumber, execISout, execISerr,
						executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec,
						viewText, logger, thisObj, m_stopThread, m_thread, tempDirFileFinal);
			}
		};
		// Cleared before the helper starts, so it cannot see a process left over from an earlier
		// run; the exec thread fills it again only when the process ends.
		m_procArr[0] = null;
		m_thread[0].start();

		// Waits for the process first; the helper thread is joined second because it waits on the
		// exec thread itself. m_thread is handed to the helper, hence the null check.
		try {
			execThread.join();
		} catch (Throwable t) {
		}
		if (m_thread[0] != null) {
		  m_thread[0].join();
		}
		
		m_thread[0] = null;

		m_procArr[0] = null;
        // One last view refresh after both threads have ended, so views hold the final process
        // output.
        MAEFileUtils.checkAndUpdateViews(this, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, 
      		addToViewStreamFromExec, viewStream, viewText, 
      		addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, 
      		viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, 
      		execISout, execISerr, procs);
        
		//check to see if it was canceled, and if so do what's in beforeCanceledException() and exit
		if (this.m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
	  		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

	  		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
	  			

	  			logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						MAEFileUtils.substringUntilLast(m_fn_columnName, "."),
						tempDirFileFinal);
	  			MAEFileUtils.clearFiles(allTempFiles);
	  		}
  			beforeCanceledException();
  			throw new Exception("Canceled");
      }
		// A launch or wait failure marks the node as errored, logs the views that asked for it,
		// and throws with the original exception as the cause.
		if (execFailure[0] != null) {
			setStatus(Status.ERROR);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Could not run '" + cmd_name + "'", execFailure[0]);
		}

  	  // check to see if any of the outputs are empty, and that the files exist
  	  // and create the BufferedDataTable array (outTable)
        boolean[] redoDataTableSpec = new boolean[1];

	  BufferedDataTable[] outputBT = new BufferedDataTable[1];

	DataColumnSpecCreator dcsc = null;

	// inFileSize is the CSV length, used below as the progress denominator. numTotalCols starts at
	// 0, so after the max check it equals the analyzed column count.
	long inFileSize = 0;
	int numTotalCols = 0;
	DataTableSpec dataTableSpec;
	  try {
		  // The CSV path is the base name of the input file plus .csv, inside the temp directory.
		  // File.length returns 0 for a missing file, so the size is logged only when the file
		  // exists.
		  File csvFile = new File(tempDirFinal+MAEFileUtils.separator+m_fn_columnName.substring(0,m_fn_columnName.lastIndexOf("."))+".csv");
		  inFileSize = csvFile.length();
		  if (csvFile.exists()) {
			  logger.info("Size of input file '"+csvFile.getName()+"' is "+((double)csvFile.length())/(1000000.0)+" MB");
		  }
  	      
          // Reader settings for the CSV: first row holds column headers, tab separator, rows end
          // with either \n or \r\n, short lines allowed, no row-header column.
          FileReaderNodeSettings frSettings = new FileReaderNodeSettings();
          
          frSettings.setFileHasColumnHeadersUserSet(true);
          frSettings.setFileHasColumnHeaders(true);
          frSettings.setDelimiterUserSet(true);
          String colSeparator = "\t";
          frSettings.removeAllDelimiters();
          frSettings.addRowDelimiter("\n", true);
          frSettings.addRowDelimiter("\r\n", true);
          // One delimiter pattern is added per character of colSeparator, which here is the single
          // tab.
          for (int m=0; m<colSeparator.length(); m++) {
        	  frSettings.addDelimiterPattern(""+colSeparator.charAt(m), false, false, false);
          }
          frSettings.setSupportShortLines(true);
          frSettings.setFileHasRowHeaders(false);
          frSettings.setFileHasRowHeadersUserSet(true);
          
          FileReaderNodeSettings frSettings2 = new FileReaderNodeSettings();
          // If analysis fails, an error is raised here instead of taking the spec from defaults.
          try {
        	  frSettings.setDataFileLocationAndUpdateTableName(csvFile.toURL());
        	  frSettings2 = FileAnalyzer.analyze(frSettings);
          }
          catch (Exception ex) {
        	  throw new Exception("Could not analyze output file '" + csvFile.getName() + "'", ex);
          }
          
          frSettings2.setTableName("Default");
          
          dataTableSpec = frSettings2.createDataTableSpec();

          int currentTotalCol = dataTableSpec.getNumColumns();
          
          if (currentTotalCol > numTotalCols) {
        	  numTotalCols = currentTotalCol;
          }
  	  }
  	  catch (Exception ex) {
  		ex.printStackTrace();
  		JobHostManager.checkScriptsVariable(logger);
  		m_isComplete = false;
  		this.m_isCanceled = false;
  		this.m_isRunning = false;
  		this.m_isError = true;
  		this.m_status = "Error";

  		if (m_thread[0] != null) {
  			if (m_thread[0].isAlive()) {
  				m_thread[0].join();
  			}
  		}
  		notifyViews(this);
  		MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
  		throw new Exception("Output files not found.", ex);
  	  }

	    // The container uses the analyzed spec, so output columns follow whatever the converter
	    // wrote.
	    BufferedDataContainer[] bdc = new BufferedDataContainer[1];

		bdc[0] = execOrig.createDataContainer(dataTableSpec);
		
		// Column specs for table 0, passed to the row parser so it can build cells of the analyzed
		// types.
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][numTotalCols];
		for (int k=0; k<numTotalCols; k++) {
			allColumnSpecs[0][k] = dataTableSpec.getColumnSpec(k);
		}


		int rowID = 0;
		int colID = 0;
		long outputStartTime = System.currentTimeMillis();
		logger.info("Preparing output");

  	  BufferedReader outReader = null;
  	  // Counts bytes as the reader consumes them, which drives the progress value.
  	  ByteCountingStream outCounter = null;
  		  
		  // Same path as csvFile above. Its absence is reported with the expected file name after
		  // the error state is published.
		  File outFile = new File(tempDirFileFinal + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+".csv");
		  if (!outFile.exists()) {
			JobHostManager.checkScriptsVariable(logger);
		    m_isComplete = false;
		    this.m_isCanceled = false;
		    this.m_isRunning = false;
		    this.m_isError = true;
		    this.m_status = "Error";

            if (m_thread[0] != null) {
                if (m_thread[0].isAlive()) {
                	m_thread[0].join();
                }
            }
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Output file '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+".csv'"+" not found");
		  }
		  // Added to allTempReaders so clearReaders closes it on the cancel, no-output and success
		  // paths.
		  outCounter = new ByteCountingStream(new FileInputStream(outFile));
	  	  outReader = new BufferedReader(new InputStreamReader(outCounter));
	  	  allTempReaders.add(outReader);

	  	  boolean gotDataLine;
		  String dataLine;
	  	  // read past headers

	  	  outReader.readLine();
	  	  dataLine = "";
	  	  boolean continueToNextRow = true;
	  	  boolean anyOutput = false;
	  	  rowID = 0;
	  	  colID = 0;
		RowIterator keyRowIterator = null;

		  // Keeps row keys unique: rowID is moved past any key already used. With rowID starting
		  // at 0 and rising after each added row, keys run Row0, Row1, and so on.
		  HashSet allRowKeys = new HashSet();
		RowKey rowKey;

	  	  // The input table's iterator is advanced once per output line and gives null after its
	  	  // last row.
	  	  if (inData.length > 0) {
		  	  keyRowIterator = finData[0].iterator();
	  	  }

	  	  // Runs until the row parser clears the continue flag through cftn.
	  	  while(continueToNextRow) {
	  		  
	  		  hasErrorsForLine[0] = false;

	  		  DataRow keyRow = null;
	  		  if (keyRowIterator==null || !keyRowIterator.hasNext()) {
	  			  // do nothing
	  		  }
	  		  else {
	  			  keyRow = keyRowIterator.next();
	  		  }

			  rowKey = new RowKey("Row" + rowID);
		  while (allRowKeys.contains(rowKey.toString())) {
		    rowID++;
		    rowKey = new RowKey("Row" + rowID);
		  }
		  allRowKeys.add(rowKey.toString());

		  int tableID = 0;
			Vector allDataCells = new Vector();

		  // Progress is bytes read over CSV size; for example 500 of 2000 bytes read gives 0.25.
		  execOrig.setProgress(((double) outCounter.bytesRead())/((double)inFileSize));

		  // now read in the csv file -> columns ...
				gotDataLine = false;
                                 dataLine = "";
                                 try {
				dataLine = outReader.readLine();
                                         gotDataLine = dataLine != null;
                                 }
                                 catch (Exception ex) {
                                         gotDataLine = false;
                                 }
				// cftn lets the parser hand back the updated continue flag, since its return value
				// is used for anyOutput. It fills allDataCells in column order and sets
				// hasErrorsForLine for bad fields.
				boolean[] cftn = new boolean[1];
				cftn[0] = continueToNextRow;
				anyOutput = MAEFileUtils.fillOneCSVRowFromString(gotDataLine, dataLine, 
			        		 false, outReader, true, 
			        		 allDataCells, allColumnSpecs[tableID].length, "\t", 
			        		 allColumnSpecs[tableID], hasErrorsForLine, 0, cftn, anyOutput, m_thread, logger, viewShouldLogOnError, viewText);
				continueToNextRow = cftn[0];
				// Cancellation is checked after every line. On cancel, status is published,
				// beforeCanceledException runs, readers are closed and the run stops.
				boolean isCan = false;
				try {
					execOrig.checkCanceled();
				}
				catch (CanceledExecutionException cee) {
					isCan = true;
				}
				if (isCan) {
					this.m_isRunning = false;
					this.m_status = "Canceled";
					this.m_isCanceled = true;
					notifyViews(this);
					beforeCanceledException();
					MAEFileUtils.clearReaders(allTempReaders);
					throw new Exception("Canceled");
				}
		  // A row is added only while the parser asks to continue. Cells are copied from the
		  // Vector in order, so they line up with allColumnSpecs.
		  if (continueToNextRow) {
		  	anyOutput = true;
		  	DataCell[] cells = new DataCell[allDataCells.size()];
		  	int dcIdx = 0;
			   for (Enumeration elems = allDataCells.elements() ; elems.hasMoreElements() ;) {
			    cells[dcIdx] = (DataCell)elems.nextElement();
			    dcIdx++;
			   }
			DataRow row = new DefaultRow(rowKey, cells);
				bdc[tableID].addRowToTable(row);
  		  rowID++;
  		  // hasErrors turns on at the first line with an error; hasAllErrors turns off at the
  		  // first line without one.
  		  if (hasErrorsForLine[0]) {
  			  hasErrors[tableID] = true;
  		  }
  		  if (hasAllErrors[tableID] && !hasErrorsForLine[0]) {
  			  hasAllErrors[tableID] = false;
  		  }
		  }
	  	  }
		// No parsed line at all is treated as missing output: error state, views logged, readers
		// closed.
		if (!anyOutput) {
			JobHostManager.checkScriptsVariable(logger);
		    m_isComplete = false;
		    this.m_isCanceled = false;
		    this.m_isRunning = false;
		    this.m_isError = true;
		    this.m_status = "Error";
            if (m_thread[0] != null) {
                if (m_thread[0].isAlive()) {
                	m_thread[0].join();
                }
            }
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			MAEFileUtils.clearReaders(allTempReaders);
			throw new Exception("Output files not found.");
		}
		logger.info("Finished preparing output: time "+(System.currentTimeMillis()-outputStartTime)/1000.0+" seconds");

		// The container must be closed before getTable returns the finished table.
		bdc[0].close();
			outputBT[0] = bdc[0].getTable();

		// Success path cleanup matches the cancel path: readers and view streams closed, and temp
		// files removed only if the preference is set.
		MAEFileUtils.clearReaders(allTempReaders);
  		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

  		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {

  			logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_fn_columnName, "."),
					tempDirFileFinal);
  			MAEFileUtils.clearFiles(allTempFiles);
  		}
  		// Final state: progress done, status Finished, execution context dropped, and end time
  		// recorded for later use.
  		execOrig.setProgress(1.0,"Finished");

		m_isRunning = false;
    this.m_status = "Finished";
    this.m_isComplete = true;
    notifyViews(this);
    m_exec = null;
		m_endOfExecutionTime = System.currentTimeMillis();
		return outputBT;

      
    }
    
    /**
     * Checks a threshold in two steps: Double.parseDouble must accept it, and then it may contain
     * only digits, e, E, dot, plus and minus. " 0.05 " returns "0.05", and "1e-3" passes both.
     * "NaN" and "0x1p3" parse as doubles but fail the character check. null and other text throw
     * InvalidSettingsException naming the key.
     */
    private static String numericArgument(final String value, final String key)
            throws InvalidSettingsException {
        if (value == null) {
            throw new InvalidSettingsException("Setting '" + key + "' is not a number");
        }
        String trimmed = value.trim();
        try {
            Double.parseDouble(trimmed);
        } catch (NumberFormatException nfe) {
            throw new InvalidSettingsException("Setting '" + key + "' is not a number: '" + value + "'");
        }
        if (!trimmed.matches("[0-9eE.+\\-]+")) {
            throw new InvalidSettingsException("Setting '" + key + "' is not a number: '" + value + "'");
        }
        return trimmed;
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
    	
        // store all the invalid settings error messages in this vector
        Vector<String> invalidSettingsStrings = new Vector<String>();

        // A stored column name that is not in the incoming spec is cleared; the first
        // fingerprint-compatible column is then taken when the name is empty.
        if ((inSpecs != null) && (inSpecs[0] != null) && (m_columnName != null)) {
        		if (inSpecs[0].getColumnSpec(m_columnName) == null) {
        			m_columnName = null;
        		}
        }
	        if ((m_columnName == null || m_columnName.trim().length() == 0)) {
				for (int k = 0; k < inSpecs[0].getNumColumns(); k++) {
					DataType columnType = inSpecs[0].getColumnSpec(k).getType();
					if (columnType.isCompatible(FingerPrintValue.class)) {
						m_columnName = inSpecs[0].getColumnSpec(k).getName();
						break;
					}
				}
			}
    	
    	// Fails unless the final column exists and holds fingerprint values.
    	if ((m_columnName == null || m_columnName.trim().length() == 0) || (inSpecs == null) || (inSpecs[0] == null) || (inSpecs[0].getColumnSpec(m_columnName) == null) || !inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(FingerPrintValue.class)) {
    		invalidSettingsStrings.add("Input needs to be correct type FingerPrintValue,");
		}
 
   	
    
    	Vector[] dataColumnSpecCreators = new Vector[1];
    	for (int i=0; i<1; i++) {
    		dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
    	}
    	
    	DataColumnSpecCreator dcsc = null;
    	
    	int length = inSpecs.length;

        // check to see if we added any invalid settings
    	if (!invalidSettingsStrings.isEmpty()) {
    		String invString = "";
            for (Enumeration elems = invalidSettingsStrings.elements() ; elems.hasMoreElements() ;) {
            	String invalidString = (String)elems.nextElement();
            	if (elems.hasMoreElements()) {
            		invString += invalidString + " and ";
            	}
            	else {
            		invString += invalidString;
            	}
            }
            throw new InvalidSettingsException(invString);
        }
        
    	// No column creators are ever added, so dts[0] stays null; KNIME then treats the output
    	// spec as unknown until execute analyzes the CSV.
    	DataTableSpec[] dts = new DataTableSpec[1];
    	for (int i=0; i<1; i++) {
	    	if (dataColumnSpecCreators[i].size() > 0) {
	    		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
	    		int colIdx = 0;
	    		for (Enumeration elems = dataColumnSpecCreators[i].elements() ; elems.hasMoreElements() ;) {
	    			dcsc = (DataColumnSpecCreator)elems.nextElement();
	            	allDataColumnSpecsForTable[colIdx] = dcsc.createSpec();
	            	colIdx++;
	            }
	    		dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
	    	}
    	}

	    return dts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        // Saves every option plus the plugin's bundle version, which the load and validate methods
        // compare to the running version.
        settings.addString(CFG_COLUMN_NAME, m_columnName);
        settings.addString(CFG_OMIT_LESS, m_omitLess);
        settings.addString(CFG_OMIT_MORE, m_omitMore);
        settings.addBoolean(CFG_OMIT_IN_SINGLE, m_omitInSingle);
        settings.addBoolean(CFG_OMIT_SET_IN_ALL, m_omitSetInAll);
        settings.addBoolean(CFG_FORCE_BINARY, m_forceBinary);
        settings.addBoolean(DENSE_FP, m_denseFP);
        settings.addBoolean(CFG_INCLUDE_DATA, m_includeData);
        
		String versionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
        settings.addString("draralin_plugin_version", versionString);
       
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // The version is read only for logging; a missing key or failed lookup is ignored.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        }
        catch (Exception exx) {
        }
        
        try {
        	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
        	if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
        		logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
        	}
        	else if (!currentVersionString.equals(loadedVersionString)) {
        		logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
        	}
        }
        catch (Exception exx) {
        }
        
        // Column name and the boolean options are optional; a missing key leaves the current
        // value. The two thresholds are required, because their getString calls are not caught.
        try {
            m_columnName = settings.getString(CFG_COLUMN_NAME);
        }
        catch (Exception exx) {
        }
        m_omitLess = settings.getString(CFG_OMIT_LESS);
        m_omitMore = settings.getString(CFG_OMIT_MORE);
        
        try {
        	m_omitInSingle = settings.getBoolean(CFG_OMIT_IN_SINGLE);
        }
        catch (InvalidSettingsException exx) {
        }
        
        try {
        	m_omitSetInAll = settings.getBoolean(CFG_OMIT_SET_IN_ALL);
        }
        catch (InvalidSettingsException exx) {
        }
        
        try {
        	m_forceBinary = settings.getBoolean(CFG_FORCE_BINARY);
        }
        catch (InvalidSettingsException exx) {
        }
        
        try {
        	m_denseFP = settings.getBoolean(DENSE_FP);
        }
        catch (InvalidSettingsException exx) {
        }
        
        try {
        	m_includeData = settings.getBoolean(CFG_INCLUDE_DATA);
        }
        catch (InvalidSettingsException exx) {
        }
        
        // View texts and status flags share one try block: a missing key stops the rest of the
        // block but keeps the values already read.
        try {
	        for (int i=0; i<1; i++) {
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
        }
        catch (InvalidSettingsException iex) {
        }
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // check if the settings could be applied to our model
        // Do not actually set any values of any member variables.

        String loadedVersionString = "";
        // Only the two thresholds can make validation fail: numericArgument rejects a missing or
        // non-numeric value. The other keys are read inside try blocks and ignored.
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        }
        catch (Exception exx) {
        }
        
        try {
        	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
        	if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
        		logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
        	}
        	else if (!currentVersionString.equals(loadedVersionString)) {
        		logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
        	}
        }
        catch (Exception exx) {
        }
        
        try {
            String s = settings.getString(CFG_COLUMN_NAME);
        }
        catch (Exception exx) {
        }

        numericArgument(settings.getString(CFG_OMIT_LESS), CFG_OMIT_LESS);
        numericArgument(settings.getString(CFG_OMIT_MORE), CFG_OMIT_MORE);
        
        try {
            boolean b = settings.getBoolean(CFG_OMIT_IN_SINGLE);
        }
        catch (InvalidSettingsException exx) {
        }
        
        try {
            boolean b = settings.getBoolean(CFG_OMIT_SET_IN_ALL);
        }
        catch (InvalidSettingsException exx) {
        }
        
        try {
            boolean b = settings.getBoolean(CFG_FORCE_BINARY);
        }
        catch (InvalidSettingsException exx) {
        }
        
        try {
            boolean b = settings.getBoolean(DENSE_FP);
        }
        catch (InvalidSettingsException exx) {
        }
        
        try {
            boolean b = settings.getBoolean(CFG_INCLUDE_DATA);
        }
        catch (InvalidSettingsException exx) {
        }
		
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	
    	// Restores status flags and view texts from internalData.xml if it exists. A missing key
    	// raises InvalidSettingsException, which is rethrown as an IOException with the original
    	// as its cause.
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

    	// Each view's texts sit in their own sub-config, view_0, the layout saveInternals writes.
    	for (int i=0; i<1; i++) {
      	  Config subConfig = config.getConfig("view_"+i);
	    	  viewText[i] = subConfig.getString("view");
	    	  beforeViewText[i] = subConfig.getString("bview");
	    	  afterViewText[i] = subConfig.getString("aview");
	    	  viewTextIsHTML[i] = subConfig.getBoolean("hview");
    	}
    	}
    	}
		catch (InvalidSettingsException ise) {
			IOException ioe = new IOException(ise.getMessage());
	        ioe.initCause(ise);
	        throw ioe;
		}
        // load internal data. 
        // Everything handed to output ports is loaded automatically (data
        // returned by the execute method, models loaded in loadModelContent,
        // and user settings set through loadSettingsFrom - is all taken care 
        // of). Load here only the other internals that need to be restored
        // (e.g. data used by the views).
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	// Writes status flags and, per view, the texts and HTML flag; null texts are written as
    	// empty strings so loadInternals always finds every key.
    	Config config = new NodeSettings("FingerPrintShow_internal");
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);

    		for (int i=0; i<1; i++) {
    				Config subConfig = config.addConfig("view_"+i);
    				if (viewText[i] != null) {
	      			  	// Removes form-feed characters (char 12) before saving; the field itself
	      			  	// is updated too, so the live view loses them as well.
	      			  	viewText[i] = viewText[i].replaceAll(String.valueOf((char)12),"");
			          	subConfig.addString("view", viewText[i]);
    				}
    				else {
    					subConfig.addString("view", "");
    				}
    				subConfig.addBoolean("hview", viewTextIsHTML[i]);
	    	  			if (beforeViewText[i] != null) {
			              subConfig.addString("bview", beforeViewText[i]);
	    	  			}
	    	  			else {
			              subConfig.addString("bview", "");
	    	  			}
	    	  			if (afterViewText[i] != null) {
			              subConfig.addString("aview", afterViewText[i]);
	    	  			}
	    	  			else {
			              subConfig.addString("aview", "");
	    	  			}
    			}
            Config settings = config;
        	// The file name must match the one loadInternals reads.
        	File f = new File(nodeInternDir, "internalData.xml");
        	FileOutputStream fos = new FileOutputStream(f);
    	  config.saveToXML(fos);
        
        // save internal data.
        // Everything handed to output ports is saved automatically (data
        // returned by the execute method, models saved in the saveModelContent,
        // and user settings saved through saveSettingsTo - is all taken care 
        // of). Save here only the other internals that need to be preserved
        // (e.g. data used by the views).
    }
}
