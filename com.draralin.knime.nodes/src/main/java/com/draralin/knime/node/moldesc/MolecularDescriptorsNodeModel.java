package com.draralin.knime.node.moldesc;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.ByteCountingStream;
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
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.SdfCell;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesCell;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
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

public class MolecularDescriptorsNodeModel extends SchroNodeModel {


	MolecularDescriptorsNodeModel thisObj = null;

	static String nodeName = "MolecularDescriptors";
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}
	
	Process[] procs = new Process[1];
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	int[] viewStreamFromExec = new int[1];
	int[] addToViewStreamFromExec = new int[0];
	int[] viewStream = new int[1];
	int[] addToViewStream = new int[0];
	int[] addToViewStreamViewNumber = new int[0];
	boolean[] viewIsStream = new boolean[1];
	boolean[] addToViewIsStream =new boolean[0];
	File[] viewFiles = new File[1];
	File[] addToViewFiles = new File[0];
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec,
				viewStream,
				viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				execISout, execISerr, 
				logger, 
				procNum);
		if (shouldNotify)
			notifyViews(this);		
	}
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, 
				viewStream, addToViewStream, 
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, 
				execISout, 	execISerr, 
				procs,
				procNum);
	}

	static String CFG_COLUMN_NAME = "column_name";
	String m_columnName = "";
	String m_fn_columnName = "";
	static String CFG_ATOMIC_LOGP = "atomic_logp";
	boolean m_atomicLogP = true;
	static String CFG_ESTATE = "estate";
	boolean m_Estate = true;
	static String CFG_MAX_PATH = "max_path";
	public String m_maxPath = "1";
	static String CFG_fall_of_power = "fall_of_power";
	public String m_fallOfPower = "2";
	static String CFG_ONLY_NEIGHBORS_CONSIDERED = "only_neighbors_considered";
	boolean m_onlyNeighborAtoms = false;
	static String CFG_HBD = "hbd";
	boolean m_hbd = true;
	static String CFG_HBA = "hba";
	boolean m_hba = true;
	static String CFG_MOLAR_REFRECTIVITY = "molar_refrectivity";
	boolean m_molarRefrectivity = true;
	static String CFG_MILLER_POLAR = "miller_polar";
	boolean m_millerPolar = true;
	static String CFG_MOLECULAR_WEIGHT = "mol_weight";
	boolean m_molWeight = true;
	static String CFG_POLAR_SURFACE_AREA = "pol_surface_area";
	boolean m_polSurfaceArea = true;
	static String CFG_NUM_ROT_BONDS = "num_rot_bonds";
	boolean m_numRotBonds = true;
	static String CFG_ESTATE_KEY = "estate_key";
	boolean m_estateKey = false;
	static String CFG_ESTATE_COUNT = "estate_count";
	boolean m_estateCount = false;
	static String CFG_ESTATE_SUM = "estate_sum";
	boolean m_estateSum = false;
	static String CFG_ESTATE_AVG = "estate_avg";
	boolean m_estateAvg = false;
	static String CFG_OUTPUT_TYPE = "output_type";
	String m_outputType = "CSV";
	static String CFG_OUTPUT_INCLUDE = "output_include";
	boolean m_outputInclude = false;
	static String CFG_OUTPUT_UPDATE = "output_update";
	boolean m_outputUpdate = true;
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	boolean m_outputJustOutput = false;
	public String m_jobname = "";
	public static NodeLogger logger = NodeLogger.getLogger(MolecularDescriptorsNodeModel.class);
	public boolean[] viewShouldLogOnError = new boolean[1];
	public boolean[] viewTextIsHTML = new boolean[1];
	public String[] beforeViewText = new String[1];
	public String[] viewText = new String[1];
	public String[] afterViewText = new String[1];
	public long m_endOfExecutionTime = 0L;
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;
	public InputStream[] execISout;
	public InputStream[] execISerr;
	Thread[] m_thread;
	public Process[] m_procArr;



    /**
     * Constructor for the node model.
     */
    protected MolecularDescriptorsNodeModel() {
    
        super(1, 2);
        for (int i=0; i<1; i++) {
        	useWinSh[i] = false;
        	useWinNothing[i] = false;
        	executableHasViewThatReadsFromStream[i] = true;
        	addToViewStreamFromExec = new int[0];
        	addToViewStream = new int[0];
        	addToViewStreamViewNumber = new int[0];
        	addToViewIsStream = new boolean[0];
        	
        	beforeViewText[i] = "";
        	viewText[i] = "";
        	afterViewText[i] = "";
        	viewShouldLogOnError[i] = false;
        	viewTextIsHTML[i] = false;
        }
        viewFiles = new File[1];
        addToViewFiles = new File[0];
        viewFilesIS = new InputStream[1];
        viewFilesIS2 = new InputStream[1];
        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];
        execISout = new InputStream[1];
        execISerr = new InputStream[1];

        m_thread = new Thread[1];
        m_thread[0] = null;
        m_procArr = new Process[1];
        m_procArr[0] = null;

        thisObj = this;
    }

    /**
     * This method is called when the node is executed.
     */
    @SuppressWarnings("unchecked")
	@Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
    			final ExecutionContext exec) throws Exception {
    	HashMap<String,Integer>[] smilesColToMolCol = new HashMap[1];
    	for (int i=0; i < 1; i++) {
    		smilesColToMolCol[i] = new HashMap<String,Integer> ();
    	}
    	
 	
    	String newline = MAEFileUtils.newline;
    	
    	allJobIdsToWaitFor.removeAllElements();
    	Vector<File> allTempFiles = new Vector<File>();
    	Vector<Reader> allTempReaders = new Vector<Reader>();

    	if(!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}
    	 String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
    	 File tmpDirF = new File(tmpDirStrF);
		if(!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		
		for (int i=0; i<1; i++) {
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
			throw (e);
		}
		String draralinVar = draralinVarTMP + MAEFileUtils.separator;
		
		m_jobname = "MolecularDescriptors_" + Math.abs((new Random()).nextInt());
		
		boolean m_inputIsMAE = inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class);
		boolean m_inputIsSmiles = inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType().isCompatible(SmilesValue.class);
		boolean m_inputIsSD = inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType().isCompatible(SdfValue.class);

		boolean m_addMaxPath = ((m_estateSum || m_estateAvg) && m_onlyNeighborAtoms);

		boolean m_outputCSV = m_outputType.equals("CSV");
		boolean m_outputSd = m_outputType.equals("Sd");
		boolean m_outputMaestro = m_outputType.equals("Maestro");

		boolean m_needOutSmiles = false;
		if (!m_inputIsSmiles && m_outputCSV) {
			m_needOutSmiles = true;
		}

		String ext = "";
		String outputPreString = "";
		if (m_outputCSV) {
			ext = ".csv";
			outputPreString = " -ocsv ";
		} else if (m_outputSd) {
			ext = ".sd";
			outputPreString = "-osd ";
		} else if (m_outputMaestro) {
			ext = ".mae";
			outputPreString = "-omae ";
		}
		String m_outputPreString = outputPreString;
		File outFile = new File(tmpDirF + System.getProperty("file.separator") + m_jobname + "-out" + ext);
		allTempFiles.add(outFile);
		if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput)
			m_outputUpdate = true;
		boolean m_onlyIncludeInput = m_outputInclude;
		boolean m_replaceColumn = m_outputUpdate;
		
		m_exec = exec;
		String[] cmdlines = new String[1];
		boolean[] hasErrors = new boolean[2];
		boolean[] hasAllErrors = new boolean[2];
		boolean[] hasErrorsForLine = new boolean[2];
		for (int i=0; i < 2; i++) {
			hasErrors[i] = false;
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;
		}
		for (int procNum=0; procNum < 1; procNum++) {
			procs[procNum] = null;
		}
		for (int viewNum=0; viewNum < 1; viewNum++) {
			viewStreamFromExec[viewNum] = 0;
			viewStream[viewNum] = 0;
			viewIsStream[viewNum] = false;
			viewFiles[viewNum] = null;
		}
		for (int addViewNum=0; addViewNum < 0; addViewNum++) {
			addToViewStream[addViewNum] = 0;
			addToViewStreamViewNumber[addViewNum] = 0;
			addToViewStreamFromExec[addViewNum] = 0;
			addToViewFiles[addViewNum] = null;
			addToViewIsStream[addViewNum] = false;
		}

		cmdlines[0] =  draralinVar + "utilities" + MAEFileUtils.separator + "canvasMolDescriptors " + "   ";



		int colPlace;
		if ((colPlace =  inData[0].getDataTableSpec().findColumnIndex(m_columnName)) < 0)
			colPlace = 0;
		int colID = colPlace;
				

		DataType inputType = inData[0].getDataTableSpec().getColumnSpec(colPlace).getType();
		String ifilearg = "";
		String inFileNameTmp = "";
		String inputFlag = "";
		if (inputType.isCompatible(MaestroValue.class)) {
			inputFlag = "-imae";
			ifilearg = ".mae";
		} else if (inputType.isCompatible(SmilesValue.class)) {
			inputFlag = "-ismi";
			ifilearg =  ".smi";
		} else if (inputType.isCompatible(SdfValue.class)) {
			inputFlag = "-isd";
			ifilearg =  ".sd";
		} else if (inputType.isCompatible(FingerPrintValue.class)) {
			inputFlag = "-ifp";
			ifilearg = ".fp";
		} else if (inputType.isCompatible(CanvasMatrixValue.class)) {
			inputFlag = "-im";
			ifilearg = ".mat";
		} else if (inputType.isCompatible(Mol2Value.class)) {
			inputFlag = "-imol2";
			ifilearg = ".mol2";
		} else if (inputType.isCompatible(PdbValue.class)) {
			inputFlag = "-ipdb";
			ifilearg = ".pdb";
		}

		File inFile = null;
		HashMap<String,String> keyToTitle = null;
		inFile = new File(tmpDirF + MAEFileUtils.separator + m_jobname + ifilearg);
		inFile.deleteOnExit();
		allTempFiles.add(inFile);
		inFileNameTmp = inFile.getName();

		long inputStartTime = System.currentTimeMillis();
		logger.info("Preparing input file '" + inFile.getAbsolutePath() + "'");
		
		keyToTitle = new HashMap<String,String>();




		MAEFileUtils.writeTypeToFileFromColumn(inFile, inData[0], colPlace, keyToTitle, true, m_exec, smilesColToMolCol[0], m_columnName);
		
		logger.info("Finished preparing file time " + ((System.currentTimeMillis() - inputStartTime) / 1000.0) + " seconds");


		m_fn_columnName = inFileNameTmp;


		cmdlines[0] += " -JOB " + m_jobname;
 		cmdlines[0] += " -HOST " + JobHostManager.prepareHostString(m_hostname);
		cmdlines[0] += " -WAIT ";

		cmdlines[0] += " " + inputFlag + " " + m_fn_columnName ;

		if (m_inputIsMAE)
			cmdlines[0] += " -obad " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-bad.mae ";
		else
			cmdlines[0] += " ";

		if (m_inputIsSmiles)
			cmdlines[0] += " -obad " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-bad.smi ";
		else
			cmdlines[0] += " ";

		if (m_inputIsSD)
			cmdlines[0] += " -obad " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-bad.sdf ";
		else
			cmdlines[0] += " ";

		if (m_molWeight)
			cmdlines[0] += " -MW ";
		else
			cmdlines[0] += " ";

		if (m_atomicLogP)
			cmdlines[0] += " -AlogP ";
		else
			cmdlines[0] += " ";

		if (m_hba)
			cmdlines[0] += " -HBA ";
		else
			cmdlines[0] += " ";

		if (m_hbd)
			cmdlines[0] += " -HBD ";
		else
			cmdlines[0] += " ";

		if (m_numRotBonds)
			cmdlines[0] += " -RB ";
		else
			cmdlines[0] += " ";

		if (m_polSurfaceArea)
			cmdlines[0] += " -PSA ";
		else
			cmdlines[0] += " ";

		if (m_Estate)
			cmdlines[0] += " -Estate ";
		else
			cmdlines[0] += " ";

		if (m_molarRefrectivity)
			cmdlines[0] += " -MR ";
		else
			cmdlines[0] += " ";

		if (m_millerPolar)
			cmdlines[0] += " -Polar ";
		else
			cmdlines[0] += " ";

		if (m_estateKey)
			cmdlines[0] += " -EstateKey ";
		else
			cmdlines[0] += " ";

		if (m_estateCount)
			cmdlines[0] += " -EstateCnt ";
		else
			cmdlines[0] += " ";

		if (m_estateSum)
			cmdlines[0] += " -EstateSum ";
		else
			cmdlines[0] += " ";

		if (m_estateAvg)
			cmdlines[0] += " -EstateAvg ";
		else
			cmdlines[0] += " ";

		if (m_addMaxPath)
			cmdlines[0] += " -maxPath " + numericArgument(m_maxPath, CFG_MAX_PATH) + " ";
		else
			cmdlines[0] += " ";

		if (m_estateSum || m_estateAvg)
			cmdlines[0] += " -pow " + numericArgument(m_fallOfPower, CFG_fall_of_power) + " ";
		else
			cmdlines[0] += " ";

		if (m_needOutSmiles)
			cmdlines[0] += " -smiles ";
		else
			cmdlines[0] += " ";
		
		cmdlines[0] += "  " + m_outputPreString + " '" + outFile.getAbsolutePath() + "' ";

		final Exception[] execError = new Exception[1];
		final Thread execThread = new Thread() {
			public void run() {
				try {
					Process proc = null;
					int m_rowNumber = 1;
					long execStartTime = System.currentTimeMillis();
					logger.info(getDateString()+": Running cmdline[0]='=" + cmdlines[0] + "'");
					String[] execArgs = new String[1];
					execArgs[0] = cmdlines[0];
					
					
					if (MAEFileUtils.isWindows) {
						if (useWinRun[0]) {
							if (execArgs[execArgs.length-1].indexOf("run ") >= 0)
								execArgs[execArgs.length-1] = execArgs[execArgs.length-1].substring( execArgs[execArgs.length-1].indexOf("run ") + 4);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
							execArgs = new String[] {
									"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " + execArgs[execArgs.length-1]
							};
						} else if (useWinNothing[0]) {
							execArgs[execArgs.length-1] = execArgs[execArgs.length-1];
							execArgs = new String[] {
									execArgs[execArgs.length-1]
		    				    };
						} else if (useWinSh[0]) {
							File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDirF);
			    			allTempFiles.add(inFile);
			    			FileWriter fw = new FileWriter(inFile);
			    			fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length-1]));
			    			fw.close();
			    			execArgs[execArgs.length-1] = "sh \"" + inFile.getAbsolutePath() + "\"";
						} else {
							execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
							execArgs = new String[] {
									"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArgs[execArgs.length-1]
							};
						}
						logger.info("WINDOWS: '" + execArgs[execArgs.length-1] +"'");
					}
					if (execArgs.length == 1) {
						proc = MAEFileUtils.exec(execArgs[0], null, tmpDirF);
					} else {
						proc = Runtime.getRuntime().exec(execArgs, null, tmpDirF);
					}
					procs[0] = proc;
					proc.waitFor();
					if (m_isCanceled) {
						return;
					}
					logger.info("Completed time " + ((System.currentTimeMillis() - execStartTime) / 1000.0) + " seconds");
					m_procArr[0] = proc;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					execError[0] = ie;
				}
			}
		};

		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;
		for (int i=0; i < 1; i++) {
			viewText[i] = "";
		}
		for (int i=0; i < 1; i++) {
			viewFilesIS[i] = null;
			viewFilesIS2[i] = null;
		}
		for (int i=0; i < 0; i++) {
			addToViewFilesIS[i] = null;
			addToViewFilesIS2[i] = null;
		}
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);
		execThread.start();
		m_stopThread[0] = false;
		m_thread[0] = new Thread() {
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(
						m_procArr, execThread, 

						viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, 
						beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream,  
						viewFiles, addToViewStreamFromExec,
						viewText,
						logger,
						thisObj,
						m_stopThread, m_thread, tmpDirF);
			}
		};
		m_procArr[0] = null;
		m_thread[0].start();

		try {
			execThread.join();
		} catch (Throwable t) {}
		
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		// reset procArr
		m_thread[0] = null;
		m_procArr[0] = null;

		//Make sure that the correct final view is used
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, 
				viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream,  
				execISout, execISerr, procs);

		if (m_isCanceled) {
			// clean up files, readers, etc
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '" + m_jobname + "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDirF);

				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
       		throw new Exception("Canceled");
		}

		if (execError[0] != null) {
			setStatus(Status.ERROR);
			throw execError[0];
		}

		boolean[] redoDataTableSpec = new boolean[2];
		for  (int j= 0; j< 2; j++) {
			redoDataTableSpec[j] = false;
		}
		
		//MAKE DATATABLE WITH NEW MOL COLUMN
		BufferedDataTable[] outputBT = new BufferedDataTable[2];
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = (Vector<DataColumnSpecCreator>[])new Vector[2];
		for (int i=0; i<2; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		DataColumnSpecCreator dcsc = null;
		if (m_outputCSV) {
			String[] estate_names = new String[] {"sLi_", "ssBe_", "ssssBem_", "sBH2_", "ssBH_", "sssB_", "ssssBm_", "sCH3_", "sCH2_", "ssCH2_", "tCH_", "dsCH_", "aaCH_", "sssCH_", "ddC_", "tsC_", "dssC_", "aasC_", "aaaC_", 
			"ssssC_", "sNH3p_", "sNH2_", "ssNH2p_", "dNH_", "ssNH_", "aaNH_", "tN_", "sssNHp_", "dsN_", "aaN_", "sssN_", "ddsN_", "aasN_", "ssssNp_", 
			"daaN_", "sOH_", "dO_", "ssO_", "aaO_", "aOm_", "sOm_", "sF_", "sSiH3_", "ssSiH2_", "sssSiH_", "ssssSi_", "sPH2_", "ssPH_", "sssP_", 
			"dsssP_", "ddsP_", "sssssP_", "sSH_", "dS_", "ssS_", "aaS_", "dssS_", "ddssS_", "ssssssS_", "Sm_", "sCl_", "sGeH3_", "ssGeH2_", 
			"sssGeH_", "ssssGe_", "sAsH2_", "ssAsH_", "sssAs_", "dsssAs_", "ddsAs_", "sssssAs_", "sSeH_", "dSe_", "ssSe_", "aaSe_", "dssSe_", 
			"ssssssSe_", "ddssSe_", "sBr_", "sSnH3_", "ssSnH2_", "sssSnH_", "ssssSn_", "sI_", "sPbH3_", "ssPbH2_", "sssPbH_", "ssssPb_"};
			if (m_needOutSmiles) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("SMILES", DataType.getType(SmilesCell.class) ));
			}
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Name", DataType.getType(StringCell.class) ));
			if (m_molWeight)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("MW", DataType.getType(DoubleCell.class) ));
			if (m_atomicLogP)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("AlogP", DataType.getType(DoubleCell.class) ));
			if (m_hba)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("HBA", DataType.getType(IntCell.class) ));
			if (m_hbd)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("HBD", DataType.getType(IntCell.class) ));
			if (m_numRotBonds)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("RB", DataType.getType(IntCell.class) ));
			if (m_polSurfaceArea)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("PSA", DataType.getType(DoubleCell.class) ));
			if (m_Estate)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Estate", DataType.getType(DoubleCell.class) ));
			if (m_molarRefrectivity)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("MR", DataType.getType(DoubleCell.class) ));
			if (m_millerPolar)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Polar", DataType.getType(DoubleCell.class) ));
			if (m_estateKey)
				for (int i = 0; i < estate_names.length; i++) {
					String e_name = "Estate_"+ estate_names[i] + "Key";
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator(e_name, DataType.getType(DoubleCell.class)));
				}
			if (m_estateCount)
				for (int i = 0; i < estate_names.length; i++) {
					String e_name = "Estate_"+ estate_names[i] + "Count";
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator(e_name, DataType.getType(DoubleCell.class)));
				}
			if (m_estateSum)
				for (int i = 0; i < estate_names.length; i++) {
					String e_name = "Estate_"+ estate_names[i] + "Sum";
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator(e_name, DataType.getType(DoubleCell.class)));
				}
			if (m_estateAvg)
				for (int i = 0; i < estate_names.length; i++) {
					String e_name = "Estate_"+ estate_names[i] + "Average";
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator(e_name, DataType.getType(DoubleCell.class)));
				}
	}
	
	int maeOutPlace = -1;
	HashSet<String> maeOutProps = new  HashSet<String>();
	boolean maeOutPropsDone = false;
	
	if (m_outputMaestro) {
		try {
			File maeOutputFile = new File(tmpDirF + MAEFileUtils.separator + outFile.getName());
			if (!maeOutputFile.exists()) {
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				JobHostManager.checkScriptsVariable(logger);
				if ((m_thread[0]) != null && (m_thread[0].isAlive()))
					m_thread[0].join();
				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw new Exception("Output file '" + outFile.getName() + "' not found");
			}
		} catch (Exception ex) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if ((m_thread[0]) != null && (m_thread[0].isAlive()))
				m_thread[0].join();
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Output file '" + outFile.getName() + "' not found");
		}
		redoDataTableSpec[0] = true;
		DataColumnSpecCreator dcscMae =  new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class) );
		maeOutPlace = dataColumnSpecCreators[0].size();
		dataColumnSpecCreators[0].add(dcscMae);
	}
	
	int sdfOutPlace = -1;
	HashSet<String> sdfOutProps = new  HashSet<String>();
	boolean sdfOutPropsDone = false;
	
	if (m_outputSd) {
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class) ));
	}
	if (m_inputIsSmiles) {
		dataColumnSpecCreators[1].add(new DataColumnSpecCreator("SMILES", DataType.getType(SmilesCell.class) ));
		dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class) ));
	}
	
	int badSdfPlace = -1;
	HashSet<String> badSdfProps = new  HashSet<String>();
	boolean badSdfPropsDone = false;
	if (m_inputIsSD) {
		dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class) ));
	}
	
	int badMaePlace = -1;
	HashSet<String> badMaeProps = new  HashSet<String>();
	boolean badMaePropsDone = false;
	boolean badMolExists = true;
	if (m_inputIsMAE) {
		
			try {
				File badOutputFile = new File(tmpDirF + MAEFileUtils.separator +
						MAEFileUtils.substringUntilLast(m_fn_columnName, ".") +  "-bad.mae");
				if (!badOutputFile.exists())
					badMolExists = false;
			} catch (Exception ex) {
				badMolExists = false;
			}

			redoDataTableSpec[1] = true;
			DataColumnSpecCreator dcscMae =  new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class) );
			badMaePlace = dataColumnSpecCreators[1].size();
			dataColumnSpecCreators[1].add(dcscMae);		
	}

	int inputColPlace = 0;
	//add the input columns, either around the output structure column or in front of the output columns
	if (m_onlyIncludeInput || m_replaceColumn) {
		if ((m_inputIsMAE && m_outputMaestro) ||
				(m_inputIsSD && m_outputSd)) {
			dcsc = dataColumnSpecCreators[0].remove(0);
			colPlace = -1;
			if (m_columnName != null) {
				colPlace = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
			}
			for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
				String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(inDataVal).getName();
				if (!m_onlyIncludeInput && colPlace == inDataVal)  {
					dataColumnSpecCreators[0].add(dcsc);
				}else {
					DataColumnSpecCreator tmpDCSP;
					dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(inDataVal)));
					if (m_inputIsMAE && oldColumnName.equals("CT"))
						tmpDCSP.setName("" + oldColumnName + "_input");
					else if (m_inputIsSD && oldColumnName.equals("Sdf"))
						tmpDCSP.setName("" + oldColumnName + "_input");
				}
			}
			if (m_onlyIncludeInput) {
				colPlace = dataColumnSpecCreators[0].size();
				dataColumnSpecCreators[0].add(dcsc);
			}
			maeOutPlace = colPlace;
		} else {
			for (int i = 0; i < inData[0].getDataTableSpec().getNumColumns(); i++) {
				DataColumnSpecCreator tmpDCSP;
				dataColumnSpecCreators[0].add(i, tmpDCSP = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(i)));
				inputColPlace++;
			}
		}
	}
	
	
	//MAKE OUTPUT CONTAINERS AND COL SPECS
	BufferedDataContainer[] bdc = new BufferedDataContainer[2];
	DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[2][];
	
	MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
	
	int rowID = 0;
	colID = 0;
	long outputStartTime = System.currentTimeMillis();
	logger.info("Preparing output");
	
	//Create reader for output and bad mol files
	BufferedReader csvReader = null;
	ByteCountingStream csvCounter = null;
	
	if (m_outputCSV) {

		File outputFile = new File(tmpDirF + MAEFileUtils.separator +
				outFile.getName());
		if(!outputFile.exists()) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if ((m_thread[0]) != null && (m_thread[0].isAlive()))
				m_thread[0].join();
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Output file '" + outFile.getName() + "' not found");
		}
		csvCounter = new ByteCountingStream(new FileInputStream(outputFile));
		csvReader = new BufferedReader(new InputStreamReader(csvCounter));
		allTempReaders.add(csvReader);
		// skip the header line
		csvReader.readLine();
	}

	BufferedReader maeReader = null;
	File maeFile = null;
	if (m_outputMaestro) {
		try {
			maeReader = new BufferedReader(new FileReader(maeFile = new File(tmpDirF + MAEFileUtils.separator +
					outFile.getName())));
			allTempReaders.add(maeReader);
		} catch (Exception ex) {
			if ((m_thread[0]) != null && (m_thread[0].isAlive()))
				m_thread[0].join();
			exec.setProgress(1.0, "Error parsing input");
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw (ex);
		}
	}
	Iterator maeCts = null;
	if (m_outputMaestro) {
		maeCts = MAEFileUtils.parseBufferReaderForCTsIterator (exec, maeReader, maeFile, true, true, 1, 100000);
	}

	BufferedReader sdfReader = null;
	File sdfFile = null;
	if (m_outputSd) {
		try {
			sdfReader = new BufferedReader(new FileReader(sdfFile = new File(tmpDirF + MAEFileUtils.separator +
					outFile.getName())));
			allTempReaders.add(sdfReader);
		} catch (Exception ex) {
			if ((m_thread[0]) != null && (m_thread[0].isAlive()))
				m_thread[0].join();
			exec.setProgress(1.0, "Error parsing input");
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw (ex);
		}
	}
	Iterator sdfCts = null;
	if (m_outputSd) {
		sdfCts = MAEFileUtils.parseBufferReaderForSDFIterator (exec, sdfReader, sdfFile, true, true, 1, 100000);
	}
	
	DataCell tmpDataCell = null;
	
	//Start reading from Readers

	String cellStr = "";
	String title = "";
	String cellStrORIG = "";
	
	String lastMaeCtId = null;
	String lastRowId = null;
	

	CloseableRowIterator inputRowIterator = inData[0].iterator();
	boolean continueToNextRow = true;
	//Read and parse until no more output
	boolean anyOutput = false;
	rowID = 0;
	colID = 0;
	RowIterator keyRowIterator = null;
	HashSet<String> allRowKeys = new HashSet<String>();
	if (inData.length > 0) {
		keyRowIterator = inData[0].iterator();
	}
	while (continueToNextRow) {
		hasErrorsForLine[0] = false;
		DataRow dataRowForKey = null;
		if (keyRowIterator != null && keyRowIterator.hasNext()) {
			dataRowForKey = keyRowIterator.next();
		}
		RowKey rk = null;
		do {
			rk = (dataRowForKey != null) ? dataRowForKey.getKey() : new RowKey("Row" + rowID);
			if (allRowKeys.contains(rk.toString())) {
				rowID++;
			} else break;
		} while (true);
		allRowKeys.add(rk.toString());
		Vector<DataCell> allDataCells = new Vector<DataCell>();
		String match_row_key = null;
			if (m_outputCSV) {
				String csvLine = "";
				boolean readCsvLine = false;
				try {
					csvLine = csvReader.readLine();
					readCsvLine = csvLine != null;
				} catch (Exception ex) {
					readCsvLine = false;
				}
				if (readCsvLine) {
					ArrayList<String> tokens = NodeUtils.splitLine(csvLine, ",");
					int numTokens = tokens.size();
					int tokenIndex = 0;
					int colIdx = inputColPlace;
					while (continueToNextRow && colIdx < dataColumnSpecCreators[0].size()) {
						DataColumnSpec dcs = allColumnSpecs[0][colIdx];
						

						DataType dType = dcs.getType();

						String colName = dcs.getName();
						if (tokenIndex >= numTokens) {
							break;
						}
						String token = tokens.get(tokenIndex);
						try {
							if (token.isEmpty()) {
								allDataCells.add(DataType.getMissingCell());
							} else {
								token = token.replaceAll("^\"|\"$", "");
								if (colName.equals("Name")) {
									match_row_key = token;
								
									String actualTitle = keyToTitle.get(token);
									if (actualTitle != null) {
										token = actualTitle;
									}
								}
								allDataCells.add(MAEFileUtils.createInstanceWithType(dType, token));
							}
							anyOutput = true;
						} catch (Exception ex) {
							if (!(dType.isCompatible(DoubleValue.class)) || token == null || !token.equals("-")) {
								if ((m_thread[0]) != null && (m_thread[0].isAlive()))
									m_thread[0].join();
								MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
								throw new Exception("Error: output has incorrect format: dcs=" + dcs + " is not correct from output");
							}
							allDataCells.add(new DoubleCell(Double.NaN));
						}
						colIdx++;	
						tokenIndex++;	
					}
				} else {
					if (csvReader != null) {
						try {
							csvReader.close();
						} catch (Exception ex) {

						}
					}
					continueToNextRow = false;
				}
			}

			if (m_outputMaestro) {
				if (maeCts.hasNext() || lastMaeCtId != null) {	
					cellStr = "";
					cellStrORIG = "";
					title = "";
					if (lastMaeCtId != null) {	
						cellStr = lastMaeCtId;
						cellStrORIG = lastMaeCtId;
						title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);	
						match_row_key = lastRowId;
						String prevTit = null;
						if((prevTit = keyToTitle.get(title)) != null) {
							if (prevTit.trim().length() == 0)
								cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, "\"\"");
							else
								cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);		
						}
						lastMaeCtId = null;
						lastRowId = null;
	
					} else {
						cellStr =  (String)(maeCts.next());
						cellStrORIG = cellStr;
						title = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), cellStr);	
						match_row_key = title;
						String prevTit = null;
						if((prevTit = keyToTitle.get(title)) != null) {
							if (prevTit.trim().length() == 0)
								cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, "\"\"");
							else
								cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), cellStr, prevTit);		
						}
						
					}
					boolean titleIsSame = (title != null);
					
					// merge following CTs that share the same title into one cell
					while(titleIsSame && maeCts.hasNext()) {
						String nextCellStr = (String)maeCts.next();
						String nextCellStrORIG = nextCellStr;
						String nextTitle = MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr);
						String prevTit = null;
						if((prevTit = keyToTitle.get(nextTitle)) != null) {
							if (prevTit.trim().length() == 0)
								nextCellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr, "\"\"");
							else
								nextCellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class), nextCellStr, prevTit);		
						}
						if (nextTitle != null) {
							if (MAEFileUtils.stripTitleDelimiter(match_row_key).equals(MAEFileUtils.stripTitleDelimiter(nextTitle))) {
								cellStr += nextCellStr;
								lastMaeCtId = null;
								lastRowId = null;
							} else {
								lastMaeCtId = nextCellStrORIG;
								lastRowId = nextTitle;
								titleIsSame = false;
							}
						} else {
							lastMaeCtId = null;
							lastRowId = null;
							titleIsSame = false;
						}
					}
					MAEFileUtils.addAllPropertiesInAllToHashSet (NodeUtils.TypeEnum.MAESTRO, cellStr.toString(), maeOutProps, m_exec, logger, tmpDirF, allTempFiles);
					allDataCells.add(MAEFileUtils.createMaestroInstance (cellStr.toString(), null, logger));
					
					anyOutput = true;
				} else {
					continueToNextRow = false;
					
					if (!maeOutPropsDone) {
						Hashtable<String,String> outProps = new Hashtable<String,String>();
						try {
							String ctFieldsString = "";
							Iterator it = maeOutProps.iterator();
							while(it.hasNext()) {
								ctFieldsString += it.next() + "\t";
							}
							ctFieldsString += "# atoms\t";
							ctFieldsString += "# bonds\t";
							outProps.put("ct_fields", ctFieldsString);
						}catch(Exception ex) {
							ex.printStackTrace();
						}
						DataColumnSpecCreator tmpDCSP = dataColumnSpecCreators[0].get(maeOutPlace + inputColPlace);
						DataColumnProperties dcp = tmpDCSP.createSpec().getProperties();
						HashMap<String,String> tmpMap = new HashMap<String,String>();
						dcp = dcp.cloneAndOverwrite(outProps);
						tmpDCSP.setProperties(dcp);
						redoDataTableSpec[0] = true;
						maeOutPropsDone = true;
					}
				}
			}

			if (m_outputSd) {
				if (sdfCts.hasNext()) {
					cellStr =  (String)(sdfCts.next());
					title = MAEFileUtils.getKeyStringWithType(DataType.getType(SdfCell.class), cellStr);
					match_row_key = title;
					String prevTit = null;
					if((prevTit = keyToTitle.get(title)) != null) {
						if (prevTit.trim().length() == 0)
							cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class), cellStr, "\"\"");
						else
							cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class), cellStr, prevTit);		
					}
					allDataCells.add(MAEFileUtils.createSdfInstance(cellStr));
					anyOutput = true;
				} else {
					continueToNextRow = false;
				}
			}

			tmpDataCell = null;
			if ((m_onlyIncludeInput || m_replaceColumn) && !allDataCells.isEmpty()) {
				DataRow matchingRow = null;
				String dataCellKey = MAEFileUtils.stripTitleDelimiter(match_row_key);
				boolean found_matchingRow = false;
				inputRowIterator = inData[0].iterator();
				while (inputRowIterator.hasNext() && !found_matchingRow) {
					DataRow currentDataRow = inputRowIterator.next();
					if (currentDataRow.getKey().toString().equals(dataCellKey)) {
						matchingRow = currentDataRow;
						found_matchingRow = true;
						inputRowIterator.close();
					}
				}
				if (matchingRow!=null ) {
					tmpDataCell = null;
					if ((m_inputIsSD && m_outputSd) ||
							(m_inputIsMAE && m_outputMaestro)) {
						tmpDataCell = allDataCells.remove(0);
						colPlace = -1;
						if (m_columnName != null) {
							colPlace = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
						}
						for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
								if (!m_onlyIncludeInput && inDataVal == colPlace) {
									allDataCells.add(tmpDataCell);
								} else {
									allDataCells.add(matchingRow.getCell(inDataVal));
								}
						}
						if (m_onlyIncludeInput) {
							allDataCells.add(tmpDataCell);
						}
					} else {
						for (int inDataVal = 0; inDataVal < inData[0].getDataTableSpec().getNumColumns(); inDataVal++) {
							allDataCells.add(inDataVal,matchingRow.getCell(inDataVal));
						}
					}
				}
			}
		anyOutput = true;
		try {
			exec.checkCanceled();
		} catch (CanceledExecutionException cee) {
			m_isRunning = false;
			m_status = "Canceled";
			m_isCanceled = true;
			notifyViews(this);
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		if (continueToNextRow) {
			anyOutput = true;
		
			DataCell[] dc = new DataCell[allDataCells.size()];
			int q = 0;
			Enumeration en = allDataCells.elements();
			while(en.hasMoreElements()) {
				dc[q]= (DataCell)en.nextElement();
				q++;
			}
			String row_key = match_row_key;
			if (match_row_key == null)
				row_key = rk.toString();
			DataRow row = new DefaultRow(row_key, dc);
			bdc[0].addRowToTable(row);

			rowID++;
			if (hasErrorsForLine[0])
				hasErrors[0] = true;
			if (hasAllErrors[0] && !(hasErrorsForLine[0]))
				hasAllErrors[0] = false;		
		}
	}
	if (!anyOutput) {
		JobHostManager.checkScriptsVariable(logger);
		m_isComplete = false;
		m_isCanceled = false;
		m_isRunning = false;
		m_isError = true;
		m_status = "Error";
		if ((m_thread[0]) != null && (m_thread[0].isAlive()))
			m_thread[0].join();
		notifyViews(this);
		MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
		throw new Exception("Output files not found.");
	}
	
	logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - outputStartTime) / 1000.0) + " seconds");
	
	//BAD MOLS
	outputStartTime = System.currentTimeMillis();
	logger.info("Preparing output");
	if (badMolExists) {
	
		BufferedReader badSmilesReader = null;
		ByteCountingStream badSmilesCounter = null;
	
		if (m_inputIsSmiles) {
			File badSmilesFile= new File(tmpDirF + MAEFileUtils.separator +
					MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-bad.smi");
			if(!badSmilesFile.exists()) {
				badMolExists = false;
			}
			if (badMolExists) {
				badSmilesCounter = new ByteCountingStream(new FileInputStream(badSmilesFile));
				badSmilesReader = new BufferedReader(new InputStreamReader(badSmilesCounter));
			}
			allTempReaders.add(badSmilesReader);
		}
		
		BufferedReader badSdfReader = null;
		File badSdfFile = null;
		if (m_inputIsSD) {
			try {
				badSdfReader = new BufferedReader(new FileReader(badSdfFile = new File(tmpDirF + MAEFileUtils.separator +
						MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-bad.sdf")));
				allTempReaders.add(badSdfReader);
			} catch (Exception ex) {
					badMolExists = false;
			}
		}
		Iterator badSdfCts = null;
		if (m_inputIsSD && badMolExists) {
			badSdfCts = MAEFileUtils.parseBufferReaderForSDFIterator (exec, badSdfReader, badSdfFile, true, true, 1, 100000);
		}

		BufferedReader badMaeReader = null;
		File badMaeFile = null;
		if (m_inputIsMAE && badMolExists) {
			try {
				badMaeReader = new BufferedReader(new FileReader(badMaeFile = new File(tmpDirF + MAEFileUtils.separator +
						MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-bad.mae")));
				allTempReaders.add(badMaeReader);
			} catch (Exception ex) {
				if ((m_thread[0]) != null && (m_thread[0].isAlive()))
					m_thread[0].join();
				exec.setProgress(1.0, "Error parsing input");
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw (ex);
			}
		}
		Iterator badMaeCts = null;
		if (m_inputIsMAE && badMolExists) {
			badMaeCts = MAEFileUtils.parseBufferReaderForCTsIterator (exec, badMaeReader, badMaeFile, true, true, 1, 100000);
		}

		boolean continueToNextBadRow = true;
		//Read and parse until no more output
		boolean anyBadOutput = false;
		rowID = 0;
		colID = 0;
		RowIterator badKeyRowIterator = null;
		HashSet<String> badAllRowKeys = new HashSet<String>();
		if (inData.length > 0) {
			badKeyRowIterator = inData[0].iterator();
		}
		while (continueToNextBadRow && badMolExists) {
			hasErrorsForLine[1] = false;
			DataRow badDataRowForKey = null;
			if (badKeyRowIterator != null && badKeyRowIterator.hasNext()) {
				badDataRowForKey = badKeyRowIterator.next();
			}
			RowKey rk = null;
			do {
				rk = new RowKey("Row" + rowID);
				if (badAllRowKeys.contains(rk.toString())) {
					rowID++;
				} else break;
			} while (true);
			badAllRowKeys.add(rk.toString());
			Vector<DataCell> allDataCells = new Vector<DataCell>();
				if (m_inputIsSmiles) {
					String readBadSmilesLine = "";
					boolean readBadSmilesOk = false;
					try {
						readBadSmilesLine = badSmilesReader.readLine();
						readBadSmilesOk = readBadSmilesLine != null;
					} catch (Exception ex) {
						readBadSmilesOk = false;
					}
					boolean[] continueToNextBadRowArr = new boolean[1];
					continueToNextBadRowArr[0] = continueToNextBadRow;
					anyBadOutput = MAEFileUtils.fillOneCSVRowFromString(readBadSmilesOk, readBadSmilesLine, false, badSmilesReader,
							true, allDataCells, dataColumnSpecCreators[1].size(),
							" ", allColumnSpecs[1], hasErrorsForLine, 1,
							continueToNextBadRowArr, anyBadOutput, m_thread, logger, viewShouldLogOnError, viewText);
					continueToNextBadRow = continueToNextBadRowArr[0];
				}
				anyBadOutput = true;

				if (m_inputIsMAE) {
					if (badMaeCts.hasNext()) {	
						cellStr = (String)badMaeCts.next();
						MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr, badMaeProps, m_exec, logger, tmpDirF, allTempFiles);
						allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr,null, logger));
					} else {
						continueToNextBadRow = false;
						if (!badMaePropsDone) {
							Hashtable<String,String> outProps = new Hashtable<String,String>();
							try {
								String ctFieldsString = "";
								Iterator it = badMaeProps.iterator();
								while(it.hasNext()) {
									ctFieldsString += it.next() + "\t";
								}
								ctFieldsString += "# atoms\t";
								ctFieldsString += "# bonds\t";
								outProps.put("ct_fields", ctFieldsString);
							}catch(Exception ex) {
								ex.printStackTrace();
							}
							DataColumnSpecCreator tmpDCSP = dataColumnSpecCreators[1].get(badMaePlace);
							DataColumnProperties dcp = tmpDCSP.createSpec().getProperties();
							HashMap<String,String> tmpMap = new HashMap<String,String>();
							dcp = dcp.cloneAndOverwrite(outProps);
							tmpDCSP.setProperties(dcp);
							redoDataTableSpec[1] = true;
							badMaePropsDone = true;
						}
					}
				}

				if (m_inputIsSD) {
					if (badSdfCts.hasNext()) {
						cellStr =  (String)(badSdfCts.next());
						allDataCells.add(MAEFileUtils.createSdfInstance(cellStr));
					} else {
						continueToNextBadRow = false;
					}
				}
				try {
					exec.checkCanceled();
				} catch (CanceledExecutionException cee) {
					m_isRunning = false;
					m_status = "Canceled";
					m_isCanceled = true;
					notifyViews(this);
					beforeCanceledException();
					throw new Exception("Canceled");
				}
				if (continueToNextBadRow) {
					anyBadOutput = true;
				
					DataCell[] dc = new DataCell[allDataCells.size()];
					int q = 0;
					Enumeration en = allDataCells.elements();
					while(en.hasMoreElements()) {
						dc[q]= (DataCell)en.nextElement();
						q++;
					}
					DataRow row = new DefaultRow(rk, dc);
					bdc[1].addRowToTable(row);
				 
					rowID++;
					if (hasErrorsForLine[1])
						hasErrors[1] = true;
					if (hasAllErrors[1] && !(hasErrorsForLine[1]))
						hasAllErrors[1] = false;	
			
				}
		}
	}
	logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - outputStartTime) / 1000.0) + " seconds");
	
	MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
	
	//cleanup temporary files
	MAEFileUtils.clearReaders(allTempReaders);
	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
	if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '" + m_jobname + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDirF);
		
		MAEFileUtils.clearFiles(allTempFiles);
	}
	
	exec.setProgress(1.0, "Finished");
	m_isRunning = false;
	m_status = "Finished";
	m_isComplete = true;
	notifyViews(this);
	m_exec = null;
	m_endOfExecutionTime = System.currentTimeMillis();
	return outputBT;
    }
    
    private static String numericArgument(final String value, final String name)
    		throws InvalidSettingsException {
    	String trimmed = (value == null) ? "" : value.trim();
    	try {
    		Double.parseDouble(trimmed);
    	} catch (NumberFormatException nfe) {
    		throw new InvalidSettingsException("Setting '" + name + "' must be a number: '" + value + "'");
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
    	Vector invalidSettingsStrings = new Vector();

		if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput)
			m_outputUpdate = true;
		boolean m_onlyIncludeInput = m_outputInclude;
		boolean m_replaceColumn = m_outputUpdate;
		
		if (inSpecs == null || inSpecs[0] == null) {    	
    	} else {
			if (m_columnName != null) {
				if(inSpecs[0].getColumnSpec(m_columnName) == null) {
					m_columnName = null;
				} 
			}
			if (m_columnName == null || m_columnName.trim().length() == 0) {
				for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
					DataType dt = inSpecs[0].getColumnSpec(i).getType();
					if (dt.isCompatible(MaestroValue.class) ||
							dt.isCompatible(SmilesValue.class) ||
							dt.isCompatible(SdfValue.class)) {
						m_columnName = inSpecs[0].getColumnSpec(i).getName();
						break;
					}
				}
			}
			DataType dt = null;
			if ((m_columnName == null || m_columnName.trim().length() == 0 ||
					inSpecs == null || inSpecs[0] == null ||
					inSpecs[0].getColumnSpec(m_columnName) == null ||
					!((dt = inSpecs[0].getColumnSpec(m_columnName).getType()).isCompatible(MaestroValue.class)
							|| dt.isCompatible(SmilesValue.class)
							|| dt.isCompatible(SdfValue.class)))) {

				invalidSettingsStrings.add("Input needs to be correct type MaestroValue,"+"org.knime.chem.types.SmilesValue,"+"org.knime.chem.types.SdfValue,");
			}
    	}
		boolean m_outputCSV = m_outputType.equals("CSV");
		boolean m_outputSd = m_outputType.equals("Sd");
		boolean m_outputMaestro = m_outputType.equals("Maestro");
		if (inSpecs == null || inSpecs[0] == null || m_columnName == null || inSpecs[0].getColumnSpec(m_columnName) == null)
			throw new InvalidSettingsException("Input needs to be correct type MaestroValue,"+"org.knime.chem.types.SmilesValue,"+"org.knime.chem.types.SdfValue,");
		boolean m_inputIsMAE = inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class);
		boolean m_inputIsSmiles = inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(SmilesValue.class);
		boolean m_inputIsSD = inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(SdfValue.class);

		boolean m_needOutSmiles = false;
		if (!m_inputIsSmiles && m_outputCSV) {
			m_needOutSmiles = true;
		}

		if (m_columnName != null) {
			if(inSpecs[0].getColumnSpec(m_columnName) == null) {
				m_columnName = null;
			} 
		}
		if (m_columnName == null || m_columnName.trim().length() == 0) {
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				if (dt.isCompatible(MaestroValue.class) ||
						dt.isCompatible(SmilesValue.class) ||
						dt.isCompatible(SdfValue.class)) {
					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}
		}
		DataType dt = null;
		if ((m_columnName == null || m_columnName.trim().length() == 0 ||
				inSpecs == null || inSpecs[0] == null ||
				inSpecs[0].getColumnSpec(m_columnName) == null ||
				!((dt = inSpecs[0].getColumnSpec(m_columnName).getType()).isCompatible(MaestroValue.class)
						|| dt.isCompatible(SmilesValue.class)
						|| dt.isCompatible(SdfValue.class)))) {
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,"+"org.knime.chem.types.SmilesValue,"+"org.knime.chem.types.SdfValue,");
		}

		Vector[] dataColumnSpecCreators = new Vector[2];
		for (int i=0; i<2; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}
		DataColumnSpecCreator dcsc = null;
	if (inSpecs == null || inSpecs.length == 0 ||
			inSpecs[0] == null) {
		if (m_outputCSV) {
			String[] estate_names = new String[] {"sLi_", "ssBe_", "ssssBem_", "sBH2_", "ssBH_", "sssB_", "ssssBm_", "sCH3_", "sCH2_", "ssCH2_", "tCH_", "dsCH_", "aaCH_", "sssCH_", "ddC_", "tsC_", "dssC_", "aasC_", "aaaC_", 
			"ssssC_", "sNH3p_", "sNH2_", "ssNH2p_", "dNH_", "ssNH_", "aaNH_", "tN_", "sssNHp_", "dsN_", "aaN_", "sssN_", "ddsN_", "aasN_", "ssssNp_", 
			"daaN_", "sOH_", "dO_", "ssO_", "aaO_", "aOm_", "sOm_", "sF_", "sSiH3_", "ssSiH2_", "sssSiH_", "ssssSi_", "sPH2_", "ssPH_", "sssP_", 
			"dsssP_", "ddsP_", "sssssP_", "sSH_", "dS_", "ssS_", "aaS_", "dssS_", "ddssS_", "ssssssS_", "Sm_", "sCl_", "sGeH3_", "ssGeH2_", 
			"sssGeH_", "ssssGe_", "sAsH2_", "ssAsH_", "sssAs_", "dsssAs_", "ddsAs_", "sssssAs_", "sSeH_", "dSe_", "ssSe_", "aaSe_", "dssSe_", 
			"ssssssSe_", "ddssSe_", "sBr_", "sSnH3_", "ssSnH2_", "sssSnH_", "ssssSn_", "sI_", "sPbH3_", "ssPbH2_", "sssPbH_", "ssssPb_"};
				if (m_needOutSmiles) {
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator("SMILES", DataType.getType(SmilesCell.class) ));
				}
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Name", DataType.getType(StringCell.class) ));
				if (m_molWeight)
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator("MW", DataType.getType(DoubleCell.class) ));
				if (m_atomicLogP)
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator("AlogP", DataType.getType(DoubleCell.class) ));
				if (m_hba)
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator("HBA", DataType.getType(IntCell.class) ));
				if (m_hbd)
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator("HBD", DataType.getType(IntCell.class) ));
				if (m_numRotBonds)
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator("RB", DataType.getType(IntCell.class) ));
				if (m_polSurfaceArea)
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator("PSA", DataType.getType(DoubleCell.class) ));
				if (m_Estate)
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Estate", DataType.getType(DoubleCell.class) ));
				if (m_molarRefrectivity)
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator("MR", DataType.getType(DoubleCell.class) ));
				if (m_millerPolar)
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Polar", DataType.getType(DoubleCell.class) ));
				if (m_estateKey)
					for (int i = 0; i < estate_names.length; i++) {
						String e_name = "Estate_"+ estate_names[i] + "Key";
						dataColumnSpecCreators[0].add(new DataColumnSpecCreator(e_name, DataType.getType(DoubleCell.class)));
					}
				if (m_estateCount)
					for (int i = 0; i < estate_names.length; i++) {
						String e_name = "Estate_"+ estate_names[i] + "Count";
						dataColumnSpecCreators[0].add(new DataColumnSpecCreator(e_name, DataType.getType(DoubleCell.class)));
					}
				if (m_estateSum)
					for (int i = 0; i < estate_names.length; i++) {
						String e_name = "Estate_"+ estate_names[i] + "Sum";
						dataColumnSpecCreators[0].add(new DataColumnSpecCreator(e_name, DataType.getType(DoubleCell.class)));
					}
				if (m_estateAvg)
					for (int i = 0; i < estate_names.length; i++) {
						String e_name = "Estate_"+ estate_names[i] + "Average";
						dataColumnSpecCreators[0].add(new DataColumnSpecCreator(e_name, DataType.getType(DoubleCell.class)));
					}
		}
		if (m_outputMaestro) {
			
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class) ));
		}
		if (m_outputSd) {
		
			
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class) ));
		
		}
		if (m_onlyIncludeInput || m_replaceColumn) {
			if ((m_inputIsMAE && m_outputMaestro) ||
					(m_inputIsSD && m_outputSd)) {
				DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator)(dataColumnSpecCreators[0].remove(0));
				int colPlace = -1;
				if (m_columnName != null) {
					colPlace = inSpecs[0].findColumnIndex(m_columnName);
				}
				for (int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++) {
					String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
					if (!m_onlyIncludeInput && colPlace == inDataVal)  {
						dataColumnSpecCreators[0].add(dcscTmp);
					}else {
						DataColumnSpecCreator tmpDCSP;
						dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));
						if (m_inputIsMAE && oldColumnName.equals("CT"))
							tmpDCSP.setName("" + oldColumnName + "_input");
						else if (m_inputIsSD && oldColumnName.equals("Sdf"))
							tmpDCSP.setName("" + oldColumnName + "_input");
					}
				}
				if (m_onlyIncludeInput) {
					dataColumnSpecCreators[0].add(dcscTmp);
				}
			} else {
				for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
					dataColumnSpecCreators[0].add(i, new DataColumnSpecCreator(inSpecs[0].getColumnSpec(i)));
				}
			}
		}
		if (m_inputIsMAE) {
			dataColumnSpecCreators[1].add(dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class) ));
		}
		if (m_inputIsSmiles) {
			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("SMILES", DataType.getType(SmilesCell.class) ));
			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class) ));
		}
		if (m_inputIsSD) {
			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class) ));
		}
	} else {
	if (m_outputCSV) {
		String[] estate_names = new String[] {"sLi_", "ssBe_", "ssssBem_", "sBH2_", "ssBH_", "sssB_", "ssssBm_", "sCH3_", "sCH2_", "ssCH2_", "tCH_", "dsCH_", "aaCH_", "sssCH_", "ddC_", "tsC_", "dssC_", "aasC_", "aaaC_", 
		"ssssC_", "sNH3p_", "sNH2_", "ssNH2p_", "dNH_", "ssNH_", "aaNH_", "tN_", "sssNHp_", "dsN_", "aaN_", "sssN_", "ddsN_", "aasN_", "ssssNp_", 
		"daaN_", "sOH_", "dO_", "ssO_", "aaO_", "aOm_", "sOm_", "sF_", "sSiH3_", "ssSiH2_", "sssSiH_", "ssssSi_", "sPH2_", "ssPH_", "sssP_", 
		"dsssP_", "ddsP_", "sssssP_", "sSH_", "dS_", "ssS_", "aaS_", "dssS_", "ddssS_", "ssssssS_", "Sm_", "sCl_", "sGeH3_", "ssGeH2_", 
		"sssGeH_", "ssssGe_", "sAsH2_", "ssAsH_", "sssAs_", "dsssAs_", "ddsAs_", "sssssAs_", "sSeH_", "dSe_", "ssSe_", "aaSe_", "dssSe_", 
		"ssssssSe_", "ddssSe_", "sBr_", "sSnH3_", "ssSnH2_", "sssSnH_", "ssssSn_", "sI_", "sPbH3_", "ssPbH2_", "sssPbH_", "ssssPb_"};
			if (m_needOutSmiles) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("SMILES", DataType.getType(SmilesCell.class) ));
			}
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Name", DataType.getType(StringCell.class) ));
			if (m_molWeight)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("MW", DataType.getType(DoubleCell.class) ));
			if (m_atomicLogP)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("AlogP", DataType.getType(DoubleCell.class) ));
			if (m_hba)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("HBA", DataType.getType(IntCell.class) ));
			if (m_hbd)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("HBD", DataType.getType(IntCell.class) ));
			if (m_numRotBonds)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("RB", DataType.getType(IntCell.class) ));
			if (m_polSurfaceArea)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("PSA", DataType.getType(DoubleCell.class) ));
			if (m_Estate)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Estate", DataType.getType(DoubleCell.class) ));
			if (m_molarRefrectivity)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("MR", DataType.getType(DoubleCell.class) ));
			if (m_millerPolar)
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Polar", DataType.getType(DoubleCell.class) ));
			if (m_estateKey)
				for (int i = 0; i < estate_names.length; i++) {
					String e_name = "Estate_"+ estate_names[i] + "Key";
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator(e_name, DataType.getType(DoubleCell.class)));
				}
			if (m_estateCount)
				for (int i = 0; i < estate_names.length; i++) {
					String e_name = "Estate_"+ estate_names[i] + "Count";
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator(e_name, DataType.getType(DoubleCell.class)));
				}
			if (m_estateSum)
				for (int i = 0; i < estate_names.length; i++) {
					String e_name = "Estate_"+ estate_names[i] + "Sum";
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator(e_name, DataType.getType(DoubleCell.class)));
				}
			if (m_estateAvg)
				for (int i = 0; i < estate_names.length; i++) {
					String e_name = "Estate_"+ estate_names[i] + "Average";
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator(e_name, DataType.getType(DoubleCell.class)));
				}
	}
	if (m_outputMaestro) {
		
		dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class) ));
	}
	if (m_outputSd) {
	
		
		dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class) ));
	
	}
	if (m_inputIsMAE) {
		dataColumnSpecCreators[1].add(dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class) ));
	}
	if (m_inputIsSmiles) {
		dataColumnSpecCreators[1].add(new DataColumnSpecCreator("SMILES", DataType.getType(SmilesCell.class) ));
		dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class) ));
	}
	if (m_inputIsSD) {
		dataColumnSpecCreators[1].add(dcsc = new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class) ));
	}
	//add the input columns, either around the output structure column or in front of the output columns
    if (m_onlyIncludeInput || m_replaceColumn) {
    	if ((m_inputIsMAE && m_outputMaestro) ||
    	(m_inputIsSD && m_outputSd)) {
   		dcsc = (DataColumnSpecCreator)(dataColumnSpecCreators[0].remove(0));
		int colPlace = -1;
		if (m_columnName != null) {
			colPlace = inSpecs[0].findColumnIndex(m_columnName);
		}
		for (int inDataVal = 0; inDataVal < inSpecs[0].getNumColumns(); inDataVal++) {
			String oldColumnName = inSpecs[0].getColumnSpec(inDataVal).getName();
			if (!m_onlyIncludeInput && colPlace == inDataVal)  {
				dataColumnSpecCreators[0].add(dcsc);
			}else {
				DataColumnSpecCreator tmpDCSP;
				dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(inDataVal)));
				if (m_inputIsMAE && oldColumnName.equals("CT"))
					tmpDCSP.setName("" + oldColumnName + "_input");
				else if (m_inputIsSD && oldColumnName.equals("Sdf"))
					tmpDCSP.setName("" + oldColumnName + "_input");
			}
		}
		if (m_onlyIncludeInput) {
			dataColumnSpecCreators[0].add(dcsc);
		}
    	} else {
		for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
			dataColumnSpecCreators[0].add(i, new DataColumnSpecCreator(inSpecs[0].getColumnSpec(i)));
		}
    	}
    }
    	}
    	
    	if (!invalidSettingsStrings.isEmpty()) {
    		String invString = "";
    		Enumeration en = invalidSettingsStrings.elements();
    		while (en.hasMoreElements()) {
    			String iS = (String)(en.nextElement());
    			if (en.hasMoreElements())
    				invString += iS + " and ";
    			else 
    				invString += iS;
    		}
    		throw new InvalidSettingsException(invString);
    	}

		DataTableSpec[] dts = new DataTableSpec[2];
		for (int i=0; i<2; i++) {
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
				int j = 0;
				Enumeration en= dataColumnSpecCreators[i].elements();
				while(en.hasMoreElements()) {
					dcsc = (DataColumnSpecCreator)(en.nextElement());
					allDataColumnSpecsForTable[j] = dcsc.createSpec();
					j++;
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

    	settings.addString(CFG_COLUMN_NAME, m_columnName);

	   settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
	   settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
	   settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
	   		settings.addBoolean(CFG_ATOMIC_LOGP, m_atomicLogP);
		settings.addBoolean(CFG_ESTATE, m_Estate);
		settings.addBoolean(CFG_ESTATE_KEY, m_estateKey);
		settings.addBoolean(CFG_ESTATE_COUNT, m_estateCount);
		settings.addBoolean(CFG_ESTATE_SUM, m_estateSum);
		settings.addBoolean(CFG_ESTATE_AVG, m_estateAvg);
		settings.addString(CFG_MAX_PATH, m_maxPath);
		settings.addString(CFG_fall_of_power, m_fallOfPower);
		settings.addBoolean(CFG_ONLY_NEIGHBORS_CONSIDERED, m_onlyNeighborAtoms);
		settings.addBoolean(CFG_HBD, m_hbd);
		settings.addBoolean(CFG_HBA, m_hba);
		settings.addBoolean(CFG_MOLAR_REFRECTIVITY, m_molarRefrectivity);
		settings.addBoolean(CFG_MILLER_POLAR, m_millerPolar);
		settings.addBoolean(CFG_MOLECULAR_WEIGHT, m_molWeight);
		settings.addBoolean(CFG_POLAR_SURFACE_AREA, m_polSurfaceArea);
		settings.addBoolean(CFG_NUM_ROT_BONDS, m_numRotBonds);
		settings.addString(CFG_OUTPUT_TYPE, m_outputType);
		settings.addString("hostname", m_hostname);
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception exx) {
		}
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
			} else if (!(currentVersionString.equals(loadedVersionString))) {
				logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
			}
		} catch (Exception exx) {
		}
    	
    	try {
            m_columnName = settings.getString(CFG_COLUMN_NAME);
        } catch (Exception exx) {
        }

    	try {m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
        } catch (InvalidSettingsException exx) {
        } 
        try {m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
        } catch (InvalidSettingsException exx) {
        } 
        try {m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_atomicLogP = settings.getBoolean(CFG_ATOMIC_LOGP);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_Estate = settings.getBoolean(CFG_ESTATE);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_estateKey = settings.getBoolean(CFG_ESTATE_KEY);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_estateCount = settings.getBoolean(CFG_ESTATE_COUNT);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_estateSum = settings.getBoolean(CFG_ESTATE_SUM);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_estateAvg = settings.getBoolean(CFG_ESTATE_AVG);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_maxPath = settings.getString(CFG_MAX_PATH);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_fallOfPower = settings.getString(CFG_fall_of_power);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_onlyNeighborAtoms = settings.getBoolean(CFG_ONLY_NEIGHBORS_CONSIDERED);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_hbd = settings.getBoolean(CFG_HBD);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_hba = settings.getBoolean(CFG_HBA);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_molarRefrectivity = settings.getBoolean(CFG_MOLAR_REFRECTIVITY);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_millerPolar = settings.getBoolean(CFG_MILLER_POLAR);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_molWeight = settings.getBoolean(CFG_MOLECULAR_WEIGHT);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_polSurfaceArea = settings.getBoolean(CFG_POLAR_SURFACE_AREA);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_numRotBonds = settings.getBoolean(CFG_NUM_ROT_BONDS);
        } catch (InvalidSettingsException exx) {
        } 
		try {m_outputType = settings.getString(CFG_OUTPUT_TYPE);
        } catch (Exception exx) {
        } 
		try{	
			m_hostname = settings.getString("hostname");
	  	} catch (Exception exx) {
	  	} 

	    try {
	    	for (int viewNum = 0; viewNum < 1; viewNum++) {
	    		viewText[viewNum] = settings.getString("view_" + viewNum);
	    		beforeViewText[viewNum] = settings.getString("bview_" + viewNum);
	    		afterViewText[viewNum] = settings.getString("aview_" + viewNum);
	    		viewTextIsHTML[viewNum] = settings.getBoolean("hview_" + viewNum);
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
    	
    	
    	String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception exx) {
		}
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
			} else if (!(currentVersionString.equals(loadedVersionString))) {
				logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
			}
		} catch (Exception exx) {
		}
		
    	try {
            settings.getString(CFG_COLUMN_NAME);
        } catch (Exception exx) {
        }

    	try {
            settings.getBoolean(CFG_OUTPUT_INCLUDE);
        } catch (InvalidSettingsException exx) {
        } 
        try {settings.getBoolean(CFG_OUTPUT_UPDATE);
        } catch (InvalidSettingsException exx) {
        } 
        try {settings.getBoolean(CFG_OUTPUT_NOTHING);
        } catch (InvalidSettingsException exx) {
        }	

		try {settings.getBoolean(CFG_ATOMIC_LOGP);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getBoolean(CFG_ESTATE);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getBoolean(CFG_ESTATE_KEY);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getBoolean(CFG_ESTATE_COUNT);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getBoolean(CFG_ESTATE_SUM);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getBoolean(CFG_ESTATE_AVG);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getString(CFG_MAX_PATH);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getString(CFG_fall_of_power);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getBoolean(CFG_ONLY_NEIGHBORS_CONSIDERED);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getBoolean(CFG_HBD);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getBoolean(CFG_HBA);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getBoolean(CFG_MOLAR_REFRECTIVITY);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getBoolean(CFG_MILLER_POLAR);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getBoolean(CFG_MOLECULAR_WEIGHT);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getBoolean(CFG_POLAR_SURFACE_AREA);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getBoolean(CFG_NUM_ROT_BONDS);
        } catch (InvalidSettingsException exx) {
        } 
		try {settings.getString(CFG_OUTPUT_TYPE);
        } catch (Exception exx) {
        }

		try{ settings.getString("hostname");
	  	} catch (Exception exx) {
	  	} 
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	
    	try {
    		File f = new File(nodeInternDir,"internalData.xml");
    		if (f.exists()) {
    		
    			FileInputStream fis = new FileInputStream(f);
    			NodeSettingsRO config = NodeSettings.loadFromXML(fis);
    			fis.close();

	    		m_status = config.getString("status_setting");
	    		m_isRunning = config.getBoolean("isrunning_setting");
	    		m_isCanceled = config.getBoolean("iscanceled_setting");
	    		m_isComplete = config.getBoolean("iscomplete_setting");
	    		m_isError = config.getBoolean("iserror_setting");
	    		for (int viewNum = 0; viewNum < 1; viewNum++) {
	    			Config subConfig = config.getConfig("view_" + viewNum);
	    			viewText[viewNum] = subConfig.getString("view");
	    			beforeViewText[viewNum] = subConfig.getString("bview");
	    			afterViewText[viewNum] = subConfig.getString("aview");
	    			viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
	    		}
    		}
		} catch (InvalidSettingsException ex) {
			IOException ioe = new IOException(ex.getMessage());
			ioe.initCause(ex);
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

    	Config config = new NodeSettings("MolecularDescriptors_internal");
    	config.addString("status_setting",m_status);
    	config.addBoolean("isrunning_setting",m_isRunning);
    	config.addBoolean("iscanceled_setting",m_isCanceled);
    	config.addBoolean("iscomplete_setting",m_isComplete);
    	config.addBoolean("iserror_setting",m_isError);
    	for (int viewNum = 0; viewNum < 1; viewNum++) {
    		Config subConfig = config.addConfig("view_" + viewNum);
    		if (viewText[viewNum]!=null) {
    			// form feeds are stripped before saving to XML
    			viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\u000C'), "");
    			subConfig.addString("view", viewText[viewNum]);
    		} else 
    			subConfig.addString("view", "");
    		subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
    		if (beforeViewText[viewNum]!=null)
    			subConfig.addString("bview", beforeViewText[viewNum]);
    		else 
    			subConfig.addString("bview", "");
    		if (afterViewText[viewNum]!=null)
    			subConfig.addString("aview", afterViewText[viewNum]);
    		else 
    			subConfig.addString("aview", "");
       	}

		Config dataStream = config;
		File f = new File(nodeInternDir,"internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
    }

}
