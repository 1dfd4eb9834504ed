/*
 * Aligns the structures in the mobile input table onto a reference structure by running an
 * external structalign program, and returns the rotated structures as a table. configure reads
 * both input column types, chooses between a single batch run and one run per row, and builds the
 * output spec. execute relies on the fields configure set. It writes the inputs to temporary files
 * and runs each command line in turn on a worker thread while a second thread updates the views.
 * It then reads back the "rot-" files into the output column. The settings methods save and
 * restore the column choices, output options and alignment options under fixed keys.
 */
package com.draralin.knime.node.proteinstructalign;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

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
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

public class ProteinStructAlignNodeModel extends SchroNodeModel
{
    /**
     * Points at the node model so that the anonymous thread in execute can pass it to ViewData,
     * where a bare this would mean the thread.
     */
    ProteinStructAlignNodeModel thisObj = null;
    static String nodeName = "ProteinStructAlign";
    
	/* --------------------------- Models ----------------------------*/
	static String[] m_allowedInputTypes = new String[]{"Maestro", "Pdb"};
	/**
	 * Column types that validateSpecs accepts for both input ports, in configure.
	 */
	static String[] m_allowedOutputTypes = new String[]{"Maestro", "Pdb"};

	// columns in tables
	static String CFG_COLUMN_NAME_1 = "column_name_1";
	/**
	 * Set from settings and replaced by validateSpecs in configure; it names the reference column
	 * read in execute.
	 */
	String m_columnName1 = "";
	/**
	 * Index of m_columnName1 in the reference table; configure falls back to 0 when the name is
	 * not found.
	 */
	int m_columnIndex1 = 0;

	static String CFG_COLUMN_NAME_2 = "column_name_2";
	String m_columnName2 = "";
	int m_columnIndex2 = 0;
		
	/**
	 * Passed to NodeUtils as the single output-structure mode, both in configure and in execute.
	 */
	String m_outputColumnStruct = "Output replaces Input";			
  	/**
  	 * configure overwrites this with the mobile column's type string, so a loaded value only lasts
  	 * until the next configure.
  	 */
  	String m_outputType = "Maestro";
	boolean m_useOutputColumnName = false;
	/**
	 * When empty, configure and execute fill in the output type's default column name, so the
	 * field keeps that name from then on.
	 */
	String m_outputColumnName = "";

	static final String CFG_ASL = "asl";
	/**
	 * Atom selection for the reference. Loading trims it; execute passes it with -asl only when it
	 * is non-empty.
	 */
	String m_asl = "";

	static final String CFG_MOBILE_ASL = "mobile_asl";
	/**
	 * Atom selection for the mobile structure. When it is empty, execute falls back to m_asl.
	 */
	String m_mobileAsl = "";

	static final String CFG_FORCE_ALIGNMENT = "force_alignment";
	boolean m_forceAlignment = false;

	/**
	 * Cell types of the two selected input columns, captured in configure; execute uses them to
	 * find the file extension and write format.
	 */
	DataType m_inDataType1 = null;
	DataType m_inDataType2 = null;
	/**
	 * True when the mobile column holds PDB cells. Then each mobile row is aligned in its own
	 * backend run and the output has no score or RMSD properties.
	 */
	boolean m_forEachRow = false;
	/* --------------------------  --------------------------- */
						
    //Input and output ports
	static final int m_numInports = 2;
    static final int m_numOutports = 1;
  
    /** port numbers */
    static final int REF_PORT = 0;
    /**
     * Port 0 carries the reference structure and port 1 the structures to be moved; the output
     * rows follow port 1.
     */
    static final int MOBILE_PORT = 1;
  
    static final String REF_SUFFIX = "_ref";
    static final String MOB_SUFFIX = "_mob";

    /**
     * Added in front of a mobile file's name to give the name of the rotated result that the
     * output reading expects.
     */
    static final String ROT_PREFIX = "rot-";
    
    /**
     * Prefix for flow variables that may be substituted into the command line, and for those
     * cleared again after a run.
     */
    static final String FLOWVAR_PREFIX = "PSA";
    static final String JOBNAME_PREFIX = "protstrcutalign_";

    static final String backend = MAEFileUtils.DRARALIN_UTILITIES+"structalign";
    
    static final String ASL_OPTION = "-asl";
    static final String MOBILE_ASL_OPTION = "-asl_mobile";
    static final String FORCE_OPTION = "-force";
    
    /**
     * Properties attached to the output column in batch (non-PDB) mode only.
     */
    static final String[] PSA_PROPS = {"r_psp_StructAlign_Score",
    		                           "r_psp_StructAlign_RMSD"};


    // thread variables
    Thread m_thread[] = new Thread[1]; 
	
    /**
     * Two inputs and one output. The single-element thread array lets prepareOutput see and use
     * the view-update thread.
     */
    protected ProteinStructAlignNodeModel(int numViews)
    {
        super(m_numInports, m_numOutports, numViews);
        m_thread[0] = null;
        thisObj = this;
        logger = NodeLogger.getLogger(ProteinStructAlignNodeModel.class);
    }

    /** 
     * {@inheritDoc}
 	 * @throws Exception 
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception
    {
        // execute needs the type, index and mode fields set by configure, and the licence and
        // install checks run before any temp file is written.
        checkDraralin();
  		checkLicense();
          
		File tmpDirFile = getTempDir();
  		clearAllViews();
        // Clears job and view state left from an earlier run, because the same model object is
        // reused.
        allJobIdsToWaitFor.removeAllElements();
        
        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();

  		m_exec = exec;  		
  		
        String jobname = getJobName(this.JOBNAME_PREFIX);

  		///////////////////////////
  		Map<String, FlowVariable> flowVariableMap = this.getAvailableFlowVariables();
  		///////////////////////////

  		// prepare translators
        TypeObject inTypeObj1 = TypeObject.get(m_inDataType1);
		String inExt1 = inTypeObj1.getExt();
		TypeObject inTypeObj2 = TypeObject.get(m_inDataType2);
		String inExt2 = inTypeObj2.getExt();

		// one output file name per command line
  		String[][] outputFileNames = null;
		String[][][] outputFileNamesARR  = null;
  		int outport = 0;
  		int outRow = 0;
   		
		// Number of mobile rows, which sizes the per-row output name array. A table with more than
		// Integer.MAX_VALUE rows would not fit the int cast.
		int rowCount = (int)inData[MOBILE_PORT].size();
		int numColumns = 1;
		// Per-row mode needs one output file name per mobile row, indexed [outport][row][column].
		// Batch mode needs a single name for the one combined file.
		if (m_forEachRow){
		    outputFileNamesARR = new String[1][][];
		    outputFileNamesARR[outport] = new String[rowCount][];
		    for (int row=0; row < rowCount; row++) {
		    	outputFileNamesARR[outport][row] = new String[numColumns];
		    }
		} else {
		    outputFileNames = new String[1][numColumns];
		}

  		// With m_asl = "protein" and no mobile ASL, both options become -asl 'protein' and
  		// -asl_mobile 'protein'. When both are empty, neither option is added.
  		String aslOption = (m_asl.isEmpty() ? "": String.format("%s '%s'", ASL_OPTION, m_asl));

  		String mobileAsl = m_mobileAsl;
  		if (mobileAsl.isEmpty() && !m_asl.isEmpty()) {
  			mobileAsl = m_asl;
  		}
  		String mobileAslOption = (mobileAsl.isEmpty() ? "": String.format("%s '%s'", MOBILE_ASL_OPTION, mobileAsl));
  		
  		String forceOption = (m_forceAlignment ? FORCE_OPTION: "");
  		
  		// prepare command lines
  		String baseCommand = String.format("%s %s %s %s",  backend, aslOption, mobileAslOption, forceOption);

  		// reference
		File refFile = new File(tmpDirFile, jobname+REF_SUFFIX+inExt1);  
		allTempFiles.add(refFile);

		// The whole reference column is written to one file, shared by every command line in
		// either mode.
		MAEFileUtils.writeTypeToFileFromColumn(refFile, inData[REF_PORT], m_columnIndex1, inTypeObj1.getTypeEnum(), null, false, m_exec, null, m_columnName1);

		ArrayList<String> cmdlines = new ArrayList<String>();
		if (m_forEachRow) {
			int rowNum = 1;
			// The -1 and running rowNum are passed to writeInputFileForCell for each cell, with
			// rowNum counting from 1.
			int moleculeNameIndex = -1;
			RowIterator ri = inData[MOBILE_PORT].iterator();
			while (ri.hasNext()){	
				DataRow dr = ri.next();
				DataCell cell = dr.getCell(m_columnIndex2);

		  		// Per-row job names look like jobname_3 for the third row. That keeps every mobile
		  		// file and its "rot-" output separate within one temp directory.
		  		String newJobName = jobname+"_"+rowNum;
		  		// mobile
				File mobileFile = new File(tmpDirFile, newJobName+MOB_SUFFIX+inExt2);  
				allTempFiles.add(mobileFile);

				MAEFileUtils.writeInputFileForCell(mobileFile, inTypeObj2.getTypeEnum(), cell, moleculeNameIndex, rowNum, dr);
				
				// rotated mobile      			
				File rotatedFile = new File(tmpDirFile, ROT_PREFIX+mobileFile.getName());
				allTempFiles.add(rotatedFile);

				// rowNum starts at 1, so row n of the table stores its rotated file name at index
				// n-1.
				outputFileNamesARR[outport][rowNum-1][outRow] = rotatedFile.getName();

				// prepare command line
				String command = String.format("%s %s %s", baseCommand, refFile.getName(), mobileFile.getName()); 
				cmdlines.add(command);	

				rowNum++;
			}
		} else {
			// mobile
			File mobileFile = new File(tmpDirFile, jobname+MOB_SUFFIX+inExt2);  
			allTempFiles.add(mobileFile);

			// Batch mode writes every mobile structure into one file, so the backend runs once and
			// gives one rotated file.
			MAEFileUtils.writeTypeToFileFromColumn(mobileFile, inData[MOBILE_PORT], m_columnIndex2, inTypeObj2.getTypeEnum(), null, false, m_exec, null, m_columnName2);
			
			// rotated mobile      			
			File outputFile = new File(tmpDirFile, ROT_PREFIX+mobileFile.getName());
			allTempFiles.add(outputFile);
			outputFileNames[outport][outRow]  = outputFile.getName();

			// prepare command line
			String command = String.format("%s %s %s", baseCommand, refFile.getName(), mobileFile.getName()); 
			cmdlines.add(command);
		}

		// Single-element arrays let the thread and prepareOutput report back to this method, since
		// lambdas and inner classes cannot assign local variables.
		boolean[] hasErrorsForLine = new boolean[1];
		hasErrorsForLine[0]  = false;
		final Exception[] execError = new Exception[1];
		
		final Thread execThread = new Thread()
  		{
  			@Override
  			public void run()
  			{
  				try
  				{
  					Process proc = null;
  					ViewData vData = null;

  					// Commands run one after another. Each process is registered with the views
  					// and the process list before waitFor, so its output can be shown and it can
  					// be stopped while running.
  					for (String command: cmdlines) {
  	  					// deal with flowvariables
  	  					boolean optionsFromCol[] = new boolean[1];
  	  	  				// Replaces flow-variable references carrying the PSA prefix in the command
  	  	  				// just before it runs.
  	  	  				command = NodeUtils.parseCmdForFlowVariables(flowVariableMap, 
  																	null,
  																	null,
  																	-1,
  																	tmpDirFile, 
  																	"", 
  																	optionsFromCol,
  																	command.trim(), 
  																	FLOWVAR_PREFIX, 
  																	logger, 
  																	nodeName,
  																	true,
  																	" ");
	  					proc = MAEFileUtils.exec(command, null, tmpDirFile);
						vData =new ViewData(thisObj, 
										m_viewSource.STDOUTERR,
										m_viewDest.NODEVIEW, 
										proc, 
										0);
				        m_views.add(vData);
				        m_allProcs.add(proc);
	  					proc.waitFor();
	  					
	  					// Cancellation is checked only after a process ends, so no further row
	  					// runs once the node is cancelled.
	  					if(m_isCanceled) break;
	  				
  					}

  					// Exceptions are stored rather than thrown because they would otherwise be
  					// lost on this thread. execute rethrows them after join.
  					return;
  				} catch (java.lang.InterruptedException ie) {
  					ie.printStackTrace();
  					logger.warn(ie.getMessage());
  					execError[0] = ie;
  				} catch (java.io.IOException ioex) {
  					ioex.printStackTrace();
  					logger.warn(ioex.getMessage());
  					execError[0] = ioex;
  				}
  				
  			}
  		};
  		
  		setStatus(SchroNodeModel.Status.RUNNING);
  		execThread.start();
		  		
		// Reset before the view thread starts so that it does not see a stop request left from a
		// previous run.
		m_stopThread[0] = false;

  		m_thread[0] = new Thread() {
  			public void run() {
  				waitForExecThreadAndUpdateViews(execThread, tmpDirFile);
  			}
  		};
  		m_thread[0].start();
  		
		try
		{
			// Waits for all backend processes. Anything thrown while waiting is ignored, and the
			// checks below decide the outcome.
			execThread.join();
		}
		catch (Throwable e) { /*nop*/ }

		// The view thread ends on its own once the exec thread has finished; it is cleared
		// afterwards so that a later run starts fresh.
		if (m_thread[0] != null) m_thread[0].join();
  		m_thread[0] = null;

  		// once more only for finished jobs
  		checkAndUpdateViews();
  		
  		// Cancellation is checked before errors, so a cancelled run reports "Canceled" even if a
  		// process also failed.
  		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
	    	if (DraralinUIPlugin.deleteTempFiles()) {
	    		MAEFileUtils.clearFiles(allTempFiles);
	    	}
 			beforeCanceledException();
			throw new Exception("Canceled");	
  		}

  		// Rethrows the InterruptedException or IOException caught on the exec thread, after
  		// removing temp files when the preference allows.
  		if (execError[0] != null) {
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
	    	if (DraralinUIPlugin.deleteTempFiles()) {
	    		MAEFileUtils.clearFiles(allTempFiles);
	    	}
			setStatus(SchroNodeModel.Status.ERROR);
			throw execError[0];
  		}

  		@SuppressWarnings("unchecked")
		Vector<NodeUtils.Column>[] output_columns = new Vector[1];
  		Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();

		// Builds the same output column as configure, so the execute-time spec matches the one
		// announced at configure time.
		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}
		String[] props = (m_forEachRow? null: PSA_PROPS);
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType, props);
		// Tells NodeUtils which mobile input column the structure output relates to, for use under
		// the "replaces input" mode.
		col.replace_input_col = m_columnIndex2;

		column_Vect.add(col);   
		output_columns[0] = column_Vect;
   				
		String[] outColStruct = new String[]{m_outputColumnStruct};
    		
		//There should only be one output as there is one structure
		boolean[] redoDataTableSpec = new boolean[1];
		BufferedDataTable[] outputBT = new BufferedDataTable[1];
  		@SuppressWarnings("unchecked")
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
		for(int i=0; i<1; i++)
		{
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}

		// Builds the output spec from the mobile table. redoDataTableSpec[0] is set if the spec
		// must be rebuilt once the output files are read.
		NodeUtils.createDataTableSpec(inData[MOBILE_PORT], outport, output_columns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);

    	BufferedDataContainer[] bdc = new BufferedDataContainer[1];
    	
    	DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
    		 
		String[] viewText = new String[]{""};
 		boolean[] viewShouldLogOnError = new boolean[1];
  		logger.info("Preparing output");

  		try{	
  			int outSlot = 0;
  	  		boolean groupOutput = false;
  	 		// Reads the "rot-" files named in outputFileNames (batch) or outputFileNamesARR (per
  	 		// row) from tmpDirFile and fills bdc row by row. The choice follows m_forEachRow.
  	 		NodeUtils.prepareOutput(inData, 
  	 								m_numOutports, 
  									allColumnSpecs, 
  									dataColumnSpecCreators,
  									redoDataTableSpec, 
  									m_forEachRow, 
  									outSlot, 
  									output_columns, 
  									outColStruct,
  									outputFileNames, 
  									outputFileNamesARR, 
  									tmpDirFile,
  									allTempReaders, 
  									allTempFiles, 
  									m_thread,
  									exec, 
  									null, 
  									groupOutput, 
  									nodeName, 
  									logger,
  									viewShouldLogOnError, 
  									viewText,
  									hasErrorsForLine, 
  									bdc);
  		} catch (java.lang.OutOfMemoryError omex) {
			logger.error("OutOfMemoryError: Message='"+omex.getMessage()+"'");
			setStatus(SchroNodeModel.Status.ERROR);
			logViews();
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
	    	if (DraralinUIPlugin.deleteTempFiles()) {
	    		MAEFileUtils.clearFiles(allTempFiles);
	    	}
			beforeCanceledException();
			throw omex;
		} catch (CanceledExecutionException ceex) {
			logger.error("CanceledExecutionException: Message='"+ceex.getMessage()+"'");
			setStatus(SchroNodeModel.Status.CANCELLED);
			logViews();
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
	    	if (DraralinUIPlugin.deleteTempFiles()) {
	    		MAEFileUtils.clearFiles(allTempFiles);
	    	}
			beforeCanceledException();
			throw new Exception("Canceled");
		} catch (Exception ex) {
			logger.error("Exception: Message='"+ex.getMessage()+"'");
			setStatus(SchroNodeModel.Status.ERROR);
			logViews();
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
	    	if (DraralinUIPlugin.deleteTempFiles()) {
	    		MAEFileUtils.clearFiles(allTempFiles);
	    	}
			beforeCanceledException();
			throw ex;
		}

		// Old PSA-prefixed flow variables are cleared before the backend path is published for
		// downstream nodes.
		resetFlowVariables(FLOWVAR_PREFIX);

		pushFlowVariableString("backend", backend);
				
		// Turns the filled containers into the returned table, rebuilding the spec if
		// prepareOutput asked for it.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
		MAEFileUtils.clearReaders(allTempReaders);
		closeAllViewStreams();
	    	
    	if (DraralinUIPlugin.deleteTempFiles()) {
    		MAEFileUtils.clearFiles(allTempFiles);
    	}

		exec.setProgress(1.0,"Finished");
		setStatus(SchroNodeModel.Status.FINISHED);
		notifyViews(this);	
        m_exec = null; 

		return outputBT;
    }
    
    /** 
     * {@inheritDoc} 
     */
    @Override
    protected void reset()
    {
    }
    
    /** 
     * {@inheritDoc} 
     */
    @Override
    protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
            throws InvalidSettingsException
    {
        // validateSpecs returns the column to use; the name may change from the saved one. A
        // missing name gives index 0, but the type is still looked up by name.
        m_columnName1 = validateSpecs(inSpecs[REF_PORT], m_columnName1, m_allowedInputTypes);
        m_columnIndex1 = inSpecs[REF_PORT].findColumnIndex(m_columnName1);

		if (m_columnIndex1 <0)
			m_columnIndex1 = 0;

		m_inDataType1 = inSpecs[REF_PORT].getColumnSpec(m_columnName1).getType();  

        m_columnName2 = validateSpecs(inSpecs[MOBILE_PORT], m_columnName2, m_allowedInputTypes);
        m_columnIndex2 = inSpecs[MOBILE_PORT].findColumnIndex(m_columnName2);

		if (m_columnIndex2 <0)
			m_columnIndex2 = 0;

		m_inDataType2 = inSpecs[MOBILE_PORT].getColumnSpec(m_columnName2).getType();

		TypeObject typeObj2 = TypeObject.get(m_inDataType2);
		// PDB mobile input switches execute into per-row mode; any other accepted type runs as one
		// batch.
		m_forEachRow = typeObj2.getTypeEnum().equals(NodeUtils.TypeEnum.PDB);	
  		
		m_outputType = typeObj2.getTypeStr();

		int outport = 0;
		@SuppressWarnings("unchecked")
		Vector<NodeUtils.Column>[] output_columns = new Vector[1];
		Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();

		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}
		// Any change to these column rules must also be made in execute, or the runtime table will
		// not match this spec.
		String[] props = (m_forEachRow? null: PSA_PROPS);
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType, props);
		col.replace_input_col = m_columnIndex2;

		column_Vect.add(col);   

		output_columns[outport] = column_Vect;

		String[] outColStruct = new String[]{m_outputColumnStruct};
		
		boolean[] redoDataTableSpec = new boolean[1];
		@SuppressWarnings("unchecked")
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
		for(int i=0; i<1; i++)
		{
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		
		NodeUtils.createDataTableSpec(inSpecs[MOBILE_PORT], outport, output_columns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);

		DataTableSpec[] dts = new DataTableSpec[1];


		// Turns each creator into a column spec, in creator order, to form the single output table
		// spec.
		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport].size()];

		DataColumnSpecCreator dcsc = null;
				
		int j=0;
		for(Enumeration<DataColumnSpecCreator> en = dataColumnSpecCreators[outport].elements(); en.hasMoreElements();  )
		{
			dcsc = en.nextElement();
			allDataColumnSpecsForTable[j] = dcsc.createSpec();
			j++;
		}
		
		dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);

		return dts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
    {
		// Each key written here is read back in loadValidatedSettingsFrom, except the plugin
		// version, which goes to printPluginVersion.
		settings.addString(CFG_COLUMN_NAME_1, m_columnName1);
		settings.addString(CFG_COLUMN_NAME_2, m_columnName2);
		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);
		settings.addString(CFG_ASL, m_asl);
		settings.addString(CFG_MOBILE_ASL, m_mobileAsl);
		settings.addBoolean(CFG_FORCE_ALIGNMENT, m_forceAlignment);
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion); 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException
    {		
    	// Each setting is loaded on its own, and a missing key keeps the current field value. This
    	// lets settings saved without newer keys such as the ASL options still load.
    	printPluginVersion(settings);
    
		// try to load column names if they are available
		try {
			m_columnName1  = settings.getString(CFG_COLUMN_NAME_1);
		} catch (Exception e) {}

		// try to load column names if they are available
		try {
			m_columnName2  = settings.getString(CFG_COLUMN_NAME_2);
		} catch (Exception e) {}
  						
		try {
			// Only InvalidSettingsException is caught here, unlike the other keys, which catch any
			// Exception.
			m_outputColumnStruct = settings.getString("output_column_struct");
		} catch (InvalidSettingsException e) {}
		
		try {
			m_outputType = settings.getString("output_type");
		} catch (Exception e) {}
		
		try {
			m_useOutputColumnName = settings.getBoolean("use_output_column_name");
		} catch (Exception e) {}
		
		try {
			m_outputColumnName  = settings.getString("output_column_name");
		} catch (Exception e) {}

    	try {
			// ASL strings are trimmed, so a value made only of spaces counts as empty and drops
			// the option from the command line.
			m_asl = settings.getString(CFG_ASL).trim();
		} catch (Exception e) {}

    	try {
			m_mobileAsl = settings.getString(CFG_MOBILE_ASL).trim();
		} catch (Exception e) {}

    	try {
			m_forceAlignment = settings.getBoolean(CFG_FORCE_ALIGNMENT);
		} catch (Exception e) {}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException
    {      
    }
}
