/*
 * Runs an external shape-screening backend from a KNIME node and turns its results into a table.
 * configure checks that each input table has a structure column compatible with MaestroValue or
 * SdfValue and builds the output spec. execute writes those columns to temp files and builds a
 * command line from the settings. It runs that command on one worker thread while a second thread
 * streams the job log into the node's single view. It then reads the job's _align.maegz file and
 * turns it into rows, matched to the input rows when structures come from port 1. The view arrays,
 * process slots and inherited status flags are shared by both threads, the views and
 * clearProc/reloadProc; settings and view state are saved and loaded by the i/o methods at the
 * end.
 */
package com.draralin.knime.node.phaseshape;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
import com.draralin.knime.util.NodeUtils;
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
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.def.DefaultRow;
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
import org.knime.core.util.ThreadUtils;

/**
 * The status flags (m_isRunning, m_isCanceled, m_isComplete, m_isError, m_status), m_hostname,
 * m_exec, m_stopThread, currentJobId, allJobIdsToWaitFor and notifyViews used below are inherited
 * from SchroNodeModel; thisObj is set to this at the end of the constructor, so the anonymous
 * thread classes can hand the node itself to notifyViews and to the view utilities.
 */
public class PhaseShapeNodeModel extends SchroNodeModel
{ PhaseShapeNodeModel	thisObj	= null;

	/**
	 * Passed to NodeUtils.parseCmdForFlowVariables as the node name when flow variables are
	 * substituted into the command line.
	 */
	static String nodeName = "ShapeScreen";
	/**
	 * Formats the current time with the pattern "HH:mm:ss MM.dd.yyyy", so the hours, minutes and
	 * seconds come first, then month.day.year; if that throws, it falls back to the locale's SHORT
	 * date and LONG time format; used only to stamp the command-line log message.
	 */
	static String getDateString(){

		try{
			SimpleDateFormat sdf1 = new SimpleDateFormat ("HH:mm:ss MM.dd.yyyy");
			Calendar cal = Calendar.getInstance();
			return sdf1.format(cal.getTime());
		}catch(Exception ex){
			DateFormat df=DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
		    Calendar cal = Calendar.getInstance();
		    return (df.format(cal.getTime()));
		}
	}



  /**
   * Hands every view array and slot i to MAEFileUtils.clearProc and calls notifyViews only when
   * that call reports a change, so views are not redrawn for a no-op clear.
   */
  public void clearProc(int i)
  {
    boolean fireChange = MAEFileUtils.clearProc(this.viewFilesIS, this.viewFilesIS2, this.viewStreamFromExec, this.addToViewStreamFromExec, this.viewStream, this.viewText, this.addToViewStream, this.addToViewStreamViewNumber, this.addToViewFilesIS, this.addToViewFilesIS2, this.viewTextIsHTML, this.execISout, this.execISerr, logger, i);
    if (fireChange)
    {
      notifyViews(thisObj);
    }
  }

  /**
   * Passes the view arrays, file arrays and process slots for slot i to MAEFileUtils.reloadProc;
   * unlike clearProc it does not notify the views itself.
   */
  public void reloadProc(int i)
  {
    MAEFileUtils.reloadProc(this.viewFilesIS, this.viewFilesIS2, this.viewStreamFromExec, this.addToViewStreamFromExec, this.viewStream, this.addToViewStream, this.addToViewFilesIS, this.addToViewFilesIS2, this.viewTextIsHTML, this.viewIsStream, this.addToViewIsStream, this.beforeViewText, this.afterViewText, this.viewFiles, this.addToViewFiles, this.executableHasViewThatReadsFromStream, this.execISout, this.execISerr, this.procs, i);
  }
  
  /**
   * Slot 0 holds the process the views read from: first the launched backend, then the
   * wait-for-job process once a job id has been read.
   */
  Process[] procs = new Process[1];
  /**
   * Windows launch modes checked in this order in the exec thread: useWinRun, then useWinNothing,
   * then useWinSh; when none is true the command is wrapped in run.bat.
   */
  boolean[] useWinRun = new boolean[1];
  boolean[] useWinSh = new boolean[1];
  boolean[] useWinNothing = new boolean[1];


  /**
   * Set to true in the constructor and passed to the view utilities together with the stream and
   * file arrays below.
   */
  boolean[] executableHasViewThatReadsFromStream = new boolean[1];
  /**
   * Each per-view array is sized 1 in the constructor, for the single view, and each add-to-view
   * array is sized 0, so loops over the add-to-view arrays never run.
   */
  int[] viewStreamFromExec;
  int[] addToViewStreamFromExec;
  int[] viewStream;
  int[] addToViewStream;
  @SuppressWarnings("unused")
int[] addToViewStreamViewNumber;
  boolean[] viewIsStream;
  boolean[] addToViewIsStream;
  File[] viewFiles;
  File[] addToViewFiles;


	// input file names
  static String CFG_SHAPE_COLUMN_NAME = "shape_column_name";
  /**
   * Name of the query-shape column in the port-0 table; configure and execute replace it with the
   * first MaestroValue- or SdfValue-compatible column when it is blank or missing.
   */
  String m_shapeColumnName = "";
  /**
   * File name, without directory, of the temp file written for the shape column; it goes on the
   * command line after -shape and is the stem for temp-file cleanup.
   */
  String m_fn_shapeColumnName = "";
  
  /**
   * The three screen sources: a file, a database, or the structures on input port 1; the last one
   * is the only source that makes port 1 required and keeps input rows in the output.
   */
  static String CFG_SCREEN_SOURCE= "screen_source";
  static String SCREEN_FILE = "File";
  static String SCREEN_DATABASE = "Phase Database";
  static String SCREEN_STRUCTURES = "Input Structures";
  
  String m_screenSource = SCREEN_STRUCTURES;
  
  static String CFG_LIGAND_COLUMN_NAME = "ligand_column_name";
  /**
   * Ligand-column counterpart of m_shapeColumnName, read from the port-1 table and only used when
   * the screen source is Input Structures.
   */
  String m_ligandColumnName = "";
  /**
   * Holds either the temp ligand file name or, for the File and Database sources,
   * m_screenFileName; in both cases it is the value that follows -screen.
   */
  String m_fn_ligandColumnName = "";
  
  static String CFG_SCREEN_FILE_NAME = "screen_file_name";
  /**
   * Path screened when the source is File or Database; execute fails early if that path does not
   * exist, and loading settings turns a file: URL stored here into a plain path.
   */
  String m_screenFileName = "";
  

	// output file includes
  static String CFG_OUTPUT_INCLUDE = "output_include";
  /**
   * Output modes: include appends the CT column after all input columns, update puts CT in place
   * of the ligand column, and just-output keeps only CT; configure and execute switch on update
   * when all three are false.
   */
  boolean m_outputInclude = false;
	boolean m_outputUpdate = true;
	static String CFG_OUTPUT_UPDATE = "output_update";
	static String CFG_OUTPUT_NOTHING = "output_nothing";
  boolean m_outputJustOutput = false;
  /**
   * Only read in configure, where it decides whether the CT column spec is created with the ligand
   * column's "ct_fields" property; it is not saved or loaded, so it stays true.
   */
  boolean m_matchInput = true;

  
	/**
	 * Labels for the atom-type setting; AT_PHARMACOPHORE is only used when loading, where it is
	 * turned into AT_MACROMODEL.
	 */
	static final String AT_MACROMODEL= "MacroModel";
	static final String AT_ELEMENTS= "Elements";
	static final String AT_QSAR= "QSAR";
	static final String AT_NONE= "None";
	static final String AT_PHARMACOPHORE= "Pharmacophore";

	/**
	 * Maps a label to the value written after -atomtypes; AT_NONE and AT_PHARMACOPHORE have no
	 * entry, so get returns null for them and the option is left off the command line.
	 */
	static Map<String, String> ATOM_TYPES = new HashMap<String, String>();
	static {
		ATOM_TYPES.put(AT_MACROMODEL, "mmod");
		ATOM_TYPES.put(AT_ELEMENTS, "element");
		ATOM_TYPES.put(AT_QSAR, "qsar");
	};
  
  static String CFG_ATOM_TYPES = "atom_types";
  /**
   * Key into ATOM_TYPES for the -atomtypes option.
   */
  String m_atomTypes = AT_MACROMODEL;

  static String CFG_GENERATE_CONFORMERS = "generate_conformers";
  /**
   * When true, execute adds -flex together with -sample, -max, -amide, -bf and -ewin, and allows a
   * -split over several CPUs.
   */
  boolean m_generateConformers = true;
  static String CFG_MAX_CONFORMERS = "max_conformers";
  /**
   * Conformer settings are kept as text and copied as they are onto the command line; only
   * m_maxRelEnergy is parsed, to convert it to kJ/mol.
   */
  public String m_maxConformers = "100";
  static String CFG_RETAIN_CONFORMERS = "retain_conformers";
  public String m_retainConformers = "10";
  static String CFG_MAX_REL_ENERGY = "max_rel_energy";
  public String m_maxRelEnergy = "25.0";
  static String CFG_AMIDE_BONDS = "amide_bonds";
  /**
   * Must equal one of the three labels tested in execute; any other text falls back to the "vary"
   * amide option.
   */
  String m_amideBonds = "Vary conformation";
  static String CFG_SEARCH_METHODS = "search_methods";
  String m_searchMethod = "rapid";
  
  static String CFG_MAX_ALIGNMENTS = "max_alignments";
  /**
   * The value "1" leaves -report off the command line; any other text is passed after -report
   * unchecked.
   */
  String m_maxAlignments = "1";
  
  static String CFG_SCORE_IN_PLACE = "score_in_place";
  /**
   * Adds -inplace to the command line when true.
   */
  boolean m_scoreInPlace =  false;

  static String CFG_SHOULD_FILTER = "should_filter";
  /**
   * Adds -filter with m_filterConformers when true; the threshold text is not checked here.
   */
  boolean m_shouldFilter =  false;

  static String CFG_FILTER_CONFORMERS = "filter_conformers";
  public String m_filterConformers = "0.7";
  
  static String CFG_INCLUDE_POLAR_HYDROGENS = "include_polar_hydrogens";
  /**
   * Adds -hydrogens to the command line when true.
   */
  boolean m_includePolarHydrogens = false;
  
  
  static String CFG_JOB_NAME= "jobname";
  /**
   * Replaced at the start of every execute by "shape_screen_job_" plus five random characters, so
   * a value loaded from settings never names a run; the run's log file, output file and cleanup
   * prefix all derive from it.
   */
  public String m_jobname = "";
    
  static String CFG_MAX_NUM_PROCS = "max_num_procs";
  /**
   * Parsed with Integer.parseInt in execute, so non-numeric text fails the run; "0" asks
   * JobHostManager for a CPU count for the host instead.
   */
  public String m_maxNumProcs = "1";

  public static NodeLogger logger = NodeLogger.getLogger(PhaseShapeNodeModel.class);

  /**
   * Passed to MAEFileUtils.logViewsOnError to choose which views are written to the log when the
   * run fails; the constructor sets it to false.
   */
  public boolean[] viewShouldLogOnError;
  public boolean[] viewTextIsHTML;
  /**
   * The view shows beforeViewText, viewText and afterViewText; viewText is filled from the job log
   * and is scanned for "FATAL" when no output was produced.
   */
  public String[] beforeViewText;
  public String[] viewText;
  public String[] afterViewText;
  public long m_endOfExecutionTime;

  /**
   * Streams opened for the views and the process; releaseTempResources closes all of them on every
   * exit path of execute that it covers.
   */
  public InputStream[] viewFilesIS;
  public InputStream[] viewFilesIS2;
  public InputStream[] addToViewFilesIS;
  public InputStream[] addToViewFilesIS2;
  public InputStream[] execISout;
  public InputStream[] execISerr;

  /**
   * Slot 0 is the log-monitoring thread while execute runs; execute sets it to null again after
   * joining it.
   */
  Thread[] m_thread;
  /**
   * Slot 0 receives the last process from the exec thread; it is passed to the monitor utility
   * together with the exec thread.
   */
  public Process[] m_procArr;
  
  /**
   * Builds two input ports (port 0 for the query shape, port 1 for the structures to screen, as
   * execute and configure read them) and one output port, then resets every setting to the same
   * defaults as the field initializers and sizes all view arrays for one view.
   */
  protected PhaseShapeNodeModel(){
	  super(createPorts(2, new int[]{2}), createPorts(1, new int[0]));
  	useWinSh[0] = false;
  	useWinNothing[0] = false;
    executableHasViewThatReadsFromStream[0] = true;
    viewStreamFromExec = new int[1];
    addToViewStreamFromExec = new int[0];
    viewStream = new int[1];
    addToViewStream = new int[0];
    addToViewStreamViewNumber = new int[0];
    viewIsStream = new boolean[1];
    addToViewIsStream = new boolean[0];
    viewFiles = new File[1];
    addToViewFiles = new File[0];


    // These assignments repeat the field initializers one for one, so changing a default means
    // changing it in both places.
    m_shapeColumnName = "";
    m_fn_shapeColumnName = "";
    m_screenSource = SCREEN_STRUCTURES;
    m_ligandColumnName = "";
    m_fn_ligandColumnName = "";
    m_screenFileName = "";
    m_outputInclude = false;
  	m_outputUpdate = true;
  	m_outputJustOutput = false;
    m_matchInput = true;
  	
    m_atomTypes = AT_MACROMODEL;
    m_generateConformers = true;
    m_maxConformers = "100";
    m_retainConformers = "10";
    m_maxRelEnergy = "25.0";
    m_amideBonds = "Vary conformation";
    m_searchMethod = "rapid";
    
    m_maxAlignments = "1";
    
    m_scoreInPlace =  false;

    m_shouldFilter =  false;
    
    m_filterConformers = "0.7";
    
    m_includePolarHydrogens = false;
    
    m_jobname = "";
      
    m_maxNumProcs = "1";
    
    	viewShouldLogOnError = new boolean[1];
    
int view_num;
    viewTextIsHTML = new boolean[1];
    
    beforeViewText = new String[1];
    viewText = new String[1];
    afterViewText = new String[1];
  
    m_endOfExecutionTime = 0;
    
    // Starts the single view empty, as plain text rather than HTML, and not logged on error.
    for (view_num = 0; view_num < 1; view_num++) {
      beforeViewText[view_num] = "";
      viewText[view_num] = "";
      afterViewText[view_num] = "";
      viewTextIsHTML[view_num] = false;//Text(hview) is not html
      viewShouldLogOnError[view_num] = false;
    }
    
    

    // Stream arrays sized to match the view arrays above: one slot for the view and for
    // stdout/stderr, none for add-to-view files.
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

	  // Must come last so the anonymous threads created in execute see a fully set-up object
	  // through thisObj.
	  thisObj = this;
  }
  

	/**
	 * executes the program, separate for Windows.
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("null")
	@Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData,ExecutionContext exec) throws Exception{
		// Port 1 is only required when screening input structures; for the File and Database
		// sources it is not read on this path.
		if( m_screenSource.equals( SCREEN_STRUCTURES))
			if( inData[1] == null) 
				throw new Exception("The Inport 'Structures to screen' has to be connected properly.");
    // The existence check only fails the run for the File and Database sources; with Input
    // Structures a missing or blank file name is ignored.
    File fScreenFileName_a = new File( m_screenFileName);
		if( !fScreenFileName_a.exists()){
			if( m_screenSource.equals( SCREEN_FILE))
				throw new Exception("The specified structure file to screen does not exist.");
			else if(m_screenSource.equals(SCREEN_DATABASE)) 
				  throw new Exception("The specified database to screen does not exist.");
		}
		// Index 0 is handed to the ligand-column writer and index 1 to the shape-column writer, so
		// each column keeps its own map.
		HashMap[] smilesColToMolCol = new HashMap[2];
		int p_a;
		for( p_a = 0; p_a < smilesColToMolCol.length; p_a++)
			smilesColToMolCol[p_a] = new HashMap();
		allJobIdsToWaitFor.removeAllElements();

		// Every temp file and reader is recorded here so releaseTempResources can close and delete
		// them on the cancel, error and normal exit paths.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		// The license check and the temp-directory check run before any file is written; the temp
		// directory is also the working directory of the backend process.
		if (!DraralinUIPlugin.getHasLicense())
			throw new Exception("License is not correctly set");
		String tmpDirName = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirFile = new File(tmpDirName);
		if( !tmpDirFile.exists() || !tmpDirFile.isDirectory())
		{
			throw new Exception("Temporary Directory '" + tmpDirName + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		 // reset views (clear all text)
		for(int view_num = 0; view_num < 1; view_num++) {
			  // Clears the view text left over from a previous run before this run streams a new
			  // log into it.
			  beforeViewText[view_num] = "";
			  viewText[view_num] = "";
			  afterViewText[view_num] = "";
			  viewTextIsHTML[view_num] = false;
		}
	    // Without the DRARALIN environment variable the node sets its error status and notifies
	    // the views before throwing, so the view shows "Error" rather than a stale state.
	    String draralinDir = MAEFileUtils.getenv("DRARALIN"); 
	    if( draralinDir == null) {
	      FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
	      m_isComplete = false;
	      m_isCanceled = false;
	      m_isRunning = false;
	      m_isError = true;
	      m_status = "Error";
	      notifyViews(this);
	      throw e;
	    }
	    File fileDraralinDir = new File(draralinDir + MAEFileUtils.separator);
		// True when the shape table has no rows or port 1 is missing or empty; in that case the
		// row-matching loop below never runs.
		boolean emptyTable = (inData[0].getRowCount() == 0 || inData[1] == null || inData[1].getRowCount() == 0);
		// decide on extension of the shape column
		String shapeExt = "";
		// If the saved shape column is not in the table, the first MaestroValue- or
		// SdfValue-compatible column is taken and m_shapeColumnName is changed to its name.
		int shapeColumnIndex = inData[0].getDataTableSpec().findColumnIndex(m_shapeColumnName);
		if( shapeColumnIndex < 0){
			for(int q = 0; q < inData[0].getDataTableSpec().getNumColumns(); q++){
				DataType shapetype = inData[0].getDataTableSpec().getColumnSpec( q).getType();
				if( shapetype.isCompatible( MaestroValue.class) || shapetype.isCompatible( SdfValue.class)){
					m_shapeColumnName = inData[0].getDataTableSpec().getColumnSpec(q).getName();
					shapeColumnIndex = q;
					break;
				}
			}
		}
		// The column type picks the temp file suffix: ".mae" for MaestroValue, ".sdf" for
		// SdfValue, and no suffix for any other type.
		DataType shapetype = inData[0].getDataTableSpec().getColumnSpec( shapeColumnIndex).getType();
		if( shapetype.isCompatible(MaestroValue.class))
			shapeExt = ".mae";
		else if( shapetype.isCompatible( SdfValue.class))
			shapeExt = ".sdf";
		// decide on extension of the ligand column
		String ligandExt = "";
		// The ligand column and its suffix are only worked out for the Input Structures source;
		// for the other sources ligandExt stays empty.
		if( m_screenSource.equals( SCREEN_STRUCTURES)){
			int ligandColumnIndex = inData[1].getDataTableSpec().findColumnIndex( m_ligandColumnName);	
			if( ligandColumnIndex < 0){
				for(int q = 0; q < inData[1].getDataTableSpec().getNumColumns(); q++){
					DataType ligandtype = inData[1].getDataTableSpec().getColumnSpec( q).getType();
					if( ligandtype.isCompatible( MaestroValue.class) ||ligandtype.isCompatible( SdfValue.class)){
						m_ligandColumnName = inData[1].getDataTableSpec().getColumnSpec( q).getName();
						ligandColumnIndex = q;
						break;
					}
				}				
			}
			DataType ligandtype = inData[1].getDataTableSpec().getColumnSpec( ligandColumnIndex).getType();
			if( ligandtype.isCompatible(MaestroValue.class))
				ligandExt = ".mae";
			else if( ligandtype.isCompatible( SdfValue.class))
				ligandExt = ".sdf";
		}
		// figure out amide bond type
		String amideOptionStr = "vary";
		// Maps the dialog label to the backend keyword: "Vary conformation" gives vary, "Retain
		// original conformation" gives orig, "Set to trans" gives trans.
		if( m_amideBonds.equals( "Vary conformation"))
			amideOptionStr = "vary";
		else if( m_amideBonds.equals( "Retain original conformation"))
			amideOptionStr = "orig";
		else if( m_amideBonds.equals( "Set to trans"))
			amideOptionStr = "trans";
		final String amideOption = amideOptionStr;

		// A fresh random job name per run keeps this run's log and output files in the shared temp
		// directory apart from other runs.
		m_jobname = "shape_screen_job_" + MAEFileUtils.randomAsciiString(5);
		// With no output mode chosen, update mode is switched on; the changed field is kept and
		// saved with the settings.
		if(!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
		  m_outputUpdate = true;
		}

		// With the Input Structures source, update gives the input columns with CT put in place of
		// the ligand column, and include gives all input columns with CT appended; with the other
		// sources both flags are false and the output has only CT. For example, input columns ID
		// and Mol with Mol as ligand give ID, CT in update mode and ID, Mol, CT in include mode.
		final boolean replaceColumn = m_outputUpdate && m_screenSource.equals( SCREEN_STRUCTURES);
		final boolean includeInput = (m_outputUpdate || m_outputInclude) && m_screenSource.equals( SCREEN_STRUCTURES);
		final boolean notMatchInput =  true;

		final boolean onlyIncludeInput = (m_screenSource.equals( SCREEN_STRUCTURES))? m_outputInclude: false;
		// Name of the output structure column; an input column with the same name is renamed to
		// "CT_input" in the spec.
		final String outColName = "CT";
		final File tmpDir = tmpDirFile;
		// Stored in the field so the exec thread and the file writers report progress and check
		// cancellation through this context.
		m_exec = exec;

    final String tmpDirPath  = tmpDirName;
		// Single-element arrays act as final holders that the anonymous thread classes can still
		// write to.
		final String[] cmdlines = new String[1];
		final boolean hasErrors[] = new boolean[1];
		final boolean hasErrorsForLine[] = new boolean[1];
		final boolean hasAllErrors[] = new boolean[1];

		// hasAllErrors starts true and is cleared once a row is written without errors; hasErrors
		// turns true if a written row had errors.
		for(int cmdNum=0; cmdNum < 1; cmdNum++) {
			hasErrors[cmdNum] = false;
			hasAllErrors[cmdNum] = true;
			hasErrorsForLine[cmdNum] = false;
		}

		for(int view_num = 0; view_num < 1; view_num++) {
      viewStreamFromExec[view_num] = 0;
      viewStream[view_num] = 0;
      viewIsStream[view_num] = false;
      viewFiles[view_num] = null;
    }


		for(int view_num = 0; view_num < 0; view_num++) {
      addToViewStreamFromExec[view_num] = 0;
      addToViewStream[view_num] = 0;
      addToViewStreamViewNumber[view_num] = 0;
      addToViewFiles[view_num] = null;
      addToViewIsStream[view_num] = false;
    }

    for(int cmdNum=0; cmdNum < 1; cmdNum++) {
      procs[cmdNum] = null;
    }

    
    // The command line starts with the backend path; options are appended to it with a leading
    // space each.
    final String backend = MAEFileUtils.draralin + MAEFileUtils.separator + "shape_screen";
    
		cmdlines[0] = backend;

		// Given to the ligand-file writer and later looked up with each output structure's title;
		// when an entry exists, that title is set on the structure with setKeyStringWithType, and
		// an entry that is blank after trimming is written as "\"\"".
		final HashMap<String,String> allMaestroTitlesToOutputTitlesForComparison = new HashMap<String,String>();

				// For Input Structures the ligand column is written to a temp file; for the other
				// sources the screen file path is passed as it is.
				if( m_screenSource.equals(SCREEN_STRUCTURES)){
						//==========The ligand file========
						int ligandColIdx = inData[1].getDataTableSpec().findColumnIndex( thisObj.m_ligandColumnName);
				      // A ligand column name not found in the table falls back to column 0.
				      if(ligandColIdx < 0) ligandColIdx = 0;
							
							File ligandFile = null;
							ligandFile = File.createTempFile("ShapeScreen_in_", ligandExt, tmpDir);
							// The ligand temp file is also deleted when the JVM exits, apart from
							// the cleanup in releaseTempResources.
							ligandFile.deleteOnExit();
							allTempFiles.add(ligandFile);
							// Only the bare file name goes on the command line; this works because
							// the process is started with tmpDir as its working directory.
							m_fn_ligandColumnName = (ligandFile == null ? "" : ligandFile.getName());
							long startTime = System.currentTimeMillis();
							logger.info("Preparing input file '" + ligandFile.getAbsolutePath() + "'");
							MAEFileUtils.writeTypeToFileFromColumn( 
								ligandFile, 
								inData[1], 
								ligandColIdx, 
								allMaestroTitlesToOutputTitlesForComparison, 
								true, 
								m_exec,
								smilesColToMolCol[0],
								m_ligandColumnName
							);
							logger.info("Finished preparing file time " + ((System.currentTimeMillis() - startTime) / 1000.0) + " seconds");
							// The -screen argument is the bare temp file name here and the full
							// path in the else branch.
							cmdlines[0] += " -screen " + m_fn_ligandColumnName;
						}else{
							m_fn_ligandColumnName = m_screenFileName;
							cmdlines[0] += " -screen " + m_fn_ligandColumnName;
						}
			// Same steps as for the ligand column, but the writer gets no title map and false for
			// the flag, so shape titles are not recorded for later lookup.
			int shapeColIdx = inData[0].getDataTableSpec().findColumnIndex(thisObj. m_shapeColumnName);
		      if(shapeColIdx < 0) shapeColIdx = 0;
						File shapeFile = null;
						shapeFile = File.createTempFile("ShapeScreen_in_", shapeExt,tmpDir);

						allTempFiles.add(shapeFile);
						m_fn_shapeColumnName = (shapeFile == null ? "" : shapeFile.getName());

						long startTime = System.currentTimeMillis();
						logger.info("Preparing input file '" + shapeFile.getAbsolutePath() + "'");
						MAEFileUtils.writeTypeToFileFromColumn( 
							shapeFile, 
							inData[0], 
							shapeColIdx, 
							null, 
							false, 
							m_exec, 
							smilesColToMolCol[1],
							m_shapeColumnName
						);
						logger.info("Finished preparing file time " + ((System.currentTimeMillis() - startTime) / 1000.0) + " seconds");
						cmdlines[0] += " -shape " + m_fn_shapeColumnName;
					// Every run gets -JOB with the fresh job name and -NOCHECKPOINT.
					cmdlines[0] += " -JOB " + m_jobname;
					cmdlines[0] += " -NOCHECKPOINT";
					
					// Labels with no ATOM_TYPES entry give null here, so -atomtypes is left off.
					String atomType = ATOM_TYPES.get( m_atomTypes);
					if(atomType != null && atomType != AT_NONE)
						cmdlines[0] += " -atomtypes " + atomType;
					
					// flexible search
					if( m_generateConformers) {
						// The conformer options are only added together with -flex; when conformer
						// generation is off, the conformer settings are ignored.
						cmdlines[0] += " -flex " ;
								
							cmdlines[0] += " -sample " + m_searchMethod;
						cmdlines[0] += " -max " + m_maxConformers;
						cmdlines[0] += " -amide " + amideOption;
						cmdlines[0] += " -bf " + m_retainConformers;
						
						try {
							// kcal/mol to kJ/mol
							double maxEnergy = 0.0;
							// Converts kcal/mol to kJ/mol: the default 25.0 times 4.184 gives
							// about 104.6 after -ewin; non-numeric text prints a stack trace and
							// -ewin is left off.
							maxEnergy = Double.parseDouble(m_maxRelEnergy) * 4.184;
							cmdlines[0] += " -ewin " + maxEnergy;
						} catch(NumberFormatException e) {
							e.printStackTrace();
						}
						
					}
					
					
					// The compare is on the text, so "01" is not treated like "1" and still adds
					// -report.
					if(!m_maxAlignments.equals("1")) {
					cmdlines[0] += " -report " + m_maxAlignments;
					}
		
					if( m_scoreInPlace) {
						cmdlines[0] += " -inplace";
					}
									
					if( m_shouldFilter) {
						cmdlines[0] += " -filter "+ m_filterConformers;
					}
									
					if( m_includePolarHydrogens) {
						cmdlines[0] += " -hydrogens";
					}
		
					// The host string from JobHostManager follows -HOST; when the run is split,
					// the CPU count is appended to it.
					cmdlines[0] += " -HOST " + JobHostManager.prepareHostString(m_hostname, false); 

					// A non-numeric CPU setting throws NumberFormatException here and fails the
					// run before any process starts.
					int cpus = Integer.parseInt(m_maxNumProcs);
	
					// When conformers are generated and more than one CPU is used, ":N -split" is
					// added directly after the host, e.g. 4 CPUs give "-HOST <host>:4 -split";
					// without -flex the CPU count is not used.
					if (cpus==0) cpus = JobHostManager.getCalculatedCpus(m_hostname);

					// check # of threads and split, if needed
					if(m_generateConformers && cpus > 1) cmdlines[0] += ":" + cpus + " -split ";

				// Flow variables with this prefix are substituted into the command line here and
				// reset after the run, when "backend" is pushed.
				final String flowVariablePrefix = "ShapeScreen";
				final Map<String,FlowVariable> flowVariableMap = getAvailableFlowVariables();
				final boolean[] optionsFromCol = new boolean[1];
				// The trailing space left by options such as " -split " is trimmed before flow
				// variables are substituted.
				cmdlines[0] = cmdlines[0].trim();
				cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flowVariableMap, null, null, -1, tmpDir, "", optionsFromCol, cmdlines[0], flowVariablePrefix, logger, nodeName, true, " ");
				// Holds an exception thrown inside the exec thread so execute can rethrow it after
				// both threads have been joined.
				final Exception[] execError = new Exception[1];
				// The exec thread launches the command in tmpDir, reads a job id from the process
				// output and, if there is one, runs and waits for the wait-for-job command;
				// IOExceptions are kept in execError, InterruptedExceptions are only printed.
				Thread execThread = new ThreadUtils.ThreadWithContext() {
					public void runWithContext() {
				          try {
				            Process proc = null;
				            String[] execArgs = null;
				            long startTime = System.currentTimeMillis();
				            // The command is run as a single string; execArgs only holds the one
				            // element that the Windows branches rewrite.
				            logger.info(getDateString() + ": Running cmdline["+0 + "]='=" + cmdlines[0] + "'");
				            execArgs = new String[]{cmdlines[0]};
				              // On Windows the command is wrapped in one of four ways, chosen by
				              // the useWin* flags in a fixed order.
				              if( MAEFileUtils.isWindows) {
					       
				                  // Cuts everything up to and including the first "run " and hands
				                  // the rest to winrun.bat, which is copied into the scripts
				                  // directory first if it is not there.
				                  if(useWinRun[0]){
				                      if(execArgs[execArgs.length - 1].indexOf("run ") >= 0) {
				                        execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1].substring(execArgs[execArgs.length - 1].indexOf("run ") + 4);
				                      }
				                      MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
				                      MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
				                      execArgs = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " + execArgs[execArgs.length - 1] };
				                    }
				                  else if(useWinNothing[0]){
				                      // Runs the command unchanged, as a one-element array.
				                      execArgs[execArgs.length - 1] = execArgs[execArgs.length - 1];
				                      execArgs = new String[]{execArgs[execArgs.length - 1]};
				                    }
				                  
				                  else if(useWinSh[0]) {
				                    // Writes the converted command into a temp .sh file, recorded
				                    // for cleanup, and runs it with sh.
				                    File inFile = File.createTempFile("ChemExternalTool_in_sh_",".sh",tmpDir);
				                    allTempFiles.add(inFile);
				                    FileWriter fw = new FileWriter(inFile);
				                    fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length -1]));
				                    fw.close();
				                    execArgs[execArgs.length - 1] = "sh \"" + inFile.getAbsolutePath() + "\"";
				                  }
				                  else {
				                    // Default Windows path: the command's file names are converted
				                    // and the result is run through run.bat from the scripts
				                    // directory.
				                    execArgs[execArgs.length - 1] = MAEFileUtils.convertFileName(execArgs[execArgs.length - 1]);
				                    MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
				                    execArgs = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArgs[execArgs.length - 1] };
				                  }

				                  logger.info("WINDOWS: '" + execArgs[execArgs.length - 1] + "'");
				                }
				                if(execArgs.length == 1){
				                  proc = MAEFileUtils.exec(execArgs[0], null,tmpDir);
				                }
				                else proc = Runtime.getRuntime().exec(execArgs, null, tmpDir);

				            // Published before the cancel check so the monitor thread and
				            // clearProc/reloadProc can reach the launched process.
				            procs[0] = proc;
				            // If a cancel arrived while launching, the thread stops here without
				            // reading any output.
				            if(m_isCanceled) {
				              return;
				            }
				            try{
				              	// An exception while reading the job id is stored, but the thread
				              	// goes on; with no id, no wait process is started.
				              	currentJobId = null;
				            	currentJobId = MAEFileUtils.logAndGetJobIDFromStdOutFromProc(logger, procs[0], m_exec);
				            }catch(Exception ex){
				            	execError[0] = ex;
				            }
				            // With a job id, the launch process in procs[0] is replaced by the
				            // wait-for-job process, and the thread blocks until it ends.
				            if(currentJobId != null && currentJobId.length() > 0){
				            	String cmdLine = MAEFileUtils.getWaitForJobIDCmdLine(logger, currentJobId);
				            	logger.info("cmdLine=" + cmdLine);
				            	proc = MAEFileUtils.exec(cmdLine, null, tmpDir);
				            	procs[0] = proc;
				            	MAEFileUtils.logAndWaitForProc(logger, procs[0], m_exec);
				            }
						logger.info("Completed time " + ((System.currentTimeMillis() - startTime) / 1000.0) + " seconds");
				            // Records the last process, which is the wait process if one was
				            // started.
				            m_procArr[0] = proc;
				          } catch(IOException ioe) {
				            ioe.printStackTrace();
				            execError[0] = ioe;
				          }
				          catch(InterruptedException ie){
				              ie.printStackTrace();
				            }
				        }
				      };
				      
				      // A job name with a path separator is used as a path of its own; otherwise
				      // the log "<jobname>_shape.log" is looked for in tmpDir.
				      if(m_jobname.indexOf(MAEFileUtils.separator) >= 0) {
				        viewFiles[0] = new File( m_jobname + "_shape.log");
				      } else {
				        viewFiles[0] = new File(tmpDirPath + MAEFileUtils.separator + m_jobname + "_shape.log");
				      }

				      for(int view_num = 0; view_num < 1; view_num++) {
				        viewText[view_num] = "";
				      }



				      for(int view_num = 0; view_num < 1; view_num++) {
				        viewFilesIS[view_num] = null;
				        viewFilesIS2[view_num] = null;
				      }


				      for(int view_num = 0; view_num < 0; view_num++) {
				        addToViewFilesIS[view_num] = null;
				        addToViewFilesIS2[view_num] = null;
				      }

				      // The running status is set and shown before the exec thread starts, so the
				      // view changes to "Running..." at once.
				      m_isComplete = false;
				      m_isRunning = true;
				      m_isCanceled = false;
				      m_isError = false;
				      m_status = "Running...";
				      notifyViews(this);

				      // The exec thread is started first; the monitor thread receives it and waits
				      // on it while refreshing the views.
				      execThread.start();

				        // Cleared before the monitor starts; it is passed to the monitor utility
				        // as its stop flag.
				        m_stopThread[0] = false;

						// The monitor thread streams the log file and process output into the view
						// arrays until the exec thread finishes.
						m_thread[0] = new ThreadUtils.ThreadWithContext()
						{			  
							public void runWithContext(){
								MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream,  addToViewStream,  addToViewStreamViewNumber,  execISout,  execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);
							}
						};
				        m_procArr[0] = null;
				        m_thread[0].start();
				    		// Waits for the exec thread and ignores any interruption, then waits
				    		// for the monitor, so both are finished before any output is read.
				    		try { execThread.join();    } catch(Throwable dontCareIfInterrupted) { }
				        if(m_thread[0] != null) m_thread[0].join();
				        m_thread[0] = null;
				        m_procArr[0] = null;

	// A last view refresh after both threads end; it fills viewText with the final log, which the
	// "FATAL" check below relies on.
	MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream,  addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream,  addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs); 	
				        // Cancellation is checked before execution errors, so a canceled run ends
				        // as "Canceled" even if the exec thread also stored an exception.
				        if(m_isCanceled) {
				          releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				          beforeCanceledException();
				          throw new Exception("Canceled");
				        }
				        if(execError[0] != null) {
				          releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				          setStatus(Status.ERROR);
				          throw execError[0];
				        }

				        // The output spec is built again here, in the same column order as
				        // configure, because property columns are added to it later while the
				        // results are parsed.
				        BufferedDataTable[] outputBT = new BufferedDataTable[1];
				        BufferedDataContainer bdc[] = new BufferedDataContainer[1];
				        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
						Vector[] dataColumnSpecCreators = new Vector[1];
						for(int p_a2 = 0; p_a2 < 1; p_a2++){
							dataColumnSpecCreators[p_a2] = new Vector();
						}
				        DataColumnSpecCreator dcsc = null;
				        int dcscPlace = -1;
				        int itemp = 0;
				        HashSet allProps = new HashSet();
						boolean[] redoDataTableSpec = new boolean[1];
				        redoDataTableSpec[0] = true;
				        
				        // CT starts as the only column, at index 0, which is where the property
				        // columns are placed unless input columns are added.
				        dcsc = new DataColumnSpecCreator(outColName, DataType.getType(MaestroCell.class));
				        dcscPlace = dataColumnSpecCreators[itemp].size();
				        dataColumnSpecCreators[itemp].add( dcsc);
				        
				        // When input columns are kept, dcscPlace becomes the ligand column's index
				        // in update mode and the last index in include mode; the same column order
				        // is used below when row cells are built.
				        if( onlyIncludeInput || replaceColumn){
				          int colPlaceTmp = -1;
				          // The CT creator is taken out and put back at the ligand column's
				          // position (update) or at the end (include).
				          DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0].remove(0);
					        if(m_ligandColumnName != null) {
					        	colPlaceTmp = inData[1].getDataTableSpec().findColumnIndex( m_ligandColumnName);					
					        }
				          for( int inCol = 0; inCol < inData[1].getDataTableSpec().getNumColumns(); inCol++){
								String oldColumnName = inData[1].getDataTableSpec().getColumnSpec( inCol).getName();
							
				            // In update mode the ligand column itself is replaced by CT; in
				            // include mode every input column is copied and CT goes at the end.
				            if( !onlyIncludeInput && inCol == colPlaceTmp)
				              dataColumnSpecCreators[itemp].add( dcscTmp);
				            else{
				              DataColumnSpecCreator tmpDCSP;
				              dataColumnSpecCreators[itemp].add( tmpDCSP = new DataColumnSpecCreator( 
                        inData[1].getDataTableSpec().getColumnSpec( inCol)
                    ));
				              // avoid a name clash with the output column
				              if(oldColumnName.equals(outColName))   {
				            	  // Keeps the copied input column from clashing with the output
				            	  // column name, e.g. an input "CT" becomes "CT_input".
				            	  tmpDCSP.setName(oldColumnName + "_input" );
				              }
				            	  
				            }
				          }
				          // colPlaceTmp is taken before CT is added, so it equals CT's index at
				          // the end of the list.
				          if( onlyIncludeInput){
				            colPlaceTmp = dataColumnSpecCreators[0].size();
				            dataColumnSpecCreators[itemp].add( dcscTmp);
				          }
				          dcscPlace = colPlaceTmp;
				        }

				        // Turns the column spec creators into column specs and opens one data
				        // container for the output table.
				        MAEFileUtils.populateDataContainers( bdc, allColumnSpecs, dataColumnSpecCreators, exec);
				        int rowID = 0;
				        int colID = 0;
				        long outputStartTime = System.currentTimeMillis();
				        logger.info("Preparing output");
				        BufferedReader alignReader = null;
				        File alignFile = null;
				        try {
				          // The results are read from "<jobname>_align.maegz" in tmpDir through a
				          // multi-member gzip stream; if the file is missing, the reader stays
				          // null and no rows are produced.
				          if(new File( tmpDir + MAEFileUtils.separator + m_jobname + "_align.maegz").exists()) {
				        alignReader = new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(new FileInputStream( alignFile = new File( tmpDir + MAEFileUtils.separator + m_jobname + "_align.maegz")))));
						}
				          allTempReaders.add( alignReader);
				        } catch(Exception ex) {
				          // On a failure to open the output, the monitor thread is joined and the
				          // views are logged before cleanup and rethrow.
				          if(m_thread[0] != null && m_thread[0].isAlive()) m_thread[0].join();
				          MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				          releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				          setStatus(Status.ERROR);
				          exec.setProgress( 1, "Error parsing output");
				          throw ex;
				        }

						// Without an output file, allCts stays null; continueToNextRow is then
						// false and the non-structures loop does not run.
						Iterator allCts = null;
						if( alignReader != null)
							allCts = MAEFileUtils.parseBufferReaderForCTsIterator(exec, alignReader, alignFile, true, true, 1, 100000);
						// One structure of look-ahead: a structure read but not matching the
						// current row is kept here with its title for the next input row.
						String lastCtId = null;
						String lastMatchRowKey = null;
						boolean continueToNextRow = (!emptyTable && allCts != null);
						// An empty input counts as output, so it never triggers the "FATAL" error
						// or the "No hits found" warning.
						boolean anyOutput = m_screenSource.equals( SCREEN_STRUCTURES) ? emptyTable : inData[0].getRowCount() == 0;

              rowID = 0;
              colID = 0;
              CloseableRowIterator it = null;
              HashSet<String> allRowKeys = new HashSet<String>();
              // Port-1 rows give the output row keys in structures mode; for the other sources the
              // iterator is not used.
              if( inData[1] != null) it = inData[1].iterator();
              // Each pass takes one input row and compares its key with the title of the current
              // output structure, with the title delimiter stripped. A match gathers all following
              // structures with the same title into one cell and writes a row; a mismatch keeps
              // the structure as look-ahead and writes nothing for this row. For input rows Row0,
              // Row1, Row2 and output titles Row0, Row0, Row2, Row0 gets both structures, Row1 is
              // skipped and Row2 gets the third one.
              if( m_screenSource.equals(SCREEN_STRUCTURES))
  						while( continueToNextRow){
                              // use rowkey of this row on input match that of output
                                hasErrorsForLine[0] = false;
                                // Once the input rows run out, row keys are made up as "Row" plus
                                // the current row counter.
                                DataRow dr = (it != null && it.hasNext()? it.next(): null);
  				                RowKey rk = null;
  				                rk = (dr != null? dr.getKey(): new RowKey( "Row" + rowID));
  				                // Raises the counter until the key has not been used, so a made-up
  				                // key never repeats an earlier key of this table.
  				                while(true) {
  				                  if(!allRowKeys.contains(rk.toString())) break;
  				                  rowID++;
  				                  rk = new RowKey( "Row" + rowID);
  				                }
  				                allRowKeys.add(rk.toString());
                                    Vector allDataCells = new Vector();
                                    String matchRowKey = null;

                                  // No structures left and no look-ahead: this input row gets no
                                  // output row, and once the counter reaches the input row count
                                  // the loop ends and the property columns are finished.
                                  if( !allCts.hasNext() && lastCtId == null){
                                      hasErrorsForLine[0] = true;
                                      rowID++;
                                      if(rowID >= inData[1].getRowCount()){
                                          continueToNextRow = false;
                                          MAEFileUtils.finishPopulatingAllPropertiesMaestro( 
                                              allProps, 
                                              redoDataTableSpec, 
                                              0, 
                                              dataColumnSpecCreators,
                                              dcscPlace
                                          );
                                      }
                                  }
                                  else{
									String cellStr = "";
									String cellStrOrig = ""; 
									String title = "";
									String prevTit = null;
                                      // A look-ahead structure from an earlier pass is tried
                                      // first, with its original text and title, before the
                                      // iterator is read again.
                                      if(lastCtId != null) {
                                          cellStr = lastCtId;
                                          cellStrOrig = lastCtId;
                                          title = MAEFileUtils.getKeyStringWithType( DataType.getType(MaestroCell.class), cellStr);
                                          matchRowKey = lastMatchRowKey;
                                          // A title recorded when the ligand file was written is
                                          // put back on the structure; a blank recorded title
                                          // becomes "\"\"".
                                          if( (prevTit = allMaestroTitlesToOutputTitlesForComparison.get(title)) != null) {
                                              if( prevTit.trim().length() == 0) cellStr = MAEFileUtils.setKeyStringWithType( DataType.getType(MaestroCell.class), cellStr, "\"\"");
                                              else cellStr = MAEFileUtils.setKeyStringWithType( DataType.getType(MaestroCell.class), cellStr, prevTit);
                                          }
                                          lastCtId = null;
                                          lastMatchRowKey = null;
                                      }
                                      else{
                                          // matchRowKey is the structure's title, compared with
                                          // the row key after stripTitleDelimiter.
                                          cellStrOrig = cellStr = (String) allCts.next();
                                          title = MAEFileUtils.getKeyStringWithType( DataType.getType(MaestroCell.class), cellStr);
                                          matchRowKey = title;
                                          if( (prevTit = allMaestroTitlesToOutputTitlesForComparison.get(title)) != null) {
                                              if( prevTit.trim().length() == 0) cellStr = MAEFileUtils.setKeyStringWithType( DataType.getType(MaestroCell.class), cellStr, "\"\"");
                                              else cellStr = MAEFileUtils.setKeyStringWithType( DataType.getType(MaestroCell.class), cellStr, prevTit);
                                          }
                                      }

                                      // Structures are only written for the input row whose key
                                      // equals the structure title.
                                      if( rk != null && MAEFileUtils.stripTitleDelimiter(matchRowKey).equals(rk.toString())){
                                          boolean titleIsSame = (title != null);
                                          // collect all following CTs belonging to the same row key
                                          while( titleIsSame && allCts.hasNext()){
                                              // Structures are appended while their stripped
                                              // titles equal the row key; the first one that
                                              // differs becomes the look-ahead for the next input
                                              // row, kept in its original text.
                                              String nextCellStr = (String) allCts.next();
                                              String nextCellStrOrig = nextCellStr; 
                                              prevTit = null;
                                              String nextTitle = MAEFileUtils.getKeyStringWithType( DataType.getType(MaestroCell.class), nextCellStr);
                                              if( (prevTit = allMaestroTitlesToOutputTitlesForComparison.get(nextTitle)) != null) {
                                                  if( prevTit.trim().length() == 0) nextCellStr = MAEFileUtils.setKeyStringWithType( DataType.getType(MaestroCell.class), nextCellStr, "\"\"");
                                                  else nextCellStr = MAEFileUtils.setKeyStringWithType( DataType.getType(MaestroCell.class), nextCellStr, prevTit);
                                              }
                                              if( nextTitle != null){
                                                  if( rk.toString().equals(
  				                            			MAEFileUtils.stripTitleDelimiter(nextTitle))){
                                                      cellStr += nextCellStr;
                                                      lastCtId = null;
                                                      lastMatchRowKey = null;
                                                  }
                                                  else{
                                                      lastCtId = nextCellStrOrig;
                                                      lastMatchRowKey = nextTitle;
                                                      titleIsSame = false;
                                                  }
                                              }
                                              else{
                                                  // A structure whose title cannot be read ends the
                                                  // group and is dropped without becoming look-ahead.
                                                  lastCtId = null;
                                                  titleIsSame = false;
                                                  lastMatchRowKey = null;
                                              }
                                          }
                                          
                                          // Properties found in the combined structure text are
                                          // collected into allProps; they become columns at
                                          // dcscPlace when finishPopulatingAllPropertiesMaestro
                                          // runs.
                                          MAEFileUtils.addAllPropertiesInAllToHashSet( NodeUtils.TypeEnum.MAESTRO, cellStr.toString(), allProps, m_exec, logger, tmpDirFile, allTempFiles);
                                          allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
                                          DataCell dataCell = null;
                                          // Builds the row cells in the same order as the spec:
                                          // input cells with CT at the ligand column (update) or
                                          // after all input cells (include).
                                          if( (onlyIncludeInput || replaceColumn) && !allDataCells.isEmpty()){
                                              dataCell = (DataCell) allDataCells.remove(0);
                                              // A made-up key with no input row leaves only the CT
                                              // cell, which was already taken out of the list, so
                                              // the row gets no cells.
                                              if( dr != null){
                  				                int colPlaceTmp = -1;
                  				                if(m_ligandColumnName != null) {
                  				                	colPlaceTmp = inData[1].getDataTableSpec().findColumnIndex( m_ligandColumnName);					
                  				                }
    								            for( int inCol = 0; inCol < inData[1].getDataTableSpec().getNumColumns(); inCol++){
                                                    if( !onlyIncludeInput && inCol == colPlaceTmp)
                                                        allDataCells.add( dataCell);
                                                    else allDataCells.add( dr.getCell(inCol));
                                                }
                                                if(onlyIncludeInput) allDataCells.add(dataCell);
                                            }
                                          }
                                          
                                          // Cancellation is checked for every structure group; on
                                          // cancel the status is set, the views are notified and
                                          // the temp resources are released before throwing.
                                          boolean isCan = false;
                                          try{
                                            exec.checkCanceled();
                                          }catch(CanceledExecutionException cee){
                                            isCan = true;
                                          }
                                          if(isCan){
                                              m_isRunning = false;
                                              m_status = "Canceled";
                                              m_isCanceled = true;
                                              notifyViews(this);
                                              releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                                              beforeCanceledException();
                                              throw new Exception("Canceled");
                                          }

                                          if( continueToNextRow){
                                              anyOutput = true;
                                              DataCell[] dc = new DataCell[allDataCells.size()];
                                              int q = 0;
                                              Enumeration en = allDataCells.elements();
          				                      while( en.hasMoreElements()){
                                                  dc[q] = (DataCell) en.nextElement();
                                                  q++;
                                              }
                                              // The output row keeps the input row's key, so hits
                                              // can be joined back to the input table.
                                              DataRow row = new DefaultRow( rk,dc);
                                              bdc[0].addRowToTable( row);
                                              rowID++;
                                              if(hasErrorsForLine[0]) hasErrors[0] = true;
                                              if(hasAllErrors[0] && !hasErrorsForLine[0]) hasAllErrors[0] = false;
                                          }
                                          // The loop ends, and the property columns are finished,
                                          // once as many rows as the input table has have been
                                          // handled.
                                          if(rowID >= inData[1].getRowCount()){
                                              continueToNextRow = false;
                                              MAEFileUtils.finishPopulatingAllPropertiesMaestro( 
                                                  allProps, 
                                                  redoDataTableSpec, 
                                                  0, 
                                                  dataColumnSpecCreators,
                                                  dcscPlace
                                              );
                                          }
                                      }
                                      else{
                                          // The unmatched structure is kept in its original,
                                          // untitled form together with its title, to be tried
                                          // against the next input row.
                                          lastCtId = cellStrOrig;
                                          lastMatchRowKey = matchRowKey;
                                          rowID++;
                                          if(rowID >= inData[1].getRowCount()){
                                              continueToNextRow = false;
                                              MAEFileUtils.finishPopulatingAllPropertiesMaestro( 
                                                  allProps, 
                                                  redoDataTableSpec, 
                                                  0, 
                                                  dataColumnSpecCreators,
                                                  dcscPlace
                                              );
                                          }
                                      }
                                  }
  				            } //while( continueToNextRow)
  				            else{
                                // For the File and Database sources each structure becomes its own
                                // row, keyed Row0, Row1 and so on in file order.
                                rowID = 0;
                                while( allCts != null && allCts.hasNext()){
  					                RowKey rk = new RowKey( "Row" + rowID++);
  					                String cellStr = (String) allCts.next();
  					                Vector allDataCells = new Vector();
                                      MAEFileUtils.addAllPropertiesInAllToHashSet( NodeUtils.TypeEnum.MAESTRO, cellStr.toString(), allProps, m_exec, logger, tmpDirFile, allTempFiles);
                                      allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
                                      // The property columns are finished when the last structure
                                      // has been read.
                                      if( !allCts.hasNext()){
                                          MAEFileUtils.finishPopulatingAllPropertiesMaestro( 
                                              allProps, 
                                              redoDataTableSpec, 
                                              0, 
                                              dataColumnSpecCreators,
                                              dcscPlace
                                          );
                                      }

                                      boolean isCan = false;
                                      try{
                                        exec.checkCanceled();
                                      }catch(CanceledExecutionException cee){
                                        isCan = true;
                                      }
                                      if(isCan){
                                          m_isRunning = false;
                                          m_status = "Canceled";
                                          m_isCanceled = true;
                                          notifyViews(this);
                                          releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                                          beforeCanceledException();
                                          throw new Exception("Canceled");
                                      }
                                      anyOutput = true;
                                      DataCell[] dc = new DataCell[allDataCells.size()];
                                      int q = 0;
                                      Enumeration en = allDataCells.elements();
                                      while( en.hasMoreElements()){
                                          dc[q] = (DataCell) en.nextElement();
                                          q++;
                                      }
                                      DataRow row = new DefaultRow( rk,dc);
                                      bdc[0].addRowToTable( row);
                                  } //while( allCts.hasNext())
                              }
                              // No output is only an error when the log in the view contains
                              // "FATAL"; otherwise the run ends with the "No hits found" warning.
                              if(!anyOutput){
                                  if( viewText[0].indexOf("FATAL") >= 0){
									JobHostManager.checkScriptsVariable(logger);
                                      m_isComplete = false;
                                      m_isCanceled = false;
                                      m_isRunning = false;
                                      m_isError = true;
                                      m_status = "Error";
                                      if( m_thread[0] != null && m_thread[0].isAlive()) m_thread[0].join();
                                      notifyViews(this);
			    				        MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                                      releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                                      throw new Exception("Output files not found.");
                                  }
                              }
				        logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - outputStartTime) / 1000.0) + " seconds");
					        // Builds the final table, recreating the spec when property columns
					        // were added while parsing.
					        MAEFileUtils.populateOutputDataTables( outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
				        releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				      if(!anyOutput) this.setWarningMessage("No hits found");

        exec.setProgress( 1, "Finished");

        // Flow variables with the node's prefix are cleared before "backend" is pushed with the
        // backend path.
        resetFlowVariables(flowVariablePrefix);
        pushFlowVariableString("backend",backend);

			m_isRunning = false;
                    m_status = "Finished";
                    m_isComplete = true;
                    notifyViews(this);

                    // The context is dropped at the end of a successful run; m_endOfExecutionTime
                    // records when the run finished.
                    m_exec = null;
                    m_endOfExecutionTime = System.currentTimeMillis();
                      return outputBT;
					}
		/**
		 * Always closes the recorded readers and all view and process streams; files are only
		 * deleted when the "delete.temp" preference is set.
		 */
		private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,execISout, execISerr);
			// Deletes files in tmpDir whose names start with the stem of the ligand temp file, the
			// stem of the shape temp file or the job name, then the recorded temp files, such as
			// the .sh script and the input files.
			if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_ligandColumnName, ".") + "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_ligandColumnName, "."), tmpDir);
				logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_shapeColumnName, ".") + "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_shapeColumnName, "."), tmpDir);
				logger.debug("checking to delete temporary files starting with '" + m_jobname + "'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
		}
		/**
		 * Leaves settings, view text and status as they are.
		 */
		protected void reset(){
			
		}
		    
		    
		    
	//===Settings=====
	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException{
  	    
		// Same default as in execute: with no output mode chosen, update is switched on.
		if( !m_outputInclude && !m_outputUpdate && !m_outputJustOutput)
		  	  m_outputUpdate = true;
		// Unlike execute, these flags ignore the screen source, because every other source returns
		// before they are used.
		final boolean onlyIncludeInput = m_outputInclude;
		final boolean replaceColumn = m_outputUpdate;
		final String outColName = "CT";
		// The host string is normalized here; an invalid host fails configure through
		// checkFromHostString.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		// A saved shape column that is no longer in the input spec is dropped, so the first
		// compatible column is picked below.
		if( inSpecs != null && inSpecs[0] != null && m_shapeColumnName != null){
			if( inSpecs[0].getColumnSpec( m_shapeColumnName) == null)
				m_shapeColumnName = null;
		}
		if( m_shapeColumnName == null || m_shapeColumnName.trim().length() == 0)
			for(int q = 0; q < inSpecs[0].getNumColumns(); q++){
				DataType shapetype = inSpecs[0].getColumnSpec( q).getType();
				if( shapetype.isCompatible( MaestroValue.class) || shapetype.isCompatible( SdfValue.class)){
					m_shapeColumnName = inSpecs[0].getColumnSpec(q).getName();
					break;
				}
			}
		// Configure fails unless a shape column exists and is MaestroValue- or
		// SdfValue-compatible.
		if( m_shapeColumnName == null || m_shapeColumnName.trim().length() == 0 || inSpecs == null || inSpecs[0] == null || inSpecs[0].getColumnSpec( m_shapeColumnName) == null || (!inSpecs[0].getColumnSpec( m_shapeColumnName).getType().isCompatible( MaestroValue.class) && !inSpecs[0].getColumnSpec( m_shapeColumnName).getType().isCompatible( SdfValue.class)))
				throw new InvalidSettingsException("Shape query needs to be correct type MaestroValue,org.knime.chem.types.SdfValue,");
			// For the File and Database sources the output spec is left null, because its columns
			// are only known once results are read.
			if( !m_screenSource.equals( SCREEN_STRUCTURES)){
				  DataTableSpec[] dts = new DataTableSpec[1];
				  dts[0] = null;
				return dts;
			}
			// With port 1 unconnected the spec is also null; execute then fails for the Input
			// Structures source.
			if( inSpecs[1] == null){
			  DataTableSpec[] dts = new DataTableSpec[1];
			  dts[0] = null;
			return dts;
			}
			// The ligand column goes through the same drop, pick-first and type checks as the
			// shape column.
			if( inSpecs != null && inSpecs[1] != null && m_ligandColumnName != null){
				if( inSpecs[1].getColumnSpec( m_ligandColumnName) == null)
					m_ligandColumnName = null;
			}
			if( m_ligandColumnName == null || m_ligandColumnName.trim().length() == 0)
				for(int q = 0; q < inSpecs[1].getNumColumns(); q++){
					DataType ligandtype = inSpecs[1].getColumnSpec( q).getType();
					if( ligandtype.isCompatible( MaestroValue.class) || ligandtype.isCompatible( SdfValue.class)){
						m_ligandColumnName = inSpecs[1].getColumnSpec(q).getName();
						break;
					}
				}
			if( m_ligandColumnName == null || m_ligandColumnName.trim().length() == 0 || inSpecs == null || inSpecs[1] == null || inSpecs[1].getColumnSpec( m_ligandColumnName) == null || (!inSpecs[1].getColumnSpec( m_ligandColumnName).getType().isCompatible( MaestroValue.class) && !inSpecs[1].getColumnSpec( m_ligandColumnName).getType().isCompatible( SdfValue.class)))
					throw new InvalidSettingsException("Structures to screen needs to be correct type MaestroValue,org.knime.chem.types.SdfValue,");
			Vector[] dataColumnSpecCreators = new Vector[1];
			for( int p_a2 = 0; p_a2 < 1; p_a2++){
				dataColumnSpecCreators[p_a2] = new Vector();
			}
	        DataColumnSpecCreator dcsc = null;
	        // The CT column takes over the ligand column's "ct_fields" property when there is one,
	        // so later nodes see its property list before execution.
	        if( m_matchInput){
						int oldColIdx = inSpecs[1].findColumnIndex( thisObj.m_ligandColumnName);
	          dataColumnSpecCreators[0].add( dcsc = new DataColumnSpecCreator( outColName, DataType.getType(MaestroCell.class)));
	          Hashtable<String,String> props = new Hashtable<String,String>();
	          String oldProps = "";
	          if(oldColIdx >= 0) {
	        	  oldProps = inSpecs[1].getColumnSpec( oldColIdx).getProperties().getProperty("ct_fields");
	          }
	          if(oldProps != null) props.put("ct_fields", oldProps);
	          DataColumnProperties dcp = new DataColumnProperties(props);
	          dcsc.setProperties( dcp);
	        }
	        // Same column order as in execute: CT in place of the ligand column for update,
	        // appended at the end for include, and any input "CT" renamed to "CT_input".
	        if( onlyIncludeInput || replaceColumn){
	          int colPlaceTmp = -1;
	          DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0].remove(0);
					if(m_ligandColumnName != null) {
						colPlaceTmp = inSpecs[1].findColumnIndex( m_ligandColumnName);					
					}
	          for( int inCol = 0; inCol < inSpecs[1].getNumColumns(); inCol++){
					String oldColumnName = inSpecs[1].getColumnSpec( inCol).getName();
				
	            if( !onlyIncludeInput && inCol == colPlaceTmp)
	              dataColumnSpecCreators[0].add( dcscTmp);
	            else{
                      DataColumnSpecCreator tmpDCSP;
	              dataColumnSpecCreators[0].add(tmpDCSP = new DataColumnSpecCreator( inSpecs[1].getColumnSpec( inCol)));
	              if(oldColumnName.equals(outColName)){ 
	            	  tmpDCSP.setName(oldColumnName+ "_input"); // avoid a name clash with the output column
	              }
	            }
	          }
	          if( onlyIncludeInput){
	            dataColumnSpecCreators[0].add( dcscTmp);
	          }
	        }
	        // The spec is built only when at least one column creator exists; otherwise the slot
	        // stays null.
	        DataTableSpec[] dts = new DataTableSpec[1];
			for(int outputTableNum = 0; outputTableNum < 1; outputTableNum++) {
				if( dataColumnSpecCreators[outputTableNum].size() > 0){
					DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outputTableNum].size()];
					int j = 0;
					Enumeration en = dataColumnSpecCreators[outputTableNum].elements();
					while( en.hasMoreElements()){
						dcsc = (DataColumnSpecCreator) en.nextElement();
						allDataColumnSpecsForTable[j] = dcsc.createSpec();
						j++;
					}
			        dts[outputTableNum] = new DataTableSpec(allDataColumnSpecsForTable);
				}
			}
			return dts;
	}
  // ___ i/o ___
  /** {@inheritDoc} */
    @Override
    protected void saveSettingsTo( final NodeSettingsWO settings) {
      // Writes every dialog setting, plus the host and the plugin bundle version, which loading
      // compares only to log the difference.
      settings.addString( CFG_SHAPE_COLUMN_NAME, m_shapeColumnName);
      settings.addString( CFG_SCREEN_SOURCE, m_screenSource);
      settings.addString( CFG_LIGAND_COLUMN_NAME, m_ligandColumnName);
      settings.addString( CFG_SCREEN_FILE_NAME, m_screenFileName);
	  settings.addBoolean ( CFG_OUTPUT_INCLUDE, m_outputInclude);
	  settings.addBoolean( CFG_OUTPUT_UPDATE, m_outputUpdate);
	  settings.addBoolean( CFG_OUTPUT_NOTHING, m_outputJustOutput);
	  settings.addString( CFG_ATOM_TYPES, m_atomTypes);
	  settings.addBoolean( CFG_GENERATE_CONFORMERS, m_generateConformers);
	  settings.addString( CFG_MAX_CONFORMERS, m_maxConformers);
	  settings.addString( CFG_RETAIN_CONFORMERS, m_retainConformers);
	  settings.addString( CFG_MAX_REL_ENERGY, m_maxRelEnergy);
	  settings.addString( CFG_AMIDE_BONDS, m_amideBonds);
	  settings.addString( CFG_SEARCH_METHODS, m_searchMethod);
	  settings.addString( CFG_MAX_ALIGNMENTS, m_maxAlignments);
	  settings.addBoolean( CFG_SCORE_IN_PLACE, m_scoreInPlace);
	  settings.addBoolean( CFG_SHOULD_FILTER, m_shouldFilter);
	  settings.addString( CFG_FILTER_CONFORMERS, m_filterConformers);
	  settings.addBoolean( CFG_INCLUDE_POLAR_HYDROGENS, m_includePolarHydrogens);
	  settings.addString( CFG_JOB_NAME, m_jobname);
	  settings.addString( "hostname", m_hostname);
	  settings.addString( CFG_MAX_NUM_PROCS, m_maxNumProcs);
	  settings.addString( "draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }


    /** {@inheritDoc} */
    @SuppressWarnings("unused")
	@Override
    protected void loadValidatedSettingsFrom( final NodeSettingsRO settings)
            throws InvalidSettingsException {
      // A missing version key leaves the string empty and is logged as a node from an older
      // plugin; a different version is logged as well, and loading goes on either way.
      String loadedVersionString="";
      try{
    	  loadedVersionString =  settings.getString("draralin_plugin_version");
      }catch(Exception ex){
    	  // ignore, old version
      }
      try{
    	  String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
		  if(loadedVersionString==null || loadedVersionString.toString().trim().length() == 0){
			  logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
		  }else if(!currentVersionString.equals(loadedVersionString)) { 
    		  logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
		  }
	      }catch(Exception ex){
	    	  // ignore
	      }

      // _ _ _load column names _ _ _
      try {

    	  // Column names, source, screen file and output modes are optional keys; when one is
    	  // missing the current value is kept.
    	  m_ligandColumnName = settings.getString( CFG_LIGAND_COLUMN_NAME);
      } catch(Exception exc) {
        ; // IGNORE, old version
      }
      try {

    	  m_shapeColumnName = settings.getString( CFG_SHAPE_COLUMN_NAME);
      } catch(Exception exc) {
      ; // IGNORE, old version
      }

      try{
      	  m_screenSource = settings.getString( CFG_SCREEN_SOURCE);
      } catch(InvalidSettingsException exc){
      	 // IGNORE, old version
      }
      // A screen file path that does not exist but is a file: URL is turned into a path,
      // preferring the decoded URI path, e.g. "file:/data/a%20b.mae" becomes "/data/a b.mae".
      try {
        m_screenFileName = settings.getString( CFG_SCREEN_FILE_NAME);
	        File	fileScreenFileName = new File( m_screenFileName);
              if(!fileScreenFileName.exists())
      		try {
      			if(new URL(m_screenFileName).getProtocol().equals("file")) {
      				String prevVal = m_screenFileName;
                			m_screenFileName = new URL(m_screenFileName).getFile().toString();
                			try {
                				String decodedPath = new URI(prevVal).getPath();
                				if (decodedPath != null) {
                					m_screenFileName = decodedPath;
                				}
                			} catch (URISyntaxException use) {
                			}
					logger.info("converting '" + prevVal + " to " + m_screenFileName);
      			}
      		} catch (MalformedURLException e) {
      		}
      } catch(InvalidSettingsException exc) {
        ; // IGNORE, old version
      }
      try{
    	  m_outputInclude  = settings.getBoolean( CFG_OUTPUT_INCLUDE );
      } catch(InvalidSettingsException exc){
    	 // IGNORE, old version
      }
      try{
        m_outputUpdate = settings.getBoolean( CFG_OUTPUT_UPDATE);

      } catch(InvalidSettingsException exc){

    	 // IGNORE, old version
      }
      try{
        m_outputJustOutput = settings.getBoolean( CFG_OUTPUT_NOTHING);
      } catch(InvalidSettingsException exc){
    	 // IGNORE, old version
      }
      // From here on, keys without a try block are required and throw InvalidSettingsException
      // when missing, which stops the load.
      m_atomTypes = settings.getString( CFG_ATOM_TYPES);
	   if(m_atomTypes.equals( AT_PHARMACOPHORE))
		   m_atomTypes = AT_MACROMODEL; // Pharmacophore atom types are mapped to MacroModel
      m_generateConformers = settings.getBoolean( CFG_GENERATE_CONFORMERS);
      m_maxConformers = settings.getString( CFG_MAX_CONFORMERS);
      m_retainConformers = settings.getString( CFG_RETAIN_CONFORMERS);
      m_maxRelEnergy = settings.getString( CFG_MAX_REL_ENERGY);
      m_amideBonds = settings.getString( CFG_AMIDE_BONDS);
      m_searchMethod = settings.getString( CFG_SEARCH_METHODS);
      
      try{
        m_maxAlignments = settings.getString( CFG_MAX_ALIGNMENTS);
       } catch(InvalidSettingsException exc){
      	 // IGNORE, old version
        }
       
      try{
          m_scoreInPlace = settings.getBoolean( CFG_SCORE_IN_PLACE);
         } catch(InvalidSettingsException exc){
        	 // IGNORE, old version
          }
      
      m_shouldFilter = settings.getBoolean( CFG_SHOULD_FILTER);
  	  m_filterConformers= settings.getString( CFG_FILTER_CONFORMERS);
  	  try{
  	  m_includePolarHydrogens= settings.getBoolean( CFG_INCLUDE_POLAR_HYDROGENS);
  	  } catch(InvalidSettingsException exc){
    	 // IGNORE, old version
      }
  	  // The saved job name is loaded, but execute replaces it before every run.
  	  m_jobname= settings.getString( CFG_JOB_NAME);
  	  m_hostname= settings.getString( "hostname");
          try {
        	  // A host that cannot be checked is only logged as a warning and the loaded value is
        	  // kept.
        	  m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
          } catch(Exception hex) {
        	  logger.warn(hex.getMessage());
          }
  	  try{
  	  m_maxNumProcs= settings.getString( CFG_MAX_NUM_PROCS);
  	  } catch(InvalidSettingsException exc){
    	 // IGNORE, old version
      }

  	  
      // the number of views is fixed
      try {
        // View text and status flags are read in one block; the first missing key stops the block
        // and values read before it are kept.
        for(int view_num = 0; view_num < 1; view_num++) {
          viewText[view_num] = settings.getString( "view_" + view_num);
          beforeViewText[view_num] = settings.getString( "bview_" + view_num);
          afterViewText[view_num] = settings.getString( "aview_" + view_num);
          viewTextIsHTML[view_num] = settings.getBoolean( "hview_" + view_num);
        }
        m_status = settings.getString( "status_setting");
        m_isRunning = settings.getBoolean( "isrunning_setting");
        m_isCanceled = settings.getBoolean( "iscanceled_setting");
        m_isComplete = settings.getBoolean( "iscomplete_setting");
        m_isError = settings.getBoolean( "iserror_setting");
      } catch(InvalidSettingsException exc) {
        ; // IGNORE, old version
      }

    }

    /** {@inheritDoc} */
    @SuppressWarnings("unused")
	@Override
    protected void validateSettings( final NodeSettingsRO settings)
            throws InvalidSettingsException {
      // Repeats the reads of loadValidatedSettingsFrom without assigning anything; only the reads
      // outside a try block can reject the settings.
      String loadedVersionString="";
      try{
    	  loadedVersionString =  settings.getString("draralin_plugin_version");
      }catch(Exception ex){
    	  // ignore, old version
      }

      try{
    	  String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
		  if(loadedVersionString==null || loadedVersionString.toString().trim().length() == 0){
			  logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
		  }else if(!currentVersionString.equals(loadedVersionString)) { 
	    		  logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
		  }
	  }catch(Exception ex){
		  // ignore
	  }

      // _ _ _load column names _ _ _
      try {
    	  settings.getString( CFG_LIGAND_COLUMN_NAME);
      } catch(Exception exc) {
        ; // IGNORE
      }
      try {
    	  settings.getString( CFG_SCREEN_SOURCE);
	  } catch(Exception exc) {
        ; // IGNORE
	  }
	  try {
		  settings.getString( CFG_SHAPE_COLUMN_NAME);
	  } catch(Exception exc) {
		    ; // IGNORE
	  }

      try {
    	  settings.getBoolean( CFG_SCREEN_FILE_NAME);
      } catch(InvalidSettingsException exc) {
        ; // IGNORE, old version
      }
      try{
    	  settings.getBoolean( CFG_OUTPUT_INCLUDE);
      } catch(InvalidSettingsException exc){
    	 // IGNORE, old version
      }
      try{
    	  settings.getBoolean( CFG_OUTPUT_UPDATE);
      } catch(InvalidSettingsException exc){

    	 // IGNORE, old version
      }
      try{
    	  settings.getBoolean( CFG_OUTPUT_NOTHING);
      } catch(InvalidSettingsException exc){
    	 // IGNORE, old version
      }

	  // These required keys throw InvalidSettingsException when missing, which rejects the
	  // settings before they are loaded.
	  settings.getString( CFG_ATOM_TYPES);
	  settings.getBoolean( CFG_GENERATE_CONFORMERS);
	  settings.getString( CFG_MAX_CONFORMERS);
	  settings.getString( CFG_RETAIN_CONFORMERS);
	  settings.getString( CFG_MAX_REL_ENERGY);
	  settings.getString( CFG_AMIDE_BONDS);
	  settings.getString( CFG_SEARCH_METHODS);
      
      try{

	  settings.getString( CFG_MAX_ALIGNMENTS);
       } catch(InvalidSettingsException exc){
      	 // IGNORE, old version
        }
       
      try{

	  settings.getBoolean( CFG_SCORE_IN_PLACE);
         } catch(InvalidSettingsException exc){
        	 // IGNORE, old version
          }
	  settings.getBoolean( CFG_SHOULD_FILTER);
	  settings.getBoolean( CFG_SHOULD_FILTER);
  	  settings.getString( CFG_FILTER_CONFORMERS);
	  
  	  try{
  		  settings.getBoolean( CFG_INCLUDE_POLAR_HYDROGENS);
  	  } catch(InvalidSettingsException exc){
    	 // IGNORE, old version
      }

  	  settings.getString( CFG_JOB_NAME);
  	  settings.getString( "hostname");
  	  try{
  		  settings.getString( CFG_MAX_NUM_PROCS);
  	  } catch(InvalidSettingsException exc){
    	 // IGNORE, old version
      }
    }

	@Override
	protected void loadInternals(	final File nodeInternDir,
		        final ExecutionMonitor exec)
			    throws IOException, CanceledExecutionException{
		// Restores the status flags and the view text from "internalData.xml"; if the file is
		// absent, the current state is left as it is.
		try {
	        File f = new File( nodeInternDir, "internalData.xml");
	        if( f.exists()) {
		      FileInputStream fis = new FileInputStream( f);
		      NodeSettingsRO config = NodeSettings.loadFromXML( fis);
		      fis.close();
		      m_status = config.getString( "status_setting");
		      m_isRunning = config.getBoolean( "isrunning_setting");
		      m_isCanceled = config.getBoolean( "iscanceled_setting");
		      m_isComplete = config.getBoolean( "iscomplete_setting");
		      m_isError = config.getBoolean( "iserror_setting");
		      Config config2;
		      for(int view_num = 0; view_num < 1; view_num++) {
		        config2 = config.getConfig( "view_" + view_num);
		        viewText[view_num] = config2.getString( "view");
		        beforeViewText[view_num] = config2.getString( "bview");
		        afterViewText[view_num] = config2.getString( "aview");
		        viewTextIsHTML[view_num] = config2.getBoolean( "hview");
		      }
	        }
	    } catch(InvalidSettingsException e) {
	      // Settings errors are rethrown as an IOException that keeps the original exception as
	      // its cause, to fit this method's signature.
	      IOException ioe = new IOException( e.getMessage());
	      ioe.initCause( e);
	      throw ioe;
	    }
	}

	/**
	 * Writes the status flags and the text of the single view to "internalData.xml" under the same
	 * keys that loadInternals reads; null view texts are stored as empty strings.
	 */
	@Override
	protected void saveInternals(	final File nodeInternDir,
		        final ExecutionMonitor exec)
			    throws IOException, CanceledExecutionException{

			 // ___ Save view data ___
		        Config config = new NodeSettings( "PhaseShape_internal");
			      Config config2;
			      config.addString( "status_setting", m_status);
			      config.addBoolean( "isrunning_setting", m_isRunning);
			      config.addBoolean( "iscanceled_setting", m_isCanceled);
			      config.addBoolean( "iscomplete_setting", m_isComplete);
			      config.addBoolean( "iserror_setting", m_isError);
			      for(int view_num = 0; view_num < 1; view_num++) {
			        config2 = config.addConfig( "view_" + view_num);
			        if(viewText[view_num] != null) {
			          String _str = viewText[view_num];
			          // Form-feed characters (char 12) are removed from the view text before
			          // saving, and the cleaned text is also written back into viewText.
			          _str = _str.replaceAll( String.valueOf( (char) 12), "");
			          viewText[view_num] = _str;
			            config2.addString( "view",  _str);
			        }
			        else config2.addString( "view", "");
			        config2.addBoolean( "hview", viewTextIsHTML[view_num]);
			        if(beforeViewText[view_num] != null) config2.addString( "bview", beforeViewText[view_num]);
			        else config2.addString( "bview", "");
			        if(afterViewText[view_num] != null) config2.addString( "aview", afterViewText[view_num]);
			        else config2.addString( "aview", "");
			      }
		        Config settings = config;
		        File f = new File( nodeInternDir, "internalData.xml");

		        // The file is overwritten on every save with the current view and status state.
		        FileOutputStream fos = new FileOutputStream( f);
		        config.saveToXML( fos);
	}

}
