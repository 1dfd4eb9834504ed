/*
 * Compares fingerprints from two input tables by running an external command-line backend, and
 * returns the result as one matrix cell or as a table read from CSV. configure picks a
 * FingerPrintValue column on each port and declares a single CanvasMatrix column; in table mode it
 * declares nothing, because the columns are only known from the CSV header after a run. execute
 * writes each chosen column to a temporary file and builds a command line from the settings. It
 * runs the command on a worker thread while a second thread feeds the node views, then reads back
 * the .mat or .csv file named after the first input file. saveSettingsTo and
 * loadValidatedSettingsFrom store and restore the m_ fields under the CFG_ keys, and configure and
 * execute read those same fields.
 */
package com.draralin.knime.node.genpairmat2;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixCell;
import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;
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
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

/**
 * This is the model implementation of GeneratePairwiseMatrix2.
 * Generates pairwise matrices for fingerprints.
 **/
public class GeneratePairwiseMatrix2NodeModel extends SchroNodeModel {

	/**
	 * Self-reference set in the constructor, so the anonymous Thread subclasses in execute can
	 * reach this model's fields and hand the model to ViewData and notifyViews.
	 */
	GeneratePairwiseMatrix2NodeModel thisObj = null;
	
	/**
	 * Used as the job-name prefix, so the backend log file is named after it, and passed to the
	 * flow-variable parser.
	 */
	static String nodeName = "GeneratePairwiseMatrix2";

	/**
	 * Column holding the first set of fingerprints, from port 0; configure may clear it or replace
	 * it with an automatically chosen column.
	 */
	String m_columnName="";
	/**
	 * Bare name, not a path, of the temporary file written for port 0 in execute. Its stem before
	 * the last dot also names the backend's .mat/.csv output and is the prefix used to delete
	 * temporary files.
	 */
	String m_fn_columnName="";
	
	static String CFG_COLUMN_NAME_2 = "column_name_2";
	
	/**
	 * Column of port 1 and the name of its temporary file; these mirror the two port-0 fields
	 * above.
	 */
	String m_columnName2="";
	String m_fn_columnName2="";
	
	static String CFG_TABLE_OUTPUT = "table_output";
	/**
	 * When true the backend is asked for CSV and the node emits one row per CSV line; when false
	 * it emits a single CanvasMatrix cell.
	 */
	public boolean m_tableOutput=false;
	
	static String CFG_METRIC_TYPE = "metric_type";
	/**
	 * Passed as-is after -metric; only the exact value "tversky" also adds the -alpha and -beta
	 * options.
	 */
	String m_metricType="tanimoto";
	
	static String CFG_BLOCK_SIZE = "block_size";
	/**
	 * Kept as a string and passed as-is after -blocksize; it is not parsed or range-checked here.
	 */
	public String m_blockSize="5000";
	
	static String CFG_FORCE_BINARY = "force_binary";
	boolean m_forceBinary = false;
	
	static String CFG_TVERSKY_ALPHA = "tversky_alpha";
	/**
	 * Tversky weights, also kept as strings; they reach the command line only when m_metricType is
	 * "tversky".
	 */
	public String m_tverskyAlpha=".5";
	
	static String CFG_TVERSKY_BETA = "tversky_beta";
	public String m_tverskyBeta=".5";
	
	static String CFG_FLATTEN = "flatten";
	/**
	 * When set, the command gets "-flatten" followed by m_gaussianParameter.
	 */
	boolean m_flatten = false;
	
	static String CFG_GAUSSIAN_PARAMETER = "gaussian_parameter";
	public String m_gaussianParameter="12.5";
	
	static String CFG_SAVE_TO_FILE = "save_to_file";
	/**
	 * When set, the matrix cell holds the path of a copied .mat file instead of the file's bytes;
	 * execute may also force this on for very large files.
	 */
	boolean m_saveToFile=false;
	
	static String CFG_NEW_DIRECTORY = "new_directory";
	/**
	 * Directory where saved matrix files are copied. The constructor defaults it to a
	 * Canvas_Matrices folder under the temp.dir preference when that folder exists; otherwise it
	 * stays empty.
	 */
	String m_newDirectory= "";
	
	/**
	 * Path of the backend executable, built from MAEFileUtils' utilities constant; it is always
	 * the first token of the command line.
	 */
	final static String BACKEND = MAEFileUtils.DRARALIN_UTILITIES + "canvasFPMatrix";
	
	/**
	 * Port 0 supplies the first fingerprint set and port 1 the second; there is one output port.
	 */
	final static int NUM_INPORTS=2;
    final static int NUM_OUTPORTS=1;

    /**
     * One slot per output port, holding the thread that updates the views during a run; failure
     * paths join it before throwing so the views finish logging.
     */
    Thread[] m_thread;
    
	/**
	 * Constructor for the node model.
	 */
	protected GeneratePairwiseMatrix2NodeModel(int numViews) {

		// Registers two input ports and one output port with the base node model.
		super(NUM_INPORTS, NUM_OUTPORTS, numViews);
    	
		String temp = "";
		// The assignment inside the condition reads the preference once; if that directory does
		// not exist, m_newDirectory keeps its empty default.
		if (new File(temp = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir")).exists())
			m_newDirectory=temp+System.getProperty("file.separator")+"Canvas_Matrices";
		
		m_thread=new Thread[1];
		m_thread[0]=null;
		
		logger = NodeLogger.getLogger(GeneratePairwiseMatrix2NodeModel.class);	
		thisObj=this;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    	// NOP
    }
    
    /**
     * Override the configure method in order to validate settings and recreate the output spec.
     * @param inSpecs 
     * @throws InvalidSettingsException if the configuration of the NodeDialog contain invalid settings
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        
    	// Normalises the host setting through MAEFileUtils before any other check; the result is
    	// put back into m_hostname.
    	m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
        
        Vector<String> invalidSettingsStrings = new Vector<String>();
        // Local flag that is simply the inverse of m_tableOutput.
        boolean m_outputIsMatrix=true;
        if (m_tableOutput)
        	m_outputIsMatrix=false;
        
        // A saved column name that no longer exists in the port-0 spec is dropped, so the loop
        // below can choose a new one.
        if (inSpecs!=null && inSpecs[0]!=null && m_columnName!=null && inSpecs[0].getColumnSpec(m_columnName)==null)
         	m_columnName=null;
         if (m_columnName==null || m_columnName.trim().length()==0)
         {
         	// Picks the leftmost FingerPrintValue-compatible column. For example, with columns [ID
         	// string, FP fingerprint, FP2 fingerprint] it picks FP and stops.
         	for(int i=0;i<inSpecs[0].getNumColumns();i++){
         		DataType dt = inSpecs[0].getColumnSpec(i).getType();
         		if (dt.isCompatible (FingerPrintValue.class))
         		{
         			m_columnName=inSpecs[0].getColumnSpec(i).getName();
         			break;
         		}
         	}
         }
         // Problems are collected rather than thrown at once, so a single exception can report
         // both ports.
         if (m_columnName==null || m_columnName.trim().length()==0 
         		|| inSpecs==null || inSpecs[0]==null || inSpecs[0].getColumnSpec(m_columnName)==null || !inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible (FingerPrintValue.class))
         {
         	invalidSettingsStrings.add("Input needs to be correct type FingerPrintValue,");
         }
        
         // Same stale-name check and leftmost-fingerprint choice, now for port 1 and
         // m_columnName2.
         if (inSpecs!=null && inSpecs[1]!=null && m_columnName2!=null && inSpecs[1].getColumnSpec(m_columnName2)==null)
         	m_columnName2=null;
         if (m_columnName2==null || m_columnName2.trim().length()==0)
         {
         	for(int i=0;i<inSpecs[1].getNumColumns();i++){
         		DataType dt = inSpecs[1].getColumnSpec(i).getType();
         		if (dt.isCompatible (FingerPrintValue.class))
         		{
         			m_columnName2=inSpecs[1].getColumnSpec(i).getName();
         			break;
         		}
         	}
         }
         if (m_columnName2==null || m_columnName2.trim().length()==0 
         		|| inSpecs==null || inSpecs[1]==null || inSpecs[1].getColumnSpec(m_columnName2)==null || !inSpecs[1].getColumnSpec(m_columnName2).getType().isCompatible (FingerPrintValue.class))
         {
         	invalidSettingsStrings.add("Input needs to be correct type FingerPrintValue,");
         }
         
         // One list of column creators per output port; an empty list leaves that port's spec
         // null.
         Vector[] dataColumnSpecCreators = new Vector[NUM_OUTPORTS];
         for(int i=0;i<NUM_OUTPORTS;i++)
				dataColumnSpecCreators[i]=new Vector<DataColumnSpecCreator>();
         DataColumnSpecCreator dcsc=null;
         	
         if (inSpecs.length==0)
		{
		         	if (m_outputIsMatrix)
		         	{	
		         		dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CanvasMatrix", DataType.getType(CanvasMatrixCell.class)));
		         	}
		         	else
		         		dataColumnSpecCreators[0].removeAllElements();
		}
         else
                {
		         	// Table mode leaves the list empty: the CSV column names come from the
		         	// backend's header, which exists only after execute has run.
		         	if (m_outputIsMatrix)
		         		dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CanvasMatrix", DataType.getType(CanvasMatrixCell.class)));
		         	else
		         		dataColumnSpecCreators[0].removeAllElements();	
                }
         	
                // Joins the messages with " and ". If both ports are invalid, the message reads
                // "Input needs to be correct type FingerPrintValue, and Input needs to be correct
                // type FingerPrintValue,".
                if (!invalidSettingsStrings.isEmpty())
                {
                	String invString = "";
                	Enumeration en = invalidSettingsStrings.elements();
                	while(en.hasMoreElements())
                	{
                		String iS = (String) en.nextElement();
                		if (en.hasMoreElements())
                			invString = invString + iS + " and ";
                		else
                			invString = invString + iS;
                	}
                	throw new InvalidSettingsException(invString);
                }
                // Ports with no creators keep a null entry, which tells KNIME the output spec is
                // not known yet.
                DataTableSpec[] dts = new DataTableSpec[NUM_OUTPORTS];
                for(int i=0;i<NUM_OUTPORTS;i++)
                {
                	if (dataColumnSpecCreators[i].size()>0)
                	{
		                	DataColumnSpec[] allDataColumnSpecsForTable=new DataColumnSpec[dataColumnSpecCreators[i].size()];
		                	int j=0;
		                	Enumeration en = dataColumnSpecCreators[i].elements();
		    				while(en.hasMoreElements())
		    				{
		    					dcsc = (DataColumnSpecCreator) en.nextElement();
		    					allDataColumnSpecsForTable[j]=dcsc.createSpec();
		    					j++;
		    				}
		                	dts[i]=new DataTableSpec(allDataColumnSpecsForTable);
                	}
                }
                // In matrix mode this is one spec holding a single CanvasMatrix column.
                return dts;
    }

    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        
    	// License and environment checks run before any temporary file is written.
    	checkLicense();
    	checkDraralin();
    	
		// This directory holds both input files, every backend output and the job log; the command
		// also runs with it, passed to MAEFileUtils.exec.
		m_tempDir = getTempDir();
		// Clear all views on execute
		clearAllViews();
		
		// set the backend flow variable
		pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("canvasFPMatrix"));
		
		// One map per input port, handed to the column writer for each port.
		HashMap[] smilesColToMolCol=new HashMap[NUM_INPORTS];
		for(int i=0;i<NUM_INPORTS;i++)
			smilesColToMolCol[i]=new HashMap();
	
		String newline = MAEFileUtils.newline;
		// Clears job ids left over from an earlier run of this model.
		allJobIdsToWaitFor.removeAllElements();
		
		// Lists of temporary files and readers to delete at the end, for each input and output port.
		Vector<File> allTempFiles=new Vector<File>();
		Vector<Reader> allTempReaders=new Vector<Reader>();
		boolean m_isTversky=false;
		if (m_metricType!=null && m_metricType.equals("tversky"))
			m_isTversky=true;
		boolean m_outputIsMatrix=true;
		if (m_tableOutput)
			m_outputIsMatrix=false;
		m_exec=exec;
		
		// command-lines for each run.  Use arrays to create pass-by-reference, even though these aren't ints.
		String[] cmdlines=new String[NUM_OUTPORTS];
		
		// boolean flags indicate whether or not an error has occurred
		boolean[] hasErrors=new boolean[NUM_OUTPORTS];
		// hasAllErrors starts true and becomes false as soon as one row without a line error is
		// added; hasErrors becomes true on the first row with one.
		boolean[] hasAllErrors=new boolean[NUM_OUTPORTS];
		boolean[] hasErrorsForLine=new boolean[NUM_OUTPORTS];
		
		// Job names for each run
		String jobname;
		
		// filename of the input, used if the Table inputs know, or as a default if it doesn't
		String firstInputName;
		HashMap<String,String> firstKeyToTitle, inputKeyToTitle;
		DataRow keyDataRow;
		RowKey rk;
		Vector allDataCells=null;
		boolean anyOutput;
		DataCell[] dc;
		DataRow row;
		
	    for(int outputIndex=0;outputIndex<NUM_OUTPORTS;outputIndex++)
	    {
	    	hasErrors[outputIndex]=false;
			hasAllErrors[outputIndex]=true;
			hasErrorsForLine[outputIndex]=false;
	    }

        // FIRST INPUT PORT

        // BEGIN INPUT HANDLER INPORT 1
		
        int inColumnIndex1;
        // If the configured column is missing at execution time, column 0 is used instead of
        // failing.
        inColumnIndex1 = inData[0].getDataTableSpec
			().findColumnIndex(thisObj.m_columnName); 
		if (inColumnIndex1 < 0) {
			/* if the column cannot be found, fall back to the first column */
			inColumnIndex1 = 0; 
		}
		int firstColumnIndex=inColumnIndex1;
		String firstInputPrefixString="";
		String firstInputPostfixString="";

		// Chooses the backend input flag and file extension from the column type. Checks run in
		// this order, so a type compatible with several values takes the first match; an unmatched
		// type leaves both strings empty.
		DataType firstColumnType = inData[0].getDataTableSpec().getColumnSpec(inColumnIndex1).getType();
		if (firstColumnType.isCompatible(MaestroValue.class))
		{
			firstInputPrefixString="-imae";
			firstInputPostfixString=".mae";
		}
        else if (firstColumnType.isCompatible(SmilesValue.class))
        {
			firstInputPrefixString="-ismi";
			firstInputPostfixString=".smi";
        }
        else if (firstColumnType.isCompatible(SdfValue.class))
        {
			firstInputPrefixString="-isd";
			firstInputPostfixString=".sd";
        }
        else if (firstColumnType.isCompatible(FingerPrintValue.class))
        {
			firstInputPrefixString="-ifp";
			firstInputPostfixString=".fp";
        }
		else if (firstColumnType.isCompatible(CanvasMatrixValue.class))
		{
			firstInputPrefixString="-im";
			firstInputPostfixString=".mat";
		}
        else if (firstColumnType.isCompatible(Mol2Value.class))
        {
			firstInputPrefixString="-imol2";
			firstInputPostfixString=".mol2";
        }
        else if (firstColumnType.isCompatible(PdbValue.class))
        {
			firstInputPrefixString="-ipdb";
			firstInputPostfixString=".pdb";
        }
        
		File firstInputFile=null;
		firstInputName="";
		firstKeyToTitle=null;
		
    	// createTempFile adds a random part to the name, for example
    	// GeneratePairwiseMatrix2_in_4821.fp. Every output derived from this name shares that
    	// unique stem, which keeps parallel runs in one temp directory apart.
    	firstInputFile=File.createTempFile("GeneratePairwiseMatrix2_in_", firstInputPostfixString, m_tempDir);
    	firstInputFile.deleteOnExit();
		allTempFiles.add(firstInputFile);
		firstInputName = firstInputFile.getName();
		long firstStartTime=System.currentTimeMillis();
		
		logger.info("Preparing input file '"+firstInputFile.getAbsolutePath()+"'");
		// Serialises the chosen column of port 0 into the temporary file; the key-to-title map
		// passed is null.
		MAEFileUtils.writeTypeToFileFromColumn(firstInputFile, inData[0], inColumnIndex1, firstKeyToTitle, false, m_exec, smilesColToMolCol[0], m_columnName);
    	
		logger.info("Finished preparing file time "+(System.currentTimeMillis()-firstStartTime)/1000.0+" seconds");
		
    	// Fallback name, used only if the temporary file somehow has an empty name.
    	if (firstInputName.trim().length()==0) {
			firstInputName = "GeneratePairwiseMatrix2_in_"+MAEFileUtils.randomAsciiString(5)+firstInputPostfixString;
    	}
    	// Only the bare name is stored; the backend resolves it relative to the temp directory.
    	m_fn_columnName=firstInputName;
	
    	// FINISHED with FIRST PORT
    	
        // BEGIN SECOND INPUT PORT
		
        inColumnIndex1=inData[1].getDataTableSpec().findColumnIndex(thisObj.m_columnName2);
		// Same fallback to column 0 for port 1.
		if (inColumnIndex1<0) {
			// if the column cannot be found, fall back to the first column
			inColumnIndex1=0;
		}
		int secondColumnIndex=inColumnIndex1;
		File secondInputFile=null;
		    	
		// The second input is always written as .fp and later passed with -ifp2, whatever its
		// column type.
		secondInputFile=File.createTempFile("GeneratePairwiseMatrix2_in_", ".fp", m_tempDir);
    	secondInputFile.deleteOnExit();
		allTempFiles.add(secondInputFile);
		// From here the port-1 file name is used for the -ifp2 argument and for its own cleanup
		// prefix.
		m_fn_columnName2 = secondInputFile==null ? "" : secondInputFile.getName();
		long secondStartTime=System.currentTimeMillis();
		inputKeyToTitle=null;
		logger.info("Preparing input file '"+secondInputFile.getAbsolutePath()+"'");
		// Serialises port 1's column the same way as port 0, using its own map.
		MAEFileUtils.writeTypeToFileFromColumn(secondInputFile, inData[1], inColumnIndex1, inputKeyToTitle, false, m_exec, smilesColToMolCol[1], m_columnName2);
    	
		logger.info("Finished preparing file time "+(System.currentTimeMillis()-secondStartTime)/1000.0+" seconds");
		
    	// FINISHED with SECOND PORT inputs
    	
	    // BEGIN RUNNING COMMAND
		
        for(int outputIndex=0;outputIndex<NUM_OUTPORTS;outputIndex++)
        {
        	// Final copy so the anonymous thread classes can capture the port index.
        	final int outputIndexValue=outputIndex;
        	
        	// The job name also names the log file, jobname.log, that the view thread reads.
        	jobname=getJobName(nodeName+"_");
    		
    		// Example in matrix mode with defaults: BACKEND -ifp X.fp -ifp2 Y.fp -o X.mat -metric
    		// tanimoto -blocksize 5000 -JOB job -HOST host, where X is the first file's stem.
    		cmdlines[0]=BACKEND;
    		
        	cmdlines[0]=cmdlines[0]+" "+firstInputPrefixString+" "+m_fn_columnName;
        	cmdlines[0]=cmdlines[0]+" "+"-ifp2"+" "+m_fn_columnName2;
        	
        	// The output name reuses the first input's stem, which is how the reading code below
        	// finds X.mat or X.csv.
        	if (m_outputIsMatrix)
        		cmdlines[0]=cmdlines[0]+" "+"-o"+" "+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+".mat";
        	else
        		cmdlines[0]=cmdlines[0]+" "+"-ocsv"+" "+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+".csv";
        	
        	cmdlines[0]=cmdlines[0]+" "+"-metric"+" "+m_metricType;
        	cmdlines[0]=cmdlines[0]+" "+"-blocksize"+" "+m_blockSize;
        	
        	if (m_forceBinary)
        		cmdlines[0]=cmdlines[0]+" "+"-forceBinary";
        	
        	// The alpha and beta options are appended only for the Tversky metric.
        	if (m_isTversky)
        	{
        		cmdlines[0]=cmdlines[0]+" "+"-alpha"+" "+m_tverskyAlpha;
        		cmdlines[0]=cmdlines[0]+" "+"-beta"+" "+m_tverskyBeta;
        	}

        	if (m_flatten)
        	{
        		cmdlines[0]=cmdlines[0]+" "+"-flatten"+" "+m_gaussianParameter;
        	}
        	
        	cmdlines[0]=cmdlines[0]+" "+"-JOB"+" "+jobname;
        	// Host string prepared by JobHostManager from the normalised m_hostname setting.
        	String hostname = JobHostManager.prepareHostString(m_hostname,false);
        	cmdlines[0]=cmdlines[0]+" "+"-HOST"+" "+hostname;
        	

        	// flow variable processing START
        	
        	String flowVariablePrefix = "GeneratePWMatrix2";
        	// Flow variables visible to this node, given to the parser with the prefix
        	// GeneratePWMatrix2.
        	Map<String, FlowVariable> flow_variable_map = getAvailableFlowVariables();

        	boolean[] options_from_col = new boolean[1];
        	
        	// The trimmed command is handed to NodeUtils.parseCmdForFlowVariables, and whatever it
        	// returns becomes the command that is run.
        	cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map,null,null,-1,m_tempDir,"",options_from_col,
        			cmdlines[0].trim(),flowVariablePrefix,logger,nodeName,true," ");
    		
        	// flow variable processing END

    		final String cmdToExec=cmdlines[0];
    		
    		// Final copies let the worker thread use the command and job name.
    		final String jobname_tmp=jobname;
        	
        	// One-element holder that lets the worker thread hand an IOException back to execute,
        	// which rethrows it after cleanup.
        	final IOException[] execError = new IOException[1];
        	// Worker thread: records the command as a flow variable, starts the process, registers
        	// it and a log-file view, then blocks until the job ends.
        	Thread execThread = new Thread() {
					public void run() 
					{
						try
						{
							Process proc = null;
							ViewData vData = null;
							long startTime=System.currentTimeMillis();
							pushCommandFlowVariable(cmdToExec);
							proc = MAEFileUtils.exec(cmdToExec,null,m_tempDir);
							// The process and the view are added to shared lists on the base
							// model, where other methods such as closeAllViewStreams can reach
							// them.
							m_allProcs.add(proc);
			        		File logFile = new File(m_tempDir,jobname_tmp+".log");
				        	vData = new ViewData(thisObj,logFile,m_viewDest.NODEVIEW,outputIndexValue);
			            	// keep track of all views created (until closeAllViewStreams called)
			                m_views.add(vData);
							// If the node was canceled after the process started, the thread
							// returns without waiting for it.
							if (isCanceled())
								return;
							waitForJob(proc);
							logger.info("Completed time "+getElapsedTime(startTime));
							
						} catch(IOException ioe) {
							ioe.printStackTrace();
							execError[0] = ioe;
						} catch(InterruptedException ie) {
							ie.printStackTrace();
						}
					}
    		};
    	    
    	    // Marks the node as running just before the worker thread starts.
    	    setStatus(Status.RUNNING);
        	execThread.start();
        	
        	// Clears this port's stop flag before its view thread starts.
        	m_stopThread[outputIndexValue] = false;
        	// Second thread: waits for the worker thread and keeps the node views updated from the
        	// temp directory.
        	m_thread[outputIndexValue] = new Thread()
			{
				Thread execThreadLocal = execThread;
				public void run()
				{
					waitForExecThreadAndUpdateViews(execThreadLocal, m_tempDir);
				}
			};
			
    	    m_thread[outputIndexValue].start();

			// now block knime from running ahead until the process is done.
			try {
				// Blocks execute until the process finishes; any Throwable from the join is
				// ignored.
				execThread.join();
			} catch (Throwable e) {
			}
        	// Then waits for the view thread, so the views are updated before the outputs are read
        	// or cleanup starts.
        	if (m_thread[outputIndex]!=null)
	        	m_thread[outputIndex].join();
        	
        	m_thread[outputIndex]=null;
        	
			// Brings the views up to date once more before the cancel and error checks.
			checkAndUpdateViews();
			// If canceled, clean up and abort.
        	if (isCanceled())
        	{
    			MAEFileUtils.clearReaders(allTempReaders);
    			
    			// Close all streams opened for ViewData objects
    			closeAllViewStreams();

    			// Temporary files are deleted only when the delete.temp preference is on. All
    			// files starting with either input stem are removed, which includes the backend's
    			// outputs and the log.
    			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
    				logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"'");
    				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName,"."), m_tempDir);
    				
    				logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName2,".")+"'");
    				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName2,"."), m_tempDir);
    				
    				MAEFileUtils.clearFiles(allTempFiles);
    			}

    			// The base-class hook runs before the "Canceled" exception is thrown.
    			beforeCanceledException();
    			throw new Exception("Canceled");
			}
        	// A launch failure from the worker thread gets the same cleanup and is then rethrown
        	// as the original IOException.
        	if (execError[0]!=null)
        	{
    			MAEFileUtils.clearReaders(allTempReaders);
    			closeAllViewStreams();
    			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
    				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName,"."), m_tempDir);
    				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName2,"."), m_tempDir);
    				MAEFileUtils.clearFiles(allTempFiles);
    			}
    			setStatus(Status.ERROR);
    			throw execError[0];
        	}
        	
        }
        
        // NOW OUTPUTS
		
        BufferedDataTable[] outputBT=new BufferedDataTable[NUM_OUTPORTS];
        // The output spec is rebuilt here instead of reusing configure's, because in table mode it
        // depends on the CSV header.
        boolean[] redoDataTableSpec = new boolean[NUM_OUTPORTS];
        Vector[] dataColumnSpecCreators = new Vector[NUM_OUTPORTS];
        for(int outPort=0;outPort<NUM_OUTPORTS;outPort++)
				dataColumnSpecCreators[outPort]=new Vector<DataColumnSpecCreator>();
	         	
        DataColumnSpecCreator dcsc=null;
        // Table mode reads only the CSV header to name the columns: a String "name" column, then
        // one Double column for each header token after the first.
        if (!m_outputIsMatrix)
        {
        	 String csv_header = null;
        	 try {
        		 BufferedReader csvReader = new BufferedReader(new FileReader(new File(m_tempDir+ MAEFileUtils.separator+ m_fn_columnName.substring(0, m_fn_columnName.lastIndexOf("."))+".csv")));
			 	 try { csv_header = csvReader.readLine(); } finally { csvReader.close(); }
			 	 StringTokenizer csvST = new StringTokenizer(csv_header,",");
			 	 String csvToken = csvST.nextToken();
			 	 dataColumnSpecCreators[0].add(new DataColumnSpecCreator("name", DataType.getType(StringCell.class)));
			 	 while (csvST.hasMoreTokens()) {
			 		csvToken = csvST.nextToken();
			 		// Rejoins quoted names that contain commas. For the header name,"a,b",c: the
			 		// token "a does not end in a quote, nextToken("\"") returns ,b, the joined
			 		// string becomes a,b, and nextToken(",") swallows the closing quote and
			 		// restores comma delimiters. The next token is c.
			 		if (csvToken.startsWith("\"")) {
						if(csvToken.endsWith("\""))
							csvToken = csvToken.substring(1, csvToken.length()-1);
						else
						{
							csvToken = csvToken + csvST.nextToken("\"");
							csvToken = csvToken.substring(1, csvToken.length());
							csvST.nextToken(",");
						}
			 		}
			 		dataColumnSpecCreators[0].add(new DataColumnSpecCreator(csvToken, DataType.getType(DoubleCell.class)));
			 	}
        	 } catch (Exception ex){
         	 	setStatus(Status.ERROR);
         	 	if (m_thread[0]!=null && m_thread[0].isAlive())
         	 		m_thread[0].join();
 				logViews();
         	 	throw new Exception("Output files not found.");
        	 }
       } else
    	   dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CanvasMatrix", DataType.getType(CanvasMatrixCell.class)));
         	
        BufferedDataContainer[] bdc=new BufferedDataContainer[NUM_OUTPORTS];
        DataColumnSpec[][] allColumnSpecs=new DataColumnSpec[NUM_OUTPORTS][];
        // Creates the output containers and column spec arrays from the creator lists.
        MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);
    	
        // BEGIN HANDLE OUTPUTS
        
    	long outputStartTime=System.currentTimeMillis();
    	logger.info("Preparing output");
    	
    	BufferedInputStream matStream=null;
    	int matFileLength=0;
    	
    	// Default place for saved matrices: a Canvas_Matrices folder inside the temp directory.
    	String newDirectory=(new File(m_tempDir,"Canvas_Matrices")).getAbsolutePath();
    	boolean m_inTemp = false;
    	String matrix_file = "";
    	byte[] matrixBytes=null;
    	
    	// Local copy so a large file can force file storage without changing the saved setting.
    	boolean saveToFile = m_saveToFile;
    	
    	if (m_outputIsMatrix)
    	{
        	File matFile = new File(m_tempDir+ MAEFileUtils.separator+ MAEFileUtils.substringUntilLast(m_fn_columnName,".")+".mat");
			// A missing .mat file means the backend failed; the views are logged before the
			// exception so its output can be seen.
			if (!matFile.exists())
        	{
        		setStatus(Status.ERROR);
        		if (m_thread[0]!=null && m_thread[0].isAlive())
        			m_thread[0].join();
    			logViews();
    			throw new Exception("Output file '"+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+".mat'"+" not found");
        	}
			matStream = new BufferedInputStream(new FileInputStream(matFile));
			// Casting the long length to int gives a negative number for lengths from 2^31 up to
			// 2^32-1, and that is the case the next check catches.
			matFileLength=(int) matFile.length();
			
			// A negative length with file storage off switches to file storage, with a warning,
			// instead of building a byte array.
			if (matFileLength<0 && !m_saveToFile)
			{
				logger.warn("Generated binary file exceeds size for memory storage and will be stored as a file.");
				saveToFile = true;
			}
			
			if (saveToFile)
			{	
				// Uses m_newDirectory if it exists. Otherwise it tries to create it with a single
				// mkdir; if that fails, the default folder inside the temp directory is created
				// and used.
				if ((new File(m_newDirectory)).exists())
				{
					newDirectory=m_newDirectory;
				}else
				{
					logger.info("Creating new directory '" +m_newDirectory+ "'");
					boolean success = (new File(m_newDirectory)).mkdir();
					if (!success)
					{
						logger.warn("Could not create new directory '" +m_newDirectory+"', the files will be stored in the default directory '"+newDirectory+"'");
						(new File(newDirectory)).mkdirs();
					}
					else
						newDirectory=m_newDirectory;
				}
				// Removes one trailing separator so the path join below does not double it.
				if(newDirectory.endsWith(System.getProperty("file.separator")))
					newDirectory=newDirectory.substring(0,newDirectory.length()-1);

				matrix_file = newDirectory + System.getProperty("file.separator") + matFile.getName();
				// Copies only when the target directory is not the temp directory itself. If it
				// is, the file stays where it is and m_inTemp stops the final cleanup from
				// deleting it.
				if(!(new File(newDirectory)).getAbsolutePath().equals(m_tempDir.getAbsolutePath()))
				{
					InputStream in = new FileInputStream(matFile);
				    OutputStream out = new FileOutputStream(matrix_file);
				    // Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop.
				    byte[] buf = new byte[1024];
				    int len;
				    while ((len = in.read(buf)) > 0)
				        out.write(buf, 0, len);
				    in.close();
				    out.close();
				    // If the copied file is not found afterwards, the node is marked canceled, the
				    // views are notified and execution aborts.
				    if (!(new File(matrix_file)).exists())
				    {
				    	logger.error("Cannot copy output file to directory '" + newDirectory + "'");
					    this.m_isRunning=false;
					    this.m_status="Canceled";
						this.m_isCanceled=true;
						thisObj.notifyViews(this);
						beforeCanceledException();
						throw new Exception("Canceled");
				    }
				}else m_inTemp=true;
			}
    	}
    	
    	// open reader for input file of output(s)
		BufferedReader[] Readers=new BufferedReader[NUM_OUTPORTS];
		ByteCountingStream[] ByteCounters=new ByteCountingStream[NUM_OUTPORTS];
		
		// In table mode each output gets a byte-counting reader on the CSV file; readers are
		// tracked so cleanup can close them.
		for(int outputIndex=0;outputIndex<NUM_OUTPORTS;outputIndex++)
		{
		    if (m_tableOutput)
		    {
		    	File csvFile = new File(m_tempDir + MAEFileUtils.separator +MAEFileUtils.substringUntilLast(m_fn_columnName,".")+".csv");
		    	if(!csvFile.exists())
		    	{
		    		setStatus(Status.ERROR);
	        		if (m_thread[0]!=null && m_thread[0].isAlive())
	        			m_thread[0].join();
	    			logViews();
	    			throw new Exception("Output file '"+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+".csv'"+" not found");
		    	}
		    	ByteCounters[outputIndex] = new ByteCountingStream(new FileInputStream(csvFile));
		    	Readers[outputIndex] = new BufferedReader(new InputStreamReader(ByteCounters[outputIndex]));
			
		    	allTempReaders.add(Readers[outputIndex]);
			
		    	// skip first line in tmp file (which is a header line)
		    	Readers[outputIndex].readLine();
		    }
		}
		
		String csvLine="";
		boolean continueToNextRow=true;
    	anyOutput=false;
    	boolean readCsvLine=false;
    	
		int rowID=0;
		int colID=0;
		
		RowIterator rowIterator=null;
			
		// Keys already used, so every output row gets a unique "Row" + n key.
		HashSet<String> allRowKeys=new HashSet<String>();
		
		// iterate through each row in the input table
		rowIterator=null;
		// Iterates the first input table alongside the output rows.
		if (inData.length>0)
			rowIterator = inData[0].iterator();
		
		while(continueToNextRow) {
			// PREPARE THE ROW OF DATA FOR THE FIRST INPUT
		     
   			for(int outputIndex=0;outputIndex<NUM_OUTPORTS;outputIndex++)
    		{
   				hasErrorsForLine[outputIndex]=false;
    		}
   			
			keyDataRow=null;
			if (rowIterator!=null && rowIterator.hasNext())
				keyDataRow = rowIterator.next();

	    	rk=null;
    		// The key starts at Row + rowID and moves up past any key already taken. rowID also
    		// grows after each added row, so the rows become Row0, Row1, and so on.
    		rk = new RowKey("Row" + rowID);
    		while (allRowKeys.contains(rk.toString()))
    		{
    			rowID++;
    			rk = new RowKey("Row" + rowID);
    		}
    		allRowKeys.add(rk.toString());
    		for(int outputIndex=0;outputIndex<NUM_OUTPORTS;outputIndex++)
    		{
        		allDataCells = new Vector();
        		if (m_outputIsMatrix)
        		{
	        		// In-memory matrix mode reads the whole .mat stream into a byte array the size
	        		// of the file, adding each available chunk at the current offset.
	        		if (!saveToFile)
	        		{	        			
	        			int lengthOfData=0;
        				int available=0;
        				
	        			// If the stream has nothing to read, the flag is cleared and no row is
	        			// added; with no row at all, the later anyOutput check fails the node.
	        			if (matStream.available()>0)
	        			{
	        				matrixBytes=new byte[matFileLength];
	        				while((available=matStream.available())>0)
            				{
            					matStream.read(matrixBytes, lengthOfData, available);
            					lengthOfData += available;
                			}
	        				logger.info("lengthOfData_"+outputIndex+"_1="+lengthOfData+" fileLength_"+outputIndex+"_1="+matFileLength);
	        			}
	        			else
	        				continueToNextRow=false;
	        		}
	        		// The cell holds either the raw matrix bytes or the path of the saved file.
	        		if (!saveToFile)
	        			allDataCells.add(new CanvasMatrixCell( matrixBytes ));
	        		else
	        			allDataCells.add(new CanvasMatrixCell( matrix_file ));
        		}
        		if (m_tableOutput)
        		{
			
				// A null line (end of file) or a read exception sets readCsvLine to false, which
				// tells the row filler that input has run out.
				readCsvLine=true;
				csvLine="";
				try {
					csvLine = Readers[outputIndex].readLine();
				}
				catch(Exception ex)
				{
					readCsvLine=false;
				}
				if (csvLine==null)
					readCsvLine=false;

				// The continue flag goes into a one-element array so fillOneCSVRowFromString can
				// change it; the new value is copied back after the call.
				boolean[] continueToNextRowARR = new boolean[1];
				continueToNextRowARR[0] = continueToNextRow;

				boolean[] viewShouldLogOnError = new boolean[0];

				// Parses csvLine into cells that fit the column specs, may set the per-line error
				// flag, and returns the updated anyOutput value.
				anyOutput = MAEFileUtils.fillOneCSVRowFromString(readCsvLine, csvLine, false, Readers[outputIndex],
						true, allDataCells, dataColumnSpecCreators[outputIndex].size(), ",", allColumnSpecs[outputIndex],
						hasErrorsForLine, outputIndex, continueToNextRowARR, anyOutput, m_thread, logger, viewShouldLogOnError, null);
				
				continueToNextRow = continueToNextRowARR[0];
        		}
			}
			
			// check for cancel, and if canceled, begin cleaning everything up.
        	boolean isCan=false;
        	
    		// Cancellation is checked once per output row; on cancel, readers, view streams and
    		// the matrix stream are closed and temporary files may be deleted before throwing.
    		try{ exec.checkCanceled(); }
        	catch(CanceledExecutionException cee) { isCan=true; }
        	
        	if(isCan)
    		{
        		setStatus(Status.CANCELLED);
        		MAEFileUtils.clearReaders(allTempReaders);
        		closeAllViewStreams();
        		if (matStream!=null)
        			matStream.close();
        		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
        			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName,"."), m_tempDir);
        			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName2,"."), m_tempDir);
        			MAEFileUtils.clearFiles(allTempFiles);
        		}
    			beforeCanceledException();
    			throw new Exception("Canceled");
    		}
    		
    		// finish handling of cancel
			
    		if (continueToNextRow)
    		{
		    	anyOutput=true;
		    	dc = new DataCell[allDataCells.size()];
				
				int q=0;
				Enumeration en = allDataCells.elements();
				while(en.hasMoreElements())
				{
					dc[q]=(DataCell) en.nextElement();
					q++;
				}
				
				row = new DefaultRow(rk, dc);
				bdc[0].addRowToTable (row);
				rowID++;
				
				if (hasErrorsForLine[0])
					hasErrors[0]=true;
				
				if (hasAllErrors[0] && !hasErrorsForLine[0])
					hasAllErrors[0]=false;
    		}
    		
	    	// Matrix mode always stops after one pass, so the output holds exactly one row with
	    	// one matrix cell.
	    	if(m_outputIsMatrix)
	    		continueToNextRow=false;	
		}

		if (matStream!=null)
			matStream.close();

		// No rows at all is treated as missing output: the scripts variable is checked, the views
		// are logged and the node fails.
		if (!anyOutput)
		{
    	    JobHostManager.checkScriptsVariable(logger);
			setStatus(Status.ERROR);
    		if (m_thread[0]!=null && m_thread[0].isAlive())
    			m_thread[0].join();
			logViews();
			throw new Exception("Output files not found.");
		}
        
        // FINISHED HANDLING OUTPUTS
        
        logger.info("Finished preparing output: time "+(System.currentTimeMillis()-outputStartTime)/1000.0+" seconds");
		
		// Clears the flow variables this node set under its prefix.
		resetFlowVariables("GeneratePWMatrix2");
		
		// populate all output data tables
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
		
		// clear readers
		MAEFileUtils.clearReaders(allTempReaders);
		// Close all streams opened for ViewData objects
		closeAllViewStreams();
		
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName,".")+"'");
			// When the saved matrix stayed in the temp directory, files with the first stem are
			// deleted except .mat files, because the output cell refers to that path; matching
			// directories are removed recursively and names are compared case-insensitively.
			if (m_inTemp)
			{
				File dir = m_tempDir;
				String[] fileNameList = dir.list();
				String startWith=MAEFileUtils.substringUntilLast(m_fn_columnName,".");
				for(int fileIndex=0;fileIndex<fileNameList.length;fileIndex++) {
					if(!(fileNameList[fileIndex].toLowerCase().startsWith(startWith.toLowerCase()))) {
						continue;
					}
					File tmpF = new File(dir.toString()+MAEFileUtils.separator+fileNameList[fileIndex]);
					if(tmpF.isDirectory())
					{
						logger.debug("deleting temporary directory '"+dir.toString()+MAEFileUtils.separator+fileNameList[fileIndex]+"'");
						SchrodFileUtils.deleteDirectory(tmpF,true);
					}
					else
					{
						// keep the matrix file that is referenced by the output cell
						if(!tmpF.getName().endsWith(".mat")){
							logger.debug("deleting temporary file '"+dir.toString()+MAEFileUtils.separator+fileNameList[fileIndex]+"'");
							tmpF.delete();
						}
					}
				}
			}
			else
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName,"."), m_tempDir);
			
			logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName2,".")+"'");
			// Port 1's temporary files are always deleted by prefix when delete.temp is on.
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName2,"."), m_tempDir);
			
			// clear temporary files
			MAEFileUtils.clearFiles(allTempFiles);
		}
		// Marks the node finished, sets full progress and drops the stored execution context
		// before returning.
		setStatus(Status.FINISHED);
		exec.setProgress(1.0,"Finished");
		m_exec=null;
        return outputBT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	// The column and host keys use literal strings rather than CFG_ constants; loading and
    	// validation read the same literals.
    	settings.addString("column_name",m_columnName);
    	settings.addString(CFG_COLUMN_NAME_2,m_columnName2);
    	settings.addBoolean(CFG_TABLE_OUTPUT,m_tableOutput);
    	settings.addString(CFG_METRIC_TYPE,m_metricType);
    	settings.addString(CFG_BLOCK_SIZE,m_blockSize);
    	settings.addBoolean(CFG_FORCE_BINARY,m_forceBinary);
    	settings.addString(CFG_TVERSKY_ALPHA,m_tverskyAlpha);
    	settings.addString(CFG_TVERSKY_BETA,m_tverskyBeta);
    	settings.addBoolean(CFG_FLATTEN,m_flatten);
    	settings.addString(CFG_GAUSSIAN_PARAMETER,m_gaussianParameter);
    	settings.addBoolean(CFG_SAVE_TO_FILE,m_saveToFile);
    	settings.addString(CFG_NEW_DIRECTORY, m_newDirectory);
    	settings.addString("hostname",m_hostname);
        // Stores the plugin bundle version so that loading can log when a node was saved with a
        // different version.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// A missing version key leaves an empty string, which is logged as a node from an older
    	// release.
    	String loadedVersionString = "";
    	try
    	{
    		loadedVersionString = settings.getString("draralin_plugin_version");
    	}catch(Exception e)
    	{
    		
    	}

    	try
    	{
    		String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
    		if (loadedVersionString == null || loadedVersionString.toString().trim().length()==0 ) {
            	logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
    		} else if (!currentVersionString.equals(loadedVersionString)) {
            	logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
    		}
    	}catch(Exception e){}
    	
    	
    	// Each optional key is read inside its own try/catch, so a missing key keeps the field's
    	// current value.
    	try {
    		m_columnName=settings.getString("column_name");
    	}catch(Exception e){}
        
    	try {
    		m_columnName2=settings.getString(CFG_COLUMN_NAME_2);
    	}catch(Exception e){}

    	try {
    		m_tableOutput=settings.getBoolean(CFG_TABLE_OUTPUT);
    	}catch(Exception e){}
    	
    	// metric_type is the only required key: it is not wrapped, so a missing value aborts
    	// loading with InvalidSettingsException.
    	m_metricType=settings.getString(CFG_METRIC_TYPE);
    	
    	try {
    		m_blockSize=settings.getString(CFG_BLOCK_SIZE);
    	}catch(InvalidSettingsException e){}
	    
    	try {
    		m_forceBinary=settings.getBoolean(CFG_FORCE_BINARY);
    	}catch(InvalidSettingsException e){}
	    
    	try {
    		m_tverskyAlpha=settings.getString(CFG_TVERSKY_ALPHA);
    	}catch(InvalidSettingsException e){}
	    
    	try {
    		m_tverskyBeta=settings.getString(CFG_TVERSKY_BETA);
    	}catch(InvalidSettingsException e){}
	    
    	try {
    		m_flatten=settings.getBoolean(CFG_FLATTEN);
    	}catch(InvalidSettingsException e){}
	    
    	try {
    		m_gaussianParameter=settings.getString(CFG_GAUSSIAN_PARAMETER);
    	}catch(InvalidSettingsException e){}
    	
    	try {
    		m_saveToFile=settings.getBoolean(CFG_SAVE_TO_FILE);
    	}catch(InvalidSettingsException e){}
    	
    	try {
    			m_newDirectory = settings.getString(CFG_NEW_DIRECTORY);
    	}catch(InvalidSettingsException e){}
    	
    	// Host errors only log a warning; a loaded value is normalised the same way configure does
    	// it.
    	try{
        	m_hostname=settings.getString("hostname");
        	m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
        }catch(Exception hex){
        	logger.warn(hex.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	
    	// Validation mirrors loading but throws the values away, so, apart from the version log,
    	// only a missing metric_type can fail it.
    	String loadedVersionString = "";
    	try
    	{
    		loadedVersionString = settings.getString("draralin_plugin_version");
    	}catch(Exception e)
    	{
    		
    	}

    	try
    	{
    		String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
    		if (loadedVersionString == null || loadedVersionString.toString().trim().length()==0 ) {
            	logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
    		} else if (!currentVersionString.equals(loadedVersionString)) {
            	logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
    		}
    	}catch(Exception e){}
    	
    	
    	try {
    		settings.getString("column_name");
    	}catch(Exception e){}
        
    	try {
    		settings.getString(CFG_COLUMN_NAME_2);
    	}catch(Exception e){}

    	try {
    		settings.getBoolean(CFG_TABLE_OUTPUT);
    	}catch(Exception e){}
    	
    	// Like loading, only this required key can make validation fail.
    	settings.getString(CFG_METRIC_TYPE);
    	
    	try {
    		settings.getString(CFG_BLOCK_SIZE);
    	}catch(InvalidSettingsException e){}
	    
    	try {
    		settings.getBoolean(CFG_FORCE_BINARY);
    	}catch(InvalidSettingsException e){}
	    
    	try {
    		settings.getString(CFG_TVERSKY_ALPHA);
    	}catch(InvalidSettingsException e){}
	    
    	try {
    		settings.getString(CFG_TVERSKY_BETA);
    	}catch(InvalidSettingsException e){}
	    
    	try {
    		settings.getBoolean(CFG_FLATTEN);
    	}catch(InvalidSettingsException e){}
	    
    	try {
    		settings.getString(CFG_GAUSSIAN_PARAMETER);
    	}catch(InvalidSettingsException e){}
    	
    	try {
    		settings.getBoolean(CFG_SAVE_TO_FILE);
    	}catch(InvalidSettingsException e){}
    	
    	try {
    			settings.getString(CFG_NEW_DIRECTORY);
    	}catch(InvalidSettingsException e){}
    }
}
