/*
 * Runs the applyhtreat program from the DRARALIN installation on one structure column of a KNIME
 * table and builds the output table from the files it writes. configure derives the output spec
 * from the chosen column and the output settings without touching files. execute writes the column
 * to temp files: one file per row for PDB input, otherwise one file for the whole column. It then
 * runs the command on a worker thread while a second thread feeds process output into the view
 * arrays, and finally reads the result files back into the output table. The view arrays and the
 * status flags are shared by both threads and by the MAEFileUtils view helpers, and they are saved
 * and restored through the settings and internals methods.
 */
package com.draralin.knime.node.applyhtreat;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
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
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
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
 * This is the model implementation of ApplyHTreat. Runs the Draralin applyhtreat utility on a structure column.
 *
 */
public class ApplyHTreatNodeModel extends SchroNodeModel {

    /**
     * Set the default settings and the view parameters.
     */
    @SuppressWarnings("unchecked")
    protected ApplyHTreatNodeModel()
    {
	// Passes one and one to SchroNodeModel, the same counts that m_numInports and m_numOutports
	// get below.
	super(1,1);
	
	// The default settings.
	useWinRun = new boolean[1];
	// Each per-process array has a single slot because the node runs one command line;
	// useWinRun[0] keeps Java's default of false, so all three Windows launch flags start out
	// false.
	useWinSh = new boolean[1];
	useWinNothing = new boolean[1];
	useWinSh[0] = false;
	useWinNothing[0] = false;
	executableHasViewThatReadsFromStream = new boolean[1];
	// Marks view 0 as fed from the running program's output stream; execute sets viewIsStream[0]
	// to true to match.
	executableHasViewThatReadsFromStream[0] = true;
	viewStreamFromExec = new int[1];
	// The add-to-view arrays have length zero, so there are no extra view sources, and every loop
	// bounded by their length runs zero times.
	addToViewStreamFromExec = new int[0];
	viewStream = new int[1];
	addToViewStream = new int[0];
	addToViewStreamViewNumber = new int[0];
	viewIsStream = new boolean[1];
	addToViewIsStream = new boolean[0];
	viewFiles = new File[1];
	addToViewFiles = new File[0];
        // An empty column name is resolved later: configure passes it through validateSpecs, and
        // both configure and execute fall back to column 0 when the name is not found.
        m_columnName="";
        // This is the same string loadValidatedSettingsFrom derives when include_input and
        // replace_column are both true.
        m_outputColumnStruct = "Output replaces Input";
        m_outputType = "Maestro";
        m_useOutputColumnName = false;
        m_outputColumnName="";
        m_numOutports = 1;
        m_numInports = 1;
        // Resolved here so a freshly created node has an output extension; configure resolves it
        // again after settings are loaded.
        m_outputTypeObj = TypeObject.get(m_outputType);
        // These four flags are read back only by loadValidatedSettingsFrom when
        // output_column_struct is missing from the settings.
        m_includeInput = true;
        m_replaceColumn = true;
        m_notReplaceColumn = false;
        m_includeInputNotReplaceColumn = false;

	viewShouldLogOnError = new boolean[1];
	viewTextIsHTML = new boolean[1];
	beforeViewText = new String[1];
	viewText = new String[1];
	afterViewText = new String[1];
	// Stays 0 until an execution finishes successfully.
	m_endOfExecutionTime=0L;
        
	// The bound of 1 matches the length of each per-view array allocated above.
	for (int i=0; i < 1; i++) {
	    beforeViewText[i] = "";
	    viewText[i] = "";
	    afterViewText[i] = "";
	    viewTextIsHTML[i] = viewShouldLogOnError[i] = false;
	}
	viewFilesIS = new InputStream[1];
	viewFilesIS2 = new InputStream[1];
	addToViewFilesIS = new InputStream[0];
	addToViewFilesIS2 = new InputStream[0];
	execISout = new InputStream[1];
	execISerr = new InputStream[1];
	// The thread and process slots stay null until execute starts its worker threads.
	m_thread = new Thread[1];
	m_thread[0] = null;
	m_procArr = new Process[1];
	m_procArr[0] = null;
        // Self-reference that is handed to the MAEFileUtils view helpers and used for the column
        // lookups in execute and configure.
        thisObj = this;
    }

    ApplyHTreatNodeModel thisObj = null;
    /**
     * Job-name prefix: execute calls getJobName with "ApplyHTreat_" and uses the result to name
     * every temp file.
     */
    static String nodeName = "ApplyHTreat";

     /**
      * Formats the current time as "HH:mm:ss MM.dd.yyyy" for log lines; if building or using that
      * pattern throws, it falls back to the locale's short date with long time.
      */
     static String getDateString()
     { 
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        }
        catch(Exception ex) {
             return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
        }
              
      }
    
    /**
     * Holds the running Process; the exec thread stores each process here before waiting on it, so
     * clearProc, reloadProc and the view helpers can reach the live process.
     */
    Process[] procs = new Process[1];
    boolean[] useWinRun;
    boolean[] useWinSh;
    boolean[] useWinNothing;
    boolean[] executableHasViewThatReadsFromStream;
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
     * Hands all view and stream arrays to MAEFileUtils.clearProc for the given process slot and
     * refreshes the views only when the helper returns true.
     */
    public void clearProc(int procNum) {
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
                                            addToViewStreamFromExec, viewStream, viewText, addToViewStream, 
                                            addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
                                            viewTextIsHTML, execISout, execISerr, logger, procNum);
        if(shouldNotify)
            notifyViews(this);
    }
    /**
     * Hands the view configuration, the stream arrays and procs to MAEFileUtils.reloadProc for the
     * given process slot; unlike clearProc it does not notify views itself.
     */
    public void reloadProc(int procNum)
    {
	MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
        viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream,
        addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
        execISout, execISerr, procs, procNum);
    }

    /**
     * Pdb appears only among the input types, and a Pdb column switches execute to one command per
     * row; Smiles appears only among the output types.
     */
    static String[] m_allowedInputTypes = {"Maestro", "Sdf", "Mol2", "Pdb"};
    static String[] m_allowedOutputTypes = {"Maestro", "Sdf", "Mol2", "Smiles"};

    // various instance variables
    String m_columnName;
    /**
     * Holds one of "Output replaces Input", "Input plus Output" or "Output only", and is passed to
     * createDataTableSpec and prepareOutput as the layout of the output column.
     */
    String m_outputColumnStruct;
    String m_outputType;
    /**
     * Saved and loaded with the settings; execute and configure fill in m_outputColumnName when it
     * is empty whatever this flag says.
     */
    boolean m_useOutputColumnName;
    String m_outputColumnName;
    /**
     * Sizes every per-port array built in execute and configure.
     */
    int m_numOutports;
    int m_numInports;
    TypeObject m_outputTypeObj;

    // keys accessing all the components of the model
     static String CFG_INCLUDE_INPUT = "include_input";
     boolean m_includeInput;
     /**
      * Keys read only when the settings lack output_column_struct; they decide which of the three
      * layout strings is derived.
      */
     static String CFG_REPLACE_COLUMN = "replace_column";
     boolean m_replaceColumn;
     static String CFG_NOT_REPLACE_COLUMN = "not_replace_column";
     boolean m_notReplaceColumn;
     static String CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN = "include_input_not_replace_column";
     boolean m_includeInputNotReplaceColumn;
	

    // logger messages go to the KNIME console
    public static NodeLogger logger = NodeLogger.getLogger(ApplyHTreatNodeModel.class);
    
    /**
     * Per-view state indexed by view number, each of length one; the view helpers write these
     * while the node runs, and saveInternals and loadInternals persist the text and HTML flag.
     */
    public boolean[] viewShouldLogOnError;
    public boolean[] viewTextIsHTML;
    public String[] beforeViewText;
    public String[] viewText;
    public String[] afterViewText;
    public long m_endOfExecutionTime;
    /**
     * Input streams opened for the views and the process output; releaseTempResources closes them
     * all through closeAllViewInputStreams.
     */
    public InputStream[] viewFilesIS;
    public InputStream[] viewFilesIS2;
    public InputStream[] addToViewFilesIS;
    public InputStream[] addToViewFilesIS2;
    public InputStream[] execISout;
    public InputStream[] execISerr;
    /**
     * Slot for the view-updating thread; the array itself is passed to the view helper and to
     * prepareOutput.
     */
    Thread[] m_thread;
    public Process[] m_procArr;

    /**
     * Checks the license and temp directory, writes the input files, runs the command and waits
     * for it, then converts the output files into the result table. Each failure after the threads
     * finish releases temp resources before throwing.
     */
    @SuppressWarnings("unchecked")
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception 
    {
    HashMap[] smilesColToMolCol = new HashMap[1];
	for (int i=0; i<1; i++)
	    smilesColToMolCol[i] = new HashMap<String,Integer>();

	// Empties the inherited allJobIdsToWaitFor vector so nothing from an earlier execution is
	// carried into this one.
	allJobIdsToWaitFor.removeAllElements();

	// Every temp file and reader is registered here so releaseTempResources can remove or close it
	// on every exit path after the process finishes.
	final Vector<File> allTempFiles = new Vector<File>();
	final Vector<Reader> allTempReaders = new Vector<Reader>();

	// The license is checked before any file is written or any process is started.
	if (!DraralinUIPlugin.getHasLicense())
	    throw new Exception("License is not correctly set");
	// The temp directory from the "temp.dir" preference holds the input and output files and is
	// also the working directory of the process, which is why the command can use bare file names.
	final String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
	final File tmpDirF = new File(tmpDirStrF);

	if (!tmpDirF.exists() || !tmpDirF.isDirectory())
	    throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");

	for (int viewNum=0; viewNum < 1; viewNum++) {
	    beforeViewText[viewNum] = viewText[viewNum] = afterViewText[viewNum] = "";
	    viewTextIsHTML[viewNum] = false;
	}
	
	// If DRARALIN is unset, the node is put into the Error state and the views are notified before
	// the exception is thrown, so the view shows the failure.
	final String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");

	if (draralinVarTMP == null) {
	    FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
            m_isComplete = false;
	    m_isCanceled=false;
	    m_isRunning=false;
	    m_isError = true;
	    m_status = "Error";
	    notifyViews(this);

	    throw(e);
	}
        // The trailing separator lets paths be built by plain concatenation; with DRARALIN set to
        // X, the command base becomes X, the separator, "utilities", the separator, then
        // "applyhtreat".
        final String draralinVar = draralinVarTMP + MAEFileUtils.separator;
        final File tmpDir = tmpDirF;

	// The execution context is kept in the inherited m_exec for the duration of the run and set
	// back to null only on the successful path.
	m_exec = exec;

            String cmdlines[] = new String[1];
            // hasErrorsForLine is later passed to prepareOutput; the other two arrays are only
            // initialised here.
            boolean[] hasErrors = new boolean[1];
            boolean[] hasAllErrors = new boolean[1];
            boolean[] hasErrorsForLine = new boolean[1];
            for( int cmdIndex=0; cmdIndex < 1; cmdIndex++) {
              hasErrors[cmdIndex] = false; 
              hasAllErrors[cmdIndex] = true; 
              hasErrorsForLine[cmdIndex] = false; 
            } 

            // Clears the process slot so the view helpers cannot see a process left over from an
            // earlier run.
            for (int procNum=0; procNum < 1; procNum++) {
              procs[procNum] = null;
            }

            // reset the view settings
            for (int viewNum=0; viewNum < 1; viewNum++) {
              // Resets view 0 to no stream and no file; it is set to stream mode just before the
              // threads start.
              viewStreamFromExec[viewNum] = 0;
              viewStream[viewNum] = 0;
              viewIsStream[viewNum] = false;
              viewFiles[viewNum] = null;
            }

            // Runs zero times because the add-to-view arrays have length zero.
            for (int addToViewNum=0; addToViewNum < 0; addToViewNum++) {
              addToViewStreamFromExec[addToViewNum] = 0;
              addToViewStream[addToViewNum] = 0;
              addToViewStreamViewNumber[addToViewNum] = 0;
              addToViewFiles[addToViewNum] = null;
              addToViewIsStream[addToViewNum] = false;
            }

	    // Initialize command line(s)
	    for(int index=0; index < 1; index++) {
		// Only the program path goes in here; input and output names are appended with two-space
		// separators, either once below for the whole table or per row inside the exec thread.
		cmdlines[index] = draralinVar + "utilities" + MAEFileUtils.separator + "applyhtreat " + " ";
	    }

            // A missing or renamed column gives -1, and the node then falls back to the first
            // column instead of failing.
            int columnIndex = inData[ 0 ].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
            if (columnIndex < 0) {
                columnIndex = 0;
            }
            // The type of the chosen column, restricted to m_allowedInputTypes, supplies the input
            // file extension and the enum that selects per-row mode.
            TypeObject inputTypeObj = NodeUtils.getTypeObject(inData[ 0 ].getDataTableSpec().getColumnSpec(columnIndex).getType(),m_allowedInputTypes); 
            String inExt = inputTypeObj.getExt();
            NodeUtils.TypeEnum inTypeEnum = inputTypeObj.getTypeEnum();
            // The job name prefixes all temp file names, which lets releaseTempResources delete
            // every file in the temp directory that starts with it.
            String jobname = getJobName(nodeName + "_");
            boolean foreachrow;
            String[][] outputFileNames = null;
            String[][][] outputFileNamesARR = null;
          
            // The table size is cast to int and used both to size the per-row name arrays and to
            // bound the exec loop.
            int row_count = (int) inData[0].size();
              
            // PDB input is processed one row at a time
            foreachrow = ( inTypeEnum.equals(NodeUtils.TypeEnum.PDB) );
            // Only PDB input is run row by row; every other type is written to one file and run
            // once.
            if ( foreachrow ) {
              // Indexed as [port][row][command]: the row index is 0-based while the file numbering
              // is 1-based, so row 3 is stored at index 2.
              outputFileNamesARR = new String[m_numOutports][][];
              outputFileNamesARR[0] = new String[row_count][];
              for(int row=0; row < row_count; row++) {
                outputFileNamesARR[0][row] = new String[1];
              }
            }
            else {
              // In single-file mode there is one output file name per port.
              outputFileNames = new String[m_numOutports][1];
            }
            
            final String outExt = m_outputTypeObj.getExt();
            // Filled only in single-file mode by prepareFileFromColumn and left null in per-row
            // mode; prepareOutput receives it either way.
            HashMap<String,String> keyToTitle = null;

            // prepare input file(s) for the command line
            if ( foreachrow ) {
              for( int cmdIndex=0; cmdIndex < 1; cmdIndex++) {

                // Rows are numbered from 1, so row 3 is written to jobname + "3" + inExt and its
                // result is expected as jobname + "3-out" + outExt.
                int rowNumber = 1;
                RowIterator ri = inData[cmdIndex].iterator();
                while (ri.hasNext()) {
                  DataRow dr = ri.next();
                  File rowInputFile = new File(tmpDir + MAEFileUtils.separator + jobname + rowNumber + inExt);
                  // Deletion on JVM exit is a backup; the file is also registered in allTempFiles
                  // for releaseTempResources.
                  rowInputFile.deleteOnExit();
                  long prevTime = System.currentTimeMillis();
                  logger.info("Preparing input file for Row#" + rowNumber + " : '" + rowInputFile.getAbsolutePath() + "'");

                  // Writes only this row's structure cell to its own input file.
                  MAEFileUtils.writeInputFileForCell(rowInputFile, inTypeEnum, dr.getCell(columnIndex), -1, rowNumber, dr);

                  allTempFiles.add(rowInputFile);
                  logger.info("Finished preparing file time " + ( System.currentTimeMillis() - prevTime )/1000.0 + " seconds");

                  String output_filename = jobname + rowNumber  +  "-out" + outExt;   
                  // Records the relative output name the exec thread will produce for this row, so
                  // prepareOutput can find it in the temp directory.
                  outputFileNamesARR[cmdIndex][rowNumber - 1][0] = output_filename; // For later use to populate the output mol/struct column(s)
               
                  ++rowNumber;
                } // while
              } // for cmdIndex
            } // if foreachrow
            else { // all rows go into a single input file

              long prevTime = System.currentTimeMillis();
              keyToTitle = new HashMap<String,String>();
              // Writes the whole column to one file in the temp directory, registers it in
              // allTempFiles and fills keyToTitle for use when the output is read back.
              File inputFile = NodeUtils.prepareFileFromColumn(inData[0], jobname, 
                                              m_columnName, m_allowedInputTypes, tmpDirF,
                                              logger, false, allTempFiles, keyToTitle);

              logger.info("Finished preparing file time " + getElapsedTime(prevTime)); 

              String previousCmd = cmdlines[0];
              // Appends the input name and then the output name to the base command; bare names
              // work because the process runs in tmpDir.
              cmdlines[0] = previousCmd + "  " + inputFile.getName();
              String output_filename = jobname + "-out" + outExt;
              String currentCmd = cmdlines[0];
              cmdlines[0] = currentCmd + "  " + output_filename;
              outputFileNames[0][0] = output_filename;  // For later use to populate the output mol/struct column(s)
            } // else
             
            // create the exec thread with the information given when execute was called
            final Exception[] execFailure = new Exception[1];
            // Runs the command line or the per-row command lines one after another, waiting for
            // each process to end before starting the next.
            final Thread execThread = new Thread() {
				
		public void run() {
                  try {	
                    Process proc=null;
                    String[] execArr;
                    String input_file, output_filename;

		// On Windows every command goes through run.bat, so the script is put in place before the
		// first launch.
		if (MAEFileUtils.isWindows) {
		    MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
		}
                    if ( foreachrow ) {
                      // cmdlines[0] holds only the base command in per-row mode, so each row's
                      // full command is rebuilt from it; the output name replaces the input's last
                      // dot suffix, so "J3.pdb" in the temp directory becomes "J3-out" plus outExt
                      // in the same directory.
                      for (int rowNumber=1; rowNumber <= row_count; rowNumber++) {
                        logger.info("Executing Row#" + rowNumber);
                        input_file = tmpDir + MAEFileUtils.separator + jobname + rowNumber + inExt;
                        String cmdline = cmdlines[0];

                        cmdline = cmdline + "  " +  input_file ;    
                        output_filename = MAEFileUtils.substringUntilLast(input_file,".") + "-out" +  outExt; 
                        cmdline = cmdline + "  " + output_filename;
                        long prevTime = System.currentTimeMillis();
                        execArr = new String[] { cmdline }; 
                        // On Windows the whole command string is converted and then wrapped as an
                        // argument to the quoted run.bat path taken from DRARALIN_KNIME_SCRIPTS.
                        if(MAEFileUtils.isWindows) {
                            execArr[execArr.length-1] = MAEFileUtils.convertFileName(execArr[execArr.length-1]);
                            execArr = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArr[execArr.length-1]  };
                        }
                        logger.info(getDateString()+": Running cmdline='" + execArr[execArr.length-1]+ "'");               
                          // execArr is built with one element on every path above, so the
                          // MAEFileUtils.exec branch is the one taken.
                          if (execArr.length == 1) {
                            proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
                          }
                          else {
                            proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
                          }
                          // The process is published before waitFor so cancel handling and the
                          // view helpers can reach it while it runs.
                          procs[0] = proc;
                          proc.waitFor();
                     	  // A cancel seen after a row finishes stops any further rows from
                     	  // starting; execute handles the canceled state once the thread has
                     	  // ended.
                     	  if (m_isCanceled)
		            return;
                          logger.info("Completed time " + ( System.currentTimeMillis() - prevTime )/1000.0 + " seconds");
                      } // end of for
                    } // if foreachrow        
                    else {  // single command line for all rows
                    long prevTime = System.currentTimeMillis();
                    logger.info(getDateString() + ": " + "Running cmdline[0]='" + cmdlines[0]+"'");
                    execArr = new String[] { cmdlines[0] };
                    
                    if(MAEFileUtils.isWindows)
                    {
                        execArr[execArr.length-1] = MAEFileUtils.convertFileName(execArr[execArr.length-1]);

                        // run the command through the run.bat script
                        execArr = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArr[execArr.length-1]  };
                        logger.info("WINDOWS: '" + execArr[execArr.length-1] + "'");
                    }
                    if (execArr.length == 1) {
                        proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
                      }
                      else {
                        proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
                      }
                      procs[0] = proc;
                      proc.waitFor();
                      if (m_isCanceled)
                        return;
                      logger.info("Completed time " + ( System.currentTimeMillis() - prevTime )/1000.0 + " seconds");
                    } // else
                    // The last process started is stored for the view helper once all commands
                    // have returned.
                    m_procArr[0] = proc;
                  } catch (IOException ioe) {
                    ioe.printStackTrace();
                    execFailure[0] = ioe;
                  } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    execFailure[0] = ie;
		  }
		}
            };

            // initialize the view components 
            viewIsStream[0] = true;
            // View 0 reads from a process stream; MAEFileUtils interprets these stream selectors.
            viewStream[0] = 2;
            viewStreamFromExec[0] = 0;

            // clear view text for all views
            for (int viewNum=0; viewNum < 1; viewNum++)
              viewText[viewNum]="";

            // Drops references to streams from an earlier run before the threads start filling
            // them again.
            for (int fileNum=0; fileNum < 1; fileNum++) {
              viewFilesIS[fileNum]=null;
              viewFilesIS2[fileNum]=null;
            }
              
            for (int addToViewNum=0; addToViewNum < 0; addToViewNum++) {
              addToViewFilesIS[addToViewNum]=null;
              addToViewFilesIS2[addToViewNum]=null;
            }
    
            // The node enters the Running state and the views are notified before the worker
            // thread is started.
            m_isComplete = false;
            m_isRunning=true;
            m_isCanceled=false;
            m_isError=false;
            m_status="Running...";
            notifyViews(this);
              
            execThread.start();
            // The stop flag is cleared so the view-updating thread keeps running until the helper
            // decides to stop.
            m_stopThread[0] = false;

            // The second thread hands the exec thread and all view state to
            // waitForExecThreadAndUpdateViews, so the views fill while the program runs.
            m_thread[0] =
              new Thread() {
			
                public void run() {
                  MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread,
                                                              ApplyHTreatNodeModel.this.viewIsStream, ApplyHTreatNodeModel.this.viewStream,
                                                              ApplyHTreatNodeModel.this.viewFilesIS, ApplyHTreatNodeModel.this.viewFilesIS2,
                                                              ApplyHTreatNodeModel.this.viewTextIsHTML, ApplyHTreatNodeModel.this.viewStreamFromExec,
                                                              ApplyHTreatNodeModel.this.beforeViewText, ApplyHTreatNodeModel.this.afterViewText,
                                                              ApplyHTreatNodeModel.this.procs, ApplyHTreatNodeModel.this.addToViewFiles,
                                                              ApplyHTreatNodeModel.this.addToViewFilesIS, ApplyHTreatNodeModel.this.addToViewFilesIS2,
                                                              ApplyHTreatNodeModel.this.addToViewIsStream, ApplyHTreatNodeModel.this.addToViewStream,
                                                              ApplyHTreatNodeModel.this.addToViewStreamViewNumber, ApplyHTreatNodeModel.this.execISout,
                                                              ApplyHTreatNodeModel.this.execISerr, ApplyHTreatNodeModel.this.executableHasViewThatReadsFromStream,
                                                              ApplyHTreatNodeModel.this.viewFiles, ApplyHTreatNodeModel.this.addToViewStreamFromExec,
                                                              ApplyHTreatNodeModel.this.viewText,logger,ApplyHTreatNodeModel.this.thisObj, ApplyHTreatNodeModel.this.m_stopThread, ApplyHTreatNodeModel.this.m_thread, tmpDir);
                  }
              };

            m_procArr[0] = null;
            m_thread[0].start();

            // Waits for the commands to finish; anything thrown while joining is ignored here, and
            // failures inside the thread come back through execFailure.
            try {
              execThread.join();
            }
            catch (Throwable t) {
              }
              
            // The null check covers the case where the slot was cleared, since the helper receives
            // the m_thread array itself.
            if (m_thread[0]!=null)
              m_thread[0].join();
            
            m_thread[0]=null;
            m_procArr[0]=null;

            // Final view refresh after both threads have ended, so output written after the
            // updater's last pass still reaches the views.
            MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2,
                                viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream,
                                addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
                                viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
                                viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);

	    // A cancel during the run releases temp resources, calls the inherited
	    // beforeCanceledException hook, and then throws.
	    if (m_isCanceled) {
		// clean up and delete temporary files if necessary
		releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
              beforeCanceledException();
		throw new Exception("Canceled");
            } // end of isCanceled

	    // An IO or interrupt failure recorded by the exec thread puts the node in the Error state
	    // and is rethrown as is.
	    if (execFailure[0] != null) {
		releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
		setStatus(Status.ERROR);
		throw execFailure[0];
	    }

	    // Describes the single output column: its name and type, plus the input column it replaces
	    // or sits beside according to m_outputColumnStruct.
	    Vector[] output_columns = new Vector[m_numOutports];
	    
            Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
            
            // default to the default column name if one is not supplied
            if (m_outputColumnName.isEmpty())
                m_outputColumnName = m_outputTypeObj.getDefaultColumnName();
            // The default name is written back into the field, so saveSettingsTo stores the name
            // that was actually used.
            NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
            col.replace_input_col = columnIndex;
            column_Vect.add(col);

	    output_columns[0] = column_Vect;

	    // Create the outputBT using output_columns
            //
            // create an array of Vectors, one for each ouport, which in turn will contain
            // all the DataColumnSpecCreators for that port
            String[] outColStruct = new String[1];
            
            outColStruct[0] = m_outputColumnStruct;
            
            // Flags filled by createDataTableSpec and passed on to prepareOutput and
            // populateOutputDataTables.
            boolean[] redoDataTableSpec = new boolean[m_numOutports];
              
            BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];

            Vector[] dataColumnSpecCreators = new Vector[m_numOutports];

            for( int i=0; i<m_numOutports; ++i ){
              dataColumnSpecCreators[i] = new Vector();
            }

            // Set up outputBT with the correct output mol/struct columns etc
            //
                        
            NodeUtils.createDataTableSpec(inData, m_numOutports, output_columns, outColStruct,
                                         dataColumnSpecCreators, redoDataTableSpec);
              
            // One container per output port, created from the column spec creators built above.
            BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
            DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];


            MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
              
            logger.info("Preparing output");

            // A cancellation while reading the results sets the node to the Canceled state; any
            // other failure, running out of memory included, sets Error and is rethrown. Each path
            // cleans up before it throws.
            try { 
              // Reads the result files for each port, with rows named by outputFileNames or
              // outputFileNamesARR depending on foreachrow.
              for (int outSlot=0; outSlot < m_numOutports; outSlot++) {
                NodeUtils.prepareOutput(inData, allColumnSpecs, dataColumnSpecCreators, redoDataTableSpec,
                                 foreachrow, outSlot, output_columns, outColStruct, outputFileNames, outputFileNamesARR,
                                 tmpDir, allTempReaders, allTempFiles, m_thread, exec, keyToTitle,
                                 logger, viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
              } // for e/ slot
            } catch(OutOfMemoryError omex) {
              // OutOfMemoryError is an Error and not an Exception, so it needs its own catch to
              // clean up before it propagates.
              logger.error("OutOfMemoryError: Message='"+omex.getMessage()+"'");
              releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
              setStatus(Status.ERROR);
              throw omex;
            } 
            catch(CanceledExecutionException ceex)  {
                // The canceled state is set field by field, not through setStatus, so the views
                // show "Canceled" before the exception is thrown.
                logger.error("CanceledExecutionException: Message='"+ceex.getMessage()+"'");
                releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
                m_isRunning = false;
                m_status = "Canceled";
                m_isCanceled = true;
                notifyViews(this);
                beforeCanceledException();
                throw new Exception("Canceled");
            } 
            catch(Exception ex)   {
              logger.error("Exception: Message='"+ex.getMessage()+"'");
              releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
              setStatus(Status.ERROR);
              throw ex;
            }

            // Finalize the output BufferedDataTables 
            MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs,
									 dataColumnSpecCreators, exec);

            // On success, temp resources are released only after the output tables are complete,
            // because prepareOutput reads the temp files.
            releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDir);
            exec.setProgress(1.0, "Finished");
            m_isRunning=false;
            m_status="Finished";
            m_isComplete = true;
            notifyViews(this);
            m_exec = null;
            m_endOfExecutionTime = System.currentTimeMillis();
            return outputBT;
    } // end of execute

    /**
     * Nothing is cleared on reset, so view text and status stay until the next execution
     * overwrites them.
     */
    protected void reset() {}

    /**
     * Readers and view streams are always closed; files are deleted only when the "delete.temp"
     * preference is true, both by the jobname prefix (which also catches output files the program
     * wrote) and from the registered list.
     */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, String jobname, File tmpDir) throws Exception {
	MAEFileUtils.clearReaders(allTempReaders);
	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
					      execISout, execISerr);
	if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
	    logger.debug("checking to delete temporary files starting with '"+jobname+"'");
	    MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,jobname,tmpDir);
	    MAEFileUtils.clearFiles(allTempFiles);
	}
    }

    /**
     * Builds the output spec the same way execute does, but from the input spec alone;
     * validateSpecs may replace m_columnName with a column of an allowed type.
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

	int inport = 0;
	int outport = 0;
        m_columnName = validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);
            
        int columnIndex = inSpecs[0].findColumnIndex(thisObj.m_columnName);
        if ( columnIndex < 0 ) {
          columnIndex=0;
        }
            
        Vector[] output_columns = new Vector[m_numOutports];
        Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
        // Resolved again here so an output type changed in the settings is in effect before
        // execute reads its extension.
        m_outputTypeObj = TypeObject.get(m_outputType);
        if (m_outputColumnName.isEmpty())
            m_outputColumnName = m_outputTypeObj.getDefaultColumnName();
        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
        col.replace_input_col = columnIndex;
        column_Vect.add(col);
        output_columns[0] = column_Vect;
        
	// create an array of Vectors, one for each ouport, which in turn will contain
        // all the DataColumnSpecCreators for that port
        String[] outColStruct = new String[1];
        
        outColStruct[0] = m_outputColumnStruct;
        
        boolean[] redoDataTableSpec = new boolean[m_numOutports];

        Vector[] dataColumnSpecCreators = new Vector[m_numOutports];

        for( int i=0; i<m_numOutports; ++i ){
          dataColumnSpecCreators[i] = new Vector();
        }

        // Set up outputBT with the correct output mol/struct columns etc
        //
            
        NodeUtils.createDataTableSpec(inSpecs[inport], outport, output_columns, outColStruct,
                                      dataColumnSpecCreators, redoDataTableSpec);
        
		// Sized for all ports, but only the one at outport is filled.
		DataTableSpec[] dts = new DataTableSpec[m_numOutports];

		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport].size()];
            
        DataColumnSpecCreator dcsc = null;
        int j = 0;
        // Converts the spec creators, in order, into the column specs of the output table.
        for(final Enumeration en = dataColumnSpecCreators[outport].elements();en.hasMoreElements();){
          dcsc = (DataColumnSpecCreator) en.nextElement();
          allDataColumnSpecsForTable[j] = dcsc.createSpec();
          j++;
        }

	dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);
        
       return dts;
	
    } // end of protected DataTableSpec[] configure

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Saves five node settings plus the plugin's Bundle-Version header; loading and validation
        // compare that header only to decide what to log.
        settings.addString("column_name", m_columnName);
        settings.addString("output_column_struct", m_outputColumnStruct);
        settings.addString("output_type",m_outputType);
        settings.addBoolean("use_output_column_name", m_useOutputColumnName);
        settings.addString("output_column_name", m_outputColumnName);
        settings.addString("draralin_plugin_version",DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

        // The version is read only for logging; a missing key leaves the empty string, which is
        // logged as a node from an older release.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
        }

        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            } else if (!currentVersionString.equals(loadedVersionString)) {
                logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
            }
        } catch (Exception e) {
        }

        try {
            // A missing column_name keeps the current value here; validateSettings is the method
            // that requires the key.
            m_columnName = settings.getString("column_name");
        } catch (Exception e) {
        }
	// Without output_column_struct the layout comes from the two boolean keys: include_input true
	// and replace_column false gives "Input plus Output", and include_input false gives "Output
	// only". If either boolean is missing, the InvalidSettingsException propagates.
	try {
            m_outputColumnStruct = settings.getString("output_column_struct");
        } catch (InvalidSettingsException ex) {
            m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
            m_replaceColumn = settings.getBoolean(CFG_REPLACE_COLUMN);

            if (m_includeInput && m_replaceColumn) {
                m_outputColumnStruct = "Output replaces Input";
            } else if (m_includeInput) {
                m_outputColumnStruct = "Input plus Output";
            } else {
                m_outputColumnStruct = "Output only";
            }
        }
        
        try {
            m_outputType = settings.getString("output_type");
	    // "Sd" is renamed to "Sdf", the spelling used in m_allowedOutputTypes and passed to
	    // TypeObject.
	    if(m_outputType.equals("Sd")) {
		m_outputType = "Sdf";
	    }
            // These reads share one try with output_type, so a missing output_type also skips the
            // column-name settings and keeps their current values.
            m_useOutputColumnName = settings.getBoolean("use_output_column_name");
            m_outputColumnName = settings.getString("output_column_name");
        } catch (Exception e) {
        }

        // View text and status are read from the settings if present; the first missing key ends
        // the block, and values read before it are kept.
        try {
	    for(int viewNum=0; viewNum < 1; viewNum++)
	    {
		viewText[viewNum] = settings.getString("view_"+viewNum);
		beforeViewText[viewNum] = settings.getString("bview_"+viewNum);
		afterViewText[viewNum] = settings.getString("aview_"+viewNum);
		viewTextIsHTML[viewNum] = settings.getBoolean("hview_"+viewNum);
	    }
            m_status = settings.getString("status_setting");
            m_isRunning = settings.getBoolean("isrunning_setting");
            m_isCanceled = settings.getBoolean("iscanceled_setting");
            m_isComplete = settings.getBoolean("iscomplete_setting");
            m_isError = settings.getBoolean("iserror_setting");
        } catch ( InvalidSettingsException e) {
            // ignore; use default values
        }
    } // end of loadValidatedSettingsFrom()

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

        // Requires column_name and either output_column_struct or both boolean layout keys; the
        // output type keys are optional, and the version is used only for logging.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
        }

        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            } else if (!currentVersionString.equals(loadedVersionString)) {
                logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
            }
        } catch (Exception e) {
        }

        settings.getString("column_name");
        try {
            settings.getString("output_type");
            settings.getBoolean("use_output_column_name");
            settings.getString("output_column_name");
        } catch (Exception e) {
        }

        try {
            settings.getString("output_column_struct");
        } catch (InvalidSettingsException ex) {
            settings.getBoolean(CFG_INCLUDE_INPUT);
            settings.getBoolean(CFG_REPLACE_COLUMN);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
// Restores status and view text from internalData.xml when it exists; a missing status key becomes
// an IOException with the settings exception as its cause, while a missing view sub-config is
// skipped.
try {
	File f = new File(nodeInternDir, "internalData.xml");
        if(f.exists())
        {

	   FileInputStream fis = new FileInputStream(f);
 	   NodeSettingsRO config = NodeSettings.loadFromXML(fis);
 	   fis.close();

           
		m_status = config.getString("status_setting");
                m_isRunning = config.getBoolean("isrunning_setting");
                m_isCanceled = config.getBoolean("iscanceled_setting");
                m_isComplete = config.getBoolean("iscomplete_setting");
                m_isError = config.getBoolean("iserror_setting");
	   for(int viewNum=0; viewNum < 1; viewNum++)
	   {
		try
		{
			Config subConfig = config.getConfig("view_"+viewNum);
			viewText[viewNum] = subConfig.getString("view");
			beforeViewText[viewNum] = subConfig.getString("bview");
			afterViewText[viewNum] = subConfig.getString("aview");
			viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
		}
		catch(Exception e)
		{
		}
	   }
        }
	} catch (InvalidSettingsException e) {
            final IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File nodeInternDir,final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	// Writes the status flags and one "view_N" sub-config holding the view, hview, bview and aview
	// keys, matching what loadInternals reads; null strings are stored as empty strings.
	Config config = new NodeSettings("ApplyHTreat_internal");


		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

	for(int viewNum=0; viewNum < 1; viewNum++) {
	    Config subConfig = config.addConfig("view_"+viewNum);
	    if (viewText[viewNum] != null)
	    {
		// The form feeds are removed from the field itself as well as from the saved copy.
		viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'),""); // strip form feed characters
		subConfig.addString("view", viewText[viewNum]);
	    }
	    else
		subConfig.addString("view", "");
		subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

	    if (beforeViewText[viewNum] != null)
		subConfig.addString("bview", beforeViewText[viewNum]);
	    else
		subConfig.addString("bview", "");

	    if (afterViewText[viewNum] != null)
		subConfig.addString("aview", afterViewText[viewNum]);
	    else
		subConfig.addString("aview", "");
	}
	File f = new File(nodeInternDir, "internalData.xml");
	FileOutputStream fos = new FileOutputStream(f);
	config.saveToXML(fos);
    }

}
