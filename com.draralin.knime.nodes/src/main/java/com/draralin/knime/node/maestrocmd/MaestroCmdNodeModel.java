package com.draralin.knime.node.maestrocmd;

import com.draralin.knime.type.desmondcms.DesmondCMSValue;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.GlobalUtils;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.NodeUtils.Column;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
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
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.knime.bio.types.PdbValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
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

public class MaestroCmdNodeModel extends SchroNodeModel {

	MaestroCmdNodeModel thisObj = null;
	static String nodeName = "MaestroCmd";	
	
	Process[] procs = new Process[2];

	boolean[] useWinRun = new boolean[2];
	boolean[] useWinSh = new boolean[2];
	boolean[] useWinNothing = new boolean[2];
	boolean[] executableHasViewThatReadsFromStream = new boolean[2];
	
	int[] viewStreamFromExec;
	int[] addToViewStreamFromExec;
	
	int[] viewStream;
	int[] addToViewStream;
	int[] addToViewStreamViewNumber;
	
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;
	
	File[] viewFiles;
	File[] addToViewFiles;
	
	// this is a list of allowed input types
	static String[] m_allowedInputTypes = new String[] {"Maestro", "Sdf", "Mol2", "Pdb", "Smiles", "CMS"};
	static String[] m_allowedOutputTypes = new String[] {"Maestro", "Sdf", "Mol2", "Pdb", "Smiles"};

	static String CFG_COLUMN_NAME = "column_name";
	String m_columnName = "";

	String m_outputColumnStruct = "Output replaces Input";	

	String m_outputType = "Maestro";

	boolean m_useOutputColumnName = false;

	String m_outputColumnName = "";
	
	static String CFG_FOR_EACH_ROW = "for_each_row";
	boolean m_forEachRow = false;
	
	static String CFG_EXTRA_ARGUMENT = "extra_argument";
	public String m_addToCmdLine = "-profile Maestro";
	
	static String CFG_CMD_LINE = "cmd_line";
	public String m_cmdLine = "";
	
	final static String CFG_ENABLE_PRE_CMD_SCRIPT = "enable_pre_cmd_script";
	boolean m_enablePreCmdScript = false;
	
	final static String CFG_PRE_CMD_SCRIPT = "pre_cmd_script";
	String m_preCmdScript = "";
	
	// this is the number of in/out ports we have for this node
	int m_numInports = 1;
	int m_numOutports = 1;

	static String PREPROCESS_COMMANDS;
	static {
		PREPROCESS_COMMANDS = "";
		PREPROCESS_COMMANDS += "prefer writepreferencesonexit=false"+MAEFileUtils.newline;
		PREPROCESS_COMMANDS += "prefer savescratchproject=false"+MAEFileUtils.newline;
		PREPROCESS_COMMANDS += "changedirectory \"%tmpdir%\""+MAEFileUtils.newline;
		PREPROCESS_COMMANDS += "entryimport  format=%input_format%"+MAEFileUtils.newline;
		PREPROCESS_COMMANDS += "entryimport map_sd_properties=false"+MAEFileUtils.newline;
		PREPROCESS_COMMANDS += "entrygroupwsinclude selected isexp=true"+MAEFileUtils.newline ;
		PREPROCESS_COMMANDS += "quit confirm=false"+MAEFileUtils.newline;
		PREPROCESS_COMMANDS += "entryexport files=single properties=all append=false writedupconectrecs=true reorderbyresnum=true sdfusedisplaynames=false sdfv3000=false source=selected"+MAEFileUtils.newline;
	}
	final static String INPUT = "%input%";
	final static String IMPORT_FORMAT = "%input_format%";
	final static String ENTRYIMPORT_SD = "sd";
	final static String TMPDIR = "%tmpdir%";

	
	static String CFG_OUTPUT_INCLUDE = "output_include";
	boolean m_outputInclude_old = false;

	
	static String CFG_OUTPUT_UPDATE = "output_update";
	boolean m_outputUpdate_old = false;

	static String CFG_OUTPUT_NOTHING = "output_nothing";
	boolean m_outputJustOutput_old = false;

	
	static String CFG_INCLUDE_INPUT = "include_input";
	boolean m_includeInput = false;	
	
	///////////////////////////////////////////////////////////////////////////
	// these have to do with the views
	///////////////////////////////////////////////////////////////////////////
	
	public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;
	public long m_endOfExecutionTime = 0;
	
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;	
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;	
	
	public InputStream[] execISout;
	public InputStream[] execISerr;
	
	Thread[] m_thread;
	public Process[] m_procArr;
	
	static String getDateString() {
        try {
              SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
              return sdf.format(Calendar.getInstance().getTime());
        }
        catch (Exception ex) {

        	return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
        }
	}
	
	public void clearProc(int i) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, i);
		if (shouldNotify) {
			notifyViews(this);
		}
	}
	
	public void reloadProc(int i) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, i);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// constructor
	///////////////////////////////////////////////////////////////////////////

	protected MaestroCmdNodeModel() {		
		super(1, 1);  // number of in/out ports
		
		useWinRun[0] = false;
		useWinRun[1] = false;	
		useWinSh[0] = false;
		useWinSh[1] = false;
		useWinNothing[0] = false;
		useWinNothing[1] = true;
		
		executableHasViewThatReadsFromStream[0] = true;
		executableHasViewThatReadsFromStream[1] = true;
		
		viewStreamFromExec = new int[1];
		addToViewStreamFromExec = new int[1];
		
		viewStream = new int[1];
		addToViewStream = new int[1];
		addToViewStreamViewNumber = new int[1];
		
		viewIsStream = new boolean[1];
		addToViewIsStream = new boolean[1];
		
		viewFiles = new File[1];
		addToViewFiles = new File[1];
		
		m_columnName = "";
		m_outputColumnStruct = "Output replaces Input";
		m_outputType = "Maestro";
		m_useOutputColumnName = false;
		m_outputColumnName = "";
		m_forEachRow = false;
		m_addToCmdLine = "-profile Maestro";
		m_cmdLine = "";
		m_enablePreCmdScript = false;
		m_preCmdScript = "";
		
		// this is the number of in/out ports we have for this node
		m_numInports = 1;
		m_numOutports = 1;
		
		m_outputInclude_old = false;

		m_outputUpdate_old = false;

		m_outputJustOutput_old = false;
		
		m_includeInput = false;
		
		///////////////////////////////////////////////////////////////////////////
		// these have to do with the views
		///////////////////////////////////////////////////////////////////////////
		
		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		
		m_endOfExecutionTime = 0;
		
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
			viewShouldLogOnError[i] = false;
		}

		viewFilesIS = new InputStream[1];
		viewFilesIS2 = new InputStream[1];			
		
		addToViewFilesIS = new InputStream[1];
		addToViewFilesIS2 = new InputStream[1];		
		
		execISout = new InputStream[2];
		execISerr = new InputStream[2];
		
		m_thread = new Thread[1];
		m_thread[0] = null;
		m_procArr = new Process[1];
		m_procArr[0] = null;
		
		thisObj = this;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// METHOD: execute
	///////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("unchecked")
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		if (!GlobalUtils.hasDisplay()) {
			logger.warn("Skipping node execution as there is no DISPLAY available. Passing the input table as output.");
			return inData;
		}
		
		if (GlobalUtils.isWindows() && GlobalUtils.isBatchMode()) {
			logger.warn("Skipping node execution for batch mode on Windows. Passing the input table as output.");
			return inData;
		}

		HashMap[] smilesColToMolCol = new HashMap[1];
		for (int inport = 0; inport < 1; inport++) {
			smilesColToMolCol[inport] = new HashMap<>();
		}

		String newline = MAEFileUtils.newline;
		// clear the list of job Ids that we will wait for
		allJobIdsToWaitFor.removeAllElements();
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();
		
		String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		final File tmpDirF = new File(tmpDirStrF);
		if (!(tmpDirF.exists() && tmpDirF.isDirectory())) {
			
			throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
		}
		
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
		
		String draralinVar = draralinVarTMP+MAEFileUtils.separator;
		String maestroStartStr = "maestro_start_2008.bat";
		if (MAEFileUtils.isWindows) {
			File f = new File(draralinVar+maestroStartStr);
			if (!f.exists()) {
				maestroStartStr = "maestro.exe";
			}
		} else {
			maestroStartStr = "maestro";
		}

		int columnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
		if (columnIndex < 0) {
			// column not found, take first column
			columnIndex = 0;
		}

		DataType inType = inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType();
		TypeObject inTypeObj = TypeObject.get(inType);
		
		String inExt = inTypeObj.getExt();
		
		String maeImportFormat = inTypeObj.getTypeStr().toLowerCase();
		if (maeImportFormat.equals("Sdf".toLowerCase())) {
			maeImportFormat = ENTRYIMPORT_SD;
		}
		// holds the name of the output files
		String[][] outputFileNames = null;
		String[][][] outputFileNamesARR = null;
		int row_count = (int) inData[0].size();
		if (m_forEachRow) {
			outputFileNamesARR = new String [m_numOutports][][];
	        outputFileNamesARR[0] = new String[row_count][];
	        for (int row=0; row<row_count; row++ ) {
	        	outputFileNamesARR[0][row] = new String[1];    
		    }
		} else {
			outputFileNames = new String [m_numOutports][1];  // numPorts, numOutputsForEachport
		}
		
		TypeObject outputTypeObj = TypeObject.get(m_outputType);		
		String outExt = outputTypeObj.getExt();
		
		String maeExportFormat = m_outputType.toLowerCase();
		if (maeExportFormat.equals("Sdf".toLowerCase())) {
			maeExportFormat = ENTRYIMPORT_SD;
		}
		
		HashMap<String, String> keyToTitle = null;
		File statusFile = null;
		String tmpPreCmdScript = "";
		String tmpCmdFile = "";
		String cmdline_expanded = m_cmdLine;
		Map<String, FlowVariable> flow_variable_map = this.getAvailableFlowVariables();
		String flowVariablePrefix = "MaestroCmd";		
		for (FlowVariable fv : flow_variable_map.values()) {
			String option_value = "";
			String flow_var_name = fv.getName();
			switch (fv.getType()) {

			case DOUBLE:
				option_value = Double.toString(fv.getDoubleValue());
				break;
			case INTEGER:
				option_value = Integer.toString(fv.getIntValue());
				break;
			case STRING:
				option_value = fv.getStringValue().trim();
				break;
			default:
				logger.warn("Unknown variable type: "+fv.getType());
			}

			String tmp_var_name = flow_var_name.replaceFirst("^" + flowVariablePrefix + "\\|", "");
			cmdline_expanded = cmdline_expanded.replaceAll(Pattern.quote("%"+tmp_var_name+"%"), Matcher.quoteReplacement(option_value));
		}
		
		if (m_enablePreCmdScript) {
			if (m_preCmdScript == null || m_preCmdScript.trim().isEmpty()) {
				logger.info("Pre processing command script is empty.");
			}
		}
		
		///////////////////////////////////////////////////////
		// either use the user settings or the default (PREPROCESS_COMMANDS)
		if (m_enablePreCmdScript) {
			tmpPreCmdScript = m_preCmdScript;
		} else {
			tmpPreCmdScript = PREPROCESS_COMMANDS;
		}
		
		tmpPreCmdScript = tmpPreCmdScript.replaceAll(Pattern.quote(TMPDIR), Matcher.quoteReplacement(tmpDirF.getAbsolutePath()));
		tmpPreCmdScript = tmpPreCmdScript.replaceAll(Pattern.quote(IMPORT_FORMAT), Matcher.quoteReplacement(maeImportFormat));
		
		int rowNum = 1;
		if (m_forEachRow) {
			int moleculeNameIndex = -1;
			File cmdScriptFile = File.createTempFile("MaestroCmd_cmd_script_", ".cmd", tmpDirF);
			tmpCmdFile = cmdScriptFile.getAbsolutePath();
			
			String pyPrefix = "";
			File pyFile = File.createTempFile("MaestroCmd_py_script_", ".py", tmpDirF);
			pyPrefix = pyFile.getName().substring(0, pyFile.getName().lastIndexOf("."));
			FileWriter fwPYFF = new FileWriter(pyFile);
			fwPYFF.write("from draralin import maestro"+newline);
			fwPYFF.write("def writeStatusToFile(filename, stat):"+newline);
			fwPYFF.write("    sf = open(filename, 'w')"+newline);
			fwPYFF.write("    sf.write(\"%s\" % stat)"+newline);
			fwPYFF.write("    sf.close()"+newline);
			fwPYFF.write("def exportEntryIfExists(filename):"+newline);
			fwPYFF.write("    st = maestro.workspace_get()"+newline);
			fwPYFF.write("    if len(st.atom)>0:"+newline);
			fwPYFF.write("        eestr = \"entryexport \\\"%s\\\"\" % filename "+newline);
			fwPYFF.write("        print(\"eestr='\", eestr, \"'\")" +newline);
			fwPYFF.write("        maestro.command(eestr)  "+newline);
			fwPYFF.close();
			
			allTempFiles.add(pyFile);
			allTempFiles.add(new File(pyFile.getAbsolutePath()+"c"));
			statusFile = File.createTempFile("MaestroCmd_cmd_script_", ".status", tmpDirF);
			
			allTempFiles.add(cmdScriptFile);
			allTempFiles.add(statusFile);
			FileWriter fwFF = new FileWriter(cmdScriptFile);
			try {
			fwFF.write(tmpPreCmdScript+newline);
			
			RowIterator ri = inData[0].iterator();
			while (ri.hasNext()) {
				DataRow dr = ri.next();
				DataCell cell = dr.getCell(columnIndex);
				File inputFile = File.createTempFile("MaestroCmd_", "_"+rowNum+inExt, tmpDirF);	
				allTempFiles.add(inputFile);
				MAEFileUtils.writeInputFileForCell(inputFile, inType, cell, moleculeNameIndex, rowNum, dr);
				File outputFile = File.createTempFile("MaestroCmd_out_", "_"+rowNum+outExt, tmpDirF);
				allTempFiles.add(outputFile);
				outputFile.delete();				
				outputFileNamesARR[0][rowNum-1][0] =  outputFile.getName();
					
				fwFF.write("projectclose"+newline);
				fwFF.write("entryimport \""+inputFile.getAbsolutePath()+"\""+newline);
				fwFF.write(cmdline_expanded+newline); 
				fwFF.write("entryexport  format="+maeExportFormat+newline);
				fwFF.write("pythonrun "+pyPrefix+".exportEntryIfExists \""+outputFile.getName()+"\""+newline);
				fwFF.write("pythonrun "+pyPrefix+".writeStatusToFile \""+statusFile.getName()+"\" "+(((double)(rowNum))/inData[0].getRowCount())+newline);
				rowNum++;
			}
			fwFF.write("quit"+newline);
			} finally {
				fwFF.close();
			}
			
		} else {
			///////////////////////////////////////////////////////
			// create file for entryimport
			keyToTitle = new HashMap<String, String>();
			File inputFile = File.createTempFile("MaestroCmd_", inExt, tmpDirF);
			allTempFiles.add(inputFile);
			MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0], columnIndex, keyToTitle, true, exec, smilesColToMolCol[0], m_columnName);	
		
			File cmdScriptFile = File.createTempFile("MaestroCmd_cmd_script_", ".cmd", tmpDirF);		
			allTempFiles.add(cmdScriptFile);
			tmpCmdFile = cmdScriptFile.getAbsolutePath();
			File outputFile = File.createTempFile("MaestroCmd_out_", outExt, tmpDirF);
			allTempFiles.add(outputFile);
			outputFile.delete();			
			outputFileNames[0][0] = outputFile.getName();
			
			FileWriter fwFF = new FileWriter(cmdScriptFile);
			fwFF.write(tmpPreCmdScript+newline);
			fwFF.write("entryimport \""+inputFile.getAbsolutePath()+"\""+newline);
			fwFF.write(cmdline_expanded+newline); 
			fwFF.write("entryexport  format="+maeExportFormat+newline);
			fwFF.write("entryexport \""+outputFile.getAbsolutePath()+"\""+newline);
			fwFF.write("quit"+newline);
			fwFF.close();	
		}
		
		final String cmdFilePath = tmpCmdFile;
		
		final File statusFile2 = statusFile;
		Thread statThread = new ThreadUtils.ThreadWithContext() {
	
			@Override
			public void runWithContext() {
				boolean cont = true;
				while(cont) {
					BufferedReader br = null;
					double prog = 0;
					try {
						try {
							br = new BufferedReader(
								new InputStreamReader(new FileInputStream(statusFile2)));
							prog = Double.valueOf(br.readLine());
						} finally {
							br.close();
						}
					}
					catch (Exception ex){
						// try again later when the file is there
					}
					if (m_exec != null) m_exec.setProgress(prog);
					if (prog >= 1.0) {
						cont = false;
					} else {
						try {
							if (m_exec != null) m_exec.checkCanceled();
							sleep(100);
						} catch (Exception ex) {
							cont = false;
						}
					}
				}}
			};
			if (statusFile != null) {
				statThread.start();
			}
		
		final File tmpDir = tmpDirF;
		
		m_exec = exec;
		
		final boolean[] hasErrors = new boolean[1];
		final boolean[] hasAllErrors = new boolean[1];
		final boolean[] hasErrorsForLine = new boolean[1];
		final Exception[] execError = new Exception[1];
		for (int proc = 0; proc < 1; proc++) {

			hasErrors[proc] = false;
			hasAllErrors[proc] = true;
			hasErrorsForLine[proc] = false;
		}
		
		///////////////////////////////////////////////////////////
		//// CLEAR UP PROCs
		///////////////////////////////////////////////////////////
		
		for (int i = 0; i < 1; i++) {
			
			viewStreamFromExec[i] = 0;
			viewStream[i] = 0;
			viewIsStream[i] = false;
			viewFiles[i] = null;			
			
			addToViewStreamFromExec[i] = 0;
			addToViewStream[i] = 0;
			addToViewStreamViewNumber[i] = 0;
			addToViewFiles[i] = null;
			addToViewIsStream[i] = false;
			
			for (int j = 0; j < 2; j++) {
				procs[j] = null;
			}
		}
		
		final SCommand command = BackendConstants.defaultMaestroCommand(GlobalUtils.isBatchMode());
		command.addAll(SCommand.split(m_addToCmdLine));
		command.add("-c");
		command.add(cmdFilePath);
		
		final Thread execThread = new ThreadUtils.ThreadWithContext(){
			@Override
			public void runWithContext() {
				try {                 
					long startTime = System.currentTimeMillis();
					   
					Process proc = command.exec(tmpDir);
					
					procs[0] = proc;
					
					proc.waitFor();
					if(m_isCanceled) return;
							   
					m_exec.setProgress(0.5);   
					MaestroCmdNodeModel.this.logger.info("Completed time "+getElapsedTime(startTime));
					m_procArr[0] = proc;	
				}
				catch(IOException ioe)    {
					execError[0] = ioe;
					ioe.printStackTrace();   
				}
				catch(InterruptedException ie) {
					execError[0] = ie;
					ie.printStackTrace();
				}
			}
		};

		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;
		
		addToViewIsStream[0] = true;
		addToViewStream[0] = 2;
		addToViewStreamFromExec[0] = 1;
		addToViewStreamViewNumber[0] = 0;
		
		for (int i = 0; i < 1; i++) {
			viewText[i] = "";
		}
		
		for (int i = 0; i < 1; i++) {
			viewFilesIS[i] = null;
			viewFilesIS2[i] = null;
		}
		
		for (int i = 0; i < 1; i++) {
			addToViewFilesIS[i] = null;
			addToViewFilesIS2[i] = null;
		}
				
		///////////////////////////////////////////////////////////
		//// START PROCS
		///////////////////////////////////////////////////////////
		
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);
		
		///////////////////////////////////////////////////////////
		//// START GUI DISPLAY 
		///////////////////////////////////////////////////////////

		execThread.start();

		m_stopThread[0] = false;		
		
		m_thread[0] = new ThreadUtils.ThreadWithContext() {

			@Override
			public void runWithContext() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr,
						executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);
			}		
		};
		m_procArr[0] = null;
		m_thread[0].start(); // start a thread that waits for the process and updates the views
		
		///////////////////////////////////////////////////////////
		//// WAIT FOR EXECUTION TO FINISH
		///////////////////////////////////////////////////////////
		
		try {
			execThread.join();			
		} catch (Throwable t) {}
		
		statThread.interrupt();
		
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;
		
		m_procArr[0] = null;
		
		
		///////////////////////////////////////////////////////////////////////////
		// INSPECT VIEWS
		///////////////////////////////////////////////////////////////////////////
		
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
		
		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw(new Exception("Canceled"));
		}
		
		if (execError[0] != null) {
			setStatus(Status.ERROR);
			throw new Exception("External process failed: "+execError[0].getMessage(), execError[0]);
		}
		
		if (procs[0] != null) {
			boolean throwError = false;
			try {
				if (procs[0].exitValue() != 0) {
					throwError = true;
				}
			} catch (Exception excp) {
			}
			
			if (throwError) {
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				JobHostManager.checkScriptsVariable(logger);
				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw(new Exception("External process returned non-zero value: exitValue="+procs[0].exitValue()));
			}
		}
		
		//////////////////////////////////////////////////////////////////////////
		// PREPARE OUTPUT
		///////////////////////////////////////////////////////////////////////////		
		
		Vector<Column>[] output_columns = new Vector[m_numOutports];
		Vector<Column> column_Vect = new Vector<Column>();
		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}
		
		Column col = new Column(m_outputColumnName, m_outputType);
		col.replace_input_col = columnIndex;
		column_Vect.add(col);
		output_columns[0] = column_Vect;

		String[] outColStruct = new String[] {m_outputColumnStruct};
		boolean[] redoDataTableSpec = new boolean[m_numOutports];	
		BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[m_numOutports];

		for (int i = 0; i < m_numOutports; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		
		NodeUtils.createDataTableSpec(inData, m_numOutports, output_columns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);
	
		
		BufferedDataContainer[] bdc =  new BufferedDataContainer[m_numOutports];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);


		logger.info("Preparing output");
		try {
			for (int outport = 0; outport < m_numOutports; outport++) {
				NodeUtils.prepareOutput(inData, allColumnSpecs, dataColumnSpecCreators, redoDataTableSpec, m_forEachRow,
						outport, output_columns, outColStruct, outputFileNames, outputFileNamesARR,
						tmpDir, allTempReaders, allTempFiles, m_thread,
						exec, keyToTitle, logger,
						viewShouldLogOnError,
						viewText,
						hasErrorsForLine, bdc);
			}

		} catch (java.lang.OutOfMemoryError omex) {
			logger.error("OutOfMemoryError: "+"Message='"+omex.getMessage()+"'");
			setStatus(Status.ERROR);
			beforeCanceledException();
			
			throw omex;
		}
		catch (org.knime.core.node.CanceledExecutionException ceex) {
			logger.error("CanceledExecutionException: "+"Message='"+ceex.getMessage()+"'");
			m_isRunning = false;
			m_status = "Canceled";
			m_isCanceled = true;
			notifyViews(this);
			beforeCanceledException();
			
			throw(new Exception("Canceled"));
		}
		catch (Exception ex) {
			logger.error("Exception: "+"Message='"+ex.getMessage()+"'");
			setStatus(Status.ERROR);
			beforeCanceledException();
			
			throw ex;
		}
		resetFlowVariables(flowVariablePrefix);

		///////////////////////////////////////////////////////////////////////////
		// populate data tables
		///////////////////////////////////////////////////////////////////////////
		
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

		
		///////////////////////////////////////////////////////////////////////////
		// CLOSE INPUT AND DELETE TEMP FILES
		///////////////////////////////////////////////////////////////////////////
		
		MAEFileUtils.clearReaders(allTempReaders);
		
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {			
			MAEFileUtils.clearFiles(allTempFiles);
		}
		
		///////////////////////////////////////////////////////////////////////////
		// FINISHED
		///////////////////////////////////////////////////////////////////////////
		
		exec.setProgress(1.0, "Finished");
		m_isRunning = false;
		m_status = "Finished"; 
		m_isComplete = true;
		notifyViews(this);
		m_exec = null;
		
		m_endOfExecutionTime = System.currentTimeMillis();	
		
		return outputBT;
	}

	@Override
	protected void reset() {}

	///////////////////////////////////////////////////////////////////////////
	// METHOD: configure
	///////////////////////////////////////////////////////////////////////////

	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		
		int inport = 0;
		int outport = 0;
		
		m_columnName = validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);
		
		if (m_cmdLine == null || m_cmdLine.trim().length() <= 0) {
			setWarningMessage("Need to set command line");
		}

		int columnIndex = inSpecs[inport].findColumnIndex(thisObj.m_columnName);
		if (columnIndex < 0) {
			// column not found, take first column
			columnIndex = 0;
		}

		DataType inputType = inSpecs[0].getColumnSpec(m_columnName).getType();		
		if (inputType.isCompatible(PdbValue.class)|| inputType.isCompatible(DesmondCMSValue.class) ||  m_outputType.equals("Pdb")) {
			m_forEachRow = true;
		}
		
		Vector<Column>[] output_columns = new Vector[m_numOutports];
		Vector<Column> column_Vect = new Vector<Column>();
		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}
		
		Column col = new Column(m_outputColumnName, m_outputType);
		col.replace_input_col = columnIndex;
		column_Vect.add(col);
		output_columns[outport] = column_Vect;
	
		String[] outColStruct = new String[] {m_outputColumnStruct};
		boolean[] redoDataTableSpec = new boolean[m_numOutports];	
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[m_numOutports];
		
		for (int outportLoop = 0; outportLoop < m_numOutports; outportLoop++) {
			dataColumnSpecCreators[outportLoop] = new Vector<DataColumnSpecCreator>();
		}
	
		NodeUtils.createDataTableSpec(inSpecs[inport], outport, output_columns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);

		DataTableSpec[] dts = new DataTableSpec[m_numOutports];

		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport].size()];
		DataColumnSpecCreator dcsc = null;
		int i = 0;
		Enumeration<DataColumnSpecCreator> en = dataColumnSpecCreators[outport].elements();
		while (en.hasMoreElements()) {
			dcsc = en.nextElement();
			allDataColumnSpecsForTable[i] = dcsc.createSpec();
			i++;
		}
		
		dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);
		
		return dts;
	}

	///////////////////////////////////////////////////////////////////////////
	// METHOD: saveSettingsTo
	///////////////////////////////////////////////////////////////////////////

	protected void saveSettingsTo(final NodeSettingsWO settings) {

		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);
		settings.addBoolean(CFG_FOR_EACH_ROW, m_forEachRow);
		settings.addString(CFG_EXTRA_ARGUMENT, m_addToCmdLine);
		settings.addString(CFG_CMD_LINE, m_cmdLine);
		settings.addString(CFG_PRE_CMD_SCRIPT, m_preCmdScript);
		settings.addBoolean(CFG_ENABLE_PRE_CMD_SCRIPT, m_enablePreCmdScript);		
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
		
	}
	

	///////////////////////////////////////////////////////////////////////////
	// METHOD: loadValidatedSettingsFrom
	///////////////////////////////////////////////////////////////////////////

	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		
		String loadedVersionString = "";

		try {
			loadedVersionString = settings
					.getString("draralin_plugin_version");
		} catch (Exception excp) {
			// doing nothing here
		}

		/*
		 * let user know about the version
		 */
		try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders()
					.get(org.osgi.framework.Constants.BUNDLE_VERSION);
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {
				logger
						.info("Loading node created before Draralin nodes v10036, current version='"
								+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='"
						+ loadedVersionString
						+ "' current version='"
						+ currentVersionString + "'");
			} else {
				// same version, proceed as usual
			}
		} catch (Exception excp) {
			// proceed as usual
		}

		try {
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception excp) {
		}
		
		try {
			m_outputColumnStruct = settings.getString("output_column_struct");
		} catch (InvalidSettingsException excp2) {
			//need to convert from old versions
			try {
				m_outputInclude_old = settings.getBoolean(CFG_OUTPUT_INCLUDE);
				m_outputUpdate_old = settings.getBoolean(CFG_OUTPUT_UPDATE);
				m_outputJustOutput_old = settings.getBoolean(CFG_OUTPUT_NOTHING);
				
				if (m_outputInclude_old) {
					m_outputColumnStruct = "Input plus Output";
				} else if (m_outputUpdate_old) {
					m_outputColumnStruct = "Output replaces Input";
				} else if (m_outputJustOutput_old) {
					m_outputColumnStruct = "Output only";
				}
			}
			catch (InvalidSettingsException excp3) {
				 
				try {
					m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
					if (m_includeInput) {
						m_outputColumnStruct = "Input plus Output";
					}
				}
				catch (InvalidSettingsException excp4) {
					// do nothing
				}
			}
		}
		
		try {
			m_outputType = settings.getString("output_type");
		} catch (Exception excp) {
			
		}

		try {
			m_useOutputColumnName = settings.getBoolean("use_output_column_name");
		} catch (Exception excp) {
			
		}

		try {
			m_outputColumnName = settings.getString("output_column_name");
		} catch (Exception excp) {
			
		}
		
		try {
			m_forEachRow = settings.getBoolean(CFG_FOR_EACH_ROW);
		} catch (InvalidSettingsException excp5) {
		}
		
		try {
			m_addToCmdLine = settings.getString(CFG_EXTRA_ARGUMENT);
		} catch (InvalidSettingsException excp7) {
		}
		
		try {
			m_cmdLine = settings.getString(CFG_CMD_LINE);
		} catch (InvalidSettingsException excp9) {
			// do nothing
		}
		try {
			m_preCmdScript = settings.getString(CFG_PRE_CMD_SCRIPT);
		} catch (InvalidSettingsException excp9) {
			// do nothing
		}		
		try {
			m_enablePreCmdScript = settings.getBoolean(CFG_ENABLE_PRE_CMD_SCRIPT);
		} catch (InvalidSettingsException excp9) {
			// do nothing
		}
				
		///////////////////////////////////////////////////////////////////////////
		// these have to do with the views
		///////////////////////////////////////////////////////////////////////////
		try {
			for (int i = 0; i < 1; i++) {
		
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
			
			} catch (InvalidSettingsException excp) {
	
		}	
	}
	
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		
		String loadedVersionString = "";

		try {
			loadedVersionString = settings
					.getString("draralin_plugin_version");
		} catch (Exception excp) {
			// doing nothing here
		}

		/*
		 * let user know about the version
		 */
		try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders()
					.get(org.osgi.framework.Constants.BUNDLE_VERSION);
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {
				logger
						.info("Validating node that was created before Draralin nodes v10036, current version='"
								+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger
						.info("Validating node that was created in previous version='"
								+ loadedVersionString
								+ "' current version='"
								+ currentVersionString + "'");
			} else {
				// same version, proceed as usual
			}
		} catch (Exception excp) {
			// proceed as usual
		}

		try {
			settings.getString(CFG_COLUMN_NAME);
		} catch (Exception excp) {
		}		
				
		try {

			settings.getBoolean(CFG_FOR_EACH_ROW);
			settings.getString(CFG_CMD_LINE);
			settings.getString(CFG_EXTRA_ARGUMENT);
			
		} catch (InvalidSettingsException excp4) {
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// saves data in internal xml file (for viewing settings in dialog box)
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void loadInternals(
			final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		try {			
			File f = new File(nodeInternDir, "internalData.xml");

			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
					
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();

				///////////////
				
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");

				///////////////					
				// these have to do with the views
				///////////////
				
				for (int i = 0; i < 1; i++) {
					try {				
						Config subConfig = config.getConfig("view_"+i);					
						viewText[i] = subConfig.getString("view");
						beforeViewText[i] = subConfig.getString("bview");
						afterViewText[i] = subConfig.getString("aview");
						viewTextIsHTML[i] = subConfig.getBoolean("hview");
					} catch (Exception excp5) {
					}
				}
			}

		} catch (InvalidSettingsException e) {
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	@Override
	protected void saveInternals(
			final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		Config config = new NodeSettings(nodeName+"_internal");	

		///////////////

		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		
		///////////////
		// these have to do with the views
		///////////////

		for (int i = 0; i < 1; i++) {
		
		    Config subConfig = config.addConfig("view_"+i);
		    if (viewText[i] != null) {
		    	viewText[i] = viewText[i].replaceAll(String.valueOf('\u000C'), "");
		    	subConfig.addString("view", viewText[i]);
		    } else {
		    	subConfig.addString("view", "");
		    }
		    subConfig.addBoolean("hview", viewTextIsHTML[i]);
		    if (beforeViewText[i] != null) {
		    	subConfig.addString("bview", beforeViewText[i]);
		    } else {
		    	subConfig.addString("bview", "");
		    }
		    if (afterViewText[i] != null) {
		    	subConfig.addString("aview", afterViewText[i]);
		    } else {
		    	subConfig.addString("aview", "");
		    }
		}
		
		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}
}
