/*
 * Runs a force-field single-point energy calculation on the structures in one input column by
 * driving external scripts, then reads their output files back into a table. configure checks the
 * settings and builds the output spec. execute writes the structures to temporary input files: one
 * combined file in high-throughput mode, otherwise one file per row. It then writes a job list for
 * the backend script, runs cmdRunner.py through the launcher on a worker thread, and lets a second
 * thread update the views. Settings fields are persisted by saveSettingsTo and
 * loadValidatedSettingsFrom, and status flags by saveInternals and loadInternals.
 */
package com.draralin.knime.node.mmsingptenegy;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.FFLDUtils;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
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
import org.knime.core.node.workflow.FlowVariable;

/**
 * Node model with one input and one output port. All run state lives in instance fields shared
 * with the anonymous threads started in execute and with the MAEFileUtils helpers.
 */
public class MMSinglePointEnergyNodeModel extends SchroNodeModel {
	/**
	 * Set to this at the end of the constructor, so code inside the anonymous Thread subclasses
	 * can reach the node model, where this would mean the thread.
	 */
	MMSinglePointEnergyNodeModel thisObj=null;
	static String nodeName="MMSinglePointEnergy";
	/**
	 * One slot for the single external process. execute resets it to null and hands it to the view
	 * helpers.
	 */
	Process[] procs=new Process[1];
	boolean[] executableHasViewThatReadsFromStream=new boolean[1];
	/**
	 * The per-view arrays here are sized zero, so this node keeps no per-view files or streams.
	 * They are still passed because the shared MAEFileUtils helpers take this full parameter list.
	 */
	int[] viewStreamFromExec=new int[0];
	int[] addToViewStreamFromExec=new int[0];
	int[] viewStream=new int[0];
	int[] addToViewStream=new int[0];
	int[] addToViewStreamViewNumber=new int[0];
	boolean[] viewIsStream=new boolean[0];
	boolean[] addToViewIsStream=new boolean[0];
	File[] viewFiles=new File[0];
	File[] addToViewFiles=new File[0];

	/**
	 * Delegates clearing of process procNum to MAEFileUtils.clearProc, which works on the shared
	 * view arrays. Registered views are repainted only when that call reports a change.
	 */
	public  void clearProc(int procNum){
		boolean shouldNotify=MAEFileUtils.clearProc(
			viewFilesIS
			,viewFilesIS2
			,viewStreamFromExec
			,addToViewStreamFromExec
			,viewStream
			,viewText
			,addToViewStream
			,addToViewStreamViewNumber
			,addToViewFilesIS
			,addToViewFilesIS2
			,viewTextIsHTML
			,execISout
			,execISerr
			,logger
			,procNum
		);
		if( shouldNotify ){
			notifyViews(this);
		}
	}

	/**
	 * Delegates to MAEFileUtils.reloadProc with the same view state, plus the view files and
	 * procs, so the helper can reopen the streams for process procNum.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(
			viewFilesIS
			,viewFilesIS2
			,viewStreamFromExec
			,addToViewStreamFromExec
			,viewStream
			,addToViewStream
			,addToViewFilesIS
			,addToViewFilesIS2
			,viewTextIsHTML
			,viewIsStream
			,addToViewIsStream
			,beforeViewText
			,afterViewText
			,viewFiles
			,addToViewFiles
			,executableHasViewThatReadsFromStream
			,execISout
			,execISerr
			,procs
			,procNum
		);
	}
	/**
	 * Column types accepted by validateSpecs in configure when it picks or checks the input
	 * column.
	 */
	static String[] m_allowedInputTypes={"Maestro"};
	static String[] m_allowedOutputTypes={"Maestro"};
	/**
	 * The CFG_* strings are the keys written by saveSettingsTo and read by the load and validate
	 * methods. Renaming one stops saved workflows from loading that value.
	 */
	static String CFG_COLUMN_NAME="column_name";
	String m_columnName;
	String m_fn_columnName;
	String m_outputColumnStruct;
	String m_outputType;
	boolean m_useOutputColumnName;
	String m_outputColumnName;
	int m_numInports;
	int m_numOutports;
	static String CFG_INCLUDE_LOG="include_log";
	boolean m_includeLog;
	static String CFG_HIGH_THROUGHPUT="high_throughput";
	boolean m_highThroughput;
	static String CFG_FORCE_FIELD="forcefield";
	/**
	 * Force fields offered for this node. loadValidatedSettingsFrom passes the stored choice
	 * through FFLDUtils.validateFFLD against this list.
	 */
	static final List<String> m_allowedFFLDs
	    = FFLDUtils.getFFLDs(FFLDUtils.FFLDNode.MM_SPE);
	String m_forceField;
	static String CFG_SOLVENT="solvent";
	String m_solvent;
	static String CFG_ELECTROSTATICS="electrostatics";
	String m_electrostatics;
	static String CFG_DIELECTRIC_CONSTANT="dielectric_constant";
	String m_dielectricConstant;
	static String CFG_CHARGE_TYPE="charge_type";
	String m_chargeType;
	static String CFG_CUTOFF_TYPE="cutoff_type";
	String m_cutoffType;
	static String CFG_VAN_DER_WAALS="van_der_waals";
	String m_vanDerWaals;
	static String CFG_ELECTRO_CUTOFF="electrostatic_cutoff";
	String m_electroCutoff;
	static String CFG_HBOND_CUTOFF="hbond_cutoff";
	String m_hbondCutoff;
	static String CFG_SBC_FILE_NAME="sbc_file_name";
	String m_sbcFileName;
	static String CFG_INCLUDE_INPUT="include_input";
	static String CFG_JOB_NAME="jobname";
	
	public static NodeLogger logger = NodeLogger.getLogger(MMSinglePointEnergyNodeModel.class);

	public boolean[] viewShouldLogOnError=new boolean[0];
	public boolean[] viewTextIsHTML=new boolean[0];
	public String[] beforeViewText=new String[0];
	public String[] viewText=new String[0];
	public String[] afterViewText=new String[0];
	public long m_endOfExecutionTime=0;
	public InputStream[] viewFilesIS=new InputStream[0];
	public InputStream[] viewFilesIS2=new InputStream[0];
	public InputStream[] addToViewFilesIS=new InputStream[0];
	public InputStream[] addToViewFilesIS2=new InputStream[0];
	/**
	 * One slot each for the stdout and stderr of the single external process.
	 * closeAllViewInputStreams closes them after every run, whether it succeeds, fails or is
	 * canceled.
	 */
	public InputStream[] execISout=new InputStream[1]; 
	public InputStream[] execISerr=new InputStream[1]; 

	/**
	 * m_thread[0] holds the view-updating thread while the backend runs. execute clears it once
	 * the worker thread has been joined.
	 */
	Thread[] m_thread;
	public Process[] m_procArr;
 
	/**
	 * Sets the dialog defaults. The string settings hold the dialog labels ("Constant dielectric",
	 * "Extended" and so on), which execute maps to command-line values. The numeric ones stay
	 * strings and are passed to the backend verbatim.
	 */
	protected MMSinglePointEnergyNodeModel() {
		super(1,1);
		executableHasViewThatReadsFromStream[0]=false;
		viewStreamFromExec=new int[0];
		addToViewStreamFromExec=new int[0];
		viewStream=new int[0];
		addToViewStream=new int[0];
		addToViewStreamViewNumber=new int[0];
		viewIsStream=new boolean[0];
		addToViewIsStream=new boolean[0];
		viewFiles=new File[0];
		addToViewFiles=new File[0];
		m_columnName="";
		m_fn_columnName="";
		m_outputColumnStruct="Output replaces Input";
		m_outputType="Maestro";
		m_useOutputColumnName=false;
		m_outputColumnName="";
		m_numInports=1;
		m_numOutports=1;
		m_includeLog=false;
		// High-throughput mode is on by default, so a fresh node writes all rows into one input
		// file and runs one backend command.
		m_highThroughput=true;
		m_forceField=FFLDUtils.getDefault();
		m_solvent="Water";
		m_electrostatics="Constant dielectric";
		m_dielectricConstant="1.0";
		m_chargeType="Force field";
		m_cutoffType="Extended";
		m_vanDerWaals="8.0";
		m_electroCutoff="20.0";
		m_hbondCutoff="4.0";
		m_sbcFileName="";
		viewShouldLogOnError=new boolean[0];
		viewTextIsHTML=new boolean[0];
		beforeViewText=new String[0];
		viewText=new String[0];
		afterViewText=new String[0];
		m_endOfExecutionTime=0;
		for( int viewNum=0; viewNum < 0; viewNum++ ){
			beforeViewText[viewNum]="";
			viewText[viewNum]="";
			afterViewText[viewNum]="";
			viewShouldLogOnError[viewNum]=false;
			viewTextIsHTML[viewNum]=false;
		}
		viewFilesIS=new InputStream[0];
		viewFilesIS2=new InputStream[0];
		addToViewFilesIS=new InputStream[0];
		addToViewFilesIS2=new InputStream[0];
		execISout=new InputStream[1]; 
		execISerr=new InputStream[1]; 

		// Single-slot arrays let the anonymous threads replace the thread and process references
		// that execute later reads and clears.
		m_thread=new Thread[1];
		m_thread[0]=null;
		m_procArr=new Process[1];
		m_procArr[0]=null;

		thisObj=this;
	}
	/**
	 * Order of work: validate the environment, build the option string, write the inputs and run
	 * the backend on execThread, mirror progress into the views on m_thread, then turn the output
	 * files into the result table and remove the temporary files.
	 */
	protected BufferedDataTable[] execute( final BufferedDataTable[] inData, ExecutionContext exec ) throws Exception {
		// Map passed to writeTypeToFileFromColumn when the combined high-throughput input file is
		// written.
		HashMap[] smilesColToMolCol=new HashMap[1];
		smilesColToMolCol[0]=new HashMap();
		// allJobIdsToWaitFor is inherited state. It is cleared so that job ids from an earlier run
		// of this node are not waited on again.
		allJobIdsToWaitFor.removeAllElements();
		// Every temporary file created during the run is added here, so clearFiles can delete them
		// when the "delete.temp" preference is set.
		Vector<File> allTempFiles=new Vector<File>();
		Vector<Reader> allTempReaders=new Vector<Reader>();
		if( DraralinUIPlugin.getHasLicense() == false ){
			throw new Exception("License is not correctly set");
		}
		String tmpDirStrF=DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirF=new File(tmpDirStrF);
		if( tmpDirF.exists() == false || tmpDirF.isDirectory() == false ){
			throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		for( int viewNum=0; viewNum < 0; viewNum++ ){
			beforeViewText[viewNum]="";
			viewText[viewNum]="";
			afterViewText[viewNum]="";
			viewTextIsHTML[viewNum]=false;
		}
		// The value of this environment variable is the directory of the run launcher on
		// non-Windows hosts. Without it no command can be built, so the node marks itself Error
		// and notifies its views before throwing.
		final String draralinVar=MAEFileUtils.getenv("DRARALIN");
	    if ( draralinVar == null ) {
			FileNotFoundException e=new FileNotFoundException("DRARALIN variable not set");
			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning=false;
			m_isError=true;
			m_status="Error";
			notifyViews(this);
			throw e;	    	
	    }
	    // Random job name, for example mm_single_point_energy_job_12345. It prefixes every file
	    // this run writes in the temp directory, which lets clearAllFilesInDirectoryStartingWith
	    // remove them all by prefix.
	    final String jobname="mm_single_point_energy_job_"+Math.abs(new Random().nextInt());
	    String electrostaticsStr="";
	    // Maps the dialog label to the backend value, so "Distance-dependent" becomes
	    // --electrostatics=distance. A label matching none of the three leaves the string empty
	    // and the option is sent as --electrostatics=.
	    if (m_electrostatics.equals("Constant dielectric")){
	    	electrostaticsStr="constant";
	    } else if (m_electrostatics.equals("Distance-dependent")){
	    	electrostaticsStr="distance";
	    } else if  (m_electrostatics.equals("Force field defined")){
	    	electrostaticsStr="forcefield";
	    }

	    // Charges from the structure file are requested only for the "Structure File" choice. A
	    // null or any other charge type sends --CHGF=false.
	    String useCharges=(m_chargeType != null && m_chargeType.equals("Structure File")) ? "true" : "false";

	    String nonBondedCutoffs="";
	    boolean userDefinedBondedCutoffs=false;
	    // Only "User-defined" sets userDefinedBondedCutoffs, which later adds the three --EXNB-*
	    // distance options. The other labels send just the cutoff mode name.
	    if (m_cutoffType != null){
	     	if (m_cutoffType.equals("Normal")){
	     	    nonBondedCutoffs="normal";
	     	} else if (m_cutoffType.equals("Extended")){
	     	    nonBondedCutoffs="extended";
	     	} else if (m_cutoffType.equals("None")){
	     	    nonBondedCutoffs="none";
	     	} else if (m_cutoffType.equals("User-defined")){
	     	    nonBondedCutoffs="user";
	     	    userDefinedBondedCutoffs=true;
	     	}
	    }

		String sbcFileName=MAEFileUtils.convertFileName(m_sbcFileName);
		// The .sbc option is added only for a non-blank setting. configure has already checked
		// that such a file exists.
		boolean sbcFileNameIsSet=(m_sbcFileName != null && m_sbcFileName.trim().length() > 0);

		HashMap<String,String> keyToTitle=null;
		// Path of the combined input file, e.g. <tmp>/<jobname>_in.mae. The high-throughput job
		// line names this same file.
		File hignTP_in_file=new File( tmpDirStrF + MAEFileUtils.separator + jobname+"_in.mae" );
	    // Index of the chosen structure column in the input table. It is used to read cells and
	    // becomes the column that the output replaces.
	    final int columnIndex=inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
	    // In high-throughput mode every row is written into one file before the thread starts, and
	    // keyToTitle is filled for prepareOutput to match output structures back to input rows.
	    if (m_highThroughput) {
		    keyToTitle = new HashMap<String,String>();
		    allTempFiles.add(hignTP_in_file);
		    MAEFileUtils.writeTypeToFileFromColumn(hignTP_in_file, inData[0], columnIndex, keyToTitle, true, exec, smilesColToMolCol[0], "");
	    }

	    // Shared option string. With the defaults it reads --forcefield=<ffld> --solvent=Water
	    // --electrostatics=constant --dielectric-constant=1.0 --CHGF=false
	    // --non-bonded-cutoffs=extended.
	    String command_options="";
	     command_options+=" --forcefield="+FFLDUtils.getFFLDValueForCommandline(FFLDUtils.FFLDNode.MM_SPE, m_forceField);
	     command_options+=" --solvent="+m_solvent;
	     command_options+=" --electrostatics="+electrostaticsStr;
	     command_options+=" --dielectric-constant="+m_dielectricConstant;
	     command_options+=" --CHGF="+useCharges;	
	     command_options+="  --non-bonded-cutoffs="+nonBondedCutoffs;	
	     if (userDefinedBondedCutoffs){
	     command_options+=" --EXNB-vdw="+m_vanDerWaals ;
	     command_options+=" --EXNB-coulomb="+m_electroCutoff;
	     command_options+=" --EXNB-hbond="+m_hbondCutoff ;
	     }

	     if (sbcFileNameIsSet){
	    	 command_options+=" --sbc-file="+sbcFileName;
	     }

			// m_exec lets the inner threads check for cancellation. It is set back to null when
			// execute finishes normally.
			m_exec=exec;
			// One error flag per output port. Only hasErrorsForLine is passed on, to
			// prepareOutput.
			boolean[] hasErrors=new boolean[1];
			boolean[] hasAllErrors=new boolean[1];
			boolean[] hasErrorsForLine=new boolean[1];
			for(int i=0; i < hasErrors.length; i++ ){
				hasErrors[i]=false;
				hasAllErrors[i]=true;
 				hasErrorsForLine[i]=false;
			}

			for(int i=0; i < procs.length; i++ ){
				procs[i]=null;
			}

			for(int i=0; i < viewStreamFromExec.length; i++ ){
				viewStreamFromExec[i]=0;
			}
			for(int i=0; i < addToViewStreamFromExec.length; i++ ){
				addToViewStreamFromExec[i]=0;
			}
			for(int i=0; i < viewStream.length; i++ ){
				viewStream[i]=0;
				viewIsStream[i]=false;
				viewFiles[i]=null;
			}
			for(int i=0; i < addToViewStream.length; i++ ){
				addToViewStream[i]=0;
				addToViewStreamViewNumber[i]=0;
				addToViewFiles[i]=null;
				addToViewIsStream[i]=false;
			}
			// Final copies so the anonymous thread classes below can capture these values.
			final File tmpDirFinal=tmpDirF;
			final String command_optionsFin=command_options;
			// Prefix passed to resetFlowVariables at the end of the run, before the backend path
			// is pushed as a flow variable.
			final String flowVariablePrefix="MmodSPE";
			final Map<String,FlowVariable> flow_variable_map=getAvailableFlowVariables();
			
			// Command prefix that runs mmodCLI.py. The worker thread appends --generate-cmdline
			// and the options to it.
			final String backend=MAEFileUtils.prepareScriptCmd("mmodCLI.py");
			final BufferedDataTable[] finData=inData;
						
			// Single-element arrays let the worker thread return its command line and any
			// IOException to execute.
			final String[] cmdlines=new String[1];
			final IOException[] execError=new IOException[1];
			
	      // Worker thread that writes the job list and job-files list and then runs cmdRunner.py
	      // until it exits. An IOException is stored in execError[0]. A cancel surfaces as
	      // InterruptedException and is only printed; execute detects the cancel through
	      // m_isCanceled.
	      final Thread execThread=new Thread() { 
	        public void run() {
	          try{
	        	  Process proc=null;
	        	 int m_rowNumber=1;
	        	// Copies the scripts into the scripts temp directory when they are missing.
	        	// run.bat is needed only on Windows.
	        	MAEFileUtils.loadFileToScriptTempIfNotExists("mmodCLI.py",logger);
	        	MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py",logger);
	        	if (MAEFileUtils.isWindows) {
	        		MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",logger);
	        	}

	    		// Created with the job name as prefix, so the prefix-based cleanup also catches
	    		// these files, not only allTempFiles.
	    		File jobfilesFile=File.createTempFile(jobname,  "_jobfiles.dat", tmpDirFinal);
	    		allTempFiles.add(jobfilesFile);
	    		jobfiles_filename=jobfilesFile.getAbsolutePath();

	    		File joblistFile = File.createTempFile(jobname, "_joblist.cmd", tmpDirFinal);
	    		allTempFiles.add(joblistFile);
	    		joblist_filename= joblistFile.getAbsolutePath();
	    		FileWriter joblist_filename_fw = new FileWriter(joblistFile);

	    		FileWriter jobfiles_filename_fw = new FileWriter(jobfilesFile);
	    		try {
	    		// Per-row mode: one input file and one job-list line per row, each with its own
	    		// job name <jobname>_<row>.
	    		if (!m_highThroughput) {
		    		m_rowNumber=1;
		    		logger.info("Starting to execute "+finData[0].getRowCount()+" rows...");
		    		long prevAllTime_0=System.currentTimeMillis();
		    		RowIterator ri=finData[0].iterator();
		    		while( ri.hasNext() ){
		    			DataRow dr=ri.next();
		    			long prevTime=System.currentTimeMillis();
		    			// Row numbers start at 1, so the third row is written to
		    			// <jobname>_in_3.mae.
		    			File rowInputFile= new File(tmpDirFinal+MAEFileUtils.separator+jobname+"_in_"+m_rowNumber+".mae");
		    			allTempFiles.add(rowInputFile);
		    			m_fn_columnName=rowInputFile.getName();
		    			long prevTime_columnName=System.currentTimeMillis();
		    			logger.info("Preparing input file '"+rowInputFile.getAbsolutePath()+"'");
		    			MAEFileUtils.writeInputFileForCell(
		    				rowInputFile, 
		    				finData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType(),
		    				dr.getCell(columnIndex),
		    				-1,
			    			m_rowNumber,
		    				dr,
		    				null,
		    				false
		    			);	    			
		    			logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevTime_columnName)/1000.0) + " seconds");

		    			// The per-row job name <jobname>_N produces the <jobname>_N-out.mae and
		    			// <jobname>_N.log names that the output step expects.
		    			cmdlines[0]=backend+"  --generate-cmdline --jobname "+jobname+"_"+m_rowNumber;
						// The cast requires the cell to be a MaestroValue. A cell holding several
						// structures uses the speHT protocol and a single one uses spe.
						int num_cts=((MaestroValue)dr.getCell(columnIndex)).getNumberOfCts();
						if(num_cts==1) {
							cmdlines[0]+=" --protocol=spe ";
						}
						else {
							logger.info("Row#"+m_rowNumber+" has grouped CTs. So running in highthroughput mode.");
							cmdlines[0]+=" --protocol=speHT " ;
						}

						cmdlines[0]+=command_optionsFin;			    		          	    			
		    			boolean[] options_from_col= new boolean[1];
		    			// parseCmdForFlowVariables is called with true for the first row and false
		    			// for the rest. Every other argument stays the same, apart from the row
		    			// data and row number.
		    			if (m_rowNumber==1) {
		    				cmdlines[0]=NodeUtils.parseCmdForFlowVariables( flow_variable_map,
		    						finData[0], dr, m_rowNumber, tmpDirFinal, jobname, options_from_col, cmdlines[0].trim(), "MmodSPE", logger, nodeName, true);
		    			}else {
		    				cmdlines[0]=NodeUtils.parseCmdForFlowVariables( flow_variable_map,
		    						finData[0], dr, m_rowNumber, tmpDirFinal, jobname, options_from_col, cmdlines[0].trim(), "MmodSPE", logger, nodeName, false);
		    			}	    					
		    			// Each command ends with a newline, so the job list holds one backend
		    			// command per line.
		    			if (MAEFileUtils.isWindows)
		    				cmdlines[0] +=" --debug "+jobname+"_in_"+m_rowNumber+".mae"+MAEFileUtils.newline;
		    			else
		    				cmdlines[0] +=" --debug "+jobname+"_in_"+m_rowNumber+".mae"+MAEFileUtils.newline;
						if (MAEFileUtils.isWindows) {
							// On Windows each job-list line is prefixed with the run.bat path from
							// the scripts-directory variable.
							joblist_filename_fw.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat "+cmdlines[0]);
						}else {
							joblist_filename_fw.write(cmdlines[0]);
						}
	    				logger.info("cmdlines[0]='"+cmdlines[0]+"'");
		    			logger.info("Row #"+m_rowNumber+" complete in " + ((System.currentTimeMillis() - prevTime)/1000.0) + " seconds");
		    			
		    			// Cancellation is checked after each row is written. The thrown
		    			// InterruptedException ends the thread before the backend starts, and the
		    			// status fields set here make execute take its cancel path.
		    			boolean isCan=false;
		    			try{
		    				m_exec.checkCanceled();
		    			} catch( CanceledExecutionException cee ){
		    				isCan=true;
		    			}
		    			if( isCan ){
		    				m_isRunning=false;
		    				m_status="Canceled";
		    				m_isCanceled=true;
		    				notifyViews(this);
		    				beforeCanceledException();
		    				throw new InterruptedException("Canceled");
		    			}
		    			m_rowNumber++;
		    		}
	    			// Both lists are closed before cmdRunner starts, so it reads complete files.
	    			// The finally block below closes them again.
	    			joblist_filename_fw.close();
	    			jobfiles_filename_fw.close();

	    			//No HighThroughput 
	    			m_cmdRunnerStopThread[0]=new Thread(){
	    				public void run(){
	    					MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(thisObj, logger, m_cmdRunnerStdOut, m_exec, tmpDirFinal, jobname, cmdRunnerProc, true);
	    				}
	    			};
	    			m_cmdRunnerStopThread[0].start();

	    			// The command is: launcher run -HOST <host> cmdRunner.py --expand-cmd
	    			// --status-file=<jobname>.status <joblist>. On Windows it is wrapped in
	    			// run.bat and the job-list path is converted first.
	    			String cmdline="";
	    			if ( MAEFileUtils.isWindows ) {
	    				cmdline="'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+
	    						MAEFileUtils.getenv("DRARALIN")+MAEFileUtils.separator+"run -HOST "+JobHostManager.prepareHostString(m_hostname)+" "+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"cmdRunner.py --expand-cmd --status-file="+jobname+".status "+MAEFileUtils.convertFileName(joblist_filename);
	    			}else {
	    				cmdline=draralinVar+MAEFileUtils.separator+"run -HOST " + JobHostManager.prepareHostString(m_hostname) + " "+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"cmdRunner.py --expand-cmd --status-file="+jobname+".status "+joblist_filename;
	    			}
	    			logger.info("cmdlines[0]='"+cmdlines[0]+"'");
	    			logger.info("cmdline='"+cmdline+"'");
	    			// The process runs in the temp directory, which is where the output files are
	    			// later read.
	    			proc=MAEFileUtils.exec(cmdline, null, tmpDirFinal);
	    			cmdRunnerProc[0]=proc;
	    			// logAndWaitForProc logs the process output and waits for it. The extra
	    			// waitFor ensures the process has ended before the runner references are
	    			// cleared.
	    			MAEFileUtils.logAndWaitForProc(logger, proc, m_exec, true);
	    			try {cmdRunnerProc[0].waitFor();} catch(java.lang.Exception e){}
	    			m_cmdRunnerStdOut=null;
	    			m_cmdRunnerStopThread[0]=null;
	    			joblist_filename="";

	    			//Finish up No HighThroughput
	    			logger.info("All Rows Completed Total time: " + ((System.currentTimeMillis() - prevAllTime_0)/1000.0) + " seconds");
    			}

	    		
	    		
	    		
	    		
	    		////////////////////   HIGH_THROUGHPUT
	    		if( m_highThroughput ){
		    		// High-throughput mode: one speHT command covers the combined input file
		    		// written by execute.
		    		m_rowNumber=1;

		    		logger.info("Starting to execute...");
		    		long prevAllTime=System.currentTimeMillis();
		    			
		    		cmdlines[0]=backend+" --generate-cmdline --protocol=speHT ";
		 			cmdlines[0]+=command_optionsFin;
		 			boolean[] options_from_col= new boolean[1];
		    		// No row is involved here, so the table, row and job name arguments are null,
		    		// null, -1 and "".
		    		cmdlines[0]=NodeUtils.parseCmdForFlowVariables( flow_variable_map,
		    				null, null, -1, tmpDirFinal, "", options_from_col, cmdlines[0].trim(), "MmodSPE", logger, nodeName, true);
		    			// m_rowNumber was just set to 1, so this block always runs and writes
		    			// exactly one job-list line, pointing the backend at the job-files list
		    			// through --files-from.
		    			if (m_rowNumber==1) {
 		    			if (MAEFileUtils.isWindows) {
		    				MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",logger);
 		    				cmdlines[0] +=" --files-from="+MAEFileUtils.convertFileName(jobfiles_filename)+MAEFileUtils.newline;
		    				joblist_filename_fw.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat "+cmdlines[0]);
 		    			}else {
		    				cmdlines[0] +=" --files-from="+jobfiles_filename+MAEFileUtils.newline;
	    					joblist_filename_fw.write(cmdlines[0]);
 		    			}		    			
		    			}
		    			
	    			// The single job-files line pairs the combined input file with the job name.
	    			// That gives the <jobname>-out.mae and <jobname>.log names read later.
	    			jobfiles_filename_fw.write(jobname+"_in"+".mae "+jobname+MAEFileUtils.newline);				
	    				    			
	    				// Only one cancel check is needed here because there is a single command.
	    				boolean isCan=false;
	    				try{
	    					m_exec.checkCanceled();
	    				} catch( CanceledExecutionException cee ){
	    					isCan=true;
	    				}
	    				if( isCan ){
	    					m_isRunning=false;
	    					m_status="Canceled";
	    					m_isCanceled=true;
	    					notifyViews(this);
	    					beforeCanceledException();
	    					throw new InterruptedException("Canceled");
	    				}
		    			m_rowNumber++;
	    			
	    			joblist_filename_fw.close();
	    			jobfiles_filename_fw.close();

	    			//High Throughput
	    			m_cmdRunnerStopThread[0]=new Thread(){
	    				public void run(){
	    					MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(thisObj, logger, m_cmdRunnerStdOut, m_exec, tmpDirFinal, jobname, cmdRunnerProc, false);
	    				}
	    			};
	    			m_cmdRunnerStopThread[0].start();
	    			
	    			String cmdline="";
	    			if ( MAEFileUtils.isWindows ) {
	    				cmdline="'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+
	    						MAEFileUtils.getenv("DRARALIN")+MAEFileUtils.separator+"run -HOST "+JobHostManager.prepareHostString(m_hostname)+" "+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"cmdRunner.py --expand-cmd --status-file="+jobname+".status "+MAEFileUtils.convertFileName(joblist_filename);
	    			}else {
	    				cmdline=draralinVar+MAEFileUtils.separator+"run -HOST " + JobHostManager.prepareHostString(m_hostname) + " "+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"cmdRunner.py --expand-cmd --status-file="+jobname+".status "+joblist_filename;
	    			}
	    			logger.info("cmdlines[0]='"+cmdlines[0]+"'");
	    			logger.info("cmdline='"+cmdline+"'");
	    			proc=MAEFileUtils.exec(cmdline, null, tmpDirFinal);
	    			cmdRunnerProc[0]=proc;
	    			MAEFileUtils.logAndWaitForProc(logger, proc, m_exec, true);
	    			try {cmdRunnerProc[0].waitFor();} catch(java.lang.Exception e){}
	    			m_cmdRunnerStdOut=null;
	    			m_cmdRunnerStopThread[0]=null;
	    			
	    			
	    			//Finish Up High Throughput
	    			joblist_filename="";
	    			logger.info("All Rows Completed. Total time: " + ((System.currentTimeMillis() - prevAllTime)/1000.0) + " seconds");	    			
	    		}	   
	    		} finally {
	    			joblist_filename_fw.close();
	    			jobfiles_filename_fw.close();
	    		}
	    		m_procArr[0]=proc;
	          } catch( IOException ioe ){
	            ioe.printStackTrace();
	            execError[0]=ioe;
	          } catch( InterruptedException ie ){
	            ie.printStackTrace();
	          }
	        	  
	        }
	      };
	     
		
	      // Clears the view text and stream slots from any previous run before the views are told
	      // the node is running.
	      for(int i=0; i < viewText.length; i++ ){
	   			viewText[i]="";
	   		}
	   		for(int i=0; i < viewFilesIS.length; i++ ){
	   			viewFilesIS[i]=null;
	   			viewFilesIS2[i]=null;
	   		}
	   		for(int i=0; i < addToViewFilesIS.length; i++ ){
	   			addToViewFilesIS[i]=null;
	   			addToViewFilesIS2[i]=null;
	   		}

	   		m_isComplete=false;
	   		m_isRunning=true;
	   		m_isCanceled=false;
			m_isError=false;
			m_status="Running...";
			notifyViews(this);

			// The view thread starts after execThread, because waitForExecThreadAndUpdateViews
			// polls that thread and the shared view and process arrays. m_stopThread[0] is reset
			// so the view thread is not told to stop at once.
			execThread.start();
			m_stopThread[0]=false;
	   		m_thread[0]=new Thread() { 
	   			public void run() {
	   				MAEFileUtils.waitForExecThreadAndUpdateViews(		 m_procArr
	   					,execThread
	   					,viewIsStream
	   					,viewStream
	   					,viewFilesIS
	   					,viewFilesIS2
	   					,viewTextIsHTML
	   					,viewStreamFromExec
	   					,beforeViewText
	   					,afterViewText
	   					,procs
	   					,addToViewFiles
	   					,addToViewFilesIS
	   					,addToViewFilesIS2
	   					,addToViewIsStream
	   					,addToViewStream
	   					,addToViewStreamViewNumber
	   					,execISout
	   					,execISerr
	   					,executableHasViewThatReadsFromStream
	   					,viewFiles
	   					,addToViewStreamFromExec
	   					,viewText
	   					,logger
	   					,thisObj
	   					,m_stopThread
	   					,m_thread
	   					,tmpDirFinal
	   				);
	   			}
	   		};
	   		m_procArr[0]=null;
	   		m_thread[0].start();
	   	
	      	try {
	      		// Blocks until the backend work ends. Any exception from the join is ignored, and
	      		// the outcome is judged from m_isCanceled and execError.
	      		execThread.join();
	      	}catch( Throwable t ) {}
			m_thread[0]=null;
	      	m_procArr[0]=null;
	     	
			// One last view update after the backend finishes, so the views show the final output
			// before the table is built.
			MAEFileUtils.checkAndUpdateViews(    thisObj, logger,
			 		viewFilesIS
			 	,viewFilesIS2
			 	,viewStreamFromExec
			 	,addToViewStreamFromExec
			 	,viewStream
			 	,viewText
			 	,addToViewStream
			 	,addToViewStreamViewNumber
			 	,addToViewFilesIS
			 	,addToViewFilesIS2
			 	,viewTextIsHTML
			 	,viewIsStream
			 	,addToViewIsStream
			 	,beforeViewText
			 	,afterViewText
			 	,viewFiles
			 	,addToViewFiles	
			 		,executableHasViewThatReadsFromStream
			 		,execISout
					,execISerr
					,procs
			);

	      	// Canceled run: releases readers and streams, optionally deletes the temporary files,
	      	// and raises a plain "Canceled" exception.
	      	if( m_isCanceled ){
				MAEFileUtils.clearReaders(allTempReaders);
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
				if( DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp") ){
					logger.debug("checking to delete temporary files starting with '"+jobname+"'");
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDirFinal);
					MAEFileUtils.clearFiles(allTempFiles);
				}
	      		beforeCanceledException();
	      		throw new Exception("Canceled");
	      	}
	      	// The backend failed with an IOException. Temporary resources are released before it
	      	// is rethrown with ERROR status.
	      	if( execError[0] != null ){
				releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDirFinal);
				setStatus(Status.ERROR);
				throw execError[0];
	      	}

		// Output layout: one column of m_outputType that replaces the input column at columnIndex,
		// plus a "Log" text column read from .log files when m_includeLog is set. configure builds
		// the same layout.
		Vector[] output_columns=new Vector[m_numOutports];

		Vector<NodeUtils.Column> column_Vect=new Vector();
			// A blank output name falls back to the default column name of the output type, and
			// that name is kept in the setting.
			if( m_outputColumnName.isEmpty() ){
				m_outputColumnName=TypeObject.get(m_outputType).getDefaultColumnName();
			}
			NodeUtils.Column col=new NodeUtils.Column(m_outputColumnName, m_outputType);
			col.replace_input_col=columnIndex;
		    column_Vect.add(col);
			output_columns[0]=column_Vect;
			
			if (m_includeLog){
				col=new NodeUtils.Column("Log", "Text");
				col.ext=".log";
				column_Vect.add(col);
			}

		String[] outColStruct={m_outputColumnStruct};
		String[][] outputFileNames=null;
		String[][][] outputFileNamesARR=null;
		int row_count=inData[0].getRowCount();

		//Individual Outputs
		if (!m_highThroughput) {
			outputFileNamesARR=new String[m_numOutports][][];
			outputFileNamesARR[0]=new String[row_count][];					
     		for( int row=0; row < row_count; row++ ){
     		if (!m_includeLog) {
     			outputFileNamesARR[0][row]=new String[1];
     			outputFileNamesARR[0][row][0]=jobname+"_"+(row+1)+"-out.mae";
     		}else {
     			outputFileNamesARR[0][row]=new String[2];
     			outputFileNamesARR[0][row][0]=jobname+"_"+(row+1)+"-out.mae";
     			outputFileNamesARR[0][row][1]=jobname+"_"+(row+1)+".log";
     		}
     		}
		}
		
		//HighThroughput Output
		else {
     		if (!m_includeLog) {
     			outputFileNames=new String[m_numOutports][1];
     			outputFileNames[0][0]=jobname+"-out.mae";
     		}else {
     			outputFileNames=new String[m_numOutports][2];
     			outputFileNames[0][0]=jobname+"-out.mae";
     			outputFileNames[0][1]=jobname+".log";
     		}
		}

		boolean[] redoDataTableSpec=new boolean[m_numOutports];
		BufferedDataTable[] outputBT=new BufferedDataTable[m_numOutports];
		Vector[] dataColumnSpecCreators=new Vector[m_numOutports];
		for( int outIndex=0; outIndex < m_numOutports; outIndex++ ){
			dataColumnSpecCreators[outIndex]=new Vector();
		}
		// Builds the column spec creators for each port from the input tables, the column layout
		// and the structure choice.
		NodeUtils.createDataTableSpec(inData, m_numOutports, output_columns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);

		BufferedDataContainer[] bdc=new BufferedDataContainer[m_numOutports];
		DataColumnSpec[][] allColumnSpecs=new DataColumnSpec[m_numOutports][];
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		logger.info("Preparing output");
		try {
		// The !m_highThroughput flag tells prepareOutput to use the per-row name arrays rather
		// than the single outputFileNames.
		for( int outSlot=0; outSlot < m_numOutports; outSlot++ ){
			NodeUtils.prepareOutput(inData, allColumnSpecs, dataColumnSpecCreators, redoDataTableSpec, !m_highThroughput,
			outSlot, output_columns, outColStruct,
			outputFileNames,
			outputFileNamesARR, tmpDirFinal,
			allTempReaders,
			allTempFiles, m_thread,
			exec,
			keyToTitle,
			true, logger,
			viewShouldLogOnError,	viewText,
			 hasErrorsForLine, bdc);
		}
		} catch( OutOfMemoryError omex ){
			logger.error("OutOfMemoryError: Message='"+omex.getMessage()+"'");
			releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDirFinal);
			setStatus(Status.ERROR);
			throw omex;
		} catch( CanceledExecutionException ceex ){
			logger.error("CanceledExecutionException: Message='"+ceex.getMessage()+"'");
			releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDirFinal);
			m_isRunning=false;
			m_status="Canceled";
			m_isCanceled=true;
			notifyViews(this);
			beforeCanceledException();
			throw new Exception("Canceled");
		} catch( Exception ex ){
			logger.error("Exception: Message='"+ex.getMessage()+"'");
			releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDirFinal);
			setStatus(Status.ERROR);
			throw ex;
		}
		
		// Turns the filled containers into the returned tables, applying the rebuilt specs where
		// redoDataTableSpec is set.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

		// Success path cleanup, the same steps as releaseTempResources. Files are deleted only
		// when the "delete.temp" preference is on.
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if( DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp") ){
			logger.debug("checking to delete temporary files starting with '"+jobname+"'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDirFinal);
			MAEFileUtils.clearFiles(allTempFiles);
		}
		
		
	
		exec.setProgress(1.0, "Finished");
		// Clears the flow variables under this node's prefix, then publishes the backend command
		// path as "backend".
		resetFlowVariables(flowVariablePrefix);
		pushFlowVariableString("backend", backend);


		m_isRunning=false;
	  m_status="Finished";
	  m_isComplete=true;
	  notifyViews(this);
	  m_exec=null;
	  m_endOfExecutionTime=System.currentTimeMillis();
		return outputBT;
	}
	/**
	 * Shared cleanup for the failure paths: closes the readers and view streams, and deletes by
	 * job-name prefix and by list only when "delete.temp" is set.
	 */
	private void releaseTempResources(Vector<Reader> readers, Vector<File> files, String jobname, File tmpDir){
		MAEFileUtils.clearReaders(readers);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if( DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp") ){
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
			MAEFileUtils.clearFiles(files);
		}
	}
	/**
	 * Leaves the settings and status fields as they are.
	 */
	protected void reset() {
		
	}
	/**
	 * Rejects a non-blank .sbc path that is not an existing regular file. It then validates the
	 * column and host and returns the same column layout that execute produces.
	 */
	protected DataTableSpec[] configure( DataTableSpec[] inSpecs ) throws InvalidSettingsException {
		if( m_sbcFileName != null && m_sbcFileName.trim().length() > 0 ){
			if( new File(m_sbcFileName).exists() == false ||  new File(m_sbcFileName).isFile() == false ){
				throw new InvalidSettingsException(".sbc File '"+m_sbcFileName+"' not set properly");
			}
		}

		int inport=0;
		int outport=0;
		
		m_columnName=validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);
		m_hostname=MAEFileUtils.checkFromHostString(m_hostname,logger);
		
		// A column that cannot be found falls back to index 0 for the replaced-column position in
		// the spec.
		int columnIndex=inSpecs[inport].findColumnIndex(thisObj.m_columnName);
		if( columnIndex < 0 ){
			columnIndex=0;
		}
		
		Vector[] output_columns=new Vector[m_numOutports];

		Vector<NodeUtils.Column> column_Vect=new Vector();
		if( m_outputColumnName.isEmpty() ){
			m_outputColumnName=TypeObject.get(m_outputType).getDefaultColumnName();
		}

		NodeUtils.Column col=new NodeUtils.Column(m_outputColumnName, m_outputType);
		col.replace_input_col=columnIndex;
		column_Vect.add(col);
		output_columns[0]=column_Vect;
		
		
	
		if (m_includeLog){
			col=new NodeUtils.Column("Log", "Text");
			col.ext=".log";
			column_Vect.add(col);
		}
		String[] outColStruct={m_outputColumnStruct};


		boolean[] redoDataTableSpec=new boolean[m_numOutports];
		Vector[] dataColumnSpecCreators=new Vector[m_numOutports];
		for( int outIndex=0; outIndex < m_numOutports; outIndex++ ){
			dataColumnSpecCreators[outIndex]=new Vector();
		}
		NodeUtils.createDataTableSpec(inSpecs[inport], outport, output_columns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);


		DataTableSpec[] dts=new DataTableSpec[m_numOutports];

		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport].size()];
		DataColumnSpecCreator dcsc=null;
		int j=0;
		// Turns each collected DataColumnSpecCreator into a spec, in order, for the single output
		// table.
		for( Enumeration en=dataColumnSpecCreators[outport].elements(); en.hasMoreElements() ; ){
			dcsc=(DataColumnSpecCreator)en.nextElement();
			allDataColumnSpecsForTable[j]=dcsc.createSpec();
			j++;
		}
		dts[outport]=new DataTableSpec(allDataColumnSpecsForTable);
		
		return dts;
	}
	/**
	 * The keys written here are the ones validateSettings requires, along with the optional ones
	 * that loadValidatedSettingsFrom reads.
	 */
	protected void saveSettingsTo( NodeSettingsWO settings ) {
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);
		settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);
		settings.addBoolean(CFG_HIGH_THROUGHPUT, m_highThroughput);
		settings.addString(CFG_FORCE_FIELD, m_forceField);
		settings.addString(CFG_SOLVENT, m_solvent);
		settings.addString(CFG_ELECTROSTATICS, m_electrostatics);
		settings.addString(CFG_DIELECTRIC_CONSTANT, m_dielectricConstant);
		settings.addString(CFG_CHARGE_TYPE, m_chargeType);
		settings.addString(CFG_CUTOFF_TYPE, m_cutoffType);
		settings.addString(CFG_VAN_DER_WAALS, m_vanDerWaals);
		settings.addString(CFG_ELECTRO_CUTOFF, m_electroCutoff);
		settings.addString(CFG_HBOND_CUTOFF, m_hbondCutoff);
		settings.addString(CFG_SBC_FILE_NAME, m_sbcFileName);
		settings.addString("hostname", m_hostname);
        // include_input is derived from the output structure, so older loaders that only know this
        // boolean still get a value.
        if( m_outputColumnStruct.equals("Input plus Output") ){
        	settings.addBoolean(CFG_INCLUDE_INPUT, true);
        }else{
        	settings.addBoolean(CFG_INCLUDE_INPUT, false);
        }
        
        // An empty job name is stored only so that validateSettings, which requires this key,
        // accepts the settings.
        settings.addString(CFG_JOB_NAME, "");

        // Stores the plugin bundle version. Loading compares it with the running version only to
        // log a message.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version") );

	}
	/**
	 * Required keys: forcefield, solvent, electrostatics, dielectric_constant and hostname, whose
	 * absence throws. The other keys are optional and keep their current or default value when
	 * missing.
	 */
	protected void loadValidatedSettingsFrom( NodeSettingsRO settings ) throws InvalidSettingsException {
		
        String loadedVersionString="";
        try{
        	loadedVersionString=settings.getString("draralin_plugin_version");
        } catch( Exception ex ){  }
        try{
            String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if( loadedVersionString == null || loadedVersionString.toString().trim().length() == 0 ){
            	logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
            }else{
            	if( currentVersionString.equals(loadedVersionString) == false ){
                	logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
            	}
            }
        }catch( Exception ex ){  }

		try {
			m_columnName=settings.getString(CFG_COLUMN_NAME);
		} catch( Exception ex ){  }
		// Settings without output_column_struct fall back to include_input: true gives "Input plus
		// Output" and false gives "Output only".
		try {
			m_outputColumnStruct=settings.getString("output_column_struct");
		} catch( InvalidSettingsException iseex ){
			try{
				if( settings.getBoolean(CFG_INCLUDE_INPUT) ){
					m_outputColumnStruct="Input plus Output";
				}else{
					m_outputColumnStruct="Output only";
				}
			}catch( InvalidSettingsException e ){  }
		}
		// These three are read in one try, so a missing key skips the later ones. For example, if
		// use_output_column_name is absent, m_outputType is updated but the output name keeps its
		// previous value.
		try {
			m_outputType=settings.getString("output_type");
			m_useOutputColumnName=settings.getBoolean("use_output_column_name");
			m_outputColumnName=settings.getString("output_column_name");
		} catch( Exception ex ){ }
		try{
			m_includeLog=settings.getBoolean(CFG_INCLUDE_LOG);
		} catch(InvalidSettingsException e){}
		try{
			m_highThroughput=settings.getBoolean(CFG_HIGH_THROUGHPUT);
		} catch(InvalidSettingsException e){}
		// The stored force field is checked against m_allowedFFLDs by FFLDUtils.validateFFLD
		// before use.
		m_forceField=FFLDUtils.validateFFLD(settings.getString(CFG_FORCE_FIELD), m_allowedFFLDs);
		m_solvent=settings.getString(CFG_SOLVENT);
		m_electrostatics=settings.getString(CFG_ELECTROSTATICS);
		m_dielectricConstant=settings.getString(CFG_DIELECTRIC_CONSTANT);
		try {
			m_chargeType=settings.getString(CFG_CHARGE_TYPE);
		} catch( InvalidSettingsException ex ){  }
		try {
			m_cutoffType=settings.getString(CFG_CUTOFF_TYPE);
		} catch( InvalidSettingsException ex ){  }
		try {
			m_vanDerWaals=settings.getString(CFG_VAN_DER_WAALS);
		} catch( InvalidSettingsException ex ){  }
		try {
			m_electroCutoff=settings.getString(CFG_ELECTRO_CUTOFF);
		} catch( InvalidSettingsException ex ){  }
		try {
			m_hbondCutoff=settings.getString(CFG_HBOND_CUTOFF);
		} catch( InvalidSettingsException ex ){  }
		// A stored .sbc value that is not an existing path but parses as a file: URL is replaced
		// by that URL's path part. Anything else is kept as stored.
		try {
			m_sbcFileName=settings.getString(CFG_SBC_FILE_NAME);
			if( new File(m_sbcFileName).exists() == false ){
				try{
					if( new URL(m_sbcFileName).getProtocol().equals("file") ){
						String prevVal=m_sbcFileName;
						m_sbcFileName=new URL(m_sbcFileName).getFile().toString();
						logger.info("converting '"+prevVal+" to "+m_sbcFileName);
					}
				} catch( MalformedURLException hex ){}
			}
		} catch( InvalidSettingsException ex ){  }

		// hostname is required. An error from normalising it is only logged, and the raw value is
		// kept.
		m_hostname=settings.getString("hostname");
		try {
			m_hostname=MAEFileUtils.checkFromHostString(m_hostname,logger);
		} catch( Exception hex ){ logger.warn(hex.getMessage()); }
		
		// Status flags are read from the settings when present. A missing key stops reading the
		// remaining flags without an error.
		try {
			for( int viewNum=0; viewNum < 0; viewNum++ ){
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
		} catch( InvalidSettingsException ex ){  }
	}
	/**
	 * Required here: include_input, include_log, forcefield, solvent, electrostatics,
	 * dielectric_constant, jobname and hostname. include_input is required even though loading
	 * treats it as a fallback.
	 */
	protected void validateSettings( NodeSettingsRO settings ) throws InvalidSettingsException {
        String loadedVersionString="";
        try{
        	loadedVersionString=settings.getString("draralin_plugin_version");
        } catch( Exception ex ){  }
        try{
        	String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if( loadedVersionString == null || loadedVersionString.toString().trim().length() == 0 ){
            	logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
            }else{
            	if( currentVersionString.equals(loadedVersionString) == false ){
                	logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
            	}
            }
        }catch( Exception ex ){  }

		try {
			settings.getString(CFG_COLUMN_NAME);
		} catch( Exception ex ){ 		}
		settings.getBoolean(CFG_INCLUDE_INPUT);
		settings.getBoolean(CFG_INCLUDE_LOG);
		try{
			settings.getBoolean(CFG_HIGH_THROUGHPUT);
		} catch(InvalidSettingsException e){}
		settings.getString(CFG_FORCE_FIELD);
		settings.getString(CFG_SOLVENT);
		settings.getString(CFG_ELECTROSTATICS);
		settings.getString(CFG_DIELECTRIC_CONSTANT);
		try {
			settings.getString(CFG_CHARGE_TYPE);
		} catch( InvalidSettingsException ex ){  }
		try {
			settings.getString(CFG_CUTOFF_TYPE);
		} catch( InvalidSettingsException ex ){  }
		try {
			settings.getString(CFG_VAN_DER_WAALS);
		} catch( InvalidSettingsException ex ){  }
		try {
			settings.getString(CFG_ELECTRO_CUTOFF);
		} catch( InvalidSettingsException ex ){  }
		try {
			settings.getString(CFG_HBOND_CUTOFF);
		} catch( InvalidSettingsException ex ){  }
		try {
			settings.getString(CFG_SBC_FILE_NAME);
		} catch( InvalidSettingsException ex ){  }
		settings.getString(CFG_JOB_NAME);

		settings.getString("hostname");
	}
	/**
	 * Restores the status flags from internalData.xml in the node's internal directory. A missing
	 * file leaves them unchanged, and a missing key is rethrown as an IOException with the
	 * original cause.
	 */
	protected void loadInternals( File nodeInternDir, ExecutionMonitor exec ) throws java.io.IOException,CanceledExecutionException {
		try {
			File f=new File(nodeInternDir, "internalData.xml");
			if( f.exists() ){
				FileInputStream fis=new FileInputStream(f);
				final NodeSettingsRO config=NodeSettings.loadFromXML(fis);
				fis.close();
				m_status=config.getString("status_setting");
				m_isRunning=config.getBoolean("isrunning_setting");
				m_isCanceled=config.getBoolean("iscanceled_setting");
				m_isComplete=config.getBoolean("iscomplete_setting");
				m_isError=config.getBoolean("iserror_setting");
				for( int viewNum=0; viewNum < 0; viewNum++ ){
					try {
						Config subConfig=config.getConfig("view_"+viewNum);
						viewText[viewNum]=subConfig.getString("view");
						beforeViewText[viewNum]=subConfig.getString("bview");
						afterViewText[viewNum]=subConfig.getString("aview");
						viewTextIsHTML[viewNum]=subConfig.getBoolean("hview");
					} catch( java.lang.Exception ex ){       }
				}
			}
		} catch( InvalidSettingsException e ){
			IOException ioe=new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}
	/**
	 * Writes the same status keys that loadInternals reads, into internalData.xml under the config
	 * name "MMSinglePointEnergy_internal".
	 */
	protected void saveInternals(File nodeInternDir, ExecutionMonitor exec) throws IOException,CanceledExecutionException {
		Config config=new NodeSettings("MMSinglePointEnergy_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		for( int viewNum=0; viewNum < 0; viewNum++ ){
			Config subConfig=config.addConfig("view_"+viewNum);
			if( viewText[viewNum] != null ){
				viewText[viewNum]=viewText[viewNum].replaceAll(String.valueOf('\f'),"");
				subConfig.addString("view", viewText[viewNum]);
			}else{
				subConfig.addString("view", "");
			}
			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
			if( beforeViewText[viewNum] != null ){
				subConfig.addString("bview", beforeViewText[viewNum]);
			}else{
				subConfig.addString("bview", "");
			}
			if( afterViewText[viewNum] != null ){
				subConfig.addString("aview", afterViewText[viewNum]);
			}else{
				subConfig.addString("aview", "");
			}
		}
		File f=new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos=new FileOutputStream(f);
		config.saveToXML(fos);
	}
}
