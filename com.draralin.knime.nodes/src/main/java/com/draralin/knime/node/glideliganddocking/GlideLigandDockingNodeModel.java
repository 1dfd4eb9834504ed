/*
 * Runs a ligand docking job as a two-input node: the grid cell from the first row of port 0 and
 * the ligand column of port 1 are written as files to a temp directory, and the stored input text
 * is rewritten so its keywords point at them. The command is then built and run on a separate
 * thread. After that, the resulting pose file is read back into one output table. configure must
 * run before execute, because calculateOutputDTS builds the output column list that execute fills
 * with origin values and that populateOutputFiles must match column for column. Settings
 * round-trip through loadValidatedSettingsFrom and saveSettingsTo under identical keys.
 */
package com.draralin.knime.node.glideliganddocking;

import com.draralin.knime.type.glidegrid.GlideGridValue;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

public class GlideLigandDockingNodeModel extends SchroNodeModel {

	static String nodeName = "GlideLigandDocking"; //$NON-NLS-N$
	
	/**
	 * Passed to validateSpecs in configure to restrict which column types the grid port accepts;
	 * the ligand list is also passed to prepareFileFromColumn in execute.
	 */
	static String[] m_allowedGridInputTypes = new String[] { "GlideGrid" };

	static String[] m_allowedLigandInputTypes = new String[] { "Maestro", "Sdf", "Mol2" };

	static String[] m_allowedOutputTypes = new String[] { "Maestro", "Sdf" };
	
	
	// Grid File
	String m_gridColumnName = ""; 
	/**
	 * Resolved from m_gridColumnName in configure; falls back to 0 when the name is not in the
	 * spec.
	 */
	int m_gridColumnIndex = 0;

	// Ligand file
	static final String CFG_LIGAND_COLUMN_NAME = "ligand_column_name"; //$NON-NLS-N$
	String m_ligandColumnName = ""; //$NON-NLS-N$
	int m_ligandColumnIndex = 0;

	// Output
	String m_outputColumnStruct = DraralinUIPlugin.getPreference("output.column.structure"); //$NON-NLS-N$
	/**
	 * Also sent to prepareInpFile, where "Maestro" selects ligandlib and any other value selects
	 * ligandlib_sd for a POSE_OUTTYPE line.
	 */
	String m_outputType = "Maestro"; //$NON-NLS-N$

	boolean m_useOutputColumnName = false;
	String m_outputColumnName = ""; //$NON-NLS-N$

	String m_outputExtractProperties = "Primary"; //$NON-NLS-N$

	boolean m_addOriginColumns = false;

	// Input file
	static final String CFG_INP_FILE = "inp_file"; //$NON-NLS-N$
	/**
	 * Docking input text kept base64-encoded; it is decoded only inside prepareInpFile, so the
	 * setting holds encoded text.
	 */
	String m_inpData = MAEFileUtils.stringTobase64String( GlideLigandDockingConstants.DEFAULT_INPUT );

	// Input file reference ligand
	static final String CFG_REF_LIGAND = "reference_ligand"; //$NON-NLS-N$
	/**
	 * Raw bytes of the core reference ligand; an empty array means none is written to disk.
	 */
	byte[] m_refLigand = new byte[ 0 ];

	// Input file shape fitting ligand
	static final String CFG_SHAPE_REF_LIGAND = "shape_reference_ligand"; //$NON-NLS-N$
	byte[] m_shapeRefLigand = new byte[ 0 ];

	// Command Arguments
	static final String CFG_COMMAND_ARGS = "command_args"; //$NON-NLS-N$
	
	static final String BACKEND = MAEFileUtils.doubleQuoteString( MAEFileUtils.draralin + MAEFileUtils.separator + "glide"); 
	/**
	 * Used only when m_commandArgs is empty; prepareCommand replaces its host, job count and the
	 * ".in" token.
	 */
	static final String DEFAULT_COMMAND = BACKEND + " defaultjob.in -NJOBS 1 -HOST localhost:1"; //$NON-NLS-N$

	String m_commandArgs = ""; //$NON-NLS-N$

	// Command specific settings
	static final String CFG_NJOBS = "njobs"; //$NON-NLS-N$
	
	/**
	 * Kept as a string because it is spliced straight into the command line as the -NJOBS value.
	 */
	String m_njobs = "1";
	
	// Output log file columb
	static final String CFG_ADD_LOG_COLUMN = "add_log_column"; //$NON-NLS-N$
	boolean m_addLogColumn = false;
		
	// Port numbers
	static final int m_numInports = 2;
	static final int m_numOutports = 1;
	static final int GRID_PORT = 0; 
	static final int LIGAND_PORT = 1;
	static final int OUTPUT_POSE_PORT = 0;

	// Other Strings
	static final String INFILE_PATTERN_FORMATTER = "(^%s\\s+)(.+?)$"; // group(1) captures the input line already formatted with '%s'; group(2) searches for existing value up to NL
	static final String INFILE_LINE_FORMATTER = "%s   %s\n"; // system newline not required here as these lines will be added to otherwise updated modifiedInput
	
	static final String KEYWORD_GRIDFILE = "GRIDFILE";
	static final String KEYWORD_LIGANDFILE = "LIGANDFILE";
	static final String KEYWORD_REF_LIGAND_FILE = "REF_LIGAND_FILE";
	static final String KEYWORD_SHAPE_REF_LIGAND_FILE = "SHAPE_REF_LIGAND_FILE";
	static final String KEYWORD_POSE_OUTTYPE = "POSE_OUTTYPE";
	

	/**
	 * Prefix for the flow variables parsed into the command line and for those cleared after a
	 * run.
	 */
	static final String FLOWVARIABLE_PREFIX = "GlideDocking";
	/**
	 * Flow variables named "GlideDockingInput-KEY" set or add the KEY line of the input file in
	 * prepareInpFile.
	 */
	static final String INPUT_FLOWVARIABLE_PREFIX = "GlideDockingInput";
	
	final static String POSEVIEWER_MAE = "poseviewer";
	final static String LIGANDPOSE_MAE = "ligandlib";
	final static String LIGANDPOSE_SDF = "ligandlib_sd";

	/**
	 * Maps the POSE_OUTTYPE value read back from the written input file to the suffix of the pose
	 * file the job writes.
	 */
	private static Map<String, String> POSETYPE_TO_EXT = new HashMap<>();
	static {
		POSETYPE_TO_EXT.put( POSEVIEWER_MAE, "_pv.maegz" );
		POSETYPE_TO_EXT.put( LIGANDPOSE_MAE, "_lib.maegz" );
		POSETYPE_TO_EXT.put( LIGANDPOSE_SDF, "_lib.sdfgz" );
	}

	/**
	 * Starts as the pose-viewer suffix and is reassigned in each execute from the prepared input
	 * file.
	 */
	String m_outExt = POSETYPE_TO_EXT.get( POSEVIEWER_MAE );

	// Set by the exec thread when starting or waiting for its process fails.
	private IOException m_execError = null;

	static final String ORIGIN_LOCATION = "Origin Location";
	static final String ORIGIN_HOSTNAME = "Origin Hostname";
	static final String ORIGIN_GRIDPREFIX = "Origin Grid Prefix";

	static final String EXT_SUBJOBS_LOG = "_subjobs.log";

	// Views for the job log and the subjobs log
	static final List<String> VIEW_FILE_EXTS = new ArrayList<>( Arrays.asList( ".log",
		EXT_SUBJOBS_LOG ) );
	static final String EXT_IN = ".in";
	static final String EXT_REFLIG = ".reflig.maegz";
	static final String EXT_SHAPE_REFLIG = ".shape.maegz";

	static final int NUM_ORIGIN_COLUMNS = 3;
	static final int NUM_LOG_COLUMNS = 1;

	static final String NO_POSES_TEXT = "Docking job produced no poses";

	protected GlideLigandDockingNodeModel( int numViews ) {
		super(m_numInports, m_numOutports, numViews);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute( final BufferedDataTable[] inData,
			final ExecutionContext exec ) throws Exception {
			
		// Setup order matters: the job name and temp directory must exist before any file below is
		// placed in m_tempDir.
		checkLicense();
		checkDraralin();
		clearAllViews();
		m_exec = exec;
		setJobname( nodeName );
		setTempFile();
		pushBackendFlowVariable(BackendConstants.prefixDollarDraralin( "glide"));
		
		Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables( NodeUtils.ALL_FLOWVAR_TYPES);
		// Only the first grid row is used; getGridCell throws when there are no rows or the cell
		// is missing.
		GlideGridValue gridCell = getGridCell( inData[GRID_PORT], m_gridColumnIndex );

		File gridFile = writeGridFile( gridCell, m_tempDir, m_jobname );
		// Copies the grid's origin data into the default values of the origin columns built by
		// configure.
		setOriginColumnValues( gridCell );
	
		// Filled by prepareFileFromColumn and handed to prepareOutput, so results can be matched
		// back to input titles.
		HashMap<String, String> keyToTitle = new HashMap<String, String>();

		File ligandFile =  NodeUtils.prepareFileFromColumn(inData[LIGAND_PORT], 
				m_jobname+"_ligand", m_ligandColumnName, m_allowedLigandInputTypes, m_tempDir, logger, false, m_tempFileObj.getFiles(), keyToTitle);
		
		// The path is always built, but a file is written only when bytes are stored;
		// prepareInpFile rejects a missing or empty file only if the input references it.
		File refLigFile = new File(m_tempDir, m_jobname + EXT_REFLIG);
		if( m_refLigand.length > 0 ) {
			MAEFileUtils.writeBinaryArrayToFile( refLigFile, m_refLigand );
		}
		
		File shapeRefLigFile = new File(m_tempDir, m_jobname + EXT_SHAPE_REFLIG);
		if( m_shapeRefLigand.length > 0 ) {
			MAEFileUtils.writeBinaryArrayToFile( shapeRefLigFile, m_shapeRefLigand );
		}
		
		File inpFile = new File( m_tempDir, m_jobname + EXT_IN );
		
	    // A failure while preparing the input file closes readers and views, deletes temp files
	    // when the preference allows, and rethrows before any process starts.
	    try {
	    	prepareInpFile( m_inpData, gridFile, ligandFile, refLigFile, shapeRefLigFile, m_outputType, flowVariableMap, inpFile );
	    }
	    catch( IOException ex ) {
	    	logger.warn( ex.getMessage() );
	    	ex.printStackTrace();
	    	m_tempFileObj.cleanupReaders();
	    	closeAllViewStreams();
	    	if( DraralinUIPlugin.deleteTempFiles() ) {
	    		m_tempFileObj.cleanup();
	    	}
	    	setStatus( Status.ERROR );
	    	throw ex;
	    }
	    
	    // Must follow prepareInpFile, since it reads the written file. No POSE_OUTTYPE line gives
	    // "_pv.maegz"; with output "Sdf" and the line rewritten to ligandlib_sd, it gives
	    // "_lib.sdfgz".
	    m_outExt = POSETYPE_TO_EXT.get( getPoseOutType( inpFile ) ); 

		// The host string is quoted before being placed into -HOST so that it stays one
		// command-line token.
		String hostname = MAEFileUtils.doubleQuoteString( JobHostManager.prepareHostString(m_hostname) );

		String command = ( m_commandArgs.isEmpty() ) ? DEFAULT_COMMAND : m_commandArgs;
		String cmdline = prepareCommand( command, inpFile, hostname, m_njobs);	
		
		boolean[] optionsFromCol =  new boolean[1];
		// Flow variables with the GlideDocking prefix are substituted into the trimmed command
		// line before the thread is built.
		cmdline = NodeUtils.parseCmdForFlowVariables(flowVariableMap, null, null, -1, m_tempDir, "",
				optionsFromCol, cmdline.trim(), FLOWVARIABLE_PREFIX, logger, nodeName, true, " ");
		// Only builds the thread; executeAndUpdateViews then runs the job and refreshes the log
		// views.
		createExecThread(cmdline);

		setStatus( Status.RUNNING );
		executeAndUpdateViews();
		
		// Cancellation is checked before the stored process error, so a cancelled run reports
		// "Canceled" even if the process also failed.
		if( m_isCanceled ) {
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if( DraralinUIPlugin.deleteTempFiles() ) {
				m_tempFileObj.cleanup();
			}			
			beforeCanceledException();
			throw new Exception( "Canceled" );
		}
		// Set by the exec thread on IOException; an InterruptedException is only printed, so
		// execution continues to the output check.
		if( m_execError != null ) {
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if( DraralinUIPlugin.deleteTempFiles() ) {
				m_tempFileObj.cleanup();
			}
			setStatus( Status.ERROR );
			throw m_execError;
		}
		
		// Check if ouptut file was created by Docking job
		BufferedDataContainer[] bdc =  new BufferedDataContainer[1];
		// Containers are created whether or not a pose file exists, so the no-poses branch still
		// yields a table with the configured spec.
		MAEFileUtils.populateDataContainers( bdc, m_outputDataTableSpecsArr, exec );

		File outputFile = new File( m_tempDir, m_jobname + m_outExt );

		if( outputFile.exists() ) {
			// Prepare output file names
			int numColumns = NUM_ORIGIN_COLUMNS * ( m_addOriginColumns ? 1 : 0 ) + NUM_LOG_COLUMNS * ( m_addLogColumn ? 1 : 0 ) + 1;
			String[][] outputFileNames = new String[1][numColumns];
			populateOutputFiles(outputFileNames);

			logger.info("Preparing output");
			String[] viewText = { "" }; // not used for glide node

			boolean[] viewShouldLogOnError =  new boolean[1]; // not used for glide node
			boolean[] hasErrorsForLine  =  new boolean[1]; // not used for glide node
			boolean forEachRow = false, groupOutput = false;
			
			try {
				NodeUtils.prepareOutput(inData, m_numOutports, m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr, m_redoDataTableSpecArr, 
						forEachRow, OUTPUT_POSE_PORT, m_outputColumnsArr, m_outputColumnStructsArr, outputFileNames, null, m_tempDir, 
						m_tempFileObj.getReaders(), m_tempFileObj.getFiles(), null, exec, keyToTitle, groupOutput, 
						nodeName, logger, viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
			}
			catch( OutOfMemoryError omex) {
				logger.error("OutOfMemoryError: Message='"+omex.getMessage() + "'");
				m_tempFileObj.cleanupReaders();
				closeAllViewStreams();
				setStatus( Status.ERROR );
				throw omex;
			}
			catch( CanceledExecutionException ceex) {
				logger.error("CanceledExecutionException: Message='"+ceex.getMessage() + "'");
				m_tempFileObj.cleanupReaders();
				closeAllViewStreams();
				setStatus( Status.CANCELLED );
				throw new Exception( "Canceled" );
			}
			catch( Exception ex ) {
				logger.error("Exception: Message='"+ex.getMessage() + "'");
				m_tempFileObj.cleanupReaders();
				closeAllViewStreams();
				setStatus( Status.ERROR );
				throw ex;
			}
		}
		else {
			// A missing pose file is accepted only when the job itself succeeded; otherwise it is
			// reported as a missing-file error.
			if( !noPosesGenerated() ) {
				m_tempFileObj.cleanupReaders();
				closeAllViewStreams();
				throw new FileNotFoundException(String.format("Output file '%s' does not exist.", outputFile.getAbsolutePath()));
			}
			setWarningMessage( NO_POSES_TEXT );
		}

		// Clears earlier GlideDocking variables before publishing the backend path for downstream
		// nodes.
		resetFlowVariables( FLOWVARIABLE_PREFIX );
		pushFlowVariableString( "backend", BACKEND );
		
		// Create the output BufferedDataTables
		BufferedDataTable[] outputBT = new BufferedDataTable[1];
		MAEFileUtils.populateOutputDataTables( outputBT, bdc, m_redoDataTableSpecArr, m_dataColumnSpecsArr, 
				m_dataColumnSpecCreatorsArr, exec );

		// Readers are closed before temp files are deleted, because cleanup removes files those
		// readers may still hold.
		m_tempFileObj.cleanupReaders();
		closeAllViewStreams();
		
		if( DraralinUIPlugin.deleteTempFiles() ) { 
			m_tempFileObj.cleanup();
		}

		// Done with the phases
		exec.setProgress(1.0, "Finished");
		setStatus( Status.FINISHED );
		m_exec = null;

		return outputBT;
	}
	
	/**
	 * Only the first row of the grid table is used. A table without rows or a missing cell
	 * throws.
	 */
	protected static GlideGridValue getGridCell( BufferedDataTable inData, int gridColumnIndex ) throws Exception {

		GlideGridValue gridCell = null;
		
		RowIterator rowIterator = inData.iterator();
		 if (rowIterator.hasNext()) {
			 DataRow row = rowIterator.next();
			 DataCell cell = row.getCell( gridColumnIndex );
			 if( cell.isMissing() ) {
				 throw new Exception("Input is MissingCell, needs to be a Glide Grid"); //$NON-NLS-N$
			 }
			 // The cast relies on configure having limited the grid column to GlideGrid types
			 // through validateSpecs.
			 gridCell = (GlideGridValue) cell;
		 } else {
			 throw new Exception( "Grid input table has no rows, needs to contain a Glide Grid" ); //$NON-NLS-N$
		 }
		 
		 return gridCell;
	}
	
	/**
	 * A saved cell is unpacked into "<jobname>_griddir" and the returned path points to its grid
	 * file there; an unsaved cell's own file is used as is, and a null file throws with the cell's
	 * URL.
	 */
	protected static File writeGridFile( GlideGridValue gridCell, File tempDir, String jobname ) throws Exception {
		
		File gridFile = null;
		if( gridCell.isSaved() ) {
			File gridDir = new File(tempDir, jobname + "_griddir"); //$NON-NLS-N$
			gridDir.mkdirs();
			gridFile = new File(gridDir, gridCell.getGridFile().getName());
			gridCell.writeTo(gridDir); // Write the unpacked grid files to gridDir
		}
		else {
			gridFile = gridCell.getGridFile();
			if( gridFile == null ) {
				throw new Exception("Grid file '" + gridCell.getGridFileUrl() + "' could not be accessed."); //$NON-NLS-N$
			}
		}
		return gridFile;
    }
	
	/**
	 * Splits the command, resolves the backend in the first token, sets -HOST and -NJOBS, then
	 * swaps the first token ending in ".in" for the prepared input path. With the default command,
	 * "defaultjob.in" becomes the absolute path of inpFile.
	 */
	protected static String prepareCommand( String command, File inpFile, String hostname, String njobs ) {
		
		ArrayList<String> cmdArray = NodeUtils.splitCommand( command );

		cmdArray.set( 0, NodeUtils.replaceDraralin( cmdArray.get(0) ) );

		NodeUtils.updateCommandOption( cmdArray, "-HOST", hostname, " ", false ); //$NON-NLS-N$

		NodeUtils.updateCommandOption( cmdArray, "-NJOBS", njobs, " ", false ); //$NON-NLS-N$

		// Only the first ".in" token is replaced; a command with none keeps its tokens and never
		// receives the prepared file.
		for( int i=0; i<cmdArray.size(); i++ ) {
			if( cmdArray.get(i).endsWith( EXT_IN ) ) {
				cmdArray.set( i, inpFile.getAbsolutePath() );
				break;
			}
		}

		return NodeUtils.joinList( cmdArray );		
	}
    
	/**
	 * True only when the pose file is absent and the job with currentJobId completed successfully;
	 * an existing pose file always gives false.
	 */
	protected boolean noPosesGenerated() {

		boolean isGood = false;
		File outputFile = new File(m_tempDir, m_jobname + m_outExt);
		if( !outputFile.exists() ) {
			// We got no output file from Docking job, but is that because there weren't any good poses?
			// For this, make sure that the Docking job completed correctly
			isGood = PythonUtils.jobSucceeded( currentJobId );
		}
		return isGood;
	}
	
	/**
	 * Names must follow the same column order as calculateOutputDTS: pose file, optional subjobs
	 * log, then the three origin columns.
	 */
	protected void populateOutputFiles( String[][] outputFileNames ) throws Exception {
		
		int colIndex=0;
		File outputFile = new File( m_tempDir, m_jobname + m_outExt );

		outputFileNames[0][colIndex++] = outputFile.getName();

		if ( m_addLogColumn ) {
			outputFileNames[0][colIndex++] = m_jobname + EXT_SUBJOBS_LOG;
		}

		if( m_addOriginColumns ) {
			// All three origin entries share the name of one empty temp file; their values are set
			// separately on the columns' defaultValue.
			File dummyFile = File.createTempFile( m_jobname, "_dummy.txt", m_tempDir );
			outputFileNames[0][colIndex++] = dummyFile.getName();
			outputFileNames[0][colIndex++] = dummyFile.getName();
			outputFileNames[0][colIndex++] = dummyFile.getName();
		}

	}

	/**
	 * Called from the exec thread after the process starts, so each view points at the log files
	 * in m_tempDir.
	 */
	private void createViews() {

		for (int index = 0 ; index < VIEW_FILE_EXTS.size(); index++ ) {
			File viewFile = new File(m_tempDir, m_jobname + VIEW_FILE_EXTS.get(index) );				
			ViewData vData = new SchroNodeModel.ViewData( this, viewFile, m_viewDest.NODEVIEW, index );
			m_views.add(vData);
		}
	}

	protected void createExecThread( final String cmdline ) {

		// Reset here so an error stored by an earlier run is not rethrown by execute.
		m_execError = null;
		m_execThread =
			       new Thread() {
			           public void run() {
			               try {
			            	Process proc = null;
		           		 	long startTime = System.currentTimeMillis();
		           		 	logger.info("Running command '"+cmdline+"'");
		           			// Published before the process starts, so the variable holds the exact
		           			// command that was run.
		           			pushCommandFlowVariable( cmdline );
		           			proc = MAEFileUtils.exec( cmdline, null, m_tempDir );

		           			createViews();

			       			m_allProcs.add( proc );
			       			// A cancel that arrives just after launch skips waiting; the process
			       			// is still registered in m_allProcs.
			       			if( m_isCanceled ) { return; }

			       			waitForJob( proc );
			       			logger.info("Completed time "+getElapsedTime(startTime));

		           		 	}
		           		 	catch(IOException ioe) {
		           		 		ioe.printStackTrace();
		           		 		m_execError = ioe;
		           		 	}
		           		 	catch (InterruptedException ie) {
			           		 	ie.printStackTrace();
			           		 }			           	    	
			       		}
			       	};

	}

	/*
	 *  POSE_OUTTYPE is optional input, default output type is maegz
     */
	public static String getPoseOutType( File inpFile ) {		
		String inpString = MAEFileUtils.readFileIntoString( inpFile );
		return getPoseOutType( inpString );
	}
	
	/**
	 * Scans trimmed lines and takes the value of the first POSE_OUTTYPE line; without one it
	 * returns "poseviewer".
	 */
	public static String getPoseOutType( String inpString ) {

		Matcher poseMatcher = Arrays.stream( inpString.split( MAEFileUtils.newline ) )
				.map( String :: trim ) 
				.map( getInputLinePattern( KEYWORD_POSE_OUTTYPE ) ::matcher )
				.filter( Matcher::find )
				.findFirst()
				.orElse( null );
		
		String poseOutType = POSEVIEWER_MAE;
		if( poseMatcher != null ) {
			poseOutType = poseMatcher.group(2);
		}
		return poseOutType.trim();
	}
	
	/**
	 * The keyword is placed into the regex as it stands, so each call compiles a fresh pattern for
	 * that keyword.
	 */
	static Pattern getInputLinePattern( final String glideKeyword ) {
		return Pattern.compile( String.format( INFILE_PATTERN_FORMATTER, glideKeyword ) );
	}
	
	/**
	 * True if any trimmed line starts with the keyword followed by whitespace and a value; keyword
	 * case must match exactly.
	 */
	static boolean inputHasKeyword( String input, String keyword ) {
		for( String line : input.split( MAEFileUtils.newline ) ) {
			Pattern linePattern = getInputLinePattern( keyword );
			Matcher matcher = linePattern.matcher( line.trim() );			
			if( matcher.find() ) {
				return true;
			}
		}
		return false;
	}
		
	/**
	 * GRIDFILE and LIGANDFILE are always set, but replacement only happens for lines already in
	 * the text. The reference-ligand and POSE_OUTTYPE keys are set only when the text has them.
	 * Input flow variables replace an existing line or are appended.
	 */
	public static void prepareInpFile( String inpStringEncoded, File gridFile, File ligFile, File refLigFile, File shapeRefLigFile, String outType, 
			Map<String, FlowVariable> flowVariableMap, File inpFile ) throws IOException {
		
		String inpString = MAEFileUtils.base64StringToString( inpStringEncoded );
		
		Map<String, String> kvMapToUpdate = new HashMap<String, String>(); 
		kvMapToUpdate.put( KEYWORD_GRIDFILE, gridFile.getAbsolutePath() );
		kvMapToUpdate.put( KEYWORD_LIGANDFILE, ligFile.getAbsolutePath() );

		if( inputHasKeyword( inpString, KEYWORD_REF_LIGAND_FILE ) ) {
			// Throws FileNotFoundException before anything is written, which execute treats as a
			// preparation failure.
			if( refLigFile == null || !refLigFile.exists() || refLigFile.length() == 0 ) {
				throw new FileNotFoundException("Core reference ligand file is missing or empty.");
			}
			kvMapToUpdate.put( KEYWORD_REF_LIGAND_FILE, refLigFile.getAbsolutePath() );
		}
		if( inputHasKeyword( inpString, KEYWORD_SHAPE_REF_LIGAND_FILE ) ) {
			if( shapeRefLigFile == null || !shapeRefLigFile.exists() || shapeRefLigFile.length() == 0 ) {
				throw new FileNotFoundException("Shape reference ligand file is missing or empty.");
			}
			kvMapToUpdate.put( KEYWORD_SHAPE_REF_LIGAND_FILE, shapeRefLigFile.getAbsolutePath() );
		}
		if( inputHasKeyword( inpString, KEYWORD_POSE_OUTTYPE ) ) {
			kvMapToUpdate.put( KEYWORD_POSE_OUTTYPE, outType );
		}
		
		Map<String, String> kvMapToAppend = new HashMap<String, String>(); 
		// For "GlideDockingInput-PRECISION" the key becomes "PRECISION"; the value updates an
		// existing PRECISION line, or else is appended as "PRECISION   value".
		flowVariableMap.forEach( ( key, value ) -> {
			if( key.startsWith( INPUT_FLOWVARIABLE_PREFIX ) ) {
				key = key.replace( INPUT_FLOWVARIABLE_PREFIX+"-", "" );
				if( inputHasKeyword( inpString, key ) ) {
					kvMapToUpdate.put( key, value.getValueAsString() );
				}
				else {
					kvMapToAppend.put( key, value.getValueAsString() );
				}
			}
		} );

		// Every line is trimmed and rejoined with a newline, so the written file loses indentation
		// and always ends with a newline.
		String modifiedInput = Arrays.stream( inpString.split( MAEFileUtils.newline ) )		
				.map( String :: trim )
				.map( line -> {
					for( String keyword : kvMapToUpdate.keySet() ) {
						Pattern linePattern = getInputLinePattern( keyword );
						Matcher matcher = linePattern.matcher( line );
						if( matcher.find() ) {
							 // A POSE_OUTTYPE line gets ligandlib or ligandlib_sd from outType,
							 // not the raw value stored in the map.
							 if( keyword == KEYWORD_POSE_OUTTYPE ) {
								 String ligandPoseValue = ( outType.equals( "Maestro" ) ? LIGANDPOSE_MAE : LIGANDPOSE_SDF );
								 line = matcher.group(1) + ligandPoseValue;
							 }
							 else {
								 line = matcher.group(1) + kvMapToUpdate.get( keyword );
							 }
							 // Stops after the first matching keyword, so each line is rewritten
							 // at most once.
							 break;
						}
					}
					return line + MAEFileUtils.newline;
				} )
				.collect( Collectors.joining() );
		
		// Appended lines use "\n" and follow the rewritten text in the map's iteration order.
		for( Map.Entry<String, String> mapEntry : kvMapToAppend.entrySet() ) {
			modifiedInput += String.format( INFILE_LINE_FORMATTER, mapEntry.getKey(), mapEntry.getValue() );			
		}
		
		MAEFileUtils.writeStringToFile( inpFile, modifiedInput );
	}

	/**
	 * Columns are matched by name, so this only takes effect when the origin columns were added in
	 * calculateOutputDTS.
	 */
	private void setOriginColumnValues( final GlideGridValue gridCell ) {

		Vector<NodeUtils.Column> columnVect = m_outputColumnsArr[0];

		for( NodeUtils.Column column : columnVect ) {
			if( column.name.equals(ORIGIN_LOCATION) ) {
				column.defaultValue = gridCell.getOriginalLocation();
			}
			else if( column.name.equals(ORIGIN_HOSTNAME) ) {
				column.defaultValue = gridCell.getOriginalHostName();
			}
			else if( column.name.equals(ORIGIN_GRIDPREFIX) ) {
				column.defaultValue = gridCell.getGridPrefix();
			}
		}
	}

    // Data structures and output settings.
	Vector<NodeUtils.Column>[] m_outputColumnsArr = null;
	String[] m_outputColumnStructsArr = null;
	boolean[] m_redoDataTableSpecArr = null;
	Vector<DataColumnSpecCreator>[] m_dataColumnSpecCreatorsArr = null;
	DataColumnSpec[][] m_dataColumnSpecsArr = null;
	DataTableSpec[] m_outputDataTableSpecsArr = null;

	/**
	 * Rebuilds all single-port output structures from the current settings; execute later reads
	 * them, so this must run first.
	 */
	protected void calculateOutputDTS( DataTableSpec[] inSpecs ) {

		m_outputColumnsArr = new Vector[1];
		m_outputColumnStructsArr = new String[1];
		m_redoDataTableSpecArr = new boolean[1];
		m_dataColumnSpecCreatorsArr = new Vector[1];
		m_dataColumnSpecsArr =  new DataColumnSpec[1][];
		m_outputDataTableSpecsArr = new DataTableSpec[1];

		Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();

		NodeUtils.Column col;
		// An empty output column name is filled with the type's default name, and that name is
		// saved with the settings.
		if( m_outputColumnName.isEmpty() ) {
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}	

		col = new NodeUtils.Column( m_outputColumnName, m_outputType, NodeUtils.getPropertiesToExtract( m_outputExtractProperties, "Glide" ) );
		// Points the pose column at the ligand input column for the spec build.
		col.replace_input_col = m_ligandColumnIndex;
		columnVect.add(col);

		if ( m_addLogColumn ) {
			col = new NodeUtils.Column("Subjobs log", "Text");
			columnVect.add(col);
		}

		if( m_addOriginColumns ) {
			col = new NodeUtils.Column(ORIGIN_LOCATION, "String");
			columnVect.add(col);
			col = new NodeUtils.Column(ORIGIN_HOSTNAME, "String");
			columnVect.add(col);
			col = new NodeUtils.Column(ORIGIN_GRIDPREFIX, "String");
			columnVect.add(col);
		}

		m_outputColumnsArr[0] = columnVect;
		m_outputColumnStructsArr[0] = m_outputColumnStruct;

        for (int i = 0; i < 1; i++)
        	m_dataColumnSpecCreatorsArr[i] = new Vector<DataColumnSpecCreator>();

		// The output spec is derived from the ligand port spec, not from the grid port.
		NodeUtils.createDataTableSpec( inSpecs[LIGAND_PORT], 0, m_outputColumnsArr, 
				m_outputColumnStructsArr, m_dataColumnSpecCreatorsArr, m_dataColumnSpecsArr, 
				m_redoDataTableSpecArr, m_outputDataTableSpecsArr);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    protected DataTableSpec[] configure( final DataTableSpec[] inSpecs ) throws InvalidSettingsException {
		
		// The host string is checked on each configure, before column validation.
		m_hostname = MAEFileUtils.checkFromHostString( m_hostname, logger );
		
		m_gridColumnName = validateSpecs( inSpecs[GRID_PORT], m_gridColumnName, m_allowedGridInputTypes );
		m_gridColumnIndex = inSpecs[GRID_PORT].findColumnIndex( m_gridColumnName );
		// A column name missing from the spec falls back to index 0 instead of failing.
		if( m_gridColumnIndex < 0 ) { m_gridColumnIndex = 0; }

		m_ligandColumnName = validateSpecs( inSpecs[LIGAND_PORT], m_ligandColumnName, m_allowedLigandInputTypes );
		m_ligandColumnIndex = inSpecs[LIGAND_PORT].findColumnIndex( m_ligandColumnName );
		if( m_ligandColumnIndex < 0 ) { m_ligandColumnIndex = 0; }
		
		calculateOutputDTS( inSpecs );

		return m_outputDataTableSpecsArr;
	}

    @Override
    protected void loadValidatedSettingsFrom(NodeSettingsRO settings)
            throws InvalidSettingsException {

        printPluginVersion(settings);

		// Each key is read in its own try, so a missing key leaves the current value. The grid
		// column is stored under the generic key "column_name".
		try {
		   m_gridColumnName = settings.getString( "column_name" );
		} catch (InvalidSettingsException e){ logger.debug(e.getMessage()); }

		try {
			m_ligandColumnName = settings.getString( CFG_LIGAND_COLUMN_NAME );
		} catch (InvalidSettingsException e){ logger.debug(e.getMessage()); }

		try {
			m_outputColumnStruct = settings.getString( "output_column_struct" );
		} catch (InvalidSettingsException e){ logger.debug(e.getMessage()); }

		//type of the output file
		try {
			// These four share one try, so if an earlier key is missing, the later ones are not
			// read.
			m_outputType = settings.getString( "output_type" );
			m_useOutputColumnName = settings.getBoolean( "use_output_column_name" );
			m_outputColumnName = settings.getString( "output_column_name" );
			m_outputExtractProperties = settings.getString( "output_extract_properties" );
		} catch (InvalidSettingsException e){ logger.debug(e.getMessage()); }

		try {
			m_addOriginColumns = settings.getBoolean( "add_origin_columns" );
		} catch (InvalidSettingsException e){ }

		// input file data
		try {
			m_inpData = settings.getString( CFG_INP_FILE );
		} catch (InvalidSettingsException e){ logger.debug(e.getMessage()); }

		//Get Input file reference ligand
		try {
			m_refLigand = settings.getByteArray( CFG_REF_LIGAND );
		} catch (InvalidSettingsException e){ logger.debug(e.getMessage()); }

		//Get Input file shape fitting ligand
		try {
			m_shapeRefLigand = settings.getByteArray( CFG_SHAPE_REF_LIGAND );
		} catch (InvalidSettingsException e){ logger.debug(e.getMessage()); }

		// Remaining command options
		try {
			m_commandArgs = settings.getString(CFG_COMMAND_ARGS);
		} catch (InvalidSettingsException e){ logger.debug(e.getMessage()); }
		
		try {
			m_hostname = settings.getString( "hostname" );
			// The loaded host string passes through checkFromHostString; if it fails, the previous
			// host is kept.
			m_hostname = MAEFileUtils.checkFromHostString( m_hostname, logger, false ); 
		} catch (Exception e){ logger.debug(e.getMessage()); }

		try {
			m_njobs = settings.getString( CFG_NJOBS );
		} catch (Exception e){ logger.debug(e.getMessage()); }

		try {
			m_addLogColumn = settings.getBoolean( CFG_ADD_LOG_COLUMN );
		} catch (Exception e){ logger.debug(e.getMessage()); }
	} 

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo( final NodeSettingsWO settings ) {
		// Keys here must match those read in loadValidatedSettingsFrom, or saved values are lost
		// on reload.
		settings.addString( "column_name", m_gridColumnName );
		settings.addString( CFG_LIGAND_COLUMN_NAME, m_ligandColumnName );
		settings.addString( "output_column_struct", m_outputColumnStruct );
		settings.addString( "output_type", m_outputType );
		settings.addBoolean( "use_output_column_name", m_useOutputColumnName );
		settings.addString( "output_column_name", m_outputColumnName );
		settings.addString( "output_extract_properties", m_outputExtractProperties );
		settings.addBoolean( "add_origin_columns", m_addOriginColumns );
		settings.addString( CFG_INP_FILE, m_inpData );
		settings.addByteArray( CFG_REF_LIGAND, m_refLigand );
		settings.addByteArray( CFG_SHAPE_REF_LIGAND, m_shapeRefLigand );
		settings.addString( CFG_COMMAND_ARGS, m_commandArgs );		
		settings.addBoolean( CFG_ADD_LOG_COLUMN, m_addLogColumn );
		settings.addString( "hostname", m_hostname );
		settings.addString( CFG_NJOBS, m_njobs );
		settings.addString( "draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings( final NodeSettingsRO settings ) throws InvalidSettingsException {
		// Nothing is checked here, because loading already falls back to the field defaults for
		// any missing key.
		logger.debug("Nothing to validate for this node, as we have defaults for all settings");
	}
	
}
