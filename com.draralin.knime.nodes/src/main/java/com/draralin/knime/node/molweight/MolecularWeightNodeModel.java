/*
 * Writes one chosen structure column of the input table to a temporary file, runs the
 * canvasMolDescriptors utility with -MW on it in a background thread, and reads the CSV file it
 * writes back into a table with Title and Molecular Weight columns, optionally preceded by copies
 * of every input column renamed with an "_input" suffix. configure picks and checks the structure
 * column and builds the same column layout that execute builds, so the two must change together.
 * The per-view arrays (streams, texts, flags) are reset and filled by execute and handed to
 * MAEFileUtils helpers; a second thread uses them to feed process output into the views while
 * execute waits, and clearProc and reloadProc act on the same arrays. saveSettingsTo and
 * loadValidatedSettingsFrom persist the column name and the include-input flag, while
 * saveInternals and loadInternals persist the status flags and view texts in internalData.xml.
 */
package com.draralin.knime.node.molweight;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.ByteCountingStream;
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
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.StringCell;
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

public class MolecularWeightNodeModel extends SchroNodeModel {

	/**
	 * Set to this in the constructor so the anonymous thread in execute can pass the model to
	 * MAEFileUtils, because inside an anonymous Thread subclass "this" refers to the thread.
	 */
	MolecularWeightNodeModel thisObj=null;
	/**
	 * Used as the root name of the config that saveInternals writes.
	 */
	static String nodeName="MolecularWeight";

	/**
	 * @return the current date/time, i.e. "10:11:12 04.27.2011"
	 */
	static String getDateString() {
			try {
				//create a SimpleDateFormat instance with our desired date format HH:MM:SS MM.DD.YYYY
				SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm:ss MM.dd.yyyy");
				//get the current date/time
				Calendar cal=Calendar.getInstance();
				//use our date format to get the date/time at this instant as a string
				return sdf.format(cal.getTime());
			} catch(Exception ex) {}
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
		    	DateFormat.LONG);
	    return df.format(Calendar.getInstance().getTime());
		}

	/*
	 * Process and view bookkeeping for the external executable.
	 */
	Process[] procs=new Process[1];

	/**
	 * These flags pick how execThread launches the command on Windows. The constructor leaves all
	 * three false, which selects the run.bat wrapper branch.
	 */
	boolean useWinRun[] = new boolean[1];
	boolean useWinSh[] = new boolean[1];
	boolean useWinNothing[] = new boolean[1];
	/**
	 * Set to true in the constructor and passed to the helpers that read process output into the
	 * views.
	 */
	boolean executableHasViewThatReadsFromStream[] = new boolean[1];
	int viewStreamFromExec[] = new int[1];
	/**
	 * The addToView arrays have length zero, so the execute loops over them never run and the
	 * helpers receive empty arrays.
	 */
	int addToViewStreamFromExec[] = new int[0];
	int viewStream[] = new int[1];
	int addToViewStream[] = new int[0];
	int addToViewStreamViewNumber[] = new int[0];
	boolean viewIsStream[] = new boolean[1];
	boolean addToViewIsStream[] = new boolean[0];
	File viewFiles[]=new File[1];
	File addToViewFiles[]=new File[0];

	/**
	 * Hands all view state for procNum to MAEFileUtils.clearProc and notifies the views only when
	 * that helper returns true.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify=MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
		if (shouldNotify) 
			notifyViews(this);
	}

	/**
	 * Delegates to MAEFileUtils.reloadProc with the same arrays; unlike clearProc it never
	 * notifies the views itself.
	 */
	public void reloadProc (int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream,
				addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr,procs, procNum);
	}
    //config key used to save the node's settings
	static String CFG_COLUMN_NAME = "column_name";

	/**
	 * Name of the structure column to process. configure may replace it with the first SMILES or
	 * SDF column, and execute falls back to column 0 when the name is not in the table.
	 */
	String m_columnName;

	/**
	 * Holds the temporary input file name, not a column name. Its part before the last dot names
	 * the output .csv and is the prefix used to delete temporary files.
	 */
	String m_fn_columnName;
	static String CFG_INCLUDE_INPUT = "include_input";
    /**
     * When true, each output row begins with all cells of the matching input row, and reading
     * stops once the input rows run out.
     */
    boolean m_includeInput;
    public static NodeLogger logger =
            NodeLogger.getLogger(MolecularWeightNodeModel.class);
       /**
        * All view arrays have length one, one slot per view, matching the loop bound of 1 used
        * throughout this class.
        */
       public boolean viewShouldLogOnError[];
    public boolean viewTextIsHTML[];
    public String beforeViewText[];
    public String viewText[];
    public String afterViewText[];
    
    /**
     * Set only at the successful end of execute.
     */
    public long m_endOfExecutionTime=0;

    /**
     * Every exit path of execute after the process run closes these streams through
     * closeAllViewInputStreams.
     */
    public InputStream viewFilesIS[];
    public InputStream viewFilesIS2[];
    public InputStream addToViewFilesIS[];
    public InputStream addToViewFilesIS2[];
    public InputStream execISout[];
    public InputStream execISerr[];
    
    /** Executable threads for process 1 */
    Thread m_thread[];
    /**
     * execThread stores the finished process in slot 0 only after waitFor returns normally;
     * execute clears the slot around the watcher thread's run.
     */
    public Process m_procArr[];

    /**
     * Constructor for the node model.
     */
    protected MolecularWeightNodeModel() {
    
        // One input port and one output port; execute and configure read only index 0 of their
        // arrays.
        super(1, 1);
        useWinSh[0]= false;
        useWinNothing[0]= false;
		executableHasViewThatReadsFromStream[0]=true;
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
        m_fn_columnName="";
        m_includeInput = true;
        viewShouldLogOnError = new boolean[1];
        viewTextIsHTML= new boolean[1];
		beforeViewText= new String[1];        
        viewText= new String[1];        
        afterViewText= new String[1];        
		m_endOfExecutionTime=0;
        // The loop bound of 1 matches the length of the view arrays created just above.
        for (int i=0;i<1;i++) {beforeViewText[i]="";viewText[i]="";afterViewText[i]="";viewTextIsHTML[i]=false;viewShouldLogOnError[i]=false;}
		viewFilesIS = new InputStream[1];
		viewFilesIS2 = new InputStream[1];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];
		execISout = new InputStream[1];
		execISerr= new InputStream[1];

		// Slot 0 holds the watcher thread that execute starts, joins and then sets back to null.
		m_thread=new Thread[1];m_thread[0]=null;
		m_procArr=new Process[1];        
		m_procArr[0]=null;

		thisObj=this;

     }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

      /*
       * Writes the selected column to a temporary file, runs canvasMolDescriptors
       * on it and reads the resulting .csv file back into the output table.
       */
	final java.util.HashMap smilesColToMolCol[]=new java.util.HashMap[1];
	// One map per input table, passed to writeTypeToFileFromColumn while the input file is
	// written.
	for(int i=0;i<1;i++) {
		smilesColToMolCol[i]=new java.util.HashMap();		
	}
	String newline=MAEFileUtils.newline;

	// Empties the inherited job-ID list so nothing from an earlier run is waited for.
	allJobIdsToWaitFor.removeAllElements();
	// Every temporary file created is added here so clearFiles can delete it when the delete.temp
	// preference is on.
	final Vector<File> allTempFiles=new Vector<File>();
	// Readers on the output file are registered here; clearReaders closes them on each exit path
	// after the run.
	final Vector <Reader> allTempReaders=new Vector<Reader>();
		// The license check comes before any file is created, so a failure leaves nothing to clean
		// up.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}

		// The temp.dir preference must name an existing directory; the input file, the output CSV
		// and the process working directory all live there.
		String tmpDirStrF=DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirF=new File(tmpDirStrF);
		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception ("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		// Clears view text left over from a previous run so the views start empty.
		for (int i=0;i<1;i++) {beforeViewText[i]="";viewText[i]="";afterViewText[i]="";viewTextIsHTML[i]=false;}

		// Without DRARALIN no command can be built. The status is set to Error before the throw
		// so the views show the failure.
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		// A missing DRARALIN variable sets the error status and notifies the views before
		// throwing, so the failure is visible in the views.
		if (draralinVarTMP==null)
		{
			FileNotFoundException e = new FileNotFoundException("DRARALIN"+" variable not set");
			m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;         
            m_isError = true;
            m_status = "Error";            
			notifyViews(this);
			throw e;
		}
		// Ends with the separator so path pieces such as "utilities" can be appended directly.
		final String draralinVar = draralinVarTMP + MAEFileUtils.separator;
		
		final File tmpDir=tmpDirF;
		
		// Kept while the run is in progress and set back to null at the successful end.
		m_exec = exec;

		// Final single-element arrays let the anonymous threads read values that execute builds up
		// step by step, since captured locals must be final.
		final String cmdlines[]=new String[1];
		// hasAllErrors starts true and is cleared by the first row without a line error; hasErrors
		// becomes true as soon as any added row has one.
		final boolean hasErrors[]=new boolean[1];
		final boolean hasAllErrors[]=new boolean[1];
		for (int i=0;i<1;i++) {
			hasAllErrors[i]=true;
			hasErrors[i]=false;
		}
		final boolean hasErrorsForLine[]=new boolean[1];
		for (int i=0;i<1;i++) hasErrorsForLine[i]=false;
		// These loops reset the per-run process and view state so values from an earlier execute
		// do not carry over; loops with bound 0 do nothing.
		for (int i=0;i<1;i++) procs[i]=null;
		for (int i=0;i<1;i++) viewStreamFromExec[i]=0;
		for (int i=0;i<0;i++) addToViewStreamFromExec[i]=0;
		for (int i=0;i<1;i++) viewStream[i]=0;
		for (int i=0;i<0;i++) addToViewStream[i]=0;
		for (int i=0;i<0;i++) addToViewStreamViewNumber[i]=0;
		for (int i=0;i<1;i++) viewIsStream[i]=false;
		for (int i=0;i<0;i++) addToViewIsStream[i]=false;
		for (int i=0;i<1;i++) viewFiles[i]=null;
		for (int i=0;i<0;i++) addToViewFiles[i]=null;
		// The command is one string. For example, with a SMILES column it becomes
		// "<DRARALIN>/utilities/canvasMolDescriptors   -MW  -ismi MolecularWeight_in_42.smi -o
		// MolecularWeight_in_42.csv". The file names are relative, which works only because the
		// process runs in tmpDir.
		cmdlines[0]=draralinVar+"utilities"+MAEFileUtils.separator+"canvasMolDescriptors ";cmdlines[0]+="  -MW ";
		{
			
			// findColumnIndex returns a negative value when the name is absent, and column 0 is
			// used instead; for example, if "SMILES" is not in the table, the first column is
			// written out.
			int columnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
                if (columnIndex<0) columnIndex=0;

			int columnIndexCopy = columnIndex;
			// The first compatible type in the order Maestro, SMILES, SDF, fingerprint, matrix,
			// Mol2, PDB decides the input flag and file extension; if none matches, both stay
			// empty.
			DataType dataType = inData[0].getDataTableSpec().getColumnSpec(columnIndex).getType();
			String inputSuffix="";
			String inputPrefix="";
			if (dataType.isCompatible(MaestroValue.class))
			{	
				inputPrefix="-imae";
				inputSuffix=".mae";
			} else if (dataType.isCompatible(SmilesValue.class))
			{
				inputPrefix="-ismi";
				inputSuffix=".smi";
			} else if (dataType.isCompatible(SdfValue.class)) {
				inputPrefix="-isd";
				inputSuffix=".sd";
			} else if (dataType.isCompatible(FingerPrintValue.class)) {
				inputPrefix="-ifp";
				inputSuffix=".fp";
			} else if (dataType.isCompatible(CanvasMatrixValue.class)) {
				inputPrefix="-im";
				inputSuffix=".mat";
			} else if (dataType.isCompatible(Mol2Value.class)) {
				inputPrefix="-imol2";
				inputSuffix=".mol2";
			} else if (dataType.isCompatible(PdbValue.class)) {
				inputPrefix="-ipdb";
				inputSuffix=".pdb";
			}
			/*
			 * two things we need, the prefix -i* and the filename
			 */
			{
			File inputFileTMP=null;
			String inputFileName="";
			HashMap keyToTitle = null;
			{// First, write the input file.

				// createTempFile puts a random part between prefix and suffix, giving names like
				// MolecularWeight_in_42.smi; deleteOnExit removes the file when the JVM exits even
				// if delete.temp is off.
				inputFileTMP = File.createTempFile("MolecularWeight_in_",inputSuffix, tmpDir);
                inputFileTMP.deleteOnExit();

				allTempFiles.add(inputFileTMP);
                inputFileName=inputFileTMP.getName();
				long millisStart = System.currentTimeMillis();// for debugging statistics
			logger.info("Preparing input file '"+inputFileTMP.getAbsolutePath()+"'");
			// Write the selected input column to the temporary file
			MAEFileUtils.writeTypeToFileFromColumn(inputFileTMP, inData[0], columnIndex, keyToTitle, false, m_exec, smilesColToMolCol[0], m_columnName);
			logger.info("Finished preparing file time "+ (double) ((System.currentTimeMillis()- millisStart)) / 1000.0 +" seconds");
			// A blank file name is replaced by a generated one with five random characters and the
			// same extension.
			if (inputFileName.trim().length()==0)
			{
				inputFileName="MolecularWeight_in_"+MAEFileUtils.randomAsciiString(5)+inputSuffix;
			}
	        // The command uses this bare file name, not a full path, so the process must run with
	        // tmpDir as its working directory.
	        m_fn_columnName=inputFileName;
	        cmdlines[0]=cmdlines[0]+" "+inputPrefix+" "+m_fn_columnName;
	        final BufferedDataTable[] finalInData=inData;

			{ 
				// the output is written to a .csv file named after the input file
				cmdlines[0]=cmdlines[0]+" "+"-o "+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+".csv";
			    
			    // Runs and waits for the external process. An IOException is kept and rethrown
			    // after the run; an InterruptedException is only printed.
			    final IOException[] execError = new IOException[1];
			    // Builds the final argument form, starts the process in tmpDir and waits for it,
			    // so execute can run the watcher thread in parallel.
			    final Thread execThread=new Thread() {
			        @Override
			        public void run(){

			        try {
			        	Process proc=null;
			            int rowNumber = 1;
			            	//start timer
			            	long millisStart = System.currentTimeMillis();// for debugging statistics
			            	logger.info(getDateString()+": Running cmdline[0]='="+cmdlines[0]+"'");

			      				String execArr[];
			      					execArr = new String[1];
			      					execArr[0] = cmdlines[0];
			      				// On Windows the command is wrapped by winrun.bat, passed
			      				// unchanged, written to a .sh file run by sh, or wrapped by
			      				// run.bat, depending on the flags; on other systems it is used as
			      				// built.
			      				if (MAEFileUtils.isWindows) {
			      					if (useWinRun[0]) {
			      						// Keeps only the text after the first "run "; for "x run
			      						// foo -MW" the index of "run " is 2, so the substring
			      						// starts at 6 and gives "foo -MW".
			      						if (execArr[execArr.length-1].indexOf("run ")>=0) {
			      							execArr[execArr.length-1]=execArr[execArr.length-1].substring(execArr[execArr.length-1].indexOf("run ")+4);
			      						}
			      						MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
			      						MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
			      						execArr=new String[] {"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat' "+execArr[execArr.length-1]};
						      		} else {
			      						if (useWinNothing[0]) {	execArr[execArr.length-1]=execArr[execArr.length-1]; 
			      							execArr=new String[] {execArr[execArr.length-1]};
			      						} else 
					      			if (useWinSh[0]) { 
					      				/* write temp file and use that */
										File inFile = File.createTempFile("ChemExternalTool_in"+"_sh_",".sh", tmpDir);
									    // The shell script is registered as a temporary file so
									    // the delete.temp cleanup removes it.
									    allTempFiles.add(inFile);
										FileWriter fw = new FileWriter(inFile);
					      				fw.write(MAEFileUtils.convertFileName(execArr[execArr.length-1]));
					      				fw.close();
					      			 	execArr[execArr.length-1] = "sh \""+inFile.getAbsolutePath()+"\"";
					      			 } else {
					      			    
					      				execArr[execArr.length-1]=MAEFileUtils.convertFileName(execArr[execArr.length-1]);
					      				MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
			      						execArr=new String[] {"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+execArr[execArr.length-1]};
					      			 }
				      			}
								logger.info("WINDOWS: '"+execArr[execArr.length-1]+"'");
	      					}
						// Every branch above leaves execArr with exactly one element, so the
						// MAEFileUtils.exec path is the one taken.
						if (execArr.length==1)
						   proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
						else
		                   proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
			            // Stored before waitFor so the helpers and clearProc can reach the process
			            // while it is still running.
			            procs[0]=proc;
						proc.waitFor();
			            //stop timer and post result
			            if (m_isCanceled) return;
			            logger.info("Completed time "+ (double) ((System.currentTimeMillis()- millisStart)) / 1000.0 +" seconds");

			        m_procArr[0]=proc;
			        } catch (IOException ioe) {
			        	// Only an IOException is kept for rethrow; an interruption is printed and
			        	// the run counts as finished.
			        	ioe.printStackTrace();
			        	execError[0] = ioe;
			        } catch (InterruptedException ie) {
			        	ie.printStackTrace();
			        }
			        }
			    };
					// Switches view 0 to stream mode using the selector values 2 and 0 that the
					// MAEFileUtils helpers read.
					viewIsStream[0]=true;viewStream[0]=2;viewStreamFromExec[0]=0;
					for (int i=0;i<1;i++) {
					  viewText[i]="";
					}
					for (int i=0;i<1;i++) {
						  viewFilesIS[i]=null;viewFilesIS2[i]=null;
					}
					for (int i=0;i<0;i++) {
						  addToViewFilesIS[i]=null;addToViewFilesIS2[i]=null;
					}
					// Status is set to running and the views are notified before the process
					// starts, so the views show progress from the beginning.
					m_isComplete = false;
					m_isRunning = true;
		            m_isCanceled = false;            
		            m_isError = false;
		            m_status = "Running...";            
		            notifyViews(this);
					execThread.start();
					//create thread that will pipe output of proc to Opened standard out
					
					m_stopThread[0]=false;
					// Waits for execThread and copies process output into the view texts through
					// the shared arrays.
					m_thread[0]=new Thread() {
					   @Override
					                public void run()
					                
					                {
					                	MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, 
					                			beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, 
					                			addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, 
					                			viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);
					   }
					};
					m_procArr[0]=null;
					m_thread[0].start();
					// cleanup
					try {
						// Any throwable from the join is ignored so that the watcher join and the
						// cleanup below still run.
						execThread.join();
					} catch (Throwable th) {}// don't exit if interrupted yet, just keep going
					if (m_thread[0]!=null) 
						m_thread[0].join();
					m_thread[0]=null;m_procArr[0]=null;
				/* Update the views after the execution. */
				MAEFileUtils.checkAndUpdateViews(thisObj, logger,viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr,procs);
				  // On cancel, readers and streams are closed, files starting with the input file
				  // base name (which includes the .csv) are deleted if delete.temp is on, and then
				  // "Canceled" is thrown.
				  if (m_isCanceled) {
					  	// Cleanup on Canceled
						   {
								MAEFileUtils.clearReaders(allTempReaders);
							    // Close all external command streams and all temporary files
							    MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

							    if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
							    {
									logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"'");
									MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
									MAEFileUtils.clearFiles(allTempFiles);
							    }

							    this.beforeCanceledException();
							}		
						  throw new Exception("Canceled");
					  }
				  // A launch failure gets the same cleanup, sets the error status and rethrows the
				  // original IOException. A failure inside the tool itself shows up later as a
				  // missing .csv or as no rows.
				  if (execError[0] != null) {
					  MAEFileUtils.clearReaders(allTempReaders);
					  MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
					  if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
					  {
						  MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
						  MAEFileUtils.clearFiles(allTempFiles);
					  }
					  setStatus(Status.ERROR);
					  throw execError[0];
				  }

                //END OF RUN, START OF DISPLAY
		    	boolean redoDataTableSpec[] = new boolean[1];
	    BufferedDataTable[] outputBT = new BufferedDataTable[1];
	    // Must give the same order as configure: renamed input columns, then Title and Molecular
	    // Weight; for inputs SMILES and Name the output is SMILES_input, Name_input, Title,
	    // Molecular Weight.
	    final Vector dataColumnSpecCreators[] = new Vector[1];
	    for (int i=0;i<1;i++) dataColumnSpecCreators[i]=new Vector<DataColumnSpecCreator>();
	    DataColumnSpecCreator dcsc = null;
        if (m_includeInput) {
        for (int columnNum=0;columnNum<inData[0].getDataTableSpec().getNumColumns();columnNum++) {
            String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(columnNum).getName();
        	dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(columnNum)));
        	dcsc.setName(oldColumnName+"_input");
        }
        }        
	    dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title",DataType.getType(StringCell.class)));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Molecular Weight",DataType.getType(DoubleCell.class)));
	    BufferedDataContainer bdc[] = new BufferedDataContainer[1];
	    DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[1][];
	    
	    // Creates the container in bdc[0] and the column specs in allColumnSpecs[0] from the
	    // creators, so rows added later must have that width.
	    MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

        Vector allDataCells = null;
        DataRow dr = null;
        int rowID = 0;
        int colID = 0;
		
        millisStart = System.currentTimeMillis();// for debugging statistics
        logger.info("Preparing output");            
                        
                // Input rows are read in step with the CSV data lines: after the header, the first
                // data line pairs with the first input row, the second with the second, and so on.
                RowIterator dataRowIterator = inData[0].iterator();
                RowIterator keyRowIterator = null;
				BufferedReader readerNthFile = null;
				ByteCountingStream streamNthFile = null;
				// For the file MolecularWeight_in_42.smi this resolves to
				// MolecularWeight_in_42.csv inside the temp directory, the name the command passed
				// after -o.
				File nthFile = new File(tmpDir+MAEFileUtils.separator+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+".csv");
				// A missing CSV sets the error status, waits for the watcher so the view text is
				// complete, logs the views and throws.
				if (!nthFile.exists())
				{
					JobHostManager.checkScriptsVariable(logger);
					m_isComplete = false;
		            m_isCanceled = false;
		            m_isRunning = false;
		            m_isError = true;
		            m_status = "Error";
                                if (m_thread[0]!=null && m_thread[0].isAlive()) m_thread[0].join();

		            notifyViews(this); 
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);     
						throw new Exception("Output file '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+".csv"+"' not found");
				}
                // The reader is registered right away so every later exit path closes it.
                streamNthFile = new ByteCountingStream(new FileInputStream(nthFile));
				readerNthFile = new BufferedReader(new InputStreamReader(streamNthFile));
				allTempReaders.add(readerNthFile);

				// skip the header line of the csv file
				readerNthFile.readLine();
		        // The loop ends when fillOneCSVRowFromString clears the flag or, with input
		        // included, when the input rows run out.
		        boolean continueToNextRow= true;
				        boolean anyOutput = false;		        
				        rowID = 0;
				        colID = 0;
				        // Keeps row keys unique: keys start at "Row0" and any key already used is
				        // skipped by raising rowID until a free one is found.
				        HashSet<String> allRowKeys = new HashSet<String>();
				        if (inData.length>0) {
				        	keyRowIterator = inData[0].iterator();
				        }
				        while (continueToNextRow)
				        {

							hasErrorsForLine[0]=false;

				        	RowKey row_key = null;				 		
		            		DataRow dr2 = null;
							// The key iterator is advanced once per pass, in step with the data
							// iterator.
							if (keyRowIterator!=null) {
				        		if (keyRowIterator.hasNext()) {
				        			dr2 = keyRowIterator.next();
				        		} else {dr2=null;}
					        }
					        
							row_key = new RowKey("Row"+rowID);
					        while (allRowKeys.contains(row_key.toString())) {
					        	rowID++;
					        	row_key = new RowKey("Row"+rowID);					        	
					        }
					        allRowKeys.add(row_key.toString());
					        
							// A fresh cell list per row: input cells come first, then
							// fillOneCSVRowFromString appends the CSV cells.
							allDataCells = new Vector();
				        if (m_includeInput) {
				        if (dataRowIterator.hasNext()) {
				        	dr = dataRowIterator.next();
			                
				        	for (int i=0;i<dr.getNumCells();i++) allDataCells.add(dr.getCell(i));
				        } else {
				        	// Only when input is included does running out of input rows stop the
				        	// loop; otherwise the end of the CSV decides.
				        	continueToNextRow=false;
				        }
				        }
							String curLine="";
							boolean lineRead=false;
							// A read error is handled like the end of the file, with lineRead
							// false.
							try {
								curLine=readerNthFile.readLine();
								lineRead=curLine!=null;
							} catch (Exception excep) {
								lineRead=false;
							}
						// The flag is wrapped in an array so the helper can clear it, and it is
						// copied back on the next line.
						boolean continueToNextRowArr[] = new boolean[] {continueToNextRow};
						// Splits the line on commas and appends cells so the row reaches the width
						// of the creator list, marking hasErrorsForLine when the line has a
						// problem.
						anyOutput=MAEFileUtils.fillOneCSVRowFromString(lineRead, curLine, false, readerNthFile, true, allDataCells, dataColumnSpecCreators[0].size(), ",", allColumnSpecs[0], hasErrorsForLine, 0, continueToNextRowArr, anyOutput, m_thread, logger, viewShouldLogOnError, viewText);		            	
						continueToNextRow=continueToNextRowArr[0];
		                
	                	//check if canceled
		            	boolean isCan=false;
		                // Cancellation is checked once per row and leads to the same cleanup as
		                // the cancel path above the loop, followed by "Canceled".
		                try {exec.checkCanceled();} catch (org.knime.core.node.CanceledExecutionException cee)
		                {isCan=true;}
		                finally {
			            	if (isCan) 
				            {
		    		            m_isRunning = false;
								m_status = "Canceled";
			                    m_isCanceled = true;
			                    notifyViews(this);
							   MAEFileUtils.clearReaders(allTempReaders);
							   MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
							   if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
							   {
									MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
									MAEFileUtils.clearFiles(allTempFiles);
							   }
							   this.beforeCanceledException();
		                       throw new Exception("Canceled");
				            }
		               }

		                // Only rows read while the loop still continues are added, and each one
		                // marks anyOutput so an empty result can be told apart.
		                if (continueToNextRow)

		                {
		        			anyOutput=true;
		            		// The Vector is copied into an array in the same order, because
		            		// DefaultRow cells must line up with the column specs.
		            		DataCell dc[] = new DataCell[allDataCells.size()];
		            		int q=0;
		            		for (Enumeration en = allDataCells.elements();en.hasMoreElements();) {
		            			dc[q]=(DataCell)en.nextElement();q++;
		            		}
		            		
		            		
		            		DataRow row = new DefaultRow(row_key, dc);
		            		bdc[0].addRowToTable(row);
		            		
		            		rowID++;
		            		if (hasErrorsForLine[0]) hasErrors[0]=true;
		            		if (hasAllErrors[0] && (!(hasErrorsForLine[0]))) hasAllErrors[0]=false;
		                }
		        }
		        // No row at all counts as failure: the error status is set, everything is cleaned
		        // up and the node throws.
		        if (!anyOutput)
				{
					JobHostManager.checkScriptsVariable(logger);
					m_isComplete = false;
		            m_isCanceled = false;
		            m_isRunning = false;
		            m_isError = true;
		            m_status = "Error";
		            if (m_thread[0]!=null && m_thread[0].isAlive()) m_thread[0].join();
		            notifyViews(this); 
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);  
					MAEFileUtils.clearReaders(allTempReaders);
					MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
					if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
					{
						MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
						MAEFileUtils.clearFiles(allTempFiles);
					}
				throw new Exception("Output files not found.");
				}
		        logger.info("Finished preparing output: time "+ (double) ((System.currentTimeMillis()- millisStart)) / 1000.0 +" seconds");            
		    
				// Finishes the containers in bdc into the returned tables in outputBT.
				MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

    	        // The success path closes the readers and streams and deletes temporary files just
    	        // as the failure paths do.
    	        MAEFileUtils.clearReaders(allTempReaders);
			    // Close all external command streams and all temporary files
			    MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

			    if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
			    {
					logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName, ".")+"'");
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
					MAEFileUtils.clearFiles(allTempFiles);
			    }

			// Marks the run finished, clears m_exec and records the end time before returning the
			// table.
			exec.setProgress(1.0, "Finished");
			      m_isRunning = false;
				m_status = "Finished";
           m_isComplete = true;                
		      notifyViews(this);
			m_exec=null;
			m_endOfExecutionTime=System.currentTimeMillis();
    	return outputBT;
			}
			}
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
    // Collects problem messages that are joined with " and " into one InvalidSettingsException.
    Vector<String> invalidSettingsStrings=new Vector<String>();
		// A saved column name missing from the new input spec is dropped, so the automatic choice
		// below runs.
		if (inSpecs!=null && inSpecs[0]!=null && m_columnName!=null) {
			if (inSpecs[0].getColumnSpec(m_columnName)==null)
				m_columnName=null;
		}
		// With no usable name, the first column compatible with SMILES or SDF is chosen.
		if (m_columnName==null || m_columnName.trim().length()==0) {
			for (int i=0;i<inSpecs[0].getNumColumns();i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				if (dt.isCompatible(SmilesValue.class) || dt.isCompatible(SdfValue.class)) {
					m_columnName=inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}
		}
		// Only SMILES or SDF columns pass here, even though execute has branches for more input
		// types.
		if ( !(m_columnName!=null && m_columnName.trim().length()>0 && inSpecs!=null && inSpecs[0]!=null && inSpecs[0].getColumnSpec(m_columnName)!=null && 
			(
			(inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(org.knime.chem.types.SmilesValue.class) 
			||  inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(org.knime.chem.types.SdfValue.class)  
			)
			))) invalidSettingsStrings.add("Input needs to be correct type "+"org.knime.chem.types.SmilesValue"+","+"org.knime.chem.types.SdfValue"+",");    

    @SuppressWarnings("unchecked")
	Vector dataColumnSpecCreators[] = new Vector[1];
        for (int i=0;i<1;i++) dataColumnSpecCreators[i]=new Vector<DataColumnSpecCreator>();
		DataColumnSpecCreator dcsc = null;
    // Without input specs only the two result columns are declared.
    if (inSpecs.length==0) {
    	 dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title",DataType.getType(StringCell.class))); 
        	 dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Molecular Weight",DataType.getType(DoubleCell.class))); 
} else {
    // Builds the same layout as execute, so the declared spec and the actual rows agree.
    if (m_includeInput) {
        for (int columnNum=0;columnNum<inSpecs[0].getNumColumns();columnNum++) {
            String oldColumnName = inSpecs[0].getColumnSpec(columnNum).getName();
        	dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(columnNum)));
        	dcsc.setName(oldColumnName+"_input");
        } 
    }
	    dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title",DataType.getType(StringCell.class)));
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Molecular Weight",DataType.getType(DoubleCell.class)));
}
	    // Joins the messages; for messages A and B the text is "A and B".
	    if (!invalidSettingsStrings.isEmpty()) {
		String invString="";
		String iS;
		for (Enumeration en=invalidSettingsStrings.elements();en.hasMoreElements();) {
			iS = (String)en.nextElement();
			if (en.hasMoreElements()) {
				invString=invString+iS+" and ";
			} else {
				invString=invString+iS;
			}
		}
		throw new InvalidSettingsException(invString);
	    } else {
		// One spec per output port, built from the creators in order.
		DataTableSpec[] dts = new DataTableSpec[1];
		for (int i=0;i<1;i++) {
			if (dataColumnSpecCreators[i].size()>0) {
				DataColumnSpec allDataColumnSpecsForTable[] = new DataColumnSpec[dataColumnSpecCreators[i].size()];
				int j =0;
				for (Enumeration en=dataColumnSpecCreators[i].elements();en.hasMoreElements();) {
					dcsc=(DataColumnSpecCreator)en.nextElement();
					allDataColumnSpecsForTable[j]=dcsc.createSpec();
					j++;
				}
				dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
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
        
        settings.addString(CFG_COLUMN_NAME, m_columnName);
        
        settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
        // Stores the plugin bundle version so later loads and validations can log a version
        // difference.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
		// A missing version key is ignored and logged as a node from an older release.
		String loadedVersionString="";
		try { 
			loadedVersionString=settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
    	}
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString==null || loadedVersionString.toString().trim().length()==0) {
				logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception ex) {
		}
		// A missing column name keeps the current value instead of failing.
		try {
            m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception ex) {
		}
            // The include-input flag is required; a missing key throws InvalidSettingsException
            // out of the load.
            m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
		// saveSettingsTo writes none of these view or status keys, so for settings it produced the
		// first lookup fails and these fields keep their values.
		try {
		        for (int viewNum=0;viewNum<1;viewNum++) {
	                    viewText[viewNum]=settings.getString("view_"+viewNum);
	                    beforeViewText[viewNum]=settings.getString("bview_"+viewNum);
	                    afterViewText[viewNum]=settings.getString("aview_"+viewNum);
		
	                    viewTextIsHTML[viewNum]=settings.getBoolean("hview_"+viewNum);
		        }
	
		    m_status = settings.getString("status_setting");
		
		    m_isRunning = settings.getBoolean("isrunning_setting");
		    m_isCanceled = settings.getBoolean("iscanceled_setting");
		    m_isComplete = settings.getBoolean("iscomplete_setting");
		    m_isError = settings.getBoolean("iserror_setting");
		    
		    
		} catch (InvalidSettingsException ise) {}

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
		// Mirrors loadValidatedSettingsFrom, but only logs and never changes fields.
		String loadedVersionString="";
		try { 
			loadedVersionString=settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
    	}
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString==null || loadedVersionString.toString().trim().length()==0) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception ex) {
		}
		try {
            String s = settings.getString(CFG_COLUMN_NAME);
        } catch (Exception ex) {
        }
            // Reading the include-input flag is the only lookup here that can make validation
            // fail.
            boolean b = settings.getBoolean(CFG_INCLUDE_INPUT);

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {    	    	
        // Restores the status flags and view texts saved by saveInternals; if internalData.xml is
        // absent, nothing changes.
        try {
        	File f = new File(internDir,"internalData.xml");
        	if (f.exists()) {
	        	FileInputStream fis = new FileInputStream(f);
	        	NodeSettingsRO config = NodeSettings.loadFromXML(fis);
	        	fis.close();
			m_status = config.getString("status_setting");
		
		    m_isRunning = config.getBoolean("isrunning_setting");
		    m_isCanceled = config.getBoolean("iscanceled_setting");
		    m_isComplete = config.getBoolean("iscomplete_setting");
		    m_isError = config.getBoolean("iserror_setting");
		    
		    
		    for (int viewNum=0;viewNum<1;viewNum++) {
		        Config subConfig = config.getConfig("view_"+viewNum);
		        viewText[viewNum]=subConfig.getString("view");
				beforeViewText[viewNum]=subConfig.getString("bview");
				afterViewText[viewNum]=subConfig.getString("aview");
		
	            viewTextIsHTML[viewNum]=subConfig.getBoolean("hview");
		    }
        	} 
        } catch (InvalidSettingsException e) {
                // A missing key is rethrown as an IOException that keeps the original exception as
                // its cause.
                IOException ioe = new IOException(e.getMessage());
                ioe.initCause(e);
                throw ioe;
        }	    
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(File nodeInternDir, ExecutionMonitor exec) throws IOException, CanceledExecutionException {    

	// Write internalData.xml
	Config config=new NodeSettings(nodeName+"_internal");
                           
            // Keys must match the ones loadInternals reads.
            config.addString("status_setting", m_status);        	
                            
            config.addBoolean("isrunning_setting", m_isRunning);
            config.addBoolean("iscanceled_setting", m_isCanceled);
            config.addBoolean("iscomplete_setting", m_isComplete);
            config.addBoolean("iserror_setting", m_isError);
		    
		    
		    for (int viewNum=0;viewNum<1;viewNum++) {
		        Config subConfig = config.addConfig("view_"+viewNum);
			    // A null text is stored as an empty string so that loadInternals always finds
			    // every key.
			    if (viewText[viewNum]!=null)
			    {
			         // Removes every character with code 12 from the stored view text, and the
			         // field itself is changed as well.
			         viewText[viewNum]=viewText[viewNum].replaceAll(String.valueOf((char)12), "");
			        subConfig.addString("view", viewText[viewNum]);
		        } else {
			        subConfig.addString("view","");
		        }
		
	            subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
			    if (beforeViewText[viewNum]!=null)
			    {
	                    subConfig.addString("bview", beforeViewText[viewNum]);        	
			        } else {
			        subConfig.addString("bview","");
		        }
			    if (afterViewText[viewNum]!=null)
			    {
	                    subConfig.addString("aview", afterViewText[viewNum]);        	
			        } else {
			        subConfig.addString("aview","");
		        }
		    }
        
        // Written to the same file name that loadInternals looks for.
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
    }
}
