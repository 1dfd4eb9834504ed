package com.draralin.knime.node.mae2mol2;

import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.StructureConverter;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * This is the model implementation of MAE2Mol2.
 */
public class MAE2Mol2NodeModel extends SchroNodeModel  {

	/**
	 * The anonymous threads below need this, because inside them "this" is the Thread and not the
	 * model.
	 */
	MAE2Mol2NodeModel thisObj = null;
	
	static String nodeName="MAE2Mol2";
    //Set these 2 so could have dialog for super class
    static String[] m_allowedInputTypes = {"Maestro"};
    /**
     * Static so the dialog can read these lists without having a model instance.
     */
    static String[] m_allowedOutputTypes = {"Mol2"};

	static final int m_numInports = 1;  
    static final int m_numOutports = 1;
    
    static final int inPort = 0;
	static final int outPort = 0;
    
    //Dialog params
    String m_columnName = "";
    int m_columnIndex = 0;
    /**
     * Must be one of "Input plus Output", "Output replaces Input" or "Output only". saveSettingsTo
     * and loadValidatedSettingsFrom test these exact strings.
     */
    String m_outputColumnStruct = "Output replaces Input";
    String m_outputType = "Mol2";
    boolean m_useOutputColumnName = false;
    String m_outputColumnName = "";
        
    
    //
    //Constants
    //
    
    //Backend options
	static final String inOption = " -imae ";
	static final String outOption = " -omol2 ";
	static final String outFileSuffix = "-out";
	static final String filePrefix = "mae2mol2_";
	//Dialog options
    static String CFG_OUTPUT_INCLUDE = "output_include";
    static String CFG_OUTPUT_UPDATE = "output_update";
    static String CFG_OUTPUT_NOTHING = "output_nothing";
    static String CFG_MATCH_INPUT = "match_input";
    static String CFG_NOT_MATCH_INPUT = "not_match_input";
    static String CFG_INCLUDE_INPUT = "include_input";
    static String CFG_REPLACE_COLUMN = "replace_column";
    static String CFG_NOT_REPLACE_COLUMN = "not_replace_column";
    static String CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN = "include_input_not_replace_column";

    /**
     * Stays -1 unless the backend process exits. A thread that failed with an exception therefore
     * leaves a nonzero value, and execute reports failure.
     */
    private int m_exitValue = -1;
    
	/**
	 * A one-element array so prepareOutput can share the monitor thread holder, and execute can
	 * clear it to null afterwards.
	 */
	Thread m_thread[] = new Thread[1];
	
	
	/**
     * Constructor
     */
    protected MAE2Mol2NodeModel( int numViews ) 
    {
        super(m_numInports, m_numOutports, numViews);
        m_thread[0] = null;
        thisObj = this;
        logger = NodeLogger.getLogger(MAE2Mol2NodeModel.class);
 
    }
    
    
    

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
        //First lets find the draralin installation if it already hasn't been found
        checkDraralin();
        
        
        //Record the structconvert backend as a flow variable
        pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("structconvert"));
        File tmpDirFile=getTempDir();
        clearAllViews();
        // Drop job ids left over from an earlier run.
        allJobIdsToWaitFor.removeAllElements();
          
        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();
        
        //Set the exec variable here so can cancel it
        m_exec = exec;
        
        
        
        String jobname = getJobName(filePrefix);
        
        //
        //##Step 1 Write the DataTable to a Temp File
        //
        //Write the input to the temp folder
        DataType inDataType = inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType();
        // The temp file extension follows the input column's type.
        String inExt = TypeObject.get(inDataType).getExt();
        
        File inputFile = new File(tmpDirFile,jobname +inExt);
        allTempFiles.add(inputFile);
        
        
        HashMap<String,String> keyToTitle = new HashMap<String,String>();
        // keyToTitle is filled while the rows are written and is passed to prepareOutput later.
        MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0], m_columnIndex,
				inDataType, keyToTitle,true,m_exec,null,m_columnName);
        
        String outExt = TypeObject.get(m_outputType).getExt();
        // The "-out" suffix keeps the output file name apart from the input file name even if both
        // extensions were the same.
        File outputFile = new File(tmpDirFile,jobname +outFileSuffix + outExt);
        
		StructureConverter stConvert = new StructureConverter(inputFile.getAbsolutePath(), outputFile.getAbsolutePath());
		
		//
		//##Step 3 Call the Backend Converter to convert the input file
		//
		
		//Lets make sure Final Program variables are set so can use in our thread
		final File tmpDirFileFinal = tmpDirFile;
		
		
		
		//Start up our thread to do the actual conversion
		Thread execThread = new Thread ()
		{
			public void run()
			{

				try 
				{
					// Reset so a value from an earlier run is never read as this run's result.
					m_exitValue=-1;
					long startTime = System.currentTimeMillis();
					//Tell the world what program will run
					logger.infoWithFormat("Running command '%s'", stConvert.command());
					pushCommandFlowVariable(stConvert.command());
					Process proc = stConvert.convert(tmpDirFileFinal);
					int viewIndex=0;

					// Add to the views
					SchroNodeModel.ViewData vData = new SchroNodeModel.ViewData(thisObj,m_viewSource.STDOUTERR,m_viewDest.NODEVIEW,proc,viewIndex);
					// Registering the process lets the views show its stdout and stderr. Adding it
					// to m_allProcs makes it reachable when the job is canceled.
					m_views.add(vData);
					m_allProcs.add(proc);

					// Blocks until the backend exits.
					m_exitValue =proc.waitFor();

					//If its canceled we dont leave it running
					if (m_isCanceled)
					{
						return;
					}
					//Log the time
					logger.info("Completed time "+getElapsedTime(startTime));
					return;

				} 
				catch (InterruptedException ie) 
				{
					// After this catch m_exitValue is still -1, so execute throws "Conversion
					// failed".
					ie.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				} 

			}
		};





		// The flags are set before either thread starts, so the views show the running state from
		// the first update.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";

		// notify Views
		notifyViews(this);


		//We'll get information on the stdout and stderr from the views
		execThread.start();

		
		// Clear the stop flag before the monitor thread starts, otherwise it could stop at once.
		m_stopThread[0] = false;
		//controls the thread for the job monitoring and filling the node view table
		m_thread[0] = new Thread() {

			public void run() 
			{
				// Waits for the conversion thread while refreshing the node views.
				waitForExecThreadAndUpdateViews(execThread, tmpDirFileFinal);
			}
		};
		m_thread[0].start();


		try
		{
			// Join errors are ignored. The monitor thread is still joined below, so its view
			// updates finish before the result is checked.
			execThread.join();
		}
		catch (Throwable t)
		{

		}

		
		// Wait for the thread to finish
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
        
		//Set the instance variable to null since its done
		m_thread[0] = null;

		checkAndUpdateViews();
	
		// The cancel flag takes precedence. A canceled backend that exits nonzero is reported as
		// "Canceled", not as a failed conversion.
		if( m_exitValue !=0 && !m_isCanceled ) {
			String message = String.format("Conversion failed. Backend returned an exitvalue: %d" , m_exitValue);
			logger.error(message);
			setStatus(Status.ERROR);
			releaseTempResources(allTempReaders, allTempFiles);
			throw new Exception(message);
		}
		
		
		if (m_isCanceled)
		{
			// Release readers, streams and temp files before throwing, because the normal cleanup
			// below is skipped.
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles())
		        {
		            MAEFileUtils.clearFiles(allTempFiles);
		        }
			beforeCanceledException();	
			throw new Exception("Canceled");
		}
		
		
		//After the conversion completes we create output Column from the converted results
        Vector[] outputColumns = new Vector[1];
		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();

		// An empty name falls back to the type's default. The field keeps it, so later saves store
		// the chosen name.
		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}

		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
		// The input column the output may replace, depending on the output column structure.
		col.replace_input_col = m_columnIndex;
		columnVect.add(col);
		outputColumns[0] = columnVect;
		String[] outColStruct = new String[] {m_outputColumnStruct};
	    
        String[][] outputFileNames = null;
        String[][][] outputFileNamesARR = null;
        int numColumns=0;
        
        // populate output file names
        {   
            // single output
            numColumns = 1;
            outputFileNames = new String[numColumns][1];
            // Only the bare file name. prepareOutput receives tmpDirFile separately to locate it.
            outputFileNames[0][0] = outputFile.getName();
        }
        
        boolean[] redoDataTableSpec = new boolean[numColumns];
        BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];
                
        // container for data (the DataCell data and DataColumn spec)
        Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
        
        for(int i = 0; i < m_numOutports ; i++) {
            dataColumnSpecCreators[i] = new Vector();
        }
        
        //create output data container and data spec
        NodeUtils.createDataTableSpec(inData[0], 0, outputColumns, outColStruct, 
                dataColumnSpecCreators, redoDataTableSpec);
        
        BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];
        MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);

        
        
        String[] viewText = new String[] {""};
        boolean[] viewShouldLogOnError = new boolean[numColumns];
        
        logger.info("Preparing output");
        
        // One-element arrays work as out-parameters filled by prepareOutput.
        boolean[] hasErrorsForLine = new boolean[1];
        
        try
        {
        	boolean groupOutput = false;
		    boolean forEachRow = false;
        	//Put the outputfile into one table only
		    NodeUtils.prepareOutput(inData,0,allColumnSpecs,
                    dataColumnSpecCreators,redoDataTableSpec,
                    forEachRow,0,outputColumns,outColStruct,
                    outputFileNames,outputFileNamesARR,
                    tmpDirFile,allTempReaders,
                    allTempFiles,m_thread,
                    exec,keyToTitle,
                    groupOutput,nodeName,
                    logger, viewShouldLogOnError, viewText, 
                    hasErrorsForLine,bdc);

		                    
        }
        catch (OutOfMemoryError omex)
        {
            // Only a cancel ends as "Canceled". Other failures are rethrown as they are.
            logger.error("OutOfMemoryError: Message='"+omex.getMessage()+"'");
            setStatus(Status.ERROR);
			logViews();
			releaseTempResources(allTempReaders, allTempFiles);
			beforeCanceledException();
			throw omex;
        }
        catch (CanceledExecutionException ceex)
        {
            logger.error("CanceledExecutionException: Message='"+ceex.getMessage()+"'");
            m_isRunning = false;
            m_status = "Canceled";
			m_isCanceled = true;
			
			// notify Views
			notifyViews(this);
			logViews();
			releaseTempResources(allTempReaders, allTempFiles);
			beforeCanceledException();
			throw new Exception("Canceled");
        }
        catch (Exception ex)
        {
            logger.error("Exception: Message='"+ex.getMessage()+"'");
            setStatus(Status.ERROR);
			logViews();
			releaseTempResources(allTempReaders, allTempFiles);
			beforeCanceledException();
			throw ex;
        }
        
       
        //After we have read the temp files, convert them to output tables
        MAEFileUtils.populateOutputDataTables(outputBT,bdc,redoDataTableSpec,allColumnSpecs,
                dataColumnSpecCreators,exec);

        
        //clear all temp readers and files
        MAEFileUtils.clearReaders(allTempReaders);
        // Temp files are deleted only when the plugin preference allows it, so they can be kept
        // for inspection.
        closeAllViewStreams();
        if (DraralinUIPlugin.deleteTempFiles())
        {
            MAEFileUtils.clearFiles(allTempFiles);
        }
          
        exec.setProgress(1.0, "Finished");
        m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);
		// Drop the execution context so a later cancel does not reach a finished run.
		m_exec = null;
		return outputBT;
	}

	private void releaseTempResources(Vector<Reader> readers, Vector<File> files) {
		MAEFileUtils.clearReaders(readers);
		closeAllViewStreams();
		if (DraralinUIPlugin.deleteTempFiles())
		{
			MAEFileUtils.clearFiles(files);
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
        
        // validateSpecs may return a different column name than the stored one, so the index is
        // looked up only afterwards.
        m_columnName = validateSpecs(inSpecs[0],m_columnName,m_allowedInputTypes);
        
        m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
        
		Vector[] output_columns = new Vector[1];
		Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
		// Same default and column setup as in execute, so the spec from configure matches the
		// table that execute produces.
		if( m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}
		
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
		col.replace_input_col = m_columnIndex;
		column_Vect.add(col);
		output_columns[0] = column_Vect;
		
		String[] outColStruct = new String[] {m_outputColumnStruct};
        boolean[] redoDataTableSpec = new boolean[1];
        Vector[] dataColumnSpecCreators = new Vector[1];
        for(int i = 0; i < 1 ; i++) {
            dataColumnSpecCreators[i] = new Vector();
        }

		NodeUtils.createDataTableSpec(inSpecs[0],0,output_columns,outColStruct,dataColumnSpecCreators,redoDataTableSpec);
	
		
		//Now we just get the dataspec creators back and create DataSpecs for the table
		DataTableSpec[]	dts = new DataTableSpec[1];
		DataColumnSpec[] allDataColumnSpecsForTable;
		Enumeration en;
		DataColumnSpecCreator dcsc=null;
		int j;
		
		
        // The creators' order becomes the output column order.
        allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[0].size()];
        dcsc=null;
        j=0;
        en = dataColumnSpecCreators[0].elements();
        while (en.hasMoreElements())
        {
            dcsc = (DataColumnSpecCreator)en.nextElement();
            allDataColumnSpecsForTable[j]=dcsc.createSpec();
            j++;
        }
        dts[0] = new DataTableSpec(allDataColumnSpecsForTable);
        
        return dts;
        
	}

	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

        settings.addString("column_name",m_columnName);
        settings.addString("output_column_struct",m_outputColumnStruct);

        settings.addString("output_type",m_outputType);
		settings.addBoolean("use_output_column_name",m_useOutputColumnName);
		settings.addString("output_column_name",m_outputColumnName);	
		// Stored so printPluginVersion can report the writing plugin version on load.
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	
		//This is for backward compatibility so if revert to an older plugin version will see
		settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputColumnStruct.equals("Input plus Output") );
		settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputColumnStruct.equals("Output replaces Input"));
		settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputColumnStruct.equals("Output only"));
		settings.addBoolean(CFG_MATCH_INPUT,false);
		settings.addBoolean(CFG_NOT_MATCH_INPUT,false);
		settings.addBoolean(CFG_INCLUDE_INPUT,false);
		settings.addBoolean(CFG_REPLACE_COLUMN,false);
		settings.addBoolean(CFG_NOT_REPLACE_COLUMN,false);
		settings.addBoolean(CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN,false);
		
	}
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
	throws InvalidSettingsException
	{ 	
		printPluginVersion(settings);
		
		try {
			// A missing key leaves the current value, which defaults to the field initialiser.
			m_columnName = settings.getString("column_name");
		}
		catch( Exception e ) {

		}
	
		try {
		// Older settings lack this key, so the structure is rebuilt from the legacy flags. They
		// are checked as include, update, nothing, and the first true one wins.
		m_outputColumnStruct = settings.getString("output_column_struct");
		}
		catch( InvalidSettingsException invex ) {
			try {
				//This is how the older settings were set, so if can't get the newer parm ster we get old
				if( settings.getBoolean(CFG_OUTPUT_INCLUDE) ) {
					m_outputColumnStruct = "Input plus Output";
				}
				else if( settings.getBoolean(CFG_OUTPUT_UPDATE) ) {
					m_outputColumnStruct = "Output replaces Input";
				}
				else if( settings.getBoolean(CFG_OUTPUT_NOTHING) ) {
					m_outputColumnStruct = "Output only";
				}
				//else leave as is because already defaulted

			}
			catch( InvalidSettingsException invex1 ) {
			}
		}
		


		try {
			m_outputType = settings.getString("output_type");
		}
		catch( Exception e ) {
		}
		try {
			m_useOutputColumnName = settings.getBoolean("use_output_column_name");
		}
		catch( Exception e ) {
		}
		try {
			m_outputColumnName = settings.getString("output_column_name");
		}
		catch( Exception e ) {
		}
		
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
