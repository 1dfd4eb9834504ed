/*
 * Runs the split_structure.py script as an external process on the structures of one input column
 * and returns the split structures as the node's single output table. execute builds the command
 * line from the settings, adding ASL options wrapped by quoteArg and letting NodeUtils substitute
 * flow variables. It then writes either one input file for the whole column or, for a PDB column,
 * one file per row, and starts the script on a worker thread while a second thread streams process
 * output into the node's one view. NodeUtils then reads the script's output files into the table,
 * and configure derives the same table spec without running anything. Settings and run state
 * (status flags, view texts) live in fields shared with the views through notifyViews; the
 * settings and internals methods persist them with fallbacks to older keys.
 */
package com.draralin.knime.node.splitstruct;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodTempFile;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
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
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.Config;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.util.ThreadUtils;

/**
 * This is the model implementation of SplitStructure.
 *
 * The split_structure.py utility splits a structure that has been loaded into KNIME and creates a
 * separate structure for each component or a separate structure for each pdb.
 */
public class SplitStructureNodeModel extends SchroNodeModel {

	/**
	 * Set to this in the constructor so the anonymous thread classes in execute can pass the model
	 * to helpers, where a bare this would mean the thread.
	 */
	SplitStructureNodeModel thisObj = null;

	/**
	 * Prefix for the job name, which names the temp directory and every input and output file, and
	 * the node name given to flow-variable parsing.
	 */
	static String nodeName = "SplitStructure";
	/**
	 * Formats the current time as hours:minutes:seconds followed by month.day.year; if formatting
	 * throws, it falls back to the default locale's short-date, long-time format.
	 */
	static String getDateString()
	{
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return(sdf.format(Calendar.getInstance().getTime()));
		} catch (Exception ex) {
			return(java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT,java.text.DateFormat.LONG).format(Calendar.getInstance().getTime()));
		}
	}
	/**
	 * Slot 0 holds the script process that is running now; execute clears it at the start and the
	 * exec thread sets it before each waitFor, so clearProc, reloadProc and the view updater see
	 * the current process.
	 */
	Process[] procs = new Process[1];

	boolean[] useWinRun       = new boolean[1];
	boolean[] useWinSh        = new boolean[1];
	boolean[] useWinNothing   = new boolean[1];
	/**
	 * The constructor sets this to true; it is handed to reloadProc, the view-updater thread and
	 * checkAndUpdateViews.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	/**
	 * The view* arrays hold one slot for the node's one view. The addToView* arrays have length
	 * zero, so every loop over them in execute runs no times.
	 */
	int[] viewStreamFromExec      = new int[1];
	int[] addToViewStreamFromExec = new int[0];
	int[] viewStream              = new int[1];
	int[] addToViewStream          = new int[0];
	int[] addToViewStreamViewNumber= new int[0];   // The view that caused it to be created
	boolean[] viewIsStream        = new boolean[1];
	boolean[] addToViewIsStream    = new boolean[0];
	File[] viewFiles              = new File[1]; 
	File[] addToViewFiles          = new File[0];
	
	/**
	 * Hands all view streams and texts to MAEFileUtils.clearProc for the given process index and
	 * repaints the views only when the helper reports that something changed.
	 */
	public void clearProc(int procNum) {
		boolean isDifferent = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
			addToViewStreamFromExec, viewStream, viewText, addToViewStream,
			addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
			viewTextIsHTML, execISout, execISerr, logger, procNum);
		if(isDifferent)
			notifyViews(this);
	}
	/**
	 * Passes the full view state and procs to MAEFileUtils.reloadProc for the given index; unlike
	 * clearProc it does not repaint the views itself.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS,
				addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}
	

	/**
	 * Input types are checked by validateSpecs in configure and by prepareFileFromColumn in
	 * execute; Pdb is accepted as input but is not in the output list, and Smiles is offered only
	 * as output.
	 */
	static String[] m_allowedInputTypes  = {"Maestro","Sdf","Mol2","Pdb"};
	static String[] m_allowedOutputTypes = {"Maestro","Sdf","Mol2","Smiles"};

	/**
	 * Sizes every per-port array in execute and configure; it matches the single outport given to
	 * super(1,1).
	 */
	int             m_numOutports  = 1;
	int             m_numInports   = 1;
    
	// State stored by the model
	SchrodTempFile m_tempFileObj = null;
	/**
	 * Set in execute from SchrodTempFile; it is the working directory of every script run and
	 * holds all input and output files.
	 */
	File m_tempDir=null;
	/**
	 * Input structure column; configure replaces it through validateSpecs, and when the spec has
	 * no such column both configure and execute use column 0.
	 */
	String m_columnName = "";
	/**
	 * Set only in per-row mode, to the last row's input file name; its part before the last dot
	 * appears in the temp-cleanup debug message.
	 */
	String m_fn_columnName = "";
	/**
	 * One of "Output replaces Input", "Input plus Output" or "Output only", passed to NodeUtils as
	 * the single entry of outColStruct.
	 */
	String m_outputColumnStruct = "Output replaces Input";
	/**
	 * Its TypeObject extension becomes the extension of every output file the script is told to
	 * write.
	 */
	String m_outputType       = "Maestro";
	boolean m_useOutputColumnName = false;
	/**
	 * Empty means the output type's default column name; configure or execute then write that name
	 * back here, so the next save stores it.
	 */
	String m_outputColumnName = "";

	static String CFG_GROUP_OUTPUT = "group_output";
	/**
	 * Passed to prepareOutput; loadValidatedSettingsFrom falls back to the match_input key when
	 * group_output is missing.
	 */
	boolean m_groupOutput = true;

	static String CFG_SPLIT_BY = "split_by";
	/**
	 * Sent as the -m argument; the value "pdb" also enables the positive and negative ion ASL
	 * options.
	 */
	String m_splitBy = "molecule";

	static String CFG_KEEP_PROPERTIES = "keep_properties";
	/**
	 * When true the command gets -k.
	 */
	boolean m_keepProperties = true;

	static String CFG_GROUP_WATERS = "group_waters";
	/**
	 * When true the command gets -groupwaters.
	 */
	boolean m_groupWaters = false;

	static String CFG_SPLIT_ALL = "split_all";
	/**
	 * When true the command gets -splitall.
	 */
	boolean m_splitAll = false;

	static String CFG_LIGAND_ASL = "ligand_asl";
	/**
	 * Added as -ligand_asl only when it is not blank after trimming, wrapped by quoteArg.
	 */
	public String m_ligandASL = "";

	static String CFG_COFACTOR_ASL = "cofactor_asl";
	/**
	 * Added as -cofactor_asl only when not blank after trimming, wrapped by quoteArg.
	 */
	public String m_cofactorASL = "";

	static String CFG_POSITIVE_ION_ASL = "positive_ion_asl";
	/**
	 * Added as -positive_ion_asl only when not blank and m_splitBy is "pdb".
	 */
	public String m_positiveIonASL = "";

	static String CFG_NEGATIVE_ION_ASL = "negative_ion_asl";
	/**
	 * Added as -negative_ion_asl only when not blank and m_splitBy is "pdb".
	 */
	public String m_negativeIonASL = "";

	// The following are here for backwards compatibility
	static String CFG_INCLUDE_INPUT = "include_input";
	/**
	 * These keys are read only in loadValidatedSettingsFrom, when output_column_struct or
	 * group_output is missing.
	 */
	static String CFG_REPLACE_COLUMN = "replace_column";
	static String CFG_OUTPUT_INCLUDE = "output_include";
	static String CFG_OUTPUT_UPDATE  = "output_update";
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	static String CFG_MATCH_INPUT = "match_input";

	/**
	 * Loaded into the script temp area by the exec thread and turned into the command prefix by
	 * prepareScriptCmd.
	 */
	static final String SPLIT_STRUCTURE_SCRIPT = "split_structure.py";

	/**
	 * Per-view arrays with one slot; execute empties the texts before each run, and saveInternals
	 * and loadInternals persist them.
	 */
	public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;  // The view is already in HTML
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;
	/**
	 * Set only when execute returns normally, never on the cancel or error paths.
	 */
	public long m_endOfExecutionTime = 0;
	
	/**
	 * These streams are closed by closeAllViewInputStreams on every exit of execute that comes
	 * after the script has run.
	 */
	public InputStream[]      viewFilesIS;
	public InputStream[]      viewFilesIS2;
	public InputStream[]      addToViewFilesIS;
	public InputStream[]      addToViewFilesIS2;
	public InputStream[]      execISout;
	public InputStream[]      execISerr;
	/**
	 * Slot 0 holds the view-updater thread while it runs; execute joins it and sets the slot back
	 * to null.
	 */
	Thread[]                  m_thread;
	/**
	 * Slot 0 is given the last script process by the exec thread and is cleared by execute before
	 * the updater starts and after both threads end.
	 */
	public Process[]          m_procArr;

	/**
	 * One inport and one outport; every per-view array gets one slot and every addToView array
	 * zero, and all view texts start empty and non-null.
	 */
	protected SplitStructureNodeModel() {
		super(1,1);
		useWinSh[0]=false;
		useWinNothing[0]=false;
		executableHasViewThatReadsFromStream[0]=true;
		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML       = new boolean[1];
		beforeViewText       = new String[1];
		viewText             = new String[1];
		afterViewText        = new String[1];
		for (int i=0;i < 1;i++) {
			// User component information windows      
			beforeViewText[i]="";
			viewText[i]="";
			afterViewText[i]="";
			viewShouldLogOnError[i]=false;
			viewTextIsHTML[i]=false;
		}
		viewFilesIS          = new InputStream[1];
		viewFilesIS2         = new InputStream[1];
		addToViewFilesIS     = new InputStream[0];     
		addToViewFilesIS2    = new InputStream[0];
		execISout            = new InputStream[1];
		execISerr            = new InputStream[1];
        m_thread             = new Thread[1];
        m_thread[0]          = null;
        m_procArr            = new Process[1];
        m_procArr[0]         = null;
        thisObj              = this;
	}
	

    /**
	 * Runs split_structure.py on the structures of the selected input column, either once for the
	 * whole column or once per row for PDB input, and collects the split structures as output.
     */

    @SuppressWarnings("rawtypes")
	@Override protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {

		// HashMap for each input column to map between the SMILES string 
  		// and the molecule structure column name & title for it
        @SuppressWarnings("unchecked")
		HashMap[] smilesColToMolCol     = new HashMap[1];
  		// One empty map per input column, and this node has one input column.
  		for (int k = 0; k < 1; k++) {
  			smilesColToMolCol[k] = new HashMap();
  		}
  		
		String newline=MAEFileUtils.newline;
  		
		// Since this stays around need to clear it here: 
		allJobIdsToWaitFor.removeAllElements();

		// The license check comes before the view texts are reset, so a failure here leaves the
		// previous run's view text in place.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}

		// Reset the view text
 		for (int i=0;i < 1; i++) {
 			// Clears the previous run's view text so the view shows only this run's output.
 			beforeViewText[i]="";
 			viewText[i]="";
 			afterViewText[i]="";
 			viewTextIsHTML[i]=false;
 		}
 		
        // DRARALIN must be set. The error state is published to the views before throwing, so
        // the view shows "Error".
        String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		if (draralinVarTMP == null) {
			FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw e;
		}
		String draralin = draralinVarTMP+MAEFileUtils.separator;
 		
		// Kept for the length of the run; the success path sets it back to null.
		m_exec = exec;

		// A one-element array so the anonymous exec thread can read the finished command through a
		// reference that never changes.
		String[] cmdlines=new String[1];

		boolean[] hasErrors=new boolean[1];
		boolean[] hasAllErrors=new boolean[1];
		// Passed to prepareOutput, which may set the entry per output line.
		boolean[] hasErrorsForLine=new boolean[1];
		for (int column_count=0;column_count < 1;column_count++) {
			hasErrors[column_count]=false; hasAllErrors[column_count]=true;
			hasErrorsForLine[column_count]=false;
		}

			// Update procs to be null so as not to keep trying to check on them
			for (int k2=0;k2 < 1;k2++) {
				// Clears last run's process and view-stream settings; the stream settings are set
				// again just before the exec thread starts.
				procs[k2]=null;
				viewStreamFromExec[k2]=0; viewStream[k2]=0; viewIsStream[k2]=false;
				viewFiles[k2]=null;
			}
			for (int k2=0;k2 < 0;k2++) {
				addToViewStreamFromExec[k2]=0; addToViewStream[k2]=0; addToViewStreamViewNumber[k2]=0;
				addToViewFiles[k2]=null; addToViewIsStream[k2]=false;
			}

			// The job name J is the stem of every file: the temp directory, the per-row inputs J1,
			// J2, ... and the whole-column output J-out plus the output extension.
			String jobname=getJobName(nodeName+"_");
			try {
				// If the temp directory cannot be created, the error is logged and passed on.
				m_tempFileObj= new SchrodTempFile(jobname,logger); m_tempDir=m_tempFileObj.getTempDir();
			} catch (FileNotFoundException ex) {
				logger.error(ex.getMessage());
				ex.printStackTrace();   
				throw ex;
			}

			String backend="";
			// The command prefix for the script; it also becomes the "backend" flow variable after
			// a successful run.
			backend = MAEFileUtils.prepareScriptCmd(SPLIT_STRUCTURE_SCRIPT);
			cmdlines[0] = backend;

			// Same fallback as configure: an unknown column name means column 0, so the spec and
			// the data use the same column.
			int columnIndex = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
			if (columnIndex < 0) {
				columnIndex = 0;
			}
			    
			// The input column's type fixes the extension of the written input files and decides
			// per-row mode.
			TypeObject inTypeObj = TypeObject.get(
						   inData[0].getDataTableSpec().getColumnSpec(columnIndex).getType());
			String inExt =  inTypeObj.getExt();
			
			// With the defaults (keep properties on, no waters or splitall flags, split by
			// molecule) this yields backend + " -k " + " -m molecule ", which is trimmed before
			// flow-variable parsing.
			if (m_keepProperties)
				cmdlines[0] += " -k ";
			else
				cmdlines[0] += " ";
			
			if (m_groupWaters) {
				cmdlines[0] += " -groupwaters ";
			}
			if (m_splitAll) {
				cmdlines[0] += " -splitall ";
			}
			cmdlines[0] +=" -m "+m_splitBy +" ";
			boolean is_pdb = (m_splitBy.equals("pdb"));
			
			// Trimming first keeps whitespace-only ASL text off the command line.
			if(m_ligandASL.trim().length() > 0) {
				cmdlines[0] += " -ligand_asl "+quoteArg(m_ligandASL);
			}
			if(m_cofactorASL.trim().length() > 0) {
				cmdlines[0] += " -cofactor_asl "+quoteArg(m_cofactorASL);
			}
			// Ion ASL options go on the command line only when splitting by "pdb", whatever the
			// fields hold.
			if(m_positiveIonASL.trim().length() > 0 && is_pdb) {
				cmdlines[0] += " -positive_ion_asl "+quoteArg(m_positiveIonASL);
			}
			if(m_negativeIonASL.trim().length() > 0 && is_pdb) {
				cmdlines[0] += " -negative_ion_asl "+quoteArg(m_negativeIonASL);
			}
			
			// Prefix given to flow-variable parsing and to resetFlowVariables before the backend
			// variable is pushed.
			String flowVariablePrefix = "SplitStruct";
           	
			Map<String, FlowVariable> flowVariableMap = this.getAvailableFlowVariables();
			boolean[] optionsFromCol = new boolean[1];
			// The trimmed command and the available flow variables go to
			// NodeUtils.parseCmdForFlowVariables, and its result replaces the command for every
			// run.
			cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flowVariableMap,null,null,-1,m_tempDir,"",optionsFromCol,
					                                         cmdlines[0].trim(),flowVariablePrefix,logger,nodeName,true," ");

			String[][] outputFileNames = null;
			String[][][] outputFileNamesARR = null;
			String outExt = TypeObject.get(m_outputType).getExt();
			// The table size is a long and is cast to int here to size the per-row file name
			// array.
			int row_count = (int)inData[0].size();

			outputFileNames = null;
			// PDB input is split one row at a time
			boolean foreachrow = inTypeObj.getTypeEnum().equals(NodeUtils.TypeEnum.PDB);
			// Per-row mode fills outputFileNamesARR[port][row][0] and leaves outputFileNames null;
			// the whole-column mode does the reverse. prepareOutput gets both plus foreachrow to
			// choose between them.
			if (foreachrow) {
				outputFileNamesARR = new String[m_numOutports][][];
				outputFileNamesARR[0] = new String[row_count][];
				for (int ki = 0; ki < row_count; ki++) {
					outputFileNamesARR[0][ki] = new String[1];
				}
			} else {
				outputFileNames    = new String[m_numOutports][1];
			}

			// Stays null in per-row mode; in whole-column mode prepareFileFromColumn fills it and
			// prepareOutput receives it.
			HashMap<String,String> key_to_title = null;
			if (foreachrow) {
				int rowNumber = 1;
				RowIterator ri = inData[0].iterator();
				while (ri.hasNext()) {
					DataRow dr = ri.next();
					// Rows are numbered from 1, so with job name J and input extension E the third
					// row is written to J3 followed by E in the temp directory.
					File columnName_FILE = new File(m_tempDir,(jobname+rowNumber)+inExt);
					columnName_FILE.deleteOnExit();
					m_fn_columnName = columnName_FILE.getName();

					long prevTime = System.currentTimeMillis();
					logger.info("Preparing input file for Row#"+rowNumber+" : '"+columnName_FILE.getAbsolutePath()+"'");
					// The whole row is passed as well as its structure cell, for use by the file
					// writer.
					MAEFileUtils.writeInputFileForCell(columnName_FILE,inTypeObj.getTypeEnum(), dr.getCell(columnIndex),-1,rowNumber,dr);
					// Registering the file with the temp object puts it under the later reader and
					// file cleanup.
					m_tempFileObj.addFile(columnName_FILE);
					logger.info("Finished preparing file time "+((System.currentTimeMillis() - prevTime)/1000.)+" seconds");

					// Everything from the last dot on is dropped, so if E is ".pdb" then "J3.pdb"
					// gives "J3-out" plus the output extension. The exec thread derives the same
					// name from the full path, so the stored name matches the file the script
					// writes.
					String output_filename = MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"-out"+outExt;
					outputFileNamesARR[0][rowNumber-1][0] = output_filename;
					rowNumber++;
				}
			} else {
				long prevTime = System.currentTimeMillis();

			    key_to_title=new HashMap<String,String>();
				// Writes the whole column into one input file in the temp directory, adds it to
				// the temp object's file list and records key-to-title pairs for prepareOutput.
				File inputFile = NodeUtils.prepareFileFromColumn(inData[0],
						                                 jobname,m_columnName, m_allowedInputTypes,
						                                 m_tempDir,logger,false,m_tempFileObj.getFiles(),key_to_title);

				logger.info("Finished preparing file time "+getElapsedTime(prevTime));

				// In whole-column mode the input and output names go on the command once here;
				// per-row mode appends them for each row inside the exec thread.
				cmdlines[0] += "  "+inputFile.getName(); // add the input file name
				String output_filename = jobname+"-out"+outExt;
				cmdlines[0] += "  "+output_filename;
				outputFileNames[0][0] = output_filename;
			}

			// The exec thread stores an IOException here; after joining, execute closes streams
			// and rethrows it. An InterruptedException is only printed and not reported.
			final IOException[] execError = new IOException[1];
			// Rows run one at a time, each process waited for before the next starts. On cancel
			// the thread returns at once, skipping the remaining rows and leaving m_procArr unset.
			Thread execThread = new ThreadUtils.ThreadWithContext() {

				public void runWithContext() {
					try {
				        // Run the split_structure.py script
						Process proc = null;
						boolean fromDist=true;
						MAEFileUtils.loadFileToScriptTempIfNotExists(SPLIT_STRUCTURE_SCRIPT, logger,fromDist);	
						if (foreachrow) {
							for (int rowNumber = 1; rowNumber <= row_count; rowNumber++) {
								logger.info("Executing Row#"+rowNumber);
								String input_file = m_tempDir+MAEFileUtils.separator+jobname+""+rowNumber+inExt;
								String cmdline = cmdlines[0] + "  " + input_file;
								String output_filename = MAEFileUtils.substringUntilLast(input_file,".")+"-out"+outExt;
								cmdline += "  "+output_filename;

								long prevTime = System.currentTimeMillis();
								// The working directory is the temp directory, so the bare file
								// names used in whole-column mode resolve there.
								proc = MAEFileUtils.exec(cmdline,null,m_tempDir);
								procs[0]=proc;
								proc.waitFor();
								if (m_isCanceled) { // HANDLE KILL
									return;
								}
								logger.info("Completed time "+((System.currentTimeMillis() - prevTime)/1000.)+" seconds");
							} // end of foreachrow
						} else {
							long prevTime = System.currentTimeMillis();
							proc = MAEFileUtils.exec(cmdlines[0],null,m_tempDir);
							procs[0]=proc;
							proc.waitFor();
							if (m_isCanceled) { // HANDLE KILL
								return;
							}
							logger.info("Completed time "+((System.currentTimeMillis() - prevTime)/1000.)+" seconds");
						}
						// Records the last process run; with zero rows in per-row mode no process
						// starts and null is stored.
						m_procArr[0] = proc;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						execError[0] = ioe;
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
			};  // end of execThread

			// The single view reads from the process stream
			
			viewIsStream[0]=true; viewStream[0] = 2; viewStreamFromExec[0] = 0;

			// Clears the text and the stream slots of the one view before the updater thread
			// starts filling them.
			for (int j=0;j < 1;j++) viewText[j]="";
			for (int j=0;j < 1;j++) {
				viewFilesIS[j]=null; viewFilesIS2[j]=null;
			}
			for (int j=0;j < 0;j++) {
				addToViewFilesIS[j]=null; addToViewFilesIS2[j]=null;
			}

			// The view shows "Running..." once notifyViews repaints it before the script starts.
			m_isComplete= false; m_isRunning=true; m_isCanceled= false; m_isError = false;
			m_status = "Running...";

			notifyViews(this);
			// The exec thread starts first; the updater is given execThread so it can follow that
			// thread to its end.
			execThread.start();
			m_stopThread[0] = false;
			m_thread[0] = new ThreadUtils.ThreadWithContext() {

				public void runWithContext() {
					MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,
	                           execThread, viewIsStream, viewStream,
	                           viewFilesIS, viewFilesIS2, viewTextIsHTML,
	                           viewStreamFromExec, beforeViewText,afterViewText,
	                           procs,addToViewFiles, addToViewFilesIS, addToViewFilesIS2,
	                           addToViewIsStream, addToViewStream, addToViewStreamViewNumber,
	                           execISout, execISerr, executableHasViewThatReadsFromStream,
	                           viewFiles, addToViewStreamFromExec, viewText,
	                           logger, thisObj, m_stopThread,m_thread,
	                           m_tempDir); // end of MAEFileUtils.waitForExecThreadAndUpdateViews(

				}
			};
			// Cleared just before the updater starts; only the exec thread sets it again, after
			// its last process.
			m_procArr[0] = null;
			m_thread[0].start();

			// Wait for the execution's thread getting done
			try {
				// Any Throwable from join is dropped, and execute goes on to wait for the updater
				// thread.
				execThread.join();
			} catch (Throwable t) { }

			// The updater is joined only after the exec thread, so the final view refresh below
			// sees all streamed output.
			if (m_thread[0] != null)
				m_thread[0].join(); // Wait until thread ends before continuing on.
			m_thread[0] = null;
			m_procArr[0] = null;
			
			// Finished executing jobs - populate views with any new output from execution
			MAEFileUtils.checkAndUpdateViews(thisObj,logger,viewFilesIS, viewFilesIS2,viewStreamFromExec, addToViewStreamFromExec, viewStream,
					     viewText,addToViewStream,addToViewStreamViewNumber,addToViewFilesIS,
					     addToViewFilesIS2, viewTextIsHTML,viewIsStream,addToViewIsStream, beforeViewText,
					     afterViewText, viewFiles, addToViewFiles,
					     executableHasViewThatReadsFromStream,execISout,execISerr,procs);

			// Cancel path: streams and readers are closed and temp files are deleted only when the
			// "delete.temp" preference is on, then execute throws.
			if (m_isCanceled) {
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
						    addToViewFilesIS, addToViewFilesIS2,
						    execISout, execISerr);
				m_tempFileObj.cleanupReaders();
				
				if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
   					logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"'");
   					m_tempFileObj.cleanup();
	      		}
				
				beforeCanceledException();
				throw new Exception ("Canceled");
			}
			// Launch failure: the same closing steps as cancel, then the status becomes ERROR and
			// the stored IOException is thrown.
			if (execError[0] != null) {
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
						    addToViewFilesIS, addToViewFilesIS2,
						    execISout, execISerr);
				m_tempFileObj.cleanupReaders();
				if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
					m_tempFileObj.cleanup();
				}
				setStatus(Status.ERROR);
				throw execError[0];
			}

		// -----------------------------------------------
		// DETERMINE COLUMNS AND POPULATE OUTPUT
		// -----------------------------------------------

        // Set up which column(s) the output will come from
		Vector<NodeUtils.Column>[]	output_columns		  = new Vector[m_numOutports];
		Vector<NodeUtils.Column>    column_Vect = new Vector<NodeUtils.Column>();
		// Output column setup repeats configure's steps so the table built here matches the spec
		// configure returned.
		if (m_outputColumnName.isEmpty() ) {
			m_outputColumnName = (TypeObject.get(m_outputType)).getDefaultColumnName();
		}
		
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName,m_outputType);
		// Links the output column to the input column, which outColStruct may replace or keep
		// beside it.
		col.replace_input_col = columnIndex;
		column_Vect.add(col);
		output_columns[0] = column_Vect;
		String[] outColStruct = {m_outputColumnStruct}; 

		// Filled by createDataTableSpec and read later by prepareOutput and
		// populateOutputDataTables.
		boolean[] redoDataTableSpec = new boolean[m_numOutports];

		BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];
		@SuppressWarnings("unchecked")
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[m_numOutports];

		for (int outport=0;outport < m_numOutports;outport++) {
			dataColumnSpecCreators[outport] = new Vector<DataColumnSpecCreator>();
		}
		// Given the input tables here, whereas configure passes only the input spec.
		NodeUtils.createDataTableSpec(inData,m_numOutports,output_columns,outColStruct,
						       dataColumnSpecCreators,redoDataTableSpec);

		BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];

		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];
		// Creates one data container per outport from the column spec creators and fills
		// allColumnSpecs.
		MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);

		logger.info("Preparing output");
		
		try {
			for (int kout=0;kout < m_numOutports;kout++) {

				// Reads the script output files named in outputFileNames or outputFileNamesARR
				// from the temp directory and adds the rows to bdc.
				NodeUtils.prepareOutput(inData,allColumnSpecs,
						        dataColumnSpecCreators,redoDataTableSpec,
						        foreachrow, kout,output_columns,outColStruct,
						        outputFileNames,outputFileNamesARR,m_tempDir,
						        m_tempFileObj.getReaders(),m_tempFileObj.getFiles(),
						        m_thread,exec,key_to_title,m_groupOutput,logger,
						        viewShouldLogOnError,viewText,hasErrorsForLine,bdc);

			} // end of kout
			
		} catch (OutOfMemoryError omex) {
			// Out of memory: streams and readers are closed and the status set to ERROR, but temp
			// files are kept, and the error is rethrown.
			logger.error("OutOfMemoryError: Message='"+omex.getMessage()+"'");
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					    addToViewFilesIS, addToViewFilesIS2,
					    execISout, execISerr);
			m_tempFileObj.cleanupReaders();
			setStatus(Status.ERROR);
			beforeCanceledException();
			throw omex;
		} catch (CanceledExecutionException ceex) {
			logger.error("CanceledExecutionException: Message='"+ceex.getMessage()+"'");
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					    addToViewFilesIS, addToViewFilesIS2,
					    execISout, execISerr);
			m_tempFileObj.cleanupReaders();
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				m_tempFileObj.cleanup();
			}
			m_isRunning= false; m_status = "Canceled"; m_isCanceled= true;
			notifyViews(this); // Repaint the view(s)
			beforeCanceledException();
			throw new Exception ("Canceled");
		}  catch (Exception ex) {
			// Any other failure sets ERROR, closes streams and readers without deleting temp
			// files, and rethrows the same exception.
			logger.error("Exception: Message='"+ex.getMessage()+"'");
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					    addToViewFilesIS, addToViewFilesIS2,
					    execISout, execISerr);
			m_tempFileObj.cleanupReaders();
			setStatus(Status.ERROR);
			beforeCanceledException();
			throw ex;
		}

		// Flow variables under the prefix are reset before "backend" is pushed.
		resetFlowVariables(flowVariablePrefix);
		pushFlowVariableString("backend", backend);

		// Turns the filled containers into the returned tables, using redoDataTableSpec and the
		// column specs.
		MAEFileUtils.populateOutputDataTables(outputBT,bdc,redoDataTableSpec,allColumnSpecs,
				                               dataColumnSpecCreators,exec);

		m_tempFileObj.cleanupReaders();
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
			    addToViewFilesIS, addToViewFilesIS2,
			    execISout, execISerr);
		
		// Temp files are deleted only when the "delete.temp" preference is set; otherwise they
		// stay in the temp directory.
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"'");
				m_tempFileObj.cleanup();
		}

		exec.setProgress(1.0, "Finished");

		// Set to !m_isRunning and Finished and a final repaint!
		m_isRunning= false; m_status = "Finished"; m_isComplete = true;
		// Repaints the view with the final "Finished" status.
		notifyViews(this); // Repaint the view(s)

		m_exec = null;  // finished for this job

		// Recorded only on this normal path, as the last step before returning.
		m_endOfExecutionTime = System.currentTimeMillis();
		return outputBT;
	}

	/**
	 * Nothing is cleared here, so the view text and status shown stay until the next execute.
	 */
	@Override  protected void reset() {
	}

	// Wraps a value in single quotes so it is passed to the script as one argument
	private static String quoteArg(String value) {
		// Ends the single quote, adds an escaped quote and reopens it, so a'b becomes 'a'\''b' and
		// the script gets it as one argument.
		return "\'" + value.replace("\'", "\'\\\'\'") + "\'";
	}

	/**
	 * Chooses the structure column through validateSpecs, saving the choice in m_columnName, and
	 * builds the output spec the same way execute does, without running the script.
	 */
	@Override  protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
		throws InvalidSettingsException {

		int inport  = 0;
		int outport = 0;

		// Which column is the structure column for the input port
		m_columnName     = validateSpecs(inSpecs[inport],m_columnName,m_allowedInputTypes);

		int columnIndex = inSpecs[inport].findColumnIndex(m_columnName);
		if (columnIndex < 0) {
			columnIndex = 0;
		}

		// Set up which column(s) the output will come from
		Vector<NodeUtils.Column>[] output_columns = new Vector[m_numOutports];
		Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
    	if (m_outputColumnName.isEmpty() ) {
    			m_outputColumnName = (TypeObject.get(m_outputType)).getDefaultColumnName();
    	}

		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName,m_outputType);
		col.replace_input_col = columnIndex; 
		column_Vect.add(col);
		output_columns[outport] = column_Vect;
		String[] outColStruct = {m_outputColumnStruct};

		boolean[] redoDataTableSpec = new boolean[m_numOutports]; 

		@SuppressWarnings("unchecked")
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[m_numOutports];
		for (int i=0;i < m_numOutports;i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}

		// Fills the column spec creators for outport 0 and marks in redoDataTableSpec whether the
		// spec may need rebuilding.
		NodeUtils.createDataTableSpec(inSpecs[inport],outport,output_columns,outColStruct,
						       dataColumnSpecCreators,redoDataTableSpec);

		DataTableSpec[] dts = new DataTableSpec[m_numOutports];
		DataColumnSpec[] allDataColumnSpecsForTable  =
		new DataColumnSpec[(dataColumnSpecCreators[outport]).size()];
		DataColumnSpecCreator dcsc = null;
		int j=0;
		// Copies the creators in order into the array, so the output columns keep the order the
		// creators were added in.
		Enumeration en = dataColumnSpecCreators[outport].elements();
		while (en.hasMoreElements()) {
			dcsc = (DataColumnSpecCreator) en.nextElement();
			allDataColumnSpecsForTable[j] = dcsc.createSpec();
			j++;
		}
		dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);

		return dts;
	}

	/**
	 * The plugin bundle version is stored too; on load it is only compared with the current
	 * version for log messages.
	 */
	@Override  protected void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addString ("column_name", m_columnName);
		settings.addString ("output_column_struct", m_outputColumnStruct);
		settings.addString ("output_type",m_outputType);
		settings.addBoolean("use_output_column_name",m_useOutputColumnName);
		settings.addString ("output_column_name", m_outputColumnName);

		settings.addBoolean(CFG_GROUP_OUTPUT, m_groupOutput);

		settings.addString(CFG_SPLIT_BY, m_splitBy);
		settings.addBoolean(CFG_KEEP_PROPERTIES, m_keepProperties);
		settings.addBoolean(CFG_GROUP_WATERS, m_groupWaters);
		settings.addBoolean(CFG_SPLIT_ALL, m_splitAll);
		settings.addString(CFG_LIGAND_ASL, m_ligandASL);
		settings.addString(CFG_COFACTOR_ASL, m_cofactorASL);
		settings.addString(CFG_POSITIVE_ION_ASL, m_positiveIonASL);
		settings.addString(CFG_NEGATIVE_ION_ASL, m_negativeIonASL);


		String draralinPluginVersion =  DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
		settings.addString("draralin_plugin_version",draralinPluginVersion);
	}

	/**
	 * Reads each setting with a fallback: a missing key keeps the current value or tries an older
	 * key. split_by is required, and the oldest output-structure keys are required when no newer
	 * form exists.
	 */
	@Override  protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
		throws InvalidSettingsException {

		String loadedVersionString = "";
        try {
        	loadedVersionString = settings.getString("draralin_plugin_version");
 		} catch (Exception ex) {} // just in case of a null string for the version
        try {
			String currentVersionString =  DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				 logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else {
				if (!currentVersionString.equals(loadedVersionString))
					logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception ex) {  // all exceptions caught so the node still loads
		}

		try {
			// A missing column name keeps the current value.
			m_columnName = settings.getString("column_name");

		} catch (Exception ex) {} // keep default
		try {
			// Falls back from output_column_struct to the output_include, output_update and
			// output_nothing flags, and if those are absent to include_input and replace_column.
			// If none of the three flags is true the current value stays.
			m_outputColumnStruct = settings.getString ("output_column_struct");
		} catch (InvalidSettingsException ex) {
			// Backwards compatibility
			try {
				if (settings.getBoolean(CFG_OUTPUT_INCLUDE)) {
					m_outputColumnStruct = "Input plus Output";
				} else if (settings.getBoolean(CFG_OUTPUT_UPDATE)) {
					m_outputColumnStruct = "Output replaces Input";
				} else if (settings.getBoolean(CFG_OUTPUT_NOTHING)) {
					m_outputColumnStruct = "Output only";
				}
			} catch (InvalidSettingsException ex2) {
				// Try the original format if cant read new one
				boolean includeInput = settings.getBoolean (CFG_INCLUDE_INPUT);
				boolean replaceColumn = settings.getBoolean (CFG_REPLACE_COLUMN);
				if (includeInput && replaceColumn) {
					m_outputColumnStruct = "Output replaces Input";
				} else if (includeInput && !replaceColumn) {
					m_outputColumnStruct = "Input plus Output";
				} else  {
					m_outputColumnStruct = "Output only";
				}
			} // end of InvalidSettingsException ex2
		}

		try {
			// If output_type is missing the block stops at once, keeping the current type, the use
			// flag and the column name.
			m_outputType      = settings.getString("output_type");
			// Older settings stored "Sd"
			if (m_outputType.equals("Sd")) {
				m_outputType = "Sdf";
			}
			m_useOutputColumnName = settings.getBoolean ("use_output_column_name");
			m_outputColumnName = settings.getString ("output_column_name");
		} catch (Exception ex) {} // keep defaults

		try {
				m_groupOutput =  settings.getBoolean (CFG_GROUP_OUTPUT);
		} catch (InvalidSettingsException ex) {
			// Try the original format if cant read new one
			try {
				// Older settings stored this choice under match_input; if both keys are missing
				// the current value stays.
				m_groupOutput = settings.getBoolean(CFG_MATCH_INPUT);
			} catch (InvalidSettingsException ex2) {
			}
		}

		// Read without a fallback, so settings lacking split_by raise InvalidSettingsException.
		m_splitBy = settings.getString (CFG_SPLIT_BY);

		try {
			m_keepProperties =  settings.getBoolean (CFG_KEEP_PROPERTIES);
		} catch (InvalidSettingsException ex) {}

		try {
			m_groupWaters =  settings.getBoolean (CFG_GROUP_WATERS);
		} catch (InvalidSettingsException ex) {}
		
		try {
			m_splitAll =  settings.getBoolean (CFG_SPLIT_ALL);
		} catch (InvalidSettingsException ex) {}

		try {
			m_ligandASL = settings.getString(CFG_LIGAND_ASL);
		} catch (InvalidSettingsException ex) {}

		try {
			m_cofactorASL = settings.getString(CFG_COFACTOR_ASL);
		} catch (InvalidSettingsException ex) {}

		try {
			m_positiveIonASL = settings.getString(CFG_POSITIVE_ION_ASL);
		} catch (InvalidSettingsException ex) {}

		try {
			m_negativeIonASL = settings.getString(CFG_NEGATIVE_ION_ASL);
		} catch (InvalidSettingsException ex) {}

		try {
			// Retrieve the view texts and the run status, if they were stored
			for (int i=0;i < 1;i++) {
				// The first missing key here ends the block, so values already read stay and the
				// rest keep their current state.
				viewText[i]=settings.getString("view_"+i);
				beforeViewText[i]=settings.getString("bview_"+i);
				afterViewText[i]=settings.getString("aview_"+i);
				viewTextIsHTML[i] = settings.getBoolean("hview_"+i);
			}

			m_status       = settings.getString("status_setting");
			m_isRunning    = settings.getBoolean("isrunning_setting");
			m_isCanceled   = settings.getBoolean("iscanceled_setting");
			m_isComplete   = settings.getBoolean("iscomplete_setting");
			m_isError      = settings.getBoolean("iserror_setting");
		} catch (InvalidSettingsException ise) {
		}
	}

	/**
	 * Checks only that the settings can be read; split_by is the only key whose absence makes
	 * validation fail.
	 */
	@Override   protected void    validateSettings(final NodeSettingsRO settings)
		throws InvalidSettingsException {
		// Make sure that for backwards compatibility all settings can be loaded

		String loadedVersionString = "";
        try {
        	loadedVersionString = settings.getString("draralin_plugin_version");
 		} catch (Exception ex) {} // just in case of a null string for the version
        try {
			String currentVersionString =  DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				 logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else {
				if (!currentVersionString.equals(loadedVersionString))
					logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		} catch (Exception ex) {  // all exceptions caught so the node still loads
		}

		try {
			settings.getString("column_name");
		} catch (Exception ex) {}
		try {
			settings.getString ("output_column_struct");
			settings.getString ("output_type");
			settings.getBoolean ("use_output_column_name");
			settings.getString ("output_column_name");
		} catch (Exception ex) {}

		try {
			settings.getBoolean (CFG_GROUP_OUTPUT);
		} catch (InvalidSettingsException ex) {
		} 
		// Left uncaught on purpose to match loadValidatedSettingsFrom, where split_by has no
		// fallback.
		settings.getString (CFG_SPLIT_BY);
		
		try {
			settings.getBoolean (CFG_KEEP_PROPERTIES);
		} catch (InvalidSettingsException ex) {
		} 
		
		try {
			settings.getBoolean (CFG_GROUP_WATERS);
		} catch (InvalidSettingsException ex) {
		} 
		
		try {
			settings.getBoolean (CFG_SPLIT_ALL);
		} catch (InvalidSettingsException ex) {
		} 
		
		try {
			settings.getString (CFG_LIGAND_ASL);
		} catch (InvalidSettingsException ex) {
		} 
		
		try {
			settings.getString (CFG_COFACTOR_ASL);
		} catch (InvalidSettingsException ex) {
		} 
		
		try {
			settings.getString (CFG_POSITIVE_ION_ASL);
		} catch (InvalidSettingsException ex) {
		} 
		
		try {
			settings.getString (CFG_NEGATIVE_ION_ASL);
		} catch (InvalidSettingsException ex) {
		} 
	}

	// Load the run status and the text that was used to provide the view(s)
	@Override  protected void loadInternals(final File nodeInternDir,final ExecutionMonitor exec) 
		 throws IOException, CanceledExecutionException {
		 try {

	            // Without internalData.xml the status and view texts keep their current values.
	            final File f = new File(nodeInternDir,"internalData.xml");
	            if (f.exists()) {
	                final FileInputStream fis = new FileInputStream(f);
	                final NodeSettingsRO config = NodeSettings.loadFromXML(fis);
	                fis.close();
	    			m_status       = config.getString("status_setting");
	    			m_isRunning    = config.getBoolean("isrunning_setting");
	    			m_isCanceled   = config.getBoolean("iscanceled_setting");
	    			m_isComplete   = config.getBoolean("iscomplete_setting");
	    			m_isError      = config.getBoolean("iserror_setting");
	    			for (int i=0;i < 1;i++) {
	    				final Config subConfig = config.getConfig("view_"+i);
	    				viewText[i] = subConfig.getString("view");
	    				beforeViewText[i] = subConfig.getString("bview");
	    				afterViewText[i] = subConfig.getString("aview");
	    				viewTextIsHTML[i] = subConfig.getBoolean("hview");
	    			}
	            }
	     } catch ( final InvalidSettingsException e ) {
	            // A missing key is rethrown as an IOException with the original exception as its
	            // cause.
	            final IOException ioe = new IOException(e.getMessage());
	            ioe.initCause(e);
	            throw ioe;
	     }  // END OF try
	} // END OF loadInternals


	/**
	 * Writes the same keys that loadInternals reads, under one "view_i" sub-config per view,
	 * storing null texts as empty strings.
	 */
	@Override  protected void saveInternals(final File nodeInternDir,final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		// Save the run status and the view texts
		final Config config = new NodeSettings("SplitStructure_internal");
		config.addString("status_setting",m_status);
		config.addBoolean("isrunning_setting",m_isRunning);
		config.addBoolean("iscanceled_setting",m_isCanceled);
		config.addBoolean("iscomplete_setting",m_isComplete);
		config.addBoolean("iserror_setting",m_isError);
		for (int i = 0;i < 1;i++) {
		   final Config subConfig = config.addConfig("view_"+i);
		   // Form feeds are stripped from the stored view text
		   if (viewText[i]!=null) {
			   // The stripped text is written back to the field as well, so the text in memory
			   // matches what is saved.
			   viewText[i] = viewText[i].replaceAll(String.valueOf('\f'),"");
			   subConfig.addString("view",viewText[i]);
		   } else {
			   subConfig.addString("view","");
		   }
		   subConfig.addBoolean("hview",viewTextIsHTML[i]);
		   if (beforeViewText[i]!=null) {
			   subConfig.addString("bview",beforeViewText[i]);
		   } else {
			   subConfig.addString("bview","");
		   }
		   if (afterViewText[i]!=null) {
			   subConfig.addString("aview",afterViewText[i]);
		   } else {
			   subConfig.addString("aview","");
		   }
		}

        // The file name must match the one loadInternals looks for in the same directory.
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);
	} //END OF saveInternals

}
